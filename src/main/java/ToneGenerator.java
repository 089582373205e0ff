public class ToneGenerator {
   public int remaining = 0;
   public int noteIndex = 0;
   public int position;
   public int subPhase;
   public int pitch;
   public int targetLevel;
   public int level;
   public int updates;
   public int lastOutput;
   public int ticks;
   public int targetPitch;
   public int accumulator;
   public int step;
   public int lastValue;
   public int patternIndex = 0;
   public int mode;
   public int cycles;
   public static final int[] rampSteps = new int[] {256, 256, 144, 128, 128, 112, 112, 112, 96, 96, 80, 80, 64, 48, 32, 16, 0 };
   public static final int[][] laneTable = new int[][] {{0}, {0}, {0}, {0, 2, 0, 1, 0, 2, 0, 2, 2, 1, 0, 0, 0, 2, 1, 0 },
      {0, 3, 1, 0, 2, 1, 2, 0, 3, 0, 3, 3, 2, 1, 2, 0 }};
   public static final int[] patternLengths;

   static {
      // not used
      final int[] lengths = {
         2048, 1536, 2048, 2304, 0x9000, 2048,
         2304, 4096, 1792, 2048, 2304, 1792,
         1280, 2304, 4096, 1792 };
      patternLengths = new int[] {5, 8, 6, 4, 3, 1, 8, 4, 6, 7, 4, 7, 8, 4, 6, 7 };
   }

   public ToneGenerator(int position, int subPhase, int pitch, int level, ToneGenerator other) {
      this.position = position;
      this.step = 0;
      this.subPhase = subPhase;
      this.pitch = pitch;
      this.targetLevel = level;
      this.level = level;
      this.updates = 0;
      this.lastValue = -1;
      this.lastOutput = 0;
      this.ticks = 0;
      this.targetPitch = pitch;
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
      
      if (this.pitch > this.targetPitch) {
         this.pitch--;
      }
      else if (this.pitch < this.targetPitch) {
         this.pitch++;
      }
      
      this.subPhase += this.level >> 8;
      
      if (this.subPhase >= 64) {
         this.step++;
         if (this.step >= ChaseLevel.trackData[this.position + 2]) {
            this.position += 9;
            if (this.position >= ChaseLevel.trackData.length) {
               this.position -= ChaseLevel.trackData.length;
            }
            this.step = 0;
         }
         this.accumulator += (ChaseLevel.trackData[this.position + 5] & 0xFF) | (ChaseLevel.trackData[this.position + 5 + 1] << 8);
         this.subPhase -= 64;
         this.cycles++;
         --this.remaining;
         if (this.remaining <= 0) {
            this.remaining = patternLengths[this.patternIndex++];
            this.patternIndex &= 0xF;
            final byte b = ChaseLevel.trackData[this.position + 3];
            try {
               this.targetPitch = -(b * 48 >> 1) + 24;
               this.targetPitch += laneTable[b][this.noteIndex++] * 48;
               this.noteIndex &= 0xF;
            }
            catch (Exception e) {
            }
         }
      }
      if (this.level >= 16384) {
         this.level = 16383;
      }
      if (this.level > this.targetLevel) {
         this.level -= 80;
         if (this.level < this.targetLevel) {
            this.level = this.targetLevel;
         }
      }
      else if (this.level < this.targetLevel) {
         this.level += rampSteps[this.level >> 10];
      }
      if (this.accumulator > 0) {
         this.targetLevel = 13568 - (this.accumulator >> 8) * 117;
      }
      else {
         this.targetLevel = 13568 + (this.accumulator >> 8) * 117;
      }
   }

   public final void advanceRival() {
      if (this.position < 0) {
         return;
      }
      if (this.mode != 0) {
         return;
      }
      if (this.pitch > this.targetPitch) {
         this.pitch--;
      }
      else if (this.pitch < this.targetPitch) {
         this.pitch++;
      }
      
      this.subPhase += this.level >> 8;
      
      if (this.subPhase >= 64) {
         ++this.step;
         if (this.step >= ChaseLevel.trackData[this.position + 2]) {
            this.position += 9;
            if (this.position >= ChaseLevel.trackData.length) {
               this.position -= ChaseLevel.trackData.length;
            }
            this.step = 0;
         }
         this.accumulator += ChaseLevel.trackData[this.position + 5];
         this.accumulator += ChaseLevel.trackData[this.position + 5 + 1] << 8;
         this.subPhase -= 64;
         this.cycles++;
      }
      if (this.level >= 16384) {
         this.level = 16383;
      }
      if (this.level > this.targetLevel) {
         this.level -= 256;
         if (this.level < this.targetLevel) {
            this.level = this.targetLevel;
         }
      }
      else if (this.level < this.targetLevel) {
         this.level += rampSteps[this.level >> 10];
      }
      if (this.accumulator > 0) {
         this.targetLevel = 13568 - (this.accumulator >> 8) * 80;
      }
      else {
         this.targetLevel = 13568 + (this.accumulator >> 8) * 80;
      }
   }

   public final int collide(int value) {
      int result = value;
      switch (this.mode) {
      case 0: {
         result -= 2048;
         final byte b = ChaseLevel.trackData[this.position + 3];
         this.targetPitch = -(b * 48 >> 1) + 24;
         this.targetPitch += laneTable[b][this.noteIndex++] * 48;
         this.noteIndex &= 0xF;
         this.level += 2304;
         if (this.level > 16128) {
            this.level = 16128;
         }
         this.updates++;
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
