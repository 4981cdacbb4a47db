/*
 * Integration tests that drive the running game through GameDriver: the player ship at level slot
 * 9 is reached once and held in ship. The test methods run in name order, and each starts from the
 * state the previous one left. The cutscene is skipped first, then the auto-scrolling view and the
 * ship's offset inside it are checked, then the *00 cheat, and last a flight into the gate that
 * must reach the results state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The opening cutscene, and the alt-player level (slot 9) flown with Player2.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AltIT {
    /**
     * Set once in boot() and read by every test, so all four tests act on the same actor object.
     */
    static Object ship;

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.continueToLevel(9);
        ship = GameDriver.get("player");
    }

    @Test
    public void a_theOpeningCutscenePlaysUntilFireSkipsIt() throws Exception {
        assertTrue("starts", GameDriver.waitFor(() -> GameDriver.getInt("sceneMode") == 4, 2000));
        Object scene = GameDriver.get("sceneActor");
        assertEquals("the scene camera", 22, GameDriver.of(scene, "type"));
        // Recorded so the test can show that the ship does not move while the scene plays.
        int x = GameDriver.of(ship, "posX");
        GameDriver.frames(15);
        // Read after 15 frames: the count must be above 10 and below 60, which shows the scene is
        // running and still far from its end when it is skipped.
        int ticks = GameDriver.getInt("sceneTicks");
        assertTrue("plays", ticks > 10);
        assertTrue("shows its lines", (((int[]) GameDriver.get("hudFlags"))[4] & 0x8400) != 0);
        assertEquals("the ship waits", x, GameDriver.of(ship, "posX"));
        assertTrue("long before its end", ticks < 60);
        // The checks that follow do not wait, so one fire press must end the scene within key().
        GameDriver.key(GameDriver.FIRE);
        assertEquals("skipped", 0, GameDriver.getInt("sceneMode"));
        assertNull(GameDriver.get("sceneActor"));
        // Uses the scene object kept from before, because sceneActor itself is null by now.
        assertEquals("done", 1, GameDriver.of(scene, "status"));
        assertEquals("text gone", -1, ((int[]) GameDriver.get("hudFlags"))[4]);
    }

    @Test
    public void b_player2RidesTheScrollingViewAndFliesAhead() throws Exception {
        assertTrue(((Boolean) GameDriver.get("altPlayerMode")).booleanValue());
        assertNull("no hero here", GameDriver.get("hero"));
        int camera = GameDriver.getInt("cameraX");
        // Offset of the ship inside the view: with posX 100 and cameraX 40 it is 60, and after 10
        // frames of scrolling it must still be 60, give or take 1.
        int ahead = GameDriver.of(ship, "posX") - camera;
        GameDriver.frames(10);
        assertTrue("the view scrolls by itself", GameDriver.getInt("cameraX") > camera + 3);
        assertEquals("the ship rides along", ahead, GameDriver.of(ship, "posX") - GameDriver.getInt("cameraX"), 1);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.frames(5);
        GameDriver.release(GameDriver.RIGHT);
        GameDriver.frames(1);
        // Holding right for five frames must push the offset more than 9 past its value before the
        // press.
        assertTrue("flies ahead", GameDriver.of(ship, "posX") - GameDriver.getInt("cameraX") > ahead + 9);
        // Waits until there are no type-3 actors, so the count after one fire press gives only the
        // new shots.
        assertTrue(GameDriver.waitFor(() -> GameDriver.actors(3) == 0, 3000));
        GameDriver.key(GameDriver.FIRE);
        assertEquals("one shot", 1, GameDriver.actors(3));
    }

    @Test
    public void c_star00BoostsPlayer2() throws Exception {
        // Health is lowered to 2 on the game thread, so the later equality with maxHealth shows
        // that the cheat refilled it.
        GameDriver.onGame(() -> {
            GameDriver.setOf(ship, "health", 2);
            return null;
        });
        GameDriver.key('*');
        GameDriver.key('0');
        GameDriver.key('0');
        assertEquals("weapon power", 3, ((Integer) GameDriver.get("Player2.power")).intValue());
        assertEquals("shield hits", 2, ((Integer) GameDriver.get("Player2.shield")).intValue());
        assertEquals(GameDriver.of(ship, "maxHealth"), GameDriver.of(ship, "health"));
        assertTrue(GameDriver.waitFor(() -> GameDriver.actors(3) == 0, 3000));
        GameDriver.key(GameDriver.FIRE);
        // With power 3 one press gives three shots, where the same press gave one in the previous
        // test.
        assertEquals("three shots", 3, GameDriver.actors(3));
    }

    @Test
    public void d_flyingIntoTheGateWinsTheAltLevel() throws Exception {
        // The view jumps to the end of the level (a long scroll); the ship rides along, then is
        // set just before the gate and level with it.
        final Object gate = GameDriver.find(27, 0);
        GameDriver.onGame(() -> {
            Short end = (Short) GameDriver.get("maxCameraX");
            GameDriver.set("cameraX", end);
            GameDriver.set("prevCameraX", end);
            return null;
        });
        GameDriver.onGame(() -> {
            // Puts the ship 30 units left of the gate at the same height, so holding right flies
            // it straight in.
            GameDriver.setOf(ship, "posX", GameDriver.of(gate, "posX") - 30);
            GameDriver.setOf(ship, "posY", GameDriver.of(gate, "posY"));
            return null;
        });
        GameDriver.press(GameDriver.RIGHT);
        assertTrue("results", GameDriver.waitState(20, 5000));
        GameDriver.release(GameDriver.RIGHT);
        assertEquals("won", 1, GameDriver.getInt("progressState"));
        // Save byte 4 becomes 10, one past the slot just won.
        assertEquals("the next level opens", 10, GameDriver.saveByte(4));
    }
}
