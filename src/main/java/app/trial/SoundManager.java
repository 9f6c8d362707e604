/*
 * Keeps six sound players and maps game effect codes onto them, building the players only when the
 * media API classes load. playEffect and stopAndPlay go through startPlayer, which starts nothing
 * while any player is playing or while a different player is held. update advances tick on each
 * call and retries a held player once all players are silent. If the media classes are absent, the
 * array stays all null and startPlayer skips every start.
 */
package app.trial;

//Sound Class
public final class SoundManager
{
    public int      current;
	public final String[] fileNames={"RocketPowerUp.amr","Explosion1.amr","GrenBounce.amr","Throwrelease.amr","Teleport.amr","wormsapoc01.mid"};
    public GameState[] players;
    public GameState heldPlayer;
    public int tick;
    public int startTick;

    public SoundManager() {
        this.current=-1;
        this.players = new GameState[6];
    }
    
    public final void init() {
        try {
        	// Class.forName throws when either class is missing, which skips createPlayers. An
        	// exception thrown while the players are being created is caught here too, and it can
        	// leave later slots null.
        	Class.forName("javax.microedition.media.Player");
        	Class.forName("javax.microedition.media.Manager");
            this.createPlayers();
            return;
        }
        catch (Exception ex) {
            System.out.println("no midp2 player");
            System.out.println("no sound effect players available");
            return;
        }
    }


    private void createPlayers() {
        // Stops at length - 1, so only indexes 0..4 get the argument 2; index 5 is built
        // separately with 1.
        for (int i = 0; i < this.fileNames.length - 1; ++i) {
            this.players[i] = new SoundPlayer(this.fileNames[i], (byte)2);
        }
        this.players[5] = new SoundPlayer(this.fileNames[5], (byte)1);
        for (int j = 0; j < this.fileNames.length; ++j) {
            this.players[j].setVolume(100);
        }
    }
    
    public final void playEffect(int effect) {
        // Codes not listed start nothing. Several codes share one player; for example, 5, 6 and 10
        // all start slot 2, which holds GrenBounce.amr.
        switch (effect) {
            case 0:
                startPlayer(players[0]);
                break;
            case 1:
            case 14:
                startPlayer(players[3]);
                break;
            case 2:
            case 7:
                startPlayer(players[1]);
                break;
            case 5:
            case 6:
            case 10:
                startPlayer(players[2]);
               break;
            case 19:
                startPlayer(players[4]);
                break;
            case 23:
                startPlayer(players[5]);
                break;
        }
    }
    
    /**
     * Returns true when any existing player reports isPlaying; null slots are skipped.
     */
    private boolean anyPlaying() {
        for (int i = 0; i < 6; ++i) {
            if (this.players[i] != null && this.players[i].isPlaying()) {
                return true;
            }
        }
        return false;
    }
    
    public final int findPlaying() {
        for (int i = 0; i < 6; ++i) {
            if (this.players[i] != null && this.players[i].isPlaying()) {
                return i;
            }
        }
        return -1;
    }
    
    public final boolean isEffectPlaying(int effect) {
        // Starts as true, so a code with no mapping reads as already playing.
        boolean playing = true;
        switch (effect) {
            case 0:
            case 11:
                playing = this.players[0].isPlaying();
                break;
            case 1:
            case 14:
                playing = this.players[3].isPlaying();
               break;
            case 2:
            case 7:
                playing = this.players[1].isPlaying();
               break;
            case 5:
            case 6:
            case 9:
            case 10:
                playing = this.players[2].isPlaying();
                break;
            case 19:
                playing = this.players[4].isPlaying();
               break;
            case 23:
                playing = this.players[5].isPlaying();
                break;
        }
        return playing;
    }
    
    /**
     * Nothing starts while any player reports isPlaying, or while a different player is held in
     * heldPlayer.
     */
    private void startPlayer(final GameState player) {
        if (player == null) {
            return;
        }
        if (this.anyPlaying()) {
            return;
        }
        if (this.heldPlayer != null && this.heldPlayer != player) {
            return;
        }
        // Refuses to start while startTick is ahead of tick.
        final int elapsed = this.tick - this.startTick;
        if (elapsed < 0) {
            return;
        }
        player.play();
        if (player == this.heldPlayer) {
            this.heldPlayer = null;
        }
    }
    
    public final void stopAll() {
        try {
            for (int i = 0; i < 6; ++i) {
                if (this.players[i] != null) {
                    this.players[i].stop();
                }
            }
        }
        catch (Exception ex) {
            System.out.println("error in stopping sound");
            ex.printStackTrace();
        }
    }
    
    /**
     * Advances the tick each frame; while a player reports isPlaying the start tick follows it,
     * otherwise a held player gets retried.
     */
    public final void update() {
        ++this.tick;
        if (this.anyPlaying()) {
            // startTick follows tick while anything plays, so the elapsed value in startPlayer is
            // measured from the last tick on which sound was playing.
            this.startTick = this.tick;
            return;
        }
        if (this.heldPlayer != null) {
            this.startPlayer(this.heldPlayer);
        }
    }
    
    public final void stopAndPlay(final int effect) {
        // Stopping first is needed because startPlayer refuses while any player is playing, so
        // this call interrupts whatever is playing. If a stop throws, the remaining players are
        // not stopped, and the start is refused if one of them is still playing.
        this.stopAll();
        this.playEffect(effect);
    }
}
