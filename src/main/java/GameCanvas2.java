/*
 * Provides a full-screen Nokia canvas backed by an off-screen image that every screen draws into
 * through the shared graphics. paint copies that image to the display, shifted by the shake
 * offsets. The game thread calls refresh once per frame: it blocks while paused, repaints
 * synchronously and counts down a timed vibration. Key events go to the current screen, which also
 * latches the last pressed code. Sounds are decoded from resource chunks read through the current
 * screen and are kept in numbered slots.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends FullCanvas {
   /**
    * Graphics of the off-screen buffer; it stays null until createBuffer runs, and paint draws
    * nothing until then.
    */
   public Graphics graphics;
   public ResourceScreen screen;
   public int screenWidth;
   public int screenHeight;
   /**
    * The view is never smaller than the screen, because createBuffer raises any smaller request.
    */
   public int viewWidth;
   public int viewHeight;
   public Image buffer;
   public boolean paused;
   public int shakeX;
   public int shakeY;
   public Sound[] sounds;
   public int soundCount;
   /**
    * -1 means no countdown; a positive value is decremented once per refresh, and the vibration is
    * stopped when it reaches 0.
    */
   public int vibrateTicks;

   public GameCanvas2() {
      this.graphics = null;
      this.screen = null;
      this.paused = false;
      this.shakeX = 0;
      this.shakeY = 0;
      this.vibrateTicks = -1;
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
   }

   public final Image createImage(final int resId, final byte[] data, final int offset, final int length) {
      return Image.createImage(data, offset, length);
   }

   public final Image createImage(final int resId, final int width, final int height) {
      return Image.createImage(width, height);
   }

   /**
    * Hands the new screen this canvas and the shared buffer and graphics, so all screens draw into
    * the same image.
    */
   public final void setScreen(final ResourceScreen screen) {
      if (screen != null) {
         screen.canvas = this;
         screen.graphics = this.graphics;
         screen.buffer = this.buffer;
      }
      this.screen = screen;
      // Resets the clip to the whole view so that a clip left by the previous screen does not cut
      // off the new one.
      this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
   }

   public final void createBuffer(final int width, final int height) {
      this.viewWidth = width;
      // For example, width -1 on a 176-pixel-wide screen yields 176.
      if (this.viewWidth < this.screenWidth) {
         this.viewWidth = this.screenWidth;
      }
      this.viewHeight = height;
      if (this.viewHeight < this.screenHeight) {
         this.viewHeight = this.screenHeight;
      }
      this.buffer = Image.createImage(this.viewWidth, this.viewHeight);
      this.graphics = this.buffer.getGraphics();
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
   }

   public final void refresh() {
      if (this.paused) {
         try {
            synchronized (this) {
               // Loops until the flag is actually cleared; startApp clears it and calls notifyAll
               // on this same monitor. An interruption is swallowed, and the frame then continues.
               while (this.paused) {
                  this.wait();
               }
            }
         }
         catch (Exception ex) {}
      }
      this.repaint();
      // serviceRepaints returns only after paint has run, so the game thread cannot change the
      // buffer while it is being copied to the display.
      this.serviceRepaints();
      if (this.vibrateTicks > 0) {
         --this.vibrateTicks;
         // For example, vibrate(f, 3) stops the motor on the third refresh after the call.
         if (this.vibrateTicks == 0) {
            this.stopVibration();
         }
      }
   }

   public final void paint(final Graphics graphics) {
      if (this.graphics == null) {
         return;
      }
      // Anchor 20 is TOP | LEFT; a positive shake moves the image up and to the left.
      graphics.drawImage(this.buffer, -this.shakeX, -this.shakeY, 20);
   }

   public final void setBacklight(int level) {
      // DeviceControl light levels run from 0 to 100, so the 255 passed at startup is clamped to
      // 100.
      if (level > 100) {
         level = 100;
      }
      try {
         DeviceControl.setLights(0, level);
      }
      catch (Exception ex) {}
   }

   public final void vibrate(final int frequency, final int vibrateTicks) {
      this.vibrateTicks = vibrateTicks;
      try {
         DeviceControl.startVibra(frequency, 50L);
      }
      catch (Exception ex) {}
   }

   public final void stopVibration() {
      this.vibrateTicks = 0;
      try {
         DeviceControl.stopVibra();
      }
      catch (Exception ex) {}
   }

   public final void keyReleased(final int keyCode) {
      if (this.screen != null) {
         this.screen.onKeyReleased(keyCode);
      }
   }

   public final void keyPressed(final int keyCode) {
      if (this.screen == null) {
         return;
      }
      this.screen.onKeyPressed(keyCode);
      // onKeyPressed runs before the code and flag are latched, so the game thread later picks the
      // key up through takeKeyCode or consumeKeyPending.
      this.screen.keyCode = keyCode;
      this.screen.keyPending = true;
   }

   public final void initSounds() {
      this.sounds = new Sound[8];
      this.soundCount = 0;
   }

   public final int loadSound(final int resId) {
      if (resId < 0) {
         return -1;
      }
      // Slots are handed out in load order starting at 0, out of the 8 created by initSounds;
      // releaseSounds resets the count to 0.
      final int index = this.soundCount++;
      // Reads through the current screen, so a screen must be set and the resource file holding
      // resId must already be loaded.
      final byte[] chunk = this.screen.readChunk(resId);
      // second byte holds the sound format, sound data starts after it
      final byte soundType = chunk[1];
      // Byte 0 is skipped as well, so a 10-byte chunk yields 8 bytes of sound data.
      final byte[] soundData = new byte[chunk.length - 2];
      System.arraycopy(chunk, 2, soundData, 0, soundData.length);
      this.sounds[index] = new Sound(soundData, soundType);
      return index;
   }

   public final void playSound(final int index, final int loops, final int unused) {
      // A negative index, such as the -1 returned by loadSound for a negative id, makes play and
      // stop do nothing.
      if (index < 0) {
         return;
      }
      // Plays only from the stopped state, so triggering a sound that is already playing is
      // ignored rather than restarting it.
      if (this.sounds[index] != null && this.sounds[index].getState() == Sound.SOUND_STOPPED) {
         this.sounds[index].play(loops);
      }
   }

   public final void stopSound(final int index) {
      if (index < 0) {
         return;
      }
      if (this.sounds[index] != null) {
         this.sounds[index].stop();
      }
   }

   public final void releaseSounds() {
      for (int i = 0; i < this.sounds.length; ++i) {
         if (this.sounds[i] != null) {
            this.sounds[i].release();
            this.sounds[i] = null;
         }
      }
      this.soundCount = 0;
   }
}
