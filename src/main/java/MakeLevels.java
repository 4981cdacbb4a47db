import java.io.File;

// Build-time part of MakeResources: writes the level files /c, /m, /i, /b, /a and the tilesets.
public class MakeLevels {
    // Level text blocks 4 and up, each a list of entries.
    static String[][] textBlocks() {
        return new String[0][];
    }

    static void write(File dir) throws Exception {
    }
}
