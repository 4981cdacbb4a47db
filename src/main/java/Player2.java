public class Player2 extends Sprite {
  public static int level, score, frame, anim, absJumpCount;
  public static void reset(){}
}
