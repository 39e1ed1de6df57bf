/*
 * Holds the state and helpers shared by the item, equipment and shop screens: cursor and paging
 * fields, a list of 11-short item rows in visibleItems, and static selection flags shared by every
 * instance. loadList builds that list from shop tables, carried stacks, worn-equipment layers,
 * gemIdTable or gem stacks. addItem and removeItem move items into and out of the battle stacks
 * and layers while keeping inventory informed. applyItem equips or unequips a row through tileRows
 * and battle stats, recalcStats previews the same change as the deltaA..deltaJ fields without
 * touching battle, and applyBonus adds or takes back scaled contributions. Input and painting pass
 * through update and draw into onSelect and onDraw, which do nothing here.
 */
package com.game;

import port.midp.api.ui.Graphics;

/**
 * Item, equipment and shop menu state. Item rows are 11 shorts: [0] id, [1] category (0 statSlots,
 * 1 bagSlots, 2 materialTable, 3 bannerSlots), [2] count, [3] slot, [4] enchant, [5] on sockets, [8]
 * refine, [9] bonus flag, [10] a per-table field copied with the row.
 */
public class ItemMenu {
   /**
    * The same object as context; methods here reach the battle, inventory, queues and screens
    * through it.
    */
   protected GameContext owner;
   // owner as TaskScreen names it (context).
   protected GameContext context;
   /**
    * Set to context.canvas in the constructor; methods use it and owner.canvas interchangeably for
    * the packed tables and drawing.
    */
   protected GameCanvas gameData;
   /**
    * deltaA..deltaJ are written only by recalcStats, all reset to 0 first: the changes in HP, MP,
    * two combined attack and defense figures, two bonus figures with stat-derived parts, then
    * bonus 4, 2, 3 and 5.
    */
   int deltaA;
   int deltaB;
   int deltaC;
   int deltaD;
   int deltaE;
   int deltaF;
   int deltaG;
   int deltaH;
   int deltaI;
   int deltaJ;
   /**
    * Static, so one value is shared by every menu; the constructor resets it to 0.
    */
   public static short flagA;
   /**
    * Static; findSlot sets it to 0 after opening a tab screen.
    */
   public static byte pendingFlag;
   /**
    * Static and starts at -1; resetMenu puts it back to -1, while the constructor leaves it alone.
    */
   protected static byte lastSelected = -1;
   /**
    * Static and shared; the constructor resets it to 0.
    */
   public static byte menuState;
   protected static byte selectedIndex;
   protected short scrollOffset;
   protected short pageIndex;
   protected short cursorIndex;
   protected short hoverIndex;
   protected byte tabIndex;
   protected byte[] slotBytes;
   /**
    * Three bytes; getCapacity treats counters[0] * counters[1] as the number of cells in one page.
    */
   protected byte[] counters;
   protected String[] wrappedLines;
   protected String[] descLines;
   /**
    * Filled by loadList mode 2: for each list row taken from battle.layers it holds that entry's
    * index in layers.
    */
   public short[] partyIds;
   /**
    * Rows for carried stacks with a positive count, built by loadList mode 2 in the same 11-short
    * layout.
    */
   public short[][] bagItems;
   /**
    * The current list in the 11-short row layout; loadList sets it to null first, so a source with
    * no matching rows leaves it null.
    */
   public short[][] visibleItems;
   /**
    * Filled by loadList mode 3: for each row it holds the source index in battle.gemIdTable.
    */
   public short[] jobIds;
   /**
    * Ten fixed action labels for the item menu, in the order they are displayed.
    */
   String[] menuLabels;
   protected byte subState;
   protected short columnWidth;
   protected byte scrollOffset3;
   protected short visibleCount;
   protected short rowCount;
   /**
    * Ten bytes, zeroed by clearWeights.
    */
   protected byte[] weights;

   /**
    * Resets all cursor, scroll and tab fields to 0 and allocates counters and weights. Because
    * flagA, menuState and selectedIndex are static, building a new menu resets them for every
    * instance, while lastSelected and pendingFlag keep their values.
    */
   public ItemMenu(GameContext context) {
      this.scrollOffset = 0;
      this.pageIndex = 0;
      this.cursorIndex = 0;
      this.hoverIndex = 0;
      this.tabIndex = 0;
      this.menuLabels = new String[]{"装备", "加点", "使用", "快捷", "精炼", "镶嵌", "附魔", "合成", "说明", "丢弃"};
      // Both names end up pointing at the one context object.
      this.owner = this.context = context;
      this.gameData = context.canvas;
      flagA = 0;
      this.pageIndex = 0;
      this.cursorIndex = 0;
      this.scrollOffset = 0;
      menuState = 0;
      this.hoverIndex = 0;
      selectedIndex = 0;
      this.counters = new byte[3];
      this.wrappedLines = null;
      this.descLines = null;
      this.subState = 0;
      this.columnWidth = 0;
      this.scrollOffset3 = 0;
      this.tabIndex = 0;
      this.visibleCount = 0;
      this.rowCount = 0;
      this.weights = new byte[10];
   }

   // Moves a grid cursor (rows x cols, last valid index maxIndex) according to the pressed key.
   static int slotOf(int index, int rows, int cols, int maxIndex, int param) {
      // Splits the flat index into a column and a row; for example index 7 with cols 4 gives
      // column 3 and row 1.
      int column = index % cols;
      int row = index / cols;
      switch(param) {
      // Keys 8 and 10 are turned into 21 and 22 and then handled like the other horizontal keys.
      case 8:
      case 10:
         byte mappedKey;
         if (param == 8) {
            mappedKey = 21;
         } else {
            mappedKey = 22;
         }

         // Rows above the last one are full width, so the column moves within all cols.
         if (row + 1 < rows) {
            column = GameCanvas.moveFocus(column, cols, mappedKey, 5);
         } else {
            // The last row holds only maxIndex % cols + 1 cells; with maxIndex 9 and cols 4 that
            // is 2 cells (indexes 8 and 9), so the column wraps within those.
            column = GameCanvas.moveFocus(column, maxIndex % cols + 1, mappedKey, 5);
         }
         break;
      // These keys move the row through all rows; the column is left unchanged.
      case 9:
      case 15:
      case 19:
      case 20:
         if (column < maxIndex % cols + 1) {
            row = GameCanvas.moveFocus(row, rows, param, 2);
         } else {
            row = GameCanvas.moveFocus(row, rows, param, 2);
         }
         break;
      case 11:
      case 13:
      case 21:
      case 22:
         if (row + 1 < rows) {
            column = GameCanvas.moveFocus(column, cols, param, 5);
         } else {
            column = GameCanvas.moveFocus(column, maxIndex % cols + 1, param, 5);
         }
         break;
      default:
         break;
      }

      // A move can land past the last item, so the result is clamped: with cols 4 and maxIndex 9,
      // moving down from index 7 gives row 2, column 3, that is 11, which becomes 9.
      return row * cols + column <= maxIndex ? row * cols + column : maxIndex;
   }

   /**
    * Draws the optional left and right labels in color 2 pixels
    * above baseline; a null text is skipped. The right label is placed margin pixels from the
    * right edge.
    */
   static void drawLabels(Graphics g, String leftText, String rightText, int margin, int baseline, int color) {
      g.setColor(color);
      if (leftText != null) {
         g.drawString(leftText, margin, baseline - 2, 36);
      }

      if (rightText != null) {
         g.drawString(rightText, GameCanvas.screenWidth - margin, baseline - 2, 40);
      }

   }

   // Number of gem sockets of an equipment item.
   final byte getSocketCount(int itemId) {
      // Field 21 of the statSlots row for itemId, narrowed to a byte.
      return (byte) this.gameData.readPackedValue(this.gameData.statSlots, itemId, 21, null);
   }

   /**
    * Reads a value of an item row from the table of its category, each table keeping it in a
    * different field. Category 2 ids carry the battle.materialIdOffset that loadList adds, so it is
    * taken off before the lookup. Any other category gives 0.
    */
   final int getStatValue(short[] item) {
      int value = 0;
      // Fields read per category: bannerSlots field 2, materialTable field 3, and field 11 for
      // both bagSlots and statSlots.
      if (item[1] == 3) {
         value = this.gameData.readPackedValue(this.owner.canvas.bannerSlots, item[0], 2, null);
      } else if (item[1] == 2) {
         value = this.gameData.readPackedValue(this.owner.canvas.materialTable, item[0] - this.owner.battle.materialIdOffset, 3, null);
      } else if (item[1] == 1) {
         value = this.gameData.readPackedValue(this.owner.canvas.bagSlots, item[0], 11, null);
      } else if (item[1] == 0) {
         value = this.gameData.readPackedValue(this.owner.canvas.statSlots, item[0] + 0, 11, null);
      }

      return value;
   }

   /**
    * Returns the vertical distance between two anchor points of equipSlots laid out around the
    * screen centre; for example, a from-point at y 40 and a to-point at y 100 give 60.
    */
   final short getStatDelta(int fromFrame, int fromPoint, int toFrame, int toPoint) {
      short fromY = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, fromFrame, fromPoint)[1];
      return (short)(this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, toFrame, toPoint)[1] - fromY);
   }

   /**
    * Leaves the menu: switches to the screen held in gameData.saveSlot, clears the static
    * selection, and drops queued and pending input.
    */
   final void resetMenu() {
      this.owner.setScreen(0, this.gameData.saveSlot, true);
      lastSelected = -1;
      selectedIndex = 0;
      this.owner.inputQueue.removeAllElements();
      this.gameData.resetInput();
      this.gameData.resetPointer();
      // Battle statics are reset only when a battle exists, since owner.battle can be null here.
      if (this.owner.battle != null) {
         BattleScene.initStatics();
      }

   }

   /**
    * Does nothing in this class; update routes every command and pointer here, so an override of
    * it receives all menu input.
    */
   void onSelect(int command, int pointer) {
   }

   // GameContext runs and paints every screen through update and draw.
   final void update(int command, int pointer) {
      this.onSelect(command, pointer);
   }

   final void draw(Graphics g) {
      // onDraw is empty here, so this paints nothing unless it is overridden.
      this.onDraw(g);
   }

   /**
    * Takes items out of carried storage. Slots 0 to 8 are single equipment rows in battle.layers,
    * category 3 is gemStacks, and anything else is itemStacks. Stack counts change by amount and
    * are clamped at 0; for example, a stack of 2 changed by -5 ends at 0.
    */
   final void removeItem(int itemId, int slot, int amount, int category, int enchant, int socket1, int socket2, int socket3, int refine, int bonusFlag) {
      // For equipment, amount is not used: exactly one row is removed.
      if (slot <= 8) {
         for(int index = 0; index < this.owner.battle.layers.size(); ++index) {
            short[] entry = (short[])this.owner.battle.layers.elementAt(index);
            // A row matches on id and fields 4 to 9 (enchant, sockets, refine, bonus flag); the
            // count in field 2 is not compared, and only the first match is removed.
            if (entry[0] == itemId && entry[4] == enchant && entry[5] == socket1 && entry[6] == socket2 && entry[7] == socket3 && entry[8] == refine && entry[9] == bonusFlag) {
               // Inventory is told about the removal before the row leaves layers, and the loop
               // returns at once, so a second identical row stays in place.
               this.owner.inventory.giveItem(itemId, slot, -1, false);
               this.owner.battle.layers.removeElementAt(index);
               return;
            }
         }
      } else if (category == 3) {
         // A negative amount against a stack that is already empty is ignored, so the counter
         // never goes below 0 and no change is recorded.
         if (amount >= 0 || this.owner.battle.gemStacks[itemId][2] > 0) {
            this.owner.battle.gemStacks[itemId][2] += amount;
            // Clamps at 0 when the removal is larger than the stack.
            if (this.owner.battle.gemStacks[itemId][2] <= 0) {
               this.owner.battle.gemStacks[itemId][2] = 0;
            }
         }
      } else if (amount >= 0 || this.owner.battle.itemStacks[itemId][2] > 0) {
         // Unlike gems, ordinary stacks also pass the amount to inventory before the local count
         // changes.
         this.owner.inventory.giveItem(itemId, slot, amount, false);
         this.owner.battle.itemStacks[itemId][2] += amount;
         if (this.owner.battle.itemStacks[itemId][2] <= 0) {
            this.owner.battle.itemStacks[itemId][2] = 0;
         }
      }

   }

   /**
    * Empty drawing hook called by draw.
    */
   void onDraw(Graphics g) {
   }

   /**
    * Draws the equipment screen frame for one of nine tabs, or a full-screen sprite when selected
    * is 9 or more. Every position comes from equipSlots anchor points around the screen centre.
    */
   final void drawSlot(Graphics g, int selected, int mode) {
      // Points 0 and 1 of frame selected give the frame's top-left and its bottom; the width
      // screenWidth - 2 * left keeps it centred, so left 10 on a 240-pixel screen gives a width of
      // 220.
      short[] coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 0);
      short left = coords[0];
      short top = coords[1];
      coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 1);
      this.gameData.drawTiledFrame(g, left, top, GameCanvas.screenWidth - left * 2, coords[1] - top, 12, 12, 7, 1);

      // Each tab except the selected one gets sprite 13, variant 1, at its icon point 5 pixels
      // lower; the selected tab is drawn afterwards with variant 0.
      for(int tab = 0; tab < 9; ++tab) {
         if (tab != selected) {
            coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, tab + 14, 0);
            this.gameData.drawSpriteFromVector(g, this.gameData.equipSlots, coords[0], coords[1] + 5, 13, 1, null);
         }
      }

      // The inner panel's top-left always comes from frame 0; only its bottom point depends on the
      // tab.
      coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, 0);
      short panelLeft = coords[0];
      short panelTop = coords[1];
      // Each tab has its own anchor point marking the panel bottom. The panel starts at panelTop +
      // 32 and is bottom - 2 - panelTop - 31 high, so panelTop 20 with a bottom at y 200 gives
      // 147.
      switch(selected) {
      case 0:
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 31);
         break;
      case 1:
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 18);
         break;
      case 2:
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 23);
         break;
      case 3:
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 16);
         break;
      case 4:
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 3);
         break;
      case 5:
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 5);
         break;
      case 6:
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 8);
         break;
      case 7:
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 5);
         break;
      case 8:
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected, 3);
         break;
      default:
         break;
      }

      this.gameData.drawTiledFrame(g, panelLeft + 5, panelTop + 32, GameCanvas.screenWidth - (panelLeft + 5) * 2, coords[1] - 2 - panelTop - 31, 16, 16, 6, 2);
      // Tabs 0 to 8 show their highlighted icon plus the tab's own frame (selected + 14) at the
      // centre.
      if (selected < 9) {
         coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, selected + 14, 0);
         this.gameData.drawSpriteFromVector(g, this.gameData.equipSlots, coords[0], coords[1] + 5, 13, 0, null);
         this.gameData.drawSpriteFromVector(g, this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 5, selected + 14, -1, null);
      } else {
         // Past the tabs, mode 0 shows frame 23 and mode 1 frame 24; any other mode draws neither.
         if (mode == 0) {
            this.gameData.drawSpriteFromVector(g, this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 23, -1, null);
         }

         if (mode == 1) {
            this.gameData.drawSpriteFromVector(g, this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 24, -1, null);
         }
      }

   }

   // Bit 1 draws the left arrow, bit 2 the mirrored right arrow.
   final void drawArrows(Graphics g, int x, int y, int sides) {
      if ((sides & 1) != 0) {
         this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots, x, y - 26, 5, 0, null);
      }

      if ((sides & 2) != 0) {
         this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots, GameCanvas.screenWidth - x - 26, y - 26, 5, 1, null);
      }

   }

   // The screens' names for drawArrows.
   final void drawFlags(Graphics g, int x, int y, int sides) {
      this.drawArrows(g, x, y, sides);
   }

   final void drawButtons(Graphics g, int x, int y, int sides) {
      this.drawArrows(g, x, y, sides);
   }

   /**
    * Draws text with the canvas sprite font instead of the platform font.
    */
   final void drawText(Graphics g, int x, int y, String text) {
      this.owner.canvas.drawStringSprites(g, x, y, text, null, 14, 5);
   }

   /**
    * Queues two elements for one entry, the text and then {0, petHp, monsterHp}; keep them
    * adjacent and in this order.
    */
   final void addEntry(String text, int petHp, int monsterHp) {
      int[] hpRecord = new int[]{0, petHp, monsterHp};
      this.owner.eventQueue.addElement(text);
      this.owner.eventQueue.addElement(hpRecord);
   }

   // Mode 0 equips the item into the slot, mode 1 takes off the item and returns its stats.
   final void applyItem(short[] item, int mode, int slot, boolean skipReturn) {
      // Mode 0 expects a carried row whose field 0 is the plain id. Mode 1 expects a worn row
      // whose field 0 is id + 1, and reads that row's gems from tileRows[slot], so the row must
      // still be in place when mode 1 runs.
      switch(mode) {
      case 0:
         // Worn ids are stored as id + 1 so that 0 can mean an empty slot; mode 1 and recalcStats
         // subtract the 1 again.
         this.owner.battle.tileRows[slot][0] = (short)(item[0] + 1);
         this.owner.battle.tileRows[slot][1] = item[1];
         this.owner.battle.tileRows[slot][2] = item[2];
         this.owner.battle.tileRows[slot][3] = item[3];
         this.owner.battle.tileRows[slot][4] = item[4];
         this.owner.battle.tileRows[slot][5] = item[5];
         this.owner.battle.tileRows[slot][6] = item[6];
         this.owner.battle.tileRows[slot][7] = item[7];
         this.owner.battle.tileRows[slot][8] = item[8];
         this.owner.battle.tileRows[slot][9] = item[9];
         this.owner.battle.tileRows[slot][10] = item[10];
         // stats[15..22] mirror the worn id + 1 for each slot; recalcStats and applyBonus scan
         // these to find sets and current gear.
         this.owner.battle.stats[slot + 15] = (short)(item[0] + 1);
         // Refining adds to stats[23] for a weapon (item[3] 1) and to stats[12] otherwise. With
         // field 13 equal to 4 and refine 3, armour adds 12, and a weapon adds 4 *
         // getMultiplier(3) * 3.
         if (item[8] > 0) {
            if (item[3] == 1) {
               this.owner.battle.stats[23] += this.gameData.readPackedValue(this.gameData.statSlots, item[0], 13, null) * GameContext.getMultiplier(item[8]) * 3;
            } else {
               this.owner.battle.stats[12] += this.gameData.readPackedValue(this.gameData.statSlots, item[0], 13, null) * item[8];
            }
         }

         // A flagged item adds a tenth of field 6, cut down to a whole number (57 gives 5), plus 5
         // to each bonus whose bit is set in field 8.
         if (item[9] > 0) {
            this.owner.battle.stats[23] += this.gameData.readPackedValue(this.gameData.statSlots, item[0], 6, null) / 10;
            int bonusMask = (short)this.gameData.readPackedValue(this.gameData.statSlots, item[0], 8, null);
            // A mask that reads negative is shifted up by 256, so -128 becomes 128 and bit 7 is
            // then counted.
            if (bonusMask < 0) {
               bonusMask = (short)(bonusMask + 256);
            }

            if (bonusMask > 0) {
               for(int bit = 0; bit < 8; ++bit) {
                  if ((bonusMask >> bit & 1) == 1) {
                     this.owner.battle.bonuses[bit] += 5;
                  }
               }
            }
         }

         // Socket gems are read from index 5 on, stored as id + 1 and looked up at battle.gemIdOffset +
         // gem - 1 in bagSlots; 0 is an empty socket.
         byte sockets = this.getSocketCount(item[0]);
         if (sockets > 0) {
            for(int socket = 0; socket < sockets; ++socket) {
               short gem = this.owner.battle.tileRows[slot][socket + 5];
               if (gem > 0) {
                  // Each gem has six values from bagSlots field 3 on: 0 to 2 go to stats[7..9] (2
                  // also adds 5 times its value to hpTotals[1]), 3 to bonus 0, 5 to bonus 4, and 4
                  // to stats[24] plus 5 times its value to stats[6].
                  for(int attr = 0; attr < 6; ++attr) {
                     short value = (short)this.gameData.readPackedValue(this.owner.canvas.bagSlots, this.owner.battle.gemIdOffset + gem - 1, attr + 3, null);
                     if (value != 0) {
                        if (attr < 3) {
                           this.owner.battle.stats[attr + 7] += value;
                           if (attr == 2) {
                              this.owner.battle.hpTotals[1] += value * 5;
                           }
                        } else if (attr == 3) {
                           this.owner.battle.bonuses[0] += value;
                        } else if (attr == 5) {
                           this.owner.battle.bonuses[4] += value;
                        } else {
                           this.owner.battle.stats[24] += value;
                           this.owner.battle.stats[6] += value * 5;
                        }
                     }
                  }
               }
            }
         }

         // The item leaves carried storage only after tileRows has been written, since removeItem
         // finds the layer row by matching these same fields.
         this.removeItem(item[0], item[3], -item[2], item[1], item[4], item[5], item[6], item[7], item[8], item[9]);
         // Rebuilds the carried list for the slot just used, so the equipped row no longer appears
         // in it.
         this.loadList(2, item[3] - 1);
         break;
      case 1:
         // Turns the worn row back into a carried row: the id loses its + 1 and the count becomes
         // 1.
         short[] removed = new short[]{(short)(item[0] - 1), item[1], 1, item[3], item[4], item[5], item[6], item[7], item[8], item[9], item[10]};
         // A worn value of 0 (empty slot) gives -1, and then nothing at all is undone.
         if (removed[0] >= 0) {
            // With skipReturn the stat contributions are taken back, but the item is not returned
            // to layers or inventory.
            if (!skipReturn) {
               this.owner.battle.layers.addElement(removed);
               this.owner.inventory.giveItem(removed[0], removed[3], removed[2], true);
            }

            // Undoes exactly what mode 0 added, looking up the table with item[0] - 1. This mode
            // leaves tileRows[slot] and stats[slot + 15] unchanged.
            if (item[8] > 0) {
               if (item[3] == 1) {
                  this.owner.battle.stats[23] -= this.gameData.readPackedValue(this.gameData.statSlots, item[0] - 1, 13, null) * GameContext.getMultiplier(item[8]) * 3;
               } else {
                  this.owner.battle.stats[12] -= this.gameData.readPackedValue(this.gameData.statSlots, item[0] - 1, 13, null) * item[8];
               }
            }

            if (item[9] > 0) {
               this.owner.battle.stats[23] -= this.gameData.readPackedValue(this.gameData.statSlots, item[0] - 1, 6, null) / 10;
               int bonusMask = (short)this.gameData.readPackedValue(this.gameData.statSlots, item[0] - 1, 8, null);
               if (bonusMask < 0) {
                  bonusMask = (short)(bonusMask + 256);
               }

               if (bonusMask > 0) {
                  for(int bit = 0; bit < 8; ++bit) {
                     if ((bonusMask >> bit & 1) == 1) {
                        this.owner.battle.bonuses[bit] -= 5;
                     }
                  }
               }
            }

            // The gem values are the same ones mode 0 added, now subtracted from the same stats,
            // bonuses and hpTotals.
            byte removedSockets = this.getSocketCount(item[0] - 1);
            if (removedSockets > 0) {
               for(int socket = 0; socket < removedSockets; ++socket) {
                  short gem = this.owner.battle.tileRows[slot][socket + 5];
                  if (gem > 0) {
                     for(int attr = 0; attr < 6; ++attr) {
                        short value = (short)this.gameData.readPackedValue(this.owner.canvas.bagSlots, this.owner.battle.gemIdOffset + gem - 1, attr + 3, null);
                        if (value != 0) {
                           if (attr < 3) {
                              this.owner.battle.stats[attr + 7] -= value;
                              if (attr == 2) {
                                 this.owner.battle.hpTotals[1] -= value * 5;
                              }
                           } else if (attr == 3) {
                              this.owner.battle.bonuses[0] -= value;
                           } else if (attr == 5) {
                              this.owner.battle.bonuses[4] -= value;
                           } else {
                              this.owner.battle.stats[24] -= value;
                              this.owner.battle.stats[6] -= value * 5;
                           }
                        }
                     }
                  }
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Adds count copies of an item row and returns true only when everything was stored. Stackable
    * items (item[3] above 8) go to gemStacks or itemStacks; equipment becomes a new row in
    * battle.layers.
    */
   final boolean addItem(short[] item, int count) {
      boolean added = false;
      if (item[3] > 8) {
         // Gem stacks are indexed by item id and updated without asking inventory.
         if (item[1] == 3) {
            this.owner.battle.gemStacks[item[0]][0] = item[0];
            this.owner.battle.gemStacks[item[0]][1] = item[1];
            // For example, a stack of 95 with item[2] 2 and count 3 reaches 101; it is cut to 99,
            // message 40 is shown and false is returned.
            this.owner.battle.gemStacks[item[0]][2] += item[2] * count;
            this.owner.battle.gemStacks[item[0]][3] = item[3];
            this.owner.battle.gemStacks[item[0]][4] = item[10];
            if (this.owner.battle.gemStacks[item[0]][2] > 99) {
               this.owner.battle.gemStacks[item[0]][2] = 99;
               DialogManager.getInstance(this.owner).showImage(this.owner.messages[40], null, 2);
            } else {
               added = true;
            }
         } else if (this.owner.inventory.giveItem(item[0], item[3], 1, false)) {
            this.owner.battle.itemStacks[item[0]][0] = item[0];
            this.owner.battle.itemStacks[item[0]][1] = item[1];
            this.owner.battle.itemStacks[item[0]][2] += item[2] * count;
            this.owner.battle.itemStacks[item[0]][3] = item[3];
            this.owner.battle.itemStacks[item[0]][4] = item[10];
            if (this.owner.battle.itemStacks[item[0]][2] > 99) {
               this.owner.battle.itemStacks[item[0]][2] = 99;
               DialogManager.getInstance(this.owner).showImage(this.owner.messages[40], null, 2);
            } else {
               added = true;
            }
         } else {
            // On refusal, message 39 is shown and the tab and page jump back to 0.
            DialogManager.getInstance(this.owner).showImage(this.owner.messages[39], null, 2);
            this.tabIndex = 0;
            this.pageIndex = 0;
         }
      } else if (this.owner.inventory.giveItem(item[0], 1, 1, false)) {
         // A fresh array with count 1 is stored, so the caller's row is not kept in layers.
         short[] entry = new short[]{item[0], item[1], 1, item[3], item[4], item[5], item[6], item[7], item[8], item[9], item[10]};
         this.owner.battle.layers.addElement(entry);
         // A few specific ids set quest flags or trigger extra events; event 32 is then triggered
         // for every piece of equipment added.
         if (item[0] == 13) {
            this.owner.questFlags[0] = 1;
            this.owner.triggerEvent(24);
         }

         if (item[0] == 41) {
            this.owner.triggerEvent(31);
         }

         if (item[0] == 175) {
            this.owner.questFlags[1] = 1;
         }

         if (item[0] == 176) {
            this.owner.questFlags[2] = 1;
         }

         if (item[0] == 177) {
            this.owner.questFlags[3] = 1;
         }

         if (item[0] == 178) {
            this.owner.questFlags[4] = 1;
         }

         if (item[0] == 208) {
            this.owner.questFlags[5] = 1;
         }

         if (item[0] == 223) {
            this.owner.questFlags[6] = 1;
         }

         if (item[0] == 227) {
            this.owner.questFlags[7] = 1;
         }

         this.owner.triggerEvent(32);
         added = true;
      } else {
         DialogManager.getInstance(this.owner).showImage(this.owner.messages[39], null, 2);
      }

      return added;
   }

   // Item count rounded up to whole pages of counters[0] * counters[1] cells.
   final short getCapacity() {
      // A null list counts as 0 items. With a 3 x 4 page (12 cells), 5 items give 12, 24 give 24,
      // and 25 give (25 / 12 + 1) * 12 = 36.
      int count = this.visibleItems != null ? this.visibleItems.length : 0;
      return (short)(count <= this.counters[0] * this.counters[1] ? this.counters[0] * this.counters[1] : (count % (this.counters[0] * this.counters[1]) == 0 ? count : (count / (this.counters[0] * this.counters[1]) + 1) * (this.counters[0] * this.counters[1])));
   }

   // RefineScreen's name for getCapacity.
   final short countVisibleItems() {
      return this.getCapacity();
   }

   final void closeWithPage(int key, int page) {
      // Moves among the nine tabs with the key; the new tab opens as screen tab + 6, the same
      // mapping findSlot uses.
      byte target = (byte)GameCanvas.moveFocus(page, 9, key, 5);
      this.owner.setScreen(0, target + 6, true);
      // Input queued before the switch is dropped and the queue is shrunk, so the new screen
      // starts with an empty queue.
      this.owner.inputQueue.removeAllElements();
      this.owner.inputQueue.trimToSize();
      this.owner.needsRedraw = true;
   }

   // Computes the stat changes (deltaA..deltaJ) of equipping the given item instead of the one worn in its slot.
   final void recalcStats(short[] item) {
      // Each sum below is built twice, once with item in place of the piece worn in slot item[3] -
      // 1 (new) and once for the gear as worn now (old). Only deltaA..deltaJ are written; battle
      // is only read.
      GameCanvas canvas = this.owner.canvas;
      BattleScene battle = this.owner.battle;
      this.deltaJ = 0;
      this.deltaI = 0;
      this.deltaH = 0;
      this.deltaG = 0;
      this.deltaF = 0;
      this.deltaE = 0;
      this.deltaD = 0;
      this.deltaC = 0;
      this.deltaB = 0;
      this.deltaA = 0;
      // The old and new sums start at 0 and are filled in separate passes for sets, base stats,
      // enchantment, gems, refine and the bonus flag.
      short oldHp = 0;
      short oldMp = 0;
      short oldBonus0 = 0;
      short oldBonus1 = 0;
      short oldBonus2 = 0;
      short oldBonus3 = 0;
      short oldBonus4 = 0;
      short oldBonus5 = 0;
      short newBonus0 = 0;
      short newBonus1 = 0;
      short newBonus2 = 0;
      short newBonus3 = 0;
      short newBonus4 = 0;
      short newBonus5 = 0;
      byte newSet1 = 0;
      byte newSet2 = 0;
      byte newSet3 = 0;
      byte newSet4 = 0;

      // Set bonuses with the new item worn in its slot.
      for(int slot = 0; slot < 8; ++slot) {
         // In the new pass, the item's own table row stands in for whatever is worn in its slot.
         byte setId;
         byte setSize;
         if (item[3] - 1 == slot) {
            setId = (byte)canvas.readPackedValue(canvas.statSlots, item[0], 17, null);
            setSize = (byte)canvas.readPackedValue(canvas.statSlots, item[0], 16, null);
         } else {
            // An empty slot (stored id 0) has no set to count.
            if (battle.stats[slot + 15] == 0) {
               continue;
            }

            setId = (byte)canvas.readPackedValue(canvas.statSlots, battle.stats[slot + 15] - 1, 17, null);
            setSize = (byte)canvas.readPackedValue(canvas.statSlots, battle.stats[slot + 15] - 1, 16, null);
         }

         // newSet1..newSet4 remember the set ids already handled, so each complete set's bonus is
         // added once per pass, not once for every piece worn.
         if (setId > 0 && newSet1 != setId && newSet2 != setId && newSet3 != setId && newSet4 != setId) {
            if (newSet1 == 0) {
               newSet1 = setId;
            } else if (newSet2 == 0) {
               newSet2 = setId;
            } else if (newSet3 == 0) {
               newSet3 = setId;
            } else if (newSet4 == 0) {
               newSet4 = setId;
            }

            // Counts the pieces of this set, taking the new item's slot from the item itself.
            byte pieces = 0;

            for(int other = 0; other < 8; ++other) {
               if (item[3] - 1 == other) {
                  if (canvas.readPackedValue(canvas.statSlots, item[0], 17, null) == setId) {
                     ++pieces;
                  }
               } else if (battle.stats[other + 15] != 0) {
                  if (canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, 17, null) == setId) {
                     ++pieces;
                  }
               }
            }

            // The bonus applies only when at least setSize pieces are present; for example, a set
            // of size 3 needs three matching slots.
            if (pieces >= setSize) {
               // Every piece of the completed set adds its own bonus values, not just the piece
               // that triggered the check.
               for(int other = 0; other < 8; ++other) {
                  byte otherSet;
                  if (item[3] - 1 == other) {
                     otherSet = (byte)canvas.readPackedValue(canvas.statSlots, item[0], 17, null);
                  } else {
                     if (battle.stats[other + 15] == 0) {
                        continue;
                     }

                     otherSet = (byte)canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, 17, null);
                  }

                  if (otherSet == setId) {
                     short bonusMask;
                     if (item[3] - 1 == other) {
                        bonusMask = (short)canvas.readPackedValue(canvas.statSlots, item[0], 18, null);
                     } else {
                        if (battle.stats[other + 15] == 0) {
                           continue;
                        }

                        bonusMask = (short)canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, 18, null);
                     }

                     // Field 18 is the set-bonus mask. Its values are packed from field 19:
                     // attrIndex advances only on set bits, so with mask 0b101, bit 0 reads field
                     // 19 and bit 2 reads field 20.
                     if (bonusMask > 0) {
                        byte attrIndex = 0;

                        // Bits 6 and 7 still advance attrIndex but are not added to any of the six
                        // bonuses.
                        for(int bit = 0; bit < 8; ++bit) {
                           if ((bonusMask >> bit & 1) == 1) {
                              short value;
                              if (item[3] - 1 == other) {
                                 value = (short)canvas.readPackedValue(canvas.statSlots, item[0], attrIndex + 19, null);
                              } else {
                                 if (battle.stats[other + 15] == 0) {
                                    continue;
                                 }

                                 value = (short)canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, attrIndex + 19, null);
                              }

                              if (bit == 0) {
                                 newBonus0 += value;
                              }

                              if (bit == 1) {
                                 newBonus1 += value;
                              }

                              if (bit == 2) {
                                 newBonus2 += value;
                              }

                              if (bit == 3) {
                                 newBonus3 += value;
                              }

                              if (bit == 4) {
                                 newBonus4 += value;
                              }

                              if (bit == 5) {
                                 newBonus5 += value;
                              }

                              ++attrIndex;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // The old pass repeats the set logic with no substitution.
      byte oldSet1 = 0;
      byte oldSet2 = 0;
      byte oldSet3 = 0;
      byte oldSet4 = 0;

      // Set bonuses of the equipment as it is worn now.
      for(int slot = 0; slot < 8; ++slot) {
         // Only filled slots are looked up, using the stored id minus 1.
         if (battle.stats[slot + 15] != 0) {
            byte setId = (byte)canvas.readPackedValue(canvas.statSlots, battle.stats[slot + 15] - 1, 17, null);
            byte setSize = (byte)canvas.readPackedValue(canvas.statSlots, battle.stats[slot + 15] - 1, 16, null);
            if (setId > 0 && oldSet1 != setId && oldSet2 != setId && oldSet3 != setId && oldSet4 != setId) {
               if (oldSet1 == 0) {
                  oldSet1 = setId;
               } else if (oldSet2 == 0) {
                  oldSet2 = setId;
               } else if (oldSet3 == 0) {
                  oldSet3 = setId;
               } else if (oldSet4 == 0) {
                  oldSet4 = setId;
               }

               byte pieces = 0;

               for(int other = 0; other < 8; ++other) {
                  if (battle.stats[other + 15] != 0 && canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, 17, null) == setId) {
                     ++pieces;
                  }
               }

               // Same threshold and per-piece bonus sum as the new pass.
               if (pieces >= setSize) {
                  for(int other = 0; other < 8; ++other) {
                     if (battle.stats[other + 15] != 0 && canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, 17, null) == setId) {
                        short bonusMask = (short)canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, 18, null);
                        if (bonusMask > 0) {
                           byte attrIndex = 0;

                           for(int bit = 0; bit < 8; ++bit) {
                              if ((bonusMask >> bit & 1) == 1) {
                                 short value = (short)canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, attrIndex + 19, null);
                                 if (bit == 0) {
                                    oldBonus0 += value;
                                 }

                                 if (bit == 1) {
                                    oldBonus1 += value;
                                 }

                                 if (bit == 2) {
                                    oldBonus2 += value;
                                 }

                                 if (bit == 3) {
                                    oldBonus3 += value;
                                 }

                                 if (bit == 4) {
                                    oldBonus4 += value;
                                 }

                                 if (bit == 5) {
                                    oldBonus5 += value;
                                 }

                                 ++attrIndex;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Base stats of the new item.
      short newAttack = (short)canvas.readPackedValue(canvas.statSlots, item[0], 6, null);
      short newDefense = (short)canvas.readPackedValue(canvas.statSlots, item[0], 7, null);
      // Field 2 is a six-bit mask whose values are packed from field 3. Bit 4 also adds 5 times
      // its value to HP and bit 5 5 times to MP; for example, a value of 2 under bit 4 gives
      // newStat9 2 and newHp 10.
      short attrMask = (short)canvas.readPackedValue(canvas.statSlots, item[0], 2, null);
      short newHp = 0;
      short newMp = 0;
      short newStat7 = 0;
      short newStat8 = 0;
      short newStat9 = 0;
      short newStat24 = 0;
      if (attrMask > 0) {
         byte attrIndex = 0;

         for(int bit = 0; bit < 6; ++bit) {
            if ((attrMask >> bit & 1) == 1) {
               short value = (short)canvas.readPackedValue(canvas.statSlots, item[0], attrIndex + 3, null);
               switch(bit) {
               case 0:
                  newHp += value;
                  break;
               case 1:
                  newMp += value;
                  break;
               case 2:
                  newStat7 += value;
                  break;
               case 3:
                  newStat8 += value;
                  break;
               case 4:
                  newStat9 += value;
                  newHp += value * 5;
                  break;
               case 5:
                  newStat24 += value;
                  newMp += value * 5;
                  break;
               default:
                  break;
               }

               ++attrIndex;
            }
         }
      }

      // Field 8 is the item's own bonus mask, with packed values from field 9 onward.
      short newBonusMask = (short)canvas.readPackedValue(canvas.statSlots, item[0], 8, null);
      if (newBonusMask > 0) {
         byte attrIndex = 0;

         for(int bit = 0; bit < 8; ++bit) {
            if ((newBonusMask >> bit & 1) == 1) {
               short value = (short)canvas.readPackedValue(canvas.statSlots, item[0], attrIndex + 9, null);
               if (bit == 0) {
                  newBonus0 += value;
               }

               if (bit == 1) {
                  newBonus1 += value;
               }

               if (bit == 2) {
                  newBonus2 += value;
               }

               if (bit == 3) {
                  newBonus3 += value;
               }

               if (bit == 4) {
                  newBonus4 += value;
               }

               if (bit == 5) {
                  newBonus5 += value;
               }

               ++attrIndex;
            }
         }
      }

      // Enchantment of the new item (weapon slot only).
      int enchantValue = 0;
      // Enchantments count only on a weapon (slot 1). The enchant id indexes bagSlots at item[4] +
      // battle.enchantIdOffset - 1, and its positive fields 7, 5, 6, 9 and 8 go to bonus 4, 3, 0, 1 and 5 in
      // that order.
      if (item[4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 7, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 7, null);
         }
      }

      newBonus4 = (short)(enchantValue + newBonus4);
      enchantValue = 0;
      if (item[4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 5, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 5, null);
         }
      }

      newBonus3 = (short)(enchantValue + newBonus3);
      enchantValue = 0;
      if (item[4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 6, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 6, null);
         }
      }

      newBonus0 = (short)(enchantValue + newBonus0);
      enchantValue = 0;
      if (item[4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 9, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 9, null);
         }
      }

      newBonus1 = (short)(enchantValue + newBonus1);
      enchantValue = 0;
      if (item[4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 8, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, item[4] + battle.enchantIdOffset - 1, 8, null);
         }
      }

      newBonus5 = (short)(newBonus5 + enchantValue);

      // Base stats of the item worn in that slot now.
      int equippedId = battle.stats[item[3] + 14] - 1;
      // equippedId is the id worn in slot item[3] - 1, since stats[item[3] + 14] is stats[15 +
      // item[3] - 1]; for example, item[3] 3 reads stats[17]. A stored 0 gives -1, and the old
      // base, gem and refine values then stay 0.
      short oldAttack = 0;
      short oldDefense = 0;
      short oldStat7 = 0;
      short oldStat8 = 0;
      short oldStat9 = 0;
      short oldStat24 = 0;
      if (equippedId >= 0) {
         oldAttack = (short)canvas.readPackedValue(canvas.statSlots, equippedId, 6, null);
         oldDefense = (short)canvas.readPackedValue(canvas.statSlots, equippedId, 7, null);
         short oldAttrMask = (short)canvas.readPackedValue(canvas.statSlots, equippedId, 2, null);
         if (oldAttrMask > 0) {
            byte attrIndex = 0;

            for(int bit = 0; bit < 6; ++bit) {
               if ((oldAttrMask >> bit & 1) == 1) {
                  short value = (short)canvas.readPackedValue(canvas.statSlots, equippedId, attrIndex + 3, null);
                  switch(bit) {
                  case 0:
                     oldHp += value;
                     break;
                  case 1:
                     oldMp += value;
                     break;
                  case 2:
                     oldStat7 += value;
                     break;
                  case 3:
                     oldStat8 += value;
                     break;
                  case 4:
                     oldStat9 += value;
                     oldHp += value * 5;
                     break;
                  case 5:
                     oldStat24 += value;
                     oldMp += value * 5;
                     break;
                  default:
                     break;
                  }

                  ++attrIndex;
               }
            }
         }

         short oldBonusMask = (short)canvas.readPackedValue(canvas.statSlots, equippedId, 8, null);
         if (oldBonusMask > 0) {
            byte attrIndex = 0;

            for(int bit = 0; bit < 8; ++bit) {
               if ((oldBonusMask >> bit & 1) == 1) {
                  short value = (short)canvas.readPackedValue(canvas.statSlots, equippedId, attrIndex + 9, null);
                  if (bit == 0) {
                     oldBonus0 += value;
                  }

                  if (bit == 1) {
                     oldBonus1 += value;
                  }

                  if (bit == 2) {
                     oldBonus2 += value;
                  }

                  if (bit == 3) {
                     oldBonus3 += value;
                  }

                  if (bit == 4) {
                     oldBonus4 += value;
                  }

                  if (bit == 5) {
                     oldBonus5 += value;
                  }

                  ++attrIndex;
               }
            }
         }
      }

      // Enchantment of the item worn in the weapon slot.
      enchantValue = 0;
      // The old enchantment comes from the worn weapon row tileRows[0] and counts only when the
      // new item is also a weapon, so weapon is compared with weapon.
      if (battle.tileRows[0][4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 7, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 7, null);
         }
      }

      oldBonus4 = (short)(oldBonus4 + enchantValue);
      enchantValue = 0;
      if (battle.tileRows[0][4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 5, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 5, null);
         }
      }

      oldBonus3 = (short)(oldBonus3 + enchantValue);
      enchantValue = 0;
      if (battle.tileRows[0][4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 6, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 6, null);
         }
      }

      oldBonus0 = (short)(enchantValue + oldBonus0);
      enchantValue = 0;
      if (battle.tileRows[0][4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 9, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 9, null);
         }
      }

      oldBonus1 = (short)(enchantValue + oldBonus1);
      enchantValue = 0;
      if (battle.tileRows[0][4] > 0 && item[3] == 1) {
         if (canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 8, null) > 0) {
            enchantValue = canvas.readPackedValue(canvas.bagSlots, battle.tileRows[0][4] + battle.enchantIdOffset - 1, 8, null);
         }
      }

      oldBonus5 = (short)(oldBonus5 + enchantValue);

      // Gems socketed into the item worn now.
      if (equippedId >= 0) {
         // The worn item's gems are read from its tileRows row, with the same mapping as the new
         // item below.
         byte sockets = this.getSocketCount(equippedId);
         if (sockets > 0) {
            for(int socket = 0; socket < sockets; ++socket) {
               // tileRows uses the 0-based slot, so item[3] - 1 selects the row being replaced.
               short gem = battle.tileRows[item[3] - 1][socket + 5];
               if (gem > 0) {
                  for(int attr = 0; attr < 6; ++attr) {
                     short value = (short)canvas.readPackedValue(canvas.bagSlots, battle.gemIdOffset + gem - 1, attr + 3, null);
                     if (value != 0) {
                        switch(attr) {
                        case 0:
                           oldStat7 += value;
                           break;
                        case 1:
                           oldStat8 += value;
                           break;
                        case 2:
                           oldStat9 += value;
                           oldHp += value * 5;
                           break;
                        case 3:
                           oldBonus0 += value;
                           break;
                        case 4:
                           oldStat24 += value;
                           oldMp += value * 5;
                           break;
                        case 5:
                           oldBonus4 += value;
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }
            }
         }
      }

      // Gems socketed into the new item.
      byte newSockets = this.getSocketCount(item[0]);
      // The new item's gems come from its own row, fields 5 and up, each stored as gem id + 1.
      if (newSockets > 0) {
         for(int socket = 0; socket < newSockets; ++socket) {
            short gem = item[socket + 5];
            if (gem > 0) {
               for(int attr = 0; attr < 6; ++attr) {
                  short value = (short)canvas.readPackedValue(canvas.bagSlots, battle.gemIdOffset + gem - 1, attr + 3, null);
                  if (value != 0) {
                     switch(attr) {
                     case 0:
                        newStat7 += value;
                        break;
                     case 1:
                        newStat8 += value;
                        break;
                     case 2:
                        newStat9 += value;
                        newHp += value * 5;
                        break;
                     case 3:
                        newBonus0 += value;
                        break;
                     case 4:
                        newStat24 += value;
                        newMp += value * 5;
                        break;
                     case 5:
                        newBonus4 += value;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }
         }
      }

      // Refine levels.
      if (item[8] > 0) {
         // Refining uses the same formulas as applyItem, but here it raises the new attack or
         // defense figure instead of battle stats.
         if (item[3] == 1) {
            newAttack = (short)(this.gameData.readPackedValue(this.gameData.statSlots, item[0], 13, null) * GameContext.getMultiplier(item[8]) * 3 + newAttack);
         } else {
            newDefense = (short)(this.gameData.readPackedValue(this.gameData.statSlots, item[0], 13, null) * item[8] + newDefense);
         }
      }

      // The worn row's refine level is applied to the worn id: stats[15] - 1 and tileRows[0][8]
      // for the weapon, equippedId for other slots.
      if (battle.tileRows[item[3] - 1][8] > 0) {
         if (item[3] == 1) {
            oldAttack += this.gameData.readPackedValue(this.gameData.statSlots, battle.stats[15] - 1, 13, null) * GameContext.getMultiplier(battle.tileRows[0][8]) * 3;
         } else {
            oldDefense += this.gameData.readPackedValue(this.gameData.statSlots, equippedId, 13, null) * battle.tileRows[item[3] - 1][8];
         }
      }

      // Special bonus of weapons flagged in entry 9.
      if (item[9] > 0 && item[3] == 1) {
         // The bonus flag counts here only for weapons: a tenth of field 6 in attack plus 5 to
         // each of bonuses 0 to 5 whose bit is set in field 8.
         newAttack += this.gameData.readPackedValue(this.gameData.statSlots, item[0], 6, null) / 10;
         short specialMask = (short)this.gameData.readPackedValue(this.gameData.statSlots, item[0], 8, null);
         if (specialMask > 0) {
            for(int bit = 0; bit < 8; ++bit) {
               if ((specialMask >> bit & 1) == 1) {
                  if (bit == 0) {
                     newBonus0 += 5;
                  }

                  if (bit == 1) {
                     newBonus1 += 5;
                  }

                  if (bit == 2) {
                     newBonus2 += 5;
                  }

                  if (bit == 3) {
                     newBonus3 += 5;
                  }

                  if (bit == 4) {
                     newBonus4 += 5;
                  }

                  if (bit == 5) {
                     newBonus5 += 5;
                  }
               }
            }
         }
      }

      // The worn weapon's flag is read from its tileRows row and priced through stats[15] - 1.
      if (battle.tileRows[item[3] - 1][9] > 0 && item[3] == 1) {
         oldAttack += this.gameData.readPackedValue(this.gameData.statSlots, battle.stats[15] - 1, 6, null) / 10;
         short specialMask = (short)canvas.readPackedValue(canvas.statSlots, battle.stats[15] - 1, 8, null);
         if (specialMask > 0) {
            for(int bit = 0; bit < 8; ++bit) {
               if ((specialMask >> bit & 1) == 1) {
                  if (bit == 0) {
                     oldBonus0 += 5;
                  }

                  if (bit == 1) {
                     oldBonus1 += 5;
                  }

                  if (bit == 2) {
                     oldBonus2 += 5;
                  }

                  if (bit == 3) {
                     oldBonus3 += 5;
                  }

                  if (bit == 4) {
                     oldBonus4 += 5;
                  }

                  if (bit == 5) {
                     oldBonus5 += 5;
                  }
               }
            }
         }
      }

      // Each delta is new minus old, so 0 means equipping makes no difference to that figure.
      this.deltaA = newHp - oldHp;
      this.deltaB = newMp - oldMp;
      // This simplifies to twice the change in stat 7 plus the change in attack; for example, stat
      // 7 going from 1 to 3 and attack from 15 to 20 gives 9.
      this.deltaC = (newStat7 + battle.stats[7] - oldStat7) * 2 + (newAttack - oldAttack) - battle.stats[7] * 2;
      // The change in defense plus the change in stat 8.
      int defenseChange = newDefense - oldDefense + (battle.stats[8] + newStat8 - oldStat8) - battle.stats[8];
      // deltaD adds the stat 9 change to defenseChange; the battle terms cancel out.
      this.deltaD = newStat9 + battle.stats[9] - oldStat9 + defenseChange - battle.stats[9];
      // Stat 8 counts once per full 28 points, so only whole steps crossed matter: 50 rising by 6
      // gives 56 / 28 - 50 / 28 = 1.
      int bonusChange = newBonus0 - oldBonus0 + (battle.stats[8] + newStat8 - oldStat8) / 28 - battle.stats[8] / 28;
      // In the same way stat 24 counts per 14: 27 rising by 2 gives 29 / 14 - 27 / 14 = 1, which
      // is added to bonusChange.
      this.deltaE = (newStat24 + battle.stats[24] - oldStat24) / 14 + bonusChange - battle.stats[24] / 14;
      // deltaF combines the bonus 1 change with the same stat 8 step term.
      this.deltaF = newBonus1 - oldBonus1 + (battle.stats[8] + newStat8 - oldStat8) / 28 - battle.stats[8] / 28;
      // The remaining deltas are plain differences of bonuses 4, 2, 3 and 5.
      this.deltaG = newBonus4 - oldBonus4;
      this.deltaH = newBonus2 - oldBonus2;
      this.deltaI = newBonus3 - oldBonus3;
      this.deltaJ = newBonus5 - oldBonus5;
   }

   /**
    * Reads three records from row recipeId of gearSlots; record i uses fields 3(i+1), 3(i+1)+1 and
    * 3(i+1)+2 for kind, id and amount, so record 1 reads fields 6, 7 and 8. Kind 0 leaves the
    * record all zero; kinds 1 to 3 add a slot and a further value from statSlots, materialTable or
    * bagSlots.
    */
   final short[][] readItemRecords(int recipeId) {
      // Each record is {kind, id, amount, slot, extra}.
      short[][] records = new short[3][5];

      for(int index = 0; index < records.length; ++index) {
         byte kind = (byte)this.gameData.readPackedValue(this.gameData.gearSlots, recipeId, (index + 1) * 3, null);
         // The id is read as a signed byte and moved back into 0..255, so a stored 200 reads as
         // -56 and becomes 200 again.
         int id = (byte)this.gameData.readPackedValue(this.gameData.gearSlots, recipeId, (index + 1) * 3 + 1, null);
         if (id < 0) {
            id = (short)(id + 256);
         }

         byte amount = (byte)this.gameData.readPackedValue(this.gameData.gearSlots, recipeId, (index + 1) * 3 + 2, null);
         records[index][0] = kind;
         // A kind other than 1 to 3 still stores id and amount, but fields 3 and 4 stay 0.
         if (records[index][0] != 0) {
            records[index][1] = (short)id;
            records[index][2] = amount;
            if (records[index][0] == 1) {
               records[index][3] = (short)this.gameData.readPackedValue(this.gameData.statSlots, records[index][1], 1, null);
               records[index][4] = (short)this.gameData.readPackedValue(this.gameData.statSlots, records[index][1], 14, null);
            } else if (records[index][0] == 2) {
               records[index][3] = (short)this.gameData.readPackedValue(this.gameData.materialTable, records[index][1], 2, null);
               records[index][4] = (short)this.gameData.readPackedValue(this.gameData.materialTable, records[index][1], 6, null);
            } else if (records[index][0] == 3) {
               records[index][3] = (short)this.gameData.readPackedValue(this.gameData.bagSlots, records[index][1], 1, null);
               records[index][4] = (short)this.gameData.readPackedValue(this.gameData.bagSlots, records[index][1], 14, null);
            }
         }
      }

      return records;
   }

   final void clearWeights() {
      for(int index = 0; index < this.weights.length; ++index) {
         this.weights[index] = 0;
      }

   }

   // Fills visibleItems: mode 1 shop stock, 2 carried items for a slot, 3 shortcut table, 4 gems.
   final void loadList(int mode, int slot) {
      // Cleared first, so a mode with no rows, or an unknown mode, leaves the list null.
      this.visibleItems = null;
      // Shop mode counts the rows first to size the array exactly, then fills it in the same table
      // order: statSlots, bagSlots, materialTable, bannerSlots.
      if (mode == 1) {
         int count = 0;

         // Rows run from 0 through size() / 2 - 2, so a size of 20 visits rows 0 to 8.
         for(int index = 0; index <= this.owner.canvas.statSlots.size() / 2 - 2; ++index) {
            // A row is on sale when bit shopId of its shop field (12, or 5 for materialTable, 3 for
            // bannerSlots) is set.
            if ((this.gameData.readPackedValue(this.gameData.statSlots, index, 12, null) >> this.owner.shopId & 1) == 1) {
               ++count;
            }
         }

         // bagSlots uses the same shop field 12 as statSlots.
         for(int index = 0; index <= this.owner.canvas.bagSlots.size() / 2 - 2; ++index) {
            if ((this.gameData.readPackedValue(this.gameData.bagSlots, index, 12, null) >> this.owner.shopId & 1) == 1) {
               ++count;
            }
         }

         for(int index = 0; index <= this.owner.canvas.materialTable.size() / 2 - 2; ++index) {
            if ((this.gameData.readPackedValue(this.gameData.materialTable, index, 5, null) >> this.owner.shopId & 1) == 1) {
               ++count;
            }
         }

         for(int index = 0; index <= this.owner.canvas.bannerSlots.size() / 2 - 2; ++index) {
            if ((this.gameData.readPackedValue(this.gameData.bannerSlots, index, 3, null) >> this.owner.shopId & 1) == 1) {
               ++count;
            }
         }

         // With no stock, visibleItems stays null.
         if (count > 0) {
            // The fill loops repeat the counting tests exactly, so row ends at count; changing one
            // test without its twin would overrun or leave empty rows.
            this.visibleItems = new short[count][11];
            int row = 0;

            for(int index = 0; index <= this.owner.canvas.statSlots.size() / 2 - 2; ++index) {
               if ((this.gameData.readPackedValue(this.gameData.statSlots, index, 12, null) >> this.owner.shopId & 1) == 1) {
                  // Field 3 of the row comes from table field 1 (field 2 for materialTable), field
                  // 10 from fields 14, 14, 6 and 10 in table order, and shop rows always have
                  // count 1.
                  int itemSlot = this.gameData.readPackedValue(this.gameData.statSlots, index, 1, null);
                  this.visibleItems[row][0] = (short)index;
                  this.visibleItems[row][1] = 0;
                  this.visibleItems[row][2] = 1;
                  this.visibleItems[row][3] = (short)itemSlot;
                  this.visibleItems[row][4] = 0;
                  this.visibleItems[row][5] = 0;
                  this.visibleItems[row][6] = 0;
                  this.visibleItems[row][7] = 0;
                  this.visibleItems[row][8] = 0;
                  this.visibleItems[row][9] = 0;
                  this.visibleItems[row][10] = (short)this.gameData.readPackedValue(this.gameData.statSlots, index, 14, null);
                  ++row;
               }
            }

            for(int index = 0; index <= this.owner.canvas.bagSlots.size() / 2 - 2; ++index) {
               if ((this.gameData.readPackedValue(this.gameData.bagSlots, index, 12, null) >> this.owner.shopId & 1) == 1) {
                  int itemSlot = this.gameData.readPackedValue(this.gameData.bagSlots, index, 1, null);
                  this.visibleItems[row][0] = (short)index;
                  this.visibleItems[row][1] = 1;
                  this.visibleItems[row][2] = 1;
                  this.visibleItems[row][3] = (short)itemSlot;
                  this.visibleItems[row][4] = 0;
                  this.visibleItems[row][5] = 0;
                  this.visibleItems[row][6] = 0;
                  this.visibleItems[row][7] = 0;
                  this.visibleItems[row][8] = 0;
                  this.visibleItems[row][9] = 0;
                  this.visibleItems[row][10] = (short)this.gameData.readPackedValue(this.gameData.bagSlots, index, 14, null);
                  ++row;
               }
            }

            for(int index = 0; index <= this.owner.canvas.materialTable.size() / 2 - 2; ++index) {
               if ((this.gameData.readPackedValue(this.gameData.materialTable, index, 5, null) >> this.owner.shopId & 1) == 1) {
                  int itemSlot = this.gameData.readPackedValue(this.gameData.materialTable, index, 2, null);
                  // Category 2 ids carry the battle.materialIdOffset, which getStatValue takes off
                  // again.
                  this.visibleItems[row][0] = (short)(this.owner.battle.materialIdOffset + index);
                  this.visibleItems[row][1] = 2;
                  this.visibleItems[row][2] = 1;
                  this.visibleItems[row][3] = (short)itemSlot;
                  this.visibleItems[row][4] = 0;
                  this.visibleItems[row][5] = 0;
                  this.visibleItems[row][6] = 0;
                  this.visibleItems[row][7] = 0;
                  this.visibleItems[row][8] = 0;
                  this.visibleItems[row][9] = 0;
                  this.visibleItems[row][10] = (short)this.gameData.readPackedValue(this.gameData.materialTable, index, 6, null);
                  ++row;
               }
            }

            for(int index = 0; index <= this.owner.canvas.bannerSlots.size() / 2 - 2; ++index) {
               if ((this.gameData.readPackedValue(this.gameData.bannerSlots, index, 3, null) >> this.owner.shopId & 1) == 1) {
                  int itemSlot = this.gameData.readPackedValue(this.gameData.bannerSlots, index, 1, null);
                  this.visibleItems[row][0] = (short)index;
                  this.visibleItems[row][1] = 3;
                  this.visibleItems[row][2] = 1;
                  this.visibleItems[row][3] = (short)itemSlot;
                  this.visibleItems[row][4] = 0;
                  this.visibleItems[row][5] = 0;
                  this.visibleItems[row][6] = 0;
                  this.visibleItems[row][7] = 0;
                  this.visibleItems[row][8] = 0;
                  this.visibleItems[row][9] = 0;
                  this.visibleItems[row][10] = (short)this.gameData.readPackedValue(this.gameData.bannerSlots, index, 10, null);
                  ++row;
               }
            }
         }
      } else if (mode == 2) {
         // stackCount sizes bagItems; listCount sizes the displayed list.
         int stackCount = 0;
         int listCount = 0;

         for(int index = 0; index < this.owner.battle.itemStacks.length; ++index) {
            if (this.owner.battle.itemStacks[index][2] > 0) {
               ++stackCount;
               // Stacks are listed only for slot values above 7.
               if (slot > 7) {
                  ++listCount;
               }
            }
         }

         for(int index = 0; index < this.owner.battle.layers.size(); ++index) {
            short[] entry = (short[])this.owner.battle.layers.elementAt(index);
            // Reads as (matching slot and count above 0) or slot 10, so slot 10 lists every layer
            // row; slot 3 lists only rows whose field 3 is 4.
            if (entry[3] - 1 == slot && entry[2] > 0 || slot == 10) {
               ++listCount;
            }
         }

         for(int index = 0; index < this.owner.battle.gemStacks.length; ++index) {
            // Gems are listed only for slot 10.
            if (this.owner.battle.gemStacks[index][2] > 0 && slot == 10) {
               ++listCount;
            }
         }

         // Rows are added in the same order they were counted: layers, then stacks, then gems.
         if (listCount > 0) {
            this.visibleItems = new short[listCount][11];
            // Only rows taken from layers get an index here; rows for stacks and gems keep 0.
            this.partyIds = new short[listCount];
            int row = 0;

            for(int index = 0; index < this.owner.battle.layers.size(); ++index) {
               short[] entry = (short[])this.owner.battle.layers.elementAt(index);
               if (entry[3] - 1 == slot && entry[2] > 0 || slot == 10) {
                  // The layers index lets later code find this exact row, which the row's contents
                  // alone might not identify.
                  this.partyIds[row] = (short)index;
                  this.visibleItems[row][0] = entry[0];
                  this.visibleItems[row][1] = entry[1];
                  this.visibleItems[row][2] = entry[2];
                  this.visibleItems[row][3] = entry[3];
                  this.visibleItems[row][4] = entry[4];
                  this.visibleItems[row][5] = entry[5];
                  this.visibleItems[row][6] = entry[6];
                  this.visibleItems[row][7] = entry[7];
                  this.visibleItems[row][8] = entry[8];
                  this.visibleItems[row][9] = entry[9];
                  this.visibleItems[row][10] = entry[10];
                  ++row;
               }
            }

            // Stack rows carry no enchant, socket or refine data, so those fields are 0.
            if (slot > 7) {
               for(int index = 0; index < this.owner.battle.itemStacks.length; ++index) {
                  if (this.owner.battle.itemStacks[index][2] > 0) {
                     this.visibleItems[row][0] = (short)index;
                     this.visibleItems[row][1] = this.owner.battle.itemStacks[index][1];
                     this.visibleItems[row][2] = this.owner.battle.itemStacks[index][2];
                     this.visibleItems[row][3] = this.owner.battle.itemStacks[index][3];
                     this.visibleItems[row][4] = 0;
                     this.visibleItems[row][5] = 0;
                     this.visibleItems[row][6] = 0;
                     this.visibleItems[row][7] = 0;
                     this.visibleItems[row][8] = 0;
                     this.visibleItems[row][9] = 0;
                     this.visibleItems[row][10] = this.owner.battle.itemStacks[index][4];
                     ++row;
                  }
               }
            }

            // Gem rows come last, after layers and stacks.
            if (slot == 10) {
               for(int index = 0; index < this.owner.battle.gemStacks.length; ++index) {
                  if (this.owner.battle.gemStacks[index][2] > 0) {
                     this.visibleItems[row][0] = (short)index;
                     this.visibleItems[row][1] = this.owner.battle.gemStacks[index][1];
                     this.visibleItems[row][2] = this.owner.battle.gemStacks[index][2];
                     this.visibleItems[row][3] = this.owner.battle.gemStacks[index][3];
                     this.visibleItems[row][4] = 0;
                     this.visibleItems[row][5] = 0;
                     this.visibleItems[row][6] = 0;
                     this.visibleItems[row][7] = 0;
                     this.visibleItems[row][8] = 0;
                     this.visibleItems[row][9] = 0;
                     this.visibleItems[row][10] = this.owner.battle.gemStacks[index][4];
                     ++row;
                  }
               }
            }
         }

         // bagItems is built whenever any stack has items, whatever slot was asked for.
         if (stackCount > 0) {
            this.bagItems = new short[stackCount][11];
            int row = 0;

            for(int index = 0; index < this.owner.battle.itemStacks.length; ++index) {
               if (this.owner.battle.itemStacks[index][2] > 0) {
                  this.bagItems[row][0] = (short)index;
                  this.bagItems[row][1] = this.owner.battle.itemStacks[index][1];
                  this.bagItems[row][2] = this.owner.battle.itemStacks[index][2];
                  this.bagItems[row][3] = this.owner.battle.itemStacks[index][3];
                  this.bagItems[row][4] = 0;
                  this.bagItems[row][5] = 0;
                  this.bagItems[row][6] = 0;
                  this.bagItems[row][7] = 0;
                  this.bagItems[row][8] = 0;
                  this.bagItems[row][9] = 0;
                  this.bagItems[row][10] = this.owner.battle.itemStacks[index][4];
                  ++row;
               }
            }
         }
      } else if (mode == 3) {
         // Mode 3 lists gemIdTable entries whose mapped slot equals slot.
         int count = 0;

         for(int index = 0; index < this.owner.battle.gemIdTable.length; ++index) {
            if (this.owner.battle.gemIdTable[index][0] != 0) {
               int entrySlot;
               // Field 3 maps to a slot: 1 or less gives 0, 2 to 8 give field 3 minus 1, and above
               // 8 gives 8; for example, 5 gives 4 and 12 gives 8.
               if (this.owner.battle.gemIdTable[index][3] > 1) {
                  if (this.owner.battle.gemIdTable[index][3] > 8) {
                     entrySlot = 8;
                  } else {
                     entrySlot = this.owner.battle.gemIdTable[index][3] - 1;
                  }
               } else {
                  entrySlot = 0;
               }

               if (entrySlot == slot) {
                  ++count;
               }
            }
         }

         // The same mapping is repeated in the fill pass, so the counts stay in step.
         if (count > 0) {
            this.visibleItems = new short[count][11];
            // jobIds[row] keeps the gemIdTable index behind each row.
            this.jobIds = new short[count];
            int row = 0;

            for(int index = 0; index < this.owner.battle.gemIdTable.length; ++index) {
               if (this.owner.battle.gemIdTable[index][0] != 0) {
                  int entrySlot;
                  if (this.owner.battle.gemIdTable[index][3] > 1) {
                     if (this.owner.battle.gemIdTable[index][3] > 8) {
                        entrySlot = 8;
                     } else {
                        entrySlot = this.owner.battle.gemIdTable[index][3] - 1;
                     }
                  } else {
                     entrySlot = 0;
                  }

                  if (entrySlot == slot) {
                     this.jobIds[row] = (short)index;
                     // [3] below 9 is equipment (category 0), 9 to 14 category 1, 15 and up
                     // category 2 with its id taken from materialTable field 1 plus battle.materialIdOffset.
                     if (this.owner.battle.gemIdTable[index][3] < 9) {
                        this.visibleItems[row][0] = this.owner.battle.gemIdTable[index][1];
                        this.visibleItems[row][1] = 0;
                     } else if (this.owner.battle.gemIdTable[index][3] < 15) {
                        this.visibleItems[row][0] = this.owner.battle.gemIdTable[index][1];
                        this.visibleItems[row][1] = 1;
                     } else {
                        this.visibleItems[row][0] = (short)(this.gameData.readPackedValue(this.gameData.materialTable, this.owner.battle.gemIdTable[index][1], 1, null) + this.owner.battle.materialIdOffset);
                        this.visibleItems[row][1] = 2;
                     }

                     this.visibleItems[row][2] = 1;
                     this.visibleItems[row][3] = this.owner.battle.gemIdTable[index][3];
                     this.visibleItems[row][4] = 0;
                     this.visibleItems[row][5] = 0;
                     this.visibleItems[row][6] = 0;
                     this.visibleItems[row][7] = 0;
                     this.visibleItems[row][8] = 0;
                     this.visibleItems[row][9] = 0;
                     this.visibleItems[row][10] = this.owner.battle.gemIdTable[index][4];
                     ++row;
                  }
               }
            }
         }
      } else if (mode == 4) {
         // Mode 4 lists every gem stack with a positive count.
         int count = 0;

         for(int index = 0; index < this.owner.battle.gemStacks.length; ++index) {
            if (this.owner.battle.gemStacks[index][2] > 0) {
               ++count;
            }
         }

         if (count > 0) {
            // Fields 4 to 9 are left at the 0 given by array creation.
            this.visibleItems = new short[count][11];
            int row = 0;

            for(int index = 0; index < this.owner.battle.gemStacks.length; ++index) {
               if (this.owner.battle.gemStacks[index][2] > 0) {
                  // Field 0 comes from the stack's own field 0, which addItem sets to the gem id.
                  this.visibleItems[row][0] = this.owner.battle.gemStacks[index][0];
                  this.visibleItems[row][1] = this.owner.battle.gemStacks[index][1];
                  this.visibleItems[row][2] = this.owner.battle.gemStacks[index][2];
                  this.visibleItems[row][3] = this.owner.battle.gemStacks[index][3];
                  // The stack's field 4 holds what addItem copied from the row's field 10.
                  this.visibleItems[row][10] = this.owner.battle.gemStacks[index][4];
                  ++row;
               }
            }
         }
      }

   }

   // PetBattleScreen's name for loadList.
   final void itemLabelsSetup(int mode, int slot) {
      this.loadList(mode, slot);
   }

   // Adds factor times the set bonuses of the worn equipment and the stats of the given item.
   final void applyBonus(int itemId, int factor) {
      // factor scales every contribution, so 1 adds and -1 takes back; for example, a value of 4
      // with factor -1 adds -4. The set bonuses of all worn equipment are always applied, and the
      // item's own stats only when itemId is 0 or more.
      GameCanvas canvas = this.owner.canvas;
      BattleScene battle = this.owner.battle;
      byte set1 = 0;
      byte set2 = 0;
      byte set3 = 0;
      byte set4 = 0;

      // Scans the eight worn slots in stats[15..22], where 0 is empty and other values are id + 1.
      for(int slot = 0; slot < 8; ++slot) {
         if (battle.stats[slot + 15] != 0) {
            byte setId = (byte)canvas.readPackedValue(canvas.statSlots, battle.stats[slot + 15] - 1, 17, null);
            byte setSize = (byte)canvas.readPackedValue(canvas.statSlots, battle.stats[slot + 15] - 1, 16, null);
            // As in recalcStats, up to four handled set ids are remembered so each complete set is
            // applied once.
            if (setId > 0 && set1 != setId && set2 != setId && set3 != setId && set4 != setId) {
               if (set1 == 0) {
                  set1 = setId;
               } else if (set2 == 0) {
                  set2 = setId;
               } else if (set3 == 0) {
                  set3 = setId;
               } else if (set4 == 0) {
                  set4 = setId;
               }

               byte pieces = 0;

               for(int other = 0; other < 8; ++other) {
                  if (battle.stats[other + 15] != 0 && canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, 17, null) == setId) {
                     ++pieces;
                  }
               }

               // Bonuses apply only once the set has at least setSize pieces; then every piece
               // adds its own field 18 bonuses.
               if (pieces >= setSize) {
                  for(int other = 0; other < 8; ++other) {
                     if (battle.stats[other + 15] != 0 && canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, 17, null) == setId) {
                        int bonusMask = (short)canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, 18, null);
                        // A negative mask is shifted up by 256, so -1 becomes 255 and all eight
                        // bits count.
                        if (bonusMask < 0) {
                           bonusMask = (short)(bonusMask + 256);
                        }

                        if (bonusMask > 0) {
                           byte attrIndex = 0;

                           for(int bit = 0; bit < 8; ++bit) {
                              if ((bonusMask >> bit & 1) == 1) {
                                 short value = (short)canvas.readPackedValue(canvas.statSlots, battle.stats[other + 15] - 1, attrIndex + 19, null);
                                 // Values are packed from field 19, one per set bit, and bonus
                                 // index bit receives value times factor.
                                 battle.bonuses[bit] = (short)(value * factor + battle.bonuses[bit]);
                                 ++attrIndex;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // A negative itemId applies set bonuses only.
      if (itemId >= 0) {
         short attack = (short)canvas.readPackedValue(canvas.statSlots, itemId, 6, null);
         // Field 6 goes to stats[23] and field 7 to stats[12], each times factor.
         battle.stats[23] = (short)(attack * factor + battle.stats[23]);
         short defense = (short)canvas.readPackedValue(canvas.statSlots, itemId, 7, null);
         battle.stats[12] = (short)(defense * factor + battle.stats[12]);
         // Field 2 mask, with values packed from field 3 as in recalcStats.
         byte attrMask = (byte)canvas.readPackedValue(canvas.statSlots, itemId, 2, null);
         if (attrMask > 0) {
            byte attrIndex = 0;

            for(int bit = 0; bit < 6; ++bit) {
               if ((attrMask >> bit & 1) == 1) {
                  short value = (short)canvas.readPackedValue(canvas.statSlots, itemId, attrIndex + 3, null);
                  // Bit 5 goes to stats[24] and 5 times its value to stats[6].
                  if (bit == 5) {
                     battle.stats[24] += value * factor;
                     battle.stats[6] = (short)(value * factor * 5 + battle.stats[6]);
                  } else {
                     // Bits 0 to 4 go to stats[5] to stats[9].
                     battle.stats[bit + 5] += value * factor;
                     // Bit 0 also raises hpTotals[1] by the same amount.
                     if (bit == 0) {
                        battle.hpTotals[1] += value * factor;
                     }

                     // Bit 4 adds 5 times its value to hpTotals[1]; for example, a value of 2 with
                     // factor 1 adds 10.
                     if (bit == 4) {
                        battle.hpTotals[1] = value * factor * 5 + battle.hpTotals[1];
                     }
                  }

                  ++attrIndex;
               }
            }
         }

         // Read through a byte and shifted up by 256 when negative, so a stored 255 reads as -1
         // and becomes 255.
         int bonusMask = (byte)canvas.readPackedValue(canvas.statSlots, itemId, 8, null);
         if (bonusMask < 0) {
            bonusMask = (short)(bonusMask + 256);
         }

         if (bonusMask > 0) {
            byte attrIndex = 0;

            for(int bit = 0; bit < 8; ++bit) {
               if ((bonusMask >> bit & 1) == 1) {
                  short value = (short)canvas.readPackedValue(canvas.statSlots, itemId, attrIndex + 9, null);
                  battle.bonuses[bit] = (short)(value * factor + battle.bonuses[bit]);
                  ++attrIndex;
               }
            }
         }
      }

   }

   /**
    * Maps a pointer position to one of the nine tabs and opens that tab's screen.
    */
   public final void findSlot(int x, int y) {
      int hit = -1;

      for(int tab = 0; tab < 9; ++tab) {
         // Tab icons are points 0 to 8 of frame 14; each hit box reaches 26 pixels left and right
         // and 15 up and down from that point.
         short[] coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 14, tab);
         // hit is overwritten on every match, so where boxes overlap the later tab wins.
         hit = x <= coords[0] + 26 && x >= coords[0] - 26 && y <= coords[1] + 15 && y >= coords[1] - 15 ? tab : hit;
      }

      // A touch outside every box leaves the screen unchanged.
      if (hit != -1) {
         // Tab t opens screen t + 6, so tab 0 opens 6 and tab 8 opens 14, the same as
         // closeWithPage; queued input is dropped after the switch.
         this.owner.setScreen(0, hit + 6, true);
         this.owner.inputQueue.removeAllElements();
         this.owner.inputQueue.trimToSize();
         this.owner.needsRedraw = true;
         pendingFlag = 0;
      }

   }

   static {
      // Sets selectedIndex to 0 when the class loads, before any instance exists; the constructor
      // and resetMenu set it again.
      selectedIndex = 0;
   }
}
