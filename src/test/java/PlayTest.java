/*
 * Plays the first level through the game harness, each test continuing from where the previous one
 * left the game. Method names fix the run order, so b_ (the zone script) runs before c_ even
 * though it comes later in the file. The steps are the level map and instructions, the first fish
 * eaten, the zone script run then skipped, growth at a mark, the pause menu and sound level, the
 * clear and its saved unlock, and a reload from the map. The last test builds a one-tile sheet
 * stream by hand and loads it through the sheet's private load method by reflection, to check
 * palette choice and drawing after release.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level: its instructions, eating and growing, its zone script, the pause menu, the clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start(null);
    }

    @Test
    public void a_firstLevelShowsItsInstructionsThenFishAreEaten() throws Exception {
        menu(0);
        // Waits for the map to be ready before FIRE picks the first level.
        waitFor("the level map", () -> GameCanvas.gameState == 8 && GameCanvas.uiReady, 10);
        press(FIRE);
        // The level counts as loaded once loadStep reaches 100.
        waitFor("the level loaded", () -> GameCanvas.gameState == 9 && GameCanvas.loadStep >= 100, 30);
        press(FIRE);
        waitFor("the instructions", () -> GameCanvas.gameState == 16, 30);
        assertTrue(Actor.hudVisible);
        // Two presses pass the instructions into play.
        press(FIRE);
        press(FIRE);
        waitFor("play", () -> GameCanvas.gameState == 10, 10);
        assertFalse(Actor.hudVisible);
        assertEquals(5, Actor.lives);
        // the small fish beside the player swims into it and is eaten
        waitFor("a fish eaten", () -> Actor.score > 0, 10);
        // The fish placed beside the player is type 8, rank 1 in the config, and its row gives
        // points rank*30 = 30 and growth rank*2 = 2.
        assertEquals(30, Actor.score);
        assertEquals(2, Actor.progress);
        assertEquals(1, GameCanvas.inventory[0][2]);
        // Progress 2 is still below the first growth mark, 6.
        assertEquals("a mark not reached yet", 0, Actor.playerActor.growthStage);
        assertTrue("eaten fish stay away", (GameCanvas.actorFlagsInt[1] & 0x400) != 0);
    }

    @Test
    public void c_eatingGrowsThePlayerAtTheMarks() throws Exception {
        // Progress 6 is the second of the marks 0,6,14,20 in the config's first range row, so the
        // player reaches stage 1.
        chase(true, () -> Actor.progress >= 6, 60);
        assertEquals(1, Actor.playerActor.growthStage);
        assertEquals(2, Actor.stageRanks[Actor.playerActor.growthStage]);
        assertTrue(Actor.energy > 0);
    }

    @Test
    public void b_zoneScriptRunsAndIsSkipped() throws Exception {
        // the trigger waits to the right of the start
        waitFor("the script", () -> {
            // Holds RIGHT only while play runs and no zone is active, so the player swims right
            // until it reaches the trigger placed at x 400, right of its start at 240.
            if (GameCanvas.currentZone < 0 && GameCanvas.gameState == 10) {
                RA.gameScreen.keyPressed(RIGHT);
            }
            return GameCanvas.currentZone >= 0;
        }, 30);
        // The key was only pressed inside the wait, so it is released here.
        RA.gameScreen.keyReleased(RIGHT);
        assertTrue(GameCanvas.paused);
        // Keeps the trigger's actor index before the skip changes the script state.
        int trigger = GameCanvas.pendingActor;
        // Lets the script pass a few steps, so the skip below happens partway through.
        waitFor("script steps", () -> GameCanvas.zoneStep > 5, 10);
        press(SOFT_LEFT);
        waitFor("the script's end", () -> GameCanvas.currentZone < 0, 10);
        assertFalse(GameCanvas.paused);
        assertTrue("the trigger is done", (GameCanvas.actorFlagsInt[trigger] & 0x40) != 0);
        // The second member of the first zone, the scripted big fish, which has actor index 21 in
        // the first level's records.
        int member = GameCanvas.zoneActorIds[0][1];
        assertTrue("the scripted fish is removed", (GameCanvas.actorFlagsInt[member] & 0x400) != 0);
        assertEquals(-1, GameCanvas.actorOwner[member]);
    }

    @Test
    public void d_pauseMenu() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> GameCanvas.gameState == 11, 10);
        press(FIRE);
        waitFor("resumed", () -> GameCanvas.gameState == 10, 10);
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> GameCanvas.gameState == 11, 10);
        // DOWN then FIRE picks the second item, the sound level.
        press(DOWN);
        press(FIRE);
        waitFor("the sound level", () -> GameCanvas.pauseMenuOpen, 10);
        // One RIGHT brings the level to 1 and turns sound on; the two LEFT presses after it turn
        // sound off again.
        press(RIGHT);
        waitFor("the sound louder", () -> GameCanvas.volumeLevel == 1, 10);
        assertTrue(RA.gameScreen.soundEnabled);
        press(LEFT);
        press(LEFT);
        waitFor("the sound off", () -> !RA.gameScreen.soundEnabled, 10);
        // The first SOFT_RIGHT closes the sound level and the second leaves the pause menu.
        press(SOFT_RIGHT);
        waitFor("the sound level closed", () -> !GameCanvas.pauseMenuOpen, 10);
        press(SOFT_RIGHT);
        waitFor("resumed", () -> GameCanvas.gameState == 10, 10);
    }

    @Test
    public void e_levelClearsAndTheUnlockIsKept() throws Exception {
        // Play ends with the clear, state 32, once progress reaches 20, the last mark of the first
        // range row.
        chase(true, () -> GameCanvas.gameState != 10, 120);
        assertEquals(32, GameCanvas.gameState);
        assertEquals(20, Actor.progress);
        assertEquals(2, GameCanvas.maxUnlockedLevel);
        // The unlocked level is saved as record 1 of the level store and the score as record 2.
        assertEquals("2", record("level", 1));
        assertEquals(Integer.toString(Actor.score), record("level", 2));
        // The map only follows once the eaten-fish tally has shown every item.
        waitFor("the eaten fish shown", () -> GameCanvas.shownItemCount == GameCanvas.itemCount, 20);
        press(SOFT_RIGHT);
        waitFor("the level map", () -> GameCanvas.gameState == 8, 10);
    }

    @Test
    public void f_aCurrentFromTheMapDrawsItsWholeBackdrop() throws Exception {
        // the camera is where the first level was cleared
        pickLevel(1);
        int[] corner = new int[1];
        // Reads the bottom-right pixel of the back buffer; opaque white there would mean the
        // backdrop did not reach that corner.
        GameCanvas.backBuffer.getRGB(corner, 0, 1, GameCanvas.bufferWidth - 1, GameCanvas.bufferHeight - 1, 1, 1);
        assertNotEquals("a blank corner", 0xFFFFFFFF, corner[0]);
        quitLevel();
    }

    @Test
    public void g_tileSheets() throws Exception {
        TileSheet sheet = sheet();
        sheet.initCache(1, 0);
        // Palette 1 holds 0xFF00 at index 1, which the sheet expands to opaque red, 0xFFFF0000.
        assertEquals("the palette decoded", 0xFFFF0000, drawn(sheet, 0));
        sheet = sheet();
        sheet.initCache(0, 2);
        sheet.release();
        // The mutable image starts white, so nothing drawn leaves 0xFFFFFFFF.
        assertEquals("a miss after release draws nothing", 0xFFFFFFFF, drawn(sheet, 0));
    }

    /** A tile sheet stream of one 2x2 tile, blue in palette 0 and red in palette 1. */
    static TileSheet sheet() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // per-tile sizes, 3 bits a colour index, 1 byte of pixels, 2 palettes of 8 colours
        out.writeInt(0x80000);
        out.writeByte(3);
        out.writeInt(1);
        out.writeByte(2);
        out.writeByte(8);
        // Each palette is 8 colours of 2 bytes: index 0 is 0, index 1 holds the colour, and 12
        // zero bytes fill the other six.
        for (int colour : new int[] {0xF00F, 0xFF00}) {
            out.writeShort(0);
            out.writeShort(colour);
            out.write(new byte[12]);
        }
        // one run of four pixels of colour 1
        out.writeByte(3 << 3 | 1);
        // one tile, 2x2, of one byte
        out.writeShort(1);
        // Width 2 and height 2 of the one tile, then its pixel data length, 1 byte, in the same
        // order MakeResources writes sheets.
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(1);
        TileSheet sheet = new TileSheet();
        // load is private, so reflection opens it to read the stream in place of a resource file.
        Method load = TileSheet.class.getDeclaredMethod("load", DataInputStream.class);
        load.setAccessible(true);
        load.invoke(sheet, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return sheet;
    }

    /** The colour that drawing a tile leaves at the top left of a white image. */
    static int drawn(TileSheet sheet, int tile) {
        Image image = Image.createImage(2, 2);
        // Draws tile 0 at the top left, where the pixel is read back.
        sheet.drawTile(image.getGraphics(), tile, 0, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }
}
