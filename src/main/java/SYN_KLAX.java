/*
 * MIDlet entry point that passes lifecycle events to one shared GameCanvas, making it current on
 * start and stopping it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SYN_KLAX extends MIDlet
{

 public static GameCanvas screen = new GameCanvas();
 public static Display display;

 public SYN_KLAX() 
 { 
    // The canvas is started here, before startApp makes it current.
    screen.start();
    instance = this;
 }



 public static SYN_KLAX instance;

 
    public void pauseApp() 
    {
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) 
    {
        screen.stop();
        screen = null;
        notifyDestroyed();
    }

    public void startApp() 
    {
        display = Display.getDisplay(this);
        // Switches the display only when the canvas is not already current, as on resume after
        // pauseApp.
        if (display.getCurrent() != screen)
        display.setCurrent(screen);
        screen.showNotify();
    }

}
