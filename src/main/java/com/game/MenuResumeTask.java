/*
 * Runnable whose run asks the shared GameActivity instance to show its exit dialog.
 */
package com.game;

import com.seltenor.sevn.game.GameActivity;

final class MenuResumeTask implements Runnable {
   final GameCanvas owner;

   MenuResumeTask(GameCanvas owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      GameActivity.getInstance().showExitDialog();
   }
}
