/*
 * Loads images and data bytes by numeric id from the application's resources, turning an
 * IOException into a RuntimeException that names the resource. loadBytes copies the stream through
 * a 256-byte buffer until read returns no more bytes, then closes it and returns the collected
 * bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources, one file each, named by id: images as /id.png, data as /id.bin.
 */
public final class ResourceLoader {
  public final Image loadImage(int id) {
    try {
      return Image.createImage("/" + id + ".png");
    } catch (IOException e) {
      throw new RuntimeException("image " + id + ": " + e);
    }
  }

  public final byte[] loadBytes(int id) {
    try {
      InputStream in = getClass().getResourceAsStream("/" + id + ".bin");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      for (int count; (count = in.read(buffer)) > 0;) {
        out.write(buffer, 0, count);
      }
      in.close();
      return out.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException("data " + id + ": " + e);
    }
  }
}
