/*
 * Follows the game from launch to the menu: the splash image, the sound question, the promo page
 * that some starts show first, the loading bar and the menu music. Most tests wait on fields of
 * the splash object or on the game's state reaching 10, since the splash runs on its own timing.
 * The splashSlot saved in the records picks what a start shows, and the promo test writes it and
 * restarts to reach slot 0. The music helper reads the current player from the game's sound
 * object, and the menu tests use it too.
 */
import java.awt.image.BufferedImage;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The splash, the sound question (and the promo page before it), loading, menu music. */
public class StartTest {

    @Test
    public void splashThenSoundQuestionThenMenuWithMusic() throws Exception {
        Emulator e = Emulator.start("11111");
        Object splash = e.splash();
        Emulator.waitUntil(() -> Emulator.get(splash, "image") != null);
        // The first start shows splash image 1 while the game stays in state 0.
        assertEquals(1, Emulator.get(splash, "imageIndex"));
        assertEquals(0, e.state());

        Emulator.waitUntil(() -> (Boolean) Emulator.get(splash, "showText"));
        assertEquals("ENABLE SOUND?", Emulator.get(splash, "title"));
        assertEquals("YES", Emulator.get(splash, "leftLabel"));
        assertEquals("NO", Emulator.get(splash, "rightLabel"));
        // The left soft key is YES: sound turns on and the menu opens with music playing.
        e.press(Emulator.LEFT_SOFT);
        Emulator.waitUntil(() -> e.state() == 10);
        assertTrue(e.b("soundOn"));
        assertEquals(0, e.screen());
        assertEquals(Player.STARTED, music(e).getState());
    }

    @Test
    public void anyKeySkipsTheSplashAndThreeTurnsSoundOff() throws Exception {
        Emulator e = Emulator.start("11111");
        Object splash = e.splash();
        Emulator.waitUntil(() -> Emulator.get(splash, "image") != null);
        long shown = System.currentTimeMillis();
        // Key 48 (KEY_NUM0) skips the image, so the question appears well before the image would
        // end on its own.
        e.press(48);
        Emulator.waitUntil(() -> (Boolean) Emulator.get(splash, "showText"));
        assertTrue(System.currentTimeMillis() - shown < 1500);

        // Key 51 (KEY_NUM3) answers NO.
        e.press(51);
        Emulator.waitUntil(() -> e.state() == 10);
        assertFalse(e.b("soundOn"));
        assertTrue(music(e).getState() != Player.STARTED);
    }

    @Test
    public void promoPageComesFirstWhenTheSplashSlotComesRoundToZero() throws Exception {
        Emulator first = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        assertEquals(1, Emulator.get(first.game, "splashSlot"));
        // Five starts later the slot is 6: the next start takes slot 0.
        Emulator.set(first.game, "splashSlot", 6);
        // The records are saved here so the restart reads slot 6.
        Emulator.call(first.game, "saveRecords");

        Emulator e = Emulator.restart("11111");
        Object splash = e.splash();
        Emulator.waitUntil(() -> (Boolean) Emulator.get(splash, "fadeIn"));
        Thread.sleep(300);
        // After 300 ms the question has still not appeared: the promo page waits for a key.
        assertFalse((Boolean) Emulator.get(splash, "showText"));
        e.press(Emulator.SELECT);
        Emulator.waitUntil(() -> (Boolean) Emulator.get(splash, "showText"));
        // Key 49 (KEY_NUM1) answers YES, and slot 0 is saved as the current one.
        e.press(49);
        Emulator.waitUntil(() -> e.state() == 10);
        assertTrue(e.b("soundOn"));
        assertEquals(0, Emulator.get(e.game, "splashSlot"));
    }

    @Test
    public void loadingBarIsDrawnOnTheScreen() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        // The game is put into state 1 with progress 50, then painted at once so the screen holds
        // the loading bar.
        Emulator.set(e.game, "state", (byte) 1);
        Emulator.set(e.game, "progress", (byte) 50);
        Emulator.call(e.game, "repaint");
        Emulator.call(e.game, "serviceRepaints");

        BufferedImage screen = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        int top = -1, bottom = -1;
        for (int y = 0; y < 320; y++) {
            // Column 150 is scanned for the frame colour 0xDCDCDC; the first match gives top and
            // the last gives bottom.
            if ((screen.getRGB(150, y) & 0xFFFFFF) == 0xDCDCDC) {
                bottom = y;
                if (top < 0)
                    top = y;
            }
        }
        // The bar's frame stands around the middle of the screen, wholly on it.
        assertTrue("top " + top, top > 140);
        assertTrue("bottom " + bottom, bottom < 180);
    }

    @Test
    public void splashPagesPaintWithoutTheIconAndWithAWordWiderThanTheScreen() throws Exception {
        Emulator e = Emulator.start("11111");
        String wide = "WRECK";
        // Doubling 5, 10, 20, 40, 80 gives an 80-character word, wider than the 240-pixel page.
        while (wide.length() < 60)
            wide = wide + wide;
        Object page = e.splash().getClass().getConstructors()[0].newInstance(e.game, "ENABLE SOUND?", "YES", "NO", "OK",
                "Visit " + wide + " for more games?", "Bye.", 0);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // The text page when the icon does not load: the title stands in the middle.
        Emulator.set(page, "fallback", true);
        Emulator.set(page, "showText", true);
        Emulator.call(page, "paint", g);
        int[] middle = new int[240 * 30];
        // The strip covers rows 155 to 184, around the vertical middle of a 320-pixel screen.
        screen.getRGB(middle, 0, 240, 0, 155, 240, 30);
        int dark = 0;
        for (int pixel : middle)
            dark += (pixel & 0xFFFFFF) == 0 ? 1 : 0;
        assertTrue(dark > 0);

        // The promo page wraps its lines.
        Emulator.set(page, "showText", false);
        Emulator.set(page, "fadeIn", true);
        // The promo paint runs on a daemon thread with a 5-second limit, so a paint that never
        // ends fails with a timeout and leaves no thread holding the JVM open.
        FutureTask<Object> paint = new FutureTask<>(() -> Emulator.call(page, "paint", g));
        Thread painter = new Thread(paint);
        painter.setDaemon(true);
        painter.start();
        paint.get(5, TimeUnit.SECONDS);
    }

    static Player music(Emulator e) throws Exception {
        Object sound = Emulator.get(e.game, "sound");
        // Players is indexed by the sound object's current index, giving the player now in use.
        return ((Player[]) Emulator.get(sound, "players"))[(Integer) Emulator.get(sound, "index")];
    }
}
