/*
 * Models one game entity as a set of parallel arrays: attrs holds pixel position and stats, flags
 * holds grid cell, animation, action and status bytes, and hpValues holds current, maximum and
 * last-taken HP. allocate sizes those arrays, large for combatants and small otherwise, and must
 * run before init places the actor and before setLevel fills its stats from the packed character,
 * stat and skill tables. load calls allocate itself and reads fields in the same order save writes
 * them. Each tick, update advances the animation, counts down status and buff timers, and runs the
 * branch for the action in flags[10]. The hit frames of those branches call attackTargets to
 * resolve damage against game.combatants, and animation endings call setAction to choose the next
 * action and its animation index. The static fields current and stopped are shared by every actor.
 */
package com.game;

import port.midp.api.ui.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Actor {

    /**
     * Shared context for map, canvas, player, partner and lists. The constructor also caches its
     * scriptRunner and moveController, so both must exist on the context before any Actor is
     * built.
     */
    protected GameContext game;
    protected ScriptRunner scriptRunner;
    protected MoveController moveController;
    /**
     * Shorts read by index. 0 and 1 are the pixel position written by gridToPixel and by walking.
     * 2 is a countdown that calls reset when it reaches zero. 4 is a pool spent on buff upkeep and
     * refilled from 6. 10 and 11 are the attack range, 12 is defense, 14 is the amount passed to
     * addExp on death, 15 to 22 are equipment ids when flags[13] is 1, 23 is the attack base and
     * 25 is the level.
     */
    protected short[] attrs;
    /**
     * Other names of attrs, assigned in every statement that sets attrs.
     */
    protected short[] data, status, statValues, stats, values, attributes, pos;
    /**
     * Byte state by index. 0 and 1 are the current grid cell and 2 and 3 the start cell. 6 is the
     * frame within the animation and 7 the animation index into frames; a negative 7 hides the
     * actor. 8 is the script id, 9 the direction, 10 the action type, 11 the action parameter, 12
     * the combo step and 13 a side value that is 1 on the player. Indexes above 13 exist only in
     * the 76-byte allocation.
     */
    public byte[] flags;
    /**
     * Other names of flags, assigned in every statement that sets flags.
     */
    public byte[] state, vars, coords, position;
    protected int lastTarget;
    /**
     * Combat ints: 0 is current HP, 1 is maximum HP and 2 is the damage of the latest hit, which
     * attackTargets computes in place before subtracting it from 0.
     */
    protected int[] hpValues;
    /**
     * Other names of hpValues, assigned in every statement that sets hpValues.
     */
    protected int[] hp, hpPair, hpTotals, vitals;
    /**
     * Set when an action's animation ends or, with game.holdLastFrame, reaches its last frame. In
     * this class only init clears it.
     */
    protected boolean actionDone;
    /**
     * Last result of isInView; a change sets bit 1 of game.dirtyFlags so the scene is redrawn.
     */
    protected boolean inBounds;
    /**
     * init derives it from flags.length. save writes it first so that load can allocate the right
     * shape before reading anything else.
     */
    protected boolean isPlayer;
    /**
     * With game.dialogOpen also set, a walking actor of category above 1 makes the camera follow
     * it. init and reset clear it.
     */
    protected boolean inCombat;
    protected boolean evading;
    /**
     * Bits 4 to 9 (typeFlags >> 4 & 63) are the category tested throughout. Category 1 takes the
     * path-walking, combo and player damage branches; above 1 reports to the script runner; 45 and
     * above counts as idle; 50 skips timers and setLevel. The low four bits are the frame delay,
     * used only by category 50.
     */
    protected int typeFlags;
    /**
     * Record number in characterTable passed to setLevel. attackTargets reads field 0 of that
     * record as the HUD text for this actor.
     */
    protected short frameIndex;
    /**
     * Animations: frames[flags[7]] is a list of frame ids, and flags[6] is the position within it.
     */
    protected short[][] frames;
    /**
     * Second frame list, drawn by drawShadow in step with flags[6]. When it is longer than the
     * current animation, update stretches the frame count to its length.
     */
    protected short[] icon;
    /**
     * Tick counter kept in 0..125. It paces frame advances and the hit, dash and toggle checks
     * that fire mainly on the tick a frame advanced.
     */
    protected byte animTick;
    /**
     * Width and height of the first frame's bounds, set in init. They place the HP bar, status
     * sprites, effects and damage numbers.
     */
    protected short bodyWidth;
    protected short bodyHeight;
    /**
     * Attack rectangles of the current frame, four shorts per box (x1, y1, x2, y2) as offsets from
     * the pixel position. loadFrameData zeroes the array on every call and refills it only in mode
     * 1.
     */
    protected short[] hitBoxes;
    /**
     * Body box as four signed offsets around the position from game.locate. loadFrameData mode 2
     * fills it and collidesWith reads it.
     */
    protected byte[] hitOffsets;
    /**
     * Other name of hitOffsets, assigned with it.
     */
    protected byte[] bounds;
    /**
     * Multiplier on flags[75] that gives ticks per frame. loadFrameData mode 0 sets it from each
     * frame's descriptor, and setAction puts it back to 1.
     */
    protected byte speedScale;
    /**
     * Allocated only in the large shape; reset empties it.
     */
    protected Vector effects;
    /**
     * Other names of effects (a queue of byte[15] skill records), assigned with it.
     */
    protected Vector<byte[]> skillQueue, effectList;
    /**
     * Queue of grid waypoints as short[2]. Action 1 steers to the first waypoint, drops it once
     * within flags[22] pixels on both axes, and leaves walking when the queue is empty.
     */
    protected Vector path;
    /**
     * Floating numbers as int[3]: damage, remaining ticks and damage scale. A scale above 10 draws
     * critical digits. update lowers the ticks and removes an entry when they reach 0.
     */
    protected Vector damageNumbers;
    protected byte[] patrol;
    /**
     * Read from characterTable field 27. It adds directly to this actor's critical threshold in
     * attackTargets.
     */
    protected byte rank;
    /**
     * One six-byte row per skill id; the large shape has 45 rows. Column 1 is the level read by
     * damage formulas. setLevel fills column 0 from MoveController.isTerrainCode, columns 2 and 4
     * from skillSlots field 4, column 3 from field 1 and column 5 from field 8. Action 6 queues
     * column 3 as its effect.
     */
    protected byte[][] skillLevels;
    /**
     * Other names of skillLevels, assigned in every statement that sets skillLevels.
     */
    protected byte[][] slots, equipFlags, bonusTable;
    /**
     * Rows of 18 bytes built by setLevel from characterTable field 28, or rows of the saved length
     * after load. It stays null until one of those fills it.
     */
    protected byte[][] itemLevels;
    /**
     * Other name of itemLevels, assigned in every statement that sets itemLevels.
     */
    protected byte[][] skills;
    /**
     * Fifteen shorts. 0 to 7 are equipment and set bonuses summed in setLevel: 0 adds critical
     * chance, 1 evasion on the player, 2, 3 and 5 status chances, 4 cuts the target's defense and
     * 6 adds HP drain. 8 to 14 are status timers that update lowers every second frame and reset
     * clears.
     */
    protected short[] bonuses;
    /**
     * Other names of bonuses, assigned in every statement that sets bonuses.
     */
    protected short[] rates, equipBonus, bonusA, conditions;
    /**
     * Player tile, computed as pixel position divided by 16, stored by action 33 and used to place
     * the unit it spawns at the end.
     */
    protected short tileX;
    protected short tileY;
    /**
     * Player pixel position captured on frame 1 of action 35. The effect queued when that action
     * ends lands there, not at the player's position by then.
     */
    protected short focusX;
    protected short focusY;
    protected byte comboStep = 0;
    /**
     * Speed a script command sets on the player or on an actor picked by its script id.
     */
    protected byte moveSpeed;
    protected byte comboTimer = 0;
    /**
     * Knockback kind set by a hit. Action 8 turns kinds 1 to 5 into a push of 6, 4, 8, 5 or 8
     * pixels and clears it. Kind 3 is not cleared, so it keeps pushing on every frame advance
     * until the action ends.
     */
    protected byte pendingSkill = 0;
    /**
     * Direction of that push, opposite to the facing toward the hitting actor: facing 0 gives 2, 1
     * gives 3, 2 gives 0 and 3 gives 1.
     */
    protected byte pendingTarget = 0;
    /**
     * While true, attackTargets skips any target whose flags[41] already equals this actor's
     * flags[13], so one side lands at most one hit per target until the target's next setAction.
     * setAction also clears this flag.
     */
    protected boolean hasTarget = false;
    protected boolean moving = false;
    /**
     * Cleared together with effectCount and effectCounter when drawEffect finishes its animation.
     */
    protected byte effectFrame = 0;
    /**
     * One-based index of the animation drawEffect plays from the category-52 sprite group; 0 draws
     * nothing.
     */
    protected byte effectCount = 0;
    /**
     * Frame drawEffect shows, advanced once per call.
     */
    protected byte effectCounter = 0;
    /**
     * Only the player's value is read. While it is above 0, hits from actors outside category 1
     * are skipped.
     */
    protected short cooldown = 0;
    /**
     * Toggled by action 16, which also clears the other two buffs. While on, an attack at combo
     * step 3 chains into actions 13 to 15, and upkeep is charged each time its timer runs out.
     */
    protected boolean buffAttack = false;
    /**
     * Counted in two-frame pulses. At 0 the upkeep is paid and the timer restarts at 50. The enemy
     * effect fires on the pulse when it reads 45.
     */
    protected byte buffAttackTimer = 0;
    protected boolean buffDefense = false;
    protected byte buffDefenseTimer = 0;
    protected boolean buffSpeed = false;
    protected byte buffSpeedTimer = 0;
    protected boolean buffHeal = false;
    protected byte buffHealTimer = 0;
    /**
     * Lowered every second frame; action 33 sets it to 250.
     */
    protected short invincibleTimer = 0;
    /**
     * When it runs out in update, the actor turns toward the player, enters action 5 and stunCount
     * is cleared.
     */
    protected short stunTimer = 0;
    /**
     * Hits left on a category-36 actor. Each hit from a category-1 actor lowers it, and at 0 the
     * same switch to action 5 happens.
     */
    protected short stunCount = 0;
    protected short poisonTimer = 0;
    protected short burnTimer = 0;
    protected short freezeTimer = 0;
    /**
     * Ticks the overhead bar (category 2) or the boss bar (category 3) stays up. When a category-3
     * actor's timer runs out, the player's bossBarShown is cleared.
     */
    protected short hpBarTimer = 0;
    /**
     * Read on the player only; tells the HUD to show bossStats.
     */
    protected boolean bossBarShown = false;
    /**
     * Walking takes its animations from attackOffset, and when the path ends the actor enters
     * action 12 instead of idling.
     */
    protected boolean rangedMode = false;
    /**
     * First animation index for action 11 and for ranged walking; the direction is added to it.
     */
    byte attackOffset = 44;
    byte[][] animCounts;
    short[][] animTimes;
    /**
     * Last Actor constructed.
     */
    public static Actor current;
    /**
     * Shared by all actors. Set when an actor's HP is 0 at the end of a hurt action, and cleared
     * when its death action ends.
     */
    public static boolean stopped = false;
    static int[] magicKeys = {273678753, 689963808, -1991245422};

    /**
     * Builds a shell only: flags, attrs, hpValues and the other state arrays stay null until
     * allocate or load runs, so one of them must come before init, setLevel or update. hitOffsets
     * and bounds share one four-byte array.
     */
    public Actor(GameContext game) {
        this.animCounts = new byte[5][2];
        this.animTimes = new short[3][2];
        this.game = game;
        current = this;
        this.scriptRunner = game.scriptRunner;
        this.moveController = game.moveController;
        this.path = new Vector();
        this.hitBoxes = new short[4];
        this.hitOffsets = this.bounds = new byte[4];
        this.speedScale = 1;
    }

    /**
     * Resolves one hit box against every combatant. It drops targets that cannot be hit, rolls
     * evasion and critical, and puts the damage into target.hpValues[2]. It then applies the
     * attack type's multiplier and status rolls, subtracts the damage and queues a floating
     * number. Both this actor and each combatant need the full allocation, because bonuses,
     * skillLevels and damageNumbers are read.
     */
    private void attackTargets(short[] hitBox, int attackType) {
        // Filled by chooseDirection per target: [0] primary direction, [1] and [2] the secondary
        // pair, [3] the reverse of the primary, [4] the facing used. It lives outside the loop, so
        // a target that skips the knockback block reuses whatever an earlier target left, or
        // zeros.
        byte[] direction = new byte[5];

        // Check all combatants for collision and damage
        for (int i = 0; i < this.game.combatants.size(); i++) {
            // Category of the hitting actor. Category 1 switches to the attrs[23] damage formula,
            // combo counting, lifesteal and the stun-chain countdown.
            int attackAnim = (this.typeFlags >> 4) & 63;
            Actor target = (Actor) this.game.combatants.elementAt(i);

            // Skip dead/defeated targets
            if (target.isIdle(true)) continue;

            // Must be on opposing sides
            if (isInAction() == target.isInAction()) continue;

            // While the player's cooldown runs, only category-1 hitters get past this point.
            if (attackAnim != 1 && this.game.player.cooldown > 0) continue;
            // flags[41] on the target records the side value of the last hitter, so hasTarget
            // limits each side to one hit per target until the target's next setAction resets the
            // field to -1.
            if (this.hasTarget && target.flags[41] == this.flags[13]) continue;
            // Targets whose action type is one of these listed values cannot be hit at all.
            if (target.flags[10] == 11 || target.flags[10] == 12 || target.flags[10] == 15 || target.flags[10] == 16 || target.flags[10] == 19 || target.flags[10] == 20 || target.flags[10] == 23 || target.flags[10] == 24 || target.flags[10] == 31 || target.flags[10] == 33 || target.flags[10] == 34 || target.flags[10] == 35 || target.flags[10] == 36 || target.flags[10] == 37 || target.flags[10] == 39 || target.flags[10] == 40 || target.flags[10] == 41 || target.flags[10] == 42) continue;
            // Action 32 gives immunity only when the target's flags[65] is 1.
            if (target.flags[10] == 32 && target.flags[65] == 1) continue;

            // Check collision with attack box
            if (!target.collidesWith(hitBox)) {
                continue;
            }

            // Evasion roll: the target evades and a miss marker is shown
            if (this.flags[64] == 0 && this.game.random(100) < (target == this.game.player ? this.game.player.bonuses[1] + this.game.player.attrs[8] / 28 : target.attrs[8] - this.game.player.skillLevels[14][1] * 2 - (this.buffAttack ? 15 : 0))) {
                target.flags[48] = (byte) this.game.canvas.animations[this.game.spriteGroups[0][1]][2].length;
                continue;
            }

            // Divisor is used as a multiplier over 10: damage * divisor / 10, so 10 leaves damage
            // unchanged and 23 gives 2.3 times.
            short divisor = 10; // Damage scale in tenths; above 10 means a critical hit

            // Roll critical chance
            int dodgeRoll = this.game.random(100);
            // Cleared on every hit that gets past evasion, so this status survives only if one of
            // the rolls below sets it again.
            target.bonuses[11] = 0;

            // For non-player targets, field 6 of the player's equipped bag record (tileRows[0][4]
            // plus enchantIdOffset, minus one) raises the critical threshold, counted only when
            // positive.
            int dodgeBonus = 0;
            if (target != this.game.player && this.game.player.tileRows[0][4] > 0) {
                if (this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 6, null) > 0) {
                    dodgeBonus = this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 6, null);
                }
            }
            // Under the player's buffHeal, the partner's own critical terms are added, scaled by
            // the player's skill-18 level over 10.
            if (target != this.game.player && this.game.player.buffHeal) {
                dodgeBonus += (this.game.partner.rank + this.game.partner.attrs[8] / 28 + this.game.partner.attrs[24] / 14 + this.game.partner.bonuses[0]) * this.game.player.skillLevels[18][1] / 10;
            }

            // Critical when the roll is below rank + attrs[8]/28 + attrs[24]/14 + bonuses[0] +
            // skill-12 level + the extra above. With rank 5, attrs[8] 56, attrs[24] 28, bonus 0
            // and skill 3, the threshold is 5 + 2 + 2 + 0 + 3 = 12.
            if (dodgeRoll < dodgeBonus + (this.rank + this.attrs[8] / 28 + this.attrs[24] / 14 + this.bonuses[0]) + this.skillLevels[12][1]) {
                // Critical scale is 20 plus the skill-17 level, plus the skill-7 level under
                // buffDefense. Skill 17 at level 3 gives 23, which means 2.3 times damage.
                int critBase = this.skillLevels[17][1] + 20;
                divisor = (short) ((this.buffDefense ? this.skillLevels[7][1] : (byte) 0) + critBase);
            }
            // Calculate damage
            if (attackAnim == 1) {
                // Category-1 range: minimum is 90% of attrs[23] plus twice attrs[7]. Maximum adds
                // attrs[23] * attrs[8] / 14 / level to attrs[23], plus twice attrs[7]. With
                // attrs[23] 100, attrs[7] 5, attrs[8] 28 and level 10, the range is 100 to 130
                // (100 + 20 + 10).
                this.attrs[10] = (short) (this.attrs[23] * 9 / 10 + this.attrs[7] * 2); // Min attack
                this.attrs[11] = (short) (this.attrs[23] + this.attrs[23] * this.attrs[8] / 14 / this.attrs[25] + this.attrs[7] * 2); // Max attack
                // The short cast wraps a large maximum to a negative number, so it is pinned to
                // 32000.
                if (this.attrs[11] < 0) {
                    this.attrs[11] = 32000;
                }
                short minAttack = this.attrs[10];
                // Adds game.random(max - min + 1) to the minimum, so the span includes both bounds
                // when random returns values from zero upward.
                int rolled = this.game.random(this.attrs[11] - this.attrs[10] + 1) + minAttack;
                short attack = (short) ((this.game.player.buffHeal ? (this.game.partner.attrs[10] + this.game.partner.attrs[7] * 2) * this.game.player.skillLevels[18][1] / 10 : 0) + rolled);
                short defense = target.attrs[12];
                // Defense is trimmed by 20 points of percent if the target's bonuses[14] is set,
                // then by this actor's bonuses[4] percent. Attack 120 against defense 50 gives 70;
                // with the target's bonuses[14] it gives 120 - 40 = 80; with bonuses[4] of 20
                // instead it gives 120 - 50 * 80 / 100 = 80.
                target.hpValues[2] = attack - (100 - (target.bonuses[14] > 0 ? 20 : 0)) * defense / 100 * (100 - this.bonuses[4]) / 100;
                if (target.hpValues[2] < 0) {
                    target.hpValues[2] = 0;
                }
                // Equipment damage bonus
                if (this.game.player.tileRows[0][4] > 0) {
                    // Field 4 of the equipped bag record adds that many percent of the damage. 70
                    // with field value 20 becomes 84.
                    if (this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 4, null) > 0) {
                        int armorBonus = this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 4, null);
                        target.hpValues[2] = armorBonus * target.hpValues[2] / 100 + target.hpValues[2];
                    }
                }
                // Applies the critical scale: 84 at divisor 23 becomes 193.
                target.hpValues[2] = target.hpValues[2] * divisor / 10;
            } else {
                // Other hitters roll between attrs[10] and attrs[11]. The roll is cut to 80% when
                // this actor's bonuses[14] is set, before defense is taken off.
                short attack = (short) (this.attrs[10] + this.game.random(this.attrs[11] - this.attrs[10] + 1));
                int scaled = (100 - (this.bonuses[14] > 0 ? 20 : 0)) * attack / 100;
                // Target defense is attrs[9] + attrs[12] + attrs[8], raised 15% under the player's
                // buffAttack.
                int defense = target.attrs[9] + (target.attrs[12] + target.attrs[8]);
                int defenseScale = (this.game.player.buffAttack ? 15 : 0) + 100;
                int reduced = defenseScale * defense / 100;
                // Under the player's buffHeal the partner's three defense stats, scaled by the
                // skill-18 level over 10, add to the reduction. The whole reduction is then cut by
                // this actor's attrs[7] percent. Attack 80 against defense 40 with attrs[7] 0
                // leaves 40.
                target.hpValues[2] = scaled - ((this.game.player.buffHeal ? (this.game.partner.attrs[12] + this.game.partner.attrs[8] + this.game.partner.attrs[9]) * this.game.player.skillLevels[18][1] / 10 : 0) + reduced) * (100 - this.attrs[7]) / 100;
                if (target.hpValues[2] < 0) {
                    target.hpValues[2] = 0;
                }
                target.hpValues[2] = target.hpValues[2] * divisor / 10;
            }
            // Apply skill effects by attack type
            if (attackType == 3) {
                if (attackAnim == 1) {
                    if (this.flags[7] >= 20 && this.flags[7] <= 23 && isAttacking(target)) {
                        target.pendingSkill = 1;
                    }
                    if (this.flags[7] >= 24 && this.flags[7] <= 27 && isAttacking(target)) {
                        target.pendingSkill = 2;
                    }
                    if (this.flags[7] >= 28 && this.flags[7] <= 31 && isAttacking(target)) {
                        target.pendingSkill = 4;
                    }
                    if (this.flags[7] >= 32 && this.flags[7] <= 35 && isAttacking(target)) {
                        target.pendingSkill = 2;
                    }
                    if (this.flags[7] >= 36 && this.flags[7] <= 39 && isAttacking(target)) {
                        target.pendingSkill = 5;
                    }
                }
            } else if (attackType == 32) {
                // Type 32 scales damage by flags[63] tenths; 15 gives 1.5 times.
                target.hpValues[2] = target.hpValues[2] * this.flags[63] / 10;
                // flags[66] picks the side effect. 1 always sets knockback kind 3. Cases 2 to 6
                // each pass a game.random(100) < 30 roll to set bonuses[9], [11], [13], [10] or
                // [12] to the listed timer value.
                switch(this.flags[66]) {
                case 1:
                    target.pendingSkill = 3;
                    break;
                case 2:
                    if (this.game.random(100) < 30) {
                        target.bonuses[9] = 20;
                    }
                    break;
                case 3:
                    if (this.game.random(100) < 30) {
                        target.bonuses[11] = 40;
                    }
                    break;
                case 4:
                    if (this.game.random(100) < 30) {
                        target.bonuses[13] = 150;
                    }
                    break;
                case 5:
                    if (this.game.random(100) < 30) {
                        target.bonuses[10] = 50;
                    }
                    break;
                case 6:
                    if (this.game.random(100) < 30) {
                        target.bonuses[12] = 120;
                    }
                    break;
                default:
                    break;
                }
            } else if (attackType == 13) {
                // Combo skills 13 to 15 multiply damage only while the player's isBusy is false;
                // the update branches that chain into them set it true.
                if (!this.game.player.isBusy) {
                    // Multiplier grows by 5 points per level of skill 0. Level 2 gives 130, so 100
                    // damage becomes 130.
                    target.hpValues[2] = target.hpValues[2] * (120 + this.game.player.skillLevels[0][1] * 5) / 100;
                    // Status chance scales with the target's missing resistance: attrs[24] of 20
                    // gives 80 * 5 / 100 = 4 as the threshold.
                    if (this.game.random(100) < (100 - target.attrs[24]) * 5 / 100) {
                        target.bonuses[11] = 40;
                    }
                }
            } else if (attackType == 14) {
                if (!this.game.player.isBusy) {
                    target.hpValues[2] = target.hpValues[2] * (155 + this.game.player.skillLevels[1][1] * 10) / 100;
                    if (this.game.random(100) < (100 - target.attrs[24]) * 8 / 100) {
                        target.bonuses[11] = 40;
                    }
                }
            } else if (attackType == 15) {
                if (!this.game.player.isBusy) {
                    target.hpValues[2] = target.hpValues[2] * (195 + this.game.player.skillLevels[2][1] * 15) / 100;
                    if (this.game.random(100) < (100 - target.attrs[24]) * 10 / 100) {
                        target.bonuses[11] = 40;
                    }
                }
            } else if (attackType == 17) {
                if (!this.game.player.isBusy) {
                    target.hpValues[2] = target.hpValues[2] * (125 + this.game.player.skillLevels[4][1] * 5) / 100;
                    if (this.game.random(100) < (100 - target.attrs[24]) * 2 / 100) {
                        target.bonuses[9] = 20;
                    }
                }
            } else if (attackType == 18) {
                if (!this.game.player.isBusy) {
                    target.hpValues[2] = target.hpValues[2] * (160 + this.game.player.skillLevels[5][1] * 10) / 100;
                    if (this.game.random(100) < (100 - target.attrs[24]) * 4 / 100) {
                        target.bonuses[9] = 20;
                    }
                }
            } else if (attackType == 19) {
                if (!this.game.player.isBusy) {
                    target.hpValues[2] = target.hpValues[2] * (205 + this.game.player.skillLevels[6][1] * 15) / 100;
                    if (this.game.random(100) < (100 - target.attrs[24]) * 6 / 100) {
                        target.bonuses[9] = 20;
                    }
                }
            } else if (attackType == 21) {
                // Skills 21 to 23 also add a flat part of the player's attrs[24]: 75%, 150% or
                // 200%. With attrs[24] 40 and skill-8 level 1, 100 damage becomes 120 + 30 = 150.
                if (!this.game.player.isBusy) {
                    target.hpValues[2] = (target.hpValues[2] * (115 + this.game.player.skillLevels[8][1] * 5) / 100) + this.game.player.attrs[24] * 75 / 100;
                    // Here the threshold is a small fixed number minus the target's attrs[9], so
                    // an attrs[9] of 2 or more leaves no chance for this level.
                    if (this.game.random(100) < 2 - target.attrs[9]) {
                        target.bonuses[13] = 150;
                    }
                }
            } else if (attackType == 22) {
                if (!this.game.player.isBusy) {
                    target.hpValues[2] = (target.hpValues[2] * (150 + this.game.player.skillLevels[9][1] * 10) / 100) + this.game.player.attrs[24] * 150 / 100;
                    if (this.game.random(100) < 3 - target.attrs[9]) {
                        target.bonuses[13] = 150;
                    }
                }
            } else if (attackType == 23) {
                if (!this.game.player.isBusy) {
                    target.hpValues[2] = (target.hpValues[2] * (195 + this.game.player.skillLevels[10][1] * 15) / 100) + this.game.player.attrs[24] * 200 / 100;
                    if (this.game.random(100) < 5 - target.attrs[9]) {
                        target.bonuses[13] = 150;
                    }
                }
            } else if (attackType == 40) {
                // Types 40 to 42 scale by flags[63] tenths. 41 adds a game.random(100) < 50 roll
                // for bonuses[13] and 42 the same roll for bonuses[11].
                target.hpValues[2] = target.hpValues[2] * this.flags[63] / 10;
            } else if (attackType == 41) {
                target.hpValues[2] = target.hpValues[2] * this.flags[63] / 10;
                if (this.game.random(100) < 50) {
                    target.bonuses[13] = 150;
                }
            } else if (attackType == 42) {
                target.hpValues[2] = target.hpValues[2] * this.flags[63] / 10;
                if (this.game.random(100) < 50) {
                    target.bonuses[11] = 40;
                }
            }

            // Count player hits
            if (attackAnim == 1) {
                // Counted once per target struck, so one swing through three targets adds three
                // hits, and the combo timer restarts at 30.
                this.game.player.comboHits++;
                this.game.player.comboTimer = 30;
                // Fires on every hit once the count is 100 or more, not only when it crosses 100.
                if (this.game.player.comboHits >= 100) {
                    this.game.trigger(33);
                }
            }

            // Lifesteal effect for player
            if (attackAnim == 1 && (this.game.player.bonuses[6] > 0 || this.game.player.skillLevels[16][1] > 0) && attackType == 3) {
                // Drain is damage times the drain percent, cut by the target's resistance, and
                // never below 1. 200 damage at 10% gives 20; resistance 50 halves it to 10. Player
                // HP is capped at its maximum.
                int drain = target.hpValues[2] * (this.game.player.bonuses[6] + this.game.player.skillLevels[16][1]) / 100 * (100 - target.attrs[24]) / 100;
                if (drain <= 0) {
                    drain = 1;
                }
                this.game.player.hpValues[0] += drain;
                if (this.game.player.hpValues[0] > this.game.player.hpValues[1]) {
                    this.game.player.hpValues[0] = this.game.player.hpValues[1];
                }
            }

            // Clamp damage values
            if (target.hpValues[2] < 0) {
                target.hpValues[2] = 0;
            }
            // Keeps the number within eight digits for the floating display.
            if (target.hpValues[2] > 99999999) {
                target.hpValues[2] = 99999999;
            }

            // A target whose flags[39] is 1 moves to 2 on its first hit; setLevel seeds flags[39]
            // from the second packed digit.
            if (target.flags[39] == 1) {
                target.flags[39] = 2;
            }

            // Targets in combo attack animations take no knockback
            if (target.flags[10] != 13 && target.flags[10] != 14 && target.flags[10] != 17 && target.flags[10] != 18 && target.flags[10] != 21 && target.flags[10] != 22) {
                // Knockback direction
                target.chooseDirection(direction, this.attrs[0], this.attrs[1]);
                // The target first faces this actor, so the reverse of that facing pushes it away.
                // Facing 1 gives push direction 3.
                target.pendingTarget = direction[4] % 4 + 2 > 3 ? (byte) (direction[4] % 4 - 2) : (byte) (direction[4] % 4 + 2);
                // Puts the target in hurt action 8, which also clears its hasTarget and flags[41]
                // before the new value is written below.
                target.setAction(direction[4], direction[4], 8);
                // Apply status effects
                if ((this.bonuses[2] > 0 || this.skillLevels[13][1] > 0) && attackType == 3 && this.game.random(100) < (this.bonuses[2] + this.skillLevels[13][1]) * (100 - target.attrs[24]) / 100) {
                    target.bonuses[9] = this.game.statusDurations[2];
                }
                // && binds tighter than ||, so attackAnim == 1 gates only the equipment clause.
                // Field 5 of the bag record adds to this chance and sets bonuses[11] to
                // statusDurations[0].
                if (this.bonuses[3] > 0 || this.skillLevels[15][1] > 0 || this.game.player.tileRows[0][4] > 0 && this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 5, null) > 0 && attackAnim == 1) {
                    if (attackType == 3 && this.game.random(100) < (this.skillLevels[15][1] + this.bonuses[3] + (this.game.player.tileRows[0][4] > 0 && this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 5, null) > 0 && attackAnim == 1 ? this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 5, null) : 0)) * (100 - target.attrs[24]) / 100) {
                        target.bonuses[11] = this.game.statusDurations[0];
                    }
                }
                // Same shape for bonuses[13], using this actor's bonuses[5] less the target's
                // attrs[9], plus bag field 8.
                if (this.bonuses[5] > 0 || this.game.player.tileRows[0][4] > 0 && this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 8, null) > 0 && attackAnim == 1) {
                    if (attackType == 3 && this.game.random(100) < (this.bonuses[5] - target.attrs[9]) + (this.game.player.tileRows[0][4] > 0 && this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 8, null) > 0 && attackAnim == 1 ? this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 8, null) : 0)) {
                        target.bonuses[13] = 150;
                    }
                }
                // Cleared only for targets that took knockback.
                target.flags[42] = 0;
            }

            // Apply damage
            target.hpValues[0] -= target.hpValues[2];
            if (target.hpValues[0] <= 0) {
                target.hpValues[0] = 0;
                target.flags[42] = 0;
                // direction may still hold values from another target if this target skipped
                // knockback.
                target.setAction(direction[4], direction[4], 8);
            }
            // For targets with flags[13] above 1, the state is mirrored into the player's HUD.
            // Category 2 shows a timed banner, and category 3 shows max and current HP in
            // bossStats[0..1]. The text is field 0 of the target's save-slot record.
            if (target.flags[13] > 1) {
                String[] event = new String[]{""};
                this.game.canvas.readPackedValue(this.game.canvas.characterTable, target.frameIndex, 0, event);
                if ((target.typeFlags >> 4 & 63) == 2) {
                    this.game.player.messageTimer = this.game.player.bannerTime;
                    target.hpBarTimer = this.game.player.bannerTime;
                    this.game.player.bannerText = event[0];
                }
                if ((target.typeFlags >> 4 & 63) == 3) {
                    target.hpBarTimer = this.game.player.hpBarTime;
                    this.game.player.bossBarShown = true;
                    this.game.player.bossStats[0] = target.hpValues[1];
                    this.game.player.bossStats[1] = target.hpValues[0];
                    this.game.player.statusText = event[0];
                }
                // Level, side value and flags[24] are copied to the player's bossStats for every
                // target with flags[13] above 1, whatever its category.
                this.game.player.bossStats[2] = target.attrs[25];
                this.game.player.bossStats[3] = target.flags[13];
                this.game.player.bossStats[4] = target.flags[24];
            }
            target.flags[41] = this.flags[13];
            // The second slot is the number's lifetime in ticks, the length of the critical or
            // normal digit animation. drawSprite uses it to pick the frame, and update lowers it
            // until the entry is removed.
            int[] newEntry = new int[]{target.hpValues[2], divisor > 10 ? (int) (short) ((short[]) this.game.canvas.critDigits.elementAt(1)).length : (int) (short) ((short[]) this.game.canvas.magicSlots.elementAt(1)).length, divisor};
            target.damageNumbers.addElement(newEntry); // Display damage number

            // Critical hits start overlay kind 4, and update shakes the camera and clears
            // game.critEffect on the first tick the countdown drops.
            if (divisor > 10) {
                this.game.critEffect = true;
                target.flags[43] = (byte) this.game.canvas.animations[this.game.spriteGroups[0][1]][0].length;
                target.flags[45] = 4;
            } else {
                target.flags[43] = (byte) this.game.canvas.animations[this.game.spriteGroups[0][0]][0].length;
                target.flags[45] = 0;
            }

            // Stun chain effect
            if (attackAnim == 1 && (target.typeFlags >> 4 & 63) == 36) {
                // Category-36 targets count down stunCount on each hit from category 1. At 0 the
                // stun ends and the target turns to the player and enters action 5.
                target.stunCount--;
                if (target.stunCount <= 0) {
                    target.stunTimer = 0;
                    target.stunCount = 0;
                    target.chooseDirection(direction, this.game.player.attrs[0], this.game.player.attrs[1]);
                    target.setAction(direction[4], direction[4], 5);
                }
            }
        }
    }

    /**
     * True when the actor's category is 2; attackTargets uses it to limit combo knockback to such
     * targets.
     */
    private static boolean isAttacking(Actor actor) {
        return (actor.typeFlags >> 4 & 63) == 2;
    }

    /**
     * Moves from (currentX, currentY) by step along the longer axis of the line from (x1, y1) to
     * (x2, y2), heading toward (x2, y2), and computes the other coordinate on that line in
     * hundredths. For (0,0) to (10,5) from (0,0) with step 2: x becomes 2 and y = (500 + (-8 * 100
     * * -5) / -10) / 100 = 1. Ties on the axes use the vertical branch.
     */
    public static short[] stepToward(int x1, int y1, int x2, int y2, int currentX, int currentY, int step) {
        if (Math.abs(y2 - y1) < Math.abs(x2 - x1)) {
            int newX;
            if (x2 < x1) {
                newX = currentX - step;
            } else {
                newX = currentX + step;
            }
            if (y1 != y2) {
                y1 = (y2 * 100 + (newX - x2) * 100 * (y1 - y2) / (x1 - x2)) / 100;
                x1 = newX;
            } else {
                x1 = newX;
            }
        } else {
            int newY;
            if (y2 < y1) {
                newY = currentY - step;
            } else {
                newY = currentY + step;
            }
            if (x1 != x2) {
                x1 = (newY - y2) * 100 * (x1 - x2) / (y1 - y2) / 100 + x2;
                y1 = newY;
            } else {
                y1 = newY;
            }
        }
        return new short[]{(short) x1, (short) y1};
    }

    /**
     * Decodes the descriptor of one frame in one of three modes. Mode 0 takes speedScale from bits
     * 19 to 22 and returns 1. Mode 1 loads hit boxes and returns 2, so callers test bit 1. Mode 2
     * loads the body offsets and returns 4. It returns 0 when the descriptor is -1 or the
     * referenced word is 0, and hitBoxes is zeroed in every case.
     */
    private int loadFrameData(int animSet, int frameNum, int mode) {
        int count = 0;
        int groupBase = 1;
        int terrain = -1;
        for (int i = 0; i < this.hitBoxes.length; i++) {
            this.hitBoxes[i] = 0;
        }
        int descriptor = this.game.canvas.frameDescriptor(this.frames[animSet][frameNum]);
        if (descriptor != -1) {
            switch (mode) {
                case 0:
                    this.speedScale = (byte) (descriptor >> 19 & 15);
                    count = 1;
                    break;
                case 1:
                    // Start of the hit-box word chain; 2047 in these eleven bits means none and
                    // becomes -1.
                    int state = descriptor >> 8 & 2047;
                    if (state == 2047) {
                        state = -1;
                    }
                    int c = this.game.canvas.frameWord(state);
                    if (c != 0) {
                        // The top five bits of the first word give the box count. Each box uses
                        // two consecutive words, and each word holds two 10-bit coordinates stored
                        // with 512 added, so a stored 0x200 means 0 and 0x1FF means -1.
                        int hitRectCount = c >> 27 & 31;
                        this.hitBoxes = new short[hitRectCount * 4];
                        while (count < hitRectCount) {
                            this.hitBoxes[count * 4 + 0] = (short) ((c >> 16 & 1023) - 512);
                            this.hitBoxes[count * 4 + 1] = (short) ((c & 1023) - 512);
                            int corner = this.game.canvas.frameWord(groupBase++ + state);
                            this.hitBoxes[count * 4 + 2] = (short) ((corner >> 16 & 1023) - 512);
                            this.hitBoxes[count * 4 + 3] = (short) ((corner & 1023) - 512);
                            c = this.game.canvas.frameWord(groupBase++ + state);
                            ++count;
                        }
                        // Reports success after at least the first word was non-zero, even if the
                        // count bits were 0 and no box was read.
                        count = 2;
                    }
                    break;
                case 2:
                    int offsetIndex = descriptor & 255;
                    // A stored 255 has no offset word and maps to index -1, which is passed to
                    // frameWord unchanged.
                    int index = offsetIndex != 255 ? offsetIndex : terrain;
                    int offsetWord = this.game.canvas.frameWord(index);
                    if (offsetWord != 0) {
                        // Each byte is stored with 128 added, so 0x80 means 0 and 0x7C means -4.
                        this.hitOffsets[0] = (byte) ((byte) (offsetWord >> 24 & 255) - 128);
                        this.hitOffsets[1] = (byte) ((byte) (offsetWord >> 16 & 255) - 128);
                        this.hitOffsets[2] = (byte) ((byte) (offsetWord >> 8 & 255) - 128);
                        this.hitOffsets[3] = (byte) ((byte) (offsetWord & 255) - 128);
                        count = 4;
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    /**
     * Steps distance pixels in the given direction via game.stepPosition and commits only when
     * game.actorAt finds no other actor there. A blocked step leaves the actor where it was, with
     * no partial move. On success the grid cell in flags[0] and [1] is updated from the new pixel
     * position.
     */
    private void moveTowards(int distance, int direction) {
        short[] endPoints = this.game.stepPosition(this.attrs[0], this.attrs[1], distance, direction);
        short newX = endPoints[0];
        short newY = endPoints[1];

        // Move only if the destination is free
        if (this.game.actorAt(newX, newY, this, null, 3) == null) {
            this.attrs[0] = newX;
            this.attrs[1] = newY;
            short[] zone = this.game.locate(this.attrs[0], this.attrs[1], true);
            this.flags[0] = (byte) zone[0];
            this.flags[1] = (byte) zone[1];
        }
    }

    /**
     * Returns 1 for categories 2 to 44 and 0 otherwise. attackTargets compares this value between
     * the hitting actor and each target, so a category-1 actor and a category-2 actor can hit each
     * other, while two category-2 actors cannot.
     */
    private int isInAction() {
        int actionState = this.typeFlags >> 4 & 63;
        if (actionState <= 1) {
            return 0;
        }
        if (actionState >= 45) {
            return 0;
        }
        return 1;
    }

    /**
     * Directions below 2 sort by pixel y. Other directions sort by row * 100 + 100 - column, so
     * cell (5, 3) gives 395 and, within a row, higher columns come first.
     */
    final int getSortKey(int direction) {
        return direction < 2 ? this.attrs[1] : this.flags[1] * 100 + 100 - this.flags[0];
    }

    /**
     * A script id above 0 starts that script in mode 2 and switches the game to state 18. The
     * actor then idles and is hidden; the hide must follow setAction, which would otherwise choose
     * a visible animation index.
     */
    void onDeath() {
        // Trigger death script if exists
        if (this.flags[8] > 0) {
            ScriptRunner deathScript = new ScriptRunner(this.flags[8], 2, this.game.scriptStart(-1, this.flags[8], 0, false), this, true);
            this.game.runningScripts.addElement(deathScript);
            this.game.canvas.saveSlot = 4;
            this.game.setState(0, 18, true);
        }
        this.setAction(this.flags[9], this.flags[11], 0);
        this.flags[7] = -1;
    }

    /**
     * Stores the direction, type and parameter, drops the target lock on the large shape, resets
     * speedScale, and maps the action to an animation index in flags[7]. Most cases also restart
     * at frame 0; actions 11 and 12 keep the current frame. An actor without frames is simply
     * hidden.
     */
    public final void setAction(int direction, int param, int actionType) {
        this.flags[9] = (byte) direction;
        this.flags[10] = (byte) actionType;
        this.flags[11] = (byte) param;
        if (this.flags.length > 14) {
            this.flags[41] = -1;
            this.hasTarget = false;
        }
        this.speedScale = 1;
        if (this.frames == null) {
            this.flags[7] = -1;
        } else {
            switch (this.flags[10]) {
                case 0:
                case 7: {
                    this.flags[12] = 0;
                    this.flags[6] = 0;
                    this.flags[7] = (byte) param;
                    break;
                }
                case 1: {
                    this.flags[6] = 0;
                    // Walking uses indexes 4 to 7: 4 plus the direction.
                    this.flags[7] = (byte) (this.flags[10] * 4 + param);
                    break;
                }
                case 2: {
                    this.flags[6] = 0;
                    // Action 2 uses index 78 plus the parameter.
                    this.flags[7] = (byte) (param + 78);
                    break;
                }
                case 3: {
                    this.flags[6] = 0;
                    // Player attacks pick index 20 + direction + 4 * combo step and a sound per
                    // step; other actors use 16 + direction + 4 * step. Player step 2 facing 1
                    // gives 29 and sound 23. Steps above 3 all play sound 25.
                    if (this.flags[13] == 1) {
                        this.game.player.wasPressed = true;
                        this.flags[7] = (byte) (20 + param + this.flags[12] * 4);
                        if (this.flags[12] == 0) {
                            this.game.canvas.playSoundId(21);
                            break;
                        }
                        if (this.flags[12] == 1) {
                            this.game.canvas.playSoundId(22);
                            break;
                        }
                        if (this.flags[12] == 2) {
                            this.game.canvas.playSoundId(23);
                            break;
                        }
                        if (this.flags[12] == 3) {
                            this.game.canvas.playSoundId(24);
                            break;
                        }
                        this.game.canvas.playSoundId(25);
                        break;
                    }
                    this.flags[7] = (byte) (16 + param + this.flags[12] * 4);
                    break;
                }
                case 5: {
                    this.flags[6] = 0;
                    if (this.flags[13] == 1) {
                        // Player uses 16 plus direction for action 5, others 12 plus direction.
                        this.flags[7] = (byte) (16 + param);
                        break;
                    }
                    this.flags[7] = (byte) (12 + param);
                    break;
                }
                case 6: {
                    this.flags[6] = 0;
                    if (this.flags[13] == 1) {
                        this.flags[7] = (byte) (59 + param);
                        break;
                    }
                    this.flags[7] = (byte) (20 + param);
                    break;
                }
                case 8: {
                    this.flags[6] = 0;
                    // A player hit with knockback kind 3 uses the 12-based hurt animation; every
                    // other hurt uses 8 plus the direction.
                    if (this.flags[13] == 1 && this.pendingSkill == 3) {
                        this.flags[7] = (byte) (12 + param);
                        break;
                    }
                    this.flags[7] = (byte) (8 + param);
                    break;
                }
                case 9: {
                    this.flags[6] = 0;
                    this.flags[7] = (byte) (12 + param);
                    break;
                }
                case 11: {
                    // attackOffset plus direction; frame position is not reset.
                    this.flags[7] = (byte) (this.attackOffset + param);
                    break;
                }
                case 12: {
                    this.flags[7] = (byte) (40 + param);
                    break;
                }
                case 13: {
                    this.game.player.wasPressed = true;
                    this.flags[6] = 0;
                    this.flags[7] = (byte) (48 + param);
                    this.game.canvas.playSoundId(21);
                    break;
                }
                case 14: {
                    this.game.player.wasPressed = true;
                    this.flags[6] = 0;
                    this.flags[7] = 52;
                    this.game.canvas.playSoundId(30);
                    break;
                }
                case 15: {
                    this.game.player.wasPressed = true;
                    this.flags[6] = 0;
                    this.flags[7] = 53;
                    this.game.canvas.playSoundId(26);
                    break;
                }
                case 16: {
                    this.flags[6] = 0;
                    this.flags[7] = 54;
                    this.game.canvas.playSoundId(29);
                    break;
                }
                case 17: {
                    this.game.player.wasPressed = true;
                    this.flags[6] = 0;
                    this.flags[7] = (byte) (55 + param);
                    this.game.canvas.playSoundId(21);
                    break;
                }
                case 18: {
                    this.game.player.wasPressed = true;
                    this.flags[6] = 0;
                    this.flags[7] = (byte) (59 + param);
                    this.game.canvas.playSoundId(28);
                    break;
                }
                case 19: {
                    this.game.player.wasPressed = true;
                    this.flags[6] = 0;
                    this.flags[7] = (byte) (63 + param);
                    this.game.canvas.playSoundId(31);
                    break;
                }
                case 20: {
                    this.flags[6] = 0;
                    this.flags[7] = 67;
                    this.game.canvas.playSoundId(29);
                    break;
                }
                case 21: {
                    this.game.player.wasPressed = true;
                    this.flags[6] = 0;
                    this.flags[7] = (byte) (68 + param);
                    this.game.canvas.playSoundId(21);
                    break;
                }
                case 22: {
                    this.game.player.wasPressed = true;
                    this.flags[6] = 0;
                    this.flags[7] = (byte) (72 + param);
                    this.game.canvas.playSoundId(21);
                    break;
                }
                case 23: {
                    this.game.player.wasPressed = true;
                    this.flags[6] = 0;
                    this.flags[7] = 76;
                    this.game.canvas.playSoundId(27);
                    break;
                }
                case 24:
                case 31: {
                    this.flags[6] = 0;
                    this.flags[7] = 77;
                    this.game.canvas.playSoundId(29);
                    break;
                }
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30: {
                    this.flags[6] = 0;
                    // Actions 25 to 30 share animation 8 whatever the direction.
                    this.flags[7] = 8;
                    break;
                }
                case 32: {
                    this.flags[6] = 0;
                    // flags[62] picks how a skill action chooses its animation: 1 uses flags[61]
                    // as a fixed index, 4 adds the direction to it, and any other value leaves
                    // flags[7] unchanged.
                    if (this.flags[62] == 1) {
                        this.flags[7] = this.flags[61];
                        break;
                    }
                    if (this.flags[62] == 4) {
                        this.flags[7] = (byte) (this.flags[61] + param);
                        break;
                    }
                    break;
                }
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42: {
                    this.flags[6] = 0;
                    if (this.flags[62] == 1) {
                        this.flags[7] = this.flags[61];
                        break;
                    }
                    if (this.flags[62] == 4) {
                        this.flags[7] = (byte) (this.flags[61] + param);
                        break;
                    }
                    break;
                }
                // Unlisted types, such as 4 and 10, behave like idle: combo step and frame reset,
                // and the parameter becomes the animation index.
                default:
                    this.flags[12] = 0;
                    this.flags[6] = 0;
                    this.flags[7] = (byte) param;
            }
        }
    }

    final void setLevel(int level, int instanceId, boolean levelUp) {
        // Actors without frames and category-50 actors keep their stats untouched.
        if (this.frames == null || (this.typeFlags >> 4 & 63) == 50) {
            return;
        }
        // Stored before the branches, so a level-up passes the new level here.
        this.attrs[25] = (short) level;
        // A level-up does not read any table: it fires triggers 16 to 21, raises maximum HP by 30
        // and attrs[6] by 10, refills both pools, and grants 5 stat and 5 skill points to the
        // player. Above 255 the level is capped and nothing else happens.
        if (levelUp) {
            if (this.attrs[25] > 255) {
                this.attrs[25] = (short) 255;
                return;
            }
            this.game.trigger(16);
            this.game.trigger(17);
            this.game.trigger(18);
            this.game.trigger(19);
            this.game.trigger(20);
            this.game.trigger(21);
            this.hpValues[1] += 30;
            this.attrs[6] += 10;
            this.hpValues[0] = this.hpValues[1];
            this.attrs[4] = this.attrs[6];
            this.game.player.statPoints += 5;
            this.game.player.skillPoints += 5;
            return;
        }
        // No level given: derive it from the player's level
        if (this.attrs[25] <= 0) {
            // A level of 0 or below means pick near the player: the player's level plus
            // game.random(5) - 1, then clamped to 1..255.
            this.attrs[25] = this.game.player.attrs[25];
            this.attrs[25] += this.game.random(5) - 1;
            if (this.attrs[25] <= 0) {
                this.attrs[25] = 1;
            } else if (this.attrs[25] > 255) {
                this.attrs[25] = (short) 255;
            }
        }
        this.frameIndex = (short) instanceId;
        // flags[75] and flags[22] are the frame delay and pixel step. flags[31] and flags[32] keep
        // their base values, so update and reset can restore them after status effects change
        // them.
        this.flags[74] = (byte) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 11, null);
        this.flags[75] = (byte) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 12, null);
        this.flags[31] = this.flags[75];
        this.flags[22] = (byte) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 13, null);
        this.flags[32] = this.flags[22];
        this.flags[30] = 0;
        // Player: eight equipment ids come from fields 14 to 21. A negative byte gets 256 added,
        // giving 0..255.
        if (this.flags[13] == 1) {
            int i = 0;
            while (i < 8) {
                this.attrs[i + 15] = (short) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, i + 14, null);
                if (this.attrs[i + 15] < 0) {
                    this.attrs[i + 15] = (short) (this.attrs[i + 15] + 256);
                }
                ++i;
            }
        } else {
            // Others: four skill triples from fields 14 + 3i onward fill flags[50 + i] with the
            // skill, flags[15 + i] with its level and attrs[16 + i] with the unsigned value.
            this.flags[49] = 0;
            this.flags[14] = 50;
            this.attrs[15] = (short) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 3, null);
            int i = 0;
            while (i < 4) {
                byte skill = (byte) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, i * 3 + 14, null);
                int stats2 = (byte) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, i * 3 + 15, null);
                if (stats2 < 0) {
                    stats2 = (short) (stats2 + 256);
                }
                byte level2 = (byte) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, i * 3 + 16, null);
                this.flags[i + 50] = skill;
                this.flags[i + 15] = level2;
                this.attrs[i + 16] = (short) stats2;
                ++i;
            }
        }
        // Four decimal digits packed into one value
        short misc = (short) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 1, null);
        int place = 1000;
        int i = 0;
        while (i < 4) {
            // Splits the field into its decimal digits, highest first: 1203 gives flags[23] = 1,
            // [24] = 2, [25] = 0, [26] = 3. flags[23] steers the facing in chooseDirection.
            this.flags[i + 23] = (byte) (misc / place);
            misc -= this.flags[i + 23] * place;
            place /= 10;
            ++i;
        }
        this.flags[39] = this.flags[24];
        // Field 28 holds five '%' sections (slot ids, types, ids, counts, icons). Each is a '/'
        // list with one entry per item and must be at least as long as the slot list. Each slot id
        // names a templateTable record whose field 0 is a '%' list of at least 14 numbers.
        // Integer.parseInt throws on non-numeric text, and every value is truncated to a byte.
        String[] rawItems = new String[]{""};
        this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 28, rawItems);
        if (!rawItems[0].equals("")) {
            rawItems = GameCanvas.splitString(rawItems[0], '%');
            String[] slotData = GameCanvas.splitString(rawItems[0], '/');
            String[] typeData = GameCanvas.splitString(rawItems[1], '/');
            String[] idData = GameCanvas.splitString(rawItems[2], '/');
            String[] countData = GameCanvas.splitString(rawItems[3], '/');
            String[] iconData = GameCanvas.splitString(rawItems[4], '/');
            String[] item = new String[]{""};
            // Columns 0 and 5-17 come from the templateTable record; columns 1-4 come from the field
            // 28 lists.
            this.itemLevels = this.skills = new byte[slotData.length][18];
            i = 0;
            while (i < slotData.length) {
                this.game.canvas.readPackedValue(this.game.canvas.templateTable, Integer.parseInt(slotData[i]), 0, item);
                item = GameCanvas.splitString(item[0], '%');
                this.itemLevels[i][0] = (byte) Integer.parseInt(item[0]);
                this.itemLevels[i][1] = (byte) Integer.parseInt(typeData[i]);
                this.itemLevels[i][2] = (byte) Integer.parseInt(idData[i]);
                this.itemLevels[i][3] = (byte) Integer.parseInt(countData[i]);
                this.itemLevels[i][4] = (byte) Integer.parseInt(iconData[i]);
                this.itemLevels[i][5] = (byte) Integer.parseInt(item[1]);
                this.itemLevels[i][6] = (byte) Integer.parseInt(item[2]);
                this.itemLevels[i][7] = (byte) Integer.parseInt(item[3]);
                this.itemLevels[i][8] = (byte) Integer.parseInt(item[4]);
                this.itemLevels[i][9] = (byte) Integer.parseInt(item[5]);
                this.itemLevels[i][10] = (byte) Integer.parseInt(item[6]);
                this.itemLevels[i][11] = (byte) Integer.parseInt(item[7]);
                this.itemLevels[i][12] = (byte) Integer.parseInt(item[8]);
                this.itemLevels[i][13] = (byte) Integer.parseInt(item[9]);
                this.itemLevels[i][14] = (byte) Integer.parseInt(item[10]);
                this.itemLevels[i][15] = (byte) Integer.parseInt(item[11]);
                this.itemLevels[i][16] = (byte) Integer.parseInt(item[12]);
                this.itemLevels[i][17] = (byte) Integer.parseInt(item[13]);
                ++i;
            }
        }
        rawItems[0] = "";
        this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 29, rawItems);
        // Field 29 is two '%' sections of '/' lists, skill ids and their levels, paired by
        // position. Each id indexes skillLevels directly, so the rows must be allocated and the id
        // must be within them.
        if (!rawItems[0].equals("")) {
            String[] sections = GameCanvas.splitString(rawItems[0], '%');
            String[] ids = GameCanvas.splitString(sections[0], '/');
            String[] lvls = GameCanvas.splitString(sections[1], '/');
            i = 0;
            while (i < ids.length) {
                byte skillId = (byte) Integer.parseInt(ids[i]);
                this.skillLevels[skillId][0] = MoveController.isTerrainCode(skillId);
                this.skillLevels[skillId][1] = (byte) Integer.parseInt(lvls[i]);
                this.skillLevels[skillId][3] = (byte) this.game.canvas.readPackedValue(this.game.canvas.skillSlots, skillId, 1, null);
                this.skillLevels[skillId][5] = (byte) this.game.canvas.readPackedValue(this.game.canvas.skillSlots, skillId, 8, null);
                byte type = (byte) this.game.canvas.readPackedValue(this.game.canvas.skillSlots, skillId, 4, null);
                this.skillLevels[skillId][2] = type;
                this.skillLevels[skillId][4] = type;
                ++i;
            }
        }
        // The first pass puts field 2 into maximum HP, and the next four put fields 3 to 6 into
        // attrs[6] to attrs[9].
        i = 0;
        while (i < 5) {
            if (i == 0) {
                this.hpValues[1] = this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, i + 2, null);
            } else {
                this.attrs[i + 5] = (short) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, i + 2, null);
            }
            ++i;
        }
        this.attrs[24] = (short) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 7, null);
        this.attrs[10] = (short) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 8, null);
        this.attrs[12] = (short) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 10, null);
        // Player: each row of tileRows takes an equipment id from attrs[15] onward, with column 2
        // set to 1, columns 3 and 10 from statSlots fields 1 and 14, and the rest zeroed.
        // statSlots records are indexed by id minus one.
        if (this.flags[13] == 1) {
            i = 0;
            while (i < this.game.player.tileRows.length) {
                this.game.player.tileRows[i][0] = this.game.player.attrs[i + 15];
                this.game.player.tileRows[i][1] = 0;
                this.game.player.tileRows[i][2] = 1;
                this.game.player.tileRows[i][3] = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.game.player.attrs[i + 15] - 1, 1, null);
                this.game.player.tileRows[i][4] = 0;
                this.game.player.tileRows[i][5] = 0;
                this.game.player.tileRows[i][6] = 0;
                this.game.player.tileRows[i][7] = 0;
                this.game.player.tileRows[i][8] = 0;
                this.game.player.tileRows[i][9] = 0;
                this.game.player.tileRows[i][10] = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.game.player.attrs[i + 15] - 1, 14, null);
                ++i;
            }
            // Equipment bonuses
            i = 0;
            while (i < 8) {
                int equipIndex = i + 15;
                // Empty slots hold 0 and add nothing here. Each filled slot adds its field 7 to
                // defense and field 6 to the attack base.
                if (this.attrs[equipIndex] != 0) {
                    short attrMask = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[equipIndex] - 1, 2, null);
                    short defenseStat = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[equipIndex] - 1, 7, null);
                    this.attrs[12] = (short) (defenseStat + this.attrs[12]);
                    short attackStat = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[equipIndex] - 1, 6, null);
                    this.attrs[23] = (short) (attackStat + this.attrs[23]);
                    // Bits 0 to 4 of field 2 choose which of attrs[5] to attrs[9] receive a bonus.
                    // Values are packed from field 3 onward with one field per set bit. Mask 0b101
                    // sends field 3 to attrs[5] and to maximum HP, and field 4 to attrs[7].
                    if (attrMask > 0) {
                        int bit = 0;
                        int bitIdx = 0;
                        while (bitIdx < 5) {
                            if ((attrMask >> bitIdx & 1) == 1) {
                                short val = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[equipIndex] - 1, bit + 3, null);
                                this.attrs[bitIdx + 5] += val;
                                if (bitIdx == 0) {
                                    this.hpValues[1] = val + this.hpValues[1];
                                }
                                bit = (byte) (bit + 1);
                            }
                            ++bitIdx;
                        }
                    }
                    // Field 8, read as unsigned, is an eight-bit mask for bonuses[0] to [7].
                    // Values are packed from field 9 onward in the same way.
                    int statMask = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[equipIndex] - 1, 8, null);
                    if (statMask < 0) {
                        statMask = (short) (statMask + 256);
                    }
                    if (statMask > 0) {
                        int bit2 = 0;
                        int bitIdx2 = 0;
                        while (bitIdx2 < 8) {
                            if ((statMask >> bitIdx2 & 1) == 1) {
                                short val2 = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[equipIndex] - 1, bit2 + 9, null);
                                this.bonuses[bitIdx2] = (short) (val2 + this.bonuses[bitIdx2]);
                                bit2 = (byte) (bit2 + 1);
                            }
                            ++bitIdx2;
                        }
                    }
                }
                ++i;
            }
            // Equipment set bonuses
            byte setId1 = 0;
            byte setId2 = 0;
            byte setId3 = 0;
            byte setId4 = 0;
            i = 0;
            while (i < 8) {
                int equipIndex = i + 15;
                byte setType = (byte) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[equipIndex] - 1, 17, null);
                byte neededEquipped = (byte) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[equipIndex] - 1, 16, null);
                // Field 17 names the set and field 16 the number of pieces it needs. Up to four
                // distinct set ids are remembered, so each remembered set is evaluated once, at
                // the first slot that shows it.
                if (setType > 0 && setId4 != setType && setId3 != setType && setId2 != setType && setId1 != setType) {
                    if (setId4 == 0) {
                        setId4 = setType;
                    } else if (setId3 == 0) {
                        setId3 = setType;
                    } else if (setId2 == 0) {
                        setId2 = setType;
                    } else if (setId1 == 0) {
                        setId1 = setType;
                    }
                    int equipped = 0;
                    int i2 = 0;
                    while (i2 < 8) {
                        int sameId = this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[i2 + 15] - 1, 17, null);
                        if (sameId == setType) {
                            equipped = (byte) (equipped + 1);
                        }
                        ++i2;
                    }
                    // With enough pieces worn, every piece of that set adds the bonuses chosen by
                    // its field-18 mask from fields 19 onward. For example, three pieces of a set
                    // needing three each add their own set values.
                    if (equipped >= neededEquipped) {
                        i2 = 0;
                        while (i2 < 8) {
                            int sameId2 = this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[i2 + 15] - 1, 17, null);
                            if (sameId2 == setType) {
                                int bitMask = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[i2 + 15] - 1, 18, null);
                                if (bitMask < 0) {
                                    bitMask = (short) (bitMask + 256);
                                }
                                if (bitMask > 0) {
                                    int destIndex = 0;
                                    int bitPos = 0;
                                    while (bitPos < 8) {
                                        if ((bitMask >> bitPos & 1) == 1) {
                                            short bonus = (short) this.game.canvas.readPackedValue(this.game.canvas.statSlots, this.attrs[i2 + 15] - 1, destIndex + 19, null);
                                            this.bonuses[bitPos] = (short) (bonus + this.bonuses[bitPos]);
                                            destIndex = (byte) (destIndex + 1);
                                        }
                                        ++bitPos;
                                    }
                                }
                            }
                            ++i2;
                        }
                    }
                }
                ++i;
            }
        } else {
            // Non-players take their maximum attack directly from field 9; the player's is
            // computed per hit from attrs[23].
            this.attrs[11] = (short) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 9, null);
        }
        this.attrs[14] = (short) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 26, null);
        this.rank = (byte) this.game.canvas.readPackedValue(this.game.canvas.characterTable, instanceId, 27, null);
        // Starts at full HP and with attrs[4] equal to attrs[6], after all equipment additions.
        this.hpValues[0] = this.hpValues[1];
        this.attrs[4] = this.attrs[6];
    }

    /**
     * Places the actor on a grid cell and converts it to a pixel position. It stores the script
     * id, and when frames are given it also stores the category bits and the target id. The actor
     * stays hidden until setAction chooses an animation.
     */
    final void init(int gridX, int gridY, short[][] frames, int stateBits, int scriptId, int targetInstanceId) {
        this.flags[0] = this.flags[2] = (byte) gridX;
        this.flags[1] = this.flags[3] = (byte) gridY;
        // Player-ness follows the allocated shape; -1 in flags[27] and [28] means no follow cell
        // for walking.
        if (this.flags.length > 14) {
            this.flags[27] = -1;
            this.flags[28] = -1;
            this.isPlayer = true;
        } else {
            this.isPlayer = false;
        }
        this.inBounds = false;
        this.game.gridToPixel(this.flags[2], this.flags[3], this.attrs);
        this.flags[8] = (byte) scriptId;
        this.flags[7] = -1;
        this.lastTarget = -1;
        if (frames != null) {
            this.typeFlags = stateBits;
            this.frames = frames;
            this.lastTarget = targetInstanceId;
            // Loads the body box from the first frame of animation 0.
            this.loadFrameData(0, 0, 2);
            short[] bbox = new short[4];
            short[] frame = this.frames[0];
            // Only the differences of the returned bounds are kept, so the grid coordinates passed
            // as the origin do not affect the size.
            this.game.canvas.frameBounds(gridX, gridY, frame[0], bbox);
            this.bodyWidth = (short) (bbox[2] - bbox[0]);
            this.bodyHeight = (short) (bbox[3] - bbox[1]);
        }
        // 0 keeps the reset countdown in update switched off.
        this.attrs[2] = 0;
        this.actionDone = false;
        this.inCombat = false;
        this.evading = false;
    }

    // Per-tick hook for subclasses
    void afterUpdate(int tick, boolean frameAdvanced, int direction) {}

    /**
     * The sprite group is the first in spriteGroups[1] whose category is 52, or index 0 if none
     * matches. The frame advances once per call and is drawn above the body. Past the last frame
     * all three effect fields reset to 0.
     */
    final void drawEffect(Graphics g) {
        if (this.effectCount > 0) {
            int j;
            int i = 0;
            for (j = 0; j < this.game.spriteGroups[1].length; j++) {
                int id = this.game.spriteGroups[1][j];
                if ((this.game.canvas.spriteInfo[id] >> 4 & 63) == 52) {
                    i = j;
                    break;
                }
            }
            this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[1][i]][this.effectCount - 1], this.attrs[0] + this.game.viewport[6], this.attrs[1] + this.game.viewport[7] - this.bodyHeight, this.effectCounter, -1, null);
            ++this.effectCounter;
            if (this.effectCounter > this.game.canvas.animations[this.game.spriteGroups[1][i]][this.effectCount - 1].length - 1) {
                this.effectCounter = 0;
                this.effectCount = 0;
                this.effectFrame = 0;
            }
        }
    }

    /**
     * The partner is drawn only while the player is dirty and input is not locked, and hidden
     * actors are skipped. The frame index is clamped because update can run flags[6] past the
     * animation's end when icon is longer.
     */
    final void draw(Graphics g, short[] clip) {
        if (this == this.game.partner && (!this.game.player.isDirty || this.game.player.inputLocked)) {
            return;
        }
        if (this.flags[7] < 0) {
            return;
        }
        int x = this.attrs[0] + this.game.viewport[6];
        int y = this.attrs[1] + this.game.viewport[7];
        this.game.canvas.drawSprite(g, this.frames[this.flags[7]], x, y, Math.min(this.flags[6], this.frames[this.flags[7]].length - 1), -1, clip);
        if (this.flags.length > 14) {
            int i;
            int j;
            // Category-2 actors show an HP bar while hpBarTimer runs, filled in proportion to
            // current over maximum HP. A 21-pixel body at 50 of 100 HP fills 10 pixels.
            if ((this.typeFlags >> 4 & 63) == 2 && this.hpBarTimer > 0) {
                g.setColor(0);
                g.drawRect(x - this.bodyWidth / 2, y - this.bodyHeight, this.bodyWidth, 4);
                g.setColor(0xff0000);
                g.fillRect(x - this.bodyWidth / 2 + 1, y - this.bodyHeight + 1, (this.bodyWidth - 1) * this.hpValues[0] / this.hpValues[1], 3);
            }
            // Overlay counters count down, so length minus counter plays the animation forward
            // from frame 0.
            if (this.flags[47] > 0) {
                this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[0][1]][1], x, y, this.game.canvas.animations[this.game.spriteGroups[0][1]][1].length - this.flags[47], -1, clip);
            }
            // Status sprites come from the first spriteGroups[1] entry with the matching category,
            // or index 0. 54 is drawn over the head for bonuses[9], 60 at the feet for [11], and
            // 61 for [13], raised 50 pixels during actions 11 and 12.
            if (this.bonuses != null && this.bonuses[9] > 0) {
                j = 0;
                for (i = 0; i < this.game.spriteGroups[1].length; i++) {
                    int id = this.game.spriteGroups[1][i];
                    if ((this.game.canvas.spriteInfo[id] >> 4 & 63) == 54) {
                        j = i;
                        break;
                    }
                }
                this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[1][j]][0], x, y - this.bodyHeight, this.game.frameCounter[0], -1, clip);
            }
            if (this.bonuses != null && this.bonuses[11] > 0) {
                j = 0;
                for (i = 0; i < this.game.spriteGroups[1].length; i++) {
                    int id = this.game.spriteGroups[1][i];
                    if ((this.game.canvas.spriteInfo[id] >> 4 & 63) == 60) {
                        j = i;
                        break;
                    }
                }
                this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[1][j]][0], x, y, this.game.frameCounter[0], -1, clip);
            }
            if (this.bonuses != null && this.bonuses[13] > 0) {
                j = 0;
                for (i = 0; i < this.game.spriteGroups[1].length; i++) {
                    int id = this.game.spriteGroups[1][i];
                    if ((this.game.canvas.spriteInfo[id] >> 4 & 63) == 61) {
                        j = i;
                        break;
                    }
                }
                if (this.flags[10] == 11 || this.flags[10] == 12) {
                    this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[1][j]][0], x, y - 50, this.game.frameCounter[0], -1, clip);
                } else {
                    this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[1][j]][0], x, y, this.game.frameCounter[0], -1, clip);
                }
            }
            if (this.flags[48] > 0) {
                this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[0][1]][2], x, y, this.game.canvas.animations[this.game.spriteGroups[0][1]][2].length - this.flags[48], -1, clip);
            }
        }
    }

    /**
     * Reads the layout save writes. allocate runs first for the saved shape, then hpValues, attrs,
     * icon and hitBoxes are replaced by arrays from the stream, while flags and hitOffsets are
     * read into the allocated arrays and keep their allocated sizes.
     */
    final void load(DataInputStream in) throws IOException {
        this.isPlayer = in.readBoolean();
        this.allocate(this.isPlayer);
        this.hpValues = this.hp = this.hpPair = this.hpTotals = this.vitals = (int[]) this.game.canvas.readArray(in, 0, 1);
        this.attrs = this.data = this.status = this.statValues = this.stats = this.values = this.attributes = this.pos = (short[]) this.game.canvas.readArray(in, 0, 2);
        this.icon = (short[]) this.game.canvas.readArray(in, 0, 2);
        in.read(this.flags);
        this.hitBoxes = (short[]) this.game.canvas.readArray(in, 0, 2);
        in.read(this.hitOffsets);
        this.bodyHeight = in.readShort();
        this.bodyWidth = in.readShort();
        this.lastTarget = in.readInt();
        this.typeFlags = in.readInt();
        if (this.flags.length > 14) {
            this.frameIndex = in.readShort();
            this.bonuses = this.rates = this.equipBonus = this.bonusA = this.conditions = (short[]) this.game.canvas.readArray(in, 0, 2);
            int n = in.readInt();
            // Each skill row is six bytes, matching the rows allocate creates and save writes.
            this.skillLevels = this.slots = this.equipFlags = this.bonusTable = new byte[n][6];
            for (int i = 0; i < n; i++) {
                in.read(this.skillLevels[i]);
            }
            n = in.readByte();
            // A count of 0 leaves itemLevels as it was before the call.
            if (n != 0) {
                this.itemLevels = this.skills = new byte[n][];
                for (int i = 0; i < n; i++) {
                    int len = in.readByte();
                    this.itemLevels[i] = new byte[len];
                    in.read(this.itemLevels[i]);
                }
            }
            this.rank = in.readByte();
            this.stunTimer = in.readShort();
            this.stunCount = in.readShort();
            this.invincibleTimer = in.readShort();
            this.buffAttack = in.readBoolean();
            this.buffDefense = in.readBoolean();
            this.buffSpeed = in.readBoolean();
            this.buffHeal = in.readBoolean();
        }
    }

    /**
     * The large-shape tail is written only when flags is longer than 14, the same test load
     * applies after allocating. Path, effects, damage numbers and the other timers are not
     * written.
     */
    final void save(DataOutputStream out) throws IOException {
        out.writeBoolean(this.isPlayer);
        this.game.canvas.writeArray(out, this.hpValues, 1);
        this.game.canvas.writeArray(out, this.attrs, 2);
        this.game.canvas.writeArray(out, this.icon, 2);
        out.write(this.flags);
        this.game.canvas.writeArray(out, this.hitBoxes, 2);
        out.write(this.hitOffsets);
        out.writeShort(this.bodyHeight);
        out.writeShort(this.bodyWidth);
        out.writeInt(this.lastTarget);
        out.writeInt(this.typeFlags);
        if (this.flags.length > 14) {
            out.writeShort(this.frameIndex);
            this.game.canvas.writeArray(out, this.bonuses, 2);
            out.writeInt(this.skillLevels.length);
            for (int i = 0; i < this.skillLevels.length; i++) {
                out.write(this.skillLevels[i]);
            }
            if (this.itemLevels == null) {
                out.writeByte(0);
            } else {
                out.writeByte(this.itemLevels.length);
                for (int i = 0; i < this.itemLevels.length; i++) {
                    out.writeByte(this.itemLevels[i].length);
                    out.write(this.itemLevels[i]);
                }
            }
            out.writeByte(this.rank);
            out.writeShort(this.stunTimer);
            out.writeShort(this.stunCount);
            out.writeShort(this.invincibleTimer);
            out.writeBoolean(this.buffAttack);
            out.writeBoolean(this.buffDefense);
            out.writeBoolean(this.buffSpeed);
            out.writeBoolean(this.buffHeal);
        }
    }

    /**
     * With isPlayer the actor gets 76 flags, 26 attrs, 15 bonuses, 45 skill rows and the effect and
     * damage lists; otherwise only 3 attrs and 14 flags. Combat, status and HUD code indexes past
     * these small sizes, and flags.length > 14 is how the class tells the two apart.
     */
    final void allocate(boolean isPlayer) {
        if (isPlayer) {
            this.hpValues = this.hp = this.hpPair = this.hpTotals = this.vitals = new int[3];
            this.skillLevels = this.slots = this.equipFlags = this.bonusTable = new byte[45][6];
            this.attrs = this.data = this.status = this.statValues = this.stats = this.values = this.attributes = this.pos = new short[26];
            this.flags = this.state = this.vars = this.coords = this.position = new byte[76];
            this.effects = this.skillQueue = this.effectList = new Vector<byte[]>();
            this.damageNumbers = new Vector();
            this.bonuses = this.rates = this.equipBonus = this.bonusA = this.conditions = new short[15];
        } else {
            this.attrs = this.data = this.status = this.statValues = this.stats = this.values = this.attributes = this.pos = new short[3];
            this.flags = this.state = this.vars = this.coords = this.position = new byte[14];
        }
        // New actors start hidden until setAction chooses an animation.
        this.flags[7] = -1;
    }

    /**
     * chooseDirection under the name ScriptRunner uses.
     */
    final void directionTo(byte[] result, int targetX, int targetY) {
        this.chooseDirection(result, targetX, targetY);
    }

    /**
     * collidesWith under the name GameContext uses.
     */
    final boolean intersects(short[] rect) {
        return this.collidesWith(rect);
    }

    /**
     * Scales the offset to the target by 10 before locating it, so a target a few pixels away
     * still resolves to a different cell. Own (100,100) and target (103,100) probe (130,100). The
     * larger cell difference picks the primary direction, and ties go to the horizontal axis.
     * Codes: 0 for positive row difference, 2 otherwise, 1 for positive column difference, 3
     * otherwise.
     */
    final void chooseDirection(byte[] result, int targetX, int targetY) {
        int dx = (targetX - this.attrs[0]) * 10 + this.attrs[0];
        int dy = (targetY - this.attrs[1]) * 10 + this.attrs[1];
        short[] targetGrid = this.game.locate(dx, dy, true);
        int gridDiffX = targetGrid[0] - this.flags[0];
        int gridDiffY = targetGrid[1] - this.flags[1];

        // Determine primary axis of movement
        if (Math.abs(gridDiffY) > Math.abs(gridDiffX)) {
            // Vertical movement is primary
            if (gridDiffY > 0) {
                result[0] = 0;
                result[4] = 0;
                result[3] = 2;
            } else {
                result[0] = 2;
                result[4] = 2;
                result[3] = 0;
            }

            // Horizontal movement is secondary
            if (gridDiffX > 0) {
                result[1] = 1;
                result[2] = 3;

                // Only flags[23] == 3 changes the facing: moving toward row code 2 with the target
                // to the right faces 1, and moving toward code 0 with the target to the left or in
                // the same column faces 3. Other values keep the primary direction.
                if (this.flags[23] != 2 && this.flags[23] == 3 && result[0] == 2) {
                    result[4] = 1;
                }
            } else {
                result[1] = 3;
                result[2] = 1;

                if (this.flags[23] == 2) {
                    if (result[0] == 0) {
                        // result[4] keeps the primary direction
                    }
                } else if (this.flags[23] == 3 && result[0] == 0) {
                    result[4] = 3;
                }
            }
        } else {
            // Horizontal movement is primary
            if (gridDiffX > 0) {
                result[0] = 1;
                result[4] = 1;
                result[3] = 3;
            } else {
                result[0] = 3;
                result[4] = 3;
                result[3] = 1;
            }

            // Vertical movement is secondary
            if (gridDiffY > 0) {
                result[1] = 0;
                result[2] = 2;
            } else {
                result[1] = 2;
                result[2] = 0;
            }
        }
    }

    /**
     * Runs one tick. It returns true on three exits: a walker blocked by a frameless actor, a
     * walker that started a blocker's script, or isBlocked in action 11. Otherwise it returns
     * false, including the early exit for a script-driven walker without a target. The early exits
     * skip afterUpdate and the attrs[2] countdown.
     */
    final boolean update(int globalTick, int direction) {
        boolean frameAdvanced;
        boolean animComplete = false;
        int state = this.typeFlags >> 4 & 63;

        // Advance the animation frame with speed scaling
        if (this.flags[7] >= 0 && this.frames != null) {
            this.animTick++;
            this.animTick %= 126;
            // Default frame delay from the low bits of typeFlags; every category except 50
            // replaces it below.
            int speedMod = this.typeFlags & 15;

            if (state != 50) {
                if (this.flags[43] > 0) {
                    --this.flags[43];
                    // Fires on the first tick after a critical hit, when the countdown has dropped
                    // one frame below the overlay length.
                    if (this.flags[45] == 4 && this.flags[43] == this.game.canvas.animations[this.game.spriteGroups[0][1]][0].length - 1) {
                        this.game.camera.shakeDuration = 3;
                        this.game.camera.shakeFlags = 0;
                        this.game.critEffect = false;
                    }
                }
                if (this.flags[47] > 0) {
                    --this.flags[47];
                }
                if (this.flags[48] > 0) {
                    --this.flags[48];
                }
                // When a category-3 actor's hpBarTimer ends, the player's boss HP bar (bossBarShown) ends too.
                if (this.hpBarTimer > 0) {
                    --this.hpBarTimer;
                    if (this.hpBarTimer == 0 && state == 3) {
                        this.game.player.bossBarShown = false;
                    }
                }
                // Damage over time every 60 ticks
                if (this.game.frameCounter[0] % 60 == 0 && this.bonuses[13] > 0) {
                    this.hpValues[0] -= this.hpValues[1] * 2 / 100;
                    if (this.hpValues[0] <= 0) {
                        this.hpValues[0] = 1;
                    }
                    if ((this.typeFlags >> 4 & 63) == 3) {
                        this.game.player.bossStats[1] = this.hpValues[0];
                    }
                }
                // Everything below in this block runs every second global frame, so timers count
                // in two-frame pulses.
                if (this.game.frameCounter[0] % 2 == 0) {
                    for (int s = 0; s < 7; ++s) {
                        if (this.bonuses[s + 8] <= 0) continue;
                        if (s == 0) {
                            // bonuses[8] halves the frame delay and adds 2 to the step, and
                            // bonuses[10] halves the step. Both are re-applied on each pulse from
                            // the base values. When either timer runs out, both the delay and the
                            // step return to their bases.
                            this.flags[75] = (byte) (this.flags[31] / 2);
                            this.flags[22] = (byte) (this.flags[32] + 2);
                        } else if (s == 2) {
                            this.flags[22] = (byte) (this.flags[32] / 2);
                        }
                        --this.bonuses[s + 8];
                        if (this.bonuses[s + 8] > 0 || s != 0 && s != 2) continue;
                        this.flags[75] = this.flags[31];
                        this.flags[22] = this.flags[32];
                    }
                    if (this.invincibleTimer > 0 && --this.invincibleTimer <= 0) {
                        this.invincibleTimer = 0;
                    }
                    if (this.poisonTimer > 0 && --this.poisonTimer <= 0) {
                        this.poisonTimer = 0;
                    }
                    if (this.burnTimer > 0 && --this.burnTimer <= 0) {
                        this.burnTimer = 0;
                    }
                    if (this.freezeTimer > 0 && --this.freezeTimer <= 0) {
                        this.freezeTimer = 0;
                    }
                    // Stun expiry turns the actor to the player and enters action 5, the same
                    // switch a stun chain triggers in attackTargets.
                    if (this.stunTimer > 0 && --this.stunTimer <= 0) {
                        this.stunTimer = 0;
                        this.stunCount = 0;
                        byte[] dir = new byte[5];
                        this.chooseDirection(dir, this.game.player.attrs[0], this.game.player.attrs[1]);
                        this.setAction(dir[4], dir[4], 5);
                    }
                    if (this.buffAttack) {
                        if (this.buffAttackTimer > 0 && --this.buffAttackTimer <= 0) {
                            // Upkeep: when the timer runs out, the skill's cost from skillSlots
                            // field 3 comes out of attrs[4] and the timer restarts at 50. If the
                            // pool is short the buff ends. With 30 in the pool and cost 10, 20
                            // remains.
                            if (this.attrs[4] >= this.game.canvas.readPackedValue(this.game.canvas.skillSlots, 3, 3, null)) {
                                this.buffAttackTimer = 50;
                                this.attrs[4] = (short) (this.attrs[4] - this.game.canvas.readPackedValue(this.game.canvas.skillSlots, 3, 3, null));
                            } else {
                                this.buffAttackTimer = 0;
                                this.buffAttack = false;
                            }
                        }
                        for (int j = 0; j < this.game.enemies.size(); ++j) {
                            Actor actor = (Actor) this.game.enemies.elementAt(j);
                            // Grid distance is the sum of row and column gaps. On the one pulse
                            // per cycle when the timer reads 45, each live enemy closer than 12
                            // cells gets a queued effect, unless this actor is in action 11 or 12.
                            int d = Math.abs(Math.abs(this.flags[0] - actor.flags[0]) + Math.abs(this.flags[1] - actor.flags[1]));
                            if (this.flags[10] != 11 && this.flags[10] != 12 && d < 12 && !actor.isIdle(true) && this.buffAttackTimer == 45) {
                                this.moveController.addQueuedUnit(actor.attrs[0], actor.attrs[1], 0, 17, 17, this);
                            }
                        }
                    }
                    if (this.buffDefense) {
                        if (this.buffDefenseTimer > 0 && --this.buffDefenseTimer <= 0) {
                            if (this.attrs[4] >= this.game.canvas.readPackedValue(this.game.canvas.skillSlots, 7, 3, null)) {
                                this.buffDefenseTimer = 50;
                                this.attrs[4] = (short) (this.attrs[4] - this.game.canvas.readPackedValue(this.game.canvas.skillSlots, 7, 3, null));
                            } else {
                                this.buffDefenseTimer = 0;
                                this.buffDefense = false;
                            }
                        }
                        for (int j = 0; j < this.game.enemies.size(); ++j) {
                            Actor actor = (Actor) this.game.enemies.elementAt(j);
                            int d = Math.abs(Math.abs(this.flags[0] - actor.flags[0]) + Math.abs(this.flags[1] - actor.flags[1]));
                            if (this.flags[10] != 11 && this.flags[10] != 12 && d < 12 && !actor.isIdle(true) && this.buffDefenseTimer == 45) {
                                this.moveController.addQueuedUnit(actor.attrs[0], actor.attrs[1], 0, 19, 19, this);
                            }
                        }
                    }
                    if (this.buffSpeed) {
                        if (this.buffSpeedTimer > 0 && --this.buffSpeedTimer <= 0) {
                            if (this.attrs[4] >= this.game.canvas.readPackedValue(this.game.canvas.skillSlots, 11, 3, null)) {
                                this.buffSpeedTimer = 50;
                                this.attrs[4] = (short) (this.attrs[4] - this.game.canvas.readPackedValue(this.game.canvas.skillSlots, 11, 3, null));
                            } else {
                                this.buffSpeedTimer = 0;
                                this.buffSpeed = false;
                            }
                        }
                        for (int j = 0; j < this.game.enemies.size(); ++j) {
                            Actor actor = (Actor) this.game.enemies.elementAt(j);
                            int d = Math.abs(Math.abs(this.flags[0] - actor.flags[0]) + Math.abs(this.flags[1] - actor.flags[1]));
                            if (this.flags[10] != 11 && this.flags[10] != 12 && d < 12 && !actor.isIdle(true) && this.buffSpeedTimer == 45) {
                                this.moveController.addQueuedUnit(actor.attrs[0], actor.attrs[1], 0, 31, 31, this);
                            }
                        }
                    }
                    // buffHeal pays upkeep the same way but queues no enemy effect.
                    if (this.buffHeal && this.buffHealTimer > 0 && --this.buffHealTimer <= 0) {
                        if (this.attrs[4] >= this.game.canvas.readPackedValue(this.game.canvas.skillSlots, 18, 3, null)) {
                            this.buffHealTimer = 50;
                            this.attrs[4] = (short) (this.attrs[4] - this.game.canvas.readPackedValue(this.game.canvas.skillSlots, 18, 3, null));
                        } else {
                            this.buffHealTimer = 0;
                            this.buffHeal = false;
                        }
                    }
                }
                // Age the floating damage numbers
                if (this.damageNumbers != null && this.damageNumbers.size() != 0) {
                    for (int n = 0; n < this.damageNumbers.size(); ++n) {
                        int[] entry = (int[]) this.damageNumbers.elementAt(n);
                        if (entry[1] > 0) {
                            --entry[1];
                        }
                    }
                    for (int n = 0; n < this.damageNumbers.size(); ++n) {
                        if (((int[]) this.damageNumbers.elementAt(n))[1] <= 0) {
                            this.damageNumbers.removeElementAt(n--);
                        }
                    }
                }
                // Ticks per frame is the frame delay times speedScale: 3 and 2 give one frame
                // every 6 ticks, and anything below 2 advances every tick.
                speedMod = this.flags[75] * this.speedScale;
            }
            if (speedMod < 2 || this.animTick % speedMod == 0) {
                this.animTick = 0;
                // When icon is longer than the animation, the count follows icon, so flags[6] may
                // pass the animation's end; the guard below and the clamp in draw handle that.
                int frameCount = this.frames[this.flags[7]].length;
                if (this.icon != null && frameCount < this.icon.length) {
                    frameCount = this.icon.length;
                }
                if (this.flags[6] + 1 < frameCount) {
                    ++this.flags[6];
                    if (this.icon != null && this.flags[6] == this.icon.length * 2 / 3) {
                        animComplete = false;
                    } else {
                        animComplete = false;
                    }
                } else if (!this.game.holdLastFrame) {
                    this.flags[6] = 0;
                    animComplete = true;
                } else {
                    this.actionDone = true;
                    animComplete = false;
                }
                // Only frames inside the animation carry a descriptor to read the speed from.
                if (this.flags[6] < this.frames[this.flags[7]].length) {
                    this.loadFrameData(this.flags[7], this.flags[6], 0);
                }
                // Bit 0 marks a frame change; movement and visibility changes set bit 1.
                this.game.dirtyFlags |= 1;
                frameAdvanced = true;
            } else {
                frameAdvanced = false;
            }
        } else {
            frameAdvanced = false;
        }
        // Handle action state logic based on current action
        switch (this.flags[10]) {
            // Idle: flags[4] counts down each tick. Script-driven actors report the end of each
            // idle loop to the script runner.
            case 0: {
                if (this.flags[4] > 0) {
                    --this.flags[4];
                }
                if (animComplete) {
                    if (state > 1) {
                        this.scriptRunner.updateUnit(this, 0, 0, state);
                    }
                    this.actionDone = true;
                }
                break;
            }
            case 1: {
                if (this.frames != null) {
                    byte[] dir = new byte[5];
                    short[] nextPos = new short[2];
                    boolean notified = false;
                    byte followStatus;
                    // With waypoints, any actor steers toward the first one and drops it once
                    // within a step on both axes. Category 1 leaves walking when the list empties:
                    // to action 12 if ranged, otherwise to idle.
                    if (this.path != null && this.path.size() > 0) {
                        short[] wp = (short[]) this.path.firstElement();
                        this.game.gridToPixel(wp[0], wp[1], nextPos);
                        if (Math.abs(this.attrs[0] - nextPos[0]) <= this.flags[22] && Math.abs(this.attrs[1] - nextPos[1]) <= this.flags[22]) {
                            this.path.removeElement(wp);
                        } else {
                            this.chooseDirection(dir, nextPos[0], nextPos[1]);
                            this.flags[9] = dir[0];
                            // Ranged walkers use the animation at attackOffset plus the facing
                            // instead of the walking set at 4.
                            if (this.rangedMode) {
                                this.flags[7] = (byte) (dir[4] + this.attackOffset);
                            } else {
                                this.flags[7] = (byte) (dir[4] + 4);
                            }
                            this.flags[11] = (byte) (this.flags[7] % 4);
                            ScriptRunner.checkStuck(this);
                        }
                        if (this.path.size() == 0) {
                            if (state == 1) {
                                if (this.rangedMode) {
                                    this.rangedMode = false;
                                    this.setAction(this.flags[9], this.flags[11], 12);
                                } else {
                                    this.setAction(this.flags[9] % 4, this.flags[11], 0);
                                }
                            }
                            this.flags[40] = 0;
                            followStatus = 1;
                        } else {
                            followStatus = 0;
                        }
                    } else if (state > 1) {
                        // Without waypoints, script-driven actors walk to the follow cell in
                        // flags[27] and [28]. Without one they idle, report status 1 and leave the
                        // tick early.
                        if (this.flags[27] == -1 || this.flags[28] == -1) {
                            this.setAction(this.flags[9] % 4, this.flags[11], 0);
                            this.scriptRunner.updateUnit(this, 1, 1, state);
                            this.game.dirtyFlags |= 2;
                            return false;
                        }
                        this.game.gridToPixel(this.flags[27], this.flags[28], nextPos);
                        // Within one step of the follow cell on both axes, the target is cleared
                        // and status bit 0 is set to report arrival.
                        if (Math.abs(this.attrs[0] - nextPos[0]) > this.flags[22] || Math.abs(this.attrs[1] - nextPos[1]) > this.flags[22]) {
                            this.chooseDirection(dir, nextPos[0], nextPos[1]);
                            this.flags[9] = dir[0];
                            this.flags[7] = (byte) (dir[4] + 4);
                            this.flags[11] = (byte) (this.flags[7] % 4);
                            ScriptRunner.checkStuck(this);
                            followStatus = 0;
                        } else if (state > 1) {
                            this.flags[27] = -1;
                            this.flags[28] = -1;
                            this.flags[40] = 0;
                            followStatus = 1;
                        } else {
                            followStatus = 0;
                        }
                    } else {
                        followStatus = 0;
                    }
                    // Moves one step of flags[22] pixels in the facing direction, provided
                    // game.actorAt finds nobody there.
                    short[] end = this.game.stepPosition(this.attrs[0], this.attrs[1], this.flags[22], this.flags[9]);
                    short nextX = end[0];
                    short nextY = end[1];
                    Actor actor = this.game.actorAt(nextX, nextY, this, null, 3);
                    // Blocked by a framed actor: category 1 starts that actor's script when it
                    // answers tryEffect(4), and script-driven actors report status bit 1. Blocked
                    // by a frameless actor: category 1 returns at once, while others walk through
                    // it.
                    if (actor != null && actor != this) {
                        if (state == 1) {
                            if (actor.frames == null) {
                                return true;
                            }
                            if (actor.tryEffect(4)) {
                                ScriptRunner script = new ScriptRunner(actor.flags[8], 4, this.game.scriptStart(-1, actor.flags[8], 0, false), actor);
                                this.game.runningScripts.addElement(script);
                                this.game.canvas.saveSlot = 4;
                                this.game.setState(0, 18, true);
                                return true;
                            }
                            notified = false;
                        } else if (actor.frames != null) {
                            followStatus |= 2;
                            notified = true;
                            this.scriptRunner.updateUnit(this, 1, followStatus, state);
                        } else {
                            notified = false;
                        }
                        if (actor.frames == null) {
                            actor = null;
                        }
                    } else if (actor != null) {
                        // Here actorAt returned this actor itself. Script-driven actors report the
                        // block. Category 1 instead takes a half step in the player's lastAction
                        // direction, if one is set, and clears it.
                        if (state > 1) {
                            followStatus |= 2;
                            notified = true;
                            this.scriptRunner.updateUnit(this, 1, followStatus, state);
                        } else if (this.game.player.lastAction >= 0) {
                            this.moveTowards(this.flags[22] / 2, this.game.player.lastAction);
                            this.game.player.lastAction = -1;
                        }
                    }
                    // Only an unblocked step moves the actor and updates its grid cell.
                    if (actor == null) {
                        this.attrs[0] = nextX;
                        this.attrs[1] = nextY;
                        short[] zone = this.game.locate(this.attrs[0], this.attrs[1], true);
                        this.flags[0] = (byte) zone[0];
                        this.flags[1] = (byte) zone[1];
                        this.game.dirtyFlags |= 2;
                    }
                    if (state > 1) {
                        if (this.inCombat && this.game.dialogOpen) {
                            this.game.camera.follow(this);
                        }
                        // Reports on even frames unless a block was already reported this tick.
                        if (this.flags[6] % 2 == 0 && !notified) {
                            this.scriptRunner.updateUnit(this, 1, followStatus, state);
                        }
                    }
                }
                break;
            }
            // Trade animation: at its end the player drops a random item, the trade partner is
            // hidden, and this actor idles.
            case 2: {
                frameAdvanced = false;
                if (animComplete) {
                    this.game.player.dropRandomItem();
                    this.game.player.tradePartner.flags[7] = -1;
                    this.setAction(this.flags[9], this.flags[11], 0);
                }
                break;
            }
            case 3: {
                frameAdvanced = false;
                // Hits are checked from frame 1 onward, when the frame carries hit boxes. Each box
                // is moved to world space and resolved mainly on the tick the frame advanced, when
                // animTick restarted at 0.
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 3);
                        }
                    }
                }
                if (animComplete) {
                    // Script-driven actors report the end. The player side chains instead: at
                    // combo step 3 with a buff on and no new press, attack, defense or speed enter
                    // actions 13, 17 or 21 and mark the player busy. Any other nonzero step
                    // repeats action 3, and otherwise the player idles and is no longer busy.
                    if (state > 1) {
                        this.scriptRunner.updateUnit(this, 3, 0, state);
                    } else if (this.buffAttack && this.flags[12] == 3 && !this.game.player.wasPressed) {
                        this.setAction(this.flags[9], this.flags[11], 13);
                        this.game.player.isBusy = true;
                    } else if (this.buffDefense && this.flags[12] == 3 && !this.game.player.wasPressed) {
                        this.setAction(this.flags[9], this.flags[11], 17);
                        this.game.player.isBusy = true;
                    } else if (this.buffSpeed && this.flags[12] == 3 && !this.game.player.wasPressed) {
                        this.setAction(this.flags[9], this.flags[11], 21);
                        this.game.player.isBusy = true;
                    } else if (this.flags[12] != 0 && !this.game.player.wasPressed) {
                        this.setAction(this.flags[9], this.flags[11], 3);
                    } else {
                        this.setAction(this.flags[9], this.flags[11], 0);
                        this.game.player.isBusy = false;
                    }
                    this.actionDone = true;
                }
                break;
            }
            case 4: {
                if (animComplete && state > 1) {
                    this.scriptRunner.updateUnit(this, 4, 0, state);
                }
                break;
            }
            // Death: the player's frame is held at 4, status and the bar are cleared, and onDeath
            // runs the script and hides the actor. While the HUD is hidden, non-players also pass
            // their attrs[14] to addExp, count a kill and fire triggers 0 and 1.
            case 5: {
                frameAdvanced = false;
                if (animComplete) {
                    if (this.flags[13] == 1) {
                        this.flags[6] = 4;
                    }
                    Actor.stopped = false;
                    this.bonuses[9] = 0;
                    this.bonuses[11] = 0;
                    this.bonuses[13] = 0;
                    this.hpBarTimer = 0;
                    if (state == 3) {
                        this.game.player.bossBarShown = false;
                    }
                    this.onDeath();
                    if (this.flags[13] != 1 && !this.game.showHud) {
                        this.moveController.planEvents(this);
                        short exp = this.attrs[14];
                        this.game.player.addExp(exp, false);
                        this.game.killsNormal++;
                        this.game.trigger(0);
                        this.game.trigger(1);
                    }
                    this.actionDone = true;
                }
                break;
            }
            // Cast: on frame 2 the skill in flags[44] queues its effect, taken from column 3 of
            // its row. At the end the actor waits in action 9 if flags[42] is set, otherwise it
            // idles.
            case 6: {
                if (this.flags[6] == 2) {
                    int ns = this.flags[75] * this.speedScale;
                    if (ns < 2 || this.animTick % ns == 0) {
                        this.moveController.addQueuedUnit(this.attrs[0], this.attrs[1], this.flags[9], this.skillLevels[this.flags[44]][3], this.flags[44], this);
                    }
                }
                if (animComplete) {
                    if (this.flags[42] > 0) {
                        this.setAction(this.flags[9], this.flags[11], 9);
                        frameAdvanced = false;
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 7: {
                if (this.flags[4] > 0) {
                    --this.flags[4];
                }
                if (animComplete && state > 1) {
                    this.scriptRunner.updateUnit(this, 7, 0, state);
                }
                break;
            }
            // Hurt: the knockback from the hit is applied on the frame-advance tick from frame 1
            // onward.
            case 8: {
                frameAdvanced = false;
                if (this.flags[6] != 0) {
                    int ns = this.flags[75] * this.speedScale;
                    if ((ns < 2 || this.animTick % ns == 0) && this.pendingSkill > 0) {
                        switch (this.pendingSkill) {
                            case 1: {
                                this.moveTowards(6, this.pendingTarget);
                                this.pendingSkill = 0;
                                break;
                            }
                            case 2: {
                                this.moveTowards(4, this.pendingTarget);
                                this.pendingSkill = 0;
                                break;
                            }
                            case 3: {
                                this.moveTowards(8, this.pendingTarget);
                                break;
                            }
                            case 4: {
                                this.moveTowards(5, this.pendingTarget);
                                this.pendingSkill = 0;
                                break;
                            }
                            case 5: {
                                this.moveTowards(8, this.pendingTarget);
                                this.pendingSkill = 0;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // At the end, 0 HP enters death action 5 and sets stopped. Otherwise, without
                // bonuses[9], the actor resumes walking if it has waypoints or idles and reports
                // to its script. With bonuses[9] it idles without reporting.
                if (animComplete) {
                    this.pendingSkill = 0;
                    if (this.hpValues[0] <= 0) {
                        this.hpValues[0] = 0;
                        this.flags[46] = 7;
                        Actor.stopped = true;
                        this.setAction(this.flags[9], this.flags[11], 5);
                    } else if (this.bonuses[9] <= 0) {
                        if (this.path != null && this.path.size() > 0) {
                            this.setAction(this.flags[9], this.flags[11], 1);
                        } else {
                            this.setAction(this.flags[9], this.flags[11], 0);
                        }
                        if (state > 1) {
                            this.scriptRunner.updateUnit(this, 8, 0, state);
                        }
                    } else {
                        this.setAction(this.flags[9], this.flags[11], 0);
                    }
                    this.actionDone = true;
                }
                break;
            }
            // Waits for both the animation end and flags[42] reaching 0.
            case 9: {
                frameAdvanced = false;
                if (animComplete && this.flags[42] <= 0) {
                    this.setAction(this.flags[9], this.flags[11], 0);
                }
                break;
            }
            // Actions 11 and 12 clear the player's three buffs on every tick. Action 11 also asks
            // isBlocked, which is false in this class.
            case 11: {
                this.game.player.buffAttack = false;
                this.game.player.buffDefense = false;
                this.game.player.buffSpeed = false;
                frameAdvanced = false;
                if (this.isBlocked(state)) {
                    return true;
                }
                break;
            }
            case 12: {
                this.game.player.buffAttack = false;
                this.game.player.buffDefense = false;
                this.game.player.buffSpeed = false;
                frameAdvanced = false;
                break;
            }
            // First combo skill of the attack buff: it chains to 14, then 15, then back to plain
            // attack 3 while the buff holds, the player has not pressed again and is busy.
            case 13: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 13);
                        }
                    }
                }
                if (animComplete) {
                    if (this.buffAttack && !this.game.player.wasPressed && this.game.player.isBusy) {
                        this.setAction(this.flags[9], this.flags[11], 14);
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    this.game.player.isBusy = false;
                    break;
                }
                break;
            }
            case 14: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 14);
                        }
                    }
                }
                if (animComplete) {
                    if (this.buffAttack && !this.game.player.wasPressed && this.game.player.isBusy) {
                        this.setAction(this.flags[9], this.flags[11], 15);
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    this.game.player.isBusy = false;
                    break;
                }
                break;
            }
            case 15: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 15);
                        }
                    }
                }
                if (animComplete) {
                    if (this.buffAttack && !this.game.player.wasPressed && this.game.player.isBusy) {
                        this.setAction(this.flags[9], this.flags[11], 3);
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    this.game.player.isBusy = false;
                    break;
                }
                break;
            }
            case 16: {
                frameAdvanced = false;
                if (this.flags[6] == 1) {
                    int ns = this.flags[75] * this.speedScale;
                    if (ns < 2 || this.animTick % ns == 0) {
                        // Toggles the buff once, on frame 1, turns the other two off and restarts
                        // all three upkeep timers at 50.
                        this.buffAttack = !this.buffAttack;
                        this.buffDefense = false;
                        this.buffSpeed = false;
                        this.buffAttackTimer = 50;
                        this.buffDefenseTimer = 50;
                        this.buffSpeedTimer = 50;
                    }
                }
                if (animComplete) {
                    this.setAction(this.flags[9], this.flags[11], 0);
                    break;
                }
                break;
            }
            case 17: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 17);
                        }
                    }
                }
                if (animComplete) {
                    if (this.buffDefense && !this.game.player.wasPressed && this.game.player.isBusy) {
                        this.setAction(this.flags[9], this.flags[11], 18);
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    this.game.player.isBusy = false;
                    break;
                }
                break;
            }
            case 18: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    // The middle defense skill also dashes 8 pixels forward on each hit frame
                    // before checking boxes.
                    this.moveTowards(8, this.flags[9]);
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 18);
                        }
                    }
                }
                if (animComplete) {
                    if (this.buffDefense && !this.game.player.wasPressed && this.game.player.isBusy) {
                        this.setAction(this.flags[9], this.flags[11], 19);
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    this.game.player.isBusy = false;
                    break;
                }
                break;
            }
            case 19: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 19);
                        }
                    }
                }
                if (animComplete) {
                    if (this.buffDefense && !this.game.player.wasPressed && this.game.player.isBusy) {
                        this.setAction(this.flags[9], this.flags[11], 3);
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    this.game.player.isBusy = false;
                    break;
                }
                break;
            }
            case 20: {
                frameAdvanced = false;
                if (this.flags[6] == 1) {
                    int ns = this.flags[75] * this.speedScale;
                    if (ns < 2 || this.animTick % ns == 0) {
                        this.buffDefense = !this.buffDefense;
                        this.buffAttack = false;
                        this.buffSpeed = false;
                        this.buffAttackTimer = 50;
                        this.buffDefenseTimer = 50;
                        this.buffSpeedTimer = 50;
                    }
                }
                if (animComplete) {
                    this.setAction(this.flags[9], this.flags[11], 0);
                    break;
                }
                break;
            }
            case 21: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 21);
                        }
                    }
                }
                if (animComplete) {
                    if (this.buffSpeed && !this.game.player.wasPressed && this.game.player.isBusy) {
                        this.setAction(this.flags[9], this.flags[11], 22);
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    this.game.player.isBusy = false;
                    break;
                }
                break;
            }
            case 22: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 22);
                        }
                    }
                }
                if (animComplete) {
                    if (this.buffSpeed && !this.game.player.wasPressed && this.game.player.isBusy) {
                        this.setAction(this.flags[9], this.flags[11], 23);
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    this.game.player.isBusy = false;
                    break;
                }
                break;
            }
            case 23: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 23);
                        }
                    }
                }
                if (animComplete) {
                    if (this.buffSpeed && !this.game.player.wasPressed && this.game.player.isBusy) {
                        this.setAction(this.flags[9], this.flags[11], 3);
                        break;
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    this.game.player.isBusy = false;
                    break;
                }
                break;
            }
            case 24: {
                frameAdvanced = false;
                if (this.flags[6] == 1) {
                    int ns = this.flags[75] * this.speedScale;
                    if (ns < 2 || this.animTick % ns == 0) {
                        this.buffSpeed = !this.buffSpeed;
                        this.buffAttack = false;
                        this.buffDefense = false;
                        this.buffAttackTimer = 50;
                        this.buffDefenseTimer = 50;
                        this.buffSpeedTimer = 50;
                    }
                }
                if (animComplete) {
                    this.setAction(this.flags[9], this.flags[11], 0);
                    break;
                }
                break;
            }
            // Actions 25 to 30 queue one effect, ids 14 to 19, when the animation ends: at this
            // actor for 25, and at game.focusActor for the rest.
            case 25: {
                if (animComplete) {
                    this.moveController.addQueuedUnit(this.attrs[0], this.attrs[1], this.flags[9], 14, 14, this);
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 26: {
                if (animComplete) {
                    this.moveController.addQueuedUnit(this.game.focusActor.attrs[0], this.game.focusActor.attrs[1], this.flags[9], 15, 15, this);
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 27: {
                if (animComplete) {
                    this.moveController.addQueuedUnit(this.game.focusActor.attrs[0], this.game.focusActor.attrs[1], this.flags[9], 16, 16, this);
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 28: {
                if (animComplete) {
                    this.moveController.addQueuedUnit(this.game.focusActor.attrs[0], this.game.focusActor.attrs[1], this.flags[9], 17, 17, this);
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 29: {
                if (animComplete) {
                    this.moveController.addQueuedUnit(this.game.focusActor.attrs[0], this.game.focusActor.attrs[1], this.flags[9], 18, 18, this);
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 30: {
                if (animComplete) {
                    this.moveController.addQueuedUnit(this.game.focusActor.attrs[0], this.game.focusActor.attrs[1], this.flags[9], 19, 19, this);
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 31: {
                frameAdvanced = false;
                if (this.flags[6] == 1) {
                    int ns = this.flags[75] * this.speedScale;
                    if (ns < 2 || this.animTick % ns == 0) {
                        this.buffHeal = !this.buffHeal;
                        this.buffHealTimer = 50;
                    }
                }
                if (animComplete) {
                    this.setAction(this.flags[9], this.flags[11], 0);
                    break;
                }
                break;
            }
            // Skill attack driven by flags: flags[67] pixels of dash per hit frame. At the end, if
            // flags[68] is set, effect flags[69] is queued with id 39, at the player when
            // flags[70] is 3 and at this actor otherwise.
            case 32: {
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    if (this.flags[67] > 0) {
                        this.moveTowards(this.flags[67], this.flags[9]);
                    }
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 32);
                        }
                    }
                }
                if (animComplete) {
                    if (this.flags[68] > 0) {
                        this.moveController.addQueuedUnit(this.flags[70] == 3 ? (int) this.game.player.attrs[0] : (int) this.attrs[0], this.flags[70] == 3 ? (int) this.game.player.attrs[1] : (int) this.attrs[1], this.flags[9], this.flags[69], 39, this);
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 33: {
                short[][] terrainData = new short[1][2];
                if (this.flags[6] == 1) {
                    int ns = this.flags[75] * this.speedScale;
                    if (ns < 2 || this.animTick % ns == 0) {
                        // Snaps the player's tile back to a pixel position with gridToPixel, so
                        // the marker (id 80, no owner) lands on the tile the player occupied.
                        this.game.player.tileX = (short) (this.game.player.attrs[0] / 16);
                        this.game.player.tileY = (short) (this.game.player.attrs[1] / 16);
                        this.game.gridToPixel(this.game.player.tileX, this.game.player.tileY, terrainData[0]);
                        this.moveController.addQueuedUnit(terrainData[0][0], terrainData[0][1], 0, 35, 80, null);
                    }
                }
                if (animComplete) {
                    // At the end a unit is spawned on that tile and this actor is invincible for
                    // 250 pulses.
                    this.moveController.spawnUnit(5, 5, this.game.player.tileX, this.game.player.tileY, 100);
                    this.invincibleTimer = 250;
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 34: {
                if (animComplete) {
                    // Queues effect flags[69] five times with ids 20 to 24 at this actor.
                    for (int n = 0; n < 5; ++n) {
                        this.moveController.addQueuedUnit(this.attrs[0], this.attrs[1], this.flags[9], this.flags[69], n + 20, this);
                    }
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 35: {
                if (this.flags[6] == 1) {
                    int ns = this.flags[75] * this.speedScale;
                    if (ns < 2 || this.animTick % ns == 0) {
                        this.game.player.focusX = this.game.player.attrs[0];
                        this.game.player.focusY = this.game.player.attrs[1];
                        this.moveController.addQueuedUnit(this.game.player.focusX, this.game.player.focusY, 0, this.flags[69], 80, null);
                    }
                }
                if (animComplete) {
                    // Fires at the position captured on frame 1, then sets freezeTimer to 200.
                    this.moveController.addQueuedUnit(this.game.player.focusX, this.game.player.focusY, 1, this.flags[69], 33, this);
                    this.freezeTimer = 200;
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            // Queues effect flags[69] with id 28 at this actor and sets burnTimer to 100.
            case 36: {
                if (animComplete) {
                    this.moveController.addQueuedUnit(this.attrs[0], this.attrs[1], this.flags[9], this.flags[69], 28, this);
                    this.burnTimer = 100;
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            case 37: {
                frameAdvanced = false;
                if (animComplete) {
                    // Heals 8% of maximum HP, capped at the maximum: 500 maximum gives 40. The
                    // boss bar is updated and poisonTimer set to 300.
                    this.hpValues[0] += this.hpValues[1] * 8 / 100;
                    if (this.hpValues[0] > this.hpValues[1]) {
                        this.hpValues[0] = this.hpValues[1];
                    }
                    this.game.player.bossStats[1] = this.hpValues[0];
                    this.poisonTimer = 300;
                    this.setAction(this.flags[9], this.flags[11], 0);
                }
                break;
            }
            case 38: {
                frameAdvanced = false;
                // poisonTimer is reset to 80 on every tick of this action, and the end heals 25%.
                this.poisonTimer = 80;
                if (animComplete) {
                    this.hpValues[0] += this.hpValues[1] * 25 / 100;
                    if (this.hpValues[0] > this.hpValues[1]) {
                        this.hpValues[0] = this.hpValues[1];
                    }
                    this.game.player.bossStats[1] = this.hpValues[0];
                    this.setAction(this.flags[9], this.flags[11], 0);
                }
                break;
            }
            // Queues effect flags[69] with id 26 at the player's position and sets poisonTimer to
            // 200.
            case 39: {
                if (animComplete) {
                    this.moveController.addQueuedUnit(this.game.player.attrs[0], this.game.player.attrs[1], 0, this.flags[69], 26, this);
                    this.poisonTimer = 200;
                    this.setAction(this.flags[9], this.flags[11], 0);
                    frameAdvanced = false;
                    break;
                }
                frameAdvanced = false;
                break;
            }
            // Actions 40 to 42 hit with their own attack type, which sets the scaling and status
            // rolls in attackTargets, and idle at the end.
            case 40: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 40);
                        }
                    }
                }
                if (animComplete) {
                    this.setAction(this.flags[9], this.flags[11], 0);
                    break;
                }
                break;
            }
            case 41: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 41);
                        }
                    }
                }
                if (animComplete) {
                    this.setAction(this.flags[9], this.flags[11], 0);
                    break;
                }
                break;
            }
            case 42: {
                frameAdvanced = false;
                if (this.flags[6] != 0 && (this.loadFrameData(this.flags[7], this.flags[6], 1) >> 1 & 1) == 1) {
                    for (int n = 0; n < this.hitBoxes.length / 4; ++n) {
                        short[] hitBox = new short[]{(short) (this.hitBoxes[n * 4 + 0] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 1] + this.attrs[1]), (short) (this.hitBoxes[n * 4 + 2] + this.attrs[0]), (short) (this.hitBoxes[n * 4 + 3] + this.attrs[1])};
                        int ns = this.flags[75] * this.speedScale;
                        if (ns < 2 || this.animTick % ns == 0) {
                            this.attackTargets(hitBox, 42);
                        }
                    }
                }
                if (animComplete) {
                    this.setAction(this.flags[9], this.flags[11], 0);
                    break;
                }
                break;
            }
            default:
                break;
        }
        // The per-tick hook runs only for the player side while the HUD is hidden and neither
        // bonuses[9] nor [11] is active.
        if (this.flags[13] == 1 && !this.game.showHud && this.bonuses[9] <= 0 && this.bonuses[11] <= 0) {
            this.afterUpdate(globalTick, frameAdvanced, direction);
        }
        // A positive attrs[2] counts down once per tick and resets the actor when it reaches 0.
        if (this.attrs[2] > 0) {
            --this.attrs[2];
            if (this.attrs[2] <= 0) {
                this.reset();
            }
        }
        return false;
    }

    /**
     * Tests a world rectangle against the body box placed around game.locate's position for this
     * actor. Hidden or dying framed actors never collide. Frameless actors use half a cell plus 2
     * pixels on each side; a 16 by 16 cell gives -10 to 10.
     */
    final boolean collidesWith(short[] hitRect) {
        int hitBoxX1 = this.hitOffsets[0];
        int hitBoxY1 = this.hitOffsets[1];
        int hitBoxX2 = this.hitOffsets[2];
        int hitBoxY2 = this.hitOffsets[3];
        if (this.frames == null) {
            // Objects without frames use a box of half a cell plus a margin
            hitBoxX1 = -((this.game.gridParams[10] >> 1) + 2);
            hitBoxY1 = -((this.game.gridParams[11] >> 1) + 2);
            hitBoxX2 = (this.game.gridParams[10] >> 1) + 2;
            hitBoxY2 = (this.game.gridParams[11] >> 1) + 2;
        } else if (this.isIdle(false)) {
            return false;
        }
        short[] targetPos = this.game.locate(this.attrs[0], this.attrs[1], false);
        short[] targetRect = new short[]{(short) (hitBoxX1 + targetPos[0]),
                (short) (hitBoxY1 + targetPos[1]),
                (short) (hitBoxX2 + targetPos[0]),
                (short) (hitBoxY2 + targetPos[1])};
        return GameCanvas.intersectRect(hitRect, targetRect);
    }

    /**
     * Only for the player side with an item equipped (tileRows[0][4]) and in idle, walking or
     * action 11 or 12. It draws the category of bag field 3 at the player's position. The
     * animation is 4 * row + direction: idle 0, walking 1 (3 when ranged), 11 and 12 keep 3.
     */
    final void drawIndicator(Graphics g) {
        int actionFrame = 3;
        if (this.game.player.tileRows[0][4] > 0 && this.flags[13] == 1 && (this.flags[10] == 0 || this.flags[10] == 1 || this.flags[10] == 11 || this.flags[10] == 12)) {
            int animState = this.game.canvas.readPackedValue(this.game.canvas.bagSlots, this.game.player.tileRows[0][4] + this.game.player.enchantIdOffset - 1, 3, null);
            int group = 0;
            for (int i = 0; i < this.game.spriteGroups[1].length; ++i) {
                int id = this.game.spriteGroups[1][i];
                if ((this.game.canvas.spriteInfo[id] >> 4 & 63) == animState) {
                    group = i;
                    break;
                }
            }
            switch (this.flags[10]) {
                case 0: {
                    actionFrame = 0;
                    break;
                }
                case 1: {
                    if (!this.game.player.rangedMode) {
                        actionFrame = 1;
                    }
                    break;
                }
                case 8: {
                    actionFrame = 2;
                    break;
                }
                case 11:
                case 12: {
                    break;
                }
                default: {
                    actionFrame = 0;
                    break;
                }
            }
            this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[1][group]][actionFrame * 4 + this.flags[9]], this.game.player.attrs[0] + this.game.viewport[6], this.game.player.attrs[1] + this.game.viewport[7], this.game.frameCounter[0] / 2, -1, null);
        }
    }

    /**
     * Draws hit overlays and damage numbers, and only for the large shape. Overlay kind 4 uses the
     * critical set, kind 5 its second animation, and anything else the normal hit set.
     */
    final void drawSprite(Graphics g, short[] clipRect) {
        if (this.flags[7] < 0) {
            return;
        }
        int x = this.attrs[0] + this.game.viewport[6];
        int y = this.attrs[1] + this.game.viewport[7];
        if (this.flags.length <= 14) {
            return;
        }
        if (this.flags[43] > 0) {
            int group;
            int index;
            if (this.flags[45] == 4) {
                group = 1;
                index = 0;
            } else if (this.flags[45] == 5) {
                group = 1;
                index = 1;
            } else {
                group = 0;
                index = 0;
            }
            this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[0][group]][index], x, y - 5, this.game.canvas.animations[this.game.spriteGroups[0][group]][index].length - this.flags[43], -1, clipRect);
            // On the first frame of a critical overlay on a non-player, the view's white flash
            // starts.
            if (group == 1 && this != this.game.player && this.flags[43] == this.game.canvas.animations[this.game.spriteGroups[0][1]][0].length) {
                this.game.view.flashCounter = 10;
            }
        }
        if (this.damageNumbers != null) {
            for (int k = 0; k < this.damageNumbers.size(); ++k) {
                int[] damageData = (int[]) this.damageNumbers.elementAt(k);
                // A scale above 10 draws critical digits. The frame is the digit animation's
                // length minus the remaining ticks, so digits play forward as the entry ages.
                if (damageData[2] > 10) {
                    this.game.canvas.drawCharSprites(g, this.game.canvas.critDigits, x, y - this.bodyHeight / 2, ((short[]) this.game.canvas.critDigits.elementAt(1)).length - damageData[1], String.valueOf(damageData[0]), clipRect);
                    continue;
                }
                this.game.canvas.drawCharSprites(g, this.game.canvas.magicSlots, x, y - this.bodyHeight / 2, ((short[]) this.game.canvas.magicSlots.elementAt(1)).length - damageData[1], String.valueOf(damageData[0]), clipRect);
            }
        }
    }

    /**
     * For actors with a category or without frames and with a script id, runs the mode-1 script at
     * once. If it stopped before the script's end, the runner is queued to continue and the game
     * switches to state 18. It returns executeCommands' result.
     */
    public final boolean refresh() {
        boolean effectApplied = false;
        if ((this.typeFlags >> 4 & 63) > 0 || this.frames == null) {
            if (this.flags[8] > 0) {
                ScriptRunner script = new ScriptRunner(this.flags[8], 1, this.game.scriptStart(-1, this.flags[8], 0, false), this);
                effectApplied = this.game.scriptRunner.executeCommands(script);
                if (this.game.scripts[this.flags[8]] != null && script.scriptPos != this.game.scripts[this.flags[8]].length) {
                    this.game.runningScripts.addElement(script);
                    this.game.canvas.saveSlot = 4;
                    this.game.setState(0, 18, true);
                }
            }
        }
        return effectApplied;
    }

    /**
     * Always false here; action 11 returns from update early when an override reports true.
     */
    boolean isBlocked(int dir) {
        return false;
    }

    /**
     * Idle means hidden or in death action 5. With includeDeadAnim, categories 45 and up count
     * too.
     */
    final boolean isIdle(boolean includeDeadAnim) {
        int state = this.typeFlags >> 4 & 63;
        return this.flags[7] < 0 || this.flags[10] == 5 || includeDeadAnim && state >= 45;
    }

    /**
     * Frameless actors are visible when their cell lies within the viewport's cell range widened
     * by one. Framed visible actors compare the current frame's bounds with rect. A change of
     * result sets dirty bit 1.
     */
    final boolean isInView(short[] rect) {
        boolean visible;
        boolean isShowing;
        if (this.flags[7] >= 0 || this.frames == null) {
            visible = true;
        } else {
            visible = false;
        }
        if (visible) {
            if (this.frames == null) {
                isShowing = this.flags[0] >= this.game.viewport[2] - 1 && this.flags[0] < this.game.viewport[4] + 1 && this.flags[1] >= this.game.viewport[3] - 1 && this.flags[1] < this.game.viewport[5] + 1;
            } else {
                short[] spriteRect = new short[4];
                int drawX = this.attrs[0] + this.game.viewport[6];
                int drawY = this.attrs[1] + this.game.viewport[7];
                short[] frame = this.frames[this.flags[7]];
                int animFrame = Math.min(this.flags[6], frame.length - 1);
                this.game.canvas.frameBounds(drawX, drawY, frame[animFrame], spriteRect);
                isShowing = GameCanvas.intersectRect(rect, spriteRect);
            }
        } else {
            isShowing = visible;
        }
        if (this.inBounds != isShowing) {
            this.game.dirtyFlags |= 2;
            this.inBounds = isShowing;
        }
        return isShowing;
    }

    /**
     * Restores full HP and attrs[4], empties path, effects and damage numbers, clears status
     * timers 8 to 14 and the hit overlay, and restores base speed and step before idling. effects
     * and damageNumbers exist only in the large shape.
     */
    void reset() {
        this.hpValues[0] = this.hpValues[1];
        this.attrs[4] = this.attrs[6];
        this.inCombat = false;
        this.path.removeAllElements();
        this.effects.removeAllElements();
        this.damageNumbers.removeAllElements();
        for (int k = 0; k < 7; ++k) {
            this.bonuses[k + 8] = 0;
        }
        this.flags[43] = 0;
        this.flags[75] = this.flags[31];
        this.flags[22] = this.flags[32];
        this.setAction(this.flags[9], this.flags[11], 0);
        this.game.dirtyFlags |= 2;
    }

    /**
     * Drawn only for the player side while the player has an attack, defense or speed buff, using
     * the category-30 group with animation 0, 1 or 2 for that buff.
     */
    final void drawAura(Graphics g) {
        if (!(this.game.player.buffAttack || this.game.player.buffDefense || this.game.player.buffSpeed) || this.flags[13] != 1) {
            return;
        }
        int group = 0;
        for (int i = 0; i < this.game.spriteGroups[1].length; ++i) {
            int id = this.game.spriteGroups[1][i];
            if ((this.game.canvas.spriteInfo[id] >> 4 & 63) == 30) {
                group = i;
                break;
            }
        }
        int animFrame = this.game.player.buffAttack ? 0 : (this.game.player.buffDefense ? 1 : (this.game.player.buffSpeed ? 2 : 0));
        this.game.canvas.drawSprite(g, this.game.canvas.animations[this.game.spriteGroups[1][group]][animFrame], this.game.player.attrs[0] + this.game.viewport[6], this.game.player.attrs[1] + this.game.viewport[7], this.game.frameCounter[0] / 2, -1, null);
    }

    final void drawShadow(Graphics g, short[] clipRect) {
        if (this.icon == null) {
            return;
        }
        // Drawn half a cell below the top of the body with the frame clamped to icon's length.
        this.game.canvas.drawSprite(g, this.icon, this.attrs[0] + this.game.viewport[6], this.game.cellSize[1] / 2 + (this.attrs[1] + this.game.viewport[7] - this.bodyHeight), Math.min((int) this.flags[6], this.icon.length - 1), -1, clipRect);
    }

    /**
     * Same gate as refresh: asks ScriptRunner.hasFlag whether this actor's script handles
     * effectId, without running it.
     */
    final boolean tryEffect(int effectId) {
        boolean result = false;
        if ((this.typeFlags >> 4 & 0x3F) > 0 || this.frames == null) {
            if (this.flags[8] > 0) {
                result = ScriptRunner.hasFlag(this.game.scripts[this.flags[8]], effectId, this.game.scriptStart(-1, this.flags[8], 0, false));
            }
        }
        return result;
    }
}
