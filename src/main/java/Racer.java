/**
 * Moves one object along track records held in ChaseLevel.trackData, where each record is 9 bytes,
 * starting at byte offset position. Each tick, speed >> 8 is added to subPhase, and every 64 units
 * advance one step. After the record's step count (byte 2), the position moves to the next record,
 * wrapping back to the start. Each step adds the signed 16-bit value from bytes 5–6 to
 * accumulator, and its magnitude lowers targetSpeed, toward which speed eases. x slides one unit
 * per tick toward targetX. advance also picks a new targetX after each run of steps from
 * patternLengths, using laneTable and byte 3. advanceRival uses different gains and never changes
 * lanes. A negative position or a non-zero mode freezes both methods, and collide applies a
 * penalty that depends on mode.
 */
public class Racer {
   /**
    * Steps left before the next lane choice; it starts at 0, so the first step taken in advance
    * picks a lane.
    */
   public int remaining = 0;
   public int laneIndex = 0;
   public int position;
   public int subPhase;
   public int x;
   public int targetSpeed;
   /**
    * Fixed point with 8 fractional bits; for example, 13568 adds 53 to subPhase per tick, so a
    * step is taken on most ticks.
    */
   public int speed;
   public int hits;
   public int screenX;
   public int palette;
   public int targetX;
   public int accumulator;
   public int step;
   public int column;
   public int patternIndex = 0;
   public int mode;
   public int distance;
   /**
    * Indexed by speed >> 10, so faster objects accelerate more slowly; for example, speed 9000
    * gives index 8 and adds 96 per tick.
    */
   public static final int[] rampSteps = new int[] {256, 256, 144, 128, 128, 112, 112, 112, 96, 96, 80, 80, 64, 48, 32, 16, 0 };
   /**
    * Rows are selected by track byte 3; rows 3 and 4 each hold 16 lane choices, cycled by
    * laneIndex masked with 0xF.
    */
   public static final int[][] laneTable = new int[][] {{0}, {0}, {0}, {0, 2, 0, 1, 0, 2, 0, 2, 2, 1, 0, 0, 0, 2, 1, 0 },
      {0, 3, 1, 0, 2, 1, 2, 0, 3, 0, 3, 3, 2, 1, 2, 0 }};
   public static final int[] patternLengths;

   static {
      // not used
      final int[] lengths = {
         2048, 1536, 2048, 2304, 0x9000, 2048,
         2304, 4096, 1792, 2048, 2304, 1792,
         1280, 2304, 4096, 1792 };
      // Step counts between lane choices, cycled through patternIndex masked with 0xF.
      patternLengths = new int[] {5, 8, 6, 4, 3, 1, 8, 4, 6, 7, 4, 7, 8, 4, 6, 7 };
   }

   public Racer(int position, int subPhase, int x, int speed, Racer other) {
      this.position = position;
      this.step = 0;
      this.subPhase = subPhase;
      this.x = x;
      this.targetSpeed = speed;
      this.speed = speed;
      this.hits = 0;
      this.column = -1;
      this.screenX = 0;
      this.palette = 0;
      this.targetX = x;
      this.accumulator = 0;
      this.mode = 0;
   }

   public final void advance() {
      if (this.position < 0) {
         return;
      }
      if (this.mode != 0) {
         return;
      }
      
      if (this.x > this.targetX) {
         this.x--;
      }
      else if (this.x < this.targetX) {
         this.x++;
      }
      
      this.subPhase += this.speed >> 8;
      
      if (this.subPhase >= 64) {
         this.step++;
         // Byte 2 of the record is its step count; once it is reached, the next 9-byte record is
         // entered, wrapping at the end of the table.
         if (this.step >= ChaseLevel.trackData[this.position + 2]) {
            this.position += 9;
            if (this.position >= ChaseLevel.trackData.length) {
               this.position -= ChaseLevel.trackData.length;
            }
            this.step = 0;
         }
         // Little-endian signed 16-bit: the low byte is unsigned and the high byte is
         // sign-extended, so bytes 0x10, 0xFF add 16 - 256 = -240.
         this.accumulator += (ChaseLevel.trackData[this.position + 5] & 0xFF) | (ChaseLevel.trackData[this.position + 5 + 1] << 8);
         this.subPhase -= 64;
         this.distance++;
         --this.remaining;
         if (this.remaining <= 0) {
            this.remaining = patternLengths[this.patternIndex++];
            this.patternIndex &= 0xF;
            final byte b = ChaseLevel.trackData[this.position + 3];
            try {
               // Centers the lanes on 0, 48 apart. For byte 3 = 3 the base is 24 - 72 = -48,
               // giving lanes at -48, 0 and 48; for byte 3 = 4 they are -72, -24, 24 and 72.
               this.targetX = -(b * 48 >> 1) + 24;
               this.targetX += laneTable[b][this.laneIndex++] * 48;
               this.laneIndex &= 0xF;
            }
            catch (Exception e) {
            }
         }
      }
      // Capped before the ramp, so speed >> 10 stays within 0 to 15 when rampSteps is indexed.
      if (this.speed >= 16384) {
         this.speed = 16383;
      }
      if (this.speed > this.targetSpeed) {
         this.speed -= 80;
         if (this.speed < this.targetSpeed) {
            this.speed = this.targetSpeed;
         }
      }
      else if (this.speed < this.targetSpeed) {
         this.speed += rampSteps[this.speed >> 10];
      }
      if (this.accumulator > 0) {
         // Both branches equal 13568 - |accumulator >> 8| * 117; for example, accumulator 2560
         // gives 13568 - 10 * 117 = 12398.
         this.targetSpeed = 13568 - (this.accumulator >> 8) * 117;
      }
      else {
         this.targetSpeed = 13568 + (this.accumulator >> 8) * 117;
      }
   }

   public final void advanceRival() {
      if (this.position < 0) {
         return;
      }
      if (this.mode != 0) {
         return;
      }
      if (this.x > this.targetX) {
         this.x--;
      }
      else if (this.x < this.targetX) {
         this.x++;
      }
      
      this.subPhase += this.speed >> 8;
      
      if (this.subPhase >= 64) {
         ++this.step;
         if (this.step >= ChaseLevel.trackData[this.position + 2]) {
            this.position += 9;
            if (this.position >= ChaseLevel.trackData.length) {
               this.position -= ChaseLevel.trackData.length;
            }
            this.step = 0;
         }
         // Here the low byte is added as a signed byte, so bytes 0x90, 0x00 add -112, whereas
         // advance would add 144.
         this.accumulator += ChaseLevel.trackData[this.position + 5];
         this.accumulator += ChaseLevel.trackData[this.position + 5 + 1] << 8;
         this.subPhase -= 64;
         this.distance++;
      }
      if (this.speed >= 16384) {
         this.speed = 16383;
      }
      if (this.speed > this.targetSpeed) {
         // The rival slows by 256 per tick instead of 80, and its target below uses a gain of 80
         // instead of 117.
         this.speed -= 256;
         if (this.speed < this.targetSpeed) {
            this.speed = this.targetSpeed;
         }
      }
      else if (this.speed < this.targetSpeed) {
         this.speed += rampSteps[this.speed >> 10];
      }
      if (this.accumulator > 0) {
         this.targetSpeed = 13568 - (this.accumulator >> 8) * 80;
      }
      else {
         this.targetSpeed = 13568 + (this.accumulator >> 8) * 80;
      }
   }

   /**
    * In mode 0 the value loses 2048 + 512 = 2560, a new lane is chosen, speed jumps by 2304
    * (capped at 16128) and hits is counted. Mode 1 loses only 512, and other modes leave the value
    * as it is. The result is floored at 0, so 3000 gives 440 in mode 0 and 2488 in mode 1.
    */
   public final int collide(int value) {
      int result = value;
      switch (this.mode) {
      case 0: {
         result -= 2048;
         final byte b = ChaseLevel.trackData[this.position + 3];
         this.targetX = -(b * 48 >> 1) + 24;
         this.targetX += laneTable[b][this.laneIndex++] * 48;
         this.laneIndex &= 0xF;
         this.speed += 2304;
         if (this.speed > 16128) {
            this.speed = 16128;
         }
         this.hits++;
      }
      // falls through
      case 1:
         result -= 512;
         break;
      default:
         break;
      }
      if (result < 0) {
         result = 0;
      }
      return result;
   }
}
