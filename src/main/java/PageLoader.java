/*
 * Shows a dialog that slides up from the bottom of the canvas, with a title, a wrapped body, an
 * optional attachment row and two soft-key actions. The factories set the static current; three of
 * them start a thread whose run waits while Screen2.flags bits 2 or 4 are set, calls onShow, then
 * halves slideOffset every 100 ms until the dialog is fully shown. createAndShow instead calls
 * onShow at once. Soft keys 9001 and 9002 pop the dialog and pass leftKey or rightKey to
 * handleCommand with ownerSlot. restorePrevious and closeAll unwind dialogs stacked through
 * backScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class PageLoader extends Screen implements Runnable {
   /**
    * Title lines come first, then body lines, in one vector; headerLineCount marks where the body
    * starts.
    */
   private Vector lines = null;
   static Font bodyFont = SoftKeyBar.smallFont;
   static Font titleFont = SoftKeyBar.menuFont;
   private Attachment attachment = null;
   Label leftLabel = THJava.emptyText;
   Label rightLabel;
   private int leftKey = 0;
   private int rightKey;
   private int keyFlags;
   boolean leftActive;
   private boolean rightActive;
   /**
    * Index of the first line drawn; handleKey and handlePointer move it.
    */
   private int scrollTop;
   private int headerLineCount = 0;
   /**
    * Pixels the dialog is pushed down below its final place; paint adds it to top, and run shrinks
    * it to zero.
    */
   private int slideOffset;
   /**
    * The newest dialog; the constructor polls its busy flag, and restorePrevious moves it back
    * along backScreen.
    */
   static PageLoader current = null;
   private Label titleText;
   private Label bodyText;
   /**
    * True from construction until run finishes the slide, or until createAndShow clears it.
    */
   private boolean busy;
   /**
    * Set by update so the next paint re-wraps the text.
    */
   private boolean dirty;
   /**
    * Starts at -1; setResult stores a value and getPendingKey returns it.
    */
   private int result;
   private boolean forceRedraw;

   static PageLoader create(Label title, Label body, int flags, int leftKey, int rightKey, int slot) {
      return createWithAttachment(title, body, flags, leftKey, rightKey, null, slot);
   }

   static PageLoader createWithAttachment(Label title, Label body, int flags, int leftKey, int rightKey, Attachment attachment, int slot) {
      current = new PageLoader(title, body, attachment);
      current.keyFlags = flags;
      current.ownerSlot = slot;
      // Bit 1 and bit 4 both set the left action, and bit 8 and bit 2 both set the right one; the
      // later checks win, so flags 5 end with label string 145. A side whose bits are clear keeps
      // an empty label and key 0, which makes that soft key do nothing.
      if((current.keyFlags & 1) != 0) {
         current.leftLabel = Strings.getString(48);
         current.leftKey = leftKey;
      }

      if((current.keyFlags & 2) != 0) {
         current.rightLabel = Strings.getString(20);
         current.rightKey = rightKey;
      }

      if((current.keyFlags & 4) != 0) {
         current.leftLabel = Strings.getString(145);
         current.leftKey = leftKey;
      }

      if((current.keyFlags & 8) != 0) {
         current.rightLabel = Strings.getString(146);
         current.rightKey = rightKey;
      }

      (new Thread(current)).start();
      return current;
   }

   /**
    * Same start-up as create, but with caller-given labels instead of the flag table.
    */
   static PageLoader createWithActions(Label title, Label body, Label leftLabel, int leftKey, Label rightLabel, int rightKey, int slot) {
      current = new PageLoader(title, body, null);
      current.leftKey = leftKey;
      current.rightKey = rightKey;
      current.leftLabel = leftLabel;
      current.rightLabel = rightLabel;
      current.ownerSlot = slot;
      (new Thread(current)).start();
      return current;
   }

   static PageLoader createAndShow(Label title, Label body, Label leftLabel, Label rightLabel, int rightKey, int slot) {
      current = new PageLoader(title, body, null);
      current.leftKey = 0;
      current.rightKey = rightKey;
      current.leftLabel = leftLabel;
      current.rightLabel = rightLabel;
      // Unlike the other factories, no thread is started: the dialog is laid out and shown at once
      // with no slide, and busy is cleared here.
      current.onShow();
      current.slideOffset = 0;
      current.busy = false;
      current.ownerSlot = slot;
      THJava.repaintCanvas();
      return current;
   }

   final int getPendingKey() {
      return this.result;
   }

   final void setResult(int result) {
      this.result = result;
   }

   private PageLoader(Label title, Label body, Attachment attachment) {
      this.leftActive = true;
      this.rightLabel = THJava.emptyText;
      this.rightActive = true;
      this.keyFlags = 0;
      this.scrollTop = this.slideOffset = 0;
      this.headerLineCount = 0;
      this.titleText = THJava.emptyText;
      this.bodyText = THJava.emptyText;
      this.busy = false;
      this.dirty = false;
      this.result = -1;
      this.forceRedraw = false;

      // wait until the previous dialog has finished sliding in
      while(null != current && true == current.busy) {
         // current still refers to the previous dialog here, because the factory assigns the new
         // one only after this constructor returns; polling is every 200 ms.
         Drawing.sleep(200);
      }

      this.busy = true;
      this.titleText = title;
      this.bodyText = body;
      this.attachment = attachment;
   }

   /**
    * Ignored until onShow has built the line list. Without force it is also ignored while
    * the canvas isLocked is set. The re-wrap itself happens in paint.
    */
   final void update(Label body, boolean force) {
      if(force || !THJava.app.getCanvas().isLocked) {
         if(this.lines == null) {
            return;
         }

         // The line list is rebuilt later in paint, not here, so this call stays cheap on the
         // caller's thread.
         this.dirty = true;
         this.bodyText = body;
         this.forceRedraw = force;
         THJava.app.getCanvas().repaint();
      }

   }

   /**
    * Clears Screen2.overlay while the soft-key items are replaced, then restores it
    * afterwards.
    */
   final void setActions(Label left, Label right) {
      // Left key 0 makes the left soft key only close the dialog; the right key sends command 2.
      this.leftKey = 0;
      this.rightKey = 2;
      this.leftLabel = left;
      this.rightLabel = right;
      Screen previous = Screen2.overlay;
      Screen2.overlay = null;
      SoftKeyBar.instance.setItem(this.leftLabel, 9001, 0);
      SoftKeyBar.instance.setItem(this.rightLabel, 9002, 1);
      this.checkActions();
      Screen2.overlay = previous;
   }

   private void checkActions() {
      // Only these platforms need the canvas soft keys refreshed by hand; elsewhere this does
      // nothing.
      if(THJava.isBlackBerry || THJava.isWindowsCeDevice) {
         if(!this.leftLabel.equalsText(THJava.emptyText)) {
            this.leftLabel.toString();
         }

         if(!this.rightLabel.equalsText(THJava.emptyText)) {
            this.rightLabel.toString();
         }

         THJava.app.getCanvas().updateSoftKeys();
      }

   }

   private void computeLayout() {
      // Height for all lines plus the strip below the soft-key bar plus 10. Example: screen 320,
      // barTopLimit 300, title font 16, body font 14, 2 title lines of 5: 2*16 + (5+1-2)*14 + 20 +
      // 10 = 118, so y = 202 and the visible height is 118. Tall text pins y at
      // ActionBar.rowHeight + 5 and cuts the visible height to what is left.
      int needed = this.headerLineCount * titleFont.getHeight() + (null != this.lines?(this.lines.size() + 1 - this.headerLineCount) * bodyFont.getHeight():0) + (THJava.app.getCanvas().getScreenHeight() - SoftKeyBar.barTopLimit) + 10;
      if(null != this.attachment) {
         needed += titleFont.getHeight();
      }

      int height = Math.max(THJava.app.getCanvas().getScreenHeight() >> 2, needed);
      int y = Math.max(THJava.app.getCanvas().getScreenHeight() - height, ActionBar.rowHeight + 5);
      int visibleHeight = Math.min(height, THJava.app.getCanvas().getScreenHeight() - y);
      this.setBounds(0, y, THJava.app.getCanvas().getScreenWidth(), visibleHeight);
   }

   final void onShow() {
      this.lines = null;
      // Wrapping the title first and the body into the same vector makes the title's line count
      // the header boundary.
      this.lines = Drawing.wrapText(this.titleText, THJava.app.getCanvas().contentWidth - 10, titleFont, this.lines);
      this.headerLineCount = this.lines.size();
      this.lines = Drawing.wrapText(this.bodyText, THJava.app.getCanvas().contentWidth - 10, bodyFont, this.lines);
      this.computeLayout();
      THJava.repaintCanvas();
      this.pushScreen();
      SoftKeyBar.instance.setItem(this.leftLabel, 9001, 0);
      SoftKeyBar.instance.setItem(this.rightLabel, 9002, 1);
      THJava.setMenuOffset(true);
      this.checkActions();
      current = this;
      Screen2.overlay = this;
      // The dialog starts pushed down by its height less the strip under the bar; with height 118,
      // screen 320 and barTopLimit 300 that is 98, which run halves to 49, 24, 12, 6, 3, 1, 0,
      // taking seven steps.
      this.slideOffset = this.getHeight() - (THJava.app.getCanvas().getScreenHeight() - SoftKeyBar.barTopLimit);
      THJava.app.getCanvas().repaint();
   }

   final void paint(Graphics g) {
      short left = this.left;
      // Drawing starts at the slid position, so during the slide the lower part falls below the
      // screen.
      int y = top + this.slideOffset;
      int width = this.getWidth();
      int height = this.getHeight() - this.slideOffset;
      // A 4-pixel gradient above the top edge, then the dialog background.
      Drawing.drawGradient(g, left, y - 4, width, 4, 14737632, 5263440, 0, 0, 0);
      Drawing.drawGradient(g, left, y, width, height, 15775275, 16777215, 0, 0, 0);
      g.setColor(0);

      try {
         if(this.lines != null) {
            // re-wrap the text after the body was replaced
            if(this.dirty || this.forceRedraw) {
               // Re-wraps to screen width minus 10, with the title lines again counted as the
               // header.
               this.lines.removeAllElements();
               this.lines = Drawing.wrapText(this.titleText, THJava.app.getCanvas().getScreenWidth() - 10, titleFont, this.lines);
               this.headerLineCount = this.lines.size();
               this.lines = Drawing.wrapText(this.bodyText, THJava.app.getCanvas().getScreenWidth() - 10, bodyFont, this.lines);
               this.dirty = false;
            }

            Font font = titleFont;

            // The font switches to bodyFont at the first line index at or past headerLineCount, so
            // scrolling past the title draws body lines only.
            for(int line = this.scrollTop; line < this.lines.size(); ++line) {
               if(line >= this.headerLineCount) {
                  font = bodyFont;
               }

               // y moves down before drawing because strings are anchored at their baseline.
               y += font.getHeight();
               g.setFont(font);
               g.drawString((String)this.lines.elementAt(line), 5, y, Graphics.BASELINE | Graphics.LEFT);
            }
         }

         if(this.attachment != null) {
            // The attachment row sits one font height below the last line, with its title
            // shortened to the width left beside the icon.
            int iconY = y + PageDecoder.activeFont.getHeight();
            g.drawImage(this.attachment.icon, 5, iconY, Graphics.TOP | Graphics.LEFT);
            Drawing.ellipsizeCopy(new Label(this.attachment.title), this.getWidth() - 8 - this.attachment.icon.getWidth(), PageDecoder.activeFont, -1).draw(g, 5 + this.attachment.icon.getWidth() + 3, iconY, PageDecoder.activeFont, Graphics.TOP | Graphics.LEFT);
         }
      } catch (Exception e) {
         // Any failure while drawing leaves the dialog partly drawn rather than stopping the
         // paint.
         ;
      }
   }

   final void onKeyReleased(int command) {
      switch(command) {
      case 9001:
         // An empty label turns the key off; leftActive and rightActive are set true in the
         // constructor, so the dialog is popped before the command is sent.
         if(!THJava.emptyText.equalsText(this.leftLabel)) {
            if(this.leftActive) {
               this.popScreen();
            }

            if(0 != this.leftKey) {
               THJava.app.handleCommand(this.ownerSlot, this.leftKey);
            }
         }
         break;
      case 9002:
         if(!THJava.emptyText.equalsText(this.rightLabel)) {
            if(this.rightActive) {
               this.popScreen();
            }

            if(0 != this.rightKey) {
               THJava.app.handleCommand(this.ownerSlot, this.rightKey);
            }
         }
      }

   }

   final boolean handleKey(int keyCode, boolean repeated) {
      boolean scrolled = false;
      // Every key is consumed, since the method always returns true; FIRE acts like the left soft
      // key.
      switch(this.translateKey(keyCode)) {
      case Canvas.UP:
         if(this.scrollTop > 0) {
            --this.scrollTop;
            THJava.app.getCanvas().repaint();
         }

         scrolled = true;
         break;
      case Canvas.DOWN:
         // Rows are counted in title-font height. Example: height 118, bar 20, font 16 gives 6
         // rows; with 10 lines scrolling stops at scrollTop 5, since 5 + 6 > 10.
         int visibleRows = (this.getHeight() - SoftKeyBar.barHeight) / titleFont.getHeight();
         if(this.scrollTop + visibleRows <= this.lines.size()) {
            ++this.scrollTop;
            THJava.app.getCanvas().repaint();
         }

         scrolled = true;
         break;
      case Canvas.FIRE:
         this.onKeyReleased(9001);
      }

      // The repeat timer is started only on the first press, not on repeats.
      if(scrolled && !repeated) {
         THJava.app.getCanvas().scheduleTimer(keyCode);
      }

      return true;
   }

   /**
    * The first touch only records the anchor point in dragAnchorY. Later moves scroll by whole
    * title-font rows, and the anchor moves by the rows consumed so any remainder carries over.
    */
   final boolean handlePointer(int x, int y) {
      if(super.contains(x, y)) {
         if(0 == this.dragAnchorY) {
            this.dragAnchorY = y;
         } else {
            int distance;
            // dragging scrolls by whole rows of the title font
            if((distance = Math.abs(y - this.dragAnchorY)) > titleFont.getHeight()) {
               // Example: title font 16, a 40-pixel drag up gives 2 rows, scrollTop grows by 2 and
               // the anchor moves 32 pixels, so 8 pixels carry into the next move.
               int rows = distance / titleFont.getHeight();
               if(y < this.dragAnchorY) {
                  int pageRows = this.getHeight() / titleFont.getHeight();
                  int totalRows = this.lines.size() + 1;
                  this.scrollTop += rows;
                  // Upward drags stop once the last rows fit the page; downward drags stop at
                  // zero.
                  this.scrollTop = Math.min(this.scrollTop, totalRows - pageRows + 1);
                  this.scrollTop = Math.max(this.scrollTop, 0);
                  this.dragAnchorY -= rows * titleFont.getHeight();
               } else {
                  this.scrollTop -= rows;
                  this.scrollTop = Math.max(this.scrollTop, 0);
                  this.dragAnchorY += rows * titleFont.getHeight();
               }

               THJava.app.getCanvas().repaint();
            }
         }

         return true;
      } else {
         return false;
      }
   }

   static void restorePrevious() {
      PageLoader shown;
      if(null != (shown = current)) {
         PageLoader previous = null;
         // Only a dialog behind this one is kept; when backScreen is another kind of screen,
         // current becomes null.
         if(PageLoader.current.backScreen instanceof PageLoader) {
            previous = (PageLoader)shown.backScreen;
         }

         shown.popScreen();
         current = previous;
      }
   }

   static void closeAll() {
      // Each pass pops one dialog, and the loop ends once restorePrevious finds no PageLoader
      // behind the last one.
      while(current != null) {
         restorePrevious();
      }
   }

   /**
    * Waits on Screen2.lock while flag bit 2 or 4 is set. It relies on another thread calling notify,
    * and an interrupt simply ends the wait.
    */
   private static void awaitIdle() {
      try {
         synchronized(Screen2.lock) {
            // The flags are checked again under the lock; there is only one wait, so a single
            // notify ends it.
            if(4 == (Screen2.flags & 4) || 2 == (Screen2.flags & 2)) {
               Screen2.lock.wait();
            }

         }
      } catch (Exception e) {
         ;
      }
   }

   public final void run() {
      try {
         boolean waited = false;
         // Bit 8 marks a dialog slide in progress and is cleared in finally.
         Screen2.flags |= 8;
         Drawing.sleep(100);
         // A short pause, then the dialog yields to other canvas work flagged in bits 2 or 4.
         if(4 == (Screen2.flags & 4) || 2 == (Screen2.flags & 2)) {
            awaitIdle();
            waited = true;
         }

         this.onShow();

         // slide the dialog in, halving the remaining offset each step
         while(this.slideOffset > 0) {
            if(4 == (Screen2.flags & 4) || 2 == (Screen2.flags & 2)) {
               awaitIdle();
               waited = true;
            }

            THJava.repaintCanvas();
            // Halving gives a slide that starts fast and slows down; an offset of 1 becomes 0 and
            // ends the loop.
            this.slideOffset >>= 1;
            Drawing.sleep(100);
         }

         // After a wait the screen may have changed, so the bounds are worked out again.
         if(waited) {
            this.computeLayout();
         }

         this.slideOffset = 0;
         THJava.repaintCanvas();
      } catch (Exception e) {
         ;
      } catch (OutOfMemoryError e) {
         // On low memory the reserve is released; finally still clears busy and the flag.
         THJava.reclaimMemory(THJava.memoryReserve, null);
      } finally {
         // busy is cleared on every exit too, so a later constructor does not wait for ever.
         this.busy = false;
         Screen2.flags &= -9;
      }

   }
}
