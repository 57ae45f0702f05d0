import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scenery behind and before the track, in three layers: layer 0 (near) scrolls with the camera,
 * layer 1 at half and layer 2 (far) at a quarter of its pace. Objects stand on the screen's foot, as
 * the ground strip does.
 */
final class Parallax {
    private static final int MAX_OBJECTS = 16;
    // positions in quarter pixels of the layer's own scroll
    private static final int[] xs = new int[MAX_OBJECTS];
    private static final int[] ys = new int[MAX_OBJECTS];
    private static final int[] layers = new int[MAX_OBJECTS];
    private static final Image[] sprites = new Image[MAX_OBJECTS];
    private static int count;
    private static int[] spriteIds;

    Parallax(int[] ids) {
        setSprites(ids);
    }

    // the theme's sprite ids: entries 1 to 5 are its scenery images
    static final void setSprites(int[] ids) {
        spriteIds = ids;
    }

    static final void clear() {
        count = 0;
    }

    // one object that comes in at the right edge of a view whose left edge is at x
    static final void add(int x) {
        int layer = TrigMath.random(3);
        Image sprite = RaceRenderer.images[spriteIds[1 + TrigMath.random(5)]];
        if (sprite == null || count == MAX_OBJECTS) {
            return;
        }
        xs[count] = ((x >> layer) + GameMIDlet.screenWidth + sprite.getWidth()) << 2;
        ys[count] = (GameMIDlet.screenHeight - 6 * layer) << 2;
        layers[count] = layer;
        sprites[count++] = sprite;
    }

    // moves every object by its layer's share of dx, dy
    static final void update(int dx, int dy) {
        for (int i = 0; i < count; i++) {
            xs[i] += dx << 2 >> layers[i];
            ys[i] += dy << 2 >> layers[i];
        }
    }

    // draws the layer's objects and drops those that have passed the left edge
    static final void drawLayer(Graphics g, int camX, int camY, int layer) {
        for (int i = count - 1; i >= 0; i--) {
            if (layers[i] != layer) {
                continue;
            }
            int screenX = (xs[i] >> 2) - (camX >> layer);
            if (screenX + sprites[i].getWidth() < 0) {
                count--;
                xs[i] = xs[count];
                ys[i] = ys[count];
                layers[i] = layers[count];
                sprites[i] = sprites[count];
                continue;
            }
            g.drawImage(sprites[i], screenX, ys[i] >> 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
