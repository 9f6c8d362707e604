/*
 * Wraps one MMAPI Player loaded from a resource. The constructor picks AMR or MIDI by type, and
 * the player is then created, realized and prefetched; play, stop, isPlaying and setVolume drive
 * it afterwards. Every public method does nothing, or returns false, when no player exists, and
 * media exceptions are printed instead of thrown.
 */
package app.trial;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final public class SoundPlayer extends GameState {
	private Player player;
    public String resourcePath;

    public SoundPlayer(String soundName, byte type) {
        // Resource names are made absolute with a leading "/". Type values other than 1 and 2
        // leave player null, and the constructor discards the load result.
        final String file = "/" + soundName;
        
        if (type == 2) {
        	loadAmr(file);
        } else if (type == 1) {
            loadMidi(file);
        }
    }
    
    /**
     * Returns true only when creation, realize and prefetch all succeed; a failed realize or
     * prefetch returns false but keeps the created player, so play can still try to start it.
     */
    private boolean loadAmr(String name) {
        resourcePath = name;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), "audio/amr");
        } catch (Exception e) {
        	System.out.println("cannot create amr player!");
            if (player != null) {
                player.close();
            }
            player = null;
            return false;
        }
        try {
            player.realize();
        } catch (Exception e) {
        	System.out.println("exception on Realize");
            return false;
        }
        try {
            player.prefetch();
            return true;
        } catch (Exception e) {
        	System.out.println("exception on Prefetch");
            return false;
        }
    }

    /**
     * Same steps as loadAmr, using the audio/midi content type.
     */
    private boolean loadMidi(String name) {
    	resourcePath = name;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), "audio/midi");
        } catch (Exception e) {
        	System.out.println("could not create midi player");
            if (player != null) {
                player.close();
            }
            player = null;
            return false;
        }
        try {
            player.realize();
        } catch (Exception e) {
        	System.out.println("exception on Realize");
            return false;
        }
        try {
            player.prefetch();
            return true;
        } catch (Exception e) {
        	System.out.println("exception on Prefetch");
            return false;
        }
    }
    
    public final void stop() {
        try {
        	if (player != null) {
	            player.stop();
	            // A negative media time is clipped to zero, so this rewinds the sound for the next
	            // play.
	            player.setMediaTime(-1L);
        	}
        } catch (Exception e) {
        	System.out.println("exception on Stop");
        }
    }

    public final void play() {
        if (player == null) {
            return;
        }
        // Only a player that is not already running is started.
        if (isPlaying()) {
            return;
        }

        try {
            player.start();
        } catch (Exception e) {
        	System.out.println("exception on Play");
        }
    }
    
    // true while the player is in the STARTED state
    public final boolean isPlaying() {
        if (player == null) {
            return false;
        }
        
        try {
            // Any state other than STARTED, including PREFETCHED after stop, counts as not
            // playing.
            if (player.getState() != Player.STARTED) {
                return false;
            }
            return true;
        } catch (Exception e) {
        	System.out.println("exception on getstate");
            return false;
        }
    }

    public final void setVolume(int percentVolume) {
        VolumeControl snd_volume = null;

        if (player == null) {
            return;
        }
        try {
            snd_volume = (VolumeControl) ((Controllable) player).getControl("javax.microedition.media.control.VolumeControl");
        } catch (Exception e) {
        	System.out.println("error on get volume control");
        }

        if (snd_volume == null) {
        	System.out.println("volume controll returned was null");
            return;
        }

        try {
            // MMAPI volume levels run from 0 to 100; a missing or failing control only logs and
            // leaves the volume unchanged.
            snd_volume.setLevel(percentVolume);
        } catch (Exception e) {
        	System.out.println("MFX: error on set gain");
        }
    }
}
