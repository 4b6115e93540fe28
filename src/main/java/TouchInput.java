/**
 * Taps are the player's shots. MIDP gives one pointer, index 0. Positions are level coordinates in
 * tenths of a pixel. pointerState is 1 down, 2 up, 3 spent on a hit.
 */
public final class TouchInput {
  public static int activePointer = -1;
  public static int[] pointerX = new int[1];
  public static int[] pointerY = new int[1];
  public static int[] pointerState = new int[1];

  /**
   * When the active pointer lies in the box it is spent, so one tap hits once.
   */
  public static final boolean hitByShot(int x, int y, int width, int height) {
    int pointer = activePointer;
    if (pointer < 0) {
      return false;
    }
    int px = pointerX[pointer] / 10;
    int py = pointerY[pointer] / 10;
    if (px < x || px >= x + width || py < y || py >= y + height) {
      return false;
    }
    pointerState[pointer] = 3;
    activePointer = -1;
    return true;
  }

  /**
   * A tap in the box is lost.
   */
  public static final void blockShots(int x, int y, int width, int height) {
    hitByShot(x, y, width, height);
  }
}
