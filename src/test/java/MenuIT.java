/*
 * Visits the main-menu screens in name order on one booted session; each test enters through
 * GameDriver.menu, checks the screen's state number and fields, and most leave with back(). Save
 * bytes are written directly to set up Continue and the prompts, and these writes carry over: f
 * and g set byte 2, and h clears it so New Game skips the prompt. The last test ends in a level
 * rather than the menu, so it must stay last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The screens of the main menu, each left back to the menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuIT {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.bootToMenu();
        assertTrue(GameDriver.waitState(5, 1000));
    }

    /**
     * Fails the test if LEFT_SOFT does not return to state 5 within two seconds.
     */
    static void back() throws Exception {
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertTrue("back to the main menu", GameDriver.waitState(5, 2000));
    }

    @Test
    public void a_optionsToggleMusicAndResetTheSaveAfterConfirming() throws Exception {
        // Options is state 7; fire on its first entry flips musicEnabled.
        GameDriver.menu(3);
        assertTrue(GameDriver.waitState(7, 2000));
        boolean music = ((Boolean) GameDriver.get("musicEnabled")).booleanValue();
        GameDriver.key(GameDriver.FIRE);
        assertEquals(!music, ((Boolean) GameDriver.get("musicEnabled")).booleanValue());
        // Bytes 4 and 5 are set nonzero so the reset can be seen to clear 4 and keep 5; nothing
        // may change while the prompt is open, and accepting with RIGHT_SOFT closes it (promptText
        // -1).
        GameDriver.setSaveByte(4, 5);
        GameDriver.setSaveByte(5, 1);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        assertEquals("asks first", 38, GameDriver.getInt("promptText"));
        assertEquals(5, GameDriver.saveByte(4));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertEquals(-1, GameDriver.getInt("promptText"));
        assertEquals("progress cleared", 0, GameDriver.saveByte(4));
        assertEquals("byte 5 kept", 1, GameDriver.saveByte(5));
        back();
    }

    @Test
    public void b_helpScrollsUntilBack() throws Exception {
        GameDriver.menu(4);
        assertTrue(GameDriver.waitState(9, 2000));
        // textScroll must grow over five frames without input, and leaving the screen must reset
        // it to 0.
        int scroll = GameDriver.getInt("textScroll");
        GameDriver.frames(5);
        assertTrue("scrolls", GameDriver.getInt("textScroll") > scroll);
        // a centred box narrower than a word: the line ends where the word overflows
        GameDriver.onGame(() -> {
            // Image is loaded through the game's class loader so the Graphics has the type
            // drawTextBlock takes; 132x176 matches the device screen.
            Class image = GameDriver.gameCanvas.getClassLoader().loadClass("javax.microedition.lcdui.Image");
            Object graphics = image.getMethod("getGraphics").invoke(image.getMethod("createImage", int.class, int.class).invoke(null, 132, 176));
            return GameDriver.call("drawTextBlock", new Object[] { graphics, 11, 0, 0, 0, 12, 60, 2, 3, 0, 0 });
        });
        assertFalse("runs past the box", ((Boolean) GameDriver.get("scrollLocked")).booleanValue());
        back();
        assertEquals(0, GameDriver.getInt("textScroll"));
    }

    @Test
    public void c_aboutCarriesTheManifestVersion() throws Exception {
        GameDriver.menu(6);
        assertTrue(GameDriver.waitState(11, 2000));
        // Entry 41 is read from offsets[41] up to the -1 byte, each byte added as a number and a
        // comma.
        byte[] text = (byte[]) GameDriver.get("extTextData");
        short[] offsets = (short[]) GameDriver.get("extTextOffsets");
        String entry = "";
        for (int i = offsets[41]; text[i] != -1; i++) {
            entry += text[i] + ",";
        }
        // MIDlet-Version 1.0.0: digits 27, 26, 26 around the dots (glyph 49)
        assertTrue(entry, entry.indexOf("27,49,26,49,26,") >= 0);
        back();
    }

    @Test
    public void d_highScoresCycleTheThreeDifficulties() throws Exception {
        GameDriver.menu(5);
        assertTrue(GameDriver.waitState(6, 2000));
        // a tap between two updates is held for the first and released once, on the second
        int[] released = (int[]) GameDriver.onGame(() -> {
            GameDriver.press(GameDriver.UP);
            GameDriver.release(GameDriver.UP);
            GameDriver.call("updateInput", new Object[0]);
            int first = GameDriver.getInt("keysReleased");
            GameDriver.call("updateInput", new Object[0]);
            return new int[] { first, GameDriver.getInt("keysReleased") };
        });
        assertEquals("not while held", 0, released[0]);
        assertTrue("on the next update", released[1] != 0);
        // The column wraps modulo 3: one RIGHT from 0 gives 1, and two LEFTs from there give 2.
        int column = GameDriver.getInt("shownDifficulty");
        GameDriver.key(GameDriver.RIGHT);
        assertEquals((column + 1) % 3, GameDriver.getInt("shownDifficulty"));
        GameDriver.key(GameDriver.LEFT);
        GameDriver.key(GameDriver.LEFT);
        assertEquals((column + 2) % 3, GameDriver.getInt("shownDifficulty"));
        back();
    }

    @Test
    public void e_moreGamesAsksBeforeLeavingForALink() throws Exception {
        // Action 2 opens state 8 at menuIndex 0; after RIGHT and FIRE a prompt appears, and
        // declining it with LEFT_SOFT stays in state 8 with exitUrl still null.
        GameDriver.menu(2);
        assertTrue(GameDriver.waitState(8, 2000));
        assertEquals(0, GameDriver.getInt("menuIndex"));
        GameDriver.key(GameDriver.RIGHT);
        assertEquals(1, GameDriver.getInt("menuIndex"));
        GameDriver.key(GameDriver.FIRE);
        assertEquals(38, GameDriver.getInt("promptText"));
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertEquals(8, GameDriver.getInt("gameState"));
        assertNull(GameDriver.get("exitUrl"));
        back();
    }

    @Test
    public void f_continueListsTheUnlockedLevels() throws Exception {
        // Byte 2 set gives the eight-entry menu with Continue, and byte 4 of 2 opens slots 0 to 2:
        // the list starts on 2, DOWN wraps to 0 and UP returns to 2 before fire; LEFT_SOFT from
        // the intro returns to the list still on 2.
        GameDriver.setSaveByte(2, 1);
        GameDriver.setSaveByte(4, 2);
        GameDriver.menu(0);
        assertTrue(GameDriver.waitState(13, 2000));
        assertEquals("starts on the furthest level", 2, GameDriver.getInt("currentLevel"));
        GameDriver.key(GameDriver.DOWN);
        assertEquals("three pages wrap", 0, GameDriver.getInt("currentLevel"));
        GameDriver.key(GameDriver.UP);
        GameDriver.key(GameDriver.FIRE);
        assertTrue("level intro", GameDriver.waitState(21, 2000));
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.waitState(13, 2000));
        assertEquals(2, GameDriver.getInt("currentLevel"));
        back();
    }

    @Test
    public void g_newGameOverASaveAsksFirst() throws Exception {
        // With a save present New Game shows a prompt first; declining it with LEFT_SOFT stays in
        // the menu and keeps byte 2.
        GameDriver.setSaveByte(2, 1);
        GameDriver.menu(1);
        assertEquals(1047, GameDriver.getInt("promptText"));
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertEquals(5, GameDriver.getInt("gameState"));
        assertEquals("kept", 1, GameDriver.saveByte(2));
    }

    @Test
    public void h_newGameGoesThroughStoryDifficultyAndIntroToTheLevel() throws Exception {
        // With byte 2 cleared the menu has seven entries and New Game goes straight to the story;
        // one DOWN from the default difficulty saves 2 in byte 3.
        GameDriver.setSaveByte(2, 0);
        GameDriver.menu(1);
        assertTrue("story", GameDriver.waitState(24, 2000));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        assertTrue("difficulty", GameDriver.waitState(12, 2000));
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        assertTrue("level intro", GameDriver.waitState(21, 2000));
        assertEquals("difficulty saved", 2, GameDriver.saveByte(3));
        assertEquals("game saved", 1, GameDriver.saveByte(2));
        GameDriver.key(GameDriver.FIRE);
        assertTrue("loading", GameDriver.waitState(19, 2000));
        assertTrue("the level", GameDriver.waitState(14, 30000));
    }
}
