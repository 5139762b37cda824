/**
 * Holds an inclusive rectangle (left..right, top..bottom), where width is right - left + 1, so
 * right = left - 1 means zero width. The horizontal edges are shorts and the vertical edges ints,
 * so setBounds and setWidth wrap x values past the short range. getMarkupCode and getEntityTag
 * report the widget's centre relative to its parent Box, and resolveItemText uses that markup to
 * either return field text or open a page holding pending state.
 */
class Widget
{

  final void reset()
  {
    // With left and top at 0 and right and bottom at -1, width and height both become 0.
    left = 0;
    top = 0;
    right = -1;
    bottom = -1;
  }

  final void copyBoundsFrom(Rect source)
  {
    left = source.left;
    top = source.top;
    right = source.right;
    bottom = source.bottom;
  }

  /**
   * Worked example: setBounds(10, 20, 100, 50) gives right 109 and bottom 69, and getWidth returns
   * 100.
   */
  final void setBounds(int newLeft, int newTop, int newWidth, int newHeight)
  {
    left = (short) newLeft;
    top = newTop;
    right = (short) ((left + newWidth) - 1);
    bottom = (top + newHeight) - 1;
  }

  final void setWidth(int newWidth)
  {
    right = (short) ((left + newWidth) - 1);
  }

  final void setHeight(int newHeight)
  {
    bottom = (top + newHeight) - 1;
  }

  final int getWidth()
  {
    return (right - left) + 1;
  }

  final int getHeight()
  {
    return (bottom - top) + 1;
  }

  void draw(){/*empty*/}
  void onFocusChanged(boolean flag){/*empty*/}
  boolean containsPoint(int x, int y)
  {
    return false;
  }


  final String getMarkupCode()
  {
    // The reported y is measured relative to the parent. When the parent's mode is non-zero (not
    // the root), one ActionBar.rowHeight is also taken out of the offset.
    int yOffset = parent.top-(parent.mode == 0 ? 0 : ActionBar.rowHeight);
    // The centre uses (left + right) >> 1, so left 10 and right 29 give 19, minus parent.left.
    // parent must be set before this is called.
    return (new StringBuffer()).append(PageDecoder.getPositionXml()).append("<mc,").append(((left+right)>>1)-parent.left).append(",").append(((top+bottom)>>1)-ActionBar.rowHeight-yOffset).append(",").append(parent.left).append(",").append(yOffset).append(",").append(parent.kind).append(">\r\n").toString();
  }

  final String getEntityTag()
  {
    int yOffset = parent.top-(parent.mode == 0 ? 0 : ActionBar.rowHeight);
    // Reports the same coordinates as getMarkupCode under an "<EN," tag, without the position
    // prefix.
    return (new StringBuffer()).append("<EN,").append(((left+right)>>1)-parent.left).append(",").append(((top+bottom)>>1)-ActionBar.rowHeight-yOffset).append(",").append(parent.left).append(",").append(yOffset).append(",").append(parent.kind).append(">\r\n").toString();
  }

  String getName()
  {
    if(this instanceof Box){
      return getName();
    }else{
      return null;
    }
  }

  final boolean contains(int x, int y)
  {
    // All four edges are inclusive, so a point on right or bottom counts as inside.
    return x>=left && x<=right && y>=top && y<=bottom;
  }
  
  /**
   * The branch depends on whether an entry is stored under the decimal form of resourceId; id 0
   * always takes the first branch. fillTextFields may fill stringPair and buffer. If both strings
   * are non-empty and, in the first branch, differ from the stored pair, pending state is set and
   * a page is created, and "" is returned. Otherwise the result is buffer plus getMarkupCode.
   */
  public final String resolveItemText(int resourceId, Widget targetWidget) {    
    String resultString = "";
    StringPair stringPair = new StringPair("", "",(byte)0);
    StringBuffer buffer = new StringBuffer();
    Loader2.loading = true;
    if(resourceId==0 || SettingsStore.hasEntry((new StringBuffer()).append("").append(resourceId).toString())){
      THJava.prefixOnly=false;
      if(resourceId!= 0 && PageDecoder.currentPage.root.fillTextFields(resourceId, stringPair, buffer)){
    	  StringPair existingPair;
        // This is reached only with a non-zero id for which hasEntry was true, so getEntry does
        // not return null here.
        if(!(existingPair = SettingsStore.getEntry((new StringBuffer()).append("").append(resourceId).toString())).first.equals(stringPair.first) ||
              !existingPair.second.equals(stringPair.second)){
          if(!stringPair.second.equals("") && stringPair.second.length() > 0 && !stringPair.first.equals("")){
            if(stringPair.second.length() > 0){
              // resultString stays "" on this path, so callers get empty text while the page is
              // shown.
              THJava.pendingObject  = targetWidget;
              THJava.pendingEntry     = stringPair;
              THJava.pendingPrefix  = buffer.toString();
              PageLoader.createWithActions(Strings.getString(58), Strings.getString(259), Strings.getString(260), 160, Strings.getString(20),161, THJava.activeSlot);
            }
          }else{
            stringPair.second.equals("");
            resultString = (new StringBuffer()).append(buffer.toString()).append(getMarkupCode()).toString();
          }
        }else{
          stringPair.second.equals("");
          resultString = (new StringBuffer()).append(buffer.toString()).append(getMarkupCode()).toString();
        }     
      }else{
        stringPair.second.equals("");
        resultString = (new StringBuffer()).append(buffer.toString()).append(getMarkupCode()).toString();
      }
    }else{
      // This path runs when no entry is stored for the id.
      THJava.prefixOnly=true;
      if(resourceId != 0 && PageDecoder.currentPage.root.fillTextFields(resourceId, stringPair, buffer)){
        if(!stringPair.second.equals("") && stringPair.second.length() > 0 && !stringPair.first.equals("")){
          if(stringPair.second.length() > 0){
            THJava.pendingObject  = targetWidget;
            THJava.pendingEntry     = stringPair;
            THJava.pendingPrefix  = buffer.toString();
            PageLoader.createWithActions(Strings.getString(58),Strings.getString(256),Strings.getString(51),160, Strings.getString(20),161, THJava.activeSlot);
          }
        }else{
          if(!stringPair.second.equals("")){
          	// The active slot's state gets bit 0x800 when only the second string is non-empty.
          	TabSlots.slotStates[THJava.activeSlot]|=0x800;
          }
          resultString = (new StringBuffer()).append(buffer.toString()).append(getMarkupCode()).toString();
        }
      }else{
        if(!stringPair.second.equals("")){
        	TabSlots.slotStates[THJava.activeSlot]|=0x800;
        }
        resultString = (new StringBuffer()).append(buffer.toString()).append(getMarkupCode()).toString();
      }
    }
    return resultString;
  }


  /**
   * Read by getMarkupCode and getEntityTag, so it must be set before either is called.
   */
  Box parent;
  /** The attachment shown with this widget; a file chosen through it sets the attachment's icon. */
  Attachment content;
  byte flags = 0;
  /**
   * left and right are shorts, unlike top and bottom, so setBounds and setWidth cast x values to
   * short.
   */
  short left;
  int top;
  short right;
  int bottom;
}
