/*
 * Runs the attribute menu through two entry points that share state on owner.battle. onSelect
 * takes a key code and an optional packed touch position. It turns a touch into a code through hit
 * areas, then one switch applies that code to pendingFlag, cursorIndex, the stat arrays,
 * statPoints and gold. The slotCounts array records each point spent per stat, so the gold refund
 * can undo exactly those changes. onDraw reads the same fields back, draws the values derived from
 * them, and scrolls the help text for the chosen stat using scrollY and scrollTick, which onSelect
 * zeroes whenever the mode or the chosen row changes. onSelect sets bit 1 of owner.dirtyFlags, and
 * onDraw sets the whole field back to zero when it finishes.
 */
package com.game;

import port.midp.api.ui.Graphics;

/**
 * This menu shows derived combat values and spends statPoints on four stats. pendingFlag 0 is
 * browsing and 1 is allocating, with cursorIndex 0..3 choosing the stat. Points can also be
 * refunded for gold.
 */
public final class AttributeScreen extends ItemMenu {
    
    /**
     * Vertical pixel offset subtracted from each help line's y in onDraw. It grows while the text
     * auto-scrolls, and onSelect zeroes it whenever the help text changes, so new text starts at
     * its top.
     */
    short scrollY;   
     /**
      * Per-draw counter that paces the help-text scroll. It counts up to twice
      * gameData.lineHeight, then wraps to zero.
      */
     short scrollTick;
    
    /**
     * Help text for the current stat after wrapping, rebuilt on every allocating-mode draw. It
     * starts as one empty line, so its length check in onDraw works before the first wrap.
     */
    String[] wrappedLines;
    
     /**
      * Extra x added to most value texts in onDraw, on top of each row's fixed offset.
      */
     int labelOffsetX;
    
     /**
      * Extra x for the hp and mp "current/ max" texts, placed right of their bars.
      */
     int valueOffsetX;
    
     /**
      * X offset from a bar row's point to the left edge of its bar and of the bar's clip box.
      */
     int barOffsetX;
    /**
     * One help entry per stat, taken from labels[17] split on newline. onDraw reads
     * helpLines[cursorIndex] with cursor 0..3, so that label must split into at least four lines.
     */
    protected String[] helpLines; 
    public AttributeScreen(GameContext context) {
        super(context);
        scrollY = 0;
        scrollTick = 0;
           wrappedLines = new String[]{""};
        labelOffsetX = 20;
        valueOffsetX = 50;
        barOffsetX = 20;
         // gameData has to be set before the next line reads gameData.labels.
         gameData = context.canvas; 
            helpLines = GameCanvas.splitString(gameData.labels[ 17 ], '\n');
     }
    
    @Override
     final void onSelect(int j, int touchPos) {
        // While the battle is frozen, touch input is ignored completely and j goes to the switch
        // unchanged. Otherwise the hit areas are cleared and rebuilt below for this touch only.
        if(!owner.battle.isFrozen) {
            gameData.clearHitAreas();
        
        if(touchPos != 0)
        {
            owner.canvas.playSoundId(32);
            // touch position is packed as (x << 16) | y
            int lx = touchPos >> 16;
            // Example: touchPos 0x006400C8 gives lx 100 and ly 200. Because of the 16-bit mask, y
            // must fit in 0..65535.
            int ly = touchPos & 0xffff;
            gameData.resetPointer();
            
            // The two 30x30 corner boxes use the x of layout point 0 and point 1's right edge,
            // both 30 px up from point 1's y. They map to -6 (confirm) and 4 (back).
            short left = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 0)[0];
            short[] t = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
            gameData.setHitArea(0, left, t[1] - 30, 30, 30, -6);
            gameData.setHitArea(1, t[0] - 30, t[1] - 30, 30, 30, 4);
            j = gameData.hitTest(lx, ly);
            
            findSlot(lx, ly);
            
                if(pendingFlag != 0) {
                    boolean hit = false;
                    int hitRow = -1;
                    // Each of the four stat rows is an 83x22 box at layout points 10..13. If boxes
                    // overlap, a later row wins, because every iteration can overwrite hitRow.
                    for(int i = 0; i < 4; i++) {
                        t = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 10 + i);
                        hitRow = ((lx <= t[0] + 83) && (lx >= t[0]) && (ly <= t[1] + 22) && (ly >= t[1])) ? (i) : (hitRow);
                    
                    }
                  
                    if(hitRow != -1) {
                        hit = true;
                        // Tapping the row already chosen becomes code 12 and spends a point.
                        // Tapping a different row only moves the cursor and restarts the help
                        // scroll.
                        j = (hitRow == cursorIndex) ? (12) : (j);
                        if (hitRow != cursorIndex) {
                            scrollY = 0;
                            scrollTick = 0;
                        }
                        cursorIndex = (short)hitRow;
                    }
                 
            
                    if(!hit) {
                        // Area 2 is reused here. When no stat row is hit, the drawn 重置 (60x16, at
                        // point 6's x + 5 and point 14's y) maps to 7 (reset).
                        gameData.setHitArea(2, gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 6)[0] + 5, gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 14)[1] - 2, 60, 16, 7);
                        j = gameData.hitTest(lx, ly);
                    
                    }
                } else {
                  // In browsing mode the whole screen except a 30 px band at the top and at the
                  // bottom maps to -6, so a tap anywhere there enters allocating mode. The corner
                  // boxes were added first, so they keep their own codes only if hitTest checks
                  // areas in order, which isn't shown here.
                  gameData.setHitArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);
                    j = gameData.hitTest(lx, ly);
              
                }
        } 
        }
        
        switch (j) {
        case 4:
            // Back steps out of allocating mode to browsing with the cursor on the first stat.
            // From browsing it closes the menu and returns early, so lastSelected and dirtyFlags
            // are not touched below.
            if(pendingFlag == 1) {
                scrollY = 0;
                scrollTick = 0;  
                pendingFlag = 0;
                cursorIndex = 0;
                gameData.resetInput();
                gameData.resetPointer();
                } else {
                    scrollY = 0;
                    scrollTick = 0;  
                owner.menuOpen = false;
                resetMenu();
                return;
                }
            break;
              case -6:
            case 12:
            case 23:
                // The first confirm only enters allocation mode. Later confirms spend one point
                // each, and only while statPoints is above zero.
                if (pendingFlag == 0) {
                    scrollY = 0;
                    scrollTick = 0;  
                    pendingFlag = 1;
                } else if (owner.battle.statPoints > 0) {

                    // Each point adds 1 to the chosen stat and 1 to that stat's slotCounts entry,
                    // so reset knows what to take back. Example: statPoints 1 and cursor 2 give
                    // statValues[9] + 1, slotCounts[2] + 1, statPoints 0 and hpPair[1] + 5. A
                    // later confirm changes nothing until points are gained again.
                    switch (cursorIndex) {
                        case 0:
                            ++owner.battle.statValues[7];
                            ++owner.battle.slotCounts[0];
                            owner.battle.statPoints--;
                            break;
                        case 1:
                            ++owner.battle.statValues[8];
                            ++owner.battle.slotCounts[1];
                            owner.battle.statPoints--;
                            break;
                        case 2:
                            ++owner.battle.statValues[9];
                            ++owner.battle.slotCounts[2];
                            owner.battle.statPoints--;
                              // The third stat also raises the maximum in hpPair[1] by 5 per
                              // point, and the fourth raises statValues[6] by 5. The reset below
                              // removes the same 5 per counted point.
                              owner.battle.hpPair[1] += 5;
                            break;
                        case 3:
                            ++owner.battle.statValues[24];
                            ++owner.battle.slotCounts[3];
                            owner.battle.statPoints--;
                            owner.battle.statValues[6] += 5;
                                
                            break;
                        default:
                            break;
                    }
                    

                }
                 // Input and pointer are cleared on every confirm, even one that spent nothing.
                 gameData.resetInput();
                 gameData.resetPointer();
                break;
        case 19:
        case 22:
        case 21:
        case 20:
        case 15:
        case 9:
        case 11:
        case 13:
            // In browsing mode, codes 22, 21, 11 and 13 go to closeWithPage and codes 20 and 15
            // enter allocating mode. The other four codes do nothing in this mode.
            if(pendingFlag == 0) {
                if (j == 22 || j == 21 || j == 11 || j == 13) {
                closeWithPage(j, lastSelected);
                }
                
                if (j == 20 || j == 15) {
                    scrollY = 0;
                    scrollTick = 0;  
                    pendingFlag = 1;
                }
            } else {
                    scrollY = 0;
                    scrollTick = 0;  
            // In allocating mode all eight codes move the cursor through moveFocus over 4 items
            // with 2 as its last argument, and the help scroll restarts.
            cursorIndex = (byte)GameCanvas.moveFocus(cursorIndex, 4, j, 2);
            }
                gameData.resetInput();
                 gameData.resetPointer();
            break;
         case 7:
            //confirm reset
            if (pendingFlag != 0) {
                // A reset is offered only in allocating mode. Gold is checked only after the
                // player agrees, and the fee is taken before any stat is changed.
                if (DialogManager.getInstance(owner).confirm("是否花费30000金重置属性点数？", 0)) {
                   if(owner.battle.gold >= 30000)
                   {
                   owner.battle.gold -= 30000;
                   int totalReset = 0;
                   // The refund walks every slotCounts entry, but only indexes 0..3 have stats to
                   // subtract. Example: slotCounts {2,0,1,3} lowers statValues[7] by 2,
                   // statValues[9] by 1, hpPair[1] by 5, statValues[24] by 3 and statValues[6] by
                   // 15, then returns 6 points to statPoints.
                   for(int i = 0; i < owner.battle.slotCounts.length; i++) {
                   switch(i)
                   {
                    case 0:
                            owner.battle.statValues[7] -= owner.battle.slotCounts[i];
                            break;
                        case 1:
                            owner.battle.statValues[8] -= owner.battle.slotCounts[i];
                            break;
                        case 2:
                            owner.battle.statValues[9] -= owner.battle.slotCounts[i];
                              owner.battle.hpPair[1] -= owner.battle.slotCounts[i] * 5;
                            break;
                        case 3:
                            owner.battle.statValues[24] -= owner.battle.slotCounts[i];
                            owner.battle.statValues[6] -= owner.battle.slotCounts[i] * 5;
                                
                            break;
                        default:
                            break;
                   }
                   
                   // totalReset adds up every slotCounts entry, including any beyond index 3, and
                   // all of them are zeroed afterwards.
                   totalReset += owner.battle.slotCounts[i];
                   }
                   // Current hp and mp are not lowered here. onDraw clamps hpPair[0] and
                   // statValues[4] to the reduced maximums on its next pass.
                   owner.battle.statPoints += totalReset;
                   for(int i = 0; i < owner.battle.slotCounts.length; i++) {
                       owner.battle.slotCounts[i] = 0;
                   }
                   
                   DialogManager.getInstance(owner).showImage("属性点已全部归还，请重新分配属性", null, 2);
               } else {
                   DialogManager.getInstance(owner).showImage("金钱不足", null, 2);
               }
            }

            }
                gameData.resetInput();
                gameData.resetPointer();
            break;
         default:
            break;
        }
        // lastSelected is cleared after each handled input, so onDraw and the next touch look up
        // layout points with 0.
        lastSelected = 0;
         owner.dirtyFlags |= 1;
    }

    @Override
    final void onDraw(Graphics g) {
        
        // Every layout point below comes from getPointCoords on equipSlots, centred on the screen,
        // using lastSelected as the fourth argument.
        drawSlot(g, lastSelected, 0);
          
            // Draws a row backing at each of the eleven derived-value points, 19..29, offset 5
            // left and 3 up.
            for(int i = 0; i < 11; i++) {
                    short[] t = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, i + 19);
                    gameData.drawSpriteFromVector(g, gameData.itemSlots , (t[0] - 5), (t[1] - 3), 5 , 5 , null);
            }
            
            gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
  
            gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
   
            short headerPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 4);
              
            gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 5);
            
             // The header is centred horizontally on the screen and takes only its y from point 4.
             gameData.drawSpriteFromVector(g, gameData.sprites,  GameCanvas.screenWidth / 2, headerPoint[1], 16 , -1 , null);
            
            short levelPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 6);
              
            //draw level icon
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  levelPoint[0] + 5 , levelPoint[1] + 0, 16 , 0 , null);
            drawText(g, levelPoint[0] + 32 + 5 , levelPoint[1] + 2 + 3, owner.battle.statValues[25]+ "");
            
            // The exp text is a whole-number percent: expPair[0] 45 of expPair[1] 120 gives 45 *
            // 100 / 120 = 37%.
            short expPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 9);
            
            //draw exp icon
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  expPoint[0] + 5 , expPoint[1] + 0, 16 , 1 , null);
            //exp %
            drawText(g, expPoint[0] + 32  + 5 + labelOffsetX,  expPoint[1] + 2  + 3,  owner.battle.expPair[0] * 100 / owner.battle.expPair[1] + "%");
                
            short attrBarPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 7);
            
            //draw hp icon
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  attrBarPoint[0] + 5 , attrBarPoint[1] + 0, 16 , 2 , null);
             //draw hp bar back
              gameData.drawSpriteFromVector(g, gameData.itemSlots,  (attrBarPoint[0] + barOffsetX) , attrBarPoint[1] , 1 , 7 , null);
            //draw hp bar
            int hpBar = 69 * owner.battle.hpPair[0] / owner.battle.hpPair[1];
            // The bar fill is 69 * current / max pixels wide, for example 30 of 120 hp gives 17.
            // The clip array spans from the bar's left edge to that width and 7 px down, so only
            // that part of the full bar sprite appears.
            short sBarClip[] = {(short)(attrBarPoint[0] + barOffsetX), (short)attrBarPoint[1], (short)(attrBarPoint[0] + hpBar + barOffsetX), (short)(attrBarPoint[1] + 7)};
                     gameData.drawSpriteFromVector(g, gameData.itemSlots,  (attrBarPoint[0] + barOffsetX) , attrBarPoint[1] , 1 , 5 , sBarClip);
            // This clamp writes into the shared battle state, and it also trims current hp after a
            // reset lowers the maximum.
            if(owner.battle.hpPair[0] > owner.battle.hpPair[1]) {
                owner.battle.hpPair[0] = owner.battle.hpPair[1];
            }
            drawText(g, attrBarPoint[0] + 50 + 5 + valueOffsetX, attrBarPoint[1] + 2, owner.battle.hpPair[0] + "/ " + owner.battle.hpPair[1]);
            
            short speedPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 8);
            //draw mp icon
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  speedPoint[0] + 5 , speedPoint[1] + 0, 16 , 3 , null);
            //draw mp bar back
              gameData.drawSpriteFromVector(g, gameData.itemSlots,  (speedPoint[0] + barOffsetX) , speedPoint[1] , 1 , 7 , null);
            //draw mp bar
            int mpBar = 69 * owner.battle.statValues[4] / owner.battle.statValues[6];
            // The mp bar uses statValues[4] over statValues[6] with the same 69 px scale, and the
            // mp value is clamped the same way below.
            short mBarClip[] = {(short)(speedPoint[0] + barOffsetX), (short)speedPoint[1], (short)(speedPoint[0] + mpBar + barOffsetX), (short)(speedPoint[1] + 7)};
                     gameData.drawSpriteFromVector(g, gameData.itemSlots,  (speedPoint[0] + barOffsetX) , speedPoint[1] , 1 , 6 , mBarClip);
           if(owner.battle.statValues[4] > owner.battle.statValues[6]) {
                owner.battle.statValues[4] = owner.battle.statValues[6];
            }
            drawText(g, speedPoint[0] + 50 + 5 + valueOffsetX, speedPoint[1] + 2, owner.battle.statValues[4] + "/ " + owner.battle.statValues[6]);
            
            
            // Each of the four stat rows draws frame 4 behind its icon when it is the cursor row
            // and frame 3 otherwise, even in browsing mode.
            short strPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 10);
            //draw str icon
            if(cursorIndex == 0) {
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  strPoint[0] - 5 , strPoint[1] - 3, 5 , 4 , null);
            } else {
                 gameData.drawSpriteFromVector(g, gameData.itemSlots, strPoint[0] - 5 , strPoint[1] - 3, 5 , 3 , null);
            }
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  strPoint[0] , strPoint[1] , 16 , 4 , null);
            //str value
            drawText(g, strPoint[0] + 20 + 5 + labelOffsetX, strPoint[1] + 2 + 3, owner.battle.statValues[7] + "");
            
            short defPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 11);
            //draw def icon
            if(cursorIndex == 1) {
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  defPoint[0] - 5 , defPoint[1] - 3, 5 , 4 , null);
            } else {
                 gameData.drawSpriteFromVector(g, gameData.itemSlots, defPoint[0] - 5 , defPoint[1] - 3, 5 , 3 , null);
            }
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  defPoint[0] , defPoint[1] , 16 , 5 , null);
            drawText(g, defPoint[0] + 20 + 5 + labelOffsetX, defPoint[1] + 2 + 3, owner.battle.statValues[8] + "");
            
            short agiPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 12);
            //draw agi icon
            if(cursorIndex == 2) {
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  agiPoint[0] - 5 , agiPoint[1] - 3, 5 , 4 , null);
            } else {
                 gameData.drawSpriteFromVector(g, gameData.itemSlots, agiPoint[0] - 5 , agiPoint[1] - 3, 5 , 3 , null);
            }
             gameData.drawSpriteFromVector(g, gameData.itemSlots,  agiPoint[0] , agiPoint[1] , 16 , 6 , null);
           drawText(g, agiPoint[0] + 20 + 5 + labelOffsetX, agiPoint[1] + 2 + 3, owner.battle.statValues[9] + "");
            
            short lukPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 13);
            //draw luk icon
            if(cursorIndex == 3) {
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  lukPoint[0] - 5 , lukPoint[1] - 3, 5 , 4 , null);
            } else {
                 gameData.drawSpriteFromVector(g, gameData.itemSlots, lukPoint[0] - 5 , lukPoint[1] - 3, 5 , 3 , null);
            }
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  lukPoint[0] , lukPoint[1] , 16 , 7 , null);
            drawText(g, lukPoint[0] + 20 + 5 + labelOffsetX, lukPoint[1] + 2 + 3, owner.battle.statValues[24] + "");
            
                
            short skillPocPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 19);
            //draw phy icon
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  skillPocPoint[0] , skillPocPoint[1] , 16 , 8 , null);
            
            // Physical value = statValues[23] + 2 * statValues[7], plus a pet share when buffHeal
            // is set. Example: 10 + 2 * 5 = 20. With pet values 8 and 3 and bonusTable[18][1] 5,
            // (8 + 3 * 2) * 5 / 10 = 7 is added, for 27.
            drawText(g, skillPocPoint[0] + 25 + labelOffsetX, skillPocPoint[1] + 2, (owner.battle.statValues[23] + (owner.battle.statValues[7]) * 2 + (owner.battle.buffHeal ? (owner.pet.statValues[10] + owner.pet.statValues[7] * 2)  * owner.battle.bonusTable[18][1] / 10 : 0)) + "");
            
            short splPocPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 20);
            //draw spl icon
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  splPocPoint[0] , splPocPoint[1] , 16 , 9 , null);
            // Spell value = (statValues[12] + [8] + [9]) scaled by 115% under buffAttack, plus the
            // same kind of pet share. Example: 40 * 115 / 100 = 46.
            drawText(g, splPocPoint[0] + 25 + labelOffsetX, splPocPoint[1] + 2, ((owner.battle.statValues[12] + owner.battle.statValues[8] + owner.battle.statValues[9]) * (owner.battle.buffAttack ? 115 : 100) / 100) + (owner.battle.buffHeal ? (owner.pet.statValues[12] + owner.pet.statValues[8] + owner.pet.statValues[9]) * owner.battle.bonusTable[18][1] / 10 : 0) + "");
               
          
               //draw max hp icon
            short maxHpPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 21);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  maxHpPoint[0] , maxHpPoint[1] , 16 , 2 , null); 
            drawText(g, maxHpPoint[0] + 25 + labelOffsetX, maxHpPoint[1] + 2,  "" +  owner.battle.hpPair[1]);
            
             //draw max mp icon
            short maxMpPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 22);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  maxMpPoint[0] , maxMpPoint[1] , 16 , 3 , null);
            drawText(g, maxMpPoint[0] + 25 + labelOffsetX, maxMpPoint[1] + 2, "" +  owner.battle.statValues[6]);
  
            //draw atk icon
            short atkPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 23);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  atkPoint[0] , atkPoint[1] , 16 , 10 , null); 
            // The equipped item bonus counts only when tileRows[0][4] is positive. It is read at
            // the 1-based offset enchantIdOffset + tileRows[0][4] - 1, and negative packed values count as
            // 0. The defence lines below repeat this with fields 9, 8, 7 and 5.
            drawText(g, atkPoint[0] + 25 + labelOffsetX, atkPoint[1] + 2, owner.battle.rank + owner.battle.statValues[8] / 28 + owner.battle.statValues[24] / 14 + owner.battle.equipBonus[0] + (owner.battle.tileRows[0][4] > 0 ? (GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 6, null) > 0 ? GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 6, null) : 0)  : 0) + (owner.battle.buffHeal ? (owner.pet.rank + owner.pet.statValues[8] / 28 + owner.pet.statValues[24] / 14 + owner.pet.equipBonus[0])  * owner.battle.bonusTable[18][1] / 10 : 0) +  owner.battle.bonusTable[12][1] + "%");  
              
              //draw crit rate icon
              short catchPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 24);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  catchPoint[0] , catchPoint[1] , 16 , 16 , null); 
            // Shown rate = 85 + 2 * bonusTable[14][1], plus 15 under buffAttack. Example: 3 gives
            // 91%, or 106% with the buff. No upper limit is applied.
            drawText(g, catchPoint[0] + 25 + labelOffsetX, catchPoint[1] + 2, 85 + owner.battle.bonusTable[14][1] * 2 + (owner.battle.buffAttack ? 15 : 0) + "%");
              
            //draw evade icon
              short evPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 25);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  evPoint[0] , evPoint[1] , 16 , 11 , null);  
            drawText(g, evPoint[0] + 25 + labelOffsetX, evPoint[1] + 2, owner.battle.equipBonus[1] + (owner.battle.tileRows[0][4] > 0 ?  (GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 9, null) > 0 ? GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 9, null) : 0) : 0) + owner.battle.statValues[8] / 28 + "%");
           
             //draw reduction icon
              short redPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 26);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  redPoint[0] , redPoint[1] , 16 , 24 , null); 
            drawText(g, redPoint[0] + 25 + labelOffsetX, redPoint[1] + 2, owner.battle.equipBonus[5] + (owner.battle.tileRows[0][4] > 0 ? (GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 8, null) > 0 ? GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 8, null) : 0)  : 0) + "%");
 
             //draw crit def icon
                short criPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 27);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  criPoint[0] , criPoint[1] , 16 , 15 , null); 
            drawText(g, criPoint[0] + 25 + labelOffsetX, criPoint[1] + 2, owner.battle.equipBonus[4] + (owner.battle.tileRows[0][4] > 0 ? (GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 7, null) > 0 ? GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 7, null) : 0)  : 0) + "%");
              
            //draw spl def icon
              short spl1Point[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 28);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  spl1Point[0] , spl1Point[1] , 16 , 17 , null);  
            // This value has no item-field term; it is equipBonus[2] plus bonusTable[13][1].
            drawText(g, spl1Point[0] + 25 + labelOffsetX, spl1Point[1] + 2, owner.battle.equipBonus[2] + owner.battle.bonusTable[13][1] + "%");
    
             //draw phy def icon
              short phy1Point[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 29);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  phy1Point[0] , phy1Point[1] , 16 , 18 , null); 
            drawText(g, phy1Point[0] + 25 + labelOffsetX, phy1Point[1] + 2, (owner.battle.tileRows[0][4] > 0 ? (GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 5, null) > 0 ? GameCanvas.readPackedValue(owner.canvas.bagSlots, owner.battle.enchantIdOffset + owner.battle.tileRows[0][4] - 1, 5, null) : 0) : 0) + (owner.battle.equipBonus[3] + owner.battle.bonusTable[15][1]) + "%");
          
            
            short levelUpPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 14);
            
                  //draw levelup icon
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  levelUpPoint[0] , levelUpPoint[1] , 16 , 19 , null);
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  levelUpPoint[0] , levelUpPoint[1] , 16 , 20 , null);
             // Shows the unspent statPoints next to the level-up icon at point 14.
             drawText(g, levelUpPoint[0] + 25 + labelOffsetX, levelUpPoint[1] + 2 + 3,"" + owner.battle.statPoints);
            
              //draw reset icon
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  (levelPoint[0] + 5) , levelUpPoint[1] , 16 , 22 , null);
            // The reset button is drawn at point 6's x + 5 and point 14's y. onSelect's 60x16
            // touch area for code 7 uses the same x with y - 2, so the two have to move together.
            gameData.drawSpriteFromVector(g, gameData.itemSlots,  (levelPoint[0] + 5) , levelUpPoint[1] , 16 , 23, null);
            short resetPoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 33);
            
              //draw photo
              short photoBar[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 34);
              // The portrait x is halfway between points 34 and 33, plus 4. Example: 300 and 200
              // give 250 + 4 = 254. The frame follows animFrames[0] / 2, and drawing stays inside
              // owner.scrollBounds.
              gameData.drawSprite(g, owner.battle.frames[0], (photoBar[0] - (photoBar[0] - resetPoint[0]) / 2) + 4, photoBar[1] - 10, owner.animFrames[0] / 2, -1, owner.scrollBounds);

              // The four plus markers at points 15..18 use sprite 13 while points remain and
              // sprite 14 once statPoints is 0.
              for(int i = 0; i < 4; i++) {
                  short[] p = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 15 + i);

                  if(owner.battle.statPoints > 0) {
                    gameData.drawSpriteFromVector(g, gameData.itemSlots, p[0], p[1], 16, 13, null);
                  } else {
                        gameData.drawSpriteFromVector(g, gameData.itemSlots, p[0], p[1], 16, 14, null);
                  }
              }
              
              short cp[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, cursorIndex + 15);
            
            
              // The animated cursor appears only in allocating mode and is skipped if either
              // coordinate of the cursor's point is -1.
              if(cp[0] != -1 && cp[1] != -1) {
                 if(pendingFlag == 1) {
                    // selectFrame cycles 1..3 as the animation advances. Example: animFrames[0] 10
                    // gives 5 % 3 + 1 = 3, and the cursor is nudged that many px right and down.
                    int selectFrame = (owner.animFrames[0] / 2) % 3 + 1;
                     gameData.drawSpriteFromVector(g, gameData.itemSlots, selectFrame + cp[0], selectFrame + cp[1], 5, 2, null);
                 }

              }
            
          
            short helpLinePoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 31);
            
                int line_start_x = helpLinePoint[0];
                int line_start_y = helpLinePoint[1];
                // Centring arithmetic on a fixed width: a 480 px screen gives (480 - 443) / 2 =
                // 18.
                int offset_x = (GameCanvas.screenWidth - 443) / 2;
                                                                   
                 gameData.drawSpriteFromVector(g, gameData.itemSlots, offset_x, helpLinePoint[1], 5, 6, null);

                // Point 32 is the lower-right corner of the help box. The clip set after this
                // insets the box by 2 px on the left, top and bottom and 2 px on the right, so
                // scrolled lines are cut at its edges.
                short lowHelpLinePoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 32);
                
                // clip to the help text box
                g.setClip(line_start_x + 2, line_start_y + 2, lowHelpLinePoint[0] - line_start_x - 4, lowHelpLinePoint[1] - line_start_y - 2);
   
                // Help text is drawn only in allocating mode. It starts 10 px below the box top,
                // moves up by scrollY and advances one lineHeight per line.
                if(pendingFlag == 1) {
                 int lineNum = 0;
                 int tp_y = 10;
                 // The text is wrapped on every draw to the box width minus 10, so a new
                 // cursorIndex shows its own entry at once.
                 wrappedLines = gameData.wrapText(helpLines[cursorIndex], (lowHelpLinePoint[0] - line_start_x - 10), false);
                 int lp_num = (lowHelpLinePoint[1] - helpLinePoint[1]);
                 while(lp_num > lineNum && lineNum < wrappedLines.length) {
                     GameCanvas.drawTextOutlined(wrappedLines[lineNum], GameCanvas.screenWidth / 2 - ((lowHelpLinePoint[0] - line_start_x)/ 2) + 5 + 1, line_start_y - 0 + tp_y - scrollY, g, 5912108, 13669736, 20);
                     tp_y += gameData.lineHeight;
                     lineNum++;
                 }
                        
        
        // auto-scroll long help text
        if(wrappedLines.length > 2 && tabIndex == 0) {
            // The scroll cycle holds for lineHeight ticks, then moves 1 px per tick for lineHeight
            // ticks, then restarts the count. Example: lineHeight 12 moves one line every 25
            // draws.
            scrollTick++;  
                          
            if(scrollTick > gameData.lineHeight) { 
                if(scrollTick <= gameData.lineHeight * 2) { 
                    scrollY++;  
                } else {
                    scrollTick = 0;  
                }

            }
            // Once scrollY passes (lines - 2) * lineHeight the text snaps back to the top.
            // Example: 5 lines at 12 px wrap at 37.
            if(scrollY > (wrappedLines.length - 2) * (gameData.lineHeight)) {
                scrollTick = 0;  
                scrollY = 0;
            }
        
        }
        }

            short pagePoint[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
            // The page flags use a mirrored x, measured from the right edge by point 1's x.
            drawFlags(g, GameCanvas.screenWidth - pagePoint[0], pagePoint[1], 3);
        // Clearing dirtyFlags here completes the handoff with onSelect, which sets bit 1 after
        // each input.
        owner.dirtyFlags = 0;
    }
    
}
