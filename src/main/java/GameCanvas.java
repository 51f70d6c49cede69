/*
 * Declares the shared state of a MIDP game screen: a Canvas subclass that is also a Runnable, so
 * one object can be painted by the display and also run as the body of a thread. Almost every
 * field is static, so its value belongs to the class and is seen by every GameCanvas created. Only
 * a few counters, buffers and a 256-byte array belong to each instance. Static fields without an
 * initialiser start at zero, false or null until something assigns them, so no array, image or
 * Graphics here can be assumed to exist before setup.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * As a concrete Canvas that implements Runnable, the class must supply paint(Graphics) and run();
 * being final, it cannot be subclassed.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] configValues;
    private static byte[] advanceTable;
    /**
     * Held as a byte, so the value must lie in -128..127; a size of 200 narrowed into it would
     * wrap to -56.
     */
    private static byte cellSize;
    private static byte phase;
    private static byte cursorStep;
    private static short[] levelOffsets;
    private static short[] backgroundSprites;
    private static Image[] imageArray;
    private static byte[] byteBufferB;
    private static short[] moveQueue;
    private static short[] itemIcons;
    private static short[] enemyCells;
    private static short[] cellTypes;
    private static short[] frameFlags;
    private static short[] doorCells;
    private static short[] keyCells;
    private static short[] coinCells;
    private static short[] bannerArt;
    private static short[] bonusTable;
    private static int[] cellFlags;
    /**
     * Public and static, so any class can reach the canvas through this field; it is null until
     * assigned, and reading it before then yields null.
     */
    public static GameCanvas instance;
    private static boolean flagA;
    private static boolean flagT;
    private static boolean needsRedraw;
    private static byte byteModeA;
    private static byte byteModeB;
    private static byte byteModeC;
    private static boolean flagD;
    private static boolean autoPlay;
    private static int gameMode;
    private static int nextState;
    private static short[] currentFrame;
    private static short[] backgroundSprites2;
    private static int bufferOffset;
    private static int cameraX2;
    private static int cameraY2;
    private static int scrollX;
    private static int scrollY;
    private static int gridSize;
    private static int intStateI;
    private static int cursorIndex2;
    private static int headX;
    private static int headY;
    private static int maxScrollX;
    private static int maxScrollY;
    private static int tileWidth;
    private static int tileHeight;
    private static int offsetY;
    private static int offsetX;
    private static short[] animationData;
    private static short[] colStates;
    private static int aiDelay;
    private static int intStateT;
    private static int[] colCache;
    private static int[] costBuffer;
    private static int cellPitch;
    private static byte byteModeD;
    /**
     * Both map arrays store one byte per cell, so every cell value is limited to -128..127.
     */
    private static byte[] mapGrid;
    private static byte[] mapCopy;
    /**
     * Each dimension is a short, at most 32767, but arithmetic on shorts is promoted to int, so
     * mapCols * mapRows for 200 by 300 gives 60000 without wrapping.
     */
    private static short mapCols;
    private static short mapRows;
    private static int intStateV;
    private static int combo;
    private static int currentLevel;
    private static byte[] byteBufferE;
    private static short lastKey;
    private static Image mapImage;
    private static Graphics graphics;
    private static Graphics screenGraphics;
    private static int[] armyIds;
    private static int[] boxRects;
    private static int[] exitRects;
    private static int[] armyCounts;
    private static int idleTimer;
    /**
     * Kept as a long so a millisecond count such as System.currentTimeMillis returns fits; an int
     * tops out at 2147483647, about 24.8 days of milliseconds.
     */
    private static long startTime;
    private static int cursorIndex3;
    private static int ammo;
    private static int cursorX;
    private static int cursorY;
    private static int[] clipRect;
    private static int[] clipLimits;
    private static int[] activeMap;
    private static short[] levelData;
    private static byte[] byteBufferF;
    private static byte[] byteBufferG;
    private static long deadline;
    /**
     * Static final with no initialiser here, so Java requires exactly one assignment in a static
     * initialiser block; only the array reference is fixed, its elements can still change.
     */
    private static final int[] cheatCodes;
    private static int intStateAD;
    private static boolean firstRun;
    private static int cursorX2;
    private static int cursorY2;
    private static int cellDelta;
    private static long checksumValue;
    private static boolean actionPending;
    private static int alertIndex;
    private static int bulletCount;
    private static int enemyCount;
    private static int deaths;
    private static int effectStep;
    private static int hudRow;
    private static boolean finished;
    private static Image boardImage;
    private static int bossPhase;
    private static int intStateAO;
    private static int cameraX;
    private static int cameraY;
    private static int[] intBufferL;
    private static short gravity;
    private static int tileStep;
    private static short[] cursorFrame;
    private static int cursorCol;
    private static int cursorRow;
    private static int blinkCount;
    private static int animStep;
    private static int animSteps;
    private static boolean flagI;
    private static int intStateAX;
    private static short[] ids1;
    private static short[] ids2;
    private static short listOffset;
    private static short listPosition;
    private static int dialogTimer;
    private static boolean dialogOpen;
    private static boolean detailDirty;
    private static int activeRow;
    private static int backgroundId;
    private static short byteCount;
    private static int intStateBB;
    private static int cursorIndex;
    private static short nextScreenId;
    private static int curIndex;
    private static short iconId;
    private static short labelY;
    private static short descId;
    private static int returnState;
    private static short[] bigFont;
    private static short fontId;
    /**
     * Same rule as cheatCodes: it is assigned once during class initialisation, and only the
     * reference, not the contents, is fixed.
     */
    private static final byte[] keyBytes;
    private static int fontSize;
    private static int intStateBG;
    private static int gold;
    private static boolean flagL;
    private static int intStateBI;
    private static int playerX;
    private static int playerY;
    private static byte[] pathBuffer;
    private static int intStateBL;
    private static int intStateBM;
    private static boolean moving;
    private static boolean flagN;
    private static boolean attackMode;
    private static int animState;
    private static int[] activeIds;
    private static int[] activeOrder;
    private static short[] armorTable;
    private static short[] scriptTargets;
    private static short[] unitFlags;
    private static short[] actionIcons;
    private static byte byteModeE;
    private static short[] attackTable;
    private static byte[] actorData;
    private static byte[] actorDataCopy;
    private static byte[] blockedCells;
    private static byte[] buildingPositions;
    private static byte[] byteBufferN;
    private static short[] buildingCodes;
    private static short[] animFrames;
    private static int pathIndex;
    private static int animFrame;
    private static int clockTicks;
    private static int[] highlight;
    private static int activePlayer;
    private static boolean flagP;
    private static int intStateBS;
    private static int cameraCol;
    private static int cameraRow;
    private static boolean flagQ;
    private static int actionPhase;
    private static int intStateBW;
    private static int intStateBX;
    private static int dragStartX;
    private static int bonusLevel;
    private static int bonusStage;
    private static boolean attacking;
    private static int hoverX;
    private static int hoverY;
    private static int intStateCD;
    private static int defaultPlayer;
    private static int activeUnit;
    private static int alphaLevel;
    private static int animStep2;
    private static int cursorCol2;
    private static int cursorRow2;
    private static int intStateCJ;
    private static int[] activeUnits;
    private static short[] shortBufferAC;
    private static boolean autoSelect;
    private static byte[] byteBufferO;
    private static boolean attackAnim;
    private static boolean actionPending2;
    private static boolean downHeld;
    private static boolean casting;
    private static boolean active;
    private static int actionSlot;
    private static int actionType;
    private static int intStateCN;
    private static int intStateCO;
    private static int cellWidth;
    private static int cellHeight;
    private static boolean fieldActive;
    private static boolean flagZ;
    private static int selectedSlot;
    private static boolean cheatOn;
    private static boolean debugOn;
    private static boolean locked;
    private static int actionLevel;
    private static boolean visible;
    private static boolean ready;
    private static int tickCount;
    private static long lastPulseTime;
    private static byte[] byteBufferP;
    private static int[] intBufferQ;
    private static String[] stringTable;
    private static byte[] byteBufferQ;
    /**
     * Instance fields start here; each GameCanvas gets its own copy. intStateCU is set explicitly
     * to 0, which matches Java's default.
     */
    private int intStateCU = 0;
    private int bufferSize;
    private long endTime;
    private static long keyOffset;
    private static MIDlet midlet;
    private Image image;
    /**
     * Every new instance starts with 2 here rather than the default 0.
     */
    private byte byteStateD = 2;
    /**
     * Allocated once per instance with 256 zeroed entries, so valid indices are 0..255; final
     * fixes the reference, so any change must rewrite entries in place rather than replace the
     * array.
     */
    private final byte[] rc4State = new byte[256];
    private int intStateCW;
    private int intStateCX;
    private int intStateCY;
    private int intStateCZ;
    private int intStateDA;
    private int intStateDB;
    private int intStateDC;
    /**
     * A long, so this count can exceed the int limit of 2147483647 without wrapping.
     */
    private long byteCount2;
    private int intStateDD;
    private byte[] byteBufferR;
    private int[] intBufferR;
    private static int intStateDE;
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
}
