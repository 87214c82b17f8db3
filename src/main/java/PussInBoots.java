/*
 * MIDlet entry point: the constructor creates the shared game canvas, startApp shows it and starts
 * its thread, and pauseApp marks it hidden and sets an open dialog's redraw counter.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PussInBoots extends MIDlet {

    private static GameCanvas gameCanvas;

    private static Display display;

    public PussInBoots() {
        gameCanvas = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    public void startApp() {
        if (gameCanvas != null) {
            Display.getDisplay(this).setCurrent(gameCanvas);

            gameCanvas.startThread();
        }
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            // Marks that the canvas lost the screen; on resume, startApp shows it again.
            gameCanvas.wasHidden = true;
            if (gameCanvas.dialog != null) {
                gameCanvas.dialog.needRedraw = 10;
            }
        }
    }

    public void destroyApp(boolean unconditional) {
    }

}
