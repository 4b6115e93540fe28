import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the enemies: a strip of equal frames placed in a 22 px cell of the level.
 */
public abstract class Sprite {
  public Image image;
  public int x;
  public int y;
  public int width;
  public int height;
  public int state;
  public int frame;
  public int flip;
  public int facing;
  public int speed;
  public boolean removed;

  public Sprite(Image image, int column, int row, int frames) {
    this.image = image;
    this.width = image.getWidth() / frames;
    this.height = image.getHeight();
    // Centred in the column, with the bottom on the row's last pixel.
    this.x = column * 22 + (22 - this.width) / 2;
    this.y = row * 22 + 22 - 1 - this.height;
  }

  /**
   * Runs the fall that hit() starts with state 1 and removes the sprite below the level.
   */
  public void update() {
    if (this.state == 1) {
      this.y += this.speed;
      if (this.speed < 20) {
        ++this.speed;
      }

      if (this.y > GameCanvas.levelHeight) {
        GameCanvas.removeSprite(this);
      }
    }
  }

  public abstract void hit();

  public void paint(Graphics graphics) {
    graphics.drawRegion(this.image, this.frame * this.width, 0, this.width, this.height, this.flip, this.x - GameCanvas.viewX, this.y - GameCanvas.viewY, 0);
  }

  public void paintIfActive(Graphics graphics) {
    if (this.x + this.width > GameCanvas.viewX && this.x < GameCanvas.viewX + GameCanvas.viewWidth && this.y + this.height > GameCanvas.viewY && this.y < GameCanvas.viewY + GameCanvas.viewHeight) {
      paint(graphics);
    }
  }

  public void addTime(long delta) {
  }
}
