import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the real GloftAMAR in MicroEmulator's headless host, whose MIDlet class
// loader gives the game its resources, and reaches GameCanvas's statics by reflection.
public class GameDriver {
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, LEFT_SOFT = -1, RIGHT_SOFT = -4;
    static Class gameCanvas;
    static Object canvas;

    public static void start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--rms", "memory", "--device", "org/microemu/device/default/phone132x176.xml", System.getProperty("game.jar") });
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("GloftAMAR")) {
                gameCanvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
                canvas = field(midlet.getClass(), "canvas").get(null);
            }
        }
    }

    static Field field(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String name) throws Exception {
        return field(gameCanvas, name).get(null);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(gameCanvas, name).set(null, value);
    }

    // Calls a GameCanvas method by name and argument count.
    public static Object call(String name, Object[] args) throws Exception {
        Method[] methods = gameCanvas.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // A tap: pressed and released between two frames, then a few frames pass.
    public static void key(int code) throws Exception {
        call("keyPressed", new Object[] { Integer.valueOf(code) });
        call("keyReleased", new Object[] { Integer.valueOf(code) });
        frames(3);
    }

    public static void frames(int count) throws Exception {
        Thread.sleep(70L * count);
    }

    public static boolean waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt("gameState") != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return getInt("gameState") == state;
    }

    public static int saveByte(int index) throws Exception {
        return ((Number) call("getSaveByte", new Object[] { Integer.valueOf(index) })).intValue();
    }

    public static void setSaveByte(int index, int value) throws Exception {
        call("setSaveByte", new Object[] { Integer.valueOf(index), Integer.valueOf(value) });
    }

    // Moves the main-menu cursor to the entry with this action (0 continue ... 7 exit) and selects it.
    public static void menu(int action) throws Exception {
        int count = saveByte(2) != 0 ? 8 : 7;
        int steps = (action - (8 - count) - getInt("pauseMenuIndex") + count) % count;
        for (int i = 0; i < steps; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    // From the main menu without a save: new game, normal difficulty, the first level in play.
    public static void newGameToLevel() throws Exception {
        menu(1);
        waitState(24, 2000);
        key(RIGHT_SOFT);
        waitState(12, 2000);
        key(FIRE);
        waitState(21, 2000);
        key(FIRE);
        waitState(14, 30000);
    }

    // Boots through the splash, the sound question (no music) and the title to the main menu.
    public static void bootToMenu() throws Exception {
        start();
        waitState(2, 15000);
        key(FIRE);
        waitState(3, 5000);
        key(LEFT_SOFT);
        waitState(4, 5000);
        key(FIRE);
        waitState(5, 5000);
    }
}
