package app.trial;

/**
 * Base state with no-op hooks; isFinished reports false until overridden.
 */
public class GameState {
	public void reset() {}

	public void update() {}

	public boolean isFinished() {
		return false;
	}

	public void handleEvent(int eventCode) {}
}
