import static org.junit.Assert.*;

import org.junit.Test;

/** Level 12 (levelIndex 11): the boss, its dives, its health bar, and the ending. */
public class BossTest extends Harness
{
  // paces between x and x + 90 where the player stands, out of the way of the bubbles, until a
  // dive starts from there, then walks on out of the way of the dive; returns the boss
  static int[] nextDive(int x) throws Exception
  {
    int[] b = actor(5);
    int was = b[14];
    int key = RIGHT;
    long until = System.currentTimeMillis() + 40000;
    while (System.currentTimeMillis() < until) {
      talk();
      b = actor(5);
      if (was != 1 && b[14] == 1 && px() >= x - 6 && px() <= x + 96) {
        frames(8);
        break;
      }
      was = b[14];
      if (GameCanvas.playerState[0] == 1) {
        key = px() < x ? RIGHT : px() > x + 90 ? LEFT : key;
        canvas.keyPressed(key);
      }
      frames(1);
    }
    canvas.keyReleased(key);
    assertEquals(1, b[14]);
    return b;
  }

  // once the dive has come to rest, stands off it at dash range, faces it and dashes
  static void strike(int[] b, boolean furball) throws Exception
  {
    while (b[14] == 1 && b[22] >= 2) {
      frames(1);
    }
    for (int i = 0; i < 30 && b[14] == 1; i++) {
      int d = (b[1] >> 16) - px();
      int toward = d > 0 ? RIGHT : LEFT;
      int dist = Math.abs(d);
      if (GameCanvas.playerState[9] != 0) {
        frames(1);
      } else if (dist > 32) {
        hold(toward, 1);
      } else if (dist < (d > 0 ? 12 : 24) || GameCanvas.playerState[10] != (d > 0 ? 1 : 0)) {
        // back off, to come at it again facing it
        hold(toward == RIGHT ? LEFT : RIGHT, 4);
      } else {
        press(furball ? SOFT_LEFT : FIRE);
        frames(12);
        return;
      }
    }
  }

  @Test
  public void theBossDivesAtThePlayerAndCanBeBeaten() throws Exception
  {
    continueAt(11, 0, 9);
    int[] b = nextDive(40);
    assertTrue(b[5] < 0);
    assertTrue(b[6] > 0);
    int health = b[21];
    strike(b, false);
    assertEquals(health - 40, b[21]);

    b = nextDive(196);
    assertTrue(b[5] > 0);
    assertTrue(b[6] > 0);
    health = b[21];
    strike(b, true);
    assertEquals(health - 15, b[21]);

    walkTo(100);
    climbTo(96);
    walkTo(120);
    b = nextDive(118);
    assertTrue(b[6] < 0);
    walkTo(240);
    frames(30);

    // from the hiding place, where neither the boss nor its bubbles touch the player: out at
    // each dive, off to one side, then a dash and a furball when it comes to rest
    for (int i = 0; i < 16 && !is("levelDone"); i++) {
      waitScreen(5, 5000);
      talk();
      b = actor(5);
      while (b[14] == 1 || (b[14] == 2 && (b[2] >> 16) > 185)) {
        frames(1);
      }
      walkTo(184);
      press(UP);
      assertEquals(6, GameCanvas.playerState[9]);
      b = actor(5);
      int was = b[14];
      while (!(was != 1 && b[14] == 1) && GameCanvas.screen == 5) {
        was = b[14];
        frames(1);
        b = actor(5);
      }
      press(DOWN);
      hold(RIGHT, 6);
      strike(b, false);
      strike(b, GameCanvas.playerState[18] > 0);
    }
    assertTrue(is("levelDone"));
    talk();
    assertTrue(waitScreen(8, 1000));
    assertTrue(waitScreen(2, 15000));
  }
}
