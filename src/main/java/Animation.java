/*
 * Plays a looping frame strip from a tileset until a hold time runs out, then reports the end
 * through update. A fixed 200 ms timer paces the frames and a second timer counts the whole hold,
 * and pause and resume act on both timers together. The stream constructor reads back exactly what
 * save writes, in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
    private Image[] images;
    private int sequence;
    private int frame;
    private CountdownTimer frameTimer;
    private CountdownTimer holdTimer;
    /**
     * Frame order for each sequence. The row length also gives how many equal-width frames the
     * image at 20 + sequence is cut into.
     */
    private static final byte[][] FRAMES = {{0, 1, 2, 3}, {0, 1, 2}, {0, 1, 2}};

    public Animation(int sequence, int duration, Image[] tileset) {
        this.sequence = sequence;
        this.images = tileset;
        this.frameTimer = new CountdownTimer(200L);
        this.holdTimer = new CountdownTimer(duration);
        // A new CountdownTimer is held at its full duration, and run() begins the countdown.
        this.frameTimer.run();
        this.holdTimer.run();
    }

    public Animation(DataInputStream input, Image[] tileset) throws IOException {
        this.images = tileset;
        this.sequence = input.readInt();
        this.frame = input.readInt();
        this.frameTimer = new CountdownTimer(200L);
        // The saved remaining hold time becomes the new duration, while the frame timer restarts
        // at a full 200 ms.
        this.holdTimer = new CountdownTimer(input.readLong());
        this.frameTimer.run();
        this.holdTimer.run();
    }

    /**
     * Loops back to frame 0 while hold time remains, and returns true after the last frame's 200
     * ms once it is gone. For example, sequence 0 with duration 1000, polled often, changes frame
     * near 200, 400 and 600 ms, loops at 800 and returns true near 1600 ms.
     */
    public final boolean update() {
        if (this.frameTimer.remaining() == 0L) {
            if (this.frame == FRAMES[this.sequence].length - 1) {
                if (this.holdTimer.remaining() > 0L) {
                    this.frame = 0;
                    this.frameTimer.rewind();
                    this.frameTimer.run();
                } else {
                    return true;
                }
            } else {
                this.frameTimer.rewind();
                this.frameTimer.run();
                this.frame++;
            }
        }

        return false;
    }

    public final void draw(Graphics graphics, int x, int y) {
        Image tile = this.images[20 + this.sequence];
        int frameWidth = tile.getWidth() / FRAMES[this.sequence].length;
        GameView.drawTransformedRegion(graphics, tile, FRAMES[this.sequence][this.frame] * frameWidth, 0, frameWidth, tile.getHeight(), 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void resume() {
        this.frameTimer.run();
        this.holdTimer.run();
    }

    public final void pause() {
        this.frameTimer.hold();
        this.holdTimer.hold();
    }

    public final void save(DataOutputStream output) throws IOException {
        output.writeInt(this.sequence);
        output.writeInt(this.frame);
        output.writeLong(this.holdTimer.remaining());
    }
}
