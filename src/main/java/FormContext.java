/*****************************************************************/
/*                                                               */
/*          c l a s s   F o r m C o n t e x t                    */
/*                                                               */
/*****************************************************************/
   /*
    * a wrapper class for form
    */
public final class FormContext{  		

     Page previousPage = null;
     ScrollBar savedHorizontalBar;
     ScrollBar savedVerticalBar;
     Page screen = null;//screen
     EntryData pageInfo;
	String title="";
	String subtitle="";
	String url="";

	// C'tor
	FormContext(int w, int h)
       {
           Box mainContainer;
           ColorSwatch sw;
           Triangle tri;

           previousPage = PageDecoder.currentPage;
           savedHorizontalBar = Screen2.horizontalBar;
           savedVerticalBar = Screen2.verticalBar;
           
           pageInfo = new EntryData();
           if( !THJava.initialized ) 
                THJava.startSession();
           Screen2.cursorMode = 0;
           Screen2.focusedWidget = null;           
           THJava.app.getCanvas().setZoomMode(0);
           EntryData found = null;
           // Bit 1 of the active slot's state selects the entry picked from a list. Without it,
           // the fields are copied from the page being decoded, if there is one.
           if ((TabSlots.slotStates[THJava.activeSlot] &
                 1) != 0  )
           {
  	     if (Attachment.selectedItem != null &&
                      Attachment.selectedItem.itemType == 0)
              {
                 // Highlighted item 0 searches the recent entries and 2 searches the saved ones.
                 // Any other value finds nothing, and pageInfo keeps its defaults.
                 if (Attachment.selectedItem.parentMenu.mode == 0)
                     found = AccountList.findEntry(Attachment.selectedItem.title,
                               PageDecoder.history.history, 0);
                 else if (Attachment.selectedItem.parentMenu.mode == 2)
                     found = AccountList.findEntry(Attachment.selectedItem.title,
                               PageDecoder.history.favorites,
                               (Attachment.selectedItem.itemType == 0)? 0:2);
                 if (found != null)
                 {
                   pageInfo.title = found.title;
                   // In settings modes 4 and 5 only the title is taken. The url, stamp, data and
                   // grid keep the values EntryData starts with.
                   if (SettingsScreen.mode != 4 &&
                     SettingsScreen.mode != 5 )
                   {
                    pageInfo.url = found.url;
                    pageInfo.stamp = found.stamp;
                    pageInfo.data = found.data;
                    pageInfo.grid = found.grid;
                   }
                 }
              }
              else
              {
                // Reached when the slot bit is set but no item is selected or its itemType is
                // nonzero. Starts a blank entry stamped with the current time.
                pageInfo.url = "";
                pageInfo.title = "";
                pageInfo.data = null;
                pageInfo.stamp = Drawing.nowMillis();
              }
           }
           else
               if (PageDecoder.currentPage != null)
               {
                  pageInfo.url = PageDecoder.currentPage.getUrl();
                  pageInfo.title = PageDecoder.currentPage.title;
                  pageInfo.data = PageDecoder.currentPage.metaData;
                  pageInfo.stamp = Drawing.nowMillis();
               }
           // InputItem reads PageDecoder.activeFont when it is built, so this must run before
           // text widgets are added to the screen.
           PageDecoder.activeFont = PageDecoder.selectFont(1, false);

	  	// root container
	     screen = new Page((byte)2);
             int cw = THJava.app.getCanvas().getBuffer().getWidth();
             int ch = THJava.app.getCanvas().getBuffer().getHeight();
             if(pageInfo != null)
             {
                screen.url = pageInfo.url;
                screen.title = pageInfo.title;
                screen.metaData = pageInfo.data;
             }
             screen.viewWidth = w;
             screen.viewHeight = h;
	     // The box spans the canvas buffer's full size and is also given the requested view size.
	     mainContainer = new Box(0, 0,0, cw,ch, w, h, 0);
             mainContainer.flags = 1;
	     screen.addWidget(mainContainer);
             sw = new ColorSwatch(0x00FFFFFF);
             screen.addWidget(sw);
             tri = new Triangle(0, 0, w, h, mainContainer);
             screen.addWidget(tri);
       }

	///////////////////////////////////////////////////////////////
	//screen: get()
	///////////////////////////////////////////////////////////////
	final Page getScreen() //get the screen
    {
		return this.screen;
	}

  	///////////////////////////////////////////////////////////////
	//screen.addWidget
	///////////////////////////////////////////////////////////////
	final void addWidget(Widget widget)    //put the widget on the screen
     {
        if(screen != null)
        {
           // CheckBox widgets also go into screen.radioGroup, on top of the normal addWidget call. A
           // null widget skips that step but is still passed on.
           if ( widget != null && widget instanceof CheckBox  )
                  screen.radioGroup.addElement(widget);
           screen.addWidget(widget);
        }	
	}

  	///////////////////////////////////////////////////////////////
	//containers
	///////////////////////////////////////////////////////////////
	final Box getBaseLayer() // get a container
    {
      // Returns null until a screen exists.
      if(screen != null)
         return screen.root;
      else
         return null;		
	}
}
