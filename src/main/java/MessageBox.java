/*
 * Draws a framed brown text box and pages through a message wrapped by Label. The down game action
 * steps to the next page and, after the last one, clears the message. paint shows the page held in
 * messageStep plus a blinking indicator toggled every 300 by its own timer; geometry and font are
 * fixed at construction.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {

    private int left;
    private int top;
    private int width;
    private int height;

    private Font font;

    private Label message;
    private int messageStep;

    private boolean blink;
    private CountdownTimer blinkTimer;

    private GameView engine = GameView.getInstance();

    public MessageBox(int left, int top, int width, int height, Font font) {
        blinkTimer = new CountdownTimer(300L);
        blinkTimer.run();

        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;

        this.font = font;
    }

    /**
     * Only mapped keys are translated through getGameAction; unmapped ones are ignored.
     */
    public final void handleKey(int keyCode, boolean mapped) {
        if (mapped) {
            switch (engine.getGameAction(keyCode)) {
                // Only down (bit 4) advances; keys with no bit in the held-key mask are ignored.
                case 4:
                    advance();
                    break;
            }
        }
    }

    public final void paint(Graphics g, Image background, Image blinkImage) {
        g.setClip(left, top, width, height);
        g.setColor(142, 112, 74);
        g.fillRect(left, top, width, height);
        GraphicsUtil.drawFrame(g, background, left, top, width, height, 0);

        // With no message set, only the empty frame is drawn and the indicator does not blink.
        if (message != null) {
            g.setClip(left, top, width, height);
            g.setColor(0xffffff);
            GraphicsUtil.drawLines(g, message.getPage(messageStep), left + 10, top + 5, 1);

            // On expiry the indicator toggles and the timer is rearmed with rewind() then run(),
            // the same pair used for every timer here.
            if (blinkTimer.remaining() == 0L) {
                blink = !blink;

                blinkTimer.rewind();
                blinkTimer.run();
            }

            GameView.drawTransformedRegion(g, blinkImage, 0, 0, blinkImage.getWidth(), blinkImage.getHeight(), 2, left + width - 10, top + height - (blink ? 5 : 7), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void setMessage(String msg) {
        // Text wraps into an area 30 pixels narrower and 15 shorter than the box; a 160 by 60 box
        // wraps into 130 by 45. Null clears the message.
        message = (msg == null) ? null : new Label(msg, width - 30, height - 15, font);
        // Pages count from 1, so the first page shows as soon as a message is set.
        messageStep = 1;
    }

    public final int getMessageLength() {
        return (message == null) ? 0 : message.pageCount;
    }

    private void advance() {
        // With 3 pages, presses step 1, 2, 3, and the fourth sets message to null, after which
        // getMessageLength returns 0.
        if (messageStep < getMessageLength()) {
            messageStep++;
        } else {
            message = null;
        }
    }
}
