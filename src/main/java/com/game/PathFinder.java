/*
 * Finds grid paths over cellFlags, where bit 0 marks a blocked cell. Cells are blocked through
 * block, unblock and loadBlockedCells, and then search runs a best-first walk from a start cell to
 * a target over the given direction offsets. The walk uses the PathNode kept for each cell in
 * nodes, and every search resets them all. A node's cost is its Manhattan distance to the target
 * plus its step count from the start. When the target is reached, path is rebuilt as {x, y} pairs
 * from the first step through the target, leaving out the start; otherwise path stays empty.
 */
package com.game;

import java.lang.reflect.Array;
import java.util.Vector;

public final class PathFinder {
   Vector openList;
   Vector closedNodes;
   /**
    * Indexed [y][x]; block and unblock touch only bit 0 and keep the other bits as they are.
    */
   protected int[][] cellFlags;
   Vector path;
   protected short[][] directions;
   protected PathNode[][] nodes;
   PathNode current;
   short startX = 0;
   short startY = 0;
   short targetX = 0;
   short targetY = 0;
   protected GameContext owner;

   /**
    * Allocates height rows by width columns and one PathNode per cell; height must be at least 1,
    * since the node array reads cellFlags[0] for its width.
    */
   public PathFinder(GameContext owner, short[][] directions, int width, int height) {
      this.owner = owner;
      this.directions = directions;
      this.cellFlags = (int[][]) Array.newInstance(int.class, new int[]{height, width});
      this.openList = new Vector(10);
      this.closedNodes = new Vector(10);
      this.path = new Vector();
      this.nodes = (PathNode[][]) Array.newInstance(PathNode.class, new int[]{this.cellFlags.length, this.cellFlags[0].length});

      for(short row = 0; row < this.cellFlags.length; ++row) {
         int col = 0;

         for(; col < this.cellFlags[0].length; ++col) {
            this.nodes[row][col] = new PathNode(this, (short)col, row);
         }
      }

      this.current = new PathNode(this, (short)0, (short)0);
   }

   /**
    * Marks the node open and compares it only with the head. A cost no higher than the head's puts
    * it in front and anything else goes to the back, so the list is not kept in full cost order.
    */
   private void insertOrdered(PathNode node) {
      node.state = 1;
      if(this.openList.size() == 0) {
         this.openList.addElement(node);
      } else if(node.cost <= ((PathNode)this.openList.elementAt(0)).cost) {
         this.openList.insertElementAt(node, 0);
      } else {
         this.openList.addElement(node);
      }
   }

   private void updateCost(PathNode node) {
      // Example: for a node at (3, 4), a target at (5, 1) and a parent 2 steps from the start,
      // distance is 2 + 3 = 5, pathLength is 3 and cost is 8. node.parent must be set first.
      int distance = Math.abs(Math.abs(node.x - this.targetX) + Math.abs(node.y - this.targetY));
      node.pathLength = node.parent.pathLength + 1;
      node.cost = distance + node.pathLength;
   }

   final void block(int x, int y) {
      // Arguments come as x then y, while the grid is indexed [y][x].
      this.cellFlags[y][x] |= 1;
   }

   final void search(short startX, short startY, short targetX, short targetY, short[][] directions) {
      this.path.removeAllElements();
      this.openList.removeAllElements();
      this.closedNodes.removeAllElements();
      this.startX = startX;
      this.startY = startY;
      this.targetX = targetX;
      this.targetY = targetY;
      this.directions = directions;

      for(short row = 0; row < this.cellFlags.length; ++row) {
         for(short col = 0; col < this.cellFlags[0].length; ++col) {
            this.nodes[row][col].parent = null;
            this.nodes[row][col].x = col;
            this.nodes[row][col].y = row;
            this.nodes[row][col].state = 0;
         }
      }

      // The start is a fresh node outside nodes, with no parent and a cost of Integer.MAX_VALUE.
      // The walk back from the target therefore stops after the first step, and the start's own
      // cell can still be opened from a neighbour.
      this.current = new PathNode(this, startX, startY);
      this.current.cost = Integer.MAX_VALUE;
      this.insertOrdered(this.current);

      do {
         // The target check runs only when a node becomes current, so the search ends once the
         // target reaches the head of the open list.
         if(this.current.x == this.targetX && this.current.y == this.targetY) {
            if(this.current.state != 2) {
               this.current.state = 2;
               this.closedNodes.addElement(this.current);
            }
            break;
         }

         for(int dir = 0; dir < this.directions.length; ++dir) {
            short nextX = (short)(this.directions[dir][0] + this.current.x);
            short nextY = (short)(this.directions[dir][1] + this.current.y);
            // A neighbour must lie inside the grid, differ from current and have bit 0 clear; a
            // {0, 0} direction is therefore ignored.
            if(nextX >= 0 && nextX < this.cellFlags[0].length && nextY >= 0 && nextY < this.cellFlags.length && (nextX != this.current.x || nextY != this.current.y) && (this.cellFlags[nextY][nextX] >> 0 & 1) != 1) {
               PathNode neighbour = this.nodes[nextY][nextX];
               if(neighbour.state != 2) {
                  if(neighbour.state == 0) {
                     neighbour.state = 1;
                     neighbour.parent = this.current;
                     this.updateCost(neighbour);
                     this.insertOrdered(neighbour);
                  } else {
                     // An open neighbour is moved under current unless that raises its cost. In
                     // that case the old parent and cost are put back; otherwise it is reinserted,
                     // and insertOrdered decides whether it goes to the head or the back.
                     PathNode previousParent = neighbour.parent;
                     neighbour.parent = this.current;
                     int previousCost = neighbour.cost;
                     this.updateCost(neighbour);
                     if(neighbour.cost > previousCost) {
                        neighbour.parent = previousParent;
                        this.updateCost(neighbour);
                     } else {
                        this.openList.removeElement(neighbour);
                        this.insertOrdered(neighbour);
                     }
                  }
               }
            }
         }

         this.openList.removeElement(this.current);
         // When no open nodes remain, the search ends without closing current, so an unreachable
         // target leaves path empty.
         if(this.openList.size() == 0) {
            break;
         }

         this.closedNodes.addElement(this.current);
         this.current.state = 2;
         if(this.openList.size() == 0) {
            this.current = null;
         } else {
            this.current = (PathNode)this.openList.elementAt(0);
         }
      } while(true);

      // targetX and targetY must lie inside the grid because nodes is indexed by them here. When
      // the start is the target, only the fresh start node was closed, so this node is not closed
      // and path stays empty.
      PathNode node = this.nodes[this.targetY][this.targetX];
      if(this.nodes[this.targetY][this.targetX].state == 2) {
         while(node.parent != null) {
            this.path.insertElementAt(new short[]{node.x, node.y}, 0);
            node = node.parent;
         }

      }
   }

   /**
    * Only adds blocks, and only on interior cells; the outer rows and columns keep their flags.
    * The tile field is doubled, field 0 always blocks, and for field n of 1 or more the cell is
    * blocked when the low four bits of tileAttributes[2n - 1] are non-zero, so field 3 reads
    * tileAttributes[5].
    */
   final void loadBlockedCells(int[][] tiles) {
      for(int row = 1; row < tiles.length - 1; ++row) {
         for(int col = 1; col < tiles[0].length - 1; ++col) {
            int tileIndex = (tiles[row][col] >> this.owner.tileShifts[1] & this.owner.tileMasks[0]) * 2;
            if(tileIndex < 2) {
               this.cellFlags[row][col] |= 1;
            } else if((this.owner.tileAttributes[tileIndex - 1] & 15) != 0) {
               this.cellFlags[row][col] |= 1;
            }
         }
      }

   }

   final void unblock(int x, int y) {
      // -2 has every bit set except bit 0, so only the blocked bit is cleared.
      this.cellFlags[y][x] &= -2;
   }
}
