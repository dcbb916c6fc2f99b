/*
 * Covers the Play2Me extras: the SMS recommendation form, the web page link and the statistics
 * post sent at each start. Tests move from the menu into extras (screen 5) and pick an entry, then
 * wait on the emulator for forms, printed output, device requests or posts, since the SMS, the URL
 * and the post run off the game thread. The flag string passed to start turns entries on and off,
 * and the last flag hides the web page. The statistics test decodes the dotted byte list of each
 * post with data and launchesInHourSlots and checks launch counts and session seconds over three
 * starts.
 */
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Recommend by SMS, the web page, launch statistics and their post. */
public class Play2MeTest {

    @Test
    public void recommendSendsTheSmsWhileTheGameHidesAndComesBack() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        // From the main menu entry 2 opens extras, and SELECT on its first entry, RECOMMEND, opens
        // screen 13.
        MenuTest.choose(e, 2);
        e.key(Emulator.SELECT);
        assertEquals(13, e.screen());

        Form form = openForm(e);
        assertEquals("Recommend", form.getTitle());
        answer(form, Command.CANCEL);
        // CANCEL hands the display back to the game in state 10, still on the extras screen.
        Emulator.waitUntil(() -> Emulator.current() == e.game && e.state() == 10);
        assertEquals(5, e.screen());

        e.key(Emulator.SELECT);
        form = openForm(e);
        ((TextField) form.get(0)).setString("5551234");
        ((TextField) form.get(1)).setString("Ann");
        answer(form, Command.OK);
        Emulator.waitUntil(() -> Emulator.current() == e.game && e.state() == 10);
        // The SMS goes on its own thread.
        Emulator.waitUntil(() -> Emulator.output().contains(
                "SMS to 5551234: Ann. Wreck cars with a crane in MidWrecker! http://localhost:" + Emulator.port + "/?idG=34"));
        // The output is split on the marker, so the count of pieces minus one is the number of SMS
        // sent: exactly one.
        assertEquals(1, Emulator.output().split("SMS to ").length - 1);
    }

    @Test
    public void webPageSavesTheRecordsOpensTheUrlAndEndsTheMidlet() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        Emulator.set(e.game, "coins", 9);
        MenuTest.choose(e, 2);
        // On extras with all flags on, entry 1 is WEB PAGE (screen 14).
        MenuTest.choose(e, 1);
        assertEquals(14, e.screen());
        // No release: the MIDlet ends on this key.
        e.hold(Emulator.LEFT_SOFT);
        e.frames(1);
        String url = "http://localhost:" + Emulator.port + "/";
        Emulator.waitUntil(() -> Emulator.deviceRequests.toString().contains(url));
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != e.midlet);

        // Coins set before the link was opened are read back on restart, so the records were saved
        // as the MIDlet ended.
        assertEquals(9, Emulator.restart("11111").toMenu(Emulator.RIGHT_SOFT).i("coins"));
    }

    @Test
    public void webPageIsNotAvailableWithFlagFourOff() throws Exception {
        Emulator e = Emulator.start("11110").toMenu(Emulator.RIGHT_SOFT);
        MenuTest.choose(e, 2);
        MenuTest.choose(e, 1);
        // The request count is taken before the key, so any request the key caused would raise it.
        int requests = Emulator.deviceRequests.size();
        e.frames(1);
        // The last flag is off, so the page shows the notice in place of the question.
        assertEquals("Visit our web page for more games?#The web page is not available.", Emulator.get(e.menu(), "lastText"));
        e.key(Emulator.LEFT_SOFT);
        assertEquals(5, e.screen());
        // The sleep gives a request started on another thread time to show up in the log.
        Thread.sleep(500);
        assertEquals(requests, Emulator.deviceRequests.size());
        assertSame(e.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void launchesAndSessionTimesAreCountedAndPostedAtEachStart() throws Exception {
        Emulator.posts.clear();
        long started = System.currentTimeMillis();
        Emulator e = Emulator.start("11111");
        // The first session started between started and running, which bounds the time the second
        // post reports.
        long running = System.currentTimeMillis();
        Emulator.waitUntil(() -> Emulator.posts.size() == 1);
        assertTrue(Emulator.posts.get(0).startsWith("id=12034&score=0&data="));
        int[] data = data(0);
        assertEquals(30, data.length);
        // The first two values hold the launch count high byte first: 0 and 1 give (0 << 8) + 1 =
        // 1.
        assertEquals(1, (data[0] << 8) + data[1]);
        assertEquals(0, data[5]);
        assertEquals(1, launchesInHourSlots(data));

        // The menu's EXIT records the first session.
        e.toMenu(Emulator.RIGHT_SOFT);
        Thread.sleep(1000);
        // The session lasts at least since running and at most since started, in whole seconds.
        long low = (System.currentTimeMillis() - running) / 1000;
        MenuTest.choose(e, 4);
        long high = (System.currentTimeMillis() - started) / 1000;
        e = Emulator.restart("11111");
        Emulator.waitUntil(() -> Emulator.posts.size() == 2);
        data = data(1);
        assertEquals(2, (data[0] << 8) + data[1]);
        assertEquals(2, launchesInHourSlots(data));
        int first = data[5];
        assertTrue(first + " in " + low + ".." + high, first >= low && first <= high);

        // The host's ending of the MIDlet records the second session: the average is of both.
        Thread.sleep(3000);
        MIDletBridge.getMIDletAccess(e.midlet).destroyApp(true);
        Emulator.restart("11111");
        Emulator.waitUntil(() -> Emulator.posts.size() == 3);
        data = data(2);
        assertEquals(3, (data[0] << 8) + data[1]);
        // The second session lasts 3 to 5 seconds, so the average lies between (first + 3) / 2 and
        // (first + 5) / 2; with first = 1 that is 2 to 3.
        assertTrue(data[5] >= (first + 3) / 2 && data[5] <= (first + 5) / 2);
    }

    @Test
    public void aPostThatCannotConnectReturnsMinusOne() throws Exception {
        // The first start makes the test server and clears the records; the restart points the JAD at a closed port.
        Emulator.start("11111");
        int port = Emulator.port;
        // Binding to port 0 takes a free port, and closing it leaves a port where nothing listens.
        ServerSocket closed = new ServerSocket(0);
        Emulator.port = closed.getLocalPort();
        closed.close();
        try {
            Emulator e = Emulator.restart("11111");
            Constructor<?> reporter = e.midlet.getClass().getClassLoader().loadClass("ScoreReporter").getDeclaredConstructor();
            reporter.setAccessible(true);
            // ScoreReporter is loaded through the MIDlet's class loader and its private
            // constructor opened, so the post can be sent directly.
            assertEquals(-1, Emulator.call(reporter.newInstance(), "submitScore", e.midlet, 0L));
        } finally {
            // The working port is restored so later tests post to the running server again.
            Emulator.port = port;
        }
    }

    static Form openForm(Emulator e) throws Exception {
        e.key(Emulator.LEFT_SOFT);
        // State 3 together with a Form on the display shows the game has handed over to the form.
        Emulator.waitUntil(() -> Emulator.current() instanceof Form && e.state() == 3);
        return (Form) Emulator.current();
    }

    static void answer(Form form, int type) throws Exception {
        // Every command of the given type is fired through the display, as if the user had chosen
        // it.
        for (Object command : (Vector<?>) Emulator.call(form, "getCommands")) {
            if (((Command) command).getCommandType() == type)
                Emulator.display().commandAction((Command) command, form);
        }
    }

    static int[] data(int post) {
        // Everything up to "data=" is dropped and the rest split on dots into one value each.
        String[] bytes = Emulator.posts.get(post).replaceFirst(".*data=", "").split("\\.");
        int[] data = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = Integer.parseInt(bytes[i]) & 255;
        return data;
    }

    static int launchesInHourSlots(int[] data) {
        int launches = 0;
        // Indexes 6 to 29 are the 24 slots; their sum counts every launch recorded in them.
        for (int i = 6; i < 30; i++)
            launches += data[i];
        return launches;
    }
}
