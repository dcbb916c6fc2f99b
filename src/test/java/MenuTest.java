/*
 * Drives the game's menus through an emulator by sending keys and frames, then checks screen
 * numbers, selection indexes and drawn text read back from the game by field name. Each test
 * starts the MIDlet with a five-character flag string and answers the sound question with a soft
 * key: the right soft key leaves sound off and the left one turns it on. The choose helper assumes
 * the selection sits on a screen's first entry. The exit test ends the MIDlet and restarts it, so
 * the records written on exit are the ones the next start reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The menus, options, help, exit and the records a restart reads. */
public class MenuTest {
    static final int DOWN = Emulator.DOWN, SELECT = Emulator.SELECT;

    @Test
    public void mainMenuOpensEachScreenAndComesBack() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        // One DOWN moves the selection from 0 to 1, then key code 56 (KEY_NUM8) moves it on to 2;
        // key 50 (KEY_NUM2) and UP walk it back to 0.
        e.key(DOWN);
        e.key(56);
        assertEquals(2, Emulator.get(e.menu(), "selected"));
        e.key(50);
        e.key(Emulator.UP);
        assertEquals(0, Emulator.get(e.menu(), "selected"));

        e.key(SELECT);
        assertEquals(1, e.screen());
        // On screen 1, the third entry leads back to screen 0; from screen 0, entry 1 opens 4,
        // entry 2 opens 5 and entry 3 opens 6, and each of these has a last entry that returns.
        choose(e, 2);
        assertEquals(0, e.screen());
        choose(e, 1);
        assertEquals(4, e.screen());
        choose(e, 3);
        assertEquals(0, e.screen());
        choose(e, 2);
        assertEquals(5, e.screen());
        choose(e, 2);
        assertEquals(0, e.screen());

        // Help scrolls with the keys; select returns.
        choose(e, 3);
        assertEquals(6, e.screen());
        // One frame is drawn first, so scrollY has a value from the help screen before DOWN is
        // held.
        e.frames(1);
        int top = (Integer) Emulator.get(e.menu(), "scrollY");
        e.hold(DOWN);
        e.frames(10);
        e.release(DOWN);
        assertTrue((Integer) Emulator.get(e.menu(), "scrollY") < top);
        e.key(SELECT);
        assertEquals(0, e.screen());
    }

    @Test
    public void extrasAndTheirEntriesHideWithThePlay2MeFlags() throws Exception {
        // Flags 0 and 1 off: EXTRAS is passed over.
        Emulator e = Emulator.start("00111").toMenu(Emulator.RIGHT_SOFT);
        // With entry 2 passed over, two DOWNs go 0, 1, 3, so the index reads 3 and SELECT opens
        // help (screen 6).
        e.key(DOWN);
        e.key(DOWN);
        assertEquals(3, Emulator.get(e.menu(), "selected"));
        e.key(SELECT);
        assertEquals(6, e.screen());

        // Flag 1 off: RECOMMEND is hidden and WEB PAGE comes first.
        e = Emulator.start("10111").toMenu(Emulator.RIGHT_SOFT);
        choose(e, 2);
        assertEquals(5, e.screen());
        // The selection starts on index 1 because index 0 is hidden, and UP cannot move it onto
        // the hidden entry.
        assertEquals(1, Emulator.get(e.menu(), "selected"));
        e.key(Emulator.UP);
        assertEquals(1, Emulator.get(e.menu(), "selected"));
        e.key(SELECT);
        assertEquals(14, e.screen());
    }

    @Test
    public void optionsToggleSoundAndShowStatisticsAndCredits() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        choose(e, 1);
        assertEquals(4, e.screen());
        // The sound question was answered NO, so the first SELECT turns sound on and starts the
        // music, and the second turns it off again.
        e.key(SELECT);
        assertTrue(e.b("soundOn"));
        assertEquals(Player.STARTED, StartTest.music(e).getState());
        e.key(SELECT);
        assertFalse(e.b("soundOn"));
        assertTrue(StartTest.music(e).getState() != Player.STARTED);

        Emulator.set(e.game, "bestScore", 120);
        Emulator.set(e.game, "secondsPlayed", 3725);
        choose(e, 1);
        assertEquals(11, e.screen());
        e.frames(1);
        // 3725 seconds is 3600 + 120 + 5, shown as 1H 2M 5S.
        assertEquals("BEST SCORE: 120##TOTALS#CARS WRECKED: 0#COINS: 0#TIME PLAYED: 1H 2M 5S", Emulator.get(e.menu(), "lastText"));
        e.key(SELECT);
        assertEquals(4, e.screen());

        // The hidden entry 2 is stepped over on the way to CREDITS, which scroll by themselves.
        choose(e, 2);
        assertEquals(7, e.screen());
        e.frames(2);
        int y = (Integer) Emulator.get(e.menu(), "scrollY");
        e.frames(5);
        // With no key held, credits move up one pixel each frame: 5 frames lower scrollY by 5.
        assertEquals(y - 5, Emulator.get(e.menu(), "scrollY"));
        e.key(SELECT);
        // Back on options, three DOWNs go 1, 3, 4, and entry 4 returns to the main menu.
        choose(e, 3);
        assertEquals(0, e.screen());
    }

    @Test
    public void exitStopsTheMusicSavesTheRecordsAndTheNextStartReadsThem() throws Exception {
        // The left soft key answers YES, so the menu music is playing before exit.
        Emulator e = Emulator.start("11111").toMenu(Emulator.LEFT_SOFT);
        Player music = StartTest.music(e);
        assertEquals(Player.STARTED, music.getState());
        Emulator.set(e.game, "savedLevel", 2);
        Emulator.set(e.game, "savedScore", 90);
        Emulator.set(e.game, "bestScore", 120);
        Emulator.set(e.game, "carsWrecked", 14);
        Emulator.set(e.game, "coins", 16);
        Emulator.set(e.game, "secondsPlayed", 75);
        choose(e, 4);
        assertTrue(music.getState() != Player.STARTED);
        // Entry 4 of the main menu is EXIT: once the MIDlet has ended it is no longer the current
        // one.
        assertNotSame(e.midlet, MIDletBridge.getCurrentMIDlet());

        e = Emulator.restart("11111").toMenu(Emulator.RIGHT_SOFT);
        String[] names = {"savedLevel", "savedScore", "bestScore", "carsWrecked", "coins", "secondsPlayed"};
        int[] saved = {2, 90, 120, 14, 16, 75};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], saved[i], e.i(names[i]));
        // This is the second start, so splashSlot has advanced from 1 to 2.
        assertEquals(2, Emulator.get(e.game, "splashSlot"));
    }

    @Test
    public void aFontWithTwoGlyphSetsDrawsEachCharacterFromEitherSet() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        // The font is built through the constructor of the menu font's own class, so its glyphs
        // can be swapped below.
        Object font = Emulator.get(e.menu(), "bitmapFont").getClass().getConstructor(String.class, int.class, int.class, int.class, int.class)
                .newInstance("/mf.png", 8, 8, 94, 4);
        // Glyphs of set 0 are black, those of set 1 red.
        Image glyphs = Image.createImage(8, 2 * 64 * 8);
        Graphics g = glyphs.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, 8, 64 * 8);
        g.setColor(0xFF0000);
        g.fillRect(0, 64 * 8, 8, 64 * 8);
        Emulator.set(font, "image", glyphs);
        Emulator.set(font, "numberOfSets", (byte) 2);

        Image line = Image.createImage(320, 8);
        // Forty 8-pixel glyphs fill the 320-pixel line exactly, so every pixel is covered and must
        // be black or red.
        Emulator.call(font, "drawText", font, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", line.getGraphics(), 0, 0, true, 0);
        int[] pixels = new int[320 * 8];
        line.getRGB(pixels, 0, 320, 0, 0, 320, 8);
        int black = 0, red = 0;
        for (int pixel : pixels) {
            black += (pixel & 0xFFFFFF) == 0x000000 ? 1 : 0;
            red += (pixel & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        assertTrue(black + " black, " + red + " red", black > 0 && red > 0 && black + red == pixels.length);
    }

    /** Moves the selection down n entries from the first and selects. */
    static void choose(Emulator e, int n) throws Exception {
        // Each DOWN moves one visible entry; hidden entries are stepped over, so n counts visible
        // entries.
        for (int i = 0; i < n; i++)
            e.key(DOWN);
        e.key(SELECT);
    }
}
