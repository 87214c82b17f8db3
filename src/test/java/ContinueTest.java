/*
 * Saves at level index 3 through saveAt, then picks Continue and Yes on its confirm screen, and
 * checks that the saved values are what gets loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Continue from a save: the confirm screen, then the saved level. */
public class ContinueTest extends Harness
{
  @Test
  public void continueFromASaveAsksThenLoadsThatLevel() throws Exception
  {
    toMenu();
    saveAt(3, 1200, 4);
    press(DOWN);
    press(FIRE);
    assertEquals(1, ((Number)get(MenuScreen.class, "currentScreen")).intValue());
    press(FIRE);
    assertTrue(waitScreen(4, 2000));
    assertEquals(3, GameCanvas.levelIndex);
    // saveAt stores the stage as the level times 2, so level 3 gives stage 6.
    assertEquals(6, GameCanvas.stageIndex);
    assertEquals(1200, GameCanvas.savedScore);
    assertEquals(4, GameCanvas.savedLives);
  }
}
