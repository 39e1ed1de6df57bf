package com.game;

final public class MenuScreen extends Actor {

	public GameCanvas  canvas;
    public MenuScreen(GameContext game) {
        super(game);
        this.canvas = game.owner;
        allocate(true);
    }

    @Override
    final void reset() {
    	// Copies battle.mountType into flags[13] on every reset, before setting the action.
    	flags[13] = game.battle.mountType;
        setLevel(1, 1, false);
    }

}
