/*
 * Creates the game canvas once, shows it and runs it on a new thread; the static fields let later
 * startApp calls only re-show it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDOG2 extends MIDlet {
	
	static GloftDOG2 instance;
	
	static GameCanvas gameCanvas;
	
	static Display display;
	
	static boolean started = false;
	
	public GloftDOG2() {
		instance = this;
	}
	
	public final void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
		}
		// A resumed app reuses the existing canvas, so no second thread starts.
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
			display.setCurrent(gameCanvas);
			(new Thread(gameCanvas)).start();
			return;
		} else {
			display.setCurrent(gameCanvas);
		}
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) {
		if (gameCanvas != null) {
			GameCanvas.requestExit();		
		}
		notifyDestroyed();
	}
}
