/*
 * Checks the low-level rules the player-level tests depend on by feeding the game hand-built data.
 * questionFile assembles a question file in memory, and Emulator.resource places it where startApp
 * loads it. The tests then read how the game indexed the file, unpacked a question, wrapped the
 * About text and read or wrote its record. One test reloads BitmapFont through its own class
 * loader to check that the font library is read whole from a stream that returns it in pieces.
 * Another seeds the record store before start, to check how stored values are read back and
 * rewritten.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: the question file, answers, text wrapping and the record store. */
public class GameRulesTest
{
    /**
     * Each test gets an empty store; the record test writes its own record into it before
     * starting.
     */
    private final Emulator emulator = new Emulator();
    private FifthGrader app;

    @After
    public void stop() throws Exception
    {
        // The font test never starts the emulator, so there is no loop to stop.
        if(app != null)
        {
            emulator.stop();
        }
    }

    /**
     * A question file as GameLoop reads it: header, count, then 3-byte offsets counted from the end
     * of the index. The records are stored last to first, so the offsets run backwards. A char
     * above 0x7f stands for its low 7 bits followed by a space.
     */
    private static byte[] questionFile(String header, String... records)
    {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[records.length];
        // Records are laid down last to first. With three records of lengths 5, 6 and 7, record 2
        // sits at offset 0, record 1 at 7 and record 0 at 13.
        for(int i = records.length - 1; i >= 0; i--)
        {
            offsets[i] = data.size();
            // ISO 8859-1 gives one byte per char, so the record's length in chars is also its
            // length in bytes.
            data.write(records[i].getBytes(StandardCharsets.ISO_8859_1), 0, records[i].length());
        }
        for(int offset : offsets)
        {
            // Each offset takes three bytes, high byte first; write keeps only the low 8 bits, so
            // 300 becomes 00 01 2C.
            index.write(offset >> 16);
            index.write(offset >> 8);
            index.write(offset);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The header is padded with NULs and cut to 10 bytes, so a seven-char header gets three
        // NULs.
        file.write((header + "\0\0\0").getBytes(StandardCharsets.ISO_8859_1), 0, 10);
        // The record count follows as two bytes, high byte first, then four zero bytes before the
        // index.
        file.write(records.length >> 8);
        file.write(records.length);
        file.write(new byte[4], 0, 4);
        file.write(index.toByteArray(), 0, index.size());
        file.write(data.toByteArray(), 0, data.size());
        return file.toByteArray();
    }

    /** Two questions of different subjects per grade, one with a two-digit subject, and one final. */
    private static final String[] RECORDS = {
        "*1|1|3|WHA\u00d4IS 2+2?|\u00c1PLUS|WRONG|WRONG|||",
        "*1|5|3|Q|RIGHT|WRONG|WRONG|||", "*2|6|3|Q|RIGHT|WRONG|WRONG|||", "*2|12|3|Q|RIGHT|WRONG|WRONG|||",
        "*3|3|3|Q|RIGHT|WRONG|WRONG|||", "*3|4|3|Q|RIGHT|WRONG|WRONG|||", "*4|9|3|Q|RIGHT|WRONG|WRONG|||",
        "*4|14|3|Q|RIGHT|WRONG|WRONG|||", "*5|2|3|Q|RIGHT|WRONG|WRONG|||", "*5|15|3|Q|RIGHT|WRONG|WRONG|||",
        "*M|8|3|Q|RIGHT|WRONG|WRONG|||"};

    @Test
    public void questionFileIsIndexedByLevelAndSubject() throws Exception
    {
        // RECORDS holds two questions for each of grades 1 to 5 and one M question.
        app = emulator.start(Emulator.resource("indexed.dat", questionFile("<CHAOS>", RECORDS)));
        assertEquals(app.stateSoundPrompt, app.state);
        // Index 0 holds grade 1 and index 4 holds grade 5, and index 5, millionGrade, holds the M
        // question.
        assertArrayEquals(new int[] {2, 2, 2, 2, 2, 1}, app.levelQuestionCount);
        // Each level lists record numbers in file order: records 2 and 3 are the grade 2 ones.
        assertArrayEquals(new int[] {2, 3}, Arrays.copyOf(app.levelQuestions[1], 2));
        assertEquals(10, app.levelQuestions[app.millionGrade][0]);
        // Subjects are read as whole numbers, so 12, 14 and 15 are not cut to one digit.
        assertArrayEquals(new int[] {1, 5, 6, 12, 3, 4, 9, 14, 2, 15, 8}, Arrays.copyOf(app.questionSubject, 11));
    }

    @Test
    public void filesWithABadHeaderOrRecordMarkerLeadToTheDataError() throws Exception
    {
        // One changed header character is enough to reject the file.
        app = emulator.start(Emulator.resource("header.dat", questionFile("<CHAOS?", RECORDS)));
        assertEquals(app.stateDataError, app.state);
        emulator.stop();
        String[] records = RECORDS.clone();
        // A record that starts with anything but '*' also fails the whole file.
        records[5] = "#" + records[5].substring(1);
        app = emulator.start(Emulator.resource("marker.dat", questionFile("<CHAOS>", records)));
        assertEquals(app.stateDataError, app.state);
    }

    @Test
    public void questionTextIsUnpackedAndTheFirstAnswerInTheFileIsTheCorrectOne() throws Exception
    {
        app = emulator.start(Emulator.resource("answers.dat", questionFile("<CHAOS>", RECORDS)));
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE, 4);
        // The lowest row holds grade 1, where the first record's text is packed.
        emulator.press(Emulator.DOWN);
        // Steps across the two columns until the slot holding record 0 is under the cursor.
        while(app.boardQuestion[app.boardColumn][app.boardRow] != 0)
        {
            emulator.press(Emulator.RIGHT);
        }
        emulator.press(Emulator.FIRE);
        assertEquals(app.stateQuestion, app.state);
        assertEquals("WHAT IS 2+2?", new String(app.questionLines[0]).trim());
        assertEquals(3, app.answerCount);
        // The answers may be shown in any order, but correctAnswer points to the one listed first
        // in the record.
        assertEquals("A PLUS", new String(app.answers[app.correctAnswer]).trim());
    }

    /** About text: each line fits, takes as many words as fit, and keeps its break kind. */
    @Test
    public void textIsWrappedGreedilyAtSpacesAndBrokenAtMarks() throws Exception
    {
        app = emulator.start();
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE, 2);
        emulator.press(Emulator.DOWN, 4);
        emulator.press(Emulator.FIRE);
        // On this 240-pixel screen a line must stay narrower than 226 pixels.
        int maxWidth = app.screenWidth - 14;
        List<String> words = new ArrayList<>();
        for(int line = 0; line < app.textLineCount; line++)
        {
            String text = textLine(line);
            assertTrue(text, width(text) < maxWidth);
            words.addAll(Arrays.asList(text.split(" +")));
            int end = app.lineStart[line] + app.lineLength[line];
            // The byte just after a line gives its break kind; a line that ends the text takes '~'
            // as its mark.
            char mark = end < app.textLength ? (char)app.textBuffer[end] : '~';
            assertEquals(mark == '_' ? app.lineCentered : mark == '|' ? app.lineOption : 0, app.lineType[line]);
            // Only lines broken at a space are checked for fullness: one more word from the next
            // line would reach the maximum width.
            if("~_|".indexOf(mark) < 0)
            {
                assertTrue(width(text + " " + textLine(line + 1).split(" ")[0]) >= maxWidth);
            }
        }
        String source = new String(app.textBuffer, 0, app.textLength, StandardCharsets.ISO_8859_1);
        // A '|' and the option code after it become a space, so the words of the source and the
        // wrapped lines must match in order, with none lost or repeated.
        List<String> sourceWords = new ArrayList<>(Arrays.asList(source.replaceAll("\\|.", " ").split("[ ~_]+")));
        sourceWords.removeAll(Arrays.asList(""));
        words.removeAll(Arrays.asList(""));
        assertEquals(sourceWords, words);
        assertEquals(1, app.textOptionCount);
        // The option code is the character that follows the '|' in the text.
        assertEquals('1', app.textOptionCodes[0]);
    }

    private String textLine(int line)
    {
        // ISO 8859-1 maps each byte to one char, the same way the game's text is read.
        return new String(app.textBuffer, app.lineStart[line], app.lineLength[line], StandardCharsets.ISO_8859_1).trim();
    }

    private int width(String text)
    {
        // textBase is the proportional flag, as the game uses for running text.
        return app.font.measureChars(text.toCharArray(), 0, text.length(), app.fontText, app.textBase);
    }

    /** A resource stream may hand over fewer bytes than asked for in one read. */
    @Test
    public void fontLibraryIsReadWholeFromAStreamThatGivesItInPieces() throws Exception
    {
        byte[] library = Files.readAllBytes(Paths.get(BitmapFont.class.getResource("/data/fontlib.bin").toURI()));
        byte[] code = Files.readAllBytes(Paths.get(BitmapFont.class.getResource("BitmapFont.class").toURI()));
        ClassLoader loader = new ClassLoader(getClass().getClassLoader())
        {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                // Only BitmapFont is defined by this loader, so its resource lookups come to the
                // getResourceAsStream below.
                return name.equals("BitmapFont") ? defineClass(name, code, 0, code.length) : super.loadClass(name, resolve);
            }

            public InputStream getResourceAsStream(String name)
            {
                return new ByteArrayInputStream(library)
                {
                    public synchronized int read(byte[] b, int off, int len)
                    {
                        // Each read hands over at most 512 bytes, however many are asked for.
                        return super.read(b, off, Math.min(len, 512));
                    }
                };
            }
        };
        // Reflection is needed because this BitmapFont is a different runtime class from the one
        // the test code refers to.
        Object font = loader.loadClass("BitmapFont").getConstructor().newInstance();
        // All five fonts, one per fontHeight entry, must measure the same as with a normally read
        // library.
        for(int i = 0; i < 5; i++)
        {
            assertEquals(new BitmapFont().measureStringWithFlags("Quiz 5", i, 4),
                    font.getClass().getMethod("measureStringWithFlags", String.class, int.class, int.class).invoke(font, "Quiz 5", i, 4));
        }
    }

    @Test
    public void firstLaunchStoresAndUsesTheDefaults() throws Exception
    {
        app = emulator.start();
        assertEquals(1, app.effectsOn);
        assertEquals(1, app.soundOn);
        byte[] record = emulator.record();
        // Launch counter 6, effects on and sound on.
        assertArrayEquals(new byte[] {6, 1, 1}, Arrays.copyOf(record, 3));
        // Bytes 16 to 27 hold games played and games won as two right-aligned six-char numbers.
        assertEquals("     0     0", new String(record, 16, 12, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void storedRecordIsReadBackAndRewrittenAtStart() throws Exception
    {
        // The 25 chars fill bytes 3 to 27: a 13-char first-run time, then six chars for games
        // played and six for games won.
        String fields = " 123456789012    42  junk";
        byte[] stored = new byte[28];
        stored[2] = 1;
        System.arraycopy(fields.getBytes(StandardCharsets.ISO_8859_1), 0, stored, 3, 25);
        // Seeded through the emulator's own manager, so it becomes record 1 of the store the game
        // opens.
        RecordStore store = emulator.recordStores.openRecordStore("LDC", true);
        store.addRecord(stored, 0, stored.length);
        store.closeRecordStore();
        app = emulator.start();
        // The launch counter counts down and wraps from below 0 to 7; a field that is not a number
        // reads as 0.
        assertEquals(0, app.effectsOn);
        assertEquals(1, app.soundOn);
        assertEquals(123456789012L, app.firstRunTime);
        assertEquals(42, app.gamesPlayed);
        assertEquals(0, app.gamesWon);
        byte[] record = emulator.record();
        assertEquals(7, record[0]);
        // The field that was not a number is written back as 0, while the other fields keep their
        // values.
        assertEquals(" 123456789012    42     0", new String(record, 3, 25, StandardCharsets.ISO_8859_1));
    }
}
