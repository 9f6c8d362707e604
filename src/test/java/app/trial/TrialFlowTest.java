package app.trial;

import static app.trial.MidletHarness.*;
import static org.junit.Assert.*;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Start, loading, trial hub, trial clock, splashes and menus, driven through the real MIDlet. */
public class TrialFlowTest {
    static final int OK = Display.keyOk, BACK = Display.keyBack;
    /**
     * MIDP number key codes are the ASCII codes of '2', '4', '5', '6' and '8'.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    Display display;

    @Before
    public void boot() throws Exception {
        // Stores persist in memory across tests in a JVM, so each test starts without saved data.
        resetStores();
        display = display(startMidlet());
        display.ready = true;
    }

    /** Answers the sound question with "off" and runs the loader until the trial hub shows. */
    static void toHub(Display d) {
        press(d, BACK);
        // At most 200 steps, so a stuck loader fails at the assert below instead of looping
        // forever.
        for (int i = 0; i < 200 && Display.state != 17; i++) {
            step(d);
        }
        assertEquals(17, Display.state);
    }

    /** From the hub: "Start trial", OK on the trial info, a key on each splash, OK on the logo page. */
    static void toMainMenu(Display d) {
        press(d, KEY_8);
        press(d, OK);
        press(d, OK);
        step(d);
        for (int i = 0; i < 3; i++) {
            press(d, KEY_5);
        }
        step(d);
        step(d);
        press(d, OK);
        assertEquals(1, get(TrialScreen.class, "screenState"));
    }

    static void runTrialTimer(Display d) {
        ((TimerTask) get(d, "timerTask")).run();
    }

    @Test
    public void soundQuestionSetsSoundAndStartsLoading() throws Exception {
        assertEquals(16, Display.state);
        Image shot = paint(display);
        assertNotEquals(rgbAt(shot, 2, 110), rgbAt(shot, 88, 110)); // the note icon on the gradient
        press(display, OK);
        assertTrue(GameData.soundOn);
        assertEquals(0, Display.state);

        // Same JVM and stores; soundOn is static, so only BACK on this second MIDlet can turn it
        // off.
        Display other = display(startMidlet());
        press(other, BACK);
        assertFalse(GameData.soundOn);
        assertEquals(0, Display.state);
    }

    @Test
    public void loadingGaugeFillsThenOpensTheHub() {
        press(display, BACK);
        step(display);
        assertEquals(1, Display.state);
        int steps = 0;
        while (Display.state == 1) {
            step(display);
            paint(display);
            steps++;
        }
        assertEquals(88, PowerGauge.count);
        // The loader takes at least one step per gauge unit, 88 in all.
        assertTrue(steps >= 88);
        assertEquals(17, Display.state);
        assertNotNull(display.gameData.fontLarge);
        assertNotNull(display.gameData.particles);
        assertNotNull(GameData.kind23Sprite);
        paint(display);
        display.frameTime = 0L; // the game loop pads every frame, not every other one, to 35 ms
        for (int i = 0; i < 3; i++) {
            long start = System.currentTimeMillis();
            call(display, "stepFrame");
            // Fed back as the last frame's length, which the next stepFrame pads against.
            display.frameTime = System.currentTimeMillis() - start;
            // 30 rather than 35 leaves slack for clock granularity.
            assertTrue(display.frameTime >= 30L);
        }
    }

    @Test
    public void hubOpensDownloadStartsTrialAndExits() {
        toHub(display);
        press(display, OK); // "Get the game!" is the first line
        assertEquals(DOWNLOAD_URL, lastPlatformRequest());
        assertEquals(17, Display.state);

        press(display, BACK); // exit notice
        paint(display);
        press(display, OK);
        assertTrue(display.exitRequested);

        display.exitRequested = false;
        press(display, BACK);
        press(display, KEY_2);
        press(display, OK);
        assertEquals(19, Display.state);
        assertFalse(display.matchRunning);
        paint(display);
    }

    @Test
    public void splashesShowInTurnByKeyOrAfterThreeSecondsThenLogoAndMenu() {
        toHub(display);
        press(display, KEY_8);
        press(display, OK);
        press(display, OK); // "Start trial" on the info page starts the clock and the splashes
        assertTrue(Display.state == 3 && display.matchRunning);
        step(display);
        assertEquals(4, Display.state);
        Object splash = get(display, "splashScreen");
        ((Timer) get(splash, "timer")).cancel(); // its one-second ticks are run here
        // Zeroed so the ticks run below are counted from zero.
        SplashScreen.setTickCount(0);
        TimerTask second = (TimerTask) get(splash, "showTask");
        assertEquals(0xFFFFFFFF, rgbAt(paint(display), 0, 0)); // the first splash
        press(display, KEY_5); // a key leaves it
        assertEquals(0xFF212E73, rgbAt(paint(display), 0, 0));
        second.run();
        second.run();
        assertEquals(0xFF212E73, rgbAt(paint(display), 0, 0)); // still the second after 2 s
        second.run();
        assertEquals(0xFF7C87A9, rgbAt(paint(display), 0, 0)); // the third after 3 s
        // Three more ticks move past the third splash to state 5.
        for (int i = 0; i < 3; i++) {
            second.run();
        }
        assertEquals(5, Display.state);
        step(display);
        step(display);
        assertTrue(Display.state == 10 && get(display, "splashScreen") == null);
        assertEquals(0, get(TrialScreen.class, "screenState")); // the logo page
        Image logo = GameData.logo;
        int centre = rgbAt(logo, logo.getWidth() / 2, logo.getHeight() / 2);
        // The logo is centred: the middle pixel of the logo is the middle pixel of the 176x220
        // screen.
        assertEquals(centre, rgbAt(paint(display), WIDTH / 2, HEIGHT / 2));
        press(display, OK);
        assertEquals(1, get(TrialScreen.class, "screenState")); // the main menu's six buttons
        Image menu = paint(display);
        BitmapFont buttons = GameData.buttonSprites;
        int colour = rgbAt((Image) get(buttons, "image"), 1, 1);
        int[] itemX = (int[]) get(TrialScreen.class, "itemX");
        int[] itemY = (int[]) get(TrialScreen.class, "itemY");
        // Subtraction binds tighter than >>, so this is (WIDTH - row width) / 2, the left edge
        // that centres the row.
        int left = WIDTH - (itemX[0] + itemX[1] + buttons.cellWidth) >> 1;
        for (int i = 0; i < 6; i++) {
            assertEquals(colour, rgbAt(menu, left + itemX[i] + buttons.cellWidth / 2, itemY[i] + buttons.cellHeight / 2));
        }
    }

    @Test
    public void trialClockShowsBuyScreenInMenusAndOnSecondTrial() {
        toHub(display);
        toMainMenu(display);
        // While hidden, the tick adds nothing to matchTime.
        Display.hidden = true; // paused time does not count
        runTrialTimer(display);
        assertEquals(0L, display.matchTime);
        Display.hidden = false;
        // One tick takes 178000 to 180000, so each tick adds 2000 ms; 180000 ms is where the buy
        // screen (state 20) appears.
        display.matchTime = 178000L;
        runTrialTimer(display);
        assertEquals(180000L, display.matchTime);
        runTrialTimer(display); // no match is running, so there is no battle screen to stop
        assertEquals(20, Display.state);
        assertFalse(display.matchRunning);
        paint(display);

        press(display, OK); // "Get it"
        assertEquals(DOWNLOAD_URL, lastPlatformRequest());
        press(display, BACK);
        assertEquals(17, Display.state);
        // Leaving the buy screen resets the clock to zero.
        assertEquals(0L, display.matchTime);

        toMainMenu(display);
        // A second trial already at 180000 shows the buy screen on its first tick.
        display.matchTime = 180000L;
        runTrialTimer(display);
        assertEquals(20, Display.state);
    }

    @Test
    public void mainMenuSettingsCreditsHelpAndNewGame() {
        toHub(display);
        toMainMenu(display);
        // Three steps right from New game reach the settings item, which opens screenState 5.
        for (int i = 0; i < 3; i++) {
            press(display, KEY_6);
        }
        press(display, OK);
        assertEquals(5, get(TrialScreen.class, "screenState"));
        press(display, KEY_8);
        press(display, KEY_8);
        press(display, KEY_5);
        assertTrue(GameData.soundOn);
        paint(display);
        press(display, KEY_5);
        assertFalse(GameData.soundOn);
        press(display, BACK);
        assertEquals(1, get(TrialScreen.class, "screenState"));

        for (int i = 0; i < 4; i++) { // Back put the cursor on New game; Credits is item 4
            press(display, KEY_6);
        }
        press(display, OK);
        assertEquals(17, get(TrialScreen.class, "screenState"));
        press(display, KEY_8); // scrolls
        assertEquals(1, get(get(display, "playScreen"), "creditScroll"));
        assertTrue(hasText(paint(display), 70));
        press(display, BACK);

        press(display, KEY_4); // left of New game wraps to Help, four pages
        press(display, OK);
        assertEquals(18, get(TrialScreen.class, "screenState"));
        for (int page = 0; page < 4; page++) {
            assertTrue("help page " + page, hasText(paint(display), 40));
            press(display, KEY_6);
        }
        display.gameData.text[74] = "A short page"; // fewer lines than the box holds
        press(display, KEY_4);
        assertTrue(hasText(paint(display), 40));
        press(display, BACK);
        assertEquals(1, get(TrialScreen.class, "screenState"));
        display.gameData.text[82] = "Short credits";
        press(display, KEY_4);
        press(display, KEY_4);
        press(display, OK);
        assertEquals(17, get(TrialScreen.class, "screenState"));
        assertTrue(hasText(paint(display), 64));
        press(display, BACK);

        press(display, OK); // New game
        assertEquals(11, Display.state);
        assertArrayEquals(new int[] { 0, 8, 9, 9 }, GameData.slotTypes);
        assertArrayEquals(new int[] { 4, 4, 0, 0 }, GameData.slotCounts);
    }

    /** White glyphs in the scrolling text box that starts at row y. */
    static boolean hasText(Image shot, int y) {
        // Only colour bits are compared, so any pure-white pixel in columns 14 to 149 counts.
        for (int x = 14; x < 150; x++) {
            if ((rgbAt(shot, x, y) & 0xFFFFFF) == 0xFFFFFF) {
                return true;
            }
        }
        // Scans down one row per call up to row 200, at most about 160 nested calls.
        return y < 200 && hasText(shot, y + 1);
    }

    @Test
    public void phonePausesTheMenuAndOkResumesWithoutThePausedTime() throws Exception {
        toHub(display);
        toMainMenu(display);
        // Zeroed so the pause length alone shows up in baseTime.
        GameData.baseTime = 0L;
        display.hideNotify(); // the phone takes the screen away,
        display.showNotify(); // and gives it back: the menu stays paused
        assertTrue(Display.hidden);
        paint(display);
        Thread.sleep(50L);
        press(display, KEY_5); // only OK leaves the pause
        assertTrue(Display.hidden);
        press(display, OK);
        assertFalse(Display.hidden);
        assertTrue(GameData.baseTime >= 50L); // the actors' clock skips the pause
    }

    @Test
    public void savedNamesAndProgressSurviveARestart() throws Exception {
        toHub(display);
        GameData data = display.gameData;
        data.names[0] = "ACES";
        data.unlockMask = 5;
        GameData.gridValues[2][0] = 7;
        data.save();
        // Overwritten before reloading, so the 7 asserted below can only come from the saved
        // store.
        GameData.gridValues[2][0] = 1;
        GameData again = new GameData(display, "rpWoRmS2RMS_18");
        assertEquals("ACES", again.names[0]);
        assertEquals(5, again.unlockMask);
        assertEquals(7, GameData.gridValues[2][0]);
    }
}
