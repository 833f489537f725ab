/*
 * Base for one game screen. Subclasses must report an image count, load images by index and paint.
 * The start, stop, key, visibility, pause and update hooks do nothing unless overridden.
 * paintProgress draws a shared loading bar.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {

    public void start() {
    }

    public void stop() {
    }

    public abstract int getImageCount();

    public abstract boolean loadImage(int index);

    public abstract void paint(Graphics g);

    /**
     * The bar is three quarters of the display width, centred. On a 240 px display barWidth is
     * 180, and index 3 of total 6 shows 50% and fills 3 * 178 / 6 = 89 px. total must not be 0.
     * The first fillRect uses whatever colour is already set.
     */
    public void paintProgress(Graphics g, int index, int total) {
        GameView display = GameView.getInstance();
        int barWidth = display.width - (display.width >> 2);
        g.fillRect(0, 0, display.width,
            display.height);
        g.setColor(0xeeeeee);
        g.fillRect(display.halfWidth - (barWidth >> 1),
            display.halfHeight + 5, barWidth, 6);
        g.setColor(0xa3b8cc);
        g.drawString("\u8f7d\u5165\u6570\u636e",
            display.halfWidth - (barWidth >> 1),
            display.halfHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString((index * 100) / total + "%",
            display.halfWidth + (barWidth >> 1),
            display.halfHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        g.fillRect(display.halfWidth - ((barWidth >> 1) - 1),
            display.halfHeight + 6,
            index * (barWidth - 2) / total, 4);
    }

    public void update() {
    }

    public void keyReleased(int keyCode) {
    }

    /**
     * mapped is true when keyCode is the key's bit in the held-key mask, false for a key with none.
     */
    public void keyPressed(int keyCode, boolean mapped) {
    }

    public void keyRepeated(int keyCode) {
    }

    public void show() {
    }

    public void hide() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void dispose() {
    }
}
