/*
 * Paints the current page of the loaded chapter from tables held statically on BibleMidlet.
 * drawChapter stops with an alert when the chapter bytes are missing. Otherwise it applies any
 * verse turn requested through pendingReload or pendingJump, then walks the page's entries
 * starting from pageStarts. For each entry it decodes the byte range, loads the entry's section
 * when needed, fills the reader's lineBuffer with glyphs and draws them as one line. Kind 1 and
 * kind 2 entries get different glyph handling and line heights; even verses are shaded, the
 * selected verse is highlighted, and verse numbers and markers are drawn beside the text.
 */
import javax.microedition.lcdui.Graphics;

public class ChapterPainter {

    private BibleMidlet reader;

    public ChapterPainter(BibleMidlet bible) {
        this.reader = bible;
    }

    public final void drawChapter(Graphics g) {

        int renderY = 0;

        try {

            int verseIndex = 0;
            int limitX    = 0;
            int paraStart  = 0;

            renderY = reader.topY;

            // Without chapter bytes, the reader is marked corrupt, the book index is reset to 0,
            // and an alert replaces the page.
            try {
                if( BibleMidlet.chapterBytes == null ) {
                    BibleMidlet.needsReload   = false;
                    BibleMidlet.chapterReady  = false;
                    BibleMidlet.corrupt      = true;
                    BibleMidlet.bookIndex = 0;

                    reader.showAlert("Chapter not found! Installation seems to be corrupt", "Installation corrupt!", 1);
                    reader.repaint();
                    return;
                }

            } catch( Exception e ) {
                e.printStackTrace();
            }

            // A reload request turns to startVerse once, then resets startVerse to 1.
            if( reader.pendingReload ) {
                reader.pendingReload = false;
                reader.turnToVerse(reader.startVerse);
                reader.clearState();
                BibleMidlet.lastShownChapter = BibleMidlet.bookIndex;
                reader.startVerse = 1;
            }

            // This flag is set by BookmarkCanvas.gotoBookmark; the turn happens here, before the
            // page's starting entry is read below.
            if( reader.pendingJump ) {
                reader.turnToVerse(reader.savedVerse);
                reader.pendingJump = false;
            }

            // after page 1, and for surahs 1 and 9, text starts right below the top edge
            if( BibleMidlet.bookIndex == 1 || BibleMidlet.bookIndex == 9 || BibleMidlet.shownPage != 1 ) {
                renderY = 2;
            }

            if( BibleMidlet.shownPage == 1 && BibleMidlet.bookIndex != 1 && BibleMidlet.bookIndex != 9 ) {
                // page 1 shows the title image, except for surahs 1 and 9
                g.drawImage(reader.titleImage, (reader.screenWidth - reader.titleImageWidth) >> 1, 1, Graphics.TOP | Graphics.LEFT);
            }

            reader.hoverText = null;

            boolean[] flags = new boolean[1];

            boolean    invalidRange  = false;

            int currentVerse = 0;

            int     begin        = 0;
            int     end        = 0;

            // Page 1 always starts at entry 0 whatever pageStarts holds, and a start index at or
            // past entryCount leaves nothing to draw.
            verseIndex = BibleMidlet.pageStarts[BibleMidlet.shownPage];

            if( BibleMidlet.shownPage == 1 ) {
                verseIndex = 0;
            }     
            
            if( verseIndex >= BibleMidlet.entryCount ) {
                return;
            }

            // The page runs up to the first entry of the next page, and all entry tables are read
            // at verse + 1.
            int verseLimit = BibleMidlet.pageStarts[BibleMidlet.shownPage + 1];

            int xOffset = 0;

            int verse = 0;
            int x = 0;
            int y = 0;
            int       shLen    = 0;

            g.setColor(0x000000);

            for( verse = verseIndex; verse < verseLimit; verse++ ) {

                try {

                    x      = 0;
                    flags[0] = false;

                    long entry = BibleMidlet.entryRanges[verse + 1];

                    // upper bits: start offset + 1, lower 10 bits: length
                    begin = (int) (entry >> 10) - 1;
                    // For example, entry (101 << 10) | 30 gives begin 100 and end 131, and the
                    // loop below then reads bytes 101 to 131.
                    end   = (int) (entry & 0x3FFL) + begin + 1;

                    // When the entry's section differs from reader.loadMode, loadSection is called
                    // for it before the entry's bytes are used.
                    if( BibleMidlet.entrySections[verse + 1] != reader.loadMode ) {
                        reader.chapterLoader.loadSection(BibleMidlet.entrySections[verse + 1]);
                    }

                    // Besides real byte ranges, the begin -190 with end -188 pair marks an entry
                    // that only draws a verse marker.
                    if( (begin >= 0) || (begin == -190) || (end == -188) ) {

                        currentVerse = BibleMidlet.entryVerses[verse + 1];

                        // Even verses get a light background behind the number and the text, 28
                        // pixels high for kind 1 lines and 20 otherwise, unless they are the
                        // selected verse.
                        if( currentVerse % 2 == 0 && reader.selectedVerse != currentVerse ) {

                            g.setColor(0xDDFFDD);

                            xOffset = reader.layoutMode == 2 ? 2 : 1;
                            shLen  = (BibleMidlet.entryKinds[verse + 1] == 1) ? 28 : 20;

                            g.fillRect(x + 1, y + renderY, reader.numberWidth + 2, shLen);
                            g.fillRect(reader.textX - xOffset, y + renderY, reader.screenWidth - reader.numberWidth - 2 - reader.rightMargin, shLen);

                            g.setColor(0x000000);
                        }

                        // The selected verse gets its own 26-pixel highlight instead.
                        if( reader.selectedVerse != -1 && reader.selectedVerse == currentVerse ) {

                            g.setColor(0xFFCC99);

                            shLen = 26;

                            g.fillRect(x + 1, y + renderY, reader.numberWidth, shLen);
                            g.fillRect(reader.textX - 1, y + renderY, reader.screenWidth - reader.numberWidth - 4 - reader.rightMargin, shLen);

                            g.setColor(0x000000);
                        }

                        if( begin >= 0 ) {

                            limitX = 0;
                            paraStart = 0;

                            // s is incremented in the test, so the body sees begin + 1 through
                            // end.
                            for( int s = begin; s++ < end; ) {

                                // A byte past bytesRead marks the range invalid; the page loop
                                // stops once this entry is drawn.
                                if( s > BibleMidlet.bytesRead - 1 ) {
                                    invalidRange = true;
                                    break;
                                }

                                if( BibleMidlet.entryKinds[verse + 1] == 1 ) {

                                    byte bc;
                                    
                                    // Kind 1 entries call glyphAt with false as the last argument
                                    // and other entries with true; zero glyphs are not copied, nor
                                    // are source bytes 0 or '#'.
                                    if( (bc = (byte) reader.glyphAt(s, BibleMidlet.chapterBytes, flags, false)) != 0 && (BibleMidlet.chapterBytes[s] & 0xFF) != 0 && (BibleMidlet.chapterBytes[s] & 0xFF) != '#' ) {
                                         reader.lineBuffer[limitX++] = bc;
                                    }
                                }

                                else {

                                    byte bc;
                                    
                                    if( (bc = (byte) reader.glyphAt(s, BibleMidlet.chapterBytes, flags, true)) != 0 && (BibleMidlet.chapterBytes[s] & 0xFF) != 0 && (BibleMidlet.chapterBytes[s] & 0xFF) != '#' ) {
                                        reader.lineBuffer[limitX++] = bc;
                                    }
                                }
                            }

                            // draw the verse number at the verse's first line
                            if( BibleMidlet.verseStarts[currentVerse] == verse ) {

                                // Layout mode 2 draws no verse numbers.
                                if( reader.layoutMode != 2 ) {

                                    g.setFont(reader.font);
                                    g.drawString(String.valueOf(currentVerse), x + 1, y + renderY, 0);
                                }
                            }

                            g.setFont(reader.font);
                            
                            // A kind 1 line takes a 26-pixel row. The paraStart returned by
                            // drawGlyphs places a verse marker when the next entry is kind 2 or,
                            // in layout mode 2, begins another verse.
                            if( limitX != 0 && BibleMidlet.entryKinds[verse + 1] == 1 ) {

                                paraStart = reader.drawGlyphs(g, reader.lineBuffer, limitX - 1, y + renderY + 4, false, reader.screenWidth - reader.rightMargin - 3, false);
                                y += 26;
                                
                                limitX = 0;
                                
                                if( BibleMidlet.entryKinds.length > verse + 2 && (BibleMidlet.entryKinds[verse + 2] == 2 || (reader.layoutMode == 2 && BibleMidlet.entryVerses[verse + 2] != currentVerse)) ) {

                                    reader.drawVerseMarker(g, paraStart + 4, y + renderY - 23, BibleMidlet.entryVerses[verse + 1]);
                                    y += 2;
                                }
                            
                            }

                            // A kind 2 line takes 20 pixels, plus 6 more when a kind 1 line
                            // follows.
                            if( BibleMidlet.entryKinds[verse + 1] == 2 ) {

                                paraStart = reader.drawGlyphs(g, reader.lineBuffer, limitX - 1, y + renderY + 4, false, reader.screenWidth - reader.rightMargin - 3, true);
                                
                                y += 20;

                                limitX = 0;

                                if( BibleMidlet.entryKinds.length > verse + 2 && (BibleMidlet.entryKinds[verse + 2] == 1) ) {
                                    y += 6;
                                }
                            }                            

                            // Drawing stops after the last entry or at an invalid range; otherwise
                            // the next entry follows.
                            if( verse < BibleMidlet.entryCount - 1 && !invalidRange ) {
                                continue;
                            }

                            break;
                        }

                        else if( begin == -190 && end == -188 && reader.layoutMode != 1 ) {

                            // Marker-only entries draw at the right margin and take a full
                            // 26-pixel row, but not in layout mode 1.
                            reader.drawVerseMarker(g, reader.screenWidth - reader.rightMargin - 14, y + renderY - 4, BibleMidlet.entryVerses[verse + 1]);
                            y += 26;
                        }
                    }

                } catch( Exception e ) {
                      // A failing entry is reported and skipped, so the rest of the page still
                      // draws.
                      e.printStackTrace();

                }

            }

        } catch( Exception e ) {
              e.printStackTrace();

        }

    }

}
