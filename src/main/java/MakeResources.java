import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

// Build-time program (not part of the game jar): writes every resource file the game opens
// into the directory given as its argument. Art is flat-colour placeholder, except the fonts.
public class MakeResources {
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        byte[] font = font();
        ByteArrayOutputStream fonts = new ByteArrayOutputStream();
        // fonts[0] and fonts[1] (flag 4096) share one design; only the spacing differs.
        fonts.write(font);
        fonts.write(font);
        write("f", fonts.toByteArray());
        write("splash.gli", picture(100, 60, 0, new int[][] { { 0, 0xFF3060C0, 0xFFFFD040, 0xFF40A040,
                0xFF206020, 0xFFE0B030, 0xFFFFFFFF } }));
        write("title.gli", picture(128, 11, 1, new int[][] { { 0, 0xFF501010, 0xFFE9B600, 0xFFFFF0A0 } }));
        write("menu.gli", picture(132, 22, 2, new int[][] {
                { 0xFF000000, 0xFF101830, 0xFF142040, 0xFF182850, 0xFF1C3060, 0xFF26407A },
                { 0xFF000000, 0xFF601010, 0xFF701818, 0xFF802020, 0xFF902828, 0xFFB04040 } }));
        write("star.gli", gli(new int[][] { { 0, 0xFFFFD700, 0xFF805000 } },
                new byte[][] { bitmap("54EVEA", 5) }));
        write("t", texts());
        write("s", songs());
        write("igp", igp());
        MakeLevels.write();
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    // .gli: u8 P, u8 C, P*C s32 ARGB (alpha 0 transparent), u16 F,
    // F * { u8 w, u8 h, u8 mode; mode 0: w*h u8 colour index, mode 1: one u8 index filling the frame }.
    // frames[i] = { w, h, mode, index... }.
    static byte[] gli(int[][] palettes, byte[][] frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(palettes.length);
        out.writeByte(palettes[0].length);
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                out.writeInt(palettes[p][c]);
            }
        }
        out.writeShort(frames.length);
        for (int f = 0; f < frames.length; f++) {
            out.write(frames[f]);
        }
        return bytes.toByteArray();
    }

    // A flat frame of one colour index.
    static byte[] flat(int w, int h, int index) {
        return new byte[] { (byte) w, (byte) h, 1, (byte) index };
    }

    // Glyph order of the game's text: index = glyph; '^' is 39, the highlight toggle (an empty glyph).
    static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?,^-'()/+%\":.";

    // One /t entry: glyph indices, '\n' as -2 (a forced break in block texts), space as 63,
    // ending in -1. Lower case is taken as upper case; anything else stops the build.
    static byte[] text(String s) {
        byte[] out = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toUpperCase(s.charAt(i));
            int g = c == '\n' ? -2 : c == ' ' ? 63 : CHARS.indexOf(c);
            if (g == -1) {
                throw new IllegalArgumentException("no glyph for '" + c + "' in \"" + s + "\"");
            }
            out[i] = (byte) g;
        }
        out[s.length()] = -1;
        return out;
    }

    // Glyph bitmaps, one per glyph: a width digit, then one base-32 digit per row whose bit w-1
    // is the leftmost column. SMALL is glyphs 0..49 (5 rows), LARGE glyphs 68..103 (A-Z, 0-9; 7 rows).
    static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUV";
    static final String SMALL = "325755 365656 334443 365556 374647 374644 334553 355755 372227 311152 "
            + "355655 344447 5HRLHH 49DB99 469996 365644 4699A5 365655 334216 372222 355557 355552 5HHLRH "
            + "355255 355222 371247 375557 326227 361247 361216 355711 374616 334757 371222 375757 375716 "
            + "111101 361202 200012 000000 300700 111000 212221 221112 311244 302720 351245 355000 101010 "
            + "100001";
    static final String LARGE = "5EHHVHHH 5UHHUHHU 5EHGGGHE 5UHHHHHU 5VGGUGGV 5VGGUGGG 5EHGNHHF 5HHHVHHH "
            + "37222227 572222IC 5HIKOKIH 5GGGGGGV 5HRLLHHH 5HHPLJHH 5EHHHHHE 5UHHUGGG 5EHHHLID 5UHHUKIH "
            + "5FGGE11U 5V444444 5HHHHHHE 5HHHHHA4 5HHHLLLA 5HHA4AHH 5HHA4444 5V1248GV 5EHJLPHE 32622227 "
            + "5EH1248V 5V2421HE 526AIV22 5VGU11HE 568GUHHE 5V124888 5EHHEHHE 5EHHF12C";

    // A font bank of 115 glyphs: 0..49 small, 68..103 large, 104..114 accent marks (a short bar),
    // the rest empty. Palettes are the text styles: 0 white, 1 yellow, 2 grey, 3 dark (a shadow pass).
    static byte[] font() throws IOException {
        byte[][] frames = new byte[115][];
        for (int i = 0; i < 115; i++) {
            frames[i] = i < 104 ? flat(0, 0, 0) : flat(2, 1, 1);
        }
        for (int i = 0; i < 50; i++) {
            frames[i] = bitmap(SMALL.substring(i * 7, i * 7 + 6), 5);
        }
        for (int i = 0; i < 36; i++) {
            frames[68 + i] = bitmap(LARGE.substring(i * 9, i * 9 + 8), 7);
        }
        return gli(new int[][] { { 0, 0xFFFFFFFF, 0xFF000000 }, { 0, 0xFFFFE040, 0xFF000000 },
                { 0, 0xFF9A9A9A, 0xFF000000 }, { 0, 0xFF202020, 0 } }, frames);
    }

    // A glyph frame from its bitmap code, one pixel wider and taller for a shadow (index 2) below
    // right of the ink (index 1), so light text stays readable on light backgrounds.
    static byte[] bitmap(String code, int h) {
        int w = code.charAt(0) - '0';
        if (w == 0) {
            return flat(0, 0, 0);
        }
        byte[] px = new byte[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            int row = DIGITS.indexOf(code.charAt(1 + y));
            for (int x = 0; x < w; x++) {
                if ((row >> (w - 1 - x) & 1) != 0) {
                    px[y * (w + 1) + x] = 1;
                }
            }
        }
        for (int i = px.length - w - 3; i >= 0; i--) {
            if (px[i] == 1 && px[i + w + 2] == 0) {
                px[i + w + 2] = 2;
            }
        }
        return frame(w + 1, h + 1, px);
    }

    // A raw frame: w, h, mode 0 and the colour indices.
    static byte[] frame(int w, int h, byte[] px) {
        byte[] f = new byte[3 + px.length];
        f[0] = (byte) w;
        f[1] = (byte) h;
        System.arraycopy(px, 0, f, 3, px.length);
        return f;
    }

    // One-frame banks drawn from flat shapes: kind 0 the splash logo (sun and hills in a frame),
    // 1 the title band (diamonds on a bar), 2 the menu background (shaded rows, diagonal stripes).
    static byte[] picture(int w, int h, int kind, int[][] palettes) throws IOException {
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c;
                if (kind == 0) {
                    c = (x - 70) * (x - 70) + (y - 20) * (y - 20) < 120 ? 2 : 1;
                    if (y > 26 + Math.abs(x - 72)) {
                        c = 4;
                    }
                    if (y > 14 + Math.abs(x - 34)) {
                        c = y < 20 ? 6 : 3;
                    }
                    if (y > 50 || x < 2 || y < 2 || x > w - 3) {
                        c = y > 50 && y < h - 2 && x > 1 && x < w - 2 ? 4 : 5;
                    }
                } else if (kind == 1) {
                    int d = Math.abs(x % 16 - 8) + Math.abs(y - 5);
                    c = y == 0 || y == h - 1 || d < 2 ? 3 : d < 4 ? 2 : 1;
                } else {
                    c = (x + y) % 11 == 0 ? 5 : 1 + y * 4 / h;
                }
                px[y * w + x] = (byte) c;
            }
        }
        return gli(palettes, new byte[][] { frame(w, h, px) });
    }

    // /t: s16 B; B * { s16 size, s16 count }; the block bodies, each entry ending in -1.
    // Blocks 0..3 are the menus' and the loader's, 4 and up the level dialogue of MakeLevels;
    // the final level keeps block 3 loaded, so its lines follow the menu entries there.
    static byte[] texts() throws IOException {
        String[][] levels = MakeLevels.textBlocks();
        String[][] blocks = new String[4 + levels.length][];
        blocks[0] = new String[] { "GET READY!" };
        blocks[1] = MORE_GAMES;
        blocks[2] = PLAIN;
        blocks[3] = new String[MENU.length + MakeLevels.FINAL_LINES.length];
        System.arraycopy(MENU, 0, blocks[3], 0, MENU.length);
        System.arraycopy(MakeLevels.FINAL_LINES, 0, blocks[3], MENU.length, MakeLevels.FINAL_LINES.length);
        System.arraycopy(levels, 0, blocks, 4, levels.length);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        out.writeShort(blocks.length);
        for (int b = 0; b < blocks.length; b++) {
            int start = body.size();
            for (int e = 0; e < blocks[b].length; e++) {
                body.write(text(blocks[b][e]));
            }
            if (body.size() - start > 32767) {
                throw new IOException("text block " + b + " is over 32767 bytes");
            }
            out.writeShort(body.size() - start);
            out.writeShort(blocks[b].length);
        }
        body.writeTo(out);
        return head.toByteArray();
    }

    // Block 1: the more-games screen (state 8).
    static final String[] MORE_GAMES = { "GET IT NOW!", "VISIT", "A NEW ADVENTURE\nIS WAITING FOR YOU!",
            "FAST ACTION\nWHEREVER YOU GO!", "A PUZZLE\nFOR EVERY DAY!", "TOP GAMES", "ACTION", "PUZZLE",
            "SPORTS", "MORE...", "NEW GAMES", "RACING", "CARDS", "QUIZ", "MORE...", "", "VISIT OUR SITE",
            "FOR MORE GAMES", "MORE GAMES", "ON YOUR PHONE",
            "VISIT THE WEB SITE\nTO FIND MORE GAMES\nFOR YOUR PHONE." };

    // Block 2: plain refs, loaded once at boot (soft keys, pause menu, help, HUD messages 19..30).
    static final String[] PLAIN = { "YES", "NO", "SELECT", "BACK", "RESUME", "RESTART", "QUIT TO MENU",
            "HELP", "MUSIC", "EXIT", "PAUSED",
            "LEFT, RIGHT: RUN\nUP: JUMP\nDOWN: DUCK\nFIRE: ATTACK\nRIGHT SOFT KEY: PAUSE\n\n"
            + "FOLLOW THE PATH TO THE EXIT OF EACH LEVEL. COLLECT ITEMS AND DEFEAT ENEMIES "
            + "FOR A HIGHER SCORE.",
            "ON", "OFF", "LOADING", "", "", "GO!", "TIME", "CHECKPOINT", "ITEM FOUND", "KEY FOUND",
            "DOOR OPEN", "FIND THE EXIT", "HEALTH UP", "EXTRA TIME", "ENEMY DOWN", "BOSS AHEAD", "HURRY UP!",
            "WELL DONE!", "TRY AGAIN", "NEXT", "OK", "", "5: SKIP", "LEVEL FAILED", "LEVEL CLEAR", "",
            "ARE YOU SURE?" };

    // Block 3: menus, level names (0..11, each after a number), results, ratings and story.
    static final String[] MENU = { " FOREST ROAD", " OLD BRIDGE", " DARK CAVES", " RIVER BANK",
            " STONE FORT", " HIGH CLIFFS", " DEEP MINES", " MARKET TOWN", " ICE PEAKS", " SKY TOWER",
            " THE CITADEL", " FINAL BATTLE", "CONTINUE", "NEW GAME", "MORE GAMES", "OPTIONS", "HELP",
            "HIGH SCORES", "ABOUT", "EXIT", "MAIN MENU", "MUSIC", "RESET SAVE", "OVERWRITE THE SAVED GAME?",
            "LONG AGO THE ROADS OF THE KINGDOM WERE SAFE.\n\nNOW MONSTERS ROAM THE LAND AND THE "
            + "CITADEL HAS FALLEN.\n\nONLY YOU CAN CROSS THE ELEVEN LANDS AND BRING BACK THE PEACE.",
            "DIFFICULTY", "SELECT LEVEL", "REACH THE EXIT AT THE END OF THE PATH. COLLECT ITEMS ON THE WAY!",
            "THANK YOU FOR PLAYING!\n\nTHE LAND IS SAFE AGAIN.\n\nSEE YOU SOON!", "",
            "A PLATFORM ADVENTURE\n\nRUN, JUMP AND FIGHT\nYOUR WAY THROUGH\nELEVEN LANDS\nTO THE CITADEL.",
            "ENABLE SOUND?", "EASY", "NORMAL", "HARD", "PRESS ANY KEY", "ON", "OFF", "", "GET READY", "BEST",
            "VERSION X.X.X\n\nA PLATFORM GAME\nFOR MIDP 2.0 PHONES.\n\nMADE BY THE\nPROJECT TEAM.", "",
            "RESULTS", "", "SCORE", "ITEMS", "HEALTH", "TOTAL", "RANK", "NEW RECORD!", "RATING", "ROOKIE",
            "NOVICE", "SCOUT", "FIGHTER", "RANGER", "KNIGHT", "CHAMPION", "HERO", "MASTER", "LEGEND",
            "THE CITADEL IS FREE.\nTHE LONG ROAD IS\nOVER AT LAST..." };

    // /s: u8 count; count * { s16 length, a MIDI file }. Songs 0..6 levels, 7 menu, 8 won, 9 lost.
    // One char per eighth note from C4 up the C major scale ("CDEFGAB" then "cdefgab"), '-' a rest.
    static byte[] songs() throws IOException {
        String[] tunes = { "CEGcGE-CDFAdAF-D", "EGBeBG-EDFAdAF--", "cBAGAB-cdcBAG---", "CCGGAAG-FFEEDDC-",
                "EDCDEEE-DDD-EGG-", "GAGFEFG-DEF-EFG-", "CDEFGFEDCDEFG---", "CEGcegcgecGECEG-", "CEGc-Gc---",
                "cBAGFEDC--" };
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bank);
        out.writeByte(tunes.length);
        for (int i = 0; i < tunes.length; i++) {
            byte[] song = midi(tunes[i], i < 7 ? 0 : i == 7 ? 11 : 56);
            out.writeShort(song.length);
            out.write(song);
        }
        return bank.toByteArray();
    }

    // A format-0 MIDI file, 96 ticks a quarter note, default tempo.
    static byte[] midi(String tune, int program) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] { 0, (byte) 0xC0, (byte) program });
        int delta = 0;
        for (int i = 0; i < tune.length(); i++) {
            int n = "CDEFGABcdefgab".indexOf(tune.charAt(i));
            if (n < 0) {
                delta += 48;
                continue;
            }
            int note = 60 + n / 7 * 12 + new int[] { 0, 2, 4, 5, 7, 9, 11 }[n % 7];
            vlq(track, delta);
            track.write(new byte[] { (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0 });
            delta = 0;
        }
        vlq(track, delta);
        track.write(new byte[] { (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return file.toByteArray();
    }

    // A MIDI delta time (under 16384 ticks) as a variable-length number.
    static void vlq(ByteArrayOutputStream out, int ticks) {
        if (ticks > 127) {
            out.write(0x80 | ticks >> 7);
        }
        out.write(ticks & 127);
    }

    // /igp: 9 * { u16 length, low byte first; a PNG }: two headers, the left and right arrows,
    // three option headers, the 33x22 icon strip (11-px cells) and one icon.
    static byte[] igp() throws IOException {
        int[][] sizes = { { 112, 20 }, { 112, 20 }, { 6, 11 }, { 6, 11 }, { 112, 24 }, { 112, 24 },
                { 112, 24 }, { 33, 22 }, { 11, 11 } };
        int[] colours = { 0x2050A0, 0x208040, 0, 0, 0xA03020, 0x2070B0, 0x806020, 0, 0x909090 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 9; i++) {
            int w = sizes[i][0];
            int h = sizes[i][1];
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = 0xFF000000 | colours[i];
                    if (i == 2 || i == 3) {
                        // Arrows: a triangle pointing left or right.
                        c = (i == 2 ? x : w - 1 - x) >= Math.abs(y - h / 2) ? 0xFFFFFF00 : 0;
                    } else if (i == 7) {
                        c = 0xFF000000 | new int[] { 0xD04040, 0x40B040, 0x4060E0 }[x / 11] >> y / 11;
                    }
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1 || i == 7 && x % 11 == 10;
                    if (edge && i != 2 && i != 3) {
                        c = 0xFFFFFFFF;
                    }
                    argb[y * w + x] = c;
                }
            }
            byte[] png = png(w, h, argb);
            out.write(png.length & 255);
            out.write(png.length >> 8);
            out.write(png);
        }
        return out.toByteArray();
    }

    // A minimal 8-bit RGBA PNG: IHDR, one zlib IDAT, IEND.
    static byte[] png(int w, int h, int[] argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < h; y++) {
            z.write(0);
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                z.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c, (byte) (c >>> 24) });
            }
        }
        z.close();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] { 8, 6, 0, 0, 0 });
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
