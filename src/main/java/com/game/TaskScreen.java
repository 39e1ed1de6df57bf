/*
 * Draws a map of 60 nodes on a panel centred in a 480x320 area, lets the player move a cursor
 * between nodes, and marks the nodes tied to active tasks. onSelect and processResult turn key
 * codes or a packed pointer position into an action code, then run the same state machine. In that
 * machine, pendingFlag 0 means browsing the page and 1 means steering the cursor. The cursor moves
 * through the transitions table via applyKey and moveNode, which keep currentNode, nodeX and nodeY
 * in step. Input handling sets bit 1 of context.dirtyFlags, and onDraw clears the flags after
 * repainting.
 */
package com.game;

import port.midp.api.ui.Graphics;

/**
 * Uses pendingFlag, menuState, lastSelected and context, which are not declared here and so come
 * from ItemMenu.
 */
public final class TaskScreen extends ItemMenu {
    // 任务点坐标 (x, y) - 相对于面板原点的偏移
    protected short[][] nodePositions;
    // 下：0 右：1 上：2 左：3
    protected byte[][] transitions;
    // 每个任务对应的节点
    protected short[] taskNodes;
    /**
     * Node under the cursor. It is only changed together with nodeX and nodeY, in the constructor
     * and in moveNode.
     */
    protected byte currentNode;

    /**
     * Panel-relative position of the cursor, copied from nodePositions. onDraw adds panelX and
     * panelY to it.
     */
    short nodeX;
    short nodeY;
    /**
     * Top-left corner of a 480x320 area centred on the screen.
     */
    private int originX;
    private int originY;
    /**
     * Screen position of the map panel, placed 162 right and 74 down from originX and originY.
     */
    private int panelX;
    private int panelY;



    public TaskScreen(GameContext game) {
        super(game);
        // Each row lists the next node for directions 0 to 3 in moveNode's order. Row 0 {0, 1, 34,
        // 0} keeps node 0 in place for +y and -x, goes to node 1 for +x and goes to node 34 for
        // -y.
        byte[][] transitions1 = new byte[64][];
        transitions1[0] = new byte[]{0, 1, 34, 0};
        transitions1[1] = new byte[]{1, 2, 26, 0};
        transitions1[2] = new byte[]{2, 3, 15, 1};
        transitions1[3] = new byte[]{4, 3, 25, 2};
        transitions1[4] = new byte[]{4, 4, 3, 4};
        transitions1[5] = new byte[]{11, 7, 6, 18};
        transitions1[6] = new byte[]{5, 6, 6, 19};
        transitions1[7] = new byte[]{8, 7, 7, 5};
        transitions1[8] = new byte[]{9, 8, 7, 17};
        transitions1[9] = new byte[]{10, 9, 8, 16};
        transitions1[10] = new byte[]{21, 24, 9, 11};
        transitions1[11] = new byte[]{12, 10, 5, 13};
        transitions1[12] = new byte[]{20, 23, 11, 14};
        transitions1[13] = new byte[]{14, 11, 16, 29};
        transitions1[14] = new byte[]{25, 12, 13, 28};
        transitions1[15] = new byte[]{2, 25, 50, 26};
        transitions1[16] = new byte[]{13, 9, 17, 30};
        transitions1[17] = new byte[]{16, 8, 18, 32};
        transitions1[18] = new byte[]{17, 5, 19, 33};
        transitions1[19] = new byte[]{18, 6, 19, 45};
        transitions1[20] = new byte[]{20, 21, 12, 25};
        transitions1[21] = new byte[]{21, 22, 10, 20};
        transitions1[22] = new byte[]{22, 22, 23, 21};
        transitions1[23] = new byte[]{22, 23, 24, 12};
        transitions1[24] = new byte[]{23, 24, 55, 10};
        transitions1[25] = new byte[]{3, 20, 14, 15};
        transitions1[26] = new byte[]{1, 15, 27, 26};
        transitions1[27] = new byte[]{26, 28, 29, 27};
        transitions1[28] = new byte[]{28, 14, 32, 27};
        transitions1[29] = new byte[]{27, 13, 30, 29};
        transitions1[30] = new byte[]{29, 16, 31, 52};
        transitions1[31] = new byte[]{30, 32, 33, 31};
        transitions1[32] = new byte[]{28, 17, 47, 31};
        transitions1[33] = new byte[]{31, 18, 45, 34};
        transitions1[34] = new byte[]{0, 33, 41, 35};
        transitions1[35] = new byte[]{52, 34, 39, 35};
        transitions1[36] = new byte[]{54, 37, 36, 36};
        transitions1[37] = new byte[]{53, 39, 38, 36};
        transitions1[38] = new byte[]{37, 42, 40, 38};
        transitions1[39] = new byte[]{35, 41, 39, 37};
        transitions1[40] = new byte[]{38, 43, 40, 40};
        transitions1[41] = new byte[]{34, 45, 42, 39};
        transitions1[42] = new byte[]{41, 46, 43, 38};
        transitions1[43] = new byte[]{42, 48, 44, 40};
        transitions1[44] = new byte[]{43, 49, 44, 44};
        transitions1[45] = new byte[]{33, 19, 46, 41};
        transitions1[46] = new byte[]{45, 47, 46, 42};
        transitions1[47] = new byte[]{32, 47, 48, 46};
        transitions1[48] = new byte[]{47, 48, 49, 43};
        transitions1[49] = new byte[]{48, 50, 49, 44};
        transitions1[50] = new byte[]{15, 55, 51, 49};
        transitions1[51] = new byte[]{50, 58, 51, 51};
        transitions1[52] = new byte[]{52, 30, 35, 53};
        transitions1[53] = new byte[]{53, 52, 37, 54};
        transitions1[54] = new byte[]{54, 53, 36, 54};
        transitions1[55] = new byte[]{24, 56, 58, 50};
        transitions1[56] = new byte[]{56, 57, 59, 55};
        transitions1[57] = new byte[]{57, 57, 57, 56};
        transitions1[58] = new byte[]{55, 59, 58, 51};
        transitions1[59] = new byte[]{56, 59, 59, 58};
        // No row from 0 to 59 points at rows 60 to 63, so moveNode never reaches a -1 entry.
        transitions1[60] = new byte[]{-1, -1, -1, -1};
        transitions1[61] = new byte[]{-1, -1, -1, -1};
        transitions1[62] = new byte[]{-1, -1, -1, -1};
        transitions1[63] = new byte[]{-1, -1, -1, -1};
        // Becomes taskNodes. Entry i is the node where task i's marker is drawn.
        short[] nodeCosts1 = new short[60];
        nodeCosts1[0] = 4;
        nodeCosts1[1] = 5;
        nodeCosts1[2] = 9;
        nodeCosts1[3] = 11;
        nodeCosts1[4] = 13;
        nodeCosts1[5] = 11;
        nodeCosts1[6] = 17;
        nodeCosts1[7] = 15;
        nodeCosts1[8] = 11;
        nodeCosts1[9] = 17;
        nodeCosts1[10] = 11;
        nodeCosts1[12] = 16;
        nodeCosts1[13] = 27;
        nodeCosts1[14] = 28;
        nodeCosts1[15] = 27;
        nodeCosts1[16] = 33;
        nodeCosts1[17] = 35;
        nodeCosts1[18] = 35;
        nodeCosts1[19] = 40;
        nodeCosts1[20] = 35;
        nodeCosts1[21] = 47;
        nodeCosts1[22] = 44;
        nodeCosts1[23] = 48;
        nodeCosts1[24] = 51;
        nodeCosts1[25] = 19;
        nodeCosts1[26] = 24;
        nodeCosts1[27] = 35;
        nodeCosts1[28] = 35;
        nodeCosts1[29] = 24;
        nodeCosts1[30] = 20;
        nodeCosts1[31] = 11;
        nodeCosts1[32] = 35;
        nodeCosts1[33] = 12;
        nodeCosts1[34] = 11;
        nodeCosts1[35] = 12;
        nodeCosts1[36] = 26;
        nodeCosts1[37] = 31;
        nodeCosts1[38] = 28;
        nodeCosts1[39] = 28;
        nodeCosts1[40] = 30;
        nodeCosts1[41] = 31;
        nodeCosts1[42] = 32;
        nodeCosts1[43] = 39;
        nodeCosts1[44] = 54;
        nodeCosts1[45] = 41;
        nodeCosts1[46] = 38;
        nodeCosts1[47] = 45;
        nodeCosts1[48] = 54;
        nodeCosts1[49] = 28;
        nodeCosts1[50] = 11;
        nodeCosts1[51] = 26;
        nodeCosts1[52] = 35;
        nodeCosts1[53] = 35;
        nodeCosts1[54] = 42;
        nodeCosts1[55] = 28;
        nodeCosts1[56] = 28;
        nodeCosts1[57] = 35;
        nodeCosts1[58] = 11;
        nodeCosts1[59] = 35;
        this.taskNodes = nodeCosts1;
        // On a 640x360 screen this gives originX 80 and originY 20, so the panel starts at (242,
        // 94).
        originX = (GameCanvas.screenWidth - 480) / 2;
        originY = (GameCanvas.screenHeight - 320) / 2;
        panelX = originX + 162;
        panelY = originY + 74;
        this.transitions = transitions1;
        // Node 1 at (54, 138) lies 12 to the right of node 0 at (42, 138), which matches
        // transitions[0][1] = 1 for the +x direction.
        this.nodePositions = new short[][]{{42, 138}, {54, 138}, {78, 138}, {90, 138}, {90, 150}, {102, 66},
                {102, 54}, {114, 66}, {114, 78}, {114, 90}, {114, 102}, {102, 102},
                {102, 114}, {90, 102}, {90, 114}, {78, 126}, {90, 90}, {90, 78},
                {90, 66}, {90, 54}, {102, 126}, {114, 126}, {126, 126}, {126, 114},
                {126, 102}, {90, 126}, {54, 126}, {54, 114}, {66, 114}, {54, 102},
                {54, 90}, {54, 78}, {66, 78}, {54, 66}, {42, 66}, {31, 66},
                {7, 54}, {19, 54}, {19, 42}, {31, 54}, {19, 30}, {42, 54},
                {43, 42}, {43, 30}, {43, 18}, {54, 54}, {54, 42}, {66, 42},
                {66, 30}, {66, 18}, {78, 18}, {78, 6}, {31, 90}, {19, 90},
                {7, 90}, {126, 18}, {138, 18}, {150, 18}, {126, 6}, {138, 6},
                {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
        // The canvas is used for hit areas, input resets, coordinates and sprites throughout this
        // class.
        this.gameData = game.canvas;
        // context.sceneId must be in 0 to 59. The cursor starts on the stored node.
        this.nodeX = this.nodePositions[this.context.sceneId][0];
        this.nodeY = this.nodePositions[this.context.sceneId][1];
        this.currentNode = this.context.sceneId;
        // menuState starts as context.lastItem. Whether it is -1 decides what confirm and back do
        // in the input switch.
        this.menuState = this.context.lastItem;
    }

    /*
    0 +y
    1 +x
    2 -y
    3 -x
     */
    private void moveNode(int dir) {
        // From node 0, direction 1 reads transitions[0][1] = 1 and moves the cursor to (54, 138).
        // A self-pointing entry only rewrites the same coordinates.
        this.currentNode = this.transitions[this.currentNode][dir];
        this.nodeX = this.nodePositions[this.currentNode][0];
        this.nodeY = this.nodePositions[this.currentNode][1];
    }

    /**
     * Maps each key code pair to a direction: 20 or 15 to 0, 19 or 9 to 2, 22 or 13 to 1, and 21
     * or 11 to 3. The pointer arrow areas return 15, 9, 13 and 11, so taps land on the same four
     * moves. Each code matches at most one test, so one call moves at most once.
     */
    private void applyKey(int action) {
        if (action == 20 || action == 15) {
            this.moveNode(0);
        }

        if (action == 19 || action == 9) {
            this.moveNode(2);
        }

        if (action == 22 || action == 13) {
            this.moveNode(1);
        }

        if (action == 21 || action == 11) {
            this.moveNode(3);
        }

    }

    /**
     * Turns a key action or a pointer tap into an action code, then applies it to the browse or
     * cursor state. Returning early through resetMenu skips the final updates of lastSelected and
     * dirtyFlags.
     */
    @Override
    final void onSelect(int action, int pointer) {
        //按一下就是进去了，再按一下就是确定
        // 按一下后面会出现区域,区域的key就是上下左右
        if (!this.context.player.inputLocked) {
            // Hit areas are rebuilt on every call so they always match the current pendingFlag
            // mode.
            this.gameData.clearHitAreas();
            if (pointer != 0) {
                this.context.canvas.playSoundId(32);
                // The pointer arrives packed as x in the high 16 bits and y in the low 16 bits.
                // For example, (100 << 16) | 50 gives x = 100 and y = 50. A value of 0 means no
                // pointer event, so the key action is used as it is.
                int x = pointer >> 16;
                // Masking with 0xffff keeps only the low 16 bits, so the y value is not affected
                // by the x value stored above it.
                int y = pointer & '\uffff';
                this.gameData.resetPointer();
                // Two 30x30 corner buttons are placed from points 0 and 1 of equipSlots: area 0
                // returns -6, for confirm, and area 1 returns 4, for back.
                short x2 = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 0)[0];
                short[] buttonCoords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
                this.gameData.setHitArea(0, x2, buttonCoords[1] - 30, 30, 30, -6);
                this.gameData.setHitArea(1, buttonCoords[0] - 30, buttonCoords[1] - 30, 30, 30, 4);
                // This return value is not kept. Only the later hitTest inside the branch assigns
                // action, once all areas for the mode are set.
                this.gameData.hitTest(x, y);
                this.findSlot(x, y);
                if (this.pendingFlag == 0) {
                    // In browse mode, a tap anywhere between the top and bottom 30-pixel strips
                    // counts as confirm (-6).
                    this.gameData.setHitArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);
                    action = this.gameData.hitTest(x, y);
                } else {
                    short[] coordsTop = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
                    // index 0 x
                    // index 1 y
                    short x0 = coordsTop[0];
                    short y0 = coordsTop[1];
                    short[] coordsBottom = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
                   // 底
                    int v = this.context.ticks[0] / 2 % 3 + 1;
                    // Left arrow area, returning 11 (move -x). It is 45x45, vertically centred
                    // between the top and bottom points.
                    this.gameData.setHitArea(2, x0 - 21-v, (coordsBottom[1] + y0) / 2 - 22, 45, 45, 11);
                    this.gameData.setHitArea(3, coordsBottom[0] - 25+v, (coordsBottom[1] + y0) / 2 - 22, 45, 45, 13);
                    // Top and bottom areas return 9 (move -y) and 15 (move +y). They are centred
                    // horizontally by subtracting 22 from half the screen width.
                    this.gameData.setHitArea(4,  GameCanvas.screenWidth / 2 -22, y0 - 22-v, 45, 45, 9);
                    this.gameData.setHitArea(5,  GameCanvas.screenWidth / 2 -22, coordsBottom[1] -30+v, 45, 45, 15);
                    action = this.gameData.hitTest(x, y);
                }
            }
        }
        switch (action) {
           // Confirm codes. From browse mode this enters cursor mode. In cursor mode, a menuState
           // other than -1 clears context.lastItem and resets the menu.
           case -6:
            case 12:
            case 23:
                if (this.pendingFlag == 0) {
                    this.pendingFlag = 1;
                } else if (this.menuState != -1) {
                    this.context.lastItem = -1;
                    this.pendingFlag = 0;
                    this.resetMenu();
                    return;
                } else {
                    // When menuState is -1, a confirm in cursor mode switches the screen, empties
                    // the event queue and sets confirmed to true.
                    this.context.setScreen(0, 11, true);
                    this.context.eventQueue.removeAllElements();
                    this.context.eventQueue.trimToSize();
                    this.context.confirmed = true;
                }

                // Input and pointer are reset so one press is not handled again on the next call.
                this.gameData.resetInput();
                this.gameData.resetPointer();
                break;
            // Back. In cursor mode with menuState -1 it returns to browse mode. In browse mode
            // with menuState -1 it sets confirmed to false and resets the menu.
            case 4:
                if (this.pendingFlag == 1) {
                    if (this.menuState == -1) {
                        this.pendingFlag = 0;
                    }

                    this.gameData.resetInput();
                    this.gameData.resetPointer();
                } else {
                    if (this.menuState == -1) {
                        this.context.confirmed = false;
                        this.resetMenu();
                        return;
                    }

                    this.gameData.resetInput();
                    this.gameData.resetPointer();
                }
                break;
            // Direction codes. In browse mode, left and right codes go to closeWithPage and down
            // codes enter cursor mode. Up codes only reset input. In cursor mode every direction
            // code moves the cursor through applyKey.
            case 9:
            case 11:
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 22:
                if (this.pendingFlag == 0) {
                    if (action == 22 || action == 21 || action == 11 || action == 13) {
                        this.closeWithPage(action, this.lastSelected);
                    }

                    if (action == 20 || action == 15) {
                        this.pendingFlag = 1;
                    }

                    this.gameData.resetInput();
                    this.gameData.resetPointer();
                } else {
                    this.applyKey(action);
                    this.gameData.resetInput();
                    this.gameData.resetPointer();
                }
        }

        // Pins lastSelected to 4 for the getPointCoords calls that follow, and sets bit 1 of
        // dirtyFlags to ask for a repaint.
        this.lastSelected = 4;
        this.context.dirtyFlags |= 1;
    }

    /**
     * Handles input the same way as onSelect, including the same switch. The difference is when
     * findSlot runs: here it is called only in browse mode, after the full-panel area is set.
     */
    final void processResult(int action, int pointer) {
        if (!this.context.player.inputLocked) {
            this.gameData.clearHitAreas();
            if (pointer != 0) {
                this.context.canvas.playSoundId(32);
                int x = pointer >> 16;
                int y = pointer & '\uffff';
                this.gameData.resetPointer();
                short x2 = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 0)[0];
                short[] buttonCoords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
                this.gameData.setHitArea(0, x2, buttonCoords[1] - 30, 30, 30, -6);
                this.gameData.setHitArea(1, buttonCoords[0] - 30, buttonCoords[1] - 30, 30, 30, 4);
                this.gameData.hitTest(x, y);

                // Unlike onSelect, findSlot is skipped in cursor mode, so a tap there only tests
                // the corner and arrow areas.
                if (this.pendingFlag == 0) {
                    this.gameData.setHitArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);
                    this.findSlot(x, y);
                    action = this.gameData.hitTest(x, y);
                } else {
                    short[] coordsTop = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
                    // index 0 x
                    // index 1 y
                    short x0 = coordsTop[0];
                    short y0 = coordsTop[1];
                    short[] coordsBottom = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
                    // 底
                    int v = this.context.ticks[0] / 2 % 3 + 1;
                    this.gameData.setHitArea(2, x0 - 21-v, (coordsBottom[1] + y0) / 2 - 22, 45, 45, 11);
                    this.gameData.setHitArea(3, coordsBottom[0] - 25+v, (coordsBottom[1] + y0) / 2 - 22, 45, 45, 13);
                    this.gameData.setHitArea(4,  GameCanvas.screenWidth / 2 -22, y0 - 22-v, 45, 45, 9);
                    this.gameData.setHitArea(5,  GameCanvas.screenWidth / 2 -22, coordsBottom[1] -30+v, 45, 45, 15);
                    action = this.gameData.hitTest(x, y);
                }
            }
        }
        // Same transitions as in onSelect. The resetMenu paths also return before lastSelected and
        // dirtyFlags are updated.
        switch (action) {
            case -6:
            case 12:
            case 23:
                if (this.pendingFlag == 0) {
                    this.pendingFlag = 1;
                } else if (this.menuState != -1) {
                    this.context.lastItem = -1;
                    this.pendingFlag = 0;
                    this.resetMenu();
                    return;
                } else {
                    this.context.setScreen(0, 11, true);
                    this.context.eventQueue.removeAllElements();
                    this.context.eventQueue.trimToSize();
                    this.context.confirmed = true;
                }

                this.gameData.resetInput();
                this.gameData.resetPointer();
                break;
            case 4:
                if (this.pendingFlag == 1) {
                    if (this.menuState == -1) {
                        this.pendingFlag = 0;
                    }

                    this.gameData.resetInput();
                    this.gameData.resetPointer();
                } else {
                    if (this.menuState == -1) {
                        this.context.confirmed = false;
                        this.resetMenu();
                        return;
                    }

                    this.gameData.resetInput();
                    this.gameData.resetPointer();
                }
                break;
            case 9:
            case 11:
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 22:
                if (this.pendingFlag == 0) {
                    if (action == 22 || action == 21 || action == 11 || action == 13) {
                        this.closeWithPage(action, this.lastSelected);
                    }

                    if (action == 20 || action == 15) {
                        this.pendingFlag = 1;
                    }

                    this.gameData.resetInput();
                    this.gameData.resetPointer();
                } else {
                    this.applyKey(action);
                    this.gameData.resetInput();
                    this.gameData.resetPointer();
                }
        }

        this.lastSelected = 4;
        this.context.dirtyFlags |= 1;
    }

    @Override
    final void onDraw(Graphics g) {
        // Draws the slot frame first, so the panel fill and the sprites below paint over it.
        this.drawSlot(g, this.lastSelected, 0);
        this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 2);
        this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 3);
        short[] coordsTop = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 2);
        short x3 = coordsTop[0];
        short y3 = coordsTop[1];
        short[] coordsBottom = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 3);
        // Fills the panel inside its top and bottom points, inset about 4 pixels on each side.
        g.fillRect(x3 + 4, y3 + 4, coordsBottom[0] - x3 - 7, coordsBottom[1] - y3 - 8);
        // Panel bounds passed to drawSprite, so the map image and the task markers stay inside the
        // panel.
        short[] clip = new short[]{(short) (x3 + 3), (short) (y3 + 0), (short) (coordsBottom[0] - 2), (short) (coordsBottom[1] - 4)};


         this. gameData.drawSprite(g, this.gameData.itemSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 20,
                0,clip);

        int drawX0 = panelX;
        int drawY0 = panelY;
        // Marks the node stored in context.sceneId, which need not equal currentNode once the
        // cursor has moved.
        gameData.drawSprite(g, this.gameData.itemSlots, nodePositions[this.context.sceneId][0] + drawX0, nodePositions[this.context.sceneId][1]+ drawY0, 15,
                0, null);
        // v4 alternates 0 and 1 every 4 ticks. The cursor therefore switches between frames 13 and
        // 14: ticks 0 to 3 show frame 13 and ticks 4 to 7 show frame 14.
        int v4 = this.context.ticks[0] / 4 % 2;

        if (this.pendingFlag == 1) {
            this.gameData.drawSprite(g, this.gameData.sprites, this.nodeX + drawX0, this.nodeY + drawY0, v4 + 13, -1, null);
        }

        g.setColor(0);
        // The label for currentNode is taken from labels[7]. It is centred by subtracting half its
        // width from the screen centre: a 60-pixel label on a 240-wide screen starts at x 90.
        String text = GameCanvas.getLine(this.gameData.labels[7], currentNode);
        short[] coords = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 3);
        g.drawString("" + text, GameCanvas.screenWidth / 2 - this.gameData.font.stringWidth(text) / 2, coords[1] + 15, 20);

        for (int i = 0; i < this.context.taskStates.length; ++i) {
            // Only tasks whose first state is 1 or 2 get a marker. taskNodes[i] chooses the node
            // where it is drawn.
            if (this.context.taskStates[i][0] == 1 || this.context.taskStates[i][0] == 2) {
                // The -1 check runs before nodePositions is indexed, so tasks with no node draw
                // nothing.
                if (this.taskNodes[i] != -1) {
                    int drawX = nodePositions[this.taskNodes[i]][0] + drawX0;
                    int drawY = nodePositions[this.taskNodes[i]][1] + drawY0;

                    this.gameData.drawSprite(g, this.gameData.itemSlots, drawX, drawY, 15, 1, clip);
                }
            }
        }

        if (this.pendingFlag == 1) {
            // The offset uses the same 1 to 3 cycle as the arrow hit areas, so each arrow and its
            // tap zone move outward together.
            int offset = this.context.ticks[0] / 2 % 3 + 1;
            // Sprite 4, frames 3, 2, 1 and 0, drawn at the bottom, top, right and left edges of
            // the panel.
            this.gameData.drawSprite(g, this.gameData.sprites, GameCanvas.screenWidth / 2 - 4, coordsBottom[1] - 10 + offset, 4, 3, null);// button
            this.gameData.drawSprite(g, this.gameData.sprites, GameCanvas.screenWidth / 2 - 4, y3 -  offset, 4, 2, null);// button
            this.gameData.drawSprite(g, this.gameData.sprites, coordsBottom[0] - 7+offset, (coordsBottom[1] + y3) / 2, 4, 1, null);// button
            this.gameData.drawSprite(g, this.gameData.sprites, x3 + 7-offset, (coordsBottom[1] + y3) / 2, 4, 0, null);// button
        }

        // The flag icon drawn next to the button at point 1 depends on menuState: 1 when it is
        // set, 3 when it is -1. Its x is mirrored from the right edge.
        if (this.menuState != -1) {
            short[] coords1 = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 1);
            this.drawFlags(g, GameCanvas.screenWidth - coords1[0], coords1[1], 1);

        } else {

            short[] coords1 = this.gameData.getPointCoords(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 1);
            this.drawFlags(g, GameCanvas.screenWidth - coords1[0], coords1[1], 3);
        }

        // Clears every dirty flag, including the bit 1 set by onSelect and processResult, once the
        // frame is painted.
        this.context.dirtyFlags = 0;
    }
}
