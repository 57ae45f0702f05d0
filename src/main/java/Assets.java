import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** The game's images and texts, found by number: image 0x80000000 + n is /n.png, text n is line n of /texts.txt. */
final class Assets {
    private static String[] texts;

    static final Image loadImage(int id) {
        if (id == -1) {
            return null;
        }
        try {
            return Image.createImage("/" + (id & 0x7FFFFFFF) + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    static final String getText(int id) {
        if (texts == null) {
            texts = readLines("/texts.txt");
        }
        return texts[id];
    }

    // fills %0, %1 and %2 with the arguments
    static final String formatText(int id, String[] args) {
        String text = getText(id);
        for (int i = 0; i < args.length; i++) {
            int at = text.indexOf("%" + i);
            if (at >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + 2);
            }
        }
        return text;
    }

    // The end of a loading pass: nothing stays held here, so it only collects the garbage.
    static final void endLoading() {
        System.gc();
    }

    // reads a UTF-8 resource a line at a time; "\n" inside a line stands for a line break
    static final String[] readLines(String name) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = Assets.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (IOException e) {
            // what was read so far stands
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
