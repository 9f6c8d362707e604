/*
 * Runs the actor world in three passes. updateObjects drops or changes flagged actors and
 * integrates the rest in small sub-steps under gravity, wind and steering forces. drawObjects
 * places each actor on screen, paints the visible ones and copies every non-null actor into
 * sortedObjects. resolveCollisions then tests pairs from that copy and sends touching pairs to
 * handlers chosen by variant and kind, so it sees the actors as of the last drawObjects call. The
 * handlers mostly set flag bits, states, velocity and pendingDamage for later passes to act on.
 */
package app.trial;

import javax.microedition.lcdui.Graphics;

final public class EntityListener {
	private Display canvas;
	private GameData state;
	/**
	 * objects is the master list that updates and additions use; sortedObjects is rebuilt from it,
	 * in list order, by each drawObjects call.
	 */
	public ObjectList objects;
	public ObjectList sortedObjects;
	/**
	 * Number of actors copied into sortedObjects by the last drawObjects; resolveCollisions
	 * returns early when it is below 2.
	 */
	private int sortedCount;
	public static Vec2 gravity;
	public static Vec2 origin = new Vec2(MathUtil.toFixed(0), MathUtil.toFixed(0));
	public static Vec2 wind;
	/**
	 * Shared by the kind 0 and kind 12 distance test in resolveCollisions and by the kind 12
	 * spacing in isClearOf.
	 */
	public static final int proximity = MathUtil.toFixed(40);
	
	public EntityListener(Display canvas, GameData state) {
		this.canvas = canvas;
		this.state = state;
		// These are static fields, so creating another listener resets gravity and wind for every
		// reader of them.
		gravity = new Vec2(MathUtil.toFixed(0), MathUtil.parseFixed("198.1"));
		wind    = new Vec2(MathUtil.toFixed(0), MathUtil.toFixed(0));
		objects = new ObjectList(40, 10);
		sortedObjects = new ObjectList(40, 10);
	}
	
	public final void addObject(Actor object) {
		this.objects.add(object);
	}
	
	public final Actor topObject() {
		// Assumes a non-empty list; the most recently added actor is the last entry.
		return (Actor)objects.get(objects.size - 1);
	}
	
	public final void updateObjects(int dt) {
		Actor object;
		for (int k = 0; k < objects.size; ++k) {
			object = ((Actor)objects.get(k));
			
			if (object == null) {
				continue;
			}
			
			// Disabled objects are removed, except kind 0 which changes state instead
			if ((object.flags & 8) == 8) {
				// 0x800 counts the actor as finished for allDone, and it also keeps the actor out
				// of contact resolution.
				object.flags |= 0x800;
				if (object.kind != 0) {
					// After a removal the next object shifts into slot k, so k steps back to it.
					objects.remove(k--);
					System.gc();
				} else {
					object.setState(5);
				}
				continue;
			}
			
			// Split the time step into sub-steps of about 0.1
			int subSteps = MathUtil.round(MathUtil.divide(dt, MathUtil.parseFixed("0.1"))) + 1;
			// For dt = 0.2 the quotient rounds to 2, giving 3 sub-steps of about 0.067 each; a dt
			// below 0.05 rounds to 0 and still gets one full sub-step.
			int step = dt;
			if (subSteps != 0) {
				step = MathUtil.divide(dt, MathUtil.toFixed(subSteps));
			}
			for (int k2 = 0; k2 < subSteps; k2++) {
				// Forces are cleared and applied again every sub-step, so each sub-step starts
				// from the current flag bits and actor position.
				object.physics.clearForce();
				if ((object.flags & 0x40) != 0x40) {
					object.physics.applyForce(gravity);
				}
				if ((object.flags & 0x20) != 0x20) {
					object.physics.applyForce(origin);
				}
				if ((object.flags & 0x200000) == 0x200000) {
					object.physics.applyForce(wind);
				}
				if ((object.flags & 0x40000) == 0x40000) {
					Vec2 moveForce = new Vec2();
					// Steering pulls toward the GameScreen target with four times the offset: a
					// target 10 units right of the actor gives a force of 40 in x.
					moveForce.x = MathUtil.subtract(MathUtil.toFixed(GameScreen.targetX), object.physics.position.x) << 2;
					moveForce.y = MathUtil.subtract(MathUtil.toFixed(GameScreen.targetY), object.physics.position.y) << 2;
					object.physics.applyForce(moveForce);
				}
				switch (object.kind) {
				case 0:
					// In states 4 and 5 a kind 0 actor loses its horizontal velocity and force, so
					// only vertical motion remains.
					if ((object.state == 5) || (object.state == 4)) {
						object.physics.velocity.x = 0;
						object.physics.force.x = 0;
					}
					object.physics.moveWorm(object, step);
					object.flags &= ~0x100000;
					break;
				case 1:
				case 6:
				case 7:
				case 8:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					// Kinds not listed, such as 2 to 5 and 9 to 11, have forces applied but are
					// not moved by this method.
					object.physics.moveObject(object, step);
					break;
				}
			}
		}
	}
	
	public final void drawObjects(Graphics g, int worldX, int worldY) {
        Actor object;
        
        try {
        	sortedObjects.clear();
        	sortedCount = 0;
	        for (int i = 0; i < objects.size; ++i) {
	            object = ((Actor)objects.get(i));
	            if (object == null) {
	                continue;
	            }
	            
	            // Screen position is the rounded world position minus the frame size and the
	            // camera offset; for example, x 120 with frameWidth 8 and worldX 100 gives screenX
	            // 12.
	            object.screenX = MathUtil.round(object.physics.position.x) - object.frameWidth - worldX;
                object.screenY = MathUtil.round(object.physics.position.y) - object.frameHeight - worldY;
                
                // update runs for every non-null actor on each draw, before the visibility test
                // and whether or not the actor is painted.
                object.update(this);
                
                if (object.sprite != null) {
                    // An actor with a sprite is painted when its cell overlaps the screen; bit
                    // 0x80 paints it even when it is off-screen.
                    if (((object.screenX >= -object.sprite.cellWidth) && (object.screenX <= Display.screenWidth)) &&
                    		((object.screenY >= -object.sprite.cellHeight) && (object.screenY <= Display.screenHeight))) {
                        object.paint(g, Display.screenWidth, Display.screenHeight);
                    } else if ((object.flags & 0x80) == 0x80) {
                    	object.paint(g, Display.screenWidth, Display.screenHeight);
            		}
                } else {
                	// Without a sprite, the bound size takes the place of the cell size in the
                	// same on-screen test.
                	if ((object.screenX >= -object.boundWidth) && (object.screenX <= Display.screenWidth)) {
                        if ((object.screenY >= -object.boundHeight) && (object.screenY <= Display.screenHeight)) {
                        	object.paint(g, Display.screenWidth, Display.screenHeight);
                        }
                    }
                }
                
                // Every non-null actor is copied, painted or not, so contacts are also checked
                // off-screen.
                this.sortedObjects.add(object);
                ++this.sortedCount;
	        }
        } catch (Exception exc) {
	            System.out.println("EXCEPTION IN displayObjects(): " + exc);
        }
	}
	
	/**
	 * True when every actor with bit 0x8000 also has bit 0x800, and it stops at the first that
	 * lacks it; an empty list, or one with no 0x8000 actors, gives true.
	 */
	public final boolean allDone() {
		Actor obj;
		boolean done = true;
		for(int i = 0; i < objects.size; ++i) {
			obj = (Actor)objects.get(i);
			
			if ((obj.flags & 0x8000) == 0x8000) {
				if ((obj.flags & 0x800) != 0x800) {
					done = false;
				}
			}
			
			if (!done) {
				break;
			}
		}
		
		return done;
	}
	
	public final boolean isClearOf(int x, int y, int objectCode) {
        int minDistance = 0;
        
        Vec2 test = new Vec2(MathUtil.toFixed(x), MathUtil.toFixed(y));
        Actor check;
        for (int i = 0; i < objects.size; ++i) {
            check = (Actor)objects.get(i);
            
            // The minimum spacing depends only on objectCode: 80 for 0, 50 for 12 (proximity plus
            // 10) and 30 for 21. Any other code keeps 0, so no distance falls below it and the
            // result is true; an empty list also gives true.
            switch(objectCode) {
            case 0:
            	minDistance = MathUtil.toFixed(80);
            	break;
            case 12:
            	minDistance = proximity + MathUtil.toFixed(10);
            	break;
            case 21:
            	minDistance = MathUtil.toFixed(30);
            	break;
            }
            
            if (Vec2.distance(test, check.physics.position) < minDistance) {
                return false;
            }
        }
        return true;
    }
	
	public final void resolveCollisions() {
        if (sortedCount < 2) {
            return;
        }
      
        Actor obj1;
        Actor obj2;
        boolean resolve = false;
      
        // Each unordered pair is visited once, with obj1 the actor that comes earlier in the copy,
        // so the one-sided checks below depend on list order.
        for (int i = 0; i < sortedObjects.size - 1; ++i) {
            obj1 = (Actor)sortedObjects.get(i);
            
            if (obj1.kind == 0) {
            	obj1.flags &= ~0x100000;
            }
            
            for (int j = i + 1; j < sortedCount; ++j) {
            	obj2 = (Actor) sortedObjects.get(j);
                
                // A kind 12 object near a kind 0 object gets flagged; a pair farther apart is skipped
                if (obj1.kind == 0 && obj2.kind == 12) {
                	int x1 = obj1.physics.position.x - obj2.physics.position.x;
                	int y1 = obj1.physics.position.y - obj2.physics.position.y;
                	
                	// The square test is a quick filter before Vec2.distance, and continue also
                	// skips the contact checks for this pair, so a kind 0 and kind 12 pair only
                	// reaches resolvePair when it is within proximity on both axes.
                	if (x1 < -proximity || x1 > proximity || y1 < -proximity || y1 > proximity) {
                		continue;
                	}
                	
                	if (Vec2.distance(obj1.physics.position, obj2.physics.position) < proximity) {
                		obj2.flags |= 0x200;
                	}
                }
                
                resolve = false;
                
                // Which variant pairs are checked for contact
                switch(obj1.variant) {
                // Enabled pairs: variant 1 with 1 to 5; 2 with 1, 3 and 4; 3 with 1, 2, 4 and 5; 4
                // with 1 to 5; and 5 or 6 with 1, 3 and 4. A variant 6 actor as obj2, or any
                // variant outside 1 to 6, never matches.
                case 1:
                	switch (obj2.variant) {
                	case 1:
                	case 2:
                	case 3:
                	case 4:
                	case 5:
                		resolve = true;
                	}
                	break;
                case 2:
            		switch (obj2.variant) {
            		case 1:
            		case 3:
            		case 4:
            			resolve = true;
            		}
            		break;
            	case 3:
            		switch (obj2.variant) {
	            	case 1:
	            	case 2:
	            	case 4:
	            	case 5:
	                   resolve = true;
	            	}
            		break;
            	case 4:
            		switch (obj2.variant) {
            		case 1:
            		case 2:
            		case 3:
            		case 4:
            		case 5:
                    	resolve = true;
            		}
            		break;
            	case 5:
            	case 6:
            		switch (obj2.variant) {
	            	case 1:
	            	case 3:
	            	case 4:
	                   resolve = true;
            		}
            		break;
                }
              
                // Bit 8 or bit 0x800 on either actor cancels the pair, so actors that
                // updateObjects will drop, or that are already finished, take no further contacts.
                if ((obj1.flags & 8) == 8 || (obj2.flags & 8) == 8) {
                	resolve = false;
            	}
              
                if ((obj1.flags & 0x800) == 0x800 || (obj2.flags & 0x800) == 0x800) {
                	resolve = false;
            	}
                
                // A variant 2 actor cannot touch a variant 1 actor during its first 200 ms,
                // measured as the time since GameData.baseTime minus its startTime; for example, a
                // startTime of 1000 and a current offset of 1150 give 150, so there is no contact.
                if ( (obj1.variant == 2 && obj2.variant == 1 && resolve == true) || 
                	(obj1.variant == 1 && obj2.variant == 2 && resolve == true)) {
                	if (obj1.variant == 2) {
                		if ((System.currentTimeMillis() - GameData.baseTime) - obj1.startTime < 200L) {
                			resolve = false;
                    	}
                	} else {
                		if ((System.currentTimeMillis() - GameData.baseTime) - obj2.startTime < 200L) {
                			resolve = false;
                    	}
                	}
                }
              
                if (resolve) {
                    resolvePair(obj1, obj2);
                }
            }
        }
	}
	
	private void resolvePair(Actor obj1, Actor obj2) {
        // Each box starts at the rounded position minus hitWidth or hitHeight and extends by
        // boundWidth or boundHeight; for example, x 50, hitWidth 5 and boundWidth 10 span 45 to
        // 55.
        int x1i = MathUtil.round(obj1.physics.position.x) - obj1.hitWidth,
        	y1i = MathUtil.round(obj1.physics.position.y) - obj1.hitHeight,
        	
            right1 = x1i + obj1.boundWidth,
            bottom1 = y1i + obj1.boundHeight,

        	x2i = MathUtil.round(obj2.physics.position.x) - obj2.hitWidth,
        	y2i = MathUtil.round(obj2.physics.position.y) - obj2.hitHeight,

            right2 = x2i + obj2.boundWidth,
            bottom2 = y2i + obj2.boundHeight;

        // These checks look for no intersections
        if (right1 < x2i || right2 < x1i || bottom1 < y2i || bottom2 < y1i) {
            return;
        }

        // Each case passes the actors in a fixed role order, whichever came first in the list; for
        // example, goodGuyHit always gets the variant 1 actor first. A variant 5 actor acts only
        // when its frame is 1, and variant 2 meeting variant 5 does nothing.
        switch (obj1.variant) {
        case 1:
            switch (obj2.variant) {
            case 1:
            	punchHit(obj1, obj2);
                break;
            case 2:
            	goodGuyHit(obj1, obj2);
                break;
            case 3:
            	collectBonus(obj1, obj2);
                break;
            case 4:
            	flagHit(obj2);
                break;
            case 5:
            	if (obj2.frame == 1) {
            		bounceOff(obj1, obj2);
            	}
                break;
            }
            break;
        case 2:
            switch (obj2.variant) {
            case 1:
                goodGuyHit(obj2, obj1);
                break;
            case 3:
            	badBulletPickup(obj1, obj2);
                break;
            case 4:
                badBulletStaticHit(obj1);
                break;
            }
            
            break;
        case 3:
            switch (obj2.variant) {
            case 1:
                collectBonus(obj2, obj1);
                break;
            case 2:
            	badBulletPickup(obj2, obj1);
                break;
            case 5:
            	if (obj2.frame == 1) {
            		spawnExplosion(obj1);
            	}
                break;
            }
            break;
        case 4:
            switch (obj2.variant) {
            case 1:
                flagHit(obj1);
                break;
            case 2:
                badBulletStaticHit(obj2);
                break;
            case 5:
            	if (obj2.frame == 1) {
            		launchAt(obj1, obj2);
            	}
                break;
            }
            break;
        case 5:
            if (obj1.frame == 1) {
	        	switch (obj2.variant) {
	            case 1:
	            	bounceOff(obj2, obj1);
	                break;
	            case 2:
	            	break;
	            case 3:
	            	spawnExplosion(obj2);
	                break;
	            case 4:
	            	launchAt(obj2, obj1);
	                break;
	            }
            }
            break;
        }
    }
    
	private static void badBulletStaticHit(Actor bul) {
        // Only kinds 1, 13, 20 and 23 react, by switching to state 1; other kinds only log the
        // event.
        System.out.println("EVENT: BadBul_Static_Col: " + bul.kind);
        
        switch (bul.kind) {
        case 1:
        case 13:
        case 20:
        case 23:
        	bul.setState(1);
            break;
        }
    }
	
    private static void goodGuyHit(Actor gg, Actor bul) {
        System.out.println("EVENT: GoodGuy_BadBul_Col");
        
        // Bit 0x200 on the variant 1 actor shields it. Otherwise the other actor's kind picks its
        // new state: 1 for kinds 1, 13, 20 and 23, and 2 for kind 18.
        if ((gg.flags & 0x200) == 0x200) {
            return;
        }
        
        switch (bul.kind) {
        case 1:
        case 13:
        case 20:
        case 23:
        	bul.setState(1);
            break;
        case 18:
        	bul.setState(2);
        }
    }
    
	private static void badBulletPickup(Actor bul, Actor crate) {
        System.out.println("EVENT: BadBul_Pickup_Col");
        
        // Bit 8 makes updateObjects drop both actors on its next pass, or change the state of a
        // kind 0 actor instead; the child spawns at the bullet's rounded position.
        bul.flags |= 8;
        crate.flags |= 8;
        
        bul.spawnChild(MathUtil.round(bul.physics.position.x), MathUtil.round(bul.physics.position.y), (byte) 2);
    }
    
    private void punchHit(Actor player, Actor other) {
        // Only the actor in state 15 deals the punch; when both are in state 15, only this first
        // branch runs, so the player is not hit back by this pair.
        if (player.state == 15) {
            if ((other.flags & 0x200) == 0x200) {
                return;
            }
            
            other.flags |= 0x200;
            
            // The punch costs 30 health and knocks back; 0x200 stops the same hit again.
            other.pendingDamage -= 30;
            
            // Knocks other away from the player with impulse 100; the reverse case below uses 50
            // and a different sound.
            applyImpulse(other, player, MathUtil.parseFixed("100"));
            
            if (GameData.soundOn) {
            	state.sound.stopAndPlay(15);
            }
        } else if (other.state == 15) {
            if ((player.flags & 0x200) == 0x200) {
                return;
            }
            
            player.flags |= 0x200;
            
            player.pendingDamage -= 30;
            
            applyImpulse(player, other, MathUtil.parseFixed("50"));
            
            if (GameData.soundOn) {
            	state.sound.stopAndPlay(28);
            }
        }
    }
    
    private void collectBonus(Actor target, Actor bonus) {
    	// The bonus gets bit 8 on any contact, even when the target is not kind 0 and gains
    	// nothing.
    	bonus.flags |= 8;
        
        if (target.kind != 0) {
        	return;
        }
        
        switch (bonus.kind) {
        case 6:
        case 7:
        	// bonus.hits indexes both the team's ammo and the item name. Counts from 0 to 98 rise
        	// by one, so 98 becomes 99, while 99 and negative counts stay as they are.
        	if ((GameData.teams[target.teamIndex].weaponAmmo[bonus.hits] >= 0) && (GameData.teams[target.teamIndex].weaponAmmo[bonus.hits] < 99)) {
        		GameData.teams[target.teamIndex].weaponAmmo[bonus.hits]++;
        	}
        	
        	if (!GameData.hidePickupText) {
        		GameScreen.showMessage(" 1 x " + GameData.itemNames[bonus.hits] + " ", (byte) 3);
        	}

            if (GameData.soundOn) {
            	state.sound.stopAndPlay(3);
            }
            break;
        case 8:
        	// Adds 25 and caps the result at 200, so 190 becomes 200, then redraws the labels.
        	target.value += 25;
        	if (target.value > 200) {
        		target.value = 200;
        	}
        	
        	target.renderLabels();
            break;
        }
    }

    private static void flagHit(Actor flag) {
        // Only a kind 12 actor reacts, and its bit 0x200 limits the reaction to once.
        if ((flag.flags & 0x200) == 0x200) {
            return;
        }
        
        switch (flag.kind) {
        case 12:
        	flag.flags |= 0x200;
            break;
        }
    }
    
    private void bounceOff(Actor obj1, Actor blast) {
        if ((blast.flags & 0x200) == 0x200) {
            return;
        }

        int dist = Vec2.distance(obj1.physics.position, blast.physics.position);

        // Strength is 1 minus 0.7 × distance over half the blast width: a width of 40 and a
        // distance of 10 give 1 − 7/20 = 0.65, and a blastDamage of 50 then rounds to about 33.
        int strength = MathUtil.multiply(dist, MathUtil.parseFixed("0.7"));
        strength = MathUtil.toFixed(1) - MathUtil.divide(strength, MathUtil.toFixed(blast.boundWidth >>1));
        
        int offset = MathUtil.round(MathUtil.multiply(MathUtil.toFixed(blast.blastDamage), strength));
        // A non-negative result is replaced by the negation of randomRange(4, 15). Only a negative
        // result, which comes from a strength below zero, passes through unchanged to
        // pendingDamage.
        if (offset >= 0) {
            offset = -state.randomRange(4, 15);
        }

        obj1.pendingDamage += offset;

        // Sets bit 0x200 on the hit actor. Blast kinds 2, 3 and 4 push it with 10, 22 and 40, and
        // the camera then follows it.
        obj1.flags |= 0x200;
        
        switch (blast.kind) {
        case 2:
            applyImpulse(obj1, blast, MathUtil.parseFixed("10"));
            break;
        case 3:
            applyImpulse(obj1, blast, MathUtil.parseFixed("22"));
            break;
        case 4:
            applyImpulse(obj1, blast, MathUtil.parseFixed("40"));
            break;
        }
        
        GameScreen.cameraTarget = obj1;
    }
    
    private void spawnExplosion(Actor trigger) {
        // Bit 8 drops the trigger on the next update. A map object of type 2 is placed and a new
        // actor is added at the same rounded point, and that actor joins sortedObjects only after
        // the next drawObjects.
        trigger.flags |= 8;
      
        state.levelMap.placeObject((short)MathUtil.round(trigger.physics.position.x), (short)MathUtil.round(trigger.physics.position.y), (byte) 2, true);
      
        addObject(new Actor(canvas, state, 3, MathUtil.round(trigger.physics.position.x), MathUtil.round(trigger.physics.position.y), 1, (byte)0));
    }
    
    private void launchAt(Actor dg_mine, Actor blast) {
        // A kind 12 actor gets the same kind-based knockback as in bounceOff but no damage; a kind
        // 21 actor switches to state 1; other kinds are unaffected.
        switch (dg_mine.kind) {
        case 12:
            switch (blast.kind) {
            case 2:
                applyImpulse(dg_mine, blast, MathUtil.parseFixed("10"));
                break;
            case 3:
                applyImpulse(dg_mine, blast, MathUtil.parseFixed("22"));
                break;
            case 4:
                applyImpulse(dg_mine, blast, MathUtil.parseFixed("40"));
                break;
            }
            break;
        case 21:
        	dg_mine.setState(1);
            break;
        }
    }

	private static void applyImpulse(Actor directed, Actor away, int impulse) {
		int deltaX = 0;
		int deltaY = 0;
		int dist;
        
        int normalX = 0;
        int normalY = 0;
        
        // Distances under 10 are raised to 10, which keeps the division below away from zero when
        // the actors overlap and caps how large the push can get.
        if ((dist = Vec2.distance(directed.physics.position, away.physics.position)) < MathUtil.parseFixed("10")) {
            dist = MathUtil.parseFixed("10");
        }
        
        // The push scales with the pusher's width over the distance. With width 40, distance 20,
        // offset (20, 0) and impulse 10: diff is 2 and deltaX is 1, so vx rises by 20. Because y
        // is reduced by 10 before the division, deltaY is −0.5 and vy changes by −10 even for a
        // level hit.
        int diff = MathUtil.divide(MathUtil.toFixed(away.boundWidth), dist);
		
		// x
		deltaX = MathUtil.divide(directed.physics.position.x - away.physics.position.x, dist);
		normalX = MathUtil.multiply(diff, deltaX);
		
		// y
		deltaY = MathUtil.divide(directed.physics.position.y - MathUtil.toFixed(10) -  away.physics.position.y, dist);
        normalY = MathUtil.multiply(diff, deltaY);

        directed.physics.velocity.x += MathUtil.multiply(impulse, normalX);
        directed.physics.velocity.y += MathUtil.multiply(impulse, normalY);
	}
}
