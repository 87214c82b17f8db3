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
}
