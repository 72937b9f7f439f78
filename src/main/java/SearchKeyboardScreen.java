/*
 * Lets the user type a search term on an on-screen Arabic or Urdu keyboard drawn on a canvas, then
 * starts a search for it. The boolean given to the constructor picks the layout: three rows of
 * twelve keys plus a three-key bottom row, or four full rows. The key cursor is held as pixel
 * coordinates. Arrow keys move it with wrap-around, and FIRE or a tap turns the cell under it into
 * a byte through the owner's key tables and appends that byte to owner.searchText, up to 16 bytes.
 * The Ok command checks the length and runs a SearchCanvas on a new thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SearchKeyboardScreen extends Canvas implements CommandListener {

    private BibleMidlet owner;        
    private boolean iconsLoaded=false;    
    /**
     * leftX and topY are set in loadIcons on the first paint; cursorX and cursorY are the top-left
     * of the highlighted cell on the 12 by 18 pixel grid.
     */
    private int leftX=0,topY=0,cursorX=0,cursorY=0;
    /**
     * Number of bytes stored in owner.searchText, kept between 0 and 16.
     */
    private int length=0;        
    /**
     * Passed to owner.glyphAt for each drawn character; it is set false before each key is
     * entered.
     */
    boolean[] keyHeld=new boolean[1];
    private final Command okCommand=new Command("Ok",Command.BACK,1);
    private final Command cancelCommand=new Command("Cancel",Command.BACK,1);
    private Image deleteIcon=null,spaceIcon=null;    
    private boolean urdu=false;
    private byte del=0,space=0;	//-- Delete and space keys' bytes on this keyboard --//
    
    public SearchKeyboardScreen(BibleMidlet bm,boolean u) {        
        urdu=u;
        // charAtCursor adds 160 or 135 to a table value, so a -1 entry yields exactly these delete
        // bytes (159 is 0x9F, 134 is 0x86) and a -2 entry yields the space bytes (0x9E, 0x85).
        del=(byte)(urdu?0x86:0x9F);
        space=(byte)(urdu?0x85:0x9E);
        owner=bm;        
        addCommand(okCommand);
        addCommand(cancelCommand);        
        setCommandListener(this);
        owner.keyboardActive=true;
    }
    
    private void loadIcons() {            
        // Centres the 144-pixel grid of 12 columns, then shifts it 2 pixels left for the border.
        // On a 176-pixel screen: (176-144)/2-2 = 14.
        leftX=((owner.screenWidth-144)>>1)-2;
        topY=68;
        cursorX=leftX;
        cursorY=68;
        length=0;
        // Fresh 17-byte buffers hold at most 16 entered bytes, and the term restarts empty; this
        // runs once per screen.
        owner.searchText=new byte[17];
        owner.searchGlyphs=new byte[17];
                
        try {
        	// If either icon fails to load, the exception is ignored and that field stays null.
        	deleteIcon=Image.createImage("/images/del.png");
        	spaceIcon=Image.createImage("/images/space.png");
        } catch(IOException ioe) {}            
    }
    
    
    protected void paint(Graphics g) {
        
        // Layout setup runs only on the first paint, guarded by iconsLoaded.
        if(!iconsLoaded) {
            loadIcons();
            iconsLoaded=true;
        }
        //-- Draw Background --//        
        g.setColor(0xffffff);
        g.fillRect(0,0,owner.screenWidth,owner.screenHeight);
                       
                
        //--- Draw Keyboard ---//
        int kX=leftX+2,kY=70;        
        if(urdu==false) {
        	kX=leftX+2;
        	kY=70;
        	g.setColor(0x000000);	//-- Draw Keypad Grid --//
        	// Keys are drawn at kX+col*12, kY+row*18, 2 pixels inside cells whose top-left corner
        	// is leftX+col*12, topY+row*18, the same coordinates the cursor uses.
        	g.drawRect(kX-2,kY-2,12*12,18*3+2);
        	// The extra box under the grid spans columns 4 to 6, which form the three-key bottom
        	// row.
        	g.drawRect(kX-2+12*4,kY+18*3,36,18);
        	//-- Draw Keypad Grid --//
        	g.drawLine(kX-2,kY+18,kX-2+12*12,kY+18);
        	g.drawLine(kX-2,kY+18*2,kX-2+12*12,kY+18*2);
        	g.drawLine(kX-2+12*5,kY+18*3,kX-2+12*5,kY+18*3+18);
        	g.drawLine(kX-2+12*6,kY+18*3,kX-2+12*6,kY+18*3+18);
        
        	for(int i=0;i<12;++i) {
        		g.drawLine(kX-2+i*12,kY-2,kX-2+i*12,kY+3*18);
        	}
        	//-- Draw Keypad Grid --//
        	int x=kX,y=kY;        
			for(int i=1;i<=36;++i) {
				// Table values above 0 index a glyph image, -1 draws the delete icon, -2 the space
				// icon, and 0 leaves the cell empty.
				if(owner.arabicKeys[i-1]>0) {
					g.drawImage(owner.arabicGlyphs[owner.arabicKeys[i-1]],x,y,g.TOP|g.LEFT);                			
				}
				else if(owner.arabicKeys[i-1]==-1) {
					g.drawImage(deleteIcon,x-1,y+2,g.TOP|g.LEFT);                			
				}
				else if(owner.arabicKeys[i-1]==-2) {
					g.drawImage(spaceIcon,x-1,y+2,g.TOP|g.LEFT);                			
				}
				x+=12;
				if(i%12==0) {
					y+=18;
					x=kX;
				}
			}
			// arabicKeys entries 36 to 38 fill the bottom row from column 4, at the y the loop
			// reached after three rows.
			x=kX+4*12;
			for(int i=37;i<=39;++i) {			
				g.drawImage(owner.arabicGlyphs[owner.arabicKeys[i-1]],x,y+2,g.TOP|g.LEFT);                			        			
				x+=12;
			}
        }
        else {
        	//-- Draw Keypad Grid --//
        	kX=leftX+2;
        	kY=70;
        	g.setColor(0x000000);	//-- Draw Keypad Grid --//
        	g.drawRect(kX-2,kY-2,12*12,18*4+2);                        
        	//-- Draw Keypad Grid --//
        	
        	//-- Display Urdu Keyboard --//
        	g.drawLine(kX-2,kY+18,kX-2+12*12,kY+18);
        	g.drawLine(kX-2,kY+18*2,kX-2+12*12,kY+18*2);
        	g.drawLine(kX-2,kY+18*3,kX-2+12*12,kY+18*3);
        	                    
        	for(int i=0;i<12;++i) {
        		g.drawLine(kX-2+i*12,kY-2,kX-2+i*12,kY+18*4-2);
        	}
        	          	
        	int x=kX,y=kY;        
			// The Urdu table fills all 48 cells over four rows, so this layout has no separate
			// bottom row.
			for(int i=1;i<=48;++i) {
				if(owner.urduKeys[i-1]>0) {
					g.drawImage(owner.urduGlyphs[owner.urduKeys[i-1]],x,y,g.TOP|g.LEFT);                			
				}
				else if(owner.urduKeys[i-1]==-1) {
					g.drawImage(deleteIcon,x-1,y+2,g.TOP|g.LEFT);                			
				}
				else if(owner.urduKeys[i-1]==-2) {
					g.drawImage(spaceIcon,x-1,y+2,g.TOP|g.LEFT);                			
				}
				x+=12;
				if(i%12==0) {
					y+=18;
					x=kX;
				}
			}
        }
        
        //-- Draw Textbox --//
        g.drawRect(leftX,topY-30,12*12,18+2);
        
        // Text is laid out from the right edge of the box; with nothing typed, the text cursor
        // sits 10 pixels in from the right border.
        int xp=leftX+(12*12)-2-8;
        if(length>0) {        	
        	for(int i=0;i<length;++i) {
                // Each stored byte becomes a glyph index through owner.glyphAt, which receives the
                // position and the whole buffer.
                owner.searchGlyphs[i]=(byte)owner.glyphAt(i,owner.searchText,keyHeld,urdu);
            }
        	// The value drawGlyphs returns becomes the x of the text cursor.
        	xp=owner.drawGlyphs(g,owner.searchGlyphs,length-1,40,true,leftX+142,urdu);        	
        	owner.glyphCount=length;
        }
                
        //-- Draw Cursor in Textbox --//
        g.setColor(0x333333);
        g.fillRect(xp,53,8,2);
        //-- Draw Cursor in Textbox --//                

        //-- Draw Title --//
        g.setColor(0xc3c3c3);
        g.fillRect(0,0,owner.screenWidth,(owner.titleFont.getHeight()+4));
        g.setFont(owner.titleFont);
        g.setColor(0x000000);        
        if(urdu) 
        	g.drawString("(Urdu) Search For:",leftX,2,g.TOP|g.LEFT);
        else
        	g.drawString("(Arabic) Search For:",leftX,2,g.TOP|g.LEFT);
        //-- Draw Title --//

        //-- Draw Cursor --//        
        g.setColor(0x666666);
        // The key cursor is a bar along the bottom edge of the highlighted cell, which is 18
        // pixels tall.
        g.fillRect(cursorX,cursorY+18,12,2);
        //-- Draw Cursor --//        
    }
    
    

    public void commandAction(Command com,Displayable s) {
        if(com==cancelCommand) {
        	owner.display.setCurrent(owner);
        }
        else if(com==okCommand) {
        	//-- Search --//
			owner.searchBook=-1;
			// A term of fewer than 3 bytes, spaces included, raises an alert and keeps the
			// keyboard open.
			if(length<3) {
				owner.showAlert("A search word cannot contain less than 3 characters","Invalid search",1);
				return;
			}
			if(owner.searchAll==false)
				owner.searchBook=owner.bookIndex;
			else owner.searchBook=-1;	//-- Search All Books --//
			//-- Search --//
			
			owner.searchCanvas=new SearchCanvas(owner,owner.searchText,owner.searchBook,owner.maxResults,false);
			// The results canvas is shown first and its run method then works on a separate
			// thread, so the search does not hold up the event thread.
			owner.display.setCurrent(owner.searchCanvas);
			(new Thread(owner.searchCanvas)).start();
        }    
    }
    
    
    
    public final void keyPressed(int keyCode) {        
    	int action=getGameAction(keyCode);
		
		// The hardware Backspace and Space keys skip the on-screen cursor and edit the buffer
		// directly.
		if(keyCode==8) {	//-- Backspace --//
			if(length==0) return;
			--length;
			owner.searchText[length]=0;
			repaint();
			return;
		}
		else if(keyCode==32) {
			// A space is refused at the start of the term and once 16 bytes are stored; the screen
			// is repainted either way.
			if(length>0 && length<16)
				owner.searchText[length++]=(byte)0x20;	//-- Space Character --//                		
			repaint();
			return;
		}
		
		// Enter codes become FIRE; # and * pass their own key codes, which differ from the small
		// game-action values; every other key uses its game action.
		switch(keyCode==10 || keyCode==13 ? FIRE : keyCode==KEY_POUND || keyCode==KEY_STAR ? keyCode : action) {	//-- Enter Key types as FIRE does --//
			
			case UP:
				// Up from the top row wraps to the bottom row. On the Arabic layout the column is
				// pulled into columns 4 to 6, so column 2 lands on 4 and column 9 on 6.
				if(cursorY==topY) {
					if(urdu==false) {
						if(cursorX<=leftX+12*3) {
							cursorX=leftX+12*4;
							cursorY+=18*3;
						}
						else if(cursorX>=leftX+12*7) {
							cursorX=leftX+12*6;
							cursorY+=18*3;
						}
						else {
							cursorY+=18*3;						
						}
					}
					else {
						cursorY+=18*3;						
					}										
				}
				else {
					cursorY-=18;
				}
	            repaint();
	            return;
	        
	        case DOWN:
	        	if(urdu==false) {
	        		// Down onto the Arabic bottom row uses the same column clamp, and down from
	        		// the bottom row of either layout wraps to the top.
	        		if(cursorY==topY+18*2) {
	        			if(cursorX<=leftX+12*3) {
	        				cursorX=leftX+12*4;
	        				cursorY+=18;
	        			}
	        			else if(cursorX>=leftX+12*7) {
	        				cursorX=leftX+12*6;
	        				cursorY+=18;
	        			}
	        			else {
	        				cursorY+=18;
	        			}
	        		}
	        		else if(cursorY==topY+18*3) {
	        			cursorY=topY;
	        		}
	        		else
	        			cursorY+=18;
	        	}
	        	else if(cursorY==topY+18*3) {
	        		cursorY=topY;
	        	}
	        	else
	        		cursorY+=18;
	            repaint();
	            return;
	            
	        case LEFT:
	        	if(urdu==false) {
		        	// On the Arabic bottom row, left stops at column 4 and right at column 6;
		        	// elsewhere both keys wrap between columns 0 and 11.
		        	if(cursorY==topY+18*3 && cursorX==leftX+12*4) {
		        		repaint();
		        		return;
		        	}
	        	}
	        	if(cursorX==leftX) {
	        		cursorX=leftX+(12*11);
	        	}
	        	else
	        		cursorX-=12;
		        repaint();
		        return;
	            
	        case RIGHT:
	        	if(urdu==false) {
		        	if(cursorY==topY+18*3 && cursorX==leftX+12*6) {
		        		repaint();
		        		return;
		        	}
	        	}
	            if(cursorX>=leftX+(12*11)) {
	            	cursorX=leftX;
	            }
	            else 
	            	cursorX+=12;
	            
		        repaint();
		        return;            
	            
	        case FIRE:
	        case KEY_POUND:
	        case KEY_STAR:
	        	// The highlighted cell's byte is appended unless it is the delete or space value.
	        	// With 16 bytes stored an ordinary key does nothing, while delete still removes
	        	// the last byte.
	        	keyHeld[0]=false;
	        	byte k=charAtCursor();
	    		if(length<16 && k!=del && k!=space) {
	    			owner.searchText[length++]=k;
	    		}
	    		else if(k==del) {	//-- Delete --//
	    			if(length==0)
	    				return;
	    			--length;
	    			owner.searchText[length]=0;
	    		}
	    		else if(k==space) {
	    			if(length>0 && length<16)
	    				owner.searchText[length++]=(byte)0x20;	//-- Space Character --//                		
	    		}
	    		repaint();
	            return;

	        // Game action 10 is GAME_B, which is consumed without any change.
	        case 10:
	        	return;
	            
		}            
                       
    }        
    
    public final void keyRepeated(int keyCode) {
        int action=getGameAction(keyCode);
        
        // Only UP and DOWN repeat when held; left, right and FIRE act once per press.
        if(action==UP || action==DOWN) {
            keyPressed(keyCode);
        }        
    }
    
    
    /**
     * Puts the cursor on a cell numbered row by row from 0, then enters that key as FIRE does; the
     * caller repaints. On the Arabic layout, 36, 37, and 38 or more go to bottom-row columns 4, 5
     * and 6.
     */
    private void moveCursorTo(int entry) {
        // Entry 29 gives column 5 and row 2: cursorX is leftX+60 and cursorY is topY+36.
        this.cursorX=leftX+((entry%12)*12);
        cursorY=topY+(entry/12)*18;
        //-- Check for bottom row keys --//
        if(!urdu && entry>=38) {
        	cursorY=topY+18*3;
        	this.cursorX=leftX+12*6;
        }
        else if(!urdu && entry>=37) {
        	cursorY=topY+18*3;
        	this.cursorX=leftX+12*5;
        }        
        else if(!urdu && entry>=36) {
        	cursorY=topY+18*3;
        	this.cursorX=leftX+12*4;
        }        
        //-- Check for bottom row keys --//
        
    	keyHeld[0]=false;
    	byte k=charAtCursor();
		if(length<16 && k!=del && k!=space) {
			owner.searchText[length++]=k;
		}
		else if(k==del) {	//-- Delete --//
			if(length==0)
				return;
			--length;
			owner.searchText[length]=0;
		}
		else if(k==space) {
			if(length>0 && length<16)
				owner.searchText[length++]=(byte)0x20;	//-- Space Character --//                		
		}                
    }
    
    //-- Pointer Pressed --//
    public void pointerPressed(int pX,int pY) {    	    	
    	// A tap counts if it falls inside the full rows (three for Arabic, four for Urdu) or
    	// inside the strip covering columns 4 to 7 of row 3.
    	if((pX>leftX && pX<leftX+(12*12) && pY>topY && pY<topY+(18*(urdu?4:3))) || (pY>=topY+(18*3) && pY<=topY+(18*4) && pX>=leftX+12*4 && pX<=leftX+12*7)) {        	
    		int x=pX-(leftX+2);
    		int y=pY-(topY+2);
    		int entry=0;
    		try { entry=x/12; } catch(Exception e) {}
    		// (y/18)*11+(y/18) equals row*12, so entry = row*12 + column. With leftX 14, a tap at
    		// 70,125 gives x 54 and y 55, so column 4, row 3 and entry 40.
    		try { entry+=(y/18)*11+(y/18); } catch(Exception e) {}
    		// On the Arabic layout, bottom-row columns 4 to 6 give 40 to 42; these shift to 36 to
    		// 38 to match the table and moveCursorTo, so 40 becomes 36.
    		if(!urdu && entry>=40) {
    			entry-=4;
    		}        
    		moveCursorTo(entry);
    		repaint();
		}    	                   
    }

    
    /**
     * Works out the cell index from the cursor the same way pointerPressed does from a tap, using
     * a point 2 pixels inside the cell. It turns the table entry into a byte by adding 160 for
     * Arabic or 135 for Urdu and keeping the low 8 bits.
     */
    private byte charAtCursor() {
    	byte k=0;
    	int cX=cursorX+2;
    	int cY=cursorY+2;    	
    	int x=cX-(leftX+2);
		int y=cY-(topY+2);
		int cor=0;
		try { cor=x/12; } catch(Exception e) {}		
		try { cor+=(y/18)*11+(y/18); } catch(Exception e) {}
		
		if(urdu==false) {
    		// Arabic bottom-row cells 40 to 42 map to table entries 36 to 38.
    		if(cor>=40)
    			cor-=4;
			k=(byte)((owner.arabicKeys[cor]+160)&0xFF);			
		}
		else {
			k=(byte)((owner.urduKeys[cor]+135)&0xFF);
		}	
		
    	return k;
    }     
    
}
