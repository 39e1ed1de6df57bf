package com.game;

import static com.game.Player.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.seltenor.sevn.game.Host;
import com.seltenor.sevn.game.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Melee and monsters, skills, loot and potions, death and revive, and
 * the weather, screen effects and sound, played with keys and taps in the field (map 2), which
 * lies east of the village through its portal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.class, FightTest.Sounds.class})
public class FightTest {
    private Player play;
    private Host host;
    private GameCanvas engine;
    /** Whether the walk goes across (left or right) first, turned after a blocked step. */
    private boolean across;

    /**
     * The sound pool as a speaker: Robolectric's pool cannot open asset files, so this one takes
     * every file, reports it loaded, and keeps what is played (the loop count of each play).
     */
    @Implements(SoundPool.class)
    public static class Sounds extends ShadowSoundPool {
        static final List<Integer> loops = new CopyOnWriteArrayList<>();
        @RealObject
        SoundPool pool;
        private SoundPool.OnLoadCompleteListener listener;
        private int samples;

        @Implementation
        protected int load(AssetFileDescriptor file, int priority) {
            int sample = ++samples;
            new Handler(Looper.getMainLooper()).post(() -> listener.onLoadComplete(pool, sample, 0));
            return sample;
        }

        @Implementation
        @Override
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            this.listener = listener;
        }

        @Implementation
        @Override
        protected int _play(int sample, float left, float right, int priority, int loop, float rate) {
            loops.add(loop);
            return sample;
        }
    }

    @Before
    public void start() {
        Sounds.loops.clear();
        play = new Player();
        host = play.host;
        engine = play.engine;
    }

    @After
    public void stop() throws InterruptedException {
        play.close();
    }

    /** Empties the four potion stacks from row first (0 the HP potions, 4 the MP ones). */
    private static void emptyPotions(BattleScene p, int first) {
        for (int i = first; i < first + 4; i++) {
            p.itemStock[i][2] = 0;
        }
    }

    /** The live monster nearest to the player. */
    private static Actor nearestMonster(GameContext game) {
        return nearestMonster(game, null);
    }

    /** The live monster nearest to the player, other than the one left out. */
    private static Actor nearestMonster(GameContext game, Actor left) {
        Actor best = null;
        for (int i = 0; i < game.monsters.size(); i++) {
            Actor a = (Actor) game.monsters.elementAt(i);
            if (a != left && a.frames != null && (a.typeFlags >> 4 & 63) == 2 && a.hpValues[0] > 0
                    && (best == null || distance(game.player, a) < distance(game.player, best))) {
                best = a;
            }
        }
        assertNotNull(best);
        return best;
    }

    private static int distance(Actor a, Actor b) {
        return Math.abs(a.flags[0] - b.flags[0]) + Math.abs(a.flags[1] - b.flags[1]);
    }

    /**
     * One step toward the monster with the arrow keys, along the other axis after a blocked one;
     * once the monster is within reach of a swing, turns to it instead and answers true.
     */
    private boolean approach(BattleScene p, Actor m) {
        int dx = m.attrs[0] - p.attrs[0];
        int dy = m.attrs[1] - p.attrs[1];
        int face = Math.abs(dx) <= 12 && dy > -30 && dy < -2 ? 19
                : Math.abs(dx) <= 12 && dy > 2 && dy < 36 ? 20
                : Math.abs(dy) <= 14 && dx > 2 && dx < 29 ? 22
                : Math.abs(dy) <= 14 && dx < -2 && dx > -29 ? 21 : 0;
        if (face != 0) {
            host.key(face, 30);
            return true;
        }
        int x = p.attrs[0];
        int y = p.attrs[1];
        if ((across || Math.abs(dy) <= 14) && Math.abs(dx) > 12) {
            host.key(dx > 0 ? 22 : 21, 120);
        } else {
            host.key(dy > 0 ? 20 : 19, 120);
        }
        if (x == p.attrs[0] && y == p.attrs[1]) {
            across = !across;
        }
        return false;
    }

    /**
     * Walks up to the monster and presses the key (the attack or a skill slot) at it until done
     * holds; false when it did not within ms.
     */
    private boolean fight(GameContext game, Actor m, int key, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            play.closeTexts();
            if (approach(game.player, m)) {
                // Held, the attack key chains the swings into a combo.
                play.hold(key, done, 250);
            }
        }
        return true;
    }

    @Test
    public void meleeKillsAMonsterForItsExperience() {
        GameContext game = play.newGame();
        BattleScene p = play.toField();
        Actor m = nearestMonster(game);
        int exp = p.expPair[0];
        int kills = game.killsNormal;
        int[] combo = {0};
        // The combo counts on while the attack key is pressed again late in each swing.
        assertTrue(fight(game, m, 23, () -> {
            combo[0] = Math.max(combo[0], p.flags[12]);
            return p.expPair[0] > exp;
        }, 40000));
        assertEquals(0, m.hpValues[0]);
        assertEquals(exp + m.attrs[14], p.expPair[0]);
        assertEquals(kills + 1, game.killsNormal);
        assertTrue(combo[0] > 0);
        // The hit counter goes away about 30 ticks after the last hit.
        assertTrue(p.comboHits > 0);
        assertTrue(host.waitFor(() -> p.comboHits == 0, 5000));
    }

    @Test
    public void levelUpAddsGrowthAndCarriesTheRestOver() {
        GameContext game = play.newGame();
        BattleScene p = game.player;
        int level = p.attrs[25];
        int need = p.expPair[1];
        int hp = p.hpValues[1];
        int mp = p.attrs[6];
        int statPoints = p.statPoints;
        int skillPoints = p.skillPoints;
        p.addExp(need - p.expPair[0] + 50, true);
        assertEquals(level + 1, p.attrs[25]);
        assertEquals(50, p.expPair[0]);
        assertEquals(need + level * level + 100, p.expPair[1]);
        assertEquals(hp + 30, p.hpValues[1]);
        assertEquals(p.hpValues[1], p.hpValues[0]);
        assertEquals(mp + 10, p.attrs[6]);
        assertEquals(p.attrs[6], p.attrs[4]);
        assertEquals(statPoints + 5, p.statPoints);
        assertEquals(skillPoints + 6, p.skillPoints);
        // Bought double experience doubles what is earned, not what is given.
        engine.keyStates[1] = 1;
        p.addExp(10, false);
        assertEquals(70, p.expPair[0]);
        p.addExp(10, true);
        assertEquals(80, p.expPair[0]);
        // At the top level the surplus is dropped.
        p.attrs[25] = 255;
        p.addExp(p.expPair[1] * 3, true);
        assertEquals(255, p.attrs[25]);
        assertEquals(0, p.expPair[0]);
    }

    /** Whether d is a hit of attack lo..hi against def, plain or critical (twice as much). */
    private static boolean isHit(int d, int lo, int hi, int def) {
        int min = Math.max(0, lo - def);
        int max = Math.max(0, hi - def);
        return d >= min && d <= max || d >= 2 * min && d <= 2 * max;
    }

    @Test
    public void hitsFollowAttackDefenseEvasionAndCriticals() {
        GameContext game = play.newGame();
        BattleScene p = play.toField();
        Actor m = nearestMonster(game);
        m.hpValues[0] = m.hpValues[1] = 30000;
        assertTrue(fight(game, m, 23, () -> m.hpValues[0] < 30000, 20000));
        // The attack is rolled between the player's attrs[10] and attrs[11] and loses the defense.
        assertTrue(isHit(m.hpValues[2], p.attrs[10], p.attrs[11], m.attrs[12]));
        // A critical bonus of 100 makes every hit critical: twice the damage, and the view shakes.
        p.bonuses[0] = 100;
        int hp = m.hpValues[0];
        boolean[] shake = {false};
        assertTrue(fight(game, m, 23, () -> (shake[0] |= game.view.shakeDuration > 0) && m.hpValues[0] < hp, 20000));
        int min = Math.max(0, p.attrs[10] - m.attrs[12]);
        int max = Math.max(0, p.attrs[11] - m.attrs[12]);
        assertTrue(m.hpValues[2] >= 2 * min && m.hpValues[2] <= 2 * max);
        // An evasive monster takes nothing and shows the miss.
        m.attrs[8] = 100;
        int left = m.hpValues[0];
        assertTrue(fight(game, m, 23, () -> m.flags[48] > 0, 10000));
        assertEquals(left, m.hpValues[0]);
        // Defense above the attack leaves a hit of 0, never a heal.
        m.attrs[8] = 0;
        m.attrs[12] = 30000;
        m.damageNumbers.removeAllElements();
        assertTrue(fight(game, m, 23, () -> m.damageNumbers.size() > 0, 10000));
        assertEquals(0, ((int[]) m.damageNumbers.elementAt(0))[0]);
        assertEquals(left, m.hpValues[0]);
        // The attack buff (skill 3 in slot 1) strikes the monsters near by; its critical strikes
        // flash the view white.
        learn(p, 3, 1);
        host.waitMs(500);
        Actor next = nearestMonster(game, m);
        assertTrue(fight(game, next, 10, () -> p.buffAttack, 20000));
        assertTrue(host.waitFor(() -> host.frame().getPixel(100, 100) == 0xFFFFFFFF, 8000));
    }

    @Test
    public void quickSlotSkillsSpendMpAndRecharge() throws Exception {
        GameContext game = play.newGame();
        BattleScene p = play.toField();
        Actor m = nearestMonster(game);
        int mp = p.attrs[4];
        int cost = GameCanvas.getSlotValue(engine.skillSlots, p.partySlots[0], 3, null);
        int hp = m.hpValues[1];
        learn(p, 4, 1);
        // Slot 0 (key 8) holds the first skill; at the monster it hits.
        assertTrue(fight(game, m, 8, () -> p.attrs[4] < mp, 20000));
        assertEquals(mp - cost, p.attrs[4]);
        assertEquals(GameCanvas.getSlotValue(engine.skillSlots, p.partySlots[0], 4, null) * 1000 / 40, p.cooldowns[0], 3);
        assertTrue(host.waitFor(() -> m.hpValues[0] < hp, 3000));
        // While it recharges the key does nothing, and the HUD still shows slot 1's icon (its
        // lower half, below the key label).
        host.key(8, 60);
        assertEquals(mp - cost, p.attrs[4]);
        Bitmap icons = BitmapFactory.decodeStream(host.activity.getAssets().open("icons.png"));
        Bitmap shown = host.frame();
        int unlike = 0;
        for (int x = 0; x < 24; x++) {
            for (int y = 13; y < 24; y++) {
                int want = icons.getPixel(96 + x, 16 + y);
                unlike += want >>> 24 == 255 && shown.getPixel(413 + x, 233 + y) != want ? 1 : 0;
            }
        }
        assertTrue(p.cooldowns[0] > 0);
        assertEquals(0, unlike);
        // Recharged, the HUD button uses it again.
        assertTrue(host.waitFor(() -> p.cooldowns[0] == 0 && p.flags[10] == 0, 6000));
        host.tap(BattleScene.buttonPositions[0][0] + 27, BattleScene.buttonPositions[0][1] + 27);
        assertEquals(mp - 2 * cost, p.attrs[4]);
        // Without the MP it costs, nothing happens.
        assertTrue(host.waitFor(() -> p.cooldowns[0] == 0 && p.flags[10] == 0, 6000));
        // (with no MP potions left, so none is drunk for it)
        emptyPotions(p, 4);
        p.attrs[4] = (short) (cost - 1);
        host.key(8, 60);
        assertEquals(cost - 1, p.attrs[4]);
        assertEquals(0, p.cooldowns[0]);
        // 雷击 (skill 4, slot 1, key 10) strikes the way the hero faces: cast at a monster, it hits.
        p.attrs[4] = p.attrs[6];
        learn(p, 4, 1);
        Actor next = nearestMonster(game);
        int left = next.hpValues[0];
        assertTrue(fight(game, next, 10, () -> p.attrs[4] < p.attrs[6], 20000));
        assertEquals(17, p.flags[10]);
        assertTrue(host.waitFor(() -> next.hpValues[0] < left, 3000));
        // 旋风 (skill 1) strikes all around: cast facing up at a monster on the next cell, it hits.
        assertTrue(host.waitFor(() -> p.cooldowns[1] == 0 && p.flags[10] == 0, 6000));
        Actor above = nearestMonster(game);
        int before = above.hpValues[0];
        play.paused(() -> {
            learn(p, 1, 1);
            p.attrs[4] = p.attrs[6];
            // The sweep strikes each side once, so the monster may not evade it.
            above.attrs[8] = 0;
            play.placeAt(above.attrs[0], above.attrs[1] + 24);
        });
        host.key(19, 30);
        assertTrue(play.hold(10, () -> p.attrs[4] < p.attrs[6], 2000));
        assertEquals(14, p.flags[10]);
        assertTrue(host.waitFor(() -> above.hpValues[0] < before, 3000));
    }

    /** Learns the skill into the quick slot, as the skill page does. */
    private void learn(BattleScene p, int id, int slot) {
        byte[] skill = p.skillLevels[id];
        skill[1] = 1;
        skill[3] = (byte) GameCanvas.getSlotValue(engine.skillSlots, id, 1, null);
        skill[5] = (byte) GameCanvas.getSlotValue(engine.skillSlots, id, 8, null);
        skill[2] = skill[4] = (byte) GameCanvas.getSlotValue(engine.skillSlots, id, 4, null);
        p.partySlots[slot] = (byte) id;
    }

    @Test
    public void buffSkillsHoldWhileTheirMpLasts() {
        GameContext game = play.newGame();
        BattleScene p = game.player;
        // The defense buff (skill 7) in slot 3, key 16.
        play.paused(() -> learn(p, 7, 3));
        int cost = GameCanvas.getSlotValue(engine.skillSlots, 7, 3, null);
        int mp = p.attrs[4];
        host.key(16, 60);
        assertTrue(host.waitFor(() -> p.buffDefense, 2000));
        assertEquals(mp - cost, p.attrs[4]);
        // It costs its MP again every 50 steps, and ends when the MP runs short.
        assertTrue(host.waitFor(() -> p.attrs[4] == mp - 2 * cost, 8000));
        emptyPotions(p, 4);
        p.attrs[4] = (short) (cost - 1);
        assertTrue(host.waitFor(() -> !p.buffDefense, 8000));
        assertEquals(cost - 1, p.attrs[4]);
    }

    /** The summoned companion casts the first of its skills (12) at a monster near the hero. */
    @Test
    public void theCompanionsSkillHitsAMonsterAndPlayGoesOn() {
        GameContext game = play.newGame();
        BattleScene p = game.player;
        play.paused(() -> {
            p.statPanelEnabled = true;
            p.isDirty = true;
            p.skillLevels[12][1] = 1;
        });
        play.toField();
        Actor m = nearestMonster(game);
        int hp = m.hpValues[0];
        for (int i = 0; i < 100 && distance(p, m) > 3; i++) {
            approach(p, m);
        }
        // The hero does not swing: only the companion's skill takes the monster's HP.
        assertTrue(host.waitFor(() -> m.hpValues[0] < hp, 20000));
        int frame = engine.animFrame;
        assertTrue(host.waitFor(() -> engine.animFrame != frame, 1000));
        // A shot of its kind that meets nothing ends at its range: 72 at 6 a step, 8 px each.
        SkillAction[] shot = new SkillAction[1];
        play.paused(() -> {
            Actor far = m;
            for (int i = 0; i < game.monsters.size(); i++) {
                Actor a = (Actor) game.monsters.elementAt(i);
                far = a.frames != null && distance(m, a) > distance(m, far) ? a : far;
            }
            p.invincibleTimer = 1000;
            game.target = far;
            game.controller.addQueuedUnit(m.attrs[0], m.attrs[1], 0, 14, 14, m);
            for (int i = 0; i < game.controller.queue.size(); i++) {
                SkillAction a = (SkillAction) game.controller.queue.elementAt(i);
                shot[0] = a.state[15] == 14 && a.state[3] >= 0 && a.startX == m.attrs[0] ? a : shot[0];
            }
        });
        assertTrue(host.waitFor(() -> shot[0].state[3] < 0, 5000));
        assertTrue(Math.max(Math.abs(shot[0].params[0] - m.attrs[0]), Math.abs(shot[0].params[1] - m.attrs[1])) <= 96);
    }

    /** Walks to the cell with the arrow keys, stepping aside when the way is blocked. */
    private void walkTo(GameContext game, int col, int row) {
        BattleScene p = game.player;
        long end = System.currentTimeMillis() + 30000;
        boolean turn = false;
        while (p.flags[0] != col || p.flags[1] != row) {
            assertTrue(System.currentTimeMillis() < end);
            play.closeTexts();
            int dx = col - p.flags[0];
            int dy = row - p.flags[1];
            int key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 22 : 21) : (dy > 0 ? 20 : 19);
            int x = p.attrs[0];
            int y = p.attrs[1];
            host.key(key, 150);
            if (x == p.attrs[0] && y == p.attrs[1]) {
                host.key(key == 21 || key == 22 ? (turn ? 19 : 20) : (turn ? 21 : 22), 300);
                turn = !turn;
            }
        }
    }

    private static Actor monster(GameContext game, int row) {
        for (int i = 0; i < game.monsters.size(); i++) {
            Actor a = (Actor) game.monsters.elementAt(i);
            if (a.frames != null && a.frameIndex == row && a.hpValues[0] > 0) {
                return a;
            }
        }
        throw new AssertionError("no monster of row " + row);
    }

    @Test
    public void dropsFlyToThePlayerAndAChestGivesOnce() {
        GameContext game = play.newGame();
        BattleScene p = play.toField();
        // Luck (bonus 7) of 100 lets every drop a monster carries fall; a slime carries gold, small
        // red potions and herbs (material 1). Evasion (bonus 1) of 100 keeps the player out of
        // harm meanwhile.
        p.bonuses[7] = 100;
        p.bonuses[1] = 100;
        Actor slime = monster(game, 3);
        int gold = p.gold;
        int potions = p.itemStock[0][2];
        int herbs = p.itemStacks[p.materialIdOffset + 1][2];
        int exp = p.expPair[0];
        assertTrue(fight(game, slime, 23, () -> p.expPair[0] > exp, 40000));
        // The drops fly to the player and are picked up (once the slime's texts are read); one
        // that stops just short is walked onto.
        long end = System.currentTimeMillis() + 8000;
        while (game.stageManager.pending.size() > 0 || p.gold == gold || p.itemStock[0][2] == potions
                || p.itemStacks[p.materialIdOffset + 1][2] == herbs) {
            assertTrue(System.currentTimeMillis() < end);
            play.closeTexts();
            host.waitMs(300);
            if (game.stageManager.pending.size() > 0) {
                short[] drop = (short[]) game.stageManager.pending.elementAt(0);
                int dx = drop[1] - p.attrs[0];
                int dy = drop[2] - p.attrs[1];
                host.key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 22 : 21) : (dy > 0 ? 20 : 19), 60);
            }
        }
        assertTrue(p.itemStock[0][2] <= potions + 3);
        assertTrue(p.itemStacks[p.materialIdOffset + 1][2] <= herbs + 3);
        // The chest south west: walk up to it and open it with the attack key.
        play.closeTexts();
        walkTo(game, 4, 19);
        host.key(20, 300);
        int before = p.itemStock[0][2];
        host.key(23, 100);
        assertTrue(host.waitFor(() -> dialog().contains("获得小红药×3"), 3000));
        play.closeTexts();
        assertEquals(before + 3, p.itemStock[0][2]);
        host.key(23, 100);
        assertTrue(host.waitFor(() -> dialog().contains("空空如也"), 3000));
        play.closeTexts();
        assertEquals(before + 3, p.itemStock[0][2]);
    }

    @Test
    public void potionsAreDrunkWhenHealthOrMagicRunLow() {
        GameContext game = play.newGame();
        BattleScene p = game.player;
        int small = p.itemStock[0][2];
        // Below half health the biggest potion carried is drunk: here the small red one (+100).
        int low = p.hpValues[1] / 3;
        p.hpValues[0] = low;
        assertTrue(host.waitFor(() -> p.itemStock[0][2] == small - 1, 2000));
        assertEquals(Math.min(p.hpValues[1], low + 100), p.hpValues[0]);
        // With a big one (+600) in the bag, that one goes first.
        p.giveItem(2, 6, 1, false);
        p.hpValues[0] = 10;
        assertTrue(host.waitFor(() -> p.itemStock[2][2] == 0, 2000));
        assertEquals(Math.min(p.hpValues[1], 610), p.hpValues[0]);
        assertEquals(small - 1, p.itemStock[0][2]);
        // Below half magic a blue one is drunk.
        p.giveItem(4, 6, 1, false);
        int blue = p.itemStock[4][2];
        p.attrs[4] = 5;
        assertTrue(host.waitFor(() -> p.itemStock[4][2] == blue - 1, 2000));
        assertEquals(Math.min(p.attrs[6], 105), p.attrs[4]);
    }

    /** The bag row of the first consumable of the kind (9 HP potions, 14 the lucky bag). */
    private int consumable(int kind) {
        for (int row = 0; ; row++) {
            if (GameCanvas.getSlotValue(engine.bagSlots, row, 1, null) == kind) {
                return row;
            }
        }
    }

    /** Uses the bag's cell as a player does: confirm opens its options, the first is 使用. */
    private void useFromBag(GameContext game, int cell) {
        RefineScreen bag = (RefineScreen) game.dialogList.elementAt(0);
        while (bag.flagA < cell) {
            host.key(22, 60);
        }
        host.key(23, 60);
        host.key(23, 60);
    }

    @Test
    public void potionsAndTheLuckyBagAreUsedFromTheBag() {
        GameContext game = play.newGame();
        BattleScene p = game.player;
        int red = consumable(9);
        int bag = consumable(14);
        p.giveItem(bag, 6, 1, false);
        int reds = p.itemStock[red][2];
        // Hurt, though not enough for a potion to be drunk by itself (below half health).
        p.hpValues[0] = p.hpValues[1] - 105;
        // The menu's bag page, its potion slot (left of the first), and into the bag.
        host.key(82, 60);
        host.key(22, 60);
        host.key(20, 60);
        host.key(21, 60);
        host.key(20, 60);
        assertEquals(7, play.state());
        useFromBag(game, 0);
        assertEquals(p.hpValues[1] - 5, p.hpValues[0]);
        assertEquals(reds - 1, p.itemStock[red][2]);
        // The next one tops up to the full health; then no more is taken.
        useFromBag(game, 0);
        assertEquals(p.hpValues[1], p.hpValues[0]);
        useFromBag(game, 0);
        assertTrue(host.waitFor(() -> dialog().contains("满血无法使用药剂"), 3000));
        host.tap(266, 160);
        assertEquals(reds - 2, p.itemStock[red][2]);
        // The lucky bag pays what its rolls win, or says it was empty.
        int gold = p.gold;
        RefineScreen screen = (RefineScreen) game.dialogList.elementAt(0);
        int cell = 0;
        while (screen.visibleItems[cell][0] != bag) {
            cell++;
        }
        useFromBag(game, cell);
        assertTrue(host.waitFor(() -> dialog().contains("恭喜你获得了") || dialog().contains("福袋里什么都没"), 3000));
        assertEquals(dialog().contains("金钱"), p.gold > gold);
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> p.itemStock[bag][2] == 0, 3000));
    }

    /** Stands next to the monster and waits, with nothing to drink, until it has killed the player. */
    @Test
    public void aTrialGameRevivesAKilledPlayerForFree() {
        GameContext game = play.newGame();
        BattleScene p = play.toField();
        emptyPotions(p, 0);
        p.hpValues[0] = 1;
        // A slime (a tough one here) leaves the player alone until it is hit; then it strikes back
        // for a while.
        Actor slime = monster(game, 3);
        slime.hpValues[0] = slime.hpValues[1] = 30000;
        long end = System.currentTimeMillis() + 30000;
        while (!dialog().contains("免费送你原地复活")) {
            assertTrue(System.currentTimeMillis() < end);
            play.closeTexts();
            if (approach(p, slime) && slime.flags[39] != 2) {
                host.key(23, 60);
            }
        }
        assertEquals(0, p.hpValues[0]);
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> play.state() == 4 && p.hpValues[0] == p.hpValues[1], 3000));
        assertEquals(p.attrs[6], p.attrs[4]);
        assertTrue(p.cooldown > 0);
    }

    private void setRevives(int count) {
        host.activity.getSharedPreferences("data", 0).edit().putInt("restLife", count).commit();
    }

    @Test
    public void revivesAreCountedAndARefusedOneIsOfferedAgain() {
        GameContext game = play.newGame();
        BattleScene p = game.player;
        // The full game (bought) spends revives instead of the trial's free one.
        engine.keyStates[6] = 1;
        setRevives(2);
        p.hpValues[0] = 0;
        assertTrue(host.waitFor(() -> dialog().contains("您还有2次机会可以复活"), 10000));
        host.key(23, 100);
        assertTrue(host.waitFor(() -> play.state() == 4 && p.hpValues[0] == p.hpValues[1], 3000));
        assertEquals(1, p.reviveCount);
        assertEquals(1, host.activity.getSharedPreferences("data", 0).getInt("restLife", -1));
        p.hpValues[0] = 0;
        assertTrue(host.waitFor(() -> dialog().contains("您还有1次机会可以复活"), 10000));
        // Refused (the right hand button): the player stays down, and is asked again.
        assertFalse(game.shopOpen);
        host.tap(500, 300);
        assertTrue(host.waitFor(() -> game.shopOpen, 3000));
        assertEquals(0, p.hpValues[0]);
        assertEquals(1, p.reviveCount);
        assertTrue(host.waitFor(() -> dialog().contains("您还有1次机会可以复活"), 10000));
        host.key(23, 100);
        assertTrue(host.waitFor(() -> play.state() == 4 && p.hpValues[0] == p.hpValues[1], 3000));
        assertEquals(0, p.reviveCount);
    }

    @Test
    public void rainFallsInTheFieldWhenItsRollComesUp() throws Exception {
        GameContext game = play.newGame();
        // The field rains on a roll under 30 of 100 at its entry: make every roll 0 meanwhile.
        Field source = GameContext.class.getDeclaredField("randomSource");
        source.setAccessible(true);
        Object dice = source.get(game);
        source.set(game, new Random() {
            @Override
            public int nextInt() {
                return 0;
            }
        });
        play.toField();
        source.set(game, dice);
        // Rain streaks (grey lines) cross the view.
        assertTrue(host.waitFor(() -> count(host.frame(), 0xFFB9B9B5) > 20, 3000));
    }

    private static int count(Bitmap frame, int color) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y += 2) {
            for (int x = 0; x < frame.getWidth(); x += 2) {
                n += frame.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    private static boolean musicPlays() {
        return Sounds.loops.contains(-1);
    }

    @Test
    public void musicAndEffectsPlay() {
        play.title();
        assertTrue(host.waitFor(FightTest::musicPlays, 3000));
        Sounds.loops.clear();
        GameContext game = play.newGame();
        // The village plays its own music, and a swing of the sword its sound.
        assertEquals(1, engine.musicId);
        assertTrue(host.waitFor(FightTest::musicPlays, 3000));
        host.key(23, 60);
        assertTrue(host.waitFor(() -> Sounds.loops.contains(0), 3000));
    }

    @Test
    public void soundTurnedOffOnTheTitleStaysSilent() {
        play.title();
        while (engine.lastMenuOption != 2) {
            host.key(20, 100);
        }
        host.key(23, 100);
        assertTrue(host.waitFor(() -> !engine.musicOn && engine.soundMode == 0, 2000));
        while (engine.lastMenuOption != 0) {
            host.key(19, 100);
        }
        Sounds.loops.clear();
        GameContext game = play.newGame();
        assertEquals(1, engine.musicId);
        host.key(23, 60);
        host.waitMs(500);
        assertTrue(Sounds.loops.isEmpty());
    }
}
