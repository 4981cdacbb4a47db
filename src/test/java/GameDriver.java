import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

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

    // A static of GameCanvas, or of another game class as "Sprite.boss".
    public static Object get(String name) throws Exception {
        int dot = name.indexOf('.');
        Class owner = dot < 0 ? gameCanvas : gameCanvas.getClassLoader().loadClass(name.substring(0, dot));
        return field(owner, name.substring(dot + 1)).get(null);
    }

    // A field of a game object (a Sprite, Hero or Player2).
    public static int of(Object sprite, String name) throws Exception {
        return ((Number) objectField(sprite, name).get(sprite)).intValue();
    }

    public static Object ref(Object sprite, String name) throws Exception {
        return objectField(sprite, name).get(sprite);
    }

    public static void setOf(Object sprite, String name, int value) throws Exception {
        Field f = objectField(sprite, name);
        Class t = f.getType();
        f.set(sprite, t == short.class ? (Object) Short.valueOf((short) value) : t == byte.class ? (Object) Byte.valueOf((byte) value) : Integer.valueOf(value));
    }

    static Field objectField(Object sprite, String name) throws Exception {
        for (Class c = sprite.getClass(); ; c = c.getSuperclass()) {
            try {
                return field(c, name);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == Object.class) {
                    throw e;
                }
            }
        }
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

    // A tap: pressed and released between two frames, then a few frames pass. The number keys,
    // '*' and '#' have their characters as codes (Canvas.KEY_NUM0 ... KEY_POUND).
    public static void key(int code) throws Exception {
        press(code);
        release(code);
        frames(3);
    }

    public static void press(int code) throws Exception {
        call("keyPressed", new Object[] { Integer.valueOf(code) });
    }

    public static void release(int code) throws Exception {
        call("keyReleased", new Object[] { Integer.valueOf(code) });
    }

    // Runs the code on the game's event thread between two frames and hands back its result or
    // its failure.
    public static Object onGame(final Callable code) throws Exception {
        final Object[] result = new Object[3]; // value, failure, done
        Object display = canvas.getClass().getField("display").get(canvas);
        display.getClass().getMethod("callSerially", new Class[] { Runnable.class }).invoke(display, new Object[] { new Runnable() {
            public void run() {
                // the lock is not held while the code runs, so a game that hangs in it fails the wait
                try {
                    result[0] = code.call();
                } catch (Throwable t) {
                    result[1] = t;
                }
                synchronized (result) {
                    result[2] = Boolean.TRUE;
                    result.notifyAll();
                }
            }
        } });
        synchronized (result) {
            long end = System.currentTimeMillis() + 5000;
            while (result[2] == null && System.currentTimeMillis() < end) {
                result.wait(50);
            }
        }
        if (result[2] == null) {
            throw new IllegalStateException("the game thread did not run the code");
        } else if (result[1] instanceof Error) {
            throw (Error) result[1];
        } else if (result[1] != null) {
            throw (Exception) result[1];
        }
        return result[0];
    }

    public static boolean waitFor(Callable condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(condition.call()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return Boolean.TRUE.equals(condition.call());
    }

    // The nth sprite of the level with this type (1 hero, 5 walker, 6 pickup, 7 checkpoint ...).
    public static Object find(int type, int nth) throws Exception {
        Object[] sprites = (Object[]) get("sprites");
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && of(sprites[i], "type") == type && nth-- == 0) {
                return sprites[i];
            }
        }
        return null;
    }

    public static boolean isActor(Object sprite) throws Exception {
        return ((Vector) get("actors")).contains(sprite);
    }

    // How many of the actors have this type (3 is a player's shot).
    public static int actors(int type) throws Exception {
        return (Integer) onGame(() -> {
            int count = 0;
            for (Object s : (Vector) get("actors")) {
                count += of(s, "type") == type ? 1 : 0;
            }
            return count;
        });
    }

    // Sets the hero down at (x, y) with the camera on it, as a long walk would.
    public static void moveHero(int x, int y) throws Exception {
        onGame(() -> {
            Object hero = get("hero");
            setOf(hero, "posX", x);
            setOf(hero, "posY", y);
            setOf(hero, "drift", 0);
            Short cx = (short) Math.max(0, Math.min(x - 66, getInt("maxCameraX")));
            Short cy = (short) Math.max(0, Math.min(y - 71, getInt("maxCameraY")));
            for (String axis : new String[] { "camera", "cameraTarget", "prevCamera" }) {
                set(axis + "X", cx);
                set(axis + "Y", cy);
            }
            return hero.getClass().getMethod("syncPosition").invoke(hero);
        });
        frames(3);
    }

    // Waits until no walker is within 40 px of the sprite, so the hero can stand there unhurt for
    // a while.
    public static void awayFromWalkers(Object spot) throws Exception {
        waitFor(() -> onGame(() -> {
            for (Object s : (Vector) get("actors")) {
                if (of(s, "type") == 5 && Math.abs(of(s, "posX") - of(spot, "posX")) < 40 && Math.abs(of(s, "posY") - of(spot, "posY")) < 30) {
                    return false;
                }
            }
            return true;
        }), 15000);
    }

    public static void moveHeroTo(Object sprite) throws Exception {
        moveHero(of(sprite, "posX"), of(sprite, "posY"));
    }

    // Lets the opening cutscene of a level run past its first frames, then skips it with fire.
    public static void skipScene() throws Exception {
        waitFor(() -> getInt("sceneTicks") > 10, 3000);
        key(FIRE);
    }

    public static void frames(int count) throws Exception {
        Thread.sleep(70L * count);
    }

    public static boolean waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt("gameState") != state && System.currentTimeMillis() < end) {
            Thread.sleep(5); // short enough to see a state that lasts one frame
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
        int steps = (action - (8 - count) - getInt("menuSelection") + count) % count;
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

    // From the main menu: Continue, as a save that reached this level slot offers it, to the intro.
    public static void continueToIntro(int slot) throws Exception {
        setSaveByte(2, 1);
        setSaveByte(4, slot);
        menu(0);
        waitState(13, 2000);
        key(FIRE);
        waitState(21, 2000);
    }

    public static void continueToLevel(int slot) throws Exception {
        continueToIntro(slot);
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
