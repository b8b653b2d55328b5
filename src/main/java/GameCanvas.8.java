import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    private Image[] bannerImages3 = new Image[13];
    private Image[] hudImages = new Image[2];
    private Image[] bannerImages2 = new Image[2];
    private Image[] altImages = new Image[2];
    private Image[] bannerImages = new Image[2];
    private Image[] effectImages2 = new Image[16];
    private Image[][] spriteSheets = new Image[2][7];
    private int screenState;
    private int dialogTimer;
    private int baseY2;
    private int scrollX = 0;
    private int scrollY = 0;
    private int animTick = 0;
    private int stageIndex2 = 0;
    private int stageIndex = 0;
    private int animFrame = 0;
    private boolean hasBlockA = false;
    private boolean hasBlockB = false;
    private boolean dirtyFlag = false;
    private byte armorLevel = 0;
    private static final byte[][] actionTable = new byte[][]{{4, 5, 6}, {1, 3, 5}, {1, 3, 5}};
    private int[] flags = new int[3];
    private int[] timeCounters = new int[10];
    private int[] basePos = new int[5];
    private int[] bonusCounters = new int[10];
    private int[][] offsets = new int[8][2];
    /**
     * These are slot indices, re-sorted by posY every frame in normal mode. Each of 0 to 59 must
     * appear exactly once.
     */
    private int[] drawOrder = new int[60];
    private int[] unitType = new int[60];
    private int[] posX = new int[60];
    private int[] posY = new int[60];
    private int[] unitState = new int[60];
    private int[] unitTimer = new int[60];
    private int[] actorFrame = new int[60];
    private int[] unitFacing = new int[60];
    private int[] actorFlag = new int[60];
    private int[] actorCooldown = new int[60];
    private int[] actorVelocity = new int[60];
    private int[] unitHealth = new int[60];
    private int[] actorBehavior = new int[60];
    int[] keyBuffer = new int[80];
    int[] particleBaseX = new int[80];
    int[] particleY = new int[80];
    int[] particleSize = new int[80];
    /**
     * hitFlags, like offsets, is indexed by slot minus 41. offsets covers slots 41 to 48 and
     * hitFlags covers 41 to 55. Unit types 1, 2, 3 and 5 must stay in slots 41 to 48, and type 6
     * in slots 41 to 55, or the lookups go out of bounds.
     */
    private byte[] hitFlags = new byte[15];
    private int attackMode = 0;

    /**
     * Draws the 60 unit slots in one of two modes. In normal mode each slot sits at its scrolled
     * world position, in draw order sorted by Y. In single-actor mode, when unitType[59] is
     * positive or screenState is 10, only slot 0 is drawn, centred.
     */
    private void drawEntities(Graphics graphics) {
        int screenX = 0;
        int groundY = 0;
        int drawY = 0;
        int showPraise = 0;
        // In state 22 the scroll is zeroed, so units are drawn at their raw world X.
        if (this.screenState == 22) {
            this.scrollX = 0;
        }
        if (this.unitType[59] <= 0 && this.screenState != 10) {
            // sort the draw order by Y so lower units are drawn on top
            for (int sortPass = 0; sortPass < 58; ++sortPass) {
                // Position 59 of drawOrder is never moved by this sort and is always drawn last.
                // The two loops make 1,711 comparisons per frame.
                for (int sortNext = sortPass + 1; sortNext < 59; ++sortNext) {
                    if (this.posY[this.drawOrder[sortPass]] > this.posY[this.drawOrder[sortNext]]) {
                        int swap = this.drawOrder[sortPass];
                        this.drawOrder[sortPass] = this.drawOrder[sortNext];
                        this.drawOrder[sortNext] = swap;
                    }
                }
            }
        } else {
            // The single-actor anchor is the horizontal centre, 57 px below baseY2. It has no
            // lift, so drawY equals groundY.
            screenX = ((Canvas)this).getWidth() / 2;
            groundY = this.baseY2 + 57;
            drawY = groundY;
        }

        for (int unitSlot = 0; unitSlot < 60; ++unitSlot) {
            int drawIndex;
            if (this.screenState != 10 && this.unitType[59] <= 0) {
                drawIndex = this.drawOrder[unitSlot];
            } else {
                drawIndex = 0;
                // Setting the loop counter to 59 makes the loop run only once, so this mode draws
                // slot 0 alone, at the centred anchor. Slot 59 is drawn after the loop.
                unitSlot = 59;
            }

            if (this.unitType[drawIndex] != 0) {
                // screenX, groundY and drawY are recomputed per slot only in normal mode.
                // Single-actor mode keeps the centred anchor.
                if (this.unitType[59] == 0 && this.screenState != 10) {
                    screenX = this.posX[drawIndex] - this.scrollX;
                    groundY = this.posY[drawIndex] + this.scrollY;
                    // actorVelocity acts as height above ground. The body rises with it while
                    // banners drawn at groundY stay on the ground line.
                    drawY = groundY - this.actorVelocity[drawIndex];
                }

                // Slot 0 in state 21 gets two copies of the effect image 10 px apart. It then
                // loses one actorFlag count here and another in the effect switch below, so it can
                // drop two counts per frame.
                if (drawIndex == 0 && this.actorFlag[drawIndex] > 0 && this.unitState[drawIndex] == 21) {
                    if (this.unitFacing[drawIndex] == 2) {
                        this.drawImageMode(graphics, this.effectImages2[6], screenX + 20 + 10 - 21, drawY - 40, 1);
                    } else {
                        graphics.drawImage(this.effectImages2[6], screenX - 20 - 10 - 10, drawY - 40, 20);
                    }

                    this.unitTimer[drawIndex] = 6;
                    if (this.unitFacing[drawIndex] == 2) {
                        this.drawImageMode(graphics, this.effectImages2[6], screenX + 20 - 21, drawY - 40, 1);
                    } else {
                        graphics.drawImage(this.effectImages2[6], screenX - 20 - 10, drawY - 40, 20);
                    }

                    this.actorFlag[drawIndex]--;
                }

                // In state 100, two trailing copies are drawn 20 px and 10 px behind the facing
                // direction before the main sprite. unitType minus 20 assumes types 20 to 22.
                if (this.actorFlag[drawIndex] > 0 && this.unitState[drawIndex] == 100) {
                    if (this.unitFacing[drawIndex] == 2) {
                        this.drawUnit(graphics, screenX + 20, drawY, this.actorFrame[drawIndex], 1, this.unitType[drawIndex] - 20);
                    } else {
                        this.drawUnit(graphics, screenX - 20, drawY, this.actorFrame[drawIndex], 0, this.unitType[drawIndex] - 20);
                    }

                    this.unitTimer[drawIndex] = 6;
                    if (this.unitFacing[drawIndex] == 2) {
                        this.drawUnit(graphics, screenX + 10, drawY, this.actorFrame[drawIndex], 1, this.unitType[drawIndex] - 20);
                    } else {
                        this.drawUnit(graphics, screenX - 10, drawY, this.actorFrame[drawIndex], 0, this.unitType[drawIndex] - 20);
                    }

                    this.actorFlag[drawIndex]--;
                }

                // Units more than 100 px past either screen edge skip their body. Their actorFlag
                // effects below are still drawn and still count down.
                if (screenX > -100 && screenX < ((Canvas)this).getWidth() + 100) {
                    switch(this.unitType[drawIndex]) {
                    case 1:
                        if (this.unitState[drawIndex] == 130) {
                            this.drawTower(graphics, screenX + this.offsets[drawIndex - 41][0], drawY - 26, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        } else {
                            this.drawTurretBase(graphics, screenX + this.offsets[drawIndex - 41][0], drawY - 28, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        }
                        break;
                    case 2:
                        if (this.unitState[drawIndex] == 130) {
                            this.drawTower(graphics, screenX + this.offsets[drawIndex - 41][0], drawY - 26, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 1);
                        } else {
                            this.drawCannon(graphics, screenX + this.offsets[drawIndex - 41][0], drawY - 28, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        }
                        break;
                    case 3:
                        if (this.unitState[drawIndex] == 130) {
                            // In attackMode 3, type 3 units also take the vertical offset stored
                            // with their slot.
                            if (this.attackMode == 3) {
                                this.drawTower(graphics, screenX + this.offsets[drawIndex - 41][0], drawY - 26 + this.offsets[drawIndex - 41][1], this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                            } else {
                                this.drawTower(graphics, screenX + this.offsets[drawIndex - 41][0], drawY - 26, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                            }
                        } else if (this.attackMode == 3) {
                            this.drawShell(graphics, screenX + this.offsets[drawIndex - 41][0], drawY - 28 + this.offsets[drawIndex - 41][1], this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        } else {
                            this.drawShell(graphics, screenX + this.offsets[drawIndex - 41][0], drawY - 28, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        }
                        break;
                    case 4:
                        if (this.actorVelocity[drawIndex] > 0) {
                            this.drawBanner(graphics, screenX, groundY, 2);
                        } else {
                            this.drawBanner(graphics, screenX, groundY, 1);
                        }

                        if (this.unitState[drawIndex] == 131) {
                            this.drawTower(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        } else {
                            this.drawTurretHead(graphics, screenX, drawY - 2, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        }
                        break;
                    case 5:
                        if (this.unitState[drawIndex] == 141) {
                            this.drawTower(graphics, screenX + this.offsets[drawIndex - 41][0], drawY - 16, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 1);
                        } else {
                            this.drawCannonBarrel(graphics, screenX + this.offsets[drawIndex - 41][0], drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        }
                        break;
                    case 6:
                        this.drawMonster(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, drawIndex);
                        if (this.hitFlags[drawIndex - 41] == 1) {
                            // Slot flag 1 adds an overlay that alternates between two frames with
                            // animFrame.
                            this.drawTower(graphics, screenX, drawY, this.animFrame % 2, this.unitFacing[drawIndex] % 3, 2);
                        }
                        break;
                    case 10:
                        if (this.actorFrame[drawIndex] < 14) {
                            if (this.actorVelocity[drawIndex] > 0) {
                                this.drawBanner(graphics, screenX, groundY, 1);
                            } else {
                                this.drawBanner(graphics, screenX, groundY, 0);
                            }
                        }

                        this.drawIcon(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1);
                        if (this.screenState == 23) {
                            if (this.bonusCounters[0] > 0) {
                                if (this.bonusCounters[8] > 0) {
                                    int textX = this.bonusCounters[5] - this.scrollX + this.randomRange(-10, 11) - 20;
                                    if (this.bonusCounters[9] > 0) {
                                        textX -= 10;
                                    }

                                    // bonusCounters[0] lifts the text as it grows. [9] selects the
                                    // string and moves it 7 px up per step, and randomRange adds
                                    // fresh jitter each frame.
                                    int textY = this.bonusCounters[7] - 20 - this.bonusCounters[0] + this.randomRange(-3, 4) - 7 - 7 * this.bonusCounters[9];
                                    if (this.bonusCounters[9] == 0) {
                                        this.drawOutlinedText(graphics, "\u5389\u5bb3\uff01\uff01", textX, textY, Font.getFont(0, 0, 8), 4774136, 20);
                                    }

                                    if (this.bonusCounters[9] == 1) {
                                        this.drawOutlinedText(graphics, "\u54c8\u54c8\uff01", textX, textY, Font.getFont(0, 0, 16), 13382604, 20);
                                    }

                                    if (this.bonusCounters[9] == 2) {
                                        this.drawOutlinedText(graphics, "\u770b\u6211\u7684\u5389\u5bb3", textX, textY, Font.getFont(0, 0, 16), 13382604, 20);
                                    }
                                } else {
                                    // The icon X is clamped to between 24 and width minus 48. This
                                    // keeps the three 24 px icons on screen. On a 176 px screen
                                    // iconX stays within 24 to 128.
                                    int iconX = this.bonusCounters[5] - this.scrollX;
                                    if (iconX > ((Canvas)this).getWidth() - 48) {
                                        iconX = ((Canvas)this).getWidth() - 48;
                                    }

                                    if (iconX < 24) {
                                        iconX = 24;
                                    }

                                    if (this.bonusCounters[3] > 0) {
                                        // bonusCounters[3] and [4] are 1-based cells in a strip of
                                        // 24 px cells, so cell 3 starts at x 48. A value of 0 in
                                        // [3] hides the first icon. The third icon always uses the
                                        // cell at 216.
                                        this.drawSpriteClipped(graphics, this.bannerImages2[1], iconX - 24, this.bonusCounters[7] - 64 - this.bonusCounters[0], (this.bonusCounters[3] - 1) * 24, 0, 24, 24);
                                    }

                                    this.drawSpriteClipped(graphics, this.bannerImages2[1], iconX, this.bonusCounters[7] - 64 - this.bonusCounters[0], (this.bonusCounters[4] - 1) * 24, 0, 24, 24);
                                    this.drawSpriteClipped(graphics, this.bannerImages2[1], iconX + 24, this.bonusCounters[7] - 64 - this.bonusCounters[0], 216, 0, 24, 24);
                                }
                            }

                            if (this.flags[0] > 0) {
                                this.flags[0]--;
                                // The Y is flags[2] minus 56 minus the count, so the sprite moves
                                // down one pixel each frame as flags[0] counts down.
                                this.drawSpriteClipped(graphics, this.bannerImages2[0], screenX - 22, this.flags[2] - 56 - this.flags[0], 0, 53, 44, 23);
                            }
                        }
                        break;
                    case 20:
                    case 21:
                    case 22:
                        if (this.screenState != 28 && this.screenState != 29) {
                            // Types 20 to 22 bob by toggling actorVelocity between 0 and 1 with
                            // animFrame, except in states 28 and 29. This write happens during
                            // drawing.
                            this.actorVelocity[drawIndex] = this.animFrame % 2;
                        }

                        this.drawUnit(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, this.unitType[drawIndex] - 20);
                        if (this.unitHealth[drawIndex] <= 0) {
                            this.drawTower(graphics, screenX + this.randomRange(-10, 8), drawY - this.randomRange(20, 35), this.actorFrame[drawIndex], 0, this.unitType[drawIndex] - 20);
                        }
                        break;
                    case 31:
                    case 32:
                    case 34:
                        // An odd actorCooldown hides the unit for that frame, so a counting
                        // cooldown makes it blink.
                        if (this.actorCooldown[drawIndex] % 2 == 0) {
                            if (this.actorVelocity[drawIndex] > 0) {
                                this.drawBanner(graphics, screenX, groundY, 2);
                            } else {
                                this.drawBanner(graphics, screenX, groundY, 1);
                            }

                            this.drawTree(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        }
                        break;
                    case 33:
                        if (this.actorCooldown[drawIndex] % 2 == 0) {
                            if (this.actorVelocity[drawIndex] > 0) {
                                this.drawBanner(graphics, screenX, groundY, 2);
                            } else {
                                this.drawBanner(graphics, screenX, groundY, 1);
                            }

                            this.drawTree(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 1);
                        }
                        break;
                    case 35:
                    case 36:
                    case 37:
                        if (this.actorCooldown[drawIndex] % 2 == 0) {
                            if (this.actorVelocity[drawIndex] > 0) {
                                this.drawBanner(graphics, screenX, groundY, 1);
                            } else {
                                this.drawBanner(graphics, screenX, groundY, 0);
                            }

                            this.drawPillar(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1);
                        }
                        break;
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                        if (this.actorCooldown[drawIndex] % 2 == 0) {
                            if (this.actorVelocity[drawIndex] > 0) {
                                this.drawBanner(graphics, screenX, groundY, 2);
                            } else {
                                this.drawBanner(graphics, screenX, groundY, 1);
                            }

                            this.drawTowerBase(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1);
                        }
                        break;
                    case 50:
                    case 51:
                        if (this.actorVelocity[drawIndex] > 0) {
                            this.drawBanner(graphics, screenX, groundY, 2);
                        } else {
                            this.drawBanner(graphics, screenX, groundY, 1);
                        }

                        this.drawHeroPose(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitType[drawIndex], this.actorBehavior[drawIndex]);
                        break;
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                        this.drawBanner(graphics, screenX, groundY, 1);
                        this.drawSoldier(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1);
                        break;
                    case 70:
                    case 71:
                        this.drawBanner(graphics, screenX, groundY, 2);
                        this.drawIndicator(graphics, screenX, drawY, this.unitType[drawIndex]);
                        break;
                    default:
                        break;
                    }
                }

                // Each frame that draws an effect uses up one actorFlag count. The effect lasts as
                // many frames as the count that was set.
                if (this.actorFlag[drawIndex] > 0) {
                    switch(this.unitState[drawIndex]) {
                    case 40:
                    case 45:
                        if (this.actorFlag[drawIndex] == 1) {
                            // Position, source strip and mirroring follow slot 0's facing, not
                            // this slot's. Facing 1 uses source x 0 and facing 2 uses 42.
                            this.drawSpriteClipped(graphics, this.bannerImages2[0], screenX - 41 + 40 * (this.unitFacing[0] - 1), drawY - 24, 0 + (this.unitFacing[0] - 1) * 42, 10, 42, 10);
                            if (this.unitFacing[0] == 1) {
                                graphics.drawImage(this.bannerImages3[4], screenX - 13, drawY - 36, 20);
                                break;
                            }
                            this.drawImageMode(graphics, this.bannerImages3[4], screenX - 4, drawY - 36, 1);
                        }
                        break;
                    case 44:
                    case 51:
                        if (this.unitFacing[drawIndex] > 0) {
                            if (this.unitFacing[drawIndex] == 2) {
                                this.drawImageMode(graphics, this.bannerImages3[5], screenX - 46, drawY - 22, 1);
                                break;
                            }
                            graphics.drawImage(this.bannerImages3[5], screenX + 22, drawY - 22, 20);
                        }
                        break;
                    case 52:
                        if (this.unitFacing[drawIndex] > 0) {
                            if (this.unitFacing[drawIndex] == 1) {
                                graphics.drawImage(this.bannerImages3[6], screenX + 22, drawY - 22, 20);
                                break;
                            }
                            this.drawImageMode(graphics, this.bannerImages3[6], screenX - 44, drawY - 22, 1);
                        }
                        break;
                    case 53:
                        if (this.unitFacing[drawIndex] > 0) {
                            if (this.actorFlag[0] == 2) {
                                if (this.unitFacing[drawIndex] == 1) {
                                    graphics.drawImage(this.bannerImages3[2], screenX - 8, drawY - 40, 20);
                                    break;
                                }
                                this.drawImageMode(graphics, this.bannerImages3[2], screenX - 48, drawY - 40, 1);
                                break;
                            }
                            if (this.unitFacing[drawIndex] == 1) {
                                graphics.drawImage(this.bannerImages3[1], screenX - 8 + 18, drawY - 38, 20);
                                break;
                            }
                            this.drawImageMode(graphics, this.bannerImages3[1], screenX - 48 + 1, drawY - 38, 1);
                        }
                        break;
                    case 54:
                        if (this.actorFlag[drawIndex] == 2) {
                            if (this.unitFacing[drawIndex] - 1 > 0) {
                                graphics.drawImage(this.bannerImages3[0], screenX - 40, drawY - 62, 20);
                                break;
                            }
                            this.drawImageMode(graphics, this.bannerImages3[0], screenX + 10, drawY - 62, 1);
                        }
                        break;
                    case 60:
                    case 61:
                    case 72:
                        {
                            // A new random choice each frame flickers between images 3 and 4.
                            int choice = this.randomRange(0, 2);
                            if (this.unitFacing[0] == 2) {
                                if (choice == 0) {
                                    this.drawImageMode(graphics, this.bannerImages3[3], screenX - 4, drawY - 34, 1);
                                    break;
                                }
                                this.drawImageMode(graphics, this.bannerImages3[4], screenX - 4, drawY - 34, 1);
                                break;
                            }
                            if (choice == 0) {
                                graphics.drawImage(this.bannerImages3[3], screenX - 22, drawY - 34, 20);
                                break;
                            }
                            graphics.drawImage(this.bannerImages3[4], screenX - 22, drawY - 34, 20);
                            break;
                        }
                    case 62:
                        this.drawTower(graphics, screenX + this.randomRange(-10, 8), drawY - this.actorFlag[drawIndex] * 3, this.actorFrame[drawIndex], 0, 0);
                        break;
                    case 70:
                        {
                            int[][] offsetTable = new int[][]{{6, 22, 75}, {10, 18, 155}, {3, 14, 194}, {8, 20, 66}, {8, 26, 154}};
                            int posOffX = 20;
                            int negOffX = 0;
                            int posOffY = 0;
                            // This case expects actorFlag[0] between 1 and 4. 4 gives variant 0, 3
                            // and 2 give 1, and 1 gives 2, so bannerIndex is 7 to 9. Any other
                            // value gives a row outside offsetTable.
                            byte bannerVariant = (byte)(4 - this.actorFlag[0]);
                            if (this.actorFlag[0] == 2) {
                                bannerVariant = 1;
                            } else if (this.actorFlag[0] == 1) {
                                bannerVariant = 2;
                            }

                            byte bannerIndex = (byte)(7 + bannerVariant);
                            // The four copies spread out as actorFlag[0] counts down. 4 gives 20
                            // px across and 10 px vertically, and 1 gives 80 and 40.
                            int xSpacing = (5 - this.actorFlag[0]) * 20;
                            // The vertical spread is half the horizontal spread.
                            int ySpacing = xSpacing / 2;
                            // At 3 or 4 the upper pair uses rows 3 and 4 and images 10 and 11.
                            // Those exist only because bannerVariant is at most 1 here.
                            if (this.actorFlag[0] >= 3) {
                                graphics.drawImage(this.bannerImages3[bannerIndex], screenX + xSpacing - offsetTable[bannerVariant][0] + posOffX, drawY + ySpacing - offsetTable[bannerVariant][2] + posOffY, 20);
                                this.drawImageMode(graphics, this.bannerImages3[bannerIndex], screenX - xSpacing - offsetTable[bannerVariant][1] - posOffX, drawY + ySpacing - offsetTable[bannerVariant][2] + posOffY, 1);
                                graphics.drawImage(this.bannerImages3[bannerIndex + 3], screenX + xSpacing - offsetTable[bannerVariant + 3][0] + negOffX, drawY - ySpacing - offsetTable[bannerVariant + 3][2], 20);
                                this.drawImageMode(graphics, this.bannerImages3[bannerIndex + 3], screenX - xSpacing - offsetTable[bannerVariant + 3][1] - negOffX, drawY - ySpacing - offsetTable[bannerVariant + 3][2], 1);
                                break;
                            }
                            graphics.drawImage(this.bannerImages3[bannerIndex], screenX + xSpacing + offsetTable[bannerVariant][0] + posOffX, drawY + ySpacing - offsetTable[bannerVariant][2] + posOffY, 20);
                            this.drawImageMode(graphics, this.bannerImages3[bannerIndex], screenX - xSpacing - offsetTable[bannerVariant][1] - posOffX, drawY + ySpacing - offsetTable[bannerVariant][2] + posOffY, 1);
                            graphics.drawImage(this.bannerImages3[bannerIndex], screenX + xSpacing - offsetTable[bannerVariant][0] + negOffX, drawY - ySpacing - offsetTable[bannerVariant][2], 20);
                            this.drawImageMode(graphics, this.bannerImages3[bannerIndex], screenX - xSpacing - offsetTable[bannerVariant][1] - negOffX, drawY - ySpacing - offsetTable[bannerVariant][2], 1);
                            break;
                        }
                    case 160:
                        this.drawTower(graphics, screenX + this.randomRange(-10, 8), drawY - this.randomRange(20, 35), this.actorFrame[drawIndex], 0, 0);
                        break;
                    default:
                        break;
                    }

                    this.actorFlag[drawIndex]--;
                }
            }
        }

        // In single-actor mode the praise text appears when slot 0 reaches the state paired with
        // armorLevel. Level 0 pairs with 70, 1 with 53, 2 with 21 and 3 with 54.
        if (this.unitType[59] > 0 || this.screenState == 10) {
            switch(this.armorLevel) {
            case 0:
                if (this.unitState[0] == 70) {
                    showPraise = 1;
                }
                break;
            case 1:
                if (this.unitState[0] == 53) {
                    showPraise = 1;
                }
                break;
            case 2:
                if (this.unitState[0] == 21) {
                    showPraise = 1;
                }
                break;
            case 3:
                if (this.unitState[0] == 54) {
                    showPraise = 1;
                }
                break;
            default:
                break;
            }

            // In state 13 with armorLevel 2 or 3, slot 59 is drawn beside the centred actor. This
            // happens only while actorFrame[59] is not negative.
            if (this.screenState == 13 && (this.armorLevel == 2 || this.armorLevel == 3) && this.actorFrame[59] >= 0) {
                if (this.actorVelocity[59] > 0) {
                    this.drawBanner(graphics, screenX - 20, groundY, 2);
                } else {
                    this.drawBanner(graphics, screenX - 20, groundY, 1);
                }

                switch(this.unitState[59]) {
                case 41:
                case 42:
                    // The rock's frame and height change as unitTimer[59] passes 19. For states 45
                    // and 46 the thresholds are 14 and exactly 14.
                    if (this.unitTimer[59] > 19) {
                        this.drawRock(graphics, screenX - 20, groundY - 10, 3, 0, 0);
                    } else {
                        this.drawRock(graphics, screenX - 20, groundY, 4, 0, 0);
                    }
                    break;
                case 45:
                case 46:
                    if (this.unitTimer[59] > 14) {
                        this.drawRock(graphics, screenX, groundY - 30, 4, 0, 0);
                    } else if (this.unitTimer[59] == 14) {
                        this.drawRock(graphics, screenX + 15, groundY - 10, 4, 0, 0);
                    } else {
                        this.drawRock(graphics, screenX - 20, groundY - 10, 3, 0, 0);
                    }
                    break;
                case 80:
                    this.drawRock(graphics, screenX - 20, groundY, 4, 0, 0);
                    break;
                default:
                    this.drawRock(graphics, screenX - 20, groundY, this.actorFrame[59], 0, 0);
                    break;
                }
            }
        }

        if (showPraise != 0) {
            this.drawOutlinedText(graphics, "\u5389\u5bb3\uff01\uff01", screenX + this.randomRange(-10, 11) - 40, groundY - 20 + this.randomRange(-3, 4) - 7, Font.getFont(0, 0, 8), 4774136, 20);
        }

    }

    /**
     * The world comes first, then units, with the HUD last so it stays on top.
     */
    private void drawFrame(Graphics graphics) {
        this.drawWorld(graphics);
        this.drawEntities(graphics);
        this.timeCounters[0]++;
        // The counter runs from 1 to 3600. Each time it passes 3600, timeCounters[8] goes up by
        // one.
        if (this.timeCounters[0] > 3600) {
            this.timeCounters[0] = 1;
            this.timeCounters[8]++;
        }

        int firstLeng = 0;
        if (this.actorCooldown[0] > 0) {
            // While slot 0's cooldown is positive, the whole HUD jitters one pixel left on
            // alternate frames.
            firstLeng -= this.animFrame % 2;
        }

        // Bar lengths are the maximums divided by 30. A maximum of 1500 gives a 50 px bar.
        int healthBar = this.basePos[0] / 30;
        int mpBar = this.basePos[2] / 30;
        if (healthBar > 60) {
            healthBar = 66;
        }

        if (mpBar > 60) {
            mpBar = 66;
        }

        graphics.setColor(0);
        graphics.fillRect(firstLeng + 3 + 26, 4, healthBar, 5);
        graphics.fillRect(firstLeng + 3 + 26, 10, mpBar, 5);
        this.drawSpriteClipped(graphics, this.bannerImages2[0], firstLeng + 3, 3, 0, 32, 31, 21);
        this.drawSpriteClipped(graphics, this.bannerImages2[0], firstLeng + 3 + 26 + healthBar, 3, 31, 32, 6, 7);
        this.drawSpriteClipped(graphics, this.bannerImages2[0], firstLeng + 3 + 26 + mpBar, 9, 31, 32, 6, 7);
        int realHealthBar;
        if (this.unitHealth[0] > 0) {
            // Multiplying before dividing keeps precision. 750 of 1500 on a 50 px bar fills 25 px.
            realHealthBar = this.unitHealth[0] * healthBar / this.basePos[0];
            graphics.setColor(214, 0, 0);
            graphics.fillRect(firstLeng + 3 + 26, 5, realHealthBar, 3);
            graphics.setColor(255, 82, 107);
            graphics.drawLine(firstLeng + 3 + 26, 6, firstLeng + 3 + 26 + realHealthBar, 6);
        }

        if (this.basePos[1] > 0) {
            realHealthBar = this.basePos[1] * mpBar / this.basePos[2];
            graphics.setColor(90, 132, 33);
            graphics.fillRect(firstLeng + 3 + 26, 11, realHealthBar, 3);
            graphics.setColor(140, 198, 57);
            // This bar scales basePos[1] against basePos[2], the same way the health bar scales
            // unitHealth[0].
            graphics.drawLine(firstLeng + 3 + 26, 12, firstLeng + 3 + 26 + realHealthBar, 12);
        }

        // levelBounds entries are scaled by 16 to compare with posX. The marker shows on 4 of
        // every 6 frames, when the counter mod 6 is 1 to 4, so it blinks.
        if (this.posX[0] < levelBounds[this.stageIndex2][this.stageIndex + 1] * 16 && this.timeCounters[0] % 6 >= 1 && this.timeCounters[0] % 6 <= 4) {
            this.drawSpriteClipped(graphics, this.bannerImages2[0], ((Canvas)this).getWidth() - 26, 6, 37, 32, 24, 16);
        }

        if (this.stageIndex2 == 0) {
            this.drawSnow(graphics);
        } else if (this.stageIndex2 == 1 || this.stageIndex2 == 3 || this.stageIndex2 == 5) {
            this.drawTrackObjects(graphics);
        }

        // The bar shows slot 40's health as a percentage of computeEntityValue(40), capped at 100.
        // It is a 100 px fill inside a 102 px frame, so 30 of 60 gives 50 px.
        if (this.hasBlockA || this.hasBlockB || this.dirtyFlag) {
            this.drawSpriteClipped(graphics, this.bannerImages2[0], 10, ((Canvas)this).getHeight() - 24, 44, 53, 16, 7);
            graphics.setColor(0);
            graphics.fillRect(9, ((Canvas)this).getHeight() - 15, 102, 7);
            if (this.unitHealth[40] > 0) {
                graphics.setColor(255, 0, 0);
                realHealthBar = this.unitHealth[40] * 100 / this.computeEntityValue(40);
                if (realHealthBar > 100) {
                    realHealthBar = 100;
                }

                graphics.fillRect(10, ((Canvas)this).getHeight() - 14, realHealthBar, 5);
            }
        }

        // This is stored after drawing, so anything reading basePos[3] and [4] before the next
        // frame's end sees this frame's slot 0 position.
        this.basePos[3] = this.posX[0];
        this.basePos[4] = this.posY[0];
    }

    // fixed-point value with 12 fractional bits to int
    private static int fixedToInt(long fp) {
        // The arithmetic shift rounds toward negative infinity. 0x3800 gives 3, and -0x800 gives
        // -1.
        return (int)(fp >> 12);
    }

    // multiply with 12 fractional bits
    private static int fixedMul(int a, int b) {
        // The product is formed in int before shifting, so it overflows once both factors are
        // large. Two values near 46341 already exceed 2^31. For example, 3<<12 times 2<<12 gives
        // 6<<12.
        return a * b >> 12;
    }

    /**
     * Moves and draws 80 flakes over a fixed 256 px wide field. keyBuffer[i] builds up each
     * flake's travel. Half of it moves the flake left and half moves it down, for a 1:1 diagonal
     * drift. Since travel grows by the flake's size each frame, larger flakes move faster.
     */
    private void drawSnow(Graphics graphics) {
        graphics.setColor(233, 233, 233);

        for (int particleIndex = 0; particleIndex < 80; ++particleIndex) {
            int rawValue = this.keyBuffer[particleIndex];
            int halfValue = rawValue >> 1;
            int movedX = this.particleBaseX[particleIndex] - halfValue + fixedToInt((long)fixedMul(14, fixedToInt((long)(rawValue % ((Canvas)this).getWidth()))));
            int movedY = this.particleY[particleIndex] + halfValue;
            int size = this.particleSize[particleIndex];
            graphics.fillRect(movedX, movedY, size, size);
            this.keyBuffer[particleIndex] += size;
            if (movedX < -5) {
                // The base is reset so the flake reappears at x 256. With halfValue 30, the base
                // becomes 286 and 286 - 30 = 256.
                this.particleBaseX[particleIndex] = 256 + halfValue;
            } else if (movedX > 261) {
                // Leaving the right side puts the flake back at x 0.
                this.particleBaseX[particleIndex] = halfValue;
            }

            if (movedY > ((Canvas)this).getHeight()) {
                // A flake past the bottom restarts at the top with zero travel, a random X and a
                // new size.
                this.particleBaseX[particleIndex] = this.randomRange(0, 256);
                this.particleY[particleIndex] = 0;
                this.keyBuffer[particleIndex] = 0;
                this.particleSize[particleIndex] = this.randomRange(1, 3);
            }

            if (movedY < 0) {
                // A flake above the top is sent below the bottom, so the check above resets it on
                // the next frame.
                this.particleY[particleIndex] = ((Canvas)this).getHeight() + halfValue;
            }
        }
    }
}
