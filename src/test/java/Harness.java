import java.lang.reflect.Field;



import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, inside this JVM, and plays it through
 * the canvas: key presses, frames, and GameCanvas's statics. Each test class runs in a JVM of its
 * own (see the Surefire settings), so each starts the game fresh with an empty record store.
 */
class Harness
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int STAR = 42, POUND = 35;

  static GameCanvas canvas;

  static void start() throws Exception
  {
    if (canvas != null) {
      return;
    }
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] { "--appclassloader", "system", "PussInBoots" });
    long until = System.currentTimeMillis() + 20000;
    while (canvas == null && System.currentTimeMillis() < until) {
      canvas = (GameCanvas)get(PussInBoots.class, "gameCanvas");
      Thread.sleep(20);
    }
  }

  static Object get(Class c, String name) throws Exception
  {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static Object get(String name) throws Exception
  {
    return get(GameCanvas.class, name);
  }

  static int getInt(String name) throws Exception
  {
    return ((Number)get(name)).intValue();
  }

  static boolean is(String name) throws Exception
  {
    return ((Boolean)get(name)).booleanValue();
  }

  // waits until n more frames have been painted
  static void frames(int n) throws Exception
  {
    int end = getInt("frameCounter") + n;
    long until = System.currentTimeMillis() + 1000 + n * 200L;
    while (getInt("frameCounter") < end) {
      if (System.currentTimeMillis() > until) {
        throw new AssertionError("the game stopped painting");
      }
      Thread.sleep(5);
    }
  }

  // waits until GameCanvas.screen is s, at most the given milliseconds
  static boolean waitScreen(int s, long ms) throws Exception
  {
    long until = System.currentTimeMillis() + ms;
    while (GameCanvas.screen != s) {
      if (System.currentTimeMillis() > until) {
        return false;
      }
      Thread.sleep(10);
    }
    return true;
  }

  static void hold(int key, int n) throws Exception
  {
    canvas.keyPressed(key);
    frames(n);
    canvas.keyReleased(key);
    frames(1);
  }

  static void press(int key) throws Exception
  {
    hold(key, 2);
  }

  static void toMenu() throws Exception
  {
    start();
    if (!waitScreen(2, 15000)) {
      throw new AssertionError("no menu, screen " + GameCanvas.screen);
    }
    frames(2);
  }

  static int px()
  {
    return GameCanvas.playerState[1] >> 16;
  }

  static int py()
  {
    return GameCanvas.playerState[2] >> 16;
  }

  // presses fire until the open dialog has ended (three presses a line)
  static void talk() throws Exception
  {
    for (int i = 0; i < 90 && is("dialogActive"); i++) {
      press(FIRE);
    }
  }

  // from play or pause: the pause menu's Quit, back to the menu
  static void quit() throws Exception
  {
    talk();
    waitScreen(5, 3000);
    if (GameCanvas.screen == 5) {
      press(STAR);
    }
    press(DOWN);
    press(FIRE);
    toMenu();
  }

  static void newGame() throws Exception
  {
    start();
    if (GameCanvas.screen == 5 || GameCanvas.screen == 3) {
      quit();
    }
    toMenu();
    press(FIRE);
    if (!waitScreen(5, 5000)) {
      throw new AssertionError("no play screen, screen " + GameCanvas.screen);
    }
    frames(2);
  }

  // walks until x passes the given value or play ends, talking through any dialog on the way
  static void walkTo(int x) throws Exception
  {
    int key = x > px() ? RIGHT : LEFT;
    long until = System.currentTimeMillis() + 30000;
    int stuck = 0;
    while (key == RIGHT ? px() < x : px() > x) {
      if (GameCanvas.screen != 5) {
        break;
      }
      if (System.currentTimeMillis() > until) {
        canvas.keyReleased(key);
        throw new AssertionError("walking stopped at x " + px() + ", screen " + GameCanvas.screen);
      }
      if (is("dialogActive")) {
        canvas.keyReleased(key);
        talk();
      } else if (GameCanvas.keyState == 0) {
        canvas.keyPressed(key);
      }
      int from = px();
      frames(1);
      stuck = px() == from ? stuck + 1 : 0;
      if (stuck > 8) {
        // something low is in the way: jump over it
        press(UP);
        canvas.keyPressed(key);
        stuck = 0;
      }
    }
    canvas.keyReleased(key);
    frames(1);
  }

  // holds a key while the game plays, for at most the given frames, until the test holds
  static void holdUntil(int key, int n, Check check) throws Exception
  {
    canvas.keyPressed(key);
    for (int i = 0; i < n && !check.done(); i++) {
      if (GameCanvas.keyState == 0) {
        canvas.keyPressed(key);
      }
      frames(1);
    }
    canvas.keyReleased(key);
    frames(1);
  }

  interface Check
  {
    boolean done() throws Exception;
  }

  // leaves a save at the given level, as restartLevel's saveSave does between levels
  static void saveAt(int level, int score, int lives)
  {
    GameCanvas.levelIndex = (byte)level;
    GameCanvas.stageIndex = (byte)(level * 2);
    GameCanvas.playerState[20] = score;
    GameCanvas.playerState[19] = lives;
    MenuScreen.saveSave();
    GameCanvas.levelIndex = 0;
    GameCanvas.stageIndex = 0;
  }

  // Continue from a save at the given level, through the menu, up to play after its opening talk
  static void continueAt(int level, int score, int lives) throws Exception
  {
    start();
    if (GameCanvas.screen == 5 || GameCanvas.screen == 3) {
      quit();
    }
    toMenu();
    saveAt(level, score, lives);
    press(DOWN);
    press(FIRE);
    press(FIRE);
    if (!waitScreen(5, 5000)) {
      throw new AssertionError("no play screen, screen " + GameCanvas.screen);
    }
    frames(2);
    talk();
  }

  // after a level's end: its intro, then the next level in play, saved
  static void nextLevelFollows(int level) throws Exception
  {
    if (!waitScreen(7, 2000)) {
      throw new AssertionError("no level intro, screen " + GameCanvas.screen);
    }
    if (GameCanvas.levelIndex != level || !waitScreen(5, 3000)) {
      throw new AssertionError("level " + GameCanvas.levelIndex + " did not follow, screen " + GameCanvas.screen);
    }
    GameCanvas.levelIndex = 0;
    MenuScreen.loadSave();
    if (GameCanvas.levelIndex != level) {
      throw new AssertionError("saved level " + GameCanvas.levelIndex);
    }
  }

  // the first live actor of a type
  static int[] actor(int type) throws Exception
  {
    int[][] actors = (int[][])get("actors");
    for (int i = 0; i < actors.length; i++) {
      if (actors[i][13] == 1 && actors[i][12] == type) {
        return actors[i];
      }
    }
    return null;
  }

  // from the foot of a ladder, climbs until the player stands at its top, feet at y
  static void climbTo(final int y) throws Exception
  {
    holdUntil(UP, 80, new Check() {
      public boolean done() { return GameCanvas.playerState[9] != 5 && py() == y; }
    });
  }

  // from the start of the level 1 map: into the hazard strip left of it, bouncing until the
  // health runs out and the death dialog opens
  static void bounceOnTheHazard() throws Exception
  {
    walkTo(290);
    press(UP);
    long until = System.currentTimeMillis() + 30000;
    while (!is("dialogActive") && System.currentTimeMillis() < until) {
      frames(5);
    }
  }
}
