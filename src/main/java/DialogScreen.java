/*
 * Runs the in-game dialog layer as a state machine. handleKey and tickAnimation read screenType
 * and subScreen and queue an action code with setDialogState. updateState, called from paint, runs
 * that action and mostly sets dialogState back to the idle value 999. paint draws the map layers
 * and the window for the current screenType before it calls updateState, so a queued action shows
 * from the next frame. The smith flows share mode, cursorIndex, selectedIndex, costBases and
 * extraCost between the picking states and the result states, and change the four inventory
 * vectors in gameState.storage together, slot by slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Works entirely through BaseScreen state reached with super: canvas for keys, text and images,
 * gameState for inventory, gold and events, actors and camera for the map. The numeric codes in
 * screenType, subScreen and dialogState are shared with BaseScreen, so a new code must be handled
 * both where keys queue it and in updateState.
 */
public class DialogScreen extends BaseScreen
{
    /**
     * Starts with nothing selected, cursors at the top and no pending cost. costBases and
     * selectedItemIds hold the item value at 0 and the material value at 1.
     */
    public DialogScreen(GameCanvas canvas, int baseX, int baseY)
    {
        // These codes are fixed once per instance. The handlers in this class compare against
        // literal numbers, so changing a value here does not change which branch a key or state
        // takes.
        actionFirst = 110;
        actionSecond = 113;
        actionThird = 114;
        actionAlert = 115;
        actionSelect = 116;
        actionConfirm = 117;
        actionDone = 118;
        actionEnd = 119;
        actionRefuse = 120;
        actionTwo = 121;
        actionFour = 122;
        actionFive = 123;
        actionSix = 124;
        actionSeven = 125;
        actionEight = 126;
        actionNine = 128;
        actionTen = 129;
        stateRoll = 151;
        stateWait = 163;
        // extraCost, the picks and all cursors start at zero. The smith states reset them again
        // when a flow opens, so these start values matter only before the first flow.
        extraCost = 0;
        costBases = new int[] {
            0, 0
        };
        pickedSlot = 0;
        pickedLevel = 0;
        selectedItemIds = new int[] {
            0, 0
        };
        chanceLevel = 0;
        higherGrade = 0;
        mode = 0;
        questTriggered = false;
        cursorIndex = 0;
        itemRow = 0;
        materialRow = 0;
        rollTimer = 0;
        selectCounter = 0;
        sideValue = 0;
        menuIndex = 0;
        fadeStep = 0;
        // baseX and baseY are added to the window and text positions of most panels drawn here,
        // which lets the same layout sit at a different offset on the screen.
        super.canvas = canvas;
        super.baseX = baseX;
        super.baseY = baseY;
    }

    /**
     * Key pairs behave alike throughout: -1 with keyNum2Code, -2 with keyNum8Code, -3 with
     * keyNum4Code, -4 with keyNum6Code, and -5 with keyNum5Code.
     */
    public void handleKey(int key)
    {
        // A key is taken only while input is enabled and no earlier action is waiting for
        // updateState (dialogState 999), with sceneOffset also at 999. Keys pressed while an
        // action is queued are dropped, not buffered.
        if(super.inputEnabled && super.dialogState == 999 && super.sceneOffset == 999)
        {
            // While the canvas is in its changed mode, every key goes to handlePauseKey.
            if(!super.canvas.paused)
            {
                // On the map the left soft key queues state 3, which leaves to the title, and the
                // right soft key queues 995, which stops the player and sets canvas.paused.
                // Movement keys and J, U and 0 go to applyDirectionKey; every other key goes to
                // handleMapActionKey.
                if(super.screenType == super.playPhase)
                {
                    if(key == super.canvas.leftSoftKey)
                        setDialogState(3, false);
                    else
                    if(key == super.canvas.rightSoftKey)
                        setDialogState(995, false);
                    else
                    if(key == super.canvas.keyUpCode || key == super.canvas.keyDownCode || key == super.canvas.keyLeftCode || key == super.canvas.keyRightCode || key == super.canvas.keyNum2Code || key == super.canvas.keyNum4Code || key == super.canvas.keyNum6Code || key == super.canvas.keyNum8Code || key == super.canvas.keyJ || key == super.canvas.keyU || key == super.canvas.keyNum0Code)
                        applyDirectionKey(0, key);
                    else
                        handleMapActionKey(0, key);
                } else
                if(super.screenType == 3 || super.screenType == 4)
                {
                    // Screens 3 and 4 are the NPC windows that states 7 and 5 open. subScreen 103
                    // is their one-entry top menu: fire talks through state 97, and the right soft
                    // key closes the window back to the map through state 23.
                    if(super.subScreen == 103)
                    {
                        if(key == super.canvas.rightSoftKey)
                            setDialogState(23, false);
                        else
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                            setDialogState(97, false);
                    } else
                    if(super.subScreen == 7 || super.subScreen == 162)
                        scrollMenu(key);
                    else
                    if(super.subScreen == 114 || super.subScreen == 136 || super.subScreen == 135)
                        handleSelect(key);
                    else
                    if(super.subScreen == 134)
                        handleSpecialKey(key);
                    else
                    if(super.subScreen == 161)
                    {
                        // On the menu list (161) only fire, 5, 2, 8, up, down and the right soft
                        // key reach handleMenuKeyPress. Every other key is dropped here.
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.keyNum8Code || key == super.canvas.keyDownCode || key == super.canvas.keyNum2Code || key == super.canvas.keyUpCode || key == super.canvas.rightSoftKey)
                            handleMenuKeyPress(key);
                    } else
                    if(super.subScreen == 500)
                    {
                        // Message 500 and the event dialog 201 close only on fire or 5, through
                        // states 93 and 110.
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                            setDialogState(93, false);
                    } else
                    if(super.subScreen == 201)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                            setDialogState(110, false);
                    }
                } else
                if(super.screenType == 5)
                {
                    if(super.subScreen == 103)
                    {
                        if(key == super.canvas.rightSoftKey)
                            setDialogState(23, false);
                        else
                        if(key == super.canvas.keyUpCode || key == super.canvas.keyNum2Code)
                            menuIndex = super.canvas.wrapDecrement(menuIndex, 4);
                        else
                        if(key == super.canvas.keyDownCode || key == super.canvas.keyNum8Code)
                            menuIndex = super.canvas.wrapIncrement(menuIndex, 4);
                        else
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                        {
                            // menuOffset is the state that opens the entry: 35, 37, 39 and 41 for the
                            // enhancement, the gem upgrade, the socketing and the crafting. The fifth
                            // entry talks (97).
                            super.menuOffset = 35 + menuIndex * 2;
                            setDialogState(menuIndex == 4 ? 97 : super.menuOffset, false);
                        }
                    } else
                    if(super.subScreen == 110)
                    {
                        // On the enhancement panel (110), up and down queue state 61, which
                        // switches between the item list and the material list. Left and right
                        // queue state 45, which moves inside the active list. lastKey carries the
                        // direction, because updateState runs later and no longer has the key.
                        if(key == super.canvas.keyUpCode || key == super.canvas.keyNum2Code)
                        {
                            super.lastKey = key;
                            setDialogState(61, false);
                            return;
                        }
                        if(key == super.canvas.keyDownCode || key == super.canvas.keyNum8Code)
                        {
                            super.lastKey = key;
                            setDialogState(61, false);
                            return;
                        }
                        if(key == super.canvas.keyLeftCode || key == super.canvas.keyNum4Code)
                        {
                            super.lastKey = key;
                            setDialogState(45, false);
                            return;
                        }
                        if(key == super.canvas.keyRightCode || key == super.canvas.keyNum6Code)
                        {
                            super.lastKey = key;
                            setDialogState(45, false);
                            return;
                        }
                        // Fire or 5 picks the entry under the cursor (47). Key 1 checks gold and
                        // picks and asks to confirm (49). Key 3 and the right soft key both leave
                        // to the top menu (51).
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                        {
                            setDialogState(47, false);
                            return;
                        }
                        if(key == super.canvas.keyNum1Code)
                        {
                            setDialogState(49, false);
                            return;
                        }
                        if(key == super.canvas.keyNum3Code)
                        {
                            setDialogState(51, false);
                            return;
                        }
                        if(key == super.canvas.rightSoftKey)
                            setDialogState(51, false);
                    } else
                    if(super.subScreen == 115)
                    {
                        // Alert 115 closes to state 53. That state goes back to the crafting list
                        // in mode 3 and to the enhancement panel in every other mode.
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.rightSoftKey)
                            setDialogState(53, false);
                    } else
                    if(super.subScreen == 116 || super.subScreen == 121)
                    {
                        if(key == super.canvas.keyNum1Code)
                        {
                            setDialogState(55, false);
                            return;
                        }
                        // Two-choice prompt: selector 0 confirms and 1 cancels. Key 1 always
                        // confirms, and key 3 or -7 always cancels.
                        if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.selector == 0)
                        {
                            setDialogState(55, false);
                            return;
                        }
                        if(key == super.canvas.keyNum3Code)
                        {
                            setDialogState(53, false);
                            return;
                        }
                        if(key == super.canvas.rightSoftKey)
                        {
                            setDialogState(53, false);
                            return;
                        }
                        if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.selector == 1)
                        {
                            setDialogState(53, false);
                            return;
                        }
                        // wrapDecrement and wrapIncrement take the highest index as their limit. A
                        // limit of 1 toggles selector between 0 (yes) and 1 (no), just as a limit
                        // of 4 gives the top menu its five entries 0..4.
                        if(key == super.canvas.keyLeftCode || key == super.canvas.keyNum4Code)
                        {
                            super.selector = super.canvas.wrapDecrement(super.selector, 1);
                            return;
                        }
                        if(key == super.canvas.keyRightCode || key == super.canvas.keyNum6Code)
                            super.selector = super.canvas.wrapIncrement(super.selector, 1);
                    } else
                    if(super.subScreen == 118)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.rightSoftKey)
                        {
                            // From a result (118), mode restarts the same flow through its opening
                            // state, so the lists are rebuilt from the changed inventory. Mode 3
                            // has no branch here because crafting results use subScreen 123.
                            if(mode == 0)
                                setDialogState(35, false);
                            else
                            if(mode == 1)
                                setDialogState(37, false);
                            else
                            if(mode == 2)
                                setDialogState(39, false);
                        }
                    } else
                    if(super.subScreen == 119)
                        setDialogState(51, false);
                    else
                    if(super.subScreen == 113)
                    {
                        // On the crafting list (113), key 0 toggles selectCounter between 0 and 1.
                        // Up and down move the recipe cursor through state 65, fire checks the
                        // materials through 67, and the right soft key leaves through 51.
                        if(key == super.canvas.keyNum0Code)
                        {
                            selectCounter = super.canvas.wrapDecrement(selectCounter, 1);
                            return;
                        }
                        if(key == super.canvas.keyUpCode || key == super.canvas.keyNum2Code || key == super.canvas.keyDownCode || key == super.canvas.keyNum8Code)
                        {
                            super.lastKey = key;
                            setDialogState(65, false);
                            return;
                        }
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                        {
                            setDialogState(67, false);
                            return;
                        }
                        if(key == super.canvas.rightSoftKey)
                            setDialogState(51, false);
                    } else
                    if(super.subScreen == 120)
                    {
                        // Alert 120 goes back to the list through 73. Result 123 goes through 71,
                        // which first reloads the material counts the craft just changed.
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.rightSoftKey)
                            setDialogState(73, false);
                    } else
                    if(super.subScreen == 123)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.rightSoftKey)
                            setDialogState(71, false);
                    } else
                    if(super.subScreen == 7 || super.subScreen == 162)
                        scrollMenu(key);
                    else
                    if(super.subScreen == 114 || super.subScreen == 136 || super.subScreen == 135)
                        handleSelect(key);
                    else
                    if(super.subScreen == 134)
                        handleSpecialKey(key);
                    else
                    if(super.subScreen == 161)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.keyNum8Code || key == super.canvas.keyDownCode || key == super.canvas.keyNum2Code || key == super.canvas.keyUpCode || key == super.canvas.rightSoftKey)
                            handleMenuKeyPress(key);
                    } else
                    if(super.subScreen == 500)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                            setDialogState(93, false);
                    }
                } else
                if(super.screenType == 6)
                {
                    if(super.subScreen == 103)
                    {
                        if(key == super.canvas.rightSoftKey)
                            setDialogState(23, false);
                        else
                        if(key == super.canvas.keyUpCode || key == super.canvas.keyNum2Code)
                            menuIndex = super.canvas.wrapDecrement(menuIndex, 2);
                        else
                        if(key == super.canvas.keyDownCode || key == super.canvas.keyNum8Code)
                            menuIndex = super.canvas.wrapIncrement(menuIndex, 2);
                        else
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                        {
                            if(menuIndex == 0)
                                setDialogState(81, false);
                            else
                            if(menuIndex == 1)
                                setDialogState(97, false);
                            else
                            if(menuIndex == 2)
                                setDialogState(75, false);
                        }
                    } else
                    if(super.subScreen == 124)
                    {
                        // Prompt 124: key 1, or fire on yes, goes to state 79, which stores the
                        // current area and map in gameState.location. Key 3, the right soft key,
                        // or fire on no goes back to the top menu through 77.
                        if(key == super.canvas.keyNum1Code)
                        {
                            setDialogState(79, false);
                            return;
                        }
                        if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.selector == 0)
                        {
                            setDialogState(79, false);
                            return;
                        }
                        if(key == super.canvas.keyNum3Code)
                        {
                            setDialogState(77, false);
                            return;
                        }
                        if(key == super.canvas.rightSoftKey)
                        {
                            setDialogState(77, false);
                            return;
                        }
                        if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.selector == 1)
                        {
                            setDialogState(77, false);
                            return;
                        }
                        if(key == super.canvas.keyLeftCode || key == super.canvas.keyNum4Code)
                        {
                            super.selector = super.canvas.wrapDecrement(super.selector, 1);
                            return;
                        }
                        if(key == super.canvas.keyRightCode || key == super.canvas.keyNum6Code)
                            super.selector = super.canvas.wrapIncrement(super.selector, 1);
                    } else
                    if(super.subScreen == 125)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                            setDialogState(80, false);
                    } else
                    if(super.subScreen == 126)
                    {
                        // Prompt 126 works the same way. Its yes goes to state 87, which charges
                        // innPrice * 5 only if the gold covers it.
                        if(key == super.canvas.keyNum1Code)
                        {
                            setDialogState(87, false);
                            return;
                        }
                        if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.selector == 0)
                        {
                            setDialogState(87, false);
                            return;
                        }
                        if(key == super.canvas.keyNum3Code)
                        {
                            setDialogState(77, false);
                            return;
                        }
                        if(key == super.canvas.rightSoftKey)
                        {
                            setDialogState(77, false);
                            return;
                        }
                        if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.selector == 1)
                        {
                            setDialogState(77, false);
                            return;
                        }
                        if(key == super.canvas.keyLeftCode || key == super.canvas.keyNum4Code)
                        {
                            super.selector = super.canvas.wrapDecrement(super.selector, 1);
                            return;
                        }
                        if(key == super.canvas.keyRightCode || key == super.canvas.keyNum6Code)
                            super.selector = super.canvas.wrapIncrement(super.selector, 1);
                    } else
                    if(super.subScreen == 128 || super.subScreen == 129)
                    {
                        // Message 128 (the gold alert set by state 87) and message 129 (the
                        // recovery text) both close back to the top menu.
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.rightSoftKey)
                            setDialogState(77, false);
                    } else
                    if(super.subScreen == 7 || super.subScreen == 162)
                        scrollMenu(key);
                    else
                    if(super.subScreen == 114 || super.subScreen == 136 || super.subScreen == 135)
                        handleSelect(key);
                    else
                    if(super.subScreen == 134)
                        handleSpecialKey(key);
                    else
                    if(super.subScreen == 161)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.keyNum8Code || key == super.canvas.keyDownCode || key == super.canvas.keyNum2Code || key == super.canvas.keyUpCode || key == super.canvas.rightSoftKey)
                            handleMenuKeyPress(key);
                    } else
                    if(super.subScreen == 500)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                            setDialogState(93, false);
                    }
                } else
                if(super.screenType == 7 || super.screenType == 162)
                {
                    // Up and down only move textScroll, clamped to 0..textMax. Key 1 and key 3
                    // choose different follow-ups by subScreen: 89 or 91 for subScreen 7, and 1005
                    // or 1003 for subScreen 162.
                    if(super.subScreen == 7 || super.subScreen == 162)
                    {
                        if(key == super.canvas.keyUpCode || key == super.canvas.keyNum2Code)
                        {
                            if(super.textScroll > 0)
                                super.textScroll--;
                            return;
                        }
                        if(key == super.canvas.keyDownCode || key == super.canvas.keyNum8Code)
                        {
                            if(super.textScroll < super.textMax)
                                super.textScroll++;
                            return;
                        }
                        if(key == super.canvas.keyNum1Code)
                        {
                            if(super.subScreen == 7)
                                setDialogState(89, false);
                            else
                                setDialogState(1005, false);
                            return;
                        }
                        if(key == super.canvas.keyNum3Code || key == super.canvas.rightSoftKey)
                        {
                            if(super.subScreen == 7)
                                setDialogState(91, false);
                            else
                                setDialogState(1003, false);
                        }
                    } else
                    if(super.subScreen == 500)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                            setDialogState(93, false);
                    }
                } else
                if(super.screenType == 114 || super.screenType == 136 || super.screenType == 135)
                {
                    // The shop and the message screens 135 and 136 close with state 103. That
                    // state plays the ending effect when endingMode is set and otherwise returns
                    // to the map.
                    if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.rightSoftKey)
                        setDialogState(103, false);
                } else
                if(super.screenType == 134)
                {
                    if(super.subScreen == 201)
                    {
                        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                            setDialogState(110, false);
                    } else
                    if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                    {
                        // Fire pages the quest chat. When chatPage reaches chatPages it is stepped
                        // back, so the last page stays drawn while the next state runs, and
                        // isCardAvailable for the targeted actor chooses state 108 or state 107.
                        super.canvas.chatPage++;
                        if(super.canvas.chatPage == super.canvas.chatPages)
                        {
                            super.canvas.chatPage--;
                            if(isCardAvailable(super.gameState.targetIdx[0]))
                                setDialogState(108, false);
                            else
                                setDialogState(107, false);
                        }
                    }
                } else
                if(super.screenType == 8)
                {
                    // In stage select, slotIndex wraps over 0..slotCount. Fire only checks that
                    // money[0] covers stageCost[slotIndex]: money 100 with cost 100 leaves 0,
                    // which passes. It marks battlePending and asks to confirm (902); short gold
                    // goes to alert 903.
                    if(key == super.canvas.rightSoftKey)
                        setDialogState(115, false);
                    else
                    if(key == super.canvas.keyUpCode || key == super.canvas.keyNum2Code)
                        super.slotIndex = super.canvas.wrapDecrement(super.slotIndex, super.slotCount);
                    else
                    if(key == super.canvas.keyDownCode || key == super.canvas.keyNum8Code)
                        super.slotIndex = super.canvas.wrapIncrement(super.slotIndex, super.slotCount);
                    else
                    if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                    {
                        if(super.gameState.money[0] - super.stageCost[super.slotIndex] >= 0)
                        {
                            super.gameState.battlePending = true;
                            setDialogState(902, false);
                        } else
                        {
                            setDialogState(903, false);
                        }
                    }
                } else
                if(super.screenType == 157)
                {
                    // The stage cost is charged here, when the warp is confirmed, and never when
                    // the stage is chosen. Either yes input charges it and then starts the warp
                    // through state 899.
                    if(key == super.canvas.keyNum1Code)
                    {
                        super.gameState.money[0] -= super.stageCost[super.slotIndex];
                        setDialogState(899, false);
                        return;
                    }
                    if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.selector == 0)
                    {
                        super.gameState.money[0] -= super.stageCost[super.slotIndex];
                        setDialogState(899, false);
                        return;
                    }
                    if(key == super.canvas.keyNum3Code)
                    {
                        setDialogState(905, false);
                        return;
                    }
                    if(key == super.canvas.rightSoftKey)
                    {
                        setDialogState(905, false);
                        return;
                    }
                    if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.selector == 1)
                    {
                        setDialogState(905, false);
                        return;
                    }
                    if(key == super.canvas.keyLeftCode || key == super.canvas.keyNum4Code)
                    {
                        super.selector = super.canvas.wrapDecrement(super.selector, 1);
                        return;
                    }
                    if(key == super.canvas.keyRightCode || key == super.canvas.keyNum6Code)
                        super.selector = super.canvas.wrapIncrement(super.selector, 1);
                } else
                if(super.screenType == 139)
                {
                    if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                        setDialogState(905, false);
                } else
                if(super.screenType == 201)
                {
                    // While event 2002 runs, fire is ignored, because the camera pan in
                    // tickAnimation ends that event itself by queueing 110.
                    if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.eventId != 2002)
                        setDialogState(110, false);
                } else
                if(super.screenType == 151)
                {
                    // In the ending dialogs, fire on events 256..273 and 276..289 pages through
                    // state 119. Event 274 goes to 121, which calls prepareEnding, and event 290
                    // goes to 125, which sets up the closing text.
                    if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                        if(super.eventId >= 256 && super.eventId <= 273 || super.eventId >= 276 && super.eventId <= 289)
                            setDialogState(119, false);
                        else
                        if(super.eventId == 274)
                            setDialogState(121, false);
                        else
                        if(super.eventId == 290)
                            setDialogState(125, false);
                } else
                if(super.screenType == 141)
                {
                    if(key == super.canvas.keyNum0Code || key == super.canvas.rightSoftKey)
                        setDialogState(909, false);
                } else
                if(super.screenType == 140)
                {
                    // On the world map the right soft key always closes (915), and U closes too
                    // when mapState is 1. Direction keys, fire in mapState 1 and U in mapState 0
                    // go through 913 with lastKey, which moveWorldCursor reads.
                    if(key == super.canvas.rightSoftKey)
                        setDialogState(915, false);
                    else
                    if(key == super.canvas.keyU && super.mapState == 1)
                        setDialogState(915, false);
                    else
                    if((key == super.canvas.fireKey || key == super.canvas.keyNum5Code) && super.mapState == 1 || key == super.canvas.keyUpCode || key == super.canvas.keyNum2Code || key == super.canvas.keyDownCode || key == super.canvas.keyNum8Code || key == super.canvas.keyLeftCode || key == super.canvas.keyNum4Code || key == super.canvas.keyRightCode || key == super.canvas.keyNum6Code || key == super.canvas.keyU && super.mapState == 0)
                    {
                        super.lastKey = key;
                        setDialogState(913, false);
                    }
                } else
                if(super.screenType == 152)
                {
                    if(key == super.canvas.keyJ)
                        setDialogState(127, false);
                } else
                if(super.screenType == 9)
                {
                    // A reward screen closes through 129 when a returnState is waiting. Without
                    // one, 129 also ends it when the targeted actor has no menu entries, and 1007
                    // reopens that actor's menu list when it has some.
                    if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.rightSoftKey)
                        if(super.returnState != 999)
                            setDialogState(129, false);
                        else
                        if(super.actors[super.gameState.targetIdx[0]].menuCount == 0)
                            setDialogState(129, false);
                        else
                            setDialogState(1007, false);
                } else
                if(super.screenType == 161)
                {
                    if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.keyNum8Code || key == super.canvas.keyDownCode || key == super.canvas.keyNum2Code || key == super.canvas.keyUpCode || key == super.canvas.rightSoftKey)
                        handleMenuKeyPress(key);
                } else
                if(super.screenType == 300)
                {
                    if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
                        setDialogState(1009, false);
                }
            } else
            {
                handlePauseKey(key);
            }
        }
    }

    /**
     * Same handling as screen 7. Up and down keep textScroll within 0..textMax. Key 1, and key 3 or
     * -7, go to the subScreen 7 states, or to the list states for subScreen 162.
     */
    public void scrollMenu(int key)
    {
        // The tests are inverted. A key that is not up falls through to the down test, then to key
        // 1, then to key 3 or the soft key. Any other key returns without effect, and scrolling
        // never leaves 0..textMax.
        if(key != super.canvas.keyUpCode && key != super.canvas.keyNum2Code)
        {
            if(key != super.canvas.keyDownCode && key != super.canvas.keyNum8Code)
            {
                if(key == super.canvas.keyNum1Code)
                {
                    if(super.subScreen == 7)
                        setDialogState(89, false);
                    else
                        setDialogState(1005, false);
                    return;
                }
                if(key != super.canvas.keyNum3Code && key != super.canvas.rightSoftKey)
                    return;
                if(super.subScreen == 7)
                    setDialogState(91, false);
                else
                    setDialogState(1003, false);
                return;
            }
            if(super.textScroll < super.textMax)
                super.textScroll++;
        } else
        if(super.textScroll > 0)
            super.textScroll--;
    }

    /**
     * Closes the shop or a message back to the NPC's top menu (99). While BaseScreen.isBusy() is
     * true the key is dropped, and no state is queued.
     */
    public void handleSelect(int key)
    {
        if(BaseScreen.isBusy())
            return;
        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code || key == super.canvas.rightSoftKey)
            setDialogState(99, false);
    }

    /**
     * Releasing a direction key on the map queues 993, which stops the player and sets it idle.
     * This happens only while the player is idle or walking and no stage reset (900, 901) is
     * pending, so releasing a key cannot cut another action short.
     */
    public void handleKeyRelease(int key)
    {
        if(super.screenType == super.playPhase)
        {
            if(key == super.canvas.keyUpCode || key == super.canvas.keyNum2Code || key == super.canvas.keyLeftCode || key == super.canvas.keyNum4Code || key == super.canvas.keyDownCode || key == super.canvas.keyNum8Code || key == super.canvas.keyRightCode || key == super.canvas.keyNum6Code)
                if((super.actors[0].action == super.idleAction || super.actors[0].action == super.walkAction) && super.dialogState != 900 && super.dialogState != 901)
                    setDialogState(993, false);
        }
    }

    /**
     * Draws one frame and runs the state machine. beginFrame and tickAnimation run first, so
     * timers that queue states (alerts, rolls, ending walks) are handled by this same frame's
     * updateState.
     */
    public void paint(Graphics g)
    {
        super.graphics = g;
        beginFrame();
        tickAnimation();
        // The start mode queues the loading state 1 on every frame until state 1 sets a new
        // screenType.
        if(super.screenType == super.startMode)
            setDialogState(1, false);
        // The map layers are drawn for every screen except the start mode and screen 152. Screen
        // 152 is the closing text, which drawEndingText covers with a full black fill.
        if(super.screenType != super.startMode && super.screenType != 152)
        {
            super.graphics.setColor(0);
            drawBackdrop();
            drawMap();
            drawTimeLine();
            drawSprites();
            if(super.screenType == 150)
                drawEndingScene();
            drawObjects();
            if(super.screenType == 159)
                drawWarpRing(super.warpStep);
            drawNpcNameBanner();
            drawLayer(0);
            drawHud();
            if(super.screenType == super.playPhase)
                drawPortalBox();
        }
        // On the map, stepMap moves the world before checkQuestTrigger looks for an actor in
        // reach. The name banner and fire therefore use this frame's positions.
        if(super.screenType == super.playPhase)
        {
            stepMap(true, true, false);
            checkQuestTrigger();
        }
        if(super.screenType == 3 || super.screenType == 4)
        {
            if(super.subScreen == 103)
            {
                // The top menu of an NPC window is a small window. The other sub-screens, except
                // those in the list, get the full frame from drawFrame.
                super.canvas.drawWindow(10 + super.baseX, 71 + super.baseY, 155, 54, 1);
            } else
            if(super.subScreen != 114 && super.subScreen != 134 && super.subScreen != 500 && super.subScreen != 135 && super.subScreen != 136 && super.subScreen != 201 && super.subScreen != 161)
                drawFrame(0, 9);
            drawNpcWindow(9);
        } else
        if(super.screenType == 5)
        {
            if(super.subScreen == 103)
            {
                super.canvas.drawWindow(10 + super.baseX, 56 + super.baseY, 155, 54 + 4 * super.canvas.fontHeight, 1);
            } else
            if(super.subScreen != 119 && super.subScreen != 117 && super.subScreen != 118 && super.subScreen != 122 && super.subScreen != 123 && super.subScreen != 114 && super.subScreen != 134 && super.subScreen != 500 && super.subScreen != 135 && super.subScreen != 136 && super.subScreen != 201 && super.subScreen != 161)
                drawFrame(0, 1);
            drawSmithWindow(1);
            // The logo in the bottom right appears with the same sub-screens that get drawFrame,
            // so panels that draw their own boxes stay clear of it.
            if(super.subScreen != 119 && super.subScreen != 117 && super.subScreen != 118 && super.subScreen != 122 && super.subScreen != 123 && super.subScreen != 114 && super.subScreen != 134 && super.subScreen != 500 && super.subScreen != 135 && super.subScreen != 136 && super.subScreen != 201 && super.subScreen != 161)
                super.graphics.drawImage(super.canvas.logo, super.canvas.screenWidth - 45, super.canvas.screenHeight - 40, 0);
        } else
        if(super.screenType == 6)
        {
            // The inn's top menu window is 3 * textGap taller than the NPC one, for its three
            // entries. Prompts 124, 125, 126 and 129 share a taller box further down the screen.
            if(super.subScreen == 103)
                super.canvas.drawWindow(10 + super.baseX, 63 + super.baseY, 155, 54 + 3 * super.canvas.textGap, 1);
            else
            if(super.subScreen == 124 || super.subScreen == 125 || super.subScreen == 126 || super.subScreen == 129)
                super.canvas.drawWindow(10 + super.baseX, 70 + super.baseY, 155, 72 + 3 * super.canvas.textGap, 1);
            else
            if(super.subScreen != 128 && super.subScreen != 114 && super.subScreen != 134 && super.subScreen != 500 && super.subScreen != 135 && super.subScreen != 136 && super.subScreen != 201 && super.subScreen != 161 && super.subScreen != 163)
                drawFrame(0, 1);
            drawInnWindow(9);
            if(super.subScreen != 128 && super.subScreen != 114 && super.subScreen != 134 && super.subScreen != 500 && super.subScreen != 135 && super.subScreen != 136 && super.subScreen != 201 && super.subScreen != 161 && super.subScreen != 163)
                super.graphics.drawImage(super.canvas.logo, super.canvas.screenWidth - 45, super.canvas.screenHeight - 40, 0);
        } else
        if(super.screenType == 7 || super.screenType == 162)
        {
            if(super.subScreen == 7 || super.subScreen == 162)
            {
                drawTextWindow();
                super.graphics.drawImage(super.canvas.logo, super.canvas.screenWidth - 45, super.canvas.screenHeight - 40, 0);
            } else
            if(super.subScreen == 500)
                drawFooterLines();
        } else
        if(super.screenType == 114 || super.screenType == 134)
        {
            // On screen 134 the event dialog box replaces the shop panel only while subScreen is
            // 201 and neither closing state 107 nor 109 is set.
            if(super.screenType == 134 && super.subScreen == 201 && super.dialogState != 107 && super.dialogState != 109)
                drawDialogBox();
            else
                drawShopPanel();
        } else
        if(super.screenType == 135 || super.screenType == 136 || super.screenType == 139)
            drawFooterLines();
        else
        if(super.screenType == 9)
            drawRewardPanel();
        else
        if(super.screenType == 8)
            drawSlots();
        else
        if(super.screenType == 157)
            drawWarpConfirm();
        else
        if(super.screenType == 201)
        {
            // Events 2000, 2002 and 2009 run without a dialog box: 2000 and 2009 are stepped on by
            // state 108, and 2002 is the camera pan.
            if(super.eventId != 2000 && super.eventId != 2002 && super.eventId != 2009)
                drawDialogBox();
        } else
        if(super.screenType == 151)
            drawEndingScene();
        else
        if(super.screenType == 140)
        {
            drawMapNames();
            super.graphics.drawImage(super.canvas.logo, super.canvas.screenWidth - 45, super.canvas.screenHeight - 40, 0);
        } else
        if(super.screenType == 141)
        {
            drawWorldMap();
            super.graphics.drawImage(super.canvas.logo, super.canvas.screenWidth - 45, super.canvas.screenHeight - 40, 0);
        } else
        if(super.screenType == 152)
            drawEndingText();
        else
        if(super.screenType == 161)
        {
            drawMenuList(9);
            super.graphics.drawImage(super.canvas.logo, super.canvas.screenWidth - 45, super.canvas.screenHeight - 40, 0);
        } else
        if(super.screenType == 300)
            drawFooterLines();
        // When paused, the cover and caption are drawn over everything else. Keys then go to
        // handlePauseKey.
        if(super.canvas.paused)
        {
            drawCover();
            drawCaption();
        }
        // The first map frame after a scene change marks the scene as shown and enables input,
        // whatever path led to the map.
        if(super.screenType == super.playPhase && !super.canvas.sceneShown)
        {
            super.canvas.sceneShown = true;
            super.inputEnabled = true;
        }
        // These overlays and updateState run on every screen after the main drawing. A state that
        // changes screenType here is first drawn in its new form on the next frame.
        closeEndedChat();
        drawManaWarning();
        updateState();
        drawQuestMarks();
        // Field actors do not move while paused, although the frame is still drawn.
        if(!super.canvas.paused)
            stepFieldActors();
        // pending shows a full-screen message overlay. pendingFrames is raised before the test, so
        // frames 1 to 29 only draw it; frame 30 draws it once more, then switches to screenType
        // 999 and scene 4 and clears the flag.
        if(super.pending)
        {
            super.pendingFrames++;
            if(super.pendingFrames < 30)
            {
                int bgColor = 0xd0000000;
                fillRect(super.graphics, bgColor, 0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
                super.graphics.setColor(0xffffff);
                super.graphics.drawString("\u5F85\u7EED", super.canvas.screenWidth / 2 - 10, super.canvas.screenHeight / 2 - 20 + super.canvas.fontOffset, 0);
            } else
            {
                int bgColor = 0xd0000000;
                fillRect(super.graphics, bgColor, 0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
                super.graphics.setColor(0xffffff);
                super.graphics.drawString("\u5F85\u7EED", super.canvas.screenWidth / 2 - 10, super.canvas.screenHeight / 2 - 20 + super.canvas.fontOffset, 0);
                setScreenType(999);
                super.canvas.changeScene(4);
                super.pendingFrames = 0;
                super.pending = false;
            }
        }
    }

    // Runs the action queued in dialogState; most actions end by going back to the idle state 999.
    public void updateState()
    {
        // setLoadStep reports progress 1 to 9 during the load, and loadStep 99 at the end marks
        // the map as ready.
        if(super.dialogState == 1)
        {
            super.canvas.setLoadStep(1);
            // restorePending selects the short path; otherwise the stage, map and monsters are loaded.
            if(super.canvas.restorePending)
            {
                super.canvas.setLoadStep(2);
                restoreSavedMap(0);
                super.canvas.setLoadStep(3);
                super.canvas.restorePending = false;
                if(super.canvas.inEpilogue)
                {
                    spawnEvent(275, 0, 0);
                    setScreenType(150);
                    // The epilogue: six figures stand in two lines of three on both sides of the
                    // player's way (map positions), and the player walks up 8 pixels a step for
                    // scrollMax steps.
                    super.effectFrames = new Image[6];
                    super.effectPositions = new int[12];
                    // Worked positions, relative to the camera: figure 0 at (x − 36, y), figure 1
                    // at (x + 36, y), figure 3 at (x + 36, y − 24) and figure 5 at (x + 36, y −
                    // 48), where x, y is the player. drawEndingScene adds the camera back when it
                    // draws them.
                    for(int i = 0; i < 6; i++)
                    {
                        // The first three figures use image set 34 and the last three image set 4,
                        // each with frame i % 3.
                        super.effectFrames[i] = super.canvas.loadImage((i < 3 ? "/img/mon/34_" : "/img/mon/4_") + i % 3);
                        super.effectPositions[i * 2] = (super.actors[0].pos[0] - super.camera[0]) + (i % 2 == 0 ? -36 : 36);
                        super.effectPositions[i * 2 + 1] = super.actors[0].pos[1] - super.camera[1] - (i / 2) * 24;
                    }

                    super.scrollStep = 0;
                    super.scrollMax = 6;
                }
                super.canvas.setLoadStep(4);
            } else
            {
                super.canvas.setLoadStep(2);
                loadStageData();
                setUpMapView();
                setMonsterState(0);
                super.canvas.setLoadStep(3);
                loadActorImages();
                sortDrawOrder();
                super.canvas.setLoadStep(4);
            }
            // The camera, the player images and the area trigger are set up for both load paths.
            // Music is cleared, so playMapMusic at the end starts the track for the loaded map.
            updateCamera();
            super.canvas.setLoadStep(5);
            loadPlayerImages();
            super.canvas.setLoadStep(6);
            armAreaTrigger();
            super.hintState = 0;
            super.canvas.music = false;
            super.canvas.setOverlayOff();
            super.canvas.mapReady = 99;
            super.canvas.setLoadStep(7);
            // eventStep 0 means the opening event has not run. It starts event 2000 with state 108
            // queued, and the check below keeps 108 queued instead of overwriting it with 999.
            if(super.gameState.eventStep == 0)
            {
                spawnEvent(2000, 27, 27);
                setDialogState(108, false);
                setScreenType(201);
            } else
            if(super.screenType != 150)
                setScreenType(super.playPhase);
            initScene();
            // Keys are taken from here on, on the map or in the prologue.
            super.inputEnabled = true;
            super.canvas.setLoadStep(8);
            // clearFlag and battlePending are reset on every load, so a stage chosen before the
            // load is not carried into the new map.
            super.gameState.clearFlag = false;
            super.gameState.battlePending = false;
            if(super.dialogState != 108)
                super.dialogState = 999;
            finishLoading();
            super.canvas.setLoadStep(9);
            super.canvas.loadStep = 99;
            super.canvas.playMapMusic();
        } else
        if(super.dialogState == 3)
        {
            if(super.currentMusic >= 1 && super.currentMusic <= 14 || super.currentMusic == 24 || super.currentMusic == 89 || super.currentMusic == 90)
                super.currentMusic = -1;
            quitToTitle();
        } else
        if(super.dialogState == 5)
        {
            // Opens an NPC window. The player is stopped and set idle, the map images are released
            // and a collection is requested before the menu text loads. Then the top menu (103)
            // becomes the next sub-screen. States 5 and 7 differ only in screenType 4 or 3.
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
            releaseMapImages();
            System.gc();
            loadMenuList(0);
            menuIndex = 0;
            resetMenu();
            setScreenType(3);
            setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 7)
        {
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
            releaseMapImages();
            System.gc();
            loadMenuList(0);
            menuIndex = 0;
            resetMenu();
            setScreenType(4);
            setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 9)
            System.gc();
        else
        if(super.dialogState == 10 || super.dialogState == 11)
            ;
        else
        if(super.dialogState == 13)
        {
            openStatusScreen();
            setDialogState(999, true);
        } else
        if(super.dialogState == 15)
        {
            openOptionScreen();
            setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 17 || super.dialogState == 18 || super.dialogState == 19 || super.dialogState == 20 || super.dialogState == 21)
            ;
        else
        if(super.dialogState == 23)
        {
            // Closing any NPC, smith or inn window drops the lists, icons and labels it loaded,
            // releases the popup images and then reloads the map images, NPC images and UI. It
            // returns to the map screen.
            unloadResources();
            super.sprite = null;
            listImages = null;
            super.canvas.menuChoices = null;
            super.materialIds = null;
            super.itemIds = null;
            super.materialSlots = null;
            super.itemSlots = null;
            enhanceIcons = null;
            menuLabels = null;
            releasePopupImages();
            System.gc();
            reloadMapImages();
            reloadNpcImages();
            reloadUi();
            System.gc();
            setScreenType(super.playPhase);
            setDialogState(999, true);
        } else
        if(super.dialogState == 25)
        {
            // Prepares the price of the entry at itemCursor. A locked entry, or one that any
            // member other than id 8001 has equipped, is skipped and leaves confirmFlag and
            // priceValue as they were.
            if(super.itemLocked[super.itemCursor] != 1)
            {
                boolean notWorn = true;
                for(int i = 0; i < super.gameState.members.size(); i++)
                {
                    for(int t = 0; t < 3; t++)
                    {
                        if(super.gameState.memberIds[i] == 8001)
                            continue;
                        if(super.gameState.memberEquip[i][t] == ((Integer)super.gameState.storage[0].elementAt(super.itemCursor)).shortValue())
                            notWorn = false;
                    }

                }

                if(notWorn)
                {
                    super.confirmFlag = 1;
                    super.selector = 0;
                    // In screens 3 and 4, ids up to 1599 count as a single unit. Larger ids take
                    // their quantity from storage[1] at the same slot.
                    if(super.screenType == 3 || super.screenType == 4)
                        if(super.selectedItemId <= 1599)
                            pickedQuantity = 1;
                        else
                            pickedQuantity = ((Integer)super.gameState.storage[1].elementAt(super.itemCursor)).intValue();
                    // Ids 3240..3248 and 3424..3437 are priced from itemStats[7], all others from
                    // itemStats[9]. The price is 2 percent, rounded down: 1234 gives 24. Any value
                    // under 50 gives 0, which is raised to 1.
                    if(super.itemIds[super.itemCursor] >= 3240 && super.itemIds[super.itemCursor] <= 3248 || super.itemIds[super.itemCursor] >= 3424 && super.itemIds[super.itemCursor] <= 3437)
                        super.priceValue = (super.itemStats[7] * 20) / 1000;
                    else
                        super.priceValue = (super.itemStats[9] * 20) / 1000;
                    if(super.priceValue == 0)
                        super.priceValue = 1;
                }
            }
            setDialogState(999, true);
        } else
        if(super.dialogState == 26 || super.dialogState == 27 || super.dialogState == 28 || super.dialogState == 29)
            ;
        else
        if(super.dialogState == 31)
        {
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
            releaseMapImages();
            System.gc();
            loadMenuList(1);
            menuIndex = 0;
            resetMenu();
            setScreenType(5);
            setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 33)
        {
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
            releaseMapImages();
            System.gc();
            loadMenuList(2);
            menuIndex = 0;
            resetMenu();
            setScreenType(6);
            setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 35 || super.dialogState == 37 || super.dialogState == 39)
        {
            // States 35, 37 and 39 also run when a result closes, so images and lists are loaded
            // again and the lists reflect the inventory after the last action.
            loadResources();
            loadButtonImages();
            super.sprite = super.canvas.loadImage("/img/ui/41");
            listImages = new Image[2];
            // mode is 0, 1 or 2 for states 35, 37 and 39: (39 − 35) / 2 = 2.
            if(super.dialogState == 35 || super.dialogState == 37 || super.dialogState == 39)
                mode = (super.dialogState - 35) / 2;
            // Mode 0 lists ids 0..1599 and mode 1 ids 2200..2399, each as both an item list and a
            // material list. Mode 2 lists the equipment as items and the gems as materials.
            if(mode == 0)
            {
                collectItems(0, 1599, 1);
                collectItems(0, 1599, 3);
            } else
            if(mode == 1)
            {
                collectItems(2200, 2399, 1);
                collectItems(2200, 2399, 4);
            } else
            if(mode == 2)
            {
                collectItems(0, 1599, 1);
                collectItems(2200, 2399, 2);
            }
            // Needs at least one item and one material. Otherwise alert 4 (mode 0) or 5 (modes 1
            // and 2) is shown, or subScreen 118 goes straight to state 51.
            if(super.itemIds.length > 0 && super.materialIds.length > 0)
            {
                enhanceIcons = new Image[2];
                menuLabels = new String[2];
                if(mode == 0)
                {
                    menuLabels[0] = "\u6B32\u5F3A\u5316\u88C5\u5907";
                    menuLabels[1] = "\u5F3A\u5316\u6750\u6599";
                } else
                if(mode == 2)
                {
                    menuLabels[0] = "\u6B32\u9576\u5D4C\u88C5\u5907";
                    menuLabels[1] = "\u9576\u5D4C\u5B9D\u77F3";
                } else
                {
                    menuLabels[0] = "\u6B32\u5F3A\u5316\u5B9D\u77F3";
                    menuLabels[1] = "\u5F3A\u5316\u6750\u6599";
                }
                // selectedIndex −1 means no pick in that list yet. State 49 raises an alert until
                // both lists have one.
                selectedIndex = new short[] {
                    -1, -1
                };
                success = false;
                cursorIndex = 0;
                super.itemCursor = 0;
                super.itemScroll = 0;
                itemRow = 0;
                super.materialCursor = 0;
                super.materialScroll = 0;
                materialRow = 0;
                if(mode == 0 && cursorIndex == 0)
                {
                    short slot = ((Integer)super.itemSlots.elementAt(super.itemCursor)).shortValue();
                    loadItemInfo(super.itemIds[super.itemCursor], slot, 102, true, true);
                } else
                {
                    short slot = ((Integer)super.itemSlots.elementAt(super.itemCursor)).shortValue();
                    loadItemInfo(super.itemIds[super.itemCursor], slot, 102, true, true);
                }
                // The cost shown stays 0 until both lists have a pick, because state 47 recomputes
                // it only then.
                extraCost = 0;
                setNextScreen(110);
                setDialogState(999, true);
            } else
            if(super.subScreen == 118)
            {
                // dialogState is set directly here, not through setDialogState, so this call of
                // updateState does not run state 51. The next call does, and it goes back to the
                // top menu.
                super.dialogState = 51;
            } else
            {
                if(mode == 0)
                    super.alertIndex = 4;
                else
                if(mode >= 1)
                    super.alertIndex = 5;
                // The alert text is line alertIndex of alert.txt. alertTimer restarts at 0, so
                // tickAnimation counts 20 frames and on the next frame queues the close for
                // subScreen 119 (state 51).
                super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
                super.alertTimer = 0;
                setNextScreen(119);
                setDialogState(999, true);
            }
        } else
        if(super.dialogState == 41)
        {
            // Crafting (mode 3): the recipes, four rows from the top, and the first one's
            // materials.
            mode = 3;
            loadResources();
            // Only ids 2200..2399 are listed as recipes. updateItemNames(2) fills the four visible
            // labels from listTop 0, and loadMaterials reads the first recipe's needs.
            collectItems(2200, 2399, 0);
            menuLabels = new String[4];
            cursorIndex = 0;
            super.listTop = 0;
            super.itemCursor = 0;
            updateItemNames(2);
            refreshItemInfo(false, false, false);
            loadMaterials();
            setNextScreen(113);
            setDialogState(999, true);
        } else
        if(super.dialogState == 43)
        {
            setNextScreen(114);
            setDialogState(999, true);
        } else
        if(super.dialogState == 45)
        {
            // Moves the cursor of the active list by lastKey and loads the info of the entry now
            // under it. Modes 0 and 1 use the second branch for the material list and mode 2 uses
            // the third; both load the same way.
            if((mode == 0 || mode == 1 || mode == 2) && cursorIndex == 0)
            {
                moveCursor(super.itemIds, itemRow, super.itemScroll);
                short slot = ((Integer)super.itemSlots.elementAt(super.itemCursor)).shortValue();
                loadItemInfo(super.itemIds[super.itemCursor], slot, 102, true, true);
            } else
            if((mode == 0 || mode == 1) && cursorIndex == 1)
            {
                moveCursor(super.materialIds, materialRow, super.materialScroll);
                if(super.materialIds[super.materialCursor] >= 0 && super.materialIds[super.materialCursor] < 1600)
                {
                    short slot = ((Integer)super.materialSlots.elementAt(super.materialCursor)).shortValue();
                    loadItemInfo(super.materialIds[super.materialCursor], slot, 102, true, true);
                } else
                {
                    loadItemInfo(super.materialIds[super.materialCursor], ((Integer)super.materialSlots.elementAt(super.materialCursor)).shortValue(), 102, true, true);
                }
            } else
            if(mode == 2 && cursorIndex == 1)
            {
                moveCursor(super.materialIds, materialRow, super.materialScroll);
                loadItemInfo(super.materialIds[super.materialCursor], ((Integer)super.materialSlots.elementAt(super.materialCursor)).shortValue(), 102, true, true);
            }
            setDialogState(999, true);
        } else
        if(super.dialogState == 47)
        {
            // The pick comes from the material list only when cursorIndex is 1. In every other
            // case, including mode 3, the item cursor is picked.
            short pickedId;
            short pickedIndex;
            if((mode == 0 || mode == 1 || mode == 2) && cursorIndex == 1)
            {
                pickedId = super.materialIds[super.materialCursor];
                pickedIndex = super.materialCursor;
            } else
            {
                pickedId = super.itemIds[super.itemCursor];
                pickedIndex = super.itemCursor;
            }
            // Labels by kind: gems (2200..2399) show [grade] and the name, materials 3432..3437
            // only the name, and equipment itemStats[0], [level] and the name. A level of −1 is
            // shown and kept as 1.
            if(pickedId >= 2200 && pickedId <= 2399)
            {
                if(super.itemLevel == -1)
                    super.itemLevel = 1;
                menuLabels[cursorIndex] = "[" + super.itemLevel + "]" + super.canvas.subtitle;
            } else
            if(pickedId >= 3432 && pickedId <= 3437)
            {
                menuLabels[cursorIndex] = super.canvas.subtitle;
            } else
            {
                if(super.itemLevel == -1)
                    super.itemLevel = 1;
                menuLabels[cursorIndex] = super.itemStats[0] + "[" + super.itemLevel + "]" + super.canvas.subtitle;
            }
            selectedIndex[cursorIndex] = pickedIndex;
            if(mode == 0)
            {
                if(cursorIndex == 0)
                {
                    // Mode 0 cost base: the summed stat bonuses, scaled by 10 percent per level. A
                    // sum of 250 at level 3 gives 250 * 30 / 100 = 75. A level of 0 counts as 1,
                    // and level 9 keeps the full sum.
                    costBases[0] = sumStatBonuses(super.itemStats);
                    pickedSlot = ((Integer)super.itemSlots.elementAt(selectedIndex[0])).intValue();
                    pickedLevel = Math.max(1, getSlotField(2, pickedSlot));
                    // chanceLevel keeps the current enhancement level for the chance table in
                    // calcSuccessRate.
                    chanceLevel = pickedLevel;
                    if(pickedLevel != 9)
                        costBases[0] = (costBases[0] * (pickedLevel * 10)) / 100;
                }
            } else
            if(mode == 1)
            {
                if(cursorIndex == 0)
                {
                    // Mode 1 bases are the grades in field 2 of each gem's slot. Materials
                    // 3435..3437 count as grade 1 whatever their field says.
                    pickedSlot = ((Integer)super.itemSlots.elementAt(selectedIndex[0])).intValue();
                    pickedLevel = getSlotField(2, pickedSlot);
                    selectedItemIds[cursorIndex] = super.itemIds[selectedIndex[cursorIndex]];
                    costBases[cursorIndex] = pickedLevel;
                } else
                if(cursorIndex == 1)
                {
                    pickedSlot = ((Integer)super.materialSlots.elementAt(selectedIndex[1])).intValue();
                    pickedLevel = getSlotField(2, pickedSlot);
                    selectedItemIds[cursorIndex] = super.materialIds[selectedIndex[cursorIndex]];
                    int materialId = getSlotField(0, pickedSlot);
                    if(materialId >= 3435 && materialId <= 3437)
                        costBases[cursorIndex] = 1;
                    else
                        costBases[cursorIndex] = pickedLevel;
                }
            } else
            if(mode == 2)
                if(cursorIndex == 0)
                {
                    // In mode 2, costBases[0] is the stat sum of the equipment and costBases[1]
                    // that of the gem. chanceLevel takes the equipment's level.
                    costBases[0] = sumStatBonuses(super.itemStats);
                    pickedSlot = ((Integer)super.itemSlots.elementAt(selectedIndex[0])).intValue();
                    pickedLevel = getSlotField(2, pickedSlot);
                    chanceLevel = pickedLevel;
                } else
                if(cursorIndex == 1)
                    costBases[1] = sumStatBonuses(super.itemStats);
            // The cost is only recomputed once both panels have a selection. In modes 0 and 1, the
            // same id on both sides leaves extraCost at its previous value. Mode 0 charges
            // costBases[0]. Mode 1 charges (grade + grade) * 10, so 3 and 2 cost 50. Mode 2
            // charges a tenth of each level after integer division, so 45 and 30 cost 4 + 3 = 7.
            // The short cast wraps results above 32767.
            if(selectedIndex[0] != -1 && selectedIndex[1] != -1)
                if(mode == 0 && super.itemIds[selectedIndex[0]] != super.materialIds[selectedIndex[1]])
                    extraCost = (short)costBases[0];
                else
                if(mode == 1 && super.itemIds[selectedIndex[0]] != super.materialIds[selectedIndex[1]])
                    extraCost = (short)((costBases[0] + costBases[1]) * 10);
                else
                if(mode == 2)
                    extraCost = (short)((costBases[0] * 10) / 100 + (costBases[1] * 10) / 100);
            setDialogState(999, true);
        } else
        if(super.dialogState == 49)
        {
            // grades holds the grade field of both entries (mode 1) and slots their inventory slots
            // (mode 0). The duplicate checks below use them to tell one entry picked twice from
            // two equal items.
            int grades[] = new int[2];
            // Mode 1 compares the grades of both picks, so the same gem id at the same grade in
            // both lists counts as a clash.
            if(mode == 1 && selectedIndex[0] != -1 && selectedIndex[1] != -1)
            {
                grades[0] = getSlotField(2, ((Integer)super.itemSlots.elementAt(selectedIndex[0])).intValue());
                grades[1] = getSlotField(2, ((Integer)super.materialSlots.elementAt(selectedIndex[1])).intValue());
            }
            int slots[] = {
                0, 0
            };
            // Mode 0 compares the inventory slots of both picks, so the same entry picked in both
            // lists counts as a clash while two equal items in different slots do not.
            if(mode == 0 && selectedIndex[0] != -1 && selectedIndex[1] != -1)
            {
                slots[0] = ((Integer)super.itemSlots.elementAt(selectedIndex[0])).intValue();
                slots[1] = ((Integer)super.materialSlots.elementAt(selectedIndex[1])).intValue();
            }
            // Checks run in this order: gold against the cost from state 47, then both picks
            // present, then the clash of mode 0 or mode 1, and last the confirm prompt 116 with
            // selector on yes. Gold is only checked here; the result states charge it.
            if(super.gameState.money[0] - extraCost < 0)
            {
                super.alertIndex = 3;
                super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
                super.alertTimer = 0;
                setNextScreen(115);
            } else
            if(selectedIndex[0] != -1 && selectedIndex[1] != -1)
            {
                if(mode != 2 && mode != 1 && super.itemIds[selectedIndex[0]] == super.materialIds[selectedIndex[1]] && slots[0] == slots[1] && selectedIndex[0] != -1 && selectedIndex[1] != -1)
                {
                    super.alertIndex = 13;
                    super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
                    super.alertTimer = 0;
                    setNextScreen(115);
                } else
                if(mode == 1 && super.itemIds[selectedIndex[0]] == super.materialIds[selectedIndex[1]] && grades[0] == grades[1] && selectedIndex[0] != -1 && selectedIndex[1] != -1)
                {
                    super.alertIndex = 14;
                    super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
                    super.alertTimer = 0;
                    setNextScreen(115);
                } else
                {
                    super.selector = 0;
                    setNextScreen(116);
                }
            } else
            {
                // A missing pick shows alert 8 in mode 0 and alert 9 in mode 1. In mode 2 it shows
                // 8 while the item list has no pick and 9 while only the material list lacks one.
                if(mode == 0)
                    super.alertIndex = 8;
                else
                if(mode == 1)
                    super.alertIndex = 9;
                else
                if(mode == 2)
                    if(selectedIndex[0] == -1)
                        super.alertIndex = 8;
                    else
                    if(selectedIndex[1] == -1)
                        super.alertIndex = 9;
                super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
                super.alertTimer = 0;
                setNextScreen(115);
            }
            setDialogState(999, true);
        } else
        if(super.dialogState == 51)
        {
            setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 53)
        {
            // Cancelling the confirm prompt returns to the crafting list in mode 3 and to the
            // enhancement panel in every other mode.
            if(super.screenType == 5)
                if(mode == 3)
                    setNextScreen(113);
                else
                    setNextScreen(110);
            setDialogState(999, true);
        } else
        if(super.dialogState == 55)
        {
            // rollTimer restarts, so the rolling screen 117 or 122 runs until tickAnimation brings
            // the timer to 29 and queues the result state for the mode.
            rollTimer = 0;
            if(super.screenType == 5)
                if(mode == 3)
                    setNextScreen(122);
                else
                    setNextScreen(117);
            setDialogState(999, true);
        } else
        if(super.dialogState == 57)
        {
            // Enhancement result. Gold is charged before the roll, so a failure still costs the
            // full amount.
            super.gameState.money[0] -= extraCost;
            calcSuccessRate(0);
            showMessageAt(super.itemIds[selectedIndex[0]], ((Integer)super.itemSlots.elementAt(selectedIndex[0])).intValue(), true);
            // itemSlot is the inventory slot of the item; the new level is stored back at that
            // slot in inventory[2].
            int itemSlot = ((Integer)super.itemSlots.elementAt(selectedIndex[0])).intValue();
            boolean worn = false;
            // equipSlots 8..15 hold the inventory slots of worn equipment. If this slot is worn, its
            // stats are removed here and reapplied after the level change, so the old and new
            // levels never count together.
            for(int c = 0; c < 8; c++)
            {
                if(super.gameState.items[c + 8] != itemSlot)
                    continue;
                worn = true;
                break;
            }

            if(worn)
            {
                loadItemInfo(super.itemIds[selectedIndex[0]], (short)itemSlot, 101, true, true);
                removeEquipStats();
            }
            // Success raises itemLevel by one, up to 9. Failure lowers it by one, down to 1. A
            // level therefore stays within 1..9.
            if(success)
            {
                if(super.itemLevel < 9)
                    super.itemLevel++;
                resultMessage = "\u5F3A\u5316\u6210\u529F";
            } else
            if(!success)
            {
                if(super.itemLevel > 1)
                    super.itemLevel--;
                resultMessage = "\u5F3A\u5316\u5931\u8D25";
            }
            // The item info is loaded again for the label, then written to storage[2] at itemSlot.
            // For a worn item, refreshEquipStats adds the stats that belong to the new level.
            loadItemInfo(super.itemIds[selectedIndex[0]], (short)itemSlot, 102, true, false);
            if(worn)
                refreshEquipStats();
            super.gameState.storage[2].setElementAt(new Integer(super.itemLevel), itemSlot);
            menuLabels[0] = super.itemStats[0] + "[" + super.itemLevel + "]" + super.canvas.subtitle;
            // materialSlot is the inventory slot of the material being used up.
            int materialSlot = ((Integer)super.materialSlots.elementAt(selectedIndex[1])).intValue();
            int removeEntry = 1;
            // Materials 3432..3434 stack: only one unit is used, unless it is the last unit of the
            // stack. Every other material entry is removed whole.
            if(super.materialIds[selectedIndex[1]] >= 3432 && super.materialIds[selectedIndex[1]] <= 3434)
            {
                int suppliesQuantity = ((Integer)super.gameState.storage[1].elementAt(materialSlot)).intValue();
                if(suppliesQuantity > 1)
                {
                    suppliesQuantity--;
                    super.gameState.storage[1].setElementAt(new Integer(suppliesQuantity), materialSlot);
                    removeEntry = 0;
                }
            }
            if(removeEntry != 0)
            {
                // releaseSlotRefs must run before the entry is removed, because it shifts hotkey and
                // equipment references that point past materialSlot.
                releaseSlotRefs(materialSlot, super.materialIds[selectedIndex[1]]);
                for(int i = 0; i < 4; i++)
                    super.gameState.storage[i].removeElementAt(materialSlot);

            }
            // An item with id 200..349 that reaches level 9 completes mission 6.
            if(super.itemIds[selectedIndex[0]] >= 200 && super.itemIds[selectedIndex[0]] <= 349 && super.itemLevel == 9)
                super.canvas.markMissionDone(6);
            updateInventory(1);
            // The result is saved at once, to the active save slot and to the slot summary data,
            // before the result screen appears.
            saveGame(super.canvas.activeSlot);
            super.canvas.saveSlotsData();
            extraCost = 0;
            setNextScreen(118);
            setDialogState(999, true);
        } else
        if(super.dialogState == 59)
        {
            // Gem upgrade result. The roll uses the grade table of calcSuccessRate type 1. On
            // success the new gem keeps the picked gem's id at one grade above costBases[0],
            // capped at 9: grade 3 becomes 4.
            short upgradeGemId = -1;
            calcSuccessRate(1);
            int placed = 0;
            if(success)
            {
                upgradeGemId = super.itemIds[selectedIndex[0]];
                if(costBases[0] < 9)
                    super.gemGrade = (short)(costBases[0] + 1);
                else
                    super.gemGrade = 9;
                resultMessage = "\u5F3A\u5316\u5B9D\u77F3\u6210\u529F";
            } else
            if(!success)
                resultMessage = "\u5F3A\u5316\u5B9D\u77F3\u5931\u8D25";
            int sourceSlots[] = {
                -1, -1
            };
            sourceSlots[0] = ((Integer)super.itemSlots.elementAt(selectedIndex[0])).intValue();
            sourceSlots[1] = ((Integer)super.materialSlots.elementAt(selectedIndex[1])).intValue();
            if(success)
            {
                // Success first tries to add one unit to an existing stack with the same id and
                // grade that is below maxStack.
                for(int x = 0; x < super.gameState.storage[0].size(); x++)
                {
                    short itemId = readSlotField(0, x);
                    short itemQuantity = readSlotField(1, x);
                    short itemGemLevel = readSlotField(2, x);
                    if(upgradeGemId != itemId || super.gemGrade != itemGemLevel || itemQuantity >= super.maxStack)
                        continue;
                    short newQuantity = (short)(itemQuantity + 1);
                    super.gameState.storage[1].setElementAt(new Integer(newQuantity), x);
                    placed = 1;
                    break;
                }

                // With no stack free, a new entry is appended while the bag holds fewer than
                // bagPages * 7 entries. In a full bag, a source slot holding a single unit is
                // overwritten in place and marked −1, so the consumption below skips it.
                if(placed == 0)
                    if(super.gameState.storage[0].size() < super.gameState.bagPages * 7)
                    {
                        super.gameState.storage[0].addElement(new Integer(upgradeGemId));
                        super.gameState.storage[1].addElement(new Integer(1));
                        super.gameState.storage[2].addElement(new Integer(super.gemGrade));
                        super.gameState.storage[3].addElement(new Integer(-1));
                        placed = 1;
                    } else
                    if(((Integer)super.gameState.storage[1].elementAt(sourceSlots[0])).intValue() == 1)
                    {
                        super.gameState.storage[0].setElementAt(new Integer(upgradeGemId), sourceSlots[0]);
                        super.gameState.storage[1].setElementAt(new Integer(1), sourceSlots[0]);
                        super.gameState.storage[2].setElementAt(new Integer(super.gemGrade), sourceSlots[0]);
                        super.gameState.storage[3].setElementAt(new Integer(-1), sourceSlots[0]);
                        placed = 1;
                        sourceSlots[0] = -1;
                    } else
                    if(((Integer)super.gameState.storage[1].elementAt(sourceSlots[1])).intValue() == 1)
                    {
                        super.gameState.storage[0].setElementAt(new Integer(upgradeGemId), sourceSlots[1]);
                        super.gameState.storage[1].setElementAt(new Integer(1), sourceSlots[1]);
                        super.gameState.storage[2].setElementAt(new Integer(super.gemGrade), sourceSlots[1]);
                        super.gameState.storage[3].setElementAt(new Integer(-1), sourceSlots[1]);
                        placed = 1;
                        sourceSlots[1] = -1;
                    }
            }
            if(success)
            {
                // placed stays 0 only when the bag was full and neither source slot could be reused.
                // Then nothing is charged and alert 0 is shown.
                if(placed != 0)
                {
                    super.gameState.money[0] -= extraCost;
                    boolean consumed = false;
                    // Uses up one unit of each source still marked. When the first source's entry
                    // is removed and lay before the second, the second slot index drops by one
                    // because the vectors shifted: sources 2 and 5 become 2, then 4.
                    for(int i = 0; i < 2; i++)
                        if(sourceSlots[i] != -1)
                        {
                            consumed = consumeItem(sourceSlots[i], 1);
                            if(i == 0 && consumed && sourceSlots[0] < sourceSlots[1])
                                sourceSlots[1]--;
                        }

                    loadItemInfo(upgradeGemId, (short)-1, 102, false, false);
                    menuLabels[0] = "[" + super.gemGrade + "]" + super.canvas.subtitle;
                    setNextScreen(118);
                } else
                {
                    super.alertIndex = 0;
                    super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
                    super.alertTimer = 0;
                    setNextScreen(115);
                }
            } else
            {
                // A failed upgrade still charges the gold and uses up one unit of each source.
                super.gameState.money[0] -= extraCost;
                boolean consumed = false;
                for(int i = 0; i < 2; i++)
                    if(sourceSlots[i] != -1)
                    {
                        consumed = consumeItem(sourceSlots[i], 1);
                        if(i == 0 && consumed && sourceSlots[0] < sourceSlots[1])
                            sourceSlots[1]--;
                    }

                setNextScreen(118);
            }
            // extraCost is cleared after saving, so the next pick starts without a cost.
            saveGame(super.canvas.activeSlot);
            extraCost = 0;
            setDialogState(999, true);
        } else
        if(super.dialogState == 61)
        {
            // Up and down toggle cursorIndex between the item list (0) and the material list (1),
            // with a limit of 1.
            if(super.lastKey == super.canvas.keyUpCode || super.lastKey == super.canvas.keyNum2Code)
                cursorIndex = (short)super.canvas.wrapDecrement(cursorIndex, 1);
            else
            if(super.lastKey == super.canvas.keyDownCode || super.lastKey == super.canvas.keyNum8Code)
                cursorIndex = (short)super.canvas.wrapIncrement(cursorIndex, 1);
            if(mode == 0)
            {
                if(cursorIndex == 0)
                {
                    short slot = ((Integer)super.itemSlots.elementAt(super.itemCursor)).shortValue();
                    loadItemInfo(super.itemIds[super.itemCursor], slot, 102, true, true);
                } else
                if(cursorIndex == 1)
                {
                    short slot = ((Integer)super.materialSlots.elementAt(super.materialCursor)).shortValue();
                    if(super.materialIds[super.materialCursor] >= 0 && super.materialIds[super.materialCursor] < 1600)
                        loadItemInfo(super.materialIds[super.materialCursor], slot, 102, true, true);
                    else
                        loadItemInfo(super.materialIds[super.materialCursor], slot, 102, true, true);
                }
            } else
            if(mode == 1)
            {
                if(cursorIndex == 0)
                {
                    short slot = ((Integer)super.itemSlots.elementAt(super.itemCursor)).shortValue();
                    loadItemInfo(super.itemIds[super.itemCursor], slot, 102, true, true);
                } else
                if(cursorIndex == 1)
                {
                    short slot = ((Integer)super.materialSlots.elementAt(super.materialCursor)).shortValue();
                    loadItemInfo(super.materialIds[super.materialCursor], slot, 102, true, true);
                }
            } else
            if(mode == 2)
                if(cursorIndex == 0)
                {
                    short slot = ((Integer)super.itemSlots.elementAt(super.itemCursor)).shortValue();
                    loadItemInfo(super.itemIds[super.itemCursor], slot, 102, true, true);
                } else
                if(cursorIndex == 1)
                {
                    short slot = ((Integer)super.materialSlots.elementAt(super.materialCursor)).shortValue();
                    loadItemInfo(super.materialIds[super.materialCursor], slot, 102, true, true);
                }
            setDialogState(999, true);
        } else
        if(super.dialogState == 63)
        {
            // Socketing result. Gold is charged before the roll, and one unit of the gem is used
            // up whether the roll succeeds or not.
            super.gameState.money[0] -= extraCost;
            calcSuccessRate(0);
            if(success)
            {
                resultMessage = "\u9576\u5D4C\u5B9D\u77F3\u6210\u529F";
                boolean worn = false;
                short itemSlot = ((Integer)super.itemSlots.elementAt(selectedIndex[0])).shortValue();
                int socketedGemId = getSlotField(1, itemSlot);
                getSlotField(3, itemSlot);
                for(int i = 0; i < 8; i++)
                {
                    if(super.gameState.items[i + 8] != itemSlot)
                        continue;
                    worn = true;
                    break;
                }

                // For worn equipment the current stats come off first. When a gem is already
                // socketed (field 1 not −1), its stats are added through addGemStats before
                // removeEquipStats. Then the item and the new gem are loaded and refreshEquipStats
                // applies them.
                if(worn)
                {
                    if(socketedGemId != -1)
                    {
                        loadItemInfo(super.itemIds[selectedIndex[0]], itemSlot, 101, true, true);
                        addGemStats((short)socketedGemId, 102);
                        removeEquipStats();
                    } else
                    {
                        loadItemInfo(super.itemIds[selectedIndex[0]], itemSlot, 101, true, true);
                        removeEquipStats();
                    }
                    loadItemInfo(super.itemIds[selectedIndex[0]], itemSlot, 102, true, true);
                    short gemSlot = ((Integer)super.materialSlots.elementAt(selectedIndex[1])).shortValue();
                    loadItemInfo(super.materialIds[selectedIndex[1]], gemSlot, 101, true, true);
                    refreshEquipStats();
                }
                // Field 1 of the equipment's slot takes the socketed gem id. A later socketing
                // reads it back as socketedGemId.
                super.gameState.storage[1].setElementAt(new Integer(super.materialIds[selectedIndex[1]]), itemSlot);
                super.gameState.storage[3].setElementAt(new Integer(super.itemLevel), itemSlot);
            } else
            if(!success)
                resultMessage = "\u9576\u5D4C\u5B9D\u77F3\u5931\u8D25";
            int materialSlot = ((Integer)super.materialSlots.elementAt(selectedIndex[1])).intValue();
            consumeItem(materialSlot, 1);
            saveGame(super.canvas.activeSlot);
            super.canvas.saveSlotsData();
            setNextScreen(118);
            setDialogState(999, true);
        } else
        if(super.dialogState == 65)
        {
            // The crafting list shows four rows. The cursor moves inside them; at an edge, listTop
            // moves by one and updateItemNames shifts the labels. Past either end it wraps: with 6
            // recipes, cursor 3 at listTop 2 goes down to cursor 0 at listTop 0.
            if(super.lastKey == super.canvas.keyUpCode || super.lastKey == super.canvas.keyNum2Code)
            {
                if(cursorIndex > 0)
                    cursorIndex--;
                else
                if(super.listTop > 0)
                {
                    super.listTop--;
                    updateItemNames(0);
                } else
                {
                    super.listTop = super.itemIds.length - 4;
                    cursorIndex = 3;
                    updateItemNames(2);
                }
            } else
            if(super.lastKey == super.canvas.keyDownCode || super.lastKey == super.canvas.keyNum8Code)
                if(cursorIndex < 3)
                    cursorIndex++;
                else
                if(super.listTop < super.itemIds.length - 4)
                {
                    super.listTop++;
                    updateItemNames(1);
                } else
                {
                    cursorIndex = 0;
                    super.listTop = 0;
                    updateItemNames(2);
                }
            super.itemCursor = (short)(super.listTop + cursorIndex);
            refreshItemInfo(false, false, false);
            loadMaterials();
            int value = super.itemIds[super.itemCursor] % 200;
            int category = super.itemIds[super.itemCursor] / 200;
            String itemName = super.canvas.readTextLine("/data/item/item_name_" + category + ".txt", value, 12);
            super.canvas.loadTextLines(itemName, 12, 1, 104);
            menuLabels[cursorIndex] = super.canvas.footer;
            setDialogState(999, true);
        } else
        if(super.dialogState == 67)
        {
            // The bag count of each of the three materials must reach the amount at
            // materialInfo[2], [4] and [6] before the confirm prompt 121 opens. Otherwise alert 10
            // shows on subScreen 120.
            if(materialCount[0] >= materialInfo[2] && materialCount[1] >= materialInfo[4] && materialCount[2] >= materialInfo[6])
            {
                if(super.screenType == 5)
                {
                    super.selector = 0;
                    setNextScreen(121);
                }
            } else
            {
                super.alertIndex = 10;
                super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
                super.alertTimer = 0;
                if(super.screenType == 5)
                    setNextScreen(120);
            }
            setDialogState(999, true);
        } else
        if(super.dialogState == 69)
        {
            // Crafting always succeeds, because success is set to true here. On screen 5 the
            // result is a level 1 gem; on screen 6 the stored level is itemStats[0].
            success = true;
            boolean added = false;
            short newItemId = super.itemIds[super.itemCursor];
            short entryLevel = 0;
            if(success)
            {
                if(super.screenType == 5)
                    resultMessage = "\u52A0\u5DE5\u5B9D\u77F3\u6210\u529F";
                else
                if(super.screenType == 6)
                    resultMessage = "\u70F9\u996A\u5B8C\u6210";
                // The result is first added to an existing stack of the same id at level 1 that is
                // below maxStack. Screen 6 treats every entry as level 1.
                for(int i = 0; i < super.gameState.storage[0].size(); i++)
                {
                    short itemId = readSlotField(0, i);
                    short num = readSlotField(1, i);
                    if(super.screenType == 5)
                        entryLevel = readSlotField(2, i);
                    else
                    if(super.screenType == 6)
                        entryLevel = 1;
                    if(super.itemIds[super.itemCursor] != itemId || entryLevel != 1 || num >= super.maxStack)
                        continue;
                    short newNum = (short)(num + 1);
                    super.gameState.storage[1].setElementAt(new Integer(newNum), i);
                    added = true;
                    break;
                }

                if(!added && super.gameState.storage[0].size() < super.gameState.bagPages * 7)
                {
                    super.gameState.storage[0].addElement(new Integer(newItemId));
                    super.gameState.storage[1].addElement(new Integer(1));
                    if(super.screenType == 5)
                        super.gameState.storage[2].addElement(new Integer(1));
                    else
                    if(super.screenType == 6)
                        super.gameState.storage[2].addElement(new Integer(super.itemStats[0]));
                    super.gameState.storage[3].addElement(new Integer(-1));
                    added = true;
                }
                // With a full bag on screen 5, alert 0 is shown and subScreen becomes 120. That
                // skips using up the materials below, so nothing is lost.
                if(!added)
                {
                    super.alertIndex = 0;
                    super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
                    super.alertTimer = 0;
                    if(super.screenType == 5)
                        setNextScreen(120);
                }
            }
            // Uses up each needed amount across as many slots as it takes, setting each need to 0
            // once it is met. Example: need 5 with slots holding 3 and 4: the first slot is
            // removed (need 2), and the second keeps 2.
            if(super.subScreen != 120)
            {
                boolean flag = false;
                // The outer loop repeats until needs 2, 4 and 6 are all zero. The check passed in
                // state 67 means the bag holds enough.
                while(!flag)
                {
                    for(int i = 0; i < materialInfo[0]; i++)
                    {
                        for(int slot = 0; slot < super.gameState.storage[0].size(); slot++)
                        {
                            short itemId = readSlotField(0, slot);
                            short number = readSlotField(1, slot);
                            if(itemId == materialInfo[1 + i * 2] && materialInfo[2 + i * 2] > 0)
                                if(number >= materialInfo[2 + i * 2])
                                {
                                    short needed = materialInfo[2 + i * 2];
                                    materialInfo[2 + i * 2] = 0;
                                    // When consumeItem removes the entry, the following slots
                                    // shift down one, so the index steps back to read the new
                                    // entry at the same position.
                                    if(consumeItem(slot, needed))
                                        slot--;
                                } else
                                {
                                    materialInfo[2 + i * 2] = (short)(materialInfo[2 + i * 2] - number);
                                    consumeItem(slot--, number);
                                }
                        }

                        if(materialInfo[2] == 0 && materialInfo[4] == 0 && materialInfo[6] == 0)
                        {
                            flag = true;
                            break;
                        }
                    }

                }
                saveGame(super.canvas.activeSlot);
                super.canvas.saveSlotsData();
                if(super.screenType == 5)
                    setNextScreen(123);
            }
            setDialogState(999, true);
        } else
        if(super.dialogState == 71)
        {
            loadMaterials();
            if(super.screenType == 5)
                setNextScreen(113);
            setDialogState(999, true);
        } else
        if(super.dialogState == 73)
        {
            if(super.screenType == 5)
                setNextScreen(113);
            setDialogState(999, true);
        } else
        if(super.dialogState == 75)
        {
            super.selector = 0;
            setNextScreen(124);
            setDialogState(999, true);
        } else
        if(super.dialogState == 77)
        {
            setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 79)
        {
            // location packs area and map: area 2 and map 5 give (2 + 1) * 100 + 5 = 305.
            super.gameState.location = (short)((super.gameState.area + 1) * 100 + super.gameState.mapNo);
            setNextScreen(125);
            super.alertTimer = 0;
            setDialogState(999, true);
        } else
        if(super.dialogState == 80)
        {
            setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 81)
        {
            super.selector = 0;
            setNextScreen(126);
            setDialogState(999, true);
        } else
        if(super.dialogState == 87)
        {
            // Resting costs innPrice * 5 and fills hp[0] and mp[0] to their maximums at index 1.
            // An exact balance is enough: gold 50 at price 10 leaves 0.
            if(super.gameState.money[0] - super.gameState.innPrice * 5 >= 0)
            {
                super.gameState.money[0] = super.gameState.money[0] - super.gameState.innPrice * 5;
                super.gameState.hp[0] = super.gameState.hp[1];
                super.gameState.mp[0] = super.gameState.mp[1];
                setNextScreen(129);
                setDialogState(999, true);
            } else
            {
                super.alertIndex = 3;
                super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
                super.alertTimer = 0;
                setNextScreen(128);
                setDialogState(999, true);
            }
        } else
        if(super.dialogState == 88)
        {
            // Charges innPrice * 5 and restores hp and mp like state 87, but without checking
            // gold. tickAnimation queues this state once the fade on subScreen 163 ends.
            super.gameState.money[0] = super.gameState.money[0] - super.gameState.innPrice * 5;
            super.gameState.hp[0] = super.gameState.hp[1];
            super.gameState.mp[0] = super.gameState.mp[1];
            setNextScreen(129);
            setDialogState(999, true);
        } else
        if(super.dialogState == 89)
        {
            setCharacterStat(super.gameState.targetIdx[0], 0);
            setDialogState(999, true);
        } else
        if(super.dialogState == 91)
        {
            closeDialog();
            setDialogState(999, true);
        } else
        if(super.dialogState == 93)
        {
            closeDialog();
            setDialogState(999, true);
        } else
        if(super.dialogState == 95)
        {
            // Opens the talk text for the targeted actor on screen 7. The map images are released
            // first, and both list positions restart at the top.
            releaseMapImages();
            System.gc();
            openNpcMenu(super.gameState.targetIdx[0]);
            setScreenType(7);
            setNextScreen(7);
            super.listTop = 0;
            super.listOffset = 0;
            setDialogState(999, true);
        } else
        if(super.dialogState == 96)
        {
            // Builds the targeted actor's menu list. One entry opens its text at once (162); more
            // entries show the list (161). On the map screen the screenType changes as well;
            // inside a window only subScreen changes.
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
            super.menuSlots = new int[super.actors[super.gameState.targetIdx[0]].menuCount];
            loadNpcMenu(super.gameState.targetIdx[0] - 1, super.gameState.targetIdx[0], 1);
            super.listOffset = 0;
            super.listTop = 0;
            // Only slots 0, 1 and 6..9 are filled; drawTextWindow reads 8 and 9.
            super.menuImages = new Image[10];
            super.menuImages[0] = super.canvas.loadImage("/img/ui_text/46");
            super.menuImages[1] = super.canvas.loadImage("/img/ui_text/47");
            super.menuImages[6] = super.canvas.loadImage("/img/ui/23");
            super.menuImages[7] = super.canvas.loadImage("/img/ui/24");
            super.menuImages[8] = super.canvas.loadImage("/img/ui_text/72");
            super.menuImages[9] = super.canvas.loadImage("/img/ui_text/73");
            if(super.actors[super.gameState.targetIdx[0]].menuCount == 1)
            {
                initMenuSlots(super.actors[super.gameState.targetIdx[0]].menuCount, 1, super.menuSlots[0]);
                loadMenuEntry(super.menuSlots[super.listTop + super.listOffset], 1);
                super.menuImage = super.canvas.loadImage("/img/ui_text/14");
                if(super.screenType == super.playPhase)
                    setScreenType(162);
                setNextScreen(162);
            } else
            {
                initMenuSlots(super.actors[super.gameState.targetIdx[0]].menuCount, 2, 0);
                if(super.screenType == super.playPhase)
                    setScreenType(161);
                setNextScreen(161);
            }
            setDialogState(999, true);
        } else
        if(super.dialogState == 97)
        {
            if(super.actors[super.gameState.targetIdx[0]].questChat != -1 && super.actors[super.gameState.targetIdx[0]].questChat != -2)
            {
                super.nameTimer = 99;
                super.canvas.loadStageText(super.actors[super.gameState.targetIdx[0]].questChat % 40, "/data/quest_com_chat_" + super.actors[super.gameState.targetIdx[0]].questChat / 40 + ".txt", 108);
                super.chatLine = 0;
                setNextScreen(134);
            } else
            if(super.actors[super.gameState.targetIdx[0]].menuId != -1)
            {
                setDialogState(96, false);
            } else
            {
                openShop(520);
                setNextScreen(114);
            }
            // State 96 is queued rather than run here, so it is left in place for the next
            // updateState call and not overwritten with 999.
            if(super.dialogState != 96)
                setDialogState(999, true);
        } else
        if(super.dialogState == 99)
        {
            setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 101)
        {
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
            // Actors of kind 3 open the shop with 520, all other kinds with 0.
            if(super.actors[super.gameState.targetIdx[0]].kindId == 3)
                openShop(520);
            else
                openShop(0);
            setScreenType(114);
            setNextScreen(114);
            setDialogState(999, true);
        } else
        if(super.dialogState == 103)
        {
            // Without endingMode this returns to the map. With it, events 251..254 load the
            // walking figure frames and push the start position scrollMax steps of 12 pixels away.
            // drawEndingScene then walks the figure back in, 12 pixels per scrollStep.
            super.canvas.textLines = null;
            if(super.endingMode)
            {
                if(super.eventId == 251)
                {
                    super.effectFrames = new Image[3];
                    for(int i = 0; i < 3; i++)
                        super.effectFrames[i] = super.canvas.loadImage("/img/mon/34_" + i);

                    super.effectPositions = new int[2];
                    super.effectPositions[0] = super.camera[0] + 168 + 4;
                    super.effectPositions[1] = super.camera[1] + 264 + 4 + 16;
                    super.scrollStep = 0;
                    // Event 251 walks the figure up from below the screen. With screenHeight 208
                    // and y 100: (208 − 100) / 12 + 1 = 10 steps, so it starts at y 220 and
                    // reaches 100 at step 10.
                    super.scrollMax = (super.canvas.screenHeight - super.effectPositions[1]) / 12 + 1;
                    super.effectPositions[1] = super.effectPositions[1] + super.scrollMax * 12;
                } else
                if(super.eventId == 252 || super.eventId == 253)
                {
                    super.effectFrames = new Image[3];
                    for(int i = 0; i < 3; i++)
                        super.effectFrames[i] = super.canvas.loadImage("/img/mon/34_" + i);

                    super.effectPositions = new int[2];
                    if(super.eventId == 252)
                    {
                        super.effectPositions[0] = super.camera[0] + 168 + 4 + 1;
                        super.effectPositions[1] = super.camera[1] + 216 + 4 + 1;
                    } else
                    {
                        super.effectPositions[0] = super.camera[0] + 240 + 4 + 1;
                        super.effectPositions[1] = super.camera[1] + 144 + 4 + 1;
                    }
                    super.scrollStep = 0;
                    // Events 252 and 253 do the same along x, so the figure walks in from the
                    // right screen edge.
                    super.scrollMax = (super.canvas.screenWidth - super.effectPositions[0]) / 12 + 1;
                    super.effectPositions[0] = super.effectPositions[0] + super.scrollMax * 12;
                } else
                if(super.eventId == 254)
                {
                    super.effectFrames = new Image[3];
                    super.canvas.initCrcTable();
                    for(int i = 0; i < 3; i++)
                        super.effectFrames[i] = loadSprite("/img/mon/4_" + i + ".png", 0, -1, -1, -1);

                    super.canvas.clearCrcTable();
                    super.effectPositions = new int[4];
                    super.effectPositions[1] = super.camera[1] + 312;
                    super.effectPositions[3] = super.effectPositions[1] + 8;
                    super.scrollStep = 0;
                    // Event 254 brings two figures in from the left: the first starts scrollMax
                    // steps left of 24 pixels before the player, and the second trails 12 pixels
                    // behind it and 8 pixels lower.
                    super.scrollMax = (super.actors[0].pos[0] - 24) / 12 + 1;
                    super.effectPositions[0] = super.actors[0].pos[0] - 24 - super.scrollMax * 12;
                    super.effectPositions[2] = super.effectPositions[0] - 12;
                } else
                if(super.eventId == 20000)
                    setDialogState(117, false);
                if(super.dialogState != 117)
                {
                    // Keys stay off while the effect plays. State 117 turns them back on.
                    super.inputEnabled = false;
                    setScreenType(150);
                }
            } else
            {
                setScreenType(super.playPhase);
            }
            if(super.dialogState != 117)
                setDialogState(999, true);
        } else
        if(super.dialogState == 105)
        {
            // Opens the quest chat straight from the map, choosing the file and line as state 97
            // does. screenType and subScreen both become 134.
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
            super.nameTimer = 99;
            super.canvas.loadStageText(super.actors[super.gameState.targetIdx[0]].questChat % 40, "/data/quest_com_chat_" + super.actors[super.gameState.targetIdx[0]].questChat / 40 + ".txt", 108);
            super.chatLine = 0;
            setScreenType(134);
            setNextScreen(134);
            setDialogState(999, true);
        } else
        if(super.dialogState == 107 || super.dialogState == 109)
            ;
        else
        if(super.dialogState == 108)
        {
            // Events 2000 and 2009 move on to 2001 and 2010 before the text loads. Only the events
            // listed load their page from script_chat_quest.txt at chatPos.
            if(super.eventId == 2000 || super.eventId == 2009)
                super.eventId++;
            if(super.eventId == 21 || super.eventId == 23 || super.eventId == 26 || super.eventId == 27 || super.eventId == 32 || super.eventId == 34 || super.eventId == 35 || super.eventId == 41 || super.eventId == 42 || super.eventId == 2001 || super.eventId == 2010)
                super.canvas.loadStageText(super.chatPos, "/data/script_chat_quest.txt", 107);
            setQuestMarkers();
            startScript();
            // The hint shows for event 34 only after at least one clear and while not paused.
            // State 110 does the same for event 30.
            if(super.eventId == 34 && super.canvas.clearCount >= 1 && !super.canvas.paused)
                super.showHint = true;
            setNextScreen(201);
            setDialogState(999, true);
        } else
        if(super.dialogState == 110)
        {
            // chatPage counts dialog pages; the next step of the event chain runs only when it
            // reaches frameLimit.
            super.canvas.chatPage++;
            if(super.canvas.chatPage == super.canvas.chatPages)
            {
                // At the last page the event chain moves on. Most steps spawn the next event with
                // its text rows. The listed dialog-only events close with 107 or 109 and set
                // eventId 9999, which drawDialogBox skips. The listed final events end the script
                // and return to the window's top menu or to the map.
                if(super.eventId == 21)
                    spawnEvent(22, 1, 1);
                else
                if(super.eventId == 22 || super.eventId == 25 || super.eventId == 26 || super.eventId == 31 || super.eventId == 32 || super.eventId == 34 || super.eventId == 36 || super.eventId == 41 || super.eventId == 43)
                {
                    if(super.screenType == 134)
                        setDialogState(107, false);
                    else
                        setDialogState(109, false);
                    super.eventId = 9999;
                } else
                if(super.eventId == 37 || super.eventId == 38 || super.eventId == 40 || super.eventId == 45 || super.eventId == 2007 || super.eventId == 2012)
                {
                    endEvent();
                    if(super.screenType == 3 || super.screenType == 4 || super.screenType == 5 || super.screenType == 6)
                    {
                        setNextScreen(103);
                    } else
                    {
                        // Ending event 2007 sets eventStep to 1, so state 1 does not start the
                        // opening event again on a later load.
                        if(super.eventId == 2007)
                            super.gameState.eventStep = 1;
                        setScreenType(super.playPhase);
                    }
                } else
                if(super.eventId == 23)
                    spawnEvent(24, 3, 3);
                else
                if(super.eventId == 24)
                    spawnEvent(25, 4, 4);
                else
                if(super.eventId == 27)
                    spawnEvent(28, 7, 7);
                else
                if(super.eventId == 28)
                    spawnEvent(29, 8, 8);
                else
                if(super.eventId == 29)
                    spawnEvent(30, 9, 9);
                else
                if(super.eventId == 30)
                    spawnEvent(31, 10, 10);
                else
                if(super.eventId == 35)
                    spawnEvent(36, 15, 15);
                else
                if(super.eventId == 39)
                    spawnEvent(40, 19, 19);
                else
                if(super.eventId == 42)
                    spawnEvent(43, 22, 22);
                else
                if(super.eventId == 44)
                    spawnEvent(45, 25, 25);
                else
                if(super.eventId == 2001)
                {
                    // 2001 starts the camera pan of event 2002 with a single page. panSides starts
                    // and ends on the same side, taken from actors[0].facing.
                    super.eventId++;
                    super.canvas.chatPage = 0;
                    super.canvas.chatPages = 1;
                    panSides = new int[2];
                    panSides[0] = panSides[1] = super.actors[0].facing;
                } else
                if(super.eventId == 2002)
                    spawnEvent(2003, 29, 29);
                else
                if(super.eventId == 2003)
                    spawnEvent(2005, 30, 30);
                else
                if(super.eventId == 2005)
                    spawnEvent(2007, 31, 31);
                else
                if(super.eventId == 2010)
                    spawnEvent(2011, 33, 33);
                else
                if(super.eventId == 2011)
                    spawnEvent(2012, 34, 34);
                // The events that now continue a dialog reload their page from
                // script_chat_quest.txt at chatPos.
                if(super.eventId == 22 || super.eventId == 24 || super.eventId == 25 || super.eventId == 28 || super.eventId == 29 || super.eventId == 30 || super.eventId == 31 || super.eventId == 36 || super.eventId == 40 || super.eventId == 43 || super.eventId == 45 || super.eventId >= 2003 && super.eventId <= 2007 || super.eventId >= 2010 && super.eventId <= 2012)
                    super.canvas.loadStageText(super.chatPos, "/data/script_chat_quest.txt", 107);
                if(super.eventId == 30 && super.canvas.clearCount >= 1 && !super.canvas.paused)
                    super.showHint = true;
            }
            setQuestMarkers();
            if(super.dialogState == 110 && super.eventId != 2001)
                setDialogState(999, true);
        } else
        if(super.dialogState == 111)
        {
            super.actors[0].action = 1005;
            super.actors[0].frame = -1;
            super.actors[0].frameEnd = 2;
            setDialogState(999, true);
        } else
        if(super.dialogState == 113)
        {
            // Opens stage select on screen 8, with the menu reset so slotIndex and the selection
            // start fresh.
            openStageSelect();
            resetMenu();
            setScreenType(8);
            setDialogState(999, true);
        } else
        if(super.dialogState == 115)
        {
            // Closing stage select releases its images and data, so the next visit loads them
            // again.
            releasePopupImages();
            super.stageImages = null;
            super.stageData = null;
            setScreenType(super.playPhase);
            setDialogState(999, true);
        } else
        if(super.dialogState == 117)
        {
            // The player's map position and facing are kept in canvas.savedPlayer because
            // loadStageData rebuilds the actors array and puts the camera back at 0.
            if(super.canvas.savedPlayer == null)
                super.canvas.savedPlayer = new Actor();
            super.canvas.savedPlayer.pos[0] = (short)(super.actors[0].pos[0] - super.camera[0]);
            super.canvas.savedPlayer.pos[1] = (short)(super.actors[0].pos[1] - super.camera[1]);
            super.canvas.savedPlayer.facing = super.actors[0].facing;
            super.actors = null;
            super.actorImages = null;
            super.gameState.npcIds = null;
            super.gameState.npcData = null;
            loadStageData();
            loadActorImages();
            sortDrawOrder();
            // The player's position is restored relative to the camera that loadStageData reset,
            // so the player stands where the effect began.
            super.actors[0].pos[0] = super.canvas.savedPlayer.pos[0];
            super.actors[0].pos[1] = super.canvas.savedPlayer.pos[1];
            System.out.println(" ch[0].cXY[0] = gm.ch.cXY[0]====" + super.actors[0].pos[0]);
            super.actors[0].facing = super.canvas.savedPlayer.facing;
            super.endingMode = false;
            // Keys come back after the effect (103 stopped them).
            super.inputEnabled = true;
            armAreaTrigger();
            setScreenType(super.playPhase);
            setDialogState(999, true);
        } else
        if(super.dialogState == 119)
        {
            // Events 254, 275 and 287 move on at once; the others only after their last page. The
            // next event's id and text rows come from script_info_end.txt, row eventId − 254, so
            // event 260 reads row 6.
            super.canvas.chatPage++;
            if(super.canvas.chatPage == super.canvas.chatPages || super.eventId == 254 || super.eventId == 275 || super.eventId == 287)
            {
                short eventRow[] = super.canvas.readShortArray("/data/script_info_end.txt", 3, super.eventId - 254);
                spawnEvent(eventRow[0], eventRow[1], eventRow[2]);
                if(super.eventId == 274)
                {
                    super.canvas.textLines = new String[11];
                    for(int i = 0; i < 11; i++)
                        super.canvas.setMapName(super.canvas.readTextLine("/data/script_chat_end2.txt", i, 24), 24, 1, i);

                } else
                if(super.eventId == 287)
                {
                    super.canvas.textLines = new String[8];
                    for(int i = 0; i < 8; i++)
                        super.canvas.setMapName(super.canvas.readTextLine("/data/script_chat_end2.txt", i + 12, 24), 24, 1, i);

                } else
                {
                    super.canvas.loadStageText(super.chatPos, "/data/script_chat_end.txt", 164);
                    // Reaching event 256 or 276 starts the dialog part on screen 151. For 276 the
                    // player is moved up by the 8 pixels per step walked in the epilogue, to match
                    // where drawEndingScene last drew them.
                    if(super.eventId == 256 || super.eventId == 276)
                    {
                        if(super.eventId != 256 && super.eventId == 276)
                            super.actors[0].pos[1] -= super.scrollStep * 8;
                        setQuestMarkers();
                        startScript();
                        setScreenType(151);
                        super.inputEnabled = true;
                    }
                }
            }
            setDialogState(999, true);
        } else
        if(super.dialogState == 121)
        {
            super.canvas.prepareEnding();
            // dialogState is set directly to 123, so the clean-up runs on the next updateState
            // call, after prepareEnding.
            super.dialogState = 123;
        } else
        if(super.dialogState == 123 || super.dialogState == 125)
        {
            super.effectFrames = null;
            super.effectPositions = null;
            clearEventImages();
            endEvent();
            // State 123 starts the epilogue: inEpilogue is set before resetStage, and state 1
            // reads it to set up the walk. State 125 sets up the closing text with 366 scroll
            // steps, its image and track 15, on screen 152.
            if(super.dialogState == 123)
            {
                super.canvas.inEpilogue = true;
                resetStage();
            } else
            if(super.dialogState == 125)
            {
                super.scrollStep = 0;
                super.scrollMax = 366;
                super.canvas.textLines = new String[2];
                for(int i = 0; i < 2; i++)
                    super.canvas.setMapName(super.canvas.readTextLine("/data/thanks.txt", i, 18), 18, 1, i);

                super.effectFrames = new Image[1];
                super.effectFrames[0] = super.canvas.loadImage("/img/ui/63");
                super.canvas.playTrack(true, 15, super.canvas.soundOption);
                setScreenType(152);
            }
            if(super.dialogState == 123)
                super.dialogState = 999;
            else
                setDialogState(999, true);
        } else
        if(super.dialogState == 127)
        {
            // The closing text has scrolled scrollMax steps. The epilogue flag and its image are
            // cleared, and the map comes back with its music.
            super.canvas.inEpilogue = false;
            super.effectFrames = null;
            setScreenType(super.playPhase);
            super.canvas.playMapMusic();
            setDialogState(999, true);
        } else
        if(super.dialogState == 129)
        {
            // Applies the screen, next sub-screen and return state saved before the reward, and
            // resets each saved value to 999 once used. A return state of 103 or 117 stays queued
            // for the next call.
            super.menuImage = null;
            clearMessage();
            if(super.pendingScreen != 999)
            {
                setScreenType(super.pendingScreen);
                super.pendingScreen = 999;
            }
            if(super.pendingNext != 999)
            {
                setNextScreen(super.pendingNext);
                super.pendingNext = 999;
            }
            if(super.returnState != 999)
                super.dialogState = super.returnState;
            if(super.dialogState != 103 && super.dialogState != 117)
                setDialogState(999, true);
        } else
        if(super.dialogState == 131)
        {
            if(super.actors[0].lifeState == 0)
            {
                // Each direction owns four hotkeys: key 1 picks the first, key 3 the second, then
                // keys 7 and 9 the third and fourth. Direction 2 with key 3 gives index 9.
                short index = (short)(super.skillRow * 4);
                if(super.lastKey == super.canvas.keyNum3Code)
                    index++;
                else
                if(super.lastKey == super.canvas.keyNum7Code)
                    index += 2;
                else
                if(super.lastKey == super.canvas.keyNum9Code)
                    index += 3;
                if(super.gameState.equips[0][index] != -1)
                    ;
            }
            setDialogState(999, true);
        } else
        if(super.dialogState == 137 || super.dialogState == 139 || super.dialogState == 141)
        {
            // Ends the NPC event for the targeted actor and clears its images.
            finishNpcEvent(super.gameState.targetIdx[0]);
            endEvent();
            clearEventImages();
            setDialogState(999, true);
        } else
        if(super.dialogState == 899)
        {
            releasePopupImages();
            closeMenu();
            super.warpStep = -1;
            playSound(24, false);
            setScreenType(159);
            setDialogState(999, false);
        } else
        if(super.dialogState == 900)
            super.dialogState++;
        else
        if(super.dialogState == 901)
        {
            super.canvas.stopMusic();
            resetStage();
            super.dialogState = 999;
        } else
        if(super.dialogState == 902)
        {
            releasePopupImages();
            // The warp confirmation opens with selector on yes.
            super.selector = 0;
            setScreenType(157);
            setDialogState(999, true);
        } else
        if(super.dialogState == 903)
        {
            releasePopupImages();
            // Not enough gold for the stage: alert 23 shows on screen 139, and fire or
            // tickAnimation closes it through state 905.
            super.alertIndex = 23;
            super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/alert.txt", super.alertIndex, 50), 25, 2, 3);
            super.alertTimer = 0;
            setScreenType(139);
            setDialogState(999, true);
        } else
        if(super.dialogState == 905)
        {
            // Leaving stage select without warping clears battlePending, which the choice had set.
            super.gameState.battlePending = false;
            releasePopupImages();
            setScreenType(super.playPhase);
            setDialogState(999, true);
        } else
        if(super.dialogState == 907)
        {
            if(super.currentMusic >= 1 && super.currentMusic <= 14 || super.currentMusic == 24 || super.currentMusic == 89 || super.currentMusic == 90)
                super.currentMusic = -1;
            // The world map opens at the current area and map. worldPos is row areaIndex of that
            // world's map file (six values), and the map's name is line areaIndex of the area's
            // map_name.txt.
            super.worldId = super.gameState.area;
            super.areaIndex = super.gameState.mapNo;
            super.mapState = 0;
            super.worldPos = new int[6];
            super.worldPos = super.canvas.readIntArrayFile("/data/map/world_map_" + super.worldId + ".txt", 6, super.areaIndex);
            for(int i = 0; i < super.worldPos.length; i++)
                System.out.println("33333wPos[" + i + "]===" + super.worldPos[i]);

            String mapName = super.canvas.readTextLine("/data/map/a" + super.worldId + "/map_name.txt", super.areaIndex, 15);
            super.canvas.loadTextLines(mapName, 15, 1, 3);
            openWorldMap();
            setScreenType(140);
            setDialogState(999, true);
        } else
        if(super.dialogState == 913)
        {
            moveWorldCursor(super.lastKey);
            setDialogState(999, true);
        } else
        if(super.dialogState == 915)
        {
            // Closing the world map drops worldPos, and the map screen returns.
            closeWorldMap();
            super.worldPos = null;
            setScreenType(super.playPhase);
            setDialogState(999, true);
        } else
        if(super.dialogState == 909)
        {
            closeWorldMenu();
            setDialogState(999, true);
        } else
        if(super.dialogState == 990)
        {
            resumeGame();
            setDialogState(999, true);
        } else
        if(super.dialogState == 993)
        {
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
            setDialogState(999, true);
        } else
        if(super.dialogState == 995)
        {
            // Pausing stops the player and the music and resets the pause menu to menuState 1000
            // with selector on its first entry.
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
            if(super.currentMusic >= 1 && super.currentMusic <= 14 || super.currentMusic == 24)
                super.currentMusic = -1;
            super.canvas.stopMusic();
            resetMenu();
            // With changed set, further keys go to handlePauseKey.
            super.canvas.paused = true;
            super.menuState = 1000;
            super.selector = 0;
            setDialogState(999, true);
        } else
        if(super.dialogState == 1000)
        {
            // Leaving an NPC menu list clears its slots, message and images. It returns to the map
            // from the map list (screenType 161), otherwise to the window's top menu.
            super.menuSlots = null;
            clearMessage();
            super.menuImages = null;
            if(super.screenType == 161)
                setScreenType(super.playPhase);
            else
                setNextScreen(103);
            setDialogState(999, true);
        } else
        if(super.dialogState == 1001)
        {
            // Opens the entry at listTop + listOffset of the menu list as text (162).
            loadMenuEntry(super.menuSlots[super.listTop + super.listOffset], 1);
            super.menuImage = super.canvas.loadImage("/img/ui_text/14");
            if(super.screenType == 161)
                setScreenType(162);
            setNextScreen(162);
            setDialogState(999, true);
        } else
        if(super.dialogState == 1003)
        {
            // Backing out of an entry: an actor with a single entry closes the dialog outright,
            // and one with more returns to the list.
            if(super.actors[super.gameState.targetIdx[0]].menuCount == 1)
            {
                closeDialog();
            } else
            {
                if(super.screenType == 162)
                    setScreenType(161);
                setNextScreen(161);
            }
            setDialogState(999, true);
        } else
        if(super.dialogState == 1005)
        {
            setCharacterStat(super.listTop + super.listOffset, 1);
            setDialogState(999, true);
        } else
        if(super.dialogState == 1007)
        {
            // Rebuilds the targeted actor's menu list after a reward. With no pendingScreen,
            // screenType is set to 161 directly, without setScreenType.
            clearMessage();
            super.menuSlots = null;
            super.menuSlots = new int[super.actors[super.gameState.targetIdx[0]].menuCount];
            loadNpcMenu(super.gameState.targetIdx[0] - 1, super.gameState.targetIdx[0], 1);
            initMenuSlots(super.actors[super.gameState.targetIdx[0]].menuCount, 2, 0);
            super.listOffset = 0;
            super.listTop = 0;
            if(super.pendingScreen == 999)
            {
                super.screenType = 161;
            } else
            {
                setScreenType(super.pendingScreen);
                super.pendingScreen = 999;
            }
            super.subScreen = 161;
            setDialogState(999, true);
        } else
        if(super.dialogState == 1009)
        {
            closeResult();
            setDialogState(999, true);
        }
    }

    /**
     * Fire acts on the actor that checkQuestTrigger found. Kinds 0 and 15 open window 4 (7), kinds
     * 1, 2, 4, 16 and 17 window 3 (5), kind 5 the inn (33) and kind 6 the smith (31). Other actors
     * get the quest chat, then the menu, then the shop, except kind 14, which gets nothing.
     */
    public void handleMapActionKey(int phase, int key)
    {
        if(key == super.canvas.fireKey || key == super.canvas.keyNum5Code)
        {
            if(super.gameState.targetIdx[0] != -1)
            {
                int npcType = super.actors[super.gameState.targetIdx[0]].kindId;
                if(npcType == 0 || npcType == 15)
                    setDialogState(7, false);
                else
                if(npcType == 1 || npcType == 2 || npcType == 4 || npcType == 16 || npcType == 17)
                    setDialogState(5, false);
                else
                if(npcType == 5)
                    setDialogState(33, false);
                else
                if(npcType == 6)
                    setDialogState(31, false);
                else
                if(super.actors[super.gameState.targetIdx[0]].questChat != -1 && super.actors[super.gameState.targetIdx[0]].questChat != -2)
                    setDialogState(105, false);
                else
                if(super.actors[super.gameState.targetIdx[0]].menuId != -1)
                    setDialogState(96, false);
                else
                if(super.actors[super.gameState.targetIdx[0]].kindId != 14)
                    setDialogState(101, false);
            } else
            if(super.portalPos[0] != -1 && super.portalPos[1] != -1 && super.actors[0].pos[0] >= super.camera[0] + super.portalPos[0] && super.actors[0].pos[0] <= super.camera[0] + super.portalPos[0] + 36 && super.actors[0].pos[1] >= super.camera[1] + super.portalPos[1] && super.actors[0].pos[1] <= super.camera[1] + super.portalPos[1] + 36)
                setDialogState(113, false);
        } else
        if(key == super.canvas.keyNum1Code || key == super.canvas.keyNum3Code || key == super.canvas.keyNum7Code || key == super.canvas.keyNum9Code)
        {
            // Keys 1, 3, 7 and 9 pass through lastKey to state 131, which chooses the hotkey index
            // from skillRow.
            super.lastKey = key;
            setDialogState(131, false);
        }
        // Every action queued above stops the player and sets it idle here in one place, so the
        // player does not keep walking while a window opens.
        if(super.dialogState == 7 || super.dialogState == 5 || super.dialogState == 33 || super.dialogState == 31 || super.dialogState == 105 || super.dialogState == 96 || super.dialogState == 101 || super.dialogState == 113 || super.dialogState == 131)
        {
            stopPlayer();
            super.actors[0].action = super.idleAction;
            super.actors[0].frame = 0;
        }
    }

    /**
     * Picks the first actor, in index order from 1, within 32 pixels of the player on both axes,
     * and stores it in targetIdx[0], or −1 when none is in reach. A player at (100, 100) reaches
     * actors at 68..132 on each axis.
     */
    public void checkQuestTrigger()
    {
        int reachX;
        int reachY;
        reachX = 32;
        reachY = 32;
        super.gameState.targetIdx[0] = -1;
        for(int x = 1; x < super.gameState.actorCounts[0] + 1; x++)
            if(super.actors[x].pos[0] >= super.actors[0].pos[0] - reachX && super.actors[x].pos[0] <= super.actors[0].pos[0] + reachX && super.actors[x].pos[1] >= super.actors[0].pos[1] - reachY && super.actors[x].pos[1] <= super.actors[0].pos[1] + reachY)
            {
                super.gameState.targetIdx[0] = (short)x;
                break;
            }

        // Coming near NPC id 9014 starts event 2009 when event flag 20 is set. questTriggered is
        // set even when the flag is not, so the check happens only on the first approach for this
        // screen instance.
        if(super.gameState.targetIdx[0] != -1 && super.gameState.npcIds[super.gameState.targetIdx[0] - 1] == 9014 && !questTriggered)
        {
            if(super.gameState.eventFlags[20] == 1)
            {
                super.actors[0].action = super.idleAction;
                super.actors[0].frame = 0;
                stopPlayer();
                spawnEvent(2009, 32, 32);
                setScreenType(201);
                setDialogState(108, false);
            }
            questTriggered = true;
        }
    }

    /**
     * Reads the recipe at itemCursor. materialInfo holds the number of materials at 0, then id and
     * needed amount at 1 + 2j and 2 + 2j: seven shorts, so three materials at most. materialCount
     * adds up the bag quantity of each material over all slots.
     */
    public void loadMaterials()
    {
        // The recipe row is id % 200, so recipe 2210 reads row 10 of the jewel or cooking file for
        // screen 5 or 6.
        super.tempValue = super.itemIds[super.itemCursor] % 200;
        materialCount = new short[3];
        if(super.screenType == 5)
            materialInfo = super.canvas.readShortArray("/data/item/jewel_material_no.txt", 7, super.tempValue);
        else
        if(super.screenType == 6)
            materialInfo = super.canvas.readShortArray("/data/item/cooking_material_no.txt", 7, super.tempValue);
        // menuOffset and tempValue serve as scratch values here and overwrite what other code
        // stored in them.
        super.menuOffset = 0;
        for(int i = 0; i < super.gameState.storage[0].size(); i++)
        {
            super.menuOffset = getSlotField(0, i);
            for(int j = 0; j < materialInfo[0]; j++)
                if(super.menuOffset == materialInfo[1 + j * 2])
                {
                    super.tempValue = getSlotField(1, i);
                    // A quantity of −1 is not added to the count.
                    if(super.tempValue != -1)
                        materialCount[j] = (short)(materialCount[j] + super.tempValue);
                }

        }

        // Material names are read from the item name file of their category (id / 200) at line id
        // % 200.
        materialNames = new String[materialInfo[0]];
        for(int i = 0; i < materialInfo[0]; i++)
        {
            super.itemCategory = (short)(materialInfo[1 + i * 2] / 200);
            super.menuOffset = materialInfo[1 + i * 2] % 200;
            super.canvas.loadTextLines(super.canvas.readTextLine("/data/item/item_name_" + super.itemCategory + ".txt", super.menuOffset, 12), 12, 1, 104);
            materialNames[i] = super.canvas.footer;
        }

    }

    /**
     * Keeps the four crafting labels in step with listTop. Shift 0 moves the labels down one and
     * shift 1 moves them up one; in both cases the caller then writes the new edge label. Shift 2
     * reads all four from the item name files, so it needs at least four recipes from listTop.
     */
    public void updateItemNames(int shift)
    {
        if(shift == 0)
        {
            for(int i = 3; i > 0; i--)
                menuLabels[i] = menuLabels[i - 1];

        } else
        if(shift == 1)
        {
            for(int i = 0; i < 3; i++)
                menuLabels[i] = menuLabels[i + 1];

        } else
        if(shift == 2)
        {
            int i = 0;
            super.tempValue = 0;
            for(i = super.listTop; i < super.listTop + 4; i++)
            {
                super.menuOffset = super.itemIds[i] % 200;
                int category = super.itemIds[i] / 200;
                String itemName = super.canvas.readTextLine("/data/item/item_name_" + category + ".txt", super.menuOffset, 12);
                super.canvas.loadTextLines(itemName, 12, 1, 104);
                menuLabels[super.tempValue] = super.canvas.footer;
                super.tempValue++;
            }

        }
    }

    /**
     * Loads line menuLine of menu_list.txt as the window's menu text. The states use 0 for the NPC
     * windows, 1 for the smith and 2 for the inn.
     */
    public void loadMenuList(int menuLine)
    {
        super.canvas.loadTextLines(super.canvas.readTextLine("/data/chat/menu_list.txt", menuLine, 40), 8, 5, 2);
    }

    /**
     * Runs once per frame from paint and does nothing while paused. It times alerts and closes
     * them, advances the banner and blink timers, and drives the smith roll, the inn fade, the
     * ending walks and the camera pan of event 2002.
     */
    public void tickAnimation()
    {
        if(!super.canvas.paused)
        {
            if(super.alertTimer < 20)
            {
                super.alertTimer++;
            } else
            {
                super.alertTimer = 99;
                // Once alertTimer passes 20 it stays at 99, so this branch runs on every idle
                // frame. A listed message screen entered without alertTimer being reset closes on
                // its first idle frame.
                if(super.dialogState == 999)
                    if(super.screenType == 5)
                    {
                        if(super.subScreen == 115)
                            setDialogState(53, false);
                        else
                        if(super.subScreen == 120)
                            setDialogState(73, false);
                        else
                        if(super.subScreen == 119)
                            setDialogState(51, false);
                        else
                        if(super.subScreen == 500)
                            setDialogState(93, false);
                        else
                        if(super.subScreen == 135)
                            setDialogState(99, false);
                    } else
                    if(super.screenType == 6)
                    {
                        if(super.subScreen == 128)
                            setDialogState(77, false);
                        else
                        if(super.subScreen == 500)
                            setDialogState(93, false);
                        else
                        if(super.subScreen == 135)
                            setDialogState(99, false);
                        else
                        if(super.subScreen == 125)
                            setDialogState(80, false);
                    } else
                    if(super.screenType == 3 || super.screenType == 4)
                    {
                        if(super.subScreen == 500)
                            setDialogState(93, false);
                        else
                        if(super.subScreen == 135)
                            setDialogState(99, false);
                    } else
                    if(super.screenType == 139)
                        setDialogState(905, false);
                    else
                    if(super.screenType == 9)
                    {
                        if(super.returnState != 999)
                            setDialogState(129, false);
                        else
                        if(super.actors[super.gameState.targetIdx[0]].menuCount == 0)
                            setDialogState(129, false);
                        else
                            setDialogState(1007, false);
                    } else
                    if(super.screenType == 135)
                        setDialogState(103, false);
            }
            // nameTimer delays the NPC name banner; drawNpcNameBanner shows it only at 99.
            if(super.screenType == super.playPhase)
                if(super.nameTimer < 20)
                    super.nameTimer++;
                else
                    super.nameTimer = 99;
            // blinkTimer cycles 0..5 while any of the four window screens is open.
            if(super.screenType == 3 || super.screenType == 5 || super.screenType == 6 || super.screenType == 4)
                if(super.blinkTimer < 5)
                    super.blinkTimer++;
                else
                    super.blinkTimer = 0;
            if(super.screenType == 5)
            {
                if(super.subScreen == 117 || super.subScreen == 122)
                {
                    // The result state runs on the frame rollTimer equals 29; state 55 resets
                    // it.
                    rollTimer = super.canvas.wrapIncrement(rollTimer, 29);
                    if(rollTimer == 29)
                        if(mode == 0)
                            setDialogState(57, false);
                        else
                        if(mode == 1)
                            setDialogState(59, false);
                        else
                        if(mode == 2)
                            setDialogState(63, false);
                        else
                        if(mode == 3)
                            setDialogState(69, false);
                }
            } else
            if(super.screenType == 6)
            {
                // fadeStep climbs to 10 over ten frames, then queues state 88. drawFade draws
                // alpha 255 − 20 * fadeStep, which falls from 255 to 55.
                if(super.subScreen == 163)
                    if(fadeStep < 10)
                        fadeStep++;
                    else
                        setDialogState(88, false);
            } else
            if(super.screenType == 150)
            {
                // Ending walks advance scrollStep by one per frame up to scrollMax. Then events
                // 254 and 275 move to the next ending event (119), and events 251..253 restore the
                // map (117).
                if(super.scrollStep < super.scrollMax)
                    super.scrollStep++;
                else
                if(super.eventId == 254)
                    setDialogState(119, false);
                else
                if(super.eventId == 275)
                {
                    super.hintState = 99;
                    setDialogState(119, false);
                } else
                if(super.eventId >= 251 && super.eventId <= 253)
                    setDialogState(117, false);
            } else
            if(super.screenType == 152)
            {
                // The closing text scrolls one step per frame until scrollMax, then state 127
                // returns to the map.
                if(super.scrollStep < super.scrollMax)
                    super.scrollStep++;
                else
                    setDialogState(127, false);
            } else
            if(super.screenType == 201 && super.eventId == 2002)
            {
                // Scrolls the camera around the map one side after another and moves all actors with it.
                boolean moved = false;
                int x = 0;
                int y = 0;
                // The pan works through sides 0..3 at 8 pixels a frame. Side 0 raises camera[0]
                // toward 0, side 1 lowers camera[1] to scrollBounds[3], side 2 lowers camera[0] to
                // scrollBounds[1], and side 3 raises camera[1] toward 0. At a limit the pan moves
                // on to the next side, and it ends when the side comes back to panSides[1].
                if(panSides[0] == 0)
                    if(super.camera[0] + 8 < 0)
                    {
                        moved = true;
                        // tileOffset moves by one tile when camera[0] % 24 hits the tested
                        // remainder, and stays within the map's tile count, so the tile window
                        // follows the pan.
                        if(super.camera[0] % 24 == -1 && super.tileOffset[0] > 0)
                            super.tileOffset[0]--;
                        super.camera[0] += 8;
                        x = 8;
                    } else
                    if(panSides[0] == 3)
                    {
                        panSides[0] = 0;
                    } else
                    {
                        panSides[0]++;
                        if(panSides[0] == panSides[1])
                        {
                            moved = false;
                            setDialogState(110, false);
                        }
                    }
                if(panSides[0] == 1 && super.dialogState != 110)
                    if(super.camera[1] - 8 >= super.scrollBounds[3])
                    {
                        moved = true;
                        if(super.camera[1] % 24 == -17 && super.tileOffset[1] + super.viewTiles[0] < super.mapTiles[0])
                            super.tileOffset[1]++;
                        super.camera[1] -= 8;
                        y = -8;
                    } else
                    {
                        if(panSides[0] == 3)
                            panSides[0] = 0;
                        else
                            panSides[0]++;
                        if(panSides[0] == panSides[1])
                        {
                            moved = false;
                            setDialogState(110, false);
                        }
                    }
                // The dialogState checks keep the next side from moving on the frame the pan ended.
                if(panSides[0] == 2 && super.dialogState != 110)
                    if(super.camera[0] - 8 >= super.scrollBounds[1])
                    {
                        moved = true;
                        if(super.camera[0] % 24 == -17 && super.tileOffset[0] + super.viewTiles[1] < super.mapTiles[1])
                            super.tileOffset[0]++;
                        super.camera[0] -= 8;
                        x = -8;
                    } else
                    if(panSides[0] == 3)
                    {
                        panSides[0] = 0;
                    } else
                    {
                        panSides[0]++;
                        if(panSides[0] == panSides[1])
                        {
                            moved = false;
                            setDialogState(110, false);
                        }
                    }
                if(panSides[0] == 3 && super.dialogState != 110)
                    if(super.camera[1] + 8 < 0)
                    {
                        moved = true;
                        if(super.camera[1] % 24 == -1 && super.tileOffset[1] > 0)
                            super.tileOffset[1]--;
                        super.camera[1] += 8;
                        y = 8;
                    } else
                    {
                        if(panSides[0] == 3)
                            panSides[0] = 0;
                        else
                            panSides[0]++;
                        if(panSides[0] == panSides[1])
                        {
                            moved = false;
                            setDialogState(110, false);
                        }
                    }
                // Actor positions are screen positions, camera included, so every actor, the
                // player too, is shifted by the same amount as the camera to stay on its map spot.
                if(moved)
                {
                    for(int t = 0; t < super.gameState.actorCounts[0] + 1; t++)
                    {
                        super.actors[t].pos[0] = (short)(super.actors[t].pos[0] + x);
                        super.actors[t].pos[1] = (short)(super.actors[t].pos[1] + y);
                    }

                }
            }
        }
    }

    /**
     * Moves row and scroll of the seven-cell strip drawn by drawEnhancePanel. With more than three
     * entries the cursor walks to cell 3, scrolls while scroll < length − 7, then walks to the
     * last cell. With 10 entries, right from row 3, scroll 0 gives scroll 1..3, then row 4..6
     * (entry 9).
     */
    public void moveCursor(short ids[], short row, short scroll)
    {
        if(super.lastKey != super.canvas.keyLeftCode && super.lastKey != super.canvas.keyNum4Code)
        {
            if(super.lastKey == super.canvas.keyRightCode || super.lastKey == super.canvas.keyNum6Code)
                if(ids.length <= 3)
                {
                    if(row < ids.length - 1)
                        row++;
                } else
                if(row < 3)
                    row++;
                else
                if(row == 3)
                {
                    if(scroll < ids.length - 7)
                        scroll++;
                    else
                    if(row + 1 < ids.length - scroll)
                        row++;
                } else
                if(row > 3 && row + scroll < ids.length - 1)
                    row++;
        } else
        if(ids.length <= 3)
        {
            if(row > 0)
                row--;
        } else
        if(row > 0 && row < 3)
            row--;
        else
        if(row == 3)
        {
            if(scroll > 0)
                scroll--;
            else
                row--;
        } else
        if(row > 3)
            row--;
        // The parameters are copies, so the results are written back at the end. Only modes 0..2
        // with cursorIndex 1 write to the material fields; everything else writes to the item
        // fields.
        if(mode == 0 || mode == 1 || mode == 2)
            if(cursorIndex == 1)
            {
                materialRow = row;
                super.materialScroll = scroll;
                super.materialCursor = (short)(super.materialScroll + materialRow);
                return;
            }
        itemRow = row;
        super.itemScroll = scroll;
        super.itemCursor = (short)(super.itemScroll + itemRow);
    }

    /**
     * Rolls once and sets success. Type 0 is the item enhancement chance and type 1 the gem
     * upgrade chance. In both, chance is a percentage compared with the roll: if the roll lies in
     * 0..99, chance 100 always succeeds and chance -1 never does.
     */
    public void calcSuccessRate(int rateType)
    {
        super.randomRoll = super.canvas.randomInt(100);
        int chance = 0;
        if(rateType == 0)
        {
            // Materials 3432, 3433 and 3434 fix the chance at 60, 80 and 100 and take precedence
            // over the level table. Otherwise chanceLevel picks the chance: 100 at level 1, falling
            // to 2 at level 8, and -1 at level 9. So a level 9 item only succeeds with one of
            // those three materials.
            if(super.materialIds[selectedIndex[1]] == 3432)
                chance = 60;
            else
            if(super.materialIds[selectedIndex[1]] == 3433)
                chance = 80;
            else
            if(super.materialIds[selectedIndex[1]] == 3434)
                chance = 100;
            else
            if(chanceLevel == 1)
                chance = 100;
            else
            if(chanceLevel == 2)
                chance = 80;
            else
            if(chanceLevel == 3)
                chance = 60;
            else
            if(chanceLevel == 4)
                chance = 40;
            else
            if(chanceLevel == 5)
                chance = 20;
            else
            if(chanceLevel == 6)
                chance = 10;
            else
            if(chanceLevel == 7)
                chance = 5;
            else
            if(chanceLevel == 8)
                chance = 2;
            else
            if(chanceLevel == 9)
                chance = -1;
            // Success means the roll is strictly below chance: chance 60 succeeds on rolls 0..59, which
            // is 60 of the 100 values.
            if(super.randomRoll < chance)
                success = true;
            else
                success = false;
        } else
        if(rateType == 1)
        {
            // Gem upgrade chance is 100 minus the lower grade plus nine times the higher: grades 3
            // and 2 give 100 − (2 + 27) = 71, and two grade 9 gems give 10. Materials 3435, 3436
            // and 3437 set 60, 80 and 100 instead.
            if(costBases[0] >= costBases[1])
            {
                // higherGrade records the higher of the two gem grades; a tie counts as the first.
                higherGrade = costBases[0];
                chance = 100 - (costBases[1] + costBases[0] * 9);
            } else
            if(costBases[0] < costBases[1])
            {
                higherGrade = costBases[1];
                chance = 100 - (costBases[0] + costBases[1] * 9);
            }
            if(super.materialIds[selectedIndex[1]] == 3435)
                chance = 60;
            else
            if(super.materialIds[selectedIndex[1]] == 3436)
                chance = 80;
            else
            if(super.materialIds[selectedIndex[1]] == 3437)
                chance = 100;
            if(super.randomRoll < chance)
                success = true;
            else
                success = false;
        }
    }

    /**
     * Loads the smith images: the enhancement images and item icons, frames ui/81 to ui/84, and
     * the number image. unloadResources and state 23 release them.
     */
    public void loadResources()
    {
        loadEnhanceImages();
        loadItemIcons();
        super.enhanceFrames = new Image[4];
        for(int i = 0; i < 4; i++)
            super.enhanceFrames[i] = super.canvas.loadImage("/img/ui/" + (81 + i));

        super.numberImage = super.canvas.loadImage("/img/no/15");
    }

    /**
     * Does nothing while BaseScreen.isBusy() is true. Otherwise it drops the item icons, button
     * images, frames and number image.
     */
    public void unloadResources()
    {
        if(BaseScreen.isBusy())
            return;
        releaseItemIcons();
        clearButtonImages();
        super.enhanceFrames = null;
        super.numberImage = null;
    }

    public void loadButtonImages()
    {
        buttonImages = new Image[2];
        buttonImages[0] = super.canvas.loadImage("/img/ui/47");
        buttonImages[1] = super.canvas.loadImage("/img/ui/48");
    }

    public void clearButtonImages()
    {
        buttonImages = null;
    }

    /**
     * Picks the arrow or marker for the current event. Events 30, 35 and 41 use arrow 0, the
     * listed events their arrow or marker index, and every other event neither (both −1).
     */
    public void setQuestMarkers()
    {
        super.markerIndex = -1;
        super.arrowIndex = -1;
        if(super.eventId != 30 && super.eventId != 35 && super.eventId != 41)
        {
            if(super.eventId == 32)
                super.arrowIndex = 2;
            else
            if(super.eventId == 21 || super.eventId == 26 || super.eventId == 27 || super.eventId == 29 || super.eventId == 34)
                super.arrowIndex = 3;
            else
            if(super.eventId == 24)
                super.markerIndex = 0;
            else
            if(super.eventId == 28 || super.eventId == 31)
                super.markerIndex = 1;
            else
            if(super.eventId == 22 || super.eventId == 36)
                super.markerIndex = 2;
        } else
        {
            super.arrowIndex = 0;
        }
    }

    /**
     * Must run before slot leaves the storage vectors. equips[1] references above the slot drop by
     * one. A worn reference to the slot loses its stats and has both halves (b − 8 and b) set to
     * −1. Worn references above it drop by one, so removing slot 4 turns 6 into 5.
     */
    public void releaseSlotRefs(int slot, int itemId)
    {
        for(int b = 0; b < 8; b++)
            if(slot < super.gameState.equips[1][b])
                super.gameState.equips[1][b]--;

        for(int b = 8; b < 16; b++)
            if(super.gameState.items[b] == slot)
            {
                loadItemInfo((short)itemId, (short)slot, 101, true, true);
                removeEquipStats();
                super.gameState.items[b - 8] = -1;
                super.gameState.items[b] = -1;
            }

        for(int b = 8; b < 16; b++)
            if(super.gameState.items[b] > slot)
                super.gameState.items[b]--;

    }

    /**
     * Uses up count of the inventory entry at slot: a larger stack only loses count, otherwise the
     * entry leaves the four vectors (after releaseSlotRefs). True when the entry went, so that the
     * slots after it moved down one.
     */
    public boolean consumeItem(int slot, int count)
    {
        int quantity = getSlotField(1, slot);
        // A count equal to the quantity removes the entry: quantity 3 with count 3 goes through
        // releaseSlotRefs and removal, and the method returns true.
        if(quantity > count)
        {
            super.gameState.storage[1].setElementAt(new Integer(quantity - count), slot);
            return false;
        }
        releaseSlotRefs(slot, getSlotField(0, slot));
        for(int i = 0; i < 4; i++)
            super.gameState.storage[i].removeElementAt(slot);

        return true;
    }

    /**
     * Draws the actors in drawOrder so that overlapping sprites stack correctly. Each gets a
     * shadow 3 pixels below its foot point, then its sprite.
     */
    public void drawSprites()
    {
        for(int i = 0; i < super.gameState.actorCounts[0] + 1; i++)
        {
            super.currentActor = super.drawOrder[i];
            super.playerX = super.actors[super.currentActor].pos[0];
            super.playerY = super.actors[super.currentActor].pos[1];
            if(super.currentActor == 0)
            {
                // && binds before ||, so action 1002 draws the player regardless of inEpilogue and
                // eventId.
                if((!super.canvas.inEpilogue || super.canvas.inEpilogue && super.eventId != 275) && super.actors[0].action == super.idleAction || super.actors[0].action == super.walkAction)
                {
                    drawShadow(super.actors[0].pos[0], super.actors[0].pos[1] + 3);
                    if(super.shadowLevel <= 4)
                        drawPlayerLayer(0);
                    // The idle picture is used only while walkTick / 3 is 0, that is walkTick
                    // 0..2. Other frames use the animated sprite.
                    if(super.actors[super.currentActor].action == super.idleAction && super.walkTick / 3 == 0)
                        drawPlayerIdle();
                    else
                        drawSprite();
                    if(super.shadowLevel <= 4)
                        drawPlayerLayer(1);
                }
            } else
            {
                drawShadow(super.playerX, super.playerY + 3);
                // npcType 13 and every type from 15 up use image 13, shifted 5 pixels left and 9
                // down. Sprites stand on their bottom centre (HCENTER | BOTTOM).
                if(super.actors[super.currentActor].kindId == 14)
                    super.graphics.drawImage(super.actorImages[super.actors[super.currentActor].kindId], super.playerX, super.playerY, Graphics.HCENTER | Graphics.BOTTOM);
                else
                if(super.actors[super.currentActor].kindId == 13)
                    super.graphics.drawImage(super.actorImages[super.actors[super.currentActor].kindId], super.playerX - 5, super.playerY + 9, Graphics.HCENTER | Graphics.BOTTOM);
                else
                if(super.actors[super.currentActor].kindId >= 15)
                    super.graphics.drawImage(super.actorImages[13], super.playerX - 5, super.playerY + 9, Graphics.HCENTER | Graphics.BOTTOM);
                else
                    super.graphics.drawImage(super.actorImages[super.actors[super.currentActor].kindId], super.playerX, super.playerY, Graphics.HCENTER | Graphics.BOTTOM);
                // The NPC mark sits above the sprite at the height in column 9 of that NPC's
                // npcData row, which is the actor index minus 1.
                drawNpcMark(super.currentActor, super.playerX, super.playerY - super.gameState.npcData[super.currentActor - 1][9]);
            }
        }

    }

    /**
     * Draws the NPC window's content by subScreen. The top menu shows its single entry,
     * menuChoices[0], highlighted at the cursor bar.
     */
    public void drawNpcWindow(int arg)
    {
        if(super.subScreen == 103)
        {
            super.canvas.drawTwoIconBar(9207904, super.cursorFrame[0], super.cursorFrame[1], 36 + super.baseX, (78 + super.baseY) + 0 * super.canvas.fontHeight, 104);
            super.graphics.setColor(0);
            super.graphics.setColor(16510917);
            // HCENTER | TOP centres the text on the screen width.
            super.graphics.drawString(super.canvas.menuChoices[0], super.canvas.screenWidth / 2, ((78 + super.baseY) + 0 * super.canvas.fontHeight) + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        } else
        if(super.subScreen == 7 || super.subScreen == 162)
            drawTextWindow();
        else
        if(super.subScreen == 500 || super.subScreen == 135 || super.subScreen == 136)
            drawFooterLines();
        else
        if(super.subScreen == 114 || super.subScreen == 134 && super.dialogState != 107 && super.dialogState != 109)
            drawShopPanel();
        else
        if(super.subScreen == 201)
            drawDialogBox();
        else
        if(super.subScreen == 161)
            drawMenuList(9);
        // The logo is kept off message, dialog and shop views, and off the quest chat unless it is
        // closing (107 or 109).
        if(super.subScreen != 500 && super.subScreen != 135 && super.subScreen != 136 && super.subScreen != 201 && super.subScreen != 114 && (super.subScreen != 134 || super.dialogState == 107 || super.dialogState == 109))
            super.graphics.drawImage(super.canvas.logo, super.canvas.screenWidth - 45, super.canvas.screenHeight - 40, 0);
    }

    /**
     * Chooses the smith panel by subScreen: the top menu or empty-list alert, rolling and result
     * panels, crafting, enhancement, or the shared talk, message, shop and list views.
     */
    public void drawSmithWindow(int arg)
    {
        if(super.subScreen == 103 || super.subScreen == 119)
        {
            if(super.subScreen == 103)
            {
                super.canvas.drawTwoIconBar(9207904, super.cursorFrame[0], super.cursorFrame[1], 41 + super.baseX, (61 + super.baseY) + menuIndex * super.canvas.fontHeight, 94);
                super.graphics.setColor(0);
                // Every menu choice is drawn one font height apart. The entry at menuIndex is lit
                // and the rest are drawn in the dim colour.
                for(int i = 0; i < super.canvas.menuChoices.length; i++)
                {
                    if(i == menuIndex)
                        super.graphics.setColor(16510917);
                    else
                        super.graphics.setColor(7102787);
                    super.graphics.drawString(super.canvas.menuChoices[i], super.canvas.screenWidth / 2, ((61 + super.baseY) + i * super.canvas.fontHeight) + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
                }

            } else
            if(super.subScreen == 119)
                drawFooterLines();
        } else
        if(super.subScreen == 117 || super.subScreen == 118)
            drawResultPanel(menuLabels[0]);
        else
        if(super.subScreen == 113 || super.subScreen == 120 || super.subScreen == 121)
        {
            drawCraftPanel();
            if(super.subScreen == 120)
                drawFooterLines();
        } else
        if(super.subScreen == 122 || super.subScreen == 123)
            drawResultPanel(menuLabels[cursorIndex]);
        else
        if(super.subScreen == 110 || super.subScreen == 115 || super.subScreen == 116)
        {
            drawEnhancePanel();
            if(super.subScreen == 115)
                drawFooterLines();
        } else
        if(super.subScreen == 7 || super.subScreen == 162)
            drawTextWindow();
        else
        if(super.subScreen == 500 || super.subScreen == 135 || super.subScreen == 136)
            drawFooterLines();
        else
        if(super.subScreen == 114 || super.subScreen == 134 && super.dialogState != 107 && super.dialogState != 109)
            drawShopPanel();
        else
        if(super.subScreen == 161)
            drawMenuList(9);
    }

    /**
     * Chooses the inn panel by subScreen: the top menu with three entries, the location and rest
     * prompts, their messages, the fade after resting (163), or the shared views.
     */
    public void drawInnWindow(int arg)
    {
        if(super.subScreen == 103 || super.subScreen == 124 || super.subScreen == 125 || super.subScreen == 126 || super.subScreen == 128 || super.subScreen == 129)
        {
            if(super.subScreen == 103)
            {
                super.canvas.drawTwoIconBar(9207904, super.cursorFrame[0], super.cursorFrame[1], 36 + super.baseX, (68 + super.baseY) + menuIndex * super.canvas.fontHeight, 114);
                super.graphics.setColor(0);
                for(int i = 0; i < 3; i++)
                {
                    if(i == menuIndex)
                        super.graphics.setColor(16510917);
                    else
                        super.graphics.setColor(7102787);
                    super.graphics.drawString(super.canvas.menuChoices[i], super.canvas.screenWidth / 2, ((68 + super.baseY) + i * super.canvas.fontHeight) + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
                }

            } else
            if(super.subScreen == 124)
                drawBindPrompt();
            else
            if(super.subScreen == 125)
                drawBoundMessage();
            else
            if(super.subScreen == 126)
                drawRestPrompt();
            else
            if(super.subScreen == 128)
                drawFooterLines();
            else
            if(super.subScreen == 129)
                drawRecoveredMessage();
        } else
        if(super.subScreen == 7 || super.subScreen == 162)
            drawTextWindow();
        else
        if(super.subScreen == 500 || super.subScreen == 135 || super.subScreen == 136)
            drawFooterLines();
        else
        if(super.subScreen == 114 || super.subScreen == 134 && super.dialogState != 107 && super.dialogState != 109)
            drawShopPanel();
        else
        if(super.subScreen == 161)
            drawMenuList(9);
        else
        if(super.subScreen == 163)
            drawFade();
    }

    /**
     * The smith's panel (110, and under its alert 115 and prompt 116). For the item list (0) and
     * the material list (1): its heading (menuLabels: what to pick, then the pick), lit while the
     * list is active, and a strip of seven cells from its scroll, the cursor's cell filled in the
     * active list and the picked entry's cell framed. Then the entry under the cursor by name and
     * level, the cost and the gold; 116 asks whether to go on.
     */
    public void drawEnhancePanel()
    {
        for(int k = 0; k < 2; k++)
        {
            short ids[] = k == 0 ? super.itemIds : super.materialIds;
            int scroll = k == 0 ? super.itemScroll : super.materialScroll;
            int row = k == 0 ? itemRow : materialRow;
            // The two lists sit 50 pixels apart: the item list heading at y 12 and the material
            // list at y 62, plus baseY.
            int y = 12 + super.baseY + k * 50;
            if(k == cursorIndex)
            {
                super.canvas.drawTwoIconBar(9207904, super.cursorFrame[0], super.cursorFrame[1], 16 + super.baseX, y, 144);
                super.graphics.setColor(16510917);
            } else
            {
                super.graphics.setColor(7102787);
            }
            super.graphics.drawString(menuLabels[k], super.canvas.screenWidth / 2, y + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
            // Cells are 20 pixels apart from x 18, and cell c shows entry number scroll + c + 1,
            // so scroll 2 shows 3 to 9. Fewer entries leave the remaining cells undrawn.
            for(int c = 0; c < 7 && scroll + c < ids.length; c++)
            {
                int x = 18 + super.baseX + c * 20;
                if(k == cursorIndex && c == row)
                    super.canvas.fillRect(9207904, x, y + super.canvas.fontHeight + 4, 18, 18);
                super.graphics.setColor(3943956);
                super.graphics.drawRect(x, y + super.canvas.fontHeight + 4, 17, 17);
                if(selectedIndex[k] == scroll + c)
                    super.graphics.drawRect(x + 2, y + super.canvas.fontHeight + 6, 13, 13);
                super.graphics.drawString(String.valueOf(scroll + c + 1), x + 9, y + super.canvas.fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
            }

        }

        super.graphics.setColor(0);
        // The info line uses the last loaded subtitle and itemLevel, so it follows whichever list
        // entry was loaded last.
        super.graphics.drawString(super.canvas.subtitle + " Lv" + super.itemLevel, super.canvas.screenWidth / 2, 116 + super.baseY + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        super.graphics.drawString("\u8D39\u7528 " + extraCost + "  \u91D1\u94B1 " + super.gameState.money[0], super.canvas.screenWidth / 2, 116 + super.baseY + super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        if(super.subScreen == 116)
            drawChoice("1.\u662F", "3.\u5426", super.canvas.screenWidth / 2 - 60, super.canvas.screenWidth / 2 + 60, 116 + super.baseY + super.canvas.fontHeight * 2 + super.canvas.fontOffset, super.selector);
    }

    /**
     * Crafting (113, and under its alert 120 and prompt 121): four recipe rows from listTop, the
     * row cursorIndex lit, arrows where the list goes on; then each material of the lit recipe,
     * what the bag holds of it and what the recipe needs. 121 asks whether to go on.
     */
    public void drawCraftPanel()
    {
        // The up arrow shows while rows are hidden above listTop. The down arrow shows while more
        // than four recipes remain from listTop.
        if(super.listTop > 0)
            super.graphics.drawImage(super.cursorImages[0], super.canvas.screenWidth / 2, 8 + super.baseY, Graphics.HCENTER | Graphics.TOP);
        if(super.listTop + 4 < super.itemIds.length)
            super.graphics.drawImage(super.cursorImages[1], super.canvas.screenWidth / 2, 18 + super.baseY + 5 * super.canvas.fontHeight, Graphics.HCENTER | Graphics.BOTTOM);
        super.canvas.drawTwoIconBar(9207904, super.cursorFrame[0], super.cursorFrame[1], 36 + super.baseX, 18 + super.baseY + cursorIndex * super.canvas.fontHeight, 104);
        for(int i = 0; i < 4; i++)
        {
            if(i == cursorIndex)
                super.graphics.setColor(16510917);
            else
                super.graphics.setColor(7102787);
            super.graphics.drawString(menuLabels[i], super.canvas.screenWidth / 2, 18 + super.baseY + i * super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        }

        super.graphics.setColor(0);
        // Each material shows what the bag holds against what the recipe needs, the same numbers
        // that state 67 compares.
        for(int i = 0; i < materialInfo[0]; i++)
            super.graphics.drawString(materialNames[i] + " " + materialCount[i] + "/" + materialInfo[2 + i * 2], super.canvas.screenWidth / 2, 26 + super.baseY + (5 + i) * super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);

        if(super.subScreen == 121)
            drawChoice("1.\u662F", "3.\u5426", super.canvas.screenWidth / 2 - 60, super.canvas.screenWidth / 2 + 60, 26 + super.baseY + super.canvas.fontHeight * 8 + super.canvas.fontOffset, super.selector);
    }

    /**
     * Rolling (117, 122) and result (118, 123): the item's label, then dots that grow with
     * rollTimer while rolling, or resultMessage.
     */
    public void drawResultPanel(String label)
    {
        super.canvas.drawWindow(10 + super.baseX, 70 + super.baseY, 155, 2 * super.canvas.fontHeight + 16, 1);
        super.graphics.setColor(0);
        super.graphics.drawString(label, super.canvas.screenWidth / 2, 78 + super.baseY + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        // While rolling, the dot count is rollTimer / 5 + 1: one dot at the start and all six from
        // rollTimer 25 to 29.
        if(super.subScreen == 117 || super.subScreen == 122)
            super.graphics.drawString("......".substring(0, rollTimer / 5 + 1), super.canvas.screenWidth / 2, 78 + super.baseY + super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        else
            super.graphics.drawString(resultMessage, super.canvas.screenWidth / 2, 78 + super.baseY + super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawBindPrompt()
    {
        super.graphics.setColor(16445378);
        super.graphics.drawString("\u5728\u8FD9\u4E2A\u6751\u5B50", super.canvas.screenWidth / 2, (79 + super.baseY) + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        super.graphics.drawString("\u7ED1\u5B9A\u5417\uFF1F", super.canvas.screenWidth / 2, (79 + super.baseY) + super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        // drawChoice puts yes and no 60 pixels either side of centre and lights the one at
        // selector.
        drawChoice("1.\u662F", "3.\u5426", super.canvas.screenWidth / 2 - 60, super.canvas.screenWidth / 2 + 60, (79 + super.baseY) + super.canvas.fontHeight * 2 + super.canvas.fontOffset, super.selector);
    }

    public void drawBoundMessage()
    {
        // Draws nothing while BaseScreen.isBusy() is true.
        if(BaseScreen.isBusy())
            return;
        super.graphics.setColor(16445378);
        super.graphics.drawString("\u7ED1\u5B9A", super.canvas.screenWidth / 2, (88 + super.baseY) + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        super.graphics.drawString("\u662F", super.canvas.screenWidth / 2, (88 + super.baseY) + super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawRestPrompt()
    {
        super.graphics.setColor(16445378);
        // The price shown is innPrice * 5, the same amount states 87 and 88 charge.
        super.graphics.drawString(super.gameState.innPrice * 5 + " \u652F\u4ED8\u91D1\u94B1", super.canvas.screenWidth / 2, (79 + super.baseY) + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        super.graphics.drawString("\u8981\u4F11\u606F\u5417\uFF1F", super.canvas.screenWidth / 2, (79 + super.baseY) + super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        drawChoice("1.\u662F", "3.\u5426", super.canvas.screenWidth / 2 - 60, super.canvas.screenWidth / 2 + 60, (79 + super.baseY) + super.canvas.fontHeight * 2, super.selector);
    }

    public void drawFade()
    {
        int alpha = 255 - fadeStep * 20;
        fillAlphaRect(0, alpha, 0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
    }

    public void drawRecoveredMessage()
    {
        super.graphics.setColor(16445378);
        super.graphics.drawString("\u4F53\u529B\u5168\u90E8", super.canvas.screenWidth / 2, (88 + super.baseY) + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        super.graphics.drawString("\u6062\u590D\u4E86\u3002", super.canvas.screenWidth / 2, (88 + super.baseY) + super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawButtonPair(int y, int offset)
    {
        // The buttons sit offset pixels either side of centre.
        super.graphics.drawImage(buttonImages[0], super.canvas.screenWidth / 2 - offset, y, Graphics.LEFT | Graphics.TOP);
        super.graphics.drawImage(buttonImages[1], super.canvas.screenWidth / 2 + offset, y, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Draws the talk text frame and its scroll arrows from menuImages 8 and 9, which state 96
     * loads.
     */
    public void drawTextWindow()
    {
        drawDialogFrame(1);
        drawArrows(1, super.menuImages[8], super.menuImages[9]);
    }

    /**
     * Shows the targeted actor's name in a translucent bar at y 38 on the map, only once nameTimer
     * reaches 99 and not while paused. Showing it also sets hintState to 99.
     */
    public void drawNpcNameBanner()
    {
        if(super.gameState.targetIdx[0] != -1 && super.screenType == super.playPhase && !super.canvas.paused && super.nameTimer == 99)
        {
            if(super.hintState != 99)
                super.hintState = 99;
            fillAlphaRect(0, 155, 0, 38, super.canvas.screenWidth, super.canvas.fontHeight + 2);
            super.graphics.setColor(0xffffff);
            super.graphics.drawString(super.actors[super.gameState.targetIdx[0]].name, super.canvas.screenWidth / 2, 39 + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the ending effect by eventId. Events 251..253 move one figure back by scrollStep * 12,
     * events 254..274 move two figures right, and events from 275 draw the six epilogue figures at
     * their camera-relative places.
     */
    public void drawEndingScene()
    {
        super.playerX = 0;
        super.playerY = 0;
        if(super.eventId >= 251 && super.eventId <= 253)
        {
            if(super.eventId == 251)
                super.playerY = super.scrollStep * 12;
            else
            if(super.eventId == 252 || super.eventId == 253)
                super.playerX = super.scrollStep * 12;
            drawEffectFrame(super.scrollStep, super.effectPositions[0] - super.playerX, super.effectPositions[1] - super.playerY);
        } else
        if(super.eventId >= 254 && super.eventId <= 274)
        {
            for(int i = 0; i < 2; i++)
                drawEffectFrame(super.scrollStep, super.effectPositions[i * 2] + super.scrollStep * 12, super.effectPositions[i * 2 + 1]);

            if(super.eventId >= 256 && super.eventId < 274)
                drawDialogBox();
            else
            if(super.eventId == 274)
            {
                super.canvas.fillRect(0, 0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
                super.graphics.setColor(0xffffff);
                for(int i = 0; i < 11; i++)
                    super.graphics.drawString(super.canvas.textLines[i], super.baseX + 19, (super.baseY + 13) + i * super.canvas.fontHeight + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);

            }
        } else
        if(super.eventId >= 275)
        {
            for(int i = 0; i < 6; i++)
            {
                drawShadow(super.camera[0] + super.effectPositions[i * 2], super.camera[1] + super.effectPositions[i * 2 + 1] + 3);
                super.graphics.drawImage(super.effectFrames[i], super.camera[0] + super.effectPositions[i * 2], super.camera[1] + super.effectPositions[i * 2 + 1], Graphics.HCENTER | Graphics.BOTTOM);
            }

            if(super.eventId == 275)
            {
                drawShadow(super.actors[0].pos[0], (super.actors[0].pos[1] - super.scrollStep * 8) + 3);
                // The walk cycle over four steps uses frames 0, 1, 0, 2 from playerFrameBase +
                // facing * 3, and the player rises 8 pixels per step.
                if(super.scrollStep % 4 == 0 || super.scrollStep % 4 == 2)
                    drawPlayer(super.actors[0].pos[0], super.actors[0].pos[1] - super.scrollStep * 8, super.gameState.playerFrameBase + super.actors[0].facing * 3, false);
                else
                if(super.scrollStep % 4 == 1)
                    drawPlayer(super.actors[0].pos[0], super.actors[0].pos[1] - super.scrollStep * 8, super.gameState.playerFrameBase + 1 + super.actors[0].facing * 3, false);
                else
                if(super.scrollStep % 4 == 3)
                    drawPlayer(super.actors[0].pos[0], super.actors[0].pos[1] - super.scrollStep * 8, super.gameState.playerFrameBase + 2 + super.actors[0].facing * 3, false);
            }
            if(super.eventId >= 276 & super.eventId <= 286 || super.eventId >= 289 && super.eventId <= 289)
            {
                // Event 289 blacks out the screen before its dialog box is drawn.
                if(super.eventId >= 289 && super.eventId <= 289)
                    super.canvas.fillRect(0, 0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
                drawDialogBox();
            } else
            if(super.eventId == 287 || super.eventId == 290)
            {
                super.canvas.fillRect(0, 0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
                super.graphics.setColor(0xffffff);
                if(super.eventId == 287)
                {
                    for(int i = 0; i < 8; i++)
                        super.graphics.drawString(super.canvas.textLines[i], super.baseX + 19, (super.baseY + 37) + i * super.canvas.fontHeight + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);

                } else
                if(super.eventId == 290)
                {
                    // Two lines per page (chatPage), centred; the bounds check leaves the second
                    // line empty on an odd last page.
                    for(int i = 0; i < 2; i++)
                        if(super.canvas.chatPage * 2 + i <= super.canvas.wrappedLines.length - 1)
                            super.graphics.drawString(super.canvas.wrappedLines[super.canvas.chatPage * 2 + i].trim(), super.canvas.screenWidth / 2, (super.canvas.screenHeight / 2 - 6) + i * super.canvas.fontHeight + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);

                }
            }
        }
    }

    /**
     * Over four steps the frames run 0, 1, 0, 2, as in the player's epilogue walk. Nothing is
     * drawn while BaseScreen.isBusy() is true.
     */
    public void drawEffectFrame(int n, int x, int y)
    {
        if(BaseScreen.isBusy())
            return;
        if(n % 4 == 0 || n % 4 == 2)
            super.graphics.drawImage(super.effectFrames[0], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        else
        if(n % 4 == 1)
            super.graphics.drawImage(super.effectFrames[1], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        else
        if(n % 4 == 3)
            super.graphics.drawImage(super.effectFrames[2], x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * The box is three lines plus 12 pixels tall at the screen bottom. Page chatPage shows lines
     * chatPage * 2 and the one after; an odd last page shows one line.
     */
    public void drawDialogBox()
    {
        if(BaseScreen.isBusy2())
            return;
        // eventId 9999 marks a dialog that state 110 closed, so no box is drawn.
        if(super.eventId == 9999)
            return;
        super.canvas.drawWindow(0, super.canvas.screenHeight - 3 * super.canvas.fontHeight - 12, super.canvas.screenWidth, 3 * super.canvas.fontHeight + 12, 2);
        super.graphics.setColor(0);
        // The speaker label depends on eventId. The listed quest events and every odd event from
        // 256 take the first label, the listed even ending events other fixed labels, and all
        // other events the targeted actor's name.
        if(super.eventId == 21 || super.eventId == 23 || super.eventId == 25 || super.eventId == 26 || super.eventId == 27 || super.eventId == 29 || super.eventId == 30 || super.eventId == 32 || super.eventId == 34 || super.eventId == 35 || super.eventId == 38 || super.eventId == 39 || super.eventId == 41 || super.eventId == 42 || super.eventId >= 256 && super.eventId % 2 == 1)
            super.graphics.drawString("\u7C73\u4E3D\u5A05\u5A1C", 15, (super.canvas.screenHeight - 3 * super.canvas.fontHeight) - 11 + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
        else
        if(super.eventId == 256 || super.eventId == 258 || super.eventId == 264 || super.eventId == 268 || super.eventId == 270 || super.eventId == 272)
            super.graphics.drawString("\u8003\u535A\u6797", 15, (super.canvas.screenHeight - 3 * super.canvas.fontHeight) - 11 + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
        else
        if(super.eventId == 260 || super.eventId == 262 || super.eventId == 266)
            super.graphics.drawString("\u54C8\u574E", 15, (super.canvas.screenHeight - 3 * super.canvas.fontHeight) - 11 + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
        else
        if(super.eventId == 276 || super.eventId == 280 || super.eventId == 282)
            super.graphics.drawString("\u6D77\u56E0\u514B", 15, (super.canvas.screenHeight - 3 * super.canvas.fontHeight) - 11 + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
        else
        if(super.eventId == 278 || super.eventId == 284)
            super.graphics.drawString("\u8BF6\u5229", 15, (super.canvas.screenHeight - 3 * super.canvas.fontHeight) - 11 + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
        else
        if(super.eventId == 286)
            super.graphics.drawString("\u5E02\u6C11", 15, (super.canvas.screenHeight - 3 * super.canvas.fontHeight) - 11 + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
        else
        if(super.gameState.targetIdx[0] != -1)
            super.graphics.drawString("" + super.actors[super.gameState.targetIdx[0]].name, 15, (super.canvas.screenHeight - 3 * super.canvas.fontHeight) - 11 + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
        super.graphics.setColor(0xffffff);
        // The two text lines start at screenHeight − 42, one font height apart.
        for(int i = 0; i < 2; i++)
            if(super.canvas.chatPage * 2 + i <= super.canvas.wrappedLines.length - 1)
                super.graphics.drawString(super.canvas.wrappedLines[i + super.canvas.chatPage * 2], 10, super.canvas.screenHeight - 42 + i * super.canvas.fontHeight + super.canvas.fontOffset, Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Clips the text to a 120-pixel band from baseY + 40 and scrolls the lines up 2 pixels per
     * scrollStep from baseY + 160. After the 366 steps set by state 125 they have moved 732
     * pixels.
     */
    public void drawEndingText()
    {
        super.canvas.fillRect(0, 0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
        super.graphics.setClip(0, super.baseY + 40, super.canvas.screenWidth, 120);
        super.graphics.setColor(0xffffff);
        for(int i = 0; i < super.canvas.textLines.length; i++)
            super.graphics.drawString(super.canvas.textLines[i].trim(), super.canvas.screenWidth / 2, ((super.baseY + 160 + i * super.canvas.fontHeight) - super.scrollStep * 2) + super.canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);

        // The clip is reset to the full screen before the corner image, which lies outside the
        // band.
        super.graphics.setClip(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
        super.graphics.drawImage(super.effectFrames[0], super.canvas.screenWidth - 29, super.canvas.screenHeight - 9, Graphics.LEFT | Graphics.TOP);
    }

    public final short actionFirst;
    public final short actionSecond;
    public final short actionThird;
    public final short actionAlert;
    public final short actionSelect;
    public final short actionConfirm;
    public final short actionDone;
    public final short actionEnd;
    public final short actionRefuse;
    public final short actionTwo;
    public final short actionFour;
    public final short actionFive;
    public final short actionSix;
    public final short actionSeven;
    public final short actionEight;
    public final short actionNine;
    public final short actionTen;
    public final short stateRoll;
    public final short stateWait;
    /**
     * Cost of the pending smith action, as a short. It is computed in state 47 once both picks
     * exist, checked against gold in 49, and charged by the result states.
     */
    short extraCost;
    /**
     * Cost and chance inputs for the item pick (0) and the material pick (1): stat sums in modes 0
     * and 2, and grades in mode 1.
     */
    int costBases[];
    int pickedSlot;
    int pickedLevel;
    int selectedItemIds[];
    /**
     * Level of the picked item that calcSuccessRate type 0 uses for its chance table.
     */
    int chanceLevel;
    int higherGrade;
    int pickedQuantity;
    /**
     * Smith flow: 0 enhancement (57), 1 gem upgrade (59), 2 socketing (63), 3 crafting (69).
     * States 35, 37, 39 and 41 set it.
     */
    int mode;
    /**
     * panSides[0] is the current pan side; panSides[1] is the side that ends the pan.
     */
    int panSides[];
    /**
     * Two labels in modes 0..2 (heading, then the pick) and four visible recipe names in mode 3.
     */
    String menuLabels[];
    String materialNames[];
    String resultMessage;
    /**
     * Outcome of the last roll, read by the result states right after calcSuccessRate.
     */
    boolean success;
    boolean questTriggered;
    Image enhanceIcons[];
    Image buttonImages[];
    Image panelImages[];
    Image listImages[];
    /**
     * Index of the pick in the item list (0) and the material list (1), or −1 while nothing is
     * picked.
     */
    short selectedIndex[];
    /**
     * Active list (0 items, 1 materials) in modes 0..2, and visible row 0..3 of the recipe list in
     * mode 3.
     */
    short cursorIndex;
    /**
     * Cursor cell 0..6 in the strip of each list. itemScroll or materialScroll plus the row gives
     * the entry index.
     */
    short itemRow;
    short materialRow;
    /**
     * Top menu cursor of the smith (0..4) and the inn (0..2).
     */
    int menuIndex;
    int selectCounter;
    /**
     * Frames of the current roll, 0..29. State 55 resets it, and the result runs when it reaches
     * 29.
     */
    int rollTimer;
    int sideValue;
    int fadeStep;
    /**
     * Bag quantity of each recipe material, filled by loadMaterials alongside materialInfo.
     */
    short materialCount[];
    short materialInfo[];
}
