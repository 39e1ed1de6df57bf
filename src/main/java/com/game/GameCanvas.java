package com.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import com.seltenor.sevn.game.GameActivity;
import com.seltenor.sevn.game.GameThread;
import java.util.Hashtable;
import java.util.Vector;
import port.midp.api.ui.ChannelInfo;
import port.midp.api.ui.Graphics;
import port.midp.api.ui.Font;

/**
 * The engine: it owns the main loop, input, drawing helpers, texts, data tables, maps, saving
 * and sound, and the GameContext that holds the world.
 */
public class GameCanvas implements Runnable {
  // ==== lifecycle, state, screen, input, saving, sound, menus, purchase flags ====
  /** The logical screen, which GameThread scales to the surface; the world is built before it has a size. */
  public static short screenWidth = 533;
  public static short screenHeight = 320;
  public static int rawWidth;
  public static int rawHeight;
  /** 100 the title, 101 play (the GameContext), 103 the save/load screen slotScreen. */
  public static int state;
  public static GameContext game;
  public static GameContext gameContext;
  public static GameCanvas instance;
  /** The save slot (1 or 2) the game was loaded from or last saved to, -1 when none. */
  public static int currentSlot = -1;
  public static boolean hasPending;
  /** Set by GameHolder before the engine exists; a loading screen shows until the loop runs. */
  public static boolean transitioning;
  public float scaleX = 1;
  public float scaleY = 1;
  /** Purchase flags (unlocks is the same array): 0 discount card, 1 double exp, 2 double gold, 3 contract weapons, 4 chests, 6 full game, 7 flight. */
  public byte[] keyStates;
  public byte[] keyBuffer;
  public byte[] frameOffsets;
  public int[] statsBuffer;
  public byte[] unlocks;
  public int[] globalScript;
  public SaveManager menuScreen;
  public SaveManager slotScreen;
  public boolean gameOver;
  public boolean captureMode;
  public boolean zoomed;
  public boolean mapReady;
  public boolean requestRestart;
  /** The system menu asked to leave the game; the loop saves and returns to the title. */
  public boolean savePending;
  public boolean musicOn;
  public boolean hudHidden;
  /** The save/load screen saves when set and loads otherwise. */
  public boolean savingToSlot;
  public byte musicId;
  /** The loop count of the music, as in MIDP: -1 forever, n plays it n times. */
  public byte musicLoops;
  /** The title menu's cursor. */
  public byte lastMenuOption;
  /** Sound effects: 0 off, 1 on. */
  public byte soundMode;
  /** The GameContext state a menu returns to (4 play, 18 the script runner). */
  public byte saveSlot;
  /** 100 while no game runs (the title and its load screen), 101 while a game runs. */
  public int gameMode;
  public int animFrame;
  public int slotReturnState;
  public int itemCount;
  public int menuSelection;
  public int tickCounter;
  public int previousSlot;
  public int menuX;
  public int menuY;
  public int menuWidth;
  public int menuItemHeight;
  public int menuLowerY;
  public int unusedSlotA;
  public int unusedSlotB;
  public int unusedSlotD;
  public int unusedSlotE;

  /** Milliseconds per frame. */
  private static final int FRAME_MS = 40;
  private static final String[] TITLE_ITEMS = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
  private static final int BUTTON_W = 180;
  private static final int BUTTON_TOP = 102;
  private static final int BUTTON_PITCH = 42;
  private volatile boolean paused;
  // A key or tap stays until it is released or reset; one released before a frame saw it
  // (fresh) is still delivered for one frame.
  private volatile int keyCode;
  private volatile boolean keyDown;
  private volatile boolean keyFresh;
  // Keys pressed so far, and as many as were read: a reset uses up only a key that was read.
  private int keyPresses, keysRead;
  private volatile int pointer;
  private volatile boolean pointerDown;
  private volatile boolean pointerFresh;
  /** Registered tap areas by id: x, y, width, height, code. The lowest id is tested first. */
  private final int[][] hitAreas = new int[16][];
  private long lastFrame;
  private ChannelInfo titleBackground;
  private ChannelInfo titleButton;
  private ChannelInfo titleButtonOn;
  // Sounds by id, 0 to 20 music and 21 to 32 effects: the SoundPool sample, whether it has
  // loaded, and whether it is to start once it has.
  private SoundPool soundPool;
  private final int[] samples = new int[33];
  private final boolean[] sampleReady = new boolean[33];
  private final boolean[] playWhenLoaded = new boolean[33];
  private int musicLoop;
  private int musicStream;

  public GameCanvas() {
    instance = this;
    state = 100;
    gameMode = 100;
    keyStates = unlocks = new byte[8];
    keyBuffer = new byte[0];
    frameOffsets = new byte[0];
    statsBuffer = new int[0];
    musicOn = true;
    soundMode = 1;
    musicId = -1;
    saveSlot = 4;
    loadResources();
    game = gameContext = new GameContext(this, 60);
    menuScreen = new SaveManager(game);
    menuScreen.resetSaveNames();
    menuScreen.loadProfile();
    try {
      titleBackground = ChannelInfo.createImage("/title/background.png");
      titleButton = ChannelInfo.createImage("/title/button.png");
      titleButtonOn = ChannelInfo.createImage("/title/button_on.png");
    } catch (IOException e) {
      titleBackground = titleButton = titleButtonOn = null;
    }
  }

  /** The main loop: input, update, a frame, until the activity ends. */
  public void run() {
    transitioning = false;
    lastMenuOption = (byte) Math.max(0, Math.min(TITLE_ITEMS.length - 1, lastMenuOption));
    playMusic(0, -1);
    for (GameActivity a = GameActivity.getInstance(); a != null && !a.isFinishing() && !a.isDestroyed(); a = GameActivity.getInstance()) {
      if (screenWidth > 0 && screenHeight > 0) {
        scaleX = rawWidth / (float) screenWidth;
        scaleY = rawHeight / (float) screenHeight;
      }
      update();
      refreshDisplay();
    }
    releaseResources();
  }

  private void update() {
    if (paused) {
      return;
    }
    animFrame++;
    int key = pollInput();
    int tap = pointer;
    switch (state) {
      case 100:
        updateTitle(key, tap);
        break;
      case 103:
        updateSlots(key, tap);
        break;
      default:
        // The digit-code challenge (GameContext state 19) compares character codes: '0' is 48.
        if (key >= 7 && key <= 16 && game.accessState(0, 0, false) == 19) {
          key += 41;
        }
        if (game.tick(key, tap)) {
          returnToTitle();
        } else if (savePending) {
          savePending = false;
          if (game.tryExit()) {
            returnToTitle();
          }
        }
        break;
    }
  }

  private void updateTitle(int key, int tap) {
    if (tap != 0) {
      playSoundId(32);
      resetPointer();
      int row = findHitCell(tap >> 16, tap & 0xFFFF, TITLE_ITEMS.length, 1, screenWidth / 2 - BUTTON_W / 2, BUTTON_TOP - 3, BUTTON_W, BUTTON_PITCH);
      if (row != -1) {
        lastMenuOption = (byte) row;
        key = -6;
      }
    }
    switch (key) {
      case 9:
      case 15:
      case 19:
      case 20:
        lastMenuOption = (byte) moveFocus(lastMenuOption, TITLE_ITEMS.length, key, 6);
        resetInput();
        break;
      case -6:
      case 12:
      case 23:
        resetInput();
        onMenuAction(lastMenuOption, 0);
        break;
      case -8:
      case 4:
        resetInput();
        onUiThread(new MenuResumeTask(this));
        break;
      default:
        break;
    }
  }

  private void updateSlots(int key, int tap) {
    SaveManager slots = slotScreen;
    if (slots == null) {
      state = slotReturnState;
      return;
    }
    // DialogManager reads the dialog flag of the screen on show through menuScreen.
    menuScreen = slots;
    slots.handleInput(savingToSlot, key, tap);
    if (requestRestart) {
      requestRestart = false;
      slotScreen = null;
      int next = slots.getNextState();
      if (next == 1) {
        game.running = false;
        GameContext.gameMode = 1;
        gameMode = 101;
        state = 101;
      } else if (next == 2 && !savingToSlot) {
        // A load that failed has already cleared the world.
        returnToTitle();
      } else {
        state = slotReturnState;
      }
    }
  }

  private void openSlots(boolean save) {
    slotScreen = menuScreen = new SaveManager(game);
    savingToSlot = save;
    requestRestart = false;
    slotReturnState = state;
    state = 103;
  }

  private void returnToTitle() {
    slotScreen = null;
    savePending = false;
    gameMode = 100;
    state = 100;
    resetInput();
    resetPointer();
    playMusic(0, -1);
  }

  /**
   * Runs an entry of a menu: kind 0 is the title (new game, continue, sound, more games, exit),
   * kind 1 the system menu of the game (save, load, music, sound effects, leave to the title).
   * True when the menu is to close.
   */
  public boolean onMenuAction(int idx, int kind) {
    if (kind == 0) {
      switch (idx) {
        case 0:
          // The daily counters start from the network's date (the loop is not the UI thread).
          game.fetchNetworkTime();
          game.resetGame();
          GameContext.gameMode = 0;
          gameMode = 101;
          state = 101;
          break;
        case 1:
          openSlots(false);
          break;
        case 2:
          // Sound on the title switches music and effects together; the system menu has one each.
          musicOn = !musicOn && soundMode == 0;
          soundMode = (byte) (musicOn ? 1 : 0);
          playMusic(musicId, musicLoops);
          break;
        case 3:
          onUiThread(new UrlLauncher(this));
          break;
        case 4:
          onUiThread(new MenuReturnTask(this));
          break;
        default:
          return false;
      }
      saveRecords();
      return true;
    }
    switch (idx) {
      case 0:
        openSlots(true);
        return true;
      case 1:
        openSlots(false);
        return true;
      case 2:
        musicOn = !musicOn;
        playMusic(musicId, musicLoops);
        saveRecords();
        return false;
      case 3:
        soundMode = (byte) (soundMode == 0 ? 1 : 0);
        playSoundId(32);
        saveRecords();
        return false;
      case 4:
        savePending = true;
        return true;
      default:
        return false;
    }
  }

  public void paint(Graphics g) {
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setFont(font);
    if (transitioning || paused || mapReady) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      if (paused) {
        g.drawString("\u6e38\u620f\u6682\u505c", screenWidth / 2, screenHeight / 2 - 14, 1 | 32);
        g.drawString("\u6309\u4efb\u610f\u952e\u6216\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", screenWidth / 2, screenHeight / 2 + 14, 1 | 16);
        return;
      }
      g.drawString("\u8bfb\u53d6\u4e2d\u2026", screenWidth / 2, screenHeight / 2, 1 | 2);
    } else if (state == 100) {
      drawTitle(g);
    } else if (state == 103) {
      SaveManager slots = slotScreen;
      if (slots != null) {
        slots.drawSlots(g);
      }
    } else if (game.view == null) {
      // A new game has no map until its first script enters one.
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
    } else {
      game.render(g);
    }
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, screenWidth, screenHeight);
    if (DialogManager.wrappedLines != null) {
      DialogManager.getInstance(game).draw(g);
    }
  }

  private void drawTitle(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(titleBackground, screenWidth / 2, screenHeight / 2, 1 | 2);
    g.setColor(0xFFFFFF);
    g.drawString("\u4e3b\u83dc\u5355", screenWidth / 2, 50, 1 | 2);
    for (int i = 0; i < TITLE_ITEMS.length; i++) {
      int y = BUTTON_TOP + i * BUTTON_PITCH;
      boolean on = i == lastMenuOption;
      g.drawImage(on ? titleButtonOn : titleButton, screenWidth / 2, y, 1 | 16);
      String text = TITLE_ITEMS[i];
      if (i == 2) {
        text += musicOn || soundMode != 0 ? "\uff1a\u5f00" : "\uff1a\u5173";
      }
      g.setColor(on ? 0x3A1C00 : 0xFFFFFF);
      g.drawString(text, screenWidth / 2, y + 18, 1 | 2);
    }
  }

  /** Pauses the game and its sounds; the next key or tap resumes it. */
  public void pauseGame() {
    paused = true;
    keyCode = 0;
    pointer = 0;
    if (game != null) {
      game.pausedFlag = true;
    }
    if (soundPool != null) {
      soundPool.autoPause();
    }
  }

  public void resumeGame() {
    paused = false;
    keyDown = pointerDown = false;
    keyCode = 0;
    pointer = 0;
    if (soundPool != null) {
      soundPool.autoResume();
    }
  }

  /** Draws and posts one frame (at most one each FRAME_MS), then ages the input. */
  public static void refreshDisplay() {
    GameCanvas c = instance;
    if (c != null) {
      long wait = c.lastFrame + FRAME_MS - System.currentTimeMillis();
      if (wait > 0) {
        sleepMillis((int) wait);
      }
    }
    GameThread thread = GameThread.getInstance();
    if (thread != null) {
      thread.drawFrame();
    }
    if (c != null) {
      c.lastFrame = System.currentTimeMillis();
      c.endFrame();
    }
  }

  /** Ages the input; synchronized with the presses, so that none lands between a test and a reset. */
  private synchronized void endFrame() {
    if (paused && (keyCode != 0 || pointer != 0)) {
      resumeGame();
    }
    if (!keyDown && !keyFresh) {
      keyCode = 0;
    }
    keyFresh = false;
    if (!pointerDown && !pointerFresh) {
      pointer = 0;
    }
    pointerFresh = false;
  }

  public static void sleepMillis(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Drops what the canvas holds for a game: its sounds, the slot screen and the input. */
  public void releaseResources() {
    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }
    for (int i = 0; i < samples.length; i++) {
      samples[i] = 0;
      sampleReady[i] = playWhenLoaded[i] = false;
    }
    musicStream = 0;
    slotScreen = null;
    resetInput();
    resetPointer();
  }

  /** Sets the canvas's per-game values for a new game (GameContext.resetGame ends with it). */
  public void refreshSettings() {
    currentSlot = -1;
    saveSlot = 4;
    gameOver = false;
    hudHidden = false;
    keyBuffer = new byte[0];
    playMusic(-1, -1);
  }

  /** Writes the profile (settings, slot names, purchase flags, daily stamp). */
  public void saveRecords() {
    if (menuScreen == null) {
      menuScreen = new SaveManager(game);
    }
    menuScreen.saveProfile();
  }

  /** Saves into the current slot, or the first empty one when the game has none yet. */
  public void saveGame(GameContext g) {
    if (menuScreen == null) {
      menuScreen = new SaveManager(g);
    }
    int slot = currentSlot;
    for (int i = 0; slot < 1 && i < 2; i++) {
      if (SaveManager.saveNames[i].equals(g.helpTexts[81])) {
        slot = i + 1;
      }
    }
    if (slot >= 1 && menuScreen.saveGame(slot)) {
      currentSlot = slot;
      SaveManager.saveNames[slot - 1] = g.helpTexts[slot + 81];
      menuScreen.saveProfile();
    }
  }

  /** A purchase starts on the UI thread: the input that asked for it is used up. */
  public void onPaymentStart() {
    resetInput();
    resetPointer();
  }

  private static void onUiThread(Runnable task) {
    GameActivity activity = GameActivity.getInstance();
    if (activity != null) {
      activity.runOnUiThread(task);
    }
  }

  // ---- input ----

  public synchronized void pressKey(int k) {
    keyPresses++;
    keyFresh = true;
    keyDown = true;
    keyCode = k;
  }

  public synchronized void releaseKey(int k) {
    if (k == keyCode) {
      keyDown = false;
    }
  }

  private static int pack(float x, float y) {
    int p = Math.max(0, Math.min(0x7FFF, (int) x)) << 16 | Math.max(0, Math.min(0xFFFF, (int) y));
    return p == 0 ? 1 : p;
  }

  public synchronized void onPointerPressed(float x, float y) {
    pointerFresh = true;
    pointerDown = true;
    pointer = pack(x, y);
  }

  /** Moves a held touch; a tap already used up stays used up. */
  public synchronized void onPointerDragged(float x, float y) {
    if (pointerDown && pointer != 0) {
      pointer = pack(x, y);
    }
  }

  public synchronized void onPointerReleased() {
    pointerDown = false;
  }

  /** Puts the touch at (x, y); a negative coordinate lifts it. */
  public void setPointer(int x, int y) {
    if (x < 0 || y < 0) {
      pointerDown = pointerFresh = false;
      pointer = 0;
    } else {
      onPointerPressed(x, y);
    }
  }

  /** The key held or pressed, 0 for none (always 0 while paused). */
  public synchronized int pollInput() {
    keysRead = keyPresses;
    return paused ? 0 : keyCode;
  }

  /** The touch packed as x << 16 | y, 0 for none (always 0 while paused). */
  public int readPointerEvent() {
    return paused ? 0 : pointer;
  }

  /** Uses up the key that was read (and the tap areas); one pressed since stays for the next read. */
  public void resetInput() {
    synchronized (this) {
      if (keysRead == keyPresses) {
        keyCode = 0;
      }
    }
    clearHitAreas();
  }

  /** Uses up the tap (and the tap areas). */
  public void resetPointer() {
    pointer = 0;
    clearHitAreas();
  }

  public void clearInput() {
    resetInput();
  }

  public void clearKeys() {
    resetInput();
  }

  public void commitInput() {
    resetInput();
  }

  public void resetKeys() {
    resetPointer();
  }

  public void clearKeyState() {
    clearHitAreas();
  }

  public void prepareInput() {
    clearHitAreas();
  }

  public void beginFrame() {
    clearHitAreas();
  }

  public void clearHitAreas() {
    for (int i = 0; i < hitAreas.length; i++) {
      hitAreas[i] = null;
    }
  }

  /** RefineScreen's and AchievementScreen's name for resetPointer: it uses up the tap. */
  public void clearTouchAreas() {
    resetPointer();
  }

  public void setHitArea(int id, int x, int y, int w, int h, int code) {
    hitAreas[id] = new int[] {x, y, w, h, code};
  }

  public void addHitArea(int id, int x, int y, int w, int h, int code) {
    setHitArea(id, x, y, w, h, code);
  }

  public void addTouchArea(int id, int x, int y, int w, int h, int code) {
    setHitArea(id, x, y, w, h, code);
  }

  public void setTouchArea(int id, int x, int y, int w, int h, int code) {
    setHitArea(id, x, y, w, h, code);
  }

  /** The code of the first registered area holding (x, y), 0 when none does. */
  public int hitTest(int x, int y) {
    for (int i = 0; i < hitAreas.length; i++) {
      int[] a = hitAreas[i];
      if (a != null && x >= a[0] && x < a[0] + a[2] && y >= a[1] && y < a[1] + a[3]) {
        return a[4];
      }
    }
    return 0;
  }

  /** A tap on a dialog's scroll arrows (drawn at W/2 - 15 and W/2 + 14, H - 19) scrolls it. */
  public void checkScrollButtons(int x, int y) {
    if (pointInRect(new int[] {screenWidth / 2 - 30, screenHeight - 34, screenWidth / 2, screenHeight - 4}, x, y)) {
      menuSelection = moveFocus(menuSelection, itemCount, 19, 2);
    } else if (pointInRect(new int[] {screenWidth / 2, screenHeight - 34, screenWidth / 2 + 30, screenHeight - 4}, x, y)) {
      menuSelection = moveFocus(menuSelection, itemCount, 20, 2);
    }
  }

  /** The index of the cell at (px, py) in a grid of rows rows of cols cells, from (x, y); -1 when none. */
  public static int findHitCell(int px, int py, int rows, int cols, int x, int y, int cw, int ch) {
    if (cw <= 0 || ch <= 0 || px < x || py < y || px >= x + cols * cw || py >= y + rows * ch) {
      return -1;
    }
    return (py - y) / ch * cols + (px - x) / cw;
  }

  public int gridHitTest(int px, int py, int rows, int cols, int x, int y, int cw, int ch) {
    return findHitCell(px, py, rows, cols, x, y, cw, ch);
  }

  public static int gridIndex(int px, int py, int rows, int cols, int x, int y, int cw, int ch) {
    return findHitCell(px, py, rows, cols, x, y, cw, ch);
  }

  /** Whether (x, y) lies in {x1, y1, x2, y2}, x2 and y2 excluded. */
  public static boolean pointInRect(int[] r, int x, int y) {
    return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
  }

  public static boolean contains(int[] r, int x, int y) {
    return pointInRect(r, x, y);
  }

  /** Whether two {x1, y1, x2, y2} boxes overlap. */
  public static boolean intersectRect(short[] a, short[] b) {
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  public static boolean intersects(short[] a, short[] b) {
    return intersectRect(a, b);
  }

  /**
   * Moves a cursor in 0..count-1 by a direction key. The mode's bits: 1 left and right (11, 21 /
   * 13, 22), 2 up and down (9, 19 / 15, 20), 4 wrap around instead of stopping at the ends.
   */
  public static int moveFocus(int cur, int count, int key, int mode) {
    int step = 0;
    if ((mode & 1) != 0 && (key == 11 || key == 21)
        || (mode & 2) != 0 && (key == 9 || key == 19)) {
      step = -1;
    } else if ((mode & 1) != 0 && (key == 13 || key == 22)
        || (mode & 2) != 0 && (key == 15 || key == 20)) {
      step = 1;
    }
    if (count <= 0 || step == 0) {
      return cur;
    }
    int next = cur + step;
    if ((mode & 4) != 0) {
      return (next % count + count) % count;
    }
    return Math.max(0, Math.min(count - 1, next));
  }

  public static int cycle(int cur, int count, int key, int mode) {
    return moveFocus(cur, count, key, mode);
  }

  public static int wrapIndex(int cur, int count, int key, int mode) {
    return moveFocus(cur, count, key, mode);
  }

  public static int moveSelection(int cur, int count, int key, int mode) {
    return moveFocus(cur, count, key, mode);
  }

  // ---- sound: sound/music<id>.wav (ids 0 to 20) and sound/sfx<id>.wav (21 to 32) ----

  /** Plays sound effect id (21 to 32; 32 is the tap) unless effects are off. */
  public void playSoundId(int id) {
    if (soundMode != 0 && id >= 21 && id < samples.length) {
      startSound(id, 0);
    }
  }

  /** Plays music id (-1 none) loops times as MIDP counts (-1 forever); silent while music is off. */
  public void playMusic(int id, int loops) {
    if (musicStream != 0 && soundPool != null) {
      soundPool.stop(musicStream);
    }
    musicStream = 0;
    if (musicId >= 0 && musicId < 21) {
      playWhenLoaded[musicId] = false;
    }
    musicId = (byte) id;
    musicLoops = (byte) loops;
    musicLoop = loops < 0 ? -1 : Math.max(0, loops - 1);
    if (musicOn && id >= 0 && id < 21) {
      musicStream = startSound(id, musicLoop);
    }
  }

  /** Releases sound id. */
  public void unloadSound(int id) {
    if (id < 0 || id >= samples.length) {
      return;
    }
    if (samples[id] != 0 && soundPool != null) {
      soundPool.unload(samples[id]);
    }
    samples[id] = 0;
    sampleReady[id] = playWhenLoaded[id] = false;
  }

  public void resetSlot(int id) {
    unloadSound(id);
  }

  /** Starts sound id at once when it has loaded, else once it has; returns the stream, 0 if none yet. */
  private int startSound(int id, int loop) {
    if (samples[id] == 0) {
      try {
        if (soundPool == null) {
          soundPool = new SoundPool.Builder().setMaxStreams(4).build();
          soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool pool, int sample, int status) {
              for (int i = 0; i < samples.length; i++) {
                if (samples[i] == sample && sample != 0) {
                  sampleReady[i] = status == 0;
                  if (sampleReady[i] && playWhenLoaded[i]) {
                    playWhenLoaded[i] = false;
                    int stream = pool.play(sample, 1f, 1f, 1, i == musicId ? musicLoop : 0, 1f);
                    if (i == musicId) {
                      musicStream = stream;
                    }
                  }
                }
              }
            }
          });
        }
        AssetFileDescriptor fd = GameActivity.getInstance().getAssets().openFd(id < 21 ? "sound/music" + id + ".wav" : "sound/sfx" + id + ".wav");
        samples[id] = soundPool.load(fd, 1);
        fd.close();
      } catch (Exception e) {
        // A sound that cannot be opened stays silent.
        samples[id] = 0;
      }
    }
    if (samples[id] == 0) {
      return 0;
    }
    if (!sampleReady[id]) {
      playWhenLoaded[id] = true;
      return 0;
    }
    return soundPool.play(samples[id], 1f, 1f, 1, loop, 1f);
  }

  // ---- saving ----

  /**
   * Reads an array written by writeArray: type 1 int[], 2 short[], 3 byte[]. With length 0 the
   * length comes first in the stream (-1 for null).
   */
  public static Object readArray(DataInputStream in, int length, int type) throws IOException {
    int n = length > 0 ? length : in.readInt();
    if (n < 0) {
      return null;
    }
    switch (type) {
      case 1: {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
          a[i] = in.readInt();
        }
        return a;
      }
      case 2: {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
          a[i] = in.readShort();
        }
        return a;
      }
      case 3: {
        byte[] a = new byte[n];
        in.readFully(a);
        return a;
      }
      default:
        throw new IOException("array type " + type);
    }
  }

  /** Writes an int[] (type 1), short[] (2) or byte[] (3) with its length first, -1 for null. */
  public static void writeArray(DataOutputStream out, Object arr, int type) throws IOException {
    if (arr == null) {
      out.writeInt(-1);
      return;
    }
    switch (type) {
      case 1: {
        int[] a = (int[]) arr;
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
          out.writeInt(a[i]);
        }
        break;
      }
      case 2: {
        short[] a = (short[]) arr;
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
          out.writeShort(a[i]);
        }
        break;
      }
      case 3: {
        byte[] a = (byte[]) arr;
        out.writeInt(a.length);
        out.write(a);
        break;
      }
      default:
        throw new IOException("array type " + type);
    }
  }
  // ==== end of lifecycle, state, screen, input, saving, sound, menus, purchase flags ====

  // ==== drawing, sprites, texts, data tables, maps ====
  // Data files (plain UTF-8 text in the assets, '#' starts a comment line):
  //   labels.txt  "@N" starts text N, the lines after it are its lines.
  //   frames.txt  "image NAME FILE" names a PNG; "f NAME IMAGE SX SY W H DX DY [t=T] [hit=..]
  //               [body=..] [speed=N] [doll] [p X Y ...]" is one frame: the W x H part of the
  //               image at (SX, SY), drawn with its top left at (DX, DY) from the anchor, turned
  //               by sprite transform T; hit lists hit boxes x1,y1,x2,y2,..., body the body box
  //               x1,y1,x2,y2, speed the frame's delay multiplier, doll marks the player's body,
  //               over which the four equipment looks are drawn, and the pairs after p are the
  //               frame's reference points. "fs NAME IMAGE SX SY W H DX DY N" makes NAME0 to
  //               NAME(N-1), side by side in the image.
  //   sheets.txt  "sheet NAME" starts a sheet, each "a FRAME ..." line is its next animation.
  //   sets.txt    "set NAME KIND DELAY STEP" starts an object sprite set, each "r FRAME ..." line
  //               is its next row and "rN FRAME ..." repeats the row N times.
  //   In sheets and sets, "-" is an empty animation and "NAME[A-B]" stands for NAMEA to NAMEB.
  //   Tables (equip.txt, consumables.txt, materials.txt, specials.txt, recipes.txt, tasks.txt,
  //   skills.txt, characters.txt, templates.txt): one row a line, columns split by tabs; the
  //   first line names the columns.
  //   script.txt  the global script, one hex command word a line.
  //   map<N>.txt  the map: see loadMap.
  public Font font;
  public int fontHeight;
  public int lineHeight;
  public Vector bagSlots;
  public Vector bannerSlots;
  public Vector materialTable;
  public Vector statSlots;
  public Vector characterTable;
  public Vector templateTable;
  public Vector skillSlots;
  public Vector shopSlots;
  public Vector gearSlots;
  public Vector itemTable;
  public Vector equipTable;
  public Vector gemIdTable;
  public Vector consumableTable;
  public Vector equipmentTable;
  public Vector shopTable;
  public Vector specialTable;
  public Vector taskTable;
  public Vector equipSlots;
  public Vector itemSlots;
  public Vector sprites;
  public Vector icons;
  public Vector uiSprites;
  public Vector uiSprite;
  public Vector cursorSprite;
  public Vector iconSheet;
  public Vector uiSheet;
  public Vector layout;
  public Vector panelLayout;
  public Vector menuLayout;
  public Vector layerList;
  public Vector numImages;
  public Vector critDigits;
  public Vector magicSlots;
  public short[][][] animations;
  public short[][][] frames;
  public short[][][] frameSets;
  public short[][][] mapTriggers;
  public short[][][] spriteFrames;
  public short[][][] spriteTable;
  public int[] spriteInfo;
  public int[] mapIds;
  public int[] objectInfo;
  public int[] spriteFlags;
  public int[] frameInfo;
  public String[] labels;
  public String[] textTables;
  public int bgColor;
  /** One more than the highest map id among the map files. */
  public int mapCount;
  /** The characters of the sprite fonts, in frame order. */
  static final String GLYPHS = "0123456789:/%$@+-";
  private ChannelInfo[] sheetImages;
  /** Per frame: image, source x, y, width, height, offset x, y, transform. */
  private short[][] frameParts;
  private short[][] framePoints;
  private int[] frameDescriptors;
  private boolean[] dollFrames;
  private int[] frameWords;
  private Vector looks;
  /** The looks of the four equipment slots drawn over the player's body, 0 for none. */
  private final int[] equipLooks = new int[4];
  private Hashtable frameIds;
  private Hashtable setIds;

  /** Loads the texts, the font, the frames, sheets and sprite sets, the tables and the global script. */
  public void loadResources() {
    labels = textTables = readLabels(readLines("labels.txt"));
    font = Font.getDefaultFont();
    fontHeight = font.getHeight();
    lineHeight = fontHeight + 2;
    bgColor = 0xFFFFFFFF;
    readFrames(readLines("frames.txt"));
    Hashtable sheets = readSheets(readLines("sheets.txt"));
    layerList = (Vector) sheets.get("hud");
    equipSlots = layout = panelLayout = menuLayout = (Vector) sheets.get("menu");
    itemSlots = icons = iconSheet = cursorSprite = numImages = (Vector) sheets.get("icons");
    sprites = uiSprites = uiSheet = uiSprite = (Vector) sheets.get("ui");
    critDigits = (Vector) sheets.get("crit");
    magicSlots = (Vector) sheets.get("hits");
    looks = (Vector) sheets.get("looks");
    readSets(readLines("sets.txt"));
    statSlots = equipTable = equipmentTable = readTable("equip.txt");
    bagSlots = consumableTable = readTable("consumables.txt");
    materialTable = readTable("materials.txt");
    specialTable = gemIdTable = bannerSlots = itemTable = readTable("specials.txt");
    shopTable = gearSlots = readTable("recipes.txt");
    taskTable = readTable("tasks.txt");
    skillSlots = shopSlots = readTable("skills.txt");
    characterTable = readTable("characters.txt");
    templateTable = readTable("templates.txt");
    globalScript = readWords(readLines("script.txt"), 0, -1);
    try {
      String[] names = com.seltenor.sevn.game.GameActivity.getInstance().getAssets().list("");
      for (int i = 0; i < names.length; i++) {
        if (names[i].startsWith("map") && names[i].endsWith(".txt")) {
          mapCount = Math.max(mapCount, Integer.parseInt(names[i].substring(3, names[i].length() - 4)) + 1);
        }
      }
    } catch (java.io.IOException e) {
      throw new RuntimeException("assets");
    }
  }

  /** The lines of an asset text file, without comment lines. */
  static String[] readLines(String name) {
    Vector lines = new Vector();
    try {
      java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
          com.seltenor.sevn.game.GameActivity.getInstance().getAssets().open(name), "UTF-8"));
      try {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          if (!line.startsWith("#")) {
            lines.addElement(line);
          }
        }
      } finally {
        in.close();
      }
    } catch (java.io.IOException e) {
      return null;
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  private static String[] readLabels(String[] lines) {
    String[] texts = new String[100];
    int index = -1;
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].startsWith("@")) {
        index = Integer.parseInt(lines[i].substring(1).trim());
      } else if (index >= 0) {
        texts[index] = texts[index] == null ? lines[i] : texts[index] + "\n" + lines[i];
      }
    }
    return texts;
  }

  /** A number in decimal or, after 0x, in hexadecimal. */
  private static int parseNumber(String s) {
    return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
  }

  private static String[] tokens(String line) {
    java.util.StringTokenizer st = new java.util.StringTokenizer(line);
    String[] out = new String[st.countTokens()];
    for (int i = 0; i < out.length; i++) {
      out[i] = st.nextToken();
    }
    return out;
  }

  private void readFrames(String[] lines) {
    Hashtable images = new Hashtable();
    Vector imageList = new Vector();
    Vector parts = new Vector();
    Vector points = new Vector();
    Vector descriptors = new Vector();
    Vector dolls = new Vector();
    Vector words = new Vector();
    frameIds = new Hashtable();
    for (int i = 0; i < lines.length; i++) {
      String[] t = tokens(lines[i]);
      if (t.length == 0) {
        continue;
      }
      if (t[0].equals("image")) {
        images.put(t[1], Integer.valueOf(imageList.size()));
        try {
          imageList.addElement(ChannelInfo.createImage(t[2]));
        } catch (java.io.IOException e) {
          throw new RuntimeException("image " + t[2]);
        }
        continue;
      }
      int count = t[0].equals("fs") ? Integer.parseInt(t[9]) : 1;
      for (int n = 0; n < count; n++) {
        short[] part = new short[8];
        part[0] = (short) ((Integer) images.get(t[2])).intValue();
        for (int k = 1; k < 7; k++) {
          part[k] = (short) Integer.parseInt(t[k + 2]);
        }
        part[1] += n * part[3];
        // Speed 1, no hit boxes (2047), no body word (255); -1 when the frame sets none of them.
        int descriptor = 1 << 19 | 2047 << 8 | 255;
        boolean described = false;
        short[] framePoint = null;
        boolean doll = false;
        for (int k = t[0].equals("fs") ? 10 : 9; k < t.length; k++) {
          if (t[k].startsWith("t=")) {
            part[7] = (short) Integer.parseInt(t[k].substring(2));
          } else if (t[k].startsWith("hit=")) {
            // The header word holds the count and the first top left corner; each corner after it
            // is one word, x and y biased by 512.
            String[] v = splitString(t[k].substring(4), ',');
            descriptor = descriptor & ~(2047 << 8) | words.size() << 8;
            described = true;
            for (int c = 0; c < v.length; c += 2) {
              int word = Integer.parseInt(v[c]) + 512 << 16 | Integer.parseInt(v[c + 1]) + 512;
              words.addElement(Integer.valueOf(c == 0 ? v.length / 4 << 27 | word : word));
            }
          } else if (t[k].startsWith("body=")) {
            // Four bytes biased by 128: left, top, right, bottom.
            String[] v = splitString(t[k].substring(5), ',');
            int word = 0;
            for (int c = 0; c < 4; c++) {
              word = word << 8 | Integer.parseInt(v[c]) + 128 & 255;
            }
            descriptor = descriptor & ~255 | words.size();
            described = true;
            words.addElement(Integer.valueOf(word));
          } else if (t[k].startsWith("speed=")) {
            descriptor = descriptor & ~(15 << 19) | Integer.parseInt(t[k].substring(6)) << 19;
            described = true;
          } else if (t[k].equals("doll")) {
            doll = true;
          } else if (t[k].equals("p")) {
            framePoint = new short[t.length - k - 1];
            for (int c = 0; c < framePoint.length; c++) {
              framePoint[c] = (short) Integer.parseInt(t[k + 1 + c]);
            }
            break;
          }
        }
        if (!described) {
          descriptor = -1;
        }
        frameIds.put(count == 1 ? t[1] : t[1] + n, Integer.valueOf(parts.size()));
        parts.addElement(part);
        points.addElement(framePoint);
        descriptors.addElement(Integer.valueOf(descriptor));
        dolls.addElement(doll ? Boolean.TRUE : Boolean.FALSE);
      }
    }
    sheetImages = new ChannelInfo[imageList.size()];
    imageList.copyInto(sheetImages);
    frameParts = new short[parts.size()][];
    parts.copyInto(frameParts);
    framePoints = new short[points.size()][];
    points.copyInto(framePoints);
    frameDescriptors = new int[descriptors.size()];
    dollFrames = new boolean[dolls.size()];
    for (int i = 0; i < frameDescriptors.length; i++) {
      frameDescriptors[i] = ((Integer) descriptors.elementAt(i)).intValue();
      dollFrames[i] = ((Boolean) dolls.elementAt(i)).booleanValue();
    }
    frameWords = new int[words.size()];
    for (int i = 0; i < frameWords.length; i++) {
      frameWords[i] = ((Integer) words.elementAt(i)).intValue();
    }
  }

  /** The frame ids named by the tokens of a line from token first on; "-" alone is empty. */
  private short[] frameList(String[] t, int first) {
    Vector ids = new Vector();
    for (int k = first; k < t.length; k++) {
      int open = t[k].indexOf('[');
      if (t[k].equals("-")) {
        continue;
      } else if (open > 0) {
        String[] range = splitString(t[k].substring(open + 1, t[k].length() - 1), '-');
        for (int n = Integer.parseInt(range[0]); n <= Integer.parseInt(range[1]); n++) {
          ids.addElement(frameIds.get(t[k].substring(0, open) + n));
        }
      } else {
        ids.addElement(frameIds.get(t[k]));
      }
    }
    short[] out = new short[ids.size()];
    for (int i = 0; i < out.length; i++) {
      if (ids.elementAt(i) == null) {
        throw new RuntimeException("no frame in: " + t[0] + " " + t[first]);
      }
      out[i] = (short) ((Integer) ids.elementAt(i)).intValue();
    }
    return out;
  }

  private Hashtable readSheets(String[] lines) {
    Hashtable sheets = new Hashtable();
    Vector sheet = null;
    for (int i = 0; i < lines.length; i++) {
      String[] t = tokens(lines[i]);
      if (t.length == 0) {
        continue;
      }
      if (t[0].equals("sheet")) {
        sheet = new Vector();
        sheets.put(t[1], sheet);
      } else {
        sheet.addElement(frameList(t, 1));
      }
    }
    return sheets;
  }

  private void readSets(String[] lines) {
    Vector sets = new Vector();
    Vector infos = new Vector();
    Vector rows = null;
    setIds = new Hashtable();
    for (int i = 0; i < lines.length; i++) {
      String[] t = tokens(lines[i]);
      if (t.length == 0) {
        continue;
      }
      if (t[0].equals("set")) {
        setIds.put(t[1], Integer.valueOf(sets.size()));
        rows = new Vector();
        sets.addElement(rows);
        // Bits 0-3 the frame delay, 4-9 the kind, 10-15 the step.
        infos.addElement(Integer.valueOf(Integer.parseInt(t[3]) | Integer.parseInt(t[2]) << 4 | Integer.parseInt(t[4]) << 10));
      } else {
        short[] row = frameList(t, 1);
        for (int n = t[0].length() > 1 ? Integer.parseInt(t[0].substring(1)) : 1; n > 0; n--) {
          rows.addElement(row);
        }
      }
    }
    short[][][] all = new short[sets.size()][][];
    int[] info = new int[sets.size()];
    for (int i = 0; i < all.length; i++) {
      Vector r = (Vector) sets.elementAt(i);
      all[i] = new short[r.size()][];
      r.copyInto(all[i]);
      info[i] = ((Integer) infos.elementAt(i)).intValue();
    }
    animations = frames = frameSets = mapTriggers = spriteFrames = spriteTable = all;
    mapIds = spriteInfo = objectInfo = spriteFlags = frameInfo = info;
  }

  /**
   * A table: elements 0 and 1 hold the column names, then each row is a pair, the numbers of its
   * columns (0 where a column is text) and the texts.
   */
  private static Vector readTable(String name) {
    String[] lines = readLines(name);
    Vector table = new Vector();
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].length() == 0) {
        continue;
      }
      String[] texts = splitString(lines[i], '\t');
      int[] numbers = new int[texts.length];
      for (int c = 0; c < texts.length; c++) {
        try {
          numbers[c] = Integer.parseInt(texts[c].trim());
        } catch (NumberFormatException e) {
          numbers[c] = 0;
        }
      }
      table.addElement(numbers);
      table.addElement(texts);
    }
    return table;
  }

  /** The hex words of the lines from first to before end (-1: to the last line). */
  private static int[] readWords(String[] lines, int first, int end) {
    Vector words = new Vector();
    for (int i = first; i < (end < 0 ? lines.length : end); i++) {
      String[] t = tokens(lines[i]);
      for (int k = 0; k < t.length; k++) {
        words.addElement(Integer.valueOf((int) Long.parseLong(t[k], 16)));
      }
    }
    int[] out = new int[words.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = ((Integer) words.elementAt(i)).intValue();
    }
    return out;
  }

  /**
   * Loads map id into ctx from map&lt;id&gt;.txt. Its lines: "tile ID FRAME FLAGS" (FLAGS: bits 0-3
   * block the quadrants, 4-9 and 10-15 slide by x and y biased by 31), "items SET ..." and
   * "actors SET ..." (the map's object and character sprite sets, named as in sets.txt), "row
   * CELLS" (one map row; each cell is a tile id in base 36), "put COL ROW ITEM ACTOR SCRIPT"
   * (1-based indices into items, actors and the scripts, 0 for none), "script" (starts the next
   * script: hex command words follow, one or more a line) and "msg TEXT" (the next text of the
   * current script, "\n" between its lines). Returns false when the map has no file.
   */
  public boolean loadMap(int id, GameContext g) {
    String[] lines = readLines("map" + id + ".txt");
    if (lines == null) {
      return false;
    }
    Vector rows = new Vector();
    Vector tiles = new Vector();
    Vector scripts = new Vector();
    Vector texts = new Vector();
    Vector cells = new Vector();
    short[][] bounds = new short[2][0];
    for (int i = 0; i < lines.length; i++) {
      String[] t = tokens(lines[i]);
      if (t.length == 0) {
        continue;
      }
      if (t[0].equals("tile")) {
        int tile = Integer.parseInt(t[1]);
        while (tiles.size() < tile * 2) {
          tiles.addElement(Integer.valueOf(0));
        }
        tiles.setElementAt(frameIds.get(t[2]), tile * 2 - 2);
        tiles.setElementAt(Integer.valueOf(parseNumber(t[3])), tile * 2 - 1);
      } else if (t[0].equals("items") || t[0].equals("actors")) {
        short[] list = new short[t.length - 1];
        for (int k = 1; k < t.length; k++) {
          list[k - 1] = (short) setIndex(t[k]);
        }
        bounds[t[0].equals("items") ? 0 : 1] = list;
      } else if (t[0].equals("row")) {
        rows.addElement(t[1]);
      } else if (t[0].equals("put")) {
        cells.addElement(t);
      } else if (t[0].equals("script")) {
        scripts.addElement(new Vector());
        texts.addElement(new Vector());
      } else if (t[0].equals("msg")) {
        String text = t.length == 1 ? "" : lines[i].substring(lines[i].indexOf("msg") + 4);
        ((Vector) texts.lastElement()).addElement(text.replace("\\n", "\n"));
      } else {
        for (int k = 0; k < t.length; k++) {
          ((Vector) scripts.lastElement()).addElement(Integer.valueOf((int) Long.parseLong(t[k], 16)));
        }
      }
    }
    // Cell words: tile in bits 0-7, item 8-13, actor 14-19, script 20-27. The grid is orthogonal
    // with 16 pixel cells: x = 16 col + 8, y = 16 row + 8.
    g.gridParams = g.layout = g.tileShifts = new byte[] {0, 0, 8, 14, 20, 0, 16, 0, 16, 0, 16, 16};
    g.gridMasks = g.masks = g.tileMasks = new int[] {255, 63, 63, 255};
    int[][] map = new int[rows.size()][];
    for (int r = 0; r < map.length; r++) {
      String row = (String) rows.elementAt(r);
      map[r] = new int[row.length()];
      for (int c = 0; c < map[r].length; c++) {
        map[r][c] = Character.digit(row.charAt(c), 36);
      }
    }
    for (int i = 0; i < cells.size(); i++) {
      String[] t = (String[]) cells.elementAt(i);
      int c = Integer.parseInt(t[1]);
      int r = Integer.parseInt(t[2]);
      map[r][c] |= Integer.parseInt(t[3]) << 8 | Integer.parseInt(t[4]) << 14 | Integer.parseInt(t[5]) << 20;
    }
    g.mapLayerB = g.map = g.tileMap = map;
    g.mapLayerA = g.scripts = new int[scripts.size()][];
    g.mapNames = new String[scripts.size()][];
    for (int k = 0; k < scripts.size(); k++) {
      Vector words = (Vector) scripts.elementAt(k);
      g.mapLayerA[k] = new int[words.size()];
      for (int w = 0; w < words.size(); w++) {
        g.mapLayerA[k][w] = ((Integer) words.elementAt(w)).intValue();
      }
      Vector msgs = (Vector) texts.elementAt(k);
      g.mapNames[k] = new String[msgs.size()];
      msgs.copyInto(g.mapNames[k]);
    }
    g.tileFlags = g.tileSprites = g.tileAttributes = new short[tiles.size()];
    for (int i = 0; i < tiles.size(); i++) {
      g.tileFlags[i] = (short) ((Integer) tiles.elementAt(i)).intValue();
    }
    g.rowBounds[0] = bounds[0];
    g.rowBounds[1] = bounds[1];
    g.viewBounds[8] = (short) (map[0].length * 16);
    g.viewBounds[9] = (short) (map.length * 16);
    g.viewBounds[10] = (short) map[0].length;
    g.viewBounds[11] = (short) map.length;
    return true;
  }

  /** The index of the sprite set named name in sets.txt. */
  private int setIndex(String name) {
    Integer index = (Integer) setIds.get(name);
    if (index == null) {
      throw new RuntimeException("no sprite set " + name);
    }
    return index.intValue();
  }

  /**
   * Draws frame id with its anchor at (x, y), turned by transform (-1: the frame's own), inside
   * clip {x1, y1, x2, y2} when it is given. A doll frame gets the equipment looks drawn over it.
   */
  private void drawFrameId(Graphics g, int id, int x, int y, int transform, int cx1, int cy1, int cx2, int cy2, boolean clipped) {
    if (id < 0 || id >= frameParts.length) {
      return;
    }
    short[] p = frameParts[id];
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    if (clipped) {
      g.clipRect(cx1, cy1, cx2 - cx1, cy2 - cy1);
    }
    g.drawRegion(sheetImages[p[0]], p[1], p[2], p[3], p[4], transform < 0 ? p[7] : transform, x + p[5], y + p[6], 20);
    if (dollFrames[id]) {
      for (int slot = 0; slot < 4; slot++) {
        short[] anim = (short[]) looks.elementAt(slot);
        if (equipLooks[slot] > 0 && equipLooks[slot] <= anim.length) {
          short[] q = frameParts[anim[equipLooks[slot] - 1]];
          g.drawRegion(sheetImages[q[0]], q[1], q[2], q[3], q[4], q[7], x + q[5], y + q[6], 20);
        }
      }
    }
    if (clipped) {
      g.setClip(cx, cy, cw, ch);
    }
  }

  /** Frame frame of animation anim of a sheet; -1 draws all the animation's frames at once. */
  public void drawSprite(Graphics g, Vector set, int x, int y, int anim, int frame, short[] clip) {
    if (set == null || anim < 0 || anim >= set.size()) {
      return;
    }
    short[] a = (short[]) set.elementAt(anim);
    for (int i = frame < 0 ? 0 : frame; i < a.length && (frame < 0 || i == frame); i++) {
      if (clip == null) {
        drawFrameId(g, a[i], x, y, -1, 0, 0, 0, 0, false);
      } else {
        drawFrameId(g, a[i], x, y, -1, clip[0], clip[1], clip[2], clip[3], true);
      }
    }
  }

  /** Entry frame (counted round the animation) of a frame list; transform -1 keeps the frame's own. */
  public void drawSprite(Graphics g, short[] anim, int x, int y, int frame, int transform, short[] clip) {
    if (anim == null || anim.length == 0) {
      return;
    }
    int id = anim[Math.abs(frame) % anim.length];
    if (clip == null) {
      drawFrameId(g, id, x, y, transform, 0, 0, 0, 0, false);
    } else {
      drawFrameId(g, id, x, y, transform, clip[0], clip[1], clip[2], clip[3], true);
    }
  }

  public void drawSpriteFromVector(Graphics g, Vector set, int x, int y, int anim, int frame, short[] clip) {
    drawSprite(g, set, x, y, anim, frame, clip);
  }

  public void drawSpriteFromSet(Graphics g, Vector set, int x, int y, int anim, int frame, short[] clip) {
    drawSprite(g, set, x, y, anim, frame, clip);
  }

  public void drawFrame(Graphics g, Vector set, int x, int y, int anim, int frame, int[] clip) {
    drawSprite(g, set, x, y, anim, frame, clip == null ? null : new short[] {(short) clip[0], (short) clip[1], (short) clip[2], (short) clip[3]});
  }

  public void drawFrame(Graphics g, short[] anim, int x, int y, int frame, int transform, short[] clip) {
    drawSprite(g, anim, x, y, frame, transform, clip);
  }

  public void drawAnimation(Graphics g, short[] anim, int x, int y, int frame, int transform, short[] clip) {
    drawSprite(g, anim, x, y, frame, transform, clip);
  }

  /**
   * A damage number centred on x: the glyphs are animation 0 of the digit sheet, and point 0 of
   * frame step of animation 1 moves the number along its path.
   */
  public void drawCharSprites(Graphics g, Vector set, int x, int y, int step, String text, short[] clip) {
    short[] path = (short[]) set.elementAt(1);
    short[] move = framePoints[path[Math.max(0, Math.min(step, path.length - 1))]];
    short[] glyphs = (short[]) set.elementAt(0);
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      int k = GLYPHS.indexOf(text.charAt(i));
      width += k < 0 ? 4 : frameParts[glyphs[k]][3];
    }
    x = x - width / 2 + (move == null ? 0 : move[0]);
    y += move == null ? 0 : move[1];
    for (int i = 0; i < text.length(); i++) {
      int k = GLYPHS.indexOf(text.charAt(i));
      if (k >= 0) {
        drawSprite(g, set, x, y, 0, k, clip);
      }
      x += k < 0 ? 4 : frameParts[glyphs[k]][3];
    }
  }

  /** A string in the sprite font of icon-sheet animation anim, one glyph every spacing pixels. */
  public void drawStringSprites(Graphics g, int x, int y, String s, short[] clip, int anim, int spacing) {
    for (int i = 0; i < s.length(); i++) {
      int k = GLYPHS.indexOf(s.charAt(i));
      if (k >= 0) {
        drawSprite(g, itemSlots, x + i * spacing, y, anim, k, clip);
      }
    }
  }

  public void drawDigits(Graphics g, int x, int y, String s, short[] clip, int anim, int spacing) {
    drawStringSprites(g, x, y, s, clip, anim, spacing);
  }

  public void drawNumber(Graphics g, int x, int y, String s, int[] clip, int anim, int spacing) {
    drawStringSprites(g, x, y, s, clip == null ? null : new short[] {(short) clip[0], (short) clip[1], (short) clip[2], (short) clip[3]}, anim, spacing);
  }

  public void drawTextOutlined(Graphics g, int x, int y, String s, short[] clip, int anim, int spacing) {
    drawStringSprites(g, x, y, s, clip, anim, spacing);
  }

  /** Text in color with a one pixel outline all round. */
  public static void drawTextOutlined(String s, int x, int y, Graphics g, int color, int outline, int anchor) {
    g.setColor(outline);
    // An outline in the text's own colour would only blot the strokes: the text is drawn plain.
    for (int dx = -1; dx <= 1 && outline != color; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        if (dx != 0 || dy != 0) {
          g.drawString(s, x + dx, y + dy, anchor);
        }
      }
    }
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  public static void drawOutlinedText(String s, int x, int y, Graphics g, int color, int outline, int anchor) {
    drawTextOutlined(s, x, y, g, color, outline, anchor);
  }

  public static void drawShadowText(String s, int x, int y, Graphics g, int color, int outline, int anchor) {
    drawTextOutlined(s, x, y, g, color, outline, anchor);
  }

  /** A white line centred on x with a black shadow. */
  public static void drawLabelShadow(String s, int x, int y, Graphics g) {
    g.setColor(0);
    g.drawString(s, x + 1, y + 1, 17);
    g.setColor(0xFFFFFF);
    g.drawString(s, x, y, 17);
  }

  /**
   * A w x h panel cut from variant frame of ui-sheet animation anim in nine parts: tw x th
   * corners, edges and centre tiled. Variant -1 is variant 0 without its centre.
   */
  public void drawTiledFrame(Graphics g, int x, int y, int w, int h, int tw, int th, int anim, int frame) {
    short[] a = (short[]) sprites.elementAt(anim);
    short[] p = frameParts[a[Math.max(frame, 0) % a.length]];
    ChannelInfo img = sheetImages[p[0]];
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    int[] srcX = {p[1], p[1] + tw, p[1] + p[3] - tw};
    int[] srcW = {tw, p[3] - 2 * tw, tw};
    int[] srcY = {p[2], p[2] + th, p[2] + p[4] - th};
    int[] srcH = {th, p[4] - 2 * th, th};
    int[] dstX = {x, x + tw, x + w - tw};
    int[] dstW = {tw, w - 2 * tw, tw};
    int[] dstY = {y, y + th, y + h - th};
    int[] dstH = {th, h - 2 * th, th};
    for (int r = 0; r < 3; r++) {
      for (int c = 0; c < 3; c++) {
        if (frame < 0 && r == 1 && c == 1 || dstW[c] <= 0 || dstH[r] <= 0 || srcW[c] <= 0 || srcH[r] <= 0) {
          continue;
        }
        g.setClip(cx, cy, cw, ch);
        g.clipRect(dstX[c], dstY[r], dstW[c], dstH[r]);
        for (int ty = dstY[r]; ty < dstY[r] + dstH[r]; ty += srcH[r]) {
          for (int tx = dstX[c]; tx < dstX[c] + dstW[c]; tx += srcW[c]) {
            g.drawRegion(img, srcX[c], srcY[r], srcW[c], srcH[r], 0, tx, ty, 20);
          }
        }
      }
    }
    g.setClip(cx, cy, cw, ch);
  }

  public void drawPanel(Graphics g, int x, int y, int w, int h, int tw, int th, int anim, int frame) {
    drawTiledFrame(g, x, y, w, h, tw, th, anim, frame);
  }

  public void drawBox(Graphics g, int x, int y, int w, int h, int tw, int th, int anim, int frame) {
    drawTiledFrame(g, x, y, w, h, tw, th, anim, frame);
  }

  /** Covers the screen with color at |alpha| (0 to 255). */
  public static void drawFadeOverlay(Graphics g, int color, int alpha) {
    g.setARGBColor(Math.min(255, Math.abs(alpha)) << 24 | color & 0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(color);
  }

  /** Map tile frame centred on (x, y) in a wrapW x wrapH buffer, inside clip when it is given. */
  public void drawTile(Graphics g, int tile, int x, int y, short[] clip, int wrapW, int wrapH) {
    if (clip == null) {
      drawFrameId(g, tile, x, y, -1, 0, 0, wrapW, wrapH, true);
    } else {
      drawFrameId(g, tile, x, y, -1, Math.max(0, clip[0]), Math.max(0, clip[1]), Math.min(wrapW, clip[2]), Math.min(wrapH, clip[3]), true);
    }
  }

  /** Reference point point of the first frame of animation anim, placed at (x, y). */
  public short[] getPointCoords(Vector set, int x, int y, int anim, int point) {
    short[] pts = framePoints[((short[]) set.elementAt(anim))[0]];
    return new short[] {(short) (x + pts[point * 2]), (short) (y + pts[point * 2 + 1])};
  }

  public short[] layoutPoint(Vector set, int x, int y, int anim, int point) {
    return getPointCoords(set, x, y, anim, point);
  }

  public short[] getSpriteAnchor(Vector set, int x, int y, int anim, int point) {
    return getPointCoords(set, x, y, anim, point);
  }

  public short[] computeLayout(Vector set, int x, int y, int anim, int point) {
    return getPointCoords(set, x, y, anim, point);
  }

  public short[] getLayoutPoint(Vector set, int x, int y, int anim, int point) {
    return getPointCoords(set, x, y, anim, point);
  }

  public short[] layoutRect(Vector set, int x, int y, int anim, int point) {
    return getPointCoords(set, x, y, anim, point);
  }

  /** The box {x1, y1, x2, y2} that frame covers when drawn at (x, y). */
  public void frameBounds(int x, int y, short frame, short[] out) {
    short[] p = frameParts[frame];
    boolean turned = p[7] >= 4;
    out[0] = (short) (x + p[5]);
    out[1] = (short) (y + p[6]);
    out[2] = (short) (out[0] + (turned ? p[4] : p[3]));
    out[3] = (short) (out[1] + (turned ? p[3] : p[4]));
  }

  public void getFrameBounds(int x, int y, short frame, short[] out) {
    frameBounds(x, y, frame, out);
  }

  /** Bits 19-22 the speed, 8-18 the hit-box words (2047 none), 0-7 the body word (255 none); -1 none. */
  public int frameDescriptor(short frame) {
    return frame < 0 || frame >= frameDescriptors.length ? -1 : frameDescriptors[frame];
  }

  /** Word index of the frame words, 0 outside them. */
  public int frameWord(int index) {
    return index < 0 || index >= frameWords.length ? 0 : frameWords[index];
  }

  public int getFlag(int index) {
    return frameWord(index);
  }

  /** The look drawn over the player's body for slot 0-3 (weapon, helmet, armour, wings); 0 none. */
  public void setEquipSprite(int slot, int id) {
    equipLooks[slot] = id;
  }

  public void setEquipAppearance(int slot, int id) {
    setEquipSprite(slot, id);
  }

  public void assignSlot(int slot, int id) {
    setEquipSprite(slot, id);
  }

  /** The parts of s between the separators c, empty parts kept. */
  public static String[] splitString(String s, char c) {
    Vector parts = new Vector();
    int start = 0;
    for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
      parts.addElement(s.substring(start, i));
      start = i + 1;
    }
    parts.addElement(s.substring(start));
    String[] out = new String[parts.size()];
    parts.copyInto(out);
    return out;
  }

  public static String[] split(String s, char c) {
    return splitString(s, c);
  }

  /**
   * The lines of s broken at '\n' and wherever the next character would pass width pixels in
   * the font. With keepNames a leading "Name:" caption stays on the first line.
   */
  public String[] wrapText(String s, int width, boolean keepNames) {
    Vector lines = new Vector();
    String[] paragraphs = splitString(s == null ? "" : s, '\n');
    for (int i = 0; i < paragraphs.length; i++) {
      String rest = paragraphs[i];
      while (font.stringWidth(rest) > width && rest.length() > 1) {
        int n = 1;
        while (n < rest.length() && font.stringWidth(rest.substring(0, n + 1)) <= width) {
          n++;
        }
        int space = rest.lastIndexOf(' ', n);
        if (space > 0 && rest.charAt(n) != ' ' && rest.charAt(n - 1) != ' ' && rest.charAt(0) < 128) {
          n = space + 1;
        }
        lines.addElement(rest.substring(0, n));
        rest = rest.substring(n);
      }
      lines.addElement(rest);
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  public String[] splitLines(String s, int w, boolean f) {
    return wrapText(s, w, f);
  }

  public String[] getWrappedText(String s, int w, boolean f) {
    return wrapText(s, w, f);
  }

  /** Line index of a text, "" past its end. */
  public static String getLine(String s, int i) {
    String[] lines = splitString(s, '\n');
    return i >= 0 && i < lines.length ? lines[i] : "";
  }

  /** Line line of text table; -1 gives the whole text. */
  public String getText(int table, int line) {
    return line < 0 ? labels[table] : getLine(labels[table], line);
  }

  /** The template with each {i} replaced by a[i]. */
  public static String formatTemplate(String t, String[] a) {
    for (int i = 0; i < a.length; i++) {
      t = t.replace("{" + i + "}", a[i]);
    }
    return t;
  }

  public int textWidth(String s) {
    return font.stringWidth(s);
  }

  /** Column col of row row: its number, and its text in out[0] when out is given. */
  public static int readPackedValue(Vector t, int row, int col, String[] out) {
    int index = row * 2 + 2;
    if (row < 0 || index >= t.size() || col >= ((int[]) t.elementAt(index)).length) {
      if (out != null) {
        out[0] = "";
      }
      return 0;
    }
    if (out != null) {
      out[0] = ((String[]) t.elementAt(index + 1))[col];
    }
    return ((int[]) t.elementAt(index))[col];
  }

  public static int getSlotValue(Vector t, int row, int col, String[] out) {
    return readPackedValue(t, row, col, out);
  }

  public static int lookup(Vector t, int row, int col, String[] out) {
    return readPackedValue(t, row, col, out);
  }

  public static int getTableValue(Vector t, int row, int col, String[] out) {
    return readPackedValue(t, row, col, out);
  }

  public static int resolveRecordValue(Vector t, int row, int col, String[] out) {
    return readPackedValue(t, row, col, out);
  }

  // ==== end of drawing, sprites, texts, data tables, maps ====
}
