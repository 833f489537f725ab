/*
 * Drives the running game with key presses and reflection to check battle play: strikes and combo,
 * shots fired from a full combo, enemies that chase, strike, die, drop items and give levels,
 * death, the exit script and the boss. Each test starts from Game.battle, a new game on level 1
 * with the player placed and facing right. Changes to the world are made inside Game.whilePaused,
 * so the game is held still while fields are set and lists cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BattleTest {

    @Test
    public void aStrikeThatHitsDamagesTheEnemyAndBuildsTheCombo() {
        // The strike below only lands if the level's first enemy is within reach of a player at
        // (82, 112) facing right.
        Game.battle(82, 112);
        Object enemy = Game.enemies().get(0);
        int health = Game.getInt(enemy, "health");
        Game.press(Game.FIRE);
        assertTrue(Game.getInt(enemy, "health") < health);
        assertEquals(1, Game.getInt(Game.player(), "combo"));
    }

    @Test
    public void aFullComboShootsByWeaponType() {
        Game.battle(82, 112);
        Object player = Game.player();
        Vector<?> shots = (Vector<?>) Game.get(Game.world(), "shots");
        // Clearing the enemies keeps any strike from changing the combo; a combo of 4 is one short
        // of the 5 used next, so star fires nothing.
        Game.whilePaused(() -> {
            Game.enemies().clear();
            Game.set(player, "combo", 4);
        });
        Game.press(Game.STAR);
        assertEquals(0, shots.size());

        // With a combo of 5 and a type 0 weapon, star fires one shot and spends the whole combo,
        // leaving 0.
        Game.whilePaused(() -> {
            Game.set(player, "combo", 5);
            Game.set(player, "weapon", Game.create("Item", 0));
        });
        Game.press(Game.STAR);
        assertEquals(1, shots.size());
        assertEquals(0, Game.getInt(player, "combo"));

        // The first shot must be gone from the list before the next volley is counted, or its
        // count would mix with the new shots.
        Game.waitFor("shot gone", () -> shots.isEmpty());
        Game.pause(500);
        Game.whilePaused(() -> {
            Game.set(player, "combo", 5);
            Game.set(player, "weapon", Game.create("Item", 1));
        });
        Game.press(Game.STAR);
        // A type 1 weapon fires four shots from the same combo of 5.
        assertEquals(4, shots.size());
    }

    @Test
    public void enemiesChaseStrikeDieDropItemsAndGiveLevels() {
        Game.battle(40, 112);
        Object player = Game.player();
        Object enemy = Game.enemies().get(0);
        // The enemy starts at x 112 and the player at 40, so after a second a smaller x shows it
        // has moved toward the player.
        Game.pause(1000);
        assertTrue(Game.getInt(enemy, "x") < 112);
        int energy = Game.getInt(player, "energy");
        Game.waitFor("a strike", () -> Game.getInt(player, "energy") < energy);

        Object items = Game.get(Game.scene(), "menu");
        int carried = carried(items);
        // With nextLevelCounter at 1 the next kill is expected to raise the player to level 2.
        Game.whilePaused(() -> Game.set(player, "nextLevelCounter", 1));
        // Up to 20 kills are made, stopping once the carried count changes, since one kill need
        // not drop an item.
        for (int i = 0; i < 20 && carried(items) == carried; i++) {
            Game.whilePaused(() -> {
                Game.enemies().clear();
                Game.call(player, "setPosition", 82, 112);
                Game.call(player, "setDirection", 1);
                // A type 0 enemy at (112, 112) stands 30 px right of the player at 82 facing
                // right; with health 1 a single strike kills it.
                Object next = Game.create("Actor", 0, 112, 112, null, Game.world(), Game.get(Game.scene(), "images"));
                Game.set(next, "health", 1);
                Game.call(Game.world(), "add", next);
            });
            Game.pause(500);
            Game.press(Game.FIRE);
            Game.waitFor("enemy gone", () -> Game.enemies().isEmpty());
        }
        assertEquals(2, Game.getInt(player, "level"));
        assertTrue(carried(items) > carried);
    }

    /**
     * Sums each item's count, so a drop that only adds to a stack still raises the total.
     */
    private static int carried(Object items) {
        int count = 0;
        for (Object item : (Vector<?>) Game.get(items, "items")) {
            count += Game.getInt(item, "count");
        }
        return count;
    }

    @Test
    public void deathShowsTheLosingEndingThenTheMenu() {
        Object story = Game.battle(82, 112);
        Game.whilePaused(() -> Game.set(Game.player(), "energy", 1));
        // Mode 3 is the losing ending; energy 1 lets the next enemy strike end the player.
        Game.waitFor("death", () -> Game.getInt(story, "mode") == 3);
        assertEquals(0, Game.getInt(Game.player(), "energy"));
        // The message shown must be the story's text 6, joined from the label's lines.
        assertEquals(((String[]) Game.get(story, "texts"))[6], Game.message());
        Game.readThrough();
        Game.waitOn("MenuScreen");
    }

    @Test
    public void theExitRunsItsScriptIntoTheBossLevel() {
        // From (200, 100), holding right walks into the exit area, whose script puts the story in
        // mode 1.
        Object story = Game.battle(200, 100);
        Game.whilePaused(() -> Game.enemies().clear());
        Game.hold(Game.RIGHT, 1000);
        assertEquals(1, Game.getInt(story, "mode"));
        Game.readThrough();
        // Reading the exit script through leaves level 2 loaded with the player at x 80 and a
        // single type 4 enemy.
        assertEquals(2, Game.getInt(Game.world(), "levelId"));
        assertEquals(80, Game.getInt(Game.player(), "posX"));
        // The last page's down key may still walk a step.
        assertTrue(Game.getInt(Game.player(), "posY") >= 160);
        assertEquals(1, Game.enemies().size());
        assertEquals(4, Game.getInt(Game.enemies().get(0), "type"));
    }

    @Test
    public void theBossFallsIntoItsTalkAndTheWinningEnding() {
        Object story = Game.battle(82, 112);
        Game.whilePaused(() -> {
            // Level 2 is loaded directly and its opening script handed to the story screen,
            // skipping the walk to the exit.
            Game.call(Game.world(), "loadMap", 2);
            Game.call(story, "setScript", Game.get(Game.world(), "script"));
        });
        Game.readThrough();
        Object boss = Game.enemies().get(0);
        Game.whilePaused(() -> Game.set(boss, "health", 1));
        // The player is set 40 px below the boss and turned to direction 2 so the strike reaches
        // it; with health 1 it falls.
        Game.call(Game.player(), "setPosition", Game.getInt(boss, "x"), Game.getInt(boss, "y") + 40);
        Game.call(Game.player(), "setDirection", 2);
        Game.press(Game.FIRE);
        // Removing an enemy runs its messages as a script, so the boss's fall shows as mode 1 with
        // the enemy list empty.
        Game.waitFor("boss talk", () -> Game.getInt(story, "mode") == 1);
        assertTrue(Game.enemies().isEmpty());
        // One down per page reads the boss talk through before the winning ending, mode 2 with
        // text 5.
        for (int pages = Game.messageLength(); pages > 0; pages--) {
            Game.press(Game.DOWN);
        }
        Game.waitFor("winning ending", () -> Game.getInt(story, "mode") == 2);
        assertEquals(((String[]) Game.get(story, "texts"))[5], Game.message());
        Game.readThrough();
        Game.waitOn("MenuScreen");
    }
}
