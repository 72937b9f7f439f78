/*
 * Draws one canvas that shows either the numbered index of the 114 surahs or, once a surah is laid
 * out, the reading view that ChapterPainter draws. The canvas also holds the static tables that
 * the other screens read and write: laid-out lines, page starts, verse starts, search and tafsir
 * state. Opening a surah sets bookIndex, clears the verse shading, starts a ChapterLoader thread
 * and shows it, then switches to reading mode. reading() decides which view the paint and key
 * handlers serve. Commands are added and removed through callSerially, and alerts remember the
 * screen that they return to.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

// Main canvas: the surah index and the reading view, and the holder of the state the screens share.
public class BibleMidlet extends Canvas implements CommandListener {

    //--- Screen ---//
    QuranReader midlet;
    Display display;
    int screenWidth = 0;
    int screenHeight = 0;
    Font font;		//-- Lists --//
    Font menuFont;
    Font textFont;
    Font titleFont;
    int lineHeight = 0;	//-- Row Height --//
    /**
     * Filled in the constructor with the width of each char code 0..255 in the small plain system
     * font.
     */
    static int[] charWidths = new int[256];
    ScrollBar scrollBar;
    int scrollBarWidth = 6;
    int textMargin = 4;
    Image cursorImage;	//-- Row Cursor of every list --//
    Image titleImage;	//-- Page 1 Title --//
    int titleImageWidth = 0;
    int topY = 0;	//-- First Line on Page 1 --//
    int textX = 0;
    int numberWidth = 0;
    int rightMargin = 2;
    int footerHeight = 0;
    int softKeyHeight = 0;
    static int fullScreen = 0;

    //--- Reading State ---//
    static int bookIndex = 0;	//-- Surah open, 0 = none --//
    static String[] bookNames = {"Al-Fatihah", "Al-Baqarah", "Al-Imran", "An-Nisa", "Al-Ma'idah", "Al-An'am",
        "Al-A'raf", "Al-Anfal", "At-Tawbah", "Yunus", "Hud", "Yusuf", "Ar-Ra'd", "Ibrahim", "Al-Hijr", "An-Nahl",
        "Al-Isra", "Al-Kahf", "Maryam", "Ta-Ha", "Al-Anbiya", "Al-Hajj", "Al-Mu'minun", "An-Nur", "Al-Furqan",
        "Ash-Shu'ara", "An-Naml", "Al-Qasas", "Al-Ankabut", "Ar-Rum", "Luqman", "As-Sajdah", "Al-Ahzab", "Saba",
        "Fatir", "Ya-Sin", "As-Saffat", "Sad", "Az-Zumar", "Ghafir", "Fussilat", "Ash-Shura", "Az-Zukhruf",
        "Ad-Dukhan", "Al-Jathiyah", "Al-Ahqaf", "Muhammad", "Al-Fath", "Al-Hujurat", "Qaf", "Adh-Dhariyat",
        "At-Tur", "An-Najm", "Al-Qamar", "Ar-Rahman", "Al-Waqi'ah", "Al-Hadid", "Al-Mujadilah", "Al-Hashr",
        "Al-Mumtahanah", "As-Saff", "Al-Jumu'ah", "Al-Munafiqun", "At-Taghabun", "At-Talaq", "At-Tahrim",
        "Al-Mulk", "Al-Qalam", "Al-Haqqah", "Al-Ma'arij", "Nuh", "Al-Jinn", "Al-Muzzammil", "Al-Muddaththir",
        "Al-Qiyamah", "Al-Insan", "Al-Mursalat", "An-Naba", "An-Nazi'at", "Abasa", "At-Takwir", "Al-Infitar",
        "Al-Mutaffifin", "Al-Inshiqaq", "Al-Buruj", "At-Tariq", "Al-A'la", "Al-Ghashiyah", "Al-Fajr", "Al-Balad",
        "Ash-Shams", "Al-Layl", "Ad-Duha", "Ash-Sharh", "At-Tin", "Al-Alaq", "Al-Qadr", "Al-Bayyinah",
        "Az-Zalzalah", "Al-Adiyat", "Al-Qari'ah", "At-Takathur", "Al-Asr", "Al-Humazah", "Al-Fil", "Quraysh",
        "Al-Ma'un", "Al-Kawthar", "Al-Kafirun", "An-Nasr", "Al-Masad", "Al-Ikhlas", "Al-Falaq", "An-Nas"};
    /**
     * The constructor sets each of the 114 entries to 1.
     */
    static int[] chunkCounts = new int[114];	//-- Files a Surah --//
    int bufferSize = 32000;
    ChapterLoader chapterLoader;
    /**
     * Set from the selected index of layoutList, so the order of that list's entries must match
     * these numbers.
     */
    int layoutMode = 0;		//-- 0 Arabic and Urdu, 1 Urdu only, 2 Arabic only --//
    int loadMode = 1;		//-- Section in chapterBytes --//
    static byte[] chapterBytes;
    static int bytesRead = 0;
    //-- One entry a laid-out line: range, verse, section, 1 Arabic / 2 Urdu --//
    static int[] entryRanges = new int[3000];
    static short[] entryVerses = new short[3000];
    static short[] entrySections = new short[3000];
    static byte[] entryKinds = new byte[3000];
    /**
     * Indexed by verse number; turnToVerse compares these with pageStarts to find the page holding
     * a verse.
     */
    static short[] verseStarts = new short[300];	//-- Entry before a verse's first line --//
    /**
     * pageStarts[p] is the entry just before page p's first line, so that line is entry
     * pageStarts[p] + 1, as topVerse reads it.
     */
    static short[] pageStarts = new short[500];	//-- Entry before a page's first line --//
    static int entryCount = 0;
    static int pageCount = 1;
    /**
     * One-based; keyPressed keeps it between 1 and pageCount.
     */
    static int shownPage = 1;	//-- Page shown --//
    static int headerEnd = 0;
    static int textEnd = 0;
    static int verseCount = 0;	//-- Verses of the open surah --//
    static String chapterTitle;
    static boolean ready = false;
    static boolean loading = false;
    static boolean loadAborted = false;
    boolean pending = false;
    static boolean chapterLoaded = false;
    static boolean chapterReady = false;
    static boolean corrupt = false;
    static boolean needsReload = false;
    boolean readingMode = false;
    boolean inMainView = true;
    static int lastShownChapter = 0;
    String hoverText;
    byte[] lineBuffer = new byte[300];
    /**
     * clearState resets this to -1 each time a surah is opened and when the search is left.
     */
    static int selectedVerse = -1;	//-- Verse to shade, -1 none --//
    boolean pendingJump = false;
    int savedVerse = 1;
    boolean pendingReload = false;
    int startVerse = 1;
    boolean hasBookmarks = false;
    NavCommands navCommands = new NavCommands();

    //--- Search ---//
    SearchMenu searchMenu;
    SearchCanvas searchCanvas;
    byte[] searchText;
    byte[] searchGlyphs;
    int glyphCount = 0;
    int searchMode = 0;
    boolean searchAll = true;
    int maxResults = 20;
    boolean searchUrdu = false;		//-- Search the Urdu lines --//
    boolean extendedCharset = true;
    //-- Keyboards: glyph numbers, -1 delete, -2 space --//
    int[] arabicKeys = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
        25, 26, 27, 28, 29, 30, 31, 32, 33, 34, -2, -1, 35, 36, 37};
    int[] urduKeys = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
        25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, -2, -1};
    /**
     * Slot 0 of each glyph array stays null because the cutting loops start at 1, so glyph number
     * 0 draws nothing.
     */
    Image[] arabicGlyphs = new Image[96];	//-- 1..37 letters, 80..95 diacritics --//
    Image[] urduGlyphs = new Image[47];
    boolean keyboardActive = false;
    int[] results;
    int[] previousResults;
    int totalResults = 0;
    static int resultCount = 0;
    static int searchBook = 1;
    static int searchVerse = 1;
    static int firstBook = 1;
    int savedPageCount = 1;
    static int savedResultCount = 0;
    int savedResultOffset = 0;
    static int savedFirstBook = 1;
    static int savedSearchBook = 1;
    static int savedSearchVerse = 1;
    static int resultPage = 0;
    int searchOffset = 0;
    boolean searchActive = false;
    boolean searchPending = false;
    static int currentPage = 1;
    static byte[] bookData;
    static int dataLength = 0;
    static byte[] textCache;
    static boolean listMode = false;
    static boolean fromResults = false;
    boolean scrolled = false;
    boolean highlightVerse = false;

    //--- Topics ---//
    TopicScreen topicScreen;
    int topicIndex = 0;
    int[] keys;
    static int surahCount = 0;
    int pageNum = 1;
    boolean listPending = false;
    static byte[] chapterText;
    static byte[] chapterCache;
    static int bufLen = 0;
    boolean loadRequested = false;
    static boolean ichapter = false;
    boolean bookmarkWasCalled = false;
    static boolean textLoaded = false;
    boolean dirty = false;
    static boolean bookmarkVerse = false;

    //--- Tafsir ---//
    static byte[] textData;
    static int textLength = 0;
    static int[] lineOffsets = new int[2000];
    static short[] lineVerse = new short[2000];
    static short[] verseFirstLine = new short[300];
    static int lineCount = 0;
    static String statusText;
    static int parsedNumber = 0;
    static int titleStart = 0;
    static boolean tafsirActive = false;
    boolean tafsirVisible = false;

    //--- Bookmarks, About ---//
    static byte[] verseMap;
    String expiryDate = "31-12-2027";

    private ChapterPainter chapterPainter = new ChapterPainter(this);
    /**
     * One-based, kept between 1 and 114 by keyPressed; the index page shown follows from it.
     */
    private int selected = 1;	//-- Surah under the index cursor --//
    /**
     * Computed once in the constructor from the screen height, below a one-line title.
     */
    private int rows = 0;	//-- Index rows a page --//
    /**
     * Non-null from showAlert until one of its commands reaches commandAction; showNotify uses it
     * to bring the alert back.
     */
    private Alert alert = null;
    private Displayable alertReturn = null;
    /**
     * An implicit list, so picking an entry sends its select command to commandAction here, where
     * the index becomes layoutMode.
     */
    private final List layoutList = new List("Layout", List.IMPLICIT,
        new String[] {"Arabic and Urdu", "Urdu only", "Arabic only"}, null);

    //--- Commands ---//
    private final Command searchCommand = new Command("Search", Command.SCREEN, 7);
    private final Command topicsCommand = new Command("Topics", Command.SCREEN, 8);
    private final Command tafsirCommand = new Command("Tafsir", Command.SCREEN, 9);
    private final Command layoutCommand = new Command("Layout", Command.SCREEN, 10);
    private final Command aboutCommand = new Command("About", Command.SCREEN, 11);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 12);

    /**
     * Measures the fonts and derives the index layout from them. It then cuts the glyph images and
     * builds the search and topic screens before queueing the commands.
     */
    public BibleMidlet(QuranReader midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textFont = font;
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        for(int i = 0; i < 256; ++i) charWidths[i] = font.charWidth((char) i);
        for(int i = 0; i < 114; ++i) chunkCounts[i] = 1;
        numberWidth = font.stringWidth("000");
        // Verse text starts after the width of a three-digit number plus 4 px.
        textX = numberWidth + 4;
        footerHeight = lineHeight + 2;
        // One line is kept for the title and 1 px for the gap below it; for example, a screen 320
        // high with 14 px lines gives (320 - 14 - 1) / 14 = 21 rows.
        rows = (screenHeight - lineHeight - 1) / lineHeight;
        // A strip scrollBarWidth wide at the right edge, running from just below the title to the
        // bottom of the screen.
        scrollBar = new ScrollBar(screenWidth - scrollBarWidth, lineHeight + 1, scrollBarWidth, screenHeight - lineHeight - 1);
        try {
            cursorImage = Image.createImage("/images/cursor.png");
            titleImage = Image.createImage("/images/title.png");
            //-- Cut the glyph strips, 8 px a glyph --//
            Image strip = Image.createImage("/images/arabic.png");
            // Glyph i is the 8 px column starting at x = i * 8 of the strip, taking the strip's
            // full height; glyph 3, for example, spans x 24 to 31.
            for(int i = 1; i < arabicGlyphs.length; ++i) arabicGlyphs[i] = Image.createImage(strip, i * 8, 0, 8, strip.getHeight(), 0);
            strip = Image.createImage("/images/urdu.png");
            for(int i = 1; i < urduGlyphs.length; ++i) urduGlyphs[i] = Image.createImage(strip, i * 8, 0, 8, strip.getHeight(), 0);
        } catch(IOException ioe) {}
        titleImageWidth = titleImage.getWidth();
        // Page-one text starts 4 px below the title image.
        topY = titleImage.getHeight() + 4;
        searchMenu = new SearchMenu(this);
        topicScreen = new TopicScreen(this);
        layoutList.setCommandListener(this);
        addCommand(searchCommand);
        addCommand(topicsCommand);
        addCommand(tafsirCommand);
        addCommand(layoutCommand);
        addCommand(aboutCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    //--- The emulator's command menu is not thread-safe: change commands on the event thread ---//
    public void addCommand(final Command c) {
        display.callSerially(new Runnable() {
            public void run() {
                // BibleMidlet.super reaches Canvas's own method from the anonymous class; a plain
                // addCommand call would re-enter this override and queue itself again.
                BibleMidlet.super.addCommand(c);
            }
        });
    }

    public void removeCommand(final Command c) {
        display.callSerially(new Runnable() {
            public void run() {
                BibleMidlet.super.removeCommand(c);
            }
        });
    }

    //--- The reading view is drawn once the surah is laid out and its text is there ---//
    private boolean reading() {
        // loadChapter clears ready and sets chapterReady, so a surah being laid out keeps the
        // index view and keys until ready is set again.
        return readingMode && ready && chapterReady;
    }

    //--- Paint the Reading View or the Surah Index ---//
    protected void paint(Graphics g) {
        // Clears the whole screen before either view is drawn.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(reading()) {
            chapterPainter.drawChapter(g);
            //-- Footer --//
            g.setColor(0xFFFFFF);
            g.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight);
            g.setColor(0x000000);
            g.drawLine(0, screenHeight - footerHeight, screenWidth, screenHeight - footerHeight);
            g.setColor(0x009910);
            g.setFont(font);
            if(chapterTitle != null) g.drawString(chapterTitle, 2, screenHeight - footerHeight + 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The index page is zero-based; with 21 rows, surah 25 lies on page 1, which lists surahs
        // 22 to 42, and its highlight sits on row 25 - 1 - 21 = 3.
        int page = (selected - 1) / rows;
        int y = lineHeight + 1;
        g.setFont(menuFont);
        g.setColor(0x009910);
        g.drawString("Quran Reader Pro", (screenWidth - menuFont.stringWidth("Quran Reader Pro")) >> 1, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xDDFFDD);
        // The highlight stops short of the scroll bar column.
        g.fillRect(0, y + lineHeight * (selected - 1 - page * rows), screenWidth - scrollBarWidth, lineHeight);
        g.setFont(font);
        g.setColor(0x000000);
        // The loop also stops at 114, so the last page may be only partly filled.
        for(int i = page * rows + 1; i <= (page + 1) * rows && i <= 114; ++i) {
            g.drawString(i + ". " + bookNames[i - 1], 5, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        // The cursor image is placed 6 px above the middle of the selected row.
        g.drawImage(cursorImage, 0, lineHeight + 1 + (lineHeight >> 1) - 6 + lineHeight * (selected - 1 - page * rows), Graphics.TOP | Graphics.LEFT);
        // The page count rounds up; 114 surahs in rows of 21 give (114 + 20) / 21 = 6 pages.
        scrollBar.setPageCount((114 + rows - 1) / rows);
        scrollBar.setPage(page + 1);
        scrollBar.draw(g);
    }

    //--- An alert replaced before it was dismissed comes back with the main canvas ---//
    protected void showNotify() {
        // If another screen replaced the alert before it was dismissed, the alert is shown again
        // when the canvas returns, and it will come back to this canvas.
        if(alert != null) {
            alertReturn = this;
            display.setCurrent(alert);
        }
    }

    /**
     * In the reading view, UP or LEFT turns back a page and DOWN or RIGHT turns forward, within
     * 1..pageCount. In the index, Enter or FIRE opens the selected surah, and UP or DOWN moves the
     * cursor within 1..114.
     */
    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if(reading()) {
            if((action == UP || action == LEFT) && shownPage > 1) {
                --shownPage;
                repaint();
            }
            else if((action == DOWN || action == RIGHT) && shownPage < pageCount) {
                ++shownPage;
                repaint();
            }
        }
        else if(keyCode == 10 || keyCode == 13 || action == FIRE) {
            openSurah(selected);
        }
        else if(action == UP && selected > 1) {
            --selected;
            repaint();
        }
        else if(action == DOWN && selected < 114) {
            ++selected;
            repaint();
        }
    }

    public void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        // Only direction keys repeat, so holding FIRE or Enter does not open the surah again.
        if(action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            keyPressed(keyCode);
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Any command on the alert clears it and goes back to the screen saved by showAlert or
        // showNotify.
        if(d == alert) {
            alert = null;
            display.setCurrent(alertReturn);
        }
        else if(d == layoutList) {
            layoutMode = layoutList.getSelectedIndex();
            if(reading()) {
                //-- Reload at the verse on top of the page --//
                startVerse = topVerse();
                pendingReload = true;
                loadChapter();
            }
            else display.setCurrent(this);
        }
        else if(c == searchCommand) display.setCurrent(searchMenu);
        else if(c == topicsCommand) display.setCurrent(topicScreen);
        else if(c == tafsirCommand) {
            tafsirVisible = true;
            display.setCurrent(new TafsirCanvas(this));
        }
        else if(c == layoutCommand) {
            layoutList.setSelectedIndex(layoutMode, true);
            display.setCurrent(layoutList);
        }
        else if(c == aboutCommand) display.setCurrent(new AboutScreen(this));
        else if(c == exitCommand) midlet.notifyDestroyed();
        else if(c == navCommands.nextCmd && bookIndex < 114) openSurah(bookIndex + 1);
        else if(c == navCommands.prevCmd && bookIndex > 1) openSurah(bookIndex - 1);
        else if(c == navCommands.firstCmd) resetView();
        else if(c == navCommands.addCmd || c == navCommands.removeCmd) display.setCurrent(new BookmarkCanvas(this, 2));
        else if(c == navCommands.lastCmd) display.setCurrent(new BookmarkCanvas(this, 1));
        else if(c == searchMenu.resultsCommand) {
            // bookLimit is read from the previous SearchCanvas, so one must already exist; the new
            // canvas runs its search on its own thread while it is shown.
            searchCanvas = new SearchCanvas(this, searchText, searchCanvas.bookLimit, maxResults, true);
            display.setCurrent(searchCanvas);
            new Thread(searchCanvas).start();
        }
        else if(c == searchMenu.backCommand) {
            //-- Leave the search, keep reading --//
            searchActive = false;
            // Removed through the event-thread override, like every other command change.
            removeCommand(searchMenu.resultsCommand);
            removeCommand(searchMenu.backCommand);
            clearState();
            repaint();
        }
    }

    /**
     * bookIndex must be set before loadChapter, because the loader lays out bookIndex. showVerses
     * runs while the loader is on screen, so reading mode is already on when the layout ends.
     */
    private void openSurah(int surah) {
        bookIndex = surah;
        clearState();
        loadChapter();
        showVerses();
        lastShownChapter = surah;
    }

    //--- Lay out bookIndex in ChapterLoader ---//
    void loadChapter() {
        // Keeps the reading view from being drawn until the new layout is ready, and starts the
        // surah on its first page.
        ready = false;
        chapterReady = true;
        shownPage = 1;
        // Checked before the loader starts, so the bookmark state is known while it works.
        hasBookmarks = bookmarkSaved();
        chapterLoader = new ChapterLoader(this, display, screenWidth, screenHeight, 1);
        display.setCurrent(chapterLoader);
        new Thread(chapterLoader).start();
    }

    /**
     * Reports whether any record's first byte is 1. The store is created if absent, any exception
     * during opening or reading gives false, and the store is closed in every case.
     */
    private boolean bookmarkSaved() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AHUPQRS_record", true);
            for(int i = 1; i <= rs.getNumRecords(); ++i) {
                if(rs.getRecord(i)[0] == 1) return true;
            }
        } catch(Exception e) {
        } finally {
            try {
                if(rs != null) rs.closeRecordStore();
            } catch(Exception e) {}
        }
        return false;
    }

    //--- Enter the reading view ---//
    void showVerses() {
        readingMode = true;
        inMainView = false;
        if(searchActive) {
            addCommand(searchMenu.resultsCommand);
            addCommand(searchMenu.backCommand);
        }
    }

    //--- Back to the surah index ---//
    void resetView() {
        readingMode = false;
        inMainView = true;
        removeCommand(navCommands.nextCmd);
        removeCommand(navCommands.prevCmd);
        removeCommand(navCommands.firstCmd);
        removeCommand(navCommands.addCmd);
        removeCommand(navCommands.lastCmd);
        removeCommand(navCommands.removeCmd);
        repaint();
    }

    //--- Show the page holding the first line of verse ---//
    void turnToVerse(int verse) {
        // Advances while the next page starts at or before the entry before the verse's first
        // line, stopping at pageCount. For example, with pageStarts[2] = 40, pageStarts[3] = 80
        // and verseStarts[v] = 55, the scan stops at page 2.
        shownPage = 1;
        while(shownPage < pageCount && pageStarts[shownPage + 1] <= verseStarts[verse]) ++shownPage;
    }

    void clearState() {
        selectedVerse = -1;
    }

    //--- Verse at the top of the page shown ---//
    int topVerse() {
        // The + 1 skips past the entry that pageStarts points to, to the page's first line.
        return entryVerses[pageStarts[shownPage] + 1];
    }

    /**
     * Type 1 gives an error alert and any other value a warning. It has no timeout, so it stays
     * until dismissed, and its command comes to commandAction here.
     */
    void showAlert(String text, String title, int type) {
        alertReturn = display.getCurrent();
        // Returning to an alert or to no screen would leave nothing usable, so the main canvas is
        // used instead.
        if(alertReturn == null || alertReturn instanceof Alert) alertReturn = this;
        alert = new Alert(title, text, null, type == 1 ? AlertType.ERROR : AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    //--- Read to the end of the stream or until buf is full ---//
    int readData(byte[] buf, InputStream in) throws IOException {
        // A null stream reads as empty.
        if(in == null) return 0;
        int n = 0, r = 0;
        while(n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
        return n;
    }

    //--- Glyph number of text[i]: -2 a space, 0 nothing to draw ---//
    int glyphAt(int i, byte[] text, boolean[] flags, boolean urdu) {
        // The byte is read unsigned, then shifted by 135 for Urdu or 160 for Arabic; Arabic byte
        // 163 gives glyph 3, and a result outside the glyph array gives 0.
        int c = text[i] & 0xFF;
        if(c == ' ') return -2;
        c -= urdu ? 135 : 160;
        return c > 0 && c < (urdu ? urduGlyphs : arabicGlyphs).length ? c : 0;
    }

    //--- Draw glyphs 0..last right to left from x, 8 px a glyph; returns the x of the next glyph ---//
    int drawGlyphs(Graphics g, byte[] glyphs, int last, int y, boolean query, int x, boolean urdu) {
        // x moves left 8 px before each space or letter. For example, from x = 100, the glyphs {3,
        // 85, -2, 4} draw 3 and 85 both at 92, move to 84 for the space, draw 4 at 76, and return
        // 68. A value of 0, or a negative value other than -2, is skipped without moving x.
        Image[] set = urdu ? urduGlyphs : arabicGlyphs;
        for(int i = 0; i <= last; ++i) {
            int v = glyphs[i];
            if(v == -2) x -= 8;
            else if(v > 0 && v < set.length) {
                if(urdu || v < 240 - 160) x -= 8;	//-- A diacritic goes over the glyph before it --//
                g.drawImage(set[v], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The returned x leaves one glyph width of gap before the next run.
        return x - 8;
    }

    //--- Verse-end marker: a circle left of x with the verse number in it ---//
    void drawVerseMarker(Graphics g, int x, int y, int verse) {
        g.setColor(0x009910);
        // A 15 px circle ends at x, and the number is centred 7 px left of x.
        g.drawArc(x - 15, y, 15, 15, 0, 360);
        g.setFont(font);
        g.drawString(String.valueOf(verse), x - 7, y + 1, Graphics.TOP | Graphics.HCENTER);
        // Resets the colour to black for the text drawn after the marker.
        g.setColor(0x000000);
    }
}
