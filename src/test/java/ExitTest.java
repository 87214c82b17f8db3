/*
 * Picks Exit from the menu and waits for the gameThread field to clear.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends Harness
{
  @Test
  public void exitEndsTheGameThread() throws Exception
  {
    toMenu();
    press(UP);
    // keyPressed alone, not press(): once Exit stops the painting, frames() would throw.
    canvas.keyPressed(FIRE);
    assertTrue(waitScreen(6, 2000));
    long until = System.currentTimeMillis() + 2000;
    while (get("gameThread") != null && System.currentTimeMillis() < until) {
      Thread.sleep(10);
    }
    assertNull(get("gameThread"));
  }
}
