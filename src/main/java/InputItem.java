/*****************************************************************/
/*                                                               */
/*          c l a s s     I n p u t I t e m                      */
/*                                                               */
/*****************************************************************/
final class InputItem extends SlotView
{
    private byte style;
  byte mode = 0;  
  byte selectable;

  int linkId=0;// the key of this link in PageDecoder.linkTable

  byte highlightMode=0;	// 0 = none, 1 = orange match, 2 = blue

  InputItem(int x, int y, byte textBytes[], Box parentBox, byte fontStyle, byte itemMode)
  {
    reset();
    highlightMode = 0;
    // For slot bit 0x2000 with file version 1..20, style bit 1 maps to style 2, otherwise bit 2
    // maps to 1. Any other style leaves the field unchanged.
    if((TabSlots.slotStates[THJava.activeSlot] &
              0x2000) != 0 && 
                    DownloadTask.fileVersion > 0 && DownloadTask.fileVersion <= 20)
    {
      if( (fontStyle & 1) == 1)
        style = 2;
      else
        if( (fontStyle & 2) == 2)
          style = 1;
    }
    else
      style = fontStyle;
    // With null text the position and size are left unset.
    if (textBytes != null)
    {
      text = textBytes;
      mode = itemMode;
      
      
      left = (short)x;
      bottom=y;
      BitmapFont font = PageDecoder.activeFont;
      font.setStyle(style);//make the change of font style
      // Example: y=20 with an ascent of 12 gives top=9.
      top = bottom-font.getAscent()+1;

      // Width is measured only when the canvas mode is nonzero. Otherwise draw measures it
      // later.
      if (THJava.app.getCanvas().mode != 0)
         setWidth(font.measureWidth(text));
      setHeight(font.getLineHeight());
      // The font is shared, so its style must go back to 0 or later text would draw in this style.
      font.setStyle(0);//reset the font's style
    }
    parent = parentBox;
  }

  final void draw()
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

    BitmapFont font = PageDecoder.activeFont;
    font.setStyle(style);
    // right < left means the width was never measured. It is measured now, and the item is skipped
    // if it lies outside the parent's visible rect.
    if(right < left)
    {
      setWidth(font.measureWidth(text));
      if (top > parent.visibleRect.bottom ||
                bottom < parent.visibleRect.top ||
                left > parent.visibleRect.right ||
                right < parent.visibleRect.left)
                {
                  font.setStyle(0);
                  return;
                }
        
    }
    int drawX = left - parent.getScreenX();
    int drawY = top - parent.getScreenY();
  	// The clip is saved here and restored in the finally block, so the narrowed clip does not
  	// outlive this drawing.
  	PageDecoder.saveClip();
  	try{
  	PageDecoder.graphics.clipRect(drawX,drawY-font.ascent,getWidth(),getHeight()+font.descent);

    font.drawText(PageDecoder.graphics, text, drawX, drawY+font.getAscent());

    //underline in green when flags is 4
    if (flags == 4)
    {
      int savedColor = PageDecoder.graphics.getColor();
      PageDecoder.graphics.setColor( 0x00FF00);
      PageDecoder.graphics.drawLine(drawX, drawY+font.getLineHeight()-2,
                    drawX+getWidth(), drawY+font.getLineHeight()-2);
      PageDecoder.graphics.setColor(savedColor);
    }

      if (highlightMode == 1 ||
          highlightMode == 2 )

      {
        // Mode 1 highlights the global search match; mode 2 highlights the whole text.
        int matchStart = 0;
        int matchLength = 0;

        if (highlightMode == 1)
        {
          matchStart = THJava.searchIndex;
          matchLength = THJava.app.findText.length();
        }

        String markup = BitmapFont.decode(text);


        if (highlightMode == 2)
        {
          matchStart = 0;
          matchLength = markup.length();
        }


        if (markup == null || markup.length() == 0)
          return;

        // string till text that should be colored
        String prefix = markup.substring(0, matchStart);
        // 0 if prefix is empty
        int prefixWidth = 0;
        // get the width of prefix
        if (prefix.length() > 0)
            prefixWidth += (font.measureWidth(prefix));
        // draw string after prefixWidth
        String match = markup.substring(matchStart, matchStart+matchLength);

        //take care of the possible empty String
        if (match.length() > 0 )
        {
          //get the matching groupItem's width by measuring it's matchtext size
          int matchWidth = font.measureWidth(match);

          int savedColor = PageDecoder.graphics.getColor();
          PageDecoder.graphics.setColor(0xFFFFFF);
          if (highlightMode == 1)
          {
            // A white rect one pixel larger is drawn first, giving the orange fill a white edge.
            Screen2.fillClipped(drawX+prefixWidth-1,
                              drawY-1,
                              matchWidth+1,
                              font.getLineHeight()+1, PageDecoder.graphics);
            PageDecoder.graphics.setColor(0xFF9900);
          }
          else // blue
            PageDecoder.graphics.setColor(0xB5D5FF);

          Screen2.fillClipped(drawX+prefixWidth,
                              drawY,
                              matchWidth,
                              font.getLineHeight(), PageDecoder.graphics);
          if (highlightMode == 1)
            PageDecoder.graphics.setColor(0xFF);
          else // blue
            PageDecoder.graphics.setColor(0x000000);

          font.drawText(PageDecoder.graphics, match, drawX + prefixWidth, drawY + font.getAscent());
          PageDecoder.graphics.setColor(savedColor);
        }
      }
  		// A layer is drawn on top only in a nonzero canvas mode once the page has loaded.
  		if (THJava.app.getCanvas().mode != 0  && Screen2.pageReady)
         		THJava.app.getCanvas().drawLayer(this, 0, null);
  	}catch(Exception e){
  	
  	}finally{
  	PageDecoder.restoreClip();
  	font.setStyle(0);//restore the original font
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

         	int drawX=left-parent.getScreenX();
         	int drawY=top-parent.getScreenY();

         ImageItem.drawHighlight(PageDecoder.graphics, drawX-2,drawY, getWidth()+2, getHeight()+1);
         String command;
         if (selectable != 0)
         {                  
            // findKey must return a decimal string, or parseInt throws.
            linkId = Integer.parseInt(PageDecoder.findKey(this));
            command = resolveItemText(linkId, this);
         }
         else
         {
           Loader2.loading = true;
    		   command = getMarkupCode();
         }

         // Empty text sends nothing, but the tap still counts as handled.
         if (!command.equals("" ))
           THJava.sendCommand(THJava.activeSlot, command);
         return true;
        }
        return false;
    }

  

 }
