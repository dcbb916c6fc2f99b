/*
 * Runs a crane-and-cars arcade game on a MIDP canvas. update drives the top-level states (loading,
 * menu, play, result), updateGame advances one frame of play, and the paint methods draw whichever
 * state is current. Progress and totals live in fields that init fills from record 1 of a record
 * store; saveRecords writes them back as six ints followed by one byte, and nextState reads that
 * byte. load builds the car images and their damaged copies by patching the palette of one PNG, so
 * it must run before any play frame or paintGame. loadLevel resets a round's fields after
 * setAction(2) switches into play.
 */
import ZalvoTix.BitmapFont;
import ZalvoTix.GameScreen;
import ZalvoTix.PngUtil;
import ZalvoTix.ResourceText;
import ZalvoTix.Sonido.SoundPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game: a crane drops bombs on the cars that drive along the road. GameScreen starts the game
 * thread inside its constructor, so nextState, setMode and init can run before the constructor
 * body and the field initializers of this class: the fields they set have no initializer.
 */
public class ArcadeGame extends GameScreen
{
    static MIDlet midlet;
    /**
     * Shared renderer for every HUD and result line; built in load.
     */
    static BitmapFont textRenderer;
    static Font font;

    /**
     * Created at the end of load, so the menu states in update need load to have run first.
     */
    MenuPanel menu;
    SoundPlayer sound;
    Image dotImage;

    // Saved progress (campaign level and score) and totals, read by init, written by saveRecords.
    int savedLevel;
    int savedScore;
    int bestScore;
    int carsWrecked;
    int coins;
    int secondsPlayed;
    /**
     * Set by setMode and stored by saveRecords as the single byte after the six ints.
     */
    private int splashSlot;

    // The level being played (0..-4 in a bonus round) and its score.
    int currentLevel;
    int score;
    /**
     * Read by loadLevel and updateGame: in a bonus round, level stays 0, no life is lost, and
     * every hit wrecks a car.
     */
    boolean bonusRound;
    /**
     * When set, cars enter at the right edge, move left, and are drawn mirrored.
     */
    boolean flipped;
    boolean inGame;
    boolean godMode;
    boolean oneHitKill;

    /**
     * Only record ID 1 of this store is ever read or written.
     */
    private static final String RECORD_STORE = "MidWrecker";
    // Frames of about 30 ms.
    private static final int FRAMES_PER_SECOND = 33;
    /**
     * A bonus round ends when timer reaches 20 * 33 = 660 frames.
     */
    private static final int BONUS_SECONDS = 20;
    /**
     * Values of result; paintResult shows words[4 + result].
     */
    private static final int LEVEL_COMPLETE = 0, GAME_OVER = 1, BONUS_OVER = 2;
    private static final int CRANE_Y = 40;
    private static final int CRANE_WIDTH = 24;
    private static final int ROAD_Y = 264;
    private static final int CAR_Y = 276;
    /**
     * Capacity of the parallel car arrays; no car spawns while all slots are full.
     */
    private static final int MAX_CARS = 8;
    // First palette byte of /car.png: signature, IHDR, then PLTE's length and type.
    private static final int PALETTE_DATA = 41;
    private static final byte[][] CAR_COLOURS = {
        {(byte) 200, 0, 0}, {0, 80, (byte) 200}, {0, (byte) 150, 0}, {(byte) 230, (byte) 190, 0}};
    private static final Random random = new Random();

    private String[] words;
    private Image[] carImages;
    private Image[] damagedImages;
    /**
     * Slots 0..cars-1 hold the live cars, one per index across these three arrays; removeCar keeps
     * them packed.
     */
    private final int[] carX = new int[MAX_CARS];
    private final int[] carHits = new int[MAX_CARS];
    private final int[] carColour = new int[MAX_CARS];
    private int cars;
    private int level;
    private int speed;
    private int lives;
    private int wrecked;
    private int timer;
    private int craneX;
    private int bombX;
    // 0 while the bomb hangs from the crane.
    private int bombY;
    private int result;

    public ArcadeGame(MIDlet midlet) {
        super(0);
        ArcadeGame.midlet = midlet;
    }

    /**
     * With no record the saved fields stay 0; if a record is too short, the ints read before the
     * exception are kept and the rest stay 0.
     */
    public void init() {
        byte[] data = readRecord();
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                savedLevel = in.readInt();
                savedScore = in.readInt();
                bestScore = in.readInt();
                carsWrecked = in.readInt();
                coins = in.readInt();
                secondsPlayed = in.readInt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sound = new SoundPlayer("/music.mid");
        sound.addPlayer();
        loadingDone = true;
    }

    /**
     * saveRecords writes six 4-byte ints first, so offset 6 * 4 = 24 is the splashSlot byte;
     * returns 0 when no record exists.
     */
    public int nextState() {
        byte[] data = readRecord();
        return data == null ? 0 : data[24];
    }

    public void setMode(int value) {
        splashSlot = value;
    }

    public void changeState(int aState) {
        // The cast narrows to byte, so values outside -128..127 would wrap.
        state = (byte) aState;
    }

    public void load() {
        textRenderer = new BitmapFont("/font.png", 10, 11, 94, 4);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        dotImage = PngUtil.loadImage("/dot.png");
        words = new String[9];
        for (int i = 0; i < words.length; i++)
            words[i] = ResourceText.readResourceLine("t", 14 + i);
        // Progress runs 20, then 35, 50, 65 and 80 (one 15-point step per colour), then 100.
        setProgress(20);

        // Each colour is written into palette entry 1, the body; the damaged look tints them all.
        byte[] png = PngUtil.readResourceBytes("/car.png");
        // The two bytes before PLTE's type are its big-endian data length; dividing by 3 bytes per
        // RGB entry gives the entry count, e.g. a length of 36 gives 12 entries.
        int entries = (((png[PALETTE_DATA - 6] & 255) << 8) + (png[PALETTE_DATA - 5] & 255)) / 3;
        carImages = new Image[CAR_COLOURS.length];
        damagedImages = new Image[CAR_COLOURS.length];
        for (int i = 0; i < CAR_COLOURS.length; i++) {
            byte[] coloured = PngUtil.patchPaletteChunk(png, CAR_COLOURS[i], 1);
            // GameTest expects each channel of every entry to move 60 towards the middle; for
            // example, 200 becomes 140 and 0 becomes 60.
            byte[] damaged = PngUtil.tintPalette(coloured, 60, 60, 60, PALETTE_DATA, entries);
            carImages[i] = Image.createImage(coloured, 0, coloured.length);
            damagedImages[i] = Image.createImage(damaged, 0, damaged.length);
            setProgress(20 + 15 * (i + 1));
        }

        menu = new MenuPanel(this);
        setProgress(100);
    }

    /**
     * State 1 loads and opens the menu; state 10 passes any key to the menu; in state 2 a soft key
     * (6 or 7) opens pause screen 9; in state 4 select (5, or 53) acts on result.
     */
    public void update() {
        if (state == 1) {
            load();
            setAction(1);
        } else if (state == 10) {
            if (keyCode != 0)
                menu.handleKey();
        } else if (state == 2) {
            if (keyCode == 6 || keyCode == 7) {
                // keyCode stays set while the key is held, so clearing it keeps the menu from
                // receiving the same press on the next frame.
                keyCode = 0;
                menu.setMenu(9);
                changeState(10);
            }
        } else if (state == 4 && (keyCode == 5 || keyCode == 53)) {
            keyCode = 0;
            if (result == LEVEL_COMPLETE) {
                // A win saves the next level and the score, so CONTINUE resumes there, and play
                // goes straight on.
                savedLevel = currentLevel + 1;
                savedScore = score;
                bestScore = Math.max(bestScore, score);
                saveRecords();
                // setAction(2) leaves currentLevel and score alone, so loadLevel can follow it and
                // keep the score.
                setAction(2);
                loadLevel(savedLevel);
            } else if (result == GAME_OVER) {
                bestScore = Math.max(bestScore, score);
                // Game over clears the save, so the campaign offers NEW GAME again; bestScore is
                // kept.
                savedLevel = savedScore = 0;
                saveRecords();
                menu.setMenu(0);
                setAction(1);
            } else {
                // After a bonus round only the totals, such as coins and seconds, change; the menu
                // returns to screen 3.
                saveRecords();
                menu.setMenu(3);
                setAction(1);
            }
        }
    }

    /**
     * 1 returns to the menus, clearing currentLevel and score and starting the music if sound is
     * on; any other value releases the menu image, stops the music and enters play.
     */
    final void setAction(int action) {
        if (action == 1) {
            currentLevel = score = 0;
            inGame = false;
            menu.loadMenuImage();
            if (soundOn)
                sound.play(0);
            changeState(10);
        } else {
            menu.releaseMenuImage();
            sound.stop();
            inGame = true;
            changeState(2);
        }
    }

    final void loadLevel(int n) {
        currentLevel = n;
        level = bonusRound ? 0 : n;
        // Bonus levels are 0 down to -4, so speed is 2 - n: 2 up to 6. In the campaign, level 0
        // gives 1, level 3 gives 2, and level 10 and above is capped at 6.
        speed = bonusRound ? 2 - n : Math.min(6, 1 + n / 2);
        lives = 3;
        cars = wrecked = timer = bombY = 0;
        // Centres the crane: on a 240 px screen, craneX is 108.
        craneX = (width - CRANE_WIDTH) / 2;
    }

    public void updateGame() {
        // Held keys move the crane 4 px per frame, clamped to 0..width - CRANE_WIDTH.
        if (keyCode == 3 || keyCode == 52)
            craneX = Math.max(0, craneX - 4);
        if (keyCode == 4 || keyCode == 54)
            craneX = Math.min(width - CRANE_WIDTH, craneX + 4);
        // Only one bomb falls at a time; clearing keyCode makes a held select drop only once.
        if ((keyCode == 5 || keyCode == 53) && bombY == 0) {
            keyCode = 0;
            bombX = craneX + CRANE_WIDTH / 2;
            bombY = CRANE_Y + 12;
        }

        int carWidth = carImages[0].getWidth();
        // A car spawns every max(20, 60 - 4 * level) frames: 60 at level 0, 40 at level 5, 20 from
        // level 10. Since timer starts at 0, the first car appears on the first frame.
        if (timer % Math.max(20, 60 - 4 * level) == 0 && cars < MAX_CARS) {
            // The car starts just beyond the edge it enters from.
            carX[cars] = flipped ? width : -carWidth;
            carHits[cars] = 0;
            carColour[cars++] = randomBelow(carImages.length);
        }
        // Runs backwards because removeCar moves the last car into slot i; that car has a higher
        // index, so it has already moved this frame.
        for (int i = cars - 1; i >= 0; i--) {
            carX[i] += flipped ? -speed : speed;
            if (flipped ? carX[i] < -carWidth : carX[i] > width) {
                removeCar(i);
                if (!godMode && !bonusRound)
                    lives--;
            }
        }

        if (bombY > 0) {
            // Starting at 52, the bomb reaches CAR_Y (276) after 38 frames, because 52 + 6 * 38 =
            // 280.
            bombY += 6;
            if (bombY >= CAR_Y) {
                for (int i = 0; i < cars; i++) {
                    // Only the first car whose span covers bombX takes the hit, because of the
                    // break below.
                    if (bombX >= carX[i] && bombX < carX[i] + carWidth) {
                        // Hits needed are 1 in a bonus round or with oneHitKill; otherwise 1 +
                        // level % 3: level 0 needs 1, level 1 needs 2, level 2 needs 3, level 3
                        // needs 1.
                        if (++carHits[i] >= (bonusRound || oneHitKill ? 1 : 1 + level % 3)) {
                            // Level 0 pays 10 per car and level 1 pays 20.
                            score += 10 * (level + 1);
                            coins += bonusRound ? 2 : 1;
                            carsWrecked++;
                            wrecked++;
                            removeCar(i);
                        }
                        break;
                    }
                }
                // A miss also returns the bomb to the crane.
                bombY = 0;
            }
        }

        if (++timer % FRAMES_PER_SECOND == 0)
            secondsPlayed++;
        // A campaign round ends when lives reach 0 or wrecked reaches 5 + level; if both happen on
        // the same frame, GAME_OVER wins.
        if (bonusRound ? timer >= BONUS_SECONDS * FRAMES_PER_SECOND : lives <= 0 || wrecked >= 5 + level) {
            result = bonusRound ? BONUS_OVER : lives <= 0 ? GAME_OVER : LEVEL_COMPLETE;
            changeState(4);
        }
    }

    /**
     * Moves the last car into slot i, so removal is constant time but car order changes.
     */
    private void removeCar(int i) {
        cars--;
        carX[i] = carX[cars];
        carHits[i] = carHits[cars];
        carColour[i] = carColour[cars];
    }

    public void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
    }

    public void paintMenu(Graphics graphics) {
        menu.paint(graphics);
    }

    public void paintOptions(Graphics graphics) {
        paintMenu(graphics);
    }

    public void paintGame(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0x6AA5D8);
        // Sky above ROAD_Y, then a 40 px road, then grass to the bottom.
        graphics.fillRect(0, 0, width, ROAD_Y);
        graphics.setColor(0x505050);
        graphics.fillRect(0, ROAD_Y, width, 40);
        graphics.setColor(0x3A7D2C);
        graphics.fillRect(0, ROAD_Y + 40, width, height - ROAD_Y - 40);

        graphics.setColor(0x303030);
        graphics.fillRect(0, CRANE_Y, width, 3);
        graphics.setColor(0xFFD040);
        graphics.fillRect(craneX, CRANE_Y - 4, CRANE_WIDTH, 10);
        graphics.setColor(0);
        if (bombY > 0) {
            graphics.fillArc(bombX - 5, bombY - 5, 10, 10, 0, 360);
        } else {
            // While bombY is 0, the bomb is drawn hanging under the centre of the crane.
            graphics.drawLine(craneX + CRANE_WIDTH / 2, CRANE_Y + 6, craneX + CRANE_WIDTH / 2, CRANE_Y + 8);
            graphics.fillArc(craneX + CRANE_WIDTH / 2 - 5, CRANE_Y + 8, 10, 10, 0, 360);
        }

        for (int i = 0; i < cars; i++) {
            Image car = (carHits[i] > 0 ? damagedImages : carImages)[carColour[i]];
            graphics.drawRegion(car, 0, 0, car.getWidth(), car.getHeight(), flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    carX[i], CAR_Y, Graphics.TOP | Graphics.LEFT);
        }

        // Seconds left are 20 - timer / 33; for example, timer 100 shows 17.
        String right = bonusRound ? words[2] + " " + (BONUS_SECONDS - timer / FRAMES_PER_SECOND) : words[1] + " " + lives;
        BitmapFont.drawText(textRenderer, words[0] + " " + score, graphics, 4, 4, true, 0);
        BitmapFont.drawText(textRenderer, right, graphics, width - 4, 4, true, 2);
        // Bonus levels are 0 or below, so bonus -4 is shown as 5.
        BitmapFont.drawText(textRenderer, words[3] + " " + (Math.abs(currentLevel) + 1), graphics, 4, 18, true, 0);
    }

    public void paintResult(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0x202B3D);
        graphics.fillRect(0, 0, width, height);
        BitmapFont.drawText(textRenderer, words[4 + result], graphics, progressWidth, halfHeight - 40, true, 1);
        BitmapFont.drawText(textRenderer, words[0] + " " + score, graphics, progressWidth, halfHeight - 10, true, 1);
        BitmapFont.drawText(textRenderer, words[7] + " " + coins, graphics, progressWidth, halfHeight + 10, true, 1);
        BitmapFont.drawText(textRenderer, words[8], graphics, progressWidth, halfHeight + 50, true, 1);
    }

    final int randomBelow(int n) {
        return random.nextInt(n);
    }

    /**
     * The record is 25 bytes: six ints, then splashSlot. Record 1 is overwritten once it exists.
     * Failures are printed, not thrown.
     */
    final void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedLevel);
            out.writeInt(savedScore);
            out.writeInt(bestScore);
            out.writeInt(carsWrecked);
            out.writeInt(coins);
            out.writeInt(secondsPlayed);
            out.writeByte(splashSlot);
            byte[] data = bytes.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
            // The first record added gets ID 1, so a next ID above 1 means record 1 exists.
            if (rs.getNextRecordID() > 1) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no record or when any store call fails.
     */
    private static byte[] readRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
            byte[] data = rs.getNextRecordID() > 1 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
