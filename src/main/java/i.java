/** The stage data and the progress that the menus' scenery shows. */
final class i {
    // the highest open theme
    static int e_3;
    // the next tutorial hint to show
    static int d_2;
    // a line a stage: see Track.build
    static String[] stages;

    static final void a() {
        stages = Assets.readLines("/stages.txt");
    }
}
