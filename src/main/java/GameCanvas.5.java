import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas whose static state holds the loaded level, menu art and shared sprite tables. The
 * level loader is spread across repeated runLoadStep calls, and each call advances idleCounter.
 */
public final class GameCanvas extends Canvas
        implements Runnable, PlayerListener {

    public static Player2 player;
    public static Stage audioPlayer;
    public static Sprite anchorSprite;
    public static Sprite monsterSprite;
    public static Sprite bossSprite;
    public static Sprite bossObject;
    public static Sprite enemyB;
    public static Sprite attackerSprite;
    public static Sprite altSprite;
    public static int textTag;
    public static int frameCounter;
    public static byte mode;
    public static Sprite[] sprites;
    public static int loadStep;
    public static int loadTotal;
    public static byte[] mapData;
    public static int tileSize;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static byte[][] tileLayers;
    public static byte[][] collisionLayers;
    public static short mapWidth;
    public static short mapHeight;
    public static Vector itemList = new Vector<>(8);
    public static int cameraX3;
    public static int cameraY3;
    public static int currentMode = 0;
    public static Effect[] dialogs;
    public static int pageIndex;
    public static int dialogIndex;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean levelLoaded;
    public static boolean forceExit;
    public static int bossLevelId;
    public static short[] levelIds;
    public static Image[] imageCache;
    public static Effect[] animations;
    public static byte[] extTextData;
    public static short[] extTextOffsets;
    public static byte[][] textData;
    public static int mapPixelWidth2;
    public static int cursorX2;
    public static byte[] packedNibbles;
    // Progress of the step-by-step level loader
    public static int idleCounter = 0;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static int experience;
    public static int hp;
    public static int loadIndex;
    // Title, menu background and star effects, loaded lazily from their own .gli files
    public static Effect titleMenu;
    public static Effect mainMenu;
    public static Effect battleMenu;
    public static int bonusTimer;
    public static int lastStep;
    public static int playerSpeed;
    public static int[] cooldowns;
    public static String[] imagePaths;
    public static short[][] imageIndexTables;
    public static Image[] buttonImages;
    public static short[][][] hitBoxes;
    public static Image backgroundImage;

    // Collision
    public static boolean containsPoint(short[] objRect, int x, int y) {
        if (x < objRect[0]) {
            return false;
        }
        if (x > objRect[2]) {
            return false;
        }
        if (y < objRect[1]) {
            return false;
        }
        if (y > objRect[3]) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same [left, top, right, bottom] layout. Rectangles that only share an edge still
     * count as overlapping.
     */
    public static boolean rectsOverlap(short[] a, short[] b) {
        if (a[2] < b[0]) {
            return false;
        }
        if (a[0] > b[2]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        return true;
    }

    // Returns a 0-based direction code for the line (dx, dy), quantized into 8 or 16 directions.
    public static byte computeDirectionCode(int bits, int dx, int dy) {
        byte code = 0;
        if (dx == 0) {
            if (dy > 0) {
                code = (byte) (bits >> 1);
            } else {
                code = 0;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                code = (byte) (bits >> 2);
            } else {
                code = (byte) ((bits >> 1) + (bits >> 2));
            }
        } else {
            // Both modes scale |dy|/|dx| by 256, because the shift is 8 for bits 8 and 16. Each
            // threshold is the tangent of a sector boundary times 256: 106 and 618 for 22.5 and
            // 67.5 degrees; 51, 171, 383 and 1287 for 11.25, 33.75, 56.25 and 78.75 degrees. The
            // shift overflows when |dy| is above 2^23.
            int ratio = (Math.abs(dy) << (bits == 16 ? 8 : bits)) / Math.abs(dx);
            if (bits == 8) {
                if (ratio < 106) {
                    if (dx > 0) {
                        code = 2;
                    } else {
                        code = 6;
                    }
                } else if (ratio < 618) {
                    if (dx > 0) {
                        if (dy > 0) {
                            code = 3;
                        } else {
                            code = 1;
                        }
                    } else if (dy < 0) {
                        code = 7;
                    } else {
                        code = 5;
                    }
                } else if (dy > 0) {
                    code = 4;
                } else {
                    code = 0;
                }
            } else if (bits == 16) {
                if (ratio < 51) {
                    if (dx > 0) {
                        code = 4;
                    } else {
                        code = 12;
                    }
                } else if (ratio < 171) {
                    if (dx > 0) {
                        if (dy > 0) {
                            code = 5;
                        } else {
                            code = 3;
                        }
                    } else if (dy > 0) {
                        code = 11;
                    } else {
                        code = 13;
                    }
                } else if (ratio < 383) {
                    if (dx > 0) {
                        if (dy > 0) {
                            code = 6;
                        } else {
                            code = 2;
                        }
                    } else if (dy > 0) {
                        code = 10;
                    } else {
                        code = 14;
                    }
                } else if (ratio < 1287) {
                    if (dx > 0) {
                        if (dy > 0) {
                            code = 7;
                        } else {
                            code = 1;
                        }
                    } else if (dy > 0) {
                        code = 9;
                    } else {
                        code = 15;
                    }
                } else if (dy > 0) {
                    code = 8;
                } else {
                    code = 0;
                }
            }
        }
        return code;
    }

    // Approximate vector length without a square root: |dx| + |dy| - min/2 - min/4 + min/8.
    public static int approxLength(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int min = Math.min(absX, absY);
        int length = absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
        return length;
    }

    // === Stream helpers ===
    // Reads an integer of the given type: 0 byte, 1 short, 2 int, 3 unsigned byte, else unsigned short
    private static int readTypedValue(DataInputStream stream, int type) throws Exception {
        if (type == 0) {
            // Signed byte values are sign-extended, so callers that need 0..255 must mask the
            // result or use type 3.
            return stream.readByte();
        }
        if (type == 1) {
            return stream.readShort();
        }
        if (type == 2) {
            return stream.readInt();
        }
        if (type == 3) {
            return stream.readUnsignedByte();
        }
        return stream.readUnsignedShort();
    }

    // Reads a length of the given type, then that many bytes
    private static byte[] readSizedBytes(DataInputStream stream, int sizeType) throws Exception {
        return readByteArray(stream, readTypedValue(stream, sizeType));
    }

    private static byte[] readByteArray(DataInputStream stream, int length) throws Exception {
        byte[] bytes = new byte[length];
        stream.read(bytes);
        return bytes;
    }

    // Loads the two effects stored in /f, reusing the existing objects if present
    private static void loadSpriteSets() {
        try {
            if (dialogs != null) {
                // The two effects are read one after the other from the same stream, so their
                // order must match the file. A failure leaves them partly loaded.
                dialogs[0].release();
                dialogs[1].release();
            } else {
                dialogs = new Effect[2];
                dialogs[0] = new Effect();
                dialogs[1] = new Effect();
            }
            DataInputStream stream = new DataInputStream(openResource("/f"));
            dialogs[0].load(stream);
            dialogs[1].load(stream);
            stream.close();
            dialogs[0].buildImages(0, 30);
            dialogs[1].buildImages(0, 30);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // Lazily loads the title (flag 2), menu (flag 4) and star (flag 8) effects and
    // drops their source data once the images are built.
    public static void loadMenuResources(int flags) {
        // Returns at once when all three effects are present, whatever the flags ask for. An
        // exception skips every load after it.
        if (titleMenu != null && battleMenu != null && mainMenu != null) {
            return;
        }
        try {
            Object unused = null;
            if (titleMenu == null && (flags & 2) != 0) {
                DataInputStream stream = new DataInputStream(openResource("/title.gli"));
                titleMenu = new Effect();
                titleMenu.load(stream);
                titleMenu.buildImages(0, 0);
                titleMenu.imageData = null;
                stream.close();
            }
            if (mainMenu == null && (flags & 4) != 0) {
                DataInputStream stream = new DataInputStream(openResource("/menu.gli"));
                mainMenu = new Effect();
                mainMenu.load(stream);
                mainMenu.buildImages(0, 0);
                // Both palettes are built because the menu paints with palette 0 and the scroll
                // strip with palette 1.
                mainMenu.buildImages(1, 0);
                mainMenu.imageData = null;
                stream.close();
            }
            if (battleMenu == null && (flags & 8) != 0) {
                DataInputStream stream = new DataInputStream(openResource("/star.gli"));
                battleMenu = new Effect();
                battleMenu.load(stream);
                battleMenu.buildImages(0, 0);
                battleMenu.imageData = null;
                stream.close();
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Uses the same flag bits as loadMenuResources. The fields are set to null so a later load
     * call builds them again.
     */
    private static void unloadMenuResources(int flags) {
        if (titleMenu != null && (flags & 2) != 0) {
            titleMenu.release();
            titleMenu = null;
        }
        if (mainMenu != null && (flags & 4) != 0) {
            mainMenu.release();
            mainMenu = null;
        }
        if (battleMenu != null && (flags & 8) != 0) {
            battleMenu.release();
            battleMenu = null;
        }
    }

    // Writes the MIDlet version digits over the digit placeholders of text entry 41
    private static void applyVersionToScript() {
        String version;
        if ((version = ((MIDlet) GloftAMAR.instance).getAppProperty("MIDlet-Version")) != null) {
            short start;
            // Scans entry 41 until a -1 byte and patches only the first match. The version must
            // have at least five characters with single digits at positions 0, 2 and 4. Each digit
            // d is stored as 26 + d, so "1.0.2" writes 27, 26 and 28.
            for (int i = start = extTextOffsets[41]; extTextData[i] != -1; i++) {
                if (extTextData[i] == 23 && extTextData[i + 1] == 49
                        && extTextData[i + 2] == 23) {
                    extTextData[i] = (byte) (26 + (version.charAt(0) - 48));
                    extTextData[i + 2]
                            = (byte) (26 + (version.charAt(2) - 48));
                    extTextData[i + 4]
                            = (byte) (26 + (version.charAt(4) - 48));
                    return;
                }
            }
        }
    }

    // Draws an 11-pixel strip of the menu background in its second palette at the given offset
    private static void paintScrollItems(Graphics graphics, int index, boolean visible) {
        if (visible) {
            // Backgrounds are 22-pixel rows, and the index is offset by 2. When the 11-pixel strip
            // crosses a row edge, the next row is painted too. For example, index 20 gives offset
            // 18, so 4 pixels come from row 0 and 7 from row 1. Needs mainMenu when visible and
            // index of at least 2.
            int row = (index - 2) / 22;
            int offsetInRow = (index - 2) % 22;
            int rowTop = 22 * row;
            graphics.setClip(0, rowTop + offsetInRow, 132, 11);
            mainMenu.setPalette(1);
            mainMenu.paint(graphics, 0, 0, rowTop, 0);
            int remaining;
            if ((remaining = 22 - offsetInRow) < 11) {
                graphics.setClip(0, rowTop + 22, 132, 11 - remaining);
                mainMenu.paint(graphics, 0, 0, rowTop + 22, 0);
            }
        }
        // The full 132 x 176 clip is always restored, even when nothing is drawn.
        graphics.setClip(0, 0, 132, 176);
    }

    // Paints the menu screen onto the given graphics context
    private static void paintMenuScreen(Graphics graphics, int selected) {
        graphics.setClip(0, 0, 132, 176);
        if (mainMenu == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
        }
        if (mainMenu != null) {
            mainMenu.setPalette(0);
            // Eight 22-pixel rows fill the 176-pixel height.
            for (int i = 0; i < 8; i++) {
                mainMenu.paint(graphics, 0, 0, i * 22, 0);
            }
        }
        if (titleMenu != null) {
            titleMenu.paint(graphics, 0, 2, 10, 0);
        }
        graphics.setColor(11571203);
        graphics.drawLine(0, 8, 132, 8);
        graphics.drawLine(0, 22, 132, 22);
        if (selected != -1) {
            int textWidth = measureText(selected, 4097);
            graphics.setColor(3680768);
            graphics.fillRect(textWidth + 20, 26, 132 - (20 + textWidth), 13);
            graphics.setColor(15316224);
            graphics.fillRect(0, 26, 20 + textWidth, 13);
            // Each row is one pixel longer than the last, which draws the slanted right end of the
            // highlight.
            for (int i = 0; i < 13; i++) {
                graphics.drawLine(20 + textWidth, 26 + i, 20 + textWidth + i, 26 + i);
            }
            graphics.drawLine(20 + textWidth, 38, 132, 38);
            drawTextLine(graphics, selected, 10, 28, 20, 4097, 0);
        }
    }

    // Paints the divider band behind item boxes
    private static void paintDividerBand(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        // The band covers rows 57 through 118, with a line on each edge.
        graphics.fillRect(0, 57, 132, 62);
        graphics.setColor(11636740);
        graphics.drawLine(0, 57, 132, 57);
        graphics.drawLine(0, 118, 132, 118);
    }

    // Returns true when the pending result is 0; while none is pending, stores the given value.
    private static boolean consumePendingKey(int key) {
        // A value of 0 or more marks a pending result. Both pending branches reset bonusTimer and
        // lastStep to -1.
        if (lastStep >= 0) {
            bonusTimer = -1;
            if (lastStep == 0) {
                lastStep = -1;
                return true;
            }
            lastStep = -1;
        } else {
            bonusTimer = key;
        }
        return false;
    }

    // Runs one step of the level loader; idleCounter holds the progress up to 100.
    private static void runLoadStep(int levelId) {
        backgroundImage = null;
        // break stepLoop ends the current stage early, but the 10 ms sleep at the end still runs.
        stepLoop:
        {
            try {
                if (idleCounter < 1) {
                    backBuffer = null;
                    backGraphics = null;
                    idleCounter = 1;
                } else if (idleCounter < 8) {
                    idleCounter++;
                } else {
                    if (idleCounter < 10) {
                        resourceStream = openResource("/m");
                        dataStream = new DataInputStream(resourceStream);
                        while (true) {
                            // The id is masked to 0..255 and the size to 0..65535. Records for
                            // other levels are skipped whole. If no record matches, the stream
                            // ends, the exception is swallowed, and the search starts over on the
                            // next call.
                            int id = readTypedValue(dataStream, 0) & 0xff;
                            int size = readTypedValue(dataStream, 1) & 0xffff;
                            if (id == levelIds[levelId]) {
                                idleCounter = 10;
                                break stepLoop;
                            }
                            dataStream.skip(size);
                        }
                    }
                    if (idleCounter < 12) {
                        experience = readTypedValue(dataStream, 2);
                        hp = readTypedValue(dataStream, 2);
                        loadStep = readTypedValue(dataStream, 1);
                        loadTotal = readTypedValue(dataStream, 1);
                        int tileSizeValue = readTypedValue(dataStream, 1);
                        readTypedValue(dataStream, 1);
                        tileSize = tileSizeValue;
                        // The stored tile size is replaced: levels 2, 5 and 9 use 10-pixel tiles
                        // and all others use 8.
                        if (levelId != 2 && levelId != 5 && levelId != 9) {
                            tileSize = 8;
                        } else {
                            tileSize = 10;
                        }
                        textData = new byte[2][];
                        idleCounter = 12;
                    } else if (idleCounter < 19) {
                        // This stage takes one call per counter value. Counters 12, 13 and 15 only
                        // advance, 14 and 16 read the two text layers, and 17 reads two 4-bit
                        // cells per byte, rounded up. For example, a 15 x 11 map has 165 cells and
                        // needs 83 bytes. The reads must stay in this order to match the file.
                        int count = loadStep * loadTotal;
                        if (idleCounter == 14) {
                            textData[0] = readByteArray(dataStream, count);
                        } else if (idleCounter == 16) {
                            textData[1] = readByteArray(dataStream, count);
                        } else if (idleCounter == 17) {
                            packedNibbles = readByteArray(dataStream, (count >> 1) + count % 2);
                        }
                        if (idleCounter == 18) {
                            readTypedValue(dataStream, 0);
                            mapData = readByteArray(dataStream, count);
                            mapPixelWidth = loadStep * tileSize;
                            mapPixelHeight = loadTotal * tileSize;
                        }
                        idleCounter++;
                    } else if (idleCounter < 21) {
                        for (int i = 0; i < 2; i++) {
                            cooldowns[i] = readTypedValue(dataStream, 0);
                            String name = dataStream.readUTF();
                            imagePaths[i] = new StringBuffer().append("/").append(name).append(".gli").toString();
                            // The stored length counts bytes, and each entry is a 2-byte short.
                            int count = readTypedValue(dataStream, 1) >> 1;
                            imageIndexTables[i] = new short[count];
                            for (int j = 0; j < count; j++) {
                                imageIndexTables[i][j] = dataStream.readShort();
                            }
                        }
                        if (dataStream != null) {
                            dataStream.close();
                            dataStream = null;
                        }
                        resourceStream = null;
                        idleCounter = 21;
                    } else if (idleCounter < 28) {
                        int i;
                        // Only counters 22 and 24 build anything, for tables 0 and 1. Counter 26
                        // gives i = 2 and just advances.
                        if (idleCounter % 2 == 0 && (i = (idleCounter - 21) / 2) >= 0 && i < 2) {
                            int cellSize = 8 * tileSize;
                            // The atlas is 8 tiles wide, and its height is the row count rounded
                            // up times tileSize. For example, 20 tiles at size 8 give a 64 x 24
                            // image.
                            int rows = ((imageIndexTables[i].length + 7) >> 3) * tileSize;
                            int[] pixels = new int[cellSize * rows];
                            DataInputStream stream = new DataInputStream(openResource(imagePaths[i]));
                            Effect loader;
                            (loader = new Effect()).load(stream);
                            loader.setPalette(cooldowns[i]);
                            stream.close();
                            int x = 0;
                            int y = 0;
                            for (int j = 0; j < imageIndexTables[i].length; j++) {
                                loader.copyFrameRgb(pixels, imageIndexTables[i][j] & 0xff, x, y, cellSize);
                                if ((x += tileSize) >= cellSize) {
                                    x = 0;
                                    y += tileSize;
                                }
                            }
                            loader.release();
                            if (cellSize > 0 && rows > 0) {
                                buttonImages[i] = Image.createRGBImage(pixels, cellSize, rows, true);
                            }
                            imageIndexTables[i] = null;
                        }
                        idleCounter++;
                    } else if (idleCounter < 30) {
                        // Each screen size is rounded up to whole tiles, then one more tile is
                        // added. With 8-pixel tiles, 132 becomes 144 and 142 becomes 152.
                        mapPixelWidth2 = ((132 + tileSize - 1) / tileSize * tileSize) + tileSize;
                        cursorX2 = ((142 + tileSize - 1) / tileSize * tileSize) + tileSize;
                        // These are the map size minus 132 and minus 142. They are negative when
                        // the map is smaller, and they are cut to 16 bits by the short cast.
                        mapWidth = (short) ((loadStep * tileSize) - 132);
                        mapHeight = (short) ((loadTotal * tileSize) - 142);
                        idleCounter = 30;
                    } else if (idleCounter < 35) {
                        resourceStream = openResource("/i");
                        dataStream = new DataInputStream(resourceStream);
                        idleCounter = 35;
                    } else if (idleCounter < 36) {
                        int kinds = readTypedValue(dataStream, 1);
                        // These arrays are sized only on the first load. Later levels reuse them
                        // whatever count the file gives.
                        if (imageCache == null) {
                            imageCache = new Image[kinds];
                        }
                        if (animations == null) {
                            animations = new Effect[kinds];
                        }
                        idleCounter = 36;
                    } else if (idleCounter < 60) {
                        // Progress is spread over 36..59 by entries read, capped at 59. For
                        // example, with 12 kinds, 6 entries give 48. Any false result, whether end
                        // marker or error, closes /i and moves on.
                        idleCounter = 36 + ((24 * ++loadIndex) / imageCache.length);
                        idleCounter = (idleCounter > 59 ? 59 : idleCounter);
                        if (!loadSpriteImages(experience, dataStream)) {
                            if (dataStream != null) {
                                dataStream.close();
                            }
                            dataStream = null;
                            resourceStream = null;
                            loadIndex = 0;
                            idleCounter = 60;
                            backBuffer = Image.createImage(132, 18);
                            backGraphics = backBuffer.getGraphics();
                        }
                    } else if (idleCounter < 61) {
                        resourceStream = openResource("/b");
                        dataStream = new DataInputStream(resourceStream);
                        int count = readTypedValue(dataStream, 1);
                        // The shared Sprite tables are allocated once, on the first level load.
                        if (Sprite.modules == null) {
                            Sprite.headers = new byte[count];
                            Sprite.modules = new byte[count][];
                            Sprite.frameModules = new byte[count][];
                            Sprite.animFrames = new short[count][];
                            Sprite.frameOffsets = new short[count][];
                            Sprite.animOffsets = new short[count][];
                            Sprite.frameRects = new byte[count][];
                            Sprite.frameFlags = new byte[count][];
                        }
                        idleCounter = 12;
                        loadIndex = 0;
                        idleCounter = 61;
                    } else if (idleCounter < 93) {
                        loadIndex++;
                        // The counter stays at 61 while entries remain. Only the end marker or an
                        // error moves it to 93.
                        if (!loadTileData(hp, dataStream)) {
                            loadIndex = 0;
                            idleCounter = 93;
                        }
                    } else if (idleCounter < 94) {
                        int spriteTotal = readTypedValue(dataStream, 1);
                        for (int i = 0; i < spriteTotal; i++) {
                            int spriteSize = readTypedValue(dataStream, 3);
                            Sprite sprite;
                            short type = (sprite = readSprite(-1, dataStream, spriteSize)).type;
                            // Levels with ids of 100 or more pick special sprites by flag 16384,
                            // and all others by flag 8192. Types 14 and 24 are picked regardless
                            // of flags. A later sprite of the same type replaces an earlier one.
                            if (levelIds[levelId] >= 100) {
                                if ((sprite.flags & 16384) != 0) {
                                    if (type == 25) {
                                        attackerSprite = sprite;
                                    } else if (type == 56) {
                                        bossObject = sprite;
                                    }
                                }
                            } else if ((sprite.flags & 8192) != 0) {
                                if (type == 68) {
                                    bossSprite = sprite;
                                } else if (type == 25) {
                                    attackerSprite = sprite;
                                } else if (type == 56) {
                                    bossObject = sprite;
                                }
                            }
                            if (type == 14) {
                                anchorSprite = sprite;
                            } else if (type == 24) {
                                enemyB = sprite;
                            }
                        }
                        if (dataStream != null) {
                            dataStream.close();
                        }
                        dataStream = null;
                        resourceStream = null;
                        idleCounter = 94;
                    } else {
                        if (idleCounter < 95) {
                            Runtime.getRuntime().freeMemory();
                            resourceStream = openResource("/a");
                            dataStream = new DataInputStream(resourceStream);
                            while (true) {
                                // The record id here is compared as a signed byte, not masked as
                                // in /m.
                                int id = readTypedValue(dataStream, 0);
                                int size = readTypedValue(dataStream, 1);
                                if (id == levelIds[levelId]) {
                                    int spriteCount;
                                    sprites = new Sprite[spriteCount = readTypedValue(dataStream, 1)];
                                    for (int i = 0; i < spriteCount; i++) {
                                        int spriteSize = readTypedValue(dataStream, 3);
                                        sprites[i] = readSprite(i, dataStream, spriteSize);
                                    }
                                    idleCounter = 95;
                                    break stepLoop;
                                }
                                dataStream.skip(size);
                            }
                        }
                        // Counters 95 to 97 share this stage: one short is read and discarded,
                        // then the counter jumps to 98.
                        if (idleCounter < 98) {
                            readTypedValue(dataStream, 1);
                            idleCounter = 98;
                        } else if (idleCounter < 99) {
                            int tileCount;
                            tileLayers = new byte[tileCount = readTypedValue(dataStream, 1)][];
                            for (int i = 0; i < tileCount; i++) {
                                tileLayers[i] = readSizedBytes(dataStream, 1);
                            }
                            int collisionCount;
                            collisionLayers
                                            = new byte[collisionCount = readTypedValue(dataStream, 1)][];
                            for (int i = 0; i < collisionCount; i++) {
                                collisionLayers[i]
                                        = readSizedBytes(dataStream, 1);
                            }
                            int groupCount;
                            hitBoxes
                                            = new short[groupCount = readTypedValue(dataStream, 3)][][];
                            for (int i = 0; i < groupCount; i++) {
                                int boxCount = readTypedValue(dataStream, 3);
                                hitBoxes[i] = new short[boxCount][];
                                for (int j = 0; j < boxCount; j++) {
                                    // The stored length is in bytes, so it is halved to get the
                                    // number of shorts.
                                    int shortCount = readTypedValue(dataStream, 4) >> 1;
                                    hitBoxes[i][j] = new short[shortCount];
                                    for (int k = 0; k < shortCount; k++) {
                                        hitBoxes[i][j][k] = dataStream.readShort();
                                    }
                                }
                            }
                            dialogIndex = readTypedValue(dataStream, 3);
                            if (dataStream != null) {
                                dataStream.close();
                            }
                            dataStream = null;
                            resourceStream = null;
                            idleCounter = 99;
                        } else {
                            loadLevelData();
                            levelLoaded = true;
                            // forceExit is true only when this is the boss level.
                            if (levelId == bossLevelId) {
                                forceExit = true;
                            } else {
                                forceExit = false;
                            }
                            // Saving with -1 happens before restoring. Both run once, after
                            // levelLoaded is set.
                            saveGameState(-1);
                            restoreGameState();
                            idleCounter = 100;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        try {
            Thread.sleep(10L);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // Reads the next image entry; returns false at the end marker or on error
    private static boolean loadSpriteImages(int mask, DataInputStream stream) {
        try {
            int kind;
            if ((kind = readTypedValue(stream, 3)) == 255) {
                return false;
            }
            int format = readTypedValue(stream, 3);
            int length = readTypedValue(stream, 4);
            // Kind k loads only when bit k of the mask is set. Java uses only the low 5 bits of a
            // shift count, so kinds 32 and above reuse the bits of kind - 32.
            if ((1 << kind & mask) != 0) {
                if (format == 1) {
                    animations[kind] = new Effect();
                    animations[kind].load(stream);
                    // Kind 3 builds 20 frames and other kinds build 5. Kind 12 picks palette 1
                    // when bit pageIndex of playerSpeed is set.
                    int frames = 5;
                    if (kind == 3) {
                        frames = 20;
                    }
                    if (kind == 12) {
                        if ((playerSpeed & 1 << pageIndex) != 0) {
                            animations[kind].setPalette(1);
                        } else {
                            animations[kind].setPalette(0);
                        }
                    }
                    if (frames > 0) {
                        animations[kind].buildImages(0, frames);
                    }
                } else if (format == 5) {
                    // The raw indexed format holds width and height as unsigned shorts, a palette
                    // of up to 255 ARGB ints, then one index byte per pixel. For example, 4 x 2
                    // needs 8 index bytes.
                    int width = readTypedValue(stream, 4);
                    int height = readTypedValue(stream, 4);
                    int paletteSize;
                    int[] palette = new int[paletteSize = readTypedValue(stream, 3)];
                    for (int i = 0; i < paletteSize; i++) {
                        palette[i] = readTypedValue(stream, 2);
                    }
                    int pixelCount = width * height;
                    byte[] indices = readByteArray(stream, pixelCount);
                    int[] pixels = new int[pixelCount];
                    for (int i = 0; i < pixelCount; i++) {
                        pixels[i] = palette[indices[i] & 0xff];
                    }
                    imageCache[kind] = Image.createRGBImage(pixels, width, height, true);
                    System.gc();
                } else {
                    byte[] data = new byte[length];
                    stream.read(data);
                    imageCache[kind] = Image.createImage(data, 0, data.length);
                    System.gc();
                }
            } else {
                // Unselected kinds are skipped and cleared, so images from an earlier level are
                // dropped.
                stream.skip(length);
                animations[kind] = null;
                imageCache[kind] = null;
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    // Reads the next sprite data entry into Sprite's shared tables; returns false at the end marker or on error
    private static boolean loadTileData(int mask, DataInputStream stream) {
        try {
            int kind;
            if ((kind = readTypedValue(stream, 3)) == 255) {
                return false;
            }
            int length = readTypedValue(stream, 4);
            // Offsets are prefix sums with a leading 0. For example, frame module counts 2 and 3
            // give frameOffsets [0, 8, 20] and 20 bytes of frameModules, since each module is 4
            // bytes. In the same way, animation counts 1 and 4 give animOffsets [0, 1, 5].
            if ((1 << kind & mask) != 0) {
                Sprite.headers[kind] = (byte) readTypedValue(stream, 3);
                int blockCount = readTypedValue(stream, 3);
                Sprite.modules[kind] = readByteArray(stream, blockCount << 2);
                int offsetCount = readTypedValue(stream, 4);
                Sprite.frameOffsets[kind] = new short[(offsetCount + 1)];
                int total = 0;
                for (int i = 1; i <= offsetCount; i++) {
                    total += readTypedValue(stream, 3) * 4;
                    Sprite.frameOffsets[kind][i] = (short) total;
                }
                Sprite.frameModules[kind] = readByteArray(stream, total);
                Sprite.frameFlags[kind] = new byte[offsetCount];
                for (int i = 0; i < offsetCount; i++) {
                    Sprite.frameFlags[kind][i] = (byte) readTypedValue(stream, 3);
                }
                int extraLength;
                // frameRects is written only when the extra length is nonzero. Otherwise it keeps
                // its previous value.
                if ((extraLength = readTypedValue(stream, 3) * 4) > 0) {
                    Sprite.frameRects[kind] = readByteArray(stream, extraLength);
                }
                int indexCount = readTypedValue(stream, 3);
                Sprite.animOffsets[kind] = new short[(indexCount + 1)];
                int valueTotal = 0;
                for (int i = 1; i <= indexCount; i++) {
                    valueTotal += readTypedValue(stream, 3);
                    Sprite.animOffsets[kind][i] = (short) valueTotal;
                }
                Sprite.animFrames[kind] = new short[valueTotal];
                for (int i = 0; i < valueTotal; i++) {
                    Sprite.animFrames[kind][i] = (short) readTypedValue(stream, 4);
                }
            } else {
                // headers, frameFlags and frameRects are not cleared here. Only the five arrays
                // below are reset.
                stream.skip(length);
                Sprite.modules[kind] = null;
                Sprite.frameOffsets[kind] = null;
                Sprite.frameModules[kind] = null;
                Sprite.animOffsets[kind] = null;
                Sprite.animFrames[kind] = null;
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

}
