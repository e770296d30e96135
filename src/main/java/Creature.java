/**
 * Represents one unit on the tile map: the player, other characters, vehicles, pickups, explosives
 * and the fires that explosions leave, with its state kept in the stats bytes and the flags bits.
 * The constructor fills in per-type defaults, and update is the per-tick entry point. update
 * drains health and handles the unit's death, runs a behaviour chosen by stats[8], moves with tile
 * collision, steps the unit's scripted action, and re-links the unit into the occupancy chain of
 * the tile it ends on. canReach, findTarget and checkCollisions pick targets and steer, and attack
 * applies the damage. spawnAt turns a tile into fire. All of these share the tile map, the unit
 * array and the random seed held by game.
 */
public class Creature
{
	public byte stats[]; // 0: index, 1: weapon, 3: stun delay, 4: action index, 5: unit type, 6: speed, 7: heading
	public Creature target;
	/**
	 * x and y are fixed point with 8 fractional bits, so x >> 8 is the tile column. Bits 24 to 31
	 * of flags link to the next unit on the same tile, stored as unit index + 1.
	 */
	public int x, y, timer, frame, flags, health;
	
	private final GameScreen game;
	
	/**
	 * stats[8] starts at 2, the state that update treats as idle. target = this means the unit has
	 * no target.
	 */
	public Creature(GameScreen game, int tileX, int tileY, int typeBits, int action, int speed, int spare, int id)
	{
		this.game = game;
		stats = new byte[10];
		target = null;
		timer = 0;
		frame = 4;
		health = 200;
		
		flags = 0;
		// The top three bits of typeBits become flags 0x2000, 0x4000 and 0x8000, and the low five
		// bits select the unit type.
		if ((typeBits & 0x40) != 0)
			flags |= 0x2000;
		if ((typeBits & 0x80) != 0)
			flags |= 0x4000;
		if ((typeBits & 0x20) != 0)
			flags |= 0x8000;
		
		int type = typeBits & 0x1F;
		stats[8] = 2;
		timer = (game.randomSeed >> 8) & 0xFF;

		// Adding 128 places the unit at the centre of its tile. For example, tile 5 gives 5 * 256
		// + 128 = 1408.
		x = (tileX << 8) + 128;
		y = (tileY << 8) + 128;
		timer = (game.randomSeed >> 17) & 0x7F;
		// Advances the shared seed once per constructed unit, so units with a speed get different
		// starting headings from bits 0 to 2.
		game.randomSeed = game.randomSeed * -1644122275 - 1644122275;
		if (speed > 0)
			stats[7] = (byte) (game.randomSeed & 7);
		else
			stats[7] = 7;
		stats[5] = (byte) type;
		
		// In the per-type blocks, flag 2 makes the unit block movement, flag 4 enables directional
		// frames, and flag 1 keeps update from running any behaviour or movement.
		if (type == 6)
		{
			frame = 20;
			flags |= 6;
			// Registers itself as game.player, which attack, update and runAction all compare
			// against.
			game.player = this;
			health = 8000;
			stats[1] = game.playerWeapon;
		}
		
		if (type == 3)
		{
			frame = 76;
			flags |= 6;
			stats[1] = 1;
		}
		
		if (type == 2)
		{
			frame = 36;
			flags |= 6;
		}
		
		if (type == 4)
		{
			frame = 52;
			flags |= 6;
			stats[1] = 0;
			health = 300;
		}

		if (type == 7)
		{
			frame = 94;
			flags |= 2;
			health = 1000;
			stats[1] = 3;
		}

		if (type == 9)
		{
			frame = 92;
			flags |= 2;
		}
		
		if (type == 8)
		{
			frame = 109;
			flags |= 1;
		}
		
		if (type == 10)
		{
			frame = 101;
			flags |= 0x1001;
		}
		
		if (type == 1)
		{
			frame = 3;
			flags |= 2;
			health = 425;
		}
			
		if (type == 11)
		{
			health = 260;
			frame = 108;
			flags |= 3;
		}
		
		if (type == 12)
		{
			health = 55;
			frame = 107;
			flags |= 3;
		}
		
		if (type == 13)
		{
			health = 55;
			frame = 107;
			flags |= 3;
		}
			
		target = this;
		stats[0] = (byte) id;
		stats[6] = (byte) speed;
		stats[4] = (byte) action;
	}
	
	/**
	 * Scans only the block of units from reservedUnitCount to reservedUnitCount + lampCount,
	 * capped at unitCount. It lets canReach record the nearest candidate in target and stats[9].
	 * It returns true if any candidate was in range and in front.
	 */
	public boolean findTarget()
	{
		Creature u;

		boolean found = false;
		// 122 is a sentinel above any distance canReach accepts, since that distance is under 30,
		// so the first reachable candidate always wins.
		stats[9] = 122;
		int end = game.reservedUnitCount + game.lampCount;
		if (end > game.unitCount)
			end = game.unitCount;
		for (int idx = game.reservedUnitCount; idx < end; idx++)
		{
			u = game.units[idx];
			byte otherType = u.stats[5];
			if ((u.stats[8] == 3 || otherType == 6 || otherType == 13) && canReach(u))
				found = true;
		}
		return found;
	}
	
	/**
	 * Returns true when u is within squared distance 30 and in the front half of the heading,
	 * whether or not the path is clear. The clear path only decides whether this unit steers
	 * toward and closes on its current target. The nearest such unit is stored as target, with its
	 * distance in stats[9].
	 */
	public boolean canReach(Creature u)
	{
		int deltaX = (u.x - x) >> 4;
		int deltaY = (u.y - y) >> 4;
		// The deltas are taken in 1/16 tiles and the sum of squares is shifted by 8, giving
		// squared tile distance. For example, 3 tiles apart gives dx = 768, 768 >> 4 = 48, 48 * 48
		// = 2304, and 2304 >> 8 = 9.
		int distance = (deltaX * deltaX + deltaY * deltaY) >> 8;
		if (distance < 30)
		{
			// A positive dot product with the heading's offset vector means u lies ahead of this
			// unit.
			if (deltaX * game.directionOffsets[stats[7] & 7][0] + deltaY * game.directionOffsets[stats[7] & 7][1] > 0)
			{
				boolean canReach = true;
				int steps;
				// One probe is taken per half tile along the larger axis. A zero or negative count
				// is flipped to stay positive: -6 becomes 7, and 0 becomes 1.
				if (deltaX * deltaX > deltaY * deltaY)
				{
					steps = deltaX >> 3;
				}
				else
				{
					steps = deltaY >> 3;
				}
				if (steps <= 0)
				{
					steps = -steps + 1;
				}
				int stepX = deltaX / steps;
				int stepY = deltaY / steps;
				int probeX = (x >> 4);
				int probeY = (y >> 4);
				for (int i = 0; i < steps; i++)
				{
					probeX += stepX;
					probeY += stepY;
					// Tile map indices are offset from unit coordinates by row + 1 and column - 1.
					// A nonzero obstacle field (0x7c0) blocks the line.
					if ((game.tileMap[1 + (probeY >> 4)][-1 + (probeX >> 4)] & 0x7c0) != 0)
					{
						canReach = false;
						break;
					}
				}
				// Moves at speed 20 while farther than 7 and backs off at -10 when closer. It
				// turns one step toward u, and when already aligned and close, or for type 7, it
				// sets 0x100, which update uses as the cue to attack.
				if (u == target && canReach)
				{
					if (distance > 7)
					{
						stats[6] = 20;
					}
					else
					{
						stats[6] = -10;
					}
					// Addition binds tighter than &, so this indexes (heading + 1) mod 8. The
					// cross product's sign tells which side of the neighbouring direction u lies
					// on.
					if (deltaX * game.directionOffsets[1 + stats[7] & 7][1] - deltaY * game.directionOffsets[1 + stats[7] & 7][0] < 0)
					{
						stats[7]++;
					}
					else if (deltaX * game.directionOffsets[-1 + stats[7] & 7][1] - deltaY * game.directionOffsets[-1 + stats[7] & 7][0] > 0)
					{
						stats[7]--;
					}
					else if (distance < 16 || stats[5] == 7)
					{
						flags |= 0x100;
					}
				}
				if (distance < stats[9])
				{
					stats[9] = (byte) distance;
					target = u;
				}
				return true;
			}
			else if (stats[6] < 0)
			{
				stats[6] = 30;
			}
			if (stats[3] > 0)
			{
				stats[7] -= 2;
			}
		}
		return false;
	}

	/**
	 * Runs for the player. It clears and re-marks which units are in clear view (0x20000), lets
	 * the action key alert nearby idle units, collects pickups within distance 2, and picks the
	 * nearest unit inside the heading's cone as target, marking it with 0x80. It always returns
	 * false.
	 */
	public boolean checkCollisions()
	{
		Creature other;

		// Outside state 2 the previous target loses its 0x80 mark and the search restarts from the
		// 122 sentinel.
		if (stats[8] != 2)
		{
			target.flags &= ~0x80;
			target = this;
			stats[9] = 122;
		}
		for (int idx = 0; idx < game.unitCount; idx++)
		{
			other = game.units[idx];
			other.flags &= ~0x20000;
			if (other != this)
			{
				int deltaX = (other.x - x) >> 4;
				int deltaY = (other.y - y) >> 4;
				int distance = (deltaX * deltaX + deltaY * deltaY) >> 8;
				if (distance < 30)
				{
					// Pressing key 0x20 near an idle unit without flag 0x2000 switches it to state
					// 3.
					if ((game.newKeys & 0x20) != 0 && other.stats[8] == 2
						&& (other.flags & 0x2000) == 0)
					{
						other.stats[8] = 3;
					}
					if (distance < 2)
					{
						switch (other.stats[5])
						{
						// A type 8 pickup heals 1600, capped at 8000. For example, 7000 becomes
						// 8600 and is clamped to 8000. It also clears burning, and the pickup is
						// only consumed when health is below 8000.
						case 8:
							if (health < 8000)
							{
								game.redraw = true;
								health += 1600;
								flags &= ~0x400;
								if (health > 8000)
									health = 8000;
								game.removeUnit(other);
								SoundManager.playTrack(1);
							}
							break;
						// A type 10 pickup shows the message numbered by its stats[4], pauses
						// input for one second and plays a sound.
						case 10:
							game.setViewport(game.screenWidth - 20, game.viewHeight - 20);
							game.redraw = true;
							game.wrapText(GameMIDlet.getSecondaryString(other.stats[4] - 1));
							game.gameState = 2;
							game.pressedKeys = 0;
							game.newKeys = 0;
							game.removeUnit(other);
							game.nextTickTime = game.currentTime + 1000L;
							SoundManager.playTrack(1);
							break;
						}
					}
					if (deltaX * game.directionOffsets[stats[7] & 7][0] + deltaY * game.directionOffsets[stats[7] & 7][1] > 0)
					{
						boolean hasClearPath = true;
						int steps = 0;
						if (deltaX * deltaX > deltaY * deltaY)
						{
							steps = deltaX >> 3;
						}
						else
						{
							steps = deltaY >> 3;
						}
						if (steps <= 0)
						{
							steps = -steps + 1;
						}
						int stepX = deltaX / steps;
						int stepY = deltaY / steps;
						int probeX = (x >> 4);
						int probeY = (y >> 4);
						for (int k = 0; k < steps; k++)
						{
							probeX += stepX;
							probeY += stepY;
							if ((game.tileMap[1 + (probeY >> 4)][-1 + (probeX >> 4)] & 0x7c0) != 0)
							{
								hasClearPath = false;
							}
						}
						if (hasClearPath)
						{
							other.flags |= 0x20000;
							// A candidate must be solid and lack 0x2000, and it must lie between
							// the two neighbouring headings no farther than the current best.
							// Types 9 and 2 are taken only when the current target is already one
							// of them or there is none.
							if ((other.flags & 2) != 0 && (other.flags & 0x2000) == 0
								&& stats[8] != 2
								&& deltaX * game.directionOffsets[1 + stats[7] & 7][1] - deltaY * game.directionOffsets[1 + stats[7] & 7][0] >= 0
								&& deltaX * game.directionOffsets[-1 + stats[7] & 7][1] - deltaY * game.directionOffsets[-1 + stats[7] & 7][0] <= 0
								&& distance < stats[9] + 1
								&& (other.stats[5] != 9 && other.stats[5] != 2 || target.stats[5] == 9
									|| target.stats[5] == 2 || target == this))
							{
								target = other;
								stats[9] = (byte) distance;
							}
						}
					}
				}
			}
		}
		if (stats[8] != 2 && target != this)
		{
			target.flags |= 0x80;
		}
		return false;
	}
	
	/**
	 * Runs for any unit other than the player, and for the player only while key 0x20 is newly
	 * pressed. Damage is scaled by the distance stored in stats[9] and applied to target.
	 */
	public void attack()
	{
		if (game.player != this || (game.newKeys & 0x20) != 0)
		{
			int range = 16;
			Creature target = this.target;
			// A weapon entry packs the rate in bits 8 to 15 and the base damage in bits 16 to 23,
			// and the damage is multiplied by 4. For example, a damage byte of 10 gives 40.
			int weapon = game.weapons[stats[1]];
			int rate = (weapon >> 8) & 255;
			int damage = ((weapon >> 16) & 255) << 2;
			int halfRate = rate >> 1;
			flags &= ~0x100;
			if (this.target != this)
			{
				// With range 16, a distance under 5 doubles the damage and earns the player a
				// bonus, under 10 leaves it unchanged, and 10 or more halves it. For example, 40
				// at distance 3 deals 80.
				if (stats[9] < range / 3)
				{
					if (this == game.player)
					{
						game.score += game.closeShotBonus;
					}
					damage *= 2;
				}
				else if (stats[9] < (range * 2) / 3)
				{
				}
				else
				{
					damage >>= 1;
				}

				if (damage > 0)
				{
					target.health -= damage;
					// Stuns the target for 3 counts only if it is not already stunned, so repeated
					// hits do not extend the stun.
					if (target.stats[3] == 0)
						target.stats[3] = 3;
					if (target.health < 0)
						stats[6] = 0;
				}
			}
			// The cooldown shortens as the rate rises. For example, a rate of 8 gives timer = 10 -
			// 4 = 6.
			timer = 10 - halfRate;
			if (stats[5] == 4)
				frame = 68;
			if (stats[5] == 7)
				frame = 94;
			// Unless stats[1] is 2, the key bit is cleared so the player must press again for each
			// shot.
			if (game.player == this && stats[1] != 2)
			{
				game.pressedKeys &= ~0x20;
				game.newKeys &= ~0x20;
			}
			flags |= 0x200;
			SoundManager.playTrack(0);
		}
	}

	/**
	 * Decodes the packed 64-bit instruction: tx in bits 0 to 7, ty in 8 to 15, range in 16 to 23,
	 * next index in 24 to 31, arg2 in 32 to 39, arg3 in 40 to 47 and op in 48 to 55. If this unit
	 * is within range of (tx, ty), it runs the op and advances stats[4] to next.
	 */
	public void runAction(int index)
	{
		long inst = game.actions[index];
		int range = (int) (inst >> 16) & 0xFF;
		int op = (int) (inst >> 48) & 0xFF;
		int arg2 = (int) (inst >> 32) & 0xFF;
		int arg3 = (int) (inst >> 40) & 0xFF;
		int next = (int) (inst >> 24) & 0xFF;
		int tx = (int) inst & 0xFF;
		int ty = (int) (inst >> 8) & 0xFF;

		// Fetch absolute tile coordinates
		switch (op)
		{
		// Op 18 falls through so that, like ops 6 and 10, it uses unit arg2's tile as the trigger
		// position.
		case 18:
			game.units[arg2].flags |= 0x10000;
		case 6:
		case 10:
			tx = game.units[arg2].x >>> 8;
			ty = game.units[arg2].y >>> 8;
			break;
		// Op 13 runs two instructions in turn and returns without touching stats[4], so the script
		// stays on it.
		case 13:
			runAction(arg2);
			runAction(arg3);
			return;
		}

		// rx and ry use the same offsets as tile map indexing. The op fires when range squared
		// exceeds the squared offset. For example, range 3 with rx = ry = 2 gives 9 > 8, so it
		// fires.
		int rx = tx - ((x >> 8) - 1);
		int ry = ty - ((y >> 8) + 1);

		// Instruction executed from proximity
		if (range * range > rx * rx + ry * ry)
		{
			switch (op)
			{
			case 1: // Show message
				game.gameState = 2;
				game.setViewport(game.screenWidth - 20, game.viewHeight - 20);
				game.wrapText(GameMIDlet.getSecondaryString(arg2 - 1));
				game.pressedKeys = 0;
				game.newKeys = 0;
				game.nextTickTime = game.currentTime + 1000L;
				game.redraw = true;
				break;
			case 2:
				game.missionFlags |= 0x1;
				break;
			case 3:
				game.missionFlags &= ~0x1;
				break;
			case 4:
				// Clears bit 30 and the obstacle field, sets bit 31, and appends the coordinates
				// to objectFlags, two 16-bit entries per int. For example, objectCount 3 writes
				// the upper half of index 1.
				game.tileMap[arg3][arg2] &= 0xbffff83f;
				game.tileMap[arg3][arg2] |= 0x80000000;
				game.objectFlags[game.objectCount >> 1] |= (arg2 | (arg3 << 8)) << ((game.objectCount & 1) * 16);
				game.objectCount++;
				break;
			case 5:
				// Sets bit 30 and a nonzero obstacle field, which the line-of-sight probes treat
				// as blocking.
				game.tileMap[arg3][arg2] &= 0x3ffff83f;
				game.tileMap[arg3][arg2] |= 0x40000540;
				break;
			case 7:
				game.gameState = 11;
				break;
			case 16:
				game.missionFlags |= 128;
				break;
			case 17:
				game.missionFlags &= ~128;
				break;
			case 64:
				game.missionFlags |= 64;
				break;
			case 32:
				game.missionFlags |= 32;
				break;
			// Returns before stats[4] advances, so the script waits here until unit arg2 reaches
			// state 1.
			case 10:
				if (game.units[arg2].stats[8] != 1)
					return;
				break;
			case 18: // Show message and clear the unit's trigger flag
				game.units[arg2].flags &= ~0x10000;
				game.gameState = 2;
				game.setViewport(game.screenWidth - 20, game.viewHeight - 20);
				game.wrapText(GameMIDlet.getSecondaryString(arg3 - 1));
				game.pressedKeys = 0;
				game.newKeys = 0;
				game.redraw = true;
				game.nextTickTime = game.currentTime + 1000L;
				break;
			case 14:
				game.gameState = 12;
				break;
			case 15:
			{
				int bestDist2 = 0;
				int bestIdx = 0;
				// Once the countdown is below zero, it picks the reserved type-3 unit in state 1
				// farthest from the player. bestIdx 0 doubles as "none found".
				if (game.countdown < 0)
				{
					for (int i = 0; i < game.reservedUnitCount; i++)
					{
						if (game.units[i].stats[5] == 3
							&& game.units[i].stats[8] == 1)
						{
							int deltaX = ((game.units[i].x - game.player.x) >> 8);
							int deltaY = ((game.units[i].y - game.player.y) >> 8);
							int dist2 = deltaX * deltaX + deltaY * deltaY;
							if (dist2 > bestDist2)
							{
								bestDist2 = dist2;
								bestIdx = i;
							}
						}
					}
					// The unit respawns only if the destination tile has no occupant. Its old
					// tile's occupancy is cleared first.
					if (bestIdx != 0 && ((game.tileMap[arg3][arg2] >> 11) & 127) == 0)
					{
						Creature u = game.units[bestIdx];
						u.health = 200;
						u.stats[8] = 2;
						u.stats[6] = 30;
						game.tileMap[1 + (u.y >> 8)][-1 + (u.x >> 8)] &= ~0x3F800;
						u.x = (arg2 << 8) - 127;
						u.y = (arg3 << 8) - 127;
						u.flags = 6;
						// The delay shrinks by 10 per respawn while above 10. For example, 35
						// becomes 25, then 15, then 5, and stays at 5.
						game.countdown = game.respawnDelay;
						if (game.respawnDelay > 10)
							game.respawnDelay -= 10;
					}
				}
				break;
			}
			default:
			}

			stats[4] = (byte) next;
		}
		else if (stats[8] == 2 && stats[5] != 6)
		{
			// Out of range: turn an idle unit toward the tile
			if ((rx * game.directionOffsets[stats[7] & 7][0] + ry * game.directionOffsets[stats[7] & 7][1]) > 0)
			{
				// An idle non-player unit outside the range turns toward the tile when it is
				// ahead. Otherwise it spins one way or the other according to timer bit 64.
				if ((rx * game.directionOffsets[1 + stats[7] & 7][1] - ry * game.directionOffsets[1 + stats[7] & 7][0]) < 0)
					stats[7]++;
				else if ((rx * game.directionOffsets[-1 + stats[7] & 7][1] - ry * game.directionOffsets[-1 + stats[7] & 7][0]) > 0)
					stats[7]--;
			}
			else if ((timer & 64) == 0)
			{
				stats[7]++;
			}
			else
			{
				stats[7]--;
			}
		}
	}

	/**
	 * Runs one tick for this unit. It is applied in the order occupancy release, damage over time,
	 * death, stun, state behaviour, movement, script, frame and occupancy relink. Returns early
	 * when the unit removes itself.
	 */
	public void update()
	{
		timer++;
		int x = this.x;
		int y = this.y;
		int col = (x >> 8) - 1;
		int row = (y >> 8) + 1;
		byte type = stats[5];
		byte id = stats[0];
		byte state = stats[8];
		// Advances the shared seed every tick. Case 5 reads bit 16 of it to choose a turn
		// direction.
		game.randomSeed = game.randomSeed * -1644122275 - 1644122275;
		int tile = game.tileMap[row][col];
		int occupant = ((tile >> 11) & 127) - 1;
		// The stored occupant is index + 1, so this releases the tile when it holds this unit or a
		// higher-indexed one. Type 1 also covers three more tiles below and to the left.
		if (occupant >= id)
		{
			game.tileMap[row][col] &= ~0x3F800;
			if (type == 1)
			{
				game.tileMap[row + 1][col] &= ~0x3F800;
				game.tileMap[row + 2][col] &= ~0x3F800;
				game.tileMap[row + 1][col - 1] &= ~0x3F800;
			}
		}

		// Flag 0x400 marks burning and drains 1 health per tick, or 21 for type 7.
		if ((flags & 0x400) != 0)
		{
			health--;
			if (type == 7)
				health -= 20;
		}
		// The first tick below zero health switches to state 1. The score and counters depend on
		// the type.
		if (health < 0 && state != 1)
		{
			stats[8] = 1;
			timer = 0;
			switch (type)
			{
			// Type 1 spreads fire over ten tiles in a cross and diamond around itself and is
			// removed at once.
			case 1:
				game.score += game.carPoints;
				spawnAt(this.x, this.y);
				spawnAt(this.x, this.y + 256);
				spawnAt(this.x, this.y - 256);
				spawnAt(this.x + 256, this.y);
				spawnAt(this.x - 256, this.y);
				spawnAt(this.x, this.y + 512);
				spawnAt(this.x + 256, this.y + 256);
				spawnAt(this.x - 256, this.y + 256);
				spawnAt(this.x + 256, this.y - 256);
				spawnAt(this.x - 256, this.y - 256);
				game.removeUnit(this);
				SoundManager.playTrack(2);
				return;
			case 2:
			case 9:
				game.score += game.civilianPoints;
				game.missionFlags |= 32;
				break;
			case 3:
				game.gangstersKilled++;
				game.score += game.gangsterPoints;
				break;
			case 4:
				game.copsKilled++;
				game.score += game.copPoints;
				game.missionFlags |= 32;
				break;
			case 7:
				game.score += game.bossPoints;
				game.bossesKilled++;
				SoundManager.playTrack(3);
				break;
			case 11:
				spawnAt(this.x, this.y);
				game.removeUnit(this);
				SoundManager.playTrack(2);
				return;
			case 12:
			case 13:
				game.explosivesDestroyed++;
				game.score += game.explosivePoints;
				spawnAt(this.x, this.y);
				spawnAt(this.x, this.y + 256);
				spawnAt(this.x, this.y - 256);
				spawnAt(this.x + 256, this.y);
				spawnAt(this.x - 256, this.y);
				spawnAt(this.x + 256, this.y + 256);
				spawnAt(this.x + 256, this.y - 256);
				spawnAt(this.x - 256, this.y + 256);
				spawnAt(this.x - 256, this.y - 256);
				game.removeUnit(this);
				SoundManager.playTrack(2);
				return;
			}
		}
		// A stun counts down on odd ticks and pushes units other than the player into state 3.
		// Type 2 gets timer 4 there, so it reaches the flee switch after timer > 10 sooner.
		if (stats[3] > 0)
		{
			if ((timer & 1) != 0)
			{
				stats[3]--;
				if (state != 3 && state != 1 && type != 6)
				{
					stats[8] = 3;
					timer = 0;

					if (type == 2)
						timer = 4;
				}
			}
		}
		if ((flags & 1) == 0)
		{
			byte step = stats[6];
			if (type == 6)
			{
				// The player takes 10 damage per tick while standing on a tile whose occupant has
				// flag 2048, which fires have.
				if (occupant >= 0 && game.units[occupant] != null
					&& (game.units[occupant].flags & 2048) != 0)
				{
					health -= 10;
				}
				// Bits 24 to 28 of the tile give the room number. Bit 31 in a nonzero room
				// switches the display from enemies to targets.
				game.currentRoom = (tile >> 24) & 31;
				game.showEnemies = true;
				if (game.currentRoom > 0)
				{
					if ((tile & 0x80000000) != 0)
					{
						game.showEnemies = false;
						game.showTargets = true;
					}
					else
					{
						game.showTargets = false;
					}
				}
			}
			switch (state)
			{
			case 1:
				stats[7] = 7;
				stats[6] = 0;
				frame = 96;
				if (type == 11)
				{
					// Fires flicker between frames 99 and 100 and hurt a player on their tile by
					// 25 per tick. spawnAt starts their timer at 200 to 263, so they last 38 to
					// 101 ticks before being removed.
					frame = 99 + (timer & 1);
					flags |= 2048;
					if (occupant >= 0 && game.units[occupant] != null
						&& game.units[occupant].stats[5] == 6)
					{
						game.units[occupant].health -= 25;
					}
					if (timer > 300)
					{
						game.removeUnit(this);
						return;
					}
				}
				else if (type == 6)
				{
					// Thirty ticks after the player enters state 1, the game moves to state 11 on
					// level 8 and to state 12 otherwise.
					if (timer > 30)
					{
						if (game.levelNumber == 8)
						{
							game.gameState = 11;
						} else {
							game.gameState = 12;
						}
					}
				}
				flags &= ~2;
				break;
			case 2:
				switch (type)
				{
				case 6:
					frame = 4;
					if ((timer & 2) == 0)
						checkCollisions();
					break;
				// Type 1 moves only vertically, undoing any step off a tile whose type is 7. It
				// wraps past tile 60 to y = 512 and below 512 to y = 15360.
				case 1:
					this.y -= step;
					if ((game.tileMap[1 + (this.y >> 8)][-1 + (this.x >> 8)] & 63) != 7)
						this.y += step;
					if ((this.y >> 8) > 60)
						this.y = 512;
					if (this.y < 512)
						this.y = 15360;
					break;
				case 2:
					frame = 36;
					break;
				case 3:
					frame = 76;
					break;
				case 4:
					frame = 52;
					break;
				case 7:
					frame = 94;
					step = 0;
					break;
				case 9:
					if ((timer & 64) == 0)
						frame = 92;
					else
						frame = 93;
					break;
				}
				if (type == 7 || type == 3 || type == 4)
				{
					// Type 3 checks the lamp block once every 32 ticks and the player every 8
					// ticks. Type 4 engages only if the player is in state 3 or mission flag 32 is
					// set.
					if ((timer & 31) == 18 && type == 3 && game.lampCount > 0)
					{
						if (findTarget() && (flags & 0x2000) == 0)
						{
							stats[8] = 3;
							timer = 1;
						}
					}
					else if ((timer & 7) == 5 && (flags & 0x2000) == 0)
					{
						if ((type == 3 || type == 7) && canReach(game.player))
						{
							target = game.player;
							stats[8] = 3;
							timer = 1;
						}
						else if (type == 4
							&& (game.player.stats[8] == 3 || (game.missionFlags & 32) != 0)
							&& canReach(game.player))
						{
							target = game.player;
							stats[8] = 3;
							timer = 1;
						}
						else
						{
							flags &= ~0x200;
						}
					}
					else
					{
						flags &= ~0x200;
					}
				}
				else if (type == 6)
				{
					target.flags &= ~0x80;
					flags &= ~0x200;
				}
				break;
			// Frames change after timer passes 10. Type 2 switches to state 5.
			case 3:
				if (timer > 10)
				{
					switch (type)
					{
					case 2:
						stats[8] = 5;
						break;
					case 9:
						if ((timer & 64) == 0)
						{
							frame = 92;
						}
						else
						{
							frame = 93;
						}
						break;
					case 4:
						if (step == 0 && (timer & 15) == 0)
						{
							stats[7]++;
						}
						if (timer < 20)
						{
							frame = 68;
							step = 0;
						}
						else
						{
							frame = 52;
						}
						break;
					case 7:
						frame = 95;
						step = 0;
						break;
					case 3:
						if (step == 0 && (timer & 15) == 0)
						{
							stats[7]++;
						}
						frame = 76;
						break;
					case 6:
						frame = 20;
						break;
					}
				}
				// Flag 0x100 comes from canReach when the unit is close and aligned with its
				// target.
				if ((flags & 0x100) != 0 && timer > 10)
				{
					attack();
					flags &= ~0x100;
				}
				if (type != 6)
				{
					// The target is re-chosen every fourth tick. If it stays out of reach past 40
					// ticks the unit turns and stops, and past 60 ticks it returns to state 2 at
					// speed 20.
					if ((timer & 3) == 2 && (flags & 0x2000) == 0)
					{
						Creature target = this.target;
						flags &= ~0x100;
						if ((timer & 15) == 2 && type == 3 && game.lampCount > 0)
						{
							if (!findTarget())
							{
								this.target = target;
							}
						}
						else if ((type == 3 || type == 7) && canReach(game.player))
						{
							// Chase player while aggro'd
							this.target = game.player;
						}
						else if (type == 4 && ((game.player.stats[8] == 3) || (game.missionFlags & 32) != 0)
							&& canReach(game.player))
						{
							this.target = game.player;
						}
						else
						{
							this.target = this;
						}

						if (!canReach(this.target) && timer > 40)
						{
							stats[7]--;
							stats[6] = 0;
							if (timer > 60)
							{
								stats[8] = 2;
								timer = 0;
								stats[6] = 20;
							}
						}
					}
				}
				else if ((timer & 2) == 0)
				{
					checkCollisions();
				}
				break;
			// The unit runs at speed 40 and turns on ticks where timer bit 16 is clear, by ±1
			// according to the seed. The player leaves this state after 70 ticks and stops
			// burning.
			case 5:
				stats[6] = 40;
				if ((timer & 16) == 0)
				{
					if ((game.randomSeed & 65536) == 0)
						stats[7]++;
					else
						stats[7]--;
				}
				if (type == 6 && timer > 70)
				{
					stats[8] = 3;
					flags &= ~0x400;
				}
				break;
			}
			// Type 1 moves itself above and type 7 never walks, while the player always runs this
			// movement code, even at zero speed.
			if (step != 0 && type != 1 && type != 7 || type == 6)
			{
				// Each step is the direction offset times speed, halved. The x and y axes are
				// tested separately so a unit can slide along walls.
				int deltaX = game.directionOffsets[stats[7] & 7][0] * step >> 1;
				int deltaY = game.directionOffsets[stats[7] & 7][1] * step >> 1;
				this.x += deltaX;
				int tile1 = game.tileMap[1 + (this.y >> 8)][-1 + (this.x >> 8)];
				if ((tile1 & 0x3FFC0) != 0)
				{
					int obs1 = tile1 >> 6 & 0x1F;
					int occ1 = tile1 >> 11 & 0x7F;
					// A move is blocked by an obstacle field other than 14, or by a solid occupant
					// or a fire occupant, though fires do not stop the player or a unit in state
					// 5. Types 2, 3 and 4 pass through one another.
					if ((obs1 > 0 && obs1 != 14
						|| occ1 > 0 && ((game.units[occ1 - 1].flags & 2) != 0
							|| (game.units[occ1 - 1].flags & 2048) != 0
							&& state != 5 && type != 6))
						&& (type != 3 && type != 4 && type != 2 || occ1 <= 0
							|| game.units[occ1 - 1].stats[5] != 3
							&& game.units[occ1 - 1].stats[5] != 4
							&& game.units[occ1 - 1].stats[5] != 2))
					{
						this.x -= deltaX;
						if (type != 6)
						{
							if ((timer & 32) == 0)
								stats[7]++;
							else
								stats[7]--;
						}
					}
				}
				this.y += deltaY;
				int tile2 = game.tileMap[1 + (this.y >> 8)][-1 + (this.x >> 8)];
				if ((tile2 & 0x3FFC0) != 0)
				{
					int obs2 = tile2 >> 6 & 0x1F;
					int occ2 = tile2 >> 11 & 0x7F;
					if ((obs2 > 0 && obs2 != 14
						|| occ2 > 0 && ((game.units[occ2 - 1].flags & 2) != 0
							|| (game.units[occ2 - 1].flags & 2048) != 0
							&& state != 5 && type != 6))
						&& (type != 3 && type != 4 && type != 2 || occ2 <= 0
							|| game.units[occ2 - 1].stats[5] != 3
							&& game.units[occ2 - 1].stats[5] != 4
							&& game.units[occ2 - 1].stats[5] != 2))
					{
						this.y -= deltaY;
						if (type != 6)
						{
							// Back off and turn around a bit
							if ((timer & 32) == 0)
								stats[7]++;
							else
								stats[7]--;
						}
					}
				}
			}
			// The script advances on even ticks only.
			if ((timer & 1) == 0)
			{
				runAction(stats[4]);
			}
			frame &= 255;
			if ((flags & 4) != 0)
			{
				// (-1 - heading) & 7 equals 7 - heading. For example, heading 2 gives 5. Adding 8
				// selects the alternate walking frame.
				int dirFrame = -1 - stats[7] & 7;
				if (step != 0 && state != 1 && frame != 68)
				{
					if (game.fps < 10)
					{
						if ((game.frameTick & 4) == 0)
							dirFrame += 8;
					}
					else if ((timer & 2) == 0)
					{
						dirFrame += 8;
					}
				}
				frame |= dirFrame << 8;
			}
		}
		// Relinks the unit into the tile it now stands on. The back link is cleared every tick and
		// rebuilt here.
		int col2 = (this.x >> 8) - 1;
		int row2 = (this.y >> 8) + 1;
		int occ = (game.tileMap[row2][col2] >> 11) & 127;
		flags &= 0xFFFFFF; // Clear the back unit ID
		// As at the start of the tick, a stored value above id means this unit or a higher index.
		// Type 1 always overwrites its four tiles.
		if (occ > id || type == 1)
		{
			game.tileMap[row2][col2] &= ~0x3F800;
			if (type == 1)
			{
				game.tileMap[row2 + 1][col2] &= ~0x3F800;
				game.tileMap[row2 + 2][col2] &= ~0x3F800;
				game.tileMap[row2 + 1][col2 - 1] &= ~0x3F800;
			}
			occ = 0;
		}
		if (occ == 0)
		{
			game.tileMap[row2][col2] |= (stats[0] + 1) << 11;
			if (type == 1)
			{
				game.tileMap[row2 + 1][col2] |= (stats[0] + 1) << 11;
				game.tileMap[row2 + 2][col2] |= (stats[0] + 1) << 11;
				game.tileMap[row2 + 1][col2 - 1] |= (stats[0] + 1) << 11;
			}
		}
		else
		{
			// The units sharing a tile form a chain ordered by x - y, with the smallest at the
			// head stored in the tile.
			int diff = this.x - this.y;
			Creature other = game.units[occ - 1];
			if (state != 1 || other.stats[8] != 1 || other.stats[5] != type)
			{
				int otherDiff = other.x - other.y;
				// A smaller x - y makes this unit the new head, with a link to the previous head.
				if (diff < otherDiff)
				{
					flags |= (occ << 24);
					// Claim the tile
					game.tileMap[row2][col2] &= ~0x3F800;
					game.tileMap[row2][col2] |= (id + 1) << 11;
				}
				else
				{
					// Walks the chain until the next unit has an x - y at least this unit's, then
					// splices this unit in after the current one.
					int next = (other.flags >> 24) & 0xFF;
					while (next != 0 && diff > game.units[next - 1].x - game.units[next - 1].y)
					{
						other = game.units[next - 1];
						next = (other.flags >> 24) & 0xFF;
					}
					// Insert into linked list at this position
					flags |= other.flags & 0xFF000000;
					other.flags &= 0xFFFFFF;
					other.flags |= (id + 1) << 24;
				}
			}
		}
	}

	/**
	 * Turns the tile containing (x, y) into fire. It adds a fire unit in state 1, rewrites the
	 * tile, and burns or removes whatever occupied it. Nothing is added once 70 units exist.
	 */
	public void spawnAt(int x, int y)
	{
		game.randomSeed = game.randomSeed * -1644122275 - 1644122275;
		if (game.unitCount >= 70)
			return;
		game.addUnit(12, 12, 11, 0, 0);
		Creature o = game.units[game.unitCount - 1];
		o.flags = 6144;
		o.stats[8] = 1;
		o.frame = 99;
		o.health = -50;
		// The timer is set from 200 to 263 so that the fire expires when update sees it pass 300.
		o.timer = ((game.randomSeed >> 10) & 63) + 200;
		o.x = x;
		o.y = y;
		int col = (x >> 8) - 1;
		int row = (y >> 8) + 1;
		// Records the tile in wallFlags, two 16-bit column and row entries per int, for up to 200
		// tiles, skipping tiles of type 31.
		if (game.wallCount < 200 && (game.tileMap[row][col] & 63) != 31)
		{
			game.wallFlags[game.wallCount >> 1] |= (col | (row << 8)) << ((game.wallCount & 1) * 16);
			game.wallCount++;
		}
		int mapTile = game.tileMap[row][col];
		int occ3 = ((mapTile >> 11) & 127) - 1;
		int tile3 = 30;
		// Replaces the low 11 bits (tile type and obstacle field) with type value 31, which opens
		// the tile. Bit 30 is carried over as bit 31, and the tile is redrawn into the buffer.
		game.tileMap[row][col] &= ~0x7FF;
		if ((mapTile & 0x40000000) != 0)
			game.tileMap[row][col] |= 0x80000000;
		game.tileMap[row][col] |= (tile3 + 1);
		game.drawTile(col, row, game.bufferGraphics);
		if (occ3 < 0)
			return;
		if (game.units[occ3] == null)
			return;
		// A living occupant starts burning, flees in state 5 and loses 50 health. An occupant
		// already in state 1 is removed only if it is another fire.
		if (game.units[occ3].stats[8] != 1)
		{
			game.units[occ3].flags |= 0x400;
			game.units[occ3].stats[8] = 5;
			game.units[occ3].timer = 0;
			game.units[occ3].health -= 50;
		}
		else
		{
			if (game.units[occ3].stats[5] == 11)
			{
				game.removeUnit(game.units[occ3]);
			}
		}
	}
}
