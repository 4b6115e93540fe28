/*
 * Moves a ground enemy back and forth between two column bounds with a small vertical bob, and
 * hurts the player on contact. While state is 0, update() advances the animation, the bob index
 * and the horizontal step. hit() switches it to state 1, which this class no longer moves.
 */
import javax.microedition.lcdui.Image;

public final class Hopper extends Sprite {
  /**
   * Vertical steps per tick; they sum to zero, so each nine-tick cycle ends at the starting
   * height.
   */
  public int[] offsets = new int[]{0, 0, -1, -2, -1, 0, 1, 2, 1};
  public int stepCount = offsets.length;
  public int stepIndex;
  public int minX;
  public int maxX;

  public Hopper(Image image, int column, int row, int direction, int step, int minColumn, int maxColumn) {
    super(image, column, row, 5);
    this.minX = minColumn * 22;
    this.maxX = maxColumn * 22;
    // facing holds the signed horizontal step in pixels: direction 1 gives a negative step, so the
    // hopper moves left.
    this.facing = direction == 1 ? -step : step;
  }

  public final void update() {
    if (this.state == 0) {
      ++this.frame;
      if (this.frame > 3) {
        this.frame = 0;
      }

      ++this.stepIndex;
      if (this.stepIndex > this.stepCount - 1) {
        this.stepIndex = 0;
      }

      // Reverses before moving so x never leaves minX..maxX.
      if (this.x + this.facing < this.minX || this.x + this.facing > this.maxX) {
        this.facing = -this.facing;
        // A negative step (moving left) uses flip 0 and a positive one uses flip 2.
        this.flip = this.facing < 0 ? 0 : 2;
      }

      this.x += this.facing;
      this.y += this.offsets[this.stepIndex];
      if (Collision.touchesPlayer(this.x, this.y, this.width, this.height)) {
        GameCanvas.damagePlayer(33, this.x, this.width);
      }
    }

    // Called in every state, so the base class keeps its own per-tick handling after hit().
    super.update();
  }

  public final void hit() {
    SoundHolder.player.play(8, GW.gw.sound);
    this.state = 1;
    this.speed = -5;
    this.frame = 4;
    this.removed = true;
  }
}
