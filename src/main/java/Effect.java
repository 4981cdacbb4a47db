import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A .gli bank of indexed frames with several palettes: a sprite set, a tileset or the glyphs of a
// bitmap font (one palette per text style). Layout, written by MakeResources.gli:
// u8 P, u8 C, P*C s32 ARGB (alpha 0 = transparent), u16 F,
// F * { u8 w, u8 h, u8 mode; mode 0: w*h u8 indices row-major; mode 1: one u8 index, a flat fill }.
public class Effect {
    public int glyphCount;
    // The colour indices of every frame back to back; callers may drop it once images are built.
    public byte[] imageData;
    private int[][] palettes;
    private int[] widths;
    private int[] heights;
    private int[] offsets;
    private byte[] modes;
    // One image per frame for each palette built so far.
    private Image[][] images;
    private int palette;

    // Reads exactly one bank, so several can follow one another in a stream (/f, /i).
    public void load(DataInputStream in) throws IOException {
        release();
        int count = in.readUnsignedByte();
        int colours = in.readUnsignedByte();
        palettes = new int[count][colours];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = in.readInt();
            }
        }
        int frames = in.readUnsignedShort();
        widths = new int[frames];
        heights = new int[frames];
        offsets = new int[frames];
        modes = new byte[frames];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int f = 0; f < frames; f++) {
            widths[f] = in.readUnsignedByte();
            heights[f] = in.readUnsignedByte();
            modes[f] = in.readByte();
            if (modes[f] != 0 && modes[f] != 1) {
                throw new IOException();
            }
            byte[] pixels = new byte[modes[f] == 0 ? widths[f] * heights[f] : 1];
            in.readFully(pixels);
            offsets[f] = data.size();
            data.write(pixels, 0, pixels.length);
        }
        imageData = data.toByteArray();
        images = new Image[count][];
        glyphCount = frames;
    }

    // Builds the images of one palette; n is not needed, every frame is built, because callers
    // drop imageData right after this.
    public void buildImages(int p, int n) {
        if (imageData == null || images == null) {
            return;
        }
        p = clamp(p);
        if (images[p] != null) {
            return;
        }
        Image[] set = new Image[glyphCount];
        for (int f = 0; f < glyphCount; f++) {
            int w = widths[f];
            int h = heights[f];
            if (w > 0 && h > 0) {
                int[] rgb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        rgb[y * w + x] = colour(p, f, x, y);
                    }
                }
                set[f] = Image.createRGBImage(rgb, w, h, true);
            }
        }
        images[p] = set;
    }

    // Images are built at the first paint, so a tileset that only copies pixels builds none.
    public void setPalette(int p) {
        palette = clamp(p);
    }

    // Top-left anchored; transform is a MIDP Sprite transform (0 none, 1 mirror+rot180,
    // 2 mirror, 3 rot180).
    public void paint(Graphics g, int frame, int x, int y, int transform) {
        if (images == null || frame < 0 || frame >= glyphCount) {
            return;
        }
        int p = palette;
        buildImages(p, 0);
        // Without data to build from, the palette-0 images stand in.
        if (images[p] == null) {
            p = 0;
        }
        if (images[p] == null || images[p][frame] == null) {
            return;
        }
        if (transform == 0) {
            g.drawImage(images[p][frame], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(images[p][frame], 0, 0, widths[frame], heights[frame], transform, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public int glyphWidth(int frame) {
        return widths != null && frame >= 0 && frame < glyphCount ? widths[frame] : 0;
    }

    // Writes the frame in ARGB of the current palette into a tile atlas whose width is stride
    // and whose cells are stride/8 square; a smaller frame is repeated, a larger one clipped, so
    // one tileset serves every tile size.
    public void copyFrameRgb(int[] dst, int frame, int x, int y, int stride) {
        if (imageData == null || frame < 0 || frame >= glyphCount
                || widths[frame] == 0 || heights[frame] == 0) {
            return;
        }
        int cell = stride >> 3;
        for (int r = 0; r < cell; r++) {
            int d = (y + r) * stride + x;
            if (d < 0 || d + cell > dst.length) {
                return;
            }
            for (int c = 0; c < cell; c++) {
                dst[d + c] = colour(palette, frame, c % widths[frame], r % heights[frame]);
            }
        }
    }

    public void release() {
        images = null;
        palettes = null;
        imageData = null;
        widths = null;
        heights = null;
        offsets = null;
        modes = null;
        glyphCount = 0;
        palette = 0;
    }

    // Palettes the bank does not have fall back to palette 0.
    private int clamp(int p) {
        return palettes != null && p >= 0 && p < palettes.length ? p : 0;
    }

    private int colour(int p, int f, int x, int y) {
        int i = imageData[offsets[f] + (modes[f] == 0 ? y * widths[f] + x : 0)] & 0xFF;
        return i < palettes[p].length ? palettes[p][i] : 0;
    }
}
