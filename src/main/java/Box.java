/*
 * Implements a scrollable container widget that holds child widgets, draws them clipped to its own
 * visible area and to every ancestor's, routes pointer presses to the topmost matching child, and
 * picks which child keyboard focus moves to. The difference between the content rectangle `bounds`
 * and the widget's own edges is the scroll offset. `containsPoint`, `findFocusTarget`,
 * `getScreenX` and `getScreenY` all apply this offset to turn screen or cursor positions into
 * child coordinates. `draw` and `updateClip` compute `clipBounds` top-down, and each nested box
 * reads its parent's value. Children are registered with `addChild`, `addVisibleChild` and
 * `addSubPanel`; `buildLayout` then builds the spatial index that `findFocusTarget` searches.
 * Focus moves report their distance to the canvas through `setStepSize`.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Box extends Widget {

    int kind;
    /**
     * Content size, which may exceed the box's own size; buildLayout indexes children over a
     * rectangle this large starting at the box's top-left corner.
     */
    int width;
    int height;
    /**
     * A positive mode gives the box its own 9-pixel scroll bars; zero or negative mode makes it
     * create Screen2's screen-wide bars instead. Mode 0 also makes both scroll-offset getters
     * return 0.
     */
    short mode;
    ScrollBar vScrollBar;
    ScrollBar hScrollBar;
    /**
     * Content rectangle. It starts equal to the widget rectangle, and its offset from left/top is
     * the scroll position. It loses 10 pixels on the right and bottom when the box has its own
     * bars.
     */
    Rect bounds;
    Vector children;
    /**
     * Only children with flags > 0; this is the list focus navigation searches.
     */
    Vector visibleChildren;
    /**
     * Read back with a cast to Box in buildLayout and findFocusTarget, so it must hold only Box
     * instances.
     */
    private Vector subPanels;
    /**
     * Built by buildLayout. While it is still null, findFocusTarget scans every visible child
     * instead.
     */
    private SpatialNode layoutRoot;
    /**
     * Screen-space area this box's content may paint into, set by draw and updateClip. Null means
     * nothing of the box is visible. Nested boxes clip against their parent's value, so the
     * parent's must be current first.
     */
    private Rect clipBounds;
    /**
     * When set, the next nested box to draw first refreshes its parent's clip with updateClip,
     * then clears the flag.
     */
    public static boolean needsClipReset = false;

    /**
     * Press position stored by the root box's containsPoint. Nested boxes compare this screen
     * position, not their translated x/y, with their screen-space clipBounds.
     */
    private static int pointerX;
    private static int pointerY;

    /**
     * Set by draw: the page's visible area for the root, and the bounds object itself for nested
     * boxes. collectText culls children against it.
     */
    Rect visibleRect;
    /**
     * True only while onFocusChanged runs draw. draw then skips clip setup and passes the focus
     * state to children instead of drawing them.
     */
    private boolean renderingOnly = false;
    private boolean forceSelected = false;

    /**
     * Saved by applyClip and put back by restoreClip, so the two calls must be paired.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;

    Box(int boxKind, int x, int y, int boxWidth, int boxHeight, int contentWidth, int contentHeight, int boxMode) {
        kind = boxKind;
        super.setBounds(x, y, boxWidth, boxHeight);
        width = contentWidth;
        height = contentHeight;
        mode = (short) boxMode;
        children = new Vector();
        visibleChildren = new Vector();
        subPanels = new Vector();
        // resetBounds copies the rectangle just set by super.setBounds, so it has to come after
        // it; the scroll-bar code below then trims the copy.
        resetBounds();

        // No own bars when both boxWidth >= contentWidth and boxHeight >= contentHeight, or the box
        // is at most 18 pixels high.
        if (mode > 0) {
            // With no own bars, bounds stays the full widget rectangle.
            if ((boxWidth >= contentWidth) && (boxHeight >= contentHeight) || getHeight() <= 18) {
                return;
            }
            // The horizontal bar is 9 pixels tall along the bottom edge and stops 9 pixels short
            // of the right edge, leaving that column for the vertical bar.
            hScrollBar = new ScrollBar(super.left, super.bottom - 9, getWidth() - 9, 9, this, false, false);
            bounds.right -= 10;

            // Boxes taller than 27 pixels get a vertical bar that ends 9 pixels above the bottom,
            // clear of the horizontal bar; e.g. height 40 gives 31. Shorter boxes get height - 1,
            // e.g. 25 gives 24.
            int barHeight = getHeight() > 27 ? getHeight() - 9 : getHeight() - 1;
            vScrollBar = new ScrollBar(super.right - 9, super.top, 9, barHeight, this, true, false);
            bounds.bottom -= 10;
        } else if (THJava.app.getCanvas().mode == 0) {
            // Canvas mode 0: 6-pixel bars along the right and bottom edges of the whole view.
            Screen2.horizontalBar = new ScrollBar(0, THJava.app.getCanvas().viewHeight - 6, THJava.app.getCanvas().viewWidth, 6, this, false, true);
            Screen2.verticalBar = new ScrollBar(THJava.app.getCanvas().viewWidth - 6, 0, 6, THJava.app.getCanvas().viewHeight, this, true, true);
        } else {
            // Other canvas modes limit the bars to the area above splitY.
            Screen2.horizontalBar = new ScrollBar(0, THJava.app.getCanvas().splitY - 6, THJava.app.getCanvas().viewWidth, 6, this, false, true);
            Screen2.verticalBar = new ScrollBar(THJava.app.getCanvas().viewWidth - 6, 0, 6, THJava.app.getCanvas().splitY, this, true, true);
            // Thumb length scales the bar length by visible/page size with truncating
            // integer division, e.g. 400 * 120 / 800 = 60.
            Screen2.verticalBar.setThumbSize((THJava.app.getCanvas().contentHeight * THJava.app.getCanvas().splitY) / PageDecoder.currentPage.height);
            Screen2.horizontalBar.setThumbSize((THJava.app.getCanvas().contentWidth * THJava.app.getCanvas().viewWidth) / PageDecoder.currentPage.width);
        }
    }

    final void resetBounds() {
        // A fresh Rect is made rather than the old one reused, so a visibleRect that draw aliased
        // to the old bounds keeps its old values until the next draw.
        bounds = new Rect();
        bounds.left = super.left;
        bounds.top = super.top;
        bounds.right = super.right;
        bounds.bottom = super.bottom;
    }

    final void addChild(Widget c) {
        // Vector.addElement does not check for duplicates, so adding the same child twice lists it
        // twice.
        children.addElement(c);
    }

    final void addVisibleChild(Widget c) {
        // Children with flags <= 0 are silently not added, so they are never focus candidates.
        if (c.flags > 0) {
            visibleChildren.addElement(c);
        }
    }

    final void removeVisibleChild(Widget c) {
        // Vector.removeElement removes only the first occurrence.
        visibleChildren.removeElement(c);
    }

    final void addSubPanel(Widget c) {
        subPanels.addElement(c);
    }

    final void buildLayout() {
        // trimToSize drops spare Vector capacity once the children are final.
        children.trimToSize();
        visibleChildren.trimToSize();
        subPanels.trimToSize();
        layoutRoot = new SpatialNode(0);
        // The index spans the content size, not the visible size, so children scrolled out of view
        // are still indexed.
        layoutRoot.build(new Rect(super.left, super.top, width, height), visibleChildren);
        // Recursing through subPanels means one call on the root builds indexes for every panel
        // registered with addSubPanel.
        for (int i = 0; i < subPanels.size(); i++) {
            ((Box) subPanels.elementAt(i)).buildLayout();
        }
    }

    final boolean containsPoint(int x, int y) {
        int extraWidth = 0;
        // Only the root records the press; nested boxes are reached through child.containsPoint
        // with translated coordinates.
        if (parent == null) {
            pointerX = x;
            pointerY = y;
        } else {
            // updateClip refreshes clipBounds from the root down. A null result means the box is
            // entirely hidden, so it cannot take the press.
            updateClip();
            if (clipBounds == null) return false;
            // With a horizontal bar, the right and bottom limits are widened by 10 pixels so
            // presses on the bar strips still count.
            if (hScrollBar != null) extraWidth = 10;
            if (pointerX < clipBounds.left || pointerY < clipBounds.top ||
                pointerX > clipBounds.right + extraWidth || pointerY > clipBounds.bottom + extraWidth) {
                return false;
            }
            if (vScrollBar != null && vScrollBar.containsPoint(x, y)) return true;
            if (hScrollBar != null && hScrollBar.containsPoint(x, y)) return true;
        }
        // Converts the press into content coordinates. E.g. after moveBy(0, -40), a press at y 100
        // tests children at y 60.
        int subX = x + (bounds.left - super.left);
        int subY = y + (bounds.top - super.top);
        try {
            if (children != null) {
                // Scans back to front. draw paints in list order, so the last-added child, which
                // is drawn on top, is tested first.
                for (int i = children.size() - 1; i >= 0; i--) {
                    Widget child;
                    // A child qualifies only when all of these hold: it has flags > 0, unless bit
                    // 0 of connectionType is set; it is a Box while dragging is on; and, with bit
                    // 0 set, it is a Box or an ImageItem.
                    if ((child = (Widget) children.elementAt(i)) != null &&
                        (child.flags > 0 || (Screen2.connectionType & 1) == 1) &&
                        (!Screen2.dragging || child instanceof Box) &&
                        (((Screen2.connectionType & 1) != 1 || child instanceof Box || ((Screen2.connectionType & 1) == 1 && child instanceof ImageItem)) &&
                        child.containsPoint(subX, subY))) {
                        // A child took the press: Screen2.activateAtCursor shows no message.
                        Screen2.updateFlags &= ~1;
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
        } catch (OutOfMemoryError oom) {
            // An OutOfMemoryError triggers memory reclaim; like an exception, it ends the scan and
            // falls through to the overlay handling below.
            THJava.reclaimMemory(THJava.memoryReserve, null);
        }

        // No child took the press. A nested box toggles itself as the overlay, while the root
        // clears the overlay and the cursor mode. Either way the press counts as handled.
        if (parent != null) {
            // The assignment flips overlayActive and tests the new value.
            if (THJava.overlayActive = !THJava.overlayActive) {
                THJava.overlay = this;
            } else {
                THJava.overlay = null;
                Screen2.cursorMode = 0;
            }
        } else {
            THJava.overlayActive = false;
            THJava.overlay = null;
            Screen2.cursorMode = 0;
        }
        return true;
    }

    /**
     * Returns the gap from the cursor to the item's near edge in direction dir. It is positive
     * when the item lies wholly ahead, zero when touching, and negative when overlapping or
     * behind. E.g. dir 2 with cursorX 100 and item.right 80 gives 20. Any other dir gives 0.
     */
    private static int directionalDistance(int cursorX, int cursorY, Widget item, int dir) {
        int dist = 0;
        if (dir == 2) {
            dist = cursorX - item.right;
        } else if (dir == 5) {
            dist = item.left - cursorX;
        } else if (dir == 1) {
            dist = cursorY - item.bottom;
        } else if (dir == 6) {
            dist = item.top - cursorY;
        }
        return dist;
    }

    final TextField findSoftKeyItem() {
        int count;
        if ((count = visibleChildren.size()) > 0) {
            // Returns the first visible TextField of kind 6, or null when there is none.
            for (int i = 0; i < count; i++) {
                Widget item;
                if ((item = (Widget) visibleChildren.elementAt(i)) instanceof TextField && ((TextField) item).kind == 6) {
                    return (TextField) item;
                }
            }
        }
        return null;
    }

    /**
     * Finds the widget focus moves to from the cursor in direction dir, searching area, which is
     * given in this box's coordinates and shifted and grown in place. The order is this box's own
     * bars, then stepping inside the focused item, then nested panels, then visible children by
     * distance. Canvas step size, and possibly a sideways replay, are set as side effects. Any
     * exception yields null.
     */
    final Widget findFocusTarget(int cursorX, int cursorY, Rect area, int dir) {
        int translatedX;
        int translatedY;
        int step;
        try {
            int distance;
            // A bar qualifies when area overlaps it and it lies ahead of the cursor, or touches
            // the cursor without already holding focus.
            if (vScrollBar != null && area.overlapArea(vScrollBar) > 0 &&
                    ((distance = directionalDistance(cursorX, cursorY, vScrollBar, dir)) > 0 ||
                    distance == 0 && Screen2.focusedWidget != vScrollBar)) {
                // useLargeStep must come before getStepSize, which then serves as the reach of one
                // move.
                THJava.app.getCanvas().useLargeStep();
                if (distance <= THJava.app.getCanvas().getStepSize()) {
                    // The step becomes the gap plus half the bar thickness, landing mid-bar: a gap
                    // of 4 on a 9-wide bar gives 4 + 4 = 8.
                    distance += vScrollBar.getWidth() - 1 >> 1;
                    THJava.app.getCanvas().setStepSize(distance);
                    return vScrollBar;
                }
            }
            int barDistance;
            if (hScrollBar != null && area.overlapArea(hScrollBar) > 0 &&
                    ((barDistance = directionalDistance(cursorX, cursorY, hScrollBar, dir)) > 0 ||
                    barDistance == 0 && Screen2.focusedWidget != hScrollBar)) {
                THJava.app.getCanvas().useLargeStep();
                if (barDistance <= THJava.app.getCanvas().getStepSize()) {
                    barDistance += hScrollBar.getHeight() - 1 >> 1;
                    THJava.app.getCanvas().setStepSize(barDistance);
                    return hScrollBar;
                }
            }

            // Shifts the search area and the cursor into content coordinates, using the same
            // scroll offset as containsPoint.
            area.left += bounds.left - super.left;
            area.right += bounds.left - super.left;
            area.top += bounds.top - super.top;
            area.bottom += bounds.top - super.top;
            int innerX = cursorX + (bounds.left - super.left);
            int innerY = cursorY + (bounds.top - super.top);
            Widget closest = null;
            // The large start value lets the first qualifying candidate always count as nearer.
            int closestDistance = 999999;
            int closestOverlap = 0;
            Widget overlapped = null;
            Widget focused = null;
            // The largest distance a found item may lie from the cursor and still be returned; it
            // may be raised below.
            int reach = THJava.app.getCanvas().getStepSize();

            // Keep stepping inside the focused item while it still extends in the move direction
            if (Screen2.focusedWidget != null && Screen2.focusedWidget.parent == this) {
                translatedX = innerX;
                translatedY = innerY;
                step = THJava.app.getCanvas().getStepSize();
                int imageAdjust = 0;
                // A dirty ImageItem halves the step and skips the two-step probe below.
                if (Screen2.focusedWidget instanceof ImageItem && ((ImageItem) Screen2.focusedWidget).dirty) {
                    imageAdjust = 1;
                    step >>= 1;
                }

                if (dir == 2) {
                    translatedX -= step;
                } else if (dir == 5) {
                    translatedX += step;
                } else if (dir == 1) {
                    translatedY -= step;
                } else if (dir == 6) {
                    translatedY += step;
                }

                // If one step stays inside the focused item, a second step is tried. If that also
                // stays inside, area grows in the move direction; otherwise the step drops back to
                // one step.
                if (translatedX >= Screen2.focusedWidget.left && translatedX <= Screen2.focusedWidget.right &&
                        translatedY >= Screen2.focusedWidget.top && translatedY <= Screen2.focusedWidget.bottom) {
                    if (imageAdjust == 0) {
                        int changed = step;
                        if (dir == 2) {
                            translatedX -= changed;
                        } else if (dir == 5) {
                            translatedX += changed;
                        } else if (dir == 1) {
                            translatedY -= changed;
                        } else if (dir == 6) {
                            translatedY += changed;
                        }

                        step += changed;
                        if (translatedX >= Screen2.focusedWidget.left && translatedX <= Screen2.focusedWidget.right &&
                                translatedY >= Screen2.focusedWidget.top && translatedY <= Screen2.focusedWidget.bottom) {
                            if (dir == 2) {
                                area.left -= changed;
                            } else if (dir == 5) {
                                area.setRight(step);
                            } else if (dir == 1) {
                                area.top -= changed;
                            } else if (dir == 6) {
                                area.setBottom(step);
                            }
                        } else {
                            step -= changed;
                        }
                    }

                    // The step size becomes the move length, and the focused item is kept as the
                    // fallback when no other candidate is found.
                    THJava.app.getCanvas().setStepSize(step);
                    reach = Math.max(reach, step);
                    focused = Screen2.focusedWidget;
                }
            }

            // Recomputes the one-step look-ahead point from the original cursor, using the step
            // size possibly changed above.
            translatedX = innerX;
            translatedY = innerY;
            step = THJava.app.getCanvas().getStepSize();
            if (dir == 2) {
                translatedX = innerX - step;
            } else if (dir == 5) {
                translatedX = innerX + step;
            } else if (dir == 1) {
                translatedY = innerY - step;
            } else if (dir == 6) {
                translatedY = innerY + step;
            }

            // Panels are searched last-added first, each with a copy of area so its own shift does
            // not change this box's area. The first hit is returned before plain children are
            // considered.
            for (int i = subPanels.size() - 1; i >= 0; i--) {
                Box panel = (Box) subPanels.elementAt(i);
                Widget found;
                if (area.overlapArea(panel) > 0 && (found = panel.findFocusTarget(innerX, innerY, new Rect(area), dir)) != null) {
                    return found;
                }
            }

            if (visibleChildren != null) {
                Vector tracks = new Vector();
                if (layoutRoot != null) {
                    // collect gathers the index nodes that area overlaps.
                    layoutRoot.collect(area, tracks);
                } else {
                    // Without an index, one synthetic node holding every visible child stands in
                    // for the whole tree.
                    SpatialNode rootTrack;
                    (rootTrack = new SpatialNode(0)).leafItems = visibleChildren;
                    tracks.addElement(rootTrack);
                }

                for (int i = 0; i < tracks.size(); i++) {
                    Vector candidates = ((SpatialNode) tracks.elementAt(i)).leafItems;

                    for (int j = candidates.size() - 1; j >= 0; j--) {
                        Widget item;
                        int overlap;
                        if ((item = (Widget) candidates.elementAt(j)) != null && item.flags > 0 &&
                                (overlap = area.overlapArea(item)) > 0) {
                            int itemDistance = directionalDistance(innerX, innerY, item, dir);
                            // Horizontal moves (2, 5) take the branch at the bottom. Vertical
                            // moves (1, 6) take the middle branch. Any other dir value just
                            // prefers the item overlapping area most.
                            if (dir != 2 && dir != 5) {
                                if (dir != 1 && dir != 6) {
                                    if (overlap > closestOverlap) {
                                        closest = item;
                                        closestOverlap = overlap;
                                    }
                                } else if (itemDistance > 0 && itemDistance < area.height() + 6 ||
                                    itemDistance == 0 && Screen2.focusedWidget != item && closest == null) {
                                    // A nearer item, or one equally near with more overlap,
                                    // replaces the current pick only if the look-ahead point lies
                                    // outside the pick's horizontal span, or it is nearer by more
                                    // than half of PageDecoder.sizes[1]. A pick lined up with the
                                    // cursor column thus survives against slightly nearer items.
                                    if ((itemDistance < closestDistance || itemDistance == closestDistance && overlap > closestOverlap) &&
                                            (closest == null || translatedX < closest.left || translatedX > closest.right ||
                                            closestDistance - itemDistance > PageDecoder.sizes[1] >> 1)) {
                                        closest = item;
                                        closestDistance = itemDistance;
                                        closestOverlap = overlap;
                                    }
                                } else if (itemDistance < 0 && closest == null && translatedX >= item.left &&
                                    translatedX <= item.right && translatedY >= item.top && translatedY <= item.bottom) {
                                    // An item behind the cursor that contains the look-ahead point
                                    // is kept as a fallback while nothing ahead has been found.
                                    overlapped = item;
                                }
                            } else if (itemDistance > 0 && itemDistance < area.width() + 5 ||
                                    itemDistance == 0 && Screen2.focusedWidget != item && closest == null) {
                                // Same rule as the vertical case, with the vertical span and a
                                // reach of area width + 5.
                                if ((itemDistance < closestDistance || itemDistance == closestDistance && overlap > closestOverlap) &&
                                        (closest == null || translatedY < closest.top || translatedY > closest.bottom ||
                                        closestDistance - itemDistance > PageDecoder.sizes[1] >> 1)) {
                                    closest = item;
                                    closestDistance = itemDistance;
                                    closestOverlap = overlap;
                                }
                            } else if (itemDistance < 0 && closest == null && translatedX >= item.left &&
                                    translatedX <= item.right && translatedY >= item.top && translatedY <= item.bottom) {
                                overlapped = item;
                            }
                        }
                    }
                }
            }

            if (closest == null) {
                // The focused item wins over an overlapped fallback.
                if (focused != null) {
                    return focused;
                }
                if (overlapped != null) {
                    if (translatedX >= overlapped.left && translatedX <= overlapped.right &&
                            translatedY >= overlapped.top && translatedY <= overlapped.bottom) {
                        // The move into the overlapped item is one plain step.
                        THJava.app.getCanvas().setStepSize(step);
                        return overlapped;
                    }
                }
                return null;
            }
            // A pick found only by largest overlap keeps distance 999999. It is returned only for
            // dir 0, because it is past reach and any other dir returns null.
            if (closestDistance >= 0) {
                if (closestDistance <= reach) {
                    int scroll = closestDistance;
                    int sideScroll = 0;
                    int adjustDir = 0;
                    if (dir == 1 || dir == 6) {
                        // The step goes 8 pixels into tall items or to the middle of short ones:
                        // distance 10 with height 11 gives 10 + 5 = 15.
                        if (closest.getHeight() > 15) {
                            scroll += 8;
                        } else {
                            scroll += closest.getHeight() - 1 >> 1;
                        }

                        // If the item lies off to the side of the cursor column, a sideways replay
                        // covers the gap. E.g. innerX 100 and closest.right 70 give 30 toward
                        // direction 2.
                        int remainingLeft = innerX - closest.right;
                        int remainingRight = closest.left - innerX;
                        if (remainingLeft > 0) {
                            sideScroll = remainingLeft;
                            adjustDir = 2;
                        } else if (remainingRight > 0) {
                            sideScroll = remainingRight;
                            adjustDir = 5;
                        }
                    }

                    if (dir == 2 || dir == 5) {
                        if (closest.getWidth() > 15) {
                            scroll += 8;
                        } else {
                            scroll += closest.getWidth() - 1 >> 1;
                        }

                        int remainingUp = innerY - closest.bottom;
                        int remainingDown = closest.top - innerY;
                        if (remainingUp > 0) {
                            sideScroll = remainingUp;
                            adjustDir = 1;
                        } else if (remainingDown > 0) {
                            sideScroll = remainingDown;
                            adjustDir = 6;
                        }
                    }

                    // A zero step, from distance 0 and size 1, becomes 2 so the move still
                    // advances.
                    if (scroll == 0) {
                        scroll = 2;
                    }

                    THJava.app.getCanvas().setStepSize(scroll);
                    if (sideScroll > 0) {
                        THJava.app.getCanvas().setReplay(sideScroll, adjustDir);
                    }

                    return closest;
                }
                if (dir != 0) {
                    return null;
                }
            }
            return closest;
        } catch (Exception ex) {
            // Any exception during the search counts as finding nothing.
            return null;
        }
    }

    final void onFocusChanged(boolean isFocused) {
        // Runs draw in renderingOnly mode, which hands isFocused to each child in view without
        // changing clips. Both here and draw's exception handler clear the flag.
        forceSelected = isFocused;
        renderingOnly = true;
        draw();
        renderingOnly = false;
    }

    final void draw() {
        Graphics g = PageDecoder.graphics;
        // The caller's clip is saved so it can be set back after the children draw.
        Rect oldClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        int transformedX = super.left;
        int transformedY = super.top;
        Rect page = PageDecoder.currentPage.bounds;
        // Clipping starts from the page rectangle and is narrowed from there.
        g.setClip(page.left, page.top, page.width(), page.height());

        if (!renderingOnly) {
                if (parent != null) {
                    // The static flag is cleared by the first nested box that draws after it is
                    // set, so only that box's parent is refreshed.
                    if (needsClipReset) {
                        parent.updateClip();
                        needsClipReset = false;
                    }

                    // Moves the box into screen space by subtracting the parent's accumulated
                    // scroll, then clips to the parent's clip.
                    transformedX -= parent.getScreenX();
                    transformedY -= parent.getScreenY();
                    g.clipRect(parent.clipBounds.left, parent.clipBounds.top, parent.clipBounds.width(), parent.clipBounds.height());
                }

                // The clip starts as the box's screen rectangle. Each own bar is drawn first, then
                // excluded along with one gap pixel; a 9-wide vertical bar takes 10 off the right
                // edge.
                clipBounds = new Rect(transformedX, transformedY, getWidth(), getHeight());
                if (vScrollBar != null) {
                    vScrollBar.draw();
                    clipBounds.right -= 1 + vScrollBar.getWidth();
                }

                if (hScrollBar != null) {
                    hScrollBar.draw();
                    clipBounds.bottom -= 1 + hScrollBar.getHeight();
                }

                // With no overlap with the parent's clip, the children are not drawn. clipBounds
                // is then null, so containsPoint rejects presses on this box.
                if (parent != null && (clipBounds = intersect(clipBounds, parent.clipBounds)) == null) {
                    return;
                }

                g.clipRect(clipBounds.left, clipBounds.top, clipBounds.width(), clipBounds.height());
            }

        visibleRect = null;
        Rect visible = null;
        // The root's visible area is the page's visible rectangle moved by the page origin; a
        // nested box uses its content rectangle.
        if (parent == null) {
                Rect screenBounds = PageDecoder.currentPage.visibleRect;
                visibleRect = new Rect();
                visibleRect.set(
                        page.left + screenBounds.left,
                        page.top + screenBounds.top,
                        page.width(),
                        page.height());
                visible = visibleRect;
            } else {
                visibleRect = bounds;
                // When the box is exactly as tall as its content and has no horizontal bar,
                // vertical culling narrows to the part also visible in the parent.
                if (super.bottom - super.top + 1 == height && hScrollBar == null) {
                    visible = intersect(bounds, parent.visibleRect);
                }

                if (visible == null) {
                    visible = visibleRect;
                }
            }

        java.util.Vector childList = children;
        int childCount = childList.size();

        try {
                for (int i = 0; i < childCount; i++) {
                    Widget item;
                    // Children overlapping the visible rows and visibleRect's columns are drawn. A
                    // child with right < left is always drawn.
                    if (((item = (Widget) childList.elementAt(i)).top <= visible.bottom && item.bottom >= visible.top && item.left <= visibleRect.right && item.right >= visibleRect.left ||
                            item.right < item.left)) {
                        if (renderingOnly) {
                            item.onFocusChanged(forceSelected);
                        } else {
                            item.draw();
                        }
                    }
                }
            } catch (Exception ignored) {
                // An exception stops the loop for the remaining children.
                renderingOnly = false;
            }

        g.setClip(oldClip.left, oldClip.top, oldClip.width(), oldClip.height());
    }

    public final String getName() {
        return collectText();
    }

    /**
     * Joins the names of children inside visibleRect. Before the first draw visibleRect is null,
     * the first access throws, and the text gathered so far, possibly empty, is returned.
     */
    private String collectText() {
        String result = "";
        Vector childList = children;
        int childCount = childList.size();

        try {
            for (int i = 0; i < childCount; i++) {
                Widget item;
                String text;
                if ((item = (Widget) childList.elementAt(i)).top <= visibleRect.bottom &&
                        item.bottom >= visibleRect.top &&
                        item.left <= visibleRect.right &&
                        item.right >= visibleRect.left ||
                        item.right < item.left) {
                    // Names are joined with no separator, and null names are skipped.
                    text = item.getName();
                    if (text != null) {
                        result = result + text;
                    }
                }
            }
        } catch (Exception e) {
            return result;
        }

        return result;
    }

    /**
     * Depth-first search of text fields with the given fieldId: kind 4 fills fields.first,
     * kind 5 fills fields.second, each appending its name to names. True once fields.count reaches
     * 2. count grows per match and is not reset here, so a second kind 4 field or the caller's
     * start value also counts.
     */
    public final boolean fillTextFields(int fieldId, StringPair fields, StringBuffer names) {
        if (fields == null) {
            return false;
        }

        int childCount = children.size();

        try {
            for (int i = 0; i < childCount; i++) {
                Widget child;
                // Nested boxes are searched first, and a completed pair found deeper returns true
                // at once.
                if ((child = (Widget) children.elementAt(i)) instanceof Box &&
                        ((Box) child).fillTextFields(fieldId, fields, names)) {
                    return true;
                }

                TextField textField;
                if (child instanceof TextField && (textField = (TextField) child).fieldId == fieldId) {
                    if (textField.kind == 4) {
                        System.out.println("Got number 4>>>>>");
                        names.append(textField.getName());
                        // new String(byte[]) decodes with the platform default charset.
                        fields.first = new String(textField.textBytes);
                        fields.count++;
                    } else if (textField.kind == 5) {
                        System.out.println("Got number 5>>>>>");
                        names.append(textField.getName());
                        fields.second = new String(textField.textBytes);
                        fields.count++;
                    }

                    if (fields.count >= 2) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the search with false, but fields and names keep whatever was
            // filled in so far.
            return false;
        }

        return false;
    }

    public final void setParent(Box p) {
        parent = p;
    }

    public final Box getParent() {
        return parent;
    }

    final void setContentBounds(int x, int y, int width, int height) {
        // Replaces the content rectangle. Every scroll offset in this file is derived from it.
        bounds.set(x, y, width, height);
    }

    final void moveBy(int dx, int dy) {
        // Shifts the content rectangle, which scrolls the children by dx, dy in both drawing and
        // hit testing.
        bounds.left += dx;
        bounds.top += dy;
        bounds.right += dx;
        bounds.bottom += dy;
    }

    final void applyClip() {
        // Saves the current clip, refreshes clipBounds, then clips to it. This relies on
        // updateClip leaving clipBounds non-null.
        savedClipX = PageDecoder.graphics.getClipX();
        savedClipY = PageDecoder.graphics.getClipY();
        savedClipWidth = PageDecoder.graphics.getClipWidth();
        savedClipHeight = PageDecoder.graphics.getClipHeight();
        updateClip();
        PageDecoder.graphics.setClip(clipBounds.left, clipBounds.top, clipBounds.width(), clipBounds.height());
    }

    final void restoreClip() {
        PageDecoder.graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    final int getScreenX() {
        // Sums the horizontal scroll offsets of this box and all its ancestors: an own offset of
        // -20 under a parent at -30 gives -50.
        return parent != null ? bounds.left - super.left + parent.getScreenX() : bounds.left - super.left;
    }

    final int getScreenY() {
        return parent != null ? bounds.top - super.top + parent.getScreenY() : bounds.top - super.top;
    }

    final int getScrollOffsetY() {
        // A mode 0 box contributes 0 and stops the chain, so its ancestors' offsets are not added.
        if (mode == 0) {
            return 0;
        } else {
            return parent != null ? bounds.top - super.top + parent.getScrollOffsetY() : bounds.top - super.top;
        }
    }

    final int getScrollOffsetX() {
        if (mode == 0) {
            return 0;
        } else {
            return parent != null ? bounds.left - super.left + parent.getScrollOffsetX() : bounds.left - super.left;
        }
    }

    static final Rect intersect(Rect a, Rect b) {
        Rect overlap = new Rect();
        // Edges compare with <=, so two rectangles sharing only an edge line still give a result
        // one pixel wide. E.g. lefts 0 and 5 with rights 10 and 20 give 5..10.
        overlap.left = a.left > b.left ? a.left : b.left;
        overlap.top = a.top > b.top ? a.top : b.top;
        overlap.right = a.right < b.right ? a.right : b.right;
        overlap.bottom = a.bottom < b.bottom ? a.bottom : b.bottom;
        return overlap.left <= overlap.right && overlap.top <= overlap.bottom ? overlap : null;
    }

    /**
     * Recomputes clipBounds from the root down. The root returns without touching its own
     * clipBounds, which keeps the value from its last draw. Every other box needs a non-null
     * parent. Result may be null when nothing is visible.
     */
    private void updateClip() {
        if (this == PageDecoder.currentPage.root) {
            return;
        }

        parent.updateClip();
        // Screen-space rectangle of the box, with its parent's accumulated scroll removed, the
        // same way draw places it.
        clipBounds = new Rect(super.left - parent.getScreenX(), super.top - parent.getScreenY(), getWidth(), getHeight());
        if (vScrollBar != null) {
            clipBounds.bottom -= 10;
        }

        if (hScrollBar != null) {
            clipBounds.right -= 10;
        }

        clipBounds = intersect(clipBounds, parent.clipBounds);
    }

    /**
     * Moves focus to a visible child in direction 1, 6, 2 or 5, measuring against cursorPosY and
     * cursorPosX in screen coordinates. For direction 1 it returns true even when nothing is found;
     * otherwise a miss returns false and zeroes the scroll.
     */
    public final boolean navigate(int direction) {
        int scrollAmount = 0;
        int bestIndex = -1;
        int visibleCount = visibleChildren.size();
        // These deltas turn child coordinates into the screen coordinates that cursorPosX and
        // cursorPosY use.
        int scrollDeltaX = THJava.app.getCanvas().scrollX - THJava.app.getCanvas().offsetX;
        int scrollDeltaY = THJava.app.getCanvas().scrollY - THJava.app.getCanvas().scrollOffsetY;
        int edge;
        int i;
        if (direction == 1) {
            // Moving up takes the last child in list order whose bottom is above the cursor.
            for (i = visibleCount - 1; i >= 0; i--) {
                edge = ((Widget) visibleChildren.elementAt(i)).bottom + scrollDeltaY;
                if (edge < THJava.app.getCanvas().cursorPosY) {
                    bestIndex = i;
                    // Unless bit 0x80 of the active slot is set, children further back whose
                    // bottom reaches that row are compared by horizontal centre against cursorPosX.
                    if ((TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0) {
                        // Among the items of this row, take the one nearest the cursor column
                        int rowEdge = edge;
                        int itemLeft = ((Widget) visibleChildren.elementAt(i)).left + scrollDeltaX;
                        int bestOffset = Math.abs(THJava.app.getCanvas().cursorPosX - (itemLeft
                                + (((Widget) visibleChildren.elementAt(i)).getWidth() >> 1)));

                        // Walks backward while earlier children's bottoms are at or below the
                        // first pick's bottom, switching to any whose centre is closer to
                        // cursorPosX. At index 0, raising rowEdge ends the loop. E.g. a first pick
                        // centred 60 pixels away loses to an earlier child centred 10 away.
                        while (rowEdge <= edge) {
                            if (i > 0) {
                                i--;
                                edge = ((Widget) visibleChildren.elementAt(i)).bottom + scrollDeltaY;
                                int candidateLeft = ((Widget) visibleChildren.elementAt(i)).left + scrollDeltaX;
                                int offset = Math.abs(THJava.app.getCanvas().cursorPosX
                                        - (candidateLeft + (((Widget) visibleChildren.elementAt(i)).getWidth() >> 1)));
                                if (offset < bestOffset && rowEdge <= edge) {
                                    bestOffset = offset;
                                    bestIndex = i;
                                }
                            } else {
                                rowEdge = edge + 1;
                            }
                        }
                    }
                    break;
                }
            }
        } else if (direction == 6) {
            // Moving down mirrors moving up: the first child in list order whose top is below the
            // cursor, then a forward walk across its row.
            i = 0;

            while (true) {
                if (i >= visibleCount) {
                    bestIndex = -1;
                    break;
                } else if ((edge = ((Widget) visibleChildren.elementAt(i)).top + scrollDeltaY) > THJava.app.getCanvas().cursorPosY) {
                    bestIndex = i;
                    if ((TabSlots.slotStates[THJava.activeSlot] & 0x80) == 0) {
                        // Among the items of this row, take the one nearest the cursor column
                        int rowEdge = edge;
                        int itemLeft = ((Widget) visibleChildren.elementAt(i)).left + scrollDeltaX;
                        int bestOffset = Math.abs(THJava.app.getCanvas().cursorPosX
                                - (itemLeft + (((Widget) visibleChildren.elementAt(i)).getWidth() >> 1)));

                        while (rowEdge >= edge) {
                            if (i < visibleCount - 1) {
                                i++;
                                edge = ((Widget) visibleChildren.elementAt(i)).top + scrollDeltaY;
                                int candidateLeft = ((Widget) visibleChildren.elementAt(i)).left + scrollDeltaX;
                                int offset = Math.abs(THJava.app.getCanvas().cursorPosX
                                        - (candidateLeft + (((Widget) visibleChildren.elementAt(i)).getWidth() >> 1)));
                                if (offset < bestOffset && rowEdge >= edge) {
                                    bestOffset = offset;
                                    bestIndex = i;
                                }
                            } else {
                                rowEdge = edge - 1;
                            }
                        }
                    }
                    break;
                } else {
                    i++;
                }
            }
        } else if (direction == 2) {
            i = visibleCount - 1;

            while (true) {
                if (i < 0) {
                    bestIndex = -1;
                    break;
                } else {
                    // All edges here are converted to screen coordinates.
                    int itemRight = ((Widget) visibleChildren.elementAt(i)).right + scrollDeltaX;
                    int itemTop = ((Widget) visibleChildren.elementAt(i)).top + scrollDeltaY;
                    int itemBottom = ((Widget) visibleChildren.elementAt(i)).bottom + scrollDeltaY;
                    // Sideways moves take the first child fully on that side whose vertical span
                    // strictly contains cursorPosY; no nearest-distance check.
                    if (itemRight < THJava.app.getCanvas().cursorPosX && THJava.app.getCanvas().cursorPosY > itemTop
                            && THJava.app.getCanvas().cursorPosY < itemBottom) {
                        bestIndex = i;
                        break;
                    }
                    i--;
                }
            }
        } else if (direction == 5) {
            i = 0;

            while (true) {
                if (i >= visibleCount) {
                    bestIndex = -1;
                    break;
                } else {
                    int itemLeft = ((Widget) visibleChildren.elementAt(i)).left + scrollDeltaX;
                    int itemTop = ((Widget) visibleChildren.elementAt(i)).top + scrollDeltaY;
                    int itemBottom = ((Widget) visibleChildren.elementAt(i)).bottom + scrollDeltaY;
                    if (itemLeft > THJava.app.getCanvas().cursorPosX && THJava.app.getCanvas().cursorPosY > itemTop
                            && THJava.app.getCanvas().cursorPosY < itemBottom) {
                        bestIndex = i;
                        break;
                    }
                    i++;
                }
            }
        } else {
            bestIndex = -1;
        }

        // Sideways moves leave scrollAmount at 0; only vertical moves compute one.
        i = bestIndex;
        Screen2 canvas = THJava.app.getCanvas();
        if (i != -1) {
            Widget item = (Widget) visibleChildren.elementAt(i);
            if (6 == direction) {
                // The distance from the cursor to the item's vertical middle. If getHeight() is
                // 20, then bottom 219 gives 209, and with the cursor at 150 and no scroll the
                // amount is 59.
                scrollAmount = item.bottom - (item.getHeight() >> 1) - canvas.cursorPosY
                        - canvas.scrollOffsetY + canvas.scrollY;
            } else if (1 == direction) {
                // Moving up, the amount is cursor minus item middle, so it is positive for an item
                // above the cursor.
                scrollAmount = canvas.cursorPosY - (item.top + (item.getHeight() >> 1))
                        + canvas.scrollOffsetY - canvas.scrollY;
            }

            int itemLeft = item.left + canvas.scrollX - canvas.offsetX;
            int itemRight = item.right + canvas.scrollX - canvas.offsetX;
            // Scrolls horizontally to the item's left edge when it is off screen, starts left of
            // the view, or overflows right by more than it shows. The edges are recomputed after
            // the scroll.
            if (itemRight < 0 || itemLeft > canvas.viewWidth || itemLeft < 0
                    || (itemRight > canvas.viewWidth && itemRight - canvas.viewWidth > canvas.viewWidth - itemLeft)) {
                canvas.scrollTo(item.left, canvas.scrollOffsetY - canvas.scrollY);
                itemLeft = item.left + canvas.scrollX - canvas.offsetX;
                itemRight = item.right + canvas.scrollX - canvas.offsetX;
            }

            // The shift applies to the whole sum, putting the cursor at the middle of the item's
            // on-screen part: left 20 and right 300 clipped to 240 give (20 + 240 - 1) >> 1 = 129.
            canvas.cursorPosX = itemLeft + Math.min(itemRight, canvas.getScreenWidth()) - 1 >> 1;
            canvas.setStepSize(scrollAmount);
            Screen2.focusedWidget = item;
            Screen2.cursorMode = 1;
            return true;
        } else if (direction != 1) {
            // On a miss, a non-up direction resets the step to 0 and returns false.
            canvas.setStepSize(0);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Two passes. Normal: repaints highlight of InputItems in dirtyRect, defaulting to the canvas
     * selectionRect, and with collectText gathers their text into Screen2.homeUrl. layoutOnly: clears
     * highlight of InputItems outside the canvas selectionRect and redraws their joint box, or the
     * whole map when dirtyRect is null.
     */
    public final void renderContent(Rect dirtyRect, boolean collectText, boolean layoutOnly) {
        Widget editFound = null;
        String text = null;
        String accumulated = "";
        boolean setDirty = false;
        // -1 marks "not set yet"; the loop widens these values to the union of the InputItems it
        // clears.
        short minLeft = -1;
        int minTop = -1;
        short maxRight = -1;
        int maxBottom = -1;
        // In layoutOnly mode a null dirtyRect stays null and means the whole tree.
        if (dirtyRect == null && !layoutOnly) {
            dirtyRect = THJava.app.getCanvas().selectionRect;
        }

        for (int idx = 0; idx < children.size(); idx++) {
            Widget child;
            if ((child = (Widget) children.elementAt(idx)) instanceof ThemeChooser) {
                // The ThemeChooser is remembered so it can be redrawn before each newly
                // highlighted InputItem.
                if (!layoutOnly) {
                    // editFound is set only by a ThemeChooser earlier in children; an InputItem
                    // reaching the draw below relies on one having been seen first.
                    editFound = child;
                }
            } else if (child instanceof Box) {
                if (!layoutOnly) {
                    // Nested boxes are handled only where they overlap dirtyRect; in layoutOnly
                    // mode with no dirtyRect, every nested box is handled.
                    if (dirtyRect.overlapArea(child) > 0) {
                        ((Box) child).renderContent(dirtyRect, collectText, layoutOnly);
                    }
                } else if (dirtyRect != null && dirtyRect.overlapArea(child) > 0 || dirtyRect == null) {
                    ((Box) child).renderContent(dirtyRect, collectText, layoutOnly);
                }
            } else if (child instanceof InputItem) {
                if (!layoutOnly) {
                    if (dirtyRect.overlapArea(child) > 0) {
                        // Only mode 0 items are highlighted. highlightMode 2 marks them as done,
                        // so later passes do not redraw them.
                        if (child instanceof InputItem && ((InputItem) child).mode == 0) {
                            if (((InputItem) child).highlightMode != 2) {
                                THJava.app.getCanvas().pointerState = 1;
                                ((InputItem) child).highlightMode = 2;

                                // The viewport is the on-screen region in page coordinates, so
                                // items scrolled out of view change state without being redrawn.
                                Rect viewport = new Rect(-THJava.app.getCanvas().scrollX, -THJava.app.getCanvas().scrollY,
                                        THJava.app.getCanvas().screenWidth, THJava.app.getCanvas().screenHeight);
                                if (viewport.overlapArea(child) > 0) {
                                    editFound.draw();
                                    child.draw();
                                }
                            }

                            if (collectText) {
                                if (child.flags == 4) {
                                    // Text is zero-terminated; decode only up to the terminator
                                    int length;
                                    // Only items with flags == 4 are cut at the first zero byte;
                                    // other items decode their whole array.
                                    for (length = 0; ((InputItem) child).text[length] != 0; length++) {
                                    }

                                    byte[] section = new byte[length];
                                    System.arraycopy(((InputItem) child).text, 0, section, 0, length);
                                    text = BitmapFont.decode(section);
                                } else {
                                    text = BitmapFont.decode(((InputItem) child).text);
                                }
                            }
                        }

                        // Each piece of text is followed by a space, and the trailing space is
                        // trimmed at the end.
                        if (collectText) {
                            if (text != null) {
                                accumulated = accumulated + text;
                                accumulated = accumulated + " ";
                            }

                            text = null;
                        }
                    }
                } else if (dirtyRect != null && dirtyRect.overlapArea(child) > 0
                        && THJava.app.getCanvas().selectionRect.overlapArea(child) == 0 || dirtyRect == null) {
                    ((InputItem) child).highlightMode = 0;
                    // Items cleared here are inside dirtyRect but outside the canvas selection, or
                    // every item when there is no dirtyRect.
                    setDirty = true;
                    if (child.top < minTop || minTop == -1) {
                        minTop = child.top;
                    }

                    if (child.bottom > maxBottom || maxBottom == -1) {
                        maxBottom = child.bottom;
                    }

                    if (child.left < minLeft || minLeft == -1) {
                        minLeft = child.left;
                    }

                    if (child.right > maxRight || maxRight == -1) {
                        maxRight = child.right;
                    }
                }
            } else if (child instanceof TextField && collectText && !layoutOnly
                    && dirtyRect.overlapArea(child) > 0) {
                TextField field;
                // Kind 5 fields contribute no text.
                if ((field = (TextField) child).kind != 5) {
                    text = BitmapFont.decode(field.textBytes);
                }

                if (text != null) {
                    accumulated = accumulated + text;
                    accumulated = accumulated + " ";
                }

                text = null;
            }
        }

        if (!layoutOnly) {
            String trimmed;
            if (collectText) {
                trimmed = accumulated.trim();
                // homeUrl is overwritten only when the gathered text is not blank.
                if (trimmed.length() > 0) {
                    Screen2.homeUrl = trimmed;
                }
            }
        } else if (setDirty) {
            // Converts the union of cleared items to screen coordinates, with a 1-pixel margin and
            // left/top clamped at 0. The page is rendered for just that area, then its earlier
            // screen rectangle is set back.
            if (dirtyRect != null) {
                Rect savedBounds = PageDecoder.currentPage.bounds;
                int left;
                if (minLeft + THJava.app.getCanvas().scrollX > 0) {
                    left = minLeft + THJava.app.getCanvas().scrollX - 1;
                } else {
                    left = 0;
                }

                int right;
                if (maxRight + THJava.app.getCanvas().scrollX
                        - THJava.app.getCanvas().offsetX > THJava.app.getCanvas().screenWidth) {
                    right = maxRight + THJava.app.getCanvas().scrollX - 1;
                } else {
                    right = THJava.app.getCanvas().screenWidth;
                }

                int top;
                if (minTop + THJava.app.getCanvas().scrollY > 0) {
                    top = minTop + THJava.app.getCanvas().scrollY - 1;
                } else {
                    top = 0;
                }

                int bottom;
                if (maxBottom + THJava.app.getCanvas().scrollY > 0) {
                    bottom = maxBottom + THJava.app.getCanvas().scrollY - 1;
                } else {
                    bottom = THJava.app.getCanvas().screenHeight;
                }

                // Width and height add 2 for the margin; e.g. left 9 and right 50 give 43.
                PageDecoder.currentPage.setScreenRect(left, top, right - left + 2, bottom - top + 2);
                PageDecoder.currentPage.setViewport(-THJava.app.getCanvas().scrollX, -THJava.app.getCanvas().scrollY,
                        THJava.app.getCanvas().screenWidth, THJava.app.getCanvas().screenHeight);
                PageDecoder.currentPage.render();
                PageDecoder.currentPage.setScreenRect(savedBounds.left, savedBounds.top, savedBounds.width(), savedBounds.height());
            } else {
                // With no dirtyRect the whole page is rendered, with autoRedraw forced on for the
                // call and then put back.
                boolean oldAutoRedraw = Screen2.autoRedraw;
                Screen2.autoRedraw = true;
                THJava.app.getCanvas().renderPage();
                Screen2.autoRedraw = oldAutoRedraw;
            }
        }
    }
}
