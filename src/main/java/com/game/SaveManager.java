/*
 * Stores a profile record and two numbered game saves in RecordStorage, and runs the two-slot
 * save/load screen. saveProfile and loadProfile write and read profile-wide settings plus the
 * per-slot level and chapter summary. saveGame and loadGame do the same for one slot's world
 * state. Each writer and its reader must keep the exact same field order and sizes, because
 * neither pair stores field tags. handleInput turns a confirm into saveGame followed by
 * saveProfile, or into loadGame, and then sets nextState, which the caller reads through
 * getNextState. The static saveNames labels decide whether a slot is empty, by comparing them
 * against game text 81.
 */
package com.game;

import port.midp.api.rms.RecordStorage;
import port.midp.api.ui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SaveManager {
    /**
     * Shared context whose fields are written out and replaced on load; loadGame swaps in new
     * scene and menu objects on it.
     */
    protected GameContext game;
    protected GameCanvas canvas;
    /**
     * Selected slot, 0 or 1; save and load use page + 1 as the 1-based slot number.
     */
    protected int page;
    /**
     * Raised while a save is being confirmed or written, so drawSlots shows the in-progress text
     * instead of the page prompt.
     */
    protected boolean saving;
    /**
     * Name of the profile record store; slot stores append the slot number, so slot 1 is "game1"
     * and slot 2 is "game2".
     */
    protected String recordPrefix = "game";
    /**
     * Outcome for the caller: 0 after back, 1 after a successful load, and 2 after a save attempt
     * or a failed load.
     */
    protected byte nextState;
    /**
     * drawSlots draws the bottom prompt only while this is zero.
     */
    protected byte dialogFlag;
    protected int cursor = 0;
    /**
     * One label per slot, shared by all instances and stored in the profile; a label equal to game
     * text 81 means the slot is empty.
     */
    protected static String[] saveNames = new String[2];

    public SaveManager(GameContext g) {
        saving = false;
        nextState = 0;
        game = g;
        canvas = game.canvas;
        dialogFlag = 0;
        page = 0;
    }

    /**
     * Builds the whole profile in memory and then stores it as a single new record after deleting
     * the old store. Every one-byte length written here is read back signed by loadProfile, so
     * each array must stay under 128 entries.
     */
    public final boolean saveProfile() {
        boolean success = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The last writeArray argument picks the element type, and the readers cast to match:
            // 1 pairs with int[], 2 with short[] and 3 with byte[].
            GameCanvas.writeArray(dos, game.profileFlags, 3);
            dos.writeLong(game.firstPlayTime);
            dos.writeBoolean(canvas.musicOn);
            dos.writeByte(canvas.lastMenuOption);
            dos.writeUTF(saveNames[0]);
            dos.writeUTF(saveNames[1]);
            dos.writeByte(canvas.keyStates.length);
            dos.write(canvas.keyStates, 0, canvas.keyStates.length);
            dos.writeByte(canvas.frameOffsets.length);
            dos.write(canvas.frameOffsets, 0, canvas.frameOffsets.length);
            dos.writeShort(game.profileCount);
            GameCanvas.writeArray(dos, game.slotLevels, 2);
            dos.writeByte(game.slotChapters.length);
            dos.write(game.slotChapters, 0, game.slotChapters.length);
            dos.writeByte(game.thresholds.length);
            dos.write(game.thresholds, 0, game.thresholds.length);
            dos.writeByte(canvas.soundMode);
            // The delete sits after the last write, so an exception while serializing skips it,
            // and the block below still adds the partly filled buffer as another record.
            RecordStorage.delete(recordPrefix);
        } catch (Exception e) {
        }
        // success turns false only when opening or writing the store fails; exceptions during
        // serialization leave it true.
        try {
            dos.close();
            byte[] arr = baos.toByteArray();
            RecordStorage rs = RecordStorage.open(recordPrefix);
            rs.addRecord(arr, arr.length);
            rs.close();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Saves the profile; ScriptRunner calls it after setting a purchase flag.
     */
    final void play() {
        saveProfile();
    }

    /**
     * Writes one slot's world state into store recordPrefix + slot, where slot is 1 or 2. It
     * returns true only once the record has been added. The field order here must match loadGame
     * line for line.
     */
    final boolean saveGame(int slot) {
        System.gc();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        boolean success = false;
        try {
            GameCanvas.writeArray(dos, game.counters, 1);

            // The number of entries is not stored, so loadGame relies on eventData already having
            // the same length. A length byte of 0 stands for null, so an empty array comes back as
            // null.
            for (int i = 0; i < game.eventData.length; ++i) {
                if (game.eventData[i] == null) {
                    dos.writeByte(0);
                } else {
                    dos.writeByte(game.eventData[i].length);
                    dos.write(game.eventData[i], 0, game.eventData[i].length);
                }
            }
            // The rows are written without their own lengths; loadGame reads exactly 5 bytes per
            // row, so every row must be 5 bytes long.
            dos.writeByte(game.stateRows.length);
            for (int i = 0; i < game.stateRows.length; ++i) {
                dos.write(game.stateRows[i], 0, game.stateRows[i].length);
            }

            // The scene and menu objects write their own blocks here, and loadGame creates fresh
            // objects and calls load at this same point in the stream.
            game.scene.save(dos);
            game.menu.save(dos);
            dos.writeBoolean(game.scene.statPanelEnabled);
            dos.writeBoolean(game.scene.isDirty);

            dos.writeShort(game.actors.size());
            for (int i = 0; i < game.actors.size(); ++i) {
                ((Actor) game.actors.elementAt(i)).save(dos);
            }
            dos.writeShort(game.storedActors.size());
            for (int i = 0; i < game.storedActors.size(); ++i) {
                ((Actor) game.storedActors.elementAt(i)).save(dos);
            }

            // Written without a length; loadGame reads back exactly 6 bytes.
            dos.write(game.scene.partySlots, 0, game.scene.partySlots.length);
            dos.writeByte(game.scene.tileRows.length);
            for (int i = 0; i < game.scene.tileRows.length; ++i) {
                GameCanvas.writeArray(dos, game.scene.tileRows[i], 2);
            }

            // Each element of the layers vector must be a short array, because it is written with
            // element type 2 and read back the same way.
            dos.writeShort(game.scene.layers.size());
            for (int i = 0; i < game.scene.layers.size(); ++i) {
                GameCanvas.writeArray(dos, game.scene.layers.elementAt(i), 2);
            }
            dos.writeShort(game.scene.itemStacks.length);
            for (int i = 0; i < game.scene.itemStacks.length; ++i) {
                GameCanvas.writeArray(dos, game.scene.itemStacks[i], 2);
            }
            dos.writeShort(game.scene.gemStacks.length);
            for (int i = 0; i < game.scene.gemStacks.length; ++i) {
                GameCanvas.writeArray(dos, game.scene.gemStacks[i], 2);
            }
            dos.writeShort(game.scene.gemIdTable.length);
            for (int i = 0; i < game.scene.gemIdTable.length; ++i) {
                GameCanvas.writeArray(dos, game.scene.gemIdTable[i], 2);
            }
            dos.writeShort(game.scene.materialIdOffset);
            dos.writeShort(game.scene.enchantIdOffset);
            GameCanvas.writeArray(dos, game.scene.expPair, 1);
            dos.writeShort(game.scene.skillPoints);
            dos.writeShort(game.scene.statPoints);
            GameCanvas.writeArray(dos, game.scene.slotCounts, 2);
            dos.writeShort(game.scene.selectIndex);
            GameCanvas.writeArray(dos, game.scene.counters, 2);

            dos.writeByte(game.storyFlags.length);
            dos.write(game.storyFlags, 0, game.storyFlags.length);
            dos.writeByte(game.sceneFlags.length);
            dos.write(game.sceneFlags, 0, game.sceneFlags.length);
            dos.writeByte(game.achievementStates.length);
            dos.write(game.achievementStates, 0, game.achievementStates.length);
            dos.writeShort(game.killsSmall);
            dos.writeShort(game.killsNormal);
            dos.writeShort(game.killsLarge);
            dos.writeShort(game.killsBoss);
            dos.writeShort(game.redPotionsUsed);
            dos.writeShort(game.bluePotionsUsed);
            dos.writeShort(game.scene.itemSlotLimit);
            dos.writeByte(game.scene.itemSlotsUsed);
            dos.writeInt(game.scene.gold);
            dos.writeByte(game.scene.pauseFlag);
            dos.writeByte(game.sceneId);
            // typeTable rows are written raw; loadGame allocates 4 bytes per row, so each row must
            // be 4 bytes long.
            dos.writeByte(game.scene.typeTable.length);
            for (int i = 0; i < game.scene.typeTable.length; ++i) {
                dos.write(game.scene.typeTable[i], 0, game.scene.typeTable[i].length);
            }
            dos.writeByte(game.scene.currentTab);
            // Stored plus one, so -1 is written as 0. For example, musicId 3 is stored as 4;
            // loadGame then keeps 4 in canvas.musicId and calls playMusic(3, loops).
            dos.writeByte(canvas.musicId + 1);
            dos.writeByte(canvas.musicLoops);
            dos.writeBoolean(canvas.gameOver);
            dos.writeByte(canvas.keyBuffer.length);
            dos.write(canvas.keyBuffer, 0, canvas.keyBuffer.length);
            // The value read through accessValue(0, 0, false) is restored by loadGame through
            // accessValue(0, value, true), but only after the map and camera are set up.
            dos.writeInt((game.accessValue(0, 0, false)));
            dos.writeByte(canvas.saveSlot);
            dos.writeBoolean(MoveController.toggled);
            dos.writeShort(game.scene.flightStage);
            dos.writeByte(game.unlockFlags.length);
            dos.write(game.unlockFlags, 0, game.unlockFlags.length);
            dos.writeInt(game.rewardTotal);
            dos.writeBoolean(game.bonusUnlocked);
            dos.writeInt(game.cooldown);

            // Updates the slot summary that drawSlots shows. These arrays reach storage only
            // through saveProfile, which handleInput calls after a successful save.
            game.slotLevels[slot - 1] = game.scene.stats[25];
            game.slotChapters[slot - 1] = game.sceneId;
            // Clears the slot store so the record added below is its only one; an earlier
            // exception skips this step.
            RecordStorage.delete(recordPrefix + slot);
        } catch (Exception e) {
        }
        try {
            dos.close();
            byte[] arr = baos.toByteArray();
            RecordStorage rs = RecordStorage.open(recordPrefix + slot);
            rs.addRecord(arr, arr.length);
            rs.close();
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Opens the profile store and parses every non-null record from id 1 up, so a later record
     * overwrites fields set by an earlier one. A parse error inside a record is swallowed, and the
     * fields read before it keep their new values.
     */
    final void loadProfile() {
        try {
            RecordStorage rs = RecordStorage.open(recordPrefix);
            for (int i = 1; i < rs.nextRecordId(); ++i) {
                byte[] data = rs.getRecord(i);
                if (data != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        // The three fields are given the same array, so a change made through any
                        // one of them shows in the others.
                        game.dailyCounters = game.bonusStates = game.profileFlags = (byte[]) GameCanvas.readArray(dis, 0, 3);
                        game.firstPlayTime = dis.readLong();
                        canvas.musicOn = dis.readBoolean();
                        canvas.lastMenuOption = dis.readByte();
                        saveNames[0] = dis.readUTF();
                        saveNames[1] = dis.readUTF();
                        // readByte is signed, so a stored length of 128 or more comes back
                        // negative; the array allocation then throws, and the rest of that record
                        // is skipped.
                        int len = dis.readByte();
                        // keyStates and unlocks end up sharing one array.
                        canvas.keyStates = canvas.unlocks = new byte[len];
                        dis.read(canvas.keyStates, 0, len);
                        len = dis.readByte();
                        canvas.frameOffsets = new byte[len];
                        dis.read(canvas.frameOffsets, 0, len);
                        game.profileCount = dis.readShort();
                        game.slotLevels = (short[]) GameCanvas.readArray(dis, 0, 2);
                        len = dis.readByte();
                        game.slotChapters = new byte[len];
                        dis.read(game.slotChapters, 0, len);
                        len = dis.readByte();
                        game.thresholds = new byte[len];
                        dis.read(game.thresholds, 0, len);
                        canvas.soundMode = dis.readByte();
                    } catch (Exception e) {
                    }
                    dis.close();
                }
            }
            rs.close();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the world from slot store recordPrefix + slot and returns true only when every
     * field was read. It resets the world first and parses only the first non-null record. Fields
     * are assigned as they are read, so a failure partway through leaves the world partly loaded.
     */
    private boolean loadGame(int slot) {
        boolean success = false;
        System.gc();
        game.resetWorld();
        try {
            game.loading = true;
            RecordStorage rs = RecordStorage.open(recordPrefix + slot);
            DataInputStream dis = null;
            for (int i = 1; i < rs.nextRecordId(); ++i) {
                byte[] data = rs.getRecord(i);
                if (data != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                    dis = new DataInputStream(bais);
                    break;
                }
            }
            if (dis != null) {
                try {
                    // All eight fields point to the one int array read here.
                    game.counters = game.timers = game.frameCounter = game.animFrames = game.frameTicks = game.finished = game.animTicks = game.ticks = (int[]) GameCanvas.readArray(dis, 0, 1);
                    for (int i = 0; i < game.eventData.length; ++i) {
                        int len = dis.readByte();
                        if (len == 0) {
                            game.eventData[i] = null;
                        } else {
                            game.eventData[i] = new byte[len];
                            dis.read(game.eventData[i], 0, len);
                        }
                    }
                    // Four fields share one outer array whose rows are 5 bytes each, matching what
                    // saveGame writes.
                    game.taskStates = game.taskTable = game.tasks = game.stateRows = new byte[dis.readByte()][5];
                    for (int i = 0; i < game.stateRows.length; ++i) {
                        dis.read(game.stateRows[i], 0, 5);
                    }
                    // Cleared before parsing; handleInput sets it again if this load fails.
                    game.loadFailed = false;
                    // Six fields refer to the same new BattleScene, so its load fills all of them
                    // at once.
                    game.player = game.battle = game.scene = game.playerState = game.battleScene = game.touchPanel = new BattleScene(game);
                    game.scene.load(dis);
                    // Eight fields refer to the same new MenuScreen.
                    game.mountSprite = game.hero = game.companion = game.statBonuses = game.opponent = game.partner = game.pet = game.menu = new MenuScreen(game);
                    game.menu.load(dis);
                    game.scene.statPanelEnabled = dis.readBoolean();
                    game.scene.isDirty = dis.readBoolean();
                    // The map is loaded between the menu block and the actor lists. If loadMap
                    // returns false, the rest of the stream is not read and success stays false.
                    boolean ok = game.loadMap(game.accessValue(2, 0, false), -1, -1, 0, true);
                    if (ok) {
                        int len = dis.readShort();
                        for (int i = 0; i < len; ++i) {
                            // elementAt(i) is the actor just added only if the vector was empty
                            // before this loop.
                            game.actors.addElement(new Actor(game));
                            ((Actor) game.actors.elementAt(i)).load(dis);
                            // A non-negative lastTarget picks the actor's frame set from
                            // canvas.frameSets; a negative one leaves the frames the Actor
                            // constructor gave it.
                            if (((Actor) game.actors.elementAt(i)).lastTarget >= 0) {
                                ((Actor) game.actors.elementAt(i)).frames = canvas.frameSets[((Actor) game.actors.elementAt(i)).lastTarget];
                            }
                        }
                        len = dis.readShort();
                        for (int i = 0; i < len; ++i) {
                            game.storedActors.addElement(new Actor(game));
                            ((Actor) game.storedActors.elementAt(i)).load(dis);
                            if (((Actor) game.storedActors.elementAt(i)).lastTarget >= 0) {
                                ((Actor) game.storedActors.elementAt(i)).frames = canvas.frameSets[((Actor) game.storedActors.elementAt(i)).lastTarget];
                            }
                        }
                        // Fixed at 6 bytes, matching the unprefixed write in saveGame.
                        game.scene.partySlots = new byte[6];
                        dis.read(game.scene.partySlots, 0, game.scene.partySlots.length);
                        // The inner size of 11 is only a placeholder, because each row is replaced
                        // by the array read below. The four aliases share the outer array, so they
                        // see the replaced rows too.
                        game.scene.tileRows = game.scene.equipped = game.scene.equipment = game.scene.bagRows = new short[dis.readByte()][11];
                        for (int i = 0; i < game.scene.tileRows.length; ++i) {
                            game.scene.tileRows[i] = (short[]) GameCanvas.readArray(dis, 0, 2);
                        }
                        // Rows 0, 1, 4 and 2 feed equipment looks 0 to 3 in that order. A first
                        // cell of 0 means no look; otherwise the cell holds the equipment row plus
                        // one. This needs at least 5 rows.
                        if (game.scene.tileRows[0][0] != 0) {
                            canvas.setEquipSprite(0, GameCanvas.readPackedValue(game.canvas.equipTable, game.scene.tileRows[0][0] - 1, 15, null));
                        }
                        if (game.scene.tileRows[1][0] != 0) {
                            canvas.setEquipSprite(1, GameCanvas.readPackedValue(game.canvas.equipTable, game.scene.tileRows[1][0] - 1, 15, null));
                        }
                        if (game.scene.tileRows[4][0] != 0) {
                            canvas.setEquipSprite(2, GameCanvas.readPackedValue(game.canvas.equipTable, game.scene.tileRows[4][0] - 1, 15, null));
                        }
                        if (game.scene.tileRows[2][0] != 0) {
                            canvas.setEquipSprite(3, GameCanvas.readPackedValue(game.canvas.equipTable, game.scene.tileRows[2][0] - 1, 15, null));
                        }
                        len = dis.readShort();
                        // The length is used as the initial capacity; four fields share this one
                        // vector.
                        game.scene.layers = game.scene.bagItems = game.scene.inventory = game.scene.itemSlotVector = new Vector(len);
                        for (int i = 0; i < len; ++i) {
                            game.scene.layers.addElement(GameCanvas.readArray(dis, 0, 2));
                        }
                        // The rows are replaced as they are read, so the 5 only sizes the
                        // placeholders.
                        game.scene.itemStacks = game.scene.itemStock = new short[dis.readShort()][5];
                        for (int i = 0; i < game.scene.itemStacks.length; ++i) {
                            game.scene.itemStacks[i] = (short[]) GameCanvas.readArray(dis, 0, 2);
                        }
                        game.scene.gemStacks = new short[dis.readShort()][5];
                        for (int i = 0; i < game.scene.gemStacks.length; ++i) {
                            game.scene.gemStacks[i] = (short[]) GameCanvas.readArray(dis, 0, 2);
                        }
                        game.scene.gemIdTable = game.scene.shopStock = new short[dis.readShort()][5];
                        for (int i = 0; i < game.scene.gemIdTable.length; ++i) {
                            game.scene.gemIdTable[i] = (short[]) GameCanvas.readArray(dis, 0, 2);
                        }
                        game.scene.materialIdOffset = dis.readShort();
                        game.scene.enchantIdOffset = dis.readShort();
                        game.scene.expPair = (int[]) GameCanvas.readArray(dis, 0, 1);
                        game.scene.skillPoints = dis.readShort();
                        game.scene.statPoints = dis.readShort();
                        game.scene.slotCounts = (short[]) GameCanvas.readArray(dis, 0, 2);
                        game.scene.selectIndex = dis.readShort();
                        game.scene.counters = (short[]) GameCanvas.readArray(dis, 0, 2);
                        // Three fields share the array that is filled by the next read.
                        game.rewardTaken = game.switches = game.storyFlags = new byte[dis.readByte()];
                        dis.read(game.storyFlags, 0, game.storyFlags.length);
                        game.sceneFlags = new byte[dis.readByte()];
                        dis.read(game.sceneFlags, 0, game.sceneFlags.length);
                        game.achievementStates = new byte[dis.readByte()];
                        dis.read(game.achievementStates, 0, game.achievementStates.length);
                        game.killsSmall = dis.readShort();
                        game.killsNormal = dis.readShort();
                        game.killsLarge = dis.readShort();
                        game.killsBoss = dis.readShort();
                        game.redPotionsUsed = dis.readShort();
                        game.bluePotionsUsed = dis.readShort();
                        game.scene.itemSlotLimit = dis.readShort();
                        game.scene.itemSlotsUsed = dis.readByte();
                        game.scene.gold = dis.readInt();
                        game.scene.pauseFlag = dis.readByte();
                        game.sceneId = dis.readByte();
                        // Each row gets 4 bytes, so saved rows of any other length would shift
                        // every field after them.
                        game.scene.typeTable = new byte[dis.readByte()][4];
                        for (int i = 0; i < game.scene.typeTable.length; ++i) {
                            dis.read(game.scene.typeTable[i], 0, game.scene.typeTable[i].length);
                        }
                        game.scene.currentTab = dis.readByte();
                        // This holds the stored value, which is the original plus one, and
                        // playMusic below receives it minus one.
                        canvas.musicId = dis.readByte();
                        canvas.musicLoops = dis.readByte();
                        // Sound ids 21 through 32 are unloaded before the saved music starts.
                        for (int i = 0; i < 12; ++i) {
                            canvas.unloadSound(21 + i);
                        }
                        canvas.playMusic(canvas.musicId - 1, canvas.musicLoops);
                        canvas.gameOver = dis.readBoolean();
                        canvas.keyBuffer = new byte[dis.readByte()];
                        dis.read(canvas.keyBuffer, 0, canvas.keyBuffer.length);
                        // The int saved from accessValue(0, 0, false) is held here and applied
                        // only after the camera and sprite list are rebuilt.
                        int gold = dis.readInt();
                        short[] startPos = new short[2];
                        // The camera starts at the tile one step from scene.coords[0] and
                        // coords[1], in the direction coords[9], taken from directionOffsets and
                        // converted to screen coordinates.
                        game.toScreenPoint(game.scene.coords[0] + GameContext.directionOffsets[game.scene.coords[9]][0], game.scene.coords[1] + GameContext.directionOffsets[game.scene.coords[9]][1], startPos);
                        game.cameraX = startPos[0];
                        game.cameraY = startPos[1];
                        game.scrollTo(game.cameraX, game.cameraY, true);
                        // The draw-order list is rebuilt from the scene and each actor in actors;
                        // storedActors are not added.
                        game.sortedSprites.removeAllElements();
                        game.insertSortedSprite(game.scene);
                        for (int i = 0; i < game.actors.size(); ++i) {
                            game.insertSortedSprite((Actor) game.actors.elementAt(i));
                        }
                        game.accessValue(0, gold, true);
                        canvas.saveSlot = dis.readByte();
                        MoveController.toggled = dis.readBoolean();
                        game.scene.flightStage = dis.readShort();
                        game.rewardDone = game.unlockFlags = game.questFlags = new byte[dis.readByte()];
                        dis.read(game.unlockFlags, 0, game.unlockFlags.length);
                        game.rewardTotal = dis.readInt();
                        game.bonusUnlocked = dis.readBoolean();
                        game.cooldown = dis.readInt();
                        // Recorded only when the map loaded and every field was read.
                        GameCanvas.currentSlot = slot;
                        game.applyMapState(game.zoomMode);
                        success = true;
                    }
                } catch (Exception e) {
                    success = false;
                }
                // If close throws, the method returns at once and rs.close is skipped.
                try {
                    dis.close();
                } catch (Exception e) {
                    return success;
                }
            }
            try {
                rs.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Marks both slots empty in memory. drawSlots and handleInput compare against the same text
     * with equals, and the next saveProfile stores these labels.
     */
    protected final void resetSaveNames() {
        // text 81 marks an empty slot
        saveNames[0] = game.texts[81];
        saveNames[1] = game.texts[81];
    }

    static void initNames() {
    }

    /**
     * Draws two 260x50 slot panels stacked at the screen centre. The panel for the current page
     * gets an inner frame inset by 3 px and white text, while the other panel gets black text.
     * Below them it draws the page prompt and the soft-key labels.
     */
    protected final void drawSlots(Graphics g) {
        short effW = GameCanvas.screenWidth;
        short effH = GameCanvas.screenHeight;
        // Fills the whole screen with one RGB colour before drawing the panels.
        g.setColor(2296324);
        g.fillRect(0, 0, effW, effH);
        short w = 140;
        short h = 50;
        short[] pos = new short[2];
        // (W - 140) / 2 - 60 equals W / 2 - 130, the left edge of a 260-wide centred panel; for W
        // = 320 both give 30. This matches hit areas 2 and 3 in handleInput.
        short panelX = (short) ((GameCanvas.screenWidth - 140) / 2 - 60);
        // The top panel spans H/2 - 50 to H/2 and the bottom panel starts at H/2, so the two
        // touch, just like hit areas 2 and 3.
        short panelY = (short) (GameCanvas.screenHeight / 2 - 50);
        pos[0] = (short) ((GameCanvas.screenWidth - 140) / 2 - 60);
        pos[1] = (short) (GameCanvas.screenHeight / 2 + 0);
        if (page == 0) {
            canvas.drawTiledFrame(g, panelX, panelY, 260, 50, 12, 12, 5, 0);
            canvas.drawTiledFrame(g, pos[0], pos[1], 260, 50, 12, 12, 5, 0);
            canvas.drawTiledFrame(g, panelX + 3, panelY + 3, 254, 44, 12, 12, 8, -1);
        } else {
            canvas.drawTiledFrame(g, panelX, panelY, 260, 50, 12, 12, 5, 0);
            canvas.drawTiledFrame(g, pos[0], pos[1], 260, 50, 12, 12, 5, 0);
            canvas.drawTiledFrame(g, pos[0] + 3, pos[1] + 3, 254, 44, 12, 12, 8, -1);
        }
        // A saved slot shows a level line and a chapter line from the profile summary; an empty
        // slot shows text 81 centred vertically.
        if (!saveNames[0].equals(game.texts[81])) {
            String levelText = "" + game.slotLevels[0];
            String chapterText = GameCanvas.getLine(canvas.textTables[7], game.slotChapters[0]);
            // Splits the 50 px panel into three equal gaps around two text lines; with a 14 px
            // font the gap is (50 - 28) / 3 = 7, and the lines sit at +7 and +28.
            int gap = (h - 2 * canvas.font.getHeight()) / 3;
            if (page == 0) {
                g.setColor(16777215);
                // panelX + w/2 + 60 works out to W/2, so the text is centred on the screen.
                g.drawString("\u7b49\u7ea7" + levelText, panelX + w / 2 - canvas.font.stringWidth("\u7b49\u7ea7" + levelText) / 2 + 60, panelY + gap, 0);
                g.drawString(chapterText, panelX + w / 2 - canvas.font.stringWidth(chapterText) / 2 + 60, panelY + gap * 2 + canvas.font.getHeight(), 0);
            } else {
                g.setColor(0);
                g.drawString("\u7b49\u7ea7" + levelText, panelX + w / 2 - canvas.font.stringWidth("\u7b49\u7ea7" + levelText) / 2 + 60, panelY + gap, 0);
                g.drawString(chapterText, panelX + w / 2 - canvas.font.stringWidth(chapterText) / 2 + 60, panelY + gap * 2 + canvas.font.getHeight(), 0);
            }
        } else if (page == 0) {
            g.setColor(16777215);
            g.drawString(game.texts[81], panelX + w / 2 - canvas.font.stringWidth(game.texts[81]) / 2 + 60, panelY + h / 2 - canvas.font.getHeight() / 2, 0);
        } else {
            g.setColor(0);
            g.drawString(game.texts[81], panelX + w / 2 - canvas.font.stringWidth(game.texts[81]) / 2 + 60, panelY + h / 2 - canvas.font.getHeight() / 2, 0);
        }
        if (!saveNames[1].equals(game.texts[81])) {
            String levelText2 = "" + game.slotLevels[1];
            String chapterText2 = GameCanvas.getLine(canvas.textTables[7], game.slotChapters[1]);
            int gap = (h - 2 * canvas.font.getHeight()) / 3;
            if (page == 0) {
                g.setColor(0);
                g.drawString("\u7b49\u7ea7" + levelText2, pos[0] + w / 2 - canvas.font.stringWidth("\u7b49\u7ea7" + levelText2) / 2 + 60, pos[1] + gap, 0);
                g.drawString(chapterText2, pos[0] + w / 2 - canvas.font.stringWidth(chapterText2) / 2 + 60, pos[1] + gap * 2 + canvas.font.getHeight(), 0);
            } else {
                g.setColor(16777215);
                g.drawString("\u7b49\u7ea7" + levelText2, pos[0] + w / 2 - canvas.font.stringWidth("\u7b49\u7ea7" + levelText2) / 2 + 60, pos[1] + gap, 0);
                g.drawString(chapterText2, pos[0] + w / 2 - canvas.font.stringWidth(chapterText2) / 2 + 60, pos[1] + gap * 2 + canvas.font.getHeight(), 0);
            }
        } else if (page == 0) {
            g.setColor(0);
            g.drawString(game.texts[81], pos[0] + w / 2 - canvas.font.stringWidth(game.texts[81]) / 2 + 60, pos[1] + h / 2 - canvas.font.getHeight() / 2, 0);
        } else {
            g.setColor(16777215);
            g.drawString(game.texts[81], pos[0] + w / 2 - canvas.font.stringWidth(game.texts[81]) / 2 + 60, pos[1] + h / 2 - canvas.font.getHeight() / 2, 0);
        }
        // The prompt sits three quarters of the way down the screen and is hidden while wrapped
        // dialog lines exist. It is text 82 + page, the same label a save gives that slot.
        if (DialogManager.wrappedLines == null && dialogFlag == 0) {
            g.setColor(16777215);
            if (!saving) {
                g.drawString(game.texts[page + 82], effW / 2 - canvas.font.stringWidth(game.texts[page + 82]) / 2, GameCanvas.screenHeight - GameCanvas.screenHeight / 4, 0);
            } else {
                g.drawString("\u4fdd\u5b58\u4e2d...", effW / 2 - canvas.font.stringWidth("\u4fdd\u5b58\u4e2d...") / 2, GameCanvas.screenHeight - GameCanvas.screenHeight / 4, 0);
            }
        }
        // The soft-key labels are skipped while GameCanvas.hasPending is set.
        if (!GameCanvas.hasPending) {
            ItemMenu.drawLabels(g, "\u786e\u5b9a", "\u8fd4\u56de", 5, GameCanvas.screenHeight, 16777215);
        }
    }

    /**
     * Moves the page or acts on the selected slot. When save is true the action is a save into
     * the slot; otherwise it is a load. A non-zero tap packs pointer x in the high 16 bits
     * and y in the low 16. For example, x=100, y=200 arrives as (100<<16)|200.
     */
    final void handleInput(boolean save, int type, int tap) {
        if (tap != 0) {
            // Each area's last argument is one of the codes the switch handles: bottom-left gives
            // -6, bottom-right gives 4, and the top and bottom panels give 9 and 15. Tapping a
            // panel therefore moves the page rather than confirming.
            canvas.setHitArea(0, 0, GameCanvas.screenHeight - 32 - 2, 72 + 1, 32 + 2, -6);
            canvas.setHitArea(1, GameCanvas.screenWidth - 72, GameCanvas.screenHeight - 32 - 2, 72, 32 + 2, 4);
            canvas.setHitArea(2, GameCanvas.screenWidth / 2 - 260 / 2, GameCanvas.screenHeight / 2 - 50, 260, 50, 9);
            canvas.setHitArea(3, GameCanvas.screenWidth / 2 - 260 / 2, GameCanvas.screenHeight / 2, 260, 50, 15);
            type = canvas.hitTest(tap >> 16, tap & 65535);
        }
        // Runs on every call, tapped or not, so hit areas never carry over to the next input.
        canvas.clearHitAreas();
        canvas.resetPointer();
        switch (type) {
            // Codes -6, 12 and 23 confirm the action on the selected slot.
            case -6:
            case 12:
            case 23: {
                boolean proceed = false;
                if (save) {
                    // Overwriting an occupied slot needs confirmation; saving is raised first and
                    // dropped again if the player declines.
                    if (!saveNames[page].equals(game.texts[81])) {
                        saving = true;
                        if (DialogManager.getInstance(game).confirm(canvas.getText(4, 6), 3)) {
                            proceed = true;
                        } else {
                            saving = false;
                        }
                    } else {
                        saving = true;
                        proceed = true;
                    }
                    if (proceed) {
                        // On success the slot label is set before saveProfile runs, so the profile
                        // stores the new label together with the slot summary that saveGame just
                        // updated.
                        if (!saveGame(page + 1)) {
                            saving = false;
                            DialogManager.getInstance(game).showImage(canvas.getText(4, 5), null, 3);
                        } else {
                            GameCanvas.currentSlot = page + 1;
                            saving = false;
                            saveNames[page] = game.texts[page + 82];
                            saveProfile();
                            DialogManager.getInstance(game).showImage(GameCanvas.getLine(canvas.textTables[4], 4), null, 3);
                        }
                        // These steps run after every confirmed save, whether it succeeded or
                        // failed, and send the caller state 2.
                        canvas.resetInput();
                        canvas.resetPointer();
                        canvas.requestRestart = true;
                        game.dirtyFlags = 127;
                        page = 0;
                        nextState = 2;
                    }
                    break;
                }
                // Loading an empty slot only shows a message; page and nextState stay as they
                // were.
                if (saveNames[page].equals(game.texts[81])) {
                    DialogManager.getInstance(game).showImage(GameCanvas.getLine(canvas.textTables[4], 10), null, 3);
                    break;
                }
                if (DialogManager.getInstance(game).confirm(canvas.getText(4, 8), 3)) {
                    // mapReady is true only for the duration of loadGame.
                    canvas.mapReady = true;
                    if (!loadGame(page + 1)) {
                        // In game mode 100 a failed load shows a message; otherwise loadFailed is
                        // set. Either way the assignment after this overrides nextState with 2.
                        if (canvas.gameMode == 100) {
                            DialogManager.getInstance(game).showImage(GameCanvas.getLine(canvas.textTables[4], 2), null, 3);
                        } else {
                            game.loadFailed = true;
                            nextState = 1;
                        }
                        nextState = 2;
                    } else {
                        // State 1 tells the caller the world was replaced from the slot.
                        nextState = 1;
                    }
                    canvas.mapReady = false;
                    canvas.resetInput();
                    canvas.resetPointer();
                    canvas.requestRestart = true;
                    game.dirtyFlags = 127;
                    page = 0;
                }
                break;
            }
            // Code 4 leaves the screen: page returns to 0 and the caller gets state 0.
            case 4:
                page = 0;
                canvas.resetInput();
                canvas.resetPointer();
                canvas.requestRestart = true;
                game.dirtyFlags = 127;
                nextState = 0;
                break;
            // These codes, including the two panel taps, move the page through wrapIndex over two
            // entries without changing nextState.
            case 9:
            case 15:
            case 19:
            case 20:
                page = GameCanvas.wrapIndex(page, 2, type, 2);
                canvas.resetInput();
                canvas.resetPointer();
                break;
        }
    }

    /**
     * Returns the last outcome set by handleInput; it is not cleared here, so it keeps its value
     * until the next action.
     */
    final byte getNextState() {
        return nextState;
    }
}
