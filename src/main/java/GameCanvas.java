import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the level, the player and the view, and runs a tick about every 50 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
  // Levels are data resources 1..LEVELS; after the last comes the first.
  public static final int LEVELS = 2;
  public static long now;
  public static int levelWidth;
  public static int levelHeight;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  // Top of the floor row.
  public static int groundY;
  public static int shake;
  public static Random random = new Random();
  public static boolean levelDone;
  // 3 means the level is complete and the next one loads.
  public static int levelState;
  public static boolean targetDestroyed;
  public static int renderMode;
  public static Image projectileImage;
  public static int columns;
  public static byte[] cells;
  public static Vector sprites = new Vector();
  public static Layer layer;
  public static int level;
  public static int health;
  public static long hurtTime;
  public ResourceLoader loader = new ResourceLoader();
  public Image playerImage;
  public Image tileImage;
  // -1 walks left, 1 right, 0 stands.
  public int walk;
  public long pausedAt;
  public boolean running = true;

  public GameCanvas() {
    playerImage = loader.loadImage(1);
    Collision.playerHeight = playerImage.getHeight();
    tileImage = loader.loadImage(9);
    ImageBank.effectSheet = loader.loadImage(10);
    projectileImage = loader.loadImage(4);
    new ProjectilePool(this);
    viewWidth = getWidth();
    viewHeight = getHeight();
    loadLevel(1);
  }

  /**
   * A level: columns, rows, one byte a cell (0 open), the player's start column, a count of sprite
   * records, each a kind (the sprite's image id) and its constructor's numbers, then the layer's
   * kind (1 LevelScene, 2 ScrollLayer) and the layer's own bytes.
   */
  public final void loadLevel(int number) {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(loader.loadBytes(number)));
    try {
      level = number;
      columns = in.readUnsignedByte();
      cells = new byte[columns * in.readUnsignedByte()];
      in.readFully(cells);
      levelWidth = columns * 22;
      levelHeight = cells.length / columns * 22;
      groundY = levelHeight - 22;
      Collision.playerX = in.readUnsignedByte() * 22 + 4;
      Collision.playerY = groundY - Collision.playerHeight;
      health = 100;
      hurtTime = -1000;
      sprites.removeAllElements();
      for (int count = in.readUnsignedByte(); count > 0; --count) {
        int kind = in.readUnsignedByte();
        Image image = loader.loadImage(kind);
        int column = in.readUnsignedByte();
        // A ghost's second number is its delay in seconds, the others' their row.
        int row = in.readUnsignedByte();
        if (kind == 3) {
          sprites.addElement(new Ghost(image, column, row));
        } else if (kind == 6) {
          sprites.addElement(new Turret(image, column, row, in.readUnsignedShort()));
        } else {
          int direction = in.readUnsignedByte();
          int step = in.readUnsignedByte();
          int minColumn = in.readUnsignedByte();
          int maxColumn = in.readUnsignedByte();
          sprites.addElement(kind == 2 ? new PatrolSprite(image, column, row, direction, step, minColumn, maxColumn) : new Hopper(image, column, row, direction, step, minColumn, maxColumn));
        }
      }
      ProjectilePool.reset();
      if (layer != null) {
        layer.release();
      }
      layer = in.readUnsignedByte() == 1 ? new LevelScene(loader) : new ScrollLayer(loader);
      levelDone = false;
      levelState = 0;
      layer.load(in);
      shake = 0;
      follow();
    } catch (IOException e) {
      throw new RuntimeException("level " + number + ": " + e);
    }
  }

  public final void run() {
    while (running) {
      long start = System.currentTimeMillis();
      boolean playing;
      // A pause waits for the tick in progress, and no tick starts while paused.
      synchronized (this) {
        playing = pausedAt == 0;
        if (playing) {
          now = start;
          tick();
        }
      }
      if (playing) {
        repaint();
        serviceRepaints();
      }
      try {
        Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
        running = false;
      }
    }
  }

  public final void tick() {
    movePlayer(walk * 4);
    // Backwards, so a sprite may remove itself during its update.
    for (int i = sprites.size() - 1; i >= 0; --i) {
      Sprite sprite = (Sprite) sprites.elementAt(i);
      sprite.update();
      if (!sprite.removed && TouchInput.hitByShot(sprite.x, sprite.y, sprite.width, sprite.height)) {
        sprite.hit();
      }
    }
    ProjectilePool.update();
    layer.update();
    // A tap that was let go is over once a tick has seen it.
    if (TouchInput.pointerState[0] == 2) {
      TouchInput.activePointer = -1;
    }
    follow();
    if (levelDone) {
      levelState = 3;
    }
    if (levelState == 3) {
      loadLevel(level % LEVELS + 1);
    } else if (health <= 0) {
      loadLevel(level);
    }
  }

  /**
   * Keeps the view on the player inside the level; shake jitters it and runs down by one a tick.
   */
  public final void follow() {
    viewX = Math.max(0, Math.min(Collision.playerX + 7 - viewWidth / 2, levelWidth - viewWidth));
    viewY = Math.max(0, Math.min(Collision.playerY + Collision.playerHeight / 2 - viewHeight / 2, levelHeight - viewHeight));
    if (shake > 0) {
      viewX += random.nextInt(2 * shake + 1) - shake;
      viewY += random.nextInt(2 * shake + 1) - shake;
      --shake;
    }
  }

  public static final void movePlayer(int distance) {
    Collision.playerX = Math.max(0, Math.min(Collision.playerX + distance, levelWidth - 14));
  }

  /**
   * Costs amount and pushes the player a tile away from the attacker's centre. For a second after a
   * hit further hits cost nothing. At no health the level starts again on this tick's end.
   */
  public static final void damagePlayer(int amount, int x, int width) {
    if (now - hurtTime < 1000) {
      return;
    }
    hurtTime = now;
    health -= amount;
    movePlayer(Collision.playerX + 7 < x + width / 2 ? -22 : 22);
  }

  public static final void removeSprite(Sprite sprite) {
    sprites.removeElement(sprite);
  }

  public final synchronized void resume() {
    long delta = System.currentTimeMillis() - pausedAt;
    for (int i = 0; i < sprites.size(); ++i) {
      ((Sprite) sprites.elementAt(i)).addTime(delta);
    }
    layer.addTime(delta);
    pausedAt = 0;
  }

  public final synchronized void pause() {
    pausedAt = System.currentTimeMillis();
  }

  protected final void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    walk = action == LEFT ? -1 : action == RIGHT ? 1 : 0;
    movePlayer(walk * 4);
  }

  protected final void keyReleased(int keyCode) {
    walk = 0;
  }

  protected final void pointerPressed(int x, int y) {
    TouchInput.pointerX[0] = (x + viewX) * 10;
    TouchInput.pointerY[0] = (y + viewY) * 10;
    TouchInput.pointerState[0] = 1;
    TouchInput.activePointer = 0;
  }

  protected final void pointerReleased(int x, int y) {
    if (TouchInput.pointerState[0] == 1) {
      TouchInput.pointerState[0] = 2;
    }
  }

  protected final void paint(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    for (int i = 0; i < cells.length; ++i) {
      if (cells[i] != 0) {
        graphics.drawImage(tileImage, i % columns * 22 - viewX, i / columns * 22 - viewY, 0);
      }
    }
    layer.paintActors(graphics);
    for (int i = 0; i < sprites.size(); ++i) {
      ((Sprite) sprites.elementAt(i)).paintIfActive(graphics);
    }
    graphics.drawImage(playerImage, Collision.playerX - viewX, Collision.playerY - viewY, 0);
    ProjectilePool.paint(graphics);
    layer.paintEffects(graphics);
    layer.paintHud(graphics);
  }
}
