/*
 * Checks the splash screens and main menu: splashes stepped by key with the menu built behind
 * them, selection wrapping over five entries, help and about paged and closed, and exit stopping
 * the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void splashScreensSkipByKeyToTheMenuLoadedBehindThem() {
        Game.start();
        Game.waitOn("SplashScreen");
        Object splash = Game.scene();
        assertEquals(0, Game.getInt(splash, "index"));
        // Each fire steps the splash index by one.
        Game.press(Game.FIRE);
        assertEquals(1, Game.getInt(splash, "index"));
        Game.press(Game.FIRE);
        assertEquals(2, Game.getInt(splash, "index"));
        // By splash 2 the menu already exists as the preload frame; waiting for preloading to end
        // lets the third fire switch to that same object with no transition left running.
        Object menu = Game.get(Game.view, "preloadFrame");
        assertEquals("MenuScreen", menu.getClass().getName());
        Game.waitFor("menu preloaded", () -> !(Boolean) Game.get(Game.view, "preloadActive"));
        Game.press(Game.FIRE);
        assertSame(menu, Game.scene());
        assertFalse((Boolean) Game.get(Game.view, "inTransition"));
        assertNotNull(((Object[]) Game.get(menu, "images"))[1]);
    }

    @Test
    public void upAndDownWrapOverFiveEntries() {
        Object menu = Game.toMenu();
        // Up from entry 0 wraps to 4 and down from 4 wraps to 0, so the menu holds five entries.
        Game.press(Game.UP);
        assertEquals(4, Game.getInt(menu, "selection"));
        Game.press(Game.DOWN);
        assertEquals(0, Game.getInt(menu, "selection"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, Game.getInt(menu, "selection"));
    }

    @Test
    public void helpAndAboutPageWithUpAndDownAndLeaveByLeftSoftKey() {
        Object menu = Game.toMenu();
        // Two downs reach entry 2, help, which the primary soft key opens as state 1.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.PRIMARY);
        assertEquals(1, Game.getInt(menu, "state"));
        Object help = Game.get(menu, "shownText");
        assertSame(Game.get(menu, "helpText"), help);
        int pages = Game.getInt(help, "pageCount");
        assertTrue(pages > 1);
        // One press more than the page count proves paging stops at the last page instead of
        // wrapping.
        for (int i = 0; i < pages + 1; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(pages, Game.getInt(menu, "page"));
        Game.press(Game.UP);
        assertEquals(pages - 1, Game.getInt(menu, "page"));
        Game.press(Game.SECONDARY);
        assertEquals(0, Game.getInt(menu, "state"));

        // One more down reaches entry 3, about; fire opens it too, at page 1.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertSame(Game.get(menu, "aboutText"), Game.get(menu, "shownText"));
        assertEquals(1, Game.getInt(menu, "page"));
        Game.press(Game.SECONDARY);
        assertEquals(0, Game.getInt(menu, "state"));
    }

    @Test
    public void exitEndsTheGame() {
        Game.toMenu();
        // Up from entry 0 wraps to entry 4, exit, and fire stops the view's loop.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get(Game.view, "running"));
    }
}
