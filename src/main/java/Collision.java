/**
 * The player's box: 14 px wide and as high as the player's image.
 */
public final class Collision {
  public static int playerX;
  public static int playerY;
  public static int playerHeight;

  public static final boolean touchesPlayer(int x, int y, int width, int height) {
    return x < playerX + 14 && playerX < x + width && y < playerY + playerHeight && playerY < y + height;
  }
}
