import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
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
 * Runs a MIDlet of the suite inside the test JVM on MicroEmulator's headless phone. Each start
 * loads the game's classes afresh (their state is static), so every test begins a new game;
 * records stay in memory for the whole JVM, as on a phone between two starts.
 */
public final class MicroEmu {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static final List<String> platformRequests = new ArrayList<>();

    private static Common common;
    private static ClassLoader game;
    private static MIDlet midlet;
    private static int[] frame;
    private static int frameWidth;
    private static long frames;
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    /** Once per JVM (MicroEmulator's device is static): a full-screen phone of this size. */
    public static synchronized void init(int width, int height) {
        if (common != null) {
            return;
        }
        frameWidth = width;
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
        displayComponent.addDisplayRepaintListener(image -> {
            synchronized (MicroEmu.class) {
                frame = ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, width, height, null, 0, width);
                frames++;
            }
        });
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return (game != null ? game : MicroEmu.class.getClassLoader()).getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            }

            public boolean platformRequest(String url) {
                synchronized (platformRequests) {
                    platformRequests.add(url);
                }
                return false;
            }
        };
        common = new Common(context);
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", String.valueOf(width), String.valueOf(height)));
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        try {
            // the suite's JAD properties, as --propertiesjad gives them to a MIDlet started by name
            Method load = Common.class.getDeclaredMethod("loadJadProperties", String.class);
            load.setAccessible(true);
            Field jad = Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            jad.set(common, load.invoke(null, new java.io.File("src/main/jad/suite.jad").toURI().toString()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PrintStream tee(PrintStream to) {
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (LOG) {
                    LOG.write(b);
                }
                to.write(b);
            }

            public void write(byte[] b, int off, int len) {
                synchronized (LOG) {
                    LOG.write(b, off, len);
                }
                to.write(b, off, len);
            }
        }, true);
    }

    /** Starts the MIDlet of this class name with fresh game classes; startApp runs here. */
    public static MIDlet start(String className) throws Exception {
        stop();
        game = new GameLoader(MicroEmu.class.getClassLoader());
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        try {
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            midlet = (MIDlet) game.loadClass(className).getDeclaredConstructor().newInstance();
            context.getMIDletAccess().startApp();
            common.getLauncher().setCurrentMIDlet(midlet);
            return midlet;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Pauses the running MIDlet (its frame loop stops) and destroys it. */
    public static void stop() throws Exception {
        if (running()) {
            MIDlet m = midlet;
            midlet = null;
            MIDletBridge.getMIDletAccess(m).pauseApp();
            Thread.sleep(100); // a frame under way ends before the MIDlet's context goes
            MIDletBridge.getMIDletAccess(m).destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(m));
            Thread.sleep(50);
        }
    }

    /** Forgets every record store: the next start is a first start. */
    public static void clearRecords() {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
    }

    public static boolean running() {
        return midlet != null && !destroyed();
    }

    public static boolean destroyed() {
        return midlet != null && MIDletBridge.getMIDletContext(midlet) == null;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * A key pressed, held for two frames and released; returns once the game has seen the release
     * (a frame reads the keys of the frame before it) and painted what it did.
     */
    public static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        waitFrames(2);
        display().keyReleased(key);
        waitFrames(3);
    }

    public static void waitFrames(int n) throws InterruptedException {
        long end;
        synchronized (MicroEmu.class) {
            end = frames + n;
        }
        waitFor(n + " frames", 2000, () -> {
            synchronized (MicroEmu.class) {
                return frames >= end;
            }
        });
    }

    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            press(key);
        }
    }

    /** The last whole frame painted, full display size. */
    public static synchronized BufferedImage screen() {
        BufferedImage b = new BufferedImage(frameWidth, frame.length / frameWidth, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, frameWidth, frame.length / frameWidth, frame, 0, frameWidth);
        return b;
    }

    public static synchronized int pixel(int x, int y) {
        return frame[y * frameWidth + x] & 0xFFFFFF;
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** A static field of a game class, as the running game holds it. */
    public static Object get(String className, String field) {
        try {
            Field f = game.loadClass(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    public static void set(String className, String field, Object value) {
        try {
            Field f = game.loadClass(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of a game class by name and argument count. */
    public static Object call(String className, String method, Object... args) {
        try {
            for (Method m : game.loadClass(className).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + className + "." + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Record 1 of the suite's only record store, or null when there is none. */
    public static byte[] record() throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(names[0], false);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Replaces record 1 of the suite's only record store, as a saved game left it. */
    public static void writeRecord(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        try {
            rs.setRecord(1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Record 1 of this record store, or null when it has none. */
    public static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Sets record 1 of this record store, as a saved game left it. */
    public static void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Sets (or with null removes) a property of the suite's JAD for the MIDlets started after. */
    public static void jadProperty(String name, String value) {
        try {
            Field jad = Common.class.getDeclaredField("jad");
            jad.setAccessible(true);
            java.util.jar.Attributes attributes = ((java.util.jar.Manifest) jad.get(common)).getMainAttributes();
            if (value == null) {
                attributes.remove(new java.util.jar.Attributes.Name(name));
            } else {
                attributes.putValue(name, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Everything printed to System.out and System.err since init. */
    public static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    /** Loads the suite's own classes (default package and the Nokia stand-ins) anew, child first. */
    private static final class GameLoader extends ClassLoader {
        GameLoader(ClassLoader parent) {
            super(parent);
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            boolean own = (name.indexOf('.') < 0 || name.startsWith("com.nokia.")) && !name.equals("MicroEmu")
                    && !name.startsWith("MicroEmu$") && !name.endsWith("Test");
            if (!own) {
                return super.loadClass(name, resolve);
            }
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    byte[] b = out.toByteArray();
                    c = defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
