package com.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import port.midp.api.ui.Graphics;
import port.midp.api.ui.Font;

/**
 * The engine: it owns the main loop, input, drawing helpers, texts, data tables, maps, saving
 * and sound, and the GameContext that holds the world.
 */
public class GameCanvas implements Runnable {
  // ==== part A: lifecycle, state, screen, input, saving, sound, menus, purchase flags ====
  public static short screenWidth;
  public static short screenHeight;
  public static int rawWidth;
  public static int rawHeight;
  public static int state;
  public static GameContext game;
  public static GameContext gameContext;
  public static GameCanvas instance;
  public static int frameCounter;
  public static boolean hasPending;
  public static boolean transitioning;
  public float scaleX;
  public float scaleY;
  public byte[] keyStates;
  public byte[] keyBuffer;
  public byte[] frameOffsets;
  public int[] statsBuffer;
  public byte[] unlocks;
  public int[] globalScript;
  public SaveManager menuScreen;
  public SaveManager mZCBase;
  public boolean gameOver;
  public boolean captureMode;
  public boolean zoomed;
  public boolean mapReady;
  public boolean requestRestart;
  public boolean savePending;
  public boolean musicOn;
  public boolean hudHidden;
  public boolean hasMenu;
  public boolean extraMode;
  public byte musicId;
  public byte musicVolume;
  public byte lastMenuOption;
  public byte soundMode;
  public byte saveSlot;
  public int gameMode;
  public int animFrame;
  public int uiState;
  public int mApiLevel;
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
  public GameCanvas() {}
  public void run() {}
  public void paint(Graphics g) {}
  public void pauseGame() {}
  public void resumeGame() {}
  public static void refreshDisplay() {}
  public static void sleepMillis(int ms) {}
  public void releaseResources() {}
  public void refreshSettings() {}
  public void saveRecords() {}
  public void saveGame(GameContext g) {}
  public void onPaymentStart() {}
  public boolean onMenuAction(int idx, int kind) { return false; }
  public void pressKey(int k) {}
  public void releaseKey(int k) {}
  public void loadScene(int k) {}
  public void playScene(int k) {}
  public void onPointerPressed(float x, float y) {}
  public void onPointerDragged(float x, float y) {}
  public void onPointerReleased() {}
  public void setPointer(int x, int y) {}
  public int pollInput() { return 0; }
  public int readPointerEvent() { return 0; }
  public void resetInput() {}
  public void resetPointer() {}
  public void clearInput() {}
  public void clearKeys() {}
  public void clearKeyState() {}
  public void resetKeys() {}
  public void commitInput() {}
  public void prepareInput() {}
  public void beginFrame() {}
  public void clearHitAreas() {}
  public void clearTouchAreas() {}
  public void setHitArea(int id, int x, int y, int w, int h, int code) {}
  public void addHitArea(int id, int x, int y, int w, int h, int code) {}
  public void addTouchArea(int id, int x, int y, int w, int h, int code) {}
  public void setTouchArea(int id, int x, int y, int w, int h, int code) {}
  public int hitTest(int x, int y) { return 0; }
  public void checkScrollButtons(int x, int y) {}
  public static int findHitCell(int px, int py, int count, int cols, int x, int y, int cw, int ch) { return -1; }
  public int gridHitTest(int px, int py, int count, int cols, int x, int y, int cw, int ch) { return -1; }
  public static int gridIndex(int px, int py, int count, int cols, int x, int y, int cw, int ch) { return -1; }
  public static boolean pointInRect(int[] r, int x, int y) { return false; }
  public static boolean contains(int[] r, int x, int y) { return false; }
  public static boolean intersectRect(short[] a, short[] b) { return false; }
  public static boolean intersects(short[] a, short[] b) { return false; }
  public static int moveFocus(int cur, int count, int key, int mode) { return cur; }
  public static int cycle(int cur, int count, int key, int mode) { return cur; }
  public static int wrapIndex(int cur, int count, int key, int mode) { return cur; }
  public static int moveSelection(int cur, int count, int key, int mode) { return cur; }
  public void setKeyState(int v) {}
  public void clearKeyFlag(int v) {}
  public void setPressedKey(int v) {}
  public void setState(int v) {}
  public void triggerEvent(int v) {}
  public void playSoundId(int id) {}
  public void playMusic(int id, int vol) {}
  public void unloadSound(int id) {}
  public void resetSlot(int id) {}
  public static Object readArray(DataInputStream in, int a, int type) { return null; }
  public static void writeArray(DataOutputStream out, Object arr, int type) {}
  // ==== end of part A ====

  // ==== part B: drawing, sprites, texts, data tables, maps ====
  public Font font;
  public int fontHeight;
  public int lineHeight;
  public Vector bagSlots;
  public Vector bannerSlots;
  public Vector dialogSlots;
  public Vector statSlots;
  public Vector saveSlots;
  public Vector loadSlots;
  public Vector skillSlots;
  public Vector shopSlots;
  public Vector gearSlots;
  public Vector itemTable;
  public Vector equipTable;
  public Vector materialTable;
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
  public boolean loadMap(int id, GameContext g) { return false; }
  public void drawSprite(Graphics g, Vector set, int x, int y, int anim, int frame, short[] clip) {}
  public void drawSprite(Graphics g, short[] anim, int x, int y, int frame, int flags, short[] clip) {}
  public void drawSpriteFromVector(Graphics g, Vector set, int x, int y, int anim, int frame, short[] clip) {}
  public void drawSpriteFromSet(Graphics g, Vector set, int x, int y, int anim, int frame, short[] clip) {}
  public void drawFrame(Graphics g, Vector set, int x, int y, int anim, int frame, int[] clip) {}
  public void drawAnimation(Graphics g, short[] anim, int x, int y, int frame, int flags, short[] clip) {}
  public void drawCharSprites(Graphics g, Vector set, int x, int y, int frame, String text, short[] clip) {}
  public void drawStringSprites(Graphics g, int x, int y, String s, short[] clip, int anim, int spacing) {}
  public void drawDigits(Graphics g, int x, int y, String s, short[] clip, int anim, int spacing) {}
  public void drawNumber(Graphics g, int x, int y, String s, int[] clip, int anim, int spacing) {}
  public void drawTextOutlined(Graphics g, int x, int y, String s, short[] clip, int anim, int spacing) {}
  public static void drawTextOutlined(String s, int x, int y, Graphics g, int color, int outline, int anchor) {}
  public static void drawOutlinedText(String s, int x, int y, Graphics g, int color, int outline, int anchor) {}
  public static void drawShadowText(String s, int x, int y, Graphics g, int color, int outline, int anchor) {}
  public static void drawLabelShadow(String s, int x, int y, Graphics g) {}
  public void drawTiledFrame(Graphics g, int x, int y, int w, int h, int tw, int th, int anim, int frame) {}
  public void drawPanel(Graphics g, int x, int y, int w, int h, int tw, int th, int anim, int frame) {}
  public void drawBox(Graphics g, int x, int y, int w, int h, int tw, int th, int anim, int frame) {}
  public static void drawFadeOverlay(Graphics g, int color, int alpha) {}
  public void drawTile(Graphics g, short[] tile, int x, int y, short[] clip, int wrapW, int wrapH) {}
  public short[] getPointCoords(Vector set, int x, int y, int anim, int point) { return null; }
  public short[] layoutPoint(Vector set, int x, int y, int anim, int point) { return null; }
  public short[] getSpriteAnchor(Vector set, int x, int y, int anim, int point) { return null; }
  public short[] computeLayout(Vector set, int x, int y, int anim, int point) { return null; }
  public short[] getLayoutPoint(Vector set, int x, int y, int anim, int point) { return null; }
  public short[] layoutRect(Vector set, int x, int y, int anim, int point) { return null; }
  public void frameBounds(int x, int y, short frame, short[] out) {}
  public void getFrameBounds(int x, int y, short frame, short[] out) {}
  public int frameDescriptor(short frame) { return -1; }
  public int getLastTile(short frame) { return -1; }
  public int frameWord(int index) { return 0; }
  public int getFlag(int index) { return 0; }
  public void setEquipSprite(int slot, int id) {}
  public void setEquipAppearance(int slot, int id) {}
  public void setIcon(int slot, int id) {}
  public void assignSlot(int slot, int id) {}
  public static String[] splitString(String s, char c) { return null; }
  public static String[] split(String s, char c) { return null; }
  public String[] wrapText(String s, int w, boolean f) { return null; }
  public String[] splitLines(String s, int w, boolean f) { return null; }
  public String[] getWrappedText(String s, int w, boolean f) { return null; }
  public static String getLine(String s, int i) { return null; }
  public String getText(int table, int line) { return null; }
  public static String formatTemplate(String t, String[] a) { return null; }
  public int textWidth(String s) { return 0; }
  public static int readPackedValue(Vector t, int row, int col, String[] out) { return 0; }
  public static int getSlotValue(Vector t, int row, int col, String[] out) { return 0; }
  public static int lookup(Vector t, int row, int col, String[] out) { return 0; }
  public static int getTableValue(Vector t, int row, int col, String[] out) { return 0; }
  public static int makeIcon(Vector t, int row, int col, String[] out) { return 0; }
  public static int resolveRecordValue(Vector t, int row, int col, String[] out) { return 0; }
  public static int computeSpriteBounds(Vector t, int row, int col, short[][] out) { return 0; }
  // ==== end of part B ====
}
