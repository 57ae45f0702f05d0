import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text on top of a screen: a box of text (messages), a dialog (a title over a text) or a list
 * (a title over entries), in the colours of the theme.
 */
final class TextLayout {
    private static final int NONE = 0, BOX = 1, DIALOG = 2, LIST = 3;
    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font TITLE_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // 0 text, 3 fill, 5 locked entry, 6 accent (title bar, cursor, message text), 7 text on the accent, 8 border
    private static int[] colors;
    private static int kind;
    private static int x, y, width, height, firstLine, align;
    static String title;
    static String[] lines = new String[0];
    private static String[] labels = new String[15];
    private static int[] types = new int[15];
    private static int count;

    // the last box and its colours, which DCLoop puts back when a ride resumes
    static boolean hasSaved;
    static int savedX, savedY, savedWidth, savedHeight, savedFirstLine, savedAlign;
    static Image savedGround;
    static int[] savedColors;

    static final void setColors(int[] themeColors) {
        colors = themeColors;
    }

    // -1 scrolls the text up a line, 1 down, 0 leaves it
    static final void scroll(int lines) {
        if (lines < 0 && firstLine > 0 || lines > 0 && !atEnd()) {
            firstLine += lines;
        }
    }

    static final boolean atEnd() {
        return firstLine + (height - 8) / FONT.getHeight() >= lines.length;
    }

    // a box of text; the ground is drawn by the caller
    static final void setBox(int boxX, int boxY, int boxWidth, int boxHeight, int first, int textAlign, Image ground) {
        kind = BOX;
        x = savedX = boxX;
        y = savedY = boxY;
        width = savedWidth = boxWidth;
        height = savedHeight = boxHeight;
        firstLine = savedFirstLine = first;
        align = savedAlign = textAlign;
        savedGround = ground;
        savedColors = colors;
        hasSaved = true;
    }

    // a dialog: the title over the text; a width or height of -1 fills the screen above the soft-key bar
    static final void setDialog(Image icon, String dialogTitle, int textAlign, int first, int cursor, int dialogWidth, int dialogHeight, Image ground) {
        kind = DIALOG;
        title = dialogTitle;
        width = dialogWidth < 0 ? GameMIDlet.screenWidth - 16 : dialogWidth;
        height = dialogHeight < 0 ? GameMIDlet.screenHeight - 40 : dialogHeight;
        x = (GameMIDlet.screenWidth - width) / 2;
        y = 8;
        firstLine = first;
        align = textAlign;
        lines = new String[0];
    }

    // a list: it fills the screen above the soft-key bar, as drawList draws it
    static final void setList(int entries, Image icon, String listTitle, int textAlign, int first, int cursor, int listWidth, int listHeight, Image ground) {
        kind = LIST;
        title = listTitle;
        count = entries;
    }

    // entry k of the list: type 0 open, 2 locked
    static final void setEntry(int k, Image icon, String text, int type) {
        labels[k] = text;
        types[k] = type;
    }

    static final void setText(String text) {
        lines = wrap(text, width - 8, FONT);
    }

    static final void close() {
        kind = NONE;
    }

    static final void draw(Graphics g) {
        if (kind == LIST) {
            drawList(g, title, labels, types, count, GameState.cursor);
            return;
        }
        int top = y + 4;
        int color = colors[6];
        if (kind == DIALOG) {
            top = drawFrame(g, title, x, y, width, height);
            color = colors[0];
        } else if (kind == NONE) {
            return;
        }
        g.setFont(FONT);
        g.setColor(color);
        int lineHeight = FONT.getHeight();
        for (int i = firstLine; i < lines.length && top + lineHeight <= y + height; i++, top += lineHeight) {
            if (align == 1) {
                g.drawString(lines[i], x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(lines[i], x + 4, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // a list in the dialog's frame: type 1 entries are hidden, type 2 ones locked; the cursor's row stays in view
    static final void drawList(Graphics g, String listTitle, String[] entries, int[] entryTypes, int entryCount, int cursor) {
        int left = 8;
        int width = GameMIDlet.screenWidth - 16;
        int rowHeight = FONT.getHeight() + 4;
        int row = 0;
        int shown = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryTypes[i] != 1) {
                row += i < cursor ? 1 : 0;
                shown++;
            }
        }
        // the frame fits the entries, up to the soft-key bar
        int bottom = TrigMath.min(GameMIDlet.screenHeight - 32, 20 + TITLE_FONT.getHeight() + shown * rowHeight);
        int top = drawFrame(g, listTitle, left, 8, width, bottom - 8);
        int rows = (bottom - top) / rowHeight;
        int skip = TrigMath.max(0, row - rows + 1);
        g.setFont(FONT);
        for (int i = 0; i < entryCount; i++) {
            if (entryTypes[i] == 1 || skip-- > 0) {
                continue;
            }
            if (top + rowHeight > bottom) {
                return;
            }
            g.setColor(entryTypes[i] == 2 ? colors[5] : colors[0]);
            if (i == cursor) {
                g.setColor(colors[6]);
                g.fillRect(left + 2, top, width - 4, rowHeight);
                g.setColor(colors[7]);
            }
            g.drawString(entries[i], left + width / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
            top += rowHeight;
        }
    }

    // the dialog's ground, border and title bar; returns the top of its body
    private static int drawFrame(Graphics g, String frameTitle, int x, int y, int width, int height) {
        g.setColor(colors[3]);
        g.fillRect(x, y, width, height);
        g.setColor(colors[8]);
        g.drawRect(x, y, width, height);
        int titleHeight = TITLE_FONT.getHeight() + 4;
        g.setColor(colors[6]);
        g.fillRect(x + 1, y + 1, width - 1, titleHeight);
        g.setColor(colors[7]);
        g.setFont(TITLE_FONT);
        g.drawString(frameTitle, x + width / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
        return y + titleHeight + 4;
    }

    // breaks the text at line breaks and between words so that each line fits the width
    static final String[] wrap(String text, int maxWidth, Font font) {
        Vector result = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int lineStart = start;
            int lastSpace = -1;
            for (int i = start; i <= end; i++) {
                if (i == end || text.charAt(i) == ' ') {
                    if (font.substringWidth(text, lineStart, i - lineStart) > maxWidth && lastSpace > lineStart) {
                        result.addElement(text.substring(lineStart, lastSpace));
                        lineStart = lastSpace + 1;
                    }
                    lastSpace = i;
                }
            }
            result.addElement(text.substring(lineStart, end));
            start = end + 1;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }
}
