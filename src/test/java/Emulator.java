import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator with no window, as the emulator's own launcher does: its
 * classes are loaded and rewritten by the MIDlet class loader, so the tests reach the game's
 * state by reflection on that copy.
 */
class Emulator {

    static Common common;
    static NoUiDisplayComponent screen;
    static MIDlet midlet;
    // The class loader of the last MIDlet started, which still answers after it is destroyed
    static ClassLoader loader;

    /**
     * Starts GloftNATM on a 240 x 320 device with an empty in-memory record store, and waits
     * until it has drawn a few frames.
     */
    static MIDlet start() throws Exception {
        stop();
        if (common != null) {
            // The record store manager only exists after the first initParams, so the very first
            // run clears its stores later, in restart.
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        return restart();
    }

    // Starts GloftNATM again, keeping what the last run saved
    static MIDlet restart() throws Exception {
        stop();
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                // The screen is captured while the context is built, so shot() can read the image
                // the game draws into.
                private final DisplayComponent display = screen = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) {
                    // Resources are looked up through the running MIDlet's class, so they come
                    // from the loader that loaded the game rather than the test's loader.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(context);
            List<String> params = new ArrayList<String>();
            // An in-memory record store, so nothing the game saves outlives this JVM.
            params.add("--rms");
            params.add("memory");
            params.add("--resizableDevice");
            params.add("240");
            params.add("320");
            params.add("GloftNATM");
            common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
            // Clears the fresh store, so the first run starts empty, as start() promises.
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // This must be recorded before waitFrames, which reads the frame counter through this
        // loader.
        loader = midlet.getClass().getClassLoader();
        // This throws an AssertionError if the game draws no frames within 10 s.
        waitFrames(5);
        return midlet;
    }

    // Destroys the running MIDlet, as closing it in the emulator does; its record store is kept
    static void stop() throws Exception {
        if (midlet != null) {
            // The MIDlet is destroyed unconditionally; stop() does nothing when no MIDlet was
            // started.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            midlet = null;
            // the game's loop ends on its own thread and then reports the MIDlet destroyed: wait
            // for that, or the report would end the next MIDlet
            for (int i = 0; i < 500 && loopRunning(); i++) {
                Thread.sleep(10);
            }
        }
    }

    // True while a thread runs the game's loop
    static boolean loopRunning() {
        // The loop is found by its stack frames, matching the class name exactly as the game's
        // loader names it.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("MathUtil") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    static DisplayAccess display() {
        return access().getDisplayAccess();
    }

    // A static field of one of the game's classes, as the running MIDlet sees it
    static Field field(String cls, String name) throws Exception {
        // Loading through the MIDlet's loader gives the copy the game runs; the test's own loader
        // would give a separate class with its own statics.
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    // Calls a static method of one of the game's classes
    static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    // A field of one of the game's objects, looked up through its class and superclasses
    static Object of(Object o, String name) throws Exception {
        // getDeclaredField sees only one class, so the search climbs the superclasses. The first
        // match wins, so a subclass field hides one of the same name further up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    // Calls a method of one of the game's objects, declared in its class or a superclass
    static Object invoke(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        // As with of(), the first match up the hierarchy wins. The types must match exactly, for
        // example int.class and not Integer.class.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(o, args);
            } catch (NoSuchMethodException e) {
                // declared further up
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int intOf(Object o, String name) throws Exception {
        // This throws a ClassCastException if the field does not hold an int.
        return ((Integer) of(o, name)).intValue();
    }

    // A fixed-point field of one of the game's objects, in whole pixels
    static int px(Object o, String name) throws Exception {
        // Positions have 8 fractional bits: 4660 gives 18 px. The arithmetic shift rounds down, so
        // -1 gives -1.
        return intOf(o, name) >> 8;
    }

    // How many actors of a kind are in the game's list
    static int count(int kind) throws Exception {
        int n = 0;
        // This counts over a snapshot, so the game thread changing the Vector mid-count cannot
        // break the loop.
        for (Object a : ((java.util.Vector<?>) get("Game", "actors")).toArray()) {
            n += intOf(a, "kind") == kind ? 1 : 0;
        }
        return n;
    }

    static int getInt(String cls, String name) throws Exception {
        return field(cls, name).getInt(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    // Waits until the game's frame counter has advanced by n
    static void waitFrames(int n) throws Exception {
        // One 10 s deadline covers all n frames, not each frame.
        long end = System.currentTimeMillis() + 10000;
        // The count starts from the counter as it is now; frames already drawn do not count.
        int target = getInt("MathUtil", "frameCount") + n;
        while (getInt("MathUtil", "frameCount") < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game drew no frames");
            }
            Thread.sleep(10);
        }
    }

    // Presses and, after the given number of frames, releases a key, as the keypad does
    static void key(int keyCode, int frames) throws Exception {
        display().keyPressed(keyCode);
        waitFrames(frames);
        display().keyReleased(keyCode);
        // One more frame lets the game see the release before any next key.
        waitFrames(1);
    }

    // A copy of the last screen the game drew
    static BufferedImage shot() throws Exception {
        // Waiting a frame means the image reflects changes made before the call.
        waitFrames(1);
        // the frame counter moves as the paint begins: wait until it is done
        while (field("MathUtil", "painting").getBoolean(null)) {
            Thread.sleep(1);
        }
        BufferedImage live = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        // The live image keeps being redrawn by the game thread, so it is copied. TYPE_INT_RGB
        // drops any alpha.
        BufferedImage copy = new BufferedImage(live.getWidth(), live.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(live, 0, 0, null);
        return copy;
    }
}
