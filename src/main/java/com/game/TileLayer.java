/*
 * Renders the play field. The tile background lives in an off-screen buffer that wraps in both
 * directions. Each frame the game also draws objects, actors and skill effects in grid order, plus
 * full-screen shake, flash, darkness and curtain effects. drawTiles(Graphics) creates the buffer
 * on first use. After reset() it repaints the buffer in full; otherwise it paints only the tile
 * columns and rows that scrolled into view. It then copies the visible window to the screen in one
 * to four clipped blits. The painted tile range and the redraw flag are static, so all instances
 * share them.
 */
package com.game;

import port.midp.api.ui.ChannelInfo;
import port.midp.api.ui.Graphics;

public final class TileLayer {
    /**
     * Tile range last painted into the buffer. It is static, so all instances share it, and each
     * frame compares it with the new range to find the columns or rows that scrolled in.
     */
    private static int lastLeftTile;
    private static int lastRightTile;
    private static int lastTopTile;
    private static int lastBottomTile;
    private static int lastViewX = 0;
    private static int lastViewY = 0;
    /**
     * Top-left of the view in map pixels, the negation of scroll[6] and scroll[7], refreshed at
     * the start of each drawTiles(Graphics) call.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Static flag set by reset() and cleared after the next full repaint of the tile range.
     */
    private static boolean needsFullRedraw = true;
    /**
     * Vertical screen position used by every blit of the buffer; nothing in this code changes it
     * from 0.
     */
    private static int tileYOffset = 0;
    public int anchorX;
    public int anchorY;
    /**
     * Frames of screen shake left; bits 1 and 2 of shakeFlags hold the X and Y offsets fixed
     * instead of re-rolling them.
     */
    protected short shakeDuration;
    protected byte shakeFlags;
    protected byte shakeOffsetX;
    protected byte shakeOffsetY;
    /**
     * Positive even values paint a white frame in drawFlash and suppress per-frame objects in
     * drawObjects.
     */
    protected byte flashCounter;
    protected boolean darkened;
    protected boolean curtainActive;
    /**
     * Height in pixels of the top and bottom curtain bars, stepping by 4 toward 40 or 0.
     */
    protected short curtainHeight;
    private boolean hidden = false;
    /**
     * Starts at -1 so the first full redraw records the anchor, unless getValue(2, 0, false)
     * returns -1.
     */
    private int lastStateId = -1;
    public final int tileWidth = 16;
    public final int tileHeight = 16;
    /**
     * Created on first draw with room for two tiles beyond the view width and height.
     */
    private ChannelInfo buffer = null;
    private Graphics graphics = null;
    private int bufferWidth = 0;
    private int bufferHeight = 0;
    short viewWidth = 0;
    short viewHeight = 0;
    protected boolean dirty = false;
    private GameContext game;

    /**
     * View height comes from game.bounds[3], while width is the full screen width.
     */
    public TileLayer(GameContext owner) {
        this.game = owner;
        this.viewWidth = GameCanvas.screenWidth;
        this.viewHeight = this.game.bounds[3];
    }

    // Paints the given tile range into the wrap-around back buffer.
    private void drawTiles(Graphics out, int leftTile, int topTile, int rightTile, int bottomTile) {
        // Clamps to the map, indexed here as map[row][column]; a range partly off the map paints
        // only the part that exists, and a range wholly off it paints nothing because the loops
        // never run.
        if (topTile < 0) topTile = 0;
        if (bottomTile > game.map.length - 1) bottomTile = game.map.length - 1;
        if (leftTile < 0) leftTile = 0;
        if (rightTile > game.map[0].length - 1) rightTile = game.map[0].length - 1;

        // Clip rectangle from 0,0 to the buffer size, handed to drawSprite for the baked-in
        // objects.
        short[] clipOffset = new short[4];
        clipOffset[2] = (short) bufferWidth;
        clipOffset[3] = (short) bufferHeight;

        // Positions wrap modulo the buffer size, so a tile's buffer slot depends only on its map
        // position: with a 272-pixel buffer, column 20 lands at 320 % 272 = 48.
        int paintY = topTile * tileHeight % bufferHeight;

        for (int yTile = topTile; yTile <= bottomTile; yTile++) {
            int paintX = leftTile * tileWidth % bufferWidth;

            for (int xTile = leftTile; xTile <= rightTile; xTile++) {
                // The stored value is doubled and offset by -2, so value 1 uses sprite 0 and value
                // 2 uses sprite 2; value 0 or a value too large for the array paints a black tile.
                int tileIndex = (game.map[yTile][xTile] >> game.layout[1] & game.masks[0]) * 2;

                if (tileIndex > 0 && tileIndex <= game.tileSprites.length) {
                    game.canvas.drawTile(out, game.tileSprites[tileIndex - 2], paintX + tileWidth / 2, paintY + tileHeight / 2, null, bufferWidth, bufferHeight);
                } else {
                    out.setClip(paintX, paintY, tileWidth, tileHeight);
                    out.setColor(0);
                    out.fillRect(paintX, paintY, tileWidth, tileHeight);
                }

                int objectIndex = game.map[yTile][xTile] >> game.layout[2] & game.masks[1];
                // Only objects whose type bits (bits 4 to 9 of the map id) equal 40 are baked into
                // the buffer; drawObjects draws every other type each frame.
                if (objectIndex > 0 && (game.canvas.mapIds[game.objectLayers[0][objectIndex - 1]] >> 4 & 63) == 40) {
                    game.canvas.drawSprite(out, game.canvas.mapTriggers[game.objectLayers[0][objectIndex - 1]][0], paintX + tileWidth / 2, paintY + tileHeight / 2, 0, -1, clipOffset);
                }

                paintX += tileWidth;
                // Subtracting once is enough because each step adds exactly one tile and the
                // buffer size is a whole number of tiles.
                if (paintX >= bufferWidth) {
                    paintX -= bufferWidth;
                }
            }

            paintY += tileHeight;
            if (paintY >= bufferHeight) {
                paintY -= bufferHeight;
            }
        }
    }

    /**
     * Copies the buffer region starting at (sourceX, sourceY) to (destX, destY) by clipping to the
     * destination and offsetting the whole image so the source corner lands there.
     */
    private void drawClipped(Graphics out, int sourceX, int sourceY, int width, int height, int destX, int destY) {
        out.setClip(destX, destY, width, height);
        out.drawImage(this.buffer, destX - sourceX, destY - sourceY, 0);
    }

    /**
     * Forces a full buffer repaint on the next draw and clears shake, flash, darkness and the
     * curtain at once; curtainHeight drops to 0 without retracting.
     */
    public final void reset() {
        needsFullRedraw = true;
        flashCounter = 0;
        darkened = false;
        shakeDuration = 0;
        shakeFlags = 0;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
        curtainActive = false;
        curtainHeight = 0;
    }

    /**
     * Synchronized on this instance while it updates the buffer and the static tile range.
     */
    public final synchronized void drawTiles(Graphics out) {
        TileLayer.viewX = -game.scroll[6];
        TileLayer.viewY = -game.scroll[7];

        if (buffer == null) {
            // Example: a 240-pixel view gives (15 + 2) * 16 = 272 pixels, and the tile range
            // computed below is 17 tiles wide, exactly filling it.
            bufferWidth = (viewWidth / tileWidth + 2) * tileWidth;
            bufferHeight = (viewHeight / tileHeight + 2) * tileHeight;
            buffer = ChannelInfo.createImage(bufferWidth, bufferHeight);
            graphics = buffer.getGraphics();
        }

        if (needsFullRedraw) {
            int stateId = game.getValue(2, 0, false);
            // Only when the state id differs from the last one seen is the anchor taken again from
            // scroll[8] and scroll[9].
            if (lastStateId != stateId) {
                lastStateId = stateId;
                anchorX = game.scroll[8];
                anchorY = game.scroll[9];
                TileLayer.viewX = -game.scroll[6];
                TileLayer.viewY = -game.scroll[7];
            }

            lastViewX = TileLayer.viewX;
            lastViewY = TileLayer.viewY;
        }

        if (lastViewX != TileLayer.viewX || lastViewY != TileLayer.viewY) {
            lastViewX = TileLayer.viewX;
            lastViewY = TileLayer.viewY;
        }

        int viewportX = TileLayer.viewX;
        int viewportY = TileLayer.viewY;
        // The range spans one tile more than the view, covering partly shown tiles at both edges;
        // viewX 40 with a 240-pixel view gives columns 2 to 18.
        int leftTile = viewportX / tileWidth;
        int rightTile = leftTile + viewWidth / tileWidth + 1;
        int topTile = viewportY / tileHeight;
        int bottomTile = topTile + viewHeight / tileHeight + 1;

        // The full repaint runs before the patch checks and stores the new range, so those checks
        // then find nothing to patch.
        if (needsFullRedraw) {
            needsFullRedraw = false;
            drawTiles(graphics, leftTile, topTile, rightTile, bottomTile);
            lastLeftTile = leftTile;
            lastTopTile = topTile;
            lastRightTile = rightTile;
            lastBottomTile = bottomTile;
        }

        // Only repaint the columns/rows that scrolled into view.
        if (lastLeftTile != leftTile) {
            int patchLeft;
            int patchRight;
            // Scrolling right paints from just past the old right edge to the new one; scrolling
            // left paints from the new left edge to just before the old one. Columns already in
            // the buffer are reused.
            if (lastLeftTile < leftTile) {
                patchLeft = lastRightTile + 1;
                patchRight = rightTile;
            } else {
                patchLeft = leftTile;
                patchRight = lastLeftTile - 1;
            }

            drawTiles(graphics, patchLeft, topTile, patchRight, bottomTile);
            lastLeftTile = leftTile;
            lastRightTile = rightTile;
        }

        // Runs after the column patch and uses the new column range, so after a diagonal scroll
        // the exposed corner is covered by both patches.
        if (lastTopTile != topTile) {
            int patchTop;
            int patchBottom;
            if (lastTopTile < topTile) {
                patchTop = lastBottomTile + 1;
                patchBottom = bottomTile;
            } else {
                patchTop = topTile;
                patchBottom = lastTopTile - 1;
            }

            drawTiles(graphics, leftTile, patchTop, rightTile, patchBottom);
            lastTopTile = topTile;
            lastBottomTile = bottomTile;
        }

        // The back buffer wraps around, so the view may need up to four blits.
        int xMod = viewportX % bufferWidth;
        int yMod = viewportY % bufferHeight;
        int xModEnd = (viewWidth + viewportX) % bufferWidth;
        int yModEnd = (viewHeight + viewportY) % bufferHeight;

        // xModEnd greater than xMod means the view does not cross the buffer's right edge; the
        // same test on y picks the vertical split.
        if (xModEnd > xMod) {
            if (yModEnd > yMod) {
                drawClipped(out, xMod, yMod, viewWidth, viewHeight, 0, tileYOffset);
            } else {
                drawClipped(out, xMod, yMod, viewWidth, viewHeight - yModEnd, 0, tileYOffset);
                drawClipped(out, xMod, 0, viewWidth, yModEnd, 0, tileYOffset + viewHeight - yModEnd);
            }
        } else if (yModEnd > yMod) {
            drawClipped(out, xMod, yMod, viewWidth - xModEnd, viewHeight, 0, tileYOffset);
            drawClipped(out, 0, yMod, xModEnd, viewHeight, viewWidth - xModEnd, tileYOffset);
        } else {
            drawClipped(out, xMod, yMod, viewWidth - xModEnd, viewHeight - yModEnd, 0, tileYOffset);
            drawClipped(out, xMod, 0, viewWidth - xModEnd, yModEnd, 0, tileYOffset + viewHeight - yModEnd);
            drawClipped(out, 0, yMod, xModEnd, viewHeight - yModEnd, viewWidth - xModEnd, tileYOffset);
            drawClipped(out, 0, 0, xModEnd, yModEnd, viewWidth - xModEnd, tileYOffset + viewHeight - yModEnd);
        }

        // Leaves the clip at the full view so later drawing is not limited to the last blit's
        // rectangle.
        out.setClip(0, 0, viewWidth, viewHeight);
    }

    public final void follow(Actor target) {
        // Each call moves each camera axis toward the actor. Beyond 8 pixels it steps by twice
        // flags[22]; otherwise it steps by flags[22], snapping to the target when that step would
        // pass it. Example with flags[22] at 3: a gap of 20 closes by 6, a gap of 5 by 3, a gap of
        // 2 by 2.
        short oldCameraX = game.cameraX;
        short oldCameraY = game.cameraY;
        int step = target.flags[22] * 2;
        int smooth = step / 2;
        short targetX = target.attrs[0];

        if (targetX > game.cameraX) {
            if (targetX - game.cameraX > 8) {
                game.cameraX += step;
            } else if (smooth > targetX - game.cameraX) {
                game.cameraX += targetX - game.cameraX;
            } else {
                game.cameraX += smooth;
            }
        } else if (targetX < game.cameraX) {
            if (targetX - game.cameraX < -8) {
                game.cameraX -= step;
            } else if (smooth > game.cameraX - targetX) {
                game.cameraX -= game.cameraX - targetX;
            } else {
                game.cameraX -= smooth;
            }
        }

        short targetY = target.attrs[1];

        if (targetY > game.cameraY) {
            if (targetY - game.cameraY > 8) {
                game.cameraY += step;
            } else if (smooth > targetY - game.cameraY) {
                game.cameraY += targetY - game.cameraY;
            } else {
                game.cameraY += smooth;
            }
        } else if (targetY < game.cameraY) {
            if (targetY - game.cameraY < -8) {
                game.cameraY -= step;
            } else if (smooth > game.cameraY - targetY) {
                game.cameraY -= game.cameraY - targetY;
            } else {
                game.cameraY -= smooth;
            }
        }

        // setCamera runs and dirty bit 2 is set whenever the actor was not already at the camera
        // position before this call.
        if (targetY != oldCameraY || targetX != oldCameraX) {
            game.setCamera(game.cameraX, game.cameraY, false);
            game.dirtyFlags |= 2;
        }
    }

    public final void drawObjects(Graphics out) {
        // Draws two grid passes over columns scroll[3] to scroll[5] + 4 and rows from scroll[4] +
        // 3 down to scroll[2] - 3, both clamped to the map, which is indexed here as
        // map[column][row].
        int rowLimit;
        int minX;
        int maxX;
        Actor actor;
        if (game.map != null) {
            rowLimit = game.scroll[4] + 3;
            if (rowLimit > game.map[0].length - 1) {
                rowLimit = game.map[0].length - 1;
            }

            // The first cell's screen origin is read from scroll[0] and scroll[1] after this call,
            // plus the offsets in scroll[6] and scroll[7].
            game.toScreenPoint(rowLimit, game.scroll[3], game.scroll);
            int originX = game.scroll[0] + game.scroll[6];
            int originY = game.scroll[1] + game.scroll[7];
            int entityIndex = 0;
            int halfTileW = game.layout[10] >> 1;
            int halfTileH = game.layout[11] >> 1;
            int effectIndex = 0;
            minX = game.scroll[3];
            maxX = game.scroll[5] + 5;
            int minY = game.scroll[2] - 3;
            if (minY < 0) {
                minY = 0;
            }

            if (maxX > game.map.length) {
                maxX = game.map.length;
            }

            for (int col = minX; col < maxX; col++) {
                int paintX = originX;
                int paintY = originY;

                int row;
                for (row = rowLimit; row >= minY; row--) {
                    boolean tileInView = false;
                    boolean effectsInView = false;
                    // A cell counts as visible within 72 pixels beyond the horizontal limits
                    // bounds[0] and bounds[2] and 120 pixels below bounds[3]; the second pass uses
                    // wider margins of 144 and 192.
                    if (paintX + halfTileW > game.bounds[0] - 72 && paintY + halfTileH > game.bounds[1] && paintX - halfTileW < game.bounds[2] + 72 && paintY - halfTileH < game.bounds[3] + 120) {
                        effectsInView = true;
                        tileInView = true;

                        for (int objIndex = game.map[col][row] >> game.layout[2] & game.masks[1]; objIndex > 0; objIndex--) {
                            // Objects other than type 40 are skipped on darkened frames and
                            // white-flash frames.
                            if (!darkened && (flashCounter == 0 || flashCounter % 2 == 1)) {
                                if ((game.canvas.mapIds[game.objectLayers[0][objIndex - 1]] >> 4 & 63) != 40) {
                                    game.canvas.drawSprite(out, game.canvas.mapTriggers[game.objectLayers[0][objIndex - 1]][0], paintX, paintY, game.counters[0] / 2, -1, game.bounds);
                                }
                                break;
                            }
                        }
                    }

                    // Actors and effects are kept sorted by tile, so both lists are walked alongside the grid.
                    boolean actorsInView;
                    // entityIndex is never reset within the pass. Each actor is consumed at the
                    // first cell reached that is not before its own column flags[1] and row
                    // flags[0], and drawn only if that cell passed the view test. Actors left
                    // after the last cell are not drawn in this pass.
                    for (actorsInView = tileInView; entityIndex < game.entities.size(); entityIndex++) {
                        actor = (Actor) game.entities.elementAt(entityIndex);
                        if (actor.flags[1] > col || actor.flags[1] == col && actor.flags[0] < row) {
                            break;
                        }

                        if (actorsInView) {
                            // The player gets its indicator and aura only while input is not
                            // locked; other actors never do.
                            if (actor == game.player) {
                                if (!game.player.inputLocked) {
                                    actor.drawIndicator(out);
                                    actor.draw(out, game.bounds);
                                    actor.drawAura(out);
                                    actor.drawShadow(out, game.bounds);
                                    actor.drawEffect(out);
                                }
                            } else {
                                actor.draw(out, game.bounds);
                                actor.drawShadow(out, game.bounds);
                                actor.drawEffect(out);
                            }
                        }
                    }

                    while (effectIndex < game.stageManager.queue.size()) {
                        SkillAction skillAction = (SkillAction) game.stageManager.queue.elementAt(effectIndex);
                        // An effect with state[3] of -1 is skipped and also ends this cell's
                        // effect walk, so the effects after it wait for the next cell.
                        if (skillAction.state[3] == -1) {
                            effectIndex++;
                            break;
                        }

                        if (skillAction.state[1] > col || skillAction.state[1] == col && skillAction.state[0] < row) {
                            break;
                        }

                        if (effectsInView) {
                            skillAction.render(out, game.bounds);
                        }

                        effectIndex++;
                    }

                    // Each lower row shifts the screen point layout[6] left and layout[7] down;
                    // each new column shifts the row start by layout[9] and layout[8].
                    paintX -= game.layout[6];
                    paintY += game.layout[7];
                }

                originX += game.layout[9];
                originY += game.layout[8];
            }

            // The second pass restarts the entity walk from index 0 and draws each actor's sprite
            // after everything in the first pass, so these sprites lie on top.
            originX = game.scroll[0] + game.scroll[6];
            originY = game.scroll[1] + game.scroll[7];
            int spriteEntityIndex = 0;

            for (int col = minX; col < maxX; col++) {
                int paintX = originX;
                int paintY = originY;

                for (int row = rowLimit; row >= minY; row--) {
                    boolean inView = false;
                    if (paintX + halfTileW > game.bounds[0] - 144 && paintY + halfTileH > game.bounds[1] && paintX - halfTileW < game.bounds[2] + 144 && paintY - halfTileH < game.bounds[3] + 192) {
                        inView = true;
                    }

                    while (spriteEntityIndex < game.entities.size()) {
                        actor = (Actor) game.entities.elementAt(spriteEntityIndex);
                        if (actor.flags[1] > col || actor.flags[1] == col && actor.flags[0] < row) {
                            break;
                        }

                        if (inView && (actor != game.player || !game.player.inputLocked)) {
                            actor.drawSprite(out, game.bounds);
                        }

                        spriteEntityIndex++;
                    }

                    paintX -= game.layout[6];
                    paintY += game.layout[7];
                }

                originX += game.layout[9];
                originY += game.layout[8];
            }

            // && binds tighter than ||, so state 11 draws the player again even when input is
            // locked, and state 12 only when it is not.
            if (game.player.flags[10] == 11 || game.player.flags[10] == 12 && !game.player.inputLocked) {
                game.player.drawIndicator(out);
                game.player.draw(out, game.bounds);
            }
        }
    }

    protected final void drawBackground(Graphics out) {
        // While shakeDuration is positive, each call counts down one frame and re-rolls each axis
        // not held by shakeFlags to (nextRandom(3) - 1) * 3, so results 0, 1 and 2 give -3, 0 and
        // 3 pixels of translation.
        if (shakeDuration <= 0) {
            shakeFlags = 0;
        } else {
            if (shakeDuration > 0) {
                --shakeDuration;
            }

            if ((shakeFlags & 1) == 0) {
                shakeOffsetX = (byte) ((game.nextRandom(3) - 1) * 3);
            }

            if ((shakeFlags & 2) == 0) {
                shakeOffsetY = (byte) ((game.nextRandom(3) - 1) * 3);
            }

            // The last shake frame zeroes both offsets, so the final translation is zero.
            if (shakeDuration <= 0) {
                shakeOffsetX = 0;
                shakeOffsetY = 0;
            }

            out.translate(shakeOffsetX, shakeOffsetY);
        }
    }

    final boolean drawFlash(Graphics out) {
        boolean result = false;
        // White fill on even positive counts, the same frames on which drawObjects skips objects;
        // nothing here changes flashCounter.
        if (flashCounter > 0 && flashCounter % 2 == 0) {
            out.setColor(16777215);
            out.fillRect(0, 0, viewWidth, viewHeight);
            result = true;
        }

        return result;
    }

    final boolean drawDarkness(Graphics out) {
        boolean result = false;
        // Returns true only when it has covered the whole view in black.
        if (darkened) {
            out.setColor(0);
            out.fillRect(0, 0, viewWidth, viewHeight);
            result = true;
        }

        return result;
    }

    final void drawForeground(Graphics out) {
        // Bars grow 4 pixels a call up to 40, so from 0 they reach full size in 10 calls. The
        // bottom bar starts curtainHeight above GameCanvas.screenHeight, and its screenHeight-tall
        // fill runs past the screen edge.
        if (curtainActive) {
            if (curtainHeight < 40) {
                curtainHeight = (short) (curtainHeight + 4);
            }

            out.setColor(0);
            out.fillRect(0, 0, viewWidth, curtainHeight);
            out.fillRect(0, GameCanvas.screenHeight - curtainHeight, viewWidth, GameCanvas.screenHeight);
        } else {
            // Retracting draws only while bars remain; the decrement comes first, so the last
            // call, starting from 4, draws zero-height bars.
            if (curtainHeight > 0) {
                curtainHeight = (short) (curtainHeight - 4);
                out.setColor(0);
                out.fillRect(0, 0, viewWidth, curtainHeight);
                out.fillRect(0, GameCanvas.screenHeight - curtainHeight, viewWidth, GameCanvas.screenHeight);
            }
        }
    }
}
