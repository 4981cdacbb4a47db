/*
 * Starts the game from nothing and walks the startup states in order: splash 2, sound question 3,
 * title 4, main menu 5. Answering the sound question with the left soft key must leave music
 * turned off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootIT {
    @Test
    public void bootsThroughSplashSoundAndTitleToTheMainMenu() throws Exception {
        GameDriver.start();
        int first = GameDriver.getInt("tickCount");
        GameDriver.frames(3);
        // Passes if tickCount changed within three frames, or if gameState has already moved on
        // from 0.
        assertTrue("tick() runs every frame", GameDriver.getInt("tickCount") != first || GameDriver.getInt("gameState") != 0);
        assertTrue("splash", GameDriver.waitState(2, 15000));
        GameDriver.key(GameDriver.FIRE);
        assertTrue("sound question", GameDriver.waitState(3, 5000));
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertTrue("title", GameDriver.waitState(4, 5000));
        assertFalse("left soft key: no music", ((Boolean) GameDriver.get("musicEnabled")).booleanValue());
        GameDriver.key(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.waitState(5, 5000));
    }
}
