/*
 * Controls one walking, fighting character placed on a SpriteList. Input calls move(), attack()
 * and shoot(); update() advances the 200 ms animation and drops finished effects and floating
 * texts; render() draws the sprite-sheet cell for the current state and direction. move() tests a
 * 5-pixel step against the map's checkCollision and snaps to the blocking tile, then follows
 * portals and exits through the map and the StoryScreen listener. attack() and shoot() share
 * attackTimer as a 500 ms cooldown. While any effect Animation is queued, movement and both
 * attacks are frozen. save() and load() use one field order, so change them together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Map implements Updatable {

    // Collision box relative to the position: x, y, width, height
    private static final int[] hitBox = new int[] {
        -13, -26, 26, 26
    };
    // Attack area per direction: x, y, width, height
    private static final int[][] attackBoxes = new int[][] {
        new int[] {-35, -44, 35, 40}, new int[] {0, -44, 35, 40},
        new int[] {-25, -54, 50, 27}, new int[] {-25, -27, 50, 35}
    };
    /**
     * The position is the bottom centre of the hit box. At posX 100 and posY 200 the box spans x
     * 87 to 113 and y 174 to 200, which matches the BOTTOM | HCENTER anchor used in render().
     */
    public int posX;
    public int posY;
    /**
     * Holds one of the four State constants. It indexes frames and picks sprite image 7, 8 or 9 in
     * render().
     */
    private int state;
    /**
     * Holds 0 for left, 1 for right, 2 for up and 3 for down, matching the step signs in move().
     * It also indexes the rows of attackBoxes.
     */
    private int direction;
    /**
     * Index into frames[state]. setState() resets it to 0 and update() wraps it.
     */
    private int frame;
    /**
     * Chooses between a melee strike and a trigger lookup in attack(). shoot() runs only while it
     * is true, and portals are followed only while it is false.
     */
    public boolean inBattle;
    private SpriteList map;
    private StoryScreen listener;
    private Image[] sprites;
    /**
     * Each FloatingText stays here until its isExpired() returns true in update().
     */
    private Vector floatingTexts;
    /**
     * While this holds anything, move(), attack() and shoot() return early.
     */
    private Vector effects;
    public int maxEnergy;
    public int energy;
    /**
     * Kept between 0 and 5. It rises by one per landed melee strike, falls by one per hit taken,
     * and shoot() sets it back to 0.
     */
    public int combo;
    /**
     * Counts down one per gainExperience() call. setLevel() refills it to 5 + level.
     */
    private int nextLevelCounter;
    public int level;
    public Item weapon;
    public ItemList inventory;
    private CountdownTimer animTimer;
    private CountdownTimer attackTimer;
    // Animation frame sequence per state
    private static final byte[][] frames = new byte[][] {
        new byte[1], new byte[] {1, 0, 2, 0}, new byte[1], new byte[1]
    };
    /**
     * Index 0 prefixes the damage number, index 1 is the level-up text and index 2 prefixes an
     * item description.
     */
    private static final String[] messages;
    private static final int StateIdle = 0;
    private static final int StateAttack = 3;
    private static final int StateDamage = 2;
    private static final int StateWalk = 1;
    private GameView display;

    /**
     * Starts at level 1, facing down, idle. By setLevel() that gives 55 energy.
     */
    public Map(StoryScreen listener, Image[] sprites) {
        this.display = GameView.getInstance();
        // The attack and animation timers drive all cooldowns. Each is restarted by rewind()
        // followed by run(), and attack() and shoot() refuse to run while remaining() is
        // non-zero.
        attackTimer = new CountdownTimer(500L);
        attackTimer.expire();
        attackTimer.run();
        animTimer = new CountdownTimer(200L);
        animTimer.run();
        floatingTexts = new Vector();
        effects = new Vector();
        this.listener = listener;
        this.sprites = sprites;
        setLevel(1);
        setDirection(3);
        idle();
    }

    /**
     * move() does nothing until this has been called, because it returns while map is null.
     */
    public final void setMap(SpriteList map) {
        this.map = map;
        map.setOwner(this);
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Values outside 0 to 3 are ignored and the old facing is kept, so direction stays a valid row
     * of attackBoxes.
     */
    public final void setDirection(int dir) {
        switch (dir) {
            case 0 :
            case 1 :
            case 2 :
            case 3 :
                direction = dir;
                break;
            default :
        }
    }

    /**
     * The first factor uses integer division, so pairs of levels share it. Level 1 gives (5 + 0) *
     * 11 = 55, level 2 gives (5 + 5) * 12 = 120, level 3 gives 10 * 13 = 130 and level 4 gives 15
     * * 14 = 210. Energy is refilled to the new maximum.
     */
    private void setLevel(int level) {
        this.level = level;
        maxEnergy = (5 + level / 2 * 5) * (10 + level);
        energy = maxEnergy;
        nextLevelCounter = 5 + level;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final int getAttack() {
        return 10 * level;
    }

    public final int getDefense() {
        return 5 * level;
    }

    /**
     * Returns early with no map, during an attack or damage pose, or while an effect plays.
     * Otherwise it tries one 5-pixel step.
     */
    public final void move(int dir) {
        if (map == null) {
            return;
        }
        if ((state == StateAttack) || (state == StateDamage)) {
            return;
        }
        if (effects.size() != 0) {
            return;
        }
        // 0: free to move, 2: blocked, snap against the blocking tile
        switch (dir) {
            // A checkCollision result of 1 leaves the position unchanged.
            case 0 :
                // Tests the hit box shifted 5 px left. When blocked, it puts the box's left edge
                // on the start of the column after the blocking one. A box that would cross x 0 is
                // clamped so its left edge sits at 0 (posX 13).
                switch (map.checkCollision(posX + hitBox[0] - 5,
                    posY + hitBox[1], hitBox[2], hitBox[3], this)) {
                    case 0 :
                        posX -= 5;
                        break;
                    case 1 :
                        break;
                    case 2 :
                        int left = posX + hitBox[0] - 5;
                        if (left > 0) {
                            posX = map.columnToX(map.xToColumn(left) + 1)
                                - hitBox[0];
                        } else {
                            posX = 0 - hitBox[0];
                        }
                }
                break;
            case 1 :
                // When blocked, the box's right edge is put one pixel before the blocking column.
                // posX becomes columnToX(column) - 26 + 13 - 1, that is columnToX(column) - 14, so
                // the right edge lands at columnToX(column) - 1.
                switch (map.checkCollision(posX + hitBox[0] + 5,
                    posY + hitBox[1], hitBox[2], hitBox[3], this)) {
                    case 0 :
                        posX += 5;
                        break;
                    case 1 :
                        break;
                    case 2 :
                        posX = map.columnToX(map.xToColumn(posX + hitBox[0]
                            + (hitBox[2] + 5)))
                            - hitBox[2] - hitBox[0] - 1;
                }
                break;
            case 2 :
                switch (map.checkCollision(posX + hitBox[0],
                    posY + hitBox[1] - 5, hitBox[2], hitBox[3], this)) {
                    case 0 :
                        posY -= 5;
                        break;
                    case 1 :
                        break;
                    case 2 :
                        // Works like the left case on the y axis. The top edge goes to the start
                        // of the row below the blocking one, or is clamped to 0 (posY 26).
                        int top = posY + hitBox[1] - 5;
                        if (top > 0) {
                            posY = map.rowToY(map.yToRow(top) + 1)
                                - hitBox[1];
                        } else {
                            posY = 0 - hitBox[1];
                        }
                }
                break;
            case 3 :
                switch (map.checkCollision(posX + hitBox[0],
                    posY + hitBox[1] + 5, hitBox[2], hitBox[3], this)) {
                    case 0 :
                        posY += 5;
                        break;
                    case 1 :
                        break;
                    case 2 :
                        // The box's bottom edge is posY, so posY becomes rowToY(row) - 26 + 26 -
                        // 1, one pixel above the blocking row.
                        posY = map.rowToY(map.yToRow(posY + hitBox[1]
                            + (hitBox[3] + 5)))
                            - hitBox[3] - hitBox[1] - 1;
                }
        }
        // Facing and the walk pose are set even when the step was blocked or checkCollision
        // returned 1.
        setDirection(dir);
        setState(StateWalk);
        Portal portal;
        // Portals are checked only in a town. After a portal loads a level, inBattle
        // comes from that level's flag and the position jumps to the portal's spawn. This happens
        // even when loading failed and the error was shown.
        if (!inBattle && (portal = map.findPortal(
            dir, posX + hitBox[0], posY + hitBox[1], hitBox[2],
            hitBox[3])) != null) {
            try {
                map.loadMap(portal.levelId);
            }
            catch (IOException exception) {
                GameView.getInstance().showError(
                    exception, getClass().getName());
            }
            inBattle = map.getFlag() != 0;
            setPosition(portal.spawnX, portal.spawnY);
        }
        // The exit is checked after any portal jump, so it uses the spawn position when a portal
        // was taken.
        if (map.touchesExit(
 posX + hitBox[0], posY + hitBox[1], hitBox[2],
            hitBox[3])) {
            listener.setScript(map.nextLevel);
        }
    }

    /**
     * An attack is never cut short here; update() returns it to idle when animTimer runs out.
     */
    public final void idle() {
        // A damage pose, unlike an attack, is replaced by idle at once.
        if (state != StateAttack) {
            setState(StateIdle);
        }
    }

    /**
     * In battle, this is a melee strike. Otherwise the trigger at the position is passed to
     * the listener. Damage is getAttack() shifted by GameUtil.randomInt(-level, level); at level 3
     * the base is 30. Combo grows only when the strike hits, and stops at 5.
     */
    public final void attack() {
        if (inBattle) {
            if ((attackTimer.remaining() != 0L)
                || (effects.size() != 0)) {
                return;
            }
            // The attack pose and the cooldown restart happen whether or not the strike lands, and
            // also when map is null.
            setState(StateAttack);
            if ((map != null)
                && map.hit(posX + attackBoxes[direction][0],
                    posY + attackBoxes[direction][1],
                    attackBoxes[direction][2],
                    attackBoxes[direction][3], getAttack()
                        + GameUtil.randomInt(-level, level), direction, null)
                && (combo < 5)) {
                combo++;
            }
            attackTimer.rewind();
            attackTimer.run();
        } else {
            // Outside battle there is no cooldown. Every press looks up the trigger the character
            // faces at its position.
            listener.setScript(map.getTriggerAt(posX, posY, direction));
        }
    }

    /**
     * Needs a full combo of 5, a battle, an expired cooldown and no playing effect. Weapon type 0
     * fires one sprite 32 px ahead in the facing direction; types 1 and 2 fire one each way. A
     * weapon must be set when a map is present.
     */
    public final void shoot() {
        if (!inBattle || (combo != 5)
            || (attackTimer.remaining() != 0L)
            || (effects.size() != 0)) {
            return;
        }
        // With no map, the cooldown still restarts and combo still drops to 0.
        if (map != null) {
            switch (weapon.type) {
                case 0 :
                    switch (direction) {
                        case 0 :
                            map.addSprite(new Sprite(posX - 32, posY,
                                direction, 0, level, map, sprites));
                            break;
                        case 1 :
                            map.addSprite(new Sprite(posX + 32, posY,
                                direction, 0, level, map, sprites));
                            break;
                        case 2 :
                            map.addSprite(new Sprite(posX, posY - 32,
                                direction, 0, level, map, sprites));
                            break;
                        case 3 :
                            map.addSprite(new Sprite(posX, posY + 32,
                                direction, 0, level, map, sprites));
                    }
                    break;
                case 1 :
                    map.addSprite(new Sprite(posX - 32, posY,
                        0, 1, level, map, sprites));
                    map.addSprite(new Sprite(posX + 32, posY,
                        1, 1, level, map,
                        sprites));
                    map.addSprite(new Sprite(posX, posY - 32,
                        2, 1, level, map, sprites));
                    map.addSprite(new Sprite(posX, posY + 32,
                        3, 1, level, map, sprites));
                    break;
                case 2 :
                    map.addSprite(new Sprite(posX - 32, posY,
                        0, 2, level, map, sprites));
                    map.addSprite(new Sprite(posX + 32, posY,
                        1, 2, level, map, sprites));
                    map.addSprite(new Sprite(posX, posY - 32,
                        2, 2, level, map, sprites));
                    map.addSprite(new Sprite(posX, posY + 32,
                        3, 2, level, map, sprites));
            }
        }
        attackTimer.rewind();
        attackTimer.run();
        // Another shot needs five more landed strikes.
        combo = 0;
    }

    /**
     * Tests the other box against the hit box on each axis, for example a box at x 110 width 10
     * against posX 100, whose box spans 87 to 113.
     */
    public final boolean overlaps(int x, int y, int w, int h) {
        if (GameUtil.rangesOverlap(x, w, posX + hitBox[0],
            hitBox[2])
            && GameUtil.rangesOverlap(y, h, posY + hitBox[1],
                hitBox[3])) {
            return true;
        }
        return false;
    }

    /**
     * Energy is capped at maxEnergy. Healing 20 at 50 of 55 gives 55.
     */
    public final void heal(int amount) {
        energy = Math.min(energy + amount, maxEnergy);
    }

    /**
     * Loss is damage minus getDefense(), at least 1. At level 2 (defence 10), 25 damage costs 15
     * and 8 damage costs 1. Energy stops at 0, and each overlapping hit that leaves it at 0 calls
     * enterEnding, even when it was already 0.
     */
    public final boolean takeDamage(int x, int y, int w, int h,
        int damage, Animation effect) {
        if (overlaps(x, y, w, h)) {
            int loss = Math.max(damage - getDefense(), 1);
            energy = Math.max(energy - loss, 0);
            // The red text rises 3 px per 100 ms tick and expires once it passes 12 px.
            floatingTexts.addElement(new FloatingText(
                messages[0] + loss, 0xFF0000, 12, 3));
            if (effect != null) {
                effects.addElement(effect);
            }
            if (combo > 0) {
                combo--;
            }
            setState(StateDamage);
            if (energy == 0) {
                listener.enterEnding();
            }
            return true;
        }
        return false;
    }

    /**
     * Stops at level 9. At level 1 the counter is 6, so the sixth call reaches level 2, and seven
     * more reach level 3. Leveling up also refills energy.
     */
    public final void gainExperience() {
        if (level < 9) {
            if (--nextLevelCounter == 0) {
                setLevel(level + 1);
                floatingTexts.addElement(new FloatingText(
                    messages[1], 0xffff, 25, 1));
            }
        }
    }

    /**
     * Shows the yellow item text rising 2 px per tick, up to 20 px.
     */
    public final void collectItem(Item item) {
        inventory.addItem(item);
        floatingTexts.addElement(new FloatingText(messages[2]
            + item.getDescription(), 0xffff00, 20, 2));
    }

    /**
     * Each time the 200 ms animTimer runs out, the frame advances and the timer restarts. Attack
     * and damage therefore last one tick before returning to idle.
     */
    public final void update() {
        if (animTimer.remaining() == 0L) {
            animTimer.rewind();
            animTimer.run();
            // The modulo uses the current state's frame count. Walking cycles through cells 1, 0,
            // 2, 0, and the other states have one frame.
            frame = (frame + 1) % frames[state].length;
            if ((state == StateAttack)
                || (state == StateDamage)) {
                setState(StateIdle);
            }
        }
        // The index advances only when nothing was removed, so the element that shifts into slot i
        // is not skipped.
        for (int i = 0; i < effects.size();) {
            if (((Animation) effects.elementAt(i)).update()) {
                effects.removeElementAt(i);
            } else {
                i++;
            }
        }
        for (int i = 0; i < floatingTexts.size();) {
            // isExpired() also advances each text's rise, which is why it is called exactly once
            // per text per update.
            if (((FloatingText) floatingTexts.elementAt(i)).isExpired()) {
                floatingTexts.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Image 7 serves idle and walk and has three columns of frames; images 8 and 9 serve attack
     * and damage and have one column. All three have three rows: up uses row 0, down uses row 2,
     * and left and right share row 1, with left drawn using transform 1. Damage is drawn 3 px
     * lower.
     */
    public final void render(Graphics g, int localX, int localY) {
        Image sprite = sprites[state == StateAttack ? 8
            : state == StateDamage ? 9 : 7];
        int spriteWidth = state == StateIdle
            || state == StateWalk ? sprite.getWidth() / 3 : sprite
            .getWidth();
        int spriteHeight = sprite.getHeight() / 3;
        GameView.drawTransformedRegion(g, sprite,
            frames[state][frame] * spriteWidth,
            direction == 2 ? 0 : direction == 3
                ? spriteHeight << 1 : spriteHeight,
            spriteWidth, spriteHeight, direction == 0
                ? 1 : 0,
            localX,
            localY + (state == StateDamage ? 3 : 0), Graphics.BOTTOM
                | Graphics.HCENTER);
        // The clip is reset to the whole display before the effects and again before the texts, so
        // neither is limited by an earlier clip.
        g.setClip(0, 0, display.width, display.height);
        for (int i = 0; i < effects.size(); i++) {
            ((Animation) effects.elementAt(i)).draw(
                g, localX, localY);
        }
        g.setClip(0, 0, display.width, display.height);
        // The texts start at the top of the hit box, 26 px above the anchor.
        for (int i = 0; i < floatingTexts.size(); i++) {
            ((FloatingText) floatingTexts.elementAt(i)).render(
                g, localX, localY + hitBox[1]);
        }
    }

    /**
     * Draws the first frame of the down-facing row of image 7.
     */
    public final void renderIcon(Graphics g, int x, int y) {
        Image image = sprites[7];
        int width = image.getWidth() / 3;
        int height = image.getHeight() / 3;
        GameView.drawTransformedRegion(g, image, 0, height << 1,
            width, height, 0, x, y, Graphics.BOTTOM
                | Graphics.HCENTER);
    }

    /**
     * Timers and children run here and are held in pause(). Keep the two methods mirrored.
     */
    public final void start() {
        attackTimer.run();
        animTimer.run();
        for (int i = 0; i < effects.size(); i++) {
            ((Animation) effects.elementAt(i)).resume();
        }
        for (int j = 0; j < floatingTexts.size(); j++) {
            ((FloatingText) floatingTexts.elementAt(j)).resume();
        }
    }

    public final void pause() {
        attackTimer.hold();
        animTimer.hold();
        for (int i = 0; i < effects.size(); i++) {
            ((Animation) effects.elementAt(i)).pause();
        }
        for (int j = 0; j < floatingTexts.size(); j++) {
            ((FloatingText) floatingTexts.elementAt(j)).pause();
        }
    }

    /**
     * Reads fields in the order save() writes them. The weapon is rebuilt from its type alone. The
     * effect and text lists are cleared first, so the loaded entries replace the current ones
     * instead of adding to them.
     */
    public final void load(DataInputStream in) throws IOException {
        posX = in.readInt();
        posY = in.readInt();
        state = in.readInt();
        direction = in.readInt();
        frame = in.readInt();
        inBattle = in.readBoolean();
        maxEnergy = in.readInt();
        energy = in.readInt();
        combo = in.readInt();
        nextLevelCounter = in.readInt();
        level = in.readInt();
        weapon = new Item(in.readInt());
        inventory.load(in);
        effects.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            effects.addElement(new Animation(in, sprites));
        }
        floatingTexts.removeAllElements();
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            floatingTexts.addElement(new FloatingText(in));
        }
    }

    /**
     * Only weapon.type is stored for the weapon, and load() rebuilds the Item from it.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeInt(state);
        out.writeInt(direction);
        out.writeInt(frame);
        out.writeBoolean(inBattle);
        out.writeInt(maxEnergy);
        out.writeInt(energy);
        out.writeInt(combo);
        out.writeInt(nextLevelCounter);
        out.writeInt(level);
        out.writeInt(weapon.type);
        inventory.save(out);
        out.writeInt(effects.size());
        for (int i = 0; i < effects.size(); i++) {
            ((Animation) effects.elementAt(i)).save(
                out);
        }
        out.writeInt(floatingTexts.size());
        for (int i = 0; i < floatingTexts.size(); i++) {
            ((FloatingText) floatingTexts.elementAt(i)).save(
                out);
        }
    }

    /**
     * Does nothing when the state is unchanged. Repeated move() calls while walking therefore do
     * not restart the walk cycle or the 200 ms timer.
     */
    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            frame = 0;
            animTimer.rewind();
            animTimer.run();
        }
    }

    static {
        // The messages are read from text 4 and split at every "/".
        messages = GameUtil.splitByDelimiter(GraphicsUtil
.getText(4), "/");
    }
}
