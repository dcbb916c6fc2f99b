import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts MidWrecker in MicroEmulator's headless runner with the JAD's properties, as a phone starts
 * it, and reaches its objects through the emulator's class loader. Once the main menu shows, the
 * test takes over the game thread's frame loop and runs its frames itself, so that play is
 * repeatable.
 */
class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Bodies of the posts that the Play2Me URL received. */
    static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** URLs that the MIDlet asked the device to open. */
    static final List<String> deviceRequests = Collections.synchronizedList(new ArrayList<String>());
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    static int port;

    static Emulator running;
    MIDlet midlet;
    Object game;

    /** Starts the MIDlet with no records; flags is the JAD's Play2Me property. */
    static Emulator start(String flags) throws Exception {
        if (port == 0)
            prepare();
        if (running != null)
            running.exit();
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            for (File store : suites[i].listFiles())
                store.delete();
        }
        return restart(flags);
    }

    /** Starts the MIDlet again, with the records that the last start left. */
    static Emulator restart(String flags) throws Exception {
        if (running != null)
            running.exit();
        String jad = new String(Files.readAllBytes(Paths.get("MidWrecker.jad")), StandardCharsets.UTF_8)
                .replaceAll("Play2Me: \\d+", "Play2Me: " + flags)
                .replaceAll("http://localhost:\\d+/", "http://localhost:" + port + "/");
        File jadFile = new File("target/test.jad");
        Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
            "--propertiesjad", jadFile.getPath(), "--appclasspath", "target/classes", "MidWrecker"});
        Emulator emulator = new Emulator();
        emulator.midlet = MIDletBridge.getCurrentMIDlet();
        emulator.game = get(emulator.midlet, "canvas");
        running = emulator;
        return emulator;
    }

    private static void prepare() throws Exception {
        // The emulator keeps its record stores under user.home: a new folder for each test class.
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[Integer.parseInt(exchange.getRequestHeaders().getFirst("Content-Length"))];
            new java.io.DataInputStream(exchange.getRequestBody()).readFully(body);
            posts.add(new String(body, StandardCharsets.US_ASCII));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        Message.addListener((level, title, text, throwable) -> deviceRequests.add(text));
        // Only the emulator's errors are shown, not its notes on every class it loads.
        Logger.removeAllAppenders();
        Logger.addAppender(event -> {
            if (event.getLevel() == LoggingEvent.ERROR)
                System.err.println(event.getMessage() + (event.getThrowable() == null ? "" : " " + event.getThrowable()));
        });
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (output) {
                    output.write(b);
                }
            }
        }, true));
    }

    static String output() {
        synchronized (output) {
            return new String(output.toByteArray(), StandardCharsets.US_ASCII);
        }
    }

    /** The splash page, once the game thread has made it. */
    Object splash() throws Exception {
        waitUntil(() -> get(game, "splashPage") != null);
        return get(game, "splashPage");
    }

    /** Answers the sound question (after the splash image), waits for the main menu, takes over. */
    Emulator toMenu(int answer) throws Exception {
        Object splash = splash();
        waitUntil(() -> (Boolean) get(splash, "showText"));
        press(answer);
        waitUntil(() -> state() == 10);
        takeOver();
        return this;
    }

    /** Ends the MIDlet as the menu's EXIT does, unless it has ended already. */
    void exit() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            set(game, "stopped", true);
            call(midlet, "exitGame");
        }
        running = null;
    }

    /** Stops the game thread's frame loop, so that frames run only through frames(n). */
    void takeOver() throws Exception {
        set(game, "stopped", true);
        ((Thread) get(game, "thread")).join(5000);
    }

    /** Runs n frames as GameScreen.run does, until the MIDlet ends. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call(game, "update");
            if (MIDletBridge.getCurrentMIDlet() != midlet)
                return;
            if (state() == 2)
                call(game, "updateGame");
            call(game, "repaint");
            // A MIDlet that ends meanwhile (the web page) leaves serviceRepaints waiting for good.
            Thread painter = new Thread(() -> {
                try {
                    call(game, "serviceRepaints");
                } catch (Exception ignored) {
                }
            });
            painter.setDaemon(true);
            painter.start();
            painter.join(2000);
        }
    }

    /** Presses and releases a key through the emulator's display, the key held for one frame. */
    void key(int code) throws Exception {
        hold(code);
        frames(1);
        release(code);
    }

    void hold(int code) throws Exception {
        display().keyPressed(code);
        waitUntil(() -> i("keyCode") == Math.abs(code));
    }

    void release(int code) throws Exception {
        display().keyReleased(code);
        waitUntil(() -> i("keyCode") == 0);
    }

    /** A key press held long enough for the splash, which polls the key every 50 ms. */
    void press(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(200);
        display().keyReleased(code);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    int state() throws Exception {
        return i("state");
    }

    int i(String name) throws Exception {
        return ((Number) get(game, name)).intValue();
    }

    boolean b(String name) throws Exception {
        return (Boolean) get(game, name);
    }

    Object menu() throws Exception {
        return get(game, "menu");
    }

    int screen() throws Exception {
        return (Integer) get(menu(), "screen");
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }
}
