import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound table. The game ships no sounds, so the table is empty and an index it doesn't hold (the click is
 * -1) plays nothing.
 */
public final class SoundPlayer {

    private Player[] players = new Player[0];

    public void play(int index, int loops) {
        if (index < 0 || index >= players.length) {
            return;
        }
        try {
            players[index].setLoopCount(loops);
            players[index].start();
        } catch (MediaException e) {
        }
    }

    public void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                players[i].stop();
            } catch (MediaException e) {
            }
        }
    }

    public void setVolume(int volume) {
        for (int i = 0; i < players.length; i++) {
            ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(volume);
        }
    }
}
