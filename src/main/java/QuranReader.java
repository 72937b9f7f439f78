import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the main canvas once and shows it.
public class QuranReader extends MIDlet {

    private BibleMidlet reader = null;

    protected void startApp() {
        if(reader == null) {
            reader = new BibleMidlet(this);
        }
        Display.getDisplay(this).setCurrent(reader);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
