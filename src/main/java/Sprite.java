import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents an independent, animated element located in a scene.
 */
public final class Sprite implements Updatable
{
    /**
     * The animation frames available for the various types of
     * weapon represented by an instance of the Sprite class.
     */
    private static final byte[][] framePatterns = {
        // TYPE_ATTACK
        {0, 1, 2},
        // TYPE_MAGIC
        {0, 1, 2},
        // TYPE_STUN
        {0, 1, 2, 3}
    };

    /* Sprite types. */
    private static final int TYPE_ATTACK = 0;
    /**
     * The type constants also index framePatterns and, offset by ANIM_SPRITE, the images array.
     */
    private static final int TYPE_MAGIC = 1;
    private static final int TYPE_STUN = 2;

    /* Directions. */
    private static final int DIR_LEFT = 0;
    private static final int DIR_RIGHT = 1;
    private static final int DIR_UP = 2;
    private static final int DIR_DOWN = 3;

    /** Distance moved after each completed animation cycle, in pixels. */
    private static final int TILE_SIZE = 16;

    /** Index of the first effect image. */
    private static final int ANIM_SPRITE = 18;

    /* Position. */
    private int posX;
    private int posY;

    /** Damage passed to SpriteList#hit() on each hit. */
    private int damage;

    /** The direction this Sprite is facing. */
    private int direction;

    /** The type of weapon used by the Sprite. */
    private int kind;

    /** The number of times to repeat the destructive animation. */
    private int repeatsLeft;

    /** The index of the current animation frame. */
    private int frameIndex;

    /** The sprite's innate ability to inflict damage. */
    private int power;

    /** The SpriteList in which this Sprite resides. */
    private SpriteList world;

    /** A reference to the collection of images used by this Sprite. */
    private Image[] images;

    /** A timer used to sequence and time the various animations. */
    private CountdownTimer animTimer;

    
    /**
     * Constructs a new instance of Sprite.
     *
     * @param posX the sprite's x-coordinate in pixels.
     * @param posY the sprite's y-coordinate in pixels.
     * @param direction the direction this sprite is facing
     * (See Sprite#DIR_LEFT, etc.)
     * @param kind the type of weapon represented by the sprite
     * (See Sprite#TYPE_ATTACK, etc.)
     * @param power the innate ability to inflict damage
     * @param world the SpriteList in which this Sprite resides
     * @param images the collection of images used by this Sprite
     */
    public Sprite(int posX,int posY, int direction, int kind,
                  int power, SpriteList world, Image[] images)
    {
        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
        this.kind = kind;
        this.power = power;
        this.world = world;
        this.images = images;

        switch(kind) {
        case TYPE_ATTACK:
            // For example, an attack with power 3 deals 30 per hit and runs three cycles.
            damage = 10 * power;
            repeatsLeft = power;
            break;
        case TYPE_MAGIC:
            damage = 10 * power;
            // Magic runs half as many cycles, rounded up: power 3 gives 2.
            repeatsLeft = (power + 1) / 2;
            break;
        case TYPE_STUN:
            // A stun shot deals no cycle damage and has no cycle count; its hits happen in the
            // projectile step of update.
            damage = 0;
            repeatsLeft = 0;
            break;
        }

        animTimer = new CountdownTimer(200L);
        animTimer.run();
    }


    /**
     * Constructs a new instance of Sprite.  The exact
     * type of weapon and all associated attributes are
     * read from the provided DataInput.
     *
     * @param in a DataInput containing the attributes
     * of the desired Sprite
     * @param world the SpriteList in which this Sprite resides
     * @param images the collection of images used by this Sprite
     */
    public Sprite(DataInputStream in, SpriteList world, Image[] images)
        throws IOException
    {
        this.world = world;
        this.images = images;
        // Timer state is not saved, so a loaded sprite gets a fresh timer just like a new one.
        readState(in);
        animTimer = new CountdownTimer(200L);
        animTimer.run();
    }


    /**
     * Gets the x-coordinate of the sprite in pixels.
     *
     * @return the sprite's x-coordinate
     */
    public final int getX()
    {
        return posX;
    }


    /**
     * Gets the y-coordinate of the sprite in pixels.
     *
     * @return the sprite's y-coordinate
     */
    public final int getY()
    {
        return posY;
    }


    /**
     * Updates the internal state of the sprite.  This
     * method is called whenever the application requests
     * that it update itself.
     */
    public final void update()
    {
        if (animTimer.remaining() == 0)
        {
            // Ensure that the damage is applied only once per cycle.
            if (kind != TYPE_STUN && frameIndex == 0)
            {
                world.hit(posX - 10, posY - 10, 20, 20, damage,
                          direction, null);
            }

            // On the last frame a cycle ends. A stun shot has 0 cycles, so the decrement gives
            // -1 and never reaches 0; it is removed only by a hit or a blocked move. The same
            // holds for an attack with power 0.
            if (frameIndex == framePatterns[kind].length - 1)
            {
                // An attack with power 3 hits at the start of each of three cycles and moves 16
                // pixels after the first two, then is removed after the third.
                if (--repeatsLeft == 0)
                {
                    world.removeSprite(this);
                    return;
                }

                frameIndex = 0;
                animTimer.rewind();
                animTimer.run();

                if (kind != TYPE_STUN)
                {
                    switch(direction)
                    {
                        case DIR_LEFT : posX -= TILE_SIZE; break;

                        case DIR_RIGHT: posX += TILE_SIZE; break;

                        case DIR_UP   : posY -= TILE_SIZE; break;

                        case DIR_DOWN : posY += TILE_SIZE; break;
                    }

                    // A true result means the new position is blocked.
                    if (world.isBlocked(posX, posY))
                    {
                        // The sprite can move no further.
                        world.removeSprite(this);
                    }
                }

                // A cycle end takes no further step in this update.
                return;
            }
            else
            {
                // Advance to the next frame.
                animTimer.rewind();
                animTimer.run();
                frameIndex++;
            }
        }

        // A moving projectile checks for a hit, then advances.
        if (kind == TYPE_STUN)
        {
            // Stun shots step 5 pixels per update. A hit deals 0 damage but passes an Animation
            // built with (1 + power / 3) * 1000, so power 7 gives 3000.
            if (world.hit(posX - 10, posY - 10, 20, 20, 0, direction
            , new Animation(0, (1 + power/3) * 1000, images)))
            {
                world.removeSprite(this);
                return;
            }

            switch(direction)
            {
                case DIR_LEFT : posX -= 5; break;

                case DIR_RIGHT: posX += 5; break;

                case DIR_UP   : posY -= 5; break;

                case DIR_DOWN : posY += 5; break;
            }
            
            if (world.isBlocked(posX, posY))
            {
                // Collision causes weapon destruction.
                world.removeSprite(this);
            }
        }
    }


    /**
     * Draws the sprite at the indicated X and Y screen coordinates
     * using the provided Graphics.
     *
     * @param g the Graphics with which the sprite should be drawn
     * @param posX the sprite's physical x-coordinate in pixels
     * @param posY the sprite's physical y-coordinate in pixels
     */
    public final void draw(Graphics g, int posX, int posY)
    {
        // Kinds 0 to 2 use images 18 to 20. The strip is split into equal frames: 96 pixels with 4
        // frames gives 24 each.
        Image image = images[ANIM_SPRITE + kind];
        int frameWidth = image.getWidth() / framePatterns[kind].length;
        
        GameView.drawTransformedRegion(g, image,
                                     frameWidth * framePatterns[kind][frameIndex],
                                     0, frameWidth, image.getHeight(), 0,
                                     posX, posY,
            Graphics.HCENTER | Graphics.BOTTOM
        );
    }


    /**
     * Overlap test against the rectangle defined by the given
     * parameters; a Sprite never reports an overlap.
     *
     * @param minX the defined area's left extreme, in pixels.
     * @param minY the defined area's top extreme, in pixels.
     * @param width the defined area's width, in pixels.
     * @param height the defined area's height, in pixels.
     */
    public final boolean overlaps(int minX, int minY, int width
                                                    , int height)
    {
        return false;
    }


    public final void startAnimation()
    {
        animTimer.run();
    }


    public final void stopAnimation()
    {
        animTimer.hold();
    }


    /**
     * Initializes the state of this Sprite from the given
     * DataInput stream.
     *
     * @param in a DataInput containing the attributes
     * of the desired Sprite
     */
    private void readState(DataInputStream in) throws IOException
    {
        // Field order must match writeState exactly: x, y, damage, direction, kind,
        // repeatsLeft, frameIndex, power.
        this.posX = in.readInt();
        this.posY = in.readInt();

        this.damage = in.readInt();

        this.direction = in.readInt();
        this.kind = in.readInt();

        this.repeatsLeft = in.readInt();

        this.frameIndex = in.readInt();

        this.power = in.readInt();
    }


    /**
     * Writes out the state of this Sprite to the given
     * DataOutputStream.
     *
     * @param out a DataOutputStream in which to store the
     * state of this Sprite
     */
    public final void writeState(DataOutputStream out)
                                  throws IOException
    {
        // Field order must match readState exactly; changing it breaks existing saves.
        out.writeInt(posX);
        out.writeInt(posY);

        out.writeInt(damage);

        out.writeInt(direction);
        out.writeInt(kind);

        out.writeInt(repeatsLeft);

        out.writeInt(frameIndex);

        out.writeInt(power);
    }

}
