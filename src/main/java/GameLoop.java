/*
 * Runs one frame tick after another on its own thread for as long as the view's running flag stays
 * set. Each tick restarts the frame timer, re-sends held keys, advances the scene, and redraws
 * into the off-screen buffer only when a redraw is requested or a transition is under way. It then
 * sleeps for whatever time the timer reports as left.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLoop implements Runnable {

	GameLoop(GameView c) {
		canvas = c;
	} 

	public final void run() {
		while (GameView.isRunning(canvas)) {
			try {
				GameView.getFrameTimer(canvas).rewind();
				GameView.getFrameTimer(canvas).run();
				GameView.dispatchKeys(canvas);
				GameView.updateFrame(canvas);
				if (canvas.needsRedraw || GameView.isInTransition(canvas)) {
					GameView.getBufferGraphics(canvas).setFont(GameView.defaultFont);
					GameView.getBufferGraphics(canvas).setStrokeStyle(Graphics.SOLID);
					// Undoes any translation left from the last render, so drawing starts at the
					// buffer origin.
					GameView.getBufferGraphics(canvas).translate(-GameView
					.getBufferGraphics(canvas).getTranslateX(), -GameView
					.getBufferGraphics(canvas).getTranslateY());
					GameView.render(canvas, GameView.getBufferGraphics(canvas));
					canvas.flushGraphics();
				}
				Thread.sleep(GameView.getFrameTimer(canvas).remaining());
			} catch (Throwable t) {
				// Any Throwable in a tick becomes an alert, and the loop goes on to the next tick.
				GameView.showError(t, getClass().getName(), canvas.display);
			}
		}
	} 

	public final GameView canvas;
}
