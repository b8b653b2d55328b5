import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    private Sound[] sounds = new Sound[6];
    /**
     * Energy target per stage: rows by stageIndex2, columns by stageIndex; rows differ in length.
     */
    private static final byte[][] skillCosts = {{4, 8, 10, 5, 8}, {4, 6, 6, 10, 4}, {5, 10, 8, 5, 5, 12}, {5, 10, 10, 8, 0, 4}, {6, 7, 8, 0, 12, 3, 0, 15}, {3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6}};
    private static final short[] expTable = {3, 5, 10, 15, 15, 20, 25, 15, 20, 25, 30, 50, 100, 150};
    /**
     * Experience for the next level, indexed by level - 1.
     */
    private static final short[] levelExpThresholds = {100, 200, 350, 550, 800, 1100, 1450, 1850, 2300};
    private Midlet midlet;
    private Thread gameThread = null;
    private Image[] hudImages = new Image[2];
    private Image[] altImages = new Image[2];
    private Image[] bannerImages = new Image[2];
    private Image[] effectImages3 = new Image[2];
    private Image[] iconImages2 = new Image[2];
    private Image[][] spriteSheets = new Image[2][7];
    private int screenState;
    private int prevScreenState;
    private int dialogTimer;
    private int gold = 0;
    private int bounceTimer = 0;
    private int stageIndex2 = 0;
    private int stageIndex = 0;
    private int selectedUnit = -1;
    private boolean gameOver = false;
    /**
     * Rows by formation - 20; the column chosen by attackMode gives the unit count.
     */
    private static final byte[][] stageParamsA = {{1, 3, 5, 5}, {1, 3, 5, 5}, {1, 3, 5, 8}};
    /**
     * Rows by formation - 20: slot 40 health percentages that bound attackMode 0, 1 and 2.
     */
    private static final byte[][] stageParamsB = {{60, 30, 1, 0}, {60, 30, 1, 0}, {70, 40, 10, 1}};
    private static final byte[][] spawnCounts = {{4, 5, 6}, {1, 3, 5}, {1, 3, 5}};
    private int[] chapterStats = new int[2];
    private int[] flags = new int[3];
    private int[] counters = new int[4];
    private int[] basePos = new int[5];
    private int[] targetPos = new int[13];
    private int[] cooldowns = new int[8];
    private int[] costs = new int[11];
    private int[][] offsets = new int[8][2];
    private int energy;
    private int[] deathCounts = new int[12];
    /**
     * Per-slot arrays share one index: 0 is the player, 1..40 are struck by the player's attacks,
     * 41 onward hold spawned groups.
     */
    private int[] unitType = new int[60];
    private int[] posX = new int[60];
    private int[] posY = new int[60];
    private int[] enemyType = new int[60];
    private int[] unitState = new int[60];
    private int[] unitTimer = new int[60];
    private int[] actorFrame = new int[60];
    private int[] actorMode = new int[60];
    private int[] unitFacing = new int[60];
    private int[] actorFlag = new int[60];
    private int[] actorCooldown = new int[60];
    private int[] actorVelocity = new int[60];
    private int[] unitHealth = new int[60];
    private byte difficulty = 2;
    private int enemyAlertLevel = 0;
    private boolean isRunning = false;
    private byte[] hitFlags = new byte[15];
    private int pendingAction = 0;
    private int attackMode = 0;
    private void spawnWave(int skill, int x, int y, int facing) {
        byte[][] laneMask = {{0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}};
        int spawned = 0;
        byte count = 0;
        // Slot 40's health against computeEntityValue(40): at least 70% gives 4 columns, at least
        // 40% gives 5, lower gives 6.
        if (this.unitHealth[40] >= this.computeEntityValue(40) * 70 / 100) {
            this.attackMode = 4;
        } else if (this.unitHealth[40] >= this.computeEntityValue(40) * 40 / 100) {
            this.attackMode = 5;
        } else {
            this.attackMode = 6;
        }
        // Example: a 176-pixel-wide screen in mode 4 spaces columns 44 apart.
        int spacing = this.getWidth() / this.attackMode;
        int rowGap = 15;

        for(int j = 0; j < 15; ++j) {
            int slot = 41 + j;
            if (this.unitType[slot] != 4 && this.unitType[slot] != 1) {
                ++count;
            }
        }

        // Spawns only when none of slots 41..55 holds type 4 or 1, so a live wave is never
        // overwritten. Unit count: mode 4 gives 10, mode 5 gives 12 or 13 depending on startRow,
        // mode 6 gives 15, which fits slots 41..55.
        if (count == 15) {
            this.enemyAlertLevel = 0;
            this.pendingAction = 2;
            int startRow;
            if (this.randomRange(1, 10) > 5) {
                startRow = 0;
            } else {
                startRow = 5;
            }

            // Alternating mask rows stagger the columns; startRow 0 or 5 picks which phase comes
            // first.
            for(int row = startRow; row < startRow + 5; ++row) {
                for(int col = 0; col < this.attackMode; ++col) {
                    if (laneMask[row][col] == 1) {
                        int unit = 41 + spawned;
                        this.unitType[unit] = 4;
                        this.unitState[unit] = 120;
                        this.unitTimer[unit] = 33;
                        if (facing == 2) {
                            this.posX[unit] = x - 20 - col * spacing;
                        } else {
                            this.posX[unit] = x + 20 + col * spacing;
                        }

                        // Rows sit below gold in 15-pixel steps: 15, 30, 45, 60, 75.
                        this.posY[unit] = this.gold + (row - startRow + 1) * rowGap;
                        this.actorMode[unit] = facing;
                        // For offsets of -2..2 this lands in 196..224.
                        this.actorVelocity[unit] = (30 - this.randomRange(-2, 2)) * 7;
                        this.unitFacing[unit] = facing;
                        this.actorFlag[unit] = 0;
                        this.unitHealth[unit] = 0;
                        ++spawned;
                    }
                }
            }

        }
    }

    private void spawnSquad(int skill, int x, int y, int facing) {
        byte[][] squadOffsets = {{0, 0}, {1, -1}, {1, 1}, {2, -2}, {2, 0}, {2, 2}, {3, -3}, {3, 3}};
        byte count = 0;
        int squadSize;
        if (this.unitHealth[40] >= this.computeEntityValue(40) * 70 / 100) {
            squadSize = 3;
        } else if (this.unitHealth[40] >= this.computeEntityValue(40) * 40 / 100) {
            squadSize = 6;
        } else {
            squadSize = 8;
        }

        int step = 20;
        int gapY = 11;

        for(int j = 0; j < 8; ++j) {
            int slot = 41 + j;
            if (this.unitType[slot] != 5 && this.unitType[slot] != 2) {
                ++count;
            }
        }

        // Spawns only when none of slots 41..48 holds type 5 or 2; squadSize never exceeds the
        // eight squadOffsets.
        if (count == 8) {
            this.enemyAlertLevel = 0;
            this.pendingAction = 1;

            for(int row = 0; row < 8; ++row) {
                for(int col = 0; col < 2; ++col) {
                    this.offsets[row][col] = 0;
                }
            }

            for(int k = 0; k < squadSize; ++k) {
                int slot = 41 + k;
                this.unitType[slot] = 5;
                this.unitState[slot] = 121;
                this.unitTimer[slot] = 80;
                if (facing == 2) {
                    // squadSize / 3 is 1 for 3 units and 2 for 6 or 8. Example facing 2, size 3: x
                    // - 30 + 20 plus 0, 20, 20 gives x - 10, x + 10, x + 10, at y, y - 11, y + 11.
                    this.posX[slot] = x - 30 + squadSize / 3 * step + (squadOffsets[k][0] * step);
                } else {
                    this.posX[slot] = x + 30 + squadSize / 3 * step - (squadOffsets[k][0] * step);
                }

                this.posY[slot] = y + squadOffsets[k][1] * gapY;
                this.actorMode[slot] = facing;
                this.actorVelocity[slot] = 0;
                this.unitFacing[slot] = facing;
                this.actorFlag[slot] = 0;
                this.unitHealth[slot] = 0;
                if (this.unitFacing[slot] == 2) {
                    this.offsets[k][0] = -34;
                } else {
                    this.offsets[k][0] = 34;
                }
            }

        }
    }

    private void spawnVolley(int skill, int x, int y, int facing) {
        byte[][] volleyMask = {{0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}};
        int spawned = 0;
        byte count = 0;
        if (this.unitHealth[40] >= this.computeEntityValue(40) * 70 / 100) {
            this.attackMode = 4;
        } else if (this.unitHealth[40] >= this.computeEntityValue(40) * 40 / 100) {
            this.attackMode = 5;
        } else {
            this.attackMode = 6;
        }

        int spacing = this.getWidth() / this.attackMode;
        int rowGap = 15;

        for(int j = 0; j < 15; ++j) {
            int slot = 41 + j;
            // Same slot check as spawnWave but for types 6 and 3; each spawned unit's hitFlags
            // entry is cleared.
            if (this.unitType[slot] != 6 && this.unitType[slot] != 3) {
                ++count;
            }
        }

        if (count == 15) {
            this.enemyAlertLevel = 0;
            this.pendingAction = 2;
            int startRow;
            if (this.randomRange(1, 10) > 5) {
                startRow = 0;
            } else {
                startRow = 5;
            }

            for(int row = startRow; row < startRow + 5; ++row) {
                for(int col = 0; col < this.attackMode; ++col) {
                    if (volleyMask[row][col] == 1) {
                        int unit = 41 + spawned;
                        this.hitFlags[unit - 41] = 0;
                        this.unitType[unit] = 6;
                        this.unitState[unit] = 122;
                        this.unitTimer[unit] = 35;
                        if (facing == 2) {
                            this.posX[unit] = x - 20 - col * spacing;
                        } else {
                            this.posX[unit] = x + 20 + col * spacing;
                        }

                        this.posY[unit] = this.gold + (row - startRow + 1) * rowGap;
                        this.actorMode[unit] = facing;
                        this.actorVelocity[unit] = 0;
                        this.unitFacing[unit] = facing;
                        this.actorFlag[unit] = 0;
                        this.unitHealth[unit] = 0;
                        ++spawned;
                    }
                }
            }

        }
    }

    private void spawnFormation(int formation, int x, int y, int facing) {
        byte[][] spawnOffsets = {{0, 0}, {1, -1}, {1, 1}, {2, -2}, {2, 2}, {3, -1}, {3, 1}, {4, 0}};
        int typeCode = 0;
        byte count = 0;

        for(int n = 0; n < 8; ++n) {
            int slot = 41 + n;
            if (this.unitType[slot] != 1 && this.unitType[slot] != 2 && this.unitType[slot] != 3 && this.unitType[slot] != 4 && this.unitType[slot] != 5 && this.unitType[slot] != 6) {
                ++count;
            }
        }

        if (count == 8 && count == 8) {
            // formation must be 20..22, the three rows of stageParamsA and stageParamsB. Example:
            // formation 20 with slot 40 at 50% is below 60 but at least 30, so attackMode is 1 and
            // stageParamsA gives 3 units.
            if (this.unitHealth[40] >= this.computeEntityValue(40) * stageParamsB[formation - 20][0] / 100) {
                this.attackMode = 0;
            } else if (this.unitHealth[40] >= this.computeEntityValue(40) * stageParamsB[formation - 20][1] / 100) {
                this.attackMode = 1;
            } else if (this.unitHealth[40] >= this.computeEntityValue(40) * stageParamsB[formation - 20][2] / 100) {
                this.attackMode = 2;
            } else {
                this.attackMode = 3;
            }

            int state = 111;
            if (formation == 20) {
                typeCode = 1;
            } else if (formation == 21) {
                typeCode = 2;
            } else if (formation == 22) {
                typeCode = 3;
                // Only formation 22 in mode 3 starts in state 114; every other formation uses 111.
                if (this.attackMode == 3) {
                    state = 114;
                }
            }

            // Each formation raises the alert level by one, while the wave, squad and volley
            // spawners reset it to 0.
            ++this.enemyAlertLevel;
            this.pendingAction = 1;

            for(int row = 0; row < 8; ++row) {
                for(int col = 0; col < 2; ++col) {
                    this.offsets[row][col] = 0;
                }
            }

            // The largest count in stageParamsA is 8, matching the eight spawnOffsets and the
            // eight slots 41..48 checked above.
            for(int k = 0; k < stageParamsA[formation - 20][this.attackMode]; ++k) {
                int slot = 41 + k;
                this.bounceTimer = 5;
                this.unitType[slot] = typeCode;
                this.unitState[slot] = state;
                this.unitTimer[slot] = 50;
                if (facing == 2) {
                    this.posX[slot] = x - 15 + (spawnOffsets[k][0] * 17);
                } else {
                    this.posX[slot] = x + 15 - (spawnOffsets[k][0] * 17);
                }

                this.posY[slot] = y + (spawnOffsets[k][1] * 14);
                this.actorMode[slot] = facing;
                this.actorVelocity[slot] = 0;
                this.unitFacing[slot] = facing;
                this.actorFlag[slot] = 0;
                this.unitHealth[slot] = 0;
                if (this.unitFacing[slot] == 2) {
                    this.offsets[k][0] = -34;
                    // Units after index 4 get the opposite offset sign from the first five.
                    if (k > 4) {
                        this.offsets[k][0] = 34;
                    }
                } else {
                    this.offsets[k][0] = 34;
                    if (k > 4) {
                        this.offsets[k][0] = -34;
                    }
                }
            }

        }
    }

    private void initUnit(int unit) {
        this.unitState[unit] = 12;
        if (this.posX[unit] - this.posX[0] > 0) {
            // Facing 2 points left, toward a player on the left; 1 points right. Elsewhere 3 -
            // facing flips between the two.
            this.unitFacing[unit] = 2;
            this.actorMode[unit] = 2;
        } else {
            this.unitFacing[unit] = 1;
            this.actorMode[unit] = 1;
        }

        this.unitTimer[unit] = 10;
    }

    // Cell of a 3x3 grid around the player (column + row * 3) in which the unit stands.
    private int relativeZone(int unit) {
        int column;
        if (this.posX[unit] < this.posX[0] - 30) {
            column = 0;
        } else if (this.posX[unit] > this.posX[0] + 30) {
            column = 2;
        } else {
            column = 1;
        }

        int row;
        if (this.posY[unit] < this.posY[0] - 10) {
            row = 0;
        } else if (this.posY[unit] > this.posY[0] + 10) {
            row = 2;
        } else {
            row = 1;
        }

        return column + row * 3;
    }

    // Splits the three counters into decimal digits stored in slots 3..11.
    private void splitDeathCountDigits() {
        for(int i = 0; i < 3; ++i) {
            // Example: 123 in deathCounts[0] fills slots 3, 4, 5 with 1, 2, 3; counter i uses
            // slots 3i+3..3i+5.
            this.deathCounts[i * 3 + 5] = this.deathCounts[i] % 10;
            this.deathCounts[i * 3 + 4] = this.deathCounts[i] / 10 % 10;
            this.deathCounts[i * 3 + 3] = this.deathCounts[i] / 100;
        }

    }

    private void updateCommandState() {
        // State 20 becomes 21 when screenState is 13 or cooldowns[4] is positive; a state-20
        // player that does not qualify falls through to the timer branches.
        if (this.unitState[0] == 20 && (this.screenState == 13 || this.cooldowns[4] > 0)) {
            this.unitState[0] = 21;
            this.actorFlag[0] = 4;
            // Runs before screenState switches to 24, so it still sees the old state; when that
            // state is 13 it strikes nobody.
            this.alertNearbyUnits();
            this.prevScreenState = this.screenState;
            this.screenState = 24;
        } else if (this.unitState[0] == 51 && this.unitTimer[0] < 3) {
            this.unitTimer[0] = 4;
            this.actorFrame[0] = 11;
            this.unitState[0] = 52;
        } else if (this.unitTimer[0] < 3) {
            this.unitTimer[0] = 4;
            this.actorFrame[0] = 8;
            this.actorFlag[0] = 1;
            this.unitState[0] = 51;
        }

    }

    private void resetPlayerState() {
        this.selectedUnit = -1;
        if (this.selectedUnit > -1) {
            this.unitState[0] = 13;
            this.unitTimer[0] = 4;
        } else {
            this.unitState[0] = 12;
            this.unitTimer[0] = 4;
        }

    }

    private void alertNearbyUnits() {
        int edgeX;
        if (this.unitFacing[0] == 2) {
            edgeX = this.posX[0] - this.enemyType[0];
        } else {
            edgeX = this.posX[0] + this.enemyType[0];
        }

        int margin = 0;
        if (this.screenState != 13) {
            for(int unit = 1; unit < 41; ++unit) {
                // Struck units lie within 13 vertically, have velocity under 25, are not in state
                // 81, have health above -500, and overlap the span from the player to basePos[3]
                // or sit between edgeX and basePos[3].
                if (this.isWithin(this.posY[unit], this.posY[0], 13) && this.unitState[unit] != 81 && this.actorVelocity[unit] < 25 && this.unitHealth[unit] > -500 && (Math.min(this.basePos[3], this.posX[0]) - margin < this.posX[unit] + this.enemyType[unit] && Math.max(this.posX[0], this.basePos[3]) + margin > this.posX[unit] - this.enemyType[unit] || (this.posX[unit] >= edgeX && this.posX[unit] <= this.basePos[3] || this.posX[unit] <= edgeX && this.posX[unit] >= this.basePos[3]))) {
                    if (this.unitType[unit] > 10 && this.unitType[unit] < 31) {
                        if (this.actorVelocity[unit] < 30) {
                            this.unitState[unit] = 62;
                            this.actorCooldown[unit] = 5;
                            this.unitTimer[unit] = 5;
                            this.actorFlag[unit] = 5;
                        }
                    } else if (this.unitType[unit] >= 31 && this.unitType[unit] < 50) {
                        this.updateCombo(this.unitState[0], unit);
                        this.unitFacing[unit] = 3 - this.unitFacing[0];
                        this.unitState[unit] = 40;
                        this.actorFlag[unit] = 1;
                        this.unitTimer[unit] = 13;
                    } else if (this.unitType[unit] >= 50 && this.unitType[unit] < 70) {
                        if (this.unitState[unit] != 47) {
                            this.unitState[unit] = 47;
                            this.unitTimer[unit] = 10;
                            this.actorVelocity[unit] = 10;
                            this.actorFlag[unit] = 1;
                        }
                    }

                    // Every struck unit takes costs[6], including type 50..69 units already in
                    // state 47; targetEnemies skips those.
                    this.damageUnit(unit, this.costs[6]);
                }
            }

        }
    }

    private void pushAwayUnits(int unit, int x) {
        for(int other = 1; other < 41; ++other) {
            // Strikes units other than the pusher whose x lies strictly between the pusher and x,
            // within 7 vertically and 14 in velocity.
            if (other != unit && this.unitState[other] != 81 && this.isWithin(this.actorVelocity[other], this.actorVelocity[unit], 14) && (this.posX[other] < x && this.posX[other] > this.posX[unit] || this.posX[other] > x && this.posX[other] < this.posX[unit]) && this.isWithin(this.posY[other], this.posY[unit], 7)) {
                this.updateCombo(this.unitState[0], other);
                this.unitFacing[other] = this.unitFacing[unit];
                if (this.isRunning) {
                    // Types 11..30 take costs[4] again below, on top of this hit.
                    this.damageUnit(other, this.costs[4]);
                } else {
                    this.damageUnit(other, this.costs[9]);
                }

                if (this.unitType[other] < 31 && this.unitType[other] > 10) {
                    this.damageUnit(other, this.costs[4]);
                    this.unitState[other] = 62;
                    this.unitTimer[other] = 12;
                    this.actorFlag[other] = 5;
                    this.actorCooldown[other] = 12;
                } else if (this.unitType[other] >= 31 && this.unitType[other] < 50) {
                    this.unitState[other] = 72;
                    // Example: 45 pixels apart gives 45 / 10 + 2 = 6 for both the timer and the
                    // added velocity.
                    this.unitTimer[other] = Math.abs(this.posX[unit] - this.posX[other]) / 10 + 2;
                    this.actorVelocity[other] += Math.abs(this.posX[unit] - this.posX[other]) / 10 + 2;
                    this.actorFlag[other] = 1;
                } else if (this.unitType[other] >= 50 && this.unitType[other] < 70) {
                    if (this.unitState[other] != 47) {
                        this.unitState[other] = 47;
                        this.unitTimer[other] = 10;
                        this.actorVelocity[other] = 10;
                        this.actorFlag[other] = 1;
                    }
                }
            }
        }

    }

    private void tickUnit(int unit) {
        if (this.unitState[0] != 82) {
            if (this.unitType[unit] >= 31 && this.unitType[unit] <= 43) {
                ++this.energy;
                ++this.deathCounts[2];
                // deathCounts[2], [1] and [0] form a base-1000 counter: [2] at 999 rolls to 0 and
                // carries into [1], and [1] likewise into [0].
                if (this.deathCounts[2] > 999) {
                    this.deathCounts[2] = 0;
                    ++this.deathCounts[1];
                    if (this.deathCounts[1] > 999) {
                        this.deathCounts[1] = 0;
                        ++this.deathCounts[0];
                    }
                }
            }

            // An exact match, and energy rises by one at a time here, so each target triggers
            // once. stageIndex must stay within its row of skillCosts, whose rows hold 5 to 11
            // entries.
            if (this.energy == skillCosts[this.stageIndex2][this.stageIndex]) {
                if (this.dialogTimer == 10) {
                    // With dialogTimer at 10, an even chapter ends at its stage limit; otherwise
                    // the stage advances, except at stages 2 and 5 of chapter 5. Any other
                    // dialogTimer ends the game on reaching the target.
                    if (this.stageIndex2 % 2 == 0 && this.stageIndex == stageLimits[this.stageIndex2][0]) {
                        this.gameOver = true;
                    } else if ((this.stageIndex2 != 5 || this.stageIndex != 2 && this.stageIndex != 5) && this.stageIndex < stageLimits[this.stageIndex2][0]) {
                        ++this.stageIndex;
                        this.spawnLevelObjects();
                    }
                } else {
                    this.gameOver = true;
                }
            }

            if (this.dialogTimer == 10) {
                int chapter = this.stageIndex2;
            }

            short points;
            // Experience by type: 20..22 give 50, 100, 150; 31..34 give 3, 5, 10, 15; 35..37 give
            // 15, 20, 25; 40..43 give 15, 20, 25, 30; every other type gives 0.
            switch (this.unitType[unit]) {
                case 20:
                case 21:
                case 22:
                    points = expTable[11 + this.unitType[unit] - 20];
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    points = expTable[this.unitType[unit] - 31];
                    break;
                case 35:
                case 36:
                case 37:
                    points = expTable[4 + this.unitType[unit] - 35];
                    break;
                case 40:
                case 41:
                case 42:
                case 43:
                    points = expTable[7 + this.unitType[unit] - 40];
                    break;
                default:
                    points = 0;
            }

            this.counters[1] += points;
            // Levels up once experience reaches the threshold; the surplus carries into the next
            // level.
            if (this.counters[2] <= this.counters[1]) {
                this.unitHealth[0] = this.basePos[0];
                this.basePos[1] = this.basePos[2];
                this.counters[1] -= this.counters[2];
                this.flags[0] = 20;
                this.flags[1] = this.posX[0];
                this.flags[2] = this.posY[0];
                this.cooldowns[7] = 1;
                this.cooldowns[6] = 0;
                this.cooldowns[7] = 1;

                // cooldowns[7] is the loop index and ends at 8.
                while (this.cooldowns[7] < 8) {
                    this.cooldowns[6] += this.cooldowns[this.cooldowns[7]];
                    ++this.cooldowns[7];
                }

                // The level caps at 9; at the cap the experience pool is emptied instead.
                if (this.counters[0] < 9) {
                    ++this.counters[0];
                    // advanceStage reads the new level, so the increment must come first.
                    this.advanceStage();
                } else {
                    this.counters[1] = 0;
                }

                // The check runs before adding, so the value can end as high as 103.
                if (this.counters[3] < 99) {
                    if (this.counters[0] < 5) {
                        this.counters[3] += this.counters[0];
                    } else {
                        this.counters[3] += 5;
                    }
                }

                if (this.counters[1] < 0) {
                    this.counters[1] = 0;
                }

                System.gc();
            }

        }
    }

    private void advanceStage() {
        if (this.counters[0] < 9) {
            // Called after the level rises, so reaching level 2 reads levelExpThresholds[1] = 200;
            // at level 9 the threshold becomes 9999.
            this.counters[2] = levelExpThresholds[this.counters[0] - 1];
        } else {
            this.counters[2] = 9999;
        }

        // Example: cooldowns[1] = 3 gives 1600.
        this.basePos[0] = 1000 + this.cooldowns[1] * 200;
        this.basePos[2] = 1000 + this.cooldowns[2] * 200;
        // costs[8] depends on the level, so costs are rebuilt after every level change.
        this.recomputeCosts();
    }

    private void clearSelection() {
        if (this.selectedUnit > -1) {
            this.unitState[this.selectedUnit] = 10;
            // Returns the selected unit to state 10 with timer and velocity cleared; does nothing
            // when none is selected.
            this.unitTimer[this.selectedUnit] = 0;
            this.actorVelocity[this.selectedUnit] = 0;
            this.selectedUnit = -1;
        }

    }

    private void targetEnemies(int skillId) {
        int targetX = 0;
        int damage = 0;
        if (this.unitFacing[0] == 2) {
            // Reach runs 24 plus enemyType[0] pixels ahead in the facing direction; a facing other
            // than 1 or 2 leaves targetX at 0.
            targetX = this.posX[0] - 24 - this.enemyType[0];
        } else if (this.unitFacing[0] == 1) {
            targetX = this.posX[0] + 24 + this.enemyType[0];
        }

        this.targetPos[0] = targetX;
        if (this.screenState != 13) {
            for(int unit = 1; unit < 41; ++unit) {
                if (this.unitState[unit] != 81 && this.unitHealth[unit] > -500 && this.isWithin(this.posY[unit], this.posY[0], 13) && this.actorVelocity[unit] < 30 && (this.posX[unit] >= this.posX[0] && this.posX[unit] < targetX || this.posX[unit] <= this.posX[0] && this.posX[unit] > targetX)) {
                    if (this.unitType[unit] > 10 && this.unitType[unit] < 31) {
                        this.unitState[unit] = 62;
                        this.actorCooldown[unit] = 5;
                        this.unitTimer[unit] = this.randomRange(2, 6);
                        // Skill ids outside 51..54 leave damage at 0 for types 11..30.
                        switch (skillId) {
                            case 51:
                            case 52:
                                damage = this.costs[8];
                                break;
                            case 53:
                                damage = this.costs[3];
                                this.actorCooldown[unit] = 6;
                                break;
                            case 54:
                                damage = this.costs[7];
                                this.actorCooldown[unit] = 10;
                        }

                        this.actorFlag[unit] = this.unitTimer[unit];
                        this.damageUnit(unit, damage);
                    } else if (this.unitType[unit] >= 31 && this.unitType[unit] < 50) {
                        this.updateCombo(skillId, unit);
                        switch (skillId) {
                            case 51:
                            case 52:
                                this.damageUnit(unit, this.costs[8]);
                                // Units with positive velocity or negative health go straight to
                                // state 40 instead of the two-step hit.
                                if (this.actorVelocity[unit] > 0 || this.unitHealth[unit] < 0) {
                                    this.unitFacing[unit] = 3 - this.unitFacing[0];
                                    this.unitState[unit] = 40;
                                    this.unitTimer[unit] = 13;
                                    this.actorFlag[unit] = 1;
                                    break;
                                }

                                this.unitFacing[unit] = 3 - this.unitFacing[0];
                                // A second 51/52 hit while in state 60 moves the unit to 61 and
                                // shifts it 20 pixels away from the player before clamping.
                                if (this.unitState[unit] == 60) {
                                    this.unitState[unit] = 61;
                                    this.unitTimer[unit] = 2;
                                    if (this.unitFacing[unit] == 2) {
                                        this.posX[unit] += 20;
                                    } else {
                                        this.posX[unit] -= 20;
                                    }

                                    this.clampUnitX(unit);
                                } else {
                                    this.unitState[unit] = 60;
                                    this.unitTimer[unit] = this.randomRange(7, 12);
                                }

                                this.actorFlag[unit] = 1;
                                break;
                            case 53:
                                this.damageUnit(unit, this.costs[3]);
                                this.unitFacing[unit] = 3 - this.unitFacing[0];
                                if (this.actorVelocity[unit] > 0) {
                                    this.unitFacing[unit] = 3 - this.unitFacing[0];
                                    this.unitState[unit] = 40;
                                    this.unitTimer[unit] = 13;
                                    this.actorFlag[unit] = 2;
                                } else {
                                    this.unitState[unit] = 40;
                                    this.actorFlag[unit] = 1;
                                    this.unitTimer[unit] = 13;
                                }
                                break;
                            case 54:
                                this.damageUnit(unit, this.costs[7]);
                                this.unitState[unit] = 72;
                                this.unitTimer[unit] = 3 + this.randomRange(0, 4);
                                // Adding 40 lifts the unit to at least 40, past the under-30 gate
                                // here and the under-25 gate of alertNearbyUnits, so neither
                                // strikes it while its velocity stays that high.
                                this.actorVelocity[unit] += 40;
                                this.actorFlag[unit] = 1;
                        }
                    } else if (this.unitType[unit] >= 50 && this.unitType[unit] < 70) {
                        // Units already in state 47 are skipped without damage.
                        if (this.unitState[unit] == 47) {
                            continue;
                        }

                        this.damageUnit(unit, this.costs[8]);
                        this.unitState[unit] = 47;
                        this.unitTimer[unit] = 10;
                        this.actorVelocity[unit] = 10;
                        this.actorFlag[unit] = 1;
                    }
                }
            }

        }
    }

    private void recomputeCosts() {
        this.costs[10] = 0;
        this.costs[3] = this.cooldowns[3] * 50 + 80;
        this.costs[4] = this.cooldowns[4] * 50 + 80;
        this.costs[5] = this.cooldowns[5] * 50 + 50;
        // Example: cooldowns[4] = 2 gives (30 + 30) / 2 = 30.
        this.costs[6] = (this.cooldowns[4] * 15 + 30) / 2;
        this.costs[7] = this.cooldowns[5] * 25 + 35;
        this.costs[8] = (this.counters[0] << 1) + 10;
        // Half of costs[4]; pushAwayUnits uses it when not running.
        this.costs[9] = this.costs[4] / 2;
        // Example with cooldowns[3..5] = 1, level 1, chapterStats[1] = 0: costs 3, 4, 5 are 130,
        // 130, 100 and costs[8] is 12, so costs[10] = 200 + 72 + 12 = 284.
        this.costs[10] = 200 + (this.costs[3] + this.costs[4] + this.costs[5]) / 5 + this.costs[8] + this.chapterStats[1] * 100;
        this.cooldowns[7] = 1;
        this.cooldowns[6] = 0;
        this.cooldowns[7] = 1;

        while (this.cooldowns[7] < 8) {
            this.cooldowns[6] += this.cooldowns[this.cooldowns[7]];
            ++this.cooldowns[7];
        }

    }

}
