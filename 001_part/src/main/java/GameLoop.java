/*
 * Runs the whole game on one background thread. At start it restores settings and play counters
 * from a record store, loads the question file and indexes every question by level. It then loops
 * every 80 ms: it takes the last key and routes it by pause state, running transition, open dialog
 * and current screen, then advances animations, paints into app.gfx and asks app.canvas to
 * repaint. All state lives in fields of the shared FifthGrader object, so input handling, painters
 * and transitions communicate only through those fields. Screen changes go through setState, and
 * paintFrame later swaps in app.nextState and runs that screen's setup.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Holds no game state of its own. Every counter, flag, buffer and table it reads or writes is a
 * field of the FifthGrader instance passed to the constructor. The static player, sound stream,
 * images and random source are reached through that class.
 */
final class GameLoop extends Thread
{
    private final FifthGrader app;

    public GameLoop(FifthGrader app)
    {
        this.app = app;
    }

    /**
     * Startup work runs once and in a fixed order before the loop: stored settings first, then the
     * question index that board dealing in paintFrame reads. The loop ends only when some handler
     * sets app.running to false, after which the application is destroyed.
     */
    public final void run()
    {
        // Defaults are set before the store is read. A first launch therefore saves the current
        // time as the first-run stamp and zero games played and won; on later launches
        // readTimestamp, readWinCount and readGameCount overwrite them.
        app.firstRunTime = System.currentTimeMillis();
        app.lastActionTime = System.currentTimeMillis();
        app.gamesPlayed = 0;
        app.gamesWon = 0;
        // openStore opens the store named "LDC" without creating it, so false means it does not
        // exist yet or could not be opened. createStore then writes a record of defaults, and the
        // store is closed before saveStore reopens it below.
        if(!openStore())
        {
            createStore();
            closeStore();
        } else
        {
            try
            {
                // Only record 1 is ever used: createStore adds a single record and saveStore
                // overwrites record 1. A failed read is ignored and leaves recordData as it was,
                // so the decoding below works on whatever it already held.
                app.recordStore.getRecord(1, app.recordData, 0);
            }
            catch(Exception exception) { }
            // Byte 0 is a counter that drops by one on every launch and wraps back to 7 once it
            // goes below zero; createStore starts it at 6. Example: a stored 0 becomes -1 and is
            // replaced by 7. saveStore below writes the new value back.
            app.recordData[0]--;
            if(app.recordData[0] < 0)
            {
                app.recordData[0] = 7;
            }
            // Bytes 1 and 2 hold the effects and sound flags as 0 or 1.
            app.effectsOn = app.recordData[1];
            app.soundOn = app.recordData[2];
            // A device without sound support always starts with sound off, whatever was saved, and
            // saveStore below writes that forced value back.
            if(app.soundSupported == 0)
            {
                app.soundOn = 0;
            }
            // These parse the fixed-width text fields written by writeTimestamp, writeWinCount and
            // writeGameCount. They read only recordData, not the store, so they depend only on the
            // getRecord call above.
            readTimestamp();
            readWinCount();
            readGameCount();
            closeStore();
        }
        // Runs on both paths. It reopens the store and writes the current flags, counters and the
        // updated byte 0 into record 1, so the launch counter change is kept.
        saveStore();
        app.dataValid = false;
        try
        {
            // If the resource cannot be found the stream stays null, the read below throws and the
            // exception is swallowed. dataValid then depends only on the header check.
            app.resourceStream = getClass().getResourceAsStream(app.questionFile);
        }
        catch(Exception exception) { }
        try
        {
            int read;
            // Reads the whole file into questionData from index 0, adding each partial read to
            // offset until read returns -1 at end of stream. The file has to fit within
            // questionData.length bytes.
            for(int offset = 0; (read = app.resourceStream.read(app.questionData, offset, app.questionData.length - offset)) != -1; offset += read);
        }
        catch(Exception exception) { }
        try
        {
            // The shared resourceStream field is closed and cleared here because loadData later
            // uses the same field for help text.
            app.resourceStream.close();
            app.resourceStream = null;
        }
        catch(Exception exception) { }
        //check the data file's header bytes
        app.dataValid = true;
        // The first seven bytes must each match a fixed value. Any single mismatch clears
        // dataValid, and the indexing below is then skipped entirely.
        if(app.questionData[0] != 60)
        {
            app.dataValid = false;
        }
        if(app.questionData[1] != 67)
        {
            app.dataValid = false;
        }
        if(app.questionData[2] != 72)
        {
            app.dataValid = false;
        }
        if(app.questionData[3] != 65)
        {
            app.dataValid = false;
        }
        if(app.questionData[4] != 79)
        {
            app.dataValid = false;
        }
        if(app.questionData[5] != 83)
        {
            app.dataValid = false;
        }
        if(app.questionData[6] != 62)
        {
            app.dataValid = false;
        }
        if(app.dataValid)
        {
            // The per-level counts and index tables are cleared before indexing. Six levels of 500
            // slots are kept, so no level may hold more than 500 questions, and every level read
            // from the file must be an index below 6.
            for(int i = 0; i < 6; i++)
            {
                app.levelQuestionCount[i] = 0;
            }

            for(int i = 0; i < 6; i++)
            {
                for(int j = 0; j < 500; j++)
                {
                    app.levelQuestions[i][j] = 0;
                }
            }

            // questionSubject is indexed by question number, so questionCapacity bounds how many
            // questions the file may list.
            for(int i = 0; i < app.questionCapacity; i++)
            {
                app.questionSubject[i] = 0;
            }

            // Bytes 10 and 11 hold the question count, high byte first. Java bytes are signed, so
            // negative values get 256 added to recover 0 to 255. Example: bytes 1 and -12 give 1
            // and 244, so count is 256 + 244 = 500.
            int high;
            if((high = app.questionData[10]) < 0)
            {
                high += 256;
            }
            int low;
            if((low = app.questionData[11]) < 0)
            {
                low += 256;
            }
            int count = (high << 8) + low;
            //index every question by level and remember its subject
            boolean valid = true;
            int question = 0;
            for(int n = 0; n < count; n++)
            {
                // An offset table starts at byte 16 with three bytes per question, so question 2's
                // entry begins at 16 + 6 = 22.
                int entry = question * 3;
                entry += 16;
                int b0;
                if((b0 = app.questionData[entry]) < 0)
                {
                    b0 += 256;
                }
                int b1;
                if((b1 = app.questionData[entry + 1]) < 0)
                {
                    b1 += 256;
                }
                int b2;
                if((b2 = app.questionData[entry + 2]) < 0)
                {
                    b2 += 256;
                }
                // The three bytes form a 24-bit big-endian offset counted from the end of the
                // offset table, which lies at 16 + 3 × count. Example: with 500 questions the
                // table ends at 1516, so stored bytes 0, 1, 4 (value 260) point at byte 1776.
                int offset = (b0 << 16) + (b1 << 8) + b2 + (count * 3 + 16);
                // Every question record must start with byte 42. The first record that does not
                // stops indexing and marks the whole file invalid, although the questions indexed
                // before it remain in the tables.
                if(app.questionData[offset] != 42)
                {
                    valid = false;
                    break;
                }
                int level;
                // The byte after the marker is the level. The value 77 selects app.millionGrade;
                // any other value has 49 subtracted, so 49 becomes level 0 and 53 becomes level 4.
                // Board row r later draws its questions from level 4 - r.
                if((level = app.questionData[offset + 1]) == 77)
                {
                    level = app.millionGrade;
                } else
                {
                    level -= 49;
                }
                // The subject starts at offset + 3 as digit characters, each converted by
                // subtracting 48. A second digit is read unless offset + 4 is the 124 separator.
                // Example: bytes 49 and 50 give 1 × 10 + 2 = 12, while byte 55 followed by the
                // separator gives 7.
                int subject = app.questionData[offset + 3] - 48;
                if(app.questionData[offset + 4] != 124)
                {
                    subject = subject * 10 + (app.questionData[offset + 4] - 48);
                }
                // Appends the question to its level's list. question always equals n here, so
                // question numbers follow the order of the offset table and are the indices used
                // by boardQuestion, finalQuestion and loadQuestion.
                app.levelQuestions[level][app.levelQuestionCount[level]] = question;
                app.questionSubject[question] = subject;
                app.levelQuestionCount[level]++;
                question++;
            }

            // Only the record marker check can clear valid; a file whose header passed stays valid
            // otherwise.
            app.dataValid = valid;
        }
        if(!app.dataValid)
        {
            // With bad data the game goes straight to the data error state, whose only handler
            // ends the loop on the next key; no menu is reachable.
            app.state = app.stateDataError;
        }
        while(app.running)
        {
            // transitionDelay counts down once per tick and stops at 0. paintFrame sets it to 10
            // after each screen swap and will not swap again while it is above 0, so two swaps are
            // at least 10 ticks (about 800 ms) apart.
            app.transitionDelay--;
            if(app.transitionDelay < 0)
            {
                app.transitionDelay = 0;
            }
            if(app.lastActionTime != 0L)
            {
                System.currentTimeMillis();
            }
            // Input handling, animation and painting happen only once inputReady is 1. Before that
            // each tick merely requests a repaint if needsRepaint is already set, then sleeps.
            if(app.inputReady == 1)
            {
                // The blink flag drives every flashing highlight. The counter must exceed
                // blinkRate before the flag flips. With the rate of 3 used elsewhere it flips
                // every 4 ticks (about 320 ms); with the cheat bar focused (rate 1) it flips every
                // 2 ticks.
                app.blinkCounter++;
                if(app.cheatBarFocused)
                {
                    app.blinkRate = 1;
                } else
                {
                    app.blinkRate = 3;
                }
                if(app.blinkCounter > app.blinkRate)
                {
                    app.blinkCounter = 0;
                    app.blinkOn = !app.blinkOn;
                }
                // The labelled block lets pause-menu actions skip all remaining input handling for
                // this tick with a single break, while the painting code after the block still
                // runs.
                handleInput:
                {
                    // Nothing was pressed since the last tick.
                    if(app.keyAction == 0 && app.keyState == 0)
                    {
                        app.keyAction = 0;
                        app.keyState = 0;
                    } else
                    {
                        // keyAction takes precedence over keyState, and both are cleared, so each
                        // press is handled exactly once even when both were set.
                        int key = app.keyAction;
                        app.keyAction = 0;
                        if(key == 0)
                        {
                            key = app.keyState;
                        }
                        app.keyState = 0;
                        // Routing order matters. An open pause menu takes every key first, then a
                        // running transition, then an open dialog, and only then the handler for
                        // the current screen.
                        if(app.paused)
                        {
                            // Back is turned into Resume by writing id 0 over the selected entry
                            // of pauseItemIds. The change lasts only until showPauseMenu rebuilds
                            // the list, which it does each time the menu opens.
                            if(key == app.keyBack)
                            {
                                app.pauseItemIds[app.pauseSelection] = 0;
                            }
                            if(key == app.keyFire || key == app.keyLeftSoft || key == app.keyRightSoft || key == app.keyBack)
                            {
                                // Id 0 is the Resume entry that showPauseMenu always adds first.
                                // Leaving the pause menu also refreshes lastActionTime.
                                if(app.pauseItemIds[app.pauseSelection] == 0)
                                {
                                    app.paused = false;
                                    app.lastActionTime = System.currentTimeMillis();
                                    break handleInput;
                                }
                                // Main Menu abandons the current game: any open dialog is dropped
                                // and a transition to the main menu starts.
                                if(app.pauseItemIds[app.pauseSelection] == app.pauseMainMenu)
                                {
                                    app.paused = false;
                                    app.dialogShown = false;
                                    setState(app.stateMainMenu, true);
                                    app.lastActionTime = System.currentTimeMillis();
                                    break handleInput;
                                }
                                if(app.pauseItemIds[app.pauseSelection] == app.pauseSoundOn)
                                {
                                    // Each toggle rebuilds the pause list through showPauseMenu,
                                    // which flips the label but resets pauseSelection to 0, so the
                                    // selection is saved and restored around it. The setting is
                                    // stored at once. When the options screen is behind the pause
                                    // menu, its list is rebuilt too so its labels match.
                                    int selection = app.pauseSelection;
                                    app.soundOn = 1;
                                    showPauseMenu();
                                    app.pauseSelection = selection;
                                    saveStore();
                                    if(app.state == app.stateOptions)
                                    {
                                        buildOptionsMenu();
                                    }
                                    break handleInput;
                                }
                                if(app.pauseItemIds[app.pauseSelection] == app.pauseSoundOff)
                                {
                                    int selection = app.pauseSelection;
                                    app.soundOn = 0;
                                    showPauseMenu();
                                    app.pauseSelection = selection;
                                    saveStore();
                                    if(app.state == app.stateOptions)
                                    {
                                        buildOptionsMenu();
                                    }
                                    break handleInput;
                                }
                                if(app.pauseItemIds[app.pauseSelection] == app.pauseEffectsOn)
                                {
                                    int selection = app.pauseSelection;
                                    app.effectsOn = 1;
                                    showPauseMenu();
                                    app.pauseSelection = selection;
                                    saveStore();
                                    if(app.state == app.stateOptions)
                                    {
                                        buildOptionsMenu();
                                    }
                                    break handleInput;
                                }
                                if(app.pauseItemIds[app.pauseSelection] == app.pauseEffectsOff)
                                {
                                    int selection = app.pauseSelection;
                                    app.effectsOn = 0;
                                    showPauseMenu();
                                    app.pauseSelection = selection;
                                    saveStore();
                                    if(app.state == app.stateOptions)
                                    {
                                        buildOptionsMenu();
                                    }
                                    break handleInput;
                                }
                            }
                            if(key == app.keyUp)
                            {
                                // Up and Down wrap around the list. Example: with 3 items, Up from
                                // item 0 gives -1 + 3 = 2, and Down from item 2 returns to 0.
                                app.pauseSelection--;
                                if(app.pauseSelection < 0)
                                {
                                    app.pauseSelection += app.pauseItemCount;
                                }
                            } else
                            if(key == app.keyDown)
                            {
                                app.pauseSelection++;
                                if(app.pauseSelection >= app.pauseItemCount)
                                {
                                    app.pauseSelection = 0;
                                }
                            }
                        } else
                        if(app.transitionPhase != app.phaseIdle)
                        {
                            // While the curtain is moving, only the soft keys and Back do
                            // anything, and they open the pause menu; all other keys are dropped.
                            if(key == app.keyLeftSoft || key == app.keyRightSoft || key == app.keyBack)
                            {
                                showPauseMenu();
                            }
                        } else
                        if(app.dialogShown)
                        {
                            // In a dialog, the soft keys and Back open the pause menu (the final
                            // else below). Every other key goes to the handler for the dialog
                            // type, and most of these react only to Fire.
                            if(key != app.keyLeftSoft && key != app.keyRightSoft && key != app.keyBack)
                            {
                                if(app.dialogType == app.stateWrong)
                                {
                                    // Closing the wrong-answer dialog ends the game. From prize
                                    // level 5 or above the player falls back to level 4, the
                                    // $25,000 step of prizeLabels. Below that the prize becomes
                                    // flunkedLevel, which paintResultScreen shows as the
                                    // flunked-out message.
                                    if(key == app.keyFire)
                                    {
                                        app.dialogShown = false;
                                        if(app.prizeLevel >= 5)
                                        {
                                            app.prizeLevel = 4;
                                        } else
                                        {
                                            app.prizeLevel = app.flunkedLevel;
                                        }
                                        setState(app.stateResult, true);
                                    }
                                } else
                                if(app.dialogType == app.statePeek)
                                {
                                    // The peek cheat was already spent when this dialog opened, so
                                    // closing it simply returns to the same question.
                                    if(key == app.keyFire)
                                    {
                                        app.dialogShown = false;
                                    }
                                } else
                                if(app.dialogType == app.stateDropout)
                                {
                                    // dropoutChoice toggles between 0 and 1 by adding one and
                                    // masking with 1. Choice 1 plays the final question. Choice 0
                                    // drops out, stepping prizeLevel back one, so the result shows
                                    // the lower amount the dialog offered as
                                    // prizeLabels[prizeLevel - 1].
                                    if(key == app.keyUp || key == app.keyDown)
                                    {
                                        resetBlink();
                                        app.dropoutChoice++;
                                        app.dropoutChoice &= 1;
                                    }
                                    if(key == app.keyFire)
                                    {
                                        if(app.dropoutChoice == 1)
                                        {
                                            app.dialogShown = false;
                                            setState(app.stateQuestion, true);
                                        } else
                                        {
                                            app.dialogShown = false;
                                            app.prizeLevel--;
                                            setState(app.stateResult, true);
                                        }
                                    }
                                } else
                                if(app.dialogType == app.stateCopy)
                                {
                                    if(key == app.keyFire)
                                    {
                                        // Copying commits to the helper's answer: the outcome
                                        // depends on studentAnswer, not on the answer the player
                                        // had highlighted. It leads to the same correct or wrong
                                        // dialogs as a normal answer. Sound id 0 is the
                                        // correct-answer clip in playSound.
                                        app.dialogShown = false;
                                        if(app.studentAnswer == app.correctAnswer)
                                        {
                                            showDialog(app.stateCorrect);
                                            playSound(0);
                                        } else
                                        {
                                            showDialog(app.stateWrong);
                                            playSound(app.soundLose);
                                        }
                                    }
                                } else
                                if(app.dialogType == app.stateNoStudents)
                                {
                                    if(key == app.keyFire)
                                    {
                                        // When every student has been used, this dialog leads
                                        // straight back to the board.
                                        app.dialogShown = false;
                                        setState(app.stateBoard, true);
                                    }
                                } else
                                if((app.dialogType == app.stateCorrect || app.dialogType == app.stateSaved) && key == app.keyFire)
                                {
                                    // A saved answer counts the same as a correct one. At
                                    // finalLevel the game is won. Otherwise the prize steps up,
                                    // and reaching level 4 opens the purchase screen instead of
                                    // continuing the game.
                                    app.dialogShown = false;
                                    if(app.prizeLevel == app.finalLevel)
                                    {
                                        setState(app.stateResult, true);
                                    } else
                                    {
                                        app.prizeLevel++;
                                        if(app.prizeLevel == 4)
                                        {
                                            showPurchaseScreen();
                                        } else
                                        {
                                            // Each correct answer uses one of the helper's
                                            // questions. helpQuestionsLeft starts at 2 when a
                                            // student is picked, so helperUsedUp is set after the
                                            // second correct answer. From then on the helper is
                                            // marked unavailable, and the player picks a new one
                                            // if any cheat is left, or returns to the board if all
                                            // three are spent.
                                            app.helpQuestionsLeft--;
                                            if(app.helpQuestionsLeft <= 0)
                                            {
                                                app.helperUsedUp = true;
                                            }
                                            // When the increment lands on finalLevel, every cheat
                                            // is cleared and the dropout dialog opens. The state
                                            // is also set to stateDropout directly, so
                                            // showPauseMenu offers Main Menu while the dialog is
                                            // up.
                                            if(app.prizeLevel != app.finalLevel)
                                            {
                                                if(app.helperUsedUp)
                                                {
                                                    app.studentAvailable[app.helperStudent] = 0;
                                                    if(app.cheatsLeft[0] + app.cheatsLeft[1] + app.cheatsLeft[2] != 0)
                                                    {
                                                        setState(app.stateStudentSelect, true);
                                                    } else
                                                    {
                                                        setState(app.stateBoard, true);
                                                    }
                                                } else
                                                {
                                                    setState(app.stateBoard, true);
                                                }
                                            } else
                                            {
                                                app.cheatsLeft[0] = 0;
                                                app.cheatsLeft[1] = 0;
                                                app.cheatsLeft[2] = 0;
                                                app.dropoutChoice = 1;
                                                showDialog(app.stateDropout);
                                                app.state = app.stateDropout;
                                            }
                                        }
                                    }
                                }
                            } else
                            {
                                showPauseMenu();
                            }
                        } else
                        if(app.state == app.stateCopyright)
                        {
                            // Any key skips the fading notice and starts the transition to the
                            // main menu.
                            if(key != 0)
                            {
                                setState(app.stateMainMenu, true);
                            }
                        } else
                        if(app.state == app.stateMainMenu)
                        {
                            // Back opens the exit prompt. Otherwise moveMenuCursor consumes Up and
                            // Down. Only when it returns false does selectMenuItem see the key,
                            // because && does not evaluate its right side after a false left side.
                            app.menuRedraw = false;
                            if(key == app.keyBack)
                            {
                                setState(app.stateExitPrompt, true);
                            } else
                            if(!moveMenuCursor(key) && selectMenuItem(key)) { }
                        } else
                        if(app.state == app.stateOptions)
                        {
                            // The options screen reuses the list-menu handling. Back returns to
                            // the main menu with nothing left to save, since each toggle was saved
                            // when it was selected.
                            if(key == app.keyBack)
                            {
                                setState(app.stateMainMenu, true);
                            } else
                            if(!moveMenuCursor(key) && selectMenuItem(key)) { }
                        } else
                        if(app.state == app.stateStudentSelect)
                        {
                            // Fire confirms the highlighted student as helper for the next two
                            // questions and moves on to the board. Right and Down step forward,
                            // Left and Up step backward, both skipping students whose
                            // studentAvailable is not 1. Both searches need at least one available
                            // student in order to end.
                            if(key != app.keyLeftSoft && key != app.keyRightSoft && key != app.keyBack)
                            {
                                if(key != app.keyRight && key != app.keyDown)
                                {
                                    if(key != app.keyLeft && key != app.keyUp)
                                    {
                                        if(key == app.keyFire)
                                        {
                                            app.helperStudent = app.selectedStudent;
                                            app.helperUsedUp = false;
                                            app.helpQuestionsLeft = 2;
                                            setState(app.stateBoard, true);
                                        }
                                    } else
                                    {
                                        // Steps back from the current student, wrapping from below
                                        // 0 to 4, then keeps stepping back past unavailable
                                        // students. Example: from student 0, with student 4 used
                                        // and 3 free, it tries 4 and then lands on 3.
                                        int student = app.selectedStudent - 1;
                                        if(student < 0)
                                        {
                                            student = 4;
                                        }
                                        if(student > 4)
                                        {
                                            student = 0;
                                        }
                                        while(app.studentAvailable[student] != 1)
                                        {
                                            if(--student < 0)
                                            {
                                                student = 4;
                                            }
                                        }
                                        app.selectedStudent = student;
                                    }
                                } else
                                {
                                    // nextAvailableStudent wraps 5 to 0 itself, so moving forward
                                    // from student 4 continues at student 0.
                                    app.selectedStudent = nextAvailableStudent(app.selectedStudent + 1);
                                }
                            } else
                            {
                                showPauseMenu();
                            }
                        } else
                        if(app.state == app.stateBoard)
                        {
                            if(key != app.keyLeftSoft && key != app.keyRightSoft && key != app.keyBack)
                            {
                                // Right moves the cursor to column 1 only if at least one of its
                                // five slots is still open. boardRow is lowered first because
                                // advanceCursorRow steps down before testing. The cursor therefore
                                // stays on the same row when that slot is open, or else moves to
                                // the next open row below, wrapping to the top.
                                if(key == app.keyRight)
                                {
                                    resetBlink();
                                    if(app.boardColumn == 0)
                                    {
                                        int open = 0;
                                        for(int i = 0; i < 5; i++)
                                        {
                                            open += app.boardSlotOpen[1][i];
                                        }
                                        if(open != 0)
                                        {
                                            // Example: from row 2, if the other column's row 2 is
                                            // closed and its row 3 is open, the cursor lands on
                                            // row 3.
                                            app.boardColumn = 1;
                                            app.boardRow--;
                                            advanceCursorRow();
                                        }
                                    }
                                } else
                                if(key == app.keyLeft)
                                {
                                    resetBlink();
                                    // Left mirrors Right, first checking that column 0 still has
                                    // an open slot.
                                    if(app.boardColumn == 1)
                                    {
                                        int open = 0;
                                        for(int i = 0; i < 5; i++)
                                        {
                                            open += app.boardSlotOpen[0][i];
                                        }
                                        if(open != 0)
                                        {
                                            app.boardColumn = 0;
                                            app.boardRow--;
                                            advanceCursorRow();
                                        }
                                    }
                                } else
                                if(key == app.keyUp)
                                {
                                    // Up steps upward, wrapping from row 0 to 4, until it reaches
                                    // an open slot of the current column. The loop relies on the
                                    // column having at least one open slot.
                                    resetBlink();
                                    do
                                    {
                                        app.boardRow--;
                                        if(app.boardRow < 0)
                                        {
                                            app.boardRow = 4;
                                        }
                                    } while(app.boardSlotOpen[app.boardColumn][app.boardRow] != 1);
                                } else
                                if(key == app.keyDown)
                                {
                                    resetBlink();
                                    advanceCursorRow();
                                } else
                                if(key == app.keyFire)
                                {
                                    // Fire starts the question for the highlighted slot.
                                    // loadQuestion, which runs when the transition swaps screens,
                                    // marks that slot closed.
                                    setState(app.stateQuestion, true);
                                }
                            } else
                            {
                                showPauseMenu();
                            }
                        } else
                        if(app.state == app.stateDataError)
                        {
                            // On the data error state any key stops the main loop, which then
                            // destroys the application.
                            if(key != 0)
                            {
                                app.running = false;
                            }
                        } else
                        if(app.state != app.stateText && app.state != 41)
                        {
                            // State 41 is routed together with stateText to the scrolling-text
                            // handler in the final else. On the sound prompt, Up and Down flip
                            // promptChoice between 0 (Yes) and 1 (No), and Back quits.
                            if(app.state == app.stateSoundPrompt)
                            {
                                if(key != app.keyFire && key != app.keyLeftSoft && key != app.keyRightSoft)
                                {
                                    if(key == app.keyBack)
                                    {
                                        app.running = false;
                                    } else
                                    if(key == app.keyUp || key == app.keyDown)
                                    {
                                        app.promptChoice = 1 - app.promptChoice;
                                    }
                                } else
                                {
                                    // Confirming Yes turns sound on only if the device supports
                                    // it. resetState then starts the fading notice screen
                                    // directly, without a curtain. The pending key and repaint
                                    // flag are cleared, and the choice is saved.
                                    if(app.promptChoice == 0)
                                    {
                                        if(app.soundSupported == 1)
                                        {
                                            app.soundOn = 1;
                                        } else
                                        {
                                            app.soundOn = 0;
                                        }
                                    } else
                                    {
                                        app.soundOn = 0;
                                    }
                                    resetState();
                                    app.needsRepaint = false;
                                    app.keyAction = 0;
                                    saveStore();
                                }
                            } else
                            if(app.state == app.stateExitPrompt)
                            {
                                // The exit prompt confirms with Fire or a soft key: choice 0 (Yes)
                                // ends the main loop and choice 1 returns to the main menu. Back
                                // also returns to the main menu.
                                if(key != app.keyFire && key != app.keyLeftSoft && key != app.keyRightSoft)
                                {
                                    if(key == app.keyBack)
                                    {
                                        setState(app.stateMainMenu, true);
                                    } else
                                    if(key == app.keyUp || key == app.keyDown)
                                    {
                                        app.promptChoice = 1 - app.promptChoice;
                                    }
                                } else
                                if(app.promptChoice == 0)
                                {
                                    app.running = false;
                                } else
                                {
                                    setState(app.stateMainMenu, true);
                                }
                            } else
                            if(app.state == app.stateQuestion)
                            {
                                // During a question, the soft keys and Back open the pause menu
                                // (the final else). Up and Down move within the answers or into
                                // and out of the cheat bar. Left and Right move within the cheat
                                // bar, and Fire confirms whichever has focus.
                                if(key != app.keyLeftSoft && key != app.keyRightSoft && key != app.keyBack)
                                {
                                    if(key == app.keyBack)
                                    {
                                        showPauseMenu();
                                    } else
                                    {
                                        boolean handled;
                                        if(key == app.keyDown)
                                        {
                                            // Down moves to the next answer and scrolls the window
                                            // once the selection passes its bottom. Example: with
                                            // 5 answers, 3 visible and scroll 0, moving from 2 to
                                            // 3 makes 3 >= 0 + 3, so scroll becomes 1. From the
                                            // last answer, Down focuses the cheat bar on its
                                            // dropout button, except on the final question.
                                            if(app.answerSelection != app.answerCount - 1)
                                            {
                                                app.answerSelection++;
                                                if(app.answerSelection >= app.answerScroll + app.answerVisibleCount)
                                                {
                                                    app.answerScroll++;
                                                }
                                            } else
                                            if(app.prizeLevel != app.finalLevel)
                                            {
                                                resetBlink();
                                                app.cheatBarFocused = true;
                                                app.cheatSelection = 0;
                                            }
                                            handled = true;
                                        } else
                                        if(key == app.keyUp)
                                        {
                                            // Up first leaves the cheat bar, returning to the
                                            // answer that was selected. Otherwise it moves up and
                                            // scrolls the window when the selection goes above it.
                                            if(app.cheatBarFocused)
                                            {
                                                app.cheatBarFocused = false;
                                            } else
                                            if(app.answerSelection != 0)
                                            {
                                                app.answerSelection--;
                                                if(app.answerSelection < app.answerScroll)
                                                {
                                                    app.answerScroll--;
                                                }
                                            }
                                            handled = true;
                                        } else
                                        if(app.cheatBarFocused)
                                        {
                                            // Right cycles the cheat bar from the dropout button
                                            // (0) to peek and then copy, skipping spent cheats,
                                            // and back to dropout; with both spent it stays on
                                            // dropout. Left walks the same cycle in reverse. The
                                            // save cheat has no button of its own and is used only
                                            // on a wrong answer.
                                            if(key == app.keyRight)
                                            {
                                                resetBlink();
                                                if(app.cheatSelection == 0)
                                                {
                                                    if(app.cheatsLeft[0] == 1)
                                                    {
                                                        app.cheatSelection = app.cheatPeek;
                                                    } else
                                                    if(app.cheatsLeft[1] == 1)
                                                    {
                                                        app.cheatSelection = app.cheatCopy;
                                                    }
                                                } else
                                                if(app.cheatSelection == app.cheatPeek)
                                                {
                                                    if(app.cheatsLeft[1] == 1)
                                                    {
                                                        app.cheatSelection = app.cheatCopy;
                                                    } else
                                                    {
                                                        app.cheatSelection = 0;
                                                    }
                                                } else
                                                if(app.cheatSelection == app.cheatCopy)
                                                {
                                                    app.cheatSelection = 0;
                                                }
                                                handled = true;
                                            } else
                                            if(key == app.keyLeft)
                                            {
                                                resetBlink();
                                                if(app.cheatSelection == 0)
                                                {
                                                    if(app.cheatsLeft[1] == 1)
                                                    {
                                                        app.cheatSelection = app.cheatCopy;
                                                    } else
                                                    if(app.cheatsLeft[0] == 1)
                                                    {
                                                        app.cheatSelection = app.cheatPeek;
                                                    }
                                                } else
                                                if(app.cheatSelection == app.cheatCopy)
                                                {
                                                    if(app.cheatsLeft[0] == 1)
                                                    {
                                                        app.cheatSelection = app.cheatPeek;
                                                    } else
                                                    {
                                                        app.cheatSelection = 0;
                                                    }
                                                } else
                                                if(app.cheatSelection == app.cheatPeek)
                                                {
                                                    app.cheatSelection = 0;
                                                }
                                                handled = true;
                                            } else
                                            {
                                                handled = false;
                                            }
                                        } else
                                        {
                                            handled = false;
                                        }
                                        if(!handled)
                                        {
                                            // Keys other than Fire reach this point and have no
                                            // effect.
                                            if(key != app.keyFire && key != app.keyLeftSoft && key != app.keyRightSoft)
                                            {
                                            } else
                                            if(app.cheatBarFocused)
                                            {
                                                // Dropping out from the cheat bar ends the game with
                                                // the prize one level lower. Level 0 has no lower
                                                // prize, so it becomes flunkedLevel instead.
                                                if(app.cheatSelection == 0)
                                                {
                                                    if(app.prizeLevel == 0)
                                                    {
                                                        app.prizeLevel = app.flunkedLevel;
                                                    } else
                                                    {
                                                        app.prizeLevel--;
                                                    }
                                                    setState(app.stateResult, true);
                                                    playSound(app.soundLose);
                                                } else
                                                if(app.cheatSelection == app.cheatPeek)
                                                {
                                                    // Peek spends the cheat and shows the helper's
                                                    // answer without committing to it. The answer is
                                                    // copied into dialogText and closed with '|' and a
                                                    // zero: wrapAnswerText reads up to the '|', and
                                                    // charArrayLength stops at the zero.
                                                    app.cheatBarFocused = false;
                                                    app.cheatsLeft[0] = 0;
                                                    int answerLength = charArrayLength(app.answers[app.studentAnswer]);
                                                    for(int i = 0; i < answerLength; i++)
                                                    {
                                                        app.dialogText[i] = app.answers[app.studentAnswer][i];
                                                    }
                                                    app.dialogText[answerLength] = '|';
                                                    app.dialogText[answerLength + 1] = '\0';
                                                    wrapAnswerText();
                                                    showDialog(app.statePeek);
                                                    playSound(app.soundAnswer);
                                                } else
                                                if(app.cheatSelection == app.cheatCopy)
                                                {
                                                    // Copy spends the cheat and shows the helper's
                                                    // answer the same way. Closing that dialog then
                                                    // judges the helper's answer instead of the
                                                    // player's.
                                                    app.cheatBarFocused = false;
                                                    app.cheatsLeft[1] = 0;
                                                    int answerLength = charArrayLength(app.answers[app.studentAnswer]);
                                                    for(int i = 0; i < answerLength; i++)
                                                    {
                                                        app.dialogText[i] = app.answers[app.studentAnswer][i];
                                                    }
                                                    app.dialogText[answerLength] = '|';
                                                    app.dialogText[answerLength + 1] = '\0';
                                                    wrapAnswerText();
                                                    showDialog(app.stateCopy);
                                                    playSound(app.soundAnswer);
                                                }
                                            } else
                                            if(app.answerSelection == app.correctAnswer)
                                            {
                                                // A correct pick opens the correct dialog and plays
                                                // the clip for sound id 0.
                                                showDialog(app.stateCorrect);
                                                playSound(0);
                                            } else
                                            {
                                                //a wrong answer is saved if the student knew the right one
                                                boolean saved;
                                                // Saving needs a question other than the final one
                                                // and an unused save cheat (cheatsLeft[2]). The
                                                // cheat is spent as soon as it is tried, even when
                                                // the helper's answer is wrong too. A successful
                                                // save copies the helper's answer for the Saved
                                                // dialog, which the Fire handler then treats like a
                                                // correct answer.
                                                if(app.prizeLevel == app.finalLevel)
                                                {
                                                    saved = false;
                                                } else
                                                if(app.cheatsLeft[2] == 0)
                                                {
                                                    saved = false;
                                                } else
                                                {
                                                    app.cheatsLeft[2] = 0;
                                                    if(app.studentAnswer != app.correctAnswer)
                                                    {
                                                        saved = false;
                                                    } else
                                                    {
                                                        int answerLength = charArrayLength(app.answers[app.studentAnswer]);
                                                        for(int i = 0; i < answerLength; i++)
                                                        {
                                                            app.dialogText[i] = app.answers[app.studentAnswer][i];
                                                        }
                                                        app.dialogText[answerLength] = '|';
                                                        app.dialogText[answerLength + 1] = '\0';
                                                        wrapAnswerText();
                                                        saved = true;
                                                    }
                                                }
                                                if(saved)
                                                {
                                                    showDialog(app.stateSaved);
                                                    playSound(app.soundAnswer);
                                                } else
                                                {
                                                    showDialog(app.stateWrong);
                                                    playSound(app.soundLose);
                                                }
                                            }
                                        }
                                    }
                                } else
                                {
                                    showPauseMenu();
                                }
                            } else
                            if(app.state == app.stateResult)
                            {
                                if(key != app.keyLeftSoft && key != app.keyRightSoft && key != app.keyBack)
                                {
                                    if(key == app.keyFire)
                                    {
                                        // Fire on the result screen always leads to the purchase
                                        // screen; there is no direct return to the menu from here.
                                        showPurchaseScreen();
                                    }
                                } else
                                {
                                    showPauseMenu();
                                }
                            }
                        } else
                        {
                            // atEnd means the text is scrolled to its last page or fits entirely.
                            // Example: 20 lines with 8 visible are at the end when textScroll is
                            // 12. At the end, Up and Down move the highlighted option instead of
                            // scrolling, and Up scrolls again only once the first option is
                            // highlighted.
                            boolean atEnd = false;
                            if(app.textScroll == app.textLineCount - app.textVisibleLines)
                            {
                                atEnd = true;
                            }
                            if(app.textVisibleLines >= app.textLineCount)
                            {
                                atEnd = true;
                            }
                            if(key == app.keyUp)
                            {
                                if(atEnd && app.textOption > 0)
                                {
                                    app.textOption--;
                                    app.textDirty = true;
                                } else
                                {
                                    app.textScroll--;
                                    if(app.textScroll < 0)
                                    {
                                        app.textScroll = 0;
                                    }
                                    app.textDirty = true;
                                }
                            } else
                            if(key == app.keyDown)
                            {
                                if(atEnd)
                                {
                                    // Down at the end moves to the next option and stops at the
                                    // last one, clamping to textOptionCount - 1.
                                    app.textOption++;
                                    if(app.textOption >= app.textOptionCount)
                                    {
                                        app.textOption = app.textOptionCount - 1;
                                    }
                                } else
                                {
                                    app.textScroll++;
                                    // Scrolling down clamps so the last page stays full: with 20
                                    // lines and 8 visible, textScroll never exceeds 12.
                                    if(app.textScroll + app.textVisibleLines > app.textLineCount)
                                    {
                                        app.textScroll = app.textLineCount - app.textVisibleLines;
                                    }
                                }
                                app.textDirty = true;
                            } else
                            if(key == app.keyBack)
                            {
                                // Back leaves only a stateText screen; in state 41 it is ignored.
                                if(app.state == app.stateText)
                                {
                                    setState(app.stateMainMenu, true);
                                }
                            } else
                            if(key == app.keyFire || key == app.keyLeftSoft || key == app.keyRightSoft)
                            {
                                // The confirmed option acts on the code character stored after '|'
                                // in the text, and text without options always returns to the main
                                // menu. Code 49 is the byte of '1', as in "[MAIN MENU]|1", and 52
                                // is '4', as in "[PURCHASE GAME]|4". Codes 51 and 66 quit, 63 and
                                // 64 restart at the notice screen with sound on or off, and 65
                                // opens the sound prompt.
                                if(app.textOptionCount == 0)
                                {
                                    setState(app.stateMainMenu, true);
                                } else
                                if(app.textOptionCodes[app.textOption] == 49)
                                {
                                    setState(app.stateMainMenu, true);
                                } else
                                if(app.textOptionCodes[app.textOption] == 51)
                                {
                                    app.running = false;
                                } else
                                if(app.textOptionCodes[app.textOption] == 52)
                                {
                                    app.purchaseGame();
                                } else
                                if(app.textOptionCodes[app.textOption] == 63)
                                {
                                    app.introFlag = false;
                                    app.soundOn = 1;
                                    resetState();
                                    app.state = app.stateCopyright;
                                } else
                                if(app.textOptionCodes[app.textOption] == 64)
                                {
                                    app.introFlag = false;
                                    app.soundOn = 0;
                                    resetState();
                                    app.state = app.stateCopyright;
                                } else
                                if(app.textOptionCodes[app.textOption] == 65)
                                {
                                    showSoundPrompt();
                                } else
                                if(app.textOptionCodes[app.textOption] == 66)
                                {
                                    app.running = false;
                                }
                            }
                        }
                    }
                }
                // While the game is paused, a curtain is closing or a dialog is open, app.gfx is
                // not redrawn here and only a repaint is requested, so app.gfx keeps the last
                // screen drawn.
                if(app.paused)
                {
                    app.needsRepaint = true;
                } else
                if(app.transitionPhase == app.phaseClosing)
                {
                    app.needsRepaint = true;
                } else
                if(app.dialogShown)
                {
                    app.needsRepaint = true;
                } else
                {
                    if(app.state == app.stateCopyright)
                    {
                        // The notice fades in from the color set by resetState. Stage 0 adds
                        // fadeStep to each channel, clamped at fadeTarget. Once all three channels
                        // reach the target, stage 2 holds for fadeHoldTime ticks, then stage 1
                        // goes to the main menu. Example: red starting at 54 with a step of 20
                        // reaches 255 on the 11th tick.
                        if(app.fadeStage == 0)
                        {
                            for(int i = 0; i < 3; i++)
                            {
                                app.fadeColor[i] += app.fadeStep;
                                if(app.fadeColor[i] >= app.fadeTarget[i])
                                {
                                    app.fadeColor[i] = app.fadeTarget[i];
                                }
                            }

                            int i;
                            for(i = 0; i < 3 && app.fadeColor[i] >= app.fadeTarget[i]; i++);
                            if(i == 3)
                            {
                                app.fadeStage = 2;
                                app.fadeHoldCounter = app.fadeHoldTime;
                            }
                        }
                        // resetState puts the state back to the notice screen and fadeStage back
                        // to 0, so the check below holds and a single transition to the main menu
                        // starts. From then on the closing-curtain branch above handles every
                        // tick.
                        if(app.fadeStage == 1)
                        {
                            resetState();
                            if(app.state == app.stateCopyright)
                            {
                                setState(app.stateMainMenu, true);
                            }
                        }
                        // Stage 2 is tested after stage 1, so when the hold runs out the switch to
                        // the menu happens on the following tick.
                        if(app.fadeStage == 2)
                        {
                            app.fadeHoldCounter--;
                            if(app.fadeHoldCounter <= 0)
                            {
                                app.fadeStage = 1;
                            }
                        }
                        paintBackdrop(true, app.showLogo);
                        clipToScreen(app.gfx);
                        app.gfx.setColor(app.fadeColor[0], app.fadeColor[1], app.fadeColor[2]);
                        int y = 12;
                        app.font.drawString(app.gfx, "(c) 2007 Example Media, Inc.", app.centerX, y, app.fontCopyright, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontCopyright];
                        app.font.drawString(app.gfx, "Are You Smarter Than", app.centerX, y, app.fontCopyright, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontCopyright];
                        app.font.drawString(app.gfx, "A Fifth Grader?,", app.centerX, y, app.fontCopyright, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontCopyright];
                        app.font.drawString(app.gfx, "Are You Smarter Than", app.centerX, y, app.fontCopyright, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontCopyright];
                        app.font.drawString(app.gfx, "A 5th Grader?,", app.centerX, y, app.fontCopyright, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontCopyright];
                        app.font.drawString(app.gfx, "and all related", app.centerX, y, app.fontCopyright, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontCopyright];
                        app.font.drawString(app.gfx, "logos and slogans", app.centerX, y, app.fontCopyright, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontCopyright];
                        app.font.drawString(app.gfx, "TM Example Media, Inc.", app.centerX, y, app.fontCopyright, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontCopyright];
                        app.font.drawString(app.gfx, "All Rights Reserved.", app.centerX, y, app.fontCopyright, app.textBase | app.alignCenter);
                        app.gfx.setColor(255, 255, 255);
                        app.font.drawString(app.gfx, app.versionLabel, app.centerX, app.screenHeight - app.fontHeight[app.fontCopyright] - 2, app.fontCopyright, app.textBase | app.alignCenter);
                        app.needsRepaint = true;
                    } else
                    if(app.state == app.stateMainMenu)
                    {
                        // List menus are redrawn on every tick, so the bullet and scroll thumb
                        // always match the selection.
                        paintListMenu();
                        app.needsRepaint = true;
                    } else
                    if(app.state == app.stateSoundPrompt)
                    {
                        // The prompt leaves two blank lines between the question and the choices.
                        // The highlighted choice is drawn red and the other white.
                        paintBackdrop(true, app.showLogo);
                        app.gfx.setColor(255, 255, 255);
                        int y = 10;
                        app.font.drawString(app.gfx, "Start with", app.centerX, y, app.fontMenu, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontMenu];
                        app.font.drawString(app.gfx, "Sound on?", app.centerX, y, app.fontMenu, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontMenu];
                        y += app.fontHeight[app.fontMenu];
                        y += app.fontHeight[app.fontMenu];
                        app.gfx.setColor(255, 255, 255);
                        if(app.promptChoice == 0)
                        {
                            app.gfx.setColor(255, 0, 0);
                        }
                        app.font.drawString(app.gfx, "Yes", app.centerX, y, app.fontMenu, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontMenu];
                        app.gfx.setColor(255, 255, 255);
                        if(app.promptChoice == 1)
                        {
                            app.gfx.setColor(255, 0, 0);
                        }
                        app.font.drawString(app.gfx, "No", app.centerX, y, app.fontMenu, app.textBase | app.alignCenter);
                        app.needsRepaint = true;
                    } else
                    if(app.state == app.stateExitPrompt)
                    {
                        // Same layout as the sound prompt, with a one-line question.
                        paintBackdrop(true, app.showLogo);
                        app.gfx.setColor(255, 255, 255);
                        int y = 10;
                        app.font.drawString(app.gfx, "Exit Game?", app.centerX, y, app.fontMenu, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontMenu];
                        y += app.fontHeight[app.fontMenu];
                        y += app.fontHeight[app.fontMenu];
                        app.gfx.setColor(255, 255, 255);
                        if(app.promptChoice == 0)
                        {
                            app.gfx.setColor(255, 0, 0);
                        }
                        app.font.drawString(app.gfx, "Yes", app.centerX, y, app.fontMenu, app.textBase | app.alignCenter);
                        y += app.fontHeight[app.fontMenu];
                        app.gfx.setColor(255, 255, 255);
                        if(app.promptChoice == 1)
                        {
                            app.gfx.setColor(255, 0, 0);
                        }
                        app.font.drawString(app.gfx, "No", app.centerX, y, app.fontMenu, app.textBase | app.alignCenter);
                        app.needsRepaint = true;
                    } else
                    if(app.state == app.stateResult)
                    {
                        paintResultScreen();
                        app.needsRepaint = true;
                    } else
                    if(app.state == app.stateOptions)
                    {
                        paintListMenu();
                        app.needsRepaint = true;
                    } else
                    if(app.state == app.stateQuestion)
                    {
                        paintQuestion();
                        app.needsRepaint = true;
                    } else
                    if(app.state == app.stateStudentSelect)
                    {
                        paintStudentSelect();
                        app.needsRepaint = true;
                    } else
                    if(app.state == app.stateBoard)
                    {
                        // paintBoard also advances the slide-in of the slots, so the animation
                        // moves only while this runs each tick.
                        paintBoard();
                        app.needsRepaint = true;
                    } else
                    if(app.state == app.stateText)
                    {
                        // A text screen is redrawn only when its text has changed or scrolled.
                        if(app.textDirty)
                        {
                            paintText();
                            app.needsRepaint = true;
                        }
                    } else
                    if(app.state == app.stateDataError)
                    {
                        app.needsRepaint = true;
                    }
                    // transitionPhase 0 is the opening phase, in which the curtain retracts.
                    // paintFrame draws it over the freshly painted screen and shrinks it.
                    if(app.transitionPhase == 0)
                    {
                        paintFrame(app.gfx);
                        app.needsRepaint = true;
                    }
                }
            }
            if(app.needsRepaint)
            {
                // repaintPending is raised before the canvas is asked to repaint.
                app.repaintPending = true;
                app.canvas.repaint();
            }
            try
            {
                // Each tick sleeps a fixed 80 ms whatever the work took, so every per-tick count
                // (blink, fade hold, transitionDelay) is measured in units of at least 80 ms.
                Thread.sleep(80L);
            }
            catch(Exception exception) { }
        }
        try
        {
            // Leaving the loop tears down the application; any exception during shutdown is
            // ignored.
            app.destroyApp(false);
            app.notifyDestroyed();
        }
        catch(Exception exception) { }
    }

    /**
     * Shows the sound prompt at once, without a curtain, with Yes preselected.
     */
    final void showSoundPrompt()
    {
        app.state = app.stateSoundPrompt;
        app.promptChoice = 0;
    }

    private void clipToScreen(Graphics g)
    {
        g.setClip(0, 0, app.screenWidth, app.screenHeight);
    }

    /**
     * Advances and draws the curtain transition, and swaps the screen once the curtain covers it.
     * A closing curtain grows by curtainSpeed per call. When it reaches screenHeight and
     * transitionDelay is 0, the state becomes app.nextState, that screen's setup runs and the
     * phase turns to 0. The curtain then shrinks each call until it is gone and the phase returns
     * to idle.
     */
    final void paintFrame(Graphics g)
    {
        boolean draw = true;
        boolean visible;
        if(app.transitionPhase == app.phaseIdle)
        {
            visible = false;
        } else
        {
            // With effects off, the curtain is treated as already fully down, so the swap below
            // happens on this very call and the phase is set to idle at its end.
            if(app.effectsOn == 0)
            {
                app.transitionPhase = app.phaseClosing;
                app.curtainHeight = app.screenHeight;
            }
            // Opening: the curtain shrinks by curtainSpeed, clamped at 0, and text screens are
            // marked dirty so their text is redrawn under it. The phase becomes idle, with nothing
            // drawn, only on the call after the height reached 0. Example: 160 px at 40 per call
            // gives 120, 80, 40 and 0, then idle.
            if(app.transitionPhase == 0)
            {
                app.textDirty = true;
                if(app.curtainHeight == 0)
                {
                    app.transitionPhase = app.phaseIdle;
                    draw = false;
                }
                app.curtainHeight -= app.curtainSpeed;
                if(app.curtainHeight < 0)
                {
                    app.curtainHeight = 0;
                }
                visible = draw;
            } else
            if(app.curtainHeight >= app.screenHeight)
            {
                // The swap waits until transitionDelay has counted down to 0, and the full curtain
                // stays drawn meanwhile.
                if(app.transitionDelay != 0)
                {
                    visible = true;
                } else
                {
                    app.transitionDelay = 10;
                    app.transitionPhase = 0;
                    // Setup for the new screen follows. Each block tests app.state, and some
                    // blocks change it again: a new game becomes student select, and help and
                    // about become the text screen. The order of the blocks therefore matters.
                    app.state = app.nextState;
                    if(app.state == app.stateMainMenu)
                    {
                        app.menuItemCount = 0;
                        app.menuSelection = 0;
                        app.menuScroll = 0;
                        app.menuVisibleCount = 0;
                        // The main menu is rebuilt on every arrival. Its first item, Start,
                        // carries id 0, which selectMenuItem maps to a new game. Options is listed
                        // only if the device supports sound or effects.
                        addMenuItem("Start", 0);
                        addMenuItem("Purchase Game", app.menuPurchase);
                        if(app.soundSupported != 0 || app.effectsSupported != 0)
                        {
                            addMenuItem("Options", app.menuOptions);
                        }
                        addMenuItem("Help", app.menuHelp);
                        addMenuItem("About", app.menuAbout);
                        addMenuItem("Quit", app.menuQuit);
                    }
                    if(app.state == app.stateOptions)
                    {
                        buildOptionsMenu();
                    }
                    if(app.state == app.stateNewGame)
                    {
                        // Starting a game counts it and saves the counters right away. The game
                        // then continues on the student select screen, which a block further down
                        // prepares.
                        app.gamesPlayed++;
                        saveStore();
                        app.state = app.stateStudentSelect;
                        for(int i = 0; i < 5; i++)
                        {
                            app.studentAvailable[i] = 1;
                        }

                        // All ten board slots are opened, then rows 0 to 2 of both columns are
                        // closed again, so only rows 3 and 4 start playable.
                        for(int i = 0; i < 5; i++)
                        {
                            app.boardSlotOpen[0][i] = 1;
                            app.boardSlotOpen[1][i] = 1;
                        }

                        for(int i = 0; i < 3; i++)
                        {
                            app.boardSlotOpen[0][i] = 0;
                            app.boardSlotOpen[1][i] = 0;
                        }

                        app.boardColumn = 0;
                        app.boardRow = 0;
                        // No helper is chosen yet; the highlight starts on the first available
                        // student, which after the reset above is student 0.
                        app.helperStudent = 0;
                        app.selectedStudent = nextAvailableStudent(0);
                        app.prizeLevel = 0;
                        // All three cheats start unused: index 0 is peek, 1 is copy and 2 is save.
                        for(int i = 0; i < 3; i++)
                        {
                            app.cheatsLeft[i] = 1;
                        }

                        for(int i = 0; i < 2; i++)
                        {
                            for(int j = 0; j < 5; j++)
                            {
                                app.boardQuestion[i][j] = -1;
                                app.boardSubject[i][j] = -1;
                            }
                        }

                        for(int i = 0; i < app.subjectCount; i++)
                        {
                            app.subjectUseCount[i] = 0;
                        }

                        //pick two questions of different subjects for every row
                        for(int row = 0; row < 5; row++)
                        {
                            // Row r is dealt from level 4 - r, so row 0 uses level 4 and row 4
                            // uses level 0. Each pick is a nonnegative random value (the unsigned
                            // shift clears the sign bit) modulo the level's count. Every level
                            // from 0 to 4, and millionGrade, therefore needs at least one
                            // question. A candidate is redrawn while its subject already appears
                            // twice on the board or it was dealt in a recent game.
                            int first;
                            do
                            {
                                int pick = (FifthGrader.random.nextInt() >>> 1) % app.levelQuestionCount[4 - row];
                                first = app.levelQuestions[4 - row][pick];
                            } while(app.subjectUseCount[app.questionSubject[first]] >= 2 || isQuestionUsed(first));
                            app.boardQuestion[0][row] = first;
                            app.boardSubject[0][row] = app.questionSubject[first];
                            app.boardSubjectName[0][row] = app.subjectNames[app.questionSubject[first]];
                            app.subjectUseCount[app.questionSubject[first]]++;
                            int second;
                            do
                            {
                                // The extra test compares against column 0 of the same row.
                                // Because each row draws from its own level, no question can
                                // appear twice on one board.
                                int pick = (FifthGrader.random.nextInt() >>> 1) % app.levelQuestionCount[4 - row];
                                second = app.levelQuestions[4 - row][pick];
                            } while(app.subjectUseCount[app.questionSubject[second]] >= 2 || app.boardSubject[0][row] == app.questionSubject[second] || isQuestionUsed(second));
                            app.boardQuestion[1][row] = second;
                            app.boardSubject[1][row] = app.questionSubject[second];
                            app.boardSubjectName[1][row] = app.subjectNames[app.questionSubject[second]];
                            app.subjectUseCount[app.questionSubject[second]]++;
                        }

                        int last;
                        do
                        {
                            // The final question only has to avoid recent games; its subject is
                            // not limited.
                            int pick = (FifthGrader.random.nextInt() >>> 1) % app.levelQuestionCount[app.millionGrade];
                            last = app.levelQuestions[app.millionGrade][pick];
                        } while(isQuestionUsed(last));
                        app.finalQuestion = last;
                        app.finalSubjectName = app.subjectNames[app.questionSubject[last]];
                        // The ten board questions and the final one fill row recentIndex of
                        // recentQuestions, 11 entries in all, which isQuestionUsed scans. The row
                        // index wraps at recentCapacity, so a question is not dealt again until
                        // its row has been overwritten by a later game.
                        int slot = 0;
                        for(int i = 0; i < 2; i++)
                        {
                            for(int j = 0; j < 5; j++)
                            {
                                app.recentQuestions[app.recentIndex][slot] = app.boardQuestion[i][j];
                                slot++;
                            }
                        }

                        app.recentQuestions[app.recentIndex][slot] = app.finalQuestion;
                        app.recentIndex++;
                        if(app.recentIndex == app.recentCapacity)
                        {
                            app.recentIndex = 0;
                        }
                    }
                    if(app.state == app.stateHelp)
                    {
                        // Help text comes from a resource. If nothing was read, the state stays
                        // stateHelp and no text screen is set up.
                        loadData("/data/help.txt");
                        if(app.textLength != 0)
                        {
                            wrapText(0, app.textLength);
                            app.state = app.stateText;
                            app.textDirty = true;
                        }
                        app.lastActionTime = System.currentTimeMillis();
                    }
                    if(app.state == app.stateAbout)
                    {
                        // The about text is built in wrapText's markup and ends with a single
                        // option of code 1, so confirming it returns to the main menu.
                        String s = "ABOUT_~";
                        s = s + app.versionLabel;
                        s = s + "_~(c) 2007 Example Media, Inc.  Are You Smarter Than A Fifth Grader?, Are You Smarter Than A 5th Grader?, and all related logos and slogans TM Example Media, Inc.  All Rights Reserved.~~Mobile version (c) 2007 Sample Games, Inc.~~Executive Producer: Alex Carter~~Mobile Design: Sam Rivera~~Artwork: Chris Morgan~~Programmer: Alex Carter~~Questions: Pat Lee~~Support_~Email: feedback@ support.example~Web: mobile.example~Phone: 555-010-0000~~[DONE]|1";
                        loadText(s);
                        app.state = app.stateText;
                        app.textDirty = true;
                        app.lastActionTime = System.currentTimeMillis();
                    }
                    if(app.state == app.stateBoard)
                    {
                        // The board slides in again on every arrival, and the cursor jumps to the
                        // first open slot.
                        resetCursor();
                        playSound(app.soundWipe);
                    }
                    if(app.state == app.stateQuestion)
                    {
                        // Each question starts with the answers focused and the cheat bar's
                        // selection on its dropout button. loadQuestion also closes the board slot
                        // being played.
                        app.cheatBarFocused = false;
                        app.cheatSelection = 0;
                        loadQuestion();
                        playSound(app.soundQuestion);
                    }
                    if(app.state == app.stateStudentSelect)
                    {
                        // resetStudentPick opens the no-students dialog instead when every student
                        // has been used.
                        resetStudentPick();
                        playSound(app.soundWipe);
                    }
                    if(app.state == app.stateResult && app.prizeLevel == app.finalLevel)
                    {
                        // Reaching the result screen at finalLevel counts as a win, and the count
                        // is saved immediately.
                        app.gamesWon++;
                        saveStore();
                        playSound(app.soundCheer);
                    }
                    // With effects off, the opening phase is skipped and the curtain is drawn only
                    // for this call.
                    if(app.effectsOn == 0)
                    {
                        app.transitionPhase = app.phaseIdle;
                        draw = true;
                    }
                    visible = draw;
                }
            } else
            {
                // Closing: the curtain grows on each call and may pass screenHeight; the >= test
                // above catches that on the next call.
                app.curtainHeight += app.curtainSpeed;
                visible = draw;
            }
        }
        if(!visible)
        {
            return;
        }
        // The curtain is tiled from the top: whole rows of tileHeight first, then one partial row,
        // then a 6 px edge under it. Example: a height of 100 with 24 px tiles gives 4 full rows
        // ending at y = 96, a 4 px strip, and the edge at y = 100.
        int y = 0;
        int height;
        if((height = app.curtainHeight) < 0)
        {
            height = 0;
        }
        for(int rows = height / app.tileHeight; rows != 0; rows--)
        {
            for(int col = 0; col < app.tileColumns; col++)
            {
                drawSprite(g, col * app.tileWidth, y, app.tileWidth, app.tileHeight, app.spriteImage, 0, 29);
            }
            y += app.tileHeight;
        }

        if((height = app.curtainHeight) < 0)
        {
            height = 0;
        }
        int rest;
        if((rest = height - height / app.tileHeight * app.tileHeight) != 0)
        {
            for(int col = 0; col < app.tileColumns; col++)
            {
                drawSprite(g, col * app.tileWidth, y, app.tileWidth, rest, app.spriteImage, 0, 29);
            }
        }
        int edgeY = y + rest;
        // The edge is an 11 px right cap, then 24 px pieces laid leftward from screenWidth - 35
        // until x drops to 10 or less, then a 10 px left cap drawn over the last piece. Example:
        // on a 128 px screen the pieces start at 93, 69, 45, 21 and -3.
        drawSprite(g, app.screenWidth - 11, edgeY, 11, 6, app.spriteImage, 58, 47);
        int x = app.screenWidth - 24 - 11;
        while(true)
        {
            drawSprite(g, x, edgeY, 24, 6, app.spriteImage, 34, 47);
            if(x <= 10)
            {
                break;
            }
            x -= 24;
        }
        drawSprite(g, 0, edgeY, 10, 6, app.spriteImage, 24, 47);
        // Bars and logo are drawn on top of the curtain. Small screens other than the tall variant
        // get the logo setting without the bars.
        if(app.curtainBars)
        {
            if(app.screenClass == app.screenSmall && app.screenVariant != app.variantTall)
            {
                paintBars(g, false, app.showLogo);
                return;
            }
            paintBars(g, true, app.showLogo);
        }
    }

    /**
     * Normalises an out-of-range start (-1 becomes 4, 5 becomes 0), then searches forward,
     * wrapping at 5, for a student whose studentAvailable is 1. The start itself is returned when
     * it is available. Example: from 3, with 3 and 4 used and 0 free, it returns 0. At least one
     * student must be available.
     */
    private int nextAvailableStudent(int student)
    {
        if(student < 0)
        {
            student = 4;
        }
        if(student > 4)
        {
            student = 0;
        }
        while(app.studentAvailable[student] != 1)
        {
            if(++student == 5)
            {
                student = 0;
            }
        }
        return student;
    }

    /**
     * Prepares the student select screen. If all five students have been used, the no-students
     * dialog opens and the selection is left alone. Otherwise helperStudent is reset to 0 until
     * Fire confirms a choice, and the highlight goes to the first available student.
     */
    private void resetStudentPick()
    {
        int available = 0;
        for(int j = 0; j < 5; j++)
        {
            available += app.studentAvailable[j];
        }

        if(available == 0)
        {
            showDialog(app.stateNoStudents);
            return;
        }
        app.helperStudent = 0;
        app.selectedStudent = nextAvailableStudent(0);
    }

    /**
     * Reports whether a question appears anywhere in recentQuestions. Every one of the
     * recentCapacity rows of 11 entries is checked; the break only ends the scan of the current
     * row.
     */
    private boolean isQuestionUsed(int question)
    {
        boolean used = false;
        for(int j = 0; j < app.recentCapacity; j++)
        {
            for(int k = 0; k < 11; k++)
            {
                if(app.recentQuestions[j][k] == question)
                {
                    used = true;
                    break;
                }
            }
        }

        return used;
    }

    /**
     * Draws the visible page of wrapped text from textBuffer, adding arrows and a scroll thumb
     * when the text is longer than one page.
     */
    private void paintText()
    {
        char ac[] = new char[128];
        paintBackdrop(true, app.showLogo);
        int top = 2 + app.upArrowHeight;
        if(app.textLineCount > app.textVisibleLines)
        {
            drawSprite(app.gfx, app.screenWidth - app.upArrowWidth - 1, 2, app.upArrowWidth, app.upArrowHeight, app.spriteImage, app.upArrowSrcX, app.upArrowSrcY);
            drawSprite(app.gfx, app.screenWidth - app.upArrowWidth - 1, 4 + app.textAreaHeight + app.upArrowHeight, app.downArrowWidth, app.downArrowHeight, app.spriteImage, app.downArrowSrcX, app.downArrowSrcY);
            // The thumb length is the visible fraction of the area, at least 3 px, and step is
            // pixels per line in hundredths. Example: 30 lines, 10 visible and a 100 px area give
            // 33%, a 33 px thumb, 20 hidden lines and step (67 × 100) / 20 = 335. At textScroll 20
            // the offset is 67, so the thumb ends at the bottom.
            int hidden = app.textLineCount - app.textVisibleLines;
            int percent = app.textVisibleLines * 100 / app.textLineCount;
            int thumb;
            if((thumb = app.textAreaHeight * percent / 100) < 3)
            {
                thumb = 3;
            }
            int step;
            if((step = (app.textAreaHeight - thumb) * 100 / hidden) < 1)
            {
                step = 1;
            }
            int offset = app.textScroll * step / 100;
            app.gfx.setColor(255, 255, 255);
            app.gfx.fillRect(app.screenWidth - 7, top + offset, 4, thumb);
            app.gfx.setColor(230, 230, 230);
            app.gfx.drawLine(app.screenWidth - 8, top + 1 + offset, app.screenWidth - 8, top + 1 + offset + (thumb - 3));
            app.gfx.drawLine(app.screenWidth - 3, top + 1 + offset, app.screenWidth - 3, top + 1 + offset + (thumb - 3));
        }
        int y = 2;
        int drawn = 0;
        for(int line = app.textScroll; line < app.textLineCount; line++)
        {
            app.gfx.setColor(255, 255, 255);
            // The line buffer is cleared first so nothing of a longer previous line remains after
            // this line's characters. A line must fit in 128 characters.
            for(int k = 0; k < 128; k++)
            {
                ac[k] = 0;
            }

            for(int k = 0; k < app.lineLength[line]; k++)
            {
                ac[k] = (char)app.textBuffer[app.lineStart[line] + k];
            }

            if(app.lineType[line] == app.lineCentered)
            {
                // Centred and option lines are centred on (screenWidth - 10) / 2 rather than
                // centerX, leaving room for the scroll bar. Plain lines are left-aligned at x = 2.
                app.font.drawChars(app.gfx, ac, (app.screenWidth - 10) / 2, y, app.fontText, app.textBase | app.alignCenter);
            } else
            if(app.lineType[line] == app.lineOption)
            {
                if(line == (app.textLineCount - app.textOptionCount - 1) + app.textOption)
                {
                    app.gfx.setColor(255, 0, 0);
                }
                app.font.drawChars(app.gfx, ac, (app.screenWidth - 10) / 2, y, app.fontText, app.textBase | app.alignCenter);
            } else
            {
                app.font.drawChars(app.gfx, ac, 2, y, app.fontText, app.textBase | app.alignLeft);
            }
            y += app.fontHeight[app.fontText];
            drawn++;
            // Drawing stops after textVisibleLines lines.
            if(drawn == app.textVisibleLines)
            {
                break;
            }
        }
    }

    /**
     * Draws a question screen: the wrapped question lines, a double divider and the visible window
     * of answers with the selection in red. A scroll thumb is added when not all answers fit. The
     * bottom and top show either the final-question banner or the prize label and cheat bar.
     */
    private void paintQuestion()
    {
        paintBackdrop(true, app.showLogo);
        int top = app.questionTopY;
        if(app.prizeLevel == app.finalLevel)
        {
            top = app.finalQuestionTopY;
        }
        app.gfx.setColor(255, 255, 255);
        for(int line = 0; line < 10; line++)
        {
            // All ten question line slots are drawn; loadQuestion fills the unused ones with zeros
            // beforehand.
            app.font.drawChars(app.gfx, app.questionLines[line], app.centerX, top + app.fontHeight[app.fontQuestion] * line, app.fontQuestion, app.textBase | app.alignCenter);
        }
        app.gfx.setColor(255, 255, 255);
        app.gfx.drawLine(13, app.answerDividerY, app.screenWidth - 14, app.answerDividerY);
        app.gfx.drawLine(14, app.answerDividerY + 1, app.screenWidth - 13, app.answerDividerY + 1);
        int y = app.answerTopY;
        int answer = app.answerScroll;
        for(int l = 0; l < app.answerVisibleCount; l++)
        {
            app.gfx.setColor(255, 255, 255);
            if(app.answerSelection == answer && !app.cheatBarFocused)
            {
                app.gfx.setColor(255, 0, 0);
            }
            app.font.drawChars(app.gfx, app.answers[answer], app.centerX, y, app.fontAnswer, app.textBase | app.alignCenter);
            answer++;
            y += app.fontHeight[app.fontAnswer];
        }

        if(app.answerCount > app.answerVisibleCount)
        {
            drawSprite(app.gfx, app.screenWidth - app.upArrowWidth - 1, app.answerTopY - app.upArrowHeight, app.upArrowWidth, app.upArrowHeight, app.spriteImage, app.upArrowSrcX, app.upArrowSrcY);
            drawSprite(app.gfx, app.screenWidth - app.upArrowWidth - 1, app.answerTopY + app.answerAreaHeight, app.downArrowWidth, app.downArrowHeight, app.spriteImage, app.downArrowSrcX, app.downArrowSrcY);
            // Unlike paintText, this bar uses whole pixels per line. Example: 5 answers, 3 visible
            // and a 30 px area give 60%, an 18 px thumb and step (30 - 18) / 2 = 6. At
            // answerScroll 2 the thumb starts 12 px down.
            int hidden = app.answerCount - app.answerVisibleCount;
            int percent = app.answerVisibleCount * 100 / app.answerCount;
            int thumb;
            if((thumb = app.answerAreaHeight * percent / 100) < 3)
            {
                thumb = 3;
            }
            int step;
            if((step = (app.answerAreaHeight - thumb) / hidden) < 1)
            {
                step = 1;
            }
            int offset = app.answerScroll * step;
            app.gfx.setColor(255, 255, 255);
            app.gfx.fillRect(app.screenWidth - 7, app.answerTopY + offset, 4, thumb);
            app.gfx.setColor(230, 230, 230);
            app.gfx.drawLine(app.screenWidth - 8, app.answerTopY + 1 + offset, app.screenWidth - 8, (app.answerTopY + 1 + offset) + (thumb - 3));
            app.gfx.drawLine(app.screenWidth - 3, app.answerTopY + 1 + offset, app.screenWidth - 3, (app.answerTopY + 1 + offset) + (thumb - 3));
        }
        // The final question gets a gold header band with a badge and a title sprite. The return
        // skips the prize label and the cheat bar.
        if(app.prizeLevel == app.finalLevel)
        {
            app.gfx.setColor(202, 189, 20);
            app.gfx.fillRect(0, 0, app.screenWidth, 23);
            app.gfx.setColor(124, 117, 4);
            app.gfx.drawRect(0, 0, app.screenWidth, 23);
            app.gfx.setColor(172, 161, 4);
            app.gfx.drawRect(0, 0, app.screenWidth - 1, 22);
            app.gfx.setColor(235, 226, 107);
            app.gfx.drawLine(1, 1, app.screenWidth - 2, 1);
            app.gfx.drawLine(1, 1, 1, 21);
            drawSprite(app.gfx, 3, 2, app.finalBadgeWidth, app.finalBadgeHeight, app.spriteImage, app.finalBadgeSrcX, app.finalBadgeSrcY);
            drawSprite(app.gfx, app.centerX - app.finalTitleWidth / 2, 7, app.finalTitleWidth, app.finalTitleHeight, app.spriteImage, app.finalTitleSrcX, app.finalTitleSrcY);
            return;
        }
        drawSprite(app.gfx, 2, 2, app.bulletWidth, app.bulletHeight, app.spriteImage, 0, app.bulletSrcY);
        app.gfx.setColor(255, 255, 255);
        app.font.drawString(app.gfx, app.prizeLabels[app.prizeLevel], 17, 5, 0, app.textBase | app.alignLeft);
        // Large and small screens use different sprite sizes for the same bar. Each cheat box
        // comes from a column of frames: the frame at cheatBoxSrcY for an unused peek or copy, one
        // box lower for an unused save, two lower for a spent cheat, and three lower for the
        // blinking focus frame. Icons are stacked peek, copy, save.
        if(app.screenClass != app.screenSmall)
        {
            if(app.cheatsLeft[2] == 1)
            {
                drawSprite(app.gfx, app.cheatX[2], app.screenHeight - app.cheatBoxHeight - 2, app.cheatBoxWidth, app.cheatBoxHeight, app.spriteImage, app.cheatBoxSrcX, app.cheatBoxSrcY + app.cheatBoxHeight);
            } else
            {
                drawSprite(app.gfx, app.cheatX[2], app.screenHeight - app.cheatBoxHeight - 2, app.cheatBoxWidth, app.cheatBoxHeight, app.spriteImage, app.cheatBoxSrcX, app.cheatBoxSrcY + app.cheatBoxHeight + app.cheatBoxHeight);
            }
            drawSprite(app.gfx, app.cheatX[2] + 4, app.screenHeight - app.cheatBoxHeight + 2, app.cheatIconWidth, app.cheatIconHeight, app.spriteImage, app.cheatIconSrcX, app.cheatIconSrcY + app.cheatIconHeight + app.cheatIconHeight);
            if(app.cheatsLeft[1] == 1)
            {
                drawSprite(app.gfx, app.cheatX[1], app.screenHeight - app.cheatBoxHeight - 2, app.cheatBoxWidth, app.cheatBoxHeight, app.spriteImage, app.cheatBoxSrcX, app.cheatBoxSrcY);
            } else
            {
                drawSprite(app.gfx, app.cheatX[1], app.screenHeight - app.cheatBoxHeight - 2, app.cheatBoxWidth, app.cheatBoxHeight, app.spriteImage, app.cheatBoxSrcX, app.cheatBoxSrcY + app.cheatBoxHeight + app.cheatBoxHeight);
            }
            drawSprite(app.gfx, app.cheatX[1] + 4, app.screenHeight - app.cheatBoxHeight + 2, app.cheatIconWidth, app.cheatIconHeight, app.spriteImage, app.cheatIconSrcX, app.cheatIconSrcY + app.cheatIconHeight);
            if(app.cheatBarFocused && app.cheatSelection == app.cheatCopy && app.blinkOn)
            {
                drawSprite(app.gfx, app.cheatX[1], app.screenHeight - app.cheatBoxHeight - 2, app.cheatBoxWidth, app.cheatBoxHeight, app.spriteImage, app.cheatBoxSrcX, app.cheatBoxSrcY + app.cheatBoxHeight + app.cheatBoxHeight + app.cheatBoxHeight);
            }
            if(app.cheatsLeft[0] == 1)
            {
                drawSprite(app.gfx, app.cheatX[0], app.screenHeight - app.cheatBoxHeight - 2, app.cheatBoxWidth, app.cheatBoxHeight, app.spriteImage, app.cheatBoxSrcX, app.cheatBoxSrcY);
            } else
            {
                drawSprite(app.gfx, app.cheatX[0], app.screenHeight - app.cheatBoxHeight - 2, app.cheatBoxWidth, app.cheatBoxHeight, app.spriteImage, app.cheatBoxSrcX, app.cheatBoxSrcY + app.cheatBoxHeight + app.cheatBoxHeight);
            }
            drawSprite(app.gfx, app.cheatX[0] + 4, app.screenHeight - app.cheatBoxHeight + 2, app.cheatIconWidth, app.cheatIconHeight, app.spriteImage, app.cheatIconSrcX, app.cheatIconSrcY);
            if(app.cheatBarFocused && app.cheatSelection == app.cheatPeek && app.blinkOn)
            {
                drawSprite(app.gfx, app.cheatX[0], app.screenHeight - app.cheatBoxHeight - 2, app.cheatBoxWidth, app.cheatBoxHeight, app.spriteImage, app.cheatBoxSrcX, app.cheatBoxSrcY + app.cheatBoxHeight + app.cheatBoxHeight + app.cheatBoxHeight);
            }
            // The dropout button uses its second frame while it is focused and the blink is on, so
            // it flashes in step with the cheat highlights.
            int dropoutY = app.dropoutSrcY;
            if(app.cheatBarFocused && app.cheatSelection == 0 && app.blinkOn)
            {
                dropoutY += app.dropoutHeight;
            }
            drawSprite(app.gfx, 0, app.screenHeight - app.dropoutHeight - 2, app.dropoutWidth, app.dropoutHeight, app.spriteImage, 0, dropoutY);
            return;
        }
        // The same bar for small screens, using the small sprite set and icons inset by 3 px
        // instead of 4.
        if(app.cheatsLeft[2] == 1)
        {
            drawSprite(app.gfx, app.cheatX[2], app.screenHeight - app.cheatBoxHeightSmall - 2, app.cheatBoxWidthSmall, app.cheatBoxHeightSmall, app.spriteImage, app.cheatBoxSrcXSmall, app.cheatBoxSrcYSmall + app.cheatBoxHeightSmall);
        } else
        {
            drawSprite(app.gfx, app.cheatX[2], app.screenHeight - app.cheatBoxHeightSmall - 2, app.cheatBoxWidthSmall, app.cheatBoxHeightSmall, app.spriteImage, app.cheatBoxSrcXSmall, app.cheatBoxSrcYSmall + app.cheatBoxHeightSmall + app.cheatBoxHeightSmall);
        }
        drawSprite(app.gfx, app.cheatX[2] + 3, app.screenHeight - app.cheatBoxHeightSmall + 2, app.cheatIconWidthSmall, app.cheatIconHeightSmall, app.spriteImage, app.cheatIconSrcXSmall, app.cheatIconSrcYSmall + app.cheatIconHeightSmall + app.cheatIconHeightSmall);
        if(app.cheatsLeft[1] == 1)
        {
            drawSprite(app.gfx, app.cheatX[1], app.screenHeight - app.cheatBoxHeightSmall - 2, app.cheatBoxWidthSmall, app.cheatBoxHeightSmall, app.spriteImage, app.cheatBoxSrcXSmall, app.cheatBoxSrcYSmall);
        } else
        {
            drawSprite(app.gfx, app.cheatX[1], app.screenHeight - app.cheatBoxHeightSmall - 2, app.cheatBoxWidthSmall, app.cheatBoxHeightSmall, app.spriteImage, app.cheatBoxSrcXSmall, app.cheatBoxSrcYSmall + app.cheatBoxHeightSmall + app.cheatBoxHeightSmall);
        }
        drawSprite(app.gfx, app.cheatX[1] + 3, app.screenHeight - app.cheatBoxHeightSmall + 2, app.cheatIconWidthSmall, app.cheatIconHeightSmall, app.spriteImage, app.cheatIconSrcXSmall, app.cheatIconSrcYSmall + app.cheatIconHeightSmall);
        if(app.cheatBarFocused && app.cheatSelection == app.cheatCopy && app.blinkOn)
        {
            drawSprite(app.gfx, app.cheatX[1], app.screenHeight - app.cheatBoxHeightSmall - 2, app.cheatBoxWidthSmall, app.cheatBoxHeightSmall, app.spriteImage, app.cheatBoxSrcXSmall, app.cheatBoxSrcYSmall + app.cheatBoxHeightSmall + app.cheatBoxHeightSmall + app.cheatBoxHeightSmall);
        }
        if(app.cheatsLeft[0] == 1)
        {
            drawSprite(app.gfx, app.cheatX[0], app.screenHeight - app.cheatBoxHeightSmall - 2, app.cheatBoxWidthSmall, app.cheatBoxHeightSmall, app.spriteImage, app.cheatBoxSrcXSmall, app.cheatBoxSrcYSmall);
        } else
        {
            drawSprite(app.gfx, app.cheatX[0], app.screenHeight - app.cheatBoxHeightSmall - 2, app.cheatBoxWidthSmall, app.cheatBoxHeightSmall, app.spriteImage, app.cheatBoxSrcXSmall, app.cheatBoxSrcYSmall + app.cheatBoxHeightSmall + app.cheatBoxHeightSmall);
        }
        drawSprite(app.gfx, app.cheatX[0] + 3, app.screenHeight - app.cheatBoxHeightSmall + 2, app.cheatIconWidthSmall, app.cheatIconHeightSmall, app.spriteImage, app.cheatIconSrcXSmall, app.cheatIconSrcYSmall);
        if(app.cheatBarFocused && app.cheatSelection == app.cheatPeek && app.blinkOn)
        {
            drawSprite(app.gfx, app.cheatX[0], app.screenHeight - app.cheatBoxHeightSmall - 2, app.cheatBoxWidthSmall, app.cheatBoxHeightSmall, app.spriteImage, app.cheatBoxSrcXSmall, app.cheatBoxSrcYSmall + app.cheatBoxHeightSmall + app.cheatBoxHeightSmall + app.cheatBoxHeightSmall);
        }
        int dropoutY = app.dropoutSrcYSmall;
        if(app.cheatBarFocused && app.cheatSelection == 0 && app.blinkOn)
        {
            dropoutY += app.dropoutHeightSmall;
        }
        drawSprite(app.gfx, 0, app.screenHeight - app.dropoutHeightSmall - 2, app.dropoutWidthSmall, app.dropoutHeightSmall, app.spriteImage, 0, dropoutY);
    }

    /**
     * Draws the board: two columns of five subject slots, a grade badge between them, the cursor
     * and the prize label. Drawing also advances the slide-in. Until a row has arrived, its left
     * slot moves right and its right slot moves left by slotSpeed per call; both snap to their
     * final x once the left one reaches 0. resetCursor staggers the starts 12 px per row, so row 4
     * arrives first and row 0 last.
     */
    private void paintBoard()
    {
        paintBackdrop(true, app.showLogo);
        for(int k = 0; k < 5; k++)
        {
            if(!app.slotArrived[k])
            {
                app.slotX[0][k] += app.slotSpeed;
                app.slotX[1][k] -= app.slotSpeed;
                if(app.slotX[0][k] >= 0)
                {
                    app.slotX[0][k] = 0;
                    app.slotX[1][k] = app.centerX;
                    app.slotArrived[k] = true;
                }
            }
        }

        // A slot is a 24 px left cap, middle pieces of 12 px and a 24 px right cap. One more
        // middle piece is drawn than fits, and the right cap at slotWidth - 24 covers the excess.
        // Example: slotWidth 64 gives (64 - 48) / 12 + 1 = 2 pieces at 24 and 36, with the cap at
        // 40.
        int middleParts = (app.slotWidth - 48) / 12;
        middleParts++;
        if(app.screenClass != app.screenSmall)
        {
            for(int row = 0; row < 5; row++)
            {
                int look = row;
                // Closed slots use sprite look 6 and grey text. Subject names appear only once the
                // row has arrived.
                if(app.boardSlotOpen[0][row] == 0)
                {
                    look = 6;
                }
                drawSprite(app.gfx, app.slotX[0][row], app.slotY[row], 24, 26, app.spriteImage, app.slotLeftSrcX[row], app.slotLeftSrcY[look]);
                for(int part = 0; part < middleParts; part++)
                {
                    drawSprite(app.gfx, app.slotX[0][row] + 24 + part * 12, app.slotY[row], 12, 26, app.spriteImage, app.slotMidSrcX[row], app.slotMidSrcY[look]);
                }

                drawSprite(app.gfx, app.slotX[0][row] + app.slotWidth - 24, app.slotY[row], 24, 26, app.spriteImage, app.slotRightSrcX[row], app.slotRightSrcY[look]);
                if(app.slotArrived[row])
                {
                    app.gfx.setColor(255, 255, 255);
                    if(app.boardSlotOpen[0][row] == 0)
                    {
                        app.gfx.setColor(170, 170, 170);
                    }
                    app.font.drawString(app.gfx, app.boardSubjectName[0][row], app.centerX / 2 - 5, app.slotY[row] + 8, app.fontBoard, app.textBase | app.alignCenter);
                }
                if(app.boardColumn == 0 && app.boardRow == row)
                {
                    drawCursor(0, row);
                }
            }

            for(int row = 0; row < 5; row++)
            {
                int look = row;
                if(app.boardSlotOpen[1][row] == 0)
                {
                    look = 6;
                }
                drawSprite(app.gfx, app.slotX[1][row], app.slotY[row], 24, 26, app.spriteImage, app.slotLeftSrcX[row], app.slotLeftSrcY[look]);
                for(int part = 0; part < middleParts; part++)
                {
                    drawSprite(app.gfx, app.slotX[1][row] + 24 + part * 12, app.slotY[row], 12, 26, app.spriteImage, app.slotMidSrcX[row], app.slotMidSrcY[look]);
                }

                drawSprite(app.gfx, app.slotX[1][row] + app.slotWidth - 24, app.slotY[row], 24, 26, app.spriteImage, app.slotRightSrcX[row], app.slotRightSrcY[look]);
                if(app.slotArrived[row])
                {
                    app.gfx.setColor(255, 255, 255);
                    if(app.boardSlotOpen[1][row] == 0)
                    {
                        app.gfx.setColor(170, 170, 170);
                    }
                    app.font.drawString(app.gfx, app.boardSubjectName[1][row], app.centerX + app.centerX / 2 + 4, app.slotY[row] + 8, app.fontBoard, app.textBase | app.alignCenter);
                }
                if(app.boardColumn == 1 && app.boardRow == row)
                {
                    drawCursor(1, row);
                }
            }

            app.gfx.setColor(255, 255, 255);
            for(int row = 0; row < 5; row++)
            {
                if(app.slotArrived[row])
                {
                    // The grade badge and label sit centred between the columns. gradeLabels
                    // counts from 5 at row 0 down to 1 at row 4.
                    drawSprite(app.gfx, app.centerX - 15, app.slotY[row] - 4, app.gradeBadgeWidth, app.gradeBadgeHeight, app.spriteImage, app.gradeBadgeSrcX, 0);
                    app.font.drawString(app.gfx, app.gradeLabels[row], app.centerX, app.slotY[row] + 8, app.fontBoard, app.textBase | app.alignCenter);
                }
            }

        } else
        {
            // Small screens build each 14 px slot from two 7 px strips, taking the lower strip
            // from 18 px further down the same sprite.
            for(int row = 0; row < 5; row++)
            {
                int look = row;
                if(app.boardSlotOpen[0][row] == 0)
                {
                    look = 6;
                }
                drawSprite(app.gfx, app.slotX[0][row], app.slotY[row], 24, 7, app.spriteImage, app.slotLeftSrcX[row], app.slotLeftSrcY[look]);
                for(int part = 0; part < middleParts; part++)
                {
                    drawSprite(app.gfx, app.slotX[0][row] + 24 + part * 12, app.slotY[row], 12, 7, app.spriteImage, app.slotMidSrcX[row], app.slotMidSrcY[look]);
                }

                drawSprite(app.gfx, app.slotX[0][row] + app.slotWidth - 24, app.slotY[row], 24, 7, app.spriteImage, app.slotRightSrcX[row], app.slotRightSrcY[look]);
                drawSprite(app.gfx, app.slotX[0][row], app.slotY[row] + 7, 24, 7, app.spriteImage, app.slotLeftSrcX[row], app.slotLeftSrcY[look] + 18);
                for(int part = 0; part < middleParts; part++)
                {
                    drawSprite(app.gfx, app.slotX[0][row] + 24 + part * 12, app.slotY[row] + 7, 12, 7, app.spriteImage, app.slotMidSrcX[row], app.slotMidSrcY[look] + 18);
                }

                drawSprite(app.gfx, app.slotX[0][row] + app.slotWidth - 24, app.slotY[row] + 7, 24, 7, app.spriteImage, app.slotRightSrcX[row], app.slotRightSrcY[look] + 18);
                if(app.slotArrived[row])
                {
                    app.gfx.setColor(255, 255, 255);
                    if(app.boardSlotOpen[0][row] == 0)
                    {
                        app.gfx.setColor(170, 170, 170);
                    }
                    app.font.drawString(app.gfx, app.boardSubjectName[0][row], app.centerX / 2 - 2, app.slotY[row] + 3, app.fontBoard, app.textBase | app.alignCenter);
                }
                if(app.boardColumn == 0 && app.boardRow == row)
                {
                    drawSmallCursor(0, row);
                }
            }

            for(int row = 0; row < 5; row++)
            {
                int look = row;
                if(app.boardSlotOpen[1][row] == 0)
                {
                    look = 6;
                }
                drawSprite(app.gfx, app.slotX[1][row], app.slotY[row], 24, 7, app.spriteImage, app.slotLeftSrcX[row], app.slotLeftSrcY[look]);
                for(int part = 0; part < middleParts; part++)
                {
                    drawSprite(app.gfx, app.slotX[1][row] + 24 + part * 12, app.slotY[row], 12, 7, app.spriteImage, app.slotMidSrcX[row], app.slotMidSrcY[look]);
                }

                drawSprite(app.gfx, app.slotX[1][row] + app.slotWidth - 24, app.slotY[row], 24, 7, app.spriteImage, app.slotRightSrcX[row], app.slotRightSrcY[look]);
                drawSprite(app.gfx, app.slotX[1][row], app.slotY[row] + 7, 24, 7, app.spriteImage, app.slotLeftSrcX[row], app.slotLeftSrcY[look] + 18);
                for(int part = 0; part < middleParts; part++)
                {
                    drawSprite(app.gfx, app.slotX[1][row] + 24 + part * 12, app.slotY[row] + 7, 12, 7, app.spriteImage, app.slotMidSrcX[row], app.slotMidSrcY[look] + 18);
                }

                drawSprite(app.gfx, app.slotX[1][row] + app.slotWidth - 24, app.slotY[row] + 7, 24, 7, app.spriteImage, app.slotRightSrcX[row], app.slotRightSrcY[look] + 18);
                if(app.slotArrived[row])
                {
                    app.gfx.setColor(255, 255, 255);
                    if(app.boardSlotOpen[1][row] == 0)
                    {
                        app.gfx.setColor(170, 170, 170);
                    }
                    app.font.drawString(app.gfx, app.boardSubjectName[1][row], app.centerX + app.centerX / 2 + 2, app.slotY[row] + 3, app.fontBoard, app.textBase | app.alignCenter);
                }
                if(app.boardColumn == 1 && app.boardRow == row)
                {
                    drawSmallCursor(1, row);
                }
            }

            app.gfx.setColor(255, 255, 255);
            for(int row = 0; row < 5; row++)
            {
                if(app.slotArrived[row])
                {
                    drawSprite(app.gfx, app.centerX - 7, app.slotY[row], app.gradeBadgeWidthSmall, app.gradeBadgeHeightSmall, app.spriteImage, app.gradeBadgeSrcXSmall, app.gradeBadgeSrcYSmall);
                    app.font.drawString(app.gfx, app.gradeLabels[row], app.centerX, app.slotY[row] + 4, app.fontBoard, app.textBase | app.alignCenter);
                }
            }

        }
        // The current prize is shown at the bottom left next to a bullet.
        drawSprite(app.gfx, 2, app.screenHeight - 15, app.bulletWidth, app.bulletHeight, app.spriteImage, 0, app.bulletSrcY);
        app.gfx.setColor(255, 255, 255);
        app.font.drawString(app.gfx, app.prizeLabels[app.prizeLevel], 17, app.screenHeight - 12, 0, app.textBase | app.alignLeft);
    }

    /**
     * Moves the cursor down one row, wrapping from 4 to 0, and repeats until it rests on an open
     * slot of the current column. Callers lower boardRow by one first when the current row should
     * be kept if it is open. The column must have an open slot.
     */
    private void advanceCursorRow()
    {
        do
        {
            app.boardRow++;
            if(app.boardRow > 4)
            {
                app.boardRow = 0;
            }
        } while(app.boardSlotOpen[app.boardColumn][app.boardRow] != 1);
    }

    /**
     * Outlines a large slot in red with two lines at the top and two at the bottom, inset
     * slightly. It adds the cursor's left corner sprite and, from the next frame of the sheet, its
     * right corner.
     */
    private void drawCursor(int column, int row)
    {
        app.gfx.setColor(255, 0, 0);
        app.gfx.drawLine(app.slotX[column][row] + 4, app.slotY[row], (app.slotX[column][row] + app.slotWidth) - 7, app.slotY[row]);
        app.gfx.drawLine(app.slotX[column][row] + 4, (app.slotY[row] + app.slotHeight) - 3, (app.slotX[column][row] + app.slotWidth) - 7, (app.slotY[row] + app.slotHeight) - 3);
        app.gfx.drawLine(app.slotX[column][row] + 2, app.slotY[row] + 1, (app.slotX[column][row] + app.slotWidth) - 5, app.slotY[row] + 1);
        app.gfx.drawLine(app.slotX[column][row] + 2, (app.slotY[row] + app.slotHeight) - 4, (app.slotX[column][row] + app.slotWidth) - 5, (app.slotY[row] + app.slotHeight) - 4);
        drawSprite(app.gfx, app.slotX[column][row], app.slotY[row], app.cursorWidth, app.cursorHeight, app.spriteImage, app.cursorSrcX, app.cursorSrcY);
        drawSprite(app.gfx, ((app.slotX[column][row] + app.slotWidth) - app.cursorWidth) - 2, app.slotY[row], app.cursorWidth, app.cursorHeight, app.spriteImage, app.cursorSrcX + app.cursorWidth, app.cursorSrcY);
    }

    /**
     * Restarts the blink with the highlight on, so the element just moved to shows at once instead
     * of possibly being in its off phase.
     */
    private void resetBlink()
    {
        app.blinkCounter = 0;
        app.blinkOn = true;
    }

    /**
     * Same as drawCursor for the 14 px slots, with the bottom lines one pixel lower and the small
     * corner sprites.
     */
    private void drawSmallCursor(int column, int row)
    {
        app.gfx.setColor(255, 0, 0);
        app.gfx.drawLine(app.slotX[column][row] + 4, app.slotY[row], (app.slotX[column][row] + app.slotWidth) - 7, app.slotY[row]);
        app.gfx.drawLine(app.slotX[column][row] + 4, (app.slotY[row] + app.slotHeight) - 2, (app.slotX[column][row] + app.slotWidth) - 7, (app.slotY[row] + app.slotHeight) - 2);
        app.gfx.drawLine(app.slotX[column][row] + 2, app.slotY[row] + 1, (app.slotX[column][row] + app.slotWidth) - 5, app.slotY[row] + 1);
        app.gfx.drawLine(app.slotX[column][row] + 2, (app.slotY[row] + app.slotHeight) - 3, (app.slotX[column][row] + app.slotWidth) - 5, (app.slotY[row] + app.slotHeight) - 3);
        drawSprite(app.gfx, app.slotX[column][row], app.slotY[row], app.cursorWidthSmall, app.cursorHeightSmall, app.spriteImage, app.cursorSrcXSmall, app.cursorSrcYSmall);
        drawSprite(app.gfx, ((app.slotX[column][row] + app.slotWidth) - app.cursorWidthSmall) - 2, app.slotY[row], app.cursorWidthSmall, app.cursorHeightSmall, app.spriteImage, app.cursorSrcXSmall + app.cursorWidthSmall, app.cursorSrcYSmall);
    }

    /**
     * Draws the five students with desk, body, head, face and name tag, each taken from the sprite
     * row given by the student's index. The selected student gets a highlight behind the head, and
     * used students show a different face. Below, the selected student's six info strings appear
     * in two columns.
     */
    private void paintStudentSelect()
    {
        if(app.screenClass != app.screenSmall)
        {
            paintBackdrop(true, app.showLogo);
        } else
        if(app.screenVariant == app.variantTall)
        {
            paintBackdrop(true, app.showLogo);
        } else
        {
            paintBackdrop(false, false);
        }
        for(int student = 0; student < 5; student++)
        {
            drawSprite(app.gfx, app.studentsX + app.studentOffsetX[student], app.studentsY + app.studentOffsetY[student] + app.deskOffsetY, app.deskWidth, app.deskHeight, app.spriteImage, app.deskSrcX, app.deskSrcY);
            drawSprite(app.gfx, app.studentsX + app.studentOffsetX[student] + app.bodyOffsetX, app.studentsY + app.studentOffsetY[student] + app.bodyOffsetY, app.bodyWidth, app.bodyHeight, app.spriteImage, app.bodySrcX, app.bodySrcY + student * app.bodyHeight);
            if(student == app.selectedStudent)
            {
                drawSprite(app.gfx, app.studentsX + app.studentOffsetX[student], app.studentsY + app.studentOffsetY[student] + app.highlightOffsetY, app.highlightWidth, app.highlightHeight, app.spriteImage, app.highlightSrcX, app.highlightSrcY);
            }
            drawSprite(app.gfx, app.studentsX + app.studentOffsetX[student] + app.headOffsetX, app.studentsY + app.studentOffsetY[student] + app.headOffsetY, app.headWidth, app.headHeight, app.spriteImage, app.headSrcX, app.headSrcY + student * app.headHeight);
            if(app.studentAvailable[student] == 1)
            {
                drawSprite(app.gfx, app.studentsX + app.studentOffsetX[student] + app.faceOffsetX, app.studentsY + app.studentOffsetY[student] + app.faceOffsetY, app.faceWidth, app.faceHeight, app.spriteImage, app.faceSrcX, app.faceSrcY + student * app.faceHeight);
            } else
            {
                drawSprite(app.gfx, app.studentsX + app.studentOffsetX[student] + app.usedFaceOffsetX, app.studentsY + app.studentOffsetY[student] + app.usedFaceOffsetY, app.usedFaceWidth, app.usedFaceHeight, app.spriteImage, app.usedFaceSrcX, app.usedFaceSrcY + student * app.usedFaceHeight);
            }
            drawSprite(app.gfx, app.studentsX + app.studentOffsetX[student] + app.tagOffsetX, app.studentsY + app.studentOffsetY[student] + app.tagOffsetY, app.tagWidth, app.tagHeight, app.spriteImage, app.tagSrcX, app.tagSrcY + student * app.tagHeight);
        }

        int lineHeight = app.fontHeight[app.fontStudent];
        // The short variant has room only for a one-line heading.
        if(app.screenVariant == app.variantShort)
        {
            app.gfx.setColor(255, 0, 0);
            app.font.drawString(app.gfx, "SELECT A STUDENT", app.centerX, app.studentTextY - 7, app.fontStudent, app.textBase | app.alignCenter);
            app.gfx.setColor(255, 255, 0);
            app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][0], 5, app.studentInfoY, app.fontStudent, app.textBase | app.alignLeft);
            app.gfx.setColor(255, 255, 255);
            app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][1], 5, app.studentInfoY + lineHeight, app.fontStudent, app.textBase | app.alignLeft);
            app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][2], 5, app.studentInfoY + (lineHeight << 1), app.fontStudent, app.textBase | app.alignLeft);
            app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][3], app.centerX, app.studentInfoY, app.fontStudent, app.textBase | app.alignLeft);
            app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][4], app.centerX, app.studentInfoY + lineHeight, app.fontStudent, app.textBase | app.alignLeft);
            app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][5], app.centerX, app.studentInfoY + (lineHeight << 1), app.fontStudent, app.textBase | app.alignLeft);
            return;
        }
        int i = 0;
        // Small and compact screens move the three-line heading up 6 px.
        if(app.screenClass == app.screenSmall || app.screenVariant == app.variantCompact)
        {
            i -= 6;
        }
        app.gfx.setColor(255, 0, 0);
        app.font.drawString(app.gfx, "SELECT A STUDENT TO", app.centerX, app.studentTextY + i, app.fontStudent, app.textBase | app.alignCenter);
        app.font.drawString(app.gfx, "HELP YOU ON THE NEXT", app.centerX, app.studentTextY + lineHeight + i, app.fontStudent, app.textBase | app.alignCenter);
        app.font.drawString(app.gfx, "TWO QUESTIONS", app.centerX, app.studentTextY + (lineHeight << 1) + i, app.fontStudent, app.textBase | app.alignCenter);
        app.gfx.setColor(255, 255, 0);
        app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][0], 5, app.studentInfoY, app.fontStudent, app.textBase | app.alignLeft);
        app.gfx.setColor(255, 255, 255);
        app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][1], 5, app.studentInfoY + lineHeight, app.fontStudent, app.textBase | app.alignLeft);
        app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][2], 5, app.studentInfoY + (lineHeight << 1), app.fontStudent, app.textBase | app.alignLeft);
        app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][3], app.centerX, app.studentInfoY, app.fontStudent, app.textBase | app.alignLeft);
        app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][4], app.centerX, app.studentInfoY + lineHeight, app.fontStudent, app.textBase | app.alignLeft);
        app.font.drawString(app.gfx, app.studentInfo[app.selectedStudent][5], app.centerX, app.studentInfoY + (lineHeight << 1), app.fontStudent, app.textBase | app.alignLeft);
        // Only non-small screens show the prize at the bottom.
        if(app.screenClass != app.screenSmall)
        {
            drawSprite(app.gfx, 2, app.screenHeight - 15, app.bulletWidth, app.bulletHeight, app.spriteImage, 0, app.bulletSrcY);
            app.gfx.setColor(255, 255, 255);
            app.font.drawString(app.gfx, app.prizeLabels[app.prizeLevel], 17, app.screenHeight - 12, 0, app.textBase | app.alignLeft);
        }
    }

    /**
     * Opens a dialog of the given type at 4 × 8 px; paintDialog grows it on each call and draws
     * its content only at full size. With effects off it opens at full size at once. Keys are
     * routed to the dialog from the next press on.
     */
    private void showDialog(int type)
    {
        app.dialogShown = true;
        app.dialogType = type;
        app.dialogWidth = 4;
        app.dialogHeight = 8;
        if(app.effectsOn == 0)
        {
            app.dialogWidth = app.dialogMaxWidth;
            app.dialogHeight = app.dialogMaxHeight;
        }
    }

    /**
     * Draws the end-of-game screen: a flunked message when prizeLevel is flunkedLevel, otherwise
     * the prize won. The verdict lines and a blinking OK button follow.
     */
    private void paintResultScreen()
    {
        paintBackdrop(true, app.showLogo);
        int i = 15;
        if(app.screenClass == app.screenSmall)
        {
            i = 5;
        }
        if(app.prizeLevel == app.flunkedLevel)
        {
            app.gfx.setColor(255, 0, 0);
            app.font.drawString(app.gfx, "You", app.centerX, i, app.fontResult, app.textBase | app.alignCenter);
            i += app.fontHeight[app.fontResult];
            app.font.drawString(app.gfx, "Flunked", app.centerX, i, app.fontResult, app.textBase | app.alignCenter);
            i += app.fontHeight[app.fontResult];
            app.font.drawString(app.gfx, "Out!", app.centerX, i, app.fontResult, app.textBase | app.alignCenter);
            i += app.fontHeight[app.fontResult];
            if(app.screenClass != app.screenSmall && app.screenVariant != app.variantCompact)
            {
                i += app.fontHeight[app.fontResult];
            }
        } else
        {
            app.gfx.setColor(255, 255, 255);
            app.font.drawString(app.gfx, "CONGRATULATIONS", app.centerX, i, app.fontResult, app.textBase | app.alignCenter);
            i += app.fontHeight[app.fontResult];
            app.font.drawString(app.gfx, "YOU WON", app.centerX, i, app.fontResult, app.textBase | app.alignCenter);
            i += app.fontHeight[app.fontResult];
            i += app.fontHeight[app.fontResult];
            app.gfx.setColor(255, 255, 255);
            app.font.drawString(app.gfx, app.prizeLabels[app.prizeLevel], app.centerX, i, app.fontResult, app.textBase | app.alignCenter);
        }
        i += app.fontHeight[app.fontResult];
        if(app.screenVariant != app.variantShort)
        {
            i += app.fontHeight[app.fontResult];
        }
        app.gfx.setColor(255, 255, 255);
        if(app.prizeLevel == app.finalLevel)
        {
            app.font.drawString(app.gfx, "YOU ARE", app.centerX, i, app.fontResultTag, app.textBase | app.alignCenter);
        } else
        {
            // "YOU ARE NOT" is measured so that "YOU ARE" can be left-aligned at its left edge and
            // "NOT" right-aligned in red at its right edge, giving one centred line in two colors.
            // A winner at finalLevel gets just "YOU ARE".
            int k = app.font.measureStringWithFlags("YOU ARE NOT", app.fontResultTag, app.textBase);
            app.font.drawString(app.gfx, "YOU ARE", app.centerX - k / 2, i, app.fontResultTag, app.textBase | app.alignLeft);
            app.gfx.setColor(255, 0, 0);
            app.font.drawString(app.gfx, "NOT", app.centerX + k / 2, i, app.fontResultTag, app.textBase | app.alignRight);
            app.gfx.setColor(255, 255, 255);
        }
        i += app.fontHeight[app.fontResultTag];
        app.font.drawString(app.gfx, "SMARTER THAN A", app.centerX, i, app.fontResultTag, app.textBase | app.alignCenter);
        i += app.fontHeight[app.fontResultTag];
        app.font.drawString(app.gfx, "5TH GRADER!", app.centerX, i, app.fontResultTag, app.textBase | app.alignCenter);
        // The OK button alternates between two frames with the blink.
        int j = app.okSrcY;
        if(app.blinkOn)
        {
            j += app.okHeight;
        }
        drawSprite(app.gfx, app.centerX - app.okWidth / 2, (app.screenHeight - app.okHeight) - 2, app.okWidth, app.okHeight, app.spriteImage, app.okSrcX, j);
    }

    /**
     * Draws the main or options menu. It shows the logo for the screen class, then the visible
     * window of items from menuScroll with a bullet left of the selected label. A scroll thumb is
     * added when the list is longer than menuAreaHeight allows.
     */
    private void paintListMenu()
    {
        paintBackdrop(true, app.showLogo);
        drawSprite(app.gfx, app.centerX - app.logoWidth[app.screenClass] / 2, 1, app.logoWidth[app.screenClass], app.logoHeight[app.screenClass], app.imageIdLogo, 0, 0);
        app.gfx.setColor(255, 255, 255);
        int y = app.logoHeight[app.screenClass];
        int item = app.menuScroll;
        for(int k = 0; k < app.menuVisibleCount; k++)
        {
            app.font.drawString(app.gfx, app.menuLabels[item], app.centerX, y, app.fontMenu, app.textBase | app.alignCenter);
            if(app.menuSelection == item)
            {
                int width = app.font.measureString(app.menuLabels[item], 0, app.menuLabels[item].length(), app.fontMenu, app.textBase);
                // The bullet sits 3 px left of the measured, centred label. Example: a 60 px label
                // at centerX 88 with a 12 px bullet puts the bullet at 88 - 30 - 12 - 3 = 43.
                int bulletX = app.centerX - width / 2 - app.bulletWidth - 3;
                int bulletY = y;
                if(app.screenClass == app.screenSmall)
                {
                    bulletY -= 3;
                }
                drawSprite(app.gfx, bulletX, bulletY, app.bulletWidth, app.bulletHeight, app.spriteImage, 0, app.bulletSrcY);
            }
            item++;
            y += app.fontHeight[app.fontMenu];
        }

        if(app.menuItemCount > app.menuVisibleCount)
        {
            drawSprite(app.gfx, app.screenWidth - app.upArrowWidth - 1, app.menuTopY - app.upArrowHeight, app.upArrowWidth, app.upArrowHeight, app.spriteImage, app.upArrowSrcX, app.upArrowSrcY);
            drawSprite(app.gfx, app.screenWidth - app.upArrowWidth - 1, app.menuTopY + app.menuAreaHeight, app.downArrowWidth, app.downArrowHeight, app.spriteImage, app.downArrowSrcX, app.downArrowSrcY);
            // Same whole-pixel thumb arithmetic as the answer list in paintQuestion.
            int hidden = app.menuItemCount - app.menuVisibleCount;
            int percent = app.menuVisibleCount * 100 / app.menuItemCount;
            int thumb;
            if((thumb = app.menuAreaHeight * percent / 100) < 3)
            {
                thumb = 3;
            }
            int step;
            if((step = (app.menuAreaHeight - thumb) / hidden) < 1)
            {
                step = 1;
            }
            int offset = app.menuScroll * step;
            app.gfx.setColor(255, 255, 255);
            app.gfx.fillRect(app.screenWidth - 7, app.menuTopY + offset, 4, thumb);
            app.gfx.setColor(230, 230, 230);
            app.gfx.drawLine(app.screenWidth - 8, app.menuTopY + 1 + offset, app.screenWidth - 8, (app.menuTopY + 1 + offset) + (thumb - 3));
            app.gfx.drawLine(app.screenWidth - 3, app.menuTopY + 1 + offset, app.screenWidth - 3, (app.menuTopY + 1 + offset) + (thumb - 3));
        }
    }

    /**
     * Tiles the background image over the whole screen, using the rounded-up tile counts from
     * computeCenter so the last row and column are covered. It then adds the bars and logo and
     * resets the clip.
     */
    private void paintBackdrop(boolean showBars, boolean showLogo)
    {
        for(int i = 0; i < app.tileColumns; i++)
        {
            for(int j = 0; j < app.tileRows; j++)
            {
                drawSprite(app.gfx, i * app.tileWidth, j * app.tileHeight, app.tileWidth, app.tileHeight, 0, 0, 29);
            }
        }

        paintBars(app.gfx, showBars, showLogo);
        app.gfx.setClip(0, 0, app.screenWidth, app.screenHeight);
    }

    /**
     * Draws the bottom bars upward from the screen's lower edge: a 2 px band, a 13 px band, a 6 px
     * band on non-small screens, another 2 px band, then three 1 px lines of increasing
     * brightness. The logo sprites are placed relative to the top that was reached. Example: on a
     * 176 px screen the top line is y = 150 and the first logo sprite starts at y = 137.
     */
    private void paintBars(Graphics g, boolean showBars, boolean showLogo)
    {
        clipToScreen(g);
        int i = app.screenHeight;
        if(showBars)
        {
            i -= 2;
            g.setColor(86, 86, 86);
            g.fillRect(0, i, app.screenWidth, 2);
            i -= 13;
            g.setColor(60, 60, 60);
            g.fillRect(0, i, app.screenWidth, 13);
            if(app.screenClass != app.screenSmall)
            {
                i -= 6;
                g.setColor(34, 34, 34);
                g.fillRect(0, i, app.screenWidth, 6);
            }
            i -= 2;
            g.setColor(86, 86, 86);
            g.fillRect(0, i, app.screenWidth, 2);
            i--;
            g.setColor(108, 108, 108);
            g.drawLine(0, i, app.screenWidth, i);
            i--;
            g.setColor(140, 140, 140);
            g.drawLine(0, i, app.screenWidth, i);
            i--;
            g.setColor(188, 188, 188);
            g.drawLine(0, i, app.screenWidth, i);
        }
        if(showLogo)
        {
            drawSprite(g, 10, i - 13, 32, 13, 0, 0, 0);
            drawSprite(g, app.screenWidth - 37, i - 3, 22, 3, 0, 0, 13);
        }
    }

    /**
     * Draws one region of a sprite sheet. The clip is set to the destination rectangle, and the
     * whole image is drawn shifted so its (srcX, srcY) lands at (x, y); id 0 selects the
     * background image. Example: x 10 and y 20 from source 34, 47 draw the image at (-24, -27).
     * The clip is always reset to the full screen afterwards, and an unknown id draws nothing.
     */
    private void drawSprite(Graphics g, int x, int y, int width, int height, int imageId, int srcX,
            int srcY)
    {
        if(imageId == 0)
        {
            g.setClip(x, y, width, height);
            g.drawImage(FifthGrader.backgroundImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        } else
        if(imageId == app.imageIdLogo)
        {
            g.setClip(x, y, width, height);
            g.drawImage(FifthGrader.logoPicture, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        } else
        if(imageId == app.imageIdSprites)
        {
            g.setClip(x, y, width, height);
            g.drawImage(FifthGrader.spriteSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, app.screenWidth, app.screenHeight);
    }

    /**
     * Counts characters up to the first zero; the array must contain one.
     */
    private static int charArrayLength(char ac[])
    {
        int i;
        for(i = 0; ac[i] != 0; i++);
        return i;
    }

    /**
     * Word-wraps dialogText, which must end in '|', into up to five lines of dialogLines, using
     * the small dialog font within dialogMaxWidth - 6. The buffer collects the current line. At
     * each space or '|' the line is measured: if it fits, it is copied to the current line and a
     * space is appended. Otherwise the line ends before the last word, which is read again. A
     * single word too wide for an empty line is kept whole on its own line. dialogLineCount counts
     * the non-empty lines.
     */
    private void wrapAnswerText()
    {
        char ac[] = new char[96];
        int maxWidth = app.dialogMaxWidth - 6;
        for(int i = 0; i < 5; i++)
        {
            for(int j = 0; j < 96; j++)
            {
                app.dialogLines[i][j] = 0;
            }
        }

        int pos = 0;
        int wordStart = 0;
        int lineStart = 0;
        int line = 0;
        for(int i = 0; i < 96; i++)
        {
            ac[i] = 0;
        }

        int length = 0;
        while(true)
        {
            if(app.dialogText[pos] != ' ' && app.dialogText[pos] != '|')
            {
                ac[length] = app.dialogText[pos];
                length++;
                pos++;
                continue;
            }
            if(app.font.measureChars(ac, 0, length, app.fontDialogSmall, app.textBase) < maxWidth)
            {
                for(int i = 0; i < 96; i++)
                {
                    app.dialogLines[line][i] = ac[i];
                }
                ac[length] = ' ';
                length++;
                if(app.dialogText[pos] != '|')
                {
                    pos++;
                    wordStart = pos;
                    continue;
                }
                app.dialogLineCount = 0;
                for(int i = 0; i < 5; i++)
                {
                    if(charArrayLength(app.dialogLines[i]) > 0)
                    {
                        app.dialogLineCount++;
                    }
                }
                return;
            }
            if(wordStart == lineStart)
            {
                for(int i = 0; i < 96; i++)
                {
                    app.dialogLines[line][i] = ac[i];
                }
                lineStart = wordStart;
                line++;
                for(int i = 0; i < 96; i++)
                {
                    ac[i] = 0;
                }
                length = 0;
                continue;
            }
            pos = wordStart;
            lineStart = wordStart;
            line++;
            for(int i = 0; i < 96; i++)
            {
                ac[i] = 0;
            }
            length = 0;
        }
    }

    /**
     * Handles Up and Down for list menus, moving menuScroll one step whenever the selection leaves
     * the visible window. Both keys return true even at the ends of the list, so they are
     * consumed; other keys return false. Example: with 6 items, 4 visible and scroll 0, Down from
     * 3 to 4 makes scroll 1.
     */
    private boolean moveMenuCursor(int key)
    {
        if(key == app.keyDown)
        {
            if(app.menuSelection != app.menuItemCount - 1)
            {
                app.menuSelection++;
                if(app.menuSelection >= app.menuScroll + app.menuVisibleCount)
                {
                    app.menuScroll++;
                }
            }
            return true;
        }
        if(key == app.keyUp)
        {
            if(app.menuSelection != 0)
            {
                app.menuSelection--;
                if(app.menuSelection < app.menuScroll)
                {
                    app.menuScroll--;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the dialog frame, centred on screen, at its current size. Content appears only once
     * the size equals the maximum; until then each call grows width and height by dialogGrowSpeed,
     * clamped. Example: from 4 × 8, with a speed of 16 and maxima of 106 × 114, it reaches full
     * size after 7 calls.
     */
    final void paintDialog(Graphics g)
    {
        drawFrame(g, app.centerX, app.centerY, app.dialogWidth, app.dialogHeight);
        if(app.dialogMaxWidth == app.dialogWidth && app.dialogMaxHeight == app.dialogHeight)
        {
            // top is the dialog's upper edge, and okY places the OK button 15 px above its lower
            // edge.
            int top = app.centerY - app.dialogMaxHeight / 2;
            int okY = app.centerY + app.dialogMaxHeight / 2 - 15;
            if(app.dialogType == app.stateCorrect)
            {
                if(app.screenClass != app.screenSmall)
                {
                    drawSprite(g, app.centerX - app.correctBannerWidth / 2, top + 2, app.correctBannerWidth, app.correctBannerHeight, app.spriteImage, app.correctBannerSrcX, app.correctBannerSrcY);
                    g.setColor(140, 198, 60);
                    app.font.drawString(g, "Correct!", app.centerX, top + 2 + app.correctBannerHeight, app.fontDialogTitle, app.textBase | app.alignCenter);
                    g.setColor(255, 255, 255);
                    // The prize just earned is printed under the banner and title, with a bullet
                    // 15 px left of the label's measured left edge.
                    app.font.drawString(g, app.prizeLabels[app.prizeLevel], app.centerX, top + 12 + app.correctBannerHeight + app.fontHeight[app.fontDialogTitle], 0, app.textBase | app.alignCenter);
                    int width = app.font.measureStringWithFlags(app.prizeLabels[app.prizeLevel], 0, app.textBase);
                    drawSprite(g, app.centerX - width / 2 - 15, top + 8 + app.correctBannerHeight + app.fontHeight[app.fontDialogTitle], app.bulletWidth, app.bulletHeight, app.spriteImage, 0, app.bulletSrcY);
                } else
                {
                    drawSprite(g, app.centerX - app.correctBannerWidthSmall / 2, top + 2, app.correctBannerWidthSmall, app.correctBannerHeightSmall, app.spriteImage, app.correctBannerSrcXSmall, app.correctBannerSrcYSmall);
                    g.setColor(140, 198, 60);
                    app.font.drawString(g, "Correct!", app.centerX, top + 2 + app.correctBannerHeightSmall, app.fontDialogTitle, app.textBase | app.alignCenter);
                    g.setColor(255, 255, 255);
                    app.font.drawString(g, app.prizeLabels[app.prizeLevel], app.centerX, top + 12 + app.correctBannerHeightSmall + app.fontHeight[app.fontDialogTitle], 0, app.textBase | app.alignCenter);
                    int width = app.font.measureStringWithFlags(app.prizeLabels[app.prizeLevel], 0, app.textBase);
                    drawSprite(g, app.centerX - width / 2 - 15, top + 8 + app.correctBannerHeightSmall + app.fontHeight[app.fontDialogTitle], app.bulletWidth, app.bulletHeight, app.spriteImage, 0, app.bulletSrcY);
                }
                int srcY = app.okSrcY;
                if(app.blinkOn)
                {
                    srcY += app.okHeight;
                }
                drawSprite(g, app.centerX - app.okWidth / 2, okY, app.okWidth, app.okHeight, app.spriteImage, app.okSrcX, srcY);
            }
            if(app.dialogType == app.stateWrong)
            {
                if(app.screenClass != app.screenSmall)
                {
                    drawSprite(g, app.centerX - app.wrongBannerWidth / 2, top + 2, app.wrongBannerWidth, app.wrongBannerHeight, app.spriteImage, app.wrongBannerSrcX, 0);
                    g.setColor(255, 0, 0);
                    app.font.drawString(g, "Wrong!", app.centerX, top + 2 + app.wrongBannerHeight, app.fontDialogTitle, app.textBase | app.alignCenter);
                    g.setColor(255, 255, 255);
                    // As on the result screen, "YOU ARE NOT" is measured to split one centred line
                    // into a white part and a red part.
                    int width = app.font.measureStringWithFlags("YOU ARE NOT", app.fontDialog, app.textBase);
                    int lineY = top + 12 + app.wrongBannerHeight + app.fontHeight[app.fontDialogTitle];
                    app.font.drawString(g, "YOU ARE", app.centerX - width / 2, lineY, app.fontDialog, app.textBase | app.alignLeft);
                    g.setColor(255, 0, 0);
                    app.font.drawString(g, "NOT", app.centerX + width / 2, lineY, app.fontDialog, app.textBase | app.alignRight);
                    g.setColor(255, 255, 255);
                    app.font.drawString(g, "SMARTER THAN A", app.centerX, lineY + app.fontHeight[app.fontDialog], app.fontDialog, app.textBase | app.alignCenter);
                    app.font.drawString(g, "5TH GRADER!", app.centerX, lineY + app.fontHeight[app.fontDialog] + app.fontHeight[app.fontDialog], app.fontDialog, app.textBase | app.alignCenter);
                } else
                {
                    drawSprite(g, app.centerX - app.wrongBannerWidthSmall / 2, top + 2, app.wrongBannerWidthSmall, app.wrongBannerHeightSmall, app.spriteImage, app.wrongBannerSrcXSmall, app.wrongBannerSrcYSmall);
                    g.setColor(255, 0, 0);
                    app.font.drawString(g, "Wrong!", app.centerX, top + 2 + app.wrongBannerHeightSmall, app.fontDialogTitle, app.textBase | app.alignCenter);
                    g.setColor(255, 255, 255);
                    int width = app.font.measureStringWithFlags("YOU ARE NOT", app.fontDialog, app.textBase);
                    int lineY = top + 12 + app.wrongBannerHeightSmall + app.fontHeight[app.fontDialogTitle];
                    app.font.drawString(g, "YOU ARE", app.centerX - width / 2, lineY, app.fontDialog, app.textBase | app.alignLeft);
                    g.setColor(255, 0, 0);
                    app.font.drawString(g, "NOT", app.centerX + width / 2, lineY, app.fontDialog, app.textBase | app.alignRight);
                    g.setColor(255, 255, 255);
                    app.font.drawString(g, "SMARTER THAN A", app.centerX, lineY + app.fontHeight[app.fontDialog], app.fontDialog, app.textBase | app.alignCenter);
                    app.font.drawString(g, "5TH GRADER!", app.centerX, lineY + app.fontHeight[app.fontDialog] + app.fontHeight[app.fontDialog], app.fontDialog, app.textBase | app.alignCenter);
                }
                int srcY = app.okSrcY;
                if(app.blinkOn)
                {
                    srcY += app.okHeight;
                }
                drawSprite(g, app.centerX - app.okWidth / 2, okY, app.okWidth, app.okHeight, app.spriteImage, app.okSrcX, srcY);
            }
            if(app.dialogType == app.statePeek)
            {
                // Peek, copy and saved dialogs share one layout: a colored title, the selected
                // student's name from studentInfo, a label line, the wrapped answer lines from
                // wrapAnswerText, then the OK button.
                int y = top + 5;
                g.setColor(255, 0, 0);
                app.font.drawString(g, "PEEK", app.centerX, y, app.fontDialogTitle, app.textBase | app.alignCenter);
                g.setColor(255, 255, 255);
                y += app.fontHeight[app.fontDialogTitle] + app.fontHeight[app.fontDialog];
                app.font.drawString(g, app.studentInfo[app.selectedStudent][0], app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                y += app.fontHeight[app.fontDialog];
                app.font.drawString(g, "ANSWERED:", app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                y += app.fontHeight[app.fontDialog] + app.fontHeight[app.fontDialog];
                for(int i = 0; i < app.dialogLineCount; i++)
                {
                    app.font.drawChars(g, app.dialogLines[i], app.centerX, y, app.fontDialogSmall, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialogSmall];
                }
                int srcY = app.okSrcY;
                if(app.blinkOn)
                {
                    srcY += app.okHeight;
                }
                drawSprite(g, app.centerX - app.okWidth / 2, okY, app.okWidth, app.okHeight, app.spriteImage, app.okSrcX, srcY);
            }
            if(app.dialogType == app.stateCopy)
            {
                int y = top + 5;
                g.setColor(255, 0, 0);
                app.font.drawString(g, "COPY", app.centerX, y, app.fontDialogTitle, app.textBase | app.alignCenter);
                g.setColor(255, 255, 255);
                y += app.fontHeight[app.fontDialogTitle] + app.fontHeight[app.fontDialog];
                app.font.drawString(g, app.studentInfo[app.selectedStudent][0], app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                y += app.fontHeight[app.fontDialog];
                app.font.drawString(g, "ANSWERED:", app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                y += app.fontHeight[app.fontDialog] + app.fontHeight[app.fontDialog];
                for(int i = 0; i < app.dialogLineCount; i++)
                {
                    app.font.drawChars(g, app.dialogLines[i], app.centerX, y, app.fontDialogSmall, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialogSmall];
                }
                int srcY = app.okSrcY;
                if(app.blinkOn)
                {
                    srcY += app.okHeight;
                }
                drawSprite(g, app.centerX - app.okWidth / 2, okY, app.okWidth, app.okHeight, app.spriteImage, app.okSrcX, srcY);
            }
            if(app.dialogType == app.stateSaved)
            {
                int y = top + 5;
                g.setColor(4, 174, 239);
                app.font.drawString(g, "Saved!", app.centerX, y, app.fontDialogTitle, app.textBase | app.alignCenter);
                g.setColor(255, 255, 255);
                y += app.fontHeight[app.fontDialogTitle] + app.fontHeight[app.fontDialog];
                app.font.drawString(g, app.studentInfo[app.selectedStudent][0], app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                y += app.fontHeight[app.fontDialog];
                app.font.drawString(g, "ANSWERED:", app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                y += app.fontHeight[app.fontDialog] + app.fontHeight[app.fontDialog];
                for(int i = 0; i < app.dialogLineCount; i++)
                {
                    app.font.drawChars(g, app.dialogLines[i], app.centerX, y, app.fontDialogSmall, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialogSmall];
                }
                int srcY = app.okSrcY;
                if(app.blinkOn)
                {
                    srcY += app.okHeight;
                }
                drawSprite(g, app.centerX - app.okWidth / 2, okY, app.okWidth, app.okHeight, app.spriteImage, app.okSrcX, srcY);
            }
            if(app.dialogType == app.stateDropout)
            {
                // The dropout dialog names the final subject and offers the current prize against
                // the previous one. Screens up to 128 px tall use a tighter layout, and those up
                // to 106 px drop the closing line. The dropout button blinks when choice 0 is
                // selected, and OK blinks when choice 1 is.
                if(app.screenHeight > 128)
                {
                    int y = top + 5;
                    g.setColor(255, 0, 0);
                    app.font.drawString(g, "SUBJECT", app.centerX, y, app.fontDialogTitle, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialogTitle];
                    app.font.drawString(g, app.finalSubjectName, app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    g.setColor(255, 255, 255);
                    y += app.fontHeight[app.fontDialog] + app.fontHeight[app.fontDialog];
                    app.font.drawString(g, "GO FOR", app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialog];
                    app.font.drawString(g, app.prizeLabels[app.prizeLevel], app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialog];
                    app.font.drawString(g, "OR TAKE", app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialog];
                    app.font.drawString(g, app.prizeLabels[app.prizeLevel - 1], app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialog];
                    app.font.drawString(g, "AND DROPOUT?", app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                } else
                {
                    int y = top + 2;
                    g.setColor(255, 0, 0);
                    app.font.drawString(g, "SUBJECT", app.centerX, y, app.fontDialogTitle, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialogTitle] - 1;
                    app.font.drawString(g, app.finalSubjectName, app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    g.setColor(255, 255, 255);
                    y += app.fontHeight[app.fontDialog];
                    app.font.drawString(g, "GO FOR", app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialog];
                    app.font.drawString(g, app.prizeLabels[app.prizeLevel], app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialog];
                    app.font.drawString(g, "OR TAKE", app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    y += app.fontHeight[app.fontDialog];
                    app.font.drawString(g, app.prizeLabels[app.prizeLevel - 1], app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    if(app.screenHeight > 106)
                    {
                        y += app.fontHeight[app.fontDialog];
                        app.font.drawString(g, "AND DROPOUT?", app.centerX, y, app.fontDialog, app.textBase | app.alignCenter);
                    }
                }
                int dropoutY = app.dropoutSrcY;
                if(app.dropoutChoice == 0 && app.blinkOn)
                {
                    dropoutY += app.dropoutHeight;
                }
                drawSprite(g, app.centerX - app.dropoutWidth / 2, app.centerY + app.dialogMaxHeight / 2 - 30, app.dropoutWidth, app.dropoutHeight, app.spriteImage, 0, dropoutY);
                int srcY = app.okSrcY;
                if(app.dropoutChoice == 1 && app.blinkOn)
                {
                    srcY += app.okHeight;
                }
                drawSprite(g, app.centerX - app.okWidth / 2, okY, app.okWidth, app.okHeight, app.spriteImage, app.okSrcX, srcY);
            }
            return;
        }
        app.dialogWidth += app.dialogGrowSpeed;
        if(app.dialogWidth > app.dialogMaxWidth)
        {
            app.dialogWidth = app.dialogMaxWidth;
        }
        app.dialogHeight += app.dialogGrowSpeed;
        if(app.dialogHeight > app.dialogMaxHeight)
        {
            app.dialogHeight = app.dialogMaxHeight;
        }
    }

    /**
     * Opens the pause overlay and rebuilds its items, with the selection restarting at Resume.
     * Each setting item shows the current value in its label but carries the id of the action to
     * take, so "Sound:Off" has pauseSoundOn. Main Menu is offered only from in-game states.
     */
    final void showPauseMenu()
    {
        app.paused = true;
        app.pauseItemCount = 0;
        app.pauseSelection = 0;
        addPauseItem("Resume", 0);
        if(app.soundSupported == 1)
        {
            if(app.soundOn == 0)
            {
                addPauseItem("Sound:Off", app.pauseSoundOn);
            } else
            {
                addPauseItem("Sound:On", app.pauseSoundOff);
            }
        }
        if(app.effectsSupported == 1)
        {
            if(app.effectsOn == 0)
            {
                addPauseItem("Effects:Off", app.pauseEffectsOn);
            } else
            {
                addPauseItem("Effects:On", app.pauseEffectsOff);
            }
        }
        if(app.state == app.stateStudentSelect || app.state == app.stateBoard || app.state == app.stateQuestion || app.state == app.stateCorrect || app.state == app.stateWrong || app.state == app.stateNoStudents || app.state == app.stateDropout)
        {
            addPauseItem("Main Menu", app.pauseMainMenu);
        }
    }

    /**
     * Appends an item; pauseItemCount is the next free index.
     */
    private void addPauseItem(String label, int id)
    {
        app.pauseItemIds[app.pauseItemCount] = id;
        app.pauseItemLabels[app.pauseItemCount] = label;
        app.pauseItemCount++;
    }

    /**
     * Acts on Fire or a soft key for the selected menu item and returns true when an item was
     * recognised. Start (id 0) begins a new game, Purchase calls purchaseGame immediately, and the
     * setting toggles save at once. Unrecognised ids and all other keys return false.
     */
    private boolean selectMenuItem(int key)
    {
        if(key == app.keyFire || key == app.keyLeftSoft || key == app.keyRightSoft)
        {
            if(app.menuIds[app.menuSelection] == app.menuOptions)
            {
                setState(app.stateOptions, true);
                return true;
            }
            if(app.menuIds[app.menuSelection] == app.menuHelp)
            {
                setState(app.stateHelp, true);
                return true;
            }
            if(app.menuIds[app.menuSelection] == app.menuAbout)
            {
                setState(app.stateAbout, true);
                return true;
            }
            if(app.menuIds[app.menuSelection] == app.menuDone)
            {
                setState(app.stateMainMenu, true);
                return true;
            }
            if(app.menuIds[app.menuSelection] == 0)
            {
                setState(app.stateNewGame, true);
                return true;
            }
            if(app.menuIds[app.menuSelection] == app.menuPurchase)
            {
                app.purchaseGame();
                return true;
            }
            if(app.menuIds[app.menuSelection] == app.menuSoundOn)
            {
                // buildOptionsMenu resets selection and scroll, so both are restored to keep the
                // cursor on the toggled item.
                int selection = app.menuSelection;
                int scroll = app.menuScroll;
                app.soundOn = 1;
                buildOptionsMenu();
                app.menuSelection = selection;
                app.menuScroll = scroll;
                saveStore();
                return true;
            }
            if(app.menuIds[app.menuSelection] == app.menuSoundOff)
            {
                int selection = app.menuSelection;
                int scroll = app.menuScroll;
                app.soundOn = 0;
                buildOptionsMenu();
                app.menuSelection = selection;
                app.menuScroll = scroll;
                saveStore();
                return true;
            }
            if(app.menuIds[app.menuSelection] == app.menuEffectsOn)
            {
                int selection = app.menuSelection;
                int scroll = app.menuScroll;
                app.effectsOn = 1;
                buildOptionsMenu();
                app.menuSelection = selection;
                app.menuScroll = scroll;
                saveStore();
                return true;
            }
            if(app.menuIds[app.menuSelection] == app.menuEffectsOff)
            {
                int selection = app.menuSelection;
                int scroll = app.menuScroll;
                app.effectsOn = 0;
                buildOptionsMenu();
                app.menuSelection = selection;
                app.menuScroll = scroll;
                saveStore();
                return true;
            }
            if(app.menuIds[app.menuSelection] == app.menuQuit)
            {
                setState(app.stateExitPrompt, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the existing store without creating it. Any failure, including a missing store,
     * returns false and leaves recordStore as it was.
     */
    private boolean openStore()
    {
        try
        {
            app.recordStore = RecordStore.openRecordStore("LDC", false);
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Fills recordData with defaults: byte 0 set to 6, effects and sound on, the first-run time
     * and both counters. It then adds the data as the first record, creating the store. The store
     * is left open for the caller to close. Returns false if creation or adding fails.
     */
    private boolean createStore()
    {
        app.recordData[0] = 6;
        app.recordData[1] = app.effectsOn = 1;
        app.recordData[2] = app.soundOn = 1;
        writeTimestamp();
        writeGameCount();
        writeWinCount();
        try
        {
            app.recordStore = RecordStore.openRecordStore("LDC", true);
            app.recordStore.addRecord(app.recordData, 0, app.recordData.length);
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    private void closeStore()
    {
        try
        {
            app.recordStore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Saves settings and counters into record 1, opening and closing the store around the write.
     * If the store cannot be opened nothing is saved, and a failed write is ignored. Layout: byte
     * 0 the launch counter, 1 effects, 2 sound, 3 to 15 first-run time, 16 to 21 games played, 22
     * to 27 games won, the last three as space-padded decimal text.
     */
    private void saveStore()
    {
        if(openStore())
        {
            app.recordData[1] = app.effectsOn;
            app.recordData[2] = app.soundOn;
            writeTimestamp();
            writeGameCount();
            writeWinCount();
            try
            {
                app.recordStore.setRecord(1, app.recordData, 0, app.recordData.length);
            }
            catch(Exception exception) { }
            closeStore();
        }
    }

    /**
     * Fills the fixed label tables. prizeLabels climbs the ladder from index 0 to 10, with index
     * 11 holding "0"; gradeLabels counts down so board row 0 shows 5. Two subjects get shorter
     * names on small or compact screens, so initLayout must set screenClass and screenVariant
     * first. Each student gets six display strings and two subject ids in studentStrengths, which
     * loadQuestion uses for the helper's odds.
     */
    final void initStrings()
    {
        app.transitionPhase = app.phaseIdle;
        app.curtainSpeed = app.curtainSpeedDefault;
        app.gradeLabels[0] = "5";
        app.gradeLabels[1] = "4";
        app.gradeLabels[2] = "3";
        app.gradeLabels[3] = "2";
        app.gradeLabels[4] = "1";
        app.prizeLabels[0] = "$1,000";
        app.prizeLabels[1] = "$2,000";
        app.prizeLabels[2] = "$5,000";
        app.prizeLabels[3] = "$10,000";
        app.prizeLabels[4] = "$25,000";
        app.prizeLabels[5] = "$50,000";
        app.prizeLabels[6] = "$100,000";
        app.prizeLabels[7] = "$175,000";
        app.prizeLabels[8] = "$300,000";
        app.prizeLabels[9] = "$500,000";
        app.prizeLabels[10] = "$1,000,000";
        app.prizeLabels[11] = "0";
        app.subjectNames[0] = "MISC";
        app.subjectNames[app.subjectEnglish] = "ENGLISH";
        app.subjectNames[app.subjectInventors] = "INVENTORS";
        app.subjectNames[app.subjectScience] = "SCIENCE";
        app.subjectNames[app.subjectLiterature] = "LITERATURE";
        app.subjectNames[app.subjectMath] = "MATH";
        app.subjectNames[app.subjectMusic] = "MUSIC";
        app.subjectNames[app.subjectHealth] = "HEALTH";
        app.subjectNames[app.subjectGeography] = "GEOGRAPHY";
        app.subjectNames[app.subjectHistory] = "HISTORY";
        app.subjectNames[app.subjectSpelling] = "SPELLING";
        app.subjectNames[app.subjectAstronomy] = "ASTRONOMY";
        if(app.screenClass != app.screenSmall && app.screenVariant != app.variantCompact)
        {
            app.subjectNames[app.subjectMeasurement] = "MEASUREMENT";
            app.subjectNames[app.subjectSocialStudies] = "SOC. STUDIES";
        } else
        {
            app.subjectNames[app.subjectMeasurement] = "MEASURES";
            app.subjectNames[app.subjectSocialStudies] = "S. STUDIES";
        }
        app.subjectNames[app.subjectGrammar] = "GRAMMAR";
        app.subjectNames[app.subjectAlgebra] = "ALGEBRA";
        app.studentInfo[0][0] = "JOSHUA";
        app.studentInfo[0][1] = "AGE 11";
        app.studentInfo[0][2] = "SAN DIEGO";
        app.studentInfo[0][3] = "EXCELS AT:";
        app.studentInfo[0][4] = app.subjectNames[app.subjectEnglish];
        app.studentInfo[0][5] = app.subjectNames[app.subjectMath];
        app.studentStrengths[0][0] = app.subjectEnglish;
        app.studentStrengths[0][1] = app.subjectMath;
        app.studentInfo[1][0] = "JANE";
        app.studentInfo[1][1] = "AGE 11";
        app.studentInfo[1][2] = "ATLANTA";
        app.studentInfo[1][3] = "EXCELS AT:";
        app.studentInfo[1][4] = app.subjectNames[app.subjectMusic];
        app.studentInfo[1][5] = app.subjectNames[app.subjectGeography];
        app.studentStrengths[1][0] = app.subjectMusic;
        app.studentStrengths[1][1] = app.subjectGeography;
        app.studentInfo[2][0] = "PAUL";
        app.studentInfo[2][1] = "AGE 10";
        app.studentInfo[2][2] = "DALLAS";
        app.studentInfo[2][3] = "EXCELS AT:";
        app.studentInfo[2][4] = app.subjectNames[app.subjectHistory];
        app.studentInfo[2][5] = app.subjectNames[app.subjectEnglish];
        app.studentStrengths[2][0] = app.subjectHistory;
        app.studentStrengths[2][1] = app.subjectEnglish;
        app.studentInfo[3][0] = "BILLY";
        app.studentInfo[3][1] = "AGE 11";
        app.studentInfo[3][2] = "NEW YORK";
        app.studentInfo[3][3] = "EXCELS AT:";
        app.studentInfo[3][4] = app.subjectNames[app.subjectMath];
        app.studentInfo[3][5] = app.subjectNames[app.subjectGeography];
        app.studentStrengths[3][0] = app.subjectMath;
        app.studentStrengths[3][1] = app.subjectGeography;
        app.studentInfo[4][0] = "CAROL";
        app.studentInfo[4][1] = "AGE 10";
        app.studentInfo[4][2] = "SEATTLE";
        app.studentInfo[4][3] = "EXCELS AT:";
        app.studentInfo[4][4] = app.subjectNames[app.subjectScience];
        app.studentInfo[4][5] = app.subjectNames[app.subjectInventors];
        app.studentStrengths[4][0] = app.subjectScience;
        app.studentStrengths[4][1] = app.subjectInventors;
    }

    /**
     * Chooses a layout profile from the screen size. Screens under 132 px wide and over 200 px
     * tall become small-tall. Screens up to 200 × 240 are medium when at least 176 tall, otherwise
     * small (tall above 134, short below 100). Anything larger is class 0, short when at most 180
     * tall. Each profile sets fonts, dialog size, student and slot positions and the menu area. It
     * reads centerX, so computeCenter must run first.
     */
    final void initLayout()
    {
        app.spriteFile = "multi.png";
        if(app.screenHeight > 200 && app.screenWidth < 132)
        {
            app.screenClass = app.screenSmall;
            app.screenVariant = app.variantTall;
            app.logoFile = "logosmall.png";
            app.fontText = 0;
            app.fontCopyright = 0;
            app.fontMenu = 2;
            app.fontDialog = 0;
            app.fontDialogTitle = 2;
            app.fontResult = 2;
            app.fontResultTag = 4;
            app.fontPause = 0;
            app.fontQuestion = 4;
            app.fontAnswer = 4;
            app.fontDialogSmall = 0;
            app.dialogMaxWidth = app.screenWidth - 8;
            app.dialogMaxHeight = app.screenHeight - 16;
            app.studentsX = app.centerX - 55;
            app.studentsY = 0;
            app.fontExtra = 0;
            app.fontStudent = 0;
            app.studentTextY = app.studentsY + 74;
            app.studentInfoY = app.studentTextY + 19;
            app.showLogo = false;
            app.slotWidth = app.screenWidth / 2;
            app.slotHeight = 14;
            // Board rows share the height left after reserving 25 px and the five slots, split
            // into seven equal gaps; row i starts at gap + i × (gap + slotHeight). Example: 128 px
            // with 14 px slots gives (128 - 25 - 70) / 7 = 4, so rows start at 4, 22, 40, 58 and
            // 76.
            app.slotGap = app.screenHeight - 25 - 5 * app.slotHeight;
            app.slotGap /= 7;
            for(int i = 0; i < 5; i++)
            {
                app.slotY[i] = app.slotGap + i * (app.slotGap + app.slotHeight);
            }
            app.fontBoard = 0;
            app.menuTopY = app.logoHeight[app.screenClass];
            app.menuAreaHeight = app.screenHeight - app.menuTopY - app.softkeyBarHeight;
            if(app.showLogo)
            {
                app.menuAreaHeight -= 13;
            }
        } else
        if(app.screenHeight <= 240 && app.screenWidth <= 200)
        {
            if(app.screenHeight >= 176)
            {
                app.screenClass = app.screenMedium;
                app.screenVariant = 0;
                app.logoFile = "logo.png";
                app.fontText = 2;
                app.fontCopyright = 2;
                app.fontMenu = 1;
                app.fontDialog = 4;
                app.fontDialogTitle = 1;
                app.fontResult = 1;
                app.fontResultTag = 3;
                app.fontPause = 3;
                app.fontQuestion = 1;
                app.fontAnswer = 1;
                app.fontDialogSmall = 2;
                app.dialogMaxWidth = 106;
                app.dialogMaxHeight = 114;
                app.studentsX = app.centerX - 55;
                app.studentsY = 10;
                app.fontExtra = 0;
                app.fontStudent = 2;
                app.studentTextY = app.studentsY + 75;
                app.studentInfoY = app.studentTextY + 40;
                app.showLogo = true;
                app.slotWidth = app.screenWidth / 2;
                app.slotHeight = 26;
                // Large slots reserve 40 px instead. On a 176 px screen, (176 - 40 - 130) / 7 = 0,
                // so the rows touch.
                app.slotGap = app.screenHeight - 40 - 5 * app.slotHeight;
                app.slotGap /= 7;
                for(int i = 0; i < 5; i++)
                {
                    app.slotY[i] = app.slotGap + i * (app.slotGap + app.slotHeight);
                }
                app.fontBoard = 4;
                app.menuTopY = app.logoHeight[app.screenClass];
                app.menuAreaHeight = app.screenHeight - app.menuTopY - app.softkeyBarHeight;
                if(app.showLogo)
                {
                    app.menuAreaHeight -= 13;
                }
            } else
            {
                app.screenClass = app.screenSmall;
                app.screenVariant = 0;
                app.logoFile = "logosmall.png";
                app.fontText = 0;
                app.fontCopyright = 0;
                app.fontMenu = 2;
                app.fontDialog = 0;
                app.fontDialogTitle = 2;
                app.fontResult = 2;
                app.fontResultTag = 4;
                app.fontPause = 0;
                app.fontQuestion = 4;
                app.fontAnswer = 4;
                app.fontDialogSmall = 0;
                app.dialogMaxWidth = app.screenWidth - 8;
                app.dialogMaxHeight = app.screenHeight - 16;
                app.studentsX = app.centerX - 55;
                app.studentsY = 0;
                app.fontExtra = 0;
                app.fontStudent = 0;
                app.studentTextY = app.studentsY + 74;
                app.studentInfoY = app.studentTextY + 17;
                app.showLogo = false;
                if(app.screenHeight > 134)
                {
                    app.screenVariant = app.variantTall;
                }
                if(app.screenHeight < 100)
                {
                    app.screenVariant = app.variantShort;
                    app.studentTextY = app.studentsY + 73;
                    app.studentInfoY = app.studentTextY + 1;
                }
                app.slotWidth = app.screenWidth / 2;
                app.slotHeight = 14;
                app.slotGap = app.screenHeight - 25 - 5 * app.slotHeight;
                app.slotGap /= 7;
                for(int i = 0; i < 5; i++)
                {
                    app.slotY[i] = app.slotGap + i * (app.slotGap + app.slotHeight);
                }
                app.fontBoard = 0;
                app.menuTopY = app.logoHeight[app.screenClass];
                app.menuAreaHeight = app.screenHeight - app.menuTopY - app.softkeyBarHeight;
                if(app.showLogo)
                {
                    app.menuAreaHeight -= 13;
                }
            }
        } else
        {
            app.screenClass = 0;
            app.screenVariant = 0;
            app.logoFile = "logo.png";
            app.fontText = 2;
            app.fontCopyright = 2;
            app.fontMenu = 1;
            app.fontDialog = 4;
            app.fontDialogTitle = 1;
            app.fontDialogSmall = 2;
            app.fontResult = 1;
            app.fontResultTag = 3;
            app.fontPause = 3;
            app.fontQuestion = 1;
            app.fontAnswer = 1;
            app.dialogMaxWidth = 106;
            app.dialogMaxHeight = 114;
            app.showLogo = true;
            app.studentsX = app.centerX - 55;
            app.studentsY = 10;
            app.fontExtra = 0;
            app.fontStudent = 2;
            app.studentTextY = app.studentsY + 75;
            app.studentInfoY = app.studentTextY + 40;
            app.slotWidth = app.screenWidth / 2;
            app.slotHeight = 26;
            app.slotGap = app.screenHeight - 40 - 5 * app.slotHeight;
            app.slotGap /= 7;
            for(int i = 0; i < 5; i++)
            {
                app.slotY[i] = app.slotGap + i * (app.slotGap + app.slotHeight);
            }
            app.fontBoard = 4;
            app.menuTopY = app.logoHeight[app.screenClass];
            app.menuAreaHeight = app.screenHeight - app.menuTopY - app.softkeyBarHeight;
            if(app.showLogo)
            {
                app.menuAreaHeight -= 13;
            }
            if(app.screenHeight <= 180)
            {
                app.screenVariant = app.variantShort;
                app.studentTextY = app.studentsY + 80;
                app.studentInfoY = app.studentTextY + 5;
            }
        }
        // The text page height removes the bottom area (20 px on non-small screens, the softkey
        // bar on small ones), an arrow above and below, and 13 px for the logo. Example: 176 px
        // with 5 px arrows and a logo gives 156 - 10 - 13 = 133 px, which is 10 lines of a 13 px
        // font.
        int height = app.screenHeight;
        if(app.screenClass != app.screenSmall)
        {
            height -= 20;
        } else
        {
            height -= app.softkeyBarHeight;
        }
        int textHeight = height - app.upArrowHeight - app.upArrowHeight;
        if(app.showLogo)
        {
            textHeight -= 13;
        }
        app.textVisibleLines = textHeight / app.fontHeight[app.fontText];
        app.textAreaHeight = textHeight;
        // The cheat boxes are laid out from the right edge: save at the far right, copy 3 px to
        // its left, and peek 1 px left of copy.
        if(app.screenClass != app.screenSmall)
        {
            app.cheatX[2] = app.screenWidth - 1 - app.cheatBoxWidth;
            app.cheatX[1] = app.cheatX[2] - 3 - app.cheatBoxWidth;
            app.cheatX[0] = app.cheatX[1] - 1 - app.cheatBoxWidth;
            return;
        }
        app.cheatX[2] = app.screenWidth - 1 - app.cheatBoxWidthSmall;
        app.cheatX[1] = app.cheatX[2] - 3 - app.cheatBoxWidthSmall;
        app.cheatX[0] = app.cheatX[1] - 1 - app.cheatBoxWidthSmall;
    }

    /**
     * Stops and releases the current player and clears the field, so the next sound starts from a
     * new player; errors are ignored.
     */
    static void stopSound()
    {
        try
        {
            if(FifthGrader.player != null)
            {
                FifthGrader.player.stop();
                FifthGrader.player.deallocate();
                FifthGrader.player.close();
                FifthGrader.player = null;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Plays one clip once, and only when sound is both supported and on. The previous clip is
     * stopped first, so at most one player exists; id 0 is the correct-answer clip. Resources are
     * looked up through String's class with absolute paths, so they resolve from the root of the
     * application's resources. Any failure skips the sound without notice.
     */
    private void playSound(int sound)
    {
        if(app.soundSupported == 0)
        {
            return;
        }
        if(app.soundOn == 0)
        {
            return;
        }
        try
        {
            stopSound();
            if(sound == 0)
            {
                FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/correct_claps.wav");
            }
            if(sound == app.soundCheer)
            {
                FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/correct_cheer.wav");
            }
            if(sound == app.soundLose)
            {
                FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/lose.wav");
            }
            if(sound == app.soundAnswer)
            {
                FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/answer.wav");
            }
            if(sound == app.soundQuestion)
            {
                FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/question.wav");
            }
            if(sound == app.soundWipe)
            {
                FifthGrader.soundStream = "M".getClass().getResourceAsStream("/data/wipeslow.wav");
            }
            (FifthGrader.player = Manager.createPlayer(FifthGrader.soundStream, "audio/x-wav")).realize();
            FifthGrader.player.prefetch();
            FifthGrader.player.setLoopCount(1);
            FifthGrader.player.start();
        }
        catch(Exception exception) { }
    }

    /**
     * Draws a filled box centred at (x, y) with four outline rings, one pixel apart, going from
     * white inside to light grey outside. Example: width 100 at x 64 gives a left edge of 14, a
     * box spanning 14 to 113, and an outer ring starting at x 10.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        int left = x - width / 2;
        int top = y - height / 2;
        g.setColor(52, 74, 28);
        g.fillRect(left, top, width, height);
        g.setColor(255, 255, 255);
        g.drawRect(left - 1, top - 1, width + 1, height + 1);
        g.setColor(128, 128, 128);
        g.drawRect(left - 2, top - 2, width + 3, height + 3);
        g.drawRect(left - 3, top - 3, width + 5, height + 5);
        g.setColor(200, 200, 200);
        g.drawRect(left - 4, top - 4, width + 7, height + 7);
    }

    /**
     * Word-wraps textLength bytes of textBuffer into lineStart, lineLength and lineType, for up to
     * 256 lines within screenWidth - 14 px of the text font. The buffer holds the current line's
     * text for measuring. Any exception stops wrapping with the lines made so far. Scroll position
     * and option selection always restart at 0.
     */
    private void wrapText(int start, int length)
    {
        char ac[] = new char[128];
        try
        {
            int maxWidth = app.screenWidth - 14;
            app.textLineCount = 0;
            app.textOptionCount = 0;
            for(int i = 0; i < 256; i++)
            {
                app.lineStart[i] = 0;
                app.lineLength[i] = 0;
                app.lineType[i] = 0;
            }

            for(int i = 0; i < ac.length; i++)
            {
                ac[i] = 0;
            }

            int pos = 0;
            int wordStart = 0;
            int wordLength = 0;
            int end = length;
            int lineBegin = 0;
            app.lineStart[app.textLineCount] = 0;
            //'~' ends a line, '_' ends a centred line, '|' ends an option line
            while(true)
            {
                // Characters other than space and the three markers are collected; reaching the
                // end of the text also leads to a measurement.
                if(pos != end && app.textBuffer[pos] != 32 && app.textBuffer[pos] != 126 && app.textBuffer[pos] != 95 && app.textBuffer[pos] != 124)
                {
                    ac[wordLength] = (char)app.textBuffer[pos];
                    wordLength++;
                    pos++;
                    continue;
                }
                int width = app.font.measureChars(ac, 0, wordLength, app.fontText, app.textBase);
                // At the end of the text, a last line that fits is closed and counted.
                if(pos == end && width < maxWidth)
                {
                    app.lineLength[app.textLineCount] = pos - app.lineStart[app.textLineCount];
                    app.textLineCount++;
                    break;
                }
                if(width < maxWidth)
                {
                    app.lineLength[app.textLineCount] = pos - app.lineStart[app.textLineCount];
                    ac[wordLength] = ' ';
                    wordLength++;
                    if(app.textBuffer[pos] == 126)
                    {
                        app.lineLength[app.textLineCount] = pos - app.lineStart[app.textLineCount];
                        for(int i = 0; i < 96; i++)
                        {
                            ac[i] = 0;
                        }
                        wordLength = 0;
                        pos++;
                        wordStart = pos;
                        lineBegin = pos;
                        app.textLineCount++;
                        app.lineStart[app.textLineCount] = pos;
                        app.lineLength[app.textLineCount] = 0;
                        continue;
                    }
                    if(app.textBuffer[pos] == 95)
                    {
                        app.lineLength[app.textLineCount] = pos - app.lineStart[app.textLineCount];
                        app.lineType[app.textLineCount] = app.lineCentered;
                        for(int i = 0; i < 96; i++)
                        {
                            ac[i] = 0;
                        }
                        wordLength = 0;
                        pos++;
                        wordStart = pos;
                        lineBegin = pos;
                        app.textLineCount++;
                        app.lineStart[app.textLineCount] = pos;
                        app.lineLength[app.textLineCount] = 0;
                        continue;
                    }
                    if(app.textBuffer[pos] == 124)
                    {
                        app.lineLength[app.textLineCount] = pos - app.lineStart[app.textLineCount];
                        app.lineType[app.textLineCount] = app.lineOption;
                        for(int i = 0; i < 96; i++)
                        {
                            ac[i] = 0;
                        }
                        wordLength = 0;
                        pos++;
                        app.textLineCount++;
                        // After the '|' comes a code character, which is stored in textOptionCodes
                        // and skipped, so the next line starts after it. Example: "[MAIN MENU]|1"
                        // yields a line reading "[MAIN MENU]" and the code byte of '1'.
                        app.lineStart[app.textLineCount] = pos + 1;
                        app.lineLength[app.textLineCount] = 0;
                        app.textOptionCodes[app.textOptionCount] = app.textBuffer[pos];
                        app.textOptionCount++;
                        pos++;
                        wordStart = pos;
                        lineBegin = pos;
                        continue;
                    }
                    pos++;
                    wordStart = pos;
                    continue;
                }
                if(wordStart == lineBegin)
                {
                    // The word alone is too wide for a line. Characters are dropped from its end,
                    // moving pos back with them, until the remainder fits; the line breaks there
                    // and the rest of the word starts the next line.
                    wordLength--;
                    ac[wordLength] = 0;
                    do
                    {
                        pos--;
                        wordLength--;
                        ac[wordLength] = 0;
                    } while(app.font.measureChars(ac, 0, wordLength, app.fontText, app.textBase) >= maxWidth);
                    wordStart = pos;
                    app.lineLength[app.textLineCount] = pos - app.lineStart[app.textLineCount];
                    app.textLineCount++;
                    app.lineStart[app.textLineCount] = pos;
                    app.lineLength[app.textLineCount] = 0;
                    for(int i = 0; i < 96; i++)
                    {
                        ac[i] = 0;
                    }
                    wordLength = 0;
                    lineBegin = wordStart;
                    continue;
                }
                // Otherwise the line ends just before the last word, and scanning resumes at that
                // word for the next line.
                pos = wordStart;
                app.lineLength[app.textLineCount] = pos - app.lineStart[app.textLineCount];
                app.textLineCount++;
                app.lineStart[app.textLineCount] = pos;
                app.lineLength[app.textLineCount] = 0;
                for(int i = 0; i < 96; i++)
                {
                    ac[i] = 0;
                }
                wordLength = 0;
                lineBegin = wordStart;
            }
        }
        catch(Exception exception) { }
        app.textOption = 0;
        app.textScroll = 0;
    }

    /**
     * Reads a resource completely into textBuffer and sets textLength to the bytes read. A missing
     * resource leaves textLength at 0, which the help setup checks. The content must fit in
     * textBuffer.
     */
    private void loadData(String s)
    {
        try
        {
            app.resourceStream = getClass().getResourceAsStream(s);
        }
        catch(Exception exception) { }
        try
        {
            app.textLength = 0;
            int read;
            while((read = app.resourceStream.read(app.textBuffer, app.textLength, app.textBuffer.length - app.textLength)) != -1)
            {
                app.textLength += read;
            }
        }
        catch(Exception exception) { }
        try
        {
            app.resourceStream.close();
            app.resourceStream = null;
        }
        catch(Exception exception) { }
    }

    /**
     * Loads the question for the cursor's board slot, or the final question, and closes that slot.
     * It skips the level and subject fields and reads the answer count, question text and five
     * answer fields. It then wraps the question into questionLines, shuffles the answers into
     * app.answers, lays out the answer list and decides the helper's answer. Any exception leaves
     * the fields partly updated.
     */
    private void loadQuestion()
    {
        int order[] = new int[5];
        char question[] = new char[128];
        char word[] = new char[96];
        char rawAnswers[][] = new char[5][64];
        char answerCopy[][] = new char[5][64];
        try
        {
            int high;
            if((high = app.questionData[10]) < 0)
            {
                high += 256;
            }
            int low;
            if((low = app.questionData[11]) < 0)
            {
                low += 256;
            }
            int count = (high << 8) + low;
            int questionFont = app.fontQuestion;
            int maxWidth = app.screenWidth - 6;
            app.boardSlotOpen[app.boardColumn][app.boardRow] = 0;
            int index = app.boardQuestion[app.boardColumn][app.boardRow];
            if(app.prizeLevel == app.finalLevel)
            {
                index = app.finalQuestion;
            }
            int entry = index * 3;
            entry += 16;
            int b0;
            if((b0 = app.questionData[entry]) < 0)
            {
                b0 += 256;
            }
            int b1;
            if((b1 = app.questionData[entry + 1]) < 0)
            {
                b1 += 256;
            }
            int b2;
            if((b2 = app.questionData[entry + 2]) < 0)
            {
                b2 += 256;
            }
            // Uses the same offset decoding as the index built in run. pos starts at the record
            // marker, and the loops below skip past the first two 124 separators.
            int pos = (b0 << 16) + (b1 << 8) + b2 + (count * 3 + 16);
            pos++;
            while(app.questionData[pos] != 124)
            {
                pos++;
            }
            pos++;
            while(app.questionData[pos] != 124)
            {
                pos++;
            }
            pos++;
            //the third field holds the number of answers
            while(app.questionData[pos] != 124)
            {
                // Only the last digit before the separator is kept, so the count must be a single
                // digit.
                app.answerCount = app.questionData[pos] - 48;
                pos++;
            }
            pos++;
            int length = 0;
            while(true)
            {
                // A byte with its top bit set stores its low seven bits followed by a space: 0xC1
                // becomes 0x41 and then a space. The closing 124 byte is copied too, and the
                // wrapper below uses it as its end mark.
                question[length] = (char)app.questionData[pos];
                if((app.questionData[pos] & 0x80) == 128)
                {
                    question[length] &= 0x7f;
                    length++;
                    question[length] = ' ';
                }
                if(app.questionData[pos] == 124)
                {
                    break;
                }
                pos++;
                length++;
            }
            for(int i = 0; i < 5; i++)
            {
                for(int j = 0; j < 64; j++)
                {
                    rawAnswers[i][j] = 0;
                }
            }

            pos++;
            int answer = 0;
            // Exactly five answer fields are read, whatever answerCount says. Each field ends in
            // 124, which is replaced by a zero.
            while(answer < 5)
            {
                int k = 0;
                while(true)
                {
                    rawAnswers[answer][k] = (char)app.questionData[pos];
                    if((rawAnswers[answer][k] & 0x80) == 128)
                    {
                        rawAnswers[answer][k] &= 0x7f;
                        k++;
                        rawAnswers[answer][k] = ' ';
                    }
                    if(app.questionData[pos] == 124)
                    {
                        rawAnswers[answer][k] = 0;
                        pos++;
                        answer++;
                        break;
                    }
                    pos++;
                    k++;
                }
            }
            for(int i = 0; i < 10; i++)
            {
                for(int j = 0; j < 96; j++)
                {
                    app.questionLines[i][j] = 0;
                }
            }

            int textPos = 0;
            int wordStart = 0;
            int line = 0;
            for(int i = 0; i < 96; i++)
            {
                word[i] = 0;
            }

            int wordLength = 0;
            while(true)
            {
                if(question[textPos] != ' ' && question[textPos] != '|')
                {
                    word[wordLength] = question[textPos];
                    wordLength++;
                    textPos++;
                    continue;
                }
                // Same greedy wrap as wrapAnswerText, into up to ten lines within screenWidth - 6.
                // Reaching the '|' ends the question, and the rest of the setup runs inside this
                // branch.
                if(app.font.measureChars(word, 0, wordLength, questionFont, app.textBase) < maxWidth)
                {
                    for(int i = 0; i < 96; i++)
                    {
                        app.questionLines[line][i] = word[i];
                    }
                    word[wordLength] = ' ';
                    wordLength++;
                    if(question[textPos] != '|')
                    {
                        textPos++;
                        wordStart = textPos;
                        continue;
                    }
                    app.questionLineCount = 0;
                    for(int i = 0; i < 10; i++)
                    {
                        if(app.questionLines[i][0] > 0)
                        {
                            app.questionLineCount++;
                        }
                    }

                    for(int i = 0; i < 5; i++)
                    {
                        for(int j = 0; j < 64; j++)
                        {
                            answerCopy[i][j] = 0;
                        }
                    }

                    for(int i = 0; i < 64; i++)
                    {
                        word[i] = 0;
                    }

                    for(int i = 0; i < app.answerCount; i++)
                    {
                        for(int j = 0; j < 64; j++)
                        {
                            answerCopy[i][j] = rawAnswers[i][j];
                        }
                    }

                    order[0] = 0;
                    order[1] = 1;
                    order[2] = 2;
                    order[3] = 3;
                    order[4] = 4;
                    //shuffle the answers, the first one in the data is correct
                    for(int i = 0; i < 100; i++)
                    {
                        // One hundred random swaps of two positions below answerCount mix the
                        // order. correctAnswer then records the new index of the answer that came
                        // first in the data. Example: an order of 2, 0, 1 puts it at index 1.
                        int first = (FifthGrader.random.nextInt() >>> 1) % app.answerCount;
                        int second = (FifthGrader.random.nextInt() >>> 1) % app.answerCount;
                        int swap = order[first];
                        order[first] = order[second];
                        order[second] = swap;
                    }

                    for(int i = 0; i < app.answerCount; i++)
                    {
                        for(int j = 0; j < 64; j++)
                        {
                            app.answers[i][j] = answerCopy[order[i]][j];
                        }
                        if(order[i] == 0)
                        {
                            app.correctAnswer = i;
                        }
                    }

                    int top = 2 + app.questionTopY;
                    if(app.prizeLevel == app.finalLevel)
                    {
                        top = 2 + app.finalQuestionTopY;
                    }
                    // The divider goes under the question lines, and answers start 5 px below it.
                    // The answer area reaches down to the softkey bar, less 13 px with a logo, and
                    // is never smaller than 8 px.
                    app.answerDividerY = top + app.fontHeight[app.fontQuestion] * app.questionLineCount;
                    app.answerTopY = app.answerDividerY + 5;
                    app.answerAreaHeight = app.screenHeight - app.answerTopY - app.softkeyBarHeight;
                    if(app.showLogo)
                    {
                        app.answerAreaHeight -= 13;
                    }
                    if(app.answerAreaHeight < 8)
                    {
                        app.answerAreaHeight = 8;
                    }
                    int total = app.answerCount;
                    app.answerCount = 0;
                    app.answerSelection = 0;
                    app.answerScroll = 0;
                    app.answerVisibleCount = 0;
                    // answerCount is recounted as the number of non-empty answers, and an answer
                    // is visible while the answers so far fit the area; at least one is always
                    // shown. Example: a 40 px area with a 13 px font shows 3 of 4 answers.
                    for(int i = 0; i < total; i++)
                    {
                        if(app.answers[i][0] > 0)
                        {
                            app.answerCount++;
                            if(app.answerCount * app.fontHeight[app.fontAnswer] <= app.answerAreaHeight)
                            {
                                app.answerVisibleCount++;
                            }
                        }
                    }

                    if(app.answerVisibleCount == 0)
                    {
                        app.answerVisibleCount = 1;
                    }
                    //decide what the helping student would answer
                    if(app.prizeLevel != app.finalLevel)
                    {
                        // The helper is right with a chance of rowAccuracy for the row, plus 10
                        // points for each of the helper's two strengths that matches the
                        // question's subject. Otherwise the helper picks any answer at random,
                        // which can still be the right one. Example: 70 with one matching strength
                        // gives 80%.
                        int chance = app.rowAccuracy[app.boardRow];
                        if(app.studentStrengths[app.helperStudent][0] == app.questionSubject[app.boardQuestion[app.boardColumn][app.boardRow]])
                        {
                            chance += 10;
                        }
                        if(app.studentStrengths[app.helperStudent][1] == app.questionSubject[app.boardQuestion[app.boardColumn][app.boardRow]])
                        {
                            chance += 10;
                        }
                        if((FifthGrader.random.nextInt() >>> 1) % 100 < chance)
                        {
                            app.studentAnswer = app.correctAnswer;
                            return;
                        }
                        app.studentAnswer = (FifthGrader.random.nextInt() >>> 1) % app.answerCount;
                    }
                    return;
                }
                textPos = wordStart;
                line++;
                for(int i = 0; i < 96; i++)
                {
                    word[i] = 0;
                }
                wordLength = 0;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Positions each slot for the slide-in. With effects on, the left slot starts slotWidth plus
     * 12 px per row below 4 left of the screen, and the right one starts the same 12 px per row
     * beyond the right edge. With effects off, slots are placed and marked arrived at once. The
     * cursor then moves to the first open slot of column 0 from the top, else of column 1; with
     * none open it stays put.
     */
    private void resetCursor()
    {
        for(int i = 0; i < 5; i++)
        {
            if(app.effectsOn == 1)
            {
                app.slotArrived[i] = false;
                app.slotX[0][i] = 0 - (app.slotWidth + 12 * (4 - i));
                app.slotX[1][i] = app.screenWidth + 12 * (4 - i);
            } else
            {
                app.slotArrived[i] = true;
                app.slotX[0][i] = 0;
                app.slotX[1][i] = app.centerX;
            }
        }

        int row;
        for(row = 0; row < 5; row++)
        {
            if(app.boardSlotOpen[0][row] == 1)
            {
                app.boardColumn = 0;
                app.boardRow = row;
                break;
            }
        }

        if(row == 5)
        {
            for(int k = 0; k < 5; k++)
            {
                if(app.boardSlotOpen[1][k] == 1)
                {
                    app.boardColumn = 1;
                    app.boardRow = k;
                    return;
                }
            }
        }
    }

    /**
     * Writes firstRunTime as decimal text right-aligned in the 13 bytes from index 3, padded with
     * leading spaces; a 13-digit millisecond time fills it exactly. Example: 1234 is stored as
     * nine spaces followed by 1234.
     */
    private void writeTimestamp()
    {
        String s;
        for(s = "" + app.firstRunTime; s.length() < 13; s = " " + s);
        for(int i = 0; i < 13; i++)
        {
            app.recordData[i + 3] = (byte)s.charAt(i);
        }
    }

    /**
     * Stores games played as 6 right-aligned characters at bytes 16 to 21; a value with more
     * digits keeps only its first six.
     */
    private void writeGameCount()
    {
        String s;
        for(s = "" + app.gamesPlayed; s.length() < 6; s = " " + s);
        for(int i = 0; i < 6; i++)
        {
            app.recordData[i + 16] = (byte)s.charAt(i);
        }
    }

    /**
     * Stores games won in the same format at bytes 22 to 27.
     */
    private void writeWinCount()
    {
        String s;
        for(s = "" + app.gamesWon; s.length() < 6; s = " " + s);
        for(int i = 0; i < 6; i++)
        {
            app.recordData[i + 22] = (byte)s.charAt(i);
        }
    }

    /**
     * Reads back the 13 characters, trims the padding and parses them. Text that is not a number
     * resets the time to 0.
     */
    private void readTimestamp()
    {
        String s = "";
        for(int i = 0; i < 13; i++)
        {
            s = s + (char)app.recordData[i + 3];
        }

        s = s.trim();
        try
        {
            app.firstRunTime = Long.parseLong(s);
        }
        catch(NumberFormatException numberformatexception)
        {
            app.firstRunTime = 0L;
        }
    }

    /**
     * Parses games played from bytes 16 to 21, falling back to 0.
     */
    private void readGameCount()
    {
        String s = "";
        for(int i = 0; i < 6; i++)
        {
            s = s + (char)app.recordData[i + 16];
        }

        s = s.trim();
        try
        {
            app.gamesPlayed = Integer.parseInt(s);
        }
        catch(NumberFormatException numberformatexception)
        {
            app.gamesPlayed = 0;
        }
    }

    /**
     * Parses games won from bytes 22 to 27, falling back to 0.
     */
    private void readWinCount()
    {
        String s = "";
        for(int i = 0; i < 6; i++)
        {
            s = s + (char)app.recordData[i + 22];
        }

        s = s.trim();
        try
        {
            app.gamesWon = Integer.parseInt(s);
        }
        catch(NumberFormatException numberformatexception)
        {
            app.gamesWon = 0;
        }
    }

    /**
     * Restarts the notice screen at once, without a curtain. The fade color, base color and white
     * target are reset, and fadeStage returns to 0.
     */
    private void resetState()
    {
        app.fadeColor[0] = 54;
        app.fadeColor[1] = 94;
        app.fadeColor[2] = 34;
        app.fadeBaseColor[0] = 54;
        app.fadeBaseColor[1] = 74;
        app.fadeBaseColor[2] = 34;
        app.fadeTarget[0] = 255;
        app.fadeTarget[1] = 255;
        app.fadeTarget[2] = 255;
        app.fadeStage = 0;
        app.state = app.stateCopyright;
    }

    /**
     * Starts a curtain transition to newState: the phase becomes closing with bars, and the target
     * is remembered. The state itself does not change here. paintFrame switches it once the
     * curtain covers the screen and transitionDelay has run out, and until then keys go to the
     * transition branch of run.
     */
    private void setState(int newState, boolean flag)
    {
        int phase = app.phaseClosing;
        app.transitionPhase = phase;
        app.curtainBars = true;
        if(phase == 0)
        {
            app.curtainHeight = app.curtainHeight;
        } else
        {
            app.curtainHeight = 0;
        }
        app.nextState = newState;
    }

    /**
     * Rebuilds the options list from scratch, resetting selection and scroll. As in the pause
     * menu, each label shows the current value and its id is the action that flips it. Done is
     * always last.
     */
    private void buildOptionsMenu()
    {
        app.menuItemCount = 0;
        app.menuSelection = 0;
        app.menuScroll = 0;
        app.menuVisibleCount = 0;
        if(app.soundSupported == 1)
        {
            if(app.soundOn == 0)
            {
                addMenuItem("Sound:Off", app.menuSoundOn);
            } else
            {
                addMenuItem("Sound:On", app.menuSoundOff);
            }
        }
        if(app.effectsSupported == 1)
        {
            if(app.effectsOn == 0)
            {
                addMenuItem("Effects:Off", app.menuEffectsOn);
            } else
            {
                addMenuItem("Effects:On", app.menuEffectsOff);
            }
        }
        addMenuItem("Done", app.menuDone);
    }

    /**
     * Appends a menu item. menuVisibleCount grows only while all items so far fit in
     * menuAreaHeight. Example: a 15 px font in a 60 px area shows at most 4 items.
     */
    private void addMenuItem(String label, int id)
    {
        app.menuIds[app.menuItemCount] = id;
        app.menuLabels[app.menuItemCount] = label;
        app.menuItemCount++;
        if(app.menuItemCount * app.fontHeight[app.fontMenu] <= app.menuAreaHeight)
        {
            app.menuVisibleCount++;
        }
    }

    /**
     * Draws the pause overlay in a full-size dialog frame: the title, a blank line, then one line
     * per item with the selection in red.
     */
    final void paintPaused(Graphics g)
    {
        drawFrame(g, app.centerX, app.centerY, app.dialogMaxWidth, app.dialogMaxHeight);
        int y = app.centerY - app.dialogMaxHeight / 2 + 4;
        g.setColor(4, 174, 239);
        app.font.drawString(g, "PAUSED", app.centerX, y, app.fontPause, app.textBase | app.alignCenter);
        y += app.fontHeight[app.fontPause];
        y += app.fontHeight[app.fontPause];
        for(int item = 0; item < app.pauseItemCount; item++)
        {
            g.setColor(255, 255, 255);
            if(app.pauseSelection == item)
            {
                g.setColor(255, 0, 0);
            }
            app.font.drawString(g, app.pauseItemLabels[item], app.centerX, y, app.fontPause, app.textBase | app.alignCenter);
            y += app.fontHeight[app.fontPause];
        }
    }

    /**
     * Copies the string into textBuffer and wraps it. textLength is the character count, which
     * equals the byte count only when every character takes one byte.
     */
    private void loadText(String s)
    {
        app.textBytes = s.getBytes();
        app.textLength = s.length();
        for(int i = 0; i < app.textLength; i++)
        {
            app.textBuffer[i] = app.textBytes[i];
        }

        wrapText(0, app.textLength);
    }

    /**
     * Shows the purchase text at once, without a curtain. Its two options carry codes 4 and 1,
     * which the text screen handler maps to purchaseGame and to the main menu.
     */
    private void showPurchaseScreen()
    {
        String s = "PURCHASE_~";
        s = s + "~Thank you for playing the demo version of Are You Smarter Than A 5th Grader?.  You can purchase the full version of the game to unlock all Grade Levels and the Million Dollar Question.~";
        s = s + "~[PURCHASE GAME]|4";
        s = s + "[MAIN MENU]|1";
        loadText(s);
        app.state = app.stateText;
        app.textDirty = true;
        app.lastActionTime = System.currentTimeMillis();
    }

    /**
     * Derives the screen centre and the tile grid from the screen size. centerY rounds up for odd
     * heights, so 177 gives 89. The 24 px tile counts also round up so the tiles cover the screen:
     * 176 / 24 is 7 remainder 8, giving 8 rows.
     */
    final void computeCenter()
    {
        app.centerX = app.screenWidth / 2;
        app.centerY = app.screenHeight / 2;
        if((app.screenHeight & 1) != 0)
        {
            app.centerY++;
        }
        app.tileColumns = app.screenWidth / 24;
        if(app.screenWidth != app.tileColumns * 24)
        {
            app.tileColumns++;
        }
        app.tileRows = app.screenHeight / 24;
        if(app.screenHeight != app.tileRows * 24)
        {
            app.tileRows++;
        }
    }
}
