package app.trial;

import static app.trial.MidletHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The battle through the real MIDlet: New game from the main menu (Display states 11, 12, 13),
 * then Display frames (updateState, then paint, as the game thread runs them) and keys. The
 * level and worm placement come from the seeded GameData.random; fuses run on a frame clock.
 */
public class BattleTest {
    /**
     * Display keys. The digit codes below are their ASCII values, so 48 is '0' and 56 is '8'.
     */
    static final int OK = Display.keyOk, BACK = Display.keyBack;
    static final int K0 = 48, K1 = 49, K2 = 50, K3 = 51, K5 = 53, K6 = 54, K8 = 56;
    /**
     * Team slots are 0 and 8. The phases are compared with the battle's "phase" field.
     */
    static final int HUMAN = 0, CPU = 8, TURN = 0, SETTLE = 1, DAMAGE = 2, END = 4;
    static final boolean ISLAND = true, CAVE = false;
    /** Weapon id and what it makes: an Actor kind, or minus the state it puts the worm in. */
    static final int[][] WEAPONS = { { 0, -11 }, { 2, 1 }, { 7, 13 }, { 9, 20 }, { 14, 14 }, { 15, 16 }, { 17, 18 },
            { 18, 15 }, { 26, 1 }, { 28, -15 }, { 39, 19 }, { 40, 12 }, { 43, 22 } };

    Display display;
    Image screen;
    long clock; // the actors' ms clock, System.currentTimeMillis() - GameData.baseTime
    int generatorSteps; // state-12 frames in which the level generator moved on

    @Before
    public void toMainMenu() throws Exception {
        resetStores();
        display = display(startMidlet());
        display.ready = true;
        ((Timer) get(display, "timer")).cancel(); // the trial clock ticks only where a test runs it
        screen = Image.createImage(WIDTH, HEIGHT);
        TrialFlowTest.toHub(display);
        TrialFlowTest.toMainMenu(display);
        // A fixed seed gives the same level and worm placement in every test.
        display.gameData.random = new Random(9L);
    }

    @After
    public void stopTurnTimer() { if (display.battleScreen != null) display.battleScreen.cancelTimer(); }

    /** Display.updateState after a 35 ms frame: the physics step, and the actors' clock (fuses), move 35 ms. */
    void update() {
        clock += 35;
        // baseTime moves back so that now minus baseTime equals clock. After three frames the
        // actors see 105 ms, whatever the wall clock did.
        GameData.baseTime = System.currentTimeMillis() - clock;
        display.frameTime = 35;
        step(display);
    }

    /** update, then paint in a match (actors run their logic while drawn). */
    void frame() { update(); if (Display.state == 13) paintFrame(); }
    void frames(int n) { for (int i = 0; i < n; i++) frame(); }
    void paintFrame() { call(display, "paint", screen.getGraphics()); }
    void hold(int key, int n) { press(display, key); frames(n); release(display, key); }
    /**
     * Press and release come before the frame, so the key is seen only as a tap.
     */
    void tap(int key) { press(display, key); release(display, key); frame(); }

    void until(String what, BooleanSupplier done, int maxFrames) {
        // done is checked before each frame, so a condition already true runs no frame. The
        // assertion allows at most maxFrames frames.
        for (int i = 0; !done.getAsBoolean(); i++, frame()) assertTrue("no " + what + " after " + maxFrames + " frames", i < maxFrames);
    }

    /** New game from the main menu until the match runs. The gauge is not painted: that only collects garbage. */
    void newGame(boolean island) {
        press(display, OK);
        assertEquals(11, Display.state);
        GameData.outdoorLevel = island; // New game picks the island (gauge 69) or the cave (25) at random
        // The frame clock starts from the actors' current time, so fuses never see time go back.
        clock = System.currentTimeMillis() - GameData.baseTime;
        frame();
        generatorSteps = 0;
        for (int n = 0; Display.state == 12; n++) {
            // The n < 100 bound stops a generator that never reaches state 13.
            assertTrue(n < 100 && PowerGauge.count == Math.min(n, island ? 69 : 25)); // one tick a frame
            int generated = LevelMap.generatestep;
            frame();
            // Only frames that moved generatestep are counted.
            generatorSteps += LevelMap.generatestep != generated ? 1 : 0;
        }
        assertEquals(13, Display.state);
        if (island) { // the generator's later calls only count up
            assertEquals(LevelMap.generatestep + 1, display.gameData.levelMap.generateStep());
        }
    }

    GameScreen battle() { return display.battleScreen; }
    int phase() { return (Integer) get(battle(), "phase"); }
    boolean turnOf(int team) { return GameScreen.activeTeam == team && phase() == TURN; }
    static WormTeam team(int t) { return GameData.teams[t]; }
    static Actor worm(int t, int n) { return (Actor) GameData.teams[t].worms.elementAt(n); }
    static Actor active() { return GameData.teams[GameScreen.activeTeam].activeWorm; }
    static int x(Actor a) { return MathUtil.toInt(a.physics.position.x); }
    static int y(Actor a) { return MathUtil.toInt(a.physics.position.y); }

    static boolean solid(int x, int y) { return solid(LevelMap.collisionMap, x, y); }
    static boolean solid(int[][] map, int x, int y) { // a set collision bit is ground
        // Each row holds 2 pixels of height, and each of its 12 ints holds 64 pixels at 2 pixels a
        // bit. For x = 130, y = 10 this is row 5, word 2, bit 1. Anything outside 768 x 384 counts
        // as free.
        return x >= 0 && x < 768 && y >= 0 && y < 384 && (map[y >> 1][x >> 6] & 1 << (x >> 1 & 31)) != 0;
    }

    /** A live actor of this kind in the battle's object list, or null. */
    Actor find(int kind) {
        ObjectList list = battle().spriteManager.objects;
        for (int i = 0; i < list.size; i++) {
            Actor a = (Actor) list.get(i);
            // Actors with 0x800 or 0x8 set are skipped. Null slots are allowed.
            if (a != null && a.kind == kind && (a.flags & 0x808) == 0) return a;
        }
        return null;
    }

    @Test
    public void newGameBuildsTheLevelWhileTheGaugeFillsThenTheHumanStarts() {
        newGame(CAVE);
        assertEquals(25, PowerGauge.count);
        assertTrue(generatorSteps >= 20);
        int solidBits = Arrays.stream(LevelMap.collisionMap).flatMapToInt(Arrays::stream).map(Integer::bitCount).sum();
        // The map has 192 * 12 * 32 = 73728 bits. At least 1000 must be ground and at least 1000
        // free.
        assertTrue(solidBits > 1000 && solidBits < 192 * 12 * 32 - 1000);
        assertFalse(display.gameData.levelMap.fresh); // craters will be drawn
        assertTrue(!team(HUMAN).isComputer && team(CPU).isComputer); // computer controlled
        for (int t = 0; t < 9; t++) assertEquals(t == HUMAN || t == CPU, team(t) != null);
        ObjectList objects = battle().spriteManager.objects;
        for (int t : new int[] { HUMAN, CPU }) {
            assertTrue(team(t).worms.size() == 4 && team(t).aliveMask == 15);
            for (int n = 0; n < 4; n++) { // teamIndex = team, wormIndex = n, in the object list
                Actor w = worm(t, n);
                // t / CPU is 0 or 1, so human worms are objects 0 to 3 and the computer's are 4 to
                // 7.
                assertTrue(w.teamIndex == t && w.wormIndex == n && w.value > 0 && objects.get(4 * (t / CPU) + n) == w);
            }
        }
        assertTrue(turnOf(HUMAN) && active() == worm(HUMAN, 0) && (active().flags & 0x4000) != 0); // sight on
    }

    @Test
    public void humanWalksJumpsFlipsAimsAndChangesWeapon() {
        newGame(CAVE);
        Actor worm = active();
        until("worm at rest", () -> worm.state == 0 && (worm.flags & 2) != 0, 100);
        int x0 = x(worm);
        press(display, K6); // walks while held
        frames(15);
        assertTrue(worm.state == 1 && (worm.flags & 1) == 0 && x(worm) > x0 + 8); // to the right
        release(display, K6);
        frames(3);
        assertEquals(0, worm.state);
        frames(10); // a step down may still carry it a pixel or two
        int x1 = x(worm), y1 = y(worm);
        frames(10);
        assertEquals(x1, x(worm)); // stopped

        tap(K3); // jump: up and forward
        assertEquals(2, worm.state);
        frames(4);
        assertTrue(y(worm) < y1 && x(worm) > x1);
        until("jump landing", () -> worm.state == 0, 200);
        int x2 = x(worm);
        tap(K1); // back-flip: up and backwards
        assertEquals(14, worm.state);
        frames(4);
        assertTrue(y(worm) < y1 && x(worm) < x2);
        until("flip landing", () -> worm.state == 0, 200);
        assertTrue(x2 > x1 + 10 && x(worm) < x2);

        hold(K2, 10);
        int up = GameScreen.aimAngle;
        hold(K2, 30);
        int top = GameScreen.aimAngle;
        hold(K8, 70);
        // 10 frames up give 30°. 40 frames would give 120°, held at 90°. 70 frames down would end
        // at -120°, held at -90°.
        assertArrayEquals(new int[] { 30, 90, -90 }, new int[] { up, top, GameScreen.aimAngle }); // 3° a frame

        WormTeam human = team(HUMAN);
        assertEquals(7, human.currentWeapon); // the bazooka
        tap(K0);
        assertEquals(9, human.currentWeapon); // the next weapon with ammo
        // After the first tap reached 9, twelve more taps visit the other weapons and come back to
        // 7.
        for (int i = 0; i < WEAPONS.length - 1; i++) {
            tap(K0);
            assertTrue(human.weaponAmmo[human.currentWeapon] != 0);
        }
        assertEquals(7, human.currentWeapon); // round again
        assertTrue(turnOf(HUMAN) && worm == active()); // none of this ends the turn
    }

    @Test
    public void everyWeaponOfTheNewGameTeamDoesItsAction() {
        newGame(CAVE);
        WormTeam human = team(HUMAN);
        Arrays.fill(team(CPU).weaponAmmo, (byte) 0); // the computer has nothing and passes
        // Worms 0 to 3 are the human's, 4 to 7 the computer's.
        for (int n = 0; n < 8; n++) worm(n < 4 ? HUMAN : CPU, n % 4).value = 999; // nobody dies here
        int held = 0;
        // Weapon ids run from 0 to 48.
        for (int id = 0; id < 49; id++) held += human.weaponAmmo[id] != 0 ? 1 : 0;
        assertEquals(WEAPONS.length, held); // and each of them is in the table:
        for (int[] weapon : WEAPONS) {
            int id = weapon[0], expect = weapon[1];
            assertTrue(human.weaponAmmo[id] != 0);
            until("human turn", () -> turnOf(HUMAN), 3000);
            // At most 49 taps, one full round of ids.
            for (int i = 0; i < 49 && human.currentWeapon != id; i++) tap(K0);
            assertEquals(id, human.currentWeapon);
            Actor worm = active();
            int ammo = human.weaponAmmo[id];
            press(display, K5);
            if (id == 0 || id == 9 || id == 43) { // a target cursor (kind 5), moved, then FIRE again
                release(display, K5);
                frame();
                assertNotNull(find(5));
                hold(K2, 3);
                // The cursor steps right until both it and the spot 16 pixels above are free.
                for (int i = 0; i < 50 && (solid(GameScreen.targetX, GameScreen.targetY) || solid(GameScreen.targetX, GameScreen.targetY - 16)); i++) {
                    hold(K6, 1); // on to a free spot, for the teleport
                }
                press(display, K5);
            } else if (id == 7 || id == 14 || id == 15 || id == 17 || id == 18) { // charged while held
                frames(10);
            }
            release(display, K5);
            // No paint yet: the check sees the shot before any logic that runs while it is drawn.
            update(); // the shot is out before it is first drawn (and may hit something)
            assertTrue("weapon " + id, expect > 0 ? find(expect) != null : worm.state == -expect);
            // Negative ammo is not counted down. Any other count loses one shot.
            assertTrue(ammo < 0 ? human.weaponAmmo[id] < 0 : human.weaponAmmo[id] == ammo - 1);
            assertEquals(SETTLE, phase());
            frame();
        }
    }

    @Test
    public void airStrikeBombsFallOnTheCursor() {
        newGame(ISLAND);
        WormTeam human = team(HUMAN);
        for (int i = 0; i < 49 && human.currentWeapon != 43; i++) tap(K0);
        tap(K5); // the cursor, put on the ground under open sky
        int tx = -1, ty = 0;
        // The search runs over columns 300 to 700 for ground whose column and the columns 24
        // pixels either side are open from the top. y > 60 gives the bombs a real fall.
        for (int x = 300; x < 700 && tx < 0; x += 8) {
            int y = 0;
            while (y < LevelMap.groundy && !solid(x - 24, y) && !solid(x, y) && !solid(x + 24, y)) y++;
            if (y > 60 && y < LevelMap.groundy) { tx = x; ty = y - 2; }
        }
        GameScreen.targetX = tx;
        GameScreen.targetY = ty;
        tap(K5);
        Set<Actor> landed = new HashSet<>();
        int miss = 0;
        for (int i = 0; landed.size() < 5; i++, frame()) { // five bombs (kind 23) come down
            assertTrue("bombs landed: " + landed.size(), i < 300);
            ObjectList list = battle().spriteManager.objects;
            for (int k = 0; k < list.size; k++) {
                Actor bomb = (Actor) list.get(k);
                if (bomb != null && bomb.kind == 23 && bomb.state != 0 && landed.add(bomb)) {
                    // Each bomb is counted once, the first frame it is seen with a nonzero state.
                    assertTrue(Math.abs(x(bomb) - tx) < 24);
                    miss += x(bomb) - tx;
                }
            }
        }
        // Offsets of up to 23 pixels each must nearly cancel: their sum stays under 40.
        assertTrue(Math.abs(miss) < 5 * 8); // centred on the cursor
    }

    @Test
    public void shotFliesInTheWindExplodesLeavesACraterAndHurtsAWormInRange() {
        newGame(CAVE);
        Actor worm = active();
        until("worm at rest", () -> worm.state == 0 && (worm.flags & 2) != 0, 100);
        hold(K2, 25); // aim 75 degrees up, facing right
        assertTrue(EntityListener.wind.x != 0 && battle().windSpeed >= 1); // every turn has a wind;
        // The wind is replaced after the turn has set its own, so the shell's drift is known.
        EntityListener.wind = new Vec2(MathUtil.toFixed(20), 0); // here a known one, to the right
        int[][] ground = new int[192][];
        // The rows are copied so the crater can be found by comparing before and after.
        for (int r = 0; r < 192; r++) ground[r] = LevelMap.collisionMap[r].clone();
        int health = worm.value, wx = x(worm), wy = y(worm);
        hold(K5, 7);
        update(); // fires on release
        Actor shell = find(13);
        assertTrue((shell.flags & 0x200000) != 0); // driven by the wind
        int vx = shell.physics.velocity.x, vy = shell.physics.velocity.y, flight = 0;
        for (int i = 0; find(3) == null; i++) { // until the blast
            assertTrue(i < 300);
            paintFrame();
            update();
            // Only frames in free flight count: state 0, with neither 0x800 nor 0x4 set.
            if (shell.state == 0 && (shell.flags & 0x804) == 0) {
                assertTrue(shell.physics.velocity.y > vy && shell.physics.velocity.x > vx); // gravity, wind
                vx = shell.physics.velocity.x;
                vy = shell.physics.velocity.y;
                flight++;
            }
        }
        Actor blast = find(3);
        int bx = x(blast), by = y(blast), carved = 0;
        // An 80 x 80 box around the blast is sampled every 2 pixels and clipped to the map.
        for (int y = Math.max(0, by - 40); y < Math.min(384, by + 40); y += 2) {
            for (int x = Math.max(0, bx - 40); x < Math.min(768, bx + 40); x += 2) {
                carved += solid(ground, x, y) && !solid(x, y) ? 1 : 0;
            }
        }
        assertTrue(flight >= 10 && carved > 20); // a real flight, and a crater
        assertTrue(Math.abs(bx - wx) + Math.abs(by - wy) < 60); // the shooter is in range
        boolean knocked = false;
        for (int i = 0; phase() != DAMAGE; i++) {
            assertTrue(i < 600);
            frame(); // hit (0x200) and pushed away from the blast
            // The long product keeps a fixed-point velocity times a pixel distance from
            // overflowing. A positive product means it moves away from the blast.
            knocked |= (worm.flags & 0x200) != 0 && (long) worm.physics.velocity.x * (wx - bx) > 0;
        }
        assertTrue(knocked && (x(worm) != wx || y(worm) != wy));
        assertTrue(worm.value < health); // the pending damage is taken in the damage phase,
        assertTrue(health - worm.value == worm.lastDamage && worm.state == 16); // and shown
    }

    @Test
    public void wormThatReachesTheWaterDrownsAndLeavesItsTeam() {
        newGame(ISLAND);
        Actor worm = active();
        int sea = 8; // a column open down to the water
        // If any of the three columns has ground in the last 120 pixels above the water, the scan
        // moves 4 pixels right and restarts. Setting y to -122 becomes -120 after the increment.
        for (int y = LevelMap.groundy - 120; y < LevelMap.groundy; y += 2) {
            if (solid(sea - 8, y) || solid(sea, y) || solid(sea + 8, y)) {
                sea += 4;
                y = LevelMap.groundy - 122;
            }
        }
        // This keeps sea + 8 inside the 768-pixel map.
        assertTrue(sea < 760);
        worm.physics.position.x = MathUtil.toFixed(sea); // pushed out over the sea
        worm.physics.position.y = MathUtil.toFixed(LevelMap.groundy - 100);
        // Flag 2 is cleared, which the rest checks wait for, so the worm falls.
        worm.flags &= ~2;
        until("drowning", () -> (team(HUMAN).aliveMask & 1) == 0, 200);
        assertTrue(y(worm) >= LevelMap.groundy && worm.value == 0 && worm.state == 5);
        // 14 is bits 1 to 3: only worm 0 is gone.
        assertTrue(team(HUMAN).aliveMask == 14 && team(HUMAN).damageTaken >= 100);
        assertTrue(phase() != TURN); // it was the worm on turn: the turn is over
        until("computer's turn", () -> turnOf(CPU), 300);
        frames(2);
        assertTrue((worm.flags & 0x800) != 0); // dead: out of physics and turns
    }

    @Test
    public void computerTakesItsTurnAndFiresAtAHumanWorm() {
        newGame(CAVE);
        tap(K5); // a weak bazooka shot ends the human's turn
        assertEquals(SETTLE, phase());
        until("computer's turn", () -> turnOf(CPU), 400);
        press(display, K6); // keys are not the computer's
        frame();
        release(display, K6);
        assertEquals(0, get(battle(), "held"));
        Actor shot = null;
        for (int i = 0; shot == null; i++) {
            assertTrue("no computer shot", i < 300 && GameScreen.activeTeam == CPU);
            update();
            // The first shot kind found is kept.
            for (int kind : new int[] { 1, 12, 13, 14, 15, 16, 18, 19, 20, 22 }) shot = shot == null ? find(kind) : shot;
            paintFrame();
        }
        boolean aimed = false; // at a live human worm, a little above its feet
        for (int n = 0; n < 4; n++) {
            Actor w = worm(HUMAN, n);
            // The aim must be within 2 pixels across and exactly 8 pixels above the worm's
            // position.
            aimed |= (team(HUMAN).aliveMask & 1 << n) != 0 && Math.abs(GameScreen.targetX - x(w)) <= 2
                    && GameScreen.targetY == y(w) - 8;
        }
        assertTrue(aimed && team(CPU).lastWeapon >= 0);
        assertTrue((active().flags & 0x4000) == 0); // its sight is off after the shot
    }

    @Test
    public void matchEndsWhenOneTeamIsLeftAndQuitLeavesTheMatch() {
        newGame(CAVE);
        for (int n = 0; n < 4; n++) worm(CPU, n).value = 0; // the computer's worms have no health left
        tap(K5); // the human's shot ends the turn, then the dead are counted
        Set<Actor> graves = new HashSet<>();
        until("match end", () -> {
            ObjectList list = battle().spriteManager.objects;
            for (int k = 0; k < list.size; k++) {
                // The set keeps each gravestone once, however many frames it is seen.
                if (((Actor) list.get(k)).kind == 2) graves.add((Actor) list.get(k));
            }
            return phase() == END;
        }, 600);
        assertEquals(4, graves.size()); // one gravestone blast for each dying worm
        assertTrue(team(CPU).aliveMask == 0 && team(CPU).isDead);
        assertEquals(team(HUMAN).teamName + " wins!", get(GameScreen.class, "message"));
        paint(display);
        until("the menu", () -> Display.state != 13, 200);
        assertTrue(Display.state == 15 && get(battle(), "timer") == null);
        frame();
        assertTrue(Display.state == 10 && get(TrialScreen.class, "screenState").equals(1)); // main menu

        newGame(CAVE); // again, and quit
        press(display, BACK);
        assertTrue((Boolean) get(battle(), "quitMenu"));
        paint(display);
        press(display, K6); // any other key closes the box
        assertFalse((Boolean) get(battle(), "quitMenu"));
        frame();
        assertEquals(13, Display.state);
        press(display, OK);
        press(display, OK);
        assertTrue(Display.state == 14 && get(battle(), "timer") == null);
        frame();
        assertEquals(9, Display.state);
        frame();
        assertEquals(10, Display.state); // back in the menu
    }

    @Test
    public void pauseFreezesTheMatchAndTheTrialClockStillEndsIt() {
        newGame(CAVE);
        hold(K2, 15);
        hold(K5, 8);
        frame();
        Actor shell = find(13); // in flight
        display.pauseGame();
        assertTrue(Display.hidden);
        int vy = shell.physics.velocity.y, phaseTime = (Integer) get(battle(), "phaseTime");
        battle().spriteManager.sortedObjects.clear(); // drawObjects would fill it again
        frames(10);
        assertTrue(vy == shell.physics.velocity.y && get(battle(), "phaseTime").equals(phaseTime));
        assertEquals(0, battle().spriteManager.sortedObjects.size); // only the pause overlay is drawn
        Image overlay = paint(display);
        // Equal pixels at (1,1) and (15,15) show only the overlay tiles are drawn.
        assertEquals(rgbAt(overlay, 1, 1), rgbAt(overlay, 15, 15)); // tiles, no world
        press(display, K0); // any key resumes, and does nothing else
        assertTrue(!Display.hidden && get(battle(), "pending").equals(0));
        release(display, K0);
        frame();
        assertTrue(shell.physics.velocity.y > vy);

        Timer turnTimer = (Timer) get(battle(), "timer");
        assertTrue(display.matchRunning);
        display.matchTime = 179000L;
        ((TimerTask) get(display, "timerTask")).run();
        assertEquals(20, Display.state); // the buy screen
        assertTrue(!display.matchRunning && get(battle(), "timer") == null);
        try {
            // A cancelled java.util.Timer throws IllegalStateException on schedule.
            turnTimer.schedule(new TimerTask() { public void run() {} }, 1000L);
            fail("the turn timer still runs");
        } catch (IllegalStateException cancelled) { // expected
        }
        paint(display);
    }
}
