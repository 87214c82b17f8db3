/*
 * Leaves a save at level index 5, then checks that New game overwrites it with level 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends Harness
{
  @Test
  public void newGameSavesLevelOneAndLoadsIt() throws Exception
  {
    toMenu();
    saveAt(5, 0, 3);
    press(FIRE);
    assertTrue(waitScreen(4, 2000));
    assertEquals(0, GameCanvas.levelIndex);
    // Setting 9 before loadSave shows that the 0 is loaded from the save.
    GameCanvas.levelIndex = 9;
    MenuScreen.loadSave();
    assertEquals(0, GameCanvas.levelIndex);
  }
}
