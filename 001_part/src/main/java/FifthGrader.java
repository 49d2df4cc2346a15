import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It holds every setting, table and piece of state that GameLoop and GameCanvas share,
 * shows the canvas and starts the loop thread. Images and the question file live under /data/.
 */
public final class FifthGrader extends MIDlet
{
    static Random random;
    static Image backgroundImage;
    static Image spriteSheet;
    static Image logoPicture;
    static Image screenBuffer;
    static Player player;
    static InputStream soundStream;

    GameCanvas canvas;
    GameLoop gameLoop;
    Graphics gfx;
    BitmapFont font;

    // States. The dialog types share the numbering; GameLoop also tests a state 41, which no
    // code sets.
    final int stateDropout = 0, stateCopyright = 1, stateMainMenu = 2, stateOptions = 3, stateHelp = 4, stateAbout = 5;
    final int stateText = 6, stateNewGame = 7, stateStudentSelect = 8, stateBoard = 9, stateQuestion = 10, stateResult = 11;
    final int stateCorrect = 12, stateWrong = 13, statePeek = 14, stateCopy = 15, stateSaved = 16, stateNoStudents = 17;
    final int stateSoundPrompt = 18, stateExitPrompt = 19, stateDataError = 20;
    int state, nextState, dialogType;
    // Curtain phase 0 is the opening curtain.
    final int phaseClosing = 1, phaseIdle = 2;
    int transitionPhase, curtainHeight, curtainSpeed, transitionDelay;
    final int curtainSpeedDefault = 32;
    boolean curtainBars;
    boolean running, paused, dialogShown, dataValid, introFlag, menuRedraw;
    int inputReady;
    long lastActionTime, firstRunTime;

    // Keys: GameCanvas turns soft, back and select keys into 1000, 1001, 1002 and 1004, and the
    // rest into game actions. The raw device codes are those of the usual handsets and the
    // emulator (F1, F2, Enter and Backspace there).
    final int keyLeftSoft = 1000, keyRightSoft = 1001, keyBack = 1002, keyFire = 1004;
    final int keyUp = Canvas.UP, keyDown = Canvas.DOWN, keyLeft = Canvas.LEFT, keyRight = Canvas.RIGHT;
    final int leftSoftKey = -6, rightSoftKey = -7, backKeyA = -11, backKeyB = -8, selectKeyA = -5, selectKeyB = -20;
    int keyAction, keyState;
    int blinkCounter, blinkRate;
    boolean blinkOn;

    // Settings and counters kept in the record store "LDC". Both settings start on, as in a new
    // store.
    RecordStore recordStore;
    /**
     * Record layout: byte 0 is a launch counter, byte 1 effectsOn, byte 2 soundOn, bytes 3-15
     * firstRunTime as 13 characters of text, and bytes 16-21 gamesPlayed and 22-27 gamesWon as 6
     * right-aligned characters each. A new store holds 6, 1, 1 and "     0     0" in the counters.
     */
    byte[] recordData = new byte[28];
    byte effectsOn = 1, soundOn = 1;
    final int soundSupported = 1, effectsSupported = 1;
    int gamesPlayed, gamesWon;

    // Question data. Level 5 holds the million-dollar questions.
    String questionFile = "/data/questions.dat";
    InputStream resourceStream;
    byte[] questionData = new byte[65536];
    final int questionCapacity = 1000;
    /**
     * Subject id of each record, indexed by the record's position in the question file. The third
     * record of the file is index 2.
     */
    int[] questionSubject = new int[questionCapacity];
    /**
     * Row grade-1 lists the record positions of that grade, so a "*2" record lands in row 1. Row
     * millionGrade takes the "*M" records. levelQuestionCount says how many entries of each row
     * are in use.
     */
    int[][] levelQuestions = new int[6][500];
    int[] levelQuestionCount = new int[6];
    final int millionGrade = 5;
    final int recentCapacity = 1;
    /**
     * startApp fills every slot with -1, which no record position can equal, so -1 marks an empty
     * slot.
     */
    int[][] recentQuestions = new int[recentCapacity][11];
    int recentIndex;
    /**
     * Subject ids are the numbers in a record's second field: "*2|12|..." is a Measurement
     * question of grade 2. No constant uses id 0, and arrays of subjectCount are indexed directly
     * by ids up to 15.
     */
    final int subjectEnglish = 1, subjectInventors = 2, subjectScience = 3, subjectLiterature = 4, subjectMath = 5;
    final int subjectMusic = 6, subjectHealth = 7, subjectGeography = 8, subjectHistory = 9, subjectSpelling = 10;
    final int subjectAstronomy = 11, subjectMeasurement = 12, subjectSocialStudies = 13, subjectGrammar = 14, subjectAlgebra = 15;
    final int subjectCount = 16;
    int[] subjectUseCount = new int[subjectCount];
    String[] subjectNames = new String[subjectCount];

    // Game progress. Prize levels run from 0 ($1,000) to finalLevel ($1,000,000).
    int prizeLevel;
    /**
     * One label for each prize level from 0 to finalLevel, plus one for flunkedLevel.
     */
    String[] prizeLabels = new String[12];
    /**
     * A wrong answer sets prizeLevel to flunkedLevel.
     */
    final int finalLevel = 10, flunkedLevel = 11;
    String[] gradeLabels = new String[5];
    /**
     * Board arrays are indexed [column][row]. Row 0 holds grade 5 and row 4 grade 1. A slot in
     * boardSlotOpen drops to 0 once its question has been taken.
     */
    int[][] boardSlotOpen = new int[2][5];
    int[][] boardQuestion = new int[2][5];
    int[][] boardSubject = new int[2][5];
    String[][] boardSubjectName = new String[2][5];
    int boardColumn, boardRow, finalQuestion;
    String finalSubjectName;
    /**
     * cheatsLeft[0] counts the peek and cheatsLeft[2] the save; each is 0 after one use. In
     * cheatSelection, 0 is the dropout box.
     */
    int[] cheatsLeft = new int[3];
    final int cheatPeek = 1, cheatCopy = 2;
    int cheatSelection;
    boolean cheatBarFocused;
    int[] studentAvailable = new int[5];
    String[][] studentInfo = new String[5][6];
    int[][] studentStrengths = new int[5][2];
    int selectedStudent, helperStudent, helpQuestionsLeft;
    boolean helperUsedUp;
    // Percent chance that the helping student knows the answer, per board row (row 0 is grade 5).
    int[] rowAccuracy = {50, 60, 70, 80, 90};
    int answerCount, answerSelection, answerScroll, answerVisibleCount, correctAnswer, studentAnswer, questionLineCount;
    char[][] answers = new char[5][64];
    char[][] questionLines = new char[10][96];
    int dropoutChoice, promptChoice;

    // Menus. Item id 0 is Start in the main menu and Resume in the pause menu.
    int[] menuIds = new int[6];
    String[] menuLabels = new String[6];
    int menuItemCount, menuSelection, menuScroll, menuVisibleCount, menuTopY, menuAreaHeight;
    final int menuPurchase = 1, menuOptions = 2, menuHelp = 3, menuAbout = 4, menuQuit = 5, menuDone = 6;
    final int menuSoundOn = 7, menuSoundOff = 8, menuEffectsOn = 9, menuEffectsOff = 10;
    int[] pauseItemIds = new int[4];
    String[] pauseItemLabels = new String[4];
    int pauseItemCount, pauseSelection;
    final int pauseSoundOn = 1, pauseSoundOff = 2, pauseEffectsOn = 3, pauseEffectsOff = 4, pauseMainMenu = 5;

    // Text screens (help, about, purchase) and dialog text.
    byte[] textBuffer = new byte[8192];
    byte[] textBytes;
    int textLength, textLineCount, textOptionCount, textOption, textScroll, textVisibleLines, textAreaHeight;
    int[] lineStart = new int[256];
    int[] lineLength = new int[256];
    int[] lineType = new int[256];
    /**
     * A line's type comes from the mark that ends it in textBuffer. '_' gives lineCentered, '|'
     * gives lineOption, and a break at a space or at '~' gives 0.
     */
    final int lineCentered = 1, lineOption = 2;
    /**
     * Holds the character after each '|' mark, in order. The About text has one option, with code
     * '1'.
     */
    int[] textOptionCodes = new int[16];
    boolean textDirty;
    char[] dialogText = new char[66];
    char[][] dialogLines = new char[5][96];
    int dialogLineCount;
    /**
     * The About text shows this as its third line.
     */
    final String versionLabel = "v1.0.0";

    // Painting. GameCanvas copies screenBuffer to the screen when repaintPending is set.
    boolean repaintPending, needsRepaint;
    long paintTimer;
    int screenWidth, screenHeight, centerX, centerY, tileColumns, tileRows;
    final int tileWidth = 24, tileHeight = 24;
    // BitmapFont flags: 4 is proportional, 0x20 centres and 0x40 right-aligns.
    final int textBase = 4, alignLeft = 16, alignCenter = 32, alignRight = 64;
    /**
     * Pixel height of each of the five fonts. fontText and the other font fields are indexes into
     * this table and into BitmapFont.
     */
    int[] fontHeight = {8, 17, 11, 15, 9};
    int fontText, fontCopyright, fontMenu, fontDialog, fontDialogTitle, fontDialogSmall, fontResult, fontResultTag;
    int fontPause, fontQuestion, fontAnswer, fontBoard, fontStudent, fontExtra;
    // Screen class 0 is the large layout.
    final int screenMedium = 1, screenSmall = 2;
    final int variantTall = 1, variantShort = 2, variantCompact = 3;
    int screenClass, screenVariant;
    boolean showLogo;
    String spriteFile, logoFile;
    // drawSprite image ids; 0 is backgroundImage.
    final int imageIdLogo = 1, imageIdSprites = 2;
    final int spriteImage = imageIdSprites;
    // Logo size per screen class.
    int[] logoWidth = {180, 150, 100};
    int[] logoHeight = {80, 60, 30};
    final int softkeyBarHeight = 20;
    final int questionTopY = 22, finalQuestionTopY = 26;
    int answerDividerY, answerTopY, answerAreaHeight;
    int dialogWidth, dialogHeight, dialogMaxWidth, dialogMaxHeight;
    final int dialogGrowSpeed = 16;
    // Copyright fade: colour step per tick and ticks to hold the full colour.
    int[] fadeColor = new int[3];
    int[] fadeBaseColor = new int[3];
    int[] fadeTarget = new int[3];
    int fadeStage, fadeHoldCounter;
    final int fadeStep = 10, fadeHoldTime = 20;
    int slotWidth, slotHeight, slotGap;
    int[][] slotX = new int[2][5];
    int[] slotY = new int[5];
    boolean[] slotArrived = new boolean[5];
    final int slotSpeed = 16;
    int[] cheatX = new int[3];
    int studentsX, studentsY, studentTextY, studentInfoY;
    // Two rows of desks in the 110-pixel student area: three at the back, two in front.
    int[] studentOffsetX = {0, 38, 76, 19, 57};
    int[] studentOffsetY = {0, 0, 0, 38, 38};

    // Sprite sheet layout (multi.png, 256 x 240). The curtain tile at (0,29) and its edge pieces at
    // y 47 are fixed in GameLoop. Frames of one sprite are stacked downwards.
    final int wrongBannerSrcX = 0, wrongBannerWidth = 80, wrongBannerHeight = 22;
    final int gradeBadgeSrcX = 80, gradeBadgeWidth = 30, gradeBadgeHeight = 34;
    final int correctBannerSrcX = 110, correctBannerSrcY = 0, correctBannerWidth = 80, correctBannerHeight = 22;
    final int finalBadgeSrcX = 190, finalBadgeSrcY = 0, finalBadgeWidth = 18, finalBadgeHeight = 18;
    final int finalTitleSrcX = 110, finalTitleSrcY = 22, finalTitleWidth = 100, finalTitleHeight = 12;
    final int okSrcX = 70, okSrcY = 34, okWidth = 30, okHeight = 13;
    final int upArrowSrcX = 100, upArrowSrcY = 34, upArrowWidth = 9, upArrowHeight = 6;
    final int downArrowSrcX = 109, downArrowSrcY = 34, downArrowWidth = 9, downArrowHeight = 6;
    final int gradeBadgeSrcXSmall = 118, gradeBadgeSrcYSmall = 34, gradeBadgeWidthSmall = 14, gradeBadgeHeightSmall = 14;
    final int correctBannerSrcXSmall = 132, correctBannerSrcYSmall = 34, correctBannerWidthSmall = 60, correctBannerHeightSmall = 14;
    final int wrongBannerSrcXSmall = 132, wrongBannerSrcYSmall = 48, wrongBannerWidthSmall = 60, wrongBannerHeightSmall = 14;
    final int bulletSrcY = 62, bulletWidth = 12, bulletHeight = 12;
    final int dropoutSrcY = 74, dropoutWidth = 60, dropoutHeight = 24;
    final int dropoutSrcYSmall = 122, dropoutWidthSmall = 40, dropoutHeightSmall = 14;
    final int cheatBoxSrcX = 60, cheatBoxSrcY = 62, cheatBoxWidth = 24, cheatBoxHeight = 24;
    final int cheatBoxSrcXSmall = 84, cheatBoxSrcYSmall = 62, cheatBoxWidthSmall = 16, cheatBoxHeightSmall = 16;
    final int cheatIconSrcX = 100, cheatIconSrcY = 62, cheatIconWidth = 16, cheatIconHeight = 16;
    final int cheatIconSrcXSmall = 116, cheatIconSrcYSmall = 62, cheatIconWidthSmall = 10, cheatIconHeightSmall = 10;
    final int cursorSrcX = 126, cursorSrcY = 62, cursorWidth = 8, cursorHeight = 26;
    final int cursorSrcXSmall = 142, cursorSrcYSmall = 62, cursorWidthSmall = 6, cursorHeightSmall = 14;
    // Board slot pieces per row (x) and per look (y): rows 0-4 open, 6 closed; 5 is unused.
    int[] slotLeftSrcX = {154, 154, 154, 154, 154};
    int[] slotMidSrcX = {178, 178, 178, 178, 178};
    int[] slotRightSrcX = {190, 190, 190, 190, 190};
    int[] slotLeftSrcY = {62, 62, 62, 62, 62, 62, 88};
    int[] slotMidSrcY = {62, 62, 62, 62, 62, 62, 88};
    int[] slotRightSrcY = {62, 62, 62, 62, 62, 62, 88};
    final int deskSrcX = 0, deskSrcY = 160, deskWidth = 34, deskHeight = 12, deskOffsetY = 24;
    final int highlightSrcX = 34, highlightSrcY = 160, highlightWidth = 34, highlightHeight = 36, highlightOffsetY = 0;
    final int bodySrcX = 68, bodySrcY = 160, bodyWidth = 20, bodyHeight = 14, bodyOffsetX = 7, bodyOffsetY = 14;
    final int headSrcX = 88, headSrcY = 160, headWidth = 14, headHeight = 12, headOffsetX = 10, headOffsetY = 2;
    final int faceSrcX = 102, faceSrcY = 160, faceWidth = 10, faceHeight = 6, faceOffsetX = 12, faceOffsetY = 5;
    final int usedFaceSrcX = 112, usedFaceSrcY = 160, usedFaceWidth = 10, usedFaceHeight = 6, usedFaceOffsetX = 12, usedFaceOffsetY = 5;
    final int tagSrcX = 122, tagSrcY = 160, tagWidth = 30, tagHeight = 6, tagOffsetX = 2, tagOffsetY = 30;

    // Sound ids; 0 is the applause.
    final int soundCheer = 1, soundLose = 2, soundAnswer = 3, soundQuestion = 4, soundWipe = 5;

    protected void startApp() throws MIDletStateChangeException
    {
        // A resumed MIDlet only shows its canvas again; the loop thread is still running.
        if(gameLoop != null)
        {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        random = new Random();
        font = new BitmapFont();
        for(int i = 0; i < recentCapacity; i++)
        {
            for(int j = 0; j < 11; j++)
            {
                recentQuestions[i][j] = -1;
            }
        }
        running = true;
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // Read from the canvas after setCurrent. screenBuffer and the whole layout are sized from
        // these two values.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        screenBuffer = Image.createImage(screenWidth, screenHeight);
        gfx = screenBuffer.getGraphics();
        gameLoop = new GameLoop(this);
        // spriteFile and logoFile must be set by now, because the loads below build their paths
        // from them.
        gameLoop.computeCenter();
        gameLoop.initLayout();
        try
        {
            backgroundImage = Image.createImage("/data/background.png");
            spriteSheet = Image.createImage("/data/" + spriteFile);
            logoPicture = Image.createImage("/data/" + logoFile);
        }
        catch(IOException exception)
        {
            // A missing image stops startApp before the loop starts. A bad question file instead
            // leads to stateDataError inside the running game.
            throw new MIDletStateChangeException(exception.toString());
        }
        gameLoop.initStrings();
        // The sound prompt is the first screen shown.
        gameLoop.showSoundPrompt();
        inputReady = 1;
        gameLoop.start();
    }

    protected void pauseApp()
    {
        // Only the sound stops. The loop thread keeps its state, and startApp just shows the
        // canvas again.
        GameLoop.stopSound();
    }

    /**
     * Ends the loop, which then calls this again and notifies the platform; a second call does no
     * harm.
     */
    protected void destroyApp(boolean unconditional)
    {
        GameLoop.stopSound();
        running = false;
    }

    /**
     * Hands the purchase page named by the Purchase-URL application property to the platform.
     * Nothing is unlocked here.
     */
    void purchaseGame()
    {
        try
        {
            // The boolean that platformRequest returns, which says the MIDlet should exit before
            // the request is served, is not used. Any exception is dropped.
            platformRequest(getAppProperty("Purchase-URL"));
        }
        catch(Exception exception) { }
    }
}
