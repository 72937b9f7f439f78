/*
 * Tests of the topic menu: topic(n) opens the nth topic by keys, the resulting VerseListCanvas is
 * paged with Goto commands, and View verse loads the chosen verse into the reader. Other cases
 * check a verse from a surah that fails to load, choosing a row by pointer, and Back from the menu
 * leading to the index.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// The topic menu, a topic's verse list and a verse opened from it.
public class TopicTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    // opens topic n (1-based) from the menu with the keys
    static VerseListCanvas topic(int n) throws Exception {
        Phone.command("Topics");
        Phone.waitForScreen(TopicScreen.class);
        // The test relies on twelve UP presses moving the cursor to the first row, wherever it
        // was, before it counts down n - 1 rows.
        Phone.keys(Canvas.UP, 12);
        Phone.keys(Canvas.DOWN, n - 1);
        Phone.key(Canvas.FIRE);
        Phone.waitForScreen(VerseListCanvas.class);
        return (VerseListCanvas) Phone.current();
    }

    @Test
    public void praiseListsItsVersesInPagesAndOpensOne() throws Exception {
        Phone.index();
        VerseListCanvas list = topic(3);
        // topicIndex is 0-based, so the third topic gives 2.
        assertEquals(2, Phone.main.topicIndex);
        assertEquals(19, BibleMidlet.surahCount);
        // The page count rounds up: with 8 items a page, (19 + 7) / 8 = 3 pages.
        assertEquals((19 + list.itemsPerPage - 1) / list.itemsPerPage, BibleMidlet.pageCount);
        Phone.command("Goto End");
        assertEquals(19, list.sel);
        assertEquals(BibleMidlet.pageCount, Phone.main.pageNum);
        Phone.command("Goto Start");
        assertEquals(1, list.sel);
        // sel is 1-based, so sixteen DOWN presses from 1 select item 17.
        Phone.keys(Canvas.DOWN, 16);	// 67:1
        Phone.command("View verse");
        Phone.waitReading();
        Phone.shot();
        assertEquals(67, BibleMidlet.bookIndex);
        assertEquals(1, BibleMidlet.selectedVerse);
        // Verse 1 of surah 67 lies on the first page.
        assertEquals(1, BibleMidlet.shownPage);

        list = topic(3);
        Phone.command("Goto End");	// 110:3
        Phone.command("View verse");
        Phone.waitReading();
        Phone.shot();
        assertEquals(110, BibleMidlet.bookIndex);
        assertEquals(3, BibleMidlet.selectedVerse);
        int start = BibleMidlet.verseStarts[3];
        // Verse 3 must start on the page that is shown.
        assertTrue(BibleMidlet.pageStarts[BibleMidlet.shownPage] <= start && start < BibleMidlet.pageStarts[BibleMidlet.shownPage + 1]);
    }

    @Test
    public void aVerseNotShippedAndTheWayBack() throws Exception {
        Phone.index();
        topic(1);	// Faith, 2:139
        Phone.command("View verse");
        Phone.idle();
        assertEquals("Could not load chapter! Installation seems to be corrupt", ((Alert) Phone.current()).getString());
        Phone.dismissAlert();
        Phone.waitForScreen(BibleMidlet.class);
        // After the failed load the index is shown, not a chapter.
        assertFalse(BibleMidlet.ready);

        Phone.open(112);
        topic(12);	// every row can be reached
        // The twelfth row gives topicIndex 11.
        assertEquals(11, Phone.main.topicIndex);
        Phone.command("Topics");
        Phone.waitForScreen(TopicScreen.class);
        // The tap's y is five line heights plus 4 down, which selects the fifth row, so topicIndex
        // becomes 4.
        Phone.tap(20, Phone.main.lineHeight * 5 + 4);	// row 5 by pointer
        Phone.key(Canvas.FIRE);
        Phone.waitForScreen(VerseListCanvas.class);
        assertEquals(4, Phone.main.topicIndex);
        Phone.command("Topics");
        Phone.waitForScreen(TopicScreen.class);
        Phone.command("Back");	// through resetView: the index, not the page read before
        Phone.waitForScreen(BibleMidlet.class);
        assertFalse(Phone.main.readingMode);
    }
}
