import java.io.*; import javax.microedition.lcdui.Graphics;
public class Effect {
  public int glyphCount; public byte[] imageData;
  public void load(DataInputStream in) throws IOException{}
  public void buildImages(int palette, int n){} public void setPalette(int p){}
  public void paint(Graphics g, int frame, int x, int y, int transform){}
  public int glyphWidth(int frame){return 0;}
  public void copyFrameRgb(int[] dst, int frame, int x, int y, int stride){}
  public void release(){}
}
