/*
 * Collects the search settings on a form of three exclusive choice groups. The Search command
 * copies the chosen scope, match mode and language into the owner's fields, then opens the search
 * keyboard for that language. Back returns to the main canvas. resultsCommand and backCommand
 * belong to the main canvas, which adds them while search results are read and handles them in its
 * own commandAction.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Search form: language, where to search and how words match; opens the search keyboard.
public class SearchMenu extends Form implements CommandListener {

    private BibleMidlet owner;
    final ChoiceGroup language = new ChoiceGroup("Language:", ChoiceGroup.EXCLUSIVE, new String[] {"Arabic", "Urdu"}, null);
    final ChoiceGroup scope = new ChoiceGroup("Search in:", ChoiceGroup.EXCLUSIVE, new String[] {"All surahs", "Current surah"}, null);
    /**
     * The index here is mapped to SearchCanvas.MODE_ANY, MODE_ALL or MODE_EXACT in commandAction,
     * so the entry order must stay as it is.
     */
    final ChoiceGroup match = new ChoiceGroup("Match:", ChoiceGroup.EXCLUSIVE, new String[] {"Any word", "All words", "Exact phrase"}, null);

    //--- Commands ---//
    private final Command searchCommand = new Command("Search", Command.SCREEN, 1);
    private final Command cancelCommand = new Command("Back", Command.BACK, 2);
    //-- Shown on the main canvas while a search result is read --//
    public final Command resultsCommand = new Command("Search Results", Command.SCREEN, 1);
    public final Command backCommand = new Command("Back", Command.BACK, 1);

    public SearchMenu(BibleMidlet midlet) {
        super("Search");
        owner = midlet;
        append(language);
        append(scope);
        append(match);
        addCommand(searchCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if(c == searchCommand) {
            boolean urdu = language.getSelectedIndex() == 1;
            int m = match.getSelectedIndex();
            // Index 0 is "All surahs"; the fields are set before the keyboard screen is created,
            // so that screen and the search see them.
            owner.searchAll = scope.getSelectedIndex() == 0;
            owner.searchMode = m == 0 ? SearchCanvas.MODE_ANY : (m == 1 ? SearchCanvas.MODE_ALL : SearchCanvas.MODE_EXACT);
            owner.searchUrdu = urdu;
            owner.display.setCurrent(new SearchKeyboardScreen(owner, urdu));
        }
        else if(c == cancelCommand) {
            owner.display.setCurrent(owner);
        }
    }
}
