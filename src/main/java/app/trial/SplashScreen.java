/*
 * Shows three splash images in turn. A one-second timer counts ticks, and every third tick
 * advances the shared phase, which paint reads to choose the background and image. After phase 2
 * the display switches to state 5. ticks and phase are static, each constructor resets them, and
 * the TimerTask reaches them through the static helpers; advancePhase lets a caller skip ahead.
 */
package app.trial;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

final public class SplashScreen {
	private Display canvas;
	private GameData gameData;
	private Timer timer;
	private TimerTask showTask;
	private static int ticks;
	private static int phase;

    public SplashScreen(Display canvas, GameData gameData) {
		this.canvas = canvas;
		this.gameData = gameData;
		ticks = 0;
		phase = 0;
	}
    
	public final void start() {
        showTask = new TimerTask() {
			public final void run() {
				if (Display.hidden) {
					return;
				}
				
				// The first run fires at once, so phase 0 lasts about two seconds and the later
				// phases about three; ticks that arrive while Display.hidden is set are not
				// counted.
				if (SplashScreen.incrementTicks() == 3) {
					SplashScreen.setTickCount(0);
					if (SplashScreen.nextPhase() > 2) {
						Display.setState((byte) 5);
					}
				}
			}
		};
		
        timer = new Timer();
        // The task keeps running until stop cancels it, including after the state switch.
        timer.scheduleAtFixedRate(showTask, 0L, 1000L);
    }

    public final void stop() {
    	if (timer != null) {
            timer.cancel();
            timer = null;
        }
    	if (showTask != null) {
    		showTask = null;
    	}
    }

    public final void paint(Graphics g) {
    	int width= Display.screenWidth;
    	int height = Display.screenHeight;
    	
    	try {
    		switch (phase) {
    		case 0:
    			g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, width, height);
                
                g.drawImage(GameData.splashImage0, width >>1, height >>1, 3);
                break;
    		case 1:
    			g.setColor(0x00212E73);
                g.fillRect(0, 0, width, height);
                
                // Phases 0 and 2 centre their image with anchor 3 (horizontal and vertical
                // centre), while phase 1 computes the centred top-left corner itself; any phase
                // above 2 draws nothing.
                g.drawImage(GameData.splashImage1, 
                		width / 2 - GameData.splashImage1.getWidth() / 2,
                		height / 2 - GameData.splashImage1.getHeight() / 2,
                		Graphics.TOP | Graphics.LEFT);
                break;
    		case 2:
    			g.setColor(0x007C87A9);
                g.fillRect(0, 0, width, height);
                
                g.drawImage(GameData.splashImage2, width >>1, height >>1, 3);
                break;
    		}
    	} catch (Exception e) {
    		System.out.println(e);
    	}
    }
    
	public final void advancePhase() {
        phase++;
        if (phase > 2) {
        	// phase stays at 2, so paint keeps drawing the last image while the state switches.
        	--phase;
            Display.setState((byte) 5);
        }
	}
	
	public static int incrementTicks() {
		return ++ticks;
	}
	
	public static int setTickCount(int newTick) {
		ticks = newTick;
		return newTick;
	}
	
	public static int nextPhase() {
		return ++phase;
	}
}
