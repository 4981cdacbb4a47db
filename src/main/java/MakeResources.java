import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Build-time program (not part of the game jar): writes every resource file the game opens
// into the directory given as its argument. Art is flat-colour placeholder.
public class MakeResources {
    static File dir;

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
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
}
