/*
 * Runs one stage of play and its pop-up screens. renderScene is the per-frame entry: it ticks
 * timers, draws the map, sprites and HUD, runs targeting, monster AI and movement while screenType
 * is the play phase or 202, and then calls updateState. Key handlers and timers mostly store a
 * code in dialogState instead of acting at once; updateState carries out the matching step and
 * usually sets dialogState back to 999, the idle value handleKeyInput needs before it accepts
 * keys. screenType picks which panel renderScene draws and which keys handleKeyInput honours.
 * Actor 0 is the player, and actors from index 1 are monsters and NPCs; gameState.targetIdx[0]
 * holds the player's target, targetIdx[1] the monster engaging the player and dropInReach a
 * collectable drop, and the input, AI and drawing code all share these.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields and helpers used here are inherited from BaseScreen, including actors, gameState,
 * canvas and the scratch fields tmpX, tmpY, tmpFY, tmpTY, playerX, playerY and targetCode. Several
 * methods overwrite those scratch fields with unrelated values: drawSprites stores half sizes in
 * tmpX and tmpY, and updateMonsterAi stores a half width in targetCode. A value left in one of
 * them only means something inside the method that wrote it.
 */
public class StageScreen extends BaseScreen {

   public final short MAX_TYPE_ID = 114;

   /**
    * Frame number looked up in gameState.frameTable for the actor being drawn; drawSprites adds it
    * to kindId * 20 to pick the image in actorImages.
    */
   short currentFrame;
   /**
    * Direction that getDirection returns for the monster being processed in updateMonsterAi. It
    * becomes the monster's facing when the player is in range, and the move direction otherwise.
    */
   short facingToPlayer;

   /**
    * Attack geometry for monsters, read in pairs by the hit type in monsterData[kind][5]. Element
    * type*2 is the half size of the reach square and element type*2+1 the side range, while
    * element 4 is the vertical line range used for type 0. For type 0 the side range comes from
    * the monster's own width instead.
    */
   short[] hitRanges;

   short selectedIndex;

   /**
    * Cycles 0 to 5 in updateTimers while playing. drawSprites draws the idle player with
    * drawPlayerIdle when animTick / 3 is 0, that is ticks 0 to 2, and with drawSprite for ticks 3
    * to 5, so the idle pose alternates every three ticks.
    */
   short animTick;

   /**
    * Text for the latest single pickup. State 115 builds it, and drawPickupMessage draws it when
    * no multi-row drop list is shown.
    */
   String dropText;

   /**
    * Three walking frames loaded when event 200 turns into 201; drawEventScene cycles through them
    * and state 143 drops the reference.
    */
   Image[] monsterFrames;
   /**
    * Image loaded when event 211 turns into 212. drawEventScene and drawTrailImage draw it 40
    * pixels right of and 10 pixels below the player.
    */
   Image monsterImage;
   /**
    * Start point of the walker drawn in timed events. Its x ends up as the chosen start x modulo
    * 8, and drawEventScene adds animFrame * 8, so the walker moves in 8-pixel steps until
    * animFrame reaches stepCount and then stands at the x it came from. For a player x of 100 this
    * gives a start of 4, twelve steps and a final x of 100.
    */
   int[] spawnPos;

   /**
    * kindId of the monster drawSprites is drawing; it selects the frameTable rows, the image block
    * and the vertical offset in monsterData.
    */
   short currentSprite = 0;

   /**
    * Set for a monster in updateMonsterAi when the player lies on one of its four attack lines;
    * cleared at the start of each loop pass.
    */
   boolean inRange;

   /**
    * Step counter of the timed walker. updateTimers advances it during event 201, and
    * drawEventScene uses it for the x offset and, through animFrame % 4, for the frame.
    */
   int animFrame;
   /**
    * Number of 8-pixel steps the walker takes in event 201; when animFrame reaches it,
    * updateTimers queues state 135.
    */
   int stepCount;

   /**
    * Tick counter for event 212. updateTimers raises it from 0 to 10 and queues state 135 on the
    * tick after that, so the event holds for about eleven ticks.
    */
   int waitCounter;

   /**
    * States 145 and 147 set this flag; while it is true, the co-op checks in updateMonsterAi do
    * not queue state 145 again. In this class only the constructor sets it to false.
    */
   boolean bossApproachStarted;
   /**
    * Lets event 221 run the player's pose to frameEnd, then show one frame with frame -1, and only
    * after that return to frame 0 and end the event.
    */
   boolean blankFrameShown;

   /**
    * Sets the counters and flags declared here to their start values and keeps the canvas and the
    * screen origin; baseY later positions the captions that drawEventCaption draws.
    */
   public StageScreen(GameCanvas canvas, int screenX, int screenY) {
      this.selectedIndex = -1;
      this.animTick = 0;
      this.animFrame = 0;
      this.stepCount = 0;
      this.waitCounter = 0;
      this.bossApproachStarted = false;
      this.blankFrameShown = false;

      this.currentFrame = 0;
      this.facingToPlayer = 0;
      // With these values type 0 has a reach of 64, a line range of 32 and a side range of half
      // the monster width. Type 1 has a reach of 80, with 56 for both the side and the line range.
      this.hitRanges = new short[] { 64, 48, 80, 56, 32 };
      this.currentSprite = 0;

      this.inRange = false;

      this.canvas = canvas;
      this.baseX = screenX;
      this.baseY = screenY;
   }

   /**
    * Keys count only while inputEnabled is set and both dialogState and sceneOffset are 999, so a
    * key pressed while a step is pending is dropped, not queued. Nearly every branch turns a key
    * into a dialogState code, and updateState carries that code out during the next renderScene
    * call.
    */
   public void handleKeyInput(int pressedKey) {
      if(this.inputEnabled && this.dialogState == 999 && this.sceneOffset == 999) {
         // While the game is paused, every key goes to handlePauseKey and nothing below runs.
         if(this.canvas.paused) {
            this.handlePauseKey(pressedKey);
            return;
         }
         // The play phase and screen 202 share these controls, and they apply only while the
         // player's lifeState is 0.
         if(this.screenType == this.playPhase || this.screenType == 202) {
            if(this.actors[0].lifeState == 0) {
               // The left soft key queues state 3, which calls quitToTitle. The right soft key
               // queues 995, which stops the player and the music, pauses the game and sets the
               // menu with selector 0.
               if(pressedKey == this.canvas.leftSoftKey) {
                  this.setDialogState(3, false);
                  return;
               }

               if(pressedKey == this.canvas.rightSoftKey) {
                  this.setDialogState(995, false);
                  return;
               }

               // Any key that isn't a direction ends here: 106, 117 and 0 go to applyDirectionKey,
               // the rest go to processFireInput.
               if(pressedKey != this.canvas.keyUpCode && pressedKey != this.canvas.keyDownCode && pressedKey != this.canvas.keyLeftCode && pressedKey != this.canvas.keyRightCode && pressedKey != this.canvas.keyNum2Code && pressedKey != this.canvas.keyNum4Code && pressedKey != this.canvas.keyNum6Code && pressedKey != this.canvas.keyNum8Code) {
                  if(pressedKey == this.canvas.keyJ || pressedKey == this.canvas.keyU || pressedKey == this.canvas.keyNum0Code) {
                     this.applyDirectionKey(0, pressedKey);
                  } else {
                     this.processFireInput(0, pressedKey);
                  }
                  return;
               }

               // Direction keys act in idle, walk or action 1005. During 1005 the direction is
               // stored in attackKeys as 0 up, 1 left, 2 down and 3 right, and setPlayerAction
               // replays one of them when the action ends. In idle or walk the key is applied at
               // once.
               if(this.actors[0].action == this.idleAction || this.actors[0].action == this.walkAction || this.actors[0].action == 1005) {
                  if(this.actors[0].action == 1005) {
                     if(pressedKey == this.canvas.keyUpCode || pressedKey == this.canvas.keyNum2Code) {
                        this.attackKeys[0] = true;
                     } else if(pressedKey == this.canvas.keyLeftCode || pressedKey == this.canvas.keyNum4Code) {
                        this.attackKeys[1] = true;
                     } else if(pressedKey == this.canvas.keyDownCode || pressedKey == this.canvas.keyNum8Code) {
                        this.attackKeys[2] = true;
                     } else if(pressedKey == this.canvas.keyRightCode || pressedKey == this.canvas.keyNum6Code) {
                        this.attackKeys[3] = true;
                     }
                  } else {
                     this.applyDirectionKey(0, pressedKey);
                  }
               }
            }
         } else if(this.screenType == 201) {
            // Fire advances a chat page through state 135. In event 201 the walker runs on its own
            // timer in updateTimers, so fire is ignored there.
            if((pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code) && this.eventId != 201) {
               this.setDialogState(135, false);
            }
         } else if(this.screenType == 7 || this.screenType == 162) {
            // Text window: up and down move textScroll within 0 to textMax. Key 1 queues 1005,
            // which applies the highlighted entry with setCharacterStat. Key 3 or the right soft
            // key queues 1003, which closes the window or goes back to the list.
            if(this.subScreen == 7 || this.subScreen == 162) {
               if(pressedKey == this.canvas.keyUpCode || pressedKey == this.canvas.keyNum2Code) {
                  if(this.textScroll > 0) {
                     --this.textScroll;
                  }
               } else if(pressedKey == this.canvas.keyDownCode || pressedKey == this.canvas.keyNum8Code) {
                  if(this.textScroll < this.textMax) {
                     ++this.textScroll;
                  }
               } else if(pressedKey == this.canvas.keyNum1Code) {
                  this.setDialogState(1005, false);
               } else if(pressedKey == this.canvas.keyNum3Code || pressedKey == this.canvas.rightSoftKey) {
                  this.setDialogState(1003, false);
               }
            } else if(this.subScreen == 500) {
               // On sub screen 500, fire queues 127, which clears the message and returns to play;
               // updateTimers queues the same state when alertTimer runs out.
               if(pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code) {
                  this.setDialogState(127, false);
               }
            }
         } else if(this.screenType == 134) {
            this.handleSpecialKey(pressedKey);
         } else if(this.screenType == 114 || this.screenType == 136 || this.screenType == 135) {
            // Screens 114, 135 and 136 close with fire or the right soft key through state 121,
            // which drops canvas.cardImage and returns to play.
            if(pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code || pressedKey == this.canvas.rightSoftKey) {
               this.setDialogState(121, false);
            }
         } else if(this.screenType == 8) {
            // Stage slot list: the cost is checked here but not taken. For example, with 500 money
            // and a slot cost of 600 the key queues 903 for an alert. With 700 money it sets
            // battlePending and queues 902, which opens confirm screen 157, where the money is
            // finally subtracted.
            if(pressedKey == this.canvas.rightSoftKey) {
               this.setDialogState(131, false);
            } else if(pressedKey == this.canvas.keyUpCode || pressedKey == this.canvas.keyNum2Code) {
               this.slotIndex = this.canvas.wrapDecrement(this.slotIndex, this.slotCount);
            } else if(pressedKey == this.canvas.keyDownCode || pressedKey == this.canvas.keyNum8Code) {
               this.slotIndex = this.canvas.wrapIncrement(this.slotIndex, this.slotCount);
            } else if(pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code) {
               if(this.gameState.money[0] - this.stageCost[this.slotIndex] >= 0) {
                  this.gameState.battlePending = true;
                  this.setDialogState(902, false);
               } else {
                  this.setDialogState(903, false);
               }
            }
         } else if(this.screenType == 157) {
            // Confirm with key 1, or with fire while option 0 is selected. Cancel with 3, -7, or
            // fire on option 1. optionIndex wraps between 0 and 1.
            if(pressedKey == this.canvas.keyNum1Code || (pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code) && this.selector == 0) {
               // Money leaves the purse only on this confirm; state 899 then closes the menu and
               // starts warp screen 159 with warpStep -1.
               this.gameState.money[0] -= this.stageCost[this.slotIndex];
               this.setDialogState(899, false);
            } else if(pressedKey == this.canvas.keyNum3Code || pressedKey == this.canvas.rightSoftKey || (pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code) && this.selector == 1) {
               this.setDialogState(905, false);
            } else if(pressedKey == this.canvas.keyLeftCode || pressedKey == this.canvas.keyNum4Code) {
               this.selector = this.canvas.wrapDecrement(this.selector, 1);
            } else if(pressedKey == this.canvas.keyRightCode || pressedKey == this.canvas.keyNum6Code) {
               this.selector = this.canvas.wrapIncrement(this.selector, 1);
            }
         } else if(this.screenType == 139) {
            if(pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code) {
               this.setDialogState(905, false);
            }
         } else if(this.screenType == 138) {
            // Confirming screen 138 sets clearFlag and the overlay before state 139 restores 10 hp
            // and resets the stage; updateTimers takes the same path when alertTimer runs out.
            if(pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code) {
               this.gameState.clearFlag = true;
               this.canvas.setOverlayOn();
               this.setDialogState(139, false);
            }
         } else if(this.screenType == 141) {
            // The world-map menu closes with key 0 or the right soft key through state 909.
            if(pressedKey == this.canvas.keyNum0Code || pressedKey == this.canvas.rightSoftKey) {
               this.setDialogState(909, false);
            }
         } else if(this.screenType == 140) {
            // World map: the right soft key closes it in any mapState, and key U closes it only in
            // mapState 1.
            if(pressedKey == this.canvas.rightSoftKey) {
               this.setDialogState(915, false);
               return;
            }

            if(pressedKey == this.canvas.keyU && this.mapState == 1) {
               this.setDialogState(915, false);
               return;
            }

            // Movement keys, key U in mapState 0, and fire or key 5 in mapState 1 all go through
            // state 913, which hands lastKey to moveWorldCursor. Other keys are ignored.
            if(!(pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code) || this.mapState != 1) {
               if(pressedKey == this.canvas.keyUpCode || pressedKey == this.canvas.keyNum2Code || pressedKey == this.canvas.keyDownCode || pressedKey == this.canvas.keyNum8Code || pressedKey == this.canvas.keyLeftCode || pressedKey == this.canvas.keyNum4Code || pressedKey == this.canvas.keyRightCode || pressedKey == this.canvas.keyNum6Code || pressedKey == this.canvas.keyU && this.mapState == 0) {
                  this.lastKey = pressedKey;
                  this.setDialogState(913, false);
                  return;
               }

               return;
            }

            this.lastKey = pressedKey;
            this.setDialogState(913, false);
         } else if(this.screenType == 9) {
            // The reward panel closes through state 149, which applies the pending screen, next
            // screen and return state.
            if(pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code || pressedKey == this.canvas.rightSoftKey) {
               this.setDialogState(149, false);
            }
         } else if(this.screenType == 161) {
            // On the NPC menu list only fire, 5, up, 2, down, 8 and the right soft key reach
            // handleMenuKeyPress; other keys are dropped.
            if(pressedKey != this.canvas.fireKey && pressedKey != this.canvas.keyNum5Code && pressedKey != this.canvas.keyNum8Code && pressedKey != this.canvas.keyDownCode && pressedKey != this.canvas.keyNum2Code && pressedKey != this.canvas.keyUpCode && pressedKey != this.canvas.rightSoftKey) {
               return;
            }

            this.handleMenuKeyPress(pressedKey);
         } else if(this.screenType == 300) {
            // The result screen closes through state 1009, which calls closeResult.
            if(pressedKey == this.canvas.fireKey || pressedKey == this.canvas.keyNum5Code) {
               this.setDialogState(1009, false);
            }
         }
      }

   }

   /**
    * Releasing a movement key in play or on screen 202 queues state 993, which stops the player
    * and turns walk back into idle. This method does not check inputEnabled, and it does nothing
    * while dialogState is 900 or 901, the two portal frames that updateState handles.
    */
   public void handleKeyRelease(int pressedKey) {
      if(this.screenType == this.playPhase || this.screenType == 202) {
         if(pressedKey == this.canvas.keyUpCode || pressedKey == this.canvas.keyNum2Code || pressedKey == this.canvas.keyLeftCode || pressedKey == this.canvas.keyNum4Code || pressedKey == this.canvas.keyDownCode || pressedKey == this.canvas.keyNum8Code || pressedKey == this.canvas.keyRightCode || pressedKey == this.canvas.keyNum6Code) {
            if(this.actors[0].action == this.idleAction || this.actors[0].action == this.walkAction || this.actors[0].action == 1005) {
               if(this.dialogState != 900 && this.dialogState != 901) {
                  this.setDialogState(993, false);
                  return;
               }
            }
         }
      }

   }

   /**
    * One frame: timers tick first, so updateState runs the states they queue later in the same
    * call. The scene is then drawn back to front, the panel for the screen or the gameplay step
    * runs, and updateState and the per-actor updates come last. On the start screen the drawing
    * block is skipped and state 1 is queued, and updateState loads the stage before this call
    * returns.
    */
   public void renderScene(Graphics g) {
      this.graphics = g;
      this.beginFrame();
      this.updateTimers();

      if (this.screenType == this.startMode) {
         this.setDialogState(1, false);
      } else if (this.screenType != this.startMode) {
         // Screen 202 queues 133; updateState then starts the script and switches to screen 201.
         if (this.screenType == 202) {
            this.setDialogState(133, false);
         }

         this.drawBackdrop();
         this.drawMap();
         this.drawTimeLine();
         this.drawSprites();
         // hookAfterDraw, hookDrawing and onIdle are empty in this class, so they do nothing
         // unless overridden. hookAfterDraw runs only in the play phase, between the sprites and
         // the objects.
         if (this.screenType == this.playPhase) {
            this.hookAfterDraw();
         }

         this.drawObjects();
         this.hookDrawing();

         if (this.screenType == this.playPhase) {
            // Damage popups are drawn only in the play phase, above the sprites and objects.
            this.drawDamageNumbers();
         }

         this.drawSelectedMarker();
         // On screen 159 the warp ring follows warpStep. In event 2022 of screen 201 it follows
         // chatPos, the same counter that updateTimers advances up to chatMax.
         if (this.screenType == 159) {
            this.drawWarpRing(this.warpStep);
         } else if (this.screenType == 201 && this.eventId == 2022) {
            this.drawWarpRing(this.chatPos);
         }

         // These layers come last so they sit over the scene: layer 1, item bar, pickup message
         // and HUD, then the portal box when the menu is not locked.
         this.drawLayer(1);
         this.drawItemBar();
         this.drawPickupMessage();
         this.drawHud();
         if (this.screenType == this.playPhase && !this.canvas.menuLocked) {
            this.drawPortalBox();
         }
      }

      // Outside play the panel for the current screen is drawn; in play or on screen 202 the
      // gameplay step runs instead. Monster AI runs before findTargetsInReach, so targeting sees
      // the positions after this frame's monster moves and the visible flags drawSprites set this
      // frame.
      if (this.screenType != this.playPhase && this.screenType != 202) {
         // Screen 201: events 2027 and 2028 draw full-screen captions, 2022 relies on the warp
         // ring drawn above, and other events draw the event scene with its chat window.
         if (this.screenType == 201) {
            if (this.eventId != 2027 && this.eventId != 2028) {
               if (this.eventId != 2022) {
                  this.drawEventScene();
               }
            } else {
               this.drawEventCaption();
            }

            // Screen 201 forces inputEnabled on, so keys are accepted there.
            if (!this.inputEnabled) {
               this.inputEnabled = true;
            }
         } else if (this.screenType != 7 && this.screenType != 162) {
            // Screens 114 and 134 share the shop panel, and 135, 136, 138 and 139 share the footer
            // lines, which screen 300 also uses.
            if (this.screenType != 114 && this.screenType != 134) {
               if (this.screenType != 135 && this.screenType != 136 && this.screenType != 138 && this.screenType != 139) {
                  if (this.screenType == 8) {
                     this.drawSlots();
                  } else if (this.screenType == 157) {
                     this.drawWarpConfirm();
                  } else if (this.screenType == 140) {
                     this.drawMapNames();
                     // On both world map screens the logo sits 45 pixels from the right edge and
                     // 40 from the bottom.
                     this.graphics.drawImage(this.canvas.logo, this.canvas.screenWidth - 45, this.canvas.screenHeight - 40, 0);
                  } else if (this.screenType == 141) {
                     this.drawWorldMap();
                     this.graphics.drawImage(this.canvas.logo, this.canvas.screenWidth - 45, this.canvas.screenHeight - 40, 0);
                  } else if (this.screenType == 9) {
                     this.drawRewardPanel();
                  } else if (this.screenType == 161) {
                     this.drawMenuList(9);
                  } else if (this.screenType == 300) {
                     this.drawFooterLines();
                  }
               } else {
                  this.drawFooterLines();
               }
            } else {
               this.drawShopPanel();
            }
         } else if (this.subScreen != 7 && this.subScreen != 162) {
            // On screens 7 and 162 the drawing follows subScreen: 7 or 162 shows the scrolling
            // text window, and 500 shows the footer lines.
            if (this.subScreen == 500) {
               this.drawFooterLines();
            }
         } else {
            this.drawTextWindow();
         }

      } else {
         this.checkPortalEntry();
         this.updateMonsterAi();
         this.findTargetsInReach();
         this.stepMap(true, true, false);
         this.handleAreaTrigger();
      }

      // updateState runs after drawing, so a state queued by a key between frames changes this
      // frame's logic but shows on screen only on the next frame.
      this.updateState();
      if (!this.canvas.paused) {
         // Cooldowns and monster walking run only when the game is not paused, in the play phase,
         // and once actorCounts has been loaded. In co-op, monster walking runs only for coop role
         // 0; without co-op it always runs.
         if (this.screenType == this.playPhase && this.gameState.actorCounts != null) {
            this.tickMonsterCooldowns(-99);
            if (!this.canvas.coop || this.canvas.coop && this.canvas.coopRole == 0) {
               // This loop is bounded by actorCounts[0], as in tickMonsterCooldowns and
               // resetMonsterStates, while targeting, AI and sprite drawing use actorCounts[1].
               for (int i = 1; i < this.gameState.actorCounts[0] + 1; ++i) {
                  if (this.actors[i].lifeState == 0) {
                     this.updateEnemyWalk(i);
                  }
               }
            }

            this.finishAttackIfDone();
            this.onIdle();
         }
      } else {
         // When the game is paused, the cover and caption are drawn over the frame instead of
         // running the per-actor updates.
         this.drawCover();
         this.drawCaption();
      }

      // The first play frame after a load sets sceneShown once and turns input on, unless state
      // 145 is pending.
      if (this.screenType == this.playPhase && !this.canvas.sceneShown && this.dialogState != 145) {
         this.canvas.sceneShown = true;
         this.inputEnabled = true;
      }

      // These calls run on every renderScene call whatever the screen; field actors step only
      // while neither menuLocked nor paused is set.
      this.closeEndedChat();
      this.drawManaWarning();
      this.drawQuestMarks();
      if (!this.canvas.menuLocked && !this.canvas.paused) {
         this.stepFieldActors();
      }

   }

   /**
    * Maps a stage code of the form area * 100 + mapNo to a boss chat file. Only 217 has one,
    * script_chat_boss_0, and any other code loads nothing. Callers build the code with area + 1,
    * so area 1 with mapNo 17 gives 217.
    */
   public void loadBossChat(int stageCode) {
      int chatNo = -1;
      if(stageCode == 217) {
         chatNo = 0;
      }

      if(chatNo != -1) {
         this.canvas.loadStageText(this.chatPos, "/data/script_chat_boss_" + chatNo + ".txt", 176);
      }

   }

   /**
    * Carries out the step named by dialogState, once per call. Most branches end by setting
    * dialogState back to 999. The exceptions are 900, which advances to 901, and branches that
    * leave a chained state in place, such as 135 leading to 143 or 149 leading to 103.
    */
   public void updateState() {
      // Stage load. setLoadStep(1) to setLoadStep(9) mark progress between the steps. When tutorialDone is
      // set the saved view is restored instead of being rebuilt.
      if(this.dialogState == 1) {
         this.canvas.setLoadStep(1);
         if(this.canvas.restorePending) {
            this.canvas.setLoadStep(2);
            this.restoreSavedMap(0);
            this.canvas.setLoadStep(3);
            this.canvas.restorePending = false;
            this.canvas.setLoadStep(4);
         } else {
            // A fresh load resets the monster state, reads the stage data, builds the map view and
            // loads actor images before the draw order is sorted.
            this.canvas.setLoadStep(2);
            this.setMonsterState(0);
            this.loadStageData();
            this.setUpMapView();
            this.canvas.setLoadStep(3);
            this.loadActorImages();
            // The draw order is not sorted when typeIds[0] is 5, 29 or 35; the co-op advance below
            // skips the same three values.
            if(this.gameState.typeIds[0] != 5 && this.gameState.typeIds[0] != 29 && this.gameState.typeIds[0] != 35) {
               this.sortDrawOrder();
            }

            this.canvas.setLoadStep(4);
         }

         // Both load paths then position the camera and load the number and player images, so
         // drawDamageNumbers has its digit images by the time the stage is shown.
         this.updateCamera();
         this.loadNumberImages();
         this.canvas.setLoadStep(5);
         this.loadPlayerImages();
         // A pending cutscene is drawn once during the load; cutsceneFlag is cleared a few steps
         // later so it does not replay.
         if(this.gameState.cutsceneFlag) {
            this.drawCutscene();
         }

         this.canvas.setLoadStep(6);
         this.armAreaTrigger();
         this.hintState = 0;
         this.canvas.music = false;
         this.gameState.talkFlag = false;
         this.gameState.cutsceneFlag = false;
         this.canvas.setLoadStep(7);
         this.canvas.mapReady = 99;
         this.initScene();
         this.canvas.setOverlayOff();
         this.gameState.clearFlag = false;
         this.gameState.battlePending = false;
         this.canvas.setLoadStep(8);
         // A co-op guest with advancePending moves typeIds[0] on by one, except for 5, 29 and 35.
         // advancePending is cleared in both cases, and again after finishLoading.
         if(this.canvas.advancePending && this.canvas.coop && this.canvas.coopRole == 1) {
            this.canvas.advancePending = false;
            if(this.gameState.typeIds[0] != 5 && this.gameState.typeIds[0] != 29 && this.gameState.typeIds[0] != 35) {
               this.gameState.typeIds[0] = (short)(this.gameState.typeIds[0] + 1);
            }
         }

         this.canvas.setLoadStep(9);
         this.canvas.loadStep = 99;
         this.finishLoading();
         this.canvas.playMapMusic();
         this.canvas.advancePending = false;
         // Loading ends in the play phase with input on, and dialogState is set directly to 999
         // rather than through setDialogState.
         this.setScreenType(this.playPhase);
         if(!this.inputEnabled) {
            this.inputEnabled = true;
         }

         this.dialogState = 999;
      } else if(this.dialogState == 3) {
         // Before quitToTitle, currentMusic is set to -1 when it is 1 to 14, 23, 24, 89 or 90;
         // other values are kept.
         if(this.currentMusic >= 1 && this.currentMusic <= 14 || this.currentMusic == 23 || this.currentMusic == 24 || this.currentMusic == 89 || this.currentMusic == 90) {
            this.currentMusic = -1;
         }

         this.quitToTitle();
      } else if(this.dialogState == 899) {
         // Confirmed stage purchase: the menu closes, warpStep is reset to -1 for the warp ring,
         // sound 24 plays and screen 159 starts.
         this.closeMenu();
         this.warpStep = -1;
         this.playSound(24, false);
         this.setScreenType(159);
         this.setDialogState(999, false);
      } else if(this.dialogState == 900) {
         // 900 moves to 901 on the next frame, so the stage resets one frame after the portal is
         // entered. handleKeyRelease ignores directions during both states.
         ++this.dialogState;
      } else if(this.dialogState == 901) {
         // Second portal frame: the music stops, the stage is rebuilt and the state returns to
         // idle.
         this.canvas.stopMusic();
         this.resetStage();
         this.dialogState = 999;
      } else if(this.dialogState == 902) {
         // The confirm screen opens with selector 0, so fire confirms unless the player moves to
         // option 1.
         this.releasePopupImages();
         this.selector = 0;
         this.setScreenType(157);
         this.setDialogState(999, true);
      } else if(this.dialogState == 903) {
         this.releasePopupImages();
         this.alertIndex = 23;
         this.canvas.loadTextLines(this.canvas.readTextLine("/data/chat/alert.txt", this.alertIndex, 50), 25, 2, 3);
         this.alertTimer = 0;
         this.setScreenType(139);
         this.setDialogState(999, true);
      } else if(this.dialogState == 905) {
         // Cancelled or refused purchase: battlePending is cleared and play resumes.
         this.gameState.battlePending = false;
         this.releasePopupImages();
         this.setScreenType(this.playPhase);
         this.setDialogState(999, true);
      } else if(this.dialogState == 907) {
         // Music ids 1 to 14, 24, 89 and 90 are stopped before the world map opens; other music
         // keeps playing.
         if(this.currentMusic >= 1 && this.currentMusic <= 14 || this.currentMusic == 24 || this.currentMusic == 89 || this.currentMusic == 90) {
            this.currentMusic = -1;
            this.canvas.stopMusic();
         }

         this.worldId = this.gameState.area;
         this.areaIndex = this.gameState.mapNo;
         this.mapState = 0;
         this.worldPos = new int[6];
         // worldPos is six ints read from the world map file of the current area, at row
         // areaIndex; the loop below prints them to standard output.
         this.worldPos = this.canvas.readIntArrayFile("/data/map/world_map_" + this.worldId + ".txt", 6, this.areaIndex);

         for(int i = 0; i < this.worldPos.length; ++i) {
            System.out.println("11111wPos[" + i + "]===" + this.worldPos[i]);
         }

         // The current map's name is read from the area's map_name file and wrapped, and then the
         // map opens on screen 140 in mapState 0.
         this.canvas.loadTextLines(this.canvas.readTextLine("/data/map/a" + this.worldId + "/map_name.txt", this.areaIndex, 15), 15, 1, 3);
         this.openWorldMap();
         this.setScreenType(140);
         this.setDialogState(999, true);
      } else if(this.dialogState == 913) {
         // Each queued key moves the world cursor once; handleKeyInput stored the key in lastKey.
         this.moveWorldCursor(this.lastKey);
         this.setDialogState(999, true);
      } else if(this.dialogState == 915) {
         // Closing the world map drops worldPos and returns to play.
         this.closeWorldMap();
         this.worldPos = null;
         this.setScreenType(this.playPhase);
         this.setDialogState(999, true);
      } else if(this.dialogState == 111) {
         // Starts the player's action 1005: the player turns toward a nearby target if there is
         // one, frame resets to -1 with frameEnd 2, and the swing sound plays. processFireInput
         // can later stretch frameEnd to 4 and then to 10, and finishAttackIfDone ends the action
         // when frame reaches frameEnd.
         this.updateFacing();
         this.actors[0].action = 1005;
         this.actors[0].frame = -1;
         this.actors[0].frameEnd = 2;
         this.playSwingSound();
         this.setDialogState(999, true);
      } else if(this.dialogState == 113) {
         if(this.actors[0].lifeState == 0) {
            // Skill slots are four per row. Key 1 gives column 0, 3 gives 1, 7 gives 2 and
            // 9 gives 3. For example, skillRow 2 with key 7 gives slot 10.
            short slot = (short)(this.skillRow * 4);
            if(this.lastKey == this.canvas.keyNum3Code) {
               ++slot;
            } else if(this.lastKey == this.canvas.keyNum7Code) {
               slot += 2;
            } else if(this.lastKey == this.canvas.keyNum9Code) {
               slot += 3;
            }

            // A slot value of -1 marks an empty slot, and the key then does nothing.
            if(this.gameState.equips[0][slot] != -1) {
               this.skillBlocked = this.isSkillBlocked(this.gameState.equips[0][slot]);
               if(!this.skillBlocked) {
                  // Only skill ids below 20 are cast here. Mana is charged only when
                  // canvas.godMode is false, and tmpY is read as the cost.
                  if(this.gameState.equips[0][slot] < 20) {
                     // With too little mana, warningTimer restarts at 0 and nothing is cast. A
                     // cast stops the player and leaves it idle with frame -1.
                     if(this.gameState.mp[0] - this.tmpY >= 0) {
                        this.stopPlayer();
                        this.actors[0].action = this.idleAction;
                        this.actors[0].frame = 0;
                        if(!this.canvas.godMode) {
                           this.gameState.mp[0] = (short)(this.gameState.mp[0] - this.tmpY);
                        }

                        this.actors[0].frame = -1;
                     } else {
                        this.warningTimer = 0;
                     }
                  } else if(this.gameState.equips[0][slot] < 40) {
                  }
               }
            }
         }

         this.setDialogState(999, true);
      } else if(this.dialogState == 115) {
         // A pickup needs dropInReach, set by findTargetsInReach, and the drop actor in lifeState
         // 2; otherwise the state is just cleared.
         if(this.gameState.dropInReach != -1 && this.actors[this.gameState.dropInReach].lifeState == 2) {
            boolean picked = false;
            if(this.gameState.dropInReach != -1) {
               // Setting itemCount to -1 makes drawPickupMessage and drawItemBar use the
               // single-row layout for this pickup.
               if(this.itemCount != -1) {
                  this.itemCount = -1;
               }

               // dropStep walks the drop one step per pickup: step 0 is gold, steps 1 and 2 are
               // items. When dropStep reaches dropCount, or dropCount is -1, the drop becomes lifeState 3 and
               // its drop data is cleared.
               short step = this.actors[this.gameState.dropInReach].dropStep;
               if(step == 0) {
                  // Gold is capped at 9999999. With 9999990 money and a drop of 20 the sum is not
                  // below the cap, so money is set to 9999999.
                  if(this.gameState.money[0] + this.actors[this.gameState.dropInReach].dropItem[0] < 9999999) {
                     this.gameState.money[0] += this.actors[this.gameState.dropInReach].dropItem[0];
                  } else {
                     this.gameState.money[0] = 9999999;
                  }

                  // messageTimer at 0 starts the pickup bar; drawPickupMessage shows dropText
                  // while messageTimer is below 16.
                  this.dropText = this.actors[this.gameState.dropInReach].dropItem[0] + " \u91d1";
                  this.messageTimer = 0;
                  this.warningTimer = 99;
                  picked = true;
                  // Holding 100000 or more after a gold pickup marks mission 5.
                  if(this.gameState.money[0] >= 100000) {
                     this.canvas.markMissionDone(5);
                  }
               } else if(step == 1 || step == 2) {
                  // Steps 1 and 2 are items added through applyItem. When it fails, dropStep is
                  // not advanced, so the same item is offered again on the next pickup.
                  picked = this.applyItem(this.gameState.dropInReach, step);
                  if(picked) {
                     this.dropText = this.actors[this.gameState.dropInReach].dropItemStr[step - 1].trim();
                  } else {
                     // drawPickupMessage compares against this same literal and draws it only when a
                     // count is also shown.
                     this.dropText = "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3";
                  }

                  this.messageTimer = 0;
                  this.warningTimer = 99;
                  this.messageIds[1] = this.messageIds[0] = -1;
               }

               if(picked) {
                  if(step > 0) {
                     this.showGameMessage(this.gameState.dropInReach, step);
                  }

                  // With dropCount 2, the first pickup takes the gold and moves dropStep to 1, and
                  // the second takes the first item, moves dropStep to 2 and finishes the drop. A
                  // dropCount of -1 finishes the drop after one pickup.
                  ++this.actors[this.gameState.dropInReach].dropStep;
                  if(this.actors[this.gameState.dropInReach].dropCount == this.actors[this.gameState.dropInReach].dropStep || this.actors[this.gameState.dropInReach].dropCount == -1) {
                     this.actors[this.gameState.dropInReach].lifeState = 3;
                     // Here targetCode is area * 100 + mapNo, without the + 1 that states 135 and
                     // 145 use. On the maps listed the finished drop keeps its flag; on other maps
                     // the flag is reset to 0.
                     this.targetCode = this.gameState.area * 100 + this.gameState.mapNo;
                     if(this.targetCode != 117 && this.targetCode != 213 && this.targetCode != 315 && this.targetCode != 414 && this.targetCode != 516 && this.targetCode != 621 && this.targetCode != 718 && this.targetCode != 803 && this.targetCode != 807 && this.targetCode != 811 && this.targetCode != 815 && this.targetCode != 816) {
                        this.actors[this.gameState.dropInReach].flag = 0;
                     }

                     this.actors[this.gameState.dropInReach].dropCount = -1;
                     this.actors[this.gameState.dropInReach].dropStep = -1;
                     this.actors[this.gameState.dropInReach].dropItem = null;
                     this.actors[this.gameState.dropInReach].dropItemStr = null;
                     this.gameState.dropInReach = -1;
                  }
               }
            }

            // A state 141, 143 or 147 queued during the pickup is kept rather than overwritten
            // with 999.
            if(this.dialogState != 141 && this.dialogState != 143 && this.dialogState != 147) {
               this.setDialogState(999, true);
            }
         } else {
            this.setDialogState(999, true);
         }
      } else if(this.dialogState == 117) {
         this.nameTimer = 99;
         this.resetMonsterStates();
         this.canvas.loadStageText(this.actors[this.gameState.targetIdx[0]].questChat % 40, "/data/quest_com_chat_" + this.actors[this.gameState.targetIdx[0]].questChat / 40 + ".txt", 108);
         System.out.println("/data/quest_com_chat_" + this.actors[this.gameState.targetIdx[0]].questChat / 40 + ".txt");
         this.chatLine = 0;
         this.gameState.lastTarget = this.gameState.targetIdx[0];
         this.setScreenType(134);
         this.setNextScreen(134);
         this.setDialogState(999, true);
      } else if(this.dialogState == 119) {
         this.openNpcMenu(this.gameState.targetIdx[0]);
         this.setDialogState(999, true);
      } else if(this.dialogState == 121) {
         // Closing a card screen releases canvas.cardImage and returns to play.
         this.canvas.cardImage = null;
         this.setScreenType(this.playPhase);
         this.setDialogState(999, true);
      } else if(this.dialogState == 123) {
         // NPC menu: menuSlots gets one entry per menu item of the target, and menuImages is
         // filled at indexes 0, 1 and 6 to 9, with the others left null. An NPC with one item
         // opens it directly on screen 162; with more items the list shows on screen 161.
         this.resetMonsterStates();
         System.gc();
         this.menuSlots = new int[this.actors[this.gameState.targetIdx[0]].menuCount];
         this.loadNpcMenu(this.gameState.targetIdx[0] - 1, this.gameState.targetIdx[0], 1);
         this.listOffset = 0;
         this.listTop = 0;
         this.menuImages = new Image[10];
         this.menuImages[0] = this.canvas.loadImage("/img/ui_text/46");
         this.menuImages[1] = this.canvas.loadImage("/img/ui_text/47");
         this.menuImages[6] = this.canvas.loadImage("/img/ui/23");
         this.menuImages[7] = this.canvas.loadImage("/img/ui/24");
         this.menuImages[8] = this.canvas.loadImage("/img/ui_text/72");
         this.menuImages[9] = this.canvas.loadImage("/img/ui_text/73");
         if(this.actors[this.gameState.targetIdx[0]].menuCount == 1) {
            this.initMenuSlots(this.actors[this.gameState.targetIdx[0]].menuCount, 1, this.menuSlots[0]);
            this.loadMenuEntry(this.menuSlots[this.listTop + this.listOffset], 1);
            this.menuImage = this.canvas.loadImage("/img/ui_text/14");
            this.setScreenType(162);
            this.setNextScreen(162);
         } else {
            this.initMenuSlots(this.actors[this.gameState.targetIdx[0]].menuCount, 2, 0);
            // The screen changes to the list only from the play phase, but the next screen is set
            // to 161 in both cases.
            if(this.screenType == this.playPhase) {
               this.setScreenType(161);
            }

            this.setNextScreen(161);
         }

         this.setDialogState(999, true);
      } else if(this.dialogState == 125) {
         // Applies setCharacterStat in mode 0 to the current target.
         this.setCharacterStat(this.gameState.targetIdx[0], 0);
         this.setDialogState(999, true);
      } else if(this.dialogState == 127) {
         // Closing the footer drops the menu image and the message and returns to play.
         this.menuImage = null;
         this.clearMessage();
         this.setScreenType(this.playPhase);
         this.setDialogState(999, true);
      } else if(this.dialogState == 129) {
         // Opens the stage select list on screen 8 after resetting the menu.
         this.resetMenu();
         this.openStageSelect();
         this.setScreenType(8);
         this.setDialogState(999, true);
      } else if(this.dialogState == 131) {
         // Closing stage select releases its images and data.
         this.releasePopupImages();
         this.stageImages = null;
         this.stageData = null;
         this.setScreenType(this.playPhase);
         this.setDialogState(999, true);
      } else if(this.dialogState == 133) {
         // Starting a script moves to screen 201, where handleKeyInput advances pages through
         // state 135.
         this.startScript();
         this.setScreenType(201);
         this.setDialogState(999, true);
      } else if(this.dialogState == 135) {
         // targetCode uses area + 1, matching the 217 checks below and in loadBossChat. Reaching
         // the last chat page, or any page in the timed events 201, 212 and 221, ends the current
         // event in one of three ways below.
         this.targetCode = (this.gameState.area + 1) * 100 + this.gameState.mapNo;
         ++this.canvas.chatPage;
         if(this.canvas.chatPage == this.canvas.chatPages || this.eventId == 201 || this.eventId == 212 || this.eventId == 221) {
            if(this.eventId >= 50 && this.eventId <= 55 || this.eventId >= 57 && this.eventId <= 67
                  || this.eventId >= 70 && this.eventId <= 75 || this.eventId >= 78 && this.eventId <= 85
                  || this.eventId >= 91 && this.eventId <= 97 || this.eventId >= 100 && this.eventId <= 104
                  || this.eventId >= 107 && this.eventId <= 113 || this.eventId == 116 || this.eventId >= 120 && this.eventId <= 126
                  || this.eventId == 128 || this.eventId >= 130 && this.eventId <= 133 || this.eventId >= 135 && this.eventId <= 138
                  || this.eventId >= 141 && this.eventId <= 142 || this.eventId == 144 || this.eventId >= 146 && this.eventId <= 151
                  || this.eventId >= 154 && this.eventId <= 158 || this.eventId >= 160 && this.eventId <= 167
                  || this.eventId >= 169 && this.eventId <= 173 || this.eventId >= 176 && this.eventId <= 178
                  || this.eventId >= 180 && this.eventId <= 183 || this.eventId >= 186 && this.eventId <= 188
                  || this.eventId >= 190 && this.eventId <= 194 || this.eventId >= 196 && this.eventId <= 199
                  || this.eventId >= 201 && this.eventId <= 210 || this.eventId >= 212 && this.eventId <= 218
                  || this.eventId >= 221 && this.eventId <= 232 || this.eventId >= 2000 && this.eventId <= 2016
                  || this.eventId >= 2019 && this.eventId <= 2020 || this.eventId >= 2024 && this.eventId <= 2025) {
               // Events in the listed ranges chain into a follow-up event. On stage 217 its three
               // values come from row eventId - 50 of script_info_0; on other stages the new array
               // is passed unchanged and holds zeros.
               short[] scriptInfo = new short[3];
               if(this.targetCode == 217) {
                  scriptInfo = this.canvas.readShortArray("/data/script_info_0.txt", 3, this.eventId - 50);
               }

               this.spawnEvent(scriptInfo[0], scriptInfo[1], scriptInfo[2]);
               this.loadBossChat(this.targetCode);
               // Events 60, 75 and 135 turn on showHint when clearCount is at least 1 and the game
               // is not paused.
               if((this.eventId == 60 || this.eventId == 75 || this.eventId == 135) && this.canvas.clearCount >= 1 && !this.canvas.paused) {
                  this.showHint = true;
               }

               // These events set names[0], which drawEventScene shows as the speaker name on
               // qualifying even events.
               if(this.eventId == 202 || this.eventId == 216 || this.eventId == 220 || this.eventId == 228 || this.eventId == 232) {
                  this.gameState.names[0] = "\u6d77\u56e0\u514b";
               }
            } else if(this.eventId != 68 && this.eventId != 86 && this.eventId != 105 && this.eventId != 117 && this.eventId != 129 && this.eventId != 139 && this.eventId != 145 && this.eventId != 159 && this.eventId != 179 && this.eventId != 189 && this.eventId != 233) {
               // Events 200, 211 and 220 switch to their timed versions 201, 212 and 221;
               // updateTimers runs those and then queues 135 again. Any other event outside the
               // terminal list ends here and play resumes.
               if(this.eventId == 200) {
                  this.eventId = 201;
                  // The walker's sprite loading is bracketed by initCrcTable and clearCrcTable.
                  this.canvas.initCrcTable();
                  this.monsterFrames = new Image[3];

                  for(int frameNo = 0; frameNo < 3; ++frameNo) {
                     this.monsterFrames[frameNo] = this.loadSprite("/img/mon/34_" + frameNo + ".png", 0, -1, -1, -1);
                  }

                  this.canvas.clearCrcTable();
                  this.animFrame = 0;
                  this.spawnPos = new int[2];
                  if(this.actors[0].pos[0] < this.mapSize[0]) {
                     this.spawnPos[0] = this.actors[0].pos[0];
                  } else {
                     this.spawnPos[0] = this.actors[0].pos[0] - 20;
                  }

                  this.stepCount = this.spawnPos[0] / 8;
                  this.spawnPos[0] -= this.stepCount * 8;
                  // The walker is placed 24 pixels below the player when the player is above
                  // camera[1] + 288, and 24 pixels above otherwise.
                  if(this.actors[0].pos[1] < this.camera[1] + 288) {
                     this.spawnPos[1] = this.actors[0].pos[1] + 24;
                  } else {
                     this.spawnPos[1] = this.actors[0].pos[1] - 24;
                  }
               } else if(this.eventId == 211) {
                  this.eventId = 212;
                  this.monsterImage = this.canvas.loadImage("/img/mon/33_0");
                  if(this.canvas.clearCount >= 1 && !this.canvas.paused) {
                     this.showHint = true;
                  }

                  this.waitCounter = 0;
               } else if(this.eventId == 220) {
                  this.eventId = 221;
                  // Event 221 turns the player to facing 2 and plays frames -1 to 1, which
                  // updateTimers tracks with blankFrameShown.
                  this.actors[0].facing = 2;
                  this.actors[0].frame = -1;
                  this.actors[0].frameEnd = 1;
                  this.blankFrameShown = false;
               } else {
                  this.clearEventImages();
                  this.endEvent();
                  this.setScreenType(this.playPhase);
               }
            } else {
               // Events 68, 86, 105, 117, 129, 139, 145, 159, 179, 189 and 233 end the script with
               // the overlay on. eventId 9999 makes drawEventScene draw nothing, and state 143
               // resets the stage.
               this.canvas.setOverlayOn();
               this.eventId = 9999;
               this.setDialogState(143, false);
            }

            // Arrow and marker indexes are recomputed for whichever event is now current.
            this.resetEventMarks();
         }

         if(this.dialogState != 143) {
            this.setDialogState(999, true);
         }
      } else if(this.dialogState == 137) {
         this.alertIndex = 22;
         this.canvas.loadTextLines(this.canvas.readTextLine("/data/chat/alert.txt", this.alertIndex, 50), 25, 2, 3);
         this.alertTimer = 0;
         this.setScreenType(138);
         this.setDialogState(999, true);
      } else if(this.dialogState == 139) {
         // Defeat recovery: defeatFlag goes from 0 to 1 but never back, hp is set to 10, the pause
         // is lifted and the stage is rebuilt.
         if(this.gameState.defeatFlag == 0) {
            this.gameState.defeatFlag = 1;
         }

         this.gameState.hp[0] = 10;
         this.canvas.paused = false;
         this.resetStage();
         this.dialogState = 999;
      } else if(this.dialogState == 141) {
         // Quest step: typeIds[0] moves on by one and screen 168 starts with questFlag 0.
         // updateTimers counts questFlag up and queues 142 once it passes 10, and 142 sets
         // questFlag to 99 and returns to play.
         this.gameState.typeIds[0] = (short)(this.gameState.typeIds[0] + 1);
         this.canvas.setOverlayOff();
         this.stopPlayer();
         this.actors[0].action = this.idleAction;
         this.questFlag = 0;
         this.setScreenType(168);
         this.setDialogState(999, true);
      } else if(this.dialogState == 142) {
         this.questFlag = 99;
         this.setScreenType(this.playPhase);
         this.setDialogState(999, true);
      } else if(this.dialogState == 143) {
         // End of an event chain: the event images are freed, the message timers are parked at 99,
         // co-op is left and the event is marked finished. Effect and target ids are cleared on
         // the player and on any saved player before the stage is reset.
         this.monsterFrames = null;
         this.monsterImage = null;
         this.spawnPos = null;
         this.messageTimer = 99;
         this.warningTimer = 99;
         this.itemBarTimer = 99;
         this.messageIds[1] = this.messageIds[0] = -1;
         this.canvas.coop = false;
         this.canvas.eventFinished = true;
         this.actors[0].effectId = -1;
         this.actors[0].targetId = 999;
         if(this.canvas.savedPlayer != null) {
            this.canvas.savedPlayer.effectId = -1;
         }

         this.resetStage();
         this.canvas.stopMusic();
         this.canvas.setOverlayOff();
         this.dialogState = 999;
      } else if(this.dialogState == 145 || this.dialogState == 147) {
         // Both states park the timers, set bossApproachStarted, stop the player and start the
         // script on screen 201. On stage 217, state 145 calls spawnEvent(50, 0, 0) and 147 calls
         // spawnEvent(58, 7, 7); state 147 also restarts the map music and sets mapReady.
         this.messageTimer = 99;
         this.warningTimer = 99;
         this.itemBarTimer = 99;
         this.bossApproachStarted = true;
         this.messageIds[1] = this.messageIds[0] = -1;
         this.stopPlayer();
         this.actors[0].action = this.idleAction;
         this.actors[0].frame = -1;
         this.targetCode = (this.gameState.area + 1) * 100 + this.gameState.mapNo;
         this.startScript();
         if(this.dialogState == 145) {
            if(this.targetCode == 217) {
               this.spawnEvent(50, 0, 0);
            }
         } else if(this.dialogState == 147 && this.targetCode == 217) {
            this.spawnEvent(58, 7, 7);
         }

         this.loadBossChat(this.targetCode);
         this.resetEventMarks();
         if(this.dialogState == 147) {
            this.canvas.playMapMusic();
            this.canvas.mapReady = 99;
         }

         this.setScreenType(201);
         this.dialogState = 999;
      } else if(this.dialogState == 149) {
         // Applies pendingScreen, pendingNext and returnState, where 999 means none. A returnState
         // of 103 stays queued; any other value is replaced by 999 at once.
         if(this.nameTimer == 99) {
            this.clearMessage();
         }

         if(this.pendingScreen != 999) {
            this.setScreenType(this.pendingScreen);
         }

         if(this.pendingNext != 999) {
            this.setNextScreen(this.pendingNext);
         }

         if(this.returnState != 999) {
            this.dialogState = this.returnState;
         }

         if(this.dialogState != 103) {
            this.setDialogState(999, true);
         }
      } else if(this.dialogState == 909) {
         this.closeWorldMenu();
         this.setDialogState(999, true);
      } else if(this.dialogState == 990) {
         this.resumeGame();
         this.setDialogState(999, true);
      } else if(this.dialogState == 993) {
         // Key release: the player stops, and idle or walk resets to idle frame 0, while action
         // 1005 keeps running.
         this.stopPlayer();
         if(this.actors[0].action == this.idleAction || this.actors[0].action == this.walkAction) {
            this.actors[0].action = this.idleAction;
            this.actors[0].frame = 0;
         }

         this.setDialogState(999, true);
      } else if(this.dialogState == 995) {
         // Pause: walk drops to idle, currentMusic ids 1 to 14 and 24 are reset to -1, the music
         // stops, menuState becomes 1000 and selector becomes 0.
         this.stopPlayer();
         if(this.actors[0].action == this.walkAction) {
            this.actors[0].action = this.idleAction;
            this.actors[0].frame = 0;
         }

         if(this.currentMusic >= 1 && this.currentMusic <= 14 || this.currentMusic == 24) {
            this.currentMusic = -1;
         }

         this.canvas.stopMusic();
         this.resetMenu();
         this.canvas.paused = true;
         this.menuState = 1000;
         this.selector = 0;
         this.setDialogState(999, true);
      } else if(this.dialogState == 1000) {
         // Leaving the NPC menu frees its slots and images and returns to play.
         this.menuSlots = null;
         this.clearMessage();
         this.menuImages = null;
         this.setScreenType(this.playPhase);
         this.setDialogState(999, true);
      } else if(this.dialogState == 1001) {
         // Opens the entry at listTop + listOffset as a text window on screen 162.
         this.loadMenuEntry(this.menuSlots[this.listTop + this.listOffset], 1);
         this.menuImage = this.canvas.loadImage("/img/ui_text/14");
         this.setScreenType(162);
         this.setNextScreen(162);
         this.setDialogState(999, true);
      } else if(this.dialogState == 1003) {
         // Backing out of an entry returns to play for a single-item NPC, and to the list on
         // screen 161 otherwise.
         if(this.actors[this.gameState.targetIdx[0]].menuCount == 1) {
            this.menuImage = null;
            this.clearMessage();
            this.setScreenType(this.playPhase);
         } else {
            this.setScreenType(161);
            this.setNextScreen(161);
         }

         this.setDialogState(999, true);
      } else if(this.dialogState == 1005) {
         // Applies setCharacterStat in mode 1 to the highlighted list position.
         this.setCharacterStat(this.listTop + this.listOffset, 1);
         this.setDialogState(999, true);
      } else if(this.dialogState == 1007) {
         // Reloads the NPC menu from scratch and shows it from the top on screen 161.
         this.clearMessage();
         this.menuSlots = null;
         this.menuSlots = new int[this.actors[this.gameState.targetIdx[0]].menuCount];
         this.loadNpcMenu(this.gameState.targetIdx[0] - 1, this.gameState.targetIdx[0], 1);
         this.initMenuSlots(this.actors[this.gameState.targetIdx[0]].menuCount, 2, 0);
         this.listOffset = 0;
         this.listTop = 0;
         this.setScreenType(161);
         this.setNextScreen(161);
         this.setDialogState(999, true);
      } else if(this.dialogState == 1009) {
         this.closeResult();
         this.setDialogState(999, true);
      }

   }

   /**
    * Fire in idle or walk picks one action by priority. A targeted NPC gets quest talk through
    * 117, or else its menu through 123. Standing in the 36 by 36 portal box opens stage select
    * through 129. A drop is picked up through 115 when no monster is targeted, and otherwise the
    * player swings through 111. Keys 1, 3, 7 and 9 queue a skill through 113.
    */
   public void processFireInput(int attacker, int key) {
      if(key == this.canvas.fireKey || key == this.canvas.keyNum5Code) {
         if(this.actors[attacker].action == this.idleAction || this.actors[attacker].action == this.walkAction) {
            if(this.gameState.targetIdx[0] != -1 && this.actors[this.gameState.targetIdx[0]].stats == null) {
               // questChat values -1 and -2 both mean there is no quest talk, so the menu is tried
               // instead; an NPC with neither does nothing.
               if(this.actors[this.gameState.targetIdx[0]].questChat != -1 && this.actors[this.gameState.targetIdx[0]].questChat != -2) {
                  this.setDialogState(117, false);
               } else if(this.actors[this.gameState.targetIdx[0]].menuId != -1) {
                  this.setDialogState(123, false);
               }
            } else if(this.portalPos[0] != -1 && this.portalPos[1] != -1 && this.actors[0].pos[0] >= this.camera[0] + this.portalPos[0] && this.actors[0].pos[0] <= this.camera[0] + this.portalPos[0] + 36 && this.actors[0].pos[1] >= this.camera[1] + this.portalPos[1] && this.actors[0].pos[1] <= this.camera[1] + this.portalPos[1] + 36) {
               // Portal box example: with camera (0,0) and portalPos (100,50) the player must
               // stand at x 100 to 136 and y 50 to 86.
               this.setDialogState(129, false);
            } else if(this.gameState.dropInReach != -1 && this.actors[this.gameState.dropInReach].lifeState == 2) {
               // A drop is collected only when both target slots are empty; with a target the key
               // swings instead.
               if(this.gameState.targetIdx[0] == -1 && this.gameState.targetIdx[1] == -1) {
                  this.setDialogState(115, false);
               } else {
                  this.setDialogState(111, false);
               }
            } else {
               this.setDialogState(111, false);
            }
         } else if(this.actors[attacker].action == 1005 && this.gameState.weaponType == 0 && this.actors[attacker].frame != 2 && this.actors[attacker].frame != 4 && this.actors[attacker].frame != 10) {
            // Combo extension in action 1005 with weaponType 0. Fire during frame 0 or 1 of a
            // 2-frame swing raises frameEnd to 4, and fire at frame 3 of that longer swing raises
            // it to 10. Presses on frames 2, 4 and 10 are ignored.
            if(this.actors[0].frameEnd == 2 && this.actors[0].frame >= 0 && this.actors[0].frame <= 1) {
               this.actors[0].frameEnd = 4;
            } else if(this.actors[0].frameEnd == 4 && this.actors[0].frame == 3) {
               this.actors[0].frameEnd = 10;
            }
         }
      } else if((key == this.canvas.keyNum1Code || key == this.canvas.keyNum3Code || key == this.canvas.keyNum7Code || key == this.canvas.keyNum9Code) && (this.actors[0].action == this.idleAction || this.actors[0].action == this.walkAction)) {
         // The numeric key is kept in lastKey so state 113 can turn it into a skill slot column.
         this.lastKey = key;
         this.setDialogState(113, false);
      }

      // Each of these states stops the player and puts it in idle frame 0 first, so movement does
      // not carry into the new state.
      if(this.dialogState == 117 || this.dialogState == 123 || this.dialogState == 129 || this.dialogState == 111 || this.dialogState == 115 || this.dialogState == 113) {
         this.stopPlayer();
         this.actors[0].action = this.idleAction;
         this.actors[0].frame = 0;
      }

   }

   /**
    * Turns the player toward targetIdx[0], or toward targetIdx[1] when the first is empty, if that
    * actor lies in a box 50 deep and 33 wide on one side; otherwise facing is kept. The boxes are
    * tested left, down, right, up. For example, a target 30 pixels left and 5 below gives facing
    * 0.
    */
   public void updateFacing() {
      if(BaseScreen._isPaused()) {
         return;
      }
      short target = -1;
      if(this.gameState.targetIdx[0] == -1 && this.gameState.targetIdx[1] == -1) {
         return;
      }

      this.playerX = this.actors[0].pos[0];
      this.playerY = this.actors[0].pos[1];
      if(this.gameState.targetIdx[0] != -1) {
         target = this.gameState.targetIdx[0];
      } else if(this.gameState.targetIdx[1] != -1) {
         target = this.gameState.targetIdx[1];
      }

      if(target != -1) {
         this.tmpX = this.actors[target].pos[0];
         this.tmpY = this.actors[target].pos[1];
         if(this.tmpX >= this.playerX - 50 && this.tmpX <= this.playerX && this.tmpY >= this.playerY - 16 && this.tmpY <= this.playerY + 16) {
            this.actors[0].facing = 0;
         } else if(this.tmpX >= this.playerX - 16 && this.tmpX <= this.playerX + 16 && this.tmpY >= this.playerY && this.tmpY <= this.playerY + 50) {
            this.actors[0].facing = 1;
         } else if(this.tmpX >= this.playerX && this.tmpX <= this.playerX + 50 && this.tmpY >= this.playerY - 16 && this.tmpY <= this.playerY + 16) {
            this.actors[0].facing = 2;
         } else if(this.tmpX >= this.playerX - 16 && this.tmpX <= this.playerX + 16 && this.tmpY >= this.playerY - 50 && this.tmpY <= this.playerY) {
            this.actors[0].facing = 3;
         }
      }
   }

   /**
    * Finds the player's target and a nearby drop. Reach is 72 for a co-op guest, 16 when facing 0
    * and 32 for other facings, and the box extends that far in the facing direction and 16 pixels
    * to either side. The first living, visible actor in the box becomes targetIdx[0], or -1 if
    * there is none.
    */
   public void findTargetsInReach() {
      int range;
      if(this.canvas.coop && this.canvas.coopRole == 1) {
         range = 72;
      } else if(this.actors[0].facing == 0) {
         range = 16;
      } else {
         range = 32;
      }

      this.playerX = this.actors[0].pos[0];
      this.playerY = this.actors[0].pos[1];
      if(this.gameState.targetIdx[0] != -1 && this.actors[this.gameState.targetIdx[0]].stats == null) {
         this.gameState.targetIdx[0] = -1;
      }

      // dropInReach is rebuilt on every call. The scan stops once both a target and a drop are
      // found; otherwise the last drop within 16 pixels in scan order is kept.
      this.gameState.dropInReach = -1;
      int found = -1;

      for(int idx = 1; idx < this.gameState.actorCounts[1] + 1; ++idx) {
         this.tmpX = this.actors[idx].pos[0];
         this.tmpY = this.actors[idx].pos[1];
         if(this.actors[idx].lifeState == 0 && this.actors[idx].visible && found == -1) {
            // For left and right facings half the monster width is allowed, so a wide monster
            // counts once its edge enters the box. For example, with facing 0, range 16, player x
            // 100 and width 40, a monster at x 70 fails on its centre, but 70 + 20 = 90 reaches
            // 84, so it is found.
            this.targetCode = this.gameState.monsterData[this.actors[idx].kindId][8] / 2;
            if(this.actors[0].facing == 0 && (this.tmpX >= this.playerX - range || this.tmpX + this.targetCode >= this.playerX - range)
                  && (this.tmpX <= this.playerX || this.tmpX + this.targetCode <= this.playerX) && this.tmpY >= this.playerY - 16
                  && this.tmpY <= this.playerY + 16) {
               found = idx;
            } else if(this.actors[0].facing == 1 && this.tmpX >= this.playerX - 16 && this.tmpX <= this.playerX + 16
                  && this.tmpY >= this.playerY && this.tmpY <= this.playerY + range) {
               found = idx;
            } else if(this.actors[0].facing == 2 && (this.tmpX >= this.playerX || this.tmpX - this.targetCode >= this.playerX)
                  && (this.tmpX <= this.playerX + range || this.tmpX - this.targetCode <= this.playerX + range) && this.tmpY >= this.playerY - 16
                  && this.tmpY <= this.playerY + 16) {
               found = idx;
            } else if(this.actors[0].facing == 3 && this.tmpX >= this.playerX - 16 && this.tmpX <= this.playerX + 16
                  && this.tmpY >= this.playerY - range && this.tmpY <= this.playerY) {
               found = idx;
            }
         } else if(this.actors[idx].lifeState == 2 && this.tmpX >= this.playerX - 16 && this.tmpX <= this.playerX + 16
               && this.tmpY >= this.playerY - 16 && this.tmpY <= this.playerY + 16) {
            this.gameState.dropInReach = idx;
         }

         if(found != -1 && this.gameState.dropInReach != -1) {
            break;
         }
      }

      this.gameState.targetIdx[0] = (short)found;
   }

   /**
    * A walking monster moves only on odd frames, one step in its facing: 3 up, 0 left, 1 down and
    * 2 right. When canMove fails, the actor is reset.
    */
   public void updateEnemyWalk(int actorIdx) {
      if(this.actors[actorIdx].action == this.walkAction) {
         this.canStep = this.canMove(actorIdx);
         if(this.canStep) {
            if(this.actors[actorIdx].frame % 2 == 1) {
               if(this.actors[actorIdx].facing == 3) {
                  this.stepUp(actorIdx, -1, false);
               } else if(this.actors[actorIdx].facing == 0) {
                  this.stepLeft(actorIdx, -1, false);
               } else if(this.actors[actorIdx].facing == 1) {
                  this.stepDown(actorIdx, -1, false, false);
               } else if(this.actors[actorIdx].facing == 2) {
                  this.stepRight(actorIdx, -1, false, false);
               }
            }
         } else {
            this.resetActor(actorIdx);
         }
      }

   }

   /**
    * Ends action 1005 once frame reaches frameEnd, in play or on screen 202; setPlayerAction then
    * sets action 1001 at frame 0 and replays a buffered direction.
    */
   public void finishAttackIfDone() {
      if((this.screenType == this.playPhase || this.screenType == 202) && this.actors[0].action == 1005 && this.actors[0].frame == this.actors[0].frameEnd) {
         this.setPlayerAction((short)1001, (short)0);
      }
   }

   /**
    * Returns 1 for facing 2, for facing 1 with mode 0 and for facing 3 with mode 1. Facing 0,
    * facing 1 with mode 1, facing 3 with mode 0 and any other combination return 0.
    */
   public int getFacingSide(int actorIdx) {
      int side = 0;
      if(this.actors[actorIdx].facing != 0 && (this.actors[actorIdx].facing != 1 || this.actors[actorIdx].mode != 1)
            && (this.actors[actorIdx].facing != 3 || this.actors[actorIdx].mode != 0)) {
         if(this.actors[actorIdx].facing == 2 || this.actors[actorIdx].facing == 1 && this.actors[actorIdx].mode == 0
               || this.actors[actorIdx].facing == 3 && this.actors[actorIdx].mode == 1) {
            side = 1;
         }
      } else {
         side = 0;
      }

      return side;
   }

   /**
    * Monster AI runs only while the player actor is lifeState 0. The loop index is zero-based but works
    * on actor idx + 1, because actor 0 is the player. targetCode is reused here as a 16-pixel half
    * width for the player in the side tests.
    */
   public void updateMonsterAi() {
      if(this.actors[0].lifeState == 0) {
         int nearCount = 0;
         this.playerX = this.actors[0].pos[0];
         this.playerY = this.actors[0].pos[1];
         this.targetCode = 16;
         this.engaged = false;

         // nearCount is checked before it is raised, so at most four monsters within reach get the
         // full AI per frame; further ones fall to the branch that clears hitDelay.
         for(int idx = 0; idx < this.gameState.actorCounts[1]; ++idx) {
            this.inRange = false;
            if(this.actors[0].lifeState != 0) {
               this.actors[idx].action = this.idleAction;
               this.actors[idx].frame = 0;
            } else if(this.canvas.coop && (!this.canvas.coop || this.canvas.coopRole != 0)) {
               // The condition above amounts to co-op with a non-zero role. A guest drives
               // monsters by distance: a monster up to 90 pixels right, 70 left and 50 up or down
               // of the player switches from walk or idle to action 1005 with frameEnd 7. Once it
               // is outside that box, a monster in 1005 returns to walk with frameEnd 5.
               if(this.canvas.coop && this.canvas.coopRole == 1) {
                  this.tmpFY = this.actors[idx + 1].pos[0];
                  this.tmpTY = this.actors[idx + 1].pos[1];
                  if(this.actors[idx + 1].lifeState == 0 && this.playerX >= this.tmpFY - 90 && this.playerX <= this.tmpFY + 70
                        && this.playerY >= this.tmpTY - 50 && this.playerY <= this.tmpTY + 50) {
                     if(this.actors[idx + 1].action == this.walkAction || this.actors[idx + 1].action == this.idleAction) {
                        this.actors[idx + 1].action = 1005;
                        this.actors[idx + 1].frame = -1;
                        this.actors[idx + 1].frameEnd = 7;
                     }
                  } else if(this.actors[idx + 1].lifeState == 0 && this.actors[idx + 1].action == 1005) {
                     this.actors[idx + 1].action = this.walkAction;
                     this.actors[idx + 1].frame = -1;
                     this.actors[idx + 1].frameEnd = 5;
                  }

                  // This fires state 145 once actor 1 comes within screen width plus 72. State 145
                  // sets bossApproachStarted, which keeps this from firing again.
                  if(this.canvas.coop && !this.bossApproachStarted && this.actors[1].pos[0] - 72 < this.canvas.screenWidth) {
                     this.setDialogState(145, false);
                  }
               }
            } else if(this.actors[idx + 1].lifeState == 0 && this.actors[idx + 1].visible && this.actors[idx + 1].targetId == 999
                  && this.actors[idx + 1].stats != null && nearCount <= 3) {
               this.tmpFY = this.actors[idx + 1].pos[0];
               this.tmpTY = this.actors[idx + 1].pos[1];
               // The hit type in monsterData[kind][5] picks the hitRanges pair.
               this.tmpX = this.gameState.monsterData[this.actors[idx + 1].kindId][5];
               short reach = this.hitRanges[this.tmpX * 2];
               int sideRange;
               if(this.tmpX == 0) {
                  sideRange = this.gameState.monsterData[this.actors[idx + 1].kindId][8] / 2;
               } else {
                  sideRange = this.hitRanges[this.tmpX * 2 + 1];
               }

               int lineRange;
               if(this.tmpX == 0) {
                  lineRange = this.hitRanges[4];
               } else {
                  lineRange = sideRange;
               }

               // Inside the reach square the player is tested against four lines. Above and below
               // the monster the line is 16 pixels to either side and lineRange deep; left and
               // right it is 16 pixels up or down and sideRange out, widened by the player's
               // 16-pixel half width. For example, a type 1 monster at (100,100) with the player
               // at (110,60) is within reach 80 and on the upper line, since 60 is not below 100 -
               // 56.
               if(this.playerX >= this.tmpFY - reach && this.playerX <= this.tmpFY + reach && this.playerY >= this.tmpTY - reach
                     && this.playerY <= this.tmpTY + reach) {
                  ++nearCount;
                  if(this.playerX >= this.tmpFY - 16 && this.playerX <= this.tmpFY + 16 && this.playerY >= this.tmpTY - lineRange
                        && this.playerY <= this.tmpTY) {
                     this.inRange = true;
                  } else if(this.playerX >= this.tmpFY - 16 && this.playerX <= this.tmpFY + 16 && this.playerY >= this.tmpTY
                        && this.playerY <= this.tmpTY + lineRange) {
                     this.inRange = true;
                  } else if(this.playerY >= this.tmpTY - 16 && this.playerY <= this.tmpTY + 16
                        && this.playerX + this.targetCode >= this.tmpFY - sideRange && this.playerX <= this.tmpFY) {
                     this.inRange = true;
                  } else if(this.playerY >= this.tmpTY - 16 && this.playerY <= this.tmpTY + 16 && this.playerX >= this.tmpFY
                        && this.playerX - this.targetCode <= this.tmpFY + sideRange) {
                     this.inRange = true;
                  }

                  this.facingToPlayer = this.getDirection(this.playerX, this.tmpFY, this.playerY, this.tmpTY, idx);
                  // In range, the monster faces the player, sets engaged and starts action 1005.
                  // Out of range, it walks toward the player and gives up targetIdx[1] if it held
                  // it.
                  if(this.inRange) {
                     this.actors[idx + 1].mode = 0;
                     this.actors[idx + 1].facing = this.facingToPlayer;
                     this.engaged = true;
                     this.engageMonster(idx + 1);
                  } else {
                     this.moveActorTo(this.facingToPlayer, idx + 1);
                     this.setMonsterAction(this.facingToPlayer, idx + 1);
                     if(this.gameState.targetIdx[1] == idx + 1) {
                        this.gameState.targetIdx[1] = -1;
                     }
                  }
               } else if(this.actors[idx + 1].hitDelay > 0) {
                  // Beyond reach, a monster with hitDelay keeps chasing while the delay counts
                  // down by one per frame. engageMonster and applyAreaDamage set it to 30, so an
                  // engaged or hit monster chases for up to 30 frames after the player leaves its
                  // reach.
                  this.facingToPlayer = this.getDirection(this.playerX, this.tmpFY, this.playerY, this.tmpTY, idx);
                  this.moveActorTo(this.facingToPlayer, idx + 1);
                  this.setMonsterAction(this.facingToPlayer, idx + 1);
                  if(this.actors[idx + 1].hitDelay > 0) {
                     this.actors[idx + 1].hitDelay--;
                  }
               } else {
                  // Beyond reach with no delay left, the monster stops action 1005 and releases
                  // targetIdx[1].
                  this.disengageMonster(idx + 1);
               }

               // Host-side copy of the co-op trigger for state 145, using 12 pixels where the
               // guest branch uses 72.
               if(this.canvas.coop && !this.bossApproachStarted && this.actors[1].pos[0] - 12 < this.canvas.screenWidth) {
                  this.setDialogState(145, false);
               }
            } else if(this.actors[idx + 1].hitDelay > 0) {
               // Monsters that are not alive, not visible, without stats, whose targetId is not
               // 999, or past the four-monster limit lose any hitDelay.
               this.actors[idx + 1].hitDelay = 0;
            }
         }

      }
   }

   /**
    * Picks a facing from the larger axis of the offset between the two points, and ties go to the
    * horizontal. Called with the player as from and a monster as to, it gives the facing that
    * points from the monster back at the player under updateEnemyWalk's mapping: 0 left, 1 down, 2
    * right, 3 up. For example, player (10,10) and monster (40,20) give dx 30 against dy 10 with
    * the player on the left, so 0.
    */
   public short getDirection(int fromX, int toX, int fromY, int toY, int actorIdx) {
      int direction = 0;
      if(fromX <= toX && fromY <= toY) {
         if(toX - fromX >= toY - fromY) {
            direction = 0;
         } else {
            direction = 3;
         }
      } else if(fromX <= toX && fromY > toY) {
         if(toX - fromX >= fromY - toY) {
            direction = 0;
         } else {
            direction = 1;
         }
      } else if(fromX > toX && fromY <= toY) {
         if(fromX - toX >= toY - fromY) {
            direction = 2;
         } else {
            direction = 3;
         }
      } else if(fromX > toX && fromY > toY) {
         if(fromX - toX >= fromY - toY) {
            direction = 2;
         } else {
            direction = 1;
         }
      }

      return (short)direction;
   }

   public void placeholder(boolean isActive) {
   }

   /**
    * Damages monsters around the player. Type 0 hits a box 50 deep in the facing direction and 50
    * to either side, and type 1 hits a box extending one screen width and one screen height on
    * each side of the player. When superCharged is true, no damage is dealt.
    */
   public void applyAreaDamage(int actorType, int damagePercent, boolean superCharged) {
      int depth = 50;
      int width = 50;
      short centerX = this.actors[0].pos[0];
      short centerY = this.actors[0].pos[1];
      if(actorType == 0) {
         for(int idx = 1; idx < this.gameState.actorCounts[1] + 1; ++idx) {
            boolean hit = false;
            if(this.actors[idx].visible && this.actors[idx].lifeState == 0 && this.actors[idx].stats != null) {
               short x = this.actors[idx].pos[0];
               short y = this.actors[idx].pos[1];
               if(this.actors[0].facing == 0 && x >= centerX - depth && x <= centerX && y >= centerY - width && y <= centerY + width) {
                  hit = true;
               } else if(this.actors[0].facing == 1 && x >= centerX - width && x <= centerX + width && y >= centerY && y <= centerY + depth) {
                  hit = true;
               } else if(this.actors[0].facing == 2 && x >= centerX && x <= centerX + depth && y >= centerY - width && y <= centerY + width) {
                  hit = true;
               } else if(this.actors[0].facing == 3 && x >= centerX - width && x <= centerX + width && y >= centerY - depth && y <= centerY) {
                  hit = true;
               }

               if(hit && !superCharged) {
                  // Damage is damagePercent of the player's stats[0] + stats[6], minus the
                  // monster's stats[2], plus its offset, with a floor of 1. For example, 40 + 10 -
                  // 20 + 0 = 30 at 150 percent gives 45.
                  this.tmpFY = this.gameState.stats[0] + this.gameState.stats[6] - this.actors[idx].stats[2] + this.actors[idx].offset;
                  int damage = damagePercent * this.tmpFY / 100;
                  if(damage <= 0) {
                     damage = 1;
                  }

                  this.damageActor(idx, damage);
                  // damageActor runs first in both cases. A surviving monster loses the damage
                  // from stats[3] and gets hitDelay 30, so it keeps chasing; otherwise killActor
                  // is called.
                  if(this.actors[idx].stats[3] - damage > 0) {
                     this.actors[idx].stats[3] = this.actors[idx].stats[3] - damage;
                     this.actors[idx].hitDelay = 30;
                  } else {
                     this.killActor(idx);
                  }
               }
            }
         }
      } else if(actorType == 1) {
         short areaHeight = (short)this.canvas.screenHeight;
         short areaWidth = (short)this.canvas.screenWidth;

         for(int idx = 1; idx < this.gameState.actorCounts[1] + 1; ++idx) {
            boolean hit = false;
            if(this.actors[idx].visible && this.actors[idx].lifeState == 0 && this.actors[idx].stats != null) {
               short x = this.actors[idx].pos[0];
               short y = this.actors[idx].pos[1];
               if(x >= centerX - areaWidth && x <= centerX + areaWidth && y >= centerY - areaHeight && y <= centerY + areaHeight) {
                  hit = true;
               }

               if(hit && !superCharged) {
                  this.tmpFY = this.gameState.stats[0] + this.gameState.stats[6] - this.actors[idx].stats[2] + this.actors[idx].offset;
                  // Same formula as type 0, but the result is cast to short before the floor of 1
                  // is applied.
                  short damage = (short)(damagePercent * this.tmpFY / 100);
                  if(damage <= 0) {
                     damage = 1;
                  }

                  this.damageActor(idx, damage);
                  if(this.actors[idx].stats[3] - damage > 0) {
                     this.actors[idx].stats[3] = this.actors[idx].stats[3] - damage;
                     this.actors[idx].hitDelay = 30;
                  } else {
                     this.killActor(idx);
                  }
               }
            }
         }
      }

   }

   /**
    * Damage from actor 1 to the player. Half of actor 1's stats[1] is reduced by 80 percent of the
    * player's stats[2] + stats[8]. A result of 0 or less is replaced by 30 percent of stats[1],
    * and a positive one has that 30 percent added. For stats[1] 200 and defence 50: 100 - 40 = 60,
    * plus 60, gives 120; with defence 150 the base drops below 0 and damage is 60.
    */
   public void applyBossDamage() {
      int percent = 100;
      int base = 50 * this.actors[1].stats[1] / 100;
      this.tmpX = base - (this.gameState.stats[2] + this.gameState.stats[8]) * 80 / 100;
      if(this.tmpX <= 0) {
         this.tmpX = 30 * this.actors[1].stats[1] / 100;
      } else {
         this.tmpX += 30 * this.actors[1].stats[1] / 100;
      }

      int damage = percent * this.tmpX / 100;
      if(damage <= 0) {
         damage = 1;
      }

      this.damageActor(0, damage);
      // hp drops only when canvas.godMode is false, but a killing hit always sets it to 0.
      if(this.gameState.hp[0] - damage > 0) {
         if(!this.canvas.godMode) {
            this.gameState.hp[0] = this.gameState.hp[0] - damage;
         }
      } else {
         this.gameState.hp[0] = 0;
         // On a killing hit, actor 1 also returns to idle frame 0.
         this.killPlayer(0);
         this.actors[1].action = this.idleAction;
         this.actors[1].frame = 0;
      }

   }

   /**
    * While areaActive is set, stepping into the square at camera plus areaDX and areaDY, areaRange
    * pixels on a side, calls goToMenu with the result of armAreaTrigger. The trigger then stays
    * off until areaActive is set again.
    */
   public void handleAreaTrigger() {
      if(this.areaActive) {
         this.tmpX = this.camera[0] + this.areaDX;
         this.tmpY = this.camera[1] + this.areaDY;
         this.playerX = this.areaSize;
         this.playerY = this.areaRange;
         if(this.actors[0].pos[0] >= this.tmpX && this.actors[0].pos[0] <= this.tmpX + this.playerY && this.actors[0].pos[1] >= this.tmpY && this.actors[0].pos[1] <= this.tmpY + this.playerY) {
            this.goToMenu(this.armAreaTrigger());
            this.areaActive = false;
         }
      }

   }

   /**
    * Stepping into the 20 by 20 exit box at camera plus exitArea, while no state is pending, sets
    * portalEntered and starts the 900 and 901 portal sequence in updateState.
    */
   public void checkPortalEntry() {
      if(this.exitArea[0] != -1 && this.dialogState == 999 && this.actors[0].pos[0] >= this.camera[0] + this.exitArea[0] && this.actors[0].pos[0] <= this.camera[0] + this.exitArea[0] + 20 && this.actors[0].pos[1] >= this.camera[1] + this.exitArea[1] && this.actors[0].pos[1] <= this.camera[1] + this.exitArea[1] + 20) {
         this.gameState.portalEntered = true;
         this.setDialogState(900, false);
      }

   }

   /**
    * For weaponType 0, frames 1, 3 and 6 return 0 and frames 2, 4 and 7 return 1; other frames and
    * weapon types return -1. drawSprites uses the result to pick the marker drawn over the target.
    */
   public int getAttackKind() {
      int attackKind = -1;
      if(this.gameState.weaponType == 0 && (this.actors[0].frame == 1 || this.actors[0].frame == 3 || this.actors[0].frame == 6)) {
         attackKind = 0;
      } else if(this.gameState.weaponType == 0 && (this.actors[0].frame == 2 || this.actors[0].frame == 4 || this.actors[0].frame == 7)) {
         attackKind = 1;
      }

      return attackKind;
   }

   /**
    * Called after finishAttackIfDone on each unpaused play frame once actorCounts is loaded; empty
    * in this class.
    */
   public void onIdle() {
   }

   /**
    * Advances the per-frame counters, and does nothing on frames where BaseScreen._isIdleTick() is
    * true. Timed events come first: 201 runs animFrame up to stepCount, 212 counts waitCounter to
    * 10, 221 plays the player's frames and 2022 runs chatPos up to chatMax. Each then queues 135,
    * except 2022, which queues 147.
    */
   public void updateTimers() {
      if(BaseScreen._isIdleTick()) {
         return;
      }
      if(this.screenType == 201) {
         if(this.eventId == 201) {
            if(this.animFrame < this.stepCount) {
               ++this.animFrame;
            } else {
               this.setDialogState(135, false);
            }
         } else if(this.eventId == 212) {
            if(this.waitCounter < 10) {
               ++this.waitCounter;
            } else {
               this.setDialogState(135, false);
            }
         } else if(this.eventId == 221) {
            // Event 221 with frameEnd 1: frames go -1, 0, 1, then one frame at -1, then back to 0
            // as state 135 is queued.
            if(this.actors[0].frame < this.actors[0].frameEnd) {
               ++this.actors[0].frame;
            } else if(!this.blankFrameShown) {
               this.actors[0].frame = -1;
               this.blankFrameShown = true;
            } else {
               this.actors[0].frame = 0;
               this.setDialogState(135, false);
            }
         } else if(this.eventId == 2022) {
            if(this.chatPos < this.chatMax) {
               ++this.chatPos;
            } else {
               this.setDialogState(147, false);
            }
         }
      }

      // alertTimer counts to 20 and then parks at 99. On that tick, if no state is pending,
      // screens 139, 9, 138, 135 and the footer sub screen 500 close as if confirmed.
      if(!this.canvas.paused) {
         if(this.alertTimer < 20) {
            ++this.alertTimer;
         } else {
            this.alertTimer = 99;
            if(this.dialogState == 999) {
               if(this.screenType == 7 || this.screenType == 162) {
                  if(this.subScreen == 500) {
                     this.setDialogState(127, false);
                  }
               } else if(this.screenType == 139) {
                  this.setDialogState(905, false);
               } else if(this.screenType == 9) {
                  this.setDialogState(149, false);
               } else if(this.screenType == 138) {
                  this.gameState.clearFlag = true;
                  this.canvas.setOverlayOn();
                  this.setDialogState(139, false);
               } else if(this.screenType == 135) {
                  this.setDialogState(121, false);
               }
            }
         }
      }

      if(!this.canvas.paused && (this.screenType == this.playPhase || this.screenType == 202)) {
         // messageTimer counts 0 to 20, then parks at 99 and clears the counts. drawPickupMessage
         // shows the bar while the timer is below 16.
         if(this.messageTimer < 20) {
            ++this.messageTimer;
         } else if(this.messageTimer == 20) {
            this.messageTimer = 99;
            this.messageIds[1] = this.messageIds[0] = -1;
         }

         // itemBarTimer, animTick and nameTimer count only in play or on screen 202. Once
         // nameTimer is parked at 99, clearMessage runs on every counted tick.
         if(this.itemBarTimer < 20) {
            ++this.itemBarTimer;
         } else {
            this.itemBarTimer = 99;
         }

         if(this.animTick < 5) {
            ++this.animTick;
         } else {
            this.animTick = 0;
         }

         if(this.nameTimer < 20) {
            ++this.nameTimer;
         } else {
            this.nameTimer = 99;
            this.clearMessage();
         }
      }

      // Screen 168 lasts while questFlag counts from 0 past 10, and then it queues 142.
      if(!this.canvas.paused && this.screenType == 168) {
         if(this.questFlag <= 10) {
            ++this.questFlag;
         } else {
            this.setDialogState(142, false);
         }
      }

   }

   /**
    * Sets the player's action and frame, then replays at most one buffered direction in the order
    * up, left, down, right, using codes -1, -3, -2 and -4, and clears all four flags.
    */
   public void setPlayerAction(short action, short frame) {
      this.actors[0].action = action;
      this.actors[0].frame = frame;
      if(this.attackKeys[0]) {
         this.applyDirectionKey(0, -1);
      } else if(this.attackKeys[1]) {
         this.applyDirectionKey(0, -3);
      } else if(this.attackKeys[2]) {
         this.applyDirectionKey(0, -2);
      } else if(this.attackKeys[3]) {
         this.applyDirectionKey(0, -4);
      }

      for(int i = 0; i < 4; ++i) {
         this.attackKeys[i] = false;
      }

   }

   /**
    * Idle monsters wait while delayCount[0] counts up to delayCount[1] and then start a move; this
    * is skipped for a co-op guest. frameEnd is (monsterData[kind][0] + 1) * 2 - 1, so a value of 3
    * gives 7, and applyDirectionKey receives 50 plus twice randomInt(4).
    */
   public void tickMonsterCooldowns(int unused) {
      for(int idx = 1; idx < this.gameState.actorCounts[0] + 1; ++idx) {
         if(this.actors[idx].action == this.idleAction && this.actors[idx].lifeState == 0 && this.actors[idx].targetId == 999 && this.actors[idx].stats != null && (!this.canvas.coop || this.canvas.coopRole != 1)) {
            if(this.actors[idx].delayCount[0] < this.actors[idx].delayCount[1]) {
               this.actors[idx].delayCount[0]++;
            } else {
               this.actors[idx].frame = -1;
               this.actors[idx].frameEnd = (short)((this.gameState.monsterData[this.actors[idx].kindId][0] + 1) * 2 - 1);
               this.applyDirectionKey(idx, 50 + this.canvas.randomInt(4) * 2);
            }
         }
      }

   }

   /**
    * Starts walking in the given direction with the same frameEnd formula as tickMonsterCooldowns
    * and sets longFlag.
    */
   public void setMonsterAction(int direction, int actorIdx) {
      this.actors[actorIdx].facing = (short)direction;
      this.actors[actorIdx].frameEnd = (short)((this.gameState.monsterData[this.actors[actorIdx].kindId][0] + 1) * 2 - 1);
      this.actors[actorIdx].action = this.walkAction;
      this.actors[actorIdx].longFlag = true;
   }

   /**
    * Switches an idle or walking monster to action 1005 with frameEnd from monsterData[kind][1],
    * so 2 gives 5, and sets hitDelay to 30 if it was 0. The first engaged monster claims
    * targetIdx[1] and holds it until it disengages or leaves range.
    */
   public void engageMonster(int actorIdx) {
      if(this.actors[actorIdx].action == this.idleAction || this.actors[actorIdx].action == this.walkAction) {
         this.actors[actorIdx].action = 1005;
         this.actors[actorIdx].frame = -1;
         this.actors[actorIdx].frameEnd = (short)((this.gameState.monsterData[this.actors[actorIdx].kindId][1] + 1) * 2 - 1);
         if(this.actors[actorIdx].hitDelay == 0) {
            this.actors[actorIdx].hitDelay = 30;
         }
      }

      if(this.gameState.targetIdx[1] == -1) {
         this.gameState.targetIdx[1] = (short)actorIdx;
      }

   }

   /**
    * Releases targetIdx[1] if this monster holds it, resets the monster if it was in action 1005
    * and clears hitDelay.
    */
   public void disengageMonster(int actorIdx) {
      if(this.gameState.targetIdx[1] == actorIdx) {
         this.gameState.targetIdx[1] = -1;
      }

      if(this.actors[actorIdx].action == 1005) {
         this.resetActor(actorIdx);
      }

      this.actors[actorIdx].hitDelay = 0;
   }

   public void hookBeforeDraw() {
   }

   /**
    * Drops cached cell images at indexes 245 to 262, 274 to 296, 298 to 300, 302 to 304, 306 to
    * 311, 313, 317 and 377 to 384, plus 269 to 273 for weaponType 0 or 2, and then asks for
    * garbage collection.
    */
   public void unloadImages() {
      for(int i = 295; i < 297; ++i) {
         this.canvas.cellImages[i] = null;
      }

      for(int i = 298; i < 301; ++i) {
         this.canvas.cellImages[i] = null;
      }

      for(int i = 302; i < 305; ++i) {
         this.canvas.cellImages[i] = null;
      }

      for(int i = 306; i < 312; ++i) {
         this.canvas.cellImages[i] = null;
      }

      for(int i = 245; i < 261; ++i) {
         this.canvas.cellImages[i] = null;
      }

      for(int i = 281; i < 295; ++i) {
         this.canvas.cellImages[i] = null;
      }

      for(int i = 261; i < 263; ++i) {
         this.canvas.cellImages[i] = null;
      }

      if(this.gameState.weaponType == 0 || this.gameState.weaponType == 2) {
         for(int i = 269; i < 274; ++i) {
            this.canvas.cellImages[i] = null;
         }
      }

      for(int i = 274; i < 281; ++i) {
         this.canvas.cellImages[i] = null;
      }

      for(int i = 377; i < 385; ++i) {
         this.canvas.cellImages[i] = null;
      }

      this.canvas.cellImages[313] = null;
      this.canvas.cellImages[317] = null;
      System.gc();
   }

   /**
    * Slots 0 to 9 are the y digit images and slots 10 to 19 the r digits; slot 20 holds r_10.
    * drawNumber picks the set with an imageBase of 0 or 10.
    */
   public void loadNumberImages() {
      this.numberImages = new Image[21];

      int i;
      for(i = 0; i < 10; ++i) {
         this.numberImages[i] = this.canvas.loadImage("/img/no/y_" + i);
      }

      for(i = 10; i < 20; ++i) {
         this.numberImages[i] = this.canvas.loadImage("/img/no/r_" + (i - 10));
      }

      // drawDamageNumbers draws index 20 for player popups of 0 or less.
      this.numberImages[20] = this.canvas.loadImage("/img/no/r_10");
   }

   public void releaseNumberImages() {
      this.numberImages = null;
   }

   /**
    * Event 50 sets the arrow to index 0, and events 54 and 56 set it to 3; for any other event
    * both arrow and marker stay at -1.
    */
   public void resetEventMarks() {
      this.arrowIndex = -1;
      this.markerIndex = -1;
      if(this.eventId == 50) {
         this.arrowIndex = 0;
      } else if(this.eventId == 54 || this.eventId == 56) {
         this.arrowIndex = 3;
      }

   }

   /**
    * Resets monsters 1 to actorCounts[0].
    */
   public void resetMonsterStates() {
      for(int i = 1; i < this.gameState.actorCounts[0] + 1; ++i) {
         this.resetActor(i);
      }

   }

   /**
    * Draws actors in drawOrder, the player included. Living actors, actors in lifeState 1 while
    * timer is below 99, and drops in lifeState 2 are drawn. It also sets each monster's visible
    * flag, which targeting, AI and area damage read.
    */
   public void drawSprites() {
      for(int order = 0; order < this.gameState.actorCounts[1] + 1; ++order) {
         this.currentActor = this.drawOrder[order];
         if(this.actors[this.currentActor].lifeState == 0 || this.actors[this.currentActor].lifeState == 1 && this.actors[this.currentActor].timer < 99 || this.actors[this.currentActor].lifeState == 2) {
            if(this.currentActor == 0) {
               this.drawShadow(this.actors[0].pos[0], this.actors[0].pos[1] + 3);
               // With shadowLevel 4 or less, the player's layers 0 and 1 are drawn before and
               // after the body.
               if(this.shadowLevel <= 4) {
                  this.drawPlayerLayer(0);
               }

               // Action 1005 uses drawAttackingPlayer. Idle alternates poses by animTick, except
               // that events 2022 to 2029 draw only the drawSprite pose for 2022 and nothing for
               // the rest, and event 221 leaves the player to drawEventScene. A player in
               // lifeState 1 blinks and is drawn only when timer / 2 is 1 or 3, that is timers 2,
               // 3, 6 and 7.
               if(this.actors[0].action != this.idleAction && this.actors[0].action != this.walkAction) {
                  this.drawAttackingPlayer();
               } else if(this.actors[0].action == this.idleAction) {
                  if(this.actors[0].lifeState == 0) {
                     if(this.eventId >= 2022 && this.eventId <= 2029) {
                        if(this.eventId == 2022) {
                           this.drawSprite();
                        }
                     } else if(this.eventId != 221) {
                        if(this.animTick / 3 == 0) {
                           this.drawPlayerIdle();
                        } else {
                           this.drawSprite();
                        }
                     }
                  } else if(this.actors[0].lifeState == 1 && (this.actors[0].timer / 2 == 1 || this.actors[0].timer / 2 == 3)) {
                     this.drawSprite();
                  }
               } else if(this.actors[0].lifeState == 0) {
                  this.drawSprite();
               } else if(this.actors[0].lifeState == 1 && (this.actors[0].timer / 2 == 1 || this.actors[0].timer / 2 == 3)) {
                  this.drawSprite();
               }

               if(this.shadowLevel <= 4) {
                  this.drawPlayerLayer(1);
               }

               // While the engaging monster is in action 1005, its frame decides when sound 90 and
               // the impact effect appear over the player. Type groups are typeIds / 6: the first
               // list hits on frames 6 and 7, the second on 3 and 4, the third on 2 and 3. For
               // example, type 30 is group 5, so its effect starts on frame 6.
               if(this.gameState.targetIdx[1] != -1 && this.actors[this.gameState.targetIdx[1]].action == 1005) {
                  int group = this.gameState.typeIds[this.actors[this.gameState.targetIdx[1]].kindId] / 6;
                  short type = this.gameState.typeIds[this.actors[this.gameState.targetIdx[1]].kindId];
                  if(type < 162 && (group == 0 || group == 1 || group == 4 || group == 5 || group == 6 || group == 8 || group == 9
                        || group == 11 || group == 14 || group == 16 || group == 18 || group == 20 || group == 21 || group == 24
                        || group == 15) || type == 163 || type == 164 || type == 166 || type == 167 || type == 169 || type == 171
                        || type == 173 || type >= 175 && type <= 184 || type >= 192 && type <= 193 || type == 200 || type == 209
                        || type >= 213 && type <= 231 || type >= 241 && type <= 255 || type >= 261 && type <= 271
                        || type >= 277 && type <= 278) {
                     if(this.actors[this.gameState.targetIdx[1]].frame == 6) {
                        this.playSound(90, false);
                        this.drawAttackEffect(0);
                     } else if(this.actors[this.gameState.targetIdx[1]].frame == 7) {
                        this.drawAttackEffect(1);
                     }
                  } else if(type < 162 && (group == 2 && type != 17 || group == 3 || group == 10 || group == 26 || group == 12
                        || group == 22 || group == 23 || group == 25 || type == 162) || type >= 201 && type <= 207
                        || type >= 210 && type <= 212 || type >= 232 && type <= 240 || type >= 256 && type <= 260
                        || type >= 272 && type <= 276) {
                     if(this.actors[this.gameState.targetIdx[1]].frame == 3) {
                        this.playSound(90, false);
                        this.drawAttackEffect(0);
                     } else if(this.actors[this.gameState.targetIdx[1]].frame == 4) {
                        this.drawAttackEffect(1);
                     }
                  } else if(type < 162 && (group == 7 || group == 13 || group == 17 || group == 19) || type >= 185 && type <= 191
                        || type >= 194 && type <= 199 || type == 208) {
                     if(this.actors[this.gameState.targetIdx[1]].frame == 2) {
                        this.playSound(90, false);
                        this.drawAttackEffect(0);
                     } else if(this.actors[this.gameState.targetIdx[1]].frame == 3) {
                        this.drawAttackEffect(1);
                     }
                  }
               }
            } else if(this.actors[this.currentActor].stats == null) {
               // NPCs have no stats and use the first image of their kindId block; on area 0 map 0
               // they are drawn 2 pixels lower. Their mark goes 35 pixels above.
               if(this.gameState.mapNo == 0 && this.gameState.area == 0) {
                  this.drawShadow(this.actors[this.currentActor].pos[0], this.actors[this.currentActor].pos[1] + 3);
                  this.graphics.drawImage(this.actorImages[this.actors[this.currentActor].kindId * 20], this.actors[this.currentActor].pos[0], this.actors[this.currentActor].pos[1] + 2, Graphics.HCENTER | Graphics.BOTTOM);
               } else {
                  this.drawShadow(this.actors[this.currentActor].pos[0], this.actors[this.currentActor].pos[1] + 3);
                  this.graphics.drawImage(this.actorImages[this.actors[this.currentActor].kindId * 20], this.actors[this.currentActor].pos[0], this.actors[this.currentActor].pos[1], Graphics.HCENTER | Graphics.BOTTOM);
               }

               this.drawNpcMark(this.currentActor, this.actors[this.currentActor].pos[0], this.actors[this.currentActor].pos[1] - 35);
            } else {
               // tmpX and tmpY hold half the monster's width and height. Only the horizontal test
               // uses the half width; the vertical test uses the full height. The visible flag set
               // here is what findTargetsInReach, updateMonsterAi and applyAreaDamage check, so a
               // monster that is off screen can't be targeted, can't chase and can't be hit.
               this.tmpX = this.gameState.monsterData[this.actors[this.currentActor].kindId][6] / 2;
               this.tmpY = this.gameState.monsterData[this.actors[this.currentActor].kindId][7] / 2;
               this.playerX = this.actors[this.currentActor].pos[0];
               this.playerY = this.actors[this.currentActor].pos[1];
               // only actors at least partly on screen are drawn
               if(this.playerX + this.tmpX > 0 && this.playerX - this.tmpX < this.canvas.screenWidth
                     && this.playerY + this.gameState.monsterData[this.actors[this.currentActor].kindId][7] > 0
                     && this.playerY - this.gameState.monsterData[this.actors[this.currentActor].kindId][7] < this.canvas.screenHeight) {
                  this.actors[this.currentActor].visible = true;
                  this.currentSprite = this.actors[this.currentActor].kindId;
                  if(this.actors[this.currentActor].lifeState == 2) {
                     if(this.actors[this.currentActor].doTick >= 130 && this.actors[this.currentActor].doTick >= 130 && this.actors[this.currentActor].doTick / 2 % 2 == 0) {
                     }
                  } else {
                     if(this.actors[this.currentActor].action == 1005) {
                        // The frame column is facing * 4 + frame / 2, and the row is kindId * 4 +
                        // mode, plus 2 in action 1005. For kind 3, facing 2, frame 5 and mode 1 in
                        // action 1005, that is row 15, column 10.
                        this.frameColumn = this.actors[this.currentActor].facing * 4 + this.actors[this.currentActor].frame / 2;
                        this.currentFrame = this.gameState.frameTable[this.currentSprite * 4 + 2 + this.actors[this.currentActor].mode][this.frameColumn];
                     } else {
                        this.frameColumn = this.actors[this.currentActor].facing * 4 + this.actors[this.currentActor].frame / 2;
                        this.currentFrame = this.gameState.frameTable[this.currentSprite * 4 + this.actors[this.currentActor].mode][this.frameColumn];
                     }

                     // Each kind owns 20 image slots in actorImages, so spriteIdx is kindId * 20
                     // plus the frame.
                     this.spriteIdx = this.currentSprite * 20 + this.currentFrame;
                     int nudgeX = 0;
                     int nudgeY = 0;
                     // When nudgeStep is 0, the player's target is drawn 8 pixels further in the
                     // player's facing for one frame. nudgeStep then goes to 1 and on the next
                     // frame to 9, which stops further nudges. Only the drawn position moves, not
                     // pos.
                     if(this.currentActor == this.gameState.targetIdx[0] && (!this.canvas.coop || this.canvas.coop && this.canvas.coopRole == 0)) {
                        if(this.actors[this.currentActor].nudgeStep == 0) {
                           if(this.actors[0].facing == 0) {
                              nudgeX = -8;
                           } else if(this.actors[0].facing == 1) {
                              nudgeY = 8;
                           } else if(this.actors[0].facing == 2) {
                              nudgeX = 8;
                           } else if(this.actors[0].facing == 3) {
                              nudgeY = -8;
                           }

                           this.playerX += nudgeX;
                           this.playerY += nudgeY;
                           this.actors[this.currentActor].nudgeStep++;
                        } else if(this.actors[this.currentActor].nudgeStep == 1) {
                           this.actors[this.currentActor].nudgeStep = 9;
                        }
                     }

                     if(this.actors[this.currentActor].lifeState == 0 && this.actors[this.currentActor].targetId != 999 || this.actors[this.currentActor].lifeState != 0 || this.actors[this.currentActor].effectId != 999) {
                     }

                     // A co-op guest draws actor 1 as nine parts placed by frameTable around
                     // camera + (126, 100). The row is actor 1's frame / 2, raised by 2 in action
                     // 1005 when it is above 0, and rows 3, 4 and 5 swap other images in for parts
                     // 7 and 8. For example, frame 4 gives row 4, so part 7 uses image 13.
                     if(this.canvas.coop && this.canvas.coopRole == 1) {
                        if(this.actors[this.currentActor].timer == 99 || this.actors[this.currentActor].timer < 6 && (this.actors[this.currentActor].timer / 2 == 1 || this.actors[this.currentActor].timer / 2 == 3)) {
                           this.targetCode = this.actors[1].frame / 2;
                           if(this.actors[1].action != this.walkAction && this.actors[1].action != this.idleAction) {
                              if(this.actors[1].action == 1005) {
                                 if(this.actors[1].frame == 4) {
                                    this.playSound(90, false);
                                 }

                                 if(this.targetCode > 0) {
                                    this.targetCode += 2;
                                 }

                                 for(int part = 0; part < 9; ++part) {
                                    int image;
                                    if(this.targetCode == 3 && part == 8) {
                                       image = 14;
                                    } else if(this.targetCode == 3 && part == 7) {
                                       image = 12;
                                    } else if(this.targetCode != 4 && this.targetCode != 5 || part != 7) {
                                       image = part;
                                    } else {
                                       image = 13;
                                    }

                                    this.graphics.drawImage(this.actorImages[image], this.camera[0] + 126 + this.gameState.frameTable[this.targetCode][part * 2], this.camera[1] + 100 + this.gameState.frameTable[this.targetCode][part * 2 + 1], Graphics.LEFT | Graphics.TOP);
                                 }
                              }
                           } else if(this.screenType == 168) {
                              for(int part = 0; part < 9; ++part) {
                                 this.graphics.drawImage(this.actorImages[part], this.camera[0] + 126 + this.gameState.frameTable[this.targetCode][part * 2], this.camera[1] + 100 + this.gameState.frameTable[this.targetCode][part * 2 + 1], Graphics.LEFT | Graphics.TOP);
                              }
                           } else {
                              for(int part = 0; part < 9; ++part) {
                                 this.graphics.drawImage(this.actorImages[part], this.camera[0] + 126 + this.gameState.frameTable[this.targetCode][part * 2], this.camera[1] + 100 + this.gameState.frameTable[this.targetCode][part * 2 + 1], Graphics.LEFT | Graphics.TOP);
                              }
                           }
                        }
                     } else if(this.actors[this.currentActor].timer == 99 || this.actors[this.currentActor].timer < 6 && (this.actors[this.currentActor].timer / 2 == 1 || this.actors[this.currentActor].timer / 2 == 3)) {
                        // Without a co-op guest, a monster is drawn when timer is 99, or while it
                        // blinks at timers 2 and 3 when timer is below 6. Kinds 45 or more pixels
                        // wide get the large shadow.
                        if(this.gameState.monsterData[this.actors[this.currentActor].kindId][6] >= 45) {
                           this.drawLargeShadow(this.playerX, this.playerY + 5);
                        } else {
                           this.drawShadow(this.playerX, this.playerY + 3);
                        }

                        // monsterData[kind][3] shifts the sprite vertically from its anchor.
                        this.graphics.drawImage(this.actorImages[this.spriteIdx], this.playerX, this.playerY + this.gameState.monsterData[this.currentSprite][3], Graphics.HCENTER | Graphics.BOTTOM);
                     }

                     if(this.actors[this.currentActor].action == 1005 && (!this.canvas.coop || this.canvas.coopRole != 1 || this.actors[this.currentActor].frame != 4 && this.actors[this.currentActor].frame != 5)) {
                        this.tmpX = this.getMonsterSize(this.gameState.typeIds[this.currentSprite])[1];
                        if(this.tmpX != 0 && this.tmpX != 1 && this.tmpX != 5 && this.tmpX != 8 && this.tmpX != 9 && this.tmpX != 11 && this.tmpX != 14 && this.tmpX != 15 && this.tmpX != 16 && this.tmpX != 20 && (this.tmpX < 27 || this.tmpX > 33)) {
                           if(this.tmpX != 4 && this.tmpX != 18 && this.tmpX == 21) {
                           }
                        } else if(this.tmpX != 5 && this.tmpX != 8 && this.tmpX != 27 && this.tmpX != 32 && this.tmpX == 33) {
                        }
                     }

                     // During the player's action 1005, a marker is drawn 40 or 48 pixels above
                     // the target on the frames getAttackKind reports; pressedKeyFlag selects
                     // cursorImages instead of the icon cells.
                     if(this.actors[0].action == 1005 && this.gameState.targetIdx[0] == this.currentActor && this.actors[0].frame >= 1) {
                        int attackKind = this.getAttackKind();
                        if(attackKind == 0) {
                           if(this.pressedKeyFlag) {
                              this.graphics.drawImage(this.cursorImages[0], this.playerX, this.playerY - 40, Graphics.HCENTER | Graphics.TOP);
                           } else {
                              this.drawIconAt(this.graphics, 312, this.playerX, this.playerY - 40, Graphics.HCENTER, Graphics.TOP);
                           }
                        } else if(attackKind == 1) {
                           if(this.pressedKeyFlag) {
                              this.graphics.drawImage(this.cursorImages[1], this.playerX, this.playerY - 48, Graphics.HCENTER | Graphics.TOP);
                           } else {
                              this.drawIconAt(this.graphics, 316, this.playerX, this.playerY - 48, Graphics.HCENTER, Graphics.TOP);
                           }
                        }
                     }
                  }
               } else {
                  // Off-screen monsters are marked invisible, so they drop out of targeting, AI
                  // and area damage until they are drawn again.
                  this.actors[this.currentActor].visible = false;
               }
            }
         }
      }
   }

   public void hookAfterDraw() {
   }

   /**
    * Style 0 draws icon 312 40 pixels above the player and style 1 draws icon 316 48 pixels above;
    * other styles draw nothing.
    */
   public void drawAttackEffect(int style) {
      if(style == 0) {
         this.drawIconAt(this.graphics, 312, this.actors[0].pos[0], this.actors[0].pos[1] - 40, Graphics.HCENTER, Graphics.TOP);
      } else if(style == 1) {
         this.drawIconAt(this.graphics, 316, this.actors[0].pos[0], this.actors[0].pos[1] - 48, Graphics.HCENTER, Graphics.TOP);
      }

   }

   /**
    * The frame image is playerFrameBase + frame + 12 + facing * 11, so base 0, frame 3 and facing
    * 2 give 37. Icon 229 is drawn at the feet first.
    */
   public void drawAttackingPlayer() {
      if(this.actors[0].action == 1005) {
         this.drawIconAt(this.graphics, 229, this.actors[0].pos[0], this.actors[0].pos[1] + 3, Graphics.HCENTER, Graphics.BOTTOM);
         this.drawPlayer(this.actors[0].pos[0], this.actors[0].pos[1], this.gameState.playerFrameBase + this.actors[0].frame + 12 + this.actors[0].facing * 11, false);
      }

   }

   public void hookDrawing() {
   }

   public void drawLargeShadow(int x, int y) {
      this.graphics.drawImage(this.bigShadowImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
   }

   /**
    * Each actor has three popup slots, drawn from slot 2 down while popupAge is below popupFrames.
    * A popup rises 12 pixels per age step, starting 35 above the player or monsterData[kind][9]
    * above a monster; age 2 on a player at y 200 gives y 141. Player numbers use the second digit
    * set, monster numbers the first.
    */
   public void drawDamageNumbers() {
      for(int idx = 0; idx < this.gameState.actorCounts[1] + 1; ++idx) {
         this.playerX = this.actors[idx].pos[0];

         for(int slot = 2; slot >= 0; --slot) {
            if(this.actors[idx].popupAge[slot] < this.popupFrames) {
               if(idx == 0) {
                  this.playerY = this.actors[idx].pos[1] - 35 - this.actors[idx].popupAge[slot] * 12;
               } else {
                  this.playerY = this.actors[idx].pos[1] - this.gameState.monsterData[this.actors[idx].kindId][9] - this.actors[idx].popupAge[slot] * 12;
               }

               if(idx == 0) {
                  if(this.actors[idx].popupDamage[slot] <= 0) {
                     this.graphics.drawImage(this.numberImages[20], this.playerX, this.playerY, Graphics.HCENTER | Graphics.TOP);
                  } else {
                     this.drawNumber(5, this.actors[idx].popupDamage[slot], this.playerX - 25, this.playerY, 10, 10);
                  }
               } else if(idx > 0) {
                  this.drawNumber(5, this.actors[idx].popupDamage[slot], this.playerX - 25, this.playerY, 10, 0);
               }
            }
         }
      }

   }

   /**
    * Splits number into five decimal digits by repeated division, so callers pass length 5 and
    * values from 0 to 99999 to keep each digit within 0 to 9. The digit array is allocated on each
    * call and released at the end.
    */
   public void drawNumber(int length, int number, int x, int y, int digitSpacing, int imageBase) {
      this.digits = new int[length];
      int remaining = number;
      this.digits[0] = remaining / 10000;
      remaining -= this.digits[0] * 10000;
      this.digits[1] = remaining / 1000;
      remaining -= this.digits[1] * 1000;
      this.digits[2] = remaining / 100;
      remaining -= this.digits[2] * 100;
      this.digits[3] = remaining / 10;
      remaining -= this.digits[3] * 10;
      this.digits[4] = remaining;
      boolean started = false;
      int drawn = 0;

      // Each skipped leading zero shifts x right by 5, half the usual 10-pixel digit step, so
      // shorter numbers stay centred. For example, 1234 with digitSpacing 10 skips one zero and draws at
      // x+5, x+15, x+25 and x+35. A value of 0 draws a single digit at x+20.
      for(int i = 0; i < length; ++i) {
         if(started) {
            this.graphics.drawImage(this.numberImages[this.digits[i] + imageBase], x + drawn * digitSpacing, y, Graphics.LEFT | Graphics.TOP);
            ++drawn;
         } else if(this.digits[i] != 0 || i == length - 1) {
            // leading zeros are skipped and the number is shifted by their width
            x += i * 5;
            this.graphics.drawImage(this.numberImages[this.digits[i] + imageBase], x + drawn * digitSpacing, y, Graphics.LEFT | Graphics.TOP);
            started = true;
            drawn = 1;
         }
      }

      this.digits = null;
   }

   /**
    * Draws markImages over markedActor while markPhase is 0 to 2: phase 0 uses image 0 at 30
    * pixels above, and phases 1 and 2 use image 1 at 32 pixels above.
    */
   public void drawSelectedMarker() {
      if(this.markedActor != -1 && this.markPhase >= 0 && this.markPhase <= 2) {
         if(this.markPhase >= 1) {
            this.graphics.drawImage(this.markImages[1], this.actors[this.markedActor].pos[0], this.actors[this.markedActor].pos[1] - 30 - 2, Graphics.HCENTER | Graphics.TOP);
         } else {
            this.graphics.drawImage(this.markImages[this.markPhase], this.actors[this.markedActor].pos[0], this.actors[this.markedActor].pos[1] - 30 - this.markPhase * 2, Graphics.HCENTER | Graphics.TOP);
         }
      }

   }

   /**
    * Shows itemBarLabel with itemBarCounts while itemBarTimer is at most 16. Over ticks 0 to 5 the
    * bar grows from 30 to 150 in steps of 24, holds at 150 to tick 12, then shrinks to 110, 70 and
    * 30 over ticks 13 to 15; tick 16 gives width 0. With itemCount above 0 it moves down to row
    * itemCount - 1.
    */
   public void drawItemBar() {
      if(this.itemBarTimer <= 16 && this.itemBarCounts[0] != -1) {
         int row = 0;
         if(this.itemCount > 0) {
            row = this.itemCount - 1;
         }

         int width = 0;
         if(this.itemBarTimer <= 5) {
            width = this.itemBarTimer * 24 + 30;
         } else if(this.itemBarTimer >= 6 && this.itemBarTimer <= 12) {
            width = 150;
         } else if(this.itemBarTimer >= 13 && this.itemBarTimer <= 15) {
            width = (15 - this.itemBarTimer) * 40 + 30;
         }

         this.graphics.setColor(16777215);
         this.graphics.drawRect(0, 83 + row * this.canvas.fontHeight + (row + 1) * this.canvas.textGap, width, this.canvas.fontHeight);
         if(this.canvas.coop) {
            this.fillAlphaRect(16777215, 140, 0, 84 + row * this.canvas.fontHeight + (row + 1) * this.canvas.textGap, width, this.canvas.fontHeight + 2);
         } else {
            this.fillAlphaRect(0, 140, 0, 84 + row * this.canvas.fontHeight + (row + 1) * this.canvas.textGap, width, this.canvas.fontHeight + 2);
         }

         this.graphics.setColor(16777215);
         // The label is centred at width - 80, so it slides in and out with the bar; at width 150
         // it sits at x 70.
         this.graphics.drawString(this.itemBarLabel + "" + this.itemBarCounts[0] + "/" + this.itemBarCounts[1] + "", -80 + width, 85 + row * this.canvas.fontHeight + (row + 1) * this.canvas.textGap + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
      }

   }

   /**
    * Uses the same width curve as drawItemBar while messageTimer is below 16. A multi-item pickup,
    * with itemCount above 0, lists the gold, the first item with its counts and the second item
    * from autoGetIdx in up to three rows. A single pickup draws dropText, with counts when
    * messageIds[0] is set.
    */
   public void drawPickupMessage() {
      if(this.messageTimer < 16) {
         int rows = 1;
         if(this.itemCount > 0) {
            rows = this.itemCount;
         }

         int width = 0;
         if(this.messageTimer <= 5) {
            width = this.messageTimer * 24 + 30;
         } else if(this.messageTimer >= 6 && this.messageTimer <= 12) {
            width = 150;
         } else if(this.messageTimer >= 13 && this.messageTimer <= 15) {
            width = (15 - this.messageTimer) * 40 + 30;
         }

         // The box is drawn only for multi-item pickups or when counts are shown, so a plain
         // single row has no background.
         if(this.itemCount > 0) {
            this.graphics.setColor(16777215);
            this.graphics.drawRect(0, 62, width, this.canvas.fontHeight * rows + 1);
            if(this.canvas.coop) {
               this.fillAlphaRect(16777215, 140, 0, 63, width, this.canvas.fontHeight * rows + 2);
            } else {
               this.fillAlphaRect(0, 140, 0, 63, width, this.canvas.fontHeight * rows + 2);
            }
         } else if(this.messageIds[0] != -1) {
            this.graphics.setColor(16777215);
            this.graphics.drawRect(0, 62, width, this.canvas.fontHeight * rows + 1);
            if(this.canvas.coop) {
               this.fillAlphaRect(16777215, 140, 0, 63, width, this.canvas.fontHeight * rows + 2);
            } else {
               this.fillAlphaRect(0, 140, 0, 63, width, this.canvas.fontHeight * rows + 2);
            }
         }

         this.graphics.setColor(16777215);
         if(this.itemCount > 0) {
            if(this.itemCount >= 1) {
               // The drawn row is also printed to standard output, as are the item rows below.
               this.graphics.drawString((this.actors[this.gameState.autoGetIdx].dropItem[0] + " \u91d1").trim(), -80 + width, 62 + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
               System.out.println("(ch[n.autoGetIdx].dropItem[0] + \u91d1).trim()==" + (this.actors[this.gameState.autoGetIdx].dropItem[0] + " \u91d1").trim());
            }

            // An item row needs dropItem long enough and not -1 at that index; the second item
            // also needs its string.
            if(this.itemCount >= 2 && this.actors[this.gameState.autoGetIdx].dropItem.length >= 2 && this.actors[this.gameState.autoGetIdx].dropItem[1] != -1) {
               if(this.messageIds[0] != -1) {
                  this.graphics.drawString(this.actors[this.gameState.autoGetIdx].dropItemStr[0].trim() + "" + this.messageIds[0] + "/" + this.messageIds[1] + "", -80 + width, 62 + this.canvas.fontHeight + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
               } else {
                  this.graphics.drawString(this.actors[this.gameState.autoGetIdx].dropItemStr[0].trim(), -80 + width, 62 + this.canvas.fontHeight + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
               }

               System.out.println("(ch[n.autoGetIdx].dropItemStr[0]).trim()==" + this.actors[this.gameState.autoGetIdx].dropItemStr[0].trim());
            }

            if(this.itemCount >= 3 && this.actors[this.gameState.autoGetIdx].dropItem.length >= 3 && this.actors[this.gameState.autoGetIdx].dropItem[2] != -1 && this.actors[this.gameState.autoGetIdx].dropItemStr[1] != null) {
               this.graphics.drawString(this.actors[this.gameState.autoGetIdx].dropItemStr[1].trim(), -80 + width, 62 + this.canvas.fontHeight * 2 + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
               System.out.println("ch[n.autoGetIdx].dropItemStr[1]).trim()==" + this.actors[this.gameState.autoGetIdx].dropItemStr[1].trim());
            }
         } else {
            if(this.messageIds[0] != -1) {
               this.graphics.drawString(this.dropText + "" + this.messageIds[0] + "/" + this.messageIds[1] + "", -80 + width, 64 + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
            } else if(!this.dropText.equals("\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3")) {
               this.graphics.drawString(this.dropText, -80 + width, 64 + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
            }

            System.out.println("dropItemStr===" + this.dropText);
         }
      }

   }

   /**
    * Does nothing when BaseScreen._isPaused() is true. Otherwise it draws dialog frame 1 and the
    * scroll arrows from menuImages 8 and 9, which state 123 loads.
    */
   public void drawTextWindow() {
      if(BaseScreen._isPaused()) {
         return;
      }
      this.drawDialogFrame(1);
      this.drawArrows(1, this.menuImages[8], this.menuImages[9]);
   }

   /**
    * eventId 9999 draws nothing. Event 201 animates the walker with frames 0, 1, 0, 2 by animFrame
    * % 4, event 212 adds monsterImage beside the player, and event 221 also draws the trail and
    * the player pose. Other events draw the walker for ids 201 to 1999, the trail for 214 to 230,
    * and the chat window.
    */
   public void drawEventScene() {
      if(this.eventId != 9999) {
         if(this.eventId == 201) {
            if(this.animFrame % 4 != 0 && this.animFrame % 4 != 2) {
               if(this.animFrame % 4 == 1) {
                  this.graphics.drawImage(this.monsterFrames[1], this.spawnPos[0] + this.animFrame * 8, this.spawnPos[1], Graphics.HCENTER | Graphics.BOTTOM);
               } else if(this.animFrame % 4 == 3) {
                  this.graphics.drawImage(this.monsterFrames[2], this.spawnPos[0] + this.animFrame * 8, this.spawnPos[1], Graphics.HCENTER | Graphics.BOTTOM);
               }
            } else {
               this.graphics.drawImage(this.monsterFrames[0], this.spawnPos[0] + this.animFrame * 8, this.spawnPos[1], Graphics.HCENTER | Graphics.BOTTOM);
            }
         } else if(this.eventId == 212) {
            this.graphics.drawImage(this.monsterImage, this.actors[0].pos[0] + 40, this.actors[0].pos[1] + 10, Graphics.HCENTER | Graphics.BOTTOM);
            this.graphics.drawImage(this.monsterFrames[0], this.spawnPos[0] + this.animFrame * 8, this.spawnPos[1], Graphics.HCENTER | Graphics.BOTTOM);
         } else if(this.eventId == 221) {
            if(this.eventId >= 201) {
               this.graphics.drawImage(this.monsterFrames[0], this.spawnPos[0] + this.animFrame * 8, this.spawnPos[1], Graphics.HCENTER | Graphics.BOTTOM);
            }

            if(this.eventId >= 214) {
               this.drawTrailImage();
            }

            this.drawPlayer(this.actors[0].pos[0], this.actors[0].pos[1], this.gameState.playerFrameBase + this.actors[0].frame + 12 + this.actors[0].facing * 11, false);
         } else {
            if(this.eventId >= 201 && this.eventId < 2000) {
               this.graphics.drawImage(this.monsterFrames[0], this.spawnPos[0] + this.animFrame * 8, this.spawnPos[1], Graphics.HCENTER | Graphics.BOTTOM);
            }

            if(this.eventId >= 214 && this.eventId <= 230) {
               this.drawTrailImage();
            }

            this.canvas.drawWindow(0, this.canvas.screenHeight - this.canvas.fontHeight * 3 - 12, this.canvas.screenWidth, this.canvas.fontHeight * 3 + 12, 2);
            this.graphics.setColor(0);
            // Speaker name: event 33 and odd events from 51 use the fixed literal. Even events
            // from 50 up to 1999 use names[0], except 136, 142 to 188 and 210, and all other
            // events show no name.
            if(this.eventId != 33 && (this.eventId < 51 || this.eventId % 2 != 1)) {
               if(this.eventId >= 50 && this.eventId % 2 == 0 && this.eventId != 136 && (this.eventId <= 140 || this.eventId >= 190)
                     && this.eventId != 210 && this.eventId < 2000 && this.eventId != 210) {
                  this.graphics.drawString("" + this.gameState.names[0] + "", 15, this.canvas.screenHeight - this.canvas.fontHeight * 3 - 11 + this.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
               }
            } else {
               this.graphics.drawString("\u7c73\u4e3d\u5a05\u5a1c", 15, this.canvas.screenHeight - this.canvas.fontHeight * 3 - 11 + this.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
            }

            this.graphics.setColor(16777215);
            // Two wrapped lines per page, at indexes chatPage * 2 and chatPage * 2 + 1, are drawn
            // only when they exist.
            for(int line = 0; line < 2; ++line) {
               if(this.canvas.chatPage * 2 + line <= this.canvas.wrappedLines.length - 1) {
                  this.graphics.drawString(this.canvas.wrappedLines[this.canvas.chatPage * 2 + line].trim(), 10, this.canvas.screenHeight - 45 + line * this.canvas.fontHeight + this.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
               }
            }
         }
      }

   }

   /**
    * Fills the screen with colour 0 and draws two centred caption lines at baseY + 90 and baseY +
    * 106 for events 2027 and 2028.
    */
   public void drawEventCaption() {
      this.canvas.fillRect(0, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
      this.graphics.setColor(16777215);
      if(this.eventId == 2027) {
         this.graphics.drawString("\u4e0d\u662f\u2026\u2026\u73b0\u5728\u7684\u9f99\u738b", this.canvas.screenWidth / 2, this.baseY + 90 + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
         this.graphics.drawString("\u7edd\u5bf9\u4e0d\u662f\u4ee5\u524d\u7684\u9f99\u738b\u2026\u2026", this.canvas.screenWidth / 2, this.baseY + 106 + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
      } else if(this.eventId == 2028) {
         this.graphics.drawString("\u628a\u8fd9\u4e2a\u53ef\u6015\u7684\u4e8b\u60c5", this.canvas.screenWidth / 2, this.baseY + 90 + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
         this.graphics.drawString("\u544a\u8bc9\u5927\u5bb6\u2026\u2026", this.canvas.screenWidth / 2, this.baseY + 106 + this.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
      }

   }

   /**
    * Uses the same offset from the player that drawEventScene uses for event 212.
    */
   public void drawTrailImage() {
      this.graphics.drawImage(this.monsterImage, this.actors[0].pos[0] + 40, this.actors[0].pos[1] + 10, Graphics.HCENTER | Graphics.BOTTOM);
   }
}
