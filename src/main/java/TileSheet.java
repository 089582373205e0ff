/*
 * Cuts one image into a grid of equal tiles and draws a single tile by clipping to its rectangle
 * and drawing the whole image shifted. The first constructor takes the grid size and an image
 * chunk. The second parses a header from the current resource at the id's offset: two skipped
 * bytes, columns, rows, palettes, then a 32-bit big-endian image size followed by the image bytes.
 * A selected palette remaps frame numbers to tile indices before drawing. Drawing uses the
 * graphics of the screen given at construction, so that screen must already be attached to the
 * canvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {

   /**
    * Top-left pixel of each tile in the image, in row-major order.
    */
   public int[] frameX;
   public int[] frameY;
   public Image image;
   public Graphics graphics;
   public int paletteIndex = -1;
   /**
    * Each palette maps a frame number to a tile index; paletteIndex -1 uses the frame number
    * directly.
    */
   public byte[][] palettes;
   public int frameCount;
   public int frameWidth;
   public int frameHeight;

   public TileSheet(final int width, final int height, final int resId, final ResourceScreen resourceScreen, final int frame) throws IOException {
      this.graphics = resourceScreen.graphics;
      this.initFrames(width, height, resourceScreen.loadImage(resId), frame);
   }

   public TileSheet(final int resId, final ResourceScreen resourceScreen, final int frame) throws IOException {
      int columns = 0;
      int rows = 0;
      this.graphics = resourceScreen.graphics;
      // Positions readPos at the header so the following reads consume it in order.
      resourceScreen.seekResource(resId);
      int imageSize;
      try {
         // The first two header bytes are skipped.
         resourceScreen.readUnsignedByte();
         resourceScreen.readUnsignedByte();
         columns = resourceScreen.readUnsignedByte();
         rows = resourceScreen.readUnsignedByte();
         final int paletteCount = resourceScreen.readUnsignedByte();
         this.palettes = new byte[paletteCount][];
         for (int k = 0; k < paletteCount; ++k) {
            final int paletteLength = resourceScreen.readUnsignedByte();
            this.palettes[k] = resourceScreen.readBytes(paletteLength);
         }
         imageSize = (resourceScreen.readUnsignedByte() << 24 | resourceScreen.readUnsignedByte() << 16 | resourceScreen.readUnsignedByte() << 8 | resourceScreen.readUnsignedByte());
      }
      catch (Exception ex) {
         // If parsing fails before columns and rows are read, both stay 0, no image is built and
         // image stays null.
         imageSize = 0;
      }
      if (columns > 0 && rows > 0) {
         // The image bytes follow the header directly at the current read position.
         this.initFrames(columns, rows, resourceScreen.createImage(resId, resourceScreen.readBytes(imageSize), 0, imageSize), frame);
      }
   }

   public final void release() {
      this.image = null;
      this.graphics = null;
   }

   
   public final void initFrames(final int width, final int height, final Image image, final int frame) throws IOException {
      this.frameCount = width * height;
      this.frameX = new int[this.frameCount];
      this.frameY = new int[this.frameCount];
      this.image = image;
      // For example, a 64×32 image with 4 columns and 2 rows gives 16×16 tiles, with frame 5 at
      // (16, 16).
      this.frameWidth = this.image.getWidth() / width;
      this.frameHeight = this.image.getHeight() / height;
      int index = 0;
      for (int i = 0; i < height; ++i) {
         for (int j = 0; j < width; ++j) {
            this.frameX[index] = j * this.frameWidth;
            this.frameY[index++] = i * this.frameHeight;
         }
      }
   }

   /**
    * Trims only the left and top edges; for example, x = -5 with 16-pixel tiles gives a clip of
    * (0, y, 11, height).
    */
   public final void drawClipped(int x, int y, final int frame) {
      int clipX = x;
      int clipY = y;
      int frameWidth = this.frameWidth;
      int frameHeight = this.frameHeight;
      if (clipX < 0) {
         frameWidth += x;
         clipX = 0;
      }
      if (clipY < 0) {
         frameHeight += y;
         clipY = 0;
      }
      this.graphics.setClip(clipX, clipY, frameWidth, frameHeight);
      int tile;
      if (this.paletteIndex >= 0) {
         tile = this.palettes[this.paletteIndex][frame];
      }
      else {
         tile = frame;
      }
      // Shifts the sheet so the tile's corner lands at (x, y); the clip hides the other tiles.
      this.graphics.drawImage(this.image, x - this.frameX[tile], y - this.frameY[tile], 20);
   }

   /**
    * Leaves the clip as it is, so the caller's current clip decides how much of the sheet shows.
    */
   public final void draw(final int x, final int y, final int frame) {
      int tile;
      if (this.paletteIndex >= 0) {
         tile = this.palettes[this.paletteIndex][frame];
      }
      else {
         tile = frame;
      }
      this.graphics.drawImage(this.image, x - this.frameX[tile], y - this.frameY[tile], 20);
   }

   public final void setPalette(final int paletteIndex) {
      this.paletteIndex = paletteIndex;
   }
}
