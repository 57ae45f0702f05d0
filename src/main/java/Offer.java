import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A full-screen offer: an image over a text on a plain ground, with a command on each soft key. */
final class Offer {
    private final GameMIDlet game;
    private Command first;
    private Command second;
    private String text = "";

    // the image, the text's colour, the ground's colour, the text's scroll offset and the margin
    Image image;
    int textColor;
    int groundColor;
    int textOffset;
    int margin;

    // the page that openUrl opens
    String url;

    Offer(GameMIDlet game) {
        this.game = game;
    }

    final void setFirstCommand(Command command) {
        first = command;
    }

    final void setSecondCommand(Command command) {
        second = command;
    }

    final void setText(String offer) {
        text = offer;
    }

    // shows the offer: its commands go on the soft keys
    final void show() {
        game.canvas.setSoftKey(first, null);
        game.canvas.setSoftKey(second, null);
    }

    final void hide() {
        game.canvas.clearSoftKey(first);
        game.canvas.clearSoftKey(second);
    }

    final void paint(Graphics g) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(groundColor);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int y = margin;
        if (image != null) {
            g.drawImage(image, GameMIDlet.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += image.getHeight() + margin;
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        String[] lines = TextLayout.wrap(text, GameMIDlet.screenWidth - 2 * margin, font);
        g.setFont(font);
        g.setColor(textColor);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], margin, y - textOffset + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    // opens the page on the phone; the game ends when leave is true or when the phone asks for it
    final void openUrl(boolean leave) {
        try {
            leave |= url != null && game.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // the phone can't open it: the game goes on
        }
        if (leave) {
            game.screens.enter(6);
        }
    }
}
