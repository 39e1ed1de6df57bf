/*
 * Runs a character attribute screen with three parts: a stat column that spends unspent points on
 * four hero stats, an item grid whose entries can be consumed for stat gains or read in a
 * description view, and a paid reset that returns allocated points. onSelect turns touch
 * coordinates into key codes through hit areas, then runs one switch on the key that changes menu
 * state inherited from ItemMenu and fields of the hero and scene. onDraw reads that same state
 * every frame to lay out the panel, grid, popup and description. onSelect raises the owner's dirty
 * flags and onDraw clears them.
 */
package com.game;

import port.midp.api.ui.Graphics;

/**
 * State meanings as used here: pendingFlag 0 is the idle panel and 1 is allocation mode. tabIndex
 * 0, 1 and 2 are the main screen, the item option popup and the description view. In tab 0,
 * menuState 0 focuses the stat column through cursorIndex (0 is the toggle, 1 to 4 the stats), and
 * menuState 1 focuses the grid through flagA. hoverIndex is the number of grid cells.
 */
public final class StatAllocationPage extends ItemMenu
{
  
  /**
   * First wrapped line shown in the description view (tab 2); it is set to 0 each time that view
   * opens and is moved by the direction keys.
   */
  int textScroll;
 
  /**
   * Pixel offset of the auto-scrolling description in the grid's detail box; onDraw advances it
   * and every navigation key resets it.
   */
  short scrollPixel = 0;
  
  /**
   * Frame counter that paces the description scroll; onDraw increments it once per drawn frame
   * while tab 0 shows a multi-line description.
   */
  short scrollTimer = 0;
  
  /**
   * Last wrapped description, rebuilt by onDraw; onSelect uses its length to bound scrolling in
   * tab 2.
   */
  String[] wrappedLines = { "" };
  
  /**
   * Extra x offset added to every numeric readout drawn by onDraw.
   */
  int textIndent = 20;
  
  public StatAllocationPage(GameContext context)
  {
    super(context);
    this.gameData = context.canvas;
     
    // counters[2] is used as the cell pitch in pixels, counters[1] as rows per page and
    // counters[0] as cells per row, so hoverIndex starts at 8 * 1 = 8 and the idle panel shows one
    // page of empty cells.
    counters[2] = 40;
    counters[1] = 1;
    counters[0] = 8;
    this.hoverIndex = ((short)(counters[0] * counters[1]));
  }
     
  /**
   * Reads packed field 0 of the item record keyed by the item's column 0 and returns the text
   * before the first '/'. Returns "" when index has no loaded item. onDraw uses it as the item
   * title.
   */
  private String getNamePart(int index)
  {
    String[] parts = {""};
    
    if ((this.visibleItems != null) && (index < this.visibleItems.length))
    {
      this.gameData.readPackedValue(this.gameData.itemTable, this.visibleItems[index][0], 0, parts);
      
      parts[0] = this.owner.canvas.splitString(parts[0], '/')[0];
    }
    return parts[0];
  }
  
  /**
   * Reads the same record as getNamePart but returns the text after the first '/', which is shown
   * as the description.
   */
  private String getDescPart(int index)
  {
    String[] parts = {""};
    if ((this.visibleItems != null) && (index < this.visibleItems.length))
    {
      this.gameData.readPackedValue(this.gameData.itemTable, this.visibleItems[index][0], 0, parts);
      parts[0] = this.owner.canvas.splitString(parts[0], '/')[1];
    }
    return parts[0];
  }

  @Override
  final void onSelect(int key, int param) {
    // While the scene locks input, touches are not decoded, but the key switch below still runs
    // with the key as passed in.
    if (!this.owner.scene.inputLocked)
    {
      this.gameData.clearKeyState();
      // A non-zero param marks a touch; the hit tests below replace key with the code of whatever
      // was tapped, so touches reuse the same switch as hardware keys.
      if (param != 0)
      {
        this.owner.canvas.playSoundId(32);
        // touch position: x in the high 16 bits, y in the low 16 bits
        int px = param >> 16;
        int py = param & 0xFFFF;
         
        this.gameData.resetPointer();
        
        short cx = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 0)[0];
      
        short[] corner = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 1);
       
        // Two 30x30 corner areas ending at point 1's y: the left one, at point 0's x, gives -6
        // (confirm) and the right one, ending at point 1's x, gives 4 (back).
        this.gameData.addHitArea(0, cx, corner[1] - 30, 30, 30, -6);
        this.gameData.addHitArea(1, corner[0] - 30, corner[1] - 30, 30, 30, 4);
        
        key = this.gameData.hitTest(px, py);
         
        findSlot(px, py);
        // Outside allocation mode, a tap anywhere between 30 px from the top and 30 px from the
        // bottom counts as confirm, which enters allocation mode.
        if (this.pendingFlag == 0)
        {
          this.gameData.addHitArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);
          key = this.gameData.hitTest(px, py);
        }
        else if (this.tabIndex == 0)
        {
          // The panel's own controls are tested only when neither corner button was hit.
          if (key == 0)
          {
            // hit test the toggle (cell 0) and the four stat buttons (cells 1..4)
            short[] toggle = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 22);
            // The toggle cell spans from 63 px left to 20 px right of point 22 and 20 px down;
            // each stat button spans 83 px left of its point and 20 px down. A later button
            // overrides an earlier match.
            int cellIdx = (px <= toggle[0] + 20) && (px >= toggle[0] - 63) && (py <= toggle[1] + 20) && (py >= toggle[1]) ? 0 : -1;
            for (int j = 0; j < 4; j++)
            {
              short[] button = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, j + 23);
              if ((px <= button[0]) && (px >= button[0] - 83) && (py <= button[1] + 20) && (py >= button[1])) {
                cellIdx = j + 1;  
              }
            }
            if (cellIdx != -1)
            {
              // Tapping the cell that already has focus while the column is focused becomes key
              // 12, so a second tap activates it. Any hit cell also moves focus to the column and
              // resets the grid selection.
              if (cellIdx == this.cursorIndex) {
                if (this.menuState == 0) {
                  key = 12;
                }
              }
              this.cursorIndex = ((short)cellIdx);
              this.menuState = 0;
              this.flagA = 0;
            }
            else
            {
              // The drawn 重置 (60x16 at point 27) maps to 7 (reset).
              short[] reset = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 27);
              this.gameData.addHitArea(2, reset[0], reset[1] - 2, 60, 16, 7);
              
              short[] gridOrigin = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 6);
              short[] gridEnd = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 7);
              key = this.gameData.hitTest(px, py);
              if (key == 0)
              {
                byte itemsPerRow = this.counters[0];
                
                // Rows needed for all cells, capped at rows per page: 20 cells at 8 per row give 2
                // full rows plus (4 + 7) / 8 = 1 partial row, so 3, capped to counters[1] = 1.
                int fullRows = this.hoverIndex / itemsPerRow;
                
                int pageRows = (this.hoverIndex % itemsPerRow + (itemsPerRow - 1)) / itemsPerRow + fullRows;
                if (pageRows > counters[1]) {
                  pageRows = counters[1];
                }
                // First index of the page that holds flagA: with a page of 8 and flagA 13, 13 / 8
                // * 8 = 8, so tapping cell 3 selects index 11.
                int pageStart = this.flagA / (pageRows * itemsPerRow) * (pageRows * itemsPerRow);
                
                // The tap cells are centred on the cells that onDraw places between points 6 and 7
                // and draws at the cell's corner + 8.
                int cell = this.gameData.findHitCell(px, py, pageRows, itemsPerRow,
                    gridOrigin[0] + (gridEnd[0] - gridOrigin[0] - (itemsPerRow - 1) * this.counters[2] - 16) / 2 - 2 + 8 - this.counters[2] / 2,
                    gridOrigin[1] + (gridEnd[1] - gridOrigin[1] - (this.counters[1] - 1) * this.counters[2] - 16) / 2 + 8 - this.counters[2] / 2,
                    this.counters[2], this.counters[2]);
                if (cell != -1)
                {
                  // Taps beyond the last cell of a partly filled page are ignored. A repeat tap on
                  // the selected cell while the grid has focus becomes 12, which opens the option
                  // popup.
                  if (cell + pageStart < this.hoverIndex)
                  {
                    if (cell + pageStart == this.flagA) {
                      if (this.menuState == 1) {
                        key = 12;
                      }
                    }
                    this.flagA = ((short)(cell + pageStart));
                    this.cursorIndex = 0;
                    this.menuState = 1;
                  }
                }
              }
            }
          }
        }
        else if (this.tabIndex == 1)
        {
          this.gameData.clearHitAreas();
          
          // The popup is one 30 px row per option plus one row for buttons, centred on the screen;
          // for example, two options give 90 px.
          short height = (short)((this.slotBytes.length + 1) * 30);
          
          this.gameData.addHitArea(0, GameCanvas.screenWidth / 2 - 80, GameCanvas.screenHeight / 2 + height / 2 - 30, 30, 30, -6);
          this.gameData.addHitArea(1, GameCanvas.screenWidth / 2 + 80 - 30, GameCanvas.screenHeight / 2 + height / 2 - 30, 30, 30, 4);
          
          key = this.gameData.hitTest(px, py);
          // Option rows are 160x30, starting 85 px left of centre at the popup top; tapping the
          // focused row confirms it.
          int sel = this.gameData.findHitCell(px, py, this.slotBytes.length, 1, GameCanvas.screenWidth / 2 - 80 - 5, GameCanvas.screenHeight / 2 - height / 2, 160, 30);
          if (sel != -1)
          {
            if (sel == this.cursorIndex) {
              key = 12;
            }
            this.cursorIndex = ((short)sel);
          }
        }
        else if (this.tabIndex == 2)
        {
          this.gameData.clearHitAreas();
          
          // Description view buttons reuse direction key codes 9 and 15, so a tap scrolls the text
          // through the direction case below; the right corner area is back (4).
          this.gameData.addHitArea(0, (GameCanvas.screenWidth >> 1) - 25, GameCanvas.screenHeight / 2 + 125 - 20, 21, 21, 9);
          this.gameData.addHitArea(1, (GameCanvas.screenWidth >> 1) + 6, GameCanvas.screenHeight / 2 + 125 - 20, 21, 21, 15);
          
          this.gameData.addHitArea(2, GameCanvas.screenWidth / 2 + 120 - 30, GameCanvas.screenHeight / 2 + 125 - 30, 30, 30, 4);
          key = this.gameData.hitTest(px, py);
        }
      }
    }
    switch (key)
    {
    case -6: 
    case 12: 
    case 23: 
      // The enabled check runs before any state test, so while the panel is disabled, confirm only
      // shows the message that the feature is not yet open.
      if (!this.owner.scene.statPanelEnabled)
      {
        DialogManager.getInstance(this.owner).showMessage("该功能尚未开启", null, 2);
      }
      else if (this.pendingFlag == 0)
      {
        // Entering allocation mode resets the description scroll and the grid selection, loads
        // list 4 from the current scroll offset and sets the cell count to the list capacity.
        this.scrollPixel = 0;
        this.scrollTimer = 0;
        this.pendingFlag = 1;
        this.flagA = 0;
        
        loadList(4, this.scrollOffset);
        this.hoverIndex = getCapacity();
      }
      else if (this.tabIndex == 0)
      {
        if (this.menuState == 0)
        {
          // Cursor 0 flips scene.isDirty. When the flag turns on, the hero's position is copied
          // from scene.coords and passed to toScreenPoint together with hero.stats.
          if (this.cursorIndex == 0)
          {
            this.owner.scene.isDirty = (!this.owner.scene.isDirty);
            if (this.owner.scene.isDirty)
            {
              this.owner.hero.position[0] = this.owner.scene.coords[0];
              this.owner.hero.position[1] = this.owner.scene.coords[1];
              this.owner.toScreenPoint(this.owner.hero.position[0], this.owner.hero.position[1], this.owner.hero.stats);
            }
          }
          else if (this.owner.scene.statPoints > 0) {
            switch (this.cursorIndex)
            {
            case 1: 
              this.owner.hero.stats[7] += 1;
              this.owner.scene.allocatedPoints[0] += 1;
              this.owner.scene.statPoints -= 1;
              break;
            case 2: 
              this.owner.hero.stats[8] += 1;
              this.owner.scene.allocatedPoints[1] += 1;
              this.owner.scene.statPoints -= 1;
              break;
            case 3: 
              this.owner.hero.stats[9] += 1;
              this.owner.scene.allocatedPoints[2] += 1;
              this.owner.scene.statPoints -= 1;
              this.owner.hero.vitals[1] += 5;
              
              break;
            case 4: 
              this.owner.hero.stats[24] += 1;
              this.owner.scene.allocatedPoints[3] += 1;
              this.owner.scene.statPoints -= 1;
              break;
            default: 
              break;
            }
          }
        }
        // This is a separate if, not an else; the menuState 0 branch never changes menuState, so
        // only one of the two branches acts.
        if (this.menuState == 1)
        {
          if ((this.visibleItems != null) && (this.flagA < this.visibleItems.length))
          {
            short e = this.flagA;
            byte num = 0;
            if ((this.menuState == 1) && (this.visibleItems != null) && (e < this.visibleItems.length))
            {
              // Options 2 and 8 are flagged in weights. slotBytes then collects every index whose
              // weight is 1, in ascending order; with no other flags set it becomes {2, 8}, and
              // cursorIndex picks from it in tab 1.
              this.weights[2] = 1;
              this.weights[8] = 1;
            }
            for (int i = 0; i < this.weights.length; i++) {
              if (this.weights[i] == 1)
              {
                num++;
              }
            }
            this.slotBytes = new byte[num];
            byte j = 0;
            for (int i = 0; i < this.weights.length; i++) {
              if (this.weights[i] == 1)
              {
                this.slotBytes[j] = ((byte)i);
                j++;
              }
            }
            this.tabIndex = 1;
          }
        }
      }
      else if (this.tabIndex == 1)
      {
        // Option id 2 consumes the selected item and option id 8 opens its description.
        int option = this.slotBytes[this.cursorIndex];
        switch (option)
        {
        case 2: 
          short[][] item = this.visibleItems;
          short e = this.flagA;
          // Packed fields 5 to 9 of the item give its stat gains. Field 5 (i = 0) is read but has
          // no case; fields 6 to 9 add to stats 7, 8, 9 and 24, and stat 9 also adds five times
          // the amount to vitals[1]. These gains are not counted in allocatedPoints, so the paid
          // reset leaves them in place.
          for (int i = 0; i < 5; i++)
          {
            int attr = this.gameData.readPackedValue(this.owner.canvas.itemTable, this.visibleItems[this.flagA][0], i + 5, null);
            if (attr > 0) {
              switch (i)
              {
              case 1: 
              {
                short[] stats = this.owner.hero.stats;
                stats[7] = ((short)(attr + stats[7]));
                break;
              }
              case 2: 
              {
                short[] stats = this.owner.hero.stats;
                stats[8] = ((short)(attr + stats[8]));
                break;
              }
              case 3: 
              {
                this.owner.hero.stats[9] += attr;
                
                int[] vitals = this.owner.hero.vitals;
                vitals[1] = attr * 5 + vitals[1];
                
                break;
              }
              case 4: 
              {
                short[] stats = this.owner.hero.stats;
                stats[24] = ((short)(attr + stats[24]));
                break;
              }
              default:
                break;
              }
            }
          }
          // Removes the item with -1 as the amount and reloads list 4 so the grid shows new
          // counts. It then returns to the main screen with weights cleared, so the next popup is
          // rebuilt from scratch.
          removeItem(this.visibleItems[this.flagA][0], this.visibleItems[this.flagA][3], -1, this.visibleItems[this.flagA][1], 0, 0, 0, 0, 0, 0);
          loadList(4, this.scrollOffset);
          this.tabIndex = 0;
          this.cursorIndex = 0;
          clearWeights();
          
          break;
        case 8: 
          this.textScroll = 0;
          this.tabIndex = 2;
          this.cursorIndex = 0;
          clearWeights();
          break;
        default: 
          break;
        }
        
      }
      // Each handled branch clears pending input and all hit areas, so the next touch rebuilds
      // them from the current state.
      this.gameData.clearInput();
      this.gameData.clearHitAreas();
      break;
    case 4: 
      // Back from allocation mode restores the idle layout: selection, list and page index are
      // cleared and hoverIndex returns to one page of 8 cells.
      if ((this.pendingFlag == 1) && (this.tabIndex == 0))
      {
        this.scrollPixel = 0;
        this.scrollTimer = 0;
        this.pendingFlag = 0;
        this.pageIndex = 0;
        this.cursorIndex = 0;
        this.flagA = 0;
        this.menuState = 0;
        this.visibleItems = null;
        this.hoverIndex = ((short)(counters[0] * counters[1]));
      }
      else
      {
        switch (this.tabIndex)
        {
        case 0: 
          // From the idle panel, back closes the menu and returns early, skipping the lastSelected
          // and dirty flag updates at the end of the method.
          this.owner.menuOpen = false;
          this.flagA = 0;
          resetMenu();
          return;
        case 1: 
          this.cursorIndex = 0;
          clearWeights();
          this.tabIndex = 0;
          break;
        case 2: 
          // Back from the description view goes straight to the main screen, not to the popup.
          this.tabIndex = 0;
          break;
        default:
          break;
        }
        
      }
      this.gameData.clearInput();
      this.gameData.clearHitAreas();
      break;
    case 21: 
    case 22: 
    case 15: 
    case 19:
    case 13: 
    case 9: 
    case 11: 
    case 20: 
      if (this.pendingFlag == 0)
      {
        // On the idle panel, keys 22, 21, 11 and 13 go to closeWithPage with the current panel,
        // while 20 and 15 enter allocation mode just as confirm does.
        if ((key == 22) || (key == 21) || (key == 11) || (key == 13)) {
          closeWithPage(key, this.lastSelected);
        }
        if ((key == 20) || (key == 15))
        {
          if (!this.owner.scene.statPanelEnabled)
          {
            DialogManager.getInstance(this.owner).showMessage("该功能尚未开启", null, 2);
          }
          else
          {
            this.scrollPixel = 0;
            this.scrollTimer = 0;
            this.pendingFlag = 1;
            this.flagA = 0;
            
            loadList(4, this.scrollOffset);
            this.hoverIndex = getCapacity();
          }
        }
      }
      else if (this.tabIndex == 0)
      {
        this.scrollPixel = 0;
        this.scrollTimer = 0;
        switch (this.menuState)
        {
        case 0: 
          // Keys 20 and 15 on the last stat (cursor 4) move focus into the grid at its first cell;
          // other keys move cursorIndex among the 5 column cells through moveFocus.
          if ((this.cursorIndex == 4) && ((key == 20) || (key == 15)))
          {
            this.menuState = 1;
            this.cursorIndex = 0;
          }
          else
          {
            this.cursorIndex = ((short)this.gameData.moveFocus(this.cursorIndex, 5, key, 2));
          }
          break;
        case 1: 
         
          // Keys 19 and 9 on the first grid row hand focus back to the last stat button.
          if ((this.flagA < this.counters[0]) && ((key == 19) || (key == 9)))
          {
            this.menuState = 0;
            this.flagA = 0;
            this.cursorIndex = 4;
          }
          else
          {
            byte itemsPerRow = this.counters[0];
            int availableCapacity = this.hoverIndex;
            
            // Counts rows over all cells, not one page: 20 cells give 20 / 8 = 2 plus (4 + 7) / 8
            // = 1, so 3 rows, and slotOf gets the last valid index, hoverIndex - 1 = 19.
            int totalRows = availableCapacity / itemsPerRow + (availableCapacity % itemsPerRow + (itemsPerRow - 1)) / itemsPerRow;
            this.flagA = ((short)slotOf(this.flagA, totalRows, this.counters[0], this.hoverIndex - 1, key));
          }
          break;
        default:
          break;
        }
      }
      else if (this.tabIndex == 1)
      {
        this.cursorIndex = ((byte)this.gameData.moveFocus(this.cursorIndex, this.slotBytes.length, key, 2));
      }
      else if (this.tabIndex == 2)
      {
        // Visible rows are estimated from 134 px, and the text scrolls only when it is longer. For
        // example, lineHeight 16 gives 8 rows, and 12 lines pass a count of 12 - 8 + 1 = 5 to
        // moveFocus.
        int rows = 134 / this.gameData.lineHeight;
        if (this.wrappedLines.length > rows) {
          this.textScroll = this.gameData.moveFocus(this.textScroll, this.wrappedLines.length - rows + 1, key, 2);
        }
      }
      this.gameData.clearInput();
      this.gameData.clearHitAreas();
      break;
    case 7: 
      // The reset needs allocation mode on the main screen and a yes in the dialog asking to spend
      // 30000 gold. Because && short-circuits, the dialog appears only in that state.
      if ((this.pendingFlag != 0) && (this.tabIndex == 0) && 
        (DialogManager.getInstance(this.owner).confirm("是否花费30000金重置属性点数？", 0)))
      {
        // Example: allocatedPoints {3, 0, 2, 1} takes 3 from stat 7, 2 from stat 9 and 10 from
        // vitals[1], and 1 from stat 24, returns 6 to statPoints, and then zeroes every
        // allocation. With less gold, only the not-enough-money message shows.
        if (this.owner.scene.gold >= 30000)
        {
          this.owner.scene.gold -= 30000;
          int sum = 0;
          for (int i_ = 0; i_ < this.owner.scene.allocatedPoints.length; i_++)
          {
            switch (i_)
            {
            case 0: 
              this.owner.hero.stats[7] -= this.owner.scene.allocatedPoints[i_];
              break;
            case 1: 
              this.owner.hero.stats[8] -= this.owner.scene.allocatedPoints[i_];
              break;
            case 2: 
              this.owner.hero.stats[9] -= this.owner.scene.allocatedPoints[i_];
              this.owner.hero.vitals[1] -= this.owner.scene.allocatedPoints[i_] * 5;
              break;
            case 3: 
              this.owner.hero.stats[24] -= this.owner.scene.allocatedPoints[i_];
              break;
            default:
              break;
            }
            
            // The sum includes every entry of allocatedPoints, including any past index 3, which
            // has no stat case.
            sum += this.owner.scene.allocatedPoints[i_];
          }
          BattleScene scene = this.owner.scene;scene.statPoints = ((short)(sum + scene.statPoints));
          for (int i_ = 0; i_ < this.owner.scene.allocatedPoints.length; i_++) {
            this.owner.scene.allocatedPoints[i_] = 0;
          }
          DialogManager.getInstance(this.owner).showMessage("属性点已全部归还，请重新分配属性", null, 2);
        }
        else
        {
          DialogManager.getInstance(this.owner).showMessage("金钱不足", null, 2);
        }
      }
      this.gameData.clearInput();
      this.gameData.clearHitAreas();
      break;
    default: 
      break;
    }
    // After any key except back from the idle panel, lastSelected becomes 6 and bit 0 of
    // dirtyFlags is raised; onDraw sets dirtyFlags to 0 at its end.
    this.lastSelected = 6;
    this.owner.dirtyFlags |= 0x1;
  }
  
  @Override
  final void onDraw(Graphics g)
  {
    // layoutPoint returns a point of panelLayout for panel lastSelected, read as x in [0] and y in
    // [1]. onSelect hit-tests the same point indices, so moving a control changes both its drawing
    // and its tap area.
    drawSlot(g, this.lastSelected, 0);
    short[] pt;
    for (int i = 0; i < 4; i++)
    {
      pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 13 + i);
      
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 5, pt[1] - 3, 5, 5, (int[])null);
    }
    this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 2);
    this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 3);
    // Only the y of point 4 is used, for a uiSheet frame centred horizontally on the screen.
    short y1 = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 4)[1];
    
    this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 5);
    
    this.gameData.drawFrame(g, this.gameData.uiSheet, GameCanvas.screenWidth / 2, y1, 16, -1, (int[])null);
   
    short x1 = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 10)[0];
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 11);
    // The hero sprite sits midway between point 10's x and point 11's x, plus 4, and is animated
    // by timers[0] / 2.
    this.gameData.drawFrame(g, this.owner.hero.frames[0], pt[0] - (pt[0] - x1) / 2 + 4, pt[1] + 10, this.owner.timers[0] / 2, -1, this.owner.scrollBounds);
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 12);
    
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 0, (int[])null);
    
    drawText(g, pt[0] + 37 + this.textIndent, pt[1] + 2, this.owner.scene.attributes[25] + "");
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 13);
    
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 8, (int[])null);
    
    // The readouts at points 12 to 17 are derived values: point 13 shows stats[10] plus twice
    // stats[7], for example 50 + 2 * 12 = 74, and point 14 sums stats 12, 8 and 9.
    drawText(g, pt[0] + 30 + this.textIndent, pt[1] + 2, this.owner.hero.stats[10] + this.owner.hero.stats[7] * 2 + "");
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 14);
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 9, (int[])null);
    
    drawText(g, pt[0] + 30 + this.textIndent, pt[1] + 2, this.owner.hero.stats[12] + this.owner.hero.stats[8] + this.owner.hero.stats[9] + "");
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 15);
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 10, (int[])null);
    
    // stats[8] / 28 and stats[24] / 14 use integer division, so 60 / 28 = 2 and 30 / 14 = 2.
    drawText(g, pt[0] + 30 + this.textIndent, pt[1] + 2, this.owner.hero.rank + this.owner.hero.stats[8] / 28 + this.owner.hero.stats[24] / 14 + this.owner.hero.bonuses[0] + "%");
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 16);
    
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 11, (int[])null);
    
    drawText(g, pt[0] + 30 + this.textIndent, pt[1] + 2, this.owner.hero.bonuses[1] + this.owner.hero.stats[8] / 28 + "");
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 17);
    
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 2, (int[])null);
    
    drawText(g, pt[0] + 20 + this.textIndent, pt[1] + 2, this.owner.hero.vitals[1] + "");
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 18);
    
    // Stat rows at points 18 to 21 show stats 7, 8, 9 and 24 and draw frame 4 behind the focused
    // row and frame 3 behind the others, so row order must match cursorIndex 1 to 4.
    if (this.cursorIndex == 1) {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 5, pt[1] - 3, 5, 4, (int[])null);
    } else {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 5, pt[1] - 3, 5, 3, (int[])null);
    }
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 4, (int[])null);
    
    drawText(g, pt[0] + 35 + this.textIndent, pt[1] + 2 + 3, this.owner.hero.stats[7] + "");
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 19);
    if (this.cursorIndex == 2) {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 5, pt[1] - 3, 5, 4, (int[])null);
    } else {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 5, pt[1] - 3, 5, 3, (int[])null);
    }
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 5, (int[])null);
    
    drawText(g, pt[0] + 35 + this.textIndent, pt[1] + 2 + 3, this.owner.hero.stats[8] + "");
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 20);
    if (this.cursorIndex == 3) {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 5, pt[1] - 3, 5, 4, (int[])null);
    } else {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 5, pt[1] - 3, 5, 3, (int[])null);
    }
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 6, (int[])null);
    
    drawText(g, pt[0] + 35 + this.textIndent, pt[1] + 2 + 3, this.owner.hero.stats[9] + "");
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 21);
    
    if (this.cursorIndex == 4) {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 5, pt[1] - 3, 5, 4, (int[])null);
    } else {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 5, pt[1] - 3, 5, 3, (int[])null);
    }
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 7, (int[])null);
    
    drawText(g, pt[0] + 35 + this.textIndent, pt[1] + 2 + 3, this.owner.hero.stats[24] + "");
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 22);
    g.setColor(0);
    if (!this.owner.scene.isDirty) {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 15, pt[1], 16, 27, (int[])null);
    } else {
      this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0] - 15, pt[1], 16, 28, (int[])null);
    }
    for (int i = 0; i < 4; i++)
    {
      pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 23 + i);
      // All four plus buttons use frame 13 while any stat points remain and frame 14 once none are
      // left.
      if (this.owner.scene.statPoints > 0) {
        this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 13, (int[])null);
      } else {
        this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 14, (int[])null);
      }
    }
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 27);
    
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 22, (int[])null);
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 23, (int[])null);
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 28);
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 19, (int[])null);
    this.gameData.drawFrame(g, this.gameData.iconSheet, pt[0], pt[1], 16, 20, (int[])null);
     
    drawText(g, pt[0] + 25 + this.textIndent, pt[1] + 2, this.owner.scene.statPoints + "");
    // cursorIndex + 22 maps 0 to the toggle at point 22 and 1 to 4 to the plus buttons at points
    // 23 to 26, the same points onSelect hit-tests. The marker offset cycles through 1, 2 and 3,
    // changing every two timer ticks.
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, this.cursorIndex + 22);
    int cx = pt[0];
    int cy = pt[1];
    if ((cx != -1) && (cy != -1) && (this.pendingFlag == 1))
    {
      if (this.menuState == 0)
      {
        int offset = this.owner.timers[0] / 2 % 3 + 1;
        this.gameData.drawFrame(g, this.gameData.iconSheet, cx + offset, cy + offset, 5, 2, (int[])null);
      }
    }
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 6);
    short gridX = pt[0];
    short gridY = pt[1];
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 7);
    short W = pt[0];
    short H = pt[1];
    
    byte itemsPerRow = this.counters[0];
    byte cellSize = this.counters[2];
    
    // Centres the grid between points 6 and 7; for example, a 340 px span with 8 cells of 40 px
    // gives (340 - 280 - 16) / 2 - 2 = 20.
    int offsetX = (W - gridX - (itemsPerRow - 1) * cellSize - 16) / 2 - 2;
    
    int offsetY = (H - gridY - (this.counters[1] - 1) * cellSize - 16) / 2;
    
    // This is the same page computation as in onSelect's tap handling; the two must stay equal so
    // that taps land on the drawn cells.
    int fullRows = this.hoverIndex / itemsPerRow;
    
    int pageRows = fullRows + (this.hoverIndex % itemsPerRow + (itemsPerRow - 1)) / itemsPerRow;
    
    if (pageRows > this.counters[1]) {
      pageRows = this.counters[1];
    }
    int pageOffset = this.flagA / (pageRows * itemsPerRow) * (pageRows * itemsPerRow);
    int i = 0;
    int rowY = gridY + offsetY + 0;
    
    for (int j = 0; j < pageRows; j++)
    {
      for (int k = 0; k < itemsPerRow; k++)
      {
        i = j * itemsPerRow + k + pageOffset;
        int x = k * cellSize + gridX + offsetX;
        // The inner break stops at the last cell, and the same test after the inner loop ends the
        // row loop too.
        if (i >= this.hoverIndex) {
          break;
        }
        this.gameData.drawFrame(g, this.gameData.uiSheet, x + 8, rowY + 8, 4, 4, (int[])null);
        if ((this.visibleItems != null) && (i < this.visibleItems.length))
        {
          // The item icon frame comes from column 10 and its count from column 2; two-digit counts
          // start 5 px further left so they fit the cell.
          this.gameData.drawFrame(g, this.gameData.iconSheet, x + 1, rowY + 1, 9, this.visibleItems[i][10], (int[])null);
          if (this.visibleItems[i][2] > 9)
          {
            this.owner.canvas.drawNumber(g, x + 6, rowY + 7, this.visibleItems[i][2] + "", (int[])null, 6, 5);
          }
          else
          {
            this.owner.canvas.drawNumber(g, x + 11, rowY + 7, this.visibleItems[i][2] + "", (int[])null, 6, 5);
          }
        }
        // cx and cy are reused as the centre of the selected grid cell. If flagA is not on this
        // page, they keep the values from point cursorIndex + 22.
        if (i == this.flagA)
        {
          cx = x + 8;
          cy = rowY + 8;
        }
      }
      if (i >= this.hoverIndex) {
        break;
      }
      rowY += cellSize;
    }
    if ((cx != -1) && (cy != -1) && (this.pendingFlag == 1))
    {
      if (this.menuState == 1)
      {
        // While the grid has focus, the selection frame alternates between 11 and 12 every four
        // timer ticks.
        int offset = this.owner.timers[0] / 4 % 2;
        this.gameData.drawFrame(g, this.gameData.uiSheet, cx, cy, offset + 11, -1, (int[])null);
      }
    }
    // The scrollbar appears only when cells exceed one page. The thumb sits at 0 on the first
    // page, 11 on the last, and 11 / (len - 1) times the page index in between; for example, 24
    // cells give len 3, and the second page gives 11 / 2 * 1 = 5.
    if (this.hoverIndex > this.counters[0] * this.counters[1])
    {
      int len = this.hoverIndex / (this.counters[0] * this.counters[1]);
      int offset;
      if (pageOffset / (pageRows * itemsPerRow) == 0)
      {
        offset = 0;
      }
      else if (pageOffset / (pageRows * itemsPerRow) == len - 1)
      {
        offset = 11;
      }
      else
      {
        offset = 11 / (len - 1) * (pageOffset / (pageRows * itemsPerRow));
      }
      this.gameData.drawFrame(g, this.gameData.uiSheet, W - 6, H - 33, 4, 2, (int[])null);
      this.gameData.drawFrame(g, this.gameData.uiSheet, W - 6, H - 4, 4, 3, (int[])null);
      this.gameData.drawFrame(g, this.gameData.panelLayout, W - 5, H - 28, 11, 0, (int[])null);
      this.gameData.drawFrame(g, this.gameData.panelLayout, W - 4, H - 28 + offset, 11, 1, (int[])null);
    }
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 8);
    cx = pt[0];
    cy = pt[1];
    
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 9);
    W = pt[0];
    H = pt[1];
    i = 0;
    if ((this.visibleItems != null) && (this.flagA < this.visibleItems.length)) {
      // Packed field 4 of the selected item picks the title colour; with no item the grade stays 0
      // and the title is drawn in colour 0.
      i = this.gameData.readPackedValue(this.gameData.itemTable, this.visibleItems[this.flagA][0], 4, null);
    }
    // name color by item grade
    switch (i)
    {
    case 0: 
    case 1: 
      g.setColor(0);
      break;
    case 2: 
      g.setColor(444697);
      break;
    case 3: 
      g.setColor(5679871);
      break;
    case 4: 
      g.setColor(12648664);
      break;
    case 5: 
      g.setColor(16339479);
      break;
    case 6: 
      g.setColor(16711680);
      break;
    default: 
      break;
    }
    if ((this.pendingFlag == 1) && (this.menuState == 1))
    {
      // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title is centred on the screen at the
      // top of the detail box.
      g.drawString(getNamePart(this.flagA), GameCanvas.screenWidth / 2, cy + 2, 17);
      
      this.wrappedLines = this.gameData.wrapText(getDescPart(this.flagA), W - cx + 0, false);
      
      // The clip keeps the description below the title line and inside the box spanned by points 8
      // and 9; it is restored to the full screen after this block.
      g.setClip(GameCanvas.screenWidth / 2 - (W - cx) / 2 + 0, this.gameData.lineHeight + cy + 4, W - cx + 0, H - cy - this.gameData.lineHeight - 4);
      
      int dy = 0;
      for (int line = 0; (line < H - cy) && (line < this.wrappedLines.length); line++)
      {
        GameCanvas.drawTextOutlined(this.wrappedLines[line], GameCanvas.screenWidth / 2 - (W - cx) / 2 + 0 + 1, this.gameData.lineHeight + cy + 4 + dy - this.scrollPixel, g, 5912108, 13669736, 20);
        
        dy += this.gameData.lineHeight;
      }
      // slowly scroll the description when it has more than one line
      if ((this.wrappedLines.length > 1) && (this.tabIndex == 0))
      {
        // In each cycle the timer holds still for lineHeight frames, then moves one pixel per
        // frame for another lineHeight frames, then wraps, so one line scrolls per cycle; with
        // lineHeight 16 and 3 lines, the offset restarts once 33 exceeds 32.
        this.scrollTimer = ((short)(this.scrollTimer + 1));
        if (this.scrollTimer > this.gameData.lineHeight) {
          if (this.scrollTimer <= this.gameData.lineHeight * 2) {
            this.scrollPixel = ((short)(this.scrollPixel + 1));
          } else {
            this.scrollTimer = 0;
          }
        }
        if (this.scrollPixel > (this.wrappedLines.length - 1) * this.gameData.lineHeight)
        {
          this.scrollTimer = 0;
          this.scrollPixel = 0;
        }
      }
    }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (this.tabIndex == 1)
    {
      // The popup geometry matches the tab 1 hit areas in onSelect, with the same height and a
      // start 85 px left of centre; each icon frame is the option id itself.
      short height = (short)((this.slotBytes.length + 1) * 30);
      this.gameData.drawBox(g, GameCanvas.screenWidth / 2 - 80 - 5, GameCanvas.screenHeight / 2 - height / 2, 170, height, 16, 16, 5, 3);
      drawFlags(g, GameCanvas.screenWidth / 2 - 80, GameCanvas.screenHeight / 2 + height / 2, 3);
      for (int option = 0; option < this.slotBytes.length; option++)
      {
        this.gameData.drawFrame(g, this.gameData.iconSheet, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - height / 2 + 5 + 3 + option * 30, 22, this.slotBytes[option], (int[])null);
        if (option == this.cursorIndex)
        {
          int offset = this.owner.timers[0] / 2 % 3 + 1;
          this.gameData.drawFrame(g, this.gameData.iconSheet, GameCanvas.screenWidth / 2 + 6 + offset, offset + (GameCanvas.screenHeight / 2 - height / 2 + 5 + option * 30) + 10, 5, 2, (int[])null);
        }
      }
    }
    if (this.tabIndex == 2)
    {
      this.gameData.drawBox(g, GameCanvas.screenWidth / 2 - 120 - 5, GameCanvas.screenHeight / 2 - 125, 250, 250, 16, 16, 5, 3);
      
      // Rebuilt every frame from the title, a full-width colon and newline, and the description,
      // wrapped to 230 px and drawn from textScroll.
      this.wrappedLines = this.gameData.wrapText(getNamePart(this.flagA) + "：\n" + getDescPart(this.flagA), 230, false);
      
      DialogManager.getInstance(this.owner).drawLines(g, GameCanvas.screenWidth / 2 - 120 + 5, GameCanvas.screenHeight / 2 - 125 + 5, 250, 245, this.wrappedLines, this.textScroll, null, 5912108, 13669736, false);
      
      // The arrows use 240 / lineHeight rows: the up arrow shows when the text is scrolled, the
      // down arrow when lines remain below.
      int rows = 240 / this.gameData.lineHeight;
      if (this.textScroll > 0) {
        this.gameData.drawFrame(g, this.gameData.uiSheet, GameCanvas.screenWidth / 2 - 20, GameCanvas.screenHeight / 2 + 125 - 10, 4, 2, (int[])null);
      }
      if (this.textScroll + rows < this.wrappedLines.length) {
        this.gameData.drawFrame(g, this.gameData.uiSheet, GameCanvas.screenWidth / 2 + 12, GameCanvas.screenHeight / 2 + 125 - 10, 4, 3, (int[])null);
      }

      drawFlags(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 125, 2);
    }
    pt = this.gameData.layoutPoint(this.gameData.panelLayout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.lastSelected, 1);
    
    // The x of point 1 is mirrored from the screen's right edge.
    drawFlags(g, GameCanvas.screenWidth - pt[0], pt[1], 3);
    
    // Clears the flag that onSelect raised, so it stays set only until the next draw.
    this.owner.dirtyFlags = 0;
  }
}
