import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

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
    private static final String[] skillPointItems      = new String[]{"\u6d51\u5143\u4e00\u51fb", "\u731b\u864e\u51fa\u95f8", "\u6012\u9876\u4e5d\u5929",
                                                                      "\u751f\u547d+", "\u7cbe\u795e+", "\u9000\u51fa"};
    private Midlet midlet;
    /**
     * Parallel to soundLengths and soundFileNames; playSound indexes all three with the same value,
     * so the three arrays must keep six entries each, the loop bound in loadResources.
     */
    private Sound[] sounds        = new Sound[6];
    // Byte length of each sound file
    private static final short[] soundLengths   = new short[]{75, 18, 50, 213, 90, 96};
    private static final String[] soundFileNames = new String[]{"se_title", "se_menu", "se_game_over", "se_level_1_2", "se_level_3_4",
                                                                    "se_level_5_6"};
    // Screen state
    static final byte _stageDialog = 22;

    // Sound IDs
    static final int _stageMusic1 = 3;
    static final int _stageMusic2 = 4;
    static final int _stageMusic3 = 5;

    // Image set categories
    static final int _pikeman = 0;
    static final int _hammerman = 1;
    static final int _knifeman = 2;

    static final byte _player = 0;

    static final byte _makeSound = 0;
    private Thread gameThread     = null;
    private Random random        = new Random(System.currentTimeMillis());
    private Image monternetImage;
    private Image backgroundImage;
    private Image sloganImage;
    private Image aboutImage;
    private Image brandImage;
    private Image titleImage;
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
    private Image[] warriorImages  = new Image[16];
    private Image[] pikemanImages     = new Image[7];
    private Image[] uiImages     = new Image[10];
    private int loadSteps     = 0;
    private Image[] hammermanImages = new Image[7];
    private Image[][] pikemanVariants = new Image[2][7];
    private Image[] knifemanImages   = new Image[9];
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
    /**
     * Kill target per section, indexed [currentChapter][sectionIndex]. Rows hold 5 to 11 entries,
     * so sectionIndex must stay below its row's length. A nonzero value caps respawns in state 81,
     * and 0 turns on the timed wave at the end of updateGame.
     */
    private static final byte[][] sectionKillTargets = new byte[][]{
        new byte[]{4, 8, 10, 5, 8},
        new byte[]{4, 6, 6, 10, 4},
        new byte[]{5, 10, 8, 5, 5, 12},
        new byte[]{5, 10, 10, 8, 0, 4},
        new byte[]{6, 7, 8, 0, 12, 3, 0, 15},
        new byte[]{3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6}
    };
    /**
     * Wave thresholds, indexed like sectionKillTargets. State 81 compares them with sectionKills and
     * overwrites them as waves are spawned.
     */
    private byte[][] waveThresholds   = new byte[6][11]; // filled from initialWaveThresholds in initStage
    private static final byte[][] initialWaveThresholds = new byte[][]{
        new byte[]{2, 3, 4, 1, 4, 0, 0, 0, 0, 0, 0},
        new byte[]{0, 2, 3, 7, 0, 0, 0, 0, 0, 0, 0},
        new byte[]{0, 0, 4, 0, 0, 4, 0, 0, 0, 0, 0},
        new byte[]{3, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0},
        new byte[]{0, 3, 4, 0, 6, 0, 0, 5, 0, 0, 0},
        new byte[]{0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 6}
    };
    /**
     * Indexes 0-3 are types 31-34, 4-6 are types 35-37, 7-10 are types 40-43 and 11-13 are types
     * 20-22.
     */
    private static final short[] baseHealthTable = new short[]{150, 200, 250, 300, 350, 450, 550, 300, 400, 500, 600, 1500, 2000, 2500};
    // base damage per enemy type
    private static final short[] damageTable = new short[]{10, 20, 30, 40, 40, 55, 60, 30, 50, 70, 90, 100, 150, 200, 100, 150, 200, 100, 150, 200};
    private static final short[] expTable = new short[]{3, 5, 10, 15, 15, 20, 25, 15, 20, 25, 30, 50, 100, 150};
    /**
     * Experience for the next level, indexed by level - 1.
     */
    private static final short[] levelExpThresholds = new short[]{100, 200, 350, 550, 800, 1100, 1450, 1850, 2300};
    // 震动偏移表, 以震动计时器为下标
    private static final byte[]  shakeOffsets = new byte[]{100, -1, 2, -1, 1, -2, 2, -2, 2, -2, 1};
    /**
     * Maps skillCursor 0..4 to a skillLevels index. Entries 3 and 4 map to 1 and 2, so their pip
     * count and their two-digit number read the same slot.
     */
    private static final byte[] skillMenuSlots = new byte[]{3, 4, 5, 1, 2};
    private int[] saveData     = new int[32]; // values stored in the save record
    private int   logoScroll;
    /**
     * Per-actor tables indexed in parallel, 60 slots each; slot 0 is reset when entering state 11.
     * These are slot indices, re-sorted by posY every frame in normal mode. Each of 0 to 59 must
     * appear exactly once.
     */
    private int[] drawOrder       = new int[60];
    /**
     * Parallel per-slot arrays that must stay 60 long. Slot 0 is the player: it follows key input
     * and drives the camera. Slots 1..40 are struck by the player's attacks and take part in the
     * state-41 splash and the cooldown countdown. Slots 41 onward hold spawned groups, and 41..48
     * line up with the rows of offsets. Slot 59 is set up on its own.
     */
    private int[] unitType       = new int[60];
    private int[] posX           = new int[60];
    private int[] posY           = new int[60];
    private int[] unitSize      = new int[60];
    private int[] unitState      = new int[60];
    private int[] unitTimer      = new int[60];
    private int[] actorFrame      = new int[60];
    // movement direction: 1 right, 2 left, 3 up, 4 down
    private int[] moveDirection       = new int[60];
    private int[] unitFacing     = new int[60];
    private int[] actorFlag       = new int[60];
    private int[] actorCooldown     = new int[60];
    private int[] unitAltitude       = new int[60];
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
    private static final int[] effectRedColors = new int[]{6291456, 7344128, 8921088};
    private static final int[] effectGreyColors = new int[]{5259296, 5263408, 5267520};
    private static final int[] effectBaseColors = new int[]{9200450, 7562066, 7566162};
    /**
     * Paired by index with targetColorsF; both hold seven entries.
     */
    private static final int[] sourceColorsF = new int[]{1196049, 1461525, 1595936, 2193970, 2659394, 5263440, 5860450};
    private static final int[] targetColorsF = new int[]{5373952, 6488064, 7540736, 10232064, 12398848, 5390881, 7566162};
    private static final int[] uiGoldColors = new int[]{6308096, 10047744, 11828736, 15438336, 16772432};
    private static final int[] uiGreyColors = new int[]{5394948, 7105566, 9408320, 13421693, 16777130};
    private static final int[] uiBlueColors = new int[]{3749214, 19838, 621978, 7384498, 16777215};
    /**
     * The pikeman base and palette arrays each hold eight entries, and an entry matches across
     * them by index.
     */
    private static final int[] pikemanBaseColors = new int[]{4496631, 155065, 198849, 2490481, 14538471, 10450363, 8080793, 5516388};
    private static final int[] pikemanPaletteA = new int[]{4496631, 155065, 198849, 2490481, 16710128, 15128942, 12559902, 7102722};
    private static final int[] pikemanPaletteB = new int[]{16777215, 13356761, 9147833, 4476264, 14538471, 10450363, 8080793, 5516388};
    private static final int[] pikemanPaletteC = new int[]{16753514, 15883520, 11348225, 8598016, 16777215, 12107734, 9013679, 4214896};
    private static final int[] hammermanPaletteA = new int[]{14064730, 11363138, 15718053, 7566294, 5395092};
    private static final int[] hammermanPaletteB = new int[]{14064730, 11363138, 15718053, 15676982, 6684929};
    private static final int[] hammermanPaletteC = new int[]{13207141, 9064245, 15905921, 5749859, 2318350};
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
    /**
     * Screen that the help, settings, about and info screens (5 to 8) return to when closed.
     */
    private int   returnTarget;
    private boolean paused = false;
    private boolean battleWon = false;
    private boolean showingPrompt = false;
    private int   dialogTimer;
    private int   gameMode;
    private boolean statusHintPending = true;
    private int[] optionValues     = new int[3];
    private int[] levelUpPopup         = new int[3];
    private int[] playerProgress        = new int[4];
    private String wrappedText = "";
    private String storyText = "";
    private String sceneText = "";
    /**
     * Screen that cancel on menu screen 12 goes back to; set before every entry into 12 from the
     * main or in-game menu.
     */
    private int   prevState;
    /**
     * Saved from screenState before the player's moves switch to 24 or 25. State 82 switches to 28
     * without saving it.
     */
  private int prevScreenState;
    private String confirmText = "";
    private String hintText = "";
    private int   skillReturnTarget;
    private int[] timeCounters     = new int[10];
    private volatile boolean transitioning = false;
    private byte hiddenOnce = 0;
    private byte  storyLineCount = 0;
    private boolean trainingHintPending = true;
    private boolean skillHintPending = true;
    private boolean soundOn = true;
    /**
     * Parallel 80-slot tables sharing one index.
     */
    int[] flakeTravel = new int[80];
    int[] particleBaseX = new int[80];
    int[] particleY   = new int[80];
    int[] particleSize  = new int[80];
    private int[] chapterStats   = new int[2];
    /**
     * playerStats[0] caps the player's health when healing in state 48.
     */
    private int[] playerStats      = new int[5];
    private int[] comboCounters     = new int[10];
    private int   barX;
    private int[] scratch    = new int[13];
    private int[] skillLevels    = new int[8];
    private int[] skillLevelCaps      = new int[8];
    /**
     * playerDamage[4], playerDamage[5] and playerDamage[8] are the damage amounts used by states 40/45/46, state 41 and
     * the splash of state 41.
     */
    private int[] playerDamage       = new int[11];
    /**
     * One row per slot 41..48, read as [slot - 41][0] for the x offset and [1] for the y offset.
     */
    private int[][] offsets      = new int[8][2];
    private int[] columnOffsets   = new int[7];
    private int[] columnTileIndex  = new int[7];
    private int[] wideTileOffsets   = new int[6];
    private int[] wideTileIndex   = new int[6];
    private int   columnCount;
    private int   wideTileCount;
    private int   frameDelay = 0;
    private int   scrollX;
    private int   scrollY;
    private int   rightBound = 0;
    private int   leftBound = 0;
    private int   bottomLimit = 0;
    private int   horizonY = 0;
    private int   maxScrollX = 0;
    private int   groundLine = 0;
    private int   horizontalShakeTimer = 0;
    /**
     * Rows by formation - 20; the column chosen by attackMode gives the unit count.
     */
    private static final byte[][] bossSummonCounts = new byte[][]{
        new byte[]{1, 3, 5, 5},
        new byte[]{1, 3, 5, 5},
        new byte[]{1, 3, 5, 8}
    };
    /**
     * Rows by formation - 20: slot 40 health percentages that bound attackMode 0, 1 and 2.
     */
    private static final byte[][] bossHealthThresholds = new byte[][]{
        new byte[]{60, 30, 1, 0},
        new byte[]{60, 30, 1, 0},
        new byte[]{70, 40, 10, 1}
    };
    private static final byte[][] frameTable = new byte[][]{
        new byte[]{4, 5, 6},
        new byte[]{1, 3, 5},
        new byte[]{1, 3, 5}
    };
    private int   verticalShakeTimer = 0;
    private int   currentChapter = 0;
    private int   sectionIndex = 0;
    private int   animFrame = 0;
    private int   activeIndex = 0;
    private int   selectedUnit = -1;
    private boolean stageCleared = false;
    private boolean boss20Active = false;
    private boolean boss21Active = false;
    private boolean boss22Active = false;
    private boolean battleStarted = false;
    private boolean isRunning = false;
    private byte   demoSkillSlot = 0;
    private byte   dialogStep = 0;
    private byte   menuCursor = 0;
    /**
     * Slot of the pickup the player takes in state 48, reset to 0 after that slot is cleared.
     */
    private byte   powerupIndex = 0;
    private byte   modeSelection = 0;
    private byte   trainingSkill = 0;
    private int[] killCounts    = new int[12];
    private int   confirmReturnTarget = 0;
    private int   savedFacing   = 2;
    private int   savedX = 0;
    private int   savedY = 0;
    private int   summonCount = 0;
    private int   savedFrameDelay = 0;
    private int   sectionKills;
    private int   logoSpeed = 20;
    private boolean nearTarget = false;
    private byte[] objectData = null;
    private byte[] spawnData = null;
    private byte   skillCursor = 0;
    private byte   optionsCursor = 0;
    private byte   helpPage = 0;
    private int   barY = 0;
    private byte   exitCursor = 0;
    /**
     * hitFlags, like offsets, is indexed by slot minus 41. offsets covers slots 41 to 48 and
     * hitFlags covers 41 to 55. Unit types 1, 2, 3 and 5 must stay in slots 41 to 48, and type 6
     * in slots 41 to 55, or the lookups go out of bounds.
     * All 15 are cleared at once when the player's state 22 ends.
     */
    private byte[] hitFlags   = new byte[15];
    private byte   pendingAction = 0;
    private byte   maxCombo = 0;
    private byte   sceneLineCount = 0;

    private int   attackMode = 0;
    private byte   confirmLineCount = 0;
  private byte hintLineCount = 0;
    /**
     * Every loaded item adds one step: 6 sounds + 16 + 7 + 45 images = 74, which stays well under
     * the byte limit of 127.
     */
    private byte   loadProgress = 0;
    private byte   currentSoundIndex = -1;
    private int   panelY = 0;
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
            // Only the first call creates the thread and sets frameDelay to 70; later calls only
            // re-show the canvas.
            if(gameThread == null){
                frameDelay = 70;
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
        hiddenOnce = 1;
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
            midlet.notifyPaused();
        }
    }

    private long[] crcTable = new long[256];

    // Switches to a new screen state, preparing its resources, texts and soft-key actions.
    private void setState(int gameMode, int screenState) {
        storyText = "";
        sceneText = "";
        confirmText = "";
        transitioning = true;
        if (gameMode != -1) {
            animFrame = 0;
            this.gameMode = gameMode;
        }
        setSoftActions(NO_ACTION, NO_ACTION);
        if (screenState != -1) {
            switch (screenState) {
            case 1:
                // Each image is dropped, then collected, then followed by a short sleep, so the
                // heap is freed before the next screen loads its own images.
                if (monternetImage != null) {
                    monternetImage = null;
                    System.gc();
                    sleepMillis(50);
                }
                if (sloganImage != null) {
                    sloganImage = null;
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
                if (titleImage == null) {
                    loadImageSet(0);
                }
                dialogTimer = 10;
                // 999 is kept as it is, so the final branch in state 20 still sees it after a
                // return to state 3.
                if (currentChapter != 999) {
                    currentChapter = chapterStats[0];
                }
                initStage();
                setSoftActions(IDLE_ACTION, MODE_ACTION);
                // Coming from a state below 3, sound 0 plays only if the canvas has never been
                // hidden; from any later state it always plays.
                if (this.screenState < 3) {
                    if (hiddenOnce == 0) {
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
                setSoftActions(SELECT_ACTION, CANCEL_ACTION);
                break;
            case 5:
                // The previous state is recorded before this.screenState is overwritten at the end
                // of the switch.
                returnTarget = this.screenState;
                helpPage = 0;
                setSoftActions(NO_ACTION, CONFIRM_ACTION);
                break;
            case 6:
                returnTarget = this.screenState;
                splitKillCountDigits();
                setSoftActions(NO_ACTION, CONFIRM_ACTION);
                break;
            case 7:
                pendingAction = 0;
                setSoftActions(NO_ACTION, CONFIRM_ACTION);
                break;
            case 8:
                returnTarget = this.screenState;
                setSoftActions(NO_ACTION, CONFIRM_ACTION);
                break;
            case 9:
                paused = false;
                confirmLineCount = wrapText("\u60a8\u5e0c\u671b\u91cd\u7f6e\u6570\u636e\u4e48\uff1f \u4ee5\u524d\u7684\u5b58\u6863\u4f1a\u88ab\u5168\u90e8\u88ab \u6e05\u9664\u3002 &", true, getWidth() - 26);
                confirmText = wrappedText;
                setSoftActions(LOAD_ACTION, SKIP_ACTION);
                break;
            case 10:
                exitCursor = 0;
                setSoftActions(SELECT_ACTION, CONFIRM_ACTION);
                break;
            case 100:
                exitCursor = 0;
                setSoftActions(SELECT_ACTION, CANCEL_ACTION);
                break;
            case 13:
                // frameDelay is saved and raised by 30 here; entering state 23 restores it. For
                // example, 70 becomes 100 and then goes back to 70.
                savedFrameDelay = frameDelay;
                frameDelay += 30;
                setSoftActions(NO_ACTION, CONFIRM_ACTION);
                break;
            case 19:
                storyLineCount = wrapText("\u516c\u5143\u4e00\u516b\u56db\u5e74\uff0c\u4ea6\u5c5e\u4e1c \u6c49\u672b\u5e74\uff0c\u671d\u5ef7\u8150\u8d25\uff0c\u5929 \u707e\u4eba\u7978\u4e0d\u65ad\u53d1\u751f\u3002\u5f20\u89d2 \u805a\u9886\u9ec4\u5dfe\u8d3c\u4f17\u4e3e\u5175\u9020\u53cd\u3002 \u82cd\u5929\u5df2\u6b7b\uff0c\u9ec4\u5929\u5f53\u7acb\uff0c \u5c81\u5728\u7532\u5b50\uff0c\u5929\u4e0b\u5927\u5409\u3002 \u5f20\u89d2\u7387\u9886\u592a\u5e73\u9053\uff0c\u5174\u5175 \u66b4\u52a8\u3002\u4f17\u4eba\u5934\u5e26\u9ec4\u5dfe\uff0c \u6740\u5b98\u6270\u6c11\uff0c\u63a0\u593a\u57ce\u4e61\uff0c \u5373\u79f0\u9ec4\u5dfe\u4e4b\u4e71\u3002 \u82f1\u96c4\u9020\u65f6\u52bf\uff0c\u65f6\u52bf\u9020\u82f1 \u96c4\u3002\u5218\u5907\u3001\u5173\u7fbd\u3001\u5f20\u98de \u4e09\u4eba\u6843\u56ed\u7ed3\u4e49\uff0c\u4e3a\u8ba8\u4f10 \u9ec4\u5dfe\u8d3c\u6398\u8d77\u4e8e\u4e16\u2026 &", true, getWidth() - 14);
                storyText = wrappedText;
                break;
            case 23:
                // Zero means nothing is saved, and clearing it makes the restore happen once.
                if (savedFrameDelay > 0) {
                    frameDelay = savedFrameDelay;
                    savedFrameDelay = 0;
                }
                setSoftActions(IDLE_ACTION, NO_ACTION);
                // Stages 0–1 play sound 3, 2–3 play sound 4 and 4–5 play sound 5; any other stage
                // index starts no music.
                if (currentChapter < 2) {
                    playSound(_stageMusic1);
                } else if (currentChapter < 4) {
                    playSound(_stageMusic2);
                } else if (currentChapter < 6) {
                    playSound(_stageMusic3);
                }
                break;
            case 27:
                // Stages 0 to 4 advance by one. After stage 5 the stage wraps to 0 and
                // chapterStats[1] counts the wrap, capped at 9999.
                if (currentChapter < 5) {
                    chapterStats[0] = currentChapter + 1;
                } else {
                    chapterStats[0] = 0;
                    if (++chapterStats[1] > 9999) {
                        chapterStats[1] = 9999;
                    }
                }
                // Adds 400 but never past the cap held in playerStats[2].
                playerStats[1] += 400;
                if (playerStats[1] > playerStats[2]) {
                    playerStats[1] = playerStats[2];
                }
                // Saving after the updates above stores the advanced stage and the raised
                // playerStats[1].
                saveGame();
                scratch[0] = 0;
                setSoftActions(NO_ACTION, ADVANCE_ACTION);
                playSound(2);
                break;
            case 20:
                battleStarted = false;
                if (currentChapter != 999) {
                    initStage();
                    saveGame();
                    setSoftActions(SELECT_ACTION, NO_ACTION);
                } else {
                    dialogStep = 0;
                    sceneLineCount = wrapText("\u7ecf\u5386\u4e86\u4e00\u7cfb\u5217\u6fc0\u70c8\u7684\u6218 \u6597\u540e\u5173\u7fbd\u7ec8\u4e8e\u5728\u57ce\u4e2d\u4e0e \u5218\u5907\u5f20\u98de\u4e8c\u4eba\u4f1a\u5408\uff0c\u8ba8 \u4f10\u9ec4\u5dfe\u8d3c\u7684\u6218\u6597\u4e5f\u624d\u521a \u521a\u5f00\u59cb\u3002 &", false, getWidth() - 14);
                    sceneText = wrappedText;
                    scratch[6] = getHeight();
                    scratch[5] = 0;
                    if (currentChapter == 999) {
                        battleWon = true;
                        // Values are split into tens and units digits for display, so 37 gives 3
                        // and 7.
                        scratch[9] = playerProgress[0] / 10;
                        scratch[10] = playerProgress[0] % 10;
                        timeCounters[3] = timeCounters[8] / 10;
                        timeCounters[4] = timeCounters[8] % 10;
                        // timeCounters[7] holds seconds, so 754 gives minutes 12 (digits 1 and 2)
                        // and seconds 34 (digits 3 and 4).
                        timeCounters[5] = timeCounters[7] / 60 / 10;
                        timeCounters[6] = timeCounters[7] / 60 % 10;
                        timeCounters[1] = timeCounters[7] % 60 / 10;
                        timeCounters[2] = timeCounters[7] % 60 % 10;
                        splitKillCountDigits();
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
                        playerProgress[3] += timeCounters[9] + 1;
                        if (playerProgress[3] > 99) {
                            playerProgress[3] = 99;
                        }
                    }
                    setSoftActions(NO_ACTION, CONFIRM_ACTION);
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
                setSoftActions(LOAD_ACTION, SKIP_ACTION);
                break;
            }
            // The new state is stored only after the switch, so the cases above can still read the
            // previous state through this.screenState.
            animFrame = 0;
            this.screenState = screenState;
            if (this.screenState == _stageDialog) {
                // The stage's opening lines appear only while dialogTimer still holds the 10 set
                // when entering state 3. Otherwise only the end-of-dialog key is offered.
                if (dialogTimer == 10) {
                    setSoftActions(NO_ACTION, TALK_ACTION);
                    dialogStep = 0;
                    // A stage index outside 0 to 5 leaves sceneLineCount unchanged.
                    switch (currentChapter) {
                    case 0:
                        sceneLineCount = wrapText("\u5929\u6c14\u597d\u51b7\u554a\uff0c\u4e0d\u77e5\u9053\u73b0 \u5728\u5df2\u7ecf\u8d70\u5230\u4e86\u4ec0\u4e48\u5730\u65b9\u3002 &", false, getWidth() - 14);
                        break;
                    case 1:
                        sceneLineCount = wrapText("\u6cbf\u7740\u8fd9\u6761\u8def\u4e00\u76f4\u8d70\u5e94\u8be5 \u5c31\u80fd\u770b\u5230\u654c\u8425\u3002 &", false, getWidth() - 14);
                        break;
                    case 2:
                        sceneLineCount = wrapText("\u521a\u624d\u597d\u9669\u554a\uff0c\u6ca1\u60f3\u5230\u521a \u624d\u90a3\u4e2a\u9ec4\u5dfe\u8001\u8d3c\u7adf\u7136\u5982 &", false, getWidth() - 14);
                        break;
                    case 3:
                        sceneLineCount = wrapText("\u547c\u3001\u547c\u597d\u7d2f\u554a\uff0c\u654c\u5175\u8ffd \u5f97\u771f\u7d27\uff0c\u770b\u6765\u8fd9\u91cc\u5e94\u8be5 &", false, getWidth() - 14);
                        break;
                    case 4:
                        sceneLineCount = wrapText("\u8fd9\u91cc\u5c31\u662f\u57ce\u5185\u4e86\uff0c\u600e\u4e48 \u8fd9\u4e48\u5b89\u9759\u7a7a\u65e0\u4e00\u4eba\u80c6\u6562 &", false, getWidth() - 14);
                        break;
                    case 5:
                        sceneLineCount = wrapText("\u55ef\uff1f\u8fd9\u91cc\u597d\u5927\u7684\u706b\u5149\u554a\uff0c \u770b\u6765\u5df2\u7ecf\u53d1\u751f\u8fc7\u4e86\u4e00\u573a &", false, getWidth() - 14);
                        break;
                    }
                    sceneText = wrappedText;
                } else {
                    setSoftActions(NO_ACTION, DIALOG_END_ACTION);
                }
            }
        }
        // Cleared last, so the flag spans all of the resource and text setup above.
        transitioning = false;
    }

    // Sets the two soft-key actions; NO_ACTION leaves a key without an action.
    private void setSoftActions(byte leftSoftAction, byte rightSoftAction) {
        this.leftSoftAction = NO_ACTION;
        this.rightSoftAction = NO_ACTION;
        if (leftSoftAction != NO_ACTION) {
            this.leftSoftAction = leftSoftAction;
        }
        if (rightSoftAction != NO_ACTION) {
            this.rightSoftAction = rightSoftAction;
        }
    }

    /**
     * Soft-key action codes. The value 2 held in MODE_ACTION is passed as the right soft-key action
     * in state 3.
     */
    /* 命令编号 */
    private byte NO_ACTION = -1;
    private byte IDLE_ACTION = 0;
    private byte SELECT_ACTION = 1;
    private byte   MODE_ACTION = 2;
    private byte ADVANCE_ACTION = 3;
    private byte CANCEL_ACTION = 4;
    private byte CONFIRM_ACTION = 5;
    private byte LOAD_ACTION = 6;
    private byte SKIP_ACTION = 7;
    private byte TALK_ACTION = 8;
    private byte DIALOG_END_ACTION = 9;

    /**
     * Action sent by the left soft key (-6); NO_ACTION hides its button.
     */
    private byte leftSoftAction = NO_ACTION;
    /**
     * Action sent by the right soft key (-7); NO_ACTION hides its button.
     */
    private byte rightSoftAction = NO_ACTION;

    /**
     * Screen-driven canvas: screenState selects which screen is active, keyPressed turns raw keys into
     * actions, and handleCommand applies them; only states 3 and above accept game commands.
     */

    /* 绘制左右软键 */
    private void drawSoftKeys(Graphics graphics) {
        int textOffset = 1;
        int boxWidth = 31;
        int boxHeight = 16;
        int textMargin = 5;

        // Limit drawing to the bottom strip, boxHeight + 1 pixels tall; for a 208-pixel screen
        // that is y 191 to 207.
        graphics.setClip(0, getHeight() - (boxHeight + 1), getWidth(), boxHeight + 1);

        if (leftSoftAction != NO_ACTION) {
            drawPanel(graphics, 1, getHeight() - (boxHeight + 1), boxWidth, boxHeight);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            switch (leftSoftAction) {
                case 0:
                {
                    graphics.drawString("菜单", textMargin, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1:
                {
                    graphics.drawString("选择", textMargin, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 6:
                {
                    // This short label is moved 6 pixels further in than the others; the "否" label
                    // on the right is offset the same way.
                    graphics.drawString("是", textMargin + 6, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }

        if (rightSoftAction != NO_ACTION) {
            drawPanel(graphics, getWidth() - (boxWidth + 1), getHeight() - (boxHeight + 1), boxWidth, boxHeight);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            switch (rightSoftAction) {
                case 0:
                {
                    graphics.drawString("菜单", getWidth() - textMargin, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                case 2:
                case 9:
                {
                    graphics.drawString("开始", getWidth() - textMargin, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                case 3:
                {
                    graphics.drawString("确认", getWidth() - textMargin, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                case 4:
                {
                    graphics.drawString("返回", getWidth() - textMargin, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                case 5:
                {
                    graphics.drawString("关闭", getWidth() - textMargin, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                case 7:
                {
                    graphics.drawString("否", getWidth() - textMargin - 6, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                case 8:
                {
                    graphics.drawString("继续", getWidth() - textMargin, getHeight() - boxHeight + textOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
            }
        }

        // Restore the full-screen clip so drawing after this call is not cut to the soft-key
        // strip.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Applies one action to the current screen. The action blocks are separate ifs, but each
     * compares against a different code, so only one runs per call.
     */
    public void handleCommand(int action, Displayable d) {
        if (screenState >= 3) {

            if (action == IDLE_ACTION) {
                if (screenState == 3) {
                    // The title screen opens the main menu; other screens open the pause menu
                    // unless the player unit is in state 82.
                    setState(-1, 4);
                } else if (unitState[0] != 82) {
                    setState(-1, 100);
                }
            }

            /* 所有界面的选择或确认 */

            if (action == SELECT_ACTION) {
                switch (screenState) {
                    case 4:
                    {
                        switch (menuCursor) {
                            case 0:
                            {
                                // Entries 0 and 3 record where to come back to: prevState for menu
                                // 12, returnTarget for the screen opened as state 7.
                                prevState = screenState;
                                setState(-1, 12);
                                break;
                            }
                            case 1:
                            {
                                setState(-1, 5);
                                break;
                            }
                            case 2:
                            {
                                setState(-1, 6);
                                break;
                            }
                            case 3:
                            {
                                returnTarget = screenState;
                                setState(-1, 7);
                                break;
                            }
                            case 4:
                            {
                                setState(-1, 8);
                                break;
                            }
                            case 5:
                            {
                                // Save before destroying the MIDlet, so the last progress is kept
                                // on quit.
                                saveGame();

                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();

                                break;
                            }
                        }

                        break;
                    }
                    case 10:
                    {
                        // Select on screen 10 is passed on as key 8, the same code the fire key
                        // sends.
                        handleSkillPanelAction(8);
                        break;
                    }
                    case 11:
                    {
                        // Entry 5 is the last of the six entries (0 to 5). With skillHintPending set, a
                        // prompt opens and only the right soft key (confirm) stays active.
                        if (skillCursor == 5) {
                            if (skillHintPending) {
                                showingPrompt = true;
                                setSoftActions(NO_ACTION, CONFIRM_ACTION);
                            } else {
                                clearSelection();
                                setState(-1, skillReturnTarget);
                            }
                        } else {
                            setState(-1, 10);
                        }

                        break;
                    }
                    case 12:
                    {
                        switch (modeSelection) {
                            case 0:
                            {
                                dialogTimer = 10;

                                if (chapterStats[0] == 0) {
                                    timeCounters[7] = 0;
                                    timeCounters[8] = 0;
                                    // Start value for the rows scrolled by screen 19; each key
                                    // press there subtracts 20.
                                    scratch[1] = getHeight() - 16;

                                    setState(-1, 19);
                                } else {
                                    // Screen 20 is always entered with scratch[4] = 26; the same
                                    // value is set at every other transition to 20.
                                    scratch[4] = 26;

                                    setState(1, 20);
                                }

                                break;
                            }
                            case 1:
                            {
                                trainingSkill = 0;
                                setState(-1, 14);
                                break;
                            }
                        }

                        break;
                    }
                    case 14:
                    {
                        // Entry 4 is the last of the five entries (0 to 4).
                        if (trainingSkill == 4) {
                            if (trainingHintPending) {
                                showingPrompt = true;
                                setSoftActions(NO_ACTION, CONFIRM_ACTION);
                            } else {
                                setState(-1, 12);
                            }
                        } else {
                            unitFacing[0] = 2;

                            // Slot 59 is set up for screen 13 and cleared again when 13 is
                            // confirmed.
                            unitType[59] = 31;
                            actorFrame[59] = 1;
                            unitState[59] = 12;

                            // Screen 13 returns to skillReturnTarget. The value 14 also tells the
                            // confirm handler to skip its prompt and the detour to screen 10.
                            skillReturnTarget = screenState;

                            setState(-1, 13);
                        }

                        break;
                    }
                    case 20:
                    {
                        loadProgress = 0;

                        setState(-1, 21);

                        break;
                    }
                    case 100:
                    {
                        switch (exitCursor) {
                            case 0:
                            {
                                setState(-1, 23);
                                break;
                            }
                            case 1:
                            {
                                setState(-1, 5);
                                break;
                            }
                            case 2:
                            {
                                setState(-1, 6);
                                break;
                            }
                            case 3:
                            {
                                returnTarget = screenState;
                                setState(-1, 7);
                                break;
                            }
                            case 4:
                            {
                                setState(-1, 8);
                                break;
                            }
                            case 5:
                            {
                                // Last pause entry leaves to the title screen with first argument
                                // 0, like the restart on screen 9 and the exit from 29.
                                setState(0, 3);
                                break;
                            }
                        }

                        break;
                    }
                }
            }

            if (action == MODE_ACTION) {
                prevState = screenState;
                setState(-1, 12);
            }

            if (action == CANCEL_ACTION) {
                switch (screenState) {
                    case 4:
                    {
                        setState(-1, 3);
                        break;
                    }
                    case 11:
                    {
                        if (skillHintPending) {
                            showingPrompt = true;
                            setSoftActions(NO_ACTION, CONFIRM_ACTION);
                        } else {
                            clearSelection();
                            setState(-1, skillReturnTarget);
                        }

                        break;
                    }
                    case 12:
                    {
                        setState(-1, prevState);
                        break;
                    }
                    case 14:
                    {
                        if (trainingHintPending) {
                            showingPrompt = true;
                            setSoftActions(NO_ACTION, CONFIRM_ACTION);
                        } else {
                            setState(-1, 12);
                        }

                        break;
                    }
                    case 100:
                    {
                        setState(-1, 23);
                        break;
                    }
                }
            }

            if (action == CONFIRM_ACTION) {
                // currentChapter 999 marks the last chapter; there confirm always calls
                // exitStage(false), whatever the screen.
                if (currentChapter == 999) {
                    exitStage(false);
                } else {
                    if (showingPrompt) {
                        hintText = "";

                        // Screen 13 handles its own prompt flag below, using it to tell the first
                        // confirm press from the second.
                        if (screenState != 13) {
                            showingPrompt = false;
                        }
                    }

                    switch (screenState) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        {
                            if (screenState == 7) {
                                // optionValues[0] is kept in 0..5 by screen 7, so frameDelay ranges 170
                                // down to 20; for example, 3 gives 20 + 2 * 30 = 80.
                                frameDelay = 20 + (5 - optionValues[0]) * 30;
                                saveGame();
                            }

                            // The first confirm on screen 6 shows a prompt once; statusHintPending is
                            // cleared so every later visit returns at once.
                            if ((screenState == 6) && (statusHintPending)) {
                                showingPrompt = true;
                                statusHintPending = false;
                                setSoftActions(NO_ACTION, CONFIRM_ACTION);
                                break;
                            }

                            setState(-1, returnTarget);
                            break;
                        }
                        case 10:
                        {
                            demoSkillSlot = 0;

                            saveGame();

                            setState(-1, 11);
                            break;
                        }
                        case 11:
                        {
                            setSoftActions(SELECT_ACTION, CANCEL_ACTION);
                            break;
                        }
                        case 13:
                        {
                            // Unless coming from screen 14, the first press opens a prompt when
                            // trainingHintPending or skillHintPending is set, and the second press clears it and
                            // goes on.
                            if (skillReturnTarget != 14) {
                                if (showingPrompt) {
                                    showingPrompt = false;
                                } else {
                                    if (trainingHintPending || skillHintPending) {
                                        showingPrompt = true;
                                        setSoftActions(NO_ACTION, CONFIRM_ACTION);
                                        break;
                                    }
                                }
                            }

                            if (gameMode != 1) {
                                horizontalShakeTimer = 0;
                                verticalShakeTimer = 0;
                            }

                            clearSelection();

                            // Put the player unit (slot 0) back at the saved position and facing,
                            // and reset its state, frame and timer.
                            posX[0] = savedX;
                            posY[0] = savedY;
                            unitFacing[0] = savedFacing;
                            unitState[0] = 10;
                            actorFrame[0] = 0;
                            unitTimer[0] = 0;

                            clearEntity(59);

                            // With playerProgress[3] above zero, go to screen 10 first instead of saving
                            // and returning.
                            if ((playerProgress[3] > 0) && (skillReturnTarget != 14)) {
                                setState(-1, 10);
                                break;
                            }

                            saveGame();

                            setState(-1, skillReturnTarget);
                            break;
                        }
                        case 14:
                        {
                            // After this, cancel and the last entry on screen 14 go straight to
                            // menu 12 with no prompt.
                            trainingHintPending = false;

                            saveGame();

                            setState(-1, 12);
                            break;
                        }
                    }
                }
            }

            if (action == LOAD_ACTION) {
                switch (screenState) {
                    case 9:
                    {
                        levelUpPopup[0] = 0;

                        resetGame();
                        initStage();

                        setState(0, 3);
                        break;
                    }
                    case 29:
                    {
                        scratch[4] = 26;

                        setState(-1, 20);
                        break;
                    }
                }
            }

            if (action == SKIP_ACTION) {
                switch (screenState) {
                    case 9:
                    {
                        // Back to the screen that opened 9, recorded in confirmReturnTarget by screen 7.
                        setState(-1, confirmReturnTarget);
                        break;
                    }
                    case 29:
                    {
                        setState(0, 3);
                        break;
                    }
                }
            }

            if (action == TALK_ACTION) {
                // Each call shows the next dialog page. Chapter 0 has one page and chapters 1 to 5
                // have two; the last page sets the right soft key to end the dialog.
                dialogStep++;

                if (currentChapter == 0) {
                    if (dialogStep == 1) {
                        sceneLineCount = wrapText("前面是哪里来的蟊贼， 尝尝你关爷爷的厉害。 &", false, getWidth() - 14);

                        setSoftActions(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (currentChapter == 1) {
                    if (dialogStep == 1) {
                        sceneLineCount = wrapText("肚子饿了，先看看前面 有没有什么东西可以打 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        sceneLineCount = wrapText("点一下。嗯？小贼！还 敢前来送死，吃我一拳！ &", false, getWidth() - 14);

                        setSoftActions(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (currentChapter == 2) {
                    if (dialogStep == 1) {
                        sceneLineCount = wrapText("此厉害看来往下可不能 大意了。 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        sceneLineCount = wrapText("啊！敌兵追来了！ &", false, getWidth() - 14);

                        setSoftActions(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (currentChapter == 3) {
                    if (dialogStep == 1) {
                        sceneLineCount = wrapText("就是城下了。这个地方 屯兵众多，看来无法智 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        sceneLineCount = wrapText("取就只有强攻了！ &", false, getWidth() - 14);

                        setSoftActions(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (currentChapter == 4) {
                    if (dialogStep == 1) {
                        sceneLineCount = wrapText("要伏击我！哈哈哈哈！ 今天关爷爷我就要灭光 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        sceneLineCount = wrapText("你们。 &", false, getWidth() - 14);

                        setSoftActions(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (currentChapter == 5) {
                    if (dialogStep == 1) {
                        sceneLineCount = wrapText("激战，不管怎样我要先 杀光这群小贼，好向我 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        sceneLineCount = wrapText("家主公复命。 &", false, getWidth() - 14);

                        setSoftActions(NO_ACTION, DIALOG_END_ACTION);
                    }
                }

                // wrapText leaves its result in wrappedText, so the copy must come after the call.
                // For chapters with no text, the previous wrapped text is copied again.
                sceneText = wrappedText;
            }

            if (action == DIALOG_END_ACTION) {
                if (currentChapter == 0) {
                    // Put dialogStep at the chapter's last page, so fire on screen 22 no longer
                    // tries to turn pages.
                    dialogStep = 1;
                } else if (currentChapter >= 1) {
                    dialogStep = 2;
                }

                exitStage(true);
            }

            if (action == ADVANCE_ACTION) {
                if (screenState == 28) {
                    setState(-1, 29);
                    return;
                }

                // The chapter moves on only when scratch[0] is above 5. After chapter 5 comes
                // the sentinel 999, not 6.
                if ((screenState == 27) && (scratch[0] > 5)) {
                    if (currentChapter < 5) {
                        currentChapter++;
                    } else {
                        currentChapter = 999;
                        battleWon = false;
                    }

                    scratch[4] = 26;

                    if (currentChapter == 999) {
                        scratch[6] -= 10;
                    }

                    setState(-1, 20);
                }
            }
        }
    }

    /**
     * Any key moves on from states 0 and 1. From state 3 upward, keys are mapped to actions and
     * sent to the current screen.
     */
    protected void keyPressed(int keyCode) {
        if (screenState == 0) {
            setState(-1, 1);

            repaint();

            return;
        }

        if (screenState == 1) {
            loadProgress = 0;

            setState(0, 2);

            repaint();

            return;
        }

        if (screenState >= 3) {

            /* 映射键值 */

            int action = keyCode;

            // Digit keys 2, 8, 4, 6 and 5 and the game actions are mapped to the MIDP Canvas codes
            // UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5 and FIRE = 8. Other keys keep their raw code,
            // for example 42 for '*' and 35 for '#'.
            if ((keyCode == 50) || (getGameAction(keyCode) == 1)) {
                action = 1;  // 上
            }

            if ((keyCode == 56) || (getGameAction(keyCode) == 6)) {
                action = 6;  // 下
            }

            if ((keyCode == 52) || (getGameAction(keyCode) == 2)) {
                action = 2;  // 左
            }

            if ((keyCode == 54) || (getGameAction(keyCode) == 5)) {
                action = 5;  // 右
            }

            if ((keyCode == 53) || (getGameAction(keyCode) == 8)) {
                action = 8;
            }

            /* 左软键 */

            if (keyCode == -6)
            {
                // Soft keys are checked before the prompt test, so an open prompt can still be
                // answered with them.
                handleCommand(leftSoftAction, this);
                return;
            }

            /* 右软键 */

            if (keyCode == -7)
            {
                handleCommand(rightSoftAction, this);
                return;
            }

            // While a prompt is shown, every key except the soft keys is ignored.
            if (this.showingPrompt) {
                return;
            }

            if (screenState == 23) {
                // Screen 23 receives every key unfiltered and keeps the last one in this.keyCode.
                this.keyCode = action;

                handleKey(this.keyCode);

                return;
            }

            switch (screenState) {
                case 3:
                {
                    if (action == 8) {
                        handleCommand(MODE_ACTION, this);
                        return;
                    }

                    break;
                }
                case 4:
                {
                    if (action == 1) {
                        /* 上键，上一项 */
                        this.menuCursor = ((byte)((6 + this.menuCursor - 1) % 6));
                        this.animFrame = 0;
                        playSound(1);
                        return;
                    }

                    if (action == 6) {
                        /* 下键，下一项 */
                        this.menuCursor = ((byte)((this.menuCursor + 1) % 6));
                        this.animFrame = 0;
                        playSound(1);
                        return;
                    }

                    if (action == 8) {
                        handleCommand(SELECT_ACTION, this);
                        return;
                    }

                    break;
                }
                case 5:
                {
                    switch (action) {
                        case 2:
                        case 42:
                        {
                            // helpPage stays in 0..3 and does not wrap. '*' and '#' work the same
                            // as left and right.
                            if (this.helpPage > 0) {
                                this.helpPage = ((byte)(this.helpPage - 1));
                            }
                            break;
                        }
                        case 5:
                        case 35:
                        {
                            if (this.helpPage < 3) {
                                this.helpPage = ((byte)(this.helpPage + 1));
                            }
                            break;
                        }
                        case 8:
                        {
                            setState(-1, returnTarget);
                            break;
                        }
                    }

                    return;
                }
                case 6:
                {
                    if (action == 8) {
                        handleCommand(CONFIRM_ACTION, this);
                        return;
                    }

                    break;
                }
                case 7:
                {
                    switch (action) {
                        case 1:
                        {
                            // optionsCursor wraps over three rows: 0 sets optionValues[0], 1 toggles
                            // optionValues[1], 2 opens screen 9.
                            this.optionsCursor = ((byte)((this.optionsCursor + 3 - 1) % 3));
                            playSound(1);
                            return;
                        }
                        case 6:
                        {
                            this.optionsCursor = ((byte)((this.optionsCursor + 1) % 3));
                            playSound(1);
                            return;
                        }
                        case 2:
                        case 5:
                        case 8:
                        case 35:
                        case 42:
                        {
                            if (this.optionsCursor == 0) {
                                if ((action == 2) || (action == 42)) {
                                    // optionValues[0] is held in 0..5. Screen 7's confirm turns it
                                    // into frameDelay.
                                    if (this.optionValues[0] > 0) {
                                        this.optionValues[0] -= 1;
                                    }
                                } else if (this.optionValues[0] < 5) {
                                    this.optionValues[0] += 1;
                                }

                                break;
                            }
                            if (this.optionsCursor == 1) {
                                // Toggles optionValues[1] between 0 and 1 and stops sound playing
                                // when it turns 0.
                                this.optionValues[1] = 1 - this.optionValues[1];

                                if (this.optionValues[1] == 0) {
                                    stopSound();
                                }

                                break;
                            }

                            if (this.optionsCursor != 2) {
                                break;
                            }

                            this.confirmReturnTarget = this.screenState;

                            setState(-1, 9);

                            break;
                        }
                    }

                    return;
                }
                case 8:
                {
                    if (action == 8) {
                        setState(-1, returnTarget);
                        return;
                    }

                    break;
                }
                case 10:
                {
                    handleSkillPanelAction(action);

                    return;
                }
                case 11:
                {
                    switch (action) {
                        case 1:
                        {
                            // skillCursor wraps over 0..5: up from 0 gives 5, down from 5 gives 0.
                            this.skillCursor -= 1;
                            if (this.skillCursor < 0) {
                                this.skillCursor = 5;
                            }

                            playSound(1);

                            return;
                        }
                        case 6:
                        {
                            this.skillCursor += 1;
                            if (this.skillCursor > 5) {
                                this.skillCursor = 0;
                            }

                            playSound(1);

                            return;
                        }
                        case 8:
                        {
                            handleCommand(SELECT_ACTION, this);
                            break;
                        }
                    }

                    return;
                }
                case 12:
                {
                    if (action == 1) {
                        /* 上键，上一项 */
                        this.modeSelection = ((byte)((2 + this.modeSelection - 1) % 2));
                        this.animFrame = 0;
                        playSound(1);
                        return;
                    }

                    if (action == 6) {
                        /* 下键，下一项 */
                        this.modeSelection = ((byte)((this.modeSelection + 1) % 2));
                        this.animFrame = 0;
                        playSound(1);
                        return;
                    }

                    if (action == 8) {
                        handleCommand(SELECT_ACTION, this);
                        return;
                    }

                    break;
                }
                case 13:
                {
                    handleKey(action);

                    return;
                }
                case 14:
                {
                    switch (action) {
                        case 1:
                        {
                            /* 上键，上一项 */
                            this.trainingSkill -= 1;
                            if (this.trainingSkill < 0) {
                                this.trainingSkill = 4;
                            }

                            playSound(1);

                            return;
                        }
                        case 6:
                        {
                            /* 下键，下一项 */
                            this.trainingSkill += 1;
                            if (this.trainingSkill > 4) {
                                this.trainingSkill = 0;
                            }

                            playSound(1);

                            return;
                        }
                        case 8:
                        {
                            handleCommand(SELECT_ACTION, this);
                            break;
                        }
                    }

                    return;
                }
                case 19:
                {
                    // Every key, whatever it is, scrolls the rows started at getHeight() - 16.
                    this.scratch[1] -= 20;

                    return;
                }
                case 20:
                {
                    if (action == 8) {
                        if (currentChapter == 999) {
                            // In the last chapter, fire scrolls scratch[6] by 30 and stops at
                            // getHeight() / 2 - 233. For a 208-pixel screen, that floor is 104 -
                            // 233 = -129.
                            this.scratch[6] -= 30;

                            if (scratch[6] < getHeight() / 2 - 233) {
                                scratch[6] = getHeight() / 2 - 233;
                                return;
                            }
                        } else {
                            handleCommand(SELECT_ACTION, this);

                            return;
                        }
                    }

                    break;
                }
                case 22:
                {
                    if (action == 8) {
                        // Fire turns dialog pages until dialogStep reaches the chapter's last page
                        // (1 for chapter 0, 2 for chapters 1 to 5), then ends the dialog.
                        if ((currentChapter == 0) && (dialogStep < 1)) {
                            handleCommand(TALK_ACTION, this);
                            return;
                        }

                        if ((currentChapter >= 1) && (currentChapter < 6) && (dialogStep < 2)) {
                            handleCommand(TALK_ACTION, this);
                            return;
                        }

                        handleCommand(DIALOG_END_ACTION, this);

                        return;
                    }

                    break;
                }
                case 27:
                {
                    if (action == 8) {
                        handleCommand(ADVANCE_ACTION, this);
                    }

                    // Screen 27 takes no other key; it returns here instead of falling through to
                    // the switch end.
                    return;
                }
                case 28:
                {
                    if (action == 8) {
                        handleCommand(ADVANCE_ACTION, this);
                        return;
                    }

                    break;
                }
                case 29:
                {
                    if (action == 8) {
                        handleCommand(LOAD_ACTION, this);
                        return;
                    }

                    break;
                }
                case 100:
                {
                    if (action == 1) {
                        /* 上键，上一项 */
                        this.exitCursor = ((byte)((6 + this.exitCursor - 1) % 6));
                        this.animFrame = 0;
                        playSound(1);
                        return;
                    }

                    if (action == 6) {
                        /* 下键，下一项 */
                        this.exitCursor = ((byte)((this.exitCursor + 1) % 6));
                        this.animFrame = 0;
                        playSound(1);
                        return;
                    }

                    if (action == 8) {
                        handleCommand(SELECT_ACTION, this);
                        return;
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        // inputMode is set to 3 while a key repeats and to 2 when it is released.
        this.inputMode = 3;
    }

    protected void keyReleased(int keyCode) {
        this.inputMode = 2;
    }
  
  private void handleKey(int key)
  {
    int armored = 0;
    if ((this.trainingSkill == 2) || (this.trainingSkill == 3)) {
      armored = 1;
    }
    // Input is ignored while the player is in state 82, 70 or 22.
    if ((this.unitState[0] != 82) && (this.unitState[0] != 70) && (this.unitState[0] != 22))
    {
      if (this.screenState == 23)
      {
        // '#' key
        if ((key == 35) && (this.inputMode != 3))
        {
          this.skillReturnTarget = this.screenState;
          setState(-1, 11);
        }
        // '*' key
        if ((key == 42) && (this.inputMode != 3))
        {
          this.skillReturnTarget = this.screenState;
          setState(-1, 6);
        }
      }
      switch (key)
      {
      // The first and third branches set the same pose. Either needs screen 13 or a charge in
      // skillLevels[5]. Key 6 mirrors this with skillLevels[3].
      case 1: 
        if (((this.unitState[0] == 52) || (this.unitState[0] == 53)) && ((this.screenState == 13) || (this.skillLevels[5] > 0)))
        {
          this.unitState[0] = 54;
          this.unitTimer[0] = 5;
          this.actorFrame[0] = 1;
          this.actorFlag[0] = 4;
        }
        else if ((this.moveDirection[0] == 3) && (this.inputMode == 3))
        {
          this.moveDirection[0] = 3;
          this.unitState[0] = 12;
          this.unitTimer[0] = 4;
        }
        else if ((this.unitState[0] == 21) && ((this.screenState == 13) || (this.skillLevels[5] > 0)))
        {
          this.unitState[0] = 54;
          this.unitTimer[0] = 5;
          this.actorFrame[0] = 1;
          this.actorFlag[0] = 4;
        }
        else
        {
          if (this.selectedUnit < 0) {
            this.unitState[0] = 12;
          } else {
            this.unitState[0] = 13;
          }
          this.unitTimer[0] = 4;
          this.moveDirection[0] = 3;
        }
        return;
      case 2: 
        // Pressing against the current facing only turns the player. A second press while in state
        // 12 the same way moves to state 20.
        if (this.unitFacing[0] == 1)
        {
          this.unitFacing[0] = 2;
        }
        else if ((this.unitFacing[0] == 2) && (this.inputMode == 3))
        {
          this.unitFacing[0] = 2;
          this.moveDirection[0] = 2;
          this.unitState[0] = 12;
          this.unitTimer[0] = 4;
        }
        else if ((this.unitState[0] == 12) && (this.moveDirection[0] == 2))
        {
          this.unitState[0] = 20;
          this.unitTimer[0] = 10;
        }
        else
        {
          resetPlayerState();
          this.unitFacing[0] = 2;
          this.moveDirection[0] = 2;
        }
        return;
      case 5: 
        // On screen 13 an armored player cannot use this key.
        if ((this.screenState == 13) && (armored != 0)) {
          break;
        }
        if (this.unitFacing[0] == 2)
        {
          this.unitFacing[0] = 1;
        }
        else if ((this.unitFacing[0] == 1) && (this.inputMode == 3))
        {
          this.unitFacing[0] = 1;
          this.moveDirection[0] = 1;
          this.unitState[0] = 12;
          this.unitTimer[0] = 4;
        }
        else if ((this.unitState[0] == 12) && (this.moveDirection[0] == 1))
        {
          this.unitState[0] = 20;
          this.unitTimer[0] = 10;
        }
        else
        {
          resetPlayerState();
          this.unitFacing[0] = 1;
          this.moveDirection[0] = 1;
        }
        return;
      case 6: 
        if (((this.unitState[0] == 52) || (this.unitState[0] == 54)) && ((this.screenState == 13) || (this.skillLevels[3] > 0)))
        {
          this.unitState[0] = 53;
          this.unitTimer[0] = 5;
          this.actorFrame[0] = 6;
        }
        else if ((this.moveDirection[0] == 4) && (this.inputMode == 3))
        {
          this.moveDirection[0] = 4;
          this.unitState[0] = 12;
          this.unitTimer[0] = 4;
        }
        else if ((this.unitState[0] == 21) && ((this.screenState == 13) || (this.skillLevels[3] > 0)))
        {
          this.unitState[0] = 53;
          this.unitTimer[0] = 5;
          this.actorFrame[0] = 6;
        }
        else
        {
          if (this.selectedUnit < 0) {
            this.unitState[0] = 12;
          } else {
            this.unitState[0] = 13;
          }
          this.unitTimer[0] = 4;
          this.moveDirection[0] = 4;
        }
        return;
      case 8: 
        if (this.actorFrame[0] != 5) {
          if (this.screenState == 23)
          {
            if ((this.unitState[0] >= 10) && (this.unitState[0] <= 13)) {
              // Slots 1 to 40 are scanned for behaviour 2 within 10 px horizontally and 6 px
              // vertically. If several match, the last one found wins.
              for (int other = 1; other < 41; other++) {
                if ((this.posX[0] >= this.posX[other] - 10) && (this.posX[0] <= this.posX[other] + 10) && (this.posY[0] >= this.posY[other] - 6) && (this.posY[0] <= this.posY[other] + 6) && (this.actorBehavior[other] == 2))
                {
                  this.nearTarget = true;
                  this.powerupIndex = ((byte)other);
                }
              }
            }
            // powerupIndex and nearTarget stay set from earlier presses, so the distance to that
            // slot is checked again before the pickup state is entered.
            if ((this.unitState[0] >= 10) && (this.unitState[0] <= 13) && (this.powerupIndex > 0) && (this.nearTarget) && (this.posX[0] >= this.posX[this.powerupIndex] - 10) && (this.posX[0] <= this.posX[this.powerupIndex] + 10) && (this.posY[0] >= this.posY[this.powerupIndex] - 6) && (this.posY[0] <= this.posY[this.powerupIndex] + 6))
            {
              this.unitState[0] = 48;
              this.unitTimer[0] = 2;
              return;
            }
            updateCommandState();
          }
          else
          {
            updateCommandState();
            // Slot 59 is triggered only when it is not already in state 60.
            if ((armored != 0) && (this.unitFacing[0] == 2) && (this.unitState[59] != 60))
            {
              if (this.unitState[0] == 21) {
                this.unitState[59] = 61;
              } else {
                this.unitState[59] = 60;
              }
              this.unitTimer[59] = randomRange(7, 12);
            }
          }
        }
        break;
      case 49: 
      case 51: 
        if (this.actorFrame[0] != 5)
        {
          // Keys 49 and 51 act the same. On screen 13 with gameMode not 1 they cost nothing.
          // On screen 23 they cost playerStats[1]: 100 with a selected unit, or 400 for state 70. For
          // example, 450 with a unit selected leaves 350.
          if ((((this.gameMode != 1) && (this.screenState == 13)) || ((this.screenState == 23) && (this.playerStats[1] >= 100))) && (this.selectedUnit > -1))
          {
            if (this.screenState == 23) {
              this.playerStats[1] -= 100;
            }
            // A selected unit always ends the handling here, so state 70 is reached only with no
            // selection.
            break;
          }
          if ((((this.gameMode != 1) && (this.screenState == 13)) || ((this.screenState == 23) && (this.playerStats[1] >= 400))) && (this.unitAltitude[0] <= 0))
          {
            if (this.screenState == 23) {
              this.playerStats[1] -= 400;
            }
            this.unitState[0] = 70;
            this.unitTimer[0] = 20;
            this.actorFlag[0] = 0;
            return;
          }
        }
        break;
      default: 
        break;
      }
    }
  }
  
  private void handleSkillPanelAction(int action)
  {
    switch (action)
    {
    case 8: 
      if (this.playerProgress[3] > 0)
      {
        // skillMenuSlots turns skillCursor 0 to 4 into skill slots 3, 4, 5, 1, 2. Points are only
        // spent while that slot is below 10.
        if ((this.skillCursor < 5) && (this.skillLevels[skillMenuSlots[this.skillCursor]] < 10))
        {
          this.playerProgress[3] -= 1;
          this.demoSkillSlot = skillMenuSlots[this.skillCursor];
          // demoSkillSlot is set only when the slot is 3 to 7 and had no points before this one.
          // So it marks the first point in slots 3, 4 or 5, which paint case 10 then acts on.
          if ((this.demoSkillSlot < 3) || (this.demoSkillSlot > 7) || (this.skillLevels[skillMenuSlots[this.skillCursor]] > 0)) {
            this.demoSkillSlot = 0;
          }
          if (this.skillLevels[skillMenuSlots[this.skillCursor]] < this.skillLevelCaps[skillMenuSlots[this.skillCursor]]) {
            this.skillLevels[skillMenuSlots[this.skillCursor]] += 1;
          }
          if (skillMenuSlots[this.skillCursor] == 1)
          {
            // Slot 1 adds 100 health, capped at playerStats[0]. For example, 250 with a cap of 300
            // gives 300. Slot 2 does the same for playerStats[1], capped at playerStats[2].
            this.unitHealth[0] += 100;
            if (this.unitHealth[0] > this.playerStats[0]) {
              this.unitHealth[0] = this.playerStats[0];
            }
          }
          else if (skillMenuSlots[this.skillCursor] == 2)
          {
            this.playerStats[1] += 100;
            if (this.playerStats[1] > this.playerStats[2]) {
              this.playerStats[1] = this.playerStats[2];
            }
          }
          recomputePlayerDamage();
        }
        else if (this.skillCursor == 5)
        {
          if (this.unitHealth[0] < this.playerStats[0])
          {
            this.playerProgress[3] -= 1;
            this.unitHealth[0] = this.playerStats[0];
            this.demoSkillSlot = 37;
          }
        }
        else if ((this.skillCursor == 6) && (this.playerStats[1] < this.playerStats[2]))
        {
          this.playerProgress[3] -= 1;
          this.playerStats[1] = this.playerStats[2];
          this.demoSkillSlot = 38;
        }
      }
      else if (!this.showingPrompt)
      {
        this.showingPrompt = true;
        setSoftActions(this.NO_ACTION, this.CONFIRM_ACTION);
      }
      // This runs whether or not a point was spent.
      updatePlayerStats();
      break;
    default: 
      break;
    }
  }
  
  public void run()
  {
    try
    {
      this.monternetImage = Image.createImage("/monternet.png");
      this.backgroundImage = Image.createImage("/bbox50.png");
      this.sloganImage = Image.createImage("/slogan.png");
      this.brandImage = Image.createImage("/raymobile.png");
      setState(-1, 0);
      resetTimer();
      while (true)
      {
        if (this.transitioning) {
          continue;
        }
        if (this.hidden)
        {
          Thread.sleep(200L);
          continue;
        }
        this.animFrame += 1;
        // animFrame wraps after 1000 and restarts at 0.
        if (this.animFrame > 1000) {
          this.animFrame = 0;
        }
        // Each tick waits frameDelay + 10 ms, so frameDelay sets the game speed.
        Thread.sleep(this.frameDelay + 10);
        switch (this.screenState)
        {
        case 0: 
          if (getElapsedTime() > 4000L)
          {
            setState(-1, 1);
            resetTimer();
          }
          break;
        case 1: 
          if (getElapsedTime() > 2000L)
          {
            this.loadProgress = 0;
            setState(0, 2);
          }
          break;
        case 2: 
          this.skillLevels[7] = 1;
          this.skillLevels[6] = 0;
          for (this.skillLevels[7] = 1; this.skillLevels[7] < 8; this.skillLevels[7] += 1) {
            this.skillLevels[6] += this.skillLevels[this.skillLevels[7]];
          }
          loadGame();
          loadResources();
          break;
        case 13: 
          Thread.sleep(10L);
          updateGame();
          break;
        case 20: 
          if (this.currentChapter == 999)
          {
            if (this.scratch[3] + 300 > getHeight() - 16 - 30)
            {
              Thread.sleep(100L);
            }
            else
            {
              Thread.sleep(1000L);
              this.scratch[6] = (getHeight() / 2 - 233);
              this.scratch[4] = 0;
            }
          }
          break;
        case 21: 
          loadImageSet(1);
          break;
        case 23: 
          // In input mode 3 the last key code is replayed on every tick, so a held key keeps
          // acting.
          if (this.inputMode == 3) {
            handleKey(this.keyCode);
          }
          this.buttonState[0] = 1;
          this.buttonState[1] = 1;
          updateGame();
          if (this.stageCleared)
          {
            this.unitState[0] = 54;
            this.unitTimer[0] = 5;
            this.actorFrame[0] = 1;
            this.actorFlag[0] = 4;
            setState(-1, 26);
          }
          break;
        case 24: 
          this.screenState = this.prevScreenState;
          break;
        // State 25 goes to 24 and then to prevScreenState, which takes two ticks.
        case 25: 
          this.screenState = 24;
          break;
        case 26: 
          // Elapsed time is added in only after the player's timer runs down. Above 3600, one unit
          // is carried into timeCounters[8]. For example, 3500 + 200 leaves 100 and adds one.
          if (this.unitTimer[0] <= 1)
          {
            this.timeCounters[7] += this.timeCounters[0];
            if (this.timeCounters[7] > 3600)
            {
              this.timeCounters[8] += 1;
              this.timeCounters[7] -= 3600;
            }
            this.timeCounters[0] = 0;
            this.actorCooldown[0] = 0;
            setState(-1, 27);
          }
          else
          {
            updateGame();
          }
          break;
        default: 
          break;
        }
        if (this.comboCounters[8] > 0) {
          this.comboCounters[8] -= 1;
        }
        // comboCounters[0] drops every tick. Once it is below 1, comboCounters[1] and [8] are
        // cleared.
        this.comboCounters[0] -= 1;
        if (this.comboCounters[0] < 1)
        {
          this.comboCounters[1] = 0;
          this.comboCounters[8] = 0;
        }
        this.comboCounters[2] = 1;
        // The camera follows only in states 23 to 25. Level bounds are in 16 px units.
        if ((this.screenState >= 23) && (this.screenState < 26))
        {
          if (this.scrollX >= levelBounds[this.currentChapter][(this.sectionIndex + 1)] * 16) {
            this.leftBound = (levelBounds[this.currentChapter][(this.sectionIndex + 1)] * 16);
          }
          if ((this.scrollX > this.leftBound) && (this.scrollX < this.maxScrollX) && (this.battleStarted))
          {
            // Scrolling is 2 px per tick. It starts when the player is within a third of the width
            // plus 16 of the left edge, or beyond two thirds minus 16. On a 176 px screen those
            // limits are 74 and 101.
            if (this.posX[0] - this.scrollX < getWidth() / 3 + 16) {
              this.scrollX -= 2;
            } else if (this.posX[0] - this.scrollX > (getWidth() << 1) / 3 - 16) {
              this.scrollX += 2;
            }
          }
        }
        repaint();
      }
    }
    catch (Exception e) {}
  }
  
  protected void paint(Graphics g)
  {
    if (this.transitioning) {
      return;
    }
    int hintIndex = 0;
    try
    {
      if (this.showingPrompt)
      {
        // The hint text is built only while hintText is empty. After that the wrapped lines are
        // reused on every repaint.
        if (this.hintText.equals(""))
        {
          // hintIndex picks the hint. On screen 13 the first prompt shows hint 1 and clears
          // skillHintPending; later prompts show hint 3.
          switch (this.screenState)
          {
          case 10: 
            hintIndex = 2;
            break;
          case 11: 
            this.skillHintPending = false;
            hintIndex = 1;
            break;
          case 13: 
            if (this.skillHintPending)
            {
              this.skillHintPending = false;
              hintIndex = 1;
            }
            else
            {
              this.trainingHintPending = false;
              hintIndex = 3;
            }
            break;
          case 14: 
            hintIndex = 3;
            break;
          default: 
            break;
          }
          // hint messages, separated by '&'
          String helpText = "\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165\u5173\u7fbd \u72b6\u6001\u83dc\u5355\uff0c\u8bf7\u70b9\u51fb*\u952e &\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165\u5173\u7fbd \u6280\u80fd\u83dc\u5355\uff0c\u8bf7\u70b9\u51fb#\u952e &\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff0c\u8bf7\u7ee7\u7eed \u52aa\u529b\u5347\u7ea7\uff0c\u4ee5\u83b7\u5f97\u66f4\u591a \u7684\u6280\u80fd\u70b9\u6570 &\u60a8\u5b8c\u6210\u8bad\u7ec3\u6a21\u5f0f\u4e86\u4e48\uff1f \u5982\u679c\u60a8\u9700\u8981\u8fdb\u884c\u66f4\u591a\u7684 \u8bad\u7ec3\uff0c\u8bf7\u6309\u7167\u987a\u5e8f\u4ece\u4e3b \u83dc\u5355\u4e2d\u9009\u62e9\u201c\u5f00\u59cb\u201d\uff0d \u201c\u8bad\u7ec3\u6a21\u5f0f\u201d &";
          int pos = -1;
          // This skips hintIndex '&' separators. With hintIndex 0, pos stays -1 and the first hint
          // is taken.
          for (int k = 0; k < hintIndex; k++) {
            pos = helpText.indexOf("&", pos + 1);
          }
          StringBuffer sb = new StringBuffer();
          // Every hint, the last included, ends in '&', so indices 0 to 3 always find a
          // terminator. The '&' is appended again for wrapText.
          sb.append(helpText.substring(pos + 1, helpText.indexOf("&", pos + 1))).append("&");
          this.hintLineCount = wrapText(sb.toString(), true, getWidth() - 14);
          this.hintText = this.wrappedText;
        }
        drawBackground(g);
        drawButton(g, "\u63d0\u793a", 6);
        drawTextLines(g, this.hintText, this.hintLineCount, 28, 40, 18, 20);
        drawSoftKeys(g);
        return;
      }
      switch (this.screenState)
      {
      case 0: 
        drawSplash(g);
        break;
      case 1: 
        drawMenuBackground(g);
        break;
      case 2: 
        drawLoading(g);
        break;
      case 3: 
        drawTitle(g);
        break;
      case 4: 
      case 11: 
      case 12: 
      case 14: 
      case 100: 
        drawMenu(g);
        break;
      case 5: 
        drawHelp(g);
        break;
      case 6: 
        drawStatsPanel(g);
        break;
      case 7: 
        drawOptions(g);
        break;
      case 8: 
        drawAbout(g);
        break;
      case 9: 
        drawBackground(g);
        drawButton(g, "\u63d0\u793a", 6);
        drawTextLines(g, this.confirmText, this.confirmLineCount, 28, 40, 18, 20);
        break;
      case 10: 
        drawSkillPanel(g);
        // This case changes game state from inside paint, not only drawing.
        if ((this.demoSkillSlot <= 0) || (this.skillCursor >= 5)) {
          break;
        }
        // demoSkillSlot comes only from slots 3 to 5, which are skillCursor 0 to 2, so
        // trainingSkill ends up 1 to 3. Skills 2 and 3 count as armored in handleKey.
        this.trainingSkill = ((byte)(this.skillCursor + 1));
        if (this.selectedUnit > -1)
        {
          this.unitState[this.selectedUnit] = 42;
          this.unitTimer[this.selectedUnit] = 15;
          this.selectedUnit = -1;
        }
        // The player's position and facing are saved before slot 0 is reset and slot 59 is set up.
        // Clearing demoSkillSlot at the end means this runs on one paint only.
        this.savedX = this.posX[0];
        this.savedY = this.posY[0];
        this.savedFacing = this.unitFacing[0];
        this.unitState[0] = 10;
        this.actorFrame[0] = 0;
        this.unitTimer[0] = 0;
        this.unitFacing[0] = 2;
        this.unitType[59] = 31;
        this.actorFrame[59] = 1;
        this.unitState[59] = 12;
        setState(-1, 13);
        this.demoSkillSlot = 0;
        
        break;
      case 13: 
        drawSkillInfo(g);
        break;
      case 19: 
        drawStory(g);
        break;
      case 21: 
        drawStageLoading(g);
        break;
      case 20: 
        drawChapterOrCredits(g);
        break;
      case 22: 
        drawDialogPanel(g);
        break;
      case 23: 
        drawFrame(g);
        break;
      case 26: 
        drawGameState(g);
        break;
      case 27: 
        drawGameState(g);
        this.scratch[0] += 1;
        this.scratch[8] = (getHeight() / 2 + randomRange(-3, 4));
        // scratch[8] jitters by randomRange(-3, 4) on every repaint, which shakes the text.
        drawOutlinedText(g, "\u606d\u559c\u8fc7\u5173", getWidth() / 2, this.scratch[8] - 27 + 2, Font.getFont(0, 0, 16), 16767744, 17);
        break;
      case 28: 
        this.scratch[8] = (getHeight() / 2 + randomRange(-3, 4));
        drawFrame(g);
        drawOutlinedText(g, "\u6218\u6b7b\u6c99\u573a", getWidth() / 2, this.scratch[8] - 20 + 2, Font.getFont(0, 0, 16), 16767744, 17);
        break;
      case 29: 
        drawContinuePrompt(g);
        break;
      default: 
        break;
      }
      // The prompt branch above draws its own soft keys. Here they are skipped for states below 3
      // and for 23 to 25.
      if ((this.screenState >= 3) && (this.screenState != 23) && (this.screenState != 24) && (this.screenState != 25)) {
        drawSoftKeys(g);
      }
    }
    catch (Exception e) {}
  }
  
  private void drawSplash(Graphics g)
  {
    int logoWidth = 120;
    int padding = 20;
    
    clearScreen(g, 16777215);
    // Once logoScroll reaches (width + 120) / 2, the clip already spans the full width and monternetImage
    // is drawn as well.
    if (this.logoScroll >= (getWidth() + logoWidth) / 2) {
      g.drawImage(this.monternetImage, getWidth() / 2, getHeight() / 2 - this.monternetImage.getHeight() / 2 - 10, 17);
    }
    // The clip widens by logoSpeed each frame, uncovering sloganImage from left to right. 17 is
    // HCENTER | TOP.
    g.setClip(0, 0, (getWidth() - logoWidth) / 2 + this.logoScroll, getHeight() / 2 + 30 + padding);
    this.logoScroll += this.logoSpeed;
    g.drawImage(this.sloganImage, getWidth() / 2, getHeight() / 2 + 30, 17);
    // The full clip is restored so later drawing is not cut off.
    g.setClip(0, 0, getWidth(), getHeight());
  }
  
  private void drawMenuBackground(Graphics g)
  {
    clearScreen(g, 16777215);
    g.drawImage(this.backgroundImage, 0, 0, 20);
    g.drawImage(this.brandImage, getWidth() / 2, getHeight() / 2 + 8, 3);
  }
  
  private void drawLoading(Graphics g)
  {
    drawMenuBackground(g);
    // The bar is hidden until loadProgress reaches 6.
    if (this.loadProgress < 6) {
      return;
    }
    int maxWidth = getWidth() - 32;
    // Progress 73 fills the bar. For example, width 176 gives maxWidth 144, and progress 36 fills
    // 144 * 36 / 73 = 71 px.
    int filledWidth = maxWidth * this.loadProgress / 73;
    if (filledWidth > maxWidth) {
      filledWidth = maxWidth;
    }
    int bottom = 20;
    this.barX = ((getWidth() - maxWidth) / 2);
    g.setColor(9962496);
    // The outline is maxWidth + 1 wide so that a fill of up to maxWidth, starting at barX + 1,
    // fits inside it.
    g.fillRect(this.barX, getHeight() - bottom, maxWidth + 1, 8);
    g.setColor(0);
    g.drawRect(this.barX, getHeight() - bottom, maxWidth + 1, 8);
    g.setColor(16750848);
    g.fillRect(this.barX + 1, getHeight() - (bottom - 1), filledWidth, 7);
    drawOutlinedText(g, "\u8f7d\u5165\u4e2d...", getWidth() / 2, getHeight() - 20 - 20, Font.getFont(0, 0, 8), 16750848, 17);
  }
  
  private void drawTitle(Graphics g)
  {
    drawBackground(g);
    g.drawImage(this.titleImage, getWidth() / 2, getHeight() / 2, 3);
  }

    // Drawing code for the background, the title button and the menu, help and options screens.
    // drawPanel, drawSpriteClipped, drawOutlinedText and randomRange are declared elsewhere in the class.

    /**
     * Draws an 80x18 panel centred across the screen with white text 2 px below its top; anchor 17
     * is HCENTER|TOP.
     */
    private void drawButton(Graphics g, String text, int y)
    {
        drawPanel(g, (getWidth() - 80) / 2, y, 80, 18);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(16777215);
        g.drawString(text, getWidth() / 2, y + 2, 17);
    }

    private void drawBackground(Graphics g)
    {
        int ih = backgroundImages[1].getHeight();
        // Resets the clip to the full screen so the background is never cut by a clip left from
        // earlier drawing.
        g.setClip(0, 0, getWidth(), getHeight());
        // Fills 8 rows of 32x16 tiles upward from the bottom edge. Six columns cover 192 px,
        // whatever the screen width.
        for(int j = 0; j < 8; j++)
        {
            for(int i = 0; i < 6; i++)
                g.drawImage(effectImages[3], 0 + 32 * i, getHeight() - 16 * (j + 1), 20);
        }

        for(int i = 0; i < 6; i++)
            g.drawImage(backgroundImages[0], 0 + 32 * i, 0, 20);

        // The two halves of the sprite (83 and 84 px wide) swap sides every third frame, and each
        // gets randomRange(0, 1) of vertical jitter.
        if(animFrame % 3 == 0)
        {
            drawSpriteClipped(g, backgroundImages[1], getWidth() / 5 - 30, (getHeight() - ih) + randomRange(0, 1), 0, 0, 83, 40);
            drawSpriteClipped(g, backgroundImages[1], getWidth() * 3 / 5, (getHeight() - ih) + randomRange(0, 1), 83, 0, 84, 40);
        } else
        {
            drawSpriteClipped(g, backgroundImages[1], getWidth() / 5 - 30, (getHeight() - ih) + randomRange(0, 1), 83, 0, 84, 40);
            drawSpriteClipped(g, backgroundImages[1], getWidth() * 3 / 5, (getHeight() - ih) + randomRange(0, 1), 0, 0, 83, 40);
        }
    }

    /**
     * Draws the menu chosen by screenState. Each screen keeps its cursor in its own field, so
     * switching screens keeps each position. count must not exceed the length of the label array
     * it reads.
     */
    private void drawMenu(Graphics g)
    {
        int ys = 0;
        String sh1 = "";
        String sb = "";
        byte cursorp = 0;
        // Six visible rows, or seven when there is no header button.
        byte ctshow = 6;
        String items = "";
        int count = 0;
        switch(screenState)
        {
        default:
            break;

        case 11: // '\013'
            cursorp = skillCursor;
            count = 6;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(skillPointItems[i]).append("&").toString();

            sh1 = "";
            // sb is never drawn. It only sets the panel width, so it must be at least as wide as
            // every item in its menu.
            sb = "浑元一击";
            break;

        case 100: // 'd'
            cursorp = exitCursor;
            count = 6;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(continueMenuLabels[i]).append("&").toString();

            sh1 = "";
            sb = "说明";
            break;

        case 4: // '\004'
            cursorp = menuCursor;
            count = 6;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(mainMenuItems[i]).append("&").toString();

            sh1 = "";
            sb = "说明";
            break;

        case 14: // '\016'
            cursorp = trainingSkill;
            count = 5;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(skillItems[i]).append("&").toString();

            sh1 = "";
            sb = "浑元一击";
            break;

        case 12: // '\f'
            cursorp = modeSelection;
            count = 2;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(modeItems[i]).append("&").toString();

            sh1 = "开始";
            sb = "战役模式";
            break;
        }
        // items holds "A&B&...&", with each label ending in '&'. j sits on the previous '&', so
        // after j++ the substring runs up to the next '&'. Example: "AB&CD&" gives "AB" (0..2),
        // then "CD" (3..5). A label that contains '&' would split in two.
        int j = -1;
        drawBackground(g);
        if(!sh1.equals(""))
        {
            // Centres a 34 px header plus 22 px rows within the height minus 16. Example: height
            // 208, count 2 gives (192 - 78) / 2 + 34 = 91, with the button at 57.
            panelY = (getHeight() - 16 - (34 + 22 * count)) / 2 + 34;
            if(panelY >= 0)
            {
                drawButton(g, sh1, panelY - 34);
            } else
            {
                // The menu does not fit. ys turns on clipping to ctshow rows and the blinking
                // scroll arrows.
                drawButton(g, sh1, 0);
                ys = 1;
                panelY = 4;
            }
        } else
        {
            ctshow++;
            // Example: height 208, count 6 gives (192 - 132) / 2 + 2 = 32.
            panelY = (getHeight() - 16 - 22 * count) / 2 + 2;
            if(panelY < 0)
            {
                ys = 1;
                panelY = 4;
            }
        }
        byte cta = 0;
        int h1 = 18;
        int w1 = Font.getFont(0, 0, 8).stringWidth(sb) + 34;
        rowHeight = h1 + 4;
        byte pos = 0;
        // Scrolls up so the cursor row stays within the first ctshow rows. The byte cast wraps
        // once the offset exceeds 127, which is more than five 22 px rows.
        if(cursorp >= ctshow)
            pos = (byte)(rowHeight * (cursorp - ctshow + 1));
        // When ys is set, rows past ctshow * rowHeight are skipped.
        for(int i = 0; i < count && (ys == 0 || (panelY - pos) + rowHeight * cta <= rowHeight * ctshow); i++)
        {
            drawPanel(g, (getWidth() - w1) / 2, (panelY - 6) - pos + rowHeight * cta, w1, h1);
            g.setColor(16767744);
            g.setFont(Font.getFont(0, 0, 8));
            j++;
            g.drawString(items.substring(j, j = items.indexOf('&', j)), getWidth() / 2, ((panelY - 6) - pos + rowHeight * cta) + 2, 17);
            int skoffy = 0;
            // On two of every three frames, the selected row's markers use the tile 6 px to the
            // right, which makes them flicker.
            if(animFrame % 3 > 0 && cursorp == i)
                skoffy = 6;
            drawSpriteClipped(g, bannerImages2[0], (getWidth() - w1) / 2 + 5, (((panelY - 6) - pos + h1 / 2) - 3) + rowHeight * cta, 61 + skoffy, 50, 6, 6);
            drawSpriteClipped(g, bannerImages2[0], ((getWidth() - w1) / 2 + w1) - 11, (((panelY - 6) - pos + h1 / 2) - 3) + rowHeight * cta, 61 + skoffy, 50, 6, 6);
            if(cursorp == i)
            {
                drawSpriteClipped(g, bannerImages2[0], (getWidth() - w1) / 2 - 26, (((panelY - 6) - pos + h1 / 2) - 4) + rowHeight * cta, 61, 56, 25, 8);
                drawSpriteClipped(g, bannerImages2[0], ((getWidth() - w1) / 2 + w1) + 1, (((panelY - 6) - pos + h1 / 2) - 4) + rowHeight * cta, 61, 64, 25, 8);
            }
            if(ys != 0 && animFrame % 6 > 2)
            {
                drawSpriteClipped(g, bannerImages2[0], getWidth() - 7, panelY + 5, 61, 43, 11, 7);
                drawSpriteClipped(g, bannerImages2[0], getWidth() - 7, (panelY + rowHeight * ctshow) - 10, 61, 50, 11, 7);
            }
            cta++;
        }

    }

    private void drawHelp(Graphics g)
    {
        rowHeight = 18;
        barX = 28;
        // Centres seven 18 px text rows vertically. helpPage runs from 0 to 3.
        panelY = (getHeight() - rowHeight * 7) / 2;
        drawBackground(g);
        drawButton(g, "说明", 6);
        switch(helpPage)
        {
        case 0: // '\0'
            drawOutlinedText(g, "移动：方向键", barX, panelY + rowHeight * 0, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "/2；4；6；8", barX, panelY + rowHeight * 1, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "攻击/吃：5", barX, panelY + rowHeight * 2, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "青龙狂啸：1，3", barX, panelY + rowHeight * 3, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "状态：*", barX, panelY + rowHeight * 4, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "技能：#", barX, panelY + rowHeight * 5, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "呼叫菜单：左软键", barX, panelY + rowHeight * 6, Font.getFont(0, 0, 8), 16767744, 20);
            break;

        case 1: // '\001'
            drawOutlinedText(g, "战役模式：", barX, panelY + rowHeight * 0, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "必须完成每一个章节的", barX, panelY + rowHeight * 1, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "任务，您可以通过经验", barX, panelY + rowHeight * 2, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "值来提升关羽的等级。", barX, panelY + rowHeight * 3, Font.getFont(0, 0, 8), 16767744, 20);
            break;

        case 2: // '\002'
            drawOutlinedText(g, "技巧：", barX, panelY + rowHeight * 0, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "在关羽使用青龙狂啸（", barX, panelY + rowHeight * 1, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "数字键1，3）时气力条", barX, panelY + rowHeight * 2, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "会减少，您可以利用连", barX, panelY + rowHeight * 3, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "续快速的攻击将其重新", barX, panelY + rowHeight * 4, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "填满。", barX, panelY + rowHeight * 5, Font.getFont(0, 0, 8), 16767744, 20);
            break;

        case 3: // '\003'
            drawOutlinedText(g, "恢复：", barX, panelY + rowHeight * 0, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "您可以利用技能点数来", barX, panelY + rowHeight * 1, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "增加生命和气力的最大", barX, panelY + rowHeight * 2, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "值。", barX, panelY + rowHeight * 3, Font.getFont(0, 0, 8), 16767744, 20);
            break;
        }
        // The page arrows appear only when a previous or next page exists.
        if(helpPage > 0)
            drawSpriteClipped(g, bannerImages2[0], getWidth() / 2 - 44, getHeight() - 16 - 12, 60, 0, 12, 7);
        if(helpPage < 3)
            drawSpriteClipped(g, bannerImages2[0], getWidth() / 2 + 44 - 10, getHeight() - 16 - 12, 72, 0, 12, 7);
    }

    private void drawOptions(Graphics g)
    {
        String sh2 = "开/关";
        drawBackground(g);
        int w1 = 120;
        int h1 = 20;
        rowHeight = h1 + 3;
        barX = (getWidth() - w1) / 2;
        // 94 is the 25 px header plus three 23 px rows. Example: height 208 gives (192 - 94) / 2 +
        // 25 = 74, with the button at 49.
        panelY = (getHeight() - 16 - 94) / 2 + 25;
        drawButton(g, "选项", panelY - 25);
        for(int i = 0; i < 3; i++)
        {
            drawPanel(g, barX, panelY + rowHeight * i, w1, h1);
            int skoffy = 0;
            if(animFrame % 3 > 0 && optionsCursor == i)
                skoffy = 6;
            drawSpriteClipped(g, bannerImages2[0], barX + 5, (panelY + h1 / 2) - 3 + rowHeight * i, 61 + skoffy, 50, 6, 6);
            drawSpriteClipped(g, bannerImages2[0], (barX + w1) - 11, (panelY + h1 / 2) - 3 + rowHeight * i, 61 + skoffy, 50, 6, 6);
        }

        g.setColor(16767744);
        g.drawString("速度", barX + 18, panelY + 2, 20);
        g.drawString("声音", barX + 18, panelY + rowHeight + 2, 20);
        g.drawString("重置数据", getWidth() / 2, panelY + rowHeight * 2 + 2, 17);
        g.setColor(36, 73, 0);
        g.drawString(sh2, (barX + w1) - 18, panelY + rowHeight + 2, 24);
        // Five empty 3x7 slots spaced 4 px apart. optionValues[0] of them are then filled green, so
        // values above 5 draw past the slots.
        for(int i = 0; i < 5; i++)
        {
            g.setColor(36, 73, 0);
            g.fillRect((((barX + w1) - 44) + (i << 2)), panelY + 5, 3, 7);
        }

        for(int i = 1; i <= optionValues[0]; i++)
        {
            g.setColor(0, 255, 0);
            g.fillRect((((barX + w1) - 44) + (i - 1 << 2)), panelY + 5, 3, 7);
        }

        g.setColor(16777215);
        // A minus sign left of the bar, then a plus sign right of it. The vertical stroke crosses
        // the horizontal one at its midpoint, y + 8.
        g.drawLine((barX + w1) - 51, panelY + 8, (barX + w1) - 51 + 4, panelY + 8);
        g.drawLine((barX + w1) - 23, panelY + 8, (barX + w1) - 23 + 4, panelY + 8);
        g.drawLine((barX + w1) - 21, panelY + 6, (barX + w1) - 21, panelY + 6 + 4);
        // The zero value is drawn right-aligned at the label's right edge. Otherwise the other
        // label starts where sh2 would begin.
        if(optionValues[1] == 0)
            g.drawString("关", (barX + w1) - 18, panelY + rowHeight + 2, 24);
        else
            g.drawString("开", ((barX + w1) - 18) - Font.getFont(0, 0, 8).stringWidth(sh2), panelY + rowHeight + 2, 20);
        drawSpriteClipped(g, bannerImages2[0], 10, getHeight() - 16 - 10, 60, 0, 12, 7);
        drawSpriteClipped(g, bannerImages2[0], getWidth() - 10 - 10, getHeight() - 16 - 10, 72, 0, 12, 7);
    }

    private void drawStatsPanel(Graphics g) {
        int offset = 0;
        drawBackground(g);
        // The 133 px tall content block is centred in the height minus 16, then moved down 25 px
        // to leave room for the title button.
        panelY = (getHeight() - 16 - 133) / 2 + 25;
        if (returnTarget != 23) {
            int titleWidth = Font.getFont(0, 0, 8).stringWidth("\u72B6\u6001") + 40;
            drawButton(g, "\u72B6\u6001", panelY - 25);
        } else {
            int titleWidth = Font.getFont(0, 0, 8).stringWidth("\u72B6\u6001") + 40;
            drawButton(g, "\u72B6\u6001", panelY - 25);
        }
        // Graphics translation is cumulative, so this shift to centre a 120 px wide panel is
        // undone at the end of the method.
        g.translate((getWidth() - 120) / 2, 0);
        int innerWidth = getWidth() - 12;
        int cellHeight = 18;
        rowHeight = cellHeight + 2;
        drawPanel(g, 1 - offset / 2, panelY, 40 + offset, cellHeight);
        drawPanel(g, 40 + offset / 2, panelY, 81, cellHeight);
        drawPanel(g, 1 - offset / 2, panelY + rowHeight, 120 + offset, cellHeight);
        drawPanel(g, 1 - offset / 2, panelY + (rowHeight << 1), 120 + offset, cellHeight);
        drawPanel(g, 1 - offset / 2, panelY + rowHeight * 3, 120 + offset, 22);
        drawPanel(g, 1 - offset / 2, panelY + rowHeight * 3 + 24, 120 + offset, 22);
        g.setColor(16767744);
        // Anchor 20 is TOP|LEFT.
        g.drawString("\u7B49\u7EA7", 10 - offset / 2 - 6, panelY + 2, 20);
        g.drawString("\u7ECF\u9A8C", 44 + offset / 2, panelY + 2, 20);
        g.drawString("\u6700\u5927\u8FDE\u51FB", 10 - offset / 2, panelY + rowHeight + 2, 20);
        g.drawString("\u6B7C\u706D", 10 - offset / 2, panelY + (rowHeight << 1) + 2, 20);
        g.drawString("\u751F\u547D", 10 - offset / 2, panelY + rowHeight * 3 + 2 + 2, 20);
        g.drawString("\u7CBE\u795E", 10 - offset / 2, panelY + rowHeight * 3 + 24 + 2 + 2, 20);
        // Two-digit field, e.g. 37 -> 3,7. Only 0..99 fits.
        scratch[9] = playerProgress[0] / 10;
        scratch[10] = playerProgress[0] % 10;
        int k = 0;
        int l = 0;
        do {
            if (k >= 2) break;
            drawDigit(g, 26 + k * 5 + offset / 2, panelY + 4, scratch[9 + k]);
            k++;
        } while (true);
        // Four-digit field split into thousands, hundreds, tens and ones, e.g. 1234 -> 1,2,3,4.
        // Only 0..9999 gives four single digits, because the leading term has no % 10.
        scratch[9] = playerProgress[1] / 1000;
        scratch[10] = playerProgress[1] / 100 % 10;
        scratch[11] = playerProgress[1] / 10 % 10;
        scratch[12] = playerProgress[1] % 10;
        for (k = l; k < 4; k++)
            drawDigit(g, 66 + k * 5 + offset / 2 + 2, panelY + 4, scratch[9 + k]);

        drawSpriteClipped(g, bannerImages2[0], 87 + offset / 2 + 2, panelY + 5, 83, 32, 7, 7);
        scratch[9] = playerProgress[2] / 1000;
        scratch[10] = playerProgress[2] / 100 % 10;
        scratch[11] = playerProgress[2] / 10 % 10;
        scratch[12] = playerProgress[2] % 10;
        for (k = l; k < 4; k++) {
            drawDigit(g, 92 + k * 5 + offset / 2 + 2, panelY + 4, scratch[9 + k]);
        }

        scratch[9] = maxCombo / 100;
        scratch[10] = maxCombo / 10 % 10;
        scratch[11] = maxCombo % 10;
        for (k = l; k < 3; k++)
            drawDigit(g, 90 + k * 7 + offset / 2, panelY + rowHeight + 5, scratch[9 + k]);

        // Each killCounts slot from 4 to 11 is drawn as a single digit, so every slot must hold
        // 0..9.
        for (k = 4; k < 12; k++)
            drawDigit(g, 27 + k * 7 + offset / 2, panelY + (rowHeight << 1) + 5, killCounts[k]);

        // 生命栏：unitHealth[0] 为当前值，playerStats[0] 为上限
        scratch[9] = unitHealth[0] / 1000;
        scratch[10] = unitHealth[0] / 100 % 10;
        scratch[11] = unitHealth[0] / 10 % 10;
        scratch[12] = unitHealth[0] % 10;
        for (k = l; k < 4; k++)
            drawDigit(g, 31 + k * 5 + offset / 2 + 20, panelY + rowHeight * 3 + 2, scratch[9 + k]);

        drawSpriteClipped(g, bannerImages2[0], 55 + offset / 2 + 20, panelY + rowHeight * 3 + 3, 83, 32, 7, 7);
        scratch[9] = playerStats[0] / 1000;
        scratch[10] = playerStats[0] / 100 % 10;
        scratch[11] = playerStats[0] / 10 % 10;
        scratch[12] = playerStats[0] % 10;
        for (k = l; k < 4; k++)
            drawDigit(g, 61 + k * 5 + offset / 2 + 20, panelY + rowHeight * 3 + 2, scratch[9 + k]);

        // Bar width is value*2/300, so each full pixel is 150 points. With a maximum of 1500 the
        // backing is 10+2 = 12 px. It starts 1 px further left than the fill, so a full 10 px fill
        // leaves a 1 px edge on each side.
        scratch[9] = (unitHealth[0] << 1) / 300;
        scratch[10] = (playerStats[0] << 1) / 300 + 2;
        g.setColor(146, 0, 0);
        g.fillRect(getWidth() / 2 - 59 + 5 + offset / 2 + 20 + 11, panelY + rowHeight * 3 + 10, scratch[10], 8);
        if (scratch[9] > 0) {
            g.setColor(255, 36, 85);
            g.fillRect(getWidth() / 2 - 58 + 5 + offset / 2 + 20 + 11, panelY + rowHeight * 3 + 12, scratch[9], 4);
        }
        // 精神栏：playerStats[1] 为当前值，playerStats[2] 为上限
        scratch[9] = playerStats[1] / 1000;
        scratch[10] = playerStats[1] / 100 % 10;
        scratch[11] = playerStats[1] / 10 % 10;
        scratch[12] = playerStats[1] % 10;
        for (k = l; k < 4; k++)
            drawDigit(g, 31 + k * 5 + offset / 2 + 20, panelY + rowHeight * 3 + 24 + 2, scratch[9 + k]);

        drawSpriteClipped(g, bannerImages2[0], 55 + offset / 2 + 20, panelY + rowHeight * 3 + 24 + 3, 83, 32, 7, 7);
        scratch[9] = playerStats[2] / 1000;
        scratch[10] = playerStats[2] / 100 % 10;
        scratch[11] = playerStats[2] / 10 % 10;
        scratch[12] = playerStats[2] % 10;
        for (k = l; k < 4; k++) {
            drawDigit(g, 61 + k * 5 + offset / 2 + 20, panelY + rowHeight * 3 + 24 + 2, scratch[9 + k]);
        }

        // Same scale as the upper bar: 150 points per pixel, with 2 px of backing margin.
        scratch[9] = (playerStats[1] << 1) / 300;
        scratch[10] = (playerStats[2] << 1) / 300 + 2;
        g.setColor(146, 0, 0);
        g.fillRect(getWidth() / 2 - 59 + 5 + offset / 2 + 20 + 11, panelY + rowHeight * 3 + 24 + 10, scratch[10], 8);
        if (scratch[9] > 0) {
            g.setColor(255, 36, 85);
            g.fillRect(getWidth() / 2 - 58 + 5 + offset / 2 + 20 + 11, panelY + rowHeight * 3 + 24 + 12, scratch[9], 4);
        }
        g.translate(0 - (getWidth() - 120) / 2, 0);
    }

    private void drawAbout(Graphics g) {
        drawBackground(g);
        drawButton(g, "\u5173\u4E8E", 6);
        // Anchor 17 is HCENTER|TOP, so the image is centred horizontally and vertically centred in
        // the height minus 16.
        g.drawImage(aboutImage, getWidth() / 2, (getHeight() - 16 - aboutImage.getHeight()) / 2, 17);
    }

    private void drawSkillInfo(Graphics g) {
        String skillName = "";
        String keyHint = "";
        // trainingSkill outside 0..3 leaves both strings empty.
        switch (trainingSkill) {
            case 0:
                skillName = "\u9752\u9F99\u72C2\u5578";
                keyHint = "1 \u6216 3";
                break;

            case 1:
                skillName = "\u6D51\u5143\u4E00\u51FB";
                keyHint = "\u51FB\u6253+\u51FB\u6253+\u4E0B";
                break;

            case 2:
                skillName = "\u731B\u864E\u51FA\u95F8";
                // The key hint follows facing: 1 shows the right-arrow sequence, any other value
                // the left.
                if (unitFacing[0] == 1) keyHint = "->(6)+->(6)+\u51FB\u6253";
                else keyHint = "<-(4)+<-(4)+\u51FB\u6253";
                break;

            case 3:
                skillName = "\u6012\u9876\u4E5D\u5929";
                keyHint = "\u51FB\u6253+\u51FB\u6253+\u4E0A";
                break;
        }
        drawBackground(g);
        panelY = (getHeight() - 16 - 115) / 2 + 18;
        g.translate((getWidth() - 120) / 2, 0);
        drawPanel(g, 4, panelY - 22, 112, 20);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(36, 73, 85);
        g.fillRect(8, panelY + 1, 104, 63);
        g.setColor(146, 146, 171);
        g.drawRect(7, panelY, 105, 64);
        drawPanel(g, 4, panelY + 67, 112, 28);
        g.setColor(16767744);
        // The translation is undone before the strings because they are centred on the full canvas
        // width.
        g.translate(0 - (getWidth() - 120) / 2, 0);
        g.drawString(keyHint, getWidth() / 2, panelY + 68 + 7 + 2 - 2, 17);
        g.setColor(0xffffff);
        g.drawString(skillName, getWidth() / 2, panelY - 20 + 2, 17);
        drawEntities(g);
    }

    private void drawSkillPanel(Graphics g) {
        drawBackground(g);
        panelY = (getHeight() - 16 - 115) / 2 + 18;
        g.setFont(Font.getFont(0, 0, 8));
        g.translate((getWidth() - 120) / 2, 0);
        drawPanel(g, 4, panelY - 22, 112, 20);
        g.setColor(36, 73, 85);
        g.fillRect(8, panelY + 1, 104, 63);
        g.setColor(146, 146, 171);
        g.drawRect(7, panelY, 105, 64);
        drawPanel(g, 4, panelY + 67, 112, 30);
        g.setColor(36, 73, 0);
        int k = 0;
        do {
            if (k >= 10) break;
            g.fillRect(28 + k * 5, panelY + 67 + 19, 3, 7);
            k++;
        } while (true);
        g.setColor(65280);
        k = 0;
        do {
            // Ten dim pips are drawn first, then the lit ones over them. A count above 10 draws
            // lit pips past the backing row.
            if (k >= skillLevels[skillMenuSlots[skillCursor]]) break;
            g.fillRect(28 + k * 5, panelY + 67 + 19, 3, 7);
            k++;
        } while (true);

        g.setColor(146, 0, 0);
        g.fillRect(78, panelY + 67 + 19, 14, 7);
        g.drawLine(78, panelY + 67 + 18, 91, panelY + 67 + 18);
        g.drawLine(78, panelY + 67 + 18 + 8, 91, panelY + 67 + 18 + 8);
        g.drawLine(77, panelY + 67 + 19, 77, panelY + 67 + 19 + 6);
        g.drawLine(92, panelY + 67 + 19, 92, panelY + 67 + 19 + 6);
        g.setColor(16767744);

        g.drawLine(78, panelY + 67 + 22, 80, panelY + 67 + 22);
        g.drawLine(79, panelY + 67 + 21, 79, panelY + 67 + 21 + 2);

        // Entries 0..2 show the cost's hundreds and tens digits from playerDamage[3..5], e.g. 250 -> 2,5.
        // Entries 3 and 4 show skillLevels[1] or [2] as two digits.
        if (skillCursor < 3) {
            drawDigit(g, 81, panelY + 67 + 18, playerDamage[3 + skillCursor] / 100);
            drawDigit(g, 86, panelY + 67 + 18, playerDamage[3 + skillCursor] / 10 % 10);
        } else {
            drawDigit(g, 81, panelY + 67 + 18, skillLevels[skillCursor - 2] / 10);
            drawDigit(g, 86, panelY + 67 + 18, skillLevels[skillCursor - 2] % 10);
        }

        drawSpriteClipped(g, bannerImages2[0], 12, panelY + 67 + 5 + 2, 67, 50, 6, 6);
        drawSpriteClipped(g, bannerImages2[0], 102, panelY + 67 + 5 + 2, 67, 50, 6, 6);

        g.translate(0 - (getWidth() - 120) / 2, 0);

        g.setColor(0xffffff);
        // playerProgress[3] is shown as two digits, so only 0..99 reads correctly.
        g.drawString("\u6280\u80FD\u70B9\u6570" + playerProgress[3] / 10 + "" + playerProgress[3] % 10, getWidth() / 2, panelY - 20 + 2, 17);

        g.setColor(16767744);

        switch (skillCursor) {
            case 0:
                g.drawString("\u6D51\u5143\u4E00\u51FB", getWidth() / 2, panelY + 68 + 2 + 2 - 2, 17);
                // actorFrame[0] is set during painting and must be set before drawEntities, which
                // draws with it.
                actorFrame[0] = 8;
                break;
            case 1:
                g.drawString("\u731B\u864E\u51FA\u95F8", getWidth() / 2, panelY + 68 + 2 + 2 - 2, 17);
                actorFrame[0] = 7;
                break;
            case 2:
                g.drawString("\u6012\u9876\u4E5D\u5929", getWidth() / 2, panelY + 68 + 2 + 2 - 2, 17);
                actorFrame[0] = 12;
                break;
            case 3:
                // The label changes once the level exceeds 9, the point where all ten pips are
                // lit.
                if (skillLevels[skillMenuSlots[skillCursor]] > 9) {
                    g.drawString("\u751F\u547D\u6700\u5927", getWidth() / 2, panelY + 68 + 2 + 2 - 2, 17);
                } else {
                    g.drawString("\u751F\u547D+", getWidth() / 2, panelY + 68 + 2 + 2 - 2, 17);
                }
                actorFrame[0] = 0;
                break;
            case 4:
                if (skillLevels[skillMenuSlots[skillCursor]] > 9) {
                    g.drawString("\u6C14\u529B\u6700\u5927", getWidth() / 2, panelY + 68 + 2 + 2 - 2, 17);
                } else {
                    g.drawString("\u7CBE\u795E+", getWidth() / 2, panelY + 68 + 2 + 2 - 2, 17);
                }
                actorFrame[0] = 0;
                break;
        }
        drawEntities(g);
    }

    private void drawStory(Graphics g) {
        int i = -1;
        String s = null;
        drawBackground(g);
        scratch[2] = 0;
        // 文本各行以 & 分隔，向上滚动
        do {
            // storyText must contain at least storyLineCount '&' terminators. Otherwise indexOf
            // returns -1 and the substring bounds become invalid.
            if (scratch[2] >= storyLineCount) break;
            // Each line is 15 px tall. scratch[1] is the top of the text and moves up 2 px per
            // frame.
            scratch[3] = scratch[1] + scratch[2] * 15;
            if (scratch[3] > -15) {
                s = storyText;
                i++;
                // Arguments are evaluated left to right, so the start index is the old i and i
                // then becomes the index of this line's '&'. i starts at -1, so the first line
                // begins at 0.
                drawOutlinedText(g, s.substring(i, i = storyText.indexOf("&", i)), 28, scratch[3] + 2, Font.getFont(0, 0, 8), 16767744, 20);
            } else {
                // Lines already above the top are not drawn, but i must still advance past their
                // '&' so later lines start at the right index.
                i = storyText.indexOf("&", ++i);
            }
            scratch[2]++;
        } while (true);
        scratch[1] -= 2;
        // scratch[3] holds the y of the last line here. Once that line is fully off the top, the
        // story ends. If storyLineCount is 0 the loop never runs and scratch[3] keeps its earlier
        // value.
        if (scratch[3] < -15) {
            scratch[4] = 26;
            setState(1, 20);
        }
    }

    private void drawChapterOrCredits(Graphics g) {
        int i = 0;
        int j;
        rowHeight = 18;
        int k = -1;
        String s = null;
        drawBackground(g);
        g.setFont(Font.getFont(0, 0, 8));
        switch (currentChapter) {
            case 0:
                s = "\u96EA\u539F\u8E0F\u8DEF";
                break;

            case 1:
                s = "\u8840\u6218\u5C71\u5773";
                break;

            case 2:
                s = "\u654C\u8425\u7A81\u56F4";
                break;

            case 3:
                s = "\u5F3A\u653B\u57CE\u4E0B";
                break;

            case 4:
                s = "\u673A\u5173\u91CD\u91CD";
                break;

            case 5:
                s = "\u6700\u540E\u4E00\u7AD9";
                break;
            default:
                s = "\u5C3E\u58F0";
                break;
        }
        // 999 selects the credits roll, whose title comes from the default case. Every other value
        // draws a chapter card, including values above 5, which get the default text.
        if (currentChapter != 999) {
            drawButton(g, "\u7B2C" + (currentChapter + 1) + "\u7AE0", 16);
            // The panel is 34 px wider than the title and centred on both axes.
            j = Font.getFont(0, 0, 8).stringWidth(s) + 34;
            drawPanel(g, (getWidth() - j) / 2, (getHeight() - 20) / 2, j, 20);
            g.setColor(16767744);
            g.drawString(s, getWidth() / 2, (getHeight() - 20) / 2 + 2, 17);
            return;
        }
        // 999 表示片尾字幕
        j = 0;
        drawButton(g, s, 8);
        // The credits scroll up 4 px per frame. They stop once the top reaches height/2 - 233, and
        // then the closing text is drawn.
        scratch[6] -= 4;
        if (scratch[6] < getHeight() / 2 - 233) {
            scratch[6] = getHeight() / 2 - 233;
            scratch[4] = 0;
            drawOutlinedText(g, "-\u6545\u4E8B\u7ED3\u675F-", getWidth() / 2, getHeight() / 2, Font.getFont(0, 0, 8), 0xffffff, 17);
        }
        for (int line = 0; line < sceneLineCount; line++) {
            scratch[3] = (scratch[6] - 10) + line * rowHeight + j;
            // Lines are drawn only below height/2 - 30. Lines above it are skipped but their '&'
            // is still consumed, so the index stays in step.
            if (scratch[3] > (getHeight() / 2 - 30) + j) {
                s = sceneText;
                k++;
                drawOutlinedText(g, s.substring(k, k = sceneText.indexOf("&", k)), getWidth() / 2, scratch[3] + 2, Font.getFont(0, 0, 8), 0xffffff, 17);
            } else {
                k = sceneText.indexOf("&", ++k);
            }
        }
        // The stats rows follow the last credit line at rowHeight spacing, starting two rows below
        // it. Each row uses the same visibility cut as the credit lines.
        i = 2;
        if (scratch[3] + i * rowHeight > (getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u7B49\u7EA7", getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            for (k = 0; k < 2; k++)
                drawDigit(g, getWidth() / 2 + 52 - 14 + k * 7, scratch[3] + i * rowHeight + 3, scratch[9 + k]);
        }
        i++;
        if (scratch[3] + i * rowHeight > (getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u95EF\u5173\u6B21\u6570", getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            k = chapterStats[1];
            drawDigit(g, getWidth() / 2 + 52 - 28, scratch[3] + i * rowHeight + 3, k / 1000);
            drawDigit(g, getWidth() / 2 + 52 - 21, scratch[3] + i * rowHeight + 3, k / 100 % 10);
            drawDigit(g, getWidth() / 2 + 52 - 14, scratch[3] + i * rowHeight + 3, k % 100 / 10);
            drawDigit(g, getWidth() / 2 + 52 - 7, scratch[3] + i * rowHeight + 3, k % 10);
        }
        i++;
        if (scratch[3] + i * rowHeight > (getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u6B7C\u706D", getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            // killCounts slots 3 to 11 are drawn as one digit each, as in the stats panel, with
            // one more leading slot.
            for (k = 3; k < 12; k++)
                drawDigit(g, getWidth() / 2 + 52 - 84 + k * 7, scratch[3] + i * rowHeight + 3, killCounts[k]);
        }
        i++;
        if (scratch[3] + i * rowHeight > (getHeight() / 2 - 30) + j) {
            k = scratch[3] + i * rowHeight + 3;
            drawOutlinedText(g, "\u65F6\u95F4", getWidth() / 2 - 52, k - 3, Font.getFont(0, 0, 8), 0xffffff, 20);
            drawDigit(g, getWidth() / 2 + 52 - 56, k, timeCounters[3]);
            drawDigit(g, getWidth() / 2 + 52 - 49, k, timeCounters[4]);
            drawDigit(g, getWidth() / 2 + 52 - 35, k, timeCounters[5]);
            drawDigit(g, getWidth() / 2 + 52 - 28, k, timeCounters[6]);
            drawDigit(g, getWidth() / 2 + 52 - 14, k, timeCounters[1]);
            drawDigit(g, getWidth() / 2 + 52 - 7, k, timeCounters[2]);
            drawSpriteClipped(g, bannerImages2[0], getWidth() / 2 + 52 - 42, k, 84, 0, 3, 7);
            drawSpriteClipped(g, bannerImages2[0], getWidth() / 2 + 52 - 21, k, 84, 0, 3, 7);
        }
        i++;
        if (scratch[3] + i * rowHeight > (getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u6392\u884C", getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            for (k = 0; k < 5; k++) {
                // timeCounters[9] of the five icons use the first sprite and the rest use the
                // second. Values above 5 still show five.
                if (timeCounters[9] > k)
                    drawSpriteClipped(g, bannerImages2[0], getWidth() / 2 + 52 - 55 + k * 11, scratch[3] + i * rowHeight, 61, 32, 11, 11);
                else
                    drawSpriteClipped(g, bannerImages2[0], getWidth() / 2 + 52 - 55 + k * 11, scratch[3] + i * rowHeight, 72, 32, 11, 11);
            }
        }
        i++;
        if (scratch[3] + i * rowHeight > (getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u6280\u80FD\u70B9\u6570", getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            drawDigit(g, getWidth() / 2 + 52 - 14, scratch[3] + i * rowHeight + 3, 0);
            drawDigit(g, getWidth() / 2 + 52 - 7, scratch[3] + i * rowHeight + 3, timeCounters[9] % 10);
        }
        i++;
        if (scratch[3] + i * rowHeight > (getHeight() / 2 - 30) + j)
            drawOutlinedText(g, "\u661F\u6CB3\u5DE5\u4F5C\u5BA4", getWidth() / 2, scratch[3] + i * rowHeight + 10, Font.getFont(0, 0, 8), 16767744, 17);
    } 
	
    /**
     * Full-screen canvas that draws the scrolling stage in layers: tiles and columns, then actors,
     * then foreground.
     */

    private void drawStageLoading(Graphics g) {
        int width = this.getWidth() - 31;
        // The fill length scales loadProgress against loadSteps-1 steps and is capped at the
        // bar's inner width, getWidth()-31. On a 176-wide screen with loadSteps 11 and
        // loadProgress 5, this is 145*5/10 = 72.
        int n = width * this.loadProgress / (this.loadSteps - 1);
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
        drawTextLines(g, this.sceneText, this.sceneLineCount, 20, this.getHeight() - 38 - 16, 18, 20);
        drawSpriteClipped(g, this.bannerImages2[0], this.getWidth() / 2 - 6, this.getHeight() - 5 - 16, 72, 43, 11, 7);
    }
	
    private void drawContinuePrompt(Graphics g) {
        clearScreen(g, 0);
        g.setColor(16711680);
        g.fillRoundRect(this.getWidth() / 2 - 25, this.getHeight() / 2, 50, 18, 40, 20);
        // Anchor 20 is TOP|LEFT. The image is centred and its bottom sits 12 pixels below screen
        // centre, on the rounded patch above.
        g.drawImage(this.warriorImages[15], this.getWidth() / 2 - this.warriorImages[15].getWidth() / 2, this.getHeight() / 2 + 12 - this.warriorImages[15].getHeight(), 20);
        // The decoration depends on the stage: stages 0 and 1 use pikemen, 2, 4 and 5 use
        // knifemen, and 3 uses hammermen. Any other stage gets none. The left
        // pair draws in mode 0 and the right pair mirrored in mode 1.
        if (this.pikemanVariants != null && (this.currentChapter == 0 || 1 == this.currentChapter)) {
            drawPikemanVariant(g, this.getWidth() / 2 - 48, this.getHeight() / 2 - 8, 0, 0, 0);
            drawPikemanVariant(g, this.getWidth() / 2 + 48, this.getHeight() / 2 - 8, 0, 1, 0);
            drawPikemanVariant(g, this.getWidth() / 2 - 28, this.getHeight() / 2 + 48, 0, 0, 0);
            drawPikemanVariant(g, this.getWidth() / 2 + 28, this.getHeight() / 2 + 48, 0, 1, 0);
        } else if (this.knifemanImages != null && (this.currentChapter == 2 || this.currentChapter == 4 || this.currentChapter == 5)) {
            drawKnifeman(g, this.getWidth() / 2 - 48, this.getHeight() / 2 - 8, 0, 0);
            drawKnifeman(g, this.getWidth() / 2 + 48, this.getHeight() / 2 - 8, 0, 1);
            drawKnifeman(g, this.getWidth() / 2 - 28, this.getHeight() / 2 + 48, 0, 0);
            drawKnifeman(g, this.getWidth() / 2 + 28, this.getHeight() / 2 + 48, 0, 1);
        } else if (this.hammermanImages != null && this.currentChapter == 3) {
            drawHammerman(g, this.getWidth() / 2 - 48, this.getHeight() / 2 - 8, 0, 0);
            drawHammerman(g, this.getWidth() / 2 + 48, this.getHeight() / 2 - 8, 0, 1);
            drawHammerman(g, this.getWidth() / 2 - 28, this.getHeight() / 2 + 48, 0, 0);
            drawHammerman(g, this.getWidth() / 2 + 28, this.getHeight() / 2 + 48, 0, 1);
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
            drawShadow(g, this.getWidth() / 2, this.getHeight() / 2 + 44, 0);
            g.drawImage(this.warriorImages[14], this.getWidth() / 2 - this.warriorImages[14].getWidth() / 2, this.getHeight() / 2 + 44 - this.warriorImages[14].getHeight(), 20);
        }
        if (this.currentChapter == 0) {
            drawSnow(g);
        } else if (this.currentChapter == 1 || this.currentChapter == 3 || this.currentChapter == 5) {
            drawForeground(g);
        }
    }
	
    private void drawWorld(Graphics g) {
        // The horizontal and vertical shake offsets go into the scroll first, so the camera follow
        // and clamp below are applied last.
        if (this.horizontalShakeTimer > 0) {
            // The offset is read at index horizontalShakeTimer, so a shake must start at 10 or less. Index
            // 0 is never read, because both uses need the timer above zero.
            this.scrollX += shakeOffsets[this.horizontalShakeTimer];
            clampScroll();
            // Area damage happens once per shake, on the frame the timer is 9, so a shake started
            // below 9 never deals damage. This also restarts the vertical shake at 10.
            if (this.horizontalShakeTimer == 9) {
                this.verticalShakeTimer = 10;
                // Actor 0 is left out, since it is the one the camera follows below. Only slots
                // 1..40 of the 60 are hit.
                for (int i = 1; i < 41; ++i) {
                    // An actor is hit if it lies within the screen widened by unitSize[i] on each
                    // side. Actors already in state 47 are skipped.
                    if (this.posX[i] >= this.scrollX - this.unitSize[i] && this.posX[i] <= this.scrollX + this.getWidth() + this.unitSize[i] && this.unitState[i] != 47) {
                        // Types 50..69 go to state 47 with fixed timers and flag 1. All other
                        // types go to state 71, with a randomised timer and 15 more velocity.
                        if (this.unitType[i] >= 50 && this.unitType[i] < 70) {
                            this.unitState[i] = 47;
                            this.unitTimer[i] = 10;
                            this.unitAltitude[i] = 10;
                            this.actorFlag[i] = 1;
                        } else {
                            this.unitState[i] = 71;
                            this.unitTimer[i] = 7 + this.randomRange(0, 4);
                            this.unitAltitude[i] += 15;
                        }
                        this.damageUnit(i, this.playerDamage[10]);
                    }
                }
            }
            --this.horizontalShakeTimer;
        }
        if (this.verticalShakeTimer > 0) {
            // Offsets 1..10 add up to zero, so a full run of verticalShakeTimer from 10 down to 1 leaves
            // scrollY where it began.
            this.scrollY += shakeOffsets[this.verticalShakeTimer];
            --this.verticalShakeTimer;
        }
        // horizonY centres a 106-pixel band under a 40-pixel top margin and moves with the
        // vertical shake. With height 208 and scrollY 0, horizonY is 91, and groundLine, which
        // every layer below uses, is 75.
        this.horizonY = this.scrollY + 40 + (this.getHeight() - 106) / 2;
        this.groundLine = this.horizonY - 16;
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
        switch (this.currentChapter) {
            // No break here on purpose. Stage 2 paints its sky band down to the ground line, then
            // falls into case 1 to lay the repeating 44-pixel tiles.
            case 2: {
                g.setColor(6316096);
                g.fillRect(0, 0, this.getWidth(), this.groundLine);
            }
            case 1: {
                // These are wrap-around tiles. There are wideTileCount tiles of 44 pixels, repeating
                // with period 44*wideTileCount, and each slot is shifted back into the range
                // -44..44*(wideTileCount-1). With wideTileCount 5 and scrollX 250, the period is 220 and
                // the shift is 30, so slot 0 sits at -30 and slot 4 at 146. wideTileCount must be
                // 1..6: zero divides by zero, and more than six overruns wideTileOffsets.
                int wideTileShift = this.scrollX % (44 * this.wideTileCount);
                for (int i = 0; i < this.wideTileCount; ++i) {
                    this.wideTileOffsets[i] = -wideTileShift + i * 44;
                    if (this.wideTileOffsets[i] > 44 * (this.wideTileCount - 1)) {
                        this.wideTileOffsets[i] -= this.wideTileCount * 44;
                    } else if (this.wideTileOffsets[i] < -44) {
                        this.wideTileOffsets[i] += this.wideTileCount * 44;
                    }
                    if (this.currentChapter == 1) {
                        for (int j = 0; j < 3; ++j) {
                            if (i < this.wideTileCount - 1) {
                                this.drawSpriteClipped(g, this.altImages[0], this.wideTileOffsets[i] - this.wideTileIndex[i] * 44 + (i - 1) * 44, j * 32, 0, 0, 44, 32);
                            } else {
                                this.drawSpriteClipped(g, this.altImages[0], this.wideTileOffsets[i] - this.wideTileIndex[i] * 44 + (i - 1) * 44, j * 32, 0, 0, 88, 32);
                            }
                        }
                    } else if (this.currentChapter == 2) {
                        g.drawImage(this.bannerImages[0], this.wideTileOffsets[i] - this.wideTileIndex[i] * 44, this.groundLine - this.bannerImages[0].getHeight() - 32, 20);
                        this.drawSpriteClipped(g, this.bannerImages[1], this.wideTileOffsets[i] - this.wideTileIndex[i] * 44 + (i - 1) * 44, this.groundLine - 32, 0, 0, 44, 32);
                        for (int j = 0; j < 8; ++j) {
                            this.drawSpriteClipped(g, this.bannerImages[1], this.wideTileOffsets[i] - this.wideTileIndex[i] * 44 + (i - 1) * 44, this.groundLine + j * 16, 0, 32, 44, 16);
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
                g.fillRect(0, this.groundLine + 48, this.getWidth(), this.getHeight() - this.groundLine + 48);
                break;
            }
        }
        // Same wrap-around scheme for the 32-pixel columns, with period 32*columnCount.
        // columnCount must be 1..7 to fit columnOffsets and columnTileIndex.
        int columnShift = this.scrollX % (32 * this.columnCount);
        for (int i = 0; i < this.columnCount; ++i) {
            this.columnOffsets[i] = -columnShift + i * 32;
            if (this.columnOffsets[i] > 32 * (this.columnCount - 1)) {
                this.columnOffsets[i] -= this.columnCount * 32;
            } else if (this.columnOffsets[i] < -32) {
                this.columnOffsets[i] += this.columnCount * 32;
            }
            switch (this.currentChapter) {
                case 0: {
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32, this.groundLine + 6 + 90 - 6, 20);
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 40, this.groundLine + 6 + 20, 20);
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 80, this.groundLine + 6 + 45 + 12, 20);
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 140, this.groundLine + 6 + 30, 20);
                    g.drawImage(this.coinImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 + 160, this.groundLine + 6 + 90 - 16, 20);
                    this.drawSpriteClipped(g, this.effectImages[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.getHeight() - 15, 0, 0, 32, 15);
                    continue;
                }
                case 1: {
                    for (int j = 0; j < 8; ++j) {
                        this.drawSpriteClipped(g, this.effectImages[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.groundLine + 16 * j, 0, 15, 32, 16);
                    }
                    g.drawImage(this.altImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32, this.groundLine - 16, 20);
                    g.drawImage(this.altImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + this.altImages[1].getWidth() - 4, this.groundLine - 16, 20);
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
                        g.drawImage(this.effectImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.groundLine + 16 * j, 20);
                    }
                    g.drawImage(this.effectImages3[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.groundLine - 32, 20);
                    continue;
                }
                case 4: {
                    for (int j = 0; j < 4; ++j) {
                        g.drawImage(this.effectImages[2], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.groundLine + 16 * (j - 1), 20);
                    }
                    if (i == 2 || i == 5) {
                        g.drawImage(this.iconImages2[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, 0, 20);
                    } else {
                        g.drawImage(this.iconImages2[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, 0, 20);
                    }
                    this.drawSpriteClipped(g, this.effectImages[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + i * 32, this.groundLine + 48, 0, 31, 32, 11);
                    this.drawSpriteClipped(g, this.effectImages[0], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + i * 32, this.groundLine + 48 + 34, 0, 31, 32, 11);
                    g.drawImage(this.effectImages[4], this.columnOffsets[i] - this.columnTileIndex[i] * 32, 0, 20);
                    g.drawImage(this.effectImages[4], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 74, 0, 20);
                    g.drawImage(this.effectImages[4], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 148, 0, 20);
                    continue;
                }
                case 5: {
                    for (int j = 0; j < 9; ++j) {
                        g.drawImage(this.effectImages[3], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.groundLine + 16 * (j - 1), 20);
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
    private void drawForeground(Graphics g) {
        int pathOffset = this.scrollX % (32 * this.columnCount);
        int imgH = this.backgroundImages[1].getHeight();
        for (int i = 0; i < this.columnCount; ++i) {
            this.columnOffsets[i] = -pathOffset + i * 32;
            if (this.columnOffsets[i] > 32 * (this.columnCount - 1)) {
                this.columnOffsets[i] -= this.columnCount * 32;
            } else if (this.columnOffsets[i] < -32) {
                this.columnOffsets[i] += this.columnCount * 32;
            }
            if (this.currentChapter == 1) {
                g.drawImage(this.altImages[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32, this.getHeight() - 22, 20);
            } else if (this.currentChapter == 3) {
                g.drawImage(this.effectImages3[1], this.columnOffsets[i] - this.columnTileIndex[i] * 32 + 32 * i, this.getHeight() - 32, 20);
            } else if (this.currentChapter == 5) {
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
	
    private void drawWarrior(Graphics g, int sx, int sy, int headId, int mode) {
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
            offsets[headId][0] = (byte)(this.warriorImages[headId].getWidth() - offsets[headId][0]);
        }
        int dx = sx - offsets[headId][0];
        int dy = sy - offsets[headId][1];
        if (headId < 14) {
            if (mode == 0) {
                if (headId >= 13) {
                    this.drawShadow(g, dx + 20 - faceOffsets[faceIndex][0], dy + 20, 0);
                    g.drawImage(this.warriorImages[13], dx - faceOffsets[faceIndex + 10][0], dy + faceOffsets[faceIndex + 10][1], 20);
                    g.drawImage(this.warriorImages[13], dx - faceOffsets[faceIndex][0], dy + faceOffsets[faceIndex][1], 20);
                } else {
                    g.drawImage(this.warriorImages[headId], dx, dy, 20);
                }
            } else if (mode == 1) {
                if (headId >= 13) {
                    this.drawShadow(g, dx + 40 + faceOffsets[faceIndex][0], dy + 20, 0);
                    this.drawImageMode(g, this.warriorImages[13], dx + faceOffsets[faceIndex + 10][0] + 10, dy + faceOffsets[faceIndex + 10][1], 1);
                    this.drawImageMode(g, this.warriorImages[13], dx + faceOffsets[faceIndex][0] + 10, dy + faceOffsets[faceIndex][1], 1);
                } else {
                    this.drawImageMode(g, this.warriorImages[headId], dx, dy, 1);
                }
            }
        } else if (mode == 0) {
            this.drawShadow(g, dx + 15 - 37, dy + 20, 0);
            g.drawImage(this.warriorImages[13], dx - 37, dy, 20);
        } else if (mode == 1) {
            this.drawShadow(g, dx + 30 + 37, dy + 20, 0);
            this.drawImageMode(g, this.warriorImages[13], dx + 37 + 10, dy, 1);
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
     * drawPikemanVariant and drawHammerman, this draw does no off-screen culling.
     */
    private void drawPikeman(Graphics g, int sx, int sy, int typeIndex, int mode, int unused) {
        byte[][] offsets = { { 16, 53 }, { 14, 54 }, { 16, 54 }, { 28, 40 }, { 19, 34 }, { 16, 52 }, { 39, 23 } };
        if (typeIndex > 6) {
            return;
        }
        if (mode == 1) {
            offsets[typeIndex][0] = (byte)(this.pikemanImages[typeIndex].getWidth() - offsets[typeIndex][0]);
        }
        int dx = sx - offsets[typeIndex][0];
        int dy = sy - offsets[typeIndex][1];
        if (mode == 0) {
            g.drawImage(this.pikemanImages[typeIndex], dx, dy, 20);
        } else if (mode == 1) {
            this.drawImageMode(g, this.pikemanImages[typeIndex], dx, dy, 1);
        }
    }
	
    /**
     * Same anchoring as drawPikeman, with sheetIndex choosing a row of pikemanVariants.
     */
    private void drawPikemanVariant(Graphics g, int sx, int sy, int typeIndex, int mode, int sheetIndex) {
    	byte[][] offsets = { { 15, 54 }, { 14, 55 }, { 16, 54 }, { 22, 40 }, { 19, 34 }, { 14, 52 }, { 35, 20 } };
        if (typeIndex > 6) {
            return;
        }
        if (mode == 1) {
            offsets[typeIndex][0] = (byte)(this.pikemanVariants[sheetIndex][typeIndex].getWidth() - offsets[typeIndex][0]);
        }
        int dx = sx - offsets[typeIndex][0];
        int dy = sy - offsets[typeIndex][1];
        // Skips sprites whose left edge is past the right screen edge or more than 33 pixels left
        // of the screen.
        if (dx <= this.getWidth() && dx >= -33) {
            if (mode == 0) {
                g.drawImage(this.pikemanVariants[sheetIndex][typeIndex], dx, dy, 20);
            } else if (mode == 1) {
                this.drawImageMode(g, this.pikemanVariants[sheetIndex][typeIndex], dx, dy, 1);
            }
        }
    }
	
    /**
     * Same anchoring as drawPikeman, using hammermanImages.
     */
    private void drawHammerman(Graphics g, int sx, int sy, int typeIndex, int mode) {
        byte[][] offsets = { { 19, 40 }, { 18, 41 }, { 17, 40 }, { 19, 52 }, { 15, 35 }, { 22, 34 }, { 18, 16 } };
        if (typeIndex > 6) {
            return;
        }
        if (mode == 1) {
            offsets[typeIndex][0] = (byte)(this.hammermanImages[typeIndex].getWidth() - offsets[typeIndex][0]);
        }
        int dx = sx - offsets[typeIndex][0];
        int dy = sy - offsets[typeIndex][1];
        if (dx <= this.getWidth() && dx >= -33) {
            if (mode == 0) {
                g.drawImage(this.hammermanImages[typeIndex], dx, dy, 20);
            } else if (mode == 1) {
                this.drawImageMode(g, this.hammermanImages[typeIndex], dx, dy, 1);
            }
        }
    }

    /**
     * Full-screen canvas that draws the game's sprites from sheet images, anchoring each one by a
     * per-sprite offset table.
     */

    private void drawKnifeman(Graphics graphics, int x, int y, int type, int direction) {
        byte[][] offsets = {{15, 40}, {14, 41}, {13, 40}, {18, 36}, {15, 39}, {19, 38}, {26, 14}, {21, 38}, {20, 34}};
        if (type <= 8) {
            if (direction == 1) {
                // The anchor table is rebuilt on every call, so mirroring an entry here never
                // carries over to the next call. When the sprite is drawn with mode 1, the x
                // anchor is measured from the right edge, as the image width minus the left-edge
                // offset.
                offsets[type][0] = (byte) (knifemanImages[type].getWidth() - offsets[type][0]);
            }
            int dx = x - offsets[type][0];
            int dy = y - offsets[type][1];
            // Sprites whose left edge lies past the screen, or more than 33 pixels off the left,
            // are skipped. Types above 8 draw nothing.
            if (dx > this.getWidth() || dx < -33) {
                return;
            }
            if (direction == 0) {
                graphics.drawImage(this.knifemanImages[type], dx, dy, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 1) {
                this.drawImageMode(graphics, this.knifemanImages[type], dx, dy, 1);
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
        // drawKnifeman.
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
        // Tracks above 4 are drawn as track 3.
        int t = track;
        if (t > 4) {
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
        if (t > 4) {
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

    private void drawShadow(Graphics g, int x, int y, int idx) {
        byte[][] size = {{39, 12}, {29, 10}, {21, 8}};
        // The source x values are running sums of the widths: 0, 39 and 39 + 29 = 68.
        byte[] srcX = {0, 39, 68};
        // Integer halving centres the shadow. For example, idx 0 is 39 wide, so dx = x - 19.
        int dx = x - size[idx][0] / 2;
        int dy = y - size[idx][1] / 2;
        this.drawSpriteClipped(g, this.bannerImages2[0], dx, dy - 1, 0 + srcX[idx], 20, size[idx][0], size[idx][1]);
    }

    private void drawContainer(Graphics g, int x, int y, int animState, int type, int track) {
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

    private void drawPickup(Graphics g, int x, int y, int t) {
        byte[][] data = {{0, 21, 14}, {21, 32, 14}};
        // Only t of 70 and 71 draws, with the sprite centred on x and its bottom at y. t must not
        // be below 70. The second frame starts at source x 21, where the first one ends.
        int f = t - 70;
        if (f < 2) {
            this.drawSpriteClipped(g, this.hudImages[0], x - data[f][1] / 2, y - data[f][2], data[f][0], 0, data[f][1], data[f][2]);
        }
    }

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
        if (this.screenState == _stageDialog) {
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
            // The single-actor anchor is the horizontal centre, 57 px below panelY. It has no
            // lift, so drawY equals groundY.
            screenX = getWidth() / 2;
            groundY = this.panelY + 57;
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
                    // unitAltitude acts as height above ground. The body rises with it while
                    // shadows drawn at groundY stay on the ground line.
                    drawY = groundY - this.unitAltitude[drawIndex];
                }

                // Slot 0 in state 21 gets two copies of the effect image 10 px apart. It then
                // loses one actorFlag count here and another in the effect switch below, so it can
                // drop two counts per frame.
                if (drawIndex == 0 && this.actorFlag[drawIndex] > 0 && this.unitState[drawIndex] == 21) {
                    if (this.unitFacing[drawIndex] == 2) {
                        this.drawImageMode(graphics, this.warriorImages[6], screenX + 20 + 10 - 21, drawY - 40, 1);
                    } else {
                        graphics.drawImage(this.warriorImages[6], screenX - 20 - 10 - 10, drawY - 40, 20);
                    }

                    this.unitTimer[drawIndex] = 6;
                    if (this.unitFacing[drawIndex] == 2) {
                        this.drawImageMode(graphics, this.warriorImages[6], screenX + 20 - 21, drawY - 40, 1);
                    } else {
                        graphics.drawImage(this.warriorImages[6], screenX - 20 - 10, drawY - 40, 20);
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
                if (screenX > -100 && screenX < getWidth() + 100) {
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
                        if (this.unitAltitude[drawIndex] > 0) {
                            this.drawShadow(graphics, screenX, groundY, 2);
                        } else {
                            this.drawShadow(graphics, screenX, groundY, 1);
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
                            if (this.unitAltitude[drawIndex] > 0) {
                                this.drawShadow(graphics, screenX, groundY, 1);
                            } else {
                                this.drawShadow(graphics, screenX, groundY, 0);
                            }
                        }

                        this.drawWarrior(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1);
                        if (this.screenState == 23) {
                            if (this.comboCounters[0] > 0) {
                                if (this.comboCounters[8] > 0) {
                                    int textX = this.comboCounters[5] - this.scrollX + this.randomRange(-10, 11) - 20;
                                    if (this.comboCounters[9] > 0) {
                                        textX -= 10;
                                    }

                                    // comboCounters[0] lifts the text as it grows. [9] selects the
                                    // string and moves it 7 px up per step, and randomRange adds
                                    // fresh jitter each frame.
                                    int textY = this.comboCounters[7] - 20 - this.comboCounters[0] + this.randomRange(-3, 4) - 7 - 7 * this.comboCounters[9];
                                    if (this.comboCounters[9] == 0) {
                                        this.drawOutlinedText(graphics, "\u5389\u5bb3\uff01\uff01", textX, textY, Font.getFont(0, 0, 8), 4774136, 20);
                                    }

                                    if (this.comboCounters[9] == 1) {
                                        this.drawOutlinedText(graphics, "\u54c8\u54c8\uff01", textX, textY, Font.getFont(0, 0, 16), 13382604, 20);
                                    }

                                    if (this.comboCounters[9] == 2) {
                                        this.drawOutlinedText(graphics, "\u770b\u6211\u7684\u5389\u5bb3", textX, textY, Font.getFont(0, 0, 16), 13382604, 20);
                                    }
                                } else {
                                    // The icon X is clamped to between 24 and width minus 48. This
                                    // keeps the three 24 px icons on screen. On a 176 px screen
                                    // iconX stays within 24 to 128.
                                    int iconX = this.comboCounters[5] - this.scrollX;
                                    if (iconX > getWidth() - 48) {
                                        iconX = getWidth() - 48;
                                    }

                                    if (iconX < 24) {
                                        iconX = 24;
                                    }

                                    if (this.comboCounters[3] > 0) {
                                        // comboCounters[3] and [4] are 1-based cells in a strip of
                                        // 24 px cells, so cell 3 starts at x 48. A value of 0 in
                                        // [3] hides the first icon. The third icon always uses the
                                        // cell at 216.
                                        this.drawSpriteClipped(graphics, this.bannerImages2[1], iconX - 24, this.comboCounters[7] - 64 - this.comboCounters[0], (this.comboCounters[3] - 1) * 24, 0, 24, 24);
                                    }

                                    this.drawSpriteClipped(graphics, this.bannerImages2[1], iconX, this.comboCounters[7] - 64 - this.comboCounters[0], (this.comboCounters[4] - 1) * 24, 0, 24, 24);
                                    this.drawSpriteClipped(graphics, this.bannerImages2[1], iconX + 24, this.comboCounters[7] - 64 - this.comboCounters[0], 216, 0, 24, 24);
                                }
                            }

                            if (this.levelUpPopup[0] > 0) {
                                this.levelUpPopup[0]--;
                                // The Y is levelUpPopup[2] minus 56 minus the count, so the sprite moves
                                // down one pixel each frame as levelUpPopup[0] counts down.
                                this.drawSpriteClipped(graphics, this.bannerImages2[0], screenX - 22, this.levelUpPopup[2] - 56 - this.levelUpPopup[0], 0, 53, 44, 23);
                            }
                        }
                        break;
                    case 20:
                    case 21:
                    case 22:
                        if (this.screenState != 28 && this.screenState != 29) {
                            // Types 20 to 22 bob by toggling unitAltitude between 0 and 1 with
                            // animFrame, except in states 28 and 29. This write happens during
                            // drawing.
                            this.unitAltitude[drawIndex] = this.animFrame % 2;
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
                            if (this.unitAltitude[drawIndex] > 0) {
                                this.drawShadow(graphics, screenX, groundY, 2);
                            } else {
                                this.drawShadow(graphics, screenX, groundY, 1);
                            }

                            this.drawPikemanVariant(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 0);
                        }
                        break;
                    case 33:
                        if (this.actorCooldown[drawIndex] % 2 == 0) {
                            if (this.unitAltitude[drawIndex] > 0) {
                                this.drawShadow(graphics, screenX, groundY, 2);
                            } else {
                                this.drawShadow(graphics, screenX, groundY, 1);
                            }

                            this.drawPikemanVariant(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1, 1);
                        }
                        break;
                    case 35:
                    case 36:
                    case 37:
                        if (this.actorCooldown[drawIndex] % 2 == 0) {
                            if (this.unitAltitude[drawIndex] > 0) {
                                this.drawShadow(graphics, screenX, groundY, 1);
                            } else {
                                this.drawShadow(graphics, screenX, groundY, 0);
                            }

                            this.drawHammerman(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1);
                        }
                        break;
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                        if (this.actorCooldown[drawIndex] % 2 == 0) {
                            if (this.unitAltitude[drawIndex] > 0) {
                                this.drawShadow(graphics, screenX, groundY, 2);
                            } else {
                                this.drawShadow(graphics, screenX, groundY, 1);
                            }

                            this.drawKnifeman(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1);
                        }
                        break;
                    case 50:
                    case 51:
                        if (this.unitAltitude[drawIndex] > 0) {
                            this.drawShadow(graphics, screenX, groundY, 2);
                        } else {
                            this.drawShadow(graphics, screenX, groundY, 1);
                        }

                        this.drawContainer(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitType[drawIndex], this.actorBehavior[drawIndex]);
                        break;
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                        this.drawShadow(graphics, screenX, groundY, 1);
                        this.drawSoldier(graphics, screenX, drawY, this.actorFrame[drawIndex], this.unitFacing[drawIndex] - 1);
                        break;
                    case 70:
                    case 71:
                        this.drawShadow(graphics, screenX, groundY, 2);
                        this.drawPickup(graphics, screenX, drawY, this.unitType[drawIndex]);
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
                            graphics.drawImage(this.bannerImages3[bannerIndex], screenX + xSpacing - offsetTable[bannerVariant][0] + posOffX, drawY + ySpacing - offsetTable[bannerVariant][2] + posOffY, 20);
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
        // trainingSkill. Skill 0 pairs with 70, 1 with 53, 2 with 21 and 3 with 54.
        if (this.unitType[59] > 0 || this.screenState == 10) {
            switch(this.trainingSkill) {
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

            // In state 13 with trainingSkill 2 or 3, slot 59 is drawn beside the centred actor. This
            // happens only while actorFrame[59] is not negative.
            if (this.screenState == 13 && (this.trainingSkill == 2 || this.trainingSkill == 3) && this.actorFrame[59] >= 0) {
                if (this.unitAltitude[59] > 0) {
                    this.drawShadow(graphics, screenX - 20, groundY, 2);
                } else {
                    this.drawShadow(graphics, screenX - 20, groundY, 1);
                }

                switch(this.unitState[59]) {
                case 41:
                case 42:
                    // The pikeman's frame and height change as unitTimer[59] passes 19. For states 45
                    // and 46 the thresholds are 14 and exactly 14.
                    if (this.unitTimer[59] > 19) {
                        this.drawPikeman(graphics, screenX - 20, groundY - 10, 3, 0, 0);
                    } else {
                        this.drawPikeman(graphics, screenX - 20, groundY, 4, 0, 0);
                    }
                    break;
                case 45:
                case 46:
                    if (this.unitTimer[59] > 14) {
                        this.drawPikeman(graphics, screenX, groundY - 30, 4, 0, 0);
                    } else if (this.unitTimer[59] == 14) {
                        this.drawPikeman(graphics, screenX + 15, groundY - 10, 4, 0, 0);
                    } else {
                        this.drawPikeman(graphics, screenX - 20, groundY - 10, 3, 0, 0);
                    }
                    break;
                case 80:
                    this.drawPikeman(graphics, screenX - 20, groundY, 4, 0, 0);
                    break;
                default:
                    this.drawPikeman(graphics, screenX - 20, groundY, this.actorFrame[59], 0, 0);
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
        int healthBar = this.playerStats[0] / 30;
        int mpBar = this.playerStats[2] / 30;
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
            realHealthBar = this.unitHealth[0] * healthBar / this.playerStats[0];
            graphics.setColor(214, 0, 0);
            graphics.fillRect(firstLeng + 3 + 26, 5, realHealthBar, 3);
            graphics.setColor(255, 82, 107);
            graphics.drawLine(firstLeng + 3 + 26, 6, firstLeng + 3 + 26 + realHealthBar, 6);
        }

        if (this.playerStats[1] > 0) {
            realHealthBar = this.playerStats[1] * mpBar / this.playerStats[2];
            graphics.setColor(90, 132, 33);
            graphics.fillRect(firstLeng + 3 + 26, 11, realHealthBar, 3);
            graphics.setColor(140, 198, 57);
            // This bar scales playerStats[1] against playerStats[2], the same way the health bar scales
            // unitHealth[0].
            graphics.drawLine(firstLeng + 3 + 26, 12, firstLeng + 3 + 26 + realHealthBar, 12);
        }

        // levelBounds entries are scaled by 16 to compare with posX. The marker shows on 4 of
        // every 6 frames, when the counter mod 6 is 1 to 4, so it blinks.
        if (this.posX[0] < levelBounds[this.currentChapter][this.sectionIndex + 1] * 16 && this.timeCounters[0] % 6 >= 1 && this.timeCounters[0] % 6 <= 4) {
            this.drawSpriteClipped(graphics, this.bannerImages2[0], getWidth() - 26, 6, 37, 32, 24, 16);
        }

        if (this.currentChapter == 0) {
            this.drawSnow(graphics);
        } else if (this.currentChapter == 1 || this.currentChapter == 3 || this.currentChapter == 5) {
            this.drawForeground(graphics);
        }

        // The bar shows slot 40's health as a percentage of maxHealth(40), capped at 100.
        // It is a 100 px fill inside a 102 px frame, so 30 of 60 gives 50 px.
        if (this.boss20Active || this.boss21Active || this.boss22Active) {
            this.drawSpriteClipped(graphics, this.bannerImages2[0], 10, getHeight() - 24, 44, 53, 16, 7);
            graphics.setColor(0);
            graphics.fillRect(9, getHeight() - 15, 102, 7);
            if (this.unitHealth[40] > 0) {
                graphics.setColor(255, 0, 0);
                realHealthBar = this.unitHealth[40] * 100 / this.maxHealth(40);
                if (realHealthBar > 100) {
                    realHealthBar = 100;
                }

                graphics.fillRect(10, getHeight() - 14, realHealthBar, 5);
            }
        }

        // This is stored after drawing, so anything reading playerStats[3] and [4] before the next
        // frame's end sees this frame's slot 0 position.
        this.playerStats[3] = this.posX[0];
        this.playerStats[4] = this.posY[0];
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
     * Moves and draws 80 flakes over a fixed 256 px wide field. flakeTravel[i] builds up each
     * flake's travel. Half of it moves the flake left and half moves it down, for a 1:1 diagonal
     * drift. Since travel grows by the flake's size each frame, larger flakes move faster.
     */
    private void drawSnow(Graphics graphics) {
        graphics.setColor(233, 233, 233);

        for (int particleIndex = 0; particleIndex < 80; ++particleIndex) {
            int rawValue = this.flakeTravel[particleIndex];
            int halfValue = rawValue >> 1;
            int movedX = this.particleBaseX[particleIndex] - halfValue + fixedToInt(fixedMul(14, fixedToInt(rawValue % getWidth())));
            int movedY = this.particleY[particleIndex] + halfValue;
            int size = this.particleSize[particleIndex];
            graphics.fillRect(movedX, movedY, size, size);
            this.flakeTravel[particleIndex] += size;
            if (movedX < -5) {
                // The base is reset so the flake reappears at x 256. With halfValue 30, the base
                // becomes 286 and 286 - 30 = 256.
                this.particleBaseX[particleIndex] = 256 + halfValue;
            } else if (movedX > 261) {
                // Leaving the right side puts the flake back at x 0.
                this.particleBaseX[particleIndex] = halfValue;
            }

            if (movedY > getHeight()) {
                // A flake past the bottom restarts at the top with zero travel, a random X and a
                // new size.
                this.particleBaseX[particleIndex] = this.randomRange(0, 256);
                this.particleY[particleIndex] = 0;
                this.flakeTravel[particleIndex] = 0;
                this.particleSize[particleIndex] = this.randomRange(1, 3);
            }

            if (movedY < 0) {
                // A flake above the top is sent below the bottom, so the check above resets it on
                // the next frame.
                this.particleY[particleIndex] = getHeight() + halfValue;
            }
        }
    }

	private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(3342438);
		graphics.fillRoundRect(x, y, width, height, 8, 8);
		graphics.setColor(16750848);
		// Two outlines offset by one pixel each way thicken the side edges.
		graphics.drawRoundRect(x - 1, y, width - 1, height - 1, 8, 8);
		graphics.drawRoundRect(x + 1, y, width - 1, height - 1, 8, 8);
		// corner pieces from the banner sheet
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x - 1, y - 1, 44, 60, 8, 8);
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x - 1, y + height - 7, 44, 68, 8, 8);
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x + width - 7, y - 1, 52, 60, 8, 8);
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x + width - 7, y + height - 7, 52, 68, 8, 8);
	}

	/**
	 * Mode 0 draws normally, and any other mode draws the image mirrored.
	 */
	private void drawImageMode(Graphics graphics, Image image, int x, int y, int mode) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (mode == 0) {
			graphics.drawImage(image, x, y, 20);
		} else {
			// 8192 = horizontal flip
			directGraphics.drawImage(image, x, y, 20, 8192);
		}

	}

	/**
	 * The image is shifted so its (srcX, srcY) lands at (x, y), and the clip keeps only the width
	 * by height cell. The clip is then reset to the full screen, so any earlier clip is lost.
	 */
	private void drawSpriteClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	private void drawDigit(Graphics graphics, int x, int y, int digit) {
		// Digits are 6x9 cells along the top of the sheet, so digit 3 starts at srcX 18.
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x, y, digit * 6, 0, 6, 9);
	}

	private void drawOutlinedText(Graphics graphics, String text, int x, int y, Font font, int color, int anchor) {
		graphics.setFont(font);
		// Four one-pixel black copies form the outline under the coloured text.
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	// Lines in text are terminated by '&'
	private void drawTextLines(Graphics graphics, String text, int lineCount, int x, int y, int lineHeight, int anchor) {
		int end = -1;

		for (int line = 0; line < lineCount; ++line) {
			end = end + 1;
			// Java evaluates the begin index before the assignment, so each piece runs from just
			// past the previous '&' up to the next one. For example, "AB&CD&" with two lines draws
			// "AB" and "CD". The text needs at least lineCount '&' marks, or indexOf gives -1 and
			// substring throws.
			this.drawOutlinedText(graphics, text.substring(end, end = text.indexOf("&", end)), x, y + line * lineHeight, Font.getFont(0, 0, 8), 16777215, anchor);
		}

	}

	private void clearScreen(Graphics graphics, int color) {
		// The clip is reset first so an earlier clip cannot limit the fill. The font set here
		// stays in effect for later text.
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(color);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setFont(Font.getFont(0, 0, 8));
	}

	private void initStage() {
		int row;
		int col;
		// Copied element by element, so later changes to waveThresholds leave initialWaveThresholds as it is.
		for (row = 0; row < 6; ++row) {
			for (col = 0; col < 11; ++col) {
				this.waveThresholds[row][col] = initialWaveThresholds[row][col];
			}
		}

		this.horizontalShakeTimer = 0;
		this.verticalShakeTimer = 0;
		this.leftBound = 0;
		this.scrollY = 10;
		// For example, a width of 176 gives 175/32+2 = 7 columns, which exactly fills
		// columnOffsets. Any width above 192 would index past its 7 entries.
		this.columnCount = (this.getWidth() - 1) / 32 + 2;

		for (row = 0; row < this.columnCount; ++row) {
			this.columnOffsets[row] = row * 32;
			this.columnTileIndex[row] = row % this.columnCount;
		}

		// A width of 176 gives 176/44+2 = 6, matching the 6-entry wideTileOffsets and wideTileIndex.
		// Widths above 219 overrun them.
		this.wideTileCount = (this.getWidth()) / 44 + 2;

		for (row = 0; row < this.wideTileCount; ++row) {
			this.wideTileOffsets[row] = row * 44;
			this.wideTileIndex[row] = row % this.wideTileCount;
		}

		this.boss20Active = false;
		this.boss21Active = false;
		this.boss22Active = false;
		this.stageCleared = false;
		// For example, optionValues[0] = 3 gives (5-3)*30+20 = 80.
		this.frameDelay = (5 - this.optionValues[0]) * 30 + 20;
		this.updatePlayerStats();
		this.unitHealth[0] = this.playerStats[0];
		this.playerStats[1] = this.playerStats[2];
		this.skillLevels[0] = 0;
		this.selectedUnit = -1;
		// When currentChapter is 999 and the battle was not won, the stored stage is kept and the
		// entity, data and particle reset below is skipped.
		if (this.battleWon || this.currentChapter != 999) {
			this.currentChapter = this.chapterStats[0];
		}

		this.timeCounters[0] = 0;

		for (row = 0; row < 8; ++row) {
			for (col = 0; col < 2; ++col) {
				this.offsets[row][col] = 0;
			}
		}

		if (this.currentChapter != 999) {
			this.scrollX = 0;
			this.sectionIndex = 0;

			// The loop starts at 1 because slot 0 keeps the health restored above.
			for (row = 1; row < 60; ++row) {
				this.clearEntity(row);
			}

			this.objectData = this.loadStageData();
			this.spawnLevelObjects();
			this.skillLevelCaps[0] = 4;
			this.skillLevelCaps[1] = 10;
			this.skillLevelCaps[2] = 10;
			this.skillLevelCaps[3] = 10;
			this.skillLevelCaps[4] = 10;
			this.skillLevelCaps[5] = 10;
			this.skillLevelCaps[6] = 10;
			this.skillLevelCaps[7] = 10;
			this.recomputePlayerDamage();

			for (row = 0; row < 80; ++row) {
				this.particleBaseX[row] = this.randomRange(0, 256);
				this.particleY[row] = this.randomRange(0, this.getHeight());
				this.flakeTravel[row] = 0;
				this.particleSize[row] = this.randomRange(1, 3);
			}

		}
	}

	// objectData records are 5 bytes: stage, tile x, tile y, type, behavior
	private void spawnLevelObjects() {
		// Level coordinates are in 16 px tiles. maxScrollX is the scroll position at which the right
		// screen edge meets rightBound.
		this.rightBound = levelBounds[this.currentChapter][this.sectionIndex + 2] * 16;
		this.maxScrollX = this.rightBound - this.getWidth();
		// The playfield is 106 px tall and centred vertically, with a 40 px offset. For example, a
		// height of 208 gives horizonY = scrollY + 40 + 51.
		this.horizonY = this.scrollY + 40 + (this.getHeight() - 106) / 2;
		this.bottomLimit = 40 + (this.getHeight() - 106) / 2 + 90;
		this.sectionKills = 0;

		// Only records whose first byte equals sectionIndex are used, and trailing bytes short of a
		// full record are ignored. Bytes are signed, so fields above 127 read as negative.
		for (int record = 0; record < this.objectData.length / 5; ++record) {
			if (this.objectData[record * 5 + 0] == this.sectionIndex) {
				switch (this.objectData[record * 5 + 3]) {
				case 10:
					this.setupEntity(0, this.objectData[record * 5 + 3], (levelBounds[this.currentChapter][this.sectionIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 20:
				case 21:
				case 22:
					// Types 20 to 22 always share slot 40, so the last such record wins, while
					// each sets its own flag.
					int slotIndex = 40;
					if (this.objectData[record * 5 + 3] == 20) {
						this.boss20Active = true;
					} else if (this.objectData[record * 5 + 3] == 21) {
						this.boss21Active = true;
					} else {
						this.boss22Active = true;
					}

					this.setupEntity(slotIndex, this.objectData[record * 5 + 3], (levelBounds[this.currentChapter][this.sectionIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 31:
				case 32:
				case 33:
				case 34:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.currentChapter][this.sectionIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 35:
				case 36:
				case 37:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.currentChapter][this.sectionIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 40:
				case 41:
				case 42:
				case 43:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.currentChapter][this.sectionIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 50:
				case 51:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.currentChapter][this.sectionIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.currentChapter][this.sectionIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				// An unknown type still consumes a slot chosen by findEntityIndex.
				default:
					this.clearEntity(this.findEntityIndex(0));
				}
			}
		}

		// Draw order is reset to slot order after every spawn pass.
		for (int slot = 0; slot < 60; ++slot) {
			this.drawOrder[slot] = slot;
		}

	}

	private void exitStage(boolean keepProgress) {
		if (keepProgress) {
			this.battleStarted = true;
			this.setState(-1, 23);
		} else {
			this.currentChapter = 0;
			this.sectionIndex = 0;
			this.chapterStats[0] = 0;
			this.unitHealth[0] = this.playerStats[0];
			this.playerStats[1] = this.playerStats[2];

			// Progress is zeroed before saving, so the save holds the reset values.
			this.saveGame();
			this.setState(0, 3);
		}

	}

	// spawnData records are 6 bytes: chapter, stage, type, count, side, trigger
	private void spawnTimedEntities(int trigger) {
		for (int record = 0; record < this.spawnData.length / 6; ++record) {
			if (this.currentChapter == this.spawnData[record * 6 + 0] && this.sectionIndex == this.spawnData[record * 6 + 1] && trigger == this.spawnData[record * 6 + 5]) {
				for (int k = 0; k < this.spawnData[record * 6 + 3]; ++k) {
					int slot = this.findEntityIndex(0);
					if (this.spawnData[record * 6 + 4] == 0) {
						// Side 0 enters just past the right screen edge and side 1 just past the
						// left. Units stack two per 16 px row, so k = 0 and 1 go on row 1 and k =
						// 2 and 3 on row 2. Other side values spawn nothing.
						this.setupEntity(slot, this.spawnData[record * 6 + 2], this.scrollX + this.getWidth() + 16, this.horizonY + (1 + k / 2) * 16, 0);
					} else if (this.spawnData[record * 6 + 4] == 1) {
						this.setupEntity(slot, this.spawnData[record * 6 + 2], this.scrollX - 16, this.horizonY + (1 + k / 2) * 16, 0);
					}
				}
			}
		}

	}

	private void setupEntity(int slot, int type, int x, int y, int behavior) {
		this.unitType[slot] = type;
		this.posX[slot] = x;
		this.posY[slot] = y;
		this.unitState[slot] = 10;
		this.unitTimer[slot] = 0;
		this.moveDirection[slot] = 2;
		this.unitAltitude[slot] = 0;
		this.actorFrame[slot] = 0;
		this.unitFacing[slot] = 2;
		this.actorFlag[slot] = 0;
		this.actorCooldown[slot] = 0;
		this.actorBehavior[slot] = behavior;
		switch (this.unitType[slot]) {
		case 10:
			this.unitSize[slot] = 28;
			this.moveDirection[slot] = 1;
			this.unitFacing[slot] = 1;
			return;
		case 20:
		case 21:
		case 22:
			this.unitSize[slot] = 23;
			// maxHealth reads unitType[slot], so the type must be stored first.
			this.unitHealth[slot] = this.maxHealth(slot);
			return;
		case 31:
		case 32:
		case 33:
		case 34:
			this.unitSize[slot] = 22;
			this.unitHealth[slot] = this.maxHealth(slot);
			return;
		case 35:
		case 36:
		case 37:
			this.unitSize[slot] = 20;
			this.unitHealth[slot] = this.maxHealth(slot);
			return;
		case 40:
		case 41:
		case 42:
		case 43:
			this.unitSize[slot] = 18;
			this.unitHealth[slot] = this.maxHealth(slot);
			return;
		case 50:
		case 51:
			this.unitSize[slot] = 20;
			this.unitHealth[slot] = 1;
			this.unitTimer[slot] = -1;
			this.moveDirection[slot] = -1;
			this.unitAltitude[slot] = -1;
			this.unitSize[slot] = 10;
			this.unitFacing[slot] = -1;
			this.unitHealth[slot] = 1;
			return;
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
			this.unitSize[slot] = 20;
			this.unitHealth[slot] = 1;
			return;
		default:
		}
	}

	private int maxHealth(int slot) {
		int value = 0;
		switch (this.unitType[slot]) {
		case 20:
		case 21:
		case 22:
			// Types 20 to 22 use baseHealthTable entries 11 to 13 and grow by a third per
			// chapterStats[1] step. For example, 1500 * (3+3) / 3 = 3000. The multiply happens
			// before the truncating divide.
			value = baseHealthTable[11 + this.unitType[slot] - 20] * (3 + this.chapterStats[1] * 1) / 3;
			break;
		case 31:
		case 32:
		case 33:
		case 34:
			// Other types grow by 10% per step. For example, type 31 with chapterStats[1] = 2
			// gives 150 * 120 / 100 = 180. Types not listed return 0.
			value = baseHealthTable[0 + this.unitType[slot] - 31] * (100 + this.chapterStats[1] * 10) / 100;
			break;
		case 35:
		case 36:
		case 37:
			value = baseHealthTable[4 + this.unitType[slot] - 35] * (100 + this.chapterStats[1] * 10) / 100;
			break;
		case 40:
		case 41:
		case 42:
		case 43:
			value = baseHealthTable[7 + this.unitType[slot] - 40] * (100 + this.chapterStats[1] * 10) / 100;
		}

		return value;
	}

	private void setupBasicEntity(int slot, int type, int x, int y, int behavior) {
		this.unitType[slot] = type;
		this.posX[slot] = x;
		this.posY[slot] = y;
		this.unitState[slot] = 42;
		this.unitTimer[slot] = 15;
		this.moveDirection[slot] = 0;
		this.unitAltitude[slot] = 10;
		this.unitSize[slot] = 1;
		this.actorFrame[slot] = 0;
		this.unitFacing[slot] = 0;
		this.actorFlag[slot] = 1;
		this.actorCooldown[slot] = 0;
		this.unitHealth[slot] = 0;
		this.actorBehavior[slot] = behavior;
	}

	private void clearEntity(int slot) {
		this.unitType[slot] = 0;
		// posX -1 is what marks the slot free for findEntityIndex. unitHealth is left as it was.
		this.posX[slot] = -1;
		this.posY[slot] = -1;
		this.unitState[slot] = -1;
		this.unitTimer[slot] = -1;
		this.moveDirection[slot] = -1;
		this.unitAltitude[slot] = -1;
		this.unitSize[slot] = -1;
		this.actorFrame[slot] = -1;
		this.unitFacing[slot] = -1;
		this.actorFlag[slot] = -1;
		this.actorBehavior[slot] = -1;
		this.actorCooldown[slot] = 0;
	}

	// mode 0: slot with the smallest x among 1..40; mode 1: count of combat units
	private int findEntityIndex(int mode) {
		int result = 0;
		if (mode == 0) {
			result = 1;
		}

		for (int k = 1; k < 41; ++k) {
			if (mode != 0) {
				if (mode == 1 && this.unitType[k] >= 31 && this.unitType[k] <= 43) {
					++result;
				}
			} else if (this.posX[result] > this.posX[k]) {
				result = k;
			}
		}

		return result;
	}

   /**
    * Full-screen canvas holding the game state. Units live in parallel arrays of 60 slots indexed by
    * slot number.
    */

   // One game tick: slot 0 is the player, slots 1..59 are the other units and effects.
   private void updateGame() {
      // This is cleared every tick, so the checks of selectedUnit below only see a value set by
      // calls made during this tick.
      selectedUnit = -1;

      // Cooldowns count down only for slots 0..40. Slots 41..59 keep whatever actorCooldown they
      // are given.
      for (int i = 0; i < 60; ++i) {
         if (unitState[i] == 10) {
            actorFrame[i] = 0;
         }

         if (i < 41 && actorCooldown[i] > 0) {
            --actorCooldown[i];
         }
      }

      activeIndex = 0;

      // When the player's timer has run out, the player falls back to idle (10), or to 11 with 15
      // ticks when a unit is held. Otherwise its state's step runs, and most states leave this
      // block through break playerStep.
      playerStep:
      {
         if (unitTimer[0] > 0) {
            int i;
            switch (unitState[0]) {
               case 11:
                  actorFrame[0] = 1;
                  --unitTimer[0];
                  break playerStep;
               case 12:
                  this.moveCurrentUnit();
                  break playerStep;
               case 13:
                  ++actorFrame[0];
                  // Frames loop 5, 6, 5, 6 while the move lasts.
                  if (actorFrame[0] > 6) {
                     actorFrame[0] = 5;
                  }

                  switch (moveDirection[0]) {
                     case 1:
                        // Each tick moves timer/2 + 2 px, so the slide slows as the timer runs
                        // down. A timer of 8 moves 6 px and a timer of 1 moves 2 px. x is kept
                        // within leftBound+10 .. rightBound-10.
                        posX[0] += unitTimer[0] / 2 + 2;
                        if (posX[0] > rightBound - 10) {
                           posX[0] = rightBound - 10;
                        }
                        break;
                     case 2:
                        posX[0] -= unitTimer[0] / 2 + 2;
                        if (posX[0] < leftBound + 10) {
                           posX[0] = leftBound + 10;
                        }
                        break;
                     case 3:
                        posY[0] -= unitTimer[0] / 2 + 2;
                        // Both vertical clamps pin the position exactly to the limit: posY +=
                        // horizonY - posY leaves posY == horizonY.
                        if (posY[0] < horizonY) {
                           posY[0] += horizonY - posY[0];
                        }
                        break;
                     case 4:
                        posY[0] += unitTimer[0] / 2 + 2;
                        if (posY[0] > bottomLimit) {
                           posY[0] -= posY[0] - bottomLimit;
                        }
                        break;
                     default:
                        break;
                  }

                  --unitTimer[0];
                  break playerStep;
               case 20:
               case 21:
                  this.walkCurrentUnit();
                  break playerStep;
               case 22:
                  actorFrame[0] = 13;
                  --unitAltitude[0];
                  --unitTimer[0];
                  // On the last tick all 15 hit flags are cleared and the player returns to idle
                  // with no velocity.
                  if (unitTimer[0] < 2) {
                     for (i = 0; i < 15; ++i) {
                        hitFlags[i] = 0;
                     }

                     unitState[0] = 10;
                     unitAltitude[0] = 0;
                  }
                  break playerStep;
               case 44:
                  // The player moves only on the last four ticks, always toward smaller x, by the
                  // timer value: 4+3+2+1 = 10 px in all.
                  if (unitTimer[0] < 5) {
                     actorFrame[0] = 7;
                     posX[0] -= unitTimer[0];
                     this.clampUnitX(0);
                     --unitTimer[0];
                     break playerStep;
                  }

                  --unitTimer[0];
                  break playerStep;
               case 48:
                  // The heal happens once, on the last tick, and is capped at playerStats[0]. The
                  // pickup slot is cleared afterwards.
                  if (unitTimer[0] == 1) {
                     actorFrame[0] = 10;
                     if (unitType[powerupIndex] == 71) {
                        unitHealth[0] += 400;
                     } else {
                        unitHealth[0] += 200;
                     }

                     if (unitHealth[0] > this.playerStats[0]) {
                        unitHealth[0] = this.playerStats[0];
                     }

                     nearTarget = false;
                     this.clearEntity(powerupIndex);
                     powerupIndex = 0;
                  }

                  --unitTimer[0];
                  break playerStep;
               case 51:
                  // This is a plain break, not break playerStep. The timer is decremented once,
                  // after the shared animation below.
                  break;
               case 52:
                  switch (unitTimer[0]) {
                     // Case 3 targets enemies and then falls through to set frame 6, like cases 1
                     // and 2.
                     case 3:
                        this.targetEnemies(unitState[0]);
                     case 1:
                     case 2:
                        actorFrame[0] = 6;
                        break;
                     case 4:
                        actorFrame[0] = 11;
                        actorFlag[0] = 1;
                  }

                  --unitTimer[0];
                  break playerStep;
               case 53:
                  // On the last four ticks the player lunges timer*4 px: 16+12+8+4 = 40 px before
                  // clamping.
                  if (unitTimer[0] < 5) {
                     switch (unitFacing[0]) {
                        case 1:
                           posX[0] += unitTimer[0] << 2;
                           if (posX[0] > rightBound - 10) {
                              posX[0] = rightBound - 10;
                           }
                           break;
                        case 2:
                           posX[0] -= unitTimer[0] << 2;
                           if (posX[0] < leftBound + 10) {
                              posX[0] = leftBound + 10;
                           }
                     }
                  }

                  if (unitTimer[0] == 3) {
                     this.alertNearbyUnits();
                     prevScreenState = screenState;
                     screenState = 24;
                     actorFlag[0] = 2;
                  }
                  break;
               case 54:
                  switch (unitFacing[0]) {
                     case 1:
                        // The player moves timer+1 px per tick. Case 2 falls into an empty
                        // default.
                        posX[0] += unitTimer[0] + 1;
                        if (posX[0] > rightBound - 10) {
                           posX[0] = rightBound - 10;
                        }
                        break;
                     case 2:
                        posX[0] -= unitTimer[0] + 1;
                        if (posX[0] < leftBound + 10) {
                           posX[0] = leftBound + 10;
                        }
                     default:
                        break;
                  }

                  switch (unitTimer[0]) {
                     case 1:
                     case 2:
                     case 3:
                        actorFrame[0] = 12;
                        break;
                     case 4:
                        actorFrame[0] = 12;
                        this.targetEnemies(unitState[0]);
                        break;
                     // At timer 5 a repaint is requested with frame 1 before the screen switches
                     // to 25.
                     case 5:
                        actorFrame[0] = 1;
                        repaint();
                        prevScreenState = screenState;
                        screenState = 25;
                  }

                  --unitTimer[0];
                  break playerStep;
               case 70:
                  // Counts down from 20. At 20 the screen switches to 25. Ticks 17..15 add 60
                  // velocity each (180 in all). At 11 velocity resets to 60, at 10 it is -2 with a
                  // bounce, and at 9 it is 0. Cases 15..17 come after default but are still
                  // matched.
                  switch (unitTimer[0]) {
                     case 9:
                        unitAltitude[0] = 0;
                        actorFlag[0] = 4;
                        break;
                     case 10:
                        unitAltitude[0] = -2;
                        actorFrame[0] = 10;
                        horizontalShakeTimer = 10;
                        break;
                     case 11:
                        unitAltitude[0] = 60;
                        actorFrame[0] = 10;
                        break;
                     case 12:
                     case 13:
                     case 14:
                     default:
                        break;
                     case 15:
                     case 16:
                     case 17:
                        unitAltitude[0] += 60;
                        actorFrame[0] = 9;
                        break;
                     case 20:
                        actorFrame[0] = 7;
                        unitAltitude[0] = -1;
                        repaint();
                        prevScreenState = screenState;
                        screenState = 25;
                  }

                  --unitTimer[0];
                  break playerStep;
               case 82:
                  // At timer 20 a held unit is released into the fall of state 42 with 15 ticks.
                  if (unitTimer[0] == 20) {
                     if (selectedUnit > -1) {
                        unitState[selectedUnit] = 42;
                        unitTimer[selectedUnit] = 15;
                        selectedUnit = -1;
                     }
                  } else if (unitTimer[0] > 12) {
                     actorCooldown[0] = animFrame % 3;
                  } else {
                     actorFrame[0] = 14;
                  }

                  // The timer stays at 1 here, so this branch repeats on every later tick while
                  // the player stays in state 82.
                  if (unitTimer[0] <= 1) {
                     battleStarted = false;
                     screenState = 28;
                     setSoftActions(NO_ACTION, ADVANCE_ACTION);
                     this.playSound(2);
                  } else {
                     --unitTimer[0];
                  }

                  // While animFrame is below 9, each tick sleeps 100 ms.
                  if (animFrame < 9) {
                     this.sleepMillis(100);
                  }
                  break playerStep;
               default:
                  break playerStep;
            }

            // States 51 and 53 end here with a shared attack animation
            switch (unitTimer[0]) {
               case 1:
               case 2:
                  actorFrame[0] = 0;
                  break;
               case 3:
                  actorFrame[0] = 7;
                  break;
               case 4:
                  actorFrame[0] = 8;
                  this.targetEnemies(unitState[0]);
                  break;
               case 5:
                  actorFrame[0] = 6;
                  break;
               default:
                  break;
            }

            --unitTimer[0];
         } else {
            if (selectedUnit > -1) {
               unitState[0] = 11;
               unitTimer[0] = 15;
            } else {
               unitState[0] = 10;
            }

            unitAltitude[0] = 0;
         }
      }

      for (int i = 1; i < 60; ++i) {
         // A held unit (selectedUnit) with no timer left is skipped, so neither its state step nor
         // updateUnitAi runs.
         if (selectedUnit != i || unitTimer[i] > 0) {
            if (screenState == 13) {
               // On screen state 13 the index jumps to 59, so only slot 59 is updated and the loop
               // ends after it.
               i = 59;
            }

            activeIndex = i;
            if (unitTimer[activeIndex] > 0) {
               switch (unitState[activeIndex]) {
                  case 10:
                     --unitTimer[activeIndex];
                     break;
                  case 12:
                     this.moveCurrentUnit();
                     break;
                  case 20:
                     walkCurrentUnit();
                     break;
                  case 30:
                  case 31:
                  case 32:
                  case 33:
                  case 34:
                  case 35:
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                  case 43:
                  case 44:
                  case 49:
                  case 50:
                  case 51:
                  case 52:
                  case 53:
                  case 54:
                  case 55:
                  case 56:
                  case 57:
                  case 58:
                  case 59:
                  case 63:
                  case 64:
                  case 65:
                  case 66:
                  case 67:
                  case 68:
                  case 69:
                  case 73:
                  case 74:
                  case 75:
                  case 76:
                  case 77:
                  case 78:
                  case 79:
                  case 83:
                  case 84:
                  case 85:
                  case 86:
                  case 87:
                  case 88:
                  case 89:
                  case 92:
                  case 93:
                  case 94:
                  case 95:
                  case 96:
                  case 97:
                  case 98:
                  case 99:
                  case 101:
                  case 102:
                  case 103:
                  case 104:
                  case 105:
                  case 106:
                  case 107:
                  case 108:
                  case 109:
                  case 112:
                  case 113:
                  case 115:
                  case 116:
                  case 117:
                  case 118:
                  case 119:
                  case 123:
                  case 124:
                  case 125:
                  case 126:
                  case 127:
                  case 128:
                  case 129:
                  case 132:
                  case 133:
                  case 134:
                  case 135:
                  case 136:
                  case 137:
                  case 138:
                  case 139:
                  case 140:
                  case 142:
                  case 143:
                  case 144:
                  case 145:
                  case 146:
                  case 147:
                  case 148:
                  case 149:
                  case 150:
                  case 151:
                  case 152:
                  case 153:
                  case 154:
                  case 155:
                  case 157:
                  case 158:
                  case 159:
                  // These states, and any not listed, do nothing here and do not even decrement
                  // the timer. A unit stays in them until other code changes its state or timer.
                  default:
                     break;
                  case 40:
                     battleStarted = false;
                     // Only the last 13 ticks move the unit. Types below 50 slide timer*4 px, and
                     // at 5 px inside the view edge (relative to scrollX) they switch to the fall
                     // of state 42 and take playerDamage[4]. Types 50..69 slide timer*2 once and go to
                     // state 47. Types 70 and above do not move.
                     if (unitTimer[activeIndex] < 14) {
                        if (unitTimer[activeIndex] == 13) {
                           actorFlag[activeIndex] = 1;
                        }

                        if (unitFacing[activeIndex] == 1) {
                           if (unitType[activeIndex] < 50) {
                              if (posX[activeIndex] - scrollX < 5) {
                                 posX[activeIndex] = scrollX + 5;
                                 unitState[activeIndex] = 42;
                                 unitTimer[activeIndex] = 30;
                                 this.damageUnit(activeIndex, playerDamage[4]);
                              } else {
                                 posX[activeIndex] -= unitTimer[activeIndex] << 2;
                                 this.clampUnitX(activeIndex);
                                 // buttonState[0] == 1 lets the view scroll with the unit. The
                                 // flag is reset, so the view scrolls for a single tick.
                                 if (buttonState[0] == 1) {
                                    scrollX -= unitTimer[activeIndex];
                                    this.clampScroll();
                                    buttonState[0] = 0;
                                 }
                              }
                           } else if (unitType[activeIndex] < 70 && unitState[activeIndex] != 47) {
                              posX[activeIndex] -= unitTimer[activeIndex] << 1;
                              unitState[activeIndex] = 47;
                              unitTimer[activeIndex] = 10;
                              unitAltitude[activeIndex] = 10;
                              this.damageUnit(activeIndex, playerDamage[4]);
                           }
                        } else if (unitType[activeIndex] < 50) {
                           if (posX[activeIndex] - scrollX > getWidth() - 5) {
                              posX[activeIndex] = getWidth() + scrollX - 5;
                              unitState[activeIndex] = 42;
                              unitTimer[activeIndex] = 30;
                              this.damageUnit(activeIndex, playerDamage[4]);
                           } else {
                              posX[activeIndex] += unitTimer[activeIndex] << 2;
                              this.clampUnitX(activeIndex);
                              if (buttonState[0] == 1) {
                                 scrollX += unitTimer[activeIndex];
                                 this.clampScroll();
                                 buttonState[0] = 0;
                              }
                           }
                        } else if (unitType[activeIndex] < 70 && unitState[i] != 47) {
                           posX[activeIndex] += unitTimer[activeIndex] << 1;
                           unitState[activeIndex] = 47;
                           unitTimer[activeIndex] = 10;
                           unitAltitude[activeIndex] = 10;
                           this.damageUnit(activeIndex, playerDamage[4]);
                        }

                        // Type 10 loops frames 1..4 and every other type holds frame 5.
                        switch (unitType[activeIndex]) {
                           case 10:
                              ++actorFrame[activeIndex];
                              if (actorFrame[activeIndex] > 4) {
                                 actorFrame[activeIndex] = 1;
                              }
                              break;
                           default:
                              actorFrame[activeIndex] = 5;
                        }
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 41:
                     // Counts down from 20. At 20 velocity halves, at 19 frame 6 is set, and at 18
                     // the unit lands with damage and a bounce. Ticks 17 and 16 set small
                     // velocities, and below that velocity is 0.
                     switch (unitTimer[activeIndex]) {
                        case 16:
                           unitAltitude[activeIndex] = 2;
                           break;
                        case 17:
                           unitAltitude[activeIndex] = 3;
                           break;
                        case 18:
                           unitAltitude[activeIndex] = -5;
                           horizontalShakeTimer = 5;
                           this.damageUnit(activeIndex, playerDamage[5]);
                           // Only slots 1..40 trigger or receive the splash. Every other unit of
                           // type above 22 is stunned (state 60, timer from randomRange(6, 18))
                           // and takes playerDamage[8].
                           if (activeIndex < 41) {
                              for (int other = 1; other < 41; ++other) {
                                 if (unitType[other] > 22) {
                                    if (other != activeIndex) {
                                       unitState[other] = 60;
                                       unitTimer[other] = this.randomRange(6, 18);
                                       actorFlag[other] = 1;
                                       this.damageUnit(other, playerDamage[8]);
                                    }

                                    // This check is outside the other != activeIndex test. So the
                                    // slamming unit itself is also sent to state 42 with timer 19
                                    // when its type is above 22 and its health is gone.
                                    if (unitHealth[other] <= 0) {
                                       unitState[other] = 42;
                                       unitTimer[other] = 19;
                                    }
                                 }
                              }
                           }
                           break;
                        case 19:
                           unitAltitude[activeIndex] = 0;
                           actorFrame[activeIndex] = 6;
                           break;
                        case 20:
                           unitAltitude[activeIndex] = unitAltitude[activeIndex] / 2;
                           actorFrame[activeIndex] = 5;
                           break;
                        default:
                           unitAltitude[activeIndex] = 0;
                     }

                     // While the timer is above 15 the unit moves timer/2 px per tick, e.g.
                     // 10+9+9+8+8 = 44 px over ticks 20..16. The low clamp is x = 10, not
                     // leftBound+10.
                     if (unitTimer[activeIndex] > 15) {
                        if (unitFacing[activeIndex] == 2) {
                           posX[activeIndex] += unitTimer[activeIndex] / 2;
                           if (posX[activeIndex] > rightBound - 10) {
                              posX[activeIndex] = rightBound - 10;
                           }
                        } else {
                           posX[activeIndex] -= unitTimer[activeIndex] / 2;
                           if (posX[activeIndex] < 10) {
                              posX[activeIndex] = 10;
                           }
                        }
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 42:
                     switch (unitType[activeIndex]) {
                        case 10:
                           ++actorFrame[activeIndex];
                           if (actorFrame[activeIndex] > 4) {
                              actorFrame[activeIndex] = 1;
                           }
                           break;
                        default:
                           actorFrame[activeIndex] = 5;
                     }

                     // Ticks 30..28 jitter the unit by -2, +3, -1 (mirrored for the other facing),
                     // a net shift of 0 px.
                     if (unitTimer[activeIndex] == 30) {
                        if (unitFacing[activeIndex] == 1) {
                           posX[activeIndex] -= 2;
                        } else {
                           posX[activeIndex] += 2;
                        }
                     } else if (unitTimer[activeIndex] == 29) {
                        if (unitFacing[activeIndex] == 1) {
                           posX[activeIndex] += 3;
                        } else {
                           posX[activeIndex] -= 3;
                        }
                     } else if (unitTimer[activeIndex] == 28) {
                        if (unitFacing[activeIndex] == 1) {
                           --posX[activeIndex];
                        } else {
                           ++posX[activeIndex];
                        }
                     } else if (unitTimer[activeIndex] < 20) {
                        unitAltitude[activeIndex] -= 23 - unitTimer[activeIndex];
                        if (unitAltitude[activeIndex] < 0) {
                           unitAltitude[activeIndex] = -2;
                           battleStarted = true;
                           actorFrame[activeIndex] = 6;
                           unitState[activeIndex] = 80;
                           unitTimer[activeIndex] = 10;
                        }

                        isRunning = false;
                     }

                     this.clampUnitX(activeIndex);
                     --unitTimer[activeIndex];
                     break;
                  case 45:
                  case 46:
                     // Position before this tick's move, passed to pushAwayUnits.
                     int startX = posX[activeIndex];
                     // state 46 is the charged push; remembered before the state is overwritten
                     boolean charged = unitState[activeIndex] == 46;
                     battleStarted = false;
                     if (unitTimer[activeIndex] < 14) {
                        if (unitTimer[activeIndex] == 13) {
                           actorFlag[activeIndex] = 1;
                        }

                        if (unitFacing[activeIndex] == 1) {
                           if (posX[activeIndex] - scrollX < 5) {
                              posX[activeIndex] = scrollX + 5;
                              unitState[activeIndex] = 42;
                              unitTimer[activeIndex] = 30;
                              if (charged) {
                                 this.damageUnit(activeIndex, playerDamage[4] << 1);
                              } else {
                                 this.damageUnit(activeIndex, playerDamage[4]);
                              }
                           } else {
                              posX[activeIndex] -= unitTimer[activeIndex] << 2;
                              this.clampUnitX(activeIndex);
                              if (buttonState[0] == 1) {
                                 scrollX -= unitTimer[activeIndex];
                                 this.clampScroll();
                                 buttonState[0] = 0;
                              }

                              // unitState is still 46 in this branch, the same as charged. The
                              // charged push also gains 7 velocity on each tick it moves.
                              if (unitState[activeIndex] == 46) {
                                 unitAltitude[activeIndex] += 7;
                              }
                           }
                        } else if (posX[activeIndex] - scrollX > getWidth() - 5) {
                           posX[activeIndex] = getWidth() + scrollX - 5;
                           unitState[activeIndex] = 42;
                           unitTimer[activeIndex] = 30;
                           if (charged) {
                              this.damageUnit(activeIndex, playerDamage[4] << 1);
                           } else {
                              this.damageUnit(activeIndex, playerDamage[4]);
                           }
                        } else {
                           posX[activeIndex] += unitTimer[activeIndex] << 2;
                           this.clampUnitX(activeIndex);
                           if (buttonState[0] == 1) {
                              scrollX += unitTimer[activeIndex];
                              this.clampScroll();
                              buttonState[0] = 0;
                           }

                           if (unitState[activeIndex] == 46) {
                              unitAltitude[activeIndex] += 7;
                           }
                        }

                        actorFrame[activeIndex] = 5;
                        // Pushing other units is skipped on screen state 13.
                        if (screenState != 13) {
                           this.pushAwayUnits(activeIndex, startX);
                        }
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 47:
                     if (unitTimer[activeIndex] >= 8) {
                        // The direction comes from the player's facing (slot 0), not this unit's.
                        // The unit moves +2 when the player faces 1 and -2 otherwise.
                        if (unitFacing[0] == 1) {
                           posX[activeIndex] += 2;
                        } else {
                           posX[activeIndex] -= 2;
                        }

                        actorFrame[activeIndex] = 5;
                     } else if (unitTimer[activeIndex] < 8 && unitTimer[activeIndex] >= 2) {
                        unitAltitude[activeIndex] -= 10 - unitTimer[activeIndex];
                        if (unitAltitude[activeIndex] < 0) {
                           unitAltitude[activeIndex] = -2;
                        }

                        actorFrame[activeIndex] = 6;
                     } else if (unitTimer[activeIndex] < 2) {
                        if (actorBehavior[activeIndex] == 1) {
                           // Units with behaviour 1 leave a pickup of type 70 plus half a random
                           // value. In state 48 the player heals 400 for type 71 and 200 for
                           // anything else.
                           this.setupBasicEntity(activeIndex, 70 + this.randomRange(0, 3) / 2, posX[activeIndex], posY[activeIndex] - 2, 2);
                        } else {
                           this.clearEntity(activeIndex);
                        }
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 60:
                  case 61:
                  case 62:
                     actorFrame[activeIndex] = 3;

                     int shake;
                     // Ticks 4..1 give -3, +4, -2, +1, a net 0. Above 4 the shake alternates +4 on
                     // odd and -4 on even ticks. Facing 1 clamps only the upper bound, and facing
                     // 2 only x >= 10.
                     switch (unitTimer[activeIndex]) {
                        case 0:
                           shake = 0;
                           break;
                        case 1:
                           shake = 1;
                           break;
                        case 2:
                           shake = -2;
                           break;
                        case 3:
                           shake = 4;
                           break;
                        case 4:
                           shake = -3;
                           break;
                        default:
                           if (unitTimer[activeIndex] % 2 > 0) {
                              shake = 4;
                           } else {
                              shake = -4;
                           }
                     }

                     if (unitFacing[activeIndex] == 1) {
                        posX[activeIndex] += shake;
                        if (posX[activeIndex] > rightBound - 10) {
                           posX[activeIndex] = rightBound - 10;
                        }
                     } else {
                        posX[activeIndex] -= shake;
                        if (posX[activeIndex] < 10) {
                           posX[activeIndex] = 10;
                        }
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 71:
                     if (unitTimer[activeIndex] == 1) {
                        unitState[activeIndex] = 42;
                        // This is set to 27 but decremented below in the same tick, so state 42
                        // starts at 26 and skips its 30..28 jitter. State 72 does the same, going
                        // from 24 to 23.
                        unitTimer[activeIndex] = 27;
                     } else {
                        actorFrame[activeIndex] = 5;
                        unitAltitude[activeIndex] += unitTimer[activeIndex] / 3;
                        // Facing 2 moves right by timer/4, and any other facing moves left by the
                        // full timer. Velocity rises by timer/3 each tick.
                        if (unitFacing[activeIndex] == 2) {
                           posX[activeIndex] += unitTimer[activeIndex] / 4;
                        } else {
                           posX[activeIndex] -= unitTimer[activeIndex];
                        }

                        this.clampUnitX(activeIndex);
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 72:
                     if (unitTimer[activeIndex] == 1) {
                        unitState[activeIndex] = 42;
                        unitTimer[activeIndex] = 24;
                     } else {
                        actorFrame[activeIndex] = 5;
                        unitAltitude[activeIndex] += unitTimer[activeIndex];
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 80:
                     // Ticks 10 and 9 set velocity 3 (9 falls into an empty default). Tick 8 stops
                     // the unit and costs 1 health, sending a unit at 0 or below to state 81 for
                     // 10 ticks. On screen 13, slot 59 switches to type 31 in state 12 instead.
                     switch (unitTimer[activeIndex]) {
                        case 8:
                           unitAltitude[activeIndex] = 0;
                           if (screenState == 13) {
                              unitType[59] = 31;
                              actorFrame[59] = 1;
                              unitState[59] = 12;
                           } else {
                              --unitHealth[activeIndex];
                              if (unitState[activeIndex] != 81 && unitHealth[activeIndex] <= 0) {
                                 unitAltitude[activeIndex] = 0;
                                 unitState[activeIndex] = 81;
                                 unitTimer[activeIndex] = 10;
                                 actorCooldown[activeIndex] = 10;
                                 actorFrame[activeIndex] = 6;
                              }
                           }
                           break;
                        case 9:
                        case 10:
                           unitAltitude[activeIndex] = 3;
                        default:
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 81:
                     // The timer is decremented before the check, so a unit that enters with 10
                     // ticks is removed on its tenth tick.
                     --unitTimer[activeIndex];
                     if (unitTimer[activeIndex] <= 0) {
                        if (actorBehavior[activeIndex] == 2) {
                           // Returning here ends the whole tick. Later slots are not updated, the
                           // timed wave at the end is skipped, onUnitKilled is not called and this
                           // slot is not cleared. With its timer at or below zero, the slot goes
                           // to updateUnitAi on later ticks.
                           return;
                        }

                        this.onUnitKilled(activeIndex);
                        // waveThresholds holds the sectionKills value that triggers the next wave, and 0 means no
                        // more waves. Stages (2,5) and (4,7) run two waves by moving the threshold
                        // 4 → 8 → 0 and 5 → 10 → 0.
                        if (sectionKills >= waveThresholds[currentChapter][sectionIndex] && waveThresholds[currentChapter][sectionIndex] != 0) {
                           if (currentChapter == 2 && sectionIndex == 5) {
                              if (waveThresholds[currentChapter][sectionIndex] == 4) {
                                 this.spawnTimedEntities(0);
                                 waveThresholds[currentChapter][sectionIndex] = 8;
                              } else if (waveThresholds[currentChapter][sectionIndex] == 8) {
                                 this.spawnTimedEntities(1);
                                 waveThresholds[currentChapter][sectionIndex] = 0;
                              }
                           } else if (currentChapter == 4 && sectionIndex == 7) {
                              if (waveThresholds[currentChapter][sectionIndex] == 5) {
                                 this.spawnTimedEntities(0);
                                 waveThresholds[currentChapter][sectionIndex] = 10;
                              } else if (waveThresholds[currentChapter][sectionIndex] == 10) {
                                 this.spawnTimedEntities(1);
                                 waveThresholds[currentChapter][sectionIndex] = 0;
                              }
                           } else {
                              this.spawnTimedEntities(0);
                              waveThresholds[currentChapter][sectionIndex] = 0;
                           }
                        }

                        if (boss20Active || boss21Active || boss22Active) {
                           // A replacement of the same type enters 16 px beyond a randomly chosen
                           // screen edge at horizonY+48. This only happens while one of the three boss
                           // flags is set and findEntityIndex(1) is below this stage's sectionKillTargets
                           // entry.
                           if (this.findEntityIndex(1) < sectionKillTargets[currentChapter][sectionIndex]) {
                              int entityIndex = this.findEntityIndex(0);
                              if (this.randomRange(0, 2) == 1) {
                                 this.setupEntity(entityIndex, unitType[activeIndex], scrollX - 16, horizonY + 48, 0);
                              } else {
                                 this.setupEntity(entityIndex, unitType[activeIndex], scrollX + getWidth() + 16, horizonY + 48, 0);
                              }
                           }
                        }

                        this.clearEntity(activeIndex);
                     }
                     break;
                  case 90:
                     switch (unitTimer[activeIndex]) {
                        case 3:
                           actorFlag[activeIndex] = 1;
                        case 1:
                        case 2:
                           actorFrame[activeIndex] = 4;
                           break;
                        case 4:
                        case 5:
                           actorFrame[activeIndex] = 3;
                     }

                     // The forward hit check runs on the last three ticks. Timer 3 also raises
                     // actorFlag and falls through to frame 4.
                     if (unitTimer[activeIndex] <= 3) {
                        this.checkHitForward(activeIndex, 44, 10);
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 91:
                     // Step per tick by timer: 10 → -2; 9, 8, 7 → 30, 20, 15; 6 → 2 with a forward
                     // hit; 5 → 0; 4..1 → -30, -20, -14, -2. The net over ticks 10..1 is -1 px,
                     // and above 10 the unit does not move.
                     int step = 0;
                     switch (unitTimer[activeIndex]) {
                        case 1:
                           actorFrame[activeIndex] = 0;
                           step = -2;
                           break;
                        case 2:
                           actorFrame[activeIndex] = 8;
                           step = -14;
                           break;
                        case 3:
                           actorFrame[activeIndex] = 8;
                           step = -20;
                           break;
                        case 4:
                           actorFrame[activeIndex] = 8;
                           step = -30;
                           break;
                        default:
                           break;
                        case 5:
                           actorFrame[activeIndex] = 4;
                           step = 0;
                           break;
                        case 6:
                           actorFrame[activeIndex] = 4;
                           step = 2;
                           actorFlag[activeIndex] = 1;
                           this.checkHitForward(activeIndex, 34, 10);
                           break;
                        case 7:
                           actorFrame[activeIndex] = 7;
                           step = 15;
                           break;
                        case 8:
                           actorFrame[activeIndex] = 7;
                           step = 20;
                           break;
                        case 9:
                           actorFrame[activeIndex] = 7;
                           step = 30;
                           break;
                        case 10:
                           actorFrame[activeIndex] = 3;
                           step = -2;
                     }

                     // moveDirection 1 applies the step as is and mode 2 reverses it. Any other mode
                     // leaves x unchanged.
                     switch (moveDirection[activeIndex]) {
                        case 1:
                           posX[activeIndex] += step;
                           break;
                        case 2:
                           posX[activeIndex] -= step;
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 100:
                     this.walkCurrentUnit();
                     break;
                  case 110:
                     --unitTimer[activeIndex];
                     if (pendingAction == 1) {
                        actorFrame[activeIndex] = 7;
                     } else if (pendingAction == 2) {
                        actorFrame[activeIndex] = 8;
                     } else {
                        actorFrame[activeIndex] = 0;
                     }
                     break;
                  case 111:
                     this.adjustUnitOffset(activeIndex, 0);
                     // offsets has 8 rows, so states 111, 114, 121 and 130 expect slots 41..48
                     // only.
                     this.checkHitAttack(activeIndex, posX[activeIndex] + offsets[activeIndex - 41][0], posY[activeIndex], 8);
                     if (unitTimer[activeIndex] > 2) {
                        --unitTimer[activeIndex];
                        if (unitType[activeIndex] == 1) {
                           actorFrame[activeIndex] = 0;
                        } else if (unitType[activeIndex] == 2) {
                           // Type 2 shows frame 1 while the player is within 38 px horizontally of
                           // its hit point.
                           if (Math.abs(posX[0] - (posX[activeIndex] + offsets[activeIndex - 41][0])) <= 38) {
                              actorFrame[activeIndex] = 1;
                           } else {
                              actorFrame[activeIndex] = 0;
                           }
                        } else if (unitType[activeIndex] == 3) {
                           if (unitTimer[activeIndex] > 47) {
                              actorFrame[activeIndex] = 0;
                           } else {
                              actorFrame[activeIndex] = 1;
                           }
                        }
                     } else {
                        // The slot is retired by setting unitType to 0 and clearing pendingAction,
                        // and the timer is left at 2.
                        pendingAction = 0;
                        unitType[activeIndex] = 0;
                     }
                     break;
                  case 114:
                     this.shiftUnitOffsets(activeIndex, 0);
                     this.checkHitAttack(activeIndex, posX[activeIndex] + offsets[activeIndex - 41][0], posY[activeIndex] + offsets[activeIndex - 41][1], 8);
                     // The unit is also retired once its vertical offset passes 48 px in either
                     // direction.
                     if (Math.abs(offsets[activeIndex - 41][1]) > 48) {
                        pendingAction = 0;
                        unitType[activeIndex] = 0;
                     }

                     if (unitTimer[activeIndex] > 2) {
                        --unitTimer[activeIndex];
                        if (unitTimer[activeIndex] > 47) {
                           actorFrame[activeIndex] = 0;
                        } else {
                           actorFrame[activeIndex] = 1;
                        }
                     } else {
                        pendingAction = 0;
                        unitType[activeIndex] = 0;
                     }
                     break;
                  case 120:
                     actorFrame[activeIndex] = 1;
                     // Velocity drops by 7 per tick. Hits are checked only at 35 or less, and
                     // below 1 the unit switches to state 131 for 8 ticks.
                     if (unitAltitude[activeIndex] < 1) {
                        unitAltitude[activeIndex] = 0;
                        actorFrame[activeIndex] = 0;
                        unitState[activeIndex] = 131;
                        unitTimer[activeIndex] = 8;
                     } else if (unitAltitude[activeIndex] <= 35) {
                        this.checkHitAttack(activeIndex, posX[activeIndex], posY[activeIndex], 8);
                     }

                     unitAltitude[activeIndex] -= 7;
                     --unitTimer[activeIndex];
                     break;
                  case 121:
                     this.adjustUnitOffset(activeIndex, 2);
                     if (unitTimer[activeIndex] > 75) {
                        if (animFrame % 2 == 0) {
                           actorFrame[activeIndex] = 0;
                        } else {
                           actorFrame[activeIndex] = 3;
                        }
                     } else if (unitTimer[activeIndex] <= 75 && unitTimer[activeIndex] >= 10) {
                        if (animFrame % 2 == 0) {
                           actorFrame[activeIndex] = 1;
                        } else {
                           actorFrame[activeIndex] = 4;
                        }
                     } else if (unitTimer[activeIndex] < 10 && unitTimer[activeIndex] >= 5) {
                        actorFrame[activeIndex] = 1;
                     } else {
                        actorFrame[activeIndex] = 2;
                     }

                     this.checkHitAttack(activeIndex, posX[activeIndex] + offsets[activeIndex - 41][0], posY[activeIndex], 8);
                     // While the timer is above 2 it falls by two per tick, once here and once
                     // after this block. A timer of 80 reads 78, 76, 74 on the next ticks, so the
                     // 75/10/5 thresholds pass twice as fast.
                     if (unitTimer[activeIndex] > 2) {
                        --unitTimer[activeIndex];
                     } else {
                        pendingAction = 0;
                        unitType[activeIndex] = 0;
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 122:
                     if (unitTimer[activeIndex] > 20) {
                        if (animFrame % 2 == 0) {
                           actorFrame[activeIndex] = 0;
                        } else {
                           actorFrame[activeIndex] = 3;
                        }
                     } else if (unitTimer[activeIndex] <= 20 && unitTimer[activeIndex] >= 10) {
                        if (animFrame % 2 == 0) {
                           actorFrame[activeIndex] = 1;
                        } else {
                           actorFrame[activeIndex] = 4;
                        }
                     } else if (unitTimer[activeIndex] < 10 && unitTimer[activeIndex] >= 5) {
                        actorFrame[activeIndex] = 1;
                     } else {
                        actorFrame[activeIndex] = 2;
                     }

                     // Hits are checked only while the timer is between 25 and 5.
                     if (unitTimer[activeIndex] <= 25 && unitTimer[activeIndex] >= 5) {
                        this.checkHitAttack(activeIndex, posX[activeIndex], posY[activeIndex], 8);
                     }

                     // As in state 121, the timer drops by two per tick while above 2.
                     if (unitTimer[activeIndex] > 2) {
                        --unitTimer[activeIndex];
                     } else {
                        pendingAction = 0;
                        unitType[activeIndex] = 0;
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 130:
                     ++actorFrame[activeIndex];
                     if (actorFrame[activeIndex] > 3) {
                        actorFrame[activeIndex] = 3;
                     }

                     // attackMode 3 moves the offsets with shiftUnitOffsets, and other modes use
                     // adjustUnitOffset.
                     if (attackMode == 3) {
                        this.shiftUnitOffsets(activeIndex, 1);
                     } else {
                        this.adjustUnitOffset(activeIndex, 1);
                     }

                     if (Math.abs(offsets[activeIndex - 41][1]) > 48) {
                        pendingAction = 0;
                        unitType[activeIndex] = 0;
                     }

                     if (unitTimer[activeIndex] > 2) {
                        --unitTimer[activeIndex];
                     } else {
                        pendingAction = 0;
                        unitType[activeIndex] = 0;
                     }
                     break;
                  case 131:
                     ++actorFrame[activeIndex];
                     if (actorFrame[activeIndex] > 3) {
                        actorFrame[activeIndex] = 3;
                     }

                     if (unitTimer[activeIndex] > 2) {
                        --unitTimer[activeIndex];
                     } else {
                        pendingAction = 0;
                        unitType[activeIndex] = 0;
                     }
                     break;
                  case 141:
                     ++actorFrame[activeIndex];
                     if (actorFrame[activeIndex] > 3) {
                        actorFrame[activeIndex] = 3;
                     }

                     this.adjustUnitOffset(activeIndex, 1);
                     if (unitTimer[activeIndex] > 2) {
                        --unitTimer[activeIndex];
                     } else {
                        pendingAction = 0;
                        unitType[activeIndex] = 0;
                     }
                     break;
                  case 160:
                     // The exit waits for both a timer of 1 or less and dialogTimer equal to 10.
                     // In stage row 5, sections 2 and 5 continue to the next section while
                     // sectionIndex is below levelBounds[5][0], and all other stages are cleared.
                     if (unitTimer[activeIndex] <= 1 && dialogTimer == 10) {
                        this.clearEntity(activeIndex);
                        if (currentChapter == 5 && (sectionIndex == 2 || sectionIndex == 5)) {
                           if (sectionIndex < levelBounds[currentChapter][0]) {
                              ++sectionIndex;
                              this.spawnLevelObjects();
                           }
                        } else {
                           stageCleared = true;
                        }
                     } else {
                        // Frames by timer % 5: 4 → 0, 3 → 1, 2 → 2, and 0 or 1 → 3.
                        switch (unitTimer[activeIndex] % 5) {
                           case 0:
                           case 1:
                              actorFrame[activeIndex] = 3;
                              break;
                           case 2:
                              actorFrame[activeIndex] = 2;
                              break;
                           case 3:
                              actorFrame[activeIndex] = 1;
                              break;
                           case 4:
                              actorFrame[activeIndex] = 0;
                        }
                     }

                     --unitTimer[activeIndex];
                     break;
               }
            } else {
               // Units with no timer left are driven by updateUnitAi.
               this.updateUnitAi(activeIndex);
            }
         }
      }

      // On stages whose sectionKillTargets entry is 0, every 40th frame (never frame 0) five units of
      // types 60..64 enter 16 px past the right edge, at horizonY+16 through horizonY+80.
      if (sectionKillTargets[currentChapter][sectionIndex] == 0 && animFrame != 0 && animFrame % 40 == 0) {
         for (int j = 0; j < 5; ++j) {
            this.setupEntity(this.findEntityIndex(0), 60 + j, scrollX + getWidth() + 16, horizonY + (j + 1) * 16, 0);
         }

      }
   }

    /**
     * Game screen. The per-unit arrays are parallel, with 60 slots; slot 0 is the player, whom the
     * other units chase and damage. unitType holds each unit's kind code, which picks its
     * behaviour and damage.
     */

    // health tier 4..1 of a boss unit, by remaining share of its maximum health
    private int healthTier(int i) {
        // Indexed by unitType[i] - 20, so this is valid only for kinds 20, 21 and 22. The
        // shares are 70, 40 and 10 percent of maximum health.
        byte[][] thresholds = {{70, 40, 10, 0}, {70, 40, 10, 0}, {70, 40, 10, 0}};
        if (unitHealth[i] >= maxHealth(i) * thresholds[unitType[i] - 20][0] / 100)
            return 4;
        if (unitHealth[i] >= maxHealth(i) * thresholds[unitType[i] - 20][1] / 100) return 3;
        if (unitHealth[i] >= maxHealth(i) * thresholds[unitType[i] - 20][2] / 100) return 2;
        return 1;
    }

    private void updateUnitAi(int i) {
        int hitChance = 100;
        switch (unitType[i]) {
            case 31:
            case 32:
            case 33:
            case 34:
                // Kinds 31 to 34 roll against 70, 80, 90 and 100, so the lower kinds take the
                // later fallback choices more often.
                hitChance = 70 + 10 * (unitType[i] - 31);
                break;
        }
        // The roll uses hitChance before the level cut below, so at low levels the thresholds
        // drop while the roll range stays. E.g. chapterStats[1] = 2 cuts 100 to 85, and the default
        // branch then takes its first choice only for rolls under 60.
        int hitRoll = randomRange(0, hitChance);
        if (chapterStats[1] < 5) hitChance = hitChance - 5 * (5 - chapterStats[1]);
        int distance = posX[0] - posX[i];

        switch (unitType[i]) {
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
                actorFrame[i] = 0;
                if (hitRoll < hitChance - 40) {
                    if (distance > 0) unitFacing[i] = 1;
                    else unitFacing[i] = 2;
                    moveDirection[i] = unitFacing[i];
                    int dy = Math.abs(posY[0] - posY[i]);
                    if (dy < 8) {
                        if (Math.abs(distance) < 55) {
                            actorFlag[i] = 4;
                            unitState[i] = 100;//attack
                            unitTimer[i] = 10;//countdown
                        } else {
                            // State 110 blocks a second summon until the unit has left that state.
                            if (unitState[i] != 110) {
                                // Formations are summoned only while summonCount is below the
                                // health tier, so a boss with less health left allows fewer before
                                // it switches to its kind's own spawn.
                                if (summonCount < healthTier(i)) {
                                    spawnFormation(unitType[i], posX[i], posY[i], unitFacing[i]);
                                } else {
                                    if (unitType[i] == 20) {
                                        spawnWave(unitType[i], posX[i], posY[i], unitFacing[i]);
                                    } else if (unitType[i] == 21) {
                                        spawnSquad(unitType[i], posX[i], posY[i], unitFacing[i]);
                                    } else {
                                        spawnVolley(unitType[i], posX[i], posY[i], unitFacing[i]);
                                    }
                                }
                                unitState[i] = 110;
                                unitTimer[i] = 10;//countdown
                            }

                        }
                    } else {
                        unitState[i] = 12;//move
                        unitTimer[i] = randomRange(1, 3);

                        if (posY[i] > posY[0]) moveDirection[i] = 3;//UP
                        else moveDirection[i] = 4;//DOWN
                    }
                } else {
                    if (Math.abs(posX[0] - posX[i]) < 100)
                    {
                        if (unitFacing[0] == unitFacing[i]) {
                            if (unitState[i] != 110) {
                                if (summonCount < healthTier(i)) {
                                    spawnFormation(unitType[i], posX[i], posY[i], unitFacing[i]);
                                } else {
                                    if (unitType[i] == 20) {
                                        spawnWave(unitType[i], posX[i], posY[i], unitFacing[i]);
                                    } else if (unitType[i] == 21) {
                                        spawnSquad(unitType[i], posX[i], posY[i], unitFacing[i]);
                                    } else {
                                        spawnVolley(unitType[i], posX[i], posY[i], unitFacing[i]);
                                    }
                                }
                                unitState[i] = 110;
                                unitTimer[i] = 10;//countdown
                            }
                        } else {
                            switch (relativeZone(i)) {
                                case 1: {
                                    unitState[i] = 12;//move
                                    unitTimer[i] = randomRange(1, 3);
                                    moveDirection[i] = 4;//DOWN

                                    break;
                                }
                                case 3:
                                case 6:
                                case 0: {
                                    unitFacing[i] = 1;//right
                                    moveDirection[i] = 2;//move left
                                    unitState[i] = 12;//move
                                    unitTimer[i] = randomRange(5, 8);

                                    break;
                                }

                                case 7: {
                                    unitState[i] = 12;//move
                                    unitTimer[i] = randomRange(1, 3);
                                    moveDirection[i] = 3;//UP

                                    break;
                                }

                                case 2:
                                case 5:
                                case 8: {
                                    unitFacing[i] = 2;//left
                                    moveDirection[i] = 1;//move right
                                    unitState[i] = 12;//move
                                    unitTimer[i] = randomRange(5, 8);
                                    break;
                                }
                                case 4: {
                                    unitFacing[i] = 2;//left
                                    moveDirection[i] = 1;//move right
                                    actorFlag[i] = 4;
                                    unitState[i] = 100;//attack
                                    unitTimer[i] = 10;//countdown
                                    break;
                                }
                            }
                        }
                    } else {
                        if (posX[i] > posX[0]) {
                            unitFacing[i] = 2;//left
                        } else {
                            unitFacing[i] = 1;//right
                        }
                        moveDirection[i] = unitFacing[i];
                        unitState[i] = 12;//move
                        // Walk countdown grows with distance, at 10 px per tick, capped at 30.
                        unitTimer[i] = Math.min(Math.abs(posX[i] - posX[0]) / 10, 30);

                    }
                }
                // An attack chosen above hits at once if the player is within 8 px vertically and
                // 30 px horizontally.
                if (unitState[i] == 100)
                {
                    if (posY[i] - 8 < posY[0] && posY[i] + 8 > posY[0] &&
                            posX[i] - 30 < posX[0] && posX[i] + 30 > posX[0]) {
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
                if (posX[i] - posX[0] < (unitSize[i] + unitSize[0]) / 2
                        && posX[0] - posX[i] < (unitSize[i] + unitSize[0]) / 2 - 14
                        && Math.abs(posY[i] - posY[0]) < 10
                        && unitAltitude[0] < 25) {
                    unitState[i] = 47;//attack
                    unitTimer[i] = 10;//countdown
                    unitFacing[i] = 2;//left
                    moveDirection[i] = 2;//left

                    applyAttackDamage(i);
                } else if (posX[i] - posX[0] < getWidth()) {
                    unitState[i] = 12;//move
                    unitTimer[i] = randomRange(5, 8);
                    moveDirection[i] = 2;//left
                    unitFacing[i] = 2;//left

                    // Once the unit has scrolled more than its own size past the left edge of the
                    // view, its slot is freed.
                    if (posX[i] < scrollX - unitSize[i]) {
                        clearEntity(i);
                    }
                }
                break;
            }
            default: {
                if (hitRoll < hitChance - 25)
                {
                    switch (relativeZone(i)) {
                        case 1:
                        case 7: {
                            unitState[i] = 12;//move
                            // 3 - facing swaps 1 and 2, so the unit walks away from the way it
                            // faces.
                            moveDirection[i]
                                    = 3 - unitFacing[i];

                            unitTimer[i] = randomRange(4, 8);
                            break;
                        }
                        case 0:
                        case 2: {
                            unitState[i] = 12;//move
                            unitTimer[i]
                                    = randomRange(2, 4);
                            moveDirection[i] = 4;//down
                            // Faces opposite to the player's facing.
                            unitFacing[i] = 3 - unitFacing[0];

                            break;
                        }
                        case 6:
                        case 8: {
                            unitState[i] = 12;//move
                            unitTimer[i]
                                    = randomRange(2, 4);
                            moveDirection[i] = 3;//up
                            unitFacing[i] = 3 - unitFacing[0];

                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            switch (unitType[i]) {

                                case 40:
                                case 41:
                                case 42:
                                case 43: {
                                    if (Math.abs(posX[i] - posX[0]) < 48)
                                    {
                                        unitState[i] = 90;//attack
                                        unitTimer[i] = 15;//countdown
                                        if (posX[i] > posX[0]) {
                                            unitFacing[i] = 2;//left
                                            moveDirection[i] = 2;//move left
                                        } else {
                                            unitFacing[i] = 1;//right
                                            moveDirection[i] = 1;//move right
                                        }
                                    } else {
                                        if (unitType[i] > 41 && Math.abs(posX[i] - posX[0]) < 80)
                                        {
                                            unitState[i] = 91;//attack
                                            unitTimer[i] = 10;//countdown
                                            int dx = posX[i] - posX[0];
                                            if (dx > 0) {
                                                unitFacing[i] = 2;//left
                                                moveDirection[i] = 2;//move left
                                            } else {
                                                unitFacing[i] = 1;//right
                                                moveDirection[i] = 1;//move right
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
                                    if (Math.abs(posX[i] - posX[0]) < 54)
                                    {
                                        unitState[i] = 90;//attack
                                        unitTimer[i] = 15;//countdown
                                        if (posX[i] > posX[0]) {
                                            unitFacing[i] = 2;//left
                                            moveDirection[i] = 2;//move left
                                        } else {
                                            unitFacing[i] = 1;//right
                                            moveDirection[i] = 1;//move right
                                        }
                                    } else {
                                        initUnit(i);
                                    }
                                    break;
                                }

                            }
                            // At levels below 5 the attack countdown is cut by 1 per missing
                            // level.
                            if (chapterStats[1] < 5) unitTimer[i] -= (5 - chapterStats[1]);
                            break;
                        }
                    }
                } else if (hitRoll < hitChance - 15)
                {
                    unitState[i] = 10;
                    unitTimer[i] = randomRange(3, 10);

                } else if (hitRoll < hitChance - 5)
                {
                    unitState[i] = 12;//move
                    unitTimer[i] = randomRange(6, 10);

                    if ((posY[0]) > (posY[i])) moveDirection[i] = 3;//UP
                    else moveDirection[i] = 4;//DOWN


                } else
                {
                    unitState[i] = 12;//move
                    unitTimer[i] = randomRange(2, 4);

                    if (posX[i] - scrollX < 10) {
                        moveDirection[i] = 1;//right
                    } else if (posY[i] + scrollY < 0) {
                        moveDirection[i] = 4;//down
                    } else if (posY[i] + scrollY > getHeight() - 16) {
                        moveDirection[i] = 3;//up
                    } else
                        moveDirection[i] = 1 + randomRange(0, 4);
                }
                // Only horizontal moves update facing, so moving up or down keeps the old facing.
                if (moveDirection[i] == 2
                        || moveDirection[i] == 1) unitFacing[i] = moveDirection[i];
            }
        }
    }

    private void moveCurrentUnit() {
        switch (unitType[activeIndex]) {
            case 10:
                actorFrame[activeIndex]++;
                // Kind 10 cycles sprites 1 to 4; all others cycle 0 to 2.
                if (actorFrame[activeIndex] > 4)
                    actorFrame[activeIndex] = 1;
                break;
            default:
                actorFrame[activeIndex]++;
                if (actorFrame[activeIndex] > 2) actorFrame[activeIndex] = 0;
                break;
        }
        unitAltitude[activeIndex] = 0;
        switch (moveDirection[activeIndex]) {
            case 1:
                // Step size grows with the countdown, e.g. unitTimer 6 moves 6 / 2 + 2 = 5 px
                // per tick.
                posX[activeIndex] += unitTimer[activeIndex] / 2 + 2;
                // Walking right while the current sectionKillTargets entry is 0 and the player is within 10
                // px plus its size of the right bound moves to the next section and spawns its
                // objects. sectionIndex must stay inside its sectionKillTargets row, whose lengths differ.
                if (sectionKillTargets[currentChapter][sectionIndex] == 0 && posX[0] >= rightBound - 10 - unitSize[0]
                        && sectionIndex < levelBounds[currentChapter][0]) {
                    sectionIndex++;
                    spawnLevelObjects();
                }
                if (posX[activeIndex] > rightBound - 10)
                    posX[activeIndex] = rightBound - 10;
                break;
            case 2:
                posX[activeIndex] -= unitTimer[activeIndex] / 2 + 2;
                // Kinds 60 and up are not held at the left bound, so they can walk out of the
                // level to the left.
                if (posX[activeIndex] < leftBound + 10
                        && unitType[activeIndex] < 60) {
                    posX[activeIndex] = leftBound + 10;
                }
                break;
            case 3:
                posY[activeIndex] -= unitTimer[activeIndex] / 2 + 2;

                if (posY[activeIndex] < horizonY) posY[activeIndex] += (horizonY - posY[activeIndex]);
                break;
            case 4:
                posY[activeIndex] += unitTimer[activeIndex] / 2 + 2;

                if (posY[activeIndex] > bottomLimit) posY[activeIndex] -= (posY[activeIndex] - bottomLimit);
                break;
        }
        // Runs once per tick whatever the direction, so a unit still counts down when moveDirection is
        // not 1 to 4.
        unitTimer[activeIndex]--;
    }

    private void walkCurrentUnit() {
        if (unitType[activeIndex] == 10) actorFrame[activeIndex] = 7;
        else
            actorFrame[activeIndex] = 0;

        switch (moveDirection[activeIndex]) {


            case 2: {
                int movval = unitTimer[activeIndex];
                // Integer division: actorFlag 0 or 1 adds nothing, 2 or 3 adds 20 and 4 adds 40;
                // e.g. countdown 10 with actorFlag 4 moves 25 px.
                movval += actorFlag[activeIndex] / 2 * 20;
                posX[activeIndex] -= movval / 2;
                if (posX[activeIndex] < leftBound + 10) {
                    posX[activeIndex] = leftBound + 10;
                }

                // During state 21, nearby units are alerted only while skillLevels[4] is set and the
                // player's countdown is 3, 4 or 5.
                if (unitState[activeIndex] == 21) {
                    if (skillLevels[4] > 0 && unitTimer[0] > 2 && unitTimer[0] < 6) {
                        alertNearbyUnits();
                    }
                }
                break;
            }
            case 1: {
                int movval = unitTimer[activeIndex];
                movval += actorFlag[activeIndex] / 2 * 20;
                posX[activeIndex] += movval / 2;
                if (posX[activeIndex] > rightBound - 10)
                    posX[activeIndex] = rightBound - 10;
                if (unitState[activeIndex] == 21) {
                    if (skillLevels[4] > 0 && unitTimer[0] > 2 && unitTimer[0] < 6) {
                        alertNearbyUnits();
                    }
                }
                break;
            }

        }
        // Walking against the facing costs 2 extra countdown ticks, so backward moves end sooner.
        if (unitFacing[activeIndex] != moveDirection[activeIndex]) unitTimer[activeIndex] -= 2;

        unitTimer[activeIndex]--;
    }

    private void adjustUnitOffset(int unitId, int eff) {

        int target = 0;

        // An eff other than 0, 1 or 2 leaves target at 0.
        if (eff == 0) target = 50;
        else if (eff == 1) target = 8;
        else if (eff == 2) target = 80;

        if (unitFacing[unitId] == 2) {
            // unitId - 41 indexes the 8 rows of offsets, so only unit ids 41 to 48 are valid here.
            offsets[unitId - 41][0] -= (target - unitTimer[unitId]);
        } else {
            offsets[unitId - 41][0] += (target - unitTimer[unitId]);
        }
    }

    private void shiftUnitOffsets(int unitId, int eff) {
        int target;
        if (eff == 0) target = 50;
        else target = 8;
        // Rows 0 and 7 move only horizontally by the full amount, rows 3 and 4 only vertically by
        // half, the rest diagonally by half on each axis. E.g. target 50 with countdown 10 gives
        // 40, or 20 per axis. The other facing mirrors the horizontal sign.
        if (unitFacing[unitId] == 2) {
            switch (unitId - 41) {
                case 0:
                    offsets[unitId - 41][0] -= (target - unitTimer[unitId]);
                    offsets[unitId - 41][1] = 0;
                    break;
                case 1:
                    offsets[unitId - 41][0] -= (target - unitTimer[unitId]) / 2;
                    offsets[unitId - 41][1] -= (target - unitTimer[unitId]) / 2;
                    break;
                case 2:
                    offsets[unitId - 41][0] -= (target - unitTimer[unitId]) / 2;
                    offsets[unitId - 41][1] += (target - unitTimer[unitId]) / 2;
                    break;
                case 3:
                    offsets[unitId - 41][0] = 0;
                    offsets[unitId - 41][1] -= (target - unitTimer[unitId]) / 2;
                    break;
                case 4:
                    offsets[unitId - 41][0] = 0;
                    offsets[unitId - 41][1] += (target - unitTimer[unitId]) / 2;
                    break;

                case 5:
                    offsets[unitId - 41][0] += (target - unitTimer[unitId]) / 2;
                    offsets[unitId - 41][1] -= (target - unitTimer[unitId]) / 2;

                    break;
                case 6:
                    offsets[unitId - 41][0] += (target - unitTimer[unitId]) / 2;
                    offsets[unitId - 41][1] += (target - unitTimer[unitId]) / 2;

                    break;
                case 7:
                    offsets[unitId - 41][0] += (target - unitTimer[unitId]);
                    offsets[unitId - 41][1] = 0;
                    break;
            }
        } else {
            switch (unitId - 41) {
                case 0:
                    offsets[unitId - 41][0] += (target - unitTimer[unitId]);
                    offsets[unitId - 41][1] = 0;
                    break;
                case 1:
                    offsets[unitId - 41][0] += (target - unitTimer[unitId]) / 2;
                    offsets[unitId - 41][1] -= (target - unitTimer[unitId]) / 2;

                    break;
                case 2:
                    offsets[unitId - 41][0] += (target - unitTimer[unitId]) / 2;
                    offsets[unitId - 41][1] += (target - unitTimer[unitId]) / 2;

                    break;
                case 3:
                    offsets[unitId - 41][0] = 0;
                    offsets[unitId - 41][1] -= (target - unitTimer[unitId]) / 2;
                    break;
                case 4:
                    offsets[unitId - 41][0] = 0;
                    offsets[unitId - 41][1] += (target - unitTimer[unitId]) / 2;
                    break;

                case 5:
                    offsets[unitId - 41][0] -= (target - unitTimer[unitId]) / 2;
                    offsets[unitId - 41][1] -= (target - unitTimer[unitId]) / 2;

                    break;
                case 6:
                    offsets[unitId - 41][0] -= (target - unitTimer[unitId]) / 2;
                    offsets[unitId - 41][1] += (target - unitTimer[unitId]) / 2;

                    break;
                case 7:
                    offsets[unitId - 41][0] -= (target - unitTimer[unitId]);
                    offsets[unitId - 41][1] = 0;
                    break;
            }
        }
    }

    private void clampUnitX(int id) {
        // A unit past the right bound is set 6 px beyond it, and one left of 0 is set to -6, so
        // both end just outside the range.
        if (posX[id] > rightBound) posX[id] = rightBound + 6;
        else if (posX[id] < 0) posX[id] = -6;
    }

    private void clampScroll() {
        if (scrollX < leftBound) {
            scrollX = leftBound;
        } else if (scrollX > maxScrollX) {
            scrollX = maxScrollX;
        }
    }

    private boolean isWithin(int center, int value, int range) {
        // Strict bounds on both sides: center = 10, range = 5 accepts value from 11 to 14.
        if (center - range < value & value < center + range) return true;
        return false;
    }

    private void updateCombo(int attackState, int unit) {
        // Runs once per set comboCounters[2] flag, which it clears at once.
        if (comboCounters[2] == 1) {
            comboCounters[2] = 0;
            if (attackState != 54) comboCounters[0] = 10;
            else comboCounters[0] = 25;
            if (comboCounters[0] > 0) {
                // The chain stops counting at 99; each hit adds the current count to
                // playerStats[1], capped at playerStats[2].
                if (comboCounters[1] < 99) {
                    comboCounters[1]++;
                    playerStats[1] += comboCounters[1];
                    if (playerStats[1] > playerStats[2]) playerStats[1] = playerStats[2];
                }
                // Every tenth hit sets comboCounters[8] to 10 and picks comboCounters[9]: 0 at 10, 1 at 20, 2 from
                // 30 on.
                if (comboCounters[1] % 10 == 0) {
                    comboCounters[8] = 10;
                    if (comboCounters[1] <= 10) comboCounters[9] = 0;
                    else if (comboCounters[1] <= 20) comboCounters[9] = 1;
                    else comboCounters[9] = 2;
                }
            } else comboCounters[1] = 1;
            // Tens and units digits of the count, e.g. 27 gives 2 and 7.
            comboCounters[3] = comboCounters[1] / 10;
            comboCounters[4] = comboCounters[1] % 10;
            comboCounters[5] = (posX[unit] + posX[0]) / 2;
            comboCounters[6] = attackState;
            comboCounters[7] = posY[0];
            // Keeps the highest count; 99 fits in a byte.
            if (maxCombo < comboCounters[1]) maxCombo = (byte) comboCounters[1];


        }
    }

    private void applyAttackDamage(int i) {
        int damage = 0;
        if (unitState[0] != 82 && unitState[0] != 70 && unitAltitude[0] <= 0 && screenState == 23) {
            int bonus = 0;
            // Level scale in percent, e.g. chapterStats[1] = 3 gives d = 130, so a base of 70
            // becomes 70 * 130 / 100 = 91.
            int d = 100 + chapterStats[1] * 10;
            switch (unitType[i]) {
                case 1:
                    bonus = 20 * chapterStats[1];
                    // Gate: damage lands only while the player is not in state 82 or 70,
                    // unitAltitude[0] is at most 0 and screenState is 23; outside that the call changes
                    // nothing.
                    if (bonus > 100) bonus = 100;
                    // Kinds 1 to 6 read number[14] to number[19] plus 20 per level, capped at 100
                    // from level 5 on; this bonus is added, not scaled by d.
                    damage = damageTable[14] + bonus;
                    break;
                case 2:
                    bonus = 20 * chapterStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = damageTable[14 + 1] + bonus;
                    break;
                case 3:
                    bonus = 20 * chapterStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = damageTable[14 + 2] + bonus;
                    break;
                case 4:
                    bonus = 20 * chapterStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = damageTable[14 + 3] + bonus;
                    break;
                case 5:
                    bonus = 20 * chapterStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = damageTable[14 + 4] + bonus;
                    break;
                case 6:
                    bonus = 20 * chapterStats[1];
                    if (bonus > 100) bonus = 100;
                    damage = damageTable[14 + 5] + bonus;
                    break;
                case 10:
                    if (unitAltitude[0] == 0)
                        damage = 10;
                    else damage = 0;
                    break;
                case 20:
                case 21:
                case 22:
                    bonus = 4 * chapterStats[1];
                    if (bonus > 20) bonus = 20;
                    // Kinds 20, 21 and 22 read number[11], number[12] and number[13]; their level
                    // bonus is 4 per level, capped at 20 from level 5 on.
                    damage = damageTable[11 + unitType[i] - 20] + bonus;
                    break;

                case 34:
                case 33:
                case 32:
                case 31:
                    damage = damageTable[unitType[i] - 31] * d / 100;
                    break;
                case 37:
                case 36:
                case 35:
                    damage = damageTable[4 + unitType[i] - 35] * d / 100;
                    break;
                case 43:
                case 42:
                case 41:
                case 40:
                    damage = damageTable[7 + unitType[i] - 40] * d / 100;
                    // State 91 is the longer-reach attack of kinds 42 and 43 and hits 1.5 times as
                    // hard in integer math, e.g. 91 becomes 136.
                    if (unitState[i] == 91) damage = damage * 3 / 2;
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
            unitHealth[0] -= damage;
            // Knockback is 2 px in the attacker's movement direction, then kept inside the level
            // bounds.
            if (moveDirection[i] == 2)
                posX[0] -= 2;
            else
                posX[0] += 2;
            if (posX[0] < leftBound) posX[0] = leftBound;
            if (posX[0] > rightBound) posX[0] = rightBound;

            unitState[0] = 22;
            unitTimer[0] = 3;

            unitAltitude[0] = 1;
            actorFlag[0] = 1;
            actorFrame[0] = 13;
            // If any hit flag is set, the stun is longer: countdown 5 and unitAltitude 18 instead of 3
            // and 1.
            for (int k = 0; k < 15; k++) {
                if (hitFlags[k] == 1) {
                    unitTimer[0] = 5;
                    unitAltitude[0] = 18;
                    actorFlag[0] = 4;
                }
            }

            // Death: state 82 with a 20-tick countdown and sprite 14.
            if (unitHealth[0] <= 0) {
                unitHealth[0] = 0;
                unitState[0] = 82;
                unitAltitude[0] = 0;
                unitTimer[0] = 20;
                actorFrame[0] = 14;
                animFrame = 0;
            } else {
                actorCooldown[0] = 1;

            }
        }
    }

    private void damageUnit(int unit, int amount) {
        unitHealth[unit] -= amount;
        if (unitHealth[unit] <= 0) {
            if (unit == 0) {
                unitHealth[0] = 0;
                unitState[0] = 82;
                unitTimer[0] = 20;
                actorFrame[0] = 14;
                animFrame = 0;
            } else {
                // Kinds 20 to 22 clear their own active flag and enter state 160 with a 29-tick
                // countdown instead of being released at once.
                if (unitType[unit] >= 20 && unitType[unit] <= 22) {
                    if (unitType[unit] == 20) boss20Active = false;
                    else if (unitType[unit] == 21) boss21Active = false;
                    else if (unitType[unit] == 22) boss22Active = false;
                    unitAltitude[unit] = 0;
                    actorFlag[unit] = 29;
                    unitState[unit] = 160;
                    actorCooldown[unit] = 29;
                    unitTimer[unit] = 29;
                } else {
                    // Other units drop the lock if it pointed at them.
                    if (selectedUnit == unit) selectedUnit = -1;
                }
            }
        }
    }

    // checks whether an enemy attack at (hitX, hitY) with the given range reaches the player
    private void checkHitAttack(int unit, int hitX, int hitY, int range) {
        if (isWithin(posY[0], hitY, range)) {
            // The reach point sits half the range ahead in the facing direction; the player is hit
            // within range / 2 + size[0] - 10 of it, e.g. range 40 with size 30 gives 40.
            int reachX = 0;
            if (unitFacing[unit] == 2)
                reachX = hitX - range / 2;
            else
                reachX = hitX + range / 2;

            if (isWithin(posX[0], reachX, range / 2 + (unitSize[0] - 10))
                    && unitAltitude[0] < 20
            ) {
                applyAttackDamage(unit);
                switch (unitType[unit]) {
                    case 6:
                        // hitFlags has 15 entries, so a kind 6 attacker here needs an id from 41 to 55.
                        hitFlags[unit - 41] = 1;
                        break;
                    case 4:
                        unitState[unit] = 131;
                        unitTimer[unit] = 8;//countdown
                        actorFrame[unit] = 0;
                        break;
                    case 5:
                        adjustUnitOffset(unit, 2);
                        unitState[unit] = 141;
                        unitTimer[unit] = 8;//countdown
                        actorFrame[unit] = 0;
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
                        unitState[unit] = 130;
                        unitTimer[unit] = 8;//countdown
                        actorFrame[unit] = 0;
                        break;
                }
            }
        }
    }

    private void checkHitForward(int unit, int reach, int rangeY) {
        if (isWithin(posY[0], posY[unit], rangeY)
                && unitAltitude[0] < 5
        ) {
            int reachX = 0;
            if (unitFacing[unit] == 2)
                reachX = posX[unit] - reach / 2;
            else
                reachX = posX[unit] + reach / 2;

            // The tolerance here is reach / 2 + size[0], wider than in checkHitAttack.
            if (isWithin(posX[0], reachX, reach / 2 + unitSize[0])
                    && unitAltitude[0] < 20
            ) {
                applyAttackDamage(unit);
            }
        }
    }
    private void spawnWave(int skill, int x, int y, int facing) {
        byte[][] laneMask = {{0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 1}, {1, 0, 1, 0, 1, 0}};
        int spawned = 0;
        byte count = 0;
        // Slot 40's health against maxHealth(40): at least 70% gives 4 columns, at least
        // 40% gives 5, lower gives 6.
        if (this.unitHealth[40] >= this.maxHealth(40) * 70 / 100) {
            this.attackMode = 4;
        } else if (this.unitHealth[40] >= this.maxHealth(40) * 40 / 100) {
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
            this.summonCount = 0;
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

                        // Rows sit below groundLine in 15-pixel steps: 15, 30, 45, 60, 75.
                        this.posY[unit] = this.groundLine + (row - startRow + 1) * rowGap;
                        this.moveDirection[unit] = facing;
                        // For offsets of -2..2 this lands in 196..224.
                        this.unitAltitude[unit] = (30 - this.randomRange(-2, 2)) * 7;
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
        if (this.unitHealth[40] >= this.maxHealth(40) * 70 / 100) {
            squadSize = 3;
        } else if (this.unitHealth[40] >= this.maxHealth(40) * 40 / 100) {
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
            this.summonCount = 0;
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
                this.moveDirection[slot] = facing;
                this.unitAltitude[slot] = 0;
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
        if (this.unitHealth[40] >= this.maxHealth(40) * 70 / 100) {
            this.attackMode = 4;
        } else if (this.unitHealth[40] >= this.maxHealth(40) * 40 / 100) {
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
            this.summonCount = 0;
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

                        this.posY[unit] = this.groundLine + (row - startRow + 1) * rowGap;
                        this.moveDirection[unit] = facing;
                        this.unitAltitude[unit] = 0;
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

        if (count == 8) {
            // formation must be 20..22, the three rows of bossSummonCounts and bossHealthThresholds. Example:
            // formation 20 with slot 40 at 50% is below 60 but at least 30, so attackMode is 1 and
            // bossSummonCounts gives 3 units.
            if (this.unitHealth[40] >= this.maxHealth(40) * bossHealthThresholds[formation - 20][0] / 100) {
                this.attackMode = 0;
            } else if (this.unitHealth[40] >= this.maxHealth(40) * bossHealthThresholds[formation - 20][1] / 100) {
                this.attackMode = 1;
            } else if (this.unitHealth[40] >= this.maxHealth(40) * bossHealthThresholds[formation - 20][2] / 100) {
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
            ++this.summonCount;
            this.pendingAction = 1;

            for(int row = 0; row < 8; ++row) {
                for(int col = 0; col < 2; ++col) {
                    this.offsets[row][col] = 0;
                }
            }

            // The largest count in bossSummonCounts is 8, matching the eight spawnOffsets and the
            // eight slots 41..48 checked above.
            for(int k = 0; k < bossSummonCounts[formation - 20][this.attackMode]; ++k) {
                int slot = 41 + k;
                this.horizontalShakeTimer = 5;
                this.unitType[slot] = typeCode;
                this.unitState[slot] = state;
                this.unitTimer[slot] = 50;
                if (facing == 2) {
                    this.posX[slot] = x - 15 + (spawnOffsets[k][0] * 17);
                } else {
                    this.posX[slot] = x + 15 - (spawnOffsets[k][0] * 17);
                }

                this.posY[slot] = y + (spawnOffsets[k][1] * 14);
                this.moveDirection[slot] = facing;
                this.unitAltitude[slot] = 0;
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
            this.moveDirection[unit] = 2;
        } else {
            this.unitFacing[unit] = 1;
            this.moveDirection[unit] = 1;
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
    private void splitKillCountDigits() {
        for(int i = 0; i < 3; ++i) {
            // Example: 123 in killCounts[0] fills slots 3, 4, 5 with 1, 2, 3; counter i uses
            // slots 3i+3..3i+5.
            this.killCounts[i * 3 + 5] = this.killCounts[i] % 10;
            this.killCounts[i * 3 + 4] = this.killCounts[i] / 10 % 10;
            this.killCounts[i * 3 + 3] = this.killCounts[i] / 100;
        }

    }

    private void updateCommandState() {
        // State 20 becomes 21 when screenState is 13 or skillLevels[4] is positive; a state-20
        // player that does not qualify falls through to the timer branches.
        if (this.unitState[0] == 20 && (this.screenState == 13 || this.skillLevels[4] > 0)) {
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
            edgeX = this.posX[0] - this.unitSize[0];
        } else {
            edgeX = this.posX[0] + this.unitSize[0];
        }

        int margin = 0;
        if (this.screenState != 13) {
            for(int unit = 1; unit < 41; ++unit) {
                // Struck units lie within 13 vertically, have velocity under 25, are not in state
                // 81, have health above -500, and overlap the span from the player to playerStats[3]
                // or sit between edgeX and playerStats[3].
                if (this.isWithin(this.posY[unit], this.posY[0], 13) && this.unitState[unit] != 81 && this.unitAltitude[unit] < 25 && this.unitHealth[unit] > -500 && (Math.min(this.playerStats[3], this.posX[0]) - margin < this.posX[unit] + this.unitSize[unit] && Math.max(this.posX[0], this.playerStats[3]) + margin > this.posX[unit] - this.unitSize[unit] || (this.posX[unit] >= edgeX && this.posX[unit] <= this.playerStats[3] || this.posX[unit] <= edgeX && this.posX[unit] >= this.playerStats[3]))) {
                    if (this.unitType[unit] > 10 && this.unitType[unit] < 31) {
                        if (this.unitAltitude[unit] < 30) {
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
                            this.unitAltitude[unit] = 10;
                            this.actorFlag[unit] = 1;
                        }
                    }

                    // Every struck unit takes playerDamage[6], including type 50..69 units already in
                    // state 47; targetEnemies skips those.
                    this.damageUnit(unit, this.playerDamage[6]);
                }
            }

        }
    }

    private void pushAwayUnits(int unit, int x) {
        for(int other = 1; other < 41; ++other) {
            // Strikes units other than the pusher whose x lies strictly between the pusher and x,
            // within 7 vertically and 14 in velocity.
            if (other != unit && this.unitState[other] != 81 && this.isWithin(this.unitAltitude[other], this.unitAltitude[unit], 14) && (this.posX[other] < x && this.posX[other] > this.posX[unit] || this.posX[other] > x && this.posX[other] < this.posX[unit]) && this.isWithin(this.posY[other], this.posY[unit], 7)) {
                this.updateCombo(this.unitState[0], other);
                this.unitFacing[other] = this.unitFacing[unit];
                if (this.isRunning) {
                    // Types 11..30 take playerDamage[4] again below, on top of this hit.
                    this.damageUnit(other, this.playerDamage[4]);
                } else {
                    this.damageUnit(other, this.playerDamage[9]);
                }

                if (this.unitType[other] < 31 && this.unitType[other] > 10) {
                    this.damageUnit(other, this.playerDamage[4]);
                    this.unitState[other] = 62;
                    this.unitTimer[other] = 12;
                    this.actorFlag[other] = 5;
                    this.actorCooldown[other] = 12;
                } else if (this.unitType[other] >= 31 && this.unitType[other] < 50) {
                    this.unitState[other] = 72;
                    // Example: 45 pixels apart gives 45 / 10 + 2 = 6 for both the timer and the
                    // added velocity.
                    this.unitTimer[other] = Math.abs(this.posX[unit] - this.posX[other]) / 10 + 2;
                    this.unitAltitude[other] += Math.abs(this.posX[unit] - this.posX[other]) / 10 + 2;
                    this.actorFlag[other] = 1;
                } else if (this.unitType[other] >= 50 && this.unitType[other] < 70) {
                    if (this.unitState[other] != 47) {
                        this.unitState[other] = 47;
                        this.unitTimer[other] = 10;
                        this.unitAltitude[other] = 10;
                        this.actorFlag[other] = 1;
                    }
                }
            }
        }

    }

    private void onUnitKilled(int unit) {
        if (this.unitState[0] != 82) {
            if (this.unitType[unit] >= 31 && this.unitType[unit] <= 43) {
                ++this.sectionKills;
                ++this.killCounts[2];
                // killCounts[2], [1] and [0] form a base-1000 counter: [2] at 999 rolls to 0 and
                // carries into [1], and [1] likewise into [0].
                if (this.killCounts[2] > 999) {
                    this.killCounts[2] = 0;
                    ++this.killCounts[1];
                    if (this.killCounts[1] > 999) {
                        this.killCounts[1] = 0;
                        ++this.killCounts[0];
                    }
                }
            }

            // An exact match, and sectionKills rises by one at a time here, so each target triggers
            // once. sectionIndex must stay within its row of sectionKillTargets, whose rows hold 5 to 11
            // entries.
            if (this.sectionKills == sectionKillTargets[this.currentChapter][this.sectionIndex]) {
                if (this.dialogTimer == 10) {
                    // With dialogTimer at 10, an even chapter ends at its last section; otherwise
                    // the section advances, except at sections 2 and 5 of chapter 5. Any other
                    // dialogTimer clears the stage on reaching the target.
                    if (this.currentChapter % 2 == 0 && this.sectionIndex == levelBounds[this.currentChapter][0]) {
                        this.stageCleared = true;
                    } else if ((this.currentChapter != 5 || this.sectionIndex != 2 && this.sectionIndex != 5) && this.sectionIndex < levelBounds[this.currentChapter][0]) {
                        ++this.sectionIndex;
                        this.spawnLevelObjects();
                    }
                } else {
                    this.stageCleared = true;
                }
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

            this.playerProgress[1] += points;
            // Levels up once experience reaches the threshold; the surplus carries into the next
            // level.
            if (this.playerProgress[2] <= this.playerProgress[1]) {
                this.unitHealth[0] = this.playerStats[0];
                this.playerStats[1] = this.playerStats[2];
                this.playerProgress[1] -= this.playerProgress[2];
                this.levelUpPopup[0] = 20;
                this.levelUpPopup[1] = this.posX[0];
                this.levelUpPopup[2] = this.posY[0];
                this.skillLevels[7] = 1;
                this.skillLevels[6] = 0;
                this.skillLevels[7] = 1;

                // skillLevels[7] is the loop index and ends at 8.
                while (this.skillLevels[7] < 8) {
                    this.skillLevels[6] += this.skillLevels[this.skillLevels[7]];
                    ++this.skillLevels[7];
                }

                // The level caps at 9; at the cap the experience pool is emptied instead.
                if (this.playerProgress[0] < 9) {
                    ++this.playerProgress[0];
                    // updatePlayerStats reads the new level, so the increment must come first.
                    this.updatePlayerStats();
                } else {
                    this.playerProgress[1] = 0;
                }

                // The check runs before adding, so the value can end as high as 103.
                if (this.playerProgress[3] < 99) {
                    if (this.playerProgress[0] < 5) {
                        this.playerProgress[3] += this.playerProgress[0];
                    } else {
                        this.playerProgress[3] += 5;
                    }
                }

                if (this.playerProgress[1] < 0) {
                    this.playerProgress[1] = 0;
                }

                System.gc();
            }

        }
    }

    private void updatePlayerStats() {
        if (this.playerProgress[0] < 9) {
            // Called after the level rises, so reaching level 2 reads levelExpThresholds[1] = 200;
            // at level 9 the threshold becomes 9999.
            this.playerProgress[2] = levelExpThresholds[this.playerProgress[0] - 1];
        } else {
            this.playerProgress[2] = 9999;
        }

        // Example: skillLevels[1] = 3 gives 1600.
        this.playerStats[0] = 1000 + this.skillLevels[1] * 200;
        this.playerStats[2] = 1000 + this.skillLevels[2] * 200;
        // playerDamage[8] depends on the level, so playerDamage is rebuilt after every level change.
        this.recomputePlayerDamage();
    }

    private void clearSelection() {
        if (this.selectedUnit > -1) {
            this.unitState[this.selectedUnit] = 10;
            // Returns the selected unit to state 10 with timer and velocity cleared; does nothing
            // when none is selected.
            this.unitTimer[this.selectedUnit] = 0;
            this.unitAltitude[this.selectedUnit] = 0;
            this.selectedUnit = -1;
        }

    }

    private void targetEnemies(int skillId) {
        int targetX = 0;
        int damage = 0;
        if (this.unitFacing[0] == 2) {
            // Reach runs 24 plus unitSize[0] pixels ahead in the facing direction; a facing other
            // than 1 or 2 leaves targetX at 0.
            targetX = this.posX[0] - 24 - this.unitSize[0];
        } else if (this.unitFacing[0] == 1) {
            targetX = this.posX[0] + 24 + this.unitSize[0];
        }

        this.scratch[0] = targetX;
        if (this.screenState != 13) {
            for(int unit = 1; unit < 41; ++unit) {
                if (this.unitState[unit] != 81 && this.unitHealth[unit] > -500 && this.isWithin(this.posY[unit], this.posY[0], 13) && this.unitAltitude[unit] < 30 && (this.posX[unit] >= this.posX[0] && this.posX[unit] < targetX || this.posX[unit] <= this.posX[0] && this.posX[unit] > targetX)) {
                    if (this.unitType[unit] > 10 && this.unitType[unit] < 31) {
                        this.unitState[unit] = 62;
                        this.actorCooldown[unit] = 5;
                        this.unitTimer[unit] = this.randomRange(2, 6);
                        // Skill ids outside 51..54 leave damage at 0 for types 11..30.
                        switch (skillId) {
                            case 51:
                            case 52:
                                damage = this.playerDamage[8];
                                break;
                            case 53:
                                damage = this.playerDamage[3];
                                this.actorCooldown[unit] = 6;
                                break;
                            case 54:
                                damage = this.playerDamage[7];
                                this.actorCooldown[unit] = 10;
                        }

                        this.actorFlag[unit] = this.unitTimer[unit];
                        this.damageUnit(unit, damage);
                    } else if (this.unitType[unit] >= 31 && this.unitType[unit] < 50) {
                        this.updateCombo(skillId, unit);
                        switch (skillId) {
                            case 51:
                            case 52:
                                this.damageUnit(unit, this.playerDamage[8]);
                                // Units with positive velocity or negative health go straight to
                                // state 40 instead of the two-step hit.
                                if (this.unitAltitude[unit] > 0 || this.unitHealth[unit] < 0) {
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
                                this.damageUnit(unit, this.playerDamage[3]);
                                this.unitFacing[unit] = 3 - this.unitFacing[0];
                                if (this.unitAltitude[unit] > 0) {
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
                                this.damageUnit(unit, this.playerDamage[7]);
                                this.unitState[unit] = 72;
                                this.unitTimer[unit] = 3 + this.randomRange(0, 4);
                                // Adding 40 lifts the unit to at least 40, past the under-30 gate
                                // here and the under-25 gate of alertNearbyUnits, so neither
                                // strikes it while its velocity stays that high.
                                this.unitAltitude[unit] += 40;
                                this.actorFlag[unit] = 1;
                        }
                    } else if (this.unitType[unit] >= 50 && this.unitType[unit] < 70) {
                        // Units already in state 47 are skipped without damage.
                        if (this.unitState[unit] == 47) {
                            continue;
                        }

                        this.damageUnit(unit, this.playerDamage[8]);
                        this.unitState[unit] = 47;
                        this.unitTimer[unit] = 10;
                        this.unitAltitude[unit] = 10;
                        this.actorFlag[unit] = 1;
                    }
                }
            }

        }
    }

    private void recomputePlayerDamage() {
        this.playerDamage[10] = 0;
        this.playerDamage[3] = this.skillLevels[3] * 50 + 80;
        this.playerDamage[4] = this.skillLevels[4] * 50 + 80;
        this.playerDamage[5] = this.skillLevels[5] * 50 + 50;
        // Example: skillLevels[4] = 2 gives (30 + 30) / 2 = 30.
        this.playerDamage[6] = (this.skillLevels[4] * 15 + 30) / 2;
        this.playerDamage[7] = this.skillLevels[5] * 25 + 35;
        this.playerDamage[8] = (this.playerProgress[0] << 1) + 10;
        // Half of playerDamage[4]; pushAwayUnits uses it when not running.
        this.playerDamage[9] = this.playerDamage[4] / 2;
        // Example with skillLevels[3..5] = 1, level 1, chapterStats[1] = 0: playerDamage[3..5] are 130,
        // 130, 100 and playerDamage[8] is 12, so playerDamage[10] = 200 + 72 + 12 = 284.
        this.playerDamage[10] = 200 + (this.playerDamage[3] + this.playerDamage[4] + this.playerDamage[5]) / 5 + this.playerDamage[8] + this.chapterStats[1] * 100;
        this.skillLevels[7] = 1;
        this.skillLevels[6] = 0;
        this.skillLevels[7] = 1;

        while (this.skillLevels[7] < 8) {
            this.skillLevels[6] += this.skillLevels[this.skillLevels[7]];
            ++this.skillLevels[7];
        }

    }

    /**
     * The "dynastywarrior" store holds record 1: 32 big-endian ints, 128 bytes. If the store is
     * missing, it is created with an all-zero record and resetGame then overwrites it with
     * defaults. Any other store error loads nothing and leaves fields as they are.
     */
    private void loadGame() {
        RecordStore saveStore = null;
        boolean isMyRecord = false;
        byte recordData[] = new byte[128];
        try {
            saveStore = RecordStore.openRecordStore("dynastywarrior", false);
            isMyRecord = true;
        } catch (RecordStoreNotFoundException e) {
            try {
                // no save yet: create one with every value set to zero
                saveStore = RecordStore.openRecordStore("dynastywarrior", true);
                for (int j = 0; j < 32; j++) writeInt(j * 4, recordData, 0);
                saveStore.addRecord(recordData, 0, recordData.length);
                saveStore.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
            // In a new store the first added record gets ID 1, which is the ID saveGame writes to.
            resetGame();
        } catch (RecordStoreException ex) {
        }
        if (isMyRecord) {
            try {
                // If reading fails, recordData stays the zero-filled 128-byte buffer and every
                // field loads as 0.
                recordData = saveStore.getRecord(1);
            } catch (Exception ex1) {
            }
            // Slots 8, 18, 19 and 23 are neither read into fields nor set by saveGame. This slot
            // mapping must stay identical to the one in saveGame.
            for (int j = 0; j < 32; j++) saveData[j] = readInt(j << 2, recordData);
            playerStats[1] = saveData[1];
            playerProgress[0] = saveData[2];
            playerProgress[3] = saveData[7];
            chapterStats[0] = saveData[3];
            killCounts[0] = saveData[4];
            killCounts[1] = saveData[5];
            killCounts[2] = saveData[6];
            for (int j = 11; j < 18; j++) skillLevels[j - 11] = saveData[j];
            timeCounters[0] = saveData[20];
            playerProgress[1] = saveData[21];
            sectionKills = saveData[22];
            optionValues[0] = saveData[9];
            optionValues[1] = saveData[10];
            optionValues[2] = saveData[31];
            unitHealth[0] = saveData[0];
            timeCounters[7] = saveData[24];
            timeCounters[8] = saveData[25];
            chapterStats[1] = saveData[26];
            statusHintPending = false;
            // Flags are stored as 1 or 0; any value other than 1 reads as false.
            if (saveData[27] == 1) statusHintPending = true;
            skillHintPending = false;
            if (saveData[28] == 1) skillHintPending = true;
            trainingHintPending = false;
            if (saveData[29] == 1) trainingHintPending = true;
            // Stored as an int but cut back to a byte.
            maxCombo = (byte) saveData[30];
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Sets new-game defaults, then writes them to record 1.
     */
    private void resetGame() {
        unitHealth[_player] = 1000;
        playerStats[0] = 1000;
        playerStats[1] = 1000;
        playerStats[2] = 1000;
        playerProgress[0] = 1;
        chapterStats[0] = 0;
        chapterStats[1] = 0;
        currentChapter = 0;
        sectionIndex = 0;
        killCounts[0] = 0;
        killCounts[1] = 0;
        killCounts[2] = 0;
        for (int i = 11; i < 18; i++) skillLevels[i - 11] = 0;
        timeCounters[0] = 0;
        playerProgress[1] = 0;
        playerProgress[3] = 0;
        // Must run after currentChapter, sectionIndex and chapterStats[1] are zeroed. The formula
        // is sectionKillTargets[currentChapter][sectionIndex] plus twice chapterStats[1], capped
        // at 10. After a reset that is 4 + 0 = 4.
        sectionKills = (sectionKillTargets[currentChapter][sectionIndex] + ((chapterStats[1] << 1) > 10 ? 10 : (chapterStats[1] << 1)));
        optionValues[0] = 2;
        optionValues[1] = 1;
        optionValues[2] = 1;
        timeCounters[7] = 0;
        timeCounters[8] = 0;
        skillCursor = 0;
        menuCursor = 0;
        maxCombo = 0;
        statusHintPending = true;
        skillHintPending = true;
        trainingHintPending = true;
        saveGame();
    }

    /**
     * Opens without creating, so nothing is saved until loadGame has created the store. Failures
     * are ignored.
     */
    private void saveGame() {
        byte recordStoreData[] = new byte[128];
        saveData[0] = unitHealth[_player];
        saveData[1] = playerStats[1];
        saveData[2] = playerProgress[0];
        saveData[3] = chapterStats[0];
        saveData[4] = killCounts[0];
        saveData[5] = killCounts[1];
        saveData[6] = killCounts[2];
        saveData[7] = playerProgress[3];
        saveData[9] = optionValues[0];
        saveData[10] = optionValues[1];
        for (int i = 11; i < 18; i++) saveData[i] = skillLevels[i - 11];
        saveData[20] = timeCounters[0];
        saveData[21] = playerProgress[1];
        // A negative sectionKills is clamped to 0 in the field itself, not just in the record.
        if (sectionKills < 0) sectionKills = 0;
        saveData[22] = sectionKills;
        saveData[24] = timeCounters[7];
        saveData[25] = timeCounters[8];
        saveData[26] = chapterStats[1];
        saveData[27] = 0;
        if (statusHintPending) saveData[27] = 1;
        saveData[28] = 0;
        if (skillHintPending) saveData[28] = 1;
        saveData[29] = 0;
        if (trainingHintPending) saveData[29] = 1;
        saveData[30] = maxCombo;
        saveData[31] = optionValues[2];
        for (int i = 0; i < 32; i++) writeInt(i * 4, recordStoreData, saveData[i]);
        try {
            RecordStore saveStore = RecordStore.openRecordStore("dynastywarrior", false);
            saveStore.setRecord(1, recordStoreData, 0, recordStoreData.length);
            saveStore.closeRecordStore();
        } catch (Exception _ex) {
        }
    }

    private void stopSound() {
        try {
            // -1 means no sound has been started yet.
            if (currentSoundIndex != -1 && sounds[currentSoundIndex] != null)
                sounds[currentSoundIndex].stop();
        } catch (Exception ex) {
        }
    }

    private void playSound(int soundIndex) {
        // Nothing plays while optionValues[1] is 0. soundIndex must be below 6, the size of sounds.
        if (optionValues[1] != 0 && soundIndex >= 0 && sounds[soundIndex] != null && _makeSound == 0) {
            stopSound();
            currentSoundIndex = (byte) soundIndex;
            try {
                if (soundIndex == _stageMusic1 || soundIndex == _stageMusic2 || soundIndex == _stageMusic3) {
                    // Menu and stage music repeat 200 times; every other sound plays once.
                    sounds[soundIndex].play(200);
                } else sounds[soundIndex].play(1);
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Splits text into lines that fit maxWidth and stores them in wrappedText, each line ended by
     * '&'. It pads with " &" entries so the line count fills out a page of charsPerLine lines. The
     * text must end with the word "&", because that is the only way the scan stops. Returns the
     * number of non-empty lines.
     */
    private byte wrapText(String inputText, boolean wrapFlag, int maxWidth) {
        byte lineCount = 0;
        int startIndex = -1;
        int lineWidth = maxWidth;
        int charsPerLine = 7;
        boolean finished = false;
        // The stage dialog fits 5 lines instead of 7.
        if (screenState == _stageDialog) charsPerLine = 5;
        // The added trailing space lets indexOf find the end of the last word.
        String paddedText = new StringBuffer().append(inputText).append(" ").toString();
        wrappedText = "";
        do {
            for (int line = 0; line < charsPerLine; line++) {
                String lineText = "";
                do {
                    int oldStart = startIndex;
                    startIndex++;
                    String word;
                    word = paddedText.substring(startIndex, startIndex = paddedText.indexOf(' ', startIndex));
                    if (word.equals("&")) {
                        finished = true;
                        break;
                    }
                    // Font.getFont(0, 0, 8) is the system face, plain style, small size. Width is
                    // measured without the trailing space that will follow the word.
                    if (Font.getFont(0, 0, 8).stringWidth(new StringBuffer().append(lineText).append(word).toString()) > lineWidth) {
                        // The word does not fit, so the start index is rewound and the word begins
                        // the next line.
                        startIndex = oldStart;
                        break;
                    }
                    lineText = new StringBuffer().append(lineText).append(word).append(" ").toString();
                } while (true);
                if (!lineText.equals("")) lineCount++;
                wrappedText = new StringBuffer().append(wrappedText).append(lineText).append("&").toString();
                if (!finished) continue;
                // Pads up to the next multiple of charsPerLine. With 7 lines per page and 3 lines
                // of text, 4 padding entries are added. With exactly 7 lines, a full extra page of
                // 7 is added.
                for (int k = 0; k < charsPerLine - lineCount % charsPerLine; k++) {
                    wrappedText = new StringBuffer().append(wrappedText).append(" &").toString();
                }
                return lineCount;
            }
        } while (!finished);
        return lineCount;
    }

    private int randomRange(int min, int max) {
        // Returns a value from min up to max - 1; randomRange(2, 5) gives 2, 3 or 4. max must
        // differ from min, or the modulo divides by zero.
        return Math.abs(random.nextInt()) % (max - min) + min;
    }

    /**
     * Big-endian; offset must leave 4 bytes in data. Bytes 00 00 01 02 give 258.
     */
    private int readInt(int offset, byte data[]) {
        return (data[0 + offset] & 0xFF) << 24 | (data[1 + offset] & 0xFF) << 16 | (data[2 + offset] & 0xFF) << 8 | (data[3 + offset] & 0xFF) << 0;
    }

    private void writeInt(int offset, byte buffer[], int value) {
        buffer[0 + offset] = (byte) (value >> 24 & 0xFF);
        buffer[1 + offset] = (byte) (value >> 16 & 0xFF);
        buffer[2 + offset] = (byte) (value >> 8 & 0xFF);
        buffer[3 + offset] = (byte) (value >> 0 & 0xFF);
    }

    /**
     * Pulls one 8-bit channel from a 0xRRGGBB colour. Unknown indexes give 0.
     */
    private byte channelByte(int rgb, int index) {
        switch (index) {
            case 0: // red
                return (byte) ((rgb & 0xFF0000) >> 16);
            case 1: // green
                return (byte) ((rgb & 0xFF00) >> 8);
            case 2: // blue
                return (byte) ((rgb) & 0xFF);
            default:
        }
        return 0;
    }

    private Image recolorImage(byte indexedImgData[], int len, int oldPalette[], int newPalette[]) {
        int paletteIndex = 0;
        // Byte 25 of a PNG is the IHDR colour type, after the 8-byte signature, the chunk length,
        // "IHDR", width, height and bit depth. Only type 3 (indexed colour) has a PLTE chunk to
        // rewrite. Any other image returns null, and that null is what gets stored in the image
        // slot.
        if (indexedImgData[25] != 3) return null;
        int paletteBlockSize;
        for (int i = 25; i < indexedImgData.length; i++) {
            // find palatte tag "PLTE"
            if (indexedImgData[i] == 80 && indexedImgData[i + 1] == 76 && indexedImgData[i + 2] == 84 && indexedImgData[i + 3] == 69) {//PLTE
                paletteIndex = i;
                break;
            }
        }
        // Only the single byte just before the "PLTE" tag is read as the chunk length. The block
        // copies the 4 tag bytes plus the data, because a PNG chunk CRC covers type and data but
        // not the length. With 8 palette entries the length is 24, so the block is 28 bytes.
        byte paletteBlockData[] = new byte[paletteBlockSize = 4 + indexedImgData[paletteIndex - 1]];
        for (int j = 0; j < paletteBlockData.length; j++) paletteBlockData[j] = indexedImgData[paletteIndex + j];
        // Entries are 3 bytes (R, G, B) and start right after the 4 tag bytes.
        for (int k = paletteIndex + 4; k < paletteIndex + paletteBlockSize; k += 3) {
            // loop through palette entries
            for (int l = 0; l < oldPalette.length; l++) {
                // channelByte returns signed bytes, so channels of 128 and above compare equal to
                // the raw image bytes. Each old colour is matched index for index with the new
                // palette, so the new palette must be at least as long as the old one.
                if (indexedImgData[k] == channelByte(oldPalette[l], 0)
                        && indexedImgData[k + 1] == channelByte(oldPalette[l], 1)
                        && indexedImgData[k + 2] == channelByte(oldPalette[l], 2)) {
                    // found match for an entry
                    int byteOffset = k - paletteIndex;
                    // Channel 0, 1 and 2 of the new colour are written in that order. That is
                    // PNG's R, G, B entry order, whatever the local names say.
                    byte blue = channelByte(newPalette[l], 0);
                    byte green = channelByte(newPalette[l], 1);
                    byte red = channelByte(newPalette[l], 2);
                    // The copy feeds the CRC and the image bytes get the new colour, so both must
                    // change together.
                    paletteBlockData[byteOffset] = blue;
                    indexedImgData[paletteIndex + byteOffset] = blue;
                    paletteBlockData[byteOffset + 1] = green;
                    indexedImgData[paletteIndex + byteOffset + 1] = green;
                    paletteBlockData[byteOffset + 2] = red;
                    indexedImgData[paletteIndex + byteOffset + 2] = red;
                    // Stops at the first matching old colour, so each entry is recoloured at most
                    // once.
                    l = oldPalette.length + 1;
                }
            }
        }
        // update CRC after palette modification
        int crcIndex = paletteIndex + paletteBlockSize;
        long crc = crc32(paletteBlockData, paletteBlockData.length);
        indexedImgData[crcIndex] = (byte) ((crc & 0xFF000000) >> 24);
        indexedImgData[crcIndex + 1] = (byte) ((crc & 0xFF0000) >> 16);
        indexedImgData[crcIndex + 2] = (byte) ((crc & 0xFF00) >> 8);
        indexedImgData[crcIndex + 3] = (byte) ((crc & 0xFF));
        sleepMillis(50);
        return Image.createImage(indexedImgData, 0, len);
    }

    /**
     * This is the standard reflected CRC-32 used by PNG: polynomial 0xEDB88320, start value all
     * ones, final complement. The 256-entry table is rebuilt on every call.
     */
    private long crc32(byte buffer[], int len) {
        for (int i = 0; i < 256; i++) {
            long v = i;
            for (int j = 0; j < 8; j++) {
                if ((1L & v) != 0) {
                    v = 0xEDB88320L ^ (v >> 1);
                } else {
                    v = v >> 1;
                }
            }
            crcTable[i] = v;
        }
        long crc = 0xFFFFFFFFL;
        // Calculate CRC for each byte in the buffer
        for (int i = 0; i < len; i++) {
            byte b = buffer[i];
            // b is sign-extended, but only the low 8 bits of crc ^ b select the table entry, so
            // the sign has no effect. crc stays within 32 bits because it is never negative and
            // the table values fit in 32 bits.
            crc = (crc >> 8) ^ crcTable[(int) ((crc ^ b) & 0xFF)];
        }
        // Final complement for CRC
        return crc ^ 0xFFFFFFFFL;
    }

    protected void resetTimer() {
        lastTickTime = System.currentTimeMillis();
    }

    protected long getElapsedTime() {
        return System.currentTimeMillis() - lastTickTime;
    }

    private void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception _ex) {
        }
    }

    /**
     * References are dropped before gc, and the pause gives collection time before the next set is
     * loaded. hudImages are kept.
     */
    private void releaseImages() {
        titleImage = null;
        for (int i = 0; i < 7; i++) hammermanImages[i] = null;
        for (int j = 0; j < 9; j++) knifemanImages[j] = null;
        for (int k = 0; k < 2; k++) {
            for (int l = 0; l < 7; l++) pikemanVariants[k][l] = null;
        }
        System.gc();
        sleepMillis(100);
    }

    /**
     * Always frees the current images first. Set 0 loads only the title image. Set 1 loads two
     * image sets chosen by currentChapter and then switches to the loading-progress state.
     */
    private void loadImageSet(int imageSetIndex) {
        releaseImages();
        try {
            switch (imageSetIndex) {
                case 0:
                    titleImage = Image.createImage("/title.png");
                    break;
                case 1:
                    loadSteps = 14;
                    switch (currentChapter) {
                        case 0:
                            // Only pikeman uses the third argument; stage 0 fills both pikeman
                            // sheets with two colourings.
                            loadImageSequence(0, 0, 0);
                            loadImageSequence(0, 2, 1);
                            break;
                        case 1:
                            loadImageSequence(0, 1, 0);
                            loadImageSequence(1, 0, 0);
                            break;
                        case 2:
                            loadImageSequence(0, 2, 1);
                            loadImageSequence(2, 0, 0);
                            break;
                        case 3:
                            loadImageSequence(1, 1, 0);
                            loadImageSequence(2, 1, 0);
                            break;
                        case 4:
                            loadImageSequence(0, 3, 0);
                            loadImageSequence(2, 2, 0);
                            break;
                        case 5:
                            loadImageSequence(1, 2, 0);
                            loadImageSequence(2, 3, 0);
                            break;
                    }
                    System.gc();
                    sleepMillis(50);
                    setState(-1, _stageDialog);
                    break;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * A .dat file is a run of records, each a 5-digit ASCII length followed by that many bytes of
     * PNG. A header of "01234" means 1234 bytes follow. There are 7 records for pikeman and
     * hammerman and 9 for knifeman, matching the array sizes.
     */
    private void loadImageSequence(int category, int variant, int sheetIndex) {
        InputStream imageFileStream = null;
        byte headerBuffer[] = new byte[5];
        try {
            switch (category) {
                case _pikeman:
                    imageFileStream = getClass().getResourceAsStream("/image_pikeman.dat");
                    for (int i = 0; i < 7; i++) {
                        new DataInputStream(imageFileStream).readFully(headerBuffer);
                        int size;
                        byte imgData[] = new byte[size = Integer.parseInt(new String(headerBuffer))];
                        new DataInputStream(imageFileStream).readFully(imgData);
                        if (variant == 0)
                            pikemanVariants[sheetIndex][i] = recolorImage(imgData, size, pikemanBaseColors, pikemanPaletteA);
                        else if (variant == 1)
                            pikemanVariants[sheetIndex][i] = Image.createImage(imgData, 0, size);
                        else if (variant == 2)
                            pikemanVariants[sheetIndex][i] = recolorImage(imgData, size, pikemanBaseColors, pikemanPaletteB);
                        else if (variant == 3)
                            pikemanVariants[sheetIndex][i] = recolorImage(imgData, size, pikemanBaseColors, pikemanPaletteC);
                        // Each image loaded advances loadProgress and repaints, which drives the
                        // loading screen.
                        loadProgress++;
                        Thread.sleep(50);
                        repaint();
                    }
                    break;
                case _hammerman:
                    imageFileStream = getClass().getResourceAsStream("/image_hammerman.dat");
                    for (int j = 0; j < 7; j++) {
                        new DataInputStream(imageFileStream).readFully(headerBuffer);
                        int size;
                        byte imgData[] = new byte[size = Integer.parseInt(new String(headerBuffer))];
                        new DataInputStream(imageFileStream).readFully(imgData);
                        if (variant == 0)
                            hammermanImages[j] = Image.createImage(imgData, 0, size);//original
                        else if (variant == 1)
                            hammermanImages[j] = recolorImage(imgData, size, hammermanPaletteA, hammermanPaletteC);
                        else if (variant == 2)
                            hammermanImages[j] = recolorImage(imgData, size, hammermanPaletteA, hammermanPaletteB);
                        loadProgress++;
                        Thread.sleep(50);
                        repaint();
                    }
                    break;
                case _knifeman:
                    imageFileStream = getClass().getResourceAsStream("/image_knifeman.dat");
                    for (int k = 0; k < 9; k++) {
                        new DataInputStream(imageFileStream).readFully(headerBuffer);
                        int size;
                        byte imgData[] = new byte[size = Integer.parseInt(new String(headerBuffer))];
                        new DataInputStream(imageFileStream).readFully(imgData);
                        if (variant == 0)
                            knifemanImages[k] = Image.createImage(imgData, 0, size);//original
                        else if (variant == 1)
                            knifemanImages[k] = recolorImage(imgData, size, knifemanBaseColors, knifemanPaletteA);
                        else if (variant == 2)
                            knifemanImages[k] = recolorImage(imgData, size, knifemanBaseColors, knifemanPaletteB);
                        else if (variant == 3)
                            knifemanImages[k] = recolorImage(imgData, size, knifemanBaseColors, knifemanPaletteC);
                        loadProgress++;
                        Thread.sleep(50);
                        repaint();
                    }
                    break;
            }
            imageFileStream.close();
            System.gc();
        } catch (Exception _ex) {
            try {
                imageFileStream.close();
            } catch (Exception _e) {
            }
        }
    }

    // Loads the game's sounds and images, counting loading progress as it goes, and reads the stage data files.

    private void loadResources() {
        InputStream stream;
        byte[] headerBuffer = new byte[5];
        try {
            int i = 0;
            while (i < 6) {
                stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(soundFileNames[i]).append(".ott").toString());
                // The buffer is sized to the exact file length listed in soundLengths.
                byte[] soundData = new byte[soundLengths[i]];
                new DataInputStream(stream).readFully(soundData, 0, soundLengths[i]);
                stream.close();
                // In the Nokia Sound API, type 1 is the tone format, which matches the .ott files.
                this.sounds[i] = new Sound(soundData, 1);
                this.loadProgress = (byte) (this.loadProgress + 1);
                // The pause and repaint let the progress display advance between items.
                Thread.sleep(30);
                repaint();
                i++;
            }
            this.aboutImage = Image.createImage("/about.png");
            // Each packed image is preceded by its length as five ASCII digits
            stream = getClass().getResourceAsStream("/image_warrior.dat");
            int size;
            byte[] imgData;
            for (i = 0; i < this.warriorImages.length; i++) {
                new DataInputStream(stream).readFully(headerBuffer);
                size = Integer.parseInt(new String(headerBuffer));
                imgData = new byte[size];
                new DataInputStream(stream).readFully(imgData);
                this.warriorImages[i] = Image.createImage(imgData, 0, size);
                this.loadProgress = (byte) (this.loadProgress + 1);
                Thread.sleep(30);
                repaint();
            }
            stream.close();
            stream = getClass().getResourceAsStream("/image_pikeman.dat");
            // The count of 7 matches pikemanImages.length.
            for (i = 0; i < 7; i++) {
                new DataInputStream(stream).readFully(headerBuffer);
                size = Integer.parseInt(new String(headerBuffer));
                imgData = new byte[size];
                new DataInputStream(stream).readFully(imgData);
                this.pikemanImages[i] = Image.createImage(imgData, 0, size);
                this.loadProgress = (byte) (this.loadProgress + 1);
                Thread.sleep(30);
                repaint();
            }
            stream.close();
            stream = getClass().getResourceAsStream("/image_game.dat");
            i = 0;
            // The position of each entry in image_game.dat fixes its target slot, so entries
            // cannot be reordered or inserted without changing this 45 and the index mapping
            // below.
            while (i < 45) {
                new DataInputStream(stream).readFully(headerBuffer);
                size = Integer.parseInt(new String(headerBuffer));
                imgData = new byte[size];
                new DataInputStream(stream).readFully(imgData);
                if (i < 13) {
                    this.bannerImages3[i] = Image.createImage(imgData, 0, size);
                    if (i == 3) {
                        // The same bytes are decoded a second time with the two palettes. Each
                        // source and target palette pair passed in this method has equal length.
                        this.cannonImages[6] = recolorImage(imgData, size, paletteA, paletteB);
                    } else if (i == 4) {
                        this.cannonImages[5] = recolorImage(imgData, size, paletteA, paletteB);
                    } else if (i >= 7 && i <= 11) {
                        // Entries 7 to 11 fill cannonImages[0..4]; for example, entry 9 goes to
                        // slot 2.
                        this.cannonImages[i - 7] = recolorImage(imgData, size, sourceColorsC, targetColorsC);
                    }
                } else if (i == 13) {
                    this.towerImages[0] = Image.createImage(imgData, 0, size);
                } else if (i < 17) {
                    // Entries 14 to 16 fill towerImages[1..3] after entry 13 took slot 0; for
                    // example, entry 16 gives (16 - 14) + 1 = 3.
                    this.towerImages[(i - 14) + 1] = Image.createImage(imgData, 0, size);
                    if (i == 14) {
                        this.iconImages[0] = Image.createImage(imgData, 0, size);
                    } else if (i == 15) {
                        this.cannonImages[7] = recolorImage(imgData, size, paletteC, paletteB);
                    }
                } else if (i == 17) {
                    this.cannonImages[8] = Image.createImage(imgData, 0, size);
                    this.iconImages[1] = recolorImage(imgData, size, paletteB, paletteA);
                    this.iconImages[3] = recolorImage(imgData, size, paletteA, paletteD);
                } else if (i == 18) {
                    this.iconImages[2] = Image.createImage(imgData, 0, size);
                    this.iconImages[4] = recolorImage(imgData, size, paletteA, paletteD);
                } else if (i < 21) {
                    this.hudImages[i - 19] = Image.createImage(imgData, 0, size);
                } else if (i < 23) {
                    this.bannerImages2[i - 21] = Image.createImage(imgData, 0, size);
                } else if (i < 25) {
                    this.coinImages[i - 23] = Image.createImage(imgData, 0, size);
                } else if (i < 27) {
                    this.altImages[i - 25] = Image.createImage(imgData, 0, size);
                } else if (i < 29) {
                    this.bannerImages[i - 27] = Image.createImage(imgData, 0, size);
                } else if (i < 31) {
                    this.effectImages3[i - 29] = Image.createImage(imgData, 0, size);
                } else if (i < 33) {
                    this.iconImages2[i - 31] = Image.createImage(imgData, 0, size);
                    if (i == 31) {
                        this.backgroundImages[0] = recolorImage(imgData, size, sourceColorsF, targetColorsF);
                    }
                } else if (i == 33) {
                    this.backgroundImages[1] = Image.createImage(imgData, 0, size);
                } else if (i == 34) {
                    this.effectImages[0] = Image.createImage(imgData, 0, size);
                } else if (i == 35) {
                    this.effectImages[3] = Image.createImage(imgData, 0, size);
                    this.effectImages[1] = recolorImage(imgData, size, effectBaseColors, effectRedColors);
                    this.effectImages[2] = recolorImage(imgData, size, effectRedColors, effectGreyColors);
                } else if (i == 36) {
                    this.effectImages[4] = Image.createImage(imgData, 0, size);
                } else if (i == 37) {
                    this.uiImages[0] = Image.createImage(imgData, 0, size);
                    this.uiImages[1] = recolorImage(imgData, size, uiGoldColors, uiGreyColors);
                    this.uiImages[2] = recolorImage(imgData, size, uiGreyColors, uiBlueColors);
                } else if (i < 47) {
                    // Only entries 38 to 44 reach here, filling uiImages[3..9] after slots 0 to 2
                    // were set from entry 37.
                    this.uiImages[i - 38 + 3] = Image.createImage(imgData, 0, size);
                }
                this.loadProgress = (byte) (this.loadProgress + 1);
                Thread.sleep(30);
                repaint();
                i++;
            }
            stream.close();
            // The per-image byte arrays are no longer referenced, so this is a chance to reclaim
            // them before play starts.
            System.gc();
            Thread.sleep(50);
        } catch (Exception e) {
        }
        // This still runs if any step above threw, because the catch swallows the failure; every
        // sound or image slot not yet reached is left null.
        this.spawnData = loadStageAddData();
        // This is reached whether or not loading succeeded.
        setState(-1, 3);
    }

    private byte[] loadStageData() {
        InputStream t;
        // There is one buffer size per stage, so currentChapter must be 0 to 5; for example, stage 5
        // reads 545 bytes.
        byte[] bArr = new byte[new short[] { (short) 190, (short) 180, (short) 230, (short) 215, (short) 235,
                (short) 545 }[this.currentChapter]];
        try {
            // File names are 1-based, so stage 0 reads StageData1.dat.
            t = getClass().getResourceAsStream(new StringBuffer().append("/StageData").append(this.currentChapter + 1).append(".dat").toString());
            new DataInputStream(t).readFully(bArr);
            t.close();
        } catch (Exception e) {
        }
        return bArr;
    }

    private byte[] loadStageAddData() {
        InputStream t;
        // This is a fixed 138-byte block; if loading fails, it is returned unfilled.
        byte[] bArr = new byte[138];
        try {
            t = getClass().getResourceAsStream("/StageAddData.dat");
            new DataInputStream(t).readFully(bArr);
            t.close();
        } catch (Exception e) {
        }
        return bArr;
    }

}
