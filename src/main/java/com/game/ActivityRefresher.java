package com.game;

import com.seltenor.sevn.game.GameActivity;

final class ActivityRefresher implements Runnable {
   final GameContext game;

   ActivityRefresher(GameContext game) {
      this.game = game;
   }

   @Override
   public final void run() {
      // Refreshes state before the view, both on the activity's gameLogic.
      GameActivity.getInstance().gameLogic.refreshState();
      GameActivity.getInstance().gameLogic.refreshView();
   }
}
