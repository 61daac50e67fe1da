/*
 * Checks the game's screens, scoring, saving and options by running the AAFlak88 MIDlet in
 * MicroEmulator's headless mode and driving it the way a user does. A single emulator and game are
 * started once per class, and all tests share them, along with the captured console output and the
 * static fields of AAFlak88 and ChanceRoll. Helpers reach private game fields through reflection
 * and send commands and keys directly. Most tests return to the main menu, screen 3, at their end
 * so the next test starts from there, and menu() restarts the MIDlet if a test has exited it.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * The game's jobs, run in MicroEmulator's headless mode with the record store in memory.
 */
public class AAFlak88Test
{
    /**
     * Holds everything printed to System.out since the class started; the Sound stub's "Sound:
     * play" lines are counted from it.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Records each screen number the game showed at startup, in order, such as "16,15,3 after a
     * sound".
     */
    static final StringBuffer startScreens = new StringBuffer();
    /**
     * Captured once at startup, because later tests can add a Continue entry to the menu.
     */
    static String startMenu;
    static AAFlak88 game;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        final PrintStream console = System.out;
        // Splits output between the buffer and the real console, so the tests can read it and it
        // still shows in the test log.
        System.setOut(new PrintStream(out, true)
        {
            public void write(byte[] b, int off, int len)
            {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        Headless.main(new String[] {"--usesystemclassloader", "AAFlak88"});
        // Starts at -2 so that the first screen the game sets is always recorded.
        int seen = -2;
        // Polls every 20 ms for up to 10 seconds until the main menu (screen 3) shows.
        for (long end = System.currentTimeMillis() + 10000; seen != 3 && System.currentTimeMillis() < end; Thread.sleep(20))
        {
            if (MIDletBridge.getCurrentMIDlet() instanceof AAFlak88)
            {
                game = (AAFlak88) MIDletBridge.getCurrentMIDlet();
                if (game.getScreen() != seen)
                {
                    seen = game.getScreen();
                    // A comma follows each screen except the last, so 16, then 15, then 3 gives
                    // "16,15,3".
                    startScreens.append(seen).append(seen == 3 ? "" : ",");
                    if (seen == 3)
                    {
                        startScreens.append(out.toString().indexOf("Sound: play") >= 0 ? " after a sound" : "");
                    }
                }
            }
        }
        startMenu = items((List) current());
    }

    // ── Helpers ──────────────────────────────────────────────

    /** The main menu of a running game, started again when it was exited. */
    static List menu() throws Exception
    {
        // Only true after a test has chosen Exit; initMIDlet starts a new instance, and skipSplash
        // points game at it.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof AAFlak88))
        {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            skipSplash();
        }
        if (game.getScreen() != 3)
        {
            game.setScreen(3);
        }
        return (List) current();
    }

    /** Releases a key on the company splash, once it shows, which skips to the main menu. */
    static void skipSplash() throws Exception
    {
        // Must come first, because current() and waitFor read the static game.
        game = (AAFlak88) MIDletBridge.getCurrentMIDlet();
        current();
        Thread.sleep(100);
        // The key goes through the emulator's display, as a real key release would, and is not
        // sent straight to the game.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Canvas.KEY_NUM5);
        waitFor(3);
    }

    /** What the display shows, once it shows the screen that the game last set. */
    static Displayable current() throws Exception
    {
        // Polls for up to 2 seconds (100 × 20 ms) until the display shows the game's private
        // currentScreen, then returns whatever shows, even if it never matched.
        for (int i = 0; i < 100 && Display.getDisplay(game).getCurrent() != get("currentScreen"); i++)
        {
            Thread.sleep(20);
        }
        return Display.getDisplay(game).getCurrent();
    }

    static void waitFor(int screen) throws Exception
    {
        // Waits up to 1 second (50 × 20 ms), then fails if the screen number still differs.
        for (int i = 0; i < 50 && game.getScreen() != screen; i++)
        {
            Thread.sleep(20);
        }
        assertEquals(screen, game.getScreen());
    }

    static String items(List list)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
        {
            sb.append(i == 0 ? "" : ", ").append(list.getString(i));
        }
        return sb.toString();
    }

    /** Picks a list entry, or presses the command with that label, as the user does. */
    static void choose(String label) throws Exception
    {
        Displayable d = current();
        if (d instanceof List)
        {
            List list = (List) d;
            for (int i = 0; i < list.size(); i++)
            {
                if (list.getString(i).equals(label))
                {
                    list.setSelectedIndex(i, true);
                    // Sends the select straight to the game's commandAction, bypassing the
                    // display.
                    game.commandAction(List.SELECT_COMMAND, list);
                    return;
                }
            }
        }
        // A List with no matching entry falls through here, so a command such as Back is still
        // found on a List. getCommands is MicroEmulator's private method that returns the Vector
        // of added commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++)
        {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label))
            {
                game.commandAction(c, d);
                return;
            }
        }
        fail("no " + label + " on " + d);
    }

    static String formText() throws Exception
    {
        Form form = (Form) current();
        // Reads the last item, which these forms use for their text.
        return ((StringItem) form.get(form.size() - 1)).getText();
    }

    /** A new game whose loop stands still, so that the test moves it frame by frame. */
    static void newGame() throws Exception
    {
        menu();
        choose("New game");
        waitFor(2);
        // After this, the loop stops advancing. Each frame() call then draws one frame and also
        // moves planes on, as the lives test shows.
        AAFlak88.drawEnabled = false;
        // Waits two frame periods so that any frame already running finishes before the planes are
        // cleared.
        Thread.sleep(2 * AAFlak88.frameDelay);
        set("planeActive", new boolean[9]);
    }

    /**
     * Reads a private field of the current game; int fields come back as Integer.
     */
    static Object get(String name) throws Exception
    {
        Field f = AAFlak88.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    /**
     * Field.set unwraps an Integer into an int field, so callers pass new Integer(n).
     */
    static void set(String name, Object value) throws Exception
    {
        Field f = AAFlak88.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    static int score() throws Exception
    {
        return ((Integer) get("score")).intValue();
    }

    static int lives() throws Exception
    {
        return ((Integer) get("lives")).intValue();
    }

    /**
     * Fills slot i of three parallel arrays; newGame gives them 9 slots.
     */
    static void plane(int i, int x, int height) throws Exception
    {
        ((boolean[]) get("planeActive"))[i] = true;
        ((int[]) get("planeX"))[i] = x;
        ((int[]) get("planeHeight"))[i] = height;
    }

    static boolean planeActive(int i) throws Exception
    {
        return ((boolean[]) get("planeActive"))[i];
    }

    /** Makes the aim rolls certain: every draw of ChanceRoll's Random gives this value. */
    static void draws(final int value) throws Exception
    {
        // The field is static, so the fixed value stays in place across later tests until it is
        // replaced. Only the no-argument nextInt() is overridden.
        Field f = ChanceRoll.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random()
        {
            public int nextInt()
            {
                return value;
            }
        });
    }

    static Image frame()
    {
        Image image = Image.createImage(176, 208);
        game.paintScreen(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare against plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static int sounds()
    {
        // Counts over all output since startup, so tests compare a count taken before an action
        // with one taken after it.
        String s = out.toString();
        int n = 0;
        for (int i = s.indexOf("Sound: play"); i >= 0; i = s.indexOf("Sound: play", i + 1))
        {
            n++;
        }
        return n;
    }

    // ── The jobs ─────────────────────────────────────────────

    @Test
    public void startShowsBothSplashesThenTheMainMenu() throws Exception
    {
        assertEquals("16,15,3 after a sound", startScreens.toString());
        assertEquals("AA Flak 88", menu().getTitle());
        assertEquals("New game, High score, Instructions, About, Options, Exit", startMenu);
    }

    @Test
    public void newGameScoresHitsAndCostsMisses() throws Exception
    {
        newGame();
        draws(0);
        plane(0, 10, 100);
        game.handleKey(Canvas.KEY_NUM7);
        // Plane at x 10, height 100 is in row 2 (height ≥ 85), column 0 (x ≤ 36): cell 6, key 7. A
        // hit adds 3 + row², that is 3 + 4, to the score of 10.
        assertEquals(10 + 3 + 2 * 2, score());
        assertFalse(planeActive(0));
        assertEquals(0xFF4500, pixel(frame(), 15, 105));
        for (int i = 0; i < 6; i++)
        {
            frame();
        }
        // Six more frames pass, and this pixel reads white.
        assertEquals(0xFFFFFF, pixel(frame(), 14, 145));

        plane(1, 120, 100);
        game.handleKey(Canvas.KEY_NUM7);
        // Key 7 hits nothing now, because plane 1 sits in cell 8; the miss costs one point, 17 →
        // 16.
        assertEquals(16, score());
        assertTrue(planeActive(1));
        plane(0, 10, 10);
        game.handleKey(Canvas.KEY_NUM9);
        // Key 9 hits plane 1 in cell 8 (row 2), adding 7: 16 → 23, while plane 0 in cell 0 is left
        // alone.
        assertEquals("a plane elsewhere costs nothing", 16 + 3 + 2 * 2, score());
        assertTrue(planeActive(0));
        draws(99);
        game.handleKey(Canvas.KEY_NUM9);
        // No plane is left in cell 8, so the shot only costs a point: 23 → 22.
        assertEquals(22, score());
    }

    @Test
    public void planesThatGetThroughCostLivesUntilTheGameIsOver() throws Exception
    {
        newGame();
        // Height -15 is below every row, and one frame lets the plane through.
        plane(0, 50, -15);
        frame();
        assertEquals(2, lives());
        assertFalse(planeActive(0));

        AAFlak88.highScore = 5;
        set("score", new Integer(30));
        plane(0, 50, -15);
        plane(1, 100, -15);
        Image image = frame();
        assertEquals(0, lives());
        assertEquals(0x8B0000, pixel(image, 88, 104));
        // Gives the game time to store the new high score.
        Thread.sleep(500);
        assertEquals(30, AAFlak88.highScore);
        RecordStore rs = RecordStore.openRecordStore("AAFlak88", false);
        // The score is kept in the first byte of record 1.
        assertEquals(30, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        game.handleKey(Canvas.KEY_NUM1);
        // The first key leaves the game over screen at 2; after two seconds, the same key returns
        // to the menu.
        assertEquals(2, game.getScreen());
        Thread.sleep(2000);
        game.handleKey(Canvas.KEY_NUM1);
        assertEquals(3, game.getScreen());
        assertEquals("New game", ((List) current()).getString(0));
    }

    @Test
    public void keyZeroPausesAndResumesAndHidingPauses() throws Exception
    {
        // Uses no newGame here, so the loop keeps running and planes keep moving.
        menu();
        choose("New game");
        waitFor(2);
        Thread.sleep(300);
        game.handleKey(Canvas.KEY_NUM0);
        Thread.sleep(300);
        // Copied, because the game keeps writing into the same array.
        int[] heights = (int[]) ((int[]) get("planeHeight")).clone();
        int before = score();
        // A fire key while paused must neither move planes nor change the score.
        game.handleKey(Canvas.KEY_NUM5);
        Thread.sleep(400);
        assertArrayEquals(heights, (int[]) get("planeHeight"));
        assertEquals(before, score());
        assertEquals(0xFFFF00, pixel(frame(), 85, 85));
        game.handleKey(Canvas.KEY_NUM0);
        Thread.sleep(400);
        assertFalse(java.util.Arrays.equals(heights, (int[]) get("planeHeight")));

        Displayable screen = current();
        // Showing another screen, like an incoming call, hides the canvas; when it comes back, the
        // game stays paused.
        Display.getDisplay(game).setCurrent(new Form("Call"));
        Thread.sleep(300);
        Display.getDisplay(game).setCurrent(screen);
        Thread.sleep(300);
        assertEquals(0xFFFF00, pixel(frame(), 85, 85));
        // Unpauses, then goes back to the menu so later tests start from the menu.
        game.handleKey(Canvas.KEY_NUM0);
        game.setScreen(3);
    }

    @Test
    public void rightSoftKeySavesAndContinueResumesAlsoAfterARestart() throws Exception
    {
        newGame();
        AAFlak88.level = 4;
        set("score", new Integer(23));
        set("lives", new Integer(2));
        // Key code -7 is the right soft key here; it saves and leaves for the menu, which then
        // offers Continue.
        game.handleKey(-7);
        assertEquals("Continue", menu().getString(0));
        Thread.sleep(300);
        // Overwrites the live values, so Continue must bring back the saved ones and not keep what
        // is in memory.
        AAFlak88.level = 0;
        set("score", new Integer(1));
        set("lives", new Integer(1));
        choose("Continue");
        waitFor(2);
        assertEquals("4 23 2", AAFlak88.level + " " + score() + " " + lives());

        game.handleKey(-7);
        Thread.sleep(300);
        AAFlak88 before = game;
        choose("Exit");
        // level is static and lasts into the new instance, so it is cleared; only the saved record
        // can bring back 4.
        AAFlak88.level = 0;
        menu();
        assertNotSame(before, game);
        choose("Continue");
        waitFor(2);
        assertEquals("4 23 2", AAFlak88.level + " " + score() + " " + lives());
        game.setScreen(3);
    }

    @Test
    public void highScoreShowsTheScoreAndResetAsksFirst() throws Exception
    {
        AAFlak88.highScore = 42;
        menu();
        choose("High score");
        assertEquals("High score: 42", formText());
        choose("Reset");
        assertEquals("Reset the high score?", formText());
        choose("No");
        assertEquals("High score: 42", formText());
        choose("Reset");
        choose("Yes");
        assertEquals("High score: 0", formText());
        RecordStore rs = RecordStore.openRecordStore("AAFlak88", false);
        // Confirming Yes writes 0 into the stored record, not only into the field.
        assertEquals(0, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        choose("Back");
        assertEquals("AA Flak 88", current().getTitle());
    }

    @Test
    public void instructionsAndAboutShowTheirTexts() throws Exception
    {
        menu();
        choose("Instructions");
        assertEquals("Instructions", current().getTitle());
        assertTrue(formText().indexOf("1-9 fire flak into the 3x3 grid") >= 0);
        choose("Back");
        choose("About");
        // The Alert is not the game's currentScreen, so current() would not match it; the display
        // is read directly after a pause.
        Thread.sleep(300);
        Alert about = (Alert) Display.getDisplay(game).getCurrent();
        assertEquals("About", about.getTitle());
        assertTrue(about.getString().startsWith("AA Flak 88"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, about);
        assertEquals("AA Flak 88", current().getTitle());
    }

    @Test
    public void soundOptionIsKeptAndSilencesTheGame() throws Exception
    {
        menu();
        choose("Options");
        List options = (List) current();
        assertEquals("Sound", options.getString(0));
        options.setSelectedIndex(0, false);
        choose("Back");
        // Sets the flag in memory only. The list still shows Sound unchecked, so it doesn't follow
        // this flag.
        AAFlak88.optionFlags[0] = true;
        choose("Options");
        assertFalse(((List) current()).isSelected(0));
        choose("Back");

        newGame();
        // No plane is active, so key 1 is a miss; with sound off, no line is printed.
        draws(99);
        int before = sounds();
        game.handleKey(Canvas.KEY_NUM1);
        Thread.sleep(300);
        assertEquals(before, sounds());

        menu();
        choose("Options");
        ((List) current()).setSelectedIndex(0, true);
        choose("Back");
        newGame();
        game.handleKey(Canvas.KEY_NUM1);
        Thread.sleep(300);
        // With sound back on, the same miss plays exactly one sound.
        assertEquals(before + 1, sounds());
        game.setScreen(3);
    }

    // ── The rules that the jobs rest on ──────────────────────

    @Test
    public void getStringReadsEachEncoding() throws Exception
    {
        byte[] saved = AAFlak88.stringData;
        try
        {
            byte[][] entries = {"Flak".getBytes("ISO-8859-1"), "Fl\u00e4k".getBytes("UTF-16LE"), "Fl\u00e4k".getBytes("UTF-8")};
            for (int encoding = 0; encoding < 3; encoding++)
            {
                byte[] entry = entries[encoding];
                // Builds one entry: byte 0 holds the encoding index (0 ISO-8859-1, 1 UTF-16LE, 2
                // UTF-8), byte 3 the start offset 7, byte 5 the end offset, with the text copied
                // from byte 7. For "Fläk" in UTF-16LE, 8 bytes, the end is 15.
                byte[] data = new byte[7 + entry.length];
                data[0] = (byte) encoding;
                data[3] = 7;
                data[5] = (byte) (7 + entry.length);
                System.arraycopy(entry, 0, data, 7, entry.length);
                AAFlak88.stringData = data;
                assertEquals(encoding == 0 ? "Flak" : "Fl\u00e4k", AAFlak88.getString(0));
            }
        }
        finally
        {
            AAFlak88.stringData = saved;
        }
    }

    @Test
    public void eachKeyHitsOnlyItsOwnCell() throws Exception
    {
        // the columns end at x 36 and 90, the rows at heights -14, 45 and 85; 45 itself is in no row
        int[] xs = {36, 37, 89, 90};
        int[] heights = {-15, -14, 44, 45, 46, 84, 85};
        newGame();
        draws(0);
        for (int i = 0; i < xs.length * heights.length; i++)
        {
            int x = xs[i % xs.length];
            int height = heights[i / xs.length];
            // Expected row: below -14 or exactly 45 is none. For example, x 37 and height 44 give
            // row 0, column 1, target 1, key 2.
            int row = height < -14 || height == 45 ? -1 : height < 45 ? 0 : height < 85 ? 1 : 2;
            int target = row < 0 ? -1 : row * 3 + (x <= 36 ? 0 : x < 90 ? 1 : 2);
            for (int cell = 0; cell < 9; cell++)
            {
                set("planeActive", new boolean[9]);
                plane(0, x, height);
                set("score", new Integer(50));
                game.handleKey(Canvas.KEY_NUM1 + cell);
                boolean hit = cell == target;
                assertEquals("plane at " + x + "," + height + " key " + (cell + 1), hit, !planeActive(0));
                // A hit from 50 gives 53 + row², so key 8 (row 2) gives 57; any other key costs
                // one point, giving 49.
                assertEquals(hit ? 53 + (cell / 3) * (cell / 3) : 49, score());
            }
        }
        game.setScreen(3);
    }

    @Test
    public void aLevelEndsAfterItsPlanesAndSpeedsUpToLevelEleven() throws Exception
    {
        newGame();
        draws(0);
        set("planesLeft", new Integer(1));
        plane(0, 10, 10);
        game.handleKey(Canvas.KEY_NUM1);
        // Hitting the last plane of level 0 gives level 1 with a frame delay of 142 and 12 planes.
        assertEquals("1 142 12", AAFlak88.level + " " + AAFlak88.frameDelay + " " + get("planesLeft"));

        AAFlak88.level = 11;
        set("planesLeft", new Integer(1));
        plane(0, 10, 10);
        game.handleKey(Canvas.KEY_NUM1);
        // At level 11, the level stays 11, with a delay of 62 and 32 planes.
        assertEquals("11 62 32", AAFlak88.level + " " + AAFlak88.frameDelay + " " + get("planesLeft"));
        game.setScreen(3);
    }

    @Test
    public void chanceRollHitsBelowItsPercent() throws Exception
    {
        ChanceRoll half = new ChanceRoll(50);
        ChanceRoll wrapped = new ChanceRoll(150);
        // A draw of -148 hits for both, and 50 misses for both, so on these draws the 150 roll
        // acts like the 50 one.
        draws(-148);
        assertTrue(half.roll());
        assertTrue(wrapped.roll());
        draws(50);
        assertFalse(half.roll());
        assertFalse(wrapped.roll());
    }
}
