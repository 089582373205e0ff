/**
 * Holds one road column's settings as public fields that callers set and read directly: two tile
 * sheets, kind, frame, sizes, scale and x.
 */
public class RoadColumn {
   public int kind;
   public TileSheet leftSheet;
   public TileSheet rightSheet;
   public int frame;
   public int halfWidth;
   public int height;
   public int markings;
   public int scale;
   public int x;

   public RoadColumn() {
      this.kind = 0;
      this.leftSheet = null;
      this.rightSheet = null;
      this.frame = 0;
      this.halfWidth = 0;
      this.height = 0;
      this.markings = 5;
      this.scale = 0;
      this.x = 0;
   }
}
