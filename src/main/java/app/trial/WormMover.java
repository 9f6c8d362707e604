/*
 * Moves a body through the level by integrating force into velocity, then checks each small
 * sub-step against the LevelMap collision bitmap. The bitmap has one bit per two-pixel cell, in
 * rows of 12 32-bit words. Callers add force with applyForce, call moveWorm or moveObject, and
 * clear the force with clearForce; neither move method resets force, so it keeps acting until it
 * is cleared. Results are written back into the Actor as flag bits and, for moveWorm, as state
 * changes on landing, falling and sliding.
 */
package app.trial;

//Physics class
public final class WormMover
{
    public Vec2   position;
    public Vec2   velocity;
    public Vec2   force;
    public int         mass;
    private GameData   gameData;
    
    public WormMover(final Display display, final GameData gameData, final Vec2 position, final int mass) {
        // The constructor copies x and y into fresh vectors, so later changes to the caller's Vec2
        // don't move this body.
        this.position = new Vec2();
        this.velocity = new Vec2();
        this.force = new Vec2();
        this.gameData = gameData;
        this.mass = mass;

        this.position.x = position.x;
        this.position.y = position.y;
    }
    
    /**
     * Accumulates, so forces from several calls add up until clearForce.
     */
    public final void applyForce(final Vec2 amount) {
        this.force.x = MathUtil.add(this.force.x, amount.x);
        this.force.y = MathUtil.add(this.force.y, amount.y);
    }
    
    public final void clearForce() {
        this.force.x = MathUtil.toFixed(0);
        this.force.y = MathUtil.toFixed(0);
    }
    
    public final void moveWorm(final Actor actor, final int dt) {
        // Euler step: velocity += force / mass * dt, applied before any clamping.
        this.velocity.x = MathUtil.add(this.velocity.x, MathUtil.multiply(MathUtil.divide(this.force.x, this.mass), dt));
        this.velocity.y = MathUtil.add(this.velocity.y, MathUtil.multiply(MathUtil.divide(this.force.y, this.mass), dt));
        final int maxSpeed = MathUtil.toFixed(400);
        final int minSpeed = MathUtil.toFixed(-400);
        final int maxX = MathUtil.toFixed(968);
        final int minPos = MathUtil.toFixed(-200);
        // Each velocity component is clamped to ±400 and x to -200..968. y has only a lower bound,
        // so a body below row 191 falls out of the grid and is flagged off-map there.
        if (this.velocity.x > maxSpeed) {
            this.velocity.x = maxSpeed;
        }
        if (this.velocity.y > maxSpeed) {
            this.velocity.y = maxSpeed;
        }
        if (this.velocity.x < minSpeed) {
            this.velocity.x = minSpeed;
        }
        if (this.velocity.y < minSpeed) {
            this.velocity.y = minSpeed;
        }
        if (this.position.x > maxX) {
            this.position.x = maxX;
        }
        if (this.position.x < minPos) {
            this.position.x = minPos;
        }
        if (this.position.y < minPos) {
            this.position.y = minPos;
        }
        // The loop takes the integer part of distance as its step count, and each step moves by
        // velocity * dt / distance, so together the steps cover about the whole move. For example,
        // distance 2.5 gives 2 steps of 0.4 of the move each, and a distance below 1 moves nothing
        // in this call.
        final int distance = MathUtil.multiply(this.velocity.length(), dt);
        final Vec2 next = new Vec2();
        int column = 0;
        int bit = 0;
        int row = 0;
        for (int i = MathUtil.toInt(distance); i > 0; --i) {
            next.copyFrom(this.position);
            next.x = MathUtil.add(next.x, MathUtil.divide(MathUtil.multiply(this.velocity.x, dt), distance));
            next.y = MathUtil.add(next.y, MathUtil.divide(MathUtil.multiply(this.velocity.y, dt), distance));
            // terrain cell: row, 32-pixel column word and the bit inside that word
            bit = MathUtil.toInt(next.x) >> 1;
            column = (bit /= 32);
            row = MathUtil.toInt(next.y) >> 1;
            bit = (MathUtil.toInt(next.x) >> 1) - 32 * bit;
            // Integer division truncates toward zero, so a negative cell such as -2 gives column 0
            // and only the bit test catches it. For example, x 100 gives cell 50, column 1 and bit
            // 18.
            if (row < 0 || row >= 192 || column < 0 || column >= 12 || bit < 0 || bit >= 32) {
                actor.flags |= 0x80;
            }
            else {
                actor.flags &= 0xFFFFFF7F;
            }
            // 0x400000 is cleared on every step and set again only when the worm meets a wall it
            // cannot climb.
            actor.flags &= 0xFFBFFFFF;
            // The axes are resolved separately: x is tested at the old y, then y at the resulting
            // x, so a blocked x move can still move vertically.
            next.copyFrom(this.position);
            if (MathUtil.toInt(this.velocity.x) != 0) {
                next.x = MathUtil.add(next.x, MathUtil.divide(MathUtil.multiply(this.velocity.x, dt), distance));
                bit = MathUtil.toInt(next.x) >> 1;
                column = (bit /= 32);
                row = MathUtil.toInt(next.y) >> 1;
                bit = (MathUtil.toInt(next.x) >> 1) - 32 * bit;
                if ((actor.flags & 0x80) != 0x80) {
                    // row > 0 keeps the top row from counting as solid, and the row > 3 test below
                    // keeps row - 3 inside the array.
                    if (row > 0 && ((LevelMap.collisionMap[row][column] & 1 << bit) == 1 << bit)) {
                        actor.flags |= 0x4;
                        if (row > 3) {
                            // Step climbing keeps the x step. A free cell one row up lifts the
                            // worm by 3 without touching its speed. If the first free cell is two
                            // or three rows up, the worm lifts by 5 or 7 and its x speed is
                            // reversed and scaled by drag. If all three cells are solid, it is a
                            // wall.
                            if ((LevelMap.collisionMap[row - 1][column] & 1 << bit) != 1 << bit) {
                                next.y = MathUtil.subtract(next.y, MathUtil.toFixed(3));
                            }
                            else if ((LevelMap.collisionMap[row - 2][column] & 1 << bit) != 1 << bit) {
                                this.velocity.x = -MathUtil.multiply(actor.drag, this.velocity.x);
                                next.y = MathUtil.subtract(next.y, MathUtil.toFixed(5));
                            }
                            else if ((LevelMap.collisionMap[row - 3][column] & 1 << bit) != 1 << bit) {
                                this.velocity.x = -MathUtil.multiply(actor.drag, this.velocity.x);
                                next.y = MathUtil.subtract(next.y, MathUtil.toFixed(7));
                            }
                            else {
                                // At a wall the worm gets flag 0x400000, its x speed is reversed
                                // and scaled by drag, and x stays at the old position.
                                actor.flags |= 0x400000;
                                this.velocity.x = -MathUtil.multiply(actor.drag, this.velocity.x);
                                next.x = this.position.x;
                            }
                        }
                        else {
                            // Near the top of the map there is no room to check for a climb, so
                            // the worm just bounces.
                            this.velocity.x = -MathUtil.multiply(actor.drag, this.velocity.x);
                            next.x = this.position.x;
                        }
                    }
                }
            }
            // Moving up into a solid cell reverses y speed, scales it by drag and keeps the old y;
            // a free cell clears 0x2.
            if (MathUtil.toInt(this.velocity.y) < 0) {
                next.y = MathUtil.add(next.y, MathUtil.divide(MathUtil.multiply(this.velocity.y, dt), distance));
                bit = MathUtil.toInt(next.x) >> 1;
                column = (bit /= 32);
                row = MathUtil.toInt(next.y) >> 1;
                bit = (MathUtil.toInt(next.x) >> 1) - 32 * bit;
                // A blocked x-step put next.x back on the position, which may be past the grid.
                if ((actor.flags & 0x80) != 0x80 && column < 12) {
                    if ((LevelMap.collisionMap[row][column] & 1 << bit) == 1 << bit) {
                        this.velocity.y = -MathUtil.multiply(actor.drag, this.velocity.y);
                        next.y = this.position.y;
                    }
                    else {
                        actor.flags &= 0xFFFFFFFD;
                    }
                }
            }
            else {
                next.y = MathUtil.add(next.y, MathUtil.divide(MathUtil.multiply(this.velocity.y, dt), distance));
                bit = MathUtil.toInt(next.x) >> 1;
                column = (bit /= 32);
                row = MathUtil.toInt(next.y) >> 1;
                bit = (MathUtil.toInt(next.x) >> 1) - 32 * bit;
                if ((actor.flags & 0x80) != 0x80 && column < 12) {
                    if ((LevelMap.collisionMap[row][column] & 1 << bit) == 1 << bit) {
                        // Landing at 180 or more costs damage of speed / 16, so 192 gives 12; a
                        // nearly still sideways speed buries the worm in state 8, otherwise it
                        // slides in state 9.
                        if (MathUtil.toInt(this.velocity.y) >= 180) {
                            if ((actor.flags & 0x2) != 0x2 && (actor.flags & 0x200000) != 0x200000) {
                                actor.pendingDamage -= MathUtil.toInt(this.velocity.y) / 16;
                                if (this.velocity.x < MathUtil.toFixed(10) && this.velocity.x > MathUtil.toFixed(-10)) {
                                    System.out.println("Burrying The Head: " + MathUtil.formatFixed(this.velocity.x));
                                    this.velocity.y = MathUtil.toFixed(0);
                                    this.velocity.x = MathUtil.toFixed(0);
                                    actor.setState(8);
                                }
                                else {
                                    actor.flags |= 0x10000;
                                    actor.setState(9);
                                }
                            }
                        }
                        else if ((actor.flags & 0x200) == 0x200) {
                            actor.flags |= 0x2;
                            actor.flags |= 0x10000;
                            actor.setState(9);
                        }
                        // Every landing sets 0x2 and 0x4, stops vertical motion and keeps the old
                        // y.
                        actor.flags |= 0x2;
                        actor.flags |= 0x4;
                        this.velocity.y = MathUtil.toFixed(0);
                        next.y = this.position.y;
                        // While 0x10000 is set, x speed shrinks by 0.9 per landing step and snaps
                        // to 0 inside ±2; for example, a speed of 10 needs 16 steps, since 10 *
                        // 0.9^16 is about 1.85. This runs once per sub-step, so one call can damp
                        // the speed several times. Reaching zero clears 0x10000 and sets state 0;
                        // without the flag, x speed stops at once.
                        if ((actor.flags & 0x10000) == 0x10000) {
                            if (this.velocity.x > MathUtil.toFixed(0)) {
                                this.velocity.x = MathUtil.multiply(this.velocity.x, MathUtil.parseFixed("0.9"));
                                if (this.velocity.x <= MathUtil.toFixed(2)) {
                                    this.velocity.x = MathUtil.toFixed(0);
                                }
                            }
                            if (this.velocity.x < MathUtil.toFixed(0)) {
                                this.velocity.x = MathUtil.multiply(this.velocity.x, MathUtil.parseFixed("0.9"));
                                if (this.velocity.x >= -MathUtil.toFixed(2)) {
                                    this.velocity.x = MathUtil.toFixed(0);
                                }
                            }
                            if (this.velocity.x == MathUtil.toFixed(0)) {
                                actor.flags &= 0xFFFEFFFF;
                                actor.setState(0);
                            }
                        }
                        else {
                            this.velocity.x = 0;
                        }
                    }
                    else if ((actor.flags & 0x200000) != 0x200000) {
                        actor.flags &= 0xFFFFFFFD;
                        if (actor.state != 7 && actor.state != 3) {
                            if (actor.state == 1) {
                                this.velocity.x = 0;
                            }
                            if (MathUtil.toInt(this.velocity.y) > 80) {
                                if (MathUtil.toInt(this.velocity.y) >= 180) {
                                    actor.setState(7);
                                }
                                else if (actor.state != 6) {
                                    actor.setState(6);
                                }
                            }
                        }
                    }
                }
            }
            this.position.copyFrom(next);
            // A horizontal speed above 50 in either direction clears 0x2 after the step.
            if (MathUtil.toInt(this.velocity.x) > 50 || MathUtil.toInt(this.velocity.x) < -50) {
                actor.flags &= 0xFFFFFFFD;
            }
        }
    }
    
    /**
     * Same integration and clamps as moveWorm, but obstacles are only bounced or stopped,
     * with no step climbing or landing states.
     */
    public final void moveObject(final Actor actor, final int dt) {
        this.velocity.x = MathUtil.add(this.velocity.x, MathUtil.multiply(MathUtil.divide(this.force.x, this.mass), dt));
        this.velocity.y = MathUtil.add(this.velocity.y, MathUtil.multiply(MathUtil.divide(this.force.y, this.mass), dt));
        final int maxSpeed = MathUtil.toFixed(400);
        final int minSpeed = MathUtil.toFixed(-400);
        final int maxX = MathUtil.toFixed(968);
        final int minPos = MathUtil.toFixed(-200);
        if (this.velocity.x > maxSpeed) {
            this.velocity.x = maxSpeed;
        }
        if (this.velocity.y > maxSpeed) {
            this.velocity.y = maxSpeed;
        }
        if (this.velocity.x < minSpeed) {
            this.velocity.x = minSpeed;
        }
        if (this.velocity.y < minSpeed) {
            this.velocity.y = minSpeed;
        }
        if (this.position.x > maxX) {
            this.position.x = maxX;
        }
        if (this.position.x < minPos) {
            this.position.x = minPos;
        }
        if (this.position.y < minPos) {
            this.position.y = minPos;
        }
        final int distance = MathUtil.multiply(this.velocity.length(), dt);
        final Vec2 next = new Vec2();
        int column = 0;
        int bit = 0;
        int row = 0;
        for (int i = MathUtil.toInt(distance); i > 0; --i) {
            next.copyFrom(this.position);
            next.x = MathUtil.add(next.x, MathUtil.divide(MathUtil.multiply(this.velocity.x, dt), distance));
            next.y = MathUtil.add(next.y, MathUtil.divide(MathUtil.multiply(this.velocity.y, dt), distance));
            // The cell is computed once from the full diagonal step and reused for the x test and
            // both y tests, unlike in moveWorm.
            bit = MathUtil.toInt(next.x) >> 1;
            column = (bit /= 32);
            row = MathUtil.toInt(next.y) >> 1;
            bit = (MathUtil.toInt(next.x) >> 1) - 32 * bit;
            if (row < 0 || row >= 192 || column < 0 || column >= 12 || bit < 0 || bit >= 32) {
                actor.flags |= 0x80;
            }
            else {
                actor.flags &= 0xFFFFFF7F;
            }
            // Variant 6 or kind 12 bounces, scaled by drag and with a sound; any other object
            // stops dead on that axis.
            if (MathUtil.toInt(this.velocity.x) != 0 && (actor.flags & 0x80) != 0x80 && (LevelMap.collisionMap[row][column] & 1 << bit) == 1 << bit) {
                actor.flags |= 0x4;
                if (actor.variant == 6 || actor.kind == 12) {
                    this.velocity.x = -MathUtil.multiply(actor.drag, this.velocity.x);
                    playBounceSound(this.gameData, actor.kind, this.velocity.y);
                }
                else {
                    this.velocity.x = MathUtil.toFixed(0);
                }
                next.x = this.position.x;
            }
            if (MathUtil.toInt(this.velocity.y) < 0) {
                if ((actor.flags & 0x80) != 0x80 && (LevelMap.collisionMap[row][column] & 1 << bit) == 1 << bit) {
                    actor.flags |= 0x4;
                    if (actor.variant == 6 || actor.kind == 12) {
                        this.velocity.y = -MathUtil.multiply(actor.drag, this.velocity.y);
                        playBounceSound(this.gameData, actor.kind, this.velocity.y);
                    }
                    else {
                        this.velocity.y = MathUtil.toFixed(0);
                    }
                    next.y = this.position.y;
                }
            }
            else if ((actor.flags & 0x80) != 0x80 && (LevelMap.collisionMap[row][column] & 1 << bit) == 1 << bit) {
                actor.flags |= 0x4;
                if (actor.variant == 6 || actor.kind == 12) {
                    this.velocity.y = -MathUtil.multiply(actor.drag, this.velocity.y);
                    // A downward bounce slower than 5 in either direction ends motion on both axes
                    // and sets 0x2 without a sound.
                    if (this.velocity.y < MathUtil.toFixed(5) && this.velocity.y > MathUtil.toFixed(-5)) {
                        this.velocity.y = MathUtil.toFixed(0);
                        this.velocity.x = MathUtil.toFixed(0);
                        actor.flags |= 0x2;
                    }
                    else {
                        playBounceSound(this.gameData, actor.kind, this.velocity.y);
                    }
                }
                else {
                    actor.flags |= 0x2;
                    this.velocity.y = MathUtil.toFixed(0);
                }
                next.y = this.position.y;
            }
            this.position.copyFrom(next);
        }
    }
    
    /**
     * Effects 5, 6, 9 and 10 all map to slot 2 in SoundManager, so every check here asks the same
     * player, and stopAndPlay then cuts off any other sound. A speed of 0 plays nothing, and
     * nothing plays while GameData.soundOn is false.
     */
    private static void playBounceSound(final GameData gameData, final int kind, final int speed) {
        if (speed == 0) {
            return;
        }
        if (kind == 18) {
            if (GameData.soundOn && !gameData.sound.isEffectPlaying(6)) {
                gameData.sound.stopAndPlay(6);
                return;
            }
        }
        else if (kind == 15) {
            if (GameData.soundOn && !gameData.sound.isEffectPlaying(10) && !gameData.sound.isEffectPlaying(9)) {
                gameData.sound.stopAndPlay(10);
                return;
            }
        }
        else if (kind == 14 && GameData.soundOn && !gameData.sound.isEffectPlaying(5)) {
            gameData.sound.stopAndPlay(5);
        }
    }
}
