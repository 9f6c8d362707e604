/*
 * Starts the game as a MIDlet: the constructor builds and initialises the canvas and makes it the
 * current screen, startApp starts it, pauseApp yields its thread, and destroyApp drops it.
 */
package Worms;

import app.trial.Display;

import javax.microedition.midlet.MIDlet;

public class Worms_2 extends MIDlet {
	private Display canvas = new Display(this);
	
	public Worms_2() {
		canvas.initialize();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        javax.microedition.lcdui.Display.getDisplay(this).numColors();
	}
	
    public final void startApp() {
    	canvas.start();
    	// ready is set only after start has returned.
    	canvas.ready = true;
    }

    public final void pauseApp() {
    	canvas.yieldToThread();
    }

    public final void destroyApp(boolean unconditional) {
        canvas = null;
        System.gc();
        notifyDestroyed();
    }
}
