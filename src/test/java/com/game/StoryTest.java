package com.game;

import static com.game.Player.dialog;
import static com.game.Player.dialogUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.seltenor.sevn.game.Host;
import com.seltenor.sevn.game.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * Talking, dialogue and trades; scripted events; the NPC shop and the pet
 * arena; the elder's quests. (The story gate before the ruins is PurchaseTest's.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class StoryTest {
    private Player play;
    private Host host;
    private GameContext game;

    @Before
    public void start() {
        play = new Player();
        host = play.host;
        game = play.newGame();
    }

    @After
    public void stop() throws InterruptedException {
        play.close();
    }

    /** Walks along x, then along y, until the player reaches the point or is stopped. */
    private void walkTo(int x, int y) {
        BattleScene p = game.player;
        if (Math.abs(p.attrs[0] - x) > 2) {
            play.walkUntil(p.attrs[0] < x ? 22 : 21, () -> Math.abs(p.attrs[0] - x) <= 2);
        }
        if (Math.abs(p.attrs[1] - y) > 2) {
            play.walkUntil(p.attrs[1] < y ? 20 : 19, () -> Math.abs(p.attrs[1] - y) <= 2);
        }
    }

    /** Taps dialogue boxes away until the condition holds. */
    private boolean tapUntil(BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            if (dialogUp() && DialogManager.options == null) {
                host.tap(266, 160);
            } else {
                host.waitMs(100);
            }
        }
        return condition.getAsBoolean();
    }

    /** Taps the one box up away (on a screen that stays). */
    private boolean closeBox() {
        return tapUntil(() -> !dialogUp());
    }

    /** Taps the box and waits until it shows something else. */
    private void next() {
        String shown = dialog();
        int page = DialogManager.scrollOffset;
        host.tap(100, 160);
        assertTrue(host.waitFor(() -> !dialog().equals(shown) || DialogManager.scrollOffset != page, 5000));
        host.waitMs(200);
    }

    /** Taps the screen's back button (the right one of the two soft buttons). */
    private void backButton() {
        short[] p = game.canvas.getPointCoords(game.canvas.equipSlots, 266, 160, ItemMenu.lastSelected, 1);
        host.tap(p[0] - 15, p[1] - 15);
    }

    /** After the merchant's greeting, picks his goods. */
    private void toGoods() {
        play.waitText("欢迎光临");
        host.tap(266, 160);
        play.choose(0);
        assertTrue(host.waitFor(() -> play.state() == 17 && game.dialogList.size() > 0, 3000));
    }

    private void toElder() {
        walkTo(136, 200);
        play.walkUntilStopped(19);
    }

    /** Talks to the elder and picks a row of his menu. */
    private void askElder(int row) {
        assertTrue(play.talk());
        play.waitText("有什么事吗");
        host.tap(266, 160);
        play.choose(row);
    }

    /** Fights the field's slimes until the condition holds. */
    private void fightSlimes(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        BattleScene p = game.player;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Actor slime = null;
            int best = Integer.MAX_VALUE;
            for (int i = 0; i < game.monsters.size(); i++) {
                Actor a = (Actor) game.monsters.elementAt(i);
                int d = Math.abs(a.attrs[0] - p.attrs[0]) + Math.abs(a.attrs[1] - p.attrs[1]);
                if (a.flags[8] == 2 && a.flags[7] >= 0 && a.flags[10] != 5 && d < best) {
                    slime = a;
                    best = d;
                }
            }
            if (slime == null) {
                break;
            }
            Actor s = slime;
            int dx = s.attrs[0] - p.attrs[0];
            int dy = s.attrs[1] - p.attrs[1];
            if (Math.abs(dy) <= 6 && Math.abs(dx) <= 26 || Math.abs(dx) <= 6 && Math.abs(dy) <= 34) {
                int face = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
                if (p.flags[9] != face) {
                    host.key(new int[] {20, 22, 19, 21}[face], 30);
                }
                host.key(23, 60);
            } else {
                // Along the longer way first, and the other way when that one is blocked.
                int x = p.attrs[0];
                int y = p.attrs[1];
                boolean vertical = Math.abs(dy) > 6;
                for (int turn = 0; turn < 2 && x == p.attrs[0] && y == p.attrs[1]; turn++, vertical = !vertical) {
                    if (vertical) {
                        play.hold(dy > 0 ? 20 : 19, () -> Math.abs(s.attrs[1] - p.attrs[1]) <= 4, 400);
                    } else {
                        play.hold(dx > 0 ? 22 : 21, () -> Math.abs(s.attrs[0] - p.attrs[0]) <= 24, 400);
                    }
                }
            }
            closeBox();
        }
    }

    /** Whether the frame shows a light pixel in the box (x1, y1, x2, y2). */
    private boolean lightPixel(int x1, int y1, int x2, int y2) {
        android.graphics.Bitmap frame = host.frame();
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                int c = frame.getPixel(x, y);
                if ((c >> 16 & 255) + (c >> 8 & 255) + (c & 255) > 300) {
                    return true;
                }
            }
        }
        return false;
    }

    private int potions() {
        return game.countItem(0, false, false);
    }

    /** Walks up to the elder, talks, pages a long dialogue whose camera follows the speaker. */
    @Test
    public void talksWithTheElder() {
        toElder();
        assertTrue(play.talk());
        assertEquals("村长", DialogManager.caption);
        play.waitText("有什么事吗");
        host.tap(266, 160);
        play.choose(3);
        // Each line of the talk waits for the camera to reach its speaker.
        play.waitText("守卫把守");
        assertEquals(1, DialogManager.mode);
        Actor elder = (Actor) game.monsters.elementAt(0);
        assertEquals(elder.attrs[0], game.cameraX);
        next();
        play.waitText("遗迹里有什么");
        assertEquals("勇者", DialogManager.caption);
        assertEquals(game.player.attrs[0], game.cameraX);
        next();
        play.waitText("石碑");
        // Four lines in a box of three: a tap turns the page, the next one closes the box.
        assertTrue(DialogManager.rows.length > 3);
        assertEquals(0, DialogManager.scrollOffset);
        next();
        assertEquals(3, DialogManager.scrollOffset);
        next();
        // Then the camera pans to the portal east of the village.
        play.waitText("传送点");
        assertEquals(16 * 33 + 8, game.cameraX);
        play.closeTexts();
    }

    /** The talk probe looks one walking step ahead, so wherever walking stops, talking works. */
    @Test
    public void talksWhereverWalkingStops() {
        Actor merchant = (Actor) game.monsters.elementAt(1);
        // Steps are 3 pixels: three starting points a pixel apart cover every way of stopping.
        int[][] starts = {{-40, 0, 22}, {-41, 0, 22}, {-42, 0, 22}, {41, 0, 21}, {0, 40, 19}, {0, 41, 19}};
        for (int[] s : starts) {
            play.placeAt(merchant.attrs[0] + s[0], merchant.attrs[1] + s[1]);
            play.walkUntilStopped(s[2]);
            assertTrue("from " + s[0] + "," + s[1], play.talk());
            toGoods();
            // Leave the shop through its third row.
            host.key(20, 60);
            host.key(20, 60);
            host.key(23, 100);
            assertTrue(host.waitFor(() -> play.state() == 4, 3000));
        }
        // The touch button 攻 talks as well.
        host.tap(488, 275);
        assertTrue(host.waitFor(Player::dialogUp, 2000));
    }

    /** Trades: talking to a herb in the field gathers two herbs, and the herb is used up. */
    @Test
    public void gathersHerbs() {
        play.toField();
        int herbs = game.countItem(game.player.materialIdOffset + 1, false, false);
        walkTo(56, 168);
        play.walkUntilStopped(20);
        assertTrue(play.talk());
        play.waitText("草药");
        play.closeTexts();
        assertTrue(host.waitFor(() -> game.countItem(game.player.materialIdOffset + 1, false, false) == herbs + 2, 5000));
        assertEquals(-1, game.player.tradePartner.flags[7]);
        play.closeTexts();
        assertFalse(play.talk());
    }

    /** The stele's digit challenge; the right digits make the player strike, slowness
     * brings an ambusher onto the player's tile. */
    @Test
    public void steleChallengeRewardsSpeedAndPunishesSlowness() {
        play.toField();
        walkTo(104, 190);
        play.walkUntilStopped(20);
        assertTrue(play.talk());
        assertTrue(tapUntil(() -> play.state() == 19));
        assertEquals(3, game.codeLength);
        int actors = game.monsters.size();
        for (int i = 0; i < game.codeLength; i++) {
            // A wrong digit costs nothing but time.
            host.key(7 + (game.codeDigits[i] - '0' + 1) % 10, 40);
            assertEquals(19, play.state());
            host.key(7 + game.codeDigits[i] - '0', 40);
        }
        assertTrue(host.waitFor(() -> play.state() == 4, 2000));
        assertEquals(3, game.player.flags[10]);
        assertEquals(actors, game.monsters.size());

        assertTrue(host.waitFor(() -> game.player.flags[10] == 0, 3000));
        assertTrue(play.talk());
        assertTrue(tapUntil(() -> play.state() == 19));
        host.key(7 + game.codeDigits[0] - '0', 40);
        assertTrue(host.waitFor(() -> play.state() == 4, 10000));
        assertEquals(actors + 1, game.monsters.size());
        Actor ambusher = (Actor) game.monsters.lastElement();
        assertEquals(game.player.flags[0], ambusher.flags[0]);
        assertEquals(game.player.flags[1], ambusher.flags[1]);
        // It fights: with no potions left, the level-1 hero goes down (and the trial revives him).
        for (int i = 0; i < 8; i++) {
            game.player.itemStock[i][2] = 0;
        }
        assertTrue(host.waitFor(() -> dialog().contains("免费送你原地复活"), 30000));
    }

    /** The merchant's shop checks the gold before it sells, and buys back at a tenth. */
    @Test
    public void merchantBuysAndSells() {
        walkTo(408, 200);
        play.walkUntilStopped(19);
        assertTrue(play.talk());
        toGoods();
        PetBattleScreen shop = (PetBattleScreen) game.dialogList.elementAt(0);
        host.key(23, 100);
        assertTrue(host.waitFor(() -> shop.menuState == 2, 2000));
        // The page arrows go at (500, 188) and (500, 232), drawn while a page lies above or below;
        // a tap there moves the selection a row.
        host.tap(500, 232);
        assertTrue(host.waitFor(() -> ItemMenu.selectedIndex == 8, 2000));
        host.tap(500, 188);
        assertTrue(host.waitFor(() -> ItemMenu.selectedIndex == 0, 2000));
        // The space between the grid and the card asks nothing; the card's label (x 344 to 404,
        // y 258 to 274) tells whether it is owned.
        host.tap(388, 225);
        host.waitMs(300);
        assertFalse(dialogUp());
        host.tap(374, 266);
        play.waitText("没有购买打折卡");
        assertTrue(closeBox());
        // No gold: the wooden sword (100) is refused.
        host.key(23, 100);
        play.waitText("金币不足");
        assertTrue(closeBox());
        int swords = game.countItem(0, true, true);
        game.player.gold = 150;
        host.key(23, 100);
        play.waitText("成功购买木剑");
        assertTrue(closeBox());
        assertEquals(50, game.player.gold);
        assertEquals(swords + 1, game.countItem(0, true, true));
        // A tap selects the drawn cell under it (the cells, 40 apart, are centred from (126, 133)):
        // the second row's second.
        host.tap(152, 160);
        assertTrue(host.waitFor(() -> ItemMenu.selectedIndex == 9, 2000));
        // Potions come in stacks: a second tap on the small red potion opens the quantity panel,
        // drawn over the list, with its digits light on the dark panel; two cost 40.
        int potions = potions();
        host.tap(406, 133);
        assertTrue(host.waitFor(() -> ItemMenu.selectedIndex == 7, 2000));
        int under = host.frame().getPixel(330, 200);
        host.tap(406, 133);
        assertTrue(host.waitFor(() -> shop.tabIndex == 1, 2000));
        host.waitMs(200);
        assertNotEquals(under, host.frame().getPixel(330, 200));
        assertTrue(lightPixel(250, 136, 340, 150));
        host.tap(300, 108);
        assertTrue(host.waitFor(() -> shop.pageIndex == 1, 2000));
        host.tap(195, 225);
        play.waitText("成功购买小红药");
        assertTrue(closeBox());
        assertEquals(potions + 2, potions());
        assertEquals(10, game.player.gold);
        // Back to the first page, and sell the sword for a tenth of its price.
        backButton();
        assertTrue(host.waitFor(() -> shop.menuState == 0, 2000));
        host.key(20, 60);
        host.key(23, 100);
        assertTrue(host.waitFor(() -> shop.menuState == 3, 2000));
        host.key(23, 100);
        play.waitText("10");
        assertTrue(closeBox());
        assertEquals(20, game.player.gold);
        assertEquals(swords, game.countItem(0, true, true));
    }

    /** The arena master's challenges cost their fee, won or lost. */
    @Test
    public void arenaTakesTheFeeAndFights() {
        // His first talk, which gives the companion, is MenuTest's.
        play.paused(() -> game.getTileFlag(1, 4, 2, true));
        walkTo(200, 195);
        play.walkUntilStopped(20);
        assertTrue(play.talk());
        assertTrue(tapUntil(() -> play.state() == 17 && game.dialogList.size() > 0));
        PetBattleScreen arena = (PetBattleScreen) game.dialogList.elementAt(0);
        assertEquals(5, arena.menuState);
        // The list's drawn arrows, ▼ at (280, 282) and ▲ at (252, 282), move the selection.
        host.tap(280, 282);
        assertTrue(host.waitFor(() -> ItemMenu.selectedIndex == 1, 2000));
        host.tap(252, 282);
        assertTrue(host.waitFor(() -> ItemMenu.selectedIndex == 0, 2000));
        host.key(23, 100);
        play.waitText("金币不足");
        assertTrue(closeBox());
        assertEquals(5, arena.menuState);
        game.player.gold = 100;
        host.key(23, 100);
        assertTrue(host.waitFor(() -> arena.menuState == 6, 2000));
        assertEquals(0, game.player.gold);
        // 返回 skips the replay and settles the fight.
        backButton();
        assertTrue(host.waitFor(Player::dialogUp, 3000));
        host.waitMs(200);
        if (dialog().contains("挑战成功")) {
            assertTrue(game.player.gold >= 160 && game.player.gold <= 240);
        } else {
            play.waitText("挑战失败");
            assertEquals(0, game.player.gold);
        }
        assertTrue(closeBox());
        assertEquals(5, arena.menuState);
        // A confirm read in the frame after the replay's end is marked settles the fight, no more.
        game.player.gold = 200;
        host.key(23, 100);
        assertTrue(host.waitFor(() -> arena.menuState == 6, 2000));
        arena.needsResultCheck = true;
        assertTrue(play.hold(23, Player::dialogUp, 3000));
        assertTrue(closeBox());
        host.waitMs(300);
        assertEquals(5, arena.menuState);
        assertTrue(game.player.gold >= 100);
        backButton();
        assertTrue(host.waitFor(() -> play.state() == 4, 3000));
    }

    /** The elder's quest; accepted, reported too early, three slimes, reported, rewarded. */
    @Test
    public void questFromTheElder() {
        toElder();
        int potions = potions();
        askElder(0);
        play.waitText("消灭3只史莱姆");
        // The quest's page, with its kills so far: confirming accepts it and shows it on the map.
        assertTrue(tapUntil(() -> game.dialogList.size() > 0));
        host.waitMs(200);
        assertTrue(String.join("", play.screen().wrappedLines).contains("0/3"));
        host.key(23, 100);
        assertTrue(host.waitFor(() -> game.taskStates[1][0] == 1, 3000));
        host.key(23, 100);
        assertTrue(host.waitFor(() -> play.state() == 4, 3000));
        assertEquals(3, game.taskStates[0][0]);
        assertEquals(potions + 3, potions());
        // Reported before it is done.
        askElder(1);
        play.waitText("还没有清除干净");
        play.closeTexts();
        assertEquals(1, game.taskStates[1][0]);

        walkTo(264, 190);
        play.toField();
        // Evasion keeps the level-1 hero out of the slimes' harm.
        play.paused(() -> game.player.bonuses[1] = 100);
        fightSlimes(() -> game.taskStates[1][4] >= 3, 90000);
        assertEquals(3, game.taskStates[1][4]);
        // The menu's quest list counts them.
        host.key(82, 100);
        for (int tab = 7; tab <= 11; tab++) {
            int next = tab;
            play.step(22, () -> play.state() == next);
        }
        assertTrue(String.join("", play.screen().wrappedLines).contains("3/3"));
        backButton();
        assertTrue(host.waitFor(() -> play.state() == 4, 2000));
        // From the road's west end, the portal leads back to the village.
        play.placeAt(40, 168);
        play.hold(21, () -> game.sceneId == 1, 10000);
        assertTrue(host.waitFor(() -> game.sceneId == 1 && play.state() == 4, 8000));
        // The welcome is shown once only.
        assertFalse(dialogUp());
        toElder();
        // The script's reward is added to gold of any size.
        play.paused(() -> game.player.gold = 40000);
        askElder(1);
        play.waitText("干得好");
        play.closeTexts();
        assertEquals(3, game.taskStates[1][0]);
        assertEquals(40300, game.player.gold);
    }

    /** The elder's delivery: an item check, then a yes/no question, three branches. */
    @Test
    public void deliveringPotionsTakesThemOnlyOnYes() {
        toElder();
        int potions = potions();
        askElder(2);
        play.waitText("交给村长3瓶小红药吗");
        // 否 (bottom right) keeps them.
        host.tap(480, 300);
        play.waitText("改主意");
        play.closeTexts();
        assertEquals(potions, potions());
        askElder(2);
        play.waitText("交给村长3瓶小红药吗");
        host.tap(50, 300);
        play.waitText("多谢你的药");
        play.closeTexts();
        assertEquals(potions - 3, potions());
        assertEquals(3, game.taskStates[2][0]);
        // With fewer than three there is no question.
        game.player.itemStock[0][2] = 2;
        askElder(2);
        play.waitText("你的药还不够");
        play.closeTexts();
        assertEquals(2, potions());
    }
}
