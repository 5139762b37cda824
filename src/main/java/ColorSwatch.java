/**
 * Draws nothing itself. draw only sets the current colour for what paints next.
 */
final class ColorSwatch extends Widget {
    int color;

    ColorSwatch(int color) {
        this.color = color;
        this.reset();
    }

    final void onFocusChanged(boolean flag) {
        draw();
    }

    final void draw() {
        PageDecoder.graphics.setColor(this.color);
    }
}
