/*
 * Runs one artillery match as a phase machine. startRound is called repeatedly to build the level
 * one bounded step at a time, then builds the teams and starts a one-second Timer that counts the
 * turn down. Each frame either updateState, for a human team, or updateAi, for a computer team,
 * ends in simulate, which steps physics and moves the phases TURN → SETTLE → DAMAGE or DYING →
 * next turn or END. handleKey and releaseKey hand input over through volatile fields that
 * updateState consumes. Static fields such as activeTeam, aimAngle, the target point and
 * cameraTarget are shared with the actors and the map.
 */
package app.trial;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * The battle: builds the level and the teams, runs the turns, the human controls and the
 * computer players, and draws the world with its HUD.
 */
public final class GameScreen {
    // Turn phases
    private static final int TURN = 0, SETTLE = 1, DAMAGE = 2, DYING = 3, END = 4;
    // Key actions: LEFT..DOWN act while held, the others once per press
    private static final int LEFT = 1, RIGHT = 2, UP = 3, DOWN = 4, FIRE = 5;
    private static final int JUMP = 6, FLIP = 7, NEXT = 8, PREV = 9, CANCEL = 10;
    // Weapons the computer aims by trajectory, per shot class: thrown, with wind, straight
    private static final int[][] AI_WEAPONS = { { 14, 15, 17, 18 }, { 7 }, { 26, 2 } };
    /** One 35 ms frame in fixed-point seconds: the step the aim and the air strike follow shots in. */
    private static final int FRAME = MathUtil.parseFixed("0.035");

    /**
     * A team type used as the index into GameData.teams, not a position in the turn order; think
     * also derives the computer's aiming error from it.
     */
    public static int activeTeam;
    /**
     * Degrees from horizontal, relative to the way the worm faces: -90 is straight down and 90
     * straight up. fire mirrors it for a worm facing left.
     */
    public static int aimAngle;
    /**
     * World pixels of the target cursor, clamped to 0..767 while a human steers it. The computer
     * also sets targetX and targetY before firing a targeted weapon.
     */
    public static int targetX;
    public static int targetY;
    /**
     * The actor the camera centres on; simulate ignores it once its flag 8 or 0x800 is set.
     */
    public static Actor cameraTarget;

    /**
     * Milliseconds of screen shake left; paint jitters the world while this is positive.
     */
    private static int shakeTime;
    private static String message;
    /**
     * Milliseconds the current message stays on screen.
     */
    private static int messageTime;
    /**
     * Shared by every match and loaded only once, by loadFonts, which must run before drawHud
     * draws with it.
     */
    private static BitmapFont bigFont;

    /** The physics step in fixed-point seconds, written by Display every frame. */
    public int timeStep;
    public EntityListener spriteManager;
    /** Spin-rate factor, at least 1; the wind direction is in EntityListener.wind. */
    public int windSpeed = 1;

    private Display display;
    private GameData data;
    private LevelMap map;
    private int genMode;
    private boolean started, generated;
    /**
     * Team types in slot order, one per built team. orderCount of them are used, and orderPos
     * points at the team whose turn it is.
     */
    private int[] order = new int[4];
    private int orderCount, orderPos;
    /**
     * Indexed by team type: each team's starting total health, kept at least 1 because drawHud
     * divides by it.
     */
    private int[] maxHealth = new int[9];
    /**
     * Volatile because the Timer thread reads it to decide whether the turn clock runs.
     */
    private volatile int phase;
    /**
     * phaseTime counts milliseconds since setPhase. retreat counts milliseconds left after
     * dropping dynamite or a mine; while positive the worm may still move, and SETTLE waits for it
     * to run out.
     */
    private int phaseTime, retreat;
    /**
     * held is the direction currently held (LEFT to DOWN, or 0). pending is one single-press
     * action, which updateState takes and clears once per frame.
     */
    private volatile int held, pending;
    private volatile boolean released, quitMenu;
    private boolean charging, targeting;
    /**
     * Launch speed in pixels per second, from 0 to 400, for charged weapons and for computer
     * shots.
     */
    private int power;
    /**
     * marker is the kind-5 cursor while targeting. plane is the air strike carrier, kept so
     * simulate can speed it away and then forget it.
     */
    private Actor marker, plane;
    /**
     * aiTime counts milliseconds into a computer turn; aiDeg and aiSpeed are the best shot the
     * last search found.
     */
    private int aiTime, aiDeg, aiSpeed;
    /**
     * Fixed-point end point of the last trace call, read by search and nearOwn.
     */
    private int hitX, hitY;
    private Timer timer;
    /**
     * Seconds left in the turn: set to 30 by startTurn and lowered by the Timer thread.
     */
    private volatile int turnTimeLeft;

    public GameScreen(Display display, GameData gameData) {
        this.display = display;
        this.data = gameData;
        this.map = gameData.levelMap;
        // Built before loadLevel, which sets the theme's gravity after this resets it
        this.spriteManager = new EntityListener(display, gameData);
        // The loading gauge length names the generator: 18 arena, 69 island, 25 cave
        this.genMode = GameData.outdoorLevel ? (GameData.arenaLevel ? 18 : 69) : 25;
        activeTeam = 0;
        aimAngle = 0;
        targetX = 0;
        targetY = 0;
        shakeTime = 0;
        messageTime = 0;
        cameraTarget = null;
        message = null;
    }

    public static void loadFonts() {
        // Loads the font only once, however many matches are played.
        if (bigFont == null) {
            bigFont = GameData.loadFont("font_large.png", 6, 12);
        }
    }

    public static void setShake(int ms) {
        // The longer shake wins: 300 ms followed by a request for 100 ms keeps 300.
        shakeTime = Math.max(shakeTime, ms);
    }

    public static void showMessage(String text, byte seconds) {
        message = text;
        // Seconds are turned into milliseconds because simulate lowers messageTime by frame
        // milliseconds.
        messageTime = seconds * 1000;
    }

    /** One bounded piece of level building per call; true once the match can start. */
    public final boolean startRound() {
        // The first call starts the chosen generator and then falls through to run its first step
        // in the same call.
        if (!this.started) {
            this.started = true;
            // A shared step counter that the island generator advances; it is cleared so a
            // previous match's value cannot end generation early.
            LevelMap.generatestep = 0;
            if (this.genMode == 18) {
                this.map.resetLevel();
            } else {
                GameData.showClouds = this.genMode == 69;
                this.map.loadLevel((byte) -1, 1);
            }
        }
        if (!this.generated) {
            // generateStep drops its waypoints at its last stage
            if (this.genMode == 69) {
                this.map.generateStep();
                this.generated = LevelMap.generatestep > 0 && this.map.waypoints == null;
            } else if (this.genMode == 25) {
                // Both the block and the spawn generators return 500 when their last step is done.
                this.generated = this.map.generateBlocks() == 500;
            } else {
                this.generated = this.map.generateSpawn() == 500;
            }
            // The caller keeps calling until true; returning here keeps each call to one
            // generation step.
            return false;
        }
        if (this.genMode != 18) {
            this.map.placeThemeObjects();
        }
        this.map.drawBackground();
        // Craters are drawn into the background only once the map is no longer fresh
        this.map.fresh = false;
        // Teams are built only after the background is drawn; the first team in slot order takes
        // the first turn.
        this.createTeams();
        this.orderPos = 0;
        activeTeam = this.order[0];
        this.startTurn();
        this.timer = new Timer();
        // Ticks once a second after a one-second delay, on its own thread. It lowers the clock
        // only during TURN and while the game is not hidden, so pauses and settling shots do not
        // use up turn time.
        this.timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                GameScreen screen = GameScreen.this;
                if (!Display.hidden && screen.phase == TURN && screen.turnTimeLeft > 0) {
                    screen.turnTimeLeft--;
                }
            }
        }, 1000L, 1000L);
        return true;
    }

    /** Teams are indexed by slot type; the worms learn their team and worm index here. */
    private void createTeams() {
        // Nine entries so any type 0..8 can index directly; types without a slot stay null.
        GameData.teams = new WormTeam[9];
        this.orderCount = 0;
        for (int s = 0; s < 4; s++) {
            int type = GameData.slotTypes[s];
            // A second slot with a type already built is skipped, so the first slot of a type
            // wins. With the default set-up, slots 0 and 1 build teams 0 and 8 and the type-9
            // slots are skipped.
            if (type < 0 || type > 8 || GameData.slotCounts[s] < 1 || GameData.teams[type] != null) {
                continue;
            }
            WormTeam team = new WormTeam(this.display, this.data, this.map, type, GameData.slotColors[s], GameData.slotCounts[s]);
            GameData.teams[type] = team;
            for (int n = 0; n < team.worms.size(); n++) {
                Actor worm = (Actor) team.worms.elementAt(n);
                worm.teamIndex = type;
                worm.wormIndex = n;
                this.spriteManager.addObject(worm);
            }
            team.updateTotalHealth();
            this.maxHealth[type] = Math.max(team.totalHealth, 1);
            // With the default set-up, order becomes {0, 8} and orderCount 2.
            this.order[this.orderCount++] = type;
        }
    }

    private void startTurn() {
        WormTeam team = GameData.teams[activeTeam];
        team.selectNextWorm();
        team.activeWorm.flags &= ~0x2000;
        cameraTarget = team.activeWorm;
        aimAngle = 0;
        this.power = 0;
        this.retreat = 0;
        this.aiTime = 0;
        this.held = 0;
        this.pending = 0;
        this.charging = false;
        // Only an ammo count of 0 forces a switch; -1, shown as infinite in the HUD, counts as
        // available.
        if (team.weaponAmmo[team.currentWeapon] == 0) {
            this.cycleWeapon(team, 1);
        }
        this.windSpeed = this.data.random(1, 5);
        int side = this.data.random(0, 1) == 0 ? -1 : 1;
        // Direction and strength are fresh each turn: windSpeed 3 blowing left gives wind.x =
        // toFixed(-24).
        EntityListener.wind = new Vec2(MathUtil.toFixed(side * this.windSpeed * 8), 0);
        this.turnTimeLeft = 30;
        this.setPhase(TURN);
        showMessage(team.teamName, (byte) 2);
    }

    private void setPhase(int next) {
        this.phase = next;
        this.phaseTime = 0;
    }

    private void endTurn() {
        Actor worm = GameData.teams[activeTeam].activeWorm;
        // A walking worm is stopped so it stands still while the shots settle.
        if (worm.state == 1) {
            worm.setState(0);
        }
        worm.flags &= ~0x4000;
        this.charging = false;
        this.removeMarker();
        // Even a turn ended without a shot waits through SETTLE, so moving objects finish before
        // damage is counted.
        this.setPhase(SETTLE);
    }

    private void cycleWeapon(WormTeam team, int step) {
        int id = team.currentWeapon;
        // Tries at most 49 ids, wrapping around. Adding 49 keeps the modulo non-negative when
        // stepping back, so id 0 with step -1 goes to 48. If no weapon has ammo, currentWeapon
        // stays as it was.
        for (int i = 0; i < 49; i++) {
            id = (id + step + 49) % 49;
            if (team.weaponAmmo[id] != 0) {
                team.currentWeapon = (byte) id;
                return;
            }
        }
    }

    private void removeMarker() {
        if (this.marker != null) {
            // Kind 5 has no logic that ever finishes it
            this.marker.flags |= 8;
            if (cameraTarget == this.marker) {
                cameraTarget = GameData.teams[activeTeam].activeWorm;
            }
            this.marker = null;
        }
        this.targeting = false;
    }

    public final void updateState() {
        Actor worm = GameData.teams[activeTeam].activeWorm;
        // Taken and cleared here, so each pressed action is acted on in one frame only.
        int action = this.pending;
        this.pending = 0;
        if (this.phase == TURN) {
            this.control(GameData.teams[activeTeam], worm, action);
        } else if (this.retreat > 0) {
            this.move(worm, action);
        }
        if (this.released) {
            this.released = false;
            // A release fires only when a charge is running during TURN; releases at other times
            // are dropped.
            if (this.charging && this.phase == TURN) {
                this.fire();
            }
        }
        // The walking state lasts only while LEFT or RIGHT is held and no charge is running.
        if ((this.charging || this.held != LEFT && this.held != RIGHT) && worm.state == 1) {
            worm.setState(0);
        }
        this.simulate();
    }

    private void control(WormTeam team, Actor worm, int action) {
        int key = this.held;
        if (this.targeting) {
            if (action == CANCEL) {
                this.removeMarker();
                return;
            }
            // The cursor moves 4 pixels per frame while a direction is held: from x 765, RIGHT
            // gives 769, clamped to 767.
            targetX = Math.max(0, Math.min(767, targetX + (key == LEFT ? -4 : (key == RIGHT ? 4 : 0))));
            targetY = Math.max(0, Math.min(383, targetY + (key == UP ? -4 : (key == DOWN ? 4 : 0))));
            this.marker.physics.position.x = MathUtil.toFixed(targetX);
            this.marker.physics.position.y = MathUtil.toFixed(targetY);
            if (action == FIRE) {
                this.fire();
            }
            return;
        }
        int id = team.currentWeapon;
        if (action == NEXT || action == PREV) {
            this.cycleWeapon(team, action == NEXT ? 1 : -1);
            if (GameData.itemNames[team.currentWeapon] != null) {
                showMessage(GameData.itemNames[team.currentWeapon], (byte) 1);
            }
        } else if (action == FIRE && !this.charging && team.weaponAmmo[id] != 0) {
            // Bazooka and the thrown weapons charge first; fire runs on release, on full power or
            // when the clock runs out.
            if (id == 7 || id == 14 || id == 15 || id == 17 || id == 18) {
                this.charging = true;
                this.power = 0;
                if (GameData.soundOn) {
                    this.data.sound.playEffect(0);
                }
            } else if (id == 9 || id == 43 || id == 0) {
                // Targeted weapons: a kind-5 marker is the cursor, FIRE again confirms
                this.targeting = true;
                targetX = MathUtil.toInt(worm.physics.position.x);
                targetY = MathUtil.toInt(worm.physics.position.y) - 12;
                this.marker = new Actor(this.display, this.data, 5, targetX, targetY, 1, (byte) 0);
                this.spriteManager.addObject(this.marker);
                cameraTarget = this.marker;
                return;
            } else {
                this.fire();
                return;
            }
        }
        if (this.charging) {
            // 0 to 400 px/s in 1.2 s; full power fires by itself
            this.power += (int) this.display.frameTime / 3;
            if (this.power >= 400) {
                this.power = 400;
                this.fire();
            }
            return;
        }
        // 3 degrees per frame while held, so aiming from level to straight up takes 30 frames.
        // Aiming is skipped while charging, because of the return above.
        if (key == UP || key == DOWN) {
            aimAngle = Math.max(-90, Math.min(90, aimAngle + (key == UP ? 3 : -3)));
        }
        this.move(worm, action);
    }

    /** Walking while a direction is held, jump and back-flip; only from standing or walking. */
    private void move(Actor worm, int action) {
        if (worm.state != 0 && worm.state != 1) {
            return;
        }
        // Bit 1 of flags set means facing left; move sets it when LEFT is held.
        int dir = (worm.flags & 1) != 0 ? -1 : 1;
        if (action == JUMP || action == FLIP) {
            // States 2 and 14 end on landing, so the grounded flag is cleared first
            worm.flags &= ~2;
            // A jump goes 60 pixels per second forward and 100 up; a back-flip goes 20 backward
            // and 160 up.
            worm.physics.velocity.x = MathUtil.toFixed(action == JUMP ? 60 * dir : -20 * dir);
            worm.physics.velocity.y = MathUtil.toFixed(action == JUMP ? -100 : -160);
            worm.setState(action == JUMP ? 2 : 14);
        } else if (this.held == LEFT || this.held == RIGHT) {
            worm.flags = this.held == LEFT ? worm.flags | 1 : worm.flags & ~1;
            worm.setState(1);
        }
    }

    /** Uses the current weapon; a failed placement keeps the turn going. */
    private void fire() {
        WormTeam team = GameData.teams[activeTeam];
        Actor worm = team.activeWorm;
        int id = team.currentWeapon;
        int dir = (worm.flags & 1) != 0 ? -1 : 1;
        // A left-facing worm mirrors the aim: aimAngle 30 becomes 150 degrees.
        int deg = dir < 0 ? 180 - aimAngle : aimAngle;
        if (worm.state == 1) {
            worm.setState(0);
        }
        switch (id) {
            case 7:
                this.launch(13, this.power, deg).flags |= 0x200000;
                break;
            case 9:
                this.launch(20, 250, deg).flags |= 0x200000;
                break;
            case 14:
            case 15:
            case 17:
            case 18:
                // Grenade (kind 14), cluster bomb (16), splitting bomb (18), heavy grenade (15)
                this.launch(id == 14 ? 14 : (id == 15 ? 16 : (id == 17 ? 18 : 15)), this.power, deg);
                break;
            case 26:
                // Three shots spread 2 degrees apart; each launch takes the camera, so it ends on
                // the centre shot launched last.
                this.launch(1, 400, deg - 2);
                this.launch(1, 400, deg + 2);
                this.launch(1, 400, deg);
                break;
            case 2:
                this.launch(1, 400, deg);
                break;
            case 39:
            case 40:
                // Dynamite at the feet, a mine 42 px ahead (out of its 40 px trigger range); the
                // worm then has a few seconds to walk away
                this.spriteManager.addObject(new Actor(this.display, this.data, id == 39 ? 19 : 12, MathUtil.toInt(worm.physics.position.x) + (id == 39 ? 6 : 42) * dir, MathUtil.toInt(worm.physics.position.y) - (id == 39 ? 4 : 12), 1, (byte) 0));
                // Gives the worm 3 seconds of movement after the drop; SETTLE waits for this to
                // run out.
                this.retreat = 3000;
                break;
            case 43:
                this.airStrike(dir);
                break;
            case 28:
                worm.setState(15);
                break;
            case 0:
                // The spot must be above the ground line, with open space at the target and 16
                // pixels above it. A blocked spot returns before ammo is used, so the worm keeps
                // its turn and can retarget.
                if (targetY >= LevelMap.groundy || solid(targetX, targetY) || solid(targetX, targetY - 16)) {
                    showMessage("Blocked", (byte) 1);
                    return;
                }
                // teleportX/Y are fixed point; states 11-13 move the worm there
                worm.teleportX = MathUtil.toFixed(targetX);
                worm.teleportY = MathUtil.toFixed(targetY);
                worm.setState(11);
                break;
            default:
                // Any other weapon id does nothing, using no ammo and leaving the turn running.
                return;
        }
        // Reached only after a weapon acted: one round is used, the marker is cleared and the turn
        // moves to SETTLE.
        team.consumeAmmo();
        team.lastWeapon = (byte) id;
        worm.flags &= ~0x4000;
        this.charging = false;
        this.removeMarker();
        this.setPhase(SETTLE);
    }

    private Actor launch(int kind, int speed, int deg) {
        Actor worm = GameData.teams[activeTeam].activeWorm;
        // Shots start 12 pixels above the worm's feet, the same point search traces from.
        Actor shot = new Actor(this.display, this.data, kind, MathUtil.toInt(worm.physics.position.x), MathUtil.toInt(worm.physics.position.y) - 12, 1, (byte) 0);
        // Start 18 px out along the aim, clear of the worm's own box
        shot.setVelocity(MathUtil.toFixed(18), MathUtil.toFixed(deg));
        shot.physics.position.x += shot.physics.velocity.x;
        shot.physics.position.y += shot.physics.velocity.y;
        // Replaces the short offset velocity with the real launch speed along the same angle.
        shot.setVelocity(MathUtil.toFixed(speed), MathUtil.toFixed(deg));
        this.spriteManager.addObject(shot);
        cameraTarget = shot;
        if (GameData.soundOn) {
            this.data.sound.stopAndPlay(1);
        }
        return shot;
    }

    /**
     * Actor releases the bombs at once, one every third frame, so the carrier starts one bomb
     * flight (stepped as WormMover does) plus three release gaps before the target.
     */
    private void airStrike(int dir) {
        int speed = MathUtil.toFixed(100);
        int x = 0;
        int y = MathUtil.toFixed(10);
        int vy = 0;
        // Steps a bomb released at y = 10 with 100 pixels per second forward speed, in 35 ms
        // frames of whole-pixel moves, until it falls to targetY; x collects how far it drifts
        // forward.
        while (y < MathUtil.toFixed(targetY)) {
            vy += MathUtil.multiply(EntityListener.gravity.y, FRAME);
            int len = MathUtil.multiply(new Vec2(speed, vy).length(), FRAME);
            x += MathUtil.divide(MathUtil.multiply(speed, FRAME), len) * MathUtil.toInt(len);
            y += MathUtil.divide(MathUtil.multiply(vy, FRAME), len) * MathUtil.toInt(len);
        }
        // If the fall drifts 120 pixels, the carrier starts 147 pixels before targetX and its
        // bombs land near the target.
        int lead = MathUtil.toInt(x) + 27;
        // Placed on the side opposite its heading: for dir 1 it starts left of the target and
        // flies right at 100 pixels per second.
        this.plane = new Actor(this.display, this.data, 22, targetX - dir * lead, 10, 1, (byte) 0);
        this.plane.physics.velocity.x = MathUtil.toFixed(100 * dir);
        this.spriteManager.addObject(this.plane);
        cameraTarget = this.plane;
    }

    public final void updateAi() {
        WormTeam team = GameData.teams[activeTeam];
        if (this.phase == TURN) {
            this.aiTime += (int) this.display.frameTime;
            // Waits one second into the turn and for a standing worm. think then runs every frame
            // until it fires or passes, both of which leave TURN.
            if (this.aiTime > 1000 && team.activeWorm.state == 0) {
                this.think(team, team.activeWorm);
            }
        }
        this.simulate();
    }

    /** Picks the nearest enemy, a weapon and a shot, spoils it by skill, and fires. */
    private void think(WormTeam team, Actor worm) {
        int wx = MathUtil.toInt(worm.physics.position.x);
        int wy = MathUtil.toInt(worm.physics.position.y) - 12;
        Actor target = null;
        int near = Integer.MAX_VALUE;
        // Picks the nearest living enemy worm by squared distance from the shooter's launch point;
        // the worm's own team is skipped.
        for (int i = 0; i < this.orderCount; i++) {
            WormTeam enemy = GameData.teams[this.order[i]];
            for (int n = 0; enemy != team && n < enemy.worms.size(); n++) {
                Actor a = (Actor) enemy.worms.elementAt(n);
                int dx = MathUtil.toInt(a.physics.position.x) - wx;
                int dy = MathUtil.toInt(a.physics.position.y) - wy;
                if ((enemy.aliveMask & 1 << n) != 0 && dx * dx + dy * dy < near) {
                    near = dx * dx + dy * dy;
                    target = a;
                }
            }
        }
        if (target == null) {
            this.endTurn();
            return;
        }
        int tx = MathUtil.toInt(target.physics.position.x);
        // Shots are aimed 8 pixels above the target's feet.
        int ty = MathUtil.toInt(target.physics.position.y) - 8;
        int id = -1;
        int best = Integer.MAX_VALUE;
        int deg = 0;
        int speed = 0;
        for (int c = 0; c < 3; c++) {
            // Weapons in a class without ammo give miss = best and are never chosen. The first one
            // with ammo is searched and the break skips the rest of that class, so each class is
            // searched at most once.
            for (int k = 0; k < AI_WEAPONS[c].length; k++) {
                int w = AI_WEAPONS[c][k];
                int miss = team.weaponAmmo[w] == 0 ? best : this.search(team, wx, wy, tx, ty, c == 2, c == 1);
                if (miss < best) {
                    best = miss;
                    id = w;
                    deg = this.aiDeg;
                    speed = this.aiSpeed;
                }
                if (team.weaponAmmo[w] != 0) {
                    break;
                }
            }
        }
        // A best miss over 16 pixels tries the fallbacks. Between 16 and 80 pixels the searched
        // shot is kept when no fallback applies; beyond 80 pixels the turn is passed.
        if (best > 16 * 16) {
            // Nothing lands close: air strike, homing missile, a punch at close range, or a poor shot
            if (team.weaponAmmo[43] != 0 && this.openAbove(tx, ty)) {
                id = 43;
                deg = tx < wx ? 180 : 0;
            } else if (team.weaponAmmo[9] != 0) {
                id = 9;
                deg = tx < wx ? 120 : 60;
            } else if (team.weaponAmmo[28] != 0 && Math.abs(tx - wx) < 16 && Math.abs(ty - wy) < 24) {
                id = 28;
                deg = tx < wx ? 180 : 0;
            } else if (best > 80 * 80) {
                id = -1;
            }
        }
        if (id < 0) {
            showMessage("Pass", (byte) 1);
            this.endTurn();
            return;
        }
        // Skill is type - 3 (1..5): the error shrinks from 10 to 2
        int err = (9 - activeTeam) * 2;
        // A team of type 6 has err 6: the angle moves by up to 6 degrees and the speed by up to 6
        // percent.
        deg += this.data.random(-err, err);
        speed = speed * (100 + this.data.random(-err, err)) / 100;
        // Angles past vertical turn the worm left: deg 130 becomes aimAngle 50 facing left, so
        // fire mirrors it back to 130.
        if (deg > 90) {
            worm.flags |= 1;
            aimAngle = Math.max(-90, 180 - deg);
        } else {
            worm.flags &= ~1;
            aimAngle = Math.max(-90, Math.min(90, deg));
        }
        // Only the targeted weapons read targetX and targetY, and the horizontal error applies
        // there too.
        targetX = tx + this.data.random(-err, err);
        targetY = ty;
        team.currentWeapon = (byte) id;
        // fire reads power as the launch speed for the bazooka and the thrown weapons.
        this.power = speed;
        this.fire();
    }

    /** Best angle and speed for one shot class; returns the squared miss in pixels. */
    private int search(WormTeam team, int wx, int wy, int tx, int ty, boolean straight, boolean windy) {
        // Straight shots ignore gravity; only the wind class feels the wind's x part.
        int g = straight ? 0 : EntityListener.gravity.y;
        int ax = windy ? EntityListener.wind.x : 0;
        int best = Integer.MAX_VALUE;
        // 76 angles from -60 to 240 degrees in steps of 4, covering both facings. Each angle tries
        // 18 speeds from 60 to 400 in steps of 20, or only 400 for straight shots.
        for (int a = -60; a <= 240; a += 4) {
            // Degrees to radians as Actor.setVelocity turns them
            int rad = MathUtil.multiply(MathUtil.toFixed(a) / 360 * 2, MathUtil.PI);
            int c = MathUtil.cos(rad);
            // Screen y grows downward, so the sine is negated to make positive angles point up.
            int s = -MathUtil.sin(rad);
            for (int sp = straight ? 400 : 60; sp <= 400; sp += 20) {
                // Starts 18 pixels out along the aim, as launch does.
                this.trace(MathUtil.toFixed(wx) + 18 * c, MathUtil.toFixed(wy) + 18 * s, sp * c, sp * s, g, ax, tx, ty);
                int dx = MathUtil.toInt(this.hitX) - tx;
                int dy = MathUtil.toInt(this.hitY) - ty;
                // Shots ending within 40 pixels of a living worm of the shooter's own team are
                // never chosen.
                if (dx * dx + dy * dy < best && !this.nearOwn(team)) {
                    best = dx * dx + dy * dy;
                    this.aiDeg = a;
                    this.aiSpeed = sp;
                }
            }
        }
        // Stays Integer.MAX_VALUE when every tried shot was rejected, so think treats that class
        // as the worst.
        return best;
    }

    /**
     * Follows a shot the way WormMover moves it, all in fixed point: whole-pixel steps along the
     * velocity in 35 ms frames. Stops in ground, water, off the map or at (tx, ty); leaves
     * hitX/hitY.
     */
    private void trace(int x, int y, int vx, int vy, int g, int ax, int tx, int ty) {
        // At most 200 frames of 35 ms, 7 seconds of flight.
        for (int f = 0; f < 200; f++) {
            vx += MathUtil.multiply(ax, FRAME);
            // Falling speed is capped at 400 pixels per second.
            vy = Math.min(MathUtil.toFixed(400), vy + MathUtil.multiply(g, FRAME));
            // Each frame moves len whole steps of 1 pixel along the velocity; the fractional part
            // of len is not moved. At 400 pixels per second, len is 14 steps.
            int len = MathUtil.multiply(new Vec2(vx, vy).length(), FRAME);
            int stepX = MathUtil.divide(MathUtil.multiply(vx, FRAME), len);
            int stepY = MathUtil.divide(MathUtil.multiply(vy, FRAME), len);
            for (int i = 0; i < MathUtil.toInt(len); i++) {
                x += stepX;
                y += stepY;
                int px = MathUtil.toInt(x);
                int py = MathUtil.toInt(y);
                // Stops 50 pixels past either side of the 768-pixel map, at or below the ground
                // line, on solid ground, or within 6 pixels across and 10 down of the target.
                if (px < -50 || px > 818 || py >= LevelMap.groundy || solid(px, py)
                        || (Math.abs(px - tx) < 6 && Math.abs(py - ty) < 10)) {
                    // Setting f to 200 also ends the frame loop once the inner break runs.
                    f = 200;
                    break;
                }
            }
        }
        this.hitX = x;
        this.hitY = y;
    }

    private boolean nearOwn(WormTeam team) {
        for (int n = 0; n < team.worms.size(); n++) {
            Actor a = (Actor) team.worms.elementAt(n);
            int dx = MathUtil.toInt(a.physics.position.x) - MathUtil.toInt(this.hitX);
            // Measured to a point 12 pixels above the worm's feet, the worm's centre as launch
            // uses it.
            int dy = MathUtil.toInt(a.physics.position.y) - 12 - MathUtil.toInt(this.hitY);
            if ((team.aliveMask & 1 << n) != 0 && dx * dx + dy * dy < 40 * 40) {
                return true;
            }
        }
        return false;
    }

    private boolean openAbove(int x, int y) {
        // Samples the column every 4 pixels from y = 10 down to 16 pixels above the target; any
        // solid sample rules out the air strike.
        for (int row = 10; row < y - 16; row += 4) {
            if (solid(x, row)) {
                return false;
            }
        }
        return true;
    }

    /** A set collision bit is solid ground (LevelMap.isOpen is true for a clear one). */
    private static boolean solid(int x, int y) {
        if (x < 0 || y < 0 || x >= 768 || y >= 384) {
            return false;
        }
        // Each row covers 2 pixels of height and each bit 2 pixels of width, so one int covers 64
        // pixels. For example, x 130, y 50 reads row 25, int 2, bit 1.
        return (LevelMap.collisionMap[y >> 1][x >> 6] & 1 << (x >> 1 & 31)) != 0;
    }

    /** Physics, particles, timers, camera and the turn phases; shared by human and computer turns. */
    private void simulate() {
        // A long stall counts as at most 200 ms, so timers and phases do not jump ahead.
        int frame = (int) Math.min(this.display.frameTime, 200L);
        // The physics step is kept within 40..819 in fixed point whatever Display writes.
        int dt = Math.max(40, Math.min(819, this.timeStep));
        this.spriteManager.updateObjects(dt);
        this.data.particles.update(frame);
        shakeTime -= frame;
        messageTime -= frame;
        this.phaseTime += frame;
        this.retreat -= frame;
        if (this.plane != null) {
            // Once its flag 8 or 0x800 is set the carrier is forgotten.
            if ((this.plane.flags & 0x808) != 0) {
                this.plane = null;
            } else if (this.plane.hits >= 5) {
                // All bombs are out: leave fast instead of crossing the map at 100 px/s
                this.plane.physics.velocity.x = MathUtil.toFixed(this.plane.physics.velocity.x > 0 ? 400 : -400);
            }
        }
        Actor focus = cameraTarget;
        if (focus != null && (focus.flags & 0x808) == 0) {
            // Worms (kind 0) are centred 12 pixels above their feet; other actors on their
            // position.
            this.map.centerCamera(MathUtil.round(focus.physics.position.x), MathUtil.round(focus.physics.position.y) - (focus.kind == 0 ? 12 : 0));
        }
        switch (this.phase) {
            case TURN:
                if (this.turnTimeLeft <= 0) {
                    // When the clock runs out a charging shot fires at its current power;
                    // otherwise the turn ends without a shot.
                    if (this.charging) {
                        this.fire();
                    } else {
                        this.endTurn();
                    }
                }
                break;
            case SETTLE:
                // A new shot is busy only after its first paint, so allDone waits a moment
                if (this.phaseTime > 300 && this.retreat <= 0 && (this.spriteManager.allDone() || this.phaseTime > 20000)) {
                    this.afterSettle();
                }
                break;
            case DAMAGE:
                // State 16 keeps the worms busy, so this phase only waits
                if (this.phaseTime > 1500) {
                    // killDead also ends every worm's state 16, so the damage display closes
                    // before the next turn or the deaths.
                    if (this.killDead()) {
                        this.setPhase(DYING);
                    } else {
                        this.nextTurn();
                    }
                }
                break;
            case DYING:
                if (this.phaseTime > 1300 && (this.spriteManager.allDone() || this.phaseTime > 8000)) {
                    this.afterSettle();
                }
                break;
            case END:
                // The winner or draw message stays for 3 seconds before leaving.
                if (this.phaseTime > 3000) {
                    this.finishMatch();
                }
                break;
        }
    }

    private void afterSettle() {
        // Damage is shown first, then deaths, then the turn passes; DAMAGE and DYING come back
        // through killDead or here.
        if (this.applyDamage()) {
            this.setPhase(DAMAGE);
        } else if (this.killDead()) {
            this.setPhase(DYING);
        } else {
            this.nextTurn();
        }
    }

    /** Moves pendingDamage into health and shows it over each hit worm. */
    private boolean applyDamage() {
        boolean any = false;
        for (int i = 0; i < this.orderCount; i++) {
            WormTeam team = GameData.teams[this.order[i]];
            for (int n = 0; n < team.worms.size(); n++) {
                Actor worm = (Actor) team.worms.elementAt(n);
                // Worms with flag 8, 0x400 or 0x800 set keep their pending damage.
                if (worm.pendingDamage != 0 && (worm.flags & 0xC08) == 0) {
                    worm.lastDamage = -worm.pendingDamage;
                    // With pendingDamage -25 and health 40, health becomes 15 and lastDamage 25;
                    // health never goes below 0.
                    worm.value = Math.max(0, worm.value + worm.pendingDamage);
                    worm.pendingDamage = 0;
                    team.damageTaken += worm.lastDamage;
                    worm.renderLabels();
                    worm.setState(16);
                    any = true;
                }
            }
            // Totals are refreshed for every team, hit or not, before drawHud reads them.
            team.updateTotalHealth();
        }
        return any;
    }

    /** Ends the damage display and starts the death of worms without health. */
    private boolean killDead() {
        boolean any = false;
        for (int i = 0; i < this.orderCount; i++) {
            WormTeam team = GameData.teams[this.order[i]];
            for (int n = 0; n < team.worms.size(); n++) {
                Actor worm = (Actor) team.worms.elementAt(n);
                // Every worm still showing damage goes back to standing.
                if (worm.state == 16) {
                    worm.setState(0);
                }
                // Only worms still in the alive mask are taken, so a worm dies once. A worm whose
                // flags are already set, such as a drowned one, is only disabled.
                if (worm.value <= 0 && (team.aliveMask & 1 << n) != 0) {
                    // Both before the next updateObjects, which turns flag 8 into 0x800
                    if ((worm.flags & 0xC08) == 0) {
                        worm.setState(4);
                        worm.flags |= 8;
                    }
                    team.disableWorm(n);
                    any = true;
                }
            }
            if (team.aliveMask == 0) {
                // A team with no living worm is marked out; nextTurn then skips it.
                team.alive = false;
                team.isDead = true;
            }
        }
        return any;
    }

    private void nextTurn() {
        int alive = 0;
        int last = -1;
        for (int i = 0; i < this.orderCount; i++) {
            if (GameData.teams[this.order[i]].aliveMask != 0) {
                alive++;
                last = this.order[i];
            }
        }
        // With one team left it wins; with none the match is a draw.
        if (alive <= 1) {
            showMessage(last < 0 ? "Draw" : GameData.teams[last].teamName + " wins!", (byte) 4);
            this.setPhase(END);
            return;
        }
        // Moves to the next team in order with a living worm; at least two such teams exist here,
        // so the loop ends.
        do {
            this.orderPos = (this.orderPos + 1) % this.orderCount;
        } while (GameData.teams[this.order[this.orderPos]].aliveMask == 0);
        activeTeam = this.order[this.orderPos];
        this.startTurn();
    }

    private void finishMatch() {
        // Stopped before the state changes so the Timer thread does not run on after the match.
        this.cancelTimer();
        Display.setState((byte) 15);
    }

    /** A worm reached the water: it is out of its team at once. */
    public final void notifyDeath(Actor worm, int teamIndex) {
        WormTeam team = GameData.teams[teamIndex];
        team.disableWorm(worm.wormIndex);
        // Uses the same sign as applyDamage, so the worm's unapplied damage is counted for its
        // team here.
        team.damageTaken -= worm.pendingDamage;
        // A drowning worm on turn ends the turn at once; at other times the phase machine carries
        // on.
        if (teamIndex == activeTeam && worm == team.activeWorm && this.phase == TURN) {
            this.endTurn();
        }
    }

    public final void paint(Graphics g) {
        int w = Display.screenWidth;
        int h = Display.screenHeight;
        if (Display.hidden) {
            // Pause overlay only: drawObjects would run the actors on
            for (int x = 0; x < w; x += 14) {
                for (int y = 0; y < h; y += 14) {
                    GameData.tileSprite.drawFrame(g, 0, x, y);
                }
            }
            this.data.drawText(g, w / 2, h / 2, this.data.text[75], 0xFFFFFF, true);
            this.data.drawText(g, 2, h - 14, this.data.text[76], 0xFFFFFF, false);
            return;
        }
        // While shakeTime is positive, the world is drawn up to 3 pixels off in each direction,
        // new every frame.
        int dx = shakeTime > 0 ? this.data.random(-3, 3) : 0;
        int dy = shakeTime > 0 ? this.data.random(-3, 3) : 0;
        g.translate(dx, dy);
        this.map.paint(g);
        this.spriteManager.drawObjects(g, LevelMap.getScrollX(), LevelMap.getScrollY());
        this.spriteManager.resolveCollisions();
        this.data.particles.render(g);
        // Undone before the HUD, so the HUD does not shake; the clip is reset because the map and
        // actors may have changed it.
        g.translate(-dx, -dy);
        g.setClip(0, 0, w, h);
        this.drawHud(g, w, h);
    }

    private void drawHud(Graphics g, int w, int h) {
        WormTeam team = GameData.teams[activeTeam];
        // Team health, bottom left; the team on turn is framed
        for (int i = 0; i < this.orderCount; i++) {
            WormTeam t = GameData.teams[this.order[i]];
            // Bars stack upward from the bottom, 7 pixels apart: with h 208 and two teams they
            // start at y 193 and 200.
            int y = h - 7 * (this.orderCount - i) - 1;
            g.setColor(0);
            g.fillRect(2, y, 64, 6);
            g.setColor(GameData.colors[t.colour]);
            // Bar width is 62 × current / starting health: 20 of 80 gives 15 pixels, capped at 62.
            g.fillRect(3, y + 1, Math.min(62, 62 * t.totalHealth / this.maxHealth[this.order[i]]), 4);
            if (t == team) {
                g.setColor(0xFFFFFF);
                g.drawRect(2, y, 63, 5);
            }
        }
        // Wind, bottom right
        int wind = this.windSpeed * 5;
        g.setColor(0);
        g.fillRect(w - 57, h - 8, 54, 6);
        g.setColor(0x60A0FF);
        g.fillRect(EntityListener.wind.x < 0 ? w - 30 - wind : w - 30, h - 7, wind, 4);
        // Turn clock, top left
        g.setColor(0);
        g.fillRect(2, 2, 20, 15);
        g.setColor(GameData.colors[team.colour]);
        g.drawRect(2, 2, 19, 14);
        String time = this.phase == TURN ? String.valueOf(this.turnTimeLeft) : "-";
        // Centred on x 12, the middle of the clock box; outside TURN a dash replaces the seconds.
        bigFont.drawText(g, time, 12 - bigFont.measureText(time) / 2, 4);
        // Weapon icon and ammo (-1 is infinite), top right
        int id = team.currentWeapon;
        g.setColor(0);
        g.fillRect(w - 40, 2, 38, 18);
        g.setClip(w - 19, 3, 16, 16);
        // The icon sheet has 7 icons per row on a 15-pixel pitch with a 2-pixel margin. The image
        // is shifted so the icon lands in the 16-pixel clip: weapon 9 is column 2, row 1, at sheet
        // offset (32, 17).
        g.drawImage(GameData.iconSheet, w - 19 - (2 + 15 * (id % 7)), 3 - (2 + 15 * (id / 7)), 0);
        g.setClip(0, 0, w, h);
        if (team.weaponAmmo[id] < 0) {
            GameData.infiniteSprite.drawAt(g, w - 38, 7);
        } else {
            this.data.drawText(g, w - 36, 5, String.valueOf(team.weaponAmmo[id]), 0xFFFFFF, false);
        }
        if (this.charging) {
            g.setColor(0);
            g.fillRect(28, 5, 104, 8);
            g.setColor(0xFF6000);
            // power / 4 gives 0 to 100 pixels, inside the 104-pixel frame.
            g.fillRect(30, 7, this.power / 4, 4);
        }
        if (messageTime > 0 && message != null) {
            // Centred horizontally, 24 pixels from the top.
            bigFont.drawText(g, message, (w - bigFont.measureText(message)) / 2, 24);
        }
        if (this.quitMenu) {
            g.setColor(0);
            g.fillRect(24, h / 2 - 20, w - 48, 40);
            g.setColor(0xFFFFFF);
            g.drawRect(24, h / 2 - 20, w - 49, 39);
            bigFont.drawText(g, "Quit match?", (w - bigFont.measureText("Quit match?")) / 2, h / 2 - 14);
            this.data.drawText(g, 30, h / 2 + 4, "OK: yes", 0xFFFFFF, false);
            this.data.drawText(g, w - 80, h / 2 + 4, "Back: no", 0xFFFFFF, false);
        }
    }

    public final void handleKey(int keyCode, int gameAction) {
        // The key that ends the pause only resumes; it has no other effect.
        if (Display.hidden) {
            this.display.resumeGame();
            return;
        }
        if (this.quitMenu) {
            this.quitMenu = false;
            // Any key closes the quit box. Only OK, digit 5 or the FIRE game action confirms,
            // cancelling the timer first.
            if (keyCode == Display.keyOk || keyCode == 53 || gameAction == 8) {
                this.cancelTimer();
                Display.setState((byte) 14);
            }
            return;
        }
        // Soft keys are handled before the computer check, so they work during computer turns as
        // well.
        if (keyCode == Display.keyOk || keyCode == Display.keyBack) {
            // Back leaves the target cursor; otherwise either soft key opens the quit menu
            if (keyCode == Display.keyBack && this.targeting) {
                this.pending = CANCEL;
            } else {
                this.quitMenu = true;
            }
            return;
        }
        // Computer turns take no game input; think drives them.
        if (GameData.teams[activeTeam].isComputer) {
            return;
        }
        // Digits first: on some phones they also report game actions
        int action = 0;
        // MIDP key codes for the number keys are the characters' codes: 48 to 57 for 0 to 9, 42
        // for * and 35 for #. Game actions 1, 2, 5, 6 and 8 are Canvas UP, LEFT, RIGHT, DOWN and
        // FIRE.
        if (keyCode == 49) {
            action = FLIP;
        } else if (keyCode == 51) {
            action = JUMP;
        } else if (keyCode == 48 || keyCode == 35) {
            action = NEXT;
        } else if (keyCode == 42) {
            action = PREV;
        } else if (keyCode == 52 || gameAction == 2) {
            action = LEFT;
        } else if (keyCode == 54 || gameAction == 5) {
            action = RIGHT;
        } else if (keyCode == 50 || gameAction == 1) {
            action = UP;
        } else if (keyCode == 56 || gameAction == 6) {
            action = DOWN;
        } else if (keyCode == 53 || gameAction == 8) {
            action = FIRE;
        }
        // A release seen before this press belongs to an earlier key
        this.released = false;
        // Directions stay held until any release; other actions wait in pending for the next
        // updateState.
        if (action >= LEFT && action <= DOWN) {
            this.held = action;
        } else if (action != 0) {
            this.pending = action;
        }
    }

    /** Every key release: walking stops and a charged shot fires on the next update. */
    public final void releaseKey() {
        // Any release clears the held direction, even of a different key from the one held.
        this.held = 0;
        this.released = true;
    }

    public final void cancelTimer() {
        // The field is cleared before cancelling, so a second call, from finishMatch or the quit
        // box, finds null and does nothing.
        Timer running = this.timer;
        this.timer = null;
        if (running != null) {
            running.cancel();
        }
    }
}
