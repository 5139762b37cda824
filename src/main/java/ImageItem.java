/*
 * Shows an image from the current page inside a parent Box and sends a command when it is tapped.
 * The image comes either from a PageImage handed to the constructor or from a later lookup by
 * cacheKey. The first draw or focus gain does that lookup, copies the image size unless the item
 * is pinned, and draws nothing if the item lies outside the parent's visible rectangle. loadImage
 * decodes the page bytes and stores the Image on the page for reuse. draw places the image at the
 * item's screen position, crops it to the visible part when its size differs under text size 6, or
 * tiles it when pinned.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageItem extends Widget {
    /**
     * Key passed to currentPage.findImage when the item was built without a PageImage.
     */
    private long cacheKey;

    private PageImage cachedPage;

    /**
     * Passed to resolveItemText on a tap to get the command to send.
     */
    int hintId;

    /**
     * Set after a successful lookup; until then each draw or focus gain calls findImage again, and
     * a failed lookup draws nothing.
     */
    private boolean resolved = false;
    /**
     * A pinned item keeps its own size, and the image is tiled across it rather than resizing the
     * item.
     */
    boolean pinned = false;
    boolean dirty = false;
    boolean flipped = false;

    /**
     * The size stays as reset leaves it until the first successful lookup copies the page image
     * size.
     */
    ImageItem(int left, int top, long cacheKey, Box parent, int hintId) {
        reset();
        this.cacheKey = cacheKey;
        this.left = (short) left;
        this.top = top;
        this.hintId = hintId;
        this.parent = parent;
    }

    /**
     * A non-null page is resolved and sized here; a null page leaves the item unresolved.
     */
    ImageItem(int left, int top, PageImage cachedPage, Box parent) {
        reset();
        this.left = (short) left;
        this.top = top;
        this.cachedPage = cachedPage;
        if (cachedPage != null) {
            this.resolved = true;
            this.flipped = this.cachedPage.flipped;
            setWidth(cachedPage.width);
            setHeight(cachedPage.height);
        }

        this.parent = parent;
    }

    /**
     * Gaining focus draws the image onto canvas layer 3; losing focus repaints it through draw.
     */
    final void onFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (!this.resolved) {
                this.cachedPage = PageDecoder.currentPage.findImage(this.cacheKey);
                if (this.cachedPage == null) {
                    return;
                }
                this.flipped = this.cachedPage.flipped;
                if (!this.pinned) {
                    setWidth(cachedPage.width);
                    setHeight(cachedPage.height);
                }
                this.resolved = true;
                // The lookup already counts as done here, so an item found off-screen skips the
                // lookup and draws normally on later calls.
                if (this.top > this.parent.visibleRect.bottom || this.bottom < this.parent.visibleRect.top || this.left > this.parent.visibleRect.right
                    || this.right < this.parent.visibleRect.left) {
                    return;
                }
            } else {
                if (this.cachedPage == null) {
                    return;
                }
            }

            try {
                Image img;
                if ((img = loadImage(this.cachedPage)) != null) {
                    // The whole decoded image is drawn on layer 3; running out of memory reclaims
                    // memory and skips this draw.
                    THJava.app.getCanvas().drawLayer(this, 3, img);
                }
            } catch (OutOfMemoryError e) {
                THJava.reclaimMemory(THJava.memoryReserve, null);
            }

        } else {
            draw();
        }
    }

    final void draw() {
        Graphics g = PageDecoder.graphics;

        // Same lazy lookup as onFocusChanged; the visibility test runs only on the call that does
        // the lookup.
        if (!this.resolved) {
            this.cachedPage = PageDecoder.currentPage.findImage(this.cacheKey);
            if (this.cachedPage == null) {
                return;
            }

            this.flipped = this.cachedPage.flipped;
            if (!this.pinned) {
                setWidth(cachedPage.width);
                setHeight(cachedPage.height);
            }
            this.resolved = true;
            if (this.top > this.parent.visibleRect.bottom || this.bottom < this.parent.visibleRect.top || this.left > this.parent.visibleRect.right
                || this.right < this.parent.visibleRect.left) {
                return;
            }
        } else {
            if (this.cachedPage == null) {
                return;
            }
        }

        Image img = loadImage(this.cachedPage);
        boolean needsScale = false;
        final int offsetX = this.parent.getScreenX();
        final int offsetY = this.parent.getScreenY();
        int decodeOffsetX = 0;
        int decodeOffsetY = 0;

        if (THJava.singleColumn) {
            Rect decodeRegion = null;

            // Scaling is needed when either side differs by more than 1 px, the keypad is unlocked
            // and text size is 6; a 100x50 image in a 100x52 item qualifies, in a 100x51 item it
            // does not.
            if (img != null
                && ((Math.abs(img.getWidth() - this.getWidth()) > 1) || (Math.abs(img.getHeight() - this.getHeight()) > 1))
                && !THJava.app.getCanvas().keyLocked && (SettingsStore.textSize == 6)) {
                needsScale = true;
            }

            if (!this.pinned && needsScale) {
                PageDecoder.saveClip();
                try {
                    // The visible part is the parent's visibleRect cut to the item, moved by the
                    // parent's screen offsets, then intersected with the graphics clip narrowed to
                    // the item.
                    Rect imgClip = new Rect(this.parent.visibleRect);
                    imgClip.top = Math.max(imgClip.top, this.top);
                    imgClip.bottom = Math.min(imgClip.bottom, this.bottom);
                    imgClip.left = (short) Math.max(imgClip.left, this.left);
                    imgClip.right = (short) Math.min(imgClip.right, this.right);
                    imgClip.shiftX(offsetX);
                    imgClip.shiftY(offsetY);

                    PageDecoder.graphics.clipRect(this.left - offsetX, this.top - offsetY, getWidth(), getHeight());

                    decodeRegion =
                        Box.intersect(new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()), imgClip);
                    if (decodeRegion != null) {
                        // The decode offsets give the region's start measured from the item's
                        // top-left corner.
                        decodeOffsetX = decodeRegion.left + offsetX - this.left;
                        decodeOffsetY = decodeRegion.top + offsetY - this.top;
                        int rem;
                        // Offsets round down to a multiple of 4, and the grown size goes to
                        // setBottom or setRight: an offset of 10 has remainder 2, becomes 8, and
                        // the size grows by 2.
                        if ((rem = decodeOffsetY & 3) > 0) {
                            decodeOffsetY -= rem;
                            decodeRegion.setBottom(decodeRegion.height() + rem);
                        }
                        if ((rem = decodeOffsetX & 3) > 0) {
                            decodeOffsetX -= rem;
                            decodeRegion.setRight(decodeRegion.width() + rem);
                        }
                    }

                } finally {
                    PageDecoder.restoreClip();
                    if (decodeRegion == null) {
                        // With no overlap, the whole item rectangle is used and the decode offsets
                        // stay 0.
                        decodeRegion = new Rect(this.left, this.top, getWidth(), getHeight());
                    }
                }
                if ((decodeRegion.width() <= 0) || (decodeRegion.height() <= 0)) {
                    return;
                }

                try {
                    // If cropping fails, img stays the uncropped decoded image and is still drawn
                    // at the decode offsets.
                    img = THJava.cropImage(img, decodeOffsetX, decodeOffsetY, decodeRegion.width(), decodeRegion.height());
                } catch (OutOfMemoryError e) {
                    THJava.reclaimMemory(THJava.memoryReserve, null);
                } catch (Exception e) {
                }
            }
        }

        if (img != null) {
            if (!this.pinned) {
                if (THJava.singleColumn) {
                    if (!needsScale) {
                        // When the keypad is locked with text size 6, a white fill goes under the
                        // image first, and the caller's colour is put back afterwards.
                        if ((!THJava.app.getCanvas().keyLocked) || (SettingsStore.textSize != 6)) {
                            g.drawImage(img, this.left - offsetX, this.top - offsetY, 0);
                        } else {
                            int savedColor = g.getColor();
                            g.setColor(0xFFFFFF);
                            g.fillRect(this.left - offsetX, this.top - offsetY, getWidth(), getHeight());
                            g.drawImage(img, this.left - offsetX, this.top - offsetY, 0);
                            g.setColor(savedColor);
                        }
                    } else {
                        // The crop is drawn at the item's screen position plus the decode offsets,
                        // so it lands over the part it was cut from.
                        g.drawImage(img, this.left - offsetX + decodeOffsetX, this.top - offsetY + decodeOffsetY, 0);
                    }
                } else {
                    g.drawImage(img, this.left - offsetX, this.top - offsetY, 0);
                }
            } else {
                int width = img.getWidth();
                int height = img.getHeight();
                // A zero size would make the tiling modulo below divide by zero.
                if ((width == 0) || (height == 0)) {
                    return;
                }

                Rect imgClip = new Rect(this.parent.visibleRect);
                imgClip.top = Math.max(imgClip.top, this.top);
                imgClip.bottom = Math.min(imgClip.bottom, this.bottom);
                imgClip.left = (short) Math.max(imgClip.left, this.left);
                imgClip.right = (short) Math.min(imgClip.right, this.right);
                PageDecoder.saveClip();
                g.clipRect(this.left - offsetX, this.top - offsetY, getWidth(), getHeight());

                imgClip.shiftX(offsetX);
                imgClip.shiftY(offsetY);

                Rect decodeRegion = Box.intersect(new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()), imgClip);
                if (decodeRegion != null) {
                    // tile the image over the visible part of the item
                    int horizontalMod = (decodeRegion.left + offsetX - this.left) % width;
                    int verticalMod = (decodeRegion.top + offsetY - this.top) % height;
                    // The span grows by one tile when tiles are misaligned, and the loops use <=:
                    // a region 50 wide with remainder 5 gives a span of 70, so columns 0, 20, 40
                    // and 60 cover -5 to 75.
                    int tilesHorizontal = decodeRegion.width();
                    int tilesVertical = decodeRegion.height();

                    if (horizontalMod != 0) {
                        tilesHorizontal += width;
                    }

                    if (verticalMod != 0) {
                        tilesVertical += height;
                    }
                    int y = decodeRegion.top - verticalMod;
                    for (int row = 0; row <= tilesVertical; row += height, y += height) {
                        int x = decodeRegion.left - horizontalMod;
                        for (int col = 0; col <= tilesHorizontal; col += width, x += width) {
                            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                PageDecoder.restoreClip();
            }
        }
    }

    final boolean containsPoint(int x, int y) {
        // An item with no page image never accepts a tap.
        if (this.cachedPage == null) {
            return false;
        }
        if (contains(x, y)) {
            int busySlot;
            if (((busySlot = TabSlots.findBusySlot()) >= 0) && (busySlot != THJava.activeSlot)) {
                return true;
            }
            // Bit 1 is a one-shot request that is cleared here; if the loader is idle it opens a
            // menu of strings 81 to 84 titled by string 42, with this item as callback, and the
            // tap is consumed either way.
            if ((Screen2.connectionType & 1) == 1) {
                Screen2.connectionType &= ~1;
                if ((this.cachedPage != null) && (!Loader2.busy)) {

                    Label[] opts =
                        new Label[] { Strings.getString(81), Strings.getString(82),
                            Strings.getString(83), Strings.getString(84) };
                    ListMenu menu =
                        new ListMenu(opts, Strings.getString(42), 0, opts.length,
                            THJava.activeSlot);
                    menu.callback = this;
                    menu.onShow();
                }
                return true;
            } else if (Loader2.busy) {
                return true;
            }

            int offsetX = this.left - this.parent.getScreenX();
            int offsetY = this.top - this.parent.getScreenY();

            // The highlight frame is drawn straight onto the shared graphics at the item's screen
            // position.
            drawHighlight(PageDecoder.graphics, offsetX, offsetY, getWidth(), getHeight());

            short savedLeft = this.left;
            short savedRight = this.right;
            int savedTop = this.top;
            int savedBottom = this.bottom;
            // While resolveItemText runs, the bounds shrink to the tap point, so the item seen
            // during that call is the point; a non-empty result goes to the active slot, then the
            // bounds are restored.
            this.left = (short) x;
            this.top = y;
            this.right = (short) x;
            this.bottom = y;
            String action;
            if (!((action = resolveItemText(this.hintId, this)).equals(""))) {
                THJava.sendCommand(THJava.activeSlot, action);
            }

            this.left = savedLeft;
            this.top = savedTop;
            this.right = savedRight;
            this.bottom = savedBottom;

            return true;
        }
        return false;
    }

    /**
     * A solid yellow frame under a dotted black one gives a yellow and black dashed outline; the
     * stroke returns to solid but the colour is left black.
     */
    static void drawHighlight(Graphics g, int offsetX, int offsetY, int width, int height) {
        g.setColor(0xFFFF00);
        g.drawRect(offsetX, offsetY, width - 1, height - 1);
        g.setColor(0);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawRect(offsetX, offsetY, width - 1, height - 1);
        g.setStrokeStyle(Graphics.SOLID);
    }

    private static Image loadImage(PageImage cachedPage) {
        Image img = null;
        // The first call decodes the data, retrying through decodeImage after reclaiming memory if
        // it runs out. The result is stored even when null, so a failed decode is tried again
        // later. Null data returns null and leaves the page unchanged.
        if (cachedPage.image == null) {
            if (cachedPage.data != null) {
                try {
                    try {
                        img = Image.createImage(cachedPage.data, 0, cachedPage.data.length);
                    } catch (OutOfMemoryError e) {
                        THJava.reclaimMemory(THJava.memoryReserve, null);
                        img = decodeImage(cachedPage.data);
                    }
                } catch (Exception e) {
                }
                cachedPage.image = img;
            }
        } else {
            img = cachedPage.image;
        }
        return img;
    }

    public final void appendPosition(int mode) {
        int viewWidth = 0;
        int viewHeight = 0;

        // Mode 1 reports canvas width and height, mode 2 width only, mode 3 height only; any other
        // mode sends zeros.
        if (1 == mode) {
            viewWidth = THJava.app.getCanvas().getWidth();
            viewHeight = THJava.app.getCanvas().getHeight();
        } else if (2 == mode) {
            viewWidth = THJava.app.getCanvas().getWidth();
        } else if (3 == mode) {
            viewHeight = THJava.app.getCanvas().getHeight();
        }

        String s = getMarkupCode();
        int j = s.indexOf("<mc,");

        // The string from the comma after "<mc" onward, without its last three characters, is
        // reused; markup "<mc,5,7>\r\n" with mode 2 on a 240 px canvas sends "<mp,5,7,240,0>\r\n".
        s = s.substring(j + 3);

        THJava.sendCommand(THJava.activeSlot, "<mp" + s.substring(0, s.length() - 3) + "," + viewWidth
            + ","
            + viewHeight + ">\r\n");
    }

    /**
     * Reads the image in the specified path
     * and returns the newly created image.
     * @param path Path to the image
     * @return Returns a javax.microedition.lcdui.Image consisting
                either of image data or null if
     	        an Exception occurs.
     */
    public static Image readImage(String path) {
        Image i = null;
        try {
            i = Image.createImage(path);
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Reads an array of bytes and creates
     * a new image using that array of bytes.
     * @param buf Array of bytes
     * @return Returns a javax.microedition.lcdui.Image consisting
     	        image data or null.
     */
    public static Image decodeImage(byte buf[]) {
        Image i = null;
        try {
            i = Image.createImage(buf, 0, buf.length);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            // On running out of memory, memory is reclaimed before null is returned.
            THJava.reclaimMemory(THJava.memoryReserve, null);
        }
        return i;
    }
}
