/*
 * Starts the real MIDlet headless and pauses its loop, so each test drives the game alone: a fresh
 * level one, a clock moved 50 ms per step, a tick under the canvas lock and a paint to an
 * off-screen image. Game state lives in static fields, so tests set them directly to place the
 * player, shorten timers or force a shot. Taps are given in level coordinates and turned into
 * screen coordinates with the current view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the real MIDlet in the headless emulator, pauses its loop and plays ticks by hand, each
 * followed by a paint as the loop does.
 */
public class GameTest {
  static GameCanvas canvas;
  static Image screen;
  static Graphics graphics;

  @BeforeClass
  public static void startTheGame() throws Exception {
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GW"});
    // Waits up to 200 × 50 ms, ten seconds, for startApp on the emulator's side to build the
    // canvas.
    for (int i = 0; i < 200 && (GW.gw == null || GW.gw.canvas == null); ++i) {
      Thread.sleep(50);
    }
    canvas = GW.gw.canvas;
    // Pausing sets pausedAt, so the game's own thread skips ticks and repaints from here on.
    GW.gw.pauseApp();
    screen = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
    graphics = screen.getGraphics();
  }

  @Before
  public void loadLevelOne() {
    GameCanvas.now = System.currentTimeMillis();
    // Reloads level one before each test, resetting health, the player, the sprites, the
    // projectiles and the layer.
    canvas.loadLevel(1);
  }

  static void step() {
    // One tick's worth of game time; damagePlayer's one-second grace is measured against this
    // clock.
    GameCanvas.now += 50;
    // Locks the canvas as run does, so no pause or resume can interleave with the tick.
    synchronized (canvas) {
      canvas.tick();
    }
    canvas.paint(graphics);
  }

  static Sprite find(Class<?> kind) {
    for (int i = 0; i < GameCanvas.sprites.size(); ++i) {
      if (kind.isInstance(GameCanvas.sprites.elementAt(i))) {
        return (Sprite) GameCanvas.sprites.elementAt(i);
      }
    }
    return null;
  }

  static void tap(int levelX, int levelY) {
    // pointerPressed adds the view offset back, so subtracting it here lands the tap on the given
    // level point; the release changes state 1 to 2, so a tap that hits nothing is cleared by the
    // next tick.
    canvas.pointerPressed(levelX - GameCanvas.viewX, levelY - GameCanvas.viewY);
    canvas.pointerReleased(levelX - GameCanvas.viewX, levelY - GameCanvas.viewY);
  }

  @Test
  public void levelOneHoldsEachEnemyKindAndTheLevelSceneAndTicksMoveThem() {
    assertTrue(GameCanvas.layer instanceof LevelScene);
    Sprite patrol = find(PatrolSprite.class);
    Sprite hopper = find(Hopper.class);
    assertTrue(find(Ghost.class) != null && find(Turret.class) != null);
    int patrolX = patrol.x;
    int hopperX = hopper.x;
    step();
    assertTrue(patrol.x != patrolX && hopper.x != hopperX);
  }

  @Test
  public void walkingMovesThePlayerToTheLevelsEndsAndTheViewFollows() {
    // With hurtTime far ahead, now - hurtTime is negative and damagePlayer returns at once, so no
    // contact pushes the player during the walk.
    GameCanvas.hurtTime = Long.MAX_VALUE / 2;
    canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
    for (int i = 0; i < 100; ++i) {
      step();
    }
    canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
    assertEquals(GameCanvas.levelWidth - 14, Collision.playerX);
    assertEquals(GameCanvas.levelWidth - GameCanvas.viewWidth, GameCanvas.viewX);
    canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
    canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
    // The press moves 4 px at once and the release stops the walk before any tick: levelWidth - 14
    // - 4.
    assertEquals(GameCanvas.levelWidth - 18, Collision.playerX);
    // A shake of 3 jitters the view by up to 3 px each way and drops by one per tick, so three
    // steps end at 0.
    GameCanvas.shake = 3;
    int shaken = 0;
    for (int i = 0; i < 3; ++i) {
      step();
      shaken += Math.abs(GameCanvas.viewX - (GameCanvas.levelWidth - GameCanvas.viewWidth));
    }
    assertTrue(shaken > 0);
    assertEquals(0, GameCanvas.shake);
  }

  @Test
  public void contactCostsAPushAndAGraceSecondAndEmptyHealthRestartsTheLevel() {
    Sprite patrol = find(PatrolSprite.class);
    int x = patrol.x - 10;
    Collision.playerX = x;
    step();
    // Contact is expected to cost 33; the player's centre, x + 7, lies left of the patrol's
    // centre, so the push is -22.
    assertEquals(67, GameCanvas.health);
    assertEquals(x - 22, Collision.playerX);
    Collision.playerX = patrol.x;
    step();
    assertEquals(67, GameCanvas.health);
    // Past the grace second, a further 33 empties health and the tick reloads the level: full
    // health, the start column 4 giving 4 × 22 + 4, and new sprites.
    GameCanvas.now += 1000;
    GameCanvas.health = 33;
    Collision.playerX = patrol.x + 2;
    step();
    assertEquals(100, GameCanvas.health);
    assertEquals(4 * 22 + 4, Collision.playerX);
    assertNotSame(patrol, find(PatrolSprite.class));
  }

  @Test
  public void patrolWaitsTwoSecondsAtItsBoundThenTurns() {
    PatrolSprite patrol = (PatrolSprite) find(PatrolSprite.class);
    Collision.playerX = 0;
    // waitStart stays -1 until the patrol reaches a bound.
    while (patrol.waitStart == -1) {
      step();
    }
    int x = patrol.x;
    // Forty steps are 2000 ms, through which the patrol must hold still; flip 2 is the mirror
    // transform handed to drawRegion.
    for (int i = 0; i < 40; ++i) {
      step();
    }
    assertEquals(x, patrol.x);
    assertEquals(patrol.minX, x);
    step();
    step();
    assertTrue(patrol.x > x);
    assertEquals(2, patrol.flip);
  }

  @Test
  public void hopperTurnsBeforeItLeavesItsColumns() {
    Hopper hopper = (Hopper) find(Hopper.class);
    int facing = hopper.facing;
    boolean turned = false;
    for (int i = 0; i < 40; ++i) {
      step();
      assertTrue(hopper.x >= hopper.minX && hopper.x <= hopper.maxX);
      turned |= hopper.facing == -facing;
    }
    assertTrue(turned);
  }

  @Test
  public void aTapHitsTheEnemyUnderItOnceAndItFallsOutOfTheLevel() {
    Sprite hopper = find(Hopper.class);
    int count = GameCanvas.sprites.size();
    // A tap 20 px left of the hopper misses, and the tick clears the released pointer.
    tap(hopper.x - 20, hopper.y + 4);
    step();
    assertFalse(hopper.removed);
    assertEquals(-1, TouchInput.activePointer);
    // A tap on the centre hits: the pointer is spent (state 3) and the hopper starts its fall,
    // which speeds up by one per tick until update removes it below the level.
    tap(hopper.x + hopper.width / 2, hopper.y + hopper.height / 2);
    step();
    assertTrue(hopper.removed);
    assertEquals(4, hopper.frame);
    assertEquals(3, TouchInput.pointerState[0]);
    for (int i = 0; i < 20; ++i) {
      step();
    }
    assertEquals(count - 1, GameCanvas.sprites.size());
    assertFalse(GameCanvas.sprites.contains(hopper));
  }

  @Test
  public void tenTapsKillAPawnAndWithBothDeadTheNextLevelLoads() {
    for (int pawn = 0; pawn < 2; ++pawn) {
      for (int i = 0; i < 10; ++i) {
        // Each tap is expected to take a tenth of the bar: i = 0 gives the full sheet width, i = 5
        // half of it.
        assertEquals(LevelScene.barSheet.getWidth() * (20 - 2 * i) / 20, LevelScene.barWidth[pawn]);
        tap(LevelScene.pawnX[pawn] + 2, LevelScene.pawnY[pawn] + 2);
        step();
      }
      assertEquals(0, LevelScene.lives[pawn]);
      assertEquals(0, LevelScene.barWidth[pawn]);
    }
    // Up to 200 steps, ten seconds, for the layer to finish; loadLevel(1 % 2 + 1) loads level two,
    // a ScrollLayer.
    for (int i = 0; i < 200 && GameCanvas.level == 1; ++i) {
      step();
    }
    assertTrue(GameCanvas.layer instanceof ScrollLayer);
  }

  @Test
  public void aBrickFallsToTheFloorRowBeforeItExplodes() {
    int column = -1;
    while (column < 0) {
      step();
      for (int i = 5; i < 12; ++i) {
        if (LevelScene.brickState[i] < 62000) {
          column = i;
        }
      }
    }
    while (LevelScene.brickState[column] < 62000) {
      step();
    }
    // The brick's bottom must have reached the top of the floor row, and its landing must have
    // shaken the view.
    assertTrue(LevelScene.brickY[column] + LevelScene.brickHeight >= GameCanvas.groundY);
    assertTrue(GameCanvas.shake > 0);
  }

  @Test
  public void aTurretShotStopsAtTheWallAndLeavesAtTheLevelsEdge() {
    Turret turret = (Turret) find(Turret.class);
    // Only the turret is kept, so no other enemy touches the player while shots fly.
    GameCanvas.sprites.removeAllElements();
    GameCanvas.sprites.addElement(turret);
    Collision.playerX = 10 * 22;
    // Moving lastShot back by a whole interval makes the turret due to fire at once.
    turret.lastShot -= turret.interval;
    int lowestX = Integer.MAX_VALUE;
    for (int i = 0; i < 20; ++i) {
      step();
      if (ProjectilePool.states[0] != 0) {
        lowestX = Math.min(lowestX, ProjectilePool.xs[0]);
      }
    }
    assertTrue(lowestX > 12 * 22);
    assertEquals(0, ProjectilePool.states[0]);
    assertEquals(100, GameCanvas.health);
    Collision.playerX = 15 * 22;
    turret.lastShot -= turret.interval;
    step();
    Collision.playerX = 13 * 22;
    while (ProjectilePool.states[0] == 0) {
      step();
    }
    // A new shot starts 11 px past the turret's right edge.
    assertEquals(turret.x + turret.width + 11, ProjectilePool.xs[0]);
    while (ProjectilePool.states[0] != 0) {
      step();
    }
    assertTrue(ProjectilePool.xs[0] > GameCanvas.levelWidth);
    assertEquals(100, GameCanvas.health);
  }

  @Test
  public void aDelayThatPassesDuringAPauseDoesNotExpire() {
    Ghost ghost = (Ghost) find(Ghost.class);
    GW.gw.pauseApp();
    // The pause has lasted a whole delay, and half the delay had passed before it.
    canvas.pausedAt -= ghost.delayMs;
    ghost.leapStart = canvas.pausedAt - ghost.delayMs / 2;
    // startApp calls resume, which adds the pause's length to each sprite's timers; pausing again
    // stops the loop.
    GW.gw.startApp();
    GW.gw.pauseApp();
    GameCanvas.now = System.currentTimeMillis();
    step();
    // Half the delay is still left after the pause, so the ghost has not changed state.
    assertEquals(0, ghost.state);
    GameCanvas.now += ghost.delayMs / 2;
    step();
    assertEquals(1, ghost.state);
  }

  @Test
  public void theSoundCommandTurnsTheSoundOffAndOn() {
    assertTrue(GW.gw.sound);
    // commandAction reads neither argument, so a null command is enough.
    GW.gw.commandAction(null, canvas);
    assertFalse(GW.gw.sound);
    GW.gw.commandAction(null, canvas);
    assertTrue(GW.gw.sound);
  }

  @Test
  public void theIconTakesTapsFortyHeadTapsDropTheChainOntoTheFloorAndLevelOneFollows() {
    canvas.loadLevel(2);
    step();
    // A countdown of 1 brings the icon on without the usual wait.
    ScrollLayer.countdown = 1;
    while (ScrollLayer.iconFrame != 1 || ScrollLayer.stateTimer != 1) {
      step();
    }
    tap(ScrollLayer.scrollX + ScrollLayer.segmentStep - 86 + ScrollLayer.iconFrameWidth / 2, ScrollLayer.scrollY + 11 + ScrollLayer.iconHeight / 2);
    step();
    assertEquals(3, TouchInput.pointerState[0]);
    // The icon tap is expected to set the chain's bar to 40, one per head tap that follows.
    assertEquals(40, ScrollLayer.barLength);
    for (int i = 0; i < 40; ++i) {
      tap(ScrollLayer.scrollX + ScrollLayer.segmentStep - 34 + 4, ScrollLayer.scrollY - 8 + 2);
      step();
    }
    assertEquals(2, ScrollLayer.state);
    int[] pixel = new int[1];
    // Reads back the pixel painted at the first segment, in screen coordinates.
    screen.getRGB(pixel, 0, 1, ScrollLayer.xPositions[0] - 34 + 2 - GameCanvas.viewX, ScrollLayer.yPositions[0] - 8 + 2 - GameCanvas.viewY, 1, 1);
    assertEquals(0xc040c0, pixel[0] & 0xffffff);
    while (!ScrollLayer.landed) {
      step();
    }
    // The first segment's bottom rests on the top of the floor row.
    assertEquals(GameCanvas.groundY, ScrollLayer.yPositions[0] + ScrollLayer.segmentHeight);
    // After level two, level % 2 + 1 loads level one again, a LevelScene.
    for (int i = 0; i < 100 && GameCanvas.level == 2; ++i) {
      step();
    }
    assertTrue(GameCanvas.layer instanceof LevelScene);
  }
}
