import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the game's sprites from sheet images, anchoring each one by a
 * per-sprite offset table.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private Midlet midlet;
    private Image[] bannerImages3 = new Image[13];
    private Image[] hudImages = new Image[2];
    private Image[] bannerImages2 = new Image[2];
    private Image[] towerImages = new Image[4];
    private Image[] cannonImages = new Image[9];
    private Image[] iconImages = new Image[5];
    private Image[] uiImages = new Image[10];
    private Image[] bushImages = new Image[9];
    private int animFrame = 0;
    private static final byte[][] frameOffsets = {{4, 5, 6}, {1, 3, 5}, {1, 3, 5}};
    private int[] bonusCounters = new int[10];
    private int[] unitTimer = new int[60];

    private void drawTowerBase(Graphics graphics, int x, int y, int type, int direction) {
        byte[][] offsets = {{15, 40}, {14, 41}, {13, 40}, {18, 36}, {15, 39}, {19, 38}, {26, 14}, {21, 38}, {20, 34}};
        if (type <= 8) {
            if (direction == 1) {
                // The anchor table is rebuilt on every call, so mirroring an entry here never
                // carries over to the next call. When the sprite is drawn with mode 1, the x
                // anchor is measured from the right edge, as the image width minus the left-edge
                // offset.
                offsets[type][0] = (byte) (bushImages[type].getWidth() - offsets[type][0]);
            }
            int dx = x - offsets[type][0];
            int dy = y - offsets[type][1];
            // Sprites whose left edge lies past the screen, or more than 33 pixels off the left,
            // are skipped. Types above 8 draw nothing.
            if (dx > this.getWidth() || dx < -33) {
                return;
            }
            if (direction == 0) {
                graphics.drawImage(this.bushImages[type], dx, dy, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 1) {
                this.drawImageMode(graphics, this.bushImages[type], dx, dy, 1);
            }
        }
    }

    private void drawSoldier(Graphics graphics, int x, int y, int animState, int track) {
        // Culling is by x itself, not by the sprite's left edge. States above 6 draw nothing.
        // States 0-1 and 2-4 take source x 0 and 32.
        if (animState <= 6 && x <= this.getWidth() && x >= -33) {
            if (animState < 2) {
                this.drawSpriteClipped(graphics, this.hudImages[1], x - 16, y - 27, 0, 56, 32, 27);
            } else if (animState < 5) {
                this.drawSpriteClipped(graphics, this.hudImages[1], x - 16, y - 27, 32, 56, 32, 27);
            } else if (animState == 5) {
                this.drawSpriteClipped(graphics, this.hudImages[1], x - 28, y - 10, 58, 37, 6, 8);
                this.drawSpriteClipped(graphics, this.hudImages[1], x - 10, y - 30, 28, 23, 30, 24);
                this.drawSpriteClipped(graphics, this.hudImages[1], x - 4, y - 3, 28, 47, 16, 9);
                this.drawSpriteClipped(graphics, this.hudImages[1], x + 3, y - 12, 44, 47, 17, 8);
            } else if (animState == 6) {
                this.drawSpriteClipped(graphics, this.hudImages[1], x - 28, y - 12, 58, 23, 10, 14);
                this.drawSpriteClipped(graphics, this.hudImages[1], x + 12, y - 5, 64, 37, 4, 8);
                this.drawSpriteClipped(graphics, this.hudImages[1], x + 20, y - 16, 61, 45, 7, 8);
            }
        }
    }

    private void drawUnit(Graphics graphics, int x, int y, int type, int direction, int track) {
        int variant = 0;
        // Types above 8 also fall through to variant 0.
        if (type < 7) {
            variant = 0;
        } else if (type == 7) {
            variant = 2;
        } else if (type == 8) {
            variant = 1;
        }
        byte[][] offsetsA = {{35, 40}, {35, 38}, {37, 37}};
        byte[][] offsetsB = {{15, 79}, {18, 79}, {21, 79}};
        byte[][] offsetsC = {{11, 65}, {32, 81}, {36, 65}};
        byte[] bob = {0, 3, 3, 0};

        if (direction == 1) {
            graphics.drawImage(this.uiImages[track], x - 34, y - 52, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.uiImages[3 + track], x - offsetsA[track][0], y - 14 - offsetsA[track][1], Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.uiImages[6 + variant], x + 11 - offsetsB[variant][0], y - offsetsB[variant][1], Graphics.TOP | Graphics.LEFT);
            if (variant == 0) {
                // animFrame % 4 picks a bob of 0, 3, 3 or 0 pixels. animFrame must not be
                // negative, or the remainder indexes below the table.
                graphics.drawImage(this.uiImages[9], x + 11 - offsetsC[variant][0], y - offsetsC[variant][1] + bob[this.animFrame % 4], Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(this.uiImages[9], x + 11 - offsetsC[variant][0], y - offsetsC[variant][1], Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // All three anchors are re-measured from the right edge before the mode 1 draws. The
            // tables are local, so this change is lost when the call returns.
            offsetsA[track][0] = (byte) (this.uiImages[3 + track].getWidth() - offsetsA[track][0]);
            offsetsB[variant][0] = (byte) (this.uiImages[6 + variant].getWidth() - offsetsB[variant][0]);
            offsetsC[variant][0] = (byte) (this.uiImages[9].getWidth() - offsetsC[variant][0]);
            this.drawImageMode(graphics, this.uiImages[track], x - 35, y - 52, 1);
            this.drawImageMode(graphics, this.uiImages[3 + track], x - offsetsA[track][0], y - 14 - offsetsA[track][1], 1);
            this.drawImageMode(graphics, this.uiImages[6 + variant], x - 11 - offsetsB[variant][0], y - offsetsB[variant][1], 1);
            if (variant == 0) {
                this.drawImageMode(graphics, this.uiImages[9], x - 11 - offsetsC[variant][0], y - offsetsC[variant][1] + bob[this.animFrame % 4], 1);
            } else {
                this.drawImageMode(graphics, this.uiImages[9], x - 11 - offsetsC[variant][0], y - offsetsC[variant][1], 1);
            }
        }
    }

    private void drawTurretBase(Graphics graphics, int x, int y, int track, int direction, int part) {
        byte[][] offsets = {{7, 7}, {7, 6}};
        // Here the right-edge anchor is used for direction 0, the opposite of drawCannon and
        // drawTowerBase.
        if (direction == 0) {
            offsets[track][0] = (byte) (this.towerImages[0].getWidth() - offsets[track][0]);
        }
        int dx = x - offsets[track][0];
        int dy = y - offsets[track][1];
        if (direction == 1) {
            graphics.drawImage(this.towerImages[0], dx, dy, Graphics.TOP | Graphics.LEFT);
        } else {
            this.drawImageMode(graphics, this.towerImages[0], dx, dy, 1);
        }
    }

    private void drawCannon(Graphics graphics, int x, int y, int track, int direction, int part) {
        byte[][] offsets = {{7, 9}, {7, 10}};
        if (direction == 1) {
            offsets[track][0] = (byte) (this.cannonImages[5 + track].getWidth() - offsets[track][0]);
        }
        int dx = x - offsets[track][0];
        int dy = y - offsets[track][1];
        if (direction == 0) {
            graphics.drawImage(this.cannonImages[5 + track], dx, dy, Graphics.TOP | Graphics.LEFT);
        } else {
            this.drawImageMode(graphics, this.cannonImages[5 + track], dx, dy, 1);
        }
    }

    private void drawShell(Graphics graphics, int x, int y, int track, int direction, int part) {
        byte[][] offsets = {{12, 13}, {12, 13}};
        if (direction == 0) {
            // 25 is the cell width, so direction 0 gives an x anchor of 25 - 12 = 13.
            offsets[track][0] = (byte) (25 - offsets[track][0]);
        }
        int dx = x - offsets[track][0];
        int dy = y - offsets[track][1];
        this.drawSpriteClipped(graphics, this.iconImages[0], dx, dy, (1 - track) * 25, 0, 25, 25);
    }

    private void drawTurretHead(Graphics graphics, int x, int y, int track, int direction, int part) {
        // Tracks above 1 use row 1. The source x (1 - t) * 25 picks the right half of the strip
        // for track 0 and the left half for track 1.
        int t = track;
        if (t > 1) {
            t = 1;
        }
        byte[][] offsets = {{12, 13}, {12, 13}};
        if (direction == 0) {
            offsets[t][0] = (byte) (25 - offsets[t][0]);
        }
        int dx = x - offsets[t][0];
        int dy = y - offsets[t][1];
        this.drawSpriteClipped(graphics, this.towerImages[1], dx, dy, (1 - t) * 25, 0, 25, 25);
    }

    private void drawCannonBarrel(Graphics graphics, int x, int y, int track, int direction, int part) {
        // Tracks above 5 are drawn as track 3.
        int t = track;
        if (t > 5) {
            t = 3;
        }
        // Columns 0 and 1 are the x anchor for direction 0 and for any other direction, and column
        // 2 is the y anchor. For example, with track 1 and direction 0, the sprite is drawn at x -
        // 10, y - 155.
        int[][] points = {{6, 22, 75}, {10, 18, 155}, {3, 14, 194}, {8, 20, 66}, {8, 26, 154}};
        int dx;
        if (direction == 0) {
            dx = x - points[t][0];
        } else {
            dx = x - points[t][1];
        }
        int dy = y - points[t][2];
        if (direction == 0) {
            graphics.drawImage(this.cannonImages[t], dx, dy, Graphics.TOP | Graphics.LEFT);
        } else {
            this.drawImageMode(graphics, this.cannonImages[t], dx, dy, 1);
        }
    }

    private void drawMonster(Graphics graphics, int x, int y, int track, int direction, int part) {
        int t = track;
        if (t > 5) {
            t = 3;
        }
        int[][] points = {{6, 22, 75}, {10, 18, 155}, {3, 14, 194}, {8, 20, 66}, {8, 26, 154}};
        int dx;
        if (direction == 0) {
            dx = x - points[t][0];
        } else {
            dx = x - points[t][1];
        }
        int dy = y - points[t][2];
        if (direction == 0) {
            // unitTimer is indexed by part, so part must be in 0..59.
            if (this.unitTimer[part] <= 25) {
                graphics.drawImage(this.bannerImages3[7 + t], dx, dy, Graphics.TOP | Graphics.LEFT);
            } else if (t == 0) {
                // Past 25 ticks, only tracks 0 and 4 draw, and only the bottom 28x15 strip. The
                // strip is placed at dy + 81 - 15 = dy + 66, which matches its source y, so it
                // stays where it sits in the full image.
                this.drawSpriteClipped(graphics, this.bannerImages3[7 + t], dx, dy + 81 - 15, 0, 66, 28, 15);
            } else if (t == 4) {
                this.drawSpriteClipped(graphics, this.bannerImages3[7 + t], dx, dy + 72 - 15, 0, 57, 28, 15);
            }
        } else if (this.unitTimer[part] > 25) {
            if (t == 0) {
                this.drawSpriteClipped(graphics, this.bannerImages3[7 + t], dx, dy + 81 - 15, 0, 66, 28, 15);
            } else if (t == 4) {
                this.drawSpriteClipped(graphics, this.bannerImages3[7 + t], dx, dy + 72 - 15, 0, 57, 28, 15);
            }
        } else {
            this.drawImageMode(graphics, this.bannerImages3[7 + t], dx, dy, 1);
        }
    }

    private void drawTower(Graphics graphics, int x, int y, int type, int size, int make) {
        if (type > 3) {
            type = 3;
        }
        if (make == 0) {
            byte[][] offsets = {{0, 15, 15}, {30, 15, 15}, {0, 20, 34}, {40, 17, 38}};
            byte[][] sizes = {{30, 30}, {30, 30}, {40, 49}, {34, 49}};
            int dx = x - offsets[type][1];
            int dy = y - offsets[type][2];
            // Types 0 and 1 share towerImages[2], and types 2 and 3 share towerImages[3]. Column 0
            // of offsets is the source x, and columns 1 and 2 are the anchor. A make other than 0,
            // 1 or 2 draws nothing.
            this.drawSpriteClipped(graphics, this.towerImages[2 + type / 2], dx, dy, offsets[type][0], 0, sizes[type][0], sizes[type][1]);
        } else if (make == 1) {
            byte[][] offsets = {{0, 15, 15}, {30, 15, 15}, {0, 10, 10}, {21, 21, 26}};
            byte[][] sizes = {{30, 30}, {30, 30}, {21, 21}, {43, 52}};
            int dx = x - offsets[type][1];
            int dy = y - offsets[type][2];
            this.drawSpriteClipped(graphics, this.cannonImages[7 + type / 2], dx, dy, offsets[type][0], 0, sizes[type][0], sizes[type][1]);
        } else if (make == 2) {
            // Types 2 and 3 fall back to 0 here. The icon index 2 + (type << 1) is therefore 2 or
            // 4, and the base is 1 or 3.
            if (type > 1) {
                type = 0;
            }
            byte[] offsets = {21, 21, 26};
            byte[] sizes = {43, 26};
            int dx = x - offsets[1];
            int dy = y - offsets[2];
            // Five stacked pairs step up 40 pixels each, starting at dy - 24 (dy + 4 - 40 + 12).
            // Each pair is a plain copy and a mode 1 copy 17 pixels to the right.
            graphics.drawImage(this.iconImages[2 + (type << 1)], dx + 4, dy + 4 - 40 + 12, Graphics.TOP | Graphics.LEFT);
            this.drawImageMode(graphics, this.iconImages[2 + (type << 1)], dx + 4 + 17, dy + 4 - 40 + 12, 1);
            graphics.drawImage(this.iconImages[2 + (type << 1)], dx + 4, dy + 4 - 80 + 12, Graphics.TOP | Graphics.LEFT);
            this.drawImageMode(graphics, this.iconImages[2 + (type << 1)], dx + 4 + 17, dy + 4 - 80 + 12, 1);
            graphics.drawImage(this.iconImages[2 + (type << 1)], dx + 4, dy + 4 - 120 + 12, Graphics.TOP | Graphics.LEFT);
            this.drawImageMode(graphics, this.iconImages[2 + (type << 1)], dx + 4 + 17, dy + 4 - 120 + 12, 1);
            graphics.drawImage(this.iconImages[2 + (type << 1)], dx + 4, dy + 4 - 160 + 12, Graphics.TOP | Graphics.LEFT);
            this.drawImageMode(graphics, this.iconImages[2 + (type << 1)], dx + 4 + 17, dy + 4 - 160 + 12, 1);
            graphics.drawImage(this.iconImages[2 + (type << 1)], dx + 4, dy + 4 - 200 + 12, Graphics.TOP | Graphics.LEFT);
            this.drawImageMode(graphics, this.iconImages[2 + (type << 1)], dx + 4 + 17, dy + 4 - 200 + 12, 1);
            // The base is drawn last so it covers the bottom of the stack. offsets[0] (21) is used
            // as the source x.
            this.drawSpriteClipped(graphics, this.iconImages[1 + (type << 1)], dx, dy + 4, offsets[0], 0, sizes[0], sizes[1]);
        }
    }

    private void drawBanner(Graphics g, int x, int y, int idx) {
        byte[][] size = {{39, 12}, {29, 10}, {21, 8}};
        // The source x values are running sums of the widths: 0, 39 and 39 + 29 = 68.
        byte[] srcX = {0, 39, 68};
        // Integer halving centres the banner. For example, idx 0 is 39 wide, so dx = x - 19.
        int dx = x - size[idx][0] / 2;
        int dy = y - size[idx][1] / 2;
        this.drawSpriteClipped(g, this.bannerImages2[0], dx, dy - 1, 0 + srcX[idx], 20, size[idx][0], size[idx][1]);
    }

    private void drawHeroPose(Graphics g, int x, int y, int animState, int type, int track) {
        int yoff = 0;
        // Only types 50 and 51 draw. States 5 and 6 draw loose pieces lowered by 4 pixels.
        if (type == 51) {
            if (animState < 5) {
                this.drawSpriteClipped(g, this.hudImages[1], x - 11, y - 23, 0, 0, 23, 23);
            } else if (animState == 5) {
                yoff = 4;
                this.drawSpriteClipped(g, this.hudImages[1], x - 22, y - 25 + yoff, 23, 0, 12, 17);
                this.drawSpriteClipped(g, this.hudImages[1], x - 8, y - 7 + yoff, 35, 9, 7, 7);
                this.drawSpriteClipped(g, this.hudImages[1], x + 2, y - 16 + yoff, 30, 17, 6, 6);
                this.drawSpriteClipped(g, this.hudImages[1], x + 14, y - 23 + yoff, 35, 0, 8, 9);
                this.drawSpriteClipped(g, this.hudImages[1], x + 15, y - 14 + yoff, 23, 17, 7, 6);
            } else if (animState == 6) {
                yoff = 4;
                this.drawSpriteClipped(g, this.hudImages[1], x - 22, y - 20 + yoff, 23, 0, 12, 17);
                this.drawSpriteClipped(g, this.hudImages[1], x - 24, y - 6 + yoff, 35, 9, 7, 7);
                this.drawSpriteClipped(g, this.hudImages[1], x + 4, y - 26 + yoff, 30, 17, 6, 6);
                this.drawSpriteClipped(g, this.hudImages[1], x + 20, y - 15 + yoff, 35, 0, 8, 9);
                this.drawSpriteClipped(g, this.hudImages[1], x + 19, y - 6 + yoff, 23, 17, 7, 6);
            }
        } else if (type == 50) {
            if (animState < 5) {
                this.drawSpriteClipped(g, this.hudImages[1], x - 14, y - 33, 0, 23, 28, 33);
            } else if (animState == 5) {
                yoff = 4;
                this.drawSpriteClipped(g, this.hudImages[1], x - 28, y - 16 + yoff, 58, 37, 6, 8);
                this.drawSpriteClipped(g, this.hudImages[1], x - 10, y - 36 + yoff, 28, 23, 30, 24);
                this.drawSpriteClipped(g, this.hudImages[1], x - 4, y - 9 + yoff, 28, 47, 16, 9);
                this.drawSpriteClipped(g, this.hudImages[1], x + 3, y - 18 + yoff, 44, 47, 17, 8);
            } else if (animState == 6) {
                yoff = 4;
                this.drawSpriteClipped(g, this.hudImages[1], x - 28, y - 18 + yoff, 58, 23, 10, 14);
                this.drawSpriteClipped(g, this.hudImages[1], x + 12, y - 11 + yoff, 64, 37, 4, 8);
                this.drawSpriteClipped(g, this.hudImages[1], x + 20, y - 22 + yoff, 61, 45, 7, 8);
            }
        }
    }

    private void drawIndicator(Graphics g, int x, int y, int t) {
        byte[][] data = {{0, 21, 14}, {21, 32, 14}};
        // Only t of 70 and 71 draws, with the sprite centred on x and its bottom at y. t must not
        // be below 70. The second frame starts at source x 21, where the first one ends.
        int f = t - 70;
        if (f < 2) {
            this.drawSpriteClipped(g, this.hudImages[0], x - data[f][1] / 2, y - data[f][2], data[f][0], 0, data[f][1], data[f][2]);
        }
    }
}
