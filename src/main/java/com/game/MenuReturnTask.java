/*
 * Runnable that, when run, has the GameActivity singleton display its exit dialog.
 */
package com.game;

import com.seltenor.sevn.game.GameActivity;

final class MenuReturnTask implements Runnable {
   final GameCanvas owner;

   MenuReturnTask(GameCanvas owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      GameActivity.getInstance().showExitDialog();
   }
}
