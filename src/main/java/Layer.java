import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the boss layers. The level loader constructs one and hands it the rest of the level data.
 */
public abstract class Layer {
  public abstract void release();

  public abstract void load(DataInputStream stream);

  public abstract void update();

  public abstract void paintActors(Graphics graphics);

  public abstract void paintEffects(Graphics graphics);

  public abstract void paintHud(Graphics graphics);

  public void addTime(long delta) {
  }
}
