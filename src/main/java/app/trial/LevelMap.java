/*
 * Builds, stores and draws a destructible 768x384-pixel level: a 24x12 grid of 32-pixel tiles, a
 * bit-packed collision map of 2x2-pixel cells, a list of placed decals, drifting clouds and an
 * animated lava line. A level is set up by loadLevel or resetLevel and then filled in by calling
 * generateStep, generateBlocks or generateSpawn repeatedly. Each call does one stage and returns
 * the shared static generatestep counter; the last two set it to 500 when finished. Placement goes
 * through placeObject, which tests the collision map, records a Decal where needed and passes the
 * work to carveShape or stampTemplate to edit collision bits, after which clearArea re-marks
 * nearby tiles as empty, whole or edged. Drawing uses the static scroll position set by
 * centerCamera, but preview mode forces it to zero so output lands on the fixed background buffer.
 */
package app.trial;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level map: 32x32 pixel tiles plus a collision bitmap in which each bit covers a 2x2 pixel area
public final class LevelMap
{
	/**
	 * Supplies frameTime for the lava animation and is handed to the camera target Actor in
	 * animateCamera.
	 */
	private Display host;
	private GameData gameState;

	/**
	 * Decals recorded by placeObject; hole kinds 1 to 3 are carved without being added here. Null
	 * until loadLevel or resetLevel runs, and both the decal branches of placeObject and
	 * drawObjects dereference it.
	 */
	public Vector	objects;
	/**
	 * Camera offset in pixels, static so getScrollX and getScrollY work without an instance; set
	 * by centerCamera and temporarily zeroed in preview mode.
	 */
	private static int scrollX;
	private static int scrollY;

	/**
	 * Tile grid indexed [row][column], 12 rows by 24 columns of 32 px. 0 is empty, a positive
	 * value is a tile image index drawn plainly, and a negative value is that index negated, drawn
	 * with edge detail read from the collision map.
	 */
	public static byte[][]	tiles;
	/**
	 * Scratch buffer that loadTileData decodes into; the constructor sizes it 48x48, stampTemplate
	 * and checkClearance reallocate it per template, and carveShape and checkClearance set it to
	 * null afterwards.
	 */
	public byte[][]	tiledata;
	
	/**
	 * Pool for random tile picks; a value that repeats in the table is picked proportionally more
	 * often.
	 */
	private static final byte[] tilechoices = { 1, 1, 1, 1, 1, 1, 1, 2, 3, 1, 1,
			1, 2, 3, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 3, 1,
			1, 1, 1, 1, 1, 4 };

	// Stencils for the small and medium shapes carved into the collision map
	public static final int[] rowmasks = new int[] { 0x0FF003C0, 0x3FFC3FFC,
			0x7FFE7FFE, 0xFFFFFFFF, 0xFFFFFFFF, 0x7FFE7FFE, 0x3FFC3FFC,
			0x03C00FF0 };
	/**
	 * One int per row for the 32x32-cell medium shape, bit j of entry i covering cell column j;
	 * rowmasks instead packs two 16-bit rows into each int for the 16x16-cell small shape.
	 */
	public static final int[] colmasks = new int[] { 0x0007E000, 0x003FFC00,
			0x00FFFF00, 0x03FFFFC0, 0x07FFFFE0, 0x0FFFFFF0, 0x1FFFFFF8,
			0x1FFFFFF8, 0x3FFFFFFC, 0x3FFFFFFC, 0x7FFFFFFE, 0x7FFFFFFE,
			0x7FFFFFFE, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
			0xFFFFFFFF, 0xFFFFFFFF, 0x7FFFFFFE, 0x7FFFFFFE, 0x7FFFFFFE,
			0x3FFFFFFC, 0x3FFFFFFC, 0x1FFFFFF8, 0x1FFFFFF8, 0x0FFFFFF0,
			0x07FFFFE0, 0x03FFFFC0, 0x00FFFF00, 0x003FFC00, 0x0007E000 };

	/** Stencil for the large shape carved into the collision map. */
	public byte[][]	stencil;

	/** Specifies x offset of objects when placed onto level map. */
	public static short[] cOffX = new short[] { 0, 16, 32, 48, 48, 48, 24, 54,
			16, 16, 16, 16, 48, 48, 42, 34, 32, 30 };
	/** Specifies y offset of objects when placed onto level map. */
	public static short[] cOffY = new short[] { 0, 16, 32, 48, 90, 84, 78, 74,
			16, 16, 16, 16, 82, 60, 60, 54, 80, 70 };
	
	/** Each bit represents a 2x2 pixel square. */
	public static int[][] collisionMap = new int[192][12];
	
	public int	    stage;
	/**
	 * When true, negative tiles get sky-coloured runs painted over their open cells; when false,
	 * drawTiles also draws the decals itself.
	 */
	public boolean	drawdetails;
	/**
	 * When true, placement and background drawing work in buffer coordinates with scroll forced to
	 * 0, and carveShape also paints carved cells onto the background buffer.
	 */
	public boolean	preview;
	/**
	 * Set by loadLevel and resetLevel. While true, carveShape skips painting carved pixels and
	 * placeObject refreshes nearby tiles with clearArea after placing a decal.
	 */
	public boolean	fresh;
	/**
	 * Progress counter for the step-wise generators, shared by generateStep, generateBlocks and
	 * generateSpawn. In this class only the constructor zeroes it; loadLevel and resetLevel leave
	 * it unchanged.
	 */
	public static int generatestep  = 0;
	/**
	 * Vec2 list built by generateStep; x is a pixel column and y a height in pixels above the
	 * 384-pixel bottom edge. Set to null at the end of generation.
	 */
	public Vector	 waypoints;
	private int		 themenum;
	/**
	 * One row per cloud: x, y, and a horizontal speed in pixels per frame drawn by random(1, 2)
	 * with a random sign.
	 */
	private int[][]	 cloudgen;

	/**
	 * Lava animation frame 0 to 5, advanced in paint once frametime passes 80.
	 */
	private byte	frame;
	private int	 frametime;
	/**
	 * Start time of animateCamera in milliseconds; 0 means no animation is running.
	 */
	private long	startoffset;

	/**
	 * Pixel row of the lava surface; loadLevel and generateSpawn set it to 368 and animateCamera
	 * raises it by 20.
	 */
	public static int groundy;
	private static int startgroundy;

	/** Creates the level map. */
	public LevelMap(Display host, GameData gameData)
	{
		this.host = host;
		gameState = gameData;
		
		scrollX = 0;
		scrollY = 0;
		generatestep = 0;

		themenum = 0;
		cloudgen = new int[10][3];
		frame = 0;
		frametime = 0;
		drawdetails = true;
		preview = true;

		// Tile grid and stencil must exist before loadLevel fills them.
		tiles = new byte[12][24];
		tiledata = new byte[48][48];
		// Decodes the 48x48 large-hole stencil once; stencil keeps a reference to this array after
		// carveShape nulls tiledata, so the large shape survives.
		loadTileData("/96x96.dat", 48, this.getClass());
		stencil = tiledata;

	}

	/** Sets up the theme, tiles and collision map for a new level. */
	public final void loadLevel(byte theme, int stage)
	{
		// Creates the level theme
		
		fresh = true;

		// A theme of -1 asks for a random one from random(0, 4).
		themenum = theme;
		if(themenum == -1)
			themenum = (byte)(gameState.random(0,  4));
		GameData.skyTopIndex = (byte)(gameState.random(0,  2));
		GameData.skyBottomIndex = (byte)(gameState.random(0,  2)); 

		Image tim;

		// Each theme picks its tileset and a downward gravity vector; theme 3 gets the weaker
		// value.
		switch (themenum)
		{
		case 0:
			tim = gameState.tileset1;
			EntityListener.gravity = new Vec2(MathUtil.toFixed(0), MathUtil.parseFixed("198.1"));
			break;
		case 1:
			tim = gameState.tileset2;
			EntityListener.gravity = new Vec2(MathUtil.toFixed(0), MathUtil.parseFixed("198.1"));
			break;
		case 2:
			tim = gameState.tileset3;
			EntityListener.gravity = new Vec2(MathUtil.toFixed(0), MathUtil.parseFixed("198.1"));
			break;
		case 3:
			tim = gameState.tileset4;
			EntityListener.gravity = new Vec2(MathUtil.toFixed(0), MathUtil.parseFixed("80.1"));
			break;
		case 4:
			tim = gameState.tileset5;
			EntityListener.gravity = new Vec2(MathUtil.toFixed(0), MathUtil.parseFixed("198.1"));
			break;
		default:
			tim = gameState.tileset1;
			EntityListener.gravity = new Vec2(MathUtil.toFixed(0), MathUtil.parseFixed("198.1"));
			break;
		}

		// Cuts the chosen tileset into 32x32 images; tile values index this array.
		gameState.tileImages = GameData.splitImage(tim, 0, 0, GameData.tilesetWidth, GameData.tilesetHeight, 32, 32);

		// Generates the tiles

		int x = 0;
		int y = 0;
		while (y < 12)
		{
			// Walks the grid row by row, wrapping x at 24. Every tile starts positive, and
			// generation later turns it to 0 or negative.
			tiles[y][x] = tilechoices[gameState.random(0, tilechoices.length - 1)];
			x++;
			if (x == 24)
			{
				x = 0;
				y++;
			}
		}

		// Generates the collision map
		x = 0;
		y = 0;
		while (y < 192)
		{
			// Every cell starts set; the carving in generateStep clears bits, and its stage 43
			// inverts the whole map.
			collisionMap[y][x] = 0xffffffff;
			x++;
			if (x == 12)
			{
				x = 0;
				y++;
			}
		}

		// Generates background clouds
		for (int i = 0; i < cloudgen.length; i++)
		{
			// Cloud x spans the level width and y stays within the top 16 px.
			cloudgen[i][0] = gameState.random(0, 768);
			cloudgen[i][1] = gameState.random(0, 16);
			if (gameState.random(0, 1) == 1) cloudgen[i][2] = gameState.random(1, 2);
			else
				cloudgen[i][2] = -gameState.random(1, 2);
		}

		objects = new Vector();

		this.stage = stage;

		waypoints = null;

		// Lava line starts 16 px above the bottom of the 384-px map.
		groundy = 368;
	}

	/** Draws the level's background to the buffer. */
	public final void drawBackground()
	{
		// Scroll is saved so preview can zero it, and it is restored on exit.
		int prevx = scrollX;
		int prevy = scrollY;
		if (preview)
		{
			scrollX = 0;
			scrollY = 0;
		}
		int[] col = null;
		// Sky gradient in 2-pixel bands from the bottom up. Each band's colour is interpolated
		// between the chosen top and bottom sky colours by its row out of 384.
		for (int dy = 383; dy > 0; dy-=2)
		{
			col = PowerGauge.interpolateColor(GameData.skyTopColors[GameData.skyTopIndex], GameData.skyBottomColors[GameData.skyBottomIndex], 384, dy);
			gameState.backgroundGraphics.setColor(col[0], col[1], col[2]);
			gameState.backgroundGraphics.fillRect(0, dy - 2, 768, 2);
		}

		// Paints every tile rather than only the visible ones, since the buffer covers the whole
		// level.
		for (int i = 0; i < 12; i++)
		{
			for (int j = 0; j < 24; j++)
			{
				if (tiles[i][j] != 0)
				{
					if (tiles[i][j] < 0)
					{
						gameState.backgroundGraphics.drawImage(gameState.tileImages[-tiles[i][j]], (j
								* 32), (i * 32), Graphics.LEFT | Graphics.TOP);
						if (drawdetails)
							drawEdges(gameState.backgroundGraphics, i, j);
					}
					else
					{
						gameState.backgroundGraphics.drawImage(gameState.tileImages[tiles[i][j]], (j * 32), (i * 32),
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
		// Decals go on top of the tiles in the buffer.
		drawObjects(gameState.backgroundGraphics);

		scrollX = prevx;
		scrollY = prevy;
	}

	/** Draws the pixel-detail edges on the map. */
	private void drawEdges(Graphics g, int y, int x)
	{
		int[] col = null;

		int offset = 0;
		// Each collision int covers 64 px, which is two tiles, so an odd tile column reads the
		// upper 16 bits.
		if(x % 2 == 1)
			offset = 16;
		
		// One pass per 2-pixel cell row of the tile, 16 rows for 32 px; the collision row is the
		// tile row times 16 plus j.
		for (int j = 0; j < 16; j++)
		{
			int px = x * 32;
		    int runx = px;
			for (int i = offset; i < 16 + offset; i++)
			{
				// A set cell ends any pending run of clear cells, and that run from runx to px is
				// filled with the sky colour for its row; the run then restarts after this cell.
				// Example: clear, clear, set at the left gives one 4-px fill at the tile's left
				// edge.
				if ((collisionMap[(y << 4)+j][x >> 1] & (1 << i)) == (1 << i))
				{
					if (runx - px != 0)
					{
						col = PowerGauge.interpolateColor(GameData.skyTopColors[GameData.skyTopIndex], GameData.skyBottomColors[GameData.skyBottomIndex], 384, (y * 32)
								+ (j << 1));
						g.setColor(col[0], col[1], col[2]);
						g.fillRect(runx - scrollX,
								(y * 32) + (j << 1) - scrollY, (px - runx)
								, 2);
					}
					px += 2;
					runx = px;
				}
				else
					px += 2;
			}
			// Flushes a clear run that reaches the tile's right edge.
			if (runx - px != 0)
			{
				col = PowerGauge.interpolateColor(GameData.skyTopColors[GameData.skyTopIndex], GameData.skyBottomColors[GameData.skyBottomIndex], 384, (y * 32)
						+ (j << 1));
				g.setColor(col[0], col[1], col[2]);
				g.fillRect(runx - scrollX,
						(y * 32) + (j << 1) - scrollY, (px - runx)
						, 2);
			}
		}
	}

	/** Draws the level to the screen; buffer is fully generated at this stage.*/
	public final void paint(Graphics g)
	{
		// The background buffer already holds sky, tiles and decals, so it is blitted at the
		// negative scroll.
		g.drawImage(gameState.backgroundImage, -scrollX, -scrollY, 0);

		// Draws the background clouds
		int rx = 0;
		int ry = 0;
		int i;

		if(GameData.showClouds)
			for (i = 0; i < cloudgen.length; i++)
		{

			// Clouds move only while the display is not hidden, and they wrap between -50 and 778,
			// just past both sides of the 768-px level.
			if(!Display.hidden) cloudgen[i][0] += cloudgen[i][2];
			if (cloudgen[i][0] > 778) cloudgen[i][0] = -50;
			if (cloudgen[i][0] < -50) cloudgen[i][0] = 778;
			int flipper = 0;
			// Even-numbered clouds use sprite frame 1 and odd ones frame 0.
			if (i % 2 == 0) flipper = 1;

			rx = cloudgen[i][0] - scrollX;
			ry = cloudgen[i][1] - scrollY;

			if (rx < -GameData.cloudSprite.cellWidth)
				continue;
			if (rx > Display.screenWidth)
				continue;
			if (ry < -GameData.cloudSprite.cellHeight)
				continue;
			if (ry > Display.screenHeight)
				continue;

			GameData.cloudSprite.drawFrame(g, flipper, rx, ry);
		}

		// frametime accumulates host.frameTime. Once it passes 80 the frame advances, wrapping
		// after 5 to give six frames.
		if(!Display.hidden) frametime += host.frameTime;
		if (frametime > 80)
		{
			frametime = 0;
			frame++;
		}
		if (frame > 5)
			frame = 0;

		// Each of the 24 lava tiles starts one frame later than its left neighbour, so adjacent
		// tiles animate out of step.
		int lastframe = frame;
		rx = 0;
		ry = 0;

		for (i = 0; i < 24; i++)
		{
			rx = (i * 32) - scrollX;
			ry = groundy - scrollY;
			// These screen bounds use the cloud sprite's cell size.
			if (rx < -GameData.cloudSprite.cellWidth)
				continue;
			if (rx > Display.screenWidth)
				continue;
			if (ry < -GameData.cloudSprite.cellHeight)
				continue;
			if (ry > Display.screenHeight)
				continue;

			GameData.lavaSprite.drawFrame(g, lastframe, rx, ry);

			lastframe += 1;
			if (lastframe > 5)
				lastframe = 0;
		}

		// Draws any lava on screen

		if (scrollY + Display.screenHeight > (groundy + 16))
		{
			// Fills the screen area below groundy + 16 with a solid colour. Example: scrollY 100,
			// screen height 320 and groundy 368 give 420 > 384, so the bottom 36 rows are filled.
			int newheight = scrollY + Display.screenHeight - groundy - 16;
			g.setColor(0x7F80E1);
			g.fillRect(0, Display.screenHeight - newheight,
					Display.screenWidth, newheight);
		}

	}

	/** Creates a new curve. */
	private static Vector buildCurve(int startx, int endx, int height, int points)
	{
		// Example for generateStep's call (64, 704, 352, 40): dx = 640 / 40 = 16, and dy = 352 /
		// 20 + 8 = 25.
		int dx = (endx - startx) / points;
		int dy = height / (points >> 1);
		dy += 8;

		Vector curve = new Vector();

		// The first half rises by 2 * dy per point from startx rightwards, clamped at height. With
		// dy 25 the heights are 0, 50, ... 350, then 352 from i = 8 on.
		for (int i = 0; i < (points >> 1); i++)
		{
			int y = dy * i << 1;
			if (y > height)
				y = height;
			curve.addElement(new Vec2(startx + (dx * i), y));
		}

		// The second half walks from the right end inward, from index points - 1 down to points/2
		// + 1. The list therefore holds points - 1 entries (39 for 40) and is not sorted by x;
		// inward heights run 50, 100 and so on.
		for (int i = points - 1; i > (points >> 1); i--)
		{
			int y = dy * (points - i) << 1;
			if (y > height)
				y = height;
			curve.addElement(new Vec2(startx + (dx * i), y));
		}

		return curve;
	}

	/** Randomizes the curve heights and smooths the curve. */
	private Vector smoothHeights(Vector points)
	{
		int dx = 0;
		int dy = 0;
		Vec2 pivot;
		Vector newpoints2 = new Vector();
		Vector newpoints = new Vector();
		Vec2 current;

		for (int i = 0; i < points.size(); i++)
		{
			pivot = (Vec2) points.elementAt(i);
			// Picks a random height between y - y/2 (rounded up for odd y) and y + y/4, so 352
			// gives 176 to 440. The Vec2 objects are changed in place, so the input list sees the
			// new values.
			dx = pivot.y + (pivot.y >> 2);
			dy = (pivot.y - (pivot.y >> 1));
			pivot.y = gameState.random(dy, dx);
			newpoints.addElement(pivot);
		}
		for (int i = 0; i < newpoints.size(); i++)
		{
			current = (Vec2) newpoints.elementAt(i);
			Vec2 prev = current;
			Vec2 next = current;
			// prev stays the point itself for i of 0 and 1, and next stays the point itself for
			// the last entry.
			if ((i - 1) > 0)
				prev = (Vec2) newpoints.elementAt(i - 1);
			if ((i + 1) < newpoints.size())
				next = (Vec2) newpoints.elementAt(i + 1);
			// Since >> binds looser than -, the update is current.y + ((next.y - prev.y -
			// current.y) >> 1), with prev already updated in this pass. Example: prev 80, current
			// 100, next 120 gives 100 + (-60 >> 1) = 70.
			dy = (next.y - prev.y);
			current.y = current.y + (dy - current.y >> 1);
			newpoints2.addElement(current);
		}
		return newpoints2;
	}

	/** Carves large holes below every second waypoint in the range. */
	private void placeRow(int start, int end)
	{
		// Out-of-range requests return without carving, so a call whose end passes the list size
		// places nothing.
		if(start < 0)
		{
			return;
		}
		if(end > waypoints.size())
		{
			return;
		}
		
		Vec2 curve;
		for(int i = start; i < end; i+= 2)
		{
			
			curve = (Vec2)waypoints.elementAt(i);
			
			// Waypoint y is a height, so surfacey turns it into a pixel row counted from the top.
			int surfacey = 384 - curve.y;
			
			// Works upward from row 336, 32 px per shape, until the surface row. Each large shape
			// is shifted left or right of the waypoint by up to 32 px.
			int y = 336;
			
			while(y > surfacey)
			{
				if(gameState.random(0,  2) == 1)
					placeObject((short)(curve.x + gameState.random(0,  32)),(short)y,(byte)3, true);
				else
					placeObject((short)(curve.x - gameState.random(0,  32)),(short)y,(byte)3, true);
				y -= 32;
			}
			
		}
	}

	/** This function executes each step of level generation. */
	public final int generateStep()
	{
		int x = 0;
		int y = 0;
		int a = 0;

		// Stage 0 builds and randomises the ridge curve, then lays large shapes along row 336 for
		// x 96 to 672.
		if (generatestep == 0)
		{
			// Generate a mountain ranges
			waypoints = buildCurve(64, 608 + 96, 352, 40);
			waypoints = smoothHeights(waypoints);
			
			// Generate floor
			for(x = 96; x < (96 + 608); x+= 32)
				placeObject((short)x, (short)336, (byte)3, true);

			generatestep++;
			return generatestep;
		}
		// Stage 1 puts a medium shape at each waypoint's surface row. Heights below 32 are raised
		// to 32, which also changes the stored waypoint.
		if (generatestep == 1)
		{
			// Carve out along the waypoints
			for(int i = 0; i < waypoints.size(); i++)
			{
				Vec2 curve = (Vec2)waypoints.elementAt(i);
				if(curve.y < 32)
					curve.y = 32;
				placeObject((short)curve.x, (short) (384 - curve.y), (byte)2, true);
			}

			generatestep++;
			return generatestep;
		}
		// Stages 2 to 42 handle one even waypoint index per call through placeRow(generatestep -
		// 2, generatestep). The counter steps by 2 and is capped, so the returned values run 4, 6,
		// ... 42, then 43.
		if ((generatestep > 1) && (generatestep < 43))
		{
			// Carve below the waypoints
			placeRow((generatestep - 2), (generatestep + 2) - 2);
			
			generatestep += 2;
			if(generatestep > 43)
				generatestep = 43;
			
			return generatestep;
		}
		
		// Stage 43 runs clearArea before the inversion, so countOccupied still counts uncarved
		// cells: fully carved tiles become 0, untouched tiles stay positive and partly carved
		// tiles turn negative. Anchors every second tile with a reach of 3 cover the whole grid.
		if(generatestep == 43)
		{
			// Updates the tiles around carved areas and inverts the collision map
			
			for (int dx = 0; dx < 24; dx += 2)
				for (int dy = 0; dy < 12; dy += 2)
					clearArea((short)(dx * 32), (short)(dy * 32));

			// Up to here a set bit meant open space; after this inversion a set bit means solid
			// ground, which is what isOpen and the placement tests below expect.
			for(x = 0; x < 192; x++)
				for (y = 0; y < 12; y ++)
					for (int i = 0; i < 32; i++)
						if((collisionMap[x][y] & (1 << i)) == (1 << i))
							collisionMap[x][y] &= ~(1 << i);
						else collisionMap[x][y] |= (1 << i);
			
			generatestep++;
			return generatestep;
			
		}
		
		// Stage 44 brings the tiles in line with the inverted map. Empty tiles (fully carved, now
		// solid) get a random negative tile, positive tiles (never carved, now open) become 0, and
		// negative tiles are kept.
		if(generatestep == 44)
		{
			// Builds the terrain tiles
			
			x = 0;
			y = 0;
			while (y < 12)
			{
				if(tiles[y][x] == 0)
					tiles[y][x] = (byte)-tilechoices[gameState.random(0, tilechoices.length - 1)];
				else if(tiles[y][x] > 0)tiles[y][x] = 0;
				x++;
				if (x == 24)
				{
					x = 0;
					y++;
				}
			}

			generatestep++;
			return generatestep;
		}
		
		if(generatestep == 45)
		{
			// Stage 45 scans columns every 8 px in a band around x 384. For each column it finds
			// the first non-open row from the top, stepping 8 px above row 288, and carves a
			// medium shape there. The right limit is redrawn by random on every loop test.
			for(int dx = 384 - gameState.random(48, 64); dx < 384 + gameState.random(48, 64); dx += 8)
			{
				for(int dy = 0; dy < 288; dy+= 8)
					if(!isOpen((short)dx,(short)dy))
					{
						placeObject((short)dx,(short)dy, (byte)2, true);
						break;
					}
			}
			
			generatestep++;
			return generatestep;
		}
		
		// Once the last stage has dropped the waypoints, later calls only count up.
		if(waypoints == null)
			return ++generatestep;

		// From step 46, one waypoint per call: drop from the top in 4-px steps to the first
		// non-open row under its x and carve a small shape there. A random(0, 3) result of 2 adds
		// three more small shapes up to 2 px to the side and 4 to 12 px lower.
		if(generatestep < 46 + waypoints.size())
		{
			// Place objects along terrain
			for(int i = generatestep - 46; i < generatestep - 46 + 1; i++)
			{
				Vec2 curve = (Vec2)waypoints.elementAt(i);
				if(curve.y < 32)
					curve.y = 32;
				int dy = 0;
				while(dy < 384)
				{	
					if(isOpen((short)curve.x, (short)dy))
					{
						dy += 4;
						continue;
					}
					
					placeObject((short)curve.x, (short)dy ,(byte)1, true);
					if(gameState.random(0, 3) == 2)
					{
						placeObject((short)(curve.x - 2), (short)(dy + 4) ,(byte)1, true);
						placeObject((short)(curve.x + 2), (short)(dy + 8) ,(byte)1, true);
						placeObject((short)(curve.x), (short)(dy + 12) ,(byte)1, true);
					}
					break;
				}
			}
			
			generatestep++;
			return generatestep;
		}
		
		// Step 47 + size scans each 32-px band from x 32 rightwards in 4-px steps to its first
		// solid cell. On a random(0, 3) result of 2 it carves five medium shapes, each 4 px
		// further right and randomly higher, and the next scanned band is then 96 px lower instead
		// of 32.
		if(generatestep == 47 + waypoints.size())
		{
			int dx = 0;
			for(int dy = 0; dy < 352; dy += 32)
			{
				dx = 32;
				while(dx < 768-32)
				{
					if(isOpen((short)dx, (short)dy))
					{
						dx += 4;
						continue;
					}
					if(gameState.random(0, 3) == 2)
					{
						int ay = dy;
						for(a = 0; a < 5; a++)
						{
							ay -= gameState.random(0, 4);
							placeObject((short)(dx + (a*4)), (short)ay, (byte)2, true);
						}
						dy += 64;
					}
					break;
				}
			}
			
			generatestep++;
			return generatestep;
		}
		
		// Mirror of the previous stage, scanning each band from x 736 leftwards.
		if(generatestep == 48 + waypoints.size())
		{
			int dx = 0;
			for(int dy = 0; dy < 352; dy += 32)
			{
				dx = 768 - 32;
				while(dx > 32)
				{
					if(isOpen((short)dx, (short)dy))
					{
						dx -= 4;
						continue;
					}
					if(gameState.random(0, 3) == 2)
					{
						int ay = dy;
						for(a = 0; a < 5; a++)
						{
							ay -= gameState.random(0, 4);
							placeObject((short)(dx - (a*4)), (short)ay, (byte)2, true);
						}
						dy += 64;
					}
					break;
				}
			}
			
			generatestep++;
			return generatestep;
		}
		
		// Dropping the waypoints is what the null check above tests to know generation is over.
		if(generatestep == 49 + waypoints.size())
		{
			waypoints = null;
			generatestep++;
			return generatestep;
		}
		
		// Step 46 + waypoints.size() matches no branch and is counted past here.
		generatestep++;
		return generatestep;

	}

	/** Generates rows of blocks, one column per step. */
	public final int generateBlocks()
	{
		// Spacing is drawn afresh on each call, so every column gets its own.
		short rowspacing = (short) (gameState.random(62, 82));
		int[] jitter = new int[]{0, 16, -16};
		
		if(generatestep < 24)
		{
			// The loop body runs once, for column generatestep. Example: step 5 with spacing 70
			// gives x 175 (rounded to 176 by placeObject) and rows near 70, 140 and 210.
			for(int i = generatestep; i < generatestep + 1; i++)
			{
				// One column of three block rows per call at about rowspacing, 2*rowspacing and 3*rowspacing pixels,
				// each jittered by 0 or plus/minus 16.
				placeObject((short)(15 + (i*32)),(short)(rowspacing + (jitter[gameState.random(0, 2)])),(byte)2, true);
				placeObject((short)(15 + (i*32)),(short)((rowspacing<<1) + (jitter[gameState.random(0, 2)])),(byte)2, true);
				placeObject((short)(15 + (i*32)),(short)((rowspacing*3) + (jitter[gameState.random(0, 2)])),(byte)2, true);
			}
			generatestep ++;
			return generatestep;
		}
		// Updates the tiles around carved areas
		for (int dx = 0; dx < 24; dx += 2)
			for (int dy = 0; dy < 12; dy += 2)
				clearArea((short)(dx * 32), (short)(dy * 32));
		
		// Redraws the whole background buffer now that carving is complete.
		drawBackground();
		
		// 500 marks the layout as finished.
		this.generatestep = 500;
		return this.generatestep;
	}

	/**
	 * Tries to place two copies of each of the theme's two decal kinds in open space; a theme
	 * outside 0 to 4 places nothing.
	 */
	public final void placeThemeObjects()
	{
		switch (themenum)
		{
		case 0:
			tryPlace((byte) 4);
			tryPlace((byte) 4);
			tryPlace((byte) 13);
			tryPlace((byte) 13);
			break;
		case 1:
			tryPlace((byte) 5);
			tryPlace((byte) 5);
			tryPlace((byte) 14);
			tryPlace((byte) 14);
			break;
		case 2:
			tryPlace((byte) 6);
			tryPlace((byte) 6);
			tryPlace((byte) 15);
			tryPlace((byte) 15);
			break;
		case 3:
			tryPlace((byte) 7);
			tryPlace((byte) 7);
			tryPlace((byte) 16);
			tryPlace((byte) 16);
			break;
		case 4:
			tryPlace((byte) 12);
			tryPlace((byte) 12);
			tryPlace((byte) 17);
			tryPlace((byte) 17);
			break;
		}
	}

	/** Try places a theme object at random in a clear space. */
	private void tryPlace(byte decal)
	{
		// Draws random anchors until a non-forced placeObject succeeds, giving up after 101
		// attempts; a failed attempt leaves the map unchanged.
		boolean done = false;
		byte attempts = 0;

		short x = 0;
		short y = 0;
		while (!done)
		{
			attempts++;
			x = (short) (gameState.random(32, 636));
			y = (short) (gameState.random(32, 252));
			done = placeObject(x, y, (decal), false);
			if (attempts > 100)
				done = true;
		}
	}

	/** Draws only those tiles visible on the screen.*/
	public final void drawTiles(final Graphics g)
	{
		// Visible tile range, padded by one tile on each side and clamped to the grid. Example:
		// scrollX 100 on a 240-px screen gives columns 2 up to 11 exclusive.
		int startx = (scrollX / 32) - 1;
		int starty = (scrollY / 32) - 1;
		int endx = (Math.abs(scrollX + Display.screenWidth) / 32);
		int endy = (Math.abs(scrollY + Display.screenHeight) / 32);

		endx += 1;
		endy += 1;

		if (endx > 24)
			endx = 24;
		if (endy > 12)
			endy = 12;
		if (startx < 0)
			startx = 0;
		if (starty < 0)
			starty = 0;

		for (int y = starty; y < endy; y++)
		{
			for (int x = startx; x < endx; x++)
			{
				if (tiles[y][x] != 0)
				{
					if (tiles[y][x] < 0)
					{
						g.drawImage(gameState.tileImages[-tiles[y][x]],
								(x * 32) - scrollX, (y * 32) - scrollY,
										Graphics.LEFT | Graphics.TOP);
						if (drawdetails)
							drawEdges(g, y, x);
					}
					else
					{
						g.drawImage(gameState.tileImages[tiles[y][x]],
								(x * 32) - scrollX, (y * 32) - scrollY,
										Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}

		// With details off, decals are drawn on top here at the current scroll.
		if (!drawdetails)
			drawObjects(g);
	}

	/** This centers the camera based on target's position. */
	public final void centerCamera(int x, int y)
	{
		// Aims at a point half a screen width left of x, and half a screen width plus 16 above y.
		scrollX = (x - (Display.screenWidth / 2));
		scrollY = y - ((Display.screenWidth / 2) + 16);

		if (scrollX < 0)
			scrollX = 0;
		if (scrollX > (768) - Display.screenWidth)
			scrollX = (768) - Display.screenWidth;
		if (scrollY < 0)
			scrollY = 0;
		// The vertical limit is 448, so the view can reach 64 px below the 384-px map into the
		// area paint fills under the lava line.
		if (scrollY > 448 - Display.screenHeight)
			scrollY = (448) - Display.screenHeight;
	}

	/** Returns value of scrollX. */
	public static int getScrollX()
	{
		return scrollX;
	}

	/** Returns value of scrollY.*/
	public static int getScrollY()
	{
		return scrollY;
	}

	// Loads and decodes run-length encoded map data into tiledata
	private void loadTileData(String name, int width, Class c)
	{
		// Precondition: tiledata must already be allocated, with rows of at least width entries
		// and enough rows for the resource.
		byte count = 0;
		int x = 0;
		int y = 0;
		byte last = 0;

		try
		{
			InputStream in = c.getResourceAsStream(name);
			DataInputStream dataIn = new DataInputStream(in);

			do
			{
				try
				{
					// End of stream is the only normal way out of the loop.
					count = dataIn.readByte();
				}
				catch (EOFException e)
				{
					break;
				}
				
				// Run-length format: a non-negative byte is a literal stored in the next cell and
				// remembered, and a negative byte n repeats the last literal -n times. Rows wrap
				// at width. Example: 1, -3, 2 decodes to 1, 1, 1, 1, 2.
				if(count > -1)
				{
					last = count;
					tiledata[y][x] = count;
					x++;
				}
				else
					// negative values repeat the last value
					for(int i = count; i < 0; i++)
					{
						tiledata[y][x] = last;
						x++;
						if(x == width)
						{
							x = 0;
							y++;
						}
					}
				// Wraps after a literal; the repeat branch has already wrapped inside its own
				// loop.
				if(x == width)
				{
					x = 0;
					y++;
				}
			}
			while (true);

			dataIn.close();

		}
		catch (IOException e)
		{
			// On a read error decoding stops, and tiledata keeps whatever was filled so far.
			System.out.println("IO Exception =: " + e);
			return;
		}
	}

	/** Updates the tiles around a carved area. */
	private void clearArea(short px, short py)
	{
		// Turns the pixel anchor into a tile and examines the 7x7 tiles around it, skipping tiles
		// off the grid or already empty.
		int x = (px / 32);
		int y = (py / 32);
		int count = 0;

		for (int i = y - 3; i < y + 4; i++)
		{
			for (int j = x - 3; j < x + 4; j++)
			{
				if (i < 0 || j < 0 || i >= 12 || j >= 24) continue;
				
				if (tiles[i][j] == 0)
					continue;
				
				// count ranges from 0 to 256 over the tile's 16x16 cells.
				count = countOccupied(j, i);
				// no set pixels: remove the block
				if (count == 0)
					tiles[i][j] = 0;
				else if (count == 256)
					continue;
				// partly set: draw the block with detailed edges
				if(tiles[i][j] > 0)
					tiles[i][j] = (byte)-tiles[i][j];
			}
		}

	}

	/** This returns the number of set pixels in a given region. */
	private static int countOccupied(int x, int y)
	{
		int count = 0;
		int offset = 0;
		// Odd tile columns read the upper half-word, as in drawEdges.
		if(x % 2 == 1)
			offset = 16;
		
		// Counts set bits over the tile's 16 cell rows starting at row y * 16; a fully set tile
		// returns 256.
		for (int j = 0; j < 16; j++)
		{
			for (int i = offset; i < 16 + offset; i++)
				if ((collisionMap[(y << 4)+j][x >> 1] & (1 << i)) == (1 << i))
				{
					count += 1;
				}
		}
		return count;
	}

	/** This function draws an object to the screen and carves out the associated area
	 *  in the collision map. */
	public final boolean placeObject(short px, short py, byte object, boolean force)
	{
		int px2 = 0;
		int py2 = 0;

		// Scroll is saved and, in preview, zeroed for carveShape's painting; every return path
		// restores it.
		int porigx = scrollX;
		int porigy = scrollY;
		if (preview)
		{
			scrollX = 0;
			scrollY = 0;
		}

		// Rounds odd coordinates up to even ones
		if ((px % 2) == 1)
			px++;
		// An odd negative value leaves remainder -1 and is not changed.
		if ((py % 2) == 1)
			py++;

		// Width and height per object kind for the decal overlap test, indexed by kind; kinds 0 to
		// 3 have 0.
		int[] widchart = new int[] { 0, 0, 0, 0, 96, 96, 88, 104, 32, 32, 32,
				32, 88, 96, 80, 72, 80, 88 };
		int[] hichart = new int[] { 0, 0, 0, 0, 96, 96, 88, 88, 32, 32, 32,
				32, 96, 72, 80, 64, 88, 80 };

		// Pixel to cell: row py/2, word (px/2)/32, bit (px/2) mod 32. Example: px 100, py 50 gives
		// row 25, word 1, bit 18.
		int y = py >> 1;
		int x = (px >> 1) / 32;
		int bit = (px >> 1) - (x * 32);
		Decal put = null;

		// Tests to ensure space is available
		if (object < 4)
		{
			if ((collisionMap[y][x] & (1 << bit)) == (1 << bit) || force)
			{
				carveShape((short) (px - cOffX[object]), (short) (py - cOffX[object]), object);
				scrollX = porigx;
				scrollY = porigy;
				return true;
			}
		}
		else if (object > 7 && object < 12)
		{
			if ((collisionMap[y][x] & (1 << bit)) != (1 << bit))
			{
				put = new Decal(this, px, py, object);
				objects.addElement(put);
				System.out.println("makein blasty: " + put.kind);
				carveShape(put.px, put.py, put.kind);
				scrollX = porigx;
				scrollY = porigy;
				return true;
			}
		}
		else
		{
			// Other decal kinds need the row below the anchor to lie inside the map.
			if (y + 1 >= 192)
			{
				scrollX = porigx;
				scrollY = porigy;
				return false;
			}
			boolean cl = true;
			// On that row, the four cells from the anchor bit must be set and the next four clear;
			// running past word 11 rejects the spot.
			for (int i = 0; i < 4; i++)
			{
				if ((collisionMap[y + 1][x] & (1 << bit)) != (1 << bit))
				{
					cl = false;
					break;
				}
				bit += 1;
				if (bit >= 32)
				{
					bit = 0;
					x += 1;
					if (x >= 12)
					{
						cl = false;
						break;
					}
				}
			}
			for (int i = 0; i < 4; i++)
			{
				if ((collisionMap[y + 1][x] & (1 << bit)) == (1 << bit))
				{
					cl = false;
					break;
				}
				bit += 1;
				if (bit >= 32)
				{
					bit = 0;
					x += 1;
					if (x >= 12)
					{
						cl = false;
						break;
					}
				}
			}

			if (cl)
			{
				// Rejects overlap with any existing decal above kind 3. Adding cOffX and cOffY
				// back to probe.px and probe.py recovers its anchor, and two boxes overlap when
				// both their x spans (anchor to anchor + width) and their y spans intersect.
				for (int i = 0; i < objects.size(); i++)
				{
					Decal probe = (Decal) objects.elementAt(i);
					if (probe.kind <= 3)
						continue;
					px2 = probe.px + cOffX[probe.kind];
					py2 = probe.py + cOffY[probe.kind];
					if ((px <= (px2 + widchart[probe.kind]))
							&& (px2 <= px + widchart[object])) if ((py <= (py2 + hichart[probe.kind]))
							&& (py2 <= py + hichart[object])) cl = false;
				}
			}
			if (cl)
			{
				Decal decal = new Decal(this, px, py, object);
				objects.addElement(decal);
				carveShape(decal.px, decal.py, decal.kind);

				// When fresh is false in preview mode, no tile refresh happens here.
				if (fresh || !preview)
				{
					clearArea(px, py);
				}

				scrollX = porigx;
				scrollY = porigy;
				return true;
			}
		}

		scrollX = porigx;
		scrollY = porigy;

		return false;
	}

	/** Carves the shape of an object into the collision map and draws it to the buffer. */
	private void carveShape(short px, short py, byte object)
	{
		// Same pixel-to-cell mapping as placeObject; startx and startbit let each row restart at
		// the shape's left edge.
		int y = py >> 1;
		int x = (px >> 1) / 32;
		int bit = (px >> 1) - (x * 32);
		int startx = x;
		int startbit = bit;

		switch (object)
		{
		case 1:
			// Small shape, 16x16 cells. rowmasks[i/2] holds two rows, and since Java uses only the
			// low 5 bits of an int shift count, 1 << (j + i*16) tests bit j for even i and bit j +
			// 16 for odd i. Example: i 3 reads rowmasks[1] at bit j + 16.
			for (int i = 0; i < 16; i++)
			{
				for (int j = 0; j < 16; j++)
				{
					if (inBounds(x, y + i, bit) && (rowmasks[i / 2] & (1 << (j + i * 16))) == (1 << (j + i * 16)))
					{
						// When not fresh and in preview, a set cell about to be cleared is also
						// painted on the background buffer in the theme colour plus 0 to 15 per
						// channel, capped at 255.
						if (!fresh && preview && (collisionMap[y + i][x] & (1 << bit)) == (1 << bit))
						{
							int capme;
							capme = GameData.themeColors[themenum][0] + gameState.random(0, 15); if(capme > 255) capme = 255; int r = capme;
							capme = GameData.themeColors[themenum][1] + gameState.random(0, 15); if(capme > 255) capme = 255; int g = capme;
							capme = GameData.themeColors[themenum][2] + gameState.random(0, 15); if(capme > 255) capme = 255; int b = capme;
							
							gameState.backgroundGraphics.setColor(r, g, b);
							gameState.backgroundGraphics.fillRect(px + (j * 2), py
									+ (i * 2), 2, 2);
						}
						collisionMap[y + i][x] &= ~(1 << bit);
					}

					// Moves to the next cell, stepping to the next int at bit 32 and ending the
					// row at the map's right edge.
					bit += 1;
					if (bit >= 32)
					{
						bit = 0;
						x +=1;
						if (x >= 12)
							break;
					}
				}
				x = startx;
				bit = startbit;
			}
			break;
		case 2:
			// Medium shape, 32x32 cells (64 px), tested through bit j of colmasks[i].
			for (int i = 0; i < 32; i++)
			{
				for (int j = 0; j < 32; j++)
				{
					if (inBounds(x, y + i, bit) && (colmasks[i] & (1 << j)) == (1 << j))
					{
						if (!fresh && preview && (collisionMap[y + i][x] & (1 << bit)) == (1 << bit))
						{
							int capme;
							capme = GameData.themeColors[themenum][0] + gameState.random(0, 15); if(capme > 255) capme = 255; int r = capme;
							capme = GameData.themeColors[themenum][1] + gameState.random(0, 15); if(capme > 255) capme = 255; int g = capme;
							capme = GameData.themeColors[themenum][2] + gameState.random(0, 15); if(capme > 255) capme = 255; int b = capme;
							
							gameState.backgroundGraphics.setColor(r, g, b);
							gameState.backgroundGraphics.fillRect(px + (j * 2), py
									+ (i * 2), 2, 2);
						}
						collisionMap[y + i][x] &= ~(1 << bit);
					}

					bit += 1;
					if (bit >= 32)
					{
						bit = 0;
						x +=1;
						if (x >= 12)
							break;
					}
				}
				x = startx;
				bit = startbit;
			}
			break;
		case 3:
			// Large shape, 48x48 cells (96 px), using the stencil loaded in the constructor; cells
			// with value 1 are carved.
			for (int i = 0; i < 48; i++)
			{
				for (int j = 0; j < 48; j++)
				{
					if (inBounds(x, y + i, bit) && stencil[i][j] == 1)
					{
						if (!fresh && preview && (collisionMap[y + i][x] & (1 << bit)) == (1 << bit))
						{
							int capme;
							capme = GameData.themeColors[themenum][0] + gameState.random(0, 15); if(capme > 255) capme = 255; int r = capme;
							capme = GameData.themeColors[themenum][1] + gameState.random(0, 15); if(capme > 255) capme = 255; int g = capme;
							capme = GameData.themeColors[themenum][2] + gameState.random(0, 15); if(capme > 255) capme = 255; int b = capme;
							
							gameState.backgroundGraphics.setColor(r, g, b);
							gameState.backgroundGraphics.fillRect(px + (j * 2), py
									+ (i * 2), 2, 2);
						}
						collisionMap[y + i][x] &= ~(1 << bit);
					}

					bit += 1;
					if (bit >= 32)
					{
						bit = 0;
						x +=1;
						if (x >= 12)
							break;
					}
				}
				x = startx;
				bit = startbit;
			}
			break;
		case 4:
			// Decal kinds stamp their collision template, and in preview most of them also draw
			// their image into the buffer at the same top-left.
			stampTemplate("/theme1_obj1.dat", 48, 48, px, py);
			if (preview)
				gameState.backgroundGraphics.drawImage(gameState.theme1Object1Image, px, py, Graphics.LEFT
								| Graphics.TOP);
			break;
		case 5:
			stampTemplate("/theme2_obj1.dat", 48, 48, px, py);
			if (preview)
				gameState.backgroundGraphics.drawImage(gameState.theme2Object1Image, px, py, Graphics.LEFT
								| Graphics.TOP);
			break;
		case 6:
			stampTemplate("/theme3_obj1.dat", 44, 44, px, py);
			if (preview)
				gameState.backgroundGraphics.drawImage(gameState.theme3Object1Image, px, py, Graphics.LEFT
								| Graphics.TOP);
			break;
		case 7:
			stampTemplate("/theme4_obj1.dat", 44, 52, px, py);
			break;
		case 8:
			stampTemplate("/theme_girderh.dat", 16, 16, px, py);
			if (preview)
			{
				GameData.girderSprite.drawFrame(gameState.backgroundGraphics, 0, px, py);
				// After the girder frame is drawn, the clip is reset to the whole 768x384 buffer.
				gameState.backgroundGraphics.setClip(0, 0, 768, 384);
			}
			break;
		case 9:
			stampTemplate("/theme_girderd.dat", 16, 16, px, py);
			if (preview)
			{
				GameData.girderSprite.drawFrame(gameState.backgroundGraphics, 1, px, py);
				gameState.backgroundGraphics.setClip(0, 0, 768, 384);
			}
			break;
		case 10:
			stampTemplate("/theme_girderv.dat", 16, 16, px, py);
			if (preview)
			{
				GameData.girderSprite.drawFrame(gameState.backgroundGraphics, 2, px, py);
				gameState.backgroundGraphics.setClip(0, 0, 768, 384);
			}
			break;
		case 11:
			stampTemplate("/theme_girderd2.dat", 16, 16, px, py);
			if (preview)
			{
				GameData.girderSprite.drawFrame(gameState.backgroundGraphics, 3, px, py);
				gameState.backgroundGraphics.setClip(0, 0, 768, 384);
			}
			break;
		case 12:
			stampTemplate("/theme5_obj1.dat", 48, 44, px, py);
			if (preview)
				gameState.backgroundGraphics.drawImage(gameState.theme5Object1Image, px, py, Graphics.LEFT
								| Graphics.TOP);
			break;
		case 13:
			stampTemplate("/theme1_obj2.dat", 36, 48, px, py);
			if (preview)
				gameState.backgroundGraphics.drawImage(gameState.theme1Object2Image, px, py, Graphics.LEFT
								| Graphics.TOP);
			break;
		case 14:
			stampTemplate("/theme2_obj2.dat", 40, 40, px, py);
			if (preview)
				gameState.backgroundGraphics.drawImage(gameState.theme2Object2Image, px, py, Graphics.LEFT
								| Graphics.TOP);
			break;
		case 15:
			stampTemplate("/theme3_obj2.dat", 32, 36, px, py);
			if (preview)
				gameState.backgroundGraphics.drawImage(gameState.theme3Object2Image, px, py, Graphics.LEFT
								| Graphics.TOP);
			break;
		case 16:
			stampTemplate("/theme4_obj2.dat", 44, 40, px, py);
			if (preview)
				gameState.backgroundGraphics.drawImage(gameState.theme4Object2Image, px, py, Graphics.LEFT
								| Graphics.TOP);
			break;
		case 17:
			stampTemplate("/theme5_obj2.dat", 40, 44, px, py);
			if (preview)
				gameState.backgroundGraphics.drawImage(gameState.theme5Object2Image, px, py, Graphics.LEFT
									| Graphics.TOP);
			break;
		}
		// Drops the scratch template; the stencil field still holds the large shape.
		tiledata = null;
		System.gc();
	}

	/** Test to see if an object can be placed. */
	public final boolean checkClearance(short px, short py, byte object)
	{
		// Only girder kinds are tested: the spot is not clear if any template cell of value 2
		// falls on a set collision cell. Every other kind reports clear.
		int y = py >> 1;
		int x = (px >> 1) / 32;
		int bit = (px >> 1) - (x * 32);
		boolean cl = true;
		switch (object)
		{
		case 8:
			tiledata = new byte[16][16];
			loadTileData(("/theme_girderh.dat"), 16, this.getClass());
			for (int dy = 0; dy < 16; dy++)
			{
				for (int dx = 0; dx < 16; dx++)
				{
					if (inBounds(x, y, bit) && tiledata[dy][dx] == 2
							&& (collisionMap[dy + y][x] & (1 << bit)) == (1 << bit)) cl = false;
					bit += 1;
					if (bit >= 32)
					{
						bit = 0;
						x += 1;
						if (x >= 12)
							break;
					}
				}
				x = (px >> 1) / 32;
				bit = (px >> 1) - (x * 32);
			}
			break;
		case 9:
			tiledata = new byte[16][16];
			loadTileData(("/theme_girderd.dat"), 16, this.getClass());
			for (int dy = 0; dy < 16; dy++)
			{
				for (int dx = 0; dx < 16; dx++)
				{
					if (inBounds(x, y, bit) && tiledata[dy][dx] == 2
							&& (collisionMap[dy + y][x] & (1 << bit)) == (1 << bit)) cl = false;
					bit += 1;
					if (bit >= 32)
					{
						bit = 0;
						x += 1;
						if (x >= 12)
							break;
					}
				}
				x = (px >> 1) / 32;
				bit = (px >> 1) - (x * 32);
			}
			break;
		case 10:
			tiledata = new byte[16][16];
			loadTileData(("/theme_girderv.dat"), 16, this.getClass());
			for (int dy = 0; dy < 16; dy++)
			{
				for (int dx = 0; dx < 16; dx++)
				{
					if (inBounds(x, y, bit) && tiledata[dy][dx] == 2
							&& (collisionMap[dy + y][x] & (1 << bit)) == (1 << bit)) cl = false;
					bit += 1;
					if (bit >= 32)
					{
						bit = 0;
						x += 1;
						if (x >= 12)
							break;
					}
				}
				x = (px >> 1) / 32;
				bit = (px >> 1) - (x * 32);
			}
			break;
		case 11:
			tiledata = new byte[16][16];
			loadTileData(("/theme_girderd2.dat"), 16, this.getClass());
			for (int dy = 0; dy < 16; dy++)
			{
				for (int dx = 0; dx < 16; dx++)
				{
					if (inBounds(x, y, bit) && tiledata[dy][dx] == 2
							&& (collisionMap[dy + y][x] & (1 << bit)) == (1 << bit)) cl = false;
					bit += 1;
					if (bit >= 32)
					{
						bit = 0;
						x += 1;
						if (x >= 12)
							break;
					}
				}
				x = (px >> 1) / 32;
				bit = (px >> 1) - (x * 32);
			}
			break;
		}
		tiledata = null;
		System.gc();
		return cl;
	}

	/** Loads a template and stamps it into the collision map: 1 clears a pixel, 2 sets it. */
	private void stampTemplate(String name, int height, int width, short px, short py)
	{
		// The argument order is height then width, and decoding wraps rows at width.
		int y = py >> 1;
		int x = (px >> 1) / 32;
		int bit = (px >> 1) - (x * 32);

		// A fresh scratch buffer sized to the template is allocated before decoding into it.
		tiledata = new byte[height][width];
		loadTileData(name, width, this.getClass());
		for (int i = 0; i < height; i++)
		{
			for (int j = 0; j < width; j++)
			{
				if (inBounds(x, y, bit))
				{
					// Template values other than 1 and 2 leave the cell unchanged.
					if (tiledata[i][j] == 1)
						collisionMap[y + i][x] &= ~(1 << bit);
					else if (tiledata[i][j] == 2)
						collisionMap[y + i][x] |= (1 << bit);
				}

				// Moves to the next cell, stepping to the next int at bit 32 and stopping the row
				// at the map's right edge.
				bit += 1;
				if (bit >= 32)
				{
					bit = 0;
					x +=1;
					if (x >= 12)
						break;
				}
			}
			x = (px >> 1) / 32;
			bit = (px >> 1) - (x * 32);
		}
	}

	/** Tells if a pixel is open, with no ground in it. */
	public static boolean isOpen(short px, short py)
	{
		// Static, so callers can probe the shared collisionMap without an instance.
		int y = py >> 1;
		int x = (px >> 1) / 32;
		int bit = (px >> 1) - (x * 32);
		boolean cl = false;

		if (inBounds(x, y, bit))
		{
			// A clear bit marks an open pixel, so isOpen is true when the bit is not set;
			// anything out of bounds is treated as not open.
			if ((collisionMap[y][x] & (1 << bit)) != (1 << bit)) cl = true;
		}

		return cl;
	}

	/**
	 * Draws every decal in list order at the current scroll, so later decals cover earlier ones.
	 */
	private void drawObjects(final Graphics g)
	{
		for (int i = 0; i < objects.size(); i++)
		{
			((Decal) objects.elementAt(i)).draw(g, (short) scrollX, (short) scrollY);
		}
	}

	/** Resets the level with a random theme and an open area at the top. */
	public final void resetLevel()
	{
		// Unlike loadLevel, gravity, sky colours and groundy are left as they are.
		themenum = (byte)(gameState.random(0,  4));
		
		GameData.showClouds = true;
		
		int x = 0;
		int y = 0;
		stage = 1;

		fresh = true;

		Image tim;
		
		switch (themenum)
		{
		case 0:
			tim = gameState.tileset1;
			break;
		case 1:
			tim = gameState.tileset2;
			break;
		case 2:
			tim = gameState.tileset3;
			break;
		case 3:
			tim = gameState.tileset4;
			break;
		case 4:
			tim = gameState.tileset5;
			break;
		default:
			tim = gameState.tileset1;
			break;
		}

		gameState.tileImages = GameData.splitImage(tim, 0, 0, GameData.tilesetWidth, GameData.tilesetHeight, 32, 32);

		// Generates the tiles

		x = 0;
		// Tile rows 0 and 1 are not rewritten and keep their previous values.
		y = 2;
		while (y < 12)
		{
			tiles[y][x] = tilechoices[gameState.random(0, tilechoices.length - 1)];
			x++;
			if (x == 24)
			{
				x = 0;
				y++;
			}
		}

		// Generates the collision map
		x = 0;
		y = 0;
		while (y < 192)
		{
			// The top 32 cell rows (64 px) start clear, so isOpen reports them open; everything
			// below starts set.
			if (y < 32)
				collisionMap[y][x] = 0;
			else
				collisionMap[y][x] = 0xffffffff;
			x++;
			if (x == 12)
			{
				x = 0;
				y++;
			}
		}

		// Generates background clouds
		for (int i = 0; i < cloudgen.length; i++)
		{
			cloudgen[i][0] = gameState.random(0, 768);
			cloudgen[i][1] = gameState.random(0, 16);
			if (gameState.random(0, 1) == 1) cloudgen[i][2] = gameState.random(1, 2);
			else
				cloudgen[i][2] = -gameState.random(1, 2);
		}

		objects = new Vector();

		stage = 1;

		waypoints = null;
	}

	/**
	 * True when the row, word and bit indices fall inside the 192 x 12 x 32 collision map.
	 */
	public static boolean inBounds(int x, int y, int bit)
	{
		if(y >= 192) return false;
		if(y < 0) return false;
		
		if(x >= 12) return false;
		if(x < 0) return false;
		
		if(bit >= 32) return false;
		if(bit < 0) return false;
		
		return true;
	}

	/** Returns the map's GameData. */
	public static GameData getGameState(LevelMap lm)
	{
		// Lets the static nested Decal reach the images held by its owner's GameData.
		return lm.gameState;
	}

	/** Generates the spawn layout, one step per call. */
	public final int generateSpawn()
	{
		// Steps 0 to 5 each carve one row of medium shapes at y 62 + 32 * step, spanning columns
		// step to 23 - step. Each row is therefore one column narrower on both sides: row 0 spans
		// 24 columns and row 5 spans 14.
		short sx = (short) generatestep;
		short sy = (short) (62 + (generatestep * 32));

		if (generatestep < 6)
		{
			for(int i = sx; i < 24 - generatestep; i++)
				placeObject((short)(15 + (i*32)),sy,(byte)2, true);
			generatestep++;
			return generatestep;
		}

		// Steps 6 to 17 carve two columns at x 368 and 400 from y 0 down to 352, one 32-px band
		// per step.
		if (generatestep < 18)
		{
			for (int i = 0; i < 2; i++)
				placeObject((short) (368 + (32 * i)),
						(short) ((generatestep - 6) * 32), (byte) 2, true);
			generatestep++;
			return generatestep;
		}
		System.out.println("m_iLevelGenPos: " + generatestep);

		// Updates the tiles around carved areas
		for (int dx = 0; dx < 24; dx += 2)
			for (int dy = 0; dy < 12; dy += 2)
				clearArea((short)(dx * 32), (short)(dy * 32));

		// 500 marks generation as finished, and the lava line goes back to its starting row.
		this.generatestep = 500;
		groundy = 368;
		return this.generatestep;
	}

	/** Raises the ground line over two seconds; returns true when done. */
	public final boolean animateCamera()
	{
		// The first call records the start time, creates a sprite-less camera target at the
		// level's horizontal centre on the lava line, and remembers groundy.
		if (startoffset == 0)
		{
			startoffset = System.currentTimeMillis();

			GameScreen.cameraTarget = new Actor(host, gameState, 6, 384, groundy, 100, (byte) 0);

			GameScreen.cameraTarget.sprite = null;
			startgroundy = groundy;
		}
		else
		{
			// After 2000 ms the timer resets to 0, so a later call starts a new animation.
			if (startoffset + (2000) - System.currentTimeMillis() <= 0)
			{
				startoffset = 0;
				return true;
			}
			// Until then groundy is interpolated from startgroundy to 20 px higher across the 2000
			// ms.
			groundy = GameData.interpolate(System.currentTimeMillis(), startoffset,
					2000, startgroundy, startgroundy - 20);
		}

		return false;
	}

	// An object placed on the level map
	private static final class Decal
	{
		/**
		 * Top-left in level pixels: the anchor passed to the constructor minus cOffX and cOffY for
		 * the kind.
		 */
		public short px;
		public short py;
		public byte kind;
		private final LevelMap owner;
		
		Decal(final LevelMap owner, short px, short py, byte k)
		{
			this.owner = owner;
			px -= cOffX[k];
			py -= cOffY[k];
			this.px = px;
			this.py = py;
			kind = k;
		}

		/**
		 * Converts to screen coordinates by subtracting the scroll. Hole kinds skip drawing when
		 * they lie more than their image size off screen, and all other kinds are always drawn.
		 */
		public final void draw(final Graphics g, final short ix, final short iy)
		{
			int spx = px - ix;
			int spy = py - iy;

			switch (kind)
			{
			case 1:
				if (((spx + 32) < 0) || (spx - 32 > Display.screenWidth) || ((spy + 32) < 0)
					|| (spy - 32 > Display.screenHeight)) break;

				g.drawImage(LevelMap.getGameState(this.owner).smallHoleImage, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 2:

				if (((spx + 64) < 0) || (spx - 64 > Display.screenWidth) || ((spy + 64) < 0)
					|| (spy - 64 > Display.screenHeight)) break;

				g.drawImage(LevelMap.getGameState(this.owner).mediumHoleImage, spx, spy, Graphics.LEFT
						| Graphics.TOP);

				break;
			case 3:
				if (((spx + 96) < 0) || (spx - 96 > Display.screenWidth) || ((spy + 96) < 0)
						|| (spy - 96 > Display.screenHeight)) break;

				g.drawImage(LevelMap.getGameState(this.owner).largeHoleImage, spx, spy, Graphics.LEFT
						| Graphics.TOP);

				break;

			case 4:
				g.drawImage(LevelMap.getGameState(this.owner).theme1Object1Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 5:
				g.drawImage(LevelMap.getGameState(this.owner).theme2Object1Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 6:
				g.drawImage(LevelMap.getGameState(this.owner).theme3Object1Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 7:
				g.drawImage(LevelMap.getGameState(this.owner).theme4Object1Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 8:
				GameData.girderSprite.drawFrame(g, 0, spx, spy);
				break;
			case 9:
				GameData.girderSprite.drawFrame(g, 1, spx, spy);
				break;
			case 10:
				GameData.girderSprite.drawFrame(g, 2, spx, spy);
				break;
			case 11:
				GameData.girderSprite.drawFrame(g, 3, spx, spy);
				break;
			case 12:
				g.drawImage(LevelMap.getGameState(this.owner).theme5Object1Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 13:
				g.drawImage(LevelMap.getGameState(this.owner).theme1Object2Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 14:
				g.drawImage(LevelMap.getGameState(this.owner).theme2Object2Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 15:
				g.drawImage(LevelMap.getGameState(this.owner).theme3Object2Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 16:
				g.drawImage(LevelMap.getGameState(this.owner).theme4Object2Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;
			case 17:
				g.drawImage(LevelMap.getGameState(this.owner).theme5Object2Image, spx, spy, Graphics.LEFT
						| Graphics.TOP);
				break;

			}
		}

	}
}
