import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextField extends Widget {
   byte[] textBytes;
   static TextField activeField;
   boolean editable;
   boolean readOnly;
   static Popup pendingValue;
   int kind;
   ValueListener listener;
   boolean locked;
   int maxLength;
   BitmapFont bitmapFont;
   Font font;
   boolean plain;
   int fieldId;
   byte tabIndex;
   Page page;

   /**
    * The height argument is overridden for most kinds: system font or bitmap font height plus 6.
    * Example: font height 12 gives an 18-pixel field. Kinds 4, 5 and 7 keep the given height and
    * use the size-0 bitmap font.
    */
   public TextField(int x, int y, int width, int height, int kind, int fontSize, byte[] text, Box parent, boolean systemFont, int maxLength, int fieldId, int slot) {
      this.readOnly = false;
      this.maxLength = 0;
      this.bitmapFont = null;
      this.font = null;
      this.plain = false;
      this.fieldId = 0;
      this.tabIndex = -1;
      this.flags = 2;
      this.kind = kind;
      this.maxLength = maxLength;
      this.fieldId = fieldId;
      if(systemFont) {
         this.font = SoftKeyBar.smallFont;
         height = this.font.getHeight() + 6;
      } else if(4 != kind && 5 != kind && 7 != kind) {
         this.bitmapFont = PageDecoder.selectFont(fontSize, false);
         height = this.bitmapFont.getHeight() + 6;
      } else {
         this.bitmapFont = PageDecoder.selectFont(0, false);
      }

      Page page = null;
      // Slot state bit 16 takes the page from the current node's view; otherwise the current page
      // is used.
      if(0 != (TabSlots.slotStates[slot] & 16)) {
         if(null != PageDecoder.currentNode) {
            page = PageDecoder.currentNode.view;
         }
      } else {
         page = PageDecoder.currentPage;
      }
      this.page = page;

      this.setBounds(x, y, width, height);
      this.parent = parent;
      this.textBytes = text;
      if(0 == this.kind) {
         if(null != page && 0 == (TabSlots.slotStates[slot] & 1)) {
            this.textBytes = BitmapFont.encode(page.getUrl());
         } else if(null != Popup.defaultText && Popup.defaultText.length() > 0 && 0 == (TabSlots.slotStates[slot] & 1)) {
            this.textBytes = BitmapFont.encode(Popup.defaultText);
         }

         if(null == this.textBytes || this.textBytes.length <= 0) {
            this.textBytes = BitmapFont.encode("www.");
         }
      }

      this.editable = false;
      // A new field clears the static editing state, so a dialog still open for an older field
      // loses its target.
      activeField = null;
      pendingValue = null;
      this.listener = null;
      if(7 == kind) {
         // Line breaks are added to fit the smaller of width - 15 and contentWidth - 15; width 200
         // with contentWidth 176 gives 161.
         this.textBytes = BitmapFont.encode(Drawing.insertBreaks(BitmapFont.decode(this.textBytes), Math.min(width - 15, THJava.app.getCanvas().contentWidth - 15), this.bitmapFont));
      }

      if(0 == this.kind) {
         this.textBytes = PageDecoder.currentPage.loadType == 2?"www.".getBytes():this.textBytes;
      }

   }

   public static void drawWrapped(BitmapFont font, Graphics g, int x, int y, int offsetY, String text) {
      String tabbed;
      // Newline and tab both end a line; positions come from the tab-only copy, but the characters
      // drawn come from the original text.
      int lineEnd = (tabbed = text.replace('\n', '\t')).indexOf('\t');
      int lineStart = 0;
      int line = 0;
      if(-1 == lineEnd) {
         font.drawText(g, text, x + 3, offsetY + y + 1 + font.getBaseline());
      } else {
         do {
            font.drawSubstring(g, text, lineStart, lineEnd - lineStart + 1, x + 3, offsetY + y + 1 + font.getHeight() * line + font.getBaseline());
            lineStart = lineEnd + 1;
            lineEnd = tabbed.indexOf("\t", lineEnd + 1);
            ++line;
         } while(lineEnd != -1);

         // Text ending in a break leaves no remainder, so no empty extra line is drawn.
         if(lineStart < text.length()) {
            font.drawSubstring(g, text, lineStart, text.length() - lineStart, x + 3, offsetY + y + 1 + font.getHeight() * line + font.getBaseline());
         }

      }
   }

   final void draw() {
      this.paint(PageDecoder.graphics);
   }

   final void paint(Graphics g) {
      int x;
      int y;
      // Scroll mode 1 draws at the widget's own place with a full-screen clip; other modes draw
      // relative to the parent's screen position inside a saved clip.
      if(1 == THJava.nextScrollMode) {
         x = this.left;
         y = top + 5;
      } else {
         x = this.left - this.parent.getScreenX();
         y = top - this.parent.getScreenY();
         PageDecoder.saveClip();
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int width = this.getWidth();
      int height = this.getHeight();
      int color = g.getColor();

      try {
         if(1 == THJava.nextScrollMode) {
            g.setClip(0, 0, THJava.app.getCanvas().getScreenWidth(), THJava.app.getCanvas().getScreenHeight());
         }

         if(this.readOnly) {
            g.setColor(12829635);
         } else {
            g.setColor(16777215);
         }

         // Kinds other than 4, 5 and 7 are drawn as an input box. The text is vertically centred
         // and uses either the system font or the bitmap font.
         if(this.kind != 7 && this.kind != 4 && this.kind != 5) {
            g.setColor(this.kind != 3 && this.kind != 8 && 9 != this.kind && 0 == (TabSlots.slotStates[THJava.activeSlot] & 1) && 1 != THJava.nextScrollMode?13426141:16777215);
            // The framed style, with a double black outline and a pale yellow fill, is used for
            // kinds other than 3 and 8 outside scroll mode 1 and with slot bit 1 clear; otherwise
            // the box is white with an inset and a black border.
            if(this.kind != 3 && 1 != THJava.nextScrollMode && 8 != this.kind && 0 == (TabSlots.slotStates[THJava.activeSlot] & 1)) {
               g.setColor(0);
               g.drawRect(x - 2, y - 2, width + 4, height + 4);
               g.drawRect(x, y, width, height);
               g.setColor(16777184);
               g.fillRect(x, y, width, height);
            } else {
               g.setColor(16777215);
               g.fillRect(x, y, width, height);
               Drawing.drawInset(g, x, y, width, height);
               g.setColor(0);
               g.drawRect(x, y, width, height);
            }

            // The grey 2-pixel ring follows the same test and also leaves out kind 9.
            if(this.kind != 3 && 1 != THJava.nextScrollMode && 8 != this.kind && 9 != this.kind && 0 == (TabSlots.slotStates[THJava.activeSlot] & 1)) {
               g.setColor(12632256);
               g.fillRect(x - 2, y - 2, width + 4, 2);
               g.fillRect(x - 2, y, 2, height);
               g.fillRect(x - 2, y + height, width + 4, 2);
               g.fillRect(x + width, y, 2, height);
            }

            // Text is centred vertically as (height - fontHeight) >> 1; height 18 with font 12
            // gives a 3-pixel offset.
            g.clipRect(x, y, width, height);
            if(null != this.font) {
               g.setFont(this.font);
               g.setColor(0);
               // An empty kind 6 field shows the title of the selected status-bar record in grey
               // as a hint.
               if(6 == this.kind && (null == this.textBytes || 0 == this.textBytes.length) && BrowserStore.statusBarIndex != -1 && BrowserStore.statusBarRecords.size() > 0) {
                  g.setColor(13421789);
                  g.drawString(((EntryData)BrowserStore.statusBarRecords.elementAt(BrowserStore.statusBarIndex)).title, x + 2, y + (height - this.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
               } else if(8 == this.kind) {
                  // Kind 8 shows one asterisk for each stored byte.
                  g.drawString(maskString(this.textBytes.length), x + 2, y + (height - this.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
               } else {
                  g.drawString(BitmapFont.decode(this.textBytes), x + 2, y + (height - this.font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
               }
            } else if(null != this.bitmapFont) {
               int lineHeight = this.bitmapFont.getHeight();
               if(6 == this.kind && (null == this.textBytes || 0 == this.textBytes.length) && BrowserStore.statusBarIndex != -1 && BrowserStore.statusBarRecords.size() > 0) {
                  g.setColor(13421789);
                  String hint = ((EntryData)BrowserStore.statusBarRecords.elementAt(BrowserStore.statusBarIndex)).title;
                  this.bitmapFont.drawText(g, hint, x + 2, y + (height - lineHeight >> 1) + this.bitmapFont.getBaseline());
               } else {
                  this.bitmapFont.drawText(g, this.textBytes, x + 2, y + (height - lineHeight >> 1) + this.bitmapFont.getBaseline());
               }
            }
         } else {
            BitmapFont textFont = PageDecoder.selectFont(0, false);
            Screen2.fillClipped(x, y, width, height, g);
            // Kind 7 fields taller than 18 pixels get a 9-pixel scroll column with arrows at both
            // ends, and the text clip is made 10 pixels narrower.
            if(7 == this.kind && height > 18) {
               ScrollBar.drawArrow(g, x + width - 9, y, 5);
               g.setColor(15658467);
               Screen2.fillClipped(x + width - 9, y + 9, 9, height - 18, g);
               ScrollBar.drawArrow(g, x + width - 9, y + height - 9, 6);
            }

            g.setColor(8363449);
            g.drawRect(x, y, width - 1, height - 1);
            PageDecoder.saveClip();
            if(7 == this.kind && height > 18) {
               g.clipRect(x, y, width - 10, height);
            } else {
               g.clipRect(x, y, width, height);
            }

            g.setColor(0);
            // Unless plain, kind 4 shows its text and kinds 5 and 7 show asterisks; plain fields
            // are drawn with line breaks.
            if(!this.plain) {
               if(4 == this.kind) {
                  textFont.drawText(g, this.textBytes, x + 2, y + 1 + textFont.getBaseline());
               } else {
                  textFont.drawText(g, maskString(BitmapFont.decode(this.textBytes).length()), x + 2, y + 1 + textFont.getBaseline());
               }
            } else {
               drawWrapped(textFont, g, x, y, 0, BitmapFont.decode(this.textBytes));
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         if(1 == THJava.nextScrollMode) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }

      }

      // Scroll mode 1 restored its clip in finally; other modes restore the clip saved by
      // PageDecoder.
      if(1 != THJava.nextScrollMode) {
         PageDecoder.restoreClip();
      }

      // The overlay layer and the search button are drawn after the field so they stay on top.
      if(THJava.app.getCanvas().mode != 0 && Screen2.pageReady) {
         THJava.app.getCanvas().drawLayer(this, 0, null);
      }

      g.setColor(color);
      if(null != PageDecoder.currentPage.searchButton) {
         PageDecoder.currentPage.searchButton.draw();
      }

   }

   /**
    * A tap inside the field always returns true: the field is busy elsewhere, a worker is started,
    * or editing begins in the field editor. Only a tap outside returns false.
    */
   final boolean containsPoint(int x, int y) {
      // Order matters: another busy slot blocks every kind except 0, then kinds 4, 5 and 7 may be
      // edited through a Worker, then a running job blocks the editor.
      if(super.contains(x, y)) {
         int busySlot;
         if((busySlot = TabSlots.findBusySlot()) >= 0 && busySlot != THJava.activeSlot && 0 != this.kind) {
            return true;
         } else if(0 == SettingsStore.editInPlace && (4 == this.kind || 5 == this.kind || 7 == this.kind)) {
            if(Loader2.jobRunning) {
               return true;
            } else if(this.locked) {
               return true;
            } else {
               (new Worker(this, THJava.activeSlot)).start();
               return true;
            }
         } else if(Loader2.jobRunning && !Screen2.busy) {
            return true;
         } else {
            Popup.text = null;
            activeField = this;
            // The editor gets the decoded text and uses activeField to send its result back.
            Popup.text = BitmapFont.decode(this.textBytes);
            THJava.openFieldEditor(this.kind);
            return true;
         }
      } else {
         return false;
      }
   }

   static String maskString(int length) {
      String masked = "";

      // Example: length 3 gives "***"; length 0 or less gives "".
      for(int i = 0; i < length; ++i) {
         masked = new StringBuffer().append(masked).append('*').toString();
      }

      return masked;
   }

   final String getName() {
      String text;
      // The length is written in hex and counts decoded characters; "hello world" gives
      // "<tf,b,hello world>".
      return (new StringBuffer().append(this.getMarkupCode()).append("<tf,").append(Integer.toHexString((text = BitmapFont.decode(this.textBytes)).length())).append(",").append(text).append(">\r\n").toString());
   }

   final void submit(String value, boolean sync) {
      // The canvas is shown again first, because submitting ends any editor screen.
      Screen2.setDisplay(THJava.app.getCanvas());
      String command = (new StringBuffer().append(this.getMarkupCode()).append("<tf,").append(Integer.toHexString(value.length())).append(",").append(value).append(">\r\n").append(sync?this.getEntityTag():"").toString());
      // A non-sync submit of a kind 4 or 5, non-plain field whose fieldId has a SettingsStore
      // entry stops here and sends nothing.
      if(sync || 5 != this.kind && 4 != this.kind || this.plain || 0 == this.fieldId || !SettingsStore.hasEntry((new StringBuffer().append("").append(this.fieldId).toString()))) {
         if(sync && 0 != this.fieldId) {
            String itemText;
            // If resolveItemText gives back the empty-string constant, the entity tag is queued on
            // pendingPrefix and nothing is sent now; otherwise the resolved text plus tag replaces
            // the command.
            if((itemText = resolveItemText(this.fieldId, this)) == "") {
               THJava.pendingPrefix = new StringBuffer().append(THJava.pendingPrefix).append(this.getEntityTag()).toString();
               return;
            }

            command = new StringBuffer().append(itemText).append(this.getEntityTag()).toString();
         }

         // Bit 2 of loadFlags is set before either way of sending.
         SettingsStore.loadFlags |= 2;
         if(!this.plain && 5 == this.kind) {
            try {
               Loader2 loader;
               (loader = new Loader2(command)).slotId = (THJava.pendingSlot << 16 & -65536) | THJava.activeSlot;
               Loader2.loaders[THJava.activeSlot] = loader;
               loader.sync = sync;
               loader.running = true;
               (new Thread(loader)).start();
               return;
            } catch (Exception e) {
               return;
            }
         } else {
            if(7 == this.kind) {
               // Tabs are removed from the new value before kind 7 text is wrapped again to the
               // field width.
               this.textBytes = BitmapFont.encode(Drawing.insertBreaks(Drawing.removeChar(value, '\t').toString(), Math.min(this.getWidth() - 15, THJava.app.getCanvas().contentWidth - 15), this.bitmapFont));
            }

            // Every other case sends the command on the active slot from this thread.
            THJava.sendCommand(THJava.activeSlot, command);

         }
      }
   }

   /**
    * Re-wraps the text of a kind-7 field to the field width, as the constructor does.
    */
   final void reflow() {
      if(7 == this.kind) {
         this.textBytes = BitmapFont.encode(Drawing.insertBreaks(BitmapFont.decode(this.textBytes), Math.min(this.getWidth() - 15, THJava.app.getCanvas().contentWidth - 15), this.bitmapFont));
      }
   }

   final void paintEmpty(Graphics g) {
      // Only an empty field gets the placeholder; a field with text draws nothing here.
      if(this.textBytes.length == 0) {
         Screen2 canvas = THJava.app.getCanvas();
         BitmapFont textFont = PageDecoder.selectFont(0, false);
         int x = this.left - this.parent.getScreenX() - canvas.offsetX;
         int y = top - this.parent.getScreenY() - canvas.scrollOffsetY;
         // In split mode 2 the field sits in the lower pane, so y is shifted below splitY and the
         // clip is limited to that pane.
         if(2 == canvas.mode) {
            y += canvas.splitY + 1;
            g.setClip(x, canvas.splitY + 1, this.getWidth(), canvas.lowerPaneHeight);
         } else {
            g.setClip(x, 0, this.getWidth(), canvas.viewHeight);
         }

         g.setColor(16777130);
         g.fillRect(x + 1, y + 1, this.getWidth() - 2, this.getHeight() - 2);
         g.setColor(255);
         // The placeholder string is drawn in blue on a yellow fill, then the clip is reset to the
         // full screen.
         Strings.getString(252).draw(g, x + 2, y + 1, textFont, 0);
         g.setClip(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());
      }

   }
}
