/*
 * Runs a duel between two pawns on the left and right that take turns jumping; each landing sends
 * bricks falling over half of the brick columns. Touching a pawn costs it lives, shown as two
 * shrinking bars. update() checks touches, then advances phase: 1 left pawn jumps, 2 its bricks
 * fall, 3 right pawn jumps, 4 its bricks fall, 5 marks the level done, 6 idles. All state is
 * static, so the constructor must run before load(), and load() before update() or painting;
 * release() drops the arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene extends Layer {
  public static Image pawnSheet;
  public static Image brickImage;
  public static Image effectSheet;
  public static Image barSheet;
  /**
   * The pawn sheet holds three frames side by side: 0 standing, 1 crouching, 2 airborne or hit.
   */
  public static int pawnFrameWidth;
  public static int pawnHeight;
  public static int brickWidth;
  public static int brickHeight;
  public static int effectWidth;
  public static int effectHeight;
  public static int columns;
  /**
   * Half the columns, rounded down, is how many bricks one landing drops.
   */
  public static int halfColumns;
  public static int originX;
  public static int cellWidth;
  public static int brickOffsetX;
  public static int brickOffsetY;
  public static int hitX;
  public static int hitY;
  /**
   * -2 means no hit effect; -1 means a touch just landed; 0..7 are hit-effect frames.
   */
  public static int hitState;
  public static int hitIndex;
  public static int barRowHeight;
  public static int[] brickX;
  public static int[] brickY;
  public static int[] brickStartX;
  // Below 62000 a brick is falling; 62000..62007 are explosion frames; 62008 means idle.
  public static int[] brickState;
  public static int[] brickTopSpeed;
  public static int[] lives;
  public static int[] barWidth;
  public static int[] barOffset;
  public static int[] pawnX;
  public static int[] pawnY;
  public static int[] pawnFrame;
  public static int[] pawnVelocity;
  public static int[] pawnOffset;
  public static boolean[] pawnDead;
  /**
   * Values 1 to 6, stepped through in update().
   */
  public static int phase;
  /**
   * Step within a jump: 0 set up, 1 stand one second, 2 crouch half a second, 3 airborne.
   */
  public static int subPhase;
  public static int blinkTick = 0;
  public static int blinkFrame = 0;
  public static long phaseStartTime;

  public LevelScene(ResourceLoader loader) {
    pawnSheet = loader.loadImage(8);
    pawnFrameWidth = pawnSheet.getWidth() / 3;
    pawnHeight = pawnSheet.getHeight();
    brickImage = loader.loadImage(7);
    brickWidth = brickImage.getWidth();
    brickHeight = brickImage.getHeight();
    effectSheet = ImageBank.effectSheet;
    // The effect sheet holds 8 frames in a row, matching explosion states 62000..62007 and hit
    // frames 0..7.
    effectWidth = effectSheet.getWidth() / 8;
    effectHeight = effectSheet.getHeight();
    barSheet = loader.loadImage(23);
    // The bar sheet holds two rows, swapped by blinkFrame so the bars blink.
    barRowHeight = barSheet.getHeight() / 2;
    // Centers the brick inside an effect frame so an explosion frame drawn at the brick minus these
    // offsets covers it.
    brickOffsetX = (effectWidth - brickWidth) / 2;
    brickOffsetY = (effectHeight - brickHeight) / 2;
    cellWidth = brickImage.getWidth() + 2;
    // Fits as many whole cells as the level width allows and splits the leftover margin evenly;
    // for example a 176-pixel level with 20-pixel bricks gives 22-pixel cells, 8 columns, 4 per
    // drop and originX 0.
    columns = GameCanvas.levelWidth / cellWidth;
    halfColumns = columns / 2;
    originX = (GameCanvas.levelWidth - columns * cellWidth) / 2;
    brickX = new int[columns];
    brickY = new int[columns];
    brickState = new int[columns];
    brickTopSpeed = new int[columns];
    brickStartX = new int[columns];

    for(int i = 0; i < columns; ++i) {
      brickX[i] = originX + i * cellWidth;
      brickStartX[i] = originX + i * cellWidth;
    }

    lives = new int[2];
    barWidth = new int[2];
    barOffset = new int[2];
    pawnFrame = new int[2];
    pawnDead = new boolean[2];
    pawnX = new int[2];
    pawnY = new int[2];
    pawnVelocity = new int[2];
    pawnOffset = new int[2];
  }

  public final void release() {
    pawnSheet = null;
    brickImage = null;
    effectSheet = null;
    barSheet = null;
    brickX = null;
    brickY = null;
    brickState = null;
    brickTopSpeed = null;
    pawnX = null;
    pawnY = null;
    lives = null;
    barWidth = null;
    barOffset = null;
    pawnFrame = null;
    pawnDead = null;
    pawnVelocity = null;
    pawnOffset = null;
  }

  public final void load(DataInputStream stream) {
    try {
      // Each pawn takes two bytes, tile column then row; x centers it in the 22-pixel tile and y
      // puts its bottom one pixel above the tile's bottom edge. A failed read leaves the remaining
      // positions at their previous values.
      pawnX[0] = stream.readUnsignedByte() * 22 + (22 - pawnFrameWidth) / 2;
      pawnY[0] = stream.readUnsignedByte() * 22 + 22 - 1 - pawnHeight;
      pawnX[1] = stream.readUnsignedByte() * 22 + (22 - pawnFrameWidth) / 2;
      pawnY[1] = stream.readUnsignedByte() * 22 + 22 - 1 - pawnHeight;
    } catch (Exception ignored) {
    }

    phase = 1;
    subPhase = 0;

    for(int i = 0; i < 2; ++i) {
      // Twenty lives at two per touch means ten touches defeat a pawn.
      lives[i] = 20;
      pawnFrame[i] = 0;
      pawnVelocity[i] = 0;
      pawnOffset[i] = 0;
      barWidth[i] = barSheet.getWidth();
      barOffset[i] = 0;
      pawnDead[i] = false;
    }

    for(int i = 0; i < columns; ++i) {
      // Every brick starts idle, so nothing falls until the first landing.
      brickState[i] = 62008;
    }

    GameCanvas.levelDone = false;
    hitState = -2;
    hitIndex = -1;
  }

  public final void addTime(long delta) {
    phaseStartTime += delta;
  }

  /**
   * Returns the index of the pawn the active pointer is touching, or -1; update() ignores the
   * result and relies on the side effects.
   */
  private static int checkTouch() {
    int pointer = TouchInput.activePointer;
    if (pointer > -1) {
      // Pointer coordinates are divided by 10 before being compared with pawn positions. The box
      // accepts pawnX..pawnX+pawnFrameWidth-1.
      int px = TouchInput.pointerX[pointer] / 10;
      int py = TouchInput.pointerY[pointer] / 10;

      for(int i = 0; i < 2; ++i) {
        if (lives[i] > 0 && px > pawnX[i] - 1 && px < pawnX[i] + pawnFrameWidth && py > pawnY[i] - 1 && py < pawnY[i] + pawnHeight) {
          // Marks the pointer as used and clears activePointer, so one press damages a pawn only
          // once.
          TouchInput.pointerState[pointer] = 3;
          TouchInput.activePointer = -1;
          lives[i] -=2;
          hitX = px - effectWidth / 2;
          hitY = py - effectHeight / 2;
          // -1 lets update() step the effect to frame 0 on the next tick.
          hitState = -1;
          hitIndex = i;
          if (lives[i] < 0) {
            lives[i] = 0;
          }

          // At zero lives the pawn is flagged dead and given an upward velocity of -8, which
          // update() turns into a fall off the screen.
          if (lives[i] < 1) {
            SoundHolder.player.play(8, GW.gw.sound);
            pawnDead[i] = true;
            pawnVelocity[i] = -8;
          }

          // The bar shrinks in proportion to lives; for example a 60-pixel bar at 14 lives is 60 *
          // 14 / 20 = 42 pixels. The right pawn's bar takes the right-hand part of the image so it
          // shrinks toward the screen edge.
          barWidth[i] = barSheet.getWidth() * lives[i] / 20;
          barOffset[i] = i == 0 ? 0 : barSheet.getWidth() - barWidth[i];
          return i;
        }
      }
    }

    return -1;
  }

  /**
   * Advances one tick of the given pawn's jump and returns true while it is still running; the
   * caller moves on when it returns false.
   */
  private static boolean jumpPawn(int side) {
    // A dead pawn reports done at once, so the phase moves straight to dropping.
    if (pawnDead[side]) {
      return false;
    } else {
      boolean running = true;
      if (subPhase == 0) {
        subPhase = 1;
        pawnFrame[side] = 0;
        // phaseStartTime is shared by both pawns; only one jumps at a time, so they never race for
        // it.
        phaseStartTime = GameCanvas.now;
        pawnVelocity[side] = 0;
        pawnOffset[side] = 0;
      } else if (subPhase == 1) {
        if (GameCanvas.now - phaseStartTime > 1000L) {
          subPhase = 2;
          pawnFrame[side] = 1;
          phaseStartTime = GameCanvas.now;
        }
      } else if (subPhase == 2) {
        if (GameCanvas.now - phaseStartTime > 500L) {
          subPhase = 3;
          pawnVelocity[side] = -8;
          pawnFrame[side] = 2;
        }
      } else if (subPhase == 3) {
        int startSpeed = 0;
        int column = 0;
        // Velocity grows before it is applied, so offsets follow -7, -6, ..., 7 and sum to zero;
        // the next step of 8 makes the offset positive, ending the jump after 16 airborne ticks.
        ++pawnVelocity[side];
        pawnOffset[side] += pawnVelocity[side];
        if (pawnOffset[side] > 0) {
          SoundHolder.player.play(2, GW.gw.sound);
          GameCanvas.shake = 4 + GameCanvas.random.nextInt(3);
          running = false;
          subPhase = 0;
          pawnFrame[side] = 0;
          pawnVelocity[side] = 0;
          pawnOffset[side] = 0;

          // Side 0 fills columns from the left, side 1 the mirrored columns from the right.
          // Columns advance by 1 or 2 at random, wrapping around, and each brick gets a random top
          // speed of 8 to 13.
          for(int n = 0; n < halfColumns; ++n) {
            int index = side == 0 ? column : columns - column - 1;
            brickTopSpeed[index] = 8 + GameCanvas.random.nextInt(6);
            brickState[index] = startSpeed;
            brickY[index] = 0;
            // Later bricks start with more negative speeds (0, -2, -4, ...), so they first rise
            // above the top and reach the ground later, spreading out the impacts.
            startSpeed -= 2;
            column += 1 + GameCanvas.random.nextInt(2);
            column %= columns;
          }
        }
      }

      return running;
    }
  }

  /**
   * Steps every falling or exploding brick one tick and returns true while any brick is still
   * busy, which is what keeps phase 2 or 4 going.
   */
  private static boolean dropBricks() {
    boolean active = false;

    for(int i = 0; i < columns; ++i) {
      if (brickState[i] < 62000) {
        active = true;
        // Speed accelerates by 1 per tick up to the brick's own brickTopSpeed cap.
        if (brickState[i] < brickTopSpeed[i]) {
          ++brickState[i];
        }

        brickY[i] += brickState[i];
        // Blocking is tested only once the brick moves downward; a brick still rising with
        // negative speed passes through.
        boolean alive = !(brickState[i] >= 1 && HitTester.blocked(brickX[i], brickY[i], brickWidth, brickHeight, 4, brickState[i]));
        if (alive && brickY[i] <= GameCanvas.levelHeight) {
          if (Collision.touchesPlayer(brickX[i], brickY[i], brickWidth, brickHeight)) {
            GameCanvas.damagePlayer(33, brickX[i], brickWidth);
            brickState[i] = 62000;
            GameCanvas.shake = 2 + GameCanvas.random.nextInt(3);
          }
        } else {
          brickState[i] = 62000;
          GameCanvas.shake = 2 + GameCanvas.random.nextInt(3);
          // Explosion damage uses the full effect frame, which is larger than the brick.
          if (Collision.touchesPlayer(brickX[i] - brickOffsetX, brickY[i] - brickOffsetY, effectWidth, effectHeight)) {
            GameCanvas.damagePlayer(33, brickX[i] - brickOffsetX, effectWidth);
          }
        }
      } else if (brickState[i] < 62008) {
        // Explosion frames advance one per tick; reaching 62008 makes the column idle again.
        ++brickState[i];
        active = true;
      }
    }

    return active;
  }

  public final void update() {
    // blinkFrame flips every fifth tick, swapping the bar sheet rows.
    ++blinkTick;
    if (blinkTick > 4) {
      blinkTick = 0;
      blinkFrame = 1 - blinkFrame;
    }

    if (hitState > -2) {
      ++hitState;
      if (hitState > 7) {
        hitState = -2;
        hitIndex = -1;
      }
    }

    // A defeated pawn drifts off its own side while its vertical offset follows a gravity arc; the
    // flag clears once it is fully off the level.
    if (pawnDead[0]) {
      --pawnX[0];
      ++pawnVelocity[0];
      pawnOffset[0] += pawnVelocity[0];
      if (pawnX[0] + pawnFrameWidth < 0) {
        pawnDead[0] = false;
      }
    }

    if (pawnDead[1]) {
      ++pawnX[1];
      ++pawnVelocity[1];
      pawnOffset[1] += pawnVelocity[1];
      if (pawnX[1] > GameCanvas.levelWidth) {
        pawnDead[1] = false;
      }
    }

    checkTouch();
    if (phase == 1) {
      if (!jumpPawn(0)) {
        phase = 2;
      }
    } else if (phase == 2) {
      if (!dropBricks()) {
        // Turns are chosen by bar width, which is zero only at zero lives, so a defeated pawn is
        // skipped and the other keeps jumping; with both at zero the level ends.
        if (barWidth[1] > 0) {
          phase = 3;
        } else if (barWidth[0] > 0) {
          phase = 1;
        } else {
          phase = 5;
        }
      }
    } else if (phase == 3) {
      if (!jumpPawn(1)) {
        phase = 4;
      }
    } else if (phase == 4) {
      if (!dropBricks()) {
        if (barWidth[0] > 0) {
          phase = 1;
        } else if (barWidth[1] > 0) {
          phase = 3;
        } else {
          phase = 5;
        }
      }
    } else if (phase == 5) {
      // Phase 6 has no branch, so the scene stops advancing after setting the done flag.
      GameCanvas.levelDone = true;
      phase = 6;
    }
  }

  public final void paintActors(Graphics graphics) {
    int viewX = GameCanvas.viewX;
    int viewY = GameCanvas.viewY;
    int viewHeight = GameCanvas.viewHeight;
    int viewWidth = GameCanvas.viewWidth;

    for(int i = 0; i < 2; ++i) {
      int drawY = pawnY[i] + pawnOffset[i];
      if ((pawnX[i] + pawnFrameWidth - viewX > 0 || pawnX[i] - viewX < viewWidth) && (drawY + pawnHeight - viewY > 0 || drawY - viewY < viewHeight)) {
        int frame = pawnFrame[i];
        // A pawn shows the airborne frame while its hit effect plays.
        if (hitIndex == i) {
          frame = 2;
        }

        // Transform 2 mirrors the left pawn so the two face each other.
        graphics.drawRegion(pawnSheet, frame * pawnFrameWidth, 0, pawnFrameWidth, pawnHeight, i == 0 ? 2 : 0, pawnX[i] - viewX, drawY - viewY, 0);
      }
    }
  }

  public final void paintEffects(Graphics graphics) {
    int viewX = GameCanvas.viewX;
    int viewY = GameCanvas.viewY;
    int viewHeight = GameCanvas.viewHeight;
    int viewWidth = GameCanvas.viewWidth;

    for(int i = 0; i < columns; ++i) {
      if (brickState[i] < 62000) {
        if ((brickX[i] + brickWidth - viewX > 0 || brickX[i] - viewX < viewWidth) && (brickY[i] + brickHeight - viewY > 0 || brickY[i] - viewY < viewHeight)) {
          graphics.drawImage(brickImage, brickX[i] - viewX, brickY[i] - viewY, 0);
        }
      } else if (brickState[i] < 62008) {
        int drawX = brickX[i] - brickOffsetX;
        int drawY = brickY[i] - brickOffsetY;
        if ((drawX + brickWidth - viewX > 0 || drawX - viewX < viewWidth) && (drawY + brickHeight - viewY > 0 || drawY - viewY < viewHeight)) {
          // The explosion frame is the state minus 62000, drawn shifted so it stays centered on
          // the brick.
          graphics.drawRegion(effectSheet, (brickState[i] - 62000) * effectWidth, 0, effectWidth, effectHeight, 0, drawX - viewX, drawY - viewY, 0);
        }
      }
    }

    // Only states 0..7 draw; -1 waits one tick for update() to advance it.
    if (hitState > -1 && hitState < 8) {
      if (hitX + brickWidth - viewX > 0 || hitX - viewX < viewWidth) {
        if (hitY + brickHeight - viewY > 0 || hitY - viewY < viewHeight) {
          graphics.drawRegion(effectSheet, hitState * effectWidth, 0, effectWidth, effectHeight, 0, hitX - viewX, hitY - viewY, 0);
        }
      }
    }
  }

  public final void paintHud(Graphics graphics) {
    graphics.drawRegion(barSheet, barOffset[0], blinkFrame * barRowHeight, barWidth[0], barRowHeight, 0, 2, GameCanvas.viewHeight - 2 - barRowHeight, 0);
    // The left bar is anchored 2 pixels from the left edge and the right bar 2 pixels from the
    // right edge, both 2 pixels above the bottom.
    graphics.drawRegion(barSheet, barOffset[1], blinkFrame * barRowHeight, barWidth[1], barRowHeight, 0, GameCanvas.viewWidth - 2 - barWidth[1], GameCanvas.viewHeight - 2 - barRowHeight, 0);
  }
}
