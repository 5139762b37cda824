/*
 * Screen is a full-canvas base widget whose input and paint hooks do nothing unless a subclass
 * overrides them. translateKey turns raw key codes into game actions, with per-device cases, and
 * falls back to the raw code. pushScreen saves the current overlay screen and both soft keys, and
 * popScreen restores them later. pushScreen must run first, because popScreen only restores what
 * was saved; with nothing saved, popScreen starts the idle timer instead.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class Screen extends Widget
{

  Screen()
  {
    // The bounds start at the origin and cover the whole canvas, so a screen always fills the
    // display.
    setBounds(0, 0, THJava.app.getCanvas().getScreenWidth(),THJava.app.getCanvas().getScreenHeight());
  }

  void paint(Graphics graphics)
  {
  }

   /**
    * Digit, star and pound keys on non-BlackBerry devices keep their raw code, because action
    * stays 0 and the fallback below returns keyCode. getGameAction throws IllegalArgumentException
    * for invalid codes, and that case also falls back to the raw code.
    */
   static int translateKey(int keyCode)
  {
    int action=0;
    try{
      if(THJava.isBlackBerry){
        if(keyCode == -8){
          action = Canvas.FIRE;
        }else{
          action = Screen2.mapQwertyKey(THJava.app.getCanvas().mapAlphaKey(keyCode));
        }
      }else if(keyCode<Canvas.KEY_NUM0 || keyCode>Canvas.KEY_NUM9) {
        if(keyCode!=Canvas.KEY_STAR && keyCode!=Canvas.KEY_POUND){
          action = THJava.app.getCanvas().getGameAction(keyCode);
        }
      }
    }catch(IllegalArgumentException e) {
    }
    // Zero means no mapping was found, so callers get either a game action or the raw key code in
    // the same int.
    if(action==0){
      action = keyCode;
    }
    // Codes 10 and 13 are line feed and carriage return, so Enter on a QWERTY keyboard acts as
    // FIRE.
    if(THJava.hasQwertyKeyboard && !THJava.isBlackBerry && (keyCode==10||keyCode==13)){
      action=Canvas.FIRE;
    }
    if(THJava.isWindowsCeDevice && keyCode==-5){
      action=Canvas.FIRE;
    }
    return action;
  }

  boolean handleKey(int keyCode, boolean flag){
	return false;
  }
  void onKeyReleased(int i){
  }
  boolean handlePointer(int x, int y)
  {
	return false;
  }
  void onPointerReleased(int x, int y)
  {
    // A pointer release clears the drag anchor so the next drag starts fresh.
    dragAnchorY = 0;
  }

  /**
   * Restores the soft keys and screen that pushScreen saved. With no back screen the idle timer
   * starts instead. Exceptions are swallowed, so a failed pop leaves Screen2.overlay as whatever was
   * set before the failure.
   */
  void popScreen(){
    try{
      Screen2.overlay=null;
      if(this instanceof PageLoader){
        if((PageLoader.current.backScreen instanceof PageLoader)){
          PageLoader.current=(PageLoader)PageLoader.current.backScreen;
        }else{
          PageLoader.current=null;
        }
      }
      if(backLeftLabel!=null){
        SoftKeyBar.instance.setItem(backLeftLabel, backLeftKey,0);
      }
      if(backRightLabel!=null){
        SoftKeyBar.instance.setItem(backRightLabel, backRightKey,1);
      }
      if(backScreen==null){
        THJava.startIdleTimer();
      }else{
        Screen2.overlay = backScreen;
      }
      if(THJava.isBlackBerry || THJava.isWindowsCeDevice){
        THJava.app.getCanvas().updateSoftKeys();
      }
      THJava.app.getCanvas().repaint();
    }catch(Exception e){
    }
  }

  int getPendingKey(){
	  return -1;
  }

  void onShow(){/*empty*/}
  void reposition(){/*empty*/}


   /**
    * These back fields are filled by pushScreen and read by popScreen; slot 0 is the left soft key
    * and slot 1 the right.
    */
   int backLeftKey = 0;
   int backRightKey = 0;
   Label backLeftLabel = null;
   Label backRightLabel = null;
   int ownerSlot = 0;
   Screen backScreen = null;
   public int dragAnchorY = 0;
   public int dragFraction = 0;
   public boolean dragInBody = false;

   /**
    * Moves the current overlay into backScreen and clears the overlay, then records both soft-key
    * labels and commands. Calling it twice before popScreen overwrites the first saved state.
    */
   final void pushScreen(){
    THJava.app.getCanvas().updateSoftKeys();
    backScreen = Screen2.overlay;
    Screen2.overlay = null;
    backLeftLabel = SoftKeyBar.instance.leftItem;
    backRightLabel = SoftKeyBar.instance.rightItem;
    backLeftKey=SoftKeyBar.instance.getCommand(0);
    backRightKey=SoftKeyBar.instance.getCommand(1);
  }
}
