/*
 * Keeps up to 20 horizontal projectiles in parallel static arrays, a slot being free while its
 * state is 0. spawn() claims a free slot, update() moves each live shot and frees it when it is
 * blocked, leaves the level or hits the player, and paint() draws live shots relative to the view.
 * The constructor fills the arrays and must run before the static methods; release() empties them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProjectilePool {
  public static Image spriteImage;
  public static int spriteWidth;
  public static int spriteHeight;
  public static GameCanvas owner;
  public static int[] xs;
  public static int[] ys;
  /**
   * Zero marks a free slot; a live slot holds the direction it was spawned with.
   */
  public static int[] states;
  public static int[] directions;
  public static int[] speeds;
  public static int[] flips;

  public ProjectilePool(GameCanvas canvas) {
    ProjectilePool.owner = canvas;
    spriteImage = GameCanvas.projectileImage;
    spriteWidth = spriteImage.getWidth();
    spriteHeight = spriteImage.getHeight();
    xs = new int[20];
    ys = new int[20];
    states = new int[20];
    directions = new int[20];
    speeds = new int[20];
    flips = new int[20];
    reset();
  }

  public static final void release() {
    states = null;
    flips = null;
    speeds = null;
    xs = null;
    ys = null;
    directions = null;
    spriteImage = null;
    owner = null;
    System.gc();
  }

  public static final void reset() {
    for(int i = 0; i < 20; ++i) {
      states[i] = 0;
    }

  }

  public static final void update() {
    int levelWidth = GameCanvas.levelWidth;

    for(int i = 0; i < 20; ++i) {
      if (states[i] != 0) {
        // A shot is freed when the side test reports it blocked or it has moved fully outside
        // 0..levelWidth; otherwise it moves 11 pixels a tick.
        if (!HitTester.blockedSide(xs[i], ys[i], spriteWidth, directions[i]) && xs[i] + spriteWidth >= 0 && xs[i] <= levelWidth) {
          xs[i] += speeds[i];
          if (Collision.touchesPlayer(xs[i], ys[i], spriteWidth, spriteHeight)) {
            GameCanvas.damagePlayer(33, xs[i], spriteWidth);
            // A shot is spent on its first hit on the player.
            states[i] = 0;
          }
        } else {
          states[i] = 0;
        }
      }
    }

  }

  public static final void spawn(int x, int y, int direction) {
    // Takes the first free slot; when all 20 are busy the shot is dropped.
    for(int i = 0; i < 20; ++i) {
      if (states[i] == 0) {
        xs[i] = x;
        ys[i] = y;
        states[i] = direction;
        // directions holds the other of the two codes for each shot, and that is what the side
        // test receives.
        directions[i] = direction == 1 ? 2 : 1;
        speeds[i] = direction == 1 ? -11 : 11;
        flips[i] = direction == 1 ? 0 : 2;
        if (direction == 1) {
          // A shot moving left starts with its right edge at the given x, so it appears outside
          // the shooter.
          xs[i] -= spriteWidth;
        }
        break;
      }
    }

  }

  public static void paint(Graphics graphics) {
    int viewX = GameCanvas.viewX;
    int viewY = GameCanvas.viewY;
    int viewWidth = GameCanvas.viewWidth;
    int viewHeight = GameCanvas.viewHeight;

    for(int i = 0; i < 20; ++i) {
      if (states[i] != 0 && (xs[i] + spriteWidth - viewX > 0 || xs[i] - viewX < viewWidth) && (ys[i] + spriteHeight - viewY > 0 || ys[i] - viewY < viewHeight)) {
        graphics.drawRegion(spriteImage, 0, 0, spriteWidth, spriteHeight, flips[i], xs[i] - viewX, ys[i] - viewY, 0);
      }
    }

  }
}
