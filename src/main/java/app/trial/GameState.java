package app.trial;

/**
 * Base of the sound players with no-op hooks; isPlaying reports false until overridden.
 */
public class GameState {
	public void stop() {}

	public void play() {}

	public boolean isPlaying() {
		return false;
	}

	public void setVolume(int percentVolume) {}
}
