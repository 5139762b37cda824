import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling view over Renderer.content drawn through a back buffer. A nonzero zoomMode adds a
 * scaled overview. Most state is static and shared by every instance.
 */
public final class MainCanvas extends Canvas implements CommandListener
{
    // Fractional row carry (in 1/64 units) for edge redraws in the overview.
    private static int dragMode = 0;

    public static boolean paused = false;

    public static boolean dragging = false;

    public static boolean busy = false;

    private Dialog dialog = null;

    public static boolean busy2 = false;

    static boolean ready = false;

    private int viewState = 0;

    public boolean needsFullRedraw = false;

    public int zoomMode;

    public Image backBuffer;

    private static int scaleDenominator;

    private static int scaleNumerator;

    public int viewWidth;

    public int viewHeight;

    public int visibleHeight;

    public int bufferWidth;

    public int bufferHeight;

    private int overviewWidth;

    private int overviewHeight;

    private static int scaledContentWidth;

    public int overviewContentWidth;

    public int overviewContentHeight;

    public int scrollAreaHeight;

    public int zoomViewHeight;

    public int scrollX;

    public int scrollY;

    private int maxScrollX;

    private int maxScrollY;

    private int scaledViewWidth;

    private int scaledViewHeight;

    private int dirtyX;

    private int dirtyY;

    private int dirtyWidth;

    private int dirtyHeight;

    private int overviewOffsetX;

    private int overviewOffsetY;

    private int savedOverviewOffsetX;

    private int savedOverviewOffsetY;

    int cursorX = 0;

    int cursorY = 0;

    private int stepSize = 8;

    private int marginX = 0;

    private int marginY = 0;

    public int contentOffsetX = 0;

    public int contentOffsetY = 0;

    public static int focusPending;

    public static Element focusedElement;

    boolean inUpdate = false;

    public static boolean redrawPending;

    public static boolean fastScaling;

    static int topInset;

    public static Scrollbar verticalScrollbar;

    public static Scrollbar horizontalScrollbar;

    private static int animationStep;

    private static int[] rowBuffer;

    private static int rowBufferSize;

    private static int[] lineBuffer;

    private static int lineBufferSize;

    private static int firstWeight;

    private static int lastWeight;

    static byte updateFlags;

    /**
     * The buffer holds a bufferWidth by bufferHeight window of content starting at -contentOffset.
     * scrollX and scrollY place the view inside that window. An axis whose content fits the view
     * is left unchanged.
     */
    public final void scrollTo(int x, int y) {
        if (Renderer.content.height - viewHeight > 0) {
            // Past the last full window, the window is pinned to the content end (offset at most
            // 0) and the rest goes into scrollY. scrollY is then kept so the view bottom stays
            // within the window. With content 1000, buffer 400 and view 300, y = 700 gives offset
            // -600 and scrollY 100. y = 900 gives scrollY 300, pulled back by 200 to 100.
            if (y > Renderer.content.height - bufferHeight) {
                contentOffsetY = -(Renderer.content.height - bufferHeight);
                contentOffsetY = Math.min(0, contentOffsetY);
                scrollY = y + contentOffsetY;
                scrollY -= Math.max(0, scrollY + viewHeight - Math.min(bufferHeight, Renderer.content.height));
                if (zoomMode != 0) {
                    scrollY = Math.min(Renderer.content.height, y) - contentOffsetY;
                }
            } else {
                contentOffsetY = -y;
                scrollY = 0;
            }
        }
        if (Renderer.content.width - viewWidth > 0) {
            if (x > Renderer.content.width - bufferWidth) {
                contentOffsetX = -(Renderer.content.width - bufferWidth);
                // Horizontally scrollX is always 0; only the window moves.
                scrollX = 0;
            } else {
                contentOffsetX = -x;
                scrollX = 0;
            }
        }
        Renderer.content.setViewport(-contentOffsetX, -contentOffsetY, bufferWidth, bufferHeight);
        Renderer.content.setClip(0, 0, bufferWidth, bufferHeight);
        // Slot flag 0x10 skips painting, but viewport and clip are still set.
        if ((Slots.flags[THJava.currentSlot] & 0x10) == 0) {
            Renderer.content.paint();
        }
        // Zoom mode is entered again as mode 2 to place the overview around the new position.
        if (zoomMode != 0) {
            setZoomMode(2);
        }
    }

    // Nearest-neighbour scaling; draws row by row into graphics, or builds an image when graphics is null.
    private static Image scaleImage(Graphics graphics, int x, int y, int width, int height, Image image, int srcX,
            int srcY, int destUnits, int srcUnits, boolean processAlpha) {
        int imageWidth = image.getWidth();
        // With a null graphics the whole result is built in one width*height array. Otherwise one
        // output row is reused for every line.
        int toImage = graphics == null ? 1 : 0;
        int rowStart = 0;
        int[] pixels;
        int[] sourceRow;
        try {
            if (toImage != 0) {
                pixels = new int[width * height];
            } else {
                pixels = new int[width];
            }
            sourceRow = new int[imageWidth];
        } catch (OutOfMemoryError e1) {
            THJava.showError(THJava.lowMemoryMessage, (ErrorListener) null);
            return null;
        }
        if (width > 0 && height > 0) {
            int lastRow = image.getHeight() - 1;
            int rowEnd;
            // rowEnd counts destination columns whose source column still lies inside the image;
            // later columns repeat the image's last column. With srcX 10, a 100 pixel wide image
            // and 2 destination units per source unit, rowEnd = 89*2/1 + 1 = 179 before capping at
            // width.
            if ((rowEnd = (imageWidth - 1 - srcX) * destUnits / srcUnits + 1) > width) {
                rowEnd = width;
            }
            int srcYAcc = 0;
            if (rowEnd > width) {
                rowEnd = width;
            }
            try {
                for (int row = 0; row < height; row++) {
                    int sourceY;
                    // The source row is srcY plus row times srcUnits/destUnits, clamped to the
                    // last image row.
                    if ((sourceY = srcY + srcYAcc / destUnits) > lastRow) {
                        sourceY = lastRow;
                    }
                    image.getRGB(sourceRow, 0, imageWidth, 0, sourceY, imageWidth, 1);
                    int srcXAcc = 0;
                    for (int k = rowStart; k < rowEnd; k++) {
                        pixels[k] = sourceRow[srcXAcc / destUnits + srcX];
                        srcXAcc += srcUnits;
                    }
                    for (int k = rowEnd; k < width + rowStart; k++) {
                        pixels[k] = sourceRow[srcX + imageWidth - 1];
                    }
                    // When building an image, rowStart and rowEnd move one row further into
                    // pixels. The column accumulator restarts at 0 each row.
                    if (toImage != 0) {
                        rowStart += width;
                        rowEnd += width;
                    } else {
                        graphics.drawRGB(pixels, 0, width, x, y + row, width, 1, processAlpha);
                    }
                    srcYAcc += srcUnits;
                }
                // Drawing mode, an empty size and exceptions all return null; only image-building
                // mode returns an image.
                if (toImage == 0) {
                    return null;
                }
                return Image.createRGBImage(pixels, width, height, true);
            } catch (Exception e1) {
                return null;
            }
        }
        return null;
    }

    // Draws a region of image scaled by scaleNum/scaleDen; the slow path averages source pixels.
    private static void drawScaled(Image image, Graphics graphics, int srcX, int srcY, int srcWidth, int srcHeight,
            int destX, int destY, int destWidth, int destHeight, int scaleNum, int scaleDen) {
        if (destWidth != 0 && destHeight != 0) {
            if (fastScaling) {
                int destRow = destY;
                int destColumn = destX;
                int offset = 0;
                // Fast path: nearest neighbour, one line at a time. scaledLength is the longer
                // side times scaleNum/scaleDen, so rowBuffer must hold at least scaledLength
                // entries.
                int scaledLength = Math.max(srcWidth, srcHeight) * scaleNum / scaleDen;
                int shift = 0;
                // When enlarging, the source line is moved right by shift so the in-place
                // expansion below reads each pixel before overwriting it. Shrinking needs no shift
                // because reads are always at or ahead of writes.
                if (scaleNum > scaleDen) {
                    shift = scaledLength - Math.max(srcWidth, srcHeight);
                }
                try {
                    // A region wider than tall is scaled row by row, otherwise column by column.
                    // The other axis is scaled by repeating or skipping whole lines.
                    if (srcWidth > srcHeight) {
                        int srcAcc = srcY * scaleNum;
                        int destBottom = destHeight + destY;
                        for (; offset < srcHeight && destRow < destBottom; offset = srcAcc / scaleNum - srcY) {
                            image.getRGB(rowBuffer, 0, srcWidth, srcX, srcY + offset, srcWidth, 1);
                            if (shift > 0) {
                                for (int k = srcWidth - 1; k >= 0; k--) {
                                    rowBuffer[k + shift] = rowBuffer[k];
                                }
                            }
                            int k = 0;
                            int acc = 0;
                            while (k < scaledLength) {
                                rowBuffer[k] = rowBuffer[acc / scaleNum + shift];
                                k++;
                                acc += scaleDen;
                            }
                            // At 3/2, source rows 0, 1 and 2 get 2, 1 and 2 destination rows.
                            do {
                                graphics.drawRGB(rowBuffer, 0, scaledLength, destX, destRow, scaledLength, 1, false);
                                destRow++;
                                srcAcc += scaleDen;
                            } while (offset == srcAcc / scaleNum - srcY);
                        }
                        return;
                    }
                    int srcAcc = srcX * scaleNum;
                    int destRight = destWidth + destX;
                    for (; offset < srcWidth && destColumn < destRight; offset = srcAcc / scaleNum - srcX) {
                        image.getRGB(rowBuffer, 0, 1, srcX + offset, srcY, 1, srcHeight);
                        if (shift > 0) {
                            for (int k = srcHeight - 1; k >= 0; k--) {
                                rowBuffer[k + shift] = rowBuffer[k];
                            }
                        }
                        int k = 0;
                        int acc = 0;
                        while (k < scaledLength) {
                            rowBuffer[k] = rowBuffer[acc / scaleNum + shift];
                            k++;
                            acc += scaleDen;
                        }
                        do {
                            graphics.drawRGB(rowBuffer, 0, 1, destColumn, destY, 1, scaledLength, false);
                            destColumn++;
                            srcAcc += scaleDen;
                        } while (offset == srcAcc / scaleNum - srcX);
                    }
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
            // Slow path in 1/64 fixed point. step is source pixels per output pixel, times 64. At
            // 10/15, step = (15<<6)/10 = 96, so each output pixel covers 1.5 source pixels.
            // extraRows = 25/10 = 2 rows are fetched below each row for vertical averaging.
            int step = (scaleDen << 6) / scaleNum;
            int extraRows = (scaleNum + scaleDen) / scaleNum;
            if (srcX + srcWidth > image.getWidth()) {
                srcWidth = image.getWidth() - srcX;
            }
            int scaledWidth64;
            // Output width is the scaled width rounded up, then capped at destWidth. For 100
            // source pixels at 10/15, 4266 >> 6 is 66 with 42 left over, giving 67 columns.
            int outWidth = (scaledWidth64 = (srcWidth * scaleNum << 6) / scaleDen) >> 6;
            if ((scaledWidth64 & 0x3f) > 0) {
                outWidth++;
            }
            if (outWidth > destWidth) {
                outWidth = destWidth;
            }
            // lineBuffer only grows and is shared by all calls.
            if (outWidth > lineBufferSize) {
                lineBuffer = new int[outWidth];
                lineBufferSize = outWidth;
            }
            try {
                int srcAcc = srcY * scaleNum;
                int destBottom = destHeight + destY;
                // srcPos advances one output row's worth of source rows in 1/64 units. The loop
                // stops at the source bottom or the destination bottom, whichever comes first.
                for (int srcPos = 0; srcPos < srcHeight << 6 && destY < destBottom; srcPos += step) {
                    int rowOffset = srcPos >> 6;
                    // Near the image bottom the extra rows are dropped. Once the current row
                    // itself is past the end, nothing more is drawn.
                    if (srcY + rowOffset + extraRows + 1 > image.getHeight()) {
                        extraRows = 0;
                        if (srcY + rowOffset + 1 > image.getHeight()) {
                            return;
                        }
                    }
                    image.getRGB(rowBuffer, 0, srcWidth, srcX, srcY + rowOffset, srcWidth, extraRows + 1);
                    int column = 0;
                    int columnPos = 0;
                    while (column < outWidth) {
                        int stride;
                        // The last column uses stride 0, so all its horizontal samples come from
                        // column first rather than further right.
                        if (column == outWidth - 1) {
                            stride = 0;
                        } else {
                            stride = 1;
                        }
                        int first = columnPos >> 6;
                        int end64;
                        int last = (end64 = columnPos + step) >> 6;
                        // Weights are in 1/64 of a pixel. headWeight is the part of source pixel
                        // first inside this output pixel, and tailWeight the part of the last one,
                        // where 0 means a full 64. At step 96, column 1 starts at 96: first = 1,
                        // headWeight = 32, end 192 gives last = 3 and tailWeight 64.
                        int headWeight = 64 - (columnPos - (first << 6));
                        int tailWeight;
                        if ((tailWeight = end64 - (last << 6)) == 0) {
                            tailWeight = 64;
                        }
                        // firstWeight and lastWeight are taken from column 0 of each row and
                        // reused as the second sample's weights in every column. Column 0 starts
                        // at 0, so firstWeight is always 64. At step 96, lastWeight is 32.
                        if (first == 0) {
                            firstWeight = headWeight;
                            lastWeight = tailWeight;
                        }
                        if (tailWeight < 64) {
                            last++;
                        }
                        int span;
                        int middle;
                        // The sample count is capped by the fetched extra rows. middleOffset
                        // points middle rows down into those extra rows.
                        int middleOffset = (middle = (span = Math.min(last - first, extraRows)) >> 1) * srcWidth;
                        int rowPos = srcWidth;
                        int pixel1 = rowBuffer[first + middleOffset];
                        int pixel2 = rowBuffer[first + stride * middle];
                        int red = 0 + (((0xff0000 & pixel1) >> 16) * headWeight >> 6)
                                + (((0xff0000 & pixel2) >> 16) * firstWeight >> 6);
                        int green = 0 + (((0xff00 & pixel1) >> 8) * headWeight >> 6)
                                + (((0xff00 & pixel2) >> 8) * firstWeight >> 6);
                        int blue = 0 + ((0xff & pixel1) * headWeight >> 6) + ((0xff & pixel2) * firstWeight >> 6);
                        int weight = 0 + (headWeight + firstWeight);
                        int index;
                        // Interior samples carry full weight, 64 for each of the two pixels, hence
                        // 128 per step.
                        for (index = 1; index < span - 1; index++) {
                            int pixel3 = rowBuffer[first + middleOffset + stride * index];
                            int pixel4 = rowBuffer[first + rowPos + stride * middle];
                            red = red + ((0xff0000 & pixel3) >> 16) + ((0xff0000 & pixel4) >> 16);
                            green = green + ((0xff00 & pixel3) >> 8) + ((0xff00 & pixel4) >> 8);
                            blue = blue + (0xff & pixel3) + (0xff & pixel4);
                            weight += 128;
                            rowPos += srcWidth;
                        }
                        int pixel3 = rowBuffer[first + middleOffset + stride * index];
                        int pixel4 = rowBuffer[first + rowPos + stride * middle];
                        int totalRed = red + (((0xff0000 & pixel3) >> 16) * tailWeight >> 6)
                                + (((0xff0000 & pixel4) >> 16) * lastWeight >> 6);
                        int totalGreen = green + (((0xff00 & pixel3) >> 8) * tailWeight >> 6)
                                + (((0xff00 & pixel4) >> 8) * lastWeight >> 6);
                        int totalBlue = blue + ((0xff & pixel3) * tailWeight >> 6) + ((0xff & pixel4) * lastWeight >> 6);
                        // tailWeight and lastWeight are each at least 1, so totalWeight is never
                        // zero and the division back to 0..255 per channel cannot fail.
                        int totalWeight = weight + (tailWeight + lastWeight);
                        lineBuffer[column] = (((totalRed << 6) / totalWeight & 0xff) << 16)
                                + (((totalGreen << 6) / totalWeight & 0xff) << 8)
                                + ((totalBlue << 6) / totalWeight & 0xff);
                        column++;
                        columnPos += step;
                    }
                    // The averaged line is drawn once for every destination row mapped to this
                    // source row. srcAcc advances scaleDen per destination row, and the source row
                    // is srcAcc/scaleNum - srcY.
                    do {
                        graphics.drawRGB(lineBuffer, 0, outWidth, destX, destY, outWidth, 1, false);
                        destY++;
                        srcAcc += scaleDen;
                    } while (rowOffset == srcAcc / scaleNum - srcY);
                }
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    // Shifts the overview and redraws the strip uncovered on the given side (1 top, 2 bottom, 3 left, 4 right).
    private void redrawEdge(byte side) {
        // Does nothing outside zoom mode.
        if (zoomMode != 0) {
            int destX = 0;
            int destY = 0;
            // dirtyHeight for sides 1 and 2, and dirtyWidth for sides 3 and 4, are not set here
            // and keep their earlier values.
            switch (side) {
                case 1:
                    dirtyX = overviewOffsetX - contentOffsetX;
                    dirtyY = scrollY - contentOffsetY + overviewOffsetY;
                    dirtyWidth = bufferWidth;
                    break;
                case 2:
                    dirtyWidth = bufferWidth;
                    dirtyX = overviewOffsetX - contentOffsetX;
                    dirtyY = scrollY + zoomViewHeight - dirtyHeight - contentOffsetY + overviewOffsetY;
                    break;
                case 3:
                    dirtyX = scrollX - contentOffsetX + overviewOffsetX;
                    dirtyY = overviewOffsetY - contentOffsetY;
                    dirtyHeight = bufferHeight;
                    break;
                case 4:
                    dirtyHeight = bufferHeight;
                    dirtyX = scrollX + viewWidth - dirtyWidth - contentOffsetX + overviewOffsetX;
                    dirtyY = overviewOffsetY - contentOffsetY;
                    break;
                default:
                    break;
            }
            // Any part of the strip left of or above 0 is cut off, shrinking the strip by the same
            // amount.
            if (dirtyX < 0) {
                dirtyWidth += dirtyX;
                dirtyX = 0;
            }
            if (dirtyY < 0) {
                dirtyHeight += dirtyY;
                dirtyY = 0;
            }
            int copyFromX = 0;
            int copyFromY = 0;
            int copyToX = 0;
            int copyToY = 0;
            int copyWidth = 0;
            int copyHeight = 0;
            switch (side) {
                case 1:
                    {
                        copyToX = 0;
                        copyFromY = 0;
                        copyFromX = 0;
                        int scaled64;
                        // Rows to move are dirtyHeight scaled, in 1/64 units. The fraction is
                        // added to dragMode, and once that passes 64 one more row is moved. At
                        // 10/15 with 8 dirty rows, 341 >> 6 gives 5 rows with 21 left over; the
                        // fourth such call carries 84, moves 6 rows and keeps 20.
                        int rows = (scaled64 = (dirtyHeight * scaleNumerator << 6) / scaleDenominator) >> 6;
                        if ((dragMode += scaled64 & 0x3f) > 64) {
                            rows++;
                            dragMode -= 64;
                        }
                        // At least one row always moves, so even a thin edge shifts the overview.
                        if (rows == 0) {
                            rows = 1;
                        }
                        copyHeight = overviewHeight - rows;
                        copyToY = overviewHeight - copyHeight;
                        copyWidth = overviewWidth;
                        destX = dirtyX * scaleNumerator / scaleDenominator;
                        break;
                    }
                case 2:
                    {
                        int scaled64;
                        int rows = (scaled64 = (dirtyHeight * scaleNumerator << 6) / scaleDenominator) >> 6;
                        if ((dragMode += scaled64 & 0x3f) > 64) {
                            rows++;
                            dragMode -= 64;
                        }
                        if (rows == 0) {
                            rows = 1;
                        }
                        copyHeight = overviewHeight - rows;
                        copyToY = 0;
                        copyToX = 0;
                        copyFromX = 0;
                        destY = copyHeight;
                        copyFromY = overviewHeight - copyHeight;
                        copyWidth = overviewWidth;
                        destX = dirtyX * scaleNumerator / scaleDenominator;
                        break;
                    }
                case 3:
                    {
                        int columns;
                        // Columns are truncated with no carry, unlike rows.
                        if ((columns = dirtyWidth * scaleNumerator / scaleDenominator) == 0) {
                            columns = 1;
                        }
                        copyWidth = overviewWidth - columns;
                        copyToY = 0;
                        copyFromY = 0;
                        copyFromX = 0;
                        copyToX = overviewWidth - copyWidth;
                        copyHeight = overviewHeight;
                        destY = dirtyY * scaleNumerator / scaleDenominator;
                        break;
                    }
                case 4:
                    {
                        int columns;
                        if ((columns = dirtyWidth * scaleNumerator / scaleDenominator) == 0) {
                            columns = 1;
                        }
                        copyWidth = overviewWidth - columns;
                        copyToY = 0;
                        copyToX = 0;
                        copyFromY = 0;
                        destX = copyWidth;
                        copyFromX = overviewWidth - copyWidth;
                        copyHeight = overviewHeight;
                        destY = dirtyY * scaleNumerator / scaleDenominator;
                        break;
                    }
                default:
                    break;
            }
            // The overview is drawn at bufferHeight and below. Existing pixels are shifted, the
            // exposed strip is filled with the background, then the newly exposed content is
            // scaled into it.
            if (copyFromX != copyToX || copyFromY != copyToY) {
                copyArea(backBuffer, Renderer.bufferGraphics, copyFromX, copyFromY + bufferHeight, copyWidth, copyHeight,
                        copyToX, copyToY + bufferHeight);
                Renderer.bufferGraphics.setColor(Renderer.backgroundColor);
                switch (side) {
                    case 1:
                        fillArea(0, bufferHeight, copyWidth, overviewHeight - copyHeight, Renderer.bufferGraphics);
                        break;
                    case 2:
                        fillArea(0, copyHeight + bufferHeight, copyWidth, overviewHeight - copyHeight,
                                Renderer.bufferGraphics);
                        break;
                    case 3:
                        fillArea(0, bufferHeight, overviewWidth - copyWidth, copyHeight, Renderer.bufferGraphics);
                        break;
                    case 4:
                        fillArea(copyWidth, bufferHeight, overviewWidth - copyWidth, copyHeight,
                                Renderer.bufferGraphics);
                        break;
                    default:
                        break;
                }
            }
            // Source coordinates undo contentOffset and overviewOffset to turn the dirty rectangle
            // back into backBuffer positions.
            drawScaled(backBuffer, Renderer.bufferGraphics, dirtyX + contentOffsetX - overviewOffsetX,
                    dirtyY + contentOffsetY - overviewOffsetY, dirtyWidth, dirtyHeight, destX, destY + bufferHeight,
                    overviewWidth, overviewHeight, scaleNumerator, scaleDenominator);
        }
    }

    public final void activateAtCursor() {
        // Bit 2 of updateFlags blocks activation altogether, without the message.
        if ((updateFlags & 2) == 2) {
            return;
        }
        updateFlags |= 1;
        if (Renderer.content != null) {
            Renderer.content.activateAt(cursorX + scrollX, cursorY + scrollY);
        }
        // The flag is still set when nothing handled the activation.
        if ((updateFlags & 1) == 1) {
            MessageBox.show(Texts.get(52), Texts.get(66), 1, 0, 0, THJava.currentSlot);
        }
        // Bit 1 is cleared after every activation, so the next call starts clean.
        updateFlags &= ~1;
    }

    public final void exitZoom() {
        if (zoomMode != 0) {
            setZoomMode(0);
        }
    }

    /**
     * Turns the element position into view coordinates by removing its parent's offset and the
     * canvas scroll, then adds dx and dy. A non-null element must have a parent. A null element
     * leaves the cursor alone but still sets focusPending.
     */
    public final void setFocus(Element element, int dx, int dy) {
        focusedElement = element;
        focusPending = 1;
        if (focusedElement != null) {
            int x = focusedElement.posX - focusedElement.parent.getOffsetX() - THJava.app.getCanvas().scrollX + dx;
            int y = focusedElement.posY - focusedElement.parent.getOffsetY() - THJava.app.getCanvas().scrollY + dy;
            cursorX = x;
            cursorY = y;
        }
    }

    public final void updateScale() {
        if (Renderer.content != null) {
            // viewWidth must be positive here.
            if (Renderer.content.width > viewWidth) {
                int ratio;
                // ratio is content width in tenths of the view width. Above 8 views wide the scale
                // is fixed at 1/8. From 1.5 to 8 the content width is fitted to the view.
                // Otherwise 10/15 is used, as it is for content no wider than the view. With view
                // 240 and content 600, ratio 25 gives 240/600.
                if ((ratio = Renderer.content.width * 10 / viewWidth) > 80) {
                    scaleNumerator = 1;
                    scaleDenominator = 8;
                } else if (ratio >= 15) {
                    scaleNumerator = viewWidth;
                    scaleDenominator = Renderer.content.width;
                } else {
                    scaleNumerator = 10;
                    scaleDenominator = 15;
                }
            } else {
                scaleNumerator = 10;
                scaleDenominator = 15;
            }
            // These are the content sizes the overview covers: the overview size divided by the
            // scale.
            overviewContentWidth = overviewWidth * scaleDenominator / scaleNumerator;
            overviewContentHeight = overviewHeight * scaleDenominator / scaleNumerator;
            scaledContentWidth = Renderer.content.width * scaleNumerator / scaleDenominator;
            // rowBuffer only grows, to ten times the larger side, since the slow scaling path
            // reads several rows into it at once.
            if (rowBufferSize < overviewContentWidth || rowBufferSize < overviewContentHeight) {
                rowBufferSize = overviewContentWidth > overviewContentHeight ? overviewContentWidth
                        : overviewContentHeight;
                rowBuffer = new int[10 * rowBufferSize];
            }
            scaledViewWidth = viewWidth * scaleNumerator / scaleDenominator;
            // Rounded to nearest, unlike scaledViewWidth, which is truncated.
            scaledViewHeight = (zoomViewHeight * scaleNumerator + (scaleDenominator >> 1)) / scaleDenominator;
        }
        if (zoomMode != 0) {
            updateOverview();
        }
    }

    /**
     * Nothing changes while slot flag 0x1 or 0x200 is set. The switches below test the old mode in
     * this.zoomMode. The scroll position is worked on in locals and written back after relayout.
     */
    public final void setZoomMode(int zoomMode) {
        if ((Slots.flags[THJava.currentSlot] & 1) == 0 && (Slots.flags[THJava.currentSlot] & 0x200) == 0) {
            animationStep = 0;
            int targetX = 0;
            int targetY = 0;
            int entering = 0;
            int absoluteY = 0;
            int scrollX = this.scrollX;
            int scrollY = this.scrollY;
            // Entering mode 2 first stops the slot's running animation.
            if (zoomMode == 2 && Slots.animations[THJava.currentSlot] != null) {
                Animation.running = false;
                Slots.animations[THJava.currentSlot].stop();
            }
            switch (this.zoomMode) {
                case 0:
                    targetX = cursorX;
                    targetY = cursorY;
                    absoluteY = this.scrollY - contentOffsetY + cursorY - TitleBar.height;
                    if (zoomMode != 0) {
                        entering = 1;
                        if (Renderer.content != null) {
                            if (verticalScrollbar != null) {
                                verticalScrollbar.setSize(scrollAreaHeight);
                                verticalScrollbar.setThumbSize(overviewContentHeight * scrollAreaHeight
                                        / (Renderer.content.height - TitleBar.height));
                            }
                            if (horizontalScrollbar != null) {
                                horizontalScrollbar.top = scrollAreaHeight - 6;
                                horizontalScrollbar.setSize(6);
                                horizontalScrollbar.track.offset = scrollAreaHeight - 6;
                                horizontalScrollbar.track.setSize(6);
                                horizontalScrollbar.setThumbSize(overviewContentWidth * viewWidth / Renderer.content.width);
                            }
                        }
                        // If the view starts within the first TitleBar.height content pixels,
                        // scrollY moves down past them.
                        if (TitleBar.height - (-contentOffsetY + this.scrollY) > 0) {
                            scrollY += TitleBar.height - (-contentOffsetY + this.scrollY);
                        }
                        // Make room for the overview strip at the bottom of the buffer.
                        if (targetY + scrollY + (zoomViewHeight >> 1) + 1 > bufferHeight - overviewHeight) {
                            absoluteY += TitleBar.height;
                            // Past the buffer end the pixels shift up by a whole overviewHeight,
                            // otherwise just by the overflow. scrollY and contentOffsetY move with
                            // them so content positions still match. With buffer 300, overview 80,
                            // cursor at 200 and zoom view 100, 200 + 50 + 1 - 220 shifts 31 rows.
                            if (targetY + scrollY + (zoomViewHeight >> 1) + 1 > bufferHeight) {
                                int shiftedY = scrollY + TitleBar.height;
                                copyArea(backBuffer, Renderer.bufferGraphics, 0, overviewHeight, bufferWidth,
                                        bufferHeight - overviewHeight, 0, 0);
                                scrollY = shiftedY - overviewHeight;
                                contentOffsetY -= overviewHeight;
                            } else {
                                int shift = targetY + scrollY + (zoomViewHeight >> 1) + 1 - (bufferHeight - overviewHeight);
                                copyArea(backBuffer, Renderer.bufferGraphics, 0, shift, bufferWidth,
                                        bufferHeight - overviewHeight, 0, 0);
                                scrollY -= shift;
                                contentOffsetY -= shift;
                            }
                        }
                        // Negative scroll is folded into the cursor target.
                        if (scrollY < 0) {
                            targetY += scrollY;
                            scrollY = 0;
                        }
                        if (Renderer.content != null) {
                            Renderer.content.setClip(0, 0, overviewWidth, overviewHeight);
                            Renderer.content.setViewport(-contentOffsetX, -contentOffsetY, overviewWidth, overviewHeight);
                        }
                        Renderer.bufferGraphics.setColor(Renderer.backgroundColor);
                        fillArea(0, visibleHeight - overviewHeight, overviewWidth, overviewHeight, Renderer.bufferGraphics);
                    }
                    break;
                case 2:
                    if (zoomMode == 0) {
                        absoluteY = this.scrollY - contentOffsetY + cursorY + TitleBar.height;
                        targetX = cursorX;
                        targetY = cursorY;
                        break;
                    }
                    absoluteY = this.scrollY - contentOffsetY + cursorY;
                    targetX = viewWidth >> 1;
                    targetY = zoomViewHeight >> 1;
                    break;
                default:
                    break;
            }
            // From here this.zoomMode holds the new mode.
            this.zoomMode = zoomMode;
            if (Renderer.content != null) {
                Renderer.content.invalidate();
            }
            relayout();
            if (Renderer.content != null && zoomMode == 0) {
                // Leaving zoom, content that fits resets the window to the top. Otherwise a window
                // past the content end is pulled back, and the moved amount goes into scrollY.
                if (Renderer.content.height <= visibleHeight) {
                    targetY += scrollY - contentOffsetY;
                    contentOffsetY = 0;
                    scrollY = 0;
                } else if (-contentOffsetY > Renderer.content.height - visibleHeight) {
                    scrollY += -Renderer.content.height + visibleHeight - contentOffsetY;
                    contentOffsetY = visibleHeight - Renderer.content.height;
                }
                if (scrollY > maxScrollY) {
                    targetY += scrollY - maxScrollY;
                    scrollY = maxScrollY;
                }
                // The cursor stays at least 13 pixels above the view bottom, and the rest becomes
                // scroll.
                if (targetY + 13 > viewHeight) {
                    scrollY = targetY + 13 - viewHeight;
                    targetY -= scrollY;
                }
            }
            this.scrollX = scrollX;
            this.scrollY = scrollY;
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
            switch (this.zoomMode) {
                case 0:
                    cursorX = targetX;
                    cursorY = Math.max(absoluteY + contentOffsetY - this.scrollY, 0);
                    if (-this.scrollX + maxScrollX < 0) {
                        cursorX -= maxScrollX - this.scrollX;
                        this.scrollX = maxScrollX;
                    }
                    if (-this.scrollY + maxScrollY < 0) {
                        cursorY -= maxScrollY - this.scrollY;
                        this.scrollY = maxScrollY;
                    }
                    if (Renderer.content != null) {
                        if (verticalScrollbar != null) {
                            verticalScrollbar.setSize(viewHeight);
                            verticalScrollbar.setThumbSize(viewHeight * viewHeight / Renderer.content.height);
                        }
                        if (horizontalScrollbar != null) {
                            horizontalScrollbar.top = viewHeight - 6;
                            horizontalScrollbar.setSize(6);
                            horizontalScrollbar.track.offset = viewHeight - 6;
                            horizontalScrollbar.track.setSize(6);
                            horizontalScrollbar.setThumbSize(viewWidth * viewWidth / Renderer.content.width);
                        }
                    }
                    break;
                case 2:
                    // The target is centred horizontally unless that would pass the buffer end, in
                    // which case scrollX goes to maxScrollX.
                    if (targetX + this.scrollX > bufferWidth - (viewWidth >> 1)) {
                        this.scrollX = maxScrollX;
                    } else if (targetX > viewWidth >> 1) {
                        this.scrollX += targetX - (viewWidth >> 1);
                    }
                    // The overview window moves only as far as needed to keep the zoom view inside
                    // it.
                    if (-overviewOffsetX > this.scrollX - contentOffsetX) {
                        overviewOffsetX = contentOffsetX - this.scrollX;
                    } else if (viewWidth + this.scrollX - contentOffsetX > overviewContentWidth - overviewOffsetX) {
                        overviewOffsetX = contentOffsetX - viewWidth - this.scrollX + overviewContentWidth;
                    }
                    if (targetY + this.scrollY > bufferHeight - (zoomViewHeight >> 1)) {
                        this.scrollY = maxScrollY;
                    } else if (targetY > zoomViewHeight >> 1) {
                        this.scrollY += targetY - (zoomViewHeight >> 1);
                    }
                    if (-overviewOffsetY > this.scrollY - contentOffsetY) {
                        overviewOffsetY = contentOffsetY - this.scrollY;
                    } else if (zoomViewHeight + this.scrollY - contentOffsetY > overviewContentHeight - overviewOffsetY) {
                        overviewOffsetY = contentOffsetY - zoomViewHeight - this.scrollY + overviewContentHeight;
                    }
                    // The overview window never reaches past the content bottom, and its offset is
                    // never positive.
                    if (-overviewOffsetY + overviewContentHeight > Renderer.content.height) {
                        overviewOffsetY = Math.min(-Renderer.content.height + overviewContentHeight, 0);
                    }
                    if (inUpdate) {
                        savedOverviewOffsetX = overviewOffsetX;
                        savedOverviewOffsetY = overviewOffsetY;
                    }
                    cursorY = Math.max(absoluteY + contentOffsetY - this.scrollY, 0);
                    if (cursorY > zoomViewHeight - 13) {
                        cursorY = zoomViewHeight - 13;
                    }
                    // topInset is how far the zoom view's top, measured from the overview origin,
                    // falls short of TitleBar.height. It is 0 once past it.
                    if (-contentOffsetY + this.scrollY - overviewOffsetY < TitleBar.height) {
                        topInset = TitleBar.height - (-contentOffsetY + this.scrollY - overviewOffsetY);
                    } else {
                        topInset = 0;
                    }
                    updateOverview();
                    focusedElement = null;
                    focusPending = 0;
                    break;
                default:
                    break;
            }
            if (Renderer.content != null) {
                Renderer.content.setViewport(-contentOffsetX, -contentOffsetY, bufferWidth, bufferHeight);
                Renderer.content.setClip(0, 0, bufferWidth, bufferHeight);
                // inUpdate is set around paint, so a nested call during painting only sets
                // redrawPending instead of painting again.
                if (!inUpdate && this.zoomMode == 0) {
                    inUpdate = true;
                    Renderer.content.paint();
                    inUpdate = false;
                } else if (inUpdate) {
                    redrawPending = true;
                } else if (!inUpdate && entering != 0) {
                    this.needsFullRedraw = true;
                    repaintContent(false);
                }
                if (this.zoomMode != 0) {
                    scrollOverview(0);
                }
            }
        }
    }

    public final int getStepSize() {
        return stepSize;
    }

    public final void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    public final void setMargins(int marginX, int marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
    }

    public final void useLargeStep() {
        stepSize = 18;
    }
}
