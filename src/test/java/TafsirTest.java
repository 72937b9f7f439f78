/*
 * Tests of the tafsir screen: the Tafsir command opens a list, FIRE on a row loads that entry into
 * pages, and Back and Index lead out again. Each step is checked through TafsirCanvas fields and
 * through BibleMidlet's shared line arrays, which hold the list's rows in list mode and the
 * entry's lines in entry mode.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The tafsir list from /taf/0.xml and an entry loaded and paged by TafsirLoadingCanvas.
public class TafsirTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    /**
     * Opens the list from the screen now shown and returns it once it has been read and drawn.
     */
    static TafsirCanvas openList() throws Exception {
        Phone.command("Tafsir");
        Phone.waitForScreen(TafsirCanvas.class);
        Phone.shot();	// the list is read on the first paint
        // The first paint reads the list; this second screenshot shows the list after it was read.
        Phone.shot();
        return (TafsirCanvas) Phone.current();
    }

    @Test
    public void listEntryPagesAndBack() throws Exception {
        Phone.open(112);
        // The page is saved to check that leaving the tafsir keeps the reader where it was.
        int readerPage = BibleMidlet.shownPage;
        TafsirCanvas tafsir = openList();
        assertTrue(tafsir.listMode);
        assertEquals(3, tafsir.verseCount);
        // In list mode the line arrays hold one line per list row, so their count equals the three
        // rows.
        assertEquals(3, BibleMidlet.lineCount);
        Phone.key(Canvas.DOWN);
        assertEquals(2, tafsir.verseIndex);

        Phone.key(Canvas.FIRE);	// entry 2
        // The entry is loaded away from the event thread, so the test waits for that work before
        // it waits for the canvas to come back.
        Phone.idle();
        Phone.waitForScreen(TafsirCanvas.class);
        assertTrue(tafsir.entryMode);
        assertEquals("Sovereignty", BibleMidlet.statusText);
        assertTrue(tafsir.entryPageCount > 1);
        int lines = BibleMidlet.lineCount;
        // lineVerse gives each line's paragraph number, which never decreases from one line to the
        // next.
        for(int i = 2; i <= lines; ++i) assertTrue(BibleMidlet.lineVerse[i - 1] <= BibleMidlet.lineVerse[i]);
        assertEquals(6, BibleMidlet.lineVerse[lines]);	// six paragraphs, in order
        Image page1 = Phone.shot();
        assertTrue(ReadingTest.ink(page1, 0, 0, page1.getWidth(), page1.getHeight(), 0x003366));	// the #heading#
        Phone.key(Canvas.DOWN);
        assertEquals(2, tafsir.entryPage);
        Phone.command("Goto End");
        assertEquals(tafsir.entryPageCount, tafsir.entryPage);
        // UP on the last page precedes Goto Start, so the test reaches page 1 from page count
        // minus one rather than from the end.
        Phone.key(Canvas.UP);
        Phone.command("Goto Start");
        assertEquals(1, tafsir.entryPage);

        Phone.command("Back");	// the list again
        Phone.shot();
        assertTrue(tafsir.listMode);
        // Returning to the list restores its three rows in the shared line arrays.
        assertEquals(3, BibleMidlet.lineCount);
        Phone.keys(Canvas.DOWN, 2);
        Phone.key(Canvas.FIRE);	// entry 3, its title ending in byte 0xE1
        Phone.idle();
        Phone.waitForScreen(TafsirCanvas.class);
        // The byte 0xE1 in the title reaches the status text as U+00E1.
        assertEquals("Ikhl\u00e1s", BibleMidlet.statusText);
        Phone.command("Back");
        Phone.shot();
        Phone.command("Index");
        Phone.waitForScreen(BibleMidlet.class);
        // Index here returns to the surah being read, not to the index screen.
        assertTrue(Phone.main.readingMode && BibleMidlet.ready);
        assertEquals(readerPage, BibleMidlet.shownPage);
    }

    @Test
    public void cancelOnTheLoaderReturnsToTheList() throws Exception {
        Phone.index();
        final TafsirCanvas tafsir = openList();
        final Command go = Phone.command(tafsir, "Goto Tafsir");
        final TafsirLoadingCanvas[] started = new TafsirLoadingCanvas[1];
        // The command is given on the event thread, so tafsir.loader can be saved before a later
        // paint drops it.
        Phone.onEventThread(new Phone.Action() {
            public void run() throws Exception {
                Phone.listener(tafsir).commandAction(go, tafsir);
                started[0] = tafsir.loader;	// dropped on the next paint once loaded
            }
        });
        TafsirLoadingCanvas loader = started[0];
        Phone.idle();
        // The loader's own Cancel command is fired on the loader screen.
        Phone.act(loader, Phone.command(loader, "Cancel"));
        Phone.waitForScreen(TafsirCanvas.class);
        Phone.shot();
        assertTrue(tafsir.listMode);
        // Cancelling restores the list's three rows in the line arrays.
        assertEquals(3, BibleMidlet.lineCount);
        Phone.command("Index");
    }
}
