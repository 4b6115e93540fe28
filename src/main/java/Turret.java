/*
 * Drives a stationary shooter that fires at the player while the player is within one view width
 * horizontally. From idle frame 0 it waits out interval, faces the player and plays frames 1 to 4,
 * holding frame 3 for 200 ms, then spawns a shot through ProjectilePool. addTime() shifts
 * whichever timer is running.
 */
import javax.microedition.lcdui.Image;

public final class Turret extends Sprite {
  public long interval;
  public long lastShot;
  public long shotStart;

  public Turret(Image image, int column, int row, long interval) {
    super(image, column, row, 6);
    this.interval = interval;
    // This uses the system clock while update() compares with GameCanvas.now.
    this.lastShot = System.currentTimeMillis();
  }

  public final void update() {
    if (this.state == 0) {
      int distance = Collision.playerX - this.x;
      if (distance < 0) {
        distance = -distance;
      }

      if (distance < GameCanvas.viewWidth) {
        // Frames 1 and 2 advance one per tick; reaching 3 starts the hold timer, and frame 4 lasts
        // a single tick before the shot.
        if (this.frame > 0) {
          if (this.frame != 3) {
            ++this.frame;
            if (this.frame == 3) {
              this.shotStart = GameCanvas.now;
            }
          } else if (GameCanvas.now - this.shotStart > 200L) {
            ++this.frame;
          }

          if (this.frame > 4) {
            this.frame = 0;
            // The shot leaves 13 pixels below the top, from the right edge when facing right (2)
            // and from the left edge otherwise.
            int shotY = this.y + 13;
            int shotX;
            if (this.facing > 1) {
              shotX = this.x + this.width;
            } else {
              shotX = this.x;
            }

            ProjectilePool.spawn(shotX, shotY, this.facing);
          }
        } else if (GameCanvas.now - this.lastShot > this.interval) {
          this.lastShot = GameCanvas.now;
          this.frame = 1;
          // Faces left when the player's x plus 7 lies left of the turret's center.
          if (Collision.playerX + 7 < this.x + this.width / 2) {
            this.facing = 1;
          } else {
            this.facing = 2;
          }

          this.flip = this.facing == 1 ? 0 : 2;
        }
      }
    }

    super.update();
  }

  public final void hit() {
    SoundHolder.player.play(8, GW.gw.sound);
    this.state = 1;
    this.speed = -5;
    this.frame = 5;
    this.removed = true;
  }

  public final void addTime(long delta) {
    // Only frames 0 and 3 are timed; the other frames advance per tick and need no shift.
    if (this.frame == 0) {
      this.lastShot += delta;
    } else {
      if (this.frame == 3) {
        this.shotStart += delta;
      }

    }
  }
}
