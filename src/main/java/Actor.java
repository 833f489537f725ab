/*
 * Runs one enemy on the map: update() advances its animation, steers it toward the player through
 * tryStartMove and tryMove, attacks through tryAttack, ticks its hit effects and damage popups,
 * and removes it with rewards once its dying sequence ends. hit() applies incoming damage, pushes
 * the actor back and switches it to the hit or dying state. Movement, attack and drawing all index
 * the per-type tables by type, direction, state and frame, and setState keeps frame inside the
 * current sequence by resetting it to 0. The x, y position is the bottom centre of the body box,
 * matching paint's BOTTOM|HCENTER anchor. save() and the stream constructor use the same field
 * order; timers are not stored.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy driven by a state number: 0 idle, 1 moving, 2 hit, 3 attacking, 4 dying. Directions
 * are 0 left, 1 right, 2 up, 3 down, as tryMove shows.
 */
public final class Actor implements Updatable {

    // Animation frame sequence per actor type and state
    private static final byte[][][] frameTable = new byte[][][]{
            {{0}, {1, 0, 2, 0}, {0}, {0}, {0, 1, 2, 3}},
            {{0}, {1, 0, 2, 0}, {0}, {0}, {0, 1, 2, 3}},
            {{0}, {0, 1}, {0}, {0}, {0, 1, 2, 3}},
            {{1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}},
            {{1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}}
    };

    // Body bounds (x, y, width, height) relative to the position, per actor type
    private static final int[][] bodyBoxes = new int[][]{
            {-13, -26, 26, 26},
            {-15, -30, 30, 30},
            {-15, -30, 30, 30},
            {-15, -30, 30, 30},
            {-15, -30, 30, 30}
    };

    // Attack areas per actor type and facing direction
    private static final int[][][] attackBoxes = new int[][][]{
            {{-23, -27, 23, 10}, {0, -27, 23, 10}, {-7, -46, 14, 23}, {-7, -23, 14, 46}},
            {{-24, -26, 24, 12}, {0, -26, 24, 12}, {-12, -36, 24, 18}, {-12, -18, 24, 36}},
            {{-33, -27, 33, 10}, {0, -27, 33, 10}, {-7, -56, 14, 33}, {-7, -23, 14, 46}},
            {{-500, -500, 1000, 1000}, {-500, -500, 1000, 1000}, {-500, -500, 1000, 1000}, {-500, -500, 1000, 1000}},
            {{-500, -500, 1000, 1000}, {-500, -500, 1000, 1000}, {-500, -500, 1000, 1000}, {-500, -500, 1000, 1000}}
    };

    /**
     * Owning map; supplies collision checks, grid conversion, removal and the player object.
     */
    private SpriteList world;
    /**
     * Sprite sheet array shared with effects; paint picks entries from index 10 upward by state
     * and type.
     */
    private Image[] images;
    /**
     * Hit points; hit() clamps them at 0, and 0 sends the actor into state 4.
     */
    public int health;
    /**
     * Scales starting health, attack damage and the damage reduction in hit().
     */
    private int level;
    /**
     * Row into all three tables, 0 to 4; types 3 and 4 get more health and a 1000 by 1000 attack
     * box, and type 4 is never knocked back and never chases.
     */
    private int type;
    /**
     * Strings from the phrasebook or the save stream; here they are only stored and saved.
     */
    public Vector messages;
    private Vector popups;
    /**
     * Hit animations; while any is present the actor can neither move nor attack.
     */
    private Vector effects;
    /**
     * Expires every 200 to advance the frame; also limits how long the hit and attack states last.
     */
    private CountdownTimer animTimer;
    private CountdownTimer attackTimer;
    private int x;
    private int y;
    /**
     * state selects the frame sequence and frame the position in it; direction picks the attack
     * box and the sprite row.
     */
    private int state;
    private int direction;
    private int frame;
    private GameView screen = GameView.getInstance();

    public Actor(int type, int x, int y, String phrasebook, SpriteList world, Image[] sprites) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.world = world;
        this.images = sprites;

        this.messages = new Vector<String>();
        // The level is read from the player once here and is then carried through save and load.
        level = world.player.level;

        // Worked health at level 2: (5 + 10) * (8 + 1) = 135 for types 0 to 2, 270 for type 3, 540
        // for type 4; level / 2 is integer division, so level 3 also adds 1.
        switch (type) {
            case 3:
                health = 2 * (5 + 5 * level) * (8 + level / 2);
                break;
            case 4:
                health = 4 * (5 + 5 * level) * (8 + level / 2);
                break;
            default:
                health = (5 + 5 * level) * (8 + level / 2);
                break;
        }

        // A null phrasebook leaves messages empty. On IOException the trace is printed and
        // construction goes on with whatever strings were added.
        if (phrasebook != null) {
            try {
                StringTable table = new StringTable(phrasebook);

                for (int i = 0; i < table.getCount(); i++) {
                    messages.addElement(table.getString(i));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        popups = new Vector<FloatingText>();
        effects = new Vector<Animation>();

        // A random first delay of 2000 to 4000 must pass before the first attack attempt.
        attackTimer = new CountdownTimer(GameUtil.randomInt(2000, 4000));
        attackTimer.run();

        animTimer = new CountdownTimer(200L);
        animTimer.run();
    }

    public Actor(DataInputStream input, SpriteList world, Image[] sprites) throws IOException {
        this.world = world;
        // images must be set before load(), because saved effects are rebuilt as Animations over
        // this array.
        this.images = sprites;

        // The attack delay is not saved, so a loaded actor gets a fresh random one.
        attackTimer = new CountdownTimer(GameUtil.randomInt(2000, 4000));
        attackTimer.run();

        // Lists exist before load() because load appends to them.
        messages = new Vector<String>();
        popups = new Vector<FloatingText>();
        effects = new Vector<Animation>();

        load(input);

        animTimer = new CountdownTimer(200L);
        animTimer.run();
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * Shifts the body box speed pixels in dir; if checkCollision reports 0 the step is taken and
     * true returned. On 2 the actor is snapped flush against the grid cell it ran into and false
     * returned; any other result leaves it in place.
     */
    private boolean tryMove(int dir, int speed) {
        boolean moved = false;

        switch (dir) {
            case 1:
                switch (world.checkCollision(x + bodyBoxes[type][0] + speed, y + bodyBoxes[type][1], bodyBoxes[type][2], bodyBoxes[type][3], this)) {
                    case 0:
                        x += speed;
                        moved = true;
                        break;

                    case 2:
                        // Right edge lands one pixel left of the column holding the blocked edge.
                        // Type 0 at x = 100, speed 3: edge 100 - 13 + 26 + 3 = 116, so x =
                        // columnToX(xToColumn(116)) - 14.
                        x = world.columnToX(world.xToColumn(x + bodyBoxes[type][0] + bodyBoxes[type][2] + speed)) - bodyBoxes[type][2] - bodyBoxes[type][0] - 1;
                        break;
                }

                break;

            case 0:
                switch (world.checkCollision(x + bodyBoxes[type][0] - speed, y + bodyBoxes[type][1], bodyBoxes[type][2], bodyBoxes[type][3], this)) {
                    case 0:
                        x -= speed;
                        moved = true;
                        break;

                    case 2:
                        int pos = x + bodyBoxes[type][0] - speed;
                        // Left edge moves to the start of the column after the blocked one; if the
                        // shifted left edge is at or below 0 the edge is pinned at 0, giving x =
                        // 13 for type 0.
                        x = (pos > 0) ? world.columnToX(world.xToColumn(pos) + 1) - bodyBoxes[type][0] : -bodyBoxes[type][0];
                        break;
                }

                break;

            case 3:
                switch (world.checkCollision(x + bodyBoxes[type][0], y + bodyBoxes[type][1] + speed, bodyBoxes[type][2], bodyBoxes[type][3], this)) {
                    case 0:
                        y += speed;
                        moved = true;
                        break;

                    case 2:
                        // Vertical snapping mirrors the horizontal cases: the bottom edge lands
                        // one pixel above the blocking row.
                        y = world.rowToY(world.yToRow(y + bodyBoxes[type][1] + bodyBoxes[type][3] + speed)) - bodyBoxes[type][3] - bodyBoxes[type][1] - 1;
                        break;
                }

                break;

            case 2:
                switch (world.checkCollision(x + bodyBoxes[type][0], y + bodyBoxes[type][1] - speed, bodyBoxes[type][2], bodyBoxes[type][3], this)) {
                    case 0:
                        y -= speed;
                        moved = true;
                        break;

                    case 2:
                        int pos = y + bodyBoxes[type][1] - speed;
                        // Top edge moves to the row after the blocked one; at or below 0 it is
                        // pinned at 0, giving y = 26 for type 0.
                        y = (pos > 0) ? world.rowToY(world.yToRow(pos) + 1) - bodyBoxes[type][1] : -bodyBoxes[type][1];
                        break;
                }

                break;
        }

        return moved;
    }

    /**
     * Only idle or moving actors with no hit effect playing may move. Direction and state
     * are set even when the step is blocked, so the actor still turns.
     */
    private boolean tryStartMove(int dir) {
        boolean moved = false;

        if (((state == 0) || (state == 1)) && (effects.size() == 0)) {
            // Walking covers 3 pixels per update; knockback in hit() uses 6.
            moved = tryMove(dir, 3);
            direction = dir;
            setState(1);
        }

        return moved;
    }

    /**
     * Only a walking actor drops to idle; hit, attack and dying states are left to run out.
     */
    private void stopMove() {
        if (state == 1) {
            setState(0);
        }
    }

    private void tryAttack() {
        // Damage is 5 + k * level + k * (level / 2) plus randomInt(-2 * level, 2 * level), with k
        // = 8 for type 3, 6 for type 4, 5 otherwise; level 2 type 0 aims at 5 + 10 + 5 = 20 plus
        // an offset from randomInt(-4, 4).
        if ((state != 4) && (effects.size() == 0) && (world != null) && (attackTimer.remaining() == 0L)) {
            switch (type) {
                case 3:
                    if (world.player.takeDamage(x + attackBoxes[type][direction][0], y + attackBoxes[type][direction][1], attackBoxes[type][direction][2], attackBoxes[type][direction][3], 5 + (8 * level + 8 * (level / 2)) + GameUtil.randomInt(-(2 * level), 2 * level), new Animation(1, 0, images))) {
                        setState(3);
                        attackTimer.duration = GameUtil.randomInt(2000, 4000);
                    }

                    break;

                // Type 4 never enters state 3, so its sprite keeps its walking pose while
                // attacking.
                case 4:
                    if (world.player.takeDamage(x + attackBoxes[type][direction][0], y + attackBoxes[type][direction][1], attackBoxes[type][direction][2], attackBoxes[type][direction][3], 5 + (6 * level + 6 * (level / 2)) + GameUtil.randomInt(-(2 * level), 2 * level), new Animation(2, 0, images))) {
                        attackTimer.duration = GameUtil.randomInt(2000, 4000);
                    }

                    break;

                default:
                    if (world.player.takeDamage(x + attackBoxes[type][direction][0], y + attackBoxes[type][direction][1], attackBoxes[type][direction][2], attackBoxes[type][direction][3], 5 + (5 * level + 5 * (level / 2)) + GameUtil.randomInt(-(2 * level), 2 * level), null)) {
                        setState(3);
                        attackTimer.duration = GameUtil.randomInt(2000, 4000);
                    }

                    break;
            }

            // The timer is rearmed whether or not the player was struck; only a landed hit draws a
            // new duration, so a miss retries after the previous one.
            attackTimer.rewind();
            attackTimer.run();
        }
    }

    /**
     * Both axes must overlap, each checked with GameUtil.rangesOverlap against the body box.
     */
    public final boolean overlaps(int x, int y, int width, int height) {
        if (GameUtil.rangesOverlap(x, width, this.x + bodyBoxes[type][0], bodyBoxes[type][2]) && GameUtil.rangesOverlap(y, height, this.y + bodyBoxes[type][1], bodyBoxes[type][3])) {
            return true;
        }

        return false;
    }

    /**
     * Returns true on any contact with a living actor, even with zero damage; a dying actor or a
     * miss returns false.
     */
    public final boolean hit(int x, int y, int width, int height, int damage, int dir, Animation effect) {
        if (state == 4) {
            return false;
        }

        if (overlaps(x, y, width, height)) {
            if (damage > 0) {
                // Reduction is 5 * level - 5 for types 0 to 2 and 5 * level - 2 for types 3 and 4,
                // with at least 1 damage left. Level 2 type 0 hit for 20 takes 15; at level 0 the
                // term is negative and adds 5.
                damage = Math.max(damage - ((5 * level) - ((type < 3) ? 5 : 2)), 1);
                health = Math.max(health - damage, 0);
                popups.addElement(new FloatingText("-" + damage, 0xff0000, 12, 3));

                if (type != 4) {
                    // Knockback in the incoming direction uses the same collision snapping as
                    // walking.
                    tryMove(dir, 6);
                }
            }

            // Only types 0 to 2 keep the effect, which blocks their movement and attacks until it
            // finishes.
            if ((effect != null) && (type < 3)) {
                effects.addElement(effect);
            }

            // Type 4 never enters the hit state, so damage does not interrupt its movement.
            if (health == 0) {
                setState(4);
            } else if (type != 4) {
                setState(2);
            }

            return true;
        }

        return false;
    }

    public final void update() {
        if (animTimer.remaining() == 0L) {
            // Removal waits until the last frame of the dying sequence has shown for a full tick;
            // with sequence {0, 1, 2, 3} that is when frame is 3 at expiry.
            if ((state == 4) && (frame == (frameTable[type][state].length - 1))) {
                world.remove(this);

                // Only types 0 to 2 grant experience and a possible drop.
                if (type < 3) {
                    world.player.gainExperience();
                    int drop;

                    // One roll is compared against rising thresholds: below 4 Item(6), below 12
                    // Item(5), below 24 Item(4), below 44 Item(3), otherwise nothing; a roll of 30
                    // gives Item(3).
                    if ((drop = GameUtil.randomInt(0, 100)) < 4) {
                        world.player.collectItem(new Item(6));
                    } else if (drop < 12) {
                        world.player.collectItem(new Item(5));
                    } else if (drop < 24) {
                        world.player.collectItem(new Item(4));
                    } else if (drop < 44) {
                        world.player.collectItem(new Item(3));
                    }
                }

                // Returning here skips effects, popups, movement and attack for the removed actor.
                return;
            } else {
                animTimer.rewind();
                animTimer.run();

                // Modulo wraps the sequence; moving type 0 cycles frame 0 to 3 over sprite columns
                // 1, 0, 2, 0.
                frame = (frame + 1) % (frameTable[type][state].length);
            }

            // setState rewound the timer, so a hit or attack pose lasts one full tick before the
            // actor returns to idle.
            if ((state == 3) || (state == 2)) {
                setState(0);
            }
        }

        // The index advances only when nothing was removed, so the element shifted into slot i is
        // not skipped; the popup loop below works the same way.
        for (int i = 0; i < effects.size();) {
            if (((Animation) effects.elementAt(i)).update()) {
                effects.removeElementAt(i);
            } else {
                i++;
            }
        }

        for (int i = 0; i < popups.size();) {
            if (((FloatingText) popups.elementAt(i)).isExpired()) {
                popups.removeElementAt(i);
            } else {
                i++;
            }
        }

        if (type != 4) {
            Map player = world.player;
            // dx and dy are actor minus player, so dy < -10 means the player is below and
            // direction 3 is tried first.
            int dx = x - player.posX;
            int dy = y - player.posY;

            // Chasing prefers the axis that is out of range: vertical when dy is outside -10..20,
            // else horizontal when dx is outside -20..20. If that move is blocked, the other axis
            // is tried. Otherwise the actor wanders on a coin flip unless the player's position already
            // lies in its attack box, and then it stops.
            if ((Math.abs(dx) < 50) || (Math.abs(dy) < 50)) {
                if (dy < -10) {
                    if (!tryStartMove(3)) {
                        if (dx < -20) {
                            tryStartMove(1);
                        } else if (dx > 20) {
                            tryStartMove(0);
                        } else if (!world.player.overlaps(x + attackBoxes[type][direction][0], y + attackBoxes[type][direction][1], attackBoxes[type][direction][2], attackBoxes[type][direction][3]) && !GameUtil.chance(1, 2)) {
                            tryStartMove(GameUtil.randomInt(0, 3));
                        } else {
                            stopMove();
                        }
                    }
                } else if (dy > 20) {
                    if (!tryStartMove(2)) {
                        if (dx < -20) {
                            tryStartMove(1);
                        } else if (dx > 20) {
                            tryStartMove(0);
                        } else if (!world.player.overlaps(x + attackBoxes[type][direction][0], y + attackBoxes[type][direction][1], attackBoxes[type][direction][2], attackBoxes[type][direction][3]) && !GameUtil.chance(1, 2)) {
                            tryStartMove(GameUtil.randomInt(0, 3));
                        } else {
                            stopMove();
                        }
                    }
                } else if (dx < -20) {
                    if (!tryStartMove(1)) {
                        if (dy < -10) {
                            tryStartMove(3);
                        } else if (dy > 20) {
                            tryStartMove(2);
                        } else if (!world.player.overlaps(x + attackBoxes[type][direction][0], y + attackBoxes[type][direction][1], attackBoxes[type][direction][2], attackBoxes[type][direction][3]) && !GameUtil.chance(1, 2)) {
                            tryStartMove(GameUtil.randomInt(0, 3));
                        } else {
                            stopMove();
                        }
                    }
                } else if (dx > 20) {
                    if (!tryStartMove(0)) {
                        if (dy < -10) {
                            tryStartMove(3);
                        } else if (dy > 20) {
                            tryStartMove(2);
                        } else if (!world.player.overlaps(x + attackBoxes[type][direction][0], y + attackBoxes[type][direction][1], attackBoxes[type][direction][2], attackBoxes[type][direction][3]) && !GameUtil.chance(1, 2)) {
                            tryStartMove(GameUtil.randomInt(0, 3));
                        } else {
                            stopMove();
                        }
                    }
                }
            } else if (GameUtil.chance(1, 3)) {
                tryStartMove(GameUtil.randomInt(0, 3));
            } else {
                stopMove();
            }
        } else {
            // Type 4 never chases; each update it tries direction 2 or 3 at random, and since it
            // gets no effects nor the hit or attack state, the step is attempted unless it is
            // dying.
            tryStartMove(GameUtil.randomInt(2, 3));
        }

        // Called every update; the checks inside tryAttack decide whether an attack actually
        // happens.
        tryAttack();
    }

    public final void paint(Graphics g, int screenX, int screenY) {
        // Sheet choice: 10 for dying, 14 + type for attacking, 16 + type for hit, otherwise 11 +
        // type.
        Image icon = images[(state == 4) ? 10 : ((state == 3) ? 14 + type : ((state == 2) ? 16 + type : 11 + type))];
        // The sheet is split into columns: four for dying, one for hit and attack, two for type 2,
        // three for the rest; frameTable values pick the column.
        int iconWidth = (state == 4) ? (icon.getWidth() >> 2) : (((state == 2) || (state == 3)) ? icon.getWidth() : ((type == 2) ? (icon.getWidth() >> 1) : (icon.getWidth() / 3)));
        // Three direction rows per sheet, except dying and type 4, which use a single row.
        int iconHeight = ((state == 4) || (type == 4)) ? icon.getHeight() : (icon.getHeight() / 3);

        // Row offset is 0 for up, dying and type 4, 2 * iconHeight for down, iconHeight for left
        // and right; left draws the side row with transform 1. Type 0 attacking sits one pixel
        // lower.
        GameView.drawTransformedRegion(g, icon, iconWidth * frameTable[type][state][frame], ((state == 4) || (direction == 2) || (type == 4)) ? 0 : ((direction == 3) ? iconHeight << 1 : iconHeight), iconWidth, iconHeight, ((state != 4) && (direction == 0)) ? 1 : 0, screenX, screenY + ((state == 3) && (type == 0) ? 1 : 0), Graphics.BOTTOM | Graphics.HCENTER);

        for (int i = 0; i < effects.size(); i++) {
            ((Animation) effects.elementAt(i)).draw(g, screenX, screenY);
        }

        // The clip is reset to the full screen before popups, so their text may extend past any
        // earlier clip.
        g.setClip(0, 0, screen.width, screen.height);

        // Popups are anchored at the top of the body box, 26 pixels above the position for type 0.
        for (int i = 0; i < popups.size(); i++) {
            ((FloatingText) popups.elementAt(i)).render(g, screenX, screenY + bodyBoxes[type][1]);
        }
    }

    /**
     * Counterpart of pause(): restarts both timers and every effect and popup.
     */
    public final void resume() {
        animTimer.run();
        attackTimer.run();

        for (int i = 0; i < effects.size(); i++) {
            ((Animation) effects.elementAt(i)).resume();
        }

        for (int i = 0; i < popups.size(); i++) {
            ((FloatingText) popups.elementAt(i)).resume();
        }
    }

    public final void pause() {
        animTimer.hold();
        attackTimer.hold();

        for (int i = 0; i < effects.size(); i++) {
            ((Animation) effects.elementAt(i)).pause();
        }

        for (int i = 0; i < popups.size(); i++) {
            ((FloatingText) popups.elementAt(i)).pause();
        }
    }

    /**
     * A call with the current state does nothing, so the setState(1) made on every walking update
     * does not restart the animation; a real change starts at frame 0 with a full tick.
     */
    private void setState(int st) {
        if (state != st) {
            state = st;
            frame = 0;

            animTimer.rewind();
            animTimer.run();
        }
    }

    /**
     * Reads fields in the exact order save() writes them, each list preceded by its count;
     * messages are appended to, while effects and popups are cleared first.
     */
    private void load(DataInputStream input) throws IOException {
        level = input.readInt();
        type = input.readInt();
        x = input.readInt();
        y = input.readInt();
        state = input.readInt();
        direction = input.readInt();
        frame = input.readInt();
        health = input.readInt();

        int count = input.readInt();

        for (int i = 0; i < count; i++) {
            messages.addElement(input.readUTF());
        }

        effects.removeAllElements();
        count = input.readInt();

        for (int i = 0; i < count; i++) {
            effects.addElement(new Animation(input, images));
        }

        popups.removeAllElements();
        count = input.readInt();

        for (int i = 0; i < count; i++) {
            popups.addElement(new FloatingText(input));
        }
    }

    /**
     * Timers are not written; the stream constructor builds new ones.
     */
    public final void save(DataOutputStream output) throws IOException {
        output.writeInt(level);
        output.writeInt(type);
        output.writeInt(x);
        output.writeInt(y);
        output.writeInt(state);
        output.writeInt(direction);
        output.writeInt(frame);
        output.writeInt(health);
        output.writeInt(messages.size());

        for (int i = 0; i < messages.size(); i++) {
            output.writeUTF((String) messages.elementAt(i));
        }

        output.writeInt(effects.size());

        for (int i = 0; i < effects.size(); i++) {
            ((Animation) effects.elementAt(i)).save(output);
        }

        output.writeInt(popups.size());

        for (int i = 0; i < popups.size(); i++) {
            ((FloatingText) popups.elementAt(i)).save(output);
        }
    }
}
