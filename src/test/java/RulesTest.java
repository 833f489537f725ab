/*
 * Checks game rules one level below whole jobs by calling live game objects through the Game
 * helper, which reaches members by name. Most tests start from a paused new game, take the world
 * and player from Game's accessors, call methods such as checkCollision, move, save, load or
 * setScript, and read fields back by name. The Label and ItemList tests build their own objects
 * and size them in the GraphicsUtil font's line height. Map tests reload levels with loadMap, so
 * each test sets up the tiles and bodies it relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Rules under the jobs, tried on a new game held still by the pause menu. */
public class RulesTest {

    /**
     * Returns the object from Game.newGame, which the script test then uses as the story scene.
     */
    private static Object pausedGame() {
        Object story = Game.newGame();
        Game.press(Game.PRIMARY);
        return story;
    }

    /**
     * Results are 0 for a free box, 1 for a box that overlaps another body and 2 for a blocked
     * tile or for leaving the map.
     */
    private static int collision(Object world, int x, int y, int w, int h, Object self) {
        return (Integer) Game.call(world, "checkCollision", x, y, w, h, self);
    }

    @Test
    public void collisionIsTwoForBlockedTilesAndEdgesOneForBodiesElseZero() {
        pausedGame();
        Object world = Game.world();
        Object player = Game.player();
        // The elder is found by tile column 3, row 3, not by pixel position.
        Object elder = Game.call(world, "find", 3, 3);
        // The player's own box counts only for others.
        assertEquals(0, collision(world, 70, 72, 20, 20, player));
        assertEquals(1, collision(world, 70, 72, 20, 20, null));
        // The 5 by 5 box at 40,30 overlaps the elder, so it counts as a body for the player but is
        // free for the elder itself.
        assertEquals(1, collision(world, 40, 30, 5, 5, player));
        assertEquals(0, collision(world, 40, 30, 5, 5, elder));
        // Edges are inclusive: x 143 + 16 stays in column 9, + 17 touches the wall column 10.
        assertEquals(0, collision(world, 143, 20, 16, 5, player));
        assertEquals(2, collision(world, 143, 20, 17, 5, player));
        // A negative x lies off the map, which counts as blocked.
        assertEquals(2, collision(world, -1, 30, 5, 5, player));
        // From x 200, a width of 7 ends at 207 in column 12, while a width of 8 reaches 208, the
        // first pixel of column 13.
        assertEquals(0, collision(world, 200, 70, 7, 5, player));
        assertEquals(2, collision(world, 200, 70, 8, 5, player));
        // isBlocked takes pixel coordinates: 20,20 lies in an open tile, 8,20 in wall column 0,
        // and -1 off the map.
        assertFalse((Boolean) Game.call(world, "isBlocked", 20, 20));
        assertTrue((Boolean) Game.call(world, "isBlocked", 8, 20));
        assertTrue((Boolean) Game.call(world, "isBlocked", -1, 20));
    }

    @Test
    public void aStepIntoABlockedTileEndsFlushAgainstItOnEachSide() throws Exception {
        pausedGame();
        Object world = Game.world();
        Object player = Game.player();
        // Clearing the enemies leaves only tiles to stop the player.
        Game.call(world, "loadMap", 1);
        Game.enemies().clear();
        // Columns 6 to 8 and rows 3 and 4 are blocked: x 96 to 143, y 48 to 79.
        int[][] moves = {{80, 75, 1, 82, 75}, {160, 75, 0, 157, 75}, {120, 45, 3, 120, 47}, {120, 110, 2, 120, 106}};
        for (int[] move : moves) {
            Game.call(player, "setPosition", move[0], move[1]);
            Game.call(player, "move", move[2]);
            assertEquals(Arrays.toString(move), move[3], Game.getInt(player, "posX"));
            assertEquals(Arrays.toString(move), move[4], Game.getInt(player, "posY"));
            Game.call(player, "update");
        }
    }

    @Test
    public void labelsPageTheirLinesFromOne() {
        Game.toMenu();
        // Page sizes below are multiples of this font's line height, so the counts do not depend
        // on the font's size.
        Object font = Game.get(Game.type("GraphicsUtil"), "font");
        int line = (Integer) Game.call(font, "getHeight");
        // Two lines plus one pixel fits two lines per page, so five lines make pages of 2, 2 and
        // 1.
        Object label = Game.create("Label", "ab\ncd\nef\ngh\nij", 100, 2 * line + 1, font);
        assertEquals(3, Game.getInt(label, "pageCount"));
        assertArrayEquals(new String[] {"ab", "cd"}, (String[]) Game.call(label, "getPage", 1));
        assertArrayEquals(new String[] {"ij"}, (String[]) Game.call(label, "getPage", 3));
        // A height under one line still gives one line per page, so five lines make five pages.
        assertEquals(5, Game.getInt(Game.create("Label", "ab\ncd\nef\ngh\nij", 100, line - 1, font), "pageCount"));
        // Empty text gives no pages at all.
        assertEquals(0, Game.getInt(Game.create("Label", "", 100, line, font), "pageCount"));
    }

    @Test
    public void itemsStackUseUpAndLeaveTheSelectionInTheList() {
        pausedGame();
        Object player = Game.player();
        Object font = Game.get(Game.type("GraphicsUtil"), "font");
        // The height leaves room for two rows of font height plus 5 pixels each.
        Object list = Game.create("ItemList", 2 * ((Integer) Game.call(font, "getHeight") + 5), font);
        Game.set(list, "player", player);
        Vector<?> items = (Vector<?>) Game.get(list, "items");
        Game.call(list, "addItem", Game.create("Item", 0));
        // Two items of kind 3 stack into one entry with count 2, so four adds leave three entries.
        Game.call(list, "addItem", Game.create("Item", 3));
        Game.call(list, "addItem", Game.create("Item", 3));
        Game.call(list, "addItem", Game.create("Item", 4));
        assertEquals(3, items.size());
        assertEquals(2, Game.getInt(items.get(1), "count"));
        // At count 99, one more kind 0 item changes nothing, so 99 is the most a stack holds.
        Game.set(items.get(0), "count", 99);
        Game.call(list, "addItem", Game.create("Item", 0));
        assertEquals(99, Game.getInt(items.get(0), "count"));

        // Using the kind 0 item makes it the player's weapon and leaves its count unchanged.
        Game.call(list, "useSelected");
        assertEquals(99, Game.getInt(items.get(0), "count"));
        assertEquals(items.get(0), Game.get(player, "weapon"));
        // Three moves down over three entries scroll the two-row view by one.
        Game.call(list, "moveDown");
        Game.call(list, "moveDown");
        Game.call(list, "moveDown");
        assertEquals(1, Game.getInt(list, "scroll"));
        // Energy 1 plus the kind 4 item gives 55. Using up its only unit removes the entry, scroll
        // goes back to 0 and the cursor rests on index 1, now the last entry.
        Game.set(player, "energy", 1);
        Game.call(list, "useSelected");
        assertEquals(55, Game.getInt(player, "energy"));
        assertEquals(2, items.size());
        assertEquals(0, Game.getInt(list, "scroll"));
        assertEquals(1, Game.getInt(list, "cursor"));
    }

    @Test
    public void aLoadedWorldSavesAsItWasSaved() throws Exception {
        pausedGame();
        Object world = Game.world();
        Object player = Game.player();
        Game.call(world, "loadMap", 1);
        // tag at column 6, row 3 clears that tile, indexed as tiles[3][6].
        Game.call(world, "tag", 6, 3);
        Game.call(world, "hit", 100, 100, 20, 20, 30, 1, null);
        Game.call(player, "setPosition", 30, 40);
        Game.call(world, "addSprite", Game.create("Sprite", 30, 60, 3, 1, 2, world, Game.get(Game.scene(), "images")));
        byte[] saved = save(world);

        // Loading level 0, moving the player and clearing the menu items put everything in another
        // state, so the later load has to restore all of it.
        Game.call(world, "loadMap", 0);
        Game.call(player, "setPosition", 80, 80);
        ((Vector<?>) Game.get(Game.get(Game.scene(), "menu"), "items")).clear();
        Game.call(world, "load", new DataInputStream(new ByteArrayInputStream(saved)));
        assertEquals(1, Game.getInt(world, "levelId"));
        assertEquals(0, ((byte[][]) Game.get(world, "tiles"))[3][6]);
        assertEquals(3, Game.enemies().size());
        // Saving again must give the same bytes, so load reads back everything that save writes.
        assertArrayEquals(saved, save(world));
    }

    private static byte[] save(Object world) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Game.call(world, "save", new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void scriptCommandsActOnTheWorldInTurn() {
        Object story = pausedGame();
        Object world = Game.world();
        Object player = Game.player();
        // Each command is a bracketed name followed by comma-separated arguments.
        Vector<String> script = new Vector<>(Arrays.asList("[PLAYER]LEFT,3,5", "[TAG]10,4",
            "[NPC]SET,/npc_yu_down.png,3,3", "[NPC]REMOVE,9,6", "[HIDE]", "[WAIT]300", "[SHOW]",
            "[MAP]2", "[STORY]", "[BOSS]1,5,4,/talk_boss.str", "[SAY]x"));
        // Commands run in turn and are removed from this vector, stopping at [WAIT] until its time
        // is up.
        Game.call(story, "setScript", script);
        // [PLAYER]LEFT,3,5 puts the player at tile 3,5, which is pixel 48,80 with 16-pixel tiles,
        // facing left.
        assertEquals(48, Game.getInt(player, "posX"));
        assertEquals(80, Game.getInt(player, "posY"));
        assertEquals(0, Game.getInt(player, "direction"));
        assertEquals(0, ((byte[][]) Game.get(world, "tiles"))[4][10]);
        assertEquals(((java.util.Hashtable<?, ?>) Game.get(story, "cached")).get("/npc_yu_down.png"),
            Game.get(Game.call(world, "find", 3, 3), "image"));
        assertNull(Game.call(world, "find", 9, 6));
        assertTrue((Boolean) Game.get(story, "hideFrame"));
        assertEquals(1, Game.getInt(story, "mode"));
        Game.pause(150);
        // Halfway through the 300 ms wait, the five commands from [SHOW] on are still queued.
        assertEquals(5, script.size());
        Game.waitFor("wait over", () -> !(Boolean) Game.get(story, "hideFrame"));
        // [STORY] hands over the boss level's own script in place of the rest.
        Game.waitFor("boss level script", () -> Game.messageLength() > 0);
        // [MAP]2 loaded level 2, and the boss level's script placed the player at y 160, with two
        // commands still left.
        assertEquals(2, Game.getInt(world, "levelId"));
        assertEquals(160, Game.getInt(player, "posY"));
        assertEquals(2, script.size());
    }
}
