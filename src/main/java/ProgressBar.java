/*
 * Keeps progress state for each tab slot and draws the bar for the slot in index. setProgress
 * turns a percentage into a filled pixel width and an "N%" label. draw copies its bounds from the
 * selected tab, then paints a border, a white background and the filled part, with the percent
 * label at the right. String 150 is drawn twice under clips that split it at the filled edge,
 * white over the filled part and black over the rest. value is the step counter that
 * AnimationThread advances and passes to setProgress.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
    private short height = 0, x = 0, width, y;
    private String[] labels = new String[THJava.maxSlots];
    /**
     * Width of string 150 for each slot; it is measured only while the stored value is not
     * positive.
     */
    static int[] lastLabelWidth = new int[THJava.maxSlots];
    int[] filled = new int[THJava.maxSlots];

    short[] value = new short[THJava.maxSlots];
    short[] percent = new short[THJava.maxSlots];
    short[] shownPercent = new short[THJava.maxSlots];

    public static boolean[] busy = new boolean[THJava.maxSlots];
    /**
     * The slot that draw paints.
     */
    byte index = 0;

    public ProgressBar() {
        // Used until refreshMetrics takes the tab bounds on the first draw.
        this.width = (short) THJava.app.getCanvas().viewWidth;
        for (int i = 0; i < THJava.maxSlots; i++) {
            this.shownPercent[i] = this.percent[i] = this.value[i] = 0;
            this.filled[i] = 0;
            busy[i] = false;
            this.labels[i] = "0%";
        }
    }

    final void refreshMetrics() {
        Rect r = THJava.tabBar.getSelectedBounds();
        this.x = (short) r.left;
        this.y = (short) r.top;
        this.width = (short) r.width();
        this.height = (short) r.height();
    }

    public final void setProgress(int slot, int percent) {
        if (percent > 100) percent = 100;
        // Width 200 at 40 percent fills 80 pixels and shows "40%".
        this.filled[slot] = percent * this.width / 100;
        this.labels[slot] = new StringBuffer().append("").append(percent).append("%").toString();
        this.percent[slot] = (short) percent;
    }

    public final void draw(Graphics g) {
        // Draws only when the slot's state has bit 2 set and the slot is busy or belongs to the
        // active request.
        if ((TabSlots.slotStates[this.index] & 2) == 0) return;
        if (!busy[this.index] && (TabRequest.active == null || TabRequest.active.index != this.index)) return;
        if (PageDecoder.activeFont == null) return;

        if (ProgressBar.lastLabelWidth[this.index] <= 0) {
            if (PageDecoder.activeFont != null) {
                // Screens 150 pixels wide or narrower measure the string in size 1, others in size
                // 2.
                int sz = (THJava.app.getCanvas().screenWidth <= 150) ? 1 : 2;
                BitmapFont labelFont = PageDecoder.selectFont(sz, false);
                Label str = Strings.getString(150);
                ProgressBar.lastLabelWidth[this.index] = str.measureWidth(labelFont, null);
            }
        }
        try {
            // On failure the previous bounds are kept.
            refreshMetrics();
        } catch (Exception e) {
        }
        this.shownPercent[this.index] = this.percent[this.index];
        g.setColor(0);
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        g.setColor(16777215);
        g.fillRect(this.x + 1, this.y + 1, this.width - 2, this.height - 2);
        g.setColor(3368652);
        // The filled part sits inside the one-pixel border, so it is two pixels narrower than
        // filled.
        g.fillRect(this.x + 1, this.y + 1, this.filled[this.index] - 2, this.height - 2);
        BitmapFont font = PageDecoder.xlargeFont;
        int labelW = font.stringWidth(this.labels[this.index]);
        int remaining = this.width - labelW;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setColor(0);
        font.drawText(g, this.labels[this.index], this.x + this.width - labelW - 10, this.y + 3 + font.getLineHeight());
        g.setColor(16777215);
        g.setClip(this.x + 1, this.y + 1, this.filled[this.index] - 2, this.height - 2);
        // The centred text is drawn only if it fits in the space left of the percent label: width
        // 200, label 30 and text 100 give lx = x + 35.
        if (remaining > ProgressBar.lastLabelWidth[this.index]) {
            int lx = this.x + ((remaining - ProgressBar.lastLabelWidth[this.index]) >> 1);
            if (lx + ProgressBar.lastLabelWidth[this.index] >= this.x + remaining) lx = this.x;
            Strings.getString(150).draw(g, lx, this.y + 3, font, 0);
            g.setColor(0);
            // The second pass covers the unfilled part, so the text changes colour where the fill
            // ends.
            g.setClip(this.x + this.filled[this.index] - 1, this.y + 1, this.width - this.filled[this.index], this.height - 2);
            Strings.getString(150).draw(g, lx, this.y + 3, font, 0);
        }
        // Puts back the caller's clip after the two clipped passes.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
