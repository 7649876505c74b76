import java.lang.reflect.Field;
import java.util.function.Predicate;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts RA in MicroEmulator's headless host with the game's classes on the class path, so that
 * the tests see its statics, and plays it through its key handlers as a player would.
 */
public abstract class GameHarness {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts the MIDlet, with the saved level record given (or none), and goes to the main menu. */
    static void start(String savedLevel) throws Exception {
        // A daemon thread, so the emulator does not keep the JVM alive after the tests. The system
        // class loader makes the game's statics the ones the tests read.
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--device",
                "org/microemu/device/large/device.xml", "--propertiesjad", "src/main/jad/bigfish.jad", "RA"}));
        host.setDaemon(true);
        host.start();
        waitFor("the first logo", () -> GameCanvas.gameState == 46, 30);
        if (savedLevel != null) {
            // Record 1 holds the saved level and record 2 holds "0". Both are written while the
            // first logo shows, before the menu.
            RecordStore store = RecordStore.openRecordStore("level", true);
            store.addRecord(savedLevel.getBytes(), 0, savedLevel.length());
            store.addRecord("0".getBytes(), 0, 1);
            store.closeRecordStore();
        }
        waitFor("the sound question", () -> GameCanvas.gameState == 2, 30);
        press(SOFT_RIGHT);
        waitFor("the title", () -> GameCanvas.gameState == 1, 30);
        press(FIRE);
        waitForMenu();
    }

    static void waitForMenu() throws Exception {
        waitFor("the main menu", () -> GameCanvas.gameState == 7 && GameCanvas.uiReady && GameCanvas.animDone, 30);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check holds, then until the frame that is being drawn has ended. */
    static void waitFor(String what, Check check, int seconds) throws Exception {
        until(what, check, seconds);
        frameEnd();
    }

    /**
     * A frame sets several values and a check sees one of them: all of them are set once the frame
     * ends, with frameTick++. changeState sets frameTick to 0 within a frame.
     */
    static void frameEnd() throws Exception {
        GameCanvas screen = RA.gameScreen;
        // Skipped when the canvas is not shown, since no frame would end.
        if (screen != null && screen.isShown()) {
            int frame = GameCanvas.frameTick;
            until("a frame", () -> RA.gameScreen == null || GameCanvas.frameTick != frame && GameCanvas.frameTick != 0, 30);
        }
    }

    private static void until(String what, Check check, int seconds) throws Exception {
        // Polls every 20 ms. The error shows the state the game was in.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState + ")");
            }
            Thread.sleep(20);
        }
    }

    static void frames(int n) throws InterruptedException {
        // A wall-clock pause with 80 ms taken as a frame, not synchronised with the game.
        Thread.sleep(80L * n);
    }

    /** Presses and releases a key, each read by the game before going on. */
    static void press(int key) throws Exception {
        GameCanvas screen = RA.gameScreen;
        screen.keyPressed(key);
        // Waiting between press and release keeps both states in the short key queue.
        keysRead();
        screen.keyReleased(key);
        keysRead();
    }

    /** Waits until the game has taken every queued key state, and a frame has ended since. */
    static void keysRead() throws Exception {
        waitFor("the keys read", () -> RA.gameScreen == null || queueField("keyQueueHead") == queueField("keyQueueTail"), 30);
    }

    static int queueField(String name) throws Exception {
        // Read by reflection because the fields are private.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    /** From the main menu, opens item n. */
    static void menu(int n) throws Exception {
        // The cursor wraps, so n must be below the menu's item count or this never ends.
        while (GameCanvas.cursorIndex != n) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu, starts a level chosen on the level map. */
    static void playLevel(int level) throws Exception {
        menu(0);
        waitFor("the level map", () -> GameCanvas.gameState == 8 && GameCanvas.uiReady, 10);
        pickLevel(level);
    }

    /** From the level map, starts a level. */
    static void pickLevel(int level) throws Exception {
        while (GameCanvas.levelSelectCursor != level) {
            // UP raises the level cursor here and DOWN lowers it.
            press(GameCanvas.levelSelectCursor < level ? UP : DOWN);
        }
        press(FIRE);
        waitForLevel(level);
    }

    static void waitForLevel(int level) throws Exception {
        waitFor("the level loaded", () -> GameCanvas.gameState == 9 && GameCanvas.loadStep >= 100, 30);
        org.junit.Assert.assertEquals(level, GameCanvas.currentLevel);
        press(FIRE);
        // frameCount > 1 means play has drawn. Level 0 first shows the instructions (16), which
        // two presses leave.
        waitFor("play", () -> GameCanvas.gameState == 10 && GameCanvas.frameCount > 1 || GameCanvas.gameState == 16, 30);
        if (GameCanvas.gameState == 16) {
            press(FIRE);
            press(FIRE);
            waitFor("play after the instructions", () -> GameCanvas.gameState == 10, 10);
        }
    }

    /** From play, back to the main menu through the pause menu. */
    static void quitLevel() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> GameCanvas.gameState == 11, 10);
        // The third pause item, then confirmed.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("the question", () -> GameCanvas.gameState == 5, 10);
        press(FIRE);
        waitForMenu();
    }

    static boolean edible(Actor fish) {
        // This must match the rank test in Actor.updateFish.
        return Actor.mapData[fish.actorClass - 8][8] <= Actor.stageRanks[Actor.playerActor.growthStage];
    }

    /** The nearest fish on the level, of those that pass the check, or null. */
    static Actor nearest(Predicate<Actor> check) {
        Actor best = null;
        int bestDistance = Integer.MAX_VALUE;
        Actor player = Actor.playerActor;
        for (Actor fish : GameCanvas.actorPool) {
            // Only live level fish. actorOwner shows whether the slot still belongs to this shell,
            // because a freed shell keeps its old fields.
            if (fish == player || fish.slotIndex < 0 || !Actor.isInventoryItem(fish.actorClass) || fish.depth < 0
                    || GameCanvas.actorOwner[fish.slotIndex] != fish.actorId || !check.test(fish)) {
                continue;
            }
            int distance = Math.abs(fish.posX - player.posX) + Math.abs(fish.posY - player.posY);
            if (distance < bestDistance) {
                best = fish;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Steers the player toward the nearest fish it can eat (or can not) until done holds. After
     * bigger fish it eats nothing: it swims off the row of an edible fish close by.
     */
    static void chase(boolean canEat, Check done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        int held = 0;
        try {
            while (!done.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the chase did not end (state " + GameCanvas.gameState + ", lives " + Actor.lives + ", score "
                            + Actor.score + ")");
                }
                // with nothing in sight, it roams the map, turning every two seconds
                int want = GameCanvas.gameState == 10 ? new int[] {RIGHT, DOWN, LEFT, UP}[(int) (end / 2000 - System.currentTimeMillis() / 2000) & 3] : 0;
                Actor player = Actor.playerActor;
                Actor target = GameCanvas.gameState == 10 ? nearest(fish -> edible(fish) == canEat) : null;
                if (target != null) {
                    int dx = (target.posX - player.posX) >> 8;
                    int dy = (target.posY - player.posY) >> 8;
                    // Line up horizontally within 3 pixels first, then vertically.
                    want = dx < -3 ? LEFT : dx > 3 ? RIGHT : dy < 0 ? UP : DOWN;
                }
                Actor near = canEat || GameCanvas.gameState != 10 ? null : nearest(fish -> edible(fish)
                        && Math.abs(fish.posX - player.posX) < 40 << 8 && Math.abs(fish.posY - player.posY) < 20 << 8);
                if (near != null) {
                    want = near.posY < player.posY ? DOWN : UP;
                }
                // Keys change only when the wanted direction does, as a held key would.
                if (want != held) {
                    if (held != 0) {
                        RA.gameScreen.keyReleased(held);
                    }
                    if (want != 0) {
                        RA.gameScreen.keyPressed(want);
                    }
                    held = want;
                }
                frames(1);
            }
            frameEnd();
        } finally {
            if (held != 0) {
                // Released in any case, so no key stays held into the next test.
                RA.gameScreen.keyReleased(held);
            }
        }
    }

    static String record(String name, int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Record ids start at 1.
        String text = new String(store.getRecord(id));
        store.closeRecordStore();
        return text;
    }
}
