/*
 * Drives the settings and rankings screens through the game harness, first against a separate
 * ranking server process on local port 8642 and then against in-process HTTP servers on the same
 * port that reply wrongly or refuse. The tests run in name order and share state. The number sent
 * in a_ is what the server ranks in b_. c_ stops the server process, so d_ finds the port empty.
 * e_ expects the number from a_ to survive a refused change. Each test starts from the screen its
 * predecessor left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings and rankings screens against the replacement ranking server, then without it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest extends GameHarness {
    /**
     * The server child process shared by all tests; c_ destroys it early, so the destroy after all
     * tests meets a finished process.
     */
    static Process server;

    @BeforeClass
    public static void startGame() throws Exception {
        // Runs the server source file directly with the java launcher; error output is merged into
        // standard output so that any early message reaches the check below.
        server = new ProcessBuilder("java", "stubs/RankingServer.java", "8642").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the first output line, which the server prints only after it has started
        // listening, so the game never starts before the port is open.
        assertTrue(out.readLine().startsWith("ranking server on"));
        start(null);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void a_settingsSendTheMobileNumber() throws Exception {
        assertTrue(GameCanvas.hasNumberInput);
        sendNumber("13812345678");
        waitFor("the main menu", () -> GameCanvas.gameState == 7, 20);
        assertEquals("13812345678", GameCanvas.mobileNumber);
        // The server hands out ids counting from 1, so this first request gets id=1, and the game
        // keeps it in record 1 of the userinfor store.
        assertEquals("id=1", record("userinfor", 1));
        assertEquals("13812345678", record("userinfor", 2));
    }

    @Test
    public void b_rankingsUploadTheBestScoreAndShowTheWorldList() throws Exception {
        waitForMenu();
        menu(1);
        // Waits for the entry animation as well as the state before any key is pressed.
        waitFor("the rankings", () -> GameCanvas.gameState == 41 && GameCanvas.animDone, 10);
        press(FIRE);
        waitFor("the tip closed", () -> !GameCanvas.showTipA, 10);
        press(SOFT_LEFT);
        // Upload is over when the uploader reports status 0 and no dialog is open; the server has
        // then merged the score under id 1 and answered with its top ten.
        waitFor("the world list", () -> RankingUploader.status == 0 && GameCanvas.dialogState == 0, 20);
        // the server holds the number sent from the settings, and ranks the best local score first
        assertEquals("5678500", GameCanvas.wscoreNames[0]);
        // Rows past the single entry come from the server's 0|n padding, shown as XXXX and score
        // 0, just as the first row joins the last four digits of 13812345678 with the score 500.
        assertEquals("XXXX0", GameCanvas.wscoreNames[9]);
        // The server appends the id's place in its sorted list plus one, and id 1 is its only
        // entry.
        assertEquals("1", GameCanvas.worldRank);
        assertEquals("5678500", record("wscore", 1));
        assertTrue(GameCanvas.showLocalScores);
        press(RIGHT);
        waitFor("the world list shown", () -> !GameCanvas.showLocalScores, 10);
        press(DOWN);
        // One DOWN moves the world list to row 5, the second page.
        waitFor("the second page", () -> GameCanvas.scrollRow == 5, 10);
        press(LEFT);
        waitFor("the local list shown", () -> GameCanvas.showLocalScores, 10);
    }

    @Test
    public void c_aBadReplyFailsTheConnection() throws Exception {
        // Waits for the process to exit so that the port is free before another server binds it.
        server.destroy();
        server.waitFor();
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        // Every path gets a 200 page without the ranking text, so the failure comes from reading
        // the reply rather than from connecting.
        bad.createContext("/", exchange -> {
            byte[] reply = "<html><head></head>no ranking here</html>".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        bad.start();
        try {
            uploadFails();
        } finally {
            // Stops at once so that d_ finds nothing listening.
            bad.stop(0);
        }
    }

    @Test
    public void d_noServerFailsTheConnection() throws Exception {
        uploadFails();
    }

    @Test
    public void e_aRefusedNumberIsNotKept() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        refusing.createContext("/", exchange -> {
            // Status 500 with a length of -1, which sends no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        refusing.start();
        try {
            // Leaves the rankings screen that d_ left, back to the main menu.
            press(SOFT_RIGHT);
            waitForMenu();
            sendNumber("13900000000");
            waitFor("connection failed", () -> GameCanvas.dialogState == 3, 20);
            assertEquals(1, RankingUploader.status);
            // The refused change leaves the number from a_ in memory and in record 2 of the
            // userinfor store.
            assertEquals("13812345678", GameCanvas.mobileNumber);
            assertEquals("13812345678", record("userinfor", 2));
        } finally {
            refusing.stop(0);
        }
    }

    /** From the main menu, types a mobile number in the settings and sends it. */
    static void sendNumber(String number) throws Exception {
        menu(2);
        waitFor("the settings", () -> GameCanvas.gameState == 31 && GameCanvas.animDone, 10);
        press(DOWN);
        if (GameCanvas.showTipB) {
            // the tip shown the first time closes on a key
            press(FIRE);
        }
        waitFor("the number field", () -> GameCanvas.textEntryMode, 10);
        for (char digit : number.toCharArray()) {
            press(digit);
        }
        // Checks that every digit reached the field before the number is sent.
        assertEquals(number, GameCanvas.typedText);
        press(SOFT_LEFT);
    }

    /**
     * Sends from the rankings screen and expects the failure dialog (state 3) with status 1, then
     * waits for that dialog to close without a key press before the next test starts.
     */
    static void uploadFails() throws Exception {
        press(SOFT_LEFT);
        waitFor("connection failed", () -> GameCanvas.dialogState == 3, 20);
        assertEquals(1, RankingUploader.status);
        waitFor("the message closed", () -> GameCanvas.dialogState == 0, 10);
    }
}
