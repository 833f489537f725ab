import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current level and everything on it: a grid of 16 px tiles (0 open, 1 blocked), portals,
 * NPCs, enemies, shots, the exit area and the level's opening and exit scripts. The player is the
 * Map set by setOwner.
 */
public final class SpriteList {

    private static final int TILE_SIZE = 16;
    private static final int OPEN_COLOR = 0x6b8e23;
    private static final int BLOCKED_COLOR = 0x3b2f1e;

    public Map player;
    public Vector script;
    public Vector nextLevel;
    private StoryScreen listener;
    private Image[] images;
    private Hashtable cached;
    private int levelId;
    private int flag;
    private byte[][] tiles;
    private Vector portals;
    private Vector npcs;
    private Vector enemies;
    private Vector shots;
    // Exit area x, y, width, height, or null when the level has none
    private int[] exitArea;

    public SpriteList(StoryScreen listener, Image[] images, Hashtable cached) {
        this.listener = listener;
        this.images = images;
        this.cached = cached;
        tiles = new byte[0][0];
        portals = new Vector();
        npcs = new Vector();
        enemies = new Vector();
        shots = new Vector();
    }

    public final void setOwner(Map player) {
        this.player = player;
    }

    /**
     * Reads /map<id>.str: the size and flag, one row of tiles per entry, then one record per
     * entry. No script is run here.
     */
    public final void loadMap(int id) throws IOException {
        StringTable table = new StringTable("/map" + id + ".str");
        String[] size = GameUtil.splitByDelimiter(table.getString(0), ",");
        int columns = Integer.parseInt(size[0]);
        int rows = Integer.parseInt(size[1]);
        flag = Integer.parseInt(size[2]);
        tiles = new byte[rows][columns];
        for (int row = 0; row < rows; row++) {
            String line = table.getString(1 + row);
            for (int column = 0; column < columns; column++) {
                tiles[row][column] = (byte) (line.charAt(column) - '0');
            }
        }
        portals.removeAllElements();
        npcs.removeAllElements();
        enemies.removeAllElements();
        shots.removeAllElements();
        exitArea = null;
        script = null;
        nextLevel = null;
        for (int i = 1 + rows; i < table.getCount(); i++) {
            String[] f = GameUtil.splitByDelimiter(table.getString(i), ",");
            switch (f[0].charAt(0)) {
                case 'P' :
                    portals.addElement(new Portal(Integer.parseInt(f[1]),
                        Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), Integer.parseInt(f[5]),
                        Integer.parseInt(f[6]), Integer.parseInt(f[7]),
                        Integer.parseInt(f[8])));
                    break;
                case 'N' :
                    // A talk path of "-" means the NPC has nothing to say.
                    npcs.addElement(new MovingSprite((Image) cached.get(f[1]),
                        columnToX(Integer.parseInt(f[2])), rowToY(Integer.parseInt(f[3])),
                        "-".equals(f[4]) ? null : f[4], Integer.parseInt(f[5]), this));
                    break;
                case 'E' :
                    enemies.addElement(new Actor(Integer.parseInt(f[1]),
                        columnToX(Integer.parseInt(f[2])), rowToY(Integer.parseInt(f[3])),
                        null, this, images));
                    break;
                case 'X' :
                    exitArea = new int[] {
                        Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4])
                    };
                    break;
                case 'S' :
                    script = readScript(f[1]);
                    break;
                case 'Q' :
                    nextLevel = readScript(f[1]);
            }
        }
        levelId = id;
        player.inBattle = getFlag() != 0;
    }

    private static Vector readScript(String path) throws IOException {
        StringTable table = new StringTable(path);
        Vector commands = new Vector();
        for (int i = 0; i < table.getCount(); i++) {
            commands.addElement(table.getString(i));
        }
        return commands;
    }

    /**
     * 0 for a town, where fire talks and portals work; anything else is a battle level.
     */
    public final int getFlag() {
        return flag;
    }

    public final int columnToX(int column) {
        return column * TILE_SIZE;
    }

    public final int rowToY(int row) {
        return row * TILE_SIZE;
    }

    public final int xToColumn(int x) {
        return x / TILE_SIZE;
    }

    public final int yToRow(int y) {
        return y / TILE_SIZE;
    }

    /**
     * 2 when the box, edges included, leaves the level or touches a blocked tile; else 1 when it
     * overlaps the player, an enemy or an NPC other than self; else 0.
     */
    public final int checkCollision(int x, int y, int w, int h, Updatable self) {
        if (isBlocked(x, y, w, h)) {
            return 2;
        }
        if (self != player && player.overlaps(x, y, w, h)) {
            return 1;
        }
        if (overlapsAny(enemies, x, y, w, h, self) || overlapsAny(npcs, x, y, w, h, self)) {
            return 1;
        }
        return 0;
    }

    private static boolean overlapsAny(Vector bodies, int x, int y, int w, int h, Updatable self) {
        for (int i = 0; i < bodies.size(); i++) {
            Updatable body = (Updatable) bodies.elementAt(i);
            if (body != self && body.overlaps(x, y, w, h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the point is blocked: a blocked tile or outside the level.
     */
    public final boolean isBlocked(int x, int y) {
        return isBlocked(x, y, 0, 0);
    }

    private boolean isBlocked(int x, int y, int w, int h) {
        if (x < 0 || y < 0 || xToColumn(x + w) >= tiles[0].length
            || yToRow(y + h) >= tiles.length) {
            return true;
        }
        for (int row = yToRow(y); row <= yToRow(y + h); row++) {
            for (int column = xToColumn(x); column <= xToColumn(x + w); column++) {
                if (tiles[row][column] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every enemy is tried; true if any was hit.
     */
    public final boolean hit(int x, int y, int w, int h, int damage, int dir, Animation effect) {
        boolean hit = false;
        for (int i = 0; i < enemies.size(); i++) {
            if (((Actor) enemies.elementAt(i)).hit(x, y, w, h, damage, dir, effect)) {
                hit = true;
            }
        }
        return hit;
    }

    public final Portal findPortal(int dir, int x, int y, int w, int h) {
        for (int i = 0; i < portals.size(); i++) {
            Portal portal = (Portal) portals.elementAt(i);
            if (portal.matches(dir, x, y, w, h)) {
                return portal;
            }
        }
        return null;
    }

    public final boolean touchesExit(int x, int y, int w, int h) {
        return exitArea != null
            && GameUtil.rangesOverlap(x, w, exitArea[0], exitArea[2])
            && GameUtil.rangesOverlap(y, h, exitArea[1], exitArea[3]);
    }

    /**
     * The talk of the first NPC that answers from this point and facing, or null.
     */
    public final Vector getTriggerAt(int x, int y, int dir) {
        for (int i = 0; i < npcs.size(); i++) {
            Vector talk = ((MovingSprite) npcs.elementAt(i)).getTalk(x, y, dir);
            if (talk != null) {
                return talk;
            }
        }
        return null;
    }

    public final void add(Actor actor) {
        enemies.addElement(actor);
    }

    /**
     * The removed actor's messages run as a script, so a boss's talk starts when it goes.
     */
    public final void remove(Actor actor) {
        enemies.removeElement(actor);
        listener.setScript(actor.messages);
    }

    public final void remove(MovingSprite npc) {
        npcs.removeElement(npc);
    }

    public final MovingSprite find(int tileX, int tileY) {
        for (int i = 0; i < npcs.size(); i++) {
            MovingSprite npc = (MovingSprite) npcs.elementAt(i);
            if (npc.isAt(columnToX(tileX), rowToY(tileY))) {
                return npc;
            }
        }
        return null;
    }

    public final void addSprite(Sprite sprite) {
        shots.addElement(sprite);
    }

    public final void removeSprite(Sprite sprite) {
        shots.removeElement(sprite);
    }

    /**
     * Opens the tile.
     */
    public final void tag(int column, int row) {
        tiles[row][column] = 0;
    }

    public final void update() {
        player.update();
        updateAll(enemies);
        updateAll(shots);
        updateAll(npcs);
    }

    private static void updateAll(Vector vector) {
        Updatable[] list = new Updatable[vector.size()];
        vector.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            // One that was removed, or dropped by a level that a script loaded, during this pass
            // is skipped.
            if (vector.contains(list[i])) {
                list[i].update();
            }
        }
    }

    /**
     * The player's position lands on (x, y). Outside the level reads as blocked.
     */
    public final void draw(Graphics g, int x, int y) {
        int left = x - player.posX;
        int top = y - player.posY;
        GameView display = GameView.getInstance();
        g.setClip(0, 0, display.width, display.height);
        g.setColor(BLOCKED_COLOR);
        g.fillRect(0, 0, display.width, display.height);
        g.setColor(OPEN_COLOR);
        for (int row = 0; row < tiles.length; row++) {
            for (int column = 0; column < tiles[row].length; column++) {
                if (tiles[row][column] == 0) {
                    g.fillRect(left + columnToX(column), top + rowToY(row), TILE_SIZE, TILE_SIZE);
                }
            }
        }
        for (int i = 0; i < npcs.size(); i++) {
            MovingSprite npc = (MovingSprite) npcs.elementAt(i);
            npc.draw(g, left + npc.getX(), top + npc.getY());
        }
        for (int i = 0; i < enemies.size(); i++) {
            Actor actor = (Actor) enemies.elementAt(i);
            actor.paint(g, left + actor.getX(), top + actor.getY());
        }
        for (int i = 0; i < shots.size(); i++) {
            Sprite sprite = (Sprite) shots.elementAt(i);
            sprite.draw(g, left + sprite.getX(), top + sprite.getY());
        }
        player.render(g, x, y);
    }

    /**
     * Freezes everything; resume() lets it run again.
     */
    public final void pause() {
        player.pause();
        for (int i = 0; i < enemies.size(); i++) {
            ((Actor) enemies.elementAt(i)).pause();
        }
        for (int i = 0; i < shots.size(); i++) {
            ((Sprite) shots.elementAt(i)).stopAnimation();
        }
        for (int i = 0; i < npcs.size(); i++) {
            ((MovingSprite) npcs.elementAt(i)).onDeactivate();
        }
    }

    public final void resume() {
        player.start();
        for (int i = 0; i < enemies.size(); i++) {
            ((Actor) enemies.elementAt(i)).resume();
        }
        for (int i = 0; i < shots.size(); i++) {
            ((Sprite) shots.elementAt(i)).startAnimation();
        }
        for (int i = 0; i < npcs.size(); i++) {
            ((MovingSprite) npcs.elementAt(i)).onActivate();
        }
    }

    /**
     * Level id, tile grid, player, enemies, shots, then the NPCs, whose save writes nothing.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(levelId);
        for (int row = 0; row < tiles.length; row++) {
            out.write(tiles[row]);
        }
        player.save(out);
        out.writeInt(enemies.size());
        for (int i = 0; i < enemies.size(); i++) {
            ((Actor) enemies.elementAt(i)).save(out);
        }
        out.writeInt(shots.size());
        for (int i = 0; i < shots.size(); i++) {
            ((Sprite) shots.elementAt(i)).writeState(out);
        }
        for (int i = 0; i < npcs.size(); i++) {
            ((MovingSprite) npcs.elementAt(i)).save(out);
        }
    }

    /**
     * Read order must match save(). The level is loaded anew, then its enemies give way to the
     * saved ones.
     */
    public final void load(DataInputStream in) throws IOException {
        loadMap(in.readInt());
        enemies.removeAllElements();
        for (int row = 0; row < tiles.length; row++) {
            in.readFully(tiles[row]);
        }
        player.load(in);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            enemies.addElement(new Actor(in, this, images));
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            shots.addElement(new Sprite(in, this, images));
        }
    }
}
