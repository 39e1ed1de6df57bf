/*
 * Holds the state of a running game and advances it one frame at a time: the player, its mount,
 * the monsters and items of the current map, the map grid and its projection, packed state slots,
 * achievement counters and on-screen toast queues. Many fields are assigned in one chained
 * statement, so several names refer to one object. tick reads state slot 0 through accessState and
 * does one of four things: it runs play (state 4), steps the ScriptRunner stack in spriteList
 * (state 18), runs a digit-entry challenge (state 19), or creates and updates one screen kept at
 * dialogList index 0. render draws that same state: world layers, drops, particles, minimap,
 * toasts and boss bar, then the screen chosen by ItemMenu.lastSelected. enterMap loads a map
 * through the canvas and rebuilds actors, minimap images, skill slots and the path finder. All
 * these methods read player, mountSprite, combatManager and stageManager, which resetGame and
 * initManagers create.
 */
package com.game;

import com.seltenor.sevn.game.GameActivity;

import port.midp.api.ui.ChannelInfo;
import port.midp.api.ui.Graphics;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * An instance is also reachable as the static GameCanvas.gameContext, and enableDailyReset acts on
 * that one rather than on this.
 */
public final class GameContext {

    /**
     * ScriptRunner and SaveManager name the direction table directionOffsets, SkillAction
     * directionDeltas.
     */
    static short[][] directionOffsets, directionDeltas;

    // 四个方向的单位向量：下、右、上、左
    static short[][] DIRECTION_TABLE = directionOffsets = directionDeltas = new short[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    public static String[] LABELS_A = new String[11];

    /**
     * Set by offerProduct to the chosen product's description just before state 20 opens
     * AboutScreen. Being static, it is shared by every instance.
     */
    public static String aboutText = "";

    public static String[] LABELS_B = new String[11];

    /**
     * Static product index recorded by startPayment; it stays -1 until the first payment starts.
     */
    public static int payItem = -1;

    /**
     * Names other files give to fields of this class. Each alias is assigned in the same
     * statement that sets its field, so a field and its aliases always hold the same object.
     */
    public BattleScene battle, scene, playerState, battleScene, touchPanel;
    /**
     * resetGame assigns one MenuScreen to all seven names and to mountSprite. tryExit nulls the
     * BattleScene names but leaves these.
     */
    protected MenuScreen hero, companion, statBonuses, opponent, partner, pet, menu;
    /**
     * The constructor points all three at the canvas it was given, the same object as canvas.
     */
    protected GameCanvas owner, game, pendingEvents;
    /**
     * watchedActor is dereferenced when a script turn step (ScriptRunner.nextState 11) ends, so it
     * must be set before that step runs.
     */
    protected Actor focusActor, target, watchedActor;
    /**
     * Same TileLayer as view. enterMap creates it for the first map other than 136, and tryExit
     * sets both names to null.
     */
    protected TileLayer camera;
    /**
     * initManagers makes this the same ScriptRunner as combatManager.
     */
    protected ScriptRunner scriptRunner;
    /**
     * initManagers makes all four the same MoveController as stageManager.
     */
    protected MoveController moveController, controller, inventory, mapData;
    protected int[][] scripts, map, tileMap;
    protected byte[] layout, tileShifts;
    protected int[] masks, tileMasks;
    protected short[] tileSprites, tileAttributes;
    /**
     * Same byte[60][5] as taskStates.
     */
    protected byte[][] taskTable, tasks, stateRows;
    /**
     * Same int[3] as counters. Index 0 counts ticks taken outside the running state, and indexes 1
     * and 2 store the packed slots of accessState.
     */
    protected int[] timers, frameCounter, animFrames, frameTicks, finished, animTicks, ticks;
    /**
     * Same Vector as spriteList, the stack of ScriptRunners that state 18 runs.
     */
    protected Vector runners, runningScripts, effectQueue;
    /**
     * Same Vector as dialogList, which holds the open screen at index 0.
     */
    Vector panels, screens, inputQueue, objectList, effects;
    /**
     * Same array as levelCosts.
     */
    protected byte[] statusDurations;
    /**
     * Same byte[31] as rewardTaken.
     */
    protected byte[] switches, storyFlags;
    /**
     * Same Vector as messageQueue.
     */
    protected Vector rewardList, eventQueue;
    /**
     * Same byte[3] as dailyCounters, the per-day counts that enableDailyReset zeroes.
     */
    public byte[] bonusStates, profileFlags;
    /**
     * scroll, viewport and viewOffset share the short[12] viewBounds. bounds shares clipBounds,
     * and spriteLayer shares scrollBounds.
     */
    protected short[] scroll, viewport, viewOffset, bounds, spriteLayer;
    /**
     * All share rowBounds, whose two rows list the trigger ids for item and monster cell values.
     */
    protected short[][] spriteGroups, spawnTable, groups, objectLayers, animSets, spriteIds, mapIndexTable, roster;
    /**
     * Both share tileData, the per-map byte arrays that getTileFlag reads and writes.
     */
    protected byte[][] eventData, npcStates;
    /**
     * storedActors shares items. entities, renderQueue and combatants share sortedSprites, the
     * draw list kept in sort-key order.
     */
    protected Vector storedActors, entities, renderQueue, combatants;
    /**
     * Both share monsters, the actors built from the monster and tile cell fields.
     */
    protected Vector<Actor> actors, enemies;
    /**
     * All share helpTexts, the lines of canvas.labels[8].
     */
    public String[] strings, texts, messages, labels;
    /**
     * sceneFlags holds one visited mark for each map id below 60, and achievementStates holds one
     * unlock mark per achievement id. unlockFlags and questFlags share rewardDone, and all 8 of
     * its entries must be nonzero for achievement 32.
     */
    protected byte[] sceneFlags, unlockFlags, questFlags, achievementStates;

    /**
     * Flags and values that other files set or read on this object. menuOpen and shopOpen are set
     * when BattleScene opens the shop, and the menu screens clear menuOpen. menuFlag is set while
     * TaskListPanel hands over to the task screen. savedOption makes DialogManager's key 4 confirm.
     * conditionMet collects ScriptRunner's switch tests. inBattle is set while the player's death
     * is pending. critEffect is set while a critical hit shows. showTimer shows the script
     * countdown (cooldown) on the HUD. screenMode and shopId are the PetBattleScreen page and the
     * shop bit that a script opens state 17 with.
     */
    protected boolean menuOpen, shopOpen, menuFlag, savedOption, conditionMet, inBattle, critEffect, showTimer;
    protected boolean needsRedraw, loadFailed, loading, autoMove, firstRun, mapReady, holdLastFrame;
    protected boolean mapChanging, scriptAborted, viewDirty, bonusUnlocked, confirmed;
    /**
     * stage is a byte, so advanceStage moves it from 127 to -128.
     */
    protected byte screenMode, shopId, stage;
    protected short profileCount;
    protected int fadeSteps, reputation, rewardTotal;
    /**
     * gameMode is 0 for a new game and 1 for a game loaded from a slot (set by GameCanvas).
     * mainMenuId is the product AboutScreen's confirm buys.
     */
    public static int gameMode, mainMenuId;

    protected Actor targetActor;
    /**
     * Created by enterMap for any map other than 136. It draws the background, tiles, objects,
     * curtain, flash and darkness.
     */
    protected TileLayer view;
    /**
     * Created by initManagers. It runs map scripts, camera pans, world rounds and turn steps for
     * state 18.
     */
    protected ScriptRunner combatManager;
    /**
     * Created by initManagers. Its pending list holds dropped items as short[] {id, x, y, type, a
     * fifth value passed to giveItem}, and its queue holds the SkillAction slots.
     */
    protected MoveController stageManager;
    /**
     * Rebuilt by enterMap for every map other than 136, sized to the grid and loaded with its
     * blocked cells.
     */
    protected PathFinder pathFinder;

    /**
     * Script step 7 passes cameraX, cameraY, cameraTargetX and cameraTargetY to
     * combatManager.stepToward. Step 8 passes cameraX and cameraY with a speaker's position.
     */
    public short cameraX;
    public short cameraY;
    public short cameraTargetX;
    public short cameraTargetY;
    public boolean watchStarted;
    public int watchedAction;
    /**
     * Script step 9 runs one world refresh per tick while roundIndex is below maxRounds. With
     * maxRounds 3 and roundIndex 0, the step takes three ticks and then ends.
     */
    public int maxRounds;
    public int roundIndex;
    /**
     * When set, step 9 also updates the skill actions on each round.
     */
    public boolean autoFire;
    /**
     * Row of taskStates whose cached item count step 13 refreshes.
     */
    public int menuColumn;
    /**
     * Step 8 splits mapNames[scriptIndex][textBlock] into lines. textIndex is the current line,
     * and textRow picks how it is shown: rows 1 and 2 parse speaker prefixes, and rows 3 to 5 show
     * plain text in dialog modes 4 to 6.
     */
    public int textBlock;
    public int textRow;
    public int textIndex;
    public int menuRow;

    // 统计与关卡状态
    protected short killsSmall;
    protected short killsNormal;
    protected short killsLarge;
    protected short killsBoss;
    /**
     * Compared with 99 for achievements 28 and 29.
     */
    protected short redPotionsUsed;
    protected short bluePotionsUsed;

    /**
     * When enterMap sets up a map other than 136, it clears bossAlive, cutsceneActive, dialogOpen,
     * showHud and flashTimer.
     */
    protected boolean bossAlive;
    protected boolean cutsceneActive;
    protected byte difficulty;
    protected byte stageLevel;
    protected long fadeStart;
    protected boolean showHud;
    /**
     * While set, the play state does not make the view follow the player. Script step 10 clears
     * it.
     */
    protected boolean dialogOpen;
    protected byte flashTimer;
    protected boolean turnActive;
    /**
     * unlockAchievement sets this together with latestAchievement. The next play tick clears it
     * and queues a toast naming achievementNames[latestAchievement].
     */
    protected boolean achievementPending;
    protected int statA;
    protected int latestAchievement;
    /**
     * Sum of achievementCost over the unlocked ids. All 40 costs add up to 14500, which fits in a
     * short.
     */
    protected short achievementPoints;

    /**
     * Milliseconds taken from the Date header by fetchNetworkTime. resetGame hands it to
     * enableDailyReset, so it is 0 there if no fetch has succeeded.
     */
    public long serverTime;

    /**
     * Digit challenge (state 19). codeDigits holds character codes: render draws
     * codeDigits[codeIndex] - 48 as a digit frame, and tick compares the key value x with it
     * directly. codeLength is how many digits must match, codeIndex is the current one, codeTimer
     * is the ticks left for it, and codeState picks the outcome.
     */
    protected byte[] codeDigits;
    protected byte codeLength;
    protected byte codeState;
    protected short codeTimer;
    protected byte codeIndex;

    /**
     * Small minimap at cellScale / 2 pixels per cell, built by buildMapLayers. mapImageMasked is
     * the double-size one, and render picks between them by zoomMode.
     */
    public ChannelInfo mapImage;
    public ChannelInfo mapImageMasked;
    /**
     * These draw on the untinted images that buildMapLayers creates. tintBitmap then copies those
     * images, so the copies in mapImage and mapImageMasked are not drawn on by them.
     */
    Graphics mapGraphics;
    Graphics mapGraphicsMasked;
    /**
     * One-pixel border inside each minimap image. It is also added to every marker position in
     * render.
     */
    int mapOffsetX;
    int mapOffsetY;
    /**
     * buildMapLayers leaves these at the large image's size, twice halfWidthCells and twice
     * halfHeightCells.
     */
    int mapWidthPx;
    int mapHeightPx;
    /**
     * Columns and rows times cellScale / 2. A 30-column map at cellScale 4 gives 60, the small
     * image's width without its border.
     */
    int halfWidthCells;
    int halfHeightCells;
    /**
     * Null unless enterMap rolled a particle type for the scene.
     */
    private Particle[] particles;
    protected short[] pendingScreen;
    protected short[] auxValues;
    protected String playerName;
    /**
     * Map layout parameters. Index 0 is the projection kind; 1 to 4 are the bit shifts of the
     * fields packed in each mapLayerB cell; 6 to 9 are the projection coefficients; 10 and 11 are
     * the cell size in pixels. gridMasks 0 to 3 are the masks paired with shifts 1 to 4.
     */
    protected byte[] gridParams;
    protected int[] gridMasks;
    /**
     * Read at tile index * 2 - 1. Bits 0 to 3 mark the blocked quarter-cells, and bits 4 to 9 and
     * 10 to 15 hold slide offsets biased by 31.
     */
    protected short[] tileFlags;
    /**
     * Script text blocks, indexed by a runner's scriptIndex and then by textBlock. Each block
     * holds lines separated by newlines.
     */
    protected String[][] mapNames;
    /**
     * Its length plus one sizes a map's tileData array on the first visit.
     */
    protected int[][] mapLayerA;
    /**
     * Grid of packed cells indexed [row][column], so mapLayerB.length is the row count and
     * mapLayerB[0].length the column count.
     */
    protected int[][] mapLayerB;
    public BattleScene player;
    protected MenuScreen mountSprite;
    /**
     * Collision cell size in pixels. enterMap replaces it from gridParams.
     */
    protected byte[] cellSize = new byte[]{16, 16};
    /**
     * At the end of tick, bit 0 asks for a redraw and bit 1 for a rebuild of sortedSprites. render
     * clears all bits when no screen is open.
     */
    protected byte dirtyFlags = 127;
    /**
     * While true, tick only shows a pending death notice and returns true. resetGame clears it,
     * and a failed map load in enterMap sets it again.
     */
    public boolean running = true;
    public boolean debugMode = false;
    /**
     * Per-task rows. Column 0 is a status tested by step 13, column 1 a kind, column 2 an item id,
     * column 3 a value from canvas.taskTable, and column 4 the cached item count.
     */
    protected byte[][] taskStates = taskTable = tasks = stateRows = new byte[60][5];
    /**
     * Index 0 counts ticks, index 1 holds slots 0 to 3, and index 2 holds the 16-bit slots of
     * accessState.
     */
    protected int[] counters = timers = frameCounter = animFrames = frameTicks = finished = animTicks = ticks = new int[3];
    /**
     * Stack of ScriptRunners. State 18 starts the last one each tick and returns to
     * canvas.saveSlot once the stack is empty.
     */
    protected Vector spriteList = runners = runningScripts = effectQueue = new Vector();
    /**
     * Holds the open screen at index 0. tick's screen states create a screen only when the vector
     * is empty.
     */
    Vector dialogList = panels = screens = inputQueue = objectList = effects = new Vector();
    /**
     * Seeded with the clock in the constructor.
     */
    private Random randomSource = new Random();
    /**
     * While set, render draws nothing. The next tick clears it and resets key and pointer input.
     */
    public boolean pausedFlag = false;
    /**
     * Current map id as a byte, -1 before any map. Ids above 127 read as negative, so the test
     * against 136 and the sceneFlags bound mask it with 0xff.
     */
    protected byte sceneId = -1;
    protected byte[] levelCosts = statusDurations = new byte[]{40, 15, 20};
    /**
     * While not -1, script step 12 keeps forwarding input to the TaskListPanel. lastItem does the
     * same for TaskScreen in step 13.
     */
    protected byte selectedTask = -1;
    protected byte lastItem = -1;
    /**
     * initManagers zeroes all three.
     */
    protected byte phaseA = 0;
    protected byte phaseB = 0;
    protected byte phaseC = 0;
    protected boolean flagA = false;
    /**
     * In script step 8, lets textRow 1 lines advance one per tick without being parsed or shown.
     * It is cleared when the text block ends.
     */
    protected boolean hasTimer = false;
    /**
     * Set each time step 8 parses a speaker line.
     */
    protected boolean flagB = false;
    /**
     * While set, render skips the world layers. Drawing a screen clears it.
     */
    protected boolean worldHidden = false;
    /**
     * Lets a mover whose flags[10] is 11 or 12 still be stopped by framed actors and by tiles in
     * resolveMove.
     */
    protected boolean bypassLock = false;

    // 成就标题
    protected String[] achievementNames = new String[]{"\u5c0f\u8bd5\u8eab\u624b", "\u602a\u7269\u730e\u4eba", "\u91d1\u5e01\u72c2\u4eba",
            "\u96f7\u795e\u5bcc\u4e8c\u4ee3", "\u6076\u9b54\u6b7c\u706d\u8005", "\u6211\u662f\u6b7b\u795e",
            "\u51b0\u96ea\u8bb0\u5fc6", "\u72d7\u72d7\u771f\u4e56", "\u8fd8\u8bb0\u5f97\u90a3\u5e74",
            "\u4f11\u95f2\u6ca1\u4e8b\u4eba", "\u5584\u610f\u6e38\u4fa0", "\u6781\u9650\u52c7\u8005",
            "\u8e0f\u7834\u5927\u9646", "\u8003\u53e4\u6559\u6388", "\u51b0\u5757\u7ec8\u7ed3\u8005",
            "\u6b3a\u8d1f\u5927\u59d0\u59d0", "\u83dc\u9e1f\u6bd5\u4e1a", "\u5192\u9669\u8005", "\u6597\u58eb",
            "\u52c7\u8005", "\u72c2\u4eba", "\u795e~\u86cb\u75bc", "\u524d\u4e16\u662f\u6761\u9f99",
            "\u82f1\u96c4\u8981\u4eba\u54c1", "\u65f7\u4e16\u795e\u5320", "\u905b\u72d7\u9ad8\u624b",
            "\u79cb\u79cb\u65e0\u53cc", "\u4e00\u4e2a\u90fd\u4e0d\u5c11", "\u8fd9\u662f\u6a59\u6c41",
            "\u9b54\u529b\u9700\u6c42", "\u7535\u95ea\u96f7\u9e23", "\u9633\u5149\u6ee1\u8def",
            "\u5b50\u627f\u7236\u4e1a", "\u606d\u559c\u554a\u8001\u5144", "\u5408\u6210\u5927\u5e08",
            "\u521d\u6b21\u89c1\u9762", "\u91ce\u732a\u8001\u5927", "\u4e00\u70b9\u90fd\u4e0d\u51b7",
            "\u670b\u53cb\u7684\u5631\u6258", "\u96a7\u9053\u8d85\u4eba"};
    // 成就完成说明
    protected String[] achievementDescriptions = new String[]{"\u6740\u6b7b50\u4e2a\u602a\u7269", "\u6740\u6b7b500\u4e2a\u602a\u7269",
            "\u6536\u96c61\u4e07\u91d1\u5e01", "\u6536\u96c65\u4e07\u91d1\u5e01",
            "2\u5206\u534a\u65f6\u95f4\u9650\u5b9a\u5185\u51fb\u8d25\u57c3\u9c81\u7279\u6751\u7684\u9b45\u9b54",
            "3\u5206\u949f\u65f6\u95f4\u9650\u5b9a\u5185\u6d88\u706d\u8def\u897f\u6cd5\u7684\u9634\u5f71",
            "\u5b8c\u6210\u51b0\u51e4\u6751\u4efb\u52a1\uff0c\u4e86\u89e3\u7ef4\u4e9a\u7684\u8eab\u4e16",
            "\u83b7\u53d6\u51b0\u51e4\u836f\u8349\uff0c\u5728\u6b64\u72b6\u6001\u4e0b\u51fb\u8d25\u79d1\u5c14\u4f2f\u6d1b\u65af",
            "\u51fb\u8d25\u9690\u85cf\u9996\u9886\u8eab\u4efd\u4e0b\u7684\u8bfa\u74e6",
            "\u518d\u6b21\u9047\u89c1\u5361\u666e", "\u6551\u51fa\u88ab\u56f0\u7684\u96ea\u6bd4\u4eba\u6b27\u666e",
            "\u5b8c\u6210\u9690\u85cf\u8ff7\u5bab\u5929\u7a7a\u4e4b\u5854\u7684\u8bd5\u70bc",
            "\u63a2\u7d22\u6240\u6709\u533a\u57df", "\u6d88\u706d\u9690\u85cf\u9996\u9886\u9aa8\u9f99",
            "\u6d88\u706d\u8eb2\u5728\u51b0\u96ea\u795e\u6bbf\u5185\u7684\u5bd2\u51b0\u9b54\u9886\u4e3b",
            "\u51fb\u8d25\u9690\u85cf\u9996\u9886\u8eab\u4efd\u4e0b\u7684\u8840\u8165\u5973\u738b",
            "\u8fbe\u523010\u7ea7", "\u8fbe\u523030\u7ea7", "\u8fbe\u523050\u7ea7", "\u8fbe\u5230100\u7ea7",
            "\u8fbe\u5230175\u7ea7", "\u8fbe\u5230255\u7ea7",
            "\u83b7\u53d6\u9690\u85cf\u9f99\u65cf\u58f0\u671b\u5956\u52b1", "\u62fe\u53d6\u9057\u5fd8\u56de\u60f3",
            "\u5408\u6210\u771f.\u96f7\u5149\u4e4b\u5203", "\u7ade\u6280\u573a10\u80dc",
            "\u7ade\u6280\u573a\u5b8c\u6210\u6700\u7ec8\u6311\u6218",
            "\u6551\u51fa\u6b27\u666e\u745e\u65af\u5973\u5b69\u8389\u4f73",
            "\u4f7f\u752899\u74f6\u7ea2\u8272\u836f\u6c34", "\u4f7f\u752899\u74f6\u84dd\u8272\u836f\u6c34",
            "\u901a\u8fc7\u7cbe\u70bc\u4f7f\u5f97\u771f.\u96f7\u5149\u4e4b\u5203+9",
            "\u83b7\u5f97\u6c38\u6668\u4e4b\u5251", "\u83b7\u5f97\u5168\u90e8\u96f7\u5149\u5957\u88c5",
            "\u8fbe\u6210100\u8fde\u51fb", "\u5408\u621050\u4ef6\u88c5\u5907",
            "\u7834\u574f\u8def\u897f\u6cd5\u7684\u5c01\u5370\u7ed3\u754c",
            "\u5728\u53d1\u73b0\u54fc\u54fc\u5927\u738b\u7684\u60c5\u51b5\u4e0b\uff0c\u5b8c\u6210\u6b27\u666e\u745e\u65af\u6751\u732a\u8089\u6536\u96c6\u4efb\u52a1",
            "\u5b8c\u6210\u51b0\u96ea\u795e\u6bbf\u7684\u9690\u85cf\u6311\u6218",
            "\u5b8c\u6210\u9a6c\u683c\u83ab\u7684\u5631\u6258",
            "\u5229\u7528\u673a\u5173\u6697\u9053\u901a\u8fc7\u51b0\u51e4\u57ce\uff0c\u5e76\u51fb\u8d25\u7ef4\u7279\u5a1c"};
    // 成就点数
    protected short[] achievementCost = {
            100, 100, 100, 100, 100, 100, 100, 100, 200,
            100, 200, 2500, 200, 500, 100, 500, 100, 100,
            100, 200, 500, 2000, 200, 1000, 1000, 100, 500,
            100, 100, 100, 500, 300, 1000, 200, 500, 100,
            100, 200, 200, 200
    };
    protected short[] slotLevels = new short[]{-1, -1};
    protected byte[] slotChapters = new byte[]{-1, -1};
    private final boolean initialized = true;
    protected boolean flagF = false;
    protected boolean flagG = false;
    /**
     * Auto-potion levels as percentages of the maximum: index 0 for HP, index 1 for MP. With 50
     * and a maximum of 400, potions are used below 200.
     */
    protected byte[] thresholds = new byte[]{50, 50};
    /**
     * Same byte[31] as switches and storyFlags. resetGame zeroes it.
     */
    protected byte[] rewardTaken = switches = storyFlags = new byte[31];
    protected boolean flagH = false;
    /**
     * Ticks left on the script countdown. The play state lowers it by one per tick, down to 0.
     */
    protected int cooldown = 0;
    protected boolean flagI = false;
    /**
     * Holds pairs of entries: a value, then an int[] whose element 0 grows by one on each dirty
     * tick.
     */
    protected Vector messageQueue = rewardList = eventQueue = new Vector();
    /**
     * Holds pairs of entries: the toast text, then int[]{y, colour}. A new toast starts at
     * screenHeight - 30 plus one lineHeight per toast already queued. It rises 2 px a tick and is
     * removed once y reaches screenHeight - 80.
     */
    protected Vector toastQueue = new Vector();
    /**
     * When set, render draws no toasts. enterMap clears it.
     */
    protected boolean toastsHidden = false;
    protected boolean flagK = false;
    /**
     * 0 hides the minimap, 1 shows the small image, and any other value shows the large one.
     */
    public int zoomMode = 0;
    /**
     * Minimap pixels per two cells: 4 for grids up to 40 by 40, 2 up to 80 by 80, and 1 beyond
     * that.
     */
    int cellScale = 2;
    /**
     * 1 for the small minimap and 2 for the large one, as set by updateMapScale.
     */
    int drawScale = 1;
    /**
     * Set once the player has died. The next tick while running shows the notice and clears it.
     */
    public boolean deathNoticePending = false;
    /**
     * Time of the last daily reset, or -1 before the first one.
     */
    public long firstPlayTime = -1L;
    public byte[] dailyCounters = bonusStates = profileFlags = new byte[3];

    protected GameCanvas canvas;
    // 0-1 等距坐标结果，2-5 可视格范围，6-7 屏幕偏移，8-9 地图像素尺寸，10-11 地图列行
    protected short[] viewBounds;
    /**
     * Row 0 maps item cell values (1-based) to trigger ids, and row 1 maps monster cell values the
     * same way. Entry 0 of row 1 is also the player's sprite set. Both rows stay null until the
     * canvas loads a map.
     */
    protected short[][] rowBounds;
    /**
     * Screen rectangle {left, top, right, bottom} used for view tests and camera clamping. It
     * starts as the full screen.
     */
    protected short[] clipBounds;
    /**
     * Starts as the full screen. spriteLayer shares it.
     */
    protected short[] scrollBounds;
    /**
     * One byte array per map id. Each stays null until its map is first entered, is then filled
     * with 1s, and is read and written by getTileFlag.
     */
    protected byte[][] tileData;
    /**
     * The map items that are kept, of types 40 and 50. Type 40 items draw as walls on the minimap,
     * and type 50 items draw as red markers.
     */
    protected Vector items;
    /**
     * Monster and tile actors built from the grid. Only those with frames are updated and
     * refreshed.
     */
    protected Vector monsters;
    /**
     * Draw list ordered by getSortKey. It is rebuilt from the player, the mount and the monsters
     * when dirtyFlags bit 1 is set.
     */
    protected Vector sortedSprites;
    /**
     * enterMap compares index 39 with the newest toast before it adds the map name.
     */
    public String[] helpTexts;
    /**
     * Has 8 entries, and all must be nonzero for achievement 32.
     */
    protected byte[] rewardDone;

    /**
     * Builds the empty shared arrays and vectors; player, mountSprite and the managers come later
     * from resetGame. mapCount sizes tileData, so every map id passed to enterMap must be below
     * it.
     */
    public GameContext(GameCanvas canvas, int mapCount) {
        this.canvas = owner = game = pendingEvents = canvas;
        viewBounds = scroll = viewport = viewOffset = new short[12];
        // Both rows are left null; the canvas fills them when a map loads.
        rowBounds = spriteGroups = spawnTable = groups = objectLayers = animSets = spriteIds = mapIndexTable = roster = new short[2][];
        clipBounds = bounds = new short[4];
        clipBounds[0] = 0;
        clipBounds[1] = 0;
        clipBounds[2] = GameCanvas.screenWidth;
        clipBounds[3] = GameCanvas.screenHeight;
        this.scrollBounds = spriteLayer = new short[4];
        scrollBounds[0] = 0;
        scrollBounds[1] = 0;
        scrollBounds[2] = GameCanvas.screenWidth;
        scrollBounds[3] = GameCanvas.screenHeight;
        this.tileData = eventData = npcStates = new byte[mapCount][];
        items = storedActors = new Vector();
        monsters = actors = enemies = new Vector();
        sortedSprites = entities = renderQueue = combatants = new Vector();
        // labels[8] is set to null after splitting, so the canvas text becomes helpTexts only
        // once.
        helpTexts = strings = texts = messages = labels = GameCanvas.splitString(this.canvas.labels[8], '\n');
        this.canvas.labels[8] = null;
        randomSource.setSeed(System.currentTimeMillis());
        sceneFlags = new byte[60];
        rewardDone = unlockFlags = questFlags = new byte[8];
        achievementStates = new byte[50];
    }

    // 将非透明像素改为半透明，透明色清零
    private static ChannelInfo tintBitmap(ChannelInfo channelInfo, int transparent) {
        int w = channelInfo.bitmap.getWidth();
        int h = channelInfo.bitmap.getHeight();
        // One int per pixel, row by row, which is why the scan length passed to getPixels equals
        // the width.
        int[] pixels = new int[w * h];

        channelInfo.getPixels(pixels, w, w, h);

        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != transparent) {
                // Keeps the RGB part and sets alpha to 0x64 (100 of 255), so 0xFF336699 becomes
                // 0x64336699.
                pixels[i] = pixels[i] & 0xFFFFFF | 0x64000000;
                continue;
            }
            // Pixels equal to the transparent colour become fully transparent black.
            pixels[i] = 0;
        }
        return ChannelInfo.createRGBImage(pixels, w, h);
    }

    /**
     * Returns 1 + 2 + ... + n, and 0 for n of 0 or less; n = 4 gives 10. The result fits in an int
     * only for n up to 65535.
     */
    static int triangularSum(int n) {
        int sum = 0;
        if (n > 0)
            for (int i = 0; i < n; i++) sum += i + 1;
        return sum;
    }

    static void finishSwap() {
    }

    // 掉落物向玩家靠拢，碰到后拾取
    private void collectDrops() {
        // Each pending drop is short[]{id, x, y, type, value passed to giveItem}, with x and y in
        // map pixels.
        for (int i = 0; i < stageManager.pending.size(); i++) {
            short[] item = (short[]) stageManager.pending.elementAt(i);
            short x = player.status[0];
            short y = player.status[1];

            // Moves 8 px per call on each axis toward the player while more than 7 px away. A drop
            // at x 100 with the player at 120 moves to 108, then to 116, and then stops, since 123
            // is not below 120.
            if (item[1] + 7 < x) {
                item[1] = (short) (item[1] + 8);
            } else if (item[1] - 7 > x) {
                item[1] = (short) (item[1] - 8);
            }
            if (item[2] + 7 < y) {
                item[2] = (short) (item[2] + 8);
            } else if (item[2] - 7 > y) {
                item[2] = (short) (item[2] - 8);
            }

            // A 14 by 14 pickup box centred on the drop.
            short[] itemBox = new short[]{
                    (short) (item[1] - 7),
                    (short) (item[2] - 7),
                    (short) (item[1] + 7),
                    (short) (item[2] + 7)
            };

            // The drop is removed only when the player touches it and giveItem accepts it;
            // otherwise it keeps following.
            if (player.intersects(itemBox) && player.giveItem(item[0], item[3], item[4], true)) {
                stageManager.pending.removeElementAt(i);
            }
        }
    }

    // 生成小地图与放大小地图
    private void buildMapLayers() {
        // Picks pixels per two cells from the larger side. A 60 by 30 grid gives cellScale 2, a 40
        // by 40 grid gives 4, and 81 columns give 1.
        if (mapLayerB[0].length <= 80 && mapLayerB.length <= 80) {
            if (mapLayerB[0].length <= 40 && mapLayerB.length <= 40) {
                cellScale = 4;
            } else {
                cellScale = 2;
            }
        } else {
            cellScale = 1;
        }

        // cellScale / 2 pixels per cell on the small image, so 60 columns at scale 2 give 60 px.
        halfWidthCells = mapLayerB[0].length * cellScale / 2;
        halfHeightCells = mapLayerB.length * cellScale / 2;

        mapOffsetX = 1;
        mapOffsetY = 1;
        mapWidthPx = halfWidthCells;
        mapHeightPx = halfHeightCells;
        // The two extra pixels hold the one-pixel border at mapOffsetX and mapOffsetY.
        mapImage = ChannelInfo.createImage(mapWidthPx + 2, mapHeightPx + 2);
        mapGraphics = mapImage.getGraphics();

        // The large image uses twice as many pixels per cell.
        mapWidthPx = halfWidthCells * 2;
        mapHeightPx = halfHeightCells * 2;
        mapImageMasked = ChannelInfo.createImage(mapWidthPx + 2, mapHeightPx + 2);
        mapGraphicsMasked = mapImageMasked.getGraphics();

        mapGraphics.setColor(0);
        mapGraphicsMasked.setColor(0);

        // Walks every row and column, since halfHeightCells * 2 / cellScale gives back the row
        // count whenever rows * cellScale is even.
        for (int r = 0; r < halfHeightCells * 2 / cellScale; r++) {
            for (int c = 0; c < halfWidthCells * 2 / cellScale; c++) {
                // Tile index taken from the cell's packed field and doubled, so that cellIdx - 1
                // addresses its entry in tileFlags. Index 0 means no tile.
                int cellIdx = (mapLayerB[r][c] >> gridParams[1] & gridMasks[0]) * 2;

                // Cells with no tile, or with no blocked quarter, leave the images untouched.
                if (cellIdx < 2 || (tileFlags[cellIdx - 1] & 0xf) == 0) {
                    continue;
                }

                // Bits 0 to 3 are the top-left, top-right, bottom-right and bottom-left quarters.
                // Each set bit draws one pixel on the small image. On the large one it draws a
                // rectangle outline 2 px across at cellScale 4, and otherwise one pixel.
                for (int i = 0; i < 4; i++) {
                    if ((tileFlags[cellIdx - 1] >> i & 1) == 1) {
                        switch (i) {
                            case 0:
                                mapGraphics.drawRect(mapOffsetX + cellScale * c / 2 + 0, mapOffsetY + cellScale * r / 2 + 0, 0, 0);
                                mapGraphicsMasked.drawRect(mapOffsetX + c * 2 * cellScale / 2 + 0, mapOffsetY + r * 2 * cellScale / 2 + 0, cellScale > 2 ? 2 : 0, cellScale > 2 ? 2 : 0);
                                break;
                            case 1:
                                mapGraphics.drawRect(mapOffsetX + cellScale * c / 2 + 1 + 0, mapOffsetY + cellScale * r / 2 + 0, 0, 0);
                                mapGraphicsMasked.drawRect(mapOffsetX + c * 2 * cellScale / 2 + 1 + 0, mapOffsetY + r * 2 * cellScale / 2 + 0, cellScale > 2 ? 2 : 0, cellScale > 2 ? 2 : 0);
                                break;
                            case 2:
                                mapGraphics.drawRect(mapOffsetX + cellScale * c / 2 + 1 + 0, mapOffsetY + cellScale * r / 2 + 1 + 0, 0, 0);
                                mapGraphicsMasked.drawRect(mapOffsetX + c * 2 * cellScale / 2 + 1 + 0, mapOffsetY + r * 2 * cellScale / 2 + 1 + 0, cellScale > 2 ? 2 : 0, cellScale > 2 ? 2 : 0);
                                break;
                            case 3:
                                mapGraphics.drawRect(mapOffsetX + cellScale * c / 2 + 0, mapOffsetY + cellScale * r / 2 + 1 + 0, 0, 0);
                                mapGraphicsMasked.drawRect(mapOffsetX + c * 2 * cellScale / 2 + 0, mapOffsetY + r * 2 * cellScale / 2 + 1 + 0, cellScale > 2 ? 2 : 0, cellScale > 2 ? 2 : 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Type 40 items mark walls from their bounds. A negative bounds[0] or bounds[1] reaches
        // left or up, and a positive bounds[2] or bounds[3] reaches right or down. Each quarter
        // the box reaches is drawn at the item's tile (flags[0], flags[1]).
        for (int i = 0; i < items.size(); i++) {
            Actor item = (Actor) items.elementAt(i);
            if ((item.typeFlags >> 4 & 0x3f) != 40) {
                continue;
            }

            if (item.bounds[0] < 0 && item.bounds[1] < 0) {
                mapGraphics.drawRect(mapOffsetX + item.flags[0] * cellScale / 2 + 0, mapOffsetY + item.flags[1] * cellScale / 2 + 0, 0, 0);
                mapGraphicsMasked.drawRect(mapOffsetX + item.flags[0] * 2 * cellScale / 2 + 0, mapOffsetY + item.flags[1] * 2 * cellScale / 2 + 0, cellScale > 2 ? 2 : 0, cellScale > 2 ? 2 : 0);
            }
            if (item.bounds[2] > 0 && item.bounds[1] < 0) {
                mapGraphics.drawRect(mapOffsetX + item.flags[0] * cellScale / 2 + 1 + 0, mapOffsetY + item.flags[1] * cellScale / 2 + 0, 0, 0);
                mapGraphicsMasked.drawRect(mapOffsetX + item.flags[0] * 2 * cellScale / 2 + 1 + 0, mapOffsetY + item.flags[1] * 2 * cellScale / 2 + 0, cellScale > 2 ? 2 : 0, cellScale > 2 ? 2 : 0);
            }
            if (item.bounds[2] > 0 && item.bounds[3] > 0) {
                mapGraphics.drawRect(mapOffsetX + item.flags[0] * cellScale / 2 + 1 + 0, mapOffsetY + item.flags[1] * cellScale / 2 + 1 + 0, 0, 0);
                mapGraphicsMasked.drawRect(mapOffsetX + item.flags[0] * 2 * cellScale / 2 + 1 + 0, mapOffsetY + item.flags[1] * 2 * cellScale / 2 + 1 + 0, cellScale > 2 ? 2 : 0, cellScale > 2 ? 2 : 0);
            }
            // The bottom-left quarter needs a box that reaches both left and down.
            if (item.bounds[0] >= 0 || item.bounds[3] <= 0) {
                continue;
            }
            mapGraphics.drawRect(mapOffsetX + item.flags[0] * cellScale / 2 + 0, mapOffsetY + item.flags[1] * cellScale / 2 + 1 + 0, 0, 0);
            mapGraphicsMasked.drawRect(mapOffsetX + item.flags[0] * 2 * cellScale / 2 + 0, item.flags[1] * 2 * cellScale / 2 + mapOffsetY + 1 + 0, cellScale > 2 ? 2 : 0, cellScale > 2 ? 2 : 0);
        }

        // Outline around each whole image.
        mapGraphics.drawRect(0, 0, halfWidthCells + 1, halfHeightCells + 1);
        mapGraphicsMasked.drawRect(0, 0, mapWidthPx + 1, mapHeightPx + 1);
        // Every pixel other than canvas.bgColor becomes semi-transparent, and bgColor pixels
        // become clear.
        mapImage = tintBitmap(mapImage, this.canvas.bgColor);
        mapImageMasked = tintBitmap(mapImageMasked, this.canvas.bgColor);
        // Keeps drawScale in step with zoomMode for the marker positions in render.
        updateMapScale();
    }

    /**
     * Reads or writes byte cellIndex of a map's tileData, where layer -1 means the current map
     * taken from state slot 2. It returns 7 when the array is missing or cellIndex is out of
     * range, 0 after a write, and the stored byte otherwise. For example, getTileFlag(-1, 5, 0,
     * false) on map 3 returns tileData[3][5].
     */
    final byte getTileFlag(int layer, int cellIndex, int newValue, boolean write) {
        byte v = 7;
        if (layer < 0) layer = accessState(2, 0, false);
        byte[] grid = tileData[layer];

        if (grid != null && cellIndex >= 0 && cellIndex < grid.length) {
            if (grid == null) {
                v = 0;
            } else if (write) {
                grid[cellIndex] = (byte) newValue;
                v = 0;
            } else {
                v = grid[cellIndex];
            }
        }
        return v;
    }

    /**
     * With inBag, counts bag entries with this id. When withEquipped is also set, one
     * is added if the id is equipped in status[15] to [20], which hold id + 1. Otherwise it
     * returns the stock count cast to a byte.
     */
    final byte countItem(int id, boolean inBag, boolean withEquipped) {
        byte count;
        if (inBag) {
            count = 0;
            for (int i = 0; i < player.bagItems.size(); i++) {
                // Counts every bag entry whose element 0 equals id.
                count = id == ((short[]) player.bagItems.elementAt(i))[0] ? (byte) (count + 1) : count;
            }
            if (withEquipped) {
                // Adds at most one for the equipped slots, even when the id sits in several of
                // them.
                for (int p = 0; p < 6; p++) {
                    if (id == player.status[p + 15] - 1) {
                        return (byte) (count + 1);
                    }
                }
                return count;
            }
            return count;
        }
        // Column 2 of itemStock holds the stock count; values above 127 wrap when cast to a byte.
        return (byte) player.itemStock[id][2];
    }

    /**
     * Returns the absolute value of the next random int modulo range, and 0 for a range of 0 or
     * less. enterMap uses randomInt(100) < 30 as a 30 percent roll.
     */
    protected final int randomInt(int range) {
        int absRand = Math.abs(randomSource.nextInt());
        return range > 0 ? absRand % range : 0;
    }

    /**
     * Returns the moving actor itself when the box is blocked by the map edge or a wall quadrant.
     * Returns another actor when the box hits one, and null when nothing stops it. The box is the
     * mover's bounds, or the action's bounds, shifted to (atkX, atkY). The mount uses a zero box,
     * so only the point counts. Bit 1 of aoe enables the actor checks and bit 2 the tile checks.
     * mover is read in every path, so it must not be null even when an action is given.
     */
    final Actor resolveMove(int atkX, int atkY, Actor mover, SkillAction action, int aoe) {
        // Box edges relative to the point, taken from the action, from the mount (all zero) or
        // from the mover.
        byte x1;
        byte y1;
        byte x2;
        byte y2;
        if (action != null) {
            x1 = action.bounds[0];
            y1 = action.bounds[1];
            x2 = action.bounds[2];
            y2 = action.bounds[3];
        } else if (mover == mountSprite) {
            y2 = 0;
            x2 = 0;
            y1 = 0;
            x1 = 0;
        } else {
            x1 = mover.bounds[0];
            y1 = mover.bounds[1];
            x2 = mover.bounds[2];
            y2 = mover.bounds[3];
        }

        // For example, bounds {-6, -12, 6, 0} at (100, 200) give the box {94, 188, 106, 200}.
        short[] atkRect = new short[]{
                (short) (x1 + atkX),
                (short) (y1 + atkY),
                (short) (x2 + atkX),
                (short) (y2 + atkY)
        };
        // Cell that holds the point: (100, 200) with 16 px cells is column 6, row 12.
        int x = atkX / cellSize[0];
        int y = atkY / cellSize[1];

        if (action != null) {
            // Any edge outside the map blocks. With 40 columns of 16 px, a right edge at 640 or
            // more is out.
            if (atkRect[0] < 0 || atkRect[1] < 0 || atkRect[2] >= viewBounds[10] * cellSize[0] || atkRect[3] >= viewBounds[11] * cellSize[1]) {
                return mover;
            }

            // When state[12] is 1, the action hits the first visible sprite other than the player
            // that has frames. Any other value tests only the player.
            if (action.state[12] != 1) {
                if (player.intersects(atkRect)) {
                    return player;
                }
            } else {
                for (int i = 0; i < sortedSprites.size(); i++) {
                    Actor s = (Actor) sortedSprites.elementAt(i);
                    if (s.inBounds && s != player && s.intersects(atkRect)) {
                        if (s.frames != null) {
                            return s;
                        }
                    }
                }
            }
        } else {
            if (atkRect[0] < 0 || atkRect[1] < 0 || atkRect[2] >= viewBounds[10] * cellSize[0] || atkRect[3] >= viewBounds[11] * cellSize[1]) {
                return mover;
            }

            // Actor checks run only when there is no action and aoe bit 0 is set.
            if ((aoe & 1) != 0) {
                // A mover other than the player is stopped by the player, by monsters of type 49
                // and by any item, and all three cases return player.
                if (mover != player) {
                    if (player.intersects(atkRect)) {
                        return player;
                    }

                    for (int i = 0; i < monsters.size(); i++) {
                        Actor monster = (Actor) monsters.elementAt(i);
                        if ((monster.typeFlags >> 4 & 0x3f) != 49) {
                            continue;
                        }
                        if (monster.intersects(atkRect)) {
                            return player;
                        }
                    }

                    for (int i = 0; i < items.size(); i++) {
                        Actor item = (Actor) items.elementAt(i);
                        if (item.intersects(atkRect)) {
                            return player;
                        }
                    }
                }

                // The player is stopped by the first monster in view (inBounds) that it touches,
                // then by the first item. With no hit, it picks up any drops it touches and goes
                // on to the tile checks.
                if (mover == player) {
                    for (int i = 0; i < monsters.size(); i++) {
                        Actor monster = (Actor) monsters.elementAt(i);
                        if (!monster.inBounds || monster == player) {
                            continue;
                        }
                        if (!monster.intersects(atkRect)) {
                            continue;
                        }

                        // A framed monster blocks unless the player's flags[10] is 11 or 12
                        // without bypassLock. In that case null ends the check before any tile
                        // test.
                        if (monster.frames != null) {
                            if (mover.flags[10] != 11 && mover.flags[10] != 12 || bypassLock) {
                                return monster;
                            }
                            return null;
                        }

                        // A frameless monster works as a script trigger when flags[10] is below 2
                        // or is 11, 12 or 18. It clears flags[42], and if tryEffect(4) accepts, it
                        // pushes a runner for the monster's script flags[8] carrying that index's
                        // tileData byte of the current map. It then enters state 18, with saveSlot
                        // 4 so that play resumes after the script. A refused trigger is passed
                        // over, and for other flags[10] values the trigger blocks.
                        if (mover.flags[10] < 2 || mover.flags[10] == 11 || mover.flags[10] == 12 || mover.flags[10] == 18) {
                            mover.flags[42] = 0;
                            if (monster.tryEffect(4)) {
                                spriteList.addElement(new ScriptRunner(monster.flags[8], 4, getTileFlag(-1, monster.flags[8], 0, false), monster));
                                this.canvas.saveSlot = 4;
                                accessState(0, 18, true);
                                return monster;
                            }
                            continue;
                        }
                        return monster;
                    }

                    // Items follow the monster rules, with two differences: a framed item of type
                    // 50 blocks even in flags[10] 11 or 12, and the trigger condition leaves out
                    // 18.
                    for (int i = 0; i < items.size(); i++) {
                        Actor item = (Actor) items.elementAt(i);
                        if (!item.intersects(atkRect)) {
                            continue;
                        }

                        if (item.frames != null) {
                            if (mover.flags[10] != 11 && mover.flags[10] != 12 || bypassLock || (item.typeFlags >> 4 & 0x3f) == 50) {
                                return item;
                            }
                            return null;
                        }

                        if (mover.flags[10] < 2 || mover.flags[10] == 11 || mover.flags[10] == 12) {
                            mover.flags[42] = 0;
                            if (item.tryEffect(4)) {
                                spriteList.addElement(new ScriptRunner(item.flags[8], 4, getTileFlag(-1, item.flags[8], 0, false), item));
                                this.canvas.saveSlot = 4;
                                accessState(0, 18, true);
                                return item;
                            }
                            continue;
                        }
                        return item;
                    }

                    // Touched drops are collected here as well, unless flags[10] is 11 or 12; they
                    // never stop the move.
                    for (int i = 0; i < stageManager.pending.size(); i++) {
                        short[] item = (short[]) stageManager.pending.elementAt(i);
                        short[] effectRect = new short[]{(short) (item[1] - 7), (short) (item[2] - 7), (short) (item[1] + 7), (short) (item[2] + 7)};
                        if (player.intersects(effectRect) && mover.flags[10] != 11 && mover.flags[10] != 12 && player.giveItem(item[0], item[3], item[4], true)) {
                            stageManager.pending.removeElementAt(i);
                        }
                    }
                }
            }
        }

        // Tile checks run when aoe bit 1 is set. Movers of type 47 skip them, as do movers in
        // flags[10] 11 or 12 without bypassLock.
        if ((aoe & 2) != 0) {
            if ((mover.flags[10] != 11 && mover.flags[10] != 12) || bypassLock) {
                if ((mover.typeFlags >> 4 & 0x3f) == 47) {
                    return null;
                }

                // Picks the 2 by 2 block of cells nearest the point. With 16 px cells and atkX
                // 100, the column is 6 and restX is -4, so columns 5 and 6 are tested starting at
                // cellX 80. atkX 110 gives restX 6, so columns 6 and 7 are tested starting at
                // cellX 96.
                byte hw = (byte) (cellSize[0] >> 1);
                byte hh = (byte) (cellSize[1] >> 1);
                int restX = atkX - (cellSize[0] * x + hw);
                int restY = atkY - (cellSize[1] * y + hh);
                int cellX = cellSize[0] * (x - 1);
                int cellY = (y - 1) * cellSize[1];
                int startX = -1;
                int startY = -1;
                if (restX > 0) {
                    startX = 0;
                    cellX += cellSize[0];
                }
                if (restY > 0) {
                    startY = 0;
                    cellY += cellSize[1];
                }

                // 每个格子的四个子块偏移
                byte[][] subCellOffsets = new byte[][]{
                        {0, 0},
                        {hw, 0},
                        {hw, hh},
                        {0, hh}
                };

                for (int j = 0; j < 2; j++) {
                    for (int i = 0; i < 2; i++) {
                        // Cells off the grid are skipped rather than treated as walls; the earlier
                        // edge test already covers the map border.
                        int cx = x + startX + i;
                        if (cx < 0 || cx >= viewBounds[10]) {
                            continue;
                        }
                        int cy = y + startY + j;
                        if (cy < 0 || cy >= viewBounds[11]) {
                            continue;
                        }

                        short[] subCell = new short[4];
                        subCell[0] = (short) (cellSize[0] * i + cellX);
                        subCell[1] = (short) cellY;
                        subCell[2] = (short) (subCell[0] + cellSize[0]);
                        subCell[3] = (short) (subCell[1] + cellSize[1]);

                        if (!GameCanvas.intersects(atkRect, subCell)) {
                            continue;
                        }

                        int cellIdx = (mapLayerB[cy][cx] >> gridParams[1] & gridMasks[0]) * 2;

                        // A cell with no tile blocks.
                        if (cellIdx < 2) {
                            return mover;
                        }

                        // When all four quarters are set, the whole cell blocks.
                        if ((tileFlags[cellIdx - 1] & 0xf) == 15) {
                            return mover;
                        }
                        if ((tileFlags[cellIdx - 1] & 0xf) == 0) {
                            continue;
                        }

                        // Each blocked quarter becomes a box inset 2 px on every side: in a 16 px
                        // cell a quarter is 8 by 8 and its box 4 by 4. Quarter 2 of the cell at
                        // (96, 192) tests {106, 202, 110, 206}.
                        for (int corner = 0; corner < 4; corner++) {
                            if ((tileFlags[cellIdx - 1] >> corner & 1) != 0) {
                                short[] xRect = new short[4];
                                xRect[0] = (short) (cellSize[0] * i + cellX + subCellOffsets[corner][0] + 2);
                                xRect[1] = (short) (subCellOffsets[corner][1] + cellY + 2);
                                xRect[2] = (short) (xRect[0] + hw - 4);
                                xRect[3] = (short) (xRect[1] + hh - 4);

                                if (!GameCanvas.intersects(atkRect, xRect)) {
                                    continue;
                                }
                                // A mover with flags[13] 1, moving without an action, is turned by
                                // slide tiles through player.lastAction. dx and dy are stored
                                // biased by 31. The new direction is (dx + facing) % 4 for even
                                // facings and (dy + facing) % 4 for odd ones, so facing 2 with dx
                                // 1 gives 3. Any negative result becomes 3.
                                if (mover.flags[13] == 1 && action == null) {
                                    int dx = (tileFlags[cellIdx - 1] >> 4 & 0x3f) - 31;
                                    int dy = (tileFlags[cellIdx - 1] >> 10 & 0x3f) - 31;
                                    // 冰面等滑动地块改变玩家方向
                                    if (dx != 0 || dy != 0) {
                                        if (mover.flags[9] % 2 == 0) {
                                            player.lastAction = (byte) ((dx + mover.flags[9]) % 4);
                                        } else {
                                            player.lastAction = (byte) ((dy + mover.flags[9]) % 4);
                                        }
                                        if (player.lastAction < 0) {
                                            player.lastAction = 3;
                                        }
                                    }
                                }
                                return mover;
                            }
                        }
                    }
                    // Moves to the next row of the block. cellX stays the same, since the column
                    // offset is added per cell.
                    cellY += cellSize[1];
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Updates each queued SkillAction except those whose params[3] is -1. enterMap refills the
     * queue with 10 fresh slots.
     */
    public final void updateSkillActions() {
        for (int s = 0; s < stageManager.queue.size(); s++) {
            if (((SkillAction) stageManager.queue.elementAt(s)).params[3] != -1) {
                ((SkillAction) stageManager.queue.elementAt(s)).update();
            }
        }
    }

    /**
     * Updates the framed monsters in order and stops at the first whose update returns true, so
     * the later monsters wait for the next tick.
     */
    public final void updateMonsters(int aimX, int aimY) {
        for (int i = 0; i < monsters.size(); i++) {
            Actor e = (Actor) monsters.elementAt(i);
            if (e.frames != null && e.update(aimX, aimY)) {
                break;
            }
        }
    }

    // 跨天时清零每日统计
    public final void enableDailyReset(long now) {
        // Works on GameCanvas.gameContext, not on this. A firstPlayTime of -1 counts as a reset,
        // so the first call stores now and saves.
        int reset = 0;
        if (GameCanvas.gameContext.firstPlayTime == -1L) {
            GameCanvas.gameContext.firstPlayTime = now;
            reset = 1;
        } else {
            long last = GameCanvas.gameContext.firstPlayTime;
            Date lastDate = new Date(last);
            Date nowDate = new Date(now);
            // Both times are cut to midnight in the default time zone, so days counts calendar
            // days: 23:50 on one day and 00:10 on the next give 1.
            Calendar lastDay = Calendar.getInstance();
            lastDay.setTime(lastDate);
            lastDay.set(Calendar.HOUR_OF_DAY, 0);
            lastDay.set(Calendar.MINUTE, 0);
            lastDay.set(Calendar.SECOND, 0);
            lastDay.set(Calendar.MILLISECOND, 0);
            Calendar today = Calendar.getInstance();
            today.setTime(nowDate);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            int days = (int) ((today.getTime().getTime() - lastDay.getTime().getTime()) / 86400000L);
            // A clock set back gives a negative count and no reset.
            if (days != 0 && days > 0) {
                for (int i = 0; i < GameCanvas.gameContext.dailyCounters.length; i++) {
                    GameCanvas.gameContext.dailyCounters[i] = 0;
                }
                // firstPlayTime becomes the time of this reset.
                GameCanvas.gameContext.firstPlayTime = now;
                reset = 1;
            }
        }
        // Saves only when the time or the counters changed.
        if (reset != 0) {
            this.canvas.saveRecords();
        }
    }

    /**
     * Draws one frame from the state tick left behind, and draws nothing while pausedFlag is set.
     * The world layers draw unless worldHidden is set or no view exists. On top comes the open
     * screen, or the digit challenge and darkness overlay when no screen is open.
     */
    final void render(Graphics g) {
        if (!pausedFlag) {
            if (!worldHidden && view != null) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                view.drawBackground(g);
                // Tiles are drawn only when neither the flash nor the darkness draws.
                if (!view.drawFlash(g) && !view.drawDarkness(g)) {
                    view.drawTiles(g);
                }
                // Each drop draws centred on its map position, offset by the scroll in viewBounds
                // 6 and 7. Type 4 uses frame 21. Types 5, 6 and 7 take the frame from a column of
                // the material, consumable and special tables, and other types take it from the
                // equipment table.
                for (int i = 0; i < stageManager.pending.size(); i++) {
                    short[] item = (short[]) stageManager.pending.elementAt(i);
                    byte frame;
                    if (item[3] == 4) {
                        frame = 21;
                    } else if (item[3] == 5) {
                        frame = (byte) GameCanvas.getTableValue(this.canvas.materialTable, item[0], 6, null);
                    } else if (item[3] == 6) {
                        frame = (byte) GameCanvas.getTableValue(this.canvas.consumableTable, item[0], 14, null);
                    } else if (item[3] == 7) {
                        frame = (byte) GameCanvas.getTableValue(this.canvas.specialTable, item[0], 10, null);
                    } else {
                        frame = (byte) GameCanvas.getTableValue(this.canvas.equipmentTable, item[0], 14, null);
                    }
                    this.canvas.drawSprite(g, this.canvas.numImages, item[1] + viewBounds[6] - 8, item[2] + viewBounds[7] - 8, 9, frame, clipBounds);
                }
                view.drawObjects(g);
                // flashCounter counts down once per drawn frame.
                if (view.flashCounter > 0) {
                    view.flashCounter--;
                }
                if (view.shakeDuration > 0) {
                    // Moves the origin by minus the shake offsets before the particles, minimap
                    // and HUD draw.
                    g.translate(-view.shakeOffsetX, -view.shakeOffsetY);
                }
                // Particle mode follows the same scene ranges as enterMap and tick.
                if (particles != null && !view.darkened) {
                    int mode = 0;
                    if (sceneId >= 2 && sceneId <= 3 || sceneId >= 13 && sceneId <= 15 || sceneId == 18) {
                        mode = 2;
                    }
                    if (sceneId >= 20 && sceneId <= 22 || sceneId >= 26 && sceneId <= 28) {
                        mode = 1;
                    }
                    for (int i = 0; i < particles.length; i++) {
                        particles[i].draw(g, mode);
                    }
                }
                // 小地图
                if (!player.introMode && zoomMode != 0) {
                    // Minimap at y 35, with markers scaled by drawScale. The player at tile (10,
                    // 5) with cellScale 4 and drawScale 2 draws at (41, 56) as a 4 px square; in
                    // other cases markers are 2 px.
                    if (zoomMode == 1) {
                        g.drawImage(mapImage, 0, 35, 0);
                    } else {
                        g.drawImage(mapImageMasked, 0, 35, 0);
                    }
                    // Type 50 items are marked in red and the player in blue.
                    g.setColor(16711680);
                    for (int i = 0; i < items.size(); i++) {
                        Actor item = (Actor) items.elementAt(i);
                        if ((item.typeFlags >> 4 & 0x3f) == 50) {
                            g.fillRect(item.flags[0] * drawScale * cellScale / 2 + mapOffsetX, item.flags[1] * drawScale * cellScale / 2 + mapOffsetY + 35,
                                    cellScale > 2 && drawScale == 2 ? 4 : 2, cellScale > 2 && drawScale == 2 ? 4 : 2);
                        }
                    }
                    g.setColor(255);
                    g.fillRect(mapOffsetX + player.flags[0] * drawScale * cellScale / 2, mapOffsetY + player.flags[1] * drawScale * cellScale / 2 + 35,
                            cellScale > 2 && drawScale == 2 ? 4 : 2, cellScale > 2 && drawScale == 2 ? 4 : 2);
                }
                player.draw(g);
                // Only the oldest toast draws, on a frame band at y 75, and its text shows once
                // its y has risen to screenHeight - 30.
                if (!player.introMode && !toastsHidden) {
                    for (int i = 0; i < toastQueue.size() / 2; i++) {
                        if (i == 0) {
                            this.canvas.drawTiledFrame(g, -20, 75, GameCanvas.screenWidth + 40, 30, 12, 12, 8, 0);
                        }
                        if (i > 0) {
                            break;
                        }
                        if (((int[]) toastQueue.elementAt(1))[0] <= GameCanvas.screenHeight - 30) {
                            GameCanvas.drawLabelShadow(toastQueue.elementAt(0).toString(), GameCanvas.screenWidth / 2, (30 - this.canvas.font.getHeight()) / 2 + 75, g);
                        }
                    }
                }
                // Boss bar a third of the screen wide, with statusText outlined below it.
                if (player.bossBarShown) {
                    g.setColor(0);
                    g.drawRect(GameCanvas.screenWidth / 8 + 70, 2, GameCanvas.screenWidth / 3, 8);
                    g.setColor(16711680);
                    // The bar width is a third of the screen times bossStats[1] / bossStats[0]. On a 240
                    // px screen, 150 of 300 gives 40 px. bossStats[0] must not be 0.
                    g.fillRect(GameCanvas.screenWidth / 8 + 71, 3, GameCanvas.screenWidth / 3 * player.bossStats[1] / player.bossStats[0], 7);
                    g.setFont(this.canvas.font);
                    GameCanvas.drawTextOutlined(player.statusText, GameCanvas.screenWidth / 2 - this.canvas.font.stringWidth(player.statusText) / 2, 40, g, 16777215, 0, 36);
                }
                view.drawForeground(g);
            }
            // ItemMenu.lastSelected names the screen class at dialogList index 0; tick set it to
            // match when it created the screen.
            if (ItemMenu.lastSelected != -1) {
                if (dialogList != null && dialogList.size() != 0) {
                    worldHidden = false;
                    switch (ItemMenu.lastSelected) {
                        case 0:
                            ((AttributeScreen) dialogList.elementAt(0)).draw(g);
                            break;
                        case 1:
                            ((RefineScreen) dialogList.elementAt(0)).draw(g);
                            break;
                        case 2:
                            ((SkillScreen) dialogList.elementAt(0)).draw(g);
                            break;
                        case 3:
                            ((ForgeScreen) dialogList.elementAt(0)).draw(g);
                            break;
                        case 4:
                            ((TaskScreen) dialogList.elementAt(0)).draw(g);
                            break;
                        case 5:
                            ((TaskListPanel) dialogList.elementAt(0)).draw(g);
                            break;
                        case 6:
                            ((StatAllocationPage) dialogList.elementAt(0)).draw(g);
                            break;
                        case 7:
                            ((AchievementScreen) dialogList.elementAt(0)).draw(g);
                            break;
                        case 8:
                            ((ChoicePanel) dialogList.elementAt(0)).draw(g);
                            break;
                        case 9:
                            ((ShopScreen) dialogList.elementAt(0)).draw(g);
                            break;
                        case 10:
                            ((PetBattleScreen) dialogList.elementAt(0)).draw(g);
                            break;
                        case 11:
                            ((AboutScreen) dialogList.elementAt(0)).draw(g);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // 数字输入挑战：显示当前数字与倒计时条
                if (accessState(0, 0, false) == 19) {
                    // State 19 shows the digit to press and a bar codeTimer * 79 / 60 px wide: 60
                    // ticks fill 79 px and 30 ticks fill 39 px.
                    this.canvas.drawSprite(g, this.canvas.numImages, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 80, 7, codeDigits[codeIndex] - 48, null);
                    g.setColor(16777215);
                    g.drawRect(GameCanvas.screenWidth / 2 - 40, GameCanvas.screenHeight / 2 - 60, 80, 5);
                    g.setColor(65280);
                    g.fillRect(GameCanvas.screenWidth / 2 - 39, GameCanvas.screenHeight / 2 + 1 - 60, codeTimer * 79 / 60, 4);
                }
                // A darkened view covers everything with black.
                if (view.darkened) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                // Cleared only on this path, when no screen is open.
                dirtyFlags = 0;
            }
        }
    }

    /**
     * Loads map mapId and sets it up. px < 0 keeps the player and mount positions and swaps only
     * their sprite sets; px >= 0 places them and sets their action from param. keepState true
     * keeps the current items and monsters instead of building them from the grid. Returns false,
     * with running set, when the canvas cannot load the map.
     */
    public final boolean enterMap(int mapId, int px, int py, int param, boolean keepState) {
        // The first map after resetGame ends intro mode and resets the player.
        if (player.introMode) {
            player.introMode = false;
            player.reset();
        }
        this.canvas.animFrame = 0;
        player.flags[75] = player.flags[31];
        player.flags[22] = player.flags[32];
        player.comboTimer = 0;
        // Float texts, toasts and messages do not carry over between maps.
        player.floatTexts.removeAllElements();
        toastQueue.removeAllElements();
        messageQueue.removeAllElements();

        sceneId = (byte) mapId;

        // In these scenes MoveController.toggled is cleared, so a placed player gets action 0
        // rather than 12 below.
        if (sceneId == 0 || sceneId == 8 || sceneId == 15 || sceneId == 18 || sceneId == 19 || sceneId == 24 || sceneId == 31 || sceneId == 32 || sceneId == 40 || sceneId == 42 || sceneId == 43 || sceneId == 44 || sceneId == 48 || sceneId == 51 || sceneId == 54 || sceneId == 55 || sceneId == 56 || sceneId == 57 || sceneId == 58 || sceneId == 59) {
            MoveController.toggled = false;
        }

        int particleType = 0;
        particles = null;

        // These scene ranges must match the particle modes in render and tick. They
        // give mode 2 with a 30% chance and mode 1 with a 50% chance.
        if (sceneId >= 2 && sceneId <= 3 || sceneId >= 13 && sceneId <= 15 || sceneId == 18) {
            if (randomInt(100) < 30) {
                particleType = 2;
            }
        }
        if (sceneId >= 20 && sceneId <= 22 || sceneId >= 26 && sceneId <= 28) {
            if (randomInt(100) < 50) {
                particleType = 1;
            }
        }

        // Only types 1 and 2 can be chosen above, and both make 100 particles.
        if (particleType > 0) {
            switch (particleType) {
                case 1:
                case 2:
                case 3:
                    particles = new Particle[100];
                    break;
                case 4:
                    particles = new Particle[5];
                    break;
                case 5:
                    particles = new Particle[1];
                    break;
                default:
                    break;
            }
            int j = 0;
            while (j < particles.length) {
                particles[j] = new Particle(this, particleType);
                j++;
            }
        }

        // On failure the player sees labels[10] with the map id, and tick idles because running is
        // true.
        if (!this.canvas.loadMap(mapId, this)) {
            DialogManager.getInstance(this).showImage(GameCanvas.formatTemplate(this.canvas.labels[10], new String[]{"" + mapId}), null, 0);
            running = true;
            return false;
        }

        System.gc();

        // Collision cell size. Kind 5 is square at gridParams[10]. Kinds 4, 3 and 2 scale [10] by
        // 24/33, 24/42 and 24/44, so 44 in kind 2 gives 24. Other kinds use [10] and [11].
        switch (gridParams[0]) {
            default:
                cellSize[0] = gridParams[10];
                cellSize[1] = gridParams[11];
                break;
            case 5:
                cellSize[0] = gridParams[10];
                cellSize[1] = gridParams[10];
                break;
            case 4:
                cellSize[0] = (byte) (gridParams[10] * 24 / 33);
                cellSize[1] = cellSize[0];
                break;
            case 3:
                cellSize[0] = (byte) (gridParams[10] * 24 / 42);
                cellSize[1] = cellSize[0];
                break;
            case 2:
                cellSize[0] = (byte) (gridParams[10] * 24 / 44);
                cellSize[1] = cellSize[0];
                break;
        }

        // Slot 2 holds the current map id, which getTileFlag(-1, ...) reads; ids above 255 would
        // spill into slot 3.
        accessState(2, mapId, true);

        // Clears the 16-bit slots of accessState.
        counters[2] = 0;

        // Entry 0 of row 1 is the player's sprite set.
        if (rowBounds[1].length > 0) {
            short trigFirst = rowBounds[1][0];
            if (px >= 0) {
                player.init(px, py, this.canvas.mapTriggers[trigFirst], this.canvas.mapIds[trigFirst], 0, trigFirst);
                if (!MoveController.toggled) {
                    // Action 12 when MoveController.toggled is still set, and 0 otherwise.
                    player.setAction(param, param, 0);
                } else {
                    player.setAction(param, param, 12);
                }
            } else {
                player.frames = this.canvas.mapTriggers[trigFirst];
                player.typeFlags = this.canvas.mapIds[trigFirst];
            }
        }

        // The mount uses the first row 1 trigger whose type field equals mountType, or entry 0
        // when none does.
        if (player.mountType > 0) {
            mountSprite.flags[40] = 0;

            int index = 0;
            while (true) {
                if (index >= rowBounds[1].length) {
                    index = 0;
                    break;
                }
                short trig = rowBounds[1][index];
                if ((this.canvas.mapIds[trig] >> 4 & 0x3f) == player.mountType) {
                    break;
                }
                index++;
            }

            short mountId = rowBounds[1][index];
            int mountInfo = this.canvas.mapIds[mountId];
            short[][] mountFrames = this.canvas.mapTriggers[mountId];
            if (px >= 0) {
                mountSprite.init(px, py, mountFrames, mountInfo, 0, mountId);
                mountSprite.setAction(param, param, 0);
            } else {
                mountSprite.frames = this.canvas.mapTriggers[mountId];
                mountSprite.typeFlags = this.canvas.mapIds[mountId];
            }
        }
        // With keepState false, items and monsters are rebuilt from the grid.
        if (!keepState) {
            items.removeAllElements();
            monsters.removeAllElements();

            // On a first visit the map gets a fresh tileData array of 1s and state 2, which runs
            // the map's script 0 before the usual ones. Later visits use state 1.
            if (tileData[mapId] == null) {
                tileData[mapId] = new byte[mapLayerA.length + 1];
                for (int j = 0; j < tileData[mapId].length; j++) {
                    tileData[mapId][j] = 1;
                }
                accessState(0, 2, true);
            } else {
                accessState(0, 1, true);
            }

            // 按地图格创建物件与怪物
            for (int row = 0; row < mapLayerB.length; row++) {
                for (int k = 0; k < mapLayerB[row].length; k++) {
                    // Each cell packs an item, a monster and a tile field, read with shifts
                    // gridParams[2] to [4] and masks gridMasks[1] to [3].
                    int itemType = mapLayerB[row][k] >> gridParams[2] & gridMasks[1];
                    int monsterType = mapLayerB[row][k] >> gridParams[3] & gridMasks[2];
                    int tileL = mapLayerB[row][k] >> gridParams[4] & gridMasks[3];
                    if (monsterType > 0 || tileL > 0 || itemType > 0) {
                        int info = 0;
                        short[][] tiles = null;
                        // The monster and item fields are 1-based indexes into rowBounds rows 1
                        // and 0. When both are set, the item's trigger wins.
                        if (monsterType > 0) {
                            monsterType = rowBounds[1][monsterType - 1];
                            info = this.canvas.mapIds[monsterType];
                            tiles = this.canvas.mapTriggers[monsterType];
                        }
                        if (itemType > 0) {
                            short trig = rowBounds[0][itemType - 1];
                            info = this.canvas.mapIds[trig];
                            tiles = this.canvas.mapTriggers[trig];
                            itemType = trig;
                        }

                        // Framed actors other than types 50 and 40 are solid.
                        boolean solid = tiles != null && (info >> 4 & 0x3f) != 50 && (info >> 4 & 0x3f) != 40;

                        Actor mapTile = new Actor(this);
                        mapTile.allocate(solid);
                        mapTile.init(k, row, tiles, info, tileL, monsterType);
                        // A cell with an item field is kept only for types 50 and 40, with
                        // flags[7] cleared; other item types are dropped. Cells without an item
                        // field go to monsters.
                        if (itemType > 0) {
                            if ((info >> 4 & 0x3f) == 50 || (info >> 4 & 0x3f) == 40) {
                                mapTile.flags[7] = 0;
                                items.addElement(mapTile);
                            }
                        } else {
                            monsters.addElement(mapTile);
                        }
                    }
                }
            }
        }

        // Runs after the actor lists are built, since type 40 items draw on the minimap.
        buildMapLayers();

        // Map 136 skips the per-map reset of the view, screens, skill slots, toast, visit mark and
        // path finder.
        if ((sceneId & 0xff) != 136) {
            if (view == null) {
                view = camera = new TileLayer(this);
            }
            view.reset();

            dialogList.removeAllElements();
            ItemMenu.lastSelected = -1;

            player.comboHits = 0;

            cutsceneActive = false;
            player.bossBarShown = false;
            bossAlive = false;
            dialogOpen = false;
            showHud = false;
            flashTimer = 0;

            player.selectSkill(mapId);

            stageManager.pending.removeAllElements();
            // A fresh queue of 10 SkillAction slots.
            stageManager.queue = new Vector(20);

            for (int j = 0; j < 10; j++) {
                SkillAction sa = new SkillAction(this);
                stageManager.queue.addElement(sa);
            }

            toastsHidden = false;

            String text = GameCanvas.getLine(this.canvas.labels[7], sceneId);
            // Queues the map name as a toast unless the newest toast text is helpTexts[39]. Its y
            // starts below the screen, one lineHeight lower for each toast already queued.
            if (toastQueue.size() <= 1 || !helpTexts[39].equals(toastQueue.elementAt(toastQueue.size() - 2).toString())) {
                int[] effect = new int[2];
                effect[0] = GameCanvas.screenHeight - 30 + toastQueue.size() / 2 * this.canvas.lineHeight;
                effect[1] = 16777215;
                toastQueue.addElement(text);
                toastQueue.addElement(effect);
            }

            // Marks the map as visited, then checks achievement 12, which needs all 60 marks.
            if ((sceneId & 0xff) < sceneFlags.length) {
                sceneFlags[sceneId] = 1;
            }

            unlockAchievement(12);

            // Path finder over the grid's columns and rows, with the blocked cells read from
            // mapLayerB.
            pathFinder = new PathFinder(this, DIRECTION_TABLE, mapLayerB[0].length, mapLayerB.length);
            pathFinder.loadBlockedCells(mapLayerB);
        }

        return true;
    }

    // 按深度值二分插入绘制列表
    public final boolean insertSortedSprite(Actor sprite) {
        boolean result;

        // Only sprites within clipBounds that have frames are inserted, and the return value says
        // whether this one was.
        if (result = sprite.isInView(clipBounds) && sprite.frames != null) {
            int num, pos, max, min;

            if (sortedSprites.size() == 0) {
                sortedSprites.addElement(sprite);
            } else {
                pos = sprite.getSortKey(gridParams[0]);

                min = 0;
                max = sortedSprites.size() - 1;
                num = (min + max) / 2;

                // Keys not above the first entry go to the front, and keys not below the last go
                // to the end. Any other key is placed by a binary search.
                if (pos <= ((Actor) sortedSprites.elementAt(0)).getSortKey(gridParams[0])) {
                    sortedSprites.insertElementAt(sprite, 0);
                } else if (pos < ((Actor) sortedSprites.elementAt(max)).getSortKey(gridParams[0])) {
                    // For example, with keys 10, 20, 30, 40 and key 25, num goes 1, 2, 1; the
                    // range closes at min 1 and the sprite goes to index 2. On an equal key the
                    // search stops and inserts right after that entry.
                    do {
                        if ((max - min) <= 1) {
                            num = min;
                            break;
                        }
                        if (pos == ((Actor) sortedSprites.elementAt(num)).getSortKey(gridParams[0])) {
                            break;
                        }
                        if (pos > ((Actor) sortedSprites.elementAt(num)).getSortKey(gridParams[0])) {
                            min = num;
                            num = (min + max) / 2;
                            continue;
                        }
                        max = num;
                        num = (min + max) / 2;
                    }
                    while (true);
                    sortedSprites.insertElementAt(sprite, num + 1);
                } else {
                    sortedSprites.insertElementAt(sprite, max + 1);
                }
            }
        }
        return result;
    }

    /**
     * Moves (lx, ly) by offZ steps in direction dir (down, right, up, left) through the projection
     * coefficients gridParams[6] to [9] divided by [11]. The result is written into viewBounds[0]
     * and [1], and viewBounds itself is returned, so the next conversion overwrites it. With [6] =
     * [8] = [11] and [7] = [9] = 0, dir 1 with offZ 3 moves the point 3 px right.
     */
    final short[] toIsoPoint(int lx, int ly, int offZ, int dir) {
        int dx = DIRECTION_TABLE[dir][0] * offZ;
        int dy = DIRECTION_TABLE[dir][1] * offZ;
        int ix = (gridParams[6] * dx / gridParams[11] + gridParams[9] * dy / gridParams[11]);
        int iy = dy * gridParams[8] / gridParams[11];

        iy = -dx * gridParams[7] / gridParams[11] + iy;

        viewBounds[0] = (short) (ix + lx);
        viewBounds[1] = (short) (iy + ly);
        return viewBounds;
    }

    /**
     * Inverse of toScreenPoint, written into viewBounds[0] (column) and [1] (row). isBlock true
     * gives cells, and -1 for negative values. isBlock false multiplies by cellSize first, giving
     * pixels of the unprojected grid. With [6] = [8] = [10] = [11] = 16 and [7] = [9] = 0, the
     * point (56, 40) gives cell (3, 2).
     */
    final short[] toGridPoint(int x, int y, boolean isBlock) {
        short[] out = viewBounds;

        int myX, myY;

        myY = gridParams[7] * x + gridParams[6] * y;
        myY -= viewBounds[10] * gridParams[7] * gridParams[6];

        if (!isBlock) {
            myY *= cellSize[1];
        }

        if (myY < 0 && isBlock) {
            out[1] = -1;
        } else {
            out[1] = (short) (myY / (gridParams[7] * gridParams[9] + gridParams[6] * gridParams[8]));
        }

        myX = x;

        if (gridParams[0] == 5) {
            myX -= gridParams[10] >> 1;
        }

        myX = gridParams[8] * myX - gridParams[9] * y + gridParams[9] * gridParams[7] * viewBounds[10];

        if (!isBlock) {
            myX *= cellSize[0];
        }

        if (myX < 0 && isBlock) {
            out[0] = -1;
        } else {
            out[0] = (short) (myX / (gridParams[6] * gridParams[8] + gridParams[9] * gridParams[7]));
        }

        return out;
    }

    /**
     * Centre pixel of cell (lx, ly). x is [6] * lx + [9] * ly plus half a cell, with another half
     * for kind 5. y is [8] * ly plus [7] times the number of columns right of lx, plus half a
     * cell. In the square example, cell (3, 2) gives (56, 40). A null out writes into viewBounds.
     */
    final short[] toScreenPoint(int lx, int ly, short[] out) {
        if (out == null) {
            out = viewBounds;
        }

        out[0] = (short) (gridParams[6] * lx + gridParams[9] * ly);

        out[1] = (short) (gridParams[8] * ly + gridParams[7] * (viewBounds[10] - lx - 1));

        if (gridParams[0] == 5) {
            out[0] += gridParams[10] >> 1;
        }

        out[0] += gridParams[10] >> 1;

        out[1] += gridParams[11] >> 1;

        return out;
    }

    /**
     * True in every state except play (4).
     */
    protected final boolean outOfPlay() {
        return accessState(0, 0, false) != 4;
    }

    /**
     * Runs one frame with the pointer or key values x and y. Returns true while running is set and
     * false otherwise.
     */
    final boolean tick(int x, int y) {
        boolean finished;
        if (running) {
            if (deathNoticePending) {
                DialogManager.getInstance(this).showImage("你已死亡，游戏结束", null, 2);
                deathNoticePending = false;
            }
            finished = true;
        } else {
            // Counts frames; script steps 12 and 13 add one more count on their own ticks.
            counters[0]++;
            int state = accessState(0, 0, false);

            if (pausedFlag) {
                pausedFlag = false;
                this.canvas.resetInput();
                this.canvas.resetPointer();
            }
            // Cases 2, 1 and 3 have no break between them. State 2, used on a first map visit,
            // runs script 0 of the map and then the state 1 work. All three end in state 16, which
            // queues script 1 and enters 18. When the script list empties, 18 restores saveSlot 4.
            switch (state) {
                case 2:
                    combatManager.startScript(0, true);
                case 1:
                    combatManager.startScript(1, true);
                    for (int i = 0; i < monsters.size(); i++) {
                        if (((Actor) monsters.elementAt(i)).frames != null) {
                            ((Actor) monsters.elementAt(i)).refresh();
                        }
                    }
                    dirtyFlags |= 3;
                case 3:
                    accessState(0, 16, true);
                    break;
                case 4:
                    // Skill cooldowns, the combo timer, the buff timer and the two countdowns each
                    // lose one per tick and stop at 0. When the combo runs out comboHits is
                    // cleared, and when the buff runs out buffType is cleared.
                    for (int j = 0; j < 6; j++) {
                        if (player.cooldowns[j] > 0) {
                            player.cooldowns[j]--;
                            if (player.cooldowns[j] <= 0) {
                                player.cooldowns[j] = 0;
                            }
                        }
                    }

                    if (player.comboTimer > 0) {
                        player.comboTimer--;
                        if (player.comboTimer <= 0) {
                            player.comboTimer = 0;
                            player.comboHits = 0;
                        }
                    }

                    if (player.buffTime > 0) {
                        player.buffTime--;
                        if (player.buffTime <= 0) {
                            player.buffTime = 0;
                            player.buffType = 0;
                        }
                    }

                    if (player.cooldown > 0) {
                        player.cooldown = (short) (player.cooldown - 1);
                        if (player.cooldown <= 0) {
                            player.cooldown = 0;
                        }
                    }

                    if (cooldown > 0) {
                        cooldown--;
                        if (cooldown <= 0) {
                            cooldown = 0;
                        }
                    }

                    collectDrops();

                    // A new achievement (latestAchievement) is announced once, as a toast like the map name.
                    if (achievementPending) {
                        // The toast is queued once per unlock, below any toasts already queued.
                        achievementPending = false;
                        int[] effect = {GameCanvas.screenHeight - 30 + toastQueue.size() / 2 * this.canvas.lineHeight, 16777215};
                        toastQueue.addElement("\u8fbe\u6210\u6210\u5c31\uff1a" + achievementNames[latestAchievement]);
                        toastQueue.addElement(effect);
                    }

                    // 生命值低于阈值时自动使用药水，耗尽则死亡
                    if (player.hp[0] < player.hp[1] * thresholds[0] / 100) {
                        // At 0 HP the player dies once, since BattleScene.stopped blocks repeats.
                        // Otherwise, below the threshold, the first stocked potion of ids 3, 2, 1,
                        // 0 is used, and its count is lowered in both stageManager and itemStock.
                        if (player.hp[0] <= 0 && !BattleScene.stopped) {
                            player.flags[46] = 7;
                            BattleScene.stopped = true;
                            player.setAction(player.flags[9], player.flags[11], 5);
                        } else if (!BattleScene.stopped) {
                            if (player.itemStock[3][2] > 0) {
                                player.useItem(3);
                                stageManager.adjustCount(3, 8, -1, false);
                                player.itemStock[3][2]--;
                            } else if (player.itemStock[2][2] > 0) {
                                player.useItem(2);
                                stageManager.adjustCount(2, 8, -1, false);
                                player.itemStock[2][2]--;
                            } else if (player.itemStock[1][2] > 0) {
                                player.useItem(1);
                                stageManager.adjustCount(1, 8, -1, false);
                                player.itemStock[1][2]--;
                            } else if (player.itemStock[0][2] > 0) {
                                player.useItem(0);
                                stageManager.adjustCount(0, 8, -1, false);
                                player.itemStock[0][2]--;
                            }
                        }
                    }
                    // The same for MP (status[4] against status[6]) with ids 7 down to 4, but with
                    // no death check.
                    if (player.status[4] < player.status[6] * thresholds[1] / 100) {
                        if (player.itemStock[7][2] > 0) {
                            player.useItem(7);
                            stageManager.adjustCount(7, 8, -1, false);
                            player.itemStock[7][2]--;
                        } else if (player.itemStock[6][2] > 0) {
                            player.useItem(6);
                            stageManager.adjustCount(6, 8, -1, false);
                            player.itemStock[6][2]--;
                        } else if (player.itemStock[5][2] > 0) {
                            player.useItem(5);
                            stageManager.adjustCount(5, 8, -1, false);
                            player.itemStock[5][2]--;
                        } else if (player.itemStock[4][2] > 0) {
                            player.useItem(4);
                            stageManager.adjustCount(4, 8, -1, false);
                            player.itemStock[4][2]--;
                        }
                    }
                    // When player.update returns true, the rest of the frame, including the dirty
                    // work below, is skipped.
                    if (!player.update(x, y)) {
                        // The mount moves only while the player is dirty and input is not locked.
                        if (player.isDirty && !player.inputLocked) {
                            mountSprite.update(x, y);
                        }
                        updateMonsters(x, y);
                        updateSkillActions();

                        if (particles != null) {
                            int m = 0;
                            if (sceneId >= 2 && sceneId <= 3 || sceneId >= 13 && sceneId <= 15 || sceneId == 18) {
                                m = 2;
                            }
                            if (sceneId >= 20 && sceneId <= 22 || sceneId >= 26 && sceneId <= 28) {
                                m = 1;
                            }
                            for (int s = 0; s < particles.length; s++) {
                                particles[s].update(m);
                            }
                        }
                        if (!dialogOpen) {
                            view.follow(player);
                        }
                        break;
                    }
                    return false;
                case 5:
                    return false;
                // Screen states 6 to 15, 17 and 20 share one pattern. When dialogList is empty,
                // the screen is created and ItemMenu.lastSelected is set for render; after that
                // the screen gets the input each tick.
                case 6:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 0;
                        dialogList.addElement(new AttributeScreen(this));
                    }
                    ((AttributeScreen) dialogList.elementAt(0)).update(x, y);
                    break;
                case 7:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 1;
                        dialogList.addElement(new RefineScreen(this));
                    }
                    ((RefineScreen) dialogList.elementAt(0)).update(x, y);
                    break;
                case 8:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 2;
                        dialogList.addElement(new SkillScreen(this));
                    }
                    ((SkillScreen) dialogList.elementAt(0)).update(x, y);
                    break;
                case 9:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 3;
                        dialogList.addElement(new ForgeScreen(this));
                    }
                    ((ForgeScreen) dialogList.elementAt(0)).update(x, y);
                    break;
                case 10:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 4;
                        dialogList.addElement(new TaskScreen(this));
                    }
                    ((TaskScreen) dialogList.elementAt(0)).update(x, y);
                    break;
                case 11:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 5;
                        dialogList.addElement(new TaskListPanel(this));
                    }
                    ((TaskListPanel) dialogList.elementAt(0)).update(x, y);
                    break;
                case 12:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 6;
                        dialogList.addElement(new StatAllocationPage(this));
                    }
                    ((StatAllocationPage) dialogList.elementAt(0)).update(x, y);
                    break;
                case 13:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 7;
                        dialogList.addElement(new AchievementScreen(this));
                    }
                    ((AchievementScreen) dialogList.elementAt(0)).update(x, y);
                    break;
                case 14:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 8;
                        dialogList.addElement(new ChoicePanel(this));
                    }
                    ((ChoicePanel) dialogList.elementAt(0)).update(x, y);
                    break;
                case 15:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 9;
                        dialogList.addElement(new ShopScreen(this));
                    }
                    ((ShopScreen) dialogList.elementAt(0)).update(x, y);
                    break;
                case 16: {
                    spriteList.addElement(new ScriptRunner(1, 12, getTileFlag(-1, 1, 0, false), null));
                    this.canvas.saveSlot = 4;
                    accessState(0, 18, true);
                    break;
                }
                case 17:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 10;
                        dialogList.addElement(new PetBattleScreen(this));
                    }
                    ((PetBattleScreen) dialogList.elementAt(0)).update(x, y);
                    break;
                // Calls start on the newest ScriptRunner. ScriptRunner.nextState then says what
                // that runner is waiting on.
                case 18: {
                    ScriptRunner a;
                    if (spriteList.size() > 0) {
                        a = (ScriptRunner) spriteList.elementAt(spriteList.size() - 1);
                        a.start();
                    } else {
                        a = null;
                    }
                    // With no runners left, tick returns to the state in canvas.saveSlot, which
                    // the pushes in this class set to 4.
                    if (a == null) {
                        accessState(0, this.canvas.saveSlot, true);
                        break;
                    }
                    // Value 0 runs commands. Values 1 to 5 push a child runner (modes 9, 10, 13,
                    // 14, 11) for the same script and actor and move the parent past the command,
                    // so the parent resumes after the child ends.
                    switch (ScriptRunner.nextState) {
                        case 0:
                            combatManager.executeCommands(a);
                            break;
                        case 1: {
                            spriteList.addElement(new ScriptRunner(a.scriptIndex, 9, a.resultCode, a.actor));
                            ScriptRunner.nextState = 0;
                            a.scriptPos++;
                            break;
                        }
                        case 2: {
                            spriteList.addElement(new ScriptRunner(a.scriptIndex, 10, a.resultCode, a.actor));
                            ScriptRunner.nextState = 0;
                            a.scriptPos++;
                            break;
                        }
                        case 3: {
                            spriteList.addElement(new ScriptRunner(a.scriptIndex, 13, a.resultCode, a.actor));
                            ScriptRunner.nextState = 0;
                            a.scriptPos++;
                            break;
                        }
                        case 4: {
                            spriteList.addElement(new ScriptRunner(a.scriptIndex, 14, a.resultCode, a.actor));
                            ScriptRunner.nextState = 0;
                            a.scriptPos++;
                            break;
                        }
                        case 5: {
                            spriteList.addElement(new ScriptRunner(a.scriptIndex, 11, a.resultCode, a.actor));
                            ScriptRunner.nextState = 0;
                            a.scriptPos++;
                            break;
                        }
                        // Waits on the curtain: while it is active, until its height reaches 40
                        // with the view clean; otherwise, until it is back to 0.
                        case 6:
                            dirtyFlags |= 1;
                            if (view.curtainActive) {
                                if (view.curtainHeight >= 40 && !view.dirty) {
                                    ScriptRunner.nextState = 0;
                                    a.scriptPos++;
                                }
                                break;
                            }
                            if (view.curtainHeight == 0) {
                                ScriptRunner.nextState = 0;
                                a.scriptPos++;
                            }
                            break;
                        // Pans the camera until stepToward reports arrival.
                        case 7:
                            if (combatManager.stepToward(cameraX, cameraY, cameraTargetX, cameraTargetY)) {
                                showHud = false;
                                ScriptRunner.nextState = 0;
                                a.scriptPos++;
                            }
                            break;
                        case 8: {
                            // 剧情对话：'@' 前缀带表情/对齐/头像，'^' 前缀仅带说话者，'$' 指定移动到的角色
                            boolean talkMoved = false;
                            // The block is split again on every tick, so a prefix stripped below
                            // is parsed fresh on the next tick.
                            String[] text = GameCanvas.splitString(mapNames[a.scriptIndex][textBlock], '\n');
                            int num = text.length;
                            switch (textRow) {
                                case 1:
                                case 2: {
                                    // With hasTimer set, row 1 lines skip parsing and advance one
                                    // per tick.
                                    if (hasTimer && textRow == 1) {
                                        break;
                                    }
                                    char mark = text[textIndex].charAt(0);
                                    if (mark != '@' && mark != '^') {
                                        break;
                                    }
                                    text[textIndex] = text[textIndex].substring(1);

                                    int expression;
                                    short[] talkInfo;
                                    if (mark == '@') {
                                        // '@' is followed by an expression digit, an alignment
                                        // digit and a two-digit portrait, so '@1203' gives
                                        // expression 1, alignment 2 and portrait 3. Portrait n
                                        // uses frame n - 1 of the first row 1 trigger of type 51,
                                        // or of entry 0 if there is none.
                                        expression = Integer.parseInt(text[textIndex].substring(0, 1));
                                        text[textIndex] = text[textIndex].substring(1);

                                        int alignment = Integer.parseInt(text[textIndex].substring(0, 1));
                                        text[textIndex] = text[textIndex].substring(1);

                                        int portrait = Integer.parseInt(text[textIndex].substring(0, 2));

                                        DialogManager.getInstance(this).alignment = (byte) alignment;
                                        text[textIndex] = text[textIndex].substring(2);
                                        if (portrait > 0) {
                                            int b = 0;
                                            while (true) {
                                                if (b >= rowBounds[1].length) {
                                                    b = 0;
                                                    break;
                                                }
                                                short entry = rowBounds[1][b];
                                                if ((this.canvas.mapIds[entry] >> 4 & 0x3f) == 51) {
                                                    break;
                                                }
                                                b++;
                                            }
                                            talkInfo = this.canvas.mapTriggers[rowBounds[1][b]][portrait - 1];
                                        } else {
                                            talkInfo = null;
                                        }
                                    } else {
                                        talkInfo = null;
                                        expression = 0;
                                    }

                                    // '$' names who the camera pans to, using two digits if they
                                    // parse and one otherwise: '$05' gives 5, while '$5:' fails on
                                    // two digits and gives 5, taking one character. 1 is the
                                    // player; any other nonzero id selects the monsters whose
                                    // flags[13] matches. A positive expression is set on them.
                                    if (text[textIndex].charAt(0) == '$') {
                                        text[textIndex] = text[textIndex].substring(1);

                                        String twoDigits = text[textIndex].substring(0, 2);
                                        byte moverId;
                                        try {
                                            moverId = (byte) Integer.parseInt(twoDigits);
                                            text[textIndex] = text[textIndex].substring(2);
                                        } catch (Exception ee) {
                                            moverId = (byte) Integer.parseInt(text[textIndex].substring(0, 1));
                                            text[textIndex] = text[textIndex].substring(1);
                                        }

                                        if (moverId == 1) {
                                            talkMoved = combatManager.stepToward(cameraX, cameraY, player.status[0], player.status[1]);
                                            if (expression > 0) {
                                                player.effectCount = (byte) expression;
                                            }
                                        } else {
                                            talkMoved = false;
                                            for (int m = 0; m < monsters.size(); m++) {
                                                Actor monster = (Actor) monsters.elementAt(m);
                                                if (moverId != 0 && monster.flags[13] == moverId) {
                                                    if (combatManager.stepToward(cameraX, cameraY, monster.status[0], monster.status[1])) {
                                                        talkMoved = true;
                                                    }
                                                    if (expression > 0) {
                                                        monster.effectCount = (byte) expression;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        talkMoved = false;
                                    }

                                    // 冒号前为说话者名字
                                    for (int ad = 0; ad < text[textIndex].length(); ad++) {
                                        // The text before the first colon becomes the caption.
                                        if (text[textIndex].charAt(ad) != ':') {
                                            continue;
                                        }
                                        DialogManager.getInstance(this);
                                        DialogManager.caption = text[textIndex].substring(0, ad);
                                        text[textIndex] = text[textIndex].substring(ad + 1);
                                        break;
                                    }

                                    flagB = true;
                                    // Row 1 shows and advances only once the pan has arrived;
                                    // until then the same line is reparsed each tick.
                                    if (!talkMoved && textRow == 1) {
                                        break;
                                    }
                                    DialogManager.getInstance(this).showImage(text[textIndex], talkInfo, textRow);
                                    break;
                                }
                                // Rows 3 to 5 show the plain line in dialog modes 4 to 6.
                                case 3:
                                    DialogManager.getInstance(this).showImage(text[textIndex], null, 4);
                                    break;
                                case 4:
                                    DialogManager.getInstance(this).showImage(text[textIndex], null, 5);
                                    break;
                                case 5:
                                    DialogManager.getInstance(this).showImage(text[textIndex], null, 6);
                                    break;
                                default:
                                    break;
                            }
                            if (talkMoved || textRow != 1 || hasTimer) {
                                textIndex++;
                            }
                            // After the last line, the step ends.
                            if (textIndex >= num) {
                                hasTimer = false;
                                ScriptRunner.nextState = 0;
                                a.scriptPos++;
                            }
                            break;
                        }
                        // Each tick runs one round: refreshWorld, skill updates when autoFire is
                        // set, and drop pickup.
                        case 9:
                            if (roundIndex < maxRounds) {
                                roundIndex++;
                                combatManager.refreshWorld(true, true);
                                if (autoFire) {
                                    updateSkillActions();
                                }
                                collectDrops();
                                break;
                            }
                            ScriptRunner.nextState = 0;
                            a.scriptPos++;
                            break;
                        // Waits until every actor is idle, then stops all movement and asks for a
                        // re-sort.
                        case 10:
                            if (combatManager.allIdle()) {
                                for (int i = 0; i < monsters.size(); i++) {
                                    Actor monster = (Actor) monsters.elementAt(i);
                                    if (monster.frames != null) {
                                        monster.moving = false;
                                    }
                                }
                                player.moving = false;
                                player.isBusy = false;
                                dirtyFlags |= 2;
                                dialogOpen = false;
                                showHud = false;
                                ScriptRunner.nextState = 0;
                                a.scriptPos++;
                            }
                            break;
                        // Waits for the turn to finish, then hides watchedActor.
                        case 11:
                            if (combatManager.advanceTurn()) {
                                turnActive = false;
                                showHud = false;
                                watchedActor.inBounds = false;
                                ScriptRunner.nextState = 0;
                                a.scriptPos++;
                            }
                            break;
                        // While a task is selected, the TaskListPanel at dialogList index 0
                        // handles the input, with 100 ms per tick. After that the step moves on to
                        // 13.
                        case 12:
                            if (selectedTask != -1) {
                                counters[0]++;
                                ((TaskListPanel) dialogList.elementAt(0)).processResult(x, y);
                                GameCanvas.sleepMillis(100);
                                break;
                            }
                            ScriptRunner.nextState = 13;
                            break;
                        // The same for TaskScreen while lastItem is set.
                        case 13:
                            if (lastItem != -1) {
                                counters[0]++;
                                ItemMenu.lastSelected = 4;
                                ((TaskScreen) dialogList.elementAt(0)).processResult(x, y);
                                GameCanvas.sleepMillis(100);
                                break;
                            }
                            // Refreshes the cached count in column 4. Type 1 reads the stock at
                            // materialIdOffset plus the id. Type 3 counts bag entries plus equipped
                            // slots.
                            if (this.taskStates[menuColumn][0] == 1) {
                                if (this.taskStates[menuColumn][1] == 1) {
                                    this.taskStates[menuColumn][4] = countItem(this.taskStates[menuColumn][2] + player.materialIdOffset, false, false);
                                } else if (this.taskStates[menuColumn][1] == 3) {
                                    this.taskStates[menuColumn][4] = countItem(this.taskStates[menuColumn][2], true, true);
                                } else {
                                    this.taskStates[menuColumn][4] = 0;
                                }
                            }
                            // Play resumes in state 4 once the runner list empties.
                            this.canvas.saveSlot = 4;
                            ScriptRunner.nextState = 0;
                            a.scriptPos++;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Compares x with the expected digit code. A match moves to the next digit and
                // restores 60 ticks, and a match on the last digit wins (result 1). A wrong key is
                // only cleared while the timer keeps running; at 0 the challenge fails (result 2).
                case 19: {
                    updateSkillActions();
                    int result;
                    check:
                    {
                        if (x != 0) {
                            if (x == codeDigits[codeIndex]) {
                                if (codeIndex >= codeLength - 1) {
                                    result = 1;
                                    break check;
                                }
                                codeIndex++;
                                codeTimer = 60;
                            }
                            this.canvas.resetInput();
                            this.canvas.resetPointer();
                        }
                        codeTimer--;
                        if (codeTimer <= 0) {
                            codeTimer = 0;
                            result = 2;
                        } else {
                            dirtyFlags |= 1;
                            result = 0;
                        }
                    }

                    if (result > 0) {
                        // With codeState 100, success sets player action 3 and failure spawns a
                        // unit at the player's tile. In every case play resumes.
                        switch (codeState) {
                            case 100:
                                if (result == 1) {
                                    player.setAction(player.flags[9], player.flags[11], 3);
                                    break;
                                }
                                stageManager.spawnUnit(3, 3, player.tileX, player.tileY, 62);
                                break;
                            default:
                                break;
                        }
                        accessState(0, 4, true);
                        this.canvas.resetInput();
                        this.canvas.resetPointer();
                    }
                    break;
                }
                case 20:
                    if (dialogList.size() == 0) {
                        ItemMenu.lastSelected = 11;
                        dialogList.addElement(new AboutScreen(this));
                    }
                    ((AboutScreen) dialogList.elementAt(0)).update(x, y);
                    break;
                default:
                    break;
            }

            if (dirtyFlags != 0) {
                // Rebuilds the draw list from the player, the mount and the monsters; items are
                // not part of it.
                if ((dirtyFlags & 2) != 0) {
                    sortedSprites.removeAllElements();
                    insertSortedSprite(player);
                    insertSortedSprite(mountSprite);
                    for (int i = 0; i < monsters.size(); i++) {
                        insertSortedSprite((Actor) monsters.elementAt(i));
                    }
                }

                // 飘字上移并渐隐
                int effectY = GameCanvas.screenHeight - 30 - 50;
                // Float texts rise 2 px per tick until y reaches screenHeight - 80, and then the
                // text and its int[] are removed. Below screenHeight - 60, eff[1] is recomputed
                // from the height: on a 320 px screen, y 250 after the step gives 10 * 255 / 30 +
                // 140 = 225.
                for (int i = 0; i < player.floatTexts.size() / 2; i++) {
                    dirtyFlags |= 1;
                    int[] eff = (int[]) player.floatTexts.elementAt(i * 2 + 1);
                    if (eff[0] > effectY) {
                        eff[0] -= 2;
                        if (eff[0] < GameCanvas.screenHeight - 60) {
                            eff[1] = (eff[0] - effectY) * 255 / 30 + 140;
                        }
                    } else {
                        player.floatTexts.removeElementAt(i * 2);
                        player.floatTexts.removeElementAt(i * 2);
                    }
                }

                effectY = GameCanvas.screenHeight - 30 - 50;
                // Toasts move the same way.
                for (int i = 0; i < toastQueue.size() / 2; i++) {
                    dirtyFlags |= 1;
                    int[] eff = (int[]) toastQueue.elementAt(i * 2 + 1);
                    if (eff[0] > effectY) {
                        eff[0] -= 2;
                        if (eff[0] < GameCanvas.screenHeight - 60) {
                            eff[1] = (eff[0] - effectY) * 255 / 30 + 140;
                        }
                    } else {
                        toastQueue.removeElementAt(i * 2);
                        toastQueue.removeElementAt(i * 2);
                    }
                }

                // The counter of each message pair grows by one per dirty tick.
                for (int i = 0; i < messageQueue.size() / 2; i++) {
                    dirtyFlags |= 1;
                    ((int[]) messageQueue.elementAt(i * 2 + 1))[0]++;
                }
            }
            finished = false;
        }
        return finished;
    }

    /**
     * Centres the view on (posX, posY), clamped so no area outside the map shows. When the offset
     * moves or instant is set, it recomputes the visible cell range and returns true. For a 240 px
     * screen over a 640 px map, posX 100 gives offset 20, clamped to 0, and posX 600 gives -480,
     * clamped to -400.
     */
    final boolean scrollCamera(int posX, int posY, boolean instant) {
        boolean result = false;

        short oldx = viewBounds[6];
        short oldy = viewBounds[7];

        viewBounds[6] = (short) ((clipBounds[2] + clipBounds[0] >> 1) - posX);
        if (viewBounds[6] > clipBounds[0]) {
            viewBounds[6] = clipBounds[0];
        }
        if (clipBounds[2] - viewBounds[6] > viewBounds[8]) {
            viewBounds[6] = (short) (clipBounds[2] - viewBounds[8]);
        }

        viewBounds[7] = (short) ((clipBounds[3] + clipBounds[1] >> 1) - posY);
        if (viewBounds[7] > clipBounds[1]) {
            viewBounds[7] = clipBounds[1];
        }
        if (clipBounds[3] - viewBounds[7] > viewBounds[9]) {
            viewBounds[7] = (short) (clipBounds[3] - viewBounds[9]);
        }

        if (instant || oldx != viewBounds[6] || oldy != viewBounds[7]) {
            // Flat grids (kind below 2) show columns from -offset / cellWidth up to the rounded-up
            // right edge, so offset -400 with 16 px cells shows columns 25 to 40. Projected kinds
            // use the whole map.
            if (gridParams[0] < 2) {
                viewBounds[2] = (short) ((clipBounds[0] - viewBounds[6]) / gridParams[10]);
                viewBounds[4] = (short) ((clipBounds[2] - viewBounds[6] + gridParams[10] - 1) / gridParams[10]);
                viewBounds[3] = (short) ((clipBounds[1] - viewBounds[7]) / gridParams[11]);
                viewBounds[5] = (short) ((clipBounds[3] - viewBounds[7] + gridParams[11] - 1) / gridParams[11]);

                if (viewBounds[2] < 0) {
                    viewBounds[2] = 0;
                }
                if (viewBounds[3] < 0) {
                    viewBounds[3] = 0;
                }
                if (viewBounds[5] > viewBounds[11]) {
                    viewBounds[5] = viewBounds[11];
                }
                if (viewBounds[4] > viewBounds[10]) {
                    viewBounds[4] = viewBounds[10];
                }
            } else {
                viewBounds[3] = (viewBounds[2] = 0);
                viewBounds[4] = viewBounds[10];
                viewBounds[5] = viewBounds[11];
            }

            dirtyFlags |= 1;
            result = true;
        }

        return result;
    }

    // 状态位读写：0-3 号存于 counters[1] 的各字节，其余存于 counters[2]
    public final int accessState(int slot, int value, boolean write) {
        // Packs small state slots into two ints. Slots 0 to 3 are the four bytes of counters[1].
        // Slot 0 is the state that tick switches on. Slot 2 holds the current map
        // id.
        int r = 0;
        if (write) {
            if (slot < 4) {
                slot *= 8;
                // Clears the slot's byte, then ORs in value. accessState(2, 5, true) clears bits 16 to
                // 23 and stores 5 there, leaving the other slots alone. value is not masked, so a
                // value for slots 0 to 3 must stay within 0 to 255 or it spills into the next
                // slot.
                counters[1] = counters[1] & ~(255 << slot);
                counters[1] |= value << slot;
            } else {
                // Slots from 4 up are 16 bits wide. Java keeps only the low five bits of an int
                // shift count, so slot 4 (shift 64) uses bits 0 to 15, slot 5 (shift 80) uses bits
                // 16 to 31, and slot 6 uses bits 0 to 15 again.
                slot *= 16;
                counters[2] = counters[2] & ~(65535 << slot);
                counters[2] |= value << slot;
            }
        } else {
            // A read masks the same byte or half back out: counters[1] = 0x00050004 gives 4 for
            // slot 0 and 5 for slot 2.
            r = slot < 4 ? (counters[1] >> (slot * 8) & 255) : (counters[2] >> (slot * 16) & 65535);
        }
        return r;
    }

    /**
     * Each id unlocks at most once through achievementStates. id must be below 40, the size of
     * achievementCost. latestAchievement holds the latest unlock and achievementPending flags it for display.
     */
    final void unlockAchievement(int id) {
        // Some ids need a count or level first: 0 to 3 (kills, or gold of 10000 and 50000), 12
        // (all scenes visited), 16 to 21 (status[25] from 10 to 255), 25, 28, 29 (potions), 32
        // (all rewards) and 34. Ids 23, 24, 26, 30, 31 and 33, and every id without a case, unlock
        // at once. Unlocking id 11 adds 2500 points.
        switch (id) {
            case 0:
                if (killsNormal >= 50 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 1:
                if (killsNormal >= 500 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 2:
                if (player.gold >= 10000 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 3:
                if (player.gold >= 50000 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 12: {
                boolean result = true;
                // Every one of the 60 entries must be set, and maps with ids of 60 or more do not
                // count.
                for (int i = 0; i < sceneFlags.length; i++) {
                    if (sceneFlags[i] == 0) {
                        result = false;
                    }
                }
                if (result && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            }
            case 16:
                if (player.status[25] >= 10 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 17:
                if (player.status[25] >= 30 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 18:
                if (player.status[25] >= 50 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 19:
                if (player.status[25] >= 100 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 20:
                if (player.status[25] >= 175 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 21:
                if (player.status[25] >= 255 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 23:
            case 24:
            case 26:
            case 30:
            case 31:
            case 33:
                if (achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 25:
                if (killsBoss >= 10 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 28:
                if (redPotionsUsed >= 99 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 29:
                if (bluePotionsUsed >= 99 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            case 32: {
                boolean result = true;
                for (int i = 0; i < rewardDone.length; i++) {
                    if (rewardDone[i] == 0) {
                        result = false;
                    }
                }
                if (result && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
            }
            case 34:
                if (killsSmall >= 50 && achievementStates[id] == 0) {
                    achievementStates[id] = 1;
                    latestAchievement = id;
                    achievementPending = true;
                    achievementPoints = (short) (achievementPoints + achievementCost[id]);
                }
                return;
        }
        if (achievementStates[id] == 0) {
            achievementStates[id] = 1;
            latestAchievement = id;
            achievementPending = true;
            achievementPoints = (short) (achievementPoints + achievementCost[id]);
        }
    }

    // 开始新游戏时重置全部状态
    final boolean resetGame() {
        // Drops every map's tileData, so each map counts as a first visit again.
        for (int i = 0; i < tileData.length; i++) {
            tileData[i] = null;
        }
        // Clears the tick count and all state slots.
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        // Clears running so that tick works, and sets state 16 to queue script 1 on the first
        // tick.
        running = false;
        accessState(0, 16, true);
        // The managers come first, because startScript below uses combatManager.
        initManagers();
        player = battle = scene = playerState = battleScene = touchPanel = new BattleScene(this);
        mountSprite = hero = companion = statBonuses = opponent = partner = pet = menu = new MenuScreen(this);
        combatManager.startScript(0, false);
        // Each table gives size / 2 - 1 entries, so a table of size 22 gives 10. itemStock holds
        // consumables first and then materials, so material m sits at m + materialIdOffset.
        player.gemStacks = new short[this.canvas.specialTable.size() / 2 - 1][5];
        player.itemStacks = player.itemStock = new short[this.canvas.consumableTable.size() / 2 - 1 + this.canvas.materialTable.size() / 2 - 1][5];
        player.materialIdOffset = (short) (this.canvas.consumableTable.size() / 2 - 1);
        player.enchantIdOffset = (short) (this.canvas.equipmentTable.size() / 2 - 1);
        player.gemIdTable = player.shopStock = new short[this.canvas.shopTable.size() / 2 - 1][5];
        player.initStats();
        mountSprite.reset();
        ShopScreen.pageIndex2 = 0;
        // Each task row copies columns 1 to 3 from the taskTable row whose column 0 equals its
        // index, and the last such row wins. Rows with no match keep their old columns 1 to 4.
        for (int i = 0; i < taskStates.length; i++) {
            taskStates[i][0] = 0;
            for (int j = 0; j <= this.canvas.taskTable.size() / 2 - 2; j++) {
                if (GameCanvas.getTableValue(this.canvas.taskTable, j, 0, null) == i) {
                    taskStates[i][0] = 0;
                    taskStates[i][1] = (byte) GameCanvas.getTableValue(this.canvas.taskTable, j, 1, null);
                    taskStates[i][2] = (byte) GameCanvas.getTableValue(this.canvas.taskTable, j, 2, null);
                    taskStates[i][3] = (byte) GameCanvas.getTableValue(this.canvas.taskTable, j, 3, null);
                    taskStates[i][4] = 0;
                }
            }
        }
        // Resets canvas slots 21 to 32.
        for (int i = 0; i < 12; i++) {
            this.canvas.resetSlot(i + 21);
        }
        for (int i = 0; i < this.canvas.statsBuffer.length; i++) {
            this.canvas.statsBuffer[i] = 0;
        }
        killsNormal = 0;
        killsSmall = 0;
        killsBoss = 0;
        redPotionsUsed = 0;
        bluePotionsUsed = 0;
        for (int i = 0; i < sceneFlags.length; i++) {
            sceneFlags[i] = 0;
        }
        for (int i = 0; i < rewardDone.length; i++) {
            rewardDone[i] = 0;
        }
        for (int i = 0; i < achievementStates.length; i++) {
            achievementStates[i] = 0;
        }
        achievementPoints = 0;
        // For each shop row, goodsId is read as a byte and shifted into 0 to 255 (-56 becomes
        // 200), and price is a byte. Columns 3 and 4 come from the equipment, material or
        // consumable table for types 1, 2 and 3, and type 0 rows set only column 0.
        for (int i = 0; i < player.shopStock.length; i++) {
            byte type = (byte) GameCanvas.getTableValue(this.canvas.shopTable, i, 0, null);
            int goodsId = (byte) GameCanvas.getTableValue(this.canvas.shopTable, i, 1, null);
            if (goodsId < 0) {
                goodsId += 256;
                goodsId = (short) goodsId;
            }
            byte price = (byte) GameCanvas.getTableValue(this.canvas.shopTable, i, 2, null);
            player.shopStock[i][0] = type;
            if (player.shopStock[i][0] != 0) {
                player.shopStock[i][1] = (short) goodsId;
                player.shopStock[i][2] = price;
                if (player.shopStock[i][0] == 1) {
                    player.shopStock[i][3] = (short) GameCanvas.getTableValue(this.canvas.equipmentTable, player.shopStock[i][1], 1, null);
                    player.shopStock[i][4] = (short) GameCanvas.getTableValue(this.canvas.equipmentTable, player.shopStock[i][1], 14, null);
                } else if (player.shopStock[i][0] == 2) {
                    player.shopStock[i][3] = (short) GameCanvas.getTableValue(this.canvas.materialTable, player.shopStock[i][1], 2, null);
                    player.shopStock[i][4] = (short) GameCanvas.getTableValue(this.canvas.materialTable, player.shopStock[i][1], 6, null);
                } else if (player.shopStock[i][0] == 3) {
                    player.shopStock[i][3] = (short) GameCanvas.getTableValue(this.canvas.consumableTable, player.shopStock[i][1], 1, null);
                    player.shopStock[i][4] = (short) GameCanvas.getTableValue(this.canvas.consumableTable, player.shopStock[i][1], 14, null);
                }
            }
        }
        this.canvas.savePending = false;
        player.mode = 0;
        player.isLocked = false;
        for (int i = 0; i < rewardTaken.length; i++) {
            rewardTaken[i] = 0;
        }
        // The next enterMap ends intro mode and resets the player.
        player.introMode = true;
        achievementPending = false;
        this.canvas.refreshSettings();
        // Runs the daily reset against serverTime, which saves the records if it resets.
        enableDailyReset(serverTime);
        return true;
    }

    /**
     * Creates fresh script and move managers under all their names and zeroes the phases. The
     * pending drops and skill queue of the old MoveController are dropped with it.
     */
    final void initManagers() {
        combatManager = scriptRunner = new ScriptRunner(this);
        stageManager = moveController = controller = inventory = mapData = new MoveController(this);
        phaseA = 0;
        phaseC = 0;
        phaseB = 0;
    }

    /**
     * Records the index in the static payItem. Index 0 sets consumeType "0" and all others
     * "1". The purchase itself runs on the UI thread.
     */
    public final void startPayment(int index) {
        payItem = index;
        // The product code comes from PurchaseItems.itemCodes, so index must fall within that
        // array.
        GameActivity.getInstance().payInfo.productCode = PurchaseItems.itemCodes[index];
        if (index == 0) {
            GameActivity.getInstance().payInfo.consumeType = "0";
        } else {
            GameActivity.getInstance().payInfo.consumeType = "1";
        }
        // The order description is the product name followed by a fixed price text.
        GameActivity.getInstance().payInfo.orderDesc = new StringBuilder(String.valueOf(PurchaseItems.itemNames[index])).append("\u9700\u82b1\u8d39N.NN\u5143\u3002")
                .toString();
        this.canvas.onPaymentStart();
        GameActivity.getInstance().runOnUiThread(new ActivityRefresher(this));
    }

    /**
     * The offers of the story, weapon and chest gates and of the paid craft show the product's
     * page first: AboutScreen (state 20) wraps its description, its confirm buys product
     * mainMenuId and its back returns to the state the offer interrupted. (The revive, whose
     * unpaid answer PayHandler handles, and the mall buy at once.)
     */
    final void offerProduct(int index) {
        mainMenuId = index;
        aboutText = PurchaseItems.itemDescriptions[index];
        // Stores the interrupted state so that AboutScreen's back can return to it.
        this.canvas.previousSlot = accessState(0, 0, false);
        // Clearing the screen list makes state 20 create a fresh AboutScreen on the next tick.
        dialogList.removeAllElements();
        accessState(0, 20, true);
    }

    /**
     * Asks with text 6. If confirmed, it saves, drops the view, the minimap images, the dialog
     * manager and the player names, and lets the canvas free its resources. Returns whether it
     * exited. tick and render read player, so neither may run on this context afterwards.
     */
    final boolean tryExit() {
        boolean exited = false;
        if (DialogManager.getInstance(this).confirm(this.canvas.getText(6, -1), 0)) {
            this.canvas.saveGame(this);
            if (view != null) {
                view = camera = null;
            }
            if (mapImage != null) {
                mapImage = null;
            }
            if (mapImageMasked != null) {
                mapImageMasked = null;
            }
            DialogManager.getInstance(this);
            DialogManager.release();
            player = battle = scene = playerState = battleScene = touchPanel = null;
            this.canvas.releaseResources();
            System.gc();
            exited = true;
        }
        return exited;
    }

    /**
     * With zoomMode 0, drawScale is left as it was.
     */
    protected final void updateMapScale() {
        if (zoomMode != 0) {
            if (zoomMode == 1) {
                drawScale = 1;
            } else {
                drawScale = 2;
            }
        }
    }

    // 以网络响应头中的日期作为服务器时间
    public final void fetchNetworkTime() {
        // Blocks until the connection completes. URLConnection.getDate returns 0 without a Date
        // header, and an IOException leaves serverTime unchanged. The system property
        // time.server may name another server (the tests name one on this machine).
        try {
            URLConnection connection = new URL(System.getProperty("time.server", "http://www.baidu.com")).openConnection();
            connection.connect();
            serverTime = connection.getDate();
        } catch (IOException e) {
        }
    }

    /**
     * Script opcode 4 group 2 index 13 moves the story stage on by one.
     */
    final void advanceStage() {
        stage++;
    }

    /**
     * After a slot is loaded: sets the map display mode and redraws both map images, so that the
     * items loaded with the slot show on them.
     */
    final void applyMapState(int mode) {
        zoomMode = mode;
        buildMapLayers();
    }

    // Names other files use for the methods above.
    final int random(int range) { return randomInt(range); }
    final int randomRoll(int range) { return randomInt(range); }
    final int nextRandom(int range) { return randomInt(range); }
    final int accessVar(int slot, int value, boolean write) { return accessState(slot, value, write); }
    final int setState(int slot, int value, boolean write) { return accessState(slot, value, write); }
    final int switchScene(int slot, int value, boolean write) { return accessState(slot, value, write); }
    final int accessValue(int slot, int value, boolean write) { return accessState(slot, value, write); }
    final int setScreen(int slot, int value, boolean write) { return accessState(slot, value, write); }
    final int getValue(int slot, int value, boolean write) { return accessState(slot, value, write); }
    final int openScreen(int slot, int value, boolean write) { return accessState(slot, value, write); }
    /**
     * The one-argument setScreen starts a payment, while the three-argument one above is
     * accessState.
     */
    final void setScreen(int index) { startPayment(index); }
    final void openShop(int index) { offerProduct(index); }
    /**
     * changeState also starts a payment, and openShop and openMenu show the product page.
     */
    final void changeState(int index) { startPayment(index); }
    final void openMenu(int index) { offerProduct(index); }
    final void trigger(int id) { unlockAchievement(id); }
    final void refreshPanel(int id) { unlockAchievement(id); }
    final void refreshSection(int id) { unlockAchievement(id); }
    final void markEvent(int id) { unlockAchievement(id); }
    final void triggerEvent(int id) { unlockAchievement(id); }
    final void grantReward(int id) { unlockAchievement(id); }
    final short[] tileToPixel(int lx, int ly, short[] out) { return toScreenPoint(lx, ly, out); }
    final short[] gridToPixel(int lx, int ly, short[] out) { return toScreenPoint(lx, ly, out); }
    final short[] computeOffset(int lx, int ly, short[] out) { return toScreenPoint(lx, ly, out); }
    final short[] locate(int x, int y, boolean isBlock) { return toGridPoint(x, y, isBlock); }
    final short[] toTileCoords(int x, int y, boolean isBlock) { return toGridPoint(x, y, isBlock); }
    final short[] moveStep(int lx, int ly, int offZ, int dir) { return toIsoPoint(lx, ly, offZ, dir); }
    final short[] locateCell(int lx, int ly, int offZ, int dir) { return toIsoPoint(lx, ly, offZ, dir); }
    final short[] stepPosition(int lx, int ly, int offZ, int dir) { return toIsoPoint(lx, ly, offZ, dir); }
    final short[] computeTarget(int lx, int ly, int offZ, int dir) { return toIsoPoint(lx, ly, offZ, dir); }
    final Actor actorAt(int x, int y, Actor mover, SkillAction action, int aoe) { return resolveMove(x, y, mover, action, aoe); }
    final Actor findUnit(int x, int y, Actor mover, SkillAction action, int aoe) { return resolveMove(x, y, mover, action, aoe); }
    final Actor findHitActor(int x, int y, Actor mover, SkillAction action, int aoe) { return resolveMove(x, y, mover, action, aoe); }
    final Actor findActorAt(int x, int y, Actor mover, SkillAction action, int aoe) { return resolveMove(x, y, mover, action, aoe); }
    final byte scriptStart(int layer, int cellIndex, int newValue, boolean write) { return getTileFlag(layer, cellIndex, newValue, write); }
    final byte getTileIndex(int layer, int cellIndex, int newValue, boolean write) { return getTileFlag(layer, cellIndex, newValue, write); }
    final byte npcState(int layer, int cellIndex, int newValue, boolean write) { return getTileFlag(layer, cellIndex, newValue, write); }
    final byte countItems(int id, boolean inBag, boolean withEquipped) { return countItem(id, inBag, withEquipped); }
    final boolean enqueue(Actor sprite) { return insertSortedSprite(sprite); }
    final boolean setCamera(int posX, int posY, boolean instant) { return scrollCamera(posX, posY, instant); }
    final boolean centerCamera(int posX, int posY, boolean instant) { return scrollCamera(posX, posY, instant); }
    final boolean scrollTo(int posX, int posY, boolean instant) { return scrollCamera(posX, posY, instant); }
    final boolean loadMap(int mapId, int px, int py, int param, boolean keepState) { return enterMap(mapId, px, py, param, keepState); }
    /**
     * Clears the world before a slot is loaded: a new game's state, without the actors and items
     * of the map that the new game's script has entered, since the slot brings its own.
     */
    final boolean resetWorld() {
        // Everything in resetGame still runs, including the new game's script start and the daily
        // reset.
        boolean done = resetGame();
        monsters.removeAllElements();
        items.removeAllElements();
        return done;
    }
    /**
     * refineBonus(3), and each of the other two with 3, returns 1 + 2 + 3 = 6.
     */
    static int getMultiplier(int n) { return triangularSum(n); }
    static int refineBonus(int n) { return triangularSum(n); }
    static int enhanceBonus(int n) { return triangularSum(n); }
    static void refreshTasks() { finishSwap(); }
}
