package app.trial;

import static app.trial.BattleTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rules the battle rests on, checked on a running match (set up as BattleTest does). */
public class RulesTest {
    /**
     * Used for its match setup and frame helpers; its display and timer belong to this test.
     */
    final BattleTest match = new BattleTest();
    Display display;
    GameData data;

    @Before
    public void startMatch() throws Exception {
        match.toMainMenu();
        match.newGame(CAVE);
        display = match.display;
        data = display.gameData;
        Actor worm = active();
        // The tests' frames start from a worm in state 0 with flag 2 set, at most 100 tries in.
        match.until("worm at rest", () -> worm.state == 0 && (worm.flags & 2) != 0, 100);
    }

    @After
    public void stopMatch() {
        // Without this, the turn timer would keep running after the test.
        match.stopTurnTimer();
    }

    @Test
    public void shellAndMissileFramesFollowTheFlightAngleOnTheirSheets() {
        for (int kind : new int[] { 13, 20 }) {
            boolean[] seen = new boolean[16];
            // Eight headings, 45 degrees apart, must each land on a different frame within the
            // sheet.
            for (int deg = 0; deg < 360; deg += 45) {
                Actor shot = new Actor(display, data, kind, 384, 40, 1, (byte) 0);
                shot.setVelocity(MathUtil.toFixed(100), MathUtil.toFixed(deg));
                shot.state = kind == 13 ? 0 : 2; // in flight; the missile while it homes
                shot.update(display.battleScreen.spriteManager);
                assertTrue(kind + " at " + deg, shot.frame >= 0 && shot.frame < shot.sprite.columns * shot.sprite.rows);
                assertFalse("one frame per 45 degrees", seen[shot.frame]);
                seen[shot.frame] = true;
            }
        }
    }

    @Test
    public void aFreshShotPassesItsShooterButAnOlderOneHitsAWorm() {
        Actor worm = active();
        Actor shell = new Actor(display, data, 13, x(worm), y(worm) - 12, 1, (byte) 0);
        display.battleScreen.spriteManager.addObject(shell);
        match.frame();
        assertEquals(0, shell.state); // inside the 200 ms grace period
        // 300 ms back moves the shell past the 200 ms grace period.
        shell.startTime -= 300;
        match.frame();
        assertTrue((shell.flags & 4) == 0 && shell.state != 0); // it hit the worm, not the ground
        match.frame();
        assertNotNull(match.find(3)); // and blew up
    }

    @Test
    public void aSlowFrameMovesEveryObjectItsWholeTimeAndEdgesStayInTheGrid() {
        // Rows 0 to 39 are emptied, so nothing in them stops the shell.
        for (int r = 0; r < 40; r++) Arrays.fill(LevelMap.collisionMap[r], 0); // open sky
        EntityListener.wind = new Vec2();
        Actor shell = new Actor(display, data, 13, 300, 40, 1, (byte) 0); // after the worms in the list
        display.battleScreen.spriteManager.addObject(shell);
        shell.physics.velocity.x = MathUtil.toFixed(100);
        display.frameTime = 200;
        MidletHarness.step(display); // a 200 ms frame, which sets the next step's time
        int x0 = x(shell);
        MidletHarness.step(display);
        // 100 px/s over a 200 ms frame is 20 px; 18 to 22 allows for rounding.
        assertTrue(x(shell) - x0 >= 18 && x(shell) - x0 <= 22);

        Actor worm = active(); // just past the right edge, walking back into a wall
        // Sets bit 31 of word 11 in rows 96 to 100, the wall the worm walks into.
        for (int r = 96; r <= 100; r++) LevelMap.collisionMap[r][11] |= 1 << 31;
        // toFixed(1) / 2 is half a pixel, so x starts at 768.5.
        worm.physics.position.x = MathUtil.toFixed(768) + MathUtil.toFixed(1) / 2;
        worm.physics.position.y = MathUtil.toFixed(200);
        worm.physics.velocity.x = MathUtil.toFixed(-50);
        worm.physics.velocity.y = 0;
        worm.physics.clearForce();
        // Without the wall, -50 px/s over 0.035 s would move the worm 1.75 px left.
        worm.physics.moveWorm(worm, MathUtil.parseFixed("0.035"));
        assertEquals(768, x(worm)); // held by the wall, off the grid

        assertEquals(-1, MathUtil.round(MathUtil.parseFixed("-1.2"))); // as far from -1 as 1.2 from 1
        assertEquals(-2, MathUtil.round(MathUtil.parseFixed("-1.7")));
    }

    @Test
    public void wormsTakeFallDamageWhileThrownBombsBounce() {
        Actor worm = active();
        Actor grenade = new Actor(display, data, 14, x(worm), y(worm) - 6, 1, (byte) 0);
        display.battleScreen.spriteManager.addObject(grenade);
        // Clearing flag 2, which the setup waited on, lets the drop below count as a fall.
        worm.flags &= ~2;
        worm.physics.velocity.y = MathUtil.toFixed(300);
        grenade.physics.velocity.y = MathUtil.toFixed(150);
        boolean bounced = false;
        for (int i = 0; i < 6; i++) {
            match.frame();
            bounced |= grenade.physics.velocity.y < 0;
        }
        assertTrue(worm.pendingDamage < 0 && worm.physics.velocity.y <= 0); // landed hard, no bounce
        assertTrue(bounced);
    }
}
