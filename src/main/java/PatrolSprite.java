/*
 * Moves the sprite back and forth between two pixel bounds taken from tile columns, pausing at
 * each bound until GameCanvas.now has advanced more than 2000 before turning, and hurts the player
 * on contact while state is 0; hit() plays a sound and marks it removed.
 */
import javax.microedition.lcdui.Image;

public final class PatrolSprite extends Sprite {

	public int minX;
	public int maxX;
	public long waitStart;

	public PatrolSprite(Image image, int tileCol, int tileRow, int direction, int speed, int minTileCol, int maxTileCol) {
		super(image, tileCol, tileRow, 2);
		waitStart = -1;
		// Centres the sprite in its 22 px tile: tile column 3 with width 16 gives 66 + 3 = 69.
		minX = minTileCol * 22 + ((22 - width) / 2);
		maxX = maxTileCol * 22 + ((22 - width) / 2);
		facing = direction == 1 ? -speed : speed;
	} 

	public final void update() {
		if(state == 0) {
			if(waitStart == -1) {
				// at a patrol bound: wait before turning around
				if(x + facing < minX || x + facing > maxX) {
					waitStart = GameCanvas.now;
				}else {
					x += facing;
				}
			}
			else if(GameCanvas.now - waitStart > 2000) {
				facing = -facing;
				flip = facing < 0 ? 0 : 2;
				waitStart = -1;
			}
			
			if(Collision.touchesPlayer(x, y, width, height)) {
				GameCanvas.damagePlayer(33, x, width);
			}
		}
		super.update();
	}

	public final void hit() {
		SoundHolder.player.play(8, GW.gw.sound);
		state = 1;
		frame = 1;
		speed = -5;
		removed = true;
	} 
}
