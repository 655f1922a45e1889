/**
 * The game scene, handed to the engine by the game through GameEngine.scene.
 */
public interface GameScene {
	// Runs one frame of the scene, after GameEngine.update
	public void run();

	// Pauses the scene when the game loses the focus
	public void pause(int reason);

	// Resumes the scene after a pause
	public void resume();

	// Releases the scene when the game exits
	public void destroy();
}
