/*
 * Runs a 3x3 grid anti-aircraft game as a MIDlet, with menus built from integer layout tables,
 * strings taken from a packed language resource, progress and settings kept in a record store, and
 * short sound clips. The constructor and initialize load strings, images, saved high score,
 * options and the finished flag, then pick the layout table. setScreen tears down the old screen
 * in leaveScreen and builds the new one in enterScreen through buildScreen, while commandAction
 * and handleCommand move through a stack of screen ids. On game screen 2, tick spawns planes,
 * handleKey aims and fires, and paintScreen both draws and advances every moving object, so the
 * pace follows the paint rate.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds all menu and game state in one class. The public tick, handleKey, onKeyReleased,
 * paintScreen and getScreen methods let code outside this class drive it. The static access
 * methods at the end give helper classes a way to reach the private save methods.
 */
public class AAFlak88 extends MIDlet implements CommandListener {

	// ── General ──────────────────────────────────────────────
	private int screen;

	/**
	 * Exists only while a list screen is current: buildScreen creates it and leaveScreen sets it
	 * back to null.
	 */
	private List menuList;

	/**
	 * The last displayable that enterScreen showed. commandAction ignores events from any other
	 * displayable. handleKey and togglePause cast it to Canvas, so on screen 2 it must be one.
	 */
	private Displayable currentScreen;

	// ── Image storage ────────────────────────────────────────
	private Image[] images;

	// ── Game state flags ─────────────────────────────────────
	public static boolean gameRunning = false;

	/**
	 * Cleared while paused, at game over and when leaving screen 2. handleKey repaints only while
	 * it is set.
	 */
	public static boolean drawEnabled = false;

	// ── Chance / random‑action helper ────────────────────────
	private ChanceRoll aimMeter;

	/**
	 * When false, movePlane skips the vertical step. Each aim key clears it and paintScreen sets
	 * it again after one frame, so planes hold still for one frame per shot.
	 */
	private boolean animating = true;

	// ── Sound ────────────────────────────────────────────────
	private Sound[] sounds = new Sound[6];

	// ── Game variables ───────────────────────────────────────
	static int level = 0; // 0‑11

	/**
	 * 16-bit value kept as two little-endian bytes in record 1.
	 */
	static int highScore = 0;

	/**
	 * Element 0 turns sound on or off for playSound. It is stored in record 3 and defaults to on.
	 */
	public static boolean[] optionFlags = new boolean[1];

	/**
	 * Set when screen 3 is left with item 0 selected and no finished game; enterScreen then loads
	 * saved progress instead of calling resetGame.
	 */
	static boolean canContinue = false;

	/**
	 * Once set, handleKey does nothing but return to screen 3, and only after keyLocked has been
	 * cleared.
	 */
	static boolean gameOver = false;

	/**
	 * resetGame sets it; within this class only setKeyLocked clears it.
	 */
	private boolean keyLocked = true;

	/**
	 * A one-element array, so that the array readFlags returns can replace it. It is stored in
	 * record 7 and chooses which layout table the menus use.
	 */
	private static boolean[] gameFinished = { true };

	// ── Plane logic ──────────────────────────────────────────
	private static int planesLeft = 10;

	/**
	 * levelUp lowers it by 8 per level, so it runs from 150 at level 0 down to 62 at level 11.
	 */
	public static int frameDelay = 150;

	/**
	 * Indexed by level (0 to 11). tick draws a wave size from 1 up to this value, so level 0 sends
	 * 1 to 3 planes at a time.
	 */
	private static final int[] spawnRanges = { 3, 5, 5, 4, 4, 5, 6, 7, 7, 6, 8, 8 };

	/**
	 * Nine plane slots. Each x comes from pickSpawnX and lies in 0..125.
	 */
	private int[] planeX = new int[9];

	/**
	 * Screen y of each plane. It starts at 140 and falls each frame; below -14 the plane has got
	 * through.
	 */
	private int[] planeHeight = new int[9];

	/**
	 * Marks which of the nine slots hold a live plane; a cleared slot keeps its old x and height.
	 */
	private boolean[] planeActive = new boolean[9];

	/**
	 * 0 or 1, used as the index into planeSprites.
	 */
	private int[] planeType = new int[9];

	/**
	 * One sprite per plane type, shared by all planes of that type, so each plane repositions it
	 * just before drawing.
	 */
	private FrameSprite[] planeSprites = new FrameSprite[2];

	/**
	 * While false, the next tick spawns a plane and sets it again. It is released once the
	 * cooldown reaches zero and spawns are still pending.
	 */
	private boolean spawnLocked = false;

	/**
	 * Count of live planes. When it and pendingSpawns are both zero, tick starts a new wave.
	 */
	private static int activePlanes = 0;

	/**
	 * Planes still to come in the current wave.
	 */
	private static int pendingSpawns = 0;

	/**
	 * Ticks left before the next spawn can be released; each spawn sets it to 12.
	 */
	private static int spawnCooldown = 0;

	/**
	 * pickSpawnX keeps each new x at least 15 pixels away from this value.
	 */
	private static int lastSpawnX = 0;

	/**
	 * Counts first draws of pickSpawnX below 60; highCount counts the others. Both reset when this
	 * reaches 2.
	 */
	private static int lowCount = 0;

	private static int highCount = 0;

	/**
	 * Nine-frame sprite whose frame number equals the grid cell it shows.
	 */
	private FrameSprite crosshair;

	/**
	 * Cell the crosshair now shows, in row-major order: column = cell % 3, row = cell / 3.
	 */
	private int selectedCell = 0;

	/**
	 * Cell picked by the last key from 1 to 9.
	 */
	private int targetCell = 0;

	/**
	 * targetCol and targetRow hold the column and row of targetCell.
	 */
	private int targetCol = 1;

	private int targetRow = 1;

	/**
	 * cursorCol and cursorRow hold the crosshair's current column and row, which moveCursor steps
	 * toward the target.
	 */
	private int cursorCol = 1;

	private int cursorRow = 1;

	/**
	 * stepCol and stepRow are each -1, 0 or 1: the direction of one cursor step on each axis.
	 */
	private int stepCol = 0;

	private int stepRow = 0;

	/**
	 * Set by each aim key; moveCursor applies the one-frame snap offset when the cursor reaches
	 * the target, then clears it.
	 */
	private boolean aimPending = false;

	// ── Explosion logic ──────────────────────────────────────
	private FrameSprite[] blackExplosions = new FrameSprite[3];

	/**
	 * Hit explosions, one sprite per grid row, like blackExplosions.
	 */
	private FrameSprite[] explosions = new FrameSprite[3];

	/**
	 * Position of the most recent plane hit. Every hit-mode burst is drawn here.
	 */
	private int explosionX = 0;

	private int explosionY = 0;

	/**
	 * offsetX and offsetY are the random jitter for miss bursts, chosen at frame 0. All active
	 * slots share it. Java's % keeps the sign, so offsetX falls in -22..22 and offsetY in -25..25.
	 */
	private int offsetX = 0;

	private int offsetY = 0;

	/**
	 * Count of busy explosion slots, 0 to 5.
	 */
	private static int activeExplosions = 0;

	/**
	 * Grid cell of each of the five burst slots.
	 */
	private int[] explosionCells = new int[5];

	/**
	 * Current frame (0 to 2) of each burst slot.
	 */
	private int[] explosionFrames = new int[5];

	/**
	 * Marks which of the five burst slots are in use.
	 */
	private boolean[] explosionActive = new boolean[5];

	// ── Parachutist logic ────────────────────────────────────
	private FrameSprite[] parachutists = new FrameSprite[3];

	/**
	 * parachutistX and parachutistY give each jumper's screen position; there are three slots.
	 */
	private int[] parachutistX = new int[3];

	private int[] parachutistY = new int[3];

	/**
	 * Frames spent in the slow middle stage of the descent, capped at 3.
	 */
	private int[] parachutistSteps = new int[3];

	/**
	 * Marks which of the three jumper slots are in use.
	 */
	private boolean[] parachutistActive = new boolean[3];

	/**
	 * Grid row of the hit that dropped this jumper, used as the index into parachutists.
	 */
	private int[] parachutistRow = new int[3];

	/**
	 * Slot hint for dropParachutist. dropParachutist advances it and paintParachutists moves it
	 * back, never below 0.
	 */
	private static int nextParachutist = 0;

	/**
	 * Set by a hit. While set, every active burst slot draws the hit explosion at
	 * explosionX/explosionY. The first hit burst that ends clears it.
	 */
	private boolean explosionMode = false;

	// ── Scoring ──────────────────────────────────────────────
	private FrameSprite scoreDigits = null;

	/**
	 * Starts at 10. A miss costs one point, and a miss at 0 ends the game.
	 */
	private int score = 10;

	/**
	 * Life count, starting at 3. A plane that gets through takes one, and losing the last ends the
	 * game.
	 */
	private int lives = 3;

	// ── Misc ─────────────────────────────────────────────────
	static int shakeTimer = 0;

	/**
	 * Set while the game is paused; togglePause flips it together with drawEnabled.
	 */
	boolean paused = false;

	/**
	 * Makes loadSprites run only once, the first time screen 3 is left.
	 */
	boolean spritesLoaded = false;

	/**
	 * Cleared on every game key, so the miss penalty, which both handleKey and checkHit can apply,
	 * is taken at most once per press.
	 */
	boolean penaltyApplied = false;

	/**
	 * Queues sounds for playSound; it is built in initialize after loadSounds.
	 */
	SoundPlayer soundPlayer = null;

	Object lock = new Object();

	/**
	 * Shared by spawning, spawn x, burst jitter and parachutist placement.
	 */
	Random random = new Random();

	// ── Menu structure ───────────────────────────────────────
	private Form form;

	/**
	 * Runs parallel to the items of menuList: entry i holds the 14-bit command id that selecting
	 * item i sends to handleCommand.
	 */
	private Vector selectionIds;

	/**
	 * Saved per-screen values packed as (screenId << 8) | flag, where the flag holds a list's last
	 * selected index.
	 */
	private Vector menuCommands;

	/**
	 * Screen ids pushed on forward navigation and popped by back commands.
	 */
	private Vector screenStack;

	/**
	 * Flags word of the last form, list or game entry buildScreen read. leaveScreen uses its low
	 * nibble to know what to tear down.
	 */
	private int screenFlags;

	// Menu layout tables – with and without Continue
	private int[] layoutWithContinue = { 374, 0, 16774, 1, 48, 4098, 417, 4, 16777251, 4, 433, 5, 278579, 1029,
			50380835, 1029, 401, 17, -16776907, 17, 33620451, 17, 16859427, 17, 7186, 3, -16744171, 1027,
			-16744187, 1027, -16695067, 1027, -16711467, 1027, -16777035, 2051, -16596747, 1027, -16744251, 3,
			7474, 11, 16777251, 11, -16580267, 1035, 49152048, 1039, 32768240, 1040 };

	/**
	 * Matches layoutWithContinue except that it lacks one (flags, target) pair; it is used once
	 * gameFinished[0] is true.
	 */
	private int[] layoutWithoutContinue = { 374, 0, 16774, 1, 48, 4098, 417, 4, 16777251, 4, 433, 5, 278579, 1029, 50380835,
			1029, 401, 17, -16776907, 17, 33620451, 17, 16859427, 17, 7186, 3, -16744187, 1027, -16695067, 1027,
			-16711467, 1027, -16777035, 2051, -16596747, 1027, -16744251, 3, 7474, 11, 16777251, 11, -16580267,
			1035, 49152048, 1039, 32768240, 1040 };

	/**
	 * Set to null while screen 2 runs and restored when it is left. buildScreen walks it, so it
	 * must be non-null whenever a screen is built.
	 */
	private int[] layout = null;

	/**
	 * Byte 0 gives the text encoding, followed by a table of 16-bit little-endian offsets;
	 * getString slices entries out of it.
	 */
	public static byte[] stringData;

	/**
	 * Loads the English string table and quits if it is missing, then runs initialize and loads
	 * images 0 to 3. An image that fails to load stays null.
	 */
	public AAFlak88() {
		System.out.println("Compiled on 05/21/03 11:54:07");
		// The table is static, so a second instance reuses strings that were already loaded.
		if (stringData == null) {
			loadStrings("en");
			if (stringData == null)
				destroyApp(true);
		}
		// -1 matches no case in leaveScreen, so the first setScreen has nothing to tear down.
		screen = -1;
		initialize();
		screenStack = new Vector();
		menuCommands = new Vector();
		// Used by index: 0 sky, 1 ground, 2 life icon, 3 pause overlay; buildScreen also picks
		// items from it.
		images = new Image[4];
		for (int i = 0; i < 4; i++) {
			try {
				images[i] = Image.createImage("/images/" + i + ".png");
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Sets the start-up flags, seeds the spawn position and aim helper, reads saved settings,
	 * picks the layout and prepares sound.
	 */
	private void initialize() {
		// Enable drawing
		gameRunning = true;
		drawEnabled = true;
		// Seeds lastSpawnX; this also adds to lowCount or highCount.
		lastSpawnX = pickSpawnX();
		
		aimMeter = new ChanceRoll(50);
		byte[] highScoreData = new byte[2];
		// Sound starts on, so it stays on if the reads below fail.
		for (int i = 0; i < 1; i++)
			optionFlags[i] = true; // default all options ON
		// readRecord throws when the store or record is missing, and this catch handles it.
		// highScoreData then stays zeroed, so the high score is 0 and gameFinished keeps its true
		// default.
		try {
			highScoreData = readRecord(1, 2);
			optionFlags = readFlags(3, 1);
			gameFinished = readFlags(7, 1);
		} catch (Exception ex) {
			optionFlags[0] = true;
		}
		// (b + 256) % 256 turns a signed byte into 0..255. For example, bytes {0x2C, 0x01} give
		// 0x012C = 300.
		highScore = ((highScoreData[1] + 256) % 256) << 8 | ((highScoreData[0] + 256) % 256);
		if (gameFinished[0])
			layout = layoutWithoutContinue;
		else
			layout = layoutWithContinue;
		// Sounds load before SoundPlayer is built from this instance.
		loadSounds();
		soundPlayer = new SoundPlayer(this);
	}

	/**
	 * Restores the values of a new game and gives each per-object array a fresh allocation.
	 * Sprites, the high score and the layout are left as they are.
	 */
	private void resetGame() {
		level = 0;
		lives = 3;
		score = 10;
		frameDelay = 150;
		planesLeft = 10;
		paused = false;
		drawEnabled = true;
		gameOver = false;
		keyLocked = true;
		planeX = new int[9];
		planeHeight = new int[9];
		planeActive = new boolean[9];
		planeType = new int[9];
		spawnLocked = false;
		activePlanes = 0;
		pendingSpawns = 0;
		spawnCooldown = 0;
		lastSpawnX = 0;
		explosionX = 0;
		explosionY = 0;
		offsetX = 0;
		offsetY = 0;
		activeExplosions = 0;
		explosionCells = new int[5];
		explosionFrames = new int[5];
		explosionActive = new boolean[5];
		parachutistX = new int[3];
		parachutistY = new int[3];
		parachutistSteps = new int[3];
		parachutistActive = new boolean[3];
		parachutistRow = new int[3];
		nextParachutist = 0;
		System.gc();
	}

	/**
	 * Opens on screen 16, whose paint shows the start splash image.
	 */
	protected void startApp() {
		setScreen(16);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	// ── Getters ──────────────────────────────────────────────
	public int getScreen() {
		return screen;
	}

	// ── Command / navigation handling ────────────────────────

	public void commandAction(Command c, Displayable d) {
		// Drops events from screens that are no longer current, for example alerts shown through
		// showScreen.
		if (d != currentScreen)
			return;
		// List picks use the id stored for that item. Other commands carry their id in the
		// priority field built by buildScreen, and the 0x3FFF mask keeps its 14 bits.
		if (c == List.SELECT_COMMAND) {
			int id = ((Integer) selectionIds.elementAt(menuList.getSelectedIndex())).intValue();
			handleCommand(id & 0x3FFF, false);
		} else {
			handleCommand(c.getPriority() & 0x3FFF, c.getCommandType() == Command.BACK);
		}
	}

	/**
	 * Linear search: >>> 8 recovers the screen id from each packed entry. Returns -1 if none
	 * matches.
	 */
	private int indexOfCommand(int id) {
		for (int i = 0; i < menuCommands.size(); i++) {
			if (((Integer) menuCommands.elementAt(i)).intValue() >>> 8 == id)
				return i;
		}
		return -1;
	}

	/**
	 * Adds the entry or overwrites an existing one. flag must be below 256, or it spills into the
	 * id bits.
	 */
	private void setCommand(int id, int flag) {
		int entry = flag | (id << 8);
		int idx = indexOfCommand(id);
		if (idx == -1)
			menuCommands.addElement(new Integer(entry));
		else
			menuCommands.setElementAt(new Integer(entry), idx);
	}

	/**
	 * Returns 0 for a screen with no saved entry, so lists start on their first item.
	 */
	private int getCommandFlag(int id) {
		int idx = indexOfCommand(id);
		if (idx == -1)
			return 0;
		return ((Integer) menuCommands.elementAt(idx)).intValue() & 0xFF;
	}

	public void pushScreen(int s) {
		screenStack.addElement(new Integer(s));
	}

	/**
	 * Returns the most recently pushed id. On an empty stack lastElement throws
	 * NoSuchElementException.
	 */
	private int popScreen() {
		int s = ((Integer) screenStack.lastElement()).intValue();
		screenStack.removeElement(screenStack.lastElement());
		return s;
	}

	// ── Screen construction & transitions ────────────────────
	public void setScreen(int newScreen) {
		// Leave must run first, because it reads the old screen's list and flags before they are
		// replaced.
		leaveScreen();
		screen = newScreen;
		enterScreen();
	}

	/**
	 * Walks layout as (flags, targetId) pairs, in order, and uses those whose low 10 bits of
	 * targetId equal target. The low nibble of flags picks the kind: 0 game canvas, 1 form, 2
	 * list, 3 command, 5 item, 6 alert. Commands and items attach to the screen or list made
	 * earlier in the walk, so that entry must come first. Bits 10 to 13 of targetId are copied
	 * into the generated command ids.
	 */
	private Displayable buildScreen(int target) {
		Displayable result = null;
		// When a paused game is resumed, drawEnabled stays off.
		if (target == 2) {
			gameRunning = true;
			if (!paused)
				drawEnabled = true;
		}
		for (int i = 0; i < layout.length; i += 2) {
			int flags = layout[i];
			int targetId = layout[i + 1];
			if (target != (targetId & 0x03FF))
				continue;
			switch (flags & 0x0F) {
			// screenFlags records the game entry too, so leaveScreen does not treat it as a form
			// or list.
			case 0:
				result = new GameScreen(this, flags >>> 14,
						(targetId & 0x3C00) | ((flags >> 4) & 0x03FF));
				screenFlags = flags;
				break;
			case 1:
				// Bits 4 to 13 of flags index the title string.
				form = new Form(getString((flags >> 4) & 0x03FF));
				result = form;
				result.setCommandListener(this);
				screenFlags = flags;
				break;
			case 2:
				int listType;
				// Bits 4 to 7 choose the list type, and bits 8 to 17 index the title.
				switch ((flags >> 4) & 0x0F) {
				case 1:
					listType = Choice.IMPLICIT;
					break;
				case 2:
					listType = Choice.EXCLUSIVE;
					break;
				case 3:
					listType = Choice.MULTIPLE;
					break;
				default:
					listType = 0;
					break;
				}
				menuList = new List(getString((flags >> 8) & 0x03FF), listType);
				selectionIds = new Vector();
				result = menuList;
				result.setCommandListener(this);
				screenFlags = flags;
				break;
			case 3:
				int cmdType;
				// Bit 24 picks BACK or SCREEN. The priority packs bits 25 and up at bit 13, the
				// 0x3C00 bits of targetId and bits 14 to 23 as the target. For example, with
				// 0x0400 set and target 5, handleCommand gets 0x405, pushes the current screen and
				// goes to screen 5.
				switch ((flags >> 24) & 0x01) {
				case 0:
					cmdType = Command.SCREEN;
					break;
				case 1:
					cmdType = Command.BACK;
					break;
				default:
					cmdType = Command.SCREEN;
					break;
				}
				result.addCommand(new Command(getString((flags >> 4) & 0x03FF), cmdType,
						((flags >>> 25) << 13) | (targetId & 0x3C00) | ((flags >> 14) & 0x03FF)));
				break;
			case 5:
				// Item appended to the current form or list
				Image img = null;
				// The top byte is an image index; 255 means no image.
				if ((flags >>> 24) != 255)
					img = images[flags >>> 24];
				if (form != null) {
					if (img != null)
						form.append(img);
					else
						form.append(getString((flags >> 4) & 0x03FF));
				} else if (menuList != null) {
					// Each list item also records the id it sends, made from bits 14 to 23 of
					// flags plus the 0x3C00 bits of targetId.
					menuList.append(getString((flags >> 4) & 0x03FF), img);
					selectionIds.addElement(new Integer(((flags >> 14) & 0x03FF) | (targetId & 0x3C00)));
				}
				break;
			case 6:
				Alert alert = new Alert(getString((flags >> 4) & 0x03FF));
				alert.setString(getString((flags >> 14) & 0x03FF));
				// The top byte times 50 gives milliseconds, so 40 gives 2000 ms. Zero means the
				// alert waits until dismissed.
				int timeout = (flags >>> 24) * 50;
				alert.setTimeout(timeout != 0 ? timeout : Alert.FOREVER);
				result = alert;
				break;
			}
		}
		// For implicit lists this restores the index that leaveScreen saved, clamped to the last
		// item.
		if (result instanceof List && ((screenFlags >> 4) & 0x0F) == 1) {
			// Implicit list: restore saved selection
			int sel = getCommandFlag(target);
			if (sel >= menuList.size())
				sel = menuList.size() - 1;
			// An empty list gives -1 here, and the thrown exception is swallowed.
			try {
				menuList.setSelectedIndex(sel, true);
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Shows a screen without changing screen or currentScreen, so the current screen's state and
	 * command handling stay in place.
	 */
	private void showScreen(int target) {
		Display.getDisplay(this).setCurrent(buildScreen(target));
	}

	/**
	 * Builds the displayable, runs setup for particular screens, then shows it. If layout has no
	 * entry for the screen, the display is left unchanged.
	 */
	private void enterScreen() {
		Displayable d = buildScreen(screen);
		switch (screen) {
		// initHud needs the sprites that loadSprites creates when screen 3 is left.
		case 2: // game screen
			layout = null;
			initHud();
			// Marks a game in progress, so the menu with Continue is used after leaving.
			gameFinished[0] = false;
			try {
				optionFlags = readFlags(3, 1);
			} catch (Exception ex) {
			}
			// loadProgress runs when Continue was chosen on screen 3; otherwise resetGame starts a
			// fresh game.
			if (canContinue)
				loadProgress();
			else
				resetGame();
			break;
		case 4:
			// Appends text string 7 to the form.
			form.append(getString(7));
			break;
		case 5: // High score view
			// Shows the high score after the label in string 10.
			form.append(getString(10) + ": " + highScore);
			break;
		case 11: // Option list
			// Ticks the option list from the saved flags.
			loadOptionSelection();
			break;
		case 15:
			playSound(0); // splash sound
			break;
		default:
			break;
		}
		// Only a built displayable becomes current.
		if (d != null) {
			currentScreen = d;
			Display.getDisplay(this).setCurrent(d);
		}
	}

	/**
	 * Runs per-screen exit work, then tears down the form or list named by screenFlags.
	 */
	private void leaveScreen() {
		switch (screen) {
		case 2: // leaving the game
			// Stopping the game and restoring the layout here lets the menus be built again.
			gameRunning = false;
			drawEnabled = false;
			if (gameFinished[0])
				layout = layoutWithoutContinue;
			else
				layout = layoutWithContinue;
			break;
		case 3: 
			// Sprites are loaded lazily, before the game can start.
			if (!spritesLoaded)
				loadSprites();
			canContinue = false;
			// Item 0 starts from saved progress, but only if the last game did not finish.
			if (menuList.getSelectedIndex() == 0 && !gameFinished[0])
				canContinue = true;
			break;
		case 11: // leaving options list
			// This runs before the list is set to null below, because it reads the list's ticks.
			saveOptionSelection();
			break;
		default:
			break;
		}
		switch (screenFlags & 0x0F) {
		case 1:
			form = null;
			break;
		case 2:
			// Implicit lists save the selected index so buildScreen can restore it.
			if (((screenFlags >> 4) & 0x0F) == 1)
				setCommand(screen, menuList.getSelectedIndex());
			menuList = null;
			selectionIds = null;
			break;
		}
	}

	/**
	 * Handle a menu / command action.
	 *
	 * @param id
	 *            14‑bit command id
	 * @param isBack
	 *            true when Command.BACK
	 */
	public void handleCommand(int id, boolean isBack) {
		// Bit 0x0400 means push the current screen and navigate to the target in the low 10 bits.
		if ((id & 0x0400) != 0) {
			pushScreen(screen);
			setScreen(id & 0x03FF);
			return;
		}
		// Bit 0x0800 shows the target over the current screen without navigating.
		if ((id & 0x0800) != 0) {
			showScreen(id & 0x03FF);
			return;
		}
		// Plain actions: 1 shows screen 1, 2 quits, 4 resets the high score and shows it.
		if (!isBack && id != 0) {
			switch (id & 0x03FF) {
			case 1:
				showScreen(1);
				break;
			case 2:
				destroyApp(true);
				break;
			case 4:
				highScore = 0;
				saveHighScore();
				setScreen(5);
				break;
			}
			return;
		}
		// Back, or id 0, forgets this screen's saved selection. Clearing bits 4 to 7 of
		// screenFlags stops leaveScreen from saving the index again, then the previous screen is
		// popped.
		setCommand(screen, 0);
		screenFlags &= ~0xF0;
		setScreen(popScreen());
	}

	// ── Game tick ────────────────────────────────────────────

	public void tick() {
		// Runs only on screen 2.
		switch (screen) {
		case 2:
			// Spawns a plane of type 0 or 1 (abs of nextInt % 2), then locks spawning for 12
			// ticks. If all nine slots are busy, spawnPlane adds nothing but the lock still
			// applies.
			if (!spawnLocked) {
				spawnPlane(Math.abs(random.nextInt() % 2));
				spawnCooldown = 12;
				spawnLocked = true;
			}
			// Starts a new wave of 1 to spawnRanges[level] planes once the sky is empty.
			if (activePlanes == 0 && pendingSpawns == 0)
				pendingSpawns = Math.abs(random.nextInt() % spawnRanges[level]) + 1;
			// Each released lock uses one pending spawn, so planes in a wave come at least 12
			// ticks apart.
			if (pendingSpawns > 0 && spawnCooldown == 0) {
				spawnLocked = false;
				pendingSpawns--;
			}
			if (spawnCooldown > 0)
				spawnCooldown--;
			// Counts down the shake set when a plane gets through.
			if (shakeTimer > 0)
				shakeTimer--;
			break;
		default:
			break;
		}
	}

	// ── Key input ────────────────────────────────────────────

	public void handleKey(int keyCode) {
		// After game over a key only returns to the menu, and only once keyLocked has been
		// cleared.
		if (gameOver) {
			if (!keyLocked)
				setScreen(3);
			return;
		}
		// Key code -7 saves in the background and goes to screen 3 from any state.
		if (keyCode == -7) {
			saveGameAsync();
			setScreen(3);
			return;
		}
		// While paused, only key 0 gets through (to unpause).
		if (paused && keyCode != Canvas.KEY_NUM0 && keyCode != -7)
			return;
		switch (screen) {
		case 2:
			boolean relevant = true;
			penaltyApplied = false;
			// Keys 1 to 9 map to cells 0 to 8 in row-major order, matching the keypad layout. Key
			// 0 toggles pause.
			switch (keyCode) {
			case Canvas.KEY_NUM1:
				targetCell = 0;
				break;
			case Canvas.KEY_NUM2:
				targetCell = 1;
				break;
			case Canvas.KEY_NUM3:
				targetCell = 2;
				break;
			case Canvas.KEY_NUM4:
				targetCell = 3;
				break;
			case Canvas.KEY_NUM5:
				targetCell = 4;
				break;
			case Canvas.KEY_NUM6:
				targetCell = 5;
				break;
			case Canvas.KEY_NUM7:
				targetCell = 6;
				break;
			case Canvas.KEY_NUM8:
				targetCell = 7;
				break;
			case Canvas.KEY_NUM9:
				targetCell = 8;
				break;
			default:
				relevant = false;
				if (keyCode == Canvas.KEY_NUM0)
					togglePause();
				break;
			}
			if (relevant) {
				// Finds the direction for stepping the cursor. For example, from cell 0 to cell 8
				// the step is (1, 1), so the cursor passes through cell 4.
				cursorCol = selectedCell % 3;
				cursorRow = selectedCell / 3;
				targetCol = targetCell % 3;
				targetRow = targetCell / 3;
				stepCol = targetCol - cursorCol;
				stepRow = targetRow - cursorRow;
				if (stepCol != 0)
					stepCol /= Math.abs(stepCol);
				if (stepRow != 0)
					stepRow /= Math.abs(stepRow);
				if (drawEnabled)
					((Canvas) currentScreen).repaint();
				animating = false;
				aimPending = true;
				// Sets the aim threshold from the row: row 0 gives 80, row 1 gives 50, row 2 gives
				// 20. A failed roll counts as a miss without checking any plane.
				aimMeter.setThreshold(80 - targetRow * 30);
				if (aimMeter.roll()) {
					checkHit();
				} else {
					playSound(2);
					if (score > 0) {
						if (!penaltyApplied) {
							score--;
							penaltyApplied = true;
						}
					} else {
						endGame();
					}
				}
				// Every shot, hit or miss, takes a burst slot when one of the five is free. The
				// count matches the flags, so the scan always finds a free slot.
				if (activeExplosions < 5) {
					int slot = 0;
					while (explosionActive[slot])
						slot++;
					explosionCells[slot] = targetCell;
					explosionActive[slot] = true;
					activeExplosions++;
				}
			}
			break;
		default:
			break;
		}
	}

	public void onKeyReleased(int keyCode) {
		switch (screen) {
		default:
			break;
		}
	}

	// ── Rendering ────────────────────────────────────────────

	public void paintScreen(Graphics g) {
		switch (screen) {
		case 2:
			renderScene(g);
			// Allows plane movement again after the frame drawn without it.
			if (!animating)
				animating = true;
			if (paused)
				g.drawImage(images[3], 80, 80, Graphics.TOP | Graphics.LEFT);
			// On game over this draws the banner, stops drawing, detaches currentScreen so
			// commands are ignored, saves and starts the delay.
			if (gameOver) {
				try {
					g.drawImage(Image.createImage("/images/gameover.png"), 88, 104,
							Graphics.VCENTER | Graphics.HCENTER);
				} catch (Exception ex) {
				}
				drawEnabled = false;
				currentScreen = null;
				saveGameAsync();
				startGameOverDelay();
			}
			break;
		case 15:
			renderScene(g);
			break;
		case 16:
			renderScene(g);
			break;
		}
	}

	/**
	 * Clears the 176x208 screen to white, then draws the layers for the current screen.
	 */
	public void renderScene(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0);
		switch (screen) {
		case 2:
			// Drawing the ground after the jumpers puts them behind it. drawPlanes,
			// paintExplosions and paintCursor also move their objects, so each paint is also one
			// step of the game.
			drawSky(g);
			paintParachutists(g);
			drawGround(g);
			drawPlanes(g);
			paintExplosions(g);
			paintLives(g);
			paintScore(g);
			paintCursor(g);
			break;
		case 15:
			try {
				g.drawImage(Image.createImage("/images/flak_splash.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Exception ex) {
			}
			break;
		case 16:
			try {
				g.drawImage(Image.createImage("/images/hg_splash.png"), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			} catch (Exception ex) {
			}
			break;
		default:
			break;
		}
	}

	// ── Persistence helpers ──────────────────────────────────

	private byte[] readRecord(int id, int expectedLen) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("AAFlak88", false);
			data = rs.getRecord(id);
			rs.closeRecordStore();
		} catch (Exception ex) {
			closeStore(rs);
		}
		if (expectedLen != data.length)
			data = new byte[expectedLen];
		return data;
	}

	/**
	 * Record ids are handed out in order starting at 1, so the store is padded with 1-byte records
	 * until id exists. For example, id 5 in an empty store adds five records, then overwrites the
	 * fifth. Failures are ignored.
	 */
	private void writeRecord(byte[] data, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore("AAFlak88", true);
			while (rs.getNumRecords() < id)
				rs.addRecord(data, 0, 1);
			rs.setRecord(id, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Closes the store and ignores any failure, including a null rs.
	 */
	private void closeStore(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * A stored 0 byte means true. A missing store or record gives all flags true.
	 */
	private boolean[] readFlags(int id, int count) {
		boolean[] flags = new boolean[count];
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("AAFlak88", false);
			byte[] data = rs.getRecord(id);
			for (int i = 0; i < count; i++) {
				if (data[i] == 0)
					flags[i] = true;
			}
			rs.closeRecordStore();
			return flags;
		} catch (Exception ex) {
			closeStore(rs);
			for (int i = 0; i < count; i++)
				flags[i] = true;
			return flags;
		}
	}

	/**
	 * Writes the inverse of readFlags' rule, true as 0, padding the store the same way as
	 * writeRecord.
	 */
	private void writeFlags(boolean[] flags, int id) {
		byte[] data = new byte[flags.length];
		for (int i = 0; i < flags.length; i++) {
			data[i] = flags[i] ? (byte) 0 : (byte) 1;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("AAFlak88", true);
			while (rs.getNumRecords() < id)
				rs.addRecord(data, 0, 1);
			rs.setRecord(id, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	// ── Localization ─────────────────────────────────────────

	private void loadStrings(String lang) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(lang + ".lng");
			byte[] header = new byte[2];
			is.read(header, 0, 2);
			int totalSize = (((header[1] + 256) % 256) << 8 | ((header[0] + 256) % 256)) - 2;
			byte[] data = new byte[totalSize];
			if (is.read(data) == totalSize)
				stringData = data;
		} catch (Exception ex) {
		}
		try {
			is.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Offsets are 16-bit little-endian words starting at byte 1. Entry i runs from offset i+1 to
	 * offset i+2, so getString(0) reads its start from bytes 3 to 4 and its end from bytes 5 to 6.
	 * Encoding 0 uses the platform charset, 1 treats bytes as little-endian UTF-16 pairs, and 2
	 * uses modified UTF-8 read through readUTF. Any other value returns null.
	 */
	public static String getString(int index) {
		index++;
		int endOff = ((stringData[index * 2 + 4] + 256) % 256 << 8)
				| ((stringData[index * 2 + 3] + 256) % 256);
		int startOff = ((stringData[index * 2 + 2] + 256) % 256 << 8)
				| ((stringData[index * 2 + 1] + 256) % 256);
		byte[] entry = new byte[endOff - startOff];
		System.arraycopy(stringData, startOff, entry, 0, entry.length);
		switch (stringData[0]) {
		case 0:
			return new String(entry, 0, entry.length);
		case 1:
			StringBuffer sb = new StringBuffer(entry.length / 2);
			for (int i = 0; i < entry.length - 1; i += 2)
				sb.append((char) (((entry[i + 1] + 256) % 256 << 8)
						| ((entry[i] + 256) % 256)));
			return sb.toString();
		case 2:
			// readUTF expects a big-endian length prefix, so one is added in front.
			byte[] wrapped = new byte[entry.length + 2];
			wrapped[0] = (byte) (entry.length >>> 8);
			wrapped[1] = (byte) entry.length;
			System.arraycopy(entry, 0, wrapped, 2, entry.length);
			try {
				return new DataInputStream(new ByteArrayInputStream(wrapped)).readUTF();
			} catch (Exception ex) {
			}
			break;
		}
		return null;
	}

	// ── Plane spawning / movement ────────────────────────────

	private void spawnPlane(int type) {
		for (int i = 0; i < 9; i++) {
			if (!planeActive[i]) {
				planeActive[i] = true;
				planeType[i] = type;
				planeSprites[type].setFrame(3);
				planeX[i] = pickSpawnX();
				planeHeight[i] = 140;
				planeSprites[type].setPosition(planeX[i], planeHeight[i]);
				planeSprites[type].setVisible(true);
				activePlanes++;
				return;
			}
		}
	}

	/**
	 * Hits and planes that get through both count toward planesLeft. Reaching 0 moves up a level.
	 */
	private void removePlane(int index) {
		planeActive[index] = false;
		planesLeft--;
		if (planesLeft == 0)
			levelUp();
		if (activePlanes > 0)
			activePlanes--;
	}

	/**
	 * Updates, moves and draws each live plane, in that order.
	 */
	private void drawPlanes(Graphics g) {
		for (int i = 0; i < 9; i++) {
			if (planeActive[i]) {
				updatePlane(i);
				movePlane(i);
				planeSprites[planeType[i]].draw(g);
			}
		}
	}

	/**
	 * Frame follows height: above 100 frame 3, 61 to 100 frame 2, 36 to 60 frame 1, 35 or less
	 * frame 0. Below -14 the plane is removed, shakes the screen for 5 ticks and costs a life;
	 * losing the last life ends the game.
	 */
	private void updatePlane(int i) {
		if (planeHeight[i] > 100)
			planeSprites[planeType[i]].setFrame(3);
		if (planeHeight[i] < -14) {
			removePlane(i);
			shakeTimer = 5;
			playSound(3);
			if (lives > 1)
				lives--;
			else {
				lives = 0;
				endGame();
			}
			return;
		}
		if (planeHeight[i] <= 100 && planeHeight[i] > 60)
			planeSprites[planeType[i]].setFrame(2);
		if (planeHeight[i] <= 60 && planeHeight[i] > 35)
			planeSprites[planeType[i]].setFrame(1);
		if (planeHeight[i] <= 35)
			planeSprites[planeType[i]].setFrame(0);
	}

	/**
	 * Frame 0 climbs 4 pixels per frame, the other frames 3. For example, a plane starting at 140
	 * reaches 100 after 14 frames.
	 */
	private void movePlane(int i) {
		int vy = 0;
		switch (planeSprites[planeType[i]].getFrame()) {
		case 0:
			vy = -4;
			break;
		case 1:
		case 2:
			vy = -3;
			break;
		case 3:
			vy = -3;
			break;
		}
		if (animating)
			planeHeight[i] += vy;
		planeSprites[planeType[i]].setPosition(planeX[i], planeHeight[i]);
	}

	/**
	 * Picks x in 0..125, at least 15 pixels from the previous spawn. The low/high tally uses the
	 * first draw. After two low draws with no high one, the result is forced above 60.
	 */
	private int pickSpawnX() {
		int x = Math.abs(random.nextInt() % 126);
		if (x < 60)
			lowCount++;
		else
			highCount++;
		while (Math.abs(lastSpawnX - x) < 15)
			x = Math.abs(random.nextInt() % 126);
		lastSpawnX = x;
		if (lowCount == 2) {
			if (highCount == 0)
				while (x <= 60)
					x = Math.abs(random.nextInt() % 126);
			highCount = 0;
			lowCount = 0;
		}
		return x;
	}

	// ── Crosshair / cursor ───────────────────────────────────

	private void initHud() {
		setCrosshairFrame(4);
		scoreDigits.setPosition(168, 1);
		scoreDigits.setVisible(true);
	}

	private void setCrosshairFrame(int f) {
		crosshair.setFrame(f);
		crosshair.setPosition(63, 160);
		crosshair.setVisible(true);
	}

	/**
	 * Moves at most one cell per axis per paint, so jumps animate through cells between. x is 56,
	 * 63 or 70 for columns 0, 1 and 2.
	 */
	private void moveCursor() {
		if (cursorCol != targetCol)
			cursorCol += stepCol;
		if (cursorRow != targetRow)
			cursorRow += stepRow;
		selectedCell = cursorCol + cursorRow * 3;
		crosshair.setFrame(selectedCell);
		crosshair.setPosition(63, 160);
		if (selectedCell % 3 == 0)
			crosshair.setPosition(56, 160);
		else if (selectedCell % 3 == 2)
			crosshair.setPosition(70, 160);
		if (cursorCol == targetCol && cursorRow == targetRow && aimPending)
			snapCursorToTarget();
	}

	private void paintCursor(Graphics g) {
		moveCursor();
		crosshair.draw(g);
	}

	/**
	 * Shifts x by 3 - 3 * column (+3, 0 or -3) and y by 4. moveCursor resets the position every
	 * paint, so this shows for one frame.
	 */
	private void snapCursorToTarget() {
		crosshair.setPosition(crosshair.getX() + (3 - (selectedCell % 3) * 3),
				crosshair.getY() + 4);
		aimPending = false;
	}

	// ── Lives / score display ────────────────────────────────

	private void paintLives(Graphics g) {
		// Draws one life icon per life, 13 pixels apart.
		for (int i = 0; i < lives; i++)
			g.drawImage(images[2], 13 * i, -2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws digits from the last one leftward, 8 pixels each, from x 168. For example, 125 puts 5
	 * at 168, 2 at 160 and 1 at 152. For 0 the loop does not run, so a single 0 is drawn at the
	 * sprite's current position.
	 */
	private void paintScore(Graphics g) {
		int rest = score;
		int num = score;
		int digitIndex;
		if (score == 0) {
			scoreDigits.setFrame(0);
			scoreDigits.draw(g);
		}
		for (digitIndex = 1; num > 0; num = rest) {
			scoreDigits.setPosition(176 - 8 * digitIndex, 1);
			rest = rest / 10;
			scoreDigits.setFrame(num % 10);
			scoreDigits.draw(g);
			digitIndex++;
		}
	}

	// ── Hit detection ────────────────────────────────────────

	private void checkHit() {
		// Columns are x up to 36, 37 to 89, and 90 or more. Row bands go by height. Only the first
		// matching plane in slot order is hit.
		for (int i = 0; i < 9; i++) {
			if (!planeActive[i])
				continue;
			boolean hit = false;
			switch (targetCell) {
			case 0:
				if (planeX[i] <= 36 && planeHeight[i] < 45 && planeHeight[i] >= -14)
					hit = true;
				break;
			case 1:
				if (planeX[i] > 36 && planeX[i] < 90 && planeHeight[i] < 45 && planeHeight[i] >= -14)
					hit = true;
				break;
			case 2:
				if (planeX[i] >= 90 && planeHeight[i] < 45 && planeHeight[i] >= -14)
					hit = true;
				break;
			case 3:
				if (planeX[i] <= 36 && planeHeight[i] > 45 && planeHeight[i] < 85)
					hit = true;
				break;
			case 4:
				if (planeX[i] > 36 && planeX[i] < 90 && planeHeight[i] > 45 && planeHeight[i] < 85)
					hit = true;
				break;
			case 5:
				if (planeX[i] >= 90 && planeHeight[i] > 45 && planeHeight[i] < 85)
					hit = true;
				break;
			case 6:
				if (planeX[i] <= 36 && planeHeight[i] >= 85)
					hit = true;
				break;
			case 7:
				if (planeX[i] > 36 && planeX[i] < 90 && planeHeight[i] >= 85)
					hit = true;
				break;
			case 8:
				if (planeX[i] >= 90 && planeHeight[i] >= 85)
					hit = true;
				break;
			}
			if (hit) {
				registerHit(i);
				playSound(1);
				return;
			}
		}
		// No plane in the cell: same one-per-press penalty as a failed roll.
		playSound(2);
		if (score > 0) {
			if (!penaltyApplied) {
				score--;
				penaltyApplied = true;
			}
		} else
			endGame();
	}

	private void registerHit(int index) {
		explosionMode = true;
		// Lower rows score more: row 0 gives 3, row 1 gives 4, row 2 gives 7.
		score += 3 + (targetCell / 3) * (targetCell / 3);
		removePlane(index);
		// removePlane only clears the active flag, so the position can still be read afterwards.
		explosionX = planeX[index];
		explosionY = planeHeight[index];
		dropParachutist();
	}

	private void paintExplosions(Graphics g) {
		for (int i = 0; i < 5; i++) {
			if (!explosionActive[i])
				continue;
			// The row of the slot's cell selects which of the three sprites is used.
			int si = explosionCells[i] / 3;
			if (!explosionMode) {
				if (explosionFrames[i] == 0) {
					// Miss bursts land near the centre of the cell, at (15 + 46 * col, 21 + 52 *
					// row), plus the jitter.
					offsetX = random.nextInt() % 23;
					offsetY = random.nextInt() % 26;
				}
				blackExplosions[si].setFrame(explosionFrames[i]);
				blackExplosions[si].setVisible(true);
				blackExplosions[si].setPosition(15 + 46 * (explosionCells[i] % 3) + offsetX,
						21 + 52 * (explosionCells[i] / 3) + offsetY);
				blackExplosions[si].draw(g);
				explosionFrames[i]++;
				// Three frames, one per paint, then the slot is freed.
				if (explosionFrames[i] > 2) {
					explosionActive[i] = false;
					activeExplosions--;
					explosionFrames[i] = 0;
				}
			} else {
				explosions[si].setFrame(explosionFrames[i]);
				explosions[si].setVisible(true);
				explosions[si].setPosition(explosionX, explosionY);
				explosions[si].draw(g);
				explosionFrames[i]++;
				if (explosionFrames[i] > 2) {
					explosionActive[i] = false;
					activeExplosions--;
					explosionFrames[i] = 0;
					explosionMode = false;
				}
			}
		}
	}

	// ── Parachutist helpers ──────────────────────────────────

	private void dropParachutist() {
		nextParachutist = nextParachutist % 3;
		for (int i = 0; i < 3; i++)
			if (!parachutistActive[i])
				nextParachutist = i;
		parachutistSteps[nextParachutist] = 0;
		parachutistRow[nextParachutist] = targetCell / 3;
		parachutistX[nextParachutist] = explosionX + random.nextInt() % 3;
		parachutistY[nextParachutist] = explosionY;
		parachutistActive[nextParachutist] = true;
		nextParachutist++;
	}

	/**
	 * Falls 6 pixels per frame until y 135, then 3 steps of 3 pixels with frame 1, then 1 pixel
	 * per frame with frame 2. At y 160 or more the slot is freed.
	 */
	private void paintParachutists(Graphics g) {
		for (int i = 0; i < 3; i++) {
			if (!parachutistActive[i])
				continue;
			int row = parachutistRow[i];
			parachutists[row].setVisible(true);
			if (parachutistY[i] < 135) {
				parachutists[row].setPosition(parachutistX[i], parachutistY[i]);
				parachutists[row].setFrame(0);
				parachutists[row].draw(g);
				parachutistY[i] += 6;
			} else if (parachutistY[i] >= 135 && parachutistY[i] < 160) {
				if (parachutistSteps[i] < 3) {
					parachutists[row].setPosition(parachutistX[i], parachutistY[i]);
					parachutists[row].setFrame(1);
					parachutists[row].setVisible(true);
					parachutists[row].draw(g);
					parachutistY[i] += 3;
					parachutistSteps[i]++;
				} else {
					parachutists[row].setPosition(parachutistX[i], parachutistY[i]);
					parachutists[row].setFrame(2);
					parachutists[row].setVisible(true);
					parachutists[row].draw(g);
					parachutistY[i] += 1;
				}
			} else {
				parachutistActive[i] = false;
				parachutistSteps[i] = 0;
				if (nextParachutist > 0)
					nextParachutist--;
			}
		}
	}

	// ── High‑score / game‑over ───────────────────────────────

	private void updateHighScore() {
		// Saves only a higher score, and only after game over.
		if (score > highScore && gameOver) {
			highScore = score;
			saveHighScore();
		}
	}

	/**
	 * Writes the high score to record 1, low byte first. Records 4, 5 and 6 hold level, score and
	 * lives in the same two-byte form, which loadProgress reads back.
	 */
	private void saveHighScore() {
		byte[] data = new byte[2];
		data[0] = (byte) (highScore & 0xFF);
		data[1] = (byte) ((highScore >>> 8) & 0xFF);
		writeRecord(data, 1);
	}

	private void saveLevel() {
		byte[] data = new byte[2];
		data[0] = (byte) (level & 0xFF);
		data[1] = (byte) ((level >>> 8) & 0xFF);
		writeRecord(data, 4);
	}

	private void saveScore() {
		byte[] data = new byte[2];
		data[0] = (byte) (score & 0xFF);
		data[1] = (byte) ((score >>> 8) & 0xFF);
		writeRecord(data, 5);
	}

	private void saveLives() {
		byte[] data = new byte[2];
		data[0] = (byte) (lives & 0xFF);
		data[1] = (byte) ((lives >>> 8) & 0xFF);
		writeRecord(data, 6);
	}

	private void saveGameFinishedFlag() {
		writeFlags(gameFinished, 7);
	}

	/**
	 * Starts a new Initializer built with this instance. Helper classes reach the private save
	 * methods through the access methods below.
	 */
	public void saveGameAsync() {
		new Initializer(this).start();
	}

	/**
	 * If a read throws, its array stays zeroed and the field becomes 0.
	 */
	private void loadProgress() {
		byte[] lvlData = new byte[2];
		byte[] scoreData = new byte[2];
		byte[] livesData = new byte[2];
		try {
			lvlData = readRecord(4, 2);
			scoreData = readRecord(5, 2);
			livesData = readRecord(6, 2);
		} catch (Exception ex) {
		}
		level = ((lvlData[1] + 256) % 256) << 8 | ((lvlData[0] + 256) % 256);
		score = ((scoreData[1] + 256) % 256) << 8 | ((scoreData[0] + 256) % 256);
		lives = ((livesData[1] + 256) % 256) << 8 | ((livesData[0] + 256) % 256);
	}

	/**
	 * Picks sound 5 when the score beats the stored high score, otherwise 4. updateHighScore only
	 * saves once gameOver is set.
	 */
	private void endGame() {
		gameOver = true;
		gameFinished[0] = true;
		if (score <= highScore)
			playSound(4);
		else
			playSound(5);
	}

	private void startGameOverDelay() {
		new StartDelay(this).start();
	}

	// ── Option persistence ───────────────────────────────────

	private void saveOptionSelection() {
		// Called while the options list still exists; it stores whether item 0 is ticked in record
		// 3.
		boolean[] selected = new boolean[1];
		menuList.getSelectedFlags(selected);
		writeFlags(selected, 3);
	}

	private void loadOptionSelection() {
		try {
			optionFlags = readFlags(3, 1);
		} catch (Exception ex) {
		}
		for (int i = 0; i < 1; i++) {
			menuList.setSelectedIndex(i, optionFlags[i]);
		}
	}

	// ── Pause ────────────────────────────────────────────────

	public void togglePause() {
		drawEnabled = !drawEnabled;
		paused = !paused;
		((Canvas) currentScreen).repaint();
	}

	// ── Level up ─────────────────────────────────────────────

	private void levelUp() {
		// Level is capped at 11, the last index of spawnRanges. For example, level 3 needs 16
		// planes with a frame delay of 126.
		if (level < 11)
			level++;
		planesLeft = 10 + 2 * level;
		frameDelay = 150 - level * 8;
	}

	// ── Sprite loading ───────────────────────────────────────

	private void loadSprites() {
		// The second argument is each image's frame count. If an image fails, the later sprites
		// stay null, yet spritesLoaded is still set.
		try {
			planeSprites[0] = new FrameSprite(Image.createImage("/images/B17.png"), 4);
			planeSprites[1] = new FrameSprite(Image.createImage("/images/P51.png"), 4);
			crosshair = new FrameSprite(Image.createImage("/images/flak.png"), 9);
			scoreDigits = new FrameSprite(Image.createImage("/images/numbers.png"), 10);
			blackExplosions[0] = new FrameSprite(Image.createImage("/images/black_explosion_01.png"), 3);
			blackExplosions[1] = new FrameSprite(Image.createImage("/images/black_explosion_02.png"), 3);
			blackExplosions[2] = new FrameSprite(Image.createImage("/images/black_explosion_03.png"), 3);
			explosions[0] = new FrameSprite(Image.createImage("/images/explosion_01.png"), 3);
			explosions[1] = new FrameSprite(Image.createImage("/images/explosion_02.png"), 3);
			explosions[2] = new FrameSprite(Image.createImage("/images/explosion_03.png"), 3);
			parachutists[0] = new FrameSprite(Image.createImage("/images/parachutist_01.png"), 3);
			parachutists[1] = new FrameSprite(Image.createImage("/images/parachutist_02.png"), 3);
			parachutists[2] = new FrameSprite(Image.createImage("/images/parachutist_03.png"), 3);
		} catch (Exception ex) {
		}
		spritesLoaded = true;
	}

	// ── Background drawing ───────────────────────────────────

	private void drawSky(Graphics g) {
		g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void drawGround(Graphics g) {
		g.drawImage(images[1], 0, 1, Graphics.TOP | Graphics.LEFT);
	}

	// ── Sound playback ───────────────────────────────────────

	private void playSound(int index) {
		// Plays only while option 0 is on.
		if (optionFlags[0])
			soundPlayer.requestSound(index);
	}

	/**
	 * Prefers sounds/i.wav (format 5, WAV in the Sound API) over sounds/i.ott (format 1, tone).
	 * Missing files are skipped.
	 */
	private void loadSounds() {
		for (int i = 0; i < 6; i++) {
			int format = 5;
			InputStream is = getClass().getResourceAsStream("/sounds/" + i + ".wav");
			if (is == null) {
				is = getClass().getResourceAsStream("/sounds/" + i + ".ott");
				format = 1;
			}
			if (is == null)
				continue;
			try {
				byte[] data;
				if (format == 5) {
					// Bytes 4 to 7 of the RIFF header hold the size of what follows,
					// little-endian. For example, {0x24, 0x10, 0, 0} gives 4132. The header is
					// copied back in front of the body.
					byte[] header = new byte[8];
					is.read(header);
					int dataLen = ((header[7] + 256) % 256) << 24
							| ((header[6] + 256) % 256) << 16
							| ((header[5] + 256) % 256) << 8
							| (header[4] + 256) % 256;
					data = new byte[dataLen + 8];
					is.read(data, 8, dataLen);
					is.close();
					System.arraycopy(header, 0, data, 0, 8);
				} else {
					// Tone data is read into a fixed 1024-byte buffer with a single read.
					data = new byte[1024];
					is.read(data);
					is.close();
				}
				sounds[i] = new Sound(data, format);
				sounds[i].init(data, format);
			} catch (Exception ex) {
			}
		}
	}

	// ── Access for helper classes ────────────────────────────

	static void accessUpdateHighScore(AAFlak88 game) {
		game.updateHighScore();
	}

	static void accessSaveLevel(AAFlak88 game) {
		game.saveLevel();
	}

	static void accessSaveScore(AAFlak88 game) {
		game.saveScore();
	}

	static void accessSaveLives(AAFlak88 game) {
		game.saveLives();
	}

	static void accessSaveGameFinishedFlag(AAFlak88 game) {
		game.saveGameFinishedFlag();
	}

	/**
	 * Sets keyLocked for helper classes and returns the value it set.
	 */
	static boolean setKeyLocked(AAFlak88 game, boolean locked) {
		game.keyLocked = locked;
		return locked;
	}

	/**
	 * Gives helper classes the loaded Sound array; missing clips are null.
	 */
	static Sound[] getSounds(AAFlak88 game) {
		return game.sounds;
	}
}
