/*
 * Searches book data resources under /bin for verses that match a byte pattern, and shows the hits
 * as a paged, selectable list on a Canvas. The scan in runSearch runs on its own thread. It writes
 * each hit into midlet.results as book<<16 | verse and sets searching and showingResults, which
 * paint reads to choose between a progress bar and the result list. Batches are capped at
 * maxResults. The Next and Last commands set the static nextResults or lastResults flag and start
 * a new thread, and run then saves or restores the batch state held in BibleMidlet statics.
 * Command changes are queued onto the event thread, and a preview flag for showing the selected
 * verse's text is kept in a record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets the scan run on a separate thread while paint, on the event thread, reads the same
 * fields to draw progress and results.
 */
public class SearchCanvas extends Canvas
   implements Runnable, CommandListener
{
   /**
    * When set, the next paint call drops the book buffer and switches the display back to the
    * midlet.
    */
   public boolean returnToMain = false;
   /**
    * Polled throughout the scan loops, which stop at the next check once it is true. It is set by
    * cancel() and by every results paint, and the paging commands reset it to false before
    * starting a new thread.
    */
   public boolean cancelled = false;
   
   private BibleMidlet midlet;
   private int verseNumber = 0;
   /**
    * Part number of the current book: 1 loads "/bin/<bk>.bin", and n > 1 loads
    * "/bin/<bk>-(n-1).bin", so chunk 2 of book 5 reads "/bin/5-1.bin".
    */
   private int chunk = 1;
   /**
    * Copy of chunk taken when a part is loaded; the Last command restores chunk from it.
    */
   private int savedChunk = 1;                   
   private boolean dragging = false;
   private int bookIndex = 0;
   /**
    * The next three flags are static, so they are shared by every SearchCanvas, and run reads them
    * to choose between restoring, continuing or restarting a search.
    */
   static boolean restartSearch = false;
   private int lastBook = -1;
   static boolean nextResults = false;
   static boolean lastResults = false;
   
   boolean resultsOnly = false;
   
   /**
    * Query bytes; matching compares them directly with the raw book bytes.
    */
   byte[] pattern = null;
   /**
    * Each entry is the index just before a word's first byte, so wordStarts[d]+1 is where word d
    * begins; -1 marks a first word at index 0. Holds 16 entries.
    */
   short wordStarts[] = new short[16];
   int wordCount = 0;
   
   /**
    * Upper bound on hits per batch; it sizes midlet.results and appears in the Next/Last command
    * labels.
    */
   int maxResults = 0;
   /**
    * -1 searches every book from the start book up to 114; any other value limits the scan to that
    * single book.
    */
   int bookLimit = -1;

   int width = 0;
   int height = 0;
   int lineHeight = 0;
   /**
    * Set to the current verse number during a single-book scan and divided by
    * BibleMidlet.verseCount to size the progress bar.
    */
   int progress = 0;
   int barWidth;
   int barHeight;
   int marginX;
   int marginY;
   int searchX = 0;
   /**
    * Top of the cursor image; the first row sits at listTop + lineHeight/2 - 6 and each later row
    * is one lineHeight lower.
    */
   int cursorY = 0;
   int indicatorWidth = 0;
   /**
    * Number of result rows that fit between the header line and the bottom margin; all page
    * arithmetic divides or multiplies by it.
    */
   int itemsPerPage = 0;
   int bottomMargin = 0;
   int listTop = 0;         
   /**
    * Y just past the last drawn result row, set by drawResults and used by pointerPressed to
    * ignore taps below the list.
    */
   int listBottom = 0;
   final String searchLabel = "Search: ";
   int searchLabelWidth = 0;
   final String foundLabel = "Found: ";
   
   String progressText = "Searching ";
   
   /**
    * searching selects the progress screen in paint, showingResults the result list; previewOn
    * adds the selected verse's text at the bottom.
    */
   boolean   searching = true;
   boolean   showingResults = false;
   boolean   previewOn = false;
   
   /**
    * Static buffer that readVerse fills with the preview text before turning it into a String.
    */
   static char[] verseBuffer = new char[150];
   private InputStream input = null;
   /**
    * Book whose base file readVerse last loaded; 0 forces the next call to reload it.
    */
   int       loadedBook = 0;
   /**
    * 1-based position of the selected result within the whole batch, not within the page;
    * results[selectedIndex-1] is the entry it points at.
    */
   int       selectedIndex = 1;

   private final Command cancelCommand = 
      new Command( "Cancel", Command.BACK, 1 );
   private final Command stopCommand = 
      new Command( "Stop", Command.STOP, 2 );
   private final Command viewCommand = 
      new Command( "View verse", Command.SCREEN, 2);
   private final Command searchAgainCommand = 
      new Command("Search again...", Command.SCREEN, 5);
   private final Command startCommand = 
      new Command( "Goto Start", Command.SCREEN, 6 );
   private final Command endCommand = 
      new Command( "Goto End", Command.SCREEN, 7);
   private final Command previewOffCommand = 
      new Command( "Preview OFF", Command.SCREEN, 8 );
   private final Command previewOnCommand = 
      new Command( "Preview ON", Command.SCREEN, 9 );
   private Command nextCommand = null;
   private Command lastCommand = null;
   
   /**
    * These are values which describe the search mode which is being used.
    */
   public static int MODE_ANY = 0;   // any words from query string
   public static int MODE_ALL = 1;   // verse must contain all query words
   public static int MODE_EXACT = 2; // verse must contain the exact query string
   Class resourceClass = null;
   
   /**
    * Builds the canvas for a new search, or, when bRO is true, for showing the results already
    * held by the midlet. Screen metrics come from the midlet, and layout values are derived from
    * them once here. An OutOfMemoryError during setup is reported with an alert instead of being
    * thrown.
    */
   public SearchCanvas(BibleMidlet theMidlet, byte[] pat, 
                       int bkLimit, int maxRslts, boolean bRO )
   {
      try
      {
         wordCount = 0;
         this.midlet = theMidlet;

         /* In results-only mode the previous results are shown
            without searching again.
         */
         resultsOnly = bRO;
         pattern = pat;
         
         // Results-only mode starts directly on the result list, because run will not scan.
         if( bRO )
         {
            searching = false;
            showingResults = true;
         }
         
         resourceClass = this.getClass();
               
         bookLimit = bkLimit;
         maxResults = maxRslts; 

         // Example with lineHeight 16: listTop 17, bottomMargin 19 and the first cursor row at 17
         // + 8 - 6 = 19.
         height = midlet.screenHeight;
         width = midlet.screenWidth;
         lineHeight = midlet.lineHeight;
         listTop = lineHeight + 1;
         bottomMargin = lineHeight + 3;      

         cursorY = listTop + (lineHeight>>1) - 6;
                  
         // Progress bar geometry: with width 240, marginX is 30 and barWidth is 180, and the bar
         // is drawn 10 pixels high at half the screen height.
         marginX = width >> 3;
         marginY = height >> 1;
         barWidth = width  - (marginX<<1);
         barHeight = 10;
      
         // The labels embed maxResults, so these two commands are built here rather than as final
         // fields.
         lastCommand = 
            new Command( "Last "+maxResults+" results", Command.SCREEN, 3);
         nextCommand = 
            new Command( "Next "+maxResults+" results", Command.SCREEN, 4 );
      
         BibleMidlet.textCache = null;
         
         // A new search allocates the book buffer and a fresh results array and zeroes the running
         // total; results-only mode keeps them and only returns to page one.
         if( !bRO )
         {
            midlet.previousResults = null;
            midlet.results = null;
            BibleMidlet.bookData = null;
            BibleMidlet.textCache = null;          
            BibleMidlet.bookData = new byte[ midlet.bufferSize ];
            midlet.results = new int[maxRslts];
            midlet.totalResults = 0;
         }
         else // This is the results_only mode
         {
            midlet.currentPage = 1;
         }

         // Reserves 8 pixels per query glyph and centres label plus glyphs: width 240, label 50
         // and 4 glyphs give (240 - 50 - 32) / 2 = 79.
         indicatorWidth = 8 * midlet.glyphCount;
         searchLabelWidth = midlet.font.stringWidth( searchLabel );

         searchX = (width - searchLabelWidth - indicatorWidth) >> 1;
         
         // Rows are rounded down, but a leftover of lineHeight-1 pixels or more adds one row. With
         // a 284-pixel list area and lineHeight 16 the leftover is 12, so 17 rows are used.
         itemsPerPage = (height-bottomMargin-listTop)/lineHeight;
         if( (height-bottomMargin-listTop)%lineHeight >= (lineHeight-1) )
         {
            itemsPerPage += 1;
         }

         // Paging between batches only exists when every book is searched.
         if( bkLimit == -1 )
         {
            if( bRO )
            {
               // Next is offered while the saved position is below book 114; Last is offered when
               // this batch began after book 1. Both also need at least one hit.
               if( BibleMidlet.searchBook < 114 && BibleMidlet.resultCount != 0 )
               {
                  this.addCommand( nextCommand );
               }
               if( BibleMidlet.firstBook > 1 && BibleMidlet.resultCount != 0)
               {
                  this.addCommand( lastCommand );
               }
            }
            else
            {
               // A fresh full search starts from book 1, verse 1, with all counters at zero.
               BibleMidlet.searchBook = 1;
               BibleMidlet.searchVerse = 1;
               BibleMidlet.firstBook = 1;
               midlet.totalResults = 0;
               BibleMidlet.resultCount = 0;
            }
         }

         // Restores the preview choice saved in the record store; it is false when none is stored.
         previewOn = readPreviewFlag();
         
         // In results-only mode the navigation and preview commands are added at once, because no
         // scan will run to add them.
         if (bRO && BibleMidlet.resultCount > 0)
         {
            this.addCommand( viewCommand );
            this.addCommand( startCommand );
            this.addCommand( endCommand );
            if (previewOn)
            {
               this.addCommand( previewOffCommand);
            }
            else
            {
               this.addCommand( previewOnCommand );
            }
         }

         this.addCommand( cancelCommand );
         this.setCommandListener( this );
      }
      catch( OutOfMemoryError oom )
      {
         oom.printStackTrace();
         if( bookLimit == -1 )
         {
            BibleMidlet.bookData = null;
         }
         theMidlet.showAlert( "Not enough memory to perform action",
            "Not enough memory", 2 );
      }
   }

   // the search thread changes commands too: do it on the event thread, as BibleMidlet does
   public void addCommand( final Command c )
   {
      // callSerially queues the change and returns at once, so the command appears only after the
      // event thread runs it; queued adds and removes are applied in the order they were made.
      midlet.display.callSerially( new Runnable()
      {
         public void run()
         {
            SearchCanvas.super.addCommand( c );
         }
      } );
   }

   /**
    * Goes through the same queue as addCommand, so a remove issued after an add takes effect after
    * it.
    */
   public void removeCommand( final Command c )
   {
      midlet.display.callSerially( new Runnable()
      {
         public void run()
         {
            SearchCanvas.super.removeCommand( c );
         }
      } );
   }

   
   /**
    * Clears the screen, then draws either the progress view while searching or the result list
    * once results are showing. It also switches back to the midlet when returnToMain is set.
    */
   protected void paint( Graphics g )
   {
      try
      {
         g.setColor( 0x00ffffff );
         g.fillRect( 0, 0, width, height );

         if( searching )
         {
            // Search again is only added in full-search mode, so it is only removed there.
            if( bookLimit == -1 )
            {
               this.removeCommand( searchAgainCommand );
            }
            this.removeCommand( viewCommand );
            this.removeCommand( startCommand );
            this.removeCommand( endCommand );

            g.setColor( 0 );
            g.drawRect( marginX, marginY, barWidth, barHeight );
            g.setFont( midlet.font );
                
            // bookIndex is 0 before the first book loads, so bookNames[-1] throws and the old
            // progressText stays; the text is rebuilt only when the book changes.
            try
            {
               if( bookIndex != lastBook )
               {
                  lastBook = bookIndex;
                  progressText = "Searching "+BibleMidlet.bookNames[bookIndex-1]+"...";
               }
            }
            catch( Exception e )
            {
            }

            g.drawString( progressText, marginX, marginY - lineHeight, 0 );

            int temp0 = 0;
            int temp1 = 0;

            g.setColor( 0x000000cc );

            // The bar shows whichever is further along, the share of maxResults found or the share
            // of 114 books scanned. Example with width 240: 25 of 100 results gives 44 pixels,
            // book 57 gives 88, and 88 is drawn.
            if( bookLimit == -1 )
            {
               temp0 = 
                  (BibleMidlet.resultCount*( width - (marginX<<1) - 3))/maxResults;
               temp1 = 
                  (bookIndex*( width - (marginX<<1) - 3))/114;
               if( temp1 > temp0 )
               {
                  temp0 = temp1;
               }
            }
            else
            {
               // Single-book progress is verses scanned over verseCount; if that throws, for
               // example on a zero verseCount, a fill of marginX+2 is used.
               try
               {
                  temp0 = progress*( width - (marginX<<1)-3)/BibleMidlet.verseCount;
               }
               catch( Exception oops )
               {
                  temp0 = marginX+2;
               }
            }
            g.fillRect( marginX+2,marginY+2,temp0,7);      
      
            g.setColor( 0x00009910 );
            g.drawString( foundLabel+BibleMidlet.resultCount, marginX+1, 
               marginY+lineHeight, 0 );
         }
         else // if showing search results
         {
            // Marks the scan as cancelled while results are on screen; the Next, Last and Search
            // again commands clear this before starting a thread.
            if( showingResults )
            {
               this.cancelled = true;
               this.removeCommand( stopCommand );

               if( BibleMidlet.resultCount != 0 )
               {
                  if( bookLimit == -1 )
                  {
                     this.addCommand( searchAgainCommand );
                  }

                  this.addCommand( viewCommand );
                  this.addCommand( startCommand );
                  this.addCommand( endCommand );
                  if (previewOn)
                  {
                     this.addCommand( previewOffCommand);
                  }
                  else
                  {
                     this.addCommand( previewOnCommand );
                  }
                  g.setFont( midlet.font );
                  g.setColor( 0x00000000 );
                  g.drawString( searchLabel, searchX, 0, 0 );
   
                  g.setColor( 0x00009910 );
                  midlet.drawGlyphs(g, midlet.searchGlyphs, 
                     midlet.glyphCount-1, 0, 
                     true, searchX+searchLabelWidth+indicatorWidth,
                     midlet.searchUrdu); 
                     
                  // The cursor image marks the selected row at cursorY on the left edge.
                  g.drawImage( midlet.cursorImage, 0, cursorY, Graphics.TOP|Graphics.LEFT );
                  g.setColor( 0 );
                  drawResults( g );                     
                  // A one-pixel line separates the list from the bottom margin and stops short of
                  // the scroll bar.
                  g.drawRect( 0, height-bottomMargin, 
                     width-midlet.scrollBarWidth-1, 0 );

                  g.setColor( 0x00009910 );
                  // The high 16 bits of a result are the book and the low 16 bits the verse:
                  // 0x00020007 is book 2, verse 7. The preview text is drawn inside the bottom
                  // margin.
                  if (previewOn)
                  {
                     String verseText = readVerse(midlet.results[selectedIndex-1] >> 16, midlet.results[selectedIndex-1] & 0xFFFF);
                     if (verseText != null)
                     {
                        g.drawString( verseText, 4, height-6 - (lineHeight >> 1), 0 ); 
                     }
                  }
                  
                  // The scroll bar is synced with the page count and current page on every
                  // repaint, so key, command and pointer paging only need to change
                  // midlet.currentPage.
                  midlet.scrollBar.setPageCount( midlet.pageCount );
                  midlet.scrollBar.setPage( midlet.currentPage );
                  midlet.scrollBar.draw( g );
               }
               else // nothing was found
               {
                  // With no hits the result commands are removed and both paging flags cleared, so
                  // a later run starts from a plain state.
                  this.removeCommand( viewCommand );
                  this.removeCommand( startCommand );
                  this.removeCommand( endCommand );
                  this.removeCommand( previewOffCommand);
                  this.removeCommand( previewOnCommand );
                  nextResults = false;
                  lastResults = false;

                  g.setColor( 0 );
                  g.drawString( "No results found", width >>3, 
                     height>>1, 0 );

               }
            }
         }

         // Done in paint, so the switch back happens on the event thread after the flag is set.
         if( this.returnToMain )
         {
            BibleMidlet.bookData = null;
            midlet.display.setCurrent(midlet);
         }
      }
      catch( OutOfMemoryError oom )
      {
         oom.printStackTrace();
         BibleMidlet.bookData = null;
         midlet.showAlert( "Not enough memory to perform action",
            "Not enough memory", 2 );
      }
   }
   
   /**
    * Entry point of the search thread. It either recounts pages for existing results, restores the
    * previous batch, or prepares state and scans.
    */
   public void run()
   {
      // Example: 35 results at 17 per page gives (35 + 16) / 17 = 3 pages; with no results
      // Math.max keeps the count at 1.
      if( resultsOnly && !nextResults && !lastResults )
      {
         // the reader shares pageCount, so count the result pages again
         midlet.pageCount = Math.max( 1, (BibleMidlet.resultCount + itemsPerPage - 1) / itemsPerPage );
         searching = false;
         showingResults = true;
         this.repaint();
         return;
      }

      // Before scanning the next batch, saves everything Last needs. savedResultOffset is the
      // number of hits before this batch: a total of 200 with 100 in this batch gives 100.
      if( nextResults )
      {
         midlet.savedPageCount = midlet.pageCount;
         BibleMidlet.savedResultCount = BibleMidlet.resultCount;
         midlet.savedResultOffset = midlet.totalResults - BibleMidlet.resultCount;
         
         BibleMidlet.savedFirstBook = BibleMidlet.firstBook;
         BibleMidlet.savedSearchBook = BibleMidlet.searchBook;
         BibleMidlet.savedSearchVerse = BibleMidlet.searchVerse;

         // The current array is kept as previousResults and a new one receives the next batch.
         midlet.previousResults = midlet.results;
         midlet.results = new int[maxResults];
      }
      // Going back restores the saved batch without scanning. Only one set of saved values exists,
      // so each Next overwrites the batch that Last can return to.
      if( lastResults && !restartSearch )
      {
         midlet.pageCount = midlet.savedPageCount;
         BibleMidlet.resultCount = BibleMidlet.savedResultCount;
         
         midlet.totalResults = midlet.savedResultOffset+BibleMidlet.savedResultCount;
         BibleMidlet.firstBook = BibleMidlet.savedFirstBook;
         BibleMidlet.searchBook = BibleMidlet.savedSearchBook;
         BibleMidlet.searchVerse = BibleMidlet.savedSearchVerse;

         // The restored total is clamped so it never goes negative.
         if( midlet.totalResults < 0 )
            midlet.totalResults = 0;
   
         midlet.results = midlet.previousResults;
         searching = false;
         showingResults = true;

         if( BibleMidlet.searchBook < 114 && BibleMidlet.resultCount != 0)
         {
            this.addCommand(nextCommand);
         }
         this.removeCommand(lastCommand);
         this.repaint();
         return;
      }
   
      // Search again sets both restartSearch and lastResults. The restore branch above is skipped,
      // and the offsets and arrays are reset here before a full scan.
      if( restartSearch )
      {
         midlet.searchOffset = 0;
         verseNumber = 0;
         restartSearch = false;
         midlet.previousResults = null;
         midlet.results = new int[maxResults];
      }
   
      runSearch();
   }
   
   /**
    * Scans book data part by part, matching each verse record against the pattern in the current
    * search mode and recording hits until maxResults is reached, the books run out or the scan is
    * cancelled. Afterwards it stores the resume position, sets the paging commands and computes
    * the page count.
    */
   private void runSearch()
   {
      try
      {   
         // Stop is offered only while the scan runs; paint removes it again once results show.
         this.addCommand( stopCommand );
      
         // h0 is true while inside a verse record and not yet matched; h1 is the read position in
         // bookData; h2 walks forward during a comparison.
         boolean h0 = false;
         int h1 = 0, h2;
         // Hits are counted per batch; totalResults accumulates across batches at the end.
         BibleMidlet.resultCount = 0;
      
         int bk = 1;
         int endBook = 1;
      
         int currVerse = 0;
         boolean loaded = false;
         // the two bytes after the current position, kept between positions
         byte c1 = 1;
         byte c2 = 1;
      
         if( bookLimit == -1 )
         {
            // Next continues from the book where the previous batch stopped; Last and fresh
            // searches start at book 1.
            if( nextResults ) /* if performing a subsequent search */
            {
               BibleMidlet.bookData = null;
               BibleMidlet.bookData = new byte[ midlet.bufferSize ];
               bk = BibleMidlet.searchBook;
               bookIndex = bk;
            }
            else if( lastResults )
            {
               BibleMidlet.bookData = null;
               BibleMidlet.bookData = new byte[ midlet.bufferSize ];
               bk = 1;
            }
            else
               bk = 1;
      
            // firstBook records where this batch began, which decides later whether Last is
            // offered.
            BibleMidlet.firstBook = bk;
            endBook = 114;
         }
         else
         {
            bk = bookLimit;
            endBook = bookLimit;
         }
      
      /** Split the search pattern into words; wordStarts holds the
      index just before each word.
      **/
      
         wordCount = 0;
      
         // Example: "love god" gives wordStarts {-1, 4} and "a  b" gives {-1, 2}. A run of spaces
         // is skipped so that each entry points at the last space before a word.
         for( short d = 0; d < pattern.length; d++ )
         {
            if( pattern[d] == 0x0020 )
            {
               for( ; (d<pattern.length-1) && (pattern[d+1] == 0x0020); d++ );

               wordStarts[wordCount++] = d;
            }
            if( d == 0 && pattern[d] != 0x0020 )
               wordStarts[wordCount++] = -1;
         }
   
         // One flag per query word, used by MODE_ALL to count each word at most once per verse.
         int[] wordHits = new int[wordCount]; //arrays are initially empty
      
         searching = true;
         
         // Each pass loads one file: a part of a multi-part book or a whole single-part book.
         while( !cancelled && bk <= endBook )
         {
            try
            {
               // For a multi-part book, chunk moves to the next part only once the previous scan
               // reached the end of its data in the book recorded as searchBook. loaded stays
               // false so bk does not advance.
               if( BibleMidlet.chunkCounts[bk-1] > 1 && chunk < BibleMidlet.chunkCounts[bk-1] )
               {
                  savedChunk = chunk;

                  if( h1 >= BibleMidlet.dataLength )
                  {
                     if( bk == BibleMidlet.searchBook )
                        chunk++;
                  }
               
                  if( chunk == 1 )
                  {
                     verseNumber = 0;
                     input = 
                        resourceClass.getResourceAsStream(
                           "/bin/"+bk+".bin" );
                     BibleMidlet.dataLength = 
                        midlet.readData( BibleMidlet.bookData, input );
                     BibleMidlet.searchBook = bk;
                  }
                  else
                  {
                     input = resourceClass.getResourceAsStream("/bin/"+bk+"-"+(chunk-1)+".bin");
                     BibleMidlet.dataLength = midlet.readData( BibleMidlet.bookData, input );                  
                  }
                  loaded = false;
               }
               else if( BibleMidlet.chunkCounts[bk-1] > 1 && chunk >= BibleMidlet.chunkCounts[bk-1] && bk == endBook )
               {
                  // all parts of the last book have been searched
                  break;
               }
               else
               {
                  // Single-part book: resets the verse counters and part number, and sets loaded
                  // so bk advances after this scan.
                  verseNumber = 0;
                  currVerse = 0;
                  chunk = 1;
                  input = 
                     resourceClass.getResourceAsStream("/bin/"+bk+".bin" );
                  BibleMidlet.dataLength = 
                     midlet.readData( BibleMidlet.bookData, input );            
                  loaded = true;
               }
               // Each stream is closed right after its data is read.
               if( input != null )
               {
                  input.close();
                  input = null;
               }
            }
            catch( Exception oops )
            {
               oops.printStackTrace();
            }
         
            // Drives the book name and progress shown by paint.
            bookIndex = bk;
            this.repaint();

            h1 = 0;
      
            try
            {
               // Stops at the end of the loaded data or once the batch is full.
               while( h1 < BibleMidlet.dataLength && BibleMidlet.resultCount < maxResults )
               {
                  if( cancelled )
                  {
                     h0 = false;
                     break;
                  }
                  else
                  {
                     // With extendedCharset a "<a" tag always starts a new record, even in the
                     // middle of an unmatched one.
                     if( midlet.extendedCharset )
                     {
                        if( BibleMidlet.bookData[h1] == '<' &&
                              h0 &&
                              BibleMidlet.bookData[h1+1] == 'a' )
                           h0 = false;
                     }
                     // Reads up to three digits starting 5 bytes after "<" and stops at '>'.
                     // Example: "12>" gives 1, then 10 + 2 = 12. h1 then moves just past the '>'
                     // so the first text byte is tested in this same pass.
                     if( midlet.searchUrdu &&
                        BibleMidlet.bookData[h1] == '<' && 
                        !h0 &&
                        BibleMidlet.bookData[h1+1] == 'a' )
                     {
                        h0 = true;
                        currVerse++;

                        verseNumber = 0;
                        
                        for( int d = h1+5; 
                           d < h1 + 8; d++ )
                        {
                           verseNumber += BibleMidlet.bookData[d]-48;
                           if( BibleMidlet.bookData[d+1] == '>' )
                           {
                              h1 = d+1;
                              break;
                           }
                           verseNumber*=10;
                        }
                        h1++;
                     }
                     else if( midlet.extendedCharset &&
                        BibleMidlet.bookData[h1] == '<' && !h0 &&
                        BibleMidlet.bookData[h1+1] == 'r' )
                     {   
                        h0 = true;
                        currVerse++;
                        verseNumber++;
                        h1+=3;
                     }
                     else if( BibleMidlet.bookData[h1] == '\n' )
                     {
                        h0 = false;
                     }
                  }
               
                  // When continuing a batch inside the book where the last one stopped, verses
                  // before searchVerse are skipped. Matching happens only inside an unmatched
                  // record.
                  if( (!nextResults || BibleMidlet.searchBook != bk || currVerse >= BibleMidlet.searchVerse) && h0)
                  {
                     if( cancelled )
                     {
                        h0 = false;
                        break;
                     }

                     // With extendedCharset, bytes of unsigned value 240 or more are stepped over
                     // so that they never start a match.
                     if( midlet.extendedCharset && (BibleMidlet.bookData[h1] & 0xff) >= 240)
                     {
                        h1++;
                        continue;
                     }
                  
                     progress = verseNumber;

                     int phraseLength = pattern.length;
                     if( h1 + phraseLength >= BibleMidlet.dataLength )
                        phraseLength = BibleMidlet.dataLength-h1;
      
                     byte c = BibleMidlet.bookData[h1]; 
      
                     // c1 and c2 are refreshed only while at least three bytes remain; otherwise
                     // they keep their earlier values.
                     if( BibleMidlet.dataLength >= h1+3 )
                     {
                        c1 = BibleMidlet.bookData[h1+1];
                        c2 = BibleMidlet.bookData[h1+2];
                     }
                                          
                     /* We search for words in the verse 
                        matching any of the words in the query string */
                     if( midlet.searchMode == MODE_ANY )
                     {
                        // Tries each query word at h1, after a quick check of its first byte.
                        // Matches are byte substrings, so a word can sit inside a longer word of
                        // the verse.
                        for(int d = 0; d < wordCount; d++)
                        {
                           if( c != pattern[wordStarts[d]+1]  )
                              continue;
                           
                           boolean hit = true;
                           h2 = h1;
                           // A word ends at the next word's start index or at a space. For "love
                           // god", word 0 compares indexes 0 to 3 and word 1 runs to the pattern's
                           // end.
                           int aLength = pattern.length;
                           if( d+1 < wordCount )
                           {
                              if( wordStarts[d+1] < aLength )
                              {
                                 aLength = wordStarts[d+1];
                              }
                           }
                           int e = wordStarts[d]+1;
                           while(e < aLength && pattern[e] != 0x0020) 
                           {
                              // With extendedCharset a zero byte in the pattern ends the word, and
                              // what matched so far counts as a hit.
                              if( midlet.extendedCharset && pattern[e] == 0 )
                              {
                                 break;
                              }
                              byte dd = BibleMidlet.bookData[h2];

                              // A text byte of 240 or more is skipped by holding e in place while
                              // h2 moves on.
                              if( midlet.extendedCharset && (dd&0xff) >= 240)
                              {
                                 e--;
                              }
                              else if( dd != pattern[e] )
                              {
                                 hit = false;
                                 break;
                              }
                              e++;
                              h2++;
                           }
                           if (hit)
                           {
                              if( cancelled )
                              {
                                 h0 = false;
                                 break;
                              }
      
                              // Packs book and verse into one int: book 3, verse 25 gives (3 <<
                              // 16) | 25 = 196633. Clearing h0 means each verse is recorded at
                              // most once.
                              midlet.results[BibleMidlet.resultCount++] = bk<<16|verseNumber&0xFFFF;
                              h0=false;
                           
                              searching = true;
                              this.repaint();
                              break;
                           }
                        }

                        if( cancelled )
                        {
                           h0 = false;
                           break;
                        }
                     }
                     else if( midlet.searchMode == MODE_ALL )
                     {
                        /* Scan the rest of the verse, marking each query word found */
                        int matches = 0;
                        // Every word starts unmatched for this verse.
                        for(int d = 0; d < wordCount; d++)
                        {
                           wordHits[d] = 0; //initialize
                        }
                        // Walks the rest of the verse from h1 to its newline, trying each
                        // still-unmatched word at each position, so the words may appear in any
                        // order.
                        while(h1 < BibleMidlet.dataLength)
                        {
                           if( BibleMidlet.bookData[h1] == '\n' )
                           {
                              h0 = false;
                              break;
                           }

                           if( midlet.extendedCharset && (BibleMidlet.bookData[h1]&0xff) >= 240)
                           {
                              h1++;
                              continue;
                           }
                           boolean hit = true;
                           byte dd;
                           byte crrt = 
                              BibleMidlet.bookData[h1];
                              
                           for(int d = 0; d < wordCount; d++)
                           {
                              // Skip words which have already been matched within the verse
                              if( wordHits[d] == 1 )
                                 continue;
                              
                              if( crrt != pattern[wordStarts[d]+1])
                                 continue;

                              hit = true;
                              h2 = h1;
                              int aLength = pattern.length;
                              if( d+1 < wordCount )
                              {
                                 if( wordStarts[d+1] < aLength )
                                 {
                                    aLength = wordStarts[d+1];
                                 }
                              }

                              int e = wordStarts[d]+1;
                              while(e < aLength && pattern[e] != 0x0020)
                              {
                                 if( midlet.extendedCharset && pattern[e] == 0 )
                                 {
                                    break;
                                 }
                                 
                                 dd = BibleMidlet.bookData[h2];

                                 if( midlet.extendedCharset && (dd&0xff) >= 240)
                                 {
                                    e--;
                                 }
                                 else if( dd != pattern[e] )
                                 {
                                    hit = false;
                                    break;
                                 }
                                 e++;
                                 h2++;
                              }
                              if (hit)
                              {
                                 if( cancelled )
                                 {
                                    h0 = false;
                                    break;
                                 }
                                 matches++;
                                 wordHits[d] = 1;
                              }
                           }
                           if( cancelled )
                           {
                              h0 = false;
                              break;
                           }

                           if( h0 == false )
                           {
                              break;
                           }
                           h1++;
                        }
                        // Recorded only when every query word was seen somewhere in the verse.
                        if( matches == wordCount )
                        {
                           midlet.results[BibleMidlet.resultCount++] = bk<<16|verseNumber&0xFFFF;
                        
                           h0=false;
                        
                           searching = true;
                           this.repaint();
                        }
                     } /* end else if( midlet.searchMode == MODE_ALL ) */
                     else if( midlet.searchMode == MODE_EXACT )
                     {
                        // Fast path: the first three pattern bytes are checked against c, c1 and
                        // c2, then the comparison continues from index 3. This needs a pattern of
                        // more than 2 bytes.
                        if( c == pattern[0] && pattern.length > 2 && BibleMidlet.dataLength >= h1+2 &&
                           c1 == pattern[1] && c2 == pattern[2] )
                        {
                           int d = 3;
                           boolean hit = true;
                           h2 = h1+d;
              
                           while( d < pattern.length )
                           {
                              byte ch = BibleMidlet.bookData[h2];

                              // As in the other modes, bytes of 240 or more in the text are
                              // skipped, and a zero pattern byte ends the match as a hit.
                              if( midlet.extendedCharset && (ch&0xff) >= 240)
                              {
                                 d--;
                              }
                              else if( midlet.extendedCharset && pattern[d] == 0 )
                              {
                                 break;
                              }
                              else if( ch != pattern[d] )
                              {
                                 hit = false;
                                 break;
                              }
                              d++;
                              h2++;
                           }
                           if (hit)
                           {
                              if( cancelled )
                              {
                                 h0 = false;
                                 break;
                              }
                              midlet.results[BibleMidlet.resultCount++] = bk<<16|verseNumber&0xFFFF;
                              
                              searching = true;
                              this.repaint();
                              h0=false;
                           }
                        }
                        else if( midlet.extendedCharset && c == pattern[0] )
                        {
                           boolean hit = true;
                           h2 = h1;
                           int aLength = pattern.length;

                           int e = 0;
                           while(e < aLength) 
                           {
                              c = BibleMidlet.bookData[h2];

                              if( midlet.extendedCharset && (c&0xff) >= 240)
                              {
                                 e--;
                              }
                              else if( midlet.extendedCharset && pattern[e] == 0 )
                              {
                                 break;
                              }
                              else if( c != pattern[e] )
                              {
                                 hit = false;
                                 break;
                              }
                              e++;
                              h2++;
                           }
                           if (hit)
                           {
                              if( cancelled )
                              {
                                 h0 = false;
                                 break;
                              }
      
                              midlet.results[BibleMidlet.resultCount++] = bk<<16|verseNumber&0xFFFF;
                              h0=false;
                           
                              searching = true;
                              this.repaint();
                           }
                        }
                        
                     }
   
                     // Ends the verse scan as soon as the batch is full.
                     if( BibleMidlet.resultCount >= maxResults )
                     {
                        break;
                     }
                  }
                  h1++;
               }
            }
            catch( NullPointerException ohwell )
            {
               break;
            }
            if( BibleMidlet.resultCount >= maxResults )
               break;

            // bk advances after a single-part book or in single-book mode; multi-part books stay
            // on the same bk until their parts are done.
            if( loaded == true || bookLimit != -1)
            {
               bk++;
            }
         
            this.repaint();
         }

         // Stores where the next batch resumes: the last book scanned and the verse after the last
         // verse number read.
         BibleMidlet.searchBook = bookIndex;
         BibleMidlet.searchVerse = verseNumber+1;
   
         // After a normal finish the buffers are released; after a cancel, cancel() has already
         // cleared bookData.
         if( cancelled == false )
         {
            BibleMidlet.bookData = null;
            BibleMidlet.textCache = null;
         }

         searching = false;
         showingResults = true;

         // Next is offered only for a full search that stopped before book 114 with hits; Last
         // only when this batch began after book 1.
         if( bookIndex < 114 && bookLimit == -1 )
         {
            if( BibleMidlet.resultCount != 0 && nextCommand != null)
            {
               this.addCommand( nextCommand );
            }
            else
               this.removeCommand( nextCommand );
         }
         else
            this.removeCommand(nextCommand);

         if( BibleMidlet.firstBook > 1 && bookLimit == -1 )
         {
            if( BibleMidlet.resultCount != 0 )
            {
               this.addCommand( lastCommand );
            }
            else
               this.removeCommand( lastCommand );
         }   
         else
            this.removeCommand(lastCommand);

         // totalResults is the number of hits up to the end of this batch, and the list numbering
         // is based on it.
         midlet.totalResults += BibleMidlet.resultCount;
      
         // Ceiling division: 35 hits at 17 per page gives 2, and 34 < 35 raises it to 3.
         if( BibleMidlet.resultCount == 0 )
         {
            midlet.pageCount = 1;
         }
         else
         {
            midlet.pageCount = BibleMidlet.resultCount/itemsPerPage;
            if( midlet.pageCount * itemsPerPage < BibleMidlet.resultCount )
            {
               midlet.pageCount++;
            }
         }
         
         // After the rounding above pageCount is at least 1, so the cursor and scroll bar go back
         // to the first result of page one.
         if( midlet.pageCount == 0 )
         {
            midlet.pageCount = 1;
         }
         else
         {
            midlet.currentPage = 1;
            selectedIndex = 1;
            cursorY = listTop + (lineHeight >> 1) - 6;
            midlet.scrollBar.setPage( midlet.currentPage );
         }
         
         searchX = (width - searchLabelWidth - indicatorWidth) >> 1;
         this.repaint();      
      }
      catch( OutOfMemoryError oom )
      {
         oom.printStackTrace();
         BibleMidlet.bookData = null;
         midlet.showAlert( "Not enough memory to perform action",
            "Not enough memory", 2 );
      }
      catch(Exception e)
      {
         e.printStackTrace();
         if( !cancelled )
         {
            midlet.pageCount = Math.max( 1, (BibleMidlet.resultCount + itemsPerPage - 1) / itemsPerPage );
            commandAction( stopCommand, this );
         }
      }
   }

   /**
    * Draws one row per result on the current page, numbered across all batches as totalResults -
    * resultCount + i + 1; the first row of a second batch of 100 after 200 total shows 101.
    * Screens wider than 170 also show the book name.
    */
   private void drawResults( Graphics g )
   {
      try
      {
         int surah = 0;
         
         int y = listTop;
         int x = 5;
         int v = 0;
         int startOnPage = (midlet.currentPage-1)*itemsPerPage;
         int endOnPage = startOnPage+itemsPerPage;
         int i = startOnPage;
   
         while( i < endOnPage && i < BibleMidlet.resultCount )
         {
            surah = midlet.results[i] >> 16;
            v = midlet.results[i] & 0x0000FFFF;
      
            if( width > 170 )
            {
               g.drawString( ""+((midlet.totalResults-BibleMidlet.resultCount+i+1))+". "+
                        BibleMidlet.bookNames[surah-1]+"   ["+
                        surah+":"+v+"]", x, y, 0 );
            }
            else
            {
               g.drawString( ""+((midlet.totalResults-BibleMidlet.resultCount+i+1))+". ["+
                        surah+":"+v+"]", x, y, 0 );
            }
            y+=lineHeight;
            i++;
         }  
         listBottom = y;
      }
      catch( OutOfMemoryError oom )
      {
         BibleMidlet.bookData = null;
         midlet.showAlert( "Not enough memory to perform action",
            "Not enough memory", 2 );
      }
   }

   /**
    * Clearing bookData makes a running scan fail its next read, while cancelled stops it at its
    * next check.
    */
   public void cancel()
   {
      BibleMidlet.bookData = null;
      cancelled = true;
   }
   
   /**
    * Takes effect on the next paint, which performs the switch.
    */
   public void returnToMain()
   {
      returnToMain = true;
   }
   
   /**
    * Handles every command. Cancel leaves the search completely, Stop ends the scan and shows
    * partial results, and the navigation commands move the cursor. Next, Last and Search again
    * reset state and start a new thread running run.
    */
   public void commandAction( Command c, Displayable d)
   {
      // Clears all search state in the midlet and statics, removes the midlet's search commands,
      // resets its view and shows it.
      if( c == cancelCommand )
      {
         this.cancel();
         searching = false;
      
         midlet.previousResults = null;
         BibleMidlet.bookData = null;
         BibleMidlet.textCache = null;
         midlet.searchActive = false;
         midlet.removeCommand( midlet.searchMenu.resultsCommand );
         midlet.removeCommand( midlet.searchMenu.backCommand );

         showingResults = true;
         nextResults = false;
         lastResults = false;
         midlet.currentPage = 1;

         BibleMidlet.bookData = null;
         BibleMidlet.textCache = null;
      
         midlet.searchActive = false;
      
         midlet.searchPending = false;      
         BibleMidlet.resultCount = 0;
         BibleMidlet.lastShownChapter = 0;
            
         BibleMidlet.listMode = false;
         BibleMidlet.fromResults = false;
            
         midlet.resetView();
			
         midlet.repaint();
         midlet.display.setCurrent(midlet);
      }      
      else if( c == stopCommand )
      {
         cancel();
         midlet.currentPage = 1;
         selectedIndex = 1;
         cursorY = listTop + (lineHeight >> 1) - 6;
         searching = false;
         showingResults = true;
         this.repaint();
      }
      else if( c == viewCommand )
      {
         openSelected();
         midlet.currentPage = 1;
      }
      else if( c == startCommand )
      {
         midlet.currentPage = 1;
         selectedIndex = 1;
         cursorY = listTop + (lineHeight >> 1) - 6;
         midlet.scrollBar.setPage( midlet.currentPage );
         this.repaint();
      }
      else if( c == endCommand )
      {
         midlet.currentPage = midlet.pageCount;
         selectedIndex = BibleMidlet.resultCount;
         int firstOnLast = (midlet.currentPage-1)*itemsPerPage;
         cursorY = listTop + (lineHeight >> 1) - 
            6 + (lineHeight*((BibleMidlet.resultCount-1)-firstOnLast));
         midlet.scrollBar.setPage( midlet.currentPage );
         this.repaint();
      }
      else if( c == previewOffCommand )
      {
         this.removeCommand( previewOffCommand );
         this.addCommand( previewOnCommand );
         savePreviewOff();
         this.repaint();
      }
      else if( c== previewOnCommand )
      {
         this.removeCommand( previewOnCommand );
         this.addCommand( previewOffCommand );
         savePreviewOn();
         this.repaint();
      }
      else if( c== nextCommand )
      {
         restartSearch = false;
         searching = true;
         showingResults = false;
         nextResults = true;
         lastResults = false;
         cancelled = false;
         this.returnToMain = false;
         
         // Counts batches forward; the Last command counts it back.
         BibleMidlet.resultPage++;
         
         midlet.currentPage = 1;
         selectedIndex = 1;
         cursorY = listTop + (lineHeight >> 1) - 6;
         this.removeCommand( viewCommand );
         this.removeCommand( this.startCommand );
         this.removeCommand( this.endCommand );
         this.removeCommand( this.previewOffCommand );
         this.removeCommand( this.previewOnCommand );
         this.removeCommand( this.nextCommand );
         this.removeCommand( this.lastCommand );

         BibleMidlet.bookData = null;
         new Thread( this ).start();
      }
      else if( c == lastCommand )
      {
         restartSearch = false;
         searching = true;
         showingResults = false;
         nextResults = false;
         lastResults = true;
         cancelled = false;
         this.returnToMain = false;
         
         BibleMidlet.resultPage--;
      
         // Returns the part counter to its value when the last part was loaded.
         chunk = savedChunk;
      
         midlet.currentPage = 1;
         selectedIndex = 1;
         cursorY = listTop + (lineHeight >> 1) - 6;
         
         this.removeCommand( viewCommand );
         this.removeCommand( this.startCommand );
         this.removeCommand( this.endCommand );
         this.removeCommand( this.previewOffCommand );
         this.removeCommand( this.previewOnCommand );
         this.removeCommand( this.nextCommand );
         this.removeCommand( this.lastCommand );
         
         BibleMidlet.bookData = null;
         new Thread( this ).start();
      }
      else if( c == searchAgainCommand)
      {
         searching = true;
         showingResults = false;
         nextResults = false;
         lastResults = true;
         restartSearch = true;
         cancelled = false;
         this.returnToMain = false;

         midlet.searchOffset = 0;
         verseNumber = 0;
         chunk = 1;
         midlet.totalResults = 0;
   
         BibleMidlet.savedFirstBook = 1;
         BibleMidlet.savedSearchBook = 1;
         BibleMidlet.savedSearchVerse = 1;
         BibleMidlet.firstBook = 1;
         BibleMidlet.searchBook = 1;
         BibleMidlet.searchVerse = 1;
         midlet.currentPage = 1;
         
         selectedIndex = 1;
         cursorY = listTop + (lineHeight >> 1) - 6;
         
         this.removeCommand( this.searchAgainCommand );
         this.removeCommand( viewCommand );
         this.removeCommand( this.startCommand );
         this.removeCommand( this.endCommand );
         this.removeCommand( this.previewOffCommand );
         this.removeCommand( this.previewOnCommand );
         this.removeCommand( this.nextCommand );
         this.removeCommand( this.lastCommand );

         BibleMidlet.bookData = null;
         new Thread( this ).start();
      }
   }
        
        
   /**
    * Opens the chapter holding the selected hit. It unpacks book and verse, sets the midlet's jump
    * and highlight state, frees the search buffers and asks the midlet to load and show the
    * chapter. Out of memory just frees the buffers.
    */
   private final void openSelected()
   {
      if( !searching && BibleMidlet.resultCount != 0 )
      {
         nextResults = false;
         lastResults = false;

         midlet.searchActive = true;
      
         try
         {
            int c = midlet.results[selectedIndex-1] >> 16;
            int v = midlet.results[selectedIndex-1] & 0x0000FFFF;
            
            BibleMidlet.bookIndex = c;
                    
            BibleMidlet.chapterLoaded = false;      
            midlet.scrolled = false;
            BibleMidlet.fromResults = true;
            midlet.highlightVerse = true;
            midlet.pendingJump = true;
            midlet.savedVerse = v;            
            midlet.selectedVerse = v;
         
            BibleMidlet.listMode = false;
            BibleMidlet.bookData = null;
            BibleMidlet.textCache = null;
         
            midlet.loadChapter();
      
            BibleMidlet.lastShownChapter = BibleMidlet.bookIndex;
         
            midlet.showVerses();
         }
         catch( OutOfMemoryError oom )
         {
            BibleMidlet.bookData = null;
            BibleMidlet.textCache = null;
         }
      }
   } 

///////////////////////////////////////////////////////////////////////////////

   public final void keyPressed( int keyCode )
   {
      // Key codes 10 and 13 open the selection directly. Star and pound are matched by raw code
      // and the other keys by game action.
      int g = this.getGameAction(keyCode);
	
      // the enter keys open the selected verse
      if( keyCode != 10 && keyCode != 13 )
      { 
         switch( keyCode == KEY_STAR || keyCode == KEY_POUND ? keyCode : g )
         {
            case FIRE:
            case KEY_STAR:
            case KEY_POUND:
            {
               this.openSelected();
               break;
            }
   
            // Moves up one row. From the top of a page it goes to the last row of the previous
            // page, and from the first page it wraps to the last result.
            case UP:
            {
               if( cursorY - lineHeight >= 
                  listTop + (lineHeight>>1)-6 &&
                  selectedIndex - 1 >= 1 )
               {
                  cursorY -= lineHeight;
                  selectedIndex--;
               }
               else if( midlet.currentPage - 1 >= 1 )
               {
                  // The previous page is always full, so its last row is itemsPerPage-1 rows below
                  // the first.
                  cursorY = listTop + (lineHeight>>1)-6 + lineHeight * 
                     (itemsPerPage-1);
                     
                  midlet.currentPage--;
                  selectedIndex--;

                  midlet.scrollBar.pageUp();
               }
               else
               {
                  midlet.currentPage = midlet.pageCount;
                  selectedIndex = BibleMidlet.resultCount;
                  int firstOnLast = (midlet.currentPage-1)*itemsPerPage;
                  cursorY = listTop + (lineHeight >> 1) - 
                     6 + (lineHeight*((BibleMidlet.resultCount-1)-firstOnLast));

                  midlet.scrollBar.setPage( midlet.currentPage );
               }
               
               this.repaint();
               break;
            }
		
            // s is the last index on this page: page 2 at 17 per page with 30 results gives
            // min(34, 30) = 30. At s the cursor moves to the next page, or wraps to the first
            // result.
            case DOWN:
            {
               int s = itemsPerPage*midlet.currentPage;
               if( s > BibleMidlet.resultCount )
                  s = BibleMidlet.resultCount;

               if( selectedIndex + 1 <= s )
               {
                  cursorY += lineHeight;
                  selectedIndex++;
               }
               else if( midlet.currentPage + 1 <= midlet.pageCount )
               {
                  cursorY = listTop + (lineHeight>>1)-6;

                  midlet.currentPage++;
                  selectedIndex++;

                  midlet.scrollBar.pageDown();
               }
               else
               {
                  midlet.currentPage = 1;
                  selectedIndex = 1;
                  cursorY = listTop + (lineHeight >> 1) - 6;

                  midlet.scrollBar.setPage( midlet.currentPage );
               }
                  
               this.repaint();
               break;
            }
         }
      }
      else
      {
         this.openSelected();
      }
   }
   
	/**
	 * Only up and down repeat, so holding a key scrolls but never reopens a verse.
	 */
	public final void keyRepeated( int keyCode )
	{
		int g = this.getGameAction(keyCode);
		if( g == UP || g == DOWN)
		{
			this.keyPressed( keyCode );
		}
	}

   /**
    * Y of the cursor for a 1-based index on the current page: index 20 on page 2 at 17 per page
    * with lineHeight 16 and listTop 17 gives 19 + 16 * 2 = 51.
    */
   private int rowY( int index )
   {
      return listTop + (lineHeight>>1)-6 + lineHeight * 
         (index - 1 - (midlet.currentPage-1) * itemsPerPage);
   }

   /**
    * Finds the row whose band of lineHeight pixels holds y; y on a boundary belongs to the upper
    * row. A y below all rows gives the index after the last row.
    */
   private int indexAt( int x, int y )
   {
      int aY = 0;
      int row = 1;

      for( aY = listTop; aY <= height-bottomMargin;
         aY += lineHeight )
      {
         if( y >= aY && y <= aY+lineHeight )
         {
            return row + (midlet.currentPage-1) * itemsPerPage;
         }
      
         row++;
      }
     
      return row + (midlet.currentPage-1) * itemsPerPage;
   }

   /**
    * Dragging starts only on the scroll bar handle when there is more than one page. A tap inside
    * the list area and outside the scroll bar selects that row.
    */
   public void pointerPressed( int x, int y )
   {
      if( midlet.scrollBar.isOnHandle( x, y ) &&
         midlet.pageCount > 1 )
      {
         this.dragging = true;
      }
		
      if( showingResults )
      {
         if( !midlet.scrollBar.contains( x, y ) )
         {
            if( y > listTop && y < listBottom )
            {
               selectedIndex = indexAt( x, y );
               cursorY = rowY( selectedIndex );
               this.repaint();
            }
         }
      }
   }

   /**
    * A tap on the scroll bar jumps to that page and keeps the same row on it, limited to the last
    * result.
    */
   public void pointerReleased( int x, int y )
   {
      dragging = false;

      if( showingResults )
      {
         if( midlet.scrollBar.contains( x, y ) )
         {
            int temp = selectedIndex - (midlet.currentPage-1)*itemsPerPage;
            midlet.currentPage = midlet.scrollBar.pageAt( y);
            midlet.scrollBar.setPage( midlet.currentPage );
         
            selectedIndex = (midlet.currentPage-1)*itemsPerPage + temp;
            if( selectedIndex > BibleMidlet.resultCount )
               selectedIndex = BibleMidlet.resultCount;
         
            cursorY = rowY( selectedIndex );	
            this.repaint();
         }			
      }
   }

   /**
    * While dragging, pages follow the pointer the same way as a tap on the scroll bar; moves
    * within the same page are ignored.
    */
   public void pointerDragged( int x, int y )
   {
      if( dragging )
      {
         if( (y>0) && (y < height) )
         {
            int temp = selectedIndex - (midlet.currentPage-1)*itemsPerPage;
            int newItem = midlet.scrollBar.pageAt( y);

            if( midlet.currentPage == newItem )
               return;

            midlet.currentPage = newItem;
            midlet.scrollBar.setPage( midlet.currentPage );

            selectedIndex = (midlet.currentPage-1)*itemsPerPage + temp;
            if( selectedIndex > BibleMidlet.resultCount )
               selectedIndex = BibleMidlet.resultCount;

            cursorY = rowY( selectedIndex );
            this.repaint();
         }
      }
   }

   
   /**
    * Returns the start of a verse's text for the preview line, truncated with "..." to fit the
    * screen, or null when loading fails. The book's base file is loaded if it is not the one in
    * bookData. Records are counted by their "<a" tags and newlines, and later parts are loaded if
    * the verse is not in the base file.
    */
   private String readVerse( int surah, int verse )
   {
      try
      {
         boolean recordStarted = false;
         
         /* Firstly, check to see if we have to load the book. */
         try
         {
            if( loadedBook != surah || BibleMidlet.bookData == null )
            {
               input = resourceClass.getResourceAsStream("/bin/"+surah+".bin");
			   
               if( input != null )
               {
                  try
                  {
                     BibleMidlet.bookData = 
                        new byte[ midlet.bufferSize ];
                     BibleMidlet.dataLength = 
                        midlet.readData( BibleMidlet.bookData, input );
                  }
                  catch( Exception oops )
                  {
                  }
                  finally
                  {
                     try
                     {
                        input.close();
                     }
                     catch( Exception oops )
                     {
                     }
                  }
               }
            }
            // loadedBook is set even if the load failed; the checks below catch empty or missing
            // data.
            loadedBook = surah;
            
            if( BibleMidlet.dataLength == 0 )
            {
               BibleMidlet.bookData = null;
               return null;
            }
            if( BibleMidlet.bookData == null )
            {
               BibleMidlet.bookData = null;
               return null;
            }
			
            int versesPassed = 0;                   // verses passed so far
            int textWidth = 0;                   // width of the collected text
            int length = 0;                   // characters collected
            boolean textStarted = false;
				
            // Leaves room for the text margin, the scroll bar and one 'A' width.
            int maxWidth = width - midlet.textMargin -
               midlet.scrollBarWidth - BibleMidlet.charWidths['A'];

            for( int part = 1; part <= BibleMidlet.chunkCounts[surah-1];
               part++ )
            {
               for( int idx = 0; idx < BibleMidlet.dataLength; idx++ )
               {
                  // A "<a" tag opens a record, and its newline closes it and counts one more verse
                  // passed. The text is collected when verse-1 records have been passed and the
                  // next one is open, so verse 3 is read once two are counted.
                  if( !recordStarted &&
                     BibleMidlet.bookData[idx] == '<' && 
                     BibleMidlet.bookData[idx+1] == 'a' )
                  {
                     recordStarted = true;
                     continue;
                  }
					
                  if( BibleMidlet.bookData[idx] == '\n' 
                     && recordStarted ) 
                  {
                     recordStarted = false;
                     versesPassed++;
                  }

                  if( (versesPassed+1) == verse && recordStarted ) // our verse has been found
                  {					
                     // Skips past the first tag bytes before looking for the '>' that ends the
                     // tag.
                     idx+=3;						
                     textStarted = false;
				   		
                     for( int i = idx; i < BibleMidlet.dataLength; i++ )
                     {
                        // the text begins after the closing '>' of the verse tag
                        if( BibleMidlet.bookData[i-2] != 'r' && 
                           BibleMidlet.bookData[i-1] == '>' )
                        {
                           textStarted = true;
                        }

                        if( BibleMidlet.bookData[i] == '\n' )
                        {
                           break;
                        }
							
                        // Only bytes below 185 are copied, and their widths from charWidths are
                        // summed to decide where to truncate.
                        if( textStarted && (BibleMidlet.bookData[i] & 0xff) < 185 )
                        {
                           verseBuffer[length++] = (char) BibleMidlet.bookData[i];
                           textWidth += BibleMidlet.charWidths[ BibleMidlet.bookData[i] & 0xFF ];
                        }
                        // Stops three pixels short of maxWidth and appends three dots.
                        if( textWidth + 3 >= maxWidth )
                        {
                           verseBuffer[length++] = '.';
                           verseBuffer[length++] = '.';
                           verseBuffer[length++] = '.';
                           break;
                        }
                     }
				
                     if( textStarted )
                     {
                        break;
                     }
                  }
               }

               if( textStarted )
               {
                  break;
               }

               // the verse was not in this part, so load the next one
               if( BibleMidlet.chunkCounts[surah-1] > 1 )
               {
                  // Part n is read from "<surah>-<n>.bin". loadedBook is reset so the next call
                  // reloads the base file, while versesPassed keeps counting across parts.
                  input = resourceClass.getResourceAsStream("/bin/"+surah+"-"+part+".bin");
                  loadedBook = 0;
                  if( input != null )
                  {
                     try
                     {
                        BibleMidlet.bookData = 
                           new byte[ midlet.bufferSize ];
                        BibleMidlet.dataLength = 
                           midlet.readData( BibleMidlet.bookData, input );
                     }
                     catch( Exception oops )
                     {
                     }
                     finally
                     {
                        try
                        {
                           input.close();
                        }
                        catch( Exception oops )
                        {
                        }
                     }
                  }
               }
            }
				
            return new String(verseBuffer, 0, length);
         }
         catch(Exception e)
         {
            e.printStackTrace();
            BibleMidlet.bookData = null;
            return null;
         }
      }
      catch( OutOfMemoryError oom )
      {
         oom.printStackTrace();
         BibleMidlet.bookData = null;
         this.removeCommand( this.previewOffCommand );
         this.addCommand( this.previewOnCommand );
         savePreviewOff();
         return null;
      }
      catch(Exception e)
      {
         BibleMidlet.bookData = null;
         this.removeCommand( this.previewOffCommand );
         this.addCommand( this.previewOnCommand );
         savePreviewOff();
         return null;
      }
   }
   
	/**
	 * Opens or creates the record store and looks for the first record whose first byte is 3; its
	 * second byte being nonzero means preview is on. No such record, or any exception while
	 * reading, gives false.
	 */
	private final boolean readPreviewFlag()
	{
      RecordStore rs = null;
      byte[] record = null;
      
	   // try to open RMS 
	   try
	   {
         boolean result = false;
         rs = RecordStore.openRecordStore( "AHUPQRS_record", true );
         
         // RMS record ids start at 1, so ids 1 to getNumRecords() are tried.
         for (int i = 1; i <= rs.getNumRecords(); i++)
         {
            record = rs.getRecord(i);
            if( record[0] == 3)
            {
               result = true;
               break;
            }
         }
         if (!result)
         {
            return false;
         }
         return record[1] == 0 ? false : true;
      }
      catch (Exception e)
      {
         return false;
      }
      finally
      {
         try
         {		
            if( rs != null )
            {
               // Record stores remain open until they are explicitly closed
               rs.closeRecordStore();
            }
         }
         catch (Exception e)
         {
         }
      }
   }

   
	/**
	 * Clears previewOn first, so the field changes even if storing fails. Writes {3, 0} into the
	 * first record whose first byte is 3, or adds it as a new record when none exists.
	 */
	private final void savePreviewOff()
	{
      RecordStore rs = null;
      byte[] record = null;      
      previewOn = false;
	   // try to open RMS 
	   try
	   {
		   record = new byte[]{3,0};
         
		   boolean recordUpdated = false;

         rs = RecordStore.openRecordStore( "AHUPQRS_record", true );

         int i = 0;
         if( rs.getNumRecords() == 0 )
         {
		      rs.addRecord(record, 0, record.length);
		      recordUpdated = true;
         }
         else
         {
            for (i = 1; i <= rs.getNumRecords(); i++)
            {
               if( rs.getRecord(i)[0] == 3 )
               {
                  rs.setRecord(i, record, 0, record.length);
                  recordUpdated = true;
                  break;
               }
            }
   		   if (!recordUpdated)
   		   {
   		      rs.addRecord(record, 0, record.length);
   		   }
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
         try
         {		
            if( rs != null )
            {
               // Record stores remain open until they are explicitly closed
               rs.closeRecordStore();
            }
         }
         catch (Exception e)
         {
         }
      }
	}
	/**
	 * Sets previewOn first, then writes {3, 1} the same way savePreviewOff writes {3, 0}: over the
	 * first record starting with 3, or as a new record.
	 */
	private final void savePreviewOn()
	{
      RecordStore rs = null;
      byte[] record = null;
      previewOn = true;
	   // try to open RMS 
	   try
	   {
		   record = new byte[]{3,1};
         
		   boolean recordUpdated = false;

         rs = RecordStore.openRecordStore( "AHUPQRS_record", true );

         int i = 0;
         if( rs.getNumRecords() == 0 )
         {
		      rs.addRecord(record, 0, record.length);
		      recordUpdated = true;
         }
         else
         {
            for (i = 1; i <= rs.getNumRecords(); i++)
            {
               if( rs.getRecord(i)[0] == 3 )
               {
                  rs.setRecord(i, record, 0, record.length);
                  recordUpdated = true;
                  break;
               }
            }
   		   if (!recordUpdated)
   		   {
   		      rs.addRecord(record, 0, record.length);
   		   }
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
         try
         {		
            if( rs != null )
            {
               // Record stores remain open until they are explicitly closed
               rs.closeRecordStore();
            }
         }
         catch (Exception e)
         {
         }
      }
	}   

}
