/**
 * The kind of item THJava.slotPages holds per slot: a widget with encoded text that commands may
 * replace. InputItem is the one such item the decoder makes.
 */
class SlotView extends Widget {
  /**
   * Encoded text; findInPage reads an item's text through BitmapFont.decode.
   */
  byte[] text;
}
