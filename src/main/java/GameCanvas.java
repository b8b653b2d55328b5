import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs its own game thread and moves between numbered screen states
 * through setState; the soft-key actions are reset on every state change.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Same length as continueMenuLabels and differing only in the first entry, so one cursor index
     * works for either menu.
     */
    private static final String[] mainMenuItems    = new String[]{"\u5f00\u59cb", "\u8bf4\u660e", "\u72b6\u6001", "\u9009\u9879", "\u5173\u4e8e",
                                                                    "\u9000\u51fa"};
    private static final String[] continueMenuLabels = new String[]{"\u7ee7\u7eed", "\u8bf4\u660e", "\u72b6\u6001", "\u9009\u9879", "\u5173\u4e8e",
                                                                      "\u9000\u51fa"};
    private static final String[] modeItems        = new String[]{"\u6218\u5f79\u6a21\u5f0f", "\u8bad\u7ec3\u6a21\u5f0f"};
    private static final String[] skillItems       = new String[]{"\u9752\u9f99\u72c2\u5578", "\u6d51\u5143\u4e00\u51fb", "\u731b\u864e\u51fa\u95f8",
                                                                      "\u6012\u9876\u4e5d\u5929", "\u9000\u51fa"};
    private static final String[] skillNamesB      = new String[]{"\u6d51\u5143\u4e00\u51fb", "\u731b\u864e\u51fa\u95f8", "\u6012\u9876\u4e5d\u5929",
                                                                      "\u751f\u547d+", "\u7cbe\u795e+", "\u9000\u51fa"};
    private Midlet midlet;
    /**
     * Parallel to soundDelays and soundFileNames; playSound indexes all three with the same value,
     * so the three arrays must keep six entries each.
     */
    private Sound[] sounds        = new Sound[6];
    private static final short[] soundDelays   = new short[]{75, 18, 50, 213, 90, 96};
    private static final String[] soundFileNames = new String[]{"se_title", "se_menu", "se_game_over", "se_level_1_2", "se_level_3_4",
                                                                    "se_level_5_6"};
    private Thread gameThread     = null;
    private Random random        = new Random(System.currentTimeMillis());
    private Image bgImage;
    private Image backgroundImage;
    private Image battleImage;
    private Image aboutImage;
    private Image brandImage;
    private Image infoImage;
    private Image[] bannerImages3  = new Image[13];
    private Image[] hudImages    = new Image[2];
    private Image[] bannerImages2  = new Image[2];
    private Image[] towerImages   = new Image[4];
    private Image[] cannonImages  = new Image[9];
    private Image[] iconImages   = new Image[5];
    private Image[] coinImages   = new Image[2];
    private Image[] altImages    = new Image[2];
    private Image[] bannerImages   = new Image[2];
    private Image[] effectImages3 = new Image[2];
    private Image[] iconImages2  = new Image[2];
    private Image[] backgroundImages = new Image[2];
    private Image[] effectImages   = new Image[5];
    private Image[] effectImages2  = new Image[16];
    private Image[] boxImages     = new Image[7];
    private Image[] uiImages     = new Image[10];
    private int currentFrame     = 0;
    private Image[] commanderImages = new Image[7];
    private Image[][] spriteSheets = new Image[2][7];
    private Image[] bushImages   = new Image[9];
    /**
     * In every row the first entry is two less than the number of entries after it, and those
     * entries rise from 0.
     */
    private static final short[][] levelBounds = new short[][]{
        new short[]{4, 0, 17, 38, 70, 91, 107},
        new short[]{4, 0, 17, 34, 54, 81, 107},
        new short[]{5, 0, 21, 42, 66, 83, 105, 126},
        new short[]{5, 0, 25, 48, 72, 94, 120, 142},
        new short[]{7, 0, 23, 42, 66, 91, 114, 128, 154, 167},
        new short[]{10, 0, 20, 43, 65, 85, 105, 128, 147, 164, 181, 202, 225}
    };
    private static final byte[][] skillCosts = new byte[][]{
        new byte[]{4, 8, 10, 5, 8},
        new byte[]{4, 6, 6, 10, 4},
        new byte[]{5, 10, 8, 5, 5, 12},
        new byte[]{5, 10, 10, 8, 0, 4},
        new byte[]{6, 7, 8, 0, 12, 3, 0, 15},
        new byte[]{3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6}
    };
    private byte[][] mapState   = new byte[6][11];
    private static final byte[][] formationGrid = new byte[][]{
        new byte[]{2, 3, 4, 1, 4, 0, 0, 0, 0, 0, 0},
        new byte[]{0, 2, 3, 7, 0, 0, 0, 0, 0, 0, 0},
        new byte[]{0, 0, 4, 0, 0, 4, 0, 0, 0, 0, 0},
        new byte[]{3, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0},
        new byte[]{0, 3, 4, 0, 6, 0, 0, 5, 0, 0, 0},
        new byte[]{0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 6}
    };
    private static final short[] priceTable = new short[]{150, 200, 250, 300, 350, 450, 550, 300, 400, 500, 600, 1500, 2000, 2500};
    private static final short[] damageTable = new short[]{10, 20, 30, 40, 40, 55, 60, 30, 50, 70, 90, 100, 150, 200, 100, 150, 200, 100, 150, 200};
    private static final short[] expTable = new short[]{3, 5, 10, 15, 15, 20, 25, 15, 20, 25, 30, 50, 100, 150};
    private static final short[] levelExpThresholds = new short[]{100, 200, 350, 550, 800, 1100, 1450, 1850, 2300};
    private static final byte[]  moveOffsets = new byte[]{100, -1, 2, -1, 1, -2, 2, -2, 2, -2, 1};
    private static final byte[] cursorSteps = new byte[]{3, 4, 5, 1, 2};
    private int[] charWidths     = new int[32];
    private int   logoScroll;
    /**
     * Per-actor tables indexed in parallel, 60 slots each; slot 0 is reset when entering state 11.
     */
    private int[] drawOrder       = new int[60];
    private int[] unitType       = new int[60];
    private int[] posX           = new int[60];
    private int[] posY           = new int[60];
    private int[] enemyType      = new int[60];
    private int[] unitState      = new int[60];
    private int[] unitTimer      = new int[60];
    private int[] actorFrame      = new int[60];
    private int[] actorMode       = new int[60];
    private int[] unitFacing     = new int[60];
    private int[] actorFlag       = new int[60];
    private int[] actorCooldown     = new int[60];
    private int[] actorVelocity       = new int[60];
    private int[] unitHealth         = new int[60];
    private int[] actorBehavior     = new int[60];
    private static final int[] paletteA = new int[]{4354802, 5419762, 6476530, 7664364, 13630463};
    private static final int[] paletteB = new int[]{2545664, 11793408, 9043737, 14811025, 15924694};
    private static final int[] paletteC = new int[]{14688256, 16277504, 16293888, 16312392, 16776960};
    private static final int[] paletteD = new int[]{16746521, 16277504, 16293888, 16312392, 16316664};
    /**
     * Paired by index with targetColorsC, so both must keep the same length (nine).
     */
    private static final int[] sourceColorsC = new int[]{2499114, 2500226, 3163555, 7240414, 9341670, 10922726, 12503790, 16710390, 14609142};
    private static final int[] targetColorsC = new int[]{4479790, 5472806, 6923056, 10870382, 12052106, 13035174, 14085822, 16449270, 15333086};
    private static final int[] healthColors = new int[]{6291456, 7344128, 8921088};
    private static final int[] statusColors = new int[]{5259296, 5263408, 5267520};
    private static final int[] barColors = new int[]{9200450, 7562066, 7566162};
    /**
     * Paired by index with targetColorsF; both hold seven entries.
     */
    private static final int[] sourceColorsF = new int[]{1196049, 1461525, 1595936, 2193970, 2659394, 5263440, 5860450};
    private static final int[] targetColorsF = new int[]{5373952, 6488064, 7540736, 10232064, 12398848, 5390881, 7566162};
    private static final int[] highlightColors = new int[]{6308096, 10047744, 11828736, 15438336, 16772432};
    private static final int[] shadowColors = new int[]{5394948, 7105566, 9408320, 13421693, 16777130};
    private static final int[] sourceColorsH = new int[]{3749214, 19838, 621978, 7384498, 16777215};
    /**
     * The pikeman base and palette arrays each hold eight entries, and an entry matches across
     * them by index.
     */
    private static final int[] pikemanBaseColors = new int[]{4496631, 155065, 198849, 2490481, 14538471, 10450363, 8080793, 5516388};
    private static final int[] pikemanPaletteA = new int[]{4496631, 155065, 198849, 2490481, 16710128, 15128942, 12559902, 7102722};
    private static final int[] pikemanPaletteB = new int[]{16777215, 13356761, 9147833, 4476264, 14538471, 10450363, 8080793, 5516388};
    private static final int[] pikemanPaletteC = new int[]{16753514, 15883520, 11348225, 8598016, 16777215, 12107734, 9013679, 4214896};
    private static final int[] frameColorsA = new int[]{14064730, 11363138, 15718053, 7566294, 5395092};
    private static final int[] frameColorsB = new int[]{14064730, 11363138, 15718053, 15676982, 6684929};
    private static final int[] frameColorsC = new int[]{13207141, 9064245, 15905921, 5749859, 2318350};
    /**
     * The knifeman base and palette arrays each hold seven entries, and an entry matches across
     * them by index.
     */
    private static final int[] knifemanBaseColors = new int[]{16609808, 12333312, 5177344, 12961221, 10066329, 7237230, 5263440};
    private static final int[] knifemanPaletteA = new int[]{5084156, 1529805, 10063, 12961221, 10066329, 7237230, 5263440};
    private static final int[] knifemanPaletteB = new int[]{16609808, 12333312, 5177344, 13619708, 8886998, 7500480, 4606357};
    private static final int[] knifemanPaletteC = new int[]{13990881, 9976984, 4991052, 13619708, 8886998, 7500480, 4606357};
    private int[] buttonState    = new int[2];
    private int   keyCode;
    private int   inputMode;
    private int   screenState;
    private int   returnTarget;
    private boolean paused = false;
    private boolean battleWon = false;
    private boolean showingPrompt = false;
    private int   dialogTimer;
    private int   pendingState;
    private boolean firstVisit = true;
    private int[] lifeCounts     = new int[3];
    private int[] flags         = new int[3];
    private int[] counters        = new int[4];
    private String blankText = "";
    private String dialogText = "";
    private String battleText = "";
    private int   prevState;
    private String deathText = "";
    private String statusText = "";
    private int   pendingCounter;
    private int[] timeCounters     = new int[10];
    private boolean transitioning = false;
    private byte lastEvent = 0;
    private byte  introTextIndex = 0;
    private boolean allowContinue = true;
    private boolean soundOn = true;
    /**
     * Parallel 80-slot tables sharing one index.
     */
    int[] keyBuffer = new int[80];
    int[] particleBaseX = new int[80];
    int[] particleY   = new int[80];
    int[] particleSize  = new int[80];
    private int[] chapterStats   = new int[2];
    private int[] basePos      = new int[5];
    private int[] bonusCounters     = new int[10];
    private int   barX;
    private int[] bossStats    = new int[13];
    private int[] cooldowns    = new int[8];
    private int[] capacities      = new int[8];
    private int[] costs       = new int[11];
    private int[][] offsets      = new int[8][2];
    private int[] columnOffsets   = new int[7];
    private int[] columnTileIndex  = new int[7];
    private int[] cityGarrisons   = new int[6];
    private int[] cityFood   = new int[6];
    private int   animationTick;
    private int   battleTurn;
    private int   baseY = 0;
    private int   scrollX;
    private int   scrollY;
    private int   animTick = 0;
    private int   focusIndex = 0;
    private int   bottomLimit = 0;
    private int   horizonY = 0;
    private int   cursor = 0;
    private int   gold = 0;
    private int   bounceTimer = 0;
    private static final byte[][] stageParamsA = new byte[][]{
        new byte[]{1, 3, 5, 5},
        new byte[]{1, 3, 5, 5},
        new byte[]{1, 3, 5, 8}
    };
    private static final byte[][] stageParamsB = new byte[][]{
        new byte[]{60, 30, 1, 0},
        new byte[]{60, 30, 1, 0},
        new byte[]{70, 40, 10, 1}
    };
    private static final byte[][] frameTable = new byte[][]{
        new byte[]{4, 5, 6},
        new byte[]{1, 3, 5},
        new byte[]{1, 3, 5}
    };
    private int   chapterIndex = 0;
    private int   stageIndex2 = 0;
    private int   stageIndex = 0;
    private int   animFrame = 0;
    private int   activeIndex = 0;
    private int   selectedUnit = -1;
    private boolean gameOver = false;
    private boolean hasBlockA = false;
    private boolean hasBlockB = false;
    private boolean dirtyFlag = false;
    private boolean battleStarted = false;
    private boolean isRunning = false;
    private byte   difficultyLevel = 0;
    private byte   dialogStep = 0;
    private byte   comboState = 0;
    private byte   powerupIndex = 0;
    private byte   modeSelection = 0;
    private byte   armorLevel = 0;
    private int[] deathCounts    = new int[12];
    private int   cursorX = 0;
    private int   savedSlot   = 2;
    private int   savedX = 0;
    private int   savedY = 0;
    private int   enemyAlertLevel = 0;
    private int   savedFrameDelay = 0;
    private int   energy;
    private int   logoSpeed;
    private boolean nearTarget = false;
    private byte[] objectData = null;
    private byte[] spawnData = null;
    private byte   attackPhase = 0;
    private byte   eventStep = 0;
    private byte   helpPage = 0;
    private int   barY = 0;
    private byte   exitCursor = 0;
    private byte[] hitFlags   = new byte[15];
    private byte   pendingAction = 0;
    private byte   actionType = 0;
    private byte   creditLineCount = 0;

    private int   attackMode = 0;
    private byte   messageIcon = 0;
    private byte   loadProgress = 0;
    private byte   currentSoundIndex = -1;
    private int   baseY2 = 0;
    private int   rowHeight = 20;
    private int   tickCount = 0;
    protected long lastTickTime = 0L;

    /**
     * screenState is set to -1 before the canvas is shown, so no real state is active until
     * setState picks one.
     */
    public void start(Midlet midlet){
        this.midlet = midlet;
        screenState = -1;
        Display.getDisplay(midlet).setCurrent(this);
        try{
            // Only the first call creates the thread and sets baseY to 70; later calls only
            // re-show the canvas.
            if(gameThread == null){
                baseY = 70;
                gameThread = new Thread(this);
                gameThread.start();
            }
        }catch(Exception e){
            return;
        }
    }
    /**
     * Repaints only after a matching hideNotify, so a plain show does not trigger an extra paint.
     */
    protected void showNotify(){
        if(hidden){
            hidden = false;
            repaint();
        }
    }

    public boolean hidden = false;
    /**
     * The hidden flag makes repeated calls do the work once, until showNotify clears it.
     */
    protected void hideNotify(){
        // Once this is set, re-entering state 3 from a state below 3 no longer plays sound 0.
        lastEvent = 1;
        if(!hidden){
            hidden = true;
            stopSound();
            // State 3 is swapped for state 4 and states 23 to 25 for state 100 before pausing;
            // every other state is kept.
            if(screenState == 3)
                setState(-1, 4);
            else
            if(screenState >= 23 && screenState < 26)
                setState(-1, 100);
            repaint();
            ((MIDlet) midlet).notifyPaused();
        }
    }

    private long[] crcTable = new long[256];

    // Switches to a new screen state, preparing its resources, texts and soft-key actions.
    private void setState(int pendingState, int screenState) {
        dialogText = "";
        battleText = "";
        deathText = "";
        transitioning = true;
        if (pendingState != -1) {
            animFrame = 0;
            this.pendingState = pendingState;
        }
        setPendingState(NO_ACTION, NO_ACTION);
        if (screenState != -1) {
            switch (screenState) {
            case 1:
                // Each image is dropped, then collected, then followed by a short sleep, so the
                // heap is freed before the next screen loads its own images.
                if (bgImage != null) {
                    bgImage = null;
                    System.gc();
                    sleepMillis(50);
                }
                if (battleImage != null) {
                    battleImage = null;
                    System.gc();
                    sleepMillis(50);
                }
                break;
            case 3:
                // The background and brand images are only released when coming from state 2.
                if (this.screenState == 2) {
                    if (backgroundImage != null) {
                        backgroundImage = null;
                        System.gc();
                        sleepMillis(50);
                    }
                    if (brandImage != null) {
                        brandImage = null;
                        System.gc();
                        sleepMillis(50);
                    }
                }
                if (infoImage == null) {
                    loadImageSet(0);
                }
                dialogTimer = 10;
                // 999 is kept as it is, so the final branch in state 20 still sees it after a
                // return to state 3.
                if (stageIndex2 != 999) {
                    stageIndex2 = chapterStats[0];
                }
                initStage();
                setPendingState(IDLE_ACTION, difficulty);
                // Coming from a state below 3, sound 0 plays only if the canvas has never been
                // hidden; from any later state it always plays.
                if (this.screenState < 3) {
                    if (lastEvent == 0) {
                        playSound(0);
                    }
                } else {
                    playSound(0);
                }
                break;
            case 11:
                // This runs before falling through into the soft-key setup shared with states 4,
                // 12 and 14.
                unitState[0] = 10;
                actorFrame[0] = 0;
                unitTimer[0] = 0;
            case 4:
            case 12:
            case 14:
                setPendingState(SELECT_ACTION, CANCEL_ACTION);
                break;
            case 5:
                // The previous state is recorded before this.screenState is overwritten at the end
                // of the switch.
                returnTarget = this.screenState;
                actionType = 0;
                setPendingState(NO_ACTION, CONFIRM_ACTION);
                break;
            case 6:
                returnTarget = this.screenState;
                splitScoreDigits();
                setPendingState(NO_ACTION, CONFIRM_ACTION);
                break;
            case 7:
                pendingAction = 0;
                setPendingState(NO_ACTION, CONFIRM_ACTION);
                break;
            case 8:
                returnTarget = this.screenState;
                setPendingState(NO_ACTION, CONFIRM_ACTION);
                break;
            case 9:
                paused = false;
                messageIcon = wrapText("\u60a8\u5e0c\u671b\u91cd\u7f6e\u6570\u636e\u4e48\uff1f \u4ee5\u524d\u7684\u5b58\u6863\u4f1a\u88ab\u5168\u90e8\u88ab \u6e05\u9664\u3002 &", true, getWidth() - 26);
                deathText = blankText;
                setPendingState(LOAD_ACTION, SKIP_ACTION);
                break;
            case 10:
                exitCursor = 0;
                setPendingState(SELECT_ACTION, CONFIRM_ACTION);
                break;
            case 100:
                exitCursor = 0;
                setPendingState(SELECT_ACTION, CANCEL_ACTION);
                break;
            case 13:
                // baseY is saved and raised by 30 here; entering state 23 restores it. For
                // example, 70 becomes 100 and then goes back to 70.
                savedFrameDelay = baseY;
                baseY += 30;
                setPendingState(NO_ACTION, CONFIRM_ACTION);
                break;
            case 19:
                introTextIndex = wrapText("\u516c\u5143\u4e00\u516b\u56db\u5e74\uff0c\u4ea6\u5c5e\u4e1c \u6c49\u672b\u5e74\uff0c\u671d\u5ef7\u8150\u8d25\uff0c\u5929 \u707e\u4eba\u7978\u4e0d\u65ad\u53d1\u751f\u3002\u5f20\u89d2 \u805a\u9886\u9ec4\u5dfe\u8d3c\u4f17\u4e3e\u5175\u9020\u53cd\u3002 \u82cd\u5929\u5df2\u6b7b\uff0c\u9ec4\u5929\u5f53\u7acb\uff0c \u5c81\u5728\u7532\u5b50\uff0c\u5929\u4e0b\u5927\u5409\u3002 \u5f20\u89d2\u7387\u9886\u592a\u5e73\u9053\uff0c\u5174\u5175 \u66b4\u52a8\u3002\u4f17\u4eba\u5934\u5e26\u9ec4\u5dfe\uff0c \u6740\u5b98\u6270\u6c11\uff0c\u63a0\u593a\u57ce\u4e61\uff0c \u5373\u79f0\u9ec4\u5dfe\u4e4b\u4e71\u3002 \u82f1\u96c4\u9020\u65f6\u52bf\uff0c\u65f6\u52bf\u9020\u82f1 \u96c4\u3002\u5218\u5907\u3001\u5173\u7fbd\u3001\u5f20\u98de \u4e09\u4eba\u6843\u56ed\u7ed3\u4e49\uff0c\u4e3a\u8ba8\u4f10 \u9ec4\u5dfe\u8d3c\u6398\u8d77\u4e8e\u4e16\u2026 &", true, getWidth() - 14);
                dialogText = blankText;
                break;
            case 23:
                // Zero means nothing is saved, and clearing it makes the restore happen once.
                if (savedFrameDelay > 0) {
                    baseY = savedFrameDelay;
                    savedFrameDelay = 0;
                }
                setPendingState(IDLE_ACTION, NO_ACTION);
                // Stages 0–1 play sound 3, 2–3 play sound 4 and 4–5 play sound 5; any other stage
                // index starts no music.
                if (stageIndex2 < 2) {
                    playSound(3);
                } else if (stageIndex2 < 4) {
                    playSound(4);
                } else if (stageIndex2 < 6) {
                    playSound(5);
                }
                break;
            case 27:
                // Stages 0 to 4 advance by one. After stage 5 the stage wraps to 0 and
                // chapterStats[1] counts the wrap, capped at 9999.
                if (stageIndex2 < 5) {
                    chapterStats[0] = stageIndex2 + 1;
                } else {
                    chapterStats[0] = 0;
                    if (++chapterStats[1] > 9999) {
                        chapterStats[1] = 9999;
                    }
                }
                // Adds 400 but never past the cap held in basePos[2].
                basePos[1] += 400;
                if (basePos[1] > basePos[2]) {
                    basePos[1] = basePos[2];
                }
                // Saving after the updates above stores the advanced stage and the raised
                // basePos[1].
                saveGame();
                bossStats[0] = 0;
                setPendingState(NO_ACTION, ADVANCE_ACTION);
                playSound(2);
                break;
            case 20:
                battleStarted = false;
                if (stageIndex2 != 999) {
                    initStage();
                    saveGame();
                    setPendingState(SELECT_ACTION, NO_ACTION);
                } else {
                    dialogStep = 0;
                    creditLineCount = wrapText("\u7ecf\u5386\u4e86\u4e00\u7cfb\u5217\u6fc0\u70c8\u7684\u6218 \u6597\u540e\u5173\u7fbd\u7ec8\u4e8e\u5728\u57ce\u4e2d\u4e0e \u5218\u5907\u5f20\u98de\u4e8c\u4eba\u4f1a\u5408\uff0c\u8ba8 \u4f10\u9ec4\u5dfe\u8d3c\u7684\u6218\u6597\u4e5f\u624d\u521a \u521a\u5f00\u59cb\u3002 &", false, getWidth() - 14);
                    battleText = blankText;
                    bossStats[6] = getHeight();
                    bossStats[5] = 0;
                    if (stageIndex2 == 999) {
                        battleWon = true;
                        // Values are split into tens and units digits for display, so 37 gives 3
                        // and 7.
                        bossStats[9] = counters[0] / 10;
                        bossStats[10] = counters[0] % 10;
                        timeCounters[3] = timeCounters[8] / 10;
                        timeCounters[4] = timeCounters[8] % 10;
                        // timeCounters[7] holds seconds, so 754 gives minutes 12 (digits 1 and 2)
                        // and seconds 34 (digits 3 and 4).
                        timeCounters[5] = timeCounters[7] / 60 / 10;
                        timeCounters[6] = timeCounters[7] / 60 % 10;
                        timeCounters[1] = timeCounters[7] % 60 / 10;
                        timeCounters[2] = timeCounters[7] % 60 % 10;
                        splitScoreDigits();
                        timeCounters[9] = randomRange(0, 6);
                        int i;
                        // Rank by total play time in seconds
                        if ((i = timeCounters[8] * 3600 + timeCounters[7]) < 5000) {
                            timeCounters[9] = 5;
                        } else if (i < 6500) {
                            timeCounters[9] = 4;
                        } else if (i < 8000) {
                            timeCounters[9] = 3;
                        } else if (i < 8500) {
                            timeCounters[9] = 2;
                        } else if (i < 9000) {
                            timeCounters[9] = 1;
                        } else {
                            timeCounters[9] = 0;
                        }
                        // Adds 1 to 6 points according to the rank, capped at 99.
                        counters[3] += timeCounters[9] + 1;
                        if (counters[3] > 99) {
                            counters[3] = 99;
                        }
                    }
                    setPendingState(NO_ACTION, CONFIRM_ACTION);
                }
                break;
            case 29:
                // The elapsed counter is folded into the running seconds. One 3600 is carried per
                // call and only when the total is strictly above 3600, so 3590 + 20 becomes 10
                // with timeCounters[8] raised by one.
                timeCounters[7] += timeCounters[0];
                if (timeCounters[7] > 3600) {
                    timeCounters[8]++;
                    timeCounters[7] -= 3600;
                }
                timeCounters[0] = 0;
                setPendingState(LOAD_ACTION, SKIP_ACTION);
                break;
            }
            // The new state is stored only after the switch, so the cases above can still read the
            // previous state through this.screenState.
            animFrame = 0;
            this.screenState = screenState;
            if (this.screenState == 22) {
                // The stage's opening lines appear only while dialogTimer still holds the 10 set
                // when entering state 3. Otherwise only the end-of-dialog key is offered.
                if (dialogTimer == 10) {
                    setPendingState(NO_ACTION, TALK_ACTION);
                    dialogStep = 0;
                    // A stage index outside 0 to 5 leaves creditLineCount unchanged.
                    switch (stageIndex2) {
                    case 0:
                        creditLineCount = wrapText("\u5929\u6c14\u597d\u51b7\u554a\uff0c\u4e0d\u77e5\u9053\u73b0 \u5728\u5df2\u7ecf\u8d70\u5230\u4e86\u4ec0\u4e48\u5730\u65b9\u3002 &", false, getWidth() - 14);
                        break;
                    case 1:
                        creditLineCount = wrapText("\u6cbf\u7740\u8fd9\u6761\u8def\u4e00\u76f4\u8d70\u5e94\u8be5 \u5c31\u80fd\u770b\u5230\u654c\u8425\u3002 &", false, getWidth() - 14);
                        break;
                    case 2:
                        creditLineCount = wrapText("\u521a\u624d\u597d\u9669\u554a\uff0c\u6ca1\u60f3\u5230\u521a \u624d\u90a3\u4e2a\u9ec4\u5dfe\u8001\u8d3c\u7adf\u7136\u5982 &", false, getWidth() - 14);
                        break;
                    case 3:
                        creditLineCount = wrapText("\u547c\u3001\u547c\u597d\u7d2f\u554a\uff0c\u654c\u5175\u8ffd \u5f97\u771f\u7d27\uff0c\u770b\u6765\u8fd9\u91cc\u5e94\u8be5 &", false, getWidth() - 14);
                        break;
                    case 4:
                        creditLineCount = wrapText("\u8fd9\u91cc\u5c31\u662f\u57ce\u5185\u4e86\uff0c\u600e\u4e48 \u8fd9\u4e48\u5b89\u9759\u7a7a\u65e0\u4e00\u4eba\u80c6\u6562 &", false, getWidth() - 14);
                        break;
                    case 5:
                        creditLineCount = wrapText("\u55ef\uff1f\u8fd9\u91cc\u597d\u5927\u7684\u706b\u5149\u554a\uff0c \u770b\u6765\u5df2\u7ecf\u53d1\u751f\u8fc7\u4e86\u4e00\u573a &", false, getWidth() - 14);
                        break;
                    }
                    battleText = blankText;
                } else {
                    setPendingState(NO_ACTION, DIALOG_END_ACTION);
                }
            }
        }
        // Cleared last, so the flag spans all of the resource and text setup above.
        transitioning = false;
    }

    // Sets the two soft-key actions; NO_ACTION leaves a key without an action.
    private void setPendingState(byte leftSoftAction, byte pendingSubState) {
        this.leftSoftAction = NO_ACTION;
        this.pendingSubState = NO_ACTION;
        if (leftSoftAction != NO_ACTION) {
            this.leftSoftAction = leftSoftAction;
        }
        if (pendingSubState != NO_ACTION) {
            this.pendingSubState = pendingSubState;
        }
    }

    /**
     * Soft-key action codes. The value 2 held in difficulty is passed as the right soft-key action
     * in state 3.
     */
    private byte NO_ACTION = -1;
    private byte IDLE_ACTION = 0;
    private byte SELECT_ACTION = 1;
    private byte   difficulty = 2;
    private byte ADVANCE_ACTION = 3;
    private byte CANCEL_ACTION = 4;
    private byte CONFIRM_ACTION = 5;
    private byte LOAD_ACTION = 6;
    private byte SKIP_ACTION = 7;
    private byte TALK_ACTION = 8;
    private byte DIALOG_END_ACTION = 9;

    private byte leftSoftAction = NO_ACTION;
    private byte pendingSubState = NO_ACTION;

}
