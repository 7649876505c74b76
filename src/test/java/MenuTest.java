/*
 * Checks the menu side of the game without a save: the menu level with fish swimming behind it,
 * the help and about screens, the parsing of comma-separated config rows, the key queue's limit
 * and the exit through its question. The tests run in name order on one running game; z_exit comes
 * last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start through the splash, the menu screens, the config rows and the key queue, and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start(null);
    }

    @Test
    public void a_mainMenuShowsSwimmingFish() throws Exception {
        assertTrue(GameCanvas.inMenuLevel);
        // The first active shell is a menu fish, so its position is expected to change.
        Actor fish = GameCanvas.actorPool[GameCanvas.activeHead];
        int x = fish.posX;
        waitFor("a menu fish swimming", () -> fish.posX != x, 10);
        // Six actors are active at once on the menu level.
        assertEquals(6, GameCanvas.activeActorCount);
    }

    @Test
    public void b_helpAndAbout() throws Exception {
        menu(3);
        waitFor("help", () -> GameCanvas.gameState == 22 && GameCanvas.animDone, 10);
        assertTrue(GameCanvas.lineCount > 3);
        press(SOFT_RIGHT);
        waitForMenu();
        menu(4);
        waitFor("about", () -> GameCanvas.gameState == 6 && GameCanvas.animDone, 10);
        press(SOFT_RIGHT);
        waitForMenu();
    }

    @Test
    public void c_configRowsParse() throws Exception {
        // Overwrites config row 0 with test text, so that the parse can be checked against known
        // values.
        GameCanvas.configStrings[0] = "3, -2,70";
        short[][] rows = Actor.loadMatrix(0, 1);
        assertEquals(1, rows.length);
        assertEquals(3, rows[0].length);
        assertEquals(-2, rows[0][1]);
        assertEquals(70, rows[0][2]);
        // Rows from 19 onward come from the game's own config: six of them can be read, and the
        // first one's fourth value is 20.
        assertEquals(6, Actor.loadMatrix(19, 6).length);
        assertEquals(20, Actor.loadMatrix(19, 1)[0][3]);
    }

    @Test
    public void d_keyQueueKeepsFiveStates() throws Exception {
        int from = GameCanvas.cursorIndex;
        // four presses at once make eight states: the queue keeps five, so three presses arrive
        boolean[] queued = {false};
        // The serial call queues all eight key states on the display thread before the game reads
        // any of them.
        Display.getDisplay(RA.instance).callSerially(() -> {
            for (int i = 0; i < 4; i++) {
                RA.gameScreen.keyPressed(DOWN);
                RA.gameScreen.keyReleased(DOWN);
            }
            queued[0] = true;
        });
        waitFor("the presses queued", () -> queued[0], 10);
        keysRead();
        // The cursor wraps at the section count, so three moves down from the last item start
        // again at the top.
        assertEquals((from + 3) % GameCanvas.menuSectionCount, GameCanvas.cursorIndex);
    }

    @Test
    public void z_exit() throws Exception {
        menu(5);
        waitFor("the exit question", () -> GameCanvas.gameState == 4, 10);
        // The left soft key answers the exit question with yes.
        press(SOFT_LEFT);
        waitFor("the exit", () -> RA.gameScreen == null, 10);
        assertTrue(GameCanvas.quitRequested);
        assertNull(RA.gameScreen);
    }
}
