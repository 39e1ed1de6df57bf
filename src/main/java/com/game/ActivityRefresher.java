package com.game;

import com.seltenor.sevn.game.GameActivity;

final class ActivityRefresher implements Runnable {
   final GameContext game;

   ActivityRefresher(GameContext game) {
      this.game = game;
   }

   @Override
   public final void run() {
      // Builds the order before paying, both on the activity's payInfo.
      GameActivity.getInstance().payInfo.buildOrder();
      GameActivity.getInstance().payInfo.startPay();
   }
}
