import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{
    public Display display;

    //our game screen    
    private FrameTimer canvas = new FrameTimer(this);
    public boolean active;

    public GameMidlet(){
        // The game screen is shown from the constructor, so startApp has nothing left to do.
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    public void startApp(){}
    public void destroyApp(boolean unconditional){}

    //use this method to safely exit our game
    public void shutdown(){
		try {
			System.gc();
			FrameTimer.stopRequested = 1;
			canvas=null;

			// Waits 100 ms after raising stopRequested before the MIDlet is destroyed.
			Thread.sleep(100);
			destroyApp(true);
            notifyDestroyed();

        }
        catch (Exception e) {
        }
    }

    //called when the application is paused
    public void pauseApp(){
        if (canvas != null) canvas.hideNotify();
    }
}
