/*
 * Launches the game as a MIDlet. The first startApp hands control to a BaseScreen built with this
 * MIDlet, and later startApp calls only reach the empty onResume. initUi creates the GameCanvas,
 * selects scene 1 and shows it, and restart repeats that setup.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GGame extends MIDlet
{
    Display display;
    GGame app;
	public static int startCount = 0;

    GameCanvas canvas;
    
    public GGame() {}

    public void startApp()
    {
        // Only the first call starts the BaseScreen, because the counter is static and nothing
        // resets it.
        if(startCount==0){
            new BaseScreen(this).start();   
            startCount++;
        }else{
            onResume();
        }
    }

    public void pauseApp()
    {
    }

    public void onIdle() {}

    public void destroyApp(boolean unconditional)
    {
		notifyDestroyed();
    }

    public  void initUi(){
        canvas = new GameCanvas(this);
        app = this;
        display = Display.getDisplay(this);
        
        canvas.changeScene(1);
        display.setCurrent(canvas);
    }
	public void onResume(){
		
	}

	public void restart() {
		initUi();
	}

    public void resume() {
        onResume();
    }

    
}
