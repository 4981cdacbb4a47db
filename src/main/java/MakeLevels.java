/*
 * Builds the game's data files at build time. write emits /c from the template table and /i and /b
 * from the per-bank module, frame and anim tables. Then, for each of 12 slots, it calls build,
 * which fills static terrain arrays and a sprite record list; map and objects then serialize that
 * same static state into /m and /a records. It ends with the two tilesets. Because build, map,
 * objects and sprites share the static fields, a slot must be built before it is written, and
 * count is reset between sections. Each slot's generator is seeded from the slot number, so a slot
 * gives the same level on every run.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Build-time part of MakeResources: writes the level files /c (level ids, sprite templates),
 * /m (maps), /i (one flat-colour image per sprite bank), /b (animation tables and the HUD
 * prototypes), /a (level objects and cutscene timelines) and the tilesets tiles8.gli and
 * tiles10.gli that /m names. Maps and objects are generated from a few numbers per level.
 *
 * Slots 0..10 are the normal levels (2, 5 and 9 with 10-px tiles), slot 9 the alt-player level
 * (id 110), slot 11 the final level with the boss.
 */
public class MakeLevels {
    /**
     * Slot indexes, not level ids; id maps ALT to 110 and the other slots to slot + 1.
     */
    static final int ALT = 9, FINAL = 11;
    // Sprite templates of /c.
    static final int T_HERO = 0, T_SHIP = 1, T_WALKER = 2, T_FLYER = 3, T_BOSS = 4, T_PICKUP = 5, T_FLAG = 6,
            T_EXIT = 7, T_BARREL = 8, T_TRIGGER = 9, T_SCENE = 10, T_NODE = 11, T_HUD = 12, T_ICONS = 13;
    // flags, bank, first anim, bounds (left, top, right, bottom), type, then (param, value) pairs.
    static final int[][] TEMPLATES = {
        { 0x3288, Sprite.B_HERO, 0, -5, -20, 5, 0, Sprite.HERO, 5, 8 },
        { 0x5288, Sprite.B_SHIP, 0, -8, -4, 8, 4, Sprite.PLAYER2, 8, 12 },
        { 0x208, Sprite.B_WALKER, 0, -6, -10, 6, 0, Sprite.WALKER, 2, 1, 4, 1, 5, 2 },
        { 0x300, Sprite.B_FLYER, 0, -6, -3, 6, 3, Sprite.FLYER, 2, 1, 4, 1, 5, 1 },
        { 0x200, Sprite.B_BOSS, 0, -12, -24, 12, 0, Sprite.BOSS, 2, 2, 5, 40 },
        { 0x208, Sprite.B_ITEM, 0, -4, -9, 4, 0, Sprite.PICKUP },
        { 0x248, Sprite.B_FLAG, 0, -6, -24, 6, 0, Sprite.CHECKPOINT },
        { 0x248, Sprite.B_DOOR, 0, -8, -24, 8, 0, Sprite.EXIT },
        { 0x208, Sprite.B_BARREL, 0, -5, -12, 5, 0, Sprite.BARREL, 2, 3, 3, 40 },
        { 0x10, Sprite.B_NONE, 0, -16, -64, 16, 0, Sprite.TRIGGER },
        { 0x20, Sprite.B_NONE, 0, 0, 0, 0, 0, Sprite.SCENE, 8, 0, 9, 1, 15, 0 },
        { 0, Sprite.B_NONE, 0, 0, 0, 0, 0, Sprite.NODE },
        { 0, Sprite.B_HUD, 0, 0, 0, 0, 0, 24 },
        { 0, Sprite.B_ICONS, 0, 0, 0, 0, 0, 25 },
    };
    // Params no template sets: links and chains off, a link fires on event 3.
    static final int[] DEFAULT_PARAMS = { 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, -1, -1, -1, -1, 3, -1 };

    /**
     * The sprite palette written with every /i bank. Index 0 has alpha 0, so a module fill or
     * outline of 0 stays transparent; digit pixels use index 11.
     */
    static final int[] PALETTE = { 0, 0xFF3070E0, 0xFF183880, 0xFFF0C090, 0xFFA07050, 0xFFE03030, 0xFF801010,
        0xFFF0E040, 0xFF907010, 0xFF40D040, 0xFF107010, 0xFFFFFFFF, 0xFF909090, 0xFFA040E0, 0xFF502080,
        0xFFF09020, 0xFF905020, 0xFF40E0E0, 0xFF108080, 0xFF000000, 0xFFF070B0 };
    // 3x5 digits, rows top first, MSB the top-left pixel.
    static final int[] DIGITS = { 0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF };

    // Per bank: modules (w, h, fill, outline; fill 100+d is digit d), frames as (module, dx, dy)
    // placements from the anchor (feet, or centre for flying things), anims as frame lists.
    static final int[][] MODULES = {
        { 8, 7, 3, 4, 2, 2, 19, 0, 10, 8, 1, 2, 4, 6, 2, 19, 7, 3, 12, 19, 12, 7, 1, 2 },
        { 16, 6, 17, 18, 6, 3, 11, 12, 4, 3, 15, 0, 6, 3, 7, 0 },
        { 12, 8, 5, 6, 3, 3, 11, 19, 4, 2, 6, 0, 12, 8, 11, 12 },
        { 12, 6, 20, 6, 6, 3, 11, 12, 2, 2, 19, 0, 12, 6, 11, 12 },
        { 24, 18, 13, 14, 3, 5, 11, 12, 4, 3, 7, 8, 6, 6, 14, 19, 8, 3, 5, 6, 24, 18, 11, 12 },
        { 6, 3, 7, 8, 4, 4, 5, 15, 6, 6, 15, 6 },
        { 7, 7, 7, 8, 2, 2, 11, 0, 7, 6, 20, 6, 7, 7, 9, 10, 5, 5, 7, 8, 6, 2, 7, 8 },
        { 2, 24, 12, 19, 9, 6, 12, 19, 9, 6, 9, 10, 9, 5, 9, 10 },
        { 16, 24, 12, 19, 10, 18, 19, 0, 10, 18, 17, 18 },
        { 10, 12, 15, 16, 10, 2, 16, 0, 4, 3, 5, 0 },
        { 4, 4, 11, 0, 8, 8, 11, 12, 12, 12, 12, 11, 2, 2, 7, 0 },
        { 4, 4, 12, 0, 8, 7, 20, 6, 54, 4, 19, 12, 12, 12, 7, 8, 12, 12, 15, 8 },
        { 3, 5, 100, 0, 3, 5, 101, 0, 3, 5, 102, 0, 3, 5, 103, 0, 3, 5, 104, 0, 3, 5, 105, 0, 3, 5, 106, 0,
          3, 5, 107, 0, 3, 5, 108, 0, 3, 5, 109, 0, 2, 5, 7, 0, 6, 6, 7, 8, 9, 5, 17, 18, 5, 5, 9, 10, 5, 5, 11, 0 },
        {},
    };
    /**
     * Per bank, one array per frame of (module, dx, dy) triples. banks writes length / 3 as the
     * placement count, so each inner length must be a multiple of 3.
     */
    static final int[][][] FRAMES = {
        { { 3, -4, -6, 3, 0, -6, 2, -5, -13, 0, -4, -20, 1, 1, -18 },
          { 3, -5, -6, 3, 1, -6, 2, -5, -13, 0, -4, -20, 1, 1, -18 },
          { 3, -3, -6, 3, -1, -6, 2, -5, -14, 0, -4, -21, 1, 1, -19 },
          { 3, -5, -8, 3, 1, -7, 2, -5, -15, 0, -4, -22, 1, 1, -20 },
          { 5, -6, -7, 0, -4, -13, 1, 1, -11 },
          { 3, -4, -6, 3, 0, -6, 2, -5, -13, 0, -4, -20, 1, 1, -18, 4, 3, -12 },
          { 3, -4, -6, 3, 0, -6, 2, -5, -13, 0, -5, -19 },
          { 5, -6, -7, 0, -12, -7 } },
        { { 2, -12, -1, 0, -8, -3, 1, -1, -5 }, { 3, -14, -1, 0, -8, -3, 1, -1, -5 } },
        { { 2, -5, -2, 2, 1, -2, 0, -6, -10, 1, 1, -8 }, { 2, -6, -2, 2, 2, -2, 0, -6, -9, 1, 1, -7 },
          { 2, -5, -2, 2, 1, -2, 3, -6, -10 } },
        { { 1, -4, -6, 0, -6, -3, 2, 2, -1 }, { 1, -4, 2, 0, -6, -3, 2, 2, -1 }, { 3, -6, -3 } },
        { { 3, -10, -6, 3, 4, -6, 0, -12, -22, 1, -10, -26, 1, 7, -26, 2, 4, -18 },
          { 3, -12, -6, 3, 6, -6, 0, -12, -23, 1, -10, -27, 1, 7, -27, 2, 4, -19 },
          { 3, -10, -6, 3, 4, -6, 0, -12, -22, 1, -10, -26, 1, 7, -26, 2, 4, -18, 4, 2, -12 },
          { 3, -10, -6, 3, 4, -6, 5, -12, -22 } },
        { { 0, -3, -1 }, { 1, -2, -2 }, { 2, -3, -3 } },
        { { 0, -3, -8, 1, -2, -7 }, { 0, -3, -9, 1, 0, -8 }, { 2, -3, -7 }, { 3, -3, -8, 1, -2, -7 },
          { 4, -5, -7, 5, 0, -6 }, { 4, -5, -8, 5, 0, -7 } },
        { { 0, -1, -24, 1, 1, -24 }, { 0, -1, -24, 2, 1, -24 }, { 0, -1, -24, 3, 1, -23 } },
        { { 0, -8, -24, 1, -5, -18 }, { 0, -8, -24, 2, -5, -18 } },
        { { 0, -5, -12, 1, -5, -10, 1, -5, -4, 2, -2, -8 } },
        { { 0, -2, -2 }, { 1, -4, -4 }, { 2, -6, -6 }, { 3, -1, -1 } },
        // HUD: corner mark; heart and bar back (anchor 64,0 of the 132x18 strip); bar cap; message icon.
        { { 0, -4, -4 }, { 1, -62, 1, 2, -44, 1 }, {}, { 3, 3, 3 }, { 4, 3, 3 } },
        // Icons: digits 0-9; pip; item label; alt label (ship, power); arrow.
        { { 0, 0, 1 }, { 1, 0, 1 }, { 2, 0, 1 }, { 3, 0, 1 }, { 4, 0, 1 }, { 5, 0, 1 }, { 6, 0, 1 },
          { 7, 0, 1 }, { 8, 0, 1 }, { 9, 0, 1 }, { 10, 0, 1 }, { 11, -52, 9 }, { 12, -60, 9, 13, 38, 9 },
          { 14, -2, -2 } },
        { {} },
    };
    /**
     * Anim entries are frame numbers into the same bank's FRAMES row, each written as a u16.
     */
    static final int[][][] ANIMS = {
        { { 0 }, { 1, 0, 2, 0 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 } },
        { { 0, 1 }, { 1 } },
        { { 0, 1 }, { 2 } },
        { { 0, 1 }, { 2 } },
        { { 0, 1 }, { 2 }, { 3 } },
        { { 0 }, { 1 }, { 2 } },
        { { 0, 1 }, { 2 }, { 3 }, { 4, 5 } },
        { { 0 }, { 1, 2 } },
        { { 0 }, { 1 } },
        { { 0 } },
        { { 0, 1, 2 }, { 3 }, { 1, 2, 2 } },
        { { 0 }, { 1 }, { 2 }, { 3, 4 } },
        // drawHudBar uses 0 (digits), 1 (alt label), 8..15 (labels and pips); 2..7 are the arrows.
        { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 12 }, { 13 }, { 13 }, { 13 }, { 13 }, { 13 }, { 13 },
          { 10 }, { 10 }, { 11 }, { 11 }, { 10 }, { 11 }, { 10 }, { 11 } },
        { { 0 } },
    };

    // Tileset palettes by theme: transparent, sky, speck, far hills, top, fill, dark, light.
    static final int[][] THEMES = {
        { 0, 0xFF2850A0, 0xFF6090E0, 0xFF204870, 0xFF40B030, 0xFF805028, 0xFF402010, 0xFFC09050 },
        { 0, 0xFF201830, 0xFF504070, 0xFF302848, 0xFF808890, 0xFF504850, 0xFF201820, 0xFFA0A0B0 },
        { 0, 0xFF101838, 0xFFE0E0A0, 0xFF283048, 0xFF7080A0, 0xFF505870, 0xFF202838, 0xFFB0B8C8 },
        { 0, 0xFF000010, 0xFFFFFFFF, 0xFF101830, 0xFF60A0C0, 0xFF306080, 0xFF102030, 0xFF90D0F0 },
        { 0, 0xFF6080B0, 0xFFE0F0FF, 0xFF8098C0, 0xFFF0F8FF, 0xFF90B0D0, 0xFF405878, 0xFFD0E8F8 },
    };
    /**
     * Theme per slot, written as each map layer's byte before the tileset name; the tilesets carry
     * one palette per THEMES row. Slot 9 (ALT) takes theme 3 and the final slot theme 2.
     */
    static final int[] THEME_OF = { 0, 0, 1, 0, 2, 1, 1, 2, 4, 3, 2, 2 };
    /**
     * One sentence per slot 0..10; entry 9 stays empty because textBlocks gives ALT its own lines.
     */
    static final String[] PLACES = { "THE FOREST ROAD WINDS EAST.", "THE OLD BRIDGE HAS GAPS. JUMP!",
        "IT IS DARK IN THE CAVES.", "THE RIVER BANK IS SLIPPERY.", "GUARDS HOLD THE STONE FORT.",
        "THE CLIFFS ARE HIGH AND STEEP.", "THE MINES GO DEEP.", "THE TOWN IS FULL OF THIEVES.",
        "THE PEAKS ARE COLD.", "", "THE CITADEL GATES ARE NEAR." };
    /** Entry 63 of /t block 3: the final level's story box (the boss level reads block 3). */
    static final String[] FINAL_LINES = { "THE GUARDIAN OF THE CITADEL WAITS BEYOND THE GATE.\n\n"
        + "DEFEAT IT AND THE LAND IS FREE AGAIN.\n\nGOOD LUCK!" };

    /**
     * Makes 11 blocks of three lines. Each normal block is the slot's place sentence with " FIND
     * THE KEY." appended, then a door line and a farewell; ALT gets sky tower lines instead.
     */
    static String[][] textBlocks() {
        String[][] blocks = new String[11][];
        for (int s = 0; s < 11; s++) {
            blocks[s] = s == ALT
                ? new String[] { "THE SKY TOWER. FLY EAST!", "THE GATE IS UP THERE.", "SHOOT THE DRONES." }
                : new String[] { PLACES[s] + " FIND THE KEY.", "THE KEY OPENS THIS DOOR.", "GOOD LUCK!" };
        }
        return blocks;
    }

    /**
     * Slot 0 becomes 1, slot 11 becomes 12 and slot 9 becomes 110; record writes the id as a
     * single byte.
     */
    static int id(int slot) {
        return slot == ALT ? 110 : slot + 1;
    }

    /**
     * /c holds s16 12 and the twelve ids, then a u8 template count, then for each template u8 23
     * followed by 23 shorts.
     */
    static void write() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(12);
        for (int s = 0; s < 12; s++) {
            out.writeShort(id(s));
        }
        out.writeByte(TEMPLATES.length);
        for (int t = 0; t < TEMPLATES.length; t++) {
            int[] row = TEMPLATES[t];
            // Cloned so that one template's overrides do not leak into the next. p[0] takes the
            // type from row[7], and the pairs from row[8] on fill the rest, so T_WALKER yields
            // p[2] = 1, p[4] = 1 and p[5] = 2.
            int[] p = DEFAULT_PARAMS.clone();
            p[0] = row[7];
            for (int i = 8; i < row.length; i += 2) {
                p[row[i]] = row[i + 1];
            }
            // 23 is the 7 header shorts (flags, bank, anim and four bounds) plus 16 params.
            out.writeByte(23);
            for (int i = 0; i < 7; i++) {
                out.writeShort(row[i]);
            }
            for (int i = 0; i < 16; i++) {
                out.writeShort(p[i]);
            }
        }
        MakeResources.write("c", bytes.toByteArray());
        MakeResources.write("i", images().toByteArray());
        MakeResources.write("b", banks().toByteArray());
        ByteArrayOutputStream maps = new ByteArrayOutputStream();
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        for (int s = 0; s < 12; s++) {
            // build must come first: map and objects read the static arrays, recs and groups it
            // has just filled. The final slot reads text block 3; every other slot reads 4 + slot.
            build(s);
            record(maps, id(s), map(s));
            record(objects, id(s), objects(s == FINAL ? 3 : 4 + s));
        }
        MakeResources.write("m", maps.toByteArray());
        MakeResources.write("a", objects.toByteArray());
        // Tile sizes 8 then 10, nine frames each. Byte 2 of each frame stays 0, which is mode 0 in
        // the .gli frame layout, so ts * ts indices follow w and h.
        for (int ts = 8; ts <= 10; ts += 2) {
            byte[][] frames = new byte[9][];
            for (int f = 0; f < 9; f++) {
                frames[f] = new byte[3 + ts * ts];
                frames[f][0] = frames[f][1] = (byte) ts;
                for (int i = 0; i < ts * ts; i++) {
                    frames[f][3 + i] = (byte) tilePixel(f, i % ts, i / ts, ts);
                }
            }
            MakeResources.write("tiles" + ts + ".gli", MakeResources.gli(THEMES, frames));
        }
    }

    // /m and /a records: id, u16 size, body.
    static void record(ByteArrayOutputStream file, int id, byte[] body) throws IOException {
        // The size goes out as a u16, so larger bodies are refused.
        if (body.length > 65535) {
            throw new IOException("level record " + id + " too big");
        }
        DataOutputStream out = new DataOutputStream(file);
        out.writeByte(id);
        out.writeShort(body.length);
        out.write(body);
    }

    // Tile frames: 0 sky, 1 sky with a speck, 2 far hills; 3 top, 4 fill, 5 one-way platform,
    // 6 brick, 7 spikes, 8 metal. Colours index the theme palette.
    static int tilePixel(int f, int x, int y, int s) {
        // A fixed scatter: (3x + 5y) % 7 == 0 holds at (0,0) and (0,7) but not at (4,1), where 17
        // % 7 = 3.
        boolean speck = (x * 3 + y * 5) % 7 == 0;
        switch (f) {
        // One speck at the centre, (4,4) for s = 8.
        case 1: return x == s / 2 && y == s / 2 ? 2 : 1;
        case 2: return speck && y > 1 ? 6 : 3;
        case 3: return y < 2 ? 4 : y == 2 && (x & 1) == 0 ? 4 : speck ? 6 : 5;
        case 4: return speck ? 6 : 5;
        case 5: return y < 2 ? 7 : y == 2 ? 6 : 0;
        // Mortar rows fall every s/2 rows, and y / (s/2) * (s/2) rounds y down to its course. For
        // s = 8, the vertical joints sit at x = 0 in rows 0..3 and at x = 4 in rows 4..7.
        case 6: return y % (s / 2) == 0 || (x + y / (s / 2) * (s / 2)) % s == 0 ? 6 : 7;
        // Two spikes per tile: for s = 8, |2 * (x % 4) - 3| is 3, 1, 1, 3, so columns 1 and 2 fill
        // from row 5 and columns 0 and 3 only at row 7.
        case 7: return y >= s / 2 + Math.abs(2 * (x % (s / 2)) - s / 2 + 1) ? 7 : y == s - 1 ? 6 : 0;
        // Bevel: top and left edges take index 7, bottom and right edges 6, and the inside 5.
        case 8: return x == 0 || y == 0 ? 7 : x == s - 1 || y == s - 1 ? 6 : 5;
        default: return 1;
        }
    }

    // ---- sprite images and animation tables ----

    // /i: s16 kind count, then per bank u8 kind, u8 format 5, u16 length, u16 w, u16 h, u8 P,
    // P ARGB, w*h indices; the bank's modules side by side; 255 ends.
    static ByteArrayOutputStream images() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(Sprite.BANKS);
        for (int b = 0; b < Sprite.BANKS; b++) {
            int[] m = MODULES[b];
            // The bank image lays its modules side by side from x = 0. w starts at 1, which adds
            // one spare column, and h is the tallest module. Bank 5 (widths 6, 4, 6; heights 3, 4,
            // 6) gives a 17 x 6 image.
            int w = 1;
            int h = 1;
            for (int i = 0; i < m.length; i += 4) {
                w += m[i];
                h = Math.max(h, m[i + 1]);
            }
            byte[] px = new byte[w * h];
            for (int i = 0, x = 0; i < m.length; x += m[i], i += 4) {
                for (int y = 0; y < m[i + 1]; y++) {
                    for (int c = 0; c < m[i]; c++) {
                        boolean edge = c == 0 || y == 0 || c == m[i] - 1 || y == m[i + 1] - 1;
                        // Digit fills read bit 14 - 3y - c, since the shift binds after the
                        // subtraction. The top-left pixel is therefore bit 14 and the glyph's
                        // bottom-right bit 0; set bits get index 11 and the rest 0. Other modules
                        // put the outline index on border pixels when it is nonzero and the fill
                        // inside, so (8, 7, 3, 4) is 4 around 3.
                        px[y * w + x + c] = (byte) (m[i + 2] >= 100
                            ? ((DIGITS[m[i + 2] - 100] >> 14 - y * 3 - c & 1) != 0 ? 11 : 0)
                            : edge && m[i + 3] != 0 ? m[i + 3] : m[i + 2]);
                    }
                }
            }
            out.writeByte(b);
            out.writeByte(5);
            // The length counts what follows it: w and h as two shorts, the P byte, 4 bytes per
            // colour, then the pixels.
            out.writeShort(5 + 4 * PALETTE.length + px.length);
            out.writeShort(w);
            out.writeShort(h);
            out.writeByte(PALETTE.length);
            for (int i = 0; i < PALETTE.length; i++) {
                out.writeInt(PALETTE[i]);
            }
            out.write(px);
        }
        // 255 ends the bank list that the count opened.
        out.writeByte(255);
        return bytes;
    }

    // /b: s16 bank count; per bank u8 kind, u16 length and the tables Sprite.draw reads (header =
    // image kind; modules x, y, w, h; placements module, dx, dy, transform; frame flags 255 = no
    // hit rect; no rects; anims as u16 frame numbers); 255; then the HUD prototype sprites.
    static ByteArrayOutputStream banks() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(Sprite.BANKS);
        for (int b = 0; b < Sprite.BANKS; b++) {
            // Each table is built in its own buffer so that its byte length can be written ahead
            // of it.
            ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
            DataOutputStream t = new DataOutputStream(tableBytes);
            int[] m = MODULES[b];
            t.writeByte(b);
            t.writeByte(m.length / 4);
            for (int i = 0, x = 0; i < m.length; x += m[i], i += 4) {
                // Module x matches the offset images used in the bank image, and y is 0, so both
                // methods must walk MODULES in the same order.
                t.write(new byte[] { (byte) x, 0, (byte) m[i], (byte) m[i + 1] });
            }
            int[][] frames = FRAMES[b];
            t.writeShort(frames.length);
            for (int f = 0; f < frames.length; f++) {
                t.writeByte(frames[f].length / 3);
            }
            for (int f = 0; f < frames.length; f++) {
                for (int i = 0; i < frames[f].length; i += 3) {
                    // The fourth byte is the transform, 0 for every placement.
                    t.write(new byte[] { (byte) frames[f][i], (byte) frames[f][i + 1], (byte) frames[f][i + 2], 0 });
                }
            }
            for (int f = 0; f < frames.length; f++) {
                // One 255 per frame (no hit rect), followed by a rect count of 0.
                t.writeByte(255);
            }
            t.writeByte(0);
            int[][] anims = ANIMS[b];
            t.writeByte(anims.length);
            for (int a = 0; a < anims.length; a++) {
                t.writeByte(anims[a].length);
            }
            for (int a = 0; a < anims.length; a++) {
                for (int i = 0; i < anims[a].length; i++) {
                    t.writeShort(anims[a][i]);
                }
            }
            out.writeByte(b);
            out.writeShort(tableBytes.size());
            tableBytes.writeTo(out);
        }
        out.writeByte(255);
        // hudSprite (type 24) and hudIconsSprite (type 25) of normal (flag 0x2000) and alt (0x4000) levels.
        count = 0;
        add(T_HUD, 0, 0);
        set(add(T_ICONS, 0, 0), -1, 0x2000);
        set(add(T_ICONS, 0, 0), -1, 0x4000);
        sprites(out);
        return bytes;
    }

    // ---- one level ----

    static int slot, width, height, tile;
    /**
     * Row-major width * height cell arrays, with cell (c, r) at r * width + c. back and front hold
     * indices into each layer's frame list, with 0xFF in front meaning empty; mask holds the
     * collision bits.
     */
    static byte[] back, front, mask;
    static int[] ground;
    /**
     * add fills recs from index count, so one level or prototype section holds at most 64 records.
     */
    static int[][] recs = new int[64][];
    static int count;
    static short[][][] groups;
    static long seed;

    static int random(int n) {
        // A 31-bit linear congruential step; the result drops the low 8 bits before % n, so n must
        // be positive.
        seed = seed * 1103515245L + 12345L & 0x7fffffffL;
        return (int) (seed >> 8) % n;
    }

    static int x(int col) {
        // Column centre in pixels: column 4 at tile size 8 is 36.
        return col * tile + tile / 2;
    }

    static int y(int col) {
        // Pixel y of the ground top; a pit column (ground = height) clamps to the bottom row.
        return Math.min(ground[col], height - 1) * tile;
    }

    // Nearest column at or right of col with ground under it.
    static int solidCol(int col) {
        // Stops within the last 14 columns at the latest, because build gives every one of them
        // ground.
        while (ground[col] >= height) {
            col++;
        }
        return col;
    }

    // A sprite record: template, position, flags (-1 = the template's), 16 param overrides.
    static int add(int template, int px, int py) {
        // r[0] is the template, r[1..2] the position, r[3] the flags (-1 keeps the template's) and
        // r[4..19] the params; MIN_VALUE marks a param left to the template.
        int[] r = new int[20];
        r[0] = template;
        r[1] = px;
        r[2] = py;
        r[3] = -1;
        for (int i = 4; i < 20; i++) {
            r[i] = Integer.MIN_VALUE;
        }
        recs[count] = r;
        return count++;
    }

    // Param index -1 sets the flags.
    static int set(int sprite, int param, int value) {
        recs[sprite][4 + param] = value;
        return sprite;
    }

    // Sprite records as loadSprite reads them: s16 count, then u8 size, u8 template, u8 presence,
    // [s16 flags], s16 x, s16 y, overrides (bits 14-11 index, 10-0 |value|, 15 sign).
    static void sprites(DataOutputStream out) throws IOException {
        out.writeShort(count);
        for (int s = 0; s < count; s++) {
            int[] r = recs[s];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeByte(r[0]);
            // A presence byte of 0x80 says an s16 flags field follows.
            o.writeByte(r[3] >= 0 ? 0x80 : 0);
            if (r[3] >= 0) {
                o.writeShort(r[3]);
            }
            o.writeShort(r[1]);
            o.writeShort(r[2]);
            for (int p = 0; p < 16; p++) {
                int v = r[4 + p];
                if (v != Integer.MIN_VALUE) {
                    // Param 9 = 45 packs to 9 << 11 | 45 = 0x482D, and param 4 = -3 to 0x2003 |
                    // 0x8000. |v| must stay below 2048 to keep clear of the index bits.
                    o.writeShort(p << 11 | Math.abs(v) | (v < 0 ? 0x8000 : 0));
                }
            }
            // The size byte in front of each record lets the reader step over it; a full record is
            // 40 bytes.
            out.writeByte(bytes.size());
            bytes.writeTo(out);
        }
    }

    // Terrain: ground[c] = top row of the ground (height = a pit, spikes at its bottom), platforms,
    // walls at both ends; then the sprites of the slot.
    static void build(int s) {
        slot = s;
        // Slots 2, 5 and 9 use 10-px tiles. A normal level is 960 px wide, which is 120 columns at
        // 8 px or 96 at 10; ALT is 110 columns by 18 rows.
        tile = s == 2 || s == 5 || s == 9 ? 10 : 8;
        width = s == ALT ? 110 : 960 / tile;
        height = s == ALT ? 18 : 20;
        seed = s * 7919 + 17;
        back = new byte[width * height];
        front = new byte[width * height];
        mask = new byte[width * height];
        ground = new int[width];
        int g = height - 5;
        for (int c = 0; c < width;) {
            // Pits only appear in normal levels: past column 14, before the last 20 columns, more
            // than 6 columns from the centre, and then on one run in four.
            boolean pit = s != FINAL && s != ALT && c > 14 && c < width - 20 && Math.abs(c - width / 2) > 6
                && random(4) == 0;
            // Pits are 2-3 columns wide; ground runs are 5-12.
            int len = pit ? 2 + random(2) : 5 + random(8);
            // Between runs the ground moves by -2..+2 rows, kept within rows height - 9 .. height
            // - 3. The first 10 columns and pits keep g unchanged.
            g = c < 10 || pit ? g : Math.max(height - 9, Math.min(height - 3, g + random(5) - 2));
            for (int k = 0; k < len && c < width; k++) {
                ground[c++] = s == ALT ? height - 2 : pit ? height : g;
            }
        }
        // The last 14 columns copy the height of column width - 15, or height - 5 if that column
        // is a pit, giving a flat run for the exit and the boss.
        for (int c = width - 14; c < width; c++) {
            ground[c] = ground[width - 15] < height ? ground[width - 15] : height - 5;
        }
        for (int c = 0; c < width; c++) {
            // A background hill line between rows height - 11 and height - 5, following a sine
            // with a period of about 44 columns.
            int hill = height - 8 - (int) (3 * Math.sin(c / 7.0));
            for (int r = 0; r < height; r++) {
                int i = r * width + c;
                // Back layer: 2 for hills, 1 for a sky speck at scattered cells, 0 for plain sky;
                // ALT has no hills.
                back[i] = (byte) (s != ALT && r >= hill ? 2 : (c * 7 + r * 13) % 23 == 0 ? 1 : 0);
                front[i] = (byte) 0xFF;
                // Front values index the front list 3..8. Walls use 3 (brick); ground uses its top
                // 0 over fill 1; a pit's bottom row gets spikes 4 with mask 5, whose bit 4 hurts
                // the hero; ALT ground and ceiling use metal 5.
                if (c == 0 || c == width - 1) {
                    tileAt(i, 3, 1);
                } else if (r >= ground[c]) {
                    tileAt(i, s == ALT ? 5 : r == ground[c] ? 0 : 1, 1);
                } else if (ground[c] == height && r == height - 1) {
                    tileAt(i, 4, 5);
                } else if (s == ALT && r < 2) {
                    tileAt(i, 5, 1);
                }
            }
        }
        count = 0;
        if (s == ALT) {
            buildAlt();
        } else {
            buildNormal();
        }
    }

    static void tileAt(int i, int frontTile, int bits) {
        front[i] = (byte) frontTile;
        mask[i] = (byte) bits;
    }

    // A one-way platform of 5 tiles, 4 rows above the lowest ground under it; returns its row.
    static int platform(int col) {
        // Takes the highest ground among the five columns, with pits counting as height, then goes
        // four rows up but no higher than row 3. Ground rows 15, 14, 16, 15, 15 give row 10.
        int row = height;
        for (int c = col; c < col + 5; c++) {
            row = Math.min(row, ground[c]);
        }
        row = Math.max(3, row - 4);
        for (int c = col; c < col + 5; c++) {
            tileAt(row * width + c, 2, 2);
        }
        return row;
    }

    static void buildNormal() {
        boolean last = slot == FINAL;
        add(T_HERO, x(4), y(4));
        int scene = add(T_SCENE, x(4), y(4) - 30);
        set(set(add(T_TRIGGER, x(4), y(4)), -1, 0x110), 13, scene);
        // 3 + slot / 3 walkers, e.g. 5 in slot 7; the final level has 3.
        int enemies = last ? 3 : 3 + slot / 3;
        for (int k = 0; k < enemies; k++) {
            // Walkers spread out from 20% of the width, and 50 * k / enemies is integer division.
            // With 120 columns and 3 walkers, the columns are 24, 43 and 63 before solidCol.
            int c = solidCol(width * (20 + 50 * k / enemies) / 100);
            int e = add(T_WALKER, x(c), y(c));
            set(e, 5, 2 + slot / 4);
            if (slot >= 3 && k % 2 == 1) {
                set(e, 9, 45);
            }
            if (slot >= 6) {
                set(e, 4, 1 + k % 2);
            }
            if (k == 0) {
                int b = solidCol(c + 4);
                add(T_BARREL, x(b), y(b));
            }
        }
        // 1 + slot / 4 flyers, at 35%, 65% and 95% of the width, each 40 px above the ground.
        for (int k = 0; k < 1 + slot / 4; k++) {
            int c = width * (35 + 30 * k) / 100;
            add(T_FLYER, x(c), y(solidCol(c)) - 40);
        }
        int c = solidCol(width * 45 / 100);
        add(T_PICKUP, x(c), y(c) - 12);
        c = solidCol(width * 80 / 100);
        set(add(T_PICKUP, x(c), y(c) - 12), 4, slot % 2);
        c = solidCol(width / 2);
        add(T_FLAG, x(c), y(c));
        // Three nodes chained by param 8: home to first, first to end.
        int home = add(T_NODE, 0, 0);
        int first = add(T_NODE, 0, 0);
        int end = add(T_NODE, 0, 0);
        set(home, 8, first);
        set(first, 8, end);
        int exit = width - 7;
        if (last) {
            c = solidCol(width * 62 / 100);
            int trigger = add(T_TRIGGER, x(c), y(c));
            // The boss stands near the right wall, and the trigger's param 13 points at it. The
            // first node links to the boss (param 6), and the end node to the ending scene.
            int boss = set(add(T_BOSS, x(width - 12), y(width - 12)), 5, 40);
            set(trigger, 13, boss);
            int ending = set(set(add(T_SCENE, x(width - 12), y(width - 12) - 40), 9, 5), 15, 1);
            set(first, 6, boss);
            set(set(end, 6, ending), 7, ending);
            // The final level opens with a story box (scene kind 4) holding line 63 of block 3.
            set(scene, 9, 4);
            short sx = (short) recs[scene][1];
            short sy = (short) recs[scene][2];
            // Group 0 is the story box. After the scene index come steps of four shorts (entry <<
            // 9 | low bits, x, y, flag); 63 << 9 = 32256 still fits a short. Group 1 moves the
            // ending camera 30 px up and 4 columns right.
            groups = new short[][][] { { { (short) scene, 63 << 9, sx, sy, 0x1000, 200, sx, sy, 0 } },
                { { (short) ending, 0, (short) x(width - 12), (short) (y(width - 12) - 40), 0,
                    60, (short) x(width - 8), (short) (y(width - 12) - 70), 0,
                    61, (short) x(width - 8), (short) (y(width - 12) - 70), 0 } } };
            return;
        }
        // The key on a ledge, then the ambush trigger: both before the door opens.
        c = width * 28 / 100;
        // The key sits on a platform at 28% of the width, centred at c + 2, with its y at the
        // platform's top.
        int row = platform(c);
        int key = set(add(T_PICKUP, x(c + 2), row * tile), 4, 3);
        platform(width * 60 / 100);
        c = solidCol(width * 66 / 100);
        int trigger = add(T_TRIGGER, x(c), y(c));
        c = solidCol(width * 72 / 100);
        set(set(set(add(T_WALKER, x(c), y(c) - 60), -1, 0), 5, 2 + slot / 4), 4, 2);
        set(trigger, 13, count - 1);
        set(key, 6, trigger);
        set(first, 6, key);
        set(first, 15, 22);
        set(end, 6, add(T_EXIT, x(exit), y(exit)));
        groups = new short[][][] { intro(scene, 0, exit) };
    }

    static void buildAlt() {
        int mid = height * tile / 2;
        // Places a block every 13 columns from column 22 up to width - 12: top row 3 +
        // random(height - 9), 2-4 rows tall and 2-3 columns wide, all metal with mask 1.
        for (int c = 22; c < width - 12; c += 13) {
            int row = 3 + random(height - 9);
            int rows = 2 + random(3);
            int cols = 2 + random(2);
            for (int r = row; r < row + rows; r++) {
                for (int k = c; k < c + cols; k++) {
                    tileAt(r * width + k, 5, 1);
                }
            }
        }
        // mid is half the map height in pixels: 90 for 18 rows of 10 px.
        add(T_SHIP, x(6), mid);
        int scene = add(T_SCENE, x(6), mid);
        set(set(add(T_TRIGGER, x(6), mid + 20), -1, 0x110), 13, scene);
        // Ten flyers 8 columns apart from column 24, with y between 30 and 139. Param 4 alternates
        // between 1 and 2; param 5 is 1 for the first five and 2 after.
        for (int k = 0; k < 10; k++) {
            set(set(add(T_FLYER, x(24 + k * 8), 30 + random(110)), 4, 1 + k % 2), 5, 1 + k / 5);
        }
        set(add(T_PICKUP, x(40), mid), 4, 2);
        set(add(T_PICKUP, x(70), mid - 30), 4, 1);
        set(add(T_PICKUP, x(90), mid + 30), 4, 2);
        add(T_FLAG, x(60), mid + 12);
        int home = set(add(T_NODE, 0, 0), 1, 1);
        int end = add(T_NODE, 0, 0);
        set(home, 8, end);
        set(end, 6, add(T_EXIT, x(width - 5), mid + 12));
        // The ALT intro pans to column 40 at the ship's height.
        groups = new short[][][] { intro(scene, 0, 40) };
    }

    // The intro cutscene: the camera (scene sprite) pans from the start to the goal column and
    // back, showing three lines of the level's text block from entry `text`.
    static short[][] intro(int scene, int text, int goalCol) {
        short sx = (short) recs[scene][1];
        short sy = (short) recs[scene][2];
        short gx = (short) x(goalCol);
        // ALT keeps the start height; other levels look 30 px above the ground at the goal.
        short gy = (short) (slot == ALT ? sy : y(goalCol) - 30);
        // Steps of four shorts. Entry text shows with low bits 0 and 20 at the start, text + 1
        // with 50 and text + 2 with 80 at the goal, and text + 2 with 105 back at the start; the
        // last step, 106, has flag 0. (text + 1 << 9) shifts the sum.
        return new short[][] { { (short) scene,
            (short) (text << 9), sx, sy, 0x1000, (short) (text << 9 | 20), sx, sy, 0x1000,
            (short) (text + 1 << 9 | 50), gx, gy, 0x1000, (short) (text + 2 << 9 | 80), gx, gy, 0x1000,
            (short) (text + 2 << 9 | 105), sx, sy, 0x1000, 106, sx, sy, 0 } };
    }

    static byte[] map(int s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two -1 ints open the header, then width, height, tile size and a zero short.
        out.writeInt(-1);
        out.writeInt(-1);
        out.writeShort(width);
        out.writeShort(height);
        out.writeShort(tile);
        out.writeShort(0);
        out.write(back);
        out.write(front);
        // One zero byte per two cells, rounded up: 2400 cells give 1200 bytes.
        out.write(new byte[(width * height + 1) / 2]);
        out.writeByte(0);
        out.write(mask);
        for (int layer = 0; layer < 2; layer++) {
            // Per layer: the theme byte, the tileset name (writeUTF adds a u16 length), the frame
            // list's byte length, then the frames. A back or front cell value v picks frames[v] of
            // its layer: 0..2 in back, 3..8 in front.
            out.writeByte(THEME_OF[s]);
            out.writeUTF("tiles" + tile);
            int[] frames = layer == 0 ? new int[] { 0, 1, 2 } : new int[] { 3, 4, 5, 6, 7, 8 };
            out.writeShort(frames.length * 2);
            for (int i = 0; i < frames.length; i++) {
                out.writeShort(frames[i]);
            }
        }
        return bytes.toByteArray();
    }

    // /a body: sprites, a spare s16, no byte arrays, the timeline groups, the text block.
    static byte[] objects(int textBlock) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        sprites(out);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(groups.length);
        for (int g = 0; g < groups.length; g++) {
            out.writeByte(groups[g].length);
            for (int t = 0; t < groups[g].length; t++) {
                // Each timeline starts with its byte length, two bytes per short.
                out.writeShort(groups[g][t].length * 2);
                for (int i = 0; i < groups[g][t].length; i++) {
                    out.writeShort(groups[g][t][i]);
                }
            }
        }
        // The text block number comes last in the body.
        out.writeByte(textBlock);
        return bytes.toByteArray();
    }
}
