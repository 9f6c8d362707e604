/*
 * Runs a fixed pool of short-lived sprite particles. spawn claims a free slot, update advances
 * each live slot according to its kind and frees it once its life passes that kind's limit, and
 * render draws each live slot with a frame chosen from its life. A slot is free when its kind is
 * -1, and count tracks the slots in use so update and render can return at once when it is zero.
 * Kind 1 particles call spawn from inside update, so the pool can grow while it is being iterated.
 */
package app.trial;

import javax.microedition.lcdui.Graphics;

//Class for Particle system
public final class ParticleSystem
{
    /**
     * Filled once by the constructor and reused for the life of the pool; a kind of -1 marks a
     * free slot.
     */
    public Particle[] particles;
    /**
     * Raised by spawn and lowered by remove.
     */
    public int        count;
    private Display   display;
    private GameData  gameData;
    
    /**
     * capacity fixes the pool size; with a capacity of 0, every spawn is a no-op.
     */
    public ParticleSystem(final Display display, final GameData gameData, final int capacity) {
        this.display = display;
        this.gameData = gameData;
        this.particles = new Particle[capacity];
        for (int i = 0; i < capacity; ++i) {
            final Particle particle = new Particle();
            particle.kind = -1;
            this.particles[i] = particle;
        }
        this.count = 0;
    }
    
    /**
     * Takes the first free slot in index order and resets its timer; once count reaches the array
     * length, the request is dropped silently. life is the starting age, which counts up toward
     * the kind's limit in update.
     */
    public final void spawn(final byte kind, final int x, final int y, final int dx, final int dy, final int life) {
        if (this.count < this.particles.length) {
            ++this.count;
            for (int i = 0; i < this.particles.length; ++i) {
                final Particle particle;
                if ((particle = this.particles[i]).kind == -1) {
                    particle.x = x;
                    particle.y = y;
                    particle.dx = dx;
                    particle.dy = dy;
                    particle.kind = kind;
                    particle.life = life;
                    particle.timer = 0;
                    this.particles[i] = particle;
                    return;
                }
            }
        }
    }
    
    /**
     * Only marks the slot free; the Particle object stays in the array for the next spawn.
     */
    private void remove(final int index) {
        this.particles[index].kind = -1;
        --this.count;
    }
    
    /**
     * Every kind adds dt to life, so limits such as 4000 and 10000 are in the same units as dt.
     */
    public final void update(final int dt) {
        if (this.count == 0) {
            return;
        }
        // drift is shared by all smoke particles within one update
        int drift = 0;
        for (int i = 0; i < this.particles.length; ++i) {
            Particle particle;
            switch ((particle = this.particles[i]).kind) {
                case 0: {
                    // A particle is freed on the first update that finds its life at the limit,
                    // not on the update that pushes it past the limit.
                    if (particle.life >= 4000) {
                        this.remove(i);
                        break;
                    }
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    // life is below 4000 here, so for life 0..3999, 16 * life stays under 65536,
                    // spread is 0 and dx is held within -1..1. A negative life makes spread
                    // negative and widens the range; for example, -1 gives spread -1 and a range
                    // of -2..2.
                    final int spread = 16 * particle.life >> 16;
                    // An int remainder by 2 is -1, 0 or 1, so drift moves by at most one per
                    // particle and carries over to the next particle in the same pass.
                    drift += this.gameData.random.nextInt() % 2;
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        drift = -drift;
                    }
                    particle.dx += drift;
                    if (particle.dx > 1 - spread) {
                        particle.dx = 1 - spread;
                    }
                    if (particle.dx < -1 + spread) {
                        particle.dx = -1 + spread;
                    }
                    // The random term ranges from -299 to 299, so with a small dt, life can fall
                    // or go negative; render clamps a negative life to 0.
                    particle.life += dt + this.gameData.random.nextInt() % 300;
                    break;
                }
                case 1: {
                    // Kind 1 lives up to 10000 and falls: dy grows by one on each update before
                    // the move.
                    if (particle.life >= 10000) {
                        this.remove(i);
                        break;
                    }
                    ++particle.dy;
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    particle.life += dt;
                    particle.timer += dt;
                    // Once life passes 1000, each time timer exceeds 10 a kind 3 particle is left
                    // at this spot, rising with dy -1 and starting at half this particle's life.
                    // If it lands in a later slot, it is updated in this same pass; if it lands in
                    // an earlier slot, it waits for the next update.
                    if (particle.timer > 10 && particle.life > 1000) {
                        this.spawn((byte)3, particle.x, particle.y, 0, -1, particle.life >> 1);
                        particle.timer = 0;
                    }
                    // 768 and 384 match the grid that WormMover checks, 12 words of 32 two-pixel
                    // cells wide and 192 rows of two pixels tall. A kind 1 particle leaving that
                    // area sideways or downward is freed; there is no top bound.
                    if (particle.x > 768) {
                        this.remove(i);
                        break;
                    }
                    if (particle.x < 0) {
                        this.remove(i);
                        break;
                    }
                    if (particle.y > 384) {
                        this.remove(i);
                        break;
                    }
                    break;
                }
                // Kind 2 only ages in place, and kind 4 ages while moving by a constant dx and dy;
                // both are freed at 2000.
                case 2: {
                    if (particle.life >= 2000) {
                        this.remove(i);
                        break;
                    }
                    particle.life += dt;
                    break;
                }
                case 4: {
                    if (particle.life >= 2000) {
                        this.remove(i);
                        break;
                    }
                    particle.life += dt;
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    break;
                }
                case 3: {
                    if (particle.life >= 4000) {
                        this.remove(i);
                        break;
                    }
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    final int spread = 16 * particle.life >> 16;
                    drift += this.gameData.random.nextInt() % 2;
                    if (this.gameData.random.nextInt() % 1 == 0) {
                        drift = -drift;
                    }
                    particle.dx += drift;
                    if (particle.dx > 1 - spread) {
                        particle.dx = 1 - spread;
                    }
                    if (particle.dx < -1 + spread) {
                        particle.dx = -1 + spread;
                    }
                    particle.life += dt + this.gameData.random.nextInt() % 300;
                    break;
                }
            }
        }
    }
    
    public final void render(final Graphics graphics) {
        if (this.count == 0) {
            return;
        }
        // Particle positions are world coordinates, and subtracting the LevelMap scroll turns them
        // into screen coordinates.
        final int scrollX = LevelMap.getScrollX();
        final int scrollY = LevelMap.getScrollY();
        for (int i = 0; i < this.particles.length; ++i) {
            final Particle particle;
            final int screenX = (particle = this.particles[i]).x - scrollX;
            final int screenY = particle.y - scrollY;
            int life = particle.life;
            // Sprites up to 10 pixels left of or above the screen are still drawn, so partly
            // visible ones show. A free slot passes this test only if its old position is on
            // screen, and then it matches no case below.
            if (screenX >= Display.screenWidth || screenX <= -10 || screenY <= -10 || screenY >= Display.screenHeight) {
                continue;
            }
            if (life < 0) {
                life = 0;
            }
            // Each frame index is scale * life >> 16, so it rises with age. Kind 0 at life 2000
            // shows 114 * 2000 >> 16 = 3 and reaches 6 near its 4000 limit; kind 1 reaches 3 near
            // 10000.
            switch (particle.kind) {
                case 0: {
                    GameData.smokeSprite.drawFrame(graphics, 114 * life >> 16, screenX, screenY);
                    break;
                }
                case 1: {
                    GameData.debrisSprite.drawFrame(graphics, 26 * life >> 16, screenX, screenY);
                    break;
                }
                case 2: {
                    GameData.grenadeSprite.drawFrame(graphics, 131 * life >> 16, screenX, screenY);
                    break;
                }
                case 3: {
                    GameData.trailSprite.drawFrame(graphics, 32 * life >> 16, screenX, screenY);
                    break;
                }
                case 4: {
                    GameData.teleportSprite.drawFrame(graphics, 131 * life >> 16, screenX, screenY);
                    break;
                }
            }
        }
    }
    
    /**
     * Mutable record for one pool slot; only kind 1 uses timer, to space out the particles it
     * spawns.
     */
    static final class Particle
    {
        public int  x;
        public int  y;
        public int  dx;
        public int  dy;
        public int  life;
        public byte kind;
        public byte timer;
        
        Particle() {
        }
    }
}
