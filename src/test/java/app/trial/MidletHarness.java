package app.trial;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.*;

import Worms.Worms_2;

/**
 * Test helper: runs the game's real MIDlet classes inside MicroEmulator 2.0.4's headless device
 * (no window). The device is set up once per JVM the way org.microemu.app.Headless.main does it:
 * Common + the "Default device" (176x220) + J2SEDevice, "--rms memory" (record stores live in
 * memory), java.awt.headless=true. App properties come from Common's jad table (Download-URL is
 * preset); platformRequest is recorded instead of handled. startMidlet() only constructs the
 * MIDlet (startApp and its game thread are not run), so tests drive the canvas themselves.
 */
public final class MidletHarness {
    public static final String DOWNLOAD_URL = "http://localhost/download";
    public static final int WIDTH = 176, HEIGHT = 220;

    private static Emulator emulator;
    /**
     * Written by whichever thread calls platformRequest and read by the test thread, hence
     * volatile.
     */
    private static volatile String lastPlatformRequest;

    /** Common with access to its (protected) jad properties, read by MIDlet.getAppProperty. */
    private static final class Emulator extends Common {
        Emulator(EmulatorContext context) { super(context); }
        void setProperty(String key, String value) { jad.getMainAttributes().putValue(key, value); }
    }

    /** Like Headless' context, but platformRequest is recorded and resources have a fallback. */
    private static final class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }

        /**
         * Resolves against the current MIDlet's class, or against this class when none is current
         * (as right after startMidlet). Names without a leading slash are then relative to that
         * class's package, so a relative name can resolve differently in the two cases.
         */
        public InputStream getResourceAsStream(String name) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return (m != null ? m.getClass() : MidletHarness.class).getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            lastPlatformRequest = url;
            return false; // false: the MIDlet need not exit first
        }
    }

    /** Sets up the emulator and device; runs once per JVM. */
    public static synchronized void init() {
        // Idempotent and synchronized, so tests running in any order share one emulator per JVM.
        if (emulator != null) return;
        // Must be set before the J2SE device classes below start AWT; once AWT has initialised,
        // this property no longer takes effect.
        System.setProperty("java.awt.headless", "true");
        Emulator e = new Emulator(new Context());
        DeviceEntry device = new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false);
        // Wrapped in an ArrayList so the list is resizable, unlike the fixed-size view
        // Arrays.asList returns.
        if (!e.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")), device, J2SEDevice.class))
            throw new IllegalStateException("MicroEmulator initParams failed");
        e.setProperty("Download-URL", DOWNLOAD_URL);
        // Assigned last, so a failed initParams leaves emulator null and the next init() tries
        // again.
        emulator = e;
    }

    /**
     * Constructs the MIDlet the way Common.startMidlet does, minus startApp: a new MIDletContext is
     * bound to the calling thread (and stays bound), then the constructor runs. Waits until the
     * display events it queued (setCurrent/showNotify) have run. Clears lastPlatformRequest and
     * the emulator's current MIDlet, so display-thread repaints are dropped until startApp.
     */
    public static <T extends MIDlet> T startMidlet(Class<T> type) throws Exception {
        init();
        lastPlatformRequest = null;
        MIDletBridge.setCurrentMIDlet(null);
        // Bound before the constructor runs, as Common.startMidlet does. It stays bound to the
        // test thread, so later calls made from this thread see the newest MIDlet's context.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(emulator);
        T midlet = type.newInstance(); // as Common.startMidlet; constructor exceptions pass through
        // Without this, current() could still see the previous displayable, because the
        // constructor's setCurrent is only queued.
        sync(midlet);
        return midlet;
    }

    public static Worms_2 startMidlet() throws Exception { return startMidlet(Worms_2.class); }

    /** Waits until all events queued so far on the MIDlet's display (setCurrent, paints) have run. */
    public static void sync(MIDlet midlet) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event already queued, so the latch opening means all
        // earlier events have run.
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(done::countDown);
        // A blocked display thread fails the test after 5 s instead of hanging it.
        if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("display events stuck");
    }

    /** The displayable shown for the MIDlet once queued events have run (the game's canvas). */
    public static javax.microedition.lcdui.Displayable current(MIDlet midlet) throws InterruptedException {
        sync(midlet);
        return javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Display is the game's Canvas subclass in this package, not the lcdui class; any other
     * current displayable throws ClassCastException.
     */
    public static Display display(MIDlet midlet) throws InterruptedException { return (Display) current(midlet); }

    /** The last URL passed to MIDlet.platformRequest since startMidlet, or null. */
    public static String lastPlatformRequest() { return lastPlatformRequest; }

    /** Deletes every record store (memory store), e.g. in @Before. */
    public static void resetStores() { init(); MIDletBridge.getRecordStoreManager().deleteStores(); }

    public static void press(Canvas canvas, int keyCode) { call(canvas, "keyPressed", keyCode); }
    public static void release(Canvas canvas, int keyCode) { call(canvas, "keyReleased", keyCode); }

    /** One game update: invokes the canvas' private updateState() once. */
    public static void step(Display display) { call(display, "updateState"); }

    /** Calls canvas.paint on a fresh off-screen 176x220 image and returns the image. */
    public static Image paint(Canvas canvas) {
        // A mutable MIDP image starts all white, so pixels that paint leaves untouched read
        // 0xFFFFFFFF.
        Image image = Image.createImage(WIDTH, HEIGHT);
        call(canvas, "paint", image.getGraphics());
        return image;
    }

    /** Pixel as 0xAARRGGBB. */
    public static int rgbAt(Image image, int x, int y) {
        int[] pixel = new int[1];
        // One pixel with a scan length of 1; a point outside the image throws
        // IllegalArgumentException.
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    /** Reads a field (any access) of an object, or of a class for a static field. */
    public static Object get(Object target, String name) {
        // A Class target means a static field, so fields declared on java.lang.Class itself cannot
        // be read this way.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses, so private fields of a parent are found; on shadowing, the
        // nearest declaration wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Invokes a method (any access) by name and argument count; rethrows what it throws. */
    public static Object call(Object target, String name, Object... args) {
        // The first method whose name and argument count match is used. Overloads with the same
        // count are not told apart, and getDeclaredMethods has no fixed order. invoke unboxes
        // boxed arguments, such as the keyCode passed by press.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped so the test sees the game's own exception; checked causes are
                    // wrapped in RuntimeException.
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    if (t instanceof Error) throw (Error) t;
                    throw new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + target.getClass());
    }
}
