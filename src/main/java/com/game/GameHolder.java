/*
 * Constructing a GameHolder records it as the static instance and loads the channel configuration.
 * It leaves offlineMode false whatever appKey holds, then sets GameCanvas.transitioning to true.
 */
package com.game;

import com.talletra.ChannelConfig;

public final class GameHolder {
   public static GameHolder instance;
   public static GameCanvas canvas;
   public static boolean offlineMode;
   private int pendingIndex = -1;

   public GameHolder()
   {
      instance = this;
      ChannelConfig.loadChannelConfig();
      if(ChannelConfig.appKey.length() == 0)
      {
    	  offlineMode = false;
      }
      else
      {
    	  offlineMode = true;
      }
      
      // don't allow switch offlineMode
      offlineMode = false;
      
      GameCanvas.transitioning = true;
   }
}
