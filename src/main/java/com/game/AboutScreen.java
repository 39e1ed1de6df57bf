/*
 * Shows a background image with wrapped about text and handles two commands, from keys or from
 * taps. Command 4 refreshes the game and reopens screen 0 with effects and input cleared, and -6
 * returns to the main menu.
 */
package com.game;

import com.seltenor.sevn.game.GameActivity;
import port.midp.api.ui.ChannelInfo;
import port.midp.api.ui.Graphics;

public final class AboutScreen extends ItemMenu {
    ChannelInfo background;
    private String[] messages;

    public AboutScreen(final GameContext owner) {
        super(owner);
        this.gameData = this.owner.canvas;
        try {
            // If the load throws, the exception is swallowed and background stays null.
            this.background = ChannelInfo.createImage("/background.png");
        }
        catch (Exception ex) {}
    }

    @Override
    final void onSelect(final int key, final int pointer) {
        this.gameData.clearHitAreas();
        int command = key;
        if (pointer != 0) {
            this.owner.canvas.playSoundId(32);
            this.gameData.resetPointer();
            // The bottom-right 60x60 square gives 4 and the 60-wide strip centred along the bottom
            // 50 pixels gives -6; the hit result then replaces key, so taps and keys share one
            // switch.
            this.gameData.setHitArea(0, GameCanvas.screenWidth - 60, GameCanvas.screenHeight - 60, 60, 60, 4);
            this.gameData.setHitArea(1, GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight - 50, 60, 50, -6);
            command = this.gameData.hitTest(pointer >> 16, pointer & 0xFFFF);
        }
        switch (command) {
            case 4: {
                GameActivity.getInstance();
                GameActivity.refreshGame();
                this.owner.openScreen(0, this.gameData.previousSlot, true);
                ItemMenu.selectedIndex = 0;
                this.owner.effects.removeAllElements();
                this.gameData.resetInput();
                this.gameData.resetPointer();
                // BattleScene statics are reset only when a battle scene exists.
                if (this.owner.battleScene != null) {
                    BattleScene.initStatics();
                }
                break;
            }
            case -6: {
                this.owner.setScreen(GameContext.mainMenuId);
                break;
            }
        }
        // Input and pointer are reset after every command, even one matching no case.
        this.gameData.resetInput();
        this.gameData.resetPointer();
    }

    @Override
    final void onDraw(final Graphics g) {
        g.drawImage(this.background, 0, 0, 0);
        // The text is wrapped again on every draw, with 10-pixel side margins, and drawn into the
        // lower half of the screen.
        this.messages = this.gameData.getWrappedText(GameContext.aboutText, GameCanvas.screenWidth - 20, false);
        DialogManager.getInstance(this.owner).drawLines(g, 10, GameCanvas.screenHeight / 2 + 50, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 25, this.messages, 0, null, 16777215, 16777215, false);
    }
}
