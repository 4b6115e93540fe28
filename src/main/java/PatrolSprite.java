import javax.microedition.lcdui.Image;

public final class PatrolSprite extends Sprite {

	public int minX;
	public int maxX;
	public long hitTime;

	public PatrolSprite(Image image, int tileCol, int tileRow, int spawnAxis, int speed, int minTileCol, int maxTileCol) {
		super(image, tileCol, tileRow, 2);
		hitTime = -1;
		// Bounds centre the sprite in a 22 px tile column. Width 14 and column 3 give 3 * 22 + 4 =
		// 70.
		minX = minTileCol * 22 + ((22 - width) / 2);
		maxX = maxTileCol * 22 + ((22 - width) / 2);
		velocityX = spawnAxis == 1 ? -speed : speed;
	} 

	public final void move() {
		if(state == 0) {
			if(hitTime == -1) {
				// at a patrol bound: wait before turning around
				if(x + velocityX < minX || x + velocityX > maxX) {
					hitTime = GameCanvas.currentTime;
				}else {
					x += velocityX;
				}
			}
			else if(GameCanvas.currentTime - hitTime > 2000) {
				velocityX = -velocityX;
				frame = velocityX < 0 ? 0 : 2;
				hitTime = -1;
			}
			
			// Contact hurts only while patrolling (state 0).
			if(Collision.hitsPlayer(x, y, width, height)) {
				GameCanvas.hurtPlayer(33, x, width);
			}
		}
		super.move();
	}

	public final void trigger() {
		SoundHolder.player.play(8, GW.gw.sound);
		state = 1;
		pose = 1;
		velocityY = -5;
		dying = true;
	} 
}
