/*
 * Stands at its origin or patrols along x, drawn from a three-frame strip, with talk lines read
 * from a StringTable. update paces a 200 ms timer, steps the walk frame, probes world one step
 * ahead and turns at the range limits. The position, the hit box and the drawing all use originX +
 * offset, and getTalk can turn the sprite toward a nearby point.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Either stands still (range 0) or patrols horizontally through offset. Optional talk is
 * handed out by getTalk.
 */
public final class MovingSprite implements Updatable {
    /**
     * Hit box relative to the foot point: x - 13, y - 26, 26 by 26. It is centred over the
     * bottom-centre anchor used by draw.
     */
    private static final int[] offsets;
    /**
     * Walk cycle of strip frames 1, 0, 2, 0, so frame 0 comes between the other two.
     */
    private static final byte[] frameOrder;
    public Image image;
    private int originX;
    private int originY;
    private CountdownTimer timer;
    private int frame;
    /**
     * 0 stands still. A positive range patrols offsets 0 to range, and a negative one patrols
     * range to 0.
     */
    private int range;
    private boolean reversed;
    private int offset;
    private int speed;
    private Vector talk;
    private SpriteList world;

    public MovingSprite(Image image, int x, int y, String talkPath, int range, SpriteList world) {
        this.image = image;
        this.originX = x;
        this.originY = y;
        this.range = range;
        this.world = world;
        if (range != 0) {
            this.timer = new CountdownTimer(200L);
            this.timer.run();
            this.speed = 3;
        }

        if (talkPath != null) {
            this.talk = new Vector();

            try {
                StringTable table = new StringTable(talkPath);

                for(int i = 0; i < table.getCount(); ++i) {
                    this.talk.addElement(table.getString(i));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public final boolean isAt(int x, int y) {
        // Compares the origin, not the current patrol position.
        return this.originX == x && this.originY == y;
    }

    public final int getX() {
        return this.originX + this.offset;
    }

    public final int getY() {
        return this.originY;
    }

    public final boolean overlaps(int x, int y, int width, int height) {
        return GameUtil.rangesOverlap(x, width, this.originX + this.offset + offsets[0], offsets[2]) && GameUtil.rangesOverlap(y, height, this.originY + offsets[1], offsets[3]);
    }

    public final void update() {
        // The facing set by getTalk lasts only until the next update.
        this.reversed = false;
        if (this.range != 0) {
            if (this.timer.remaining() == 0L) {
                this.timer.rewind();
                this.timer.run();
                this.frame = (this.frame + 1) % frameOrder.length;
                this.bounce();
                // The limit checks run after bounce, and at a limit they override it. With range 9
                // the offsets go 0, 3, 6, 9, then speed turns to -3 and they run back to 0. With
                // range -9 they go 0, -3, -6, -9 and back.
                if (this.range < 0) {
                    if (this.offset <= this.range) {
                        this.speed = Math.abs(this.speed);
                    } else if (this.offset >= 0) {
                        this.speed = -Math.abs(this.speed);
                    }
                } else if (this.offset <= 0) {
                    this.speed = Math.abs(this.speed);
                } else if (this.offset >= this.range) {
                    this.speed = -Math.abs(this.speed);
                }

                this.offset += this.speed;
            }

        }
    }

    private void bounce() {
        if (this.speed < 0) {
            // Probes the hit box one step ahead. A result of 1 from checkCollision, another body,
            // turns it round.
            if (this.world.checkCollision(this.originX + this.offset + offsets[0] - Math.abs(this.speed), this.originY + offsets[1], offsets[2], offsets[3], this) == 1) {
                this.speed *= -1;
            }
        } else if (this.world.checkCollision(this.originX + this.offset + offsets[0] + Math.abs(this.speed), this.originY + offsets[1], offsets[2], offsets[3], this) == 1) {
            this.speed *= -1;
        }

    }

    public final void draw(Graphics graphics, int x, int y) {
        int width = this.image.getWidth();
        int height = this.image.getHeight();
        int srcX;
        int srcY;
        int srcWidth;
        int srcHeight;
        int transform;
        if (this.range == 0) {
            srcX = 0;
            srcY = 0;
            srcWidth = width;
            srcHeight = height;
            transform = 0;
        } else {
            int frameWidth = width / 3;
            srcX = frameOrder[this.frame] * frameWidth;
            srcY = 0;
            srcWidth = frameWidth;
            srcHeight = height;
            // Transform 1 while moving toward positive x, else 0. reversed swaps the choice, so
            // the sprite is drawn as if moving the other way.
            if (!this.reversed) {
                transform = this.speed > 0 ? 1 : 0;
            } else {
                transform = this.speed < 0 ? 1 : 0;
            }
        }

        GameView.drawTransformedRegion(graphics, this.image, srcX, srcY, srcWidth, srcHeight, transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void onActivate() {
    }

    public final void onDeactivate() {
    }

    public final Vector getTalk(int x, int y, int direction) {
        Vector result = null;
        // Returns a copy of the talk. It returns null unless there is talk and the point
        // lies past the given side and within 40 px.
        if (this.talk != null && this.isPastEdge(x, y, direction) && this.isNear(x, y)) {
            result = new Vector();

            // The copy holds the same strings in a new Vector, so callers can remove from it
            // without touching talk.
            for(int i = 0; i < this.talk.size(); ++i) {
                result.addElement(this.talk.elementAt(i));
            }

            this.frame = 1;
            // reversed is set when the sprite moves away from x, so draw shows it turned toward
            // the point. Frame 1 selects strip frame 0 through frameOrder.
            if (this.speed > 0 && this.originX + this.offset > x || this.speed < 0 && this.originX + this.offset < x) {
                this.reversed = true;
            }
        }

        return result;
    }

    private boolean isNear(int x, int y) {
        int dx = this.originX + this.offset - x;
        int dy = this.originY - y;
        // A squared distance under 1600 means closer than 40 px to the foot point. dx 30 and dy 20
        // give 1300 and pass, while dx 40 and dy 0 give 1600 and fail.
        return dx * dx + dy * dy < 1600;
    }

    private boolean isPastEdge(int x, int y, int direction) {
        // Direction 0 needs the point at greater x than the sprite, 1 at smaller x, 2 at greater y
        // and 3 at smaller y. Any other value gives false.
        switch(direction) {
        case 0:
            if (this.originX + this.offset < x) {
                return true;
            }
            break;
        case 1:
            if (this.originX + this.offset > x) {
                return true;
            }
            break;
        case 2:
            if (this.originY < y) {
                return true;
            }
            break;
        case 3:
            if (this.originY > y) {
                return true;
            }
        }

        return false;
    }

    public final void save(DataOutputStream output) throws IOException {
    }

    static {
        offsets = new int[]{-13, -26, 26, 26};
        frameOrder = new byte[]{1, 0, 2, 0};
    }
}
