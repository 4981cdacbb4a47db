import javax.microedition.lcdui.Graphics;
public class Sprite {
  public static Sprite[] pool;
  public static short[] viewBounds;
  public static short[] center = new short[2];
  public static boolean exitVisible;
  public static Sprite followerSprite, escortSprite, boss, target, linkSprite, lastSprite;
  public static int selectedIndex, layerStart, linkSlot;
  public static Object layers;
  public static byte[] headers;
  public static byte[][] modules, frameModules, frameFlags, frameRects;
  public static short[][] frameOffsets, animOffsets, animFrames;
  public short id, type, posX, posY;
  public int flags, frameCount, variant;
  public short[] params, bounds;
  public int anim, phase, moveState, action, facing, health, maxHealth, status, team, speed, drift, timer, emitTimer;
  public Sprite emitter, next, prev;
  public byte tileX, tileY;
  public Sprite(){}
  public void update(){} public void updateInactive(){} public void remove(){} public void syncPosition(){}
  public void stop(){} public void updateFacing(){} public void saveState(){} public void restoreState(){} public void emit(){}
  public void setActive(boolean b){} public void setTriggered(boolean b){} public void refresh(boolean b){}
  public void activate(int cmd, int sender){} public void fireEvent(int event, int source){} public void advance(int a, int b){}
  public short[] getBounds(){return null;} public void updateCenter(boolean b){} public void takeDamage(Sprite src, int amount){}
  public Sprite spawn(int type, int anim, int a, int b, int x, int y){return null;}
  public void setAnim(int anim, int frame, int x, int y){}
  public void draw(Graphics g){} public void draw(Graphics g, boolean screen){}
  public void setAction(int a){}
}
