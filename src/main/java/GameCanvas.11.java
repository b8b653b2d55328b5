import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

/**
 * Game screen. The per-unit arrays are parallel, with 60 slots; slot 0 is the player, whom the
 * other units chase and damage. warundermine holds each unit's kind code, which picks its
 * behaviour and damage.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * One row per substage2, indexed by substage; rows have 5 to 11 entries.
     */
    private static final byte[][] waveTable = {{4, 8, 10, 5, 8}, {4, 6, 6, 10, 4}, {5, 10, 8, 5, 5, 12},
            {5, 10, 10, 8, 0, 4}, {6, 7, 8, 0, 12, 3, 0, 15}, {3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6}};
    // base damage per enemy type
    private static final short[] number = {10, 20, 30, 40, 40, 55, 60, 30, 50, 70, 90, 100, 150, 200, 100, 150,
            200, 100, 150, 200};

    private Midlet midlet;
    private Thread gametimer = null;

    private Image C_bg;
    private Image[] C_flower = new Image[2];
    private Image[] C_coin = new Image[2];
    private Image[] C_confirmbutton = new Image[2];
    private Image[] S_shine = new Image[2];
    private Image[][] C_char3 = new Image[2][7];

    private int gameState;
    private int x = 0;
    private int y = 0;
    private int rightBound = 0;
    private int leftBound = 0;
    private int bottomBound = 0;
    private int topBound = 0;
    private int maxScrollX = 0;
    private int substage2 = 0;
    private int substage = 0;
    private int deathFrame = 0;
    private int curloc = 0;
    private int lockedUnit = -1;
    private boolean gamebt3 = false;
    private boolean hurtIdle = false;
    private boolean boss22Active = false;
    private byte actionType = 0;

    private static final byte[][] aimoffensive = {
            {4, 5, 6},
            {1, 3, 5},
            {1, 3, 5}
    };
    private int[] levelStats = new int[2];
    private int[] powerGauge = new int[5];
    private int[] combo = new int[10];
    private int[] powerups = new int[8];
    private int[][] eye = new int[8][2];

    private int[] warundermine = new int[60];
    private int[] unitx = new int[60];
    private int[] unity = new int[60];
    private int[] size = new int[60];
    private int[] unitstate = new int[60];
    private int[] unitstatecal = new int[60];
    private int[] unitsprite = new int[60];
    // movement direction: 1 right, 2 left, 3 up, 4 down
    private int[] actoroff = new int[60];
    private int[] unitfacing = new int[60];
    private int[] actorvi = new int[60];
    private int[] actorcategory = new int[60];
    private int[] actoravi = new int[60];
    private int[] hp = new int[60];
    private int summonCount = 0;
    private byte hit[] = new byte[15];
    private int attackMode = 0;

    // health tier 4..1 of a boss unit, by remaining share of its maximum health
    private int healthTier(int i) {
        // Indexed by warundermine[i] - 20, so this is valid only for kinds 20, 21 and 22. The
        // shares are 70, 40 and 10 percent of maximum health.
        byte[][] thresholds = {{70, 40, 10, 0}, {70, 40, 10, 0}, {70, 40, 10, 0}};
        if (hp[i] >= maxHp(i) * thresholds[warundermine[i] - 20][0] / 100)
            return 4;
        if (hp[i] >= maxHp(i) * thresholds[warundermine[i] - 20][1] / 100) return 3;
        if (hp[i] >= maxHp(i) * thresholds[warundermine[i] - 20][2] / 100) return 2;
        return 1;
    }

    private void moveAttempts(int i) {
        int chanceindex = 100;
        switch (warundermine[i]) {
            case 31:
            case 32:
            case 33:
            case 34:
                // Kinds 31 to 34 roll against 70, 80, 90 and 100, so the lower kinds take the
                // later fallback choices more often.
                chanceindex = 70 + 10 * (warundermine[i] - 31);
                break;
        }
        // The roll uses chanceindex before the level cut below, so at low levels the thresholds
        // drop while the roll range stays. E.g. levelStats[1] = 2 cuts 100 to 85, and the default
        // branch then takes its first choice only for rolls under 60.
        int curhitchance = randomRange(0, chanceindex);
        if (levelStats[1] < 5) chanceindex = chanceindex - 5 * (5 - levelStats[1]);
        int distance = unitx[0] - unitx[i];

        switch (warundermine[i]) {
            // Kind 0 takes no action.
            case 0:
                return;
            case 70:
            case 71:
            case 50:
            case 51:
                break;
            case 20:
            case 21:
            case 22: {
                unitsprite[i] = 0;
                if (curhitchance < chanceindex - 40) {
                    if (distance > 0) unitfacing[i] = 1;
                    else unitfacing[i] = 2;
                    actoroff[i] = unitfacing[i];
                    int dy = Math.abs(unity[0] - unity[i]);
                    if (dy < 8) {
                        if (Math.abs(distance) < 55) {
                            actorvi[i] = 4;
                            unitstate[i] = 100;//attack
                            unitstatecal[i] = 10;//countdown
                        } else {
                            // State 110 blocks a second summon until the unit has left that state.
                            if (unitstate[i] != 110) {
                                // Formations are summoned only while summonCount is below the
                                // health tier, so a boss with less health left allows fewer before
                                // it switches to its kind's own spawn.
                                if (summonCount < healthTier(i)) {
                                    spawnFormation(warundermine[i], unitx[i], unity[i], unitfacing[i]);
                                } else {
                                    if (warundermine[i] == 20) {
                                        spawnWave(warundermine[i], unitx[i], unity[i], unitfacing[i]);
                                    } else if (warundermine[i] == 21) {
                                        spawnSquad(warundermine[i], unitx[i], unity[i], unitfacing[i]);
                                    } else {
                                        spawnVolley(warundermine[i], unitx[i], unity[i], unitfacing[i]);
                                    }
                                }
                                unitstate[i] = 110;
                                unitstatecal[i] = 10;//countdown
                            }

                        }
                    } else {
                        unitstate[i] = 12;//move
                        unitstatecal[i] = randomRange(1, 3);

                        if (unity[i] > unity[0]) actoroff[i] = 3;//UP
                        else actoroff[i] = 4;//DOWN
                    }
                } else {
                    if (Math.abs(unitx[0] - unitx[i]) < 100)
                    {
                        if (unitfacing[0] == unitfacing[i]) {
                            if (unitstate[i] != 110) {
                                if (summonCount < healthTier(i)) {
                                    spawnFormation(warundermine[i], unitx[i], unity[i], unitfacing[i]);
                                } else {
                                    if (warundermine[i] == 20) {
                                        spawnWave(warundermine[i], unitx[i], unity[i], unitfacing[i]);
                                    } else if (warundermine[i] == 21) {
                                        spawnSquad(warundermine[i], unitx[i], unity[i], unitfacing[i]);
                                    } else {
                                        spawnVolley(warundermine[i], unitx[i], unity[i], unitfacing[i]);
                                    }
                                }
                                unitstate[i] = 110;
                                unitstatecal[i] = 10;//countdown
                            }
                        } else {
                            switch (gridCell(i)) {
                                case 1: {
                                    unitstate[i] = 12;//move
                                    unitstatecal[i] = randomRange(1, 3);
                                    actoroff[i] = 4;//DOWN

                                    break;
                                }
                                case 3:
                                case 6:
                                case 0: {
                                    unitfacing[i] = 1;//right
                                    actoroff[i] = 2;//move left
                                    unitstate[i] = 12;//move
                                    unitstatecal[i] = randomRange(5, 8);

                                    break;
                                }

                                case 7: {
                                    unitstate[i] = 12;//move
                                    unitstatecal[i] = randomRange(1, 3);
                                    actoroff[i] = 3;//UP

                                    break;
                                }

                                case 2:
                                case 5:
                                case 8: {
                                    unitfacing[i] = 2;//left
                                    actoroff[i] = 1;//move right
                                    unitstate[i] = 12;//move
                                    unitstatecal[i] = randomRange(5, 8);
                                    break;
                                }
                                case 4: {
                                    unitfacing[i] = 2;//left
                                    actoroff[i] = 1;//move right
                                    actorvi[i] = 4;
                                    unitstate[i] = 100;//attack
                                    unitstatecal[i] = 10;//countdown
                                    break;
                                }
                            }
                        }
                    } else {
                        if (unitx[i] > unitx[0]) {
                            unitfacing[i] = 2;//left
                        } else {
                            unitfacing[i] = 1;//right
                        }
                        actoroff[i] = unitfacing[i];
                        unitstate[i] = 12;//move
                        // Walk countdown grows with distance, at 10 px per tick, capped at 30.
                        unitstatecal[i] = Math.min(Math.abs(unitx[i] - unitx[0]) / 10, 30);

                    }
                }
                // An attack chosen above hits at once if the player is within 8 px vertically and
                // 30 px horizontally.
                if (unitstate[i] == 100)
                {
                    if (unity[i] - 8 < unity[0] && unity[i] + 8 > unity[0] &&
                            unitx[i] - 30 < unitx[0] && unitx[i] + 30 > unitx[0]) {
                        applyAttackDamage(i);
                    }
                }
                break;
            }
            case 60:
            case 61:
            case 62:
            case 63:
            case 64: {
                // The contact test is uneven: with both sizes 40 the unit hits from up to 39 px
                // ahead of the player but only 25 px behind.
                if (unitx[i] - unitx[0] < (size[i] + size[0]) / 2
                        && unitx[0] - unitx[i] < (size[i] + size[0]) / 2 - 14
                        && Math.abs(unity[i] - unity[0]) < 10
                        && actoravi[0] < 25) {
                    unitstate[i] = 47;//attack
                    unitstatecal[i] = 10;//countdown
                    unitfacing[i] = 2;//left
                    actoroff[i] = 2;//left

                    applyAttackDamage(i);
                } else if (unitx[i] - unitx[0] < getWidth()) {
                    unitstate[i] = 12;//move
                    unitstatecal[i] = randomRange(5, 8);
                    actoroff[i] = 2;//left
                    unitfacing[i] = 2;//left

                    // Once the unit has scrolled more than its own size past the left edge of the
                    // view, it is handed to walkCurrentUnit2.
                    if (unitx[i] < x - size[i]) {
                        walkCurrentUnit2(i);
                    }
                }
                break;
            }
            default: {
                if (curhitchance < chanceindex - 25)
                {
                    switch (gridCell(i)) {
                        case 1:
                        case 7: {
                            unitstate[i] = 12;//move
                            // 3 - facing swaps 1 and 2, so the unit walks away from the way it
                            // faces.
                            actoroff[i]
                                    = 3 - unitfacing[i];

                            unitstatecal[i] = randomRange(4, 8);
                            break;
                        }
                        case 0:
                        case 2: {
                            unitstate[i] = 12;//move
                            unitstatecal[i]
                                    = randomRange(2, 4);
                            actoroff[i] = 4;//down
                            // Faces opposite to the player's facing.
                            unitfacing[i] = 3 - unitfacing[0];

                            break;
                        }
                        case 6:
                        case 8: {
                            unitstate[i] = 12;//move
                            unitstatecal[i]
                                    = randomRange(2, 4);
                            actoroff[i] = 3;//up
                            unitfacing[i] = 3 - unitfacing[0];

                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            switch (warundermine[i]) {

                                case 40:
                                case 41:
                                case 42:
                                case 43: {
                                    if (Math.abs(unitx[i] - unitx[0]) < 48)
                                    {
                                        unitstate[i] = 90;//attack
                                        unitstatecal[i] = 15;//countdown
                                        if (unitx[i] > unitx[0]) {
                                            unitfacing[i] = 2;//left
                                            actoroff[i] = 2;//move left
                                        } else {
                                            unitfacing[i] = 1;//right
                                            actoroff[i] = 1;//move right
                                        }
                                    } else {
                                        if (warundermine[i] > 41 && Math.abs(unitx[i] - unitx[0]) < 80)
                                        {
                                            unitstate[i] = 91;//attack
                                            unitstatecal[i] = 10;//countdown
                                            int dx = unitx[i] - unitx[0];
                                            if (dx > 0) {
                                                unitfacing[i] = 2;//left
                                                actoroff[i] = 2;//move left
                                            } else {
                                                unitfacing[i] = 1;//right
                                                actoroff[i] = 1;//move right
                                            }
                                        } else {
                                            initUnit(i);
                                        }
                                    }
                                    break;
                                }
                                case 35:
                                case 36:
                                case 37:
                                case 31:
                                case 32:
                                case 33:
                                case 34: {
                                    if (Math.abs(unitx[i] - unitx[0]) < 54)
                                    {
                                        unitstate[i] = 90;//attack
                                        unitstatecal[i] = 15;//countdown
                                        if (unitx[i] > unitx[0]) {
                                            unitfacing[i] = 2;//left
                                            actoroff[i] = 2;//move left
                                        } else {
                                            unitfacing[i] = 1;//right
                                            actoroff[i] = 1;//move right
                                        }
                                    } else {
                                        initUnit(i);
                                    }
                                    break;
                                }

                            }
                            // At levels below 5 the attack countdown is cut by 1 per missing
                            // level.
                            if (levelStats[1] < 5) unitstatecal[i] -= (5 - levelStats[1]);
                            break;
                        }
                    }
                } else if (curhitchance < chanceindex - 15)
                {
                    unitstate[i] = 10;
                    unitstatecal[i] = randomRange(3, 10);

                } else if (curhitchance < chanceindex - 5)
                {
                    unitstate[i] = 12;//move
                    unitstatecal[i] = randomRange(6, 10);

                    if ((unity[0]) > (unity[i])) actoroff[i] = 3;//UP
                    else actoroff[i] = 4;//DOWN


                } else
                {
                    unitstate[i] = 12;//move
                    unitstatecal[i] = randomRange(2, 4);

                    if (unitx[i] - x < 10) {
                        actoroff[i] = 1;//right
                    } else if (unity[i] + y < 0) {
                        actoroff[i] = 4;//down
                    } else if (unity[i] + y > getHeight() - 16) {
                        actoroff[i] = 3;//up
                    } else
                        actoroff[i] = 1 + randomRange(0, 4);
                }
                // Only horizontal moves update facing, so moving up or down keeps the old facing.
                if (actoroff[i] == 2
                        || actoroff[i] == 1) unitfacing[i] = actoroff[i];
            }
        }
    }

    private void moveCurrentUnit() {
        switch (warundermine[curloc]) {
            case 10:
                unitsprite[curloc]++;
                // Kind 10 cycles sprites 1 to 4; all others cycle 0 to 2.
                if (unitsprite[curloc] > 4)
                    unitsprite[curloc] = 1;
                break;
            default:
                unitsprite[curloc]++;
                if (unitsprite[curloc] > 2) unitsprite[curloc] = 0;
                break;
        }
        actoravi[curloc] = 0;
        switch (actoroff[curloc]) {
            case 1:
                // Step size grows with the countdown, e.g. unitstatecal 6 moves 6 / 2 + 2 = 5 px
                // per tick.
                unitx[curloc] += unitstatecal[curloc] / 2 + 2;
                // Walking right while the current waveTable entry is 0 and the player is within 10
                // px plus its size of the right bound moves to the next substage and spawns its
                // objects. substage must stay inside its waveTable row, whose lengths differ.
                if (waveTable[substage2][substage] == 0 && unitx[0] >= rightBound - 10 - size[0]
                        && substage < levelBounds[substage2][0]) {
                    substage++;
                    spawnLevelObjects();
                }
                if (unitx[curloc] > rightBound - 10)
                    unitx[curloc] = rightBound - 10;
                break;
            case 2:
                unitx[curloc] -= unitstatecal[curloc] / 2 + 2;
                // Kinds 60 and up are not held at the left bound, so they can walk out of the
                // level to the left.
                if (unitx[curloc] < leftBound + 10
                        && warundermine[curloc] < 60) {
                    unitx[curloc] = leftBound + 10;
                }
                break;
            case 3:
                unity[curloc] -= unitstatecal[curloc] / 2 + 2;

                if (unity[curloc] < topBound) unity[curloc] += (topBound - unity[curloc]);
                break;
            case 4:
                unity[curloc] += unitstatecal[curloc] / 2 + 2;

                if (unity[curloc] > bottomBound) unity[curloc] -= (unity[curloc] - bottomBound);
                break;
        }
        // Runs once per tick whatever the direction, so a unit still counts down when actoroff is
        // not 1 to 4.
        unitstatecal[curloc]--;
    }

    private void walkCurrentUnit() {
        if (warundermine[curloc] == 10) unitsprite[curloc] = 7;
        else
            unitsprite[curloc] = 0;

        switch (actoroff[curloc]) {


            case 2: {
                int movval = unitstatecal[curloc];
                // Integer division: actorvi 0 or 1 adds nothing, 2 or 3 adds 20 and 4 adds 40;
                // e.g. countdown 10 with actorvi 4 moves 25 px.
                movval += actorvi[curloc] / 2 * 20;
                unitx[curloc] -= movval / 2;
                if (unitx[curloc] < leftBound + 10) {
                    unitx[curloc] = leftBound + 10;
                }

                // During state 21, nearby units are alerted only while powerups[4] is set and the
                // player's countdown is 3, 4 or 5.
                if (unitstate[curloc] == 21) {
                    if (powerups[4] > 0 && unitstatecal[0] > 2 && unitstatecal[0] < 6) {
                        alertNearbyUnits();
                    }
                }
                break;
            }
            case 1: {
                int movval = unitstatecal[curloc];
                movval += actorvi[curloc] / 2 * 20;
                unitx[curloc] += movval / 2;
                if (unitx[curloc] > rightBound - 10)
                    unitx[curloc] = rightBound - 10;
                if (unitstate[curloc] == 21) {
                    if (powerups[4] > 0 && unitstatecal[0] > 2 && unitstatecal[0] < 6) {
                        alertNearbyUnits();
                    }
                }
                break;
            }

        }
        // Walking against the facing costs 2 extra countdown ticks, so backward moves end sooner.
        if (unitfacing[curloc] != actoroff[curloc]) unitstatecal[curloc] -= 2;

        unitstatecal[curloc]--;
    }

    private void adjustUnitOffset(int unitId, int eff) {

        int target = 0;

        // An eff other than 0, 1 or 2 leaves target at 0.
        if (eff == 0) target = 50;
        else if (eff == 1) target = 8;
        else if (eff == 2) target = 80;

        if (unitfacing[unitId] == 2) {
            // unitId - 41 indexes the 8 rows of eye, so only unit ids 41 to 48 are valid here.
            eye[unitId - 41][0] -= (target - unitstatecal[unitId]);
        } else {
            eye[unitId - 41][0] += (target - unitstatecal[unitId]);
        }
    }

    private void shiftUnitOffsets(int UnirId, int eff) {
        int target;
        if (eff == 0) target = 50;
        else target = 8;
        // Rows 0 and 7 move only horizontally by the full amount, rows 3 and 4 only vertically by
        // half, the rest diagonally by half on each axis. E.g. target 50 with countdown 10 gives
        // 40, or 20 per axis. The other facing mirrors the horizontal sign.
        if (unitfacing[UnirId] == 2) {
            switch (UnirId - 41) {
                case 0:
                    eye[UnirId - 41][0] -= (target - unitstatecal[UnirId]);
                    eye[UnirId - 41][1] = 0;
                    break;
                case 1:
                    eye[UnirId - 41][0] -= (target - unitstatecal[UnirId]) / 2;
                    eye[UnirId - 41][1] -= (target - unitstatecal[UnirId]) / 2;
                    break;
                case 2:
                    eye[UnirId - 41][0] -= (target - unitstatecal[UnirId]) / 2;
                    eye[UnirId - 41][1] += (target - unitstatecal[UnirId]) / 2;
                    break;
                case 3:
                    eye[UnirId - 41][0] = 0;
                    eye[UnirId - 41][1] -= (target - unitstatecal[UnirId]) / 2;
                    break;
                case 4:
                    eye[UnirId - 41][0] = 0;
                    eye[UnirId - 41][1] += (target - unitstatecal[UnirId]) / 2;
                    break;

                case 5:
                    eye[UnirId - 41][0] += (target - unitstatecal[UnirId]) / 2;
                    eye[UnirId - 41][1] -= (target - unitstatecal[UnirId]) / 2;

                    break;
                case 6:
                    eye[UnirId - 41][0] += (target - unitstatecal[UnirId]) / 2;
                    eye[UnirId - 41][1] += (target - unitstatecal[UnirId]) / 2;

                    break;
                case 7:
                    eye[UnirId - 41][0] += (target - unitstatecal[UnirId]);
                    eye[UnirId - 41][1] = 0;
                    break;
            }
        } else {
            switch (UnirId - 41) {
                case 0:
                    eye[UnirId - 41][0] += (target - unitstatecal[UnirId]);
                    eye[UnirId - 41][1] = 0;
                    break;
                case 1:
                    eye[UnirId - 41][0] += (target - unitstatecal[UnirId]) / 2;
                    eye[UnirId - 41][1] -= (target - unitstatecal[UnirId]) / 2;

                    break;
                case 2:
                    eye[UnirId - 41][0] += (target - unitstatecal[UnirId]) / 2;
                    eye[UnirId - 41][1] += (target - unitstatecal[UnirId]) / 2;

                    break;
                case 3:
                    eye[UnirId - 41][0] = 0;
                    eye[UnirId - 41][1] -= (target - unitstatecal[UnirId]) / 2;
                    break;
                case 4:
                    eye[UnirId - 41][0] = 0;
                    eye[UnirId - 41][1] += (target - unitstatecal[UnirId]) / 2;
                    break;

                case 5:
                    eye[UnirId - 41][0] -= (target - unitstatecal[UnirId]) / 2;
                    eye[UnirId - 41][1] -= (target - unitstatecal[UnirId]) / 2;

                    break;
                case 6:
                    eye[UnirId - 41][0] -= (target - unitstatecal[UnirId]) / 2;
                    eye[UnirId - 41][1] += (target - unitstatecal[UnirId]) / 2;

                    break;
                case 7:
                    eye[UnirId - 41][0] -= (target - unitstatecal[UnirId]);
                    eye[UnirId - 41][1] = 0;
                    break;
            }
        }
    }

    private void clampUnitX(int id) {
        // A unit past the right bound is set 6 px beyond it, and one left of 0 is set to -6, so
        // both end just outside the range.
        if (unitx[id] > rightBound) unitx[id] = rightBound + 6;
        else if (unitx[id] < 0) unitx[id] = -6;
    }

    private void clampScroll() {
        if (x < leftBound) {
            x = leftBound;
        } else if (x > maxScrollX) {
            x = maxScrollX;
        }
    }

    private boolean isWithin(int A, int B, int dif) {
        // Strict bounds on both sides: A = 10, dif = 5 accepts B from 11 to 14.
        if (A - dif < B & B < A + dif) return true;
        return false;
    }

    private void updateCombo(int frm, int ID) {
        // Runs once per set combo[2] flag, which it clears at once.
        if (combo[2] == 1) {
            combo[2] = 0;
            if (frm != 54) combo[0] = 10;
            else combo[0] = 25;
            if (combo[0] > 0) {
                // The chain stops counting at 99; each hit adds the current count to
                // powerGauge[1], capped at powerGauge[2].
                if (combo[1] < 99) {
                    combo[1]++;
                    powerGauge[1] += combo[1];
                    if (powerGauge[1] > powerGauge[2]) powerGauge[1] = powerGauge[2];
                }
                // Every tenth hit sets combo[8] to 10 and picks combo[9]: 0 at 10, 1 at 20, 2 from
                // 30 on.
                if (combo[1] % 10 == 0) {
                    combo[8] = 10;
                    if (combo[1] <= 10) combo[9] = 0;
                    else if (combo[1] <= 20) combo[9] = 1;
                    else combo[9] = 2;
                }
            } else combo[1] = 1;
            // Tens and units digits of the count, e.g. 27 gives 2 and 7.
            combo[3] = combo[1] / 10;
            combo[4] = combo[1] % 10;
            combo[5] = (unitx[ID] + unitx[0]) / 2;
            combo[6] = frm;
            combo[7] = unity[0];
            // Keeps the highest count; 99 fits in a byte.
            if (actionType < combo[1]) actionType = (byte) combo[1];


        }
    }

    private void applyAttackDamage(int i) {
        int damage = 0;
        if (unitstate[0] != 82 && unitstate[0] != 70 && actoravi[0] <= 0 && gameState == 23) {
            int bonus = 0;
            // Level scale in percent, e.g. levelStats[1] = 3 gives d = 130, so a base of 70
            // becomes 70 * 130 / 100 = 91.
            int d = 100 + levelStats[1] * 10;
            switch (warundermine[i]) {
                case 1:
                    bonus = 20 * levelStats[1];
                    // Gate: damage lands only while the player is not in state 82 or 70,
                    // actoravi[0] is at most 0 and gameState is 23; outside that the call changes
                    // nothing.
                    if (bonus > 100) bonus = 100;
                    // Kinds 1 to 6 read number[14] to number[19] plus 20 per level, capped at 100
                    // from level 5 on; this bonus is added, not scaled by d.
                    damage = number[14] + bonus;
                    break;
                case 2:
                    bonus = 20 * levelStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = number[14 + 1] + bonus;
                    break;
                case 3:
                    bonus = 20 * levelStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = number[14 + 2] + bonus;
                    break;
                case 4:
                    bonus = 20 * levelStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = number[14 + 3] + bonus;
                    break;
                case 5:
                    bonus = 20 * levelStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = number[14 + 4] + bonus;
                    break;
                case 6:
                    bonus = 20 * levelStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = number[14 + 5] + bonus;
                    break;
                case 10:
                    if (actoravi[0] == 0)
                        damage = 10;
                    else damage = 0;
                    break;
                case 20:
                case 21:
                case 22:
                    bonus = 4 * levelStats[1];
                    if (bonus > 20) bonus = 20;
                    // Kinds 20, 21 and 22 read number[11], number[12] and number[13]; their level
                    // bonus is 4 per level, capped at 20 from level 5 on.
                    damage = number[11 + warundermine[i] - 20] + bonus;
                    break;

                case 34:
                case 33:
                case 32:
                case 31:
                    damage = number[warundermine[i] - 31] * d / 100;
                    break;
                case 37:
                case 36:
                case 35:
                    damage = number[4 + warundermine[i] - 35] * d / 100;
                    break;
                case 43:
                case 42:
                case 41:
                case 40:
                    damage = number[7 + warundermine[i] - 40] * d / 100;
                    // State 91 is the longer-reach attack of kinds 42 and 43 and hits 1.5 times as
                    // hard in integer math, e.g. 91 becomes 136.
                    if (unitstate[i] == 91) damage = damage * 3 / 2;
                    break;
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                    // Kinds 60 to 64 share one base of 200, scaled by level.
                    damage = 200 * d / 100;
                    break;

            }
            // hp[0] may go below zero here; the death branch below clamps it back to 0.
            hp[0] -= damage;
            // Knockback is 2 px in the attacker's movement direction, then kept inside the level
            // bounds.
            if (actoroff[i] == 2)
                unitx[0] -= 2;
            else
                unitx[0] += 2;
            if (unitx[0] < leftBound) unitx[0] = leftBound;
            if (unitx[0] > rightBound) unitx[0] = rightBound;

            unitstate[0] = 22;
            unitstatecal[0] = 3;

            actoravi[0] = 1;
            actorvi[0] = 1;
            unitsprite[0] = 13;
            // If any hit flag is set, the stun is longer: countdown 5 and actoravi 18 instead of 3
            // and 1.
            for (int k = 0; k < 15; k++) {
                if (hit[k] == 1) {
                    unitstatecal[0] = 5;
                    actoravi[0] = 18;
                    actorvi[0] = 4;
                }
            }

            // Death: state 82 with a 20-tick countdown and sprite 14.
            if (hp[0] <= 0) {
                hp[0] = 0;
                unitstate[0] = 82;
                actoravi[0] = 0;
                unitstatecal[0] = 20;
                unitsprite[0] = 14;
                deathFrame = 0;
            } else {
                actorcategory[0] = 1;

            }
        }
    }

    private void damageUnit(int unit, int amount) {
        hp[unit] -= amount;
        if (hp[unit] <= 0) {
            if (unit == 0) {
                hp[0] = 0;
                unitstate[0] = 82;
                unitstatecal[0] = 20;
                unitsprite[0] = 14;
                deathFrame = 0;
            } else {
                // Kinds 20 to 22 clear their own active flag and enter state 160 with a 29-tick
                // countdown instead of being released at once.
                if (warundermine[unit] >= 20 && warundermine[unit] <= 22) {
                    if (warundermine[unit] == 20) gamebt3 = false;
                    else if (warundermine[unit] == 21) hurtIdle = false;
                    else if (warundermine[unit] == 22) boss22Active = false;
                    actoravi[unit] = 0;
                    actorvi[unit] = 29;
                    unitstate[unit] = 160;
                    actorcategory[unit] = 29;
                    unitstatecal[unit] = 29;
                } else {
                    // Other units drop the lock if it pointed at them.
                    if (lockedUnit == unit) lockedUnit = -1;
                }
            }
        }
    }

    // checks whether an enemy attack at (hitX, hitY) with the given range reaches the player
    private void checkHitAttack(int unit, int hitX, int hitY, int range) {
        if (isWithin(unity[0], hitY, range)) {
            // The reach point sits half the range ahead in the facing direction; the player is hit
            // within range / 2 + size[0] - 10 of it, e.g. range 40 with size 30 gives 40.
            int reachX = 0;
            if (unitfacing[unit] == 2)
                reachX = hitX - range / 2;
            else
                reachX = hitX + range / 2;

            if (isWithin(unitx[0], reachX, range / 2 + (size[0] - 10))
                    && actoravi[0] < 20
            ) {
                applyAttackDamage(unit);
                switch (warundermine[unit]) {
                    case 6:
                        // hit has 15 entries, so a kind 6 attacker here needs an id from 41 to 55.
                        hit[unit - 41] = 1;
                        break;
                    case 4:
                        unitstate[unit] = 131;
                        unitstatecal[unit] = 8;//countdown
                        unitsprite[unit] = 0;
                        break;
                    case 5:
                        adjustUnitOffset(unit, 2);
                        unitstate[unit] = 141;
                        unitstatecal[unit] = 8;//countdown
                        unitsprite[unit] = 0;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // In attackMode 3 the offset moves along the row's own direction;
                        // otherwise it moves only horizontally.
                        if (attackMode == 3) {
                            shiftUnitOffsets(unit, 0);
                        } else {
                            adjustUnitOffset(unit, 0);
                        }
                        unitstate[unit] = 130;
                        unitstatecal[unit] = 8;//countdown
                        unitsprite[unit] = 0;
                        break;
                }
            }
        }
    }

    private void checkHitForward(int unit, int reach, int rangeY) {
        if (isWithin(unity[0], unity[unit], rangeY)
                && actoravi[0] < 5
        ) {
            int reachX = 0;
            if (unitfacing[unit] == 2)
                reachX = unitx[unit] - reach / 2;
            else
                reachX = unitx[unit] + reach / 2;

            // The tolerance here is reach / 2 + size[0], wider than in checkHitAttack.
            if (isWithin(unitx[0], reachX, reach / 2 + size[0])
                    && actoravi[0] < 20
            ) {
                applyAttackDamage(unit);
            }
        }
    }

}
