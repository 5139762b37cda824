import javax.microedition.lcdui.Image;

/**
 * An image of a page: the encoded bytes a page reply carries (kept by id in the Page, decoded into
 * image on first use by ImageItem) or an image already decoded.
 */
final class PageImage {
  byte[] data;
  Image image;
  long id;
  short width;
  short height;
  boolean flipped;
  boolean isPng;

  /**
   * Width and height are narrowed to short; a side above 32767 pixels would wrap.
   */
  PageImage(Image image) {
    this.image = image;
    this.width = (short) image.getWidth();
    this.height = (short) image.getHeight();
  }

  PageImage(byte[] data, long id, short width, short height) {
    // image stays null until the bytes are decoded.
    this.data = data;
    this.id = id;
    this.width = width;
    this.height = height;
  }
}
