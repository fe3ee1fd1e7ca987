/*
 * Loads two MIDI tracks from /sound into realized, prefetched players when constructed, with track
 * 0 looping without end, track 1 playing once, and each set to volume 75. All state is static, so
 * constructing one instance sets up the shared players that the static play, stop and release
 * methods use. playTrack ignores its argument and works only on track 0. stopTrack swallows any
 * failure, including a null player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    private static String[] soundFiles = {"5.mid", "1.mid"};
    private static String mimeType = "audio/midi";
    private static Player[] players = new Player[2];
    private static VolumeControl volumeControl;
    private static int volume = 75;
    static boolean enabled = true;
    private static boolean ready = true;
    private static InputStream stream = null;

    public SoundManager() {
        for (int i = 0; i < soundFiles.length; i++) {
            // A resource that is not found leaves that player slot null.
            stream = getClass().getResourceAsStream("/sound/" + soundFiles[i]);
            if (stream == null) {
                continue;
            }
            try {
                players[i] = Manager.createPlayer(stream, mimeType);
                players[i].realize();
                // A loop count of -1 repeats without end; 1 plays once.
                players[i].setLoopCount(i == 0 ? -1 : 1);
                players[i].prefetch();
                // Only the most recent player's control stays in volumeControl, but each player's
                // level is set as it loads.
                volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
                volumeControl.setLevel(volume);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs whether or not player creation succeeded, so the stream is never left
                    // open.
                    stream.close();
                    stream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void playTrack(int index) {
        if (enabled == true) {
            stopTrack(0);
            try {
                if (players != null) {
                    try {
                        // The index argument is not used; track 0 is the one started.
                        players[0].start();
                    } catch (MediaException e) {
                        System.out.println(e.toString());
                    }
                }
            } catch (Exception e) {
            }
        } else {
            stopTrack(0);
        }
    }

    public static final void stopTrack(int index) {
        try {
            // A null or closed player throws here and the exception is dropped, so callers need
            // not check.
            players[index].stop();
        } catch (Exception e) {
        }
    }

    public static final void releaseAll() {
        for (int i = 0; i < soundFiles.length; i++) {
            // Null slots are tracks whose resource was missing or whose player creation failed
            // before assignment.
            if (players[i] != null) {
                players[i].close();
            }
        }
    }
}
