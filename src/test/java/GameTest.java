/*
 * Plays MidWrecker through Emulator. Each test starts the MIDlet with no records, answers the
 * sound question, and takes over the frame loop, then drives keys and frames and reads the game's
 * fields by reflection. bombNextCar times each drop so that a car is under the crane when the bomb
 * lands, which makes wrecks, scores and coins exact. restart keeps the records, so a save made in
 * one run can be checked in the next.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The campaign, play, results, bonus rounds, pause and its cheats; the car images. */
public class GameTest {
    static final int DOWN = Emulator.DOWN, SELECT = Emulator.SELECT;
    /**
     * These mirror ArcadeGame's result values.
     */
    static final int LEVEL_COMPLETE = 0, GAME_OVER = 1, BONUS_OVER = 2;

    @Test
    public void campaignLevelWonIsSavedAndContinueResumesIt() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        e.key(SELECT);
        e.key(SELECT);
        // With no save, the first campaign option is NEW GAME.
        assertEquals("NEW GAME", ((String[]) Emulator.get(e.menu(), "options"))[0]);
        e.key(SELECT);
        assertEquals(2, e.state());
        for (int i = 0; i < 5; i++)
            bombNextCar(e);
        assertEquals(4, e.state());
        assertEquals(LEVEL_COMPLETE, e.i("result"));
        // At level 0 each car takes one hit and pays 10 points and one coin, so five cars give 50
        // and 5.
        assertEquals(50, e.i("score"));
        assertEquals(5, e.i("coins"));
        assertEquals(5, e.i("carsWrecked"));

        e.key(SELECT);
        assertEquals(2, e.state());
        // A win saves level 1 and goes straight on to it with fresh lives.
        assertEquals(1, e.i("currentLevel"));
        assertEquals(3, e.i("lives"));

        // restart keeps the record, so bestScore and the CONTINUE entry come from the save.
        e = Emulator.restart("11111").toMenu(Emulator.RIGHT_SOFT);
        assertEquals(50, e.i("bestScore"));
        e.key(SELECT);
        e.key(SELECT);
        assertEquals("CONTINUE", ((String[]) Emulator.get(e.menu(), "options"))[0]);
        e.key(SELECT);
        assertEquals(2, e.state());
        assertEquals(1, e.i("currentLevel"));
        assertEquals(50, e.i("score"));

        // At level 1 a car takes two hits: the first leaves it on the road, damaged.
        bombNextCar(e);
        assertEquals(1, hitCars(e));
        // A damaged car pays no coin until it is wrecked.
        assertEquals(5, e.i("coins"));
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        // A save is planted so that NEW GAME has something to overwrite.
        Emulator.set(e.game, "savedLevel", 3);
        Emulator.set(e.game, "savedScore", 200);
        e.key(SELECT);
        e.key(SELECT);
        MenuTest.choose(e, 1);
        // Screen 12 asks first: LEFT_SOFT goes back to screen 2, and RIGHT_SOFT confirms and
        // starts level 0 with score 0.
        assertEquals(12, e.screen());
        e.key(Emulator.LEFT_SOFT);
        assertEquals(2, e.screen());
        MenuTest.choose(e, 1);
        e.key(Emulator.RIGHT_SOFT);
        assertEquals(2, e.state());
        assertEquals(0, e.i("currentLevel"));
        assertEquals(0, e.i("score"));
    }

    @Test
    public void carsThatGetThroughCostLivesUntilGameOver() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        // 5 is below the 10 that this test scores, so game over must raise it.
        Emulator.set(e.game, "bestScore", 5);
        playCampaign(e);
        bombNextCar(e);
        // The test plants this so that game over can be seen clearing it to 0.
        Emulator.set(e.game, "savedLevel", 2);
        // The crane moves 4 px a frame while a side key is held, and stays on the screen.
        int x = e.i("craneX");
        e.hold(Emulator.RIGHT);
        e.frames(5);
        e.release(Emulator.RIGHT);
        // 5 frames at 4 px each is 20 px.
        assertEquals(x + 20, e.i("craneX"));
        e.hold(52);
        e.frames(100);
        e.release(52);
        assertEquals(0, e.i("craneX"));
        int lives = 3;
        // No more bombs fall, so every car gets through; lives may only go down, within 3000
        // frames.
        for (int f = 0; e.state() == 2; f++) {
            assertTrue(f < 3000);
            e.frames(1);
            assertTrue(e.i("lives") <= lives);
            lives = e.i("lives");
        }
        assertEquals(GAME_OVER, e.i("result"));
        assertEquals(0, lives);

        e.key(SELECT);
        assertEquals(10, e.state());
        assertEquals(0, e.screen());
        assertEquals(10, e.i("bestScore"));
        assertEquals(0, e.i("savedLevel"));
    }

    @Test
    public void bonusRoundsLastTwentySecondsWithoutLosingLives() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        e.key(SELECT);
        MenuTest.choose(e, 1);
        assertEquals(3, e.screen());
        e.key(SELECT);
        assertTrue(e.b("bonusRound"));
        assertTrue(e.b("flipped"));
        e.frames(10);
        // The first car started at x = 240 and has moved left.
        assertTrue(((int[]) Emulator.get(e.game, "carX"))[0] < 240);
        bombNextCar(e);
        // A bonus wreck pays 2 coins.
        assertEquals(2, e.i("coins"));
        while (e.state() == 2)
            e.frames(1);
        assertEquals(BONUS_OVER, e.i("result"));
        // The round ends exactly at 20 * 33 frames, and no lives are lost.
        assertEquals(20 * 33, e.i("timer"));
        assertEquals(3, e.i("lives"));

        e.key(SELECT);
        assertEquals(10, e.state());
        assertEquals(3, e.screen());
        MenuTest.choose(e, 4);
        assertFalse(e.b("flipped"));
        // Speed 6 matches loadLevel's 2 - n for n = -4.
        assertEquals(6, e.i("speed"));
    }

    @Test
    public void pauseMenuCheatsChangePlay() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        // Level 1 cars normally take two hits, which lets the one-hit cheat show.
        Emulator.set(e.game, "savedLevel", 1);
        playCampaign(e);
        assertEquals(1, e.i("currentLevel"));
        e.key(Emulator.LEFT_SOFT);
        assertEquals(10, e.state());
        assertEquals(9, e.screen());
        // Each four-key sequence typed on pause screen 9 sets one flag.
        type(e, 51, 54, 52, 55);
        assertTrue(e.b("godMode"));
        type(e, 49, 55, 55, 55);
        assertTrue(e.b("oneHitKill"));
        type(e, 57, 52, 51, 48);
        assertTrue((Boolean) Emulator.get(e.menu(), "secretFound"));
        e.key(SELECT);
        assertEquals(2, e.state());

        // One hit wrecks a level 1 car, and the cars that get through cost no life.
        bombNextCar(e);
        assertEquals(1, e.i("carsWrecked"));
        e.frames(500);
        // godMode lets 500 frames of cars pass at no cost in lives.
        assertEquals(3, e.i("lives"));

        // Sound can be turned on, but the music waits for the menus.
        e.key(Emulator.RIGHT_SOFT);
        MenuTest.choose(e, 1);
        assertTrue(e.b("soundOn"));
        assertTrue(StartTest.music(e).getState() != Player.STARTED);
        e.key(DOWN);
        e.key(SELECT);
        assertEquals(0, e.screen());
        assertEquals(10, e.state());
        // Leaving to main menu screen 0 calls setAction(1), which starts the music.
        assertEquals(Player.STARTED, StartTest.music(e).getState());
    }

    @Test
    public void carColoursAndTheirDamagedLookDecode() throws Exception {
        Emulator e = Emulator.start("11111").toMenu(Emulator.RIGHT_SOFT);
        Image[] cars = (Image[]) Emulator.get(e.game, "carImages");
        Image[] damaged = (Image[]) Emulator.get(e.game, "damagedImages");
        int[][] bodies = {{200, 0, 0}, {0, 80, 200}, {0, 150, 0}, {230, 190, 0}};
        for (int i = 0; i < bodies.length; i++) {
            // Pixel (3, 8) is expected to show the body colour.
            assertArrayEquals(bodies[i], rgb(cars[i], 3, 8));
            // The tint moves every entry 60 towards the middle: the body and the windows alike.
            int[] tinted = new int[3];
            for (int c = 0; c < 3; c++)
                tinted[c] = bodies[i][c] < 128 ? bodies[i][c] + 60 : bodies[i][c] - 60;
            assertArrayEquals(tinted, rgb(damaged[i], 3, 8));
            assertArrayEquals(new int[] {90, 140, 170}, rgb(damaged[i], 11, 3));
            // The tint leaves the transparent corner transparent.
            assertEquals(0, pixel(damaged[i], 0, 0) >>> 24);
        }
    }

    /** PLAY > CAMPAIGN > the first entry: CONTINUE where there is a save, else NEW GAME. */
    static void playCampaign(Emulator e) throws Exception {
        for (int i = 0; i < 3; i++)
            e.key(SELECT);
    }

    /** Waits until a car will be under the crane when a bomb lands, drops one and waits for it. */
    static void bombNextCar(Emulator e) throws Exception {
        // bombX is craneX + 12; a car at x = target has the bomb 16 px in from its left edge.
        int target = e.i("craneX") + 12 - 16;
        for (int f = 0; ; f++) {
            assertTrue(f < 2000);
            int[] carX = (int[]) Emulator.get(e.game, "carX");
            // The bomb takes 38 frames to land, and a car moves speed px per frame, negative when
            // flipped.
            int fall = 38 * e.i("speed") * (e.b("flipped") ? -1 : 1);
            boolean inReach = false;
            for (int i = 0; i < e.i("cars"); i++)
                inReach |= Math.abs(carX[i] + fall - target) <= 8;
            if (inReach)
                break;
            e.frames(1);
        }
        e.key(SELECT);
        // Frames run until the bomb has landed and bombY is back at 0.
        while (e.i("bombY") > 0)
            e.frames(1);
    }

    /**
     * The sum of hits on live cars, which counts the damaged cars still on the road.
     */
    static int hitCars(Emulator e) throws Exception {
        int[] hits = (int[]) Emulator.get(e.game, "carHits");
        int n = 0;
        for (int i = 0; i < e.i("cars"); i++)
            n += hits[i];
        return n;
    }

    static void type(Emulator e, int... keys) throws Exception {
        for (int key : keys)
            e.key(key);
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    static int[] rgb(Image image, int x, int y) {
        int p = pixel(image, x, y);
        // Splits an ARGB pixel into its red, green and blue bytes.
        return new int[] {p >> 16 & 255, p >> 8 & 255, p & 255};
    }
}
