/*
 * Shows five bookmark slots kept in the record store "AHUPQRS_record", and either jumps to the
 * chosen slot (mode 1) or saves the reader's current book index and top verse into it (mode 2).
 * The constructor starts a thread whose run() calls loadRecordIndex to map slots to record ids,
 * and paint draws nothing until that sets ready. Keys, pointer taps and commands move the cursor
 * and then call gotoBookmark or saveBookmark. Saving into an occupied slot first shows an
 * overwrite form, whose Yes and No commands come back to commandAction. Each record is seven
 * bytes: a 1 marker, the 1-based slot, the book index, then the verse packed over four bytes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class BookmarkCanvas extends Canvas implements Runnable, CommandListener {

    private BibleMidlet reader;

    private final int           slotCount     = 5;
    /**
     * Record id of each slot's bookmark, indexed by slot minus one; -1 means the slot is empty or
     * its record could not be read.
     */
    private       short[]       recordIds     = new short[slotCount];
    /**
     * 1-based slot under the cursor, moved together with cursorY.
     */
    private       int         selected      = 1;
    private       int cursorY         = 0;
    private       int firstRowY       = 0;
            /**
             * Book index and verse that saveBookmark stores; they are taken from the reader when
             * the canvas is built and are overwritten by gotoBookmark.
             */
            int chapter         = 0;
            int position        = 1;
            boolean     ready         = false;
            /**
             * Set after a save; the next paint then hands the display back to the reader instead
             * of drawing.
             */
            boolean     closing       = false;
            int  listHeight    = 0;
            /**
             * 1 opens the canvas for going to a bookmark and 2 for saving one; any other value
             * draws no title and makes Select do nothing.
             */
            int  mode          = 0;
    String      label         = null;
            int canvasHeight   = 0;
            int  canvasWidth    = 0;
    int        gotoLabelWidth = 0;
    int        saveLabelWidth = 0;

    private final Command     selectCommand   = new Command("Select", Command.SCREEN, 1);
    private final Command     yesCommand      = new Command("Yes", Command.OK, 1);
    private final Command     noCommand       = new Command("No", Command.CANCEL, 1);
    private final Command     cancelCommand   = new Command("Cancel", Command.BACK, 2);
    private final StringItem  overwriteItem   = new StringItem("", "Overwrite existing bookmark?");
    private       Form        overwriteForm   = null;

    public BookmarkCanvas(BibleMidlet bible, int action) {

        this.reader      = bible;
        this.mode        = action;
        this.canvasHeight  = bible.screenHeight;
        this.canvasWidth   = bible.screenWidth;
        this.chapter      = BibleMidlet.bookIndex;
        this.position      = bible.topVerse();
        this.firstRowY    = bible.lineHeight + 1;
        // This is the value rowY(1) returns: the first row's top, plus half a line, less 6. With
        // lineHeight 20 this gives 21 + 10 - 6 = 25.
        this.cursorY      = bible.lineHeight + 1 + (bible.lineHeight >> 1) - 6;
        // Equals rowY(5), the cursor top for the last slot; pointerPressed uses it to bound taps.
        this.listHeight   = bible.lineHeight + 1 + (bible.lineHeight >> 1) - 6 + bible.lineHeight * 4;

        this.addCommand(selectCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);

        this.gotoLabelWidth = bible.font.stringWidth("Goto Bookmark");
        this.saveLabelWidth = bible.font.stringWidth("Save Bookmark");

        // Only save mode can need the overwrite question, so only it builds the form. The form's
        // listener is this canvas, so Yes and No arrive in commandAction.
        if( mode == 2 ) {
            this.overwriteForm = new Form("Overwrite Bookmark");
            this.overwriteForm.append(overwriteItem);
            this.overwriteForm.addCommand(yesCommand);
            this.overwriteForm.addCommand(noCommand);
            this.overwriteForm.setCommandListener(this);
        }

        for( int i = 0; i < slotCount; i++ ) {
            recordIds[i] = -1;
        }

        // The record store is read off the UI thread, and ready stays false until run finishes.
        new Thread(this).start();
    }

    protected void paint(Graphics g) {

        // closing is set by saveBookmark, so any repaint after a save switches back to the reader
        // view.
        if( closing ) {
            reader.repaint();
            reader.display.setCurrent(reader);
            return;
        }

        if( !ready ) return;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.setColor(0x000000);
        if( ready ) {
            drawRecordList(g);
        }

        g.setColor(0x009910);

        if( mode == 1 ) {
            g.setFont(reader.font);
            // Centres the title: the minus binds tighter than >>, so the width difference is
            // halved.
            g.drawString("Goto Bookmark", canvasWidth - gotoLabelWidth >> 1, 0, 0);
        }
        else if( mode == 2 ) {
            g.setFont(reader.font);
            g.drawString("Save Bookmark", canvasWidth - saveLabelWidth >> 1, 0, 0);
        }

        g.drawImage(reader.cursorImage, 0, cursorY, Graphics.TOP | Graphics.LEFT);
    }

    public void run() {

        loadRecordIndex();

        ready = true;
        repaint();
    }

    /**
     * Cancel returns to the reader without saving. Yes comes from the overwrite form and saves
     * over the slot's record. No only leaves that form and comes back to this canvas.
     */
    public void commandAction(Command c, Displayable d) {

        if( c == cancelCommand ) {
            reader.display.setCurrent(reader);
        }

        else if( c == selectCommand ) {

            if( mode == 1 ) {
                gotoBookmark();
            }
            else if( mode == 2 ) {
                saveBookmark(false);
            }
        }

        else if( c == yesCommand ) {
            saveBookmark(true);
        }

        else if( c == noCommand ) {
            reader.display.setCurrent(this);
        }
    }

    /**
     * Draws one line per slot, reopening the record store for each used slot to read its book
     * index and verse.
     */
    private void drawRecordList(Graphics g) {

        int xPos = 5;
        int yPos = firstRowY;

        RecordStore rs = null;

        byte surah  = 0;
        int   verse = 1;
        byte[] record = null;

        for( int i = 0; i < slotCount; i++ ) {

            if( recordIds[i] != -1 ) {

                // read the chapter and verse stored in this slot's record
                surah = 0;

               // surah was reset just above, so any failure here leaves it 0, which marks the slot
               // empty.
               try {
                    if( (rs = RecordStore.openRecordStore("AHUPQRS_record", true)).getNumRecords() != 0 ) {

                        try {
                            record = rs.getRecord(recordIds[i]);

                            surah       = record[2];
                            // Reassembles the verse that saveBookmark split. For example, 300 was
                            // stored as 0, 1, 18 and 12, and 256 | 288 | 12 gives 300 again.
                            verse     = (record[3] << 12) | (record[4] << 8) | (record[5] << 4) | record[6];

                        } catch( Exception e ) { }
                   }

                } catch( Exception e ) { }
                finally {
                    try {
                        if( rs != null ) {
                            rs.closeRecordStore();
                        }
                    } catch( Exception e ) { }
                }

                if( surah == 0 ) {

                    // A slot whose record holds book 0, or could not be read, stays forgotten
                    // until the next loadRecordIndex.
                    recordIds[i] = -1;

                    g.drawString((i + 1) + ". <empty>", xPos, yPos, 0);
                }
                else {

                    // Screens wider than 170 pixels also show the book name, which is looked up
                    // with the 1-based book index.
                    if( reader.screenWidth > 170 ) {
                        g.drawString((i + 1) + ". " + BibleMidlet.bookNames[surah - 1] + " [" + surah + ":" + verse + "]" , xPos, yPos, 0);
                    }
                    else {
                        g.drawString((i + 1) + ". " + " [" + surah + ":" + verse + "]" , xPos, yPos, 0);
                    }
                }
            }

            else {
                g.drawString((i + 1) + ". <empty>", xPos, yPos, 0);
            }

            yPos += reader.lineHeight;
        }
    }

    public final void keyPressed(int keyCode) {

        final int keyCodeAction = getGameAction(keyCode);

        // Raw key codes 10 and 13 act like Select.
        if( keyCode == 10 || keyCode == 13 ) {
            if( mode == 1 ) {
                gotoBookmark();
            }
            else if( mode == 2 ) {
                saveBookmark(false);
            }
        }

        else {

            // Pound and star are matched by their own key codes; every other key is matched by its
            // game action.
            switch( keyCode == KEY_POUND || keyCode == KEY_STAR ? keyCode : keyCodeAction ) {

                case UP:
                    // Moving up requires both that the cursor stays at or below rowY(1) and that
                    // the slot stays at least 1.
                    if( cursorY - reader.lineHeight >= firstRowY + (reader.lineHeight >> 1) - 6 ) {

                        if( (selected - 1) >= 1 ) {
                            cursorY -= reader.lineHeight;
                            selected--;
                            repaint();
                        }
                    }
                    break;

                case DOWN:
                    if( selected + 1 <= slotCount ) {
                        cursorY += reader.lineHeight;
                        selected++;
                        repaint();
                    }
                    break;

                case FIRE:
                case KEY_POUND:
                case KEY_STAR:
                    if( mode == 1 ) {
                        gotoBookmark();
                    }
                    else if( mode == 2 ) {
                        saveBookmark(false);
                    }
                    break;
            }
        }
    }

    public final void keyRepeated(int i) {

        int keyCodeAction = this.getGameAction(i);

        // Only the arrow keys repeat while held; select keys do not.
        if( keyCodeAction == UP || keyCodeAction == DOWN ) {
            keyPressed(i);
        }
    }

    /**
     * Gives the cursor top for a 1-based row: rowY(1) is firstRowY + lineHeight/2 - 6, and each
     * further row adds lineHeight.
     */
    private int rowY(int row) {
        return firstRowY + (reader.lineHeight >> 1) - 6 + reader.lineHeight * (row - 1);
    }

    /**
     * Steps through lineHeight-high bands from the canvas top until one contains y, then returns
     * that band's number minus one. With lineHeight 20 and y 45, the bands 0-20 and 20-40 miss and
     * 40-60 holds y, so it returns 2. x is not used.
     */
    private int rowAt(int x, int y) {
        int b  = 0;
        int lim = 1;

        while( b <= listHeight && ((y < b) || (y > b + reader.lineHeight)) ) {
            b  += reader.lineHeight;
            lim++;
        }

        return lim - 1;
    }

    public void pointerPressed(int x, int y) {

        // A tap above listHeight plus one line selects the row under it, and the cursor snaps to
        // that row's rowY.
        if( y > 0 && y < listHeight + reader.lineHeight ) {
            selected = rowAt(x, y);
            cursorY = rowY(selected);
            repaint();
        }
    }

    /**
     * Rebuilds recordIds by reading record ids from 1 up to the record count and keeping records
     * whose first byte is 1, filed under the slot given in byte 1. The inner catch skips a record
     * that cannot be read or whose slot lies outside 1 to 5.
     */
    private final void loadRecordIndex() {

        short eInt;
        byte[] record = null;
        RecordStore rs = null;

        try {

            rs = RecordStore.openRecordStore("AHUPQRS_record", true);

            // (re)set all record ids to -1
            for( eInt = 0; eInt < slotCount; eInt++ ) {
                recordIds[eInt] = -1;
            }

            for( eInt = 1; eInt <= rs.getNumRecords(); eInt++ ) {

                try {

                    record = rs.getRecord(eInt);

                    if( record[0] != 1 ) continue;

                    // byte 1 holds the bookmark slot (1-based)
                    recordIds[record[1] - 1] = eInt;

                } catch( Exception e ) { }
            }

        } catch( Exception e ) { }

        finally {
            try {
                if( rs != null ) {
                    rs.closeRecordStore();
                }

            } catch( Exception e ) { }
        }
    }

    /**
     * Reads the selected slot's record and makes the reader open its book at its verse. A return
     * from inside the try still closes the store in finally.
     */
    private final void gotoBookmark() {

        byte[] record = null;
        boolean valid = false;
        RecordStore rs = null;

         try {

             rs = RecordStore.openRecordStore("AHUPQRS_record", true);

             if( rs.getNumRecords() != 0 ) {

                 try {

                    record = rs.getRecord(recordIds[selected - 1]);

                    // Set only when the read succeeded. An empty store, or an empty slot whose id
                    // of -1 makes getRecord throw, leaves it false, and the method then does
                    // nothing.
                    valid = true;

                } catch( Exception e ) { }
            }

            if( !valid ) {
                return;
            }

        } catch( Exception e ) { }
        finally {
            try {
                if( rs != null ) {
                    rs.closeRecordStore();
                }
            } catch( Exception e ) { }
        }

        chapter = record[2];
        position = (record[3] << 12) | (record[4] << 8) | (record[5] << 4) | record[6];

        // The verse is handed over before the range check; ChapterPainter.drawChapter later
        // consumes pendingJump by turning to savedVerse.
        reader.savedVerse = position;
        reader.pendingJump = true;

        // A book index outside 1 to 114, or a verse below 1, is rejected with an alert, and the
        // reader's book is left unchanged.
        if( chapter < 1 || chapter > 114 || position < 1 ) {
            reader.showAlert("No bookmark found!", "Bookmark not found", 1);
            return;
        }

        BibleMidlet.bookIndex = chapter;

        // Resets the reader's state and flags and clears chapterText and verseMap, so that
        // loadChapter reads the new book from scratch.
        reader.clearState();

        BibleMidlet.needsReload   = false;
        BibleMidlet.chapterReady  = true;
        BibleMidlet.corrupt      = false;

        reader.inMainView = false;
        reader.readingMode  = true;

        BibleMidlet.needsReload   = false;
        BibleMidlet.chapterText     = null;
        BibleMidlet.verseMap     = null;

        reader.loadChapter();

        BibleMidlet.lastShownChapter = BibleMidlet.bookIndex;

        reader.repaint();
    }

    /**
     * Builds the seven-byte record for the selected slot from chapter and position and writes it.
     * With overwrite false, an occupied slot only shows the overwrite form and returns; Yes then
     * calls this again with overwrite true.
     */
    private final void saveBookmark(boolean overwrite) {

        RecordStore rs = null;

        try {

            byte[] record = new byte[7];

            record[0] = 1;
            record[1] = (byte) selected;
            record[2] = (byte) chapter;
            // Splits position into four overlapping pieces that the readers OR back together; 300
            // gives 0, 1, 18 and 12.
            record[3] = (byte) (position >> 12);
            record[4] = (byte) (position >> 8);
            record[5] = (byte) (position >> 4);
            record[6] = (byte) (position & 0xF);

            rs = RecordStore.openRecordStore("AHUPQRS_record", true);

            if( rs.getNumRecords() == 0 ) {
                rs.addRecord(record, 0, record.length);
            }

            else {

                try {
                    if( overwrite || recordIds[selected - 1] == -1 ) {
                           // For an empty slot the id is -1, so setRecord throws and the catch
                           // below adds the record as a new one instead.
                           rs.setRecord(recordIds[selected - 1], record, 0, record.length);
                    } else {
                           // ask first; saving resumes from the overwrite form
                           reader.display.setCurrent(overwriteForm);
                           return;
                    }
                    
                } catch( Exception e ) {
                    rs.addRecord(record, 0, record.length);
                }
            }
        } catch( Exception e ) {
            // Reached when opening the store or adding the record fails.
            reader.showAlert("Could not save bookmark! Make sure there's enough space.", "Bookmark not set", 1);
        }

        finally {
            try {
                if( rs != null ) {
                    rs.closeRecordStore();
                }
            } catch( Exception e ) { }
        }

        // Refreshes the slot map so a newly added record has its id before the view closes.
        loadRecordIndex();

        closing = true;
        reader.display.setCurrent(reader);
    }
}
