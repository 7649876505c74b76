/*
 * Runs the whole game on one full-screen canvas. startGame allocates the actor pool and starts
 * run, which uses callSerially to repaint about every 75 ms. Each paint polls the queued key
 * state, then switches on gameState to draw and advance the current screen: logos, sound prompt,
 * title, menus, level select, loading, play, pause, results, name entry and score tables.
 * changeState does the entry work for each state. Levels load in numbered steps over many frames,
 * and actors live in a fixed pool of 130 shells linked into active and free lists. Most methods
 * begin by comparing one sealKey field with the same-index SplashCanvas.codeTable entry and return
 * a neutral value when they differ.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Large bold system font, built from the MIDP constants face 0, style 1 and size 16;
     * drawWrappedText uses it when its bold argument is true.
     */
    static final Font boldFont;
    static int viewTop;
    /**
     * Forced-scroll axis for the current level: -1 after resetLevel, 0 when the camera runs to the
     * right, 1 when it runs up and 2 when it runs down. drawBackdrop picks 0 or 2 from the level
     * index, and updateCamera and drawHud switch on it.
     */
    static int scrollAxis;
    /**
     * Resource path for each tile sheet slot; loadGliTile loads gliTiles[i] from resourcePaths[i].
     * Some paths repeat, so the same file can fill more than one slot. There are 52 entries,
     * matching gliTiles.
     */
    static final String[] resourcePaths;
    /**
     * Number of playable levels, read from configStrings[18]. The menu backdrop is loaded as level
     * index levelCount, one past the last playable level.
     */
    static int levelCount;
    /**
     * Pixel distance between text lines in drawWrappedText; it is recomputed from the font height
     * plus 1 whenever font mode is used.
     */
    static int lineHeight;
    /**
     * Three images from /loading_0.png to /loading_2.png: [0] is drawn centred at y 288 and [1] is
     * tiled as the progress strip at y 296.
     */
    static Image[] loadingImages;
    static Image[] logoImages;
    /**
     * Button ids for drawButtons: btnNone (0) draws nothing, and ids 1 to 4 pick column id-1 of
     * the four-column button sheet.
     */
    static byte btnCancel;
    static byte btnNone;
    /**
     * Screen x,y of each menu section's looping animation, with one row per section drawn by
     * drawMenuAnim.
     */
    static final int[][] menuItemRanges;
    static byte btnSubmit;
    static byte btnBack;
    static byte btnAccept;
    /**
     * Screen x,y of the cursor sprite for each main-menu cursorIndex.
     */
    static final int[][] menuPositions;
    /**
     * Phase of the combo digit effect: 0 while digits are still opening, 1 once they are fully
     * shown.
     */
    static int animPhase;
    /**
     * Speed passed to computeRingOffset for the transition rings; 8 gives 8 << 8 = 2048 units per
     * step on an axis-aligned ring.
     */
    static int ringRadius;
    /**
     * Pixel width of the full stage progress bar, set by computeBarSizes from HUD frame 3 minus 4.
     */
    static int barMaxWidth;
    /**
     * Only its length is read: handleCursorInput(menuCount.length) gives the pause menu 4 cursor
     * positions.
     */
    static byte[] menuCount;
    /**
     * Ring transition step count: state 55 counts it down from 20 to 0 and state 56 counts it back
     * up to 20. drawRings moves each ring fadeFrames velocity steps from the centre.
     */
    static int fadeFrames;
    static String[] midiNames;
    /**
     * Music volume step from 0 to 4; setVolume receives volumeLevel * 25, so 0 to 100.
     */
    static int volumeLevel;
    static final Font plainFont;
    /**
     * Lookup string for tile-font characters that are not letters or digits; a character's index
     * in it is its glyph number.
     */
    static String charTable;
    static int charCount;
    /**
     * Two map tile sheet paths per level, at 2*level and 2*level+1, built by parseLevelNames.
     */
    static String[] levelTileNames;
    /**
     * Four shorts per actor id, read from level data: left, top, right and bottom of its spawn
     * rectangle, compared with cameraRect by rectsOverlap.
     */
    static short[] spawnRects;
    /**
     * Temporary actor created in state 32 to play a reveal animation over each inventory item; it
     * is set back to null when that screen is left.
     */
    static Actor cursorActor;
    /**
     * Fade counter from 0 to 255 for menu transitions, stepped by 40 per frame; values above 215
     * mark the last frames of a fade-in.
     */
    public static int transitionCounter;
    public static Image arrowHeadImage;
    public static byte arrowPhase;
    public static Image arrowImage;
    public static boolean scrollDown;
    boolean soundEnabled;
    /**
     * Working start index of the line being measured in splitText.
     */
    public static int splitStart;
    static Image buttonSheet;
    /**
     * Second short of each pair read from /cfValue by loadSinTable.
     */
    static short[] configShorts;
    /**
     * Half-height in pixels of the visible band of the opening combo digits and the cross image.
     */
    static int digitOpening;
    /**
     * How many inventory items the state-32 results screen has revealed so far.
     */
    static int shownItemCount;
    /**
     * Number of inventory rows in use, at most the five rows of inventory.
     */
    static int itemCount;
    /**
     * Current page of wrappedLines shown in state 16; changeState resets it to 0.
     */
    static int messagePage;
    private Player player;
    public static Image cursorImage;
    static int angleBase;
    public static int splitEnd;
    /**
     * Up to five rows of {template index, required rank, count}. loadGliTile fills column 0,
     * prepareInventory fills column 1 from mapData and sorts by it, and addInventory increments
     * column 2.
     */
    static short[][] inventory;
    public static boolean animDone;
    public static boolean uiReady;
    public static Image failImage;
    /**
     * Set when the sound prompt starts; when the menu loader reaches step 100 it sends play to the
     * title screen (state 1) if this is set and otherwise to the main menu (state 7).
     */
    static boolean pendingMenuLoad;
    public static Font textFont;
    public static int lineSpacing;
    public static Image endingImage;
    /**
     * Two wrapped texts from configStrings[103] and [104], indexed by savedFocus - 3, so main-menu
     * items 3 and 4 show entries 0 and 1.
     */
    public static String[][] infoTexts;
    public static Image[] highScoreImages;
    /**
     * x position left after the last digit drawn by drawNumber or drawNumberAnimated; drawHud
     * places the combo cross there.
     */
    static int lastDigitX;
    static Image anyKeyImage;
    static Image comboDigitImage;
    static Image closeImage;
    static Image titleImage;
    static Image overlayImage;
    public static String playerName;
    /**
     * True while a forced-scroll backdrop level is drawn. updateCamera then moves or holds the
     * camera along scrollAxis, and drawHud shows a position track instead of the progress bar.
     */
    static boolean cameraLocked;
    static boolean drawingHud;
    /**
     * Raised at loader step 100; while it is set, states 37 and 53 draw drawFadeBars over the
     * game, which clears it when the bars finish.
     */
    public static boolean transitionActive;
    public static boolean showLocalScores;
    /**
     * True while the menu backdrop level is loaded; it skips map drawing, the HUD, and loading of
     * sheet 0.
     */
    static boolean inMenuLevel;
    /**
     * True for the two forced-scroll levels, whose map is pre-rendered once into backBuffer
     * instead of drawn tile by tile each frame.
     */
    static boolean usesBackdrop;
    public static boolean pauseMenuOpen;
    static boolean gameOverPending;
    static boolean gameOverDone;
    /**
     * Key masks that must be pressed in order in the main menu to advance keySequenceStep; by
     * keyCodeToMask they come from digit keys 1, 3, 7 and 9.
     */
    final int[] keySequence = {32, 128, 2048, 8192};
    public static boolean textEntryMode;
    public static byte cursorBlink;
    static byte previousState;
    public static Image[] menuImages;
    public static Image backgroundImage;
    public static Image bannerImage;
    public static Image digitImage;
    /**
     * Level-select map layout: each row holds x,y pairs, one pair per level node, loaded from
     * config matrix 138 with 5 rows.
     */
    public static short[][] menuLayout;
    static final byte[] menuRowSizes;
    static byte scrollPhase;
    /**
     * Score of the fifth local high-score entry, parsed from the text after its three-letter name.
     */
    public static int bestScore;
    /**
     * x position of each interior zone marker on the progress bar, built by computeBarSizes.
     */
    static short[] barMarkerX;
    /**
     * Five local high-score strings: a 3-letter name followed by a zero-padded score, for example
     * AAA000500.
     */
    static String[] scoreNames;
    /**
     * Ten world score strings with a 4-character name before the score; the name XXXX is not
     * drawn.
     */
    static String[] wscoreNames;
    /**
     * One flag byte per actor template from /a; when the high bit is set, the low 7 bits give an
     * earlier template to share.
     */
    static byte[] actorFlags;
    static Sprite[] actorTemplates;
    /**
     * Highest level index that may be chosen on the level-select map; it is stored as decimal text
     * in the level record store.
     */
    static int maxUnlockedLevel;
    public static String[] configStrings;
    static Image menuBackground;
    static Image[] boardImages;
    static byte menuSectionCount;
    /**
     * Counts every paint, unlike frameCount, which stops in states 11 and 4; initRings and the
     * pause cursor wobble use it.
     */
    static int frameTick;
    /**
     * Shared frame counter for the menu animations; it returns to 0 after 100.
     */
    static byte animFrame;
    /**
     * Frame sequences for the menu section animations; the last row animates the cursor sprite.
     * menuSectionCount decides how many of the other rows are drawn.
     */
    static final byte[][] menuAnimFrames;
    static String[] messages;
    /**
     * Height in pixels of each black bar drawn by drawFadeBars.
     */
    static short slideOffset;
    /**
     * Signed change of slideOffset per frame; drawFadeBars flips its sign once the bars meet.
     */
    static short slideSpeed;
    /**
     * Phone number text being edited in the settings screen; handleKeyText rewrites one character
     * at nameCursor.
     */
    static String typedText;
    /**
     * Stored phone number, loaded from record 2 of userinfor; it starts as a string of spaces.
     */
    static String mobileNumber;
    static Image mouseImage;
    /**
     * Wobble of 0 or 1 pixels for the pause-menu pointer images.
     */
    static int cursorOffset;
    /**
     * Actor id forced to spawn even when its rectangle is off camera; -1 means none.
     */
    static int focusedActorIndex;
    public int currentSong = -1;
    /**
     * Ascending level indices; clearing the newest unlocked level raises maxUnlockedLevel to the
     * first entry above it.
     */
    static final byte[] unlockLevels;
    public static Image pauseMenuImage;
    static int[] ringAngles;
    static int[][] ringPositions;
    static int[][] ringVelocities;
    public static Image percentImage;
    /**
     * Level index drawn as a right-scrolling backdrop, from configStrings[195] minus 1.
     */
    static int rightCurrentLevel;
    /**
     * Level index drawn as a down-scrolling backdrop, from configStrings[196] minus 1.
     */
    static int downCurrentLevel;
    static Font currentFont;
    /**
     * First shell of the active list, or -1 when no actor is active.
     */
    static int activeHead;
    /**
     * Byte offset of each actor id's record in levelData.
     */
    static int[] actorOffsets;
    /**
     * Fixed pool of 130 reusable Actor shells, indexed by shell number.
     */
    static Actor[] actorPool;
    /**
     * Spawn flags for each actor id. Bit 0x10 spawns it regardless of the camera, bits 0x4 and
     * 0x400 block camera spawning, and 0x40 is set when its zone ends.
     */
    static int[] actorFlagsInt;
    /**
     * Shell that holds each actor id, or -1 when the id has no shell.
     */
    static short[] actorOwner;
    /**
     * Tile sheet for each template slot, loaded on demand by loadGliTile and cleared by
     * resetLevel.
     */
    public static TileSheet[] gliTiles;
    static boolean zoneStarted;
    /**
     * When set, the next run call exits the application instead of repainting.
     */
    static boolean quitRequested;
    static boolean mapDirty;
    /**
     * Screen shake switch; updateCamera counts shakeTicks down and clears it.
     */
    static boolean shaking;
    /**
     * Number of entries in the pack file opened last by openLevelStream.
     */
    static int resourceCount;
    /**
     * Graphics of backBuffer; backdrop tiles are drawn through it.
     */
    static Graphics bufferGraphics;
    static int bufferHeight;
    static int bufferWidth;
    /**
     * Camera rectangle in map pixels as {left, top, right, bottom}, rebuilt by updateCamera and
     * used to decide which actor ids spawn.
     */
    static short[] cameraRect;
    static int cameraX;
    static int prevCameraX;
    static int cameraY;
    static int prevCameraY;
    /**
     * Index of the next keySequence mask expected in the main menu.
     */
    static int keySequenceStep;
    /**
     * Number of actor templates listed in /a.
     */
    static int templateCount;
    static int currentLevel;
    /**
     * Selected item of the current menu.
     */
    static int cursorIndex;
    /**
     * Index of the glyph block used by tile-font text; each block holds charCount glyphs.
     */
    static int fontBase;
    static DataInputStream actorStream;
    static Actor focusActor;
    /**
     * Actor id deactivated and flagged 0x40 when the current zone ends; -1 means none.
     */
    static int pendingActor;
    /**
     * Step of the running zone script: -1 before its actors are loaded, then counting up each tick
     * until zoneStepCounts is reached.
     */
    static int zoneStep;
    /**
     * Grows by 3 for each zone script step.
     */
    static int phaseTicks;
    /**
     * Index of the running zone script, or -1 when no zone runs.
     */
    static int currentZone;
    /**
     * Character position of the edit cursor in the name or phone-number field.
     */
    public static int nameCursor;
    /**
     * Live bitmask of keys held, updated by keyPressed and keyReleased and queued on each change.
     */
    static int keyState;
    static TileSheet fontTiles;
    /**
     * Camera target used while anchorX is negative; resetScroll sets -1.
     */
    static int touchX;
    static int touchY;
    /**
     * When negative, updateCamera aims at touchX instead of the player; resetScroll sets 0 so the
     * player is followed.
     */
    static int anchorX;
    static int anchorY;
    /**
     * Graphics object from the first paint call; the static drawing helpers draw through it.
     */
    static Graphics screen;
    /**
     * Current screen state number; paint switches on it and changeState sets it.
     */
    static int gameState;
    /**
     * Ring buffer of 6 key states between the event callbacks and paint; one slot stays empty, so
     * it holds at most 5.
     */
    private static int[] keyQueue;
    /**
     * Full-map image that a backdrop level is pre-rendered into once.
     */
    static Image backBuffer;
    /**
     * First shell of the free list, or -1 when all 130 are in use.
     */
    static int freeHead;
    /**
     * Offset table of the last opened pack: one 4-byte big-endian end offset per entry, read by
     * readOffset.
     */
    static byte[] resourceTable;
    /**
     * Chooses device-font text (true) or tile-sheet text (false) in drawWrappedText and
     * drawTextRun.
     */
    static boolean useFontMode;
    /**
     * Key mask delivered to this frame by updateKeyState.
     */
    static int keysDown;
    /**
     * Keys that were pressed a second time within 4 frames; set for one frame only.
     */
    static int keysDoubleTapped;
    /**
     * Keys that went down in this frame: bits in the new state that were not down in the previous
     * one.
     */
    static int keysPressed;
    /**
     * Frames since the last new press that was not a double tap.
     */
    static int keyHoldTicks;
    /**
     * Key mask of the last single press, kept so a repeat within 4 frames counts as a double tap.
     */
    static int keyRepeatCandidate;
    static int tickCounter;
    /**
     * Loader step from 0 to 100, shown as a percentage while a level or the menu loads.
     */
    static int loadStep;
    /**
     * Tile bytes of the two map layers, row by row.
     */
    static byte[][] tileLayers;
    static int[] mapPixelHeights;
    static int[] mapTileHeights;
    static int[] mapPixelWidths;
    static int[] mapTileWidths;
    /**
     * Number of shells currently on the active list.
     */
    static int activeActorCount;
    /**
     * Number of actor ids in the loaded level data.
     */
    static int actorTotal;
    /**
     * Number of map layers renderTiles draws.
     */
    static int layerCount;
    /**
     * Number of zone scripts in the level data.
     */
    static int zoneCount;
    static short[] zoneStepCounts;
    static short[][] zoneActorIds;
    static byte[] zoneSizes;
    /**
     * Next pointers of the active and free lists, indexed by shell; -1 ends a list.
     */
    static short[] nextActor;
    /**
     * Negative id each shell takes when it is activated without a level id.
     */
    static int[] anonymousIds;
    /**
     * Next pointers of the depth-sorted draw list that paintGame rebuilds each frame.
     */
    static short[] sortNext;
    /**
     * Shared list cursor: paintGame walks the draw list with it, and updateActors stores the next
     * shell in it before each update, so the current shell may leave the active list during its
     * update.
     */
    static int renderCursor;
    /**
     * Raw bytes of the current level's actor and zone data, read from pack /c.
     */
    static byte[] levelData;
    /**
     * Previous pointers of the active and free lists, indexed by shell.
     */
    static short[] prevActor;
    private static int keyQueueHead;
    private static int keyQueueTail;
    static Random random;
    /**
     * cursorIndex when a main-menu item was chosen; the info screens use it to select infoTexts.
     */
    static int savedFocus;
    /**
     * Level index highlighted on the level-select map.
     */
    public static byte levelSelectCursor;
    /**
     * Signed shake offset added to cameraY; its sign flips each frame.
     */
    static int shakeStep;
    /**
     * Frames of shake left; shaking ends when it drops below 0.
     */
    static int shakeTicks;
    /**
     * y of the last line drawWrappedText reached.
     */
    static int textEndY;
    /**
     * Frames since the last changeState; blink timers and screen delays read it.
     */
    static int frameCount;
    /**
     * Time of the last repaint request in run.
     */
    static long lastRepaintTime;
    /**
     * The two tile sheets of the current level's map layers.
     */
    static TileSheet[] tilesets;
    static long nowTime;
    /**
     * Scratch glyph number for each character of the line being drawn in tile-font mode.
     */
    static short[] charGlyphs;
    /**
     * Marks characters whose glyph index is 0 but must still be drawn.
     */
    static boolean[] charIsSpecial;
    /**
     * Zone script frames for each zone and actor, 8 bytes per frame: byte 1 is the animation
     * frame, bytes 3-4 x, bytes 5-6 y, and byte 7 flags.
     */
    static byte[][][] zoneKeyframes;
    public static Image settingsImage;
    /**
     * Shows the help panel once on the score screen until it times out or a key is pressed.
     */
    static boolean showTipA;
    /**
     * Shows the help panel once on the phone-number field until it times out or a key is pressed.
     */
    static boolean showTipB;
    /**
     * 90 angle values from /cfValue; computeRingOffset uses entry d as the sine and entry 90-d as
     * the cosine of d degrees.
     */
    static short[] sinTable;
    /**
     * First row shown in the score tables; it toggles between 0 and names.length - 5.
     */
    public static byte scrollRow;
    /**
     * Text pages shown in state 16, built by wrapMessage.
     */
    static String[] wrappedLines;
    /**
     * Header strip drawn on large panels: -1 for none, otherwise one of the five strips of
     * boardImages[4]. The main menu also uses it to restore the cursor.
     */
    static int menuHighlight;
    /**
     * y of the first text line in drawTextList; the info screens ease it toward the scroll target.
     */
    public static int textY;
    /**
     * Number of lines scrolled in the info screens.
     */
    public static byte textScroll;
    /**
     * y of the first line of auto-scrolling text.
     */
    public static int textScrollY;
    /**
     * Clip rectangle and text origin of the current text panel: menuX, menuY, menuWidth and
     * menuHeight.
     */
    public static int menuHeight;
    public static int menuWidth;
    public static int menuX;
    public static int menuY;
    /**
     * Frames since auto-scrolling text last changed direction.
     */
    public static byte scrollTimer;
    /**
     * Frames the current help panel has been shown.
     */
    static byte tipTimer;
    /**
     * Number of lines in the text drawTextList drew last.
     */
    public static int lineCount;
    /**
     * While true and a zone has started, updateActors runs the zone script and drawHud draws
     * nothing.
     */
    static boolean paused;
    /**
     * Player's world rank text, stored as the record after the world score list.
     */
    static String worldRank;
    /**
     * Message in the dialog box: 0 for none, otherwise an index plus 1 into messages.
     */
    static byte dialogState;
    /**
     * Enables the phone-number field and score upload; the constructor clears it when the vendor
     * property contains the checked substring.
     */
    static boolean hasNumberInput;
    /**
     * Frames that messages 3 and 4 have been shown; they close after 10.
     */
    static byte messageTimer;
    public static Image wordImage;

    /*
     * Integrity values checked against SplashCanvas.codeTable
     */
    public static int sealKey0 = 10922;
    public static int sealKey1 = 57391;
    public static int sealKey2 = 10922;
    public static int sealKey3 = 35515;
    public static int sealKey4 = 35515;
    public static int sealKey5 = 65364;
    public static int sealKey6 = 12024;
    public static int sealKey7 = 4507;

    static {
        // Index i names the sheet file for gliTiles[i] and template i; loadGliTile never loads
        // slot 7.
        resourcePaths = new String[]{"/player", "/bj1", "/m_bj1", "/bj4", "/m_bj4", "/bj5", "/m_bj5", "/sunshine", "/e1", "/e2",
                "/e3", "/e4", "/e5", "/e6", "/e7", "/e8", "/e9", "/e14", "/e11", "/e12", "/e13", "/e14", "/e15", "/e1",
                "/e4", "/e5", "/e6", "/e15", "/e12", "/e9", "/e13", "/e13", "/e8", "/boss1", "/boss2", "/boss3",
                "/boss4", "/oyster", "/sa", "/hk", "/hint", "/effect", "/item", "/item1", "/item2", "/item3", "/item4",
                "/item5", "/if", "/boss3_1", "/boss3_2", "/menu"};
        // One slot per entry of resourcePaths.
        gliTiles = new TileSheet[52];
        layerCount = 2;
        viewTop = 0;
        usesBackdrop = false;
        rightCurrentLevel = 10;
        cameraRect = new short[4];
        cameraLocked = false;
        focusedActorIndex = -1;
        shaking = false;
        shakeTicks = 0;
        shakeStep = 4;
        // Unlock targets in ascending order; changeState for state 32 takes the first one above
        // maxUnlockedLevel.
        unlockLevels = new byte[]{2, 3, 4, 8, 9, 10, 13, 14, 18, 19, 23, 24};
        inventory = new short[5][3];
        cursorActor = null;
        shownItemCount = 0;
        loadStep = 0;
        frameCount = 0;
        frameTick = 0;
        gameOverDone = false;
        gameOverPending = false;
        menuHighlight = -1;
        // x,y per menu section for drawMenuAnim; only the first menuSectionCount rows are drawn.
        menuItemRanges = new int[][]{{105, 110}, {140, 142}, {75, 170}, {170, 195}, {90, 220}, {120, 250}, {130, 281}};
        menuPositions = new int[][]{{42, 111}, {70, 140}, {12, 173}, {114, 191}, {22, 221}, {58, 251}, {72, 281}};
        // Eight frame loops: rows 0 to 6 belong to menu sections and the last row is the cursor
        // sprite.
        menuAnimFrames = new byte[][]{{0, 0, 1, 1, 0, 0, 2, 2, 2}, {5, 5, 6, 6, 6, 5, 5, 7, 7}, {8, 8, 9, 9, 9, 8, 10, 10},
                {11, 11, 11, 12, 12, 12, 11, 11, 13, 13}, {14, 14, 15, 15, 15, 15, 14, 14, 16, 16, 16, 16},
                {17, 17, 18, 18, 18, 18, 17, 17, 19, 19, 19}, {21, 21, 22, 22, 22, 22, 21, 21, 23, 23, 23},
                {20, 20, 24, 24, 24, 24, 20, 20, 25, 25, 25}};
        // 8 rows minus 2 gives 6 visible sections; checkPlayTime can raise it to 7.
        menuSectionCount = (byte) (menuAnimFrames.length - 2);
        menuCount = new byte[]{9, 2, 8, 5};
        messagePage = 0;
        btnNone = 0;
        btnAccept = 1;
        btnBack = 2;
        btnCancel = 3;
        btnSubmit = 4;
        lineHeight = 20;
        charTable = "";
        useFontMode = true;
        // Small plain system font, built from the MIDP constants face 0, style 0 and size 8.
        plainFont = Font.getFont(0, 0, 8);
        boldFont = Font.getFont(0, 1, 16);
        charGlyphs = new short[300];
        charIsSpecial = new boolean[300];
        scoreNames = new String[5];
        wscoreNames = new String[10];
        // A blank number; the settings screen treats a trimmed length under 11 as incomplete.
        mobileNumber = "           ";
        worldRank = "1";
        // Dialog texts; drawDialog shows messages[message - 1] for a message from 1 to 7.
        messages = new String[]{"\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f",
                "\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
                "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
                "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"};
        // Six slots, so at most five key states wait between frames.
        keyQueue = new int[6];
        // Filled by loadSinTable during the state-0 start-up.
        sinTable = new short[90];
        configShorts = new short[90];
        random = new Random();
        // playMusic opens only entry 1 for song 1 and entry 0 for any other song.
        midiNames = new String[]{"menu_bgm", "level1", "level2", "level3", "level4", "level5", "boss_level"};
        volumeLevel = 0;
        ringPositions = new int[6][2];
        ringAngles = new int[6];
        ringVelocities = new int[6][2];
        ringRadius = 8;
        // The ring transition starts fully open, and state 55 closes it from 20 steps.
        fadeFrames = 20;
        textScroll = 0;
        splitStart = 0;
        splitEnd = 1;
        // Five row sizes for menus.
        menuRowSizes = new byte[]{4, 7, 4, 5, 5};
        pauseMenuOpen = false;
        // Default three-letter name; it is restored after each high-score entry.
        playerName = "AAA";
        showLocalScores = true;
        showTipB = true;
        showTipA = true;
        slideSpeed = 15;
    }

    /**
     * Creates the canvas and enters state 46, the first logo screen.
     */
    public GameCanvas() {
        player = null;
        String vendor;
        // When the vendor property is missing, hasNumberInput stays false and both help panels are
        // disabled below.
        if ((vendor = RA.instance.getAppProperty("MIDlet-Vendor")) != null) {
            hasNumberInput = vendor.indexOf("sammy") < 0;
        }
        if (!hasNumberInput) {
            showTipB = false;
            showTipA = false;
        }
        // Entering state 46 loads the logo images that the first paint draws.
        changeState(46);
        setFullScreenMode(true);
    }

    /**
     * Links a free shell into the active list and binds it to actorId. A negative actorId requests
     * an anonymous shell, whose id is taken from anonymousIds. It returns null when no shell is
     * free, when the id already owns a shell (unless force is set), or when the actor refuses
     * activation.
     */
    static Actor activateActor(int actorId, boolean force) {
        // Gives up when the seal check fails, like the other guarded methods.
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return null;
        }
        short shellId;
        // With the free list empty, no shell can be handed out.
        if ((shellId = (short) freeHead) < 0) {
            return null;
        }
        // A negative id is always allowed; a level id needs force, or no shell already holding it,
        // because shouldAutoAdvance returns false.
        boolean canUse = !(actorId >= 0 && !force && (actorOwner[actorId] >= 0 || shouldAutoAdvance()));
        if (canUse && actorPool[shellId].canActivate(shellId, actorId)) {
            // A level id records its shell in actorOwner, so findActorSlot and getActorById can
            // find it later.
            if (actorId >= 0) {
                actorOwner[actorId] = shellId;
            } else {
                // Anonymous ids come from anonymousIds, which resetActors seeds with -i-64.
                // findActorSlot recovers the shell from the negated id, modulo 130.
                actorId = actorPool[shellId].slotIndex = anonymousIds[shellId];
            }
            // Pops the shell from the free list; the new free head loses its back link.
            freeHead = nextActor[shellId];
            if (freeHead >= 0) {
                prevActor[freeHead] = -1;
            }
            // Pushes the shell onto the front of the active list.
            nextActor[shellId] = (short) activeHead;
            if (activeHead >= 0) {
                prevActor[activeHead] = shellId;
            }
            activeHead = shellId;
            activeActorCount++;
            // Only level ids get the spawn callback; anonymous shells skip it.
            if (actorId >= 0) {
                actorPool[shellId].onSpawn();
            }
            return actorPool[shellId];
        }
        return null;
    }

    /**
     * Moves an active shell back to the free list, unless its actor refuses, and returns it, or
     * returns null on refusal or on any exception. A level id becomes free to spawn again; an
     * anonymous shell takes a new negative id.
     */
    static Actor deactivateActor(int shellId) {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return null;
        }
        try {
            // The actor may veto its own removal.
            if (!actorPool[shellId].canDeactivate()) {
                return null;
            }
            int slot;
            if ((slot = actorPool[shellId].slotIndex) >= 0) {
                // The level id no longer has a shell, so updateActors can spawn it again when the
                // camera reaches it.
                actorOwner[slot] = -1;
            } else {
                // An anonymous shell's id moves 130 further down, so a stale negative id no longer
                // matches in findActorSlot. For example, shell 3 starts at -67 and becomes -197,
                // which still gives 3.
                anonymousIds[shellId] -= 130;
            }
            // Unlinks the shell from the doubly linked active list, moving activeHead when the
            // shell was first.
            if (prevActor[shellId] >= 0) {
                nextActor[prevActor[shellId]] = nextActor[shellId];
            } else {
                activeHead = nextActor[shellId];
            }
            if (nextActor[shellId] >= 0) {
                prevActor[nextActor[shellId]] = prevActor[shellId];
            }
            prevActor[shellId] = -1;
            // Pushes the shell onto the free list.
            nextActor[shellId] = (short) freeHead;
            if (freeHead >= 0) {
                prevActor[freeHead] = (short) shellId;
            }
            freeHead = shellId;
            activeActorCount--;
            return actorPool[shellId];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the 130 shells and their link arrays once; resetActors expects all of them to exist.
     */
    private static void allocateActors() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        actorPool = new Actor[130];
        nextActor = new short[130];
        prevActor = new short[130];
        sortNext = new short[130];
        anonymousIds = new int[130];
        for (int i = 0; i < 130; i++) {
            actorPool[i] = new Actor();
        }
    }

    /**
     * Clears every shell and links them into one free list 0, 1, ..., 129 in order, with an empty
     * active list.
     */
    private static void resetActors() {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return;
        }
        activeActorCount = 0;
        for (int i = 0; i < 130; i++) {
            nextActor[i] = (short) (i + 1);
            prevActor[i] = (short) (i - 1);
            actorPool[i].actorId = -1;
            actorPool[i].reset();
            // Shell i starts with id -i-64. For example, shell 100 gets -164, and (164 - 64 + 130) %
            // 130 gives back 100.
            anonymousIds[i] = -i - 64;
        }
        // Closes both ends of the free list.
        prevActor[0] = -1;
        nextActor[129] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Runs the entry work for newState and records the old state in previousState. frameCount,
     * frameTick and messagePage are reset on every change. Any exception during entry is drawn
     * on screen, and uiReady is still forced true afterwards.
     */
    static void changeState(int newState) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // The old state is kept so that confirm screens and menus can return or pick a transition.
        previousState = (byte) gameState;
        // Leaving level select reloads the menu background, because entering state 8 dropped it
        // for the map image.
        if (previousState == 8 && menuBackground == null) {
            try {
                backgroundImage = null;
                menuBackground = Image.createImage("/menu_bg.png");
            } catch (Exception e) {}
        }
        gameState = newState;
        frameCount = 0;
        frameTick = 0;
        messagePage = 0;
        try {
            switch (gameState) {
                // Start-up load: record stores, config, sine table and every actor template from
                // /a.
                case 0:
                    {
                        checkPlayTime();
                        loadScores("lscore", scoreNames);
                        loadScores("wscore", wscoreNames);
                        loadSavedLevel();
                        loadUserInfo();
                        // The fifth local score holds the smallest score; with defaults, AAA000100
                        // gives the text 000100, which is 100.
                        bestScore = Integer.parseInt(scoreNames[4].substring(3));
                        buttonSheet = Image.createImage("/button.png");
                        loadGameConfig();
                        RA.gameScreen.loadSinTable();
                        // /a holds a 2-byte template count, then a flag byte and an 8-byte level
                        // mask per template, then the template bodies.
                        actorStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
                        templateCount = actorStream.readUnsignedShort();
                        actorFlags = new byte[templateCount];
                        // Bit n of a template's mask means it is used by level n; loadGliTile
                        // checks it.
                        Sprite.levelMasks = new long[templateCount];
                        for (int i = 0; i < templateCount; i++) {
                            actorFlags[i] = actorStream.readByte();
                            Sprite.levelMasks[i] = actorStream.readLong();
                        }
                        actorTemplates = new Sprite[templateCount];
                        Sprite.headerValues = new int[templateCount];
                        for (int i = 0; i < templateCount; i++) {
                            // high bit marks a template shared with an earlier entry
                            if ((actorFlags[i] & 0x80) != 0) {
                                actorTemplates[i] = actorTemplates[actorFlags[i] & 0x7f];
                                Sprite.headerValues[i] = actorStream.readInt();
                            } else {
                                // A 2-byte field before each template body is skipped.
                                actorStream.readUnsignedShort();
                                Sprite sprite = new Sprite();
                                actorTemplates[i] = sprite;
                                sprite.load(actorStream);
                                Sprite.headerValues[i] = sprite.headerValue;
                            }
                        }
                        actorStream.close();
                        actorStream = null;
                        // The menu sheet, slot 51, is loaded regardless of level so that the menus
                        // can animate.
                        loadGliTile(51, true);
                        actorTemplates[51].tileSet = gliTiles[51];
                        break;
                    }
                // Sound prompt: drops the logos and loads the dialog board images once.
                case 2:
                    releaseLogoImages();
                    if (boardImages == null) {
                        boardImages = new Image[5];
                        for (int i = 0; i < boardImages.length; i++) {
                            boardImages[i] = Image.createImage(new StringBuffer().append("/menu_board_").append(i)
                                    .append(".png").toString());
                        }
                    }
                    // After this prompt the menu loader opens the title screen, not the main menu.
                    pendingMenuLoad = true;
                    loadTitleImages();
                    break;
                // Info panel rectangle; textY starts at the panel bottom, 120 + 160 = 280, and
                // paint eases it up to the panel top.
                case 6:
                case 22:
                    menuWidth = 130;
                    menuHeight = 160;
                    menuX = 55;
                    menuY = 120;
                    textY = menuY + menuHeight;
                    textScroll = 0;
                    lineCount = 0;
                    animDone = false;
                    uiReady = false;
                    break;
                case 7:
                    // Coming back from the exit dialog keeps the cursor where it was.
                    if (previousState != 4) {
                        cursorIndex = 0;
                    }
                    showLocalScores = true;
                    scrollRow = 0;
                    typedText = mobileNumber;
                    animDone = false;
                    uiReady = false;
                    Actor.score = 0;
                    break;
                case 8:
                    // The level-select map uses background lc_0 in place of the menu background.
                    backgroundImage = loadImage("/lc_0.png");
                    menuBackground = null;
                    Actor.score = 0;
                    menuHighlight = -1;
                    // A cursor of 0 jumps to the highest unlocked level; a cursor or unlock at the
                    // last level is capped to levelCount - 1.
                    if (levelSelectCursor == 0) {
                        levelSelectCursor = (byte) maxUnlockedLevel;
                    } else if (levelSelectCursor >= levelCount - 1 || maxUnlockedLevel >= levelCount - 1) {
                        levelSelectCursor = (byte) (levelCount - 1);
                    }
                    uiReady = false;
                    break;
                // Loading screen text panel: 210 wide, from y 30 down to 320 - 30 - 30 = 260 high.
                case 9:
                    menuHighlight = -1;
                    loadStep = 0;
                    loadingImages = null;
                    loadLoadingImages();
                    menuWidth = 210;
                    menuX = 20;
                    menuY = 30;
                    menuHeight = 320 - menuY - 30;
                    textScrollY = menuY;
                    textY = menuY;
                    break;
                // Settings (31) and scores (41) both start with no dialog and a fade-in.
                case 31:
                case 41:
                    dialogState = 0;
                    animDone = false;
                    uiReady = false;
                    break;
                case 32:
                    // Items with a zero count are dropped, unless the first item is a boss.
                    if (!Actor.isBoss(inventory[0][0])) {
                        short[][] collected = new short[5][3];
                        int count = 0;
                        for (int i = 0; i < itemCount; i++) {
                            if (inventory[i][2] != 0) {
                                collected[count] = inventory[i];
                                count++;
                            }
                        }
                        itemCount = count;
                        inventory = collected;
                    }
                    // Clearing the newest unlocked level unlocks the next one; for example, with
                    // maxUnlockedLevel 4 the first entry above it is 8.
                    if (currentLevel >= maxUnlockedLevel && maxUnlockedLevel < levelCount) {
                        for (int i = 0; i < unlockLevels.length; i++) {
                            if (unlockLevels[i] > maxUnlockedLevel) {
                                maxUnlockedLevel = unlockLevels[i];
                                break;
                            }
                        }
                    }
                    // Both the map cursor and the level move to the next level, and the unlock and
                    // record score are saved.
                    levelSelectCursor++;
                    currentLevel++;
                    saveLevelRecord();
                    break;
                case 40:
                    Actor.startEnding();
                    break;
                case 46:
                    loadLogoImages();
                    break;
                // Return to the menu: frees the level and restarts the menu loader that paint runs
                // in state 47.
                case 47:
                    menuHighlight = -1;
                    menuImages = null;
                    resetLevel(true);
                    loadTitleImages();
                    paused = false;
                    loadStep = 0;
                    break;
                case 57:
                    bannerImage = null;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            showError("CGame ChangeStatus", e);
        }
        // Forced true even for states that cleared it above; screens that fade in clear it again
        // when painted.
        uiReady = true;
    }

    /**
     * Joins two bytes into a signed 16-bit value; for example, high 0x01 and low 0xF4 give 0x01F4,
     * which is 500, and the low byte's sign is masked off.
     */
    static short packShort(byte high, byte low) {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return 0;
        }
        return (short) (high << 8 | low & 0xff);
    }

    /**
     * Acts on a confirm press for the chosen item, plus the back key in the pause menu. State 7
     * uses the main-menu item list, and any other state uses the pause-menu list.
     */
    private void handleMenuSelect(int item) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // 1114624 is 1048576 | 65536: key codes -5 or 20, or -6, -21, 21 or the star key.
        if (isKeyPressed(1114624)) {
            // Main menu: item 0 opens level select, 1 scores, 2 settings, 3 and 4 the info
            // screens, 5 the exit dialog, and 6 a platform request.
            if (gameState == 7) {
                transitionCounter = 255;
                savedFocus = cursorIndex;
                menuHighlight = cursorIndex;
                switch (item) {
                    case 0:
                        changeState(8);
                        break;
                    case 1:
                        changeState(41);
                        break;
                    case 2:
                        typedText = mobileNumber;
                        changeState(31);
                        break;
                    case 3:
                        changeState(22);
                        break;
                    case 4:
                        changeState(6);
                        break;
                    case 5:
                        stopMusic();
                        changeState(4);
                        break;
                    case 6:
                        {
                            // The request runs on its own thread, so paint does not wait for it.
                            new Thread() {
                                public final void run() {
                                    try {
                                        RA.instance.platformRequest("http://portal.example/wap/moregame/games.jsp");
                                        return;
                                    } catch (Exception e) {
                                        return;
                                    }
                                }
                            }.start();
                            break;
                        }
                    default:
                        break;
                }
            } else {
                // Pause menu: 0 resumes play with the level music, 1 opens the volume panel, 2
                // asks to return to the menu (state 5) and 3 asks to exit.
                switch (item) {
                    case 0:
                        menuHighlight = -1;
                        stopMusic();
                        changeState(10);
                        playMusic(1, -1);
                        break;
                    case 1:
                        // menuHighlight 2 picks the volume header strip for the pause panel.
                        pauseMenuOpen = true;
                        menuHighlight = 2;
                        break;
                    case 2:
                        changeState(5);
                        stopMusic();
                        break;
                    case 3:
                        stopMusic();
                        changeState(4);
                        break;
                    default:
                        break;
                }
            }
        }
        // The back key (mask 131072) in the pause menu first closes the volume panel; a second
        // press resumes play.
        if (isKeyPressed(131072) && gameState == 11) {
            menuHighlight = -1;
            transitionCounter = 255;
            if (pauseMenuOpen) {
                pauseMenuOpen = false;
                return;
            }
            changeState(10);
            playMusic(1, -1);
            cursorIndex = 0;
        }
    }

    /**
     * Draws the play HUD over the game: score, inventory icons, the progress bar or scroll track,
     * energy, combo counter, lives and the bonus countdown. It uses HUD sheet 48.
     */
    private static void drawHud() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        drawingHud = true;
        if (paused) {
            return;
        }
        // The score is right-aligned so that its last digit ends at x 235.
        drawNumber(digitImage, Actor.score, 235, 3, 1, 1, screen);
        int itemX = 37;
        for (int i = 0; i < itemCount; i++) {
            // An item icon appears only once the player's growth stage rank reaches the item's
            // required rank; slots are 25 px apart from x 37.
            if (Actor.stageRanks[Actor.playerActor.growthStage] >= inventory[i][1]) {
                actorTemplates[inventory[i][0]].drawSprite(0, 0, itemX, 10, false, false);
            }
            itemX += 25;
        }
        screen.setColor(65312);
        if (!cameraLocked) {
            actorTemplates[48].drawSprite(0, 3, 26, 16, false, false);
            // Bar width is progress * barMaxWidth / scaleDivisor; for example, progress equal to
            // half of scaleDivisor with barMaxWidth 100 fills 50 px.
            screen.fillRect(28, 18, Actor.progress * barMaxWidth / Actor.scaleDivisor, 4);
            // One marker for each interior zone boundary, so the first and last entries of
            // zoneRanges get none.
            for (int i = 0; i < Actor.zoneRanges[currentLevel].length - 2; i++) {
                actorTemplates[48].drawSprite(0, 15, barMarkerX[i], 17, false, false);
            }
        } else {
            actorTemplates[48].drawSprite(0, 18, 26, 16, false, false);
            int trackWidth = actorTemplates[48].getFrameWidth(18) - 3;
            int markerX = 26;
            // The track marker shows how far the camera has travelled through the map.
            switch (scrollAxis) {
                case 0:
                    // Horizontal scroll: for example, cameraX 120 on a 480-px map with trackWidth
                    // 60 gives 26 + 120 * 60 / 240 = 56.
                    markerX = 26 + cameraX * trackWidth / (mapPixelWidths[0] - 240);
                    break;
                case 1:
                    // Upward scroll measures from the bottom, so the marker advances as cameraY
                    // shrinks.
                    markerX = 26 + (mapPixelHeights[0] - 320 - cameraY) * trackWidth / (mapPixelHeights[0] - 320);
                    break;
                case 2:
                    markerX = 26 + cameraY * trackWidth / (mapPixelHeights[0] - 320);
                    break;
                default:
                    break;
            }
            actorTemplates[48].drawSprite(0, 19, markerX, 17, false, false);
        }
        actorTemplates[48].drawSprite(0, 4, 185, 18, false, false);
        // Energy bar width is scaled to frame 4 minus 4 px; it turns red (0xFF0000) below
        // lowEnergyMark.
        if (Actor.energy != 0) {
            if (Actor.energy < Actor.lowEnergyMark) {
                screen.setColor(16711680);
            }
            screen.fillRect(187, 20, Actor.energy * (actorTemplates[48].getFrameWidth(4) - 4) / Actor.maxEnergy, 4);
        }
        actorTemplates[48].drawSprite(0, 2, 227, 17, false, false);
        // The chain count minus one is shown, so only a chain of 2 or more draws digits.
        int combo = Actor.comboChain - 1;
        if (Actor.showCombo && combo > 0 && Actor.playerActor.comboTimer != 0) {
            drawNumberAnimated(comboDigitImage, combo, 220, 34, 1, 1, screen);
            // Centres the cross vertically on the combo digits and opens it with the same
            // digitOpening band.
            int crossY = 34 + (comboDigitImage.getHeight() - closeImage.getHeight()) / 2;
            // The clip shows a vertical band that grows with digitOpening, which animates the cross
            // opening.
            screen.setClip(lastDigitX - closeImage.getWidth(), crossY + (closeImage.getHeight() / 2 - digitOpening),
                    closeImage.getWidth(), digitOpening * 2);
            screen.drawImage(closeImage, lastDigitX - closeImage.getWidth(), crossY, 20);
        }
        actorTemplates[48].drawSprite(0, 1, 0, 8, false, false);
        int livesX = 28;
        // One life icon every 10 px from x 28.
        for (int i = 0; i < Actor.lives; i++) {
            actorTemplates[48].drawSprite(0, 0, livesX, 26, false, false);
            livesX += 10;
        }
        // The countdown is drawn in tenths of its stored value, centred at x 120, and not on the
        // results screen.
        if (Actor.showCountdown && gameState != 32) {
            drawNumber(digitImage, Actor.bonusCountdown / 10, 120, 290, 1, 2, screen);
        }
        drawingHud = false;
    }

    /**
     * Draws the text line by line from start, and stops once y passes 320. textEndY receives the
     * last y used. The method returns true only when all the text ends above the top of the
     * screen, and false in every other case.
     */
    static boolean drawWrappedText(String text, int start, int x, int y, int align, int unused, int lineChars,
            boolean splitOnBar, int glyphBase, int palette, boolean bold) {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return false;
        }
        // Selects the glyph block for tile-font mode.
        fontBase = glyphBase;
        screen.setClip(0, 0, 240, 320);
        // Font mode uses the device font in white; tile mode measures and draws glyphs from
        // fontTiles.
        if (useFontMode) {
            screen.setColor(16777215);
            if (bold) {
                currentFont = boldFont;
            } else {
                currentFont = plainFont;
            }
            screen.setFont(currentFont);
            // Line pitch is one pixel more than the font height.
            lineHeight = currentFont.getHeight() + 1;
        } else {
            // Every glyph block holds as many glyphs as charTable has characters.
            charCount = charTable.length();
            fontTiles.setPalette(palette);
        }
        int end = start;
        int length = text.length();
        while (true) {
            // With splitOnBar, each line ends at the next '|' or at the end of the text.
            if (splitOnBar) {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            } else if ((end += lineChars) < length) {
                // If there is no space, the line is cut at lineChars characters.
                for (; end > start && text.charAt(end) != ' '; end--) {}
                // Keeps the space at the end of the current line. For example, with "ab cd ef",
                // start 0 and lineChars 4, the scan from index 4 stops at the space at 2, so "ab "
                // is drawn and the next line starts at 3.
                if (end > start) {
                    end++;
                } else {
                    // No space found: the line is cut at exactly lineChars characters.
                    end = start + lineChars;
                }
            } else {
                end = length;
            }
            // Stops as soon as a line would start below the 320-px screen.
            if (y > 320) {
                textEndY = y;
                return false;
            }
            // Lines at or above the top edge are not drawn but still advance y.
            if (y > 0) {
                drawTextRun(text, start, end, x, y, align);
            }
            // Returns true only when the last line ended above the screen, which lets a caller
            // tell when scrolled text has fully left the top.
            if (end == length) {
                textEndY = y;
                if (y < 0) {
                    return true;
                }
                return false;
            }
            y += lineHeight;
            // Steps over the '|' separator.
            if (splitOnBar) {
                end++;
            }
            start = end;
        }
    }

    /**
     * Draws one line of text at y, aligned by the MIDP anchor bits in align: 8 right, 1 centred,
     * otherwise left. Font mode draws the substring directly; tile mode maps each character to a
     * glyph and draws the glyphs one by one.
     */
    private static void drawTextRun(String text, int start, int end, int x, int y, int align) {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return;
        }
        int drawX = x;
        int glyph = 0;
        int width = 0;
        // First pass: compute glyphs, and the total width unless align is 4, which is left.
        for (int i = start; i < end; i++) {
            try {
                charIsSpecial[i] = false;
                char c = text.charAt(i);
                if (!useFontMode) {
                    // Letters map case-insensitively to glyphs 10 to 35, digits to 0 to 9, and
                    // other characters to their index in charTable.
                    if (c >= 'a' && c <= 'z') {
                        glyph = c - 97 + 10;
                    } else if (c >= 'A' && c <= 'Z') {
                        glyph = c - 65 + 10;
                    } else if (c >= '0' && c <= '9') {
                        glyph = c - 48;
                    } else {
                        glyph = charTable.indexOf(c);
                    }
                    // Glyph 0 (the digit 0, or charTable's first character) is flagged for
                    // drawing; an unknown character gets glyph 0 without the flag, so it takes
                    // glyph 0's width but draws nothing.
                    if (glyph == 0) {
                        charIsSpecial[i] = true;
                    } else if (glyph < 0) {
                        glyph = 0;
                    }
                    // The glyph is offset into the selected font block; for example, fontBase 1
                    // with charCount 40 adds 40.
                    charGlyphs[i - start] = (short) (glyph + fontBase * charCount);
                }
                // Widths come from even entries of tileSizes, plus one pixel of spacing per
                // character.
                if (glyph >= 0 && align != 4) {
                    if (useFontMode) {
                        width += currentFont.charWidth(c) - 1;
                    } else {
                        width += fontTiles.tileSizes[(glyph + fontBase * charCount) * 2];
                    }
                    width++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Right alignment ends at x; centring puts half the width on each side.
        if (align == 8) {
            drawX = x - width;
        } else if (align == 1) {
            drawX = x - width / 2;
        }
        // Anchor 20 is the MIDP TOP | LEFT, so y is the top of the text.
        if (useFontMode) {
            screen.setFont(currentFont);
            screen.drawString(text.substring(start, end), drawX, y, 20);
            return;
        }
        // Second pass: glyphs that start a block are skipped unless flagged, but every glyph still
        // advances x by its width plus 1.
        for (int i = start; i < end; i++) {
            short tile;
            if ((tile = charGlyphs[i - start]) % charCount != 0 || charIsSpecial[i]) {
                fontTiles.drawTile(screen, tile, drawX, y, 0);
            }
            if (tile >= 0) {
                drawX += fontTiles.tileSizes[tile << 1];
                drawX++;
            }
        }
    }

    /**
     * Ends the application through destroyApp(true).
     */
    private static void exitApp() {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return;
        }
        RA.instance.destroyApp(true);
    }

    /**
     * Allocates the actor pool and starts the paint loop; the thread runs run once, and run keeps
     * itself going through callSerially.
     */
    final void startGame() {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        allocateActors();
        loadStep = 0;
        new Thread(this).start();
    }

    /**
     * Copies actor id index's spawn rectangle into rect and returns that same array, so callers
     * passing Actor.sharedRect see it replaced on each call.
     */
    private static short[] readRect(int index, short[] rect) {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return null;
        }
        rect[0] = spawnRects[index * 4];
        rect[1] = spawnRects[index * 4 + 1];
        rect[2] = spawnRects[index * 4 + 2];
        rect[3] = spawnRects[index * 4 + 3];
        return rect;
    }

    /**
     * Maps a device key code to a key bit. Digit keys 2, 4, 6 and 8 share bits with the key codes
     * ±1, ±2, ±3 and ±4; the star key gives 65536 and the pound key 131072. Unknown codes give 0.
     */
    private static int keyCodeToMask(int keyCode) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return 0;
        }
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
            case 35:
                return 131072;
            case -21:
            case -6:
            case 21:
            case 42:
                return 65536;
            case -5:
            case 20:
                return 1048576;
            case -4:
            case 5:
                return 8;
            case -3:
            case 2:
                return 4;
            case -2:
            case 6:
                return 2;
            case -1:
            case 1:
                return 1;
            // Digit keys 0, 1, 3, 5, 7 and 9 each get a bit of their own.
            case 48:
                return 16;
            case 49:
                return 32;
            case 50:
                return 1;
            case 51:
                return 128;
            case 52:
                return 4;
            case 53:
                return 512;
            case 54:
                return 8;
            case 55:
                return 2048;
            case 56:
                return 2;
            case 57:
                return 8192;
            // A 0 mask still lets keyPressed queue the unchanged state.
            default:
                return 0;
        }
    }

    /**
     * Finds the shell holding an actor id: a level id through actorOwner, and a negative id by
     * arithmetic, accepted only when it is still that shell's current id.
     */
    private static int findActorSlot(int actorId) {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return 0;
        }
        if (actorId >= 0) {
            return actorOwner[actorId];
        }
        // Shell i's ids are -i-64 less a multiple of 130; adding 130 keeps ids above -64 in range.
        int shellId = (-actorId - 64 + 130) % 130;
        // A stale id fails here: shell 5 starts at -69, and after one release its current id is
        // -199, so -69 still maps to 5 but no longer matches.
        if (actorId == anonymousIds[shellId]) {
            return shellId;
        }
        return -1;
    }

    /**
     * Scans the zones in order and returns the first zone whose actor list holds actorId, or -1.
     */
    static int findZoneOfActor(int actorId) {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return 0;
        }
        for (int zone = 0; zone < zoneCount; zone++) {
            for (int i = 0; i < zoneSizes[zone]; i++) {
                if (zoneActorIds[zone][i] == actorId) {
                    return zone;
                }
            }
        }
        return -1;
    }

    /**
     * Puts the camera and its previous position at the map origin and ends forced scrolling.
     */
    static void resetCamera() {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        cameraLocked = false;
        prevCameraX = 0;
        prevCameraY = 0;
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * anchorX and anchorY of 0 make updateCamera follow the player again.
     */
    private static void resetScroll() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        anchorX = 0;
        anchorY = 0;
        touchX = -1;
        touchY = -1;
        resetCamera();
    }

    /**
     * Starts the current zone script: each zone actor is fetched, or spawned when it has no shell,
     * numbered by its place in the zone list, and restarted.
     */
    private static void loadZoneActors() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        // Clears zoneIndex on every active actor first, so only this zone's actors are marked.
        for (int shell = activeHead; shell >= 0; shell = nextActor[shell]) {
            actorPool[shell].zoneIndex = -1;
        }
        // Each restart below sees step 0 and phaseTicks 0; afterwards the script continues at step
        // 1 with phaseTicks 3.
        zoneStep = 0;
        phaseTicks = 0;
        for (int i = 0; i < zoneSizes[currentZone]; i++) {
            // getActorById spawns a level id with force when it has no shell yet.
            Actor actor = getActorById(zoneActorIds[currentZone][i]);
            actor.zoneIndex = i;
            actor.animStep = 0;
            actor.animTimer = 0;
            actor.restart();
        }
        // Marks the zone as started, which makes updateActors handle its actors as scripted.
        zoneStep = 1;
        phaseTicks = 3;
        zoneStarted = true;
    }

    /**
     * Readies the inventory for the HUD: loads the combo images once, gives each item its required
     * rank, binds the sheets, and sorts the rows by rank.
     */
    private static void prepareInventory() {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        // Both combo images are loaded together, so checking one is enough.
        if (comboDigitImage == null) {
            try {
                comboDigitImage = Image.createImage("/combo_shuzi.png");
                closeImage = Image.createImage("/x.png");
            } catch (IOException e) {}
        }
        for (int i = 0; i < itemCount; i++) {
            // mapData row (template - 8), column 8, holds the item's rank; the byte cast keeps it
            // in -128 to 127.
            inventory[i][1] = (short) (byte) Actor.mapData[inventory[i][0] - 8][8];
            actorTemplates[inventory[i][0]].tileSet = gliTiles[inventory[i][0]];
        }
        // The HUD sheet (48) and player sheet (0) are bound for drawing.
        actorTemplates[48].tileSet = gliTiles[48];
        actorTemplates[0].tileSet = gliTiles[0];
        // Bubble sort by rank ascending; for example, ranks 3, 1, 2 become 1, 2, 3, so lower-rank
        // items are drawn first.
        for (int i = 0; i < itemCount; i++) {
            for (int j = 0; j < itemCount - i - 1; j++) {
                if (inventory[j][1] > inventory[j + 1][1]) {
                    short[] swap = inventory[j + 1];
                    inventory[j + 1] = inventory[j];
                    inventory[j] = swap;
                }
            }
        }
    }

    /**
     * Forgets all key state and empties the key queue, so a key held when this runs is not seen as
     * still down.
     */
    private static void resetCounters() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        keysDown = 0;
        keysPressed = 0;
        keysDoubleTapped = 0;
        keyRepeatCandidate = 0;
        keyHoldTicks = 0;
        keyState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    /**
     * Loads the current level's two map tile sheets when none are loaded, then prepares each
     * sheet's cache.
     */
    private static void initTilesets() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        // Existing sheets are kept; resetLevel(true) sets tilesets to null so that the next level
        // loads its own.
        if (tilesets == null) {
            tilesets = new TileSheet[2];
            tilesets[0] = new TileSheet();
            tilesets[0].loadResource(levelTileNames[currentLevel * 2]);
            tilesets[1] = new TileSheet();
            tilesets[1].loadResource(levelTileNames[currentLevel * 2 + 1]);
        }
        for (int i = 0; i < 2; i++) {
            tilesets[i].initCache(0, 0);
            tilesets[i].release();
        }
    }

    /**
     * True while any key bit is down this frame.
     */
    static boolean isKeyHeld() {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return false;
        }
        if (keysDown != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when any key went down this frame.
     */
    static boolean hasNewKeyPress() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return false;
        }
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests two {left, top, right, bottom} rectangles for overlap. Edges only touching do not
     * count, and a rectangle whose left equals its right never overlaps.
     */
    private static boolean rectsOverlap(short[] first, short[] second) {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return false;
        }
        // For example, camera {0, 0, 240, 320} and spawn {240, 0, 260, 40} fail on 240 > 240, so
        // that actor stays unspawned.
        if (first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0]
                && first[1] < second[3] && first[3] > second[1]) {
            return true;
        }
        return false;
    }

    /**
     * True when any bit of mask was double-tapped this frame.
     */
    static boolean isKeyDoubleTapped(int mask) {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return false;
        }
        if ((keysDoubleTapped & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True while any bit of mask is held.
     */
    static boolean isKeyDown(int mask) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return false;
        }
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only in the frame a bit of mask went down.
     */
    static boolean isKeyPressed(int mask) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return false;
        }
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws one game frame: map or backdrop, then the active actors in depth order, then the HUD
     * and pause overlay depending on gameState.
     */
    static void paintGame(Graphics graphics) {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        // Backdrop levels blit the pre-rendered buffer; other levels draw tiles around the camera;
        // the menu level draws neither.
        if (!inMenuLevel && gameState != 40 && usesBackdrop) {
            drawBackdrop();
        }
        if (!usesBackdrop && !inMenuLevel) {
            renderAt(cameraX, cameraY);
        }
        graphics.setClip(0, 0, 240, 320);
        // insertion sort of active actors by depth into the sortNext list
        int head = -1;
        // Actors with a negative depth are left out; each kept shell is inserted before the first
        // one with a depth not lower than its own.
        for (int shell = activeHead; shell >= 0; shell = nextActor[shell]) {
            int depth;
            if ((depth = actorPool[shell].depth) >= 0) {
                int cursor = head;
                int previous = -1;
                for (; cursor >= 0 && actorPool[cursor].depth < depth; cursor = sortNext[cursor]) {
                    previous = cursor;
                }
                if (previous < 0) {
                    head = shell;
                } else {
                    sortNext[previous] = (short) shell;
                }
                sortNext[shell] = (short) cursor;
            }
        }
        // Draws in ascending depth order, so larger depths appear on top.
        renderCursor = head;
        while (renderCursor >= 0) {
            screen.setClip(0, 0, 240, 320);
            actorPool[renderCursor].render(graphics);
            renderCursor = sortNext[renderCursor];
        }
        // States 11, 5 and 4 draw the HUD themselves after this call, and the ending (40) shows
        // none.
        if (!inMenuLevel && gameState != 40 && gameState != 11 && gameState != 5 && gameState != 4) {
            drawHud();
        }
        // The ending rebuilds the progress bar sizes each frame.
        if (gameState == 40) {
            computeBarSizes();
        }
        // While paused, the overlay and a single accept button are drawn over everything.
        if (paused) {
            Actor.drawOverlay();
            drawButtons(btnAccept, btnNone);
        }
        resetClip();
    }

    /**
     * Prepares a freshly read level for play: empties the actor pool, clears the zone, camera and
     * shake, and frees every actor id except in state 49. Callers allocate actorOwner before
     * calling it.
     */
    private static void resetLevelState() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        mapDirty = true;
        resetActors();
        tickCounter = 0;
        currentZone = -1;
        zoneStep = -1;
        pendingActor = -1;
        focusActor = null;
        zoneStarted = false;
        // In state 49 the spawn table keeps its old owner entries.
        if (gameState != 49) {
            for (int i = 0; i < actorTotal; i++) {
                actorOwner[i] = -1;
            }
        }
        resetScroll();
        shaking = false;
        cameraRect[0] = 0;
        cameraRect[1] = 0;
        cameraRect[2] = 0;
        cameraRect[3] = 0;
        System.gc();
    }

    /**
     * Advances one tick: updates every active actor, steps the zone script, spawns actor ids that
     * came into view, and counts the tick.
     */
    static void updateActors() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        // During a zone script, the key with bit 65536 skips to its end, and keys are then cleared
        // so that actors see no input.
        if (paused && zoneStarted) {
            if (isKeyPressed(65536)) {
                skipToZoneEnd();
            }
            resetCounters();
        }
        // The next shell is read before the update, since update may deactivate the current one.
        for (int shell = activeHead; shell >= 0; shell = renderCursor) {
            renderCursor = nextActor[shell];
            Actor actor = actorPool[shell];
            // Actors of the running zone are restarted each tick instead of updated; other actors
            // update normally.
            if (paused && actor.zoneIndex >= 0 && zoneStarted) {
                boolean inZone = false;
                for (int i = 0; i < zoneSizes[currentZone]; i++) {
                    if (zoneActorIds[currentZone][i] == actor.slotIndex) {
                        actor.restart();
                        inZone = true;
                    }
                }
                if (!inZone) {
                    actor.update();
                }
            } else {
                actor.update();
            }
        }
        // During the ending, zones and spawning stop here.
        if (gameState == 40) {
            return;
        }
        // A zone script runs one step per tick, and the zone ends once its step count is
        // reached.
        if (currentZone >= 0) {
            // zoneStep -1 means the zone was just chosen, so its actors are loaded on this tick.
            if (zoneStep < 0) {
                loadZoneActors();
            } else {
                phaseTicks += 3;
                zoneStep++;
                if (zoneStep >= zoneStepCounts[currentZone]) {
                    endZone();
                }
            }
        }
        // Spawns each unowned id that has flag 0x10 or a rectangle overlapping the camera, unless
        // flag 0x4 or 0x400 is set; the focused id ignores the camera and 0x4 but not 0x400.
        for (int i = 0; i < actorTotal; i++) {
            int flags = actorFlagsInt[i];
            short owner;
            if ((owner = actorOwner[i]) < 0 && (((flags & 0x10) != 0 || rectsOverlap(cameraRect, readRect(i, Actor.sharedRect)))
                    && (flags & 4) == 0 && (flags & 0x400) == 0
                    || focusedActorIndex == i && (flags & 0x400) == 0)) {
                // A locked id gets flag 0x400 so it is not tested again.
                if (Actor.isLocked(levelData[actorOffsets[i] + 2])) {
                    actorFlagsInt[i] |= 0x400;
                } else {
                    activateActor(i, false);
                }
            }
        }
        tickCounter++;
    }

    /**
     * Reads actor records from levelData: a 2-byte count, then per record a 2-byte length L, flags
     * at +4 and a spawn rectangle at +14 to +21. The next record starts at offset + 6 + L, and the
     * zone table follows the last record.
     */
    private static void loadLevelHeader() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // Big-endian count in the first two bytes.
        actorTotal = readBigEndian(levelData, 0, 2);
        actorOffsets = new int[actorTotal];
        int offset = 2;
        spawnRects = new short[actorTotal * 4];
        actorFlagsInt = new int[actorTotal];
        for (int i = 0; i < actorTotal; i++) {
            actorOffsets[i] = offset;
            // Only the low 16 bits of the 4-byte flags are kept, sign-extended by the short cast.
            actorFlagsInt[i] = (short) readBigEndian(levelData, offset + 4, 4);
            // Four big-endian shorts: left, top, right and bottom.
            spawnRects[i * 4] = (short) readBigEndian(levelData, offset + 14, 2);
            spawnRects[i * 4 + 1] = (short) readBigEndian(levelData, offset + 16, 2);
            spawnRects[i * 4 + 2] = (short) readBigEndian(levelData, offset + 18, 2);
            spawnRects[i * 4 + 3] = (short) readBigEndian(levelData, offset + 20, 2);
            // For example, a record at offset 2 with L = 30 puts the next one at 38.
            offset += 6 + readBigEndian(levelData, offset, 2);
        }
        // The zone table starts right after the last actor record.
        loadZones(offset);
    }

    /**
     * Loads tile sheet slot index when it is needed. With always set it loads whenever the slot is
     * empty; otherwise only when the slot's level mask includes currentLevel, and it then adds
     * inventory items. Slot 7, locked slots and slot 0 in the menu level are skipped.
     */
    static void loadGliTile(int index, boolean always) throws Exception {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        if (index == 7) {
            return;
        }
        if (Actor.isLocked(index)) {
            return;
        }
        if (inMenuLevel && index == 0) {
            return;
        }
        // Slots loaded through always do not touch the inventory.
        if (always) {
            if (gliTiles[index] == null) {
                gliTiles[index] = new TileSheet();
                gliTiles[index].loadResource(resourcePaths[index]);
                gliTiles[index].initCache(0, 0);
                gliTiles[index].release();
            }
        } else if ((Sprite.levelMasks[index] & 1L << currentLevel) != 0L && gliTiles[index] == null) {
            gliTiles[index] = new TileSheet();
            try {
                gliTiles[index].loadResource(resourcePaths[index]);
            } catch (Exception e) {
            }
            gliTiles[index].initCache(0, 0);
            switch (index) {
                case 7:
                    for (int i = 0; i < gliTiles[index].images.length; i++) {
                        int width = gliTiles[index].images[i].getWidth();
                        int height = gliTiles[index].images[i].getHeight();
                        int[] pixels = new int[width * height];
                        gliTiles[index].images[i].getRGB(pixels, 0, width, 0, 0, width, height);
                        gliTiles[index].images[i] = Actor.recolor(pixels, width, height, 82);
                    }
                    break;
                default:
                    break;
            }
            gliTiles[index].release();
            // Inventory templates other than 20, 22 and 27 get a row in load order, and only
            // outside the menu level.
            if (!inMenuLevel && Actor.isInventoryItem(index) && index != 20 && index != 22 && index != 27) {
                if (Actor.isBoss(index)) {
                    // A boss resets the list, so it ends up alone or first in the
                    // inventory.
                    itemCount = 0;
                }
                // Column 0 holds the template index; prepareInventory fills the rank later.
                inventory[itemCount][0] = (short) index;
                itemCount++;
            }
        }
    }

    /**
     * Advances level loading by one step per frame and returns loadStep, which the loading screen
     * shows as a percentage. Step 0 sets up flags and mapData, 1 resets the level, 2 loads the
     * map, 3 to 54 load sheets 0 to 51, later steps load images and level data, 99 sets up the
     * rings, and 100 starts the fade.
     */
    private static int stepLoader() {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return 0;
        }
        try {
            // The first step decides whether this level uses a pre-rendered backdrop and drops
            // menu-only resources.
            if (loadStep < 1) {
                usesBackdrop = false;
                if (currentLevel == rightCurrentLevel || currentLevel == downCurrentLevel) {
                    usesBackdrop = true;
                }
                Actor.tileMapFlag = false;
                inMenuLevel = false;
                clearMenuBg();
                menuImages[0] = null;
                infoTexts = null;
                // mapData is loaded from config matrix 47 with mapCount rows.
                Actor.mapData = Actor.loadMatrix(47, Actor.mapCount);
                // keyOrder is built once, from column 13 of mapData rows 25 to 28.
                if (Actor.keyOrder == null) {
                    Actor.keyOrder = new byte[4];
                    for (int i = 0; i < Actor.keyOrder.length; i++) {
                        Actor.keyOrder[i] = (byte) Actor.mapData[25 + i][13];
                    }
                }
                Actor.pendingLevel = -1;
                loadStep = 1;
            } else if (loadStep < 2) {
                resetLevel(true);
                loadStep = 2;
            } else if (loadStep < 3) {
                initTilesets();
                loadLevelTiles();
                if (usesBackdrop) {
                    createBackBuffer();
                    resetMapSize();
                }
                loadStep = 3;
            } else if (loadStep < 55) {
                int index;
                if ((index = loadStep - 3) != 38 && index != 41 && index != 48) {
                    loadGliTile(index, false);
                } else {
                    loadGliTile(index, true);
                }
                loadStep++;
            } else if (loadStep < 68) {
                loadStep++;
            } else if (loadStep == 68) {
                prepareInventory();
                loadStep = 69;
            } else if (loadStep == 69) {
                loadPauseImage();
                loadStep = 70;
            } else if (loadStep == 70) {
                loadStep = 71;
            } else if (loadStep == 71) {
                loadStep = 72;
            } else if (loadStep == 72) {
                loadGameOverImages();
                loadStep = 73;
            } else if (loadStep == 73) {
                // Jumps from 73 to 80, so the shown percentage skips ahead.
                loadStep = 80;
            } else if (loadStep == 80) {
                loadLevelData(currentLevel);
                loadStep = 90;
            } else if (loadStep == 90) {
                loadStep++;
            } else if (loadStep < 99) {
                loadStep++;
            } else if (loadStep == 99) {
                initRings();
                loadStep++;
            } else if (loadStep == 100) {
                transitionActive = true;
                slideSpeed = 15;
                slideOffset = 0;
            }
            System.gc();
        } catch (Exception e) {
            showError("CGame LoadLevel", e);
        }
        // The step number is also the percent shown.
        return loadStep;
    }

    /**
     * Loads the loading-bar, title and press-key images that are not already loaded; an
     * IOException stops the rest silently.
     */
    private static void loadTitleImages() {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return;
        }
        try {
            if (loadingImages == null) {
                loadingImages = new Image[3];
                for (int i = 0; i < loadingImages.length; i++) {
                    loadingImages[i] = Image.createImage(new StringBuffer().append("/loading_").append(i).append(".png")
                            .toString());
                }
            }
            if (titleImage == null) {
                titleImage = Image.createImage("/title.png");
            }
            if (anyKeyImage == null) {
                anyKeyImage = Image.createImage("/anykey.png");
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Loads the two logo images once; a failure is drawn on screen.
     */
    private static void loadLogoImages() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        try {
            if (logoImages == null) {
                logoImages = new Image[2];
                for (int i = 0; i < logoImages.length; i++) {
                    logoImages[i] = Image.createImage(new StringBuffer().append("/logo_").append(i).append(".png").toString());
                }
                return;
            }
            return;
        } catch (IOException e) {
            showError("CGame LoadingLogoRes", e);
            return;
        }
    }

    /**
     * Loads the menu images that are not already loaded, plus menu sheet 51, which it binds to
     * template 51.
     */
    private static void loadMenuImages() {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return;
        }
        try {
            if (menuBackground == null) {
                menuBackground = Image.createImage("/menu_bg.png");
            }
            if (mouseImage == null) {
                mouseImage = Image.createImage("/mouse.png");
            }
            if (arrowImage == null) {
                arrowImage = Image.createImage("/arrow.png");
            }
            if (arrowHeadImage == null) {
                arrowHeadImage = Image.createImage("/arrowhead.png");
            }
            if (settingsImage == null) {
                settingsImage = Image.createImage("/set.png");
            }
            if (boardImages == null) {
                boardImages = new Image[5];
                for (int i = 0; i < boardImages.length; i++) {
                    boardImages[i] = Image.createImage(new StringBuffer().append("/menu_board_").append(i).append(".png")
                            .toString());
                }
            }
            // Template 51 needs its sheet before drawMenuAnim draws it.
            loadGliTile(51, true);
            actorTemplates[51].tileSet = gliTiles[51];
            return;
        } catch (Exception e) {
            showError("CGame LoadMenuRes", e);
            return;
        }
    }

    /**
     * Reads pack /l<level> entry 0 into the two map layers. The entry skips a byte, then per layer
     * holds a 2-byte tile width, a 2-byte tile height, 2 skipped bytes, and width * height tile
     * bytes.
     */
    private static void loadLevelTiles() throws Exception {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // openLevelStream must run first, because readOffset reads the offset table it loads.
        DataInputStream inputStream = openLevelStream(new StringBuffer().append("/l").append(currentLevel).toString(), 0);
        int size;
        byte[] tileData = new byte[size = readOffset(0)];
        inputStream.readFully(tileData, 0, size);
        inputStream.close();
        System.gc();
        int offset = 0;
        // The first byte of the entry is skipped.
        offset++;
        tileLayers = new byte[2][];
        mapTileWidths = new int[2];
        mapTileHeights = new int[2];
        mapPixelWidths = new int[2];
        mapPixelHeights = new int[2];
        for (int layer = 0; layer < 2; layer++) {
            mapTileWidths[layer] = readShortAt(tileData, offset);
            offset += 2;
            mapTileHeights[layer] = readShortAt(tileData, offset);
            offset += 2;
            // Tiles are 24 px square; for example, 40 tiles wide gives 960 px.
            mapPixelWidths[layer] = mapTileWidths[layer] * 24;
            mapPixelHeights[layer] = mapTileHeights[layer] * 24;
            // Two bytes after the size are skipped.
            offset++;
            offset++;
            tileLayers[layer] = new byte[mapTileWidths[layer] * mapTileHeights[layer]];
            // Copies this layer's tiles and moves past them to the next layer.
            copyBytes(tileData, offset, tileLayers[layer]);
            offset += tileLayers[layer].length;
        }
        System.gc();
    }

    /**
     * Fills array with defaults, then overwrites it from record store recordName. Arrays longer
     * than 6 keep their last record in worldRank.
     */
    private static void loadScores(String recordName, String[] array) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // Default entries: a short array gets "AAA000" + (5 - i) + "00", so i = 0 gives AAA000500
        // and i = 4 gives AAA000100; a longer array gets XXXX000000.
        if (array.length < 6) {
            for (int i = 0; i < array.length; i++) {
                array[i] = new StringBuffer().append("AAA000").append(Integer.toString(5 - i)).append("00").toString();
            }
        } else {
            for (int i = 0; i < array.length; i++) {
                array[i] = "XXXX000000";
            }
        }
        try {
            // Record ids start at 1, so record i + 1 fills entry i; a new store has no records and
            // keeps the defaults.
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            for (int i = 0; i < recordStore.getNumRecords(); i++) {
                // For a list longer than 6, the last record is read into worldRank instead of the
                // list.
                if (array.length > 6 && i == recordStore.getNumRecords() - 1) {
                    byte[] recordBytes = recordStore.getRecord(recordStore.getNumRecords());
                    worldRank = "";
                    for (int j = 0; j < recordBytes.length; j++) {
                        worldRank = new StringBuffer().append(worldRank).append((char) recordBytes[j]).toString();
                    }
                } else {
                    // Each byte becomes one char, so stored text is read back byte for byte.
                    byte[] recordBytes = recordStore.getRecord(i + 1);
                    array[i] = "";
                    for (int j = 0; j < recordBytes.length; j++) {
                        array[i] = new StringBuffer().append(array[i]).append((char) recordBytes[j]).toString();
                    }
                }
            }
            recordStore.closeRecordStore();
            System.gc();
            return;
        } catch (Exception e) {
            showError("CGame LoadRecord", e);
            return;
        }
    }

    /**
     * Reads entry level of pack /c into levelData, sized from the offset table.
     */
    private static void loadLevelData(int level) throws Exception {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return;
        }
        // The stream is positioned at the start of the entry.
        DataInputStream inputStream = openLevelStream("/c", level);
        int size;
        levelData = new byte[size = readOffset(level)];
        inputStream.readFully(levelData, 0, size);
        inputStream.close();
        System.gc();
    }

    /**
     * Reads the UTF strings of /s into configStrings and parses the game constants from fixed
     * indices. Any failure ends the method silently and leaves later values unset.
     */
    private static void loadGameConfig() {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return;
        }
        try {
            DataInputStream inputStream;
            int count;
            // /s starts with a 2-byte count, followed by that many UTF strings.
            configStrings = new String[count = (inputStream = new DataInputStream("/s".getClass().getResourceAsStream("/s")))
                    .readUnsignedShort()];
            for (int i = 0; i < count; i++) {
                configStrings[i] = inputStream.readUTF();
            }
            inputStream.close();
            // Shifting left by 8 gives fixed-point values with 8 fraction bits; for example, 12
            // becomes 3072.
            Actor.scrollUnitX = Integer.parseInt(configStrings[6]) << 8;
            Actor.scrollUnitY = Integer.parseInt(configStrings[7]) << 8;
            Actor.viewHeight = Integer.parseInt(configStrings[8]) << 8;
            Actor.tileUnitX = Integer.parseInt(configStrings[9]) << 8;
            Actor.tileUnitY = Integer.parseInt(configStrings[10]) << 8;
            Actor.mapCount = Integer.parseInt(configStrings[46]);
            Actor.mapData = new short[Actor.mapCount][Actor.mapColumns];
            Actor.levelTable = Actor.loadMatrix(91, 1);
            // zoneRanges has one row more than levelCount, covering the menu level.
            levelCount = Integer.parseInt(configStrings[18]);
            Actor.zoneRanges = Actor.loadMatrix(19, levelCount + 1);
            int spriteCount;
            Actor.tileSpriteIds = new short[spriteCount = Integer.parseInt(configStrings[92])][3];
            Actor.tileSpriteIds = Actor.loadMatrix(93, spriteCount);
            // Stored level numbers start at 1, so 1 is subtracted.
            rightCurrentLevel = Integer.parseInt(configStrings[195]) - 1;
            downCurrentLevel = Integer.parseInt(configStrings[196]) - 1;
            parseLevelNames();
            Actor.boundX = Integer.parseInt(configStrings[11]) << 8;
            Actor.boundY = Integer.parseInt(configStrings[12]) << 8;
            Actor.rowTable = Actor.loadMatrix(14, Integer.parseInt(configStrings[13]));
            Actor.bonusLevel = Integer.parseInt(configStrings[197]) - 1;
            Actor.bonusTarget = Integer.parseInt(configStrings[198]);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the zone table at offset: a count byte, then per zone a 2-byte step count and an
     * actor-count byte. Per actor it holds a 2-byte id, a frame-count byte and 8 bytes per frame.
     */
    private static void loadZones(int offset) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // With no zones the zone arrays keep whatever values they had.
        zoneCount = readByteAt(levelData, offset);
        if (zoneCount == 0) {
            return;
        }
        offset++;
        zoneStepCounts = new short[zoneCount];
        zoneSizes = new byte[zoneCount];
        zoneActorIds = new short[zoneCount][];
        zoneKeyframes = new byte[zoneCount][][];
        for (int zone = 0; zone < zoneCount; zone++) {
            zoneStepCounts[zone] = readShortAt(levelData, offset);
            offset += 2;
            byte size = readByteAt(levelData, offset);
            offset++;
            zoneSizes[zone] = size;
            zoneActorIds[zone] = new short[size];
            zoneKeyframes[zone] = new byte[size][];
            for (int i = 0; i < size; i++) {
                zoneActorIds[zone][i] = readShortAt(levelData, offset);
                offset += 2;
                byte frames = readByteAt(levelData, offset);
                offset++;
                // For example, a frame count of 3 copies 24 bytes.
                zoneKeyframes[zone][i] = new byte[frames * 8];
                copyBytes(levelData, offset, zoneKeyframes[zone][i]);
                offset += zoneKeyframes[zone][i].length;
            }
        }
    }

    /**
     * Drops the map tile bytes.
     */
    private static void clearTileCache() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        tileLayers = null;
    }

    /**
     * Draws the map tiles visible from camera position x, y straight to the screen.
     */
    private static void renderAt(int x, int y) {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        mapDirty = false;
        int startX;
        // Eleven columns, inclusive, cover a 240-px view that starts mid-tile; for example, x 30
        // gives columns 1 to 11, spanning pixels 24 to 287.
        int endX = (startX = x / 24) + 10;
        int startY;
        // The row count rounds up: (visibleHeight + 23) / 24.
        int endY = (startY = y / 24) + (DisplayMetrics.visibleHeight + 24 - 1) / 24;
        renderTiles(startX, startY, endX, endY);
    }

    /**
     * Draws map cells from startX,startY to endX,endY inclusive, clamped to layer 0's size, at
     * camera-relative positions. Each layer's byte gives the tile index in its low 7 bits, with
     * 127 meaning empty.
     */
    private static void renderTiles(int startX, int startY, int endX, int endY) {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        // Negative start cells are clamped to 0 and ends to the last row or column.
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endX >= mapTileWidths[0]) {
            endX = mapTileWidths[0] - 1;
        }
        if (endY >= mapTileHeights[0]) {
            endY = mapTileHeights[0] - 1;
        }
        // Screen positions are cell positions minus the camera.
        int drawY = startY * 24 - cameraY;
        for (int row = startY; row <= endY; row++) {
            int drawX = startX * 24 - cameraX;
            for (int col = startX; col <= endX; col++) {
                for (int layer = 0; layer < layerCount; layer++) {
                    if (layer != 2) {
                        // Each layer is indexed with its own width, at the same row and column.
                        int cell = mapTileWidths[layer] * row + col;
                        int tile = tileLayers[layer][cell] & 0xff;
                        // high bit mirrors the tile
                        int transform = 0;
                        if ((tile & 0x80) != 0) {
                            transform = 2;
                        }
                        int tileIndex;
                        if ((tileIndex = tile & 0x7f) != 127) {
                            // Backdrop levels draw into the full-map buffer instead of the screen;
                            // resetMapSize puts the camera at 0 first, so cells land at their map
                            // positions.
                            if (usesBackdrop) {
                                bufferGraphics.setClip(drawX, drawY, 24, 24);
                                tilesets[layer].drawTile(bufferGraphics, tileIndex, drawX, drawY, transform);
                            } else {
                                screen.setClip(drawX, drawY, 24, 24);
                                tilesets[layer].drawTile(screen, tileIndex, drawX, drawY, transform);
                            }
                        }
                    }
                }
                drawX += 24;
            }
            drawY += 24;
        }
    }

    /**
     * Moves the menu cursor with the bits 2 (next) and 1 (previous), wrapping at both ends. While
     * the pause volume panel is open, bits 8 and 4 change the volume instead.
     */
    private void handleCursorInput(int itemCount) {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        // Volume panel: each change restarts the menu music at the new level.
        if (pauseMenuOpen) {
            if (isKeyPressed(8)) {
                soundEnabled = true;
                volumeLevel++;
                volumeLevel = volumeLevel > 4 ? 4 : volumeLevel;
                playMusic(0, -1);
            } else if (isKeyPressed(4)) {
                // Lowering from 0 turns sound off.
                if (volumeLevel > 0) {
                    volumeLevel--;
                } else {
                    volumeLevel = 0;
                    soundEnabled = false;
                }
                playMusic(0, -1);
            }
            return;
        }
        // For example, with 6 items, cursorIndex 5 plus a press on bit 2 wraps to 0.
        if (isKeyPressed(2)) {
            cursorIndex++;
            cursorIndex = cursorIndex >= itemCount ? 0 : cursorIndex;
            return;
        }
        if (isKeyPressed(1)) {
            cursorIndex--;
            cursorIndex = cursorIndex < 0 ? itemCount - 1 : cursorIndex;
        }
    }

    /**
     * Returns one string with '|' inserted wherever the text would exceed maxWidth in the small
     * font; existing '|' characters also end a line and are removed.
     */
    private static String[] wrapText(String text, int maxWidth) {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return null;
        }
        Font font = plainFont;
        String[] lines = new String[1];
        int start = 0;
        int length = 0;
        lines[0] = "";
        do {
            // Measures the characters already on the line, not counting the current one.
            int width = font.substringWidth(text, start, length);
            // A '|' forces a break through the oversized width 2000.
            if (text.charAt(start + length) == '|') {
                width = 2000;
            }
            // On a break, the current character starts the next line; a forced break also skips
            // the '|'.
            if (width > maxWidth) {
                start += length;
                length = 0;
                lines[0] = new StringBuffer().append(lines[0]).append('|').toString();
                if (width == 2000) {
                    start++;
                }
            } else {
                // Otherwise the character joins the line.
                lines[0] = new StringBuffer().append(lines[0]).append(text.charAt(start + length)).toString();
                length++;
            }
        } while (start + length < text.length());
        int count;
        // The result array holds the one joined string.
        for (count = 0; count < 1 && lines[count] != null; count++) {}
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Returns the oldest queued key state, or the live keyState when the queue is empty. A press
     * and release within one frame therefore still reach two successive frames.
     */
    private static int pollKey() {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return 0;
        }
        if (keyQueueTail == keyQueueHead) {
            return keyState;
        }
        int state = keyQueue[keyQueueHead];
        keyQueueHead = (keyQueueHead + 1) % 6;
        return state;
    }

    /**
     * Adds a key state at the tail; when the queue is full the state is dropped and false is
     * returned.
     */
    private static boolean queueKey(int state) {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return false;
        }
        // One slot stays empty so that a full queue can be told apart from an empty one.
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = state;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    /**
     * Random integer from min to max inclusive; for example, 3 to 5 takes a value mod 3, then adds
     * 3.
     */
    static int randomInRange(int min, int max) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return 0;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    private static byte readByteAt(byte[] bytes, int offset) {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return 0;
        }
        return bytes[offset];
    }

    /**
     * Fills all of dst from src starting at start, and returns dst.
     */
    private static byte[] copyBytes(byte[] src, int start, byte[] dst) {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return null;
        }
        System.arraycopy(src, start, dst, 0, dst.length);
        return dst;
    }

    /**
     * Big-endian unsigned read of up to 4 bytes; for example, 0x01 0x02 gives 258.
     */
    static int readBigEndian(byte[] data, int offset, int length) {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    /**
     * Big-endian signed short; for example, 0xFF 0xFE gives -2.
     */
    private static short readShortAt(byte[] bytes, int offset) {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return 0;
        }
        return (short) ((bytes[offset] << 8) + (bytes[offset + 1] & 0xff));
    }

    /**
     * Drops the logo images once the logos are done.
     */
    private static void releaseLogoImages() {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return;
        }
        logoImages = null;
        System.gc();
    }

    /**
     * Writes the current score into the local table as the name plus a zero-padded score, sorts it
     * into place, and saves all five records.
     */
    private static void saveHighScore() {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        // Pads the name with six zeros; the padding is then cut back so the score digits fill it.
        playerName = new StringBuffer().append(playerName).append("000000").toString();
        // Counts the score's digits; for example, 1234 stops after 10000, leaving 4 after the
        // decrement.
        int digits = 1;
        int power = 1;
        while (Actor.score / power > 0) {
            power *= 10;
            digits++;
        }
        digits--;
        // For example, name ABC with score 1234: ABC000000 loses 4 characters to ABC00, and adding
        // 1234 gives ABC001234.
        playerName = new StringBuffer().append(playerName.substring(0, playerName.length() - digits))
                .append(Integer.toString(Actor.score)).toString();
        // The new entry replaces the fifth, lowest score before sorting.
        scoreNames[4] = playerName;
        sortScores(scoreNames);
        try {
            RecordStore recordStore = RecordStore.openRecordStore("lscore", true);
            // Each record is added while the store has fewer records, and overwritten after that.
            for (int i = 0; i < 5; i++) {
                byte[] bytes = scoreNames[i].getBytes();
                if (recordStore.getNumRecords() < i + 1) {
                    recordStore.addRecord(bytes, 0, bytes.length);
                } else {
                    recordStore.setRecord(i + 1, bytes, 0, bytes.length);
                }
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            showError("CGame SaveRecord", e);
            return;
        }
    }

    /**
     * Saves the ten world score strings as records 1 to 10, and worldRank as record 11.
     */
    public static void saveWorldScores() {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("wscore", true);
            for (int i = 0; i < wscoreNames.length; i++) {
                byte[] bytes = wscoreNames[i].getBytes();
                if (recordStore.getNumRecords() < i + 1) {
                    recordStore.addRecord(bytes, 0, bytes.length);
                } else {
                    recordStore.setRecord(i + 1, bytes, 0, bytes.length);
                }
            }
            // One extra record after the score list holds worldRank, and loadScores reads it
            // back.
            if (recordStore.getNumRecords() < wscoreNames.length + 1) {
                recordStore.addRecord(worldRank.getBytes(), 0, worldRank.getBytes().length);
            } else {
                recordStore.setRecord(wscoreNames.length + 1, worldRank.getBytes(), 0, worldRank.getBytes().length);
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            showError("CGame SaveRecord", e);
            return;
        }
    }

    /**
     * Moves a {left, top, right, bottom} rectangle by dx and dy in place.
     */
    static void offsetRect(short[] rect, int dx, int dy) {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Jumps every zone actor to its last script frame, then ends the zone.
     */
    private static void skipToZoneEnd() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        for (int i = 0; i < zoneSizes[currentZone]; i++) {
            Actor actor = getActorById(zoneActorIds[currentZone][i]);
            byte[] frames = zoneKeyframes[currentZone][i];
            // jump to the last 8-byte frame of the zone script
            int last = (frames.length / 8 - 1) * 8;
            byte flags;
            // Flag bit 2 in the last frame removes the actor and marks its id 0x400 so that it
            // does not respawn.
            if (((flags = frames[last + 7]) & 4) != 0) {
                deactivateActor(actor.actorId);
                actorFlagsInt[actor.slotIndex] |= 0x400;
            } else {
                // Otherwise the last frame sets the animation frame, facing (bit 0), and position
                // in 8.8 fixed point from bytes 3 to 6.
                int frame = frames[last + 1] & 0xff;
                actor.facingRight = (flags & 1) == 1;
                actor.setFrame(frame);
                actor.posX = packShort(frames[last + 3], frames[last + 3 + 1]) << 8;
                actor.posY = packShort(frames[last + 5], frames[last + 5 + 1]) << 8;
            }
        }
        // The camera catches up to the new positions before the zone ends.
        updateCamera();
        endZone();
    }

    /**
     * Ends the running zone: clears the script state, removes and flags the pending actor,
     * unpauses, and on the bonus level jumps to the bonus target.
     */
    private static void endZone() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        currentZone = -1;
        zoneStep = -1;
        short shellId;
        // pendingActor is -1 after a reset, and then there is no actor to mark done.
        if (pendingActor >= 0 && (shellId = actorOwner[pendingActor]) >= 0) {
            actorFlagsInt[pendingActor] |= 0x40;
            deactivateActor(actorPool[shellId].actorId);
        }
        pendingActor = -1;
        focusActor = null;
        zoneStarted = false;
        paused = false;
        // Finishing a zone on the bonus level loads bonusTarget through the loading screen.
        if (Actor.bonusLevel == currentLevel) {
            currentLevel = Actor.bonusTarget;
            changeState(9);
            return;
        }
        focusedActorIndex = -1;
    }

    /**
     * Returns false on both paths, so activateActor never lets this test block a level id.
     */
    private static boolean shouldAutoAdvance() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return false;
        }
        return false;
    }

    /**
     * Returns the actor for an id; a level id with no shell is spawned with force, and a negative
     * id with no match gives null.
     */
    private static Actor getActorById(int actorId) {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return null;
        }
        int shellId;
        if ((shellId = findActorSlot(actorId)) < 0) {
            if (actorId >= 0) {
                return activateActor(actorId, true);
            }
            return null;
        }
        return actorPool[shellId];
    }

    /**
     * Drops all per-level state, empties the actor pool and clears the keys. With releaseResources
     * it also frees tile sheets, map and level data, and the inventory.
     */
    static void resetLevel(boolean releaseResources) {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return;
        }
        // -1 means no forced scroll until drawBackdrop picks an axis.
        scrollAxis = -1;
        actorFlagsInt = null;
        actorOwner = null;
        zoneStepCounts = null;
        zoneSizes = null;
        zoneActorIds = null;
        zoneKeyframes = null;
        currentZone = -1;
        zoneStep = -1;
        pendingActor = -1;
        zoneStarted = false;
        Actor.playerActor = null;
        Actor.lastActor = null;
        Actor.spawnList = null;
        Actor.tileMap = null;
        Actor.spawnSet = null;
        Actor.dataCache = null;
        resetCounters();
        resetActors();
        // Full release: map tiles, sheets and template bindings are dropped, and the inventory
        // restarts empty.
        if (releaseResources) {
            clearTileCache();
            if (tilesets != null) {
                for (int i = 0; i < tilesets.length; i++) {
                    tilesets[i] = null;
                }
                tilesets = null;
            }
            backBuffer = null;
            for (int i = 0; i < gliTiles.length; i++) {
                gliTiles[i] = null;
            }
            for (int i = 0; i < actorTemplates.length; i++) {
                actorTemplates[i].tileSet = null;
            }
            levelData = null;
            tileLayers = null;
            mapTileWidths = null;
            mapTileHeights = null;
            mapPixelWidths = null;
            mapPixelHeights = null;
            inventory = new short[5][3];
            itemCount = 0;
        }
        // Clears the lock, countdown and fade that can outlast a level.
        cameraLocked = false;
        Actor.showCountdown = false;
        Actor.fading = false;
        System.gc();
    }

    /**
     * Moves the camera toward the player, or the touch point, clamped to the map. It handles
     * forced scroll and shake, rebuilds cameraRect, and on forced-scroll levels keeps the player
     * inside the view.
     */
    private static void updateCamera() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // A frozen camera keeps its position and cameraRect.
        if (Actor.cameraFrozen) {
            return;
        }
        // Player positions are 8.8 fixed point; >> 8 gives pixels.
        int targetX = anchorX < 0 ? touchX : (Actor.playerActor.posX >> 8) + Actor.viewOffsetX;
        int targetY = anchorY < 0 ? touchY : (Actor.playerActor.posY >> 8) + Actor.viewOffsetY;
        // Centres the 240-px view; for example, a player at x 300 gives left edge 180.
        targetX -= 120;
        if (targetX <= 0) {
            targetX = 0;
        }
        // Clamped so that the view never passes the right edge of the map.
        if (targetX >= mapPixelWidths[0] - 240) {
            targetX = mapTileWidths[0] * 24 - 240;
        }
        int top;
        // Outside state 36 the view sits higher; for example, a 320-px view puts the target 179 px
        // below the top.
        if (gameState != 36) {
            top = targetY - (DisplayMetrics.visibleHeight + 38) / 2;
        } else {
            top = targetY - DisplayMetrics.visibleHeight / 2;
        }
        if (top <= 0) {
            top = 0;
        }
        // Clamped so that the view never passes the bottom edge.
        if (top >= mapPixelHeights[0] - DisplayMetrics.visibleHeight) {
            top = mapTileHeights[0] * 24 - DisplayMetrics.visibleHeight;
        }
        // The previous position is kept for the scroll direction and the forced-scroll hold.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        // On backdrop levels only the axis across the scroll follows the player; the scroll axis
        // itself moves below.
        if (usesBackdrop) {
            switch (scrollAxis) {
                case 0:
                    cameraY = top;
                    break;
                case 2:
                    cameraX = targetX;
                    break;
                default:
                    break;
            }
        } else {
            cameraX = targetX;
            cameraY = top;
        }
        // Horizontal camera motion builds up until it passes one scroll unit in pixels; for
        // example, threshold 16 and a move of 20 px right gives -20, so direction becomes 1 and -4
        // is kept.
        Actor.scrollAccum += prevCameraX - cameraX;
        int threshold = Actor.scrollUnitY >> 8;
        if (Actor.scrollAccum < -threshold) {
            Actor.scrollAccum += threshold;
            Actor.scrollDirection = 1;
        } else if (Actor.scrollAccum > threshold) {
            Actor.scrollAccum -= threshold;
            Actor.scrollDirection = 2;
        } else {
            Actor.scrollDirection = 0;
        }
        // Backdrop levels advance 3 px per frame along scrollAxis; other locked levels never let
        // the camera move back against it.
        if (cameraLocked) {
            if (usesBackdrop) {
                switch (scrollAxis) {
                    case 0:
                        cameraX += 3;
                        break;
                    case 1:
                        cameraY -= 3;
                        break;
                    case 2:
                        cameraY += 3;
                        break;
                    default:
                        break;
                }
            } else {
                switch (scrollAxis) {
                    case 0:
                        if (prevCameraX > cameraX) {
                            cameraX = prevCameraX;
                        }
                        break;
                    case 1:
                        if (prevCameraY < cameraY && prevCameraY != 0) {
                            cameraY = prevCameraY;
                        }
                        break;
                    case 2:
                        if (prevCameraY > cameraY) {
                            cameraY = prevCameraY;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // While shakeTicks lasts, the offset flips sign each frame; for example, step 4 gives -4,
        // +4, -4.
        if (shaking) {
            shaking = --shakeTicks >= 0;
            shakeStep = -shakeStep;
            cameraY += shakeStep;
        }
        // cameraRect uses the shaken position; updateActors spawns actors inside it.
        cameraRect[0] = (short) cameraX;
        cameraRect[1] = (short) cameraY;
        cameraRect[2] = (short) (cameraX + 240);
        cameraRect[3] = (short) (cameraY + DisplayMetrics.visibleHeight);
        // Forced scroll pushes the player back inside the view along the scroll axis.
        if (cameraLocked) {
            switch (scrollAxis) {
                case 0:
                    if (Actor.playerActor.posX >> 8 <= cameraX) {
                        Actor.playerActor.posX = cameraX << 8;
                        return;
                    }
                    if (Actor.playerActor.posX >> 8 >= cameraX + 240) {
                        Actor.playerActor.posX = cameraX + 240 << 8;
                        return;
                    }
                    break;
                case 1:
                    if (Actor.playerActor.posY >> 8 >= cameraY + 320) {
                        Actor.playerActor.posY = cameraY + 320 << 8;
                    }
                    break;
                case 2:
                    if (Actor.playerActor.posY >> 8 <= cameraY) {
                        Actor.playerActor.posY = cameraY << 8;
                        return;
                    }
                    if (Actor.playerActor.posY >> 8 >= cameraY + 320) {
                        Actor.playerActor.posY = cameraY + 320 << 8;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes the next key state and derives the held, new and double-tap masks for this frame.
     */
    private static void updateKeyState() {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return;
        }
        // Queued states come first, so a short tap still shows as pressed in one frame.
        int state = pollKey();
        // New presses are bits down now but not before; for example, 0b0100 before and 0b0110 now
        // give 0b0010.
        keysPressed = ~keysDown & state;
        keysDown = state;
        // Counts frames since the last single press; the double-tap test reads it.
        keyHoldTicks++;
        if (keysPressed != 0) {
            // a repeat of the same key within 4 ticks counts as a double tap
            if (keyRepeatCandidate != 0 && keyHoldTicks < 4 && keyRepeatCandidate == keysPressed) {
                keysDoubleTapped = keysPressed;
                keyRepeatCandidate = 0;
            } else {
                keyHoldTicks = 0;
                keysDoubleTapped = 0;
                keyRepeatCandidate = keysPressed;
            }
            return;
        }
        // A double tap lasts only the frame it happened in.
        if (keysDoubleTapped != 0) {
            keysDoubleTapped = 0;
        }
    }

    /**
     * Returns the x,y step of a ring at angle degrees and the given speed, scaled by 256. Angle 0
     * points right and 90 up, since screen y grows downward.
     */
    private static int[] computeRingOffset(int angle, int speed) {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return null;
        }
        // Angles are taken modulo 360; exact multiples of 90 skip the table.
        int degrees = angle % 360;
        int[] offset = new int[2];
        // Axis cases use speed << 8, for example 8 << 8 = 2048, the same scale as table products.
        if (degrees == 0) {
            offset[0] = speed << 8;
            offset[1] = 0;
        } else if (degrees == 90) {
            offset[0] = 0;
            offset[1] = -speed << 8;
        } else if (degrees == 180) {
            offset[0] = -speed << 8;
            offset[1] = 0;
        } else if (degrees == 270) {
            offset[0] = 0;
            offset[1] = speed << 8;
        } else if (degrees > 0 && degrees < 90) {
            offset[0] = sinTable[90 - degrees] * speed;
            offset[1] = -(sinTable[degrees] * speed);
        } else if (degrees > 90 && degrees < 180) {
            int reduced = 180 - degrees;
            offset[0] = -(sinTable[90 - reduced] * speed);
            offset[1] = -(sinTable[reduced] * speed);
        } else if (degrees > 180 && degrees < 270) {
            int reduced = degrees - 180;
            offset[0] = -(sinTable[90 - reduced] * speed);
            offset[1] = sinTable[reduced] * speed;
        } else if (degrees > 270 && degrees < 360) {
            int reduced = 360 - degrees;
            offset[0] = sinTable[90 - reduced] * speed;
            offset[1] = sinTable[reduced] * speed;
        }
        return offset;
    }

    /**
     * Creates the full-map buffer once, at the layer-0 pixel size, and refreshes bufferGraphics.
     */
    private static void createBackBuffer() {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        if (backBuffer == null) {
            bufferHeight = mapPixelHeights[0];
            bufferWidth = mapPixelWidths[0];
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
        }
        bufferGraphics = backBuffer.getGraphics();
    }

    /**
     * Loads an image, or shows the error and returns null.
     */
    private static Image loadImage(String path) {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return null;
        }
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            showError("CGame createImage", e);
        }
        return image;
    }

    /**
     * Draws the location and exception in red at the top of the screen and prints them to the
     * console.
     */
    private static void showError(String where, Exception exception) {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return;
        }
        screen.setColor(16711680);
        screen.drawString(where, 10, 10, 20);
        screen.drawString(exception.toString(), 0, 50, 20);
        System.out.println(new StringBuffer().append("Catch Exception in: ").append(where).toString());
        exception.printStackTrace();
    }

    /**
     * Draws value with a digit strip split into 10 equal columns, clipping each digit and shifting
     * the strip left by digit * width. align 0 starts at x, 1 ends at x, and 2 centres on x.
     */
    static void drawNumber(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        // Each column of the strip holds one digit from 0 to 9.
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String text = Integer.toString(value);
        // For example, 42 right-aligned at x 235 with 10-px digits and spacing 1 draws '2' at 225
        // and '4' at 214, leaving lastDigitX 213.
        if (align == 0) {
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x - digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (align == 1) {
            for (int i = text.length() - 1; i >= 0; i--) {
                int left = x - digitWidth;
                int digit = text.charAt(i) - 48;
                graphics.setClip(left, y, digitWidth, height);
                graphics.drawImage(image, left - digit * digitWidth, y, 0);
                x = left - spacing;
            }
        } else if (align == 2) {
            x -= text.length() * digitWidth / 2;
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x - digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        }
        // The next element of the HUD is placed after the number through lastDigitX.
        lastDigitX = x;
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Like drawNumber, but while animPhase is 0 each digit opens vertically by 3 pixels per call.
     * restartComboOpening restarts the effect.
     */
    private static void drawNumberAnimated(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // digitOpening is shared by all digits and grows 3 px for each digit drawn; for example,
        // 20-px digits finish after four digit draws, when it reaches 12.
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String text = Integer.toString(value);
        if (align == 0) {
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                // Phase 0 clips each digit to a band around its middle; phase 1 draws it whole.
                switch (animPhase) {
                    case 0:
                        digitOpening += 3;
                        graphics.setClip(x, y + (height / 2 - digitOpening), digitWidth, digitOpening * 2);
                        if (digitOpening >= height / 2) {
                            animPhase = 1;
                        }
                        break;
                    case 1:
                        graphics.setClip(x, y, digitWidth, height);
                        graphics.drawImage(image, x - digit * digitWidth, y, 0);
                        break;
                    default:
                        break;
                }
                // The draw happens in both phases; only the clip differs.
                graphics.drawImage(image, x - digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (align == 1) {
            for (int i = text.length() - 1; i >= 0; i--) {
                int left = x - digitWidth;
                int digit = text.charAt(i) - 48;
                switch (animPhase) {
                    case 0:
                        digitOpening += 3;
                        graphics.setClip(left, y + (height / 2 - digitOpening), digitWidth, digitOpening * 2);
                        if (digitOpening >= height / 2) {
                            animPhase = 1;
                        }
                        break;
                    case 1:
                        graphics.setClip(left, y, digitWidth, height);
                        graphics.drawImage(image, left - digit * digitWidth, y, 0);
                        break;
                    default:
                        break;
                }
                graphics.drawImage(image, left - digit * digitWidth, y, 0);
                x = left - spacing;
            }
        }
        lastDigitX = x;
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the level-select map: background, then every level node from menuLayout, marked as
     * locked or unlocked, and a blinking highlight on the node at levelSelectCursor.
     */
    private static void drawWorldMap() {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return;
        }
        // levelBase is the level number of the current row's first node.
        int levelBase = 0;
        screen.drawImage(backgroundImage, 0, 0, 20);
        for (int row = 0; row < menuLayout.length; row++) {
            int i = 0;
            while (i < menuLayout[row].length) {
                // Each new row adds the node count of the row before it.
                if (row > 0 && i == 0) {
                    levelBase += menuLayout[row - 1].length / 2;
                }
                int unlocked = 0;
                // Unlocked nodes use the images 2 slots later.
                if (levelBase + i / 2 <= maxUnlockedLevel) {
                    unlocked = 2;
                }
                // A row's first node uses image 1 or 3 and the others use 2 or 4.
                if (i / 2 == 0) {
                    screen.drawImage(menuImages[1 + unlocked], menuLayout[row][i++], menuLayout[row][i++], 3);
                    continue;
                }
                screen.drawImage(menuImages[2 + unlocked], menuLayout[row][i++], menuLayout[row][i++], 3);
            }
        }
        // total counts nodes up to and including the current row.
        int total = 0;
        for (int row = 0; row < menuLayout.length; row++) {
            total += menuLayout[row].length / 2;
            // The highlight blinks every 3 frames, except on the loading screen, where it stays
            // on.
            if (levelSelectCursor < total && (gameState == 9 || frameCount % 6 < 3)) {
                int index;
                // For example, rows of 4 and 3 nodes with cursor 5: row 1 ends at total 7, so
                // index (5 - 4) * 2 = 2 is the row's second node.
                if ((index = (levelSelectCursor - (total - menuLayout[row].length / 2)) * 2) == 0) {
                    screen.drawImage(menuImages[5], menuLayout[row][index], menuLayout[row][index + 1], 3);
                    return;
                }
                screen.drawImage(menuImages[6], menuLayout[row][index], menuLayout[row][index + 1], 3);
                return;
            }
        }
    }

    /**
     * Loading screen: level description, percentage, and a blinking prompt line once loading
     * reaches 100; a new key press then starts the ring transition.
     */
    private static void drawLoadingScreen() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        screen.setColor(18290);
        screen.fillRect(0, 0, 240, 320);
        screen.setColor(16777215);
        screen.setFont(plainFont);
        // Level descriptions start at configStrings[109].
        drawTextList(null, configStrings[109 + currentLevel], false, 16777215, screen);
        screen.drawImage(percentImage, 125, 295, 20);
        // The percent is right-aligned before the percent sign at x 125.
        drawDigitString(digitImage, 10, Integer.toString(loadStep), '0', 123, 295, 11, 1);
        // At 100 the bottom band is blanked every other 5 frames.
        if (loadStep >= 100) {
            if (frameCount % 10 < 5) {
                screen.setColor(18290);
                screen.fillRect(0, 290, 240, 20);
            }
            if (hasNewKeyPress()) {
                changeState(55);
            }
        }
    }

    /**
     * Draws the looping menu animations and, once the menu is ready, the cursor sprite at the
     * selected item.
     */
    private static void drawMenuAnim() {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        // The cursor uses the last frame row and is drawn mirrored.
        if (animDone && uiReady) {
            actorTemplates[51].drawSprite(0, menuAnimFrames[menuAnimFrames.length - 1][animFrame % menuAnimFrames[menuAnimFrames.length - 1].length],
                    menuPositions[cursorIndex][0], menuPositions[cursorIndex][1], true, false);
        }
        // Each section loops its own row; animFrame modulo the row length picks the frame.
        for (int i = 0; i < menuSectionCount; i++) {
            actorTemplates[51].drawSprite(0, menuAnimFrames[i][animFrame % menuAnimFrames[i].length], menuItemRanges[i][0],
                    menuItemRanges[i][1], false, false);
        }
        // animFrame returns to 0 after 100.
        animFrame++;
        if (animFrame > 100) {
            animFrame = 0;
        }
    }

    /**
     * Draws dialog message (1 to 7) on a panel. Messages 3 and 4 close themselves after 10 frames
     * and restart the menu music.
     */
    private void drawDialog(byte message) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // 0 means no dialog.
        if (message != 0) {
            drawPanel(43, 129, 154, 62);
            screen.setColor(16777215);
            screen.setFont(plainFont);
            screen.drawString(messages[message - 1], 120, 150, 17);
            // Other messages stay until the screen's own input clears dialogState.
            if (message == 3 || message == 4) {
                messageTimer++;
                if (messageTimer > 10) {
                    messageTimer = 0;
                    dialogState = 0;
                    stopMusic();
                    if (soundEnabled) {
                        playMusic(0, -1);
                    }
                }
            }
        }
    }

    /**
     * Draws soft-key labels at the bottom corners from the four-column button sheet.
     */
    private static void drawButtons(int leftButton, int rightButton) {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        // Button id 1 takes column 0, id 4 column 3.
        int buttonWidth = buttonSheet.getWidth() / 4;
        if (leftButton != btnNone) {
            // Anchor 36 is BOTTOM | LEFT, so the left label sits at x 5, bottom 315.
            screen.drawRegion(buttonSheet, (leftButton - 1) * buttonWidth, 0, buttonWidth, buttonSheet.getHeight(), 0, 5, 315, 36);
        }
        if (rightButton != btnNone) {
            // Anchor 40 is BOTTOM | RIGHT, so the right label ends at x 235.
            screen.drawRegion(buttonSheet, (rightButton - 1) * buttonWidth, 0, buttonWidth, buttonSheet.getHeight(), 0, 235, 315, 40);
        }
    }

    /**
     * Draws the ring transition: six black 160-degree arcs of a 640-px circle, each moved out from
     * the screen centre by fadeFrames velocity steps.
     */
    private static void drawRings() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        // Re-seeding each call makes the position start + fadeFrames * velocity, so counting
        // fadeFrames down closes the rings and counting up opens them.
        initRings();
        screen.setColor(0);
        screen.setClip(0, 0, 240, 320);
        // The position only depends on fadeFrames, since initRings resets it first.
        for (int i = 0; i < 6; i++) {
            for (int step = 0; step < fadeFrames; step++) {
                ringPositions[i][0] += ringVelocities[i][0];
                ringPositions[i][1] += ringVelocities[i][1];
            }
        }
        for (int i = 0; i < 6; i++) {
            // Each arc is centred on its ring position, with a 320-px radius.
            screen.fillArc((ringPositions[i][0] >> 8) - 320, (ringPositions[i][1] >> 8) - 320, 640, 640, ringAngles[i], 160);
        }
    }

    /**
     * Draws the pre-rendered backdrop wrapped at the camera position, with a second copy along the
     * scroll axis to fill the gap.
     */
    private static void drawBackdrop() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // Chooses the scroll axis from the level and turns on the camera lock.
        if (currentLevel == rightCurrentLevel) {
            scrollAxis = 0;
        } else if (currentLevel == downCurrentLevel) {
            scrollAxis = 2;
        }
        cameraLocked = true;
        // Modulo wraps the buffer; for example, width 480 and cameraX 500 give x -20, with copies
        // at -20 and 460.
        int x = -cameraX % backBuffer.getWidth();
        int y = -cameraY % backBuffer.getHeight();
        screen.drawImage(backBuffer, x, y, 0);
        // Right scroll needs the next copy to the right, and down scroll the next copy below.
        if (scrollAxis == 0) {
            screen.drawImage(backBuffer, x + backBuffer.getWidth(), y, 0);
            return;
        }
        if (scrollAxis == 2) {
            screen.drawImage(backBuffer, x, y + backBuffer.getHeight(), 0);
        }
    }

    /**
     * Pre-renders the whole map into the backdrop buffer, frees the map sheets, and sets the map
     * size huge along the scroll axis so that camera clamps never stop.
     */
    private static void resetMapSize() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        // renderTiles draws relative to the camera, which the last level may have left elsewhere.
        resetCamera();
        // Draws every cell, since the buffer covers the whole map.
        renderTiles(0, 0, mapTileWidths[0], mapTileHeights[0]);
        if (tilesets != null) {
            for (int i = 0; i < tilesets.length; i++) {
                tilesets[i] = null;
            }
            tilesets = null;
        }
        // the pre-rendered buffer is tiled, so the map is treated as endless along the scroll axis
        if (currentLevel == rightCurrentLevel) {
            // 2730 tiles * 24 px = 65520 px, near the top of a 16-bit range.
            mapPixelWidths[0] = 65520;
            mapTileWidths[0] = 2730;
            return;
        }
        if (currentLevel == downCurrentLevel) {
            mapPixelHeights[0] = 65520;
            mapTileHeights[0] = 2730;
        }
    }

    /**
     * Draws a framed panel from the board images: tiled edges, a tiled centre, four rotated
     * corners, and optionally a header strip with arrows and a scroll bar.
     */
    private static void drawPanel(int x, int y, int w, int h) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        screen.setClip(x, y, w, h);
        // Left and right edges are tiled from image 1 between the corners.
        for (int i = 0; i * boardImages[1].getHeight() < h - 2 * boardImages[0].getHeight(); i++) {
            screen.drawImage(boardImages[1], x + 4, y + boardImages[0].getHeight() + i * boardImages[1].getHeight(), 20);
            screen.drawImage(boardImages[1], x + w - 4, y + boardImages[0].getHeight() + i * boardImages[1].getHeight(), 24);
        }
        // Top and bottom edges reuse image 1 with transform 5 (90-degree rotation), stepping by
        // its height.
        for (int i = 0; i * boardImages[1].getHeight() < w - 2 * boardImages[0].getWidth(); i++) {
            screen.drawRegion(boardImages[1], 0, 0, boardImages[1].getWidth(), boardImages[1].getHeight(), 5,
                    x + boardImages[0].getWidth() + i * boardImages[1].getHeight(), y + 4, 20);
            screen.drawRegion(boardImages[1], 0, 0, boardImages[1].getWidth(), boardImages[1].getHeight(), 5,
                    x + boardImages[0].getWidth() + i * boardImages[1].getHeight(), y + h - 4, 36);
        }
        // The centre fills the inside with a 7-px inset.
        screen.setClip(x + 7, y + 7, w - 14, h - 14);
        for (int i = 0; i * boardImages[2].getWidth() < w - 14; i++) {
            for (int j = 0; j * boardImages[2].getHeight() < h - 14; j++) {
                screen.drawImage(boardImages[2], i * boardImages[2].getWidth() + x + 7, j * boardImages[2].getHeight() + y + 7, 20);
            }
        }
        resetClip();
        // Corners are plain, mirrored, rotated 180, and mirror-rotated 180.
        screen.drawImage(boardImages[0], x, y, 20);
        screen.drawRegion(boardImages[0], 0, 0, boardImages[0].getWidth(), boardImages[0].getHeight(), 2, x + w, y, 24);
        screen.drawRegion(boardImages[0], 0, 0, boardImages[0].getWidth(), boardImages[0].getHeight(), 3, x + w, y + h, 40);
        screen.drawRegion(boardImages[0], 0, 0, boardImages[0].getWidth(), boardImages[0].getHeight(), 1, x, y + h, 36);
        // Only panels taller than 120 px get a header; menuHighlight picks one of five strips of
        // image 4.
        if (menuHighlight != -1 && h > 120) {
            screen.drawImage(boardImages[3], 120, y + 5, 10);
            screen.drawRegion(boardImages[3], 0, 0, boardImages[3].getWidth(), boardImages[3].getHeight(), 2, 120, y + 5, 6);
            screen.drawRegion(boardImages[4], 0, menuHighlight * boardImages[4].getHeight() / 5, boardImages[4].getWidth(),
                    boardImages[4].getHeight() / 5, 0, 120, y + 5, 3);
            // Score headers 0 and 1 get blinking side arrows when the number feature is on and the
            // screen is not the state-58 table.
            if (menuHighlight <= 1 && gameState != 58 && hasNumberInput) {
                screen.drawImage(arrowHeadImage, 150 + arrowPhase, y + 5, 6);
                screen.drawRegion(arrowHeadImage, 0, 0, arrowHeadImage.getWidth(), arrowHeadImage.getHeight(), 2, 90 - arrowPhase, y + 5, 10);
                if (menuHighlight == 0) {
                    screen.setColor(7027275);
                    screen.fillRect(198, 160, 4, 94);
                    screen.setColor(10053222);
                    // The thumb sits in the top or bottom half of the 94-px track; scrollRow 0 or
                    // 5 gives offset 0 or 47.
                    screen.fillRect(198, 160 + scrollRow / 5 * 47, 4, 47);
                }
                arrowPhase++;
                if (arrowPhase > 1) {
                    arrowPhase = 0;
                }
            }
        }
    }

    /**
     * Draws text lines inside the menu rectangle, wrapping text when lines is null. Lines
     * containing '=' or '-' are centred at x 120. Scrollable mode shows lines from textY with
     * arrows; otherwise the block bounces slowly when it is taller than the panel.
     */
    private static void drawTextList(String[] lines, String text, boolean scrollable, int color, Graphics graphics) {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return;
        }
        screen.setClip(menuX, menuY, menuWidth, menuHeight);
        // Small system font with 3 px between lines.
        textFont = Font.getFont(0, 0, 8);
        graphics.setFont(textFont);
        lineSpacing = textFont.getHeight() + 3;
        graphics.setColor(color);
        String[] shown = lines;
        // Wrapping depends on menuWidth, so callers set the rectangle first.
        if (lines == null) {
            shown = splitText(text, menuWidth);
        }
        lineCount = shown.length;
        // Index of the top visible line; for example, menuY 120 and textY 75 with 15-px lines give
        // 3.
        int top = (menuY - textY) / lineSpacing;
        if (scrollable) {
            // One line more than fits is drawn, clipped at the panel edge.
            for (int i = 0; i <= menuHeight / lineSpacing && top + i < shown.length; i++) {
                if (top + i >= 0) {
                    // Anchor 20 is TOP | LEFT and 17 is TOP | HCENTER.
                    if (shown[top + i].indexOf("=") == -1 && shown[top + i].indexOf("-") == -1) {
                        graphics.drawString(shown[top + i], menuX, menuY + i * lineSpacing, 20);
                    } else {
                        graphics.drawString(shown[top + i], 120, menuY + i * lineSpacing, 17);
                    }
                }
            }
            resetClip();
            // The up arrow shows while lines are hidden above, and the down arrow while lines
            // remain below.
            if (top > 0) {
                graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 1, 120, menuY - 1, 33);
            }
            if (top < lineCount - menuHeight / lineSpacing) {
                graphics.drawImage(arrowImage, 120, menuY + menuHeight + 3, 17);
            }
        } else {
            // Every line is drawn at textScrollY; the clip hides those outside the panel.
            for (int i = 0; i < shown.length; i++) {
                if (shown[i].indexOf("=") == -1 && shown[i].indexOf("-") == -1) {
                    graphics.drawString(shown[top + i], menuX, textScrollY + i * lineSpacing, 20);
                } else {
                    graphics.drawString(shown[top + i], 120, textScrollY + i * lineSpacing, 17);
                }
            }
            // Tall text pauses 15 frames at each end, then scrolls one pixel per frame.
            if (lineCount * lineSpacing > menuHeight) {
                scrollTimer++;
                if (scrollTimer > 15) {
                    if (scrollDown) {
                        if (textScrollY < menuY - shown.length * lineSpacing + menuHeight) {
                            scrollDown = false;
                            scrollTimer = 0;
                        } else {
                            textScrollY--;
                        }
                    } else if (textScrollY > menuY) {
                        scrollDown = true;
                        scrollTimer = 0;
                    } else {
                        textScrollY++;
                    }
                }
            }
        }
        resetClip();
    }

    /**
     * Draws text using a strip of glyphCount equal columns, where each character's column is its
     * offset from firstChar; for example, "57" with '0' uses columns 5 and 7. align 0 starts at x;
     * otherwise the run ends near x.
     */
    private static void drawDigitString(Image image, int glyphCount, String text, char firstChar, int x, int y, int spacing, int align) {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        // Glyph width is the strip width divided by glyphCount.
        int glyphWidth = image.getWidth() / glyphCount;
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - firstChar;
            int drawX;
            // Right alignment moves back by the glyph width per character but steps forward by
            // spacing.
            if (align == 0) {
                drawX = x + spacing * i;
            } else {
                drawX = x - glyphWidth * text.length() + spacing * i;
            }
            screen.drawRegion(image, glyph * glyphWidth, 0, glyphWidth, image.getHeight(), 0, drawX, y, 20);
        }
    }

    /**
     * Shows config text textIndex in a help panel and counts its frames in tipTimer; callers close
     * it after 20 frames or a key press.
     */
    private static void drawTip(int textIndex) {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return;
        }
        drawPanel(43, 100, 154, 120);
        menuWidth = 130;
        menuHeight = 110;
        menuX = 55;
        menuY = 120;
        textY = menuY;
        drawTextList(null, configStrings[textIndex], true, 16777215, screen);
        tipTimer++;
    }

    /**
     * Adds one to the count of every inventory row holding itemId.
     */
    static void addInventory(int itemId) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        for (int i = 0; i < itemCount; i++) {
            if (inventory[i][0] == itemId) {
                inventory[i][2]++;
            }
        }
    }

    /**
     * Size of pack entry index, taken from the cumulative end offsets; for example, ends 100 and
     * 250 give entry 1 a size of 150.
     */
    private static int readOffset(int index) {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return 0;
        }
        int start = 0;
        if (index > 0) {
            start = readBigEndian(resourceTable, (index - 1) * 4, 4);
        }
        return readBigEndian(resourceTable, index * 4, 4) - start;
    }

    /**
     * When the canvas is hidden, gameplay moves to the pause menu, keys are cleared so none stays
     * held, and the music stops.
     */
    protected final void hideNotify() {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return;
        }
        if (gameState == 10) {
            changeState(11);
        }
        resetCounters();
        stopMusic();
    }

    /**
     * Restarts the combo digit opening from a closed band.
     */
    static void restartComboOpening() {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return;
        }
        digitOpening = 0;
        animPhase = 0;
    }

    /**
     * Puts all six rings at the screen centre (30720 >> 8 = 120, 40960 >> 8 = 160) and aims them
     * every 60 degrees, rotated by the frame count.
     */
    private static void initRings() {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return;
        }
        ringPositions = new int[6][2];
        for (int i = 0; i < 6; i++) {
            ringPositions[i][0] = 30720;
            ringPositions[i][1] = 40960;
        }
        // The pattern turns 10 degrees per frame.
        angleBase = frameTick * 10 % 360;
        for (int i = 0; i < 6; i++) {
            // Ring i points at 60 * (i + 1) minus the rotation.
            int angle = (60 * (i + 1) - angleBase + 360) % 360;
            ringVelocities[i] = computeRingOffset(angle, ringRadius);
            // Each arc starts 80 degrees before its direction, so the 160-degree arc is centred on
            // it; for example, direction 60 gives a start of 340.
            int startAngle = 60 * (i + 1) - angleBase + 360;
            ringAngles[i] = (startAngle - 80) % 360;
        }
    }

    /**
     * Sets the progress bar width and the x of each interior zone marker for the current level.
     */
    static void computeBarSizes() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        barMaxWidth = actorTemplates[48].getFrameWidth(3) - 4;
        barMarkerX = new short[Actor.zoneRanges[currentLevel].length - 2];
        for (int i = 1; i < Actor.zoneRanges[currentLevel].length - 1; i++) {
            // Markers are centred on the boundary: x 28 plus the scaled boundary, minus half the
            // marker width.
            barMarkerX[i - 1] = (short) (28 + Actor.zoneRanges[currentLevel][i] * barMaxWidth / Actor.scaleDivisor
                    - actorTemplates[48].getFrameWidth(15) / 2);
        }
    }

    /**
     * Key down: text entry screens take the raw key code, and otherwise the key's bit joins
     * keyState and the new state is queued.
     */
    protected final void keyPressed(int keyCode) {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return;
        }
        // During text entry, key bits are not updated at all.
        if (textEntryMode) {
            handleKeyText(keyCode);
            return;
        }
        int mask = keyCodeToMask(keyCode);
        keyState |= mask;
        queueKey(keyState);
    }

    /**
     * Key up clears the key's bit and queues the new state.
     */
    protected final void keyReleased(int keyCode) {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return;
        }
        keyState &= ~keyCodeToMask(keyCode);
        queueKey(keyState);
    }

    /**
     * Edits a text field from a raw key code. State 53 edits the three-letter name, and other
     * states edit the phone number.
     */
    private static void handleKeyText(int keyCode) {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return;
        }
        cursorBlink = 0;
        // Name entry: the character under nameCursor is replaced after the switch, while entry
        // stays on.
        if (gameState == 53) {
            String prefix = playerName.substring(0, nameCursor);
            String suffix = playerName.substring(nameCursor + 1);
            char c = playerName.charAt(nameCursor);
            switch (keyCode) {
                case -22:
                case -21:
                case -7:
                case -6:
                case -5:
                case 21:
                case 22:
                    // Both soft keys save the score; the -7/-22/22 group saves it under AAA. The
                    // table then opens in state 58.
                    if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
                        playerName = "AAA";
                    }
                    saveHighScore();
                    textEntryMode = false;
                    menuHighlight = 1;
                    changeState(58);
                    break;
                case -4:
                    nameCursor++;
                    nameCursor = nameCursor < playerName.length() ? nameCursor : 0;
                    break;
                case -3:
                    nameCursor--;
                    nameCursor = nameCursor >= 0 ? nameCursor : playerName.length() - 1;
                    break;
                case -2:
                    // Letters cycle from 'A' to '[', the 27th glyph of the word strip, wrapping
                    // both ways.
                    if ((c = (char) (playerName.charAt(nameCursor) - 1)) < 'A') {
                        c = '[';
                    }
                    break;
                case -1:
                    // Going up past '[' wraps to 'A'.
                    if ((c = (char) (playerName.charAt(nameCursor) + 1)) > '[') {
                        c = 'A';
                    }
                    break;
                default:
                    break;
            }
            // After a save, textEntryMode is off, so the name is not rewritten.
            if (textEntryMode) {
                playerName = new StringBuffer().append(prefix).append(c).append(suffix).toString();
            }
            return;
        }
        // Phone entry: left and right are taken around the current cursor before any move.
        String left = typedText.substring(0, nameCursor);
        String right = typedText.substring(nameCursor + 1);
        char c = typedText.charAt(nameCursor);
        // Keys are ignored while a dialog shows.
        if (dialogState == 0) {
            switch (keyCode) {
                case -22:
                case -7:
                case 22:
                    textEntryMode = false;
                    transitionCounter = 0;
                    changeState(7);
                    break;
                case -21:
                case -6:
                case -5:
                case 21:
                    {
                        // A number shorter than 11 characters after trimming shows message 4.
                        if (typedText.trim().length() < 11) {
                            dialogState = 4;
                            break;
                        }
                        // An unchanged number returns to the menu without uploading.
                        if (typedText.equals(mobileNumber)) {
                            textEntryMode = false;
                            transitionCounter = 0;
                            changeState(7);
                            break;
                        }
                        // Otherwise the upload starts in the background with message 1 showing.
                        RankingUploader uploader = new RankingUploader(31);
                        RankingUploader.mode = 4;
                        dialogState = 1;
                        uploader.start();
                        break;
                    }
                // Cursor moves stop at the ends instead of wrapping.
                case -4:
                    nameCursor++;
                    nameCursor = nameCursor < typedText.length() ? nameCursor : typedText.length() - 1;
                    break;
                case -3:
                    nameCursor--;
                    nameCursor = nameCursor >= 0 ? nameCursor : 0;
                    break;
                // This key leaves the field and puts the cursor back on the volume row.
                case -1:
                    cursorIndex = 0;
                    textEntryMode = false;
                    break;
                // A digit key first moves the cursor right through a nested call, which rewrites
                // the text unchanged; the digit then replaces the character at the old position.
                case 48:
                    handleKeyText(-4);
                    c = '0';
                    break;
                case 49:
                    handleKeyText(-4);
                    c = '1';
                    break;
                case 50:
                    handleKeyText(-4);
                    c = '2';
                    break;
                case 51:
                    handleKeyText(-4);
                    c = '3';
                    break;
                case 52:
                    handleKeyText(-4);
                    c = '4';
                    break;
                case 53:
                    handleKeyText(-4);
                    c = '5';
                    break;
                case 54:
                    handleKeyText(-4);
                    c = '6';
                    break;
                case 55:
                    handleKeyText(-4);
                    c = '7';
                    break;
                case 56:
                    handleKeyText(-4);
                    c = '8';
                    break;
                case 57:
                    handleKeyText(-4);
                    c = '9';
                    break;
                default:
                    break;
            }
        }
        // Writes c back at the cursor position that was current when the method was entered.
        typedText = new StringBuffer().append(left).append(c).append(right).toString();
    }

    /**
     * Reads 90 pairs of shorts from /cfValue: the first of each pair into sinTable and the second
     * into configShorts.
     */
    private void loadSinTable() {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return;
        }
        DataInputStream inputStream = null;
        try {
            // The pairs are interleaved, so both tables fill in one pass.
            inputStream = new DataInputStream(getClass().getResourceAsStream("/cfValue"));
            for (int i = 0; i < 90; i++) {
                sinTable[i] = inputStream.readShort();
                configShorts[i] = inputStream.readShort();
            }
            return;
        } catch (IOException e) {
            return;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Loads the failure screen, name entry and cursor images that are missing; when no board
     * images exist yet, only the first three are loaded.
     */
    private static void loadGameOverImages() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        try {
            if (failImage == null) {
                failImage = Image.createImage("/fail.png");
            }
            if (wordImage == null) {
                wordImage = Image.createImage("/word.png");
            }
            if (cursorImage == null) {
                cursorImage = Image.createImage("/cursor.png");
            }
            // This path makes a three-image board set, while other loaders make five.
            if (boardImages == null) {
                boardImages = new Image[3];
                for (int i = 0; i < boardImages.length; i++) {
                    boardImages[i] = Image.createImage(new StringBuffer().append("/menu_board_").append(i).append(".png")
                            .toString());
                }
                return;
            }
            return;
        } catch (Exception e) {
            showError("CGame loadGameOverTextRes", e);
            return;
        }
    }

    /**
     * Loads the three score table strips once.
     */
    private static void loadHighScoreImages() {
        if (sealKey2 != SplashCanvas.codeTable[2]) {
            return;
        }
        try {
            if (highScoreImages == null) {
                highScoreImages = new Image[3];
                for (int i = 0; i < highScoreImages.length; i++) {
                    highScoreImages[i] = Image.createImage(new StringBuffer().append("/hs_").append(i).append(".png").toString());
                }
                return;
            }
            return;
        } catch (Exception e) {
            showError("CGame loadHightScoreRes", e);
            return;
        }
    }

    /**
     * Loads the level-select map images 1 to 6 and the node layout; index 0 stays empty.
     */
    private static void loadMenuAssets() {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        // The map background is skipped while the menu reloads in state 47.
        if (backgroundImage == null && gameState != 47) {
            backgroundImage = loadImage("/lc_0.png");
        }
        if (menuImages == null) {
            menuImages = new Image[7];
            for (int i = 1; i < menuImages.length; i++) {
                menuImages[i] = loadImage(new StringBuffer().append("/lc_").append(i).append(".png").toString());
            }
        }
        // The layout comes from config matrix 138, with 5 rows.
        if (menuLayout == null) {
            menuLayout = Actor.loadMatrix(138, 5);
        }
    }

    /**
     * Reads the unlocked level and the record score, both stored as decimal text in records 1 and
     * 2 of the level store; with no records both stay 0.
     */
    private static void loadSavedLevel() {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("level", true);
            maxUnlockedLevel = 0;
            Actor.recordScore = 0;
            // Both records are written together by saveLevelRecord.
            if (recordStore.getNumRecords() > 0) {
                byte[] unlockBytes = recordStore.getRecord(1);
                byte[] scoreBytes = recordStore.getRecord(2);
                short power = 1;
                // Digits are summed from the right; for example, "12" gives 2 * 1 + 1 * 10 = 12.
                for (int i = unlockBytes.length - 1; i >= 0; i--) {
                    maxUnlockedLevel += (unlockBytes[i] - 48) * power;   // subtract '0' ASCII offset
                    power *= 10;
                }
                short scorePower = 1;
                for (int i = scoreBytes.length - 1; i >= 0; i--) {
                    Actor.recordScore += (scoreBytes[i] - 48) * scorePower;
                    scorePower *= 10;
                }
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            showError("CGame loadLevelData", e);
            return;
        }
    }

    /**
     * Loads the percent sign and digit strip used by the loading screen.
     */
    private static void loadLoadingImages() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        try {
            if (bannerImage == null) {
                percentImage = Image.createImage("/percent.png");
            }
            if (digitImage == null) {
                digitImage = Image.createImage("/i_num.png");
            }
            return;
        } catch (Exception e) {
            showError("CGame loadLoadingLevelRes", e);
            return;
        }
    }

    /**
     * Loads the pause menu image once.
     */
    private static void loadPauseImage() {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return;
        }
        if (pauseMenuImage == null) {
            pauseMenuImage = loadImage("/pause_menu.png");
        }
    }

    /**
     * Reads the first-run time from the playtime store, or writes it on the first run. After long
     * enough it reveals one more menu section.
     */
    private static void checkPlayTime() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        try {
            RecordStore recordStore;
            // An existing record holds the first-run time in seconds as decimal text.
            if ((recordStore = RecordStore.openRecordStore("playtime", true)).getNumRecords() != 0) {
                byte[] record = recordStore.getRecord(1);
                String text = "";
                for (int i = 0; i < record.length; i++) {
                    text = new StringBuffer().append(text).append((char) record[i]).toString();
                }
                long firstRun = Long.parseLong(text);
                // after twelve hours since the first run, show the last menu section too
                if (System.currentTimeMillis() / 1000L - firstRun > 43200L) {
                    menuSectionCount = (byte) (menuAnimFrames.length - 1);
                }
            } else {
                byte[] runAtBytes = Long.toString(System.currentTimeMillis()).getBytes();
                // dropping the last three digits stores the time in seconds
                recordStore.addRecord(runAtBytes, 0, runAtBytes.length - 3);
            }
            recordStore.closeRecordStore();
            System.gc();
            return;
        } catch (Exception e) {
            showError("CGame.loadPlayTime", e);
            return;
        }
    }

    /**
     * Loads the menu backdrop level, one step per frame, while state 47 draws the loading bar.
     * Step 0 prepares, 1 frees the last level, 2 to 53 load sheets 0 to 51, 54 loads menu images,
     * 80 loads the level, 90 wraps the info texts, and 100 leaves.
     */
    private void updateLoading() {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return;
        }
        try {
            if (loadStep == 0) {
                // The menu scene is stored as level index levelCount, after the playable ones.
                currentLevel = levelCount;
                Actor.mapData = Actor.loadMatrix(76, 15);
                inMenuLevel = true;
                pauseMenuImage = null;
                transitionCounter = 255;
                loadStep++;
            } else if (loadStep == 1) {
                resetLevel(true);
                clearGameOverImages();
                loadStep++;
            } else if (loadStep < 54) {
                loadGliTile(loadStep - 2, false);
                loadStep++;
            } else if (loadStep < 55) {
                loadMenuImages();
                loadHighScoreImages();
                if (digitImage == null) {
                    digitImage = Image.createImage("/i_num.png");
                }
                loadStep = 55;
            } else if (loadStep < 80) {
                loadStep++;
            } else if (loadStep == 80) {
                loadMenuAssets();
                loadLevelData(currentLevel);
                loadLevelHeader();
                // actorOwner must exist before resetLevelState clears it.
                actorOwner = new short[actorTotal];
                resetLevelState();
                updateActors();
                loadStep++;
            } else if (loadStep < 90) {
                loadStep++;
            } else if (loadStep == 90) {
                // Info texts are wrapped once to the 130-px panel width.
                if (infoTexts == null) {
                    infoTexts = new String[2][];
                    infoTexts[0] = splitText(configStrings[103], 130);
                    infoTexts[1] = splitText(configStrings[104], 130);
                }
                loadStep++;
            } else if (loadStep < 100) {
                loadStep++;
            } else if (loadStep >= 100) {
                // Done: goes to the title screen after the sound prompt, otherwise to the main
                // menu with music.
                if (pendingMenuLoad) {
                    changeState(1);
                    pendingMenuLoad = false;
                } else {
                    if (soundEnabled) {
                        playMusic(0, -1);
                    }
                    changeState(7);
                }
            }
            return;
        } catch (Exception e) {
            showError("CGame loadRes", e);
            return;
        }
    }

    /**
     * Turns the two-digit sheet codes in configStrings[143...] into sheet paths, two per level,
     * then frees those strings.
     */
    private static void parseLevelNames() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        levelTileNames = new String[levelCount * 2];
        for (int i = 0; i < levelCount * 2; i++) {
            int code;
            // Tens digit 1 gives /b3_2 for unit 1 and /b3_1 otherwise; tens 2 gives /b5_<unit>;
            // any other code such as 43 gives /b4_3.
            if ((code = Integer.parseInt(configStrings[143 + i])) / 10 == 1) {
                if (code % 10 == 1) {
                    levelTileNames[i] = "/b3_2";
                } else {
                    levelTileNames[i] = "/b3_1";
                }
            } else if (code / 10 == 2) {
                levelTileNames[i] = new StringBuffer().append("/b5_").append(code % 10).toString();
            } else {
                levelTileNames[i] = new StringBuffer().append("/b").append(code / 10).append("_").append(code % 10)
                        .toString();
            }
            // The source strings are no longer needed once converted.
            configStrings[143 + i] = null;
        }
    }

    /**
     * Reads the stored user id (record 1) into RankingUploader.userId and the phone number (record
     * 2) into mobileNumber and typedText.
     */
    private static void loadUserInfo() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        try {
            RecordStore recordStore;
            // Each byte becomes one char of the id.
            if ((recordStore = RecordStore.openRecordStore("userinfor", true)).getNumRecords() >= 1) {
                RankingUploader.responseBytes = recordStore.getRecord(1);
                RankingUploader.userId = "";
                for (int i = 0; i < RankingUploader.responseBytes.length; i++) {
                    RankingUploader.userId = new StringBuffer().append(RankingUploader.userId)
                            .append((char) RankingUploader.responseBytes[i]).toString();
                }
            }
            // The phone number exists only when a second record was saved.
            if (recordStore.getNumRecords() > 1) {
                byte[] record = recordStore.getRecord(2);
                mobileNumber = "";
                for (int i = 0; i < record.length; i++) {
                    mobileNumber = new StringBuffer().append(mobileNumber).append((char) record[i]).toString();
                }
                typedText = mobileNumber;
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            showError("CGame loadWebInfor", e);
            return;
        }
    }

    /**
     * Draws black bars that close from the top and bottom, then open back to the edges of image,
     * which is drawn at the centre. transitionActive is cleared when they finish.
     */
    private static void drawFadeBars(Graphics graphics, Image image) {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return;
        }
        int imageHeight = 0;
        if (image != null) {
            imageHeight = image.getHeight();
        }
        resetClip();
        graphics.setColor(0);
        // While opening, the image is drawn; with no image, a height of 108 is used for the stop
        // point.
        if (slideSpeed < 0) {
            if (image != null) {
                graphics.drawImage(image, 120, 160, 3);
            } else {
                imageHeight = 108;
            }
        }
        // Bars grow 15 px per frame from 0 until they pass 160, then shrink.
        graphics.fillRect(0, 0, 240, slideOffset);
        graphics.fillRect(0, 320 - slideOffset, 240, slideOffset);
        // For example, 11 steps reach 165, and the speed flips to -15.
        slideOffset += slideSpeed;
        if (slideOffset >= 160) {
            slideSpeed *= -1;
        }
        // The shift applies to 320 - imageHeight; for example, 108 gives 106, so shrinking from
        // 165 stops at 105.
        if (slideSpeed < 0 && slideOffset <= 320 - imageHeight >> 1) {
            transitionActive = false;
        }
    }

    /**
     * Opens pack path, reads its entry count and 4-byte end-offset table into resourceTable, and
     * skips to the start of entry index.
     */
    private static DataInputStream openLevelStream(String path, int index) throws Exception {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return null;
        }
        DataInputStream inputStream;
        // The pack header is a 2-byte count, followed by the offset table.
        resourceCount = (inputStream = new DataInputStream(path.getClass().getResourceAsStream(path))).readUnsignedShort();
        resourceTable = new byte[resourceCount * 4];
        inputStream.readFully(resourceTable, 0, resourceCount * 4);
        int skipOffset = 0;
        // Entry 0 starts right after the table; entry n starts where entry n-1 ends.
        if (index > 0) {
            skipOffset = readBigEndian(resourceTable, (index - 1) * 4, 4);
        }
        inputStream.skip(skipOffset);
        return inputStream;
    }

    /**
     * One frame: reads keys, then draws and advances the current state. Afterwards it releases the
     * two soft-key bits that were just pressed.
     */
    protected final void paint(Graphics graphics) {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        try {
            // The first Graphics object is kept for the static helpers.
            if (screen == null) {
                screen = graphics;
            }
            // Key masks for this frame are fixed before any state reads them.
            updateKeyState();
            switch (gameState) {
                // Second logo: shown for 25 frames or until a key, then the sound prompt.
                case 0:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(logoImages[1], (240 - logoImages[1].getWidth()) / 2, (320 - logoImages[1].getHeight()) / 2, 20);
                    // A key press skips the rest of the logo time.
                    if (frameCount <= 24 && !hasNewKeyPress()) {
                        break;
                    }
                    frameCount = 0;
                    changeState(2);
                    break;
                // Title screen over the menu backdrop: the press-key prompt blinks, and any new
                // key opens the main menu with music.
                case 1:
                    graphics.drawImage(menuBackground, 0, 0, 20);
                    paintGame(graphics);
                    updateActors();
                    graphics.drawImage(titleImage, (240 - titleImage.getWidth()) / 2 - 3, 5, 20);
                    if (frameCount % 10 > 2) {
                        graphics.drawImage(anyKeyImage, 240 - anyKeyImage.getWidth() >> 1,
                                296 + (loadingImages[1].getHeight() - anyKeyImage.getHeight()) / 2, 20);
                    }
                    if (hasNewKeyPress()) {
                        changeState(7);
                        stopMusic();
                        if (soundEnabled) {
                            playMusic(0, -1);
                        }
                    }
                    break;
                // Sound prompt: key bit 131072 starts without sound, and 65536 starts with sound
                // at volume 2; both then load the menu.
                case 2:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    drawDialog((byte) 6);
                    drawButtons(btnAccept, btnCancel);
                    if (isKeyPressed(131072)) {
                        soundEnabled = false;
                        volumeLevel = 0;
                        changeState(47);
                        break;
                    }
                    if (isKeyPressed(65536)) {
                        soundEnabled = true;
                        volumeLevel = 2;
                        changeState(47);
                    }
                    break;
                // Exit confirmation over the main menu or over the game, depending on where it was
                // opened.
                case 4:
                    resetClip();
                    // From the main menu the animation restarts from frame 0.
                    if (previousState == 7) {
                        graphics.drawImage(menuBackground, 0, 0, 20);
                        graphics.drawImage(titleImage, 117, 5, 17);
                        animFrame = 0;
                        drawMenuAnim();
                    } else {
                        paintGame(graphics);
                        drawHud();
                    }
                    drawDialog((byte) 5);
                    drawButtons(btnAccept, btnBack);
                    // 65536 or 1048576 exits; 131072 returns to the state that opened the dialog.
                    if (!isKeyPressed(65536) && !isKeyPressed(1048576)) {
                        if (isKeyPressed(131072)) {
                            if (soundEnabled) {
                                playMusic(0, -1);
                            }
                            changeState(previousState);
                        }
                        break;
                    }
                    exitApp();
                    break;
                // Return-to-menu confirmation from the pause menu: accept reloads the menu, and
                // back returns to the pause menu.
                case 5:
                    resetClip();
                    paintGame(graphics);
                    drawHud();
                    drawDialog((byte) 7);
                    drawButtons(btnAccept, btnBack);
                    if (!isKeyPressed(65536) && !isKeyPressed(1048576)) {
                        if (isKeyPressed(131072)) {
                            if (soundEnabled) {
                                playMusic(0, -1);
                            }
                            changeState(11);
                        }
                        break;
                    }
                    changeState(47);
                    break;
                // Info screens 6 and 22: fade out the menu animation, fade in a text panel, then
                // scroll it by three quarters of a page.
                case 6:
                case 22:
                    graphics.drawImage(menuBackground, 0, 0, 20);
                    paintGame(graphics);
                    updateActors();
                    graphics.drawImage(titleImage, 117, 5, 17);
                    // Fade-out phase: the menu keeps drawing until the counter reaches 0.
                    if (!uiReady) {
                        transitionCounter -= 40;
                        if (transitionCounter < 0) {
                            transitionCounter = 0;
                            uiReady = true;
                        }
                        if (uiReady) {
                            break;
                        }
                        drawMenuAnim();
                        drawButtons(btnAccept, btnNone);
                    } else {
                        // The board images are reloaded on the last frames of the fade-in.
                        if (!animDone && transitionCounter > 215) {
                            actorTemplates[51].tileSet = gliTiles[51];
                            for (int i = 0; i < boardImages.length; i++) {
                                boardImages[i] = Image.createImage(new StringBuffer().append("/menu_board_").append(i)
                                        .append(".png").toString());
                            }
                            drawPanel(30, 100, 180, 200);
                            drawButtons(btnNone, btnBack);
                        }
                        // When the fade completes, text scrolling starts from the panel bottom.
                        if (!animDone) {
                            transitionCounter += 40;
                            if (transitionCounter > 255) {
                                transitionCounter = 255;
                                textScroll = 0;
                                textY = menuY + menuHeight;
                                animDone = true;
                                break;
                            }
                            drawPanel(30, 100, 180, 200);
                            drawButtons(btnNone, btnBack);
                        } else {
                            drawPanel(30, 100, 180, 200);
                            drawTextList(infoTexts[savedFocus - 3], null, true, 65280, graphics);
                            drawButtons(btnNone, btnBack);
                        }
                    }
                    // textY moves one line per frame toward menuY - textScroll * lineSpacing,
                    // without passing it.
                    if (textY < menuY - textScroll * lineSpacing) {
                        textY += lineSpacing;
                        if (textY > menuY - textScroll * lineSpacing) {
                            textY = menuY - textScroll * lineSpacing;
                        }
                    } else if (textY > menuY - textScroll * lineSpacing) {
                        textY -= lineSpacing;
                        if (textY < menuY - textScroll * lineSpacing) {
                            textY = menuY - textScroll * lineSpacing;
                        }
                    }
                    // Input waits for both fades to finish.
                    if (uiReady && animDone) {
                        if (isKeyPressed(131072)) {
                            transitionCounter = 0;
                            changeState(7);
                            break;
                        }
                        // A page step is three quarters of the visible lines; for example, 160 /
                        // 15 = 10 lines gives 7.
                        if (isKeyPressed(2) && textScroll < lineCount - menuHeight / lineSpacing) {
                            textScroll += menuHeight / lineSpacing * 3 / 4;
                            break;
                        }
                        if (isKeyPressed(1) && textScroll > 0) {
                            textScroll -= menuHeight / lineSpacing * 3 / 4;
                        }
                    }
                    break;
                // Main menu, with different transitions depending on the screen it came from.
                case 7:
                    // A press of the next key in keySequence advances keySequenceStep, and it
                    // resets after 4.
                    if (isKeyPressed(keySequence[keySequenceStep]) && keySequenceStep++ >= 3) {
                        keySequenceStep = 0;
                    }
                    // Returning from the exit dialog needs no transition.
                    if (previousState == 4) {
                        uiReady = true;
                        animDone = true;
                    }
                    // Fade-out from the title (1) or the menu loader (47) runs until the counter
                    // reaches 0.
                    if (!uiReady) {
                        switch (previousState) {
                            case 1:
                            case 47:
                                {
                                    graphics.drawImage(menuBackground, 0, 0, 20);
                                    paintGame(graphics);
                                    updateActors();
                                    graphics.drawImage(titleImage, 117, 5, 17);
                                    transitionCounter -= 40;
                                    if (transitionCounter < 0) {
                                        transitionCounter = 0;
                                        uiReady = true;
                                        break;
                                    }
                                    graphics.drawImage(overlayImage, 0, 0, 20);
                                    // From the loader, the full loading strip stays visible during
                                    // the fade.
                                    if (previousState == 47) {
                                        graphics.setClip(26, 296, 188, loadingImages[1].getHeight());
                                        for (int i = 0; i < 188 / loadingImages[1].getWidth() + 2; i++) {
                                            graphics.drawImage(loadingImages[1], 26 + i * loadingImages[1].getWidth(), 296, 20);
                                        }
                                        resetClip();
                                        graphics.drawImage(loadingImages[0], 240 - loadingImages[0].getWidth() >> 1, 288, 20);
                                        break;
                                    }
                                    graphics.drawImage(anyKeyImage, 240 - anyKeyImage.getWidth() >> 1,
                                            296 + (loadingImages[1].getHeight() - anyKeyImage.getHeight()) / 2, 20);
                                    break;
                                }
                            // Coming back from a sub-screen: that screen keeps drawing while the
                            // counter rises, then the cursor is restored.
                            case 6:
                            case 8:
                            case 22:
                            case 31:
                            case 41:
                                {
                                    if (previousState != 6 && previousState != 22) {
                                        if (previousState == 8) {
                                            drawWorldMap();
                                            drawButtons(btnAccept, btnBack);
                                        }
                                    } else {
                                        graphics.drawImage(menuBackground, 0, 0, 20);
                                        paintGame(graphics);
                                        updateActors();
                                        graphics.drawImage(titleImage, 117, 5, 17);
                                        drawPanel(30, 100, 180, 200);
                                        drawTextList(infoTexts[savedFocus - 3], null, true, 65280, graphics);
                                        drawButtons(btnNone, btnBack);
                                    }
                                    if (!uiReady && transitionCounter > 215) {
                                        graphics.drawImage(menuBackground, 0, 0, 20);
                                        paintGame(graphics);
                                        updateActors();
                                        graphics.drawImage(titleImage, 117, 5, 17);
                                    }
                                    // At 255 the cursor comes back from menuHighlight: -1 gives 0,
                                    // 0 gives 1, and any other value is used as is.
                                    transitionCounter += 40;
                                    if (transitionCounter > 255) {
                                        transitionCounter = 0;
                                        uiReady = true;
                                        if (menuHighlight == -1) {
                                            cursorIndex = 0;
                                            break;
                                        }
                                        if (menuHighlight == 0) {
                                            cursorIndex = 1;
                                            break;
                                        }
                                        cursorIndex = menuHighlight;
                                        break;
                                    }
                                    if (previousState != 8) {
                                        graphics.setClip(30, 90, 180, 210);
                                    }
                                    graphics.drawImage(menuBackground, 0, 0, 20);
                                    resetClip();
                                    if (previousState == 8) {
                                        graphics.drawImage(titleImage, 117, 5, 17);
                                        break;
                                    }
                                    graphics.drawImage(titleImage, 117, 5, 17);
                                    break;
                                }
                            default:
                                break;
                        }
                    } else {
                        // Once the menu is ready, the title loading images are freed.
                        clearTitleImages();
                        graphics.drawImage(menuBackground, 0, 0, 20);
                        paintGame(graphics);
                        updateActors();
                        graphics.drawImage(titleImage, 117, 5, 17);
                        if (!animDone && transitionCounter > 215) {
                            actorTemplates[51].tileSet = gliTiles[51];
                            drawMenuAnim();
                            drawButtons(btnAccept, btnNone);
                        }
                        if (!animDone) {
                            transitionCounter += 40;
                            if (transitionCounter > 255) {
                                transitionCounter = 255;
                                animDone = true;
                            }
                            if (animDone) {
                                break;
                            }
                        }
                        drawMenuAnim();
                        drawButtons(btnAccept, btnNone);
                    }
                    // Menu input runs only when the fades are done, with menuSectionCount items.
                    if (uiReady && animDone) {
                        handleCursorInput(menuSectionCount);
                        handleMenuSelect(cursorIndex);
                    }
                    break;
                // Level select: bits 1 and 2 move between 0 and maxUnlockedLevel, select keys
                // start the level with 5 lives, and back returns.
                case 8:
                    drawWorldMap();
                    drawButtons(btnAccept, btnBack);
                    // Coming from the main menu, the menu art fades out over the map.
                    if (!uiReady && previousState == 7) {
                        transitionCounter -= 40;
                        if (transitionCounter < 0) {
                            transitionCounter = 0;
                            uiReady = true;
                        }
                        graphics.drawImage(menuBackground, 0, 0, 20);
                        graphics.drawImage(titleImage, 117, 5, 17);
                        if (uiReady) {
                            break;
                        }
                        drawMenuAnim();
                    }
                    // Bit 1 moves to the next level and bit 2 to the previous one.
                    if (isKeyPressed(1) && levelSelectCursor < maxUnlockedLevel) {
                        levelSelectCursor++;
                        break;
                    }
                    if (isKeyPressed(2) && levelSelectCursor > 0) {
                        levelSelectCursor--;
                        break;
                    }
                    // Bits 65536, 512 and 1048576 all start the level.
                    if (!isKeyPressed(65536) && !isKeyPressed(512) && !isKeyPressed(1048576)) {
                        if (isKeyPressed(131072)) {
                            if (previousState == 7) {
                                changeState(7);
                                break;
                            }
                            changeState(47);
                        }
                        break;
                    }
                    // The chosen level loads through the loading screen.
                    stopMusic();
                    currentLevel = levelSelectCursor;
                    Actor.lives = 5;
                    changeState(9);
                    break;
                // Loading: the screen draws the current step, then the loader advances one step.
                case 9:
                    {
                        drawLoadingScreen();
                        stepLoader();
                        break;
                    }
                // Gameplay: bit 131072 opens the pause menu unless a zone script is paused; each
                // frame updates actors and the camera, then draws.
                case 10:
                    // Pausing also switches to the menu music.
                    if (isKeyPressed(131072) && !paused) {
                        stopMusic();
                        changeState(11);
                        playMusic(0, -1);
                    }
                    updateActors();
                    updateCamera();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    paintGame(graphics);
                    drawHud();
                    if (!paused) {
                        graphics.drawImage(mouseImage, 238, 318, 40);
                    }
                    break;
                // Pause menu: four items, or the volume panel when it is open.
                case 11:
                    {
                        paintGame(graphics);
                        drawHud();
                        // The pause image holds four stacked item labels.
                        int rowHeight = pauseMenuImage.getHeight() / 4;
                        drawPanel(30, 60, 180, 200);
                        // Two pointer images, one mirrored, bracket the selected item and wobble
                        // by cursorOffset.
                        if (!pauseMenuOpen) {
                            // Items zigzag: odd items sit 20 px right of even ones, 30 px apart.
                            graphics.drawImage(mouseImage, 110 + 20 * (cursorIndex % 2) + 32 + 10 + cursorOffset,
                                    100 + 30 * cursorIndex + 2, 20);
                            graphics.drawRegion(mouseImage, 0, 0, mouseImage.getWidth(), mouseImage.getHeight(), 2,
                                    110 + 20 * (cursorIndex % 2) - 32 - mouseImage.getWidth() - 10 - cursorOffset,
                                    100 + 30 * cursorIndex + 2, 20);
                            if (frameTick % 4 < 2) {
                                cursorOffset++;
                                if (cursorOffset >= 2) {
                                    cursorOffset = 0;
                                }
                            }
                            // Each label is a quarter-height slice drawn centred at its item
                            // position.
                            for (int i = 0; i < 4; i++) {
                                screen.drawRegion(pauseMenuImage, 0, i * rowHeight, 64, rowHeight, 0, 110 + 20 * (i % 2),
                                        100 + 30 * i, 17);
                            }
                            resetClip();
                            drawButtons(btnAccept, btnBack);
                        } else {
                            graphics.drawRegion(settingsImage, 0, 0, settingsImage.getWidth(), 15, 0, 45, 130, 20);
                            for (int i = 0; i < 5; i++) {
                                if (i <= volumeLevel) {
                                    graphics.drawImage(menuImages[4], 71 + i * 25, 170, 3);
                                } else {
                                    graphics.drawImage(menuImages[2], 71 + i * 25, 170, 3);
                                }
                            }
                            drawButtons(btnNone, btnBack);
                        }
                        resetClip();
                        // Four cursor positions, from menuCount's length.
                        handleCursorInput(menuCount.length);
                        handleMenuSelect(cursorIndex);
                        break;
                    }
                // Message pages over the game: the first confirm press only arms paging; each
                // later press shows the next page, and after the last, play resumes with music.
                case 16:
                    paintGame(graphics);
                    // 1180160 is 1048576 | 131072 | 512.
                    if (isKeyPressed(1180160)) {
                        if (!gameOverPending && !gameOverDone) {
                            gameOverPending = true;
                            break;
                        }
                        // Leaving through the last page sets gameOverDone, so later visits page at
                        // once.
                        messagePage++;
                        if (messagePage > wrappedLines.length - 1) {
                            messagePage--;
                            gameOverDone = true;
                            changeState(10);
                            Actor.hudVisible = false;
                            gameOverPending = false;
                            if (soundEnabled) {
                                playMusic(1, -1);
                            }
                        }
                    }
                    break;
                // Settings (31) and score tables (41) share the fade logic, then draw their own
                // panel.
                case 31:
                case 41:
                    {
                        String[] names = null;
                        graphics.drawImage(menuBackground, 0, 0, 20);
                        paintGame(graphics);
                        updateActors();
                        graphics.drawImage(titleImage, 117, 5, 17);
                        // Fade-out of the menu animation.
                        if (!uiReady) {
                            transitionCounter -= 40;
                            if (transitionCounter < 0) {
                                transitionCounter = 0;
                                uiReady = true;
                            }
                            if (uiReady) {
                                break;
                            }
                            drawMenuAnim();
                            drawButtons(btnAccept, btnNone);
                        } else {
                            if (!animDone && transitionCounter > 215) {
                                actorTemplates[51].tileSet = gliTiles[51];
                                for (int i = 0; i < boardImages.length; i++) {
                                    boardImages[i] = Image.createImage(new StringBuffer().append("/menu_board_").append(i)
                                            .append(".png").toString());
                                }
                                drawPanel(30, 100, 180, 200);
                                drawButtons(btnNone, btnBack);
                            }
                            if (animDone) {
                                // Settings: a volume row, plus a phone-number row when the number
                                // feature is on; cursorIndex 1 is the number row.
                                if (gameState == 31) {
                                    if (hasNumberInput) {
                                        drawPanel(30, 100, 180, 200);
                                        drawButtons(btnAccept, btnBack);
                                        graphics.setColor(0);
                                        graphics.drawRect(51, 156, 138, 24);
                                        graphics.drawRect(51, 226, 138, 24);
                                        graphics.setColor(4210752);
                                        graphics.fillRect(52, 157, 137, 23);
                                        graphics.fillRect(52, 227, 137, 23);
                                        graphics.setColor(16777215);
                                        graphics.drawRect(50, 155 + cursorIndex * 70, 140, 26);
                                        graphics.drawRect(51, 156 + cursorIndex * 70, 138, 24);
                                        graphics.setColor(10053222);
                                        graphics.fillRect(52, 157 + cursorIndex * 70, 137, 23);
                                    } else {
                                        drawPanel(30, 100, 180, 200);
                                        drawButtons(btnNone, btnBack);
                                        graphics.setColor(16777215);
                                        graphics.drawRect(50, 195, 140, 26);
                                        graphics.drawRect(51, 196, 138, 24);
                                        graphics.setColor(10053222);
                                        graphics.fillRect(52, 197, 137, 23);
                                    }
                                    // The edit cursor stays within the trimmed text.
                                    if (nameCursor > typedText.trim().length()) {
                                        nameCursor = typedText.trim().length();
                                    }
                                    // The blinking cursor box is 11 px per character, matching the
                                    // digit spacing below.
                                    if (cursorIndex == 1 && frameCount % 4 < 2) {
                                        graphics.setColor(14086786);
                                        graphics.fillRect(59 + nameCursor * 11, 234, 11, 10);
                                    }
                                    // Without the number row, the volume row moves down 40 px.
                                    int shift = 0;
                                    if (!hasNumberInput) {
                                        shift = 40;
                                    }
                                    graphics.drawRegion(settingsImage, 0, 0, settingsImage.getWidth(), 15, 0, 45, 130 + shift, 20);
                                    for (int i = 0; i < 5; i++) {
                                        if (i <= volumeLevel) {
                                            graphics.drawImage(menuImages[4], 71 + i * 25, 168 + shift, 3);
                                        } else {
                                            graphics.drawImage(menuImages[2], 71 + i * 25, 168 + shift, 3);
                                        }
                                    }
                                    if (hasNumberInput) {
                                        graphics.drawRegion(settingsImage, 0, 15, settingsImage.getWidth(), 15, 0, 45, 200, 20);
                                        drawDigitString(highScoreImages[1], 10, typedText.trim(), '0', 60, 235, 11, 0);
                                    }
                                    // The first visit to the number row shows a help panel once.
                                    if (showTipB && cursorIndex == 1) {
                                        drawTip(136);
                                        if (tipTimer > 20 || hasNewKeyPress()) {
                                            showTipB = false;
                                            tipTimer = 0;
                                            break;
                                        }
                                    }
                                } else {
                                    drawPanel(30, 100, 180, 200);
                                    // Score tables: the local table has 3-letter names and 25-px
                                    // rows, and the world table has 4-character names and 20-px
                                    // rows.
                                    graphics.drawRegion(highScoreImages[0], 0, 0, highScoreImages[0].getWidth(), highScoreImages[0].getHeight() / 4, 0, 30, 130, 20);
                                    int nameLength;
                                    int rowSpacing;
                                    // menuHighlight picks the panel header strip for each table.
                                    if (showLocalScores) {
                                        menuHighlight = 1;
                                        names = scoreNames;
                                        nameLength = 3;
                                        rowSpacing = 25;
                                        graphics.drawRegion(highScoreImages[0], 0, highScoreImages[0].getHeight() / 4, highScoreImages[0].getWidth(),
                                                highScoreImages[0].getHeight() / 4, 0, 85, 130, 20);
                                        graphics.drawRegion(highScoreImages[0], 0, highScoreImages[0].getHeight() / 4 * 2, highScoreImages[0].getWidth(),
                                                highScoreImages[0].getHeight() / 4, 0, 140, 130, 20);
                                    } else {
                                        menuHighlight = 0;
                                        names = wscoreNames;
                                        nameLength = 4;
                                        rowSpacing = 20;
                                        graphics.drawRegion(highScoreImages[0], 0, highScoreImages[0].getHeight() / 4, highScoreImages[0].getWidth(),
                                                highScoreImages[0].getHeight() / 4, 0, 75, 130, 20);
                                        graphics.drawRegion(highScoreImages[0], 0, highScoreImages[0].getHeight() / 4 * 3, highScoreImages[0].getWidth(),
                                                highScoreImages[0].getHeight() / 4, 0, 135, 130, 20);
                                    }
                                    if (hasNumberInput) {
                                        drawButtons(btnSubmit, btnBack);
                                    } else {
                                        drawButtons(btnNone, btnBack);
                                    }
                                    // Five rows from scrollRow: rank, score with leading zeros
                                    // dropped (AAA000500 shows 500), then name.
                                    graphics.setClip(45, 160, 190, 125);
                                    for (int row = scrollRow; row < scrollRow + 5; row++) {
                                        drawDigitString(digitImage, 10, Integer.toString(row + 1), '0', 65, 160 + (row - scrollRow) * rowSpacing, 11, 1);
                                        // The score text after the name is parsed, which removes
                                        // the zero padding.
                                        String score = Integer.toString(Integer.parseInt(names[row].substring(nameLength)));
                                        drawDigitString(highScoreImages[1], 10, score, '0', 135, 160 + (row - scrollRow) * rowSpacing, 10, 1);
                                        String name;
                                        // Placeholder world names (XXXX) are not drawn.
                                        if (!(name = names[row].substring(0, nameLength)).equals("XXXX")) {
                                            if (showLocalScores) {
                                                drawDigitString(highScoreImages[2], 27, name, 'A', 153, 160 + (row - scrollRow) * rowSpacing, 10, 0);
                                            } else {
                                                drawDigitString(highScoreImages[1], 10, name, '0', 150, 160 + (row - scrollRow) * rowSpacing, 11, 0);
                                            }
                                        }
                                    }
                                    // Below the world table: the player's rank, best local score,
                                    // and the last four digits of the stored number when one is
                                    // set.
                                    if (!showLocalScores) {
                                        graphics.setColor(10053222);
                                        graphics.fillRect(37, 165 + 5 * rowSpacing, 163, 20);
                                        drawDigitString(digitImage, 10, worldRank, '0', 45, 170 + 5 * rowSpacing, 10, 0);
                                        String score = Integer.toString(Integer.parseInt(scoreNames[0].substring(3)));
                                        drawDigitString(highScoreImages[1], 10, score, '0', 135, 170 + 5 * rowSpacing, 10, 1);
                                        // A number that still starts with a space counts as unset.
                                        if (!mobileNumber.startsWith(" ")) {
                                            drawDigitString(highScoreImages[1], 10, mobileNumber.substring(mobileNumber.length() - 4), '0', 150,
                                                    170 + 5 * rowSpacing, 11, 0);
                                        }
                                    }
                                    resetClip();
                                    // The first visit to the scores shows a help panel once.
                                    if (showTipA) {
                                        drawTip(135);
                                        if (tipTimer > 20 || hasNewKeyPress()) {
                                            showTipA = false;
                                            tipTimer = 0;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Fade-in of the panel before the content appears.
                                transitionCounter += 40;
                                if (transitionCounter > 255) {
                                    transitionCounter = 255;
                                    animDone = true;
                                    cursorIndex = 0;
                                    break;
                                }
                                drawPanel(30, 100, 180, 200);
                                if (gameState == 31) {
                                    drawButtons(btnAccept, btnBack);
                                } else {
                                    drawButtons(btnNone, btnBack);
                                }
                            }
                        }
                        // A dialog box, if any, is drawn over the panel.
                        drawDialog(dialogState);
                        // Input is blocked during dialogs and while a help panel is showing.
                        if (uiReady && animDone && dialogState == 0
                                && ((gameState != 41 || !showTipA) && (gameState != 31 || cursorIndex != 1 || !showTipB))) {
                            if (isKeyPressed(131072)) {
                                transitionCounter = 0;
                                changeState(7);
                            }
                            // Settings input: on the volume row, bits 8 and 4 change volume, bit 2
                            // moves to the number row, and 65536 submits; on the number row, keys
                            // go to handleKeyText.
                            if (gameState == 31) {
                                if (cursorIndex == 0) {
                                    if (isKeyPressed(8)) {
                                        soundEnabled = true;
                                        volumeLevel++;
                                        volumeLevel = volumeLevel > 4 ? 4 : volumeLevel;
                                        playMusic(0, -1);
                                        break;
                                    }
                                    if (isKeyPressed(4)) {
                                        if (volumeLevel > 0) {
                                            volumeLevel--;
                                        } else {
                                            volumeLevel = 0;
                                            soundEnabled = false;
                                        }
                                        playMusic(0, -1);
                                        break;
                                    }
                                    // Moving to the number row puts the edit cursor at its start.
                                    if (isKeyPressed(2) && hasNumberInput) {
                                        cursorIndex = 1;
                                        nameCursor = 0;
                                        break;
                                    }
                                    // Submitting from the volume row uses the same checks as
                                    // confirming in the text field.
                                    if (isKeyPressed(65536) && hasNumberInput) {
                                        if (typedText.trim().length() < 11) {
                                            dialogState = 4;
                                            break;
                                        }
                                        if (typedText.equals(mobileNumber)) {
                                            textEntryMode = false;
                                            transitionCounter = 0;
                                            changeState(7);
                                            break;
                                        }
                                        RankingUploader uploader = new RankingUploader(31);
                                        RankingUploader.mode = 4;
                                        dialogState = 1;
                                        uploader.start();
                                    }
                                    break;
                                }
                                // Text entry mode sends the raw key codes to handleKeyText from
                                // now on.
                                if (hasNumberInput) {
                                    textEntryMode = true;
                                }
                                break;
                            }
                            // Score input: bits 8 and 4 switch local and world tables, bits 1 and
                            // 2 toggle the scroll, and 65536 uploads with mode 3.
                            if (gameState == 41 && hasNumberInput) {
                                if (!isKeyPressed(8) && !isKeyPressed(4)) {
                                    if (!isKeyPressed(1) && !isKeyPressed(2)) {
                                        if (isKeyPressed(65536)) {
                                            RankingUploader uploader = new RankingUploader(41);
                                            RankingUploader.mode = 3;
                                            dialogState = 1;
                                            uploader.start();
                                        }
                                        break;
                                    }
                                    // With 10 world names, scrollRow flips between 0 and 5.
                                    scrollRow = (byte) (names.length - 5 - scrollRow);
                                    break;
                                }
                                // Switching tables restarts from the top row.
                                scrollRow = 0;
                                showLocalScores = !showLocalScores;
                            }
                        }
                        break;
                    }
                // Level results: revealed inventory items with counts, or a single boss item, then
                // the record and current score. Accept continues, and back returns to level
                // select.
                case 32:
                    {
                        paintGame(graphics);
                        drawHud();
                        screen.setClip(0, 0, 240, 320);
                        drawPanel(30, 60, 180, 200);
                        int baseX = 65;
                        int baseY = 100;
                        // When the first item is a boss, it is laid out alone at a different
                        // position.
                        if (Actor.isBoss(inventory[0][0])) {
                            baseX = 120;
                            baseY = 120;
                        }
                        int itemX = baseX;
                        // The reveal actor is created on the first frame and starts over the first
                        // item.
                        if (cursorActor == null) {
                            cursorActor = Actor.spawnActor(41, 6, 0, 0, true);
                            cursorActor.posX = itemX + cameraX << 8;
                            cursorActor.posY = baseY + 30 + cameraY << 8;
                            cursorActor.animFinished = false;
                            shownItemCount = 0;
                        }
                        // Revealed items are drawn; the next one is revealed when the reveal
                        // animation finishes, moving the actor 40 px to the right.
                        for (int i = 0; i < itemCount; i++) {
                            if (i < shownItemCount) {
                                if (Actor.isBoss(inventory[0][0])) {
                                    actorTemplates[inventory[i][0]].drawSprite(0, 0, itemX, baseY, false, false);
                                    actorTemplates[40].tileSet = gliTiles[40];
                                    actorTemplates[40].drawSprite(0, 0, 120, baseY + 30, false, false);
                                } else {
                                    actorTemplates[inventory[i][0]].drawSprite(0, 0, itemX - 5, baseY, false, false);
                                    drawNumber(highScoreImages[1], inventory[i][2], itemX - 10, baseY + 30 - 10, 1, 0, screen);
                                }
                                itemX += 40;
                            } else if (cursorActor.animFinished && shownItemCount < itemCount) {
                                int nextX = itemX + 40;
                                cursorActor.setAnim(6);
                                cursorActor.posX = nextX + cameraX << 8;
                                cursorActor.posY = baseY + cameraY << 8;
                                shownItemCount++;
                                break;
                            }
                        }
                        // The reveal actor is drawn and animated until all items are shown.
                        if (shownItemCount < itemCount) {
                            cursorActor.render(screen);
                            cursorActor.animate();
                        }
                        // With all items shown, the actor is moved off screen and the score lines
                        // appear.
                        if (shownItemCount == itemCount) {
                            cursorActor.posX = -25600;
                            cursorActor.posY = -25600;
                            if (Actor.isBoss(inventory[0][0])) {
                                baseX = 70;
                                baseY = 100;
                            }
                            actorTemplates[48].drawSprite(0, 16, baseX - 12, baseY + 90, false, false);
                            drawNumber(digitImage, Actor.recordScore, baseX + 125, baseY + 90, 1, 1, screen);
                            actorTemplates[48].drawSprite(0, 17, baseX - 12, baseY + 120, false, false);
                            drawNumber(digitImage, Actor.score, baseX + 125, baseY + 120, 1, 1, screen);
                        }
                        resetClip();
                        drawButtons(btnAccept, btnCancel);
                        // Continue: after the last level the ending plays, otherwise the next
                        // level loads.
                        if (isKeyPressed(65536)) {
                            cursorActor = null;
                            stopMusic();
                            if (currentLevel >= levelCount - 1) {
                                changeState(40);
                                break;
                            }
                            // Finishing the bonus target level returns play to the bonus level's
                            // index.
                            if (currentLevel == Actor.bonusTarget) {
                                currentLevel = Actor.bonusLevel;
                            }
                            changeState(9);
                            break;
                        }
                        // Back: frees the level and returns to level select with menu music.
                        if (isKeyPressed(131072)) {
                            cursorActor = null;
                            stopMusic();
                            if (soundEnabled) {
                                playMusic(0, -1);
                            }
                            menuImages = null;
                            resetLevel(true);
                            loadMenuAssets();
                            changeState(8);
                        }
                        break;
                    }
                // Failure screen: the bars finish first, then accept returns to level select and
                // back reloads the menu.
                case 37:
                    if (transitionActive) {
                        paintGame(graphics);
                        drawHud();
                        drawFadeBars(graphics, endingImage);
                        break;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(failImage, 120, 50, 17);
                    resetClip();
                    drawButtons(btnAccept, btnBack);
                    if (isKeyPressed(65536)) {
                        stopMusic();
                        if (soundEnabled) {
                            playMusic(0, -1);
                        }
                        menuImages = null;
                        resetLevel(true);
                        loadMenuAssets();
                        changeState(8);
                        break;
                    }
                    if (isKeyPressed(131072)) {
                        stopMusic();
                        changeState(47);
                    }
                    break;
                // Ending: an accept press reloads the menu.
                case 40:
                    Actor.drawEnding();
                    if (isKeyPressed(65536)) {
                        changeState(47);
                    }
                    break;
                // First logo, shown for 25 frames before the start-up load.
                case 46:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(logoImages[0], (240 - logoImages[0].getWidth()) / 2, (320 - logoImages[0].getHeight()) / 2, 20);
                    if (frameCount > 24) {
                        changeState(0);
                    }
                    break;
                // Menu loader: the strip grows with loadStep and scrolls 2 px per frame, and
                // updateLoading advances one step.
                case 47:
                    screen.setColor(0);
                    screen.setClip(0, 0, 240, 320);
                    screen.fillRect(0, 0, 240, 320);
                    // Strip width is loadStep * 188 / 100; for example, step 50 gives 94 px.
                    graphics.setClip(26, 296, loadStep * 188 / 100, loadingImages[1].getHeight());
                    for (int i = 0; i < loadStep * 188 / 100 / loadingImages[1].getWidth() + 2; i++) {
                        graphics.drawImage(loadingImages[1], 18 + i * loadingImages[1].getWidth() + scrollPhase, 296, 20);
                    }
                    // The tiles shift 2 px per frame and wrap at one tile width.
                    scrollPhase += 2;
                    if (scrollPhase >= loadingImages[1].getWidth()) {
                        scrollPhase = 0;
                    }
                    resetClip();
                    graphics.drawImage(loadingImages[0], 240 - loadingImages[0].getWidth() >> 1, 288, 20);
                    updateLoading();
                    break;
                // Game only, with no input handling.
                case 51:
                    paintGame(graphics);
                    break;
                // Name entry after the fade: the three letters and a blinking cursor under the
                // active letter; key codes go to handleKeyText.
                case 53:
                    if (transitionActive) {
                        paintGame(graphics);
                        drawHud();
                        drawFadeBars(graphics, endingImage);
                        break;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(failImage, 120, 50, 17);
                    resetClip();
                    drawButtons(btnAccept, btnBack);
                    // Letters are 30 px apart, using the 27-glyph word strip from 'A'.
                    drawDigitString(wordImage, 27, playerName, 'A', 79, 235, 30, 0);
                    if (frameCount % 4 < 2) {
                        screen.drawImage(cursorImage, nameCursor * 30 + 79, 252, 20);
                    }
                    // Text entry is switched on each frame, so raw key codes keep going to
                    // handleKeyText.
                    textEntryMode = true;
                    cursorBlink++;
                    if (cursorBlink > 10) {
                        cursorBlink = 0;
                    }
                    break;
                // Rings close over the loading screen; at 0 the level header loads.
                case 55:
                    drawLoadingScreen();
                    drawRings();
                    fadeFrames--;
                    if (fadeFrames <= 0) {
                        changeState(57);
                    }
                    break;
                // Rings open over the new level; at 20 play starts with the level music.
                case 56:
                    paintGame(graphics);
                    drawRings();
                    fadeFrames++;
                    if (fadeFrames >= 20) {
                        if (soundEnabled) {
                            playMusic(1, -1);
                        }
                        changeState(10);
                    }
                    break;
                // Black screen for 10 frames, then the level's actors are built and the first
                // visible ones spawn.
                case 57:
                    screen.setColor(0);
                    screen.fillRect(0, 0, 240, 320);
                    // Same order as the menu loader: header, then owners, then reset, then the
                    // first spawn pass.
                    if (frameCount >= 10) {
                        loadLevelHeader();
                        actorOwner = new short[actorTotal];
                        resetLevelState();
                        updateActors();
                        changeState(56);
                    }
                    break;
                // Local score table after name entry, with the new entry highlighted; accept goes
                // to level select, and back reloads the menu.
                case 58:
                    {
                        paintGame(graphics);
                        drawPanel(30, 60, 180, 200);
                        graphics.drawRegion(highScoreImages[0], 0, 0, highScoreImages[0].getWidth(), highScoreImages[0].getHeight() / 4, 0, 30, 95, 20);
                        graphics.drawRegion(highScoreImages[0], 0, highScoreImages[0].getHeight() / 4, highScoreImages[0].getWidth(), highScoreImages[0].getHeight() / 4, 0, 75,
                                95, 20);
                        graphics.drawRegion(highScoreImages[0], 0, highScoreImages[0].getHeight() / 4 * 2, highScoreImages[0].getWidth(), highScoreImages[0].getHeight() / 4, 0,
                                140, 95, 20);
                        graphics.setClip(45, 115, 190, 130);
                        // Only the first entry matching playerName is highlighted.
                        boolean highlight = true;
                        for (int i = 0; i < scoreNames.length; i++) {
                            if (scoreNames[i].equals(playerName) && frameCount % 4 < 2 && highlight) {
                                graphics.setColor(10053222);
                                graphics.fillRect(50, 115 + i * 25, 137, 20);
                                highlight = false;
                            }
                            drawDigitString(highScoreImages[1], 10, Integer.toString(i + 1), '0', 65, 120 + i * 25, 10, 1);
                            // The score text after the 3-letter name is parsed, which drops the
                            // padding.
                            String score = Integer.toString(Integer.parseInt(scoreNames[i].substring(3)));
                            String name = scoreNames[i].substring(0, 3);
                            drawDigitString(highScoreImages[1], 10, score, '0', 135, 120 + i * 25, 10, 1);
                            drawDigitString(highScoreImages[2], 27, name, 'A', 153, 120 + i * 25, 10, 0);
                        }
                        resetClip();
                        drawButtons(btnAccept, btnBack);
                        if (isKeyPressed(65536)) {
                            stopMusic();
                            if (soundEnabled) {
                                playMusic(0, -1);
                            }
                            menuImages = null;
                            resetLevel(true);
                            loadMenuAssets();
                            changeState(8);
                            playerName = "AAA";
                            break;
                        }
                        if (isKeyPressed(131072)) {
                            stopMusic();
                            changeState(47);
                            playerName = "AAA";
                        }
                        break;
                    }
                default:
                    break;
            }
            // frameCount stands still in the pause menu and exit dialog, so their blink timers do
            // not advance.
            if (gameState != 11 && gameState != 4) {
                frameCount++;
            }
            // frameTick always advances, even when a state threw.
            frameTick++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Soft-key bits pressed this frame are released at once, so each press acts for one frame
        // even while held.
        if (isKeyPressed(65536)) {
            keyReleased(-6);
            return;
        }
        if (isKeyPressed(131072)) {
            keyReleased(-7);
        }
    }

    /**
     * Splits text into lines that fit maxWidth in the small font, breaking at '|' or when the next
     * line would come within one wide character of the limit; '|' becomes a space.
     */
    private static String[] splitText(String text, int maxWidth) {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return null;
        }
        Vector lines = new Vector();
        textFont = Font.getFont(0, 0, 8);
        screen.setFont(textFont);
        lineSpacing = textFont.getHeight() + 3;
        splitStart = 0;
        splitEnd = 1;
        // A '|' is added to the end so that the final line is handled.
        String source = new StringBuffer().append(text).append("|").toString();
        // splitEnd grows one character at a time; each break starts the next line at splitEnd.
        while (splitEnd < source.length() - 1) {
            String line = source.substring(splitStart, splitEnd);
            // The margin of one wide character leaves room for the character about to be added.
            if (textFont.stringWidth(line) >= maxWidth - textFont.charWidth('\u9c7c') | source.charAt(splitEnd) == '|') {
                String cleaned = line.replace('|', ' ');
                try {
                    lines.addElement(cleaned);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The next line begins with the character at the break.
                splitStart = splitEnd;
            }
            splitEnd++;
        }
        // The rest of the text after the last break becomes the final line.
        lines.addElement(source.substring(splitStart, splitEnd).replace('|', ' '));
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        System.gc();
        return result;
    }

    /**
     * Song 1 plays the level track, and any other index plays the menu track. Index 2 replays
     * currentSong. Volume follows volumeLevel in steps of 25.
     */
    public final void playMusic(int songIndex, int loopCount) {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // Nothing plays while sound is off; a negative songIndex does nothing.
        if (soundEnabled) {
            try {
                // The old player is stopped before a new one is created.
                if (songIndex >= 0) {
                    stopMusic();
                    // index 2 replays the current song
                    if (songIndex == 2) {
                        songIndex = currentSong;
                    } else {
                        currentSong = songIndex;
                    }
                    // With no song played yet, currentSong is -1 and this throws, so a replay starts
                    // nothing.
                    new StringBuffer().append(midiNames[songIndex]).append(".mid").toString();
                    String musicPath;
                    // Only the two file names are used: song 1 opens midiNames[1], and any other
                    // song opens midiNames[0].
                    if (songIndex == 1) {
                        musicPath = new StringBuffer().append(midiNames[1]).append(".mid").toString();
                    } else {
                        musicPath = new StringBuffer().append(midiNames[0]).append(".mid").toString();
                    }
                    // A MIDI player from the bundled file; realize must finish before the volume
                    // control is used.
                    player = Manager.createPlayer(getClass().getResourceAsStream(musicPath), "audio/midi");
                    player.realize();
                    currentSong = songIndex;
                    // Volume in steps of 25, so level 4 gives 100.
                    setVolume(volumeLevel * 25);
                    // A loop count of -1 repeats until stopped.
                    player.setLoopCount(loopCount);
                    player.start();
                }
                return;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("playsound=").append(e.toString()).toString());
                return;
            }
        }
    }

    /**
     * Taps map to soft keys: any tap on the title, or the right bottom corner, acts as -7, and the
     * left bottom corner acts as -6.
     */
    public final void pointerPressed(int x, int y) {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        // Prints the sum of the coordinates to the console.
        System.out.println(x + y);
        if (gameState == 1) {
            keyPressed(-7);
            return;
        }
        // Corner zones are 26 px wide, between y 260 and 320.
        if (x > 0 && x < 26 && y > 260 && y < 320) {
            keyPressed(-6);
            return;
        }
        if (x > 214 && x < 240 && y > 260 && y < 320) {
            keyPressed(-7);
        }
    }

    /**
     * Any touch release queues the unchanged key state through a 0 mask.
     */
    public final void pointerReleased(int x, int y) {
        if (sealKey7 != SplashCanvas.codeTable[7]) {
            return;
        }
        keyReleased(0);
    }

    /**
     * Reads length bytes into buffer at offset one byte at a time; returns -1 when buffer is null,
     * too short, or the stream ends early.
     */
    static int readBytesInto(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return 0;
        }
        if (buffer == null) {
            return -1;
        }
        if (offset + length > buffer.length) {
            return -1;
        }
        int count = 0;
        // A failed read at any point returns -1, leaving the bytes already read in place.
        while (count < length) {
            try {
                buffer[offset + count] = stream.readByte();
                count++;
            } catch (Exception e) {
                return -1;
            }
        }
        return count;
    }

    /**
     * Reads one signed byte.
     */
    static byte readByteStream(DataInputStream stream) throws Exception {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return 0;
        }
        return stream.readByte();
    }

    /**
     * Reads a big-endian int from four bytes.
     */
    static int readIntStream(DataInputStream stream) throws Exception {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return 0;
        }
        return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16
                | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
    }

    /**
     * Reads a big-endian signed short; the first byte keeps its sign.
     */
    static short readShortStream(DataInputStream stream) throws Exception {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return 0;
        }
        return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
    }

    /**
     * Reads one byte; the cast back to byte keeps the value readByte returned.
     */
    static byte readUnsignedByte(DataInputStream stream) throws Exception {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return 0;
        }
        return (byte) (stream.readByte() & 0xff);
    }

    /**
     * Reads a big-endian unsigned 16-bit value from 0 to 65535.
     */
    static int readUnsignedShortStream(DataInputStream stream) throws Exception {
        if (sealKey4 != SplashCanvas.codeTable[4]) {
            return 0;
        }
        return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
    }

    /**
     * Drops the failure and name entry images.
     */
    private static void clearGameOverImages() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        wordImage = null;
        endingImage = null;
        failImage = null;
        cursorImage = null;
    }

    /**
     * Drops the title screen images once the main menu is showing.
     */
    private static void clearTitleImages() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        loadingImages = null;
        overlayImage = null;
        anyKeyImage = null;
    }

    /**
     * Drops the menu background, title and arrow images before a level loads.
     */
    private static void clearMenuBg() {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return;
        }
        menuBackground = null;
        titleImage = null;
        arrowImage = null;
        System.gc();
    }

    /**
     * Restores the full 240 x 320 clip on the screen graphics.
     */
    private static void resetClip() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        screen.setClip(0, 0, 240, 320);
    }

    /**
     * Paint loop: repaints when 75 ms have passed or the clock went backwards, then queues itself
     * again through callSerially. When quitRequested is set it exits instead.
     */
    public final void run() {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        nowTime = System.currentTimeMillis();
        if (!quitRequested) {
            // A clock that went backwards also triggers a repaint, so the wait cannot stall.
            if (nowTime >= lastRepaintTime + 75L || nowTime < lastRepaintTime) {
                // While loading, the stored time is set 70 ms in the past, so the next repaint
                // comes after about 5 ms; for example, a repaint at 1000 stores 930 and the next
                // one is due at 1005.
                if (gameState == 9) {
                    lastRepaintTime = System.currentTimeMillis() + 5L - 75L;
                } else {
                    lastRepaintTime = System.currentTimeMillis();
                }
                repaint();
            }
            // The next call runs after the pending repaint is serviced.
            Display.getDisplay(RA.instance).callSerially(this);
            return;
        }
        exitApp();
    }

    /**
     * Saves maxUnlockedLevel and the record score as decimal text in records 1 and 2 of the level
     * store, creating them the first time.
     */
    private static void saveLevelRecord() {
        if (sealKey1 != SplashCanvas.codeTable[1]) {
            return;
        }
        // Decimal text matches what loadSavedLevel parses.
        byte[] levelBytes = Integer.toString(maxUnlockedLevel).getBytes();
        byte[] scoreBytes = Integer.toString(Actor.recordScore).getBytes();
        try {
            RecordStore recordStore;
            // An empty store gets both records in order, so ids 1 and 2 line up.
            if ((recordStore = RecordStore.openRecordStore("level", true)).getNumRecords() == 0) {
                recordStore.addRecord(levelBytes, 0, levelBytes.length);
                recordStore.addRecord(scoreBytes, 0, scoreBytes.length);
            } else {
                recordStore.setRecord(1, levelBytes, 0, levelBytes.length);
                recordStore.setRecord(2, scoreBytes, 0, scoreBytes.length);
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            showError("CGame saveLevelRecord", e);
            return;
        }
    }

    /**
     * Wraps text to 220 px into wrappedLines for the state-16 pages.
     */
    static void wrapMessage(String text) {
        if (sealKey0 != SplashCanvas.codeTable[0]) {
            return;
        }
        wrappedLines = wrapText(text, 220);
    }

    /**
     * Sets the player's volume from 0 to 100 through its VolumeControl.
     */
    private void setVolume(int volume) {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return;
        }
        ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
    }

    /**
     * Coming back on screen replays the current song through index 2.
     */
    protected final void showNotify() {
        if (sealKey6 != SplashCanvas.codeTable[6]) {
            return;
        }
        playMusic(2, -1);
    }

    /**
     * Stops and releases the current player, if any; failures are ignored.
     */
    public final void stopMusic() {
        if (sealKey5 != SplashCanvas.codeTable[5]) {
            return;
        }
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
                System.gc();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sorts by comparing the zero-padded score text after the 3-letter name, so for example 001234
     * ranks above 000500; the new entry is inserted before the first lower score and the rest
     * shift down.
     */
    private static void sortScores(String[] scores) {
        if (sealKey3 != SplashCanvas.codeTable[3]) {
            return;
        }
        // moves the last entry up to its rank
        for (int i = 0; i < scores.length - 1; i++) {
            // The first entry scoring below the new last one is where it belongs; if none does,
            // the order is unchanged.
            if (scores[i].substring(3).compareTo(scores[scores.length - 1].substring(3)) < 0) {
                String entry = scores[scores.length - 1];
                for (int j = scores.length - 1; j > i; j--) {
                    scores[j] = scores[j - 1];
                }
                scores[i] = entry;
                break;
            }
        }
        // Refreshes bestScore from the fifth local entry after the sort.
        bestScore = Integer.parseInt(scoreNames[4].substring(3));
    }
}
