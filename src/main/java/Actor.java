/**
 * Race actor of the 320x240 build: the player car, rivals, traffic, effects, obstacle and flag.
 * Kinds, as passed to the constructor and used as the draw code of a road row: 0 player, 1 rivals,
 * 2 bots, 3 finishLine, 4 activeEntities, 5 floorEffect, 6 flagActor.
 */
public final class Actor {
   // Per racer rows [lapTotal + 2][7], read from TRACK.pak by loadTrackData.
   public static int[][] raceData;

   // Car data from CAR.pak (loadCarData).
   public int[] angles = new int[5];
   public int[] gears = new int[5];
   public short[] stats;
   public int variantCount;
   public boolean upgraded;
   public short[] params;
   public int[] speedLimits = new int[5];

   public Sprite[] sprites;
   // loadSprite slot whose frames this actor draws.
   public int animSlot;
   public int spriteId;
   public int state;
   public boolean active;
   public int racerIndex;
   public int speed;
   public int position;
   public int startPosition;
   public int segment;
   public int segmentOffset;
   public int lateral;
   public int depth;
   public int aiTimer;
   public int boostLevel;

   public Actor(int kind, int spriteCount) {
      spriteId = kind;
      sprites = new Sprite[spriteCount];
      for(int i = 0; i < spriteCount; i++) {
         sprites[i] = new Sprite();
      }
   }

   public static final void resetAll() {
   }

   // Distance along the track from a to b; segments are 1000 long.
   public static final int distance(Actor a, Actor b) {
      return (b.segment - a.segment) * 1000 + b.depth - a.depth;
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
   }

   public final void setPosition(int segment, int depth) {
      this.segment = segment;
      this.depth = depth;
   }

   public final void placeAt(int segment, int depth) {
      this.segment = segment;
      this.depth = depth;
   }

   // Places the actor ahead units further along the track than segment and depth.
   public final void moveTo(int segment, int depth, int ahead) {
      depth += ahead;
      this.segment = (segment + depth / 1000) % Renderer.trackLength;
      this.depth = depth % 1000;
   }

   public final void attachAnimation(int slot) {
      animSlot = slot;
   }

   public final void updatePlayer(int dt) {
   }

   public final void updateRival(int dt) {
   }

   public final void updateTraffic(int dt) {
   }

   public final void updateFinish(int dt) {
   }

   public final void updateHazard(int dt) {
   }

   public final void updateAux(int dt) {
   }

   public final void update() {
   }

   public final void drive(int dt) {
   }

   public final void move(int dt) {
   }

   public final void interact(Actor other, int dt) {
   }

   public final int getEnergy() {
      return 0;
   }

   public final int health() {
      return 0;
   }

   // -1 while the actor has not finished.
   public final int getFinishOrder() {
      return -1;
   }

   public final void drawInRow(int row) {
   }

   public final void drawPlayerInRow(int row) {
   }
}
