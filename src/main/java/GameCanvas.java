/*
 * Declares the shared state of a MIDP game screen: a Canvas subclass that is also a Runnable, so
 * one object can be painted by the display and also run as the body of a thread. Almost every
 * field is static, so its value belongs to the class and is seen by every GameCanvas created. Only
 * a few counters, buffers and a 256-byte array belong to each instance. Static fields without an
 * initialiser start at zero, false or null until something assigns them, so no array, image or
 * Graphics here can be assumed to exist before setup.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


/**
 * As a concrete Canvas that implements Runnable, the class must supply paint(Graphics) and run();
 * being final, it cannot be subclassed.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] alignShifts;
    private static byte[] glyphAdvances;
    /**
     * Held as a byte, so the value must lie in -128..127; a size of 200 narrowed into it would
     * wrap to -56.
     */
    private static byte fontHeight;
    private static byte spaceAdvance;
    private static byte charSpacing;
    private static short[] textOffsets;
    private static short[] textGlyphs;
    private static Image[] imageCache;
    private static byte[] spriteSheetIds;
    private static short[] spriteSheetX;
    private static short[] spriteSheetY;
    private static short[] spriteWidths;
    private static short[] spriteHeights;
    private static short[] spriteTransforms;
    private static short[] compositeStarts;
    private static short[] partX;
    private static short[] partY;
    private static short[] partSprites;
    private static short[] animationTable;
    private static int[] animStates;
    /**
     * Public and static, so any class can reach the canvas through this field; it is null until
     * assigned, and reading it before then yields null.
     */
    public static GameCanvas instance;
    private static boolean fogEnabled;
    private static boolean gamePaused;
    private static boolean needsRedraw;
    private static byte difficulty;
    private static byte gameSpeed;
    private static byte menuVariant;
    private static boolean showGrid;
    private static boolean autoPlay;
    private static int gameMode;
    private static int nextState;
    private static short[] textLines;
    private static short[] detailLines;
    private static int listScroll;
    private static int cameraX2;
    private static int cameraY2;
    private static int scrollX;
    private static int scrollY;
    private static int moveSpeed;
    private static int firstCachedCol;
    private static int firstCachedRow;
    private static int cacheHeadCol;
    private static int cacheHeadRow;
    private static int maxScrollX;
    private static int maxScrollY;
    private static int tileWidth;
    private static int tileHeight;
    private static int offsetY;
    private static int offsetX;
    private static short[] tileOffsetSets;
    private static short[] tileOffsets;
    private static int bufferCols;
    private static int bufferRows;
    private static int[] slotColumns;
    private static int[] slotRows;
    private static int currentSection;
    private static byte tileSet;
    /**
     * Both map arrays store one byte per cell, so every cell value is limited to -128..127.
     */
    private static byte[] mapGrid;
    private static byte[] costMap;
    /**
     * Each dimension is a short, at most 32767, but arithmetic on shorts is promoted to int, so
     * mapCols * mapRows for 200 by 300 gives 60000 without wrapping.
     */
    private static short mapCols;
    private static short mapRows;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int currentLayout;
    private static byte[] exploredLayers;
    private static short tileImageId;
    private static Image mapImage;
    private static Graphics mapGraphics;
    private static Graphics screenGraphics;
    private static int[] labelRects;
    private static int[] menuRowRects;
    private static int[] slotRects;
    private static int[] scrollBarRect;
    private static int heldAction;
    /**
     * Kept as a long so a millisecond count such as System.currentTimeMillis returns fits; an int
     * tops out at 2147483647, about 24.8 days of milliseconds.
     */
    private static long startTime;
    private static int menuCursor;
    private static int menuScrollTop;
    private static int cursorX;
    private static int cursorY;
    private static int[] screenClip;
    private static int[] panelClip;
    private static int[] activeClip;
    private static short[] stateLayouts;
    private static byte[] tileClasses;
    private static byte[] tileClassSets;
    private static long deadline;
    /**
     * Static final with no initialiser here, so Java requires exactly one assignment in a static
     * initialiser block; only the array reference is fixed, its elements can still change.
     */
    private static final int[] cheatCodes;
    private static int cheatKeyBuffer;
    private static boolean forceBattleWin;
    private static int transferSource;
    private static int transferTarget;
    private static int transferAmount;
    private static long checksumValue;
    private static boolean freshKeyPress;
    private static int selectedHero;
    private static int savedActivePlayer;
    private static int enemyCount;
    private static int deaths;
    private static int effectStep;
    private static int messageTextId;
    private static boolean messagePrebuilt;
    private static Image logoImage;
    private static int bossPhase;
    private static int waitTask;
    private static int cameraX;
    private static int cameraY;
    private static int[] mainMenuCodes;
    private static short textScroll;
    private static int optionIndex;
    private static short[] heroName;
    private static int cursorCol;
    private static int cursorRow;
    private static int blinkCount;
    private static int animStep;
    private static int overviewSteps;
    private static boolean flagI;
    private static int hitUnit;
    private static short[] choiceTextIds;
    private static short[] choiceOutcomes;
    private static short dialogScroll;
    private static short choiceScroll;
    private static int choicesShown;
    private static boolean dialogTextDirty;
    private static boolean detailDirty;
    private static int selectedChoice;
    private static int backgroundId;
    private static short dialogTextId;
    private static int intStateBB;
    private static int listCursorRow;
    private static short spellReturnState;
    private static int selectedIndex;
    private static short iconId;
    private static short detailCount;
    private static short nameTextId;
    private static int returnState;
    private static short[] composedText;
    private static short detailTextId;
    /**
     * Same rule as cheatCodes: it is assigned once during class initialisation, and only the
     * reference, not the contents, is fixed.
     */
    private static final byte[] keyActionMap;
    private static int logoBackdrop;
    private static int pendingCommand;
    private static int gold;
    private static boolean overviewActive;
    private static int exitSection;
    private static int moverPixelX;
    private static int moverPixelY;
    private static byte[] pathBuffer;
    private static int targetSection;
    private static int intStateBM;
    private static boolean moving;
    private static boolean moveLocked;
    private static boolean passMapDirty;
    private static int pendingEvent;
    private static int[] mapDrawOrder;
    private static int[] mapTurnOrder;
    private static short[] armorTable;
    private static short[] eventTexts;
    private static short[] mapUnits;
    private static short[] codeInfoTable;
    private static byte troopRecordSize;
    private static short[] troopTable;
    private static byte[] inventoryPairs;
    private static byte[] listedPairs;
    private static byte[] blockedCells;
    private static byte[] inventoryRows;
    private static byte[] progressFlags;
    private static short[] heroStats;
    private static short[] heroTemplates;
    private static int pathIndex;
    private static int stepsTaken;
    private static int dayCount;
    private static int[] redrawCells;
    private static int activePlayer;
    private static boolean closeOverview;
    private static int firstUnit;
    private static int mapCursorCol;
    private static int mapCursorRow;
    private static boolean refreshView;
    private static int turnEndPhase;
    private static int intStateBW;
    private static int intStateBX;
    private static int spareSaveValue;
    private static int eventStartDay;
    private static int endingVariant;
    private static boolean attacking;
    private static int pathEndX;
    private static int pathEndY;
    private static int battlefieldIndex;
    private static int opponentUnit;
    private static int activeUnit;
    private static int attackTarget;
    private static int autoCheckDone;
    private static int boardCursorCol;
    private static int boardCursorRow;
    private static int activeUnitX;
    private static int[] battleDrawOrder;
    private static short[] battleUnits;
    private static boolean autoSelect;
    private static byte[] initialEnemyArmy;
    private static boolean attackAnim;
    private static boolean spellInProgress;
    private static boolean massSpell;
    private static boolean spellTargeting;
    private static boolean spellAvailable;
    private static int actionStep;
    private static int currentSpell;
    private static int savedUnitCol;
    private static int savedUnitRow;
    private static int cellWidth;
    private static int cellHeight;
    private static boolean acceptsOrders;
    private static boolean boardDirty;
    private static int spellSubject;
    private static boolean endCheckPending;
    private static boolean attackFinished;
    private static boolean storyDialogPending;
    private static int spellPower;
    private static boolean unitsSplit;
    private static boolean ready;
    private static int tickCount;
    private static long lastPulseTime;
    private static byte[] glyphStrokes;
    private static int[] glyphStrokeStarts;
    private static String[] stringTable;
    private static byte[] payloadBytes;
    /**
     * Instance fields start here; each GameCanvas gets its own copy. intStateCU is set explicitly
     * to 0, which matches Java's default.
     */
    private int intStateCU = 0;
    private int frameDelay;
    private long endTime;
    private static long keyOffset;
    private static MIDlet midlet;
    private Image image;
    /**
     * Every new instance starts with 2 here rather than the default 0.
     */
    private byte payloadVersion = 2;
    /**
     * Allocated once per instance with 256 zeroed entries, so valid indices are 0..255; final
     * fixes the reference, so any change must rewrite entries in place rather than replace the
     * array.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4IndexI;
    private int rc4IndexJ;
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    /**
     * A long, so this count can exceed the int limit of 2147483647 without wrapping.
     */
    private long sha1BitCount;
    private int sha1BufferedBytes;
    private byte[] sha1Block;
    private int[] sha1Words;
    private static int startupStage;
    /**
     * The static fields from here to the end receive fixed non-zero starting values when the class
     * is initialised, before any instance exists.
     */
    private static int intStateDF = -1620181059;
    private static long keyHashA = 987902690;
    private static int checkA = -779149751;
    private static long checkD = -1938690742;
    private static int expectedHash = -1952729610;
    private static long checkE = -126577053;
    /**
     * checkValueA, checkValue and checkValue2 start with the same value, and intStateDN starts
     * equal to checkValueB even though checkValueB is a long; comparing them widens the int, so
     * they compare equal while unchanged.
     */
    private static int checkValueA = 19526;
    private static long checkValueB = 466651347;
    private static int checkValue = 19526;
    private static int checkC = -108681091;
    private static int checkValue2 = 19526;
    private static int checkValueD = 183730398;
    private static int intStateDN = 466651347;
    private static long checkF = -155481075;
    private static int intStateDO = 1760009450;
    private static long checkKey = -72193853;
    /*
     * Declares the state of a game canvas that is also Runnable, and sets all of it up in one static
     * initializer. Every field is static, so the single shared instance and all class code read and
     * write the same values. The block allocates fixed-size buffers and sets starting values for view,
     * scroll, cursor, selection and flag fields. It also fills lookup tables for levels, palette, keys
     * and units, and copies a 519-byte table into encodedData. Arrays sized from other fields rely on
     * those fields being assigned earlier in the same block.
     */


    private static int bgIndex;
    private static int targetY;
    private static int lastSelection;
    private static int actionCount;
    private static int moveCount;

    static {
        // Twenty slots, all null until something assigns them.
        stringTable = new String[20];
        // Its length of 519 equals the number of entries in the local data array below, so the
        // closing arraycopy fills it exactly. A longer source would make that copy throw an
        // IndexOutOfBoundsException.
        payloadBytes = new byte[519];
        startupStage = 0;
        alignShifts = new int[]{31, 1, 0};
        imageCache = new Image[44];
        animStates = new int[40];
        // Created partway through the static block. Any constructor code that reads static fields
        // sees only the values assigned above this line. Fields set below it still hold Java
        // defaults (null, 0 or false), and keyActionMap is still null at this point.
        instance = new GameCanvas();
        fogEnabled = true;
        needsRedraw = true;
        gamePaused = false;
        difficulty = 1;
        gameSpeed = 2;
        menuVariant = 0;
        showGrid = true;
        autoPlay = false;
        // gameMode starts at -2. nextState starts at -100, the same value later given to
        // pendingEvent.
        gameMode = -2;
        nextState = -100;
        textLines = null;
        detailLines = null;
        listScroll = 0;
        cameraX2 = 0;
        cameraY2 = 0;
        scrollX = 0;
        scrollY = 0;
        moveSpeed = 8;
        maxScrollX = 0;
        maxScrollY = 0;
        tileWidth = 16;
        tileHeight = 16;
        offsetY = 16;
        offsetX = 0;
        tileOffsets = null;
        tileOffsetSets = null;
        currentSection = 12;
        tileSet = 0;
        mapGrid = null;
        costMap = null;
        mapCols = 0;
        mapRows = 0;
        mapPixelWidth = 0;
        mapPixelHeight = 0;
        // Starts at -1 rather than 0. The same holds for cheatKeyBuffer, transferSource, transferTarget and
        // several other index fields below.
        currentLayout = -1;
        // A fixed 48-byte buffer. It is not resized anywhere in this block.
        exploredLayers = new byte[48];
        tileImageId = 0;
        // These four start as empty arrays rather than null, so reading their length gives 0
        // instead of throwing.
        labelRects = new int[0];
        menuRowRects = new int[0];
        slotRects = new int[0];
        scrollBarRect = new int[0];
        cursorY = 0;
        startTime = 0L;
        heldAction = 0;
        menuCursor = 0;
        menuScrollTop = 0;
        cursorX = 0;
        // screenClip and panelClip differ only in their second and fourth values. Those values are
        // 8 and 120 in panelClip, against 0 and 128 in screenClip.
        screenClip = new int[]{0, 0, 128, 128};
        panelClip = new int[]{0, 8, 128, 120};
        activeClip = screenClip;
        // 29 entries. Index 0 holds -1, and every other entry lies between 612 and 632, with some
        // values repeated.
        stateLayouts = new short[]{-1, 612, 617, 620, 0, 622, 616, 616, 615,
                616, 630, 628, 621, 627, 631, 618, 618, 629, 628, 616, 622,
                623, 617, 624, 625, 616, 619, 626, 632};
        tileClasses = null;
        tileClassSets = null;
        deadline = 0L;
        // Four int values, assigned here to satisfy the single assignment the final declaration
        // requires.
        cheatCodes = new int[]{6505544, 3367522, 6432617, 9597796};
        cheatKeyBuffer = -1;
        forceBattleWin = false;
        transferSource = -1;
        transferTarget = -1;
        transferAmount = 0;
        checksumValue = 0L;
        freshKeyPress = true;
        selectedHero = -1;
        savedActivePlayer = 0;
        enemyCount = 0;
        deaths = 0;
        effectStep = 0;
        messageTextId = -1;
        messagePrebuilt = false;
        bossPhase = 0;
        waitTask = -1;
        cameraX = 0;
        cameraY = 0;
        textScroll = 0;
        optionIndex = 0;
        // An empty array rather than null, so reading its length gives 0.
        heroName = new short[0];
        animStep = 0;
        cursorCol = 0;
        cursorRow = 0;
        blinkCount = 0;
        // overviewSteps starts at 1, while animStep (set above) starts at 0.
        overviewSteps = 1;
        flagI = true;
        hitUnit = -1;
        choiceTextIds = null;
        choiceOutcomes = null;
        dialogScroll = 0;
        choiceScroll = 0;
        choicesShown = 0;
        dialogTextDirty = false;
        detailDirty = false;
        selectedChoice = 0;
        backgroundId = -1;
        dialogTextId = -1;
        intStateBB = 0;
        listCursorRow = 0;
        spellReturnState = 0;
        // 24 bytes read as 12 pairs, for example -3 with 2 and 52 with 2. The second values 2, 5,
        // 1, 6 and 8 each appear in two pairs, so a lookup by second value may match more than one
        // first value.
        keyActionMap = new byte[]{-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121,
                -5, 8, 52, 2, 54, 5, 50, 1, 56, 6, 53, 8};
        logoBackdrop = -1;
        moverPixelX = 0;
        moverPixelY = 0;
        moving = false;
        pendingEvent = -100;
        exitSection = -100;
        pathIndex = 0;
        stepsTaken = 0;
        listedPairs = null;
        dayCount = 0;
        endCheckPending = false;
        attackFinished = false;
        autoSelect = false;
        bgIndex = -1;
        troopRecordSize = 8;
        // 130 shorts in 13 rows of 10, so an entry sits at row times 10 plus column. For example,
        // row 5 starts at index 50, which holds 1. Column 2 runs 100, 100, 100, 0, 0, 200, 200,
        // 300, 300, 400, 400, 500, 500.
        heroTemplates = new short[]{
                0, 0, 100, 1, 1, 0, 1, 1, 7, 3,
                0, 0, 100, 0, 0, 0, 1, 1, 8, 4,
                0, 0, 100, 0, 0, 1, 2, 1, 6, 3,
                0, 0, 0, 1, 1, 2, 1, 1, 1, 1,
                0, 0, 0, 1, 2, 0, 1, 1, 1, 1,
                1, 0, 200, 0, 0, 2, 1, 0, 1, 1,
                0, 0, 200, 0, 0, 2, 2, 1, 1, 1,
                0, 0, 300, 0, 2, 0, 1, 1, 1, 1,
                0, 0, 300, 1, 4, 0, 0, 0, 1, 0,
                0, 0, 400, 1, 1, 1, 1, 1, 0, 1,
                0, 0, 400, 1, 1, 4, 2, 0, 0, 1,
                0, 0, 500, 0, 0, 3, 1, 1, 1, 0,
                0, 0, 500, 0, 2, 4, 2, 1, 1, 1};
        activePlayer = 0;
        mapCursorCol = 0;
        mapCursorRow = 0;
        redrawCells = null;
        turnEndPhase = 0;
        refreshView = false;
        // intStateBW starts at 50 and attackTarget at 100.
        intStateBW = 50;
        spareSaveValue = 0;
        intStateBX = 0;
        attacking = false;
        gold = 0;
        eventStartDay = -1;
        endingVariant = -1;
        pathEndX = -1;
        pathEndY = -1;
        battlefieldIndex = -1;
        storyDialogPending = false;
        targetY = -1;
        lastSelection = -1;
        activeUnit = 0;
        opponentUnit = 1;
        boardCursorCol = 0;
        attackTarget = 100;
        boardCursorRow = 0;
        activeUnitX = 0;
        actionCount = 0;
        moveCount = 0;
        autoSelect = false;
        attackAnim = false;
        spellInProgress = false;
        massSpell = false;
        spellTargeting = false;
        spellAvailable = false;
        actionStep = 0;
        currentSpell = -1;
        savedUnitCol = 0;
        cellWidth = 16;
        // cellHeight is 19 while cellWidth is 16, so cells are not square.
        cellHeight = 19;
        acceptsOrders = true;
        boardDirty = true;
        spellSubject = 0;
        endCheckPending = false;
        attackFinished = false;
        storyDialogPending = true;
        spellPower = -1;
        unitsSplit = false;
        ready = false;
        tickCount = 0;
        lastPulseTime = 0L;
        // These two must be assigned before the next two lines. In a static block, fields not yet
        // assigned read as 0, which would make slotColumns and slotRows zero-length arrays.
        bufferCols = 9;
        bufferRows = 8;
        // slotColumns gets one slot per column (9 slots) and slotRows one per row (8 slots).
        slotColumns = new int[bufferCols];
        slotRows = new int[bufferRows];
        int[] screenRect = new int[]{0, 0, 144, 128};

        // A local array that is copied into payloadBytes and then goes out of scope when the block
        // ends.
        byte[] data = new byte[]{
                2, 68, 35, -86, -17, 91, 78, 104, 44, -123,
                90, 48, 20, 21, -85, 27, 48, 65, -78, 43,
                37, -103, 121, 44, 107, -98, 2, -100, 47, -8,
                43, 57, -113, -52, -21, 118, 89, -80, -62, 107,
                -68, 114, -115, 84, 118, -61, -100, 83, -80, -106,
                -32, 54, -82, -9, -90, -32, 16, -100, -125, -68,
                87, 20, -55, 109, -74, 100, 60, 28, 18, -36,
                102, -15, 57, -106, -16, 20, 25, -79, 114, -31,
                53, 55, 28, -16, -1, 115, 119, -14, -80, 62,
                105, -46, 116, 51, -86, 53, -126, 34, 69, -90,
                126, -92, -74, -19, -48, 39, 115, 54, 87, -5,
                60, 32, 37, 82, 34, -58, 92, 81, 45, -36,
                114, -75, 79, 5, -122, -26, -21, -122, -19, 69,
                -119, -76, 86, 77, -33, -91, -46, 22, 127, -107,
                72, -96, -49, -26, 121, -17, 10, -78, -27, -126,
                -54, -74, 110, 62, -124, -39, 91, 70, 111, 30,
                -17, -76, -64, 89, 51, -99, 21, -85, -115, 26,
                -84, -24, 36, 20, 6, -111, 63, 97, -120, -65,
                53, -57, -2, 24, 123, -14, -61, 51, 50, 52,
                116, 37, -28, 67, -96, 77, -126, 95, -80, -113,
                17, 124, -57, -113, -27, -48, 58, -107, 99, -60,
                -28, -116, -60, 103, 93, 121, -83, -33, -14, 80,
                93, -91, 27, 98, 6, -84, -55, 104, -61, 23,
                -121, 124, 71, -68, 86, 8, -70, 119, -86, 63,
                22, -65, 46, 122, 120, -88, -96, 14, 94, 44,
                9, 21, -29, 74, 94, -70, 38, 122, -49, -37,
                19, 88, -122, -54, -34, -26, -44, -46, -19, 120,
                -5, -45, 67, -127, 33, -28, 31, -42, 106, 122,
                48, 113, 123, -70, 72, 6, -82, -26, -12, 12,
                64, -59, 56, 24, -4, 67, -109, 116, 125, -121,
                -88, 68, -67, 59, -117, 73, -98, 125, 59, -6,
                -108, 111, 96, -118, 86, -16, 91, 27, -17, -47,
                76, -117, 67, -59, -63, -52, -117, 32, -13, -30,
                76, -13, -107, 40, 123, -91, -60, 81, -110, 70,
                54, -74, 56, -58, -9, -71, -22, 57, 43, 50,
                121, 96, 114, -61, 65, 123, -88, 103, -89, 42,
                -10, 70, -30, 126, 82, -48, -18, 13, 4, -118,
                -26, 114, -53, -33, 48, -11, -35, 109, 27, -78,
                30, 50, 72, -57, 22, 123, 75, -44, -68, -68,
                3, -112, 123, -104, -72, -96, 126, 119, -107, 24,
                -46, -117, 108, -88, -115, -128, 67, -61, -59, -37,
                -123, 66, -70, 27, 115, 24, 26, -46, -83, 2,
                76, -10, -85, -61, 70, 116, 83, -60, 51, 19,
                63, 87, -69, -124, 23, -44, 39, -103, 95, -66,
                52, -17, -19, -101, -119, -112, -122, 43, -43, 71,
                53, -82, -124, 99, -95, -12, 77, 51, 82, -118,
                -34, -61, -20, 15, 66, 110, -61, 51, 112, -28,
                6, 21, -9, -20, -13, 125, 40, 88, 2, 12,
                3, -76, 52, 87, 31, 61, 83, 80, 68, -98,
                -71, -87, -115, -83, -117, 60, 38, -22, 9, -9,
                92, 20, -32, 6, -126, -22, -37, 41, 61, -56,
                11, 52, -116, -80, 108, 80, -49, -25, 80};
        // Copies all 519 bytes starting at index 0. After this, payloadBytes holds the only
        // reference to the values.
        System.arraycopy(data, 0, payloadBytes, 0, data.length);
    }


    /*
     * Draws the game's screen on a MIDP canvas from tables of glyphs, sprites and animations, and
     * loads the images, sounds and saved records those tables refer to. Text is drawn cell by cell as
     * glyphs built from strokes, and alignment is applied to the whole span before any cell is placed.
     * Glyph codes below -2 put an animated sprite into the text. Sprites are rectangles of cached
     * sheet images shown through a clip; composites are lists of sprites or nested composites;
     * animations step through composite frames using per-slot state words in animStates. Many
     * drawing and storage methods first compare hashString of a stringTable entry minus keyOffset with
     * a stored constant, and do nothing when the two differ.
     */


    /**
     * Prefixes "/" so the path is resolved from the root of the application's resources through
     * the owner class. When startupStage is below 1, no resource is opened and the returned stream
     * wraps null.
     */
    public static DataInputStream openResource(String path) {
        Class ownerClass = M.owner.getClass();
        String fullPath = "/" + path;
        InputStream inputStream;
        if (startupStage >= 1) {
            if (ownerClass != null) {
                inputStream = ownerClass.getResourceAsStream(fullPath);
            } else {
                if (!fullPath.startsWith("/")) {
                    fullPath = "/" + fullPath;
                }
                inputStream = "".getClass().getResourceAsStream(fullPath);
            }
        } else {
            inputStream = null;
        }
        return new DataInputStream(inputStream);
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int length) throws IOException {
        byte[] bytes = new byte[length];
        dataInputStream.readFully(bytes);
        return bytes;
    }

    /**
     * Reads count big-endian shorts; running out of data throws EOFException, because readShort needs
     * two full bytes.
     */
    private static short[] readShorts(DataInputStream dataInputStream, int count) throws IOException {
        short[] values = new short[count];
        int index = 0;
        while (index < count) {
            values[index] = dataInputStream.readShort();
            ++index;
        }
        return values;
    }

    /**
     * Returns minus the size shifted right by the shift for that alignment, which is the amount to
     * move a box left or up. For example, if alignShifts[alignment] is 1, a width of 10 gives -5, which
     * centres the box on the anchor.
     */
    private static int alignShift(int alignment, int size) {
        return -(size >>> alignShifts[alignment]);
    }

    /**
     * Both rectangles are left, top, right, bottom; for example, rect {10,20,50,60} becomes a
     * clip at (10,20) of size 40 by 40. When there is no overlap with activeClip, the clip is left
     * as it was.
     */
    private static void setClipRect(Graphics g, int[] rect) {
        // Only clip when the rectangle overlaps the screen area
        if (min(rect[2], activeClip[2]) > max(rect[0], activeClip[0])
                && min(rect[3], activeClip[3]) > max(rect[1], activeClip[1])) {
            g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        }
    }

    /**
     * Draws one text cell and returns its advance whether or not anything was visible, so callers
     * can keep stepping along the line. Codes -1 and -2 only advance by spaceAdvance; codes below
     * -2 draw an animated sprite in state slot 0 instead of a glyph.
     */
    private static int drawCell(Graphics graphics, int glyph, int x, int y, int anchor, int[] clip, int colorMode) {
        int advance = advanceOf(glyph);
        if (glyph >= 0) {
            if (colorMode == 0) {
                graphics.setColor(16579836);
            } else {
                graphics.setColor(12634988);
            }
            byte height = fontHeight;
            // The low two anchor bits set the horizontal alignment and the remaining bits set the
            // vertical one.
            int left = x + alignShift(anchor & 3, advance);
            int top = y + alignShift(anchor >>> 2, height);
            boolean visible;
            // Skips drawing when the cell box does not overlap clip, which is given as left, top,
            // right, bottom.
            if (!(clip[0] < left + advance && clip[1] < top + height && clip[2] > left && clip[3] > top)) {
                visible = false;
            } else {
                // The clip starts at the later of the left edges and the later of the top edges,
                // and is shortened by the part cut off there; for left 5, clip[0] 8 and advance 6,
                // the clip is x 8 with width 3. It is cut at the right and bottom edges as well.
                int clipX = left <= clip[0] ? clip[0] : left;
                int clipY = top <= clip[1] ? clip[1] : top;
                int clipWidth = advance;
                if (left < clip[0]) {
                    if (advance > clip[0] - left) {
                        clipWidth = advance - (clip[0] - left);
                    } else {
                        clipWidth = 0;
                    }
                }
                int clipHeight = height;
                if (top < clip[1]) {
                    if (height > clip[1] - top) {
                        clipHeight = height - (clip[1] - top);
                    } else {
                        clipHeight = 0;
                    }
                }
                clipWidth = min(clipWidth, clip[2] - clipX);
                clipHeight = min(clipHeight, clip[3] - clipY);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                visible = true;
            }
            if (visible && graphics != null) {
                // Each glyph is a list of horizontal or vertical strokes
                int base = glyphStrokeStarts[glyph];
                // The first byte of a glyph record is the stroke count, and each stroke then takes
                // two bytes. For bytes 0x23 and 0x09, dx is 2, dy is 3, length is 4, and the low
                // bit 1 makes the stroke vertical, so a 1 by 5 rectangle is filled at left + 2,
                // top + 3.
                for (int stroke = 0; stroke < glyphStrokes[base]; stroke++) {
                    int dx = (glyphStrokes[base + (stroke << 1) + 1] & 0xff) >> 4;
                    int dy = glyphStrokes[base + (stroke << 1) + 1] & 0xf;
                    int length = glyphStrokes[base + (stroke << 1) + 2] >> 1;
                    if ((glyphStrokes[base + (stroke << 1) + 2] & 1) == 0) {
                        graphics.fillRect(left + dx, top + dy, length + 1, 1);
                    } else {
                        graphics.fillRect(left + dx, top + dy, 1, length + 1);
                    }
                }
            }
        } else if (glyph < -2) {
            // The sprite's anchor is moved down by fontHeight, so its y is the bottom edge of the
            // text cell.
            drawAnimated(graphics, -glyph, x, y + fontHeight, 0, false, clip);
        }
        return advance;
    }

    private static int advanceOf(int glyph) {
        if (glyph < 0) {
            return spaceAdvance;
        }
        return glyphAdvances[glyph];
    }

    /**
     * Sums the advances of entries start up to end, with -charSpacing between neighbours but not after
     * the last one. Advances 4, 5 and 3 with charSpacing 1 give 10, and an empty range gives 0.
     */
    private static int sumAdvance(short[] text, int start, int end) {
        int total = 0;
        if (start < end) {
            int spacing = 0 - charSpacing;
            for (; start < end; start++) {
                total += advanceOf(text[start]) + spacing;
            }
            return total - spacing;
        }
        return total;
    }

    /**
     * Index -1 draws nothing.
     */
    private static void drawText(Graphics graphics, int textId, int x, int y, int anchor, int[] clip, int colorMode) {
        if (textId != -1) {
            drawSpan(graphics, textGlyphs, textOffsets[textId], textOffsets[textId + 1], x, y, anchor, clip, colorMode);
        }
    }

    private static void drawGlyphs(Graphics graphics, short[] text, int x, int y, int anchor, int[] clip, int colorMode) {
        drawSpan(graphics, text, 0, text.length, x, y, anchor, clip, colorMode);
    }

    /**
     * Aligns the whole span once, using its total width and the font height, then draws each cell
     * with anchor 0. After every cell, x grows by the cell's advance plus -charSpacing, so the
     * spacing matches what sumAdvance measured.
     */
    private static void drawSpan(Graphics graphics, short[] text, int start, int end, int x, int y, int anchor, int[] clip, int colorMode) {
        if ((anchor & 3) != 0) {
            x += alignShift(anchor & 3, sumAdvance(text, start, end));
        }
        if (anchor >>> 2 != 0) {
            y += alignShift(anchor >>> 2, fontHeight);
        }
        while (start < end) {
            x += 0 - charSpacing + drawCell(graphics, text[start], x, y, 0, clip, colorMode);
            ++start;
        }
    }

    /**
     * Returns false when the check value differs. Otherwise, opening without the create flag
     * succeeds only for an existing store, and the store is closed again at once.
     */
    private static boolean recordStoreExists(String name) {
        if (checkValueA != GameCanvas.hashString(stringTable[6]) - keyOffset) {
            return false;
        }
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Overwrites record 1; if that throws, for instance because a new store has no record yet, the
     * data is added instead, and in a fresh store it receives ID 1. Returns false on any failure.
     */
    private static boolean saveRecord(ByteArrayOutputStream byteArrayOutputStream, String name) {
        boolean saved = false;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            try {
                recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            catch (Exception exception) {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            recordStore.closeRecordStore();
            saved = true;
        }
        catch (Exception exception) {
        }
        return saved;
    }

    /**
     * Returns a value from 0 to limit inclusive, or 0 when limit is not positive; with limit 5, the
     * non-negative random int is taken modulo 6. Each call seeds a new Random from
     * timestampIfEnabled after a 1 ms pause.
     */
    private static int randomUpTo(int limit) {
        if (limit <= 0) {
            return 0;
        }
        try {
            Thread.sleep(1L);
        }
        catch (InterruptedException exception) {
        }
        return (new Random(timestampIfEnabled()).nextInt() & Integer.MAX_VALUE) % (limit + 1);
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static int abs(int value) {
        return value > 0 ? value : -value;
    }

    /**
     * Packs the low bit of each byte, eight per output byte, with the first element in bit 0. Ten
     * flags give two bytes, and flag 9 lands in bit 1 of byte 1.
     */
    private static byte[] packBits(byte[] flags) {
        byte[] packed = new byte[(flags.length / 8 + (flags.length % 8 > 0 ? 1 : 0))];
        for (int i = 0; i < flags.length; i++) {
            packed[i / 8] = (byte)(packed[i / 8] | (flags[i] & 1) << i % 8);
        }
        return packed;
    }

    /**
     * Reverses packBits; count gives the flag count because the padding bits in the last byte cannot
     * be told apart from flags.
     */
    private static byte[] unpackBits(byte[] packed, int count) {
        byte[] flags = new byte[count];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (byte)(packed[i / 8] >> i % 8 & 1);
        }
        return flags;
    }

    // Rebuilds a PNG file from the chunk bodies stored in the resource
    private static Image loadImage(String path) {
        // The resource holds four chunks in a fixed order, each read by copyChunk and given its
        // type code here. A fixed header is written first and a fixed empty closing chunk, with
        // its check value, is written last. Any exception yields null.
        Image image = null;
        try {
            DataInputStream dataInputStream = openResource(path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(-1991225785);
            dataOutputStream.writeInt(218765834);
            copyChunk(dataInputStream, dataOutputStream, 1229472850);
            copyChunk(dataInputStream, dataOutputStream, 1347179589);
            copyChunk(dataInputStream, dataOutputStream, 1951551059);
            copyChunk(dataInputStream, dataOutputStream, 1229209940);
            dataInputStream.close();
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(1229278788);
            dataOutputStream.writeInt(-1371381630);
            byte[] byArray = byteArrayOutputStream.toByteArray();
            // Frees memory before the decoder allocates the image.
            System.gc();
            image = Image.createImage(byArray, 0, byArray.length);
        }
        catch (Exception exception) {
        }
        return image;
    }

    /**
     * Reads a short length, then the chunk body plus four trailing bytes, and writes them back as
     * a length word, the given type word and those bytes. A length of -1 marks an absent chunk and
     * writes nothing. When the check value differs, nothing is read or written either.
     */
    private static final void copyChunk(DataInputStream dataInputStream, DataOutputStream dataOutputStream, int type) throws IOException {
        if (checkKey != GameCanvas.hashString(stringTable[19]) - keyOffset) {
            return;
        }
        short length = dataInputStream.readShort();
        if (length == -1) {
            return;
        }
        // Chunk body followed by its CRC
        byte[] body = new byte[length + 4];
        dataInputStream.readFully(body);
        dataOutputStream.writeInt(length);
        dataOutputStream.writeInt(type);
        dataOutputStream.write(body);
    }

    /**
     * Indices 0 and 1 never have an image. Other sheets are loaded on first use from the resource
     * named by the decimal index; a failed load leaves the slot null, so the next call tries
     * again.
     */
    private static Image getCachedImage(int sheet) {
        Image image;
        if (sheet != 0 && sheet != 1) {
            if (imageCache[sheet] == null) {
                imageCache[sheet] = loadImageSafe(String.valueOf(sheet));
            }
            image = imageCache[sheet];
        } else {
            image = null;
        }
        return image;
    }

    private static Image loadImageSafe(String path) {
        System.gc();
        try {
            return loadImage(path);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Clearing the slot makes the next getCachedImage call reload the sheet.
     */
    private static void releaseImage(int sheet) {
        if (imageCache[sheet] != null) {
            imageCache[sheet] = null;
            System.gc();
        }
    }

    private static void releaseImages(int[] sheets) {
        int i = 0;
        while (i < sheets.length) {
            releaseImage(sheets[i]);
            ++i;
        }
    }

    /**
     * Returns 0 instead of the width when the check value differs.
     */
    private static short getSpriteWidth(int sprite) {
        short width;
        if (checkValueB != GameCanvas.hashString(stringTable[7]) - keyOffset) {
            width = 0;
        } else {
            width = spriteWidths[sprite];
        }
        return width;
    }

    /**
     * anchor takes Graphics anchor combinations: HCENTER | VCENTER centres the sprite on the point,
     * HCENTER | TOP centres it horizontally, RIGHT | TOP puts its right edge there, and any other
     * value uses the top-left corner. A
     * null clip limits drawing to the sprite box alone; otherwise the box is intersected with
     * clip.
     */
    private static void drawSprite(Graphics graphics, int sprite, int anchorX, int anchorY, int anchor, int[] clip) {
        if (checkValueA != GameCanvas.hashString(stringTable[6]) - keyOffset) {
            return;
        }
        if (sprite == -1) {
            return;
        }
        int dx = 0;
        int dy = 0;
        switch (anchor) {
            case Graphics.HCENTER | Graphics.VCENTER:
                dx = -spriteWidths[sprite] / 2;
                dy = -spriteHeights[sprite] / 2;
                break;
            case Graphics.HCENTER | Graphics.TOP:
                dx = -spriteWidths[sprite] / 2;
                break;
            case Graphics.RIGHT | Graphics.TOP:
                dx = -spriteWidths[sprite];
                break;
            default:
                break;
        }
        int x = anchorX + dx;
        int y = anchorY + dy;
        if (clip == null) {
            graphics.setClip(x, y, spriteWidths[sprite], spriteHeights[sprite]);
        } else {
            setClipRect(graphics, clip);
            graphics.clipRect(x, y, spriteWidths[sprite], spriteHeights[sprite]);
        }
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            // The whole sheet is drawn shifted back by the sprite's position inside it, so only
            // the sprite's rectangle falls within the clip.
            graphics.drawImage(getCachedImage(spriteSheetIds[sprite]), x - spriteSheetX[sprite], y - spriteSheetY[sprite], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns the left, top, right and bottom of the composite relative to its origin, taken as the
     * union of its part boxes. A nested composite contributes a box of its own size placed at the
     * part position. A composite with no parts gives all zeros.
     */
    private static int[] computeBounds(int composite) {
        int[] bounds = new int[4];
        short end = compositeStarts[composite + 1];
        for (int part = compositeStarts[composite]; part < end; part++) {
            short partSprite = partSprites[part];
            short x = partX[part];
            short y = partY[part];
            int width;
            int height;
            if (partSprite < 0) {
                int[] inner = computeBounds(partSprite & 0x7fff);
                width = inner[2] - inner[0];
                height = inner[3] - inner[1];
            } else {
                width = spriteWidths[partSprite];
                height = spriteHeights[partSprite];
            }
            if (part == compositeStarts[composite]) {
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x + width;
                bounds[3] = y + height;
            } else {
                if (bounds[0] > x) {
                    bounds[0] = x;
                }
                if (bounds[1] > y) {
                    bounds[1] = y;
                }
                if (bounds[2] < x + width) {
                    bounds[2] = x + width;
                }
                if (bounds[3] < y + height) {
                    bounds[3] = y + height;
                }
            }
        }
        return bounds;
    }

    /**
     * Returns early when the check value differs or composite is -1; otherwise draws the composite
     * either unflipped or mirrored about x.
     */
    private static void drawCompositeOrMirror(Graphics graphics, int composite, int x, int y, boolean mirrored, int[] clip) {
        if (checkValueB != GameCanvas.hashString(stringTable[7]) - keyOffset) {
            return;
        }
        if (composite == -1) {
            return;
        }
        if (!mirrored) {
            drawComposite(graphics, composite, x, y, clip);
            return;
        }
        drawCompositeMirrored(graphics, composite, x, y, true, clip);
    }

    /**
     * clip must not be null. The clip is reset to it before every part because clipRect only
     * narrows the previous clip. Nested composites are drawn at the part position, and sprite
     * offsets are read as unsigned bytes from 0 to 255.
     */
    private static void drawComposite(Graphics graphics, int composite, int originX, int originY, int[] clip) {
        short end = compositeStarts[composite + 1];
        for (int part = compositeStarts[composite]; part < end; part++) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            int x = originX + partX[part];
            int y = originY + partY[part];
            short partSprite = partSprites[part];
            if (partSprite < 0) {
                drawComposite(graphics, partSprite & 0x7fff, x, y, clip);
            } else {
                Image image = getCachedImage(spriteSheetIds[partSprite]);
                graphics.clipRect(x, y, spriteWidths[partSprite], spriteHeights[partSprite]);
                if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (spriteSheetX[partSprite] & 0xff), y - (spriteSheetY[partSprite] & 0xff), Graphics.TOP | Graphics.LEFT, spriteTransforms[partSprite]);
                }
            }
        }
    }

    /**
     * Mirrors every part about x originX, so a part at partX p is drawn with its right edge at originX - p.
     * For a 64-wide sheet with offset 10, width 16 and x 100, the clip covers 84 to 99, and the
     * flipped sheet placed at 46 shows its former columns 10 to 25 exactly there.
     */
    private static void drawCompositeMirrored(Graphics graphics, int composite, int originX, int originY, boolean mirrored, int[] clip) {
        short end = compositeStarts[composite + 1];
        for (int part = compositeStarts[composite]; part < end; part++) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            short partSprite = partSprites[part];
            if (partSprite < 0) {
                drawCompositeMirrored(graphics, partSprite & 0xfff, originX - partX[part], originY + partY[part], true, clip);
            } else {
                int width = 0xff & spriteWidths[partSprite];
                int y = originY + partY[part];
                int x = originX - partX[part];
                Image image = getCachedImage(spriteSheetIds[partSprite]);
                graphics.clipRect(x - width, y, width, spriteHeights[partSprite]);
                if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, x - image.getWidth() + (spriteSheetX[partSprite] & 0xff), y - (spriteSheetY[partSprite] & 0xff), Graphics.TOP | Graphics.LEFT, spriteTransforms[partSprite] ^ DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
    }

    /**
     * animation names an animation and slot its state slot; with slot equal to -1, animation is drawn directly as a
     * composite. The frame shown is the state's first frame plus the tick divided by ticks per
     * frame, so ticks per frame must not be zero. For an entry with frame count 3 and 2 ticks per
     * frame, ticks 0 to 5 show frames +0, +0, +1, +1, +2, +2, and after the sixth draw the slot
     * moves to the next state.
     */
    private static void drawAnimated(Graphics graphics, int animation, int x, int y, int slot, boolean mirrored, int[] clip) {
        if (animation < 0) {
            return;
        }
        if (slot == -1) {
            drawCompositeOrMirror(graphics, animation, x, y, mirrored, clip);
            return;
        }
        // State layout: bits 0-2 animation, bits 3-9 tick, bits 10+ mirror override
        int state = animStates[slot] & 7;
        int tick = animStates[slot] >> 3 & 127;
        int mirrorOverride = animStates[slot] >> 10;
        // An override of 1 forces mirroring, any other non-zero value turns it off, and 0 keeps
        // the caller's choice.
        if (mirrorOverride != 0) {
            mirrored = mirrorOverride == 1;
        }
        int ticksPerFrame = animationTable[animationTable[animation] + state * 3] & 15;
        int frameCount = getFrameCount(animation, state);
        drawCompositeOrMirror(graphics, getFirstFrame(animation, state) + tick / ticksPerFrame, x, y, mirrored, clip);
        // The tick advances after drawing, so each call both shows a frame and steps the
        // animation. Moving to the next state also clears the mirror override.
        if (++tick >= frameCount * ticksPerFrame) {
            tick = 0;
            state = animationTable[animationTable[animation] + state * 3 + 2];
            mirrorOverride = 0;
        }
        animStates[slot] = (short)(state | tick << 3 | mirrorOverride << 10);
    }

    private static int getFrameCount(int animation, int state) {
        return animationTable[animationTable[animation] + state * 3] >> 4;
    }

    private static int getFirstFrame(int animation, int state) {
        return animationTable[animationTable[animation] + state * 3 + 1];
    }

    /**
     * Registers the instance, then prepares a realized MIDI player from "<track>.mid" for each of
     * the eight tracks whose musicEnabled flag is 1 and that has no player yet. A failing track is
     * skipped and its slot stays null, so a later construction tries it again. Full-screen mode is
     * set last.
     */
    public GameCanvas() {
        instance = this;
        int n = 0;
        try {
            for (; n < 8; n++) {
                if (SoundManager.loadFlags[n] == 1) {
                    int track = n;
                    if (SoundManager.players[track] == null) {
                        try {
                            SoundManager.players[track] = Manager.createPlayer(openResource(String.valueOf(track) + ".mid"), "audio/midi");
                            SoundManager.players[track].realize();
                            System.gc();
                        }
                        catch (Exception exception) {
                            SoundManager.players[track] = null;
                        }
                    }
                }
            }
        }
        catch (Exception exception) {
        }
        this.setFullScreenMode(true);
    }

    /**
     * Sets deadline to delay units after the value returned by timestampIfEnabled.
     */
    private static void setDeadline(int delay) {
        deadline = timestampIfEnabled() + delay;
    }

    /*
     * Loads tile maps and text from packed resources, wraps text into lines, and draws a scrolling
     * tile map into a wrap-around buffer through the static mapGraphics. Level setup runs loadLevel, then
     * initMap, then loadTileResource, which leaves mapGrid holding cols, rows and a mode byte followed
     * by cell bytes; initMap then derives the map's pixel size, scroll limits and a buffer of bufferCols
     * columns by bufferRows rows. drawTiles fills the whole buffer, updateTileCache redraws only the
     * column or row that scrolls in, and drawTileRange redraws single cells at their wrapped buffer
     * positions. All state is static and shared, so drawing needs initMap to have run and slotColumns and
     * slotRows to be sized for the buffer. Several loaders return early unless a hash of a
     * stringTable entry minus keyOffset equals a stored check value.
     */


    /**
     * Releases one image group that depends on mode and tileSet, then always releases the shared
     * group at the end.
     */
    private static void releaseModeImages(int mode) {
        if (mode == 1) {
            releaseImages(new int[] {
                        2, 3, 32, 33, 34, 35, 36, 37, 38, 39,
                        40, 41, 42, 43, 19
                    });
        } else if (tileSet == 1) {
            releaseImages(new int[] {
                        6, 20, 21, 28
                    });
        } else {
            releaseImages(new int[] {
                        5, 22, 23, 24, 25, 26, 27
                    });
        }
        releaseImages(new int[] {
                    18, 8, 9, 10, 11, 13, 14, 15, 16, 30
                });
    }

    /**
     * The resource starts with a count byte and count int lengths, followed by the entries.
     * Reading index lengths uses index*4 bytes, so skipping (count-index)*4 more plus their sum
     * reaches the entry. For example, with count 3 and index 1 it reads one length L0 and skips 8
     * + L0. Any exception returns null, which makes initMap stop early.
     */
    private static byte[] loadTileResource(String name, byte index, int mode) {
        if (checkValueA != hashString(stringTable[6]) - keyOffset)
            return null;
        try {
            DataInputStream in = openResource(name);
            int skip = 0;
            byte count = in.readByte();
            int i = 0;
            while (i < index) {
                skip += in.readInt();
                i++;
            }
            in.skip((count - index << 2) + skip);
            // Only mode 0 reads a new mode; other modes put the tileSet already held into the
            // header byte.
            if (mode == 0)
                tileSet = (byte) in.readShort();
            short cols = in.readShort();
            short rows = in.readShort();
            byte[] data = insertBytes(new byte[] { (byte) cols, (byte) rows, tileSet }, readBytes(in, cols * rows), 3, 0, 1);
            // Unit records of four shorts are present only when no saved layer exists for
            // currentSection; they are appended to mapUnits.
            if (mode == 0 &&
                    !hasStoredLayer(currentSection)) {
                short unitCount = in.readShort();
                int j = 0;
                while (j < unitCount) {
                    mapUnits = insertShorts(mapUnits, readShorts(in, 4), mapUnits.length, 0, 4);
                    j++;
                }
            }
            in.close();
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Decodes the 21-bit offset, returns null when it is zero, and otherwise copies length bytes
     * from that offset. For example, bytes 5, 1, 0 give 5 | 128 = 133.
     */
    private static byte[] lookupTileData(byte[] table, int index, int length) {
        int offset;
        if ((offset = table[index * 3] | table[index * 3 + 1] << 7 | table[index * 3 + 2] << 14) == 0)
            return null;
        return copyBytesRange(table, offset, 1, length);
    }

    /**
     * True when the entry for index has a nonzero saved-layer offset.
     */
    private static boolean hasStoredLayer(int index) {
        if (checkValueB != hashString(stringTable[7]) - keyOffset)
            return false;
        if ((exploredLayers[index * 3] | exploredLayers[index * 3 + 1] << 7 | exploredLayers[index * 3 + 2] << 14) != 0)
            return true;
        return false;
    }

    /**
     * frames[0] is the frame count, then one unsigned width and height byte pair per frame, then
     * the frame data back to back. The data offset starts after the header and adds w*h for each
     * earlier frame. For example, with count 2 and sizes (2,3) and (4,1), frame 1 starts at 1+4+6
     * = 11 and is 4 bytes long.
     */
    private static byte[] extractByteFrame(byte[] frames, int index, boolean flag) {
        if (frames[0] < index)
            return null;
        byte[] frame = new byte[toUnsignedByte(frames[1 + (index << 1)]) * toUnsignedByte(frames[1 + (index << 1) + 1])];
        int offset = 1 + (frames[0] << 1);
        int i;
        for (i = 0; i < index; i++)
            offset += toUnsignedByte(frames[1 + (i << 1)]) * toUnsignedByte(frames[1 + (i << 1) + 1]);
        System.arraycopy(frames, offset, frame, 0, frame.length);
        return frame;
    }

    /**
     * Works like extractByteFrame, except that slot 0 of the result keeps the frame's width entry
     * and the data follows it; null frames give null.
     */
    private static short[] extractShortFrame(short[] frames, int index, boolean flag) {
        if (frames == null || frames[0] < index)
            return null;
        short[] frame = new short[toUnsignedByte(frames[1 + (index << 1)]) * toUnsignedByte(frames[1 + (index << 1) + 1]) + 1];
        int offset = 1 + (frames[0] << 1);
        int i;
        for (i = 0; i < index; i++)
            offset += toUnsignedByte(frames[1 + (i << 1)]) * toUnsignedByte(frames[1 + (i << 1) + 1]);
        frame[0] = frames[1 + (index << 1)];
        System.arraycopy(frames, offset, frame, 1, frame.length - 1);
        return frame;
    }

    /**
     * lines holds line start offsets plus a final end offset, so there are lines.length-1 lines.
     * visible is the row count minus one. For example, a rect 100 high with fontHeight 12 gives 7;
     * with 4 lines, top = (100-48)/2 = 26, which centres the block. The caller must keep the
     * returned scroll.
     */
    private static short drawScrollingList(Graphics g, short[] text, short[] lines, short scroll, int[] rect, int align, boolean showBar, int style) {
        if (lines == null || text == null)
            return scroll;
        int visible = (rect[3] - rect[1]) / fontHeight - 1;
        int top = (rect[3] - rect[1] - min(visible, lines.length - 1) * fontHeight) / 2;
        if (heldAction == 1) {
            if (scroll > 0)
                scroll--;
            if (scroll < 0)
                scroll = 0;
        } else if (heldAction == 6) {
            // In bonus stages of gameMode 23, scrolling may run past the last line so that the
            // text can scroll out of view; the clamp below is skipped then.
            if (gameMode == 23 && endingVariant > 0 && scroll < visible + lines.length - 2) {
                scroll++;
            } else if (scroll < lines.length - 1 - 1) {
                scroll++;
            }
            if (visible > lines.length) {
                scroll = 0;
                visible = lines.length - 1;
            }
        }
        if ((gameMode != 23 || endingVariant <= 0) && heldAction != 0 && scroll > lines.length - 1 - visible)
            scroll = (short) (lines.length - 1 - visible);
        if (scroll < 0)
            scroll = 0;
        // The track fills the longer side of the scrollBarRect rect. 13 pixels at each end are kept
        // for caps, which is why the margin is 26 and the offset is 13. Values use 7 fractional
        // bits. For example, a track 126 long with total 20, visible 5 and position 3 gives unit
        // 640, thumb length 25 and offset 15.
        if (showBar)
            drawScrollBar(g, lines.length - 1, visible, scroll);
        int line;
        for (line = scroll; line < scroll + visible; line++) {
            if (line + 1 < lines.length)
                if (align == 0) {
                    drawSpan(g, text, lines[line], lines[line + 1], rect[0] + 2, rect[1] + fontHeight * (line - scroll), align, rect, style);
                } else if (align == 2) {
                    drawSpan(g, text, lines[line], lines[line + 1], rect[2] - 3, rect[1] + fontHeight * (line - scroll), align, rect, style);
                } else {
                    drawSpan(g, text, lines[line], lines[line + 1], (rect[2] + rect[0]) / 2, top + rect[1] + fontHeight * (line - scroll), align, rect, style);
                }
        }
        return scroll;
    }

    private static void drawScrollBar(Graphics g, int total, int visible, int position) {
        if (total > visible && scrollBarRect.length > 0) {
            int width = getRectWidth(scrollBarRect, 0), height = getRectHeight(scrollBarRect, 0);
            short margin = 26;
            int unit = (max(width, height) - margin << 7) / total;
            int length = (unit * visible >> 7);
            int offset = (unit * position >> 7);
            int[] rect = scrollBarRect;
            short i = 0;
            int x = rect[0], y = rect[1];
            // Keeps the thumb's far end inside the track.
            if (offset + length > max(width, height) - margin)
                offset = max(width, height) - length - margin;
            // Draws a start cap, then middle pieces one step apart, then an end cap aligned to the
            // thumb's far end.
            short step = getSpriteWidth(690);
            if (width > height) {
                x += offset + 13;
                y += 2;
                drawSprite(g, 689, x, y, 0, activeClip);
                i = 1;
                while (i < (length + step - 1) / step - 1) {
                    drawSprite(g, 690, x + step * i, y, 0, activeClip);
                    i++;
                }
                drawSprite(g, 691, x + length - getSpriteWidth(691), y, 0, null);
            } else {
                x += 2;
                y += offset + 13;
                drawSprite(g, 692, x, y, 0, null);
                i = 1;
                while (i < (length + step - 1) / step - 1) {
                    drawSprite(g, 693, x, y + step * i, 0, activeClip);
                    i++;
                }
                drawSprite(g, 694, x, y + length - spriteHeights[694], 0, null);
            }
        }
    }

    /**
     * Takes the slice of textGlyphs for entry index. It passes start as base so that the
     * returned offsets index textGlyphs directly; -1 gives null.
     */
    private static short[] wrapText(int index, int width) {
        if (index == -1)
            return null;
        short start = textOffsets[index];
        return splitSegments(copyShortRange(textGlyphs, start, 1, textOffsets[index + 1] - start), start, width);
    }

    // Breaks the text into lines no wider than maxWidth and returns the line start offsets,
    // expanding the -3 and -4 markers into inline sequences on the way.
    private static short[] splitSegments(short[] text, int base, int maxWidth) {
        if (checkValueD != hashString(stringTable[14]) - keyOffset)
            return null;
        if (text == null || maxWidth == 0)
            return null;
        short[] breaks = new short[100];
        short start = 0;
        short count = 0;
        short lastBreak = 0;
        short i;
        // -2 forces a line break and -1 marks a point where a line may break. sumAdvance measures
        // the width from start to i, and when that width is over maxWidth the line is cut at the
        // last break point. breaks holds at most 100 entries.
        for (i = 0; i < text.length; i++) {
            if (text[i] == -3) {
                short[] insert = new short[5];
                insert[0] = 1;
                insert[1] = 119;
                insert[2] = 1;
                insert[3] = 119;
                if (insert.length > 0) {
                    textGlyphs = insertShorts(textGlyphs, insert, i + base, 1, 1);
                    text = insertShorts(text, insert, i, 1, 1);
                    // The shared entry table grows along with textGlyphs so that the last
                    // entry still ends at the right place.
                    textOffsets[textOffsets.length - 1] = (short) (textOffsets[textOffsets.length - 1] + insert.length - 1);
                }
                continue;
            }
            if (text[i] == -4) {
                if (heroName.length > 0) {
                    short[] insert = new short[6];
                    byte j = 0;
                    while (j < insert.length) {
                        insert[j] = -1;
                        j++;
                    }
                    // Centres heroName inside six -1 slots before splicing it in.
                    insert = insertShorts(insert, heroName, (insert.length - heroName.length) / 2, 1, heroName.length);
                    textGlyphs = insertShorts(textGlyphs, insert, i + base, 1, 6);
                    text = insertShorts(text, insert, i, 1, 6);
                }
                continue;
            }
            if (text[i] == -2) {
                if (sumAdvance(text, start, i) > maxWidth) {
                    breaks[count++] = start;
                    breaks[count++] = (short) (lastBreak + 1);
                } else {
                    breaks[count++] = start;
                }
                start = (short) (i + 1);
                lastBreak = (short) (i + 1);
                continue;
            }
            if (text[i] == -1) {
                if (sumAdvance(text, start, i) > maxWidth) {
                    breaks[count++] = start;
                    start = (short) (lastBreak + 1);
                }
                lastBreak = i;
                continue;
            }
            if (sumAdvance(text, start, i) > maxWidth) {
                breaks[count++] = start;
                start = lastBreak;
            }
            lastBreak = i;
        }
        if (sumAdvance(text, start, i) > maxWidth) {
            breaks[count++] = start;
            breaks[count++] = (short) (lastBreak + 1);
        } else {
            breaks[count++] = start;
        }
        short[] result = new short[count + 1];
        byte j;
        for (j = 0; j < count; j++)
            result[j] = (short) (breaks[j] + base);
        // The final end offset lets callers find where each line ends by reading the next entry.
        result[result.length - 1] = (short) (text.length + base);
        return result;
    }

    /**
     * Linear search; returns -1 for null or for a missing value.
     */
    private static int indexOf(int value, int[] values) {
        if (values == null)
            return -1;
        int i;
        for (i = 0; i <= values.length - 1; i++) {
            if (value == values[i])
                return i;
        }
        return -1;
    }

    /**
     * Maps a signed byte to 0..255; for example -56 becomes 200.
     */
    private static short toUnsignedByte(int value) {
        return (short) (value + ((value < 0) ? 256 : 0));
    }

    private static void showMessage(int textId, int state) {
        if (checkValue2 != hashString(stringTable[12]) - keyOffset)
            return;
        // A textId of -1 leaves the scene unchanged. Otherwise it sets nextState to 5 and stores
        // state in returnState for later.
        if (textId != -1) {
            messageTextId = textId;
            messagePrebuilt = false;
            nextState = 5;
            returnState = state;
            SoundManager.requestSound(6);
        }
    }

    /**
     * Type 0 loads the map for currentSection and type 4 loads the one for battlefieldIndex. Other types use
     * an image level from stateLayouts and keep the existing tileWidth and tileHeight.
     */
    private static void loadLevel(int type) {
        if (type == 0) {
            initMap(type, currentSection);
            return;
        }
        int level = stateLayouts[type];
        if (type == 4) {
            initMap(type, battlefieldIndex);
            if (type != 4) {
                byte[] grid = mapGrid;
                scrollBarRect = new int[8];
                labelRects = new int[0];
                slotRects = new int[0];
                menuRowRects = new int[0];
                byte row;
                for (row = 0; row < mapRows; row++) {
                    byte col;
                    for (col = 0; col < mapCols; col++) {
                        if (tileClasses[getTileSprite(grid, col, row)] == 1 || tileClasses[getTileSprite(grid, col, row)] == 4 || tileClasses[getTileSprite(grid, col, row)] == 7) {
                            byte endCol = col;
                            byte endRow;
                            for (endRow = row; tileClasses[getTileSprite(grid, endCol, endRow)] != 2; endRow++);
                            while (tileClasses[getTileSprite(grid, endCol, endRow)] != 3)
                                endCol++;
                            if (tileClasses[getTileSprite(grid, col, row)] == 1) {
                                labelRects = insertInts(labelRects, new int[] { col * tileWidth, row * tileHeight, (endCol + 1) * tileWidth, (endRow + 1) * tileHeight }, labelRects.length, 0, 4);
                            } else if (tileClasses[getTileSprite(grid, col, row)] == 7) {
                                slotRects = insertInts(slotRects, new int[] { col * tileWidth, row * tileHeight, (endCol + 1) * tileWidth, (endRow + 1) * tileHeight }, slotRects.length, 0, 4);
                            } else if (tileClasses[getTileSprite(grid, col, row)] == 4) {
                                menuRowRects = insertInts(menuRowRects, new int[] { col * tileWidth, row * tileHeight, (endCol + 1) * tileWidth, (endRow + 1) * tileHeight }, menuRowRects.length, 0, 4);
                            }
                            continue;
                        }
                        if (tileClasses[getTileSprite(grid, col, row)] == 12) {
                            if (scrollBarRect[0] == 0 && scrollBarRect[1] == 0) {
                                scrollBarRect[0] = col * tileWidth;
                                scrollBarRect[1] = row * tileHeight;
                            } else {
                                scrollBarRect[4] = (col + 1) * tileWidth;
                                scrollBarRect[5] = (row + 1) * tileHeight;
                            }
                            continue;
                        }
                        if (tileClasses[getTileSprite(grid, col, row)] == 13)
                            if (scrollBarRect[2] == 0 && scrollBarRect[3] == 0) {
                                scrollBarRect[2] = col * tileWidth;
                                scrollBarRect[3] = row * tileHeight;
                            } else {
                                scrollBarRect[6] = (col + 1) * tileWidth;
                                scrollBarRect[7] = (row + 1) * tileHeight;
                            }
                    }
                }
                return;
            }
        } else {
            // In type 1, menuVariant 1 moves one level on and menuVariant 2 moves two.
            if (type == 1 && menuVariant != 0)
                level += (menuVariant == 2) ? 2 : 1;
            currentLayout = level;
            int[] bounds = computeBounds(level);
            mapCols = (short) ((bounds[2] - bounds[0]) / tileWidth);
            mapRows = (short) ((bounds[3] - bounds[1]) / tileHeight);
            // The map's pixel width and height, limited to the 128-pixel view.
            mapPixelWidth = ((bounds[2] - bounds[0] >= 128) ? 128 : (bounds[2] - bounds[0]));
            mapPixelHeight = ((bounds[3] - bounds[1] >= 128) ? 128 : (bounds[3] - bounds[1]));
            collectRegions(currentLayout, true);
        }
    }

    private static void initMap(int type, int index) {
        // Frees memory before the large map arrays are allocated.
        System.gc();
        if (type == 0) {
            if (mapGrid == null || mapGrid.length < 600) {
                // Each resource holds eight maps, so index 19 loads entry 3 of g2. A grid that
                // already holds 600 or more bytes is kept.
                mapGrid = loadTileResource((new StringBuffer()).append("g").append(index / 8).toString(), (byte) (index % 8), 0);
                if (mapGrid == null)
                    return;
                if (!hasStoredLayer(currentSection)) {
                    // Appends a second layer of cols*rows bytes, all zero when nothing is saved
                    // and taken from exploredLayers otherwise.
                    mapGrid = insertBytes(mapGrid, new byte[mapGrid[0] * mapGrid[1]], mapGrid.length, 0, 1);
                } else {
                    // Clears two bytes in row 7 of the base layer when mapUnits[53] shifted right
                    // by 10 equals currentSection.
                    if (mapUnits[53] >> 10 == currentSection) {
                        mapGrid[3 + 7 * mapGrid[0]] = 0;
                        mapGrid[4 + 7 * mapGrid[0]] = 0;
                    }
                    mapGrid = insertBytes(mapGrid, lookupTileData(exploredLayers, index, mapGrid[0] * mapGrid[1]), mapGrid.length, 0, 1);
                }
            }
            tileSet = mapGrid[2];
        } else {
            mapGrid = loadTileResource("i0", (byte) index, 4);
        }
        if (mapGrid == null)
            return;
        // Tile maps use 16-pixel cells and choose frame data and an image key by mode, releasing
        // the other mode's image.
        if (type == 0 || type == 4) {
            tileWidth = 16;
            tileHeight = 16;
            tileOffsets = extractShortFrame(tileOffsetSets, tileSet, true);
            tileClasses = extractByteFrame(tileClassSets, tileSet, false);
            if (tileSet == 0) {
                releaseImage(6);
                tileImageId = 5;
            } else if (tileSet == 1) {
                releaseImage(5);
                tileImageId = 6;
            } else if (tileSet == 2) {
                tileImageId = 7;
            }
        }
        mapCols = (short) mapGrid[0];
        mapRows = (short) mapGrid[1];
        mapPixelWidth = mapGrid[0] * tileWidth;
        mapPixelHeight = mapGrid[1] * tileHeight;
        // With 16-pixel tiles, bufferCols is 8 + 1 = 9; with offsetY 16, bufferRows is 7 + 1 = 8. Both
        // are capped for small maps.
        maxScrollX = mapPixelWidth - 128;
        maxScrollY = mapPixelHeight - (128 - tileHeight);
        bufferCols = (128 + tileWidth - 1) / tileWidth + 1;
        bufferRows = (128 - offsetY + tileHeight - 1) / tileHeight + 1;
        if (mapCols < bufferCols)
            bufferCols = mapCols;
        if (mapRows < bufferRows)
            bufferRows = mapRows;
    }

    // Redraws the buffer column or row that has scrolled into view; the buffer wraps around.
    private static void updateTileCache() {
        // Each call refreshes no more than one column and one row, so scrollX and scrollY should
        // move by less than a tile between calls.
        int col = scrollX / tileWidth;
        int row = scrollY / tileHeight;
        if (col != firstCachedCol) {
            int index;
            int slot;
            // Moving left steps the head back and fills it with column col. Moving right reuses
            // the old head slot for column col+bufferCols-1 and advances the head. For example, with
            // bufferCols 9 and head 0, moving from column 4 to 5 puts column 13 in slot 0 and makes
            // the head 1.
            if (col < firstCachedCol) {
                if (--cacheHeadCol < 0)
                    cacheHeadCol = bufferCols - 1;
                index = col;
                slot = cacheHeadCol;
            } else {
                slot = cacheHeadCol;
                if (++cacheHeadCol >= bufferCols)
                    cacheHeadCol = 0;
                index = col + bufferCols - 1;
            }
            slotColumns[slot] = index;
            byte i;
            for (i = 0; i < bufferRows; i++)
                drawMapCell(mapGraphics, mapGrid, tileImageId, slot * tileWidth, i * tileHeight, index, slotRows[i], moving ? 2 : 3, fogEnabled);
        }
        if (row != firstCachedRow) {
            int index;
            int slot;
            if (row < firstCachedRow) {
                if (--cacheHeadRow < 0)
                    cacheHeadRow = bufferRows - 1;
                index = row;
                slot = cacheHeadRow;
            } else {
                slot = cacheHeadRow;
                if (++cacheHeadRow >= bufferRows)
                    cacheHeadRow = 0;
                index = row + bufferRows - 1;
            }
            slotRows[slot] = index;
            byte i;
            for (i = 0; i < bufferCols; i++)
                drawMapCell(mapGraphics, mapGrid, tileImageId, i * tileWidth, slot * tileHeight, slotColumns[i], index, moving ? 2 : 3, fogEnabled);
        }
        firstCachedCol = col;
        firstCachedRow = row;
    }

    /**
     * The rect covers the whole buffer. In gameMode 4 it also draws a marker at the bottom centre
     * of each blocked cell and, when showGrid is set, markers on costMap cells that are not -100.
     */
    private static void drawMap() {
        int[] rect = new int[4];
        rect[2] = bufferCols * tileWidth;
        rect[3] = bufferRows * tileHeight;
        drawTiles(rect);
        if (gameMode == 4) {
            int i;
            for (i = 0; i < blockedCells.length / 2; i++) {
                if (blockedCells[i << 1] > 0 || blockedCells[(i << 1) + 1] > 0)
                    drawCompositeOrMirror(mapGraphics, (tileSet != 0) ? 720 : 719, cellScreenX(blockedCells[i << 1], blockedCells[(i << 1) + 1]) + cellWidth / 2, cellScreenY(blockedCells[(i << 1) + 1]) + cellHeight, false, screenClip);
            }
            if (showGrid)
                for (byte col = 0; col < costMap[0]; col++) {
                    for (byte row = 0; row < costMap[1]; row++) {
                        // When there is exactly one blocked pair, column 3 rows 2 to 4 are left
                        // unmarked; the last argument alternates with the row's parity.
                        if ((blockedCells.length != 2 || col != 3 || (row != 2 && row != 3 && row != 4)) &&
                                getCell(costMap, col, row) != -100)
                            drawTileMarker(mapGraphics, col, row, 0, 0, (row % 2 != 0) ? 1 : 0);
                    }
                }
        }
    }

    private static void drawTiles(int[] rect) {
        // Other modes draw the whole currentLayout image in place of tiles.
        if (gameMode != 0 && gameMode != 4) {
            drawCompositeOrMirror(mapGraphics, currentLayout, 0, 0, false, rect);
            return;
        }
        // Realigns the buffer so that slot 0 holds the current top-left cell. slotColumns and
        // slotRows are filled for every slot, but only cells inside rect are drawn, edge tiles
        // included.
        firstCachedCol = scrollX / tileWidth;
        firstCachedRow = scrollY / tileHeight;
        cacheHeadCol = cacheHeadRow = 0;
        byte col;
        for (col = 0; col < bufferCols; col++) {
            slotColumns[col] = firstCachedCol + col;
            for (byte row = 0; row < bufferRows; row++) {
                slotRows[row] = firstCachedRow + row;
                if (col < rect[0] / tileWidth || col > rect[2] / tileWidth || row < rect[1] / tileHeight || row > rect[3] / tileHeight)
                    continue;
                drawMapCell(mapGraphics, mapGrid, tileImageId, col * tileWidth, row * tileHeight, slotColumns[col], slotRows[row], 1, fogEnabled);
            }
        }
    }

    /**
     * cells holds map column and row pairs. Cells outside the buffered window are skipped.
     */
    private static void drawTileRange(int[] cells, int mode) {
        if (mode == 1)
            sortObjectsByRow();
        for (int i = 0; i < cells.length / 2; i++) {
            if (cells[i << 1] >= firstCachedCol + bufferCols || cells[(i << 1) + 1] >= firstCachedRow + bufferRows || cells[i << 1] < firstCachedCol ||
                    cells[(i << 1) + 1] < firstCachedRow)
                continue;
            // The buffer position is the offset from the first visible cell plus the head, modulo
            // the buffer size, times 16. For example, with firstCachedCol 10, cacheHeadCol 3 and bufferCols 9,
            // column 15 goes to (5+3)%9 = 8, which is x 128.
            int x = ((cells[i << 1] - firstCachedCol) + cacheHeadCol) % bufferCols << 4;
            int y = ((cells[(i << 1) + 1] - firstCachedRow) + cacheHeadRow) % bufferRows << 4;
            if (cells[i << 1] < firstCachedCol || cells[i << 1] > firstCachedCol + bufferCols)
                continue;
            drawMapCell(mapGraphics, mapGrid, tileImageId, x, y, cells[i << 1], cells[(i << 1) + 1], mode, fogEnabled);
        }
    }

    /*
     * Helpers for a MIDP Canvas that draws a tile map with fog and unit overlays, collects sprite
     * rectangles from level tables, and edits packed arrays. Grids are byte arrays with a small header
     * holding width at [0] and height at [1], then tile cells, then for maps a per-cell flag layer.
     * The resize and insert helpers always return a new array, so callers reassign the shared static
     * fields such as labelRects, inventoryPairs, composedText and heroStats. Code tables are (code, count) byte
     * pairs in inventoryPairs, and inventoryRows holds each row's start and entry count, which
     * shiftCodeIndex must update after every insert or delete.
     */


    /**
     * Cells start after a two-byte header and are stored row by row; with width 10, (3,2) reads
     * grid[2+3+20] = grid[25].
     */
    private static int getCell(byte[] grid, int x, int y) {
        return grid[2 + x + y * grid[0]];
    }

    /**
     * Explanation:
     * <p>
     * 'grid' is a collection of bytes representing a 2D array 'grid'.
     * This method sets it to value 'value' at position ('x', 'y')
     * and returns the array.
     **/
    private static byte[] setCell(byte[] grid, int x, int y, byte value) {
        grid[2 + x + y * grid[0]] = value;
        return grid;
    }

    /**
     * Tile cells start after a three-byte header; a coordinate at or past mapCols or mapRows is
     * pulled back by one, so x == mapCols reads column mapCols-1.
     */
    private static short getTileSprite(byte[] map, int x, int y) {
        return toUnsignedByte(map[3 + (x - (((x < mapCols) ? 0 : 1))) + (y - (((y < mapRows) ? 0 : 1))) * map[0]]);
    }

    /**
     * Returns an edge code from which neighbours are closed (flag nonzero), or -1 when all four
     * are open or outside the map. The right side is tested first, the left only when the right is
     * open or at the edge, then above, then below. Within each side branch a closed cell below
     * overrides one above because it is assigned later: right and below closed gives 0, right
     * alone gives 6.
     */
    private static int fogEdgeDirection(byte[] map, int x, int y) {
        int direction_dir = -1;

        if (x < map[0] - 1 && !isUnexplored(map, x + 1, y)) {
            direction_dir = 6;
            if (y > 0 && !isUnexplored(map, x, y - 1)) {
                direction_dir = 3;
            }
            if (y < map[1] - 1 && !isUnexplored(map, x, y + 1)) {
                direction_dir = 0;
            }
        } else if (x > 0 && !isUnexplored(map, x - 1, y)) {
            direction_dir = 7;
            if (y > 0 && !isUnexplored(map, x, y - 1)) {
                direction_dir = 5;
            }
            if (y < map[1] - 1 && !isUnexplored(map, x, y + 1)) {
                direction_dir = 2;
            }
        } else if (y > 0 && !isUnexplored(map, x, y - 1)) {
            direction_dir = 4;
        } else if (y < map[1] - 1 && !isUnexplored(map, x, y + 1)) {
            direction_dir = 1;
        }

        return direction_dir;
    }

    /**
     * The flag layer begins after the three header bytes and width*height tiles; on a 4x3 map,
     * (1,2) reads map[3+12+1+8] = map[24]. A zero flag means open.
     */
    private static boolean isUnexplored(byte[] map, int i, int j) {
        if (map[3 + map[0] * map[1] + i + j * map[0]] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Explanation:
     * sets the flag of tile (i, j) in the flag layer of m to 1 and returns m
     **/
    private static byte[] markVisited(byte[] m, int i, int j) {
        // After this, isUnexplored returns false for the cell, so fogEdgeDirection treats it as a
        // closed neighbour.
        m[3 + m[0] * m[1] + i + j * m[0]] = 1;
        return m;
    }

    /**
     * draw game map or fog
     **/
    private static void drawMapCell(Graphics g, byte[] map, short sheet, int screenX, int screenY, int originTx, int originTy, int unitOverlay, boolean fog) {
        // In any mode but 0 the cell is drawn plainly, with no fog edges or unit overlay.
        if (gameMode != 0) {
            drawSprite(g, getTileSprite(map, originTx, originTy), sheet, screenX, screenY);
            return;
        }

        // Clamping keeps fogEdgeDirection and isUnexplored inside the flag layer for the extra row and
        // column that getTileSprite also folds back.
        final int aliasedTx = (originTx < mapCols) ? originTx : mapCols - 1;
        final int aliasedTy = (originTy < mapRows) ? originTy : mapRows - 1;
        final int direction = fogEdgeDirection(map, aliasedTx, aliasedTy);
        // An open cell with no closed neighbour is filled black and nothing more is drawn; the
        // clip limits the fill to the 16x16 cell.
        if (fog && isUnexplored(map, aliasedTx, aliasedTy) && (direction == -1)) {
            g.setClip(screenX, screenY, 16, 16);
            g.setColor(0);
            g.fillRect(screenX, screenY, 16, 16);
            return;
        }
        drawSprite(g, getTileSprite(map, originTx, originTy), sheet, screenX, screenY);

        // Nonzero unitOverlay overlays units on this cell; mode 2 also leaves out the unit at
        // mapTurnOrder[activePlayer].
        if (unitOverlay != 0) {
            for (int i = 0; i < mapDrawOrder.length; i++) {
                final int at = mapDrawOrder[i];
                short iden;
                // units with a negative sprite are skipped
                if ((iden = mapUnits[(at << 2) + 3]) >= 0) {
                    final int btx = getTileX(at);
                    final int bty = getTileY(at);
                    // only units whose sprite can overlap this cell
                    if (originTy >= bty - 5 && originTy <= bty + 1 && originTx >= btx - 2 && originTx <= btx + 4) {
                        final int index = indexOf(at, mapTurnOrder);
                        if (getFrameCount(iden, animStates[index] & 7) == 1 && (unitOverlay != 2 || at != mapTurnOrder[activePlayer])) {
                            // The anchor is the tile offset times 16 plus (8,16); for a unit one
                            // tile right and one below, it lands at (screenX+24, screenY+32). The
                            // passed rectangle is this cell's bounds.
                            drawAnimated(g, iden, screenX + (btx - originTx << 4) + 8, screenY + (bty - originTy << 4) + 16, index, false, new int[]{screenX, screenY, screenX + 16, screenY + 16});
                        }
                    }
                }
            }

        }
        // Because of the earlier return, direction is never -1 here when fog holds, so
        // the frame number stays at 597 or above.
        if (fog && isUnexplored(map, aliasedTx, aliasedTy)) {
            drawSprite(g, 597 + direction, screenX, screenY, Graphics.TOP | Graphics.LEFT, null);
        }

    }

    private static void drawSprite(Graphics g, short tile, short sheet, int x, int y) {
        // The image is clipped to one tile and shifted by two offsets from tileOffsets: x at 1+tile
        // and y at 1+tileOffsets[0]+tile, so tileOffsets[0] is the length of the x list.
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(getCachedImage(sheet), x - tileOffsets[1 + tile], y - tileOffsets[1 + (tileOffsets[0] + tile)], 0);
    }

    /**
     * Walks entries compositeStarts[ind] up to compositeStarts[ind+1]-1 of the parallel arrays partSprites,
     * partX and partY. A negative entry with its top bit cleared gives a code. Codes in the
     * four lists add a bounding rect to one of four arrays. Any other code recurses as a nested
     * group with initMode false, so the arrays are reset and sorted only once, at the top level.
     */
    private static void collectRegions(int ind, boolean initMode) {

        final int[] ARMY_COIN_ARRAY = {635, 636, 637, 639, 640, 655, 657, 659, 660, 665, 667};
        final int[] BOX_COIN_ARRAY = {649, 650, 651, 652, 653};
        final int[] LAKE_COIN_ARRAY = {634, 658, 638};
        final int[] STARTGATE_COIN_ARRAY = {662, 663};

        if (initMode) {
            scrollBarRect = new int[0];
            labelRects = new int[0];
            slotRects = new int[0];

            menuRowRects = new int[0];
        }

        final short len = compositeStarts[ind + 1];
        for (int i = compositeStarts[ind]; i < len; i++) {
            short cellType;
            short nextType;
            // Two consecutive 687 entries form one rect from the first position to the second
            // position plus the extents spriteWidths and spriteHeights hold for that type; the length
            // check keeps i+1 in range.
            if ((cellType = partSprites[i]) == 687 && i < partSprites.length - 1 && (nextType = partSprites[i + 1]) == 687) {
                labelRects = insertInts(labelRects, new int[]{partX[i], partY[i], partX[i + 1] + spriteWidths[nextType], partY[i + 1] + spriteHeights[nextType]}, labelRects.length, 0, 4);
            }
            if (cellType < 0) {
                final int code = cellType & 0x7fff;
                if (indexOf(code, ARMY_COIN_ARRAY) != -1) {
                    labelRects = addRect(labelRects, code, partX[i], partY[i]);
                } else if (indexOf(code, BOX_COIN_ARRAY) != -1) {
                    scrollBarRect = addRect(scrollBarRect, code, partX[i], partY[i]);
                } else if (indexOf(code, LAKE_COIN_ARRAY) != -1) {
                    menuRowRects = addRect(menuRowRects, code, partX[i], partY[i]);
                } else if (indexOf(code, STARTGATE_COIN_ARRAY) != -1) {
                    slotRects = addRect(slotRects, code, partX[i], partY[i]);
                } else {
                    collectRegions(code, false);
                }
            }
        }

        // scrollBarRect is left in insertion order; the other three are sorted with field 1 as key
        // and 4 ints per record.
        if (initMode) {
            if (labelRects.length > 0) {
                labelRects = sortRectsByY(labelRects, 1, 4);
            }
            if (menuRowRects.length > 0) {
                menuRowRects = sortRectsByY(menuRowRects, 1, 4);
            }
            if (slotRects.length > 0) {
                slotRects = sortRectsByY(slotRects, 1, 4);
            }
        }

    }

    /**
     * appends the bounds of sprite key placed at (spriteX, spriteY) to rects
     **/
    private static int[] addRect(int[] rects, int key, int spriteX, int spriteY) {
        // Bounds (2,3,10,12) placed at (100,50) give the record {102, 53, 108, 59}.
        final int[] cb_bounds = computeBounds(key);
        return insertInts(rects, new int[]{spriteX + cb_bounds[0], spriteY + cb_bounds[1], spriteX + cb_bounds[2] - cb_bounds[0], spriteY + cb_bounds[3] - cb_bounds[1]}, rects.length, 0, 4);
    }

    /**
     * resizes byte array
     **/
    private static byte[] resizeByteArray(byte[] array, int newLength) {
        // A negative length returns the same array; otherwise min(old, new) elements are copied,
        // so shrinking drops the tail and growing pads with zeros.
        if (newLength < 0) {
            return array;
        }

        byte[] newArray = new byte[newLength];
        System.arraycopy(array, 0, newArray, 0, (array.length <= newLength) ? array.length : newLength);
        return newArray;
    }

    /**
     * resizes short array
     **/
    private static short[] resizeShortArray(short[] array, int newLength) {
        if (checkF != hashString(stringTable[17]) - keyOffset) {
            return null;
        }
        if (newLength < 0) {
            return array;
        }

        short[] newArray = new short[newLength];
        System.arraycopy(array, 0, newArray, 0, (array.length <= newLength) ? array.length : newLength);
        return newArray;
    }

    /**
     * resizes int array
     **/
    private static int[] resizeIntArray(int[] array, int newLength) {
        // Same rule as resizeByteArray: negative length returns the input, otherwise copy the
        // shorter prefix.
        if (newLength < 0) {
            return array;
        }

        int[] newArray = new int[newLength];
        System.arraycopy(array, 0, newArray, 0, (array.length <= newLength) ? array.length : newLength);
        return newArray;
    }

    private static byte[] copyBytesRange(byte[] array, int offset, int byteLength, int bitLength) {
        // Copies bitLength*byteLength bytes from offset; the source must hold that many or
        // arraycopy throws.
        byte[] newArray = new byte[bitLength * byteLength];
        System.arraycopy(array, offset, newArray, 0, newArray.length);
        return newArray;
    }

    private static short[] copyShortRange(short[] array, int offset, int shortLength, int bitLength) {
        // Copies bitLength shorts starting at offset.
        short[] newArray = new short[bitLength];
        System.arraycopy(array, offset, newArray, 0, newArray.length);
        return newArray;
    }

    private static int[] copyIntRange(int[] array, int offset, int byteLength, int intLength) {
        // Always copies exactly four ints from offset, one rect record.
        int[] newArray = new int[4];
        System.arraycopy(array, offset, newArray, 0, newArray.length);
        return newArray;
    }

    // Replaces overwrite units of bytesPerUnit entries at insertionPoint with insertArray
    private static byte[] insertBytes(byte[] baseArray, byte[] insertArray, int insertionPoint, int overwrite, int bytesPerUnit) {
        // With a 10-byte base, a 2-byte insert at 4 overwriting one 2-byte unit keeps length 10:
        // the new bytes go to 4..5 and the old tail from 6 follows. An empty insertArray deletes,
        // overwrite 0 purely inserts.
        int length = insertArray.length;
        byte[] workingArray = resizeByteArray(baseArray, baseArray.length - bytesPerUnit * overwrite + length);
        System.arraycopy(insertArray, 0, workingArray, insertionPoint, length);
        System.arraycopy(baseArray, insertionPoint + overwrite * bytesPerUnit, workingArray, insertionPoint + length, baseArray.length - (insertionPoint + overwrite * bytesPerUnit));
        return workingArray;
    }

    // Replaces overwrite units of bytesPerUnit entries at insertionPoint with insertArray
    private static short[] insertShorts(short[] baseArray, short[] insertArray, int insertionPoint, int overwrite, int bytesPerUnit) {
        int length = insertArray.length;
        short[] workingArray = resizeShortArray(baseArray, baseArray.length - bytesPerUnit * overwrite + length);
        System.arraycopy(insertArray, 0, workingArray, insertionPoint, length);
        System.arraycopy(baseArray, insertionPoint + overwrite * bytesPerUnit, workingArray, insertionPoint + length, baseArray.length - (insertionPoint + overwrite * bytesPerUnit));
        return workingArray;
    }

    // Replaces overwrite units of bytesPerUnit entries at insertionPoint with insertArray
    private static int[] insertInts(int[] baseArray, int[] insertArray, int insertionPoint, int overwrite, int bytesPerUnit) {
        int length = insertArray.length;
        int[] workingArray = resizeIntArray(baseArray, baseArray.length - bytesPerUnit * overwrite + length);
        System.arraycopy(insertArray, 0, workingArray, insertionPoint, length);
        System.arraycopy(baseArray, insertionPoint + overwrite * bytesPerUnit, workingArray, insertionPoint + length, baseArray.length - (insertionPoint + overwrite * bytesPerUnit));
        return workingArray;
    }

    /**
     * NOTE: Codes have a maximum of 125 uses.
     * Adds the (code, uses) pairs of arr to the code table row selected by key.
     *
     * @param arr the input array of codes [code0, uses0, code1, uses1, ...]
     * @param key the code table row; 3 selects row 18
     * @return true if the code table changed
     **/
    private static boolean updateCodeTable(int ind, byte[] arr, int key) {
        // For each pair the row is scanned for the same code with count below 125; the first match
        // gets the count added. If none matched, a new pair is appended at the row's end, but row
        // 0 only while it has fewer than 6 entries. Note c reflects only the last pair.
        int a = 0;
        int c = 0;
        boolean changed = false;
        if (arr.length <= 0) {
            return changed;
        }

        if (key == 3) {
            key = 18;
        }

        while (a < arr.length / 2) {
            c = 0;
            // The row start and count sit at inventoryRows[2*key] and [2*key+1]; the shift
            // binds after the addition.
            final byte start = inventoryRows[0 + key << 1];
            final byte limit = inventoryRows[(0 + key << 1) + 1];
            for (int i = 0; i < limit; i++) {
                if (inventoryPairs[start + (i << 1)] != arr[a << 1] || inventoryPairs[start + (i << 1) + 1] >= 125) {
                    continue;
                } // skip other codes and full ones
                else {
                    // A count of 120 plus 10 is stored as 125.
                    inventoryPairs[start + (i << 1) + 1] = (byte) min(inventoryPairs[start + (i << 1) + 1] + arr[(a << 1) + 1], 125);
                    c = 1;
                    changed = true;
                    break;
                }
            }
            if (c == 0 && (key != 0 || getRowCount(0) < 6)) {
                inventoryPairs = insertBytes(inventoryPairs, new byte[]{arr[a << 1], (byte) min(125, arr[(a << 1) + 1])}, start + (limit << 1), 0, 2);
                // Later rows' starts must move because the pair was inserted inside inventoryPairs.
                shiftCodeIndex(0 + key, 1, 2);
                changed = true;
            }
            a++;
        }

        // When row 1 changed, or row 18 changed and the last pair was new, composedText is rebuilt. It
        // starts from the textGlyphs segment between textOffsets[459] and [460]. Each pair
        // then appends a -2-bracketed marker and the segment that codeInfoTable selects for its
        // code. Finally it is split into textLines and the next state is set.
        if ((key == 1 || (key == 18 && c == 0)) && changed) {
            if (arr != null) {
                composedText = copyShortRange(textGlyphs, textOffsets[459], 1, textOffsets[460] - textOffsets[459]);
                for (int i = 0; i < arr.length / 2; i++) {
                    // With 0 entries per unit nothing is overwritten, so this appends at the end.
                    composedText = insertShorts(composedText, new short[]{-2, (byte) -codeInfoTable[arr[i << 1] << 2], -2}, composedText.length, 1, 0);
                    final short s = toUnsignedByte(codeInfoTable[(arr[i << 1] << 2) + 1]);
                    composedText = insertShorts(composedText, copyShortRange(textGlyphs, textOffsets[s], 1, textOffsets[s + 1] - textOffsets[s]), composedText.length, 1, 0);
                }
                textLines = splitSegments(composedText, 0, 68);
                messagePrebuilt = true;
                nextState = 5;
                returnState = 0;
                SoundManager.requestSound(6);
            } else {
                showMessage(459, 0);
            }
        }
        return changed;
    }

    private static int findCodeIndex(int key, int mode) {
        if (intStateDF != hashString(stringTable[0]) - keyOffset) {
            return 0;
        }
        // Returns the absolute inventoryPairs index of the first pair in row mode whose code is key and
        // whose count is exactly 1, else -1.
        for (int a = 0; a < getRowCount(0 + mode); a++) {
            int index = (a << 1) + getRowStart(0 + mode);
            if (inventoryPairs[index] == key && inventoryPairs[index + 1] == 1) {
                return index;
            }
        }
        return -1;
    }

    private static void removeCode(int key, int mode) {
        int i;
        if ((i = findCodeIndex(key, mode)) != -1) {
            deleteCode(0 + mode, i);
            if (mode == 2) {
                // Row 2 has a 10-short record per entry in heroStats; removing entry (i -
                // start)/2 keeps both tables aligned.
                heroStats = insertShorts(heroStats, new short[]{}, (i - getRowStart(0 + mode)) / 2 * 10, 1, 10);
            }
        }
    }

    /**
     * deletes the index from the codes array and shifts all of them
     **/
    private static void deleteCode(int ind, int index) {
        // An empty insert over one 2-byte unit removes the pair, then the row's count and later
        // starts are adjusted.
        inventoryPairs = insertBytes(inventoryPairs, new byte[]{}, index, 1, 2);
        shiftCodeIndex(ind, -1, 2);
    }

    /**
     * shifts starting indices past param
     **/
    private static void shiftCodeIndex(int row, int delta, int size) {
        // Rows after row have their start moved by one pair (2*delta bytes); row's own entry count
        // changes by delta.
        for (int i = 0; i < inventoryRows.length / 2; i++) {
            if (i > row) {
                inventoryRows[i << 1] += (delta << 1);
            }
        }
        inventoryRows[(row << 1) + 1] += (delta);
    }

    private static int getRectBottom(int[] rects, int ind) {
        if (checkValueB != hashString(stringTable[7]) - keyOffset) {
            return 0;
        }
        return rects[(ind << 2) + 3];
    }

    private static int getRectWidth(int[] rects, int ind) {
        // Both ends are inclusive: x from 3 to 7 gives width 5.
        return rects[(ind << 2) + 2] - rects[ind << 2] + 1;
    }

    private static int getRectHeight(int[] rects, int ind) {
        return rects[(ind << 2) + 3] - rects[(ind << 2) + 1] + 1;
    }

    /**
     * returns true if moved false otherwise
     **/
    private static boolean moveSelection(int numRects, int[] rects) {
        // heldAction 1 steps back and 6 steps forward, wrapping: with 4 rects, back from 0 gives 3.
        // heldAction is always cleared. The cursor then goes to the selected rect's field 2 and its
        // bottom.
        boolean notice = false;
        if (heldAction == 1) {
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = numRects - 1;
            }
            notice = true;
        } else if (heldAction == 6) {
            if (menuCursor < numRects - 1) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }
            notice = true;
        }
        heldAction = 0;
        if (rects != null) {
            cursorX = rects[(menuCursor << 2) + 2];
            cursorY = getRectBottom(rects, menuCursor);
        }
        return notice;
    }

    /**
     * checks to see if x, y is in the grid
     **/
    private static boolean inBounds(byte[] grid, int x, int y) {
        if (x <= grid[0] - 1 && x >= 0 && y <= grid[1] - 1 && y >= 0) {
            return true;
        }
        return false;
    }

    /**
     * checks to see the value at x, y and if the value exceeds some number lowest it changes it
     **/
    private static byte spreadValue(byte[] grid, int x, int y, int lowest, byte returnVal) {
        // One flood-fill step. A cell above lowest becomes lowest+1 and 1 is returned, e.g. lowest
        // 3 turns 7 into 4. A cell holding 99 is kept and 2 is returned. In state 4 a zero cell
        // becomes -(lowest+1) when findUnitAt gives under 100. Otherwise returnVal passes through
        // unchanged.
        if (inBounds(grid, x, y)) {
            if (getCell(grid, x, y) > lowest) {
                if (getCell(grid, x, y) == 99) {
                    returnVal = 2;
                } else {
                    setCell(grid, x, y, (byte) (lowest + 1));
                    returnVal = 1;
                }
            } else if (getCell(grid, x, y) == 0 && (gameMode == 4 || nextState == 4)) {
                if (findUnitAt(activePlayer, x, y) < 100) {
                    setCell(grid, x, y, (byte) -(lowest + 1));
                }
            }
        }
        return returnVal;
    }


    /*
     * Renders every screen of the game onto a 128 x 128 canvas by switching on gameMode, with all
     * state held in static fields that the update logic and these drawing paths share. Each screen
     * draws its static layer only while needsRedraw is set and then clears it, so most frames repaint
     * just cursors, scrolling text and animations. Off-screen work goes through mapGraphics and reaches
     * the display through screenGraphics, usually via mapImage or blitMapImage. The map screen (mode 0)
     * also advances the turn: it expands redrawCells requests, slides the moving unit along pathBuffer,
     * and on a later frame charges upkeep in gold.
     */


    /**
     * Paints one frame for the current gameMode. Modes at or above 0 first refresh through
     * blitMapImage when a redraw is pending. Cases that break instead of return end the method just
     * the same, since no code follows the switch.
     */
    private static void paintScene() {
        if (gameMode >= 0 && needsRedraw) {
            blitMapImage();
        }
        switch (gameMode) {
            case -2: {
                // The backdrop fill happens only when logoBackdrop is not negative; otherwise the
                // image is drawn over what is already there.
                if (logoBackdrop >= 0) {
                    screenGraphics.setColor(2434341);
                    screenGraphics.fillRect(0, 0, 128, 128);
                }
                // Centres logoImage on the 128-pixel screen; for example, a 40 x 30 image gets
                // its left edge at 64 - 20 = 44 and its top at 64 - 15 = 49.
                screenGraphics.drawImage(logoImage, 64 - logoImage.getWidth() / 2, 64 - logoImage.getHeight() / 2, 0);
                return;
            }
            case -1:
                if (needsRedraw) {
                    // the box is drawn only when the stored check value matches
                    if (checkValue2 == hashString(stringTable[12]) - keyOffset) {
                        setClipRect(screenGraphics, activeClip);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(10, 30, 108, 88);
                        screenGraphics.setColor(-1);
                        screenGraphics.drawRect(10, 30, 108, 88);
                        drawText(screenGraphics, 461, 64, 64, 5, screenClip, 0);
                    }
                    // Cleared whether or not the box was drawn, so the comparison runs once per
                    // redraw request rather than every frame.
                    needsRedraw = false;
                    return;
                }
                break;
            case 0: {
                Graphics g = screenGraphics;
                // Requests the end of player 0's action once getMovesPerTurn(0) no longer exceeds
                // stepsTaken and no end is already pending; the request is acted on further down
                // and on the next frame.
                if (needsRedraw && activePlayer == 0 && getMovesPerTurn(activePlayer) - stepsTaken <= 0 && turnEndPhase == 0) {
                    turnEndPhase = 1;
                }
                if (!overviewActive) {
                    if (redrawCells != null) {
                        int mode = 1;
                        int count = 0;
                        // a three-element request expands to the tiles around the given point
                        if (redrawCells.length == 3) {
                            int centerX = redrawCells[0];
                            int centerY = redrawCells[1];
                            mode = redrawCells[2];
                            // 40 ints hold up to 20 pairs, more than the at most 3 x 5 = 15 points
                            // the loops can add.
                            redrawCells = new int[40];
                            for (int x = centerX - 1; x <= centerX + 1; x++) {
                                // Columns run from centerX - 1 to centerX + 1 without clamping,
                                // while rows run from three above to one below, clamped to
                                // 0..height - 1. For example, centre (5, 2) gives rows 0..3, so 12
                                // pairs, and the array is trimmed to 24 ints.
                                for (int y = max(0, centerY - 3); y <= min(mapGrid[1] - 1, centerY + 1); y++) {
                                    redrawCells[count << 1] = x;
                                    redrawCells[(count << 1) + 1] = y;
                                    count++;
                                }
                            }
                            redrawCells = resizeIntArray(redrawCells, count << 1);
                        }
                        drawTileRange(redrawCells, mode);
                        redrawCells = null;
                    }
                    // The map and path are repainted while the overview flag, a move or moveLocked is
                    // active.
                    if (refreshView || moving || moveLocked) {
                        blitMapImage();
                        drawPath(g);
                    }
                    // Visits every active unit; a unit whose sprite entry is negative is skipped.
                    for (short slot = 0; slot <= mapDrawOrder.length - 1; slot++) {
                        int unit = mapDrawOrder[slot];
                        short sprite;
                        if ((sprite = mapUnits[(unit << 2) + 3]) >= 0) {
                            // Frame count of the unit's sprite for the low three bits of its
                            // animStates entry, found through the unit's position in mapTurnOrder.
                            int frames = getFrameCount(sprite, animStates[indexOf(unit, mapTurnOrder)] & 7);
                            // The anchor is the tile's horizontal centre and bottom edge in screen
                            // pixels. For example, tileWidth 16, column 3, scrollX 20 and offsetX
                            // 0 give -20 + 8 + 48 = 36.
                            int screenX = -scrollX + tileWidth / 2 + getTileX(unit) * tileWidth + offsetX;
                            int screenY = -scrollY + tileHeight + getTileY(unit) * tileHeight + offsetY;
                            // Only a moving scene or an animated sprite is redrawn here;
                            // single-frame units are left as the map layers drew them.
                            if (moving || frames > 1) {
                                // The unit now acting is drawn at the pixel position moverPixelX,
                                // moverPixelY rather than at its tile, so it moves smoothly between
                                // tiles.
                                if (unit == mapTurnOrder[activePlayer]) {
                                    if (moving) {
                                        boolean mirrored = false;
                                        // For players other than 0, the sprite is mirrored when
                                        // the next path x (entry pathIndex + 2, or pathIndex near
                                        // the end) times 16 lies left of moverPixelX. When the x
                                        // values are equal it stays unmirrored, and player 0's
                                        // unit is never mirrored.
                                        if (activePlayer != 0) {
                                            if (pathIndex + 2 < pathBuffer.length) {
                                                if (moverPixelX > pathBuffer[pathIndex + 2] << 4) {
                                                    mirrored = true;
                                                } else if (moverPixelX < pathBuffer[pathIndex + 2] << 4) {
                                                    mirrored = false;
                                                }
                                            } else if (pathIndex < pathBuffer.length) {
                                                if (moverPixelX > pathBuffer[pathIndex] << 4) {
                                                    mirrored = true;
                                                } else if (moverPixelX < pathBuffer[pathIndex] << 4) {
                                                    mirrored = false;
                                                }
                                            }
                                        }
                                        drawAnimated(g, sprite, -scrollX + tileWidth / 2 + moverPixelX + offsetX,
                                                -scrollY + tileHeight + moverPixelY + offsetY, activePlayer, mirrored, activeClip);
                                    }
                                } else if (frames > 1 && screenX > -2 * tileWidth && screenY > -2 * tileHeight
                                        && screenX < 256 && screenY < 128 + 3 * tileHeight
                                        || moverPixelY < getTileY(unit) * tileHeight && moverPixelY > (getTileY(unit) - 3) * tileHeight
                                        && moverPixelX < (getTileX(unit) + 2) * tileWidth
                                        && moverPixelX > (getTileX(unit) - 2) * tileWidth) {
                                    // computeBounds gives the frame's extent around the anchor as
                                    // left, top, right, bottom. It is turned here into the range
                                    // of tiles it overlaps, clamped to the map.
                                    int[] bounds = computeBounds(getFirstFrame(sprite, 0));
                                    // cover starts as an inverted box, so the first qualifying
                                    // tile sets all four edges. If cover[0] is still 100
                                    // afterwards, no tile qualified and nothing is drawn.
                                    int[] cover = {100, 150, -100, -150};
                                    int minCol = max(0, (bounds[0] + tileWidth / 2 + getTileX(unit) * tileWidth) / tileWidth);
                                    int maxCol = min(mapGrid[0] - 1, (bounds[2] + tileWidth / 2 + getTileX(unit) * tileWidth) / tileWidth);
                                    int minRow = max(0, (bounds[1] + tileHeight + getTileY(unit) * tileHeight) / tileHeight);
                                    int maxRow = min(mapGrid[1] - 1, (bounds[3] + tileHeight + getTileY(unit) * tileHeight) / tileHeight);
                                    for (int col = minCol; col <= maxCol; col++) {
                                        for (int row = minRow; row <= maxRow; row++) {
                                            // A tile counts toward the cover when it is not open,
                                            // or in every case when fogEnabled is off.
                                            if (!isUnexplored(mapGrid, col, row) || !fogEnabled) {
                                                if (cover[0] > col) {
                                                    cover[0] = col;
                                                }
                                                if (cover[1] > row) {
                                                    cover[1] = row;
                                                }
                                                if (cover[2] < col + 1) {
                                                    cover[2] = col + 1;
                                                }
                                                if (cover[3] < row + 1) {
                                                    cover[3] = row + 1;
                                                }
                                            }
                                        }
                                    }
                                    if (cover[0] < 100) {
                                        // The cover in tiles is converted to screen pixels and
                                        // intersected with activeClip, so the unit is drawn only
                                        // inside both.
                                        int[] area = {-scrollX + cover[0] * tileWidth + offsetX, -scrollY + cover[1] * tileHeight + offsetY,
                                                -scrollX + cover[2] * tileWidth + offsetX, -scrollY + cover[3] * tileHeight + offsetY};
                                        int unitOrder = indexOf(unit, mapTurnOrder);
                                        int[] limits = activeClip;
                                        drawAnimated(g, sprite, screenX, screenY, unitOrder, false,
                                                new int[]{max(limits[0], area[0]), max(limits[1], area[1]), min(limits[2], area[2]),
                                                min(limits[3], area[3])});
                                    }
                                }
                            }
                        }
                    }
                    // The map cursor is drawn only on player 0's turn with no pending state
                    // change, no pending turn end and nothing moving.
                    if (activePlayer == 0 && nextState == -100 && turnEndPhase == 0 && !moving && !moveLocked) {
                        try {
                            Graphics cursorGraphics = screenGraphics;
                            // Cursor tile in map coordinates: the on-screen cell plus the whole
                            // tiles scrolled off the top and left.
                            int col = mapCursorCol + scrollX / tileWidth;
                            int row = mapCursorRow + scrollY / tileHeight;
                            // Cursor type from the tile's class in tileClasses: 4 or more gives 1,
                            // 2 or 3 gives 3, otherwise 0, and an open tile with fogEnabled set also
                            // gives 1. Type 0 is anchored at the tile centre and the others at its
                            // corner.
                            int cursorType = 0;
                            if (tileClasses[getTileSprite(mapGrid, col, row)] >= 4) {
                                cursorType = 1;
                            } else if (tileClasses[getTileSprite(mapGrid, col, row)] >= 2) {
                                cursorType = 3;
                            }
                            if (isUnexplored(mapGrid, col, row) && fogEnabled) {
                                cursorType = 1;
                            }
                            drawSprite(cursorGraphics, 589 + cursorType, mapCursorCol * tileWidth + (cursorType != 0 ? 0 : tileWidth / 2) + offsetX,
                                    mapCursorRow * tileHeight + (cursorType != 0 ? 0 : tileHeight / 2) + offsetY, Graphics.TOP | Graphics.LEFT, activeClip);
                        } catch (Exception ignored) {
                            // a cursor outside the map is not drawn
                        }
                    }
                    // Handles a turn end set to phase 2 on an earlier frame. Phase 2 is assigned
                    // in the block further down, after this check, so it is acted on one frame
                    // later.
                    if (turnEndPhase == 2) {
                        turnEndPhase = 0;
                        dayCount++;
                        stepsTaken = 0;
                        advanceActive();
                        // The first and seventh completed turns set fixed pendingEvent values.
                        if (dayCount == 1) {
                            pendingEvent = 12;
                        } else if (dayCount == 7) {
                            pendingEvent = 27;
                        }
                        // Upkeep: each roster slot with a positive count costs health times (id +
                        // 1). For example, health 3 and id 2 cost 9, taking gold from 20 to 11.
                        for (int unit = 0; unit < getRowCount(2); unit++) {
                            int cost;
                            if ((cost = getHeroWage(unit) * (getHeroLevel(unit) + 1)) > 0 && inventoryPairs[getRowStart(2) + (unit << 1) + 1] > 0) {
                                // A slot that cannot be paid is marked -1. The loop then stops, so
                                // slots after it are not charged this turn.
                                if (cost > gold) {
                                    inventoryPairs[getRowStart(2) + (unit << 1) + 1] = -1;
                                    int allGone = 1;
                                    for (int other = 0; other < getRowCount(2); other++) {
                                        if (inventoryPairs[getRowStart(2) + (other << 1) + 1] > 0) {
                                            allGone = 0;
                                        }
                                    }
                                    // When no slot has a positive count left, pendingEvent is cleared
                                    // and the game switches to state 24. The text shown there is
                                    // cut from textGlyphs between textOffsets[463] and
                                    // textOffsets[464].
                                    if (allGone != 0) {
                                        pendingEvent = -1;
                                        exitSection = -100;
                                        textLines = splitSegments(copyShortRange(textGlyphs, textOffsets[463], 1, textOffsets[464] - textOffsets[463]), textOffsets[463], 88);
                                        menuVariant = (byte) (recordStoreExists("G") ? 1 : 0);
                                        nextState = 24;
                                        returnState = 1;
                                        break;
                                    }
                                    // Otherwise showMessage(476, 0) is called and upkeep ends for
                                    // this turn.
                                    showMessage(476, 0);
                                    break;
                                }
                                gold -= cost;
                            }
                        }
                        // Runs every seventh turn while pendingEvent is -1; afterwards progressFlags[6]
                        // equal to 1 replaces pendingEvent with 222.
                        if (pendingEvent == -1 && dayCount % 7 == 0) {
                            for (int unit = 0; unit < mapUnits.length / 4; unit++) {
                                if (mapUnits[(unit << 2) + 2] >> 5 == 63 || mapUnits[(unit << 2) + 2] >> 5 == 62) {
                                    setObjectGrowth(unit, getObjectGrowth(unit) + 1);
                                }
                            }
                            if (progressFlags[6] == 1) {
                                pendingEvent = 222;
                            }
                        }
                        // eventStartDay records a turn number. More than seven turns later, if
                        // findCodeIndex(29, 2) finds nothing, pendingEvent becomes 203, and only
                        // once, because eventStartDay is set to -1.
                        if (eventStartDay > 0 && dayCount - eventStartDay > 7 && findCodeIndex(29, 2) == -1) {
                            eventStartDay = -1;
                            pendingEvent = 203;
                        }
                    }
                    // The animated overlay is drawn while another player acts or a turn end is
                    // requested, and the first such draw moves phase 1 to 2.
                    if (activePlayer != 0 || turnEndPhase == 1) {
                        if (turnEndPhase == 1) {
                            turnEndPhase = 2;
                        }
                        drawAnimated(g, 55, 93, 40, animStates.length - 1, false, activeClip);
                    }
                    if (flagI) {
                        flagI = false;
                    }
                    drawHud(screenGraphics, -1, 494, 485);
                } else {
                    // overviewActive selects the overview branch. closeOverview reloads level 0 and sets refreshView so
                    // the following frames draw the overview.
                    if (closeOverview) {
                        mapGrid = null;
                        closeOverview = false;
                        overviewActive = false;
                        loadLevel(0);
                        nextState = 0;
                        needsRedraw = true;
                        refreshView = true;
                    } else {
                        moveLocked = false;
                        if (refreshView) {
                            releaseModeImages(1);
                            releaseModeImages(0);
                            // The overview is 3 x 3 sections at one pixel per tile, centred. For
                            // example, 20 x 20 sections give a 60 x 60 map at left = top = (128 -
                            // 60) / 2 = 34.
                            int mapWidth = 3 * mapGrid[0];
                            int mapHeight = 3 * mapGrid[1];
                            overviewSteps = 9;
                            int left = (128 - mapWidth) / 2;
                            int top = (128 - mapHeight) / 2;
                            // The frame and black backdrop are drawn only once, on the first step.
                            if (needsRedraw) {
                                g.setClip(0, 0, 128, 128);
                                g.setColor(7237230);
                                g.fillRect(0, 0, 128, 128);
                                g.setColor(4866593);
                                g.fillRect(left - 3, top - 3, mapWidth + 6, mapHeight + 6);
                                g.setColor(0);
                                g.fillRect(left, top, mapWidth, mapHeight);
                                needsRedraw = false;
                            }
                            int step = animStep;
                            // Section index on a grid four sections wide: the start column is
                            // currentSection % 4 / 2 and the start row currentSection / 8. For example,
                            // currentSection 0 and step 4 give 0 + 1 + (1 << 2) = 5.
                            int section;
                            // one map section of the overview is drawn per step
                            if (hasStoredLayer(section = currentSection % 4 / 2 + step % 3 + (currentSection / 4 / 2 + step / 3 << 2))) {
                                if (currentSection != section) {
                                    mapGrid = null;
                                }
                                // Section s is read from the resource named by s / 8 at index s %
                                // 8 and merged with its entries from exploredLayers; tileClasses is
                                // then rebuilt for tileSet.
                                mapGrid = loadTileResource(new StringBuffer("g").append(section / 8).toString(), (byte) (section % 8), 0);
                                mapGrid = insertBytes(mapGrid, lookupTileData(exploredLayers, section, mapGrid[0] * mapGrid[1]), mapGrid.length, 0, 1);
                                tileClasses = extractByteFrame(tileClassSets, tileSet, false);
                                // One colour per tile class in tileClasses, with tileSet
                                // switching three of them; open tiles with fogEnabled set are drawn
                                // black.
                                int[] colors = {tileSet != 0 ? 9275774 : 9143136, tileSet != 0 ? 9275774 : 10995649, 1300248,
                                        14142227, tileSet != 0 ? 4344131 : 1652003, 922895, 14142227};
                                for (int x = 0; x < mapGrid[0]; x++) {
                                    for (int y = 0 * mapGrid[1]; y < 0 * mapGrid[1] + mapGrid[1]; y++) {
                                        g.setColor(isUnexplored(mapGrid, x, y) && fogEnabled ? 0 : colors[tileClasses[getTileSprite(mapGrid, x, y)]]);
                                        g.fillRect(left + x + step % 3 * mapGrid[0], top + y + step / 3 * mapGrid[1], 1, 1);
                                    }
                                }
                            }
                            // animStep advances even for sections hasStoredLayer rejects, so the
                            // overview always finishes after overviewSteps calls.
                            animStep++;
                            // The section the player is in gets a 3 x 3 marker at the player's
                            // tile.
                            if (section == currentSection) {
                                g.setColor(16713993);
                                g.fillRect(left + moverPixelX / tileWidth - 1 + step % 3 * mapGrid[0],
                                        top + moverPixelY / tileHeight - 1 + step / 3 * mapGrid[1], 3, 3);
                            }
                            if (animStep >= overviewSteps) {
                                refreshView = false;
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                // menuCursor moves first, and menuScrollTop scrolls only at the ends. For example, with 5
                // rows and 8 entries, stepping back from row 0 at menuScrollTop 0 wraps to row 4 with menuScrollTop
                // 3.
                int rows = menuRowRects.length / 4;
                int previousTop = menuScrollTop;
                if (heldAction == 1) {
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else if (menuScrollTop > 0) {
                        menuScrollTop--;
                    } else {
                        menuCursor = rows - 1;
                        menuScrollTop = mainMenuCodes.length - rows;
                    }
                } else if (heldAction == 6) {
                    if (menuCursor < rows - 1) {
                        menuCursor++;
                    } else if (menuScrollTop < mainMenuCodes.length - rows) {
                        menuScrollTop++;
                    } else {
                        menuCursor = 0;
                        menuScrollTop = 0;
                    }
                }
                heldAction = 0;
                cursorY = getRectBottom(menuRowRects, menuCursor);
                if (needsRedraw) {
                    // Full redraw: the header image is centred horizontally, then every visible
                    // row is drawn.
                    int left = 64 - getCachedImage(2).getWidth() / 2;
                    Image image = getCachedImage(2);
                    setClipRect(mapGraphics, activeClip);
                    mapGraphics.clipRect(left, 0, image.getWidth(), image.getHeight());
                    // The image is drawn only when intersecting with activeClip leaves a non-empty
                    // clip.
                    if ((mapGraphics.getClipWidth() | mapGraphics.getClipWidth()) > 0) {
                        mapGraphics.drawImage(image, left, 0, 0);
                    }
                    for (int row = 0; row < rows; row++) {
                        drawTextInRect(mapGraphics, mainMenuCodes[row + menuScrollTop] + 478, menuRowRects, row, 5, 0);
                    }
                    needsRedraw = false;
                } else if (previousTop != menuScrollTop) {
                    // scroll the already drawn rows and draw only the new ones
                    if (previousTop > menuScrollTop) {
                        // Scrolling back by shift rows: rows shift..rows - 1 take the content
                        // shift rows above, copied from the last row upward. Rows are taken as
                        // evenly spaced by the first row's height minus one.
                        int shift = previousTop - menuScrollTop;
                        int left = menuRowRects[0];
                        int top = menuRowRects[(shift << 2) + 1];
                        int width = getRectWidth(menuRowRects, 0) - 1;
                        int height = getRectHeight(menuRowRects, 0) - 1;
                        for (int row = rows - shift - 1; row >= 0; row--) {
                            mapGraphics.setClip(left, top + row * height, width, height);
                            mapGraphics.drawImage(mapImage, 0, height * shift, 0);
                        }
                        // The vacated top rows, from rectangle 0 to the right and bottom of
                        // rectangle shift - 1, are repainted by drawTiles and refilled with
                        // entries menuScrollTop..menuScrollTop + shift - 1.
                        int[] dirty = new int[4];
                        dirty[0] = menuRowRects[0];
                        dirty[1] = menuRowRects[1];
                        dirty[2] = menuRowRects[((shift - 1) << 2) + 2];
                        dirty[3] = getRectBottom(menuRowRects, shift - 1);
                        drawTiles(dirty);
                        for (int row = 0; row < shift; row++) {
                            drawTextInRect(mapGraphics, mainMenuCodes[menuScrollTop + row] + 478, menuRowRects, row, 5, 0);
                        }
                    } else if (previousTop < menuScrollTop) {
                        // Scrolling forward: rows 0..rows - shift - 1 take the content shift rows
                        // below, copied from the top down. The last shift rows are then repainted
                        // with entries counted back from rows - 1 + menuScrollTop.
                        int shift = menuScrollTop - previousTop;
                        int left = menuRowRects[0];
                        int top = menuRowRects[1];
                        int width = getRectWidth(menuRowRects, 0) - 1;
                        int height = getRectHeight(menuRowRects, 0) - 1;
                        for (int row = 0; row < rows - shift; row++) {
                            mapGraphics.setClip(left, top + row * height, width, height);
                            mapGraphics.drawImage(mapImage, 0, -height * shift, 0);
                        }
                        int[] dirty = new int[4];
                        dirty[0] = menuRowRects[(rows - shift) << 2];
                        dirty[1] = menuRowRects[((rows - shift) << 2) + 1];
                        dirty[2] = menuRowRects[((rows - 1) << 2) + 2];
                        dirty[3] = getRectBottom(menuRowRects, rows - 1);
                        drawTiles(dirty);
                        for (int row = 0; row < shift; row++) {
                            drawTextInRect(mapGraphics, mainMenuCodes[rows - 1 + menuScrollTop - row] + 478, menuRowRects, rows - 1 - row, 5, 0);
                        }
                    }
                }
                // The composed list is copied to the screen every frame, followed by the selection
                // icon, the arrows shown while entries remain above or below, and the cursor.
                setClipRect(screenGraphics, activeClip);
                screenGraphics.drawImage(mapImage, 0, 0, 0);
                drawMenuPointer(screenGraphics, menuCursor);
                if (menuScrollTop > 0) {
                    // The back arrow ends at x 59 and the forward arrow starts at x 69; both sit
                    // on the bottom edge, raised by the height stored in spriteHeights.
                    drawSprite(screenGraphics, 585, 59 - getSpriteWidth(585), 128 - spriteHeights[585], 0, activeClip);
                }
                if (menuScrollTop < mainMenuCodes.length - rows) {
                    drawSprite(screenGraphics, 584, 69, 128 - spriteHeights[584], 0, activeClip);
                }
                drawCursor();
                return;
            }
            case 2:
                if (needsRedraw) {
                    drawTitleBarWithValue(mapGraphics, 527, 0, 496, gold);
                    blitMapImage();
                }
                drawList(screenGraphics, listedPairs, codeInfoTable, (byte) 4);
                return;
            case 3:
                if (needsRedraw) {
                    drawTitleBarWithValue(mapGraphics, 525, 0, 496, gold);
                    drawTextInRect(mapGraphics, 540, labelRects, 2, 0, 1);
                    drawTextInRect(mapGraphics, 541, labelRects, 4, 0, 1);
                    // Type of the selected roster slot. Slot 0 shows the name held in heroName,
                    // and the others show the name sprite at codeInfoTable[type * 4 + 1].
                    byte unitType = inventoryPairs[getRowStart(2) + (selectedHero << 1)];
                    if (selectedHero == 0) {
                        if (heroName != null) {
                            drawPlainGlyphsInRect(mapGraphics, heroName, labelRects, 3, 0);
                        }
                    } else {
                        drawPlainTextInRect(mapGraphics, toUnsignedByte(codeInfoTable[(unitType << 2) + 1]), labelRects, 3, 0);
                    }
                    drawPlainTextInRect(mapGraphics, codeInfoTable[(unitType << 2) + 3], labelRects, 5, 0);
                    menuCursor = 0;
                }
                // Eight stats are listed, three visible from menuCursor. 6 is the number of
                // start rows (8 - 3 + 1), which keeps values[row + menuCursor] within 0..7.
                if (moveSelection(6, null) || needsRedraw) {
                    blitMapImage();
                    int[] labels = {542, 543, 544, 533, 534, 535, 537, 536};
                    short[][] values = {toDigits(getHeroLevel(selectedHero)), toDigits(getHeroExperience(selectedHero)), toDigits(getHeroLevelThreshold(selectedHero)),
                            toDigits(getHeroAttack(selectedHero)), toDigits(getHeroDefense(selectedHero)), toDigits(getHeroSkill(selectedHero)),
                            toDigits(getHeroWage(selectedHero) * (getHeroLevel(selectedHero) + 1)), toDigits(getHeroPower(selectedHero))};
                    for (int row = 0; row < 3; row++) {
                        drawTextInRect(screenGraphics, labels[row + menuCursor], labelRects, 6 + row, 0, 1);
                        drawPlainGlyphsInRect(screenGraphics, values[row + menuCursor], menuRowRects, row, 0);
                    }
                    drawScrollBar(screenGraphics, 8, 3, menuCursor);
                }
                needsRedraw = false;
                return;
            case 4:
                paintBattle(screenGraphics);
                return;
            case 5:
            case 9:
                // Nothing is drawn until a redraw or an input is pending; the break then ends the
                // method.
                if (!needsRedraw && heldAction == 0) {
                    break;
                }
                blitMapImage();
                // Mode 9 leaves out sprite 657; messagePrebuilt selects composedText instead of
                // textGlyphs for the text.
                if (gameMode != 9) {
                    drawCompositeOrMirror(screenGraphics, 657, offsetX - 4, offsetY - 1, false, screenClip);
                }
                drawTitleBar(screenGraphics, 489, 498, 0);
                if (messagePrebuilt) {
                    textScroll = drawScrollingList(screenGraphics, composedText, textLines, textScroll, itemRect(labelRects, 1, false), 5, true, 0);
                } else {
                    textScroll = drawScrollingList(screenGraphics, textGlyphs, textLines, textScroll, itemRect(labelRects, 1, false), 5, true, 0);
                }
                needsRedraw = false;
                return;
            case 6:
                drawTitleBar(screenGraphics, 483, 0, 496);
                textScroll = drawScrollingList(screenGraphics, textGlyphs, textLines, textScroll, itemRect(labelRects, 1, false), 5, true, 1);
                return;
            case 7:
                if (needsRedraw) {
                    drawTitleBar(mapGraphics, 482, 0, 496);
                }
                if (!needsRedraw && heldAction == 0) {
                    break;
                }
                blitMapImage();
                textScroll = drawScrollingList(screenGraphics, textGlyphs, textLines, textScroll, itemRect(labelRects, 1, false), 0, true, 1);
                needsRedraw = false;
                return;
            case 8:
                // Input 120 applies the option at optionIndex. Inputs 1 and 6 further down step
                // optionIndex through 0..5 with wrap-around.
                if (heldAction == 120) {
                    switch (optionIndex) {
                        case 0: {
                            // The inverse of the current state is taken before toggleSound is
                            // called and is then stored in soundEnabled.
                            boolean soundOn = !SoundManager.isSoundEnabled();
                            SoundManager.stopAll();
                            SoundManager.soundEnabled = soundOn;
                            break;
                        }
                        case 1: {
                            SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
                            break;
                        }
                        case 2:
                            // difficulty cycles 2, 1, 0, 2 and gameSpeed cycles 0, 1, 2, 0; each
                            // picks one of three sprites starting at 513 and 516.
                            if (difficulty > 0) {
                                difficulty--;
                                break;
                            }
                            difficulty = 2;
                            break;
                        case 3:
                            if (gameSpeed < 2) {
                                gameSpeed++;
                                break;
                            }
                            gameSpeed = 0;
                            break;
                        case 4:
                            showGrid = !showGrid;
                            break;
                        case 5:
                            autoPlay = !autoPlay;
                            break;
                        default:
                            break;
                    }
                    needsRedraw = true;
                }
                if (needsRedraw) {
                    drawMap();
                    drawTitleBar(mapGraphics, 481, 495, 496);
                    drawTextInRect(mapGraphics, 506, labelRects, 1, 0, 0);
                    drawTextInRect(mapGraphics, SoundManager.isSoundEnabled() ? 511 : 512, labelRects, 2, 0, 1);
                    drawTextInRect(mapGraphics, 507, labelRects, 3, 0, 0);
                    drawTextInRect(mapGraphics, SoundManager.vibrationEnabled ? 511 : 512, labelRects, 4, 0, 1);
                    drawTextInRect(mapGraphics, 508, labelRects, 5, 0, 0);
                    drawTextInRect(mapGraphics, 513 + difficulty, labelRects, 6, 0, 1);
                    drawTextInRect(mapGraphics, 509, labelRects, 7, 0, 0);
                    drawTextInRect(mapGraphics, 516 + gameSpeed, labelRects, 8, 0, 1);
                    drawTextInRect(mapGraphics, 510, labelRects, 9, 0, 0);
                    drawTextInRect(mapGraphics, showGrid ? 511 : 512, labelRects, 10, 0, 1);
                    drawTextInRect(mapGraphics, 519, labelRects, 11, 0, 0);
                    drawTextInRect(mapGraphics, autoPlay ? 511 : 512, labelRects, 12, 0, 1);
                }
                if (heldAction != 0 || needsRedraw) {
                    switch (heldAction) {
                        case 1:
                            optionIndex = optionIndex <= 0 ? 5 : optionIndex - 1;
                            break;
                        case 6:
                            optionIndex = optionIndex >= 5 ? 0 : optionIndex + 1;
                            break;
                        default:
                            break;
                    }
                    heldAction = 0;
                    needsRedraw = false;
                    // Option values sit on every second rectangle from 2 to 12. For example,
                    // optionIndex 1 uses rectangle 4, so cursorX is labelRects[18] and cursorY the
                    // bottom of rectangle 4.
                    cursorX = labelRects[((2 + (optionIndex << 1)) << 2) + 2];
                    cursorY = getRectBottom(labelRects, 2 + (optionIndex << 1));
                }
                blitMapImage();
                drawCursor();
                return;
            case 10:
                drawNameEntry();
                return;
            case 11:
                // Menu rows are redrawn on a redraw or selection change. The selected row uses
                // style 0 and the rest style 1, each followed by its number row + 1 between sprite
                // entries 113 and 114.
                if (needsRedraw || moveSelection(menuRowRects.length / 4, menuRowRects)) {
                    int[] labels = {501, 502, 503};
                    for (int row = 0; row < labels.length; row++) {
                        drawTextInRect(mapGraphics, labels[row], menuRowRects, row, 4, row != menuCursor ? 1 : 0);
                        drawPlainGlyphsInRect(mapGraphics, new short[]{113, (byte) (row + 1), 114}, menuRowRects, row, 6);
                    }
                    needsRedraw = false;
                }
                blitMapImage();
                drawMenuPointer(screenGraphics, menuCursor);
                return;
            case 12:
                // Input changes the detail only once choicesShown is set. 1 and 6 only mark a
                // redraw, while 2 and 5 step selectedChoice through choiceTextIds and reload detailLines for it.
                if (choicesShown != 0) {
                    if (heldAction == 1 || heldAction == 6) {
                        detailDirty = true;
                    }
                    if (heldAction == 2 && selectedChoice > 0) {
                        selectedChoice--;
                        detailLines = wrapText(choiceTextIds[selectedChoice], 78);
                        detailDirty = true;
                    }
                    if (heldAction == 5 && selectedChoice < choiceTextIds.length - 1) {
                        selectedChoice++;
                        detailLines = wrapText(choiceTextIds[selectedChoice], 78);
                        detailDirty = true;
                    }
                }
                if (needsRedraw) {
                    drawCompositeOrMirror(screenGraphics, backgroundId, 0, 0, false, activeClip);
                    drawTitleBarWithValue(screenGraphics, 490, 0, 0, gold);
                    int[] rect;
                    // Lines that fit rectangle 2, minus one. For example, height 60 and fontHeight
                    // 10 give 5, and text that fits sets choicesShown to 1.
                    int visibleLines = ((rect = itemRect(labelRects, 2, false))[3] - rect[1]) / fontHeight - 1;
                    if (textLines == null || textLines.length - 1 <= visibleLines) {
                        choicesShown = 1;
                    }
                }
                if (dialogTextDirty || needsRedraw) {
                    // The band of rectangle 2 is restored from mapImage before the dialog text is
                    // drawn again at dialogScroll.
                    screenGraphics.setClip(0, labelRects[9], 128, getRectHeight(labelRects, 2));
                    screenGraphics.drawImage(mapImage, offsetX, offsetY, 0);
                    drawScrollingList(screenGraphics, textGlyphs, textLines, dialogScroll, itemRect(labelRects, 2, false), 5, false, 1);
                    dialogTextDirty = false;
                    if (choicesShown == 1) {
                        detailDirty = true;
                    }
                }
                if (detailDirty || needsRedraw) {
                    detailDirty = false;
                    needsRedraw = false;
                    // The band of rectangle 3 holds the detail. Until choicesShown is set it shows
                    // sprite 103 instead of the row bars and detailLines.
                    screenGraphics.setClip(0, labelRects[13], 128, getRectHeight(labelRects, 3));
                    screenGraphics.drawImage(mapImage, offsetX, offsetY, 0);
                    if (choicesShown != 0 && detailLines != null) {
                        drawTabBar(choiceTextIds.length);
                        choiceScroll = drawScrollingList(screenGraphics, textGlyphs, detailLines, choiceScroll, itemRect(labelRects, 3, false), 5, true, 0);
                    } else {
                        drawTextInRect(screenGraphics, 103, labelRects, 3, 5, 0);
                    }
                    heldAction = 0;
                }
                return;
            case 13:
                // Same row layout as mode 11, with seven labels.
                if (needsRedraw || moveSelection(menuRowRects.length / 4, menuRowRects)) {
                    int[] labels = {524, 525, 526, 527, 528, 529, 530};
                    for (int row = 0; row < labels.length; row++) {
                        drawTextInRect(mapGraphics, labels[row], menuRowRects, row, 4, row != menuCursor ? 1 : 0);
                        drawPlainGlyphsInRect(mapGraphics, new short[]{113, (byte) (row + 1), 114}, menuRowRects, row, 6);
                    }
                    needsRedraw = false;
                }
                blitMapImage();
                drawMenuPointer(screenGraphics, menuCursor);
                return;
            case 14: {
                if (needsRedraw) {
                    drawTitleBarWithValue(mapGraphics, 501, 0, 496, gold);
                    drawItemInfo(mapGraphics, iconId, detailCount, 0, 0);
                    drawTextInRect(mapGraphics, nameTextId, labelRects, 2, 0, 0);
                }
                blitMapImage();
                if (needsRedraw) {
                    needsRedraw = false;
                    // After the first full draw, activeClip is switched to panelClip for the
                    // frames that follow.
                    activeClip = panelClip;
                }
                int[] textRect = itemRect(labelRects, 3, false);
                // For returnState 15 or 4, the detail uses mode 2 and textLines is overlaid in
                // the same rectangle at the same scroll position, and the pending input is
                // consumed.
                if (returnState != 15 && returnState != 4) {
                    textScroll = drawScrollingList(screenGraphics, composedText, detailLines, textScroll, textRect, 0, true, 1);
                    return;
                }
                textScroll = drawScrollingList(screenGraphics, composedText, detailLines, textScroll, textRect, 2, true, 1);
                heldAction = 0;
                drawScrollingList(screenGraphics, textGlyphs, textLines, textScroll, textRect, 0, false, 1);
                return;
            }
            case 15:
                if (needsRedraw) {
                    drawTitleBarWithValue(mapGraphics, 526, transferSource != -1 ? 0 : 494, 496, gold);
                    blitMapImage();
                }
                drawList(screenGraphics, listedPairs, troopTable, troopRecordSize);
                // transferSource is the chosen source slot, framed in yellow. The slot under the cursor,
                // listCursorRow + listScroll, turns red when it is in range and is either the
                // source itself or holds a different type; otherwise it stays yellow.
                if (transferSource != -1) {
                    screenGraphics.setColor(16776960);
                    screenGraphics.setClip(slotRects[transferSource << 2], slotRects[(transferSource << 2) + 1],
                            getRectWidth(slotRects, transferSource), getRectHeight(slotRects, transferSource));
                    screenGraphics.drawRect(slotRects[transferSource << 2], slotRects[(transferSource << 2) + 1],
                            getRectWidth(slotRects, transferSource) - 1, getRectHeight(slotRects, transferSource) - 1);
                    byte target;
                    if ((target = (byte) (listCursorRow + listScroll)) < listedPairs.length / 2
                            && (transferSource == target || inventoryPairs[target << 1] != inventoryPairs[transferSource << 1])) {
                        screenGraphics.setColor(16711680);
                    }
                    screenGraphics.setClip(slotRects[target << 2], slotRects[(target << 2) + 1],
                            getRectWidth(slotRects, target), getRectHeight(slotRects, target));
                    screenGraphics.drawRect(slotRects[target << 2], slotRects[(target << 2) + 1],
                            getRectWidth(slotRects, target) - 1, getRectHeight(slotRects, target) - 1);
                    return;
                }
                break;
            case 16:
                if (needsRedraw) {
                    drawTitleBarWithValue(mapGraphics, 525, 0, 496, gold);
                    blitMapImage();
                }
                drawList(screenGraphics, listedPairs, codeInfoTable, (byte) 4);
                if (selectedIndex != -1) {
                    // Status icon: 501 when the slot's count is positive, otherwise 498 when gold
                    // is at least 30, else 0.
                    drawSoftKeyIcons(screenGraphics, inventoryPairs[selectedIndex + 1] <= 0 ? gold < 30 ? 0 : 498 : 501, 0);
                    return;
                }
                break;
            case 17:
                if (needsRedraw || moveSelection(menuRowRects.length / 4, menuRowRects)) {
                    int[] labels = {504, 505};
                    for (int row = 0; row < labels.length; row++) {
                        drawTextInRect(mapGraphics, labels[row], menuRowRects, row, 4, row != menuCursor ? 1 : 0);
                        drawPlainGlyphsInRect(mapGraphics, new short[]{113, (byte) (row + 1), 114}, menuRowRects, row, 6);
                    }
                    needsRedraw = false;
                }
                blitMapImage();
                drawMenuPointer(screenGraphics, menuCursor);
                return;
            case 18:
                if (needsRedraw || moveSelection(menuRowRects.length / 4, menuRowRects)) {
                    int[] labels = {531, 479, 532};
                    for (int row = 0; row < labels.length; row++) {
                        drawTextInRect(mapGraphics, labels[row], menuRowRects, row, 4, row != menuCursor ? 1 : 0);
                        drawPlainGlyphsInRect(mapGraphics, new short[]{113, (byte) (row + 1), 114}, menuRowRects, row, 6);
                    }
                    needsRedraw = false;
                }
                blitMapImage();
                drawMenuPointer(screenGraphics, menuCursor);
                return;
            case 19:
                drawTitleBar(screenGraphics, 528, 0, 496);
                textScroll = drawScrollingList(screenGraphics, composedText, detailLines, textScroll, itemRect(labelRects, 1, false), 0, true, 1);
                return;
            case 20:
                if (needsRedraw) {
                    setClipRect(screenGraphics, screenClip);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    blitMapImage();
                    drawCompositeOrMirror(screenGraphics, 657, offsetX - 4, offsetY - 1, false, screenClip);
                    drawTitleBar(screenGraphics, 489, 511, 512);
                }
                needsRedraw = false;
                textScroll = drawScrollingList(screenGraphics, textGlyphs, textLines, textScroll, itemRect(labelRects, 1, false), 5, true, 0);
                heldAction = 0;
                return;
            case 21:
                moveSelection(menuRowRects.length / 4, menuRowRects);
                if (needsRedraw) {
                    drawTitleBarWithValue(mapGraphics, 542, 500, 0, gold);
                    drawTextInRect(mapGraphics, 540, labelRects, 2, 0, 1);
                    drawTextInRect(mapGraphics, 541, labelRects, 4, 0, 1);
                    drawTextInRect(mapGraphics, 533, labelRects, 6, 0, 1);
                    drawTextInRect(mapGraphics, 534, labelRects, 7, 0, 1);
                    drawTextInRect(mapGraphics, 535, labelRects, 8, 0, 1);
                    byte unitType = inventoryPairs[getRowStart(2) + (selectedHero << 1)];
                    if (selectedHero == 0) {
                        if (heroName != null) {
                            drawPlainGlyphsInRect(mapGraphics, heroName, labelRects, 3, 0);
                        }
                    } else {
                        drawPlainTextInRect(mapGraphics, codeInfoTable[(unitType << 2) + 1], labelRects, 3, 0);
                    }
                    drawPlainTextInRect(mapGraphics, codeInfoTable[(unitType << 2) + 3], labelRects, 5, 0);
                    needsRedraw = false;
                }
                blitMapImage();
                // Each of the three rows compares the selected unit's value with the roster total
                // through formatStatValue.
                drawPlainGlyphsInRect(screenGraphics, formatStatValue(getHeroAttack(selectedHero), totalHeroAttack()), menuRowRects, 0, 0);
                drawPlainGlyphsInRect(screenGraphics, formatStatValue(getHeroDefense(selectedHero), totalHeroDefense()), menuRowRects, 1, 0);
                drawPlainGlyphsInRect(screenGraphics, formatStatValue(getHeroSkill(selectedHero), totalHeroSkill()), menuRowRects, 2, 0);
                // Returns to state 0 once timestampIfEnabled has advanced more than 500 past
                // startTime; a startTime of 0 disables this.
                if (startTime != 0L && timestampIfEnabled() - startTime > 500L) {
                    nextState = 0;
                }
                drawCursor();
                return;
            case 22:
                if (needsRedraw) {
                    drawTitleBarWithValue(mapGraphics, 499, 496, 500, gold);
                    blitMapImage();
                }
                drawList(screenGraphics, listedPairs, codeInfoTable, (byte) 4);
                return;
            case 23:
            case 24:
                if (needsRedraw) {
                    // Only mode 23 draws the background picked by endingVariant, 717 for stage 1 and
                    // 718 otherwise.
                    if (gameMode == 23 && endingVariant > 0) {
                        drawCompositeOrMirror(mapGraphics, endingVariant != 1 ? 718 : 717, 0, 0, false, activeClip);
                    }
                    drawTitleBar(mapGraphics, gameMode != 23 ? 493 : 492, 0, 498);
                    needsRedraw = false;
                }
                blitMapImage();
                textScroll = drawScrollingList(screenGraphics, composedText == null ? textGlyphs : composedText, textLines, textScroll,
                        itemRect(labelRects, 1, false), 5, true, 0);
                break;
            case 25:
                if (needsRedraw) {
                    needsRedraw = false;
                    drawTitleBar(mapGraphics, 506, 511, 512);
                    drawPlainTextInRect(mapGraphics, 500, labelRects, 1, 5);
                    blitMapImage();
                    return;
                }
                break;
            case 26: {
                if (needsRedraw) {
                    needsRedraw = false;
                    drawTitleBarWithValue(mapGraphics, 526, 500, 496, gold);
                    // The slots are ordered so transferSource is the lower index, and both icon rows use
                    // the type of slot transferSource.
                    if (transferSource > transferTarget) {
                        int swap = transferSource;
                        transferSource = transferTarget;
                        transferTarget = swap;
                    }
                    short tileType = getTypeAnimation(inventoryPairs[transferSource << 1]);
                    drawItemInfo(mapGraphics, tileType, -1, 0, 0);
                    drawItemInfo(mapGraphics, tileType, -1, 1, 1);
                    drawPlainTextInRect(mapGraphics, 491, labelRects, 2, 5);
                }
                blitMapImage();
                byte fromCount = inventoryPairs[(transferSource << 1) + 1];
                // A target at or beyond getRowCount(0) counts as holding 0. transferAmount moves
                // across, so counts 5 and 2 with transferAmount 1 show 4 and 3, and the bar sits at 3
                // of 7.
                byte toCount = transferTarget >= getRowCount(0) ? 0 : inventoryPairs[(transferTarget << 1) + 1];
                drawItemInfo(screenGraphics, -1, fromCount - transferAmount, 0, 0);
                drawItemInfo(screenGraphics, -1, toCount + transferAmount, 1, 1);
                drawScrollBar(screenGraphics, fromCount + toCount, 1, toCount + transferAmount);
                return;
            }
            case 27:
                moveSelection(menuRowRects.length / 4, menuRowRects);
                if (needsRedraw) {
                    drawTitleBar(mapGraphics, 488, 0, 497);
                    drawTextInRect(mapGraphics, 547, labelRects, 1, 0, 1);
                    drawTextInRect(mapGraphics, 548, labelRects, 2, 0, 1);
                    drawTextInRect(mapGraphics, 549, labelRects, 3, 0, 1);
                    drawPlainTextInRect(mapGraphics, 39, menuRowRects, 0, 0);
                    drawPlainTextInRect(mapGraphics, 40, menuRowRects, 1, 0);
                    drawPlainTextInRect(mapGraphics, 41, menuRowRects, 2, 0);
                    needsRedraw = false;
                }
                blitMapImage();
                drawCursor();
                return;
            case 28:
                if (needsRedraw) {
                    drawTitleBarWithValue(mapGraphics, 524, 0, 496, gold);
                }
                // Seven totals with six visible from menuCursor, so only start rows 0 and 1
                // exist (7 - 6 + 1 = 2).
                if (moveSelection(2, null) || needsRedraw) {
                    blitMapImage();
                    int[] labels = {533, 534, 535, 536, 537, 538, 539};
                    short[][] values = {toDigits(totalHeroAttack()), toDigits(totalHeroDefense()), toDigits(totalHeroSkill()),
                            toDigits(totalHeroPower()), toDigits(totalHeroUpkeep()), toDigits(totalHeroMovement()), toDigits(totalHeroSight())};
                    for (int row = 0; row < 6; row++) {
                        drawTextInRect(screenGraphics, labels[row + menuCursor], labelRects, 2 + row, 0, 1);
                        drawPlainGlyphsInRect(screenGraphics, values[row + menuCursor], menuRowRects, row, 0);
                    }
                    drawScrollBar(screenGraphics, 7, 6, menuCursor);
                }
                needsRedraw = false;
                return;
            default:
                return;
        }
    }

    /*
     * Draws the screens of a grid-based game on a MIDP Canvas: a scrolling map backdrop, a scrollable
     * list of entries with a cursor and scroll arrows, a seven-column selection grid, and detail
     * panels built from sprite sequences. Layout comes from flat int arrays that store four ints per
     * rectangle, and sprite data from slices of textGlyphs bounded by textOffsets. The methods
     * share static state: needsRedraw picks a full repaint into mapGraphics over an incremental pass on
     * screenGraphics, heldAction carries the last direction code until one of them consumes it, and
     * gameMode picks how entries are looked up. Several methods return early unless a hash of a
     * stringTable entry minus keyOffset equals checkValue2 or checkKey.
     */

    
/**
 * Returns the decimal digits most significant first. For 405 the loop stores 5, 0, 4, and the
 * reversal gives [4, 0, 5]. For 0 the loop never runs and the result is a single 0; for a negative
 * number it is an empty array. The buffer has room for seven digits.
 */
private static short[] toDigits(int number) {
        short[] buffer = new short[7];
        int index = 0;
        for (int power = 1; power <= number; power *= 10) {
            buffer[index++] = (byte) (number % (power * 10) / power);
        }
        short[] digits = new short[number != 0 ? index : 1];
        for (int i = 0; i < index; i++) {
            digits[i] = buffer[index - i - 1];
        }
        return digits;
    }

/**
 * Only mode 2 stores param; every mode forces a full repaint on the next frame and resets
 * nextState to -1.
 */
private static void startWaitTask(int mode, int param) {
        waitTask = mode;
        switch (mode) {
            case 2:
                targetSection = param;
            default:
                break;
        }
        needsRedraw = true;
        nextState = -1;
    }

/**
 * The offset adds the scroll within one tile to the whole tiles before the head, less the view
 * origin. With tileWidth 16, scrollX 37, cacheHeadCol 2 and offsetX 0, mapX = 5 + 32 = 37.
 */
private static void blitMapImage() {
        setClipRect(screenGraphics, activeClip);
        int mapX = scrollX % tileWidth + (cacheHeadCol * tileWidth) - offsetX;
        int mapY = scrollY % tileHeight + (cacheHeadRow * tileHeight) - offsetY;
         // Outside mode 0 the image is drawn unscrolled and clipped to the view rectangle, using
         // mapPixelHeight as the view height.
         switch (gameMode) {
            default:
                screenGraphics.clipRect(offsetX, offsetY, mapPixelWidth, mapPixelHeight);
                screenGraphics.drawImage(mapImage, offsetX, offsetY, 0);
                return;
            case 0:
                break;
        }
        // the scrolled map image is repeated to cover views larger than one image
        screenGraphics.drawImage(mapImage, -mapX, -mapY, 0);
        // A view of at most 128 in both directions needs only the first copy; a larger one gets
        // copies to the right, below and on the diagonal.
        if (mapPixelWidth <= 128 && mapPixelHeight <= 128) {
            return;
        }        
        screenGraphics.drawImage(mapImage, mapImage.getWidth() - mapX, -mapY, 0);
        screenGraphics.drawImage(mapImage, -mapX, mapImage.getHeight() - mapY, 0);
        screenGraphics.drawImage(mapImage, mapImage.getWidth() - mapX, mapImage.getHeight() - mapY, 0);
    }

/**
 * Draws sprite 589 15 pixels left of and 5 above the cursor point. In mode 15 with transferSource set,
 * it draws sprite 594 instead, 7 pixels higher and with a different anchor value. Nothing is drawn
 * while paused (gamePaused).
 */
private static void drawCursor() {
        short sprite = 589;
        if (gamePaused) {
            return;
        }
        int x = cursorX;
        int y = cursorY;
        x -= 15;
        y -= 5;
         if (gameMode == 15 && transferSource != -1) {
            sprite = 594;
            drawSprite(screenGraphics, sprite, x + offsetX, y - 7 + offsetY, Graphics.HCENTER | Graphics.TOP, activeClip);
        } else {
            drawSprite(screenGraphics, sprite, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT, activeClip);
        }
    }

 private static void drawMenuPointer(Graphics g, int index) {
        // The menuRowRects row for index starts at index * 4; the icon sits 11 pixels left of and 3
        // below its corner.
        drawSprite(g, 695, menuRowRects[index << 2] + offsetX - 11, menuRowRects[(index << 2) + 1] + offsetY + 3, Graphics.TOP | Graphics.LEFT, activeClip);
    }

private static void drawTitleBar(Graphics g, int titleText, int leftKey, int rightKey) {
        drawTitleBarWithValue(g, titleText, leftKey, rightKey, -1);
    }

/**
 * titleText is a text id drawn in labelRects row 0, with style 1 when a number value is also
 * shown; value is drawn as digits in row 1. A value of -1 skips either part.
 */
private static void drawTitleBarWithValue(Graphics g, int titleText, int leftKey, int rightKey, int value) {
        if (titleText != -1) {
            drawTextInRect(g, titleText, labelRects, 0, 0, value == -1 ? 0 : 1);
        }
        if (value != -1) {
            drawGlyphsInRect(g, toDigits(value), labelRects, 1, 0, 1);
        }
        drawSoftKeyIcons(g, leftKey, rightKey);
    }

/**
 * A value of 0 means no icon; the left slot is at (10, 120) and the right slot at (118, 120).
 */
private static void drawSoftKeyIcons(Graphics g, int leftKey, int rightKey) {
        if (leftKey != 0) {
            drawSprite(g, softKeyIconFor(leftKey), 10, 120, Graphics.HCENTER | Graphics.VCENTER, activeClip);
        }
        if (rightKey != 0) {
            drawSprite(g, softKeyIconFor(rightKey), 118, 120, Graphics.HCENTER | Graphics.VCENTER, activeClip);
        }
    }

/**
 * Maps a status id to the sprite shown for it; unlisted ids give 65535.
 */
private static int softKeyIconFor(int id) {
        int icon;
        switch (id) {
            default:
                icon = 65535;
                break;
            case 499:
                icon = 671;
                break;
            case 495:
                icon = 672;
                break;
            case 497:
                icon = 673;
                break;
            case 512:
                icon = 674;
                break;
            case 485:
            case 496:
                icon = 668;
                break;
            case 511:
            case 498:
            case 500:
                icon = 670;
                break;
            case 494:
            case 501:
                icon = 669;
                break;
        }
        return icon;
    }

/**
 * Returns {left, top, right, bottom}. Drawing into mapGraphics takes the raw coordinates, while other
 * targets are shifted by offsetX and offsetY.
 */
private static int[] itemRect(int[] rects, int row, boolean absolute) {
        if (absolute) {
            return new int[]{rects[row << 2], rects[(row << 2) + 1], rects[(row << 2) + 2], getRectBottom(rects, row)};
        }
        return new int[]{rects[row << 2] + offsetX,
        rects[(row << 2) + 1] + offsetY, rects[(row << 2) + 2] + offsetX,
        getRectBottom(rects, row) + offsetY};
    }

private static void drawTextInRect(Graphics g, int textId, int[] rects, int row, int align, int style) {
        drawGlyphRangeInRect(g, textGlyphs, textOffsets[textId],
                 textOffsets[textId + 1], rects, row, align, style);
    }

private static void drawGlyphsInRect(Graphics g, short[] glyphs, int[] rects, int row, int align, int style) {
        drawGlyphRangeInRect(g, glyphs, (short) 0, (short) glyphs.length, rects, row, align, style);
    }

private static void drawPlainTextInRect(Graphics g, int textId, int[] rects, int row, int align) {
        drawGlyphRangeInRect(g, textGlyphs, textOffsets[textId], textOffsets[textId + 1], rects, row, align, 0);
    }

private static void drawPlainGlyphsInRect(Graphics g, short[] glyphs, int[] rects, int row, int align) {
        drawGlyphRangeInRect(g, glyphs, (short) 0, (short) glyphs.length, rects, row, align, 0);
    }

/**
 * The glyphs are centred vertically in the row. Align 4 puts them 2 pixels inside the left edge,
 * 6 puts them 3 pixels inside the right edge, and any other value centres them horizontally.
 */
private static void drawGlyphRangeInRect(Graphics g, short[] glyphs, short start, short count, int[] rects, int row, int align, int style) {
        int[] r = itemRect(rects, row, g == mapGraphics);
        int spriteTop = (r[1] + r[3]) / 2;
        if (align == 4) {
            drawSpan(g, glyphs, start, count, r[0] + 2, spriteTop, 4, activeClip, style);
            return;
        } else if (align == 6) {
            drawSpan(g, glyphs, start, count, r[2] - 3, spriteTop, 6, activeClip, style);
            return;
        } else {
            drawSpan(g, glyphs, start, count, (r[0] + r[2]) / 2, spriteTop, 5, activeClip, style);
            return;
        }
    }

/**
 * The icon stands on the row bottom at the horizontal centre. A positive count is written below it
 * in modes 15 and 26; a negative count in mode 16 crosses the row out with a red X, drawn with the
 * clip set to the row.
 */
private static void drawItemInfo(Graphics g, int iconId, int count, int row, int rowNumber) {
        int[] r = itemRect(slotRects, row, false);
        if (iconId >= 0) {
            drawAnimated(g, iconId, (r[0] + r[2]) / 2, r[3] - 1, rowNumber, false, screenClip);
        }
        if (count > 0 && (gameMode == 15 || gameMode == 26)) {
            drawGlyphs(g, toDigits(count), (r[0] + r[2]) / 2, r[3] + 3, 5, activeClip, 1);
        } else if (count < 0 && gameMode == 16) {
            g.setClip(r[0], r[1], r[2] - r[0], r[3] - r[1]);
            g.setColor(16711680);
            g.drawLine(r[0], r[1], r[2], r[3]);
            g.drawLine(r[2], r[1], r[0], r[3]);
        }
    }

private static void drawNameEntry() {
        if (checkValue2 != hashString(stringTable[12]) - keyOffset) {
            return;
        }
        // The grid has 7 columns and 4 rows when sprite slice 555 holds at most 28 entries,
        // otherwise 5 rows. Each cell reads one entry of that slice in order.
        byte cols = (byte) (textOffsets[556] - textOffsets[555] <= 28 ? 4 : 5);
        if (heldAction != 0) {
            // Codes 1 and 6 move the row and 2 and 5 move the column, each wrapping at the ends;
            // the code is then cleared so one press moves the cursor once.
            switch (heldAction) {
                case 1:
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = cols - 1;
                    }
                    break;
                case 2:
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 6;
                    }
                    break;
                case 5:
                    cursorCol++;
                    if (cursorCol > 6) {
                        cursorCol = 0;
                    }
                    break;
                case 6:
                    cursorRow++;
                    if (cursorRow > cols - 1) {
                        cursorRow = 0;
                    }
                    break;
            }
            heldAction = 0;
        }
        int x = labelRects[8];
        int y = labelRects[9];
        int rW = getRectWidth(labelRects, 2);
        // Row pitch is fontHeight + rH. With a height of 80, 4 rows and fontHeight 8, rH = 12 and rows
        // sit 20 apart.
        int rH = (getRectHeight(labelRects, 2) / cols) - fontHeight;
        if (needsRedraw) {
            drawTitleBar(mapGraphics, 486, 495, 0);
            int k = 0;
            for (int r = 0; r < cols; r++) {
                for (int c = 0; c < 7; c++) {
                    // Columns sit at eighths of the rectangle width, (c + 1) / 8, so the seven
                    // cells are evenly spaced with margins.
                    drawCell(mapGraphics, textGlyphs[textOffsets[555] + k], x + ((rW * (c + 1)) / 8), y, 5, activeClip, 0);
                    k++;
                }
                y += fontHeight + rH;
            }
            needsRedraw = false;
            blitMapImage();
        } else {
            blitMapImage();
            // The incremental pass draws the text held in heroName in labelRects row 1 and then a
            // white caret at 65 plus half its advance.
            if (heroName != null) {
                drawGlyphRangeInRect(screenGraphics, heroName, (short) 0, (short) heroName.length, labelRects, 1, 5, 0);
            }
            screenGraphics.setColor(16777215);
            setClipRect(screenGraphics, screenClip);
            // blinkCount counts 0 to 10 and restarts, so the caret shows on 5 of every 11 frames,
            // and only while the text is shorter than 6.
            if (blinkCount++ < 5 && heroName.length < 6) {
                int w = 65 + (sumAdvance(heroName, 0, heroName.length) / 2);
                screenGraphics.drawLine(w, labelRects[5] + 3, w, getRectBottom(labelRects, 1) - 3);
            }
            if (blinkCount > 10) {
                blinkCount = 0;
            }
            // The 17 by 14 selection box is centred on the chosen cell.
            screenGraphics.drawRect((x + ((rW * (cursorCol + 1)) / 8)) - 8, (y + ((fontHeight + rH) * cursorRow)) - 7, 17, 14);
        }
        // The right status slot shows icon 497 only once some text has been entered.
        drawSoftKeyIcons(screenGraphics, 0, heroName.length <= 0 ? 0 : 497);
    }

/**
 * Bubble sort that orders keys in ascending order and swaps values in step, so both arrays stay
 * paired.
 */
private static void sortRowsByY(int[] values, int[] keys) {
        for (int i = 0; i <= values.length - 1; i++) {
            for (int j = values.length - 1; j > i; j--) {
                if (keys[j - 1] > keys[j]) {
                    int tmpV = values[j - 1];
                    int tmpK = keys[j - 1];
                    values[j - 1] = values[j];
                    keys[j - 1] = keys[j];
                    values[j] = tmpV;
                    keys[j] = tmpK;
                }
            }
        }
    }

/**
 * Bubble sort of four-int records by their second int (the top edge). The swap copies record j-1
 * aside, writes record j over it and then the copy at j. insertInts returns the array, so values
 * must be reassigned each time.
 */
private static int[] sortRectsByY(int[] values, int from, int to) {
        for (int i = 0; i < values.length / 4; i++) {
            for (int j = values.length / 4 - 1; j > i; j--) {
                if (values[((j - 1) << 2) + 1] > values[(j << 2) + 1]) {
                    int[] tmp = copyIntRange(values, (j - 1) << 2, 1, 4);
                    values = insertInts(
                             insertInts(values, copyIntRange(values, j << 2, 1, 4), (j - 1) << 2, 1, 4), tmp, j << 2, 1, 4);
                }
            }
        }
        return values;
    }

/**
 * indices holds pairs (kind, count), so the entry count is half its length. The visible row
 * count (animStep) is taken from slotRects only on a full repaint.
 */
private static void drawList(Graphics g, byte[] indices, short[] cells, byte cols) {
        if (needsRedraw) {
            animStep = slotRects.length / 4;
        }
        if (indices.length <= 0) {
            return;
        }
        int itemCount = indices.length / 2;
        if (listCursorRow > animStep - 1) {
            listCursorRow  = (byte) (animStep - 1);
        }
        // Code 2 moves the cursor up, or scrolls the window up when it is already on the top row;
        // code 5 does the same downward while more entries remain.
        if (heldAction == 2) {
            if (listCursorRow > 0) {
                listCursorRow--;
            } else if (listScroll > 0) {
                listScroll--;
            }
        } else if (heldAction == 5) {
            if (listCursorRow < animStep - 1) {
                listCursorRow++;
            } else if (animStep + listScroll < itemCount) {
                listScroll++;
            }
        }
        // The selected entry's flag is set to exactly 1, which also clears any higher bits,
        // whenever its low three bits differ from 1.
        if ((animStates[listCursorRow + listScroll] & 7) != 1) {
            animStates[listCursorRow + listScroll] = 1;
        }
        selectedIndex = -1;
        blitMapImage();
        for (int i = listScroll; i <= min(animStep, indices.length / 2) + listScroll - 1; i++) {
            // Mode 15 looks the icon up with getTypeAnimation; other modes read it from cells, which
            // holds cols shorts per kind.
            drawItemInfo(g, (byte) (gameMode != 15 ? cells[indices[i << 1] * cols] : getTypeAnimation(indices[i << 1])),
                     indices[(i << 1) + 1], i - listScroll, i);
        }
        cursorX = slotRects[(listCursorRow << 2) + 2];
        cursorY = getRectBottom(slotRects, listCursorRow);
        drawCursor();
        if (listScroll > 0) {
            drawSprite(screenGraphics, 582, 1, 25, 0, activeClip);
        }
        // The down arrow sits at the right edge of a 128-pixel width and shows while entries
        // remain below the window.
        if (listScroll + animStep < itemCount) {
            drawSprite(screenGraphics, 581, 128 - getSpriteWidth(581) - 1, 25, 0, activeClip);
        }
        byte selected = (byte) (listCursorRow + listScroll);
        if (selected < indices.length / 2) {
            // selectedIndex adds twice the selection to getRowStart of 0 in mode 15, 1 in mode 2 and 2
            // otherwise.
            selectedIndex = (short) ((selected << 1) + getRowStart(gameMode != 15 ? gameMode != 2 ? 2 : 1 : 0));
            if (gameMode == 15) {
                buildTroopInfo(selectedIndex, indices[selected << 1],
                         indices[(selected << 1) + 1], totalHeroAttack(), totalHeroDefense(), 0);
                // heldAction is cleared between the two calls, so the second call runs with no
                // pending direction.
                textScroll  = drawScrollingList(g, composedText, detailLines, textScroll, itemRect(labelRects, 3, false), 2, true, 1);
                heldAction = 0;
                drawScrollingList(g, textGlyphs, textLines, textScroll, itemRect(labelRects, 3, false), 0, false, 1);
            } else {
                // Per kind, cells holds the icon at offset 0, the description sprite at 1, the
                // text id at 2 and, in mode 22, a number at 3.
                byte kind = indices[selected << 1];
                detailCount = indices[(selected << 1) + 1];
                iconId = cells[kind * cols];
                nameTextId = toUnsignedByte(cells[kind * cols + 1]);
                // In mode 16 a negative inventoryPairs byte after selectedIndex swaps the text for text id
                // 476.
                if (gameMode == 16 && inventoryPairs[selectedIndex + 1] < 0) {
                    detailTextId = 476;
                } else {
                    detailTextId = toUnsignedByte(cells[kind * cols + 2]);
                }
                composedText = copyShortRange(textGlyphs, textOffsets[detailTextId], 1, textOffsets[detailTextId + 1] - textOffsets[detailTextId]);
                if (gameMode == 22) {
                    short[] digits = toDigits(toUnsignedByte((cells[kind * cols + 3])));
                    // Mode 22 appends sprite slice 546 and then the digits of the number to the
                    // text.
                    composedText = insertShorts(composedText, copyShortRange(textGlyphs, textOffsets[546], 1,
                     textOffsets[547] - textOffsets[546]), composedText.length, 0, 1);
                    composedText = insertShorts(composedText, digits, composedText.length, 0, 1);
                }
                detailLines = splitSegments(composedText, 0, 88);
                textScroll  = drawScrollingList(g, composedText, detailLines, textScroll, itemRect(labelRects, 3, false), 0, true, 1);
            }
            // The first entry in mode 16 shows the entered text in row 2 in place of the
            // description sprite.
            if (selected == 0 && gameMode == 16) {
                if (heroName != null) {
                    drawGlyphsInRect(g, heroName, labelRects, 2, 5, 0);
                }
            } else {
                drawTextInRect(g, nameTextId, labelRects, 2, 5, 0);
            }
        }
        heldAction = 0;
        needsRedraw = false;
    }

/**
 * Builds composedText as a run of segments ended by -2, one for each field. Numeric fields are rendered
 * by formatStatValue, and flag fields use text copied from textGlyphs.
 */
private static void buildTroopInfo(int slot, short type, short creatureCount, int attackBonus, int defenseBonus, int speedBonus) {
        if (checkKey != hashString(stringTable[19]) - keyOffset) {
            return;
        }
        detailCount = creatureCount;
        nameTextId = toUnsignedByte(getTypeNameText(type));
        iconId = getTypeAnimation(type);
        detailTextId = 553;
        // Each -1 becomes a lone -2 separator. Field 11 is bits 9 to 12 of the third attack word.
        int[] fields = new int[]{
                 -1, // separator
                 getTypeAttack(type, 0), getTypeDefense(type, 0), -1, // separator
                 -1, // separator
                 getTypeAttack(type, 1), getTypeDefense(type, 1), getTypeRange(type), -1, // separator
                 gameMode != 15 ? getCreatureHealth(slot) : getTypeHealth(type),
                 getTypeSpeed(type), (byte) ((troopTable[type * troopRecordSize + 2] >> 9) & 15), -1, -1}; // separator
        int flagCount;
        // The low 5 bits of the sixth attack word give the flag count. Flag j is a 5-bit code in
        // word 5 + j / 3, shifted by 5 * (j % 3): j = 1 shifts by 5, j = 2 by 10, and j = 3 reads
        // the next word unshifted. Text id 428 plus the code is stored at index 13 + j.
        if ((flagCount = (troopTable[type * troopRecordSize + 5] & 31)) > 0) {
            fields = resizeIntArray(fields, fields.length + flagCount);
            for (int i = fields.length - flagCount - 1, j = 1; j <= flagCount; j++) {
                fields[i + j] = 428 + ((troopTable[type * troopRecordSize + 5 + j / 3] >> (5 * (j % 3))) & 31);
            }
        }
        int count = 0;
        composedText = new short[500];
        for (int i = 0; i < fields.length; i++) {
            short[] buffer = null;
            if (fields[i] == -1) {
                composedText[count++] = -2;
            } else {
                if (i < 13) {
                     // Fields 1 and 5 get attackBonus added and fields 2 and 6 get defenseBonus
                     // added, so formatStatValue can show the base value and the adjusted value.
                     buffer = formatStatValue(fields[i], fields[i] + ((i == 1 || i == 5 ? attackBonus : (i == 2 || i == 6 ? defenseBonus : (i == 3 ? speedBonus : 0)))));
                 } else {
                    buffer = copyShortRange(textGlyphs, textOffsets[fields[i]], 1, textOffsets[fields[i] + 1] - textOffsets[fields[i]]);
                }
            }
            if (buffer == null) {
                continue;
            }
            buffer = insertShorts(buffer, new short[]{-2}, buffer.length, 0, 1);
            System.arraycopy(buffer, 0, composedText, count, buffer.length);
            count += buffer.length;
        }
        // composedText is filled in a 500-entry buffer and then trimmed to the length used.
        composedText = resizeShortArray(composedText, count);
        detailLines = splitSegments(composedText, 0, 88);
    }

/**
 * Returns the digits of base. When value differs, it appends 113, the digits of value (at least
 * 1, or 0 when base is 0), then 114. base 12 with value 15 gives [1, 2, 113, 1, 5, 114]. A
 * null return is skipped by buildTroopInfo.
 */
private static short[] formatStatValue(int base, int value) {
        if (checkValue2 != hashString(stringTable[12]) - keyOffset) {
            return null;
        }
        short[] buffer = toDigits(base);
        if (value != base) {
            buffer = insertShorts(buffer, new short[]{113}, buffer.length, 0, 1);
            short[] tmp = toDigits(value >= 1 ? value : base != 0 ? 1 : 0);
            buffer = insertShorts(buffer, tmp, buffer.length, 0, tmp.length);
            buffer = insertShorts(buffer, new short[]{114}, buffer.length, 0, 1);
        }
        return buffer;
    }


    /*
     * Runs the screen, menus and worker threads of a MIDlet game from one canvas, with all game state
     * held in static fields that every thread shares. handleConfirm acts on the confirm key according to
     * gameMode. It mostly writes nextState, or calls showMessage or startWaitTask, and edits the shared unit,
     * gold and inventory data. Settings and saved games live in the record stores "S" and "G", and
     * base data comes from the resources "d" and "q". Each unit has four packed shorts in mapUnits
     * and a ten-short stat record in heroStats. runCommand passes a command through pendingCommand to
     * a new thread that runs run(), and waits until that thread has taken it.
     */


   // Handles the confirm action for the current game mode.
   private static void handleConfirm() {
      // Most cases only set nextState and return. The caller is expected to switch to that state
      // later.
      switch (gameMode) {
         case 0:
            // Confirm is ignored while a move or either pending flag is active.
            if (!moving && !moveLocked && !overviewActive) {
               nextState = 13;
            }
            return;
         case 1:
            // The selected menu entry is the list value at the cursor plus the menuScrollTop offset, so the
            // same cursor can map to different actions.
            switch (mainMenuCodes[menuCursor + menuScrollTop]) {
               case 0:
                  // Reads only the first byte of the saved game. currentSection is then taken from the
                  // level bits of unit 0's second word, using an arithmetic shift, so a negative
                  // level stays negative.
                  loadGame(true);
                  currentSection = (short)(mapUnits[1] >> 10);
                  nextState = 0;
                  return;
               case 1:
                  // Without a "G" store there is nothing to continue, so a message scene is shown
                  // and control returns to mode 1.
                  if (!recordStoreExists("G")) {
                     showMessage(467, 1);
                     return;
                  }

                  startWaitTask(1, -1);
                  return;
               case 2:
                  moving = false;
                  menuScrollTop = 0;
                  // New game: reload the base map and unit tables, then reset counters.
                  // exploredLayers gets the same 48-byte base size that loadGame reads.
                  loadMapData();
                  loadUnitData();
                  stepsTaken = 0;
                  flagI = true;
                  mapGrid = null;
                  currentSection = (short)(mapUnits[1] >> 10);
                  progressFlags = new byte[10];
                  exploredLayers = new byte[48];
                  moveLocked = true;
                  // These lines use activePlayer as it stands before it is set to 0 a few lines
                  // further down.
                  mapCursorCol = getTileX(activePlayer) - scrollX / tileWidth;
                  mapCursorRow = getTileY(activePlayer) - scrollY / tileHeight;
                  enemyCount = 0;
                  deaths = 0;
                  effectStep = 0;
                  dayCount = 0;
                  gold = 50;
                  activePlayer = 0;
                  intStateBW = -1;
                  intStateBX = -1;
                  spareSaveValue = -1;
                  eventStartDay = -1;
                  endingVariant = -1;
                  heroStats = new short[0];
                  showMessage(457, 27);
                  return;
               case 3:
                  loadSettings();
                  loadGame(true);
                  nextState = 8;
                  return;
               case 4:
                  nextState = 7;
                  return;
               case 5:
                  nextState = 6;
                  return;
               case 6:
                  try {
                     // Any exception from shutting down is swallowed, so the state does not change
                     // if destroyApp fails.
                     M.app.destroyApp(true);
                     return;
                  } catch (Exception e) {
                     return;
                  }
               case 7:
                  showMessage(464, 1);
                  nextState = 20;
                  break;
               default:
                  break;
            }
            return;
         case 4:
            // Confirm only takes effect when the game is idle: no pending action, no animation, no
            // movement, full alpha and the first player active.
            if (spellAvailable && !spellInProgress && hitUnit == -1 && !attackAnim && !moving && attackTarget == 100 && activePlayer == 0) {
               endCheckPending = false;
               nextState = 22;
               spellReturnState = 4;
               return;
            }
            break;
         case 5:
         case 9:
            // Waits until the pending redraw has happened, then returns to the saved state and
            // sets a 500 ms deadline.
            if (!needsRedraw) {
               nextState = returnState;
               setDeadline(500);
            }
            break;
         case 8:
            heldAction = 120;
            return;
         case 10:
            // The grid is 7 columns wide. For example, column 2 of row 1 gives cell 9.
            int cell = cursorCol + cursorRow * 7;
            if (heroName == null) {
               heroName = new short[0];
            }

            // The last cell of the grid removes an entry, the others append one.
            int rows = textOffsets[556] - textOffsets[555] <= 28 ? 4 : 5;
            if (cell == 7 * rows - 1) {
               heroName = resizeShortArray(heroName, heroName.length - 1);
               return;
            }
            // At most 6 entries are kept. Once full, further picks fall through and change
            // nothing.
            if (heroName.length < 6) {
               heroName = resizeShortArray(heroName, heroName.length + 1);
               heroName[heroName.length - 1] = textGlyphs[textOffsets[555] + cell];
               return;
            }
            break;
         case 11:
            nextState = 4;
            return;
         case 13:
         case 18:
            nextState = 0;
            return;
         case 15:
            if (selectedIndex != -1 && transferSource == -1) {
               returnState = gameMode;
               nextState = 17;
               return;
            }
            break;
         case 16:
            if (selectedIndex != -1) {
               // A non-zero count for the selected entry opens state 3. Otherwise the entry can be
               // bought for 30 gold, which sets its count to 1.
               if (inventoryPairs[selectedIndex + 1] > 0) {
                  selectedHero = listCursorRow + listScroll;
                  nextState = 3;
                  return;
               }
               if (gold >= 30) {
                  gold -= 30;
                  inventoryPairs[selectedIndex + 1] = 1;
                  needsRedraw = true;
                  return;
               }
            }
            break;
         case 17:
            nextState = returnState;
            return;
         case 20:
            // The confirm dialog acts on the state that opened it. From 15 it deletes the selected
            // entry and returns; from the main menu it exits.
            if (returnState == 15) {
               listScroll = 0;
               deleteCode(0, selectedIndex);
               nextState = returnState;
               return;
            }
            if (returnState == 1) {
               M.app.destroyApp(true);
               return;
            }
            break;
         case 21:
            // A non-zero startTime blocks repeated purchases until something clears it. A reset to
            // 0 happens here only when the cap is hit.
            if (startTime != 0L) {
               return;
            }

            startTime = timestampIfEnabled();
            // Each of the stat slots 3 + menuCursor is capped at 10. Hitting the cap shows scene
            // 468 and charges nothing.
            if (heroStats[selectedHero * 10 + 3 + menuCursor] >= 10) {
               startTime = 0L;
               showMessage(468, 21);
               return;
            }
            heroStats[selectedHero * 10 + 3 + menuCursor]++;
            heroStats[selectedHero * 10] = (short)(getHeroLevel(selectedHero) + 1);
            // Range grows to range + 3 * range / 2 with integer division. For example, 10 becomes
            // 25 and 3 becomes 7. getHeroLevelThreshold reads the short back as unsigned, so values up to
            // 65535 survive the cast.
            setHeroLevelThreshold(selectedHero, getHeroLevelThreshold(selectedHero) + 3 * getHeroLevelThreshold(selectedHero) / 2);
            return;
         case 22:
            currentSpell = -1;
            endCheckPending = false;
            spellInProgress = false;
            spellTargeting = false;
            nextState = spellReturnState;
            return;
         case 25:
            // The engine toggle is called, then its flag is set to true and saved, the level is
            // set to 7 and the main menu comes next.
            SoundManager.stopAll();
            SoundManager.soundEnabled = true;
            saveSettings();
            SoundManager.setRepeat(7);
            nextState = 1;
            return;
         case 26:
            // Moves transferAmount units from entry transferSource to entry transferTarget. A target inside the
            // current range is topped up and deleted once its count is at most 0. Otherwise a new
            // (type, count) pair is inserted at the end of the range, and shiftCodeIndex is
            // called.
            inventoryPairs[(transferSource << 1) + 1] -= transferAmount;
            if (transferTarget < getRowCount(0)) {
               inventoryPairs[(transferTarget << 1) + 1] += transferAmount;
               if (inventoryPairs[(transferTarget << 1) + 1] <= 0) {
                  deleteCode(0, transferTarget << 1);
               }
            } else if (transferAmount > 0) {
               inventoryPairs = insertBytes(inventoryPairs, new byte[]{inventoryPairs[transferSource << 1], (byte)transferAmount}, getRowStart(0) + (getRowCount(0) << 1), 0, 2);
               shiftCodeIndex(0, 1, 2);
            }

            // Clears the transfer selection so the next visit to state 15 starts with nothing
            // picked.
            transferSource = -1;
            transferTarget = -1;
            transferAmount = 0;
            nextState = 15;
            return;
         default:
            return;
      }
   }

   public final void showNotify() {
      // Returning to the foreground closes transient screens by sending them to their follow-up
      // state.
      if (gameMode == 17) {
         nextState = returnState;
      }

      if (gameMode == 11) {
         nextState = 4;
      }

      if (gameMode == 13 || gameMode == 18) {
         nextState = 0;
      }

      if (overviewActive) {
         closeOverview = true;
      }

      // Forces a full repaint and reloads stored settings, because the display may have been lost
      // while the game was hidden.
      needsRedraw = true;
      loadSettings();
   }

   // Starts a worker thread with the given command and waits until it has taken it.
   public static void runCommand(int command) {
      if (checkE != hashString(stringTable[5]) - keyOffset) {
         return;
      }
      // The new thread copies pendingCommand and sets it back to 0, which ends the busy wait below.
      // The command therefore cannot be overwritten before it is read.
      pendingCommand = command;
      new Thread(instance).start();

      while (pendingCommand != 0) {
         Thread.yield();
      }
   }

   // The first run repaints at a fixed frame delay until endTime is reached and then starts
   // the game; later runs act as the sound (-3) or repaint (-1) worker.
   public final void run() {
      // Only the first call goes through this branch. startupStage is raised after it, so every
      // later thread becomes a worker.
      if (startupStage < 1) {
         while (keyOffset < endTime) {
            // keyOffset advances only while the canvas is shown. While hidden, each pass yields
            // without moving toward endTime, as runCommand's wait does.
            if (this.isShown()) {
               long frameStart = System.currentTimeMillis();
               this.repaint();
               this.serviceRepaints();
               int elapsed;
               // Sleeps for the rest of the frame. For example, with frameDelay 50 and a 20 ms
               // paint, it sleeps 30 ms. A frame that overruns is not made up.
               if ((elapsed = (int)(System.currentTimeMillis() - frameStart)) < frameDelay) {
                  try {
                     Thread.sleep((long)(frameDelay - elapsed));
                  } catch (Exception e) {
                  }

                  keyOffset += (long)frameDelay;
                  continue;
               }
               keyOffset += (long)frameDelay;
            } else {
               Thread.yield();
            }
         }
         ++startupStage;

         try {
            M gameMidlet = (M)midlet;
            MIDlet midletRef = gameMidlet;
            M.app = gameMidlet;
            try {
               // Both property reads discard their results and swallow any failure.
               midletRef.getAppProperty("MIDlet-Version");
            } catch (Exception e) {
            }

            try {
               midletRef.getAppProperty("MIDlet-Url");
            } catch (Exception e) {
            }

            ((M)midlet).startGame();
            return;
         } catch (Exception e) {
            return;
         }
      }

      // Takes the command and releases the waiting runCommand caller. The worker then runs at the
      // lowest thread priority.
      int command = pendingCommand;
      pendingCommand = 0;
      Thread.currentThread().setPriority(1);

      while (!M.finished) {
         switch (command) {
            case -3:
               synchronized (this) {
                  // A queued sound plays at most once per 2000 ms after the last one. It also
                  // needs the previous vibrate window to have passed, unless its priority flag is
                  // set.
                  if (SoundManager.pendingSound >= 0 && System.currentTimeMillis() - SoundManager.lastPlayTime > 2000L) {
                     int soundIndex;
                     if ((soundIndex = SoundManager.pendingSound) >= 0 && (System.currentTimeMillis() - SoundManager.nextPlayTime > 0L || SoundManager.interruptible[soundIndex])) {
                        if (SoundManager.isSoundEnabled() && SoundManager.players[soundIndex] != null) {
                           try {
                              // The current player is stopped and released first, so only one
                              // sound plays at a time. Any failure here is ignored, and the new
                              // sound is still started.
                              SoundManager.players[SoundManager.currentPlayer].stop();
                              SoundManager.players[SoundManager.currentPlayer].deallocate();
                              SoundManager.currentPlayer = -1;
                           } catch (Exception e) {
                           }

                           try {
                              SoundManager.players[soundIndex].start();
                              SoundManager.currentPlayer = soundIndex;
                           } catch (Exception e) {
                           }
                        }

                        if (SoundManager.vibrationEnabled && SoundManager.vibrateOn[soundIndex]) {
                           if (SoundManager.vibrationEnabled) {
                              try {
                                 Display.getDisplay(M.app).vibrate(500);
                              } catch (Exception e) {
                                 // A device that rejects vibration has vibration switched off for
                                 // the rest of the session.
                                 SoundManager.vibrationEnabled = false;
                              }
                           }
                        }

                        SoundManager.nextPlayTime = SoundManager.soundDelays[soundIndex] + System.currentTimeMillis();
                     }

                     // The queued index is cleared even when the sound was skipped for timing, so
                     // a skipped sound is dropped rather than retried.
                     SoundManager.pendingSound = -1;
                     SoundManager.lastPlayTime = System.currentTimeMillis();
                  }
               }

               try {
                  Thread.sleep(20L);
               } catch (InterruptedException e) {
               }
               break;
            case -1:
               // Both workers lock this canvas, so a repaint and a sound step never run at the
               // same time. Each one sleeps 20 ms after releasing the lock, so neither keeps the
               // other out.
               synchronized (this) {
                  this.repaint();
                  this.serviceRepaints();
               }

               try {
                  Thread.sleep(20L);
               } catch (Exception e) {
               }
               break;
            default:
               break;
         }

         Thread.yield();
      }

      // The application is destroyed only when M.finished ends the worker loop.
      M.app.destroyApp(true);
   }

   /**
    * Writes the settings to store "S" and returns false on any failure. The write order here must
    * match the read order in loadSettings.
    */
   private static boolean saveSettings() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();

      try {
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(SoundManager.soundEnabled);
         out.writeBoolean(SoundManager.vibrationEnabled);
         out.writeByte(difficulty);
         out.writeByte(gameSpeed);
         out.writeBoolean(showGrid);
         out.writeBoolean(autoPlay);
         return saveRecord(bytes, "S");
      } catch (Exception e) {
         return false;
      }
   }

   private static void loadSettings() {
      if (recordStoreExists("S")) {
         try {
            RecordStore store = RecordStore.openRecordStore("S", false);
            DataInputStream in;
            // Reads record 1 in the order saveSettings writes it. An exception leaves the fields
            // read so far in place and skips closing the store.
            boolean soundOn = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readBoolean();
            // The engine toggle is called, then its flag is replaced with the stored value.
            SoundManager.stopAll();
            SoundManager.soundEnabled = soundOn;
            SoundManager.vibrationEnabled = in.readBoolean();
            difficulty = in.readByte();
            gameSpeed = in.readByte();
            showGrid = in.readBoolean();
            autoPlay = in.readBoolean();
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   // With headerOnly set, only the first byte of the saved game is read.
   private static void loadGame(boolean headerOnly) {
      if (recordStoreExists("G")) {
         if (!headerOnly) {
            // A full load first installs the base resource tables. The saved mapUnits, inventoryPairs
            // and inventoryRows then replace theirs, while the other base tables stay as
            // loaded.
            loadMapData();
            loadUnitData();
         }

         try {
            RecordStore store = RecordStore.openRecordStore("G", false);
            DataInputStream in;
            difficulty = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readByte();
            if (headerOnly) {
               store.closeRecordStore();
            } else {
               // The full record order is: header byte, cursor list, gold, stepsTaken, progressFlags,
               // a bit count, 48 bytes, packed bits, heroStats, mapUnits, inventoryPairs,
               // inventoryRows and five ints.
               heroName = new short[in.readByte()];

               for (int index = 0; index < heroName.length; ++index) {
                  heroName[index] = in.readShort();
               }

               gold = in.readShort();
               stepsTaken = in.readShort();
               progressFlags = readBytes(in, in.readByte());
               int bitCount = in.readInt();
               exploredLayers = readBytes(in, 48);
               // The packed bits take ceil(bitCount / 8) bytes. For example, 20 bits take 2 + 1 =
               // 3 bytes. The unpacked values are appended after the 48 fixed bytes.
               exploredLayers = insertBytes(exploredLayers, unpackBits(readBytes(in, bitCount / 8 + (bitCount % 8 <= 0 ? 0 : 1)), bitCount), exploredLayers.length, 0, 1);
               heroStats = readShorts(in, in.readByte());
               mapUnits = readShorts(in, in.readShort());
               inventoryPairs = readBytes(in, in.readShort());
               inventoryRows = readBytes(in, in.readShort());
               dayCount = in.readInt();
               intStateBW = in.readInt();
               intStateBX = in.readInt();
               spareSaveValue = in.readInt();
               eventStartDay = in.readInt();
               in.close();
               store.closeRecordStore();
               // Per-session counters are reset after a load. They are never read from the record.
               enemyCount = 0;
               deaths = 0;
               effectStep = 0;
               flagI = false;
            }
         } catch (Exception e) {
         }
      }
   }

   private static void loadMapData() {
      try {
         // Each array in resource "d" is preceded by a short length. A read failure leaves the
         // arrays loaded before it in place.
         DataInputStream in = openResource("d");
         troopTable = readShorts(in, in.readShort());
         codeInfoTable = readShorts(in, in.readShort());
         inventoryPairs = readBytes(in, in.readShort());
         inventoryRows = readBytes(in, in.readShort());
         in.close();
      } catch (Exception e) {
      }
   }

   private static void loadUnitData() {
      try {
         // Resource "q" uses the same layout of length-prefixed arrays as "d".
         DataInputStream in = openResource("q");
         eventTexts = readShorts(in, in.readShort());
         armorTable = readShorts(in, in.readShort());
         mapUnits = readShorts(in, in.readShort());
         in.close();
      } catch (Exception e) {
      }
   }

   private static short getRowStart(int index) {
      // Entry 0 holds the start offset and the count of the pair range in inventoryPairs, not a
      // coordinate.
      return (short)inventoryRows[index << 1];
   }

   private static short getRowCount(int index) {
      return (short)inventoryRows[(index << 1) + 1];
   }

   private static int getObjectGrowth(int unit) {
      return mapUnits[unit << 2] >> 5 & 7;
   }

   private static void setObjectGrowth(int unit, int growth) {
      if (growth > 7) {
         growth = 7;
      }

      // Keeps bits 0-4 and bits 8 and up, and replaces bits 5-7. For example, word 0x0123 with
      // growth 3 becomes 0x100 | 96 | 3 = 0x163.
      mapUnits[unit << 2] = (short)(mapUnits[unit << 2] & 31 | growth << 5 | mapUnits[unit << 2] >> 8 << 8);
   }

   private static int countCreatures(int unit) {
      // Unit 0's count is the sum of the counts in its inventoryPairs range. Other units keep the count
      // in the high bits of word 0.
      if (unit == 0) {
         int total = 0;

         for (int index = 0; index < getRowCount(0); ++index) {
            total += inventoryPairs[(index << 1) + 1 + getRowStart(0)];
         }

         return total;
      } else {
         return mapUnits[unit << 2] >> 8;
      }
   }

   private static int findUnitAt(short x, short y) {
      // Returns the first active unit on the tile. Slots holding -1 are skipped, and -100 means no
      // unit is there.
      for (short index = 0; index <= mapTurnOrder.length - 1; ++index) {
         if (mapTurnOrder[index] != -1 && x == getTileX(mapTurnOrder[index]) && y == getTileY(mapTurnOrder[index])) {
            return mapTurnOrder[index];
         }
      }

      return -100;
   }

   // Tile position is packed into the unit's second flag word: x in bits 0-4, y in bits 5-9.
   private static byte getTileX(int unit) {
      // Returns 0 when the check comparison fails, so every position lookup through this method
      // then reads as column 0.
      if (checkF != hashString(stringTable[17]) - keyOffset) {
         return 0;
      } else {
         return (byte)(mapUnits[(unit << 2) + 1] & 31);
      }
   }

   private static byte getTileY(int unit) {
      return (byte)(mapUnits[(unit << 2) + 1] >> 5 & 31);
   }

   private static short getMovesPerTurn(int unit) {
      if (unit == 0) {
         // For unit 0, the sum of slot 8 over all stat records stands in for the packed value.
         return (short)totalHeroMovement();
      } else {
         return (short)(mapUnits[(unit << 2) + 2] & 31);
      }
   }

   private static int getHeroAttack(int unit) {
      return heroStats[unit * 10 + 3];
   }

   private static int getHeroDefense(int unit) {
      return heroStats[unit * 10 + 4];
   }

   private static int getHeroSkill(int unit) {
      if (checkValueA != hashString(stringTable[6]) - keyOffset) {
         return 0;
      } else {
         return heroStats[unit * 10 + 5];
      }
   }

   // Stored as a short; negative values are read back as unsigned.
   private static int getHeroExperience(int unit) {
      // For example, a stored -1 reads back as 65535.
      return heroStats[unit * 10 + 1] >= 0 ? heroStats[unit * 10 + 1] : 65536 + heroStats[unit * 10 + 1];
   }

   private static int getHeroLevelThreshold(int unit) {
      return heroStats[unit * 10 + 2] >= 0 ? heroStats[unit * 10 + 2] : 65536 + heroStats[unit * 10 + 2];
   }

   private static int getHeroLevel(int unit) {
      return heroStats[unit * 10];
   }

   private static int getHeroWage(int unit) {
      // A negative stored health reads as 0.
      return Math.max(0, heroStats[unit * 10 + 7]);
   }

   private static int getHeroPower(int unit) {
      return heroStats[unit * 10 + 6];
   }

   private static void setHeroLevelThreshold(int unit, int threshold) {
      heroStats[unit * 10 + 2] = (short)threshold;
   }

   private static int totalHeroAttack() {
      int total = 0;

      for (int unit = 0; unit < heroStats.length / 10; ++unit) {
         total += getHeroAttack(unit);
      }

      // Adds 1 when findCodeIndex(43, 2) finds an entry.
      if (findCodeIndex(43, 2) != -1) {
         ++total;
      }

      return total;
   }

   private static int totalHeroDefense() {
      int total = 0;

      for (int unit = 0; unit < heroStats.length / 10; ++unit) {
         total += getHeroDefense(unit);
      }

      return total;
   }

   private static int totalHeroSkill() {
      if (checkC != hashString(stringTable[10]) - keyOffset) {
         return 0;
      } else {
         int total = 0;

         for (int unit = 0; unit < heroStats.length / 10; ++unit) {
            total += getHeroSkill(unit);
         }

         return total;
      }
   }

   private static int totalHeroUpkeep() {
      int total = 0;

      for (int unit = 0; unit < heroStats.length / 10; ++unit) {
         // Health is weighted by id + 1. For example, health 5 with id 2 adds 15.
         total += max(0, getHeroWage(unit) * (getHeroLevel(unit) + 1));
      }

      return total;
   }

   private static int totalHeroPower() {
      int total = 0;

      for (int unit = 0; unit < heroStats.length / 10; ++unit) {
         total += getHeroPower(unit);
      }

      return total;
   }

   private static int totalHeroMovement() {
      int total = 0;

      for (int unit = 0; unit < heroStats.length / 10; ++unit) {
         // The check is repeated for every record. A failed comparison makes each record add 0.
         total += checkD != hashString(stringTable[3]) - keyOffset ? (short)0 : heroStats[unit * 10 + 8];
      }

      return total;
   }

   private static int totalHeroSight() {
      int total = 0;

      for (int unit = 0; unit < heroStats.length / 10; ++unit) {
         total += heroStats[unit * 10 + 9];
      }

      return total;
   }

   private static void setObjectEvent(int unit, short event) {
      // Keeps the low 5 bits and puts the event code from bit 5 up. Bits that the old code held
      // above the new code's width are not kept.
      mapUnits[(unit << 2) + 2] = (short)(mapUnits[(unit << 2) + 2] & 31 | event << 5);
   }

   private static void markDefeated(int unit) {
      if (checkA != hashString(stringTable[2]) - keyOffset) {
         return;
      }
      // The level occupies the top 6 bits of a short, so the arithmetic shift gives -32 to 31. A
      // level of 0 or less becomes 31, and a positive level becomes its negative. For example, 5
      // becomes -5, and -5 becomes 31.
      int level = mapUnits[(unit << 2) + 1] >> 10;
      mapUnits[(unit << 2) + 1] = (short)(mapUnits[(unit << 2) + 1] & 1023 | (level <= 0 ? 31 : -level) << 10);
      // The cell lists are rebuilt after the change. If activePlayer then falls past the end of
      // mapDrawOrder, the turn moves on.
      buildObjectLists();
      if (activePlayer >= mapDrawOrder.length) {
         advanceActive();
      }
   }

   private static void startMove(int target) {
      attacking = true;
      // Sets up an attack move of unit 0 toward the target's tile. It builds the cost grid, then
      // the path, then highlights the start tile and marks the move as under way.
      stepsTaken = -14;
      activePlayer = 0;
      moverPixelX = getTileX(0) * tileWidth;
      moverPixelY = getTileY(activePlayer) * tileHeight;
      costMap = computeMoveCosts(mapGrid);
      passMapDirty = true;
      pathBuffer = route(mapGrid, costMap, getTileX(activePlayer), getTileY(activePlayer), getTileX(target), getTileY(target));
      redrawCells = new int[]{getTileX(activePlayer), getTileY(activePlayer), 1};
      moving = true;
      moveLocked = true;
   }

   // Builds a cost grid: 0 for blocked cells and cells holding a unit, 100 for free ones.
   private static byte[] computeMoveCosts(byte[] source) {
      // Two header bytes hold the column and row counts, and cells follow row by row.
      byte[] costs = new byte[mapCols * mapRows + 2];
      costs[0] = (byte)mapCols;
      costs[1] = (byte)mapRows;

      for (byte row = 0; row < mapRows; ++row) {
         for (byte col = 0; col < mapCols; ++col) {
            // Sprites whose tileClasses class is 2 or more block the cell. A free cell is then
            // also blocked when a unit with a count of 0 or more stands on it.
            costs = setCell(costs, col, row, tileClasses[getTileSprite(source, col, row)] >= 2 ? (byte)0 : 100);
            if (getCell(costs, col, row) != 0) {
               int unit;
               if ((unit = findUnitAt((short)col, (short)row)) != -100 && countCreatures(unit) >= 0) {
                  costs = setCell(costs, col, row, (byte)0);
               }
            }
         }
      }

      return costs;
   }

    /*
     * Runs a turn-based unit game on a 7 by 7 grid whose odd and even rows are offset. Each unit is a
     * packed 8-short record in unitData and each unit type is a typeStride-short record in
     * troopTable; small getters and setters unpack and repack those bit fields. advanceMove is the
     * per-tick driver: while pathBuffer holds x,y byte pairs it walks the active unit cell by cell,
     * and when idle it lets automatic play pick a retreat, a special action, an attack or a shortened
     * move. buildThreatMap and getCellCost turn positions into the cost grid buildPath reads, and
     * saveGame writes the state in one fixed order.
     */


   /**
    * Each tab gets 110/rows pixels and is built from a left cap, 16-pixel middle pieces and a
    * right cap; the highlighted sprite set starts at 672 for selectedChoice and 669 otherwise. A rows
    * value of 0 throws ArithmeticException.
    */
   private static void drawTabBar(int rows) {
      int width = 110 / rows;

      for(int tab = 0; tab < choiceTextIds.length; ++tab) {
         int sprite = tab != selectedChoice ? 669 : 672;
         drawCompositeOrMirror(screenGraphics, sprite, 9 + tab * width, 147, false, activeClip);
         // With rows 2 the width is 55, so 55/16-1 gives two middle pieces at offsets 16 and 32,
         // and the right cap at offset 39 overlaps the last of them.
         int middleCount = width / 16 - 1;

         for(int part = 0; part < middleCount; ++part) {
            // The shift binds after the addition, so this is (part+1)*16.
            drawCompositeOrMirror(screenGraphics, sprite + 1, 9 + tab * width + (part + 1 << 4), 147, false, activeClip);
         }

         // The right cap is anchored to the tab's right edge, so it always closes the tab even
         // when width is not a multiple of 16.
         drawCompositeOrMirror(screenGraphics, sprite + 2, 9 + (tab + 1) * width - 16, 147, false, activeClip);
      }

   }

   /**
    * Field order here is the file format; a loader must read the same types in the same order or
    * every later value shifts.
    */
   private static boolean saveGame(){
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();

      try {
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(difficulty);
         // Array counts are written as one byte, so heroName, progressFlags and heroStats
         // must stay under 256 entries to be read back whole.
         out.writeByte(heroName.length);

         int index;
         for(index = 0; index < heroName.length; ++index) {
            out.writeShort(heroName[index]);
         }

         // gold and stepsTaken go out as 16-bit shorts, keeping only their low 16 bits.
         out.writeShort(gold);
         out.writeShort(stepsTaken);
         out.writeByte(progressFlags.length);
         out.write(progressFlags);
         // The int is the length of the tail after the 48-byte head, written before the packed
         // tail so the tail's original size is known.
         out.writeInt(exploredLayers.length - 48);
         out.write(copyBytesRange(exploredLayers, 0, 1, 48));
         out.write(packBits(copyBytesRange(exploredLayers, 48, 1, exploredLayers.length - 48)));
         out.writeByte(heroStats.length);

         for(index = 0; index < heroStats.length; ++index) {
            out.writeShort(heroStats[index]);
         }

         // Keeps the low 10 bits and puts currentSection above them, so the value is saved inside the
         // mapUnits array.
         mapUnits[1] = (short)(mapUnits[1] & 1023 | currentSection << 10);
         out.writeShort(mapUnits.length);

         for(index = 0; index < mapUnits.length; ++index) {
            out.writeShort(mapUnits[index]);
         }

         out.writeShort(inventoryPairs.length);
         out.write(inventoryPairs);
         out.writeShort(inventoryRows.length);
         out.write(inventoryRows);
         out.writeInt(dayCount);
         out.writeInt(intStateBW);
         out.writeInt(intStateBX);
         out.writeInt(spareSaveValue);
         out.writeInt(eventStartDay);
         // Returns saveRecord's result under the key "G"; any exception raised while writing the
         // stream makes the method return false.
         return saveRecord(bytes, "G");
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Each axis moves only if the new offset stays within 0..max; a step that would overshoot is
    * dropped, not clamped, so scrollX 3 with maxScrollX 4 and dx 2 stays at 3.
    */
   private static void scrollMap(int dx, int dy) {
      if (scrollX + dx >= 0 && scrollX + dx <= maxScrollX) {
         scrollX += dx;
      }

      if (scrollY + dy >= 0 && scrollY + dy <= maxScrollY) {
         scrollY += dy;
      }

   }

   private static short getTypeAnimation(int type) {
      // The accessors below index troopTable at type*troopRecordSize plus a word offset, then mask out
      // one bit field of that word.
      return (short)(troopTable[type * troopRecordSize] & 127);
   }

   private static short getTypeNameText(int type) {
      return (short)(troopTable[type * troopRecordSize] >> 7);
   }

   private static short getTypeHealth(short type) {
      return troopTable[type * troopRecordSize + 1];
   }

   private static short getCreatureHealth(int unit) {
      // Word 1 of the type record, halved with integer division when either rank slot holds 1, so
      // 7 becomes 3.
      return (short)(troopTable[getUnitType(unit) * troopRecordSize + 1] / (hasUnitEffect(unit, 1) ? 2 : 1));
   }

   private static short getTypeRange(int type) {
      // Word 2 holds flag A in bit 0, a 3-bit value in bits 1-3, flag B in bit 4 and a 4-bit value
      // in bits 5-8.
      return (short)(troopTable[type * troopRecordSize + 2] >> 1 & 7);
   }

   private static byte getTypeSpeed(int type) {
      return (byte)(troopTable[type * troopRecordSize + 2] >> 5 & 15);
   }

   private static byte getTypeAttack(int type, int slot) {
      // Each slot word carries a 5-bit value in bits 0-4 and a 5-bit level in bits 5-9.
      return (byte)(troopTable[type * troopRecordSize + 3 + slot] & 31);
   }

   private static byte getTypeDefense(int type, int slot) {
      return (byte)(troopTable[type * troopRecordSize + 3 + slot] >> 5 & 31);
   }

   private static boolean isShooterType(int type) {
      boolean result = false;
      // Reports false when the stored hash does not match, whatever the type's bit says.
      if(intStateDN != hashString(GameCanvas.stringTable[16]) - GameCanvas.keyOffset){
          return result;
      }

      if((troopTable[type * troopRecordSize + 2] & 1) > 0) {
         result = true;
      }

      return result;
   }

   private static boolean isFlyerType(int type) {
      boolean result = false;
      if(intStateDO != hashString(GameCanvas.stringTable[18]) - GameCanvas.keyOffset){
          return result;
      }

      if((troopTable[type * troopRecordSize + 2] >> 4 & 1) > 0) {
         result = true;
      }

      return result;
   }

   private static short getUnitType(int unit) {
      // No bounds check here, unlike the getters below that return -1 past the end of battleUnits.
      return (short)(battleUnits[unit << 3] & 31);
   }

   private static byte getUnitCol(int unit) {
      // Bits 5-9 of word 0, which the movement code uses as the unit's x cell.
      return battleUnits.length > unit << 3 ? (byte)(battleUnits[unit << 3] >> 5 & 31) : -1;
   }

   private static byte getUnitRow(int unit) {
      return battleUnits.length > unit << 3 ? (byte)(battleUnits[unit << 3] >> 10 & 31) : -1;
   }

   private static int getUnitStrength(int unit) {
      // Returns -1 for units past the end of battleUnits, which setUnitStrength uses to skip missing
      // records.
      return battleUnits.length > (unit << 3) + 1 ? battleUnits[(unit << 3) + 1] : -1;
   }

   private static int getAttackBonus(int unit) {
      return battleUnits[(unit << 3) + 2] & 15;
   }

   private static int getDefenseBonus(int unit) {
      return battleUnits[(unit << 3) + 3];
   }

   private static int getUnitMoves(int unit) {
      // Reports 0 instead of word 4 when the guard hash does not match.
      if(checkF != hashString(GameCanvas.stringTable[17]) - GameCanvas.keyOffset){
          return 0;
      }

      return battleUnits[(unit << 3) + 4];
   }

   private static int getUnitSide(int unit) {
      // The side is stored from bit 4 of word 5 upward.
      int target = battleUnits[(unit << 3) + 5] >> 4;
      // A unit with rank flag 4 has its side swapped: opponentUnit becomes 0 and any other side
      // becomes opponentUnit.
      if(hasUnitEffect(unit, 4)) {
         if(target == opponentUnit) {
            return 0;
         }

         target = opponentUnit;
      }

      return target;
   }

   private static boolean hasUnitEffect(int unit, int effect) {
      // True when either effect slot equals the effect value, so an effect can occupy slot 1 or slot 2.
      if(getUnitEffect(unit, 1) != effect && getUnitEffect(unit, 2) != effect) {
         return false;
      } else {
         return true;
      }
   }

   private static boolean unitHasTrait(int unit, int trait) {
      return traitListHas(getUnitType(unit), trait);
   }

   private static boolean traitListHas(short type, int trait) {
      boolean found = false;
      int index = 1;

      int count;
      // The low 5 bits of word 5 count the traits; trait n sits in word 5+n/3 shifted by 5*(n%3),
      // so traits 1 and 2 are bits 5-9 and 10-14 of word 5, and trait 3 is bits 0-4 of word 6.
      if((count = troopTable[type * troopRecordSize + 5] & 31) > 0) {
         for(; index <= count; ++index) {
            if(trait == (troopTable[type * troopRecordSize + 5 + index / 3] >> 5 * (index % 3) & 31)) {
               found = true;
            }
         }
      }

      return found;
   }

   private static boolean unitHasEither(int unit, int first, int second){
       return  (!unitHasTrait(unit, first) && !unitHasTrait(unit, second)) ? false : true;
   }

   private static int getUnitEffect(int unit, int slot) {
      if(expectedHash != hashString(GameCanvas.stringTable[4]) - GameCanvas.keyOffset){
          return 0;
      }

      // Slot 1 is bits 0-3 of word 6 and slot 2 is bits 8-11; both read as 0 when the guard hash
      // does not match.
      return slot == 1 ? battleUnits[(unit << 3) + 6] & 15 : battleUnits[(unit << 3) + 6] >> 8 & 15;
   }

   private static void setUnitCol(int unit, int value) {
      // The other two fields are re-read and repacked; value is not masked, so anything above 31
      // spills into the y bits.
      battleUnits[unit << 3] = (short)(getUnitType(unit) | value << 5 | getUnitRow(unit) << 10);
   }

   private static void setUnitRow(int unit, int value) {
      battleUnits[unit << 3] = (short)(getUnitType(unit) | getUnitCol(unit) << 5 | value << 10);
   }

   private static void setUnitStrength(int unit, int value) {
      short previous = battleUnits[(unit << 3) + 1];
      // Only units with a stored record are written, and strength never goes below 0.
      if(getUnitStrength(unit) >= 0) {
         battleUnits[(unit << 3) + 1] = (short)max(0, value);
         // In mode 4 a loss marks the unit 3 if it survives, or 4 and sets endCheckPending if it drops
         // to 0.
         if(gameMode == 4 && previous > value) {
            if(value > 0) {
               animStates[unit] = 3;
            } else {
               animStates[unit] = 4;
               endCheckPending = true;
            }
         }

      }
   }

   private static void setAttackBonus(int unit, int value) {
      battleUnits[(unit << 3) + 2] = (short)value;
   }

   private static void setDefenseBonus(int unit, int value) {
      battleUnits[(unit << 3) + 3] = (short)value;
   }

   private static void setUnitMoves(int unit, int value) {
      battleUnits[(unit << 3) + 4] = (short)value;
   }

   private static void setRetaliated(int unit, int value) {
      battleUnits[(unit << 3) + 7] = (short)value;
   }

   private static void setUnitEffect(int unit, int effect, int duration, int slot) {
      int effect1 = getUnitEffect(unit, 1);
      int effect2 = getUnitEffect(unit, 2);
      // Slot 1 and slot -1, unless effect1 is set and effect2 empty, take the shift path: with word
      // 0x0205 and effect 0 the result is 0x0500, so effect1 becomes 0 and the old effect1 5 moves into
      // effect2. Other slots write effect into effect2 and keep the low byte.
      if(slot != 1 && (slot != -1 || effect1 != 0 && (effect1 == 0 || effect2 == 0))) {
         battleUnits[(unit << 3) + 6] = (short)(battleUnits[(unit << 3) + 6] & 255 | (effect & 15) << 8 | (duration & 15) << 12);
      } else {
         // new low byte; the previous value is shifted up by one byte
         battleUnits[(unit << 3) + 6] = (short)(effect & 15 | (duration & 15) << 4 | battleUnits[(unit << 3) + 6] << 8);
      }

   }

   private static void addUnit(int index, int side, int type, int strength, int x, int y) {
      if(battleUnits != null) {
         // A blank 8-short record is passed to insertShorts at offset index<<3, so later units'
         // records move up by one record.
         battleUnits = insertShorts(battleUnits, new short[8], index << 3, 0, 8);
         if(battleDrawOrder.length <= index) {
            battleDrawOrder = insertInts(battleDrawOrder, new int[]{battleDrawOrder.length}, battleDrawOrder.length, 0, 1);
         }
      } else {
         // With no units yet only index 0 can be added.
         if(index != 0){
             return;
         }

         battleUnits = new short[8];
         if(battleDrawOrder.length <= index) {
            battleDrawOrder = new int[1];
         }
      }
      // The record is still zero here, so the owner and column parts come out 0 and only the type
      // is really set.
      battleUnits[index << 3] = (short)(type | getUnitCol(index) << 5 | getUnitRow(index) << 10);
      setUnitStrength(index, strength);
      setUnitCol(index, x);
      setUnitRow(index, y);
      battleUnits[(index << 3) + 5] = (short)(0 | side << 4);
      // Word 4, the reach read by getUnitMoves, starts from the 4-bit value in bits 5-8 of the
      // type's word 2.
      setUnitMoves(index, getTypeSpeed(type));
   }

   /**
    * Returns null when the guard hash does not match; otherwise 51 bytes, two header bytes of 7
    * followed by room for the 49 cells the loops fill.
    */
   private static byte[] buildThreatMap(){
       if(keyHashA != hashString(GameCanvas.stringTable[1]) - GameCanvas.keyOffset){
           return null;
       }

       byte[] map = new byte[51];
       map[0] = 7;
       map[1] = 7;

      for(int x = 0; x < 7; ++x) {
         for(int y = 0; y < 7; ++y) {
            // Every cell is 100 when the active unit's type has flag B; otherwise each cell gets
            // its getCellCost value.
            map = setCell(map, x, y, isFlyerType(getUnitType(activeUnit)) ? (byte)100 : getCellCost(x, y));
         }
      }

      return map;
   }

   /**
    * Returns 0 for a cell holding a living unit from battleDrawOrder, -100 for a listed blocked cell,
    * and 100 for a free cell; the occupancy check runs first.
    */
   private static byte getCellCost(int x, int y) {
      int index;
      for(index = 0; index < battleDrawOrder.length; ++index) {
         if(x == getUnitCol(battleDrawOrder[index]) && y == getUnitRow(battleDrawOrder[index]) && getUnitStrength(battleDrawOrder[index]) > 0) {
            return 0;
         }
      }

      if(blockedCells.length > 0) {
         for(index = 0; index < blockedCells.length / 2; ++index) {
            // A blocked entry at 0,0 is never matched, so that cell is reported as free even when
            // listed.
            if((x != 0 || y != 0) && x == blockedCells[index << 1] && y == blockedCells[(index << 1) + 1]) {
               return -100;
            }
         }
      }

      return 100;
   }

   /**
    * Called once per tick: with a path it advances the walk, otherwise it may start the active
    * unit's automatic turn.
    */
   private static void advanceMove() {
      if (pathBuffer != null) {
         short reached;
         // findUnitAt returns 100 when no unit is found; on the last pair with a unit there, the
         // walker stops one cell short of it.
         if (pathIndex == pathBuffer.length - 2 && (reached = findUnitAt(activePlayer, pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) != 100) {
            moving = false;
            boardDirty = true;
            if (pathBuffer.length > 2) {
               // The pair before the goal is the cell next to the occupied goal; a one-cell path
               // leaves the unit where it was.
               setUnitCol(activeUnit, pathBuffer[pathBuffer.length - 4]);
               setUnitRow(activeUnit, pathBuffer[pathBuffer.length - 3]);
            }

            pathIndex = 0;
            pathBuffer = null;
            // A unit other than the walker ends the move through resolveAttack, after clearing the
            // ranks if rank flag 6 is set.
            if (reached < 100 && reached != activeUnit) {
               if (hasUnitEffect(activeUnit, 6)) {
                  setUnitEffect(activeUnit, 0, 0, -1);
               }

               resolveAttack(activeUnit, reached, 0);
            } else {
               selectNextUnit();
            }
         } else if (pathIndex > pathBuffer.length - 2) {
            moving = false;
            setUnitCol(activeUnit, pathBuffer[pathBuffer.length - 2]);
            setUnitRow(activeUnit, pathBuffer[pathBuffer.length - 1]);
            pathIndex = 0;
            pathBuffer = null;
            selectNextUnit();
         } else {
            // Screen coordinates move toward the current cell through clampStep; pathIndex only
            // advances by 2 once both match the target exactly.
            activeUnitX = clampStep(activeUnitX, cellScreenX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1]));
            intStateCK = clampStep(intStateCK, cellScreenY(pathBuffer[pathIndex + 1]));
            if (activeUnitX == cellScreenX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1]) && intStateCK == cellScreenY(pathBuffer[pathIndex + 1])) {
               pathIndex += 2;
            }

         }
      } else if (!attackAnim && !spellTargeting && !spellInProgress && !boardDirty && attackTarget == 100) {
         // Runs only when no animation, cast, pending action or finished move is active and
         // attackTarget is 100, and only if the unit's low 3 state bits are clear.
         if (!flagI && (animStates[activeUnit] & 7) == 0) {
            if (attackFinished) {
               attackFinished = false;
               selectNextUnit();
            }

            // The unit acts automatically when alive and on the default side, when autoPlay is on,
            // when it has rank flag 5, or for type 19 on a random draw while autoCheckDone is 0.
            if (getUnitStrength(activeUnit) > 0 && (getUnitSide(activeUnit) == opponentUnit || autoPlay || hasUnitEffect(activeUnit, 5) || getUnitType(activeUnit) == 19 && autoCheckDone == 0 && randomUpTo(5) == 1)) {
               int nearest = findAdjacentEnemy(activeUnit);
               // Retreat is forced by rank flag 5, or taken by units with trait 1 or 3 whose
               // strength is under half that of the unit findAdjacentEnemy returns.
               if (hasUnitEffect(activeUnit, 5) || unitHasEither(activeUnit, 1, 3) && nearest != -1 && 2 * getUnitStrength(activeUnit) < getUnitStrength(nearest)) {
                  // try up to ten random free cells to retreat to
                  int tries = 0;

                  while(true) {
                     boolean relocated;
                     short cellX = (short)randomUpTo(6);
                     short cellY = (short)(1 + randomUpTo(4));
                     // A cell is taken if the grid marks it positive, no living unit stands there
                     // and findEnemyAround returns -1; the counter is checked after each failure, so
                     // eleven cells are tried in all.
                     if (getCell(costMap, cellX, cellY) > 0 && getCellCost(cellX, cellY) != 0 && findEnemyAround(activeUnit, cellX, cellY) == -1) {
                        pathBuffer = route(mapGrid, costMap, getUnitCol(activeUnit), getUnitRow(activeUnit), (byte)cellX, (byte)cellY);
                        startMove();
                        relocated = true;
                     } else {
                        if (++tries <= 10) {
                           continue;
                        }

                        relocated = false;
                     }

                     if (relocated) {
                        // After a retreat any rank slot holding 5 is cleared through setUnitEffect,
                        // so the forced retreat does not repeat.
                        if (getUnitEffect(activeUnit, 1) == 5) {
                           setUnitEffect(activeUnit, 0, 0, 1);
                        }

                        if (getUnitEffect(activeUnit, 2) == 5) {
                           setUnitEffect(activeUnit, 0, 0, 2);
                        }

                        return;
                     }
                     break;
                  }
               }

               short unitType = getUnitType(activeUnit);
               passMapDirty = true;
               int target = -1;
               int other;
               // Trait 1 units pick without pathing: units with trait 2 or 5 are replaced first,
               // trait 18 units are kept unless another trait 18 unit costs less, and otherwise
               // the lowest move cost wins.
               if (unitHasTrait(activeUnit, 1)) {
                  for(other = 0; other < battleDrawOrder.length; ++other) {
                     if (getUnitStrength(other) > 0 && getUnitSide(activeUnit) != getUnitSide(other) && !hasUnitEffect(other, 6)) {
                        if (target == -1) {
                           target = other;
                        }

                        if (unitHasEither(target, 2, 5)) {
                           target = other;
                        } else if (unitHasTrait(target, 18)) {
                           if (unitHasTrait(other, 18) && getCreatureHealth(target) > getCreatureHealth(other)) {
                              target = other;
                           }
                        } else if (!unitHasEither(other, 2, 5)) {
                           if (unitHasTrait(other, 18)) {
                              target = other;
                           } else if (getCreatureHealth(target) > getCreatureHealth(other)) {
                              target = other;
                           }
                        }
                     }
                  }
               } else if (!unitHasTrait(activeUnit, 18)) {
                  short shortest = 127;

                  // Other units choose by path length, starting from a ceiling of 127 steps, and
                  // skip units whose side is negative.
                  for(other = 0; other < battleDrawOrder.length; ++other) {
                     if (getUnitStrength(other) > 0 && getUnitSide(other) >= 0 && getUnitSide(activeUnit) != getUnitSide(other) && !hasUnitEffect(other, 6)) {
                        // Reach is word 4 of the unit's record; the threat map is rebuilt per
                        // candidate because the ring edits below change it.
                        int reach = getUnitMoves(activeUnit);
                        costMap = buildThreatMap();
                        int otherX;
                        int otherY;
                        int row;
                        if (isFlyerType(getUnitType(activeUnit)) || unitHasEither(activeUnit, 3, 4)) {
                           otherX = getUnitCol(other);
                           otherY = getUnitRow(other);

                           // open the cells around the target
                           for(row = max(0, otherY - 1); row <= min(6, otherY + 1); ++row) {
                              // Offset rows make the ring depend on parity: for a target at 3,2
                              // the rows above and below cover columns 2-3 and its own row 2-4,
                              // while for an odd row the other rows cover columns 3-4.
                              int col = row != otherY && otherY % 2 != 0 ? otherX : max(0, otherX - 1);

                              for(int lastCol = row != otherY && otherY % 2 != 1 ? otherX : min(6, otherX + 1); col <= lastCol; ++col) {
                                 // Only occupied or blocked cells in the ring are set to 0; free
                                 // cells keep their map value.
                                 if (getCellCost(col, row) != 100) {
                                    costMap = setCell(costMap, col, row, (byte)0);
                                 }
                              }
                           }
                        }

                        if ((pathBuffer = route((byte[])null, costMap, getUnitCol(activeUnit), getUnitRow(activeUnit), getUnitCol(other), getUnitRow(other))) != null) {
                           // A target with trait 1 or 18 within reach, counting one step per byte
                           // pair, is taken at once and ends the search.
                           if (reach >= pathBuffer.length / 2 && unitHasEither(other, 1, 18)) {
                              target = (short)other;
                              break;
                           }

                           if (pathBuffer.length / 2 < shortest) {
                              shortest = (short)(pathBuffer.length / 2);
                              target = (short)other;
                           }
                        }
                     }
                  }
               } else {
                  // Trait 18 units ignore units with trait 6, and a type 17 unit beats every other
                  // choice, so the scan stops once the target is type 17.
                  for(other = 0; other < battleDrawOrder.length; ++other) {
                     if (getUnitStrength(other) > 0 && getUnitSide(activeUnit) != getUnitSide(other) && !hasUnitEffect(other, 6) && !unitHasTrait(other, 6)) {
                        if (target == -1) {
                           target = other;
                        }

                        if (getUnitType(target) == 17) {
                           break;
                        }

                        if (unitHasTrait(target, 18)) {
                           if (unitHasTrait(other, 18)) {
                              if (getCreatureHealth(target) > getCreatureHealth(other)) {
                                 target = other;
                              }
                           }
                        } else if (getUnitType(other) == 17) {
                           target = other;
                        } else if (unitHasTrait(other, 18)) {
                           target = other;
                        } else if (getCreatureHealth(target) > getCreatureHealth(other)) {
                           target = other;
                        }
                     }
                  }
               }

               if (target != -1) {
                  // The grid and the ring around the chosen target are rebuilt the same way before
                  // the final path is made.
                  costMap = buildThreatMap();
                  int targetX;
                  int targetY;
                  if (isFlyerType(getUnitType(activeUnit)) || unitHasEither(activeUnit, 3, 4)) {
                     targetX = getUnitCol(target);
                     targetY = getUnitRow(target);

                     for(int row = max(0, targetY - 1); row <= min(6, targetY + 1); ++row) {
                        int col = row != targetY && targetY % 2 != 0 ? targetX : max(0, targetX - 1);

                        for(int lastCol = row != targetY && targetY % 2 != 1 ? targetX : min(6, targetX + 1); col <= lastCol; ++col) {
                           if (getCellCost(col, row) != 100) {
                              costMap = setCell(costMap, col, row, (byte)0);
                           }
                        }
                     }
                  }

                  pathBuffer = route((byte[])null, costMap, getUnitCol(activeUnit), getUnitRow(activeUnit), getUnitCol(target), getUnitRow(target));
               } else {
                  pathBuffer = null;
               }

               if (pathBuffer != null) {
                  // Trait 18 always, and trait 8 on a random draw, turns the path into a special
                  // action aimed at the path's last cell instead of a move.
                  if (unitHasTrait(activeUnit, 18) || unitHasTrait(activeUnit, 8) && randomUpTo(6) == 2) {
                     boardCursorCol = pathBuffer[pathBuffer.length - 2];
                     boardCursorRow = pathBuffer[pathBuffer.length - 1];
                     short victim = findUnitAt(-1, boardCursorCol, boardCursorRow);
                     // On a nonzero side the level is 1 plus strength over move cost, so strength
                     // 9 with cost 4 gives 3; side 0 uses totalHeroSkill.
                     spellPower = getUnitSide(activeUnit) != 0 ? 1 + getUnitStrength(activeUnit) / getCreatureHealth(activeUnit) : totalHeroSkill();
                     int[] choices = null;
                     massSpell = false;
                     switch(getUnitType(activeUnit)) {
                        case 2:
                           choices = new int[]{hasUnitEffect(victim, 2) && !unitHasTrait(victim, 17) ? 11 : 1};
                           break;
                        case 8:
                           choices = new int[]{unitHasTrait(victim, 17) ? 10 : 11, 10};
                           break;
                        case 12:
                           choices = new int[]{17};
                           massSpell = true;
                           break;
                        case 13:
                           choices = new int[]{hasUnitEffect(victim, 2) && !unitHasTrait(victim, 17) ? 11 : 1, 12, 9};
                           break;
                        case 14:
                           choices = new int[]{unitHasTrait(victim, 17) ? 9 : 18, 10, 9};
                           break;
                        case 19:
                           choices = new int[]{2, 21, 22, 20};
                           massSpell = true;
                           break;
                        default:
                           choices = new int[]{20, 21, 22, 2};
                     }

                     // The action is drawn at random from the type's choice list; types 12 and 19
                     // also set massSpell.
                     currentSpell = choices[randomUpTo(choices.length - 1)];
                     spellInProgress = true;
                     actionStep = 0;
                     pathBuffer = null;
                     moving = false;
                     animStates[activeUnit] = 6;
                     hitUnit = -1;
                     return;
                  }

                  short endUnit;
                  // A type with flag A that reaches a unit and has no better move from
                  // findAdjacentEnemy attacks from range: the target index is stored in attackTarget and
                  // the walk is dropped.
                  if (pathBuffer.length > 2 && (endUnit = findUnitAt(activePlayer, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1])) < 100 && isShooterType(unitType) && findAdjacentEnemy(activeUnit) == -1) {
                     attackTarget = endUnit;
                     attackAnim = true;
                     moving = false;
                     pathBuffer = null;
                     animStates[activeUnit] = 6;
                     return;
                  }

                  // Reach is counted in bytes, two per cell, with a floor of one cell: reach 3
                  // gives 6.
                  int ownReach = max(2, 2 * getUnitMoves(activeUnit));
                  endUnit = findUnitAt(activePlayer, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
                  int enemyReach = max(2, 2 * getUnitMoves(endUnit));
                  if (ownReach < pathBuffer.length) {
                     if (!isShooterType(getUnitType(endUnit)) && getUnitStrength(activeUnit) <= getUnitStrength(endUnit)) {
                        // A weaker unit facing a target without flag A stops outside the target's
                        // reach and usually one cell further: path 12, own 6, enemy 4 gives min(6,
                        // 12-4-2) = 6.
                        pathBuffer = resizeByteArray(pathBuffer, max(0, min(ownReach, pathBuffer.length - enemyReach - (randomUpTo(3) != 1 ? 2 : 0))));
                     } else {
                        pathBuffer = resizeByteArray(pathBuffer, max(0, ownReach));
                     }

                     // A path resized to nothing means no move, so the turn passes on.
                     if (pathBuffer.length == 0) {
                        pathBuffer = null;
                        selectNextUnit();
                        return;
                     }
                  }

                  startMove();
                  return;
               }

               // No target or no path ends the turn without moving.
               selectNextUnit();
            }

            // Set after each automatic turn, so the random type 19 trigger above, which needs it
            // at 0, does not fire again.
            autoCheckDone = 1;
         }

         // Cleared on every idle tick that gets past the gate, so a pause only skips one tick.
         flagI = false;
      }
   }



    /*
     * Runs a turn-based battle on a small offset-hex board. It picks the acting unit by a per-unit
     * value, marks which cells it can reach, and resolves attacks with randomized damage that can
     * trigger one counterattack. It detects the end of the battle and builds the result text, rewards
     * included. All state is static and shared: selectNextUnit sets activeUnit, activePlayer and
     * confirmed, and computeMoveCosts and checkBattleEnd read them. resolveAttack leaves attackTarget,
     * hitUnit and animStates behind, and checkBattleEnd uses them to start the queued counterattack.
     * Grid cells become pixels only through cellScreenX and cellScreenY.
     */

	private static int intStateCK;

	/**
	 * getUnitCol supplies the column and getUnitRow the row. The result is the index of a
	 * unit on another side touching this one, or -1.
	 */
	private static int findAdjacentEnemy(int unit) {
		return findEnemyAround(unit, getUnitCol(unit), getUnitRow(unit));
	}

	// Looks for a unit in the hex cells around (col, row).
	private static int findEnemyAround(int unit, int col, int row) {
		// Rows are clamped to 0..6. On the unit's own row, columns col-1..col+1 are scanned. On
		// the rows above and below, odd rows scan col..col+1 and even rows scan col-1..col,
		// matching the half-cell shift cellScreenX gives odd rows. For example, from (3,2) rows 1
		// and 3 check columns 2..3 and row 2 checks 2..4.
		for (int r = max(0, row - 1); r <= min(6, row + 1); r++) {
			for (int c = r != row && row % 2 != 0 ? col : max(0,
					col - 1); c <= (r != row && row % 2 != 1 ? col
							: min(6, col + 1)); c++) {
				short aUnit;
				// Units sharing this unit's target come back as 110+index, so the < 100 test skips
				// them and the unit itself. Only a unit with a different target is returned.
				if ((aUnit = findUnitAt(getUnitSide(unit), c, r)) < 100) {
					return aUnit;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the first living unit standing on the cell. It returns 110+index when a target other
	 * than -1 is given and matches that unit's target, and 100 when the cell is empty. Because
	 * only the first living occupant is examined, a match behind it on the same cell is never
	 * seen.
	 */
	private static short findUnitAt(int target, int col, int row) {
		for (short unitIndex = 0; unitIndex <= battleDrawOrder.length
				- 1; unitIndex++) {
			if (col == getUnitCol(unitIndex) && row == getUnitRow(unitIndex)
					&& getUnitStrength(unitIndex) > 0) {
				if (target != -1 && getUnitSide(unitIndex) == target) {
					return (short)(110 + unitIndex);
				}
				return unitIndex;
			}
		}
		return 100;
	}

	/**
	 * mode 1 reads slot 1 of the type tables and may halve damage by path length. Other modes read
	 * slot 0. Only mode 0 can queue a counterattack, which is why checkBattleEnd uses mode 2 for
	 * the counter itself.
	 */
	private static void resolveAttack(int attacker, int defender, int mode) {
		short attackerType = getUnitType(attacker);
		short defenderType = getUnitType(defender);
		// An attacker whose slot-0 value, or that value plus its flags, is zero does no attack. It
		// falls through to clearing attackTarget and setting attackFinished.
		if (getTypeAttack(attackerType, 0) != 0
				&& getTypeAttack(attackerType, 0) + getAttackBonus(attacker) != 0) {
			int aPower = getTypeAttack(attackerType, mode != 1 ? 0 : 1)
					+ getAttackBonus(attacker);
			int dPower = getTypeDefense(defenderType, mode != 1 ? 0 : 1)
					+ getDefenseBonus(defender);
			// A floor of 2 keeps attack*256/2 at 256 or more, so the random term always has a
			// positive bound.
			if (aPower <= 1) {
				aPower = 2;
			}
			int count;
			// Rounds up strength divided by move cost, giving the number of stacked units. For
			// example, strength 25 with cost 10 gives (25+9)/10 = 3.
			int blocks = count = (getUnitStrength(attacker) + getCreatureHealth(attacker)
					- 1) / getCreatureHealth(attacker);
			int defense = dPower;
			int attack = aPower;
			// fixed-point damage: scaled by the attacker's blocks and the attack/defense gap
			int base = blocks * (3 * (attack * 256 / 2 + randomUpTo(attack * 256 / 2)));
			// Both terms are added before the >> 8, so each point of attack over defense adds
			// about 5% and each point under removes 5%. For example, blocks 3, attack 4, defense 2
			// and random 0 give base 4608, plus 230*2 = 460, so 5068 >> 8 = 19.
			int damage = base + base / 20 * (attack - defense) >> 8;
			if (unitHasEither(attacker, 7, 9) && randomUpTo(2) == 1) {
				damage += 200;
			}
			if (unitHasTrait(attacker, 10)) {
				damage += 50 * count;
			}
			byte[] path;
			// Damage is halved when no path exists on the threat map, or when the path, counted as
			// byte pairs, is longer than getTypeRange of the attacker's type.
			if (mode == 1) {
				costMap = buildThreatMap();
				if ((path = route(mapGrid, costMap, getUnitCol(attacker),
						getUnitRow(attacker), getUnitCol(defender),
						getUnitRow(defender))) == null
						|| path.length / 2 > getTypeRange(attackerType)) {
					damage /= 2;
				}
			}
			if (unitHasTrait(defender, 5) || mode == 1 && unitHasTrait(defender, 2)) {
				damage /= 2;
			}
			int extra;
			// Trait 14 applies its rank change, halves the defender's strength and lowers its
			// flags and turns before the main damage is subtracted.
			if (unitHasTrait(attacker, 14)) {
				extra = 0;
				setUnitEffect(defender, 1, 0, -1);
				setUnitStrength(defender, getUnitStrength(defender) / 2);
				setAttackBonus(defender, getAttackBonus(defender) - 1);
				setDefenseBonus(defender, getDefenseBonus(defender) - 1);
			}
			// At least 1 point is always removed, even when the gap makes damage zero or negative.
			setUnitStrength(defender,
					getUnitStrength(defender) - (damage >= 1 ? damage : 1));
			// Refills only the attacker's partial block, up to half the damage. For example,
			// strength 25 with cost 10 leaves rem 5, and damage 30 adds min(5, 15) = 5, giving 30.
			// With rem 0 nothing is added.
			if (hasUnitEffect(attacker, 3) || unitHasTrait(attacker, 12)) {
				short creatureHealth;
				int rem;
				setUnitStrength(attacker,
						getUnitStrength(attacker)
								+ ((rem = getUnitStrength(attacker) % (creatureHealth = getCreatureHealth(
										attacker))) <= 0 ? 0
												: min(creatureHealth - rem, damage / 2)));
			}
			// Trait 13 can remove one to three whole blocks extra, but only from a defender with
			// more than 4 blocks left.
			if (unitHasTrait(attacker, 13) && randomUpTo(3) == 1
					&& getUnitStrength(defender) / getCreatureHealth(defender) > 4) {
				setUnitStrength(defender, getUnitStrength(defender)
						- (1 + randomUpTo(2)) * getCreatureHealth(defender));
			}
			if (unitHasTrait(attacker, 11)) {
				extra = 0;
				setUnitEffect(defender, 2, 0, -1);
			}
			// A counter is queued only after a mode-0 attack on a survivor whose slot 7 is zero.
			// Otherwise the sentinel 100 and attackFinished end the exchange.
			if (mode == 0 && getUnitStrength(defender) > 0
					&& battleUnits[(defender << 3) + 7] == 0) {
				attackTarget = defender;
			} else {
				attackTarget = 100;
				attackFinished = true;
			}
			if (mode != 1) {
				// Plain assignment clears earlier facing bits before the new pair is set from
				// screen x. The attacker gets 0x400 when it stands to the right of the defender.
				animStates[attacker] = 2;
				if (cellScreenX(getUnitCol(attacker),
						getUnitRow(attacker)) > cellScreenX(getUnitCol(defender),
								getUnitRow(defender))) {
					animStates[attacker] = (short)(animStates[attacker] | 0x400);
					animStates[defender] = (short)(animStates[defender] | 0x800);
				} else {
					animStates[attacker] = (short)(animStates[attacker] | 0x800);
					animStates[defender] = (short)(animStates[defender] | 0x400);
				}
			}
			// Kept so later code knows the last defender; the counterattack check in
			// checkBattleEnd waits until this is back to -1.
			hitUnit = defender;
			SoundManager.requestSound(3);
			setDeadline(300);
			return;
		}
		attackTarget = 100;
		attackFinished = true;
	}

	/**
	 * Each spec is a list of (type, count) byte pairs, and strength is count times
	 * getTypeHealth(type). Units 0..playerCount-1 are the player's side, and the rest belong to
	 * opponentUnit.
	 */
	private static void loadLevel(int level, int spread, byte[] playerSpec,
			byte[] enemySpec) {
		// One extra player unit is added when code 26 is present. It is always the last player
		// slot, with type 6 and strength 3*(totalHeroSkill()+1)*getTypeHealth(6).
		int playerCount = playerSpec.length / 2
				+ (findCodeIndex(26, 2) == -1 ? 0 : 1);
		int enemyCount = enemySpec.length / 2;
		// The enemy spec is copied so checkBattleEnd can compute rewards from it after units have
		// been damaged.
		initialEnemyArmy = new byte[enemySpec.length];
		System.arraycopy(enemySpec, 0, initialEnemyArmy, 0, initialEnemyArmy.length);
		blockedCells = new byte[0];
		// If one side is empty, endCheckPending makes the next checkBattleEnd run its win/loss scan at
		// once.
		if (playerCount == 0 || enemyCount == 0) {
			endCheckPending = true;
		}
		battleDrawOrder = new int[playerCount + enemyCount];
		for (int unit = 0; unit < battleDrawOrder.length; unit++) {
			// Stored through a byte, so indices stay correct only while there are fewer than 128
			// units.
			battleDrawOrder[unit] = (byte) unit;
			if (unit < playerCount) {
				int slot = 0;
				int next = unit + 1;
				if (findCodeIndex(26, 2) != -1 && unit == playerCount - 1) {
					addUnit(unit, 0, 6,
							3 * (totalHeroSkill() + 1) * getTypeHealth((short) 6),
							0, 0);
				} else {
					addUnit(unit, 0, playerSpec[unit << 1],
							playerSpec[(unit << 1) + 1] * getTypeHealth(
									playerSpec[unit << 1]),
							0, next);
				}
				setAttackBonus(unit, totalHeroAttack());
				setDefenseBonus(unit, totalHeroDefense());
			} else {
				int slot = 0;
				// Enemy units get 6 where player units get 0. The last argument is the unit's
				// 1-based position within its side.
				addUnit(unit, opponentUnit, enemySpec[unit - playerCount << 1],
						enemySpec[(unit - playerCount << 1)
								+ 1] * getTypeHealth(enemySpec[unit - playerCount << 1]),
						6, (short)(unit - playerCount + 1));
				setAttackBonus(unit, randomUpTo(spread / 2));
				setDefenseBonus(unit, randomUpTo(spread / 2));
			}
		}
		// Four (x, y) pairs. Pair 0 is never written and stays (0,0). Pairs 1..3 get random cells
		// inside x 1..4 and y 1..5 offsets, and a pair is left zero when the cell cost there is 0.
		blockedCells = new byte[8];
		int r = 1;
		for (; r < 4; r++) {
			int x = 1 + randomUpTo(4);
			int y = 1 + randomUpTo(5);
			if (getCellCost(x, y) == 0) {
				continue;
			}
			blockedCells[r << 1] = (byte) x;
			blockedCells[(r << 1) + 1] = (byte) y;
		}
	}

	/**
	 * Must run after activeUnit and activePlayer are set. It rewrites costMap, which first holds
	 * distance plus one, possibly negated, into per-cell move values.
	 */
	private static void computeMoveCosts() {
		boardDirty = true;
		costMap = buildThreatMap();
		byte owner = getUnitCol(activeUnit);
		byte column = getUnitRow(activeUnit);
		markReachable(costMap, owner, column, owner, column, true);
		int cargo;
		// Range is the unit's cargo value, never below 1.
		int range = (cargo = getUnitMoves(activeUnit)) >= 1 ? cargo : 1;
		// A unit whose type has flag A and no opposing neighbour also gets a second band out to
		// getTypeRange of its type. Otherwise the band is 0.
		short extra = isShooterType(
				getUnitType(activeUnit)) && findAdjacentEnemy(activeUnit) == -1
						? getTypeRange(getUnitType(activeUnit))
						: 0;
		for (byte row = 0; row < costMap[1]; row++) {
			for (byte col = 0; col < costMap[0]; col++) {
				int cell;
				// Within range, empty or friendly cells take their cell cost and cells held by the
				// other side take 100. In the second band, empty or friendly cells become 0, or -1
				// when the cost is 100, and opposing cells become -1. Every other cell is 0.
				if (abs(cell = getCell(costMap, col,
						row)) - 1 <= range) {
					// setCell returns the array, so it is reassigned on each write.
					costMap = setCell(costMap, col, row,
							findUnitAt(activePlayer, col,
									row) >= 100 ? getCellCost(col, row)
											: (byte)100);
				} else if (abs(cell) - 1 <= extra) {
					costMap = setCell(costMap, col, row,
							findUnitAt(activePlayer, col,
									row) >= 100
											? (byte)(getCellCost(col, row) != 100 ? 0 : -1)
											: (byte)-1);
				} else {
					costMap = setCell(costMap, col, row, (byte)0);
				}
			}
		}
		lastPulseTime = timestampIfEnabled();
	}

	private static void selectNextUnit() {
		// integrity check against the stored hash
		if (expectedHash != hashString(
				stringTable[4]) - keyOffset) {
			return;
		}

		setDeadline(500);
		int unit;
		// In normal mode units act by descending cargo value, in index order among equal values.
		// autoSelect instead steps through indices one at a time.
		if (!autoSelect) {
			int cargo = getUnitMoves(activeUnit);
			int found = 0;

			// next unit with the same cargo value
			for (unit = activeUnit + 1; unit < battleDrawOrder.length; unit++) {
				if (getUnitMoves(unit) == cargo) {
					activeUnit = (short)unit;
					found = 1;
					break;
				}
			}

			// otherwise the highest lower value; none left starts a new round
			if (found == 0) {
				int cargo_j = 0;
				int cargo_i = 0;
				int nextCJ = -1;
				// Because the comparisons are strict, the first unit with the highest value wins
				// ties, and units with value 0 are never chosen here.
				for (unit = 0; unit < battleDrawOrder.length; unit++) {
					int cargo_unit_i = getUnitMoves(unit);
					if (cargo_j < cargo_unit_i) {
						nextCJ = unit;
						cargo_j = cargo_unit_i;
					}

					if (cargo_unit_i < cargo && cargo_i < cargo_unit_i) {
						cargo_i = cargo_unit_i;
						activeUnit = (short)unit;
					}
				}

				// No lower value remains, so a new round starts with the highest-value unit.
				// Directions are reset and flag-2 units lose 5*totalHeroSkill() strength.
				if (cargo_i == 0) {
					activeUnit = (short)nextCJ;
					spellAvailable = true;
					for (unit = 0; unit < battleDrawOrder.length; unit++) {
						setRetaliated(unit, 0);

						if (hasUnitEffect(unit, 2)) {
							setUnitStrength(unit, getUnitStrength(unit) - 5 * totalHeroSkill());
						}
						// Each nibble is a countdown. A value above 1 is written back one lower
						// with the same rank, and 1 clears that rank slot. For example, 3 becomes
						// 2.
						int flag = battleUnits[(unit << 3) + 6] >> 4 & 0xf;
						int flag2 = battleUnits[(unit << 3) + 6] >> 12 & 0xf;
						if (flag != 0) {
							if (flag > 1) {
								setUnitEffect(unit,
										getUnitEffect(unit, 1),
										flag - 1, 1);
							} else {
								setUnitEffect(unit, 0, 0, 1);
							}
						}
						if (flag2 != 0) {
							if (flag2 > 1) {
								setUnitEffect(unit,
										getUnitEffect(unit, 2),
										flag2 - 1, 2);
							} else {
								setUnitEffect(unit, 0, 0, 2);
							}
						}
					}
				}
			}
		} else if (++activeUnit >= battleDrawOrder.length) {
			autoSelect = false;
			activeUnit = 0;
		}
		// Dead units, units with value 0 and units with flag 7 are skipped by recursing to the
		// next candidate.
		if (getUnitStrength(activeUnit) > 0
				&& getUnitMoves(activeUnit) > 0 && !hasUnitEffect(activeUnit, 7)) {
			activePlayer = getUnitSide(activeUnit);
			boardCursorCol = getUnitCol(activeUnit);
			boardCursorRow = getUnitRow(activeUnit);
			activeUnitX = (short)cellScreenX(boardCursorCol, boardCursorRow);
			intStateCK = (short)cellScreenY(boardCursorRow);
			// Reorders battleDrawOrder by each unit's getUnitRow value before the reach map is
			// built.
			sortUnitsByRow();
			acceptsOrders = true;
			computeMoveCosts();
			// Setting endCheckPending makes the next checkBattleEnd check whether either side has been
			// wiped out.
			endCheckPending = true;
			autoCheckDone = 0;

			setDeadline(200);
		} else {
			selectNextUnit();
		}
	}

	private static void drawBattleUnit(Graphics graphics, int icon, int x0, int y0,
			int hp, int unit, boolean active, boolean selected,
			int[] clip) {
		// The anchor is the horizontal centre and bottom edge of the cell, shifted by the board
		// offsets.
		int cx = x0 + (offsetX + cellWidth / 2);
		int cy = y0 + (offsetY + cellHeight);
		if (icon != -1) {
			// Exceptions from the sprite draw are swallowed, so a bad icon still lets the arc and
			// the hit-point bar be drawn.
			try {
				drawAnimated(graphics, icon, cx, cy - 6, unit, active, clip);
			} catch (Exception e) {
			}
		}
		if (selected) {
			setClipRect(graphics, clip);
			graphics.setColor(12058507);
			graphics.drawArc(cx - 10, cy - 6 - 6, 21, 6, 120, 300);
		}
		if (!moving && hp > 0) {
			setClipRect(graphics, clip);
			short[] text;
			// The bar width is the pixel advance of the hit-point digits, so the label always fits
			// its bar.
			int width = sumAdvance(text = toDigits(hp), 0, text.length);
			byte barH = fontHeight;
			int rank1 = getUnitEffect(unit, 1);
			int rank2 = getUnitEffect(unit, 2);
			int[] rankColors = {1, 2, 4, 5, 7};
			int barColor = active ? 1852632 : 0;
			// Each nonzero rank selects one of two colours, depending on whether it is in {1, 2,
			// 4, 5, 7}. When both ranks are set the colours are OR'd together. With no ranks the
			// colour depends only on active.
			if (rank1 != 0) {
				barColor = indexOf(rank1, rankColors) == -1 ? 65280 : 16711680;
				if (rank2 != 0) {
					barColor = barColor
							| (indexOf(rank2, rankColors) == -1 ? 65280 : 16711680);
				}
			} else if (rank2 != 0) {
				barColor = indexOf(rank2, rankColors) == -1 ? 65280 : 16711680;
			}
			cx += 5;
			cy -= 25;
			// Clipping narrows to the bar interior. The selected outline resets the clip one pixel
			// wider on each side so its border is visible.
			graphics.clipRect(cx, cy - barH + 1, width, barH - 1);
			graphics.setColor(barColor);
			graphics.fillRect(cx, cy - barH, width, barH);
			if (selected) {
				graphics.setClip(cx - 1, cy - barH, width + 2, barH + 1);
				graphics.setColor(12058507);
				graphics.drawRect(cx - 1, cy - barH, width + 1, barH);
			}
			drawGlyphs(graphics, text, cx, cy, 8, clip, active ? 1 : 0);
		}
	}

	// Checks for the end of a battle and builds the result screen text.
	private static void checkBattleEnd() {
		// On the first call only the opening text is prepared and markDefeated runs. Any exception
		// there ends the call without changing the state.
		try {
			if (forceBattleWin) {
				menuVariant = (byte)(recordStoreExists("G") ? 1 : 0);

				nextState = 23;
				returnState = 0;

				// Text segments are the textGlyphs range between textOffsets[i] and
				// textOffsets[i+1]. splitSegments wraps them at width 88.
				textLines = splitSegments(copyShortRange(
						textGlyphs, textOffsets[462], 1,
						textOffsets[462 + 1] - textOffsets[462]),
						textOffsets[462], 88);
				forceBattleWin = false;
				markDefeated(opponentUnit);

				return;
			}
		} catch (Exception e) {
			return;
		}
		// A zero from getRowCount(0) shows the state-24 result, the same one given when no side-0
		// unit survives.
		if (getRowCount(0) == 0) {
			menuVariant = (byte)(recordStoreExists("G") ? 1 : 0);

			nextState = 24;
			returnState = 1;
			SoundManager.requestSound(2);

			textLines = splitSegments(
					copyShortRange(textGlyphs, textOffsets[463], 1,
							textOffsets[464] - textOffsets[463]),
					textOffsets[463], 88);
		} else {
			if (endCheckPending) {
				endCheckPending = false;
				int neutral = 1;
				int defeat = 1;
				// neutral stays 1 when no living unit targets 0, and defeat stays 1 when no living
				// unit targets opponentUnit. The scan stops once both have been cleared.
				for (int unit = 0; unit < battleDrawOrder.length; unit++) {
					if (neutral != 0
							&& getUnitStrength(unit) > 0 && getUnitSide(unit) == 0) {
						neutral = 0;
					}
					if (defeat != 0
							&& getUnitStrength(unit) > 0 && getUnitSide(unit) == opponentUnit) {
						defeat = 0;
					}
					if (neutral == 0 && defeat == 0) {
						break;
					}
				}
				if (neutral != 0) {
					spellInProgress = false;
					boardDirty = true;
					textLines = splitSegments(
							copyShortRange(textGlyphs, textOffsets[463], 1,
									textOffsets[464] - textOffsets[463]),
							textOffsets[463], 88);

					menuVariant = (byte)(recordStoreExists("G") ? 1 : 0);

					nextState = 24;
					returnState = 1;
					SoundManager.requestSound(2);

					return;
				}
				if (defeat != 0) {
					// This branch is taken once, because storyDialogPending is cleared. It loads a further
					// layout and goes to state 12 instead of the reward text.
					if (storyDialogPending && opponentUnit == 2) {
						endCheckPending = true;
						storyDialogPending = false;
						dialogTextId = 111;
						backgroundId = 676;
						choiceTextIds = new short[] {112};
						choiceOutcomes = new short[] {-1};
						textLines = wrapText(dialogTextId, 98);
						detailLines = wrapText(choiceTextIds[0], 78);
						selectedChoice = 0;
						nextState = 12;

						return;
					}
					if (endingVariant != -1 && opponentUnit == 32) {
						menuVariant = (byte)(recordStoreExists("G") ? 1 : 0);
						nextState = 23;
						returnState = 1;
						SoundManager.requestSound(1);
						int base = endingVariant != 1 ? 416 : 415;
						textLines = splitSegments(
								composedText = copyShortRange(
										textGlyphs, textOffsets[base], 1,
										textOffsets[base + 1] - textOffsets[base]),
								0, 88);

						return;
					}
					spellInProgress = false;
					markDefeated(opponentUnit);

					activePlayer = savedActivePlayer;
					gamePaused = true;

					if (activePlayer != 0) {
						advanceActive();
					}

					// The reward text is built by appending to composedText. -2 separates lines, and
					// the -1, 118, -1 sequence sits between a label and its number.
					short[] codes = updateArmyAfterBattle(1);
					composedText = copyShortRange(textGlyphs,
							textOffsets[462], 1,
							textOffsets[462 + 1] - textOffsets[462]);

					if (codes.length != 0) {
						for (int i = 0; i < codes.length / 2; i++) {
							composedText = insertShorts(composedText, new short[] {-2}, composedText.length,
									1, 0);
							short animType = getTypeNameText(codes[i << 1]);
							composedText = insertShorts(composedText,
									copyShortRange(
											textGlyphs, textOffsets[animType], 1,
											textOffsets[animType + 1] - textOffsets[animType]),
									composedText.length, 1, 0);
							composedText = insertShorts(composedText, new short[] {-1, 118, -1},
									composedText.length, 1, 0);

							composedText = insertShorts(composedText, toDigits(codes[(i << 1) + 1]),
									composedText.length, 1, 0);
						}
					} else {
						composedText = insertShorts(composedText, new short[] {-1, 0}, composedText.length,
								1, 0);
					}
					composedText = insertShorts(composedText, new short[] {-2, -2}, composedText.length,
							1, 0);

					composedText = insertShorts(composedText,
							copyShortRange(
									textGlyphs, textOffsets[459], 1,
									textOffsets[459 + 1] - textOffsets[459]),
							composedText.length, 1, 0);

					int gold2Gain = 0;
					int taxesForTreasury = 0;
					int attackersGold = 0;
					int supportUnitsGold = 0;
					int flyersCount = 0;
					for (int k = 0; k < initialEnemyArmy.length / 2; k++) {
						byte type = initialEnemyArmy[k << 1];
						byte count = initialEnemyArmy[(k << 1) + 1];
						taxesForTreasury += count * getTypeHealth(type);
						// Per enemy stack, gold grows by count/30 plus randomUpTo(count/5) for
						// stacks over 20, or randomUpTo(count) for smaller stacks.
						gold2Gain += count / 30
								+ randomUpTo(count / (count > 20 ? 5 : 1));
						// Types 6..11 count as support, 12..14 add to the flyer tally, and every
						// other type counts as attackers.
						if (type >= 6 && type <= 14) {
							if (type < 12) {
								supportUnitsGold += count * getTypeHealth(type);
							} else if (type < 15) {
								flyersCount += 1 + count / 2 + randomUpTo(count / 2);
							}
						} else {
							attackersGold += count * getTypeHealth(type);
						}
					}

					gold += gold2Gain;
					short tiles = getRowCount(2);
					// For example, difficulty 0 gives a divisor of 25, so a total value of 500
					// yields 20.
					int realTaxes = taxesForTreasury / (20 + 5 * (difficulty + 1));
					if (tiles > 0) {
						for (int tile = 0; tile < tiles; tile++) {
							// Each building gets an equal integer share, and the remainder is
							// dropped. With 20 split over 3 buildings, 6 goes to each and 2 is
							// lost.
							heroStats[tile * 10 + 1] += realTaxes / tiles;
						}
					}

					composedText = insertShorts(composedText,
							copyShortRange(
									textGlyphs, textOffsets[545], 1,
									textOffsets[545 + 1] - textOffsets[545]),
							composedText.length, 1, 0);

					composedText = insertShorts(composedText, new short[] {-1, 118, -1},
							composedText.length, 1, 0);

					composedText = insertShorts(composedText, toDigits(gold2Gain),
							composedText.length, 1, 0);

					composedText = insertShorts(composedText, new short[] {-2}, composedText.length, 1,
							0);

					composedText = insertShorts(composedText,
							copyShortRange(
									textGlyphs, textOffsets[543], 1,
									textOffsets[543 + 1] - textOffsets[543]),
							composedText.length, 1, 0);

					composedText = insertShorts(composedText, new short[] {-1, 118, -1},
							composedText.length, 1, 0);

					composedText = insertShorts(composedText, toDigits(realTaxes),
							composedText.length, 1, 0);

					composedText = insertShorts(composedText, new short[] {-2, -2},
							composedText.length, 1, 0);

					// The divisor is 8, or 4 when code 46 is present, plus difficulty.
					int factor = (findCodeIndex(46, 1) == -1 ? 8 : 4) + difficulty;

					int attackers = attackersGold / factor;
					int supportUnits = supportUnitsGold / factor;

					short[] policy = new short[0];
					if (attackers > 0) {
						// Each entry is a (type, count) pair with counts capped at 125. For
						// attackers, type 15 gets 1 + attackers/getTypeHealth(15) and type 16 gets
						// 1 + attackers/getTypeHealth(16).
						policy = insertShorts(policy, new short[] {15,
								(byte) min(125, 1 + attackers / getTypeHealth((short) 15)),
								16, (byte) min(125, 1 + attackers / getTypeHealth((short) 16)) },
								policy.length, 0, 1);
					}
					if (supportUnits > 0) {
						policy = insertShorts(policy, new short[] {17, (byte) min(125,
								1 + supportUnits / getTypeHealth((short) 17)), 18,
								(byte) min(125, 1 + supportUnits
										/ getTypeHealth((short) 18)) },
								policy.length, 0, 1);
					}
					if (flyersCount > 0) {
						// Flyers split into two types, with the odd one going to 19. For example,
						// a tally of 5 gives 3 to type 19 and 2 to type 20.
						policy = insertShorts(policy, new short[] {19, (byte) min(125,
								flyersCount % 2 + flyersCount / 2), 20,
								(byte) min(125, flyersCount / 2) }, policy.length, 0, 1);
					}
					for (int k = 0; k < policy.length / 2; k++) {
						short idx = getTypeNameText(policy[k << 1]);
						composedText = insertShorts(composedText,
								copyShortRange(
										textGlyphs, textOffsets[idx], 1,
										textOffsets[idx + 1] - textOffsets[idx]),
								composedText.length, 1, 0);
						composedText = insertShorts(composedText, new short[] {-1, 118, -1},
								composedText.length, 1, 0);
						composedText = insertShorts(composedText, toDigits(policy[(k << 1) + 1]),
								composedText.length, 1, 0);
						composedText = insertShorts(composedText, new short[] {-2}, composedText.length,
								1, 0);
					}
					// The pairs are narrowed to bytes for updateCodeTable. This is lossless
					// because every value is at most 125 or a small type number.
					byte[] ids = new byte[policy.length];
					for (int id = 0; id < ids.length; id++) {
						ids[id] = (byte)policy[id];
					}
					updateCodeTable(0, ids, 0);

					nextState = 23;
					returnState = 0;
					SoundManager.requestSound(1);

					textLines = splitSegments(composedText, 0, 88);

					return;
				}
			}

			// A queued counter waits until no attack animation runs, hitUnit is back to -1 and
			// both units' low flag bits are clear. Mode 2 cannot queue a further counter.
			if (attackTarget != 100 && !attackAnim && hitUnit == -1 && (animStates[attackTarget] & 7) == 0
					&& (animStates[activeUnit] & 7) == 0) {
				setRetaliated(attackTarget, 1);
				resolveAttack(attackTarget, activeUnit, 2);
				attackTarget = 100;
			}
		}
	}

	private static void drawTileMarker(Graphics graphics, byte col, byte row, int x,
			int y, int kind) {
		int sprite;
		// A negative kind picks 715 for -1 and 714 for any other negative value. Otherwise the
		// base is 711 or 705, chosen by tileSet, plus kind.
		if (kind < 0) {
			sprite = kind != -1 ? 714 : 715;
		} else {
			sprite = (tileSet != 0 ? 711 : 705) + kind;
		}
		drawCompositeOrMirror(graphics, sprite,
				cellScreenX(col, row) + x,
				cellHeight + cellScreenY(row) + y, false, screenClip);
	}

	private static void sortUnitsByRow() {
		int[] values = new int[battleDrawOrder.length];
		for (int unit = 0; unit <= battleDrawOrder.length - 1; unit++) {
			// Empty slots (-1) sort with key 0. Other entries use their getUnitRow value as the
			// key.
			values[unit] = battleDrawOrder[unit] == -1 ? 0 : getUnitRow(battleDrawOrder[unit]);
		}
		sortRowsByY(battleDrawOrder, values);
	}

	private static int cellScreenX(int col, int row) {
		// Odd rows are shifted half a cell right. For example, cellWidth 16 at column 2, row 1
		// gives 3 + 32 + 8 = 43. Results are clamped to 128, so far cells stack at that edge.
		return min(
				3 + col * cellWidth + (row % 2 == 0 ? 0 : cellWidth / 2),
				128);
	}

	private static int cellScreenY(int row) {
		// Rows overlap by a quarter cell. For example, cellHeight 16 gives a 12-pixel pitch, so
		// row 0 lands at 28 and row 1 at 40, also clamped to 128.
		return min(16 + (row + 1) * (cellHeight / 2 + cellHeight / 4),
				128);
	}


    /*
     * Draws the battle board, units, cursor, projectiles and spell effects each frame, and carries out
     * the moves, shots and spells that those animations end in. paintBattle rebuilds the cached
     * background only when flagged, then draws units on top and calls updateSpell, which plays a cast
     * over several frames and applies it once its effect slot finishes. startMove turns a chosen path
     * into an animated move, while autoResolve skips all animation and settles every action directly
     * as long as gameState is -100. After a battle, updateArmyAfterBattle rewrites side 0's army
     * records from the surviving units and returns the losses per type. All battle state lives in
     * static fields shared by these methods, so each one acts on flags the others set.
     */


  private static void paintBattle(Graphics g) {
    // While an overlay is on screen the background is marked dirty, so it is rebuilt on every
    // pass.
    if (gamePaused) {
      boardDirty = true;
    }
    if (boardDirty || needsRedraw) {
      boardDirty = false;
      needsRedraw = false;
      drawMap();
      // With a side 0 unit active and no target chosen (100), cells with positive costMap values get
      // style 2 and cells holding -1 get style -2. This shading is drawn on the cached background,
      // so it only changes when that background is rebuilt.
      if (getUnitSide(activeUnit) == 0 && attackTarget == 100) {
        Graphics background = mapGraphics;
        for (byte column = 0; column < costMap[0]; column++) {
          for (byte row = 0; row < costMap[1]; row++) {
            if (getCell(costMap, column, row) > 0) {
              drawTileMarker(background, column, row, 0, 0, 2);
            } else if (getCell(costMap, column, row) == -1) {
              drawTileMarker(background, column, row, 0, 0, -2);
            }
          }
        }
      }
      drawTitleBar(mapGraphics, 487, spellAvailable ? 499 : 0, 494);
    }
    // The cached background is copied every frame, whether or not it was rebuilt. Everything below
    // is drawn on top of it.
    blitMapImage();
    // The path outline is shown only while pathIndex is between 1 and 3.
    if (pathBuffer != null && pathIndex > 0 && pathIndex < 4) {
      for (int step = 0; step < pathBuffer.length / 2; step++) {
        drawTileMarker(g, pathBuffer[step << 1], pathBuffer[(step << 1) + 1], offsetX, offsetY, -1);
      }
    }
    int[] frames = screenClip;
    int zero = 0;
    Graphics target = g;
    for (int order = 0; order <= battleDrawOrder.length - 1; order++) {
      int unit;
      // A unit with no health is still drawn while its low animation bits are nonzero, so a dying
      // animation can play out.
      if (getUnitStrength(unit = battleDrawOrder[order]) > 0 || (animStates[unit] & 7) != 0) {
        short type = getUnitType(unit);
        short perCreature = getCreatureHealth(unit);
        short sprite = getTypeAnimation(type);
        boolean flipped = getUnitSide(unit) != 0;
        if (unit == activeUnit) {
          if (moving) {
            flipped = getUnitSide(activeUnit) != 0;
            // Facing follows the direction of travel. activeUnitX is compared with the screen x of the
            // next waypoint (pathIndex+2), or with the current one on the last step. An equal x
            // keeps the side default, where side 0 is unflipped.
            if (pathIndex + 2 < pathBuffer.length) {
              if (activeUnitX > cellScreenX(pathBuffer[pathIndex + 2], pathBuffer[pathIndex + 2 + 1])) {
                flipped = true;
              } else if (activeUnitX < cellScreenX(pathBuffer[pathIndex + 2], pathBuffer[pathIndex + 2 + 1])) {
                flipped = false;
              }
            } else if (pathIndex < pathBuffer.length) {
              if (activeUnitX > cellScreenX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) {
                flipped = true;
              } else if (activeUnitX < cellScreenX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) {
                flipped = false;
              }
            }
          }
          // An idle active unit is set to state 5 and a moving one to state 1, so the active unit
          // is always animated.
          if ((animStates[unit] & 7) == 0 && !moving) {
            animStates[unit] = 5;
          }
          if ((animStates[unit] & 7) == 0 && moving) {
            animStates[unit] = 1;
          }
          // The shown count is health rounded up to whole creatures: 25 health at 10 per creature
          // gives (25+9)/10 = 3.
          drawBattleUnit(target, sprite, activeUnitX, intStateCK, (getUnitStrength(unit) + perCreature - 1) / perCreature, unit, flipped,
              true, frames);
        } else {
          drawBattleUnit(target, sprite, cellScreenX(getUnitCol(unit), getUnitRow(unit)), cellScreenY(getUnitRow(unit)),
              (getUnitStrength(unit) + perCreature - 1) / perCreature, unit, flipped, false, frames);
        }
      }
    }
    // The cursor appears only while a side 0 unit waits for input, with no shot or move in
    // progress.
    if (!attackAnim && !moving && getUnitSide(activeUnit) == 0) {
      drawTileMarker(g, (byte) boardCursorCol, (byte) boardCursorRow, offsetX, offsetY, -1);
      if (endCheckPending) {
        // Celle esagonali adiacenti al cursore
        for (int row = max(0, boardCursorRow - 1); row <= min(6, boardCursorRow + 1); row++) {
          for (int column = row != boardCursorRow && boardCursorRow % 2 != 0 ? boardCursorCol : max(0, boardCursorCol - 1); column
              <= (row != boardCursorRow && boardCursorRow % 2 != 1 ? boardCursorCol : min(6, boardCursorCol + 1)); column++) {
            drawTileMarker(g, (byte) column, (byte) row, offsetX, offsetY, -1);
          }
        }
      }
      Graphics overlay = screenGraphics;
      // Controllo di integrità
      if (checkValueA == hashString(stringTable[8]) - keyOffset) {
        int x = cellScreenX(boardCursorCol, boardCursorRow) + cellWidth / 2;
        int y = cellScreenY(boardCursorRow) + cellHeight / 2;
        if (spellTargeting) {
          drawSprite(overlay, 594, x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.TOP, activeClip);
        } else if (getCell(costMap, boardCursorCol, boardCursorRow) == 100) {
          drawSprite(overlay, 589, x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.TOP, activeClip);
        } else if (isShooterType(getUnitType(activeUnit)) && findUnitAt(getUnitSide(activePlayer), boardCursorCol, boardCursorRow) < 100) {
          drawSprite(overlay, unitHasTrait(activeUnit, 18) ? 594 : getCell(costMap, boardCursorCol, boardCursorRow) != -1 ? 596 : 593,
              x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.TOP, activeClip);
        }
      }
    }
    // updateSpell runs at this point, so spell effects land above the units and the cursor.
    updateSpell();
    if (attackAnim) {
      if (actionStep == 0) {
        SoundManager.requestSound(4);
      }
      if (actionStep < 5) {
        if (attackTarget != 100) {
          int fromX = cellScreenX(getUnitCol(activeUnit), getUnitRow(activeUnit)) + cellWidth / 2;
          int fromY = cellScreenY(getUnitRow(activeUnit)) + cellHeight / 2;
          int toX = cellScreenX(getUnitCol(attackTarget), getUnitRow(attackTarget)) + cellWidth / 2;
          int toY = cellScreenY(getUnitRow(attackTarget)) + cellHeight / 2;
          // The shot moves in five steps, and the step is divided before it is multiplied. From x
          // 20 to 73 the step is 53/5 = 10, so frames 0 to 4 give 20, 30, 40, 50 and 60.
          int x = fromX + (toX - fromX) / 5 * actionStep;
          int y = fromY + (toY - fromY) / 5 * actionStep - tileHeight / 2;
          // Proiettile per tipo di unità
          int[] projectiles = new int[21];
          projectiles[5] = 1;
          projectiles[7] = 2;
          projectiles[9] = 3;
          projectiles[13] = 4;
          projectiles[14] = 4;
          projectiles[19] = 5;
          animStates[animStates.length - 1] = projectiles[getUnitType(activeUnit)];
          drawAnimated(g, 84, x, y, animStates.length - 1, fromX >= toX, activeClip);
          actionStep++;
        }
      } else {
        actionStep = 0;
        attackAnim = false;
        resolveAttack(activeUnit, attackTarget, 1);
        pathBuffer = null;
      }
    }
    // The hit effect uses the second-to-last slot. hitUnit is cleared once that slot reads 0, and
    // each frame it plays waits 200 ms.
    if (!gamePaused && hitUnit != -1) {
      drawAnimated(g, 47, cellScreenX(getUnitCol(hitUnit), getUnitRow(hitUnit)) + cellWidth / 2,
          cellScreenY(getUnitRow(hitUnit)) - 6 + cellHeight, animStates.length - 2, false, activeClip);
      if (animStates[animStates.length - 2] == 0) {
        hitUnit = -1;
      }
      setDeadline(200);
    }
    // The HUD goes onto the overlay last, so nothing drawn earlier covers it.
    drawSoftKeyIcons(screenGraphics, spellAvailable ? 499 : 0, 494);
  }

  /**
   * Plays the current spell over several calls and then applies it. actionStep 0 starts the cast, 1
   * means the effect is running, and 2 means the next call applies it. While spellSubject is set,
   * an effect stays on that unit in slot 21.
   */
  private static void updateSpell() {
    if (spellSubject != -1) {
      byte column = getUnitCol(spellSubject);
      byte row = getUnitRow(spellSubject);
      drawAnimated(screenGraphics, codeInfoTable[currentSpell << 2], cellScreenX(column, row) + cellWidth / 2, cellScreenY(row) + cellHeight, 21, false,
          activeClip);
    }
    if (spellInProgress && currentSpell != -1) {
      if (actionStep == 0) {
        actionStep = 1;
        SoundManager.requestSound(5);
        // Slots 20 to 31 restart at 1. A slot reading 0 below is taken as the end of the effect.
        for (int slot = 0; slot < 12; slot++) {
          animStates[20 + slot] = 1;
        }
      }
      if (actionStep != 2) {
        short sprite = codeInfoTable[currentSpell << 2];
        if (massSpell) {
          for (int unit = 0; unit < battleDrawOrder.length; unit++) {
            if (getUnitStrength(unit) > 0 && getUnitSide(unit) != getUnitSide(activeUnit)) {
              drawAnimated(screenGraphics, sprite, cellScreenX(getUnitCol(unit), getUnitRow(unit)) + cellWidth / 2,
                  cellScreenY(getUnitRow(unit)) + cellHeight, 20 + unit, false, activeClip);
            }
            // Any slot 20+unit reading 0 ends the cast, whichever unit it belongs to.
            if (animStates[20 + unit] == 0) {
              actionStep = 2;
            }
          }
          return;
        }
        drawAnimated(screenGraphics, sprite, cellScreenX(boardCursorCol, boardCursorRow) + cellWidth / 2,
            cellScreenY(boardCursorRow) + cellHeight, 20, false, activeClip);
        // Spell 14 also shows its effect on the caster, using slot 21.
        if (currentSpell == 14) {
          byte column = getUnitCol(activeUnit);
          byte row = getUnitRow(activeUnit);
          drawAnimated(screenGraphics, sprite, cellScreenX(column, row) + cellWidth / 2, cellScreenY(row) + cellHeight, 21,
              false, activeClip);
        }
        if (animStates[20] == 0) {
          actionStep = 2;
          return;
        }
      } else {
        spellInProgress = false;
        actionStep = 0;
        // The target is the unit under the cursor, on either side.
        short target = findUnitAt(-1, boardCursorCol, boardCursorRow);
        switch (currentSpell) {
          case 0:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              setUnitEffect(target, 1, 0, -1);
              setAttackBonus(target, getAttackBonus(target) - 1);
              setDefenseBonus(target, getDefenseBonus(target) - 1);
              // The target loses half its health and 1 point of attack and defense.
              setUnitStrength(target, getUnitStrength(target) / 2);
              break;
            }
          case 1:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              setUnitEffect(target, 2, 0, -1);
              // Damage scales with spellPower: at power 3 this removes 30 health.
              setUnitStrength(target, getUnitStrength(target) - 10 * spellPower);
              break;
            }
          case 2:
            // Affects every unit: enemies lose 1 attack and 1 defense, while allies gain 3 attack
            // and 1 speed.
            for (int unit = 0; unit < battleDrawOrder.length; unit++) {
              if (getUnitSide(unit) != getUnitSide(activeUnit)) {
                setAttackBonus(unit, getAttackBonus(unit) - 1);
                setDefenseBonus(unit, getDefenseBonus(unit) - 1);
              } else if (getUnitSide(unit) == getUnitSide(activeUnit)) {
                setAttackBonus(unit, getAttackBonus(unit) + 3);
                setUnitMoves(unit, getUnitMoves(unit) + 1);
              }
            }
            break;
          case 3:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              setUnitEffect(target, 3, 0, -1);
              break;
            }
          case 4:
            // Removes randomUpTo(3)+1 creatures' worth of health from the target.
            setUnitStrength(target, getUnitStrength(target) - (randomUpTo(3) + 1) * getCreatureHealth(target));
            break;
          case 5:
            // Moves spellSubject to the cursor cell. If that unit is the active one, its drawn
            // position is synced, because paintBattle draws it at activeUnitX/intStateCK.
            setUnitCol(spellSubject, boardCursorCol);
            setUnitRow(spellSubject, boardCursorRow);
            if (spellSubject == activeUnit) {
              activeUnitX = cellScreenX(boardCursorCol, boardCursorRow);
              intStateCK = cellScreenY(boardCursorRow);
            }
            spellSubject = -1;
            break;
          case 6:
            {
              int strength = 2 + spellPower;
              int none = 0;
              int empty = 0;
              setUnitEffect(target, 4, strength, -1);
              if (target == activeUnit) {
                // If the target is the active unit, control of the current turn switches between
                // side 0 and opponentUnit.
                activePlayer = activePlayer != 0 ? 0 : opponentUnit;
              }
              break;
            }
          case 7:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              setUnitEffect(target, 5, 0, -1);
              setUnitStrength(target, getUnitStrength(target) - 15 * spellPower);
              break;
            }
          case 8:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              setUnitEffect(target, 6, 3, -1);
              break;
            }
          case 9:
            setUnitStrength(target, getUnitStrength(target) - 20 * spellPower);
            break;
          case 10:
            endCheckPending = false;
            // Hits every unit in the seven-cell neighbourhood walked in paintBattle. Empty cells
            // (100) are skipped.
            for (int row = max(0, boardCursorRow - 1); row <= min(6, boardCursorRow + 1); row++) {
              for (int column = row != boardCursorRow && boardCursorRow % 2 != 0 ? boardCursorCol : max(0, boardCursorCol - 1); column
                  <= (row != boardCursorRow && boardCursorRow % 2 != 1 ? boardCursorCol : min(6, boardCursorCol + 1)); column++) {
                short hit;
                if ((hit = findUnitAt(-1, column, row)) != 100) {
                  setUnitStrength(hit, getUnitStrength(hit) - 20 * spellPower);
                }
              }
            }
            break;
          case 11:
            setUnitStrength(target, getUnitStrength(target) - 30 * spellPower);
            break;
          case 12:
            {
              // Divide l'unità in più gruppi su celle casuali
              int health = getUnitStrength(target);
              short perCreature = getCreatureHealth(target);
              int parts;
              // Health is dealt out one creature's worth at a time, round-robin. With 35 health,
              // 10 per creature and 3 parts, the chunks 10, 10, 10, 5 give shares 15, 10, 10. A
              // unit with one creature or less stays in one part.
              int[] shares = new int[parts = health <= perCreature ? 1 : randomUpTo(2) + 2];
              int part = 0;
              int chunk;
              for (; health > 0; health -= chunk) {
                chunk = min(perCreature, health);
                shares[part] += chunk;
                part = (part + 1) % parts;
              }
              for (int piece = 0; piece < parts; piece++) {
                short column;
                short row;
                // Random cells are drawn until cellOccupancy returns something other than 0.
                do {
                  column = (short) randomUpTo(6);
                  row = (short) randomUpTo(6);
                } while (getCellCost(column, row) == 0);
                // The first share stays with the original unit, now moved to its new cell. The
                // other shares become new units at index battleDrawOrder.length.
                if (piece == 0) {
                  setUnitStrength(target, shares[piece]);
                  setUnitCol(target, column);
                  setUnitRow(target, row);
                  if (target == activeUnit) {
                    activeUnitX = cellScreenX(getUnitCol(target), getUnitRow(target));
                    intStateCK = cellScreenY(getUnitRow(target));
                  }
                } else {
                  addUnit(battleDrawOrder.length, getUnitSide(target), getUnitType(target), shares[piece], column, row);
                }
              }
              // This flag makes updateArmyAfterBattle rebuild the army from merged totals.
              unitsSplit = true;
              break;
            }
          case 13:
            setUnitEffect(target, 7, 2, -1);
            break;
          case 14:
            // Places the active unit on the cursor cell. If no unit stands at the path's end, the
            // move stops and the turn finishes. Otherwise pathIndex jumps to the last step, so the
            // move animation plays out that step.
            if (pathBuffer != null) {
              short destinationUnit = findUnitAt(-1, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
              setUnitCol(activeUnit, boardCursorCol);
              setUnitRow(activeUnit, boardCursorRow);
              activeUnitX = cellScreenX(boardCursorCol, boardCursorRow);
              intStateCK = cellScreenY(boardCursorRow);
              if (destinationUnit == 100) {
                moving = false;
                pathBuffer = null;
                selectNextUnit();
                break;
              }
              pathIndex = pathBuffer.length - 4;
            }
            break;
          case 17:
            for (int unit = 0; unit < battleDrawOrder.length; unit++) {
              // Units with ability 6 are exempt. In case 20 below, ability 15 also exempts.
              if (getUnitSide(unit) != getUnitSide(activeUnit) && !unitHasTrait(unit, 6)) {
                setUnitStrength(unit, getUnitStrength(unit) - 200);
              }
            }
            break;
          case 20:
            for (int unit = 0; unit < battleDrawOrder.length; unit++) {
              if (getUnitSide(unit) != getUnitSide(activeUnit) && !unitHasEither(unit, 15, 6)) {
                setUnitStrength(unit, getUnitStrength(unit) - (randomUpTo(3) + 1) * getCreatureHealth(unit));
              }
            }
            break;
          case 21:
            for (int unit = 0; unit < battleDrawOrder.length; unit++) {
              if (getUnitSide(unit) != getUnitSide(activeUnit) && !unitHasTrait(unit, 6)) {
                int zero = 0;
                int none = 0;
                int empty = 0;
                setUnitEffect(unit, 2, 0, -1);
                setUnitStrength(unit, getUnitStrength(unit) - 10 * spellPower);
              }
            }
            break;
          case 22:
            for (int unit = 0; unit < battleDrawOrder.length; unit++) {
              if (getUnitSide(unit) != getUnitSide(activeUnit) && !unitHasTrait(unit, 6)) {
                int zero = 0;
                int none = 0;
                int empty = 0;
                setUnitEffect(unit, 1, 0, -1);
                setAttackBonus(unit, getAttackBonus(unit) - 1);
                setDefenseBonus(unit, getDefenseBonus(unit) - 1);
                setUnitStrength(unit, getUnitStrength(unit) / 2);
              }
            }
            break;
          default:
            break;
        }
        // The turn resumes when the active unit has health of 0 or more, and either its side is
        // not the player's (with autoPlay off) or the currentSpell was 14, which carries on a move.
        // Otherwise the turn ends.
        if (getUnitStrength(activeUnit) >= 0 && (getUnitSide(activeUnit) != opponentUnit && !autoPlay || currentSpell == 14)) {
          computeMoveCosts();
        } else {
          selectNextUnit();
        }
        // The background is redrawn and currentSpell is reset to -1, so the spellInProgress branch stays idle
        // until a new currentSpell is set.
        boardDirty = true;
        currentSpell = -1;
      }
    }
  }

  /**
   * Rebuilds side 0's army records from the units alive after a battle and returns (type, lost
   * count) pairs. In mode 2, surviving counts are halved.
   */
  private static short[] updateArmyAfterBattle(int mode) {
    // A snapshot of side 0's (type, count) byte pairs taken before any change, used to measure
    // losses.
    byte[] original = copyBytesRange(inventoryPairs, getRowStart(0), getRowCount(0), 2);
    byte[] survivors = new byte[0];
    int[] totals = new int[0];
    for (int unit = 0; unit < battleDrawOrder.length; unit++) {
      // Only side 0 units of type 15 or above that do not have effect 4 are kept.
      if (getUnitSide(unit) == 0 && getUnitType(unit) >= 15 && !hasUnitEffect(unit, 4)) {
        survivors = insertBytes(survivors, new byte[]{(byte) getUnitType(unit),
            (byte) ((getUnitStrength(unit) + getCreatureHealth(unit) - 1) / (getCreatureHealth(unit) * (mode != 2 ? 1 : 2)))},
            survivors.length, 1, 0);
        totals = insertInts(totals, new int[]{getUnitType(unit),
            (getUnitStrength(unit) + getCreatureHealth(unit) - 1) / (getCreatureHealth(unit) * (mode != 2 ? 1 : 2))},
            totals.length, 1, 0);
      }
    }
    // Unisce le voci dello stesso tipo
    for (int first = 0; first < totals.length / 2 - 1; first++) {
      for (int second = first + 1; second < totals.length / 2; second++) {
        // Later entries of the same type are added to the first one and dropped. second-- re-reads
        // the index the removal shifted into.
        if (totals[second << 1] == totals[first << 1]) {
          totals[(first << 1) + 1] += totals[(second << 1) + 1];
          totals = insertInts(totals, new int[0], second << 1, 1, 2);
          second--;
        }
      }
    }
    short[] losses = new short[0];
    for (int entry = 0; entry < totals.length / 2; entry++) {
      int count = 0;
      // Losses compare the merged survivor count with the original records summed by type.
      // Originals of 10 and 5 against 12 survivors record a loss of 3. Types with no survivors are
      // not visited here.
      for (int record = 0; record < original.length / 2; record++) {
        if (original[record << 1] == totals[entry << 1]) {
          count += original[(record << 1) + 1];
        }
      }
      if (count - totals[(entry << 1) + 1] > 0) {
        losses = insertShorts(losses, new short[]{(short) totals[entry << 1], (short) (count - totals[(entry << 1) + 1])},
            losses.length, 1, 0);
      }
    }
    byte[] newArmy;
    // With at most six survivor entries and no split, the per-unit entries are kept as they are,
    // minus any with a zero count. Otherwise the merged totals are written, capped at 125 per
    // record.
    if (survivors.length / 2 <= 6 && !unitsSplit) {
      newArmy = new byte[0];
      for (int entry = 0; entry < survivors.length / 2; entry++) {
        if (survivors[(entry << 1) + 1] > 0) {
          newArmy = insertBytes(newArmy, new byte[]{survivors[entry << 1], survivors[(entry << 1) + 1]}, newArmy.length, 1, 0);
        }
      }
    } else {
      newArmy = new byte[0];
      for (int entry = 0; entry < totals.length / 2; entry++) {
        // A count above 125 emits a 125 record and appends the remainder as a new entry. The loop
        // later reaches that entry because totals.length is re-read, so 300 becomes 125, 125, 50.
        if (totals[(entry << 1) + 1] > 125) {
          totals = insertInts(totals, new int[]{totals[entry << 1], totals[(entry << 1) + 1] - 125}, totals.length, 1, 0);
          newArmy = insertBytes(newArmy, new byte[]{(byte) totals[entry << 1], 125}, newArmy.length, 1, 0);
        } else if (totals[(entry << 1) + 1] > 0) {
          newArmy = insertBytes(newArmy, new byte[]{(byte) totals[entry << 1], (byte) totals[(entry << 1) + 1]},
              newArmy.length, 1, 0);
        }
      }
    }
    // Side 0's records in inventoryPairs are replaced. The army offsets then shift by the change in
    // record count, at two bytes per record.
    inventoryPairs = insertBytes(inventoryPairs, newArmy, getRowStart(0), getRowCount(0), 2);
    shiftCodeIndex(0, newArmy.length / 2 - getRowCount(0), 2);
    return losses;
  }

  // Completa subito le azioni in corso finché il gioco è in modalità automatica
  private static void autoResolve() {
    while (nextState == -100) {
      // Every 5 seconds, while a nonzero side is in control, acceptsOrders is raised.
      if (timestampIfEnabled() - lastPulseTime > 5000L && activePlayer != 0) {
        lastPulseTime = timestampIfEnabled();
        acceptsOrders = true;
      }
      // Redraw flags and pending input are dropped, because nothing is drawn in this mode.
      needsRedraw = false;
      boardDirty = false;
      freshKeyPress = false;
      advanceMove();
      // Animations are zeroed, so units never wait on a frame that will not be painted.
      if (animStates[activeUnit] != 0) {
        animStates[activeUnit] = 0;
      }
      if (attackTarget != 100 && animStates[attackTarget] != 0) {
        animStates[attackTarget] = 0;
      }
      // A planned move is applied at once. The unit lands on the last cell if unitAt reports it
      // empty (100); otherwise it lands on the cell before it, provided the path has more than one
      // cell.
      if (pathBuffer != null) {
        short destinationUnit;
        if ((destinationUnit = findUnitAt(activePlayer, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1])) != 100) {
          if (pathBuffer.length > 2) {
            setUnitCol(activeUnit, pathBuffer[pathBuffer.length - 4]);
            setUnitRow(activeUnit, pathBuffer[pathBuffer.length - 3]);
          }
        } else {
          setUnitCol(activeUnit, pathBuffer[pathBuffer.length - 2]);
          setUnitRow(activeUnit, pathBuffer[pathBuffer.length - 1]);
        }
        moving = false;
        pathIndex = 0;
        pathBuffer = null;
        // Reaching a unit triggers attack mode 0 and then, if attackTarget is set, a reply in mode
        // 2. Effect 6 on the mover is cleared first. Ending on an empty cell finishes the turn.
        if (destinationUnit < 100 && destinationUnit != activeUnit) {
          if (hasUnitEffect(activeUnit, 6)) {
            setUnitEffect(activeUnit, 0, 0, -1);
          }
          resolveAttack(activeUnit, destinationUnit, 0);
          if (attackTarget != 100) {
            resolveAttack(attackTarget, activeUnit, 2);
          }
        } else {
          selectNextUnit();
        }
      }
      // The shot is resolved exactly as at the end of paintBattle's projectile animation.
      if (attackAnim) {
        actionStep = 0;
        attackAnim = false;
        resolveAttack(activeUnit, attackTarget, 1);
        pathBuffer = null;
      }
      if (spellInProgress && currentSpell != -1) {
        // Forcing actionStep to 2 makes updateSpell apply the spell without playing its effect.
        actionStep = 2;
        updateSpell();
      }
      // Each loop pass settles one action and then advances to the next turn.
      checkBattleEnd();
    }
  }

  /**
   * Starts the move animation along pathBuffer, which must be non-null and hold at least one pair.
   * Nothing happens unless checkValueB equals hashString(stringTable[7]) minus keyOffset.
   */
  private static void startMove() {
    if (checkValueB != hashString(stringTable[7]) - keyOffset) {
      return;
    }
    int unit = activeUnit;
    // Units with ability 3 or 4, and flyers, skip the intermediate cells. The path shrinks to the
    // destination alone if cellOccupancy there is 100. Otherwise it becomes a cell marked 100 next
    // to the destination, followed by the destination.
    if (pathBuffer.length > 2 && (unitHasEither(unit, 3, 4) || isFlyerType(getUnitType(unit)))) {
      byte lastColumn = pathBuffer[pathBuffer.length - 2];
      byte lastRow = pathBuffer[pathBuffer.length - 1];
      if (getCellCost(lastColumn, lastRow) == 100) {
        pathBuffer = new byte[]{lastColumn, lastRow};
      } else {
        byte prevColumn = pathBuffer[pathBuffer.length - 4];
        byte prevRow = pathBuffer[pathBuffer.length - 3];
        if (getCellCost(prevColumn, prevRow) != 100) {
          // If the previous cell is not marked 100, the destination's neighbours are searched for
          // one that is. If none is found, the path is left as it was.
          search: for (int row = max(0, lastRow - 1); row <= min(6, lastRow + 1); row++) {
            for (int column = row != lastRow && lastRow % 2 != 0 ? lastColumn : max(0, lastColumn - 1); column
                <= (row != lastRow && lastRow % 2 != 1 ? lastColumn : min(6, lastColumn + 1)); column++) {
              if (getCellCost(column, row) == 100) {
                pathBuffer = new byte[]{(byte) column, (byte) row, lastColumn, lastRow};
                break search;
              }
            }
          }
        } else {
          pathBuffer = new byte[]{prevColumn, prevRow, lastColumn, lastRow};
        }
      }
      // Ability 3 turns the move into spell 14 (currentSpell), aimed at the cell before the destination.
      // updateSpell then places the unit there and decides whether the move goes on.
      if (unitHasTrait(unit, 3)) {
        if (pathBuffer.length > 2) {
          boardCursorCol = pathBuffer[pathBuffer.length - 4];
          boardCursorRow = pathBuffer[pathBuffer.length - 3];
        } else {
          boardCursorCol = pathBuffer[pathBuffer.length - 2];
          boardCursorRow = pathBuffer[pathBuffer.length - 1];
        }
        massSpell = false;
        currentSpell = 14;
        moving = false;
        spellInProgress = true;
      }
    }
    // Every path that passes the check ends here, with moving set true, the unit in state 1 and a
    // 100 ms pause.
    moving = true;
    animStates[activeUnit] = 1;
    boardDirty = false;
    setDeadline(100);
  }

  // Inizializza lo stato RC4 con la chiave
  private void rc4Init(byte[] key) {
    for (int index = 0; index < 256; index++) {
      rc4State[index] = (byte) index;
    }
    int swapIndex = 0;
    for (int index = 0; index < 256; index++) {
      // This is the standard RC4 key schedule: j += S[i] + key[i mod key length]. The & 0xff
      // applies to the whole sum, which keeps j in 0..255 even though Java bytes are signed. The
      // key must not be empty.
      swapIndex = swapIndex + rc4State[index] + key[index % key.length] & 0xff;
      byte temp = rc4State[index];
      rc4State[index] = rc4State[swapIndex];
      rc4State[swapIndex] = temp;
    }
    // Both stream indices restart at 0, so output begins from the fresh permutation.
    rc4IndexI = 0;
    rc4IndexJ = 0;
  }

    /*
     * Turns MIDP key presses into game actions by changing shared static state, which other code then
     * reads. keyPressed first feeds digit keys into a rolling cheat buffer. It then drops keys during
     * the input lockout, the waiting modes and enemy turns. Next it maps the raw code to an action
     * byte through keyActionMap and branches on that action and on gameMode. Most branches only set
     * nextState, pathBuffer, the cursor pair fields or the casting flags. handleMenuAction runs a menu
     * item chosen either with the select action or with a numeric key.
     */


   public final void keyPressed(int keyCode) {
      // Digit keys are collected into the cheat-code buffer
      if (keyCode >> 4 == 3) {
         cheatKeyBuffer = (cheatKeyBuffer << 4) + (keyCode & 15);

         for (int cheatIdx = 0; cheatIdx < cheatCodes.length; cheatIdx++) {
            // Only the last six nibbles take part in the match. After a reset to -1, six such keys
            // must be pressed before the masked value can differ from all-ones.
            if ((cheatKeyBuffer & 16777215) == cheatCodes[cheatIdx]) {
               switch (cheatIdx) {
                  case 0:
                     System.out.println("CHEAT : WINFIGHT");
                     forceBattleWin = true;
                     break;
                  case 1:
                     System.out.println("CHEAT : ADDMANA");
                     gold += 100;
                     break;
                  case 2:
                     System.out.println("CHEAT : INCARMY");

                     for (int u = 0; u < getRowCount(0); u++) {
                        // Writes 125 into every second byte of inventoryPairs, starting at
                        // getRowStart(0)+1, once for each of the getRowCount(0) entries.
                        inventoryPairs[(u << 1) + getRowStart(0) + 1] = 125;
                     }
                     break;
                  case 3:
                     System.out.println("CHEAT : WARFOG");
                     fogEnabled = !fogEnabled;
               }
            }
         }
      } else {
         cheatKeyBuffer = -1;
      }

      // The cheat buffer is updated before this lockout check, so cheat digits still count while
      // ordinary input is being ignored.
      if (timestampIfEnabled() < deadline) {
         return;
      }

      if (gameMode == -1) {
         return;
      }

      // In modes 0 and 4, input is ignored while another player is active or a cast is in
      // progress. Mode 4 also ignores it while autoPlay is set.
      if ((gameMode == 4 || gameMode == 0)
            && (activePlayer != 0 || spellInProgress || gameMode == 4 && autoPlay)) {
         return;
      }

      // A key pressed during turn ending only requests a skip; the press is still dispatched
      // below.
      if (gameMode == 0 && overviewActive) {
         closeOverview = true;
      }

      // Translate the key code through the key table
      int action = 0;

      // An unmatched code leaves the action at 0, which falls to the default branch where the raw
      // keyCode is checked instead.
      for (int i = 0; i < keyActionMap.length / 2; i++) {
         if (keyActionMap[i << 1] == keyCode) {
            action = keyActionMap[(i << 1) + 1];
            break;
         }
      }

      byte key = (byte) action;
      switch (key) {
         case 1:
         case 2:
         case 5:
         case 6:
            if (gameMode == 0 || gameMode == 4 || gameMode == 26) {
               checksumValue = timestampIfEnabled();
               freshKeyPress = true;
            }

            // Remembers the held direction; keyReleased resets it to 0.
            heldAction = key;
            break;
         case 8:
            switch (gameMode) {
               case 0:
                  if (!moveLocked && !moving) {
                     // Cursor tiles are relative to the view, so the scroll divided by the tile
                     // size converts them to map tiles before comparing with the path's final
                     // pair. Selecting the destination a second time confirms the move.
                     if (pathBuffer != null
                           && mapCursorCol == pathBuffer[pathBuffer.length - 2] - scrollX / tileWidth
                           && mapCursorRow == pathBuffer[pathBuffer.length - 1] - scrollY / tileHeight) {
                        // The start tile is marked only when the player lies within one tile of
                        // the 128-pixel view on either axis.
                        if (moverPixelX - scrollX + offsetX >= -tileWidth
                              && moverPixelY - scrollY + offsetY >= -tileHeight
                              && moverPixelX - scrollX + offsetX <= 128 + tileWidth
                              && moverPixelY - scrollY + offsetY <= 128 + tileHeight) {
                           redrawCells = new int[]{getTileX(activePlayer), getTileY(activePlayer), 2};
                        }

                        moving = true;
                        moveLocked = true;
                     }

                     // Skipped when the move was just confirmed above, so the same press does not
                     // rebuild the path.
                     if (!moving) {
                        // A new path is requested when isUnexplored reports false for the cursor tile or
                        // when fogEnabled is off.
                        if (!isUnexplored(
                                 mapGrid,
                                 mapCursorCol + scrollX / tileWidth,
                                 mapCursorRow + scrollY / tileHeight
                              )
                              || !fogEnabled) {
                           passMapDirty = true;
                           pathBuffer = route(
                              mapGrid,
                              costMap,
                              getTileX(activePlayer),
                              getTileY(activePlayer),
                              (byte)(mapCursorCol + scrollX / tileWidth),
                              (byte)(mapCursorRow + scrollY / tileHeight)
                           );
                           if (pathBuffer != null) {
                              refreshView = true;
                           }
                        }
                     }
                  }
                  break;
               case 1:
               case 5:
               case 8:
               case 9:
               case 10:
               case 21:
                  handleConfirm();
                  break;
               case 4:
                  // Selection in mode 4 only acts while nextState is -100.
                  if (nextState == -100) {
                     if (!spellTargeting) {
                        short unitType = getUnitType(activeUnit);
                        int cellAtCursor = getCell(costMap, boardCursorCol, boardCursorRow);
                        if (!moving && !attackAnim && acceptsOrders) {
                           short targetUnit;
                           // Attacks are chosen only when the cursor holds a unit below id 100,
                           // the unit type has the attack flag and findAdjacentEnemy returns -1.
                           // Otherwise the code tries a move to that cell.
                           if ((targetUnit = findUnitAt(activePlayer, boardCursorCol, boardCursorRow)) < 100
                                 && isShooterType(unitType)
                                 && findAdjacentEnemy(activeUnit) == -1) {
                              attackTarget = targetUnit;
                              attackAnim = true;
                              // Marks the attacker with 6 and drops its pending path, so the
                              // attack is not followed by a move.
                              animStates[activeUnit] = 6;
                              acceptsOrders = false;
                              pathBuffer = null;
                           } else if (cellAtCursor != 0 && (cellAtCursor > 0 || targetUnit < 100)) {
                              costMap = buildThreatMap();
                              pathBuffer = route(
                                 null,
                                 costMap,
                                 getUnitCol(activeUnit),
                                 getUnitRow(activeUnit),
                                 (byte)boardCursorCol,
                                 (byte)boardCursorRow
                              );
                              // Maximum path length in steps, at least 1. For example, with a
                              // range of 3 a 6-byte path (3 steps) is confirmed, but an 8-byte
                              // path (4 steps) is not.
                              int range = getUnitMoves(activeUnit);
                              if (range < 1) {
                                 range = 1;
                              }

                              if (pathBuffer != null && pathBuffer.length / 2 <= range) {
                                 startMove();
                              }
                           }
                        }
                     } else {
                        short targetUnit = findUnitAt(activePlayer, boardCursorCol, boardCursorRow);
                        // Action 5 takes two selections: the first picks spellSubject from a unit,
                        // and the second needs a cell whose cost is 100.
                        if (currentSpell == 5 && spellSubject != -1) {
                           if (getCellCost(boardCursorCol, boardCursorRow) == 100) {
                              spellTargeting = false;
                              spellAvailable = false;
                              endCheckPending = false;
                              spellInProgress = true;
                              // codeInfoTable holds four shorts per action, and the fourth is the
                              // unsigned cost. For action 5 the cost is read from index 23.
                              gold -= toUnsignedByte(codeInfoTable[(currentSpell << 2) + 3]);
                           }
                        } else if (targetUnit != 100) {
                           if (currentSpell == 5 && spellSubject == -1) {
                              spellSubject = targetUnit % 110;
                           } else if (!unitHasTrait(targetUnit % 110, 6)
                                 && (!unitHasEither(targetUnit % 110, 15, 16) || currentSpell != 6)
                                 && (!unitHasTrait(targetUnit % 110, 15) || indexOf(currentSpell, new int[]{7, 4}) == -1)
                                 && (!unitHasTrait(targetUnit % 110, 17) || currentSpell != 11)
                                 && (targetUnit >= 100 || indexOf(currentSpell, new int[]{3, 8}) == -1)
                                 && (targetUnit <= 100 || indexOf(currentSpell, new int[]{3, 8, 5}) != -1)) {
                              spellTargeting = false;
                              spellAvailable = false;
                              spellInProgress = true;
                              gold -= toUnsignedByte(codeInfoTable[(currentSpell << 2) + 3]);
                           }
                        }
                     }
                  }
                  break;
               case 11:
               case 17:
               case 18:
               case 13:
                  handleMenuAction(gameMode, menuCursor);
                  break;
               case 12:
                  int[] rect = itemRect(labelRects, 2, false);
                  // Number of rows that fit in the list rectangle, minus one. For example, a
                  // height of 60 with a fontHeight of 12 gives 4.
                  int n = (rect[3] - rect[1]) / fontHeight - 1;
                  if (choicesShown == 0) {
                     // Once the next page reaches the end, choicesShown becomes non-zero, and later
                     // presses act on the highlighted row instead of paging.
                     if (dialogScroll + n >= textLines.length - n - 1) {
                        choicesShown++;
                     }

                     dialogScroll += n;
                     dialogTextDirty = true;
                  } else if (choiceOutcomes[selectedChoice] == -1) {
                     nextState = 4;
                  } else {
                     pendingEvent = choiceOutcomes[selectedChoice];
                     setDeadline(100);
                  }
                  break;
               case 15:
                  byte b = (byte)(listCursorRow + listScroll);
                  // A second entry is accepted only when a first one is held. It must be past the
                  // end of the list or a different entry with the same leading byte in inventoryPairs.
                  // The bound uses listedPairs while the comparison uses inventoryPairs.
                  if (transferSource != -1
                        && (
                           b >= listedPairs.length / 2
                              || transferSource != b && inventoryPairs[b << 1] == inventoryPairs[transferSource << 1]
                        )) {
                     transferTarget = b;
                     nextState = 26;
                  }
                  break;
            }
            break;
         case 120:
            handleConfirm();
            break;
         case 121:
            switch (gameMode) {
               case 0:
                  // The mode-0 menu opens only when no move, path lock, turn end or animation is
                  // in progress.
                  if (!moving && !moveLocked && !overviewActive && turnEndPhase == 0) {
                     nextState = 18;
                  }
                  break;
               case 2:
               case 13:
               case 15:
               case 16:
               case 18:
               case 19:
               case 28:
                  // Leaving mode 15 also drops any half-made pair selection.
                  if (gameMode == 15) {
                     transferSource = -1;
                     transferTarget = -1;
                  }

                  composedText = null;
                  detailLines = null;
                  nextState = 0;
                  break;
               case 3:
                  nextState = 16;
                  break;
               case 4:
                  // The unit menu opens only when no target is held, no action or movement is
                  // running, and the active unit's target differs from opponentUnit.
                  if (attackTarget == 100
                        && !spellTargeting
                        && !spellInProgress
                        && !attackAnim
                        && !moving
                        && getUnitSide(activeUnit) != opponentUnit) {
                     computeMoveCosts();
                     // selectedIndex receives the unit under the cursor, or 100 when there is none, for
                     // use by menu 11.
                     selectedIndex = findUnitAt(-1, boardCursorCol, boardCursorRow);
                     nextState = 11;
                  }
                  break;
               case 6:
               case 7:
                  nextState = 1;
                  break;
               case 8:
                  saveSettings();
                  nextState = 1;
                  break;
               case 10:
                  if (heroName.length > 0) {
                     SoundManager.stopAll();
                     showMessage(458, 0);
                     pendingEvent = 4;
                  }
                  break;
               case 11:
                  nextState = 4;
                  break;
               case 14:
                  composedText = null;
                  detailLines = null;
                  nextState = returnState;
                  break;
               case 17:
                  nextState = returnState;
                  break;
               case 20:
                  nextState = returnState;
                  break;
               case 21:
                  if (getHeroLevel(selectedHero) >= 30) {
                     // Integer arithmetic adds 3r/2 to the range r. For example, a range of 4
                     // becomes 10, and 5 becomes 12.
                     setHeroLevelThreshold(selectedHero, getHeroLevelThreshold(selectedHero) + 3 * getHeroLevelThreshold(selectedHero) / 2);
                     selectedHero = -1;
                     nextState = 0;
                  }
                  break;
               case 22:
                  byte b2;
                  // The selection is ignored when the cursor sits past the last pair in
                  // listedPairs.
                  if ((b2 = (byte)(listCursorRow + listScroll)) < listedPairs.length / 2) {
                     currentSpell = listedPairs[b2 << 1];
                     // When the cost is too high, showMessage receives the current mode 22 as its
                     // second argument, and no casting flags are set.
                     if (gold < toUnsignedByte(codeInfoTable[(currentSpell << 2) + 3])) {
                        showMessage(472, 22);
                     } else {
                        spellTargeting = true;
                        massSpell = currentSpell == 2;
                        actionStep = 0;
                        if (currentSpell == 10) {
                           endCheckPending = true;
                        }

                        spellPower = totalHeroSkill();
                        nextState = spellReturnState;
                     }
                  }
                  break;
               case 23:
               case 24:
                  // These modes stay open until needsRedraw is false.
                  if (!needsRedraw) {
                     intStateBW = -1;
                     nextState = returnState;
                     moveLocked = true;
                  }
                  break;
               case 25:
                  SoundManager.stopAll();
                  // Clears the engine's running flag and saves before returning to mode 1.
                  SoundManager.soundEnabled = false;
                  saveSettings();
                  nextState = 1;
                  break;
               case 26:
                  transferSource = -1;
                  transferTarget = -1;
                  nextState = 15;
                  break;
               case 27:
                  // The first code byte is offset by 23 from the chosen menu row.
                  updateCodeTable(0, new byte[]{(byte)(23 + menuCursor), 1}, 2);
                  // Copies the ten-short block of heroTemplates that starts at menuCursor*10 and
                  // passes it to insertShorts with heroStats.length as the position.
                  heroStats = insertShorts(heroStats, copyShortRange(heroTemplates, menuCursor * 10, 1, 10), heroStats.length, 0, 10);
                  nextState = 10;
            }
            break;
         default:
            switch (gameMode) {
               case 0:
                  // Every key in mode 0 that has no table entry starts a 200-unit input lockout,
                  // even when it triggers nothing.
                  setDeadline(200);
                  if (!moving && !moveLocked) {
                     switch (keyCode) {
                        // KEY_POUND confirms an existing path from anywhere. Its on-screen test
                        // uses strict bounds, with a half-tile and offsetY shift.
                        case Canvas.KEY_POUND:
                           if (pathBuffer != null) {
                              if (moverPixelX - scrollX + tileWidth / 2 > -tileWidth
                                    && moverPixelY - scrollY + tileHeight + offsetY > -tileHeight
                                    && moverPixelX - scrollX + tileWidth / 2 < 128 + tileWidth
                                    && moverPixelY - scrollY + tileHeight + offsetY < 128 + tileHeight) {
                                 redrawCells = new int[]{getTileX(activePlayer), getTileY(activePlayer), 2};
                              }

                              moving = true;
                              moveLocked = true;
                           }
                           break;
                        case Canvas.KEY_STAR:
                           if (!moving && !moveLocked) {
                              turnEndPhase = 1;
                           }
                           break;
                        case Canvas.KEY_NUM0:
                           int tileX = mapCursorCol + scrollX / tileWidth;
                           int tileY = mapCursorRow + scrollY / tileHeight;
                           int unitId;
                           int buildings;
                           // Only tiles with a terrain class below 2, a false isUnexplored result and a
                           // unit with buildings qualify. Fewer than 30 buildings give scene 550,
                           // 30 to 49 give 551, and 50 or more give 552; for example, 42 buildings
                           // give 551.
                           if (tileClasses[getTileSprite(mapGrid, tileX, tileY)] < 2
                              && !isUnexplored(mapGrid, tileX, tileY)
                              && (unitId = findUnitAt((short)tileX, (short)tileY)) > 0
                              && (buildings = countCreatures(unitId)) > 0) {
                              showMessage(
                                 buildings >= 30 ? (buildings >= 50 ? 552 : 551) : 550,
                                 0
                              );
                           }
                     }
                  }
                  break;
               case 4:
                  if (activePlayer == 0 && !moving && !spellTargeting && !spellInProgress && !attackAnim && acceptsOrders) {
                     switch (keyCode) {
                        case Canvas.KEY_STAR:
                           selectNextUnit();
                           break;
                        case Canvas.KEY_NUM0:
                           // KEY_NUM0 opens the details of the unit under the cursor. Mode 14
                           // returns here through returnState.
                           if ((selectedIndex = findUnitAt(-1, boardCursorCol, boardCursorRow)) != 100) {
                              short creatureHealth = getCreatureHealth(selectedIndex);
                              buildTroopInfo(
                                 selectedIndex,
                                 getUnitType(selectedIndex),
                                 (short)(
                                    (getUnitStrength(selectedIndex) + creatureHealth - 1) / creatureHealth
                                 ),
                                 getAttackBonus(selectedIndex),
                                 getDefenseBonus(selectedIndex),
                                 getUnitMoves(selectedIndex) - getTypeSpeed(getUnitType(selectedIndex))
                              );
                              detailTextId = 553;
                              returnState = gameMode;
                              nextState = 14;
                           }
                     }
                  }
            }
      }

      // Runs after the main dispatch, so numeric keys 1 to 7 pick menu items directly in addition
      // to whatever their table action did.
      switch (gameMode) {
         case 11:
            switch (keyCode) {
               case Canvas.KEY_NUM1:
                  handleMenuAction(11, 0);
                  break;
               case Canvas.KEY_NUM2:
                  handleMenuAction(11, 1);
                  break;
               case Canvas.KEY_NUM3:
                  handleMenuAction(11, 2);
                  break;
            }
            break;
         case 13:
            switch (keyCode) {
               case Canvas.KEY_NUM1:
                  handleMenuAction(13, 0);
                  break;
               case Canvas.KEY_NUM2:
                  handleMenuAction(13, 1);
                  break;
               case Canvas.KEY_NUM3:
                  handleMenuAction(13, 2);
                  break;
               case Canvas.KEY_NUM4:
                  handleMenuAction(13, 3);
                  break;
               case Canvas.KEY_NUM5:
                  handleMenuAction(13, 4);
                  break;
               case Canvas.KEY_NUM6:
                  handleMenuAction(13, 5);
                  break;
               case Canvas.KEY_NUM7:
                  handleMenuAction(13, 6);
            }
            break;
         case 17:
            switch (keyCode) {
               case Canvas.KEY_NUM1:
                  handleMenuAction(17, 0);
                  break;
               case Canvas.KEY_NUM2:
                  handleMenuAction(17, 1);
            }
            break;
         case 18:
            // Mode 18 calls releaseModeImages(0) on every key press, not just on digit keys.
            releaseModeImages(0);
            switch (keyCode) {
               case Canvas.KEY_NUM1:
                  handleMenuAction(18, 0);
                  break;
               case Canvas.KEY_NUM2:
                  handleMenuAction(18, 1);
                  break;
               case Canvas.KEY_NUM3:
                  handleMenuAction(18, 2);
            }
      }
   }

   /**
    * Runs item number item of menu mode menu. It is called from a numeric key or from select with
    * menuCursor, and most items only set nextState. Items that depend on the unit under the
    * cursor read selectedIndex, which must already be set by the mode-4 back action.
    */
   private static void handleMenuAction(int menu, int item) {
      switch (menu) {
         case 11:
            switch (item) {
               case 0:
                  // Same details view as KEY_NUM0 in mode 4, but it always returns to mode 4.
                  if (selectedIndex != 100) {
                     short creatureHealth = getCreatureHealth(selectedIndex);
                     buildTroopInfo(
                        selectedIndex,
                        getUnitType(selectedIndex),
                        (short)(
                           (getUnitStrength(selectedIndex) + creatureHealth - 1) / creatureHealth
                        ),
                        getAttackBonus(selectedIndex),
                        getDefenseBonus(selectedIndex),
                        getUnitMoves(selectedIndex) - getTypeSpeed(getUnitType(selectedIndex))
                     );
                     returnState = 4;
                     nextState = 14;
                  }
                  break;
               case 1:
                  // Ends the phase only when opponentUnit exceeds firstUnit and enemyCount is
                  // 0. Otherwise scene 460 is shown with mode 4 as its second argument.
                  if (opponentUnit > firstUnit && enemyCount == 0) {
                     updateArmyAfterBattle(2);
                     // Hands control to savedActivePlayer, and calls advanceActive only when that
                     // player is not player 0.
                     if ((activePlayer = savedActivePlayer) != 0) {
                        advanceActive();
                     }

                     currentSpell = -1;
                     nextState = 0;
                  } else {
                     showMessage(460, 4);
                  }
                  break;
               case 2:
                  nextState = 4;
                  selectNextUnit();
                  // Stores the newly selected unit's position as getUnitCol and getUnitRow
                  // return it.
                  savedUnitCol = getUnitCol(activeUnit);
                  savedUnitRow = getUnitRow(activeUnit);
            }
            break;
         case 13:
            switch (item) {
               case 0:
                  nextState = 28;
                  break;
               case 1:
                  nextState = 16;
                  break;
               case 2:
                  currentSpell = -1;
                  nextState = 15;
                  break;
               case 3:
                  nextState = 2;
                  break;
               case 4:
                  nextState = 19;
                  break;
               case 5:
                  // Starts the turn end: resets the step counter, requests a view refresh and
                  // calls releaseModeImages with both 0 and 1.
                  overviewActive = true;
                  animStep = 0;
                  refreshView = true;
                  releaseModeImages(0);
                  releaseModeImages(1);
                  nextState = 0;
                  break;
               case 6:
                  turnEndPhase = 1;
                  nextState = 0;
            }

            // Every item in menu 13 resets the list scroll, whichever state it leads to.
            listScroll = 0;
            break;
         case 17:
            // -1 means no entry is chosen, so neither item can run.
            if (selectedIndex == -1) {
               return;
            }

            switch (item) {
               case 0:
                  transferSource = -1;
                  short count;
                  // With 6 or more entries, the held entry needs a partner entry whose leading
                  // byte matches. selectedIndex is a byte offset into inventoryPairs, so selectedIndex/2 is its
                  // entry index and excludes the entry itself.
                  if ((count = getRowCount(0)) >= 6) {
                     for (int t = 0; t < count; t++) {
                        if (inventoryPairs[t << 1] == inventoryPairs[selectedIndex] && t != selectedIndex / 2) {
                           transferSource = selectedIndex / 2;
                           nextState = 15;
                        }
                     }
                  } else {
                     transferSource = selectedIndex / 2;
                     nextState = 15;
                  }

                  // When no partner was found, transferSource stays -1 and scene 465 is shown with 15 as
                  // its second argument.
                  if (transferSource == -1) {
                     showMessage(465, 15);
                  }
                  break;
               case 1:
                  if (getRowCount(0) > 1) {
                     textLines = wrapText(464, 68);
                     nextState = 20;
                  }
            }
            break;
         case 18:
            releaseModeImages(0);
            switch (item) {
               case 0:
                  startWaitTask(0, -1);
                  break;
               case 1:
                  // Loading needs a record store named "G"; without it, scene 467 is shown and the
                  // mode is left unchanged.
                  if (!recordStoreExists("G")) {
                     showMessage(467, 1);
                     return;
                  }

                  startWaitTask(1, -1);
                  break;
               case 2:
                  // Keeps the low 10 bits of mapUnits[1] and puts currentSection above them. For
                  // example, 1029 with a currentSection of 3 gives 5 | 3072 = 3077. The cast to short
                  // keeps only bits 10 to 15 of the shifted value.
                  mapUnits[1] = (short)(mapUnits[1] & 1023 | currentSection << 10);
                  nextState = 1;
            }
      }
   }

   /**
    * Any release clears the direction stored by the last direction press, whichever key is
    * released.
    */
   public final void keyReleased(int keyCode) {
      heldAction = 0;
   }

    /*
     * Runs turn-based movement on a tile map for a J2ME Canvas, with all state kept in static fields.
     * route numbers cells outward by step count with markReachable, then reads a path back from those
     * numbers with walkReachable; the grid is square, or staggered when gameMode is 4, where diagonal
     * neighbours depend on row parity. updateMovement moves the active unit along pathBuffer a few
     * pixels per call, handles map-edge exits, stopping at an occupied or blocked cell, and revealing
     * nearby cells. It then passes the turn through advanceActive, which walks the mapTurnOrder list
     * built by buildObjectLists. sortObjectsByRow keeps mapDrawOrder sorted by row for drawing, and drawPath
     * and drawHud paint the planned route and the status bar.
     */


    // Fills distances outward from the target cell; returns the distance reached at the start cell, or 0 if unreachable.
    private static byte markReachable(byte[] map, byte fromX, byte fromY, byte toX, byte toY, boolean hexGrid) {
        // The from cell is marked 99 and the to cell 1, so the wave of rising numbers grows from
        // (toX, toY), and a spreadDistance result of 2 ends the search.
        byte[] work = setCell(setCell(map, fromX, fromY, (byte) 99), toX, toY, (byte) 1);
        byte distance = 1;
        byte state = 0;

        // Each outer pass extends every cell holding the current distance by one ring, so the
        // number of passes is capped by the cell count.
        for (byte iteration = 0; iteration < work[0] * work[1]; iteration++) {
            // A result of 2 is kept so the breaks below can unwind; otherwise the flag is cleared
            // so the pass can report whether anything spread.
            state = state == 2 ? state : 0;

            for (byte y = 0; y < work[1]; y++) {
                for (byte x = 0; x < work[0]; x++) {
                    if (getCell(work, x, y) == distance) {
                        if ((state = spreadValue(work, x + 1, y, distance, state)) != 2) {
                            state = spreadValue(work, x - 1, y, distance, state);
                        }

                        if (state != 2) {
                            state = spreadValue(work, x, y + 1, distance, state);
                        }

                        if (state != 2) {
                            state = spreadValue(work, x, y - 1, distance, state);
                        }

                        // On the staggered grid the diagonal neighbours depend on the row parity
                        if (hexGrid) {
                            if (y % 2 == 0) {
                                if (state != 2) {
                                    state = spreadValue(work, x - 1, y - 1, distance, state);
                                }
                                if (state != 2) {
                                    state = spreadValue(work, x - 1, y + 1, distance, state);
                                }
                            } else {
                                if (state != 2) {
                                    state = spreadValue(work, x + 1, y - 1, distance, state);
                                }
                                if (state != 2) {
                                    state = spreadValue(work, x + 1, y + 1, distance, state);
                                }
                            }
                        }
                    }

                    if (state == 2) {
                        break;
                    }
                }

                if (state == 2) {
                    break;
                }
            }

            // The distance returned is the pass on which spreadDistance reported 2, and route uses
            // it as the path length in cells.
            if (state == 2) {
                return distance;
            }

            // A pass that left the flag at 0 grew no cell, so the wave is stuck and 0 means
            // unreachable.
            if (state != 1) {
                return 0;
            }

            distance++;
        }

        return distance;
    }

    /**
     * Finds a neighbour of (col, row) whose map value equals distance, trying up, down, left and
     * right first and then the parity-dependent diagonals. It writes that neighbour into the slot
     * for that distance and returns path, or returns null when no neighbour holds distance.
     */
    private static byte[] walkReachable(byte[] path, byte[] map, byte col, byte row, int distance) {
        int nextCol;
        int nextRow;

        if (inBounds(map, col, row - 1) && getCell(map, col, row - 1) == distance) {
            nextCol = col;
            nextRow = row - 1;
        } else if (inBounds(map, col, row + 1) && getCell(map, col, row + 1) == distance) {
            nextCol = col;
            nextRow = row + 1;
        } else if (inBounds(map, col - 1, row) && getCell(map, col - 1, row) == distance) {
            nextCol = col - 1;
            nextRow = row;
        } else if (inBounds(map, col + 1, row) && getCell(map, col + 1, row) == distance) {
            nextCol = col + 1;
            nextRow = row;
        } else if (row % 2 == 0 && inBounds(map, col - 1, row - 1)
            && getCell(map, col - 1, row - 1) == distance) {
            nextCol = col - 1;
            nextRow = row - 1;
        } else if (row % 2 == 0 && inBounds(map, col - 1, row + 1)
            && getCell(map, col - 1, row + 1) == distance) {
            nextCol = col - 1;
            nextRow = row + 1;
        } else if (row % 2 != 0 && inBounds(map, col + 1, row - 1)
            && getCell(map, col + 1, row - 1) == distance) {
            nextCol = col + 1;
            nextRow = row - 1;
        } else {
            if (row % 2 == 0 || !inBounds(map, col + 1, row + 1)
                || getCell(map, col + 1, row + 1) != distance) {
                return null;
            }

            nextCol = col + 1;
            nextRow = row + 1;
        }

        // Slot index is (path.length / 2 - distance) * 2, so higher distances fill earlier slots:
        // with a 10-byte buffer, distance = 5 writes bytes 0–1 and distance = 4 writes bytes 2–3.
        path[path.length / 2 - distance << 1] = (byte) nextCol;
        path[(path.length / 2 - distance << 1) + 1] = (byte) nextRow;
        return path;
    }

    private static byte[] route(byte[] map, byte[] distanceMap, byte startX, byte startY, byte goalX, byte goalY) {
        try {
            // Outside gameMode 4, a goal tile of class 2 or above 3, or a start equal to the goal,
            // returns the current pathBuffer unchanged; only the player in mode 0 gets a scene
            // when the goal differs.
            if (gameMode != 4 && (tileClasses[getTileSprite(map, goalX, goalY)] > 3 || tileClasses[getTileSprite(map, goalX, goalY)] == 2
                || goalX == startX && goalY == startY)) {
                if (gameMode == 0 && activePlayer == 0 && (goalX != startX || goalY != startY)) {
                    showMessage(470, 0);
                }

                return pathBuffer;
            }

            // On the square grid a goal one orthogonal step away needs no search and the path is
            // just the goal cell.
            if (gameMode != 4 && (abs(startX - goalX) == 1 && startY == goalY || abs(startY - goalY) == 1 && startX == goalX)) {
                return new byte[] { goalX, goalY };
            }

            // Staggered-grid adjacency: even rows reach the diagonals at x - 1, odd rows at x + 1,
            // matching the neighbour order used by markReachable and walkReachable.
            if (gameMode == 4 && (startX == goalX && goalY - startY == 1 || startX == goalX && startY - goalY == 1
                || startX - goalX == 1 && goalY == startY || goalX - startX == 1 && startY == goalY || startY % 2 == 0
                && (startX - goalX == 1 && goalY - startY == 1 || startX - goalX == 1 && startY - goalY == 1) || startY % 2 == 1
                && (goalX - startX == 1 && startY - goalY == 1 || goalX - startX == 1 && goalY - startY == 1))) {
                return new byte[] { goalX, goalY };
            }

            byte cost;
            if ((cost = markReachable(distanceMap, startX, startY, goalX, goalY, gameMode == 4)) != 0 && cost <= 63) {
                // The buffer holds one x,y pair per step. For cost 4 it is 8 bytes: the first call
                // fills bytes 0–1 from the cell next to the target, the loop fills bytes 2–3 and
                // 4–5 with cells of distance 3 and 2, and the final pair is written below.
                byte[] buffer = new byte[cost << 1];
                byte[] reachable;

                // Each pass adds the next step back along falling distances
                for (reachable = walkReachable(buffer, distanceMap, startX, startY, cost);
                        cost-- > 2;
                        reachable = walkReachable(reachable, distanceMap, reachable[reachable.length / 2 - (cost + 1) << 1], reachable[(reachable.length / 2 - (cost + 1) << 1) + 1], cost)) {
                }

                // The last pair is always the (goalX, goalY) goal, so callers read the
                // destination from the end of the array.
                reachable[reachable.length - 2] = goalX;
                reachable[reachable.length - 1] = goalY;
                return reachable;
            }

            if (activePlayer == 0 && gameMode == 0) {
                showMessage(469, gameMode);
            }

            return null;
        } catch (Exception x) {
            return null;
        }
    }

    private static void updateMovement() {
        // mapTurnOrder keeps turn order, while mapDrawOrder may have been re-sorted by row for
        // drawing.
        int id = mapTurnOrder[activePlayer];
        int length;

        if (moving) {
            // Movement waits while the unit lies outside the 128 by 112 pixel view window.
            if (moverPixelX - scrollX < 0 || moverPixelX - scrollX > 128 || moverPixelY - scrollY < 0 || moverPixelY - scrollY > 112) {
                return;
            }

            if (pathBuffer != null) {
                // The walk ends when the last pair has been passed or the unit has spent its steps
                // for this turn; only unit 0 keeps an unfinished route, re-planned from its
                // current tile to the same destination.
                if (pathIndex > pathBuffer.length - 2 || getMovesPerTurn(id) <= stepsTaken) {
                    if (pathIndex > pathBuffer.length - 2 || id != 0) {
                        pathBuffer = null;
                    } else {
                        byte[] path = route(mapGrid, costMap, (byte) (moverPixelX / 16), (byte) (moverPixelY / 16), pathBuffer[pathBuffer.length - 2],
                                pathBuffer[pathBuffer.length - 1]);
                        pathBuffer = path;
                        // Shifting left by 4 turns a cell index into pixels, so cell 5 becomes 80.
                        if (path != null) {
                            pathEndX = path[path.length - 2] << 4;
                            pathEndY = pathBuffer[pathBuffer.length - 1] << 4;
                            moveLocked = true;
                        }
                    }

                    pathIndex = 0;
                    moving = false;
                    if (activePlayer == 0) {
                        if (getMovesPerTurn(id) > stepsTaken) {
                            // Subtracting 2 from the low three bits turns a walking code into a
                            // standing one while steps remain; for example 6 becomes 4.
                            animStates[0] = (short) ((animStates[0] & 7) - 2);
                        } else {
                            animStates[0] = 0;
                        }
                    }

                    // Leaving through an edge wraps the unit to the opposite side and moves the
                    // region index by 1 for left or right and by 4 for up or down; with currentSection
                    // 5, leaving left gives 4.
                    if ((moverPixelX + scrollX) / 16 <= 0) {
                        moverPixelX = (short) (mapGrid[0] - 2 << 4);
                        exitSection = (short) (currentSection - 1);
                    } else if (scrollX == maxScrollX && moverPixelX >= mapGrid[0] - 1 << 4) {
                        moverPixelX = 16;
                        exitSection = (short) (currentSection + 1);
                    } else if ((moverPixelY + scrollY) / 16 <= 0) {
                        moverPixelY = (short) (mapGrid[1] - 2 << 4);
                        exitSection = (short) (currentSection - 4);
                    } else if (scrollY == maxScrollY && moverPixelY >= mapGrid[1] - 1 << 4) {
                        moverPixelY = 16;
                        exitSection = (short) (currentSection + 4);
                    }

                    // Region 2 is refused unless findCodeIndex finds code 34 or 35 at level 2, and
                    // also finds 32, 33 at level 2 or 42 at level 1; a refusal clears the route
                    // and shows a scene.
                    if (exitSection == 2 && (findCodeIndex(34, 2) == -1 && findCodeIndex(35, 2) == -1
                        || findCodeIndex(32, 2) == -1 && findCodeIndex(33, 2) == -1 && findCodeIndex(42, 1) == -1)) {
                        exitSection = -100;
                        pathBuffer = null;
                        moving = false;
                        showMessage(475, 0);
                        return;
                    }

                    if (exitSection == 8 && progressFlags[9] != 2) {
                        exitSection = -100;
                        pathBuffer = null;
                        moving = false;
                        showMessage(477, 0);
                        return;
                    }

                    // exitSection keeps its value between calls, so startWaitTask runs only when it was
                    // set to a region and not reset to -100.
                    if (exitSection != -100) {
                        pathBuffer = null;
                        moving = false;
                        startWaitTask(2, exitSection);
                    }

                    // Stores the new tile in bits 0–9 and keeps the region bits: x = 3, y = 7
                    // gives 3 | 224 = 227 below bit 10.
                    mapUnits[(id << 2) + 1] = (short) (moverPixelX / 16 | moverPixelY / 16 << 5 | mapUnits[(id << 2) + 1] >> 10 << 10);
                    if (exitSection == -100) {
                        redrawCells = new int[] { getTileX(id), getTileY(id), 1 };
                    }

                    mapCursorCol = getTileX(id) - scrollX / 16;
                    mapCursorRow = getTileY(id) - scrollY / 16;
                    costMap = computeMoveCosts(mapGrid);
                    sortObjectsByRow();
                    // Only computer-controlled units pass the turn on here; unit 0 instead enters
                    // action phase 1 once its steps run out.
                    if (id != 0) {
                        advanceActive();
                    }

                    if (id == 0 && getMovesPerTurn(id) <= stepsTaken) {
                        turnEndPhase = 1;
                    }

                    return;
                }

                // On reaching the last pair, the unit stops one cell short if that cell holds
                // another unit or is tile type 3.
                if (pathIndex >= pathBuffer.length - 2) {
                    int target = 0;
                    int unit;
                    if ((unit = findUnitAt(pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) != -100) {
                        target = 1;
                        // When the player moves, opponentUnit becomes the unit found on the goal;
                        // when a computer unit moves, it becomes the mover.
                        opponentUnit = id != 0 ? id : unit;
                    }

                    if (tileClasses[getTileSprite(mapGrid, pathBuffer[pathIndex], pathBuffer[pathIndex + 1])] == 3 || target != 0) {
                        pathIndex = 0;
                        pathBuffer = null;
                        // The stop writes the current region currentSection into bits 10 and up along
                        // with the position the unit already occupies.
                        mapUnits[(id << 2) + 1] = (short) (moverPixelX / 16 | moverPixelY / 16 << 5 | currentSection << 10);
                        animStates[activePlayer] = 0;
                        redrawCells = new int[] { getTileX(id), getTileY(id), 1 };
                        moving = false;
                        ++stepsTaken;
                        mapCursorCol = (moverPixelX - scrollX) / 16;
                        mapCursorRow = (moverPixelY - scrollY) / 16;
                        if (target == 0) {
                            showMessage(474, 0);
                            return;
                        }

                        if (getMovesPerTurn(opponentUnit) != 0 && mapUnits[(opponentUnit << 2) + 3] == -1) {
                            showMessage(473, 0);
                        }

                        pendingEvent = (short) (mapUnits[(opponentUnit << 2) + 2] >> 5);
                        return;
                    }
                }

                // The facing code is set once at the start of a route, and only while the unit
                // sits exactly on a tile boundary.
                if (pathIndex == 0 && moverPixelX % 16 == 0 && moverPixelY % 16 == 0) {
                    if (activePlayer == 0) {
                        if (moverPixelY < pathBuffer[pathIndex + 1] << 4) {
                            animStates[activePlayer] = 2;
                        } else if (moverPixelY > pathBuffer[pathIndex + 1] << 4) {
                            animStates[activePlayer] = 3;
                        } else if (moverPixelX > pathBuffer[pathIndex] << 4) {
                            animStates[activePlayer] = 6;
                        } else if (moverPixelX < pathBuffer[pathIndex] << 4) {
                            animStates[activePlayer] = 7;
                        }
                    } else {
                        animStates[activePlayer] = 1;
                    }
                }

                int oldX = moverPixelX;
                int oldY = moverPixelY;
                // clampStep moves each axis by moveSpeed pixels toward the goal and snaps once
                // within moveSpeed, so a step from 32 to 48 with moveSpeed 4 passes through 36, 40
                // and 44.
                moverPixelX = clampStep(moverPixelX, pathBuffer[pathIndex] << 4);
                moverPixelY = clampStep(moverPixelY, pathBuffer[pathIndex + 1] << 4);
                if (moverPixelX == pathBuffer[pathIndex] << 4 && moverPixelY == pathBuffer[pathIndex + 1] << 4) {
                    // Draw order depends on the row, so a re-sort is only needed when the row
                    // changed.
                    if (oldY != pathBuffer[pathIndex + 1] << 4) {
                        sortObjectsByRow();
                    }

                    pathIndex += 2;
                    ++stepsTaken;
                    // The next facing compares the coming pair with the one just reached, at
                    // offsets -1 and -2 in the buffer.
                    if (pathIndex <= pathBuffer.length - 2) {
                        if (activePlayer == 0) {
                            if (pathBuffer[pathIndex + 1] > pathBuffer[pathIndex - 1]) {
                                animStates[activePlayer] = 2;
                            } else if (pathBuffer[pathIndex + 1] < pathBuffer[pathIndex - 1]) {
                                animStates[activePlayer] = 3;
                            } else if (pathBuffer[pathIndex] < pathBuffer[pathIndex - 2]) {
                                animStates[activePlayer] = 6;
                            } else if (pathBuffer[pathIndex] > pathBuffer[pathIndex - 2]) {
                                animStates[activePlayer] = 7;
                            }
                        } else {
                            animStates[activePlayer] = 1;
                        }
                    }

                    if (activePlayer == 0 && redrawCells == null) {
                        try {
                            // totalHeroSight sets the reveal radius; the box extends behind the
                            // unit only along axes where it did not advance. For example, after a
                            // rightward step minX stays at x while maxX reaches x + radius + 1.
                            int radius = totalHeroSight();
                            short x = (short) (moverPixelX / 16);
                            short y = (short) (moverPixelY / 16);
                            int minX = oldX >= moverPixelX ? max(0, x - radius - 1) : x;
                            int minY = oldY >= moverPixelY ? max(0, y - radius - 1) : y;
                            int maxX = oldX <= moverPixelX ? min(mapGrid[0] - 1, x + radius + 1) : x;
                            int maxY = oldY <= moverPixelY ? min(mapGrid[1] - 1, y + radius + 1) : y;
                            int count = 0;
                            boolean target = false;
                            redrawCells = new int[200];

                            for (int cellX = minX; cellX <= maxX; ++cellX) {
                                for (int cellY = minY; cellY <= maxY; ++cellY) {
                                    // Both conditions together mean the Manhattan distance |dx| +
                                    // |dy| is at most radius + 1. Open cells in that ring are
                                    // listed, and those within radius are also marked visited;
                                    // with radius 2, the cell (x + 1, y + 2) is listed but not
                                    // marked.
                                    if (abs(cellX - x - cellY + y) <= radius + 1 && abs(cellX - x + cellY - y) <= radius + 1 && isUnexplored(mapGrid, cellX, cellY)) {
                                        if (abs(cellX - x - cellY + y) <= radius && abs(cellX - x + cellY - y) <= radius) {
                                            target = true;
                                            mapGrid = markVisited(mapGrid, cellX, cellY);
                                        }

                                        redrawCells[count << 1] = cellX;
                                        redrawCells[(count << 1) + 1] = cellY;
                                        ++count;
                                    }
                                }
                            }

                            // With no open cells, or none within the inner radius, redrawCells
                            // is cleared so the next tile reached triggers the scan again.
                            if (count == 0 || !target) {
                                redrawCells = null;
                                return;
                            }

                            redrawCells = resizeIntArray(redrawCells, count << 1);
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }
        } else if (id != 0 && !moveLocked) {
            // A computer unit acts only if it has movement (two bytes per step) and its own tile
            // is not open; otherwise the turn passes on.
            if ((length = getMovesPerTurn(id) << 1) != 0 && !isUnexplored(mapGrid, getTileX(id), getTileY(id))) {
                byte[] path;
                // The route runs from this unit toward unit 0, and it is taken when it fits within
                // this turn's steps or when the unit has more than 10 steps.
                if ((path = route(mapGrid, costMap, getTileX(id), getTileY(id), getTileX(0), getTileY(0))) != null
                        && (length >= path.length || length > 20)) {
                    redrawCells = new int[] { getTileX(id), getTileY(id), 2 };
                    if (path.length > length) {
                        pathBuffer = resizeByteArray(path, length);
                    } else {
                        pathBuffer = copyBytesRange(path, 0, 1, path.length);
                    }

                    moveLocked = true;
                    moving = true;
                    return;
                }

                advanceActive();
                return;
            }

            advanceActive();
        }
    }

    private static void respawnDefeated() {
        // The method makes no changes unless checkA equals the hash of stringTable[2] minus
        // keyOffset.
        if (checkA != hashString(stringTable[2]) - keyOffset) {
            return;
        }

        for (int targets = firstUnit; targets < mapUnits.length / 4; ++targets) {
            // Units whose region field holds the negated current region may enter it, subject to
            // the randomUpTo(4) result.
            if (currentSection > 0 && mapUnits[(targets << 2) + 1] >> 10 == -currentSection && randomUpTo(4) == 1) {
                boolean target = false;

                for (int i = firstUnit; i < mapUnits.length / 4; ++i) {
                    if (mapUnits[(i << 2) + 1] >> 10 == currentSection && getTileX((short) targets) == getTileX((short) i)
                            && getTileY((short) targets) == getTileY((short) i)) {
                        target = true;
                        break;
                    }
                }

                // Entry is refused when another unit of this region stands on the same tile, or
                // when the tile lies within two cells of a map edge.
                if (!target && getTileX((short) targets) > 1 && getTileX((short) targets) < mapGrid[0] - 2 && getTileY((short) targets) > 1
                        && getTileY((short) targets) < mapGrid[1] - 2) {
                    mapUnits[(targets << 2) + 1] = (short) (mapUnits[(targets << 2) + 1] & 1023 | currentSection << 10);
                }
            }
        }
    }

    private static void buildObjectLists() {
        // Slot 0 is always unit 0; the remaining slots list units whose region bits equal
        // currentSection, and the array is then trimmed to its used length.
        mapDrawOrder = new int[100];
        mapDrawOrder[0] = 0;
        int i = 1;

        for (int i1 = 1; i1 < mapUnits.length / 4; ++i1) {
            if (mapUnits[(i1 << 2) + 1] >> 10 == currentSection) {
                mapDrawOrder[i] = (short) i1;
                ++i;
            }
        }

        mapDrawOrder = resizeIntArray(mapDrawOrder, i);
        // mapTurnOrder is filled from the same list; sortObjectsByRow later reorders mapDrawOrder by row,
        // while turns are taken in mapTurnOrder.
        mapTurnOrder = resizeIntArray(mapDrawOrder, mapDrawOrder.length);
    }

    private static int clampStep(int current, int target) {
        // It moves moveSpeed pixels toward target, or returns target once within moveSpeed; with
        // moveSpeed 4, a move from 10 to 12 returns 12.
        return abs(current - target) > moveSpeed ? current + (current <= target ? moveSpeed : -moveSpeed) : target;
    }

    private static void drawSprite(Graphics g, int animation, int x, int y, int slot, boolean mirrored, int[] clip) {
        // An animation value of -1 means there is nothing to draw.
        if (animation != -1) {
            drawAnimated(g, animation, x, y, slot, mirrored, clip);
        }
    }

    private static void advanceActive() {
        // The turn index wraps at the end of mapDrawOrder, and units with no movement or not listed
        // in mapDrawOrder are skipped by the recursive call below.
        if (++activePlayer >= mapDrawOrder.length) {
            activePlayer = 0;
        }

        int id;
        if (getMovesPerTurn(id = mapTurnOrder[activePlayer]) != 0 && indexOf(id, mapDrawOrder) != -1) {
            moverPixelX = (short) (getTileX(id) * tileWidth);
            moverPixelY = (short) (getTileY(id) * tileHeight);
            stepsTaken = 0;
            moving = false;
            moveLocked = false;
            // When the turn comes back to unit 0 and nextState is -100, the pass map is rebuilt,
            // redrawCells cleared, and setDeadline(500) is armed with moveLocked set.
            if (id == 0 && nextState == -100) {
                costMap = computeMoveCosts(mapGrid);
                needsRedraw = true;
                moveLocked = true;
                redrawCells = null;
                setDeadline(500);
            }
            return;
        }

        advanceActive();
    }

    private static void drawPath(Graphics g) {
        // The route preview is drawn only on the player's turn while it is neither walking nor
        // done acting.
        if (!moving && !moveLocked && activePlayer == 0) {
            if (pathBuffer != null) {
                for (int i = 0; i <= pathBuffer.length / 2 - 1; ++i) {
                    int last = getMovesPerTurn(activePlayer) - stepsTaken;
                    short range = getMovesPerTurn(activePlayer);
                    // Screen coordinates are the centre of the cell, shifted by scroll and
                    // offsets; cells wholly off screen are skipped.
                    int screenX = pathBuffer[i << 1] * tileWidth - scrollX + offsetX + tileWidth / 2;
                    int screenY = pathBuffer[(i << 1) + 1] * tileHeight - scrollY + offsetY + tileHeight / 2;
                    if (screenX >= -tileWidth && screenY >= -tileHeight && screenX <= 128 && screenY <= 128) {
                        // Steps at or beyond the movement left this turn use the sprite set 5
                        // higher.
                        byte offset = (byte) (i >= last ? 5 : 0);
                        if (pathBuffer.length / 2 - 1 == i) {
                            drawSprite(g, 583 + offset, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER, activeClip);
                            // Turns needed equals ceil((cells + steps already taken) / range); 7
                            // cells, 2 steps taken and range 4 give (7 + 2 + 3) / 4 = 3.
                            int turns = (pathBuffer.length / 2 + stepsTaken + range - 1) / range;
                            byte[] digits = new byte[7];
                            int count = 0;
                            // Digits are collected least-significant first and then reversed; a
                            // count of 0 still draws a single 0 digit.
                            for (int unit = 1; unit <= turns; unit *= 10) {
                                digits[count++] = (byte) (turns % (unit * 10) / unit);
                            }

                            byte[] active = new byte[turns != 0 ? count : 1];
                            for (int j = 0; j < count; ++j) {
                                active[j] = digits[count - j - 1];
                            }

                            for (int j = 0; j < active.length; ++j) {
                                drawSprite(g, 706 + active[j], screenX + tileWidth / 2 + j * 7, screenY + 6, Graphics.HCENTER | Graphics.TOP, activeClip);
                            }
                            continue;
                        }

                        int sprite = 0;
                        int nextX = pathBuffer[(i << 1) + 2] * tileWidth - scrollX + offsetX + tileWidth / 2;
                        int nextY = pathBuffer[(i << 1) + 3] * tileHeight - scrollY + offsetY + tileHeight / 2;
                        // The arrow sprite follows the direction to the next cell; a diagonal step
                        // on the staggered grid leaves sprite 0.
                        if (nextX == screenX && nextY < screenY) {
                            sprite = 580 + offset;
                        } else if (nextX == screenX && nextY > screenY) {
                            sprite = 579 + offset;
                        } else if (nextX < screenX && nextY == screenY) {
                            sprite = 582 + offset;
                        } else if (nextX > screenX && nextY == screenY) {
                            sprite = 581 + offset;
                        }

                        drawSprite(g, sprite, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER, activeClip);
                    }
                }
            }

            // A pending attack display is cleared here by rebuilding the pass map.
            if (passMapDirty) {
                passMapDirty = false;
                costMap = computeMoveCosts(mapGrid);
            }

        }
    }

    private static void sortObjectsByRow() {
        int[] rendered = new int[mapDrawOrder.length];

        for (int i = 0; i <= mapDrawOrder.length - 1; ++i) {
            // The sort key is the tile row, except for the unit now walking, which uses its live
            // pixel row so it is drawn in the right order between tiles.
            rendered[i] = mapDrawOrder[i] == -1 ? 0 : (moving && mapDrawOrder[i] == mapTurnOrder[activePlayer] ? moverPixelY / 16
                : (int) getTileY(mapDrawOrder[i]));
        }

        sortRowsByY(mapDrawOrder, rendered);
    }

    private static void drawHud(Graphics g, int titleText, int leftKey, int rightKey) {
        drawCompositeOrMirror(g, 704, 0, 0, false, screenClip);
        if (!gamePaused) {
            drawSoftKeyIcons(g, leftKey, rightKey);
        }

        if (titleText != -1) {
            drawText(g, titleText, 2, 3, 0, screenClip, 1);
        } else {
            // dayCount counts days in 28-day months of four 7-day weeks; 45 ticks give day 4,
            // week 3, month 2.
            int day = dayCount % 28 % 7 + 1;
            int week = dayCount % 28 / 7 + 1;
            int month = dayCount / 28 + 1;
            // The date text is built as a label, the day digits, a -1 entry and label, the week
            // digits, a -1 entry and label, then the month digits.
            short[] text = new short[] { textGlyphs[textOffsets[521]] };
            text = insertShorts(text, toDigits(day), text.length, 0, 1);
            text = insertShorts(text, new short[] { -1, textGlyphs[textOffsets[522]] }, text.length, 0, 1);
            text = insertShorts(text, toDigits(week), text.length, 0, 1);
            text = insertShorts(text, new short[] { -1, textGlyphs[textOffsets[523]] }, text.length, 0, 1);
            drawGlyphs(g, insertShorts(text, toDigits(month), text.length, 0, 1), 1, 3, 0, screenClip, 1);
        }

        drawGlyphs(g, toDigits(gold), 98, 3, 0, screenClip, 1);
    }


    /*
     * Builds the game's screen from resources recovered out of an encrypted, integrity-checked byte
     * block held in a static field. The constructor calls loadResources, which calls decryptPayload.
     * decryptPayload hashes the payload's salt with a fixed key to key the cipher, decrypts the data,
     * verifies a SHA-1 check value over it, and returns the unpacked body. The RC4 and SHA-1 state
     * live in instance fields shared by the helpers, so each digest must run as resetSha1, then
     * updateDigest calls, then finishDigest, with no other digest interleaved. The unpacked bytes fill
     * a table of numeric strings and an image, and any failure ends the MIDlet.
     */


    /**
     * Folds the bytes from last to first, starting at 147; for "a" (byte 97) the result is 147*147
     * ^ 97 = 21609 ^ 97 = 21512.
     */
    private static final int hashString(final String s) {
        int n = 147;
        final byte[] bytes = s.getBytes();
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                n = (n * 147 ^ bytes[length]);
            }
        }
        catch (Exception ex) {}
        return n;
    }

    private static long timestampIfEnabled() {
        if (startupStage >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Each char has 1 subtracted and is XORed with its position; for example "bc" becomes 'a'
     * (98-1 ^ 0 = 97) and 'c' (99-1 ^ 1 = 99).
     */
    private static String decodeString(final String s) {
        final char[] value = new char[s.length()];
        s.getChars(0, s.length(), value, 0);
        int n = 0;
        for (int i = 0; i < value.length; ++i) {
            value[i] = (char)(value[i] - 1 ^ n++);
        }
        return new String(value);
    }

    // RC4 keystream applied to the input starting at index 8
    private void rc4Crypt(final byte[] input, final int inputOffset, final byte[] output, final int outputOffset, final int length) {
        int i = this.rc4IndexI;
        int j = this.rc4IndexJ;
        for (int index = 0; index < length; ++index) {
            i = (i + 1 & 0xFF);
            // Masking with 0xFF turns the signed byte sum into an index from 0 to 255.
            j = (j + this.rc4State[i] & 0xFF);
            final byte swap = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = swap;
            // Output always starts at output[0], whatever the offsets passed in.
            output[0 + index] = (byte)(input[8 + index] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 0xFF]);
        }
        this.rc4IndexI = i;
        this.rc4IndexJ = j;
    }

    /**
     * Fresh buffers are allocated because finishDigest discards them.
     */
    private final void resetSha1() {
        this.sha1H0 = 1732584193;
        this.sha1H1 = -271733879;
        this.sha1H2 = -1732584194;
        this.sha1H3 = 271733878;
        this.sha1H4 = -1009589776;
        this.sha1BitCount = 0L;
        this.sha1BufferedBytes = 0;
        this.sha1Block = new byte[64];
        this.sha1Words = new int[80];
    }

    private static void putIntBigEndian(final byte[] bytes, final int offset, final int value) {
        bytes[offset] = (byte)(value >> 24);
        bytes[offset + 1] = (byte)(value >>> 16);
        bytes[offset + 2] = (byte)(value >>> 8);
        bytes[offset + 3] = (byte)value;
    }

    // SHA-1 compression of one 64-byte block
    private void processSha1Block(final byte[] block, int offset) {
        final int[] words = this.sha1Words;
        for (int i = 0; i < 16; ++i, offset += 4) {
            words[i] = (block[offset] << 24 | (block[offset + 1] & 0xFF) << 16 | (block[offset + 2] & 0xFF) << 8 | (block[offset + 3] & 0xFF));
        }
        // Expands the 16 input words to 80, each being the XOR of four earlier words rotated left
        // by one.
        for (int j = 16; j < 80; ++j) {
            final int mixed = words[j - 3] ^ words[j - 8] ^ words[j - 14] ^ words[j - 16];
            words[j] = (mixed << 1 | mixed >>> 31);
        }
        int a = this.sha1H0;
        int b = this.sha1H1;
        int c = this.sha1H2;
        int d = this.sha1H3;
        int e = this.sha1H4;
        int k = 0;
        while (k < 20) {
            final int n3 = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[k] + 1518500249;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = n3;
            ++k;
        }
        while (k < 40) {
            final int n4 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[k] + 1859775393;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = n4;
            ++k;
        }
        while (k < 60) {
            final int n5 = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[k] - 1894007588;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = n5;
            ++k;
        }
        while (k < 80) {
            final int n6 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[k] - 899497514;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = n6;
            ++k;
        }
        this.sha1H0 += a;
        this.sha1H1 += b;
        this.sha1H2 += c;
        this.sha1H3 += d;
        this.sha1H4 += e;
        this.sha1BitCount += 512L;
    }

    private final byte[] finishDigest() {
        final byte[] array = new byte[20];
        final byte[] block;
        if ((block = this.sha1Block) != null) {
            int offset = this.sha1BufferedBytes;
            // Total message length in bits, taken before padding is appended.
            final long n = this.sha1BitCount + (offset << 3);
            block[offset++] = -128;
            // After the 0x80 marker, fewer than 8 bytes remain for the length, so a zero-filled
            // extra block is compressed first; 60 buffered bytes take this path, while 55 do not.
            if (offset > 56) {
                while (offset < 64) {
                    block[offset++] = 0;
                }
                this.processSha1Block(block, 0);
                offset = 0;
            }
            while (offset < 56) {
                block[offset++] = 0;
            }
            putIntBigEndian(block, 56, (int)(n >> 32));
            putIntBigEndian(block, 60, (int)n);
            this.processSha1Block(block, 0);
            // With the buffer gone, a second call skips padding and returns the same digest.
            this.sha1Block = null;
            this.sha1Words = null;
        }
        putIntBigEndian(array, 0, this.sha1H0);
        putIntBigEndian(array, 4, this.sha1H1);
        putIntBigEndian(array, 8, this.sha1H2);
        putIntBigEndian(array, 12, this.sha1H3);
        putIntBigEndian(array, 16, this.sha1H4);
        return array;
    }

    private final void updateDigest(final byte[] input, int offset, int length) {
        // Tops up a partly filled block first; if the input cannot fill it, everything falls
        // through to the final copy.
        if (this.sha1BufferedBytes > 0) {
            final int room = 64 - this.sha1BufferedBytes;
            if (length >= room) {
                System.arraycopy(input, offset, this.sha1Block, this.sha1BufferedBytes, room);
                this.processSha1Block(this.sha1Block, 0);
                this.sha1BufferedBytes = 0;
                offset += room;
                length -= room;
            }
        }
        while (length >= 64) {
            this.processSha1Block(input, offset);
            offset += 64;
            length -= 64;
        }
        // Tail shorter than 64 bytes is kept for the next update or for finishDigest.
        System.arraycopy(input, offset, this.sha1Block, this.sha1BufferedBytes, length);
        this.sha1BufferedBytes += length;
    }

    private static int readIntBigEndian(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }

    // Payload: version byte and 7 salt bytes, then RC4-encrypted data ending in a SHA-1 check value
    private byte[] decryptPayload() {
        try {
            // Sixteen fixed key bytes, eight from each decoded string.
            final byte[] array = new byte[16];
            System.arraycopy(decodeString("7a7f7a35").getBytes(), 0, array, 0, 8);
            System.arraycopy(decodeString("95b61>86").getBytes(), 0, array, 8, 8);
            final byte[] array2 = payloadBytes;
            final byte[] array3 = array;
            final GameCanvas gameCanvas = this;
            final int length;
            // 36 bytes is the minimum: 8 header bytes, an 8-byte size and marker, and a 20-byte
            // check value.
            if ((length = array2.length) < 36 || array2[0] != gameCanvas.payloadVersion) {
                throw new IllegalArgumentException();
            }
            gameCanvas.resetSha1();
            // The cipher key is SHA-1 of the 7 salt bytes followed by the fixed key.
            gameCanvas.updateDigest(array2, 1, 7);
            gameCanvas.updateDigest(array3, 0, array3.length);
            gameCanvas.rc4Init(gameCanvas.finishDigest());
            // Holds everything after the 8-byte header once decrypted.
            final byte[] array4 = new byte[length - 8];
            gameCanvas.rc4Crypt(array2, 8, array4, 0, length - 8);
            gameCanvas.resetSha1();
            gameCanvas.updateDigest(array2, 0, 8);
            // The check covers the header plus all decrypted bytes except the trailing 20. For
            // example, a 136-byte payloadBytes gives 128 decrypted bytes, of which the first 108 are
            // hashed and compared against the last 20.
            gameCanvas.updateDigest(array4, 0, length - 28);
            final byte[] finishDigest = gameCanvas.finishDigest();
            for (int i = 0; i < 20; ++i) {
                if (finishDigest[i] != array4[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            final int intBigEndian = readIntBigEndian(array4, 0);
            // The second decrypted word must have all bits set.
            if (readIntBigEndian(array4, 4) != -1) {
                throw new IllegalArgumentException();
            }
            // The output size comes from the first decrypted word; if it is smaller than the body,
            // the copy throws and null is returned, and if it is larger, the extra bytes stay
            // zero.
            final byte[] array5 = new byte[intBigEndian];
            System.arraycopy(array4, 8, array5, 0, length - 36);
            return array5;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private void loadResources() {
        try {
            // A null result makes the indexing below throw, which reaches the catch and destroys
            // the MIDlet.
            payloadBytes = this.decryptPayload();
            int n = 0;
            for (int i = 0; i < stringTable.length; ++i) {
                stringTable[i] = decodeString(new StringBuffer().append("").append((payloadBytes[n] & 0xFF) << 24 | (payloadBytes[n + 1] & 0xFF) << 16 | (payloadBytes[n + 2] & 0xFF) << 8 | payloadBytes[n + 3] & 0xFF).toString());
                n += 4;
            }
            // Image data starts at offset 80, after the first 80 bytes, which hold twenty 4-byte
            // groups.
            this.image = Image.createImage(payloadBytes, 80, payloadBytes.length - 80);
            payloadBytes = null;
            if (this.image == null) {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            // Any decoding or image failure drops the payloadBytes and ends the application.
            payloadBytes = null;
            midlet.notifyDestroyed();
        }
    }

    public GameCanvas(final MIDlet midlet) {
        // Must be set before loadResources, since decryption compares the header byte against it.
        this.payloadVersion = 2;
        this.frameDelay = 64;
        this.endTime = 2048L;
        GameCanvas.keyOffset = 0L;
        // Stored before loading so the failure path can call notifyDestroyed on it.
        GameCanvas.midlet = midlet;
        this.loadResources();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }


    /**
     * Reads resource "t", the tables that nothing else loads: the font, the texts, the sprites,
     * composites and animations, and the tile tables, each array preceded by its short length as in
     * loadMapData. Then creates the map buffer and loads the logo. Called once, after the start-up
     * canvas has run its time.
     */
    static void loadTables() {
        try {
            DataInputStream in = openResource("t");
            fontHeight = in.readByte();
            spaceAdvance = in.readByte();
            charSpacing = in.readByte();
            glyphAdvances = readBytes(in, in.readShort());
            short[] glyphOffsets = readShorts(in, in.readShort());
            glyphStrokeStarts = new int[glyphOffsets.length];
            for (int i = 0; i < glyphOffsets.length; i++) {
                glyphStrokeStarts[i] = glyphOffsets[i];
            }
            glyphStrokes = readBytes(in, in.readShort());
            textOffsets = readShorts(in, in.readShort());
            textGlyphs = readShorts(in, in.readShort());
            spriteSheetIds = readBytes(in, in.readShort());
            spriteSheetX = readShorts(in, in.readShort());
            spriteSheetY = readShorts(in, in.readShort());
            spriteWidths = readShorts(in, in.readShort());
            spriteHeights = readShorts(in, in.readShort());
            spriteTransforms = readShorts(in, in.readShort());
            compositeStarts = readShorts(in, in.readShort());
            partX = readShorts(in, in.readShort());
            partY = readShorts(in, in.readShort());
            partSprites = readShorts(in, in.readShort());
            animationTable = readShorts(in, in.readShort());
            tileOffsetSets = readShorts(in, in.readShort());
            tileClassSets = readBytes(in, in.readShort());
            in.close();
        } catch (Exception e) {
        }
        mapImage = Image.createImage(144, 128);
        mapGraphics = mapImage.getGraphics();
        logoImage = loadImage("1");
        startTime = timestampIfEnabled();
    }

    /**
     * The start-up canvas shows its picture until its run time is over. The game canvas applies a
     * pending state, runs the state's work for this frame and paints the scene.
     */
    protected final void paint(Graphics g) {
        if (startupStage < 1) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (image != null) {
                g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        screenGraphics = g;
        if (nextState != -100) {
            enterState();
        }
        if (gameMode == -2 && timestampIfEnabled() - startTime > 3000L) {
            nextState = 25;
        }
        if (gameMode == -1 && !needsRedraw) {
            runWaitTask();
        }
        updateMap();
        if (gameMode == 4) {
            updateBattle();
        }
        updateArmyScreens();
        paintScene();
        SoundManager.tickRepeat();
    }

    /**
     * Moves nextState into gameMode and sets up the new state: counters, clip and, for the screens
     * drawn from a layout, the layout with its rectangles, drawn into the map buffer.
     */
    private static void enterState() {
        int previous = gameMode;
        gameMode = nextState;
        nextState = -100;
        needsRedraw = true;
        heldAction = 0;
        textScroll = 0;
        activeClip = screenClip;
        menuCursor = 0;
        // The explored layer of the section is stored whenever the map is left, before anything
        // can reload mapGrid.
        if (previous == 0 && !overviewActive) {
            storeLayer();
        }
        if (gameMode == 12) {
            choicesShown = 0;
            dialogScroll = 0;
            choiceScroll = 0;
            dialogTextDirty = false;
            detailDirty = false;
        }
        if (gameMode == 1) {
            menuVariant = (byte) (previous == 18 || menuVariant == 2 ? 2 : recordStoreExists("G") ? 1 : 0);
            mainMenuCodes = menuVariant == 0 ? new int[] { 2, 3, 4, 5, 6 } : menuVariant == 1 ? new int[] { 1, 2, 3, 4, 5, 6 } : new int[] { 0, 1, 2, 3, 4, 5, 7 };
            menuScrollTop = 0;
        }
        if (gameMode == 8) {
            optionIndex = 0;
        }
        if (gameMode == 10) {
            cursorCol = 0;
            cursorRow = 0;
            blinkCount = 0;
            heroName = new short[0];
        }
        // Out of a battle won, left or lost: the section is reloaded with its units, the pause and
        // the move lock of the result screen end, the met army's event is done and no battle end
        // is pending.
        if (gameMode == 0 && (previous == 23 || previous == 11) || gameMode == 1 && previous == 24) {
            mapGrid = null;
            endCheckPending = false;
            gamePaused = false;
            moveLocked = false;
            pendingEvent = -100;
        }
        if (gameMode == 0) {
            enterMap();
        }
        // A battle is new when the meeting's dialog leads to it; from its menu, unit info, spell
        // list and the dialog of a battle won (endCheckPending set) it only comes back to the board.
        if (gameMode == 4) {
            scrollX = 0;
            scrollY = 0;
            offsetX = 0;
            offsetY = 0;
            if (previous == 12 && !endCheckPending) {
                enterBattle();
            } else {
                loadLevel(4);
                // The board has no layout of its own: its title stays in row 0 of the dialog's.
                collectRegions(stateLayouts[12], true);
            }
        }
        if (gameMode > 0 && gameMode != 4) {
            loadLevel(gameMode);
            offsetX = (128 - mapPixelWidth) / 2;
            offsetY = (128 - mapPixelHeight) / 2;
            drawMap();
        }
        // The message box and the quit confirmation show the text showMessage chose; help and about
        // show their own texts.
        if (gameMode == 5 && !messagePrebuilt || gameMode == 20 && returnState == 1) {
            textLines = wrapText(messageTextId, 68);
        } else if (gameMode == 6 || gameMode == 7) {
            textLines = wrapText(gameMode == 6 ? 556 : 554, 98);
        }
        enterArmyScreen(previous);
        // The defeat text is indexed in textGlyphs, not in the text a victory left.
        if (gameMode == 24) {
            composedText = null;
        }
        // The spell list shows the spells held, row 3 of inventoryPairs.
        if (gameMode == 22) {
            listedPairs = copyBytesRange(inventoryPairs, getRowStart(3), getRowCount(3), 2);
            listCursorRow = 0;
            listScroll = 0;
        }
    }

    /**
     * Shows the current map section with unit 0 in view: loads the section when there is none,
     * builds the unit lists and the pass map, and draws the tiles into the map buffer.
     */
    private static void enterMap() {
        offsetX = 0;
        offsetY = 16;
        boolean fresh = mapGrid == null;
        loadLevel(0);
        if (fresh) {
            respawnDefeated();
            buildObjectLists();
            revealAround();
        }
        costMap = computeMoveCosts(mapGrid);
        moverPixelX = getTileX(mapTurnOrder[activePlayer]) * tileWidth;
        moverPixelY = getTileY(mapTurnOrder[activePlayer]) * tileHeight;
        scrollX = max(0, min(maxScrollX, moverPixelX - 64));
        scrollY = max(0, min(maxScrollY, moverPixelY - 48));
        mapCursorCol = getTileX(0) - scrollX / tileWidth;
        mapCursorRow = getTileY(0) - scrollY / tileHeight;
        sortObjectsByRow();
        drawMap();
    }

    /**
     * The work of the "please wait" state, run on the frame after its box was drawn: save the
     * game (screenMode 0), load the saved one (1) or change to map section screenParam (2), then go
     * to the map.
     */
    private static void runWaitTask() {
        if (waitTask == 0) {
            saveGame();
        } else if (waitTask == 1) {
            loadGame(false);
            currentSection = (short) (mapUnits[1] >> 10);
            mapGrid = null;
            moving = false;
            pathBuffer = null;
            activePlayer = 0;
        } else if (waitTask == 2) {
            // The hero already stands on the wrapped tile; it takes the new section's bits.
            currentSection = (short) targetSection;
            mapUnits[1] = (short) (mapUnits[1] & 1023 | currentSection << 10);
            mapGrid = null;
            exitSection = -100;
        }
        nextState = 0;
    }

    // Adventure map: the per-frame work of state 0, its events and the explored-layer store

    /**
     * The map's work for a frame: acts on a pending event, ends the start-of-turn lock, moves the
     * view after the walking unit or the cursor by the held direction (repeating while held), and
     * walks the acting unit. The event dialog (state 12) acts on its chosen outcome here too.
     */
    private static void updateMap() {
        if (gameMode == 12 && nextState == -100 && pendingEvent != -1 && pendingEvent != -100 && timestampIfEnabled() >= deadline) {
            runEvent();
        }
        if (gameMode != 0 || nextState != -100 || overviewActive) {
            return;
        }
        if (!moving && pendingEvent != -1 && pendingEvent != -100) {
            runEvent();
            return;
        }
        boolean turnStart = moveLocked && !moving && activePlayer == 0;
        if (turnStart && timestampIfEnabled() >= deadline) {
            moveLocked = false;
            gamePaused = false;
        }
        if (moving || turnStart || scrollX % tileWidth != 0 || scrollY % tileHeight != 0) {
            // The view steps moveSpeed pixels toward the tile that puts the unit in its middle; at
            // the start of the hero's turn it comes back to the hero.
            scrollMap(clampStep(scrollX, max(0, min(maxScrollX, (moverPixelX / tileWidth - 4) * tileWidth))) - scrollX,
                    clampStep(scrollY, max(0, min(maxScrollY, (moverPixelY / tileHeight - 3) * tileHeight))) - scrollY);
            updateTileCache();
            if (!moving) {
                mapCursorCol = moverPixelX / tileWidth - scrollX / tileWidth;
                mapCursorRow = moverPixelY / tileHeight - scrollY / tileHeight;
            }
        } else if (heldAction != 0 && !moveLocked && activePlayer == 0 && (freshKeyPress || timestampIfEnabled() - checksumValue > 300)) {
            // The first step comes with the press, then one every 100 ms after 300 ms held.
            if (!freshKeyPress) {
                checksumValue = timestampIfEnabled() - 200;
            }
            freshKeyPress = false;
            int dx = heldAction == 2 ? -1 : heldAction == 5 ? 1 : 0;
            int dy = heldAction == 1 ? -1 : heldAction == 6 ? 1 : 0;
            // At the edge of the view the view scrolls by a tile instead.
            if (mapCursorCol + dx < 0 || mapCursorCol + dx >= 128 / tileWidth || mapCursorRow + dy < 0 || mapCursorRow + dy >= (128 - offsetY) / tileHeight) {
                scrollMap(dx * tileWidth, dy * tileHeight);
                updateTileCache();
            } else {
                mapCursorCol += dx;
                mapCursorRow += dy;
            }
        }
        updateMovement();
    }

    /**
     * Acts on the event in pendingEvent and clears it. eventTexts pairs an event code with its
     * text, shown in the event dialog whose one choice (0) leads back to the map. On the map, any
     * other code from meeting a unit with an army (opponentUnit) asks to fight: the dialog's -1
     * choice starts the battle. Otherwise nothing happens, and a computer unit that met the hero
     * passes its turn on.
     */
    private static void runEvent() {
        int event = pendingEvent;
        pendingEvent = -1;
        short text = -1;
        for (int i = 0; i < eventTexts.length; i += 2) {
            if (eventTexts[i] == event) {
                text = eventTexts[i + 1];
            }
        }
        if (text != -1) {
            openDialog(text, (short) 498, (short) 0);
            return;
        }
        if (gameMode == 0 && countCreatures(opponentUnit) > 0) {
            openDialog((short) 111, (short) 112, (short) -1);
            return;
        }
        if (gameMode == 12) {
            nextState = 0;
        }
        if (activePlayer != 0 && moveLocked) {
            advanceActive();
        }
    }

    /**
     * Opens the event dialog (state 12) with one text and one choice leading to outcome, laid out
     * as the battle's end does it.
     */
    private static void openDialog(short text, short choice, short outcome) {
        dialogTextId = text;
        backgroundId = 676;
        choiceTextIds = new short[] { choice };
        choiceOutcomes = new short[] { outcome };
        textLines = wrapText(dialogTextId, 98);
        detailLines = wrapText(choiceTextIds[0], 78);
        selectedChoice = 0;
        nextState = 12;
    }

    /**
     * Stores the explored layer of mapGrid into exploredLayers for section currentSection, the inverse of
     * lookupTileData: a section stored before is overwritten in place, a new one is appended and
     * its offset written 7 bits a byte.
     */
    private static void storeLayer() {
        int length = mapGrid[0] * mapGrid[1];
        int offset;
        if ((offset = exploredLayers[currentSection * 3] | exploredLayers[currentSection * 3 + 1] << 7 | exploredLayers[currentSection * 3 + 2] << 14) == 0) {
            offset = exploredLayers.length;
            exploredLayers[currentSection * 3] = (byte) (offset & 127);
            exploredLayers[currentSection * 3 + 1] = (byte) (offset >> 7 & 127);
            exploredLayers[currentSection * 3 + 2] = (byte) (offset >> 14);
        }
        exploredLayers = insertBytes(exploredLayers, copyBytesRange(mapGrid, 3 + length, 1, length), offset, offset < exploredLayers.length ? length : 0, 1);
    }

    /**
     * Marks explored the cells within sight of unit 0, as a step of its walk does; a section
     * entered afresh shows the hero's surroundings.
     */
    private static void revealAround() {
        int radius = totalHeroSight();
        for (int x = max(0, getTileX(0) - radius); x <= min(mapGrid[0] - 1, getTileX(0) + radius); x++) {
            for (int y = max(0, getTileY(0) - radius); y <= min(mapGrid[1] - 1, getTileY(0) + radius); y++) {
                if (abs(x - getTileX(0)) + abs(y - getTileY(0)) <= radius) {
                    mapGrid = markVisited(mapGrid, x, y);
                }
            }
        }
    }

    // Battle: a new battle against the met army, and the battle's work on each frame

    /**
     * Sets up the battle against the map unit opponentUnit: the map's active player is kept to be
     * restored after the battle, the board follows the section's tile set, the player's army row
     * meets the unit's troop type (word 0, bits 0-4) and count, with its growth as the spread of
     * the enemy's bonuses.
     */
    private static void enterBattle() {
        savedActivePlayer = activePlayer;
        battlefieldIndex = tileSet;
        loadLevel(4);
        battleUnits = null;
        activeUnit = 0;
        loadLevel(4, getObjectGrowth(opponentUnit), copyBytesRange(inventoryPairs, getRowStart(0), getRowCount(0), 2),
                new byte[] { (byte) (mapUnits[opponentUnit << 2] & 31), (byte) countCreatures(opponentUnit) });
        animStates = new int[40];
        attackTarget = 100;
        hitUnit = -1;
        currentSpell = -1;
        spellSubject = -1;
        spellAvailable = true;
        forceBattleWin = false;
        unitsSplit = false;
        attackFinished = false;
        moving = false;
        attackAnim = false;
        spellTargeting = false;
        spellInProgress = false;
        pathBuffer = null;
        pathIndex = 0;
        // The first round starts as every round does: from the slowest unit, the last of equals,
        // selectNextUnit goes on to the fastest.
        for (int unit = 0; unit < battleDrawOrder.length; unit++) {
            if (getUnitMoves(unit) <= getUnitMoves(activeUnit)) {
                activeUnit = (short) unit;
            }
        }
        selectNextUnit();
        drawMap();
    }

    /**
     * Once per frame in the battle: auto battle settles it at once; otherwise the walk or the
     * enemy's turn goes on, the end is checked and the direction keys move the cursor on the 7x7
     * board, once on the press and then repeated while held.
     */
    private static void updateBattle() {
        if (autoPlay) {
            autoResolve();
            return;
        }
        advanceMove();
        checkBattleEnd();
        if (heldAction != 0 && heldKeyStep()) {
            boardCursorCol = max(0, min(6, boardCursorCol + (heldAction == 5 ? 1 : heldAction == 2 ? -1 : 0)));
            boardCursorRow = max(0, min(6, boardCursorRow + (heldAction == 6 ? 1 : heldAction == 1 ? -1 : 0)));
        }
    }

    /**
     * Whether the held direction key takes a step this frame: the first with the press, then one
     * every 120 ms after 400 ms held.
     */
    private static boolean heldKeyStep() {
        if (!freshKeyPress && timestampIfEnabled() - checksumValue <= 400L) {
            return false;
        }
        if (!freshKeyPress) {
            checksumValue += 120L;
        }
        freshKeyPress = false;
        return true;
    }

    // Army, heroes, items and the screens of the map menu

    /**
     * Entry of the map menu's screens: a list opened from the menu starts at its first row, the
     * troop list and the unit info get the label column of the unit values, the journal splits its
     * text, the level-up waits for a choice and the transfer starts with nothing moved.
     */
    private static void enterArmyScreen(int previous) {
        if (previous == 13) {
            listCursorRow = 0;
        }
        if (gameMode == 15 || gameMode == 14 && (returnState == 4 || returnState == 15)) {
            textLines = wrapText(553, 88);
        }
        if (gameMode == 19) {
            detailLines = splitSegments(composedText, 0, 88);
        }
        if (gameMode == 21) {
            startTime = 0L;
        }
        if (gameMode == 26) {
            transferAmount = 0;
        }
    }

    /**
     * The lists show a copy of their inventoryPairs row (troops 0, items 1, heroes 2), taken again on
     * every full redraw. In the transfer, left and right move one creature at a time, repeating
     * while held; the source keeps at least one and the target can be emptied. On the map, a hero
     * whose experience has reached its threshold opens the level-up.
     */
    private static void updateArmyScreens() {
        if (needsRedraw && (gameMode == 2 || gameMode == 15 || gameMode == 16)) {
            int row = gameMode != 15 ? gameMode != 2 ? 2 : 1 : 0;
            listedPairs = new byte[getRowCount(row) << 1];
            System.arraycopy(inventoryPairs, getRowStart(row), listedPairs, 0, listedPairs.length);
        }
        if (gameMode == 26 && (heldAction == 2 || heldAction == 5) && heldKeyStep()) {
            int toCount = transferTarget >= getRowCount(0) ? 0 : inventoryPairs[(transferTarget << 1) + 1];
            transferAmount = max(-toCount, min(inventoryPairs[(transferSource << 1) + 1] - 1, transferAmount + (heldAction == 5 ? 1 : -1)));
        }
        if (gameMode == 0 && nextState == -100 && activePlayer == 0 && !moving && !overviewActive) {
            for (int hero = 0; hero < getRowCount(2); hero++) {
                if (inventoryPairs[getRowStart(2) + (hero << 1) + 1] > 0 && getHeroExperience(hero) >= getHeroLevelThreshold(hero)) {
                    selectedHero = hero;
                    nextState = 21;
                    return;
                }
            }
        }
    }
}
