/*
 * Draws and drives the front-end screens of a Java ME game: paint renders whichever screen is
 * active and handleKey changes state from key codes and game actions. Display.state values 17, 19,
 * 20 and 21 select the trial entry, trial, buy and disclaimer screens. Any other value falls
 * through to a menu flow chosen by the static screenState: splash, main menu, slot setup,
 * settings, level select, name entry, three grid editors, credits and help. Input handlers write
 * the chosen setup into GameData's static arrays and persist it through store.save, and paint
 * reads the same fields back, so both must agree on index ranges. startTimer runs a 100 ms task
 * that flips cursorVisible and highlightVisible, which makes every cursor and arrow blink, and
 * stopTimer cancels it.
 */
package app.trial;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An instance holds its Display and GameData plus its fonts, wrapped text and disclaimer timing.
 * The cursors, scroll offsets and screenState are static, so they outlive an instance, are shared
 * by any other, and are reset rather than reallocated by resetState.
 */
public final class TrialScreen {

    /**
     * Used for exitRequested, openDownloadUrl, the match clock fields, frameTime for cloud motion,
     * and resumeGame when unpausing.
     */
    private Display game;
    /**
     * Source of the localized text table, fonts, sprites, player names, unlockMask and language
     * index, and the target of save.
     */
    private GameData store;

    // UI State
    private static boolean showNotice = false;
    /**
     * Six main-menu buttons in a two-column grid, with index = row * 2 + column. The up/down
     * handling adds or subtracts 2 and wraps by 4, which only matches this layout.
     */
    private static final int[] itemX = {20, 105, 20, 105, 20, 105};
    /**
     * Row y of each button, paired with itemX by index.
     */
    private static final int[] itemY = {60, 60, 100, 100, 140, 140};
    /**
     * Focused main-menu button, 0 to 5. It also picks the hint text[8 + selected].
     */
    private static byte selected = 0;
    /**
     * Evaluated once at class initialization from the screen height read at that time, 20 px above
     * the bottom. It is the baseline of every hint line.
     */
    private static final short hintY = (short) (Display.screenHeight - 20);
    /**
     * Top y of the three settings rows, indexed by rowIndex.
     */
    private static final int[] buttonY = {40, 80, 120};
    /**
     * Focused settings row, 0 to 2 with wrap. It also picks the hint text[15 + rowIndex].
     */
    private static int rowIndex = 0;
    /**
     * Focused name-entry row, and an index into entryNames. Row 0 is drawn alone at y 48 and rows
     * 1 to 4 below it.
     */
    private static int rowSel = 0;
    /**
     * True while up/down edit one character of entryNames[rowSel] instead of moving between rows.
     */
    private static boolean editing = false;
    /**
     * Character cell being edited, clamped to 0..7 without wrapping.
     */
    private static int charPos = 0;
    /**
     * Focused item of the slot setup screen and the row index into navigation. Items 0 to 3 are
     * type boxes, 8 to 11 colors, 12 to 15 counts, 17 the landscape preview and 18 to 21 the
     * skins. Following navigation from item 0 reaches only these values.
     */
    private static byte menuItem = 0;
    /**
     * While true on a type box, up/down change that slot's type instead of moving focus. FIRE on
     * items 0 to 3 toggles it, and Back and resetState clear it.
     */
    private static boolean holdMode = false;
    /**
     * Bit n set means type n is taken by some slot. The free-type steppers skip set bits and move
     * the slot's own bit. resetState seeds it with slot 0's type only.
     */
    private static int usedTypes = 0;
    // Next item for up, down, left and right on the slot setup screen
    private static final byte[][] navigation = {
        {18, 1, 12, 8}, {1, 2, 13, 9}, {1, 3, 14, 10}, {2, 18, 15, 11},
        {20, 5, 1, 8}, {4, 6, 1, 9}, {5, 7, 2, 10}, {6, 17, 3, 11},
        {20, 9, 1, 12}, {8, 10, 1, 13}, {9, 11, 2, 14}, {10, 17, 3, 15},
        {21, 13, 8, 1}, {12, 14, 9, 1}, {13, 15, 10, 2}, {14, 17, 11, 3},
        {3, 18, 17, 17}, {15, 21, 17, 17}, {3, 1, 21, 19}, {3, 1, 18, 20},
        {17, 8, 19, 21}, {17, 12, 20, 18}
    };

    // Timers
    private Timer timer;
    /**
     * The task scheduled by startTimer, kept so stopTimer can drop it.
     */
    private TimerTask ticker;
    /**
     * Menu screen shown when Display.state is not 17, 19, 20 or 21. Both paint and handleKey
     * switch on it, so a new value needs a case in each.
     */
    private static int screenState;
    /**
     * Blink flag flipped every 100 ms by the timer task. paint forces it false while
     * Display.hidden, and the slot setup screen forces it true in hold mode.
     */
    private static boolean cursorVisible;
    /**
     * Second blink flag, flipped together with cursorVisible. Only the name-entry character cell
     * reads it, to alternate its outline color.
     */
    private static boolean highlightVisible;

    // Positions
    private static final int[] labelX = {10, 85, 9, 11, 88};
    /**
     * Level select draws its heading, name frame and description frame at pairs 0, 1 and 2 of
     * labelX and labelY, inside the centered 176 x 208 area.
     */
    private static final int[] labelY = {55, 51, 81, 167, 161};
    /**
     * Five names shown on the name-entry screen. paint and the editor read characters 0 to 7 of
     * each, so every entry must hold at least eight characters before screenState 10 is used. The
     * constructor only allocates the array.
     */
    public String[] entryNames;
    /**
     * Per cloud: x, y and a horizontal step in px, advanced by drawClouds.
     */
    private int[][] clouds;
    /**
     * Accumulates game.frameTime. Clouds move only on the frame where it is reset to 0.
     */
    private int cloudTimer;
    /**
     * Eighteen entries of source x, source y and value for the grid editors. The first two pick a
     * 16 x 16 icon inside GameData.iconSheet, the third is the bar value, and a value of -2 hides
     * the entry. Filled by loadDigitGrid.
     */
    private static int[][] optionGrid;
    /**
     * 0 focuses the theme line and 1 to 12 focus optionGrid entry gridCursor - 1. It wraps between
     * 0 and 12.
     */
    private static int gridCursor;
    /**
     * Help page 0 to 3, selecting text[71 + pageIndex].
     */
    private static int pageIndex;
    /**
     * First help line shown. Up clamps it at 0, and paint pulls it back when it runs past the end.
     */
    private static int helpScroll;
    /**
     * Plays the same role as helpScroll for the credits lines.
     */
    private static int creditScroll;
    /**
     * Wrapped credits text, built when the credits open and dropped on Back. Like every wrapText
     * result, its last element is null.
     */
    private String[] creditLines;
    /**
     * Wrapped text of the current help page, rebuilt on every page change.
     */
    private String[] helpLines;
    /**
     * Chooses between the two lines of the state 17 screen; up/down toggle it. OK with 0 opens the
     * download page, and OK with 1 resets it to 0 and enters state 19.
     */
    public int flip = 0;

    // Localized strings
    public static String[] titles = {
        "FREE TRIAL", "Démo gratuite", "Prova gratuita",
        "FREIE TESTVERSION", "Demo gratis"
    };

    /**
     * The localized tables are indexed by store.language, 0 to 4, and each holds five entries in
     * the same language order, so a new language needs an entry in every table. This one is the
     * call-to-action line of the state 17 and buy screens.
     */
    public static String[] ctaTexts = {
        "Get the game!", "Achetez ce jeu!", "Compra il gioco!",
        "Hol' dir das spiel!", "¡Compra el juego!"
    };

    /**
     * Second line of the state 17 screen.
     */
    public static String[] startLabels = {
        "Start trial", "Lancez la démo", "Inizia prova",
        "Test starten", "Iniciar la demo"
    };

    /**
     * Shown lower-cased under the fixed count of 180 on the trial screen. Language 4 is the
     * exception and uses two hard-coded lines of its own.
     */
    public static String[] timeLabels = {
        "seconds remaining", "secondes restantes", "secondi rimasti",
        "Sekunden übrig", "Quedan segundos"
    };

    /**
     * downloadLabels1, downloadLabels2 and brandNames are drawn as three stacked lines on the buy
     * screen and read as one sentence. Each language may split its wording differently across
     * them.
     */
    public static String[] downloadLabels1 = {
        "Download the full", "Téléchargez le jeu", "Scarica il",
        "Lade dir die Vollversion", "Descarga el juego"
    };

    public static String[] downloadLabels2 = {
        "game now from", "complet depuis", "gioco completo da",
        "vom Vodafone live!", "completo desde"
    };

    public static String[] brandNames = {
        "Vodafone live!", "Vodafone Live!", "Vodafone Live!",
        "Portal herunter.", "Vodafone Live!"
    };

    /**
     * Left footer label of the buy screen.
     */
    public static String[] buttonTexts = {
        "Get it", "Télécharger", "Scarica",
        "Hol's dir", "Descargar"
    };

    /**
     * Wrapped lazily into disclaimerLines, at a 174 px width, the first time state 21 is drawn.
     */
    public String disclaimer = "You are about to use a third party application that is not owned or developed by Nokia. Nokia shall have no liability for any aspect of the application whatsoever, including without limitation its performance, intellectual property rights or support. By continuing to play the game you acknowledge that you have read and understand, and that you agree to be bound by the terms above.";
    /**
     * Result of that wrap. Its last element is null, so drawing stops one short of its length.
     */
    public String[] disclaimerLines;

    /**
     * Right footer label of the trial screen.
     */
    public static String[] exitLabels = {
        "exit", "quitter", "esci", "Verlassen", "Salir"
    };

    /**
     * Left footer label of the trial screen. It holds the same text as startLabels.
     */
    public static String[] startButtonLabels = {
        "Start trial", "Lancez la démo", "Inizia prova",
        "Test starten", "Iniciar la demo"
    };

    /**
     * These platform fonts are used only by the trial, buy and disclaimer screens and the instance
     * wrapText. The menu screens draw with the fonts held in store.
     */
    public Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    public Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Measured once at construction. It spaces the stacked lines of the trial and buy screens.
     */
    public int bodyLineHeight = bodyFont.getHeight();
    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Two px less than the small font height, so disclaimer lines sit slightly tighter than the
     * font's own line height.
     */
    public int smallLineHeight = smallFont.getHeight() - 2;

    /**
     * Set on the first disclaimer draw, so the text is wrapped and the wait started only once.
     */
    public boolean disclaimerReady = false;
    /**
     * Becomes true once more than 10 s have passed since disclaimerStart. Only then is the footer
     * drawn and OK/Back accepted on state 21.
     */
    public boolean exitAvailable = false;
    /**
     * Time in ms of the first disclaimer draw.
     */
    public long disclaimerStart = 0L;

    /**
     * Both arguments are stored before resetState runs, because it reads store.unlockMask and
     * GameData.slotTypes[0].
     */
    public TrialScreen(Display game, GameData store) {
        this.game = game;
        this.store = store;

        // Runs before bit 0 is added below, so its scan for the highest unlocked level sees
        // unlockMask as loaded. With a mask of 0 it leaves GameData.level unchanged.
        resetState();
        screenState = 0;
        // Level 1 is selected and marked unlocked on every construction.
        store.level = 1;
        store.unlockMask = (store.unlockMask | 1);
        cursorVisible = true;

        entryNames = new String[5];
        // Five clouds, each holding x, y and step.
        clouds = new int[5][3];

        for (int i = 0; i < clouds.length; i++) {
            // The start x may land up to 10 px past the right edge, inside the range drawClouds
            // wraps in.
            clouds[i][0] = store.randomRange(0, Display.screenWidth + 10);
            clouds[i][1] = store.randomRange(0, Display.screenHeight - 20);
            // Each cloud drifts left or right at 1 or 2 px per step, the sign chosen at random.
            if (store.randomRange(0, 1) == 1) {
                clouds[i][2] = store.randomRange(1, 2);
            } else {
                clouds[i][2] = -store.randomRange(1, 2);
            }
        }
        // The remaining grid and scroll state starts empty. optionGrid entries stay 0 until
        // loadDigitGrid fills them.
        cloudTimer = 0;
        optionGrid = new int[18][3];
        gridCursor = 0;
        pageIndex = 0;
        helpScroll = 0;
        creditScroll = 0;
    }

    /**
     * Each call makes a new Timer and task and overwrites both fields, so each call should be
     * paired with one stopTimer before the next. The task runs on the timer's own thread and only
     * flips the two static blink flags that paint reads.
     */
    public final void startTimer() {
        ticker = new TimerTask() {
            public final void run() {
                setCursorVisible(!isCursorVisible());
                setHighlightVisible(!isHighlightVisible());
            }
        };
        timer = new Timer();
        // No initial delay, then every 100 ms at a fixed rate, so a blink is 100 ms on and 100 ms
        // off.
        timer.scheduleAtFixedRate(ticker, 0L, 100L);
    }

    /**
     * Cancelling the Timer stops any further runs of the task. Both fields are cleared so a later
     * startTimer starts fresh. With no timer running, only the System.gc request has any effect.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (ticker != null) {
            ticker = null;
        }
        // Only a request for the VM to collect the dropped objects.
        System.gc();
    }

    /**
     * Fills the screen, picks a screen from Display.state and then from screenState, and draws the
     * pause overlay last when Display.hidden. Any exception during drawing is caught and printed,
     * so a failing screen leaves a partial frame instead of escaping paint.
     */
    public final void paint(Graphics g) {
        int w = Display.screenWidth;
        int h = Display.screenHeight;
        String s = new String();
        int i, j, k;

        try {
            // Clear background
            g.setColor(92, 81, 186);
            // Every screen draws over this fill. Screens with their own background or black fill
            // cover it fully.
            g.fillRect(0, 0, w, h);

            // While hidden, both blink flags are cleared before drawing so no cursor shows under
            // the pause overlay. The timer may set them again before the next frame.
            if (Display.hidden) {
                cursorVisible = false;
                highlightVisible = false;
            }

            // Route to appropriate screen
            if (Display.state == 17) {
                // Trial entry screen: gradient, title and the two flip-dependent lines. The notice
                // replaces the hint line when showNotice is set.
                drawGradientSplash(g);
                store.drawFrameOverlay(g);
                store.drawSoftKeys(g);
                if (showNotice) {
                    s = store.text[81];
                    store.fontLarge.drawString(g, s,
                            w / 2 - store.fontLarge.stringWidth(s) / 2, hintY);
                }
            } else if (Display.state == 19) {
                drawTrialScreen(g);
            } else if (Display.state == 20) {
                drawBuyScreen(g);
            } else if (Display.state == 21) {
                drawDisclaimer(g);
            } else {
                // screenState values 2, 3, 6 and 9 have no case here, so they show only the fill
                // above and any pause overlay.
                switch (screenState) {
                    case 0: // Splash/logo
                        // Anchor 3 is HCENTER | VCENTER, so the logo is centered on the screen.
                        g.drawImage(GameData.logo, Display.screenWidth >> 1,
                                Display.screenHeight >> 1, 3);
                        if (showNotice) {
                            s = store.text[81];
                            store.fontLarge.drawString(g, s,
                                    w / 2 - store.fontLarge.stringWidth(s) / 2, hintY);
                        }
                        store.drawFrameOverlay(g);
                        store.drawSoftKeys(g);
                        break;

                    case 1: // Main menu
                        // Anchor 20 is TOP | LEFT, so the background is centered by subtracting
                        // half its size.
                        g.drawImage(store.background,
                                w / 2 - store.background.getWidth() / 2,
                                h / 2 - store.background.getHeight() / 2, 20);
                        drawClouds(g);
                        // Anchor 17 is TOP | HCENTER, which centers the title image 5 px from the
                        // top.
                        g.drawImage(GameData.titleImage, w >> 1, 5, 17);

                        // Draw menu items
                        g.translate(w - (itemX[0] + itemX[1] + GameData.buttonSprites.cellWidth) >> 1, 0);
                        for (i = 0; i < 6; i++) {
                            // Sprite frame i is drawn in slot i, so the frame order must match the
                            // indices handleKey acts on.
                            GameData.buttonSprites.drawItem(g, i, itemX[i], itemY[i]);
                        }
                        g.setColor(16777215);
                        if (cursorVisible) {
                            // Width and height minus 1 keep the outline inside the button cell.
                            g.drawRect(itemX[selected], itemY[selected],
                                    GameData.buttonSprites.cellWidth - 1,
                                    GameData.buttonSprites.cellHeight - 1);
                        }
                        // Undoes the translation with the same expression, so later drawing uses
                        // screen coordinates.
                        g.translate(-(w - (itemX[0] + itemX[1] + GameData.buttonSprites.cellWidth) >> 1), 0);

                        // Draw selection text
                        if (showNotice) {
                            // The current clip is saved, the full 240 x 320 area is opened just
                            // for the soft keys, and then the clip is restored.
                            int cx = g.getClipX();
                            int cy = g.getClipY();
                            int cw = g.getClipWidth();
                            int ch = g.getClipHeight();
                            g.setClip(0, 0, 240, 320);
                            store.drawSoftKeys(g);
                            g.setClip(cx, cy, cw, ch);
                            s = store.text[81];
                        } else {
                            // text[8] to text[13] describe the six buttons.
                            s = store.text[8 + selected];
                        }
                        store.fontLarge.drawString(g, s,
                                (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), hintY);

                        store.drawFrameOverlay(g);
                        // Drawn after the frame overlay so it sits on top of it, at y 38.
                        s = titles[store.language].toUpperCase();
                        store.fontLarge.drawString(g, s,
                                (Display.screenWidth - store.fontLarge.stringWidth(s)) / 2, 38);
                        // Buttons 1 and 2 have no OK action in handleKey, so their soft keys are
                        // not drawn.
                        if (selected != 1 && selected != 2) {
                            store.drawSoftKeys(g);
                        }
                        break;

                    case 4: // Slot setup
                        if (holdMode) {
                            // Set on every frame so the slot being adjusted stays outlined and its
                            // arrows show, even though the timer keeps flipping the flag between
                            // frames.
                            cursorVisible = true;
                        }

                        g.setColor(0);
                        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                        g.setColor(16777215);
                        s = store.text[10];
                        store.fontLarge.drawString(g, s,
                                (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), 1);
                        // Centers the 176 x 208 layout. On a 240 x 320 screen the origin moves to
                        // (32, 56), and every box below uses layout coordinates.
                        g.translate(w - 176 >> 1, h - 208 >> 1);

                        for (i = 0; i < 4; i++) {
                            g.setColor(9211020);
                            g.drawRect(18, 24 + i * 20, 75, 18);
                            g.setColor(5910339);
                            g.fillRect(19, 24 + i * 20 + 1, 74, 17);
                            // Rows are 20 px apart, starting at y 24. The outline turns white only
                            // for the focused item while the cursor is visible.
                            if (menuItem == i && cursorVisible) {
                                g.setColor(16777215);
                                g.drawRect(18, 24 + i * 20, 75, 18);
                            }
                            g.setColor(16777215);
                            // Type 9 marks an empty slot, which gets no name, count pips or type
                            // label. Names are read at stride 5 in store.names.
                            if (GameData.slotTypes[i] < 9) {
                                store.fontSmall.drawString(g,
                                        store.names[GameData.slotTypes[i] * 5],
                                        20, 24 + i * 20 + 6);
                            }
                        }

                        for (i = 0; i < 4; i++) {
                            // Up and down arrows above and below the type box show only while its
                            // type is being adjusted.
                            if (menuItem == i && cursorVisible && holdMode) {
                                GameData.arrowSprite.drawItem(g, 0, 48, 24 + i * 20 - 8);
                                GameData.arrowSprite.drawItem(g, 1, 48, 24 + i * 20 + 20);
                            }
                        }

                        // Types 0 to 3 show the letter H, and types 4 to 8 show the digit type -
                        // 3, so they read 1 to 5. Type 9 shows nothing.
                        for (i = 0; i < 4; i++) {
                            switch (GameData.slotTypes[i]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    store.fontSmall.drawString(g, "H", 96, 24 + i * 20 + 2);
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    store.fontSmall.drawString(g,
                                            "" + (GameData.slotTypes[i] - 3), 96, 24 + i * 20 + 2);
                                    break;
                            }
                        }

                        for (i = 0; i < 4; i++) {
                            g.setColor(9211020);
                            g.drawRect(106, 24 + i * 20, 9, 9);
                            // slotColors indexes GameData.colors, and handleKey cycles it through
                            // 0 to 3.
                            g.setColor(GameData.colors[GameData.slotColors[i]]);
                            g.fillRect(107, 24 + i * 20 + 1, 8, 8);
                            if (menuItem == i + 8 && cursorVisible) {
                                g.setColor(16777215);
                                g.drawRect(106, 24 + i * 20, 9, 9);
                            }
                        }

                        for (i = 0; i < 4; i++) {
                            g.setColor(9211020);
                            g.drawRect(117, 24 + i * 20, 40, 18);
                            if (menuItem == i + 12 && cursorVisible) {
                                g.setColor(16777215);
                                g.drawRect(117, 24 + i * 20, 40, 18);
                            }
                            if (GameData.slotTypes[i] < 9) {
                                // One pip per count unit, 5 px apart, drawn just above the count
                                // box. Empty slots show none.
                                for (j = 0; j < GameData.slotCounts[i]; j++) {
                                    GameData.pipSprite.drawItem(g, 1, 117 + j * 5, 24 + i * 20 - 5);
                                }
                            }
                        }

                        // The slots share a pool of 9 count units, and the leftover units are
                        // drawn as one row of pips. With counts 2, 3, 0, 0 the sum is 5, so 4 pips
                        // are drawn.
                        i = GameData.slotCounts[0] + GameData.slotCounts[1]
                                + GameData.slotCounts[2] + GameData.slotCounts[3];
                        for (j = 0; j < 9 - i; j++) {
                            GameData.pipSprite.drawItem(g, 1, 18 + j * 6, 109);
                        }

                        // Preview boxes
                        for (i = 0; i < 1; i++) {
                            // The enclosing loop runs once, so the i * 16 offsets are 0.
                            g.setColor(9211020);
                            g.drawRect(106, 108 + i * 16, 51, 31);
                            g.setColor(4884723);
                            g.fillRect(107, 108 + i * 16 + 1, 50, 30);
                            if (menuItem == 17 && cursorVisible) {
                                g.setColor(16777215);
                                g.drawRect(106, 108 + i * 16, 51, 31);
                            }
                            // Preview image 1 stands for a random landscape, and image 0 for the
                            // other setting.
                            if (GameData.randomLandscape) {
                                g.drawImage(store.previewImages[1], 107, 108 + i * 16 + 1, 0);
                            } else {
                                g.drawImage(store.previewImages[0], 107, 108 + i * 16 + 1, 0);
                            }
                        }

                        // Skin selectors
                        for (j = 0; j < 4; j++) {
                            // Four skin boxes, 36 px apart. The first three draw
                            // GameData.tileImages[skin + 6 * column], so landscape uses indices 0
                            // to 5, sky 6 to 11 and water 12 to 14.
                            g.setColor(9211020);
                            g.drawRect(18 + j * 36, 148, 32, 32);
                            if (menuItem == j + 18 && cursorVisible) {
                                g.setColor(16777215);
                                g.drawRect(18 + j * 36, 148, 32, 32);
                            }
                            switch (j) {
                                case 0:
                                    g.drawImage(GameData.tileImages[GameData.landscapeSkin + 6 * j],
                                            18 + j * 36 + 1, 149, 0);
                                    break;
                                case 1:
                                    g.drawImage(GameData.tileImages[GameData.skySkin + 6 * j],
                                            18 + j * 36 + 1, 149, 0);
                                    break;
                                case 2:
                                    g.drawImage(GameData.tileImages[GameData.waterSkin + 6 * j],
                                            18 + j * 36 + 1, 149, 0);
                                    break;
                                case 3:
                                    // The clip limits drawing to the 31 x 31 box, and each objects
                                    // skin shifts its strip left so that one 32 px column shows.
                                    // For skin 1 the strip is drawn at 127 - 128, so its pixels
                                    // from 128 fill the box.
                                    g.setClip(18 + j * 36 + 1, 149, 31, 31);
                                    switch (GameData.objectsSkin) {
                                        case 0:
                                            g.drawImage(store.shape0, 18 + j * 36 + 1 - 32, 149, 0);
                                            break;
                                        case 1:
                                            g.drawImage(store.shape1, 18 + j * 36 + 1 - 128, 149, 0);
                                            break;
                                        case 2:
                                            g.drawImage(store.shape2, 18 + j * 36 + 1 - 96, 149, 0);
                                            break;
                                        case 3:
                                            g.drawImage(store.shape3, 18 + j * 36 + 1 - 64, 149, 0);
                                            break;
                                        case 4:
                                            g.drawImage(store.shape4, 18 + j * 36 + 1 - 96, 149, 0);
                                            break;
                                    }
                                    // The clip is reopened right away so the remaining boxes draw
                                    // normally.
                                    g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                                    break;
                            }
                        }

                        // The translation is undone and the clip reset to the full screen before
                        // the hint, which uses screen coordinates.
                        g.translate(-(w - 176 >> 1), -(h - 208 >> 1));
                        g.setClip(0, 0, w, h);

                        // Hint text
                        switch (menuItem) {
                            // The hint follows the item group: types show text[58], colors
                            // text[59], counts text[60], the preview text[61] or text[62] by
                            // randomLandscape, and skins text[20] to text[23]. Any other item
                            // shows no hint.
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                s = store.text[58];
                                store.fontLarge.drawString(g, s,
                                        (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), hintY);
                                break;
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                s = store.text[59];
                                store.fontLarge.drawString(g, s,
                                        (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), hintY);
                                break;
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                s = store.text[60];
                                store.fontLarge.drawString(g, s,
                                        (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), hintY);
                                break;
                            case 17:
                                if (GameData.randomLandscape) {
                                    s = store.text[61];
                                } else {
                                    s = store.text[62];
                                }
                                store.fontLarge.drawString(g, s,
                                        (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), hintY);
                                break;
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                s = store.text[20 + (menuItem - 18)];
                                store.fontLarge.drawString(g, s,
                                        (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), hintY);
                                break;
                        }

                        // Soft keys appear only when the setup is valid, because handleKey accepts
                        // keyOk only when canStart is true. canStart also normalizes the counts,
                        // so this draw can change GameData.slotCounts.
                        if (canStart()) {
                            store.drawSoftKeys(g);
                        }
                        store.drawFrameOverlay(g);
                        break;

                    case 5: // Settings menu
                        g.drawImage(store.background,
                                w / 2 - store.background.getWidth() / 2,
                                h / 2 - store.background.getHeight() / 2, 20);
                        drawClouds(g);

                        s = store.text[11];
                        store.fontLarge.drawString(g, s,
                                (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), 8);

                        // Rows 0 and 1 use fixed frames. Row 2 uses frame 2 or 3 to show the sound
                        // setting.
                        store.menuSprites.drawItem(g, 0,
                                (w >> 1) - (store.menuSprites.cellWidth >> 1), buttonY[0]);
                        store.menuSprites.drawItem(g, 1,
                                (w >> 1) - (store.menuSprites.cellWidth >> 1), buttonY[1]);
                        if (GameData.soundOn) {
                            store.menuSprites.drawItem(g, 2,
                                    (w >> 1) - (store.menuSprites.cellWidth >> 1), buttonY[2]);
                        } else {
                            store.menuSprites.drawItem(g, 3,
                                    (w >> 1) - (store.menuSprites.cellWidth >> 1), buttonY[2]);
                        }

                        g.setColor(16777215);
                        if (cursorVisible) {
                            // Outline around the focused row, one px inside the sprite cell.
                            g.drawRect((w >> 1) - (store.menuSprites.cellWidth >> 1),
                                    buttonY[rowIndex],
                                    store.menuSprites.cellWidth - 1,
                                    store.menuSprites.cellHeight - 1);
                        }

                        s = store.text[15 + rowIndex];
                        String[] lines = wrapText(store.fontLarge, s, 130, 100, 2);
                        for (j = lines.length - 2; j >= 0; j--) {
                            store.fontLarge.drawString(g, lines[j],
                                    (w >> 1) - (store.fontLarge.stringWidth(lines[j]) >> 1),
                                    hintY - (lines.length - 2 - j) * 15);
                        }

                        store.drawFrameOverlay(g);
                        break;

                    case 7: // Level select
                        g.setColor(0);
                        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                        g.setColor(16777215);

                        s = store.text[9];
                        store.fontLarge.drawString(g, s,
                                (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), 8);

                        // Shows the level between arrow marks, for example "< text[26] 3 >".
                        s = "< " + store.text[26] + " " + store.level + " >";
                        store.fontLarge.drawString(g, s,
                                (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), 28);

                        g.translate(w - 176 >> 1, h - 208 >> 1);
                        s = store.text[18];
                        store.fontLarge.drawString(g, s, labelX[0], labelY[0]);

                        drawFrame(g, labelX[1], labelY[1], 80, 21);
                        s = store.names[0];
                        store.fontSmall.drawString(g, s, labelX[1] + 8, labelY[1] + 4);

                        drawFrame(g, labelX[2], labelY[2], 159, 94);
                        g.setColor(16777215);
                        // Level n is unlocked when bit n - 1 of unlockMask is set, so level 3
                        // tests mask & 4. An unlocked level shows text[27 + n - 1], so levels 1 to
                        // 12 use text[27] to text[38]. A locked level shows text[57].
                        if ((store.unlockMask & 1 << store.level - 1) == 1 << store.level - 1) {
                            s = store.text[27 + (store.level - 1)].toUpperCase();
                        } else {
                            s = store.text[57];
                        }
                        // Wrapped at 150 px and drawn 9 px apart. The loop stops before the
                        // trailing null.
                        lines = wrapText(store.fontSmall, s, 150, 70, 2);
                        for (j = 0; j < lines.length - 1; j++) {
                            store.fontSmall.drawString(g, lines[j], labelX[2] + 4, labelY[2] + 4 + j * 9);
                        }

                        g.translate(-(w - 176 >> 1), -(h - 208 >> 1));
                        g.setClip(0, 0, w, h);

                        // Soft keys show only for an unlocked level, the same test handleKey
                        // applies before starting it.
                        if ((store.unlockMask & 1 << store.level - 1) == 1 << store.level - 1) {
                            store.drawSoftKeys(g);
                        }

                        store.drawFrameOverlay(g);
                        break;

                    case 8:
                        // Screens 8, 12, 13 and 16 draw only the background and the frame overlay.
                        // Their keys are handled in handleKey.
                        g.drawImage(store.background,
                                w / 2 - store.background.getWidth() / 2,
                                h / 2 - store.background.getHeight() / 2, 20);
                        store.drawFrameOverlay(g);
                        break;

                    // Name row 0 sits alone at y 48, and rows 1 to 4 at y 80 + 28 * (row - 1).
                    // Each row is eight 10 px character cells.
                    case 10: // Name entry
                        g.setColor(0);
                        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                        s = store.text[15];
                        store.fontLarge.drawString(g, s,
                                (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), 8);
                        g.translate(w - 176 >> 1, h - 208 >> 1);

                        g.setColor(9211020);
                        g.drawRect(70, 48, 81, 11);
                        g.setColor(5910339);
                        g.fillRect(71, 49, 80, 10);
                        g.setColor(16776960);
                        s = store.text[18];
                        store.fontLarge.drawString(g, s, 5, 48);

                        for (j = 0; j < 8; j++) {
                            // Reads exactly eight characters, so each entryNames string must be at
                            // least that long.
                            s = "" + entryNames[0].charAt(j);
                            store.fontSmall.drawString(g, s, 71 + j * 10 + 2, 49);
                        }

                        if (rowSel == 0 && cursorVisible) {
                            g.setColor(16777215);
                            g.drawRect(70, 48, 81, 11);
                        }

                        for (j = 0; j < 4; j++) {
                            g.setColor(9211020);
                            g.drawRect(70, 80 + j * 28, 81, 11);
                            g.setColor(5910339);
                            g.fillRect(71, 80 + j * 28 + 1, 80, 10);
                            g.setColor(16776960);
                            for (k = 0; k < 8; k++) {
                                s = "" + entryNames[j + 1].charAt(k);
                                store.fontSmall.drawString(g, s, 71 + k * 10 + 2, 80 + j * 28 + 1);
                            }

                            s = store.text[19] + " " + (j + 1);
                            store.fontLarge.drawString(g, s, 5, 80 + j * 28 + 1);

                            if (rowSel == j + 1 && cursorVisible) {
                                g.setColor(16777215);
                                g.drawRect(70, 80 + j * 28, 81, 11);
                            }
                        }

                        // While editing, the focused cell's outline alternates color with
                        // highlightVisible, and arrows mark it above and below. Row 0 uses its own
                        // fixed y positions.
                        if (editing) {
                            if (highlightVisible) {
                                g.setColor(16777215);
                            } else {
                                g.setColor(16776960);
                            }
                            if (rowSel != 0) {
                                g.drawRect(70 + charPos * 10, 80 + (rowSel - 1) * 28, 10, 11);
                                GameData.arrowSprite.drawItem(g, 0,
                                        70 + charPos * 10, 80 + (rowSel - 1) * 28 - 8);
                                GameData.arrowSprite.drawItem(g, 1,
                                        70 + charPos * 10, 80 + (rowSel - 1) * 28 + 14);
                            } else {
                                g.drawRect(70 + charPos * 10, 48, 10, 11);
                                GameData.arrowSprite.drawItem(g, 0, 70 + charPos * 10, 40);
                                GameData.arrowSprite.drawItem(g, 1, 70 + charPos * 10, 62);
                            }
                        }

                        g.translate(-(w - 176 >> 1), -(h - 208 >> 1));
                        g.setClip(0, 0, w, h);
                        store.drawSoftKeys(g);
                        break;

                    case 11: // Grid editor (values = 1)
                        // The byte picks the bar theme and the theme label text[39 + theme].
                        // Screen 11 draws theme 1, screen 14 theme 0 and screen 15 theme 2.
                        drawGridScreen(g, (byte) 1);
                        break;

                    case 12:
                        g.drawImage(store.background,
                                w / 2 - store.background.getWidth() / 2,
                                h / 2 - store.background.getHeight() / 2, 20);
                        store.drawFrameOverlay(g);
                        break;

                    case 13:
                        g.drawImage(store.background,
                                w / 2 - store.background.getWidth() / 2,
                                h / 2 - store.background.getHeight() / 2, 20);
                        store.drawFrameOverlay(g);
                        break;

                    case 14: // Grid editor (values = 0)
                        drawGridScreen(g, (byte) 0);
                        break;

                    case 15: // Grid editor (values = 2)
                        drawGridScreen(g, (byte) 2);
                        break;

                    case 16:
                        g.drawImage(store.background,
                                w / 2 - store.background.getWidth() / 2,
                                h / 2 - store.background.getHeight() / 2, 20);
                        store.drawFrameOverlay(g);
                        break;

                    // Heading lines text[1] to text[3], 15 px apart.
                    case 17: // Credits screen
                        g.drawImage(store.background,
                                w / 2 - store.background.getWidth() / 2,
                                h / 2 - store.background.getHeight() / 2, 20);
                        drawClouds(g);

                        for (j = 0; j < 3; j++) {
                            s = store.text[1 + j];
                            store.fontLarge.drawString(g, s,
                                    (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), 8 + j * 15);
                        }

                        g.translate(w - 176 >> 1, h - 208 >> 1);
                        drawFrame(g, 10, 60, 156, 118);

                        // The up arrow shows once the list has been scrolled.
                        if (creditScroll != 0) {
                            GameData.arrowSprite.drawItem(g, 0, 155, 65);
                        }
                        // Shows at most 14 lines starting at creditScroll. The end is clamped to the
                        // last real line (length - 1 is the null), and creditScroll is pulled back so
                        // the window stays full at the bottom, but not before the first line.
                        i = creditScroll + 14;
                        if (i > creditLines.length - 1) {
                            i = creditLines.length - 1;
                            creditScroll = Math.max(i - 14, 0);
                        }
                        if (i < creditLines.length - 1) {
                            GameData.arrowSprite.drawItem(g, 1, 155, 170);
                        }

                        k = 0;
                        for (j = creditScroll; j < i; j++) {
                            // Lines are 8 px apart from y 64, with k counting rows within the
                            // window.
                            store.fontSmall.drawString(g, creditLines[j], 14, 64 + k * 8);
                            k++;
                        }

                        g.translate(-(w - 176 >> 1), -(h - 208 >> 1));
                        g.setClip(0, 0, w, h);
                        store.drawFrameOverlay(g);
                        break;

                    // The page arrows around the title show only while cursorVisible is true, so
                    // they blink.
                    case 18: // Help/rules screen
                        g.drawImage(store.background,
                                w / 2 - store.background.getWidth() / 2,
                                h / 2 - store.background.getHeight() / 2, 20);
                        drawClouds(g);

                        if (cursorVisible) {
                            s = "< " + store.text[13] + " " + (pageIndex + 1) + " >";
                        } else {
                            s = store.text[13] + " " + (pageIndex + 1);
                        }
                        store.fontLarge.drawString(g, s,
                                (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), 8);

                        g.translate(w - 176 >> 1, h - 208 >> 1);
                        drawFrame(g, 10, 30, 156, 148);

                        if (helpScroll != 0) {
                            GameData.arrowSprite.drawItem(g, 0, 155, 35);
                        }
                        // Same 14-line window as the credits, using helpScroll over helpLines.
                        i = helpScroll + 14;
                        if (i > helpLines.length - 1) {
                            i = helpLines.length - 1;
                            helpScroll = Math.max(i - 14, 0);
                        }
                        if (i < helpLines.length - 1) {
                            GameData.arrowSprite.drawItem(g, 1, 155, 170);
                        }

                        k = 0;
                        for (j = helpScroll; j < i; j++) {
                            // Help lines are 10 px apart from y 34.
                            store.fontSmall.drawString(g, helpLines[j], 14, 34 + k * 10);
                            k++;
                        }

                        g.translate(-(w - 176 >> 1), -(h - 208 >> 1));
                        g.setClip(0, 0, w, h);
                        store.drawFrameOverlay(g);
                        break;
                }
            }

            if (Display.hidden) {
                // Drawn last so it covers whatever screen was active.
                drawPauseOverlay(g);
            }
        } catch (Exception e) {
            // Any exception thrown while drawing is printed, and the rest of the frame is skipped.
            System.out.println(e);
        }
    }

    // Swaps the last two slots when no neighbouring slots share a color
    private void maybeSwapRows() {
        // The four slots are checked as a ring, 0-1, 1-2, 2-3 and 3-0, including empty slots, and
        // any equal pair stops the swap. With colors 0, 1, 2, 3 no pair matches, so slots 2 and 3
        // are swapped, giving 0, 1, 3, 2.
        if (GameData.slotColors[0] == GameData.slotColors[3]) {
            return;
        }
        if (GameData.slotColors[0] == GameData.slotColors[1]) {
            return;
        }
        if (GameData.slotColors[1] == GameData.slotColors[2]) {
            return;
        }
        if (GameData.slotColors[2] == GameData.slotColors[3]) {
            return;
        }
        swapRows();
    }

    // Swap row 3 and 4 data
    private void swapRows() {
        // Type, color and count move together so each slot keeps a consistent triple. Indices 2
        // and 3 are the third and fourth slots.
        int tmpType = GameData.slotTypes[3];
        int tmpColor = GameData.slotColors[3];
        int tmpCount = GameData.slotCounts[3];

        GameData.slotTypes[3] = GameData.slotTypes[2];
        GameData.slotColors[3] = GameData.slotColors[2];
        GameData.slotCounts[3] = GameData.slotCounts[2];

        GameData.slotTypes[2] = tmpType;
        GameData.slotColors[2] = tmpColor;
        GameData.slotCounts[2] = tmpCount;
    }

    // Handle key input
    public final void handleKey(int keyCode, int gameAction) {
        // Key codes 50, 56, 52, 54 and 53 are the characters 2, 8, 4, 6 and 5. Game actions 1, 6,
        // 2, 5 and 8 are the Canvas constants UP, DOWN, LEFT, RIGHT and FIRE. The checks within a
        // screen are separate ifs, so one event can trigger several, such as a FIRE that is also
        // keyOk.
        if (!Display.hidden) {
            if (Display.state == 17) {
                // Toggle flip with keys 2, 8, or UP/DOWN
                if (keyCode == 50 || gameAction == 1 || keyCode == 56 || gameAction == 6) {
                    // flip toggles between 0 and 1 on either up or down.
                    if (flip == 0) {
                        flip = 1;
                    } else {
                        flip = 0;
                    }
                }

                // OK or Select
                if (gameAction == 8 || keyCode == 53 || keyCode == Display.keyOk) {
                    // With the notice shown, OK confirms leaving.
                    if (showNotice) {
                        game.exitRequested = true;
                    } else {
                        // With flip 0, OK asks the platform to open the download page. With flip 1
                        // it resets flip and opens the trial screen (state 19).
                        if (flip == 0) {
                            // After asking to open the page, the thread yields and sleeps 35 ms.
                            // Any exception from sleep is ignored.
                            game.openDownloadUrl();
                            Thread.yield();
                            try {
                                Thread.sleep(35L);
                            } catch (Exception e) {
                            }
                        } else if (flip == 1) {
                            flip = 0;
                            Display.setState((byte) 19);
                        }
                    }
                }

                // Back
                if (keyCode == Display.keyBack) {
                    // Back only shows or hides the notice. Leaving needs OK while the notice is
                    // shown.
                    if (showNotice) {
                        showNotice = false;
                    } else {
                        showNotice = true;
                    }
                }
            } else if (Display.state == 19) {
                // Trial screen handling
                if (gameAction == 8 || keyCode == 53 || keyCode == Display.keyOk) {
                    // Starting the trial moves to state 3 and starts the trial clock.
                    Display.setState((byte) 3);
                    game.matchRunning = true;
                }
                // Back leaves from the trial screen without a notice step.
                if (keyCode == Display.keyBack) {
                    game.exitRequested = true;
                }
            } else if (Display.state == 20) {
                // Buy screen handling
                if (gameAction == 8 || keyCode == 53 || keyCode == Display.keyOk) {
                    // The same download request and short pause as on state 17 with flip 0.
                    game.openDownloadUrl();
                    Thread.yield();
                    try {
                        Thread.sleep(35L);
                    } catch (Exception e) {
                    }
                }
                if (keyCode == Display.keyBack) {
                    // Leaving the buy screen resets the trial clock before returning to state
                    // 17.
                    game.matchTime = 0L;
                    game.matchRunning = false;
                    Display.setState((byte) 17);
                }
            } else if (Display.state != 21) {
                // State-specific input handling
                switch (screenState) {
                    // OK leaves the splash for the main menu and drops the two GameData cache
                    // references. Back toggles the notice as on state 17.
                    case 0: // Splash
                        if (gameAction == 8 || keyCode == 53 || keyCode == Display.keyOk) {
                            if (showNotice) {
                                game.exitRequested = true;
                            } else {
                                screenState = 1;
                                GameData.cacheA = null;
                                GameData.cacheB = null;
                            }
                        }
                        if (keyCode == Display.keyBack) {
                            if (showNotice) {
                                showNotice = false;
                            } else {
                                showNotice = true;
                            }
                        }
                        break;

                    case 1: // Main menu
                        // Navigation is frozen while the notice is shown, but Back and OK below
                        // still act.
                        if (!showNotice) {
                            // Navigation with hardcoded key codes
                            if (keyCode == 50 || gameAction == 1) {
                                // Up moves one row up: 0 or 1 wrap to 4 or 5, and any other index
                                // drops by 2. Down does the reverse, so 4 or 5 wrap to 0 or 1.
                                // Left and right step through 0 to 5 with wrap, crossing rows.
                                if (selected < 2) {
                                    selected += 4;
                                } else {
                                    selected -= 2;
                                }
                            }
                            if (keyCode == 56 || gameAction == 6) {
                                if (selected > 3) {
                                    selected -= 4;
                                } else {
                                    selected += 2;
                                }
                            }
                            if (keyCode == 52 || gameAction == 2) {
                                if (selected > 0) {
                                    selected--;
                                } else {
                                    selected = 5;
                                }
                            }
                            if (keyCode == 54 || gameAction == 5) {
                                if (selected < 5) {
                                    selected++;
                                } else {
                                    selected = 0;
                                }
                            }
                        }

                        if (keyCode == Display.keyBack) {
                            if (showNotice) {
                                showNotice = false;
                            } else {
                                showNotice = true;
                            }
                        }

                        // Only buttons 0, 3, 4 and 5 have actions, so OK on 1 or 2 does nothing.
                        if (gameAction == 8 || keyCode == 53 || keyCode == Display.keyOk) {
                            if (!showNotice) {
                                switch (selected) {
                                    case 0: // New game
                                        // A new game sets objects skin 1, a random landscape and
                                        // fixed slots 0 and 1 (types 0 and 8, count 4 each), and
                                        // leaves slots 2 and 3 as they were. It then moves
                                        // Display.state to 11, which is separate from screenState
                                        // 11.
                                        GameData.objectsSkin = 1;
                                        GameData.randomLandscape = true;
                                        GameData.resetCampaign();
                                        GameData.missionMode = false;
                                        GameData.slotTypes[0] = 0;
                                        GameData.slotCounts[0] = 4;
                                        GameData.slotTypes[1] = 8;
                                        GameData.slotCounts[1] = 4;
                                        Display.setState((byte) 11);
                                        break;
                                    case 3: // Settings
                                        screenState = 5;
                                        break;
                                    case 4: // Credits
                                        screenState = 17;
                                        // Credits are upper-cased and wrapped at 135 px with a 900
                                        // px height budget.
                                        creditLines = wrapText(store.fontSmall, store.text[82].toUpperCase(), 135, 900, 2);
                                        break;
                                    case 5: // Help
                                        // Help always opens at page 0, text[71].
                                        helpLines = wrapText(store.fontSmall, store.text[71].toUpperCase(), 135, 900, 2);
                                        screenState = 18;
                                        break;
                                }
                            } else {
                                game.exitRequested = true;
                            }
                        }
                        break;

                    case 3:
                        // Screen 3 clears missionMode on every key and returns to the menu on
                        // Back.
                        GameData.missionMode = false;
                        if (keyCode == Display.keyBack) {
                            screenState = 1;
                            resetState();
                        }
                        break;

                    case 4: // Slot setup
                        // Every key here clears missionMode. Level select is where this class sets
                        // it true.
                        GameData.missionMode = false;
                        if (!holdMode) {
                            // Navigation through the slot layout
                            if (keyCode == 50 || gameAction == 1) {
                                // Each move is one table lookup, so focus can only reach the items
                                // the table lists.
                                menuItem = navigation[menuItem][0];
                            }
                            if (keyCode == 56 || gameAction == 6) {
                                menuItem = navigation[menuItem][1];
                            }
                            if (keyCode == 52 || gameAction == 2) {
                                menuItem = navigation[menuItem][2];
                            }
                            if (keyCode == 54 || gameAction == 5) {
                                menuItem = navigation[menuItem][3];
                            }
                        } else {
                            // Hold mode - value adjustment
                            if ((keyCode == 50 || gameAction == 1) && menuItem != 0) {
                                // menuItem 0 is excluded, so slot 0 keeps its type. Hold mode is
                                // entered only on items 0 to 3, so menuItem here indexes
                                // slotTypes.
                                selectPreviousFreeType();
                            }
                            if ((keyCode == 56 || gameAction == 6) && menuItem != 0) {
                                selectNextFreeType();
                            }
                        }

                        // FIRE or key 5 changes the focused item. keyOk is handled separately
                        // below.
                        if (gameAction == 8 || keyCode == 53) {
                            switch (menuItem) {
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    // Colors cycle 0, 1, 2, 3, 0.
                                    GameData.slotColors[menuItem - 8]++;
                                    if (GameData.slotColors[menuItem - 8] >= 4) {
                                        GameData.slotColors[menuItem - 8] = 0;
                                    }
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    // While fewer than 9 units are allocated, a press adds one and
                                    // wraps 5 back to 1, so counts run 1 to 4. Once all 9 are
                                    // allocated, a press drops a count of 2 or more to 1 to free
                                    // units. With counts 4, 4, 1, 0, pressing slot 0 gives 1, 4,
                                    // 1, 0.
                                    if (GameData.slotCounts[0] + GameData.slotCounts[1]
                                            + GameData.slotCounts[2] + GameData.slotCounts[3] < 9) {
                                        GameData.slotCounts[menuItem - 12]++;
                                        if (GameData.slotCounts[menuItem - 12] >= 5) {
                                            GameData.slotCounts[menuItem - 12] = 1;
                                        }
                                    } else if (GameData.slotCounts[menuItem - 12] >= 2) {
                                        GameData.slotCounts[menuItem - 12] = 1;
                                    }
                                    break;
                                case 17:
                                    GameData.randomLandscape = !GameData.randomLandscape;
                                    break;
                                case 18:
                                    // landscapeSkin and skySkin cycle through 6 values and waterSkin
                                    // through 3. The skin tile index is offset + 6 * column.
                                    GameData.landscapeSkin++;
                                    if (GameData.landscapeSkin >= 6) {
                                        GameData.landscapeSkin = 0;
                                    }
                                    break;
                                case 19:
                                    GameData.skySkin++;
                                    if (GameData.skySkin >= 6) {
                                        GameData.skySkin = 0;
                                    }
                                    break;
                                case 20:
                                    GameData.waterSkin++;
                                    if (GameData.waterSkin >= 3) {
                                        GameData.waterSkin = 0;
                                    }
                                    break;
                                case 21:
                                    // objectsSkin cycles through 0 to 4, matching the five cases
                                    // drawn in the skin selector.
                                    GameData.objectsSkin++;
                                    if (GameData.objectsSkin >= 5) {
                                        GameData.objectsSkin = 0;
                                    }
                                    break;
                                default:
                                    // Items 0 to 3 fall here and toggle hold mode for type
                                    // adjustment.
                                    holdMode = !holdMode;
                                    break;
                            }
                        }

                        // Only keyOk starts the game, and only when canStart holds. The row swap
                        // runs first, then map generation is reset and Display.state becomes 11.
                        if (keyCode == Display.keyOk && canStart()) {
                            maybeSwapRows();
                            LevelMap.generatestep = 0;
                            Display.setState((byte) 11);
                        }

                        if (keyCode == Display.keyBack) {
                            // Back clears hold mode and returns to the main menu with all cursors
                            // reset.
                            holdMode = false;
                            screenState = 1;
                            resetState();
                        }
                        break;

                    case 5: // Settings menu
                        // Up and down wrap over rows 0 to 2.
                        if (keyCode == 50 || gameAction == 1) {
                            if (rowIndex == 0) {
                                rowIndex = 2;
                            } else {
                                rowIndex--;
                            }
                        }
                        if (keyCode == 56 || gameAction == 6) {
                            if (rowIndex == 2) {
                                rowIndex = 0;
                            } else {
                                rowIndex++;
                            }
                        }
                        if (keyCode == Display.keyBack) {
                            screenState = 1;
                            resetState();
                        }
                        if (gameAction == 8 || keyCode == 53 || keyCode == Display.keyOk) {
                            // Only row 2 acts, and only from FIRE or key 5 that is not keyOk.
                            // Turning sound off stops all playback, and turning it on plays effect
                            // 23.
                            if (rowIndex == 2 && keyCode != Display.keyOk) {
                                if (GameData.soundOn) {
                                    GameData.soundOn = false;
                                    store.sound.stopAll();
                                } else {
                                    GameData.soundOn = true;
                                    if (!Display.hidden) {
                                        store.sound.playEffect(23);
                                    }
                                }
                            }
                        }
                        break;

                    // Screen 6 only clears missionMode.
                    case 6:
                        GameData.missionMode = false;
                        break;

                    case 7: // Level select
                        // The level wraps 1 to 12 in both directions. Locked levels can be browsed
                        // but not started.
                        if (keyCode == 52 || gameAction == 2) {
                            GameData.level--;
                            if (GameData.level < 1) {
                                GameData.level = 12;
                            }
                        }
                        if (keyCode == 54 || gameAction == 5) {
                            GameData.level++;
                            if (GameData.level > 12) {
                                GameData.level = 1;
                            }
                        }
                        if (keyCode == Display.keyBack) {
                            screenState = 1;
                            resetState();
                        }
                        if (gameAction == 8 || keyCode == 53 || keyCode == Display.keyOk) {
                            // The same bit test as paint: level n needs bit n - 1 of unlockMask.
                            if ((store.unlockMask & 1 << GameData.level - 1) == 1 << GameData.level - 1) {
                                // A level start fixes slots 0 and 1 to types 0 and 8 with counts 1
                                // and 3, and sets missionMode.
                                GameData.missionMode = true;
                                GameData.slotTypes[0] = 0;
                                GameData.slotCounts[0] = 1;
                                GameData.slotTypes[1] = 8;
                                GameData.slotCounts[1] = 3;
                                Display.setState((byte) 11);
                            }
                        }
                        break;

                    case 8:
                        GameData.missionMode = false;
                        // Back from screen 8 sets screenState 2 and resets the cursors.
                        if (keyCode == Display.keyBack) {
                            screenState = 2;
                            resetState();
                        }
                        break;

                    case 10: // Name entry
                        if (!editing) {
                            // Outside editing, up and down move over rows 0 to 4 with wrap.
                            if (keyCode == 50 || gameAction == 1) {
                                rowSel--;
                                if (rowSel < 0) {
                                    rowSel = 4;
                                }
                            }
                            if (keyCode == 56 || gameAction == 6) {
                                rowSel++;
                                if (rowSel > 4) {
                                    rowSel = 0;
                                }
                            }
                        } else {
                            if (keyCode == 50 || gameAction == 1) {
                                // Up steps the character through space, 0 to 9, A to Z and back to
                                // space. ' ' + 1 is '!', which becomes '0'; '9' + 1 is ':', which
                                // becomes 'A'; 'Z' + 1 passes 'Z' and becomes ' '.
                                char c = (char) (entryNames[rowSel].charAt(charPos) + 1);
                                if (c > 'Z') {
                                    c = ' ';
                                }
                                if (c == '!') {
                                    c = '0';
                                }
                                if (c > '9' && c < 'A') {
                                    c = 'A';
                                }
                                // Strings are immutable, so the name is rebuilt from a char array
                                // with one cell changed.
                                char[] ca = entryNames[rowSel].toCharArray();
                                ca[charPos] = c;
                                entryNames[rowSel] = new String(ca);
                            }
                            if (keyCode == 56 || gameAction == 6) {
                                // Down runs the same cycle backwards. 'A' - 1 is '@', which
                                // becomes '9'; '0' - 1 is '/', which becomes ' '; ' ' - 1 is
                                // U+001F, which becomes 'Z'.
                                char c = (char) (entryNames[rowSel].charAt(charPos) - 1);
                                if (c < 'A' && c > '9') {
                                    c = '9';
                                }
                                if (c < '0' && c > ' ') {
                                    c = ' ';
                                }
                                if (c == '\u001f') {
                                    c = 'Z';
                                }
                                char[] ca = entryNames[rowSel].toCharArray();
                                ca[charPos] = c;
                                entryNames[rowSel] = new String(ca);
                            }
                            // Left and right move the cell and stop at 0 and 7 without wrapping.
                            if (keyCode == 52 || gameAction == 2) {
                                charPos--;
                                if (charPos < 0) {
                                    charPos = 0;
                                }
                            }
                            if (keyCode == 54 || gameAction == 5) {
                                charPos++;
                                if (charPos > 7) {
                                    charPos = 7;
                                }
                            }
                        }

                        if (keyCode == Display.keyOk) {
                            // keyOk commits: each name is cut after its last non-space, found by
                            // scanning indices 7 down to 1, so "BOB     " is stored as "BOB".
                            // Editing then ends, the screen returns to settings, and the data is
                            // saved before the cursors reset.
                            int nameLen = 0;
                            for (int n = 0; n < 5; n++) {
                                for (int c = 7; c > 0; c--) {
                                    if (entryNames[n].charAt(c) != ' ') {
                                        nameLen = c;
                                        break;
                                    }
                                }
                                store.names[n] = entryNames[n].substring(0, nameLen + 1);
                            }
                            editing = false;
                            screenState = 5;
                            saveToStore();
                            resetState();
                        }

                        if (gameAction == 8 || keyCode == 53) {
                            // FIRE or key 5 toggles editing. Entering edit mode always starts at
                            // character 0.
                            if (!editing) {
                                charPos = 0;
                                editing = true;
                            } else {
                                editing = false;
                            }
                        }
                        break;

                    case 11: // Grid editor (values)
                        // Grid editor on screen 11. Up/down move gridCursor over 0 to 12, and
                        // left/right change the focused value from -1 to 9 with wrap, where -1
                        // draws as the unlimited bar. On the theme line, left goes to screen 15
                        // and right to screen 14, after writing the values to column 0 of
                        // gridValues.
                        if (keyCode == 50 || gameAction == 1) {
                            gridCursor--;
                            if (gridCursor < 0) {
                                gridCursor = 12;
                            }
                        }
                        if (keyCode == 56 || gameAction == 6) {
                            gridCursor++;
                            if (gridCursor > 12) {
                                gridCursor = 0;
                            }
                        }
                        if (keyCode == 52 || gameAction == 2) {
                            if (gridCursor != 0) {
                                optionGrid[gridCursor - 1][2]--;
                                if (optionGrid[gridCursor - 1][2] < -1) {
                                    optionGrid[gridCursor - 1][2] = 9;
                                }
                            } else {
                                screenState = 15;
                                // The write-back is the inverse of loadDigitGrid: entry 1 goes to
                                // gridValues row 12, entry 0 to row 13, and entries 2 to 11 to the
                                // same rows.
                                GameData.gridValues[12][0] = (byte) optionGrid[1][2];
                                GameData.gridValues[13][0] = (byte) optionGrid[0][2];
                                for (int i = 2; i < 12; i++) {
                                    GameData.gridValues[i][0] = (byte) optionGrid[i][2];
                                }
                                // loadDigitGrid(2) reads column 1, the column screen 15 edits.
                                loadDigitGrid((byte) 2);
                            }
                        }
                        if (keyCode == 54 || gameAction == 5) {
                            if (gridCursor != 0) {
                                optionGrid[gridCursor - 1][2]++;
                                if (optionGrid[gridCursor - 1][2] > 9) {
                                    optionGrid[gridCursor - 1][2] = -1;
                                }
                            } else {
                                screenState = 14;
                                GameData.gridValues[12][0] = (byte) optionGrid[1][2];
                                GameData.gridValues[13][0] = (byte) optionGrid[0][2];
                                for (int i = 2; i < 12; i++) {
                                    GameData.gridValues[i][0] = (byte) optionGrid[i][2];
                                }
                                // loadDigitGrid(1) reads column 2, the column screen 14 edits. The
                                // three screens form a cycle: right goes 11, 14, 15, 11, and left
                                // goes the other way.
                                loadDigitGrid((byte) 1);
                            }
                        }
                        if (keyCode == Display.keyOk) {
                            // keyOk stores the values, returns to the settings screen and saves.
                            GameData.gridValues[12][0] = (byte) optionGrid[1][2];
                            GameData.gridValues[13][0] = (byte) optionGrid[0][2];
                            for (int i = 2; i < 12; i++) {
                                GameData.gridValues[i][0] = (byte) optionGrid[i][2];
                            }
                            returnToMenu();
                            saveToStore();
                        }
                        break;

                    case 12:
                        if (keyCode == Display.keyBack) {
                            screenState = 5;
                            // Back from screen 12 saves before returning to settings. Screen 13
                            // returns without saving.
                            saveToStore();
                            resetState();
                        }
                        break;

                    case 13:
                        if (keyCode == Display.keyBack) {
                            screenState = 5;
                            resetState();
                        }
                        break;

                    case 14: // Grid editor (values 0)
                        // Screen 14 edits column 2 with values 0 to 5, matching the five segments
                        // of theme 0. Left leads to screen 11 and right to screen 15.
                        if (keyCode == 50 || gameAction == 1) {
                            gridCursor--;
                            if (gridCursor < 0) {
                                gridCursor = 12;
                            }
                        }
                        if (keyCode == 56 || gameAction == 6) {
                            gridCursor++;
                            if (gridCursor > 12) {
                                gridCursor = 0;
                            }
                        }
                        if (keyCode == 52 || gameAction == 2) {
                            if (gridCursor != 0) {
                                optionGrid[gridCursor - 1][2]--;
                                if (optionGrid[gridCursor - 1][2] < 0) {
                                    optionGrid[gridCursor - 1][2] = 5;
                                }
                            } else {
                                screenState = 11;
                                GameData.gridValues[12][2] = (byte) optionGrid[1][2];
                                GameData.gridValues[13][2] = (byte) optionGrid[0][2];
                                for (int i = 2; i < 12; i++) {
                                    GameData.gridValues[i][2] = (byte) optionGrid[i][2];
                                }
                                // loadDigitGrid(0) reads column 0, the column screen 11 edits.
                                loadDigitGrid((byte) 0);
                            }
                        }
                        if (keyCode == 54 || gameAction == 5) {
                            if (gridCursor != 0) {
                                optionGrid[gridCursor - 1][2]++;
                                if (optionGrid[gridCursor - 1][2] > 5) {
                                    optionGrid[gridCursor - 1][2] = 0;
                                }
                            } else {
                                screenState = 15;
                                GameData.gridValues[12][2] = (byte) optionGrid[1][2];
                                GameData.gridValues[13][2] = (byte) optionGrid[0][2];
                                for (int i = 2; i < 12; i++) {
                                    GameData.gridValues[i][2] = (byte) optionGrid[i][2];
                                }
                                loadDigitGrid((byte) 2);
                            }
                        }
                        if (keyCode == Display.keyOk) {
                            GameData.gridValues[12][2] = (byte) optionGrid[1][2];
                            GameData.gridValues[13][2] = (byte) optionGrid[0][2];
                            for (int i = 2; i < 12; i++) {
                                GameData.gridValues[i][2] = (byte) optionGrid[i][2];
                            }
                            returnToMenu();
                            saveToStore();
                        }
                        break;

                    case 15: // Grid editor (values 2)
                        // Screen 15 edits column 1 with values 0 to 9. Left leads to screen 14 and
                        // right to screen 11.
                        if (keyCode == 50 || gameAction == 1) {
                            gridCursor--;
                            if (gridCursor < 0) {
                                gridCursor = 12;
                            }
                        }
                        if (keyCode == 56 || gameAction == 6) {
                            gridCursor++;
                            if (gridCursor > 12) {
                                gridCursor = 0;
                            }
                        }
                        if (keyCode == 52 || gameAction == 2) {
                            if (gridCursor != 0) {
                                optionGrid[gridCursor - 1][2]--;
                                if (optionGrid[gridCursor - 1][2] < 0) {
                                    optionGrid[gridCursor - 1][2] = 9;
                                }
                            } else {
                                screenState = 14;
                                GameData.gridValues[12][1] = (byte) optionGrid[1][2];
                                GameData.gridValues[13][1] = (byte) optionGrid[0][2];
                                for (int i = 2; i < 12; i++) {
                                    GameData.gridValues[i][1] = (byte) optionGrid[i][2];
                                }
                                loadDigitGrid((byte) 1);
                            }
                        }
                        if (keyCode == 54 || gameAction == 5) {
                            if (gridCursor != 0) {
                                optionGrid[gridCursor - 1][2]++;
                                if (optionGrid[gridCursor - 1][2] > 9) {
                                    optionGrid[gridCursor - 1][2] = 0;
                                }
                            } else {
                                screenState = 11;
                                GameData.gridValues[12][1] = (byte) optionGrid[1][2];
                                GameData.gridValues[13][1] = (byte) optionGrid[0][2];
                                for (int i = 2; i < 12; i++) {
                                    GameData.gridValues[i][1] = (byte) optionGrid[i][2];
                                }
                                loadDigitGrid((byte) 0);
                            }
                        }
                        if (keyCode == Display.keyOk) {
                            GameData.gridValues[12][1] = (byte) optionGrid[1][2];
                            GameData.gridValues[13][1] = (byte) optionGrid[0][2];
                            for (int i = 2; i < 12; i++) {
                                GameData.gridValues[i][1] = (byte) optionGrid[i][2];
                            }
                            returnToMenu();
                            saveToStore();
                        }
                        break;

                    case 16:
                        // keyOk returns to settings with the cursors reset.
                        if (keyCode == Display.keyOk) {
                            screenState = 5;
                            resetState();
                        }
                        // Saves on every key event while on screen 16, not only on keyOk.
                        saveToStore();
                        break;

                    case 17: // Credits scroll
                        // Up stops at 0. Down is not bounded here, because paint clamps
                        // creditScroll to the last full window.
                        if (keyCode == 50 || gameAction == 1) {
                            creditScroll--;
                            if (creditScroll < 0) {
                                creditScroll = 0;
                            }
                        }
                        if (keyCode == 56 || gameAction == 6) {
                            creditScroll++;
                        }
                        if (keyCode == Display.keyBack) {
                            // Leaving the credits drops the wrapped lines and resets the scroll,
                            // so the next visit starts at the top.
                            creditScroll = 0;
                            screenState = 1;
                            creditLines = null;
                            resetState();
                        }
                        break;

                    case 18: // Help scroll
                        if (keyCode == 50 || gameAction == 1) {
                            helpScroll--;
                            if (helpScroll < 0) {
                                helpScroll = 0;
                            }
                        }
                        if (keyCode == 56 || gameAction == 6) {
                            helpScroll++;
                        }
                        if (keyCode == 52 || gameAction == 2) {
                            // Left and right change the page with wrap over 0 to 3, reset the
                            // scroll and rewrap text[71 + page].
                            helpScroll = 0;
                            pageIndex--;
                            if (pageIndex < 0) {
                                pageIndex = 3;
                            }
                            helpLines = wrapText(store.fontSmall, store.text[71 + pageIndex].toUpperCase(), 135, 900, 2);
                        }
                        if (keyCode == 54 || gameAction == 5) {
                            helpScroll = 0;
                            pageIndex++;
                            if (pageIndex > 3) {
                                pageIndex = 0;
                            }
                            helpLines = wrapText(store.fontSmall, store.text[71 + pageIndex].toUpperCase(), 135, 900, 2);
                        }
                        if (keyCode == Display.keyBack) {
                            pageIndex = 0;
                            helpScroll = 0;
                            screenState = 1;
                            helpLines = null;
                            resetState();
                        }
                        break;

                    default:
                        break;
                }
            } else if (exitAvailable) {
                // State 21 comes here instead of the screenState switch. Keys are ignored until
                // exitAvailable; after that, OK moves to state 16 and Back requests exit.
                if (keyCode == Display.keyOk) {
                    Display.setState((byte) 16);
                }
                if (keyCode == Display.keyBack) {
                    game.exitRequested = true;
                }
            }
        } else {
            // Paused state
            if (keyCode == Display.keyOk) {
                // While paused, only keyOk is handled, and it resumes the game.
                game.resumeGame();
            }
        }
    }

    // Helper: return to menu
    private void returnToMenu() {
        // Used by the three grid editors after keyOk.
        screenState = 5;
        resetState();
    }

    // Helper: step the selected slot back to the previous unused type
    private void selectPreviousFreeType() {
        // When all 9 count units are allocated, an empty slot (type 9) keeps its type, since
        // giving it one would need a count unit.
        if (GameData.slotCounts[0] + GameData.slotCounts[1]
                + GameData.slotCounts[2] + GameData.slotCounts[3] == 9
                && GameData.slotTypes[menuItem] == 9) {
            return;
        }
        int loop = 0;
        int oldType = GameData.slotTypes[menuItem];
        // Steps downward, wrapping 0 to 9, until it reaches a type whose bit is not in usedTypes.
        // Bit 9 is never set, so the loop always ends by type 9 at the latest.
        while (loop == 0) {
            // With usedTypes holding bits 0, 4 and 5 and the slot at type 5, the loop tries 4,
            // which is taken, then 3, which is free. Bit 5 is then cleared and bit 3 set.
            GameData.slotTypes[menuItem]--;
            if (GameData.slotTypes[menuItem] < 0) {
                GameData.slotTypes[menuItem] = 9;
            }
            if ((usedTypes & 1 << GameData.slotTypes[menuItem]) != 1 << GameData.slotTypes[menuItem]) {
                // The slot's old bit is released only once a free type is found. Type 9 is not
                // recorded as taken here, so several slots can be empty.
                usedTypes &= ~(1 << oldType);
                if (GameData.slotTypes[menuItem] != 9) {
                    usedTypes |= 1 << GameData.slotTypes[menuItem];
                }
                loop = 1;
            }
        }
    }

    // Helper: step the selected slot on to the next unused type
    private void selectNextFreeType() {
        // Same rule as selectPreviousFreeType: an empty slot cannot take a type once all 9 counts are
        // allocated.
        if (GameData.slotCounts[0] + GameData.slotCounts[1]
                + GameData.slotCounts[2] + GameData.slotCounts[3] == 9
                && GameData.slotTypes[menuItem] == 9) {
            return;
        }
        int loop = 0;
        int oldType = GameData.slotTypes[menuItem];
        // The same walk upward, wrapping 9 to 0.
        while (loop == 0) {
            GameData.slotTypes[menuItem]++;
            if (GameData.slotTypes[menuItem] > 9) {
                GameData.slotTypes[menuItem] = 0;
            }
            if ((usedTypes & 1 << GameData.slotTypes[menuItem]) != 1 << GameData.slotTypes[menuItem]) {
                usedTypes &= ~(1 << oldType);
                if (GameData.slotTypes[menuItem] != 9) {
                    usedTypes |= 1 << GameData.slotTypes[menuItem];
                }
                loop = 1;
            }
        }
    }

    // Reset state
    public final void resetState() {
        // Called on most returns to a menu. It clears every cursor, leaves hold and edit modes,
        // and rebuilds usedTypes from slot 0's type alone.
        selected = 0;
        rowIndex = 0;
        rowSel = 0;
        editing = false;
        charPos = 0;
        menuItem = 0;
        holdMode = false;
        usedTypes = 0;
        usedTypes |= 1 << GameData.slotTypes[0];

        // Scans bits 0 to 11 and keeps the last set bit, so GameData.level becomes the highest
        // unlocked level; a mask of binary 101 gives 3. If no bit is set, the level is left
        // unchanged.
        for (int i = 0; i < 12; i++) {
            if ((store.unlockMask & 1 << i) == 1 << i) {
                GameData.level = (byte) (i + 1);
            }
        }
    }

    // Check if ready to start
    private boolean canStart() {
        // Called from paint on every slot-setup frame as well as from handleKey, so its count
        // normalization runs on each draw: a filled slot with a count below 1 gets 1, and an empty
        // slot (type 9) gets 0.
        boolean valid = true;
        int count = 0;
        int colorCount = 0;
        int digitCount = 0;
        int lastColor = -1;

        for (int i = 0; i < 4; i++) {
            if (GameData.slotTypes[i] < 9) {
                if (GameData.slotCounts[i] < 1) {
                    GameData.slotCounts[i] = 1;
                }
            } else {
                GameData.slotCounts[i] = 0;
            }

            if (GameData.slotTypes[i] < 9) {
                count++;
                // colorCount counts color changes between consecutive filled slots, not distinct
                // colors. Colors 0, 0, 1 give 2, and 0, 1, 0 give 3.
                if (GameData.slotColors[i] != lastColor) {
                    colorCount++;
                    lastColor = GameData.slotColors[i];
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            // Counts slots of types 0 to 3, the ones labelled H on screen.
            if (GameData.slotTypes[i] < 4) {
                digitCount++;
            }
        }

        // A valid setup needs at least two filled slots, at least two color runs and one slot of
        // type 0 to 3. Types 0, 8, 9, 9 with colors 2, 2 fail on the color rule.
        if (count < 2) valid = false;
        if (colorCount < 2) valid = false;
        if (digitCount == 0) valid = false;
        return valid;
    }

    // Text wrapping helper
    private static String[] wrapText(BitmapFont font, String input, int maxWidth, int availableHeight, int lineSpacing) {
        // The line budget is availableHeight divided by line height plus spacing, plus 10. Going
        // past the budget returns a one-element error array.
        int totalLines = availableHeight / (font.cellHeight + lineSpacing);
        totalLines += 10;
        String[] buffer = new String[totalLines];
        int lineStart = 0;
        int lineIndex = 0;
        int lastSpace = 0;
        String currentLine = "";

        // A '|' forces a break. Otherwise characters are added until the line is wider than
        // maxWidth; then the text up to the last space becomes a line, and scanning restarts at
        // the character after that space.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ' ') {
                lastSpace = i;
            }
            if (c == '|') {
                buffer[lineIndex] = currentLine;
                lineStart = i + 1;
                currentLine = "";
                lastSpace = lineStart;
                lineIndex++;
                if (lineIndex > totalLines) {
                    return new String[]{"INPUT STRING TOO LARGE"};
                }
            } else {
                currentLine += c;
                int width = font.stringWidth(currentLine);
                if (width > maxWidth) {
                    buffer[lineIndex] = input.substring(lineStart, lastSpace);
                    // i is set to lastSpace + 1 and then decremented, because the for loop
                    // increments it again before the next character.
                    i = lastSpace + 1;
                    lineStart = i;
                    i--;
                    currentLine = "";
                    lastSpace = lineStart;
                    lineIndex++;
                    if (lineIndex > totalLines) {
                        return new String[]{"INPUT STRING TOO LARGE"};
                    }
                }
            }
        }

        // The remaining text becomes the final line. The result is one element longer than the
        // lines found, so its last element is null and callers stop before it.
        buffer[lineIndex] = input.substring(lineStart, input.length());
        lineIndex++;
        String[] result = new String[lineIndex + 1];
        for (int i = 0; i < lineIndex + 1; i++) {
            result[i] = buffer[i];
        }
        return result;
    }

    // Frame drawing helper
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Outer outline, then an inner one-px outline, then the fill from 2 px in.
        g.setColor(9211020);
        g.drawRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(5910339);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
    }

    // Clouds animation
    private void drawClouds(Graphics g) {
        // Clouds move one step only on the frame where the accumulated frameTime wraps to 0,
        // roughly every 100 time units.
        cloudTimer = (int) (cloudTimer + game.frameTime);
        if (cloudTimer >= 100) {
            cloudTimer = 0;
        }

        // Every cloud is drawn on each frame, but positions move only on the frame where
        // cloudTimer was reset, and not while hidden.
        for (int i = 0; i < clouds.length; i++) {
            if (cloudTimer == 0 && !Display.hidden) {
                clouds[i][0] += clouds[i][2];
                // Clouds wrap between x = -50 and width + 10 in either direction, and get a new
                // random height on each wrap.
                if (clouds[i][0] > Display.screenWidth + 10) {
                    clouds[i][0] = -50;
                    clouds[i][1] = store.randomRange(0, Display.screenHeight - 20);
                }
                if (clouds[i][0] < -50) {
                    clouds[i][0] = Display.screenWidth + 10;
                    clouds[i][1] = store.randomRange(0, Display.screenHeight - 20);
                }
            }
            int frame = 0;
            // Even-indexed clouds use sprite frame 1 and odd ones frame 0.
            if (i % 2 == 0) {
                frame = 1;
            }
            GameData.cloudSprite.drawItem(g, frame, clouds[i][0], clouds[i][1]);
        }
    }

    // Power bar drawing
    private void drawBar(Graphics g, int x, int y, byte power, byte theme, boolean selected) {
        // The boolean parameter selected hides the static byte field of the same name inside this
        // method. The theme sets width, segment count, base color and segment sprite: 0 is 44 px
        // with 5 segments, 1 is 40 px with 9, and 2 is 49 px with 9. Any other theme leaves width
        // and segments at 0 with the plain sprite.
        int barWidth = 0;
        int activeColor = 0;
        int segmentCount = 0;
        BitmapFont sprite = GameData.barPlain;

        switch (theme) {
            case 0:
                barWidth = 44;
                segmentCount = 5;
                activeColor = 5025348;
                sprite = GameData.barNarrow;
                break;
            case 1:
                barWidth = 40;
                segmentCount = 9;
                activeColor = 2391732;
                sprite = GameData.barPlain;
                break;
            case 2:
                barWidth = 49;
                segmentCount = 9;
                activeColor = 2391732;
                sprite = GameData.barWide;
                break;
        }

        g.setColor(activeColor);
        g.fillRect(x + 1, y, barWidth - 2, 13);

        for (int i = 0; i < segmentCount; i++) {
            // A value of -1 fills the bar with a flat color and draws the unlimited icon instead
            // of segments.
            if (power == -1) {
                g.setColor(36, 126, 180);
                g.fillRect(x + 1, y, barWidth - 2, 13);
                GameData.infiniteSprite.drawItem(g, x + 11, y + 2);
                if (selected) {
                    GameData.arrowSprite.drawItem(g, 3, x + barWidth + 2, y);
                    GameData.arrowSprite.drawItem(g, 2, x - 26, y);
                }
            } else {
                // Segments below power are drawn lit (frame 1) and the rest unlit (frame 0).
                // segmentCount is set by the theme.
                if (i < power) {
                    sprite.drawItem(g, 1, x + i * sprite.cellWidth + 2, y);
                } else {
                    sprite.drawItem(g, 0, x + i * sprite.cellWidth + 2, y);
                }
                if (selected) {
                    GameData.arrowSprite.drawItem(g, 3, x + barWidth + 2, y);
                    GameData.arrowSprite.drawItem(g, 2, x - 28, y);
                }
            }
        }

        // The selected bar's outline blinks with cursorVisible. Other bars keep the grey outline.
        if (selected) {
            if (cursorVisible) {
                g.setColor(16776960);
            } else {
                g.setColor(140, 140, 140);
            }
        } else {
            g.setColor(140, 140, 140);
        }
        g.drawRect(x, y, barWidth - 1, 13);
    }

    // Load digit grid
    private void loadDigitGrid(byte theme) {
        int dataIndex = 0;
        // The argument maps to a gridValues column: 0 to 0, 1 to 2 and 2 to 1. This matches the
        // column each editor writes back: screen 11 column 0, screen 14 column 2 and screen 15
        // column 1.
        switch (theme) {
            case 0:
                dataIndex = 0;
                break;
            case 1:
                dataIndex = 2;
                break;
            case 2:
                dataIndex = 1;
                break;
        }

        // Each entry gets a fixed icon offset inside iconSheet and a value. gridValues rows 13 and
        // 12 feed entries 0 and 1, and rows 2 to 11 feed entries 2 to 11.
        optionGrid[0][0] = 2;
        optionGrid[0][1] = 2;
        optionGrid[0][2] = GameData.gridValues[13][dataIndex];

        optionGrid[1][0] = 2;
        optionGrid[1][1] = 47;
        optionGrid[1][2] = GameData.gridValues[12][dataIndex];

        optionGrid[2][0] = 32;
        optionGrid[2][1] = 2;
        optionGrid[2][2] = GameData.gridValues[2][dataIndex];

        optionGrid[3][0] = 32;
        optionGrid[3][1] = 17;
        optionGrid[3][2] = GameData.gridValues[3][dataIndex];

        optionGrid[4][0] = 77;
        optionGrid[4][1] = 47;
        optionGrid[4][2] = GameData.gridValues[4][dataIndex];

        optionGrid[5][0] = 17;
        optionGrid[5][1] = 92;
        optionGrid[5][2] = GameData.gridValues[5][dataIndex];

        optionGrid[6][0] = 17;
        optionGrid[6][1] = 32;
        optionGrid[6][2] = GameData.gridValues[6][dataIndex];

        optionGrid[7][0] = 47;
        optionGrid[7][1] = 32;
        optionGrid[7][2] = GameData.gridValues[7][dataIndex];

        optionGrid[8][0] = 62;
        optionGrid[8][1] = 32;
        optionGrid[8][2] = GameData.gridValues[8][dataIndex];

        optionGrid[9][0] = 2;
        optionGrid[9][1] = 62;
        optionGrid[9][2] = GameData.gridValues[9][dataIndex];

        optionGrid[10][0] = 62;
        optionGrid[10][1] = 77;
        optionGrid[10][2] = GameData.gridValues[10][dataIndex];

        optionGrid[11][0] = 77;
        optionGrid[11][1] = 77;
        optionGrid[11][2] = GameData.gridValues[11][dataIndex];

        // Entries 12 to 17 are set to -2 so drawGridScreen skips them.
        optionGrid[12][2] = -2;
        optionGrid[13][2] = -2;
        optionGrid[14][2] = -2;
        optionGrid[15][2] = -2;
        optionGrid[16][2] = -2;
        optionGrid[17][2] = -2;
    }

    // Grid screen drawing
    private void drawGridScreen(Graphics g, byte theme) {
        int w = Display.screenWidth;
        int h = Display.screenHeight;
        String s = null;

        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);

        s = store.text[16];
        store.fontLarge.drawString(g, s,
                (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), 8);

        // With the theme line focused, the arrows alternate between tight and wide spacing on each
        // blink. Otherwise they stay wide.
        if (gridCursor == 0) {
            if (cursorVisible) {
                s = "< " + store.text[39 + theme] + " >";
            } else {
                s = "<  " + store.text[39 + theme] + "  >";
            }
        } else {
            s = "<  " + store.text[39 + theme] + "  >";
        }

        store.fontLarge.drawString(g, s,
                (w >> 1) - (store.fontLarge.stringWidth(s) >> 1), 28);

        g.translate(w - 176 >> 1, h - 208 >> 1);

        // Entries 0 to 7 form the left column and 8 to 16 the right, 17 px per row, and gridCursor
        // i + 1 selects entry i. Each icon is drawn by clipping a 16 x 16 window and shifting
        // iconSheet by the entry's offset.
        for (int i = 0; i < 8; i++) {
            if (optionGrid[i][2] != -2) {
                g.setClip(20, 48 + i * 17, 16, 16);
                g.drawImage(GameData.iconSheet,
                        20 - optionGrid[i][0],
                        48 + i * 17 - optionGrid[i][1], 0);
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

                if (gridCursor == i + 1) {
                    drawBar(g, 40, 48 + i * 17 + 1, (byte) optionGrid[i][2], theme, true);
                } else {
                    drawBar(g, 40, 48 + i * 17 + 1, (byte) optionGrid[i][2], theme, false);
                }
            }
        }

        for (int i = 8; i < 17; i++) {
            if (optionGrid[i][2] != -2) {
                g.setClip(100, 48 + (i - 8) * 17, 16, 16);
                g.drawImage(GameData.iconSheet,
                        100 - optionGrid[i][0],
                        48 + (i - 8) * 17 - optionGrid[i][1], 0);
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

                if (gridCursor == i + 1) {
                    drawBar(g, 120, 48 + (i - 8) * 17 + 1, (byte) optionGrid[i][2], theme, true);
                } else {
                    drawBar(g, 120, 48 + (i - 8) * 17 + 1, (byte) optionGrid[i][2], theme, false);
                }
            }
        }

        g.translate(-(w - 176 >> 1), -(h - 208 >> 1));
        g.setClip(0, 0, w, h);
        store.drawSoftKeys(g);
    }

    // Pause overlay drawing
    private void drawPauseOverlay(Graphics g) {
        // Tiles frame 0 every 14 px over the whole screen, then writes text[75] centered and
        // text[76] at the bottom left.
        for (int x = 0; x < Display.screenWidth; x += 14) {
            for (int y = 0; y < Display.screenHeight; y += 14) {
                GameData.tileSprite.drawItem(g, 0, x, y);
            }
        }
        store.drawText(g, Display.screenWidth / 2, Display.screenHeight / 2,
                store.text[75], 16777215, true);
        store.drawText(g, 2, Display.screenHeight - 14, store.text[76], 16777215, false);
    }

    // Save game data
    private void saveToStore() {
        // A failed save is printed and not rethrown, so callers continue as if it succeeded.
        try {
            store.save();
        } catch (Exception e) {
            System.out.println("ERROR: Couldn\'t save to RMS for reason: " + e);
        }
    }

    // Gradient splash screen
    private void drawGradientSplash(Graphics g) {
        int w = Display.screenWidth;
        int h = Display.screenHeight;

        // Vertical gradient between two RGB triples.
        int[] startColor = {20, 10, 100};
        int[] endColor = {102, 91, 196};
        int[] interpColor = null;

        // Draws one row per step from 0 to h, coloring each by PowerGauge.interpolateColor over h
        // steps. Each row is drawn one px above i, so the first lands at y -1.
        for (int i = 0; i <= h; i++) {
            interpColor = PowerGauge.interpolateColor(startColor, endColor, h, i);
            g.setColor(interpColor[0], interpColor[1], interpColor[2]);
            g.fillRect(0, i - 1, w, 1);
        }

        g.drawImage(GameData.titleImage, (w >> 1) - 48, 20, 0);
        g.setColor(16777215);

        String s1 = ctaTexts[store.language];
        String s2 = startLabels[store.language];
        String s3 = titles[store.language].toUpperCase();

        store.fontLarge.drawString(g, s3,
                (w - store.fontMedium.stringWidth(s3)) / 2, 60);

        // flip picks which line uses fontLarge: 0 enlarges the start label and 1 the
        // call-to-action line. Both lines are centered with fontMedium widths.
        if (flip == 0) {
            store.fontMedium.drawString(g, s1,
                    (w - store.fontMedium.stringWidth(s1)) / 2, h / 2);
            store.fontLarge.drawString(g, s2,
                    (w - store.fontMedium.stringWidth(s2)) / 2, h / 2 + 20);
        } else {
            store.fontLarge.drawString(g, s1,
                    (w - store.fontMedium.stringWidth(s1)) / 2, h / 2);
            store.fontMedium.drawString(g, s2,
                    (w - store.fontMedium.stringWidth(s2)) / 2, h / 2 + 20);
        }

        // Requests a collection after every draw of this screen.
        System.gc();
    }

    // Trial screen drawing
    private void drawTrialScreen(Graphics g) {
        int w = Display.screenWidth;
        g.drawImage(store.splash, 0, 0, 20);
        g.setFont(titleFont);
        g.setColor(16777215);
        // The game title here is a fixed string, not localized.
        g.drawString("Worms", (w - titleFont.stringWidth("Worms")) / 2, 80, 20);
        g.setFont(bodyFont);
        g.drawString(titles[store.language].toUpperCase(),
                (w - bodyFont.stringWidth(titles[store.language].toUpperCase())) / 2,
                100, 20);

        // Language 4 gets two hard-coded lines in its own word order. The others show the number
        // 180 above the lower-cased timeLabels entry. The 180 is fixed text, not read from the
        // match clock.
        if (store.language == 4) {
            g.drawString("Quedan", (w - bodyFont.stringWidth("Quedan")) / 2, 140, 20);
            g.drawString("180 segundos",
                    (w - bodyFont.stringWidth("180 segundos")) / 2,
                    140 + bodyLineHeight, 20);
        } else {
            g.drawString("180", (w - bodyFont.stringWidth("180")) / 2, 140, 20);
            g.drawString(timeLabels[store.language].toLowerCase(),
                    (w - bodyFont.stringWidth(timeLabels[store.language].toLowerCase())) / 2,
                    140 + bodyLineHeight, 20);
        }

        // Exit label on the right and start label on the left of the footer.
        drawFooter(g, exitLabels[store.language], startButtonLabels[store.language]);

        if (showNotice) {
            String notice = store.text[81];
            g.drawString(notice, w / 2 - bodyFont.stringWidth(notice) / 2, hintY, 20);
        }

        System.gc();
    }

    // Buy screen drawing
    private void drawBuyScreen(Graphics g) {
        int w = Display.screenWidth;
        g.drawImage(store.splash, 0, 0, 20);
        g.setFont(titleFont);
        g.setColor(16777215);
        g.drawString("Worms", (w - titleFont.stringWidth("Worms")) / 2, 80, 20);
        g.setFont(bodyFont);
        g.drawString(ctaTexts[store.language],
                (w - bodyFont.stringWidth(ctaTexts[store.language])) / 2, 100, 20);

        // Language 3's first line is moved 1 px right. Otherwise the three lines are centered and
        // stacked by bodyLineHeight from y 130.
        if (store.language == 3) {
            g.drawString(downloadLabels1[store.language],
                    (w - bodyFont.stringWidth(downloadLabels1[store.language])) / 2 + 1,
                    130, 20);
        } else {
            g.drawString(downloadLabels1[store.language],
                    (w - bodyFont.stringWidth(downloadLabels1[store.language])) / 2,
                    130, 20);
        }

        g.drawString(downloadLabels2[store.language],
                (w - bodyFont.stringWidth(downloadLabels2[store.language])) / 2,
                130 + bodyLineHeight, 20);

        g.drawString(brandNames[store.language],
                (w - bodyFont.stringWidth(brandNames[store.language])) / 2,
                130 + bodyLineHeight + bodyLineHeight, 20);

        // The footer uses text[7] on the right and the localized button text on the left.
        drawFooter(g, store.text[7], buttonTexts[store.language]);
        System.gc();
    }

    // Footer drawing
    private void drawFooter(Graphics g, String exitLabel, String startLabel) {
        int w = Display.screenWidth;
        int h = Display.screenHeight;

        // A 20 px bar at the bottom, with the labels vertically centered in it. With h 320 and a
        // 14 px font, y is 320 - 17 = 303, leaving 3 px above and below the text.
        g.setColor(102);
        g.fillRect(0, h - 20, w, 20);
        g.setColor(16777215);
        g.setFont(smallFont);

        exitLabel = exitLabel.toUpperCase();
        // Right-aligned with a 2 px margin. The exit label is upper-cased into the parameter, and
        // the start label is upper-cased in the call.
        g.drawString(exitLabel, w - (smallFont.stringWidth(exitLabel) + 2),
                h - (20 + smallFont.getHeight()) / 2, 20);

        g.drawString(startLabel.toUpperCase(), 2,
                h - (20 + smallFont.getHeight()) / 2, 20);
    }

    // Disclaimer screen
    private void drawDisclaimer(Graphics g) {
        int w = Display.screenWidth;
        int h = Display.screenHeight;

        // The first draw wraps the text and starts the 10 s wait, and later draws reuse both.
        if (!disclaimerReady) {
            disclaimerLines = wrapText(disclaimer, 174, 900, 2);
            disclaimerReady = true;
            disclaimerStart = System.currentTimeMillis();
        }

        // Once more than 10000 ms have passed, exit stays available.
        if (System.currentTimeMillis() - disclaimerStart > 10000L) {
            exitAvailable = true;
        }

        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);
        g.setFont(smallFont);

        if (exitAvailable) {
            drawFooter(g, "EXIT", "OK");
        }

        // Lines are drawn from y 20, smallLineHeight apart, stopping before the trailing null. A
        // failure on one line is ignored and the remaining lines still draw.
        for (int i = 0; i < disclaimerLines.length - 1; i++) {
            try {
                g.drawString(disclaimerLines[i],
                        (w - smallFont.stringWidth(disclaimerLines[i])) / 2,
                        i * smallLineHeight + 20, 20);
            } catch (Exception e) {
            }
        }

        System.gc();
    }

    // Text wrapping with different signature
    private String[] wrapText(String input, int maxWidth, int availableHeight, int lineSpacing) {
        // Uses the same line-splitting loop as the static wrapText, but measures with the platform
        // Font smallFont instead of a BitmapFont.
        Font font = smallFont;
        int totalLines = availableHeight / (font.getHeight() + lineSpacing);
        totalLines += 10;
        String[] buffer = new String[totalLines];
        int lineStart = 0;
        int lineIndex = 0;
        int lastSpace = 0;
        String currentLine = "";

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ' ') {
                lastSpace = i;
            }
            if (c == '|') {
                buffer[lineIndex] = currentLine;
                lineStart = i;
                currentLine = "";
                lastSpace = lineStart;
                lineIndex++;
                if (lineIndex > totalLines) {
                    return new String[]{"INPUT STRING TOO LARGE"};
                }
            } else {
                currentLine += c;
                int width = font.stringWidth(currentLine);
                if (width > maxWidth) {
                    buffer[lineIndex] = input.substring(lineStart, lastSpace);
                    i = lastSpace + 1;
                    lineStart = i;
                    i--;
                    currentLine = "";
                    lastSpace = lineStart;
                    lineIndex++;
                    if (lineIndex > totalLines) {
                        return new String[]{"INPUT STRING TOO LARGE"};
                    }
                }
            }
        }

        buffer[lineIndex] = input.substring(lineStart, input.length());
        lineIndex++;
        String[] result = new String[lineIndex + 1];
        for (int i = 0; i < lineIndex + 1; i++) {
            result[i] = buffer[i];
        }
        return result;
    }

    /**
     * These four accessors let the timer task, an anonymous inner class, flip the static blink
     * flags. The setters return the value they stored.
     */
    public static boolean setCursorVisible(boolean visible) {
        cursorVisible = visible;
        return visible;
    }

    public static boolean isCursorVisible() {
        return cursorVisible;
    }

    public static boolean setHighlightVisible(boolean visible) {
        highlightVisible = visible;
        return visible;
    }

    public static boolean isHighlightVisible() {
        return highlightVisible;
    }
}
