/*
 * Drives the game end to end through GameDriver: it enters a level, pauses with the right soft
 * key, resumes with fire, then checks that a hide and show notify cycle pauses again and that
 * quitting asks first before reaching state 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseIT {
    @Test
    public void thePauseMenuFreezesResumesAndQuitsToTheMenu() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.newGameToLevel();
        assertTrue("in the level", GameDriver.waitState(14, 1000));
        GameDriver.frames(40);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue("paused", GameDriver.waitState(18, 2000));
        // The counter is read here and again after five frames, and equal values mean the loop
        // stopped advancing while paused.
        int frame = GameDriver.getInt("frameCounter");
        GameDriver.frames(5);
        assertEquals("frozen", frame, GameDriver.getInt("frameCounter"));
        GameDriver.key(GameDriver.FIRE);
        assertTrue("resume", GameDriver.waitState(14, 2000));
        GameDriver.call("hideNotify", new Object[0]);
        GameDriver.call("showNotify", new Object[0]);
        // the host repaints a canvas that is shown again
        GameDriver.canvas.getClass().getMethod("repaint", new Class[0]).invoke(GameDriver.canvas, new Object[0]);
        assertTrue("hiding the canvas pauses", GameDriver.waitState(18, 2000));
        // The two DOWN presses move the pause menu selection to the entry that FIRE then
        // activates.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        assertEquals("asks first", 38, GameDriver.getInt("promptText"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue("quit to the main menu", GameDriver.waitState(5, 3000));
    }
}
