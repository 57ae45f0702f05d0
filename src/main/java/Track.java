/**
 * The rail track of a stage, built from the stage's line of the stage data. A line is a pattern of
 * pieces, each a letter and a number, repeated until the track is RaceRenderer.trackLengthFor(theme)
 * pixels long: Fn forward n pixels, An turn to n degrees (negative climbs), Ln a loop of radius n,
 * Gn a gap n pixels wide, Cn a checkpoint of kind n (1 to 4) at this point.
 */
final class Track {
    private static final int STEP = 8;
    private static final int STATION = 120;
    private static final int MAX_POINTS = 2048;

    static int count;
    // the two rails in pixels: the train rides on the left one
    static final int[] leftX = new int[MAX_POINTS];
    static final int[] leftY = new int[MAX_POINTS];
    static final int[] rightX = new int[MAX_POINTS];
    static final int[] rightY = new int[MAX_POINTS];
    // the direction of segment i in degrees, 0 to 359, clockwise from the right
    static final int[] angles = new int[MAX_POINTS];
    // bit 0: a gap starts at this point; bits 16 to 23: a checkpoint's kind
    static final int[] flags = new int[MAX_POINTS];
    // the length of the track up to each point, in pixels
    static final int[] distances = new int[MAX_POINTS];

    // where the next point goes, in 1/256 pixels, and the direction the track goes there
    private static int x, y, angle;

    static final boolean isBreak(int i) {
        return (flags[i] & 1) != 0;
    }

    static final void build(int stage) {
        String line = StageData.stages[stage].trim();
        count = 1;
        x = y = angle = 0;
        flags[0] = 0;
        forward(STATION);
        int length = RaceRenderer.trackLengthFor(stage / 5);
        for (int start = 0; distances[count - 1] < length; start = (start + 1) % (line.length() + 1)) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            piece(line.charAt(start), Integer.parseInt(line.substring(start + 1, end)));
            start = end;
        }
        piece('A', 0);
        forward(STATION);
        angles[count - 1] = angles[count - 2];
        for (int i = 0; i < count; i++) {
            rightX[i] = leftX[i] - TrigMath.sinScaled(angles[i], 6);
            rightY[i] = leftY[i] + TrigMath.sinScaled(angles[i] + 90, 6);
        }
    }

    private static void piece(char kind, int n) {
        if (kind == 'F') {
            forward(n);
        } else if (kind == 'A') {
            while (angle != n) {
                angle += TrigMath.max(-5, TrigMath.min(n - angle, 5));
                step(angle, STEP);
            }
        } else if (kind == 'L') {
            // the loop climbs first: its direction turns once round, anticlockwise on the screen
            int steps = n * 2 * 355 / 113 / STEP;
            for (int k = 1; k <= steps; k++) {
                step(angle - 360 * k / steps, STEP);
            }
        } else if (kind == 'G') {
            // the far side lies a quarter of the gap's width lower
            flags[count - 1] |= 1;
            step(14, n);
        } else {
            flags[count - 1] |= n << 16;
        }
    }

    private static void forward(int length) {
        for (int k = 0; k < length / STEP; k++) {
            step(angle, STEP);
        }
    }

    // adds a point length pixels away in the direction a
    private static void step(int a, int length) {
        x += TrigMath.sinScaled(a + 90, length << 8);
        y += TrigMath.sinScaled(a, length << 8);
        angles[count - 1] = (a % 360 + 360) % 360;
        leftX[count] = x >> 8;
        leftY[count] = y >> 8;
        distances[count] = distances[count - 1] + length;
        flags[count++] = 0;
    }
}
