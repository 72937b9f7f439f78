import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit ends the program (MicroEmulator then shows its launcher).
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.boot();
        Phone.command("Exit");
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // After notifyDestroyed the emulator's current MIDlet is no longer QuranReader.
                return !(MIDletBridge.getCurrentMIDlet() instanceof QuranReader);
            }
        });
    }
}
