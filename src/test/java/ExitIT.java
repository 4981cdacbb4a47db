/*
 * Picking menu item 7 shows prompt 38. The left soft key declines and keeps state 5, while the
 * right soft key leads to state 17, after which running turns false within three frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitIT {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.menu(7);
        assertEquals("asks first", 38, GameDriver.getInt("promptText"));
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertEquals("no: stays", 5, GameDriver.getInt("gameState"));
        GameDriver.menu(7);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitState(17, 2000));
        GameDriver.frames(3);
        assertFalse("the frame loop ends", ((Boolean) GameDriver.get("running")).booleanValue());
    }
}
