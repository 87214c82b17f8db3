/*
 * Drives MenuScreen with key presses and reads its statics by reflection through menu(). The main
 * menu's rows in menu.bin are New game, Continue, Options, Help, About and Exit, rows 0 to 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The menu's choices, each tried from the menu that follows the splash. */
public class MenuTest extends Harness
{
  static int menu(String name) throws Exception
  {
    return ((Number)get(MenuScreen.class, name)).intValue();
  }

  @Test
  public void startUpShowsTheSplashThenTheMenu() throws Exception
  {
    start();
    // Right after start the splash may already be over.
    assertTrue(GameCanvas.screen == 0 || GameCanvas.screen == 2);
    toMenu();
    assertEquals(0, menu("currentScreen"));
  }

  @Test
  public void theMenuWrapsBothWaysAndSelects() throws Exception
  {
    toMenu();
    assertEquals(0, menu("selectedIndex"));
    // Up from the first row wraps to the last of the six rows, and Down wraps back to the first.
    press(UP);
    assertEquals(5, menu("selectedIndex"));
    press(DOWN);
    assertEquals(0, menu("selectedIndex"));
    press(DOWN);
    press(DOWN);
    // Row 2, Options, opens screen 4.
    press(FIRE);
    assertEquals(4, menu("currentScreen"));
    press(SOFT_RIGHT);
    assertEquals(0, menu("currentScreen"));
  }

  // with the stand-in sound device of stubs/ on the test classpath
  @Test
  public void soundOffIsSavedAndMutesAndOnAgainPlays() throws Exception
  {
    toMenu();
    for (int i = 0; i < 8; i++) {
      // All eight sounds are loaded, and -1 means that none is playing.
      assertNotNull(GameCanvas.sounds[i]);
    }
    assertEquals(-1, GameCanvas.currentSound);
    press(DOWN);
    press(DOWN);
    // The left soft key selects, just as Fire does.
    press(SOFT_LEFT);
    assertEquals(4, menu("currentScreen"));
    assertEquals(1, MenuScreen.soundSetting);
    press(LEFT);
    assertEquals(0, MenuScreen.soundSetting);
    // Setting 1 in memory before loadSave shows that the 0 comes from the save. loadSave returns 1
    // here.
    MenuScreen.soundSetting = 1;
    assertEquals(1, MenuScreen.loadSave());
    assertEquals(0, MenuScreen.soundSetting);
    press(SOFT_RIGHT);
    throwAFurball();
    // With the sound off, the furball leaves currentSound at -1.
    assertEquals(-1, GameCanvas.currentSound);
    quit();

    press(DOWN);
    press(DOWN);
    press(SOFT_LEFT);
    press(RIGHT);
    assertEquals(1, MenuScreen.soundSetting);
    // Turning the sound on sets currentSound to 0 at once. In play, the furball sets it to 1.
    assertEquals(0, GameCanvas.currentSound);
    press(SOFT_RIGHT);
    throwAFurball();
    assertEquals(1, GameCanvas.currentSound);
    quit();
  }

  static void throwAFurball() throws Exception
  {
    newGame();
    talk();
    press(SOFT_LEFT);
    assertEquals(2, GameCanvas.playerState[18]);
  }

  @Test
  public void helpAndAboutShowTheirTextsAndPage() throws Exception
  {
    toMenu();
    for (int i = 0; i < 3; i++) {
      press(DOWN);
    }
    press(FIRE);
    // The Help page shows string 21 of menu.bin. It has more than 5 lines, so Down scrolls
    // firstLine and Up brings it back to 0.
    assertEquals(3, menu("currentScreen"));
    byte[] data = (byte[])get(MenuScreen.class, "menuData");
    assertEquals(21, data[menu("itemBase")]);
    assertTrue(menu("lineCount") > 5);
    press(DOWN);
    int page = menu("firstLine");
    assertTrue(page > 0);
    press(UP);
    assertEquals(0, menu("firstLine"));
    press(SOFT_RIGHT);
    assertEquals(0, menu("currentScreen"));

    for (int i = 0; i < 4; i++) {
      press(DOWN);
    }
    press(FIRE);
    assertEquals(3, menu("currentScreen"));
    // About is row 4 and shows string 22 on the same page screen.
    assertEquals(22, data[menu("itemBase")]);
    press(SOFT_RIGHT);
  }

  @Test
  public void continueWithNoSaveShowsNoSavedGame() throws Exception
  {
    toMenu();
    press(DOWN);
    press(FIRE);
    // A fresh JVM has an empty record store, so Continue opens screen 6 instead of the confirm
    // screen.
    assertEquals(6, menu("currentScreen"));
    press(SOFT_RIGHT);
    assertEquals(0, menu("currentScreen"));
  }
}
