/*
 * Plays the first level of a new game through tests that share one booted emulator and the hero
 * held in a static field. The boot runs once: it walks the menus into a new game, waits for play,
 * skips the opening cutscene and captures the hero. NAME_ASCENDING ordering runs the tests in
 * letter order, and later tests rely on earlier ones: the pickup count assumes nothing was
 * collected before, the checkpoint is taken before the fall, and the exit test reads scores built
 * up by all of them. Positions are mostly set through GameDriver.moveHero, and checks read game
 * statics and object fields by reflection.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The hero in the first level of a new game, from the first steps to the exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayIT {
    /**
     * Read once at boot, so the tests assume the game keeps this same hero object through the
     * checkpoint restart.
     */
    static Object hero;

    @BeforeClass
    public static void boot() throws Exception {
        // bootToMenu must come first because newGameToLevel starts from the main menu without a
        // save; skipScene then waits for sceneTicks to pass 10 before tapping fire.
        GameDriver.bootToMenu();
        GameDriver.newGameToLevel();
        GameDriver.skipScene();
        hero = GameDriver.get("hero");
    }

    @Test
    public void a_theHeroWalksJumpsAndShoots() throws Exception {
        // Holding RIGHT for 8 frames, about 560 ms at GameDriver's 70 ms per frame, must move the
        // hero more than 6 px.
        int x = GameDriver.of(hero, "posX");
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.frames(8);
        GameDriver.release(GameDriver.RIGHT);
        GameDriver.frames(2);
        assertTrue("walked right", GameDriver.of(hero, "posX") > x + 6);
        int y = GameDriver.of(hero, "posY");
        // key() returns three frames after the tap, so the hero is sampled mid-jump: action 2 and
        // more than 10 px above the start, since y falls as it rises; landing must bring it back
        // to the same y.
        GameDriver.key(GameDriver.UP);
        assertEquals("in the air", 2, GameDriver.of(hero, "action"));
        assertTrue("rising", GameDriver.of(hero, "posY") < y - 10);
        assertTrue(GameDriver.waitFor(() -> GameDriver.of(hero, "action") == 1, 3000));
        assertEquals("landed", y, GameDriver.of(hero, "posY"));
        GameDriver.key(GameDriver.LEFT); // a step ahead is a wall; turn back to open ground
        assertEquals(-1, GameDriver.of(hero, "facing"));
        // The actor count is taken on the game thread, so the Vector is not read while an update
        // changes it.
        assertEquals(0, GameDriver.actors(3));
        GameDriver.key(GameDriver.FIRE);
        assertEquals("a shot flies", 1, GameDriver.actors(3));
    }

    @Test
    public void b_shotsDefeatAWalker() throws Exception {
        // find counts from zero, so this is the second walker in sprite order.
        Object walker = GameDriver.find(5, 1); // patrols the flat ground between x 352 and 519
        int score = GameDriver.getInt("baseScore");
        int hits = GameDriver.getInt("hitCount");
        // At most 20 rounds of placing, turning and firing; the loop ends as soon as health
        // reaches 0.
        for (int i = 0; i < 20 && GameDriver.of(walker, "health") > 0; i++) {
            // 436 is about halfway between 352 and 519, so the hero is put 24 px on the walker's
            // side toward the middle of its ground and then turned to face it; e.g. a walker at x
            // 400 puts the hero at 424 facing left.
            int side = GameDriver.of(walker, "posX") < 436 ? 1 : -1;
            GameDriver.moveHero(GameDriver.of(walker, "posX") + side * 24, GameDriver.of(walker, "posY"));
            GameDriver.key(side > 0 ? GameDriver.LEFT : GameDriver.RIGHT);
            GameDriver.key(GameDriver.FIRE);
        }
        assertEquals("down", 0, GameDriver.of(walker, "health"));
        assertFalse("gone", GameDriver.isActor(walker));
        // the other walker of that ground may have walked into a shot too
        assertTrue(GameDriver.getInt("hitCount") > hits);
        // Each hit adds 250 to baseScore, whichever walker took it; e.g. two hits raise the score
        // by 500.
        assertEquals(score + 250 * (GameDriver.getInt("hitCount") - hits), GameDriver.getInt("baseScore"));
    }

    @Test
    public void c_aPickupCountsAsAnItem() throws Exception {
        // The count of 1 holds only if none of the earlier tests collected an item.
        Object gem = GameDriver.find(6, 0);
        GameDriver.moveHeroTo(gem);
        assertEquals(1, GameDriver.getInt("itemCount"));
        assertFalse(GameDriver.isActor(gem));
    }

    @Test
    public void d_star99RefillsHealth() throws Exception {
        // Health is set on the game thread so no update runs halfway through the change.
        GameDriver.moveHeroTo(GameDriver.find(11, 0)); // back at the start, away from the walkers
        GameDriver.onGame(() -> {
            GameDriver.setOf(hero, "health", 1);
            return null;
        });
        // After '*' and one '9' health is still 1; only the second '9' completes the code and
        // refills it to maxHealth.
        GameDriver.key('*');
        GameDriver.key('9');
        assertEquals(1, GameDriver.of(hero, "health"));
        GameDriver.key('9');
        assertEquals(GameDriver.of(hero, "maxHealth"), GameDriver.of(hero, "health"));
    }

    @Test
    public void e_fallingOutLosesAndRestartsAtTheCheckpoint() throws Exception {
        // Waiting first keeps a walker from hurting the hero before the checkpoint is taken.
        Object flag = GameDriver.find(7, 0);
        GameDriver.awayFromWalkers(flag);
        GameDriver.moveHeroTo(flag);
        assertEquals("taken", 1, GameDriver.of(flag, "status"));
        // 30 px below the map's pixel height and 60 px past the flag is outside the map; within
        // moveHero's three frames health must be 0, hudFlags[3] must be 2 and sceneMode 5.
        GameDriver.moveHero(GameDriver.of(flag, "posX") + 60, GameDriver.getInt("mapPixelHeight") + 30);
        assertEquals("dead", 0, GameDriver.of(hero, "health"));
        assertEquals("lost", 2, ((int[]) GameDriver.get("hudFlags"))[3]);
        assertEquals(5, GameDriver.getInt("sceneMode"));
        // State 16 must come before play (14) resumes with full health and the hero at the flag's
        // x.
        assertTrue("restart", GameDriver.waitState(16, 5000));
        assertTrue(GameDriver.waitState(14, 2000));
        assertEquals("playing again", 0, GameDriver.getInt("sceneMode"));
        assertEquals(GameDriver.of(hero, "maxHealth"), GameDriver.of(hero, "health"));
        assertEquals("at the checkpoint", GameDriver.of(flag, "posX"), GameDriver.of(hero, "posX"));
    }

    @Test
    public void f_theExitWinsScoresAndOpensTheNextLevel() throws Exception {
        // The key, the ambush trigger and then the type 27 sprite are reached in this order; ten
        // frames give the win time to register.
        GameDriver.moveHeroTo(GameDriver.find(6, 2)); // the key
        GameDriver.moveHeroTo(GameDriver.find(11, 1)); // the ambush trigger
        GameDriver.moveHeroTo(GameDriver.find(27, 0));
        GameDriver.frames(10);
        assertEquals("won", 1, ((int[]) GameDriver.get("hudFlags"))[3]);
        int items = GameDriver.getInt("itemCount");
        assertTrue("results", GameDriver.waitState(20, 5000));
        int total = GameDriver.getInt("totalScore");
        // itemScore is 1000 per item and healthScore scales health to 1000 with integer division,
        // e.g. 3 of 4 gives 750; the total adds both to baseScore.
        assertEquals(items * 1000, GameDriver.getInt("itemScore"));
        assertEquals(1000 * GameDriver.of(hero, "health") / GameDriver.of(hero, "maxHealth"), GameDriver.getInt("healthScore"));
        assertEquals(GameDriver.getInt("baseScore") + GameDriver.getInt("itemScore") + GameDriver.getInt("healthScore"), total);
        // Rank comes from the total as a percentage of the first level's maximum, e.g. 3500 of
        // 5000 is 70, which gives 3.
        int percent = total * 100 / ((short[]) GameDriver.get("levelMaxScores"))[0];
        assertEquals("stars", percent >= 90 ? 4 : percent >= 70 ? 3 : percent >= 50 ? 2 : percent >= 30 ? 1 : 0, GameDriver.getInt("rank"));
        // The high score table holds levelCount entries per difficulty; this level's entry is at
        // difficulty * levelCount.
        assertEquals("high score", total, ((short[]) GameDriver.get("highScores"))[GameDriver.getInt("difficulty") * GameDriver.getInt("levelCount")]);
        // Two fire taps leave the results for the next level's intro, which records state 15 as
        // the previous state.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.FIRE);
        assertTrue("next level's intro", GameDriver.waitState(21, 2000));
        assertEquals(15, GameDriver.getInt("prevState"));
        assertEquals(1, GameDriver.getInt("currentLevel"));
        // Save byte 4 must read 1 after saveLoadRecord(false), matching the second level now being
        // open.
        GameDriver.call("saveLoadRecord", new Object[] { Boolean.FALSE });
        assertEquals("progress in the record store", 1, GameDriver.saveByte(4));
    }
}
