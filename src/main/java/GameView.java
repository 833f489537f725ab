/*
 * Full-screen game canvas that holds one current Scene and an optional preload Scene, and drives
 * them from GameLoop through static accessors. Key events become bits in keyMask and are forwarded
 * to the scene, and held keys are re-sent on each tick. Switching scenes starts a transition: each
 * tick loads one image of the new scene while progress is painted, the frame duration drops to 50,
 * and the earlier duration is restored afterwards. resume starts a loop thread, and pause ends it
 * by clearing running.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas {

	public static final Font defaultFont = Font.getDefaultFont();

	// Preload the small and large system fonts.
	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	} 

	private final int primaryKey, secondaryKey;
	public final int width, height, halfWidth, halfHeight;
	private Scene currentFrame, preloadFrame;
	private int transitionIndex, transitionCount;

	private int preloadIndex, preloadCount;

	/**
	 * super(false) keeps the key callbacks coming. The frame timer starts at duration 100, and the
	 * new view also becomes the static instance.
	 */
	private GameView(MIDlet midlet, int width, int height, int primaryKey, int secondaryKey) {
		super(false);
		setFullScreenMode(true);
		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;
		this.width = width;
		this.height = height;
		halfWidth = width >> 1;
		halfHeight = height >> 1;
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
		frameTimer = new CountdownTimer(100L);
		graphics = getGraphics();
		keyMask = lastKey = 0;
		instance = this;
		gameLoop = new GameLoop(this);
	} 

	public final void paint(Graphics g) {
		render(g);
	} 

	/**
	 * Mapped keys set their mask bit, become lastKey, and reach the scene as the mask bit with
	 * true. Unmapped keys reach it as the raw code with false. All keys are ignored during a
	 * transition.
	 */
	public final void keyPressed(int keyCode) {
		if (!inTransition) {
			int gameKey;
			if ((gameKey = mapKey(keyCode)) != 0) {
				keyMask |= gameKey;
				lastKey = gameKey;
				if (currentFrame != null) {
					currentFrame.keyPressed(gameKey, true);
				}
			} else if (currentFrame != null) {
				currentFrame.keyPressed(keyCode, false);
			}
		}
	} 

	/**
	 * Clears the released key's bit and clears lastKey only if that key was the latest press, so
	 * another held key is not forgotten.
	 */
	public final void keyReleased(int keyCode) {
		if (!inTransition) {
			int gameKey;
			if ((gameKey = mapKey(keyCode)) != 0) {
				keyMask &= ~gameKey;
				if (lastKey == gameKey) {
					lastKey = 0;
				}
				if (currentFrame != null) {
					currentFrame.keyReleased(gameKey);
				}
			} else if (currentFrame != null) {
				currentFrame.keyReleased(keyCode);
			}
		}
	} 

	public final void pointerDragged(int x, int y) {} 

	public final void pointerPressed(int x, int y) {} 

	public final void pointerReleased(int x, int y) {} 

	public final void showNotify() {
		if (currentFrame != null && !inTransition) {
			currentFrame.show();
		}
	} 

	public final void hideNotify() {
		if (currentFrame != null && !inTransition) {
			currentFrame.hide();
		}
	} 

	/**
	 * Called once per tick. In multiKeyMode every held bit from 0x1 to 0x10000 is re-sent, lowest
	 * first, so the primary and secondary key bits (131072 and 262144) are not repeated here.
	 * Otherwise only lastKey is sent, including 0 when no mapped key is held.
	 */
	private void dispatchHeldKeys() {
		if (!inTransition) {
			if (currentFrame != null) {
				if (multiKeyMode) {
					if ((keyMask & 0x1) != 0) {
						currentFrame.keyRepeated(1);
					}
					if ((keyMask & 0x2) != 0) {
						currentFrame.keyRepeated(2);
					}
					if ((keyMask & 0x4) != 0) {
						currentFrame.keyRepeated(4);
					}
					if ((keyMask & 0x8) != 0) {
						currentFrame.keyRepeated(8);
					}
					if ((keyMask & 0x10) != 0) {
						currentFrame.keyRepeated(16);
					}
					if ((keyMask & 0x20) != 0) {
						currentFrame.keyRepeated(32);
					}
					if ((keyMask & 0x40) != 0) {
						currentFrame.keyRepeated(64);
					}
					if ((keyMask & 0x80) != 0) {
						currentFrame.keyRepeated(128);
					}
					if ((keyMask & 0x100) != 0) {
						currentFrame.keyRepeated(256);
					}
					if ((keyMask & 0x200) != 0) {
						currentFrame.keyRepeated(512);
					}
					if ((keyMask & 0x400) != 0) {
						currentFrame.keyRepeated(1024);
					}
					if ((keyMask & 0x800) != 0) {
						currentFrame.keyRepeated(2048);
					}
					if ((keyMask & 0x1000) != 0) {
						currentFrame.keyRepeated(4096);
					}
					if ((keyMask & 0x2000) != 0) {
						currentFrame.keyRepeated(8192);
					}
					if ((keyMask & 0x4000) != 0) {
						currentFrame.keyRepeated(16384);
					}
					if ((keyMask & 0x8000) != 0) {
						currentFrame.keyRepeated(32768);
					}
					if ((keyMask & 0x10000) != 0) {
						currentFrame.keyRepeated(65536);
					}
				} else {
					currentFrame.keyRepeated(lastKey);
				}
			}
		}
	} 

	/**
	 * During a transition, each tick loads at most one image of the current scene and advances
	 * transitionIndex only when loadImage reports success, so a failed load is retried on the next
	 * tick. Outside a transition, the scene's update runs instead.
	 */
	private void updateFrame() {
		if (currentFrame != null) {
			if (inTransition) {
				synchronized (this) {
					if (transitionIndex < transitionCount) {
						if (currentFrame.loadImage(transitionIndex)) {
							transitionIndex++;
						}
					} else if (transitionHold) {
						transitionHold = false;
					} else {
						// Keys held while loading are dropped. inTransition must be cleared before
						// setFrameTime, or the saved duration would be written back to
						// savedInterval instead of to the timer.
						keyMask = lastKey = 0;
						inTransition = false;
						setFrameTime(savedInterval);
						currentFrame.stop();
					}
				}
			} else {
				currentFrame.update();
			}
		}

		// Preloading runs alongside the current scene, also one image per tick. The frame is
		// checked under the lock, as switchToPreloadFrame may take it from the key thread.
		synchronized (this) {
			if (preloadFrame != null && preloadActive) {
				if (preloadIndex < preloadCount) {
					if (preloadFrame.loadImage(preloadIndex)) {
						preloadIndex++;
					}
				} else {
					preloadActive = false;
				}
			}
		}
	} 

	/**
	 * Clears the screen to white, then has the scene paint either its loading progress or itself
	 * in black. An exception thrown while painting is shown as an alert and does not escape the
	 * render.
	 */
	private void render(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (currentFrame != null) {
			g.setColor(0x000000);
			try {
				if (inTransition) {
					currentFrame.paintProgress(g, transitionIndex, transitionCount);
				} else {
					currentFrame.paint(g);
				}
			} catch (Throwable t) {
				showError(t, getClass().getName(), display);
			}
			// Resets any clip the scene or drawTransformedRegion left, so the message is drawn in
			// full.
			g.setClip(0, 0, width, height);
		}

		if (message != null && message.length() > 0) {
			g.setColor(0xFFFFFF);
			// Draws the message right-aligned 2 pixels from the edge, in white over a gray shadow.
			drawOffsetString(g, 0x6C6C6C, message, (width - 2), 1, Graphics.TOP | Graphics.RIGHT);
		}
	} 

	/**
	 * Pauses the previous instance first, so its loop thread ends before the new view replaces it.
	 */
	public static GameView create(MIDlet midlet, int width, int height, int primaryKey, int secondaryKey) {
		if (instance != null) {
			instance.pause();
		}
		instance = new GameView(midlet, width, height, primaryKey, secondaryKey);
		return instance;
	} 

	public static GameView getInstance() {
		return instance;
	} 

	public static void showError(Throwable t, String title, Display d) {
		if (d != null) {
			if (t != null) {
				t.printStackTrace();
			}
			Alert a = new Alert("程序错误", "错误信息:" + (t == null ? "" : t.toString()) + (title == null ? "" : ("\n" + "错误来源:" + title)), null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			d.setCurrent(a);
		}
	} 

	/**
	 * Draws the shadow one pixel down and to the right, then the text in the caller's colour,
	 * which is restored.
	 */
	public static void drawOffsetString(Graphics g, int shadowColor, String s, int x, int y, int anchor) {
		int color = g.getColor();
		g.setColor(shadowColor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	} 

	/**
	 * Stamps the text in all eight neighbouring pixels in the outline colour, then draws it in the
	 * original colour on top.
	 */
	public static void drawOutlinedString(Graphics g, int outlineColor, String s, int x, int y, int anchor) {
		int color = g.getColor();
		g.setColor(outlineColor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	} 

	// transform is this class's own code (0, 1, 2, 3/8, 4, 16), mapped to a Sprite transform below
	public static void drawTransformedRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
	throws IllegalArgumentException {
		// The clip origin is shifted by the anchor, measured against the drawn size, and codes 4
		// and 16 swap width and height. For example, anchor RIGHT|BOTTOM with width 20, height 10
		// and code 0 gives a clip of (x-20, y-10, 20, 10). With code 4 the same anchor gives
		// (x-10, y-20, 10, 20).
		int clipX, clipY;
		if (transform != 4 && transform != 16) {
			clipX = -((anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? (width >> 1) : 0);
			clipY = -((anchor & Graphics.BOTTOM) != 0 ? height : (anchor & Graphics.VCENTER) != 0 ? (height >> 1) : 0);
		} else {
			clipX = -((anchor & Graphics.RIGHT) != 0 ? height : (anchor & Graphics.HCENTER) != 0 ? (height >> 1) : 0);
			clipY = -((anchor & Graphics.BOTTOM) != 0 ? width : (anchor & Graphics.VCENTER) != 0 ? (width >> 1) : 0);
		}

		int dir;

		switch (transform) {
			case 0:
				dir = Sprite.TRANS_NONE;
				g.setClip(x_dest + clipX, y_dest + clipY, width, height);
				break;
			case 1:
				dir = Sprite.TRANS_MIRROR;
				g.setClip(x_dest + clipX, y_dest + clipY, width, height);
				break;
			case 2:
				dir = Sprite.TRANS_MIRROR_ROT180;
				g.setClip(x_dest + clipX, y_dest + clipY, width, height);
				break;
			case 3:
			case 8:
				dir = Sprite.TRANS_ROT180;
				g.setClip(x_dest + clipX, y_dest + clipY, width, height);
				break;
			case 4:
				dir = Sprite.TRANS_ROT90;
				g.setClip(x_dest + clipX, y_dest + clipY, height, width);
				break;
			case 16:
				dir = Sprite.TRANS_ROT270;
				g.setClip(x_dest + clipX, y_dest + clipY, height, width);
				break;
			default:
				throw new IllegalArgumentException("此异常由FrameCanvas的drawRegionImage(Graphics g,Image img,int x_src,int y_src,int width,int height,int transform,int x_dest,int y_dest)方法抛出,参数transform无效。");
		}

		// The clip is left set after the call, so callers must reset it.
		g.drawRegion(src, x_src, y_src, width, height, dir, x_dest, y_dest, anchor);
	} 

	private Graphics graphics;
	public final Display display;
	private GameLoop gameLoop;
	private CountdownTimer frameTimer;
	public final MIDlet midlet;
	private boolean running;
	private boolean inTransition;
	private boolean preloadActive;
	private boolean transitionHold;
	/**
	 * Mask of held mapped keys, one bit per key as given by mapKey.
	 */
	private int keyMask;
	private int lastKey;

	private static GameView instance;

	private String message;
	public boolean needsRedraw;

	public boolean multiKeyMode;
	/**
	 * Frame duration to restore when the current transition ends.
	 */
	private long savedInterval;


	public final synchronized void switchToFrame(Scene s) {
		if (!inTransition) {
			// Saving only outside a transition keeps the pre-transition duration when one switch
			// follows another, rather than saving the 50.
			savedInterval = getFrameTime();
		}
		inTransition = false;

		if (s != null) {
			// The call order for a scene is start, then loadImage for each image, then stop, and
			// only then update and paint. A scene with no images is stopped here at once.
			s.start();
			transitionIndex = 0;
			transitionCount = s.getImageCount();
			if (transitionCount > 0) {
				setFrameTime(50L);
				inTransition = true;
				transitionHold = true;
			} else {
				keyMask = lastKey = 0;
				s.stop();
			}
		}

		Scene f = currentFrame;
		// Passing null leaves no current scene. The old scene is disposed only after the new one
		// has been set.
		currentFrame = s;
		if (f != null) {
			// The old scene is disposed of only after it has been replaced.
			f.dispose();
			System.gc();
		}
	} 

	/**
	 * Starts the scene at once, and from then on updateFrame loads its images in the background.
	 * Passing null stops the preloading. This method takes no lock, unlike the switch methods.
	 */
	public final void setPreloadFrame(Scene s) {
		preloadFrame = s;
		preloadActive = false;

		if (preloadFrame != null) {
			preloadFrame.start();
			preloadIndex = 0;
			preloadCount = preloadFrame.getImageCount();
			if (preloadCount > 0) {
				preloadActive = true;
			}
		}
	} 

	/**
	 * Takes over the preload's progress: loading resumes at preloadIndex. If preloading had
	 * already finished, or the scene had no images, it becomes current without a transition.
	 * Throws if no preload scene is set.
	 */
	public final synchronized void switchToPreloadFrame() {
		if (preloadFrame == null) {
			throw new RuntimeException("此异常由FrameCanvas的switchToPreloadFrame()方法抛出,必须先设置预加载框架。");
		} else {

			if (!inTransition) {
				savedInterval = getFrameTime();
			}
			inTransition = false;

			Scene f = currentFrame;
			transitionCount = preloadCount;
			transitionIndex = preloadIndex;
			currentFrame = preloadFrame;
			preloadFrame = null;

			if (preloadActive) {
				setFrameTime(50L);
				inTransition = true;
				transitionHold = true;
			} else {
				keyMask = lastKey = 0;
				currentFrame.stop();
			}

			if (f != null) {
				f.dispose();
				System.gc();
			}
		}
	} 

	/**
	 * During a transition, a new duration only replaces the value to be restored, so the 50 used
	 * for loading stays in force.
	 */
	private void setFrameTime(long duration) {
		if (inTransition) {
			savedInterval = duration;
		} else {
			frameTimer.duration = duration;
		}
	} 

	private long getFrameTime() {
		return frameTimer.duration;
	} 

	// Maps a key code to its bit in the held-key mask, or 0 if it has none.
	private int mapKey(int key) {
		// The primary and secondary keys are checked first, so they take priority over the digit
		// and direction mappings.
		if (key == primaryKey) {
			return 131072;
		}
		if (key == secondaryKey) {
			return 262144;
		}

		switch (key) {
			case KEY_POUND:
				return 65536;
			case KEY_STAR:
				return 32768;
			case KEY_NUM0:
				return 32;
			case KEY_NUM1:
				return 64;
			case KEY_NUM2:
				return 128;
			case KEY_NUM3:
				return 256;
			case KEY_NUM4:
				return 512;
			case KEY_NUM5:
				return 1024;
			case KEY_NUM6:
				return 2048;
			case KEY_NUM7:
				return 4096;
			case KEY_NUM8:
				return 8192;
			case KEY_NUM9:
				return 16384;
		}

		// Calls super because this class overrides getGameAction to mean something else.
		switch (super.getGameAction(key)) {
			case Canvas.UP:
				return 2;
			case Canvas.LEFT:
				return 8;
			case Canvas.RIGHT:
				return 16;
			case Canvas.DOWN:
				return 4;
			case Canvas.FIRE:
				return 1;
		}

		return 0;
	} 

	/**
	 * Maps the mask bits of the digit keys 2, 4, 5, 6 and 8 to those of up, left, fire, right and
	 * down. Any other value is returned unchanged.
	 */
	public final int getGameAction(int keyCode) {
		// For example, pressing 4 sets mask bit 512, which maps here to 8, the left bit.
		switch (keyCode) {
			case 128:
				return 2;
			case 512:
				return 8;
			case 1024:
				return 1;
			case 2048:
				return 16;
			case 8192:
				return 4;
		}
		return keyCode;
	} 

	private boolean isStopped() {
		return !running;
	} 

	public final void show() {
		display.setCurrent(this);
	} 

	public final void showError(Throwable t, String title) {
		showError(t, title, display);
	} 

	public final void resume() {
		if (isStopped()) {
			running = true;
			if (currentFrame != null && !inTransition) {
				currentFrame.resume();
			}
			// A new loop thread is started each time the view goes from stopped to running.
			new Thread(gameLoop).start();
		}
	} 

	public final void pause() {
		if (!isStopped()) {
			// Clearing the flag lets the loop thread end after the tick it is in.
			running = false;
			if (currentFrame != null && !inTransition) {
				currentFrame.pause();
			}
		}
	} 

	public final void exit() {
		pause();
		midlet.notifyDestroyed();
	} 

	// Accessors used by the game loop thread.
	public static boolean isRunning(GameView view) {
		return view.running;
	} 

	public static CountdownTimer getFrameTimer(GameView view) {
		return view.frameTimer;
	} 

	public static void dispatchKeys(GameView view) {
		view.dispatchHeldKeys();
	} 

	public static void updateFrame(GameView view) {
		view.updateFrame();
	} 

	public static boolean isInTransition(GameView view) {
		return view.inTransition;
	} 

	public static Graphics getBufferGraphics(GameView view) {
		return view.graphics;
	} 

	public static void render(GameView view, Graphics g) {
		view.render(g);
	} 
}
