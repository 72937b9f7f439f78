/*
 * Shows one of twelve fixed topic lists as a paged, selectable list of verse references and opens
 * the chosen verse. The constructor picks the list by topic number and stores packed keys in
 * host.keys, with the surah in the high 16 bits and the verse in the low 16 bits. It also works
 * out how many items fit on a page and how many pages there are. paint and drawItems draw the
 * current page, while the key, pointer and command handlers move a 1-based selection sel and its
 * cursor position ysel. The page number and page count live on host and its scroll bar, and
 * openSelectedVerse hands the selected key to host to load and show. loadVerse pulls a
 * width-limited verse snippet out of chapter resource files, and the preview choice is kept as a
 * two-byte record in a RecordStore.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Verse-list screen: shows the verses listed under a topic.
public class VerseListCanvas extends Canvas implements CommandListener
{
  private BibleMidlet host;
  
  public int[] keys = null;
  /**
   * Surah whose first resource file is currently in BibleMidlet.chapterText; loadVerse only reads
   * the file again when this differs or the buffer is null.
   */
  private int bufSurah = 0;
  boolean preview = false;
  /**
   * Shared by every instance and refilled from index 0 on each loadVerse call; the returned String
   * covers only the characters written in that call.
   */
  static char[] out = new char[150]; //output buffer
  private InputStream is = null; //input stream
  /**
   * Class object used for getResourceAsStream, so resource paths starting with "/" resolve from
   * the root of the jar.
   */
  Class cl = null;
  private boolean drag=false; //is user dragging pen from scroll bar
  int ysel=0,bottomMargin=0;
  int w=0, h=0, pady=0, padx=0, pad=0, sY=0, listBottom=0; //ysel = selected item Y-pos, listBottom = Y-pos below the last drawn item
  private String title=null;
  int titlex=0;
  /**
   * sel is a 1-based index into the whole list, not into the page, so item sel sits at
   * host.keys[sel-1] and on page (sel-1)/itemsPerPage+1.
   */
  int itemsPerPage=0, sel=1,y1=0;
  
  private final Command topicsCommand = new Command("Topics", Command.BACK, 1);
  private final Command stopCommand = new Command("Stop", Command.STOP, 2);
  private final Command viewCommand = new Command("View verse", Command.SCREEN, 2);
  private final Command searchAgainCommand = new Command("Search again...", Command.SCREEN, 5);
  private final Command gotoStart = new Command("Goto Start", Command.SCREEN, 6);
  private final Command gotoEnd = new Command("Goto End", Command.SCREEN, 7);
  private final Command previewOffCommand = new Command("Preview OFF", Command.SCREEN, 8);
  private final Command previewOnCommand = new Command("Preview ON", Command.SCREEN, 9);

  	/**
  	 * Resets host's chapter buffers and keys, then fills host.keys for the given topic. Every
  	 * OutOfMemoryError along the way becomes a memory alert instead of ending the constructor
  	 * abnormally.
  	 */
  	public VerseListCanvas(BibleMidlet host, int topic)
  	{
    	try
    	{
	  		this.host = host;
	  		this.host.topicIndex = topic;
      		host.listPending = true;
      		cl = this.getClass(); //for reading resources from jar archive
      		h = host.screenHeight;
      		w = host.screenWidth;
      		sY = host.lineHeight;
    		y1=sY+1;
      		// Cursor top for the first row: one line down for the title, plus half a line, less 6
      		// pixels. With sY=20 and y1=21 this gives 21+10-6=25.
      		ysel = (y1) + ((sY)>>1) - 6;//account for header line+gap
		    BibleMidlet.chapterText = null; //contains verses of one surah
		    BibleMidlet.chapterCache = null;
			host.keys = null;
			//each key: high 16 bits = surah, low 16 bits = verse
		    if(topic == 0)
		    {
			    title = "Faith";
				host.keys = new int[6];
				// Worked example of the packing: 2*65536+139 = 131072+139 = 131211.
				host.keys[0] = 131211; //2:139
				host.keys[1] = 196661; //3:53
				host.keys[2] = 458841; //7:89
				host.keys[3] = 786540; //12:108
				host.keys[4] = 1179662; //18:14
				host.keys[5] = 2555915; //39:11
		    }
		    else if(topic == 1)
		    {
			    title = "Submission";
				host.keys = new int[12];
				host.keys[0] = 131228; //2:156
				host.keys[1] = 196628; //3:20
				host.keys[2] = 393295; //6:79
				host.keys[3] = 393378; //6:162
				host.keys[4] = 458948; //7:196
				host.keys[5] = 720952; //11:56
				host.keys[6] = 721019; //11:123
				host.keys[7] = 917542; //14:38
				host.keys[8] = 1638458; //25:58
				host.keys[9] = 1704014; //26:78
				host.keys[10] = 2555950; //39:46
				host.keys[11] = 4390941; //67:29
			}
		    else if(topic == 2)
		    {
			    title = "Praise";
				host.keys = new int[19];
				host.keys[0] = 196799; //3:191
				host.keys[1] = 262215; //4:71
				host.keys[2] = 393316; //6:100
				host.keys[3] = 458806; //7:54
				host.keys[4] = 983138; //15:98
				host.keys[5] = 1114220; //17:108
				host.keys[6] = 1507342; //23:14
				host.keys[7] = 1638461; //25:61
				host.keys[8] = 1966097; //30:17
				host.keys[9] = 2359379; //36:83
				host.keys[10] = 2621504; //40:64
				host.keys[11] = 2818130; //43:82
				host.keys[12] = 2818133; //43:85
				host.keys[13] = 3604558; //55:78
				host.keys[14] = 3866647; //59:23
				host.keys[15] = 4194305; //64:1
				host.keys[16] = 4390913; //67:1
				host.keys[17] = 5701633; //87:1
				host.keys[18] = 7208963; //110:3
		    }
		    else if(topic == 3)
		    {
			    title = "Patience";
				host.keys = new int[7];
				host.keys[0] = 131322; //2:250
				host.keys[1] = 458878; //7:126
				host.keys[2] = 786518; //12:86
				host.keys[3] = 917516; //14:12
				host.keys[4] = 1048703; //16:127
				host.keys[5] = 1114208; //17:96
				host.keys[6] = 2883596; //44:12
		    }
		    else if(topic == 4)
		    {
			    title = "Guidance";
				host.keys = new int[5];
				host.keys[0] = 196616; //3:8
				host.keys[1] = 393293; //6:77
				host.keys[2] = 458799; //7:47
				host.keys[3] = 1179658; //18:10
				host.keys[4] = 1835030; //28:22
		    }
		    else if(topic == 5)
		    {			    
			    title = "Forgiveness";
				host.keys = new int[14];
				host.keys[0] = 131357; //2:285
				host.keys[1] = 131358; //2:286
				host.keys[2] = 196755; //3:147
				host.keys[3] = 196801; //3:193
				host.keys[4] = 196624; //3:16
				host.keys[5] = 458775; //7:23
				host.keys[6] = 458895; //7:143
				host.keys[7] = 1376343; //21:87
				host.keys[8] = 1507446; //23:118
				host.keys[9] = 1835024; //28:16
				host.keys[10] = 3932164; //60:4
				host.keys[11] = 4325384; //66:8
				host.keys[12] = 4325384; //66:8
				host.keys[13] = 4456477; //68:29
		    }
		    else if(topic == 6)
		    {
			    title = "Family";
				host.keys = new int[9];
				host.keys[0] = 131200; //2:128
				host.keys[1] = 196646; //3:38
				host.keys[2] = 917544; //14:40
				host.keys[3] = 1114136; //17:24
				host.keys[4] = 1376345; //21:89
				host.keys[5] = 1638474; //25:74
				host.keys[6] = 2424932; //37:100
				host.keys[7] = 3014671; //46:15
				host.keys[8] = 4653084; //71:28
		    }
		    else if(topic == 7)
		    {
			    title = "Provisions";
				host.keys = new int[5];
				host.keys[0] = 131273; //2:201
				host.keys[1] = 196802; //3:194
				host.keys[2] = 327794; //5:114
				host.keys[3] = 1310745; //20:25
				host.keys[4] = 1835032; //28:24
		    }
		    else if(topic == 8)
		    {
			    title = "Knowledge";
				host.keys = new int[2];
				host.keys[0] = 1310834; //20:114
				host.keys[1] = 1704019; //26:83
		    }
		    else if(topic == 9)
		    {
			    title = "Thanks";
				host.keys = new int[5];
				host.keys[0] = 458795; //7:43
				host.keys[1] = 1769512; //27:40
				host.keys[2] = 1835078; //28:70
				host.keys[3] = 2555970; //39:66
				host.keys[4] = 2949156; //45:36
		    }
		    else if(topic == 10)
		    {
			    title = "Protection";
				host.keys = new int[10];
				host.keys[0] = 589950; //9:126
				host.keys[1] = 655445; //10:85
				host.keys[2] = 720943; //11:47
				host.keys[3] = 786496; //12:64
				host.keys[4] = 786533; //12:101
				host.keys[5] = 1507425; //23:97
				host.keys[6] = 1638465; //25:65
				host.keys[7] = 2228265; //34:41
				host.keys[8] = 7405569; //113:1
				host.keys[9] = 7471105; //114:1
		    }
		    else if(topic == 11)
		    {
			    title = "Others";
				host.keys = new int[2];
				host.keys[0] = 458908; //7:156
				host.keys[1] = 2621441; //40:1
		    }
	    	// Measured once so paint can centre the title without measuring it on every repaint.
	    	titlex = host.font.stringWidth(title);
	    	// A last partial row that is at most one pixel short still counts as a row. With
	    	// h=320, bottomMargin=0, lineHeight=20 and y1=21: 299/20=14 rows with 19 left over,
	    	// and 19>=19, so itemsPerPage becomes 15.
	    	itemsPerPage = (h-bottomMargin-y1)/host.lineHeight;
	    	if((h-bottomMargin-y1)%host.lineHeight>=(host.lineHeight-1))
	    		++itemsPerPage;
	    	BibleMidlet.surahCount = host.keys.length; //no. of listed verses
	    	// Ceiling division: 19 keys with 15 per page gives 1, and because 1*15<19 it is raised
	    	// to 2.
	    	host.pageCount = host.keys.length/itemsPerPage;
    		if(host.pageCount*itemsPerPage<BibleMidlet.surahCount)
    		++host.pageCount;
    	// A non-empty list always starts on page 1 with the first item selected, whatever page an
    	// earlier list left on host.
    	if(host.pageCount==0) 
	    	host.pageCount = 1;
	    	else
	    	{
	    		host.pageNum = 1;
	    		sel = 1; //selected item #
	    		ysel = (y1) + ((sY)>>1) - 6;//account for header line+gap
	    		host.scrollBar.setPage(host.pageNum);
	    	}
	    	// Only these four commands are shown at first; the preview commands are swapped in by
	    	// commandAction and loadVerse.
	    	this.addCommand(topicsCommand);
	    	this.addCommand(viewCommand);
	    	this.addCommand(gotoStart);
	    	this.addCommand(gotoEnd);
		    this.setCommandListener(this);
		}
		catch(OutOfMemoryError er)
		{
			er.printStackTrace();
			host.showAlert("Not enough memory to perform action", "Not enough memory", 2);
		}
	}//constructor

	/**
	 * Each repaint clears the whole screen and redraws the title, the cursor image at ysel, the
	 * page's items and the scroll bar. The scroll bar is re-synced from host first so that changes
	 * made elsewhere show up.
	 */
	protected void paint(Graphics g) //draw the graphics and text
	{
		try
		{
	    	g.setColor(0xFFFFFF);
	    	g.fillRect(0, 0, w, h);
	    	g.setFont(host.font);
			g.setColor(0x009910);
			// The title is centred in the width left of the scroll bar, not in the full screen
			// width.
			g.drawString(title, (w-host.scrollBarWidth - titlex)>>1, 0, 0);
			g.drawImage(host.cursorImage, 0, ysel, Graphics.TOP | Graphics.LEFT);//draw pen tip on current line
			g.setColor(0x000000);
			drawItems(g);
	  		host.scrollBar.setPageCount(host.pageCount);
			host.scrollBar.setPage(host.pageNum);
			host.scrollBar.draw(g);		  		
		}//try
		catch(OutOfMemoryError er)
		{
			er.printStackTrace();
			BibleMidlet.chapterText = null; //contains verses of one surah
			host.showAlert("Not enough memory to perform action", "Not enough memory", 2);
		}
  	}

  	/**
  	 * Draws up to itemsPerPage rows from the current page's first index. It stops early at the end
  	 * of the list and records listBottom, which the pointer handlers use to ignore taps below the
  	 * last row.
  	 */
  	private void drawItems(Graphics g) //draw items of current page
  	{
		try
		{
			int yn=y1;
	    	int rangeMax,j, ptr=5; //#spaces on left edge before item text begins
	    	int surah=0,v=0;
	    	
	    	// Page 2 with 15 per page starts at index 15, so the rows are numbered 16 onward on
	    	// screen.
	    	j = ((host.pageNum-1)*itemsPerPage); //# of 1st displayed item
	    	rangeMax = j + (itemsPerPage);	    	
			for (j = (((host.pageNum-1)*itemsPerPage)); j < rangeMax;j++, yn+=sY)
			{
				if(j>=BibleMidlet.surahCount)
					break;
				// Unpacks the key; for 196661 this gives surah 3 and verse 53.
				surah=host.keys[j]>>16;
				v = (host.keys[j])&0xffff;
	  			// Only screens wider than 170 pixels have room for the book name, which is looked
	  			// up with the 1-based surah number minus one.
	  			if(w > 170)
				g.drawString((j+1) + ". " + BibleMidlet.bookNames[surah-1] + "   [" + surah + ":" + v + "]", ptr, yn, 0);
				else
				g.drawString((j+1) + ". [" + surah + ":" + v + "]", ptr, yn, 0);
			}
			listBottom = yn;
		}
		catch(OutOfMemoryError er)
		{
			BibleMidlet.chapterText = null; //contains verses of one surah
			host.showAlert("Not enough memory to perform action", "Not enough memory", 2);
		}
	}//drawItems


  /**
   * Dispatches menu commands. Each command that moves the selection resets sel, ysel and the page
   * together, so the cursor always sits on the row of the selected item.
   */
  public void commandAction(Command c, Displayable s) 
  {
    if (c == topicsCommand)
    {
      	host.display.setCurrent(host.topicScreen);
      	host.topicScreen.repaint();
    }
    else if (c == stopCommand)
    {
		host.pageNum = 1;
		sel = 1;
		ysel = (y1) + ((sY)>>1) - 6;//account for header line+gap
		repaint();
    }
    else if (c == viewCommand)
    {
    	// The page is reset only after the verse is opened, so returning to this list starts from
    	// page 1.
    	openSelectedVerse();
		host.pageNum = 1;
    }
	else
	if(c==gotoStart)
	{
		host.pageNum = 1;
		sel = 1;
		ysel = (y1) + ((sY)>>1) - 6;//account for header line+gap
		host.scrollBar.setPage(host.pageNum);
		repaint();
	}
	else
	if(c==gotoEnd)
	{
		// Example with 19 items and 15 per page: page 2 is shown, its first index is 15, and the
		// cursor lands at 25+20*(19-1-15)=85, the fourth row.
		host.pageNum = host.pageCount;
		sel = BibleMidlet.surahCount; //last item
		int j = ((host.pageNum-1)*itemsPerPage); //# of 1st displayed item
		ysel = (y1) + ((sY)>>1) - 6 + (sY*(BibleMidlet.surahCount-1-j));//y-pos of item #sel in current page
		host.scrollBar.setPage(host.pageNum);
		repaint();
	}
	else
	if(c==previewOffCommand)
	{
		// The two preview commands swap places so only the one that changes the current state is
		// offered, and the choice is saved to the record store.
		removeCommand(previewOffCommand);
		addCommand(previewOnCommand);
		savePreviewOff();
		repaint();
	}
	else
	if(c==previewOnCommand)
	{
		removeCommand(previewOnCommand);
		addCommand(previewOffCommand);
		savePreviewOn();
		repaint();
	}
  }//end commandAction

	/**
	 * Does nothing on an empty list. Otherwise it decodes the selected key, sets host's chapter
	 * index, jump target and flags, clears both chapter buffers and then calls loadChapter and
	 * showVerses in that order.
	 */
	private final void openSelectedVerse() //open the surah of the selected item at its verse
	{
		if(BibleMidlet.surahCount == 0) //no verses listed
			return;
			
		host.loadRequested = true; //load text
		try
		{
			int surah = host.keys[sel-1]>>16;
	    	int verse = host.keys[sel-1]&0xffff;
	    	
		    BibleMidlet.bookIndex = surah;
		    BibleMidlet.ichapter = false;
		    host.bookmarkWasCalled=false;
		    BibleMidlet.textLoaded = true;
		    host.dirty = true;		    
		    host.pendingJump = true;
		    host.selectedVerse = verse;
		    host.savedVerse = verse;
		    BibleMidlet.bookmarkVerse=false;
		    // Both buffers are cleared before loadChapter is called, and an OutOfMemoryError
		    // clears them again before the alert is shown.
		    BibleMidlet.chapterText = null;
		    BibleMidlet.chapterCache = null;
		    host.loadChapter();
			BibleMidlet.lastShownChapter = BibleMidlet.bookIndex;
            host.showVerses();
		}
		catch(OutOfMemoryError er)
		{
			BibleMidlet.chapterText = null; //contains verses of one surah
			BibleMidlet.chapterCache = null;
			host.showAlert("Not enough memory to perform action", "Not enough memory", 2);
		}	
	}//openSelectedVerse

  
  /**
   * Raw codes 10 and 13 open the verse before any game-action mapping. Up and down move the cursor
   * within a page, turn pages at the edges, and wrap at the ends of the list.
   */
  public final void keyPressed(int j) {
    int a = this.getGameAction(j);
    if(j == 10 || j == 13) //enter key opens the selected verse
    {
	openSelectedVerse();
	}
    else switch (j == KEY_POUND || j == KEY_STAR ? j : a) {
      
      case UP:
      	// Moves up one row while the cursor is not on the page's top row and sel is above 1.
      	if(ysel-sY>=y1+ ((sY)>>1) - 6 && sel-1>=1) //up key moves pen up
      	{
			ysel-=sY;
			--sel;
		}
		else //page up
		{
			// The previous page is always full, so the cursor goes to its last row and sel drops
			// by one to match.
			if(host.pageNum-1>=1) //still pages left
			{
	    		ysel = (y1) + ((sY)>>1) - 6 + (sY*(itemsPerPage-1));//locate cursor sel item in current page
				--host.pageNum;
				--sel;
				host.scrollBar.pageUp();
			}
			else
			{
				// Wrap from the first item to the last item on the last page, placed the same way
				// as the Goto End command.
				host.pageNum = host.pageCount;
				sel = BibleMidlet.surahCount; //last item
				int first = ((host.pageNum-1)*itemsPerPage); //# of 1st displayed item
				ysel = (y1) + ((sY)>>1) - 6 + (sY*(BibleMidlet.surahCount-1-first));//y-pos of item #sel in current page
				host.scrollBar.setPage(host.pageNum);
			}
		}
      	repaint();
      break;

      case DOWN:
      	// The bottom limit is the smaller of the page's last index and the list length, so a short
      	// last page stops at its real last row. With 19 items, page 2 stops at 19, not 30.
      	if(sel+1 <= ((itemsPerPage*host.pageNum)>BibleMidlet.surahCount?BibleMidlet.surahCount:(itemsPerPage*host.pageNum)) ) //move down within current page
      	{
			ysel+=sY;
			++sel;
  		}
		else //page down
		{
			// The next page's first item is sel+1, so the cursor goes back to the top row.
			if(host.pageNum+1 <= host.pageCount) //still pages left
			{
				ysel = (y1) + ((sY)>>1) - 6;//y-pos = 1st i/p line+inset
				++host.pageNum;
				++sel;
				host.scrollBar.pageDown();
			}
			else //rewind
			{
				host.pageNum = 1;
				sel = 1;
				ysel = (y1) + ((sY)>>1) - 6;//account for header line+gap
				host.scrollBar.setPage(host.pageNum);
			}
		}
      	repaint();
      break;
	
      case FIRE:
      case KEY_POUND:
      case KEY_STAR:
      openSelectedVerse();
      break;
      
      default:
      break;
    }//switch
	
  }//keyPressed

  /**
   * Only up and down auto-repeat, so holding select does not open the verse again and again.
   */
  public final void keyRepeated(int k)   
  {
    int a = this.getGameAction(k);
    if(a == UP || a == DOWN)
    {
		keyPressed(k);
    }
  }
  
  /**
   * Turns a global item number into its row on the current page. Item 17 on page 2 with 15 per
   * page and sY=20 gives 25+20*(17-1-15)=45.
   */
  private int itemY(int item) //y-pos of the cursor for an item in current page
  {
  	return (y1) + ((sY)>>1) - 6 + (sY*(item-1-(host.pageNum-1)*itemsPerPage));
  }
  
  /**
   * Walks row bands of height sY from y1 down to h-bottomMargin and returns the global index of
   * the band containing y. Because the test is inclusive at both ends, a y on a boundary maps to
   * the upper row. If no band matches, it returns the index just past the last band tried.
   */
  private int indexAt(int x, int y) //index of item for x,y
  {
  	int j,k=y1;
  	for(j=1;k<=h-bottomMargin; ++j, k+=sY)
  	{
  		if(y>=k && y<=k+sY)
  		return (((host.pageNum-1)*itemsPerPage)+j);
  	}
  	return ((host.pageNum-1)*itemsPerPage)+j;
  }//indexAt
  
  /**
   * A drag starts only when the press lands on the scroll bar handle and there is more than one
   * page. A press in the list area selects the row under it without opening it.
   */
  public void pointerPressed(int x, int y) //for selecting an item
  {
    if(host.scrollBar.isOnHandle(x,y) && host.pageCount>1)
     	drag = true; 
    if(!host.scrollBar.contains(x,y)) //item labels
    {
    	if(y>y1 && y<listBottom)
    	{
   			sel = indexAt(x, y);
   			ysel = itemY(sel);//locate cursor sel item in current page
   			repaint();
   		}
  	}
  }
  
  /**
   * A release on the scroll bar jumps to the page under y. A release in the list opens the verse
   * only when it lands on the row already selected, which the press has just set, so a tap on a
   * row opens it.
   */
  public void pointerReleased(int x, int y)
  {
		int oldSel=0;
    	drag = false; 
		if(host.scrollBar.contains(x,y))
		{ 
		    // Keeps the same row position across pages: row 3 on page 1 becomes sel 18 on page 2
		    // with 15 per page. It is clamped to the list length, so row 6 with only 19 items
		    // becomes 19.
		    oldSel = sel-( (host.pageNum-1)*itemsPerPage);
	        host.pageNum = host.scrollBar.pageAt(y);
			host.scrollBar.setPage(host.pageNum);
		    sel = ((host.pageNum-1)*(itemsPerPage))+oldSel;
		    if(sel>BibleMidlet.surahCount)
		    	sel = BibleMidlet.surahCount;
		    ysel = itemY(sel);//locate cursor sel item in current page
			repaint();
		}
		else
		if(!host.scrollBar.contains(x,y)) //item labels
    	if(y>y1 && y<listBottom)
    	{
    		if(indexAt(x, y) == sel)
    		{
	   			ysel = itemY(sel);//locate cursor sel item in current page
	   			openSelectedVerse();
			}
		}   		
    }
    
    /**
     * While dragging from the handle, follows the pointer page by page and keeps the row offset
     * clamped as in pointerReleased. It returns early while the page under the pointer is
     * unchanged, so there is no repaint on every move.
     */
    public void pointerDragged(int x, int y){
	   int oldSel=0;
    	if(drag && y>0 && y<h) //via pointer movement (i.e. drag)
    	{ 
    		oldSel = sel-( (host.pageNum-1)*itemsPerPage);
	        int page = host.scrollBar.pageAt(y);
    		if(host.pageNum == page)
    		return;
	        host.pageNum = page;
			host.scrollBar.setPage(host.pageNum);
		    sel = ((host.pageNum-1)*(itemsPerPage))+oldSel;
		    if(sel>BibleMidlet.surahCount)
		    	sel = BibleMidlet.surahCount;
		    ysel = itemY(sel);//locate cursor sel item in current page
			repaint();
   		} 
    }
	
  	/**
  	 * Returns the text of one verse, cut off with "..." when it gets too wide. It returns null
  	 * when no text could be read, and an empty string when the verse is not found. An
  	 * OutOfMemoryError, or any exception outside the inner try, turns preview off and saves that
  	 * choice.
  	 */
  	private String loadVerse(int surah, int verse)
  	{
		try //catch OOME for chapterText
		{
			boolean blockFound=false;
			try
			{		
				// The first resource file is reused when it already holds this surah. Read
				// failures are swallowed, which leaves bufLen or chapterText showing the failure
				// to the check below.
				if(bufSurah != surah || BibleMidlet.chapterText == null)
				{
					is = null;
					BibleMidlet.chapterText = null;
					//read compressed text file
					is = cl.getResourceAsStream( "/bin/" + surah + ".bin" );
					if(is != null) //surah binary exists
					try
					{
						BibleMidlet.chapterText = new byte[host.bufferSize];
						BibleMidlet.bufLen = host.readData(BibleMidlet.chapterText, is);
					}
					catch(Exception ex){}
					finally
					{try{is.close();}catch(Exception ex){}}
				}
				bufSurah = surah; // last surah loaded into chapterText
	
				if(BibleMidlet.bufLen == 0 || BibleMidlet.chapterText == null)
				{
					BibleMidlet.chapterText = null;
					return null;
				}
				int yN=0; //verse lines passed so far
				int i=0; //output index for writing array out
				int totEn=0; //total English widths of a verse (to do width-limiting)
				// Room for text is the screen width less the text margin, the scroll bar and the
				// width of one extra glyph (charWidths index 65).
				int maxWidth = w - host.textMargin - host.scrollBarWidth - BibleMidlet.charWidths[65];
				boolean getText=false;
				// Scans the first file, then, when chunkCounts says the chapter has several parts,
				// files named surah-1.bin, surah-2.bin and so on for later passes until the verse
				// is found.
				for (int sectionNo = 1; sectionNo <= BibleMidlet.chunkCounts[surah - 1]; sectionNo++)
				{					
					for (int j = 0; j < BibleMidlet.bufLen; j++)
					{					
						// Each "<a" opens a verse block and each newline inside a block closes it,
						// so yN counts the verses already passed. blockFound carries over into the
						// next file.
						if(!blockFound && BibleMidlet.chapterText[j] == '<' && BibleMidlet.chapterText[j + 1] == 'a') //verse starts at '<a'
						{
							blockFound = true; 
							continue;
						}
						if(BibleMidlet.chapterText[j] == '\n' && blockFound)
						{
							++yN;	
							blockFound = false;
						}						
			
						// Once the wanted verse is open, it skips 3 bytes and starts collecting
						// only after a '>' that does not follow an 'r'.
						if(yN + 1 == verse && blockFound)
						{
							j+=3;
							getText= false;
							for (int k = j; k < BibleMidlet.bufLen; k++)
							{		
								if(BibleMidlet.chapterText[k - 2] != 'r' && BibleMidlet.chapterText[k - 1] == '>') //get rest of verse after '>'
									getText= true;
								if(BibleMidlet.chapterText[k] == '\n') //stop at EOL
									break;
								// Only bytes whose unsigned value is below 185 are copied. The
								// width of each copied byte is added up so the cut-off can be
								// checked one character at a time.
								if(getText && (((BibleMidlet.chapterText[k])&0xFF) <185))
								{
									out[i++]=(char) BibleMidlet.chapterText[k];
									totEn+= BibleMidlet.charWidths[BibleMidlet.chapterText[k] & 0xFF];
								}
								// The 3 pixels of slack and the check after each byte stop the
								// snippet just before maxWidth and leave room for the three dots.
								if(totEn+3 >= maxWidth) //too wide: cut off with "..."
								{	
									out[i++] = '.';
									out[i++] = '.';
									out[i++] = '.';
									break;
								}
							}//for k
							if(getText)
								break;
						}//if(yN + 1 == verse && blockFound)
					}//	for (j = 0; j < BibleMidlet.bufLen; j++)
					if(getText)
						break;
					if(BibleMidlet.chunkCounts[surah - 1] > 1 && sectionNo <= BibleMidlet.chunkCounts[surah-1]) //chapter text is in several files
					{
						is = null;
						//read compressed text file
						is = cl.getResourceAsStream( "/bin/" + surah + "-" + (sectionNo) + ".bin" );
						// A later part is now in the buffer, so bufSurah is cleared and the next
						// call reads the first file again instead of reusing this one.
						bufSurah = 0; // a later part: read the first part again next time
						if(is != null) //surah binary exists
						try
						{
							BibleMidlet.chapterText = new byte[host.bufferSize];
							BibleMidlet.bufLen = host.readData(BibleMidlet.chapterText, is);
						}
						catch(Exception ex){}
						finally
						{try{is.close();}catch(Exception ex){}}				
					}
				}//for sectionNo
				return new String(out, 0, i);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				BibleMidlet.chapterText = null;
				return null;
			}
		}//try
		catch(OutOfMemoryError er)
		{
			er.printStackTrace();
			BibleMidlet.chapterText = null;
			removeCommand(previewOffCommand);
			addCommand(previewOnCommand);
			savePreviewOff();
			return null;
		}
		catch(Exception e)
		{
			BibleMidlet.chapterText = null;
			removeCommand(previewOffCommand);
			addCommand(previewOnCommand);
			savePreviewOff();
			return null;
		}    	
  	}//loadVerse
  	
    /**
     * Opens the store, creating it if it does not exist, and looks through records 1 to n for the
     * first one whose first byte is 17. It returns true only when that record's second byte is
     * non-zero, returns false when there is no such record or anything throws, and always closes
     * the store.
     */
    private final boolean readPreviewFlag() //read whether to show or hide preview
    {
    	RecordStore rs = null;
    	byte b[]=null;
    	int i=0;
    	boolean choiceFound=false;
		try{
	      rs = RecordStore.openRecordStore("AHUPQRS_record", true);
	      for(i=1;i<=rs.getNumRecords(); i++)
	      {
		      	b = rs.getRecord(i);
				if(b[0]==17) //got option row
				{
					choiceFound = true;
					break;
				}
	      }
	      if(!choiceFound)
	      	return false;
	      
	      if(b[1]==0)
	      	return false;
	      return true;
	      }
	      catch(Exception e)
	      {return false;
	      }finally{
	      try{
		      if(rs!=null)
		      rs.closeRecordStore();
		  }catch(Exception e){}
	  	  }
    }//readPreviewFlag()	
    
    /**
     * Writes {17, 0} over the first record that starts with 17, or appends it when there is none,
     * so later saves keep updating a single row. The preview field changes before the store is
     * touched, and any store error just skips the save.
     */
    private final void savePreviewOff() //remember preview choice as Off
    {	  
      preview=false;
      RecordStore rs = null;
      byte b[] = {17, 0}; //sets preview flag to off (i.e. 0)
      boolean rowExists=false;
		try{
		  rs = RecordStore.openRecordStore("AHUPQRS_record", true);
		  if(rs.getNumRecords()!= 0)
		  {
		  	// The loop fetches each record ID from 1 to n; an exception from any of them ends the
		  	// save silently through the catch below.
		  	for (int index = 1; index <=rs.getNumRecords(); index++)
		  	if (rs.getRecord(index)[0]==17)
		  	{
				rs.setRecord(index, b, 0, b.length);
				rowExists = true;
				break;
		  	}    
	      	if(!rowExists)
	      	rs.addRecord( b, 0, b.length);	      	
		  }
		  else
		  	rs.addRecord( b, 0, b.length);
		}catch(Exception e){}
		finally
		{
      		try{
	      	if(rs!=null)
		    rs.closeRecordStore();
		    }catch(Exception e){}
	  	}    	
    }//savePreviewOff
    
    /**
     * Mirrors savePreviewOff with second byte 1, so readPreviewFlag will return true on a later
     * read.
     */
    private final void savePreviewOn() //remember preview choice as On
    { 
      preview=true;
      RecordStore rs = null;
      byte b[] = {17, 1};
      boolean rowExists=false;
		try{	
			rs = RecordStore.openRecordStore("AHUPQRS_record", true);
			if(rs.getNumRecords()!= 0)
			{
  				for (int index = 1; index <=rs.getNumRecords(); index++)
  				if (rs.getRecord(index)[0]==17)
  				{
				rs.setRecord(index, b, 0, b.length);
				rowExists = true;
				break;
			    }
	      		if(!rowExists)
		      	rs.addRecord( b, 0, b.length);			
			}
		    else
		    rs.addRecord( b, 0, b.length);
		}catch(Exception e){}
		finally
		{
      		try{
	      	if(rs!=null)
		    rs.closeRecordStore();
		    }catch(Exception e){}
	  	}    	
    }//savePreviewOn
    
}//class VerseListCanvas
