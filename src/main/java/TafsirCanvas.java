/*
 * Shows a tafsir index and entry text on a paged MIDP canvas. loadText reads /taf/0.xml and wraps
 * each "<n>"-tagged line to the screen width. It packs each wrapped line's byte range into the
 * static BibleMidlet.lineOffsets, with its verse in lineVerse and each verse's first line in
 * verseFirstLine. drawListPage and drawEntryPage read those shared static arrays and
 * BibleMidlet.textData, so they draw whatever last filled them. Keys, pointer events and commands
 * move a verse cursor through the list or page through an entry. switchView toggles between list
 * mode and a TafsirLoadingCanvas run on its own thread, and on return sets needsLoad so the next
 * paint reloads the list.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Tafsir: the list of entries from /taf/0.xml, and an entry loaded by TafsirLoadingCanvas, in pages.
public class TafsirCanvas extends Canvas implements CommandListener {
	private BibleMidlet host;
	/**
	 * Set when a press lands on the scroll-bar handle and cleared on release; pointerDragged
	 * changes pages only while it is true.
	 */
	private boolean dragging = false;
	/**
	 * Filled by loadText with each verse number in the order the "<n>" markers appear, sized by
	 * the count of newlines.
	 */
	private int[] verseNumbers = null;
	// ----- load state -----
	boolean loaded = false;
	boolean reloadRequested = false;
	// heading state used while drawing an entry page
	   boolean headingMode = false; 
	   boolean headingClose = false;
	// ----- mode -----
	public boolean entryMode = false; // an entry's text
	public boolean listMode = false; // the list of entries
	// need to (re)load the list
	public boolean needsLoad = false;

	public boolean jumpDone = false; // releases the loader on next paint

	// ----- layout -----
	int canvasWidth = 0;
	int canvasHeight = 0;
	int lineHeight = 0;
	int bottomMargin = 0;
	final String title = "Tafsir of Quran";
	int titleWidth = 0;

	// ----- pagination -----
	int linesPerPage = 0;
	int entryPageCount = 0;
	int pageCount = 0;
	/**
	 * 1-based page of the list; page k shows stored lines (k-1)*linesPerPage+1 onward.
	 */
	int listPage = 1;
	int entryPage = 1;

	// ----- cursor -----
	int verseCount = 0;
	/**
	 * Pixel top of the cursor image; row r of the page sits at listTop + lineHeight/2 - 6 +
	 * r*lineHeight.
	 */
	int cursorY = 0;
	/**
	 * 1-based verse under the cursor, used as an index into BibleMidlet.verseFirstLine.
	 */
	int verseIndex = 1;
	
	// ----- entry layout -----
	int listTop = 0;
	int entryLinesPerPage = 0;
	int numberColumnWidth = 0;
	int indexTextX = 2; 

	int numberWidth = 0;  // width of the "20" string
	// ----- geometry -----
	int lastLineBottom = 0;

	// ----- loader -----
	TafsirLoadingCanvas loader = null;
	
	private final Command gotoTafsirCommand = new Command("Goto Tafsir", Command.SCREEN, 2); 
    private final Command indexCommand = new Command("Index", Command.BACK, 1); 
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command gotoStartCommand = new Command("Goto Start", Command.SCREEN, 3); 
    private final Command gotoEndCommand = new Command("Goto End", Command.SCREEN, 4);
	
	public TafsirCanvas(BibleMidlet host) {

		this.host = host;

		this.canvasHeight = host.screenHeight;
		this.canvasWidth = host.screenWidth;

		lineHeight = host.lineHeight;
		titleWidth = host.titleFont.stringWidth(title);

		listTop = lineHeight + 1;
		// Top of the cursor image on the first row, about half a line below listTop; the same
		// expression resets the cursor wherever it returns to the top row.
		cursorY = listTop + (lineHeight >> 1) - 6;

		bottomMargin = lineHeight + 3;

		BibleMidlet.tafsirActive = false;
		BibleMidlet.textData = null;

		// A partial row at the bottom still counts if at most one pixel is missing: e.g. height
		// 320, lineHeight 16, listTop 17 gives 303/16 = 18 remainder 15 >= 15, so 19 rows.
		linesPerPage = (canvasHeight - listTop) / lineHeight;
		if ((canvasHeight - listTop) % lineHeight >= lineHeight - 1)
			linesPerPage++;

	// The entry view has no title row and reserves bottomMargin for the status footer, so its row
	// count is computed from that height instead.
	entryLinesPerPage = (canvasHeight - bottomMargin) / lineHeight;
	if ((canvasHeight - bottomMargin) % lineHeight >= lineHeight - 1)
		entryLinesPerPage++;

		// The list is not read here; the first paint sees needsLoad and runs loadText.
		needsLoad = true;
		
		addCommand(indexCommand); 
		 addCommand(gotoTafsirCommand); 
        setCommandListener(this); 
	}

	/**
	 * Every paint clears the screen and then does one of three things: it loads when needsLoad is
	 * set, draws the list in listMode, or draws an entry in entryMode. Each branch also swaps the
	 * soft commands to match the mode.
	 */
	protected void paint(Graphics g) {

		try {
			// Clear screen
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			// Loading state
			if (needsLoad) {
				listMode = false;
				entryMode = false;
				// loadText ends with repaint(), so this paint draws only white and the next one
				// draws the list.
				loadText();
				needsLoad = false;
				return;
			}

			// The loader is dropped here only after it has set jumpDone.
			if (jumpDone && loader != null) {
				loader = null;
				jumpDone = false;
			}

			// The list of entries
			if (listMode) {
				this.addCommand(gotoTafsirCommand); 
                this.addCommand(indexCommand); 

                this.removeCommand(gotoStartCommand); 
                this.removeCommand(gotoEndCommand); 
                this.removeCommand(backCommand); 
				g.setColor(0x3366);
				g.setFont(host.titleFont);
				g.drawString(title, (canvasWidth - titleWidth) >> 1, 0, 0);

				g.setFont(host.textFont);

				g.setColor(0x000000);
				drawListPage(g);

				g.drawImage(host.cursorImage, 0, cursorY, Graphics.TOP | Graphics.LEFT);

				host.scrollBar.setPageCount(pageCount);
				host.scrollBar.setPage(listPage);
				host.scrollBar.draw(g);
			}

			// An entry's text
			else if (entryMode) {
				this.removeCommand(gotoTafsirCommand); 
                this.removeCommand(indexCommand); 

                this.addCommand(gotoStartCommand); 
                this.addCommand(gotoEndCommand); 
                this.addCommand(backCommand); 
				drawEntryPage(g);

				g.setColor(0x000000);
				// A zero-height rectangle draws the one-pixel separator above the footer, stopping
				// short of the scroll bar.
				g.drawRect(0, canvasHeight - bottomMargin, canvasWidth - host.scrollBarWidth - 1, 0);

				g.setColor(0x666666);
				g.setFont(host.textFont);

				if (BibleMidlet.statusText != null && BibleMidlet.statusText.length() != 0) {
					g.drawString(BibleMidlet.statusText, 4, canvasHeight - (bottomMargin >> 1) - (lineHeight >> 1), 0);
				}

				host.scrollBar.setPageCount(entryPageCount);
				host.scrollBar.setPage(entryPage);
				host.scrollBar.draw(g);

			}

		} catch (Exception e) {
		}
	}

	// =====================
	// Load file
	// =====================

	private void loadText() {

		// Parses the index file into wrapped lines in one pass. A "<n>" marker starts a verse, and
		// break characters are remembered as wrap points. When the buffered pixel width reaches
		// x_pos, the text up to the last break becomes a line and the rest slides to the front of
		// charBuffer. A newline flushes the verse's tail. Any exception is swallowed, leaving list
		// mode unset.
		try {
			loaded = false;
			reloadRequested = false;
			headingMode = false;
			headingClose = false;

			BibleMidlet.textData = null;
			verseNumbers = null;

			try {
				InputStream is = getClass().getResourceAsStream("/taf/0.xml");
				if (is != null) {
					BibleMidlet.textData = new byte[host.bufferSize];
					// readData returns how many bytes it filled; that count bounds every later
					// scan of textData.
					BibleMidlet.textLength = host.readData(BibleMidlet.textData, is);
				}
			} catch (Exception e) {
				host.display.setCurrent(host);
			}

			// Each newline ends one verse, so the newline count sizes verseNumbers.
			verseCount = 0;
			for (int i = 0; i < BibleMidlet.textLength; i++) {
				if (BibleMidlet.textData[i] == '\n')
					verseCount++;
			}
			verseNumbers = new int[verseCount];

			pageCount = 0;
			listPage = 1;
			BibleMidlet.lineCount = 0;
			int p = 0;
			int verseSlot = 0;
			int z = 0;
			int y = 0;
			int w = 0;
			int length = 0;
			pageCount = 0;
			int inVerse = 0;
			int lastSpace = 0;
			int lastSpacePos = 0;
			int verseNumber = 0;

			numberWidth = host.textFont.stringWidth("20");
			numberColumnWidth = numberWidth + (BibleMidlet.charWidths[65] >> 1);

			// Pixel width available for text: the screen minus the number column, the scroll bar
			// and the width stored at index 65 as a margin.
			int x_pos = (canvasWidth - numberWidth - host.scrollBarWidth) - BibleMidlet.charWidths[65];

			char[] charBuffer = new char[x_pos + 1];

			// A zero entry means the verse has no first line yet; the wrap and flush steps below
			// rely on that.
			for (w = 0; w < 300; w++) {
				BibleMidlet.verseFirstLine[w] = 0;
			}

			w = 0;
			p = 0;

			// Widths are looked up by character code, so index 32 is the width of a space; each
			// new line's measured width starts from it.
			length = BibleMidlet.charWidths[32];

			for (z = 0; z < BibleMidlet.textLength; z++) {

				if (BibleMidlet.textData[z] == '<' && inVerse == 0) {

					// Parses the digits between '<' and '>' by subtracting 48 from each byte and
					// scaling by ten while more digits follow: "<12>" gives 1, then 10, then 12. z
					// is left on '>', and at most seven digits are read.
					inVerse = 1;
					verseNumber = 0;

					for (y = z + 1; y < z + 8; y++) {
						verseNumber += BibleMidlet.textData[y]-48;
						if ((BibleMidlet.textData[y + 1]) == '>') {
							z = y + 1;
							break;
						} else {
							verseNumber *= 10;
						}
					}
					
					// text starts after the verse marker
					w = z + 1;
					// w marks where this verse's text begins; the bump plus the loop's own
					// increment moves past the marker.
					z++;

					// store verse number
					verseNumbers[verseSlot++] = verseNumber;

					continue;

				}

				// Track last break position for wrapping
				if ((BibleMidlet.textData[z] == ' ' || BibleMidlet.textData[z] == '\n' || BibleMidlet.textData[z] == '(' || BibleMidlet.textData[z] == ')'
						|| BibleMidlet.textData[z] == '-' || BibleMidlet.textData[z] == ',' || BibleMidlet.textData[z] == '!'
						|| BibleMidlet.textData[z] == ';' || BibleMidlet.textData[z] == '\"'|| BibleMidlet.textData[z] == ':') && inVerse != 0 && length <= x_pos) {

					// Only breaks found while the line still fits count as wrap points, so a line
					// never ends past x_pos.
					lastSpace = z;
					lastSpacePos = p;

				}

				// Text wrapping - when text reaches the right margin
				if (inVerse != 0 && length >= x_pos && lastSpacePos != 0) {

					// This running page count is replaced by the exact ceiling after the loop.
					if (((BibleMidlet.lineCount + 1) % linesPerPage) == 0)
						pageCount++;

					// remove leading newline or space
					if (BibleMidlet.textData[w] == '\n')
						w++;
					else if (BibleMidlet.textData[w] == ' ')
						w++;

					// A line is stored as start << 10 | length, so its length must stay under
					// 1024. Start 100 and length 5 pack to 102405. Slot 0 stays unused because the
					// counter is pre-incremented.
					BibleMidlet.lineOffsets[++BibleMidlet.lineCount] = (w << 10) | (lastSpace - w);
					BibleMidlet.lineVerse[BibleMidlet.lineCount] = (short) verseNumber;

					// store ayah start line
					if (BibleMidlet.verseFirstLine[verseNumber] == 0)
						BibleMidlet.verseFirstLine[verseNumber] = (short) BibleMidlet.lineCount;

					int t = 0;

					length = BibleMidlet.charWidths[32];

					// move the pending word to the start of the buffer
					for (int j = lastSpacePos; j < p; j++) {

						// Characters after the break move to the front so they start the next
						// line, and their widths are summed again into length.
						charBuffer[t] = charBuffer[j]; // sliding window

						if (charBuffer[j] >= 0 && charBuffer[j] <= 126) {
							length += BibleMidlet.charWidths[charBuffer[j]];
						}

						t++;
					}

					// update buffer length
					p = t;
					
					// Ensure text continues after the verse marker

					if (lastSpace < w) {
						lastSpace = w;
					}


					// After wrapping operation
					if (p == 0) {
						// Buffer is empty, continue reading/writing from the next character
						w = lastSpace;
					} else if (p == 1 && charBuffer[0] == '\n') {
						// Only a newline is in the buffer; clear it and skip past it
						p = 0; // Clear the pending newline
						w = lastSpace + 1; // Skip the original newline character to avoid double-newline spacing
					} else {
						// Buffer contains other characters
						w = lastSpace;
					}

				} // end of wrapping

				else if (inVerse != 0 && BibleMidlet.textData[z] == '\n') {
					// end of verse: store the remaining text as a line

					if (BibleMidlet.textData[w] == '\n')
						w++;
					else if (BibleMidlet.textData[w] == ' ')
						w++;

					// A tail of one character, or none, is not stored as a line.
					if (p > 1) {

						if (((BibleMidlet.lineCount + 1) % linesPerPage) == 0)
							pageCount++;

						BibleMidlet.lineOffsets[++BibleMidlet.lineCount] = (w << 10) | (lastSpace - w);
						BibleMidlet.lineVerse[BibleMidlet.lineCount] = (short) verseNumber;

						// store ayah start line
						if (BibleMidlet.verseFirstLine[verseNumber] == 0)
							BibleMidlet.verseFirstLine[verseNumber] = (short) BibleMidlet.lineCount;

					}

					inVerse = 0;
					p = 0;
					length = BibleMidlet.charWidths[32];

				}

				// a newline outside a verse clears the buffer
				else if (BibleMidlet.textData[z] == '\n') {
					p = 0;
					length = BibleMidlet.charWidths[32];
				}

				// a newline ends the verse
				if (BibleMidlet.textData[z] == '\n')
					inVerse = 0;

				// Every byte, including the newline that just ended a verse, enters the buffer,
				// but only codes 0 to 126 add width.
				charBuffer[p++] = (char) BibleMidlet.textData[z];

				// add the width of printable ASCII chars
				if (BibleMidlet.textData[z] >= 0 && BibleMidlet.textData[z] <= 126) {
					length += BibleMidlet.charWidths[BibleMidlet.textData[z]];
				}

			} // for

			// number of text pages

			pageCount = BibleMidlet.lineCount / linesPerPage;
			// Ceiling division: 25 lines at 10 per page gives 2, then 20 < 25 makes it 3.
			if (((pageCount * linesPerPage) < BibleMidlet.lineCount))
				pageCount++;

			entryMode = false;
			listMode = true;

			repaint();

		} catch (Exception e) {
		}
	}

	/**
	 * Draws one list page row by row. For each stored line it copies the bytes into a char buffer
	 * and shades rows of even-numbered verses. It prints the verse number in green only on the row
	 * where that verse begins. It stops at the last stored line or at the end of the data.
	 */
	private final void drawListPage(Graphics g) {
		// draw text

		try {

			int y = listTop;
			int st = 0;
			int s = 0;
			int length = 0;
			int wordNumber = 0;
			int c = 0;

			long e = 0;

			// Despite the name, this is a 0-based line index; line i is read from slot i+1 because
			// the stored lines start at 1.
			int startVerse = (listPage - 1) * linesPerPage;

			if (startVerse >= BibleMidlet.lineCount)
				return;

			int endVerse = startVerse + linesPerPage;

			char[] buffer = new char[300];
			boolean eop = false;

			g.setColor(0);

			for (int i = startVerse; i < endVerse; i++) {

				e = BibleMidlet.lineOffsets[i + 1];

				// Unpacks start-1 and start+length so that the loop below visits bytes start
				// through start+length: for 102405, st = 99 and s = 105.
				st = (int) (e >> 10) - 1;// start
				s = (int) (e & 1023) + st + 1;// end

				length = s - st;

				c = 0;

				// The loop copies length+1 bytes, and the drawChars call below passes length-1,
				// which is exactly the stored line: five characters for the example above.
				for (int x = st; x++ < s;) {
					if (x > (BibleMidlet.textLength - 1)) {

						length = st - x;
						eop = true;
						break;
					}
					if (BibleMidlet.textData[x] != '\n')
						buffer[c] = (char) (BibleMidlet.textData[x]);

					c++;
				}

				wordNumber = BibleMidlet.lineVerse[i + 1];

				// highlight alternate verses

				if ((wordNumber % 2) == 0) {

					// The shading starts just left of the text column and leaves the scroll bar
					// uncovered.
					g.setColor(0xCCFFFF);
					g.fillRect(5 + numberColumnWidth - 1, y, canvasWidth - numberWidth - 4 - host.scrollBarWidth, lineHeight);

					g.setColor(0x000000);

				}

				// verseFirstLine holds the 1-based line on which each verse begins, so i+1 matches
				// only the verse's opening row.
				if (BibleMidlet.verseFirstLine[wordNumber] == i + 1) {

					g.setColor(0x009910);
					g.setFont(host.textFont);
					g.drawString(String.valueOf(wordNumber), 5, y, 0);
					g.setColor(0);
				}

				g.setFont(host.textFont);
				g.drawChars(buffer, 0, length - 1, 5 + numberColumnWidth, y, 0);

				y += lineHeight;

				lastLineBottom = y;

				// Stops after the last stored line even when the page has rows left.
				if (i < BibleMidlet.lineCount - 1 && !eop)
					continue;
				else
					break;

			} // for
		} catch (Exception e) {
			return;

		}

	}

	/**
	 * Draws one entry page from the same packed line table at x = indexTextX. Each '~' and '#' is
	 * dropped from the text, and newlines take a slot without being written. A '#' opens a heading
	 * drawn in the title colour, and the next '#' closes it after the line that holds it. The
	 * heading flags are fields, so a heading that spans lines or pages carries over.
	 */
	private final void drawEntryPage(Graphics g) {

		int y = 0;
		int st = 0;
		int s = 0;
		int wordNumber = 0;
		int c = 0;

		long e = 0;

		// Same 1-based page to 0-based line mapping as the list, using the entry view's own row
		// count.
		int startVerse = (entryPage - 1) * entryLinesPerPage;

		if (startVerse >= BibleMidlet.lineCount)
			return;

		int endVerse = startVerse + entryLinesPerPage;

		char[] buffer = new char[300];
		boolean eop = false;

		g.setFont(host.textFont);

		for (int i = startVerse; i < endVerse; i++) {

			e = BibleMidlet.lineOffsets[i + 1];

			st = (int) (e >> 10) - 1;
			s = (int) (e & 1023) + st + 1;

			c = 0;

			for (int x = st; x++ < s;) {
				if (x > (BibleMidlet.textLength - 1)) {

					eop = true;
					break;
				}
				
				// Backing c off and then adding one after the copy leaves the marker without a
				// slot in the buffer.
				if (BibleMidlet.textData[x] == '~')c--;
				
				// The first '#' turns heading colour on; a second only requests a close, so the
				// line holding it is still drawn as heading.
				if (BibleMidlet.textData[x] == '#') {

					if (!headingMode) {
						headingMode = true;
						headingClose = false;

					}

					else {
						headingClose = true;
					}
					c--;
				}

				if (BibleMidlet.textData[x] != '\n' && BibleMidlet.textData[x] != '~' && BibleMidlet.textData[x] != '#')
					buffer[c] = (char) (BibleMidlet.textData[x]);

				c++;
			}

		if (!headingMode) g.setColor(0);
		else g.setColor(0x3366);		

		// c counts the copied bytes plus the one extra slot that the loop visits, so c - 1
		// characters are drawn.
		g.drawChars(buffer, 0, c - 1, indexTextX, y, 0);
		
		if (reloadRequested) {
			reloadRequested = false;
			loaded = false;
		}
		
		// close the heading after the line with its closing '#'
		if (headingClose) {

			// The close takes effect only after the closing line is drawn, so following lines
			// return to black.
			headingClose = false;
			headingMode = false;
		}


			y += lineHeight;

			if (i < BibleMidlet.lineCount - 1 && !eop)
				continue;
			else
				break;

		}

	}

	
   /**
    * Index hands the display back to the host midlet and clears the tafsir flags. Back resets the
    * entry position and switchView returns to the list. Goto Tafsir calls switchView from the
    * list. Goto Start and Goto End jump to the first or last page of the current view.
    */
   public void commandAction(javax.microedition.lcdui.Command c, Displayable d) { 
       if (c == indexCommand) { 
            
           BibleMidlet.tafsirActive = false; 
          host.tafsirVisible = false;
          host.repaint();
          host.display.setCurrent(host); 
 
         }
        else if (c == backCommand) 
        { 
        
        entryPage = 1; 
        verseIndex = 1;
        switchView();             
       } else if (c == gotoTafsirCommand) 
       { 
         switchView(); 
      } 
        else if (c == gotoStartCommand) 
        { 

		     if (listMode) {
		         listPage = 1; 
		         verseIndex = 1;
		         // Puts the cursor back on the first row of page 1.
		         cursorY =listTop + (lineHeight >> 1) - 6;
		         
		         host.scrollBar.setPage(listPage);
		     }
			     else
			     {
			     entryPage = 1;
		           host.scrollBar.setPage(entryPage);
		        }
       repaint();
        
        }
        
         else if (c == gotoEndCommand) 
         { 

		     if (listMode) {
			         listPage = pageCount; 
			         verseIndex = verseCount;

			         // updateCursor places the cursor on the last verse's first row, stepping back
			         // one page if that verse starts on the page before pageCount.
			         updateCursor();
			         
			         host.scrollBar.setPage(listPage);
			     }
			     else
			     {
		           entryPage = entryPageCount;
		           host.scrollBar.setPage(entryPage);
		        }
       repaint();
        
        } 

        
    } 
   
   /**
    * In list mode it swaps in the entry commands and starts a TafsirLoadingCanvas on a new thread,
    * showing it in place of this canvas. Otherwise it clears the loader and the load and heading
    * state, resets the entry position, and sets needsLoad. The next paint then rereads the list.
    */
   private final void switchView()
   {
	   
       if (listMode) { 

           
           removeCommand(gotoTafsirCommand); 
           removeCommand(indexCommand); 

           addCommand(gotoStartCommand); 
           addCommand(gotoEndCommand); 
           addCommand(backCommand); 

           // start loading initial data
           		listMode = false;
		// The loader gets this canvas so it can report back; the list flag is already off so this
		// canvas stops drawing the list.
		loader = new TafsirLoadingCanvas(host,this);
		host.display.setCurrent(loader);
		new Thread(loader).start();
          
       } else { 
		loader = null;
		loaded = false;
		reloadRequested = false;
		headingMode = false;
		headingClose = false;
           	entryPage = 1; 
           	verseIndex = 1;             		     	
	       listMode = true;
	       entryMode = false;
		// paint will clear listMode again before calling loadText, which sets it back once parsing
		// finishes.
		needsLoad = true;   	
                      
			cursorY =listTop + (lineHeight >> 1) - 6;

          host.scrollBar.setPage(listPage);
           repaint();
          
       } 
       
}

	private void updateCursor() {
		int ayat = BibleMidlet.verseFirstLine[verseIndex];

		int line = ayat - ((listPage - 1) * linesPerPage) - 1;

		if (line < 0) {

			listPage--;
			line = ayat - ((listPage - 1) * linesPerPage) - 1;
		}

		cursorY = listTop + (lineHeight >> 1) - 6;

		cursorY += line * lineHeight;

	}

	// =====================
	// KEY HANDLING
	// =====================

	public final void keyPressed(int keyCode) {
		// Key codes 10 and 13 switch views the same way FIRE does.
		int action = getGameAction(keyCode);
		if (keyCode == 10 || keyCode == 13) {

			switchView();

		} else {
			// Pound and star are matched by key code; every other key is matched by its game
			// action.
			switch (keyCode == KEY_POUND || keyCode == KEY_STAR ? keyCode : action) {

			case Canvas.UP:

				if (listMode) { // room to move up on this page
					// Moves within the page only when the cursor is not on the top row and a
					// previous verse exists.
					if (cursorY - lineHeight >= listTop + (lineHeight >> 1) - 6 && ((verseIndex - 1) >= 1)) {
						int cursorVerse = findVerseAt(0, cursorY + 6);
						// If the verse under the cursor began before this page, it steps back a
						// page and lands on the verse at that page's last row.
						if (BibleMidlet.verseFirstLine[cursorVerse] <= (listPage - 1) * linesPerPage) // verse starts on the previous page
						{
							listPage--;
							cursorY = listTop + (lineHeight >> 1) - 6 + ((linesPerPage - 1) * lineHeight);

							// recalculate verse number
							verseIndex = findVerseAt(0, cursorY + 6);
							// adjust Y
							cursorY = lineY(verseIndex);
							// redraw scroll indicator
							host.scrollBar.pageUp();

						} else {
							cursorY -= (BibleMidlet.verseFirstLine[verseIndex] - BibleMidlet.verseFirstLine[--verseIndex]) * lineHeight;
						}
					} else {

						// is at the top cursor
						if (listPage - 1 >= 1) {
							// allow to move between pages
							cursorY = listTop + (lineHeight >> 1) - 6 + ((linesPerPage - 1) * lineHeight);

							listPage--;
							verseIndex--;
							updateCursor();

							// redraw scroll indicator
							host.scrollBar.pageUp();

						}

					}

					// Both branches end with the cursor rebuilt from verseIndex, so any offset
					// above is replaced by the verse's own first row.
					updateCursor();
					repaint();
				} else {
					if (entryPage > 1) {
						entryPage--;
						host.scrollBar.pageUp(); // redraw scroll indicator
						repaint();

					}
				}

				break;

			case Canvas.DOWN:

				if (listMode) {

					// The last verse has nowhere further down to go.
					if ((verseIndex + 1) > verseCount)
						break;

					// if there is room for moving down from cursor without
					// incrementing the page
					int ayat = BibleMidlet.verseFirstLine[verseIndex + 1] - ((listPage - 1) * linesPerPage);

					// ayat is the next verse's 1-based row on this page; a value from 1 to
					// linesPerPage means it is visible without turning the page.
					if (ayat <= linesPerPage && ayat > 0) {

						// Moves down by the number of lines the current verse spans, using the old
						// and new first lines.
						cursorY += (BibleMidlet.verseFirstLine[++verseIndex] - BibleMidlet.verseFirstLine[verseIndex - 1]) * lineHeight;

					} else {

						if (((verseIndex + 1) <= verseCount) || ((listPage + 1) <= pageCount)) {

							// When the next verse starts beyond this page, it turns the page and
							// lets updateCursor place the cursor on that verse.
							listPage++;
							verseIndex++;

							updateCursor();

							host.scrollBar.pageDown(); // redraw scroll indicator

						}

					}
					repaint();

				} else {
					if (entryPage < entryPageCount) {
						entryPage++;
						host.scrollBar.pageDown(); // redraw scroll indicator
						repaint();

					}
				}

				break;

			case Canvas.FIRE:
			case KEY_POUND:
			case KEY_STAR:
				// switch between an entry and the list
				switchView();

				break;
			
			}

		}

	}

	/**
	 * Only held UP or DOWN repeat, each repetition acting as a fresh press; repeated FIRE would
	 * keep toggling views.
	 */
	public final void keyRepeated(int keyCode) {

		int action = getGameAction(keyCode);

		if (action == Canvas.UP || action == Canvas.DOWN) {
			keyPressed(keyCode);
		}

	}

	/**
	 * Returns the cursor top for a verse on the current list page, using the same row formula as
	 * updateCursor but without changing page. Verse 1 always maps to the first row.
	 */
	private int lineY(int verseIndex) {
		int y = listTop + (lineHeight >> 1) - 6;

		if (verseIndex == 1)
			return y;

		int line = BibleMidlet.verseFirstLine[verseIndex] - ((listPage - 1) * linesPerPage) - 1;

		y += lineHeight * line;
		return y;
	}

	/**
	 * Walks the rows of the current page from listTop until y falls inside one. It returns the
	 * verse stored for that row's line. Both row edges match, so a y on a boundary picks the upper
	 * row.
	 */
	private int findVerseAt(int x, int y) {
		int cy = listTop;
		int cur = 1;

		// If y lies below every row, the loop ends and the row just past the screen is used.
		while (cy <= canvasHeight) {
			if (y >= cy && y <= cy + lineHeight) {
				return BibleMidlet.lineVerse[cur + ((listPage - 1) * linesPerPage)];
			}
			cy += lineHeight;
			cur++;
		}

		return BibleMidlet.lineVerse[cur + ((listPage - 1) * linesPerPage)];
	}

	public void pointerPressed(int x, int y) {

		if (host.scrollBar.isOnHandle(x, y)) {
			dragging = true;

		}

		if (listMode) {
			if (!host.scrollBar.contains(x, y)) {
				// Only taps between the title bar and the bottom of the last drawn row select a
				// verse.
				if ((y > listTop && y < lastLineBottom)) {

					verseIndex = findVerseAt(x, y); // by mouse the cursor will
					// relocated on the tapped
					// position not with the
					// cursor's x
					cursorY = lineY(verseIndex);

					// A tapped row that continues a verse from an earlier page moves the view back
					// a page and selects the verse at that page's last row.
					if (BibleMidlet.verseFirstLine[verseIndex] <= (listPage - 1) * linesPerPage) {
						// cursor at previous page
						listPage--;
						cursorY = listTop + (lineHeight >> 1) - 6 + ((linesPerPage - 1) * lineHeight);
						verseIndex = findVerseAt(0, cursorY + 6);
						// adjust Y
						cursorY = lineY(verseIndex);
						// redraw scroll indicator
						host.scrollBar.pageUp();

					}

					repaint();
				}
			}

		}

	}

	public void pointerReleased(int x, int y) {
		dragging = false;

		if (host.scrollBar.contains(x, y)) {
			if (listMode) {
				// pageAt converts the y position on the bar into a page number, and the cursor
				// goes to the top row of that page.
				listPage = host.scrollBar.pageAt(y);
				host.scrollBar.setPage(listPage);
				cursorY = listTop + (lineHeight >> 1) - 6;
				verseIndex = findVerseAt(x, cursorY);

				// Sampling 6 px below cursorY returns to the middle of the first row for the
				// lookup.
				int cursorVerse = findVerseAt(0, cursorY + 6);
				// set the cursor to first verse number of current page
				// to avoid getting the last page verse exists at previous page
				if (BibleMidlet.verseFirstLine[cursorVerse] <= (listPage - 1) * linesPerPage) {
					// cursor at previous page
					if ((cursorVerse + 1) <= verseCount) {
						cursorVerse++;
						cursorY = lineY(cursorVerse);
						verseIndex = cursorVerse;
					}
				}
			} else {
				entryPage = host.scrollBar.pageAt(y);
				host.scrollBar.setPage(entryPage);

			}
			repaint();
		}

	}

	public void pointerDragged(int x, int y) {

		// Pages change only while a drag that started on the handle stays within the canvas.
		if (dragging && y > 0 && y < canvasHeight) {
			int page = host.scrollBar.pageAt(y);
			if (listMode) {

				// Returns early when the drag stays on the same page, so no repaint happens.
				if (listPage == page)
					return;
				listPage = page;
				host.scrollBar.setPage(listPage);
				cursorY = listTop + (lineHeight >> 1) - 6;
				verseIndex = findVerseAt(x, cursorY);

				int cursorVerse = findVerseAt(0, cursorY + 6);
				// set the cursor to first verse number of current page
				// to avoid getting the last page verse exists at previous page
				if (BibleMidlet.verseFirstLine[cursorVerse] <= (listPage - 1) * linesPerPage) {
					// cursor at previous page
					if ((cursorVerse + 1) <= verseCount) {
						cursorVerse++;
						cursorY = lineY(cursorVerse);
						verseIndex = cursorVerse;
					}
				}

			} else {
				if (entryPage == page)
					return;
				entryPage = page;
				host.scrollBar.setPage(entryPage);
			}
			repaint();
		}
	}
}
