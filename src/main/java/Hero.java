public class Hero extends Sprite {
  public static int mode, inRange, interval;
  public static Sprite vehicle, companion, lockedTarget;
  public int charges;
  public static Sprite findNearest(Sprite from, boolean b){return null;}
  public void restart(){} public void setAnim(boolean force, int anim){}
  public short[] getHitbox(boolean world){return null;} public boolean isJumping(){return false;} public boolean isDucking(){return false;}
}
