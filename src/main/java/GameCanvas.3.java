import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  private Sound[] sounds = new Sound[6];
  private static final short[] expTable = {3, 5, 10, 15, 15, 20, 25, 15, 20, 25, 30, 50, 100, 150};
  private static final byte[] cursorSteps = {3, 4, 5, 1, 2};
  private Image bgImage;
  private Image backgroundImage;
  private Image battleImage;
  private Image brandImage;
  private Image infoImage;
  private Image[] hudImages = new Image[2];
  private Image[] coinImages = new Image[2];
  private Image[] altImages = new Image[2];
  private Image[] bannerImages = new Image[2];
  private int screenState;
  private int pendingState;
  private int pendingCounter;
  private int prevScreenState;
  private int barX;
  private int baseY = 0;
  private int scrollX = 0;
  private int focusIndex = 0;
  private int bottomLimit = 0;
  private int cursor = 0;
  private int stageIndex2 = 0;
  private int stageIndex = 0;
  private int animFrame = 0;
  private int selectedUnit = -1;
  private boolean gameOver = false;
  private boolean battleStarted = false;
  private boolean nearTarget = false;
  private byte difficultyLevel = 0;
  private byte armorLevel = 0;
  private byte attackPhase = 0;
  private byte eventStep = 0;
  private byte messageIcon = 0;
  private byte loadProgress = 0;
  private byte messageLines = 0;
  private int savedSlot = 2;
  private int savedX = 0;
  private int savedY = 0;
  private static final byte[][] frameTable = {{4, 5, 6}, {1, 3, 5}, {1, 3, 5}};
  private byte powerupIndex = 0;
  private int[] buttonState = new int[2];
  private int[] counters = new int[4];
  private int[] timeCounters = new int[10];
  private int[] basePos = new int[5];
  private int[] bonusCounters = new int[10];
  private int[] bossStats = new int[13];
  private int[] cooldowns = new int[8];
  private int[] capacities = new int[8];
  /**
   * These per-actor arrays are parallel and must stay 60 long. Index 0 follows key input, and
   * index 59 is set up on its own.
   */
  private int[] unitType = new int[60];
  private int[] posX = new int[60];
  private int[] posY = new int[60];
  private int[] unitState = new int[60];
  private int[] unitTimer = new int[60];
  private int[] actorFrame = new int[60];
  private int[] actorMode = new int[60];
  private int[] unitFacing = new int[60];
  private int[] actorFlag = new int[60];
  private int[] actorCooldown = new int[60];
  private int[] actorVelocity = new int[60];
  private int[] unitHealth = new int[60];
  private int[] actorBehavior = new int[60];
  private long[] crcTable = new long[256];
  private boolean showingPrompt = false;
  private boolean canSave = true;
  private boolean allowContinue = true;
  private String blankText = "";
  private String deathText = "";
  private String pendingText = "";
  public boolean hidden = false;
  private boolean destroyed = false;
  private byte NO_ACTION = -1;
  private byte difficulty = 2;
  private byte CONFIRM_ACTION = 5;
  private byte LOAD_ACTION = 6;
  private int inputMode;
  private int keyCode;
  private int logoScroll = 0;
  private int logoSpeed = 20;
  
  private void handleKey(int key)
  {
    int armored = 0;
    if ((this.armorLevel == 2) || (this.armorLevel == 3)) {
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
          this.pendingCounter = this.screenState;
          setState(-1, 11);
        }
        // '*' key
        if ((key == 42) && (this.inputMode != 3))
        {
          this.pendingCounter = this.screenState;
          setState(-1, 6);
        }
      }
      switch (key)
      {
      // The first and third branches set the same pose. Either needs screen 13 or a charge in
      // cooldowns[5]. Key 6 mirrors this with cooldowns[3].
      case 1: 
        if (((this.unitState[0] == 52) || (this.unitState[0] == 53)) && ((this.screenState == 13) || (this.cooldowns[5] > 0)))
        {
          this.unitState[0] = 54;
          this.unitTimer[0] = 5;
          this.actorFrame[0] = 1;
          this.actorFlag[0] = 4;
        }
        else if ((this.actorMode[0] == 3) && (this.inputMode == 3))
        {
          this.actorMode[0] = 3;
          this.unitState[0] = 12;
          this.unitTimer[0] = 4;
        }
        else if ((this.unitState[0] == 21) && ((this.screenState == 13) || (this.cooldowns[5] > 0)))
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
          this.actorMode[0] = 3;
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
          this.actorMode[0] = 2;
          this.unitState[0] = 12;
          this.unitTimer[0] = 4;
        }
        else if ((this.unitState[0] == 12) && (this.actorMode[0] == 2))
        {
          this.unitState[0] = 20;
          this.unitTimer[0] = 10;
        }
        else
        {
          resetPlayerState();
          this.unitFacing[0] = 2;
          this.actorMode[0] = 2;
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
          this.actorMode[0] = 1;
          this.unitState[0] = 12;
          this.unitTimer[0] = 4;
        }
        else if ((this.unitState[0] == 12) && (this.actorMode[0] == 1))
        {
          this.unitState[0] = 20;
          this.unitTimer[0] = 10;
        }
        else
        {
          resetPlayerState();
          this.unitFacing[0] = 1;
          this.actorMode[0] = 1;
        }
        return;
      case 6: 
        if (((this.unitState[0] == 52) || (this.unitState[0] == 54)) && ((this.screenState == 13) || (this.cooldowns[3] > 0)))
        {
          this.unitState[0] = 53;
          this.unitTimer[0] = 5;
          this.actorFrame[0] = 6;
        }
        else if ((this.actorMode[0] == 4) && (this.inputMode == 3))
        {
          this.actorMode[0] = 4;
          this.unitState[0] = 12;
          this.unitTimer[0] = 4;
        }
        else if ((this.unitState[0] == 21) && ((this.screenState == 13) || (this.cooldowns[3] > 0)))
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
          this.actorMode[0] = 4;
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
          // Keys 49 and 51 act the same. On screen 13 with pendingState not 1 they cost nothing.
          // On screen 23 they cost basePos[1]: 100 with a selected unit, or 400 for state 70. For
          // example, 450 with a unit selected leaves 350.
          if ((((this.pendingState != 1) && (this.screenState == 13)) || ((this.screenState == 23) && (this.basePos[1] >= 100))) && (this.selectedUnit > -1))
          {
            if (this.screenState == 23) {
              this.basePos[1] -= 100;
            }
            // A selected unit always ends the handling here, so state 70 is reached only with no
            // selection.
            break;
          }
          if ((((this.pendingState != 1) && (this.screenState == 13)) || ((this.screenState == 23) && (this.basePos[1] >= 400))) && (this.actorVelocity[0] <= 0))
          {
            if (this.screenState == 23) {
              this.basePos[1] -= 400;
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
  
  private void useItem(int item)
  {
    switch (item)
    {
    case 8: 
      if (this.counters[3] > 0)
      {
        // cursorSteps turns attackPhase 0 to 4 into cooldown slots 3, 4, 5, 1, 2. Points are only
        // spent while that slot is below 10.
        if (this.cooldowns[cursorSteps[this.attackPhase]] < 10)
        {
          this.counters[3] -= 1;
          this.difficultyLevel = cursorSteps[this.attackPhase];
          // difficultyLevel is set only when the slot is 3 to 7 and had no points before this one.
          // So it marks the first point in slots 3, 4 or 5, which paint case 10 then acts on.
          if ((this.difficultyLevel < 3) || (this.difficultyLevel > 7) || (this.cooldowns[cursorSteps[this.attackPhase]] > 0)) {
            this.difficultyLevel = 0;
          }
          if (this.cooldowns[cursorSteps[this.attackPhase]] < this.capacities[cursorSteps[this.attackPhase]]) {
            this.cooldowns[cursorSteps[this.attackPhase]] += 1;
          }
          if (cursorSteps[this.attackPhase] == 1)
          {
            // Slot 1 adds 100 health, capped at basePos[0]. For example, 250 with a cap of 300
            // gives 300. Slot 2 does the same for basePos[1], capped at basePos[2].
            this.unitHealth[0] += 100;
            if (this.unitHealth[0] > this.basePos[0]) {
              this.unitHealth[0] = this.basePos[0];
            }
          }
          else if (cursorSteps[this.attackPhase] == 2)
          {
            this.basePos[1] += 100;
            if (this.basePos[1] > this.basePos[2]) {
              this.basePos[1] = this.basePos[2];
            }
          }
          recomputeCosts();
        }
        else if (this.attackPhase == 5)
        {
          if (this.unitHealth[0] < this.basePos[0])
          {
            this.counters[3] -= 1;
            this.unitHealth[0] = this.basePos[0];
            this.difficultyLevel = 37;
          }
        }
        else if ((this.attackPhase == 6) && (this.basePos[1] < this.basePos[2]))
        {
          this.counters[3] -= 1;
          this.basePos[1] = this.basePos[2];
          this.difficultyLevel = 38;
        }
      }
      else if (!this.showingPrompt)
      {
        this.showingPrompt = true;
        setPendingState(this.NO_ACTION, this.CONFIRM_ACTION);
      }
      // This runs whether or not a point was spent.
      advanceStage();
      break;
    default: 
      break;
    }
  }
  
  public void run()
  {
    try
    {
      this.bgImage = Image.createImage("/monternet.png");
      this.backgroundImage = Image.createImage("/bbox50.png");
      this.battleImage = Image.createImage("/slogan.png");
      this.brandImage = Image.createImage("/raymobile.png");
      setState(-1, 0);
      resetTimer();
      while (true)
      {
        if (this.destroyed) {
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
        // Each tick waits baseY + 10 ms, so baseY sets the game speed.
        Thread.sleep(this.baseY + 10);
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
          this.cooldowns[7] = 1;
          this.cooldowns[6] = 0;
          for (this.cooldowns[7] = 1; this.cooldowns[7] < 8; this.cooldowns[7] += 1) {
            this.cooldowns[6] += this.cooldowns[this.cooldowns[7]];
          }
          loadGame();
          loadResources();
          break;
        case 13: 
          Thread.sleep(10L);
          updateGame();
          break;
        case 20: 
          if (this.stageIndex2 == 999)
          {
            if (this.bossStats[3] + 300 > getHeight() - 16 - 30)
            {
              Thread.sleep(100L);
            }
            else
            {
              Thread.sleep(1000L);
              this.bossStats[6] = (getHeight() / 2 - 233);
              this.bossStats[4] = 0;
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
          if (this.gameOver)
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
        if (this.bonusCounters[8] > 0) {
          this.bonusCounters[8] -= 1;
        }
        // bonusCounters[0] drops every tick. Once it is below 1, bonusCounters[1] and [8] are
        // cleared.
        this.bonusCounters[0] -= 1;
        if (this.bonusCounters[0] < 1)
        {
          this.bonusCounters[1] = 0;
          this.bonusCounters[8] = 0;
        }
        this.bonusCounters[2] = 1;
        // The camera follows only in states 23 to 25. Level bounds are in 16 px units.
        if ((this.screenState >= 23) && (this.screenState < 26))
        {
          if (this.scrollX >= levelBounds[this.stageIndex2][(this.stageIndex + 1)] * 16) {
            this.focusIndex = (levelBounds[this.stageIndex2][(this.stageIndex + 1)] * 16);
          }
          if ((this.scrollX > this.focusIndex) && (this.scrollX < this.cursor) && (this.battleStarted))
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
    if (this.destroyed) {
      return;
    }
    int nextState = 0;
    try
    {
      if (this.showingPrompt)
      {
        // The hint text is built only while pendingText is empty. After that the wrapped lines are
        // reused on every repaint.
        if (this.pendingText.equals(""))
        {
          // nextState picks the hint index. On screen 13 the first prompt shows hint 1 and clears
          // canSave; later prompts show hint 3.
          switch (this.screenState)
          {
          case 10: 
            nextState = 2;
            break;
          case 11: 
            this.canSave = false;
            nextState = 1;
            break;
          case 13: 
            if (this.canSave)
            {
              this.canSave = false;
              nextState = 1;
            }
            else
            {
              this.allowContinue = false;
              nextState = 3;
            }
            break;
          case 14: 
            nextState = 3;
            break;
          default: 
            break;
          }
          // hint messages, separated by '&'
          String helpText = "\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165\u5173\u7fbd \u72b6\u6001\u83dc\u5355\uff0c\u8bf7\u70b9\u51fb*\u952e &\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u8fdb\u5165\u5173\u7fbd \u6280\u80fd\u83dc\u5355\uff0c\u8bf7\u70b9\u51fb#\u952e &\u6280\u80fd\u70b9\u6570\u4e0d\u591f\uff0c\u8bf7\u7ee7\u7eed \u52aa\u529b\u5347\u7ea7\uff0c\u4ee5\u83b7\u5f97\u66f4\u591a \u7684\u6280\u80fd\u70b9\u6570 &\u60a8\u5b8c\u6210\u8bad\u7ec3\u6a21\u5f0f\u4e86\u4e48\uff1f \u5982\u679c\u60a8\u9700\u8981\u8fdb\u884c\u66f4\u591a\u7684 \u8bad\u7ec3\uff0c\u8bf7\u6309\u7167\u987a\u5e8f\u4ece\u4e3b \u83dc\u5355\u4e2d\u9009\u62e9\u201c\u5f00\u59cb\u201d\uff0d \u201c\u8bad\u7ec3\u6a21\u5f0f\u201d &";
          int pos = -1;
          // This skips nextState '&' separators. With nextState 0, pos stays -1 and the first hint
          // is taken.
          for (int k = 0; k < nextState; k++) {
            pos = helpText.indexOf("&", pos + 1);
          }
          StringBuffer sb = new StringBuffer();
          // Every hint, the last included, ends in '&', so indices 0 to 3 always find a
          // terminator. The '&' is appended again for wrapText.
          sb.append(helpText.substring(pos + 1, helpText.indexOf("&", pos + 1))).append("&");
          this.messageLines = wrapText(sb.toString(), true, getWidth() - 14);
          this.pendingText = this.blankText;
        }
        drawBackground(g);
        drawButton(g, "\u63d0\u793a", 6);
        drawTextLines(g, this.pendingText, this.messageLines, 28, 40, 18, 20);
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
        drawInfo(g);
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
        drawTextLines(g, this.deathText, this.messageIcon, 28, 40, 18, 20);
        break;
      case 10: 
        drawSkillPanel(g);
        // This case changes game state from inside paint, not only drawing.
        if ((this.difficultyLevel <= 0) || (this.attackPhase >= 5)) {
          break;
        }
        // difficultyLevel comes only from slots 3 to 5, which are attackPhase 0 to 2, so
        // armorLevel ends up 1 to 3. Levels 2 and 3 count as armored in handleKey.
        this.armorLevel = ((byte)(this.attackPhase + 1));
        if (this.selectedUnit > -1)
        {
          this.unitState[this.selectedUnit] = 42;
          this.unitTimer[this.selectedUnit] = 15;
          this.selectedUnit = -1;
        }
        // The player's position and facing are saved before slot 0 is reset and slot 59 is set up.
        // Clearing difficultyLevel at the end means this runs on one paint only.
        this.savedX = this.posX[0];
        this.savedY = this.posY[0];
        this.savedSlot = this.unitFacing[0];
        this.unitState[0] = 10;
        this.actorFrame[0] = 0;
        this.unitTimer[0] = 0;
        this.unitFacing[0] = 2;
        this.unitType[59] = 31;
        this.actorFrame[59] = 1;
        this.unitState[59] = 12;
        setState(-1, 13);
        this.difficultyLevel = 0;
        
        break;
      case 13: 
        drawSkillInfo(g);
        break;
      case 19: 
        drawStory(g);
        break;
      case 21: 
        drawLoading2(g);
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
        this.bossStats[0] += 1;
        this.bossStats[8] = (getHeight() / 2 + randomRange(-3, 4));
        // bossStats[8] jitters by randomRange(-3, 4) on every repaint, which shakes the text.
        drawOutlinedText(g, "\u606d\u559c\u8fc7\u5173", getWidth() / 2, this.bossStats[8] - 27 + 2, Font.getFont(0, 0, 16), 16767744, 17);
        break;
      case 28: 
        this.bossStats[8] = (getHeight() / 2 + randomRange(-3, 4));
        drawFrame(g);
        drawOutlinedText(g, "\u6218\u6b7b\u6c99\u573a", getWidth() / 2, this.bossStats[8] - 20 + 2, Font.getFont(0, 0, 16), 16767744, 17);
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
    // Once logoScroll reaches (width + 120) / 2, the clip already spans the full width and bgImage
    // is drawn as well.
    if (this.logoScroll >= (getWidth() + logoWidth) / 2) {
      g.drawImage(this.bgImage, getWidth() / 2, getHeight() / 2 - this.bgImage.getHeight() / 2 - 10, 17);
    }
    // The clip widens by logoSpeed each frame, uncovering battleImage from left to right. 17 is
    // HCENTER | TOP.
    g.setClip(0, 0, (getWidth() - logoWidth) / 2 + this.logoScroll, getHeight() / 2 + 30 + padding);
    this.logoScroll += this.logoSpeed;
    g.drawImage(this.battleImage, getWidth() / 2, getHeight() / 2 + 30, 17);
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
  
  private void drawInfo(Graphics g)
  {
    drawBackground(g);
    g.drawImage(this.infoImage, getWidth() / 2, getHeight() / 2, 3);
  }
}
