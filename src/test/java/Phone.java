import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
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
        // One boot a JVM; later calls reuse the running program, and the memory record store keeps
        // what earlier tests saved.
        if(app != null) return;
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "QuranReader"});
            }
        });
        // A daemon thread, so the emulator does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        // the main canvas, once startApp made it (Display.getDisplay is not called here: it is not
        // thread-safe while the MIDlet starts)
        final java.lang.reflect.Field reader = QuranReader.class.getDeclaredField("reader");
        reader.setAccessible(true);
        waitFor(new Check() {
            public boolean ok() throws Exception {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m instanceof QuranReader && reader.get(m) != null;
            }
        });
        app = (QuranReader) MIDletBridge.getCurrentMIDlet();
        main = (BibleMidlet) reader.get(app);
        waitForScreen(BibleMidlet.class);
    }

    interface Action {
        void run() throws Exception;
    }

    // runs an input on the emulator's event thread, as key and command events arrive there
    static void onEventThread(final Action a) throws Exception {
        // Arrays carry the result out of the anonymous Runnable.
        final Exception[] failure = new Exception[1];
        final boolean[] done = new boolean[1];
        main.display.callSerially(new Runnable() {
            public void run() {
                try {
                    a.run();
                } catch(Exception e) {
                    failure[0] = e;
                }
                // Set even after a failure, so the wait ends and the failure is thrown on the test
                // thread.
                done[0] = true;
            }
        });
        waitFor(new Check() {
            public boolean ok() {
                return done[0];
            }
        });
        if(failure[0] != null) throw failure[0];
    }

    // the screen on the program's own display
    static Displayable current() {
        return main.display.getCurrent();
    }

    // bounded poll
    static void waitFor(Check c) throws Exception {
        // Every wait gives up after 10 s and names the screen shown.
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
        final Displayable d = current();
        // Values 1..9 are taken as game actions and turned into the canvas's key code; others pass
        // as raw codes.
        final int code = action > 0 && action < 10 ? ((Canvas) d).getKeyCode(action) : action;
        onEventThread(new Action() {
            public void run() throws Exception {
                // Invoked by name so the canvas's own keyPressed runs on the event thread.
                d.getClass().getMethod("keyPressed", new Class[] {int.class}).invoke(d, new Object[] {new Integer(code)});
            }
        });
    }

    static void tap(final int x, final int y) throws Exception {
        final Displayable d = current();
        onEventThread(new Action() {
            public void run() throws Exception {
                d.getClass().getMethod("pointerPressed", new Class[] {int.class, int.class}).invoke(d, new Object[] {new Integer(x), new Integer(y)});
            }
        });
    }

    static void keys(int action, int times) throws Exception {
        for(int i = 0; i < times; ++i) key(action);
    }

    static Command command(Displayable d, String label) throws Exception {
        // getCommands is not public, so it is reached by reflection.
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
    static void command(final String label) throws Exception {
        final Displayable d = current();
        waitFor(new Check() {
            public boolean ok() throws Exception {
                if(command(d, label) != null) return true;
                if(d instanceof Canvas && d == current()) shot();	// some screens add commands as they paint
                return false;
            }
        });
        act(d, command(d, label));
    }

    // a command chosen on a screen, delivered to its listener on the event thread
    static void act(final Displayable d, final Command c) throws Exception {
        onEventThread(new Action() {
            public void run() throws Exception {
                // The command goes to whatever listener the screen has, which need not be the
                // screen itself.
                listener(d).commandAction(c, d);
            }
        });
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
        // An implicit list reports a choice as SELECT_COMMAND.
        act(l, List.SELECT_COMMAND);
    }

    static Alert dismissAlert() throws Exception {
        waitForScreen(Alert.class);
        Alert a = (Alert) current();
        act(a, Alert.DISMISS_COMMAND);
        return a;
    }

    // paints the current canvas into an image, as the display does
    static Image shot() throws Exception {
        final Canvas c = (Canvas) current();
        final Image img = Image.createImage(c.getWidth(), c.getHeight());
        // getDeclaredMethod finds paint only if the canvas class declares it itself, not an
        // inherited one.
        final Method m = c.getClass().getDeclaredMethod("paint", new Class[] {javax.microedition.lcdui.Graphics.class});
        m.setAccessible(true);
        onEventThread(new Action() {
            public void run() throws Exception {
                m.invoke(c, new Object[] {img.getGraphics()});
            }
        });
        return img;
    }

    // back to the index, as the Index command does
    static void index() throws Exception {
        onEventThread(new Action() {
            public void run() {
                main.display.setCurrent(main);
                // resetView after setCurrent, so the index is the screen shown and repainted.
                main.resetView();
            }
        });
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
        // Wait for the loader thread first; ready is set from that thread.
        idle();
        waitFor(new Check() {
            public boolean ok() {
                return current() == main && BibleMidlet.ready && main.readingMode;
            }
        });
    }

    // waits until the program's worker threads have ended and the events they posted are handled
    static void idle() throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
                while(it.hasNext()) {
                    StackTraceElement[] st = (StackTraceElement[]) it.next();
                    for(int i = 0; i < st.length; ++i) {
                        // A thread is busy while one of these classes has run() on its stack.
                        if(st[i].getMethodName().equals("run") && st[i].getClassName().matches("ChapterLoader|SearchCanvas|BookmarkCanvas|TafsirLoadingCanvas")) return false;
                    }
                }
                return true;
            }
        });
        // Each empty event runs after the events queued before it, so events that post further
        // events get their turn too.
        for(int i = 0; i < 3; ++i) {
            onEventThread(new Action() {
                public void run() {
                }
            });
        }
    }

    static int indexCursor() throws Exception {
        java.lang.reflect.Field f = BibleMidlet.class.getDeclaredField("selected");
        f.setAccessible(true);
        return f.getInt(main);
    }
}
