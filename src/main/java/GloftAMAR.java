import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the one GameCanvas and shows it; the canvas runs the whole game.
public class GloftAMAR extends MIDlet {
    public static GloftAMAR instance;
    public static GameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        canvas.show();
    }

    // GameCanvas.hideNotify pauses the game.
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
