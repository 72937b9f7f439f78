/*
 * Shows a progress-bar screen while one tafsir XML resource is read into the shared text buffer
 * and broken into display lines. run() does the work: it fills the static lineOffsets, lineVerse
 * and verseFirstLine tables, sets statusText from the header title, and sets the page count on the
 * TafsirCanvas. run(), paint() and commandAction() share the progress values and the cancelled and
 * jumpDone flags. Once either flag is set, paint or run hands the display back to the page.
 * Cancelling only sets a flag, which run checks before each byte.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class TafsirLoadingCanvas extends Canvas implements Runnable, CommandListener 
{
	private BibleMidlet app;
	private TafsirCanvas page = null;
	int width = 0;
	int height = 0;
	int barX, barY, barHeight, barWidth;
	public boolean cancelled = false;
	private final Command cancelCommand = new Command("Cancel", Command.BACK, 1);
	final String loadingText = "Loading...";
	
	/**
	 * progressMax is a placeholder until the header supplies the element count; progress is the
	 * number of the element being parsed.
	 */
	int progressMax = 150;
	int progress = 1;

	public TafsirLoadingCanvas(BibleMidlet app, TafsirCanvas page) 
	{
		this.app = app;
		this.page = page;
		height = app.screenHeight;
		width = app.screenWidth;
		// The bar is inset by one eighth of the width on each side and drawn at mid-height, e.g.
		// width 176 gives barX 22 and barWidth 132.
		barX = width >> 3;
		barY = height >> 1;
		barWidth = width - (barX << 1);
		barHeight = 10;
		app.textData = null;
		this.addCommand(this.cancelCommand);
		this.setCommandListener(this);
	}

	protected void paint(Graphics g) 
	{
		try 
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			g.setColor(0x0);
			g.drawRect(barX, barY, barWidth, barHeight);
			g.setFont(app.font);
			g.drawString(loadingText, barX, barY  - app.lineHeight, 0);
			g.setColor(0xcc);
			// The fill is scaled to the bar's inner width, e.g. barWidth 132, progress 50 and
			// progressMax 150 give 129*50/150 = 43 pixels.
			int p = (width - (barX << 1) - 3) * this.progress
					/ this.progressMax;
			g.fillRect(barX + 2, barY + 2, p, 7);
			// leave the loading screen once loading is done or cancelled
			if (cancelled || page.jumpDone)
			{
				page.repaint();
				app.display.setCurrent(page);
			}
		} catch (Exception e) { return; }
	}

	public void run() 
	{
		try
		{
		// Resets the shared parse state so lines from an earlier load do not carry over.
		BibleMidlet.lineCount = 0;
		BibleMidlet.currentPage = 1;
		BibleMidlet.parsedNumber = 0;
		BibleMidlet.titleStart = 0;
		BibleMidlet.textEnd = 0;
		BibleMidlet.textLength = 0;
		int lineEnd = 0;
		boolean newFragment = false;
		int lineBreak = 0;
		int currentIndex = 0;
		int j;
		int maxWidth = 0;
		InputStream inCh = null;
		page.entryPageCount = 1;
		int maxLines = page.entryLinesPerPage;
		maxWidth = width - app.scrollBarWidth;
		// Subtracts the width of 'A' as a right margin, e.g. width 176, scroll bar 6 and 'A' 8
		// give 162 pixels.
		maxWidth = (maxWidth - app.charWidths[0x41]);
		// in full screen mode the extra height holds more lines per page
		if (BibleMidlet.fullScreen == 1)
			maxLines += app.softKeyHeight / app.lineHeight;
				int n=  0;
				 try 
				 {
					// Each entry is a separate resource named by the page's verseIndex under
					// /taf/.
					inCh = this.getClass().getResourceAsStream(new StringBuffer().append("/taf/").append(page.verseIndex).append(".xml").toString());
					if (inCh != null) 
					{
						app.textData = new byte[app.bufferSize];
						n = app.readData(app.textData, inCh);
						app.textLength = n;
					} 
					else 
					{
						// On a missing resource the page goes back to list mode and is marked for
						// reloading.
						this.page.listMode = true;
						this.page.needsLoad = true;
						this.page.entryMode = false;
						this.page.jumpDone = false;
						app.showAlert("Could not load tafsir! Installation seems to be corrupt", "Could not load tafsir", 1);
						return;
					}
					
				 }
				 catch(Exception e) {
					this.page.listMode = true;
					this.page.needsLoad = true;
					this.page.entryMode = false;
					this.page.jumpDone = false;
					app.showAlert("Could not load tafsir! Out of memory", "Could not load tafsir", 1);
					return; 
				 }
				 finally
				 {
					if (inCh != null) {
					try
					{
						inCh.close();
					}catch (Exception ex) {}
					}
				 }
				int letterCount = 0;
				char[] localLine = null;
				try 
				{
					localLine = new char[maxWidth + 1];
				}
				catch (Exception e)
				{
					app.showAlert("Could not load tafsir! Not enough memory.", "Out of memory", 1);
					return;
				}
				int savedIndex = 0;
				int lineStartIndex = 0;
				// A zero entry means that element has no line yet, so the first 300 entries are
				// cleared before lines are recorded.
				for (n = 0; n < 300; n++) BibleMidlet.verseFirstLine[n] = 0;
				int letterWidth = 0;
				// The width of each line starts at one space width, and this is used again after
				// every line break.
				letterWidth = app.charWidths[0x20];
				
				for (j = 0; j < BibleMidlet.textLength; j++) 
				{
					if (cancelled)
					{
						this.page.listMode = true;
						this.page.entryMode =false;
						this.page.jumpDone = false;
						this.page.needsLoad = true;
						return;
					}
					
					// A header beginning "<t" at offset 0 holds the title and element count.
					// Narrow screens (width up to 177) take the title from offset 5, while wider
					// screens take it after "l=". Both branches leave j at the first digit of the
					// count.
					if (j == 0   && BibleMidlet.textData[j] == '<' 
								&& BibleMidlet.textData[j + 1] == 't'  && BibleMidlet.titleStart == 0)     //load first line
					{
						if (width <= 177)
						{
							BibleMidlet.titleStart = 5;
							 for (int k = 5;; k++)
							 {
								if (BibleMidlet.textData[k+1] == '"')
								{
									BibleMidlet.textEnd = k+1;
									for (int l = k + 6;; l++)
									{
										if (BibleMidlet.textData[l] == '"' && BibleMidlet.textData[l-1] == '=' && BibleMidlet.textData[l-2] == 'c')
										{
											j=l+1;
											break;
										}
									}
									break;
								}
							 }
						}
						else
						{
			                BibleMidlet.titleStart = 5;
			                for (int k = 5;; k++)
							{
								if (BibleMidlet.textData[k] == '=' && BibleMidlet.textData[k-1] == 'l')
								{
									BibleMidlet.titleStart = k+1;
			    			                for (int l = k + 1;; l++)
			    							{
			    								if (BibleMidlet.textData[l+1] == '"')
			    								{
			    									BibleMidlet.textEnd = l+1;
			    									j = l + 6;
			    									break;
			    								}
			    							}
			    							break;
								}
							}
		                }
						// parse the decimal count that ends with a quote
						BibleMidlet.parsedNumber = 0;
						// Reads digits until a quote, e.g. "42": 4 times 10 gives 40, plus 2 gives
						// 42. j then skips the quote and one more byte.
						while (true)
						{
							BibleMidlet.parsedNumber += (BibleMidlet.textData[j] - '0');
							if (BibleMidlet.textData[j + 1] != '"')
							{
								BibleMidlet.parsedNumber *= 10;
								j++;
							}
							else
							{
								j += 2;
								break;
							}
						}
						// The progress bar is now measured against the real element count.
						progressMax = BibleMidlet.parsedNumber;
						progress = 1;
						continue;
					}
					else
						if (BibleMidlet.textData[j] == '<' && !newFragment && BibleMidlet.textData[j + 1] == 'l') // load element start
						{
							// A "<l" tag opens a new element. Its three tag bytes are skipped, and
							// the screen is repainted only on every tenth element to save time.
							newFragment = true;
							currentIndex++;
							lineStartIndex = j+3;
							j = j + 3;
							progress = currentIndex;
							if (progress % 10 == 0) {
							repaint();
							}
							continue;
						}
					else 
						if (BibleMidlet.textData[j] == 0x20 || BibleMidlet.textData[j] == '\n' || BibleMidlet.textData[j] == '(' || BibleMidlet.textData[j] == ')' ||  BibleMidlet.textData[j] == '-' ||  BibleMidlet.textData[j] == ','  
							|| BibleMidlet.textData[j] == '!' 	|| BibleMidlet.textData[j] == ';' || BibleMidlet.textData[j] == '"'  || BibleMidlet.textData[j] == ':' || BibleMidlet.textData[j] == '.' || BibleMidlet.textData[j] == '\'' ) { //line break after word
						// Remembers the last break character that still fits, both as a text index
						// (lineBreak) and as a position in localLine (savedIndex).
						if (newFragment && letterWidth <= maxWidth) {
							lineBreak = j;
							savedIndex = letterCount;
						}
					}
					
					// Wraps only when a break point has been recorded, so an unbroken run of
					// letters keeps growing the line.
					if ((newFragment && letterWidth >= maxWidth && savedIndex != 0)) { //newLine
						if (((BibleMidlet.lineCount + 1) % maxLines == 0)) page.entryPageCount += 1;
						if (BibleMidlet.textData[lineStartIndex] == '\n') lineStartIndex++; else if (BibleMidlet.textData[lineStartIndex] == ' ') lineStartIndex ++; // skip first newLine or space
						// For example, start 2000 and length 30 pack to 2000*1024+30. A length
						// must stay below 1024 or it spills into the start bits.
						BibleMidlet.lineOffsets[++BibleMidlet.lineCount] = lineStartIndex << 10 | lineBreak - lineStartIndex; // line start in the upper bits, line length in the lower 10 bits
						BibleMidlet.lineVerse[BibleMidlet.lineCount] = (short)currentIndex;
						// Keeps the first line of each element so the page can jump to it.
						if (BibleMidlet.verseFirstLine[currentIndex] == 0) BibleMidlet.verseFirstLine[currentIndex] = (short)BibleMidlet.lineCount;
						int initOffset = 0;
						letterWidth = app.charWidths[0x20];
						// carry the letters after the break over to the next line
						for (n = savedIndex; n < letterCount; n++) {
							localLine[initOffset] = localLine[n];
							if (localLine[n] >= 0 && localLine[n] <= 126) {
								letterWidth += app.charWidths[localLine[n]];
							}
							initOffset++;
						}
						letterCount = initOffset;
						// Keeps the next line from starting before the current one.
						if (lineBreak < lineStartIndex)
							lineBreak = lineStartIndex;
						// A leftover that is only a newline is dropped, and the next line then
						// starts after it.
						if  (letterCount == 0) lineStartIndex = lineBreak;  // if no more letters
						else if (letterCount == 1 && localLine[0] == 10) {
							lineStartIndex = lineBreak + 1;
							letterCount = 0;
						}
						else lineStartIndex = lineBreak;
						// If the byte that caused the wrap is itself a break character, it becomes
						// the next break point.
						if ((BibleMidlet.textData[j] == 0x20 || BibleMidlet.textData[j] == '\n' || BibleMidlet.textData[j] == '(' || BibleMidlet.textData[j] == ')' ||  BibleMidlet.textData[j] == '-' ||  BibleMidlet.textData[j] == ','  
								|| BibleMidlet.textData[j] == '!' 	|| BibleMidlet.textData[j] == ';' || BibleMidlet.textData[j] == '"'  || BibleMidlet.textData[j] == ':' || BibleMidlet.textData[j] == '.' || BibleMidlet.textData[j] == '\''))
							{
									lineBreak = j; }
					}
					else
					{
						// A newline inside an element closes the element's last line. Clearing
						// newFragment lets the next "<l" tag be recognised.
						if (newFragment && BibleMidlet.textData[j] == '\n') //newLine
						{
							if (((BibleMidlet.lineCount + 1) % maxLines == 0)) page.entryPageCount += 1;
							BibleMidlet.lineOffsets[++BibleMidlet.lineCount] = lineStartIndex << 10 | lineBreak - lineStartIndex; // line start in the upper bits, line length in the lower 10 bits
							BibleMidlet.lineVerse[BibleMidlet.lineCount] = (short)currentIndex;
							if (BibleMidlet.verseFirstLine[currentIndex] == 0) BibleMidlet.verseFirstLine[currentIndex] = (short)BibleMidlet.lineCount;
							newFragment = false;
							letterCount = 0;
							letterWidth = app.charWidths[0x20];
						}
						else
						if (BibleMidlet.textData[j] == '\n')
						{
							letterCount = 0;
							letterWidth = app.charWidths[0x20];
						}
					}
					// Every byte, tags included, goes into localLine, but only bytes 0 to 126 add
					// to the width.
					byte currentByte = BibleMidlet.textData[j];
					if (currentByte == '\n') newFragment = false;
					localLine[letterCount++] = (char)currentByte;
					if (currentByte >= 0 && currentByte <= 126) {
						letterWidth += app.charWidths[currentByte];
					}
				}
				
				// copy the title text between the header quotes
				char[] vArray = new char[maxWidth - app.charWidths[0x41]];
				int titleLength = 0;
				lineEnd = BibleMidlet.textEnd;
				// Copies the title bytes between titleStart and textEnd, stopping at a quote or
				// when the margin-reduced width is reached.
				for (j = BibleMidlet.titleStart + 1; j <= lineEnd - 1; j++)
				{
					byte titleByte = BibleMidlet.textData[j];
					if (titleByte == '"')
						break;
					vArray[titleLength] = (char)(titleByte & 0xFF);
					if (titleLength + 2 > maxWidth - app.charWidths[0x41] || titleByte == '"')
						break;
					titleLength++;
				}
				BibleMidlet.statusText = new String(vArray,0,titleLength);
				
				// Rounds the page count up, e.g. 25 lines at 10 per page gives 2, and since 20 <
				// 25 it becomes 3.
				page.entryPageCount  = BibleMidlet.lineCount / maxLines;
				if ((page.entryPageCount * maxLines  < BibleMidlet.lineCount))
					page.entryPageCount ++;
				page.jumpDone = true;
				page.entryMode = true;
				page.listMode = false;
				this.repaint(); 
				// A cancel that arrives after parsing undoes the flags just set, so the page
				// reloads.
				if (cancelled)
				{
					this.page.listMode = true;
					this.page.needsLoad = true;
					this.page.jumpDone = false;
					this.page.entryMode = false;
				}
				if (cancelled || this.page.jumpDone) 
				{
					page.repaint();
					app.display.setCurrent(page);
					return;
				}
		}
		catch (Exception e)
		{
			// Any other failure takes the same path as pressing Cancel, unless the load was
			// already cancelled.
			if (!cancelled)
				commandAction(cancelCommand, this);
		}
	}

	public void cancel() {
		cancelled = true;
	}

	public void commandAction(Command command, Displayable arg1) 
	{
		// Leaves needsLoad set, so the page loads the entry again rather than using a half-built
		// line table.
		if (command == cancelCommand) 
		{
			cancel();
			page.repaint();
			page.entryMode = true;
			page.needsLoad = true;
			page.jumpDone = false;
			app.display.setCurrent(page);
			page.repaint();
		}
	}
}
