/*
 * Tracks a current page within a page count, both kept at least 1 with the page clamped into
 * range, and draws a grey track with a green thumb whose size and position follow them; callers
 * move the page and then call draw, and the pointer helpers map a y coordinate back to a page or
 * test whether it hits the thumb.
 */
import javax.microedition.lcdui.Graphics;

// Vertical scroll bar at the right edge of the lists: one step a page.
public class ScrollBar {

    private int barX = 0;
    private int barY = 0;
    private int barWidth = 0;
    private int barHeight = 0;
    private int pageCount = 1;
    private int page = 1;

    public ScrollBar(int x, int y, int width, int height) {
        barX = x;
        barY = y;
        barWidth = width;
        barHeight = height;
    }

    public void setPageCount(int count) {
        // Re-clamping the current page keeps it valid when the count shrinks below it.
        pageCount = count < 1 ? 1 : count;
        setPage(page);
    }

    public void setPage(int p) {
        page = p < 1 ? 1 : (p > pageCount ? pageCount : p);
    }

    public void pageUp() {
        setPage(page - 1);
    }

    public void pageDown() {
        setPage(page + 1);
    }

    //--- Thumb height and top ---//
    private int thumbHeight() {
        int h = barHeight / pageCount;
        return h < 6 ? 6 : h;
    }

    private int thumbY() {
        if(pageCount == 1) return barY;
        // The thumb travels the track height minus its own height; with height 100 and 5 pages it
        // is 20 high and page 3 starts 2*80/4 = 40 below the top, so the last page ends flush with
        // the bottom.
        return barY + (page - 1) * (barHeight - thumbHeight()) / (pageCount - 1);
    }

    public void draw(Graphics g) {
        g.setColor(0xDDDDDD);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(0x009910);
        g.fillRect(barX + 1, thumbY(), barWidth - 1, thumbHeight());
    }

    public boolean contains(int x, int y) {
        return x >= barX && x < barX + barWidth && y >= barY && y < barY + barHeight;
    }

    public boolean isOnHandle(int x, int y) {
        return contains(x, y) && y >= thumbY() && y < thumbY() + thumbHeight();
    }

    public int pageAt(int y) {
        int p = 1 + (y - barY) * pageCount / barHeight;
        return p < 1 ? 1 : (p > pageCount ? pageCount : p);
    }
}
