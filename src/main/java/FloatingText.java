import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Text that rises from a point every 100 ms and expires once it has climbed past maxRise pixels.
 */
public final class FloatingText {

    private String text;
    private int color;
    private int maxRise;
    private int offsetY;
    private int speed;
    private CountdownTimer timer;

    public FloatingText(String text, int color, int maxRise, int speed) {
        this.text = text;
        this.color = color;
        this.maxRise = maxRise;
        this.speed = speed;
        timer = new CountdownTimer(100L);
        timer.run();
    }

    /**
     * Field order must match save().
     */
    public FloatingText(DataInputStream in) throws IOException {
        text = in.readUTF();
        color = in.readInt();
        maxRise = in.readInt();
        offsetY = in.readInt();
        speed = in.readInt();
        timer = new CountdownTimer(100L);
        timer.run();
    }

    /**
     * Has a side effect, so call it once per update. With maxRise 12 and speed 3, offsets run -3
     * through -15, and it expires on the tick after reaching -15, which is below -12.
     */
    public final boolean isExpired() {
        if (timer.remaining() == 0) {
            if (offsetY < -maxRise) {
                return true;
            }
            timer.rewind();
            timer.run();
            offsetY -= speed;
        }
        return false;
    }
    
    public final void render(Graphics g, int x, int y) {
        g.setColor(color);
        GameView.drawOutlinedString(g, 0, text, x,
            y + offsetY, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Lets the text rise again after pause(), which holds it.
     */
    public final void resume() {
        timer.run();
    }

    public final void pause() {
        timer.hold();
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeUTF(text);
        out.writeInt(color);
        out.writeInt(maxRise);
        out.writeInt(offsetY);
        out.writeInt(speed);
    }
}
