/*
 * Tests that share one game session, booted to the menu once and run in name order, each going on
 * from where the last stopped. Typing #0#0 in the menu opens every level; the *77 cheat then wins
 * level 10, which must lead into the final level. There the boss is triggered and beaten, and its
 * ending scene leads through the credits and state 23 back to the menus, where all eleven levels
 * stay open.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Two cheats: every level opened from the menu, the last normal level
// won at once, then the final level with the boss, the ending, the credits and back to the menus.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinalIT {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.bootToMenu();
    }

    /**
     * Sends each character as its own key press, in order; an empty string sends nothing.
     */
    static void keys(String typed) throws Exception {
        for (int i = 0; i < typed.length(); i++) {
            GameDriver.key(typed.charAt(i));
        }
    }

    @Test
    public void a_pound0pound0InTheMenuOpensEveryLevel() throws Exception {
        keys("#0#");
        // After "#0#" the byte is still 0, which shows that the last '0' is what completes the
        // cheat.
        assertEquals(0, GameDriver.saveByte(4));
        keys("0");
        assertEquals("up to the last level", 10, GameDriver.saveByte(4));
        assertEquals("a game to continue", 1, GameDriver.saveByte(2));
        GameDriver.menu(0);
        assertTrue(GameDriver.waitState(13, 2000));
        assertEquals(10, GameDriver.getInt("currentLevel"));
        GameDriver.key(GameDriver.DOWN);
        // DOWN from 10 wraps to 0, so the picker holds the eleven entries 0 to 10. The UP press
        // after it returns to 10, so the next test starts on the last level.
        assertEquals("eleven pages", 0, GameDriver.getInt("currentLevel"));
        GameDriver.key(GameDriver.UP);
    }

    @Test
    public void b_star77WinsTheLastLevelWhichLeadsToTheFinalLevel() throws Exception {
        // Fire opens state 21, and a second fire waits up to 30000 for state 14.
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(21, 2000));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(14, 30000));
        GameDriver.skipScene();
        keys("*7");
        // hudFlags[3] stays 0 after "*7" and becomes 1 only with the second 7.
        assertEquals("not yet", 0, ((int[]) GameDriver.get("hudFlags"))[3]);
        keys("7");
        assertEquals("won", 1, ((int[]) GameDriver.get("hudFlags"))[3]);
        assertTrue("results", GameDriver.waitState(20, 5000));
        // Save byte 2 goes from the 1 set by the first test to 2.
        assertEquals("every level done", 2, GameDriver.saveByte(2));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.FIRE);
        assertTrue("the final level loads", GameDriver.waitState(22, 2000));
        assertTrue(GameDriver.waitState(14, 30000));
        assertTrue("the boss level", ((Boolean) GameDriver.get("forceExit")).booleanValue());
    }

    @Test
    public void c_theBossAppearsAndFallsToTheHero() throws Exception {
        GameDriver.skipScene(); // the story box
        Object boss = GameDriver.find(13, 0);
        // The boss actor is already found by find(13, 0) but is not in play until the trigger is
        // reached.
        assertFalse("waits out of play", GameDriver.isActor(boss));
        GameDriver.moveHeroTo(GameDriver.find(11, 1)); // the gate trigger
        assertSame(boss, GameDriver.get("Sprite.boss"));
        assertEquals("shown with its health bar", 2, GameDriver.of(boss, "flags") & 2);
        assertTrue(GameDriver.isActor(boss));
        GameDriver.onGame(() -> {
            GameDriver.setOf(boss, "health", 1); // the fight shortened to its last hit
            return null;
        });
        // Up to 20 tries: each sets the hero 20 units left of the boss at its height, turns it
        // right and fires, stopping once health reaches 0.
        for (int i = 0; i < 20 && GameDriver.of(boss, "health") > 0; i++) {
            GameDriver.moveHero(GameDriver.of(boss, "posX") - 20, GameDriver.of(boss, "posY"));
            GameDriver.key(GameDriver.RIGHT);
            GameDriver.key(GameDriver.FIRE);
        }
        assertEquals("beaten", 0, GameDriver.of(boss, "flags") & 2);
        assertEquals(1000, GameDriver.getInt("baseScore"));
        assertTrue("the ending scene", GameDriver.waitFor(() -> {
            Object scene = GameDriver.get("sceneActor");
            // The ending scene is told apart by its params[9] being 5.
            return scene != null && ((short[]) GameDriver.ref(scene, "params"))[9] == 5;
        }, 3000));
        assertEquals(4, GameDriver.getInt("sceneMode"));
    }

    @Test
    public void d_theEndingLeadsThroughTheCreditsToTheMenus() throws Exception {
        // Continues from the ending scene that the previous test left running.
        int ticks = GameDriver.getInt("sceneTicks");
        GameDriver.frames(5);
        assertTrue("the ending plays", GameDriver.getInt("sceneTicks") > ticks);
        GameDriver.key(GameDriver.FIRE);
        assertTrue("credits", GameDriver.waitState(11, 2000));
        assertNull("the released level leaves no boss bar", GameDriver.get("Sprite.boss"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitState(23, 2000));
        GameDriver.key(GameDriver.FIRE);
        // the more-games menu first, as the manifest names links
        assertTrue(GameDriver.waitState(8, 2000));
        // The left soft key leaves the more-games menu for main menu state 5.
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.waitState(5, 2000));
        GameDriver.menu(0);
        assertTrue(GameDriver.waitState(13, 2000));
        assertEquals(0, GameDriver.getInt("currentLevel"));
        GameDriver.key(GameDriver.UP);
        // UP from 0 wraps to 10, which shows that all eleven levels are still open after the
        // ending.
        assertEquals("all eleven levels", 10, GameDriver.getInt("currentLevel"));
    }
}
