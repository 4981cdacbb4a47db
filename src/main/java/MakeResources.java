// Build-time program (not part of the game jar): writes every resource file the game opens.
public class MakeResources {
    public static void main(String[] args) throws Exception {
    }
}
