import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the engine with a small game: a tile map scrolled by the keys 2, 4, 6 and 8.
 */
public class GameMIDlet extends MIDlet implements GameScene {
	// The game canvas
	private GameEngine engine;
	// Frames run by the scene
	private int frames;

	// Creates the game on the first start and shows it
	protected void startApp() {
		if (engine == null) {
			engine = new GameEngine(this) {
				// Camera position in the map
				private int camX, camY;

				// Scrolls the map with the keys, toggles the sound or exits with the soft keys
				public void update() {
					commitKeys();
					camX = Math.max(0, Math.min(400, camX + (isKeyHeld((byte) 5) ? 4 : 0) - (isKeyHeld((byte) 2) ? 4 : 0)));
					camY = Math.max(0, Math.min(345, camY + (isKeyHeld((byte) 6) ? 4 : 0) - (isKeyHeld((byte) 1) ? 4 : 0)));
					setCameraOffset(-camX, -camY);
					if ((newKeys & 1 << 27) != 0) {
						soundOn = !soundOn;
						persistSettings(true);
					}
					if ((newKeys & 1 << 29) != 0)
						setState(3);
					setSoftLabels(soundOn ? "Sound off" : "Sound on", "Exit");
				}

				// Draws the map and a line of text
				public void drawFrame(Graphics g) {
					drawMap(g);
					drawText(g, "Frame " + frames + (soundOn ? ", sound on" : ", sound off"), 120, 4, Graphics.TOP | Graphics.HCENTER);
				}
			};
			Image tiles = Image.createImage(32, 16);
			Graphics g = tiles.getGraphics();
			g.setColor(0x308030);
			g.fillRect(0, 0, 16, 16);
			g.setColor(0x806030);
			g.fillRect(17, 1, 14, 14);
			engine.setViewport(240, 295);
			engine.createTileMap(40, 40, tiles, 16, 16);
			engine.fillTiles(0, 0, 40, 40, 1);
			for (int i = 0; i < 40; i++)
				engine.setTile(i, i * 7 % 40, 2);
			engine.persistSettings(false);
			engine.scene = this;
		}
		Display.getDisplay(this).setCurrent(engine);
	}

	// Counts the frames of the scene
	public void run() {
		frames++;
	}

	// Nothing to pause: the engine mutes the sound
	public void pause(int reason) {
	}

	// Nothing to resume
	public void resume() {
	}

	// Drops the game
	public void destroy() {
		engine = null;
	}

	// The engine pauses itself when hidden
	protected void pauseApp() {
	}

	// Nothing to release
	protected void destroyApp(boolean unconditional) {
	}
}
