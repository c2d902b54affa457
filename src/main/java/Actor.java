/**
 * Race actor of the 320x240 build: the player car, rivals, traffic, effects, obstacle and flag.
 * Kinds, as passed to the constructor and used as the draw code of a road row: 0 player, 1 rivals,
 * 2 bots, 3 finishLine, 4 activeEntities, 5 hazard, 6 flagActor.
 *
 * Places along the track are in units of 1/1000 segment. Speeds are Renderer's (2560 = 36 km/h);
 * a car at speed s covers s * ms / 1024 units.
 */
public final class Actor {
   // Per racer rows [racerCount + 2][7], read from TRACK.pak by loadTrackData: [0] speed in 1/256
   // of the player's top speed, [1] current speed, [2] distance from the start line, [3] -1 once
   // the player has passed the racer, [4] energy left, [5] full energy, [6] rank, or -2 for a
   // racer behind the player and out of sight. Rows are kept in race order, racers still in the
   // race first.
   public static int[][] raceData;

   // Car data from CAR.pak (loadCarData): handling [0] steering, [1] acceleration, [2] braking;
   // gears [1] top speed (speedLimits is the same table).
   public int[] handling = new int[5];
   public int[] gears = new int[5];
   public short[] stats;
   public int variantCount;
   public boolean upgraded;
   // Hit box, where set: [5] half the half width (interact doubles it) and [6] the half length.
   public short[] params;
   public int[] speedLimits = gears;

   public Sprite[] sprites;
   // loadSprite slot whose frames this actor draws.
   public int animSlot;
   public int kind;
   public int state;
   public boolean active;
   public int racerIndex = -1;
   public int speed;
   // Distance from the start line, for the player and the rivals.
   public int position;
   public int startLateral;
   public int segment;
   public int segmentOffset;
   public int lateral;
   public int depth;
   public int aiTimer;
   public int boostLevel;
   // raceData row of a rival; energy of the others.
   public int[] row;
   public int energy = 100;
   public int hitTimer;
   public int steer;

   public Actor(int kind, int spriteCount) {
      this.kind = kind;
      sprites = new Sprite[spriteCount];
      for(int i = 0; i < spriteCount; i++) {
         sprites[i] = new Sprite();
      }
   }

   // Sets the actors on the grid: the player at segment 1 (so the camera starts in segment 0),
   // the racers at their start distances; modes 1 and 3 race against the first racer only.
   public static final void resetAll() {
      Actor p = Renderer.player;
      p.active = true;
      p.placeAt(1, 0);
      p.position = 1000;
      p.lateral = p.startLateral;
      p.boostLevel = 0;
      int mode = Renderer.carSettings[2];
      for(int i = 0; i < Renderer.racerCount; i++) {
         int[] r = raceData[i];
         r[1] = 0;
         r[3] = 0;
         r[4] = mode != 1 && mode != 3 || i == 0 ? r[5] : 0;
         r[6] = -1;
      }

      for(int i = 0; i < Renderer.rivals.length; i++) {
         Renderer.rivals[i].unlink();
      }

      for(int i = 0; i < Renderer.bots.length; i++) {
         Renderer.bots[i].active = false;
         Renderer.bots[i].aiTimer = 6000;
      }

      for(int i = 0; i < Renderer.activeEntities.length; i++) {
         Renderer.activeEntities[i].active = false;
         Renderer.activeEntities[i].aiTimer = 0;
      }

      Renderer.finishLine.active = false;
      Renderer.hazard.active = false;
      Renderer.flagActor.active = false;
   }

   // Distance along the track from a to b, the shorter way round.
   public static final int distance(Actor a, Actor b) {
      int d = (b.segment - a.segment) * 1000 + b.depth - a.depth;
      int length = Renderer.trackLength * 1000;
      if(d > length / 2) {
         d -= length;
      } else if(d < -length / 2) {
         d += length;
      }

      return d;
   }

   public final void release() {
      if(sprites != null) {
         for(int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
         }
      }
      sprites = null;
      stats = null;
      params = null;
      row = null;
   }

   public final void setPosition(int segment, int depth) {
      this.segment = segment;
      this.depth = depth;
      segmentOffset = depth;
   }

   // Puts the actor back on the road at rest at this place (the player after a wreck).
   public final void placeAt(int segment, int depth) {
      setPosition(segment, depth);
      speed = 0;
      state = 0;
      steer = 0;
      hitTimer = 1000;
      if(Math.abs(lateral) > Renderer.roadHalfWidth / 2) {
         lateral = lateral < 0 ? -Renderer.roadHalfWidth / 2 : Renderer.roadHalfWidth / 2;
      }
   }

   // Places the actor ahead units further along the track than segment and depth.
   public final void moveTo(int segment, int depth, int ahead) {
      int from = this.segment * 1000 + this.depth;
      depth += ahead;
      this.segment = (segment + depth / 1000) % Renderer.trackLength;
      this.depth = depth % 1000;
      segmentOffset = this.depth;
      int moved = this.segment * 1000 + this.depth - from;
      int length = Renderer.trackLength * 1000;
      if(moved < -length / 2) {
         moved += length;
      } else if(moved > length / 2) {
         moved -= length;
      }

      position += moved;
      if(row != null) {
         row[2] = position;
      }
   }

   public final void attachAnimation(int slot) {
      animSlot = slot;
   }

   // The player's own update, every step: the race over, it coasts to a stop; the racers out of
   // sight run on, the near ones take a rival actor, and the racer rows are ranked.
   public final void updatePlayer(int dt) {
      hitTimer = Math.max(0, hitTimer - dt);
      if(raceOver()) {
         speed -= dt * 12;
         if(speed < 0) {
            speed = 0;
         }

         if(Renderer.currentLap > Renderer.raceLaps) {
            move(dt);
         }
      }

      int finish = Renderer.raceLaps * Renderer.trackLength * 1000 + 640;
      for(int i = 0; i < Renderer.racerCount; i++) {
         int[] r = raceData[i];
         if(r[4] > 0 && linked(r) == null && Renderer.gameState == 47 && r[2] < finish) {
            r[1] = Math.min(r[1] + dt * handling[1] / 2048, r[0] * gears[1] >> 8);
            r[2] += r[1] * dt >> 10;
         }
      }

      sortRacers();
      for(int i = 0; i < Renderer.racerCount; i++) {
         int[] r = raceData[i];
         if(r[4] <= 0) {
            continue;
         }

         // A racer over the line stays ahead of a player still racing.
         int ahead = r[2] >= finish ? Math.max(1, r[2] - position) : r[2] - position;
         Actor rival = linked(r);
         if(rival == null && ahead > -1500 && ahead < 15000 && r[2] < finish) {
            for(int j = 0; j < Renderer.rivals.length && rival == null; j++) {
               if(!Renderer.rivals[j].active) {
                  rival = Renderer.rivals[j];
                  rival.link(r, i);
               }
            }
         } else if(rival != null && (ahead < -3000 || ahead > 18000 || r[2] >= finish)) {
            rival.unlink();
            rival = null;
         }

         // A racer passed for the first time scores a point in the points race.
         if(ahead < 0 && r[3] == 0) {
            r[3] = -1;
            if(Renderer.carSettings[2] == 2) {
               Renderer.racePoints++;
            }
         }

         r[6] = ahead < 0 && rival == null ? -2 : -1;
      }

      // Only the rivals behind the player count for its place (see Renderer.update).
      for(int j = 0; j < Renderer.rivals.length; j++) {
         Actor rival = Renderer.rivals[j];
         rival.racerIndex = -1;
         if(rival.active && rival.row != null && rival.row[2] < position) {
            for(int i = 0; i < Renderer.racerCount; i++) {
               if(raceData[i] == rival.row) {
                  rival.racerIndex = i;
               }
            }
         }
      }
   }

   // The laps are done, or the chased car is down.
   private static boolean raceOver() {
      return Renderer.currentLap > Renderer.raceLaps || Renderer.carSettings[2] == 3 && Renderer.isChaseOver();
   }

   // Racers in the race first, then by distance, the leader first.
   private static void sortRacers() {
      for(int i = 1; i < Renderer.racerCount; i++) {
         int[] r = raceData[i];
         int j = i;
         while(j > 0 && before(r, raceData[j - 1])) {
            raceData[j] = raceData[j - 1];
            j--;
         }
         raceData[j] = r;
      }
   }

   private static boolean before(int[] a, int[] b) {
      if((a[4] > 0) != (b[4] > 0)) {
         return a[4] > 0;
      }

      return a[2] > b[2];
   }

   private static Actor linked(int[] r) {
      for(int j = 0; j < Renderer.rivals.length; j++) {
         if(Renderer.rivals[j].active && Renderer.rivals[j].row == r) {
            return Renderer.rivals[j];
         }
      }

      return null;
   }

   // A rival takes over racer r where it runs, in a lane of its own.
   private void link(int[] r, int index) {
      row = r;
      active = true;
      state = 0;
      hitTimer = 0;
      position = r[2];
      speed = r[1];
      segment = position / 1000 % Renderer.trackLength;
      depth = position % 1000;
      segmentOffset = depth;
      lateral = (index % 3 - 1) * Renderer.roadHalfWidth * 2 / 3;
      steer = lateral;
   }

   private void unlink() {
      active = false;
      row = null;
      racerIndex = -1;
   }

   public final void updateRival(int dt) {
      hitTimer = Math.max(0, hitTimer - dt);

      if(active && row != null && row[4] <= 0) {
         // A wrecked rival slides to a stop.
         state = 3;
         speed -= dt * 16;
         if(speed < 0) {
            speed = 0;
         }
      }
   }

   // Bots are single cars that join the traffic now and then, some way ahead of the player.
   public final void updateBot(int dt) {
      hitTimer = Math.max(0, hitTimer - dt);

      Actor p = Renderer.player;
      if(!active) {
         aiTimer -= dt;
         if(aiTimer <= 0 && Renderer.gameState == 47 && p.speed > 0 && Renderer.currentLap <= Renderer.raceLaps) {
            active = true;
            state = 1;
            energy = 100;
            lateral = (Renderer.randomInt(0, 3) - 1) * Renderer.roadHalfWidth * 2 / 3;
            setPosition(p.segment, p.depth);
            moveTo(p.segment, p.depth, 16000);
            speed = p.gears[1] * 2 / 5;
         }
      } else {
         int d = distance(p, this);
         if(d < -2000 || d > 20000) {
            active = false;
            aiTimer = 4000 + Renderer.randomInt(0, 4000);
         }
      }
   }

   // The rival car of the finish line stays out of the race in this build's modes.
   public final void updateFinish(int dt) {
      hitTimer = Math.max(0, hitTimer - dt);
   }

   public final void updateHazard(int dt) {
      if(active && distance(Renderer.player, this) < -2000) {
         active = false;
      }
   }

   // The flag stands beside the finish line on the last lap.
   public final void updateFlag(int dt) {
      active = Renderer.currentLap == Renderer.raceLaps;
      if(active) {
         setPosition(0, 0);
         lateral = Renderer.roadHalfWidth + 400;
      }
   }

   // Traffic placed by Renderer.updateTraffic, once a frame: it starts at the far end of the road
   // in its lane (state 3 drives towards the player, 1 and others with it, 2 stands) and goes
   // once behind the player or too far ahead.
   public final void update() {
      Actor p = Renderer.player;
      if(!active) {
         return;
      }

      if(aiTimer == 0) {
         aiTimer = 1;
         hitTimer = 0;
         steer = 0;
         energy = 100;
         setPosition(p.segment, p.depth);
         moveTo(p.segment, p.depth, 17000);
         speed = state == 3 ? -p.gears[1] / 4 : state == 2 ? 0 : p.gears[1] * 7 / 20;
      }

      hitTimer = Math.max(0, hitTimer - Renderer.frameMs);

      if(Renderer.gameState == 47 && p.state != 9) {
         move(Renderer.frameMs);
      }

      int d = distance(p, this);
      if(d < -2000 || d > 25000) {
         active = false;
         aiTimer = 0;
      }
   }

   // Driving: the player from the keys, a rival towards its racer's pace in its lane.
   public final void drive(int dt) {
      if(kind != 0) {
         if(row != null) {
            int target = row[0] * Renderer.player.gears[1] >> 8;
            speed = Math.min(speed + dt * Renderer.player.handling[1] / 2048, target);
            lateral += (steer - lateral) * dt / 1000;
         }
         return;
      }

      if(Renderer.gameState != 47 || state == 9 || raceOver()) {
         return;
      }

      int keys = Renderer.keyState;
      int top = gears[1];
      if((~Renderer.prevKeyState & keys & 0x1010) != 0 && Renderer.nitroCount > 0 && Renderer.nitroTimer <= 0) {
         // Nitro: a quarter more top speed for 3 s, with the low camera.
         Renderer.nitroCount--;
         Renderer.nitroTimer = 3000;
         Renderer.nitroCameraTime = 5000;
         boostLevel = 1;
      }

      if(Renderer.nitroTimer > 0) {
         top += top / 4;
         Renderer.triggerEvent(1);
      }

      if(Math.abs(lateral) > Renderer.roadHalfWidth) {
         top /= 2;
      }

      if((keys & 0x201) != 0 && speed <= top) {
         speed = Math.min(top, speed + dt * handling[1] * (Renderer.nitroTimer > 0 ? 2 : 1) / 2048);
      } else if((keys & 0x8002) != 0) {
         speed -= dt * handling[2] / 512;
      } else {
         speed -= dt * 2;
      }

      if(speed > top) {
         speed = Math.max(top, speed - dt * 8);
      }

      if(speed < 0) {
         speed = 0;
      }

      steer = 0;
      if((keys & 0x804) != 0) {
         steer = -1;
      } else if((keys & 0x2008) != 0) {
         steer = 1;
      }

      if(speed > 0) {
         lateral += steer * dt * (handling[0] + speed / 2) / 2048;
         // Bends push the car to their outside.
         lateral -= Renderer.trackCurve[segment] * (speed >> 6) * dt / 1500;
      }

      int edge = Renderer.roadHalfWidth + 600;
      if(lateral > edge) {
         lateral = edge;
      } else if(lateral < -edge) {
         lateral = -edge;
      }
   }

   public final void move(int dt) {
      int step = speed * dt >> 10;
      position += step;
      if(row != null) {
         row[1] = speed;
         row[2] = position;
      }

      int along = segment * 1000 + depth + step;
      int length = Renderer.trackLength * 1000;
      along = (along % length + length) % length;
      segment = along / 1000;
      depth = along % 1000;
      segmentOffset = depth;
   }

   // Collision with the player. A hit costs the player speed, pays as the code's events say and
   // takes energy from a rival; hitting traffic head-on, or far too fast, wrecks the player.
   // Traffic passed close by at speed pays a near miss.
   public final void interact(Actor other, int dt) {
      int d = distance(other, this);
      int dx = lateral - other.lateral;
      int halfWidth = params != null ? params[5] * 2 : 500;
      int halfLength = params != null ? params[6] : 350;
      int mode = Renderer.carSettings[2];
      if(Math.abs(dx) > halfWidth || Math.abs(d) > halfLength) {
         if(kind == 4 && d < 0 && steer == 0 && Math.abs(dx) < halfWidth + 400 && other.speed > 8000) {
            steer = 1;
            Renderer.triggerEvent(10);
            if(mode == 2) {
               Renderer.racePoints++;
            }
         }
         return;
      }

      if(hitTimer != 0 || other.state == 9 || Renderer.wrecked) {
         return;
      }

      hitTimer = 600;
      if(kind == 4) {
         steer = 1;
      }
      int closing = other.speed - speed;
      Renderer.shakeMode = 10;
      Renderer.shakeDuration = 400;
      Renderer.shakeTime = 0;
      if(Renderer.vibrationOn) {
         javax.microedition.lcdui.Display.getDisplay(GloftASP2.instance).vibrate(200);
      }

      if(kind == 1) {
         if(row == null) {
            return;
         }

         // Knocked aside, the rival steers back to its lane (steer).
         row[4] -= 10 + Math.abs(closing) / 200;
         lateral += dx < 0 ? -300 : 300;
         speed += closing / 2;
         other.speed -= closing / 2;
         if(row[4] <= 0) {
            row[4] = 0;
            state = 3;
            if(mode != 3) {
               Renderer.triggerEvent(20);
               Renderer.slowMotionTimer = 1800;
               if(mode == 2) {
                  Renderer.racePoints += 2;
               }
            }
         } else if(mode != 3) {
            Renderer.triggerEvent(22);
         }
         return;
      }

      if(closing > 11000 || speed < 0 && other.speed > 4000) {
         other.speed = 0;
         other.state = 9;
         Renderer.startWreck((byte)1);
         return;
      }

      speed = Math.max(speed, other.speed * 3 / 4);
      other.speed -= Math.abs(closing) / 2;
      if(other.speed < 0) {
         other.speed = 0;
      }
      lateral += dx < 0 ? -200 : 200;
      Renderer.triggerEvent(kind == 2 ? 15 : 11 + (state & 3));
   }

   public final int getEnergy() {
      return row != null ? row[4] : active ? energy : 0;
   }

   // Energy left in percent of the full.
   public final int health() {
      return row != null ? row[4] * 100 / Math.max(1, row[5]) : getEnergy();
   }

   // 0 once the rival's racer is over the line, -1 before that or without a racer.
   public final int getFinishOrder() {
      if(row == null || row[2] < Renderer.raceLaps * Renderer.trackLength * 1000 + 640) {
         return -1;
      }

      return 0;
   }

   // Draws the actor, scaled to its depth, in road row row: by the frames of its slot, or by its
   // first sprite where it has none.
   public final void drawInRow(int row) {
      int z = Renderer.rowZ[row] + Renderer.rowStepZ[row] * depth / 1000;
      if(z < 100) {
         return;
      }

      int x = Renderer.rowX[row] + Renderer.rowStepX[row] * depth / 1000 + lateral;
      int y = Renderer.rowY[row] + Renderer.rowStepY[row] * depth / 1000;
      int screenX = 160 + x * Renderer.focalLength / z;
      int screenY = Renderer.horizonY - y * Renderer.focalLength / z;
      int slot = animSlot;
      if(slot == 0 || Renderer.scaledFrames == null || Renderer.scaledFrames[slot] == null) {
         if(sprites != null && sprites.length > 0 && sprites[0].sprite != null) {
            sprites[0].setSequence(state == 3 ? 2 : 0);
            sprites[0].paint(screenX, screenY);
         }
         return;
      }

      int frame = Renderer.sequenceStarts[slot][Math.min(state == 3 ? 2 : 0, Renderer.sequenceStarts[slot].length - 1)];
      int scale = Math.min(512, Renderer.focalLength * 2560 / z);
      int width = Renderer.frameWidths[slot][frame];
      int height = Renderer.frameHeights[slot][frame];
      Renderer.drawBestImage(Renderer.scaledFrames[slot][frame], scale, width, screenX, screenY,
            Renderer.frameOffsetX[slot][frame] * scale >> 9, Renderer.frameOffsetY[slot][frame] * scale >> 9,
            0, Renderer.rowClipBottom[row], Math.max(1, width * scale >> 9), Math.max(1, height * scale >> 9), width, height);
   }

   // Draws the player's car in its road row, its sequence turned with the steering, and the speed
   // in the bottom band while it drives.
   public final void drawPlayerInRow(int row) {
      int z = Renderer.rowZ[row] + Renderer.rowStepZ[row] * depth / 1000;
      if(z >= 100 && sprites[0].sprite != null) {
         int x = Renderer.rowX[row] + Renderer.rowStepX[row] * depth / 1000 + lateral;
         int y = Renderer.rowY[row] + Renderer.rowStepY[row] * depth / 1000;
         sprites[0].setSequence(state == 9 ? 3 : steer + 1);
         sprites[0].paint(160 + x * Renderer.focalLength / z, Renderer.horizonY - y * Renderer.focalLength / z);
      }

      if(state == 0 && speed != 0) {
         Renderer.setClipRect(0, 216, 320, 24);
         Renderer.graphics.setColor(Renderer.bottomBandColor);
         Renderer.fillClippedRect(200, 222, 40, 16);
         Renderer.drawNumber(Renderer.formatSpeed(speed), 0, 230, 237, 40);
         Renderer.resetClip();
      }
   }
}
