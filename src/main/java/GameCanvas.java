/*
 * Runs a full-screen side-scrolling platform game on a 176×220 canvas. A thread sleeps 30 ms,
 * repaints and waits for paint, which dispatches on screen to splash, loading, the MenuScreen,
 * level-load, story, pause or play. In play (screen 5), paint draws the frame through
 * drawGameFrame and then, unless a dialog is open, advances the world with updateGameFrame. All
 * state is static and shared: playerState and the fixed actor, projectile, effect and pickup pools
 * hold 16.16 positions, and objectList records which of the level's placed objects are free,
 * spawned or used. A level is entered through loadLevel then resetLevel, and releaseLevelAssets
 * drops its data again; key presses reach the game as bit flags in keyState.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class GameCanvas extends Canvas implements Runnable
{
  /**
   * The midlet given to the constructor; loadResource and loadSounds open resources through its
   * class, and run calls notifyDestroyed on it once screen 6 is reached.
   */
  private static PussInBoots midlet;
  /**
   * Set from outside the canvas; on screen 5 run reads it to switch to the pause menu, and run
   * clears it on every screen.
   */
  public static boolean wasHidden;
  /**
   * run keeps looping while this is non-null; stopThread sets it to null, and volatile makes that
   * write visible to the looping thread at its next check.
   */
  private static volatile Thread gameThread;
  /**
   * smallFont lays out the dialog, pause-menu and story text; its height sizes the three-line
   * dialog panel at the bottom of the screen.
   */
  private static Font smallFont;
  public static Font largeFont;
  private static int smallFontHeight;
  private static int largeFontHeight;
  // maps raw key codes (low byte) to game key bits
  private static byte[] keyCodeMap;
  /**
   * Holds the bit of the last key pressed, looked up in keyCodeMap. Any release zeroes it, and
   * many handlers zero it after acting so that a held key does not act again on the next frame.
   */
  public static int keyState;
  /**
   * 256 entries per turn in 16.16, so 64 is a quarter turn and entry 64 holds 65536;
   * buildSineTable fills it for level 11 only, where the fairy uses it.
   */
  private static int[] sineTable;
  /**
   * Rows of 64 entries indexed by angleTo: 0x100 in the index for a negative dx, 0x80 for a
   * negative dy, 0x40 when the axes were swapped, plus the ratio scaled to 0..63; entries 512 to
   * 519 serve the equal-axes case.
   */
  private static byte[] atanTable;
  /**
   * State of the linear congruential generator in nextRandom; it starts from the same value, so
   * the sequence repeats from run to run.
   */
  private static long randomSeed = -739132197L;
  /**
   * Index into sineTable for the fairy's hovering circle; advanced by 2 each hover frame, and
   * reset to 0 when a dive ends or once it passes 256.
   */
  private static int wobblePhase = 0;
  private static Image[] splashImages;
  private static Image titleImage;
  private static Image levelImage;
  /**
   * Byte 0 is the map width and byte 1 the height in 8-pixel tiles, then one tile byte per cell
   * row by row, so cell (x, y) is at y·width + x + 2; the object records follow the map.
   */
  private static byte[] levelData;
  // level objects, four ints each: tile x, tile y, type, state
  private static int[] objectList;
  /**
   * Map size in tiles, copied from the first two bytes of levelData; pixel sizes are these shifted
   * left by 3.
   */
  private static int levelWidth;
  private static int levelHeight;
  /**
   * Number of ints read into objectList, four per object; the loops that step by 4 from index 3
   * stop below it.
   */
  private static int objectCount;
  /**
   * Split point for cullOffscreenActors, which scans objects below it on even frames and the rest
   * on odd ones. For whole records it is a multiple of 4: 40 ints (10 objects) give 20, and 44
   * ints (11 objects, an odd count) give 22 − 2 = 20.
   */
  private static int objectLimit;
  private static String[] characterNames = {"DONKEY ", "GINGY ", "PINOCCHIO ", "SHREK ", "PUSS ", "FAIRY ", "FIONA "};
  /**
   * Index in the level's dialogScript row of the open dialog's last-step entry; dialogStep then
   * counts 1, 3, 5 and so on through its pages.
   */
  private static int dialogIndex;
  private static byte dialogStep;
  /**
   * One row per level. A dialog that beginDialog opens at index i lists its last step at i, then a
   * portrait offset and a text number per page; the page at step s reads entries i+s and i+s+1.
   * Level 0's dialog 3 has last step 10, so steps 1 to 9 show texts 2 to 6 with portraits 170,
   * 136, 170, 136, 170.
   */
  private static int[][] dialogScript = {
    { 2, 0,   0, 10, 170, 2, 136, 3,   170, 4,   136, 5,   170, 6, 2, 0, 7, 2, 0, 8, 2, 0, 9, 2, 0, 10, 2, 0, 11, 2, 0, 12, 2, 0, 13, 2, 170, 1 },
    { 2, 0,   0, 2,  0,   1, 2,   170, 2,   2,   0,   3,   2,   0, 4 },
    { 2, 0,   0, 4,  170, 1, 136, 2,   2,   170, 3,   2,   0,   4 },
    { 2, 0,   0, 2,  170, 1, 10,  170, 2,   0,   3,   170, 4,   136, 5, 0, 6 },
    { 2, 0,   0, 4,  170, 1, 136, 2,   8,   136, 3,   170, 4,   0, 5, 170, 6 },
    { 2, 0,   0, 2,  0,   1, 10,  0,   2,   136, 3,   0,   4,   136, 5, 0, 6 },
    { 2, 0,   0, 2,  0,   1, 4,   0,   2,   136, 3 },
    { 2, 0,   0, 4,  0,   1, 136, 2,   4,   0,   3,   0,   4 },
    { 2, 0,   0, 4,  102, 1, 34,  2,   10,  34,  3,   34,  4,   34, 5, 136, 6, 0, 7, 2, 0, 8 },
    { 2, 0,   0, 4,  68,  1, 34,  2,   2,   0,   3 },
    { 2, 0,   0, 6,  170, 1, 34,  2,   136, 3,   4,   0,   4,   0, 5 },
    { 2, 204, 7, 4,  136, 1, 0,   2,   6,   204, 4,   204, 5,   136, 6 }
    };
  /**
   * Text blocks indexed by the numbers in dialogScript and by drawStoryScreen; they are filled
   * outside this code, and beginDialog needs them before any level starts.
   */
  public static byte[][] dialogTexts;
  public static int lastPageOffset;
  public static int savedScore;
  public static int savedLives;
  /**
   * Read by paint to choose between drawWrappedNext, drawWrappedLast and drawWrappedFirst for the
   * open page.
   */
  public static boolean showingNextPage = false;
  public static boolean showingLastPage = false;
  public static int nextPageOffset;
  public static int nextPageLine;
  public static int lastPageLine;
  public static int dialogTextCount;
  /**
   * Each stays 1 until addScore has given its bonus life, for passing 20000 and 40000 points
   * respectively.
   */
  public static byte bonusAwarded1 = 1;
  public static byte bonusAwarded2 = 1;
  /**
   * After a dash, dashReady stays false until updatePlayer has counted dashCooldown past 10, which
   * takes 11 frames.
   */
  private static boolean dashReady = true;
  private static int dashCooldown = 0;
  /**
   * Same cooldown scheme as the dash: set false when the player lets go of a ledge and true again
   * 11 frames later.
   */
  private static boolean ledgeGrabReady = true;
  private static int ledgeGrabCooldown = 0;
  /**
   * 1 selects Continue and 2 selects Quit in drawPauseMenu; setScreen(3) puts it back on 1.
   */
  private static int menuCursor;
  /**
   * When true, adjustHealth leaves playerState[15] unchanged, though it still runs its low-health
   * check and redraws the bar.
   */
  private static boolean invincible = false;
  /**
   * Each of these is true until its hint dialog has been shown once; resetLevel sets all of them
   * except shownHint11 back to true.
   */
  private static boolean shownHint14 = true;
  private static boolean shownHint26 = true;
  private static boolean shownHint29 = true;
  private static boolean shownHint11 = true;
  private static boolean shownHint9 = true;
  private static boolean shownHint23 = true;
  private static boolean shownHint17 = true;
  private static boolean shownHint32 = true;
  private static boolean shownHint20 = true;
  private static boolean shownHint12 = true;
  /**
   * Last nonzero key value seen by the cheat check; since releases leave it alone, pressing the
   * same key twice in a row counts as one input.
   */
  private static int lastKeyState = 0;
  private static boolean cheatActive = false;
  private static int cheatIndex = 0;
  /**
   * Key bits that must arrive in this order, each as a new key value, for updatePlayer to toggle
   * cheatActive.
   */
  private static int[] cheatCode = { 1, 2, 1, 2, 4, 8, 1, 16 };
  /**
   * drawPauseMenu draws entries 1 and 2, highlighting the one at menuCursor.
   */
  private static String[] pauseMenuItems = { "Paused", "Continue", "Quit", "Restart", "invincible mode" };
  private static String[] loadingLabels = { "Loading", "Level", "Stage" };
  /**
   * Read in pairs from stageIndex, which advances by 2 with each level, so entries k and k+1 are
   * the two numbers drawTitleScreen shows for that load.
   */
  private static String[] stageNumbers = { "1",
                                           "1",
                                           "1",
                                           "2",
                                           "1",
                                           "3",
                                           "2",
                                           "1",
                                           "2",
                                           "2",
                                           "3",
                                           "1",
                                           "3",
                                           "2",
                                           "3",
                                           "3",
                                           "4",
                                           "1",
                                           "4",
                                           "2",
                                           "4",
                                           "3",
                                           "4",
                                           "4"
                                        };
  /**
   * Also paired on stageIndex: entry k is the map file read into levelData, entry k+1 the tile
   * sheet whose cells its bytes index.
   */
  private static String[] resourceNames = { "/l1_s1.bin",
                                            "/l1.png",
                                            "/l1_s2.bin",
                                            "/l1.png",
                                            "/l1_s1.bin",
                                            "/l1.png",
                                            "/l2_s1.bin",
                                            "/l2.png",
                                            "/l2_s1.bin",
                                            "/l2.png",
                                            "/l3_s1.bin",
                                            "/l3.png",
                                            "/l3_s2.bin",
                                            "/l3.png",
                                            "/l3_s1.bin",
                                            "/l3.png",
                                            "/l4_s1.bin",
                                            "/l4.png",
                                            "/l4_s2.bin",
                                            "/l4.png",
                                            "/l4_s1.bin",
                                            "/l4.png",
                                            "/l4_s4.bin",
                                            "/l1.png"
                                          };
  /**
   * Bytes read from the map file for each levelIndex; loadResource allocates exactly this many, so
   * the map and all object records must fit in it.
   */
  private static int[] levelResourceSizes = { 8316, 8015, 8316, 5860, 5860, 8420, 7523, 8420, 6900, 6715, 6900, 1386 };
  private static byte[] tileKind = { 0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 3, 0 };
  private static byte[] tileVariant = { 0, 1, 0, 2, 2, 3, 4, 3, 5, 6, 5, 7 };
  public static byte stageIndex = 0;
  public static byte levelIndex = 0;
  private static int timeoutTicks = 100000;
  /**
   * Time stamp for the level 4 countdown: set when pause is pressed, refreshed by drawHud in play,
   * and read by drawPauseMenu to measure the pause.
   */
  private static int pauseStartMs;
  /**
   * Switched on in paint when level 4's opening dialog ends; resetLevel switches it off for every
   * level.
   */
  private static boolean timerActive;
  /**
   * Start time of the countdown, pushed forward by the length of each pause so that timeLeft
   * leaves paused time out.
   */
  private static int pausedTotalMs;
  private static int timeLeft;
  /**
   * Selects what paint does: 0 splash, 1 loading text then menu data, 2 the MenuScreen's paint, 3
   * pause, 4 level load from the menu, 5 play, 6 exit, 7 level load between levels, 8 story text.
   */
  public static int screen;
  private static int nextMode;
  /**
   * Screen entered once a loading step (screens 1, 4 and 7) finishes or the story ends.
   */
  public static int pendingScreen;
  /**
   * System time when the current splash phase began; drawSplash moves to the next phase after 2000
   * ms.
   */
  private static int splashStartMs;
  private static int splashPhase;
  /**
   * Paints left before runLoadingScreen or runTitleScreen does its work; setScreen starts it at
   * 20, so the work happens on the 21st paint.
   */
  private static int transitionTicks;
  private static boolean blinkPhase;
  /**
   * Set while the pause menu is drawn; drawPlayer and drawAnimated stop advancing animation frames
   * while it is true, and Continue clears it.
   */
  private static boolean drawingGame = false;
  private static int deathTicks;
  /**
   * Top-left of the view in level pixels, recomputed by drawGameFrame each frame and used by every
   * draw call and by the on-screen test in culling.
   */
  private static int cameraX;
  private static int cameraY = 64;
  // player state; positions and speeds are 16.16 fixed point
  public static int[] playerState;
  private static int[][] actors;
  private static int[][] projectiles;
  private static int[][] effects;
  private static int[][] pickups;
  private static byte targetsLeft;
  private static byte targetCount = 0;
  private static boolean stunned = false;
  private static boolean doorOpen = false;
  private static boolean levelDone = false;
  private static boolean keyFresh = true;
  /**
   * Offsets from the camera's top-left to the point the camera follows, near the middle of the
   * 176×220 screen.
   */
  private static int screenCenterX = 88;
  private static int screenCenterY = 110;
  /**
   * Distances from the player used for spawning: objects within wideNearX2 by wideNearY2 (100 by
   * 150) are left alone, and those out to activeRangeX2 by activeRangeY2 (123 by 160) may spawn.
   */
  private static int wideNearX2 = screenCenterX + 12;
  private static int wideNearY2 = screenCenterY + 40;
  private static int activeRangeX2 = screenCenterX + 35;
  private static int activeRangeY2 = screenCenterY + 50;
  /**
   * Frame tables of six bytes per frame: width, height, source x and y in the sheet, then the x
   * and y distance from the body's feet point to the frame's top-left.
   */
  private static byte[] playerFrames;
  private static byte[] workerFrames;
  private static byte[] liquidFrames;
  private static byte[] fireFrames;
  private static byte[] soldierFrames;
  private static byte[] mouseFrames;
  private static byte[] overlayFrames;
  private static byte[] fairyData;
  private static Image pussImage;
  private static Image workerImage;
  private static Image potionImage;
  private static Image fuseboxImage;
  private static Image furballImage;
  private static Image wantedPosterImage;
  private static Image liquidTintA;
  private static Image liquidTintC;
  private static Image liquidTintB;
  private static Image liquidTintD;
  private static Image bubbleTintA;
  private static Image liquidTintE;
  private static Image bubbleTintB;
  private static Image bubbleTintC;
  private static Image soldierImage;
  private static Image arrowImage;
  private static Image numbersImage;
  private static Image allOverlayImage;
  private static Image popupsImage;
  private static Image fireImage;
  private static Image crumbleStoneImage;
  private static Image crumbleWoodImage;
  private static Image pickupsImage;
  private static Image mouseImage;
  private static Image boxImage;
  private static Image batImage;
  private static Image healPotionImage;
  private static Image doorSignsImage;
  private static Image soldierPaletteImage;
  private static Image cageImage;
  private static Image fairyImage;
  private static int barWidth = 88;
  private static int barHeight = 8;
  /**
   * Offscreen bars redrawn by drawHealthBar and drawEnemyHealthBar whenever a health value
   * changes, then copied to the screen each frame.
   */
  private static Image playerHealthBar = Image.createImage(barWidth, barHeight);
  private static Image enemyHealthBar = Image.createImage(barWidth, barHeight);
  private static int barX = 44;
  /**
   * Pixels per health point in 16.16 on a 200-point scale: (88 << 16) / 200 = 28835, so full
   * health gives 200·28835 >> 16 = 87, drawn 86 wide after the −1.
   */
  private static int barScale = (barWidth << 16) / 200;
  /**
   * Counts paints; its low bit picks which half of objectList cullOffscreenActors scans.
   */
  private static int frameCounter;
  /**
   * True while a dialog is on screen; paint then skips updateGameFrame, so the world stands still,
   * and animations stop advancing.
   */
  private static boolean dialogActive;
  private static int idleTicks = 0;
  /**
   * Used two ways: as a System time in milliseconds for the story screen, and as a paint counter
   * for the level-load screen, where restartLevel runs once it passes 15.
   */
  private static int screenTimestamp = 0;
  /**
   * Door position in level pixels, from the last door-type record in objectList; drawWorldObjects
   * ends the level when the player comes within 10 pixels of it while doorOpen is set.
   */
  private static int doorX;
  private static int doorY;
  /**
   * Held only while loadLevel builds tinted images from them, and set to null right after.
   */
  private static byte[] liquidSheet;
  private static byte[] bubbleSheet;
  private static byte[] stoneSheet;
  private static byte[] soldierSheet;
  private static byte[] liquidPalette;
  private static byte[] bubblePalette;
  private static byte[] stonePalette;
  private static byte[] soldierPalette;
  /**
   * Each row is one animation: byte offset of its first frame in the frame table, frame count,
   * ticks per frame, then that many frame numbers from index 3; the frame drawn is entry 0 +
   * entry[slot]·6, with slot running from 3.
   */
  private static int[][] playerAnimSpec = {
    { 0,    4, 2,    0, 1, 0,    2 },
    { 18,   1, 0,    0 },
    { 30,   3, 3,    1, 0, 1 },
    { 42,   2, 6,    0, 0 },
    { 48,   2, 4,    0, 1 },
    { 60,   1, 2,    0 },
    { 66,   3, 3,    1, 0, 1 },
    { 84,   1, 0,    0 },
    { 78,   1, 0,    0 },
    { 90,   1, 6,    0 },
    { 96,   3, 2,    0, 1, 2 },
    { 114,  3, 2,    0, 1, 0 },
    { 126,  4, 2,    0, 1, 0, 2 },
    { 144,  1, 0,    0 },
    { 156,  3, 3,    1, 0, 1 },
    { 168,  2, 6,    0, 0 },
    { 174,  2, 3,    0, 1 },
    { 186,  3, 3,    1, 0, 1 },
    { 198,  1, 2,    0 },
    { 204,  1, 2,    0 },
    { 210,  1, 6,    0 },
    { 30,   1, 0,    0 },
    { 156,  1, 0,    0 },
    { 96,   1, 0,    0 },
    { 216,  4, 12,   0, 0, 0, 1 },
    { 24,   1, 20,   0 },
    { 150,  1, 20,   0 },
    { 114,  1, 0,    0 }
    };
  /**
   * Same layout as playerAnimSpec, read by drawAnimated for actors; the row is the actor's slot
   * 21.
   */
  private static byte[][] workerAnimSpec = {
    { 0,  4, 4,    0, 1, 2,  1 },
    { 18, 4, 4,    0, 1, 2,  1 },
    { 6,  1, 0,    0 },
    { 24, 1, 0,    0 },
    { 0,  3, 9,    0, 1, 0 },
    { 18, 3, 9,    0, 1, 0 },
    { 24, 1, 0,    0 },
    { 6,  1, 0,    0 }
    };
  private static byte[][] soldierAnimSpec = {
    { 24, 1, 0,    0 },
    { 6,  1, 0,    0 },
    { 18, 3, 3,    0, 1, 2 },
    { 0,  3, 3,    0, 1, 2 },
    { 24, 4, 6,    0, 0, 1, 0 },
    { 0,  4, 6,    0, 0, 1, 0 }
    };
  private static byte[][] liquidAnimSpec = {
    { 0,  4, 1,    0, 1, 2,  1 }
    };
  private static byte[][] doorAnimSpec = {
    { 0,  4, 3,    0, 1, 2,  1 }
    };
  private static byte[][] mouseAnimSpec = {
    { 0,  2, 2,    0, 1 },
    { 12, 2, 2,    0, 1 },
    { 24, 2, 10,   0, 1 }
    };
  private static byte[][] batAnimSpec = {
    { 0,  1, 0,    0 },
    { 6,  2, 2,    0, 1 }
    };
  private static byte[][] fireAnimSpec = {
    { 0,  4, 1,    0, 1, 2,  3 }
    };
  /**
   * Maps raw tile bytes from levelData to tile types; resetLevel picks one of the four tables
   * below per level, and all collision code reads types through it.
   */
  private static byte[] activeTileTable;
  private static byte[] tileTypesA = {
    7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 8, 8, 8, 8, 9,
    9, 9, 9, 0, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
    9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 1, 2, 10, 10, 4, 5, 3, 6, 0, 0, 0, 0, 0, 0, 3, 2,
    12, 12, 12, 13, 13, 14, 14, 0, 0, 10, 10, 4, 5, 3, 6, 0, 0, 0, 0
    };
  private static byte[] tileTypesB = {
    7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 10, 10, 7, 7, 7, 0, 14, 0, 0, 0,
    0, 0, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
    0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 0
    };
  private static byte[] tileTypesC = {
    7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 8, 8, 0, 14, 0, 7, 7, 7, 4, 5, 6, 0, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 9, 9, 9, 9, 0, 0, 0, 0, 0, 0, 9, 9, 9, 9, 0, 0, 0, 0, 9, 9, 9, 9, 0, 0, 0, 0, 9, 9, 9, 9, 9, 9, 9, 8,
    8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 12
    };
  private static byte[] tileTypesD = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 14, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 7, 7, 7, 7, 10, 10,
    7, 7, 7, 7, 10, 10, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 1, 2, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 7, 7, 7, 7, 12, 8, 0, 0, 8, 0, 0, 0
    };
  /**
   * Eight surface heights per tile type, one for each x within the tile, in pixels below the
   * tile's top; type 3 at x & 7 = 4 puts the surface 3 pixels down, and type 0 gives 8, the tile's
   * bottom.
   */
  private static byte[] slopeTable = {
    8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0, 7, 6, 5, 4, 3,
    2, 1, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8
    };
  /**
   * Per tile type: bit 1 gives a surface read from slopeTable, bit 2 lets a grounded body step up
   * onto the tile from the side, bit 4 makes it block walls and ceilings; types 7 and 8 have 1 and
   * 4, types 1 to 6 have 1 and 2.
   */
  private static byte[] tileFlags = { 0, 3, 3, 3, 3, 3, 3, 5, 5, 0, 0, 0, 0, 1, 0 };
  /**
   * Eight prefetched players; playSound stops whichever played last, so only one sound is heard at
   * a time, and currentSound is −1 when none is set.
   */
  public static Player[] sounds;
  public static int currentSound;
  public static byte[] saveBuffer;
  public static MenuScreen dialog;
  private static byte[] mapBytes;
  private static Image mapImage;
  private static Image mapBuffer;
  private static Graphics mapGraphics;
  /**
   * Map size in tiles and the scroll position the cache was last drawn for; drawMap compares each
   * new scroll with mapScrollX and mapScrollY to decide what to redraw.
   */
  private static int mapTilesWide;
  private static int mapTilesHigh;
  private static int mapScrollX;
  private static int mapScrollY;
  /**
   * Point the camera eases towards; drawGameFrame snaps it to the player when followX equals
   * 1073741824 or after restartLevel's marker.
   */
  private static int followX;
  private static int followY;

  /**
   * Loads sounds, fonts and splash images, sizes the entity pools and the key map, then starts the
   * splash screen; the game thread is started separately through startThread.
   */
  public GameCanvas(PussInBoots midletRef)
  {
    midlet = midletRef;
    loadSounds();
    setFullScreenMode(true);
    smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    smallFontHeight = smallFont.getHeight();
    largeFontHeight = largeFont.getHeight();
    // Pool sizes fix the limits: 20 actors of 26 ints, 14 projectiles of 13, 6 effects of 14 and
    // 25 pickups of 10; the spawn methods return −1 when a pool is full.
    saveBuffer = new byte[30];
    playerState = new int[22];
    actors = new int[20][26];
    projectiles = new int[14][13];
    effects = new int[6][14];
    pickups = new int[25][10];
    keyCodeMap = new byte[256];
    for (int i = 0; i < 256; i++) {
      keyCodeMap[i] = 0;
    }
    dialog = new MenuScreen(this);
    // Images that fail to load stay null without any message; drawSplash reads splash indices 0 to
    // 2 and titleImage.
    try {
      splashImages = new Image[4];
      splashImages[0] = Image.createImage("/eufun.png");
      splashImages[1] = Image.createImage("/DWLOGO_01.png");
      titleImage = Image.createImage("/menutitle.png");
      splashImages[2] = Image.createImage("/title.png");
    }
    catch (Exception ex) {
    }
    System.gc();
    // Negative codes are stored at their low byte, so -5 lands at 251. keyState bits: 1 left, 2
    // right, 4 up, 8 down, 16 dash and confirm, 32 pause, 64 throw, 128 level skip.
    keyCodeMap[KEY_NUM2] = 4;
    keyCodeMap[KEY_NUM8] = 8;
    keyCodeMap[KEY_NUM4] = 1;
    keyCodeMap[KEY_NUM6] = 2;
    keyCodeMap[KEY_NUM5] = 16;
    // The byte −128 becomes 128 after keyPressed masks it with 0xFF, giving the level-skip bit.
    keyCodeMap[KEY_POUND] = -128;
    keyCodeMap[KEY_STAR] = 32;
    keyCodeMap[251] = 16;
    keyCodeMap[250] = 64;
    keyCodeMap[249] = 32;
    keyCodeMap[253] = 1;
    keyCodeMap[252] = 2;
    keyCodeMap[255] = 4;
    keyCodeMap[254] = 8;
    System.gc();
    setScreen(0);
  }

  /**
   * Creates and starts the game thread only when none is recorded, so repeated calls start one
   * thread.
   */
  public synchronized void startThread()
  {
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * run checks gameThread at the top of each loop, so the thread ends after finishing its current
   * iteration.
   */
  public synchronized void stopThread()
  {
    gameThread = null;
  }

  /**
   * Linear congruential step on a 64-bit seed; the result is bits 16 to 47 of the new seed, and
   * callers mask off the bits they need.
   */
  public static int nextRandom()
  {
    randomSeed = 1103515245L * randomSeed + 12345L;
    return (int)(randomSeed >> 16);
  }

  /**
   * (r & 15)·2 + 10 gives even values from 10 to 40; r & 15 = 7 gives 24.
   */
  public static int randomDelay()
  {
    return ((nextRandom() & 0xF) << 1) + 10;
  }

  /**
   * Drops the level's images, tables and render cache so System.gc can reclaim them before the
   * next load; loadLevel and resetLevel must run again before play resumes.
   */
  public static void releaseLevelAssets(boolean returnToMenu)
  {
    dialog.releaseMenuData();
    releaseRenderBuffer();
    levelImage = null;
    levelData = null;
    atanTable = null;
    sineTable = null;
    objectList = null;
    playerFrames = null;
    liquidFrames = null;
    liquidTintA = null;
    liquidTintB = null;
    liquidTintE = null;
    liquidTintC = null;
    liquidTintD = null;
    fireImage = null;
    fireFrames = null;
    cageImage = null;
    fairyImage = null;
    fairyData = null;
    bubbleTintA = null;
    bubbleTintB = null;
    bubbleTintC = null;
    crumbleStoneImage = null;
    crumbleWoodImage = null;
    liquidPalette = null;
    bubblePalette = null;
    pussImage = null;
    arrowImage = null;
    numbersImage = null;
    pickupsImage = null;
    popupsImage = null;
    allOverlayImage = null;
    soldierImage = null;
    soldierFrames = null;
    workerFrames = null;
    potionImage = null;
    workerImage = null;
    fuseboxImage = null;
    boxImage = null;
    furballImage = null;
    wantedPosterImage = null;
    mouseImage = null;
    batImage = null;
    healPotionImage = null;
    doorSignsImage = null;
    liquidSheet = null;
    bubbleSheet = null;
    stonePalette = null;
    stoneSheet = null;
    soldierPaletteImage = null;
    System.gc();
  }

  /**
   * Writes 64 entries from tableIndex, starting at the value dataIndex and adding increment to the
   * running value after each entry whose bit is set; the bits come from data bytes 16 to 23, most
   * significant first, and each call reads the same 64 bits.
   */
  private static void fillAtanRow(byte[] data, int dataIndex, int tableIndex, int increment)
  {
    int octant = dataIndex;
    int i = 16;
    int bit = 7;
    for (int j = 0; j < 64; j++) {
      atanTable[(j + tableIndex)] = ((byte)octant);
      if ((data[i] & 1 << bit) != 0) {
        octant += increment;
      }
      bit--; if (bit < 0) {
        bit = 7; i++;
      }
    }
  }

  /**
   * Right-aligns n in digits cells of 6×10 glyphs from numbersImage, where digit d sits at x 6·d.
   * Leading zeros leave their cell blank, so n = 0 draws nothing, and 305 in 5 cells leaves two
   * blanks then draws 3, 0, 5. At most 8 digits fit the buffer.
   */
  private static void drawNumber(Graphics g, int n, int digits, int x, int y)
  {
    int glyphW = 6;
    int glyphH = 10;
    boolean leadingZero = true;
    byte[] buf = { 0, 0, 0, 0, 0, 0, 0, 0 };

    for (int i = 0; i < digits; i++) {
      buf[(digits - 1 - i)] = ((byte)(n % 10));
      n /= 10;
    }

    int drawX = x;
    int i = 0;
    while (i < digits) {
      byte d = buf[i];
      if (d != 0)
        leadingZero = false;
      if (!leadingZero) {
        g.setClip(drawX, y, glyphW, glyphH);
        g.drawImage(numbersImage, drawX - glyphW * d, y, Graphics.TOP | Graphics.LEFT);
      }
      drawX += glyphW;
      i++;
    }
  }

  // copies one palette block into the PNG bytes and decodes the result
  private static Image loadSpriteImage(byte[] scratch, byte[] sheetData, int sheetLen, int capacity)
  {
    // The palette file starts with the offset in the PNG where a block goes (bytes 0–1,
    // little-endian) and the block length (bytes 4–5); block k starts at 8 + k·length. The first
    // array is patched in place, so each call overwrites the last block and decodes another tint
    // of the same sheet.
    int headerSize = 8;
    int frameSize = ((sheetData[4] & 0xFF) | (sheetData[5] & 0xFF) << 8);
    System.arraycopy(sheetData, headerSize + frameSize * capacity, scratch, ((sheetData[0] & 0xFF) | (sheetData[1] & 0xFF) << 8), frameSize);
    return Image.createImage(scratch, 0, sheetLen);
  }

  /**
   * Draws the between-levels load screen with the two numbers for stageIndex and counts calls in
   * screenTimestamp; it creates the title image again on each call.
   */
  public static void drawTitleScreen(Graphics g)
  {
    int offset = 10;
    try {
      titleImage = Image.createImage("/menutitle.png");
    }
    catch (Exception ex) {
    }
    screenTimestamp += 1;
    g.setColor(0);
    g.setClip(0, 0, 176, 220);
    g.fillRect(0, 0, 176, 220);
    g.setColor(6852131);
    g.drawImage(titleImage, 88, 10, Graphics.TOP | Graphics.HCENTER);
    g.drawString(loadingLabels[0], 44, 110 + offset, Graphics.TOP | Graphics.LEFT);
    g.drawString(loadingLabels[1], 44, 146 + offset, Graphics.TOP | Graphics.LEFT);
    g.drawString(loadingLabels[2], 44, 183 + offset, Graphics.TOP | Graphics.LEFT);
    g.drawString(stageNumbers[stageIndex], 117, 146 + offset, Graphics.TOP | Graphics.LEFT);
    g.drawString(stageNumbers[(stageIndex + 1)], 117, 183 + offset, Graphics.TOP | Graphics.LEFT);
  }

  // expands the stored quarter wave into a 256-entry 16.16 sine table
  private static void buildSineTable()
  {
    // sin.bin holds 64 little-endian 16.16 values for the first quarter turn. The first pass reads
    // them forward for entries 0 to 63, writes 65536 at 64, then reads backward, so entry 64 + k
    // repeats entry 64 − k; the second pass repeats all 128 negated for entries 128 to 255.
    sineTable = new int[256];
    byte[] quarter = loadResource("/sin.bin", 128);
    int out = 0;
    for (int half = 0; half < 2; half++) {
      int idx = 2;
      int k = 0;
      int prev = 0;
      while (k < 128) {
        int val;
        if (k == 64) {
          val = 65536;
          idx = -idx;
        } else {
          val = (quarter[(prev + 0)] & 0xFF) | (quarter[(prev + 1)] & 0xFF) << 8;
        }
        if (half == 1) {
          val = -val;
        }
        sineTable[out] = val;
        out++;
        k++;
        prev += idx;
      }
    }

    quarter = null;
    System.gc();
  }

  /**
   * Reads the map for levelIndex and stageIndex, the images each group of levels needs, and the
   * level's object records into objectList. Any exception stops loading silently and leaves later
   * assets null. resetLevel must follow, since it reads objectList.
   */
  public static void loadLevel(boolean forceReload)
  {
    titleImage = null;
    System.gc();
    try {
      dialog.loadMenuData(levelIndex);

      levelImage = Image.createImage(resourceNames[(stageIndex + 1)]);

      levelData = loadResource(resourceNames[stageIndex], levelResourceSizes[levelIndex]);
      levelWidth = (levelData[0] & 0xFF);
      levelHeight = (levelData[1] & 0xFF);
      // The render cache keeps its own references to the sheet and the map bytes.
      initRenderBuffer(levelImage, levelData, levelWidth, levelHeight);

      pussImage = Image.createImage("/puss.png");
      popupsImage = Image.createImage("/popups.png");

      // Levels 0 to 2 build tinted images from palette files, three liquid tints from one sheet
      // and three bubble tints from another, then drop the raw bytes.
      if ((levelIndex == 0) || (levelIndex == 1) || (levelIndex == 2)) {
        workerImage = Image.createImage("/worker.png");
        wantedPosterImage = Image.createImage("/wantedposter.png");
        soldierImage = Image.createImage("/soldier.png");
        crumbleWoodImage = Image.createImage("/crumblewood.png");
        liquidSheet = loadResource("/liquid.png", 172);
        bubbleSheet = loadResource("/bubble.png", 129);
        liquidPalette = loadResource("/liquid.pal", 103);
        bubblePalette = loadResource("/bubble.pal", 65);
        stoneSheet = loadResource("/crumblestone.png", 461);
        stonePalette = loadResource("/stone.pal", 82);
        potionImage = Image.createImage("/potion.png");
        batFrames = loadResource("/bat.bin", 18);
        batImage = Image.createImage("/bat.png");
        soldierPalette = loadResource("/soldier.pal", 136);
        crumbleStoneImage = loadSpriteImage(stoneSheet, stonePalette, 461, 0);
        liquidTintA = loadSpriteImage(liquidSheet, liquidPalette, liquidSheet.length, 3);
        liquidTintB = loadSpriteImage(liquidSheet, liquidPalette, liquidSheet.length, 2);
        liquidTintC = loadSpriteImage(liquidSheet, liquidPalette, liquidSheet.length, 1);
        bubbleTintA = loadSpriteImage(bubbleSheet, bubblePalette, bubbleSheet.length, 0);
        bubbleTintB = loadSpriteImage(bubbleSheet, bubblePalette, bubbleSheet.length, 1);
        bubbleTintC = loadSpriteImage(bubbleSheet, bubblePalette, bubbleSheet.length, 2);
        stonePalette = null;
        stoneSheet = null;
        liquidSheet = null;
        liquidPalette = null;
        bubbleSheet = null;
        bubblePalette = null;
        System.gc();
      }
      if (levelIndex == 1) {
        boxImage = Image.createImage("/box.png");
      }
      if (levelIndex == 2) {
        fuseboxImage = Image.createImage("/fusebox.png");
      }
      if (levelIndex == 3) {
        workerImage = Image.createImage("/worker.png");
        crumbleWoodImage = Image.createImage("/crumblewood.png");
        soldierImage = Image.createImage("/soldier.png");
        healPotionImage = Image.createImage("/HEA_potion.png");
        potionImage = Image.createImage("/potion.png");
      }
      if (levelIndex == 4) {
        soldierImage = Image.createImage("/soldier.png");
        workerImage = Image.createImage("/worker.png");
        crumbleWoodImage = Image.createImage("/crumblewood.png");
        potionImage = Image.createImage("/potion.png");
      }
      // Levels 5 to 7 build liquid tint D from palette block 0 and the second soldier palette
      // image.
      if ((levelIndex == 5) || (levelIndex == 6) || (levelIndex == 7)) {
        soldierImage = Image.createImage("/soldier.png");
        crumbleWoodImage = Image.createImage("/crumblewood.png");
        crumbleStoneImage = Image.createImage("/crumblestone.png");
        wantedPosterImage = Image.createImage("/wantedposter.png");
        soldierPalette = loadResource("/soldier.pal", 136);
        soldierSheet = loadResource("/soldier.png", 1137);
        soldierPaletteImage = loadSpriteImage(soldierSheet, soldierPalette, 1137, 1);
        bubbleSheet = loadResource("/bubble.png", 129);
        potionImage = Image.createImage("/potion.png");
        liquidPalette = loadResource("/liquid.pal", 103);
        liquidSheet = loadResource("/liquid.png", 172);
        batFrames = loadResource("/bat.bin", 18);
        batImage = Image.createImage("/bat.png");
        bubblePalette = loadResource("/bubble.pal", 65);
        fireFrames = loadResource("/fire.bin", 24);
        fireImage = Image.createImage("/fire.png");
        liquidTintD = loadSpriteImage(liquidSheet, liquidPalette, liquidSheet.length, 0);
        bubbleTintA = loadSpriteImage(bubbleSheet, bubblePalette, bubbleSheet.length, 0);
        soldierPalette = null;
        soldierSheet = null;
        liquidSheet = null;
        liquidPalette = null;
        bubbleSheet = null;
        bubblePalette = null;
      }
      // Levels 8 to 10 add the cage sheet and build liquid tint E, which type 20 actors are drawn
      // with.
      if ((levelIndex == 9) || (levelIndex == 8) || (levelIndex == 10)) {
        wantedPosterImage = Image.createImage("/wantedposter.png");
        cageImage = Image.createImage("/cage.png");
        crumbleWoodImage = Image.createImage("/crumblewood.png");
        stoneSheet = loadResource("/crumblestone.png", 461);
        stonePalette = loadResource("/stone.pal", 82);
        crumbleStoneImage = loadSpriteImage(stoneSheet, stonePalette, 461, 0);
        soldierPalette = loadResource("/soldier.pal", 136);
        soldierSheet = loadResource("/soldier.png", 1137);
        soldierPaletteImage = loadSpriteImage(soldierSheet, soldierPalette, 1137, 1);
        soldierPalette = null;
        soldierSheet = null;
        bubbleSheet = loadResource("/bubble.png", 129);
        potionImage = Image.createImage("/potion.png");
        liquidPalette = loadResource("/liquid.pal", 103);
        liquidSheet = loadResource("/liquid.png", 172);
        batFrames = loadResource("/bat.bin", 18);
        batImage = Image.createImage("/bat.png");
        bubblePalette = loadResource("/bubble.pal", 65);
        liquidTintE = loadSpriteImage(liquidSheet, liquidPalette, liquidSheet.length, 4);
        liquidSheet = null;
        liquidPalette = null;
        bubbleSheet = null;
        bubblePalette = null;
        stonePalette = null;
        stoneSheet = null;
      }
      // Level 11 is the only one that builds atanTable and sineTable, which the fairy's aiming and
      // hovering read.
      if (levelIndex == 11) {
        fairyImage = Image.createImage("/fairy.png");
        fairyData = loadResource("/fairy.bin", 36);
        bubbleSheet = loadResource("/bubble.png", 129);
        liquidPalette = loadResource("/liquid.pal", 103);
        liquidSheet = loadResource("/liquid.png", 172);
        bubblePalette = loadResource("/bubble.pal", 65);

        // atan.bin: bytes 0 to 15 give each of the 8 rows a starting value and an increment, 16 to
        // 23 the shared bit stream, and 24 to 31 the equal-axes results copied to entries 512 to
        // 519.
        atanTable = new byte[520];
        byte[] atanData = loadResource("/atan.bin", 32);
        System.arraycopy(atanData, 24, atanTable, 512, 8);
        int ptr = 0;
        int tblOff = 0;
        while (ptr < 16) {
          fillAtanRow(atanData, atanData[ptr], tblOff, atanData[(ptr + 1)]);
          ptr += 2;
          tblOff += 64;
        }

        atanData = null;
        buildSineTable();

        liquidTintA = loadSpriteImage(liquidSheet, liquidPalette, liquidSheet.length, 3);
        bubbleTintA = loadSpriteImage(bubbleSheet, bubblePalette, bubbleSheet.length, 0);
        liquidSheet = null;
        liquidPalette = null;
        bubbleSheet = null;
        bubblePalette = null;
      }
      // puss.bin is read as 228 bytes, 38 frames. playerAnimSpec's furthest use, 216 + 1·6 + 5 =
      // 227, is its last byte.
      playerFrames = loadResource("/puss.bin", 228);
      numbersImage = Image.createImage("/numbers.png");
      arrowImage = Image.createImage("/arrow.png");
      furballImage = Image.createImage("/furball.png");
      doorSignsImage = Image.createImage("/doorsigns.png");
      workerFrames = loadResource("/worker.bin", 36);
      soldierFrames = loadResource("/soldier.bin", 36);
      liquidFrames = loadResource("/liquid.bin", 18);
      overlayFrames = loadResource("/allOverlay.bin", 20);
      mouseImage = Image.createImage("/mouse.png");
      pickupsImage = Image.createImage("/pickups.png");
      allOverlayImage = Image.createImage("/allOverlay.png");
      mouseFrames = loadResource("/mouse.bin", 36);

      // object records follow the tile map and end with -1
      int dataStart = levelWidth * levelHeight + 2;
      // These levels read the first block of records. Each record is x, y, type, state: x and y
      // get 1 added, and types 14, 15, 16, 19 and 20 get 2 more on x, so a record (10, 5, 14, 0)
      // becomes (13, 6, 14, 0).
      if ((levelIndex == 0) || (levelIndex == 1) || (levelIndex == 3) || (levelIndex == 5) || (levelIndex == 6) || (levelIndex == 8) || (levelIndex == 9) || (levelIndex == 11)) {
        // 600 ints hold up to 150 records.
        objectList = new int[600];
        int i = dataStart;
        int b = 0;
        while (levelData[i] != -1)
        {
          objectList[b] = (levelData[i] & 0xFF);
          if ((b + 3) % 4 == 0)
            objectList[b] += 1;
          if ((b + 4) % 4 == 0)
            objectList[b] += 1;
          if (((b + 2) % 4 == 0) && ((objectList[b] == 14) || (objectList[b] == 15) || (objectList[b] == 16) || (objectList[b] == 19) || (objectList[b] == 20))) {
            objectList[(b - 2)] += 2;
          }
          b++;
          i++;
        }
        objectCount = b;
        if ((objectCount >> 2) % 2 != 0)
          objectLimit = ((objectCount >> 1) - 2);
        else {
          objectLimit = (objectCount >> 1);
        }
      }

      else if ((levelIndex == 4) || (levelIndex == 2) || (levelIndex == 7) || (levelIndex == 10)) {
        objectList = new int[600];
        int i = dataStart;

        // these levels carry a second block; skip the first
        while (levelData[i] != -1) {
          i++;
        }
        int b = 0;
        // i is left on the first block's terminator, so the second block is read from i + 1 with
        // the same record adjustments.
        while (levelData[(i + 1)] != -1)
        {
          objectList[b] = (levelData[(i + 1)] & 0xFF);
          if ((b + 3) % 4 == 0)
            objectList[b] += 1;
          if ((b + 4) % 4 == 0)
            objectList[b] += 1;
          if (((b + 2) % 4 == 0) && ((objectList[b] == 14) || (objectList[b] == 15) || (objectList[b] == 16) || (objectList[b] == 19) || (objectList[b] == 20))) {
            objectList[(b - 2)] += 2;
          }
          i++;
          b++;
        }
        objectCount = b;
        if ((objectCount >> 2) % 2 != 0)
          objectLimit = ((objectCount >> 1) - 2);
        else
          objectLimit = (objectCount >> 1);
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Frame table for type 4 actors, filled by loadLevel for the levels that load the bat sheet.
   */
  private static byte[] batFrames;

  /**
   * Empties all pools, restores player defaults and per-level rules, places the player at the
   * start object, opens the level's first dialog and spawns every object near the start. It needs
   * objectList, dialogTexts and levelIndex set.
   */
  private static void resetLevel()
  {
    clearActors();
    clearProjectiles();
    clearEffects();
    clearPickups();
    shownHint12 = true;
    shownHint9 = true;
    shownHint14 = true;
    shownHint32 = true;
    shownHint29 = true;
    shownHint26 = true;
    shownHint23 = true;
    shownHint20 = true;
    shownHint17 = true;
    // playerState slots: 0 ground mode, 1–2 position, 3–4 previous position, 5–6 speed, 7–8 width
    // and height, 9 action state, 10 facing (1 right), 11 push count, 12 animation, 13 frame slot,
    // 14 frame tick, 15 health, 16 state timer, 17 last drawn animation, 18 ammo, 19 lives, 20
    // score, 21 attack phase.
    for (int i = 0; i < 22; i++) {
      playerState[i] = 0;
    }
    playerState[7] = 16;
    playerState[8] = 24;
    playerState[9] = 0;
    playerState[15] = 200;
    addAmmo(3);
    playerState[12] = 5;
    playerState[13] = 0;
    // Health is already 200, so this adds 200·5 >> 2 = 250, clamps back to 200 and draws the full
    // health bar.
    adjustHealth(playerState[15]);
    // Level 0 starts a new game with 5 lives and score 0; later levels take the values saved in
    // savedLives and savedScore.
    if (levelIndex == 0)
      playerState[19] = 5;
    else {
      playerState[19] = savedLives;
      playerState[20] = savedScore;
    }
    targetsLeft = 0;
    playerState[16] = 0;
    stunned = false;
    // Type 29 records give the start position and types 21, 31 and 45 to 47 the door; x << 19
    // turns a tile number into 16.16 pixels, so tile 13 becomes 104 pixels. If several match, the
    // last one wins.
    for (int i = 2; i <= objectList.length; i += 4) {
      if (objectList[i] == 29) {
        playerState[1] = (objectList[(i - 2)] << 19);
        playerState[2] = (objectList[(i - 1)] << 19);
      }
      if ((objectList[i] == 31) || (objectList[i] == 21) || (objectList[i] == 45) || (objectList[i] == 46) || (objectList[i] == 47))
      {
        doorX = (objectList[(i - 2)] << 3);
        doorY = (objectList[(i - 1)] << 3);
      }
    }
    timerActive = false;
    doorOpen = false;
    levelDone = false;
    // Per level: targetsLeft is the number of targets still to take, and targetCount is the number
    // of HUD markers. The tile table and the opening dialog also differ by level.
    if (levelIndex == 0) {
      targetsLeft = 4;
      targetCount = targetsLeft;
      activeTileTable = tileTypesA;
      beginDialog(3);
    }
    if (levelIndex == 1) {
      targetsLeft = 4;
      targetCount = targetsLeft;
      activeTileTable = tileTypesA;
      beginDialog(6);
    }
    if (levelIndex == 2) {
      targetsLeft = 4;
      targetCount = targetsLeft;
      activeTileTable = tileTypesA;
      beginDialog(8);
    }
    if (levelIndex == 3) {
      activeTileTable = tileTypesB;
      targetsLeft = 2;
      targetCount = 2;
      beginDialog(6);
    }
    if (levelIndex == 4) {
      activeTileTable = tileTypesB;
      targetsLeft = 0;
      targetCount = targetsLeft;
      beginDialog(8);
      doorOpen = true;
    }
    if (levelIndex == 5) {
      activeTileTable = tileTypesC;
      timerActive = false;
      beginDialog(6);
      targetsLeft = 1;
      targetCount = targetsLeft;
    }
    if (levelIndex == 6) {
      activeTileTable = tileTypesC;
      timerActive = false;
      beginDialog(6);
      targetsLeft = 1;
      targetCount = targetsLeft;
    }
    if (levelIndex == 7) {
      activeTileTable = tileTypesC;
      timerActive = false;
      beginDialog(8);
      targetsLeft = 1;
      targetCount = targetsLeft;
    }
    if (levelIndex == 8) {
      activeTileTable = tileTypesD;
      timerActive = false;
      beginDialog(8);
      targetsLeft = 2;
      targetCount = 2;
    }
    if (levelIndex == 9) {
      activeTileTable = tileTypesD;
      timerActive = false;
      beginDialog(8);
      targetsLeft = 2;
      targetCount = 2;
    }
    if (levelIndex == 10) {
      activeTileTable = tileTypesD;
      timerActive = false;
      beginDialog(10);
      targetsLeft = 2;
      targetCount = 2;
    }
    if (levelIndex == 11) {
      targetsLeft = 0;
      targetCount = targetsLeft;
      activeTileTable = tileTypesA;
      beginDialog(8);
    }
    // Unlike cullOffscreenActors, this spawns everything within 153 by 160 pixels of the start, on
    // screen or not, and marks each spawned object state 1.
    int px = playerState[1] >> 16;
    int py = playerState[2] >> 16;
    for (int i = 3; i < objectCount; i += 4) {
      int dx = px - objectList[(i - 3)] * 8;
      if (dx < 0) dx = -dx;
      int dy = py - objectList[(i - 2)] * 8;
      if (dy < 0) dy = -dy;
      if ((dx >= activeRangeX2 + 30) || (dy >= activeRangeY2)) {
        continue;
      }

      // Pickup types go to the pickup pool, 26 becomes a bubble-emitting projectile, and types 14,
      // 15, 16, 19 and 20 become three actors two tiles apart, since `x - 2 << 3` is (x − 2)·8
      // with shift binding looser than minus; anything else becomes one actor.
      switch (objectList[(i - 1)])
      {
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
      case 18:
      case 21:
      case 22:
      case 24:
      case 25:
      case 27:
      case 28:
      case 30:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 44:
      case 45:
      case 46:
      case 47:
      case 68:
      case 102:
      case 170:
        spawnPickup(objectList[(i - 3)] << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        break;
      case 10:
        spawnPickup(objectList[(i - 3)] << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        break;
      case 26:
        spawnProjectile(objectList[(i - 3)] << 3, objectList[(i - 2)] << 3, 26);

        break;
      case 14:
      case 15:
      case 16:
      case 19:
      case 20:
        spawnActor(objectList[(i - 3)] << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        spawnActor(objectList[(i - 3)] - 2 << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        spawnActor(objectList[(i - 3)] + 2 << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        break;
      default:
        spawnActor(objectList[(i - 3)] << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);
      }

      objectList[i] = 1;
    }

    deathTicks = 0;
    blinkPhase = false;
    drawingGame = false;
  }

  /**
   * Reads size bytes of a resource. A stream that ends early leaves the rest zero; a missing
   * resource gives null, because closing the missing stream throws into the outer catch.
   */
  public static byte[] loadResource(String name, int size)
  {
    byte[] data = null;
    InputStream in = null;
    try {
      in = midlet.getClass().getResourceAsStream(name);
      data = new byte[size];
      readFully(in, data, 0, size);
      in.close();
      in = null;
    }
    catch (Exception ex) {
      data = null; }
    return data;
  }

  /**
   * Loops because read may return fewer bytes than asked, and stops at end of stream. Exceptions
   * are swallowed here, so the caller cannot tell a short read from a full one.
   */
  public static void readFully(InputStream in, byte[] buf, int off, int len) throws Exception
  {
    try {
      while (len > 0) {
        int got = in.read(buf, off, len);
        if (got < 0) break;
        off += got;
        len -= got;
      }
    } catch (Exception e) {
    }
  }

  /**
   * The cache is one tile column and row larger than 176 by 224, so a partly scrolled tile at each
   * edge still fits: 23 by 29 cells of 8 pixels.
   */
  private static void initRenderBuffer(Image img, byte[] data, int tilesWide, int tilesHigh)
  {
    mapImage = img;
    mapBytes = data;
    mapTilesWide = tilesWide;
    mapTilesHigh = tilesHigh;
    // Integer.MAX_VALUE stands for "no previous scroll", so the first drawMap repaints the whole
    // cache.
    mapScrollX = Integer.MAX_VALUE;
    mapScrollY = Integer.MAX_VALUE;
    mapBuffer = Image.createImage(184, 232);
    mapGraphics = mapBuffer.getGraphics();
  }

  private static void releaseRenderBuffer()
  {
    mapImage = null;
    mapBytes = null;
    mapGraphics = null;
    mapBuffer = null;
  }

  // draws the map through a wrapping 184x232 tile cache, redrawing only new rows/columns
  private static void drawMap(int scrollX, int scrollY, Graphics canvas)
  {
    // Clamps the scroll so the 176 by 224 view stays inside the map, one pixel short of the far
    // edge.
    if (scrollX >= (mapTilesWide << 3) - 176) {
      scrollX = (mapTilesWide << 3) - 176 - 1;
    }
    if (scrollX < 0) {
      scrollX = 0;
    }
    if (scrollY >= (mapTilesHigh << 3) - 224) {
      scrollY = (mapTilesHigh << 3) - 224 - 1;
    }
    if (scrollY < 0) {
      scrollY = 0;
    }

    Graphics g = mapGraphics;
    // cacheX and cacheY are where the view's top-left falls in the wrapping cache; each map cell
    // is drawn at its position modulo 184 by 232.
    int cacheX = scrollX % 184;
    int cacheY = scrollY % 232;
    int dx = scrollX - mapScrollX;
    int dy = scrollY - mapScrollY;
    if (dx < 0) dx = -dx;
    if (dy < 0) dy = -dy;
    int drawX = cacheX >> 3 << 3;
    int drawY = cacheY & 0xFFFFFFF8;

    // Moves of at most 8 px on both axes repaint only the newly exposed column and/or row. A
    // larger move repaints all 23×29 cells, as does the first call after the Integer.MAX_VALUE or
    // 268435447 markers. drawGameFrame's 8 px camera step keeps normal scrolling on this cheaper
    // path.
    if ((dx <= 8) && (dy <= 8)) {
      // A new tile column is in view. Moving right, the column entering at the right edge is 22
      // tiles past the left one (176 / 8) and is drawn 176 pixels further round the cache; moving
      // left, it is the column at the view's left edge. The +2 skips levelData's two header bytes.
      if (scrollX >> 3 != mapScrollX >> 3)
      {
        int xi = cacheX >> 3 << 3;
        int yi = cacheY & 0xFFFFFFF8;
        int ptr = (scrollY >> 3) * mapTilesWide + (scrollX >> 3) + 2;
        if (scrollX > mapScrollX) {
          xi += 176;
          if (xi >= 184) {
            xi -= 184;
          }
          ptr += 22;
        }
        int rowPtr = ptr - mapTilesWide;
        // Tile byte t is cell (t % 16, t / 16) of a sheet 16 tiles wide: after b = t·8, b & 0x7F
        // is the cell's x and (b >> 7)·8 its y. Tile 35 gives x 24, y 16.
        for (int i = 29; i > 0; i--) {
          rowPtr += mapTilesWide;
          int b = mapBytes[rowPtr] & 0xFF;
          b <<= 3;
          g.setClip(xi, yi, 8, 8);
          g.drawImage(mapImage, xi - (b & 0x7F), yi - ((b >> 7) * 8), Graphics.TOP | Graphics.LEFT);
          yi += 8;
          if (yi >= 232) {
            yi = 0;
          }
        }
      }
      // Same for a new tile row: the entering row at the bottom is 28 tiles below the top (224 /
      // 8), and each row covers 23 cells.
      if (scrollY >> 3 != mapScrollY >> 3)
      {
        int xi = cacheX >> 3 << 3;
        int yi = cacheY & 0xFFFFFFF8;
        int ptr = (scrollY >> 3) * mapTilesWide + (scrollX >> 3) + 2;
        if (scrollY > mapScrollY) {
          yi += 224;
          if (yi >= 232) {
            yi -= 232;
          }
          ptr += 28 * mapTilesWide;
        }
        ptr--;
        for (int i = 23; i > 0; i--) {
          ptr++;
          int b = mapBytes[ptr] & 0xFF;
          b <<= 3;
          g.setClip(xi, yi, 8, 8);
          g.drawImage(mapImage, xi - (b & 0x7F), yi - ((b >> 7) * 8), Graphics.TOP | Graphics.LEFT);
          xi += 8;
          if (xi >= 184) {
            xi = 0;
          }
        }
      }
    }
    else
    {
      // Full redraw of all 23 columns of 29 cells, starting at the cell under the view's top-left
      // and wrapping at the cache edges.
      for (int col = 0; col < 23; col++) {
        int ptr = (scrollY >> 3) * mapTilesWide + (scrollX >> 3) + col - mapTilesWide + 2;
        for (int row = 29; row > 0; row--) {
          ptr += mapTilesWide;
          int b = mapBytes[ptr] & 0xFF;
          b <<= 3;
          g.setClip(drawX, drawY, 8, 8);
          g.drawImage(mapImage, drawX - (b & 0x7F), drawY - ((b >> 7) * 8), Graphics.TOP | Graphics.LEFT);
          drawY += 8;
          if (drawY >= 232) {
            drawY = 0;
          }
        }
        drawX += 8;
        if (drawX >= 184) {
          drawX = 0;
        }
      }
    }
    // The cache seam can fall anywhere, so four copies offset by the cache size cover the screen
    // whatever cacheX and cacheY are.
    canvas.drawImage(mapBuffer, -cacheX, -cacheY, Graphics.TOP | Graphics.LEFT);
    canvas.drawImage(mapBuffer, -cacheX + 184, -cacheY, Graphics.TOP | Graphics.LEFT);
    canvas.drawImage(mapBuffer, -cacheX, -cacheY + 232, Graphics.TOP | Graphics.LEFT);
    canvas.drawImage(mapBuffer, -cacheX + 184, -cacheY + 232, Graphics.TOP | Graphics.LEFT);

    // Kept for the next call's comparison.
    mapScrollX = scrollX;
    mapScrollY = scrollY;
  }

  // table-based atan2, result in 0..255
  private static int angleTo(int dx, int dy)
  {
    // The index collects the sign bits, then 0x40 when |dx| > |dy| and the two are swapped, so the
    // smaller magnitude over the larger, times 64, picks one of 64 entries. dx = 3, dy = −6 gives
    // 0x80 + (3·64)/6 = 160.
    int idx = 0;
    if (dx < 0) {
      idx |= 0x100;
      dx = -dx;
    }
    if (dy < 0) {
      idx |= 0x80;
      dy = -dy;
    }
    int result;
    if (dx == dy) {
      // Equal magnitudes read entry 512, 514, 516 or 518, chosen by the sign bits alone.
      result = atanTable[(512 + (idx >> 6))] & 0xFF;
    }
    else
    {
      int tmp;
      if (dy < dx) {
        idx |= 64;

        tmp = dx; dx = dy; dy = tmp;
      }
      if (dy == 0)
        result = atanTable[idx] & 0xFF;
      else
        result = atanTable[(idx + (dx << 6) / dy)] & 0xFF;
    }
    return result;
  }

  /**
   * Integer square root by Newton's method, stopping when the guess stops shrinking; n ≤ 0 returns
   * 1. For 100 the guesses run 50, 26, 14, 10, 10, and 10 is returned.
   */
  private static int isqrt(int n)
  {
    if (n <= 0) return 1;
    int x = n;
    int prev;
    do {
      prev = x;
      x = prev + n / prev >> 1;
    } while ((x < prev) && (x > 0));
    return x;
  }

  /**
   * Every switch clears keyState, so a key held across a screen change does nothing until pressed
   * again, then sets the timer or cursor the new screen starts from.
   */
  public static void setScreen(int newScreen)
  {
    keyState = 0;
    screen = newScreen;
    switch (newScreen) {
    case 0:
      splashStartMs = (int)System.currentTimeMillis();
      splashPhase = 0;
      break;
    case 1:
    case 4:
      transitionTicks = 20;
      break;
    case 3:
      menuCursor = 1;
      break;
    case 8:
      screenTimestamp = (int)System.currentTimeMillis();
    }
  }

  /**
   * An exception stops the remaining creation and prefetching with one printed line; players not
   * yet created stay null, which playSound checks for.
   */
  private static void loadSounds()
  {
    try {
      sounds = new Player[8];

      sounds[0] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/Swoosh.wav"), "audio/x-wav");

      sounds[1] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/cough.wav"), "audio/x-wav");

      sounds[2] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/Meow.wav"), "audio/x-wav");

      sounds[3] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/bling.wav"), "audio/x-wav");

      sounds[4] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/smashcrash.wav"), "audio/x-wav");

      sounds[5] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/Crack.wav"), "audio/x-wav");

      sounds[6] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/Tinkle.wav"), "audio/x-wav");

      sounds[7] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music.mid"), "audio/midi");

      currentSound = -1;
      sounds[0].prefetch();
      sounds[1].prefetch();
      sounds[2].prefetch();
      sounds[3].prefetch();
      sounds[4].prefetch();
      sounds[5].prefetch();
      sounds[6].prefetch();
      sounds[7].prefetch();
    } catch (Exception e) {
      System.out.println(" SOUND PROBLEM");
    }
  }

  /**
   * Stops the last sound started before starting this one, so a looping sound ends when another
   * sound plays; loop true sets a count of −1, repeating until stopped.
   */
  public static void playSound(int id, boolean loop)
  {
    // A soundSetting of 0 (sound Off) mutes everything.
    if (dialog.soundSetting == 0) {
      return;
    }
    if ((sounds == null) || (sounds[id] == null)) return;
    try {
      if (currentSound >= 0)
        sounds[currentSound].stop();
    }
    catch (Exception ex) {
    }
    try {
      if (loop)
        sounds[id].setLoopCount(-1);
      else
        sounds[id].setLoopCount(1);
      sounds[id].start();
    }
    catch (Exception ex)
    {
    }
    currentSound = id;
  }

  /**
   * deallocate releases the player's prefetched resources, and a later start acquires them again.
   */
  public static void stopSound()
  {
    try {
      if (currentSound >= 0) {
        sounds[currentSound].stop();
        sounds[currentSound].deallocate();
      }
      currentSound = -1;
    }
    catch (Exception ex)
    {
    }
  }

  // keeps a grounded body on floor and slope tiles as it moves sideways
  private static void handleTileEffects(int[] e)
  {
    // Shared by the player and actors: slot 0 is the ground flag, 1–2 the feet position and 3–4
    // last frame's, all 16.16. Airborne bodies, with slot 0 at zero, are left to snapToGround.
    if (e[0] == 0) {
      return;
    }
    int curX = e[1];
    int curY = e[2];
    int oldX = e[3];
    int oldY = e[4];
    int cx = curX >> 16;
    int cy = curY >> 16;
    int ox = oldX >> 16;
    int oy = oldY >> 16;

    // Only when the feet cross into a new tile column can the supporting tile change; otherwise
    // the else branch just follows the current tile's slope.
    if ((cx & 0xFFFFFFF8) != (ox & 0xFFFFFFF8))
    {
      int snap = 1;
      // First the tile one row up: a step-up slope there lifts the feet onto it. With cy = 100 the
      // tile top is 96, so a type 3 surface at x & 7 = 4 puts the feet at 96 − 8 + 3 = 91.
      int next = activeTileTable[(levelData[((cy >> 3) - 1) * levelWidth + (cx >> 3) + 2] & 0xFF)] & 0xFF;

      if ((tileFlags[next] & 0x2) != 0)
      {
        e[2] = ((cy & 0xFFFFFFF8) << 16) - 524288 + ((slopeTable[(next * 8 + (curX >> 16 & 0x7))] & 0xFF) << 16);

        snap = 0;
      }
      else {
        // Next the tile at the feet; if it is empty the tile below is tried, and a surface there
        // drops the feet 8 pixels onto it.
        next = activeTileTable[(levelData[((cy >> 3) * levelWidth + (cx >> 3) + 2)] & 0xFF)] & 0xFF;

        if (tileFlags[next] == 0) {
          next = activeTileTable[(levelData[((cy >> 3) + 1) * levelWidth + (cx >> 3) + 2] & 0xFF)] & 0xFF;

          if ((tileFlags[next] & 0x1) != 0) {
            e[2] = ((cy & 0xFFFFFFF8) << 16) + 524288 + ((slopeTable[(next * 8 + (curX >> 16 & 0x7))] & 0xFF) << 16);

            snap = 0;
          }
          else {
            next = activeTileTable[(levelData[((cy >> 3) * levelWidth + (cx >> 3) + 2)] & 0xFF)] & 0xFF;

            // Walking off an edge clears the vertical speed and the ground flag. For the player, a
            // crouch (state 3) over a type 10 tile keeps the crouch size 24×16. States 2, 6, 9 and
            // 11 keep their state. Any other state returns to 0 at 16×24.
            e[6] = 0;
            e[0] = 0;
            snap = 0;

            if ((e == playerState) && (playerState[9] == 3) && (next == 10))
            {
              playerState[7] = 24;
              playerState[8] = 16;
            }
            else if ((e == playerState) && (playerState[9] != 9) && (playerState[9] != 2) && (playerState[9] != 6) && (playerState[9] != 11))
            {
              playerState[7] = 16;
              playerState[8] = 24;
              playerState[9] = 0;
            }
            if ((e == playerState) && (playerState[9] != 9) && (playerState[9] != 11) && (playerState[9] != 6) && (playerState[9] != 3) && (playerState[9] != 2))
            {
              playerState[9] = 0;
            }
          }
        } else if ((tileFlags[next] & 0x1) != 0) {
          // A surface in the feet's own tile places the feet on it at the new x.
          e[2] = ((cy & 0xFFFFFFF8) << 16) + ((slopeTable[(next * 8 + (curX >> 16 & 0x7))] & 0xFF) << 16);

          snap = 0;
        }
      }
      // Restores last frame's position when no rule placed the body.
      if (snap != 0) {
        e[1] = e[3]; e[2] = e[4]; }
    } else {
      int next = activeTileTable[(levelData[((cy >> 3) * levelWidth + (cx >> 3) + 2)] & 0xFF)] & 0xFF;

      if ((tileFlags[next] & 0x1) != 0)
        e[2] = ((cy & 0xFFFFFFF8) << 16) + ((slopeTable[(next * 8 + (curX >> 16 & 0x7))] & 0xFF) << 16);
    }
  }

  /**
   * Stops a body's leading edge, half its width ahead of x in the direction of slot 5, at a tile
   * with tileFlags bit 4. A speed of 0 counts as moving left.
   */
  private static void collideWalls(int[] e)
  {
    int curX = e[1];
    int curY = e[2];
    int oldX = e[3];
    int oldY = e[4];
    int cx = curX >> 16;
    int cy = curY >> 16;
    int ox = oldX >> 16;
    int oy = oldY >> 16;
    int leadX;
    int trailX;
    if (e[5] > 0) {
      leadX = cx + (e[7] >> 1);
      trailX = ox + (e[7] >> 1);
    } else {
      leadX = cx - (e[7] >> 1);
      trailX = ox - (e[7] >> 1);
    }

    // Tested only when that edge crosses a tile column, at two heights: a quarter of the height
    // above the feet and a quarter below the head, which for the 24-pixel player is 6 and 18
    // pixels up.
    if ((leadX & 0xFFFFFFF8) != (trailX & 0xFFFFFFF8))
    {
      int below = activeTileTable[(levelData[(cy - (e[8] >> 2) >> 3) * levelWidth + (leadX >> 3) + 2] & 0xFF)] & 0xFF;

      if ((tileFlags[below] & 0x4) != 0)
      {
        // Moving right, the edge stops 1 pixel short of the tile: width 16 and an edge in the tile
        // at 104 give x = 104 − 1 − 8 = 95. Moving left, the edge stops at the tile's right side.
        if (e[5] > 0)
          e[1] = ((leadX & 0xFFFFFFF8) - 1 - (e[7] >> 1) << 16);
        else
          e[1] = ((leadX & 0xFFFFFFF8) + 8 + (e[7] >> 1) << 16);
      }
      int above = activeTileTable[(levelData[(cy - e[8] + (e[8] >> 2) >> 3) * levelWidth + (leadX >> 3) + 2] & 0xFF)] & 0xFF;

      if ((tileFlags[above] & 0x4) != 0)
      {
        if (e[5] > 0)
          e[1] = ((leadX & 0xFFFFFFF8) - 1 - (e[7] >> 1) << 16);
        else
          e[1] = ((leadX & 0xFFFFFFF8) + 8 + (e[7] >> 1) << 16);
      }
    }
  }

  // lands falling bodies, stops them at ceilings and handles hang and hazard tiles
  private static void snapToGround(int[] e)
  {
    // Apart from the bar check below, only falling and rising bodies are handled here; those with
    // zero vertical speed are left to handleTileEffects.
    int curY = e[2];
    int cy = curY >> 16;

    int ceilY = (cy - e[8] & 0xFFFFFFF8) << 16;
    int oldX = e[3];
    // A type 14 tile at the player's head height switches it to hanging (state 11) and lowers it
    // 2 px.
    if ((e == playerState) && ((activeTileTable[(levelData[(ceilY >> 19) * levelWidth + (oldX >> 19) + 2] & 0xFF)] & 0xFF) == 14)) {
      playerState[9] = 11;
      playerState[2] += 131072;
    }
    // Falling: the ground is the surface of the tile at the feet's row, read at last frame's x.
    // Feet at 100 over a type 7 tile land at 96; over an empty type 0 tile the surface is 104, so
    // the body keeps falling.
    if (e[6] > 0) {
      int footY = (cy & 0xFFFFFFF8) << 16;
      int prevX = e[3];
      int groundTileIdx = activeTileTable[(levelData[(footY >> 19) * levelWidth + (prevX >> 19) + 2] & 0xFF)] & 0xFF;
      int groundY = footY + ((slopeTable[(groundTileIdx * 8 + (prevX >> 16 & 0x7))] & 0xFF) << 16);

      if (e[2] > groundY)
      {
        // Landing restores last frame's x and sets slot 0 to 1, so handleTileEffects takes over
        // from the next frame.
        e[0] = 1; e[1] = prevX; e[2] = groundY; e[6] = 0;
      }

      // Falling over a type 12 tile bounces the body up at 6 px per frame and costs the player 30
      // (38 after scaling), even when it did not land this frame.
      if (groundTileIdx == 12) {
        e[6] = -393216;

        e[0] = 0;

        if (e == playerState) {
          adjustHealth(-30);
          playSound(2, false);
        }
      }
    } else if (e[6] < 0) {
      // Rising into a solid tile at head height puts the head just under it: the feet go to that
      // tile's top plus 8 plus the body height.
      int ceilBlockY = (cy - e[8] & 0xFFFFFFF8) << 16;
      int prevX = e[3];
      int ceilTileIdx = activeTileTable[(levelData[(ceilBlockY >> 19) * levelWidth + (prevX >> 19) + 2] & 0xFF)] & 0xFF;

      if ((tileFlags[ceilTileIdx] & 0x4) != 0)
      {
        int footY = ceilBlockY + (8 + e[8] << 16);

        e[1] = prevX; e[2] = footY; e[6] = 0;
      }
    }
  }

  /**
   * Catches the player on a ledge while airborne and not in knock-back (state 1), when a type 7 or
   * 8 tile sits at head height one body width ahead and the tiles above and beside it are clear.
   */
  private static void tryLedgeGrab(int[] e)
  {
    if (ledgeGrabReady)
    {
      int edgeX = 0;
      int headY = 0;

      int curX = e[1];
      int curY = e[2];

      // Facing 0 is left and 1 right; the probe x is a whole body width ahead of the feet.
      if (playerState[10] == 0) {
        edgeX = (curX >> 16) - playerState[7];
      } else if (playerState[10] == 1) {
        edgeX = (curX >> 16) + playerState[7];
      } else
        edgeX = curX >> 16;
      headY = (curY >> 16) - playerState[8];
      if ((e[0] == 0) && (e[9] != 1))
      {
        int tile1 = activeTileTable[(levelData[(headY >> 3) * levelWidth + (edgeX >> 3) + 2] & 0xFF)] & 0xFF;

        int tile2 = activeTileTable[(levelData[((headY >> 3) - 1) * levelWidth + (curX >> 19) + 2] & 0xFF)] & 0xFF;

        if (((tile1 == 7) || (tile1 == 8)) && (tile2 == 0))
        {
          tile1 = activeTileTable[(levelData[((headY >> 3) - 1) * levelWidth + (edgeX >> 3) + 2] & 0xFF)] & 0xFF;

          tile2 = activeTileTable[(levelData[((curY >> 19) - 3) * levelWidth + (curX >> 19) + 2] & 0xFF)] & 0xFF;

          int tile3 = activeTileTable[(levelData[((headY >> 3) - 1) * levelWidth + (edgeX >> 3) + 1] & 0xFF)] & 0xFF;

          int tile4 = activeTileTable[(levelData[((headY >> 3) - 1) * levelWidth + (edgeX >> 3) + 3] & 0xFF)] & 0xFF;

          int tile5 = activeTileTable[(levelData[((headY >> 3) + 2) * levelWidth + (edgeX >> 3) + 2] & 0xFF)] & 0xFF;

          // On a grab: standing size, ground mode 2 and state 9, no speed, and the feet rounded
          // down to a tile boundary, since >> 19 << 19 clears the low 3 pixel bits and the
          // fraction.
          if ((tile1 == 0) && (tile2 == 0) && (tile3 == 0) && ((tile4 == 0) || (tile4 == 10)))
          {
            playerState[7] = 16;
            playerState[8] = 24;
            e[0] = 2;
            e[9] = 9;
            e[6] = 0;
            e[5] = 0;
            e[2] = ((e[2] >> 19 << 19));
            // Moves x so the player hangs against the ledge's tile, by amounts that depend on
            // which neighbours are solid: facing right, +6 or −2 pixels after rounding to the
            // tile, with the feet 1 pixel lower; facing left, −8 pixels when the tile beyond is
            // clear.
            if (playerState[10] == 1) {
              tile3 = activeTileTable[(levelData[((curY >> 19) - 3) * levelWidth + (edgeX >> 3) + 1] & 0xFF)] & 0xFF;

              tile4 = activeTileTable[(levelData[((curY >> 19) - 3) * levelWidth + (edgeX >> 3) + 2] & 0xFF)] & 0xFF;

              if (tile4 != 0) {
                if (tile3 == 0) {
                  e[1] = (e[1] >> 19 << 19);
                  e[1] += 393216; e[2] += 65536;
                } else {
                  e[1] = (e[1] >> 19 << 19);
                  e[1] -= 131072; e[2] += 65536; }

              }

            }

            if (playerState[10] == 0) {
              tile3 = activeTileTable[(levelData[((curY >> 19) - 3) * levelWidth + (edgeX >> 3) + 3] & 0xFF)] & 0xFF;

              e[1] = (e[1] >> 19 << 19);

              if (tile3 == 0)
                e[1] -= 524288;
            }
          }
        }
      }
    }
  }

  private static void clearPickups()
  {
    for (int i = 0; i < 25; i++)
      for (int j = 0; j < 10; j++)
        pickups[i][j] = 0;
  }

  /**
   * Takes the first slot whose slot 5 is 0 and returns its index, or −1 when all 25 are in use.
   * Pickups keep x and y in slots 0 and 1, size in 2–3, their objectList index in 4, type in 6 and
   * flag bits in 7.
   */
  private static int spawnPickup(int px, int py, int pickupType, int objArrayPos)
  {
    for (int i = 0; i < 25; i++) {
      if (pickups[i][5] == 0) {
        int[] p = pickups[i];
        for (int j = 0; j < 10; j++) {
          p[j] = 0;
        }
        p[0] = (px << 16);
        p[1] = (py << 16);
        p[4] = objArrayPos;
        p[5] = 1;
        p[6] = pickupType;
        p[8] = 0;
        initPickup(p);
        // Placement corrections for cages (types 45 to 47) and the heal potion (type 21), applied
        // after initPickup so they replace the position.
        if ((p[6] == 45) || (p[6] == 47)) {
          p[0] = (px + 8 << 16);
          p[1] = (py + 30 << 16);
        }
        if (p[6] == 46) {
          p[0] = (px + 1 << 16);
          p[1] = (py + 27 << 16);
        }
        if (p[6] == 21) {
          p[0] = (px - 2 << 16);
          p[1] = (py - 4 << 16);
        }
        return i;
      }
    }
    return -1;
  }

  /**
   * Sets size and flag bits by type. Flags: 0x80 collected on touch, 0x100 hit by a dash, 0x10
   * blocks the player, 0x20 pushable box, 0x40 crumbling ledge, 0x2 drops an item when touched.
   * Types not listed get no flags and take part in no contact check.
   */
  private static void initPickup(int[] pk)
  {
    switch (pk[6]) {
    case 6:
    case 8:
    case 10:
    case 11:
    case 21:
      pk[2] = 9;
      pk[3] = 13;
      pk[7] = 128;
      break;
    case 7:
      pk[3] = 16;
      pk[2] = 16;
      pk[7] = 47;
      break;
    case 9:
    case 18:
      pk[7] = 256;
      pk[2] = 28;
      pk[3] = 22;

      break;
    case 24:
      pk[7] = 272;
      pk[2] = 8;
      pk[3] = 24;
      break;
    case 25:
      pk[7] = 272;
      pk[2] = 16;
      pk[3] = 24;
      break;
    case 30:
      pk[7] = 64;
      pk[2] = 16;
      pk[3] = 8;
      // Moves the crumbling ledge 8 pixels left of its tile.
      pk[0] -= 524288;
      break;
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 44:
      pk[2] = 40; pk[3] = 30;
      pk[7] = 128;
      break;
    case 45:
    case 46:
    case 47:
      pk[2] = 35; pk[3] = 45;
      pk[7] = 256;
      break;
    case 22:
      pk[2] = 16;
      pk[3] = 8;
      pk[7] = 2;
    }
  }

  /**
   * Per frame, applies the player's dash to breakable pickups and runs the crumbling of ledges the
   * player has stood on.
   */
  private static void updatePickups()
  {
    for (int i = 0; i < 25; i++) {
      int[] p = pickups[i];
      if (p[5] != 1) {
        continue;
      }

      int px = p[0] >> 16;
      int py = p[1] >> 16;
      int cx = playerState[1] >> 16;
      int cy = playerState[2] >> 16;
      int dx = px - cx;
      int dy = py - cy;
      if (dy < 0) dy = -dy;
      if (dx < 0) dx = -dx;

      // playerState[21] is 1 only in the hit window drawPlayer opens on the dash's second frame.
      // The pickup must lie within 35 by 15 pixels in front: animation 4 with it to the right, or
      // 16 with it to the left.
      if (playerState[21] == 1) {
        if ((p[7] & 0x100) != 0)
        {
          if ((dx < 35) && (dy < 15))
          {
            if ((playerState[13] == 4) && 
              (((playerState[12] == 4) && (px - cx > 0)) || ((playerState[12] == 16) && (px - cx < 0))))
            {
              // Clearing the phase here lets one dash hit only one pickup.
              playerState[21] = 0;

              // Types 24 and 25 take two hits: the first marks the object 4 and plays the crack,
              // the second throws four debris projectiles and removes the pickup.
              if ((p[6] == 24) || (p[6] == 25))
              {
                if (objectList[p[4]] == 4)
                {
                  playSound(4, false);
                  if (p[6] == 24) {
                    spawnProjectile(p[0] >> 16, p[1] >> 16, 6);

                    spawnProjectile((p[0] >> 16) + 4, (p[1] >> 16) + 16, 6);

                    spawnProjectile((p[0] >> 16) - 4, (p[1] >> 16) - 4, 8);

                    spawnProjectile((p[0] >> 16) - 4, (p[1] >> 16) - 14, 8);
                  }
                  else {
                    spawnProjectile(p[0] >> 16, p[1] >> 16, 5);

                    spawnProjectile((p[0] >> 16) - 4, (p[1] >> 16) - 5, 5);

                    spawnProjectile((p[0] >> 16) + 4, (p[1] >> 16) + 17, 7);

                    spawnProjectile((p[0] >> 16) + 4, p[1] >> 16, 7);
                  }
                  p[5] = 0;
                }
                else {
                  objectList[p[4]] = 4;
                  playSound(5, false);
                }
              }
              // Other dash targets break on the first hit for 100 points; a type 18 pickup also
              // counts down targetsLeft and may open the door.
              if (objectList[p[4]] != 4) {
                if (p[6] == 18) {
                  addTargetsLeft(-1);
                  alertGuards();
                  if (shownHint11) {
                    beginDialog(11);
                    shownHint11 = false;
                  }
                }
                objectList[p[4]] = 4;
                addScore(100);
                playSound(5, false);
              }
              // A cage (types 45 to 47) hit while no targets remain finishes the level after the
              // closing dialog.
              if (targetsLeft == 0) {
                switch (p[6])
                {
                case 45:
                  beginDialog(3);
                  levelDone = true;
                  break;
                case 46:
                  beginDialog(3);
                  levelDone = true;
                  break;
                case 47:
                  beginDialog(3);
                  levelDone = true;
                }
              }
              playerState[21] = 0;
            }
          }
        }
      }
      // A crumbling ledge (flag 0x40) whose object is 5, set when the player stood on it: for its
      // first 17 frames it sheds two debris bits a frame, and from frame 20 it falls about 4.6
      // pixels a frame (300000 in 16.16).
      if (((p[7] & 0x40) != 0) && (p[6] != 7) && (objectList[p[4]] == 5))
      {
        p[9] += 1;
        if (p[9] < 18) {
          if ((p[9] & 0x1) != 0) {
            spawnProjectile((p[0] >> 16) + 5, (p[1] >> 16) + 4, 9);

            spawnProjectile((p[0] >> 16) - 3, (p[1] >> 16) + 1, 9);
          }
          else
          {
            spawnProjectile((p[0] >> 16) + 2, (p[1] >> 16) + 2, 9);

            spawnProjectile((p[0] >> 16) - 5, (p[1] >> 16) + 5, 9);
          }
        }

        if (p[9] >= 20) {
          p[8] = 0;
          p[1] += 300000;
        }
        // Frame 20 also drops the player off it by clearing the ground flag.
        if (p[9] == 20)
          playerState[0] = 0;
      }
    }
  }
  private static void clearActors() {
    for (int i = 0; i < 20; i++)
      for (int j = 0; j < 26; j++)
        actors[i][j] = 0;
  }

  /**
   * First free slot of 20 (slot 13 is 0); returns its index or −1. Defaults: a 14 by 25 body,
   * patrol limits 30 pixels either side (1966080 = 30 << 16), animation slot 3 and the cycle flag
   * in slot 25 set.
   */
  private static int spawnActor(int px, int py, int actorType, int objArrayPos)
  {
    for (int i = 0; i < 20; i++) {
      if (actors[i][13] == 0) {
        int[] a = actors[i];
        for (int j = 0; j < 26; j++) {
          a[j] = 0;
        }
        // Actor slots: 0–8 as for the player, 10 facing, 11 behaviour flags, 12 type, 13 active,
        // 14 AI state, 16 timer, 17–18 patrol limits, 19 fire delay, 20 objectList index, 21
        // animation (health for type 5), 22 frame slot, 23 tick, 24 last drawn animation, 25 cycle
        // flag.
        a[1] = (px << 16);
        a[2] = (py << 16);
        a[7] = 14;
        a[8] = 25;
        a[17] = (px << 16) - 1966080;
        a[18] = (px << 16) + 1966080;
        a[20] = objArrayPos;
        actors[i][13] = 1;
        actors[i][12] = actorType;

        actors[i][23] = 0;
        actors[i][22] = 3;
        actors[i][25] = 1;

        initActorType(a);
        return i;
      }
    }
    return -1;
  }

  /**
   * Runs AI, then gravity, the move and the collision passes slot 11 asks for; the collision
   * passes read slots 3–4, so the old position is stored before the move.
   */
  private static void updateActors()
  {
    for (int i = 0; i < 20; i++) {
      int[] a = actors[i];
      if (a[13] != 0)
      {
        updateActorAI(a);

        // Flag 1 adds 0.25 pixel a frame of fall speed (16384) while airborne, up to 8 (524288).
        if (((a[11] & 0x1) != 0) && (a[0] == 0)) {
          a[6] += 16384;
          if (a[6] > 524288) a[6] = 524288;
        }
        a[3] = a[1];
        a[4] = a[2];
        a[1] += a[5];
        a[2] += a[6];
        // Flag 2 follows floors, 4 stops at walls and 8 lands and meets ceilings, in that order.
        // Type 1 (flags 287 = 0x11F) has all four, plus 0x10 and 0x100.
        if ((a[11] & 0x2) != 0)
          handleTileEffects(a);
        if ((a[11] & 0x4) != 0)
          collideWalls(a);
        if ((a[11] & 0x8) != 0)
          snapToGround(a);
      }
    }
  }

  /**
   * Sets behaviour flags and sizes per type. 0x10 harms the player on contact, 0x100 lets a dash
   * hit the actor, 0x80 makes contact act in checkTriggers; bits 1 to 8 choose the physics passes
   * in updateActors.
   */
  private static void initActorType(int[] a) {
    switch (a[12]) {
    case 1:
      a[11] = 287;
      a[14] = 0;

      break;
    case 2:
    case 3:
      a[11] = 272;
      a[14] = 1;
      a[5] = 0;
      a[16] = 39;
      a[8] = 35;
      a[7] = 12;
      break;
    case 4:
      a[8] = 13;
      a[11] = 256;
      a[14] = 0;
      a[2] += 524288;
      break;
    case 5:
      // Type 5's slot 21 holds 200 health, drawn in the enemy bar; slot 17 is the hover time
      // before its first dive, 125 frames.
      a[21] = 200;
      drawEnemyHealthBar(a);

      a[7] = fairyData[0];
      a[8] = fairyData[1];
      a[14] = 0; a[16] = 0;
      a[11] = 272;
      a[17] = 125;
      break;
    case 12:
      // Type 12 starts moving right at 1.1875 pixels a frame (77824) between limits 10 pixels
      // either side.
      a[10] = 1;
      a[5] = 77824;
      a[21] = 1;
      a[17] = (a[1] - 655360);
      a[18] = (a[1] + 655360);
      a[7] = 19;
      a[8] = 4;
      a[11] = 128;
      break;
    case 13:
      a[7] = 19;
      a[8] = 4;
      a[11] = 128;
      a[21] = 2;

      break;
    case 14:
    case 15:
    case 16:
    case 19:
    case 20:
      a[21] = 0;
      a[19] = randomDelay();

      break;
    case 23:
      a[21] = 0;
      a[7] = 4;
      a[8] = 7;
      a[11] = 256;
      a[1] -= 196608;
      a[2] += 131072;
    }
  }

  /**
   * Chooses an AI state from where the player is, then runs the type's behaviour; dx and dy are
   * absolute distances between feet points.
   */
  private static void updateActorAI(int[] a)
  {
    int ex = a[1] >> 16;
    int ey = a[2] >> 16;
    int px = playerState[1] >> 16;
    int py = playerState[2] >> 16;
    int dx = ex - px;
    int dy = ey - py;
    if (dy < 0) dy = -dy;
    if (dx < 0) dx = -dx;

    if (a[12] != 4)
    {
      // State 3 means knocked out; it is kept until the actor is culled.
      if (a[14] == 3)
      {
        a[14] = 3;
      }
      else if ((playerState[21] == 1) && 
        ((a[11] & 0x100) != 0) && 
        (dx < 35) && (dy < 15) && 
        (((playerState[12] == 4) && (ex - px > 0)) || ((playerState[12] == 16) && (ex - px < 0))))
      {
        // A dash hit from within 35 by 15 pixels in front: type 5 loses 40 of its 200 health; any
        // type but 23 is thrown up at 3 pixels a frame away from the player for 150 points, and
        // with slot 11 at 1 only gravity stays on, so it falls through floors until culled.
        if (a[12] == 5) {
          playerState[21] = 0;
          a[21] -= 40;
          drawEnemyHealthBar(a);

          if (a[21] < 1) {
            beginDialog(3);
            levelDone = true;
          }
        }
        else if (a[12] != 23)
        {
          a[6] = -196608;
          a[23] = 0;
          a[14] = 3;
          a[11] = 1;
          if (ex - px > 0)
            a[5] = 196608;
          else {
            a[5] = -196608;
          }
          addScore(150);
        }
      } else if (a[14] == 4) {
        // State 4, set by a furball in checkEnemyHits, freezes the actor until slot 16 counts past
        // 100, which takes 101 frames.
        a[5] = 0;
        a[6] = 0;
        a[16] += 1;
        a[23] = 0;
        if (a[16] > 100) {
          a[14] = 0; a[16] = 0;
        }
      }
      else if (((a[12] == 2) || (a[12] == 3) || (a[12] == 1)) && 
        (playerState[9] != 6) && (dx < 60) && (ey + 20 >= py) && 
        (dy < 40) && (((a[10] == 0) && (ex - px > 0)) || ((a[10] == 1) && (ex - px < 0))))
      {
        // Types 1 to 3 turn to attack when facing the player, with the player within 60 by 40
        // pixels, its feet no more than 20 pixels below theirs, and not in state 6; animation 5 is
        // used when facing right (slot 10 = 1), 4 otherwise.
        a[14] = 1;
        if (a[10] == 1)
          a[21] = 5;
        else {
          a[21] = 4;
        }
      }
      else if (a[12] != 5) {
        a[14] = 0;
      }
    }

    switch (a[12]) {
    case 1:
      switch (a[14]) {
      case 0:
        // Patrol at 1.1875 pixels a frame, turning when x passes slot 17 going left or slot 18
        // going right.
        if (a[5] == 0) {
          if (a[10] == 1) {
            a[5] = 77824;
            a[21] = 1;
          }
          if (a[10] == 0) {
            a[5] = -77824;
            a[21] = 0;
          }
        }
        if ((a[17] > a[1]) && (a[10] == 0)) {
          a[10] = 1;
          a[5] = 77824;
          a[21] = 1;
        }
        if ((a[1] > a[18]) && (a[10] == 1)) {
          a[10] = 0;
          a[5] = -77824;
          a[21] = 0;
        }
        break;
      case 1:
        a[5] = 0;
        // Throws once per animation cycle, on frame slot 5: slot 25 is cleared here and set again
        // by drawAnimated when the animation loops. Effects move by minus their speed, so 232000
        // sends the throw left, and its upward 140000 drops by 16384 a frame, turning into a fall
        // after 9 frames.
        if ((a[22] == 5) && (a[25] == 1)) {
          if (ex - px > 0) {
            spawnEffect(ex, ey, 1, 232000, 140000);

            a[21] = 4;
          }
          else {
            a[21] = 5;
            spawnEffect(ex, ey, 1, -232000, 140000);
          }

          a[25] = 0;
        }
        break;
      case 3:
        // Knocked out: extra fall speed on top of updateActors' gravity.
        a[6] += 36864;
      }

      break;
    case 2:
    case 3:
      switch (a[14]) {
      case 0:
        // Idle types 2 and 3 stay where they are and turn round every 40 frames.
        a[16] += 1;
        if (a[16] >= 40) {
          if (a[10] == 1) { a[10] = 0;
            a[21] = 1; } else {
            a[10] = 1;
            a[21] = 0;
          }
          a[16] = 0;
        }
        break;
      case 1:
        a[5] = 0;
        if (ex - px < 0)
          a[21] = 4;
        else {
          a[21] = 5;
        }
        // Once per animation cycle, shoots an arrow effect from 8 pixels toward the player and 17
        // above its feet (spawnEffect subtracts 8), at about 4.4 pixels a frame.
        if ((a[22] == 5) && (a[25] == 1)) {
          a[25] = 0;
          if (ex - px > 0)
            spawnEffect(ex - 8, ey - 9, 0, 288000, 0);
          else {
            spawnEffect(ex + 8, ey - 9, 0, -288000, 0);
          }
        }
        break;
      case 3:
        a[6] += 36864; }
      break;
    case 14:
      // Spouts fire every slot 19 frames, a random 10 to 40 set at spawn, 20 pixels below their
      // position; types 14 and 19 fire projectile 2, 15 fires 4 and 16 fires 3.
      a[16] += 1;
      if (a[16] == a[19]) {
        spawnProjectile(a[1] >> 16, (a[2] >> 16) + 20, 2);

        a[16] = 0;
      }

      break;
    case 15:
      a[16] += 1;
      if (a[16] == a[19]) {
        spawnProjectile(a[1] >> 16, (a[2] >> 16) + 20, 4);

        a[16] = 0;
      }

      break;
    case 16:
      a[16] += 1;
      if (a[16] == a[19]) {
        spawnProjectile(a[1] >> 16, (a[2] >> 16) + 20, 3);

        a[16] = 0;
      }

      break;
    case 19:
      a[16] += 1;
      if (a[16] == a[19]) {
        spawnProjectile(a[1] >> 16, (a[2] >> 16) + 20, 2);

        a[16] = 0;
      }

      break;
    // A dash frame (slot 4) within 35 by 15 pixels in front knocks type 4 out; a player within 45
    // pixels starts a 20-frame swoop, 10 frames down and 10 up at 4 pixels a frame while drifting
    // 1.25 a frame, after which it turns round.
    case 4:
      if ((dx < 35) && (dy < 15) && 
        (playerState[13] == 4) && 
        ((playerState[12] == 4) && (ex - px > 0) || (playerState[12] == 16) && (ex - px < 0)))
      {
        a[6] = -217088;
        a[23] = 0; a[14] = 3;
      }
      if ((dx < 45) && (a[14] == 0)) {
        a[14] = 1;
        a[16] = 0;
        a[6] = 262144;
        if (a[10] == 1) {
          a[5] = 81920;
        }
        else a[5] = -81920;
      }
      switch (a[14]) {
      case 0:
        a[21] = 0;
        break;
      case 1:
        a[21] = 1;
        if (a[16] < 10)
          a[6] = 262144;
        if ((a[16] >= 10) && (20 > a[16]))
          a[6] = -262144;
        if (a[16] >= 20) {
          a[14] = 0;
          a[5] = 0;
          a[6] = 0;
          if (a[10] == 1)
            a[10] = 0;
          else {
            a[10] = 1;
          }
        }
        a[16] += 1;
        break;
      case 3:
        a[6] += 29952;
        a[11] = 0;
        break;
      }
      break;
    case 5:
      // fairy boss: respawns mice nearby, hovers, then dives at the player
      a[23] += 1;
      if (a[23] > 10000) a[23] = 0;
      // Since level 11 skips cullOffscreenActors, the fairy spawns free type 12 objects itself
      // under the same range and off-screen rule.
      for (int k = 3; k < objectCount; k += 4) {
        if ((objectList[k] == 0) && (objectList[(k - 1)] == 12)) {
          int dx1 = (playerState[1] >> 16) - objectList[(k - 3)] * 8;
          if (dx1 < 0) dx1 = -dx1;
          int dy1 = (playerState[2] >> 16) - objectList[(k - 2)] * 8;
          if (dy1 < 0) dy1 = -dy1;

          if ((dx1 < activeRangeX2) && (dy1 < activeRangeY2) && (
            (dx1 > wideNearX2) || (dy1 > wideNearY2)) && (
            (objectList[(k - 3)] * 8 < cameraX) || (objectList[(k - 3)] * 8 > cameraX + 176) || 
            (objectList[(k - 2)] * 8 > cameraY + 220) || 
            (objectList[(k - 2)] * 8 < cameraY)))
          {
            spawnActor(objectList[(k - 3)] << 3, objectList[(k - 2)] << 3, objectList[(k - 1)], k);

            objectList[k] = 1;
          }
        }
      }

      switch (a[14]) {
      case 0:
        // Hover: moves the fairy by the cosine and sine of the phase each frame, the cosine read
        // 64 entries ahead, so it circles once every 128 frames.
        if (wobblePhase > 256) wobblePhase = 0;
        int idx1 = wobblePhase + 64;
        int idx0 = wobblePhase;
        if (idx1 >= 256) idx1 -= 256;
        if (idx0 >= 256) idx0 -= 256;
        a[6] = 0; a[5] = 0;
        a[2] += sineTable[idx0];
        a[1] += sineTable[idx1];
        wobblePhase += 2;
        a[16] += 1;
        // After slot 17 frames it dives at the player at 4 pixels a frame for distance / 4 + 1
        // frames, counted down in slot 22; the angle and that angle minus a quarter turn give the
        // two speed components.
        if (a[16] > a[17]) {
          int ang = angleTo(ey - py + (playerState[8] >> 1) - (a[8] >> 1), px - ex - (a[7] >> 1));

          int ang0 = ang + 192;
          a[22] = (isqrt((ey - py) * (ey - py) + (px - ex) * (px - ex)) / 4 + 1);

          if (ang0 >= 256) ang0 -= 256;
          if (ang >= 256) ang -= 256;
          a[5] = (-(4 * sineTable[ang0]));
          a[6] = (-(4 * sineTable[ang]));
          a[18] = px;
          a[25] = (py - playerState[8]);
          a[14] = 1;
          a[16] = 0;
        }
        // Every 50 hover frames, including the frame a dive starts, it fires a sparkle effect at
        // the player; effects move by minus their speed, so the positive sines match the negated
        // dive speeds.
        if (a[16] % 50 == 0) {
          int ang = angleTo(ey - py, px - ex);
          int ang0 = ang + 192;
          if (ang0 >= 256) ang0 -= 256;
          if (ang >= 256) ang -= 256;
          spawnEffect(ex, ey, 9, 4 * sineTable[ang0], 4 * sineTable[ang]);
        }
        break;
      case 1:
        // At the end of a dive it waits 31 frames, then flies back to its own object's tile at 2
        // pixels a frame for distance / 2 + 1 frames.
        a[22] -= 1;
        if (a[22] < 2) {
          a[16] += 1;
          a[5] = 0; a[6] = 0;
          if (a[16] > 30) {
            a[14] = 2;
            a[22] = (isqrt((ey - (objectList[(a[20] - 2)] << 3)) * (ey - (objectList[(a[20] - 2)] << 3)) + ((objectList[(a[20] - 3)] << 3) - ex) * ((objectList[(a[20] - 3)] << 3) - ex)) / 2 + 1);

            int ang = angleTo(ey - (a[8] >> 1) - (objectList[(a[20] - 2)] << 3), (objectList[(a[20] - 3)] << 3) - ex - (a[7] >> 1));

            int ang0 = ang + 192;
            if (ang0 >= 256) ang0 -= 256;
            if (ang >= 256) ang -= 256;
            a[5] = (-(2 * sineTable[ang0]));
            a[6] = (-(2 * sineTable[ang]));
            a[18] = (objectList[(a[20] - 3)] << 3);
            a[25] = (objectList[(a[20] - 2)] << 3);
            a[16] = 0;
          }
        }
        break;
      case 2:
        a[22] -= 1;
        // Back home, it hovers again for a random 80 to 320 frames.
        if (a[22] < 2) {
          a[14] = 0;
          wobblePhase = 0;
          a[16] = 0;
          a[17] = (randomDelay() << 3);
        }
      }
    }
    // Type 12 turns at its patrol limits here, since its type has no case above.
    if ((a[12] == 12) && (
      ((a[17] > a[1]) && (a[10] == 0)) || ((a[1] > a[18]) && (a[10] == 1))))
      if (a[10] == 1) {
        a[10] = 0;
        a[5] = (-77824);
        a[21] = 0;
      }
      else {
        a[10] = 1;
        a[5] = 77824;
        a[21] = 1;
      }
  }

  // spawns objects coming into range (half the list per frame) and frees far ones
  private static void cullOffscreenActors(int pcx, int pcy)
  {
    // Object states: 0 free to spawn, 1 spawned, 4 used or broken, 3 used and culled, 5 a ledge
    // stood on. pcx and pcy are the player's 16.16 position.
    int x = pcx >> 16;
    int y = pcy >> 16;

    int i;
    int end;
    if ((frameCounter & 0x1) != 0) {
      i = objectLimit + 3;
      end = objectCount; } else {
      i = 3;
      end = objectLimit; }
    for (; i < end; i += 4) {
      // Only free objects, and culled used ones (3) other than types 17, 24, 25 and 29, are
      // considered; a used one comes back as 4, so it keeps its used look.
      if ((objectList[i] != 0) && 
        ((objectList[i] != 3) || ((objectList[(i - 1)] == 24) || (objectList[(i - 1)] == 25) || (objectList[(i - 1)] == 29) || (objectList[(i - 1)] == 17)))) {
        continue;
      }

      int dx = x - objectList[(i - 3)] * 8;
      if (dx < 0) dx = -dx;
      int dy = y - objectList[(i - 2)] * 8;
      if (dy < 0) dy = -dy;

      // Spawns only between the near box and the active range and outside the camera view, so
      // nothing appears on screen. With the player at x 500, an object at 600 (dx 100) is in the
      // near box, while one at 616 (dx 116) may spawn.
      if ((dx >= activeRangeX2) || (dy >= activeRangeY2) || (
        (dx <= wideNearX2) && (dy <= wideNearY2)) || (
        (objectList[(i - 3)] * 8 >= cameraX) && (objectList[(i - 3)] * 8 <= cameraX + 176) && 
        (objectList[(i - 2)] * 8 <= cameraY + 220) && 
        (objectList[(i - 2)] * 8 >= cameraY)))
        continue;
      switch (objectList[(i - 1)])
      {
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
      case 18:
      case 21:
      case 22:
      case 24:
      case 25:
      case 27:
      case 28:
      case 30:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 44:
      case 45:
      case 46:
      case 47:
        spawnPickup(objectList[(i - 3)] << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        break;
      case 10:
        spawnPickup(objectList[(i - 3)] << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        break;
      case 26:
        spawnProjectile(objectList[(i - 3)] << 3, objectList[(i - 2)] << 3, 26);

        break;
      case 14:
      case 15:
      case 16:
      case 19:
      case 20:
        // Triple spawners here place their actors at tiles x − 3, x − 1 and x + 1.
        spawnActor(objectList[(i - 3)] - 3 << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        spawnActor(objectList[(i - 3)] - 1 << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        spawnActor(objectList[(i - 3)] + 1 << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);

        break;
      default:
        spawnActor(objectList[(i - 3)] << 3, objectList[(i - 2)] << 3, objectList[(i - 1)], i);
      }

      if (objectList[i] == 0)
        objectList[i] = 1;
      if (objectList[i] == 3) {
        objectList[i] = 4;
      }
    }
    // Frees actors more than 176 by 220 pixels from the player. Their object becomes free again
    // unless it is used (4) or the actor was falling at 2 pixels a frame or more.
    for (int j = 0; j < 20; j++) {
      if ((actors[j][13] == 1) && (
        (x - 176 > actors[j][1] >> 16) || (actors[j][1] >> 16 > x + 176) || 
        (y - 220 > actors[j][2] >> 16) || (actors[j][2] >> 16 > y + 220))) {
        actors[j][13] = 0;
        if ((actors[j][6] < 131072) && (objectList[actors[j][20]] != 4))
          objectList[actors[j][20]] = 0;
      }
    }
    // Freed pickups record what became of them: used ones go to 3 so culling respawns them used,
    // stood-on ledges stay 5, others return to 0.
    for (int j = 0; j < 25; j++) {
      if ((pickups[j][5] == 1) && (
        (x - 176 > pickups[j][0] >> 16) || (pickups[j][0] >> 16 > x + 176) || 
        (y - 220 > pickups[j][1] >> 16) || (pickups[j][1] >> 16 > y + 220))) {
        pickups[j][5] = 0;
        if (objectList[pickups[j][4]] == 4)
          objectList[pickups[j][4]] = 3;
        else if (objectList[pickups[j][4]] == 5)
          objectList[pickups[j][4]] = 5;
        else
          objectList[pickups[j][4]] = 0;
      }
    }
  }

  private static void clearProjectiles()
  {
    for (int i = 0; i < 14; i++)
      for (int j = 0; j < 13; j++)
        projectiles[i][j] = 0;
  }

  /**
   * First free of 14 slots (slot 10 is 0); returns its index or −1. Projectiles start 10 by 10,
   * with type in slot 9 and a life counter in slot 11.
   */
  private static int spawnProjectile(int px, int py, int projType)
  {
    for (int i = 0; i < 14; i++) {
      if (projectiles[i][10] == 0) {
        int[] p = projectiles[i];
        for (int j = 0; j < 13; j++) {
          p[j] = 0;
        }
        p[1] = (px << 16);
        p[2] = (py << 16);
        p[7] = 10;
        p[8] = 10;
        projectiles[i][10] = 1;
        projectiles[i][9] = projType;
        initProjectile(p);
        return i;
      }
    }
    return -1;
  }

  private static void updateProjectiles()
  {
    for (int i = 0; i < 14; i++) {
      int[] p = projectiles[i];
      if (p[10] != 0)
      {
        updateProjectile(p);
        p[3] = p[1];
        p[4] = p[2];
        p[1] += p[5];
        p[2] += p[6];
      }
    }
  }

  /**
   * Types 2 to 4 rise about 2.4 pixels a frame for 9 frames; 5 and 6 fly right and down and 7 and
   * 8 left and down, under extra gravity; 9 drifts down 1.4375 a frame; 26 never expires and emits
   * bubbles every 30 to 90 frames.
   */
  private static void initProjectile(int[] p) {
    switch (p[9]) {
    case 2:
    case 3:
    case 4:
      p[6] = -155648;
      p[11] = 8;
      break;
    case 5:
    case 6:
      p[6] = 327680;
      p[5] = 458752;
      p[11] = 8;
      break;
    case 7:
    case 8:
      p[6] = 94208;
      p[5] = -458752;
      p[11] = 8;
      break;
    case 9:
      p[6] = 94208;
      p[5] = 0;
      p[11] = 8;
      break;
    case 26:
      p[0] = ((randomDelay() << 1) + 10);
      p[11] = 0;
    }
  }

  private static void updateProjectile(int[] p) {
    switch (p[9]) {
    // Types 5 and 6 gain 1.25 pixels a frame of fall speed and lose 0.22 of rightward speed, then
    // fall through to the life countdown shared with types 2 to 4.
    case 5:
    case 6:
      p[6] += 81920;
      p[5] -= 14336;
    case 2:
    case 3:
    case 4:
      p[11] -= 1;
      if (p[11] < 0) p[10] = 0;
      break;
    case 7:
    case 8:
      p[6] += 81920;
      p[5] += 14336;
      p[11] -= 1;
      if (p[11] < 0) p[10] = 0;
      break;
    case 9:
      p[11] -= 1;
      if (p[11] < 0) p[10] = 0;
      break;
    case 26:
      // Type 26 counts to its period in slot 0, then releases a bubble effect rising 2 pixels a
      // frame.
      p[11] += 1;
      if (p[11] == p[0]) {
        p[11] = 0;
        spawnEffect(p[1] >> 16, p[2] >> 16, 3, 0, 131072);
      }
    }
  }

  private static void clearEffects()
  {
    for (int i = 0; i < 6; i++)
      for (int j = 0; j < 14; j++)
        effects[i][j] = 0;
  }

  /**
   * First free of 6 slots (slot 12 is 0); returns its index or −1. The effect starts 8 pixels
   * above py, and speedX and speedY are subtracted each frame, so positive values move left and
   * up.
   */
  private static int spawnEffect(int px, int py, int effType, int speedX, int speedY)
  {
    for (int i = 0; i < 6; i++) {
      if (effects[i][12] == 0) {
        int[] p = effects[i];
        p[1] = (px << 16);
        p[2] = (py - 8 << 16);
        p[12] = 1;
        p[11] = effType;
        p[13] = 0;
        p[5] = speedX;
        p[6] = speedY;
        initEffect(p);
        return i;
      }
    }
    return -1;
  }

  private static void initEffect(int[] p) {
    switch (p[11]) {
    case 0:
      p[7] = 14;
      p[8] = 4;
      break;
    case 1:
    case 6:
      p[7] = 11;
      p[8] = 11;
      break;
    case 2:
    case 3:
    case 4:
    case 5:
      p[13] = 0;
      p[7] = 6; p[8] = 6;
      break;
    case 9:
      p[7] = 11; p[8] = 11;
    }
  }

  /**
   * Frees effects older than 30 frames once they leave the screen, stops all but type 9 at tiles
   * of type 7 or 8 (with no tile check in level 11), then moves and ages the rest.
   */
  private static void updateEffects()
  {
    for (int i = 0; i < 6; i++) {
      int[] p = effects[i];
      int relX = (effects[i][1] >> 16) - (effects[i][7] >> 1) - cameraX;
      int relY = (effects[i][2] >> 16) - effects[i][8] - cameraY;

      if ((p[13] > 30) && (
        (relX <= 0) || (relX >= 176) || (relY <= 0) || (relY >= 220))) {
        effects[i][12] = 0;
      }
      if (p[12] != 0)
      {
        p[13] += 1;

        if (levelIndex != 11) {
          int curTile = activeTileTable[(levelData[(p[2] >> 19) * levelWidth + (p[1] >> 19) + 2] & 0xFF)] & 0xFF;

          if (((curTile == 7) || (curTile == 8)) && (p[11] != 9))
          {
            p[12] = 0;
          }
        }
        p[1] -= p[5];
        p[2] -= p[6];
        updateEffectMotion(p);
      }
    }
  }

  /**
   * Types 1 and 6 arc: the upward speed drops by 0.25 a frame until they fall. Type 3 ages an
   * extra tick a frame, so it is gone once past 35, after 18 frames.
   */
  private static void updateEffectMotion(int[] p) {
    switch (p[11]) {
    case 1:
    case 6:
      p[6] -= 16384;
      break;
    case 3:
      p[13] += 1;
      if (p[13] > 35) p[12] = 0;

      break;
    }
  }

  /**
   * One frame of player logic: input handling, per-state movement and animation choice, gravity,
   * the move, tile collisions, then contact with actors, effects and pickups.
   */
  private static void updatePlayer()
  {
    // Cheat check: each new nonzero key value must equal the next entry of cheatCode, or the index
    // restarts; the eighth match toggles cheatActive.
    if ((lastKeyState != keyState) && (keyState != 0)) {
      lastKeyState = keyState;
      if (cheatCode[cheatIndex] == keyState) {
        if (cheatIndex == 7) {
          cheatActive = (!cheatActive);
          cheatIndex = 0;
        }
        cheatIndex += 1;
      }
      else {
        cheatIndex = 0;
      }
    }
    if (!dashReady) {
      dashCooldown += 1;
      if (dashCooldown > 10) {
        dashReady = true;
        dashCooldown = 0;
      }
    }
    // Bit 32 opens the pause menu, and pauseStartMs records when for the level 4 countdown.
    if ((keyState & 0x20) != 0) {
      pauseStartMs = (int)System.currentTimeMillis();
      pendingScreen = 2;
      setScreen(3);
    }
    // Levels 8 to 10 hold the player between tile 2 (1048576 is its left edge) and tile width − 2,
    // and at tile row 3 give it a downward speed of 0.25 pixels a frame.
    if ((levelIndex == 8) || (levelIndex == 9) || (levelIndex == 10))
    {
      if (2 > playerState[1] >> 19)
        playerState[1] = 1048576;
      if (playerState[1] >> 19 >= levelWidth - 2) {
        playerState[1] = (levelWidth - 2 << 19);
      }
      if (playerState[2] >> 19 == 3) {
        playerState[6] = 16384;
      }
    }
    // while stunned the controls are swapped
    if (stunned) {
      // keyFresh, set by keyPressed, makes the swap happen once per press, so the swapped value is
      // not swapped back on the next frame; the effect lasts 101 frames counted in
      // playerState[16].
      if (keyFresh) {
        keyFresh = false;
        if (keyState == 1) { keyState = 2;
        } else if (keyState == 2) {
          keyState = 1;
        }
        if (keyState == 4) { keyState = 8;
        } else if (keyState == 8) {
          keyState = 4;
        }
        if (keyState == 64) { keyState = 16;
        } else if (keyState == 16) {
          keyState = 64;
        }
      }
      playerState[16] += 1;
      if (playerState[16] > 100) {
        playerState[16] = 0;
        stunned = false;
      }
    }

    if (levelIndex != 11) {
      cullOffscreenActors(playerState[1], playerState[2]);
    }
    // upTile1 is the tile just above the feet (5 pixels down, then one row up) and tile1 the tile
    // at the feet.
    int upTile2 = 0;
    int upTile3 = 0;

    int cx = playerState[1] >> 16;
    int cy = playerState[2] >> 16;
    int upTile1 = activeTileTable[(levelData[((cy + 5 >> 3) - 1) * levelWidth + (cx >> 3) + 2] & 0xFF)] & 0xFF;

    int tile1 = activeTileTable[(levelData[(cy >> 3) * levelWidth + (cx >> 3) + 2] & 0xFF)] & 0xFF;

    // Up with a type 10 tile above, or down with one at the feet, starts climbing (state 5): speed
    // stops and x goes 2 pixels left of the middle of the two-tile-wide type 10 area, the left
    // neighbour deciding where that middle is.
    if ((upTile1 == 10) && ((keyState & 0x4) != 0)) {
      upTile2 = activeTileTable[(levelData[(cy - 1 >> 3) * levelWidth + ((cx >> 3) - 1) + 2] & 0xFF)] & 0xFF;

      if (upTile2 == 10) {
        playerState[1] = ((playerState[1] >> 16 >> 3 << 19) - 131072);
      }
      else {
        playerState[1] = (((playerState[1] >> 16 >> 3) + 1 << 19) - 131072);
      }
      playerState[5] = 0;
      playerState[6] = 0;
      playerState[9] = 5; playerState[12] = 23; playerState[7] = 16; playerState[8] = 24;
    } else if ((tile1 == 10) && ((keyState & 0x8) != 0)) {
      upTile2 = activeTileTable[(levelData[(cy >> 3) * levelWidth + ((cx >> 3) - 1) + 2] & 0xFF)] & 0xFF;

      if (upTile2 == 10) {
        playerState[1] = ((playerState[1] >> 16 >> 3 << 19) - 131072);
      }
      else {
        playerState[1] = (((playerState[1] >> 16 >> 3) + 1 << 19) - 131072);
      }
      playerState[5] = 0;
      playerState[6] = 0;
      playerState[9] = 5; playerState[12] = 23;
    }
    // Climbing: leaving the type 10 tiles ends it, left or right steps off only where the three
    // tiles above that side are empty, and up or down moves 3 pixels a frame.
    if (playerState[9] == 5) {
      if ((playerState[6] < 0) && (upTile1 != 10)) {
        playerState[12] = 5;
        playerState[9] = 0;
        keyState = 0;
      }
      if ((playerState[6] > 0) && 
        (tile1 != 10)) {
        playerState[12] = 5;
        playerState[9] = 0;
        keyState = 0;
      }
      if ((upTile1 == 10) && (tile1 == 10) && ((keyState & 0x3) == 0)) {
        playerState[12] = 23;
      }
      else {
        if ((keyState & 0x2) != 0) {
          upTile2 = activeTileTable[(levelData[((cy >> 3) - 1) * levelWidth + (cx >> 3) + 4] & 0xFF)] & 0xFF;

          upTile3 = activeTileTable[(levelData[((cy >> 3) - 2) * levelWidth + (cx >> 3) + 4] & 0xFF)] & 0xFF;

          if (((activeTileTable[(levelData[((cy >> 3) - 3) * levelWidth + (cx >> 3) + 4] & 0xFF)] & 0xFF) == 0) && (upTile2 == 0) && (upTile3 == 0)) {
            playerState[9] = 0;
          }
        }
        if ((keyState & 0x1) != 0) {
          upTile2 = activeTileTable[(levelData[((cy >> 3) - 1) * levelWidth + (cx >> 3) + 1] & 0xFF)] & 0xFF;

          upTile3 = activeTileTable[(levelData[((cy >> 3) - 2) * levelWidth + (cx >> 3) + 1] & 0xFF)] & 0xFF;

          if (((activeTileTable[(levelData[((cy >> 3) - 3) * levelWidth + (cx >> 3) + 1] & 0xFF)] & 0xFF) == 0) && (upTile3 == 0) && (upTile2 == 0)) {
            playerState[9] = 0;
          }
        }
      }
      playerState[5] = 0;
      playerState[6] = 0;
      if (((keyState & 0x4) != 0) && (upTile1 == 10)) {
        playerState[6] = -196608;
        playerState[12] = 10;
      }
      if (((keyState & 0x8) != 0) && (tile1 == 10)) {
        playerState[6] = 196608;
        playerState[12] = 10;
      }
    }

    if (!ledgeGrabReady) {
      ledgeGrabCooldown += 1;
      if (ledgeGrabCooldown > 10) {
        ledgeGrabCooldown = 0;
        ledgeGrabReady = true;
      }

    }

    // On a bar (state 11, ground mode 3), left and right move along it at 3.125 pixels a frame and
    // let go where no type 14 tile is overhead; down drops.
    if (playerState[9] == 11) {
      playerState[12] = 11;
      playerState[0] = 3;
      playerState[6] = 0;
      if ((keyState & 0x1) != 0) {
        playerState[5] = -204800;
        playerState[10] = 0;

        upTile1 = activeTileTable[(levelData[(cy - playerState[8] - 5 >> 3) * levelWidth + (cx >> 3) + 2] & 0xFF)] & 0xFF;

        if (upTile1 != 14) {
          playerState[9] = 0;
          playerState[0] = 0;
        }
      }
      else if ((keyState & 0x2) != 0) {
        playerState[5] = 204800;
        playerState[10] = 1;
        upTile1 = activeTileTable[(levelData[(cy - playerState[8] - 5 >> 3) * levelWidth + (cx >> 3) + 2] & 0xFF)] & 0xFF;

        if (upTile1 != 14) {
          playerState[9] = 0;
          playerState[0] = 0;
        }
      }
      else if ((keyState & 0x8) != 0) {
        playerState[9] = 0;
        playerState[0] = 0;
      }
      else {
        playerState[5] = 0;
        playerState[11] = 0;
        playerState[12] = 27;
      }
    }
    // Standing (state 0): walking moves 3.125 pixels a frame and sets facing.
    if (playerState[9] == 0) {
      if ((keyState & 0x1) != 0) {
        playerState[5] = -204800;
        playerState[10] = 0;
        playerState[12] = 12;
      } else if ((keyState & 0x2) != 0) {
        playerState[5] = 204800;
        playerState[10] = 1;
        playerState[12] = 0;
      }
      else {
        playerState[5] = 0;
        playerState[11] = 0;
        playerState[12] = 5;
      }
      if (playerState[0] != 0) {
        // Up under raw tile byte 54, not a tile type, enters state 6, in which actors and effects
        // ignore the player, centring by 5 pixels where a neighbour is not 54; elsewhere it jumps
        // at 4 pixels a frame.
        if ((keyState & 0x4) != 0) {
          System.gc();
          if ((levelData[((cy >> 3) - 1) * levelWidth + (cx >> 3) + 2] & 0xFF) == 54) {
            playerState[9] = 6;
            if ((levelData[((cy >> 3) - 1) * levelWidth + (cx >> 3) + 3] & 0xFF) != 54)
              playerState[1] -= 327680;
            if ((levelData[((cy >> 3) - 1) * levelWidth + (cx >> 3) + 1] & 0xFF) != 54)
              playerState[1] += 327680;
          } else {
            playerState[6] = -262144;
            playerState[0] = 0;
          }
        }
        // Down away from slope types 1 to 6 crouches (state 3, 24 by 16), shifting 4 pixels away
        // when the tile two columns to the facing side, one row up, is not empty.
        if ((keyState & 0x8) != 0) {
          keyState = 0;
          tile1 = activeTileTable[(levelData[(cy >> 3) * levelWidth + (cx >> 3) + 2] & 0xFF)] & 0xFF;

          if ((tile1 != 1) && (tile1 != 2) && (tile1 != 3) && (tile1 != 4) && (tile1 != 5) && (tile1 != 6)) {
            playerState[9] = 3; playerState[7] = 24; playerState[8] = 16;
            if (playerState[10] == 0) {
              if ((activeTileTable[(levelData[((cy >> 3) - 1) * levelWidth + (cx >> 3) + 0] & 0xFF)] & 0xFF) != 0)
              {
                playerState[1] += 262144;
              }
            }
            else if ((activeTileTable[(levelData[((cy >> 3) - 1) * levelWidth + (cx >> 3) + 4] & 0xFF)] & 0xFF) != 0)
            {
              playerState[1] -= 262144;
            }
            if (playerState[10] == 1)
              playerState[12] = 22;
            else
              playerState[12] = 21;
          }
        }
      }
      // The dash needs dashReady; keyState is cleared so holding the key does not repeat it, and
      // the sound plays only on the ground.
      if (((keyState & 0x10) != 0) && (dashReady)) {
        playerState[9] = 4;
        keyState = 0;
        dashReady = false;
        if (playerState[10] == 1)
          playerState[12] = 4;
        else {
          playerState[12] = 16;
        }
        if (playerState[0] == 1) {
          playSound(0, false);
        }
      }
      // Four or more frames pressed against a box, counted in checkPickupHits, switch to pushing,
      // state 2.
      if (playerState[11] > 3) {
        playerState[9] = 2;
      }
      // Throws a furball (effect 2) from the front at about 5.5 pixels a frame while ammo is left;
      // the speed sign is reversed because effects move by minus their speed.
      if (((keyState & 0x40) != 0) && (playerState[18] > 0)) {
        playerState[9] = 7;
        addAmmo(-1);
        playSound(1, false);
        if (playerState[10] != 0) {
          playerState[12] = 9;
          spawnEffect((playerState[1] >> 16) + 5, (playerState[2] >> 16) - (playerState[8] >> 1) + 9, 2, -360000, 0);

        }
        else
        {
          playerState[12] = 20;
          spawnEffect((playerState[1] >> 16) - 5, (playerState[2] >> 16) - (playerState[8] >> 1) + 9, 2, 360000, 0);

        }

        keyState = 0;
      }
    }

    // State 6 holds still with animation 24 until down is pressed.
    if (playerState[9] == 6) {
      playerState[12] = 24;
      playerState[5] = 0; playerState[6] = 0;
      if ((keyState & 0x8) != 0) {
        playerState[9] = 0;
        keyState = 0;
      }
    }
    if (playerState[9] == 9) {
      if ((keyState & 0x8) != 0) {
        playerState[9] = 0;
        playerState[0] = 0;
        // Letting go clears ledgeGrabReady, so tryLedgeGrab grabs nothing during the next 11
        // frames.
        ledgeGrabReady = false;
      }
      else if ((keyState & 0x4) != 0) {
        // Climbing up from the ledge lifts the player 25 pixels, and 12 to the right when facing
        // right, then state 10 waits for the hop.
        keyState = 0;
        playerState[2] -= 1638400;
        if (playerState[10] == 1) {
          playerState[12] = 25;
          playerState[1] += 786432;
        } else {
          playerState[12] = 26;
        }
        playerState[9] = 10;
      } else if ((playerState[12] != 25) && (playerState[12] != 26))
      {
        if ((playerState[5] <= 0) && (playerState[10] != 1))
          playerState[12] = 13;
        else
          playerState[12] = 1;
      }
    }
    // After 6 frames in state 10 the player hops up and forward at 3 pixels a frame and falls
    // under normal gravity.
    if (playerState[9] == 10) {
      playerState[16] += 1;
      if (playerState[16] > 5) {
        playerState[6] = -196608;
        if (playerState[10] == 1) {
          playerState[5] += 196608;
        } else {
          playerState[5] -= 196608; }
        playerState[9] = 0; playerState[0] = 0;
        playerState[16] = 0;
      }

    }

    // Crouching: slope tiles stand the player up, left and right crawl at 2.125 pixels a frame,
    // and up stands only under a tile of type 0, 9 or 10. A crouching throw uses state 8, which
    // drawPlayer returns to 3 when its animation ends.
    if (playerState[9] == 3) {
      if (playerState[8] != 16) {
        playerState[7] = 24;
        playerState[8] = 16;
      }
      tile1 = activeTileTable[(levelData[(cy >> 3) * levelWidth + (cx >> 3) + 2] & 0xFF)] & 0xFF;

      if ((tile1 == 1) || (tile1 == 2) || (tile1 == 3) || (tile1 == 4) || (tile1 == 5) || (tile1 == 6)) {
        playerState[9] = 0; playerState[7] = 16; playerState[8] = 24;
      }
      if ((keyState & 0x1) != 0) {
        playerState[5] = -139264;
        playerState[10] = 0;
        playerState[12] = 14;
      }
      else if ((keyState & 0x2) != 0) {
        playerState[5] = 139264;
        playerState[10] = 1;
        playerState[12] = 2;
      }
      else if ((keyState & 0x4) != 0) {
        upTile1 = activeTileTable[(levelData[((cy - playerState[8] >> 3) - 1) * levelWidth + (cx >> 3) + 2] & 0xFF)] & 0xFF;

        if ((upTile1 == 0) || (upTile1 == 9) || (upTile1 == 10)) {
          playerState[9] = 0; playerState[7] = 16; playerState[8] = 24;
          keyState = 0;
          playerState[12] = 5;
        }
      }
      else {
        playerState[5] = 0;
        playerState[11] = 0;
        if (playerState[10] == 1)
          playerState[12] = 21;
        else {
          playerState[12] = 22;
        }
      }if (((keyState & 0x40) != 0) && (playerState[18] > 0)) {
        addAmmo(-1);
        playSound(1, false);
        playerState[9] = 8;
        if (playerState[10] != 0) {
          playerState[12] = 3;
          spawnEffect((playerState[1] >> 16) + 12, playerState[2] >> 16, 2, -360000, 0);

        }
        else
        {
          playerState[12] = 15;
          spawnEffect((playerState[1] >> 16) - 8, playerState[2] >> 16, 2, 360000, 0);

        }

        keyState = 0;
      }
    }

    // Knock-back (state 1) ends once grounded after more than 10 frames.
    if (playerState[9] == 1) {
      playerState[16] += 1;
      if ((playerState[0] != 0) && (playerState[16] > 10)) {
        playerState[9] = 0;
        playerState[16] = 0;
      }

    }

    // Pushing continues while a direction is held, unless the last drawn animation was the
    // opposite push (6 and 17); releasing both stops it.
    if (playerState[9] == 2) {
      if (((keyState & 0x1) != 0) && (playerState[17] != 6)) {
        playerState[5] = -196608;
        playerState[10] = 0;
        playerState[12] = 17;
      } else if (((keyState & 0x2) != 0) && (playerState[17] != 17)) {
        playerState[5] = 196608;
        playerState[10] = 1;
        playerState[12] = 6;
      }
      else {
        keyState = 0; playerState[5] = 0; playerState[11] = 0; playerState[9] = 0;
        playerState[12] = 5;
      }
    }
    // Airborne and not climbing: picks the fall or rise animation by facing, and adds gravity of
    // 0.25 pixel a frame up to 9 (589824).
    if ((playerState[0] == 0) && (playerState[9] != 5)) {
      if (playerState[10] != 0) {
        if (playerState[6] > 0)
          playerState[12] = 7;
        else {
          playerState[12] = 8;
        }
      }
      else if (playerState[6] > 0)
        playerState[12] = 19;
      else {
        playerState[12] = 18;
      }
      playerState[6] += 16384;
      if (playerState[6] > 589824) { playerState[6] = 589824;
      }
    }
    // Move, then resolve: tile following and walls always, ground and ceiling only when not
    // climbing, so floors do not stop a climb.
    playerState[3] = playerState[1]; playerState[4] = playerState[2];
    playerState[1] += playerState[5]; playerState[2] += playerState[6];
    handleTileEffects(playerState);
    collideWalls(playerState);

    if (playerState[9] != 5) {
      snapToGround(playerState);
    }
    // Contact checks come last so they see this frame's final position; knock-back speeds they set
    // act on the next frame.
    tryLedgeGrab(playerState);
    checkTriggers();
    checkEnemyHits();
    checkPickupHits();
  }

  /**
   * Scales every change by 5/4 with an arithmetic shift, which rounds down: −30 becomes −38, −10
   * becomes −13, 27 becomes 33 and 70 becomes 87. Below 6, a life is lost and dialog 0 opens;
   * paint then reloads the level or returns to the menu.
   */
  private static void adjustHealth(int amount)
  {
    amount = amount * 5 >> 2;
    if (!invincible)
      playerState[15] += amount;
    if (playerState[15] > 200)
      playerState[15] = 200;
    if (playerState[15] < 6) {
      addLives(-1);
      beginDialog(0);
    }
    drawHealthBar();
  }

  /**
   * Redraws the whole bar image: a frame, the empty colour, then a fill of health·barScale >> 16 −
   * 1 pixels, so 100 health fills 42.
   */
  private static void drawHealthBar()
  {
    Graphics g = playerHealthBar.getGraphics();
    g.setColor(0);
    g.setClip(0, 0, barWidth, barHeight);
    g.fillRect(0, 0, barWidth, barHeight);
    g.setColor(16711680);
    g.setClip(1, 1, barWidth, 6);
    g.fillRect(1, 1, barWidth - 2, 6);
    g.setColor(16776960);
    g.setClip(1, 1, barWidth, 6);
    g.fillRect(1, 1, (playerState[15] * barScale >> 16) - 1, 6);
  }

  /**
   * Same bar for an actor's slot 21, used for type 5's health.
   */
  private static void drawEnemyHealthBar(int[] e)
  {
    Graphics g = enemyHealthBar.getGraphics();
    g.setColor(0);
    g.setClip(0, 0, barWidth, barHeight);
    g.fillRect(0, 0, barWidth, barHeight);
    g.setColor(16711680);
    g.setClip(1, 1, barWidth, 6);
    g.fillRect(1, 1, barWidth - 2, 6);
    g.setColor(6732799);
    g.setClip(1, 1, barWidth, 6);
    g.fillRect(1, 1, (e[21] * barScale >> 16) - 1, 6);
  }

  /**
   * Opens dialog index of the current level's script row at its first page, wrapping that page's
   * text (entry index + 2) to 174 pixels; keyState is zeroed so the press that opened it does not
   * also close its first page.
   */
  private static void beginDialog(int index)
  {
    keyState = 0;
    dialogActive = true;
    keyFresh = false;
    dialogIndex = index;
    dialogStep = 1;

    dialog.wrapText(dialogTexts[dialogScript[levelIndex][(dialogIndex + 2)]], smallFont, 0, 174);
  }

  /**
   * A panel three text lines high at the bottom, with a 33 by 33 portrait above its left end cut
   * from popupsImage at x offset portraitIdx.
   */
  private static void drawDialogBackdrop(Graphics g, int portraitIdx)
  {
    g.setColor(16777215);
    g.setClip(0, 220 - smallFont.getHeight() * 3 - 3, 176, 220);
    g.fillRect(0, 220 - smallFont.getHeight() * 3 - 3, 176, 220);
    g.setClip(0, 220 - smallFont.getHeight() * 3 - 36, 33, 33);
    g.drawImage(popupsImage, 0 - portraitIdx, 220 - smallFont.getHeight() * 3 - 36, Graphics.TOP | Graphics.LEFT);

    g.setColor(0);
    g.setFont(smallFont);
    g.setClip(0, 0, 176, 220);
  }

  /**
   * Timed text sequence from screenTimestamp: text 3 for 5 seconds, text 8 until 8 seconds, then
   * the loading screen heading for the menu; the text is wrapped again on every paint.
   */
  private static void drawStoryScreen(Graphics g)
  {
    int now = (int)System.currentTimeMillis();
    g.setColor(0);
    g.setClip(0, 0, 176, 220);
    g.fillRect(0, 0, 176, 220);
    if (now - screenTimestamp < 5000) {
      dialog.wrapText(dialogTexts[3], smallFont, 0, 166);
      g.setColor(6852131);

      dialog.drawWrappedFirst(g, dialogTexts[3], smallFont, 2, 55);
    }
    else if (now - screenTimestamp < 8000) {
      dialog.wrapText(dialogTexts[8], smallFont, 0, 174);
      g.setColor(6852131);

      dialog.drawWrappedFirst(g, dialogTexts[8], smallFont, 44, 110);
    }
    else if (now - screenTimestamp < 11000) {
      pendingScreen = 2;
      setScreen(1);
    }
  }

  /**
   * Draws Continue and Quit over the frozen game, moves the cursor with up and down, and confirms
   * with any of bits 16, 32 and 64.
   */
  private static void drawPauseMenu(Graphics g)
  {
    g.setClip(0, 0, 176, 220);
    int h = smallFont.getHeight();
    int y = 220 - h * 6 >> 1;
    g.setColor(0);
    g.fillRoundRect(44, y - 4, 88, h * 3, 8, 8);
    g.setFont(smallFont);
    h = smallFont.getHeight();
    for (int i = 1; i < 3; i++) {
      if (menuCursor == i)
        g.setColor(16777215);
      else
        g.setColor(6852131);
      g.drawString(pauseMenuItems[i], 88, y, Graphics.TOP | Graphics.HCENTER);
      y += h + 1;
    }
    if (((keyState & 0x4) != 0) && (menuCursor > 1)) {
      menuCursor -= 1; keyState = 0;
    }
    if (((keyState & 0x8) != 0) && (menuCursor < 2)) {
      menuCursor += 1; keyState = 0;
    }
    if ((keyState & 0x70) != 0) {
      keyState = 0;
      // Continue adds the pause's length to pausedTotalMs and resumes play; Quit goes through the
      // loading screen to the menu.
      if (menuCursor == 1) {
        int diff = pauseStartMs;
        pauseStartMs = (int)System.currentTimeMillis();
        pausedTotalMs += pauseStartMs - diff;
        pendingScreen = 2;
        setScreen(5);
        drawingGame = false;
      } else if (menuCursor == 2) {
        pendingScreen = 2;
        setScreen(1);
      }
    }
  }

  private static void alertGuards()
  {
    // When the target count reaches 0, doorOpen makes reaching the door end the level. This
    // does not happen in levels 3 and 8–10. Level 4 starts with it set and plays no sound here.
    if ((targetsLeft == 0) && (levelIndex != 8) && (levelIndex != 3) && (levelIndex != 9) && (levelIndex != 10))
    {
      doorOpen = true;
      if (levelIndex != 4)
        playSound(6, false);
    }
  }

  /**
   * Runs on the level-load screen: adds 550 points and saves, rebuilds the level from scratch and
   * enters pendingScreen.
   */
  private static void restartLevel(Graphics g)
  {
    addScore(550);
    dialog.saveSave();
    // The score and lives from before the reload, including the 550 just added, replace whatever
    // resetLevel set.
    int score = playerState[20];
    int lives = playerState[19];
    transitionTicks = 100;
    doorOpen = false;
    releaseLevelAssets(true);
    loadLevel(true);
    resetLevel();
    idleTicks = 0;
    screenTimestamp = 0;
    playerState[20] = score;
    playerState[19] = lives;
    // The marker makes drawGameFrame snap the camera to the player and drawMap redraw the whole
    // cache.
    mapScrollX = 268435447;
    mapScrollY = 268435447;
    setScreen(pendingScreen);
  }

  /**
   * Past 99999 the score wraps to 0 with an extra life. The bonus lives for passing 20000 and
   * 40000 come once each, at most one per call because of the else.
   */
  private static void addScore(int points) {
    playerState[20] += points;
    if (playerState[20] > 99999) {
      playerState[20] = 0;
      addLives(1);
    }
    if ((playerState[20] > 20000) && (bonusAwarded1 == 1)) {
      addLives(1);
      bonusAwarded1 = 0;
    }
    else if ((playerState[20] > 40000) && (bonusAwarded2 == 1)) {
      addLives(1);
      bonusAwarded2 = 0;
    }
  }

  /**
   * Caps ammo at 3; there is no lower bound, so callers check playerState[18] > 0 before spending.
   */
  private static void addAmmo(int amount) {
    playerState[18] += amount;
    if (playerState[18] > 3)
      playerState[18] = 3;
  }

  /**
   * Plays the collect sound unless this was the last target; alertGuards then handles the door.
   */
  private static void addTargetsLeft(int amount) {
    targetsLeft += amount;
    if (targetsLeft != 0)
      playSound(3, false);
  }

  /**
   * Caps lives at 9; paint checks for 0 or fewer after the death dialog.
   */
  private static void addLives(int amount) {
    playerState[19] += amount;
    if (playerState[19] > 9)
      playerState[19] = 9;
  }

  /**
   * Effects hitting the player, and the player's furballs hitting actors. The player's box here is
   * narrower than its sprite and starts 3 pixels below the head.
   */
  private static void checkEnemyHits()
  {
    int pLeft = (playerState[1] >> 16) - (playerState[7] >> 1) + 3;
    int pRight = pLeft + (playerState[7] >> 1) - 4;
    int pBottom = playerState[2] >> 16;
    int pTop = pBottom - playerState[8] + 3;

    for (int i = 0; i < 6; i++) {
      int[] p = effects[i];
      int eLeft = (effects[i][1] >> 16) - (effects[i][7] >> 1);
      int eRight = eLeft + effects[i][7];
      int eBottom = effects[i][2] >> 16;
      int eTop = eBottom - effects[i][8];

      // Any live effect but a furball (type 2) costs 30 (38 after scaling) and disappears, unless
      // the player is in state 6.
      if ((playerState[9] != 6) && (effects[i][12] == 1) && (effects[i][11] != 2) && (pRight > eLeft) && (pLeft < eRight) && (pBottom > eTop) && (pTop < eBottom))
      {
        p[12] = 0;

        adjustHealth(-30);
        playSound(2, false);
      }

      if ((effects[i][12] == 0) || (effects[i][11] != 2))
        continue;
      for (int j = 0; j < 20; j++) {
        if ((actors[j][13] != 1) || 
          ((actors[j][12] != 2) && (actors[j][12] != 1) && (actors[j][12] != 3) && (actors[j][12] != 5))) {
          continue;
        }
        int aLeft = (actors[j][1] >> 16) - (actors[j][7] >> 1);
        int aRight = aLeft + actors[j][7];
        int aBottom = actors[j][2] >> 16;
        int aTop = aBottom - actors[j][8];

        // A furball counts only when it lies wholly inside the actor's height and overlaps it
        // sideways. Type 5 loses 15 health; types 1 to 3 freeze in state 4.
        if ((aRight > eLeft) && (aLeft < eRight) && (aTop < eTop) && (aBottom > eBottom))
        {
          p[12] = 0; actors[j][16] = 0;
          if (actors[j][12] == 5) {
            actors[j][21] -= 15;
            drawEnemyHealthBar(actors[j]);
            if (actors[j][21] < 1) {
              beginDialog(3);
              levelDone = true;
            }
          }
          else {
            actors[j][14] = 4;
          }
        }
      }
    }
  }

  /**
   * Resolves the player against each live pickup it overlaps, acting on the first flag that
   * applies, in the order 0x80, 0x20, 0x40, 0x10, 0x2.
   */
  private static void checkPickupHits()
  {
    for (int i = 0; i < 25; i++) {
      int[] p = pickups[i];
      int pLeft = (playerState[1] >> 16) - (playerState[7] >> 1);
      int pRight = pLeft + playerState[7];
      int pBottom = playerState[2] >> 16;
      int pTop = pBottom - playerState[8];

      if (p[5] != 1) {
        continue;
      }

      int oLeft = (pickups[i][0] >> 16) - (p[2] >> 1);
      int oRight = oLeft + p[2];
      int oBottom = p[1] >> 16;
      int oTop = oBottom - p[3];
      if ((pRight <= oLeft) || (pLeft >= oRight) || (pBottom <= oTop) || (pTop >= oBottom))
      {
        continue;
      }
      // Collected on touch: the pickup is removed first, and type 21 puts itself back while
      // targets remain. Types 35 to 44 only open their hint dialog, once per level.
      if ((p[7] & 0x80) != 0) {
        p[5] = 0;
        switch (p[6]) {
        case 6:
          addTargetsLeft(-1);
          alertGuards();
          addScore(100);

          break;
        // Type 8 gives 20 points and 27 health (33 after scaling).
        case 8:
          addScore(20);
          adjustHealth(27);
          break;
        case 11:
          addScore(100);
          playSound(3, false);
          break;
        case 10:
          addLives(1);
          addScore(100);
          break;
        case 21:
          // The heal potion ends the level only when every target is done, with 550 points and 70
          // health.
          if (targetsLeft == 0) {
            addScore(550);
            adjustHealth(70);
            beginDialog(3);
            levelDone = true;
          }
          else {
            p[5] = 1;
          }
          break;
        case 42:
          if (shownHint9) {
            beginDialog(9);
            shownHint9 = false;
          }
          break;
        case 35:
          if (shownHint17) {
            beginDialog(17);
            shownHint17 = false;
          }
          break;
        case 41:
          if (shownHint14) {
            beginDialog(14);
            shownHint14 = false;
          }
          break;
        case 36:
          if (shownHint20) {
            beginDialog(20);
            shownHint20 = false;
          }
          break;
        case 38:
          if (shownHint26) {
            beginDialog(26);
            shownHint26 = false;
          }
          break;
        case 40:
          if (shownHint32) {
            beginDialog(32);
            shownHint32 = false;
          }
          break;
        case 39:
          if (shownHint29) {
            beginDialog(29);
            shownHint29 = false;
          }
          break;
        case 44:
          if (shownHint12) {
            beginDialog(12);
            shownHint12 = false;
          }
          break;
        case 37:
          if (shownHint23) {
            beginDialog(23);
            shownHint23 = false;
          }
          break;
        }
      }
      else if ((p[7] & 0x20) != 0) {
        // A box (flag 0x20) that has dropped into place (object state 4) can be stood on.
        if ((objectList[p[4]] == 4) && 
          (playerState[2] - 5 < p[1]) && 
          (playerState[1] >> 16 > (p[0] >> 16) - (p[2] >> 1)) && 
          (playerState[1] >> 16 < (p[0] >> 16) + (p[2] >> 1)))
        {
          playerState[6] = 0;
          playerState[2] = playerState[4]; playerState[0] = 1;
        }
        if (objectList[p[4]] != 4) {
          // Pushing (state 2) from the left keeps the box just ahead of the player, unless the
          // tile probed ahead of it is type 2 or 7, in which case the player's move is undone. Its
          // object's tile position is updated, so culling and respawn keep the box where it was
          // pushed.
          if (playerState[9] == 2) {
            if (playerState[1] < p[0]) {
              int above = activeTileTable[(levelData[((playerState[2] >> 19) - 1) * levelWidth + (p[0] >> 19) + 2 + (p[2] >> 2)] & 0xFF)] & 0xFF;

              int leftTile = activeTileTable[(levelData[(p[1] >> 19) * levelWidth + (p[0] >> 19) + 1] & 0xFF)] & 0xFF;

              int centerTile = activeTileTable[(levelData[(p[1] >> 19) * levelWidth + (p[0] >> 19) + 2] & 0xFF)] & 0xFF;

              if (leftTile == 0) {
                p[8] = 0;
              }
              // Over two type 13 tiles the box drops 8 pixels into place, becomes state 4 and
              // counts as a target.
              if ((leftTile == 13) && (centerTile == 13)) {
                p[0] -= 65536;
                objectList[p[4]] = 4;
                p[1] += 524288;
                addTargetsLeft(-1);
                alertGuards();
                keyState = 0;
                objectList[(p[4] - 3)] = (p[0] >> 19);
                objectList[(p[4] - 2)] = (p[1] >> 19);
              }
              if ((above != 2) && (above != 7)) {
                if (objectList[p[4]] != 4) {
                  p[0] = (playerState[1] + (p[2] >> 1 << 16) + (playerState[7] >> 1 << 16));

                  objectList[(p[4] - 3)] = ((p[0] >> 19) + 1);
                  objectList[(p[4] - 2)] = (p[1] >> 19);
                  // Harmful actors the box runs into are knocked out as by a dash, thrown along at
                  // 3 pixels a frame.
                  for (int j = 0; j < 20; j++) {
                    int[] a = actors[j];
                    if ((a[13] == 0) || ((a[11] & 0x10) == 0)) {
                      continue;
                    }
                    int aLeft = (a[1] >> 16) - (a[7] >> 1);
                    int aRight = aLeft + a[7];
                    int aBottom = a[2] >> 16;
                    int aTop = aBottom - a[8];
                    int playerBottom = playerState[2] >> 16;
                    int playerTop = playerBottom - playerState[8];
                    if (((p[0] >> 16) + (playerState[7] >> 1) <= aLeft) || 
                      ((p[0] >> 16) + (playerState[7] >> 1) >= aRight) || (playerBottom <= aTop) || (playerTop >= aBottom))
                    {
                      continue;
                    }
                    a[6] = -196608;
                    a[23] = 0;
                    a[14] = 3;
                    a[11] = 1;
                    a[5] = 196608;
                  }
                }
              }
              else
                playerState[1] = playerState[3];
            }
            else {
              // Same as above, pushing from the right.
              int above = activeTileTable[(levelData[((playerState[2] >> 19) - 1) * levelWidth + ((p[0] >> 19) + 2 - (p[2] >> 2))] & 0xFF)] & 0xFF;

              int leftTile = activeTileTable[(levelData[(p[1] >> 19) * levelWidth + (p[0] >> 19) + 1] & 0xFF)] & 0xFF;

              if (leftTile == 0) {
                p[8] = 0;
              }
              int centerTile = activeTileTable[(levelData[(p[1] >> 19) * levelWidth + (p[0] >> 19) + 2] & 0xFF)] & 0xFF;

              if ((leftTile == 13) && (centerTile == 13)) {
                objectList[p[4]] = 4;
                addTargetsLeft(-1);
                p[1] += 524288;
                p[0] -= 393216;

                alertGuards();
                objectList[(p[4] - 3)] = (p[0] >> 19);
                objectList[(p[4] - 2)] = (p[1] >> 19);
                playSound(3, false);
                keyState = 0;
              }
              if ((above != 2) && (above != 7)) {
                if (objectList[p[4]] != 4) {
                  p[0] = (playerState[1] - (p[2] >> 1 << 16) - (playerState[7] >> 1 << 16));

                  objectList[(p[4] - 3)] = ((p[0] >> 19) + 1);
                  objectList[(p[4] - 2)] = (p[1] >> 19);
                  for (int j = 0; j < 20; j++) {
                    int[] a = actors[j];
                    if ((a[13] == 0) || ((a[11] & 0x10) == 0)) {
                      continue;
                    }
                    int aLeft = (a[1] >> 16) - (a[7] >> 1);
                    int aRight = aLeft + a[7];
                    int aBottom = a[2] >> 16;
                    int aTop = aBottom - a[8];
                    if (((p[0] >> 16) - (p[2] >> 1) <= aLeft) || 
                      ((p[0] >> 16) - (p[2] >> 1) >= aRight) || (pBottom <= aTop) || (pTop >= aBottom))
                    {
                      continue;
                    }
                    a[6] = -196608;
                    a[23] = 0;
                    a[14] = 3;
                    a[11] = 1;
                    a[5] = -196608;
                  }
                }
              }
              else
                playerState[1] = playerState[3];
            }
          }
          else if (playerState[2] - 5 < p[1]) {
            // Not yet pushing: the player is held against the box's side, and each such frame adds
            // to the push count in playerState[11].
            if (playerState[1] < p[0]) {
              playerState[1] = (p[0] - (p[2] >> 1 << 16) - (playerState[7] >> 1 << 16));

              playerState[11] += 1;
            } else {
              playerState[1] = (p[0] + (p[2] >> 1 << 16) + (playerState[7] >> 1 << 16));

              playerState[11] += 1;
            }
          }
        } else if ((playerState[1] - (playerState[7] << 15) > p[0] + p[2]) && 
          (playerState[10] == 0)) {
          playerState[1] = playerState[3];
          playerState[5] = 0;
        }
        else if ((playerState[1] + (playerState[7] << 15) < p[0]) && 
          (playerState[10] == 1)) {
          playerState[1] = playerState[3];
          playerState[5] = 0;
        }
      }
      else if ((p[7] & 0x40) != 0) {
        // A crumbling ledge blocks from the sides when moving into it; landing on top grounds the
        // player and marks the object 5, which starts the crumble in updatePickups.
        if ((playerState[1] - (playerState[7] << 15) > p[0] + p[2]) && 
          (playerState[5] < 0)) {
          playerState[1] = playerState[3];
          playerState[5] = 0;
        }
        else if ((playerState[1] + (playerState[7] << 15) < p[0]) && 
          (playerState[5] > 0)) {
          playerState[1] = playerState[3];
          playerState[5] = 0;
        }
        else if (playerState[2] < p[1]) {
          playerState[6] = 0;
          playerState[2] = playerState[4]; playerState[0] = 1;
          objectList[p[4]] = 5;
        } else {
          playerState[2] = playerState[4];
          playerState[6] = 0;
        }
      }
      else if ((p[7] & 0x10) != 0) {
        // Solid pickups (flag 0x10, as on types 24 and 25) undo the horizontal move.
        playerState[1] = playerState[3];
      }
      else if ((p[7] & 0x2) != 0) {
        // Flag 0x2 (type 22) works once: it drops effect 1 in levels 3 and 4, or effect 6
        // elsewhere, 40 pixels above; it starts still and falls as updateEffectMotion adds speed.
        p[5] = 0;
        if ((levelIndex == 3) || (levelIndex == 4))
          spawnEffect(p[0] >> 16, (p[1] >> 16) - 40, 1, 0, 0);
        else
          spawnEffect(p[0] >> 16, (p[1] >> 16) - 40, 6, 0, 0);
      }
    } }

  /**
   * Contact between the player and actors flagged 0x10, 0x20, 0x80 or 0x100, skipped while the
   * player is in state 6; type 5's box is trimmed by 8 to 10 pixels.
   */
  private static void checkTriggers()
  {
    int pLeft = (playerState[1] >> 16) - (playerState[7] >> 1);
    int pRight = pLeft + playerState[7];
    int pBottom = playerState[2] >> 16;
    int pTop = pBottom - playerState[8];

    for (int i = 0; i < 20; i++) {
      int[] a = actors[i];
      int aLeft;
      int aRight;
      int aBottom;
      int aTop;
      if ((a[13] == 0) || (playerState[9] == 6) || ((a[11] & 0x1B0) == 0)) {
        continue;
      }
      if (a[12] == 5) {
        aLeft = (a[1] >> 16) - (a[7] >> 1) + 10;
        aRight = aLeft + a[7] - 8;
        aBottom = (a[2] >> 16) - 8;
        aTop = aBottom - a[8] + 8;
      }
      else {
        aLeft = (a[1] >> 16) - (a[7] >> 1);
        aRight = aLeft + a[7];
        aBottom = a[2] >> 16;
        aTop = aBottom - a[8];
      }

      if ((pRight <= aLeft) || (pLeft >= aRight) || (pBottom <= aTop) || (pTop >= aBottom))
      {
        continue;
      }
      // Per type: 4 drains 2 (3 after scaling) each frame of contact, 12 refills ammo with 50
      // points and vanishes, 13 swaps the controls for 20 points and vanishes, 23 drains 1 (2
      // after scaling).
      switch (a[12]) {
      case 4:
        adjustHealth(-2);

        break;
      case 12:
        addAmmo(3);
        addScore(50);
        a[13] = 0;
        if (levelIndex == 11) {
          // In level 11 the type 12 object is freed so the fairy can spawn it again.
          objectList[a[20]] = 0;
        }

        break;
      case 13:
        stunned = true;
        addScore(-20);
        playerState[16] = 0;
        a[13] = 0;

        break;
      case 23:
        adjustHealth(-1);
      }

      // knock-back from a harmful actor
      if (((a[11] & 0x10) != 0) && (playerState[9] != 1)) {
        // Costs 10 (13 after scaling) and sets state 1, which ignores further harmful contact
        // until it ends. Direction comes from the actor's side and whether the tile two rows up is
        // open; if the tile four rows up is empty the player is also lifted at 2 pixels a frame.
        playerState[16] = 0;
        adjustHealth(-10);
        playSound(2, false);

        int aboveAbove = activeTileTable[(levelData[((playerState[2] >> 19) - 4) * levelWidth + (playerState[1] >> 19) + 2] & 0xFF)] & 0xFF;

        int upLeft = activeTileTable[(levelData[((playerState[2] >> 19) - 2) * levelWidth + (playerState[1] >> 19)] & 0xFF)] & 0xFF;

        int upRight = activeTileTable[(levelData[((playerState[2] >> 19) - 2) * levelWidth + (playerState[1] >> 19) + 4] & 0xFF)] & 0xFF;

        playerState[7] = 16; playerState[8] = 24;
        if ((playerState[1] >> 16) - (a[1] >> 16) < 0)
        {
          if (playerState[9] == 1) {
            if ((upRight == 0) || (upRight == 10)) {
              playerState[5] = 151552;
              playerState[12] = 19;
            }
            else {
              playerState[5] = -151552;
              playerState[12] = 8;
            }if (aboveAbove == 0) {
              playerState[6] = -131072;
              playerState[0] = 0;
            }
          }
          else {
            if ((upLeft == 0) || (upLeft == 10)) {
              playerState[5] = -151552;
              playerState[12] = 8;
            }
            else {
              playerState[5] = 151552;
              playerState[12] = 19;
            }if (aboveAbove == 0) {
              playerState[6] = -131072;
              playerState[0] = 0;
            }
          }
        }
        else if (playerState[9] == 1) {
          if ((upRight == 0) || (upRight == 10)) {
            playerState[5] = 151552;
            playerState[12] = 19;
          }
          else {
            playerState[5] = -151552;
            playerState[12] = 8;
          }if (aboveAbove == 0) {
            playerState[6] = -131072;
            playerState[0] = 0;
          }
        }
        else {
          if ((upLeft == 0) || (upLeft == 10)) {
            playerState[5] = 151552;
            playerState[12] = 8;
          } else {
            playerState[5] = -151552;
            playerState[12] = 19;
          }
          if (aboveAbove == 0) {
            playerState[6] = -131072;
            playerState[0] = 0;
          }
        }

        // The actor then turns to face the player.
        playerState[9] = 1;
        if (aLeft - pLeft > 0) {
          if (a[10] == 1)
            a[10] = 0;
        }
        if ((aLeft - pLeft < 0) && 
          (a[10] == 0))
          a[10] = 1;
      }
    }
  }

  /**
   * Player first, so effects, actors, projectiles and pickups react to this frame's player
   * position and attack phase.
   */
  private static void updateGameFrame()
  {
    updatePlayer();
    updateEffects();
    updateActors();
    updateProjectiles();
    updatePickups();
  }

  /**
   * Advances and draws the player's animation. A change of animation restarts it at slot 3 and
   * sets the attack phase to 2, which becomes 1 on dash frame slot 4, opening the hit window.
   */
  private static void drawPlayer(Graphics g)
  {
    int frame = 0;
    int sx = (playerState[1] >> 16) - cameraX;
    int sy = (playerState[2] >> 16) - cameraY;
    if (playerState[12] != playerState[17]) {
      playerState[14] = 0;
      playerState[13] = 3;
      playerState[21] = 2;
    }
    frame = playerAnimSpec[playerState[12]][0] + playerAnimSpec[playerState[12]][playerState[13]] * 6;

    // The slot moves on after entry 2 ticks, except while a dialog or the pause menu is up; after
    // the last slot it wraps to 3, and states 4 and 7 end there while state 8 returns to
    // crouching.
    if (playerState[14] >= playerAnimSpec[playerState[12]][2]) {
      if ((!dialogActive) && (!drawingGame)) {
        playerState[13] += 1;
      }
      playerState[14] = 0;
      if (playerState[13] >= playerAnimSpec[playerState[12]][1] + 3) {
        playerState[13] = 3;
        if ((playerState[9] == 4) || (playerState[9] == 7))
          playerState[9] = 0;
        if (playerState[9] == 8)
          playerState[9] = 3;
      }
    }
    // The clip is the frame's box on screen and the sheet is shifted by the frame's source
    // position, so only that frame shows. Dash right (animation 4, {48, 2, 4, 0, 1}) draws frame
    // offsets 48 then 54.
    g.setClip(sx - (playerFrames[(frame + 4)] & 0xFF), sy - (playerFrames[(frame + 5)] & 0xFF), playerFrames[(frame + 0)] & 0xFF, playerFrames[(frame + 1)] & 0xFF);

    if ((playerState[21] == 2) && (playerState[9] == 4) && (playerState[13] == 4))
      playerState[21] = 1;
    g.drawImage(pussImage, sx - (playerFrames[(frame + 4)] & 0xFF) - (playerFrames[(frame + 2)] & 0xFF), sy - (playerFrames[(frame + 5)] & 0xFF) - (playerFrames[(frame + 3)] & 0xFF), Graphics.TOP | Graphics.LEFT);

    // Remembering the drawn animation lets updatePlayer see which push animation ran last.
    playerState[17] = playerState[12];
    playerState[14] += 1;
  }

  /**
   * Picks each active actor's animation table, sheet and frame table by type; type 5 is drawn by
   * hand from fairyData offsets.
   */
  private static void drawActors(Graphics g) {
    for (int i = 0; i < 20; i++)
      if (actors[i][13] != 0)
        switch (actors[i][12]) {
        case 1:
          drawAnimated(actors[i], workerAnimSpec, workerImage, workerFrames, g);

          break;
        case 14:
          drawAnimated(actors[i], liquidAnimSpec, liquidTintA, liquidFrames, g);

          break;
        case 15:
          drawAnimated(actors[i], liquidAnimSpec, liquidTintC, liquidFrames, g);

          break;
        case 16:
          drawAnimated(actors[i], liquidAnimSpec, liquidTintB, liquidFrames, g);

          break;
        case 4:
          drawAnimated(actors[i], batAnimSpec, batImage, batFrames, g);

          break;
        case 13:
        case 12:
          drawAnimated(actors[i], mouseAnimSpec, mouseImage, mouseFrames, g);

          break;
        case 19:
          drawAnimated(actors[i], liquidAnimSpec, liquidTintD, liquidFrames, g);

          break;
        case 2:
          drawAnimated(actors[i], soldierAnimSpec, soldierImage, soldierFrames, g);

          break;
        case 3:
          drawAnimated(actors[i], soldierAnimSpec, soldierPaletteImage, soldierFrames, g);

          break;
        case 20:
          drawAnimated(actors[i], doorAnimSpec, liquidTintE, liquidFrames, g);

          break;
        case 23:
          drawAnimated(actors[i], fireAnimSpec, fireImage, fireFrames, g);

          break;
        case 5:
          // Type 5's top layer alternates every frame with the parity of slot 23, then the body is
          // drawn over it and the enemy bar shown.
          if (actors[i][23] % 2 == 0)
          {
            g.setClip((actors[i][1] >> 16) - cameraX - 14, (actors[i][2] >> 16) - cameraY - 5 - actors[i][8], fairyData[6], fairyData[7]);

            g.drawImage(fairyImage, (actors[i][1] >> 16) - 14 - cameraX, (actors[i][2] >> 16) - cameraY - fairyData[9] - 5 - actors[i][8], Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            g.setClip((actors[i][1] >> 16) - cameraX - 15, (actors[i][2] >> 16) - cameraY - actors[i][8] + 1, fairyData[12], fairyData[13]);

            g.drawImage(fairyImage, (actors[i][1] >> 16) - cameraX - 15, (actors[i][2] >> 16) - cameraY - fairyData[15] - actors[i][8] + 1, Graphics.TOP | Graphics.LEFT);
          }

          g.setClip((actors[i][1] >> 16) - cameraX - (actors[i][7] >> 1), (actors[i][2] >> 16) - cameraY - actors[i][8], actors[i][7], actors[i][8]);

          g.drawImage(fairyImage, (actors[i][1] >> 16) - cameraX - (actors[i][7] >> 1), (actors[i][2] >> 16) - cameraY - actors[i][8], Graphics.TOP | Graphics.LEFT);

          g.setClip(0, 0, 176, 220);
          showEnemyHealthBar(g);
        }
  }

  /**
   * Actor version of drawPlayer's animation, using slots 21 to 25. Each image stays for entry 2 +
   * 1 paints, so liquidAnimSpec's 1 shows each image for 2 paints.
   */
  private static void drawAnimated(int[] a, byte[][] anims, Image img, byte[] frames, Graphics g)
  {
    int frame = 0;
    if (a[13] == 1) {
      int sx = (a[1] >> 16) - cameraX;
      int sy = (a[2] >> 16) - cameraY;
      if (a[21] != a[24]) {
        a[22] = 3;
        a[23] = 0;
        a[25] = 1;
      }
      frame = anims[a[21]][0] + anims[a[21]][a[22]] * 6;

      a[23] += 1;
      if (a[23] > anims[a[21]][2]) {
        if ((!dialogActive) && (!drawingGame)) {
          a[22] += 1;
        }
        a[23] = 0;
        // Wrapping back to slot 3 sets the cycle flag, letting the AI act once in the new cycle.
        if (a[22] >= anims[a[21]][1] + 3) {
          a[22] = 3;
          a[25] = 1;
        }
      }
      g.setClip(sx - (frames[(frame + 4)] & 0xFF), sy - (frames[(frame + 5)] & 0xFF), frames[(frame + 0)] & 0xFF, frames[(frame + 1)] & 0xFF);

      g.drawImage(img, sx - (frames[(frame + 4)] & 0xFF) - (frames[(frame + 2)] & 0xFF), sy - (frames[(frame + 5)] & 0xFF) - (frames[(frame + 3)] & 0xFF), Graphics.TOP | Graphics.LEFT);

      a[24] = a[21];
    }
  }

  /**
   * Handles the cheat's level skip and the open-door exit, then draws projectiles, pickups and
   * effects from cut-outs of their sheets.
   */
  private static void drawWorldObjects(Graphics g)
  {
    if (cheatActive) {
      invincible = (!invincible);
      // With cheatActive, bit 128 leaves the level: after level 11 to the menu, otherwise to the
      // next level's load.
      if ((keyState & 0x80) != 0) {
        if (levelIndex == 11)
        {
          pendingScreen = 2;
          setScreen(1);
        }
        else {
          stageIndex = (byte)(stageIndex + 2);
          levelIndex = (byte)(levelIndex + 1);
          screenTimestamp = 0;
          pendingScreen = 5;
          setScreen(7);
        }
      }
    }
    // Coming within 10 pixels of the door finishes the level; level 0 uses dialog 35 for it.
    if (doorOpen)
    {
      int px = playerState[1] >> 16;
      int py = playerState[2] >> 16;
      if ((px > doorX - 10) && (px < doorX + 10) && 
        (py > doorY - 10) && (py < doorY + 10))
      {
        levelDone = true;
        doorOpen = false;
        if (levelIndex == 0)
          beginDialog(35);
        else
          beginDialog(3);
      }
    }
    for (int i = 0; i < 14; i++) {
      if (projectiles[i][10] == 0) {
        continue;
      }
      int pLeft = (projectiles[i][1] >> 16) - (projectiles[i][7] >> 1) - cameraX;

      int pTop = (projectiles[i][2] >> 16) - projectiles[i][8] - cameraY;

      switch (projectiles[i][9]) {
      case 2:
        g.setClip(pLeft, pTop, 5, 5);
        g.drawImage(bubbleTintA, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 3:
        g.setClip(pLeft, pTop, 5, 5);
        g.drawImage(bubbleTintB, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 4:
        g.setClip(pLeft, pTop, 5, 5);
        g.drawImage(bubbleTintC, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 5:
      case 7:
        g.setClip(pLeft, pTop, 3, 3);
        g.drawImage(crumbleStoneImage, pLeft - 5, pTop - 5, Graphics.TOP | Graphics.LEFT);

        break;
      case 6:
      case 8:
      case 9:
        g.setClip(pLeft, pTop, 2, 2);
        g.drawImage(crumbleWoodImage, pLeft - 5, pTop - 6, Graphics.TOP | Graphics.LEFT);

      }

    }

    for (int i = 0; i < 25; i++) {
      if (pickups[i][5] == 0) {
        continue;
      }
      int pLeft = (pickups[i][0] >> 16) - (pickups[i][2] >> 1) - cameraX;

      int pTop = (pickups[i][1] >> 16) - pickups[i][3] - cameraY;

      switch (pickups[i][6])
      {
      case 6:
        g.setClip(pLeft, pTop, 7, 13);
        g.drawImage(pickupsImage, pLeft - 17, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 7:
        g.setClip(pLeft, pTop, pickups[i][2], pickups[i][3]);
        g.drawImage(boxImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 8:
        g.setClip(pLeft, pTop, 7, 13);
        g.drawImage(pickupsImage, pLeft - 10, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 11:
        g.setClip(pLeft, pTop + 6, 8, 8);
        g.drawImage(pickupsImage, pLeft - 24, pTop + 6, Graphics.TOP | Graphics.LEFT);

        break;
      case 32:
        g.setClip(pLeft, pTop, 8, 9);
        g.drawImage(doorSignsImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 34:
        g.setClip(pLeft, pTop, 8, 9);
        g.drawImage(doorSignsImage, pLeft - 8, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 33:
        g.setClip(pLeft, pTop, 8, 9);
        g.drawImage(doorSignsImage, pLeft - 16, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 10:
        g.setClip(pLeft, pTop, 22, 15);
        g.drawImage(allOverlayImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      // Types 24 and 25 show their whole image at state 1 and the next cell once hit (state 4).
      case 25:
        g.setClip(pLeft, pTop, 16, 24);
        if (objectList[pickups[i][4]] == 1)
          g.drawImage(crumbleStoneImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        if (objectList[pickups[i][4]] == 4)
          g.drawImage(crumbleStoneImage, pLeft - 16, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 24:
        g.setClip(pLeft, pTop, 8, 24);
        if (objectList[pickups[i][4]] == 1)
          g.drawImage(crumbleWoodImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        if (objectList[pickups[i][4]] == 4)
          g.drawImage(crumbleWoodImage, pLeft - 8, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 30:
        g.setClip(pLeft, pTop, pickups[i][2], pickups[i][3]);
        g.drawImage(crumbleWoodImage, pLeft, pTop - 5, Graphics.TOP | Graphics.LEFT);

        break;
      case 9:
        // The poster shows its second cell once hit.
        g.setClip(pLeft, pTop, 16, 20);
        if (objectList[pickups[i][4]] == 4)
          g.drawImage(wantedPosterImage, pLeft - 16, pTop, Graphics.TOP | Graphics.LEFT);

        else
          g.drawImage(wantedPosterImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 21:
        g.setClip(pLeft, pTop, 10, 16);
        g.drawImage(healPotionImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 18:
        g.setClip(pLeft, pTop, 15, 23);
        g.drawImage(fuseboxImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        if (objectList[pickups[i][4]] == 4) {
          g.setClip(pLeft + 3, pTop + 4, 15, 23);
          g.drawImage(fuseboxImage, pLeft - 14, pTop + 4, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case 45:
        g.setClip(pLeft, pTop, 14, 21);
        g.drawImage(cageImage, pLeft - 24, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 46:
        g.setClip(pLeft, pTop + 15, 12, 16);
        g.drawImage(cageImage, pLeft - 38, pTop + 15, Graphics.TOP | Graphics.LEFT);

        break;
      case 47:
        g.setClip(pLeft - 1, pTop, 24, 21);
        g.drawImage(cageImage, pLeft - 1, pTop, Graphics.TOP | Graphics.LEFT);

      }

    }

    for (int i = 0; i < 6; i++) {
      if (effects[i][12] == 0) {
        continue;
      }
      int pLeft = (effects[i][1] >> 16) - (effects[i][7] >> 1) - cameraX;

      int pTop = (effects[i][2] >> 16) - effects[i][8] - cameraY;

      switch (effects[i][11])
      {
      case 0:
        g.setClip(pLeft, pTop, 14, 4);
        if (effects[i][5] > 0)
          g.drawImage(arrowImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);
        else {
          g.drawImage(arrowImage, pLeft - 14, pTop, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case 1:
        g.setClip(pLeft, pTop, 11, 11);
        g.drawImage(potionImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 2:
        g.setClip(pLeft, pTop, 6, 6);
        g.drawImage(furballImage, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 3:
        g.setClip(pLeft, pTop, 6, 6);
        g.drawImage(bubbleTintA, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 4:
        g.setClip(pLeft, pTop, 6, 6);
        g.drawImage(bubbleTintB, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 5:
        g.setClip(pLeft, pTop, 6, 6);
        g.drawImage(bubbleTintC, pLeft, pTop, Graphics.TOP | Graphics.LEFT);

        break;
      case 6:
        g.setClip(pLeft, pTop, 11, 11);
        g.drawImage(crumbleStoneImage, pLeft - 16, pTop, Graphics.TOP | Graphics.LEFT);
        break;
      case 9:
        g.setClip(pLeft, pTop, fairyData[18], fairyData[19]);
        // Type 9 cycles three frames over each 10 ticks of age: 0–2, 3–6 and 7–9.
        if (effects[i][13] % 10 < 3)
          g.drawImage(fairyImage, pLeft - fairyData[20], pTop - fairyData[21], Graphics.TOP | Graphics.LEFT);

        else if (effects[i][13] % 10 < 7)
          g.drawImage(fairyImage, pLeft - fairyData[26], pTop - fairyData[27], Graphics.TOP | Graphics.LEFT);

        else
          g.drawImage(fairyImage, pLeft - fairyData[32], pTop - fairyData[33], Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  private static void showEnemyHealthBar(Graphics g)
  {
    g.setClip(barX, 15, barWidth, barHeight);
    g.drawImage(enemyHealthBar, barX, 15, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the top-left overlay cell, three ammo slots, the health bar, lives and score, the target
   * markers and, in level 4, the countdown.
   */
  private static void drawHud(Graphics g)
  {
    int sx = 0;
    g.setClip(0, 0, 22, 15);
    g.drawImage(allOverlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < 3; i++) {
      sx = i * 7 + 1;
      g.setClip(sx, 15, 7, 7);
      // Ammo slot i is drawn filled when i < ammo.
      if (i <= playerState[18] - 1)
        g.drawImage(allOverlayImage, sx - 29, 15, Graphics.TOP | Graphics.LEFT);
      else {
        g.drawImage(allOverlayImage, sx - 22, 15, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(barX, 5, barWidth, barHeight);
    g.drawImage(playerHealthBar, barX, 5, Graphics.TOP | Graphics.LEFT);

    drawNumber(g, playerState[19], 1, 24, 5);
    // drawNumber blanks every zero digit of 0, so a zero score is drawn as the single glyph in
    // cell 0.
    if (playerState[20] == 0) {
      g.setClip(169, 5, 6, 10);
      g.drawImage(numbersImage, 169, 5, Graphics.TOP | Graphics.LEFT);
    }
    else {
      g.setClip(barX + barWidth - 16, 5, 6, 10);
      // Eight digits starting at x 116 end at 164.
      drawNumber(g, playerState[20], 8, barX + barWidth - 16, 5);
    }

    // Cell 0 of numbersImage at x 18, just left of the one-digit lives count at 24.
    g.setClip(18, 5, 6, 10);
    g.drawImage(numbersImage, 18, 5, Graphics.TOP | Graphics.LEFT);

    int dx = 151;
    // One marker per target; targetCount − targetsLeft of them are drawn filled.
    for (int i = 0; i < targetCount; i++) {
      g.setClip(dx, 15, 7, 7);
      if (targetCount - targetsLeft > i)
        g.drawImage(allOverlayImage, dx - 29, 8, Graphics.TOP | Graphics.LEFT);
      else
        g.drawImage(allOverlayImage, dx - 22, 8, Graphics.TOP | Graphics.LEFT);
      dx += 6;
    }
    if ((timerActive) && (!dialogActive)) {
      // Only level 4 runs the timer, starting when its opening dialog ends: 100 seconds counted
      // from pausedTotalMs. The pause menu moves pausedTotalMs forward by the length of each
      // pause. pauseStartMs holds the time of the previous HUD frame in play, so the HUD drawn
      // behind the pause menu leaves it at the pause's start. Time spent in dialogs still counts;
      // only the display stops.
      timeLeft = (100 - (pauseStartMs - pausedTotalMs) / 1000);
      if (screen == 5)
        pauseStartMs = (int)System.currentTimeMillis();
      drawNumber(g, timeLeft, 3, 156, 205);
      // Running out of time costs a life and reloads the level; the test holds for timeLeft from 0
      // down to −4.
      if ((timeLeft < 1) && (timeLeft > -5)) {
        addLives(-1);
        screenTimestamp = 0;
        pendingScreen = 5;
        setScreen(7);
      }
    }
  }

  /**
   * Positions the camera, then draws map, world objects, actors, player and HUD; a player in state
   * 6 is drawn before the actors so they cover it.
   */
  private static void drawGameFrame(Graphics canvas)
  {
    cameraX = playerState[1] >> 16;
    cameraY = playerState[2] >> 16;
    if ((followX == 1073741824) || (mapScrollX == 268435447)) {
      followX = cameraX;
      followY = cameraY;
    }

    // ease the camera towards the player, at most 8 pixels per frame
    int d = cameraX - followX >> 2;
    int d2 = cameraY - followY >> 2;
    // With the player 40 pixels ahead, the step is 40 >> 2 = 10, clamped to 8; gaps of 32, 24 and
    // 18 then give 8, 6 and 4.
    if (d > 8) d = 8;
    if (d2 > 8) d2 = 8;
    if (d < -8) d = -8;
    if (d2 < -8) d2 = -8;
    followX += d;
    followY += d2;
    cameraX = followX;
    cameraY = followY;
    cameraX -= screenCenterX;
    cameraY -= screenCenterY;
    // Same clamps as drawMap, so objects and map agree on the view.
    if (cameraX < 0) cameraX = 0;
    if (cameraY < 0) cameraY = 0;
    if (cameraX >= (levelWidth << 3) - 176) {
      cameraX = (levelWidth << 3) - 176 - 1;
    }
    if (cameraY >= (levelHeight << 3) - 224)
      cameraY = (levelHeight << 3) - 224 - 1;
    drawMap(cameraX, cameraY, canvas);
    drawWorldObjects(canvas);
    if (playerState[9] == 6) {
      drawPlayer(canvas);
    }
    drawActors(canvas);
    if (playerState[9] != 6) {
      drawPlayer(canvas);
    }
    drawHud(canvas);
  }

  /**
   * Paces the game with 30 ms sleeps plus drawing time; serviceRepaints waits for the requested
   * paint, where the game logic runs.
   */
  public void run()
  {
    while (gameThread != null) {
      try {
        Thread.sleep(30L);
        Thread.yield();
      }
      catch (Exception ex)
      {
      }
      // A hidden canvas during play goes to the pause menu; on other screens it asks the
      // MenuScreen to redraw everything.
      if (screen == 5) {
        if ((wasHidden) || (!isShown())) {
          blinkPhase = (!blinkPhase);
          wasHidden = false;
          setScreen(3);
        }
      } else {
        wasHidden = false;
        if (!isShown()) {
          dialog.needRedraw = 1;
        }
      }
      repaint();

      serviceRepaints();

      // Screen 6 ends the loop and the midlet.
      if (screen == 6) {
        stopThread();
        midlet.notifyDestroyed();
      }
    }
  }

  /**
   * Dispatches on screen; play (5) draws before it updates, so the picture shows the state before
   * this frame's update.
   */
  public void paint(Graphics g)
  {
    switch (screen) {
    case 0:
      drawSplash(g);
      break;
    case 1:
      runLoadingScreen(g);
      break;
    case 4:
      runTitleScreen(g);
      break;
    case 8:
      drawStoryScreen(g);
      break;
    case 2:
      // The MenuScreen gets the key bits, which are then cleared so each press reaches it once.
      dialog.paint(g, keyState);
      keyState = 0;
      break;
    case 3:
      // The pause menu draws over a frozen game frame; drawingGame stops animation while it is up.
      drawingGame = true;
      drawGameFrame(g);
      drawPauseMenu(g);
      break;
    case 5:
      drawGameFrame(g);
      // With no dialog open the world advances; otherwise the dialog page is drawn and keys only
      // move through the pages.
      if (!dialogActive) {
        updateGameFrame();
        break;
      }
      drawDialogBackdrop(g, dialogScript[levelIndex][(dialogIndex + dialogStep)]);
      if (showingNextPage)
        dialog.drawWrappedNext(g, dialogTexts[dialogScript[levelIndex][(dialogIndex + dialogStep + 1)]], smallFont, 1, 220 - smallFont.getHeight() * 3);

      else if (showingLastPage)
        dialog.drawWrappedLast(g, dialogTexts[dialogScript[levelIndex][(dialogIndex + dialogStep + 1)]], smallFont, 1, 220 - smallFont.getHeight() * 3);

      else {
        dialog.drawWrappedFirst(g, dialogTexts[dialogScript[levelIndex][(dialogIndex + dialogStep + 1)]], smallFont, 1, 220 - smallFont.getHeight() * 3);

      }

      // Only bits 16 and 32 advance. While a later page of the text is shown, the press is used up
      // without advancing.
      if (((keyState & 0x10) == 0) && ((keyState & 0x20) == 0)) {
        break;
      }
      keyState = 0;
      if ((showingLastPage) || (showingNextPage))
        break;
      // Steps go up in twos, a portrait and a text each; past the last step the dialog closes.
      dialogStep += 2;
      if (dialogStep <= dialogScript[levelIndex][dialogIndex]) {
        dialog.wrapText(dialogTexts[dialogScript[levelIndex][(dialogIndex + dialogStep + 1)]], smallFont, 0, 174);

        break;
      }
      // After the death dialog (health below 6), with lives left the level reloads through screen
      // 7, otherwise the game goes to the menu.
      if (playerState[15] < 6) {
        if (playerState[19] <= 0) {
          pendingScreen = 2;
          setScreen(1);
        } else {
          screenTimestamp = 0;
          pendingScreen = 5;
          setScreen(7);
        }
      }
      dialogActive = false;
      // A finished level goes to the next level's load, two stageIndex entries on; after level 11
      // it goes to the story screen.
      if (levelDone) {
        if (levelIndex == 11) {
          pendingScreen = 1;
          setScreen(8);
        }
        else {
          stageIndex = (byte)(stageIndex + 2);
          levelIndex = (byte)(levelIndex + 1);
          screenTimestamp = 0;
          pendingScreen = 5;
          setScreen(7);
        }
      }
      if ((levelIndex == 4) && 
        (dialogScript[levelIndex][(dialogIndex + dialogStep - 1)] == 6)) {
        timerActive = true;
        pausedTotalMs = (int)System.currentTimeMillis();
      }
      break;
    case 7:
      drawTitleScreen(g);
      if (screenTimestamp > 15) {
        restartLevel(g);
      }
      break;
    }
    frameCounter += 1;
  }

  public static void drawLoadingText(Graphics g)
  {
    g.setColor(0);
    g.setClip(0, 0, 176, 220);
    g.fillRect(0, 0, 176, 220);
    g.setColor(6852131);
    g.drawString("Loading...", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public static void runTitleScreen(Graphics g)
  {
    drawTitleScreen(g);
    transitionTicks -= 1;
    if (transitionTicks < 0) {
      dialog.releaseResources();

      if (nextMode == 3) {
        loadLevel(false);
        resetLevel();
        pendingScreen = 5;
      }
      else {
        loadLevel(true);
        resetLevel();
      }
      setScreen(pendingScreen);
    }
  }

  public static void runLoadingScreen(Graphics g)
  {
    drawLoadingText(g);
    transitionTicks -= 1;
    if (transitionTicks < 0) {
      releaseLevelAssets(true);
      dialog.loadResources();

      System.gc();
      setScreen(pendingScreen);
    }
  }

  public void keyReleased(int keyCode)
  {
    keyState = 0;
  }

  public void keyPressed(int keyCode)
  {
    keyState = (keyCodeMap[(keyCode & 0xFF)] & 0xFF);
    keyFresh = true;
  }

  public void keyRepeated(int keyCode)
  {
  }

  private static void drawSplash(Graphics g)
  {
    if (splashPhase == 0) {
      g.setGrayScale(255);
      g.fillRect(0, 0, 176, 220);
    }
    int y = 110;

    if (splashPhase == 1) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
    }
    if (splashPhase == 2) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      g.drawImage(titleImage, 88, 10, Graphics.TOP | Graphics.HCENTER);
      g.drawImage(splashImages[splashPhase], 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
    }
    else {
      g.drawImage(splashImages[splashPhase], 88, y, Graphics.VCENTER | Graphics.HCENTER);
    }if ((int)System.currentTimeMillis() - splashStartMs > 2000) {
      splashStartMs = (int)System.currentTimeMillis();
      splashPhase += 1;
      if (splashPhase == 3) {
        for (int i = 0; i < 3; i++) {
          splashImages[i] = null;
        }
        splashImages = null;
        titleImage = null;
        System.gc();
        dialog.loadResources();
        setScreen(2);
      }
    }
  }
}
