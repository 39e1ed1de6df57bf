/*
 * Runs one skill effect from launch to finish. start() stores the owner, frames and packed
 * settings, then uses the art id to choose a damage roll, a range, a start point and a target
 * point. update() runs once per tick: it advances the animation frame, then either sweeps the
 * frame's hit rectangles over the actor list (when the range params[2] is 0) or steps the effect
 * along a path and asks the game for an actor at the new point. Each hit goes through processHit,
 * which filters out actors that cannot be hit, and applyAttack, which computes and subtracts the
 * damage. state[3] holds the current animation and also acts as the active flag: -1 means
 * finished, and the next update then drops the owner. render() draws the current frame while
 * state[3] is not negative.
 */
package com.game;

import port.midp.api.ui.Graphics;

/**
 * A skill effect: an animated projectile or area attack that damages the
 * actors its hit boxes touch.
 */
public final class SkillAction {

  /**
   * Shared game context; canvas data, actors, the scene actor, the opponent and random rolls all
   * come through it.
   */
  private GameContext game;

  /** Source and finish positions. */
  protected int startX;
  protected int startY;
  /**
   * Target point for the stepToward paths; start sets it only for arts 14, 20-24 and some art-39
   * movement types.
   */
  protected int targetX;
  protected int targetY;

  /**
   * Actor that launched the effect; its side, position and stats feed the hits, and update clears
   * it once state[3] is -1.
   */
  private Actor owner;
  /**
   * Animation table indexed [animation][frame]; state[3] picks the row and state[5] the column,
   * and each entry goes to frameDescriptor for its packed data.
   */
  protected short[][] frames;

  protected byte frameTick;    // frame-progress counter
  protected int  flags;   // bits 0-3: frame delay, bits 10-15: movement step

  /**
   * Effect state slots: 0-1 tile position, 2 step per tick, 3 animation (-1 when finished), 4
   * kind, 5 frame, 7 stop-after-last-animation flag, 8 direction, 10 owner skill level, 11 set for
   * moving arts, 12 owner side, 13 series id stamped on hit actors, 14 hit sweep enabled, 15 art
   * id.
   */
  protected byte[] state;
  /**
   * readFrameInfo kind 1 replaces this array with 4 shorts per rectangle; values are relative to
   * the effect position in params[0..1].
   */
  protected short[] hitBoxes;       // hit rectangles [left, top, right, bottom]
  protected byte[] effectOffsets; // effect offsets read from the first frame
  protected byte[] bounds;        // GameContext's name for effectOffsets (the same array)

  /**
   * Multiplies the frame delay in update; it is reset to 1 whenever a frame header is requested
   * and the frame has no data.
   */
  protected byte speed;   // frame delay multiplier from the frame header
  /**
   * Number slots: 0-1 position in map pixels, 2 range (0 makes the effect stationary), 3 distance
   * travelled, 4 damage roll, 5 remaining loops for stationary effects.
   */
  protected short[] params;

  public SkillAction(GameContext game) {
    this.game = game;
    state  = new byte[16];
    // Starting at -1 means an effect that was never started only releases its owner in update and
    // draws nothing.
    state[3] = -1;
    speed = 1;
    hitBoxes = new short[4];
    // Both names refer to one array, so offsets written through effectOffsets can also be read
    // through bounds.
    effectOffsets = bounds = new byte[4];
    params = new short[6];
  }

  /**
   * Decodes one part of a frame's packed descriptor, chosen by kind: 0 reads the speed, 1 expands
   * the hit-rectangle table, 2 fills effectOffsets. It returns 1, 2 or 4 for the part found, or 0
   * when data is missing, so callers can test single bits.
   */
  private int readFrameInfo(int animation, int frame, int kind) {
    int result = 0;

    // The boxes are zeroed before the lookup, and the speed before a header lookup, so a frame
    // with no data (-1) leaves zero rectangles and speed 1.
    for (int i = 0; i < hitBoxes.length; i++) hitBoxes[i] = 0;
    if (kind == 0) speed  = (byte) 1;

    int packed = game.canvas.frameDescriptor(frames[animation][frame]);
    if (packed == -1) return result;

    switch(kind) {
    case 0: {  // Get header flags
        // Speed sits in bits 19-22; if those bits hold 3, each frame lasts three times the delay
        // from flags.
        speed = (byte) ((packed >> 19) & 0xF);
        result = 1;
        break;
      }
    case 1: {  // Get hit rectangles
        // An 11-bit table offset sits in bits 8-18; the all-ones value 2047 means no table and
        // becomes -1 before the lookup.
        int off = (packed >> 8) & 0x7FF;
        off = (off == 2047) ? -1 : off;

        int hitInfo = game.canvas.getFlag(off);
        if (hitInfo != 0) {
          // The first word holds the rectangle count in its top 5 bits (at most 31) plus the first
          // left/top pair. Each later word alternates between right/bottom and the next left/top.
          // Every coordinate is a 10-bit value biased by 512, so a raw 500 becomes -12.
          int totalHitRects = (hitInfo >> 27) & 0x1F;
          hitBoxes = new short[totalHitRects * 4];
          int byteOff = 1;    // Start one entry into hit rectangle array

          for (int i = 0; i < totalHitRects; i++) {
            hitBoxes[i * 4 + 0] = (short) (((hitInfo >> 16) & 0x3FF) - 512);  // Left
            hitBoxes[i * 4 + 1] = (short) ((hitInfo & 0x3FF)  - 512);         // Top
            hitInfo    = game.canvas.getFlag(byteOff++ + off);
            hitBoxes[i * 4 + 2] = (short) (((hitInfo >> 16) & 0x3FF) - 512);  // Right
            hitBoxes[i * 4 + 3] = (short) ((hitInfo & 0x3FF)  - 512);         // Bottom
            hitInfo    = game.canvas.getFlag(byteOff++ + off);
          }

          result = 2;
        }
        break;
      }
    case 2: { // Get effect offsets
        // The low byte is the offset table index, where 255 means none; each of the four result
        // bytes is biased by 128, so 0x90 becomes 16.
        int off = (packed & 0xFF);
        off = (off == 255) ? -1 : off;
        int flags = game.canvas.getFlag(off);
        if (flags != 0) {
          effectOffsets[0] = (byte) (((flags >> 24) & 0xFF) - 128);
          effectOffsets[1] = (byte) (((flags >> 16) & 0xFF) - 128);
          effectOffsets[2] = (byte) (((flags >>  8) & 0xFF) - 128);
          effectOffsets[3] = (byte) ((flags & 0xFF)         - 128);
          result = 4;
        }
        break;
      }
    }

    return result;
  }

  /**
   * Damages actor a with this effect's roll params[4]. The third argument is whatever processHit
   * received, which update passes as the effect's owner. The method applies a possible critical
   * multiplier, queues a damage number, subtracts hp, and updates the combo, reaction and banner
   * state.
   */
  private void applyAttack(Actor a, byte dir, Actor defender) {
    // Receives chooseDirection's output; only t[4] is read.
    byte[]  t           = new byte[5];
    a.flags[41] = owner.flags[13];   // Mark that this sprite has been hit

    // Multiplier in tenths: 10 means ×1.0. A critical sets it to 20 plus two skill levels, so
    // levels 3 and 2 give 25, which is ×2.5 at the final scaling.
    short  damageMult   = 10;
    int    hitBonus     = game.random(100); // Roll for a critical hit
    int    artifactBonus   = 0;

    // An item enchant adds critical chance only when the target is not the scene actor.
    if (a != game.scene) {
      if (game.scene.tileRows[0][4] > 0) {
        if (game.canvas.readPackedValue(game.canvas.bagSlots, game.scene.tileRows[0][4] + game.scene.enchantIdOffset - 1, 6, null) > 0) {
          artifactBonus += game.canvas.readPackedValue(game.canvas.bagSlots, game.scene.tileRows[0][4] + game.scene.enchantIdOffset - 1, 6, null);
        }
      }
    }

    // With buffHeal set, the opponent's stats add further chance, scaled by skill 18's level in
    // tenths.
    artifactBonus +=
      (a == game.scene || !game.scene.buffHeal) ? 0 :
      ((game.opponent.rank + game.opponent.attrs[8] / 28 + game.opponent.attrs[24] / 14 + game.opponent.bonuses[0]) * game.scene.skillLevels[18][1]) / 10;

    // A critical happens when the random(100) roll is below the summed chance; a sum of 30 passes
    // for rolls 0 through 29.
    if (hitBonus < artifactBonus + (defender.rank + defender.attrs[8] / 28 + defender.attrs[24] / 14 + defender.bonuses[0]) + defender.skillLevels[12][1]) {
      byte shieldBonus = (!defender.buffDefense) ? 0 : defender.skillLevels[7][1];
      damageMult = (short) (shieldBonus + defender.skillLevels[17][1] + 20);    // Determine the critical multiplier
    }

    // Cleared before the art branches so that only this hit's effect can set it.
    a.bonuses[11] = 0;
    // Three damage formulas follow, chosen by who launched the effect: the opponent, the scene
    // actor, or anyone else.
    if (defender == game.scene || defender == game.opponent) {
      if (defender == game.opponent) {
        // The opponent's hits ignore defence and scale the roll by an art percentage; art 14 at
        // level 2 gives 5*2+120=130, so a roll of 200 becomes 260.
        a.hpValues[2] = this.params[4];
        if (state[15] == 14) {
          a.hpValues[2] *= (5 * game.scene.skillLevels[12][1] + 120);
          a.hpValues[2] /= 100;
        } else if(state[15] == 15) {
          a.hpValues[2] *= (10 * game.scene.skillLevels[13][1] + 190);
          a.hpValues[2] /= 100;
          if(game.random(100) < 15 * (100 - a.attrs[24]) / 100) a.bonuses[9] = 20;
        } else if(state[15] == 16) {
          a.hpValues[2] *= (15 * game.scene.skillLevels[14][1] + 235);
          a.hpValues[2] /= 100;
          a.bonuses[10] = 30;
        } else if(state[15] == 17) {
          a.hpValues[2] *= (5 * game.scene.skillLevels[15][1] + 120);
          a.hpValues[2] /= 100;
          if(game.random(100) < 15 * (100 - a.attrs[24]) / 100) a.bonuses[11] = 40;
        } else if(state[15] == 18) {
          a.hpValues[2] *= (10 * game.scene.skillLevels[16][1] + 190);
          a.hpValues[2] /= 100;
          game.scene.hpValues[0] += a.hpValues[2] * 15 / 100;
          if (game.scene.hpValues[0] > game.scene.hpValues[1]) game.scene.hpValues[0] = game.scene.hpValues[1];
        } else if(state[15] == 19) {
          a.hpValues[2] *= (15 * game.scene.skillLevels[17][1] + 235);
          a.hpValues[2] /= 100;
          if(game.random(100) < 25 * (100 - a.attrs[24]) / 100) a.bonuses[9] = 20;
        }
        if (a.hpValues[2] < 0) a.hpValues[2] = 0;   // Ensure no negative damage
      } else {
        // The roll minus the target's attrs[12], which is cut by 20% when bonuses[14] is set and
        // by scene.bonuses[4] percent; a roll of 300 against 100 with no cuts leaves 200.
        a.hpValues[2] = this.params[4] - (100 - ((a.bonuses[14] > 0) ? 20 : 0)) * a.attrs[12] / 100
                                  * (100 - game.scene.bonuses[4]) / 100;   // Attack power minus the target's defence
        if (a.hpValues[2] < 0) a.hpValues[2] = 0;   // Ensure no negative damage
        if(state[15] == 17) {
          a.hpValues[2] *= (20 * game.scene.skillLevels[3][1] + 380);
          a.hpValues[2] /= 100;
          a.bonuses[10] = 50;
        } else if(state[15] == 19) {
          a.hpValues[2] *= (25 * game.scene.skillLevels[7][1] + 400);
          a.hpValues[2] /= 100;
        } else if(state[15] == 31) {
          a.hpValues[2] *= (20 * game.scene.skillLevels[11][1] + 380);
          a.hpValues[2] /= 100;
          a.hpValues[2] += game.scene.attrs[24] * 250 / 100;
          a.bonuses[14] = 150;
        }
        // The enchant value at slot 4 adds that many percent of the damage.
        if(game.scene.tileRows[0][4] > 0 && game.canvas.readPackedValue(game.canvas.bagSlots, game.scene.tileRows[0][4] + game.scene.enchantIdOffset - 1, 4, null) > 0) a.hpValues[2] += a.hpValues[2] * game.canvas.readPackedValue(game.canvas.bagSlots, game.scene.tileRows[0][4] + game.scene.enchantIdOffset - 1, 4, null) / 100;
      }
    } else {
      // The roll loses 20% when the launcher's bonuses[14] is set. It then has the target's summed
      // defence subtracted, reduced by the launcher's attrs[7] percent.
      a.hpValues[2] = (100 - ((defender.bonuses[14] > 0) ? 20 : 0)) * this.params[4] / 100
                                - ((game.scene.buffHeal ? (game.opponent.attrs[12] + game.opponent.attrs[8] + game.opponent.attrs[9]) * game.scene.skillLevels[18][1] / 10 : 0)
                                   + a.attrs[12] + a.attrs[8] + a.attrs[9]) * (100 - defender.attrs[7]) / 100;   // Attack power minus the target's defence
      // These arts scale damage by the launcher's flags[63] in tenths, so 15 means ×1.5.
      if(state[15] == 33) a.hpValues[2] = a.hpValues[2] * defender.flags[63] / 10;
      if(state[15] >= 20 && state[15] <= 24) {
        a.hpValues[2] = a.hpValues[2] * defender.flags[63] / 10;
        a.bonuses[9] = 5;
      }
      if(state[15] == 28) a.hpValues[2] = a.hpValues[2] * defender.flags[63] / 10;
      if(state[15] == 26) {
        a.hpValues[2] = a.hpValues[2] * defender.flags[63] / 10;
        defender.hpValues[0] += defender.hpValues[1] * 5 / 100;
        if(defender.hpValues[0] > defender.hpValues[1]) defender.hpValues[0] = defender.hpValues[1];
        game.scene.bossStats[1] = defender.hpValues[0];
      }
      if(state[15] == 39) {
        a.hpValues[2] = a.hpValues[2] * defender.flags[63] / 10;
        // The launcher's flags[66] selects one side effect on the target; cases 2-6 apply only on
        // a random(100) roll below 30.
        switch (defender.flags[66]) {
        case 1:
          a.pendingSkill = (byte) 3;
          break;
        case 2:
          if(game.random(100) < 30) a.bonuses[9] = 20;
          break;
        case 3:
          if(game.random(100) < 30) a.bonuses[11] = 40;
          break;
        case 4:
          if(game.random(100) < 30) a.bonuses[13] = 150;
          break;
        case 5:
          if(game.random(100) < 30) a.bonuses[10] = 50;
          break;
        case 6:
          if(game.random(100) < 30) a.bonuses[12] = 120;
          break;
        }
      }
      if (a.hpValues[2] < 0) a.hpValues[2] = 0;   // Ensure no negative damage
    }
    // The critical scaling is applied here, after the clamp to zero; for example 200*25/10=500.
    a.hpValues[2] = (a.hpValues[2] * damageMult) / 10;
    int[] c = new int[3];
    c[0] = a.hpValues[2];
    // Each queued damage number holds the amount, the length of element 1 from critDigits on a
    // critical or from magicSlots otherwise, and the multiplier.
    c[1] = (damageMult > 10) ?
    (short) ((short[]) game.canvas.critDigits.elementAt(1)).length :
    (short) ((short[]) game.canvas.magicSlots.elementAt(1)).length;
    c[2] = damageMult;
    a.damageNumbers.addElement(c);

    if (a.flags[10] == 11) {
      a.flags[75] = a.flags[31];
      a.flags[22] = a.flags[32];
    }
    // Only hits on actors other than the scene actor count toward the combo. Each one restarts the
    // 30-tick timer, and from 100 hits upward every hit fires event 33.
    if(a != game.scene) {
      game.scene.comboHits += 1;
      game.scene.comboTimer = 30;
      if(game.scene.comboHits >= 100) game.triggerEvent(33);
    }

      // Targets in the listed flags[10] states keep their action; the others turn and play
      // reaction 8.
      if (a.flags[10] != 13 && a.flags[10] != 14 && a.flags[10] != 17
       && a.flags[10] != 18 && a.flags[10] != 21 && a.flags[10] != 22) {
        a.chooseDirection(t, defender.attrs[0], defender.attrs[1]);
        // Stores the direction opposite t[4] on a 4-way ring: 0→2, 1→3, 2→0, 3→1.
        a.pendingTarget = ((t[4] % 4) + 2 > 3) ? (byte) ((t[4] % 4) - 2) : (byte) (((t[4] % 4) + 2));
        a.setAction(dir, dir, 8);
        a.flags[42] = (byte) (0);
      }

    // Damage is capped before the subtraction.
    if(a.hpValues[2] > 99999999) a.hpValues[2] = 99999999;

    if(a.flags[39] == 1) a.flags[39] = 2;
    a.hpValues[0] -= a.hpValues[2];
    if (a.hpValues[0] <=  0) {   // Death animation for defending sprite
      // Hp is clamped at zero so it never goes negative.
      a.hpValues[0] = 0;
      a.flags[42] = (byte) 0;

      a.setAction(dir, dir, 8);
    }

    // A critical also sets the global critEffect flag and takes its count from the critical sprite
    // sequence.
    if (damageMult > 10) {
      game.critEffect = true;
      a.flags[43] = (byte) game.canvas.mapTriggers[game.spriteIds[0][1]][0].length;
      a.flags[45] = (byte) 4;
    } else {
      a.flags[43] = (byte) game.canvas.mapTriggers[game.spriteIds[0][0]][0].length;
      a.flags[45] = (byte) 0;
    }

    // When the target's flags[13] is above 1, its name is read from characterTable. Type bits 4-9
    // equal to 2 show it as banner text; equal to 3 they show it on the boss bar with current and
    // max hp.
    if (a.flags[13] > 1) {
      String resultString[] = {""};
      game.canvas.readPackedValue(game.canvas.characterTable, a.frameIndex, 0, resultString);

      if(((a.typeFlags >> 4) & 63) == 2) {
        game.scene.messageTimer = game.scene.bannerTime;
        a.hpBarTimer = game.scene.bannerTime;
        game.scene.bannerText = resultString[0];
      }

      if(((a.typeFlags >> 4) & 63) == 3) {
        a.hpBarTimer = game.scene.hpBarTime;
        game.scene.bossBarShown = true;
        game.scene.bossStats[0] = a.hpValues[1];
        game.scene.bossStats[1] = a.hpValues[0];
        game.scene.statusText = resultString[0];
      }

      game.scene.bossStats[2] = a.attrs[25];
      game.scene.bossStats[3] = a.flags[13];
      game.scene.bossStats[4] = a.flags[24];
    }
  }

  /**
   * Applies this effect to actor a unless a is null or cannot be hit right now. The art id then
   * decides whether the effect ends after this hit.
   */
  private void processHit(final Actor a, Actor defender) {
    // Operator precedence groups this as: a is null, or the scene actor is invincible and a is
    // that actor.
    if ((a == null || (game.scene.invincibleTimer > 0) && (a == game.scene))) return;
    switch(a.flags[10]) { case 11: case 12: case 15: case 16: case 19: case 20: case 23: case 24: case 31:
         case 33: case 34: case 35: case 36: case 37: case 39: case 40: case 41: case 42: return; }
    if (a.flags[10] == 32 && a.flags[65] == 1) return;
    if (a.moving) return;
    byte[] t = new byte[5];
    // Direction from a toward the owner, passed to applyAttack for the reaction.
    a.chooseDirection(t, owner.attrs[0], owner.attrs[1]);
    switch (state[15]) {
    // Arts 14 and 20-24 end on their first hit; 15-19, 26, 28 and 31-33 keep going; 39 ends only
    // if the owner's flags[72] is 1.
    case 14:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
      applyAttack(a, (byte) t[4], defender);
      state[3] = (byte) -1;
      break;
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 26:
    case 28:
    case 31:
    case 32:
    case 33:
      applyAttack(a, (byte) t[4], defender);
      break;
    case 39:
      applyAttack(a, (byte) t[4], defender);
      if (defender.flags[72] == 1) state[3] = (byte) -1;
      break;
    // Kind 80 ends on contact without dealing damage.
    case 20 + 60:
      state[3] = (byte) -1;
      break;
    }
  }

  /**
   * Per-tick step. It releases a finished effect, advances the animation, and either sweeps hit
   * rectangles (range 0) or moves the effect and checks for a collision.
   */
  final void update() {

    if (state[3] == -1) {
      // Effect finished: release the owner
      owner = null;
      game.dirtyFlags |= 0x02;
    } else {
      /////////////////////////////////////////////////
      // Update frames and stop when done...
      boolean lastLoop = false;
      int len;

      if(!(state[3] < 0 || frames == null)) {
        frameTick++;
        frameTick %= 126;
        len = flags & 15;

        // A frame advances every len*speed ticks, or every tick when len is below 2; with len 3
        // and speed 2 that is every 6 ticks. frameTick wraps at 126 so it stays within byte range.
        if (len < 2 || frameTick % (len * speed) == 0) {
          frameTick = 0;
          int frameCount = frames[state[3]].length;

          // Wrapping to frame 0 marks lastLoop, which means one full pass of the animation
          // finished this tick.
          if (state[5] + 1 < frameCount) {
            state[5]++;
          } else {
            lastLoop = true;
            state[5] = 0;
          }

          // Reloads the speed so the new frame's delay applies.
          readFrameInfo(state[3], state[5], 0);
          game.dirtyFlags |= 0x01;
        }
      }

      // With state[7] set, the effect ends after one pass of its last animation.
      if ((state[3] == frames.length - 1) && (state[7] == 1)) {
        if (lastLoop) {
          game.dirtyFlags |= 0x02;
          state[3] = (byte) -1;
        }
      } else if(params[2] == 0) {
        if (lastLoop) {
          for(int i = 0; i < game.actors.size(); i++)
            ((Actor) game.actors.elementAt(i)).moving = false;
          game.dirtyFlags |= 0x02;

          if(params[5] > 0) {
            params[5]--;
            if(params[5] <= 0) params[5] = (short) 0;
          }

          if(params[5] == 0) state[3] = (byte) -1;
          return;
        } else {
          // Kinds 13 and 11 shake the view on one fixed frame.
          if (state[4] == 13 && state[5] == 7) {
            game.view.shakeFlags = 1; game.view.shakeDuration = 4;
          } else if (state[4] == 11 && state[5] == 1) {
            game.view.shakeFlags = 1; game.view.shakeDuration = 6;
          }
          // readFrameInfo kind 1 returns 2 only when rectangles exist, and (2 >> 1) & 1 is 1, so
          // frames without rectangles skip the sweep. Kind 80 and effects with state[14] cleared
          // never sweep.
          if ((state[4] != 20 + 60) && (state[14] == 1) && ((readFrameInfo(state[3], state[5], 1) >> 1 & 0x01) == 1)) {
            for (int j = 0; j < hitBoxes.length / 4; j++) {
              // Moves the frame's rectangle to the effect's current position.
              short[] hitRect = {
                (short) (hitBoxes[j * 4 + 0] + params[0]),
                (short) (hitBoxes[j * 4 + 1] + params[1]),
                (short) (hitBoxes[j * 4 + 2] + params[0]),
                (short) (hitBoxes[j * 4 + 3] + params[1])
              };
              for (int k = 0; k < game.actors.size(); k++) {
                Actor x = (Actor) game.actors.elementAt(k);
                if (!x.inBounds || x.isIdle(true))   continue;   // Skip actors that can't be hit
                // An actor's side is 1 when its flags[13] is 1 and 0 otherwise.
                if ((x.flags[13] == 1 ? 1 : 0) == state[12]) continue;   // Skip the owner's own side
                if (x.flags[41] != state[13] && x.collidesWith(hitRect)) {   // Make sure this hasn't been hit already
                  if (x.frames != null) {   // Make sure the sprite isn't dead...
                    processHit(x, owner);
                    // Stamping the series id means each actor is hit at most once per series
                    // across all frames and rectangles.
                    x.flags[41] = (byte) state[13];      // Mark that this sprite has been hit
                  }
                }
              }
            }
          }
        }

      } else {
        // params[3] is the distance travelled, advanced by the paths below that add state[2].
        // Reaching the range in params[2] ends the effect.
        if (params[3] >= params[2]) {
          state[3] = (byte) -1;
        } else {
          short[] target;
          int movementSpeed;

          // Art 39 picks its path from the owner's flags[70]. Type 6 heads diagonally when the
          // target is more than 40 pixels off on both axes, type 2 homes on the scene actor, type
          // 5 heads to the stored target, and the rest use moveStep in direction state[8].
          if(state[15] == 39) {
            if (owner.flags[71] == 1) {
              movementSpeed = 1;
            } else {
              movementSpeed = 3;
            }

            if (owner.flags[70] == 6) {
              if (Math.abs(this.startX - targetX) > 40 && Math.abs(startY - targetY) > 40) {
                if (targetX > this.startX) {
                  if (targetY > startY) target = game.scene.stepToward(this.startX, startY, this.startX + 5, startY + 5, params[0], params[1], state[2]);
                  else        target = game.scene.stepToward(this.startX, startY, this.startX + 5, startY - 5, params[0], params[1], state[2]);
                } else {
                  if (targetY > startY) target = game.scene.stepToward(this.startX, startY, this.startX - 5, startY + 5, params[0], params[1], state[2]);
                  else    target = game.scene.stepToward(this.startX, startY, this.startX - 5, startY - 5, params[0], params[1], state[2]);
                }
              } else target = game.moveStep(params[0], params[1], state[2], state[8]);
            } else if (owner.flags[70] != 2 && owner.flags[70] != 5) {
              target = game.moveStep(params[0], params[1], state[2], state[8]);
            } else {
              if (owner.flags[70] == 2) target = game.scene.stepToward(this.startX, startY, game.scene.attrs[0], game.scene.attrs[1], params[0], params[1], state[2]);
              else      target = game.scene.stepToward(this.startX, startY, targetX, targetY, params[0], params[1], state[2]);
              // Only the stepToward branches add state[2] to the travelled distance.
              params[3] += state[2];
            }
          } else if (state[15] == 14) {
            // Art 14 moves 8 toward the stored target; art 28 homes on the scene actor at step 4.
            target = game.scene.stepToward(this.startX, startY, targetX, targetY, params[0], params[1], 8); movementSpeed = 3;
            params[3] += state[2];
          } else if (state[15] == 28) {
            target = game.scene.stepToward(this.startX, startY, game.scene.attrs[0], game.scene.attrs[1], params[0], params[1], 4); movementSpeed = 1;
            params[3] += state[2];
          } else {
            // Kind 34 moves toward the stored target in steps of 8 for art 20 and 6 otherwise.
            if(state[4] == 34) {
              int step = 0;
              if(state[15] == 20) { step = 8;
              } else {
                step = 6;
              }
              target = game.scene.stepToward(this.startX, startY, targetX, targetY, params[0], params[1], step); movementSpeed = 1;
              params[3] += state[2];
            } else {
              target = game.moveStep(params[0], params[1], state[2], state[8]);
              movementSpeed = 3;
            }
          }

          short newX = target[0];
          short newY = target[1];
          // movementSpeed is passed with the new point so the game can look up the actor there.
          Actor hitActor = game.findHitActor(newX, newY, owner, this, movementSpeed);
          // The scene actor is ignored while in states 11 or 12 or while invincible.
          if (game.scene.flags[10] == 11 || game.scene.flags[10] == 12 || (game.scene.invincibleTimer > 0 && hitActor == game.scene)) hitActor = null;

          if(hitActor != null && hitActor.isIdle(true)) hitActor = null;
          // A hit on another actor applies damage; running into the owner itself ends the effect.
          if(hitActor != null && hitActor != owner) processHit(hitActor, owner);
          else if(hitActor != null) state[3] = (byte) -1;

          // The position and tile only advance when nothing was hit this tick.
          if (hitActor == null) {
            params[0] = newX;
            params[1] = newY;

            target = game.toTileCoords(params[0], params[1], true);
            state[0] = (byte) (target[0]);
            state[1] = (byte) (target[1]);

            game.dirtyFlags |= 0x02;
          }
        }
      }
    }
  }

  /**
   * Initialises the effect for one launch. The packed settings give the frame delay and step, the
   * art id chooses damage, range and geometry, and the tile position is derived at the end. It
   * must run before update can move or hit.
   */
  final void start(int src_x, int src_y, short[][] effectFrames, int settings, int kind, int direction, int art,
                          Actor actor, int series) {
    flags  = settings;
    frames   = effectFrames;
    owner = actor;
    params[3] = 0;
    params[0] = (short) src_x;
    params[1] = (short) src_y;

    if (owner != null) {
      state[10] = (byte) owner.skillLevels[art][1];
    }

    // Step from bits 10-15: settings 0x1403 give step 5 and, in the low nibble, frame delay 3.
    state[2] = (byte) ((flags >> 10) & 0x3F);
    // direction sets both the travel direction (state[8]) and the starting animation (state[3]). Branches
    // below may reset the animation to 0.
    state[8] = state[3] = (byte) direction;

    // Kind 80 turns off the sweep in update and makes processHit end the effect without damage.
    if (art == 80) {
      state[4] = (byte) 80;
    } else {
      state[4] = (byte) (kind & 0xFF);
    }
    state[15] = (byte) art;

    state[5] = (byte) 0;
    state[6] = (byte) 0;
    state[9] = (byte) 1;
    state[7] = (byte) 0;
    state[11] = (byte) 0;
    state[12] = (byte) 0;
    frameTick = (byte) 0;
    speed  = (byte) 1;
    effectOffsets[0] = 0;
    effectOffsets[1] = 0;
    effectOffsets[2] = 0;
    effectOffsets[3] = 0;
    state[13] = (byte) series;
    state[14] = (byte) 1;
    params[4] = 0;

    // Loads effect offsets from the first frame of animation 0.
    readFrameInfo(0, 0, 2);

    // Owners with flags[13] equal to 1 or to the scene's mountType count as side 1, and the hit
    // sweep skips actors of that side.
    if (owner != null && (owner.flags[13] == 1 ||
                          owner.flags[13] == game.scene.mountType)) {
      state[12] = (byte) 1;
    }

    game.canvas.readPackedValue(game.canvas.shopSlots, art, 2, null);

    if(this.state[15] == 39) {
      // The roll is attrs[10] plus a random amount drawn over the attrs[10]..attrs[11] spread.
      params[4] = (short) (owner.attrs[10] + game.random(owner.attrs[11] - owner.attrs[10] + 1));
      if (owner.flags[70] == 3) {   // Short-range attack, without movement
        this.params[2] = 0;
      } else if (owner.flags[70] == 2) {
        this.params[2] = 120;
      } else {
        this.params[2] = 1720;
      }

      state[7] = (byte) 0;

      if(owner.flags[70] != 3) {
        // Moves the origin half a body out in the facing direction; the vertical part is skipped
        // for direction 0.
        params[0] += GameContext.directionDeltas[state[8]][0] * owner.bodyWidth / 2;
        if(state[8] != 0) params[1] += GameContext.directionDeltas[state[8]][1] * owner.bodyHeight / 2;
      }
      // Types 4 and 6 keep the direction as their animation; all others play animation 0.
      if(owner.flags[70] == 4 || owner.flags[70] == 6) {
      } else {
        state[3] = (byte) 0;
      }
      state[2] = (byte) owner.flags[73];
      if(owner.flags[70] == 2 || owner.flags[70] == 5 || owner.flags[70] == 6) { this.startX = params[0]; this.startY = params[1]; this.targetX = game.scene.attrs[0]; this.targetY = game.scene.attrs[1]; }
      state[11] = (byte) 1;
    } else
    if (this.state[15] == 20 + 60) {
      state[7] = (byte) 0;
      state[14] = (byte) 0;
      this.params[2] = 0;
    } else
    if (art == 14) {
      if(owner == game.scene) {
        // For the scene actor the damage range is recomputed from its stats; an overflowed upper
        // bound is replaced by 32000.
        owner.attrs[10] = (short) ((owner.attrs[23] * 9/10) + (owner.attrs[7] * 2));
        owner.attrs[11] = (short) (owner.attrs[23] + ((owner.attrs[23] * owner.attrs[8]) / 14) / owner.attrs[25] + (owner.attrs[7] * 2));
        if(owner.attrs[11] < 0) owner.attrs[11] = 32000;
      }
      if(owner == game.opponent) {
        // The opponent's roll is its base plus up to a tenth of it: attrs[10] 100 and attrs[7] 10
        // give 120 plus random(12).
        params[4] = (short) ((owner.attrs[10] + (owner.attrs[7] * 2)) + game.random((owner.attrs[10] + (owner.attrs[7] * 2) + 1)/10));
      } else {
        params[4] = (short) (owner.attrs[10] + game.random(owner.attrs[11] - owner.attrs[10] + 1));
      }

      params[2] = 72;
      state[7] = (byte) 0;

      params[0] += GameContext.directionDeltas[state[8]][0] * owner.bodyWidth / 2;
      if(state[8] != 0) params[1] += GameContext.directionDeltas[state[8]][1] * owner.bodyHeight / 2;
      this.startX = params[0]; this.startY = params[1];
      this.targetX = game.target.attrs[0]; this.targetY = game.target.attrs[1];
      state[3] = (byte) 0;

      state[11] = (byte) 1;
    } else {
      // These arts are stationary (range 0) and hit through the frame sweep.
      if (art == 15
       || art == 16
       || art == 17
       || art == 18
       || art == 19
       || art == 26
       || art == 31
       || art == 32
       || art == 33) {
        if (owner == game.scene) {
          owner.attrs[10] = (short) ((owner.attrs[23] * 9/10) + (owner.attrs[7] * 2) + ((game.scene.buffHeal) ? ((game.opponent.attrs[10] + (game.opponent.attrs[7] * 2)) * game.scene.skillLevels[18][1]) / 10 : 0));
          owner.attrs[11] = (short) (owner.attrs[23] + ((owner.attrs[23] * owner.attrs[8]) / 14) / owner.attrs[25] + (owner.attrs[7] * 2) + ((game.scene.buffHeal) ? ((game.opponent.attrs[10] + (game.opponent.attrs[7] * 2)) * game.scene.skillLevels[18][1]) / 10 : 0));
          if(owner.attrs[11] < 0) owner.attrs[11] = 32000;
        }
        params[2] = 0;
        state[7] = (byte) 0;

        // Kind 33 keeps its direction animation and loops 40 times.
        if(state[4] != 33) state[3] = (byte) 0;

        state[11] = (byte) 0;
        if(state[4] == 33) { params[5] = 40; }
        if(owner == game.opponent) {
          params[4] = (short) ((owner.attrs[10] + (owner.attrs[7] * 2)) + game.random((owner.attrs[10] + (owner.attrs[7] * 2) + 1)/10));
        } else {
          params[4] = (short) (owner.attrs[10] + game.random(owner.attrs[11] - owner.attrs[10] + 1));
        }
      } else
      if (art == 20
       || art == 21
       || art == 22
       || art == 23
       || art == 24) {
        params[4] = (short) (owner.attrs[10] + game.random(owner.attrs[11] - owner.attrs[10] + 1));

        // Arts 20-24 fly with step 18 toward a point about 100 pixels away. (50, 86) and (86, 50)
        // are roughly 100-pixel offsets at 30 and 60 degrees from an axis.
        params[2] = 1720;
        state[7] = (byte) 0;

        this.startX = src_x; this.startY = src_y;
        if(art == 20) {
          if(state[3] == 0) {
            this.targetX = src_x; this.targetY = src_y + 100;
          } else if(state[3] == 1) {
            this.targetX = src_x + 100; this.targetY = src_y;
          } else if(state[3] == 2) {
            this.targetX = src_x; this.targetY = src_y - 100;
          } else if(state[3] == 3) {
            this.targetX = src_x - 100; this.targetY = src_y;
          }
        } else if(art == 21) {
          if(state[3] == 0) {
            this.targetX = src_x - 50; this.targetY = src_y + 86;
          } else if(state[3] == 1) {
            this.targetX = src_x + 86; this.targetY = src_y + 50;
          } else if(state[3] == 2) {
            this.targetX = src_x - 50; this.targetY = src_y - 86;
          } else if(state[3] == 3) {
            this.targetX = src_x - 86; this.targetY = src_y + 50;
          }
        } else if(art == 22) {
          if(state[3] == 0) {
            this.targetX = src_x + 50; this.targetY = src_y + 86;
          } else if(state[3] == 1) {
            this.targetX = src_x + 86; this.targetY = src_y - 50;
          } else if(state[3] == 2) {
            this.targetX = src_x + 50; this.targetY = src_y - 86;
          } else if(state[3] == 3) {
            this.targetX = src_x - 86; this.targetY = src_y - 50;
          }
        } else if(art == 23) {
          if(state[3] == 0) {
            this.targetX = src_x - 86; this.targetY = src_y + 50;
          } else if(state[3] == 1) {
            this.targetX = src_x + 50; this.targetY = src_y + 86;
          } else if(state[3] == 2) {
            this.targetX = src_x - 86; this.targetY = src_y - 50;
          } else if(state[3] == 3) {
            this.targetX = src_x - 50; this.targetY = src_y + 86;
          }
        } else if(art == 24) {
          if(state[3] == 0) {
            this.targetX = src_x + 86; this.targetY = src_y + 50;
          } else if(state[3] == 1) {
            this.targetX = src_x + 50; this.targetY = src_y - 86;
          } else if(state[3] == 2) {
            this.targetX = src_x + 86; this.targetY = src_y - 50;
          } else if(state[3] == 3) {
            this.targetX = src_x - 50; this.targetY = src_y - 86;
          }
        }

        state[2] = 18;
        state[11] = (byte) 1;
      } else if (art == 28) {
        params[4] = (short) (this.owner.attrs[10] + game.random(this.owner.attrs[11] - this.owner.attrs[10] + 1));
        this.params[2] = 100;
        state[7] = (byte) 0;

        // Offset the origin from the owner's body
        if(state[8] % 2 != 0) {
          // Odd directions start slightly higher
          params[1] -= this.owner.bodyHeight / 3;
        }
        params[0] += GameContext.directionDeltas[state[8]][0] * this.owner.bodyWidth / 2;
        if(state[8] != 0) params[1] += GameContext.directionDeltas[state[8]][1] * this.owner.bodyHeight / 2;
        this.startX = params[0]; this.startY = params[1];
        state[3] = (byte) 0;
        state[2] = (byte) 4;
        state[11] = (byte) 1;
      }
    }

    // Tile coordinates for the final start position.
    short[] target = game.toTileCoords(params[0], params[1], true);

    state[0] = (byte) target[0];
    state[1] = (byte) target[1];
  }

  /**
   * Draws the current frame at the effect position shifted by viewOffset[6..7].
   */
  final void render(Graphics mapBuffer, final short[] bgclip) {
    if (state[3] >= 0) {
      int paintX = params[0] + game.viewOffset[6];
      int paintY = params[1] + game.viewOffset[7];
      // An index past the row's end draws the row's last frame.
      int frameToDraw = Math.min(state[5], frames[state[3]].length - 1);
      game.canvas.drawSprite(mapBuffer, frames[state[3]], paintX, paintY, frameToDraw, -1, bgclip);
    }
  }

}
