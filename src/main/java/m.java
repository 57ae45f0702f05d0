import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A full-screen offer: an image over a text on a plain ground, with a command on each soft key. */
final class m {
    private final GameMIDlet game;
    private Command first;
    private Command second;
    private String text = "";

    // the image, the text's colour, the ground's colour, the text's scroll offset and the margin
    Image a_3;
    int c;
    int d;
    int a_4;
    int b;

    // the page that a(boolean) opens
    String a_8;

    m(GameMIDlet game) {
        this.game = game;
    }

    final void a(Command command) {
        first = command;
    }

    final void b(Command command) {
        second = command;
    }

    final void a(String offer) {
        text = offer;
    }

    // shows the offer: its commands go on the soft keys
    final void a() {
        game.a_4.a(first, null);
        game.a_4.a(second, null);
    }

    final void b() {
        game.a_4.a(first);
        game.a_4.a(second);
    }

    final void a(Graphics g) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(d);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int y = b;
        if (a_3 != null) {
            g.drawImage(a_3, GameMIDlet.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += a_3.getHeight() + b;
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        String[] lines = TextLayout.wrap(text, GameMIDlet.screenWidth - 2 * b, font);
        g.setFont(font);
        g.setColor(c);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], b, y - a_4 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    // opens the page on the phone; the game ends when leave is true or when the phone asks for it
    final void a(boolean leave) {
        try {
            leave |= a_8 != null && game.platformRequest(a_8);
        } catch (ConnectionNotFoundException e) {
            // the phone can't open it: the game goes on
        }
        if (leave) {
            game.a_6.a(6);
        }
    }
}
