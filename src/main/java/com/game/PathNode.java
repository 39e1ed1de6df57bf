/*
 * Per-cell search record for PathFinder: state 0 is unseen, 1 open and 2 closed; it also holds the
 * cost, the step count and the parent.
 */
package com.game;

final class PathNode {
   short state = 0;
   short x;
   short y;
   int cost = 0;
   int pathLength = 0;
   final PathFinder grid;
   PathNode parent = null;

   public PathNode(PathFinder grid, short x, short y) {
      this.grid = grid;
      this.x = x;
      this.y = y;
   }
}
