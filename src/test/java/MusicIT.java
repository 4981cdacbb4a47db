/*
 * Boots like GameDriver.bootToMenu but answers the sound question with RIGHT_SOFT, which turns
 * music on. It then checks the loaded song bank and that the Options toggle turns music off and
 * stops the current song.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MusicIT {
    @Test
    public void yesToSoundTurnsMusicOnAndOptionsTurnItOff() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitState(2, 15000));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(3, 5000));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitState(4, 5000));
        assertTrue(((Boolean) GameDriver.get("musicEnabled")).booleanValue());
        byte[][] songs = (byte[][]) GameDriver.get("songData");
        assertEquals("the /s bank", 10, songs.length);
        // Song 7 must begin with the standard MIDI file header.
        assertEquals("MThd", new String(songs[7], 0, 4, "US-ASCII"));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(5, 5000));
        GameDriver.menu(3);
        GameDriver.key(GameDriver.FIRE);
        assertFalse(((Boolean) GameDriver.get("musicEnabled")).booleanValue());
        assertEquals("stopped", -1, GameDriver.getInt("currentSongId"));
    }
}
