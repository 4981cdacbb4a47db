/*
 * Boots to the menu and continues into level slot 2, stopping at the level intro, and runs its two
 * tests in name order on that session. The first starts the load and samples the loader on the
 * game thread until play begins, then checks how sprites are linked into the 96-px cell grid. The
 * second skips the cutscene, takes a checkpoint, collects a gem and restarts from the pause menu,
 * checking that the hero, the item count and the gem's grid link come back.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A level (slot 2, 10-px tiles) loads into the 96-px cell grid, and a checkpoint keeps
// the level's state for a restart.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelIT {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.continueToIntro(2);
        // continueToIntro has already waited for state 21, so one second is enough here.
        assertTrue("level intro", GameDriver.waitState(21, 1000));
    }

    @Test
    public void a_theLevelLoadsStepByStepIntoTheCellGrid() throws Exception {
        // Press and release without key()'s three-frame sleep, so polling starts before the
        // loader's first steps pass.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.release(GameDriver.FIRE);
        List<Integer> steps = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        int[] seen;
        do {
            // between two frames, so each sample is a step the loader finished
            seen = (int[]) GameDriver.onGame(() -> new int[] { GameDriver.getInt("gameState"), GameDriver.getInt("loadStep") });
            // Only loading-state samples are kept, and a repeat of the last recorded step is
            // dropped because polling runs faster than the loader; e.g. samples 3, 3, 5 record 3
            // and 5.
            if (seen[0] == 19 && (steps.isEmpty() || steps.get(steps.size() - 1) != seen[1])) {
                steps.add(seen[1]);
            }
        } while (seen[0] != 14 && System.currentTimeMillis() < end);
        assertEquals("loaded", 14, seen[0]);
        assertEquals("reset for the next load", 0, seen[1]);
        // Steps must strictly rise, number more than 30 and end at 99, while loadStep is back at 0
        // once play starts.
        for (int i = 1; i < steps.size(); i++) {
            assertTrue(steps.toString(), steps.get(i) > steps.get(i - 1));
        }
        assertTrue(steps.toString(), steps.size() > 30);
        assertEquals("the last step before 100", 99, (int) steps.get(steps.size() - 1));
        assertEquals(10, GameDriver.getInt("tileSize"));
        GameDriver.onGame(() -> {
            Object[][] cells = (Object[][]) GameDriver.get("cellSprites");
            // Grid size is the map size divided by 96 and rounded up: a width of 960 gives 10
            // columns, 961 gives 11.
            assertEquals((GameDriver.getInt("mapPixelWidth") - 1) / 96 + 1, cells[0].length);
            assertEquals((GameDriver.getInt("mapPixelHeight") - 1) / 96 + 1, cells.length);
            int linked = 0;
            for (int row = 0; row < cells.length; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    // Each cell is a list chained through next; every sprite in it must lie in
                    // that cell by position and carry its column and row in tileX and tileY.
                    for (Object s = cells[row][col]; s != null; s = GameDriver.ref(s, "next")) {
                        assertEquals(col, GameDriver.of(s, "posX") / 96);
                        assertEquals(row, GameDriver.of(s, "posY") / 96);
                        assertEquals(col, GameDriver.of(s, "tileX"));
                        assertEquals(row, GameDriver.of(s, "tileY"));
                        linked++;
                    }
                }
            }
            int placed = 0;
            for (Object s : (Object[]) GameDriver.get("sprites")) {
                placed += GameDriver.of(s, "type") != 8 ? 1 : 0; // path nodes stay out of the grid
            }
            // The linked total must equal the number of sprites other than type 8.
            assertEquals("every placed sprite in its cell", placed, linked);
            return null;
        });
    }

    @Test
    public void b_aCheckpointRestoresWhatChangedAfterIt() throws Exception {
        GameDriver.skipScene();
        Object hero = GameDriver.get("hero");
        Object flag = GameDriver.find(7, 0);
        Object gem = GameDriver.find(6, 0);
        GameDriver.awayFromWalkers(flag);
        GameDriver.moveHeroTo(flag);
        assertEquals("taken", 1, GameDriver.of(flag, "status"));
        // checkpointState[0] must hold the id of the flag just taken.
        assertEquals("saved at this checkpoint", GameDriver.of(flag, "id"), ((short[]) GameDriver.get("checkpointState"))[0]);
        GameDriver.moveHeroTo(gem);
        assertEquals(1, GameDriver.getInt("itemCount"));
        assertFalse("collected", GameDriver.isActor(gem));
        // A collected gem is unlinked from the grid and marked with cell -1.
        assertEquals("out of the grid", -1, GameDriver.of(gem, "cell"));
        // RIGHT_SOFT pauses; DOWN and FIRE pick the second pause entry, which asks before acting,
        // and RIGHT_SOFT accepts.
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue("paused", GameDriver.waitState(18, 2000));
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        assertEquals("asks first", 38, GameDriver.getInt("promptText"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue("restarted", GameDriver.waitState(14, 3000));
        assertEquals("hero back at the flag", GameDriver.of(flag, "posX"), GameDriver.of(hero, "posX"));
        assertEquals("the gem is back", 0, GameDriver.getInt("itemCount"));
        assertTrue(GameDriver.isActor(gem));
        Object[][] cells = (Object[][]) GameDriver.get("cellSprites");
        // The gem's cell is found from its position and its list is walked until the gem or the
        // end.
        Object s = cells[GameDriver.of(gem, "posY") / 96][GameDriver.of(gem, "posX") / 96];
        while (s != null && s != gem) {
            s = GameDriver.ref(s, "next");
        }
        assertSame("in its cell again", gem, s);
    }
}
