import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Starts the game in MicroEmulator's headless host, as a player starts it, and reaches into it
 * through the class loader that holds the game's classes.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;
    static final int PRIMARY = -22, SECONDARY = -21;

    static ClassLoader loader;
    static Object view;

    private Game() {
    }

    static void start() {
        Logger.setLocationEnabled(false);
        Headless.main(new String[] {"--appclasspath", "target/classes", "Main"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        view = call(type("GameView"), "getInstance");
    }

    /** A new start, through the splash screens, to the main menu. */
    static Object toMenu() {
        start();
        waitOn("SplashScreen");
        for (int i = 0; i < 3; i++) {
            press(FIRE);
        }
        waitOn("MenuScreen");
        return scene();
    }

    /** A new game from the main menu, its opening script read through to free play. */
    static Object newGame() {
        toMenu();
        press(PRIMARY);
        waitOn("StoryScreen");
        Object story = scene();
        waitFor("opening talk", () -> getInt(story, "mode") == 0 || messageLength() > 0);
        readThrough();
        return story;
    }

    /** Pages each message with down until the story is back in free play or has left. */
    static void readThrough() {
        Object story = scene();
        long end = System.currentTimeMillis() + 15000;
        while (scene() == story && getInt(story, "mode") != 0 && System.currentTimeMillis() < end) {
            if (messageLength() > 0) {
                press(DOWN);
            } else {
                pause(50);
            }
        }
    }

    /** A new game moved to the battle level, the player at (x, y) facing right. */
    static Object battle(int x, int y) {
        Object story = newGame();
        whilePaused(() -> {
            call(world(), "loadMap", 1);
            call(player(), "setPosition", x, y);
            call(player(), "setDirection", 1);
        });
        return story;
    }

    static java.util.Vector<?> enemies() {
        return (java.util.Vector<?>) get(world(), "enemies");
    }

    /** The whole message on show, or null. */
    static String message() {
        Object label = get(get(scene(), "box"), "message");
        return label == null ? null : String.join("", (String[]) get(label, "lines"));
    }

    static int messageLength() {
        Object box = get(scene(), "box");
        return box == null ? 0 : (Integer) call(box, "getMessageLength");
    }

    static Object player() {
        return get(scene(), "player");
    }

    static Object world() {
        return get(scene(), "rootMap");
    }

    /** Runs a change to the world while the pause menu holds it still, then goes back to play. */
    static void whilePaused(Runnable change) {
        press(PRIMARY);
        waitFor("pause menu", () -> (Boolean) get(scene(), "paused"));
        change.run();
        press(RIGHT);
        press(FIRE);
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object scene() {
        return get(view, "currentFrame");
    }

    static boolean on(String sceneName) {
        Object scene = scene();
        return scene != null && scene.getClass().getName().equals(sceneName)
            && !(Boolean) get(view, "inTransition");
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void waitOn(String sceneName) {
        waitFor(sceneName, () -> on(sceneName));
    }

    /** Presses and releases a key, a frame apart. */
    static void press(int code) {
        hold(code, 150);
    }

    /** Holds a key for some frames: held keys repeat once a frame. */
    static void hold(int code, long millis) {
        call(view, "keyPressed", code);
        pause(millis);
        call(view, "keyReleased", code);
        pause(150);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return (Integer) get(target, name);
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null;
            c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Calls a method, static when the target is a class, chosen by name and argument types. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i]) && !(types[i].isPrimitive()
                && args[i].getClass().getSimpleName().toLowerCase().startsWith(types[i].getName().substring(0, 3)))) {
                return false;
            }
        }
        return true;
    }

    /** An instance of a game class, built by the constructor that fits the arguments. */
    static Object create(String className, Object... args) {
        for (java.lang.reflect.Constructor<?> k : type(className).getDeclaredConstructors()) {
            if (fits(k.getParameterTypes(), args)) {
                try {
                    k.setAccessible(true);
                    return k.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no constructor for " + className);
    }
}
