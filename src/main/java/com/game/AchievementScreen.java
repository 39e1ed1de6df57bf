/*
 * Shows the achievement list as a three-row scrolling window, plus a detail mode that adds the
 * wrapped description of the selected entry. onSelect turns a packed touch point into a selection
 * code by registering touch areas at menu layout points and hit-testing them. It then switches on
 * that code to enter or leave detail mode, step flagA, close to another page or exit the menu.
 * onDraw reads the pendingFlag and flagA state that onSelect sets, and it clears dirtyFlags after
 * drawing.
 */
package com.game;

import port.midp.api.ui.Graphics;

final public class AchievementScreen extends ItemMenu {
	short pressX = 0, pressY = 0;

   
    public AchievementScreen(GameContext game) {
        super(game);
        this.gameData = game.owner;
        
    }
    
    // 事件侦听处理方法
    @Override
    final void onSelect(int selIdx, int param) {
    	
    	gameData.pollInput();
    	// A nonzero param packs x in the high 16 bits and y in the low 16, so 0x00640032 gives onx
    	// 100 and ony 50. When param is 0, the selIdx passed in is used unchanged.
    	if(param!=0 ){// param = x << 16 | y
        	owner.canvas.playSoundId(32);
        	int onx = param >> 16,ony=param& 0xffff;
            gameData.clearTouchAreas();
        	short[] temp = gameData.getLayoutPoint(gameData.menuLayout,GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, this.lastSelected, 0);
        	int x = temp[0];
        	temp = gameData.getLayoutPoint(gameData.menuLayout,GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, this.lastSelected, 1);
        	int y = temp[1]-30;
        	// These two 30x30 areas sit near layout point 1 and map to -6 and to 4, where 4 is the
        	// back/exit code handled in the switch.
        	gameData.setTouchArea(0, x, y,30, 30, -6);
        	int ax =  temp[0];
        	ax=(ax-30);
        	gameData.setTouchArea(1, ax, y, 30, 30, 4);
        	// This first hitTest result is not kept; selIdx is only taken from the hitTest inside
        	// the branches below.
        	gameData.hitTest(onx, ony);
        	this.findSlot(onx, ony);
        	if(this.pendingFlag ==0){
        		// In list mode this area covers the screen except 30 px at the top and bottom and
        		// also yields -6, so a tap on the list opens detail mode.
        		gameData.setTouchArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight-60, -6);//滚屏区域
            	selIdx = gameData.hitTest(onx, ony);
        	}else{//显示详细解释
        		temp = gameData.getLayoutPoint(gameData.menuLayout,GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, this.lastSelected,3);
            	y = temp[1];
            	int ax1 =  GameCanvas.screenWidth>>1;
            	int x2 = ax1 - 42;
            	int x3 = ax1 + 2;
            	// Both 41x41 buttons sit just left and right of the screen centre and yield 9 and
            	// 15, which the switch turns into flagA steps.
            	gameData.setTouchArea(3, x2, y-30, 41, 41, 9);
            	gameData.setTouchArea(4, x3, y-30, 41, 41, 15);
            	selIdx =gameData.hitTest(onx, ony);
        	}
        }
    	switch (selIdx) {
		case -6:
		case 12:
		case 23:
			if(this.pendingFlag ==0){
				pressY=pressX = 0;
				this.pendingFlag =1;
				this.flagA =0;
			}
			
			gameData.resetInput();
	    	gameData.clearTouchAreas();
			
			break;
			
		case 9:
		case 11:
		case 13:
		case 15:
		case 19:
		case 20:
		case 21:
		case 22:
			// In list mode, 11, 13, 21 and 22 close to another page and 15 and 20 open detail
			// mode. In detail mode every code here goes to moveSelection with the list length, and
			// the result is cast to byte.
			if(this.pendingFlag ==0){
				if(selIdx == 22||selIdx == 21||
						selIdx == 11||selIdx == 13 ){
					this.closeWithPage(selIdx, this.lastSelected);
				}
				if(selIdx == 20||selIdx == 15 ){
					pressY=pressX = 0;
					this.pendingFlag = 1 ;
					this.flagA =0;
				}
				
			}else{
				this.flagA = (byte) GameCanvas.moveSelection(this.flagA, this.owner.achievementNames.length,
						selIdx , 2);
			}
			gameData.resetInput();
	    	gameData.clearTouchAreas();
			break;
		case 4:
			if(this.pendingFlag ==1){
				pressY=pressX = 0;
				this.pendingFlag=0;
				
				gameData.resetInput();
		    	gameData.clearTouchAreas();
			}else{
				// Exiting returns before the lastSelected and dirtyFlags updates below.
				this.owner.menuOpen = false;
				pressY=pressX = 0;
				this.flagA =0;
				resetMenu();
	            return;
			}
			break;
		default:break;
		}
    	 // Both methods pass lastSelected to getLayoutPoint, so every path except the exit draws
    	 // with layout set 7.
    	 this.lastSelected = 7;
         this.owner.dirtyFlags |= 1;
    }
    
    // 绘制方法
    @Override
    final void onDraw(Graphics g) {

    	
        drawSlot( g,  this.lastSelected,0);
       
        short[] temp = gameData.getLayoutPoint(gameData.menuLayout,GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, this.lastSelected, 2);
        short originX =temp[0];
        short y =temp[1];
        temp = gameData.getLayoutPoint(gameData.menuLayout,GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, this.lastSelected, 3);
        
    	short x ;
    	int flagTemp = 0;
    	// The window keeps the selection on the last row once flagA reaches 3, so flagA 5 shows
    	// rows 3 to 5. The loop always reads three entries, so achievementNames needs at least
    	// three.
    	if(this.flagA >= 3){
    		flagTemp= this.flagA -3+1;
    	}
    	for( short i = 0; i < 3;++i){
    		GameCanvas.drawOutlinedText(this.owner.achievementNames[i+flagTemp],
    				originX +5, y + 10 + 22 * i,
    				g, 0x5a362c,0xd09568,20);
    		
    		GameCanvas.drawOutlinedText(this.owner.achievementStates[i+flagTemp] == 1? "已达成":"未达成",
    				temp[0]- 5, y + 10 + 22 *i,
    				g, 0x5a362c,0xd09568,24);
    	}
    	x = (short) (originX + 25);

    	// The cursor row is min(flagA, 2) at 22 px spacing, so flagA 5 puts it at y + 15 + 44.
    	y = (short) (y + 15 + (this.flagA>=3?2:this.flagA)* 22);
    	if (x != -1 && y != -1) {
    		if(this.pendingFlag == 1){
    			byte i;
                if ((this.tabIndex == 0)) {
                    // The cursor bobs from 1 to 3 px with the counter; for example, counters[0] 10
                    // gives 5 % 3 + 1 = 3.
                    i = (byte) (owner.counters[0] / 2 % 3 + 1);
                } else {
                    i = 1;
                }
                gameData.drawSprite(g, gameData.cursorSprite, x + i, y + i, 5, 2, null);
    		}
            
        }
    	// The left arrow is hidden at the first entry and the right arrow at the last.
    	if(this.flagA > 0){
    		gameData.drawSprite(g, gameData.uiSprite, (GameCanvas.screenWidth>>1)-20, temp[1]-10, 4, 2, null);
    	}
    	if(this.flagA != this.owner.achievementNames.length -1){
	    	gameData.drawSprite(g, gameData.uiSprite, (GameCanvas.screenWidth>>1)+12, temp[1]-10, 4, 3, null);
    	}
    	temp = gameData.getLayoutPoint(gameData.menuLayout,GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, this.lastSelected, 4);
    	originX =temp[0];
        y =temp[1];
        temp = gameData.getLayoutPoint(gameData.menuLayout,GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, this.lastSelected, 5);
    	GameCanvas.drawOutlinedText("成就点数："+this.owner.achievementPoints,
    			 originX +5, temp[1]- gameData.fontHeight-2,
			g, 0x0,0xd09568,20);
    	gameData.drawSprite(g, gameData.uiSprite, GameCanvas.screenWidth/2, y, 16, -1, null);
    	if (this.pendingFlag ==1) {
    		int height = temp[1]- y;
    		y+=5;
    		String szx = this.owner.achievementDescriptions[this.flagA];
    		String[] szTemp = gameData.wrapText(szx, GameCanvas.screenWidth -(originX +5)*2, false);
    		int j= 0;
    		// The line count is capped by what fits; for example, height 65 with fontHeight 14
    		// allows 60 / 12 = 5 lines.
    		while ( j < (height - 5) / (gameData.fontHeight - 2) &&j < szTemp.length) {
    			String szPrint = szTemp[j];
    			x = (short) (GameCanvas.screenWidth/2 -( temp[0]-originX )/2+5+1);
    			GameCanvas.drawOutlinedText(szPrint,
    					x,
    					y,
    					g, 0x5a362c,0xd09568,20);
    			j+=1;
    			y+= gameData.fontHeight-2;
			}
    		
		}
    	temp = gameData.getLayoutPoint(gameData.menuLayout, GameCanvas.screenWidth / 2,
				GameCanvas.screenHeight / 2, this.lastSelected, 1);

		drawArrows(g, GameCanvas.screenWidth-temp[0], temp[1],  2);
    	// This clears every bit of dirtyFlags, including the bit that onSelect set.
    	this.owner.dirtyFlags = 0;
    	
        
    }
   
}
