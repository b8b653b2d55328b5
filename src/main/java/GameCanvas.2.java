import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen-driven canvas: screenState selects which screen is active, keyPressed turns raw keys into
 * actions, and handleCommand applies them; only states 3 and above accept game commands.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private Midlet midlet;
    private Image mainImage;
    private Image[] images = new Image[2];
    private int screenState;
    private int pendingState;
    private int pendingCounter;
    /**
     * Screen that cancel on menu screen 12 goes back to; set before every entry into 12 from the
     * main or in-game menu.
     */
    private int prevState;
    /**
     * Screen that the help, settings, about and info screens (5 to 8) return to when closed.
     */
    private int returnTarget;
    private int cursorX;
    private int dialogTimer;
    private int baseY = 0;
    private int auxValue = 0;
    private int stageProgress = 0;
    private int stageCounter = 0;
    private int chapterIndex = 0;
    private int animFrame = 0;
    private byte drawCombo = 0;
    private byte dialogStep = 0;
    private byte comboState = 0;
    private byte lastDrawCombo = 0;
    private byte drawCombo2 = 0;
    private byte drawNumber = 0;
    private byte eventStep = 0;
    private byte helpPage = 0;
    private byte pauseIndex = 0;
    private byte creditLineCount = 0;
    private byte pageIndex = 0;
    private int savedSlot = 2;
    private int savedX = 0;
    private int savedY = 0;
    private static final byte[][] VALUE_TABLE = {{4, 5, 6}, {1, 3, 5}, {1, 3, 5}};
    private int[] chapterStats = new int[2];
    private int[] lifeCounts = new int[3];
    private int[] flags = new int[3];
    private int[] counters = new int[4];
    private int[] sceneValues = new int[10];
    private int[] bossStats = new int[13];
    private int[] unitType = new int[60];
    private int[] posX = new int[60];
    private int[] posY = new int[60];
    private int[] unitState = new int[60];
    private int[] unitTimer = new int[60];
    private int[] actorFrame = new int[60];
    private int[] unitFacing = new int[60];
    private boolean loseflees = false;
    private boolean showingPrompt = false;
    private boolean firstVisit = true;
    private boolean canSave = true;
    private boolean allowContinue = true;
    private String wrappedText = "";
    private String drawText = "";
    private String blankText = "";

    /* 命令编号 */
    private byte NO_ACTION = -1;
    private byte START_ACTION = 0;
    private byte SELECT_ACTION = 1;
    private byte RETURN_ACTION = 2;
    private byte NUM_D_ACTION = 3;
    private byte CANCEL_ACTION = 4;
    private byte CONFIRM_ACTION = 5;
    private byte NUM_0_ACTION = 6;
    private byte SKIP_LEFT_ACTION = 7;
    private byte NUM_1_ACTION = 8;
    private byte DIALOG_END_ACTION = 9;
    /**
     * Action sent by the left soft key (-6); NO_ACTION hides its button.
     */
    private byte leftSoftAction = NO_ACTION;
    /**
     * Action sent by the right soft key (-7); NO_ACTION hides its button.
     */
    private byte pendingSubState = NO_ACTION;
    private int inputMode;
    private int keyCode;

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
            drawButtonFrame(graphics, 1, getHeight() - (boxHeight + 1), boxWidth, boxHeight);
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

        if (pendingSubState != NO_ACTION) {
            drawButtonFrame(graphics, getWidth() - (boxWidth + 1), getHeight() - (boxHeight + 1), boxWidth, boxHeight);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            switch (pendingSubState) {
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

            if (action == START_ACTION) {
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
                        switch (comboState) {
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
                        useItem(8);
                        break;
                    }
                    case 11:
                    {
                        // Entry 5 is the last of the six entries (0 to 5). With canSave set, a
                        // prompt opens and only the right soft key (confirm) stays active.
                        if (drawNumber == 5) {
                            if (canSave) {
                                showingPrompt = true;
                                setPendingState(NO_ACTION, CONFIRM_ACTION);
                            } else {
                                clearSelection();
                                setState(-1, pendingCounter);
                            }
                        } else {
                            setState(-1, 10);
                        }

                        break;
                    }
                    case 12:
                    {
                        switch (lastDrawCombo) {
                            case 0:
                            {
                                dialogTimer = 10;

                                if (chapterStats[0] == 0) {
                                    sceneValues[7] = 0;
                                    sceneValues[8] = 0;
                                    // Start value for the rows scrolled by screen 19; each key
                                    // press there subtracts 20.
                                    bossStats[1] = getHeight() - 16;

                                    setState(-1, 19);
                                } else {
                                    // Screen 20 is always entered with bossStats[4] = 26; the same
                                    // value is set at every other transition to 20.
                                    bossStats[4] = 26;

                                    setState(1, 20);
                                }

                                break;
                            }
                            case 1:
                            {
                                drawCombo2 = 0;
                                setState(-1, 14);
                                break;
                            }
                        }

                        break;
                    }
                    case 14:
                    {
                        // Entry 4 is the last of the five entries (0 to 4).
                        if (drawCombo2 == 4) {
                            if (allowContinue) {
                                showingPrompt = true;
                                setPendingState(NO_ACTION, CONFIRM_ACTION);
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

                            // Screen 13 returns to pendingCounter. The value 14 also tells the
                            // confirm handler to skip its prompt and the detour to screen 10.
                            pendingCounter = screenState;

                            setState(-1, 13);
                        }

                        break;
                    }
                    case 20:
                    {
                        pageIndex = 0;

                        setState(-1, 21);

                        break;
                    }
                    case 100:
                    {
                        switch (pauseIndex) {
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

            if (action == RETURN_ACTION) {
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
                        if (canSave) {
                            showingPrompt = true;
                            setPendingState(NO_ACTION, CONFIRM_ACTION);
                        } else {
                            clearSelection();
                            setState(-1, pendingCounter);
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
                        if (allowContinue) {
                            showingPrompt = true;
                            setPendingState(NO_ACTION, CONFIRM_ACTION);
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
                // chapterIndex 999 marks the last chapter; there confirm always calls
                // exitStage(false), whatever the screen.
                if (chapterIndex == 999) {
                    exitStage(false);
                } else {
                    if (showingPrompt) {
                        blankText = "";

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
                                // lifeCounts[0] is kept in 0..5 by screen 7, so baseY ranges 170
                                // down to 20; for example, 3 gives 20 + 2 * 30 = 80.
                                baseY = 20 + (5 - lifeCounts[0]) * 30;
                                saveGame();
                            }

                            // The first confirm on screen 6 shows a prompt once; firstVisit is
                            // cleared so every later visit returns at once.
                            if ((screenState == 6) && (firstVisit)) {
                                showingPrompt = true;
                                firstVisit = false;
                                setPendingState(NO_ACTION, CONFIRM_ACTION);
                                break;
                            }

                            setState(-1, returnTarget);
                            break;
                        }
                        case 10:
                        {
                            drawCombo = 0;

                            saveGame();

                            setState(-1, 11);
                            break;
                        }
                        case 11:
                        {
                            setPendingState(SELECT_ACTION, CANCEL_ACTION);
                            break;
                        }
                        case 13:
                        {
                            // Unless coming from screen 14, the first press opens a prompt when
                            // allowContinue or canSave is set, and the second press clears it and
                            // goes on.
                            if (pendingCounter != 14) {
                                if (showingPrompt) {
                                    showingPrompt = false;
                                } else {
                                    if (allowContinue || canSave) {
                                        showingPrompt = true;
                                        setPendingState(NO_ACTION, CONFIRM_ACTION);
                                        break;
                                    }
                                }
                            }

                            if (pendingState != 1) {
                                stageProgress = 0;
                                stageCounter = 0;
                            }

                            clearSelection();

                            // Put the player unit (slot 0) back at the saved position and facing,
                            // and reset its state, frame and timer.
                            posX[0] = savedX;
                            posY[0] = savedY;
                            unitFacing[0] = savedSlot;
                            unitState[0] = 10;
                            actorFrame[0] = 0;
                            unitTimer[0] = 0;

                            clearEntity(59);

                            // With counters[3] above zero, go to screen 10 first instead of saving
                            // and returning.
                            if ((counters[3] > 0) && (pendingCounter != 14)) {
                                setState(-1, 10);
                                break;
                            }

                            saveGame();

                            setState(-1, pendingCounter);
                            break;
                        }
                        case 14:
                        {
                            // After this, cancel and the last entry on screen 14 go straight to
                            // menu 12 with no prompt.
                            allowContinue = false;

                            saveGame();

                            setState(-1, 12);
                            break;
                        }
                    }
                }
            }

            if (action == NUM_0_ACTION) {
                switch (screenState) {
                    case 9:
                    {
                        flags[0] = 0;

                        resetGame();
                        initStage();

                        setState(0, 3);
                        break;
                    }
                    case 29:
                    {
                        bossStats[4] = 26;

                        setState(-1, 20);
                        break;
                    }
                }
            }

            if (action == SKIP_LEFT_ACTION) {
                switch (screenState) {
                    case 9:
                    {
                        // Back to the screen that opened 9, recorded in cursorX by screen 7.
                        setState(-1, cursorX);
                        break;
                    }
                    case 29:
                    {
                        setState(0, 3);
                        break;
                    }
                }
            }

            if (action == NUM_1_ACTION) {
                // Each call shows the next dialog page. Chapter 0 has one page and chapters 1 to 5
                // have two; the last page sets the right soft key to end the dialog.
                dialogStep++;

                if (chapterIndex == 0) {
                    if (dialogStep == 1) {
                        creditLineCount = wrapText("前面是哪里来的蟊贼， 尝尝你关爷爷的厉害。 &", false, getWidth() - 14);

                        setPendingState(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (chapterIndex == 1) {
                    if (dialogStep == 1) {
                        creditLineCount = wrapText("肚子饿了，先看看前面 有没有什么东西可以打 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        creditLineCount = wrapText("点一下。嗯？小贼！还 敢前来送死，吃我一拳！ &", false, getWidth() - 14);

                        setPendingState(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (chapterIndex == 2) {
                    if (dialogStep == 1) {
                        creditLineCount = wrapText("此厉害看来往下可不能 大意了。 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        creditLineCount = wrapText("啊！敌兵追来了！ &", false, getWidth() - 14);

                        setPendingState(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (chapterIndex == 3) {
                    if (dialogStep == 1) {
                        creditLineCount = wrapText("就是城下了。这个地方 屯兵众多，看来无法智 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        creditLineCount = wrapText("取就只有强攻了！ &", false, getWidth() - 14);

                        setPendingState(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (chapterIndex == 4) {
                    if (dialogStep == 1) {
                        creditLineCount = wrapText("要伏击我！哈哈哈哈！ 今天关爷爷我就要灭光 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        creditLineCount = wrapText("你们。 &", false, getWidth() - 14);

                        setPendingState(NO_ACTION, DIALOG_END_ACTION);
                    }
                } else if (chapterIndex == 5) {
                    if (dialogStep == 1) {
                        creditLineCount = wrapText("激战，不管怎样我要先 杀光这群小贼，好向我 &", false, getWidth() - 14);
                    } else if (dialogStep == 2) {
                        creditLineCount = wrapText("家主公复命。 &", false, getWidth() - 14);

                        setPendingState(NO_ACTION, DIALOG_END_ACTION);
                    }
                }

                // wrapText leaves its result in wrappedText, so the copy must come after the call.
                // For chapters with no text, the previous wrapped text is copied again.
                drawText = wrappedText;
            }

            if (action == DIALOG_END_ACTION) {
                if (chapterIndex == 0) {
                    // Put dialogStep at the chapter's last page, so fire on screen 22 no longer
                    // tries to turn pages.
                    dialogStep = 1;
                } else if (chapterIndex >= 1) {
                    dialogStep = 2;
                }

                exitStage(true);
            }

            if (action == NUM_D_ACTION) {
                if (screenState == 28) {
                    setState(-1, 29);
                    return;
                }

                // The chapter moves on only when bossStats[0] is above 5. After chapter 5 comes
                // the sentinel 999, not 6.
                if ((screenState == 27) && (bossStats[0] > 5)) {
                    if (chapterIndex < 5) {
                        chapterIndex++;
                    } else {
                        chapterIndex = 999;
                        loseflees = false;
                    }

                    bossStats[4] = 26;

                    if (chapterIndex == 999) {
                        bossStats[6] -= 10;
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
            pageIndex = 0;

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
                handleCommand(pendingSubState, this);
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
                        handleCommand(RETURN_ACTION, this);
                        return;
                    }

                    break;
                }
                case 4:
                {
                    if (action == 1) {
                        /* 上键，上一项 */
                        this.comboState = ((byte)((6 + this.comboState - 1) % 6));
                        this.animFrame = 0;
                        playSound(1);
                        return;
                    }

                    if (action == 6) {
                        /* 下键，下一项 */
                        this.comboState = ((byte)((this.comboState + 1) % 6));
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
                            // eventStep wraps over three rows: 0 sets lifeCounts[0], 1 toggles
                            // lifeCounts[1], 2 opens screen 9.
                            this.eventStep = ((byte)((this.eventStep + 3 - 1) % 3));
                            playSound(1);
                            return;
                        }
                        case 6:
                        {
                            this.eventStep = ((byte)((this.eventStep + 1) % 3));
                            playSound(1);
                            return;
                        }
                        case 2:
                        case 5:
                        case 8:
                        case 35:
                        case 42:
                        {
                            if (this.eventStep == 0) {
                                if ((action == 2) || (action == 42)) {
                                    // lifeCounts[0] is held in 0..5. Screen 7's confirm turns it
                                    // into baseY.
                                    if (this.lifeCounts[0] > 0) {
                                        this.lifeCounts[0] -= 1;
                                    }
                                } else if (this.lifeCounts[0] < 5) {
                                    this.lifeCounts[0] += 1;
                                }

                                break;
                            }
                            if (this.eventStep == 1) {
                                // Toggles lifeCounts[1] between 0 and 1 and stops sound playing
                                // when it turns 0.
                                this.lifeCounts[1] = 1 - this.lifeCounts[1];

                                if (this.lifeCounts[1] == 0) {
                                    stopSound();
                                }

                                break;
                            }

                            if (this.eventStep != 2) {
                                break;
                            }

                            this.cursorX = this.screenState;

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
                    useItem(action);

                    return;
                }
                case 11:
                {
                    switch (action) {
                        case 1:
                        {
                            // drawNumber wraps over 0..5: up from 0 gives 5, down from 5 gives 0.
                            this.drawNumber -= 1;
                            if (this.drawNumber < 0) {
                                this.drawNumber = 5;
                            }

                            playSound(1);

                            return;
                        }
                        case 6:
                        {
                            this.drawNumber += 1;
                            if (this.drawNumber > 5) {
                                this.drawNumber = 0;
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
                        this.lastDrawCombo = ((byte)((2 + this.lastDrawCombo - 1) % 2));
                        this.animFrame = 0;
                        playSound(1);
                        return;
                    }

                    if (action == 6) {
                        /* 下键，下一项 */
                        this.lastDrawCombo = ((byte)((this.lastDrawCombo + 1) % 2));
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
                            this.drawCombo2 -= 1;
                            if (this.drawCombo2 < 0) {
                                this.drawCombo2 = 4;
                            }

                            playSound(1);

                            return;
                        }
                        case 6:
                        {
                            /* 下键，下一项 */
                            this.drawCombo2 += 1;
                            if (this.drawCombo2 > 4) {
                                this.drawCombo2 = 0;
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
                    this.bossStats[1] -= 20;

                    return;
                }
                case 20:
                {
                    if (action == 8) {
                        if (chapterIndex == 999) {
                            // In the last chapter, fire scrolls bossStats[6] by 30 and stops at
                            // getHeight() / 2 - 233. For a 208-pixel screen, that floor is 104 -
                            // 233 = -129.
                            this.bossStats[6] -= 30;

                            if (bossStats[6] < getHeight() / 2 - 233) {
                                bossStats[6] = getHeight() / 2 - 233;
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
                        if ((chapterIndex == 0) && (dialogStep < 1)) {
                            handleCommand(NUM_1_ACTION, this);
                            return;
                        }

                        if ((chapterIndex >= 1) && (chapterIndex < 6) && (dialogStep < 2)) {
                            handleCommand(NUM_1_ACTION, this);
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
                        handleCommand(NUM_D_ACTION, this);
                    }

                    // Screen 27 takes no other key; it returns here instead of falling through to
                    // the switch end.
                    return;
                }
                case 28:
                {
                    if (action == 8) {
                        handleCommand(NUM_D_ACTION, this);
                        return;
                    }

                    break;
                }
                case 29:
                {
                    if (action == 8) {
                        handleCommand(NUM_0_ACTION, this);
                        return;
                    }

                    break;
                }
                case 100:
                {
                    if (action == 1) {
                        /* 上键，上一项 */
                        this.pauseIndex = ((byte)((6 + this.pauseIndex - 1) % 6));
                        this.animFrame = 0;
                        playSound(1);
                        return;
                    }

                    if (action == 6) {
                        /* 下键，下一项 */
                        this.pauseIndex = ((byte)((this.pauseIndex + 1) % 6));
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
}
