import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Losing all lives: to the name entry and the saved top five, or to the fail screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        // the boss level, where the boss is always near, is open from a saved game
        start("3");
    }

    @Test
    public void a_highScoreIsNamedAndSaved() throws Exception {
        playLevel(3);
        // past the lowest high score, well short of the mark at which the boss is edible; from
        // there on the player eats nothing
        chase(true, () -> Actor.score > 100, 60);
        chase(false, () -> GameCanvas.gameState != 10, 120);
        assertEquals(0, Actor.lives);
        int score = Actor.score;
        waitFor("the name entry", () -> GameCanvas.gameState == 53 && GameCanvas.textEntryMode, 10);
        press(UP);
        press(RIGHT);
        press(DOWN);
        press(SOFT_LEFT);
        waitFor("the high scores", () -> GameCanvas.gameState == 58, 10);
        // the new entry takes the lowest place, then moves up to its rank
        String[] expected = {"AAA000500", "AAA000400", "AAA000300", "AAA000200", "B[A000000".substring(0, 9 - ("" + score).length()) + score};
        Arrays.sort(expected, (a, b) -> b.substring(3).compareTo(a.substring(3)));
        assertArrayEquals(expected, GameCanvas.scoreNames);
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], record("lscore", i + 1));
        }
        // bestScore is the fifth score, the one a run must beat to be named.
        assertEquals(Integer.parseInt(expected[4].substring(3)), GameCanvas.bestScore);
        press(SOFT_LEFT);
        waitFor("the level map", () -> GameCanvas.gameState == 8 && GameCanvas.uiReady, 10);
    }

    @Test
    public void b_lowScoreFails() throws Exception {
        // This continues from a, on the level map.
        press(FIRE);
        waitForLevel(3);
        // Eats nothing until the lives run out.
        chase(false, () -> GameCanvas.gameState != 10, 120);
        assertEquals(0, Actor.lives);
        waitFor("the fail screen", () -> GameCanvas.gameState == 37 && !GameCanvas.transitionActive, 10);
        press(SOFT_RIGHT);
        waitForMenu();
    }
}
