/*
 * Animates screen particles of several kinds, selected by an int type passed to the constructor,
 * update and draw; the object does not store that type, so callers pass the same value each time.
 * Types 1 to 3 fall in steps and respawn above the screen after passing its bottom. Type 4 drifts
 * left and re-enters beyond the view. Types 4 and 5 draw an animation picked from
 * context.groups[1]. Every instance shares one static Random.
 */
package com.game;

import port.midp.api.ui.Graphics;
import java.util.Random;

public final class Particle {
    public static Random random = new Random();
    private boolean driftRight = true;
    private int frameDelay = 0;
   private int frameCounter = 0;
    /**
     * The screen size is copied when the particle is created.
     */
    int screenWidth = GameCanvas.screenWidth;
    int screenHeight = GameCanvas.screenHeight;
    public int size;
    private int x;
    private int velocity;
    private int spread;
    private int sway;
    private int y;
    protected GameContext context;
    int offsetX = 0, offsetY = 0, baseX = 0, baseY = 0;

    public Particle(GameContext gc, int type) {
        this.context = gc;
        switch (type) {
            case 1:
            case 2:
            case 3:
                this.frameDelay = 2;
                this.size = 16;
                this.x = randomUpTo(this.screenWidth * 2);
                // With size 16, velocity starts at 8 to 16 and spread and sway at 26 to 42. y =
                // screenHeight - r for r up to 1.5 screenHeight, so a 320 px screen gives y from
                // -160 to 320.
                this.velocity = randomUpTo(this.size / 2) + this.size / 2;
                this.spread = randomUpTo(this.size) + this.size + 10;
                this.sway = randomUpTo(this.size) + this.size + 10;
                this.y = -randomUpTo(this.screenHeight + this.screenHeight / 2) + this.screenHeight;
                this.driftRight = false;
                break;
            case 4:
                this.x = randomUpTo(480);
                this.y = randomUpTo(480);
                break;
            default:
                break;
        }
    }

    private static int randomUpTo(int i) {
        // Returns 0 to i inclusive: the remainder lies in -i..i and abs folds it, so randomUpTo(1)
        // yields 0 or 1.
        return Math.abs(random.nextInt() % (i + 1));
    }

    public final void update(int particletype) {
        switch (particletype) {
            case 1:
            case 2:
            case 3:
                this.frameCounter += 1;
                // Movement happens only on every frameDelay-th call, which is every second update
                // for these types.
                if (this.frameCounter == this.frameDelay) {
                    this.frameCounter = 0;
                    this.y += this.velocity;
                    if (this.y > this.screenHeight - 3) {
                        this.x = randomUpTo(this.screenWidth * 2);
                        // Respawned particles restart at or above the top edge, at most half a
                        // screen height up, with a new speed, spread and sway.
                        this.y = -randomUpTo(this.screenHeight / 2);
                        this.velocity = randomUpTo(this.size / 2) + this.size / 2;
                        this.spread = randomUpTo(this.size) + this.size + 10;
                        this.sway = randomUpTo(this.size) + this.size + 10;
                        if (randomUpTo(1) == 0) {
                            this.driftRight = false;
                        } else {
                            this.driftRight = true;
                        }
                        this.driftRight = false;
                    }

                    // sway changes only on steps when the particle moves.
                    if (this.driftRight) {
                        this.sway += 1;
                        return;
                    } else {
                        this.sway -= 8;
                        return;
                    }
                }
                return;
            case 4:
                this.x--;
                // Once x drops below -195, type 4 re-enters up to 100 px beyond viewBounds[10] ×
                // cellSize[0].
                if (this.x < -195) {
                    this.x = this.context.viewBounds[10] * this.context.cellSize[0] + randomUpTo(100);
                    // The new y is random across the full view height, viewBounds[11] times
                    // cellSize[1].
                    this.y = randomUpTo(this.context.viewBounds[11] * this.context.cellSize[1]);
                    return;
                }
                break;
        }
    }

    public final void draw(Graphics g, int particleType) {
        // The clip is reset to the full screen first, so an earlier clip set on g does not cut
        // these particles.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    	int i=0;
        switch (particleType) {
            case 1:
                g.setColor(0xffffff);
                // Faster type 1 particles, with velocity above 8, are drawn 2x2 and slower ones
                // 1x1.
                if (this.velocity > this.size / 2) {
                    g.fillRect(this.offsetX + this.x + this.sway, this.offsetY + this.y,
                            2, 2);
                    break;
                }
                g.fillRect(this.offsetX + this.x + this.sway, this.offsetY + this.y,
                        1, 1);
                break;
            case 2:
                g.setColor(12171701);
                // Types 2 and 3 draw the same slanted streak, 4 px left over 8 px down, and differ
                // only in colour.
                g.drawLine(this.offsetX + this.x + this.sway, this.offsetY + this.y,
                        this.offsetX + this.x + this.sway - 4, this.offsetY
                                + this.y + 8);
                break;

            case 3:
                g.setColor(8096108);
                g.drawLine(this.offsetX + this.x + this.sway, this.offsetY + this.y,
                        this.offsetX + this.x + this.sway - 4, this.offsetY
                                + this.y + 8);
                break;
            case 4:
            	i=0;
            	// Picks the first member of groups[1] whose objectInfo bits 4 to 9 equal 62, and
            	// falls back to index 0 if none match.
            	while(i<this.context.groups[1].length){
            		short mid = this.context.groups[1][i];
            		if((this.context.owner.objectInfo[mid]>>4&63)==62)
            			break;
            		i++;
            	}
            	if(i>=this.context.groups[1].length)
            		i = 0;
            	
                this.context.owner.drawAnimation(g,
                        this.context.owner.animations[this.context.groups[1][i]][0], this.context.viewBounds[6] + this.x, this.context.viewBounds[7] + this.y,
                        this.context.counters[0], -1, this.context.scrollBounds);

                break;
            case 5:
            	i=0;
            	// Type 5 does the same search for value 58.
            	while(i<this.context.groups[1].length){
            		short mid = this.context.groups[1][i];
            		if((this.context.owner.objectInfo[mid]>>4&63)==58)
            			break;
            		i++;
            	}
            	if(i>=this.context.groups[1].length)
            		i = 0;
                this.context.owner.drawAnimation(g,
                        this.context.owner.animations[this.context.groups[1][i]][0], GameCanvas.screenWidth-132, 0
                               , this.context.counters[0], -1, this.context.scrollBounds);
                break;
        }
    }
}
