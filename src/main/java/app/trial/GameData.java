/*
 * Keeps the settings, the saved progress and the loaded art that the menus and the battle read,
 * mostly through static fields. The constructor sets defaults for the team slots, the 45 names and
 * the grid values and picks a language from the phone locale. load() then overwrites progress from
 * record 1 of the record store, and save() writes the same layout back. update() runs once per
 * frame with the loading gauge count, loads one batch at set counts and changes state at 88. The
 * remaining helpers cut tile sheets, interpolate values, pick random numbers and draw shared text.
 */
package app.trial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Settings, saved progress, loaded art and the shared helpers every screen reads. The constructor
 * loads what the sound question and the loading gauge draw; update() loads the rest while the
 * gauge fills.
 */
public final class GameData {
    /**
     * Passed on to every sprite sheet built by sprite() and to the ParticleSystem made at gauge
     * count 64.
     */
    private Display display;
    /**
     * Name of the record store used by load() and save(); both open it with create set, so a
     * missing store is made empty rather than failing.
     */
    private String storeName;

    // Settings, progress and match set-up
    public static boolean soundOn;
    /**
     * Index into the locale codes checked in the constructor: 0 stays when the locale is missing
     * or matches none of them.
     */
    public int language;
    public int unlockMask;
    public static int level = 1;
    public static int selectedLevel;
    public static boolean missionMode;
    public int difficulty;
    public int teamCount;
    public byte defaultWeapon;
    /**
     * Nine blocks of five: index t*5 is a team name and the next four are its worm names. load()
     * and save() move all 45.
     */
    public String[] names;
    /**
     * Fourteen rows of three bytes, saved after the names.
     */
    public static byte[][] gridValues;
    /**
     * Per set-up slot: slotTypes holds a team type 0..8, and a type above 8 or a slotCounts below
     * 1 leaves that slot without a team in GameScreen.createTeams. slotColors indexes colors.
     */
    public static int[] slotTypes;
    public static int[] slotColors;
    public static int[] slotCounts;
    public static boolean randomLandscape;
    public static int objectsSkin, landscapeSkin, skySkin, waterSkin;
    public static boolean outdoorLevel, arenaLevel;
    public static int labelMode;
    public static boolean showClouds;
    public static boolean hidePickupText;

    // Match objects and clocks
    public LevelMap levelMap;
    public ParticleSystem particles;
    public static WormTeam[] teams;
    public static long baseTime;
    public Random random;
    public SoundManager sound;

    // Text and fonts
    public String[] text;
    public static String[] itemNames;
    public static BitmapFont font;
    public BitmapFont fontSmall, fontMedium, fontLarge;

    // Interface sprites
    public static BitmapFont soundToggleIcon, soundNoteIcon;
    public static BitmapFont arrowSprite, barPlain, barNarrow, barWide, buttonSprites, cloudSprite, infiniteSprite;
    public static BitmapFont pipSprite, tileSprite, levelTitleSprite, levelNameSprite, particleSprite;
    public BitmapFont menuSprites;

    // World sprites and animation tables
    public static BitmapFont wormSprite, dyingWormSprite, weapon2AimSprite, weapon7AimSprite, weapon26AimSprite;
    public static BitmapFont kind5Sprite, kind6Sprite, kind7Sprite, kind8Sprite, kind9Sprite, kind10Sprite;
    public static BitmapFont kind12Sprite, kind13Sprite, kind14Sprite, kind15Sprite, kind16Sprite, kind17Sprite;
    public static BitmapFont kind18Sprite, kind19Sprite, kind20Sprite, kind21Sprite, kind22Sprite, kind23Sprite;
    public static BitmapFont smokeSprite, debrisSprite, grenadeSprite, trailSprite, teleportSprite;
    public static BitmapFont girderSprite, lavaSprite;
    public static final byte[] idleFrames = { 0 };
    public static final byte[] walkFrames = { 1, 2, 3, 4, 5, 6 };
    public static final byte[] lookFrames = { 7, 8, 9 };
    public static final byte[] climbFrames = { 10, 11, 12, 13, 14, 15, 16, 17 };
    public static final byte[] fallFrames = { 10, 11, 12, 13, 14, 15, 16, 17 };
    public static final byte[] dropFrames = { 18, 19, 18, 19 };
    public static final byte[] stunFrames = { 7, 8, 9 };
    public static final byte[] dizzyFrames = { 12, 13, 14, 15, 12, 13, 14, 15 };
    public static final byte[] spinFrames = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
    public static final byte[] scatterFrames = { 0, 1, 2, 3, 4, 5 };

    // Images
    public static Image titleImage, logo, splashImage0, splashImage1, splashImage2, cacheA, cacheB;
    public static Image levelSelectBackground, iconSheet;
    public static Image[] levelIcons, tileImages;
    public static Image tileset1, tileset2, tileset3, tileset4, tileset5;
    public static int tilesetWidth, tilesetHeight;
    public Image background, splash, markerImage, shape0, shape1, shape2, shape3, shape4;
    public Image[] previewImages;
    public Image backgroundImage;
    public Graphics backgroundGraphics;
    public Image smallHoleImage, mediumHoleImage, largeHoleImage;
    public Image theme1Object1Image, theme2Object1Image, theme3Object1Image, theme4Object1Image, theme5Object1Image;
    public Image theme1Object2Image, theme2Object2Image, theme3Object2Image, theme4Object2Image, theme5Object2Image;

    // Colours
    public static final int[] colors = { 0xE02828, 0x2868F0, 0x28B028, 0xE8C820 };
    /**
     * Each row is an RGB triple. The top and bottom tables both have three rows, so skyTopIndex
     * and skyBottomIndex must stay within 0..2.
     */
    public static final int[][] skyTopColors = { { 20, 10, 100 }, { 40, 90, 170 }, { 90, 30, 90 } };
    public static final int[][] skyBottomColors = { { 102, 91, 196 }, { 170, 210, 240 }, { 240, 150, 90 } };
    public static int skyTopIndex, skyBottomIndex;
    /**
     * Five RGB rows, as many as there are tilesets and level icons.
     */
    public static final int[][] themeColors = { { 120, 80, 40 }, { 90, 120, 60 }, { 150, 150, 160 }, { 200, 200, 230 }, { 160, 60, 40 } };

    /**
     * Order matters here: defaults are set before load() so a saved record can replace them, and
     * only then are the title image and the base font loaded.
     */
    public GameData(Display display, String storeName) {
        this.display = display;
        this.storeName = storeName;
        this.random = new Random();
        this.sound = new SoundManager();
        // Default set-up: type 0 in slot 0 and type 8 in slot 1 with four worms each. Slots 2 and
        // 3 hold type 9 with no worms, so only two teams are built.
        slotTypes = new int[] { 0, 8, 9, 9 };
        slotColors = new int[] { 0, 1, 2, 3 };
        slotCounts = new int[] { 4, 4, 0, 0 };
        this.names = new String[45];
        // Types 0..3 get PLAYER 1..4 and WORM names; types 4..8 get CPU 1..5 and BOT names. For
        // example, t = 5 fills names[25] with "CPU 2" and names[26..29] with "BOT 1" to "BOT 4".
        for (int t = 0; t < 9; t++) {
            this.names[t * 5] = (t < 4 ? "PLAYER " : "CPU ") + (t < 4 ? t + 1 : t - 3);
            for (int n = 1; n < 5; n++) {
                this.names[t * 5 + n] = (t < 4 ? "WORM " : "BOT ") + n;
            }
        }
        // load() reads and save() writes exactly these 42 bytes, so changing a row length or the
        // row count changes the stored record format.
        gridValues = new byte[][] { { -1, 0, 0 }, { -1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 1, 0, 0 },
                { 2, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 0, 0, 0 }, { 1, 0, 0 } };
        // microedition.locale is the standard MIDP property, typically a form like "en-US". Only
        // its leading two letters are matched, and the codes are distinct, so at most one matches.
        String locale = System.getProperty("microedition.locale");
        String[] codes = { "en", "fr", "it", "de", "es" };
        for (int i = 0; locale != null && i < codes.length; i++) {
            if (locale.startsWith(codes[i])) {
                this.language = i;
            }
        }
        // Runs before any image loads, so progress is in place even if an image is missing.
        load();
        titleImage = image("title.png");
        font = loadFont("font.png", 5, 7);
    }

    /** Reads progress, names and the weapon table; an empty or unreadable store keeps the defaults. */
    private void load() {
        try {
            // An absent store is created here and holds no records, so a first run skips the read
            // and keeps every default.
            RecordStore rs = RecordStore.openRecordStore(this.storeName, true);
            if (rs.getNumRecords() > 0) {
                // Record 1 holds the unlock mask as an int, then 45 UTF strings, then the 42 grid
                // bytes: the order save() writes them in.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                this.unlockMask = in.readInt();
                for (int i = 0; i < this.names.length; i++) {
                    this.names[i] = in.readUTF();
                }
                for (int i = 0; i < gridValues.length; i++) {
                    // readFully fills each three-byte row completely; a shorter record throws, and
                    // fields read before that point keep the stored values while the rest keep
                    // their defaults.
                    in.readFully(gridValues[i]);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Only a console message: the game carries on with whatever values are set.
            System.out.println("Couldn't read RMS");
        }
    }

    /**
     * Serialises into memory first, so nothing touches the store until the whole record is built;
     * any failure reaches the caller.
     */
    public final void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(this.unlockMask);
        for (int i = 0; i < this.names.length; i++) {
            out.writeUTF(this.names[i]);
        }
        for (int i = 0; i < gridValues.length; i++) {
            out.write(gridValues[i]);
        }
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(this.storeName, true);
        try {
            // The first record added to an empty store gets id 1, the id that load() reads and
            // that setRecord replaces on later saves.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Runs even when adding or replacing the record throws, so the store is not left open.
            rs.closeRecordStore();
        }
    }

    /** One loading step per frame while the 88-step gauge fills, then the trial hub. */
    public final void update() {
        // A batch loads only when the count equals its case exactly. A count that skips one of
        // these values skips that batch, and every other count does nothing.
        switch (PowerGauge.count) {
            case 2:
                this.fontSmall = loadFont("font_small.png", 5, 8);
                this.fontLarge = loadFont("font_large.png", 6, 12);
                this.fontMedium = loadFont("font_medium.png", 6, 12);
                // Text is filled in the same batch as the fonts; drawSoftKeys needs both fontSmall
                // and text[7] from this step.
                loadText();
                break;
            case 8:
                logo = image("logo.png");
                splashImage0 = image("splash0.png");
                splashImage1 = image("splash1.png");
                splashImage2 = image("splash2.png");
                this.background = image("background.png");
                this.splash = image("splash.png");
                break;
            case 14:
                arrowSprite = sprite("arrows.png", 4, 1);
                barPlain = sprite("bar_plain.png", 2, 1);
                barNarrow = sprite("bar_narrow.png", 2, 1);
                barWide = sprite("bar_wide.png", 2, 1);
                buttonSprites = sprite("buttons.png", 2, 3);
                this.menuSprites = sprite("menu.png", 1, 4);
                cloudSprite = sprite("clouds.png", 2, 1);
                infiniteSprite = sprite("infinite.png", 1, 1);
                pipSprite = sprite("pips.png", 2, 1);
                tileSprite = sprite("pause_tile.png", 1, 1);
                break;
            case 20:
                levelSelectBackground = image("levelselect_bg.png");
                levelIcons = new Image[5];
                for (int i = 0; i < 5; i++) {
                    levelIcons[i] = image("level" + i + ".png");
                }
                this.markerImage = image("marker.png");
                levelTitleSprite = sprite("level_title.png", 1, 1);
                levelNameSprite = sprite("level_names.png", 1, 5);
                particleSprite = sprite("lsparticle.png", 8, 1);
                break;
            case 26:
                this.previewImages = new Image[] { image("preview0.png"), image("preview1.png") };
                this.shape0 = image("shape0.png");
                this.shape1 = image("shape1.png");
                this.shape2 = image("shape2.png");
                this.shape3 = image("shape3.png");
                this.shape4 = image("shape4.png");
                iconSheet = image("icons.png");
                Image skins = image("skins.png");
                // Cut into 32-pixel squares in row order; for example, a 128 by 64 sheet gives 4 ×
                // 2 = 8 tile images.
                tileImages = splitImage(skins, 0, 0, skins.getWidth(), skins.getHeight(), 32, 32);
                break;
            case 32:
                tileset1 = image("tileset1.png");
                tileset2 = image("tileset2.png");
                tileset3 = image("tileset3.png");
                tileset4 = image("tileset4.png");
                tileset5 = image("tileset5.png");
                // Only tileset1 is measured, and loadLevel cuts all five tilesets with these
                // sizes, so the five images must share them.
                tilesetWidth = tileset1.getWidth();
                tilesetHeight = tileset1.getHeight();
                break;
            case 38:
                this.theme1Object1Image = image("t1o1.png");
                this.theme2Object1Image = image("t2o1.png");
                this.theme3Object1Image = image("t3o1.png");
                this.theme4Object1Image = image("t4o1.png");
                this.theme5Object1Image = image("t5o1.png");
                this.theme1Object2Image = image("t1o2.png");
                this.theme2Object2Image = image("t2o2.png");
                this.theme3Object2Image = image("t3o2.png");
                this.theme4Object2Image = image("t4o2.png");
                this.theme5Object2Image = image("t5o2.png");
                this.smallHoleImage = image("hole_small.png");
                this.mediumHoleImage = image("hole_medium.png");
                this.largeHoleImage = image("hole_large.png");
                break;
            case 44:
                wormSprite = sprite("worm.png", 22, 2);
                dyingWormSprite = sprite("worm_die.png", 14, 1);
                weapon2AimSprite = sprite("aim2.png", 1, 1);
                weapon7AimSprite = sprite("aim7.png", 5, 2);
                weapon26AimSprite = sprite("aim26.png", 5, 2);
                girderSprite = sprite("girders.png", 4, 1);
                lavaSprite = sprite("lava.png", 6, 1);
                break;
            case 50:
                kind5Sprite = sprite("k5.png", 1, 1);
                kind6Sprite = sprite("k6.png", 1, 1);
                kind7Sprite = sprite("k7.png", 1, 1);
                kind8Sprite = sprite("k8.png", 1, 1);
                kind9Sprite = sprite("k9.png", 6, 1);
                kind10Sprite = sprite("k10.png", 1, 1);
                kind12Sprite = sprite("k12.png", 16, 2);
                kind13Sprite = sprite("k13.png", 8, 2);
                kind14Sprite = sprite("k14.png", 8, 2);
                kind15Sprite = sprite("k15.png", 8, 2);
                kind16Sprite = sprite("k16.png", 8, 2);
                kind17Sprite = sprite("k17.png", 1, 2);
                break;
            case 56:
                kind18Sprite = sprite("k18.png", 8, 2);
                kind19Sprite = sprite("k19.png", 3, 2);
                kind20Sprite = sprite("k20.png", 8, 2);
                kind21Sprite = sprite("k21.png", 1, 1);
                kind22Sprite = sprite("k22.png", 2, 1);
                kind23Sprite = sprite("k23.png", 2, 1);
                smokeSprite = sprite("p_smoke.png", 8, 1);
                debrisSprite = sprite("p_debris.png", 4, 1);
                grenadeSprite = sprite("p_grenade.png", 5, 1);
                trailSprite = sprite("p_trail.png", 3, 1);
                teleportSprite = sprite("p_teleport.png", 5, 1);
                break;
            case 64:
                // 768 by 384 pixels, the same world size GameScreen clamps its target cursor to
                // and tests collisions within.
                this.backgroundImage = Image.createImage(768, 384);
                this.backgroundGraphics = this.backgroundImage.getGraphics();
                // GameScreen.simulate and paint call particles every frame, so a match needs this
                // batch to have run.
                this.particles = new ParticleSystem(this.display, this, 48);
                break;
            case 72:
                this.sound.init();
                // Without a media API the players stay null, so sound is switched off for good.
                if (this.sound.players[0] == null) {
                    // soundOn is static, so this also silences every later screen's
                    // GameData.soundOn checks.
                    soundOn = false;
                }
                break;
            case 88:
                // Comes after every loading case, so a gauge counting up one step at a time has
                // loaded every batch before the state changes.
                Display.setState((byte) 17);
                break;
            default:
                break;
        }
    }

    /**
     * The leading slash names a resource at the root of the application JAR. On failure null is
     * returned, so a missing file only surfaces where the image is used, for example
     * tileset1.getWidth() at count 32.
     */
    private static Image image(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("Error During loading image : " + name);
            return null;
        }
    }

    /**
     * The sheet is split into columns × rows frames; worm.png, for example, becomes 22 × 2 = 44
     * frames.
     */
    private BitmapFont sprite(String name, int columns, int rows) {
        BitmapFont sheet = new BitmapFont(this.display, this, name);
        sheet.setGrid(columns, rows);
        return sheet;
    }

    /** Glyph strips hold characters 32..255, one fixed-width cell each (the battle HUD loads one too). */
    static BitmapFont loadFont(String name, int cellWidth, int cellHeight) {
        // Built with no display or GameData, so static code such as GameScreen.loadFonts can make
        // one before this object is needed.
        BitmapFont glyphs = new BitmapFont(null, null, name);
        // 224 = 256 - 32 cells, one per character code from 32 to 255, all the same width.
        byte[] widths = new byte[224];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = (byte) cellWidth;
        }
        glyphs.setFrameTable(widths, cellHeight);
        return glyphs;
    }

    private void loadText() {
        // 83 slots so that id 82 fits; ids not listed stay null, and callers must use only listed
        // ones.
        this.text = new String[83];
        String[][] entries = {
            { "1", "FREE TRIAL" }, { "2", "CREDITS" }, { "3", "" }, { "7", "Back" },
            { "8", "Quick match vs CPU" }, { "9", "Missions" }, { "10", "Custom game" },
            { "11", "Options" }, { "12", "Credits" }, { "13", "Help" },
            { "15", "Edit the team names" }, { "16", "Weapon options" }, { "17", "Switch the sound on or off" },
            { "18", "Team" }, { "19", "Worm" }, { "20", "Landscape" }, { "21", "Sky" }, { "22", "Water" },
            { "23", "Objects" }, { "26", "Level" },
            { "27", "Learn to aim: hit the enemy worm." }, { "28", "Call in the air strike." },
            { "29", "Mines and air strikes." }, { "30", "Dynamite and air strikes." },
            { "31", "Bazooka practice." }, { "32", "Bazooka against the wind." },
            { "33", "The homing missile finds its target." }, { "34", "Use the machine gun." },
            { "35", "Grenades and cluster bombs." }, { "36", "The splitting bomb." },
            { "37", "The heavy grenade." }, { "38", "Win with the rising punch." },
            { "39", "Power" }, { "40", "Ammo" }, { "41", "Delay" },
            { "57", "Complete the previous level to unlock it." },
            { "58", "Press 5 and use up/down to choose a team" }, { "59", "Press 5 to change colour" },
            { "60", "Press 5 to change number of worms" }, { "61", "Random landscape" }, { "62", "Cave landscape" },
            { "71", "Your team plays against the computer team. Teams take turns of 30 seconds.||"
                    + "Walk: hold 4 or 6, or left and right.|Jump: 3.|Back-flip: 1.|"
                    + "Aim: hold 2 or 8, or up and down.||The camera follows your worm and every shot.|"
                    + "The wind changes every turn: the bar at the bottom right shows it.|"
                    + "The number at the top left counts down your turn." },
            { "72", "Fire: hold 5 or select to charge, release it to throw or shoot.||"
                    + "Bazooka shells and homing missiles are blown by the wind.|"
                    + "Grenades and bombs bounce and go off after a few seconds.|"
                    + "Dynamite and mines are dropped at once: walk away!|Guns shoot straight.||"
                    + "Change weapon with 0 or #, go back with *.|"
                    + "The box at the top right shows the weapon and its ammo." },
            { "73", "The homing missile, air strike and teleport first show a cursor.|"
                    + "Move it with the arrows and press 5 again.|The right soft key cancels it.||"
                    + "The air strike drops five bombs on the cursor.|"
                    + "The teleport moves your worm there.|"
                    + "The rising punch throws your worm up into the worms above it." },
            { "74", "Blasts dig craters and hurt the worms nearby. The damage shows over each worm "
                    + "after the shot.|A worm without health dies.|Worms that fall into the water "
                    + "drown.|The last team standing wins the match.||Either soft key opens the quit "
                    + "box.|This free trial lasts 180 seconds of play. Then you can get the full game." },
            { "75", "PAUSED" }, { "76", "Resume" }, { "81", "Press OK to exit" },
            { "82", "A free trial of an artillery game for MIDP 2.0 phones.||Design|The developers||"
                    + "Programming|The developers||Graphics|Placeholder art||Sound|The developers||"
                    + "Thank you for playing!" } };
        for (int i = 0; i < entries.length; i++) {
            // The id strings are parsed once here, so a duplicated id keeps the later entry.
            this.text[Integer.parseInt(entries[i][0])] = entries[i][1];
        }
        // 49 slots indexed by weapon id, the same 0..48 range GameScreen.cycleWeapon wraps over.
        // Unnamed ids stay null, which GameScreen checks before showing a name.
        itemNames = new String[49];
        itemNames[0] = "Teleport";
        itemNames[2] = "Shotgun";
        itemNames[7] = "Bazooka";
        itemNames[9] = "Homing missile";
        itemNames[14] = "Grenade";
        itemNames[15] = "Cluster bomb";
        itemNames[17] = "Splitting bomb";
        itemNames[18] = "Heavy grenade";
        itemNames[21] = "Girder";
        itemNames[26] = "Machine gun";
        itemNames[28] = "Rising punch";
        itemNames[39] = "Dynamite";
        itemNames[40] = "Mine";
        itemNames[43] = "Air strike";
    }

    /** A New game keeps the saved progress: only the match set-up goes back to its defaults. */
    public static void resetCampaign() {
        // Type 9 with zero worms empties all four slots, so no team is built until the set-up
        // fills them again.
        for (int i = 0; i < 4; i++) {
            slotTypes[i] = 9;
            slotCounts[i] = 0;
            slotColors[i] = i;
        }
        level = 1;
        missionMode = false;
        // nextInt() % 2 is -1, 0 or 1, so only even values give an outdoor level, about half the
        // time. A fresh Random is seeded on each call.
        outdoorLevel = new Random().nextInt() % 2 == 0;
        arenaLevel = false;
    }

    /** Drops the tiles of the previous level before the selected one is loaded. */
    public static void prepareLevel() {
        tileImages = null;
        // Only a request to collect: the old tile images can be reclaimed only if nothing else
        // still holds them.
        System.gc();
    }

    /** Cuts the tiles of the theme of the selected level icon. */
    public static void loadLevel() {
        Image[] sets = { tileset1, tileset2, tileset3, tileset4, tileset5 };
        // selectedLevel must be 0..4 to index the five tilesets; each is cut into 32-pixel tiles
        // in row order.
        tileImages = splitImage(sets[selectedLevel], 0, 0, tilesetWidth, tilesetHeight, 32, 32);
    }

    public final void drawSoftKeys(Graphics g) {
        // Labels sit 10 pixels above the bottom: "OK" 3 pixels from the left, the upper-cased Back
        // text right-aligned 3 pixels from the right edge.
        int h = Display.screenHeight;
        this.fontSmall.drawString(g, "OK", 3, h - 10);
        String back = this.text[7].toUpperCase();
        this.fontSmall.drawString(g, back, Display.screenWidth - 3 - this.fontSmall.stringWidth(back), h - 10);
    }

    public static void drawFrameOverlay(Graphics g) {
        g.setColor(0);
        // Width and height minus one keep the right and bottom edges of the 1-pixel border on
        // screen.
        g.drawRect(0, 0, Display.screenWidth - 1, Display.screenHeight - 1);
    }

    /** Draws text in the given colour over a black shadow, left-aligned or centred on x. */
    public final void drawText(Graphics g, int x, int y, String s, int rgb, boolean centred) {
        // Uses the phone's small bold system font, not the bitmap fonts; the black copy is drawn
        // first, 1 pixel down and right, so the coloured text lies on top.
        int anchor = centred ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static Image[] splitImage(Image src, int x, int y, int w, int h, int cellW, int cellH) {
        // Cells run left to right, then down, and partial cells at the right or bottom edge are
        // dropped. For example, w 160, h 64 and 32-pixel cells give cols 5 and 10 cells, and cell
        // 7 starts at (x + 64, y + 32).
        int cols = w / cellW;
        Image[] cells = new Image[cols * (h / cellH)];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = Image.createImage(src, x + i % cols * cellW, y + i / cols * cellH, cellW, cellH, Sprite.TRANS_NONE);
        }
        return cells;
    }

    /** Linear step from `from` to `to` over durationMs starting at start. */
    public static int interpolate(long now, long start, int durationMs, int from, int to) {
        // Not clamped: from 0 to 100 over 500 ms gives 50 at 250 ms and 150 at 750 ms. The product
        // is a long, so large spans do not overflow int. A zero duration throws
        // ArithmeticException.
        return from + (int) ((to - from) * (now - start) / durationMs);
    }

    /** A random int from lo to hi, both included. */
    public final int random(int lo, int hi) {
        // nextInt() % span lies between -(span - 1) and span - 1, and abs maps it to 0..span - 1.
        // For example, random(-3, 3) has span 7 and returns -3..3. hi must not be below lo; hi =
        // lo - 1 divides by zero.
        return lo + Math.abs(this.random.nextInt() % (hi - lo + 1));
    }

    /**
     * Same result as random(lo, hi).
     */
    public final int randomRange(int lo, int hi) { return random(lo, hi); }

    /**
     * Same result as random(lo, hi).
     */
    public final int randomInt(int lo, int hi) { return random(lo, hi); }
}
