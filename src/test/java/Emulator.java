import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** MicroEmulator started in-process with the game's MIDlet, and an engine a test can watch. */
public class Emulator {
	/** An engine that counts its loop calls and paints its game screen white. */
	static class Engine extends GameEngine {
		volatile int updates, frames, translateX;

		Engine() throws InterruptedException {
			super(midlet());
		}

		public void update() {
			updates++;
		}

		public void drawFrame(Graphics g) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
			translateX = g.getTranslateX();
			frames++;
		}
	}

	/** A scene that counts its callbacks. */
	static class Scene implements GameScene {
		volatile int runs, pauses, resumes, destroys;

		public void run() {
			runs++;
		}

		public void pause(int reason) {
			pauses++;
		}

		public void resume() {
			resumes++;
		}

		public void destroy() {
			destroys++;
		}
	}

	/** Starts the emulator with GameMIDlet, as a user would, and returns the running MIDlet. */
	static MIDlet start() throws InterruptedException {
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
		return midlet;
	}

	/** The running GameMIDlet, started when there is none. */
	static MIDlet midlet() throws InterruptedException {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet instanceof GameMIDlet ? midlet : start();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(5);
		}
	}

	/** The canvas's off-screen buffer, which the loop paints and flushes. */
	static Image screen(GameCanvas canvas) throws Exception {
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		return (Image) buffer.get(canvas);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static int[] rgb(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
