/*
 * A falling or rising game piece whose style picks its tile art. update moves it by the step
 * passed in and sets a frame from the style, and draw paints it with GameScreen.tileSprite using
 * the current mode and that frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	int x, y;
	int style;
	
	public static byte MODE_RISING = 0;
	public static byte MODE_IDLE = 1;
	public static byte MODE_FALLING = 2;
	
	/**
	 * Set by update to the style for styles 0 to 10, otherwise to -1, and used by draw as a
	 * sequence id for the idle and falling modes.
	 */
	private int frame;
	
	byte mode;
	
	
	/**
	 * The piece starts at y 0, whatever ny is, with a random style below kinds.
	 */
	public Sprite(int nx, int ny, int kinds) {
		this.style = GameUtils.randomInt(kinds);
		this.x = nx;
		this.y = 0;
		this.mode = Sprite.MODE_IDLE;
	}
	
	public Sprite(int nx, int ny, int style, byte mode) {
		this.style = style;
		this.y = ny;
		this.x = nx;
		this.mode = mode;
	}
	
	/**
	 * The moveMode argument, not the stored mode, picks the movement. Rising moves up 5 per call
	 * and switches the stored mode to idle once y reaches 70 or above.
	 */
	public final void update(byte moveMode) {
		if(moveMode == Sprite.MODE_RISING) {
			this.y -= 5;
			if(this.y <= 70) {
				this.mode = Sprite.MODE_IDLE;
			} 
		} else if(moveMode == Sprite.MODE_FALLING) {
			this.y += GameController.fastFallStep;
		} else if(moveMode == Sprite.MODE_IDLE) {
			this.y += GameController.fallStep;
		}
		
		// The -1 default keeps draw from painting the idle or falling art when the style is above
		// 10.
		this.frame = -1;
		
		if (style == 0)
		{
			this.frame = 0;
		}
		else if (style == 1)
		{
			this.frame = 1;
		}
		else if (style == 2)
		{
			this.frame = 2;
		}
		else if (style == 3)
		{
			this.frame = 3;
		}
		else if (style == 4)
		{
			this.frame = 4;
		}
		else if (style == 5)
		{
			this.frame = 5;
		}
		else if (style == 6)
		{
			this.frame = 6;
		}
		else if (style == 7)
		{
			this.frame = 7;
		}
		else if (style == 8)
		{
			this.frame = 8;
		}
		else if (style == 9)
		{
			this.frame = 9;
		}
		else if (style == 10)
		{
			this.frame = 10;
		}
		
	}
	
	/**
	 * Returns a 28 by 12 box centred on x and y, so x 100 and y 50 give left 86 and top 44.
	 */
	public final int[] getBounds() {
		int[] res = new int[4];
		res[0] = x - 14;	// left of current sprite
		res[1] = y - 6;		// top of current sprite
		res[2] = 28;		// width of current sprite
		res[3] = 12;		// height of current sprite
		
		return res;
	}
	
	/**
	 * While rising, only y values 70, 80, 90 and 100 pick special frames. For example, style 2 at
	 * y 80 draws frame 46 + 14 = 60, and other y values draw frame style * 4.
	 */
	public final void draw(Graphics g) {
		if(this.mode == Sprite.MODE_RISING) {
			int frame = 0;
			if(y == 70) {
				frame = 48 + 7 * style;
			} else if(y == 80) {
				frame = 46 + 7 * style;
			} else if(y == 90) {
				frame = 50 + 7 * style;
			} else if(y == 100) {
				frame = 52 + 7 * style;
			} else {
				frame = style * 4;
			}			
			GameScreen.tileSprite.drawFrame(g, frame, x, y);
		}
		
		if ((this.mode == Sprite.MODE_FALLING
				|| this.mode == Sprite.MODE_IDLE)
				&& this.frame != -1)
		{
			GameScreen.tileSprite.paintCurrentFrame(g, this.frame, x, y);
		}
	}

}
