/*
 * Creates the game canvas on the first start, gives it the Sound command and runs its loop on a
 * new thread; later starts only resume it. Pausing and destroying are passed on to the canvas, and
 * the static gw lets the tests reach the running instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. Its "Sound" command turns the sound effects off and on.
 */
public final class GW extends MIDlet implements CommandListener {
  public static GW gw;
  public boolean sound = true;
  public GameCanvas canvas;

  public GW() {
    gw = this;
  }

  public final void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas();
      canvas.addCommand(new Command("Sound", Command.SCREEN, 1));
      canvas.setCommandListener(this);
      new Thread(canvas).start();
    } else {
      canvas.resume();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  public final void pauseApp() {
    canvas.pause();
  }

  public final void destroyApp(boolean unconditional) {
    canvas.running = false;
    GameCanvas.layer.release();
    ProjectilePool.release();
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Any command toggles the flag, as Sound is the only command added.
    sound = !sound;
  }
}
