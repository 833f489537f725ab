/*
 * Checks the pause menu, saving and continuing, the status panel and pausing by the host. Tests
 * start from Game.newGame or Game.battle and read state through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void pauseMenuItemsEquipAndHealThenBackResumes() {
        Object story = Game.newGame();
        Object player = Game.player();
        Vector<?> items = (Vector<?>) Game.get(Game.get(story, "menu"), "items");
        Game.press(Game.PRIMARY);
        assertTrue((Boolean) Game.get(story, "paused"));
        // Equipping the first item sets the weapon to type 0 and keeps all seven entries.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, Game.getInt(Game.get(player, "weapon"), "type"));
        assertEquals(7, items.size());

        // Two more downs reach a healing item: 10 energy plus a use gives 40, and a second use
        // stops at 55, the most energy shown by the panel.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.set(player, "energy", 10);
        Game.press(Game.FIRE);
        assertEquals(40, Game.getInt(player, "energy"));
        Game.press(Game.FIRE);
        assertEquals(55, Game.getInt(player, "energy"));
        // After two uses the list holds six entries, so the healing entry is gone.
        assertEquals(6, items.size());

        // The pause menu's tabs wrap: left from 0 gives 2, again gives 1, the entry that resumes,
        // as right then fire does in Game.whilePaused; resuming resets the index to 0.
        Game.press(Game.LEFT);
        assertEquals(2, Game.getInt(story, "menuIndex"));
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get(story, "paused"));
        assertEquals(0, Game.getInt(story, "menuIndex"));
    }

    @Test
    public void saveReturnsToTheMenuAndContinueRestoresTheGame() {
        Game.newGame();
        Game.whilePaused(() -> {
            Game.call(Game.player(), "setPosition", 100, 80);
            Game.set(Game.player(), "energy", 20);
            // tag takes column then row, so tile (10, 4) is checked later as tiles[4][10].
            Game.call(Game.world(), "tag", 10, 4);
        });
        // Pausing, then two rights to tab 2 and fire, saves and returns to the main menu.
        Game.press(Game.PRIMARY);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitOn("MenuScreen");

        // Down selects entry 1, continue; the restored game starts in free play, mode 0, with the
        // saved position, energy, opened tile and seven items.
        Game.press(Game.DOWN);
        Game.press(Game.PRIMARY);
        Game.waitOn("StoryScreen");
        Object story = Game.scene();
        assertEquals(0, Game.getInt(story, "mode"));
        assertEquals(100, Game.getInt(Game.player(), "posX"));
        assertEquals(80, Game.getInt(Game.player(), "posY"));
        assertEquals(20, Game.getInt(Game.player(), "energy"));
        assertEquals(0, ((byte[][]) Game.get(Game.world(), "tiles"))[4][10]);
        assertEquals(7, ((Vector<?>) Game.get(Game.get(story, "menu"), "items")).size());
    }

    @Test
    public void continueWithNoSavedGameStartsANewOne() {
        // Continuing with no saved game gives the opening talk, seven items and the start x of 80.
        Game.toMenu();
        Game.press(Game.DOWN);
        Game.press(Game.PRIMARY);
        Game.waitOn("StoryScreen");
        Game.waitFor("opening talk", () -> Game.messageLength() > 0);
        assertEquals(7, ((Vector<?>) Game.get(Game.get(Game.scene(), "menu"), "items")).size());
        assertEquals(80, Game.getInt(Game.player(), "posX"));
    }

    @Test
    public void statusPanelShowsHpAndCombo() {
        Object story = Game.newGame();
        Object player = Game.player();
        Game.whilePaused(() -> {
            Game.set(player, "energy", 27);
            Game.set(player, "combo", 2);
        });
        // The story screen paints into a 176 by 204 image so its pixels can be read back.
        Image screen = Image.createImage(176, 204);
        Game.call(story, "paint", screen.getGraphics());
        int[] row = new int[120];
        // The HP bar, 80 px from x 37, is cut to 27 of 55.
        screen.getRGB(row, 0, 120, 0, 24, 120, 1);
        assertEquals(0xc82828, row[37 + 30] & 0xffffff);
        assertTrue((row[37 + 45] & 0xffffff) != 0xc82828);
        // A morale mark every 9 px from x 52, one for each point of combo.
        screen.getRGB(row, 0, 120, 0, 33, 120, 1);
        // A combo of 2 marks 52 and 61, so x 53 and 62 are lit and x 71, a third mark, is not.
        assertEquals(0xf0c828, row[53] & 0xffffff);
        assertEquals(0xf0c828, row[62] & 0xffffff);
        assertTrue((row[71] & 0xffffff) != 0xf0c828);
    }

    @Test
    public void theHostPausingFreezesTheGameUnderThePauseMenuAndResumingRunsAgain() throws Exception {
        Object story = Game.battle(40, 112);
        Object timer = Game.get(Game.enemies().get(0), "attackTimer");
        // Host pausing stops the view's loop and opens the pause menu; the enemy's attack timer
        // must keep the same remaining time over 300 ms.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse((Boolean) Game.get(Game.view, "running"));
        assertTrue((Boolean) Game.get(story, "paused"));
        long left = (Long) Game.call(timer, "remaining");
        Game.pause(300);
        assertEquals(left, Game.call(timer, "remaining"));
        // Host resuming restarts the loop but the pause menu stays until right and fire; after
        // that, holding down moves the player below y 112.
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue((Boolean) Game.get(Game.view, "running"));
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get(story, "paused"));
        Game.hold(Game.DOWN, 400);
        assertTrue(Game.getInt(Game.player(), "posY") > 112);
    }
}
