import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Boots QuranReader headless in MicroEmulator (once a test JVM) and drives its screens
// through their own keyPressed / commandAction, as the phone does.
class Phone {

    static QuranReader app;
    static BibleMidlet main;

    interface Check {
        boolean ok() throws Exception;
    }

    static synchronized void boot() throws Exception {
        if(app != null) return;
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "QuranReader"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor(new Check() {
            public boolean ok() {
                return current() instanceof BibleMidlet;
            }
        });
        app = (QuranReader) MIDletBridge.getCurrentMIDlet();
        main = (BibleMidlet) current();
    }

    static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    // bounded poll
    static void waitFor(Check c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while(!c.ok()) {
            if(System.currentTimeMillis() > end) throw new AssertionError("timed out; current screen: " + current());
            Thread.sleep(10);
        }
    }

    static void waitForScreen(final Class type) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return type.isInstance(current());
            }
        });
    }

    // presses the key of a game action (Canvas.UP, ...) or a raw key code (> 0) on the current canvas
    static void key(int action) throws Exception {
        Displayable d = current();
        int code = action > 0 && action < 10 ? ((Canvas) d).getKeyCode(action) : action;
        d.getClass().getMethod("keyPressed", new Class[] {int.class}).invoke(d, new Object[] {new Integer(code)});
    }

    static void keys(int action, int times) throws Exception {
        for(int i = 0; i < times; ++i) key(action);
    }

    static Command command(Displayable d, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        m.setAccessible(true);
        Vector v = (Vector) m.invoke(d, new Object[0]);
        for(int i = 0; i < v.size(); ++i) {
            Command c = (Command) v.elementAt(i);
            if(c.getLabel().equals(label)) return c;
        }
        return null;
    }

    // chooses a command of the current screen by its label
    static void command(String label) throws Exception {
        Displayable d = current();
        Command c = command(d, label);
        if(c == null) throw new AssertionError("no command " + label + " on " + d);
        listener(d).commandAction(c, d);
    }

    static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
        m.setAccessible(true);
        return (CommandListener) m.invoke(d, new Object[0]);
    }

    // picks an entry of the current implicit list
    static void choose(int index) throws Exception {
        List l = (List) current();
        l.setSelectedIndex(index, true);
        listener(l).commandAction(List.SELECT_COMMAND, l);
    }

    static Alert dismissAlert() throws Exception {
        waitForScreen(Alert.class);
        Alert a = (Alert) current();
        listener(a).commandAction(Alert.DISMISS_COMMAND, a);
        return a;
    }

    // paints the current canvas into an image, as the display does
    static Image shot() throws Exception {
        Canvas c = (Canvas) current();
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        Method m = c.getClass().getDeclaredMethod("paint", new Class[] {javax.microedition.lcdui.Graphics.class});
        m.setAccessible(true);
        m.invoke(c, new Object[] {img.getGraphics()});
        return img;
    }

    // back to the index, as the Index command does
    static void index() throws Exception {
        Display.getDisplay(app).setCurrent(main);
        main.resetView();
        waitForScreen(BibleMidlet.class);
    }

    // opens a surah from the index and waits until it is laid out
    static void open(int surah) throws Exception {
        index();
        while(indexCursor() > surah) key(Canvas.UP);
        while(indexCursor() < surah) key(Canvas.DOWN);
        key(Canvas.FIRE);
        waitReading();
    }

    static void waitReading() throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return current() == main && BibleMidlet.ready && main.readingMode;
            }
        });
    }

    static int indexCursor() throws Exception {
        java.lang.reflect.Field f = BibleMidlet.class.getDeclaredField("selected");
        f.setAccessible(true);
        return f.getInt(main);
    }
}
