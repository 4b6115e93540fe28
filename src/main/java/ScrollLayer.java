/*
 * Draws a chain of overlapping segments whose heights and horizontal offset cycle through two byte
 * tables, with a sprite at the left end and a life bar in the corner. State 0 counts down a random
 * delay, state 1 plays a five-frame icon attack that hurts the player and blocks shots, and state
 * 2 begins once shots empty the bar, dropping a snapshot of the chain until it hits the ground.
 * paintActors writes scrollX and scrollY, and update and paintEffects read them, so hit boxes lag
 * one draw behind. The constructor loads the images, load() must run before update, and release()
 * drops every image and table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollLayer extends Layer {

	public Image spriteSheet; 
	public Image segmentImage; 
	public Image tileSheet; 
	public Image iconSheet; 
	public Image barImage; 

	public static int[] heightTable; 
	public static int[] offsetTable; 

	public static int[] xPositions; 
	public static int[] yPositions; 
	public static boolean landed = false; 

	public static int spriteFrameWidth; 
	public static int spriteHeight; 
	public static int segmentWidth; 
	public static int segmentHeight; 
	public static int segmentStep; 
	public static int tileFrameWidth; 
	public static int tileFrameHeight; 
	public static int iconFrameWidth; 
	public static int iconHeight; 
	public static int iconHalfWidth; 
	public static int iconHalfHeight; 
	public static int heightCount; 
	public static int offsetCount; 
	public static int barLength; 
	public static int barDrawWidth; 
	public static int barOffsetX; 
	public static int barHalfHeight; 
	public static int frameToggle = 0; 
	public static int tick; 
	public static int startX; 
	public static int baseY; 
	public static int heightIndex; 
	public static int offsetIndex; 
	public static int scrollX; 
	public static int scrollY; 
	public static int spriteFrame = 0; 
	public static int iconFrame = -1; 
	public static int tileFrame = 0; 
	public static int countdown; 
	/**
	 * 0 waits on countdown, 1 runs the icon attack, 2 is destroyed and falling.
	 */
	public static int state; 
	public static int stateTimer; 
	public static int segmentCount; 
	public static int threshold; 
	/**
	 * Fall step in state 2; negative moves up.
	 */
	public static int velocity; 
	public static boolean tileActive = false; 

	public ScrollLayer(ResourceLoader loader) { 
		landed = false;

		spriteSheet = loader.loadImage(41);
		spriteFrameWidth = spriteSheet.getWidth() / 2;
		spriteHeight = spriteSheet.getHeight();

		segmentImage = loader.loadImage(42);
		segmentWidth = segmentImage.getWidth();
		segmentHeight = segmentImage.getHeight();
		// Neighbouring segments overlap by 4 px.
		segmentStep = segmentWidth - 4;

		iconSheet = loader.loadImage(43);
		iconFrameWidth = iconSheet.getWidth() / 5;
		iconHeight = iconSheet.getHeight();
		iconHalfWidth = iconFrameWidth / 2;
		iconHalfHeight = iconHeight / 2;

		tileSheet = loader.loadImage(44);
		tileFrameWidth = tileSheet.getWidth() / 6;
		tileFrameHeight = tileSheet.getHeight();

		threshold = 66;
		barImage = loader.loadImage(23);
		barHalfHeight = barImage.getHeight() / 2;

		// Format: one unsigned byte giving the count, then that many unsigned bytes; a failed read
		// is swallowed, leaving any unread entries at zero.
		DataInputStream heightStream = new DataInputStream(new ByteArrayInputStream(loader.loadBytes(45)));

		try {
			heightCount = heightStream.readUnsignedByte();
			heightTable = new int[heightCount];
			for (int idx = 0; idx < heightCount; idx++) {
				heightTable[idx] = heightStream.readUnsignedByte();
			}
		}
		catch (Exception e) {}
		
		System.gc();
		
		DataInputStream offsetStream = new DataInputStream(new ByteArrayInputStream(loader.loadBytes(46)));
		
		try {
			offsetCount = offsetStream.readUnsignedByte();
			offsetTable = new int[offsetCount];
			for (int idx = 0; idx < offsetCount; idx++) {
				offsetTable[idx] = offsetStream.readUnsignedByte();
			} 
		} catch (Exception ex) {}
		
		int maxHeight = -1;
		for (int idx = 0; idx < heightCount; idx++) {
			if (heightTable[idx] > maxHeight) {
				maxHeight = heightTable[idx];
			}
		}
		heightIndex = 0;
		
		// Strict > keeps the first largest offset, and the offset cycle starts there.
		int maxOffset = -1;
		for (int idx = 0; idx < offsetCount; idx++) {
			if (offsetTable[idx] > maxOffset) {
				maxOffset = offsetTable[idx];
				offsetIndex = idx;
			}
		}
		
		// Lifts the chain so its tallest entry still leaves room above 165 for the icon:
		// iconHeight 20, maxHeight 30 gives 165 - 20 - 11 - 30 = 104.
		baseY =  165 - iconHeight - 11 - maxHeight;
		// Keeps the sprite frame inside levelWidth even at the largest offset.
		startX = GameCanvas.levelWidth - spriteFrameWidth - maxOffset; 
		System.gc();
	} 

	public final void release() { 
		spriteSheet = null;
		segmentImage = null;
		iconSheet = null;
		tileSheet = null;
		barImage = null;
		heightTable = null;
		offsetTable = null;
		xPositions = null;
		yPositions = null;
	} 

	public final void load(DataInputStream input) { 
		landed = false;
		stateTimer = 0;
		state = 0;
		spriteFrame = 0;
		iconFrame = -1;
		GameCanvas.targetDestroyed = false;
		// Gives 20 to 69 updates before the first attack.
		countdown = 20 + GameCanvas.random.nextInt(50);
		// The bar takes 40 shot hits to empty.
		barLength = 40;
		barDrawWidth = barImage.getWidth();
		barOffsetX = 0;
		tileActive = false;
	} 

	public final void update() { 
		tick++;
		// tick runs 0 to 4, so the bar row and tile animation change on every fifth update.
		if(tick > 4) {
			tick = 0;
			frameToggle = 1 - frameToggle;
			int tileDistance = 105 - Collision.playerX;
			// Latches once the player is within 66 px of x 105. Only load() clears it.
			if(!tileActive) {
				tileActive = (tileDistance < threshold && tileDistance > -threshold);
			}else {
				// tileFrame is never reset here, so it climbs 0 to 5 once and then loops 3, 4, 5.
				tileFrame++;
				if(tileFrame > 5)
					tileFrame = 3;				
			}  
		}
		if(state == 0) {
			// Advancing one entry per update moves each height one segment to the right, since
			// paintActors gives the leftmost segment the newest entry.
			heightIndex++;
			if(heightIndex > heightCount - 1)
				heightIndex -= heightCount;
			offsetIndex++;
			if(offsetIndex > offsetCount - 1)
				offsetIndex -= offsetCount; 
			countdown--;
			if(countdown < 1) {
				state = 1;
				stateTimer = 0;
				iconFrame = 0;
				spriteFrame = 0;
				
				SoundHolder.player.play(4, GW.gw.sound);
			}
		}else if(state == 1) {
			heightIndex++;
			if(heightIndex > heightCount - 1)
				heightIndex -= heightCount;
			offsetIndex++;
			if(offsetIndex > offsetCount - 1)
				offsetIndex -= offsetCount; 
			// stateTimer goes 0, 1, 2 and resets, so each icon frame lasts two updates; frame 5
			// ends the attack with a fresh random countdown.
			stateTimer++;
			if(stateTimer > 1) {
				iconFrame++;
				stateTimer = 0;
			}
			if(iconFrame > 4) {
				state = 0;
				iconFrame = -1;
				countdown = 20 + GameCanvas.random.nextInt(50);
			}
			// stateTimer 0 limits the check to the first update of frames 2 and 3. Insetting by a
			// quarter of the icon size centres a half-size box on the drawn icon.
			if((iconFrame == 2 || iconFrame == 3) && stateTimer == 0) {
				int iconHitX = scrollX + segmentStep - 86 + iconHalfWidth / 2;
				int iconHitY = scrollY + 11 + iconHalfHeight / 2;
				if(Collision.touchesPlayer(iconHitX, iconHitY, iconHalfWidth, iconHalfHeight)) {
					GameCanvas.damagePlayer(33, iconHitX, iconHalfWidth);
				}
				TouchInput.blockShots(iconHitX, iconHitY, iconHalfWidth, iconHalfHeight); 
			}
		}
		else if(state == 2) {
			// destroyed: the segments fall and the head's position trails down the chain
			if(iconFrame > -1) {
				// The attack animation plays out even after destruction.
				iconFrame++;
				if(iconFrame > 4)
					iconFrame = -1;
			}
			int newHeadY = yPositions[0];
			// Starts at -12 so the chain first rises, then gains 1 per update up to 12.
			if(velocity < 12) 
				velocity++;
			if(velocity > 0) {
				int clampedVelocity = velocity;
				if(!landed) {
					// Only before the first landing: a smaller returned step marks contact, shakes
					// the screen by that step and bounces back at three quarters, so velocity 10
					// becomes -30 / 4 = -7.
					clampedVelocity = HitTester.clampFall(xPositions[0], yPositions[0], segmentWidth, segmentHeight, 4, velocity);
					if(clampedVelocity < velocity) { 
						GameCanvas.shake = clampedVelocity;
						velocity = -velocity * 3 / 4;
						landed = true;
					}
				}
				// Downward motion stops at groundY + 22; upward motion is not limited.
				if(newHeadY < GameCanvas.groundY + 22) {
					newHeadY += clampedVelocity;
				}
			}else {
				newHeadY += velocity;
			} 
			if(newHeadY >= GameCanvas.groundY + 22) {
				// A head at or below the line ends the level only after a bounce.
				if(landed) {
					GameCanvas.levelState = 3;
				}
			}
			// Each segment takes the height its left neighbour had, so segment k trails the head
			// by k updates while the x positions stay fixed.
			for(int idx = segmentCount - 2; idx > -1; idx--) {
				yPositions[idx + 1] = yPositions[idx];
			}
			yPositions[0] = newHeadY;
		} 
		// scrollX and scrollY come from the last paintActors. They are one step left of the
		// leftmost segment and at its height, so this box follows the drawn sprite.
		if(state != 2) {
			int spriteDrawX = scrollX + segmentStep - 34;
			int spriteDrawY = scrollY - 8;
			if(Collision.touchesPlayer(spriteDrawX, spriteDrawY, spriteFrameWidth, spriteHeight)) {
				GameCanvas.damagePlayer(33, spriteDrawX, spriteFrameWidth);
			}
			
			// Only the top 6 px of the sprite take shots.
			if(TouchInput.hitByShot(spriteDrawX, spriteDrawY, spriteFrameWidth, 6)) {
				barLength--;
				// Width scales with hits left: width 80 and 30 hits left give 60, skip the first
				// 20 px of the image, and stay right-aligned in paintHud.
				barDrawWidth = barImage.getWidth() * barLength / 40;
				barOffsetX = barImage.getWidth() - barDrawWidth;
				GameCanvas.shake = 4;
				
				if(barLength < 1) {
					SoundHolder.player.play(8, GW.gw.sound);
					state = 2;
					spriteFrame = 1;
					GameCanvas.targetDestroyed = true;
					stateTimer = 100;
					velocity = -12;
					// Uses the same count and layout as paintActors, so the fall starts where
					// the chain was last drawn. Index 0 is the leftmost segment, where the sprite
					// sits.
					segmentCount = 1 + (GameCanvas.levelWidth - startX) / segmentStep;
					
					// One wrap is enough only while the chain has no more segments than
					// heightCount plus heightIndex.
					int tableIndex = heightIndex - segmentCount;
					if(tableIndex < 0) {
						tableIndex += heightCount;
					}
					xPositions = new int[segmentCount];
					yPositions = new int[segmentCount];
					
					scrollX = startX + segmentCount * segmentStep + offsetTable[offsetIndex]; 
					scrollY = 0; 
					
					for(int segment = segmentCount - 1; segment > -1; segment--) {
						scrollY = baseY + heightTable[tableIndex];
						xPositions[segment] = scrollX;
						yPositions[segment] = scrollY;
						
						scrollX -= segmentStep;
						tableIndex++;
						if(tableIndex > heightCount - 1)
							tableIndex -= heightCount; 
					}
				}
			} 
		} 
	} 
	
	public final void paintActors(Graphics graphics) {
		int camX = GameCanvas.viewX;
		int camY = GameCanvas.viewY;
		int viewHeight = GameCanvas.viewHeight;
		int viewWidth = GameCanvas.viewWidth;
		
		// The tile sits at world point 105, 44, the same x that tileActive measures from.
		if(GameCanvas.renderMode < 2 && tileFrame > -1 && (105 + tileFrameWidth - camX > 0 || 105 - camX < viewWidth) && (44 + tileFrameHeight - camY > 0 || 44 - camY < viewHeight)) {
			graphics.drawRegion(tileSheet, tileFrame * tileFrameWidth, 0, tileFrameWidth, tileFrameHeight, 0, 105 - camX, 44 - camY, 0);
		}
		if(state == 2) {
			for(int idx = segmentCount - 1; idx > -1; idx--) {
				if((xPositions[idx] + segmentWidth - camX > 0 || xPositions[idx] - camX < viewWidth) && ( yPositions[idx] + segmentHeight - camY > 0 || yPositions[idx] - camY < viewHeight)) {
					graphics.drawImage(segmentImage, xPositions[idx] - camX, yPositions[idx] - camY, 0);
				}
			}
			
			// The sprite follows segment 0, keeping its live offset of 34 left and 8 up.
			int spriteScreenX = xPositions[0] - 34 - camX;
			int spriteScreenY = yPositions[0] - 8 - camY;
			
			if((spriteScreenX + spriteFrameWidth > 0 || spriteScreenX < viewWidth) && (spriteScreenY + spriteHeight > 0 || spriteScreenY < viewHeight)) {
				graphics.drawRegion(spriteSheet, spriteFrame * spriteFrameWidth, 0, spriteFrameWidth, spriteHeight, 0, spriteScreenX, spriteScreenY, 0);
			}
			
			return;
		}
		
		// Example: startX 100, levelWidth 176, step 20 gives 1 + 76 / 20 = 4 segments.
		int visibleSegments = 1 + (GameCanvas.levelWidth - startX) / segmentStep;
		
		// Reaches back one entry per segment, so the leftmost segment gets heightIndex - 1.
		int tableIndex = heightIndex - visibleSegments;
		if(tableIndex < 0) {
			tableIndex += heightCount;
		}
		
		// These fields end past the leftmost segment, and update() and paintEffects() read them.
		scrollX = startX + visibleSegments * segmentStep + offsetTable[offsetIndex];
		scrollY = 0;
		
		// Draws from the right end to the left; the loop leaves scrollX one step past the last
		// segment and scrollY at its height.
		for(int segment = 0; segment < visibleSegments; segment++) {
			scrollY = baseY + heightTable[tableIndex];
			if((scrollX + segmentWidth - camX > 0 || scrollX - camX < viewWidth) && (scrollY + segmentHeight - camY > 0 || scrollY - camY < viewHeight)) {
				graphics.drawImage(segmentImage, scrollX - camX, scrollY - camY, 0);
			}
			
			scrollX -= segmentStep;
			tableIndex++;
			
			if(tableIndex > heightCount - 1) {
				tableIndex -= heightCount;
			}
		}
		
		int spriteScreenX = scrollX + segmentStep - 34 - camX;
		int spriteScreenY = scrollY - 8 - camY;
		
		if((spriteScreenX + spriteFrameWidth > 0 || spriteScreenX < viewWidth) && (spriteScreenY + spriteHeight > 0 || spriteScreenY < viewHeight)) {
			graphics.drawRegion(spriteSheet, spriteFrame * spriteFrameWidth, 0, spriteFrameWidth, spriteHeight, 0, spriteScreenX, spriteScreenY, 0);
		} 
	} 
	
	public final void paintEffects(Graphics graphics) {
		if(iconFrame <= -1)
			return;
		
		// The icon sits 86 px left of the leftmost segment and 11 px below it.
		int iconScreenX = scrollX + segmentStep - 86 - GameCanvas.viewX;
		int iconScreenY = scrollY + 11 - GameCanvas.viewY;
		
		if((iconScreenX + iconFrameWidth > 0 || iconScreenX < GameCanvas.viewWidth) && (iconScreenY + iconHeight > 0 || iconScreenY < GameCanvas.viewHeight)) {
			graphics.drawRegion(iconSheet, iconFrame * iconFrameWidth, 0, iconFrameWidth, iconHeight, 0, iconScreenX, iconScreenY, 0);
		} 
	} 
	
	public final void paintHud(Graphics graphics) {
		// The bar image holds two rows stacked vertically; frameToggle picks one, and the bar sits
		// 2 px in from the bottom-right corner.
		graphics.drawRegion(barImage, barOffsetX, frameToggle * barHalfHeight, barDrawWidth, barHalfHeight, 0, GameCanvas.viewWidth - 2 - barDrawWidth, GameCanvas.viewHeight - 2 - barHalfHeight, 0);
	} 
}
