/*
 * Builds one team and manages its turn state: the constructor takes the team and worm names from
 * config.names, marks teams from index 4 up as computer players, places each worm and fills
 * weaponAmmo. Worms go either at fixed mission spawn points or at random spots tested against
 * LevelMap.collisionMap and checkClearance. Bit i of aliveMask stands for element i of worms.
 * After construction, selectNextWorm reads that mask to choose activeWorm and disableWorm clears
 * bits in it. consumeAmmo falls back to config.defaultWeapon when a count hits zero, and
 * updateTotalHealth sums the worms' value fields.
 */
package app.trial;

import java.util.Vector;

public final class WormTeam {
	private Display game;
	private GameData config;
	private int teamIndex;
	public String teamName;
	/**
	 * The constructor sets the low wormCount bits of aliveMask, one per worm still in the turn
	 * rotation.
	 */
	public int colour, wormCount, aliveMask;
	public Vector/* <Actor> */worms;
	public Actor activeWorm;
	public boolean isComputer;
	public int offset;
	public boolean alive;
	public boolean canMove;
	public boolean needsSelection;
	public int activeIndex;
	public byte[] weaponAmmo;
	public byte currentWeapon;
	public Actor pendingWorm;
	public int extraScore, pointsBonus, damageTaken, roundTimer, stateFlags;
	public boolean isDead;
	public byte lastWeapon;
	public int totalHealth;

	/**
	 * Indexed by config.level - 1 to give computer worms their starting health in mission mode, so
	 * it covers levels 1 to 12.
	 */
	public static final int startHealth[] = { 100, 100, 30, 65, 40, 40, 40, 45, 40, 55, 80, 35 };

	/**
	 * Initializes a Team
	 */
	public WormTeam(Display display, GameData config, LevelMap map, int index, int colour, int wormCount) {
		this.game = display;
		this.config = config;
		this.teamIndex = index;
		// config.names holds five entries per team: the team name at index*5 and worm names after
		// it; for team 2 the team name is at 10 and its worms use 11 to 14.
		this.teamName = this.config.names[index * 5];
		this.worms = new Vector();
		this.colour = colour;
		this.wormCount = wormCount;
		this.lastWeapon = -1;
		this.totalHealth = 0;
		this.aliveMask = 0;

		// For example, wormCount 3 gives aliveMask 0b111, which is 7.
		for (int i = 0; i < this.wormCount; i++)
			this.aliveMask = (1 << i | this.aliveMask);

		// Teams with index 4 and above are computer players, with offset counting from 0 again (team 5
		// gets offset 1).
		if (this.teamIndex < 4) {
			this.isComputer = false;
		} else {
			this.isComputer = true;
			offset = this.teamIndex - 4;
		}

		int remainderX = 0, remainderY = 0, cellX = 0;

		for (int n = 0; n < this.wormCount; n++) {
			boolean validPosition = false;
			int attempts = 0;

			// Mission mode always ends this loop on the first pass; random placement repeats until
			// a spot passes the checks below.
			while (!validPosition) {
				attempts++;

				int fixedX, fixedY;
				if (config.missionMode) {
					switch (n) {
					case 0:
						if (this.isComputer) {
							fixedX = 512;
							fixedY = 248;
						} else {
							fixedX = 64;
							fixedY = 150;
						}
						break;
					case 1:
						if (isComputer) {
							// Level 11 uses its own spawn points for the second and third worm of
							// a computer team.
							if (config.level - 1 == 10) {
								fixedX = 528;
								fixedY = 248;
							} else {
								fixedX = 640;
								fixedY = 216;
							}

						} else {
							fixedX = 64;
							fixedY = 150;
						}
						break;
					case 2:
						if (isComputer) {
							if (config.level - 1 == 10) {
								fixedX = 544;
								fixedY = 248;
							} else {
								fixedX = 672;
								fixedY = 184;
							}
						} else {
							fixedX = 64;
							fixedY = 150;
						}
						break;
					default:
						fixedX = this.config.random(20, 748);
						fixedY = this.config.random(20, 364);

						break;
					}
				} else {
					fixedX = this.config.random(20, 728);
					fixedY = this.config.random(20, 344);
				}

				if (config.missionMode) {
					Actor worm;
					if (this.isComputer)
						worm = new Actor(game, this.config, this.config.names[teamIndex * 5 + 1 + n], this.colour, fixedX,
								fixedY, startHealth[config.level - 1], (byte) 0);
					else
						worm = new Actor(game, this.config, this.config.names[teamIndex * 5 + 1 + n], this.colour, fixedX,
								fixedY, 100, (byte) 0);
					this.worms.addElement(worm);
					validPosition = true;

				} else {
					// Odd coordinates are rounded up to even, so 101 becomes 102, so that the
					// shift by one lands exactly on a half-resolution cell.
					if ((remainderX = fixedX % 2) == 1) {
						fixedX += 2 - remainderX;
					}
					if ((remainderY = fixedY % 2) == 1) {
						fixedY += 2 - remainderY;
					}
					// occupancy is kept at half resolution, 32 cells packed per int
					cellX = fixedX >> 1;
					int row = fixedY >> 1;
					int column = cellX / 32;
					// Worked example: fixedX 102 gives cellX 51, column 1 and bit 19.
					int bit = cellX - column * 32;

					// The spot needs an empty cell with a solid cell directly below it, so the
					// worm stands on ground; the bounds check uses row + 1 because that row is
					// read next.
					boolean isFreeCell = LevelMap.inBounds(column, row + 1, bit)
							&& (LevelMap.collisionMap[row][column] & 1 << bit) != 1 << bit;

					if (isFreeCell && (LevelMap.collisionMap[row + 1][column] & 1 << bit) == 1 << bit) {
						boolean stablePosition = false;
						// From the hundredth attempt on, checkClearance is skipped, so any free
						// cell with ground beneath ends the search.
						if (attempts >= 100) {
							System.out.println("Worm Placed After 100 Attempts: " + fixedX + "/" + fixedY);
							stablePosition = true;
						} else if (game.gameData.levelMap.checkClearance((short) fixedX, (short) fixedY, (byte) 0)) {
							stablePosition = true;
							System.out.println("Worm Placed: " + fixedX + "/" + fixedY);

						}

						if (stablePosition) {
							Actor worm = new Actor(game, this.config, this.config.names[teamIndex * 5 + 1 + n],
									this.colour, fixedX, fixedY,
									100 + 50 * this.config.difficulty, (byte) 0);
							this.worms.addElement(worm);
							validPosition = true;
						}
					}
				}
			}
		}

		this.activeIndex = 0;
		this.needsSelection = true;
		this.alive = true;
		this.canMove = true;
		// A count of -1 is never decremented or treated as empty by consumeAmmo, so those weapons
		// never run out.
		this.weaponAmmo = new byte[49];
		for (int weapon = 0; weapon < 49; weapon++)
			weaponAmmo[weapon] = 0;

		if (config.missionMode) {
			switch (config.level - 1) {
			case 0:
				weaponAmmo[2] = -1;
				break;

			case 1:
				weaponAmmo[43] = -1;
				break;

			case 2:
				weaponAmmo[43] = -1;
				weaponAmmo[40] = -1;
				break;

			case 3:
				weaponAmmo[43] = -1;
				weaponAmmo[39] = -1;
				break;

			case 4:
				weaponAmmo[7] = -1;
				break;

			case 5:
				weaponAmmo[7] = -1;
				break;

			case 6:
				weaponAmmo[9] = -1;
				break;

			case 7:
				weaponAmmo[26] = -1;
				break;

			case 8:
				weaponAmmo[14] = -1;
				weaponAmmo[15] = -1;
				break;

			case 9:
				weaponAmmo[17] = -1;
				break;

			case 10:
				weaponAmmo[18] = -1;
				break;

			case 11:
				weaponAmmo[28] = -1;
				break;
			}

			config.defaultWeapon = 47;
			currentWeapon = config.defaultWeapon;
		}

		else {
			// Each gridValues row fills one weapon slot, using its first column.
			weaponAmmo[14] = config.gridValues[0][0];
			weaponAmmo[7] = config.gridValues[1][0];
			weaponAmmo[2] = config.gridValues[2][0];
			weaponAmmo[9] = config.gridValues[3][0];
			weaponAmmo[26] = config.gridValues[4][0];
			weaponAmmo[43] = config.gridValues[5][0];
			weaponAmmo[15] = config.gridValues[6][0];
			weaponAmmo[17] = config.gridValues[7][0];
			weaponAmmo[18] = config.gridValues[8][0];
			weaponAmmo[28] = config.gridValues[9][0];
			weaponAmmo[39] = config.gridValues[10][0];
			weaponAmmo[40] = config.gridValues[11][0];
			weaponAmmo[21] = config.gridValues[12][0];
			weaponAmmo[0] = config.gridValues[13][0];
			currentWeapon = 7;
			config.defaultWeapon = currentWeapon;
		}
	}

	/**
	 * Only positive counts are decremented; a slot that reaches zero switches the team back to the
	 * default weapon.
	 */
	public final void consumeAmmo() {
		if (weaponAmmo[currentWeapon] > 0)
			weaponAmmo[currentWeapon]--;
		if (weaponAmmo[currentWeapon] == 0)
			currentWeapon = config.defaultWeapon;
	}

	/**
	 * Counts colours only among teams that have at least one worm; colour must lie in 0 to 3 to
	 * index counts, and any other team sharing this colour makes the result false.
	 */
	public final boolean isColourUnique() {
		int[] counts = new int[4];

		for (int i = 0; i < config.teamCount; i++) {
			if (config.teams[i].wormCount > 0)
				counts[config.teams[i].colour]++;
		}

		if (counts[colour] > 1)
			return false;
		return true;
	}

	/**
	 * The first call selects the worm at activeIndex and returns if worm 0 is alive. Otherwise it
	 * searches forward with wraparound after index 3, stopping after eight steps. For example,
	 * activeIndex 1 with mask 0b1001 skips 2 and picks 3. With no bits set, activeWorm stays as it
	 * was.
	 */
	public final void selectNextWorm() {
		int i = 0;
		if (needsSelection) {
			activeWorm = ((Actor) worms.elementAt(activeIndex));
			activeWorm.flags |= 0x4000;
			needsSelection = false;
			if ((aliveMask & 1) == 1)
				return;
		}

		i = activeIndex;
		int steps = 0;
		boolean done = false;
		do {
			if (done)
				break;
			if (++i >= 4)
				i = 0;
			if ((aliveMask & 1 << i) == 1 << i) {
				activeIndex = i;
				activeWorm = ((Actor) worms.elementAt(activeIndex));
				activeWorm.flags |= 0x4000;
				done = true;
			}
			if (++steps == 8)
				done = true;
		} while (true);
	}

	/**
	 * Clearing an already cleared bit leaves the mask unchanged.
	 */
	public final void disableWorm(int i) {
		if ((aliveMask & 1 << i) == 1 << i)
			aliveMask = aliveMask & ~(1 << i);
	}

	/**
	 * Adds the value of every worm in worms, including worms already removed from aliveMask.
	 */
	public final void updateTotalHealth() {
		totalHealth = 0;
		for (int i = 0; i < worms.size(); i++) {
			Actor worm = (Actor) (worms.elementAt(i));
			totalHealth = (worm.value + totalHealth);
		}
	}
}
