/*
 * Picks a difficulty through the menu states, then checks that the choice is read back from the
 * record store rather than from memory.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveIT {
    @Test
    public void theChosenDifficultyIsReadBackFromTheRecordStore() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.menu(1);
        assertTrue(GameDriver.waitState(24, 2000));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitState(12, 2000));
        GameDriver.key(GameDriver.UP);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(21, 2000));
        // Forget the buffer, then load record 1 of "AA_SAVE" as a restart does.
        byte[] buffer = (byte[]) GameDriver.get("saveBuffer");
        // Filling with 9 makes any byte the load leaves untouched fail the checks below.
        java.util.Arrays.fill(buffer, (byte) 9);
        assertEquals(Boolean.TRUE, GameDriver.call("saveLoadRecord", new Object[] { Boolean.FALSE }));
        assertEquals("a game in progress", 1, GameDriver.saveByte(2));
        assertEquals("easy", 0, GameDriver.saveByte(3));
    }
}
