/*
 * Checks the surah index on the booted emulator: the 114 names, the six index commands, and how
 * the highlight row and scroll bar thumb follow the cursor across pages, found by reading pixels
 * of painted shots. It also walks from About to its form and back. Phone.boot runs once for the
 * class, and each test first returns to the index.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

// The surah index the program starts on, and the About screen.
public class IndexTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    /**
     * Reads one pixel and drops the alpha byte, so the result compares with colours such as
     * 0xDDFFDD.
     */
    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void indexMovesTheCursorAndTurnsPagesWithTheScrollBar() throws Exception {
        Phone.index();
        assertEquals(114, BibleMidlet.bookNames.length);
        assertEquals("Al-Ikhlas", BibleMidlet.bookNames[111]);
        for(String label : new String[] {"Search", "Topics", "Tafsir", "Layout", "About", "Exit"}) {
            assertNotNull(label, Phone.command(Phone.main, label));
        }
        BibleMidlet m = Phone.main;
        // Uses the same formula as the BibleMidlet constructor, so the row positions below match
        // the painted ones.
        int rows = (m.screenHeight - m.lineHeight - 1) / m.lineHeight;
        // One pixel inside the first row's highlight band, which begins at lineHeight + 1.
        int firstRow = m.lineHeight + 2;
        // One pixel inside the band of the last row on the page.
        int lastRow = m.lineHeight + 1 + (rows - 1) * m.lineHeight + 1;
        // Two pixels in from the right edge, inside the scroll bar strip.
        int barX = m.screenWidth - 2;
        Image page1 = Phone.shot();
        assertEquals(0xDDFFDD, pixel(page1, 100, firstRow));	// cursor on surah 1
        assertEquals(0x009910, pixel(page1, barX, m.lineHeight + 2));	// thumb at the top
        Phone.keys(Canvas.DOWN, rows - 1);
        Image bottom = Phone.shot();
        assertEquals(0xDDFFDD, pixel(bottom, 100, lastRow));
        assertEquals(0xFFFFFF, pixel(bottom, 100, firstRow));
        // One step past the last row turns to page 2, where the highlight is on the first row
        // again and the thumb leaves the top.
        Phone.key(Canvas.DOWN);	// next page
        Image page2 = Phone.shot();
        assertEquals(0xDDFFDD, pixel(page2, 100, firstRow));
        assertFalse(0x009910 == pixel(page2, barX, m.lineHeight + 2));
        // The cursor stops at 114, so the extra presses only keep it on the last page, where the
        // thumb reaches the bottom.
        Phone.keys(Canvas.DOWN, 200);	// stops at 114, on the last page
        assertEquals(0x009910, pixel(Phone.shot(), barX, m.screenHeight - 2));
        Phone.keys(Canvas.UP, 200);
        assertEquals(0xDDFFDD, pixel(Phone.shot(), 100, firstRow));
    }

    @Test
    public void aboutShowsTheExpiryDateAndBackReturns() throws Exception {
        Phone.index();
        Phone.command("About");
        Phone.waitForScreen(AboutScreen.class);
        // The test expects FIRE on the About screen to lead to a form.
        Phone.key(Canvas.FIRE);
        Phone.waitForScreen(Form.class);
        Form about = (Form) Phone.current();
        assertEquals("About Quran Reader Pro", about.getTitle());
        String text = ((StringItem) about.get(1)).getText();
        // The text must end with the main canvas's expiryDate field, so changing that field
        // changes what is shown.
        assertTrue(text, text.endsWith("This copy expires on: " + Phone.main.expiryDate));
        Phone.command("Back");
        Phone.waitForScreen(AboutScreen.class);
        Phone.command("Back");
        Phone.waitForScreen(BibleMidlet.class);
    }
}
