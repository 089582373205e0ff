/*
 * Runs one chase level on a MIDP canvas: runLevel loads sprites, tables and sounds behind a
 * loading screen, then loops through a per-frame state machine and finally records a hiscore and
 * releases everything. Each pass updates speed, steering, track position, the Racer runner ahead
 * of the player and a respawning rival Racer. buildColumns then walks the track outward from the
 * current segment to fill the RoadColumn array, and renderFrame draws those columns back to front
 * with the sprites, HUD and banner. The key callbacks only edit keyMask, bannerIndex, bannerTimer,
 * finished and state, which the loop reads on its next pass. trackData is read as 9-byte segments:
 * byte 1 is a column kind, 2 the segment's step count, 3 a lane count, 4 a per-unit vertical
 * delta, 5-6 a little-endian phase increment, and 7 and 8 obstacle sheet indices.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Built with a difficulty that indexes every per-difficulty table below. A negative argument
 * becomes difficulty 0 and starts in state 100, the scripted banner sequence, instead of the
 * normal race.
 */
public class ChaseLevel extends ResourceScreen {

	// key bits set when the matching control key is pressed
	public static final int[] pressBits = {4,8,1,2,5,6,9,10};
	// key bits cleared when the matching control key is pressed
	public static final int[] opposingBits = {8,4,2,1,10,9,6,5};

	/**
	 * Passed as the runner's starting x when runLevel creates it.
	 */
	public int spawnX;
	/**
	 * Byte offset of the player's current segment in trackData. It moves in steps of 9 and wraps
	 * by subtracting trackData.length.
	 */
	public int trackPos;

	/**
	 * Static, so buildColumns and the wrap checks all read the one table loaded for the current
	 * difficulty. runLevel sets it to null on exit.
	 */
	public static byte[] trackData;

	/**
	 * Filled by buildColumns each frame. Only the first columnCount entries are valid, and index 0
	 * is the nearest column.
	 */
	public RoadColumn[] columns;
	public Racer runner;
	public Racer rival;
	/**
	 * Number of columns buildColumns filled on the last frame. It is at most 30, because the loop
	 * stops once the scale falls to 16.
	 */
	public int columnCount;
	/**
	 * Acceleration weight indexed by speed >> 10. The main loop keeps speed at 16128 or below, so
	 * the index stays within 0..15. Example: at speed 5120 the index is 5 and the weight is 144,
	 * so a steerVelocity of 256 adds (256*144)>>8 = 144 to speed.
	 */
	public static final int[] accelCurve = {256,256,256,256,256,144,144,144,128,128,112,112,96,80,64,48,0};
	/**
	 * Indexed with (sp >> 8) + 32 in buildColumns. Each read is added to the running horizontal
	 * offset of the road.
	 */
	public byte[] hillTable;
	/**
	 * columnScale[i] = 256 - 8*i, so column 0 is drawn at full scale (256) and column 31 at 8.
	 * columnStep[i] = (i+1)*256 is the 8.8 fixed-point track distance between column i and column
	 * i+1.
	 */
	public int[] columnScale;
	public int[] columnStep;
	/**
	 * Stripe width per column: (4*scale)>>7, rounded up to even by adding 2 when odd, then halved.
	 * Example: scale 256 gives 8, so the value is 4. Scale 248 gives 7, which is odd, becomes 9,
	 * and gives 4.
	 */
	public int[] columnHalf;
	/**
	 * Lane spacing per column as 48*scale, an 8.8 fixed-point pixel step. renderFrame adds it to
	 * an x shifted left by 8 bits.
	 */
	public static int[] columnSpan;
	/**
	 * Loaded from beam.bin. Rows are selected by wheelFrame >> 1 and columns by the column index
	 * minus the wheel half-height.
	 */
	public byte[][] beamData;
	/**
	 * Strip widths for the 16 columns that renderFrame overlays when difficulty is 2. The table is
	 * indexed the same way as a beamData row.
	 */
	public static final int[] columnWidths = {22,24,24,26,28,28,30,30,30,32,32,32,32,32,30,26};
	/**
	 * Eight colours per difficulty, selected with difficulty << 3; renderFrame reads entries 0 to
	 * 5. For difficulty 1, entries 8 to 15 are replaced from paletteAlt row levelIndex.
	 */
	public int[] palette;
	public int[] paletteAlt;
	/**
	 * Raised by one, up to 6, each time countdownLeft drops. It selects the paletteAlt row for
	 * difficulty 1.
	 */
	public int levelIndex = 0;
	/**
	 * Per-difficulty number of steps the runner starts ahead of the player.
	 */
	public static int[] levelLengths;
	
	/**
	 * These six tables each hold one resource id per difficulty (0 to 4).
	 */
	public static final int[] rivalSpriteIds = {78058846,78058846,78059442,78058846,70975791};
	public static final int[] roadSpriteIds = {49152119,135594478,61408761,61933518,69536167};
	public static final int[] runnerSpriteIds = {81071034,80678437,80810125,80745206,35323937};
	public static final int[] speedSpriteIds = {17435130,17435130,20974207,17435130,17435130};
	public static final int[] speedDigitIds = {17565934,17565934,17566068,17565934,17565934};
	public static final int[] trackIds = {25952634,28312128,36569880,33031215,30672171};
	/**
	 * One entry per difficulty. A negative entry leaves the matching obstacle slot empty.
	 */
	public int[] obstacleIdA;
	public int[] obstacleIdB;
	public int[] obstacleIdC;

	/**
	 * Sixteen gaps between a respawned rival and the player, used in turn through rivalIndex &
	 * 0xf.
	 */
	public static final int[] rivalSpacing = {8,10,8,12,14,8,8,15,8,8,12,15,15,8,8,8};

	public TileSheet wheelSprite;
	public TileSheet roadSprite;
	public TileSheet rivalSprite;
	public TileSheet shadowSprite;
	public TileSheet labelSprite;
	public TileSheet flameSprite;
	public TileSheet digitSprite;
	/**
	 * Slots 1 to 3 are filled from the obstacle ids and slot 0 is never assigned. A track byte of
	 * 0 therefore maps to a null sheet, and null means no obstacle.
	 */
	public TileSheet[] obstacleSprites;
	public TileSheet splashSprite;
	public TileSheet markerSprite;
	public TileSheet speedDigits;
	public TileSheet pointerSprite;
	public TileSheet runnerSprite;
	public TileSheet speedSprite;
	public Image progressBar;
	public Image progressFrame;
	public int centerX;
	public int viewCenterX;
	public int horizonY;
	/**
	 * Horizontal road sprite scroll, kept in pixels << 10 and wrapped into 0..frameWidth << 10.
	 */
	public int roadScroll = 0;
	public int trackBottomY;
	public int trackCenterX;
	public int wheelY;
	public int wheelFrame;
	/**
	 * buildColumns starts this at the bottom screen row and subtracts each column's height. It
	 * ends at the top of the farthest column, where renderFrame starts drawing down.
	 */
	public int columnBottom;
	public int labelX;
	public int labelY;
	public int labelShift = 0;
	public int labelOffset = 0;
	public int labelSlide;
	public int shadowFrame;
	public int rightX;
	public int flagWidth;
	public int progressX;
	public int indicatorY;
	public int speedX;
	public int speedY;
	/**
	 * Selects the HUD part renderFrame redraws this frame, cycling 0..6. A negative value redraws
	 * every part and fills the sky from y 0. It is set to -2 when the scene overlaps the HUD,
	 * which gives two full redraws (-2, then -1).
	 */
	public int indicatorPhase = -1;
	public int indicatorBlinkY = 0;
	public Font hudFont;
	public int trackPhase = 0;
	/**
	 * Returned by runLevel. It stays 0 unless the runner reaches 16 hits in state 0, which sets it
	 * to 2.
	 */
	public int result;
	public int difficulty = 0;
	public int bobPhase = 0;
	public int trackSegFrame = 0;
	/**
	 * Player's sideways offset from the road center. Values beyond ±sh (see the main loop) count
	 * as off the road.
	 */
	public int lateralOffset;
	/**
	 * Knock-back set to ±2048 by an obstacle and ±1792 by a collision. It decays by 256 per frame,
	 * so 2048 lasts 8 frames, and during that time it overrides the steering-based wheel frame and
	 * lean.
	 */
	public int turnImpulse = 0;
	/**
	 * Fixed-point speed: speed >> 8 is the number of 1/64-step track units advanced per frame. In
	 * state 0 it is clamped to 0..16128.
	 */
	public int speed = 0;
	public int tiltAccum = 0;
	public int tilt = 0;
	public int lean = 0;
	/**
	 * 0 is racing, 100 and 101 the scripted banner sequence, 250 paused, and 254 the ending
	 * slowdown. Any value of 255 or more ends runLevel's loop.
	 */
	public int state = 0;
	/**
	 * Held key bits: 1 and 2 steer, 4 and 8 accelerate and brake. Set by onKeyPressed and cleared
	 * by onKeyReleased.
	 */
	public int keyMask = 0;
	/**
	 * Index into bannerTexts of the banner being shown, or -1 for none.
	 */
	public int bannerIndex = -1;
	/**
	 * Counts down once the banner text has reached labelSlide. A value of 65535 keeps a pause
	 * banner up until a key resets it.
	 */
	public int bannerTimer = 0;
	public int turnFrame = 0;
	public int flameFrame = 0;
	public boolean inTurn = false;
	public boolean debugMode = false;
	public boolean runnerStarted = false;
	public boolean finished = false;
	public boolean steering = false;
	/**
	 * Two displayed digits, countdownLeft then countdownTick. blinkTick counts 16 frames per tick,
	 * and countdownTick runs 9 down to -1 before countdownLeft drops. From 6 and 9 that is 70
	 * ticks, or 1120 frames.
	 */
	public int countdownLeft;
	public int countdownTick;
	public int blinkTick;
	/**
	 * Steering input in -256..256. It drives wheelFrame and lean when there is no turnImpulse.
	 */
	public int steerAngle = 0;
	/**
	 * Acceleration input in -512..256. A positive value adds speed through accelCurve, and a
	 * negative value subtracts itself directly.
	 */
	public int steerVelocity = 0;
	public String[] bannerTexts;
	public int musicA;
	public int sfxA;
	public int sfxB;
	public int musicB;
	public int sfxC;
	public int sfxD;
	public long frameStart2;
	public long drawMs;
	public long calcStart;
	public long calcMs;
	public long mainMs;
	public int droppedFrames = 0;
	/**
	 * Position inside the current track step, in units of 1/64. When it reaches 64, the step
	 * advances and 64 is subtracted.
	 */
	public int columnFrame;
	public int rivalIndex = 0;
	
    public ChaseLevel(int param) {
        difficulty = param;
        if(difficulty < 0) {
            difficulty = 0;
            state = 100;
        }
    }
    /**
     * Draws the title centered with "Loading..." under it, then stacks howMuch copies of the
     * loading image down from the title's top. runLevel calls it with 7 down to 0. Anchor 20 is
     * TOP|LEFT. With a null title it returns right after clearing, without a refresh.
     */
    public final void drawLoadingScreen(int howMuch, Image title, Image loading) {
        super.clearScreen();
        graphics.setColor(254, 254, 254);
        Font f = graphics.getFont();
        if(title == null)
            return;
        // Centers the block formed by the title, the font height and a 2-pixel gap.
        int x = (canvas.screenWidth - title.getWidth()) >> 1;
        int y = (canvas.screenHeight - (title.getHeight() + f.getHeight() + 2)) >> 1;
        graphics.drawImage(title, x, y, 20);
        graphics.drawString("Loading...", x, y + title.getHeight() + 2, 20);
        for(int i = 0; i < howMuch; i++) {
            graphics.drawImage(loading, x, y, 20);
            y += loading.getHeight();
        }

        canvas.refresh();
        System.gc();
    }
    /**
     * Starts a banner sliding in from the right edge. labelOffset is where the text starts
     * scrolling, just left of the screen edge by the icon width. Only the comparison of duration
     * with 0xffff matters: at 0xffff or more, the text stops at x 30; otherwise it scrolls until
     * its own width has passed x 0. bannerTimer then gives 24 more frames.
     */
    public final void showBanner(int id, int duration) {
        bannerIndex = id;
        labelX = canvas.screenWidth;
        labelOffset = labelX - (labelSprite.frameWidth + 2);
        labelShift = hudFont.stringWidth(bannerTexts[bannerIndex]);
        if(duration >= 0xffff)
            labelSlide = 30;
        else
            labelSlide = -labelShift;
        // The main loop decrements this only after labelOffset has reached labelSlide. The banner
        // therefore lasts for the scroll plus 25 frames.
        bannerTimer = 24;
    }
    /**
     * Blocks for the whole level and returns result. Loading, the frame loop and cleanup all run
     * on the caller's thread.
     */
    public final int runLevel() {
        canvas.releaseSounds();
        Image title = null;
        Image loading = null;
        super.loadResourceFile(244881, 0);
        title = super.loadImage(71175992);
        loading = super.loadImage(17109335);
        // Each loading screen call draws one bar fewer than the last, from 7 down to 0.
        drawLoadingScreen(7, title, loading);
        hudFont = super.pickFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 12);
        graphics.setFont(hudFont);
        // An IOException from any load here skips the rest of this block. Loading then continues
        // with the layout below.
        try {
            super.loadResourceFile(213170, 0);
            System.gc();
            progressBar = super.loadImage(7471104);
            progressFrame = super.loadImage(8126521);
            roadSprite = new TileSheet(1, 1, roadSpriteIds[difficulty], this, 2);
            // For difficulty 4, the runner and rival sprites are read from a second resource file.
            // That file is opened again below for every difficulty before the shared sprites.
            if(difficulty == 4)
                super.loadResourceFile(118723, 0);
            runnerSprite = new TileSheet(runnerSpriteIds[difficulty], this, 2);
            rivalSprite = new TileSheet(rivalSpriteIds[difficulty], this, 2);
            drawLoadingScreen(6, title, loading);
            super.loadResourceFile(118723, 0);
            shadowSprite = new TileSheet(38601549, this, 2);
            wheelSprite = new TileSheet(9, 1, 49874036, this, 2);
            System.gc();
            obstacleIdA = super.readIntArray(1441792);
            obstacleIdB = super.readIntArray(1441803);
            obstacleIdC = super.readIntArray(1441814);
            obstacleSprites = new TileSheet[4];
            if(obstacleIdA[difficulty] >= 0)
                obstacleSprites[1] = new TileSheet(obstacleIdA[difficulty], this, 2);
            if(obstacleIdB[difficulty] >= 0)
                obstacleSprites[2] = new TileSheet(obstacleIdB[difficulty], this, 2);
            if(obstacleIdC[difficulty] >= 0)
                obstacleSprites[3] = new TileSheet(obstacleIdC[difficulty], this, 2);
            System.gc();
            drawLoadingScreen(5, title, loading);
            digitSprite = new TileSheet(10, 1, 30803971, this, 2);
            speedDigits = new TileSheet(10, 1, speedDigitIds[difficulty], this, 2);
            speedSprite = new TileSheet(1, 1, speedSpriteIds[difficulty], this, 2);
            markerSprite = new TileSheet(1, 4, 13175583, this, 2);
            System.gc();
            drawLoadingScreen(4, title, loading);
            // Below 10240 free bytes, the loading images are dropped, so the remaining loading
            // screens only clear the screen.
            if(Runtime.getRuntime().freeMemory() < 10240L) {
                title = null;
                loading = null;
            }
            System.gc();
            labelSprite = new TileSheet(1, 1, 22088580, this, 2);
            pointerSprite = new TileSheet(1, 1, 12586029, this, 2);
            flameSprite = new TileSheet(2, 8, 41684109, this, 2);
            splashSprite = new TileSheet(1, 4, 23465419, this, 2);
            System.gc();
            drawLoadingScreen(3, title, loading);
            System.gc();
        }
        catch(IOException ioexception) { }
        drawLoadingScreen(2, title, loading);
        centerX = canvas.screenWidth >> 1;
        viewCenterX = canvas.viewWidth >> 1;
        // The horizon sits 32 pixels plus one road-sprite height above the bottom. trackBottomY
        // then moves from here as the track's vertical deltas accumulate.
        horizonY = (canvas.screenHeight - 32) - roadSprite.frameHeight;
        trackBottomY = horizonY;
        trackCenterX = viewCenterX;
        wheelY = (canvas.screenHeight - wheelSprite.frameHeight) - 2;
        lateralOffset = 0;
        int t = 0;
        rightX = centerX - digitSprite.frameWidth;
        // The bar is split into 8 equal flags. renderFrame reveals one flag per two runner hits,
        // up to 8.
        flagWidth = progressBar.getWidth() >> 3;
        progressX = (rightX - progressBar.getWidth()) >> 1;
        // Vertically centers the marker row and the progress bar against the digit sprite height,
        // 6 pixels from the top.
        indicatorY = 6 + ((digitSprite.frameHeight - (progressBar.getHeight() + markerSprite.frameHeight)) >> 1);
        speedX = (centerX + digitSprite.frameWidth) + ((rightX - speedSprite.frameWidth) >> 1);
        speedY = 6 + ((digitSprite.frameHeight - speedSprite.frameHeight) >> 1);
        indicatorBlinkY = (speedY + (speedSprite.frameHeight >> 1)) + digitSprite.frameHeight;
        labelX = (canvas.screenWidth - 100) >> 1;
        labelY = indicatorBlinkY + 2;
        // Moves labelY halfway toward 32 pixels above the horizon, then clamps it so the banner
        // never starts below trackBottomY.
        labelY += (trackBottomY - labelY - 32) >> 1;
        if(labelY >= trackBottomY)
            labelY = trackBottomY;
        // Countdown starts at digits 6 and 9. Ticks do not run until the countdown is started when
        // the player gets within 7 steps of the runner.
        countdownTick = 9;
        countdownLeft = 6;
        blinkTick = 0;
        drawLoadingScreen(1, title, loading);
        columnScale = new int[32];
        columnStep = new int[32];
        columns = new RoadColumn[32];
        columnHalf = new int[32];
        columnSpan = new int[32];
        // Builds the per-column tables. s stays 256, and s2 falls by 8 each column to give the
        // scale.
        for(int i = 0,s=256,s2=256; i < 32; i++,s2-=8) {
            columns[i] = new RoadColumn();
            columnScale[i] = s2;
            columnStep[i] = (i + 1) * s;
            int tt = (4 * s2) >> 7;
            if((tt & 1) != 0)
                tt += 2;
            columnHalf[i] = tt >> 1;
            // Stored as 48*scale so lane lines can be stepped in 8.8 fixed point.
            columnSpan[i] = 48 * s2;
        }

        drawLoadingScreen(0, title, loading);
        title = null;
        loading = null;
        System.gc();
        super.loadResourceFile(56036, 0);
        hillTable = super.readChunk(4259840);
        // Key names for banner placeholders. Slot 2 joins the names of config[2] and config[3]
        // with "-".
        String[] keyNames = new String[4];
        keyNames[0] = canvas.getKeyName(ChaseMIDlet.config[0]);
        keyNames[1] = canvas.getKeyName(ChaseMIDlet.config[1]);
        keyNames[2] = canvas.getKeyName(ChaseMIDlet.config[2]) + "-" + canvas.getKeyName(ChaseMIDlet.config[3]);
        keyNames[3] = canvas.getKeyName(ChaseMIDlet.config[4]);
        bannerTexts = super.readStringArray(27590812);
        for(int i = 0; i < bannerTexts.length; i++) {
            // Only the first "%" in each string is replaced. The digit after it, minus 48 (the
            // char code of '0'), picks the key name, so "%3" becomes keyNames[3] and both
            // placeholder characters are removed.
            int pos = bannerTexts[i].indexOf("%");
            if(pos >= 0) {
                int keySlot = bannerTexts[i].charAt(pos + 1) - 48;
                bannerTexts[i] = bannerTexts[i].substring(0, pos) + keyNames[keySlot] + bannerTexts[i].substring(pos + 2);
            }
        }

        trackData = super.readChunk(trackIds[difficulty]);
        palette = super.readIntArray(10618389);
        paletteAlt = super.readIntArray(14812774);
        levelLengths = super.readIntArray(1442159);
        musicA = super.loadSoundById(-1);
        sfxA = super.loadSoundById(2424865);
        sfxB = super.loadSoundById(3080244);
        musicB = super.loadSoundById(2228300);
        sfxC = super.loadSoundById(3539037);
        sfxD = super.loadSoundById(3473537);
        super.closeResource();
        // beamData is read after closeResource, through its own file name.
        beamData = super.readResourceTable("beam.bin");
        levelIndex = 0;
        // Difficulty 1 starts with paletteAlt row 0 in its palette slots. The countdown swaps in
        // later rows.
        if(difficulty == 1) {
            for(int i = 0; i < 8; i++)
                palette[8 + i] = paletteAlt[i];
        }
        // The runner is created at spawnX. The loop below walks it ahead levelLengths[difficulty]
        // + 1 steps, crossing segments using byte 2 of each one.
        runner = new Racer(spawnX, 0, 32, 16, null);
        rival = new Racer(-1, 0, 32, 16, null);
        runner.step = 0;
        runner.distance = 0;
        // Uses <=, so distance ends one above the level length. Each wrap past the end of
        // trackData restarts from the beginning.
        while(runner.distance <= levelLengths[difficulty]) {
            runner.step++;
            runner.distance++;
            if(runner.step >= trackData[runner.position +2]) {
                runner.position += 9;
                if(runner.position >= trackData.length)
                    runner.position -= trackData.length;
                runner.step = 0;
            }
        }

       	keyNames = null;
       	title = null;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight);
        result = 0;
        // Banner 2 opens the level; duration 60 is below 0xffff, so the text scrolls fully off.
        showBanner(2, 60);
        speed = 0;
        int tutorialBanner = 8;
        // State 100 starts without music; the normal race starts musicA here and restarts it when
        // the countdown begins.
        if(state != 100)
            playMusicCue(musicA, 0, 100);
        // Ends when state reaches 255 (ending finished or menu exit) or 256 (end of the scripted
        // sequence).
        while(state < 255) {
            System.currentTimeMillis();
            switch(state) {
            // Shows banner tutorialBanner, holds speed at 8192 and disables player lean through
            // steering. At banner 13 the runner is put 4 subunits into the step four steps ahead
            // of the player's, moving to the next segment if that step count reaches 64.
            case 100:
                steering = true;
                runnerStarted = true;
                showBanner(tutorialBanner, 80);
                speed = 8192;
                if(tutorialBanner == 13) {
                    runner.position = trackPos;
                    runner.step = trackSegFrame + 4;
                    runner.subPhase = 0;
                    runner.distance = 4;
                    if(runner.step >= 64) {
                        runner.step -= 64;
                        runner.position += 9;
                        if(runner.position >= trackData.length)
                            runner.position -= trackData.length;
                    }
                }
                state++;
                break;
            // Waits for the current banner to finish, then goes back to state 100 with the next
            // banner. After banner 14 it moves to state 256, which ends the loop. From banner 13
            // on, the speed is 13824 and the runner's target x is 0.
            case 101:
                speed = 8192;
                if(rival.targetX == 0)
                    rival.targetX = 44;
                blinkTick = blinkTick + 1 & 1;
                if(tutorialBanner >= 13) {
                    speed = 13824;
                    runner.targetX = 0;
                }
                if(bannerTimer <= 0) {
                    if(++tutorialBanner > 14) {
                        state = 256;
                        break;
                    }
                    state = 100;
                }
                break;
            // Normal race: runs the countdown, then turns the accelerate and brake bits into
            // steerVelocity and speed.
            case 0: // main loop
                if(blinkTick++ >= 15) {
                    blinkTick = 0;
                    // When countdownTick passes below 0, either the last countdownLeft has run
                    // out, which shows banner 0 and starts the ending, or countdownLeft drops and
                    // countdownTick restarts at 9.
                    countdownTick--;
                    if(countdownTick < 0) {
                        if(countdownLeft == 0) {
                            showBanner(0, 80);
                            state = 254;
                            countdownTick = 0;
                            countdownLeft = 0;
                        } else {
                            // For difficulty 1, each countdownLeft step loads the next paletteAlt
                            // row and forces a full HUD redraw.
                            if(levelIndex < 6)
                                levelIndex++;
                            if(difficulty == 1) {
                                for(int i = 0; i < 8; i++)
                                    palette[8 + i] = paletteAlt[(levelIndex << 3) + i];
                                indicatorPhase = -1;
                            }
                            countdownLeft--;
                            countdownTick = 9;
                            if(countdownLeft == 2)
                                showBanner(3, 60);
                        }
                    }
                }
                // Accelerate adds 32 per frame up to 256, and brake subtracts 64 down to -512.
                // With neither key, the value moves 256 toward 0, so any value reaches 0 within
                // two frames. When config[8] is 1, pressing one key first zeroes velocity left
                // from the other.
                if((keyMask & 4) > 0) {
                    steerVelocity += 32;
                    if(steerVelocity > 256)
                        steerVelocity = 256;
                    if(ChaseMIDlet.config[8] == 1 && steerVelocity < 0)
                        steerVelocity = 0;
                } else
                if((keyMask & 8) > 0) {
                    steerVelocity -= 64;
                    if(steerVelocity < -512)
                        steerVelocity = -512;
                    if(ChaseMIDlet.config[8] == 1 && steerVelocity > 0)
                        steerVelocity = 0;
                } else
                if(steerVelocity > 0)
                    steerVelocity -= 256;
                else
                if(steerVelocity < 0)
                    steerVelocity += 256;
                // Coasting loses 200 per frame. Accelerating is weighted by accelCurve, and
                // braking subtracts steerVelocity directly. Example: at speed 0 with velocity 256,
                // the weight is 256, so speed rises by 256.
                if(steerVelocity == 0)
                    speed -= 200;
                else
                if(steerVelocity > 0)
                    speed += (steerVelocity * accelCurve[speed >> 10]) >> 8;
                else
                    speed += steerVelocity;
                // This break leaves only the switch; the rest of the frame still runs.
                if(speed < 0) {
                    speed = 0;
                    break;
                }
                // Clamped to 16128 = 63 << 8, which keeps accelCurve's index at 15 or below.
                if(speed >= 16384)
                    speed = 16128;
                break;
            // Paused: finished stops the physics block while columns and the frame keep drawing.
            // The menu banner stays up.
            case 250: // exit request pending
                bannerTimer = 65535;
                finished = true;
                break;
            // Ending: speed drops by 256 per frame, the runner keeps its current x, and the loop
            // moves to state 255 once the banner has run out.
            case 254: // game over animation pending
                steering = true;
                runner.targetX = runner.x;
                if(speed >= 256)
                    speed -= 256;
                else
                    speed = 0;
                if(bannerTimer <= 0)
                    state++;
                break;
            }
            // Physics is skipped while finished is true, which only the pause state sets.
            if(!finished) {
                // ds is the number of 1/64 units advanced this frame. The vertical accumulation at
                // the end of this block uses it.
                int ds = speed >> 8;
                columnFrame += ds;
                // sh is the road's half-width minus the wheel width, all halved: (lanes*48 -
                // wheelWidth) >> 1. With 3 lanes and a 30-pixel wheel this is 57. Past ±sh the
                // player is off the road.
                int sh = ((trackData[trackPos + 3] * 48) - wheelSprite.frameWidth) >> 1;
                // Track logic runs once per completed step, when columnFrame has passed 64.
                if(columnFrame >= 64) {
                    // Obstacles exist only on odd steps, which is where buildColumns attaches
                    // their sheets. Slot byte 7 is hit within 50 pixels beyond +sh, and byte 8
                    // within 50 beyond -sh. Each hit pushes back by 2048 and costs 5376 speed.
                    if(lateralOffset >= sh && lateralOffset <= sh + 50 && obstacleSprites[trackData[trackPos + 7]] != null && (trackSegFrame & 1) != 0) {
                        if(ChaseMIDlet.config[9] == 1)
                            canvas.vibrate(100, 15);
                        turnImpulse = -2048;
                        speed -= 5376;
                        if(speed < 0)
                            speed = 0;
                        playSfxCue(sfxA, 1, 1);
                    } else
                    if(obstacleSprites[trackData[trackPos + 8]] != null && (trackSegFrame & 1) != 0 && lateralOffset <= -sh && lateralOffset >= -(sh + 50)) {
                        if(ChaseMIDlet.config[9] == 1)
                            canvas.vibrate(100, 15);
                        turnImpulse = 2048;
                        speed -= 5376;
                        if(speed < 0)
                            speed = 0;
                        playSfxCue(sfxA, 1, 1);
                    }
                    // The step advances only while the player is moving.
                    if(speed != 0) {
                        trackSegFrame++;
                        if(trackSegFrame >= trackData[trackPos + 2]) {
                            // When a segment ends, this frame's ds is split. The part i is charged
                            // at the old segment's vertical delta, and ds becomes columnFrame - 9
                            // for the new segment's delta below.
                            int i = ds - (columnFrame - 9);
                            t += trackData[trackPos + 4] * i;
                            trackPos += 9;
                            if(trackPos >= trackData.length)
                                trackPos -= trackData.length;
                            trackSegFrame = 0;
                            ds = columnFrame - 9;
                        }
                        // The 16-bit phase increment is built from an unsigned low byte and a
                        // signed high byte. `|` binds looser than `&` and `<<`, so this is (0xff &
                        // lo) | (hi << 8).
                        trackPhase += 0xff & trackData[trackPos + 5] | trackData[(trackPos + 5) + 1] << 8;
                        columnFrame -= 64;
                        // Both Racers count their gap to the player in steps, so each step the
                        // player completes shortens the gap by one.
                        runner.distance--;
                        rival.distance--;
                        // Starts the countdown once, when the runner is fewer than 7 steps ahead.
                        // Difficulty 4 gets 4 for countdownLeft instead of 6, and musicA is
                        // restarted from the beginning.
                        if(!runnerStarted && runner.distance < 7) {
                            runnerStarted = true;
                            showBanner(1, 60);
                            if(difficulty == 4)
                                countdownLeft = 4;
                            else
                                countdownLeft = 6;
                            countdownTick = 0;
                            blinkTick = 0;
                            super.stopSoundById(musicA);
                            playMusicCue(musicA, 0, 100);
                            playSfxCue(musicB, 1, 50);
                        }
                    }
                }
                // t keeps a 6-bit fraction of vertical movement, and trackBottomY moves by whole
                // units. Example: delta 3 over 40 units gives t = 120, so trackBottomY moves by 1
                // and 56 is kept.
                t += trackData[trackPos + 4] * ds;
                trackBottomY += t >> 6;
                t &= 0x3f;
                // After 16 hits, the runner is held at the player's speed with no target speed.
                if(runner.hits >= 16) {
                    runner.speed = speed;
                    runner.targetSpeed = 0;
                }
                runner.advance();
                // When the player has passed the runner, the runner is put back 4 subunits ahead
                // of the player. From columnFrame 59 on, it is moved to its next segment and its
                // subPhase is reduced by 64.
                if(runner.distance < 0) {
                    runner.distance = 0;
                    runner.subPhase = columnFrame + 4;
                    runner.step = trackSegFrame;
                    if(columnFrame < 59) {
                        runner.position = trackPos;
                    } else {
                        runner.subPhase -= 64;
                        runner.position += 9;
                        if(runner.position >= trackData.length)
                            runner.position -= trackData.length;
                    }
                } else
                if(runner.distance == 0) {
                    if(runner.subPhase < columnFrame)
                        runner.subPhase = columnFrame;
                } else
                if(runner.distance > 6 && speed - runner.speed >= 2048 && speed >= 2048) {
                    runner.targetSpeed = speed - 2048;
                    runner.speed = speed - 2048;
                }
                // A collision needs the runner within 16 subunits ahead, the state below 254, and
                // a screen x within 16 pixels of trackCenterX.
                if(state < 254 && runner.distance < 1 && runner.subPhase - columnFrame < 16) {
                    int i = viewCenterX + runner.screenX;
                    if(i >= trackCenterX - 16 && i <= trackCenterX + 16) {
                        if(ChaseMIDlet.config[9] == 1)
                            canvas.vibrate(50, 10);
                        speed = runner.collide(speed);
                        // Both sides are pushed apart by a quarter of the screen gap. Example: a
                        // gap of +12 moves lateralOffset by -3 and runner.x by +3, and sets
                        // turnImpulse to 1792.
                        lateralOffset -= (i - trackCenterX) >> 2;
                        runner.x += (i - trackCenterX) >> 2;
                        if(i > trackCenterX)
                            turnImpulse = 1792;
                        else
                            turnImpulse = -1792;
                        // The 16th hit during the race starts the ending with result 2 and stops
                        // the music.
                        if(runner.hits >= 16 && state == 0) {
                            result = 2;
                            showBanner(5, 80);
                            state = 254;
                            super.stopSoundById(musicA);
                            playSfxCue(sfxB, 1, 1);
                        } else {
                            playSfxCue(sfxA, 1, 1);
                        }
                    }
                }
                // A negative position means there is no rival. A new one is placed
                // rivalSpacing[rivalIndex] steps ahead of the player, and its lane is taken from
                // Racer.laneTable. rivalIndex advances twice per spawn and wraps at 16.
                if(rival.position < 0) {
                    int gap = rivalSpacing[rivalIndex++];
                    rivalIndex &= 0xf;
                    if(speed >= 0) {
                        if(difficulty == 4)
                            rival.mode = 1;
                        rival.position = trackPos;
                        rival.step = trackSegFrame;
                        rival.subPhase = 0;
                        rival.distance = 0;
                        while(rival.distance < gap) {
                            rival.distance++;
                            rival.step++;
                            if(rival.step >= trackData[rival.position + 2]) {
                                rival.position += 9;
                                if(rival.position >= trackData.length)
                                    rival.position -= trackData.length;
                                rival.step = 0;
                            }
                        }

                        rival.targetSpeed = 9490;
                        byte b = trackData[rival.position + 3];
                        // Lane x starts at -(lanes*48)/2 + 24, then adds 48 per lane from
                        // laneTable, then centers the sprite in its 48-pixel lane. Example: 3
                        // lanes and lane 1 give -48 + 48 = 0, before centering.
                        rival.x = -(b * 48 >> 1) + 24;
                        rival.x += Racer.laneTable[b][rivalIndex++] * 48;
                        rival.x += (48 - rivalSprite.frameWidth) >> 1;
                        rivalIndex &= 0xf;
                        rival.targetX = rival.x;
                    }
                } else {
                    // The rival is removed once the player passes it or it gets more than 15 steps
                    // ahead.
                    rival.advanceRival();
                    if(rival.distance < 0)
                        rival.position = -1;
                    else
                    if(rival.distance > 15)
                        rival.position = -1;
                }
                // Same collision as the runner's, but with a 24-pixel window. It applies in every
                // state and never counts toward the ending.
                if(rival.distance < 1 && rival.subPhase - columnFrame < 16 && rival.position >= 0) {
                    int i = viewCenterX + rival.screenX;
                    if(i >= trackCenterX - 24 && i <= trackCenterX + 24) {
                        if(ChaseMIDlet.config[9] == 1)
                            canvas.vibrate(50, 10);
                        playSfxCue(sfxA, 1, 1);
                        speed = rival.collide(speed);
                        lateralOffset -= (i - trackCenterX) >> 2;
                        rival.x += (i - trackCenterX) >> 2;
                        if(i > trackCenterX)
                            turnImpulse = 1792;
                        else
                            turnImpulse = -1792;
                    }
                }
                // Steering keys move steerAngle by 128 per frame within ±256. With no steering key
                // it moves 32 per frame back toward 0, so full lock takes 8 frames to center.
                if((keyMask & 1) > 0) {
                    steerAngle += 128;
                    if(steerAngle > 256)
                        steerAngle = 256;
                } else
                if((keyMask & 2) > 0) {
                    steerAngle -= 128;
                    if(steerAngle < -256)
                        steerAngle = -256;
                } else
                if(steerAngle > 0)
                    steerAngle -= 32;
                else
                if(steerAngle < 0)
                    steerAngle += 32;
                // While a knock-back lasts, the wheel shows its end frame (8 or 0) and lean comes
                // from the impulse. Otherwise steerAngle 256 gives frame 0 and lean 6, 0 gives
                // frame 4, and -256 gives frame 8.
                if(turnImpulse != 0) {
                    inTurn = true;
                    if(turnImpulse > 0) {
                        wheelFrame = 8;
                        turnImpulse -= 256;
                    } else
                    if(turnImpulse < 0) {
                        turnImpulse += 256;
                        wheelFrame = 0;
                    }
                    lean = turnImpulse >> 8;
                } else {
                    wheelFrame = 4 - (steerAngle >> 6);
                    lean = (steerAngle * 6) >> 8;
                }
                // In steering mode (the scripted and ending states) the player cannot drift
                // sideways by leaning.
                if(!steering)
                    lateralOffset += lean;
                
                // Off the road on either side costs 200 speed per frame; sfxD plays only on the
                // negative side.
                if(lateralOffset <= -sh) { //boundary crossed
                    speed -= 200;
                    if(speed < 0)
                        speed = 0;
                    playSfxCue(sfxD, 1, 0);
                } else
                if(lateralOffset >= sh) {
                    speed -= 200;
                    if(speed < 0)
                        speed = 0;
                }
                // bobPhase cycles 0, 4, 8, 12; buildColumns reads it for the shadow animation.
                bobPhase += 4;
                if(bobPhase >= 16)
                    bobPhase = 0;
            }
            // Runs even while paused, so the scene is still laid out and drawn.
            buildColumns();
            // The banner box slides in by one eighth of the screen per frame. The text then
            // scrolls 4 pixels per frame to labelSlide, and only after that does bannerTimer count
            // down to hide it.
            if(bannerIndex >= 0) {
                if(labelX > 0)
                    labelX -= canvas.screenWidth >> 3;
                if(labelOffset > labelSlide) {
                    labelOffset -= 4;
                } else
                if(bannerTimer-- <= 0)
                    bannerIndex = -1;
            }
            if(!debugMode)
                calcStart = System.currentTimeMillis() - calcStart;
            // When checkElapsed(66) reports the frame is already over budget, drawing and the wait
            // are skipped for this frame and droppedFrames is incremented.
            if(!super.checkElapsed(66L)) {
                renderFrame();
                super.waitFrame(66L);
            } else {
                droppedFrames++;
            }
        }
        canvas.stopVibration();
        // Hiscores are four ints per entry. The first holds (difficulty + 1) in the low 4 bits and
        // runner.hits >> 1 from bit 8 up.
        if(result == 0 || difficulty == 4) {
            int k;
            // Scans past entries of a higher difficulty level, and past same-level entries whose
            // stored hit count is at least this one. The table is therefore kept ordered by level,
            // then by hit count, both descending, and a tie goes after the existing entry.
            for(k = 0; k < ChaseMIDlet.hiscores.length && difficulty + 1 <= (ChaseMIDlet.hiscores[k] & 0xf) && (difficulty + 1 != (ChaseMIDlet.hiscores[k] & 0xf) || runner.hits >> 1 <= ChaseMIDlet.hiscores[k] >> 8); k += 4);
            if(k < ChaseMIDlet.hiscores.length) {
                // Shifts each entry from the end down to k+1 one slot later, dropping the last, to
                // open slot k.
                for(int i = ((ChaseMIDlet.hiscores.length - 4) + 4) - 4; i > k; i -= 4) {
                    ChaseMIDlet.hiscores[i] = ChaseMIDlet.hiscores[i - 4];
                    ChaseMIDlet.hiscores[i + 1] = ChaseMIDlet.hiscores[(i - 4) + 1];
                    ChaseMIDlet.hiscores[i + 2] = ChaseMIDlet.hiscores[(i - 4) + 2];
                    ChaseMIDlet.hiscores[i + 3] = ChaseMIDlet.hiscores[(i - 4) + 3];
                }
                // Example: difficulty 2 with 10 hits stores 3 | (5 << 8). newHiscore gets k, the
                // int index of the new entry.
                ChaseMIDlet.hiscores[k] = (difficulty + 1) | (runner.hits >> 1) << 8;
                ChaseMIDlet.hiscores[k + 1] = 32;
                ChaseMIDlet.hiscores[k + 2] = 32;
                ChaseMIDlet.hiscores[k + 3] = 32;
                super.saveIntsToRecord("Hiscores", ChaseMIDlet.hiscores);
                ChaseMIDlet.newHiscore = k;
            }
        }
        // Every sheet and table loaded above is released and set to null so the memory can be
        // collected before the next screen.
        super.stopSoundById(0);
        runnerSprite.release();
        runnerSprite = null;
        rivalSprite.release();
        rivalSprite = null;
        roadSprite.release();
        roadSprite = null;
        shadowSprite.release();
        shadowSprite = null;
        wheelSprite.release();
        wheelSprite = null;
        if(obstacleSprites[1] != null)
            obstacleSprites[1].release();
        obstacleSprites[1] = null;
        if(obstacleSprites[2] != null)
            obstacleSprites[2].release();
        obstacleSprites[2] = null;
        if(obstacleSprites[3] != null)
            obstacleSprites[3].release();
        obstacleSprites[3] = null;
        digitSprite.release();
        digitSprite = null;
        speedDigits.release();
        speedDigits = null;
        speedSprite.release();
        speedSprite = null;
        markerSprite.release();
        markerSprite = null;
        progressBar = null;
        progressFrame = null;
        labelSprite.release();
        labelSprite = null;
        pointerSprite.release();
        pointerSprite = null;
        flameSprite.release();
        flameSprite = null;
        splashSprite.release();
        splashSprite = null;
        trackData = null;
        hillTable = null;
        columnSpan = null;
        runner = null;
        rival = null;
        canvas.releaseSounds();
        System.gc();
        return result;
    }
    /**
     * Walks the track from the player's segment, step and frame in units of 1/64 step, using local
     * copies so the real position is untouched. A column is emitted whenever depth reaches
     * nextDepth >> 8. Since nextDepth grows by (n+1)*256, column n sits n(n+1)/2 units ahead,
     * giving 0, 1, 3, 6 and so on. Each column's scale falls by 8, and the loop ends when it
     * reaches 16, after 30 columns (the farthest at 435 units).
     */
    public final void buildColumns() {
        calcStart = System.currentTimeMillis();
        int depth = 0;
        int nextDepth = 0;
        int sz = 0;
        int sp = 0;
        int ro = 0;
        int tz = 256;
        int numz = 0;
        columnBottom = canvas.screenHeight - 1;
        columnCount = 0;
        // sp accumulates the phase at each emitted column, and ro the horizontal offset read from
        // hillTable. sz and screenZOffset accumulate vertical deltas into column heights.
        int l = 0;
        int tp = trackPos;
        int tf = columnFrame;
        int ts = trackSegFrame;
        int tph = trackPhase;
        int screenZOffset = 0;
        int phz = 0;
        RoadColumn column = columns[0];
        do {
            if(depth == (nextDepth >> 8)) {
                sp += tph >> 8;
                // The road's horizontal offset at each column is the running sum of hillTable
                // entries picked by the accumulated phase.
                ro += hillTable[(sp >> 8) + 32];
                // Beyond the first column, each height is the vertical deltas accumulated since
                // the previous column divided by 1024, plus one pixel, with the remainder carried
                // forward.
                if(numz > 0) {
                    sz += screenZOffset;
                    phz = sz >> 10;
                    sz -= phz << 10;
                } else {
                    // The first column runs once per frame using the player's own phase. It
                    // scrolls the road sprite and builds tilt, which pushes lateralOffset, or
                    // which sets steerAngle directly in steering mode.
                    if(!finished) {
                        roadScroll += sp * (speed >> 8);
                        if(roadScroll > roadSprite.frameWidth << 10)
                            roadScroll -= roadSprite.frameWidth << 10;
                        else
                        if(roadScroll < 0)
                            roadScroll += roadSprite.frameWidth << 10;
                        // tilt is the whole part of tiltAccum >> 9, and the remainder is kept.
                        // Example: a phase of 4 at speed >> 8 = 32 adds 128 per frame, so tilt
                        // becomes 1 every fourth frame.
                        tiltAccum += sp * (speed >> 8);
                        tilt = tiltAccum >> 9;
                        tiltAccum -= tilt << 9;
                        inTurn = false;
                        // A strong lean against a strong tilt marks a turn, plays sfxC and reduces
                        // tilt by one step.
                        if(lean >= 6 && tilt <= -6) {
                            inTurn = true;
                            playSfxCue(sfxC, 1, 2);
                            tilt--;
                        } else
                        if(lean <= 6 && tilt >= 6) {
                            inTurn = true;
                            playSfxCue(sfxC, 1, 2);
                            tilt++;
                        }
                        // In steering mode, tilt 1 becomes steerAngle -256, the clamp limit.
                        if(!steering) {
                            lateralOffset += tilt;
                        } else {
                            steerAngle = -(tilt << 8);
                            if(steerAngle < -256)
                                steerAngle = -256;
                            else
                            if(steerAngle > 256)
                                steerAngle = 256;
                        }
                        phz = 0;
                    }
                }
                // A negative accumulated height becomes 0; otherwise the height is one pixel more
                // than the carry.
                if(phz < 0)
                    phz = 0;
                else
                    phz++;
                column = columns[columnCount++];
                column.scale = tz;
                // Sprite frame grows with distance: scale 256 gives 0, scale 128 gives 4, and
                // small scales give 7.
                column.frame = 7 - ((7 * tz) >> 8);
                if(column.frame > 7)
                    column.frame = 7;
                else
                if(column.frame < 0)
                    column.frame = 0;
                // Precedence makes this byte 1 | (ts & 1), so odd steps set bit 0 and alternate
                // the column style.
                column.kind = trackData[tp + 1] | ts & 1;
                column.x = ((lateralOffset * tz) >> 8) + ro;
                columnBottom -= phz;
                column.height = phz;
                // Half of lanes*48 at this scale. Example: 3 lanes at scale 256 give 72, and
                // markings gets 4 lane lines.
                column.halfWidth = (trackData[tp + 3] * 48 * tz) >> 9;
                column.markings = trackData[tp + 3] + 1;
                if(column.halfWidth < 0)
                    column.halfWidth = 0;
                column.leftSheet = null;
                column.rightSheet = null;
                nextDepth += columnStep[numz];
                if(++numz >= 32)
                    break;
                tz = columnScale[numz];
            }
            // A Racer is assigned to the last emitted column when the walk reaches its exact
            // segment, step and subPhase. A Racer the walk never reaches keeps column -1 and is
            // not drawn.
            if(runner.position == tp && runner.step == ts && runner.subPhase == tf) {
                runner.column = columnCount - 1;
                runner.screenX = ((runner.x * tz) >> 8) + column.x;
                // Palette 0..2 by screen side: screenX from -16 up to 15 gives 1, 16 or more gives
                // 0, and below -16 gives 2. Example: 40 gives 1 - (56 >> 5) = 0.
                int k = 1 - ((runner.screenX + 16) >> 5);
                if(k < 0)
                    k = 0;
                else
                if(k > 2)
                    k = 2;
                // No hits means no shadow. Otherwise the shadow palette rises every 4 hits, and is
                // fixed at 3 from 16 hits on.
                if(runner.hits <= 0)
                    shadowFrame = -1;
                else
                {
                    if(runner.hits >= 16)
                        shadowFrame = 3;
                    else
                        shadowFrame = (runner.hits >> 2) & 3;
                    shadowSprite.setPalette(shadowFrame);
                    // (bobPhase >> 1) & 12 gives 0, 0, 4, 4 over the bob cycle, so the shadow
                    // alternates between two poses every two frames. The pose is offset by half
                    // the column's distance frame.
                    shadowFrame = ((bobPhase >> 1) & 12) + (column.frame >> 1);
                }
                runner.palette = k;
            }
            if(rival.position == tp && rival.step == ts && rival.subPhase == tf) {
                rival.column = columnCount - 1;
                rival.screenX = ((rival.x * tz) >> 8) + column.x;
                int rivalLane = 1 - ((rival.screenX + 16) >> 5);
                if(rivalLane < 0)
                    rivalLane = 0;
                else
                if(rivalLane > 2)
                    rivalLane = 2;
                rival.palette = rivalLane;
            }
            // Each iteration advances one 1/64 unit and accumulates that segment's vertical delta.
            depth++;
            tf++;
            screenZOffset += trackData[tp + 4];
            // At each step boundary, odd steps attach that segment's obstacle sheets to the most
            // recently emitted column. Then the step, and at segment end the segment, advance with
            // wrap.
            if(tf >= 64) {
                if((ts & 1) == 1)
                    column.leftSheet = obstacleSprites[trackData[tp + 7]];
                if((ts & 1) == 1)
                    column.rightSheet = obstacleSprites[trackData[tp + 8]];
                ts++;
                if(ts >= trackData[tp + 2]) {
                    tp += 9;
                    if(tp >= trackData.length)
                        tp -= trackData.length;
                    ts = 0;
                }
                // The phase increment is read from the segment the walk has just entered.
                tph += 0xff & trackData[tp + 5] | trackData[tp + 5 + 1] << 8;
                tf -= 64;
                l++;
            }
        } while(tz > 16);
        if(!debugMode)
            calcStart = System.currentTimeMillis() - calcStart;
    }
    /**
     * Draws the sky fill and road strip, the ground, one or all HUD parts, the columns from
     * farthest to nearest with obstacles and Racers, the wheel with its effects, and the banner.
     */
    public final void renderFrame() {
        int i = 0;
        if(debugMode) {
            graphics.setClip(0, 0, canvas.viewWidth, canvas.viewHeight);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight);
            graphics.setColor(0, 0, 0);
            graphics.drawString("msCalc:" + calcMs, 0, 0, 20);
            graphics.drawString("msDraw:" + drawMs, 0, 10, 20);
            graphics.drawString("msMain:" + mainMs, 0, 20, 20);
            graphics.drawString("Free Mem:" + Runtime.getRuntime().freeMemory(), 0, 35, 20);
            graphics.drawString("Total Mem:" + Runtime.getRuntime().totalMemory(), 0, 45, 20);
            graphics.drawString("dropped:" + droppedFrames, 0, 70, 20);
            graphics.drawString("cur lag:" + elapsed, 0, 90, 20);
            return;
        }
        frameStart2 = System.currentTimeMillis();
        super.resetClip();
        i = wheelSprite.frameHeight >> 1;
        // When the horizon or the runner rises into the HUD area, a full redraw is forced so
        // nothing is left over.
        if(trackBottomY < indicatorBlinkY || (columnBottom - runnerSprite.frameHeight) - 18 < indicatorBlinkY)
            indicatorPhase = -2;
        int j = 0;
        // In incremental frames the sky fill starts below the HUD, so HUD pixels not being updated
        // this frame are kept.
        if(indicatorPhase < 0)
            j = 0;
        else
            j = indicatorBlinkY;
        graphics.setColor(palette[(difficulty << 3) + 0]);
        graphics.fillRect(0, j, canvas.viewWidth, (trackBottomY + roadSprite.frameHeight) - j);
        int j2 = 0;
        j2 = -(roadScroll >> 10);
        // The road sprite is tiled across the view, starting left of 0 by the scroll amount.
        do {
            roadSprite.drawClipped(j2, trackBottomY, 0);
            j2 += roadSprite.frameWidth;
        } while(j2 < canvas.viewWidth);
        super.resetClip();
        graphics.setColor(palette[(difficulty << 3) + 1]);
        j2 = trackBottomY + roadSprite.frameHeight;
        // The ground fill starts at whichever is higher, the road strip's bottom or the top of the
        // farthest column.
        if(columnBottom < j2)
            j2 = columnBottom;
        graphics.fillRect(0, j2, canvas.viewWidth, canvas.viewHeight - j2);
        super.resetClip();
        // Phase 0 redraws countdownLeft and phase 1 countdownTick, each over a fresh background
        // box. A negative phase draws both.
        if(indicatorPhase <= 1 || indicatorPhase < 0) {
            graphics.setColor(palette[(difficulty << 3) + 0]);
            int k = (canvas.screenWidth >> 1) - digitSprite.frameWidth;
            int i1 = (speedSprite.frameHeight >> 1) + speedY;
            if(indicatorPhase == 0 || indicatorPhase < 0) {
                if(indicatorPhase >= 0)
                    graphics.fillRect(k, i1, digitSprite.frameWidth, digitSprite.frameHeight);
                digitSprite.drawClipped(k, i1, countdownLeft);
            }
            k += digitSprite.frameWidth;
            if(indicatorPhase == 1 || indicatorPhase < 0) {
                if(indicatorPhase >= 0)
                    graphics.fillRect(k, i1, digitSprite.frameWidth, digitSprite.frameHeight);
                digitSprite.drawClipped(k, i1, countdownTick);
            }
        }
        super.resetClip();
        if(indicatorPhase == 2 || indicatorPhase < 0) { // distance to the runner
            int k = markerSprite.frameWidth >> 1;
            // The two markers sit half the runner gap apart, centered on the bar. Example: bar
            // width 64 and distance 20 give i1 = 27 and i2 = 37. When the gap is under 4, a single
            // marker blinks instead.
            int i1 = (progressBar.getWidth() - (runner.distance >> 1)) >> 1;
            if(i1 <= 0)
                i1 = 0;
            if(indicatorPhase >= 0) {
                graphics.setColor(palette[(difficulty << 3) + 0]);
                graphics.fillRect((progressX - k + i1) - 1, indicatorY, progressBar.getWidth() + markerSprite.frameWidth + 1, markerSprite.frameHeight);
            }
            if(runner.distance < 4)
                markerSprite.drawClipped(progressX - k + i1, indicatorY, blinkTick & 1);
            else {
                markerSprite.drawClipped(progressX - k + i1, indicatorY, 0);
                int i2 = progressBar.getWidth() - i1;
                markerSprite.drawClipped(progressX - k + i2, indicatorY, 1);
            }
        }
        if(indicatorPhase == 3 || indicatorPhase < 0) { //progress bar
            // The bar is clipped to reveal one flag per two hits, up to 8 flags. Its frame is only
            // drawn on full redraws.
            int k = runner.hits >> 1;
            if(k > 8)
                k = 8;
            if(indicatorPhase < 0) {
                super.resetClip();
                graphics.drawImage(progressFrame, progressX, indicatorY + markerSprite.frameHeight, 20);
            }
            graphics.setClip(progressX, indicatorY + markerSprite.frameHeight, flagWidth * k, 8);
            graphics.drawImage(progressBar, progressX, indicatorY + markerSprite.frameHeight, 20);
        }
        if(indicatorPhase < 0) // speedometer sprite
            speedSprite.drawClipped(speedX, speedY, 0);
        if(indicatorPhase >= 4 || indicatorPhase < 0) {
            // Displayed speed is speed >> 7, split into three digits. Example: 16128 shows 1, 2,
            // 6. Phase 4 draws the first two digits and phase 5 the last.
            int k = speed >> 7;
            int hundreds = k / 100;
            int i2 = k - hundreds * 100;
            k = speedX + speedDigits.frameWidth;
            if(indicatorPhase == 4 || indicatorPhase < 0)
                speedDigits.drawClipped(k, 6 + speedY, hundreds);
            int tens = i2 / 10;
            int ones = i2 - tens * 10;
            k += speedDigits.frameWidth;
            if(indicatorPhase == 4 || indicatorPhase < 0)
                speedDigits.drawClipped(k, 6 + speedY, tens);
            k += speedDigits.frameWidth;
            if(indicatorPhase == 5 || indicatorPhase < 0)
                speedDigits.drawClipped(k, 6 + speedY, ones);
        }
        // Post-increment: phase 6 wraps to 0, and a negative phase counts up toward 0.
        if(indicatorPhase++ >= 6)
            indicatorPhase = 0;
        int yy = columnBottom;
        super.resetClip();
        // Back to front: yy starts at the farthest column's top and moves down by each column's
        // height.
        for(int i2 = columnCount - 1; i2 >= 0; i2--) {
            graphics.setClip(0, 0, canvas.viewWidth, canvas.viewHeight);
            int h = columns[i2].height;
            int ofx = columns[i2].halfWidth;
            int w = ofx << 1;
            int ct = columns[i2].x;
            int by = columns[i2].kind;
            int markings = columns[i2].markings;
            int spriteX = 0;
            int xx = (ct + centerX) - ofx;
            int p = columns[i2].frame;
            // The high nibble of kind picks a group of eight palette entries, and the low nibble
            // picks the case below.
            int paletteBase = (by & -16) >> 1;
            if(h > 0) {
                switch(by & 0xf) {
                default:
                    break;

                // Road fill plus markings+1 lane lines of width columnHalf, spaced 48*scale apart
                // in 8.8 fixed point. Example: 3 lanes at scale 256 put lines every 48 pixels
                // across a 144-pixel road.
                case 0: {
                    int ax = columnHalf[i2];
                    int gg = w;
                    int zz = xx;
                    graphics.setColor(palette[3 + paletteBase]);
                    graphics.fillRect(zz, yy, gg, h);
                    // Difficulty 2 overlays a strip on 16 columns starting at index i, the wheel
                    // half-height. Each strip's offset comes from beamData's row for the current
                    // wheel frame, and its width from columnWidths.
                    if(difficulty == 2 && i2 < i + 16 && i2 >= i) {
                        int k2 = beamData[wheelFrame >> 1][i2 - i];
                        graphics.setColor(0x505050);
                        graphics.fillRect(trackCenterX - k2, yy, columnWidths[i2 - i], h);
                    }
                    graphics.setColor(palette[5 + paletteBase]);
                    if(ax != 0) {
                        xx <<= 8;
                        for(spriteX = 0; spriteX < markings; spriteX++) {
                            graphics.fillRect(xx >> 8, yy, ax, h);
                            xx += columnSpan[i2];
                        }
                    }
                    break;
                }

                // Full-width verge in the difficulty's colour 2 with a plain road on top, and the
                // same difficulty 2 strip.
                case 1:
                    graphics.setColor(palette[2 + (difficulty << 3)]);
                    graphics.fillRect(0, yy, canvas.viewWidth, h);
                    graphics.setColor(palette[4 + paletteBase]);
                    graphics.fillRect(xx, yy, w, h);
                    if(difficulty == 2 && i2 < i + 16 && i2 >= i) {
                        int k2 = beamData[wheelFrame >> 1][i2 - i];
                        graphics.setColor(0x626370);
                        graphics.fillRect(trackCenterX - k2, yy, columnWidths[i2 - i], h);
                    }
                    break;
                
                // Road with both edges painted in the difficulty's colour 2, each twice the stripe
                // width.
                case 2: {
                    int ax2 = columnHalf[i2] << 1;
                    graphics.setColor(palette[3 + paletteBase]);
                    graphics.fillRect(xx, yy, w, h);
                    if(ax2 != 0) {
                        graphics.setColor(palette[2 + (difficulty << 3)]);
                        graphics.fillRect(xx, yy, ax2, h);
                        graphics.fillRect(xx + (w - ax2), yy, ax2, h);
                    }
                    break;
                }

                // Verge like case 1, with edges in the difficulty's colour 1.
                case 3: {
                    int ax2 = columnHalf[i2] << 1;
                    graphics.setColor(palette[2 + (difficulty << 3)]);
                    graphics.fillRect(0, yy, canvas.viewWidth, h);
                    graphics.setColor(palette[4 + paletteBase]);
                    graphics.fillRect(xx, yy, w, h);
                    if(ax2 != 0) {
                        graphics.setColor(palette[1 + (difficulty << 3)]);
                        graphics.fillRect(xx, yy, ax2, h);
                        graphics.fillRect(xx + (w - ax2), yy, ax2, h);
                    }
                    break;
                }
                
                // Center line whose width comes from columnHalf indexed by the distance frame,
                // ending at the road's midpoint.
                case 4: {
                    int gg = w;
                    int zz = columnHalf[p];
                    int bg = xx;
                    graphics.setColor(palette[3 + paletteBase]);
                    graphics.fillRect(bg, yy, gg, h);
                    graphics.setColor(palette[5 + paletteBase]);
                    gg = w >> 1;
                    xx += gg - zz;
                    graphics.fillRect(xx, yy, zz, h);
                    break;
                }

                // Verge and road only, no markings.
                case 5:
                    graphics.setColor(palette[2 + (difficulty << 3)]);
                    graphics.fillRect(0, yy, canvas.viewWidth, h);
                    graphics.setColor(palette[4 + paletteBase]);
                    graphics.fillRect(xx, yy, w, h);
                    break;
                }
            }
            if(columns[i2].leftSheet != null) {
                columns[i2].leftSheet.setPalette(0);
                int frame = columns[i2].frame;
                // Obstacle sprites stand on the column's top row. Their gap from the road edge is
                // 4 - frame, so it shrinks with distance.
                spriteX = ((xx - columns[i2].leftSheet.frameWidth) - (4 - frame));
                int bh = yy - columns[i2].leftSheet.frameHeight;
                columns[i2].leftSheet.drawClipped(spriteX , bh, frame);
            }
            if(columns[i2].rightSheet != null) {
                columns[i2].rightSheet.setPalette(1);
                int frame = columns[i2].frame;
                spriteX = xx + w + (4 - frame);
                int ww = yy - columns[i2].rightSheet.frameHeight;
                columns[i2].rightSheet.drawClipped(spriteX , ww, frame);
            }
            // The runner is drawn with a pointer 18 pixels above it. Resetting column to -1 means
            // it is drawn only when buildColumns assigns it again.
            if(runner.column == i2) {//runner
                spriteX = viewCenterX + runner.screenX;
                int k2 = yy - runnerSprite.frameHeight;
                runner.column = -1;
                runnerSprite.setPalette(runner.palette);
                runnerSprite.drawClipped(spriteX - (runnerSprite.frameWidth >> 1), k2, columns[i2].frame);
                pointerSprite.drawClipped(spriteX - (pointerSprite.frameWidth >> 1), k2 - 18, 0);
                if(shadowFrame >= 0) {
                    // Drops the shadow toward the bottom of a sprite scaled by half the column
                    // scale.
                    k2 += (runnerSprite.frameHeight - ((runnerSprite.frameHeight * columns[i2].scale) >> 9) - shadowSprite.frameHeight);
                    shadowSprite.drawClipped(spriteX - (shadowSprite.frameWidth >> 1), k2, shadowFrame);
                    // At exactly 12 hits, banner 4 is shown once nothing else is showing.
                    if(runner.hits == 12 && bannerIndex < 0 && !steering)
                        showBanner(4, 60);
                }
            }
            if(rival.column == i2) { //rival
                spriteX = viewCenterX + rival.screenX;
                int bh = yy - rivalSprite.frameHeight;
                rival.column = -1;
                rivalSprite.setPalette(rival.palette);
                rivalSprite.drawClipped(spriteX - (rivalSprite.frameWidth >> 1), bh, columns[i2].frame);
            }
            yy += h;
        }

        // A splash shows for the first 12 frames of a knock-back, using frames 0..3 (turnFrame >>
        // 2). It is shifted 4 pixels to the knock-back's side.
        if(turnImpulse == 0) {
            turnFrame = 0;
        } else {
            inTurn = true;
            turnFrame++;
            if(turnFrame <= 12) {
                int splashX = trackCenterX - (splashSprite.frameWidth >> 1);
                if(turnImpulse < 0)
                    splashX -= 4;
                else
                    splashX += 4;
                splashSprite.drawClipped(splashX, (wheelY - splashSprite.frameHeight) + 2, turnFrame >> 2);
            }
        }
        wheelSprite.drawClipped(trackCenterX - (wheelSprite.frameWidth >> 1), wheelY, wheelFrame);
        // Flames show while turning and until the cycle runs out. flameFrame wraps at 8, but while
        // turning it falls back to 1 after 4, so it cycles 1..4. After a turn it runs on to 7,
        // wraps to 0 and stops.
        if(!inTurn && flameFrame <= 0) {
            flameFrame = 0;
        } else {
            flameSprite.drawClipped((trackCenterX - flameSprite.frameWidth) - (wheelSprite.frameWidth >> 1), (wheelY + wheelSprite.frameHeight) - flameSprite.frameHeight, flameFrame << 1);
            flameSprite.drawClipped(trackCenterX + (wheelSprite.frameWidth >> 1), (wheelY + wheelSprite.frameHeight) - flameSprite.frameHeight, 1 | flameFrame << 1);
            flameFrame = flameFrame + 1 & 7;
            if(inTurn && flameFrame > 4)
                flameFrame = 1;
        }
        
        if(bannerIndex >= 0) { //label
            // Full banner height is the icon height plus 8. In the last frames it shrinks to
            // bannerTimer*4, so the box closes up.
            int l2 = labelSprite.frameHeight + 8;
            if(bannerTimer < (l2 >> 2))
                l2 = bannerTimer << 2;
            graphics.setClip(0, labelY, canvas.viewWidth, l2);

            graphics.setColor(0x189e31);
            // During the slide-in, the top stripe grows from the left and the bottom stripe from
            // labelX to the right edge.
            graphics.fillRect(0, labelY, canvas.screenWidth - labelX, 2);
            graphics.setColor(0x29e331);
            graphics.fillRect(labelX, (labelY + l2) - 2, canvas.screenWidth - labelX, 2);
           
            // Text and fill appear only once the box has reached x 0. The text is clipped to the
            // right of the icon, and the icon is redrawn while the box is still tall enough to
            // hold it.
            if(labelX <= 0) {
                graphics.setColor(0x000829);
                graphics.fillRect(0, labelY + 2, canvas.screenWidth, l2 - 4);
            
                graphics.setColor(0xffffff);
                graphics.setClip(labelSprite.frameWidth + 4, labelY, canvas.screenWidth - 26, l2);
                graphics.drawString(bannerTexts[bannerIndex], labelOffset, (labelY + 5) + ((labelSprite.frameHeight - hudFont.getHeight()) >> 1), 20);
                if(l2 >= labelSprite.frameHeight + 4) {
                    super.resetClip();
                    graphics.setColor(0x000829);
                    graphics.fillRect(0, labelY + 2, labelSprite.frameWidth + 4, labelSprite.frameHeight + 4);
                    labelSprite.drawClipped(2, labelY + 4, 0);
                }
            }
        }

        if(!debugMode)
            drawMs = System.currentTimeMillis() - frameStart2;
    }
    /**
     * Clears the released key's bits. When config[8] is 1, bits 4 and 8 are masked out of the
     * clear, so accelerate and brake stay set until the opposing key replaces them.
     */
    public final void onKeyReleased(int keyCode) {
        for(int i = 0; i < 4; i++)
            if(keyCode == ChaseMIDlet.config[i + 0]) {
                if(ChaseMIDlet.config[8] == 1)
                    keyMask &= ~(pressBits[i + 0] & ~0xc);
                else
                    keyMask &= ~pressBits[i + 0];
                return;
            }

    }
    /**
     * Handles a key while paused. Up or down switches between banners 6 and 7, and fire, a game
     * key or the config[4] key confirms: banner 7 gives state 255 and ends the loop, anything else
     * resumes in state 0. Any other key keeps the pause.
     */
    public final void handleGameAction(int keyCode) {
        int action = canvas.getGameAction(keyCode);
        switch(action) {
        case Canvas.UP:
        case Canvas.DOWN:
            if(bannerIndex == 7)
                bannerIndex = 6;
            else
                bannerIndex = 7;
            break;
        }
        bannerTimer = 65535;
        state = 250;
        if(action >= Canvas.FIRE && action <= Canvas.GAME_D || keyCode == ChaseMIDlet.config[4]) {
            bannerTimer = 0;
            finished = false;
            if(bannerIndex == 7)
                state = 255;
            else
                state = 0;
        }
    }
    public final void onKeyPressed(int keyCode) {
        // While paused, keys go to the menu first. The config[4] key returns here so it does not
        // reopen the pause menu below.
        if(state == 250) {
            handleGameAction(keyCode);
            if(keyCode == ChaseMIDlet.config[4])
                return;
        }
        for(int i = 0; i < 4; i++) {
            if(keyCode != ChaseMIDlet.config[i + 0])
                continue;
            // Each direction key sets its bit and clears its opposing bit. This also runs during
            // pause, so the mask is current on resume.
            keyMask = keyMask & ~opposingBits[i + 0] | pressBits[i + 0];
            return;
        }

        // The config[4] key opens the pause menu. The 65535 duration keeps the text parked at x
        // 30.
        if(keyCode == ChaseMIDlet.config[4]) {
            showBanner(6, 65535);
            state = 250;
        }
    }
    /**
     * Plays only when config[6] is 1, passing all arguments through unchanged.
     */
    public final void playMusicCue(int soundId, int loops, int unused) {
        if(ChaseMIDlet.config[6] == 1)
            super.playSoundById(soundId, loops, unused);
    }
    /**
     * Same gate as playMusicCue but on config[10], so the two sound groups can be switched
     * separately.
     */
    public final void playSfxCue(int soundId, int loops, int unused) {
        if(ChaseMIDlet.config[10] == 1)
            super.playSoundById(soundId, loops, unused);
    }
}
