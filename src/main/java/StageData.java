/** The stage data and the progress that the menus' scenery shows. */
final class StageData {
    // the highest open theme
    static int openTheme;
    // the next tutorial hint to show
    static int nextHint;
    // a line a stage: see Track.build
    static String[] stages;

    static final void load() {
        stages = Assets.readLines("/stages.txt");
    }
}
