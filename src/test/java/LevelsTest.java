/*
 * Plays the later levels through GameHarness from a save that opens them all: current levels that
 * move the camera, the bonus level's countdown, which ends in a zone script and loads the bonus
 * target, and the boss, whose eating clears the level and leads to the ending. The tests run in
 * name order, and each one picks up the game where the one before left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The currents, the bonus level leading on to its target, the boss and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        // every level is open from a saved game
        start("4");
    }

    @Test
    public void a_currentsScrollTheView() throws Exception {
        playLevel(1);
        int x = GameCanvas.cameraX;
        waitFor("the view moving right", () -> GameCanvas.cameraX > x + 20, 20);
        // A current locks the camera while it carries the view.
        assertTrue(GameCanvas.cameraLocked);
        quitLevel();
        playLevel(2);
        int y = GameCanvas.cameraY;
        waitFor("the view moving down", () -> GameCanvas.cameraY > y + 20, 20);
        quitLevel();
    }

    @Test
    public void b_bonusLevelLeadsToItsTarget() throws Exception {
        playLevel(4);
        assertTrue(Actor.showCountdown);
        int count = Actor.bonusCountdown;
        waitFor("the countdown running", () -> Actor.bonusCountdown < count, 10);
        // The ended countdown starts zone 0's script, which pauses play.
        waitFor("the closing script", () -> GameCanvas.currentZone >= 0, 30);
        assertFalse(Actor.showCountdown);
        assertTrue(GameCanvas.paused);
        waitFor("the bonus target loading", () -> GameCanvas.gameState == 9, 20);
        assertEquals(Actor.bonusTarget, GameCanvas.currentLevel);
    }

    @Test
    public void c_bossClearsTheLevelWhenEatenThenTheEnding() throws Exception {
        // Continues from the target level that the previous test left loading.
        waitForLevel(3);
        assertEquals(1, GameCanvas.itemCount);
        assertTrue(Actor.isBoss(GameCanvas.inventory[0][0]));
        // Eats the nearest edible fish until play ends.
        chase(true, () -> GameCanvas.gameState != 10, 150);
        // State 32 is the level cleared.
        assertEquals(32, GameCanvas.gameState);
        assertEquals(1, GameCanvas.inventory[0][2]);
        waitFor("the boss shown", () -> GameCanvas.shownItemCount == 1, 20);
        press(SOFT_LEFT);
        waitFor("the ending", () -> GameCanvas.gameState == 40, 10);
        // Lets the ending's text show for a few frames before leaving.
        frames(5);
        press(SOFT_LEFT);
        waitForMenu();
    }
}
