import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The music: sound resource 0x80000000 + n is /n.mid. */
final class Music {
    private Player player;
    private int last = -1;
    private boolean on = true;
    // the sound resource that plays, or -1
    int playing = -1;

    // plays a sound resource; -1 loops for ever
    final void play(int id, int loops) {
        stop();
        last = id;
        if (!on) {
            return;
        }
        playing = id;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + (id & 0x7FFFFFFF) + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    // plays the last music again
    final void resume() {
        if (last != -1) {
            play(last, -1);
        }
    }

    final void stop() {
        playing = -1;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    final void setEnabled(boolean enabled) {
        on = enabled;
    }
}
