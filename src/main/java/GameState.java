public class GameState {
   public int score;
   public TileSheet currentSheet;
   public TileSheet nextSheet;
   public int phase;
   public int offsetX;
   public int offsetY;
   public int maxLevel;
   public int flags;
   public int count;

   public GameState() {
      this.score = 0;
      this.currentSheet = null;
      this.nextSheet = null;
      this.phase = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.maxLevel = 5;
      this.flags = 0;
      this.count = 0;
   }
}
