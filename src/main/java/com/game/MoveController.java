/*
 * Handles movement touches and what follows from them. It turns an actor's drop slots into pending
 * pickups and hands those to the battle actor when it steps near them. It also spawns units and
 * skill actions from the spawn table and keeps the item slot count. Several methods choose a spawn
 * entry by scanning spawnTable[1] for the first id whose mapIds value has bits 4 to 9 equal to a
 * wanted kind, and fall back to slot 0. The static toggled flag makes handleTouch alternate
 * between two phases, and queue keeps SkillAction objects in ascending params[1] order through
 * insertSorted.
 */
package com.game;

import java.util.Vector;

public final class MoveController {
   protected byte[][] directionDeltas;
   /**
    * Static, so a single flag drives the two-phase touch cycle for every MoveController;
    * handleTouch flips it after each touch that runs to the end.
    */
   static boolean toggled;
   protected GameContext game;
   protected GameCanvas tables;
   /**
    * Pickup entries as short[5]: value, x, y, type and amount, filled by planEvents and drained by
    * handleTouch.
    */
   protected Vector pending;
   /**
    * The constructor does not assign queue, so it must hold a Vector before insertSorted or
    * addQueuedUnit runs.
    */
   protected Vector queue;
   /** Other files' names for pending (pickups, spawns) and directionDeltas (offsets, spawnPoints). */
   protected Vector pickups, spawns;
   protected byte[][] offsets, spawnPoints;

   public MoveController(GameContext game) {
      // One Vector object backs pending, pickups and spawns, so an element added under any of
      // these names is seen under all three.
      this.pending = this.pickups = this.spawns = new Vector();
      // Row 0 is a zero offset, so the first event planEvents makes sits on the actor's own cell;
      // rows 1 to 4 are the steps (0,1), (1,0), (0,-1) and (-1,0).
      this.directionDeltas = this.offsets = this.spawnPoints = new byte[][]{{(byte)0, (byte)0}, {(byte)0, (byte)1}, {(byte)1, (byte)0}, {(byte)0, (byte)-1}, {(byte)-1, (byte)0}};
      this.game = game;
      // tables keeps the canvas reference held at construction; assigning game.canvas later does
      // not change it.
      this.tables = this.game.canvas;
   }

   // Binary insertion into the queue, ordered by params[1]
   private boolean insertSorted(SkillAction action) {
      boolean inserted;
      // An action with a negative state[3] is refused and false is returned; any other action is
      // inserted and true is returned.
      if(action.state[3] < 0) {
         inserted = false;
      } else {
         if(this.queue.size() == 0) {
            this.queue.addElement(action);
         } else {
            // Example: with keys 2, 5, 9, 14 and a new key of 7, the search ends with low at index
            // 1 and the action goes in at index 2, giving 2, 5, 7, 9, 14.
            short key = action.params[1];
            int high = this.queue.size() - 1;
            int mid = (high + 0) / 2;
            // A key equal to the head's key goes in front of it; a key equal to or above the
            // tail's key goes after it.
            if(key <= ((SkillAction)this.queue.elementAt(0)).params[1]) {
               this.queue.insertElementAt(action, 0);
            } else if(key < ((SkillAction)this.queue.elementAt(high)).params[1]) {
               int low = 0;

               while(true) {
                  // The key always lies strictly between the keys at low and high, so once the two
                  // are adjacent the action belongs right after low.
                  if(high - low <= 1) {
                     mid = low;
                     break;
                  }

                  short midKey = ((SkillAction)this.queue.elementAt(mid)).params[1];
                  // An equal key stops the search early, and the action is placed right after that
                  // match.
                  if(key == midKey) {
                     break;
                  }

                  if(key <= midKey) {
                     high = mid;
                     mid = low;
                  }

                  int next = (mid + high) / 2;
                  low = mid;
                  mid = next;
               }

               this.queue.insertElementAt(action, mid + 1);
            } else {
               this.queue.insertElementAt(action, high + 1);
            }
         }

         inserted = true;
      }

      return inserted;
   }

   /**
    * Returns 1 for codes 12 through 17 and 0 for any other code, as a byte and not a boolean.
    */
   static byte isTerrainCode(byte code) {
      switch(code) {
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
         return 1;
      default:
         return 0;
      }
   }

   public final void handleTouch(byte direction) {
      int code = this.game.accessState(2, 0, false);
      // The touch goes ahead when the state code from accessState(2, 0, false) is not in this
      // list, and always while toggled is set, so the list never refuses a second-phase touch.
      if(code != 0 && code != 8 && code != 15 && code != 18 && code != 19 && code != 24 && code != 31 && code != 32 && code != 40 && code != 42 && code != 43 && code != 44 && code != 48 && code != 51 && code != 54 && code != 55 && code != 56 && code != 57 && code != 58 && code != 59 || toggled) {
         // Only battle.vars[10] values 0, 1, 11 and 12 accept a touch; any other value ignores it.
         if(this.game.battle.vars[10] != 0 && this.game.battle.vars[10] != 1 && this.game.battle.vars[10] != 11 && this.game.battle.vars[10] != 12) {
            return;
         }

         if(this.game.battle.vars[10] != 6) {
            if(this.game.battle.vars[10] != 9) {
               this.game.battle.vars[6] = 0;
               if(!toggled) {
                  // First phase: start action 12 facing direction; the flip below then sets
                  // toggled.
                  this.game.battle.setAction(direction, direction, 12);
               } else {
                  // Second phase: the destination comes from the actor's position plus vars[22]
                  // and vars[9]. If findActorAt finds an actor there, the touch returns with
                  // toggled still set, so the next touch retries this phase.
                  short[] target = this.game.computeTarget(this.game.battle.pos[0], this.game.battle.pos[1], this.game.battle.vars[22], this.game.battle.vars[9]);
                  short targetX = target[0];
                  short targetY = target[1];
                  // bypassLock is raised only around the findActorAt call and is lowered on both
                  // ways out.
                  this.game.bypassLock = true;
                  if(this.game.findActorAt(targetX, targetY, this.game.battle, null, 3) != null) {
                     this.game.bypassLock = false;
                     return;
                  }

                  this.game.bypassLock = false;
                  this.game.battle.vars[22] = this.game.battle.vars[32];
                  this.game.battle.setAction(direction, direction, 0);

                  for(int i = 0; i < this.pending.size(); ++i) {
                     short[] item = (short[])this.pending.elementAt(i);
                     // An item is collected when the actor collides with a box that reaches 7 past
                     // the item's position on each side; an item at (100, 60) covers (93, 53) to
                     // (107, 67).
                     short[] area = new short[]{(short)(item[1] - 7), (short)(item[2] - 7), (short)(item[1] + 7), (short)(item[2] + 7)};
                     if(this.game.battle.collidesWith(area) && this.game.battle.giveItem(item[0], item[3], item[4], true)) {
                        this.pending.removeElementAt(i);
                        // Stepping i back after a removal keeps the element that shifted into
                        // index i from being skipped.
                        --i;
                     }
                  }
               }

               boolean next;
               if(!toggled) {
                  next = true;
               } else {
                  next = false;
               }

               // Flipping here makes touches alternate between the first and second phase.
               toggled = next;
            }
         }
      }

   }

   /**
    * Only mode 0 does anything. For each actor that has frames and whose flags[8] equals group,
    * iconIndex 5 clears the icon. Any other index sets the icon to row iconIndex of the
    * mapTriggers entry for the first kind-53 spawn slot, or slot 0 if there is none.
    */
   final void clearTargets(int mode, int group, int iconIndex) {
      switch(mode) {
      case 0:
         for(int i = 0; i < this.game.actors.size(); ++i) {
            Actor actor = (Actor)this.game.actors.elementAt(i);
            if(actor.frames != null && actor.flags[8] == group) {
               if(iconIndex == 5) {
                  actor.icon = null;
               } else {
                  int slot;
                  // The kind-53 scan runs again for each matching actor and gives the same slot
                  // every time.
                  for(slot = 0; slot < this.game.spawnTable[1].length; ++slot) {
                     short id = this.game.spawnTable[1][slot];
                     if((this.game.canvas.mapIds[id] >> 4 & 63) == 53) {
                        break;
                     }
                  }

                  if(slot >= this.game.spawnTable[1].length) {
                     slot = 0;
                  }

                  actor.icon = this.game.canvas.mapTriggers[this.game.spawnTable[1][slot]][iconIndex];
               }
            }
         }
         break;
      default:
      }
   }

   /**
    * Builds an actor from the first kind-36 spawn slot, or slot 0 if there is none. It places the
    * actor at x, y, tags it with group and variant, sets its level to value and appends it to
    * game.actors.
    */
   final void spawnUnit(int group, int variant, int x, int y, int value) {
      Actor actor = new Actor(this.game);

      int slot;
      for(slot = 0; slot < this.game.spawnTable[1].length; ++slot) {
         short id = this.game.spawnTable[1][slot];
         if((this.game.canvas.mapIds[id] >> 4 & 63) == 36) {
            break;
         }
      }

      if(slot >= this.game.spawnTable[1].length) {
         slot = 0;
      }

      short id = this.game.spawnTable[1][slot];
      int mapId = this.tables.mapIds[id];
      short[][] triggers = this.tables.mapTriggers[id];
      if(triggers == null) {
         // allocate is told whether the spawn entry has trigger data.
         actor.allocate(false);
      } else {
         actor.allocate(true);
      }

      actor.init(x, y, triggers, mapId, 0, id);
      this.game.actors.addElement(actor);
      actor.flags[8] = (byte)group;
      actor.flags[13] = (byte)variant;
      actor.setLevel(1, value, false);
      actor.setAction(actor.flags[11], actor.flags[11], 0);
      // Sets the low two bits of dirtyFlags and leaves the other bits as they were.
      this.game.dirtyFlags |= 3;
   }

   /**
    * Reuses the first queued action whose state[3] is negative and restarts it with its own index
    * i. When there is none, it builds a new SkillAction with index queue.size() + 1.
    */
   protected final void addQueuedUnit(int x, int y, int direction, int kind, int art, Actor source) {
      int slot;
      for(slot = 0; slot < this.game.spawnTable[1].length; ++slot) {
         short id = this.game.spawnTable[1][slot];
         if((this.tables.mapIds[id] >> 4 & 63) == kind) {
            break;
         }
      }

      if(slot >= this.game.spawnTable[1].length) {
         slot = 0;
      }

      boolean reused = false;
      for(int i = 0; i < this.queue.size(); ++i) {
         SkillAction action = (SkillAction)this.queue.elementAt(i);
         if(action.state[3] < 0) {
            // The action is removed before start so that insertSorted can place it again by its
            // new params[1]. If state[3] is still negative after start, insertSorted refuses it
            // and the action leaves the queue.
            this.queue.removeElementAt(i);
            short id = this.game.spawnTable[1][slot];
            action.start(x, y, this.tables.mapTriggers[id], this.tables.mapIds[id], kind, direction, art, source, i);
            this.insertSorted(action);
            reused = true;
            // At most one spent action is reused per call.
            break;
         }
      }

      if(!reused) {
         SkillAction action = new SkillAction(this.game);
         short id = this.game.spawnTable[1][slot];
         action.start(x, y, this.tables.mapTriggers[id], this.tables.mapIds[id], kind, direction, art, source, this.queue.size() + 1);
         this.insertSorted(action);
      }

   }

   /**
    * Rolls up to five drop slots of actor into pending pickup events. count numbers the events
    * made so far and also chooses the cell offset, so the first event lands on the actor's cell
    * (flags[0], flags[1]) and later ones on the neighbouring cells in directionDeltas order.
    */
   final void planEvents(Actor actor) {
      byte count = 0;
      short[] offset = new short[2];

      for(int slot = 0; slot < 5 && count < 5; ++slot) {
         int roll = this.game.randomInt(100);
         short baseX = (short)actor.flags[0];
         int cellX = this.directionDeltas[count][0] + baseX;
         short baseY = (short)actor.flags[1];
         int cellY = this.directionDeltas[count][1] + baseY;
         short[] event = new short[5];
         byte amount = 1;

         // flags[slot + 49] chooses the drop kind; a continue inside this switch moves on to the
         // next slot without making an event.
         switch(actor.flags[slot + 49]) {
         case 0:
            // A drop happens when roll is below flags[slot + 14] plus battle.bonuses[7]. Kind 0
            // also needs a positive attrs value, while kinds 1 to 4 accept zero.
            if(roll < actor.flags[slot + 14] + this.game.battle.bonuses[7] && actor.attrs[slot + 15] > 0) {
               event[3] = 4;
               int spread = this.game.randomInt(31) - 15;
               short base = actor.attrs[slot + 15];
               // The value is the base moved by spread percent, then multiplied by keyStates[2] +
               // 1. With a base of 200, spread -10 and keyStates[2] of 1, this gives (-20 + 200) *
               // 2 = 360.
               event[0] = (short)((spread * actor.attrs[slot + 15] / 100 + base) * (this.tables.keyStates[2] + 1));
               break;
            }
            continue;
         case 1:
            if(roll < actor.flags[slot + 14] + this.game.battle.bonuses[7] && actor.attrs[slot + 15] >= 0) {
               event[3] = 0;
               event[0] = actor.attrs[slot + 15];
               break;
            }
            continue;
         case 2:
            if(roll < actor.flags[slot + 14] + this.game.battle.bonuses[7] && actor.attrs[slot + 15] >= 0) {
               event[3] = 5;
               // Kinds 2, 3 and 4 give types 5, 6 and 7, with amount randomInt(3) + 1.
               amount = (byte)(this.game.randomInt(3) + 1);
               event[0] = actor.attrs[slot + 15];
               break;
            }
            continue;
         case 3:
            if(roll < actor.flags[slot + 14] + this.game.battle.bonuses[7] && actor.attrs[slot + 15] >= 0) {
               event[3] = 6;
               amount = (byte)(this.game.randomInt(3) + 1);
               event[0] = actor.attrs[slot + 15];
               break;
            }
            continue;
         case 4:
            if(roll < actor.flags[slot + 14] + this.game.battle.bonuses[7] && actor.attrs[slot + 15] >= 0) {
               event[3] = 7;
               amount = (byte)(this.game.randomInt(3) + 1);
               event[0] = actor.attrs[slot + 15];
               break;
            }
            continue;
         case 9:
            // Kind 9 never drops.
            continue;
         default:
            // Any kind other than 0 to 4 and 9 falls through and makes an event with value 0, type
            // 0 and amount 1, with no roll check.
            break;
         }

         ++count;
         count = (byte)count;
         // computeOffset fills offset from the cell coordinates, and that gives the event's x and
         // y.
         this.game.computeOffset(cellX, cellY, offset);
         event[1] = offset[0];
         event[2] = offset[1];
         event[4] = amount;
         this.pending.addElement(event);
      }

   }

   /**
    * Changes only battle.itemSlotsUsed; the stack sizes in itemStacks are read here but never
    * written.
    */
   final boolean adjustCount(int slot, int type, int delta, boolean force) {
      boolean allowed;
      // Types above 8 share one slot per stack. The count rises only when a positive delta meets
      // an empty stack, and falls only when a negative delta empties it. For example, a stack of 2
      // with delta -1 leaves the count alone, while delta -2 frees the slot.
      if(type > 8) {
         if(delta > 0) {
            if(this.game.battle.itemStacks[slot][2] <= 0) {
               this.game.battle.itemSlotsUsed++;
            }
         } else if(delta < 0 && this.game.battle.itemStacks[slot][2] + delta <= 0) {
            this.game.battle.itemSlotsUsed--;
         }
      } else if(delta > 0) {
         this.game.battle.itemSlotsUsed++;
      } else {
         this.game.battle.itemSlotsUsed--;
      }

      // Without force, the count is clamped to itemSlotLimit and the method returns false; with
      // force, it may exceed itemSlotLimit.
      if(this.game.battle.itemSlotsUsed > this.game.battle.itemSlotLimit && !force) {
         this.game.battle.itemSlotsUsed = this.game.battle.itemSlotLimit;
         allowed = false;
      } else {
         allowed = true;
      }

      return allowed;
   }

   /** ItemMenu's name for adjustCount. */
   final boolean giveItem(int slot, int type, int delta, boolean force) {
      return this.adjustCount(slot, type, delta, force);
   }

   /**
    * Calls battle.confirm() before any check, then returns false without acting unless
    * actor.flags[10] is 0, 1, 4 or 7. command[3] values 9 to 20 start action command[3] + 4 (14
    * gives 18), and 21 starts action 31. Any other value starts nothing but still returns true.
    */
   public final boolean applyCommand(Actor actor, byte[] command, byte direction) {
      boolean applied = true;
      this.game.battle.confirm();
      if(actor.flags[10] != 0 && actor.flags[10] != 1 && actor.flags[10] != 4 && actor.flags[10] != 7) {
         applied = false;
      } else {
         switch(command[3]) {
         case 9:
            actor.setAction(direction, direction, 13);
            break;
         case 10:
            actor.setAction(direction, direction, 14);
            break;
         case 11:
            actor.setAction(direction, direction, 15);
            break;
         case 12:
            actor.setAction(direction, direction, 16);
            break;
         case 13:
            actor.setAction(direction, direction, 17);
            break;
         case 14:
            actor.setAction(direction, direction, 18);
            break;
         case 15:
            actor.setAction(direction, direction, 19);
            break;
         case 16:
            actor.setAction(direction, direction, 20);
            break;
         case 17:
            actor.setAction(direction, direction, 21);
            break;
         case 18:
            actor.setAction(direction, direction, 22);
            break;
         case 19:
            actor.setAction(direction, direction, 23);
            break;
         case 20:
            actor.setAction(direction, direction, 24);
            break;
         case 21:
            actor.setAction(direction, direction, 31);
            break;
         default:
         }
      }

      return applied;
   }

   static {
      toggled = false;
   }
}
