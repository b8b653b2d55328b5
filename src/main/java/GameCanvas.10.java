import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas holding the game state. Units live in parallel arrays of 60 slots indexed by
 * slot number.
 */
public class GameCanvas extends FullCanvas implements Runnable {

   /**
    * Indexed [stageIndex2][stageIndex]. Rows hold 5 to 11 entries, so stageIndex must stay below
    * its row's length. A nonzero value caps respawns in state 81, and 0 turns on the timed wave at
    * the end of updateGame.
    */
   private static final byte[][] skillCosts =
   {
      {4, 8, 10, 5, 8},
      {4, 6, 6, 10, 4},
      {5, 10, 8, 5, 5, 12},
      {5, 10, 10, 8, 0, 4},
      {6, 7, 8, 0, 12, 3, 0, 15},
      {3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6}
   };

   /**
    * Wave thresholds, indexed like skillCosts. State 81 compares them with unitCount and
    * overwrites them as waves are spawned.
    */
   private byte[][] mapState = new byte[6][11];

   private static final int[] palette =
   {
      4496631, 155065, 198849, 2490481, 14538471, 10450363,
      8080793, 5516388
   };

   private Image backgroundImage;
   private Image[] heroBox = new Image[2];
   private Image[] elemIcons = new Image[2];
   private Image[] coinImages = new Image[2];
   private Image[] effectImages3 = new Image[2];

   private int screenState;
   /**
    * Saved from screenState before the player's moves switch to 24 or 25. State 82 switches to 28
    * without saving it.
    */
   private int prevScreenState;
   private int dialogTimer;
   private int scrollX = 0;
   private int animTick = 0;
   private int focusIndex = 0;
   private int bottomLimit = 0;
   private int horizonY = 0;
   private int cursor = 0;
   private int bounceTimer = 0;
   private int stageIndex2 = 0;
   private int stageIndex = 0;
   private int animFrame = 0;
   private int activeIndex = 0;
   private int selectedUnit = -1;

   private boolean gameOver = false;
   private boolean hasBlockA = false;
   private boolean hasBlockB = false;
   private boolean dirtyFlag = false;
   private boolean battleStarted = false;
   private boolean nearTarget = false;

   private static final byte[][] routeTable =
   {
      {4, 5, 6},
      {1, 3, 5},
      {1, 3, 5},
   };

   /**
    * Slot of the pickup the player takes in state 48, reset to 0 after that slot is cleared.
    */
   private byte powerupIndex = 0;

   private int[] buttonState = new int[2];
   /**
    * basePos[0] caps the player's health when healing in state 48.
    */
   private int[] basePos = new int[5];
   /**
    * costs[4], costs[5] and costs[8] are the damage amounts used by states 40/45/46, state 41 and
    * the splash of state 41.
    */
   private int[] costs = new int[11];

   /**
    * One row per slot 41..48, read as [slot - 41][0] for the x offset and [1] for the y offset.
    */
   private int[][] offsets = new int[8][2];

   private int unitCount;
   /**
    * Parallel per-slot arrays. Slot 0 is the player, slots 1..40 take part in the state-41 splash
    * and the cooldown countdown, and slots 41..48 line up with the rows of offsets.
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

   private byte NO_ACTION = -1;
   private byte ADVANCE_ACTION = 3;

   private boolean isRunning = false;
   /**
    * All 15 are cleared at once when the player's state 22 ends.
    */
   private byte[] hitFlags = new byte[15];
   private int pendingAction = 0;
   private int attackMode = 0;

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

                  switch (actorMode[0]) {
                     case 1:
                        // Each tick moves timer/2 + 2 px, so the slide slows as the timer runs
                        // down. A timer of 8 moves 6 px and a timer of 1 moves 2 px. x is kept
                        // within focusIndex+10 .. animTick-10.
                        posX[0] += unitTimer[0] / 2 + 2;
                        if (posX[0] > animTick - 10) {
                           posX[0] = animTick - 10;
                        }
                        break;
                     case 2:
                        posX[0] -= unitTimer[0] / 2 + 2;
                        if (posX[0] < focusIndex + 10) {
                           posX[0] = focusIndex + 10;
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
                  --actorVelocity[0];
                  --unitTimer[0];
                  // On the last tick all 15 hit flags are cleared and the player returns to idle
                  // with no velocity.
                  if (unitTimer[0] < 2) {
                     for (i = 0; i < 15; ++i) {
                        hitFlags[i] = 0;
                     }

                     unitState[0] = 10;
                     actorVelocity[0] = 0;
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
                  // The heal happens once, on the last tick, and is capped at basePos[0]. The
                  // pickup slot is cleared afterwards.
                  if (unitTimer[0] == 1) {
                     actorFrame[0] = 10;
                     if (unitType[powerupIndex] == 71) {
                        unitHealth[0] += 400;
                     } else {
                        unitHealth[0] += 200;
                     }

                     if (unitHealth[0] > this.basePos[0]) {
                        unitHealth[0] = this.basePos[0];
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
                           if (posX[0] > animTick - 10) {
                              posX[0] = animTick - 10;
                           }
                           break;
                        case 2:
                           posX[0] -= unitTimer[0] << 2;
                           if (posX[0] < focusIndex + 10) {
                              posX[0] = focusIndex + 10;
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
                        if (posX[0] > animTick - 10) {
                           posX[0] = animTick - 10;
                        }
                        break;
                     case 2:
                        posX[0] -= unitTimer[0] + 1;
                        if (posX[0] < focusIndex + 10) {
                           posX[0] = focusIndex + 10;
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
                        ((Canvas) this).repaint();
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
                        actorVelocity[0] = 0;
                        actorFlag[0] = 4;
                        break;
                     case 10:
                        actorVelocity[0] = -2;
                        actorFrame[0] = 10;
                        bounceTimer = 10;
                        break;
                     case 11:
                        actorVelocity[0] = 60;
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
                        actorVelocity[0] += 60;
                        actorFrame[0] = 9;
                        break;
                     case 20:
                        actorFrame[0] = 7;
                        actorVelocity[0] = -1;
                        ((Canvas) this).repaint();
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
                     setPendingState(NO_ACTION, ADVANCE_ACTION);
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

            actorVelocity[0] = 0;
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
                     // of state 42 and take costs[4]. Types 50..69 slide timer*2 once and go to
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
                                 this.damageUnit(activeIndex, costs[4]);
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
                              actorVelocity[activeIndex] = 10;
                              this.damageUnit(activeIndex, costs[4]);
                           }
                        } else if (unitType[activeIndex] < 50) {
                           if (posX[activeIndex] - scrollX > ((Canvas) this).getWidth() - 5) {
                              posX[activeIndex] = ((Canvas) this).getWidth() + scrollX - 5;
                              unitState[activeIndex] = 42;
                              unitTimer[activeIndex] = 30;
                              this.damageUnit(activeIndex, costs[4]);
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
                           actorVelocity[activeIndex] = 10;
                           this.damageUnit(activeIndex, costs[4]);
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
                           actorVelocity[activeIndex] = 2;
                           break;
                        case 17:
                           actorVelocity[activeIndex] = 3;
                           break;
                        case 18:
                           actorVelocity[activeIndex] = -5;
                           bounceTimer = 5;
                           this.damageUnit(activeIndex, costs[5]);
                           // Only slots 1..40 trigger or receive the splash. Every other unit of
                           // type above 22 is stunned (state 60, timer from randomRange(6, 18))
                           // and takes costs[8].
                           if (activeIndex < 41) {
                              for (int other = 1; other < 41; ++other) {
                                 if (unitType[other] > 22) {
                                    if (other != activeIndex) {
                                       unitState[other] = 60;
                                       unitTimer[other] = this.randomRange(6, 18);
                                       actorFlag[other] = 1;
                                       this.damageUnit(other, costs[8]);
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
                           actorVelocity[activeIndex] = 0;
                           actorFrame[activeIndex] = 6;
                           break;
                        case 20:
                           actorVelocity[activeIndex] = actorVelocity[activeIndex] / 2;
                           actorFrame[activeIndex] = 5;
                           break;
                        default:
                           actorVelocity[activeIndex] = 0;
                     }

                     // While the timer is above 15 the unit moves timer/2 px per tick, e.g.
                     // 10+9+9+8+8 = 44 px over ticks 20..16. The low clamp is x = 10, not
                     // focusIndex+10.
                     if (unitTimer[activeIndex] > 15) {
                        if (unitFacing[activeIndex] == 2) {
                           posX[activeIndex] += unitTimer[activeIndex] / 2;
                           if (posX[activeIndex] > animTick - 10) {
                              posX[activeIndex] = animTick - 10;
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
                        actorVelocity[activeIndex] -= 23 - unitTimer[activeIndex];
                        if (actorVelocity[activeIndex] < 0) {
                           actorVelocity[activeIndex] = -2;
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
                                 this.damageUnit(activeIndex, costs[4] << 1);
                              } else {
                                 this.damageUnit(activeIndex, costs[4]);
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
                                 actorVelocity[activeIndex] += 7;
                              }
                           }
                        } else if (posX[activeIndex] - scrollX > ((Canvas) this).getWidth() - 5) {
                           posX[activeIndex] = ((Canvas) this).getWidth() + scrollX - 5;
                           unitState[activeIndex] = 42;
                           unitTimer[activeIndex] = 30;
                           if (charged) {
                              this.damageUnit(activeIndex, costs[4] << 1);
                           } else {
                              this.damageUnit(activeIndex, costs[4]);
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
                              actorVelocity[activeIndex] += 7;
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
                        actorVelocity[activeIndex] -= 10 - unitTimer[activeIndex];
                        if (actorVelocity[activeIndex] < 0) {
                           actorVelocity[activeIndex] = -2;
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
                        if (posX[activeIndex] > animTick - 10) {
                           posX[activeIndex] = animTick - 10;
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
                        actorVelocity[activeIndex] += unitTimer[activeIndex] / 3;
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
                        actorVelocity[activeIndex] += unitTimer[activeIndex];
                     }

                     --unitTimer[activeIndex];
                     break;
                  case 80:
                     // Ticks 10 and 9 set velocity 3 (9 falls into an empty default). Tick 8 stops
                     // the unit and costs 1 health, sending a unit at 0 or below to state 81 for
                     // 10 ticks. On screen 13, slot 59 switches to type 31 in state 12 instead.
                     switch (unitTimer[activeIndex]) {
                        case 8:
                           actorVelocity[activeIndex] = 0;
                           if (screenState == 13) {
                              unitType[59] = 31;
                              actorFrame[59] = 1;
                              unitState[59] = 12;
                           } else {
                              --unitHealth[activeIndex];
                              if (unitState[activeIndex] != 81 && unitHealth[activeIndex] <= 0) {
                                 actorVelocity[activeIndex] = 0;
                                 unitState[activeIndex] = 81;
                                 unitTimer[activeIndex] = 10;
                                 actorCooldown[activeIndex] = 10;
                                 actorFrame[activeIndex] = 6;
                              }
                           }
                           break;
                        case 9:
                        case 10:
                           actorVelocity[activeIndex] = 3;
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
                           // timed wave at the end is skipped, tickUnit is not called and this
                           // slot is not cleared. With its timer at or below zero, the slot goes
                           // to updateUnitAi on later ticks.
                           return;
                        }

                        this.tickUnit(activeIndex);
                        // mapState holds the unitCount that triggers the next wave, and 0 means no
                        // more waves. Stages (2,5) and (4,7) run two waves by moving the threshold
                        // 4 → 8 → 0 and 5 → 10 → 0.
                        if (unitCount >= mapState[stageIndex2][stageIndex] && mapState[stageIndex2][stageIndex] != 0) {
                           if (stageIndex2 == 2 && stageIndex == 5) {
                              if (mapState[stageIndex2][stageIndex] == 4) {
                                 this.spawnTimedEntities(0);
                                 mapState[stageIndex2][stageIndex] = 8;
                              } else if (mapState[stageIndex2][stageIndex] == 8) {
                                 this.spawnTimedEntities(1);
                                 mapState[stageIndex2][stageIndex] = 0;
                              }
                           } else if (stageIndex2 == 4 && stageIndex == 7) {
                              if (mapState[stageIndex2][stageIndex] == 5) {
                                 this.spawnTimedEntities(0);
                                 mapState[stageIndex2][stageIndex] = 10;
                              } else if (mapState[stageIndex2][stageIndex] == 10) {
                                 this.spawnTimedEntities(1);
                                 mapState[stageIndex2][stageIndex] = 0;
                              }
                           } else {
                              this.spawnTimedEntities(0);
                              mapState[stageIndex2][stageIndex] = 0;
                           }
                        }

                        if (hasBlockA || hasBlockB || dirtyFlag) {
                           // A replacement of the same type enters 16 px beyond a randomly chosen
                           // screen edge at horizonY+48. This only happens while one of the three
                           // flags is set and findEntityIndex(1) is below this stage's skillCosts
                           // entry.
                           if (this.findEntityIndex(1) < skillCosts[stageIndex2][stageIndex]) {
                              int entityIndex = this.findEntityIndex(0);
                              if (this.randomRange(0, 2) == 1) {
                                 this.setupEntity(entityIndex, unitType[activeIndex], scrollX - 16, horizonY + 48, 0);
                              } else {
                                 this.setupEntity(entityIndex, unitType[activeIndex], scrollX + ((Canvas) this).getWidth() + 16, horizonY + 48, 0);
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

                     // actorMode 1 applies the step as is and mode 2 reverses it. Any other mode
                     // leaves x unchanged.
                     switch (actorMode[activeIndex]) {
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
                     if (actorVelocity[activeIndex] < 1) {
                        actorVelocity[activeIndex] = 0;
                        actorFrame[activeIndex] = 0;
                        unitState[activeIndex] = 131;
                        unitTimer[activeIndex] = 8;
                     } else if (actorVelocity[activeIndex] <= 35) {
                        this.checkHitAttack(activeIndex, posX[activeIndex], posY[activeIndex], 8);
                     }

                     actorVelocity[activeIndex] -= 7;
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
                     // In stage row 5, substages 2 and 5 continue to the next substage while
                     // stageIndex is below levelBounds[5][0], and all other stages end the game.
                     if (unitTimer[activeIndex] <= 1 && dialogTimer == 10) {
                        this.clearEntity(activeIndex);
                        if (stageIndex2 == 5 && (stageIndex == 2 || stageIndex == 5)) {
                           if (stageIndex < levelBounds[stageIndex2][0]) {
                              ++stageIndex;
                              this.spawnLevelObjects();
                           }
                        } else {
                           gameOver = true;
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

      // On stages whose skillCosts entry is 0, every 40th frame (never frame 0) five units of
      // types 60..64 enter 16 px past the right edge, at horizonY+16 through horizonY+80.
      if (skillCosts[stageIndex2][stageIndex] == 0 && animFrame != 0 && animFrame % 40 == 0) {
         for (int j = 0; j < 5; ++j) {
            this.setupEntity(this.findEntityIndex(0), 60 + j, scrollX + ((Canvas) this).getWidth() + 16, horizonY + (j + 1) * 16, 0);
         }

      }
   }

}
