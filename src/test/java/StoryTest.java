/*
 * Plays the game through its keys, from the title menu through the opening talk, walking, talking
 * to the elder and reaching the battle level, and reads state back by name. The held keys run in
 * real time. Positions are set inside whilePaused, so each walk starts from a known place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StoryTest {

    @Test
    public void newGameRunsTheOpeningScriptAndItsTalkPagesWithDown() {
        Game.toMenu();
        Game.press(Game.PRIMARY);
        // The story scene must have taken over before it is read.
        Game.waitOn("StoryScreen");
        Object story = Game.scene();
        Game.waitFor("opening talk", () -> Game.messageLength() > 0);
        assertEquals(1, Game.getInt(story, "mode"));
        assertFalse((Boolean) Game.get(story, "hideFrame"));
        Object player = Game.player();
        assertEquals(80, Game.getInt(player, "posX"));
        assertEquals(96, Game.getInt(player, "posY"));
        assertEquals(3, Game.getInt(player, "direction"));
        assertEquals(0, Game.getInt(Game.world(), "levelId"));
        assertEquals(7, ((Vector<?>) Game.get(Game.get(story, "menu"), "items")).size());

        int pages = Game.messageLength();
        assertTrue(pages > 1);
        Object box = Game.get(story, "box");
        // FIRE and DOWN each advance the talk by one page.
        Game.press(Game.FIRE);
        assertEquals(1, Game.getInt(box, "messageStep"));
        Game.press(Game.DOWN);
        assertEquals(2, Game.getInt(box, "messageStep"));
        Game.readThrough();
        assertEquals(0, Game.getInt(story, "mode"));
        // After the talk, the NPC at 7,3 carries the cached down image.
        Object ling = Game.call(Game.world(), "find", 7, 3);
        assertSame(((java.util.Hashtable<?, ?>) Game.get(story, "cached")).get("/npc_ling_down.png"),
            Game.get(ling, "image"));
    }

    @Test
    public void heldKeysWalkUntilAWallOrAnNpcStopsThem() {
        Game.newGame();
        Object player = Game.player();
        Game.hold(Game.LEFT, 450);
        int x = Game.getInt(player, "posX");
        // In 450 ms the walk covers a multiple of 5 pixels and stops short of 30 pixels.
        assertTrue(x < 80 && x > 50 && (80 - x) % 5 == 0);
        assertEquals(0, Game.getInt(player, "direction"));
        Game.hold(Game.LEFT, 2000);
        // Flush against the wall column 0, whose right side is x 16.
        assertEquals(16 + 13, Game.getInt(player, "posX"));
        Game.whilePaused(() -> Game.call(player, "setPosition", 80, 96));
        Game.hold(Game.UP, 2000);
        // Flush below the wall row 0, whose bottom is y 15.
        assertEquals(16 + 26, Game.getInt(player, "posY"));
        // The elder's box ends at x 61: walking left into him stops short.
        Game.hold(Game.LEFT, 1000);
        // 75 - 13 = 62, one pixel past the end of the elder's box.
        assertEquals(75, Game.getInt(player, "posX"));
    }

    @Test
    public void talkingToTheElderOpensTheGateAndThePortalLeadsToBattle() {
        Object story = Game.newGame();
        Object player = Game.player();
        Object world = Game.world();
        // The guard has no talk: facing him gives nothing to say.
        Game.whilePaused(() -> Game.call(player, "setPosition", 144 - 30, 96));
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(0, Game.getInt(story, "mode"));

        // Walking left and then up reaches the elder. The gate tile at column 10, row 4 stays shut
        // until the talk has been read through.
        Game.hold(Game.LEFT, 3000);
        Game.hold(Game.UP, 1500);
        Game.press(Game.FIRE);
        assertEquals(1, Game.getInt(story, "mode"));
        assertEquals(1, ((byte[][]) Game.get(world, "tiles"))[4][10]);
        Game.readThrough();
        assertEquals(0, ((byte[][]) Game.get(world, "tiles"))[4][10]);
        assertEquals(0, ((byte[][]) Game.get(world, "tiles"))[6][10]);
        // After the talk, column 10 is open in rows 4 and 6 and the NPC at 9,6 is gone, while the
        // elder stays.
        assertNull(Game.call(world, "find", 9, 6));
        assertNotNull(Game.call(world, "find", 3, 3));

        Game.whilePaused(() -> Game.call(player, "setPosition", 120, 96));
        // Walking right from 120,96 reaches the portal, which loads level 1 and puts the player in
        // battle at y 100.
        Game.hold(Game.RIGHT, 2000);
        assertEquals(1, Game.getInt(world, "levelId"));
        assertEquals(100, Game.getInt(player, "posY"));
        assertTrue((Boolean) Game.get(player, "inBattle"));
    }
}
