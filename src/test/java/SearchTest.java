import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The search form, the keyboards and the results of SearchCanvas.
// The sample text holds the Arabic word 31 32 33 in every verse of 67 and 87 and in 112:1,
// the words 34 35 36 and 37 34 31 in 1:1-4, 113:2, 113:4 and 114:1 (next to each other
// in 1:4 and 113:2), and the Urdu word 41 42 43 in 110:1-3 and 112:2.
public class SearchTest {

    /**
     * Glyph numbers start at 1 (key = g - 1), so 0 is free to mean the space key.
     */
    static final int SPACE = 0;
    static int row, col;	// keyboard cursor

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    static void move(int r, int c, boolean urdu) throws Exception {
        // On the Arabic keyboard DOWN from row 3 wraps to row 0.
        if(!urdu && row == 3) {
            Phone.key(Canvas.DOWN);	// the bottom row wraps to the top
            row = 0;
        }
        // On the Arabic keyboard row 3 is only entered from row 2 at the wanted column, so the
        // column is reached on row 2 first.
        int toRow = !urdu && r == 3 ? 2 : r;
        for(; row < toRow; ++row) Phone.key(Canvas.DOWN);
        for(; row > toRow; --row) Phone.key(Canvas.UP);
        for(; col < c; ++col) Phone.key(Canvas.RIGHT);
        for(; col > c; --col) Phone.key(Canvas.LEFT);
        if(toRow != r) {
            Phone.key(Canvas.DOWN);
            row = 3;
        }
    }

    // types glyph numbers (SPACE for the space key) on the keyboard shown
    static void type(int[] glyphs, boolean urdu) throws Exception {
        for(int i = 0; i < glyphs.length; ++i) {
            int g = glyphs[i];
            // Keys go 12 to a row. For example, glyph 31 is key 30, which is row 2, column 6. The
            // space key is 34 (row 2, column 10) on the Arabic keyboard and 46 (row 3, column 10)
            // on the Urdu one.
            int key = g == SPACE ? (urdu ? 46 : 34) : g - 1;
            // Arabic key 34 is the space key, so glyphs from 35 sit on row 3 from column 4: 35 is
            // column 4 and 37 is column 6.
            if(!urdu && g >= 35) move(3, 4 + g - 35, false);
            else move(key / 12, key % 12, urdu);
            Phone.key(Canvas.FIRE);
        }
    }

    // fills the search form and types the query
    static void keyboard(int language, int scope, int match, int[] query) throws Exception {
        Phone.command("Search");
        Phone.waitForScreen(SearchMenu.class);
        SearchMenu form = Phone.main.searchMenu;
        form.language.setSelectedIndex(language, true);
        form.scope.setSelectedIndex(scope, true);
        form.match.setSelectedIndex(match, true);
        Phone.command("Search");
        Phone.waitForScreen(SearchKeyboardScreen.class);
        Phone.shot();	// the keyboard is laid out on its first paint
        // The cursor is taken to start at row 0, column 0 on a new keyboard.
        row = col = 0;
        type(query, language == 1);
    }

    // fills the search form, types the query and runs it
    static SearchCanvas search(int language, int scope, int match, int[] query) throws Exception {
        keyboard(language, scope, match, query);
        Phone.command("Ok");
        Phone.waitForScreen(SearchCanvas.class);
        Phone.idle();
        return (SearchCanvas) Phone.current();
    }

    static String result(int i) {
        int r = Phone.main.results[i];
        // A result packs the surah in the high 16 bits and the verse in the low 16. For example,
        // (67 << 16) | 21 reads "67:21".
        return (r >> 16) + ":" + (r & 0xFFFF);
    }

    static final int[] WORD = {31, 32, 33};
    static final int[] PHRASE = {34, 35, 36, SPACE, 37, 34, 31};

    @Test
    public void theThreeMatchModes() throws Exception {
        int[] found = new int[3];
        for(int match = 0; match < 3; ++match) {
            Phone.index();
            search(0, 0, match, PHRASE);
            found[match] = BibleMidlet.resultCount;
            Phone.command("Cancel");
            Phone.waitForScreen(BibleMidlet.class);
        }
        // For match modes 0, 1 and 2 the same phrase finds 7, 4 and 2 verses.
        assertArrayEquals(new int[] {7, 4, 2}, found);
        Phone.index();
        search(0, 0, 0, new int[] {31, 5, 5, SPACE, 31, 32, 33});	// a first word that starts as WORD does
        // 20 is one full batch, so the count is capped.
        assertEquals(20, BibleMidlet.resultCount);
        Phone.command("Cancel");
        Phone.waitForScreen(BibleMidlet.class);
    }

    // taps the key in row r, column c of the keyboard shown
    static void tap(int r, int c) throws Exception {
        // This is the left edge of a 144 px keyboard centred on the screen, less 2. For example,
        // on a 240 px screen left = 46, and key (3, 0) is tapped at (54, 133).
        int left = ((Phone.main.screenWidth - 144) >> 1) - 2;
        // Keys are 12 px wide and 18 px high.
        Phone.tap(left + 8 + c * 12, 79 + r * 18);
    }

    @Test
    public void urduKeysTypedAndTapped() throws Exception {
        Phone.index();
        keyboard(1, 0, 0, new int[] {23, 24});	// letters whose bytes are the Arabic space and delete
        byte[] text = Phone.main.searchText;
        // Urdu glyph g is stored as the byte 135 + g. These bytes are kept as letters and do not
        // act as space or delete.
        assertEquals((byte) (135 + 23), text[0]);
        assertEquals((byte) (135 + 24), text[1]);
        tap(3, 0);	// the bottom row: 37, space, delete, 46
        assertEquals((byte) (135 + 37), text[2]);
        tap(3, 10);
        assertEquals(' ', text[3]);
        tap(3, 11);
        // Delete clears the last byte back to 0.
        assertEquals(0, text[3]);
        tap(3, 9);
        assertEquals((byte) (135 + 46), text[3]);
        assertEquals(0, text[4]);
        Phone.command("Cancel");
    }

    @Test
    public void urduAndCurrentSurah() throws Exception {
        Phone.index();
        search(1, 0, 0, new int[] {41, 42, 43});
        assertEquals(4, BibleMidlet.resultCount);
        assertEquals("110:1", result(0));
        assertEquals("112:2", result(3));
        Phone.command("Cancel");
        Phone.open(110);
        search(1, 1, 0, new int[] {41, 42, 43});
        // Scope 1 keeps only the surah being read, which drops 112:2.
        assertEquals(3, BibleMidlet.resultCount);
        assertEquals("110:3", result(2));
        Phone.command("Cancel");
        Phone.waitForScreen(BibleMidlet.class);
        assertFalse(Phone.main.readingMode);	// Cancel returns to the index
    }

    @Test
    public void tooShortAQueryKeepsTheKeyboard() throws Exception {
        Phone.index();
        Phone.command("Search");
        Phone.waitForScreen(SearchMenu.class);
        Phone.command("Search");
        Phone.waitForScreen(SearchKeyboardScreen.class);
        Phone.shot();
        row = col = 0;
        type(new int[] {5, 6}, false);
        Phone.command("Ok");
        assertEquals("Invalid search", ((Alert) Phone.current()).getTitle());
        Phone.dismissAlert();
        Phone.waitForScreen(SearchKeyboardScreen.class);
        // Arabic glyphs 5 and 6 are stored as 165 and 166. Comparing them as bytes is needed
        // because Java bytes are signed.
        assertEquals((byte) 165, Phone.main.searchText[0]);
        assertEquals((byte) 166, Phone.main.searchText[1]);
        Phone.command("Cancel");
    }

    @Test
    public void resultBatchesVersesAndResultsAgain() throws Exception {
        Phone.index();
        // The word is in all 30 verses of 67, all 19 of 87 and in 112:1. That gives batches of 20,
        // 20 and 10.
        SearchCanvas list = search(0, 0, 0, WORD);	// 50 verses, 20 a batch
        assertEquals(20, BibleMidlet.resultCount);
        assertEquals("67:1", result(0));
        // The first batch has no previous batch.
        assertNull(Phone.command(list, "Last 20 results"));
        Phone.command("Next 20 results");
        Phone.idle();
        assertEquals("67:21", result(0));
        assertEquals("87:10", result(19));
        Phone.command("Next 20 results");
        Phone.idle();
        assertEquals(10, BibleMidlet.resultCount);
        assertEquals("112:1", result(9));
        Phone.command("Last 20 results");
        Phone.idle();
        assertEquals("67:21", result(0));
        Phone.command("Search again...");
        // Search again starts from the first batch.
        Phone.idle();
        assertEquals("67:1", result(0));
        assertEquals(20, BibleMidlet.resultCount);

        Phone.key(Canvas.DOWN);	// View verse 67:2
        Phone.command("View verse");
        Phone.waitReading();
        Image page = Phone.shot();
        assertEquals(67, BibleMidlet.bookIndex);
        assertEquals(2, BibleMidlet.selectedVerse);
        int start = BibleMidlet.verseStarts[2];
        assertTrue(BibleMidlet.pageStarts[BibleMidlet.shownPage] <= start && start < BibleMidlet.pageStarts[BibleMidlet.shownPage + 1]);
        assertTrue(ReadingTest.ink(page, 0, 0, page.getWidth(), page.getHeight(), 0xFFCC99));

        Phone.command("Search Results");	// the list again, paged on its own
        Phone.waitForScreen(SearchCanvas.class);
        Phone.idle();
        list = (SearchCanvas) Phone.current();
        // The page count rounds up. For example, 20 results at 7 a page give 3 pages.
        assertEquals((20 + list.itemsPerPage - 1) / list.itemsPerPage, BibleMidlet.pageCount);
        // This moves from the first result to result itemsPerPage + 1, which is the first item on
        // page 2. Since results 1-20 are 67:1-20, that is the verse with the same number.
        Phone.keys(Canvas.DOWN, list.itemsPerPage);	// second page of results
        assertEquals(2, BibleMidlet.currentPage);
        Phone.command("View verse");
        Phone.waitReading();
        Phone.shot();
        assertEquals(list.itemsPerPage + 1, BibleMidlet.selectedVerse);
        int readerPage = BibleMidlet.shownPage;

        Phone.command("Back");	// leave the search, keep reading
        // This waits until the event thread has taken away the search commands.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.command(Phone.main, "Search Results") == null;
            }
        });
        assertTrue(Phone.main.readingMode);
        assertFalse(Phone.main.searchActive);
        assertEquals(readerPage, BibleMidlet.shownPage);
    }

    // the search thread leaves the command menu to the event thread: while that thread is held,
    // a whole batch is found and the menu is not changed under it
    @Test
    public void commandsChangeOnTheEventThread() throws Exception {
        Phone.index();
        keyboard(0, 0, 0, WORD);
        final Displayable keys = Phone.current();
        final Command ok = Phone.command(keys, "Ok");
        final boolean[] early = new boolean[1];
        Phone.onEventThread(new Phone.Action() {
            public void run() throws Exception {
                Phone.listener(keys).commandAction(ok, keys);
                // The search thread is given up to 5 s (500 x 10 ms) to find the batch.
                for(int i = 0; i < 500 && Phone.main.totalResults == 0; ++i) Thread.sleep(10);	// the batch is found
                // The event thread is still busy in this action, so a command change queued to it
                // cannot have happened yet.
                early[0] = Phone.command(Phone.main.searchCanvas, "Next 20 results") != null;
            }
        });
        assertEquals(20, Phone.main.totalResults);
        assertFalse(early[0]);
        Phone.idle();
        assertNotNull(Phone.command(Phone.current(), "Next 20 results"));
        Phone.command("Cancel");
    }

    @Test
    public void previewIsShownAndRemembered() throws Exception {
        Phone.index();
        SearchCanvas list = search(1, 0, 0, new int[] {41, 42, 43});
        Phone.command("Preview ON");
        Image img = Phone.shot();
        assertNotNull(Phone.command(list, "Preview OFF"));	// the verse was read without an error
        int h = img.getHeight();
        // The preview line is drawn in the strip just above the bottom edge.
        assertTrue(ReadingTest.ink(img, 0, h - Phone.main.lineHeight - 8, img.getWidth() - 8, h, 0x009910));
        Phone.command("View verse");
        Phone.waitReading();
        Phone.command("Search Results");	// a new SearchCanvas reads the choice back
        Phone.waitForScreen(SearchCanvas.class);
        Phone.idle();
        assertNotNull(Phone.command(Phone.current(), "Preview OFF"));
        Phone.command("Preview OFF");
        Phone.command("Cancel");
    }
}
