/*
 * Runs the game as a full-screen MIDP canvas driven by a single state number: a game thread
 * started by start loops calling updateState, repainting and sleeping so each frame lasts about 35
 * ms, while paint and keyPressed dispatch on the same state to the loading gauge, splash, level
 * select, trial and battle screens. The state is static and can also be changed through setState,
 * including from a Timer thread that ends a match after three minutes of play. initialize must run
 * before start, since it builds gameData and the screens the loop uses and sets the title state
 * 16. hideNotify and resumeGame pause and resume play, shifting GameData.baseTime by the paused
 * time.
 */
package app.trial;

import Worms.Worms_2;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Display extends Canvas implements Runnable {
    /**
     * Holds the time the pause began; during resumeGame it briefly holds the pause length in
     * milliseconds instead.
     */
    public  long pauseStart = 0L;
    private Worms_2 midlet;
    public  boolean ready;
    public  boolean exitRequested;
    /**
     * Volatile so a thread assigned by start is seen by the running loop, which stops once this no
     * longer matches the current thread.
     */
    private volatile Thread gameThread;
    private long frameStart;
    private long frameEnd;
    /**
     * Length of the last padding sleep; stepFrame subtracts it from frameTime to get the working
     * part of the previous frame.
     */
    private long sleepTime;
    private int frameCount = 0;
    private int fpsTimer = 0;
    public long frameTime;
    /**
     * Current state number shared by update, paint and key handling; static so other classes and
     * the timer thread can change it through setState.
     */
    public static byte state;
    public static int screenHeight;
    public static int screenWidth;
    private SplashScreen splashScreen;
    private TrialScreen playScreen;
    private LevelSelectScreen levelSelectScreen;
    public PowerGauge loadingGauge;
    public GameScreen battleScreen;
    public long freeMemoryAtStart;
    private Timer timer;
    private TimerTask timerTask;
    public static boolean hidden;
    public static boolean soundWasOn;
    public static boolean levelReady;
    public static boolean resumePending;
    /**
     * Milliseconds of unpaused match time, counted by the timer task in steps of 2000 and reset to
     * 0 once it passes 180000.
     */
    public long matchTime = 0L;
    public boolean matchRunning = false;
    public GameData gameData;
    // Soft keys by MicroEmulator value: left (-6) is OK/start, right (-7) is back/exit.
    public static final int keyOk = -6;
    public static final int keyBack = -7;

    public Display(Worms_2 midlet) {
        super();
        // Snapshot of free heap taken before any game data is built.
        this.freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        this.midlet        = midlet;
        this.ready         = false;
        this.exitRequested = false;
        this.splashScreen  = null;
        this.gameData      = null;
        this.playScreen    = null;
        this.levelSelectScreen = null;
        this.loadingGauge  = null;
        hidden             = false;
        levelReady         = false;
        this.setFullScreenMode(true);
    }

    public final void initialize() {
        // The layout is fixed at 176 by 220 pixels whatever the real canvas size, and every
        // repaint and paint size below uses these values.
        screenWidth  = 176;
        screenHeight = 220;
        this.loadingGauge = new PowerGauge(this);
        // Created first because the icons, screens and timer task below all take or read it.
        this.gameData = new GameData(this, "rpWoRmS2RMS_18");
        GameData.soundToggleIcon = new BitmapFont(this, this.gameData, "sound_onoff.png");
        // A grid of 2 columns by 1 row gives frames 0 and 1, which the title screen draws at the
        // bottom left and bottom right.
        GameData.soundToggleIcon.setGrid(2, 1);
        GameData.soundNoteIcon = new BitmapFont(this, this.gameData, "sound_note.png");
        GameData.soundNoteIcon.setGrid(1, 1);
        this.levelSelectScreen = new LevelSelectScreen(this, this.gameData);
        this.playScreen = new TrialScreen(this, this.gameData);
        this.playScreen.startTimer();
        // Ends a running match once three minutes of unpaused play have passed
        this.timerTask = new TimerTask() {
            private final Display display;

            {
                this.display = Display.this;
            }

            // Runs on the Timer's own thread every 2000 ms and counts only while a match is
            // running and the game is not hidden, so paused time is not counted.
            public final void run() {
                if (this.display.matchRunning && !Display.hidden) {
                    this.display.matchTime += 2000L;
                    
                    // Time runs out on the 91st counting tick: 90 ticks give exactly 180000, which
                    // is not above the limit. The state then moves to 20, sound and the battle
                    // timer stop, and the screen is repainted at once from this thread.
                    if (this.display.matchTime > 180000L) {
                        System.out.println("time over");
                        Display.setState((byte)20);
                        this.display.gameData.sound.stopAll();
                        this.display.matchTime  = 0L;
                        this.display.matchRunning = false;
                        if (this.display.battleScreen != null) {
                            this.display.battleScreen.cancelTimer();
                        }
                        this.display.repaint();
                        this.display.serviceRepaints();
                    }
                }
            }
        };
        this.timer = new Timer();
        // The first run is immediate, then one every 2000 ms, matching the step added to
        // matchTime.
        this.timer.scheduleAtFixedRate(this.timerTask, 0L, 2000L);
        // State 16 is the title screen, which waits for a soft key choosing sound on or off.
        state = 16;     
    }

    public final void run() {
        // The loop ends when start has replaced gameThread, or when the exit handling below breaks
        // out.
        while(Thread.currentThread() == gameThread) {
            frameStart = System.currentTimeMillis();
            stepFrame();
            repaint(0, 0, screenWidth, screenHeight);
            // serviceRepaints blocks until paint has run, so the measured frame time includes
            // drawing.
            serviceRepaints();
            frameEnd   = System.currentTimeMillis();
            // frameTime covers the update, the padding sleep, repaint and paint; stepFrame takes its
            // last sleep off the previous value to pad frames to about 35 ms.
            frameTime  = frameEnd - frameStart;
            // fpsTimer keeps the remainder above each whole second; for example, at 1030 ms it
            // drops to 30 and frameCount restarts at 0.
            fpsTimer   = (int)(fpsTimer + frameTime);
            frameCount ++;

            if (fpsTimer > 1000) {
                fpsTimer  = fpsTimer - 1000;
                frameCount  = 0;

            }

            // Exit is checked after the frame completes; sound is silenced, both timers are
            // cancelled and the MIDlet is destroyed, with state 21 skipping stopAll.
            if (exitRequested) {
                GameData.soundOn = false;
                if (state != 21) {
                    this.gameData.sound.stopAll();
                }

                if (this.playScreen != null) {
                    this.playScreen.stopTimer();
                }

                if (this.battleScreen != null) {
                    this.battleScreen.cancelTimer();
                }

                this.midlet.destroyApp(false);
                break;

            }   
        }        
    }

    /**
     * Runs the state update, then pads the frame. For example, if the last frame measured 45 ms
     * with a 20 ms sleep, 25 ms was work, so this frame sleeps 10 ms; with 40 ms of work it sleeps
     * 0 and only yields. On the first frame both values are 0, giving a 35 ms sleep.
     */
    private void stepFrame() {
        updateState();

        try {
            if (frameTime - sleepTime < 35L) {
                sleepTime = 35L - (frameTime - sleepTime);
                Thread.sleep(sleepTime);
            } else {
                sleepTime = 0L;
                Thread.yield();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void updateState() {
        // Pass-through states advance one step per frame, as in 0 to 1, 2 to 6 to 7, 5 to 9 to 10,
        // 11 to 12 to 13 and 14 to 9; states 1, 4, 7 and 10 stay put, only updating or repainting
        // each frame.
        switch (state) {
            case 0:
                // The gauge is reset once here, so that state 1 only ticks it alongside each
                // gameData.update call.
                loadingGauge.reset(88);
                state = 1;
                return;
                
            case 1:
                gameData.update();
                loadingGauge.tick();
                repaint(0, 0, screenWidth, screenHeight);
                return;

            case 2:
                state = 6;
                return;

            case 3:
                splashScreen = new SplashScreen(this, gameData);
                splashScreen.start();
                state = 4;
                return;
    
            case 4:
                repaint(0, 0, screenWidth, screenHeight);
                return;

            case 5:
                splashScreen.stop();
                splashScreen = null;
                state        = 9;
                return;

            case 6:
                state = 7;
                return;

            case 7:
                repaint(0, 0, screenWidth, screenHeight);
                return;

            case 8:
                // Level 0 skips prepareLevel and loadLevel; every level then goes to state 17 and
                // the select screen is dropped.
                if (GameData.selectedLevel != 0) {
                    GameData.prepareLevel();
                    GameData.loadLevel();
                }

                levelSelectScreen = null;
                state      = 17;
                return;

            case 9:
                state      = 10;
                levelReady = false;
                return;

            case 10:
                // The effect is requested on every frame spent in state 10 while sound is on and
                // the canvas is shown.
                if (GameData.soundOn && !hidden) {
                    gameData.sound.playEffect(23);
                }

                repaint(0, 0, screenWidth, screenHeight);
                return;
                
            case 11:
                gameData.levelMap  = null;
                levelReady = true;
                if (levelReady) {
                    // The gauge reset value depends on the level flags: 18 for an outdoor arena
                    // level, 69 for other outdoor levels and 25 otherwise.
                    if (GameData.outdoorLevel) {
                        if (GameData.arenaLevel) {
                            loadingGauge.reset(18);
                        } else {
                            loadingGauge.reset(69);
                        }
                    } else {
                        loadingGauge.reset(25);
                    }

                    // The previous map was cleared above, so it is no longer referenced while this
                    // one is built.
                    gameData.levelMap  = new LevelMap(this, gameData);

                    if (GameData.soundOn) {
                        gameData.sound.stopAll();
                    }

                    battleScreen = new GameScreen(this, gameData);
                    GameScreen.loadFonts();
                    state = 12;
                }
                return;

            case 12:
                // startRound is called each frame until it returns true; each false return
                // advances the gauge that state 12 draws.
                if (battleScreen.startRound()) {
                    state = 13;
                } else {
                    loadingGauge.tick();
                }
                
                return;
                
            case 13:
                // Computer teams are driven by updateAi and others by updateState; both are
                // skipped while hidden, but sound still updates.
                if (GameData.teams[GameScreen.activeTeam].isComputer) {
                    if (!hidden) {
                        battleScreen.updateAi();
                    }
                } else {
                    if (!hidden) {
                        battleScreen.updateState();
                    } 
                }
                
                if (GameData.soundOn) {
                    gameData.sound.update();
                }
                
                // The time step is the last frame time in seconds, as a fixed-point value.
                battleScreen.timeStep = MathUtil.toFixed((int)frameTime);
                // toFixed(1000) has no fraction bits, so divide takes its integer path, (frameTime
                // << 12) / 1000; a 40 ms frame gives 163840 / 1000 = 163, about 0.04 s.
                battleScreen.timeStep = MathUtil.divide(battleScreen.timeStep, MathUtil.toFixed(1000));
                break;
                
            case 14:
                state = 9;
                break;

            case 15:
                playScreen.resetState();
                state = 10;
                return;

            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
                return;

            default:
                break;

        }

    }

    public static void setState(byte state) {
        Display.state = state;
    }

    public final void paint(Graphics g) {
        // Nothing is drawn until ready is set; the constructor starts it as false.
        if (ready) {
            switch (state) {
                case 16:
                    int startColor[] = { 20, 10, 100 };
                    int endColor[]   = { 102, 91, 196 };
                    int rgb[] = null;

                    // Draws one-pixel rows blending from the start colour to the end colour down
                    // the height; the rows run from -1 to screenHeight - 1.
                    for(int i = 0; i <= screenHeight; i++) {
                        rgb = PowerGauge.interpolateColor(startColor, endColor, screenHeight, i);
                        g.setColor(rgb[0], rgb[1], rgb[2]);
                        g.fillRect(0, i - 1, screenWidth, 1);
                    }

                    g.drawImage(GameData.titleImage, (screenWidth >> 1) - 48, 20, 0);
                    GameData.soundNoteIcon.drawFrame(g, 0, (screenWidth >> 1) - 10, (screenHeight >> 1) - 8);
                    GameData.soundToggleIcon.drawFrame(g, 1, screenWidth - 33, screenHeight - 30);
                    GameData.soundToggleIcon.drawFrame(g, 0, 5, screenHeight - 30);
                    break;

                case 14:
                    break;

                case 7:
                    levelSelectScreen.drawMenu(g);
                    break;

                case 17:
                case 19:
                case 20:
                case 21:
                    playScreen.paint(g);
                    break;

                case 10:
                    playScreen.paint(g);
                    break;

                case 4:
                    splashScreen.paint(g);
                    break;

                case 1:
                    loadingGauge.drawGauge(g);
                    break;

                case 12:
                    loadingGauge.drawGauge(g);
                    break;

                case 13:
                    battleScreen.paint(g);
                    break;

                case 11:
                    break;

                default:
                    break;
            }

        }
    }

    public final void keyPressed(int keyCode) {
        // -666 remains as the game action when getGameAction throws IllegalArgumentException for a
        // key code it does not accept.
        int gameAction = -666;
        
        try {
            gameAction = getGameAction(keyCode);  
        } catch (Exception err) {
            
        }
        
        switch (state) {
            case 4:
                // Any key in state 4 advances the splash screen.
                splashScreen.advancePhase();
                return;

            case 7:
                levelSelectScreen.handleKey(keyCode, gameAction);
                break;

            case 10:
                playScreen.handleKey(keyCode, gameAction);
                return;

            case 17:
            case 19:
            case 20:
            case 21:
                playScreen.handleKey(keyCode, gameAction);
                break;

            case 13:
                battleScreen.handleKey(keyCode, gameAction);
                return;

            case 11:
                return;

            case 16:
                // Back turns sound off and OK turns it on; either one starts loading through state
                // 0.
                if (keyCode == keyBack) {
                    GameData.soundOn = false;
                    state = 0;
                }

                if (keyCode == keyOk) {
                    GameData.soundOn = true;
                    state = 0;
                    return;
                }
                break;
        }    
    }

    public final void keyReleased(int keyCode) {
        // Releases are forwarded only during play in state 13.
        switch (state) {
            case 13:
                battleScreen.releaseKey();
                break;
        }   
    }
    
    /**
     * Requests collection twice, then sleeps 500 ms on the calling thread; any exception,
     * including interruption, is ignored.
     */
    private static void collectGarbage() {
        try {
            System.gc();
            System.gc();
            Thread.sleep(500L);
        } catch (Exception e) {
            
        }  
    }

    /**
     * Each call starts a new thread; a thread started earlier leaves its loop at its next check,
     * because gameThread no longer refers to it.
     */
    public final synchronized void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void yieldToThread()
    {
        if (this.gameThread != null)
        {
            Thread.yield();
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        // Only states 4 and 12 are unhidden here; in play states 13 and 10, hidden stays set until
        // resumeGame, so play remains paused after the canvas is shown again.
        if (state == 4 || state == 12) {
            hidden = false;
        }

    }

    public final void pauseGame() {
        // The match or trial is paused only once: it saves the sound setting, stops the track and
        // records the time so that baseTime can cover the gap.
        if (!hidden && (state == 13 || state == 10)) {
            // Saved so that resumeGame turns sound back on only if it was on before the pause.
            soundWasOn = GameData.soundOn;

            if (soundWasOn) {
                GameData.soundOn = false;
                // The playing track is recorded before stopAll so that resumeGame can check which
                // one it was.
                this.gameData.sound.current = this.gameData.sound.findPlaying();
                this.gameData.sound.stopAll();
                collectGarbage();
            }

            hidden = true;
            resumePending = false;
            pauseStart = System.currentTimeMillis();
        }

        // In states 4 and 12, hiding only sets the flag; no sound setting or time is saved.
        if (state == 4 || state == 12) {
            hidden = true;
        }
    }

    public final void resumeGame() {
        // Does nothing unless paused. For example, a pause at 10000 ms resumed at 13500 ms adds
        // 3500 to baseTime.
        if (hidden) {
            hidden = false;

            // pauseStart is reused to hold the length of the pause before it is added to
            // baseTime.
            pauseStart = System.currentTimeMillis() - pauseStart;
            GameData.baseTime += pauseStart;

            resumePending = false;
            // Sound comes back on only if the pause turned it off, and effect 23 is replayed only
            // when the recorded track was 5.
            if (!GameData.soundOn && soundWasOn) {
                GameData.soundOn = true;
                if (this.gameData.sound.current == 5) {
                    this.gameData.sound.playEffect(23);
                }
            }
        }

    }
    
    public final void openDownloadUrl() {
        try { 
            // Reads the application property Download-URL and asks the platform to open it; any
            // failure is ignored.
            midlet.platformRequest(midlet.getAppProperty("Download-URL")); 
        } catch (Exception e1) {
        
        }  
    }

}
