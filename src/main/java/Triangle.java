/**
 * Fills a shape in the current colour, relative to the parent's screen origin. In mode 1, set by
 * the six-point constructor, it fills a triangle whose first two vertices reuse left, top, right
 * and bottom. In mode 0 it fills the widget's rectangle. Losing focus redraws it, and gaining
 * focus passes it to the canvas's drawLayer with 1.
 */
final class Triangle extends Widget {
    byte mode = 0;
    short thirdX;
    int thirdY;

    Triangle(int x, int y, int width, int height, Box parent) {
        this.setBounds(x, y, width, height);
        this.parent = parent;
    }

    Triangle(int x1, int y1, int x2, int y2, int x3, int y3, Box parent) {
        this.left = (short)x1;
        this.top = y1;
        this.right = (short)x2;
        this.bottom = y2;
        this.thirdX = (short)x3;
        this.thirdY = y3;
        this.mode = 1;
        this.parent = parent;
    }

    final void onFocusChanged(boolean focused) {
        if (!focused) {
            draw();
        } else {
            THJava.app.getCanvas().drawLayer(this, 1, null);
        }
    }

    final void draw() {
        if (mode == 1) {
            int px = parent.getScreenX();
            int py = parent.getScreenY();
            PageDecoder.graphics.fillTriangle(left - px, top - py, right - px, bottom - py, thirdX - px, thirdY - py);
        } else if (mode == 0) {
            Screen2.fillClipped(left - parent.getScreenX(), top - parent.getScreenY(), getWidth(), getHeight(), PageDecoder.graphics);
        }
    }
}
