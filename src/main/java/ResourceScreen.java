/*
 * Serves as the base for each screen that GameCanvas2 drives; setScreen supplies the canvas,
 * graphics and buffer before use. It latches keys, paces frames against a deadline, persists int
 * arrays in record stores and reads resources. Only one .res file is current at a time, held in
 * static fields shared by every screen, so it survives screen swaps. Reads come from the in-memory
 * copy when there is one and from the stream otherwise. Resource ids carry a 16-bit word offset in
 * their low half and, for chunks, an extra byte count in their high half.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public abstract class ResourceScreen {
   public Image buffer;
   public Graphics graphics;
   public GameCanvas2 canvas;
   /**
    * Static, so a file loaded by one screen is still cached for the next; loadedId lets
    * loadResourceFile skip reloading the same file.
    */
   public static byte[] resourceData;
   public static int loadedId = -1;
   /**
    * Byte offset of the next sequential read, used by readBytes and readUnsignedByte.
    */
   public static int readPos = 0;
   public static InputStream resourceStream = null;
   public int keyCode;
   /**
    * Volatile because the event thread sets it in keyPressed while the game thread clears it.
    */
   public volatile boolean keyPending;
   public long frameStart;
   public long deadline;
   public long elapsed;

   public ResourceScreen() {
      this.graphics = null;
      this.canvas = null;
      this.keyCode = 0;
      this.keyPending = false;
      this.frameStart = -1L;
      this.deadline = -1L;
      this.elapsed = 0L;
   }

   public void onKeyReleased(final int keyCode) {
   }

   public void onKeyPressed(final int keyCode) {
   }

   /**
    * Returns the last latched code even when no new key is pending.
    */
   public final int takeKeyCode() {
      this.keyPending = false;
      return this.keyCode;
   }

   public final boolean consumeKeyPending() {
      final boolean pending = this.keyPending;
      if (pending) {
         this.keyPending = false;
      }
      return pending;
   }

   public final void clearScreen() {
      // Covers only the screen-sized area, not any larger view area of the buffer.
      this.canvas.graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
      this.canvas.graphics.setColor(0, 0, 0);
      this.canvas.graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
   }

   public final void resetClip() {
      this.canvas.graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
   }

   /**
    * Tries large, medium and small fonts and stops at the first shorter than screenHeight / lines,
    * then returns that font or the previous, taller one, whichever is closer; ties go to the
    * taller. For example, a 20-pixel line with heights 22 and 18 returns the 22-pixel font. lines
    * must not be 0.
    */
   public final Font pickFont(final int face, final int style, final int lines) {
      Font font = null;
      Font largerFont = null;
      int height = 0;
      int largerHeight = 0;
      final int[] array = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
      final int lineHeight = this.canvas.screenHeight / lines;
      int i = 0;
      while (i < array.length) {
         font = Font.getFont(face, style, array[i]);
         height = font.getHeight();
         if (height < lineHeight) {
            break;
         }
         largerFont = font;
         largerHeight = height;
         ++i;
      }
      int abs = lineHeight - height;
      if (abs < 0) {
         abs = -abs;
      }
      if (largerFont == null) {
         return font;
      }
      int abs2 = lineHeight - largerHeight;
      if (abs2 < 0) {
         abs2 = -abs2;
      }
      if (abs < abs2) {
         return font;
      }
      return largerFont;
   }

   /**
    * elapsed is how late the last waitFrame woke; when it reaches the limit, the deadline is
    * cleared so the next waitFrame starts timing afresh without waiting.
    */
   public final boolean checkElapsed(final long elapsed) {
      if (this.elapsed >= elapsed) {
         this.elapsed = 0L;
         this.deadline = -1L;
         return true;
      }
      return false;
   }

   /**
    * Yields until the deadline passes, records the lateness in elapsed, and sets the next deadline
    * from the actual wake time, so lateness is not carried forward. For example, deadline 1000, a
    * wake at 1003 and a 50 ms frame give elapsed 3 and deadline 1053. The first call only sets a
    * deadline, and refresh may then block while paused.
    */
   public final void waitFrame(final long frameMillis) {
      try {
         if (this.deadline >= 0L) {
            while (true) {
               this.frameStart = System.currentTimeMillis();
               if (this.frameStart >= this.deadline) {
                  break;
               }
               Thread.yield();
            }
            this.elapsed = this.frameStart - this.deadline;
            this.deadline = this.frameStart + frameMillis;
         }
         else {
            this.frameStart = System.currentTimeMillis();
            this.deadline = this.frameStart + frameMillis;
         }
      }
      catch (Exception ex) {}
      this.canvas.refresh();
   }

   /**
    * The first two bytes give the row count and row length (0–255 each), and the rows follow; the
    * result is null if opening or allocating fails.
    */
   public final byte[][] readResourceTable(final String s) {
      byte[][] table = null;
      try {
         final DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(s));
         final int read = resourceAsStream.read();
         final int read2 = resourceAsStream.read();
         table = new byte[read][read2];
         for (int i = 0; i < read; ++i) {
            resourceAsStream.readFully(table[i], 0, read2);
         }
         resourceAsStream.close();
      }
      catch (Exception ex) {}
      return table;
   }

   /**
    * Record 1 holds a count followed by that many ints; array must have room for count. On any
    * failure, entries not yet read keep their old values.
    */
   public final void loadIntsFromRecord(final String s, final int[] array) {
      try {
         final RecordStore recordStore = RecordStore.openRecordStore(s, true);
         final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
         for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
            array[i] = dataInputStream.readInt();
         }
      }
      catch (Exception ex) {}
   }

   public final void saveIntsToRecord(final String s, final int[] array) {
      final int length = array.length;
      try {
         final RecordStore recordStore = RecordStore.openRecordStore(s, true);
         final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         final DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
         dataOutputStream.writeInt(length);
         for (int i = 0; i < length; ++i) {
            dataOutputStream.writeInt(array[i]);
         }
         final byte[] byteArray = byteStream.toByteArray();
         try {
            // setRecord throws InvalidRecordIDException when record 1 does not exist yet, so the
            // first save adds it instead.
            recordStore.setRecord(1, byteArray, 0, byteArray.length);
         }
         catch (InvalidRecordIDException ex) {
            recordStore.addRecord(byteArray, 0, byteArray.length);
         }
      }
      catch (Exception ex2) {}
   }

   /**
    * The low 4 bits select the file and the remaining bits give its byte size, so 0x1233 reads 291
    * bytes from "3.res". The file is reloaded only when it differs from the loaded one or flags
    * bit 0 is set; the method always returns 0.
    */
   public final int loadResourceFile(final int resFile, final int flags) {
      if (resFile < 0) {
         return 0;
      }
      final int fileId = resFile & 0xF;
      final int size = resFile >> 4;
      final String string = fileId + ".res";
      // Collects garbage before allocating the new buffer, because the old one has just been
      // released.
      System.gc();
      try {
         if (ResourceScreen.loadedId != fileId || (flags & 0x1) == 0x1) {
            this.closeResource();
            ResourceScreen.resourceStream = this.getClass().getResourceAsStream(string);
            ResourceScreen.loadedId = fileId;
            ResourceScreen.readPos = 0;
            ResourceScreen.resourceData = new byte[size];
            // The whole file is copied into memory and the stream closed, so later reads use the
            // in-memory branches.
            new DataInputStream(ResourceScreen.resourceStream).readFully(ResourceScreen.resourceData, 0, size);
            ResourceScreen.resourceStream.close();
            ResourceScreen.resourceStream = null;
         }
      }
      catch (Exception ex) {}
      return 0;
   }

   public final void closeResource() {
      try {
         if (ResourceScreen.resourceStream != null) {
            ResourceScreen.resourceStream.close();
            ResourceScreen.resourceStream = null;
         }
      }
      catch (Exception ex) {}
      if (ResourceScreen.resourceData != null) {
         ResourceScreen.resourceData = null;
      }
      ResourceScreen.loadedId = -1;
      ResourceScreen.readPos = 0;
      System.gc();
   }

   public final void seekResource(int n) {
      // Converts the word offset in the low 16 bits to bytes; for example, 0x00030010 becomes byte
      // 32.
      n = (n & 0xFFFF) << 1;
      if (ResourceScreen.resourceData != null) {
         ResourceScreen.readPos = n;
         return;
      }
      try {
         // A backward seek reopens the file from the start and skips the full offset; a forward
         // seek skips only the difference.
         if (n < ResourceScreen.readPos) {
            this.loadResourceFile(ResourceScreen.loadedId, 1);
         }
         else {
            n -= ResourceScreen.readPos;
         }
         ResourceScreen.resourceStream.skip(n);
         ResourceScreen.readPos += n;
      }
      catch (Exception ex) {}
   }

   public final byte[] readBytesAt(final int start, final int end) {
      final int offset = (start & 0xFFFF) << 1;
      // The end word offset plus the byte count in end's high half, minus the start offset. For
      // readChunk with id 0x00050010 this gives offset 32 and length 32 + 5 - 32 = 5.
      final int length = ((end & 0xFFFF) << 1) + (end >> 16) - offset;
      final byte[] array = new byte[length];
      if (ResourceScreen.resourceData != null) {
         System.arraycopy(ResourceScreen.resourceData, offset, array, 0, length);
         // Leaves readPos just past the chunk so sequential reads continue after it.
         ResourceScreen.readPos = offset + length;
      }
      else {
         this.seekResource(start);
         try {
            new DataInputStream(ResourceScreen.resourceStream).readFully(array, 0, length);
            ResourceScreen.readPos += length;
         }
         catch (Exception ex) {}
      }
      return array;
   }

   public final byte[] readBytes(final int n) {
      final byte[] array = new byte[n];
      if (ResourceScreen.resourceData != null) {
         System.arraycopy(ResourceScreen.resourceData, ResourceScreen.readPos, array, 0, n);
         ResourceScreen.readPos += n;
      }
      else {
         try {
            new DataInputStream(ResourceScreen.resourceStream).readFully(array, 0, n);
            ResourceScreen.readPos += n;
         }
         catch (Exception ex) {}
      }
      return array;
   }

   public final int readUnsignedByte() {
      int read = 0;
      if (ResourceScreen.resourceData != null) {
         read = ResourceScreen.resourceData[ResourceScreen.readPos++];
      }
      else {
         try {
            read = ResourceScreen.resourceStream.read();
            ++ResourceScreen.readPos;
         }
         catch (Exception ex) {}
      }
      // On the stream path, end of data yields -1, which masks to 255.
      return read & 0xFF;
   }

   public final byte[] readChunk(final int resId) {
      return this.readBytesAt(resId, resId);
   }

   public final Image loadImage(final int resId) {
      Image image = null;
      byte[] chunk = this.readChunk(resId);
      image = this.createImage(resId, chunk, 0, chunk.length);
      chunk = null;
      System.gc();
      return image;
   }

   public final int[] readIntArray(final int resId) {
      return this.readIntArray(resId, false);
   }

   /**
    * Byte 0 is skipped, and byte 1 gives the bit width per value. The count is (length - 2) >>
    * (width >> 4), so width 8 shifts by 0, 16 by 1 and 32 by 2. Values are not sign-extended; with
    * width 16, bytes 0x01, 0x02 give 258 big-endian or 513 little-endian.
    */
   public final int[] readIntArray(final int resId, final boolean littleEndian) {
      int[] array = null;
      byte[] chunk = null;
      chunk = this.readChunk(resId);
      int pos = 0;
      ++pos;
      final int bitWidth = chunk[pos++] & 0xFF;
      array = new int[(chunk.length - 2) >> (bitWidth >> 4)];
      for (int i = 0; i < array.length; ++i) {
         if (!littleEndian) {
            for (int j = bitWidth - 8; j >= 0; j -= 8) {
               array[i] |= (chunk[pos++] & 0xFF) << j;
            }
         }
         else {
            for (int k = 0; k < bitWidth; k += 8) {
               array[i] |= (chunk[pos++] & 0xFF) << k;
            }
         }
      }
      chunk = null;
      System.gc();
      return array;
   }

   public final String[] readStringArray(final int resId) {
      String[] array = null;
      final ByteArrayInputStream byteStream = new ByteArrayInputStream(this.readChunk(resId));
      final DataInputStream dataInputStream = new DataInputStream(byteStream);
      try {
         // The chunk is an int count followed by that many DataInput UTF strings; a parse failure
         // leaves null or trailing null entries.
         final int count = dataInputStream.readInt();
         array = new String[count];
         for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readUTF();
         }
         dataInputStream.close();
         byteStream.close();
      }
      catch (Exception ex) {}
      System.gc();
      return array;
   }

   public final int loadSoundById(final int resId) {
      return this.canvas.loadSound(resId);
   }

   public final void playSoundById(final int index, final int loops, final int unused) {
      this.canvas.playSound(index, loops, unused);
   }

   public final void stopSoundById(final int index) {
      this.canvas.stopSound(index);
   }

   public final Image createImage(final int resId, final byte[] data, final int offset, final int length) {
      return this.canvas.createImage(resId, data, offset, length);
   }

   public final Image createImage(final int resId, final int width, final int height) {
      return this.canvas.createImage(resId, width, height);
   }
}
