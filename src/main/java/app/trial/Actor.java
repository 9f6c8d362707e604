/*
 * Models every object on the battle field as one class whose behaviour is chosen by the integer
 * kind and the state field: worms are kind 0, and the other kinds are projectiles, explosions and
 * dropped objects. The constructors set each kind's sizes, sprite, mass, drag, fuse and blast
 * damage, then create a WormMover that holds position and velocity in fixed point. Each tick,
 * update(...) reads that position and advances the kind's state machine using display.frameTime.
 * Along the way it toggles bits in flags and may create new Actors through spawnChild, the
 * EntityListener or the battle screen's sprite manager. paint(...) then draws the sprite, aim
 * overlay, labels or fuse countdown from the same fields. After the off-map check, update clears
 * bit 0x8000 of flags, and states that are still busy set it again.
 */
package app.trial;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    /**
     * Shared game services used here for particles, random numbers, sound, text drawing, the level
     * map and the team table.
     */
    private GameData gameData;

    /**
     * Supplies frameTime, the milliseconds added to the animation timers on each update, and the
     * battle screen used for wind, death notices and the sprite manager.
     */
    private Display display;

    /**
     * Position of this worm inside its team; paintAim compares it with the active team's
     * activeIndex. The projectile constructor sets it to -1, so no non-worm matches.
     */
    public int wormIndex;

    /**
     * Team of this actor, compared with GameScreen.activeTeam for the aim overlay and passed to
     * notifyDeath; it is -1 for non-worm actors. A worm with a teamIndex of 4 or more leaves state
     * 2 at once.
     */
    public int teamIndex;

    /**
     * Selects the branch taken in the constructor, update and paint. 0 runs the worm state
     * machine, 2 to 4 are the explosion actors that spawnChild creates, and the other values are
     * the projectile and object types configured in the second constructor.
     */
    public int kind;

    /**
     * Sub-type within a kind. Worms start at 1, and kinds 6 to 8 switch to 3 once they settle.
     * Kind 18 bomblets are set to 2, which makes them explode on impact rather than by fuse and
     * keeps them from splitting again.
     */
    public int variant;

    /**
     * Collision size in pixels; for most kinds it is about half the bound size set below.
     */
    public int hitWidth;
    public int hitHeight;

    /**
     * Outer bounding size in pixels, set per kind together with the hit size.
     */
    public int boundWidth;
    public int boundHeight;

    /**
     * Name drawn into bubbleImage. The worm constructor sizes that image from this text's width,
     * so the label must already be set when renderLabels runs.
     */
    public String label;

    /**
     * Index into GameData.colors, used for the fill of the name bubble and of the level box.
     */
    private int colorIndex;

    /**
     * Number drawn in the level box. In state 3, a worm whose value is 0 or less goes to the dying
     * state 4. Falling below the ground line sets it to 0.
     */
    public int value;

    /**
     * Fixed-point mass passed by value to WormMover at construction, so reassigning this field
     * later does not reach the existing mover.
     */
    public int mass;

    /**
     * Holds position and velocity in fixed point; update converts them with MathUtil.toInt for its
     * pixel tests.
     */
    public WormMover physics;

    /**
     * Destination copied into physics.position when teleport state 12 reaches animation step 2.
     */
    public int teleportX;
    public int teleportY;

    /**
     * Pixel position used for drawing, which paint only reads. When bit 0x80 is set, an x beyond
     * either screen edge draws the off-screen marker.
     */
    public int screenX;
    public int screenY;

    /**
     * Size of one sprite cell as configured per kind; the dying state changes it to 15 by 31
     * together with the sprite.
     */
    public int frameWidth;
    public int frameHeight;

    /**
     * Current step of the per-kind state machine in update. Worm branches change it through
     * setState, while most projectile branches assign it directly.
     */
    public int state;

    /**
     * Bit set shared by update, paint and outside code. Bit 1 means facing left, and bit 8 is set
     * when the actor has exploded, fallen off the map or finished its animation. 0x400 and 0x800
     * mark dying and dead worms and block setState. 0x8000 marks an actor still busy this tick,
     * 0x20000 shows the fuse countdown and 0x200000 shows the damage number.
     */
    public int flags;

    /**
     * Sheet drawn by paint; a null value hides the actor, as while teleporting or after exploding.
     * emitParticles, steer and the angle-to-frame code read this sheet's cell size and grid, so
     * they must not run while it is null.
     */
    public BitmapFont sprite;

    /**
     * Copied from bit 1 of flags at the start of each paint; a non-zero value selects the mirrored
     * sprite row and the left-facing aim offsets.
     */
    public byte facing;

    /**
     * Sprite cell index to draw. paint may add one row's worth of cells for facing left, and worm
     * states overwrite it from the animation tables on each update.
     */
    public byte frame;

    /**
     * Highest animIndex the current state allows before it wraps or moves on.
     */
    private byte frameLimit;

    /**
     * Step within the current animation table. It advances each time moveTimer passes 80 ms, and
     * setState resets it to 0.
     */
    public byte animIndex;

    /**
     * Small per-kind counter: kind 22 counts bombs released (at most 5), and kind 12 counts blinks
     * until it explodes at 8. The worm constructor stores its initialState argument here.
     */
    public byte hits;

    /**
     * Fixed-point drag set per kind; kinds whose case does not set it keep 0.
     */
    public int drag;

    /**
     * Creation time in ms, measured from GameData.baseTime; the fuse checks compare the time
     * elapsed since then with duration.
     */
    public long startTime;

    /**
     * Fuse length in ms counted from startTime; 0 means no countdown is drawn. Kind 20 reuses it
     * as a moving deadline, first 10000 and then 1000000.
     */
    public int duration;

    /**
     * Accumulates frameTime. Each time it passes 80 ms it resets and an animation step is taken;
     * kind 12 blinks use 240 ms instead, and kind 22 uses it to space out bomb releases.
     */
    private int moveTimer;

    /**
     * Accumulates frameTime for particle trails: emitParticles fires after 100 ms, and the worm
     * jump state after 20 ms.
     */
    public int shotTimer;

    /**
     * Wind-scaled accumulator; whenever it exceeds 80, a rotating or climbing sprite advances one
     * cell.
     */
    public int turnTimer;

    /**
     * Aim sprite cell chosen by paintAim from GameScreen.aimAngle and the facing.
     */
    public byte aimFrame;

    /**
     * Damage waiting to be applied; the dying and dead states set it to 0 on every update.
     */
    public int pendingDamage;

    /**
     * Negative damage carried by a projectile and copied into each explosion it spawns through
     * spawnChild.
     */
    public int blastDamage;

    /**
     * Latch for the landing dust puff in state 9. It is cleared when a puff spawns and set again
     * only after a tick with slow horizontal motion.
     */
    public boolean dustArmed;

    /**
     * Off-screen name bubble, created by the worm constructor with the label's text width plus 4
     * by 13 pixels.
     */
    private Image bubbleImage;

    private Graphics bubbleGraphics;

    /**
     * Off-screen 18 by 11 box holding the value number.
     */
    private Image levelImage;

    private Graphics levelGraphics;

    /**
     * Number shown above the worm in place of both label images while damage mode (bit 0x200000)
     * is on.
     */
    public int lastDamage;

    /**
     * Builds a worm: kind 0 with fixed sizes, the worm sheet, unit mass and 0.2 drag. The name and
     * level images are created before renderLabels draws into them. x and y are pixel positions
     * converted to fixed point for the mover. value becomes the number in the level box, and
     * initialState is stored in hits.
     */
    public Actor(Display displayRef, GameData dataRef, String label, int colorIndex, int x, int y, int value, byte initialState) {
        this.display = displayRef;
        this.gameData = dataRef;
        this.kind = 0;
        this.variant = 1;
        this.hitWidth = 10;
        this.hitHeight = 24;
        this.boundWidth = 20;
        this.boundHeight = 24;
        this.sprite = GameData.wormSprite;
        this.frameWidth = 10;
        this.frameHeight = 23;
        this.flags = 0;
        // Bit 0x4000 lets paintAim draw the held weapon; the end of teleport state 12 clears it.
        this.flags |= 0x20;
        this.flags |= 0x4000;
        this.state = 0;
        this.frame = 0;
        this.turnTimer = 0;
        this.duration = 0;
        this.pendingDamage = 0;
        this.lastDamage = 0;
        this.mass = MathUtil.fromInt(1);
        this.drag = MathUtil.parseFixed("0.2");
        this.dustArmed = true;
        this.label = label;
        this.colorIndex = colorIndex;
        // All elapsed-time checks subtract baseTime the same way, so they share this origin.
        this.startTime = System.currentTimeMillis() - GameData.baseTime;
        Vec2 startPos = new Vec2(MathUtil.fromInt(x), MathUtil.fromInt(y));
        // mass is passed by value, so it must already hold its final value here.
        this.physics = new WormMover(displayRef, dataRef, startPos, this.mass);
        // The 4 extra pixels give renderLabels room for a border and padding around the text. A
        // 20-pixel label gives a 24 by 13 image.
        this.bubbleImage = Image.createImage(GameData.font.textWidth(label) + 4, 13);
        this.bubbleGraphics = this.bubbleImage.getGraphics();
        this.levelImage = Image.createImage(18, 11);
        this.levelGraphics = this.levelImage.getGraphics();
        this.value = value;
        this.hits = initialState;
        renderLabels();
    }

    /**
     * Builds a non-worm actor of the given kind at pixel position x, y. gameData is assigned
     * before the switch because kinds 2 to 4 call spawnEffect, which uses it. Each case sets
     * sizes, sprite and mass, and fused or damaging kinds also get drag, duration, blast damage
     * and bit 0x20000. A kind without a case keeps zero sizes and a null sprite. The mover is
     * created last so that it receives the chosen mass and any rounded x and y.
     */
    public Actor(Display displayRef, GameData dataRef, int kind, int x, int y, int value, byte hits) {
        this.display = displayRef;
        this.gameData = dataRef;
        this.startTime = System.currentTimeMillis() - GameData.baseTime;
        this.duration = 0;
        this.wormIndex = -1;
        this.teamIndex = -1;
        this.kind = kind;
        this.flags = 0;
        this.state = 0;
        this.frame = 0;
        this.turnTimer = 0;
        this.value = value;
        this.hits = hits;
        this.shotTimer = 0;
        this.pendingDamage = 0;
        switch (this.kind) {
            case 1:
                this.variant = 2;
                this.hitWidth = 2;
                this.hitHeight = 2;
                this.boundWidth = 4;
                this.boundHeight = 4;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = null;
                this.frameWidth = 8;
                this.frameHeight = 8;
                this.mass = MathUtil.fromInt(1);
                // Damage is stored as a negative number; spawnChild copies it onto each explosion
                // actor.
                this.blastDamage = -25;
                break;

            case 2:
                this.variant = 5;
                this.hitWidth = 24;
                this.hitHeight = 24;
                this.boundWidth = 48;
                this.boundHeight = 48;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = null;
                this.frameWidth = 15;
                this.frameHeight = 28;
                this.mass = MathUtil.fromInt(1);
                // Kinds 2, 3 and 4 pass effect ids 1, 2 and 3 to spawnEffect, using the unrounded
                // x and y.
                spawnEffect((byte) 1, x, y);
                break;

            case 3:
                this.variant = 5;
                this.hitWidth = 50;
                this.hitHeight = 50;
                this.boundWidth = 100;
                this.boundHeight = 100;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = null;
                this.frameWidth = 32;
                this.frameHeight = 56;
                this.mass = MathUtil.fromInt(1);
                spawnEffect((byte) 2, x, y);
                break;

            case 4:
                this.variant = 5;
                this.hitWidth = 60;
                this.hitHeight = 60;
                this.boundWidth = 120;
                this.boundHeight = 120;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = null;
                this.frameWidth = 32;
                this.frameHeight = 56;
                this.mass = MathUtil.fromInt(1);
                spawnEffect((byte) 3, x, y);
                break;

            case 5:
                this.variant = 0;
                this.hitWidth = 16;
                this.hitHeight = 16;
                this.boundWidth = 32;
                this.boundHeight = 32;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = GameData.kind5Sprite;
                this.frameWidth = 16;
                this.frameHeight = 16;
                this.mass = MathUtil.fromInt(1);
                // Odd coordinates are rounded up to even before the mover is created, the same
                // rounding spawnChild applies; for example 37, 50 becomes 38, 50.
                if (x % 2 == 1) {
                    x++;
                }
                if (y % 2 == 1) {
                    y++;
                }
                break;

            case 6:
                this.variant = 0;
                this.hitWidth = 9;
                this.hitHeight = 18;
                this.boundWidth = 19;
                this.boundHeight = 18;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = null;
                this.frameWidth = 9;
                this.frameHeight = 18;
                this.mass = MathUtil.fromInt(1);
                break;

            case 7:
                this.variant = 0;
                this.hitWidth = 9;
                this.hitHeight = 13;
                this.boundWidth = 19;
                this.boundHeight = 13;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = null;
                this.frameWidth = 9;
                this.frameHeight = 13;
                this.mass = MathUtil.fromInt(1);
                break;

            case 8:
                this.variant = 0;
                this.hitWidth = 8;
                this.hitHeight = 16;
                this.boundWidth = 16;
                this.boundHeight = 16;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = null;
                this.frameWidth = 8;
                this.frameHeight = 16;
                this.mass = MathUtil.fromInt(1);
                break;

            case 9:
                this.variant = 0;
                this.hitWidth = 15;
                this.hitHeight = 31;
                this.boundWidth = 31;
                this.boundHeight = 31;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = GameData.kind9Sprite;
                this.frameWidth = 15;
                this.frameHeight = 31;
                this.mass = MathUtil.fromInt(1);
                break;

            case 10:
                this.variant = 0;
                this.hitWidth = 14;
                this.hitHeight = 14;
                this.boundWidth = 16;
                this.boundHeight = 16;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = GameData.kind10Sprite;
                this.frameWidth = 14;
                this.frameHeight = 14;
                this.mass = MathUtil.fromInt(1);
                if (x % 2 == 1) {
                    x++;
                }
                if (y % 2 == 1) {
                    y++;
                }
                break;

            case 13:
                this.variant = 2;
                this.hitWidth = 4;
                this.hitHeight = 4;
                this.boundWidth = 8;
                this.boundHeight = 8;
                this.sprite = GameData.kind13Sprite;
                this.frameWidth = 8;
                this.frameHeight = 8;
                this.mass = MathUtil.fromInt(1);
                this.blastDamage = -45;
                break;

            case 12:
                this.variant = 4;
                this.hitWidth = 13;
                this.hitHeight = 16;
                this.boundWidth = 24;
                this.boundHeight = 24;
                this.flags |= 0x20;
                this.sprite = GameData.kind12Sprite;
                this.frameWidth = 8;
                this.frameHeight = 11;
                this.mass = MathUtil.fromInt(1);
                this.drag = MathUtil.parseFixed("0.2");
                // Bit 0x20000 makes paint show the remaining fuse seconds above the sprite, but
                // only while duration is non-zero, so kind 12 with duration 0 shows no countdown.
                this.flags |= 0x20000;
                this.blastDamage = -35;
                break;

            case 14:
                this.variant = 6;
                this.hitWidth = 8;
                this.hitHeight = 8;
                this.boundWidth = 16;
                this.boundHeight = 16;
                this.flags |= 0x20;
                this.sprite = GameData.kind14Sprite;
                this.frameWidth = 8;
                this.frameHeight = 8;
                this.mass = MathUtil.fromInt(1);
                this.drag = MathUtil.parseFixed("0.3");
                // 3000 ms fuse, checked against the time elapsed since startTime in update.
                this.duration = 3000;
                this.flags |= 0x20000;
                this.blastDamage = -45;
                break;

            case 15:
                this.variant = 6;
                this.hitWidth = 8;
                this.hitHeight = 8;
                this.boundWidth = 16;
                this.boundHeight = 16;
                this.flags |= 0x20;
                this.sprite = GameData.kind15Sprite;
                this.frameWidth = 8;
                this.frameHeight = 8;
                this.mass = MathUtil.fromInt(1);
                this.drag = MathUtil.parseFixed("0.5");
                this.duration = 3000;
                this.flags |= 0x20000;
                this.blastDamage = -90;
                break;

            case 16:
                this.variant = 6;
                this.hitWidth = 8;
                this.hitHeight = 8;
                this.boundWidth = 16;
                this.boundHeight = 16;
                this.flags |= 0x20;
                this.sprite = GameData.kind16Sprite;
                this.frameWidth = 8;
                this.frameHeight = 8;
                this.mass = MathUtil.fromInt(1);
                this.drag = MathUtil.parseFixed("0.2");
                this.duration = 3000;
                this.flags |= 0x20000;
                this.blastDamage = -15;
                break;

            case 17:
                this.variant = 2;
                this.hitWidth = 3;
                this.hitHeight = 3;
                this.boundWidth = 6;
                this.boundHeight = 6;
                this.flags |= 0x20;
                this.sprite = GameData.kind17Sprite;
                this.frameWidth = 3;
                this.frameHeight = 3;
                this.mass = MathUtil.fromInt(1);
                this.blastDamage = -15;
                break;

            case 18:
                this.variant = 6;
                this.hitWidth = 8;
                this.hitHeight = 8;
                this.boundWidth = 16;
                this.boundHeight = 16;
                this.flags |= 0x20;
                this.sprite = GameData.kind18Sprite;
                this.frameWidth = 8;
                this.frameHeight = 8;
                this.mass = MathUtil.fromInt(1);
                this.drag = MathUtil.parseFixed("0.6");
                // 5000 ms fuse for the parent. The bomblets created from it get duration 0 and
                // variant 2 and wait for impact instead.
                this.duration = 5000;
                this.flags |= 0x20000;
                this.blastDamage = -60;
                break;

            case 19:
                this.variant = 4;
                this.hitWidth = 4;
                this.hitHeight = 4;
                this.boundWidth = 9;
                this.boundHeight = 9;
                this.flags |= 0x20;
                this.sprite = GameData.kind19Sprite;
                this.frameWidth = 4;
                this.frameHeight = 9;
                this.mass = MathUtil.fromInt(1);
                this.duration = 5000;
                this.flags |= 0x20000;
                this.blastDamage = -70;
                break;

            case 20:
                this.variant = 2;
                this.hitWidth = 11;
                this.hitHeight = 11;
                this.boundWidth = 22;
                this.boundHeight = 22;
                this.flags |= 0x20;
                this.sprite = GameData.kind20Sprite;
                this.frameWidth = 11;
                this.frameHeight = 11;
                this.mass = MathUtil.fromInt(1);
                // Short 500 ms first phase; update later raises duration to 10000 for the second
                // phase.
                this.duration = 500;
                this.blastDamage = -45;
                break;

            case 21:
                this.variant = 4;
                this.hitWidth = 10;
                this.hitHeight = 22;
                this.boundWidth = 20;
                this.boundHeight = 23;
                this.flags |= 0x20;
                this.sprite = GameData.kind21Sprite;
                this.frameWidth = 10;
                this.frameHeight = 22;
                this.mass = MathUtil.fromInt(1);
                this.blastDamage = -35;
                break;

            case 22:
                this.variant = 0;
                // The carrier has zero width and tiny bounds. It has no mass set, so its mass
                // stays 0.
                this.hitWidth = 0;
                this.hitHeight = 20;
                this.boundWidth = 1;
                this.boundHeight = 1;
                this.flags |= 0x20;
                this.flags |= 0x40;
                this.sprite = GameData.kind22Sprite;
                this.frameWidth = 8;
                this.frameHeight = 20;
                break;

            case 23:
                this.variant = 2;
                this.hitWidth = 6;
                this.hitHeight = 8;
                this.boundWidth = 12;
                this.boundHeight = 16;
                this.flags |= 0x20;
                this.sprite = GameData.kind23Sprite;
                this.frameWidth = 6;
                this.frameHeight = 8;
                this.mass = MathUtil.fromInt(1);
                this.blastDamage = -40;
                break;
        }
        // These are x and y after any even rounding applied for kinds 5 and 10.
        Vec2 startPos = new Vec2(MathUtil.fromInt(x), MathUtil.fromInt(y));
        this.physics = new WormMover(displayRef, dataRef, startPos, this.mass);
    }

    /**
     * Redraws the name bubble and the level box into their off-screen images from label, value and
     * colorIndex. Only the worm constructor creates those images, and the second constructor
     * leaves them null. After value changes, the level box shows the old number until this runs
     * again.
     */
    public final void renderLabels() {
        String text = this.label;
        // Worked example for a 20-pixel label: textWidth is 19. The black outline is 21 by 10 at
        // (1, 1), the colour fill is 20 by 9 at (2, 2), and the outer outline is 23 by 12 from the
        // image corner.
        int textWidth = (GameData.font.textWidth(text) - 1);
        this.bubbleGraphics.setColor(0);
        this.bubbleGraphics.drawRect(1, 1, textWidth + 2, 10);
        this.bubbleGraphics.setColor(GameData.colors[this.colorIndex]);
        this.bubbleGraphics.fillRect(2, 2, textWidth + 1, 9);
        this.bubbleGraphics.drawRect(0, 0, textWidth + 4, 12);
        GameData.font.drawString(this.bubbleGraphics, text, 2, 2);
        // The value is turned into text and centred in the 18-pixel box; a 7-pixel number starts
        // at x 9 - 3 = 6.
        String lvlStr = new StringBuffer().append("").append(this.value).toString();
        int lvlWidth = GameData.font.textWidth(lvlStr);
        this.levelGraphics.setColor(0);
        // The box gets a black background first, then the team colour behind the digits only, then
        // the digits, and the outline last.
        this.levelGraphics.fillRect(1, 1, (this.levelImage.getWidth() - 1), 9);
        this.levelGraphics.setColor(GameData.colors[this.colorIndex]);
        this.levelGraphics.fillRect((this.levelImage.getWidth() >> 1) - (lvlWidth >> 1), 2, lvlWidth, 7);
        GameData.font.drawString(this.levelGraphics, lvlStr, (this.levelImage.getWidth() >> 1) - (lvlWidth >> 1), 2);
        this.levelGraphics.drawRect(0, 0, this.levelImage.getWidth() - 1, 10);
    }

    /**
     * Draws one actor for the current frame. The layers are the explosion disc, an off-screen
     * marker, the sprite cell (mirrored by row when facing left) and the aim overlay for idle
     * worms. Last comes either the worm's labels or a projectile's fuse countdown. savedClipW and
     * savedClipH reset the clip to the full area after the sprite is drawn. The row offset added
     * to frame for facing left stays in the field until update assigns frame again.
     */
    public final void paint(Graphics g, int savedClipW, int savedClipH) {
        if ((this.flags & 1) == 1) {
            this.facing = 1;
        } else {
            this.facing = 0;
        }
        if (this.kind == 2 || this.kind == 3 || this.kind == 4) {
            paintRing(g);
        }
        // Bit 0x80 adds a white tick at the screen edge plus a distance number. Past the right
        // edge the number is the x position minus 768, so x 800 shows 32; past the left edge it is
        // minus x, so -40 shows 40.
        if ((this.flags & 0x80) == 128) {
            if (this.screenX > Display.screenWidth) {
                g.setColor(16777215);
                String arrow = new StringBuffer().append("").append(MathUtil.toInt(this.physics.position.x) - 768).toString();
                g.drawLine(Display.screenWidth - 5, this.screenY, Display.screenWidth, this.screenY);
                this.gameData.drawText(g, Display.screenWidth - 18, this.screenY - 6, arrow, 16777215, false);
            }
            if (this.screenX < 0) {
                g.setColor(16777215);
                g.drawLine(0, this.screenY, 5, this.screenY);
                String arrow = new StringBuffer().append("").append(-MathUtil.toInt(this.physics.position.x)).toString();
                this.gameData.drawText(g, 5, this.screenY - 6, arrow, 16777215, false);
            }
        }
        if (this.sprite != null) {
            // The mirrored row is skipped in damage mode, and worms in states 4, 5 and 10 reset
            // facing to 0, so those animations are drawn unmirrored.
            if (this.facing != 0 && (this.flags & 0x200000) != 2097152) {
                if (this.kind == 0) {
                    if (this.state == 4 || this.state == 5 || this.state == 10) {
                        this.facing = 0;
                    } else {
                        this.frame += this.sprite.columns;
                    }
                } else {
                    this.frame += this.sprite.columns;
                }
            }
            this.sprite.drawFrame(g, this.frame, this.screenX, this.screenY);
            if (this.kind == 0) {
                // The aim is drawn only in states 0, 11, 12 and 13, and only while bit 0x2000 is
                // clear.
                switch (this.state) {
                    case 0:
                    case 11:
                    case 12:
                    case 13:
                        if ((this.flags & 0x2000) != 8192) {
                            paintAim(g);
                            break;
                        }
                }
            }
            // Resets the clip to the full savedClipW by savedClipH area once the sprite and aim
            // are drawn.
            g.setClip(0, 0, savedClipW, savedClipH);
        }
        // Labels apply only to worms that are neither dying (0x400) nor dead (0x800). Other actors
        // fall through to the fuse countdown branch.
        if (this.kind == 0 && (this.flags & 0x400) != 1024 && (this.flags & 0x800) != 2048) {
            // In damage mode (0x200000) the worm shows its last damage instead of the name and level
            // bubbles.
            if ((this.flags & 0x2000) == 8192 || this.sprite == null) {
                return;
            }
            if ((this.flags & 0x200000) == 2097152) {
                this.gameData.drawText(g, this.screenX - 5, this.screenY - 13, new StringBuffer().append("").append(this.lastDamage).toString(), 16777215, false);
            } else {
                // labelMode 0 shows both bubble and level box, 1 only the level box and 2 only the
                // bubble; any other value shows neither. Both images are centred on screenX + 10,
                // the bubble 26 pixels above screenY and the box 11 above.
                if (GameData.labelMode == 0 || GameData.labelMode == 2) {
                    g.drawImage(this.bubbleImage, (this.screenX + 10) - (this.bubbleImage.getWidth() >> 1), this.screenY - 26, 0);
                }
                if (GameData.labelMode != 0 && GameData.labelMode != 1) {
                    return;
                }
                g.drawImage(this.levelImage, (this.screenX + 10) - (this.levelImage.getWidth() >> 1), this.screenY - 11, 0);
            }
        } else if (this.duration != 0 && this.sprite != null && (this.flags & 0x20000) == 131072) {
            // Remaining fuse time in seconds
            String ttlText = new StringBuffer().append("").append(((this.duration + 1) - ((System.currentTimeMillis() - GameData.baseTime) - this.startTime)) / 1000L).toString();
            // With duration 3000 and 1200 ms elapsed, (3001 - 1200) / 1000 is 1, so the count runs
            // 3, 2, 1, 0 as the fuse burns. The text is centred over half a sprite cell, moved 4
            // pixels left, 13 pixels above screenY.
            int ttlWidth = GameData.font.textWidth(ttlText);
            this.gameData.drawText(g, (this.screenX + (this.sprite.cellWidth >> 1)) - (ttlWidth >> 1) - 4, this.screenY - 13, ttlText, 16777215, false);
        }
    }

    /**
     * Draws the weapon held by the active worm of the active team, and only when bit 0x4000 is
     * set. The team's currentWeapon picks the sprite and the offsets, and a weapon without a case
     * draws nothing. Some weapons use a directional aim sheet chosen by angle; others reuse the
     * projectile's own sheet.
     */
    private void paintAim(Graphics g) {
        if ((this.flags & 0x4000) != 16384) {
            return;
        }
        BitmapFont aimSprite = null;
        this.aimFrame = 0;
        if (this.teamIndex == GameScreen.activeTeam && this.wormIndex == GameData.teams[GameScreen.activeTeam].activeIndex) {
            int dx = 0;
            int dy = 0;
            // Angle bands map to aim cells: -90 to -54 gives 4, up to -18 gives 3, up to 18 gives
            // 2, up to 54 gives 1 and above 54 gives 0. An angle of 30 passes the > 18 test but
            // not > 54, so it gets cell 1; angles below -90 keep cell 0.
            if (GameScreen.aimAngle >= -90) {
                this.aimFrame = 4;
            }
            if (GameScreen.aimAngle > -54) {
                this.aimFrame = 3;
            }
            if (GameScreen.aimAngle > -18) {
                this.aimFrame = 2;
            }
            if (GameScreen.aimAngle > 18) {
                this.aimFrame = 1;
            }
            if (GameScreen.aimAngle > 54) {
                this.aimFrame = 0;
            }
            switch (GameData.teams[GameScreen.activeTeam].currentWeapon) {
                case 7:
                case 9:
                    aimSprite = GameData.weapon7AimSprite;
                    dy = 5;
                    if (this.facing != 0) {
                        dx = -4;
                        // Facing left moves to the mirrored row by adding the column count, and
                        // the sprite is shifted 4 pixels left.
                        this.aimFrame += aimSprite.columns;
                    }
                    break;

                case 26:
                    aimSprite = GameData.weapon26AimSprite;
                    dy = 5;
                    if (this.facing != 0) {
                        dx = -4;
                        this.aimFrame += aimSprite.columns;
                    }
                    break;

                case 18:
                    dy = 8;
                    aimSprite = GameData.kind15Sprite;
                    if (this.facing != 0) {
                        dx = 5;
                        // For projectile sheets, facing left mirrors the cell across the row; with
                        // 5 columns, cell 1 becomes 4.
                        this.aimFrame = (byte) ((aimSprite.columns - this.aimFrame));
                    }
                    break;

                case 15:
                    dy = 8;
                    aimSprite = GameData.kind16Sprite;
                    if (this.facing != 0) {
                        dx = 3;
                        this.aimFrame = (byte) ((aimSprite.columns - this.aimFrame));
                    }
                    break;

                case 17:
                    dy = 8;
                    aimSprite = GameData.kind18Sprite;
                    if (this.facing != 0) {
                        dx = 3;
                        this.aimFrame = (byte) ((aimSprite.columns - this.aimFrame));
                    }
                    break;

                case 14:
                    dy = 8;
                    aimSprite = GameData.kind14Sprite;
                    if (this.facing != 0) {
                        dx = 3;
                        this.aimFrame = (byte) ((aimSprite.columns - this.aimFrame));
                    }
                    break;

                // This weapon always uses cell 0, placed 8 pixels right rather than 3 when facing
                // left.
                case 39:
                    dy = 8;
                    dx = 3;
                    aimSprite = GameData.kind19Sprite;
                    this.aimFrame = 0;
                    if (this.facing != 0) {
                        dx = 8;
                    }
                    break;

                case 2:
                    this.aimFrame = 0;
                    aimSprite = GameData.weapon2AimSprite;
                    if (this.facing != 0) {
                        dx = -4;
                    }
                    break;

                case 40:
                    aimSprite = GameData.kind12Sprite;
                    dy = 10;
                    this.aimFrame = 0;
                    if (this.facing != 0) {
                        dx = 4;
                    }
                    break;
            }
            if (aimSprite != null) {
                aimSprite.drawFrame(g, this.aimFrame, this.screenX + dx, this.screenY + dy);
            }
        }
    }

    /**
     * Switches the worm state machine and restarts its animation at step 0. Once in state 99,
     * setState never leaves it. A dying (0x400) or dead (0x800) worm ignores the call. Asking for
     * the current state keeps animIndex, so calling this on every tick does not restart the
     * animation. Code that must move on while those bits are set assigns state directly.
     */
    public final void setState(int state) {
        if (this.state == 99) {
            return;
        }
        if ((this.flags & 0x400) != 1024 && (this.flags & 0x800) != 2048 && this.state != state) {
            this.animIndex = 0;
            this.state = state;
        }
    }

    /**
     * Advances this actor by one tick. An actor whose pixel y reaches LevelMap.groundy is retired
     * first: it gets bits 8, 0x20 and 0x40 and loses its value and sprite. A worm is also reported
     * to the battle screen and put in state 5. Otherwise the kind's state machine runs. listener
     * receives the actors spawned by the worm teleport and by kinds 16 and 18, and a null listener
     * drops them.
     */
    public final void update(EntityListener listener) {
        // Pixel coordinates for the kill line test and for spawnChild, taken before this tick's
        // state code moves anything.
        int posX = MathUtil.toInt(this.physics.position.x);
        int posY = MathUtil.toInt(this.physics.position.y);
        // The kill line is skipped for kinds 5, 10 and 11 and for worms already dead (0x800).
        if (posY >= LevelMap.groundy && this.kind != 11 && (this.flags & 0x800) != 2048 && this.kind != 5 && this.kind != 10) {
            this.flags |= 8;
            this.flags |= 0x20;
            this.flags |= 0x40;
            // -4097 clears bit 0x1000.
            this.flags &= -4097;
            if (this.kind == 0) {
                // pendingDamage briefly holds the negative of the lost value so notifyDeath can read it.
                // It is reset to 0 right after.
                this.pendingDamage = -this.value;
                this.display.battleScreen.notifyDeath(this, this.teamIndex);
                setState(5);
            }
            this.pendingDamage = 0;
            this.value = 0;
            this.sprite = null;
            // Both paths return, so no state code runs on the tick an actor is retired.
            if (GameData.soundOn) {
                this.gameData.sound.stopAndPlay(13);
                return;
            }
            return;
        }
        // -32769 clears 0x8000; each busy state below sets it again.
        this.flags &= -32769;
        switch (this.kind) {
            case 0:
                // Bit 0x200 starts state 3 for a worm that is neither dying, dead, nor carrying
                // the 0x10000 bit that state 9 sets. State 3 clears 0x200 once the worm comes to
                // rest.
                if ((this.flags & 0x200) == 512 && (this.flags & 0x400) != 1024 && (this.flags & 0x800) != 2048 && (this.flags & 0x10000) != 65536) {
                    setState(3);
                }
                // -2097153 clears 0x200000, the damage-display mode. Only state 16 sets it again,
                // so the damage shows only while in that state.
                this.flags &= -2097153;
                switch (this.state) {
                    case 0:
                        // State 0 is a one-frame idle loop; a frameLimit of 0 forces animIndex
                        // back to 0.
                        this.frameLimit = 0;
                        if (this.animIndex > this.frameLimit) {
                            this.animIndex = 0;
                        }
                        this.frame = GameData.idleFrames[this.animIndex];
                        return;

                    case 15:
                        // State 15 runs in 80 ms steps. Steps 0 and 1 show frame 20, and step 2
                        // sets an upward velocity of 160. Later steps show frame 21 and, while
                        // still rising, spawn three particles every 20 ms. Only after step 2 does
                        // bit 2 return the worm to state 0.
                        this.flags |= 0x8000;
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        if (this.animIndex < 2) {
                            this.frame = 20;
                            return;
                        } else {
                            if (this.animIndex == 2) {
                                // This runs on every tick while animIndex is 2, so the launch
                                // speed is held for a full 80 ms step.
                                this.physics.velocity.y = MathUtil.fromInt(-160);
                                return;
                            } else {
                                this.frame = 21;
                                if (this.physics.velocity.y < 0) {
                                    this.shotTimer = (int) (this.shotTimer + this.display.frameTime);
                                    if (this.shotTimer > 20) {
                                        this.shotTimer = 0;
                                        int effectX = MathUtil.toInt(this.physics.position.x);
                                        if (this.facing == 0) {
                                            // When facing is 0, the particle origin moves half a
                                            // sprite cell left.
                                            effectX -= this.sprite.cellWidth >> 1;
                                        }
                                        int effectY = MathUtil.toInt(this.physics.position.y);
                                        int zDir = 0;
                                        // A zRnd of 0 gives direction 1, 1 gives -1, and any other
                                        // result leaves 0. The three puffs differ only in their
                                        // last argument: 0, 50 and 100.
                                        int zVel = this.gameData.randomRange(0, 1);
                                        int zRnd = this.gameData.randomRange(0, 2);
                                        if (zRnd == 0) {
                                            zDir = 1;
                                        } else if (zRnd == 1) {
                                            zDir = -1;
                                        }
                                        this.gameData.particles.spawn((byte) 4, effectX, effectY, zDir, zVel, 0);
                                        int zDir2 = 0;
                                        int zVel2 = this.gameData.randomRange(0, 1);
                                        int zRnd2 = this.gameData.randomRange(0, 2);
                                        if (zRnd2 == 0) {
                                            zDir2 = 1;
                                        } else if (zRnd2 == 1) {
                                            zDir2 = -1;
                                        }
                                        this.gameData.particles.spawn((byte) 4, effectX, effectY, zDir2, zVel2, 50);
                                        int zDir3 = 0;
                                        int zVel3 = this.gameData.randomRange(0, 1);
                                        int zRnd3 = this.gameData.randomRange(0, 2);
                                        if (zRnd3 == 0) {
                                            zDir3 = 1;
                                        } else if (zRnd3 == 1) {
                                            zDir3 = -1;
                                        }
                                        this.gameData.particles.spawn((byte) 4, effectX, effectY, zDir3, zVel3, 100);
                                    }
                                }
                            }
                        }
                        if ((this.flags & 2) == 2) {
                            setState(0);
                            return;
                        }
                        return;

                    case 99:
                        // State 99 cannot be left through setState. Each time bit 2 is set, the
                        // state clears that bit, restarts the animation and relaunches at speed 60
                        // and angle 90; setVelocity turns that into a straight upward velocity.
                        // Between launches the animation holds on step 2.
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        if ((this.flags & 2) == 2) {
                            this.flags &= -3;
                            this.animIndex = 0;
                            setVelocity(MathUtil.fromInt(60), MathUtil.fromInt(90));
                        }
                        this.frameLimit = 2;
                        if (this.animIndex > this.frameLimit) {
                            this.animIndex = 2;
                        }
                        this.frame = GameData.stunFrames[this.animIndex];
                        return;

                    // State 10 plays eight dizzy frames (steps 0 to 7), then plays sound 15 and
                    // returns to state 0.
                    case 10:
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.flags |= 0x8000;
                        this.frameLimit = 7;
                        if (this.animIndex > this.frameLimit) {
                            if (GameData.soundOn) {
                                this.gameData.sound.playEffect(15);
                            }
                            this.animIndex = 0;
                            setState(0);
                        }
                        this.frame = GameData.dizzyFrames[this.animIndex];
                        return;

                    case 11:
                        // First teleport stage: after four 80 ms steps the worm enters state 12,
                        // its sprite hidden and bit 0x40 set.
                        this.flags |= 0x8000;
                        this.frameLimit = 3;
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        if (this.animIndex > this.frameLimit) {
                            setState(12);
                            this.sprite = null;
                            this.flags |= 0x40;
                        }
                        this.frame = 0;
                        return;

                    case 12:
                        // State 12 keeps the worm hidden and moves it on step 2. After step 8 it
                        // enters state 13 and clears 0x4000, so no aim is drawn. It also spawns a
                        // kind 9 actor at the new position through the listener.
                        this.flags |= 0x8000;
                        this.frameLimit = 8;
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        if (this.animIndex == 2) {
                            // teleportX and teleportY are assigned straight to the fixed-point
                            // position, so they must already be in fixed-point units.
                            this.physics.position.x = this.teleportX;
                            this.physics.position.y = this.teleportY;
                        }
                        if (this.animIndex > this.frameLimit) {
                            setState(13);
                            this.flags &= -16385;
                            Actor drop = new Actor(this.display, this.gameData, 9, MathUtil.toInt(this.physics.position.x), MathUtil.toInt(this.physics.position.y), 0, (byte) 0);
                            if (listener != null) {
                                listener.addObject(drop);
                            }
                        }
                        this.frame = 0;
                        return;

                    case 13:
                        // State 13 plays sound 19 on its first step, restores the worm sheet and
                        // clears 0x40 at step 3, and returns to idle after step 5.
                        this.flags |= 0x8000;
                        this.frameLimit = 5;
                        if (this.animIndex == 0 && GameData.soundOn) {
                            this.gameData.sound.stopAndPlay(19);
                        }
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        if (this.animIndex == 3) {
                            this.sprite = GameData.wormSprite;
                            this.flags &= -65;
                        }
                        if (this.animIndex > this.frameLimit) {
                            setState(0);
                        }
                        this.frame = 0;
                        return;

                    case 1:
                        // Walking sets a horizontal speed of 30 toward the facing side on every
                        // tick, negative when bit 1 is set, and loops six walk frames.
                        this.flags |= 0x8000;
                        if ((this.flags & 1) == 1) {
                            this.physics.velocity.x = -MathUtil.fromInt(30);
                        } else {
                            this.physics.velocity.x = MathUtil.fromInt(30);
                        }
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.frameLimit = 5;
                        if (this.animIndex > this.frameLimit) {
                            this.animIndex = 0;
                        }
                        this.frame = GameData.walkFrames[this.animIndex];
                        return;

                    case 2:
                        // Worms with a teamIndex of 4 or more stop, get bit 2 set and return to
                        // idle at once. Others loop three frames until bit 2 appears.
                        if (this.teamIndex >= 4) {
                            setVelocity(MathUtil.fromInt(0), MathUtil.fromInt(0));
                            this.flags |= 2;
                            setState(0);
                            return;
                        }
                        this.flags |= 0x8000;
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.frameLimit = 2;
                        if (this.animIndex > this.frameLimit) {
                            this.animIndex = 0;
                        }
                        this.frame = GameData.lookFrames[this.animIndex];
                        if ((this.flags & 2) == 2) {
                            setState(0);
                            return;
                        }
                        return;

                    case 3:
                        // State 3 is entered through bit 0x200. While bit 2 is clear, the worm
                        // faces its direction of horizontal motion and loops eight climb frames.
                        // Once bit 2 is set it shows the idle frame. When both rounded velocity
                        // components are 0 and bit 2 is set, it clears 0x200 and goes to state 4
                        // if value is 0 or less, otherwise to state 0.
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.flags &= -65537;
                        this.flags |= 0x8000;
                        if ((this.flags & 2) != 2) {
                            if (MathUtil.toInt(this.physics.velocity.x) <= 0) {
                                this.flags |= 1;
                            } else {
                                this.flags &= -2;
                            }
                            // turnTimer grows by windSpeed times (sign(vx) + 150) on each tick.
                            // With zero or negative wind it never exceeds 80, so the frame only
                            // advances at the 80 ms steps above.
                            this.turnTimer += MathUtil.toInt(MathUtil.multiply(MathUtil.fromInt(this.display.battleScreen.windSpeed), MathUtil.add(MathUtil.sign(this.physics.velocity.x), MathUtil.parseFixed("150"))));
                            if (this.turnTimer > 80) {
                                this.animIndex++;
                                this.turnTimer = 0;
                            }
                            if (this.animIndex > 7) {
                                this.animIndex = 0;
                            }
                            this.frame = GameData.climbFrames[this.animIndex];
                        } else {
                            this.frameLimit = 0;
                            if (this.animIndex > this.frameLimit) {
                                this.animIndex = 0;
                            }
                            this.frame = GameData.idleFrames[this.animIndex];
                        }
                        if (MathUtil.toInt(this.physics.velocity.x) == 0 && MathUtil.toInt(this.physics.velocity.y) == 0 && (this.flags & 2) == 2) {
                            this.flags &= -513;
                            if (this.value <= 0) {
                                this.flags |= 8;
                                setState(4);
                                return;
                            }
                            setState(0);
                            return;
                        }
                        return;

                    case 4:
                        // Dying swaps in the dying sheet and sets 0x400, so setState is ignored
                        // from here on; the animation runs 14 steps.
                        this.pendingDamage = 0;
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.flags |= 0x8000;
                        this.sprite = GameData.dyingWormSprite;
                        this.frameWidth = 15;
                        this.frameHeight = 31;
                        this.flags |= 0x400;
                        this.frameLimit = 13;
                        if (this.animIndex == 8 && this.moveTimer == 0) {
                            // The gravestone explosion fires once, on the update that reaches
                            // animation step 8, 15 pixels above the position plus 10.
                            spawnChild(MathUtil.toInt(this.physics.position.x), (MathUtil.toInt(this.physics.position.y) - 15) + 10, (byte) 2);
                            if (GameData.soundOn) {
                                this.gameData.sound.stopAndPlay(7);
                            }
                        }
                        // setState would be refused because 0x400 is set, so the state and the
                        // last step, 13, are assigned directly.
                        if (this.animIndex > this.frameLimit) {
                            this.state = 5;
                            this.animIndex = 13;
                        }
                        this.frame = GameData.spinFrames[this.animIndex];
                        return;

                    case 5:
                        // The dead worm sets bit 0x800, clears 0x8000 and 0x40, and holds the last
                        // dying frame.
                        this.pendingDamage = 0;
                        this.flags &= -32769;
                        this.flags |= 2048;
                        this.flags &= -65;
                        this.frame = GameData.spinFrames[13];
                        return;

                    case 6:
                        // State 6 loops the same three look frames as state 2 until bit 2 is set.
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.flags |= 0x8000;
                        this.frameLimit = 2;
                        if (this.animIndex > this.frameLimit) {
                            this.animIndex = 0;
                        }
                        this.frame = GameData.lookFrames[this.animIndex];
                        if ((this.flags & 2) == 2) {
                            setState(0);
                            return;
                        }
                        return;

                    case 7:
                        // State 7 loops climb frames until bit 2 is set; state 8 then chooses the
                        // next state from the frame the loop ended on.
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.flags |= 0x8000;
                        this.frameLimit = 7;
                        if (this.animIndex > this.frameLimit) {
                            this.animIndex = 0;
                        }
                        this.frame = GameData.climbFrames[this.animIndex];
                        if ((this.flags & 2) == 2) {
                            setState(8);
                            return;
                        }
                        return;

                    case 8:
                        this.flags |= 0x8000;
                        // A last frame below 7 leads to state 9; any other leads to the dizzy
                        // state 10.
                        if (this.frame < 7) {
                            setState(9);
                            return;
                        } else {
                            setState(10);
                            return;
                        }
                    case 9:
                        // State 9 sets 0x10000, which keeps bit 0x200 from starting state 3. It
                        // faces the direction of travel and loops four frames. This branch never
                        // changes state itself.
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.flags |= 0x8000;
                        this.flags |= 0x10000;
                        this.frameLimit = 3;
                        if (MathUtil.toInt(this.physics.velocity.x) <= 0) {
                            this.flags |= 1;
                        } else {
                            this.flags &= -2;
                        }
                        if (this.animIndex > this.frameLimit) {
                            this.animIndex = 0;
                        }
                        this.frame = GameData.dropFrames[this.animIndex];
                        // Dust handling starts only once bit 2 is set or the rounded vertical
                        // speed has dropped below 10.
                        if ((this.flags & 2) != 2 && MathUtil.toInt(this.physics.velocity.y) >= 10) {
                            return;
                        }
                        // dustArmed acts as a one-shot latch, so one landing makes one dust puff.
                        // It re-arms only after a frame with no fast horizontal slide.
                        if (this.dustArmed) {
                            if (MathUtil.toInt(this.physics.velocity.x) < -10 || MathUtil.toInt(this.physics.velocity.x) > 10) {
                                this.gameData.particles.spawn((byte) 0, MathUtil.toInt(this.physics.position.x), MathUtil.toInt(this.physics.position.y) - 4, 0, -1, 1500);
                                this.dustArmed = false;
                                return;
                            }
                            return;
                        }
                        this.dustArmed = MathUtil.toInt(this.physics.velocity.x) >= -10 && MathUtil.toInt(this.physics.velocity.x) <= 10;
                        return;

                    case 14:
                        // State 14 shows the look frames while vy is 0 or positive and the eight
                        // fall frames while vy is negative, returning to idle when bit 2 is set.
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.flags |= 0x8000;
                        if (MathUtil.toInt(this.physics.velocity.y) >= 0) {
                            this.frameLimit = 2;
                            if (this.animIndex > this.frameLimit) {
                                this.animIndex = 0;
                            }
                            this.frame = GameData.lookFrames[this.animIndex];
                        } else {
                            this.frameLimit = 7;
                            if (this.animIndex > this.frameLimit) {
                                this.animIndex = 0;
                            }
                            this.frame = GameData.fallFrames[this.animIndex];
                        }
                        if ((this.flags & 2) == 2) {
                            setState(0);
                            return;
                        }
                        return;

                    case 16:
                        // Damage mode is turned on again on each tick here; the clear earlier in
                        // this update keeps it off in every other state.
                        this.flags |= 0x8000;
                        this.flags |= 0x200000;
                        return;

                    default:
                        return;
                }
            case 1:
                switch (this.state) {
                    case 0:
                        // A kind 1 shot waits for impact bit 4 or bit 0x80, explodes once, then
                        // waits for 0x800 before its final state 3.
                        this.flags |= 0x8000;
                        if ((this.flags & 4) == 4 || (this.flags & 0x80) == 128) {
                            this.state = 1;
                            return;
                        }
                        return;

                    case 1:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        // The blast point is clamped to x 0..765 and y >= 0, so a shot past the
                        // side or top still explodes at the edge; x 800 becomes 765, which
                        // spawnChild rounds to 766.
                        if (posX < 0) {
                            posX = 0;
                        }
                        if (posX > 765) {
                            posX = 765;
                        }
                        if (posY < 0) {
                            posY = 0;
                        }
                        spawnChild(posX, posY, (byte) 2);
                        this.state = 2;
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 3;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            case 2:
            case 3:
            case 4:
                switch (this.state) {
                    // Explosion actors advance one frame per tick. Bit 0x200 is set on ticks that
                    // begin at frame 2 or later. The tick that moves frame from 5 to 6 sets bit 8
                    // and state 1, six ticks in all. paintRing draws the disc only for frames 0 to
                    // 3.
                    case 0:
                        this.flags |= 0x8000;
                        if (this.frame >= 2) {
                            this.flags |= 512;
                        }
                        this.frame = (byte) (this.frame + 1);
                        if (this.frame > 5) {
                            this.flags |= 8;
                            this.state = 1;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            // Kind 5 has no behaviour here; like kind 10, it is exempt from the kill line.
            case 5:
                return;

            case 22:
                switch (this.state) {
                    case 0:
                        // Kind 22 crosses the map dropping up to five kind 23 bombs. Bit 4 sets
                        // state 1, which explodes it on the next tick. It leaves through state 2
                        // with bit 8 once x passes 968 going right or -200 going left.
                        this.flags |= 0x8000;
                        if ((this.flags & 4) == 4) {
                            this.state = 1;
                        }
                        // Drop a bomb once the horizontal travel during the fall reaches the target
                        if (this.physics.velocity.x > 0) {
                            this.frame = 0;
                            if (this.physics.position.x > MathUtil.fromInt(968)) {
                                this.flags |= 8;
                                setState(2);
                            }
                            int bombSpeed = MathUtil.fromInt(100);
                            // p is twice the height from the carrier down to targetY, plus
                            // gravity.y, and lead is bombSpeed times the square root of p. If that
                            // root comes out at 2, lead is 200 and bombs start dropping once x
                            // passes targetX - 300.
                            int p = MathUtil.add(MathUtil.multiply(MathUtil.fromInt(2), MathUtil.fromInt(GameScreen.targetY) - this.physics.position.y), EntityListener.gravity.y);
                            int lead = MathUtil.toInt(MathUtil.multiply(bombSpeed, MathUtil.sqrt(p)));
                            int releaseX = GameScreen.targetX - (lead + 100);
                            this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                            // Bombs are released at most one per 80 ms and five in total. Each
                            // starts at y 10 moving in the carrier's direction, and the third
                            // (hits 2) becomes the camera target.
                            if (this.moveTimer > 80 && this.hits < 5 && MathUtil.toInt(this.physics.position.x) > releaseX) {
                                this.moveTimer = 0;
                                Actor bomb = new Actor(this.display, this.gameData, 23, MathUtil.toInt(this.physics.position.x), 10, 1, (byte) 0);
                                bomb.physics.velocity.x = bombSpeed;
                                if (this.hits == 2) {
                                    GameScreen.cameraTarget = bomb;
                                }
                                this.display.battleScreen.spriteManager.addObject(bomb);
                                this.hits++;
                            }
                        } else {
                            this.frame = 1;
                            if (this.physics.position.x < MathUtil.fromInt(-200)) {
                                this.flags |= 8;
                                setState(2);
                            }
                            int bombSpeed = MathUtil.fromInt(-100);
                            int p = MathUtil.add(MathUtil.multiply(MathUtil.fromInt(2), MathUtil.fromInt(GameScreen.targetY) - this.physics.position.y), EntityListener.gravity.y);
                            int lead = MathUtil.toInt(MathUtil.multiply(bombSpeed, MathUtil.sqrt(p)));
                            // This is the mirror for leftward flight: a lead of -200 gives
                            // releaseX = targetX + 300, and bombs drop while x is below it.
                            int releaseX = GameScreen.targetX - (lead - 100);
                            this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                            if (this.moveTimer > 80 && this.hits < 5 && MathUtil.toInt(this.physics.position.x) < releaseX) {
                                this.moveTimer = 0;
                                Actor bomb = new Actor(this.display, this.gameData, 23, MathUtil.toInt(this.physics.position.x), 10, 1, (byte) 0);
                                bomb.physics.velocity.x = bombSpeed;
                                if (this.hits == 2) {
                                    GameScreen.cameraTarget = bomb;
                                }
                                this.display.battleScreen.spriteManager.addObject(bomb);
                                this.hits++;
                            }
                        }
                        return;

                    case 1:
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 4);
                        setState(2);
                        return;

                    default:
                        return;
                }
            case 23:
                switch (this.state) {
                    // A kind 23 bomb faces its direction of travel and trails particles. On bit 4
                    // it explodes once with sound 2, which is not restarted while already playing,
                    // then waits for 0x800.
                    case 0:
                        this.flags |= 0x8000;
                        if (this.physics.velocity.x > 0) {
                            this.frame = 0;
                        } else {
                            this.frame = 1;
                        }
                        emitParticles((byte) 1);
                        if ((this.flags & 4) == 4) {
                            this.state = 1;
                            return;
                        }
                        return;

                    case 1:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        if (GameData.soundOn && !this.gameData.sound.isEffectPlaying(2)) {
                            this.gameData.sound.stopAndPlay(2);
                        }
                        spawnChild(posX, posY, (byte) 2);
                        this.state = 2;
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 3;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            case 21:
                switch (this.state) {
                    case 0:
                        // Kind 21 waits for bit 0x200, then explodes once with explosion kind 4.
                        if ((this.flags & 512) == 512) {
                            setState(1);
                            return;
                        }
                        return;

                    case 1:
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 4);
                        setState(2);
                        return;

                    default:
                        return;
                }
            case 6:
                switch (this.state) {
                    case 0:
                        // Kinds 6, 7 and 8 spend four 80 ms steps without a sprite, then get their
                        // sheet and rest in state 1 with variant 3 and 0x40 cleared. Bit 0x8000 is
                        // dropped once bit 2 is set. State 2 explodes the object with kind 4, but
                        // this branch never enters it.
                        this.flags |= 0x8000;
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.frameLimit = 3;
                        if (this.animIndex > this.frameLimit) {
                            setState(1);
                            this.sprite = GameData.kind6Sprite;
                        }
                        this.frame = 0;
                        return;

                    case 1:
                        this.flags |= 0x8000;
                        this.frame = 0;
                        this.variant = 3;
                        this.flags &= -65;
                        if ((this.flags & 2) == 2) {
                            this.flags &= -32769;
                            return;
                        }
                        return;

                    case 2:
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 4);
                        setState(3);
                        return;

                    default:
                        return;
                }
            case 7:
                switch (this.state) {
                    case 0:
                        this.flags |= 0x8000;
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.frameLimit = 3;
                        if (this.animIndex > this.frameLimit) {
                            setState(1);
                            this.sprite = GameData.kind7Sprite;
                        }
                        this.frame = 0;
                        return;

                    case 1:
                        this.flags |= 0x8000;
                        this.frame = 0;
                        this.variant = 3;
                        this.flags &= -65;
                        if ((this.flags & 2) == 2) {
                            this.flags &= -32769;
                            return;
                        }
                        return;

                    case 2:
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 4);
                        setState(3);
                        return;

                    default:
                        return;
                }
            case 8:
                switch (this.state) {
                    case 0:
                        this.flags |= 0x8000;
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.frameLimit = 3;
                        if (this.animIndex > this.frameLimit) {
                            setState(1);
                            this.sprite = GameData.kind8Sprite;
                        }
                        this.frame = 0;
                        return;

                    case 1:
                        this.flags |= 0x8000;
                        this.frame = 0;
                        this.variant = 3;
                        this.flags &= -65;
                        if ((this.flags & 2) == 2) {
                            this.flags &= -32769;
                            return;
                        }
                        return;

                    case 2:
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 4);
                        setState(3);
                        return;

                    default:
                        return;
                }
            case 9:
                switch (this.state) {
                    case 0:
                        // Kind 9 plays six scatter frames, then marks itself with bit 8, hides its
                        // sprite and enters state 1.
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            this.animIndex++;
                        }
                        this.frameLimit = 5;
                        if (this.animIndex > this.frameLimit) {
                            setState(1);
                            this.flags |= 8;
                            this.sprite = null;
                        }
                        this.frame = GameData.scatterFrames[this.animIndex];
                        return;

                    default:
                        return;
                }
            // Kind 10 has no behaviour in update.
            case 10:
                return;

            case 12:
                switch (this.state) {
                    case 0:
                        // Kind 12 turns its rolling frame only while moving, and wraps it to 0..7
                        // here because steer is called without looping. Once 0x200 is set, it
                        // flips between the two 8-cell rows every 240 ms. Starting from hits 0,
                        // the eighth flip explodes it with kind 3 and leaves it in state 6.
                        if (this.physics.velocity.x == 0) {
                            this.flags &= -32769;
                        } else {
                            this.flags |= 0x8000;
                            steer(false);
                            if (this.frame > 7) {
                                this.frame = 0;
                            }
                            if (this.frame < 0) {
                                this.frame = 7;
                            }
                        }
                        if ((this.flags & 512) == 512) {
                            this.flags |= 0x8000;
                            this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                            if (this.moveTimer > 240) {
                                this.moveTimer = 0;
                                if (this.frame > 7) {
                                    this.frame = (byte) (this.frame - 8);
                                } else {
                                    this.frame = (byte) (this.frame + 8);
                                }
                                this.hits = (byte) (this.hits + 1);
                                if (this.hits == 8) {
                                    setState(2);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 3);
                        setState(6);
                        return;

                    default:
                        return;
                }
            case 13:
                switch (this.state) {
                    case 0:
                        this.flags |= 0x8000;
                        // Kind 13 explodes with kind 3 when bit 4 is set; in flight its frame
                        // follows the flight angle and it trails particles.
                        if ((this.flags & 4) == 4) {
                            this.state = 1;
                            return;
                        }
                        // Dividing the angle by 45 and mirroring it around the column count picks
                        // the frame whose drawn heading matches the flight direction. The result
                        // wraps to 0 when it reaches the sheet size.
                        this.frame = (byte) MathUtil.toInt(MathUtil.divide(MathUtil.fromInt(computeAngle()), MathUtil.fromInt(45)));
                        // Example with a 4 by 2 sheet: 90 degrees gives 2 and cell 4 - 2 = 2, 270
                        // gives 6 and cell 4 + 8 - 6 = 6, and 180 gives 4 and 4 + 8 - 4 = 8, which
                        // wraps to 0.
                        if (this.frame < this.sprite.columns) {
                            this.frame = (byte) (this.sprite.columns - this.frame);
                        } else {
                            this.frame = (byte) ((this.sprite.columns + (this.sprite.columns * this.sprite.rows)) - this.frame);
                            if (this.frame == this.sprite.columns * this.sprite.rows) {
                                this.frame = 0;
                            }
                        }
                        emitParticles((byte) 1);
                        return;

                    case 1:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 3);
                        this.state = 2;
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 3;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            case 14:
                switch (this.state) {
                    case 0:
                        // Kind 14 turns with the wind until its 3000 ms fuse runs out, explodes
                        // once with kind 3, then waits for 0x800 before state 4.
                        steer(true);
                        if ((System.currentTimeMillis() - GameData.baseTime) - this.startTime >= (this.duration)) {
                            this.state = 2;
                            return;
                        }
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 3);
                        this.state = 3;
                        return;

                    case 3:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            case 15:
                switch (this.state) {
                    case 0:
                        this.flags |= 0x8000;
                        steer(true);
                        emitParticles((byte) 2);
                        // When kind 15's fuse ends, all sounds stop and the countdown bit is
                        // cleared. State 2 keeps turning and requests sound 9 on every tick. It
                        // explodes with kind 4 1800 ms after the fuse, 4800 ms after creation with
                        // the default 3000.
                        if ((System.currentTimeMillis() - GameData.baseTime) - this.startTime >= (this.duration)) {
                            this.state = 2;
                            this.gameData.sound.stopAll();
                            this.flags &= -131073;
                            return;
                        }
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        steer(true);
                        if (GameData.soundOn) {
                            this.gameData.sound.playEffect(9);
                        }
                        if ((System.currentTimeMillis() - GameData.baseTime) - this.startTime >= (1800 + this.duration)) {
                            this.flags |= 8;
                            spawnChild(posX, posY, (byte) 4);
                            this.state = 3;
                            return;
                        }
                        return;

                    case 3:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            case 16:
                switch (this.state) {
                    case 0:
                        steer(true);
                        // Kind 16 explodes after its fuse with a small kind 2 blast and throws
                        // five kind 17 fragments from 2 pixels right of the even-rounded position.
                        if ((System.currentTimeMillis() - GameData.baseTime) - this.startTime >= (this.duration)) {
                            this.state = 2;
                            return;
                        }
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        if (posX % 2 == 1) {
                            posX++;
                        }
                        if (posY % 2 == 1) {
                            posY++;
                        }
                        spawnChild(posX, posY, (byte) 2);
                        int c = 0;
                        while (c < 5) {
                            Actor fragment = new Actor(this.display, this.gameData, 17, posX + 2, posY, 1, (byte) 0);
                            // Each remainder keeps the sign of the int it came from, so horizontal
                            // speed lies in -99..99 on the first branch and -49..49 on the second.
                            // Vertical speed -100 - (n % 100) lies in -199..-1.
                            if (this.gameData.random.nextInt() % 2 == 0) {
                                fragment.physics.velocity.x = MathUtil.fromInt(this.gameData.random.nextInt() % 100);
                            } else {
                                fragment.physics.velocity.x = MathUtil.fromInt(-this.gameData.random.nextInt() % 50);
                            }
                            fragment.physics.velocity.y = MathUtil.fromInt(-100 - (this.gameData.random.nextInt() % 100));
                            if (listener != null) {
                                listener.addObject(fragment);
                            }
                            c++;
                        }
                        this.state = 3;
                        return;

                    case 3:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            case 17:
                switch (this.state) {
                    case 0:
                        this.flags |= 0x8000;
                        emitParticles((byte) 1);
                        if ((this.flags & 4) == 4) {
                            this.state = 2;
                            return;
                        }
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 2);
                        this.state = 3;
                        return;

                    case 3:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            case 18:
                switch (this.state) {
                    case 0:
                        steer(true);
                        // A variant 2 bomblet ignores the fuse and explodes on bit 4, while the
                        // parent waits out its 5000 ms fuse. Only the parent throws five more kind
                        // 18 bomblets, with vertical speed in -399..-1.
                        if (this.variant != 2 && (System.currentTimeMillis() - GameData.baseTime) - this.startTime >= (this.duration)) {
                            this.state = 2;
                        }
                        if ((this.flags & 4) == 4 && this.variant == 2) {
                            this.state = 2;
                            return;
                        }
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        if (this.variant != 2) {
                            for (int i = 0; i < 5; i++) {
                                Actor bomblet = new Actor(this.display, this.gameData, 18, posX + 2, posY, 1, (byte) 0);
                                if (this.gameData.random.nextInt() % 2 == 0) {
                                    bomblet.physics.velocity.x = MathUtil.fromInt(this.gameData.random.nextInt() % 100);
                                } else {
                                    bomblet.physics.velocity.x = MathUtil.fromInt(-this.gameData.random.nextInt() % 50);
                                }
                                bomblet.physics.velocity.y = MathUtil.fromInt(-200 - (this.gameData.random.nextInt() % 200));
                                bomblet.variant = 2;
                                // A duration of 0 keeps the countdown hidden above the bomblets.
                                bomblet.duration = 0;
                                if (listener != null) {
                                    listener.addObject(bomblet);
                                }
                            }
                        }
                        spawnChild(posX, posY, (byte) 3);
                        this.state = 3;
                        return;

                    case 3:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            case 19:
                switch (this.state) {
                    case 0:
                        this.flags |= 0x8000;
                        // Kind 19 counts down its 5000 ms fuse while switching between cells 1 and
                        // 2 every 80 ms, then explodes with kind 3; bit 4 is not read here.
                        if (this.variant != 2 && (System.currentTimeMillis() - GameData.baseTime) - this.startTime >= (this.duration)) {
                            this.state = 2;
                        }
                        this.moveTimer = (int) (this.moveTimer + this.display.frameTime);
                        if (this.moveTimer > 80) {
                            this.moveTimer = 0;
                            if (this.frame == 1) {
                                this.frame = 2;
                            } else {
                                this.frame = 1;
                            }
                        }
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 3);
                        this.state = 3;
                        return;

                    case 3:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            case 20:
                switch (this.state) {
                    case 0:
                        // Kind 20 switches between two phases keyed to the time since creation.
                        // State 0 spins through every cell, one per tick, for its first 500 ms;
                        // bit 4 in that phase moves it to state 2 instead of exploding it. When
                        // the 500 ms are up it enters state 2 with duration raised to 10000 and
                        // plays sound 16.
                        this.flags &= -65;
                        this.flags |= 0x8000;
                        this.flags &= -262145;
                        if ((this.flags & 4) == 4) {
                            this.state = 2;
                            return;
                        }
                        this.frame = (byte) (this.frame + 1);
                        if (this.frame == this.sprite.columns * this.sprite.rows) {
                            this.frame = 0;
                        }
                        if ((System.currentTimeMillis() - GameData.baseTime) - this.startTime >= (this.duration)) {
                            this.state = 2;
                            this.duration = 10000;
                            if (GameData.soundOn) {
                                this.gameData.sound.stopAndPlay(16);
                                return;
                            }
                            return;
                        }
                        return;

                    case 1:
                        this.flags |= 0x8000;
                        this.flags |= 8;
                        spawnChild(posX, posY, (byte) 3);
                        this.state = 3;
                        return;

                    case 2:
                        this.flags |= 0x8000;
                        this.flags |= 64;
                        // State 2 sets 0x40 and 0x40000, points the frame along the flight angle
                        // and shows the countdown after 7000 ms. At 8200 ms the count shows (10001
                        // - 8200) / 1000 = 1. Once 10000 ms have passed it goes back to state 0
                        // with a duration of 1000000. Bit 4 here explodes it with kind 3.
                        this.flags |= 262144;
                        this.frame = (byte) MathUtil.toInt(MathUtil.divide(MathUtil.fromInt(computeAngle()), MathUtil.fromInt(45)));
                        if (this.frame < this.sprite.columns) {
                            this.frame = (byte) (this.sprite.columns - this.frame);
                        } else {
                            this.frame = (byte) ((this.sprite.columns + (this.sprite.columns * this.sprite.rows)) - this.frame);
                            if (this.frame == this.sprite.columns * this.sprite.rows) {
                                this.frame = 0;
                            }
                        }
                        if ((System.currentTimeMillis() - GameData.baseTime) - this.startTime > 7000) {
                            this.flags |= 131072;
                        }
                        if ((System.currentTimeMillis() - GameData.baseTime) - this.startTime >= (this.duration)) {
                            this.state = 0;
                            this.duration = 1000000;
                            this.flags &= -131073;
                        }
                        emitParticles((byte) 1);
                        if ((this.flags & 4) == 4) {
                            this.state = 1;
                            return;
                        }
                        return;

                    case 3:
                        this.flags |= 0x8000;
                        if ((this.flags & 2048) == 2048) {
                            this.state = 4;
                            return;
                        }
                        return;

                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Returns the heading of the velocity in degrees for the angle-to-frame code. Rising or level
     * motion (rounded vy <= 0) is measured against (1, 0). Falling motion is measured against (-1,
     * 0) with 180 added, which keeps the two halves apart. The four tests cover every sign pair of
     * the rounded components, and each velocity matches exactly one.
     */
    private int computeAngle() {
        int angle = 0;
        Vec2 v2 = null;
        if (MathUtil.toInt(this.physics.velocity.x) >= 0 && MathUtil.toInt(this.physics.velocity.y) <= 0) {
            v2 = new Vec2(MathUtil.fromInt(1), MathUtil.fromInt(0));
            angle = this.physics.velocity.angleTo(v2);
        }
        if (MathUtil.toInt(this.physics.velocity.x) < 0 && MathUtil.toInt(this.physics.velocity.y) <= 0) {
            v2 = new Vec2(MathUtil.fromInt(1), MathUtil.fromInt(0));
            angle = this.physics.velocity.angleTo(v2);
        }
        if (MathUtil.toInt(this.physics.velocity.x) < 0 && MathUtil.toInt(this.physics.velocity.y) > 0) {
            v2 = new Vec2(MathUtil.fromInt(-1), MathUtil.fromInt(0));
            angle = this.physics.velocity.angleTo(v2) + 180;
        }
        if (MathUtil.toInt(this.physics.velocity.x) >= 0 && MathUtil.toInt(this.physics.velocity.y) > 0) {
            v2 = new Vec2(MathUtil.fromInt(-1), MathUtil.fromInt(0));
            angle = this.physics.velocity.angleTo(v2) + 180;
        }
        return angle;
    }

    // Sets the velocity from a speed and an angle in degrees, both fixed point
    public final void setVelocity(int speed, int angle) {
        // angle is fixed point but 360 is a plain int, so the quotient stays fixed point: 90 gives
        // 0.25, doubled to 0.5, times 3.142 is about 1.571 radians. sin is negated because y grows
        // downward, so that angle gives a velocity of about (0, -speed), straight up.
        int q = (angle / 360) * 2;
        q = MathUtil.multiply(q, MathUtil.parseFixed("3.142"));
        this.physics.velocity.x = MathUtil.multiply(speed, MathUtil.cos(q));
        this.physics.velocity.y = MathUtil.multiply(speed, -MathUtil.sin(q));
    }

    /**
     * Sprays particles around a new explosion at its world position. Effect 1 places 10 dust
     * particles within 4 pixels. Effect 2 places 10 within 19 pixels plus 4 debris particles with
     * upward speeds of 1 to 9. Effect 3 places 10 within 9 pixels plus 8 such debris. Each offset
     * is a remainder of nextInt, so it can be negative as well as positive.
     */
    private void spawnEffect(byte effectId, int worldX, int worldY) {
        int c;

        switch (effectId) {
            case 1:
                for (c = 0; c < 10; c++) {
                    int particleX = this.gameData.random.nextInt() % 5;
                    int particleY = this.gameData.random.nextInt() % 5;
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleX = -particleX;
                    }
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleY = -particleY;
                    }
                    this.gameData.particles.spawn((byte) 0, worldX + particleX, worldY + particleY, 0, -1, 2000);
                }
                break;

            case 2:
                for (c = 0; c < 10; c++) {
                    int particleX = this.gameData.random.nextInt() % 20;
                    int particleY = this.gameData.random.nextInt() % 20;
                    this.gameData.random.nextInt();
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleX = -particleX;
                    }
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleY = -particleY;
                    }
                    this.gameData.particles.spawn((byte) 0, worldX + particleX, worldY + particleY, 0, -1, -2000);
                }
                for (c = 0; c < 4; c++) {
                    int particleX = this.gameData.random.nextInt() % 10;
                    int particleY = this.gameData.random.nextInt() % 10;
                    int particleVX = this.gameData.random.nextInt() % 6;
                    int particleVY = 5 + (this.gameData.random.nextInt() % 5);
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleX = -particleX;
                    }
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleY = -particleY;
                    }
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleVX = -particleVX;
                    }
                    this.gameData.particles.spawn((byte) 1, worldX + particleX, worldY + particleY, particleVX, -particleVY, 0);
                }
                break;

            case 3:
                for (c = 0; c < 10; c++) {
                    int particleX = this.gameData.random.nextInt() % 10;
                    int particleY = this.gameData.random.nextInt() % 10;
                    int particleVX = this.gameData.random.nextInt() % 2;
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleX = -particleX;
                    }
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleY = -particleY;
                    }
                    this.gameData.particles.spawn((byte) 0, worldX + particleX, worldY + particleY, 0, -particleVX - 1, -5000);
                }
                for (c = 0; c < 8; c++) {
                    int particleX = this.gameData.random.nextInt() % 10;
                    int particleY = this.gameData.random.nextInt() % 10;
                    int particleVX = this.gameData.random.nextInt() % 6;
                    int particleVY = 5 + (this.gameData.random.nextInt() % 5);
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleX = -particleX;
                    }
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleY = -particleY;
                    }
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        particleVX = -particleVX;
                    }
                    this.gameData.particles.spawn((byte) 1, worldX + particleX, worldY + particleY, particleVX, -particleVY, 0);
                }
                break;
        }
    }

    /**
     * Draws an explosion's white disc while its frame is below 4. The disc is centred on the world
     * position minus the level scroll, with a diameter of 25, 50 or 85 pixels for kinds 2, 3 and
     * 4.
     */
    private void paintRing(Graphics g) {
        int centerX;
        int centerY;
        if (this.frame >= 4) {
            return;
        }
        switch (this.kind) {
            case 2:
                centerX = MathUtil.toInt(this.physics.position.x) - LevelMap.getScrollX();
                centerY = MathUtil.toInt(this.physics.position.y) - LevelMap.getScrollY();
                g.setColor(16777215);
                g.fillArc(centerX - 12, centerY - 12, 25, 25, 0, 360);
                break;

            case 3:
                centerX = MathUtil.toInt(this.physics.position.x) - LevelMap.getScrollX();
                centerY = MathUtil.toInt(this.physics.position.y) - LevelMap.getScrollY();
                g.setColor(16777215);
                g.fillArc(centerX - 25, centerY - 25, 50, 50, 0, 360);
                break;

            case 4:
                centerX = MathUtil.toInt(this.physics.position.x) - LevelMap.getScrollX();
                centerY = MathUtil.toInt(this.physics.position.y) - LevelMap.getScrollY();
                g.setColor(16777215);
                g.fillArc(centerX - 42, centerY - 42, 85, 85, 0, 360);
                break;
        }
    }

    /**
     * Spawns one trail particle each time shotTimer passes 100 ms, at the position minus half a
     * sprite cell. Mode 1 uses particle type 2 and mode 2 uses type 4; other modes spawn nothing
     * but still reset the timer. It reads the sprite's cell size, so sprite must not be null.
     */
    public final void emitParticles(byte mode) {
        this.shotTimer = (int) (this.shotTimer + this.display.frameTime);
        if (this.shotTimer > 100) {
            this.shotTimer = 0;
            int effectX = MathUtil.toInt(this.physics.position.x) - (this.sprite.cellWidth >> 1);
            int effectY = MathUtil.toInt(this.physics.position.y) - (this.sprite.cellHeight >> 1);
            switch (mode) {
                case 1:
                    this.gameData.particles.spawn((byte) 2, effectX, effectY, 0, 0, 0);
                    break;

                case 2:
                    this.gameData.particles.spawn((byte) 4, effectX, effectY, 0, 0, 0);
                    break;
            }
        }
    }

    /**
     * Turns the sprite frame by one cell per wind-driven step, backward while moving left and
     * forward otherwise, and marks the actor busy. With loop true the frame wraps within columns
     * times rows cells; on an 8-cell sheet, 8 becomes 0 and -1 becomes 7. With loop false the
     * caller keeps the range.
     */
    private void steer(boolean loop) {
        this.flags |= 0x8000;
        // With zero wind the product is 0 and the frame never turns; the added 200 outweighs the
        // sign term, so the rate follows the wind.
        this.turnTimer += MathUtil.toInt(MathUtil.multiply(MathUtil.fromInt(this.display.battleScreen.windSpeed), MathUtil.add(MathUtil.sign(this.physics.velocity.x), MathUtil.parseFixed("200"))));
        if (this.turnTimer > 80) {
            if (this.physics.velocity.x < 0) {
                this.frame = (byte) (this.frame - 1);
            } else {
                this.frame = (byte) (this.frame + 1);
            }
            this.turnTimer = 0;
        }
        if (loop) {
            if (this.frame >= this.sprite.columns * this.sprite.rows) {
                this.frame = 0;
            }
            if (this.frame < 0) {
                this.frame = (byte) ((this.sprite.columns * this.sprite.rows) - 1);
            }
        }
    }

    // Places an explosion of the given kind at a world position if it lies on the map
    public final void spawnChild(int worldX, int worldY, byte entityKind) {
        // Odd coordinates are rounded up to even, then halved onto the map grid: the row is y / 2,
        // and x / 2 is split into 32-wide segments. For example 101, 51 becomes 102, 52, giving
        // row 26, segment 1 and offset 51 - 32 = 19.
        if (worldX % 2 == 1) {
            worldX++;
        }
        if (worldY % 2 == 1) {
            worldY++;
        }
        int row = worldY >> 1;
        int segment = (worldX >> 1) / 32;
        boolean inBounds = LevelMap.inBounds(segment, row, (worldX >> 1) - (32 * segment));
        // Outside the map nothing is placed or spawned; the callers in this file still move on to
        // their next state.
        if (inBounds) {
            // entityKind minus 1 is what placeObject receives, so explosion kinds 2, 3 and 4
            // arrive as 1, 2 and 3.
            this.gameData.levelMap.placeObject((short) worldX, (short) worldY, (byte) (entityKind - 1), true);
            // The new explosion actor is offset 2 pixels to the right of the rounded position. Its
            // blastDamage is inherited from the projectile that spawned it.
            Actor explosion = new Actor(this.display, this.gameData, entityKind, worldX + 2, worldY, 1, (byte) 0);
            explosion.blastDamage = this.blastDamage;
            if (this.display.battleScreen.spriteManager != null) {
                this.display.battleScreen.spriteManager.addObject(explosion);
            }
            // The small kind 2 blast skips both the sound and the 200 screen shake; sound 2 is not
            // restarted while it is already playing.
            if (entityKind != 2) {
                if (GameData.soundOn && !this.gameData.sound.isEffectPlaying(2)) {
                    this.gameData.sound.stopAndPlay(2);
                }
                GameScreen.setShake(200);
            }
        }
    }
}
