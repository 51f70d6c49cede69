/*
 * Declares the state of a game canvas that is also Runnable, and sets all of it up in one static
 * initializer. Every field is static, so the single shared instance and all class code read and
 * write the same values. The block allocates fixed-size buffers and sets starting values for view,
 * scroll, cursor, selection and flag fields. It also fills lookup tables for levels, palette, keys
 * and units, and copies a 519-byte table into encodedData. Arrays sized from other fields rely on
 * those fields being assigned earlier in the same block.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Declared final, so it cannot be subclassed. Because it implements Runnable, an instance can be
 * given to a Thread as its task.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int[] configValues;

    private static byte phase;

    private static Image[] imageArray;

    private static int[] cellFlags;

    /**
     * Public and static, and assigned once in the static initializer, so every caller sees the
     * same canvas object for as long as the class stays loaded.
     */
    public static GameCanvas instance;

    /**
     * running and needsRedraw start as true and paused starts as false, so the initial state asks
     * for a redraw.
     */
    private static boolean running, needsRedraw, paused;

    private static byte currentPlayer, opponentPlayer, turnState;

    private static boolean autoPlay, gameOver;

    private static int gameMode, nextState;

    private static short[] currentFrame;

    private static short[] backgroundSprites;

    /**
     * Scroll limits start at 0 and gridSize at 8. Tile width, tile height and offsetY all start at
     * 16.
     */
    private static int bufferOffset, viewX, viewY, scrollX, scrollY, gridSize,
            maxScrollX, maxScrollY, tileWidth, tileHeight, offsetY, offsetX;

    private static short[] gameScreens;

    private static short[] animationData;

    /**
     * Set to 9 and 8 near the end of the static block. colCache and costBuffer are sized from them
     * there, and an array's length is fixed when it is allocated, so changing these later does not
     * resize those buffers.
     */
    private static int mapCols, mapRows;

    private static int[] colCache;

    private static int[] costBuffer;

    private static int cellPitch;

    private static byte selectionMode;

    private static byte[] pathBuffer;

    private static byte[] mapCopy;

    private static short selectedId, targetId;

    private static int scoreValue, combo, currentLevel;

    private static byte[] slotBuffer;

    private static short frameId;

    private static int[] armyIds;

    private static int[] boxRects;

    private static int[] exitRects;

    private static int[] armyCounts;

    private static int lastKey;

    private static long lastPulseTime;

    private static int idleTimer, frameCount, ammo, cursorX;

    private static int[] clipRect;

    private static int[] clipLimits;

    /**
     * Assigned the same array object as clipRect, so a write through either name changes the
     * values seen through the other.
     */
    private static int[] activeMap;

    private static short[] levelData;

    private static byte[] levelBytes;

    private static byte[] savedBytes;

    private static long checksumValue;

    /**
     * Declared final, so the static block must assign it exactly once. The array's elements can
     * still be changed.
     */
    private static final int[] paletteColors;

    private static int selectedSlot;

    private static boolean dialogOpen;

    private static int hoverIndex, targetIndex, cellDelta;

    private static long deadline;

    private static boolean actionPending;

    private static int alertIndex, bulletCount, enemyCount, deaths,
            effectStep, hudRow;

    private static boolean detailDirty;

    private static int bossPhase, effectIndex, cameraX, cameraY;

    private static short unitId;

    private static int gravity;

    private static short[] colStates;

    private static int rowOffset, cursorCol, cursorRow, blinkCount, animSteps;

    private static boolean gameRunning;

    private static int dialogActiveIndex;

    private static short[] mapGrid;

    private static short[] mapOverlay;

    private static short dialogId, messageId;

    private static int animStep;

    private static boolean moving, unitActive;

    private static int listOffset, backgroundId;

    private static short lastMessageId;

    private static int listPosition, activeRow;

    private static short screenId;

    // key code / game action pairs
    private static final byte[] keyMap;

    private static int fontSize, playerX, playerY;

    private static boolean attacking;

    private static int pendingState, pathIndex, animFrame;

    private static byte[] archivedLevel;

    private static int clockTicks;

    private static boolean confirmed, cancelled, autoSelect;

    private static int bgIndex;

    private static byte maxUnits;

    /**
     * Declared short, and laid out in the initializer as 13 rows of 10 values.
     */
    private static short[] unitTable;

    private static int activePlayer, cameraCol, cameraRow;

    private static int[] highlight;

    private static int actionPhase;

    private static boolean pulseActive;

    private static int animDelay, dragStartX, dragStartY;

    private static boolean attackAnim;

    private static int gold, bonusLevel, bonusStage, hoverX, hoverY, targetX;

    private static boolean bonusFlag;

    private static int targetY, lastSelection, activeUnit, defaultPlayer,
            cursorCol2, alphaLevel, cursorRow2, actionSlot, actionCount,
            moveCount;

    private static boolean buttonA, buttonB, buttonC, debugOn, cheatOn,
            deathEffect;

    private static int actionLevel, actionType, cursorIndex, cellWidth,
            cellHeight;

    private static boolean fieldActive, showHud;

    private static int cursorIndex2;

    private static boolean finished, selectionLocked, firstRun;

    private static int pendingIndex;

    private static boolean menuOpen, actionPending2;

    private static int nextScreenId;

    private static long lastTickTime;

    private static String[] stringTable;

    private static byte[] encodedData;

    /**
     * Starts at 0, and the static block stores no strings into stringTable.
     */
    private static int stringCount;

    static {
        // Twenty slots, all null until something assigns them.
        stringTable = new String[20];
        // Its length of 519 equals the number of entries in the local data array below, so the
        // closing arraycopy fills it exactly. A longer source would make that copy throw an
        // IndexOutOfBoundsException.
        encodedData = new byte[519];
        stringCount = 0;
        configValues = new int[]{31, 1, 0};
        imageArray = new Image[44];
        cellFlags = new int[40];
        // Created partway through the static block. Any constructor code that reads static fields
        // sees only the values assigned above this line. Fields set below it still hold Java
        // defaults (null, 0 or false), and keyMap is still null at this point.
        instance = new GameCanvas();
        running = true;
        needsRedraw = true;
        paused = false;
        currentPlayer = 1;
        opponentPlayer = 2;
        turnState = 0;
        autoPlay = true;
        gameOver = false;
        // gameMode starts at -2. nextState starts at -100, the same value later given to
        // pendingState.
        gameMode = -2;
        nextState = -100;
        currentFrame = null;
        backgroundSprites = null;
        bufferOffset = 0;
        viewX = 0;
        viewY = 0;
        scrollX = 0;
        scrollY = 0;
        gridSize = 8;
        maxScrollX = 0;
        maxScrollY = 0;
        tileWidth = 16;
        tileHeight = 16;
        offsetY = 16;
        offsetX = 0;
        gameScreens = null;
        animationData = null;
        cellPitch = 12;
        selectionMode = 0;
        pathBuffer = null;
        mapCopy = null;
        selectedId = 0;
        targetId = 0;
        scoreValue = 0;
        combo = 0;
        // Starts at -1 rather than 0. The same holds for selectedSlot, hoverIndex, targetIndex and
        // several other index fields below.
        currentLevel = -1;
        // A fixed 48-byte buffer. It is not resized anywhere in this block.
        slotBuffer = new byte[48];
        frameId = 0;
        // These four start as empty arrays rather than null, so reading their length gives 0
        // instead of throwing.
        armyIds = new int[0];
        boxRects = new int[0];
        exitRects = new int[0];
        armyCounts = new int[0];
        lastKey = 0;
        lastPulseTime = 0L;
        idleTimer = 0;
        frameCount = 0;
        ammo = 0;
        cursorX = 0;
        // clipRect and clipLimits differ only in their second and fourth values. Those values are
        // 8 and 120 in clipLimits, against 0 and 128 in clipRect.
        clipRect = new int[]{0, 0, 128, 128};
        clipLimits = new int[]{0, 8, 128, 120};
        activeMap = clipRect;
        // 29 entries. Index 0 holds -1, and every other entry lies between 612 and 632, with some
        // values repeated.
        levelData = new short[]{-1, 612, 617, 620, 0, 622, 616, 616, 615,
                616, 630, 628, 621, 627, 631, 618, 618, 629, 628, 616, 622,
                623, 617, 624, 625, 616, 619, 626, 632};
        levelBytes = null;
        savedBytes = null;
        checksumValue = 0L;
        // Four int values, assigned here to satisfy the single assignment the final declaration
        // requires.
        paletteColors = new int[]{6505544, 3367522, 6432617, 9597796};
        selectedSlot = -1;
        dialogOpen = false;
        hoverIndex = -1;
        targetIndex = -1;
        cellDelta = 0;
        deadline = 0L;
        actionPending = true;
        alertIndex = -1;
        bulletCount = 0;
        enemyCount = 0;
        deaths = 0;
        effectStep = 0;
        hudRow = -1;
        detailDirty = false;
        bossPhase = 0;
        effectIndex = -1;
        cameraX = 0;
        cameraY = 0;
        unitId = 0;
        gravity = 0;
        // An empty array rather than null, so reading its length gives 0.
        colStates = new short[0];
        rowOffset = 0;
        cursorCol = 0;
        cursorRow = 0;
        blinkCount = 0;
        // animSteps starts at 1, while animStep starts at 0.
        animSteps = 1;
        gameRunning = true;
        dialogActiveIndex = -1;
        mapGrid = null;
        mapOverlay = null;
        dialogId = 0;
        messageId = 0;
        animStep = 0;
        moving = false;
        unitActive = false;
        listOffset = 0;
        backgroundId = -1;
        lastMessageId = -1;
        listPosition = 0;
        activeRow = 0;
        screenId = 0;
        // 24 bytes read as 12 pairs, for example -3 with 2 and 52 with 2. The second values 2, 5,
        // 1, 6 and 8 each appear in two pairs, so a lookup by second value may match more than one
        // first value.
        keyMap = new byte[]{-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121,
                -5, 8, 52, 2, 54, 5, 50, 1, 56, 6, 53, 8};
        fontSize = -1;
        playerX = 0;
        playerY = 0;
        attacking = false;
        pendingState = -100;
        pathIndex = 0;
        animFrame = 0;
        archivedLevel = null;
        clockTicks = 0;
        confirmed = false;
        cancelled = false;
        autoSelect = false;
        bgIndex = -1;
        maxUnits = 8;
        // 130 shorts in 13 rows of 10, so an entry sits at row times 10 plus column. For example,
        // row 5 starts at index 50, which holds 1. Column 2 runs 100, 100, 100, 0, 0, 200, 200,
        // 300, 300, 400, 400, 500, 500.
        unitTable = new short[]{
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
        cameraCol = 0;
        cameraRow = 0;
        highlight = null;
        actionPhase = 0;
        pulseActive = false;
        // animDelay starts at 50 and alphaLevel at 100.
        animDelay = 50;
        dragStartX = 0;
        dragStartY = 0;
        attackAnim = false;
        gold = 0;
        bonusLevel = -1;
        bonusStage = -1;
        hoverX = -1;
        hoverY = -1;
        targetX = -1;
        bonusFlag = false;
        targetY = -1;
        lastSelection = -1;
        activeUnit = 0;
        defaultPlayer = 1;
        cursorCol2 = 0;
        alphaLevel = 100;
        cursorRow2 = 0;
        actionSlot = 0;
        actionCount = 0;
        moveCount = 0;
        buttonA = false;
        buttonB = false;
        buttonC = false;
        debugOn = false;
        cheatOn = false;
        deathEffect = false;
        actionLevel = 0;
        actionType = -1;
        cursorIndex = 0;
        cellWidth = 16;
        // cellHeight is 19 while cellWidth is 16, so cells are not square.
        cellHeight = 19;
        fieldActive = true;
        showHud = true;
        cursorIndex2 = 0;
        finished = false;
        selectionLocked = false;
        firstRun = true;
        pendingIndex = -1;
        menuOpen = false;
        actionPending2 = false;
        nextScreenId = 0;
        lastTickTime = 0L;
        // These two must be assigned before the next two lines. In a static block, fields not yet
        // assigned read as 0, which would make colCache and costBuffer zero-length arrays.
        mapCols = 9;
        mapRows = 8;
        // colCache gets one slot per column (9 slots) and costBuffer one per row (8 slots).
        colCache = new int[mapCols];
        costBuffer = new int[mapRows];
        int[] screenRect = new int[]{0, 0, 144, 128};

        // A local array that is copied into encodedData and then goes out of scope when the block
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
        // Copies all 519 bytes starting at index 0. After this, encodedData holds the only
        // reference to the values.
        System.arraycopy(data, 0, encodedData, 0, data.length);
    }

}
