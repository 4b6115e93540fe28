import javax.microedition.lcdui.Image;

/**
 * Images shared by several parts, loaded once by the game canvas.
 */
public final class ImageBank {
  // Eight 22 px explosion and hit frames in a row.
  public static Image effectSheet;
}
