/*
 * JUnit tests that open surahs through Phone, press keys and give commands, then check the static
 * fields of BibleMidlet and the pixels of screenshots. firstEntry and lastEntry turn pageStarts
 * into the inclusive range of entries on the shown page, and ink tests a box of a screenshot for
 * one colour. The midlet's state is static and shared by all tests, so each test first opens a
 * surah or goes to the index.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

// Reading a surah in pages, moving between surahs, the three layouts.
public class ReadingTest {

    /**
     * Runs once, before any test of the class, so all tests share one booted midlet.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    // true when a pixel of the colour lies in the box
    static boolean ink(Image img, int x0, int y0, int x1, int y1, int colour) {
        // The box is half-open, so x1 and y1 are excluded; a box of zero width or height gives an
        // empty array, and the method returns false.
        int w = x1 - x0, h = y1 - y0;
        int[] rgb = new int[w * h];
        // With scanlength w, the pixels are stored row by row: pixel (x0 + i, y0 + j) lands at
        // index j * w + i.
        img.getRGB(rgb, 0, w, x0, y0, w, h);
        // The mask drops the alpha byte, so an opaque black 0xFF000000 matches the colour
        // 0x000000.
        for(int i = 0; i < rgb.length; ++i) if((rgb[i] & 0xFFFFFF) == colour) return true;
        return false;
    }

    // first and last entry on the page shown
    static int firstEntry() {
        // Entries are 1-based, and pageStarts[p] holds the last entry before page p; if
        // pageStarts[2] were 5, page 2 would start at entry 6.
        return BibleMidlet.pageStarts[BibleMidlet.shownPage] + 1;
    }

    static int lastEntry() {
        // The next page's start can exceed entryCount, so min keeps the last page inside the entry
        // arrays.
        return Math.min(BibleMidlet.pageStarts[BibleMidlet.shownPage + 1], BibleMidlet.entryCount);
    }

    @Test
    public void surahIsLaidOutFromItsFileAndDrawnInPages() throws Exception {
        Phone.open(112);
        BibleMidlet m = Phone.main;
        assertEquals("112. Al-Ikhlas (The Sincerity)", BibleMidlet.chapterTitle);
        assertEquals(4, BibleMidlet.verseCount);
        // The last entry's verse number equals verseCount, so verse 4 runs to the end of the entry
        // list.
        assertEquals(4, BibleMidlet.entryVerses[BibleMidlet.entryCount]);
        assertEquals(2, BibleMidlet.entryKinds[BibleMidlet.entryCount]);	// last line: Urdu of verse 4
        assertEquals(1, BibleMidlet.entryKinds[1]);	// first line: Arabic of verse 1
        // More than one page is needed for the DOWN key below to reach page 2.
        assertTrue(BibleMidlet.pageCount > 1);
        assertEquals(1, BibleMidlet.shownPage);
        Image page1 = Phone.shot();
        // The left strip above topY holds no black here, while the strip of the first line below
        // it does.
        assertFalse(ink(page1, 0, 0, 10, m.topY, 0x000000));	// title image above verse 1
        assertTrue(ink(page1, 0, m.topY, 10, m.topY + m.lineHeight, 0x000000));	// its number
        assertTrue(ink(page1, m.textX, m.topY, m.screenWidth, m.screenHeight - m.footerHeight, 0x009910));	// verse-end marker
        assertTrue(ink(page1, 0, m.screenHeight - m.footerHeight, m.screenWidth, m.screenHeight, 0x009910));	// footer title
        assertFalse(ink(page1, 0, 0, m.screenWidth, m.screenHeight, 0xDDFFDD));
        Phone.key(Canvas.DOWN);	// verse 2 starts on page 2, shaded
        assertEquals(2, BibleMidlet.entryVerses[lastEntry()]);
        // The check starts at y = 2, just below the top edge, and ends above the footer, where
        // page 2's shading of verse 2 is drawn.
        assertTrue(ink(Phone.shot(), m.textX, 2, m.screenWidth, m.screenHeight - m.footerHeight, 0xDDFFDD));

        Phone.open(1);	// no title image on surah 1
        // Without a title image, black appears within the first line height plus two pixels from
        // the top.
        assertTrue(ink(Phone.shot(), 0, 0, 10, m.lineHeight + 2, 0x000000));
    }

    @Test
    public void headerOfOneVerseWithALatin1Name() throws Exception {
        Phone.open(108);	// test data: c="1", a name ending in byte 0xE9
        assertEquals(1, BibleMidlet.verseCount);
        assertEquals(1, BibleMidlet.entryVerses[BibleMidlet.entryCount]);
        // The byte 0xE9 reaches the title as the character U+00E9, so the name is read one byte
        // per character.
        assertTrue(BibleMidlet.chapterTitle.endsWith("(Abundance \u00e9)"));
    }

    @Test
    public void pageKeysStopAtTheFirstAndLastPage() throws Exception {
        Phone.open(67);
        int pages = BibleMidlet.pageCount;
        for(int p = 2; p <= pages; ++p) {
            // Even steps use DOWN and odd steps use RIGHT, so each of these keys is shown to move
            // forward one page.
            Phone.key(p % 2 == 0 ? Canvas.DOWN : Canvas.RIGHT);
            assertEquals(p, BibleMidlet.shownPage);
            // Every page must hold at least one entry.
            assertTrue(firstEntry() <= lastEntry());
        }
        assertEquals(30, BibleMidlet.entryVerses[lastEntry()]);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.RIGHT);
        // The two extra presses on the last page leave it there.
        assertEquals(pages, BibleMidlet.shownPage);
        Phone.keys(Canvas.UP, pages / 2);
        // Together the UP and LEFT presses number more than pages - 1, so the test also checks
        // that the first page is a stop.
        Phone.keys(Canvas.LEFT, pages);
        assertEquals(1, BibleMidlet.shownPage);
    }

    @Test
    public void nextPreviousAndAMissingSurah() throws Exception {
        Phone.open(112);
        Phone.command("Next Surah");
        Phone.waitReading();
        // bookIndex is the surah number itself: 112 plus one gives 113.
        assertEquals(113, BibleMidlet.bookIndex);
        assertTrue(BibleMidlet.chapterTitle.startsWith("113. Al-Falaq"));
        Phone.command("Previous Surah");
        Phone.waitReading();
        Phone.command("Previous Surah");	// 111 is not shipped
        Phone.waitForScreen(Alert.class);
        Thread.sleep(300);	// the loader sets the main canvas current after the alert
        // After the pause, the alert must still be current, or be current again.
        Phone.waitForScreen(Alert.class);
        assertEquals("Could not load chapter! Installation seems to be corrupt", ((Alert) Phone.current()).getString());
        Phone.dismissAlert();
        Phone.waitForScreen(BibleMidlet.class);
        assertFalse(BibleMidlet.ready);	// the index is drawn
    }

    @Test
    public void cancelOnTheLoaderAndIndexReturnToTheIndex() throws Exception {
        Phone.open(87);
        ChapterLoader loader = Phone.main.chapterLoader;
        Phone.act(loader, Phone.command(loader, "Cancel"));
        Phone.waitForScreen(BibleMidlet.class);
        assertFalse(BibleMidlet.ready);
        // A cancelled load leaves no chapter title.
        assertNull(BibleMidlet.chapterTitle);
        Phone.open(87);
        Phone.command("Index");
        // The Index command leaves reading mode at once.
        assertFalse(Phone.main.readingMode);
        // The reading commands are removed later, so the test polls until Next Surah is gone from
        // the main screen.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.command(Phone.main, "Next Surah") == null;
            }
        });
    }

    @Test
    public void eachLayoutReloadsAtTheVerseOnTop() throws Exception {
        int[] kinds = {0, 2, 1};	// layout 1 Urdu lines only, 2 Arabic only, 0 both
        // Layouts 1 and 2 are checked in the loop; after 2 comes (2 + 1) % 3 = 0, which ends the
        // loop, and layout 0 is checked below.
        for(int layout = 1; layout != 0; layout = (layout + 1) % 3) {
            Phone.open(67);
            // Page 2 is used so that the verse on top is not simply the first verse of the surah.
            Phone.key(Canvas.DOWN);
            final int verse = BibleMidlet.entryVerses[firstEntry()];
            Phone.command("Layout");
            Phone.waitForScreen(List.class);
            Phone.choose(layout);
            Phone.waitReading();
            Phone.shot();
            assertEquals(layout, Phone.main.layoutMode);
            int first = firstEntry(), last = lastEntry();
            // verseStarts follows the same rule as pageStarts, so verseStarts[verse] + 1 is the
            // verse's first entry, and it must fall on the reloaded page.
            assertTrue(BibleMidlet.verseStarts[verse] + 1 >= first && BibleMidlet.verseStarts[verse] + 1 <= last);
            for(int e = first; e <= last; ++e) {
                // Only entries whose range is non-negative are checked for the layout's kind.
                if(BibleMidlet.entryRanges[e] >= 0) assertEquals(kinds[layout], BibleMidlet.entryKinds[e]);
            }
        }
        Phone.command("Layout");
        Phone.waitForScreen(List.class);
        Phone.choose(0);
        Phone.waitReading();
        Phone.shot();
        // In layout 0, both Arabic (kind 1) and Urdu (kind 2) entries must appear somewhere in the
        // surah.
        boolean arabic = false, urdu = false;
        for(int e = 1; e <= BibleMidlet.entryCount; ++e) {
            arabic |= BibleMidlet.entryKinds[e] == 1;
            urdu |= BibleMidlet.entryKinds[e] == 2;
        }
        assertTrue(arabic && urdu);
    }
}
