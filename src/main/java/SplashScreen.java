/*
 * Shows three images in turn, centred on white. Each stays for 2 seconds or until fire or the
 * primary key is pressed, and after the last one the screen switches to a preloaded MenuScreen.
 * start() must run before getImageCount() and loadImage(), because it creates the path and image
 * arrays.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Scene {

    private Image[] images;
    private String[] imagePaths;
    private int index;
    private CountdownTimer timer;
    private GameView display = GameView.getInstance();

    public final void start() {
        imagePaths = new String[] {
            "/monternet.png", "/box.png", "/cover.png"
        };
        images = new Image[imagePaths.length];
        timer = new CountdownTimer(2000L);
    }

    /**
     * The timer is restarted and a MenuScreen is queued for preloading. advance() later switches
     * to it.
     */
    public final void stop() {
        imagePaths = null;
        timer.rewind();
        timer.run();
        display.repaint();
        display.setPreloadFrame(new MenuScreen());
    }

    public final int getImageCount() {
        return images.length;
    }

    public final boolean loadImage(int index) {
        try {
            images[index] = GraphicsUtil.loadImage(imagePaths[index]);
            return true;
        }
        catch (IOException e) {
            display.showError(e, getClass().getName());
            return false;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, display.width, display.height);
        g.drawImage(images[index], display.halfWidth,
            display.halfHeight, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Left empty, so nothing is drawn while the images load.
     */
    public final void paintProgress(Graphics g, int loaded, int total) {
    }

    public final void update() {
        if (timer.remaining() == 0) {
            advance();
        }
    }

    public final void keyPressed(int keyCode, boolean mapped) {
        // Advances only for a mapped key: the primary key or fire (bit 1).
        if (mapped
            && ((keyCode == 131072)
            || (display.getGameAction(keyCode) == 1))) {
            advance();
        }
    }

    public final void pause() {
        timer.hold();
    }

    public final void resume() {
        timer.run();
    }

    /**
     * Pausing the whole display while hidden stops painting until show() resumes it.
     */
    public final void hide() {
        display.pause();
    }

    public final void show() {
        display.resume();
    }

    /**
     * The 2-second countdown restarts for each image. On the last image, the screen switches to
     * the preloaded frame instead.
     */
    private void advance() {
        timer.rewind();
        timer.run();
        if (index < images.length - 1) {
            index++;
            display.repaint();
        } else {
            display.switchToPreloadFrame();
        }
    }
}
