/*
 * Shows three logos in turn, each horizontally centred and vertically centred on the GameCanvas,
 * advancing one frame per paint call. Each logo lasts 30 paints, the first two on white and the
 * third on black. When the 90th paint has passed, it resets the timer, switches the canvas to
 * scene 3 and drops its images, so the canvas must drive paint and supply screenWidth and
 * screenHeight.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashAnimation {
	Graphics g;
	GameCanvas c;
	public final int minValue = 1;
	public final int midValue = 2;
	public final int maxValue = 999;
	int timer = 0;
	int originX = 0;
	int originY = 0;
	int previousTimer = maxValue;

	int step = 0;
	
	Image[] logos = new Image[3];

	public void onTick(int step) {
	}

	public SplashAnimation(GameCanvas canvas, int x, int y) {
		c = canvas;
		originX = x;
		originY = y;
		for (int i = 0; i < logos.length; i++) {
			try {
				// The images come from /sjm/0.png, /sjm/1.png and /sjm/2.png, and a load that
				// fails is only printed, leaving that slot null.
				logos[i] = Image.createImage("/sjm/" + i + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	int tick = 0;
	public void paint(Graphics g) {

		this.g = g;

		// tick counts paint calls, so ticks 0 to 29 show the first logo, 30 to 59 the second and
		// 60 to 89 the third.
		if (tick >= 0 && tick < 30) {
			this.g.setColor(0xffffff);
			this.g.fillRect(0, 0, c.screenWidth, c.screenHeight);
			// The top edge centres the image in screenHeight: with screenHeight 320 and an image 100
			// high, y is 110.
			this.g.drawImage(logos[0], c.screenWidth/2, (c.screenHeight/ 2 - logos[0].getHeight() / 2),
					Graphics.HCENTER | Graphics.TOP);

		} else if (tick >= 30 && tick < 60) {
			this.g.setColor(0xffffff);
			this.g.fillRect(0, 0, c.screenWidth, c.screenHeight);
			this.g.drawImage(logos[1], c.screenWidth/2, (c.screenHeight/ 2 - logos[1].getHeight() / 2),
					Graphics.HCENTER | Graphics.TOP);
		} else if (tick >= 60 && tick < 90) {
			this.g.setColor(0x000000);
			this.g.fillRect(0, 0, c.screenWidth, c.screenHeight);
			this.g.drawImage(logos[2], c.screenWidth/2, (c.screenHeight/ 2 - logos[2].getHeight() / 2),
					Graphics.HCENTER | Graphics.TOP);
		} else {
			// Reached once tick is 90. The splash ends and scene 3 takes over.
			reset();
			c.changeScene(3);
			
			for(int i = 0; i < logos.length; i++){
				logos[i] = null;
			}
			// Clearing the slots and the array lets the logo images be garbage collected after the
			// scene change.
			logos = null;
			// The increment below runs after this, so tick is 1 when this branch finishes.
			tick = 0;
		}
		tick++;
	}

	public void reset() {
		setTimer(maxValue);
	}

	public void setTimer(int i) {
		timer = i;
	}
}
