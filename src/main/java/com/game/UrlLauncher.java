/*
 * Runnable that asks the GameActivity singleton to open a fixed web page and discards any
 * exception the call throws.
 */
package com.game;

import com.seltenor.sevn.game.GameActivity;

final class UrlLauncher implements Runnable {
   final GameCanvas owner;

   UrlLauncher(GameCanvas owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      try {
         GameActivity.getInstance().openUrl("http://wapgame.189.cn");
      } catch (Exception e) {
         ;
      }

   }
}
