/*
 * Paints a titled list of topic names with a shaded, cursor-marked selected row, and lets keys,
 * pointer taps and the View command move the selection or open a VerseListCanvas for it. The
 * fields selected and first are shared by painting and input: select keeps the selected row inside
 * the visible window of rows and repaints. Back resets the owner's view before showing the owner
 * again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Topic menu: the twelve topics of VerseListCanvas, in its order.
public class TopicScreen extends Canvas implements CommandListener {

    private BibleMidlet owner;
    private final String[] topics = {"Faith", "Submission", "Praise", "Patience", "Guidance", "Forgiveness",
            "Family", "Provisions", "Knowledge", "Thanks", "Protection", "Others"};
    private int selected = 1;	//-- Selected Topic, 1-based --//
    private int first = 1;	//-- Topic on the first row --//
    private int firstY = 0;
    private int rows = 0;	//-- Rows that fit on the screen --//

    //--- Commands ---//
    private final Command viewCommand = new Command("View", Command.SCREEN, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 2);

    public TopicScreen(BibleMidlet midlet) {
        owner = midlet;
        firstY = owner.lineHeight + 1;
        // Rows below the title line; for example a screen height of 160 with line height 16 gives
        // firstY 17 and (160-17)/16 = 8 rows.
        rows = (owner.screenHeight - firstY) / owner.lineHeight;
        addCommand(viewCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, owner.screenWidth, owner.screenHeight);
        g.setFont(owner.menuFont);
        g.setColor(0x009910);
        g.drawString("Topics", (owner.screenWidth - owner.menuFont.stringWidth("Topics")) >> 1, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xDDFFDD);
        // The highlight and cursor sit at the selected row's offset from the first visible topic.
        g.fillRect(0, firstY + owner.lineHeight * (selected - first), owner.screenWidth, owner.lineHeight);
        g.setColor(0x000000);
        int y = firstY;
        for(int i = first; i < first + rows && i <= topics.length; ++i) {
            g.drawString(i + ". " + topics[i - 1], 5 + owner.cursorImage.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            y += owner.lineHeight;
        }
        g.drawImage(owner.cursorImage, 0, firstY + (owner.lineHeight >> 1) - 4 + owner.lineHeight * (selected - first), Graphics.TOP | Graphics.LEFT);
    }

    public void commandAction(Command c, Displayable d) {
        if(c == viewCommand) {
            openTopic();
        }
        else if(c == backCommand) {
            owner.resetView();
            owner.display.setCurrent(owner);
        }
    }

    private void openTopic() {
        // Topics are numbered from 1 here, so the VerseListCanvas receives a 0-based index.
        owner.display.setCurrent(new VerseListCanvas(owner, selected - 1));
    }

    //--- Move the cursor, scrolling the rows with it ---//
    private void select(int topic) {
        selected = topic;
        if(selected < first) first = selected;
        // Moving below the window shifts it so the selection becomes the last row; with 8 rows,
        // selecting 9 from first 1 makes first 2.
        if(selected >= first + rows) first = selected - rows + 1;
        repaint();
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if(keyCode == 10 || keyCode == 13 || action == FIRE) {
            openTopic();
        }
        else if(action == UP && selected > 1) {
            select(selected - 1);
        }
        else if(action == DOWN && selected < topics.length) {
            select(selected + 1);
        }
    }

    public final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        // Only movement repeats while a key is held, so holding the select key opens a single
        // topic.
        if(action == UP || action == DOWN) {
            keyPressed(keyCode);
        }
    }

    //--- Pointer Pressed: select the row ---//
    public void pointerPressed(int x, int y) {
        int topic = first + (y - firstY) / owner.lineHeight;
        // The y check is needed because integer division truncates toward zero, so a tap just
        // above firstY would otherwise map to the first row; taps past the last topic or the
        // window are ignored.
        if(y >= firstY && topic <= topics.length && topic < first + rows) select(topic);
    }
}
