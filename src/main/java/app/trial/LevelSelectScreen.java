/*
 * Draws the five-level selection map and runs its launch animation. handleKey moves
 * GameData.selectedLevel and the cursor together through 0 to 4 with wrap-around and starts the
 * launch. drawMenu, called once per paint, times the launch from the first frame after that: the
 * chosen icon is hidden after 1200 ms, particles rise from the marker until 3200 ms, and then the
 * state becomes 8 so Display loads the level. All animation state is static, and the constructor
 * resets it from the current selection.
 */
package app.trial;

import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen {
    private GameData resources;
    private static int markerX;
    private static int markerY;
    /**
     * Per-level positions indexed by selectedLevel in the 176 by 208 layout area: marker points
     * here, icon corners in the button arrays.
     */
    private static final int levelMarkerX[] = {60, 116, 131, 116, 60};
    private static final int levelMarkerY[] = {27, 48, 96, 144, 166};
    private static final int buttonX[] = {47, 102, 118, 102, 47};
    private static final int buttonY[] = {17, 38, 86, 134, 155};
    private static byte cursor;
    private static boolean launching;
    private static long launchTime;
    /**
     * Ten particles, each stored as x, y, sideways drift and age in milliseconds.
     */
    private static int[][] particles;
    /**
     * Index of the particle whose drift and age are applied to all particles; this class only ever
     * sets it to 0.
     */
    private static byte driftIndex;
    private static int particleTimer;
    private Display game;

    public LevelSelectScreen(Display display, GameData res) {
        game        = display;
        resources   = res;
        markerX     = levelMarkerX[GameData.selectedLevel];
        markerY     = levelMarkerY[GameData.selectedLevel];
        cursor      = (byte) GameData.selectedLevel;
        launching   = false;
        launchTime  = 0L;
        particles   = new int[10][4];
        driftIndex  = 0;
        particleTimer = 0;
    }

    public final void drawMenu(Graphics graphics) {
        int screenWidth    = Display.screenWidth;
        int screenHeight   = Display.screenHeight;
        graphics.setColor(246, 215, 4);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(GameData.levelSelectBackground, screenWidth / 2 - GameData.levelSelectBackground.getWidth() / 2, screenHeight / 2 - GameData.levelSelectBackground.getHeight() / 2, 20);
        // Centres the 176 by 208 layout, which is an offset of (0, 6) on the 176 by 220 screen;
        // the subtraction binds before the shift.
        graphics.translate(screenWidth - 176 >> 1, screenHeight - 208 >> 1);

        for(int i = 0; i < 5; i++) {
            // Before a launch, or within its first 1200 ms, every icon is drawn.
            if (!launching || System.currentTimeMillis() - launchTime < 1200L) {
                graphics.drawImage(GameData.levelIcons[i], buttonX[i], buttonY[i], 20);
            } else {
                // Once the launch animation is under way, the chosen level's icon is hidden
                if (i != GameData.selectedLevel) {
                    graphics.drawImage(GameData.levelIcons[i], buttonX[i], buttonY[i], 20);
                }
            }
        }

        markerX = levelMarkerX[GameData.selectedLevel];
        markerY = levelMarkerY[GameData.selectedLevel];
        graphics.drawImage(resources.markerImage, markerX, markerY, 20);
        GameData.levelTitleSprite.drawFrame(graphics, 0, buttonX[0] + 14, buttonY[2] - 5);
        GameData.levelNameSprite.drawFrame(graphics, cursor, buttonX[0] + 14, buttonY[2]);

        if (launching) {
            // The first frame after launching is set seeds each particle within 8 pixels of the
            // marker, with drift from randomInt(0, 2) and age 0, and plays effect 3.
            if (launchTime == 0L) {
                launchTime = System.currentTimeMillis();
                particleTimer = 0;

                for(int i = 0; i < particles.length; i++) {
                    if (resources.randomInt(0, 1) == 1) {
                        particles[i][0] = markerX - resources.randomInt(0, 8);
                    } else {
                        particles[i][0] = markerX + resources.randomInt(0, 8);
                    }

                    if (resources.randomInt(0, 1) == 1) {
                        particles[i][1] = markerY - resources.randomInt(0, 8);
                    } else {
                        particles[i][1] = markerY + resources.randomInt(0, 8);
                    }

                    particles[i][2] = resources.randomInt(0, 2);
                    particles[i][3] = 0;
                }

                if (GameData.soundOn) {
                    resources.sound.playEffect(3);
                }
            } else if (System.currentTimeMillis() - launchTime <= 1200L) {
                // Plays effect 4 on the frame whose next frame is expected to pass 1200 ms, using
                // the last frame time as the estimate; for example, it fires at 1170 ms with 40 ms
                // frames.
                if (System.currentTimeMillis() - launchTime + game.frameTime > 1200L && GameData.soundOn) {
                    resources.sound.playEffect(4);
                }
            } else if (System.currentTimeMillis() - launchTime <= 3200L) {
                
                
                // A movement step happens only after more than 80 ms of frame time has built up.
                // Each step moves every particle up 2 pixels and sideways by the shared drift,
                // which is nudged and clamped to -4..4 on each pass.
                particleTimer = (int)(particleTimer + game.frameTime);
                if (particleTimer > 80) {
                    particleTimer = 0;

                    for(int i = 0; i < particles.length; i++) {
                        if (resources.randomInt(0, 1) == 1) {
                            particles[driftIndex][2] = particles[driftIndex][2] + resources.randomInt(0, 1);
                            if (particles[driftIndex][2] > 4) {
                                particles[driftIndex][2] = 4;
                            }
                        } else {
                            particles[driftIndex][2] = particles[driftIndex][2] - resources.randomInt(0, 1);
                            if (particles[driftIndex][2] < -4) {
                                particles[driftIndex][2] = -4;
                            }
                        }

                        particles[i][0] = particles[i][0] + particles[driftIndex][2];
                        particles[i][1] = particles[i][1] - 2;
                        particles[i][3] = (int)(particles[i][3] + game.frameTime);
                    }
                }

                for(int i = 0; i < particles.length; i++) {
                    // 655 / 65536 is about 1 / 100, so the frame advances every 100 ms of age; for
                    // example, age 300 gives 196500 >> 16 = 2.
                    int frame = 655 * particles[driftIndex][3] >> 16;
                    GameData.particleSprite.drawFrame(graphics, frame, particles[i][0], particles[i][1]);
                }

            } else {
                // Clearing launchTime before setting state 8 means a later launch reseeds the
                // particles.
                launchTime = 0L;
                Display.setState((byte)8);
            }
        }

        // Undoes the translate and resets the clip so the overlay is drawn in screen coordinates.
        graphics.translate(-(screenWidth - 176 >> 1), -(screenHeight - 208 >> 1));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameData.drawFrameOverlay(graphics);
    }

    public final void handleKey(int key, int keyAction) {
        if (!launching) {
            // Keys 2 and 4, or the game actions UP and LEFT, step back, with 0 wrapping to 4.
            if (key == 50 || key == 52 || keyAction == 1 || keyAction == 2) {
                --GameData.selectedLevel;
                if (GameData.selectedLevel < 0) {
                    GameData.selectedLevel = 4;
                }

                --cursor;
                if (cursor < 0) {
                    cursor = 4;
                }
            }

            // Keys 8 and 6, or the game actions DOWN and RIGHT, step forward, with 4 wrapping to
            // 0.
            if (key == 56 || key == 54 || keyAction == 6 || keyAction == 5) {
                ++GameData.selectedLevel;
                if (GameData.selectedLevel > 4) {
                    GameData.selectedLevel = 0;
                }

                ++cursor;
                if (cursor > 4) {
                    cursor = 0;
                }
            }

            // FIRE, key 5 or the left soft key starts the launch; once launching is set, no key is
            // handled.
            if (keyAction == 8 || key == 53 || key == Display.keyOk) {
                launching = true;
            }
        }

    }
}
