/*
 * Each test continues from a save through continueAt. Most end in nextLevelFollows, which checks
 * the next level's intro, its play and the new save. Walk targets are tile columns of GenData's
 * maps times 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Levels 2 to 11 (levelIndex 1 to 10), each started by Continue from a save and ended by its own
 * rule, the timed level, and the game over that follows the last life.
 */
public class LevelsTest extends Harness
{
  @Test
  public void levelTwoEndsWhenItsBoxesAreInThePits() throws Exception
  {
    // The score of 500 and the 3 lives carry over from the save into play.
    continueAt(1, 500, 3);
    assertEquals(4, getInt("targetsLeft"));
    assertEquals(500, GameCanvas.playerState[20]);
    assertEquals(3, GameCanvas.playerState[19]);
    // The first box, at x 112, has been pushed into its pit at x 160 by the time the player
    // reaches x 200.
    walkTo(200);
    assertEquals(3, getInt("targetsLeft"));
    walkTo(720);
    nextLevelFollows(2);
  }

  @Test
  public void levelThreeEndsWhenItsFuseboxesAreStruck() throws Exception
  {
    continueAt(2, 0, 3);
    for (int i = 0; i < 4; i++) {
      // Fuseboxes stand at tiles 52, 62, 72 and 82, x 416 to 656. Walking to 392 + 80i stops the
      // player 24 px left of each one before the dash.
      walkTo(392 + i * 80);
      press(FIRE);
      frames(10);
      talk();
      assertEquals(3 - i, getInt("targetsLeft"));
    }
    walkTo(744);
    nextLevelFollows(3);
  }

  @Test
  public void levelFourEndsAtThePotionOnceBothTargetsAreTaken() throws Exception
  {
    continueAt(3, 0, 3);
    walkTo(200);
    // Walking past the potion before both targets are taken must not end the level.
    assertFalse(is("levelDone"));
    walkTo(420);
    assertEquals(0, getInt("targetsLeft"));
    walkTo(150);
    nextLevelFollows(4);
  }

  @Test
  public void levelFiveIsTimedAndAPauseDoesNotCount() throws Exception
  {
    continueAt(4, 0, 3);
    assertTrue(is("timerActive"));
    frames(5);
    int left = getInt("timeLeft");
    assertTrue(left >= 99);
    press(STAR);
    // Three seconds of real time spent in pause must not count down.
    Thread.sleep(3000);
    press(FIRE);
    frames(5);
    assertEquals(left, getInt("timeLeft"));
    walkTo(720);
    nextLevelFollows(5);
  }

  @Test
  public void levelFiveRunningOutOfTimeCostsALife() throws Exception
  {
    continueAt(4, 0, 3);
    // Allows up to 110 s for the timer to run out. The restart takes a life, 3 down to 2, and puts
    // the player back at x 48, tile 6.
    assertTrue(waitScreen(7, 110000));
    assertEquals(2, GameCanvas.playerState[19]);
    assertTrue(waitScreen(5, 3000));
    assertEquals(4, GameCanvas.levelIndex);
    assertEquals(48, px());
    assertTrue(is("dialogActive"));
  }

  @Test
  public void levelSixEndsAtTheDoorAfterItsTarget() throws Exception
  {
    continueAt(5, 0, 3);
    assertEquals(1, getInt("targetsLeft"));
    walkTo(500);
    assertEquals(0, getInt("targetsLeft"));
    walkTo(736);
    nextLevelFollows(6);
  }

  @Test
  public void levelsSevenAndEightEndAtTheDoorAfterTheirTarget() throws Exception
  {
    continueAt(6, 0, 3);
    walkTo(736);
    nextLevelFollows(7);
    talk();
    walkTo(736);
    nextLevelFollows(8);
  }

  // from the left of the cage, facing it: a dash into it
  static void strikeCage() throws Exception
  {
    // The cage is at tile 90, x 720. Stopping at 694 leaves the player left of it, facing right.
    walkTo(694);
    press(FIRE);
    frames(10);
  }

  @Test
  public void levelsNineToElevenEndAtTheirCageOnceBothTargetsAreTaken() throws Exception
  {
    continueAt(8, 0, 3);
    strikeCage();
    // Level 9's second target, at x 760, lies past the cage, so the first strike leaves the level
    // open.
    assertEquals(1, getInt("targetsLeft"));
    assertFalse(is("levelDone"));
    walkTo(760);
    assertEquals(0, getInt("targetsLeft"));
    walkTo(688);
    // Right turns the player back toward the cage after walking left.
    press(RIGHT);
    press(FIRE);
    frames(10);
    assertTrue(is("levelDone"));
    talk();
    nextLevelFollows(9);
    talk();
    // Levels 10 and 11 have their targets on the way to 694, so a single strike ends each one.
    strikeCage();
    talk();
    nextLevelFollows(10);
    talk();
    strikeCage();
    talk();
    nextLevelFollows(11);
  }

  @Test
  public void withNoLivesLeftTheGameReturnsToTheMenu() throws Exception
  {
    // One life only. Level 3 shares level 1's map, with the hazard left of the start.
    continueAt(2, 0, 1);
    bounceOnTheHazard();
    assertEquals(0, GameCanvas.playerState[19]);
    talk();
    assertTrue(waitScreen(2, 3000));
  }
}
