/*
 * Plays the game through the emulator key by key and asserts on the MIDlet's fields, its record
 * store and, once, on painted pixels. JUnit makes a new instance for each test, so each one gets
 * its own Emulator with an empty record store and first-launch settings. The helpers build on each
 * other: toMainMenu starts the game, toQuestion presses FIRE until a question shows, and answer or
 * toCheat then pick an answer or a cheat. Because press returns only after the loop has settled,
 * each assertion reads the state left by the key just pressed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * One test per thing a player does, each played with keys on the emulator from the first screen.
 * Answers that depend on the random helper student are checked against what the game shows.
 */
public class GameJobsTest
{
    /**
     * A fresh store per test means sound and effects start on and the counters start at 0.
     */
    private final Emulator emulator = new Emulator();
    private FifthGrader app;

    @After
    public void stop() throws Exception
    {
        // Stops the loop thread even when the test failed, so it does not run on into the next
        // test.
        emulator.stop();
    }

    /** Starts the game, answers the sound prompt with No and skips the copyright screen. */
    private void toMainMenu() throws Exception
    {
        app = emulator.start();
        // DOWN moves the sound prompt to No, so every test after toMainMenu plays with sound off.
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateMainMenu, app.state);
    }

    /** Goes on from the main menu, student selection or board to the next question. */
    private void toQuestion() throws Exception
    {
        while(app.state != app.stateQuestion)
        {
            emulator.press(Emulator.FIRE);
        }
    }

    private void answer(boolean right) throws Exception
    {
        // A wrong choice is the next answer, wrapping: with 3 answers and correct answer 2 it
        // picks 0. The cursor starts on answer 0, so DOWN is pressed choice times.
        int choice = right ? app.correctAnswer : (app.correctAnswer + 1) % app.answerCount;
        emulator.press(Emulator.DOWN, choice);
        emulator.press(Emulator.FIRE);
    }

    private void toCheat(int cheat) throws Exception
    {
        // Pressing DOWN once per answer moves past the last answer onto the cheat bar, where RIGHT
        // then steps through the cheats.
        emulator.press(Emulator.DOWN, app.answerCount);
        while(app.cheatSelection != cheat)
        {
            emulator.press(Emulator.RIGHT);
        }
    }

    /**
     * Finds the topmost pure red pixel, ignoring alpha; -1 means no red pixel on the screen.
     */
    private static int firstRedRow(BufferedImage screen)
    {
        for(int y = 0; y < screen.getHeight(); y++)
        {
            for(int x = 0; x < screen.getWidth(); x++)
            {
                if((screen.getRGB(x, y) & 0xffffff) == 0xff0000)
                {
                    return y;
                }
            }
        }
        return -1;
    }

    private String textLine(int line)
    {
        return new String(app.textBuffer, app.lineStart[line], app.lineLength[line]).trim();
    }

    @Test
    public void startShowsTheSoundPromptThenTheCopyrightThenTheMainMenu() throws Exception
    {
        app = emulator.start();
        assertEquals(app.stateSoundPrompt, app.state);
        // The highlighted prompt choice is the topmost red area; after DOWN it has to lie lower.
        int yesRow = firstRedRow(emulator.screen());
        assertTrue(yesRow > 0);
        emulator.press(Emulator.DOWN);
        assertEquals(1, app.promptChoice);
        assertTrue(firstRedRow(emulator.screen()) > yesRow);
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateCopyright, app.state);
        assertEquals(0, app.soundOn);
        // Record byte 2 holds the sound setting, and it is written as soon as the prompt is
        // answered.
        assertEquals(0, emulator.record()[2]);
        Emulator.awaitTrue(() -> app.state == app.stateMainMenu && app.transitionPhase == app.phaseIdle);
        // Gives the menu a few frames before checking that the loop thread is still alive.
        Thread.sleep(300);
        // The menu draws the logo every frame.
        assertTrue(app.gameLoop.isAlive());
        assertEquals(Arrays.asList("Start", "Purchase Game", "Options", "Help", "About", "Quit"), Arrays.asList(app.menuLabels));
    }

    @Test
    public void playerPicksAStudentAndASubjectAndAnswersRightThenWrong() throws Exception
    {
        toMainMenu();
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateStudentSelect, app.state);
        int student = app.selectedStudent;
        emulator.press(Emulator.RIGHT);
        // RIGHT moves to the next student and wraps after five, so student 4 becomes 0.
        assertEquals((student + 1) % 5, app.selectedStudent);
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateBoard, app.state);
        // The student picked here becomes the helper used by the cheats.
        assertEquals((student + 1) % 5, app.helperStudent);
        emulator.press(Emulator.DOWN);
        int row = app.boardRow;
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateQuestion, app.state);
        // Picking a slot closes it; the cursor is in column 0 at this point.
        assertEquals(0, app.boardSlotOpen[0][row]);
        answer(true);
        assertEquals(app.stateCorrect, app.dialogType);
        emulator.press(Emulator.FIRE);
        assertEquals(1, app.prizeLevel);
        toQuestion();
        answer(false);
        // The save cheat turns the first wrong answer into a pass when the helper knew it.
        if(app.dialogType == app.stateSaved)
        {
            emulator.press(Emulator.FIRE);
            toQuestion();
            answer(false);
        }
        assertEquals(app.stateWrong, app.dialogType);
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateResult, app.state);
        // A wrong answer ends the game with prizeLevel set to flunkedLevel, 11.
        assertEquals(app.flunkedLevel, app.prizeLevel);
    }

    @Test
    public void cheatsPeekDropoutCopyAndSave() throws Exception
    {
        toMainMenu();
        toQuestion();
        toCheat(app.cheatPeek);
        emulator.press(Emulator.FIRE);
        assertEquals(app.statePeek, app.dialogType);
        // cheatsLeft[0] counts the peek cheat, although cheatSelection 1 is the one that picks it.
        assertEquals(0, app.cheatsLeft[0]);
        // The peek dialog shows the helper's answer text as its first line.
        assertEquals(new String(app.answers[app.studentAnswer]).trim(), new String(app.dialogLines[0]).trim());
        emulator.press(Emulator.FIRE);
        assertFalse(app.dialogShown);
        // Cheat 0 is the dropout; taking it here ends the game on the result screen with
        // flunkedLevel.
        toCheat(0);
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateResult, app.state);
        assertEquals(app.flunkedLevel, app.prizeLevel);
        emulator.press(Emulator.FIRE);
        // toQuestion then presses FIRE from wherever these two keys leave the game until a new
        // question shows.
        emulator.press(Emulator.BACK);

        toQuestion();
        toCheat(app.cheatCopy);
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateCopy, app.dialogType);
        emulator.press(Emulator.FIRE);
        // Copying submits the helper's answer, so it is right exactly when studentAnswer equals
        // correctAnswer.
        boolean copiedRight = app.studentAnswer == app.correctAnswer;
        assertEquals(copiedRight ? app.stateCorrect : app.stateWrong, app.dialogType);
        emulator.press(Emulator.FIRE);
        if(!copiedRight)
        {
            // After a wrong copy the game has ended, so it is left the same way as after the
            // dropout.
            emulator.press(Emulator.FIRE);
            emulator.press(Emulator.BACK);
        }
        toQuestion();
        answer(false);
        // The save cheat is spent on the first wrong answer, and it only saves the player when the
        // helper's answer was the right one.
        assertEquals(0, app.cheatsLeft[2]);
        assertEquals(app.studentAnswer == app.correctAnswer ? app.stateSaved : app.stateWrong, app.dialogType);
    }

    @Test
    public void pauseMenuTogglesSoundAndEffectsAndSavesThem() throws Exception
    {
        toMainMenu();
        emulator.press(Emulator.FIRE);
        // The left soft key opens the pause menu over student selection.
        emulator.press(Emulator.SOFT);
        assertTrue(app.paused);
        // Sound shows as off because toMainMenu answered the prompt with No.
        assertEquals(Arrays.asList("Resume", "Sound:Off", "Effects:On", "Main Menu"), Arrays.asList(app.pauseItemLabels));
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        assertEquals(1, app.soundOn);
        assertEquals("Sound:On", app.pauseItemLabels[1]);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        assertEquals(0, app.effectsOn);
        // Byte 1 holds the effects setting and byte 2 the sound setting, so this reads effects off
        // and sound on.
        assertArrayEquals(new byte[] {0, 1}, Arrays.copyOfRange(emulator.record(), 1, 3));
        // BACK resumes the game where it was paused.
        emulator.press(Emulator.BACK);
        assertFalse(app.paused);
        assertEquals(app.stateStudentSelect, app.state);
    }

    @Test
    public void optionsHelpAndAbout() throws Exception
    {
        toMainMenu();
        // Two steps down from Start is Options, past Purchase Game.
        emulator.press(Emulator.DOWN, 2);
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateOptions, app.state);
        assertEquals(Arrays.asList("Sound:Off", "Effects:On", "Done"), Arrays.asList(app.menuLabels).subList(0, 3));
        emulator.press(Emulator.FIRE);
        assertEquals("Sound:On", app.menuLabels[0]);
        assertEquals(1, emulator.record()[2]);
        emulator.press(Emulator.BACK);
        // The main menu comes back with Start selected, so three steps down reach Help and four
        // reach About.
        emulator.press(Emulator.DOWN, 3);
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateText, app.state);
        assertEquals("HELP", textLine(0));
        assertEquals(app.lineCentered, app.lineType[0]);
        emulator.press(Emulator.BACK);
        emulator.press(Emulator.DOWN, 4);
        emulator.press(Emulator.FIRE);
        assertEquals("ABOUT", textLine(0));
        assertEquals(app.versionLabel, textLine(2));
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateMainMenu, app.state);
    }

    @Test
    public void demoEndsAfterFourAnswersAndPurchaseOnlyHandsOverTheUrl() throws Exception
    {
        toMainMenu();
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        // Purchase only passes the property value to platformRequest and stays on the main menu.
        assertEquals(Collections.singletonList(Emulator.PURCHASE_URL), emulator.requests);
        assertEquals(app.stateMainMenu, app.state);
        emulator.press(Emulator.UP);
        for(int question = 0; question < 4; question++)
        {
            toQuestion();
            for(int row = 0; row < 3; row++)
            {
                // In every demo round the top three board rows have no open slot in either column.
                assertEquals(0, app.boardSlotOpen[0][row] + app.boardSlotOpen[1][row]);
            }
            answer(true);
            emulator.press(Emulator.FIRE);
        }
        // The fourth right answer leads to the purchase text instead of another question.
        assertEquals(app.stateText, app.state);
        assertEquals("PURCHASE", textLine(0));
        emulator.press(Emulator.FIRE);
        // The purchase text's first option makes a second platform request and stays on the text.
        assertEquals(2, emulator.requests.size());
        assertEquals(app.stateText, app.state);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateMainMenu, app.state);
    }

    @Test
    public void quitAsksFirst() throws Exception
    {
        toMainMenu();
        emulator.press(Emulator.BACK);
        assertEquals(app.stateExitPrompt, app.state);
        // The prompt keeps the sound prompt's choice, No.
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateMainMenu, app.state);
        // Quit is the sixth item; its prompt is answered Yes by moving UP before FIRE.
        emulator.press(Emulator.DOWN, 5);
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.UP);
        emulator.press(Emulator.FIRE);
        app.gameLoop.join(5000);
        // Quitting ends the MIDlet itself through notifyDestroyed.
        assertTrue(emulator.destroyed);
    }

    @Test
    public void settingsAndCountersSurviveARestart() throws Exception
    {
        toMainMenu();
        long firstRun = app.firstRunTime;
        // Options, then DOWN to the effects item, whose FIRE turns effects off.
        emulator.press(Emulator.DOWN, 2);
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.BACK);
        emulator.press(Emulator.FIRE);
        // A game counts as played as soon as it is started.
        assertEquals(1, app.gamesPlayed);
        emulator.stop();
        // The same Emulator keeps its in-memory store, so the second start reads what the first
        // one wrote.
        app = emulator.start();
        assertEquals(0, app.effectsOn);
        assertEquals(0, app.soundOn);
        assertEquals(1, app.gamesPlayed);
        assertEquals(firstRun, app.firstRunTime);
        // Byte 0 is the launch counter: 6 after the first launch and 5 after the second.
        assertEquals(5, app.recordData[0]);
    }

    @Test
    public void missingQuestionFileShowsTheDataErrorWhereAnyKeyQuits() throws Exception
    {
        app = emulator.start("/data/missing.dat");
        assertEquals(app.stateDataError, app.state);
        // Any key, even one with no game meaning, quits from the data error screen.
        emulator.press(Emulator.STAR);
        app.gameLoop.join(5000);
        assertTrue(emulator.destroyed);
    }
}
