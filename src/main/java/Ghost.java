/*
 * Drives an enemy that waits out of sight below the level, then leaps up toward the player and
 * falls back. update() runs a three-state machine: 0 waits, 1 leaps, 2 falls after hit(). Both the
 * wait and addTime() work on leapStart.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ghost extends Sprite {
  public int delayMs;
  public long leapStart;

  public Ghost(Image image, int column, int delaySeconds) {
    super(image, 0, 0, 3);
    // Centers the sprite in a 22-pixel column; for example a 16-wide image in column 3 gets x = 66
    // + 3 = 69.
    this.x = column * 22 + (22 - this.width) / 2;
    this.y = GameCanvas.levelHeight;
    this.delayMs = delaySeconds * 1000;
    this.leapStart = GameCanvas.now;
  }

  public final void update() {
    if (this.state == 0) {
      // The delay counts from the last leap's start, so it includes the leap's duration.
      if (GameCanvas.now - this.leapStart > this.delayMs) {
        this.state = 1;
        this.leapStart = GameCanvas.now;
        this.speed = -11;
        if (Collision.playerX + 7 < this.x + this.width / 2) {
          this.facing = 1;
        } else {
          this.facing = 2;
        }

        this.flip = this.facing == 1 ? 0 : 2;
        return;
      }
    } else if (this.state == 1) {
      // Speeds run -11..11 and sum to zero, so after 23 ticks the ghost is back at its start
      // height when it returns to waiting.
      this.y += this.speed;
      ++this.speed;
      if (this.speed > 11) {
        this.state = 0;
      }

      this.frame = 1 - this.frame;
      if (Collision.touchesPlayer(this.x, this.y, this.width, this.height)) {
        GameCanvas.damagePlayer(33, this.x, this.width);
        return;
      }
    } else if (this.state == 2) {
      // Speed starts at -5 from hit(), so the ghost bounces up briefly, then falls with speed
      // capped at 20 until it passes levelHeight and is removed.
      this.y += this.speed;
      if (this.speed < 20) {
        ++this.speed;
      }

      if (this.y > GameCanvas.levelHeight) {
        GameCanvas.removeSprite(this);
      }
    }
  }

  public final void hit() {
    SoundHolder.player.play(8, GW.gw.sound);
    this.state = 2;
    this.speed = -5;
    this.frame = 2;
    this.removed = true;
  }

  public final void paint(Graphics graphics) {
    // A waiting ghost is not drawn at all.
    if (this.state > 0) {
      super.paint(graphics);
    }

  }

  public final void paintIfActive(Graphics graphics) {
    if (this.state > 0) {
      super.paintIfActive(graphics);
    }

  }

  /**
   * Shifting leapStart by the time that passed keeps the wait delay from expiring during that gap.
   */
  public final void addTime(long delta) {
    this.leapStart += delta;
  }
}
