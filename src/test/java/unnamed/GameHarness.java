package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet (by default the game, game.Main) inside MicroEmulator 2.0.4 in this JVM, the way
 * MicroEmulator's own headless mode (org.microemu.app.Headless) does: a 240x320 resizable device,
 * record stores in memory, no window. MicroEmulator loads the MIDlet and every game class through
 * its own MIDletClassLoader, which rewrites "".getClass().getResourceAsStream(...) so that the
 * game finds its files. The test's class loader has separate copies of the game classes, so all
 * field and method access goes by name through loader() and the live objects (never use
 * unnamed.SpriteDrawer or game.Main directly in a test: those are the test loader's dead copies).
 * MicroEmulator keeps its state in statics, so run one harness at a time per JVM.
 *
 * <pre>
 * GameHarness h = GameHarness.start();
 * try {
 *     h.waitFrames(40);
 *     h.tap(GameHarness.SOFT_LEFT);
 *     Object canvas = h.getStatic("game.Main", "canvas");
 *     assertEquals(Boolean.FALSE, h.get(canvas, "paused"));
 *     h.saveScreen("title");
 * } finally {
 *     h.stop();
 * }
 * </pre>
 */
public final class GameHarness {
    /** MIDP key codes as MicroEmulator's device sends them (host keys in the README). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int KEY_0 = '0', KEY_1 = '1', KEY_2 = '2', KEY_3 = '3', KEY_4 = '4', KEY_5 = '5',
            KEY_6 = '6', KEY_7 = '7', KEY_8 = '8', KEY_9 = '9', KEY_STAR = '*', KEY_POUND = '#';

    /** Where saveScreen writes its PNG files (relative to the project folder under Maven). */
    public static final File SCREENS = new File("target/screens");

    private final String midletClass;
    private final RecordStoreManager recordStores;
    private final Object frameLock = new Object();
    private int frames;
    private BufferedImage lastFrame;
    private NoUiDisplayComponent display;
    private InputMethod inputMethod;
    private MIDlet midlet;
    private Set<Thread> threadsBefore;

    private GameHarness(String midletClass, RecordStoreManager recordStores) {
        this.midletClass = midletClass;
        this.recordStores = recordStores;
    }

    /** Starts the game with empty record stores. */
    public static GameHarness start() {
        return start("game.Main");
    }

    /** Starts the named MIDlet class (found on the test class path) with empty record stores. */
    public static GameHarness start(String midletClass) {
        GameHarness h = new GameHarness(midletClass, new MemoryRecordStoreManager());
        h.launch();
        return h;
    }

    /** Stops this MIDlet and starts a fresh copy (new class loader, new statics) on the same record stores. */
    public GameHarness restart() {
        stop();
        GameHarness h = new GameHarness(midletClass, recordStores);
        h.launch();
        return h;
    }

    private void launch() {
        // Snapshot of the threads alive before the MIDlet starts; stop joins only threads not in
        // it.
        threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        display = new NoUiDisplayComponent();
        inputMethod = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the live MIDlet's class, so the MIDlet class
                // loader finds the game's files.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        // The record store manager is set before the MIDlet starts; restart passes the same one so
        // saved records carry over.
        emulator.setRecordStoreManager(recordStores);
        display.addDisplayRepaintListener(image -> {
            // The copy is made before taking the lock, which is held only to swap the frame and
            // count it; screen() readers get an image no later paint can change.
            BufferedImage copy = copy(((J2SEMutableImage) image).getImage());
            synchronized (frameLock) {
                lastFrame = copy;
                frames++;
                // Wakes every waitFrames caller so it can recheck its target.
                frameLock.notifyAll();
            }
        });
        List<String> params = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", midletClass));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A null or differently named MIDlet means the game failed to load.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start; MicroEmulator's log above says why");
        }
        sync(); // startApp's setCurrent takes effect on the event thread
    }

    /**
     * Ends the MIDlet: calls its destroyApp(true) as the host does and gives it 3 s to end its loop
     * and call notifyDestroyed while the display still runs; then lets MicroEmulator tear down
     * whatever is left, waits up to 6 s for the MIDlet's threads, and closes the launcher screen
     * MicroEmulator shows after a MIDlet ends.
     */
    public void stop() {
        if (midlet == null) {
            return;
        }
        try {
            if (!destroyed()) {
                // destroyApp is protected in MIDlet, so it is called by name with access forced,
                // the way the host calls it.
                invoke(midlet, midlet.getClass(), "destroyApp", new Object[] {Boolean.TRUE});
            }
            long wait = System.currentTimeMillis() + 3000;
            while (!destroyed() && System.currentTimeMillis() < wait) {
                waitMillis(10);
            }
            MIDletContext running = MIDletBridge.getMIDletContext(midlet); // null once it has ended
            if (running != null) {
                // Only reached if the MIDlet did not end within 3 s; MicroEmulator then tears it
                // down itself.
                running.getMIDletAccess().destroyApp(true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // One 6 s deadline shared by all threads, not 6 s each; Math.max keeps the timeout at
        // least 1 because join(0) would wait forever.
        long end = System.currentTimeMillis() + 6000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads started since launch and named MIDletThread- are joined, so threads of
            // the JVM or an earlier run are left alone.
            if (!threadsBefore.contains(t) && t.getName().startsWith("MIDletThread-")) {
                try {
                    t.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that join cleared, so the caller can still see
                    // it.
                    Thread.currentThread().interrupt();
                }
                if (t.isAlive()) {
                    System.err.println("GameHarness: thread " + t.getName() + " still running after stop");
                }
            }
        }
        MIDletAccess current = MIDletBridge.getMIDletAccess();
        // A MIDlet other than ours is the launcher MicroEmulator shows once the game has ended; it
        // is destroyed so the next run starts from a clean state.
        if (current != null && current.midlet != midlet) {
            try {
                current.destroyApp(true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        inputMethod.dispose();
        // Clearing midlet makes a second stop return at once; every other method needs a live
        // midlet and fails after this.
        midlet = null;
    }

    /** The host pausing the MIDlet (say, a phone call): MicroEmulator calls its pauseApp. */
    public void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /** The host resuming it: startApp again. */
    public void resume() {
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Waits for any setCurrent made in startApp to take effect.
        sync();
    }

    // ---- keys ----

    /** Sends a key press (MIDP key code, e.g. FIRE or KEY_5) and waits until the canvas has handled it. */
    public void press(int keyCode) {
        displayAccess().keyPressed(keyCode);
        sync();
    }

    public void release(int keyCode) {
        displayAccess().keyReleased(keyCode);
        sync();
    }

    /** Press, hold for 2 frames, release, then wait 2 frames: one key stroke as the game loop sees it. */
    public void tap(int keyCode) {
        press(keyCode);
        waitFrames(2);
        release(keyCode);
        waitFrames(2);
    }

    private org.microemu.DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until every event queued so far (keys, repaints) has been handled on the event thread. */
    public void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event already queued, so the latch counting down means
        // those events have been handled.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread did not answer in 10 s");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- time ----

    /** Waits until the screen has been painted n more times (the game paints once a loop, ~20 a second). */
    public void waitFrames(int n) {
        // One deadline for the whole wait, 5 s plus 200 ms a frame: waitFrames(40) gives up after
        // 13 s.
        long end = System.currentTimeMillis() + 5000 + 200L * n;
        synchronized (frameLock) {
            // The target counts from the paints at entry, so frames painted before the call never
            // count toward n.
            int target = frames + n;
            while (frames < target) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // n - target + frames is how many frames were painted since the call: n 10
                    // from 100 gives target 110, and at 104 the message reads "only 4 of 10".
                    throw new IllegalStateException("only " + (n - target + frames) + " of " + n + " frames painted");
                }
                try {
                    // left is always above 0 here; wait(0) would wait with no limit, which the
                    // check above rules out.
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void waitMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Number of screen paints so far. */
    public int frames() {
        synchronized (frameLock) {
            return frames;
        }
    }

    // ---- the live MIDlet ----

    public MIDlet midlet() {
        return midlet;
    }

    /** MicroEmulator's MIDlet class loader: the one that holds the game's live classes. */
    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    /** The game class of that name, as the MIDlet loader has it (not the test's copy). */
    public Class<?> type(String className) {
        try {
            // Loads through the MIDlet's loader and runs static initializers if they have not run
            // yet.
            return Class.forName(className, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className, e);
        }
    }

    /** What the display shows now (the game's canvas). */
    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** True once the MIDlet has called notifyDestroyed. */
    public boolean destroyed() {
        // Reads the flag MIDlet itself keeps; the lookup starts at MIDlet, not at the game's
        // subclass.
        return (Boolean) get(midlet, MIDlet.class, "destroyed");
    }

    /** The record stores this run uses (kept by restart, new for each start). */
    public RecordStoreManager recordStores() {
        return recordStores;
    }

    public Object getStatic(String className, String field) {
        return get(null, type(className), field);
    }

    public void setStatic(String className, String field, Object value) {
        set(null, type(className), field, value);
    }

    public Object get(Object target, String field) {
        // The lookup starts at the object's runtime class, so fields of its superclasses are found
        // as well.
        return get(target, target.getClass(), field);
    }

    public void set(Object target, String field, Object value) {
        set(target, target.getClass(), field, value);
    }

    public Object callStatic(String className, String method, Object... args) {
        return invoke(null, type(className), method, args);
    }

    public Object call(Object target, String method, Object... args) {
        return invoke(target, target.getClass(), method, args);
    }

    private static Object get(Object target, Class<?> type, String name) {
        try {
            return field(type, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, Class<?> type, String name, Object value) {
        try {
            field(type, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Fields are searched from the given class up through its superclasses; a field in a
        // subclass hides one of the same name higher up.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed for private and protected fields.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type.getName());
    }

    /** Calls the method of that name whose parameters take the arguments (boxed values fit primitives). */
    private static Object invoke(Object target, Class<?> type, String name, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with that name and fitting arguments wins, subclass before
                // superclass; getDeclaredMethods has no fixed order, so two overloads that both
                // fit are ambiguous.
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)
                        && (target != null || Modifier.isStatic(m.getModifiers()))) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        // Unchecked exceptions from the called method are rethrown as they are, so
                        // a test sees the game's own exception; checked ones are wrapped.
                        throw cause instanceof RuntimeException ? (RuntimeException) cause
                                : new IllegalStateException(cause);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " for " + args.length + " arguments in " + type.getName());
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            if (p.isPrimitive()) {
                // A primitive parameter is tested against its wrapper, e.g. int against Integer,
                // since the arguments arrive boxed.
                p = java.lang.invoke.MethodType.methodType(p).wrap().returnType();
                // null can never go to a primitive parameter.
                if (args[i] == null) {
                    return false;
                }
            }
            // null fits any reference parameter.
            if (args[i] != null && !p.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    // ---- screen ----

    /** A copy of the last fully painted frame, 240x320. */
    public BufferedImage screen() {
        synchronized (frameLock) {
            if (lastFrame == null) {
                throw new IllegalStateException("nothing painted yet");
            }
            // Copied again so a caller drawing on the result cannot change lastFrame.
            return copy(lastFrame);
        }
    }

    /** RGB of one pixel of the last frame. */
    public int pixel(int x, int y) {
        // The mask drops the alpha byte, so opaque white reads as 0xffffff.
        return screen().getRGB(x, y) & 0xffffff;
    }

    /** Writes the last frame to target/screens/NAME.png for a person to look at. */
    public File saveScreen(String name) {
        File file = new File(SCREENS, name + ".png");
        // Creates target/screens when missing; ImageIO.write does not create folders.
        SCREENS.mkdirs();
        try {
            ImageIO.write(screen(), "png", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    private static BufferedImage copy(java.awt.Image image) {
        // TYPE_INT_RGB keeps no alpha; every copied pixel is opaque.
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = copy.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }
}
