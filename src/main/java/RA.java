/*
 * Runs the MIDlet lifecycle. The first startApp starts a splash thread, which later calls
 * attachInstance and onSplashDone; these publish this MIDlet and show a single, lazily created
 * GameCanvas. Later starts show that canvas again directly. destroyApp flags the game to quit and
 * stops music before it ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RA extends MIDlet {

    public static GameCanvas gameScreen = null;
    public static int startCount = 0;
    public static RA instance = null;


    public RA() {
    }

    public final void destroyApp(boolean unconditional) {
        if (RA.gameScreen != null) 
        {
			GameCanvas.quitRequested = true;
			gameScreen.stopMusic();
			gameScreen = null;
 		}
		try {
			Thread.sleep(1000);    
		} catch (InterruptedException e) {}
		notifyDestroyed();
    }



    public final void pauseApp() {
    }

    public final void startApp()
{
    if( startCount == 0 )
    {
	SplashCanvas splash = new SplashCanvas( this );
	splash.startThread();
        startCount++;
    }
    else
	showMainScreen();
}

    public void setInstance() {
	instance = this;
    }

    public void showMainScreen() {
	if (gameScreen==null) {
	    gameScreen = new GameCanvas();
	    gameScreen.startGame();
		}
		// Uses the static instance, so setInstance must already have run.
		Display.getDisplay(instance).setCurrent(gameScreen);
	    }

    public void attachInstance()
{
    setInstance();
}

public void onSplashDone()
{
    showMainScreen();
}
}
