import javax.microedition.lcdui.Command;

// The commands of the reading view, added by ChapterLoader once a surah is laid out.
public class NavCommands {

    public final Command nextCmd = new Command("Next Surah", Command.SCREEN, 2);
    public final Command prevCmd = new Command("Previous Surah", Command.SCREEN, 3);
    public final Command firstCmd = new Command("Index", Command.SCREEN, 4);
    public final Command addCmd = new Command("Save Bookmark", Command.SCREEN, 5);
    public final Command lastCmd = new Command("Goto Bookmark", Command.SCREEN, 6);
    //-- Save Bookmark while no bookmark is saved yet --//
    public final Command removeCmd = new Command("Save Bookmark", Command.SCREEN, 5);
}
