/*
 * Static tables give each menu state its entries and title text, and each entry either the state
 * it leads to or the values it cycles through. enter(s) sets the state, clears the soft keys,
 * picks the screen type from those tables, places the cursor, restarts the clock and calls the
 * game's enterState before show() puts the commands on the soft keys; state 6 saves and quits.
 * keyPressed sends soft keys to choosing an entry, following a link or the command on that key,
 * and up or down to the cursor or the text's scroll. The game can replace the type and commands
 * with setScreen and a state's links with setLink.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The screens: the current state's links (1 next, 2 back) and screen, and the framework's own
 * screens: the menus 5 (main), 7 (play), 8 (options), 33 (pause) and the help text 46.
 */
final class Screens {
    /**
     * Type 1 (dialog) has no name here; set through setScreen, its up and down keys scroll the
     * text.
     */
    private static final int NONE = -1, LIST = 0, MESSAGE = 2, MENU = 3, HELP = 4;

    // state, next, back
    private static final int[] LINKS = {13, 34, 0, 15, 13, 0, 17, 5, 0, 20, 15, 7, 21, 23, 5, 22, 0, 5, 23, 0, 5,
            24, 15, 7, 34, 19, 0, 33, 0, 34, 7, 0, 5, 8, 0, 5, 46, 0, 5, 11, 0, 7};

    // the entries of each menu, and by entry: its label, the state it leads to, the values it takes
    private static final int[][] MENUS = new int[47][];
    /**
     * The text id of each menu's title, indexed by state.
     */
    private static final int[] TITLES = new int[47];
    /**
     * By entry: an entry has either a target state or a list of values. The text of a value is
     * VALUE_TEXTS plus its index: entry 14 holding 6 shows text 37 + 1 = 38.
     */
    static final int[] LABELS = new int[27];
    static final int[] TARGETS = new int[27];
    static final int[][] VALUES = new int[27][];
    private static final int[] VALUE_TEXTS = new int[27];

    static {
        menu(5, 13, new int[]{10, 17, 18, 19, 20, 21});
        menu(7, 14, new int[]{11, 22, 23, 13, 15, 24});
        menu(8, 15, new int[]{3, 14});
        menu(33, 16, new int[]{25, 3, 26});
        entry(10, 19, 13);
        entry(17, 14, 7);
        entry(18, 15, 8);
        entry(19, 17, 46);
        entry(20, 20, 21);
        entry(21, 21, 6);
        entry(11, 22, 18);
        entry(22, 23, 11);
        entry(23, 24, 20);
        entry(24, 27, 24);
        entry(25, 19, 34);
        entry(26, 30, 14);
        // Each value entry starts at its first value.
        values(3, 28, new int[]{0, 1}, 33);
        values(13, 25, new int[]{4, 8}, 35);
        values(14, 29, new int[]{5, 6, 7}, 37);
        values(15, 26, new int[]{9, 10, 11}, 53);
    }

    // where entry k's value stands in the values it takes
    static int valueIndex(int k) {
        int v = 0;
        // The stored value must be one of the entry's values, or the scan runs past the array's
        // end.
        while (VALUES[k][v] != GameState.value(k)) {
            v++;
        }
        return v;
    }

    private static void menu(int state, int title, int[] entries) {
        MENUS[state] = entries;
        TITLES[state] = title;
    }

    private static void entry(int k, int label, int target) {
        LABELS[k] = label;
        TARGETS[k] = target;
    }

    private static void values(int k, int label, int[] values, int firstText) {
        LABELS[k] = label;
        VALUES[k] = values;
        VALUE_TEXTS[k] = firstText;
        GameState.setValue(k, values[0]);
    }

    private final GameMIDlet midlet;
    /**
     * Per state, [1] next and [2] back; only setLink fills [0], which the right soft key follows
     * on the help screen.
     */
    private final int[][] links = new int[47][3];
    private final Command select = new Command(Assets.getText(31), Command.OK, 1);
    private final Command back = new Command(Assets.getText(32), Command.BACK, 1);
    private int type = NONE;
    private int count;
    private Command[] commands;

    Screens(GameMIDlet midlet) {
        this.midlet = midlet;
        // Read in triples: 13, 34, 0 gives state 13 the next state 34 and no back link.
        for (int i = 0; i < LINKS.length; i += 3) {
            links[LINKS[i]][1] = LINKS[i + 1];
            links[LINKS[i]][2] = LINKS[i + 2];
        }
    }

    // Menus change only on keys: nothing runs between them.
    final void update(int tick, int time) {
    }

    final void keyPressed(int keyCode, int action) {
        if (keyCode == -6 || keyCode == -7) {
            Command command = midlet.canvas.commandOn(keyCode);
            // The right key chooses the entry under the cursor only when its status is 0, neither
            // hidden nor locked.
            if (type == MENU && keyCode == -7) {
                int k = MENUS[GameState.state()][GameState.cursor];
                if (GameState.status(k) == 0) {
                    midlet.game.chooseEntry(k);
                }
            } else if (type == MENU || type == HELP) {
                // The left key follows the back link; on help the right key follows link 0.
                follow(keyCode == -6 ? 2 : 0);
            } else if (command != null) {
                midlet.game.commandAction(command);
            }
            return;
        }
        int step = action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
        if (step == 0 || type == MESSAGE || type == NONE) {
            return;
        }
        if (type == MENU) {
            move(step);
        } else if (type == LIST) {
            // Adding count keeps the sum non-negative: with 4 entries, cursor 0 and step -1 give
            // 3.
            GameState.cursor = (GameState.cursor + step + count) % count;
        } else {
            TextLayout.scroll(step);
        }
    }

    // moves the menu's cursor to the next entry that is not hidden
    private void move(int step) {
        int[] entries = MENUS[GameState.state()];
        do {
            // Skips hidden entries; locked ones can hold the cursor. At least one entry must not
            // be hidden, or this never ends.
            GameState.cursor = (GameState.cursor + step + entries.length) % entries.length;
        } while (GameState.status(entries[GameState.cursor]) == 1);
    }

    // follows link k of the current state
    final void follow(int k) {
        // A link of 0 means none, and the key does nothing.
        if (links[GameState.state()][k] != 0) {
            enter(links[GameState.state()][k]);
        }
    }

    final void setLink(int k, int id) {
        links[GameState.state()][k] = id;
    }

    // enters state s
    final void enter(int s) {
        GameState.setState(s);
        // The screen's commands are dropped before enterState, so the game can set its own with
        // setScreen for show() to use.
        midlet.canvas.clearCommands();
        commands = null;
        type = MENUS[s] != null ? MENU : s == 46 ? HELP : NONE;
        GameState.cursor = 0;
        if (type == MENU) {
            // The play menu opens on Continue while GameState.value(9) is 1.
            GameState.cursor = s == 7 && GameState.value(9) != 1 ? 1 : 0;
            // When the starting entry is hidden, the cursor moves down to the next shown one.
            if (GameState.status(MENUS[s][GameState.cursor]) == 1) {
                move(1);
            }
        } else if (type == HELP) {
            // The dialog comes first because setText wraps the help text to the dialog's width.
            TextLayout.setDialog(null, Assets.getText(17), 0, 0, 0, -1, -1, null);
            TextLayout.setText(Assets.getText(18));
        }
        // The clock restarts before enterState, so the new state's time starts at zero.
        midlet.restartClock();
        midlet.game.enterState();
        show();
        if (s == 6) {
            midlet.saveRecord();
            midlet.canvas.stop();
            midlet.notifyDestroyed();
        }
    }

    // the current screen: a list of count entries (0), a dialog (1) or a message box (2)
    final void setScreen(int screenType, int entries, Command[] screenCommands) {
        type = screenType;
        count = entries;
        commands = screenCommands;
    }

    // shows the current screen: its commands go on the soft keys
    final void show() {
        if (type == MENU || type == HELP) {
            if (type == MENU) {
                midlet.canvas.setSoftKey(select, null);
            }
            if (links[GameState.state()][2] != 0) {
                midlet.canvas.setSoftKey(back, null);
            }
        }
        // Commands go on last, so one of the same kind replaces select or back on that key.
        for (int i = 0; commands != null && i < commands.length; i++) {
            midlet.canvas.setSoftKey(commands[i], null);
        }
    }

    final boolean isMenu() {
        return type == MENU;
    }

    final void paint(Graphics g) {
        // Assumes the current state is a menu; the canvas calls this only when isMenu is true.
        int[] entries = MENUS[GameState.state()];
        String[] labels = new String[entries.length];
        int[] types = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            int k = entries[i];
            labels[i] = Assets.getText(LABELS[k]);
            if (VALUES[k] != null) {
                labels[i] += ": " + Assets.getText(VALUE_TEXTS[k] + valueIndex(k));
            }
            // The status passes as the row type: 1 hides the row, 2 draws it in the locked colour.
            types[i] = GameState.status(k);
        }
        TextLayout.drawList(g, Assets.getText(TITLES[GameState.state()]), labels, types, entries.length, GameState.cursor);
    }
}
