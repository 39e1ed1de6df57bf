/*
 * Shows blocking text dialogs on the game canvas: message boxes, paged speech boxes, option menus,
 * scrolling credits-style text, and timed fade cards. `run` lays out the text for the chosen mode
 * into mostly static fields, optionally plays a paging, scrolling or fading phase, then polls keys
 * and pointer until a result is picked. `draw`, `drawText` and `drawLines` render from those same
 * fields, so `run` must set them before any redraw, and it clears them again on exit. `confirm`,
 * `showMenu` and `showMessage` are the entry points, and each fixes a flag set for `run`.
 */
package com.game;

import port.midp.api.ui.Graphics;

/**
 * Callers reach one shared instance through `getInstance`; most dialog state is static, so a
 * second dialog started while one runs would overwrite the first one's layout.
 */
public final class DialogManager {
    /**
     * Keeps the context and its canvas, which supplies fonts, sprites, input and scroll state.
     */
    private DialogManager(GameContext context) {
        this.context = context;
        this.screen = context.canvas;
    }
    
    /**
     * Blocks until the dialog ends and returns its result: 1 for confirm, 2 for cancel, 4 for a
     * close or any-key dismissal; mode 4 returns 0, and modes 5 and 6 return 1 without waiting.
     * Flag bits 1, 2 and 4 enable buttons, and bit 8 forces a full redraw at the end.
     */
    private int run(String text, int flags, String[] options, short[] boxSprite, int mode) {
        int result;

        // These statics are set first because `draw` reads them on every refresh.
        DialogManager.mode = (byte)mode;
        this.w = (short)(GameCanvas.screenWidth - 16);
        DialogManager.boxSprite = boxSprite;
        this.flags = (byte)flags;

        // Each mode picks a wrap width `w`, wraps the text into `wrappedLines`, and sets the text
        // height `h` and the panel height `boxHeight`.
        switch(mode) {
            case 0:
                w = (short)(GameCanvas.screenWidth - 28);
                wrappedLines = screen.wrapText(text, w, true);
                // For mode 0, `boxHeight` is always 3 px larger than the text, so `h` ends equal
                // to it; for example 2 lines of 16 px give a `boxHeight` of 35 and an `h` of 35.
                boxHeight = (short)(wrappedLines.length * screen.lineHeight + 3);
                h = (short)Math.max((wrappedLines.length * screen.lineHeight), boxHeight);
                break;
            case 1:
                boxHeight = (short)(screen.lineHeight * 4);
                w = (short)(GameCanvas.screenWidth - 36);
                wrappedLines = screen.wrapText(text, w, true);
                // Mode 1 is at least four lines tall; 6 lines of 16 px give an `h` of 96 against a
                // `boxHeight` of 64, and `setRows` pages through the extra lines.
                h = (short)Math.max((wrappedLines.length * screen.lineHeight), boxHeight);
                break;
            case 2:
                boxHeight = (short)(screen.lineHeight * 3);
                w = (short)(GameCanvas.screenWidth - 32);
                wrappedLines = screen.wrapText(text, w, true);

                // `caption` is public static and set before `run`; `run` resets it to empty on
                // exit, so a caption applies to one dialog only and adds one line of height here.
                if (caption.equals("")) { // no caption
                    h = (short)(wrappedLines.length * screen.lineHeight);
                }
                else {
                    h = (short)(wrappedLines.length * screen.lineHeight + screen.lineHeight);
                }
                // The panel height follows the text height, and the icon always comes from sprite
                // list entry 1, replacing the sprite argument.
                boxHeight = h;
                DialogManager.boxSprite = (short[])screen.sprites.elementAt(1);
                break;
            case 3:
                w = (short)(GameCanvas.screenWidth - 16);
                wrappedLines = screen.wrapText(text, w, true);
                h = (short)(wrappedLines.length * screen.lineHeight);
                break;
            case 4:
            case 5:
                w = (short)(GameCanvas.screenWidth - 24);
                wrappedLines = screen.wrapText(text, w, true);
                h = (short)(wrappedLines.length * screen.lineHeight);
                break;
            case 6:
                // Mode 6 does no wrapping; '$' separates lines, and `h` and `boxHeight` keep their
                // earlier values.
                wrappedLines = GameCanvas.splitString(text, '$');
                break;
            default:
                break;
        }

        context.firstRun = true;
        context.mapReady = true;

        // Any button flag (bits 1, 2, 4) adds half a line of room for the button labels.
        if ((this.flags & 0x7) != 0) {
            h += screen.lineHeight / 2;
        }
        if (options != null) {
            // Display a list of choices
            DialogManager.options = options;
            // Each option takes one line, plus a 5 px gap; the same amount grows the panel.
            h += options.length * screen.lineHeight + 5;
            boxHeight += options.length * screen.lineHeight + 5;
        } // Scrolling support
        // For text too tall for the screen, `itemCount` becomes the number of scroll steps. For
        // example, with a screen height of 320, a line height of 20 and an `h` of 340:
        // (340-320+24)/20 = 2 steps, `h` is clamped to 296, and buttons add 2 more steps.
        if (h > GameCanvas.screenHeight - 24) {
            screen.itemCount = (h - GameCanvas.screenHeight + 24) / screen.lineHeight;
            h = (short)(GameCanvas.screenHeight - 24);
            if ((this.flags & 0x7) != 0) {
                screen.itemCount += 2;
            }
        } else {
            screen.itemCount = 0;
        }

        // Every dialog starts scrolled to the top, with the first option highlighted.
        screen.menuSelection = 0;
        selectedOption = 0;

        // Plain boxes sit 4 px above the bottom edge; menus are centred vertically.
        top = (short)(GameCanvas.screenHeight - h - 4);
        if (options != null) {
            top = (short)(GameCanvas.screenHeight / 2 - h / 2);
        } // Open animation

        switch(mode) {
            case 1:
                top = (short)(GameCanvas.screenHeight - boxHeight - 5);
                // The loop only leaves `openPercent` at 100, the value at which `draw` renders the
                // box at full size and shows its text.
                for (openPercent = 20; openPercent < 100; openPercent += 20) {
                    ;
                }
                // In mode 1, `setRows` blocks while the reader pages through the text and returns
                // after the last page or on key 4. `result` stays 0, so the wait loop below still
                // needs a final dismissal.
                setRows(wrappedLines, boxHeight, w, top, mode);
                result = 0;
                break;
            case 2:
                top = (short)(GameCanvas.screenHeight / 2 - h / 2);
                for (openPercent = 20; openPercent < 100; openPercent += 20) {
                    ;
                }
                setRows(wrappedLines, h, w, top, mode);
                result = 0;
                break;
            case 3:
                // Narration sequence
                this.top = (short)(GameCanvas.screenHeight - GameCanvas.screenHeight / 4);
                // Clears the flag that `draw` checks before showing the narration line.
                screen.menuScreen.dialogFlag = 0;
                result = 0;
                break;
            // In modes 4 and 5, `scrollTick` also rises by one on each `draw`. A key or tap here
            // adds 8 to skip faster, and the loop ends once the last line has passed the top, at
            // the text height plus the screen height. Mode 4 then skips the wait loop and returns
            // 0.
            case 4:
                // Flash message, no user interaction possible
                while((scrollTick < wrappedLines.length * screen.lineHeight + GameCanvas.screenHeight)) {
                    int pointerDown = screen.readPointerEvent();
                    if ((screen.pollInput() != 0)||(pointerDown != 0)) {
                        scrollTick += 8;
                    }
                    GameCanvas.refreshDisplay();
                }
                scrollTick = 0;
                GameCanvas.sleepMillis(800);
                result = 0;
                break;
            // Mode 5 ends half a screen sooner, matching the lower-half clip in `draw`; input adds
            // only 2 per pass, and result 1 skips the wait loop.
            case 5:
                // Attack message, no user interaction possible
                while((scrollTick < wrappedLines.length * screen.lineHeight + GameCanvas.screenHeight / 2)) {
                    int pointerDown = screen.readPointerEvent();
                    if ((screen.pollInput() != 0) || (pointerDown != 0)) {
                        scrollTick += 2;
                    }
                    GameCanvas.refreshDisplay();
                }

                scrollTick = 0;
                result = 1;
                GameCanvas.sleepMillis(800);
                break;
            case 6:
                // Fade in, hold, fade out
                fadeAlpha = 0;
                // One phase lasts (fadeSteps+1)*1000 ms. The first phase ramps `fadeAlpha` from 0
                // towards 255, the second keeps its last value, and the third ramps from 0 to
                // -255. With `fadeSteps` at 0, 500 ms gives 127 and 2500 ms gives -127.
                context.fadeStart = System.currentTimeMillis();
                while(System.currentTimeMillis() - context.fadeStart < (context.fadeSteps + 1) * 3000) {
                    if (System.currentTimeMillis() - context.fadeStart < (context.fadeSteps + 1) * 1000) {
                        fadeAlpha = (int)(255L * (System.currentTimeMillis() - context.fadeStart) / ((context.fadeSteps + 1) * 1000));
                    } else if (System.currentTimeMillis() - context.fadeStart > (context.fadeSteps + 1) * 2000) {
                        fadeAlpha = -(int)(255L * (System.currentTimeMillis() - context.fadeStart - (context.fadeSteps + 1) * 2000) / ((context.fadeSteps + 1) * 1000));
                    }
                    GameCanvas.refreshDisplay();
                    GameCanvas.sleepMillis(20);
                }
                result = 1;
                // Zero is cleared again so the next frame draws no overlay.
                fadeAlpha = 0;
                break;
            default:
                result = 0;
        }

        // A pending key 4 is kept, so the wait loop can still act on it, for example after
        // `setRows` returned early on key 4.
        if (screen.pollInput() != 4) {
            screen.resetInput();
            screen.resetPointer();
        } // Wait for user input
        // Mode 4 never waits; other modes loop here until a key or tap sets a result, at about one
        // pass per 50 ms.
        while((result == 0) && (mode != 4)) {
            // Hit areas are rebuilt on every pass, so only the areas set below in this pass can
            // match.
            screen.clearHitAreas();
            int key = screen.pollInput();
            int pointerResult = screen.readPointerEvent();
            if (pointerResult != 0) {
                // The pointer event packs x in the upper 16 bits and y in the lower 16; a tap at
                // (30, 200) arrives as 30<<16|200.
                int px = pointerResult >> 16;
                int py = pointerResult & 0xFFFF;
                int bottom = h + top;
                if (options != null) {
                    // This is the same y that `draw` uses in mode 0 for the first option row, so
                    // taps line up with the drawn options.
                    int optionsTop = top + (wrappedLines.length * screen.lineHeight - 5);
                    // Check options
                    for (int i = 0; i < options.length; i++) {
                        screen.font.stringWidth(options[i]);
                    }
                    // Option rows are 21 px tall, start at x 14 and span the width minus 28; a
                    // miss gives -1 and leaves the highlight unchanged.
                    int idx = GameCanvas.findHitCell(px, py, options.length, 1, 14, optionsTop, GameCanvas.screenWidth - 28, 21);
                    // A strip below the options maps a tap to key -6, which the key switch below
                    // treats as confirm.
                    screen.setHitArea(0, 3, optionsTop + options.length * screen.lineHeight, 60, screen.lineHeight, -6);
                    key = screen.hitTest(px, py);
                    if (idx != -1) {
                        selectedOption = (byte)idx;
                    }
                } else {
                    int buttonBottom = bottom - 8;
                    // Check scrollbar
                    screen.checkScrollButtons(px, py);
                    // With no buttons, any tap closes mode 0 or 2 with 4; in mode 1, the right
                    // half of the screen acts as key 4 and the left half as key -6.
                    if ((this.flags & 0x7) == 0) {
                        if (mode != 1) {
                            int[] area = new int[4];
                            area[2] = GameCanvas.screenWidth;
                            area[3] = GameCanvas.screenHeight;
                            if (GameCanvas.pointInRect(area, px, py)) {
                                result = 4;
                            }
                        } else {
                            screen.setHitArea(0, GameCanvas.screenWidth / 2, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 4);
                            screen.setHitArea(1, 0, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, -6);
                            key = screen.hitTest(px, py);
                        }
                    }
                    // The button strip is one line plus 6 px tall and ends 8 px above the box
                    // bottom.
                    int buttonTop = buttonBottom - screen.lineHeight - 6;

                    // Check right edge:
                    if (((this.flags & 4) == 4) && GameCanvas.pointInRect(
                            new int[] {GameCanvas.screenWidth - 12, buttonTop, GameCanvas.screenWidth, buttonBottom - 2}, px, py)) {
                        // The checks run in the order 4, 2, 1, so when tap areas overlap, the
                        // later flag's result wins.
                        result = 4;
                    }
                    // Check bottom-right corner:
                    if (((this.flags & 2) == 2) && GameCanvas.pointInRect(
                            new int[] {GameCanvas.screenWidth - 200, GameCanvas.screenHeight - 200, GameCanvas.screenWidth, GameCanvas.screenHeight}, px, py)) {
                        // The bottom-right 200 px square is the cancel area.
                        result = 2;
                    }
                    // Check bottom-left corner:
                    if (((this.flags & 1) == 1)) {
                        // The bottom-left 200 px square is the confirm area.
                        int[] area = new int[4];
                        area[1] = GameCanvas.screenHeight - 200;
                        area[2] = 200;
                        area[3] = GameCanvas.screenHeight;
                        if (GameCanvas.pointInRect(area, px, py)) {
                            result = 1;
                        }
                    }
                }
            }
            if (key != 0) {
                if (options != null) {
                    // In a menu, keys move the highlight through the options.
                    selectedOption = (byte)GameCanvas.moveFocus(selectedOption, options.length, key, 6);
                    screen.resetInput();
                    screen.resetPointer();

                    // The scroll offset advances by one step when this count test holds, so the
                    // highlight can move down through overflowing options.
                    if ((screen.itemCount > 0)&&(options.length - selectedOption > screen.itemCount - screen.menuSelection)) {
                        ++screen.menuSelection;
                    }

                } else if (screen.itemCount > 0) {
                    // Without options, keys scroll overflowing text within `itemCount` steps.
                    screen.menuSelection = GameCanvas.moveFocus(screen.menuSelection, screen.itemCount, key, 2);
                }
                // Keys map to results by flag. With no button flags, each of these keys closes
                // with 4.
                switch(key) {
                    case -8:
                        if ((this.flags & 7) == 0) {
                            result = 4;
                        }
                        // The back key gives cancel (2) when flag 2 is set, and otherwise close
                        // (4) when flag 4 is set.
                        if ((this.flags & 2) == 2) {
                            result = 2;
                        } else if ((this.flags & 4) == 4) {
                            result = 4;
                        }
                        break;
                    // The confirm keys give 1 with flag 1, but flag 4 is checked last and
                    // overrides it with 4.
                    case -6:
                    case 12:
                    case 23:
                        if ((this.flags & 7) == 0) {
                            result = 4;
                        }
                        if ((this.flags & 1) == 1) {
                            result = 1;
                        }
                        if ((this.flags & 4) == 4) {
                            result = 4;
                        }
                        break;
                    case 4:
                        // With savedOption set (confirm, showMenu and showMessage outside mode 1
                        // clear it), key 4 sets savingToSlot and closes with 1 whatever the flags.
                        if (context.savedOption) {
                            context.canvas.savingToSlot = true;
                            result = 1;
                        } else {
                            if ((this.flags & 7) == 0) {
                                result = 4;
                            }
                            if ((this.flags & 2) == 2) {
                                result = 2;
                            } else if ((this.flags & 4) == 4) {
                                result = 4;
                            }
                        }
                        break;
                }
            }

            // Animate the arrow
            context.dirtyFlags |= 1;
            // `counters[0]` drives the arrow bob and the portrait frames, and `tickCounter` drives
            // the icon animation in `drawLines`.
            context.counters[0] ++;
            GameCanvas.refreshDisplay();
            GameCanvas.sleepMillis(50);
            screen.tickCounter ++;
        }

        screen.resetInput();
        screen.resetPointer();

        // Reset state
        DialogManager.boxSprite = null;
        // The option index goes above the result byte; confirming option 2 gives (2<<8)|1 = 513,
        // and `showMenu` reads the low byte and shifts the index back.
        if (DialogManager.options != null) {
            // Selected option goes into the upper bits
            result = (selectedOption << 8) | result;
        }
        // The shared layout is dropped so the next dialog starts empty.
        wrappedLines = null;
        rows = null;
        caption = "";
        DialogManager.options = null;
        fadeAlpha = 0;
        // Flag 8 sets all seven low dirty bits and redraws once, so the screen behind the dialog
        // is repainted.
        if ((flags & 8) != 0) {
            context.dirtyFlags = 127;
            GameCanvas.refreshDisplay();
        }
        return result;
    }
    protected GameContext context;
    protected GameCanvas screen;

    private static DialogManager instance;
    /**
     * The context is used only on the first call; later arguments are ignored.
     */
    public static DialogManager getInstance(GameContext context) {
        if (instance == null) {
            instance = new DialogManager(context);
        }
        return instance;
    }
    /**
     * Drops only the static arrays; the instance itself stays cached.
     */
    public static void release() {
        boxSprite = null;
        options = null;
        wrappedLines = null;
        rows = null;
    }

    /**
     * Renders `rows` from `scrollOffset`, at most `linesToDraw` of them, with inline colour
     * markup; modes 1 and 2 first draw a portrait or a caption.
     */
    private void drawText(Graphics g, int x, int y, short[] pic, int linesToDraw) {
        int _y = y;
        switch(mode) {
            // Alignment 1 puts the portrait at the left edge; any other value anchors it at the
            // right edge. Both stand on the box top.
            case 1:
                if (pic != null) {
                    if(alignment == 1) {
                        screen.drawSprite(g, pic, 0, GameCanvas.screenHeight - boxHeight - 5, context.counters[0] / 2, -1, null);
                    } else {
                        screen.drawSprite(g, pic, GameCanvas.screenWidth, GameCanvas.screenHeight - boxHeight - 5, context.counters[0] / 2, -1, null);
                    }
                }
                // The nameplate uses frame 2 on the right or frame 3 on the left, with the caption
                // 50 px in from that side.
                if (!caption.equals("")) {
                    if(alignment == 1) {
                        screen.drawSprite(g, screen.itemSlots,
                                GameCanvas.screenWidth,
                                y - 4, 2, -1, null);
                        g.setColor(0xFFFFFF);
                        GameCanvas.drawTextOutlined(caption,
                                GameCanvas.screenWidth - 50,
                                y - 23,
                                g, 0xFFFFFF, 0, 17);
                    } else {
                        screen.drawSprite(g, screen.itemSlots,
                                0,
                                y - 4, 3, -1, null);
                        g.setColor(0xFFFFFF);
                        GameCanvas.drawTextOutlined(caption,
                                50,
                                y - 23,
                                g, 0xFFFFFF, 0, 17);
                    }
                }
                break;
            case 2:
                // The caption is centred with the icon 10 px to its left, and the text starts one
                // line lower.
                if (pic != null && !caption.equals("")) {
                    screen.drawSprite(g, pic, GameCanvas.screenWidth / 2 - screen.font.stringWidth(caption) / 2 - 10, (_y + 3), 9, -1, null);
                    g.setColor(0xFFFFFF);
                    g.drawString(caption, GameCanvas.screenWidth / 2 - screen.font.stringWidth(caption) / 2, _y, 0);
                    _y += screen.lineHeight;
                }
                break;
        }
        // Draw lines
        g.setClip(x, y, GameCanvas.screenWidth, h);
        // Drawing is clipped to the box height from y.
        int totalLines = rows.length;
        if (totalLines > linesToDraw) {
            totalLines = linesToDraw;
        } // Scrolling support
        // `setRows` sets `scrollOffset` page by page in mode 1; it is 0 otherwise.
        int j = scrollOffset > 0 ? scrollOffset : 0;
        byte currentColor = 0;
        for (int i = 0; i < totalLines; i++) {
            // The break below fires once j+i reaches the row count, so the modulo never actually
            // wraps.
            int line = (j + i) % rows.length;
            if((j + i >= rows.length)||(rows[line] == null)) {
                break;
            }

            // '&' plus a digit starts a color, '|' ends it
            for (int pos = 0, offset = 0; pos < rows[line].length(); pos++) {

                // '&' plus one digit sets the colour and '|' resets it to 0; markup characters are
                // neither drawn nor counted in `offset`. When a colour is open at the start of a
                // non-last row, "&" and the colour are prepended to the stored row. Position 1 is
                // then the skipped digit, and the row's first real character follows at position
                // 2.
                if(rows[line].charAt(pos) == '&') {
                    currentColor = (byte)Integer.parseInt(rows[line].substring(pos + 1, pos + 2));
                } else if(rows[line].charAt(pos) == '|') {
                    currentColor = 0;
                } else if((pos > 0) && (rows[line].charAt(pos - 1) == '&')) {
                    // Color digit, already read
                } else if((pos == 0 && line != rows.length - 1)&&(currentColor != 0)) {
                    // Carry the current color over to this line
                    rows[line] = "&" + currentColor + rows[line];

                } else {
                    // Colour 1 is red, colour 2 is light blue, and anything else is white.
                    switch(currentColor) {
                        case 1:
                            g.setColor(0xff0000);
                            break;
                        case 2:
                            g.setColor(0x70F3FF);
                            break;
                        default:
                            g.setColor(0xFFFFFF);
                            break;
                    }

                    // Mode 2 centres each row using the width of the whole row string.
                    if (mode == 2) {
                        g.drawString(String.valueOf(rows[line].charAt(pos)),
                                x + 1 + offset + (w / 2) - screen.textWidth(rows[line]) / 2, _y, 0);
                    } else {
                        g.drawString(String.valueOf(rows[line].charAt(pos)),
                                x + 1 + offset, _y + 2, 0);
                    }
                    // `offset` grows by the width of each drawn character, so the characters sit
                    // side by side.
                    offset += screen.font.stringWidth("" + rows[line].charAt(pos));
                }
            }
            _y += screen.lineHeight;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    /**
     * Copies the lines into `rows`, carries open colour markup into the next row, and in mode 1
     * blocks while the reader pages.
     */
    private void setRows(String[] strings, int height, int width, int top, int mode) {
        scrollOffset = 0;
        spare = 0;
        cursor = 0;
        rows = null;
        screen.resetInput();
        screen.resetPointer();

        h = (short)height;
        w = (short)width;
        this.top = (short)top;
        rows = new String[strings.length];
        rows[0] = "";
        for(int i = 0; i < strings.length; i++) {
            rows[i] = strings[i];
        }
        // Handle color text
        for(int i = 0; i < strings.length; i++) {
            boolean color = false;
            int startPos = 0;
            for(int j = 0; j < rows[i].length(); j++) {
                if(rows[i].charAt(j) == '&') {
                    startPos = j + 1;
                    color = true;
                }
                if((color)&&(rows[i].charAt(j) == '|')) {
                    color = false;
                }
            }
            if((color)&&(i + 1 < strings.length)) {
                rows[i + 1] = "&" + rows[i].charAt(startPos) + rows[i + 1];
            }
        }

        if (mode == 1) {
            // Scroll screen page by page
            int i = 0;
            // The page step is boxHeight/lineHeight - 1; at mode 1's minimum height of four lines,
            // that is 3, matching the three lines `draw` shows. With 8 rows, pages start at 0, 3
            // and 6.
            while(i + (boxHeight / screen.lineHeight) - 1 < strings.length) {
                // Waits for key -6, 4, 23 or 12, or a tap, while keeping the arrow animating.
                while(!((screen.pollInput() == -6) ||
                        (screen.pollInput() == 4) ||
                        (screen.pollInput() == 23) ||
                        (screen.pollInput() == 12) ||
                        (screen.readPointerEvent() != 0))) {
                    screen.tickCounter ++;
                    context.counters[0] ++;
                    context.dirtyFlags |= 1;
                    GameCanvas.refreshDisplay();
                    GameCanvas.sleepMillis(50);
                }

                // Returns without resetting input, so `run` still sees key 4 and its wait loop can
                // handle it.
                if (screen.pollInput() == 4) { // Force abort
                    return;
                }
                screen.resetInput();
                screen.resetPointer();
                i += (boxHeight / screen.lineHeight) - 1;
                scrollOffset = i;
            }
        }
        screen.resetInput();
        screen.resetPointer();
    }
    /**
     * Flags 11 are 8|2|1, giving confirm and cancel buttons plus a full redraw; the second
     * argument is passed as the mode. Returns true only on result 1, and clearing `savedOption`
     * stops key 4 from setting `savingToSlot`.
     */
    final boolean confirm(String text, int buttonFlags) {
        context.savedOption = false;
        return this.run(text, 11, null, null, buttonFlags) == 1;
    }
    /**
     * Flags 11 add the cancel bit to 9. The method returns the chosen index when the menu closes
     * with 1, and -1 for cancel or close.
     */
    final int showMenu(String question, String[] options, boolean save) {
        int result;
        context.savedOption = false;
        if (save) { // Allows saving between dialogs
            result = this.run(question, 11, options, null, 0);
        } else {
            result = this.run(question, 9, options, null, 0);
        }
        if ((result & 0xFF) != 1) {
            return -1;
        } else {
            return (result >> 8);
        }
    }
    final void showMessage(String text, short[] sprite, int mode) {
        if (mode != 1) {
            context.savedOption = false;
        }
        // Flag 8 alone: no buttons, so any key or tap closes it, and a full redraw follows. Mode 1
        // keeps savedOption so key 4 can still set savingToSlot.
        this.run(text, 8, null, sprite, mode);
    }

    // The callers' name for showMessage.
    final void showImage(String text, short[] sprite, int mode) {
        this.showMessage(text, sprite, mode);
    }

    /**
     * Draws the current mode's panel and text, then the options, the continue arrow and the button
     * labels; `x`, `textY` and `bottom` carry positions between these steps.
     */
    final void draw(Graphics g) {
        int x = (GameCanvas.screenWidth - w) / 2;
        short top = this.top;
        int bottom = top + h;
        int right = GameCanvas.screenWidth - 2;
        int textY;
        switch (mode) {
            case 0:
                // The panel reaches 13 px above `top` and 13 px below the text box.
                screen.drawPanel(g, 0, top - 13, GameCanvas.screenWidth, boxHeight + 26, 12, 12, 8, 0);
                // `menuSelection` is the scroll position, so it sets the first visible line.
                drawLines(g, x, top - 5, w, h, wrappedLines, screen.menuSelection, boxSprite, 0xFFFFFF, 0, true);
                // `textY` lands where the options start, the same value `run` uses for option hit
                // tests.
                textY = wrappedLines.length * screen.lineHeight - 5 + top;
                break;
            case 1:
            case 2: {
                // Box grows with openPercent
                int half = (GameCanvas.screenWidth - 10) / 2;
                screen.drawPanel(g, half - openPercent * half / 100,
                        top + (boxHeight / 2 - boxHeight / 2 * openPercent / 100),
                        GameCanvas.screenWidth * openPercent / 100,
                        (boxHeight + 5) * openPercent / 100, 12, 12, 8, 0);
                // Text appears only once the box is fully open and `setRows` has filled `rows`.
                if (openPercent >= 100 && rows != null) {
                    if (mode == 2) {
                        drawText(g, x, top + 5, boxSprite, wrappedLines.length);
                    } else {
                        drawText(g, x, top + 4, boxSprite, 3);
                    }
                }
                // Moves the arrow inward and down to fit this panel.
                right -= 5;
                bottom += 2;
                textY = top;
                break;
            }
            case 3:
                screen.font.stringWidth(wrappedLines[0]);
                screen.font.stringWidth(wrappedLines[0]);
                SaveManager.initNames();
                // The narration line sits three quarters of the way down while `dialogFlag` is 0,
                // which `run` sets.
                if (screen.menuScreen.dialogFlag == 0) {
                    g.setColor(0xFFFFFF);
                    g.drawString(wrappedLines[0], GameCanvas.screenWidth / 2 - screen.font.stringWidth(wrappedLines[0]) / 2,
                            GameCanvas.screenHeight - GameCanvas.screenHeight / 4, 0);
                }
                textY = top;
                break;
            // Lines start at the bottom edge and rise one pixel per frame, plus `run`'s skip
            // increments; at most 30 lines are drawn.
            case 4: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int lineY = GameCanvas.screenHeight;
                for (int i = 0; i < 30 && i < wrappedLines.length; i++) {
                    GameCanvas.drawTextOutlined(wrappedLines[i], 12, lineY - scrollTick, g, 0xFFFFFF, 0, 20);
                    lineY = screen.lineHeight + lineY;
                }
                scrollTick++;
                textY = top;
                break;
            }
            case 5: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The sprite comes from `spriteTable`, chosen by roster[1][1], and is centred; the
                // clip then limits the scrolling text to the lower half.
                screen.drawSprite(g, screen.spriteTable[context.roster[1][1]][0], GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2, context.counters[0] / 2, -1, null);
                g.setClip(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                int lineY = GameCanvas.screenHeight;
                for (int i = 0; i < 30 && i < wrappedLines.length; i++) {
                    GameCanvas.drawTextOutlined(wrappedLines[i], 12, lineY - scrollTick, g, 0xFFFFFF, 0, 20);
                    lineY = screen.lineHeight + lineY;
                }
                scrollTick++;
                textY = top;
                break;
            }
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Negative alpha fades to white
                if (fadeAlpha < 0) {
                    // A negative `fadeAlpha` goes to a white overlay; 0 to 255 goes to a black
                    // one.
                    GameCanvas.drawFadeOverlay(g, 0xFFFFFF, fadeAlpha);
                } else {
                    GameCanvas.drawFadeOverlay(g, 0, fadeAlpha);
                }
                for (int i = 0; i < wrappedLines.length; i++) {
                    // Lines are 30 px apart, starting 10 px per line above the centre.
                    g.drawString(wrappedLines[i], GameCanvas.screenWidth / 2 - screen.font.stringWidth(wrappedLines[i]) / 2,
                            GameCanvas.screenHeight / 2 - wrappedLines.length * 10 + i * 30, 0);
                }
                // A `bottom` of -20 makes the options loop test fail at once.
                bottom = -20;
                textY = top;
                break;
            default:
                textY = top;
                break;
        }
        // Options are clipped to the box.
        g.setClip(x, textY, w, h);
        if (options != null) {
            int center = x + w / 2;
            // Stops at `bottom`, so options beyond the clamped height are not drawn. The selected
            // option gets a white bar and blue text.
            for (int i = 0; i < options.length && textY < bottom; textY += screen.lineHeight, i++) {
                int halfWidth = screen.font.stringWidth(options[i]) / 2;
                g.setColor(0xFFFFFF);
                if (i == selectedOption) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, textY, GameCanvas.screenWidth, screen.lineHeight - 1);
                    g.setColor(255);
                }
                g.drawString(options[i], center - halfWidth, textY, 20);
            }
            textY += 5;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The arrow shows only when there are no buttons, and only in modes 0 to 2.
        if ((this.flags & 7) == 0 && mode < 3) {
            // Bobbing "continue" arrow
            int bob = context.counters[0] / 2 % 3 + 1;
            if (mode == 1) {
                // Two frames of the arrow sprite are layered at the same spot.
                screen.drawSpriteFromSet(g, screen.sprites, 15, bottom - 1 - 14 + bob, 10, 0, null);
                screen.drawSpriteFromSet(g, screen.sprites, 15, bottom - 1 - 14 + bob, 10, 1, null);
                ItemMenu.drawLabels(g, "", "\u8df3\u8fc7", (GameCanvas.screenWidth - w) / 2, GameCanvas.screenHeight - 2, 0xFFFFFF);
            } else {
                screen.drawSpriteFromSet(g, screen.sprites, right - 12, bottom - 1 - 10 + bob, 10, 0, null);
                screen.drawSpriteFromSet(g, screen.sprites, right - 12, bottom - 1 - 10 + bob, 10, 1, null);
            }
        }
        // Flag 2 fills the second label argument, with one text for menus and another for plain
        // boxes.
        if ((this.flags & 2) == 2 && mode != 3) {
            if (options != null) {
                ItemMenu.drawLabels(g, "", "\u53d6\u6d88", (GameCanvas.screenWidth - w) / 2, screen.lineHeight + textY - 2, 0xFFFFFF);
            } else {
                ItemMenu.drawLabels(g, "", "\u5426", (GameCanvas.screenWidth - w) / 2, screen.lineHeight + textY - 2, 0xFFFFFF);
            }
        }
        // Flag 1 fills the first label argument, again with separate texts for menus and plain
        // boxes.
        if ((this.flags & 1) == 1 && mode != 3) {
            if (options != null) {
                ItemMenu.drawLabels(g, "\u786e\u5b9a", "", (GameCanvas.screenWidth - w) / 2, screen.lineHeight + textY - 2, 0xFFFFFF);
            } else {
                ItemMenu.drawLabels(g, "\u662f", "", (GameCanvas.screenWidth - w) / 2, screen.lineHeight + textY - 2, 0xFFFFFF);
            }
        }
    }

    /**
     * Draws an optional animated icon, then as many lines from `firstLine` as fit in the height,
     * shifted right by the icon's width, then scroll arrows based on `menuSelection` and
     * `itemCount`.
     */
    final void drawLines(Graphics g, int x, int y, int width, int height, String[] lines, int firstLine, short[] icon,
            int color, int outlineColor, boolean showArrows) {
        int indent;
        if (icon != null) {
            short[] bounds = new short[4];
            // The icon is offset by frame 0's bounds so that its corner lands on x and y; the text
            // indent is bounds[2] minus bounds[0].
            screen.getFrameBounds(0, 0, icon[0], bounds);
            screen.drawSprite(g, icon, x - bounds[0], y - bounds[1], screen.tickCounter, -1, null);
            indent = bounds[2] - bounds[0];
        } else {
            indent = 0;
        }
        g.setClip(x, y, width, height);
        int lineY = y + 1;
        // A height of 60 with a line height of 20 shows 3 lines.
        int visibleLines = height / screen.lineHeight;
        for (int i = 0; i < visibleLines; i++) {
            int index = i + firstLine;
            if (index >= lines.length) {
                break;
            }
            GameCanvas.drawTextOutlined(lines[index], indent + x + 1, lineY, g, color, outlineColor, 20);
            lineY += screen.lineHeight;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Scroll arrows
        if (screen.menuSelection > 0 && showArrows) {
            // The up arrow shows once scrolled down; the down arrow shows while menuSelection+1 is
            // below `itemCount`.
            screen.drawSpriteFromSet(g, screen.sprites, GameCanvas.screenWidth / 2 - 15, GameCanvas.screenHeight - 19, 4, 2, null);
        }
        if (screen.menuSelection + 1 < screen.itemCount && showArrows) {
            screen.drawSpriteFromSet(g, screen.sprites, GameCanvas.screenWidth / 2 + 14, GameCanvas.screenHeight - 19, 4, 3, null);
        }
    }

    private short top;//y
    /**
     * The wrap width, also used to centre the box.
     */
    private short w;
    /**
     * The text height after buttons, options and the screen clamp are added.
     */
    private short h;

    /**
     * The panel height, which can differ from `h` in modes 0 and 1.
     */
    public static short boxHeight;
    /**
     * Only ever reset, in `setRows`.
     */
    private short spare;
    // Multi-line text support:
    public short cursor = 0;
    /**
     * Frames scrolled in modes 4 and 5; `run` zeroes it after each scroll.
     */
    public static short scrollTick = 0;
    /**
     * The first row that `drawText` shows.
     */
    public static int scrollOffset = 0;
    /**
     * The highlighted option index, packed into the high byte of the result.
     */
    private byte selectedOption;
    /**
     * Bits 1, 2 and 4 are buttons; bit 8 forces a full redraw on close.
     */
    private byte flags;
    /**
     * The box size in percent for modes 1 and 2.
     */
    public byte openPercent;
    /**
     * Set to 1, it puts the mode 1 portrait and nameplate on the left.
     */
    public byte alignment;
    public static String[] wrappedLines = null;

    public static String[] options = null;
    public static short[] boxSprite = null;
    /**
     * From 0 to 255 means black; a negative value means white, with the magnitude as its strength.
     */
    public static int fadeAlpha = 0;
    /**
     * Selects both the layout in `run` and the rendering in `draw`.
     */
    public static byte mode = 0;
    /**
     * The copied lines with colour markup carried over, filled by `setRows`; null outside modes 1
     * and 2.
     */
    public static String[] rows = null;
    /**
     * Must be set before `run`; reset to empty afterward.
     */
    public static String caption = "";

}
