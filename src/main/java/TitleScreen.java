/*
 * Runs the game's title screen and main menu as a small state machine driven by the canvas. Key
 * presses mostly queue an action by setting state with stateReady false. paint draws the current
 * phase and subState, then calls processState, which performs the queued action and returns state
 * to the idle value 999 with stateReady true. Phase 1 is the animated title. Phase 3 is the menu,
 * whose subState picks the intro countdown (14), the icon strip (3), the new-game handoff (20) or
 * a panel (21 to 24) chosen by menuIndex. Image arrays are loaded when a phase or panel is entered
 * and set to null when it is left.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen {

   public final int maxRows;
   public final int modeOne;
   public final int modeThree;
   public final int rowHeight;
   public final int modeTwenty;
   public final int modeTwentyOne;
   public final int modeTwentyTwo;
   public final int modeTwentyThree;
   public final int modeTwentyFive;
   public final int modeTwentyFour;
   public final int stateEnd;
   Graphics graphics;
   GameCanvas canvas;
   Image[] backdropImages;
   Image[] titleImages;
   Image[] iconImages;
   Image[] arrowImages;
   Image[] pageNumberImages;
   Image[] unusedImages;
   Image backgroundImage;
   /**
    * Selects the top-level screen: 1 draws the title, 3 draws the menu. It starts at 0, which
    * neither paint nor onKeyPressed handles, so nothing is drawn and no key acts until setPhase or
    * state 25 moves it to 1 or 3.
    */
   int phase;
   /**
    * Within phase 3: 14 is the intro countdown, 3 is the icon strip, and 20 to 25 are menuIndex +
    * 20 after a selection. paint and onKeyPressed both branch on it.
    */
   int subState;
   int originX;
   int originY;
   /**
    * Code of the action processState will run on the next paint; 999 means idle. Most actions end
    * by setting it back to 999.
    */
   int state;
   /**
    * Key saved by onKeyPressed for the action that reads it later (states 3, 13 and 17). It is
    * reset to 999 after a menu move or selection so a stale key is not reused.
    */
   int pendingKey;
   /**
    * onKeyPressed ignores all input unless this is true and state is 999. This keeps one queued
    * action from being overwritten by another key press before processState has run it.
    */
   boolean stateReady;
   int spare1;
   int spare2;
   int slideOffset;
   int spare3;
   int baseY;
   int spare4;
   int spare5;
   int animTick;
   int menuIndex;
   /**
    * Two counter and direction pairs: slots 0 and 2 hold values that move between 0 and 15, and
    * slots 1 and 3 hold the direction (0 rising, 1 falling) of the value before them.
    */
   int[] blinkCounters;
   int pageIndex;
   int spare6;
   int timer;
   int holdLimit;
   /**
    * Grows by one per phase-3 frame up to 4 and sets the width and arrow spread of the selection
    * row in drawMenuRow.
    */
   int highlightStep;
   /**
    * Moves back and forth between 0 and 6 each phase-3 frame, with wobbleDir holding the
    * direction.
    */
   int wobble;
   int wobbleDir;
   int spare7;
   int focusIndex;
   int spare8;
   Image titleBanner;
   Image slideImage;
   /**
    * Frame counter for drawMenuStrip that cycles 0, 1, 2. slideShift changes only when it is 2.
    */
   int slideTick;
   int slideShift;
   int alpha;

   /**
    * Only sets fields. No images are loaded here; they load in the per-state actions and in
    * loadTitleImages.
    */
   public TitleScreen(GameCanvas canvas, int originX, int originY) {
      this.maxRows = 90;
      this.modeOne = 1;
      this.modeThree = 3;
      this.rowHeight = 14;
      this.modeTwenty = 20;
      this.modeTwentyOne = 21;
      this.modeTwentyTwo = 22;
      this.modeTwentyThree = 23;
      this.modeTwentyFive = 25;
      this.modeTwentyFour = 24;
      this.stateEnd = 99;
      // Starts idle and ready, so the first accepted key can queue an action at once.
      this.state = 999;
      this.stateReady = true;
      this.spare1 = 0;
      this.spare2 = 0;
      this.slideOffset = 0;
      this.spare3 = 0;
      this.baseY = 0;
      this.spare4 = 0;
      this.spare5 = 0;
      this.animTick = 0;
      this.menuIndex = 0;
      this.blinkCounters = new int[] {0, 0, 0, 0};
      this.pageIndex = 0;
      this.timer = 0;
      this.holdLimit = 20;
      this.highlightStep = 4;
      this.wobble = 0;
      this.wobbleDir = 0;
      this.spare7 = 0;
      this.focusIndex = 0;
      this.spare8 = 0;
      this.titleBanner = null;
      this.slideImage = null;
      this.slideTick = 0;
      this.slideShift = 0;
      this.alpha = 255;
      this.canvas = canvas;
      this.originX = originX;
      this.originY = originY;
   }

   // key codes: -5 fire, -3 left, -4 right, -1 up, -2 down, -7 right soft key
   public void onKeyPressed(int key) {
      if(this.state == 999 && this.stateReady) {
         if(this.phase == 1) {
            if(key == this.canvas.fireKey) {
               this.setState(1, false);
            }
         } else if(this.phase == 3) {
            if(this.subState == 3) {
               // Stored before the key is tested, so state 3 can later tell left from right. On
               // fire it is stored too, but state 5 does not read it.
               this.pendingKey = key;
               if(key == this.canvas.fireKey || key == this.canvas.keyNum5Code) {
                  this.setState(5, false);
                  return;
               }

               if(key == this.canvas.keyLeftCode || key == this.canvas.keyNum4Code) {
                  this.setState(3, false);
                  return;
               }

               if(key == this.canvas.keyRightCode || key == this.canvas.keyNum6Code) {
                  this.setState(3, false);
                  return;
               }
            } else if(this.subState == 21) {
               // The right soft key closes any panel through state 7, which frees that panel's
               // images and returns to the icon strip.
               if(key == this.canvas.rightSoftKey) {
                  this.setState(7, false);
                  return;
               }

               // Fire, up and down all go to state 17, which passes pendingKey and 0 to the
               // canvas's load handler.
               if(key == this.canvas.fireKey || key == this.canvas.keyNum5Code) {
                  this.pendingKey = key;
                  this.setState(17, false);
                  return;
               }

               if(key == this.canvas.keyUpCode || key == this.canvas.keyNum2Code) {
                  this.pendingKey = key;
                  this.setState(17, false);
                  return;
               }

               if(key == this.canvas.keyDownCode || key == this.canvas.keyNum8Code) {
                  this.pendingKey = key;
                  this.setState(17, false);
                  return;
               }
            } else if(this.subState == 22) {
               if(key == this.canvas.rightSoftKey) {
                  this.setState(7, false);
                  return;
               }

               if(key == this.canvas.fireKey || key == this.canvas.keyNum5Code) {
                  this.pendingKey = key;
                  this.setState(13, false);
                  return;
               }

               if(key == this.canvas.keyLeftCode || key == this.canvas.keyNum4Code) {
                  this.pendingKey = key;
                  this.setState(13, false);
                  return;
               }

               if(key == this.canvas.keyRightCode || key == this.canvas.keyNum6Code) {
                  this.pendingKey = key;
                  this.setState(13, false);
                  return;
               }

               if(key == this.canvas.keyUpCode || key == this.canvas.keyNum2Code) {
                  this.pendingKey = key;
                  this.setState(13, false);
                  return;
               }

               if(key == this.canvas.keyDownCode || key == this.canvas.keyNum8Code) {
                  this.pendingKey = key;
                  this.setState(13, false);
                  return;
               }
            } else if(this.subState == 23) {
               if(key == this.canvas.rightSoftKey) {
                  this.setState(7, false);
                  return;
               }

               // Settings keys other than the soft key go straight to the canvas without queuing a
               // state, so they act even before the next paint.
               this.canvas.handleOptionKey(key);
            } else if(this.subState == 24) {
               if(key == this.canvas.rightSoftKey) {
                  this.setState(7, false);
                  return;
               }

               if(key == this.canvas.fireKey || key == this.canvas.keyNum5Code) {
                  // Fire and right both turn the page forward. Left turns it back, using the
                  // canvas's wrapping helpers with a bound of 4.
                  this.pageIndex = this.canvas.wrapIncrement(this.pageIndex, 4);
                  return;
               }

               if(key == this.canvas.keyRightCode || key == this.canvas.keyNum6Code) {
                  this.pageIndex = this.canvas.wrapIncrement(this.pageIndex, 4);
                  return;
               }

               if(key == this.canvas.keyLeftCode || key == this.canvas.keyNum4Code) {
                  this.pageIndex = this.canvas.wrapDecrement(this.pageIndex, 4);
                  return;
               }
            }

         }
      }
   }

   /**
    * Each frame runs in this order: advance the animation, draw, then run the queued action. A key
    * pressed during one frame therefore takes effect after that frame's drawing, and its result is
    * seen on the next frame.
    */
   public void paint(Graphics graphics) {
      // While frames are blocked, processState is skipped too, so a queued action waits until
      // drawing resumes.
      if(!BaseScreen.isFrameBlocked()) {
         this.graphics = graphics;
         this.updateAnimation();
         if(this.phase == 1) {
            this.drawTitleScreen();
         } else if(this.phase == 3) {
            this.drawBackground();
            // baseY is 33 only for subState 20 and 17 otherwise. The panel and row drawing methods
            // all offset their y by it.
            this.baseY = 33;
            if(this.subState != 20) {
               this.maybeDrawBlink();
               this.baseY = 17;
            }

            // SubStates 3 and 25 show the icon strip. 14 and 20 fall through both branches and
            // show only the backdrop.
            if(this.subState != 3 && this.subState != 25) {
               if(this.subState == 21) {
                  this.drawContinuePanel();
                  // The logo is drawn at a fixed offset from the bottom-right corner (45 left, 20
                  // up) on every panel.
                  this.graphics.drawImage(this.canvas.logo, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 20, 0);
               } else if(this.subState == 22) {
                  this.drawHelpPanel();
                  this.graphics.drawImage(this.canvas.logo, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 20, 0);
               } else if(this.subState == 23) {
                  this.drawSettingsPanel();
                  this.graphics.drawImage(this.canvas.logo, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 20, 0);
               } else if(this.subState == 24) {
                  this.drawAboutPanel();
                  this.graphics.drawImage(this.canvas.logo, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 20, 0);
               }
            } else {
               this.drawMenuStrip();
            }
         }

         // When a queued action ends in setState(999, true), input is accepted again from the next
         // key event.
         this.processState();
      }
   }

   /**
    * Carries out the action in state. Several actions move through a chain of states (1 to 2
    * through the countdown, 3 to 4, 5 to 15), one step per paint.
    */
   public void processState() {
      // Leaving the title: frees title images, loads the backdrop, and starts the subState 14
      // countdown. updateAnimation later queues state 2 from that countdown.
      if(this.state == 1) {
         this.unloadTitleImages();
         this.loadBackdrop();
         this.noopLoad();
         this.timer = 0;
         this.canvas.repaint();
         this.setPhase(3);
         this.setSubState(14);
         this.setState(999, true);
         // Clearing the cached banner makes drawTitleScreen load it again the next time the title
         // is shown.
         this.titleBanner = null;
      } else if(this.state == 2) {
         this.loadMenuIcons();
         this.canvas.loadTitleImages();
         this.loadArrowImages();
         // The cursor starts on the first icon only when save slots 0 and 2 both hold -1.
         // Otherwise it starts on the second (the continue panel, subState 21).
         if(this.canvas.saveSlots[0] == -1 && this.canvas.saveSlots[2] == -1) {
            this.menuIndex = 0;
         } else {
            this.menuIndex = 1;
         }

         this.canvas.repaint();
         this.setPhase(3);
         this.setSubState(3);
         this.setState(999, true);
      } else if(this.state == 3) {
         // Menu move: left or 4 steps menuIndex back and right or 6 steps it forward, using the
         // canvas's wrapping helpers with 5 as the bound.
         if(this.pendingKey == this.canvas.keyNum4Code || this.pendingKey == this.canvas.keyLeftCode) {
            this.menuIndex = this.canvas.wrapDecrement(this.menuIndex, 5);
         } else if(this.pendingKey == this.canvas.keyNum6Code || this.pendingKey == this.canvas.keyRightCode) {
            this.menuIndex = this.canvas.wrapIncrement(this.menuIndex, 5);
         }

         // The selection rectangle restarts narrow and widens by one step per frame in
         // updateAnimation. Its width is 48 + 8 * highlightStep, so it grows from 40 at -1 to 80 at
         // 4.
         this.highlightStep = -1;
         this.pendingKey = 999;
         // State 4 only restores subState 3 and goes idle, so input stays locked for one more
         // frame after a move.
         this.setState(4, false);
      } else if(this.state == 4) {
         this.setSubState(3);
         this.setState(999, true);
      } else if(this.state == 5) {
         // Prepares the panel for the selected icon. Every branch falls through to set subState to
         // menuIndex + 20 (for example, index 2 gives 22, the help panel).
         if(this.menuIndex == 0) {
            this.canvas.activeSlot = -1;
            this.canvas.setOverlayOn();
            this.setSubState(20);
            // New game queues state 15 instead of going idle, so the setup runs on the next paint
            // while subState 20 shows only the backdrop.
            this.setState(15, false);
            this.slideImage = null;
         } else if(this.menuIndex == 1) {
            this.canvas.loadMapNames();
            this.canvas.cursor = 0;
         } else if(this.menuIndex == 2) {
            this.canvas.helpPage = 0;
            this.canvas.scroll = 0;
            this.canvas.loadTextLines(this.canvas.readTextLine("/data/method_" + this.canvas.helpPage + ".txt", 0, this.canvas.helpLengths[this.canvas.helpPage] * 20), 20, this.canvas.helpLengths[this.canvas.helpPage], 3);
            this.canvas.loadNumberImages();
            this.canvas.helpRead = new int[13];
         } else if(this.menuIndex == 3) {
            this.canvas.menuRow = 0;
            this.canvas.loadOptionImages();
         } else if(this.menuIndex == 4) {
            this.pageIndex = 0;
            this.loadPageNumberImages();
            this.canvas.loadTextLines(this.canvas.readTextLine("/data/com_info.txt", 0, 90), 18, 5, 0);
         } else if(this.menuIndex == 5) {
            this.canvas.game.destroyApp(true);
         }

         this.setSubState(this.menuIndex + 20);
         this.pendingKey = 999;
         // Keeps the state 15 queued for a new game. Every other choice goes idle at once.
         if(this.state != 15) {
            this.setState(999, true);
         }
      } else if(this.state == 7) {
         // Closing a panel frees every panel's images and saves options whichever panel was open.
         // Only the help and settings panels do extra work below.
         this.canvas.unloadOptionImages();
         this.unloadPageNumberImages();
         this.canvas.unloadNumberImages();
         this.canvas.saveOptions();
         if(this.subState == 22) {
            this.canvas.checkHelpRead();
            this.canvas.helpRead = null;
         } else if(this.subState == 23 && this.canvas.soundChanged) {
            // After a change of sound on the settings panel the title track plays again with the
            // new option. The flag is then cleared so the next exit does not play it again.
            this.canvas.playTrack(true, 15, this.canvas.soundOption);
            this.canvas.soundChanged = false;
         }

         this.setSubState(3);
         this.setState(999, true);
      } else if(this.state == 13) {
         this.canvas.handleHelpKey(this.pendingKey);
         this.setState(999, true);
      } else if(this.state == 15) {
         this.canvas.setLoadStep(1);
         this.noopUpdate();
         this.canvas.setLoadStep(2);
         this.unloadMenuIcons();
         this.canvas.setLoadStep(3);
         this.canvas.unloadTitleImages();
         this.canvas.setLoadStep(4);
         this.unloadBackdrop();
         this.canvas.setLoadStep(5);
         this.unloadArrowImages();
         this.canvas.setLoadStep(6);
         this.canvas.resetGameState();
         this.canvas.setLoadStep(7);
         this.canvas.gameState.selectedItem = 0;
         // Each starting entry appends one value to each of storage[0] to storage[3], which keeps
         // the four vectors the same length. Six entries are added here, and the first value of
         // each is also written into items or equips.
         this.canvas.gameState.storage[0].addElement(new Integer(200));
         this.canvas.gameState.items[1] = 200;
         this.canvas.gameState.items[9] = 0;
         this.canvas.gameState.storage[1].addElement(new Integer(-1));
         this.canvas.gameState.storage[2].addElement(new Integer(1));
         this.canvas.gameState.storage[3].addElement(new Integer(-1));
         this.canvas.gameState.selectedSkill = 0;
         this.canvas.gameState.storage[0].addElement(new Integer(400));
         this.canvas.gameState.storage[1].addElement(new Integer(-1));
         this.canvas.gameState.storage[2].addElement(new Integer(1));
         this.canvas.gameState.storage[3].addElement(new Integer(-1));
         this.canvas.gameState.items[2] = 400;
         this.canvas.gameState.items[10] = 1;
         this.canvas.gameState.storage[0].addElement(new Integer(800));
         this.canvas.gameState.storage[1].addElement(new Integer(-1));
         this.canvas.gameState.storage[2].addElement(new Integer(1));
         this.canvas.gameState.storage[3].addElement(new Integer(-1));
         this.canvas.gameState.items[4] = 800;
         this.canvas.gameState.items[12] = 2;
         this.canvas.gameState.storage[0].addElement(new Integer(1000));
         this.canvas.gameState.storage[1].addElement(new Integer(-1));
         this.canvas.gameState.storage[2].addElement(new Integer(1));
         this.canvas.gameState.storage[3].addElement(new Integer(-1));
         this.canvas.gameState.items[5] = 1000;
         this.canvas.gameState.items[13] = 3;
         this.canvas.gameState.storage[0].addElement(new Integer(3200));
         this.canvas.gameState.storage[1].addElement(new Integer(10));
         this.canvas.gameState.storage[2].addElement(new Integer(-1));
         this.canvas.gameState.storage[3].addElement(new Integer(-1));
         this.canvas.gameState.equips[0][0] = 3200;
         this.canvas.gameState.equips[1][0] = 4;
         this.canvas.gameState.storage[0].addElement(new Integer(3206));
         this.canvas.gameState.storage[1].addElement(new Integer(10));
         this.canvas.gameState.storage[2].addElement(new Integer(-1));
         this.canvas.gameState.storage[3].addElement(new Integer(-1));
         this.canvas.gameState.equips[0][1] = 3206;
         this.canvas.gameState.equips[1][1] = 5;
         this.canvas.setLoadStep(8);
         // The collected list is emptied after the starting entries are added, so a new game
         // begins with nothing collected.
         this.canvas.gameState.collected.removeAllElements();
         this.canvas.setLoadStep(9);
         this.canvas.loadStep = 99;
         this.canvas.setOverlayOn();
         // The setState(999, true) two lines below replaces this value before processState
         // returns, so the screen ends idle.
         this.setState(17, false);
         this.canvas.setupNewGame();
         this.setState(999, true);
      } else if(this.state == 17) {
         this.canvas.handleLoadKey(this.pendingKey, 0);
         this.setState(999, true);
      } else if(this.state == 25) {
         this.unloadBackdrop();
         this.unloadMenuIcons();
         this.canvas.unloadTitleImages();
         this.unloadArrowImages();
         this.noopUpdate();
         this.loadTitleImages();
         this.timer = 0;
         this.holdLimit = 20;
         this.setPhase(1);
         this.setState(999, true);
      }

   }

   public void setPhase(int phase) {
      this.phase = phase;
   }

   public void setSubState(int subState) {
      this.subState = subState;
   }

   /**
    * Passing false locks out input until an action later sets true. Callers queue actions with
    * false and go idle with (999, true).
    */
   public void setState(int state, boolean stateReady) {
      this.state = state;
      this.stateReady = stateReady;
   }

   /**
    * Called once per unblocked paint before drawing, so every counter here advances one step per
    * frame.
    */
   public void updateAnimation() {
      if(!BaseScreen.isFrameBlocked()) {
         // drawTitleScreen reads titleImages[3 + animTick / 2], so animTick must stay below 6 for
         // the index to land in the loaded slots 3 to 5.
         this.animTick = this.canvas.wrapIncrement(this.animTick, 5);
         if(this.phase == 3) {
            // Going up, wobble rises 0 to 6, then spends one frame switching direction. Coming
            // down, it falls to 0 and spends one frame switching back, so the cycle is 14 frames.
            if(this.wobbleDir == 0) {
               if(this.wobble < 6) {
                  ++this.wobble;
               } else {
                  this.wobbleDir = 1;
               }
            } else if(this.wobbleDir == 1) {
               if(this.wobble > 0) {
                  --this.wobble;
               } else {
                  this.wobbleDir = 0;
               }
            }

            // Intro countdown: timer rises once per frame. On the frame after it reaches 30, state
            // 2 is queued and runs in the same paint, switching subState to 3 so the countdown
            // stops.
            if(this.subState == 14) {
               if(this.timer < 30) {
                  ++this.timer;
                  if(this.timer == 10) {
                     this.setHoldLimit();
                  }
               } else {
                  this.setState(2, false);
               }
            }

            // Unlike wobble, these counters never hold at an end. At 15, a value steps back to 14
            // as its direction flips, and at 0 it steps up to 1, so each moves 0 to 15 and back in
            // 30 frames.
            for(int i = 0; i < 2; ++i) {
               if(this.blinkCounters[1 + i * 2] == 0) {
                  if(this.blinkCounters[i * 2] < 15) {
                     ++this.blinkCounters[i * 2];
                  } else {
                     --this.blinkCounters[i * 2];
                     this.blinkCounters[1 + i * 2] = 1;
                  }
               } else if(this.blinkCounters[1 + i * 2] == 1) {
                  if(this.blinkCounters[i * 2] > 0) {
                     --this.blinkCounters[i * 2];
                  } else {
                     ++this.blinkCounters[i * 2];
                     this.blinkCounters[1 + i * 2] = 0;
                  }
               }
            }

            // Grows only while below 4, so after state 3 sets it to -1 the row reaches full width
            // five frames later.
            if(this.highlightStep < 4) {
               ++this.highlightStep;
            }
         }

      }
   }

   /**
    * Only slots 3 to 6 are filled; slots 0 to 2 stay null. Slots 3 to 5 are the animation frames
    * and slot 6 is the footer image.
    */
   public void loadTitleImages() {
      this.loadBackdrop();
      this.titleImages = new Image[7];

      for(int i = 3; i < 6; ++i) {
         this.titleImages[i] = this.canvas.loadImage("/img/title/" + (i + 5));
      }

      this.titleImages[6] = this.canvas.loadImage("/img/title/12");
   }

   public void unloadTitleImages() {
      // While actions are blocked, the title images are kept and the call has no effect.
      if(!BaseScreen.isActionBlocked()) {
         this.titleImages = null;
      }
   }

   public void loadBackdrop() {
      this.backdropImages = new Image[1];
      this.backdropImages[0] = this.canvas.loadImage("/img/title/" + 14);
   }

   public void unloadBackdrop() {
      this.backdropImages = null;
   }

   /**
    * Each odd slot loads the same file as the even slot before it, so slots 2k and 2k+1 hold
    * images of file m_2k. The strip draws the even slots and the panel headers draw the odd ones.
    */
   public void loadMenuIcons() {
      this.iconImages = new Image[12];

      for(int i = 0; i < 12; ++i) {
         if(i % 2 != 0) {
            this.iconImages[i] = this.canvas.loadImage("/img/title/m_" + (i - 1));
         } else {
            this.iconImages[i] = this.canvas.loadImage("/img/title/m_" + i);
         }
      }

   }

   public void unloadMenuIcons() {
      this.iconImages = null;
   }

   public void noopLoad() {
   }

   public void noopUpdate() {
   }

   /**
    * Slot 0 is the left arrow and slot 1 the right arrow. drawMenuStrip and drawMenuRow place them
    * on either side of the selection.
    */
   public void loadArrowImages() {
      this.arrowImages = new Image[2];

      for(int i = 0; i < 2; ++i) {
         this.arrowImages[i] = this.canvas.loadImage("/img/title/m_" + (14 + i));
      }

   }

   public void unloadArrowImages() {
      this.arrowImages = null;
   }

   /**
    * Slots 0 and 1 are left null. drawAboutPanel reads slots 2 to 9, with slots 5 to 9 being the
    * per-page images.
    */
   public void loadPageNumberImages() {
      this.pageNumberImages = new Image[10];
      this.pageNumberImages[2] = this.canvas.loadImage("/img/title/n_10");
      this.pageNumberImages[3] = this.canvas.loadImage("/img/title/m_22");
      this.pageNumberImages[4] = this.canvas.loadImage("/img/title/m_23");
      this.pageNumberImages[5] = this.canvas.loadImage("/img/title/n_1");
      this.pageNumberImages[6] = this.canvas.loadImage("/img/title/n_2");
      this.pageNumberImages[7] = this.canvas.loadImage("/img/title/n_3");
      this.pageNumberImages[8] = this.canvas.loadImage("/img/title/n_4");
      this.pageNumberImages[9] = this.canvas.loadImage("/img/title/n_5");
   }

   public void unloadPageNumberImages() {
      this.pageNumberImages = null;
   }

   public void setHoldLimit() {
      this.holdLimit = 130;
   }

   public void drawBackground() {
      // The image is pinned to the top-left corner.
      this.graphics.drawImage(this.backdropImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * The banner is read from its resource on first draw and then kept until state 1 clears it.
    */
   public void drawTitleScreen() {
      if(this.titleBanner == null) {
         try {
            this.titleBanner = Image.createImage("/sjm/3.png");
         } catch (IOException ignored) {
            ;
         }
      }

      this.drawBackground();
      this.noopDraw();
      this.graphics.drawImage(this.titleImages[6], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 44, Graphics.HCENTER | Graphics.TOP);
      // Both sprites use the same frame of the three-frame cycle and are bottom-anchored 28 pixels
      // above the screen's bottom edge, 103 pixels apart.
      this.graphics.drawImage(this.titleImages[3 + this.animTick / 2], this.originX + 29, GameCanvas.screenHeight - 28, Graphics.LEFT | Graphics.BOTTOM);
      this.graphics.drawImage(this.titleImages[3 + this.animTick / 2], this.originX + 132, GameCanvas.screenHeight - 28, Graphics.LEFT | Graphics.BOTTOM);
      // The banner's top edge sits as far down from the screen top as the banner is tall, centred
      // across the screen.
      this.graphics.drawImage(this.titleBanner, GameCanvas.screenWidth / 2, this.titleBanner.getHeight(), Graphics.HCENTER | Graphics.TOP);
   }

   public void noopDraw() {
   }

   /**
    * Draws the strip background, two arrows that pulse outward, and one menu icon. Arrows appear
    * only in subState 3, while the icon and strip also draw for 25.
    */
   public void drawMenuStrip() {
      if(this.slideImage == null) {
         try {
            this.slideImage = Image.createImage("/sjm/8.png");
         } catch (IOException ignored) {
            ;
         }
      }

      // The expression is evaluated as ((slideShift + 1) % 2) * 5, so 0 becomes 5 and 5 becomes 0.
      // With slideTick cycling 0, 1, 2, the arrows jump 5 pixels outward or back every third
      // frame.
      if(this.slideTick == 2) {
         this.slideShift = (this.slideShift + 1) % 2 * 5;
      }

      if(this.subState == 3) {
         // The strip's top edge is two strip heights plus 10 pixels above the screen bottom. The
         // arrows and icons below are centred on that strip's vertical middle.
         this.graphics.drawImage(this.slideImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2 * this.slideImage.getHeight() - 10, Graphics.HCENTER | Graphics.TOP);
         this.graphics.drawImage(this.arrowImages[0], GameCanvas.screenWidth / 2 - 2 * this.arrowImages[0].getWidth() - this.slideShift, GameCanvas.screenHeight - 2 * this.slideImage.getHeight() - 10 + this.slideImage.getHeight() / 2 - this.arrowImages[0].getHeight() / 2, 0);
         this.graphics.drawImage(this.arrowImages[1], GameCanvas.screenWidth / 2 + this.arrowImages[0].getWidth() + this.slideShift, GameCanvas.screenHeight - 2 * this.slideImage.getHeight() - 10 + this.slideImage.getHeight() / 2 - this.arrowImages[0].getHeight() / 2, 0);
      }

      ++this.slideTick;
      if(this.slideTick == 3) {
         this.slideTick = 0;
      }

      // Each icon is clipped to a window one icon tall at the strip's middle and shifted by (i -
      // menuIndex) icon heights. For example, with menuIndex 2, icon 2 lands in the window and
      // icon 3 sits one height below it, outside the clip. The clip is reset to the full screen
      // after each draw.
      for(int i = 0; i < 6; ++i) {
         this.graphics.setClip(GameCanvas.screenWidth / 2 - this.iconImages[i * 2].getWidth() / 2, GameCanvas.screenHeight - 2 * this.slideImage.getHeight() - 10 + this.slideImage.getHeight() / 2 - this.iconImages[i * 2].getHeight() / 2, this.iconImages[i * 2].getWidth(), this.iconImages[i * 2].getHeight());
         this.graphics.drawImage(this.iconImages[i * 2], GameCanvas.screenWidth / 2 - this.iconImages[i * 2].getWidth() / 2, GameCanvas.screenHeight - 2 * this.slideImage.getHeight() - 10 + this.slideImage.getHeight() / 2 - this.iconImages[i * 2].getHeight() / 2 + i * this.iconImages[i * 2].getHeight() - this.menuIndex * this.iconImages[i * 2].getHeight(), Graphics.LEFT | Graphics.TOP);
         this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

   }

   /**
    * The rectangle's left edge moves left by 4 * highlightStep while its width grows by 8 *
    * highlightStep, so it stays centred at screenWidth / 2. Rows are 17 pixels apart below 2 *
    * originY + baseY.
    */
   public void drawMenuRow(int row) {
      if(!BaseScreen.isFrameBlocked()) {
         this.fillTranslucentRect(65535, GameCanvas.screenWidth / 2 - 24 - 4 * this.highlightStep, 2 * this.originY + this.baseY + 10 + row * 17, 48 + 8 * this.highlightStep, 16, 120 + 5 * this.wobble);
         this.graphics.drawImage(this.arrowImages[0], GameCanvas.screenWidth / 2 - 45 - 4 * this.highlightStep, 2 * this.originY + this.baseY - 2 + row * 17, Graphics.LEFT | Graphics.TOP);
         this.graphics.drawImage(this.arrowImages[1], GameCanvas.screenWidth / 2 + 19 + 4 * this.highlightStep, 2 * this.originY + this.baseY - 2 + row * 17, Graphics.LEFT | Graphics.TOP);
      }
   }

   public void drawArrows(int x, int x2, int y) {
      this.graphics.drawImage(this.arrowImages[this.animTick / 2], x, y, Graphics.LEFT | Graphics.BOTTOM);
      this.graphics.drawImage(this.arrowImages[this.animTick / 2], x2, y, Graphics.LEFT | Graphics.BOTTOM);
   }

   public void maybeDrawBlink() {
      if(this.timer <= 5 || this.timer >= 10) {
         this.noopDraw();
      }

   }

   public void drawContinuePanel() {
      // The header uses the odd icon slot for the chosen entry and is 140 high here, while the
      // other panels use 170.
      this.canvas.drawHeader(this.iconImages[this.menuIndex * 2 + 1], this.originX + 5, 2 * this.originY + this.baseY, 166, 140);
      this.canvas.drawSaveSlots(this.canvas.titleArr[4], this.canvas.titleArr[5], 2 * this.originY + this.baseY, 0, this.canvas.cursor);
   }

   /**
    * Draws the entry whose index equals focusIndex in one colour and every other entry in a second
    * colour. The second argument is not read.
    */
   public void selectColor(int index, int unused) {
      if(index == this.focusIndex) {
         this.graphics.setColor(16577220);
      } else {
         this.graphics.setColor(7168321);
      }

   }

   public void drawHelpPanel() {
      this.canvas.drawHeader(this.iconImages[this.menuIndex * 2 + 1], this.originX + 5, 2 * this.originY + this.baseY, 166, 170);
      this.canvas.drawHelpPage(2 * this.originY + this.baseY - 2);
   }

   public void drawSettingsPanel() {
      this.canvas.drawHeader(this.iconImages[this.menuIndex * 2 + 1], this.originX + 5, 2 * this.originY + this.baseY, 166, 170);
      this.canvas.drawOptions(this.canvas.titleArr[4], this.canvas.titleArr[5], 2 * this.originY + this.baseY - 5);
   }

   public void drawAboutPanel() {
      this.canvas.drawHeader(this.iconImages[this.menuIndex * 2 + 1], this.originX + 5, 2 * this.originY + this.baseY, 166, 170);
      this.graphics.setColor(16445378);

      for(int i = 0; i < 5; ++i) {
         this.graphics.drawString(this.canvas.pageLines[i + this.pageIndex * 5].trim(), GameCanvas.screenWidth / 2, 2 * this.originY + this.baseY + 32 + i * this.canvas.fontHeight + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
      }

      this.graphics.drawImage(this.pageNumberImages[3], this.originX + 72, 2 * this.originY + this.baseY + 154, Graphics.LEFT | Graphics.TOP);
      // The image for the current page is pageNumberImages[5 + pageIndex], so pageIndex must stay within
      // 0 to 4, the loaded slots 5 to 9.
      this.graphics.drawImage(this.pageNumberImages[5 + this.pageIndex], this.originX + 80, 2 * this.originY + this.baseY + 154, Graphics.LEFT | Graphics.TOP);
      this.graphics.drawImage(this.pageNumberImages[2], this.originX + 86, 2 * this.originY + this.baseY + 154, Graphics.LEFT | Graphics.TOP);
      this.graphics.drawImage(this.pageNumberImages[9], this.originX + 92, 2 * this.originY + this.baseY + 154, Graphics.LEFT | Graphics.TOP);
      this.graphics.drawImage(this.pageNumberImages[4], this.originX + 101, 2 * this.originY + this.baseY + 154, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * The box spans originX + 26 to originX + 150 unless the text is wider than 110. In that case
    * both edges move out by half the excess. The second size argument is not read.
    */
   public void drawDialog(Image image, Image image1, int textWidth, int unusedHeight) {
      this.slideOffset = 0;
      if(textWidth > 110) {
         // For example, textWidth 130 gives slideOffset 10, so the box starts at originX + 16 and
         // is 144 wide instead of 124.
         this.slideOffset = (textWidth - 110) / 2;
      }

      this.canvas.fillRect(0, this.originX + 26 - this.slideOffset, 2 * this.originY + this.baseY + 1, 150 + this.slideOffset - (26 - this.slideOffset), 16);
      this.graphics.drawImage(this.iconImages[this.menuIndex * 2 + 1], GameCanvas.screenWidth / 2, 2 * this.originY + this.baseY + 3, Graphics.HCENTER | Graphics.TOP);
      this.graphics.drawImage(image, this.originX + 35, 2 * this.originY + this.baseY + 4, Graphics.LEFT | Graphics.TOP);
      this.graphics.drawImage(image1, this.originX + 124, 2 * this.originY + this.baseY + 4, Graphics.LEFT | Graphics.TOP);
      this.graphics.drawImage(this.iconImages[14], this.originX + 33, 2 * this.originY + this.baseY + 17, Graphics.LEFT | Graphics.TOP);
   }

   // the high bit marks the colour as translucent
   public void fillTranslucentRect(int rgb, int x, int y, int w, int h, int alphaLevel) {
      // For rgb from 0 to 0x7FFFFFFF, adding Integer.MIN_VALUE sets just the top bit. For example,
      // 65535 (0x0000FFFF) becomes 0x8000FFFF.
      BaseScreen.fillRect(this.graphics, Integer.MIN_VALUE + rgb, x, y, w, h);
   }

   /**
    * Uses the Graphics passed in, not the field, and draws nothing while actions are blocked.
    */
   public void drawImageChecked(Image image, int unusedIndex, int x, int y, int anchor, Graphics graphics) {
      if(!BaseScreen.isActionBlocked()) {
         graphics.drawImage(image, x, y, anchor);
      }

   }
}
