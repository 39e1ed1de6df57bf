/*
 * Runs a shop-and-challenge screen whose mode is read from owner.screenMode. Modes 0 and 1 are
 * short option lists, 2 to 4 are item grids for buying, selling and browsing, 5 is a priced list
 * of opponents parsed from a text table, and 6 replays a battle log. onSelect turns key codes and
 * packed pointer taps into mode changes, purchases, sales and challenges, while onDraw paints the
 * current mode using the same layout math and also advances the description auto-scroll. A
 * challenge copies opponent stats from the table and pet stats from the hero, then runBattleRounds
 * plays the whole fight at once through petAttackMonster and monsterAttackPet, which share the HP
 * fields and append each action to owner.rewardList. onDraw reveals that log line by line and sets
 * needsResultCheck, and the next input then either pays out through settleVictoryReward or shows
 * the defeat message.
 */
package com.game;

import android.util.Log;
import port.midp.api.ui.Graphics;

import java.util.Vector;

/**
 * tabIndex 0 is the grid itself, 1 is a buy-quantity overlay and 2 is a sell-quantity overlay;
 * while an overlay is open, pageIndex holds the chosen quantity minus one.
 */
public final class PetBattleScreen extends ItemMenu {

	/**
	 * Pixel offset subtracted from the y of every description line; onDraw's auto-scroll advances
	 * it, and it is zeroed whenever the selection changes.
	 */
	short textScrollOffset = 0;
	/**
	 * Frame counter for the auto-scroll: it alternates a pause of lineHeight frames with
	 * lineHeight frames of one-pixel steps.
	 */
	short scrollTick = 0;

	/** 说明区域每页可显示的行数 */
	int linesPerPage = 0;

	/** 当前物品说明文本折行后的结果 */
	String[] textLines = { "" };

	String[] spareLines = { "" };

	/** 购买或出售时可选择的数量上限 */
	byte buyLimit;

	/**
	 * Set once the monster uses its haste skill (and the next field its agility skill); while set,
	 * monsterAttackPet skips that skill's bit, so each boost happens at most once until the mode-5
	 * challenge setup clears both flags.
	 */
	boolean monsterHasted;
	boolean monsterAgile;

	public PetBattleScreen(GameContext handler) {
		// Only mode 5 parses the opponent table: labels[13] holds one entry per line with '|'
		// fields, where field 0 is the name and field 1 the price, and later fields are read by
		// the challenge setup and settleVictoryReward; in other modes the three parsed arrays stay
		// null.
		super(handler);

		gameData = handler.canvas;
		// Grid geometry shared by onSelect and onDraw so taps line up with drawn cells: [0]
		// columns per page, [1] rows per page, [2] cell size in pixels.
		counters[2] = 40;
		counters[1] = 2;
		counters[0] = 8;

		menuState = owner.screenMode;

		if (menuState == 5) {
			rawEntries = GameCanvas.splitString(gameData.labels[13], '\n');
			entryNames = new String[rawEntries.length];
			entryPrices = new short[rawEntries.length];

			for (int i = 0; i < rawEntries.length; i++) {
				entryNames[i] = GameCanvas.splitString(rawEntries[i], '|')[0];

				// A non-numeric price field throws NumberFormatException here, and larger prices
				// are truncated to short.
				entryPrices[i] = (short) Integer.parseInt(GameCanvas
						.splitString(rawEntries[i], '|')[1]);

			}

		}

	}

	/* -------------------------- 变量定义 -------------------------- */

	boolean needsResultCheck = false;

	/** 挑战列表的原始条目（以 '|' 分隔的字段） */
	String[] rawEntries;

	/** 解析后的条目名称列表 */
	String[] entryNames;

	/** 解析后的条目价格列表 */
	short[] entryPrices;

	/**
	 * 获取物品名称文本（含卓越前缀与精炼等级）
	 *
	 * @param index 物品索引
	 * @return 物品名称字符串
	 */
	private String itemLabel(int index) {
		// m is a one-element array because resolveRecordValue writes its text result into m[0].
		// Outside modes 2 to 4, or when index is past visibleItems, the method returns "". Column
		// 1 picks the record table and the name is the text before the first '/'.
		String[] m = { "" };
		if (menuState == 2 || menuState == 3 || menuState == 4) {
			if (visibleItems == null || index >= visibleItems.length) {
				return m[0];
			}
			if (visibleItems[index][1] == 3) {
				gameData.resolveRecordValue(gameData.bannerSlots,
						visibleItems[index][0], 0, m);
				m[0] = GameCanvas.splitString(m[0], '/')[0];
			} else if (visibleItems[index][1] == 2) {
				// Records of category 2 are indexed relative to the player's materialIdOffset.
				gameData.resolveRecordValue(gameData.materialTable,
						visibleItems[index][0] - owner.player.materialIdOffset, 0, m);
				m[0] = GameCanvas.splitString(m[0], '/')[0];
			} else if (visibleItems[index][1] == 1) {
				gameData.resolveRecordValue(gameData.bagSlots,
						visibleItems[index][0], 0, m);
				m[0] = GameCanvas.splitString(m[0], '/')[0];
			} else if (visibleItems[index][1] == 0) {

				gameData.resolveRecordValue(gameData.statSlots,
						visibleItems[index][0], 0, m);
				m[0] = GameCanvas.splitString(m[0], '/')[0];

				// Equipment gets the excellence prefix from column 9 first and then the refine
				// prefix from column 8, so a level-3 excellent item reads "+3卓越的" followed by its
				// name.
				if (visibleItems[index][9] > 0) {
					m[0] = "卓越的" + m[0];
				}

				if (visibleItems[index][8] > 0) {
					m[0] = "+" + visibleItems[index][8] + m[0];
				}

			}

		}
		return m[0];
	}

	/**
	 * 模拟宠物战斗回合制流程
	 */
	private void runBattleRounds() {
		// Each pass is one round. Speeds are reread every round, so a monster haste that doubles
		// monsterSpeed can change the order or grant extra attacks from the next round on. The
		// faster side acts first, ties go to the pet, and a side acts twice when its speed is more
		// than double the other's: petSpeed 50 against monsterSpeed 20 gives pet, pet, monster.
		// The outcome is checked after every action, so no side acts after a side has reached 0.
		while (battleOutcome() == 0) {
			if (petSpeed >= monsterSpeed) {
				petAttackMonster(); // 宠物先手攻击怪物
				if (battleOutcome() > 0)
					break;
				if (petSpeed > monsterSpeed * 2) {
					petAttackMonster();
					if (battleOutcome() > 0)
						break;
				}
				monsterAttackPet();
				if (battleOutcome() > 0)
					break;
			} else {
				monsterAttackPet(); // 怪物先手攻击宠物
				if (battleOutcome() > 0)
					break;
				if (monsterSpeed > petSpeed * 2) {
					monsterAttackPet();
					if (battleOutcome() > 0)
						break;
				}
				petAttackMonster();
				if (battleOutcome() > 0)
					break;
			}
		}
	}

	/**
	 * Opponent stats loaded from fields 2 to 8 of the chosen entry; dodge and crit chance are
	 * percentages compared against randomInt(100), and the low four bits of the skill mask enable
	 * monster skills.
	 */
	int monsterMaxHp, monsterHp, monsterAttack, monsterDefense, monsterSpeed,
			monsterDodge, monsterCritChance, monsterSkillMask;
	/**
	 * Pet stats derived from the hero when a challenge starts; bits 0 to 5 of petSkillMask enable
	 * the six pet skills.
	 */
	int petMaxHp, petHp, petAttack, petDefense, petSpeed, petDodge,
			petCritChance, petSkillMask;

	/**
	 * 宠物攻击怪物的随机技能与伤害计算
	 */
	private void petAttackMonster() {

		// -1 means no skill fired; it reaches the default label, which shares case 0's normal
		// attack.
		int index = -1;

		// Bits are tried from the lowest up, each with its own 20% roll, so lower skills win more
		// often: with all six set, skill 1 fires 20% of the time, skill 2 16%, and some skill
		// about 74% in total.
		for (int i = 0; i < 6; i++) {
			if (((petSkillMask >> i) & 1) == 1) {
				if (owner.randomInt(100) < 20) {
					index = i + 1;
					break;
				}
			}
		}

		switch (index) {
			default:
			case 0:
				// A normal attack hits with chance 100 minus monsterDodge percent, so a dodge of
				// 100 or more is never hit.
				if (owner.randomInt(100) < 100 - monsterDodge) {
					// Damage is attack minus defense, doubled on a crit and only then floored at
					// 0, so a crit on a negative base still deals 0.
					int tempA = (petAttack - monsterDefense);
					String cr = "";
					if (owner.randomInt(100) < petCritChance) {
						System.out.println("宠物暴击");
						tempA *= 2;
						cr = "暴击";
					}
					if (tempA < 0) {
						tempA = 0;
					}
					monsterHp = monsterHp - tempA;
					if (monsterHp < 0) {
						monsterHp = 0;
					}
					// Each action adds two log lines that both carry the HP after the hit;
					// onDraw's HP bars read these per-line values.
					addEntry("宠物攻击", petHp, monsterHp);
					addEntry("造成" + tempA + "点" + cr + "伤害", petHp, monsterHp);
					System.out.println("怪血=" + monsterHp);
				} else {
					addEntry("宠物攻击未命中", petHp, monsterHp);
					System.out.println("宠物没打中怪物");
				}
				break;
			case 1:
				// Skill attacks never miss; cases 1 to 6 scale the base by 12, 15, 20, 12, 15 and
				// 20 tenths with integer division, so attack 100 against defense 40 under case 2
				// gives 60*15/10 = 90, or 180 on a crit.
				int tempB = (petAttack - monsterDefense) * 12 / 10;
				System.out.println("宠物释放雷鸣");
				String cr2 = "";
				if (owner.randomInt(100) < petCritChance) {
					System.out.println("宠物暴击");
					tempB *= 2;
					cr2 = "暴击";
				}
				if (tempB < 0) {
					tempB = 0;
				}
				monsterHp = monsterHp - tempB;
				if (monsterHp < 0) {
					monsterHp = 0;
				}
				addEntry("宠物使用雷鸣", petHp, monsterHp);
				addEntry("造成" + tempB + "点" + cr2 + "伤害", petHp, monsterHp);
				System.out.println("怪血=" + monsterHp);
				break;
			case 2:
				int tempT = (petAttack - monsterDefense) * 15 / 10;
				System.out.println("宠物释放天罚");
				String crT = "";
				if (owner.randomInt(100) < petCritChance) {
					System.out.println("宠物暴击");
					tempT *= 2;
					crT = "暴击";
				}
				if (tempT < 0) {
					tempT = 0;
				}
				monsterHp = monsterHp - tempT;
				if (monsterHp < 0) {
					monsterHp = 0;
				}
				addEntry("宠物使用天罚", petHp, monsterHp);
				addEntry("造成" + tempT + "点" + crT + "伤害", petHp, monsterHp);
				System.out.println("怪血=" + monsterHp);
				break;
			case 3:
				int tempS = (petAttack - monsterDefense) * 20 / 10;
				System.out.println("宠物释放光爆");
				String crS = "";
				if (owner.randomInt(100) < petCritChance) {
					System.out.println("宠物暴击");
					tempS *= 2;
					crS = "暴击";
				}
				if (tempS < 0) {
					tempS = 0;
				}
				monsterHp = monsterHp - tempS;
				if (monsterHp < 0) {
					monsterHp = 0;
				}
				addEntry("宠物使用光爆", petHp, monsterHp);
				addEntry("造成" + tempS + "点" + crS + "伤害", petHp, monsterHp);
				System.out.println("怪血=" + monsterHp);
				break;
			case 4:
				int tempS4 = (petAttack - monsterDefense) * 12 / 10;
				System.out.println("宠物释放冰刺");
				String crS4 = "";
				if (owner.randomInt(100) < petCritChance) {
					System.out.println("宠物暴击");
					tempS4 *= 2;
					crS4 = "暴击";
				}
				if (tempS4 < 0) {
					tempS4 = 0;
				}
				monsterHp = monsterHp - tempS4;
				if (monsterHp < 0) {
					monsterHp = 0;
				}
				addEntry("宠物使用冰刺", petHp, monsterHp);
				addEntry("造成" + tempS4 + "点" + crS4 + "伤害", petHp, monsterHp);
				System.out.println("怪血=" + monsterHp);
				break;
			case 5:
				int tempS5 = (petAttack - monsterDefense) * 15 / 10;
				System.out.println("宠物释放噬魂");
				String crS5 = "";
				if (owner.randomInt(100) < petCritChance) {
					System.out.println("宠物暴击");
					tempS5 *= 2;
					crS5 = "暴击";
				}
				if (tempS5 < 0) {
					tempS5 = 0;
				}
				monsterHp = monsterHp - tempS5;
				if (monsterHp < 0) {
					monsterHp = 0;
				}
				addEntry("宠物使用噬魂", petHp, monsterHp);
				addEntry("造成" + tempS5 + "点" + crS5 + "伤害", petHp, monsterHp);
				System.out.println("怪血=" + monsterHp);
				break;
			case 6:
				int tempS6 = (petAttack - monsterDefense) * 20 / 10;
				System.out.println("宠物释放雷爆");
				String crS6 = "";
				if (owner.randomInt(100) < petCritChance) {
					System.out.println("宠物暴击");
					tempS6 *= 2;
					crS6 = "暴击";
				}
				if (tempS6 < 0) {
					tempS6 = 0;
				}
				monsterHp = monsterHp - tempS6;
				if (monsterHp < 0) {
					monsterHp = 0;
				}
				addEntry("宠物使用雷爆", petHp, monsterHp);
				addEntry("造成" + tempS6 + "点" + crS6 + "伤害", petHp, monsterHp);
				System.out.println("怪血=" + monsterHp);
				break;
		}
	}

	/**
	 * 按分类从玩家物品表中取出指定索引的存量
	 *
	 * @param m 物品条目索引
	 * @param s 物品分类，为 3 时读取另一张表
	 * @return 对应存量的数值
	 */
	private byte lookupItemValue(int m, int s) {
		// Returns column 2 (the stack count) of row m, taken from gemStacks for category 3 and
		// from itemStacks otherwise. The loop only guards the index, giving 0 when m is negative
		// or past the end, and the count is cast to byte.
		byte n = 0;
		if (s == 3) {
			for (int i = 0; i < owner.player.gemStacks.length; i++) {
				if (i == m) {
					n = (byte) owner.player.gemStacks[i][2];
					break;
				}
			}
			return n;
		}
		for (int i = 0; i < owner.player.itemStacks.length; i++) {
			if (i == m) {
				n = (byte) owner.player.itemStacks[i][2];
				break;
			}
		}

		return n;
	}

	/**
	 * 怪物向宠物发起随机攻击（普通、重击、加速、加血、闪避）
	 */
	private void monsterAttackPet() {

		int index = -1;
		// Four bits are tried in order with a 20% roll each: bit 0 heavy strike, bit 1 haste, bit
		// 2 heal, bit 3 agility. Once haste and agility are spent, only bits 0 and 2 can fire.
		for (int i = 0; i < 4; i++) {
			if (((monsterSkillMask >> i) & 1) == 1) {
				if ((i != 1 || !monsterHasted) && (i != 3 || !monsterAgile)) {
					if (owner.randomInt(100) < 20) {
						index = i + 1;
						break;
					}
				}
			}
		}

		// 20 is the minimum damage of any landed monster hit; the heavy strike keeps it whenever
		// its formula comes out lower.
		int tempA = 20;
		switch (index) {
			default:
			case 0:
				// The normal attack hits with chance 100 minus petDodge percent and deals
				// max(attack - defense, 20), doubled on a crit: attack 30 against defense 50 still
				// deals 20, or 40 on a crit.
				if (owner.randomInt(100) < 100 - petDodge) {
					tempA = (monsterAttack - petDefense);
					if (tempA < 20) {
						tempA = 20;
					}
					String cr = "";
					if (owner.randomInt(100) < monsterCritChance) {
						tempA *= 2;
						cr = "暴击";
					}
					petHp = petHp - tempA;
					if (petHp < 0) {
						petHp = 0;
					}
					addEntry("怪物攻击", petHp, monsterHp);
					addEntry("造成" + tempA + "点" + cr + "伤害", petHp, monsterHp);
					System.out.println("宠血=" + petHp);
				} else {
					addEntry("怪物攻击未命中", petHp, monsterHp);
					System.out.println("怪物没打中宠物");
				}
				break;
			case 1:
				// The heavy strike always hits and doubles attack before subtracting defense:
				// attack 60 against defense 80 gives 40.
				int tempB = (monsterAttack * 2) - petDefense;
				if (tempB >= 20) {
					tempA = tempB;
				}
				System.out.println("怪物双倍攻击");

				String cr2 = "";

				if (owner.randomInt(100) < monsterCritChance) {
					tempA *= 2;
					cr2 = "暴击";
					System.out.println("怪物暴击");
				}
				petHp = petHp - tempA;
				if (petHp < 0) {
					petHp = 0;
				}
				addEntry("怪物使用重击", petHp, monsterHp);
				addEntry("造成" + tempA + "点" + cr2 + "伤害", petHp, monsterHp);
				System.out.println("宠血=" + petHp);
				break;
			case 2:
				// The doubled speed takes effect in runBattleRounds from the next round.
				monsterSpeed *= 2;
				monsterHasted = true;
				addEntry("怪物使用加速", petHp, monsterHp);
				addEntry("速度大幅提升", petHp, monsterHp);
				System.out.println("加速");
				break;
			case 3:

				// Heals a tenth of max HP with integer division, capped at max: with 1000 max HP,
				// 950 rises to 1000, not 1050. Healing has no used-flag, so it can repeat.
				monsterHp += monsterMaxHp / 10;
				if (monsterHp > monsterMaxHp) {
					monsterHp = monsterMaxHp;
				}
				addEntry("怪物使用治疗", petHp, monsterHp);
				addEntry("恢复10%体力", petHp, monsterHp);
				System.out.println("加血，怪血=" + monsterHp);
				break;
			case 4:
				monsterDodge += 10;
				monsterAgile = true;
				addEntry("怪物使用灵巧", petHp, monsterHp);
				addEntry("闪避值提升", petHp, monsterHp);
				System.out.println("加闪避");
				break;

		}
	}

	/**
	 * 发放挑战胜利的奖励并提示
	 */
	private void settleVictoryReward() {
		// Counts the win and refreshes section 25; beating the last table entry also refreshes
		// section 26.
		owner.killsBoss++;
		owner.refreshSection(25);
		if (selectedIndex == rawEntries.length - 1) {
			owner.refreshSection(26);
		}
		Vector rewards = new Vector();
		String[] pp = { "" };

		// Fields 9 and 10 of the entry are the reward type and its amount or id; n is a random
		// quantity from 1 to 3, used by types 2, 3 and 5.
		int type = Integer.parseInt(GameCanvas.splitString(rawEntries[selectedIndex], '|')[9]);
		int amount = Integer.parseInt(GameCanvas.splitString(rawEntries[selectedIndex], '|')[10]);
		int n = owner.randomInt(3) + 1;
		switch (type) {
			case 1:
				owner.player.giveItem(amount, 0, 1, false);
				owner.canvas.resolveRecordValue(owner.canvas.statSlots, amount, 0, pp);
				pp[0] = GameCanvas.splitString(pp[0], '/')[0];
				rewards.addElement(pp[0] + " X1");
				break;
			case 2:
				// Type 2 picks a random material whose column-4 value equals amount after integer
				// division by 10; if amount's ones digit is non-zero, the ones digit must match
				// too. So amount 30 accepts 30 to 39 and amount 32 accepts only 32. When nothing
				// matches, no material is given and the plain success text is shown.
				Vector z = new Vector();
				for (int i = 0; i <= (gameData.materialTable.size() / 2) - 2; i++) {
					int q = gameData.resolveRecordValue(gameData.materialTable, i, 4, null);
					if (q / 10 == amount / 10) {
						if ((amount % 10) == 0) {
							z.addElement(i + "");
						} else if (q % 10 == amount % 10) {
							z.addElement(i + "");
						}

					}

				}
				if (z.size() > 0) {

					int id = (byte) Integer.parseInt(z.elementAt((byte) owner.randomInt(z.size())).toString());
					owner.player.giveItem(id, 5, n, false);
					owner.canvas.resolveRecordValue(owner.canvas.materialTable, id, 0, pp);
					pp[0] = GameCanvas.splitString(pp[0], '/')[0];
					rewards.addElement(pp[0] + " X" + n);
				}

				break;
			case 3:
				owner.player.giveItem(amount, 6, n, false);
				owner.canvas.resolveRecordValue(owner.canvas.bagSlots, amount, 0, pp);
				pp[0] = GameCanvas.splitString(pp[0], '/')[0];
				rewards.addElement(pp[0] + " X" + n);
				break;
			case 4:
				// Type 4 gold is amount varied by -20% to +20% in 1% steps: amount 500 with w =
				// -20 gives 500 - 100 = 400. w is drawn once, so the gold given and the amount in
				// the message agree.
				int w = (owner.randomInt(41) - 20);
				owner.player.giveItem(((w * amount / 100) + amount), 4, 0, false);
				rewards.addElement("金钱" + ((w * amount / 100) + amount));
				break;
			case 5:
				owner.player.giveItem(amount, 7, n, false);
				owner.canvas.resolveRecordValue(owner.canvas.bannerSlots, amount, 0, pp);
				pp[0] = GameCanvas.splitString(pp[0], '/')[0];
				rewards.addElement(pp[0] + " X" + n);
				break;
		}

		// Up to three reward texts are joined with commas into the dialog; each reward type above
		// adds at most one.
		if (rewards.size() > 0) {
			String one = rewards.elementAt(0).toString();
			String t = "";
			if (rewards.size() > 1) {
				t = "," + rewards.elementAt(1).toString();
			}
			String three = "";
			if (rewards.size() > 2) {
				three = "," + rewards.elementAt(2).toString();
			}

			DialogManager.getInstance(owner).showImage("挑战成功，获得" + one + t + three, null, 2);
		} else {
			DialogManager.getInstance(owner).showImage("挑战成功", null, 2);
		}
	}

	/**
	 * 判定战斗结果
	 *
	 * @return 1 宠物倒下，2 怪物倒下，0 尚未分出胜负
	 */
	private int battleOutcome() {
		// Pet HP is tested first, so 1 is returned if both were 0.
		if (petHp <= 0) {
			return 1;
		} else if (monsterHp <= 0) {
			return 2;
		}
		return 0;
	}

	/* -------------------------- 核心回调 -------------------------- */

	@Override
	final void onSelect(int w, int r) {
		// In mode 6, once onDraw has flagged the log as finished, any input shows the outcome,
		// settles rewards on a win and returns to the opponent list without handling the input
		// further.
		if (menuState == 6) {
			if (needsResultCheck) {
				needsResultCheck = false;
				if (battleOutcome() == 1) {

					DialogManager.getInstance(owner).showImage("挑战失败，请继续努力", null, 2);

				} else {
					settleVictoryReward();
				}
				menuState = 5;
				gameData.resetInput();
				return;
			}
		}
		gameData.resetInput();

		if (r != 0) {
			// 音效
			owner.canvas.playSoundId(32);

			// r packs a tap with x in the high 16 bits and y in the low 16; r of 0 means no tap,
			// and w then carries a key code. Hit areas map screen regions to the codes keys use: 4
			// back, -6, 12 and 23 confirm, 7 discount info, and 9, 11, 13, 15 and 19 to 22 move.
			int x = r >> 16;
			int y = r & 0xFFFF;

			gameData.resetPointer();

			short uix = gameData.computeLayout(gameData.equipSlots,
					(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
					lastSelected, 0)[0];
			short[] other = gameData.computeLayout(gameData.equipSlots,
					(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
					lastSelected, 1);

			// Back and confirm buttons sit at fixed offsets from layout points 0 and 1; the grid,
			// overlay and arrow tests below run only when neither button was hit, or replace w
			// outright.
			gameData.setHitArea(0, uix, other[1] - 30, 30, 30, -6);
			gameData.setHitArea(1, other[0] - 30, other[1] - 30, 30, 30, 4);
			w = gameData.hitTest(x, y);

			if (menuState >= 2 && menuState <= 4) {
				if (tabIndex == 0) {
					if (w == 0) {
						// The page arrows are drawn centred at point 3's x - 6 and y - 92 / - 48;
						// the discount card's badge at point 2's x + 301, point 3's y - 24, its
						// label to x + 378.
						short[] O3 = gameData.computeLayout(gameData.equipSlots,
								(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
								lastSelected, 3);
						int xx = O3[0] - 6 - 12;
						int yy = O3[1] - 92 - 12;
						gameData.setHitArea(0, xx, yy, 25, 25, 9);
						gameData.setHitArea(1, xx, yy + 44, 25, 25, 15);
						gameData.setHitArea(2, gameData.computeLayout(gameData.equipSlots,
								(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
								lastSelected, 2)[0] + 301 - 10, O3[1] - 24 - 10, 87, 28, 7);
						w = gameData.hitTest(x, y);
						short[] O2 = gameData.computeLayout(gameData.equipSlots,
								(GameCanvas.screenWidth / 2),
								(GameCanvas.screenHeight / 2), lastSelected, 2);

						// This page math must match onDraw: maxRow is ceil(count / columns) capped
						// at counters[1], a page holds maxRow*columns cells, and buf3 is the first
						// item index on the selected item's page. With 20 items and 8 columns,
						// ceil gives 3, capped to 2, so a page holds 16 and selecting item 18 puts
						// the page start at 16.
						byte itemMaxFirCol = counters[0];
						int maxRow = hoverIndex / itemMaxFirCol;
						int remainder = hoverIndex % itemMaxFirCol;
						maxRow += (remainder + (itemMaxFirCol - 1))
								/ itemMaxFirCol;
						if (maxRow > counters[1])
							maxRow = counters[1];
						int index = selectedIndex / (maxRow * itemMaxFirCol);
						int buf3 = index * (maxRow * itemMaxFirCol);

						// The tap cells are centred on the drawn cells, whose sprites onDraw puts
						// at the cell's corner + 8.
						int xMin = O2[0] + ((short) (O3[0] - O2[0] - (itemMaxFirCol - 1) * counters[2] - 16)) / 2 + 8 - counters[2] / 2;
						int yMin = O2[1] + ((short) (O3[1] - O2[1] - (counters[1] - 1) * counters[2] - 16)) / 2 - 10 + 8 - counters[2] / 2;

						int cell = gameData.gridHitTest(x, y, maxRow, itemMaxFirCol, xMin, yMin,
								counters[2], counters[2]);
						// A tap on an empty cell past the item count is ignored; tapping the
						// selected cell becomes code 12, a confirm, while tapping another cell
						// only moves the selection and rewinds the description scroll.
						if (cell != -1 && cell + buf3 < hoverIndex) {
							if (cell + buf3 != selectedIndex) {
								textScrollOffset = 0;
							} else {
								w = 12;
							}
							selectedIndex = (byte) (cell + buf3);
						}
					}
				} else if (tabIndex == 1) {
					// Quantity overlay buttons at fixed screen coordinates: 11 and 13 step the
					// quantity, -6 confirms and 4 closes.
					gameData.setHitArea(0, 232, 89, 45, 35, 11);
					gameData.setHitArea(1, 285, 89, 45, 35, 13);
					gameData.setHitArea(2, 179, 209, 38, 38, -6);
					gameData.setHitArea(3, 311, 209, 38, 38, 4);
					w = gameData.hitTest(x, y);
				} else if (tabIndex == 2) {
					gameData.setHitArea(0, 232, 89, 45, 35, 11);
					gameData.setHitArea(1, 285, 89, 45, 35, 13);
					gameData.setHitArea(2, 179, 209, 38, 38, -6);
					gameData.setHitArea(3, 311, 209, 38, 38, 4);

					w = gameData.hitTest(x, y);
				}

			} else if (menuState >= 5 && menuState <= 6) {
				if (w == 0) {
					// onDraw centres the arrows at W / 2 -+ 14 and point 5's y - 18.
					int yy = gameData.computeLayout(gameData.equipSlots,
							(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
							lastSelected, 5)[1] + 4 - (9 * 2) - 4 - 12;

					gameData.setHitArea(0, (GameCanvas.screenWidth >> 1) - 14 - 12, yy, 25, 25, 9);
					gameData.setHitArea(1, (GameCanvas.screenWidth >> 1) + 14 - 12, yy, 25, 25, 15);
					w = gameData.hitTest(x, y);
				}

			} else {

				// Modes 0 and 1 use fixed back and confirm buttons and a one-column list of 100x27
				// cells centred on screen; tapping the row that is already selected confirms it.
				int xMin = 218;
				int yMin = 211;

				gameData.setHitArea(0, xMin, yMin, 30, 30, -6);
				gameData.setHitArea(1, xMin + 70, yMin, 30, 30, 4);
				w = gameData.hitTest(x, y);

				xMin = (GameCanvas.screenWidth / 2) - (100 / 2);
				yMin = (short) ((GameCanvas.screenHeight - (27 * 3) - (12)) / 2) + 8;

				int cell = gameData.gridHitTest(x, y, 3, 1, xMin, yMin, 100, 27);
				if (cell != -1) {
					w = cell == selectedIndex ? 12 : w;
					selectedIndex = (byte) cell;
				}
			}
		}
		switch (w) {
			case 4:
				// Back first closes an open quantity overlay and resets the quantity. Otherwise it
				// leaves the mode: 0, 1 and 5 close the menu, 4 returns to mode 1, and 2 or 3
				// return to mode 0 with the selection and scroll reset.
				if (tabIndex == 1) {
					tabIndex = 0;
					pageIndex = 0;
				} else if (tabIndex == 2) {
					tabIndex = 0;
					pageIndex = 0;
				} else {
					switch (menuState) {

						case 0:
						case 1:
						case 5:
							resetMenu();
							return;
						case 4:
							textScrollOffset = 0;
							scrollTick = 0;
							menuState = 1;
							selectedIndex = (byte) (0);
							lastSelected = -1;
							owner.dirtyFlags |= 1;
							gameData.clearKeys();
							gameData.resetPointer();
							return;
						case 2:
						case 3:
							textScrollOffset = 0;
							scrollTick = 0;
							menuState = 0;
							selectedIndex = (byte) (0);
							lastSelected = -1;
							owner.dirtyFlags |= 1;
							gameData.clearKeys();
							gameData.resetPointer();
							return;
						case 6:

							// Adding 100000 to every log entry's counter pushes each past its
							// reveal threshold before the outcome is settled straight away.
							for (int i = 0; i < owner.rewardList.size() / 2; i++) {
								int[] e = (int[]) owner.rewardList
										.elementAt((i * 2) + 1);
								e[0] = e[0] + 100000;
							}
							if (battleOutcome() == 1) {

								DialogManager.getInstance(owner).showImage("挑战失败，请继续努力", null, 2);

							} else {
								settleVictoryReward();
							}
							menuState = 5;
							gameData.clearKeys();
							gameData.resetPointer();
							return;
					}
				}
				gameData.clearKeys();
				gameData.resetPointer();
				break;
			case 13:
			case 20:
			case 15:
			case 22:
			case 9:
			case 21:
			case 11:
			case 19:
				switch (menuState) {

					case 0:
						selectedIndex = (byte) gameData.moveFocus(selectedIndex, 3, w, 2);
						break;
					case 1:
						selectedIndex = (byte) gameData.moveFocus(selectedIndex, 2, w, 2);
						break;
					case 2:
					case 3:
					case 4:
						if (tabIndex == 0) {
							textScrollOffset = 0;
							scrollTick = 0;
							// Movement uses the uncapped row count, so slotOf moves across all
							// rows rather than one page; onDraw then shows the page that holds the
							// new selection.
							int maxRow = hoverIndex / counters[0];
							int remainder = hoverIndex % counters[0];
							maxRow += (remainder + ((byte) (counters[0] - 1)))
									/ counters[0];

							selectedIndex = (byte) slotOf(selectedIndex, maxRow,
									counters[0], hoverIndex - 1, w);
						} else if (tabIndex == 1) {
							// moveFocus is given buyLimit as the count, and the quantity charged
							// and shown is pageIndex + 1.
							pageIndex = (byte) gameData.moveFocus(pageIndex, buyLimit, w, 5);

						} else if (tabIndex == 2) {
							pageIndex = (byte) gameData.moveFocus(pageIndex, buyLimit, w, 5);
						}
						break;

					case 5:
						selectedIndex = (byte) gameData.moveFocus(selectedIndex, rawEntries.length, w, 2);

						break;
				}
				gameData.clearKeys();
				gameData.resetPointer();
				break;
			case 23:
			case -6:
			case 12:

				Log.i("nUIstatus:", menuState + "");
				switch (menuState) {

					case 0:
						// Mode 0 rows: 0 opens the buy grid, 1 the sell grid and 2 closes. The
						// cell count comes from visibleItems.length when buying and from
						// getCapacity() when selling.
						switch (selectedIndex) {
							case 0:
								menuState = 2;
								selectedIndex = 0;
								itemLabelsSetup(1, 0);
								hoverIndex = (short) visibleItems.length;
								break;
							case 1:
								menuState = 3;
								selectedIndex = 0;
								itemLabelsSetup(2, ((byte) 10));
								hoverIndex = (short) getCapacity();
								break;
							case 2:
								resetMenu();
								return;
						}
						break;
					case 1:
						switch (selectedIndex) {

							case 0:
								menuState = 4;
								selectedIndex = 0;
								itemLabelsSetup(3, 0);
								hoverIndex = (short) visibleItems.length;
								break;
							case 1:
								resetMenu();
								return;
						}
						break;
					case 2: {

						if (tabIndex == 0) {
							// The buy price is the item value divided by keyStates[0] + 1;
							// keyStates[0] is 1 when the discount card is owned, as case 7's
							// messages show, so 300 becomes 150.
							final int zq = (this.getStatValue(visibleItems[selectedIndex])) / (gameData.keyStates[0] + 1);
							// Items whose column 3 is below 9 are bought one at a time. Others
							// open the quantity overlay, limited to 99 minus the current stack,
							// and a stack of 99 is refused.
							if (visibleItems[selectedIndex][3] < 9) {
								if (owner.player.gold >= zq) {

									// Gold is taken only after addItem succeeds, so a refused add
									// costs nothing.
									if (addItem(visibleItems[selectedIndex], 1)) {

										owner.player.gold = owner.player.gold - zq;
										DialogManager.getInstance(owner).showImage("成功购买" + itemLabel(selectedIndex), null, 2);
									}
								} else {
									// 金币不足
									DialogManager.getInstance(owner).showImage(owner.strings[85], null, 2);
								}

							} else {
								buyLimit = (byte) (99 - this.lookupItemValue(visibleItems[selectedIndex][0], visibleItems[selectedIndex][1]));
								if (buyLimit == 0) {
									DialogManager.getInstance(owner).showImage(owner.strings[40] + ",不能购买", null, 2);
								} else {
									tabIndex = 1;

								}

							}
						} else if (tabIndex == 1) {

							final int zq = (this.getStatValue(visibleItems[selectedIndex])) / (gameData.keyStates[0] + 1);

							// The quantity is pageIndex + 1: a unit price of 150 with pageIndex 2
							// costs 450 for three.
							int q = zq * (pageIndex + 1);
							if (owner.player.gold >= q) {

								if (addItem(visibleItems[selectedIndex], pageIndex + 1)) {
									owner.player.gold = owner.player.gold - (zq * (pageIndex + 1));
									DialogManager.getInstance(owner).showImage("成功购买" + itemLabel(selectedIndex), null, 2);
									// After a successful purchase the overlay closes. When gold is
									// short it also closes, but a refused addItem leaves it open.
									tabIndex = 0;
									pageIndex = 0;
								}

							} else {
								// 金币不足
								DialogManager.getInstance(owner).showImage(owner.strings[85], null, 2);
								tabIndex = 0;
								pageIndex = 0;
							}

						}

					}
					break;
					case 3:

						if (tabIndex == 0) {

							if ((visibleItems != null) && (selectedIndex < visibleItems.length)) {
								if (visibleItems[selectedIndex][3] < 9) {

									// Selling pays a tenth of the value, caps gold at 99999999,
									// removes one unit, then rebuilds the sell list and rewinds
									// the description.
									int se = this.getStatValue(visibleItems[selectedIndex]);
									owner.player.gold = owner.player.gold + (se / 10);
									if (owner.player.gold > 99999999) {
										owner.player.gold = 99999999;
									}
									owner.refreshSection(2);
									owner.refreshSection(3);

									removeItem(visibleItems[selectedIndex][0], visibleItems[selectedIndex][3], -1, visibleItems[selectedIndex][1], visibleItems[selectedIndex][4], visibleItems[selectedIndex][5], visibleItems[selectedIndex][6], visibleItems[selectedIndex][7], visibleItems[selectedIndex][8], visibleItems[selectedIndex][9]);

									DialogManager.getInstance(owner).showImage(owner.strings[86] + (se / 10), null, 2); //成功出售该物品，收入金钱

									this.itemLabelsSetup(2, (byte) (10));

									this.textScrollOffset = 0;
									this.scrollTick = 0;
								} else {

									// Stackable sales open the sell overlay, using the owned count
									// as the limit.
									buyLimit = lookupItemValue(visibleItems[selectedIndex][0], visibleItems[selectedIndex][1]);

									tabIndex = 2;

								}
							}
						} else if (tabIndex == 2) {
							int se = this.getStatValue(visibleItems[selectedIndex]);

							// A value of 250 sells at 25 each, so pageIndex 3 pays 100 for four
							// units; removeItem receives the negated quantity.
							owner.player.gold = owner.player.gold + ((se / 10) * (pageIndex + 1));
							if (owner.player.gold > 99999999) {
								owner.player.gold = 99999999;
							}
							owner.refreshSection(2);
							owner.refreshSection(3);

							removeItem(visibleItems[selectedIndex][0], visibleItems[selectedIndex][3], -(pageIndex + 1), visibleItems[selectedIndex][1], visibleItems[selectedIndex][4], visibleItems[selectedIndex][5], visibleItems[selectedIndex][6], visibleItems[selectedIndex][7], visibleItems[selectedIndex][8], visibleItems[selectedIndex][9]);

							DialogManager.getInstance(owner).showImage(owner.strings[86] + ((se / 10) * (pageIndex + 1)), null, 2); //成功出售该物品，收入金钱

							this.itemLabelsSetup(2, (byte) (10));

							this.textScrollOffset = 0;
							this.scrollTick = 0;

							tabIndex = 0;
							pageIndex = 0;
						}

						break;
					case 5:
						// A challenge charges the entry price, then copies fields 2 to 8 into the
						// opponent stats in the order hp, attack, defense, speed, dodge, crit
						// chance, skill mask.
						int cost = entryPrices[selectedIndex];

						if (owner.player.gold >= cost) {
							owner.player.gold -= cost;

							int[] tgt = new int[7];
							for (int i = 0; i < 7; i++) {
								tgt[i] = Integer.parseInt(GameCanvas.splitString(rawEntries[selectedIndex],
										'|')[i + 2]);
							}
							monsterHp = monsterMaxHp = tgt[0];
							monsterAttack = tgt[1];
							monsterDefense = tgt[2];
							monsterSpeed = tgt[3];

							monsterDodge = tgt[4];
							monsterCritChance = tgt[5];
							monsterSkillMask = tgt[6];

							// Clearing these lets the opponent use haste and agility again in the
							// new fight.
							monsterHasted = false;
							monsterAgile = false;

							// Pet attack is attrs[10] plus twice attrs[7], so 50 and 20 give 90.
							// attrs[8] adds to defense, sets speed, and every 28 of it adds 1 to
							// dodge and to crit chance.
							petMaxHp = petHp = owner.hero.hpValues[1];
							petAttack = (owner.hero.attrs[0xa])
									+ (owner.hero.attrs[7] * 2);

							petDefense = (owner.hero.attrs[0xc]
									+ owner.hero.attrs[8]
									+ owner.hero.attrs[9]);

							petSpeed = owner.hero.attrs[8];
							petDodge = owner.hero.bonuses[1]
									+ (owner.hero.attrs[8] / 28);
							petCritChance = owner.hero.rank
									+ (owner.hero.attrs[8] / 28)
									+ (owner.hero.attrs[24] / 14)
									+ owner.hero.bonuses[0];

							petSkillMask = 0;

							// Bit i is set when equipFlags[i + 12][1] is positive, which is the
							// same as adding 1 << i.
							for (int i = 0; i < 6; i++) {
								if (owner.player.equipFlags[i + 12][1] > 0) {
									switch (i) {
										case 0:
											petSkillMask += 1;
											break;
										case 1:
											petSkillMask += 2;
											break;
										case 2:
											petSkillMask += 4;
											break;
										case 3:
											petSkillMask += 8;
											break;
										case 4:
											petSkillMask += 16;
											break;
										case 5:
											petSkillMask += 32;
											break;
									}
								}
							}
							// The log is cleared so the replay starts at the first action. The
							// whole battle then runs here synchronously, and mode 6 only replays
							// it, ending with a pair of lines that names the outcome.
							owner.rewardList.removeAllElements();
							needsResultCheck = false;
							menuState = 6;
							runBattleRounds();
							if (battleOutcome() == 1) {

								addEntry("宠物死亡", petHp, monsterHp);

								addEntry("宠物挑战失败", petHp, monsterHp);

							} else {

								addEntry("怪物死亡", petHp, monsterHp);
								addEntry("宠物挑战成功。", petHp, monsterHp);
							}

						} else {

							DialogManager.getInstance(owner).showImage(owner.strings[85], null, 2); // 金币不足
						}
						break;
				}
				gameData.clearKeys();
				gameData.resetPointer();

				break;
			// Code 7, the badge tap in the buy grid, reports whether keyStates[0] is 1.
			case 7:
				if (menuState == 2) {

					if (gameData.keyStates[0] == 1) {

						DialogManager.getInstance(owner).showImage("已经购买打折卡", null, 2);

					} else {
						DialogManager.getInstance(owner).showImage("没有购买打折卡，请进入游戏商城进行购买", null, 2);

					}
				}
				gameData.clearKeys();
				gameData.resetPointer();

				break;
		}
		// After handled input, lastSelected becomes 10 and bit 0 of dirtyFlags requests a redraw;
		// branches that return early skip both.
		lastSelected = 10;

		owner.dirtyFlags |= 1;

	}

	/* -------------------------- UI 渲染 -------------------------- */
	@Override
	final void onDraw(Graphics g) {

		int xx = -1;
		int yy = -1;
		byte buf2 = counters[2];
		byte m = counters[0];

		switch (menuState) {

			case 1:
			case 0: {

				// Menu modes draw v rows 30 px apart in a frame centred on screen; the row
				// matching selectedIndex records where the pointer sprite is drawn after the
				// switch.
				int v = (menuState == 1) ? 2 : 3;
				int xMin = (short) ((GameCanvas.screenWidth - 106) / 2);
				short yMin = (short) (GameCanvas.screenHeight - (30 * v)
						- (12));
				yMin = (short) (yMin / 2);

				gameData.drawTiledFrame(g, xMin, yMin, GameCanvas.screenWidth
								- xMin * 2, GameCanvas.screenHeight - yMin * 2 + 30,
						16, 16, 5, 3);

				xx = -1;
				yy = -1;
				for (byte row = 0; row < v; row++) {
					gameData.drawSprite(g, gameData.itemSlots,
							GameCanvas.screenWidth / 2, yMin + 8 + (row * 30) + 5, 22,
							row + 10, null);

					if (row == selectedIndex) {
						xx = GameCanvas.screenWidth / 2 + 8;
						yy = yMin + 8 + (row * 30) + 30 - 20;
					}
				}

				xMin = xMin + 5;
				drawFlags(g, xMin, GameCanvas.screenHeight - yMin + 30, 3);
				break;
			}

			case 2:
			case 3:
			case 4: {
				drawSlot(g, lastSelected, 0);
				short[] O2 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 2);
				short h0 = O2[0];
				short h1 = O2[1];

				short[] O3 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 3);
				short cmdW = m;

				int maxRow = hoverIndex / cmdW;
				int remainder = hoverIndex % cmdW;
				maxRow += (remainder + (cmdW - 1)) / cmdW;

				// The grid is centred between layout points 2 and 3 and raised 10 px, using the
				// same page math as onSelect.
				int xMin = ((short) (O3[0] - h0 - ((cmdW - 1) * buf2) - 16)) / 2;
				int yMin = ((short) (O3[1] - h1 - ((counters[1] - 1) * buf2) - 16)) / 2;
				yMin -= 10;

				if (maxRow > counters[1])
					maxRow = counters[1];
				int index = selectedIndex / (maxRow * cmdW);
				int buf3 = index * (maxRow * cmdW);

				xx = -1;
				yy = -1;
				int itemIndex = 0;
				int cellY = yMin + h1;
				for (int i = 0; i < maxRow; i++) {
					int cellX = 0;
					for (byte j = 0; j < cmdW; j++) {
						itemIndex = i * cmdW + j + buf3;
						cellX = (j * buf2 + h0 + xMin);
						if (itemIndex >= hoverIndex)
							break;
						gameData.drawSprite(g, gameData.uiSprites, cellX + 8, cellY + 8, 4, 4, null);

						if (visibleItems != null && itemIndex < visibleItems.length) {

							gameData.drawSprite(g, gameData.itemSlots, cellX + 1, cellY + 1, 9, visibleItems[itemIndex][10], null);

							if (menuState == 3) {
								// Sell-grid counts with one digit are drawn 5 px further right
								// than two-digit counts.
								if (visibleItems[itemIndex][2] > 9) {
									owner.canvas.drawStringSprites(g, cellX + 6, cellY + 7, "" + (visibleItems[itemIndex][2]), null, 6, 5);
								} else {
									owner.canvas.drawStringSprites(g, cellX + 11, cellY + 7, "" + (visibleItems[itemIndex][2]), null, 6, 5);
								}

							}

						}
						if (itemIndex == selectedIndex) {
							xx = cellX + 8;
							yy = cellY + 8;
						}
					}
					if (itemIndex >= hoverIndex)
						break;
					cellY += buf2;
				}

				// The up arrow shows when the selection is past the first page and the down arrow
				// while it is before the last page's start: with 20 items and a page of 16, the
				// last page starts at 16.
				if (selectedIndex >= maxRow * cmdW) {
					gameData.drawSprite(g, gameData.uiSprites, O3[0] - 6, O3[1] - 9 * 10 - 2, 4, 2, null);

				}
				if (selectedIndex < (hoverIndex - 1) / (maxRow * cmdW)
						* (maxRow * cmdW)) {
					gameData.drawSprite(g, gameData.uiSprites, O3[0] - 6, O3[1] - 5 * 10 + 2, 4, 3, null);
				}
				if (menuState == 2 || menuState == 3 || menuState == 4) {
					gameData.drawSprite(g, gameData.itemSlots, h0 + 15, O3[1] - 20 - 4, 21, 0, null);

					owner.canvas.drawStringSprites(g, h0 + 34, O3[1] - 20 + 1, "" + owner.player.gold, null, 14, 6);

					if (menuState == 2) {
						// The discount badge cycles through 15 frames, advancing every 2 animation
						// frames.
						int z = owner.animFrames[0] / 2 % 15;
						gameData.drawSprite(g, gameData.itemSlots, h0 + 301, O3[1] - 20 - 4, 33 + z, -1, null);
						gameData.drawSprite(g, gameData.itemSlots, h0 + 318, O3[1] - 20, 16, 22, null);
						gameData.drawSprite(g, gameData.itemSlots, h0 + 318, O3[1] - 20, 16, 26, null);
					}
				}

				short yy2 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 6)[1];
				short yy3 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 7)[1];

				short[] O4 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 4);
				short h03 = O4[0];
				short h13 = O4[1];

				short[] O5 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 5);
				gameData.drawSprite(g, gameData.uiSprites, (GameCanvas.screenWidth / 2), h13, 16, -1, null);
				if (visibleItems != null && selectedIndex < visibleItems.length) {
					String name = itemLabel(selectedIndex);

					int pdx = 0;
					// The name colour comes from a quality value: column 13 of the record for
					// categories 0 and 1, column 4 for category 3, and 0 (black) for category 2.
					// Values 2 to 6 give green, light blue, purple, orange and red; other values
					// keep the previous colour.
					if (visibleItems[selectedIndex][1] < 2) {

						pdx = gameData.resolveRecordValue(
								visibleItems[selectedIndex][1] == 0 ? gameData.statSlots
										: gameData.bagSlots,
								visibleItems[selectedIndex][0], 13, null);
					}
					if (visibleItems[selectedIndex][1] == 3) {
						pdx = gameData.resolveRecordValue(gameData.bannerSlots,
								visibleItems[selectedIndex][0], 4, null);
					}
					// 按品质设置名称颜色
					switch (pdx) {
						case 0:
						case 1:
							g.setColor(0);
							break;
						case 2:
							g.setColor(0x06c919);
							break;
						case 3:
							g.setColor(0x56aaff);
							break;
						case 4:
							g.setColor(0xc100d8);
							break;
						case 5:
							g.setColor(0xf95217);
							break;
						case 6:
							g.setColor(0xff0000);
							break;
					}
					g.drawString(name, (GameCanvas.screenWidth / 2), yy2 + 2, 17);
				}

				// Details are drawn only in buy and sell modes; browse mode 4 shows the name
				// alone.
				if (menuState == 2 || menuState == 3) {

					if (visibleItems != null && selectedIndex < visibleItems.length) {

						g.setColor(0);

						// The price line matches what the transaction charges: the discounted
						// value in mode 2 and a tenth of it in mode 3.
						int zz = this.getStatValue(visibleItems[selectedIndex]);
						if (menuState == 2) {

							zz = zz / (gameData.keyStates[0] + 1);
						}
						if (menuState == 3) {

							zz = zz / 10;
						}

						String zo = "";
						if (zz == 1) {
							zo = "价格：" + zz + "\n";
						} else {
							zo = "价格：" + zz + "\n";
						}
						String addSkill = "";
						// Items with column 3 equal to 1 list their enchant from column 4; items
						// below 9 list each socket from column 5 on, showing 无 when empty.
						if (visibleItems[selectedIndex][3] == 1) {

							String mm = "无";
							if (visibleItems[selectedIndex][4] > 0) {
								String[] pp = { "" };
								// The enchant record sits enchantIdOffset - 1 past the stored id in
								// bagSlots. Gem records below sit gemIdOffset - 1 past theirs.
								gameData.resolveRecordValue(gameData.bagSlots, visibleItems[selectedIndex][4] + owner.player.enchantIdOffset - 1, 0, pp);
								pp[0] = GameCanvas.splitString(pp[0], '/')[1];
								mm = pp[0];
							}
							addSkill += "\n附魔：" + mm;
						}
						if (visibleItems[selectedIndex][3] < 9) {

							int gemstoneCount = this.getSocketCount(visibleItems[selectedIndex][0]);
							if (gemstoneCount > 0) {
								for (int i = 0; i < gemstoneCount; i++) {

									String zz2 = "";
									if (visibleItems[selectedIndex][i + 5] > 0) {
										String[] pp = { "" };
										gameData.resolveRecordValue(gameData.bagSlots, visibleItems[selectedIndex][i + 5] + owner.player.gemIdOffset - 1, 0, pp);
										pp[0] = GameCanvas.splitString(pp[0], '/')[1];

										zz2 = pp[0];
									} else {

										zz2 = "无";
									}

									addSkill += "\n孔" + (i + 1) + "：" + zz2;

								}
							}

						}

						// The refine line is column 13 of the record times the level. For column 3
						// equal to 1, enhanceBonus(level) is used instead of the level and the
						// product is tripled, otherwise level 3 with bonus 4 shows +12防御.
						if (visibleItems[selectedIndex][8] > 0) {

							addSkill += "\n精炼:+";
							int bonus = gameData.resolveRecordValue(
									gameData.statSlots, visibleItems[selectedIndex][0], 13, null);
							int te = 0;

							if (visibleItems[selectedIndex][3] == 1) {

								te = GameContext.enhanceBonus(visibleItems[selectedIndex][8]);
							} else {

								te = visibleItems[selectedIndex][8];
							}
							int tu = te * bonus;
							if (visibleItems[selectedIndex][3] == 1) {
								tu = tu * 3;
							}
							addSkill += tu;

							if (visibleItems[selectedIndex][3] == 1) {
								addSkill += "攻击";
							} else {
								addSkill += "防御";
							}

						}

						// 物品说明文本
						String[] desc = { "" };
						if ((menuState == 2 || menuState == 3 || menuState == 4) && visibleItems != null
								&& selectedIndex < visibleItems.length) {
							if (visibleItems[selectedIndex][1] == 3) {
								gameData.resolveRecordValue(gameData.bannerSlots, visibleItems[selectedIndex][0], 0, desc);
								desc[0] = GameCanvas.splitString(desc[0], '/')[1];
							} else if (visibleItems[selectedIndex][1] == 2) {
								gameData.resolveRecordValue(gameData.materialTable,
										visibleItems[selectedIndex][0] - owner.player.materialIdOffset, 0, desc);
								desc[0] = GameCanvas.splitString(desc[0], '/')[1];
							} else if (visibleItems[selectedIndex][1] == 1) {
								gameData.resolveRecordValue(gameData.bagSlots, visibleItems[selectedIndex][0], 0, desc);
								desc[0] = GameCanvas.splitString(desc[0], '/')[1];
							} else if (visibleItems[selectedIndex][1] == 0) {
								// Category 0 items with column 9 set take their description from
								// the third '/' field instead of the second.
								if (visibleItems[selectedIndex][9] > 0) {
									gameData.resolveRecordValue(gameData.statSlots, visibleItems[selectedIndex][0], 0, desc);
									desc[0] = GameCanvas.splitString(desc[0], '/')[2];
								} else {
									gameData.resolveRecordValue(gameData.statSlots, visibleItems[selectedIndex][0], 0, desc);
									desc[0] = GameCanvas.splitString(desc[0], '/')[1];
								}
							}
						}

						zo += desc[0] + addSkill;

						// The text is rewrapped every frame to the panel width and clipped to the
						// panel, and the clip is reset afterwards so later drawing is not cut off.
						textLines = gameData.wrapText(zo, (O5[0] - h03 - 20), false);
						g.setClip((GameCanvas.screenWidth / 2) - ((O5[0] - h03) / 2) + 5, yy3 + 2, O5[0] - h03 - 10, O5[1] - yy3 - 5);

						linesPerPage = (O5[1] - yy3) / gameData.lineHeight;

						int lineLimit = O5[1] - h13;
						// yy1 starts at half the panel height left over after whole lines,
						// centring the page vertically.
						int yy1 = ((O5[1] - yy3) - (gameData.lineHeight * linesPerPage)) / 2;
						for (int i = 0; i < lineLimit && i < textLines.length; i++) {
							GameCanvas.drawTextOutlined(textLines[i], ((GameCanvas.screenWidth / 2) - ((O5[0] - h03) / 2)) + 10, yy3 + yy1 - (textScrollOffset), g, 0x5a362c, 0xd09568, 20);

							yy1 += gameData.lineHeight;
						}
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}

					// Scrolling pauses while an overlay is open. With lineHeight 16, ticks 1 to 16
					// hold still, ticks 17 to 32 move one pixel each (one line), and tick 33
					// restarts the pause.
					if (textLines.length > linesPerPage && tabIndex == 0) {

						// 自动滚动说明文本
						scrollTick++;
						if (scrollTick > gameData.lineHeight) {
							if (scrollTick <= (gameData.lineHeight * 2)) {
								textScrollOffset++;
							} else {
								scrollTick = 0;
							}
						}

						// The offset returns to the top once it passes the overflow: 10 lines with
						// 4 per page at height 16 reset after 96 px.
						if (textScrollOffset > (textLines.length - linesPerPage) * gameData.lineHeight) {
							scrollTick = 0;
							textScrollOffset = 0;
						}
					}

					if (xx != -1 && yy != -1) {
						// The selection cursor alternates between two sprites every 4 animation
						// frames.
						int z = (owner.animFrames[0] / 4 % 2);
						gameData.drawSprite(g, gameData.uiSprites, xx, yy, 11 + z, -1, null);
					}
				}

				if (tabIndex == 1) {

					xMin = ((short) ((GameCanvas.screenWidth / 2) - 80)) - 5;
					yMin = ((short) ((GameCanvas.screenHeight / 2) - 80));
					gameData.drawTiledFrame(g, xMin, yMin, (16 * 10) + 10, (16 * 10), 16, 16, 5, 3);

					int xx0 = ((GameCanvas.screenWidth / 2) - 80 + 25);
					int yy0 = (((GameCanvas.screenHeight / 2) - 80 + 28));

					gameData.drawSprite(g, gameData.uiSprites, xx0, yy0, 4, 4, null);
					gameData.drawSprite(g, gameData.itemSlots, xx0 - 7, yy0 - 7, 9,
							visibleItems[selectedIndex][10], null);

					gameData.drawSprite(g, gameData.itemSlots, xx0 + (6 * 5), yy0 - 5, 6, 13, null);

					// The quantity arrows wobble outward by 1 to 3 px; two-digit quantities are
					// drawn 2 px further left.
					int h = (byte) (owner.animFrames[0] / 2 % 3 + 1);
					gameData.drawSprite(g, gameData.uiSprites, xx0 + (6 * 11) - h, yy0, 4, 0, null);
					gameData.drawSprite(g, gameData.uiSprites, xx0 + 86 + h, yy0, 4, 1, null);
					// 数量
					if ((pageIndex + 1) > 9) {
						owner.canvas.drawStringSprites(g, xx0 + 72, yy0 - 3, "" + (pageIndex + 1), null, 14, 5);

					} else {
						owner.canvas.drawStringSprites(g, xx0 + 74, yy0 - 3, "" + (pageIndex + 1), null, 14, 5);

					}

					// 价格
					gameData.drawSprite(g, gameData.itemSlots, xx0 + 5, yy0 + 26, 22, 13, null);

					// The shown total equals the buy charge: the discounted unit price times the
					// quantity.
					final int q = (this.getStatValue(visibleItems[selectedIndex]) / (gameData.keyStates[0] + 1)) * (pageIndex + 1);
					owner.canvas.drawStringSprites(g, gameData.font.stringWidth("价格：") + xx0 - 7, yy0 + 30, "" + q, null, 14, 6);

					// 现金
					gameData.drawSprite(g, gameData.itemSlots, xx0 + 5, yy0 + 61, 22, 14, null);
					owner.canvas.drawStringSprites(g, gameData.font.stringWidth("现金：") + xx0 - 7, yy0 + 65, "" + owner.player.gold, null, 14, 6);

					drawFlags(g, (GameCanvas.screenWidth / 2) - 80, ((GameCanvas.screenHeight / 2) + (80)), 3);

				}

				if (tabIndex == 2) {

					xMin = ((short) ((GameCanvas.screenWidth / 2) - 80)) - 5;
					yMin = ((short) ((GameCanvas.screenHeight / 2) - 80));
					gameData.drawTiledFrame(g, xMin, yMin, (16 * 10) + 10, (16 * 10), 16, 16, 5, 3);

					int xx0 = ((GameCanvas.screenWidth / 2) - 80 + 25);
					int yy0 = (((GameCanvas.screenHeight / 2) - 80 + 28));

					gameData.drawSprite(g, gameData.uiSprites, xx0, yy0, 4, 4, null);
					gameData.drawSprite(g, gameData.itemSlots, xx0 - 7, yy0 - 7, 9,
							visibleItems[selectedIndex][10], null);

					gameData.drawSprite(g, gameData.itemSlots, xx0 + (6 * 5), yy0 - 5, 6, 13, null);

					int h = (byte) (owner.animFrames[0] / 2 % 3 + 1);
					gameData.drawSprite(g, gameData.uiSprites, xx0 + (6 * 11) - h, yy0, 4, 0, null);
					gameData.drawSprite(g, gameData.uiSprites, xx0 + 86 + h, yy0, 4, 1, null);
					// 数量
					if ((pageIndex + 1) > 9) {
						owner.canvas.drawStringSprites(g, xx0 + 72, yy0 - 3, "" + (pageIndex + 1), null, 14, 5);
					} else {
						owner.canvas.drawStringSprites(g, xx0 + 74, yy0 - 3, "" + (pageIndex + 1), null, 14, 5);
					}

					// 价格
					gameData.drawSprite(g, gameData.itemSlots, xx0 + 5, yy0 + 26, 22, 13, null);

					// The sell overlay shows a tenth of the value times the quantity, matching the
					// payout.
					final int q = (getStatValue(visibleItems[selectedIndex]) / 10) * (pageIndex + 1);
					owner.canvas.drawStringSprites(g, gameData.font.stringWidth("价格：") + xx0 - 7, yy0 + 30, "" + q, null, 14, 6);

					// 现金
					gameData.drawSprite(g, gameData.itemSlots, xx0 + 5, yy0 + 61, 22, 14, null);
					owner.canvas.drawStringSprites(g, gameData.font.stringWidth("现金：") + xx0 - 7, yy0 + 65, "" + owner.player.gold, null, 14, 6);

					drawFlags(g, (GameCanvas.screenWidth / 2) - 80, ((GameCanvas.screenHeight / 2) + (80)), 3);

				}
				break;
			}

			case 5: {
				drawSlot(g, lastSelected, 1);

				short[] O23 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 2);
				short h0 = O23[0];
				short h1 = O23[1];

				short[] O53 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 5);

				// Six rows are shown; once the selection reaches row 6 the window starts at
				// selectedIndex - 5, so selecting 8 shows entries 3 to 8 with the cursor on the
				// last row. Entries up to firstLine + 5 are read, so the table needs at least six.
				final int firstLine = selectedIndex >= 6 ? (selectedIndex - 6) + 1 : 0;

				GameCanvas.drawTextOutlined("金钱", h0 + 205, h1 + 2, g, 0x5a362c, 0xd09568, 20);
				for (byte i = 0; i < 6; i++) {
					GameCanvas.drawTextOutlined(entryNames[i + firstLine], h0 + 130, h1 + 22 + (i * 35), g, 0x5a362c, 0xd09568, 20);
					owner.canvas.drawStringSprites(g, h0 + 205, (h1 + 27 + (i * 35)), ""
							+ entryPrices[i + firstLine], null, 14, 6);
				}

				gameData.drawSprite(g, gameData.itemSlots, h0 + 298, (h1 + 21) + 210, 21, 0, null);
				owner.canvas.drawStringSprites(g, h0 + 315, (h1 + 25) + 210 + 1, owner.player.gold + "", null, 14, 6);

				gameData.drawSprite(g, gameData.uiSprites, h0 + 110, (h1 + 31) + ((selectedIndex < 6) ? selectedIndex : 5) * 35, 4, 1, null);
				g.setColor(0xaf7b4a);
				g.drawCursorBar(h0 + 125, ((selectedIndex < 6) ? selectedIndex : 5) * 35 + (h1 + 21), gameData.lineHeight);

				if (selectedIndex > 0) {
					gameData.drawSprite(g, gameData.uiSprites, ((GameCanvas.screenWidth >> 1) - 14),
							O53[1] + 4 - (9 * 2) - 4, 4, 2, null);
				}
				if (selectedIndex != rawEntries.length - 1) {
					gameData.drawSprite(g, gameData.uiSprites, ((GameCanvas.screenWidth >> 1) + 14),
							O53[1] + 4 - (9 * 2) - 4, 4, 3, null);
				}
				break;
			}
			case 6: {
				drawSlot(g, lastSelected, 1);

				short[] O24 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 2);
				short h0 = O24[0];
				short h1 = O24[1];

				h0 = (short) (h0 - 20);
				h1 = (short) (h1 + 0);

				short[] O54 = gameData.computeLayout(gameData.equipSlots,
						(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
						lastSelected, 5);

				int x1 = petMaxHp;
				int x2 = monsterMaxHp;

				// Log entries are pairs: text at even indexes and an int[] at odd ones, where [0]
				// is a reveal counter and [1] and [2] are pet and monster HP. The first entry's
				// counter drives the window.
				int[] ss = (int[]) owner.rewardList.elementAt(1);
				int firstLine;
				if (ss[0] >= 50) {
					firstLine = ((ss[0] / 10) - 5) + 1;
				} else {
					firstLine = 0;
				}

				// When the window reaches the last five lines it stops there and flags the replay
				// as finished for onSelect.
				if (firstLine >= (owner.rewardList.size() / 2) - 5
						&& ((owner.rewardList.size() / 2) - 5) >= 0) {

					firstLine = (owner.rewardList.size() / 2) - 5;
					needsResultCheck = true;
				}

				// Logs shorter than five lines never scroll; they count as finished once
				// counter/10 + 1 reaches their length, so a 4-line log finishes at 30.
				if (((owner.rewardList.size() / 2) - 5) < 0
						&& (ss[0] / 10 + 1) >= (owner.rewardList.size() / 2)) {
					firstLine = 0;
					needsResultCheck = true;
				}

				for (int i = 0; i < 5; i++) {

					if (i == ((owner.rewardList.size() / 2))
							&& (5 > (owner.rewardList.size() / 2))) {
						break;
					}

					// Entry k is drawn only once its own counter has reached k*10.
					if (((int[]) owner.rewardList.elementAt((i + firstLine) * 2
							+ 1))[0] >= (i + firstLine) * 10) {

						GameCanvas.drawTextOutlined(owner.rewardList.elementAt((i + firstLine) * 2)
								.toString(),
								(GameCanvas.screenWidth / 2) - (short) ((O54[0] - h0) / 2) + 6, ((h1 + 60) + i * 25), g, 0x5a362c, 0xd09568, 20);
					}
				}

				// The HP bars follow the newest revealed line rather than the final HP, clamped to
				// the last entry.
				int lastLine = (ss[0] / 10);

				if (lastLine >= (owner.rewardList.size() / 2) - 1) {
					lastLine = (owner.rewardList.size() / 2) - 1;
				}
				int[] ss2 = (int[]) owner.rewardList.elementAt((lastLine * 2)
						+ 1);

				int shownPetHp = ss2[1];
				int shownMonsterHp = ss2[2];

				GameCanvas.drawTextOutlined(
						entryNames[selectedIndex],
						h0 + 105, h1 + 10, g, 0x5a362c, 0xd09568, 20);

				gameData.drawSprite(g, gameData.itemSlots, h0 + 20, h1 + 10, 16, 2, null);

				// Bars scale HP to 55 px: 300 of 1200 gives 16500/1200 = 13 px.
				int monsterBar = shownMonsterHp * 55 / monsterMaxHp;
				g.setColor(0);
				g.drawRect(h0 + 20 + 17, h1 + 10 + 7, 56, 4);
				g.setColor(0xff0000);
				g.fillRect(h0 + 20 + 18, h1 + 10 + 8, monsterBar, 3);

				GameCanvas.drawTextOutlined(
						"秋秋",
						h0 + 230, O54[1] - 30, g, 0x5a362c, 0xd09568, 20);
				gameData.drawSprite(g, gameData.itemSlots, h0 + 265 + 10, O54[1] - 23, 16, 2, null);
				int petBar = shownPetHp * 55 / petMaxHp;
				g.setColor(0);
				g.drawRect(h0 + 265 + 17 + 10, O54[1] - 23 + 6, 56, 4);
				g.setColor(0xff0000);
				g.fillRect(h0 + 265 + 18 + 10, O54[1] - 23 + 7, petBar, 3);

				break;
			}
		}

		if (xx != -1 && yy != -1 && menuState < 2) {
			// The menu-mode pointer wobbles diagonally by 1 to 3 px.
			int x = (byte) (owner.animFrames[0] / 2 % 3 + 1);
			gameData.drawSprite(g, gameData.itemSlots, xx + x, yy + x, 5, 2, null);
		}

		// Modes from 2 up draw the corner button flags, passing 2 in the log replay and 3
		// elsewhere.
		if (menuState >= 2) {
			short[] O26 = gameData.computeLayout(gameData.equipSlots,
					(GameCanvas.screenWidth / 2), (GameCanvas.screenHeight / 2),
					lastSelected, 1);
			if (menuState == 6) {
				drawFlags(g, GameCanvas.screenWidth - O26[0], O26[1], 2);
			} else {
				drawFlags(g, GameCanvas.screenWidth - O26[0], O26[1], 3);
			}
		}
		// Dirty flags are cleared after painting, so a redraw needs bit 0 set again.
		owner.dirtyFlags = 0;
	}
}
