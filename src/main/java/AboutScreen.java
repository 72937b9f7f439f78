/*
 * Shows a numbered seven-row menu on a canvas and opens an information form for the chosen row.
 * The constructor derives the row geometry from the owner's line height, and paint draws the rows
 * and puts the cursor image at cursorY. Keys and taps change selected and cursorY together.
 * activateItem builds a new Form for the selected row; that form's return command comes back to
 * this canvas through the same commandAction, while the back command hands the display to the
 * owner.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public class AboutScreen extends Canvas implements CommandListener {

    
    //--- Class Variables ---//
    private BibleMidlet owner;
    /**
     * Holds the most recently built information form; each activation replaces it with a new one.
     */
    private Form form=null;
    private final int itemCount=7;
    /**
     * Row texts are drawn after their 1-based number, so the first row shows as 1. About Us and
     * the other six show a number with blank text.
     */
    private String[] menuItems={"About Us"," "," "," "," "," "," "};
    /**
     * 1-based index of the highlighted row; activateItem only acts on values from 1 to 7.
     */
    private int selected=1;
    /**
     * Top of the cursor image; every move keeps it equal to rowY(selected).
     */
    private int cursorY=0;
    private int firstY=0;
    /**
     * Cursor top for row 7, used as the lower bound of the tap area.
     */
    int bottomY=0;
    String notice=null;
    int height=0;		//-- Canvas Height --//
    int width=0;		//-- Canvas Width --//
    String title=" ";	//-- Screen Title --//
    int titleWidth=0;		//-- Screen Title Width --//
    
    
    //--- Commands---//    
    private final Command viewCommand=new Command("View",Command.SCREEN, 1);
    private final Command backCommand=new Command("Back",Command.BACK, 2);
    /**
     * Only the forms built by activateItem carry this command; it returns to this canvas, whereas
     * backCommand leaves to the owner.
     */
    private final Command returnCommand=new Command("Back",Command.BACK, 1);
    
    
    //--- Constructor ---//
    public AboutScreen(BibleMidlet midlet) {
        owner=midlet;
        height=owner.screenHeight;
        width=owner.screenWidth;
        // Row 1 text starts one pixel below the first line, which leaves the top line for the
        // title. With lineHeight 16: firstY is 17, cursorY is 17+8-4=21 and bottomY is
        // 21+6*16=117.
        firstY=owner.lineHeight+1;
        cursorY=firstY+(owner.lineHeight>>1)-4;
        bottomY=firstY+(owner.lineHeight>>1)-4+(owner.lineHeight*6);
        titleWidth=owner.menuFont.stringWidth(title);
        addCommand(viewCommand);	//-- Add Commands --//
        addCommand(backCommand);	//-- Add Commands --//
        setCommandListener(this);	//-- Listen For Commands --//
    }
        
    //--- Paint the About Menu ---//
    protected void paint(Graphics g) {
        // Clears the whole canvas on each repaint so that the cursor image at its old position is
        // erased.
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,width,height);
        g.setColor(0x000000);
        drawMenu(g);	//-- Draw Options Menu --//
        g.setColor(0x009910);
	g.setFont(owner.menuFont);
	// Centres the title using the width measured once in the constructor.
	g.drawString(title,(width-titleWidth)>>1,0,g.TOP|g.LEFT);
        g.drawImage(owner.cursorImage,0,cursorY,Graphics.TOP|Graphics.LEFT);
    }
    
    //--- Handle Command Events ---//
    public void commandAction(Command com, Displayable s) {
        if(com==backCommand) {
           owner.display.setCurrent(owner);        
        }
        else if(com==viewCommand) {        	
      	   this.activateItem();
       }               
       else if(com==returnCommand) {
       	  this.owner.display.setCurrent(this);      	  
       }
    }
    
     
    //--- Draw the Options Menu ---//
    private void drawMenu(Graphics g) {
        // Rows are lineHeight apart starting at firstY; the cursor for row n sits half a line
        // lower less 4 pixels, at rowY(n).
        int y=firstY;
        for(int i=0;i<itemCount;++i) {
            g.drawString((i+1)+". "+menuItems[i],5,y,g.TOP|g.LEFT);
            y+=owner.lineHeight;
        }
    }
    

    public final void keyPressed(int keyCode) {
        int action=getGameAction(keyCode);

        // These codes are checked before any game-action mapping, so they open the item whatever
        // game action the device gives them.
        if(keyCode==10 || keyCode==13 || keyCode==KEY_NUM5) { // enter or center key
        	this.activateItem();
        }
        else {
	        switch(action) {
	        
	        case UP:
	            // Moving up stops at row 1; the pixel bound and the selected check guard the same
	            // edge.
	            if(cursorY-owner.lineHeight>=firstY+(owner.lineHeight>>1)-4 && selected-1>=1) {
	            	cursorY-=owner.lineHeight;
	            	--selected;
	                repaint();
	            }
	            break;
	        
	        case DOWN:
	            // Moving down stops at row itemCount, which keeps selected within the cases of
	            // activateItem.
	            if(selected+1<=itemCount) {
	            	cursorY+=owner.lineHeight;
	            	++selected;
	            	repaint();
	            }
	            break;
	        
	        case FIRE:
	        case KEY_POUND:
	        case KEY_STAR:
	        	this.activateItem();
	            break;
	        }
        }
    }
        
    public final void keyRepeated(int keyCode) {
        int action=getGameAction(keyCode);
        
        // Only UP and DOWN repeat while held, so holding a select key builds a form once rather
        // than rebuilding it over and over.
        if(action==UP || action==DOWN) {
            keyPressed(keyCode);
        }
    }
    
    //--- Row Number to Y ---//
    private int rowY(int row) {
        // With lineHeight 16 and firstY 17, rowY(3)=17+8-4+32=53, the same value that two DOWN
        // presses give from the start.
        return firstY+(owner.lineHeight>>1)-4+(owner.lineHeight*(row-1));
    }
    
   
    //--- X,Y to Row ---//
    private int rowAt(int x,int y) {
        int py=0,row=1;
        
        // Steps down bands of lineHeight pixels from y 0 until one contains y, counting them; x is
        // ignored. With lineHeight 16, y 20 misses the band from 0 to 16 and falls in the band
        // from 16 to 32, so row becomes 2 and 1 is returned.
        while(py<=bottomY && (!(y>=py && y<=py+owner.lineHeight))) {
            py+=owner.lineHeight;
            ++row;
        }
        return row-1;
    }
    
    
    //--- Pointer Pressed ---//
    public void pointerPressed(int pX,int pY) {
        // Taps at the top edge or below the band after row 7 are ignored; any other tap selects
        // and highlights the row without opening it.
        if(pY>0 && pY<bottomY+owner.lineHeight) {
            selected=rowAt(pX,pY);	//-- Select Item --//
            cursorY=rowY(selected);	//-- Highlight Item --//            
            repaint();			//-- Show Change --//            
        }
    }
    
    /**
     * Builds a fresh Form for the selected row on every call, attaches returnCommand and this
     * listener, then shows it; a selected value outside 1 to 7 matches no case and the screen
     * stays as it is.
     */
    private final void activateItem() {
        switch(selected) {
            
        case 1:
                //--- Show About Screen ---//
            	Image ai=null;
                try {
                        // If the icon cannot be read, the exception is ignored and the logo item
                        // is built with ai still null.
                        ai=Image.createImage("/images/fileicon.png");
                } catch(IOException ioe) {}                    
                form=new Form("About Quran Reader Pro");
                ImageItem logo=new ImageItem("© www.readerapp.example",ai,ImageItem.LAYOUT_NEWLINE_AFTER|ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_BEFORE,"");                                                
                // The expiry date is read from the owner each time the form is built.
                String slogan=new String("Quran Reader Pro v4.3.4"+"\n"+"Arabic with Urdu Translation by Molana Ahmed Ali expire time by sample_user"+"\n"+"All rights reserved. Property of www.readerapp.example"+"\n"+"This copy expires on: "+owner.expiryDate);
                TextField email=new TextField("Email:","support@readerapp.example",25,TextField.EMAILADDR|TextField.UNEDITABLE);
                TextField url=new TextField("URL:"," ",27,TextField.URL ^ TextField.UNEDITABLE);
                form.append(logo);
                form.append(slogan);        	        
                form.append(email);        
                form.append(url);
                form.addCommand(returnCommand);
                // Making this canvas the listener lets the returnCommand branch of commandAction
                // bring the menu back.
                form.setCommandListener(this);
                owner.display.setCurrent(form);
                break;
                               
        case 2:
                // Rows 2 to 7 follow the same pattern, with blank titles and text.
                form=new Form(" ");
                String t1=" ";
                form.append(t1);
                form.addCommand(returnCommand);
                form.setCommandListener(this);
                owner.display.setCurrent(form);      	
	        break;
           
        case 3:
            form=new Form(" ");
            String m1=" ";                    
            String m2=" ";                    
            form.append(m1);
            form.append(m2);        		        
            form.addCommand(returnCommand);
            form.setCommandListener(this);
            owner.display.setCurrent(form);      	
        break;
        
        case 4:
            form=new Form(" ");
            String h1=" ";         
            TextField halloffamURL=new TextField("URL:"," ",30,TextField.URL ^ TextField.UNEDITABLE);
            String h2=" ";                        
            form.append(h1);
            form.append(halloffamURL);        
            form.append(h2);        
            form.addCommand(returnCommand);
            form.setCommandListener(this);
            owner.display.setCurrent(form);      	
        break;
        
         
        case 5:
             form=new Form(" ");
             String p1=" ";                    
             form.append(p1);        		        
             form.addCommand(returnCommand);
             form.setCommandListener(this);
             owner.display.setCurrent(form);      	
         break;
         
         case 6:
             form=new Form(" ");
             String e1=" ";
             form.append(e1);
             form.addCommand(returnCommand);
             form.setCommandListener(this);
             owner.display.setCurrent(form);      	
        break;
        
        case 7:
            form=new Form(" ");
            String a1=" ";
            form.append(a1);
            form.addCommand(returnCommand);
            form.setCommandListener(this);
            owner.display.setCurrent(form);      	
        break;
                
        }
    }
    
     
}
