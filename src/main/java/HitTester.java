/**
 * Answers from the loaded level's 22 px cells. Outside the map is open, so things can fall out of
 * the level. Directions: 1 right, 2 left, 4 down.
 */
public final class HitTester {
  public static final boolean solid(int x, int y) {
    if (x < 0 || y < 0 || x >= GameCanvas.levelWidth || y >= GameCanvas.levelHeight) {
      return false;
    }
    return GameCanvas.cells[(y / 22) * GameCanvas.columns + x / 22] != 0;
  }

  /**
   * True when a solid cell lies in pixel row y anywhere across x..x+width-1.
   */
  public static final boolean solidRow(int x, int y, int width) {
    for (int column = x / 22 * 22; column < x + width; column += 22) {
      if (solid(Math.max(column, x), y)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moving down (4), the box has already moved by speed: it is blocked when a solid cell lies under
   * its bottom row.
   */
  public static final boolean blocked(int x, int y, int width, int height, int direction, int speed) {
    return direction == 4 && solidRow(x, y + height, width);
  }

  /**
   * The cell just beyond the leading edge at row y: x + width moving right, x - 1 moving left.
   */
  public static final boolean blockedSide(int x, int y, int width, int direction) {
    return solid(direction == 1 ? x + width : x - 1, y);
  }

  /**
   * Moving down, the step of at most velocity that brings the box's bottom onto the first solid
   * cell below. A shorter step than velocity means contact.
   */
  public static final int clampFall(int x, int y, int width, int height, int direction, int velocity) {
    for (int step = 0; direction == 4 && step < velocity; ++step) {
      if (solidRow(x, y + height + step, width)) {
        return step;
      }
    }
    return velocity;
  }
}
