import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the scrolling stage in layers: tiles and columns, then actors,
 * then foreground.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	private static final short[] valueTable = { 3, 5, 10, 15, 15, 20, 25, 15, 20, 25, 30, 50, 100, 150 };
	// 震动偏移表, 以震动计时器为下标
	private static final byte[] moveOffsets = { 100, -1, 2, -1, 1, -2, 2, -2, 2, -2, 1 };
	private Midlet midlet;
	
	private Image[] bannerImages3 = new Image[13];
	private Image[] hudImages = new Image[2];
	private Image[] bannerImages2 = new Image[2];
	private Image[] coinImages = new Image[2];

	private Image[] altImages = new Image[2];
	private Image[] bannerImages = new Image[2];
	private Image[] effectImages3 = new Image[2];
	private Image[] iconImages2 = new Image[2];

	private Image[] backgroundImages = new Image[2];
	private Image[] effectImages = new Image[5];
	private Image[] effectImages2 = new Image[16];
	private Image[] boxImages = new Image[7];
	private int currentFrame = 0;
	
	private Image[] commanderImages = new Image[7];
	private Image[][] spriteSheets = new Image[2][7];
	private Image[] bushImages = new Image[9];
	
	private int screenState;
	private int animationTick;
	private int battleTurn;
	private int scrollX = 0;
	private int scrollY = 0;
	private int animTick = 0;
	private int horizonY = 0;
	private int gold = 0;
	private int bounceTimer = 0;
	private int chapterIndex = 0;
	private int stageIndex2 = 0;
	private int animFrame = 0;
	private byte creditLineCount = 0;
	private byte loadProgress =0;
	
	private static final byte[][] levelSteps = {
		{ 4, 5, 6 }, { 1, 3, 5 }, { 1, 3, 5 }
	};
	
	private int[] costs = new int[11];
	
	private int[] columnOffsets = new int[7];
	private int[] columnTileIndex = new int[7];
	
	private int[] cityGarrisons = new int[6];
	private int[] cityFood = new int[6];
	
    /**
     * Parallel per-actor arrays with one slot per actor. Slot 0 drives the camera.
     */
    private int[] unitType = new int[60];
    private int[] posX = new int[60]; 
    private int[] enemyType = new int[60]; 
    private int[] unitState = new int[60]; 
    private int[] unitTimer = new int[60]; 
    private int[] actorFlag = new int[60];
    private int[] actorVelocity = new int[60];
	
	private long[] crcTable = new long[256];
	
	private String battleText = "";
	private byte difficulty = 2; 
	
    private void drawLoading2(Graphics g) {
        int width = this.getWidth() - 31;
        // The fill length scales loadProgress against currentFrame-1 steps and is capped at the
        // bar's inner width, getWidth()-31. On a 176-wide screen with currentFrame 11 and
        // loadProgress 5, this is 145*5/10 = 72.
        int n = width * this.loadProgress / (this.currentFrame - 1);
        if (n > this.getWidth() - 31) {
            n = this.getWidth() - 31;
        }
        drawChapterOrCredits(g);
        g.setColor(9962496);
        g.fillRect(15, this.getHeight() - 16 - 13 + 2, this.getWidth() - 30, 7);
        g.setColor(0);
        // drawRect covers one pixel more than its width, so the fill starting at x 16 fits exactly
        // inside the outline when at its cap.
        g.drawRect(15, this.getHeight() - 16 - 13 + 2, this.getWidth() - 30, 7);
        g.setColor(16750848);
        g.fillRect(16, this.getHeight() - 16 - 12 + 2, n, 6);
        // Anchor 17 is HCENTER|TOP, so the caption is centred on the screen midline above the bar.
        drawOutlinedText(g, "\u8f7d\u5165\u4e2d...", this.getWidth() / 2, this.getHeight() - 16 - 30 + 2, Font.getFont(0, 0, 8), 16767744, 17);
    }
	
    private void drawDialogPanel(Graphics g) {
        drawFrame(g);
        drawPanel(g, 1, this.getHeight() - 40 - 2 - 16, this.getWidth() - 2, 40);
        g.setColor(16777215);
        g.setFont(Font.getFont(0, 0, 8));
        drawTextLines(g, this.battleText, this.creditLineCount, 20, this.getHeight() - 38 - 16, 18, 20);
        drawSpriteClipped(g, this.bannerImages2[0], this.getWidth() / 2 - 6, this.getHeight() - 5 - 16, 72, 43, 11, 7);
    }
	
    private void drawContinuePrompt(Graphics g) {
        clearScreen(g, 0);
        g.setColor(16711680);
        g.fillRoundRect(this.getWidth() / 2 - 25, this.getHeight() / 2, 50, 18, 40, 20);
        // Anchor 20 is TOP|LEFT. The image is centred and its bottom sits 12 pixels below screen
        // centre, on the rounded patch above.
        g.drawImage(this.effectImages2[15], this.getWidth() / 2 - this.effectImages2[15].getWidth() / 2, this.getHeight() / 2 + 12 - this.effectImages2[15].getHeight(), 20);
        // The decoration depends on the stage: stages 0 and 1 use trees, 2, 4 and 5 use pillars,
        // and 3 uses tower bases. Any other stage gets none. The left pair draws in mode 0 and the
        // right pair mirrored in mode 1.
        if (this.spriteSheets != null && (this.stageIndex2 == 0 || 1 == this.stageIndex2)) {
            drawTree(g, this.getWidth() / 2 - 48, this.getHeight() / 2 - 8, 0, 0, 0);
            drawTree(g, this.getWidth() / 2 + 48, this.getHeight() / 2 - 8, 0, 1, 0);
            drawTree(g, this.getWidth() / 2 - 28, this.getHeight() / 2 + 48, 0, 0, 0);
            drawTree(g, this.getWidth() / 2 + 28, this.getHeight() / 2 + 48, 0, 1, 0);
        } else if (this.bushImages != null && (this.stageIndex2 == 2 || this.stageIndex2 == 4 || this.stageIndex2 == 5)) {
            drawPillar(g, this.getWidth() / 2 - 48, this.getHeight() / 2 - 8, 0, 0);
            drawPillar(g, this.getWidth() / 2 + 48, this.getHeight() / 2 - 8, 0, 1);
            drawPillar(g, this.getWidth() / 2 - 28, this.getHeight() / 2 + 48, 0, 0);
            drawPillar(g, this.getWidth() / 2 + 28, this.getHeight() / 2 + 48, 0, 1);
        } else if (this.commanderImages != null && this.stageIndex2 == 3) {
            drawTowerBase(g, this.getWidth() / 2 - 48, this.getHeight() / 2 - 8, 0, 0);
            drawTowerBase(g, this.getWidth() / 2 + 48, this.getHeight() / 2 - 8, 0, 1);
            drawTowerBase(g, this.getWidth() / 2 - 28, this.getHeight() / 2 + 48, 0, 0);
            drawTowerBase(g, this.getWidth() / 2 + 28, this.getHeight() / 2 + 48, 0, 1);
        }
        drawOutlinedText(g, "\u7ee7 \u7eed\uff1f", this.getWidth() / 2, this.getHeight() / 2 - 50 + 2, Font.getFont(0, 0, 16), 16767744, 17);
    }
	
    private void drawGameState(Graphics g) {
        drawWorld(g);
        // State 26 draws the actors over the world, and state 27 draws a banner and a sprite
        // instead. Both then get the stage's foreground overlay.
        if (this.screenState == 26) {
            drawEntities(g);
        } else if (this.screenState == 27) {
            drawBanner(g, this.getWidth() / 2, this.getHeight() / 2 + 44, 0);
            g.drawImage(this.effectImages2[14], this.getWidth() / 2 - this.effectImages2[14].getWidth() / 2, this.getHeight() / 2 + 44 - this.effectImages2[14].getHeight(), 20);
        }
        if (this.stageIndex2 == 0) {
            drawSnow(g);
        } else if (this.stageIndex2 == 1 || this.stageIndex2 == 3 || this.stageIndex2 == 5) {
            drawTrackObjects(g);
        }
    }
	
    private void drawWorld(Graphics g) {
        // The horizontal and vertical shake offsets go into the scroll first, so the camera follow
        // and clamp below are applied last.
        if (this.bounceTimer > 0) {
            // The offset is read at index bounceTimer, so a shake must start at 10 or less. Index
            // 0 is never read, because both uses need the timer above zero.
            this.scrollX += moveOffsets[this.bounceTimer];
            clampScroll();
            // Area damage happens once per shake, on the frame the timer is 9, so a shake started
            // below 9 never deals damage. This also restarts the vertical shake at 10.
            if (this.bounceTimer == 9) {
                this.chapterIndex = 10;
                // Actor 0 is left out, since it is the one the camera follows below. Only slots
                // 1..40 of the 60 are hit.
                for (int i = 1; i < 41; ++i) {
                    // An actor is hit if it lies within the screen widened by enemyType[i] on each
                    // side. Actors already in state 47 are skipped.
                    if (this.posX[i] >= this.scrollX - this.enemyType[i] && this.posX[i] <= this.scrollX + this.getWidth() + this.enemyType[i] && this.unitState[i] != 47) {
                        // Types 50..69 go to state 47 with fixed timers and flag 1. All other
                        // types go to state 71, with a randomised timer and 15 more velocity.
                        if (this.unitType[i] >= 50 && this.unitType[i] < 70) {
                            this.unitState[i] = 47;
                            this.unitTimer[i] = 10;
                            this.actorVelocity[i] = 10;
                            this.actorFlag[i] = 1;
                        } else {
                            this.unitState[i] = 71;
                            this.unitTimer[i] = 7 + this.randomRange(0, 4);
                            this.actorVelocity[i] += 15;
                        }
                        this.damageUnit(i, this.costs[10]);
                    }
                }
            }
            --this.bounceTimer;
        }
        if (this.chapterIndex > 0) {
            // Offsets 1..10 add up to zero, so a full run of chapterIndex from 10 down to 1 leaves
            // scrollY where it began.
            this.scrollY += moveOffsets[this.chapterIndex];
            --this.chapterIndex;
        }
        // horizonY centres a 106-pixel band under a 40-pixel top margin and moves with the
        // vertical shake. With height 208 and scrollY 0, horizonY is 91, and gold, the ground line
        // every layer below uses, is 75.
        this.horizonY = this.scrollY + 40 + (this.getHeight() - 106) / 2;
        this.gold = this.horizonY - 16;
        // Keeps actor 0 between 24 and width-20 pixels from the left edge of the view. On a
        // 176-wide screen that is screen x 24..156.
        if (this.posX[0] - this.scrollX > this.getWidth() - 20) {
            this.scrollX = this.posX[0] - (this.getWidth() - 20);
        } else if (this.posX[0] - this.scrollX < 24) {
            this.scrollX = this.posX[0] - 24;
        }
        clampScroll();
        g.setColor(16777215);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        switch (this.stageIndex2) {
            // No break here on purpose. Stage 2 paints its sky band down to the ground line, then
            // falls into case 1 to lay the repeating 44-pixel tiles.
            case 2: {
                g.setColor(6316096);
                g.fillRect(0, 0, this.getWidth(), this.gold);
            }
            case 1: {
                // These are wrap-around tiles. There are battleTurn tiles of 44 pixels, repeating
                // with period 44*battleTurn, and each slot is shifted back into the range
                // -44..44*(battleTurn-1). With battleTurn 5 and scrollX 250, the period is 220 and
                // the shift is 30, so slot 0 sits at -30 and slot 4 at 146. battleTurn must be
                // 1..6: zero divides by zero, and more than six overruns cityGarrisons.
                int cityTileWidth = this.scrollX % (44 * this.battleTurn);
                for (int i = 0; i < this.battleTurn; ++i) {
                    this.cityGarrisons[i] = -cityTileWidth + i * 44;
                    if (this.cityGarrisons[i] > 44 * (this.battleTurn - 1)) {
                        this.cityGarrisons[i] -= this.battleTurn * 44;
                    } else if (this.cityGarrisons[i] < -44) {
                        this.cityGarrisons[i] += this.battleTurn * 44;
                    }
                    if (this.stageIndex2 == 1) {
                        for (int j = 0; j < 3; ++j) {
                            if (i < this.battleTurn - 1) {
                                this.drawSpriteClipped(g, this.altImages[0], this.cityGarrisons[i] - this.cityFood[i] * 44 + (i - 1) * 44, j * 32, 0, 0, 44, 32);
                            } else {
                                this.drawSpriteClipped(g, this.altImages[0], this.cityGarrisons[i] - this.cityFood[i] * 44 + (i - 1) * 44, j * 32, 0, 0, 88, 32);
                            }
                        }
                    } else if (this.stageIndex2 == 2) {
                        g.drawImage(this.bannerImages[0], this.cityGarrisons[i] - this.cityFood[i] * 44, this.gold - this.bannerImages[0].getHeight() - 32, 20);
                        this.drawSpriteClipped(g, this.bannerImages[1], this.cityGarrisons[i] - this.cityFood[i] * 44 + (i - 1) * 44, this.gold - 32, 0, 0, 44, 32);
                        for (int j = 0; j < 8; ++j) {
                            this.drawSpriteClipped(g, this.bannerImages[1], this.cityGarrisons[i] - this.cityFood[i] * 44 + (i - 1) * 44, this.gold + j * 16, 0, 32, 44, 16);
                        }
                    }
                }
                break;
            }
            case 0: {
                for (int i = 0; i < 3; ++i) {
                    this.drawSpriteClipped(g, this.coinImages[0], 0 + 64 * i, 0, 1, 0, 64, 80);
                }
                break;
            }
            case 4: {
                g.setColor(5277792);
                g.fillRect(0, this.gold + 48, this.getWidth(), this.getHeight() - this.gold + 48);
                break;
            }
        }
        // Same wrap-around scheme for the 32-pixel columns, with period 32*animationTick.
        // animationTick must be 1..7 to fit columnOffsets and columnTileIndex.
        int columnTileWidth = this.scrollX % (32 * this.animationTick);
        for (int i = 0; i < this.animationTick; ++i) {
            this.columnOffsets[i] = -columnTileWidth + i * 32;
            if (this.columnOffsets[i] > 32 * (this.animationTick - 1)) {
                this.columnOffsets[i] -= this.animationTick * 32;
            } else if (this.columnOffsets[i] < -32) {
                this.columnOffsets[i] += this.animationTick * 32;
            }
            switch (this.stageIndex2) {
                case 0: {
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32, this.gold + 6 + 90 - 6, 20);
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 40, this.gold + 6 + 20, 20);
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 80, this.gold + 6 + 45 + 12, 20);
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 140, this.gold + 6 + 30, 20);
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 160, this.gold + 6 + 90 - 16, 20);
                    this.drawSpriteClipped(g, this.effectImages[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.getHeight() - 15, 0, 0, 32, 15);
                    continue;
                }
                case 1: {
                    for (int j = 0; j < 8; ++j) {
                        this.drawSpriteClipped(g, this.effectImages[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.gold + 16 * j, 0, 15, 32, 16);
                    }
                    g.drawImage(this.altImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32, this.gold - 16, 20);
                    g.drawImage(this.altImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + this.altImages[1].getWidth() - 4, this.gold - 16, 20);
                    continue;
                }
                case 2: {
                    g.drawImage(this.effectImages[4], this.columnOffsets[i] - this.columnTileIndex[i] * 32, 0, 20);
                    g.drawImage(this.effectImages[4], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 74, 0, 20);
                    g.drawImage(this.effectImages[4], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 148, 0, 20);
                    continue;
                }
                case 3: {
                    this.drawSpriteClipped(g, this.effectImages3[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, 0, 0, 0, 32, 8);
                    this.drawSpriteClipped(g, this.effectImages3[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, 8, 0, 8, 32, 7);
                    for (int j = 0; j < 5; ++j) {
                        this.drawSpriteClipped(g, this.effectImages3[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, 15 + j * 14, 0, 15, 32, 14);
                    }
                    this.drawSpriteClipped(g, this.effectImages3[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 2, 20, 0, 29, 32, 1);
                    this.drawSpriteClipped(g, this.effectImages3[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 40, 16, 0, 29, 32, 1);
                    this.drawSpriteClipped(g, this.effectImages3[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 60, 25, 0, 29, 32, 1);
                    this.drawSpriteClipped(g, this.effectImages3[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 90, 21, 0, 29, 32, 1);
                    this.drawSpriteClipped(g, this.effectImages3[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 150, 18, 0, 29, 32, 1);
                    g.setColor(10004616);
                    g.drawLine(this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 64 * i - 34, 35, this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 64 * i - 34, 35);
                    g.drawLine(this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 44 * i, 47, this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 44 * i, 47);
                    for (int j = 0; j < 7; ++j) {
                        g.drawImage(this.effectImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.gold + 16 * j, 20);
                    }
                    g.drawImage(this.effectImages3[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.gold - 32, 20);
                    continue;
                }
                case 4: {
                    for (int j = 0; j < 4; ++j) {
                        g.drawImage(this.effectImages[2], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.gold + 16 * (j - 1), 20);
                    }
                    if (i == 2 || i == 5) {
                        g.drawImage(this.iconImages2[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, 0, 20);
                    } else {
                        g.drawImage(this.iconImages2[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, 0, 20);
                    }
                    this.drawSpriteClipped(g, this.effectImages[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + i * 32, this.gold + 48, 0, 31, 32, 11);
                    this.drawSpriteClipped(g, this.effectImages[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + i * 32, this.gold + 48 + 34, 0, 31, 32, 11);
                    g.drawImage(this.effectImages[4], this.columnOffsets[i] - this.columnTileIndex[i] * 32, 0, 20);
                    g.drawImage(this.effectImages[4], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 74, 0, 20);
                    g.drawImage(this.effectImages[4], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 148, 0, 20);
                    continue;
                }
                case 5: {
                    for (int j = 0; j < 9; ++j) {
                        g.drawImage(this.effectImages[3], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.gold + 16 * (j - 1), 20);
                    }
                    g.drawImage(this.backgroundImages[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, 0, 20);
                    continue;
                }
            }
        }
    }
	
    /**
     * This foreground layer is drawn after the actors. It recomputes the same column offsets as
     * drawWorld, from the unchanged scrollX.
     */
    private void drawTrackObjects(Graphics g) {
        int pathOffset = this.scrollX % (32 * this.animationTick);
        int imgH = this.backgroundImages[1].getHeight();
        for (int i = 0; i < this.animationTick; ++i) {
            this.columnOffsets[i] = -pathOffset + i * 32;
            if (this.columnOffsets[i] > 32 * (this.animationTick - 1)) {
                this.columnOffsets[i] -= this.animationTick * 32;
            } else if (this.columnOffsets[i] < -32) {
                this.columnOffsets[i] += this.animationTick * 32;
            }
            if (this.stageIndex2 == 1) {
                g.drawImage(this.altImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32, this.getHeight() - 22, 20);
            } else if (this.stageIndex2 == 3) {
                g.drawImage(this.effectImages3[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.getHeight() - 32, 20);
            } else if (this.stageIndex2 == 5) {
                // On one frame in three, the 83- and 84-pixel halves of the image swap places and
                // spread 9 pixels apart. Each draw also adds a small vertical jitter from
                // randomRange(0, 1).
                if (this.animFrame % 3 == 0) {
                    drawSpriteClipped(g, this.backgroundImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32, this.getHeight() - imgH - this.randomRange(0, 1), 0, 0, 83, 40);
                    drawSpriteClipped(g, this.backgroundImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 120, this.getHeight() - imgH - this.randomRange(0, 1), 83, 0, 84, 40);
                } else {
                    drawSpriteClipped(g, this.backgroundImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 - 9, this.getHeight() - imgH - this.randomRange(0, 1), 83, 0, 84, 40);
                    drawSpriteClipped(g, this.backgroundImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 120 + 9, this.getHeight() - imgH - this.randomRange(0, 1), 0, 0, 83, 40);
                }
            }
        }
    }
	
    private void drawIcon(Graphics g, int sx, int sy, int headId, int mode) {
        if (headId == 5 || headId > 14) {
            return;
        }
        // Ids above 5 shift down by one, so inputs 0..4 and 6..14 index rows 0..13. Input 5, and
        // anything above 14, draws nothing.
        if (headId > 5) {
            --headId;
        }
        // faceIndex is capped at 9 because the second lookup adds 10, and faceOffsets has 20 rows.
        int faceIndex = (this.animFrame > 9) ? 9 : this.animFrame;
        byte[][] offsets = { { 16, 43 }, { 21, 39 }, { 14, 40 }, { 18, 39 }, { 13, 40 }, { 15, 37 }, { 20, 39 }, { 19, 39 }, { 25, 47 }, { 23, 24 }, { 20, 39 }, { 16, 49 }, { 13, 49 }, { 20, 18 } };
        byte[][] faceOffsets = { { 8, 1 }, { 14, -21 }, { 21, -15 }, { 25, -9 }, { 29, -3 }, { 31, 2 }, { 34, 9 }, { 37, 2 }, { 37, 2 }, { 37, 2 }, { 2, 6 }, { 8, -19 }, { 8, -21 }, { 14, -21 }, { 21, -15 }, { 25, -9 }, { 29, -3 }, { 31, -1 }, { 34, -1 }, { 37, 2 } };
        if (mode == 1 && headId < 14) {
            // offsets is rebuilt on every call, so overwriting a row to mirror the anchor affects
            // this call only. In mode 1 the x anchor is measured from the right edge: for a
            // 40-pixel-wide image with anchor 16, the anchor becomes 24.
            offsets[headId][0] = (byte)(this.effectImages2[headId].getWidth() - offsets[headId][0]);
        }
        int dx = sx - offsets[headId][0];
        int dy = sy - offsets[headId][1];
        if (headId < 14) {
            if (mode == 0) {
                if (headId >= 13) {
                    this.drawBanner(g, dx + 20 - faceOffsets[faceIndex][0], dy + 20, 0);
                    g.drawImage(this.effectImages2[13], dx - faceOffsets[faceIndex + 10][0], dy + faceOffsets[faceIndex + 10][1], 20);
                    g.drawImage(this.effectImages2[13], dx - faceOffsets[faceIndex][0], dy + faceOffsets[faceIndex][1], 20);
                } else {
                    g.drawImage(this.effectImages2[headId], dx, dy, 20);
                }
            } else if (mode == 1) {
                if (headId >= 13) {
                    this.drawBanner(g, dx + 40 + faceOffsets[faceIndex][0], dy + 20, 0);
                    this.drawImageMode(g, this.effectImages2[13], dx + faceOffsets[faceIndex + 10][0] + 10, dy + faceOffsets[faceIndex + 10][1], 1);
                    this.drawImageMode(g, this.effectImages2[13], dx + faceOffsets[faceIndex][0] + 10, dy + faceOffsets[faceIndex][1], 1);
                } else {
                    this.drawImageMode(g, this.effectImages2[headId], dx, dy, 1);
                }
            }
        } else if (mode == 0) {
            this.drawBanner(g, dx + 15 - 37, dy + 20, 0);
            g.drawImage(this.effectImages2[13], dx - 37, dy, 20);
        } else if (mode == 1) {
            this.drawBanner(g, dx + 30 + 37, dy + 20, 0);
            this.drawImageMode(g, this.effectImages2[13], dx + 37 + 10, dy, 1);
        }
        // This test runs after the shift, so it matches input id 10.
        if (headId == 9 && this.unitState[0] == 70) {
            if (mode == 0) {
                g.drawImage(this.bannerImages3[12], dx + 1, dy - 17, 20);
            } else if (mode == 1) {
                this.drawImageMode(g, this.bannerImages3[12], dx + 14, dy - 17, 1);
            }
        }
    }
	
    /**
     * (sx, sy) is the point the sprite stands on, and offsets holds that point inside each of the
     * 7 images. Mode 1 draws mirrored, with the anchor x taken from the right edge. Unlike
     * drawTree and drawPillar, this draw does no off-screen culling.
     */
    private void drawRock(Graphics g, int sx, int sy, int typeIndex, int mode, int unused) {
        byte[][] offsets = { { 16, 53 }, { 14, 54 }, { 16, 54 }, { 28, 40 }, { 19, 34 }, { 16, 52 }, { 39, 23 } };
        if (typeIndex > 6) {
            return;
        }
        if (mode == 1) {
            offsets[typeIndex][0] = (byte)(this.boxImages[typeIndex].getWidth() - offsets[typeIndex][0]);
        }
        int dx = sx - offsets[typeIndex][0];
        int dy = sy - offsets[typeIndex][1];
        if (mode == 0) {
            g.drawImage(this.boxImages[typeIndex], dx, dy, 20);
        } else if (mode == 1) {
            this.drawImageMode(g, this.boxImages[typeIndex], dx, dy, 1);
        }
    }
	
    /**
     * Same anchoring as drawRock, with sheetIndex choosing a row of spriteSheets.
     */
    private void drawTree(Graphics g, int sx, int sy, int typeIndex, int mode, int sheetIndex) {
    	byte[][] offsets = { { 15, 54 }, { 14, 55 }, { 16, 54 }, { 22, 40 }, { 19, 34 }, { 14, 52 }, { 35, 20 } };
        if (typeIndex > 6) {
            return;
        }
        if (mode == 1) {
            offsets[typeIndex][0] = (byte)(this.spriteSheets[sheetIndex][typeIndex].getWidth() - offsets[typeIndex][0]);
        }
        int dx = sx - offsets[typeIndex][0];
        int dy = sy - offsets[typeIndex][1];
        // Skips sprites whose left edge is past the right screen edge or more than 33 pixels left
        // of the screen.
        if (dx <= this.getWidth() && dx >= -33) {
            if (mode == 0) {
                g.drawImage(this.spriteSheets[sheetIndex][typeIndex], dx, dy, 20);
            } else if (mode == 1) {
                this.drawImageMode(g, this.spriteSheets[sheetIndex][typeIndex], dx, dy, 1);
            }
        }
    }
	
    /**
     * Same anchoring as drawRock, using commanderImages.
     */
    private void drawPillar(Graphics g, int sx, int sy, int typeIndex, int mode) {
        byte[][] offsets = { { 19, 40 }, { 18, 41 }, { 17, 40 }, { 19, 52 }, { 15, 35 }, { 22, 34 }, { 18, 16 } };
        if (typeIndex > 6) {
            return;
        }
        if (mode == 1) {
            offsets[typeIndex][0] = (byte)(this.commanderImages[typeIndex].getWidth() - offsets[typeIndex][0]);
        }
        int dx = sx - offsets[typeIndex][0];
        int dy = sy - offsets[typeIndex][1];
        if (dx <= this.getWidth() && dx >= -33) {
            if (mode == 0) {
                g.drawImage(this.commanderImages[typeIndex], dx, dy, 20);
            } else if (mode == 1) {
                this.drawImageMode(g, this.commanderImages[typeIndex], dx, dy, 1);
            }
        }
    }
}
