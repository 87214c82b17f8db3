/*
 * Drives level 1 from New game through the harness and checks its dialog, exit rule, enemies,
 * pause and loss of a life. Positions are checked against the l1_s1.bin map that GenData writes: a
 * tile column or row times 8 gives x or y.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1 (levelIndex 0), started by New game, and what the player can do in it. */
public class LevelOneTest extends Harness
{
  @Test
  public void newGameOpensLevelOneWithItsDialog() throws Exception
  {
    newGame();
    assertEquals(0, GameCanvas.levelIndex);
    // 320 and 208 are the start record's tile 40 and row 26, times 8.
    assertEquals(320, px());
    assertEquals(208, py());
    assertTrue(is("dialogActive"));
    assertEquals(3, getInt("dialogIndex"));
    assertEquals(1, getInt("dialogStep"));
    for (int i = 0; i < 3; i++) {
      press(FIRE);
    }
    assertEquals(3, getInt("dialogStep"));
    talk();
    assertFalse(is("dialogActive"));
  }

  @Test
  public void takingTheTargetsThenTheDoorEndsTheLevel() throws Exception
  {
    newGame();
    talk();
    press(UP);
    assertTrue(py() < 200);
    frames(40);
    assertEquals(208, py());

    // Targets stand at tiles 52, 59, 69 and 96. By x 420 only the one at 416 is taken, so 3 of 4
    // remain.
    walkTo(420);
    assertEquals(3, getInt("targetsLeft"));
    assertEquals(4, getInt("targetCount"));
    walkTo(760);
    // The last target is at tile 96, x 768, just before the end wall, so the player keeps pushing
    // right until stopped at 767.
    hold(RIGHT, 10);
    assertEquals(767, px());
    assertEquals(0, getInt("targetsLeft"));
    assertTrue(is("doorOpen"));

    // Back to the door at tile 93, x 744. With the door open, walking into it shows the intro of
    // level index 1.
    walkTo(744);
    assertTrue(waitScreen(7, 1000));
    assertEquals(1, GameCanvas.levelIndex);
    frames(20);
    // Zeroing levelIndex before loadSave shows that the 1 comes from the save written at the
    // level's end.
    GameCanvas.levelIndex = 0;
    MenuScreen.loadSave();
    assertEquals(1, GameCanvas.levelIndex);
  }

  @Test
  public void aSoldierHurtsAndADashKnocksItOut() throws Exception
  {
    newGame();
    talk();
    // The ladder spans columns 46 and 47, x 368 to 383. Its top is the tier at row 16, y 128.
    walkTo(376);
    climbTo(128);
    assertEquals(128, py());
    walkTo(440);
    final int health = GameCanvas.playerState[15];
    // Walks into the tier's soldier until health drops, for at most 200 frames.
    holdUntil(RIGHT, 200, new Check() {
      public boolean done() { return GameCanvas.playerState[15] < health; }
    });
    assertTrue(GameCanvas.playerState[15] < health);

    final int[] soldier = actor(2);
    // Each try waits 20 frames, closes any dialog, closes in to under 28 px and dashes. The loop
    // ends once the soldier's field 14 reads 3.
    for (int tries = 0; tries < 5 && soldier[14] != 3; tries++) {
      frames(20);
      talk();
      holdUntil(RIGHT, 60, new Check() {
        public boolean done() { return (soldier[1] >> 16) - px() < 28; }
      });
      press(FIRE);
      frames(8);
    }
    assertEquals(3, soldier[14]);
  }

  @Test
  public void aWorkersFallMovesAndHurtsOnlyTheWorker() throws Exception
  {
    newGame();
    talk();
    // over the hazard strip left of the start
    int health = GameCanvas.playerState[15];
    // The hazard covers tiles 34 to 36, x 272 to 295, so x 284 drops the worker onto it.
    dropWorker(284, 200);
    frames(20);
    assertEquals(health, GameCanvas.playerState[15]);
    // walking off the tier's left edge while the player holds on to the ladder beside it
    walkTo(376);
    hold(UP, 10);
    // Holding up at the ladder's foot leaves the player in state 5. The worker dropped at 360,
    // beside the ladder, must not change that.
    assertEquals(5, GameCanvas.playerState[9]);
    dropWorker(360, 127);
    frames(20);
    assertEquals(5, GameCanvas.playerState[9]);
    // in level 3, with its head at the hang bar, while the player stands on the floor
    continueAt(2, 0, 3);
    walkTo(490);
    dropWorker(648, 188);
    frames(10);
    assertEquals(208, py());
    assertTrue(GameCanvas.playerState[9] != 11);
  }

  // pauses, puts the first live worker in the air at x, y, facing left, and plays on
  static void dropWorker(int x, int y) throws Exception
  {
    // Pausing first stops the game from moving the worker while its fields are rewritten. Fire
    // then continues play.
    press(STAR);
    int[] worker = actor(1);
    // Positions are 16.16 fixed point, which is how px() reads them.
    worker[1] = x << 16;
    worker[2] = y << 16;
    worker[0] = worker[5] = worker[6] = worker[10] = 0;
    press(FIRE);
  }

  @Test
  public void aFurballUsesAmmo() throws Exception
  {
    newGame();
    talk();
    // A new game starts with 3 furballs in field 18.
    assertEquals(3, GameCanvas.playerState[18]);
    press(SOFT_LEFT);
    assertEquals(2, GameCanvas.playerState[18]);
    int[][] effects = (int[][])get("effects");
    boolean flying = false;
    // Some effect slot must now hold the thrown furball.
    for (int i = 0; i < effects.length; i++) {
      flying |= effects[i][12] == 1 && effects[i][11] == 2;
    }
    assertTrue(flying);
  }

  @Test
  public void pauseContinuesAndQuits() throws Exception
  {
    newGame();
    talk();
    // Star pauses to screen 3 and Fire continues to screen 5. The right soft key also pauses, and
    // Down then Fire picks Quit.
    press(STAR);
    assertEquals(3, GameCanvas.screen);
    press(FIRE);
    assertEquals(5, GameCanvas.screen);
    walkTo(340);
    press(SOFT_RIGHT);
    assertEquals(3, GameCanvas.screen);
    press(DOWN);
    press(FIRE);
    assertTrue(waitScreen(2, 3000));
  }

  @Test
  public void lowHealthCostsALifeAndRestartsTheLevel() throws Exception
  {
    newGame();
    talk();
    bounceOnTheHazard();
    // bounceOnTheHazard returns once the death dialog opens.
    assertTrue(GameCanvas.playerState[15] < 6);
    assertEquals(4, GameCanvas.playerState[19]);
    assertEquals(0, getInt("dialogIndex"));
    talk();
    assertTrue(waitScreen(7, 1000));
    assertTrue(waitScreen(5, 3000));
    assertEquals(0, GameCanvas.levelIndex);
    // After the intro the level restarts with health back at 200, the lives still at 4, and the
    // player back at the start x, 320.
    assertEquals(200, GameCanvas.playerState[15]);
    assertEquals(4, GameCanvas.playerState[19]);
    assertEquals(320, px());
  }

  @Test
  public void theCheatThenPoundSkipsALevel() throws Exception
  {
    newGame();
    talk();
    // The eight-key cheat. Pound then skips to level index 1 through the intro screen.
    int[] code = { LEFT, RIGHT, LEFT, RIGHT, UP, DOWN, LEFT, FIRE };
    for (int i = 0; i < code.length; i++) {
      press(code[i]);
      frames(2);
    }
    assertTrue(is("cheatActive"));
    press(POUND);
    assertTrue(waitScreen(7, 1000));
    assertEquals(1, GameCanvas.levelIndex);
    assertTrue(waitScreen(5, 3000));
  }
}
