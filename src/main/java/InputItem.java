/*****************************************************************/
/*                                                               */
/*          c l a s s     I n p u t I t e m                      */
/*                                                               */
/*****************************************************************/
final class InputItem extends SlotView
{
    private byte style;
  byte flags3 = 0;  
  byte selectable;

  int selectedIndex=0;//the selected index

  byte highlightMode=0;	// 0 = none, 1 = orange match, 2 = blue

  InputItem(int x, int y, byte tmpBytes[], Box parentBox, byte tmpStyle, byte tmpFlags)
  {
    reset();
    highlightMode = 0;
    // For slot bit 0x2000 with file version 1..20, style bit 1 maps to style 2, otherwise bit 2
    // maps to 1. Any other style leaves the field unchanged.
    if((TabSlots.slotStates[THJava.activeSlot] &
              0x2000) != 0 && 
                    DownloadTask.fileVersion > 0 && DownloadTask.fileVersion <= 20)
    {
      if( (tmpStyle & 1) == 1)
        style = 2;
      else
        if( (tmpStyle & 2) == 2)
          style = 1;
    }
    else
      style = tmpStyle;
    // With null text the position and size are left unset.
    if (tmpBytes != null)
    {
      text = tmpBytes;
      flags3 = tmpFlags;
      
      
      left = (short)x;
      bottom=y;
      BitmapFont lh = PageDecoder.activeFont;
      lh.setStyle(style);//make the change of font style
      // Example: y=20 with an ascent of 12 gives top=9.
      top = bottom-lh.getAscent()+1;

      // Width is measured only when the canvas mode is nonzero. Otherwise onHide measures it
      // later.
      if (THJava.app.getCanvas().mode != 0)
         setWidth(lh.measureWidth(text));
      setHeight(lh.getLineHeight());
      // The font is shared, so its style must go back to 0 or later text would draw in this style.
      lh.setStyle(0);//reset the font's style
    }
    parent = parentBox;
  }

  final void onHide()
  {

 //should not be drawn wherever a menu is visible
    if (Screen2.dragging && Screen2.activeBar != null)
      return;
 //should not be drawn if it's not on the current screen
   if((SettingsStore.loadFlags&0x10) != 0)
   if (top > -THJava.app.getCanvas().scrollY + THJava.app.getCanvas().screenHeight ||
       bottom < -THJava.app.getCanvas().scrollY ||
       left > -THJava.app.getCanvas().scrollX + THJava.app.getCanvas().offsetX + THJava.app.getCanvas().screenWidth)
       return;

    BitmapFont lh = PageDecoder.activeFont;
    lh.setStyle(style);
    // right < left means the width was never measured. It is measured now, and the item is skipped
    // if it lies outside the parent's visible rect.
    if(right < left)
    {
      setWidth(lh.measureWidth(text));
      if (top > parent.visibleRect.bottom ||
                bottom < parent.visibleRect.top ||
                left > parent.visibleRect.right ||
                right < parent.visibleRect.left)
                {
                  lh.setStyle(0);
                  return;
                }
        
    }
    int newXX = left - parent.getScreenX();
    int newYY = top - parent.getScreenY();
  	// The clip is saved here and restored in the finally block, so the narrowed clip does not
  	// outlive this drawing.
  	PageDecoder.saveClip();
  	try{
  	PageDecoder.graphics.clipRect(newXX,newYY-lh.ascent,getWidth(),getHeight()+lh.descent);

    lh.drawText(PageDecoder.graphics, text, newXX, newYY+lh.getAscent());

    //underline in green when flags is 4
    if (flags == 4)
    {
      int tmpColor = PageDecoder.graphics.getColor();
      PageDecoder.graphics.setColor( 0x00FF00);
      PageDecoder.graphics.drawLine(newXX, newYY+lh.getLineHeight()-2,
                    newXX+getWidth(), newYY+lh.getLineHeight()-2);
      PageDecoder.graphics.setColor(tmpColor);
    }

      if (highlightMode == 1 ||
          highlightMode == 2 )

      {
        // Mode 1 highlights the global search match; mode 2 highlights the whole text.
        int indexPage = 0;
        int mtchLen = 0;

        if (highlightMode == 1)
        {
          indexPage = THJava.searchIndex;
          mtchLen = THJava.app.findText.length();
        }

        String markup = BitmapFont.decode(text);


        if (highlightMode == 2)
        {
          indexPage = 0;
          mtchLen = markup.length();
        }


        if (markup == null || markup.length() == 0)
          return;

        // string till text that should be colored
        String firstpart = markup.substring(0, indexPage);
        // 0 if firstpart is empty
        int offsetsize = 0;
        // get the width of firstpart
        if (firstpart.length() > 0)
            offsetsize += (lh.measureWidth(firstpart));
        // draw string after offsetsize
        String match = markup.substring(indexPage, indexPage+mtchLen);

        //take care of the possible empty String
        if (match.length() > 0 )
        {
          //get the matching groupItem's width by measuring it's matchtext size
          int mtchtextwidth = lh.measureWidth(match);

          int tmpcolor = PageDecoder.graphics.getColor();
          PageDecoder.graphics.setColor(0xFFFFFF);
          if (highlightMode == 1)
          {
            // A white rect one pixel larger is drawn first, giving the orange fill a white edge.
            Screen2.fillClipped(newXX+offsetsize-1,
                              newYY-1,
                              mtchtextwidth+1,
                              lh.getLineHeight()+1, PageDecoder.graphics);
            PageDecoder.graphics.setColor(0xFF9900);
          }
          else // blue
            PageDecoder.graphics.setColor(0xB5D5FF);

          Screen2.fillClipped(newXX+offsetsize,
                              newYY,
                              mtchtextwidth,
                              lh.getLineHeight(), PageDecoder.graphics);
          if (highlightMode == 1)
            PageDecoder.graphics.setColor(0xFF);
          else // blue
            PageDecoder.graphics.setColor(0x000000);

          lh.drawText(PageDecoder.graphics, match, newXX + offsetsize, newYY + lh.getAscent());
          PageDecoder.graphics.setColor(tmpcolor);
        }
      }
  		// A layer is drawn on top only in a nonzero canvas mode once the page has loaded.
  		if (THJava.app.getCanvas().mode != 0  && Screen2.bufferDirty)
         		THJava.app.getCanvas().drawLayer(this, 0, null);
  	}catch(Exception e){
  	
  	}finally{
  	PageDecoder.restoreClip();
  	lh.setStyle(0);//restore the original font
  	}
	}

	final boolean containsPoint(int x, int y)
    {
	 	if (contains(x,y))
         {
           int slot=TabSlots.findBusySlot();

           // A tap is swallowed while a different slot is busy.
           if((slot >= 0) && (slot != THJava.activeSlot))
           {
             return true;
           }
           // skip up to the first zero byte and send the rest

           if(flags == 4)
           {
             // Requires a zero byte in text. Example: {a,b,0,c,d} gives i=2 and sends the 5-2-1=2
             // bytes {c,d}.
             int i=0;
             for (i = 0; text[i] != 0; i++)
               ;
             byte data[] = new byte[text.length-i-1];

             System.arraycopy(text, i+1, data, 0, data.length);

             THJava.sendDataRequest(data);
             return true;
           }
           else if ( flags == 3 )
           {
             THJava.app.handleCommand(THJava.activeSlot, 31);
             return true;
           }
 		  // Taps are consumed with no action while a load is in progress.
 		  if (Loader2.loading)
    				return true;

         	int newX=left-parent.getScreenX();
         	int newY=top-parent.getScreenY();

         ImageItem.drawHighlight(PageDecoder.graphics, newX-2,newY, getWidth()+2, getHeight()+1);
         String tmpAppName;
         if (selectable != 0)
         {                  
            // findKey must return a decimal string, or parseInt throws.
            selectedIndex = Integer.parseInt(PageDecoder.findKey(this));
            tmpAppName = resolveItemText(selectedIndex, this);
         }
         else
         {
           Loader2.loading = true;
    		   tmpAppName = getMarkupCode();
         }

         // Empty text sends nothing, but the tap still counts as handled.
         if (!tmpAppName.equals("" ))
           THJava.sendCommand(THJava.activeSlot, tmpAppName);
         return true;
        }
        return false;
    }

  

 }
