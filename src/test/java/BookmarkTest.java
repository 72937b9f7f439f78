import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// Bookmarks saved into five slots of the record store and opened again.
public class BookmarkTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    // the record of a bookmark slot: {1, slot, surah, verse in four nibbles}, or null
    static byte[] slot(int n) throws Exception {
        // Opened with create set, so an empty store gives null rather than an exception.
        RecordStore rs = RecordStore.openRecordStore("AHUPQRS_record", true);
        try {
            for(int i = 1; i <= rs.getNumRecords(); ++i) {
                byte[] r = rs.getRecord(i);
                if(r[0] == 1 && r[1] == n) return r;
            }
            return null;
        } finally {
            rs.closeRecordStore();
        }
    }

    static int verse(byte[] r) {
        // The verse is split over four nibbles, most significant first, e.g. verse 286 = 0x011E is
        // stored as 0, 1, 1, 14.
        return (r[3] << 12) | (r[4] << 8) | (r[5] << 4) | r[6];
    }

    static int topVerse() {
        // Same as BibleMidlet.topVerse: the entry after the page start is the page's first line.
        return BibleMidlet.entryVerses[BibleMidlet.pageStarts[BibleMidlet.shownPage] + 1];
    }

    // the page shown holds the first line of the verse
    static void assertPageHolds(int verse) {
        int start = BibleMidlet.verseStarts[verse];
        // The first line of the verse lies on the page shown and before the next page's start.
        assertTrue(BibleMidlet.pageStarts[BibleMidlet.shownPage] <= start && start < BibleMidlet.pageStarts[BibleMidlet.shownPage + 1]);
    }

    // opens the bookmark list with a reading command, moves to a slot and selects it
    static void pick(String command, int n) throws Exception {
        Phone.command(command);
        Phone.waitForScreen(BookmarkCanvas.class);
        Phone.idle();
        // The list starts on slot 1, so slot n is n - 1 rows down.
        Phone.keys(Canvas.DOWN, n - 1);
        Phone.command("Select");
    }

    @Test
    public void saveOverwriteAndGotoBookmarks() throws Exception {
        Phone.open(67);
        // Nothing is saved yet, so the canvas has no Goto Bookmark command.
        assertNull(Phone.command(Phone.main, "Goto Bookmark"));
        // Two pages on, so the saved verse is not 1 and a wrong jump shows.
        Phone.keys(Canvas.DOWN, 2);
        int v67 = topVerse();
        assertTrue(v67 > 1);
        pick("Save Bookmark", 2);
        Phone.waitForScreen(BibleMidlet.class);
        byte[] r = slot(2);
        assertEquals(67, r[2]);
        assertEquals(v67, verse(r));

        Phone.open(113);	// the next load offers Goto Bookmark
        Phone.keys(Canvas.DOWN, 2);
        int v113 = topVerse();
        pick("Save Bookmark", 2);	// slot 2 is taken: ask first
        Phone.waitForScreen(Form.class);
        assertEquals("Overwrite Bookmark", Phone.current().getTitle());
        Phone.command("No");
        Phone.waitForScreen(BookmarkCanvas.class);
        assertEquals(67, slot(2)[2]);
        Phone.command("Select");
        Phone.waitForScreen(Form.class);
        Phone.command("Yes");
        Phone.waitForScreen(BibleMidlet.class);
        assertEquals(113, slot(2)[2]);
        assertEquals(v113, verse(slot(2)));

        Phone.open(67);
        // A different page than before, so slot 4 and slot 2 hold different verses.
        Phone.keys(Canvas.DOWN, 5);
        v67 = topVerse();
        pick("Save Bookmark", 4);	// an empty slot is saved without asking
        Phone.waitForScreen(BibleMidlet.class);
        assertEquals(67, slot(4)[2]);

        Phone.open(1);
        pick("Goto Bookmark", 4);
        Phone.waitReading();
        Phone.shot();
        assertEquals(67, BibleMidlet.bookIndex);
        assertPageHolds(v67);
        pick("Goto Bookmark", 2);
        Phone.waitReading();
        Phone.shot();
        assertEquals(113, BibleMidlet.bookIndex);
        assertPageHolds(v113);
        int page = BibleMidlet.shownPage;

        Phone.command("Goto Bookmark");	// Cancel returns to the page being read
        Phone.waitForScreen(BookmarkCanvas.class);
        Phone.command("Cancel");
        Phone.waitForScreen(BibleMidlet.class);
        assertTrue(Phone.main.readingMode && BibleMidlet.ready);
        assertEquals(page, BibleMidlet.shownPage);
    }
}
