/*
 * Runs the game's front-end screens: intro, splash, the sliding main menu with its options
 * submenus, hiscore entry and table, the typewritten story and cut scenes, and the scrolling help
 * text. Each screen is a blocking loop that draws through the inherited graphics and ends each
 * pass with waitFrame. Input arrives through the static pendingAction, which onKeyPressed sets and
 * runMenu clears each pass, or through consumeKeyPending. The screens share the state field, the
 * ChaseMIDlet.config and hiscores arrays, the road tables that drawGround reads, and the
 * textX/textY/charIndex typing cursor used by drawTypedText. runIntro hands over to runMenu and
 * returns its result, and runStory ends in showHelpText.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class MainScreen extends ResourceScreen implements ItemStateListener, CommandListener {
    /**
     * Screen state machine value. runIntro and runMenu reset it to 0 and loop until it reaches
     * 255, while showSplash loops only while it is below 7, so it must be below 7 when showSplash
     * starts.
     */
    public int state = 0;

    /**
     * showHelpText honours a key press to leave early only once this is above 3.
     */
    public int pauseCount = 0;

    /**
     * Fill graphic of the hiscore meter, drawn under a clip that is segmentWidth wide for each
     * unit of the entry's upper bits.
     */
    public Image meterFill;

    public Image meterFrame;

    /**
     * One eighth of the meterFill width, so eight units fill the meter.
     */
    public int segmentWidth = 0;

    /**
     * Set when a menu option or key binding changes, so runMenu writes the Prefs record once on
     * exit rather than after every change.
     */
    public boolean dirty = false;

    /**
     * Menu input code: 1 up, 2 down, 3 left, 4 right, 5 select. onKeyPressed overwrites it, so if
     * several keys arrive within one pass only the last one counts.
     */
    public static int pendingAction = 0;

    /**
     * Sprite drawn above the road band by drawGround. It must be loaded before drawGround is
     * called.
     */
    public TileSheet groundSprite;

    /**
     * In the hiscore table this holds the per-entry icons, with the frame chosen by the entry's
     * low bits. In runStory it holds the figure for the current page.
     */
    public TileSheet barSprite;

    public TileSheet introSprite;

    /**
     * Font height plus 4 pixels, recomputed whenever a screen picks its font.
     */
    public int lineHeight;

    /**
     * Pen position on the paper image, advanced by drawTypedText. Each line steps down by the font
     * height plus 2, matching the ruled lines.
     */
    public int textX = 0;

    public int textY = 0;

    /**
     * Index of the next character that drawTypedText will type. Screens reset it to 0 with textX
     * and textY before starting a new text.
     */
    public int charIndex = 0;

    /**
     * Filled by runMenu from one flat string array, consumed in order. Set 0 takes the first 6
     * strings, set 1 the next 7, set 2 the next 4 and set 3 the last 7, so the array needs at
     * least 24 entries.
     */
    public static String[][] menuLabels;

    // low bits select the target, high bits the kind of entry (submenu, toggle, key, state, exit)
    public static final int[][] menuActions = new int[][] {
        { 0x10000, 0x202, 0x201, 0x10003, 0x8064, 0x100FF },
        { 0x2008, 0x4000, 0x4001, 0x4002, 0x4003, 0x4004, 0x200 },
        { 0x2006, 0x200A, 0x2009, 0x200 },
        { 0x10004, 0x10000, 0x202, 0x201, 0x10003, 0x8064, 0x100FF }
    };

    /**
     * Per-row width of the road marks for drawGround, 32 rows, built by showHiscoreTable and
     * runStory and nulled when they finish.
     */
    public static int[] waveOffsets;

    /**
     * Per-row road scale for drawGround, in 8.8 fixed point. Row 0 holds 48*256 = 12288, which
     * gives the road a half width of 72 and a mark spacing of 48 pixels.
     */
    public static int[] waveSteps;

    /**
     * Background colours indexed by scene or story page 0 to 4, like the following per-scene
     * tables.
     */
    public static int[] bgColors = { 0x527BFF, 0x527BFF, 0x29, 0x80B5FB, 0x9CC9F2 };

    public static int[] groundColors = { 0x8C00, 0x8C00, 0x1810, 0xAC8F6A, 0x69711C };

    public static int[] accentColors = { 0x9C00, 0x9C00, 0x2918, 0xC2A997, 0x8B8D35 };

    /**
     * Two road colours per scene, picked by (scene << 1) + stripe.
     */
    public static int[] stripeColors = {
        0x808080, 0x737373, 0x808080, 0x737373, 0x000000,
        0x121320, 0x808080, 0x737373, 0x606060, 0x535353
    };

    /**
     * Colour of the lane marks that drawGround draws on stripe 0 rows.
     */
    public static int[] highlightColors = { 0xFFFFFF, 0xFFFFFF, 0x9B9A5B, 0xFFFFFF, 0xFFFF00 };

    /**
     * Handle from loadSoundById that playSound and stopSoundById use.
     */
    public int soundId;

    /**
     * Receives the typed initials from the form. showHiscoreTable also reuses it as scratch for
     * the three-letter name it draws.
     */
    public String nameInput;

    /**
     * Non-null only while the initials form is up. showHiscoreTable polls until commandAction sets
     * it to null.
     */
    public Form hiscoreForm;

    public TextField nameField;

    /**
     * The starting state only matters for showSplash. runIntro and runMenu overwrite it.
     */
    public MainScreen(int initialState) {
        this.state = initialState;
    }

    /**
     * Loads the intro art, fonts, config defaults and saved records, then shows the intro sprite
     * centred until a key is pressed. It frees the sprite and returns whatever runMenu returns.
     */
    public final int runIntro() {
        state = 0;
        try {
            super.loadResourceFile(101152, 0);
            this.introSprite = new TileSheet(1, 1, 378667280, this, 2);
            super.loadResourceFile(244881, 0);
            this.soundId = super.loadSoundById(917504);
        }
        catch (IOException e) {}
        super.pickFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 4);
        this.lineHeight = super.pickFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 10).getHeight() + 4;
        // Defaults come from the resource array, and the Prefs record is then read into that same
        // array. Reading the defaults after the record would discard the saved settings.
        ChaseMIDlet.config = super.readIntArray(3015597);
        super.loadIntsFromRecord("Prefs", ChaseMIDlet.config);
        super.loadIntsFromRecord("Hiscores", ChaseMIDlet.hiscores);
        super.graphics.setColor(0);
        super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);

        // State 0 draws the sprite and waits for a key, state 1 jumps to 255 to end the loop.
        while (state < 255) {
            switch (state) {
                case 0:
                    super.clearScreen();
                    // The subtraction binds before >>, so the shift halves the free space. For
                    // example, (176 - 100) >> 1 = 38.
                    this.introSprite.drawClipped(super.canvas.screenWidth - this.introSprite.frameWidth >> 1, super.canvas.screenHeight - this.introSprite.frameHeight >> 1, 0);
                    if (super.consumeKeyPending())
                        state += 1;
                    break;
                case 1:
                    state = 255;
                    break;
                default:
                    break;
            }
            super.waitFrame(50L);
        }
        // The intro art is dropped before the menu loads its own images.
        this.introSprite.release();
        this.introSprite = null;
        System.gc();
        return runMenu();
    }

    /**
     * Reveals the splash image from the top down. The first key shows it whole, a second key or
     * 150 passes ends the splash.
     */
    public final void showSplash() {
        int frames = 0;
        int revealed = 0;
        super.loadIntsFromRecord("Prefs", ChaseMIDlet.config);
        super.loadResourceFile(101152, 0);
        Image splash = super.loadImage(35651584);
        super.loadResourceFile(244881, 0);
        int x = (super.canvas.screenWidth - splash.getWidth()) / 2;
        int y = (super.canvas.screenHeight - splash.getHeight()) / 2;
        super.graphics.setColor(0, 0, 0);
        super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
        super.canvas.setBacklight(100);
        super.clearScreen();
        super.consumeKeyPending();
        // reveal the image top-down; a key shows it fully, a second key ends the splash
        while (state < 7) {
            // Reveal grows 3 rows per pass. A step past the height is undone, so for a 100-row
            // image it stops at 99, and only a key press sets the full height.
            revealed += 3;
            if (revealed > splash.getHeight())
                revealed -= 3;
            // The clip exposes just the revealed rows. Anchor 20 is TOP|LEFT.
            super.graphics.setClip(x, y, splash.getWidth(), revealed);
            super.graphics.drawImage(splash, x, y, 20);
            super.waitFrame(50L);

            if (super.consumeKeyPending())
                if (revealed < splash.getHeight()) {
                    revealed = splash.getHeight();
                } else {
                    state = 7;
                }

            // Counts passes so the splash also ends by itself after 150 of them.
            frames++;
            if (frames >= 150) state = 7;

        }
    }

    /**
     * Loads the menu art and labels, then animates the panel. State 0 slides it open, 1 grows the
     * selected row, 2 shrinks it before moving, 5 idles, 4 captures a key binding, 100 and 101
     * show the hiscores or help, and 253 then 254 close it. It returns the low byte of the chosen
     * exit entry.
     */
    public final int runMenu() {
        Image headerImage = null;
        Image footerLogo = null;
        Image bulletImage = null;
        TileSheet frameSheet = null;
        // -1 means no row is highlighted until the slide-in finishes.
        int selected = -1;
        int expand = 0;
        // Row to expand next. Up and down set it, and state 1 copies it into selected.
        int target = -1;
        int result = 0;
        // Cycles 0 to 25. The submenu arrows show while it is below 13, half of each cycle.
        int blink = 0;
        // 0 means the main list. Otherwise it indexes the options set whose entry subItem is shown
        // inside the enlarged row.
        int submenu = 0;
        int selectedY = 0;
        int subItem = 0;
        // config[7] is written by runStory and runScene. A value of 2 or more selects set 3, which
        // adds a leading entry returning 4.
        int menuSet = 0;
        try
        {
            super.loadResourceFile(244881, 0);
            this.soundId = super.loadSoundById(917504);
            headerImage = super.loadImage(52691908);
            footerLogo = super.loadImage(28902742);
            bulletImage = super.loadImage(16123443);
            frameSheet = new TileSheet(2, 1, 21169838, this, 2);
            String[] labels = super.readStringArray(15794183);
            menuLabels = new String[menuActions.length][];
            int next = 0;

            // Labels are handed out sequentially, so set 1 starts at label 6 and set 3 at label
            // 17.
            for (int set = 0; set < menuActions.length; set++) {
                menuLabels[set] = new String[menuActions[set].length];
                for (int item = 0; item < menuActions[set].length; item++)
                    menuLabels[set][item] = labels[(next++)];
            }
        }
        catch (Exception e)
        {
        }
        // Drops any key code taken before the menu started.
        super.takeKeyCode();
        pendingAction = 0;
        state = 0;
        int slide = 0;
        if (ChaseMIDlet.config[7] >= 2)
            menuSet = 3;
        Font font = super.pickFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 10);
        // Row height comes from set 0's six entries. For example, a frame 80 high gives (70 / 6) -
        // 1 = 10, with a minimum of 1.
        int rowHeight = (frameSheet.frameHeight - 10) / menuLabels[0].length - 1;
        if (rowHeight < 1)
            rowHeight = 1;
        do
        {
            int panelWidth = headerImage.getWidth();
            int panelX = super.canvas.screenWidth - panelWidth >> 1;
            // Centres header, frame and a footer of header height vertically, clamped to the
            // screen top.
            int top = super.canvas.screenHeight - ((headerImage.getHeight() << 1) + frameSheet.frameHeight) >> 1;
            if (top < 0) top = 0;
            super.clearScreen();
            super.graphics.setFont(font);
            super.graphics.drawImage(headerImage, panelX, top, 20);
            int panelTop = top + headerImage.getHeight();
            // The two halves of the frame sheet form the panel's left and right sides.
            frameSheet.drawClipped(panelX, panelTop, 0);
            frameSheet.drawClipped(panelX + panelWidth - frameSheet.frameWidth, panelTop, 1);
            super.resetClip();
            super.graphics.setColor(2175298);
            super.graphics.fillRect(panelX, panelTop, panelWidth, 2);
            int clipTop = panelTop;
            // Bottom edge of the sliding list. The rows are laid out upward from it.
            int y = panelTop + slide;
            if (slide > 0)
            {
                // The list starts its full height above y: 10 top padding, the rows and 4 more. As
                // slide grows, the list emerges below clipTop.
                int rowY = y - (10 + rowHeight * menuLabels[menuSet].length + 4);
                int innerWidth = panelWidth - (frameSheet.frameWidth << 1);
                int innerX = panelX + frameSheet.frameWidth;
                for (int row = 0; row < menuLabels[menuSet].length; row++)
                {
                    int h;
                    // The selected row grows upward by expand - rowHeight so that the rows below
                    // keep their place. It is drawn unclipped so it can rise above the panel.
                    // selectedY keeps the unshifted top for later layout.
                    if (row == selected) {
                        selectedY = rowY;
                        rowY -= expand - rowHeight;
                        h = expand;
                        super.resetClip();
                    }
                    else {
                        super.graphics.setClip(0, clipTop, super.canvas.screenWidth, super.canvas.screenHeight - clipTop);
                        h = rowHeight;
                    }
                    super.graphics.setColor(10461087);
                    // One-pixel separator, after which rowY moves below it.
                    super.graphics.fillRect(innerX, rowY++, innerWidth, 1);
                    super.graphics.setColor(15066597);
                    super.graphics.fillRect(innerX, rowY, innerWidth, h);
                    if (row == selected)
                    {
                        super.graphics.setColor(0);
                        super.graphics.drawString(menuLabels[menuSet][selected], innerX + 6, rowY + 4, 20);

                        super.graphics.setColor(14685498);
                        super.graphics.fillRect(innerX, rowY + 6 + font.getHeight(), innerWidth, 1);

                        super.graphics.setColor(14840711);
                        super.graphics.fillRect(innerX, rowY + 7 + font.getHeight(), innerWidth, 1);
                    }
                    rowY += h;
                    // Anchor 36 is BOTTOM|LEFT. Each row's bullet sits half a bullet width further
                    // right, forming a staircase.
                    super.graphics.drawImage(bulletImage, innerX + 4 + row * (bulletImage.getWidth() >> 1), rowY - h + 1, 36);
                }
                super.graphics.setColor(15066597);
                // 10-pixel bottom padding of the list.
                super.graphics.fillRect(innerX, rowY, innerWidth, 10);
                // y returns to the slide position so the footer is drawn under the list.
                y = clipTop + slide;
                panelWidth = innerWidth + (frameSheet.frameWidth << 1);
                panelX = innerX - frameSheet.frameWidth;
            }
            // The stepped 1-pixel lines below inset by 3, 1 and 0 pixels to round the footer's top
            // corners.
            super.graphics.setClip(0, clipTop, super.canvas.screenWidth, super.canvas.screenHeight - clipTop);
            super.graphics.setColor(9214113);
            super.graphics.fillRect(panelX + 3, y - 3, panelWidth - 6, 1);
            super.graphics.fillRect(panelX + 1, y - 2, panelWidth - 2, 1);
            super.graphics.fillRect(panelX, y - 1, panelWidth, 1);
            super.graphics.setColor(6449529);
            super.graphics.fillRect(panelX, y++, panelWidth, 1);
            super.graphics.fillRect(2 + (panelWidth - 13) >> 1, y - 2, 13, 2);
            super.graphics.setColor(2241092);
            super.graphics.fillRect(panelX, y, panelWidth, headerImage.getHeight());
            // Anchor 17 is TOP|HCENTER.
            super.graphics.drawImage(footerLogo, super.canvas.screenWidth >> 1, y + 2, 17);
            int bottom = y + headerImage.getHeight();
            super.graphics.setColor(2041907);
            super.graphics.fillRect(panelX, bottom - 2, panelWidth, 1);
            super.graphics.fillRect(panelX, bottom++, panelWidth, 2);
            // show the current submenu option inside the expanded row
            if ((submenu != 0) && (state == 5)) {
                int textHeight = font.getHeight() + 10;
                int boxTop = selectedY - expand;
                super.graphics.setClip(0, boxTop, super.canvas.screenWidth, expand - 4);
                // Places the label block in the enlarged box. It mirrors the layout used by state
                // 4.
                int labelY = boxTop + (textHeight + (selectedY - textHeight >> 1));
                int centerX = super.canvas.screenWidth >> 1;
                super.graphics.setColor(0);
                int action = menuActions[submenu][subItem];
                // Masking only the low nibble yields the entry kind, so 0x2008 and 0x200A both
                // give 0x2000.
                switch (action & ~0xF) {
                    case 8192:
                        super.graphics.drawString(menuLabels[submenu][subItem], centerX, labelY - 1, 33);
                        // Toggle values 0 and 1 show Off and On, and 4 or more shows n/a. The
                        // label is anchored BOTTOM|HCENTER above the centre line and the value
                        // TOP|HCENTER below it.
                        if (ChaseMIDlet.config[action & 0xF] < 4) {
                            if (ChaseMIDlet.config[action & 0xF] == 0) {
                                super.graphics.drawString("Off", centerX, labelY + 1, 17);
                                break;
                            }
                            super.graphics.drawString("On", centerX, labelY + 1, 17);
                            break;
                        }
                        super.graphics.drawString("n/a", centerX, labelY + 1, 17);
                        break;
                    case 16384:
                        super.graphics.drawString(menuLabels[submenu][subItem], centerX, labelY - 1, 33);
                        // Key-binding entries show the platform name of the stored key code.
                        super.graphics.drawString(super.canvas.getKeyName(ChaseMIDlet.config[action & 0xF]), centerX, labelY + 1, 17);
                        break;
                    default:
                        super.graphics.drawString(menuLabels[submenu][subItem], centerX, labelY - (font.getHeight() >> 1), 17);
                        break;
                }
                int arrowX = (super.canvas.screenWidth - headerImage.getWidth() >> 1) + frameSheet.frameWidth + 4;
                if (blink < 13) {
                    super.graphics.drawString("<<", arrowX, labelY - (font.getHeight() >> 1), 20);

                    // Anchor 24 is TOP|RIGHT, so this arrow mirrors the left one about the centre.
                    super.graphics.drawString(">>", super.canvas.screenWidth - arrowX, labelY - (font.getHeight() >> 1), 24);
                }
            }
            switch (state)
            {
                case 0:
                    // Opens 4 pixels per pass. With a frame 80 high that takes 20 passes, after
                    // which row 0 starts to grow.
                    slide += 4;
                    if (slide >= frameSheet.frameHeight)
                    {
                        slide = frameSheet.frameHeight;
                        state += 1;
                        target = 0;
                    }
                    break;
                // selected follows target on every pass, so a move takes effect as soon as the
                // collapse hands back to state 1.
                case 1:
                {
                    selected = target;
                    // Inside a submenu the full height is selectedY, so boxTop = selectedY -
                    // expand reaches 0 and the box covers everything above the row.
                    int fullHeight = font.getHeight() + 16;
                    if (submenu != 0) {
                        fullHeight = selectedY;
                    }
                    expand += 6;
                    if (expand >= fullHeight)
                    {
                        expand = fullHeight;
                        state = 5;
                    }
                    break;
                }
                // Shrinks the current row to normal height, then state 1 grows the new target,
                // which animates the highlight moving.
                case 2:
                    expand -= 6;
                    if (expand <= rowHeight)
                    {
                        expand = rowHeight;
                        state = 1;
                    }
                    break;
                // Shows the prompt and blocks the loop until a key arrives, storing its code in
                // config at the entry's low nibble, for example config[3] for 0x4003.
                case 4:
                {
                    int textHeight = font.getHeight() + 10;
                    int boxTop = selectedY - expand;
                    super.graphics.setClip(0, boxTop, super.canvas.screenWidth, expand - 4);
                    int labelY = boxTop + (textHeight + (selectedY - textHeight >> 1));
                    int centerX = super.canvas.screenWidth >> 1;
                    super.graphics.setColor(0);
                    int action = menuActions[submenu][subItem];
                    super.graphics.drawString("Press a key...", centerX, labelY - (font.getHeight() >> 1), 17);

                    // The first consumeKeyPending drops the select press that led here, so the
                    // binding is taken from a fresh key.
                    super.consumeKeyPending();
                    super.waitFrame(0L);
                    while (!super.consumeKeyPending());
                    ChaseMIDlet.config[(action & 0xF)] = super.takeKeyCode();
                    // Clears the action that onKeyPressed posted for the bound key so it is not
                    // treated as navigation.
                    pendingAction = 0;
                    state = 5;
                    break;
                }
                // After the sub-screen returns, the panel restarts from the closed slide-in with
                // nothing selected.
                case 100:
                    showHiscoreTable();
                    state = 0;
                    slide = 0;
                    expand = 0;
                    selected = -1;
                    break;
                case 101:
                    showHelpText();
                    state = 0;
                    slide = 0;
                    expand = 0;
                    selected = -1;
                    break;
                // Closing step: collapse the row 4 pixels per pass, then clear the selection.
                case 253:
                    if (expand > 0)
                    {
                        expand -= 4;
                    }
                    else
                    {
                        selected = -1;
                        state += 1;
                    }
                    break;
                // Slide shuts 4 pixels per pass. The zero test comes first, so 255 is reached one
                // pass after slide hits 0.
                case 254:
                    if (slide == 0) state += 1;
                    slide -= 4;
                    if (slide <= 0) slide = 0;
                    break;
                default:
                    break;
            }
            // Navigation is ignored while sliding in (state 0) or closing (254 and up).
            switch (pendingAction)
            {
                // Moving wraps around the current set. For example, up from row 0 of set 0 gives
                // -1 + 6 = 5. Moving also leaves any open submenu.
                case 1:
                    if ((state >= 1) && (state < 254))
                    {
                        target = selected - 1;
                        if (target < 0) target += menuLabels[menuSet].length;
                        submenu = 0;
                        state = 2;
                    }
                    break;
                case 2:
                    if ((state >= 1) && (state < 254))
                    {
                        target = selected + 1;
                        if (target >= menuLabels[menuSet].length) target -= menuLabels[menuSet].length;
                        submenu = 0;
                        state = 2;
                    }
                    break;
                // Left and right step through the entries of the open submenu, wrapping at both
                // ends.
                case 3:
                    if (state > 1)
                    {
                        subItem--;
                        if (subItem < 0) subItem += menuLabels[submenu].length;
                    }
                    break;
                case 4:
                    if (state > 1)
                    {
                        subItem++;
                        if (subItem >= menuLabels[submenu].length) subItem -= menuLabels[submenu].length;
                    }
                    break;
                // The selected action comes from the submenu entry if one is open, otherwise from
                // the main row.
                case 5:
                    if ((state > 1) && (state < 254))
                    {
                        int action = submenu != 0 ? menuActions[submenu][subItem] : menuActions[menuSet][selected];
                        super.stopSoundById(this.soundId);
                        playSound(this.soundId, 1, 1);

                        // The kind is the value above the low byte: 0x200 submenu, 0x2000 toggle,
                        // 0x4000 key binding, 0x8000 state jump, 0x10000 exit with a result. A
                        // 0x200 entry with low byte 0 returns to the main list.
                        switch (action & ~0xFF)
                        {
                            // Opening a submenu restarts state 1, which grows the row to the
                            // full-height box because submenu is now non-zero.
                            case 512:
                                state = 1;
                                submenu = action & 0xFF;
                                subItem = 0;
                                break;
                            // Flips a flag between 0 and 1. A stored value of 4 or more is left as
                            // it is, yet dirty is still set.
                            case 8192:
                                if (ChaseMIDlet.config[(action & 0xF)] < 4)
                                {
                                    if (ChaseMIDlet.config[(action & 0xF)] == 0) {
                                        ChaseMIDlet.config[(action & 0xF)] = 1; } else
                                        ChaseMIDlet.config[(action & 0xF)] = 0;
                                }
                                this.dirty = true;
                                break;
                            case 16384:
                                state = 4;
                                this.dirty = true;
                                break;
                            // Jumps to a screen state. For example, 0x8064 gives state 100, the
                            // hiscore table.
                            case 32768:
                                state = (action & 0xFF);
                                break;
                            // Keeps the low byte as the return value, for example 3 for 0x10003 or
                            // 255 for 0x100FF, and starts the closing animation.
                            case 65536:
                                result = action & 0xFF;
                                state = 253;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Cleared each pass so that one press acts exactly once.
            pendingAction = 0;
            if (blink++ >= 25) blink = 0;
            super.waitFrame(50L);
        }
        while (state < 255);
        // Preferences are written once on exit, only if something changed.
        if (this.dirty)
        {
            super.saveIntsToRecord("Prefs", ChaseMIDlet.config);
            this.dirty = false;
        }
        // Result 255 skips the loading message.
        if (result != 255)
        {
            super.resetClip();
            super.graphics.setColor(16777215);
            super.graphics.drawString("Loading...", super.canvas.screenWidth >> 1, font.getHeight(), 17);
            super.waitFrame(0L);
        }
        if (frameSheet != null) frameSheet.release();
        System.gc();
        return result;
    }

    /**
     * Copies the field on each edit. commandAction reads the final text again on OK.
     */
    public final void itemStateChanged(Item item) { this.nameInput = ((TextField)item).getString(); }

    public Command okCommand;

    /**
     * Closes the initials form for the one command it carries. Setting hiscoreForm to null lets
     * showHiscoreTable's polling loop continue, and the canvas is shown again.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        ChaseMIDlet.display.setCurrent(null);
        this.nameInput = this.nameField.getString();
        this.hiscoreForm.delete(0);
        this.nameField = null;
        this.hiscoreForm.removeCommand(this.okCommand);
        this.okCommand = null;
        this.hiscoreForm = null;
        ChaseMIDlet.display.setCurrent(super.canvas);
    }

    /**
     * If newHiscore marks a fresh entry, asks for initials and stores them, then shows up to four
     * entries one by one over an animated road. The screen ends on a key once all four are shown.
     * Each entry is four ints: a data word, then three character codes.
     */
    public final void showHiscoreTable() {
        Font font = null;
        TileSheet plateSheet = null;
        // newHiscore is the index of the new entry's data word, a multiple of 4, or negative when
        // there is none.
        if (ChaseMIDlet.newHiscore >= 0)
        {
            this.hiscoreForm = new Form("Hiscore");
            this.nameField = new TextField("Enter you initials:", "", 3, TextField.ANY);
            this.hiscoreForm.append(this.nameField);
            this.okCommand = new Command("OK", Command.OK, 1);
            this.hiscoreForm.addCommand(this.okCommand);
            this.hiscoreForm.setItemStateListener(this);
            this.hiscoreForm.setCommandListener(this);
            ChaseMIDlet.display.setCurrent(this.hiscoreForm);
            // commandAction clears the form once the initials are confirmed
            while (this.hiscoreForm != null) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
            }

            // Stores up to three typed characters after the data word and pads with code 32. For
            // example, "AB" becomes A, B and a space.
            System.gc();
            for (int i = 0; i < 3; i++)
                if ((this.nameInput != null) && (i < this.nameInput.length())) {
                    ChaseMIDlet.hiscores[(ChaseMIDlet.newHiscore + i + 1)] = this.nameInput.charAt(i);
                } else {
                    ChaseMIDlet.hiscores[(ChaseMIDlet.newHiscore + i + 1)] = 32;
                }
        }
        try
        {
            super.loadResourceFile(213170, 0);
            this.groundSprite = new TileSheet(1, 1, 61408761, this, 2);
            this.meterFill = super.loadImage(7471104);
            this.meterFrame = super.loadImage(8126521);
            super.loadResourceFile(244881, 0);
            this.barSprite = new TileSheet(5, 1, 62003647, this, 2);
            plateSheet = new TileSheet(1, 1, 68688792, this, 2);
            // Builds the 32-row road tables with size falling 256, 248 down to 8. size / 32 is
            // rounded up to even and halved for the mark width: 256 gives 8 and so 4, 248 gives 7,
            // then 9, and so 4, and 8 gives 0. The scale is 48 * size.
            MainScreen.waveOffsets = new int[32];
            MainScreen.waveSteps = new int[32];
            int row = 0;
            for (int size = 256; row < 32; size -= 8) {
                int step = 4 * size >> 7;
                if ((step & 0x1) != 0) step += 2;
                MainScreen.waveOffsets[row] = (step >> 1);
                MainScreen.waveSteps[row] = (48 * size);
                row++;
            }
            super.pickFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, 4);
            font = super.pickFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 16);
            this.lineHeight = (font.getHeight() + 4);
        }
        catch (IOException e) {
        }
        // Four rows with five equal gaps. For example, a 208-pixel screen with 40-pixel rows gives
        // (208 - 160) / 5 = 9.
        int gap = (super.canvas.screenHeight - this.barSprite.frameHeight * 4) / 5;
        int top = gap;
        // Free width after the plate, icon and meter is split into four gaps. The subtraction
        // binds before >> 2.
        int spacing = super.canvas.screenWidth - this.barSprite.frameWidth - plateSheet.frameWidth - this.meterFill.getWidth() >> 2;
        int plateY = this.barSprite.frameHeight - plateSheet.frameHeight >> 1;
        int meterY = this.barSprite.frameHeight - this.meterFill.getHeight() >> 1;
        // Centres the name vertically in the plate below its 5-pixel top band.
        int nameY = plateY + 5 + (plateSheet.frameHeight - 5 - font.getHeight() >> 1);
        this.segmentWidth = (this.meterFill.getWidth() >> 3);
        int blink = 0;
        int shown = 0;
        this.state += 1;
        int phase = 0;
        do
        {
            super.graphics.setClip(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
            super.graphics.setColor(264235);
            super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
            // Road band 58 pixels high at the bottom using scene 2 colours. The phase advances 12
            // per pass modulo 128 to animate the stripes.
            drawGround(super.canvas.screenHeight - 58, 58, phase, 2);
            phase = phase + 12 & 0x7F;
            int y = top;
            super.graphics.setFont(font);
            // one more entry appears every 20 frames
            if (blink++ >= 20) {
                blink = 0;
                if (shown < 4) {
                    // Each reveal step discards pending keys, so leaving the screen needs a press
                    // after the last row appears.
                    super.consumeKeyPending();
                    shown++;
                }
            }
            super.graphics.setFont(font);
            // A data word of zero or less ends the list early.
            for (int entry = 0; entry < shown; entry++) {
                int entryData = ChaseMIDlet.hiscores[(entry << 2)];
                if (entryData <= 0)
                    break;
                super.resetClip();
                super.graphics.setColor(2105599);

                // The new entry's bar flashes on blink values 9 to 20 of each 21-pass cycle.
                if (((entry << 2) == ChaseMIDlet.newHiscore) && (blink >= 9)) {
                    super.graphics.fillRect(0, y, super.canvas.screenWidth, this.barSprite.frameHeight);
                }
                int x = spacing;
                plateSheet.drawClipped(x, y + plateY, 0);
                this.nameInput = null;
                // Rebuilds the three-letter name from the character codes that follow the data
                // word.
                this.nameInput = String.valueOf((char)ChaseMIDlet.hiscores[((entry << 2) + 1)]) + String.valueOf((char)ChaseMIDlet.hiscores[((entry << 2) + 2)]) + String.valueOf((char)ChaseMIDlet.hiscores[((entry << 2) + 3)]);
                super.resetClip();
                super.graphics.setColor(0);
                super.graphics.drawString(this.nameInput, x + (plateSheet.frameWidth >> 1), y + nameY, 17);

                x += plateSheet.frameWidth + spacing;
                // The low three bits choose the icon frame minus one, so values 1 to 5 show frames
                // 0 to 4.
                this.barSprite.drawClipped(x, y, (entryData & 0x7) - 1);
                x += this.barSprite.frameWidth + spacing;
                super.resetClip();
                super.graphics.drawImage(this.meterFrame, x, y + meterY, 20);

                // Bits 8 and up give the number of meter units. For example, 0x503 shows frame 2
                // with 5 of 8 segments filled.
                super.graphics.setClip(x, y + meterY, this.segmentWidth * (entryData >> 8), 8);
                super.graphics.drawImage(this.meterFill, x, y + meterY, 20);

                y += this.barSprite.frameHeight + gap;
            }
            super.waitFrame(50L);
        }
        while ((shown <= 3) || (!super.consumeKeyPending()));
        // Clearing newHiscore keeps the next visit from asking for initials again. The table,
        // including any new name, is then saved.
        ChaseMIDlet.newHiscore = -1;
        super.saveIntsToRecord("Hiscores", ChaseMIDlet.hiscores);
        this.groundSprite.release();
        this.groundSprite = null;
        this.barSprite.release();
        this.barSprite = null;
        plateSheet.release();
        MainScreen.waveOffsets = null;
        MainScreen.waveSteps = null;
    }

    /**
     * Curtain strip tiled over the story scene as it closes.
     */
    public Image stripeImage;

    /**
     * Marks the story as seen in config[7] and saves it. Then plays five pages, each with its own
     * sprites, a scene window, a closing curtain and typed text. A page advances once its text is
     * complete and the curtain has held for 50 passes. After page 4 it frees the art and runs
     * showHelpText.
     */
    public final void runStory() {
        TileSheet cornerSheet = null;
        Image edgeImage = null;
        Image tileImage = null;
        int scroll = 0;
        int scrollTarget = 0;
        int shake = 10;
        int page = 0;
        ChaseMIDlet.config[7] = 1;
        super.saveIntsToRecord("Prefs", ChaseMIDlet.config);
        int phase = 0;
        String[] pages = null;
        try {
            super.loadResourceFile(244881, 0);
            this.stripeImage = super.loadImage(8461732);
            tileImage = super.loadImage(16390133);
            edgeImage = super.loadImage(16455794);
            cornerSheet = new TileSheet(2, 1, 27138288, this, 2);
            pages = super.readStringArray(37224901);
            MainScreen.waveOffsets = new int[32];
            MainScreen.waveSteps = new int[32];
            int row = 0;
            for (int size = 256; row < 32; size -= 8) {
                int step = 4 * size >> 7;
                if ((step & 0x1) != 0) step += 2;
                MainScreen.waveOffsets[row] = (step >> 1);
                MainScreen.waveSteps[row] = (48 * size);
                row++;
            }
        }
        catch (IOException e) {
        }
        Font font = super.pickFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 10);
        // Centres the 52-pixel scene window in the top half. For example, with a height of 208:
        // (104 - 52) >> 1 = 26.
        int sceneTop = (super.canvas.screenHeight >> 1) - 52 >> 1;
        int paperX = 12;
        int paperTop = (super.canvas.screenHeight >> 1) + 8;
        int viewHeight = paperTop;
        // Offscreen paper ten lines tall, ruled from the baseline every font height plus 2 pixels,
        // the same step drawTypedText uses for new lines.
        Image paper = super.createImage(0, super.canvas.screenWidth - 24, 10 * font.getHeight());
        Graphics paperGraphics = paper.getGraphics();
        paperGraphics.setColor(16777215);
        paperGraphics.fillRect(0, 0, paper.getWidth(), paper.getHeight());

        for (int lineY = font.getBaselinePosition(); lineY < paper.getHeight(); lineY += font.getHeight() + 2) {
            paperGraphics.setColor(12632256);
            paperGraphics.fillRect(0, lineY, paper.getWidth(), 1);
        }
        super.takeKeyCode();
        do
        {
            try {
                super.loadResourceFile(213170, 0);
                // spriteIds and spriteFrames pick each page's ground and figure art. Page 4 reads
                // its figure after switching resource files.
                this.groundSprite = new TileSheet(1, 1, spriteIds[page], this, 2);
                if (page >= 4) super.loadResourceFile(118723, 0);
                this.barSprite = new TileSheet(spriteFrames[page], this, 2);
            } catch (IOException e) {
            }
            int heroX = (super.canvas.screenWidth >> 1) - (this.barSprite.frameWidth >> 1);
            this.barSprite.setPalette(1);
            // Starting at -100 delays the curtain 25 passes, then it grows 4 pixels per pass to 52
            // and holdFrames starts counting.
            int curtain = -100;
            int holdFrames = 0;
            do {
                super.clearScreen();
                super.graphics.setClip(12, sceneTop, super.canvas.screenWidth - 24, 52);
                super.graphics.setColor(bgColors[page]);
                super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
                drawGround(sceneTop, 52, phase, page);
                this.barSprite.drawClipped(heroX, sceneTop + 50 - this.barSprite.frameHeight, 0);
                phase = phase + 12 & 0x7F;
                if (curtain >= 0) {
                    super.graphics.setClip(12, sceneTop, super.canvas.screenWidth - 24, curtain);
                    for (int x = 0; x < super.canvas.screenWidth; x += 24) {
                        super.graphics.drawImage(this.stripeImage, 12 + x, sceneTop, 20);
                    }
                }
                if (curtain < 52) curtain += 4; else holdFrames++;
                // The paper strip and text are only drawn on screens at least 100 pixels tall.
                if (super.canvas.screenHeight >= 100) {
                    super.graphics.setClip(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
                    // Moves up 8 pixels to draw the torn top strip above the paper, then moves
                    // back down.
                    paperTop -= 8;
                    for (int x = 0; x < super.canvas.screenWidth; x += tileImage.getWidth()) {
                        super.graphics.drawImage(tileImage, x, paperTop, 20);
                    }

                    super.graphics.drawImage(edgeImage, 0, paperTop, 20);
                    super.graphics.drawImage(edgeImage, super.canvas.screenWidth - edgeImage.getWidth(), paperTop, 20);
                    paperTop += 8;

                    super.graphics.setColor(16777215);
                    // Using paperTop as the height is enough, because paperTop lies below
                    // mid-screen, so the fill reaches the bottom.
                    super.graphics.fillRect(0, paperTop, super.canvas.screenWidth, paperTop);
                    super.graphics.setColor(14013909);
                    super.graphics.fillRect(0, paperTop, 8, paperTop);
                    super.graphics.fillRect(super.canvas.screenWidth - 8, paperTop, 8, paperTop);
                    super.graphics.setColor(12632256);
                    super.graphics.fillRect(8, paperTop, 1, paperTop);
                    super.graphics.fillRect(super.canvas.screenWidth - 9, paperTop, 1, paperTop);
                }
                // Types one character per pass with a click sound. The corner pieces jitter
                // between offsets 0 and 5.
                if (this.charIndex < pages[page].length() - 1) {
                    drawTypedText(paper, paperGraphics, pages[page], 1, font);
                    if (shake == 0) shake = 5; else shake = 0;
                    playSound(this.soundId, 1, 1);

                    // After at least three characters, a key types the rest at once.
                    if ((super.consumeKeyPending()) && (this.charIndex > 2)) {
                        drawTypedText(paper, paperGraphics, pages[page], 9999, font);
                        shake = 10;
                    }
                } else if (holdFrames >= 50) {
                    page++;
                    this.charIndex = (this.textX = this.textY = 0);
                    scroll = scrollTarget = 0;
                    paperGraphics.setColor(16777215);
                    paperGraphics.fillRect(0, 0, paper.getWidth(), paper.getHeight());
                    for (int lineY = font.getBaselinePosition(); lineY < paper.getHeight(); lineY += font.getHeight() + 2) {
                        paperGraphics.setColor(12632256);
                        paperGraphics.fillRect(0, lineY, paper.getWidth(), 1);
                    }
                    break;
                }
                if (super.canvas.screenHeight >= 100) {
                    super.graphics.setClip(0, paperTop, super.canvas.screenWidth, super.canvas.screenHeight - super.graphics.getFont().getHeight());

                    // When the pen reaches the bottom of the view, the target scroll moves down a
                    // line. scroll then eases toward it at 4 pixels per pass.
                    if (this.textY + font.getHeight() - scrollTarget >= viewHeight) scrollTarget += font.getHeight() + 2;

                    scroll += 4;
                    if (scroll > scrollTarget) scroll = scrollTarget;
                    super.graphics.drawImage(paper, paperX, paperTop - scroll, 20);

                    // The corner pieces push outward by the shake amount.
                    cornerSheet.drawClipped(0 - shake, super.canvas.screenHeight + shake - cornerSheet.frameHeight, 0);
                    cornerSheet.drawClipped(super.canvas.screenWidth - cornerSheet.frameWidth + shake, super.canvas.screenHeight - cornerSheet.frameHeight + shake, 1);
                }
                super.waitFrame(50L);
            }
            while (page <= 4);
        }
        while (page <= 4);
        this.stripeImage = null;
        MainScreen.waveOffsets = null;
        MainScreen.waveSteps = null;
        this.groundSprite.release();
        this.groundSprite = null;
        this.barSprite.release();
        this.barSprite = null;
        // The story ends with the help text scroll.
        showHelpText();
    }

    /**
     * Word-wraps help text number 5 from the same array as the story pages into at most 32 lines,
     * then scrolls them up from below the screen at 2 pixels per pass. Lines fade toward white
     * near the edges. The screen ends once all 32 slots have passed the top, or on a key if
     * pauseCount allows.
     */
    public final void showHelpText() {
        int lineStart = 0;
        int cursor = 0;
        int lineDone = 0;
        String[] texts = null;
        super.loadResourceFile(244881, 0);
        try {
            texts = super.readStringArray(37224901);
        } catch (Exception e) {
        }
        String text = texts[5];
        // Lines are limited to the screen width minus 10 pixels.
        int maxWidth = super.canvas.screenWidth - 10;
        Font font = super.pickFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 10);
        super.graphics.setFont(font);
        String[] lines = new String[32];
        int lineCount = 0;
        // break the text into lines that fit the screen width
        do {
            // Finds the end of the next word. A newline before the next space forces the line to
            // end there, as does reaching the end of the text.
            int end = text.indexOf(" ", cursor);
            int newline = text.indexOf("\n", cursor);
            if (end < 0) end = text.length();
            if (newline < 0) newline = text.length();
            if (newline < end) {
                end = newline;
                lineDone = 1;
            }
            if (end >= text.length() - 1) lineDone = 1;
            // Extends the line while it fits. If the line no longer fits, cursor steps back onto
            // the space before the word, so the line ends after the previous word. For "ab cd ef"
            // with room for 5 characters, this gives "ab cd" and then "ef".
            if (font.substringWidth(text, lineStart, end - lineStart) <= maxWidth) cursor = end; else {
                cursor--;
                lineDone = 1;
            }
            if (lineDone == 1) lines[(lineCount++)] = text.substring(lineStart, cursor);
            // Skips the separator and any further spaces or newlines, so the next line starts on a
            // word.
            cursor++;
            while ((cursor < text.length()) && ((text.charAt(cursor) == ' ') || (text.charAt(cursor) == '\n'))) cursor++;
            if (lineDone == 1) {
                lineStart = cursor;
                lineDone = 0;
            }
        } while ((cursor < text.length()) && (lineCount < 32));
        // Starts 10 pixels below the screen so the first line scrolls in.
        int scrollY = super.canvas.screenHeight + 10;
        do {
            super.resetClip();
            super.graphics.setColor(16777215);
            super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
            int index = 0;
            int offset = 0;
            while (index < lines.length) {
                if (lines[index] != null) {
                    int y = scrollY + offset;
                    // Near the top, shade goes from 247 at y = -15 to 7 at y = 15. Near the bottom
                    // it is 255 minus 16 per pixel of distance, 239 at one pixel.
                    int shade = 0;
                    // fade lines in and out near the top and bottom edges
                    if ((y < 16) && (y > -16)) shade = 255 - (y + 16 << 3);
                    else if ((super.canvas.screenHeight - y > 0) && (super.canvas.screenHeight - y < 16)) {
                        shade = 255 - (super.canvas.screenHeight - y << 4);
                    }
                    super.graphics.setColor(shade, shade, shade);
                    int centerX = super.canvas.screenWidth >> 1;
                    // Only slots 30 and 31 qualify. They stop at mid-screen, one line apart, drawn
                    // black.
                    int fromEnd = index - (lines.length - 2);
                    if ((fromEnd >= 0) && (y < (super.canvas.screenHeight >> 1) + fromEnd * font.getHeight())) {
                        y = (super.canvas.screenHeight >> 1) + fromEnd * font.getHeight();
                        super.graphics.setColor(0);
                    }
                    super.graphics.drawString(lines[index], centerX, y, 17);
                }
                index++;
                // offset advances for every one of the 32 slots, empty ones included.
                offset += super.graphics.getFont().getHeight();
            }
            // Ends once the last slot has scrolled above the top.
            if (scrollY + offset <= 0) return;
            scrollY -= 2;
            super.waitFrame(50L);
        }
        while ((this.pauseCount <= 3) || (!super.consumeKeyPending()));
    }

    /**
     * Ground sprite for each of the five story pages.
     */
    public static final int[] spriteIds = { 49152119, 135594478, 61408761, 61933518, 69536167 };

    /**
     * Figure sheet for each story page, passed to the two-argument TileSheet constructor.
     */
    public static final int[] spriteFrames = { 81071034, 80678437, 80810125, 80745206, 35323937 };

    /**
     * Plays a cut scene with a panning 90x55 picture and typed text on paper. Mode 0 is the
     * opening, mode 4 the ending with parts up to 3, and any other mode a chapter with a figure
     * and an animation. Mode 2 returns at once. The scene ends on a key once the text is typed,
     * or, in mode 4, when countdown runs out.
     */
    public final int runScene(int mode, int part) {
        TileSheet cornerSheet = null;
        Image edgeImage = null;
        Image tileImage = null;
        int shake = 0;
        int typeDelay = 0;
        int scroll = 0;
        int scrollTarget = 0;
        int animIndex = 0;
        int animHold = 0;
        byte animFrame = 0;
        int currentPart = part;
        if (mode == 2) return 0;
        super.loadResourceFile(244881, 0);
        this.soundId = super.loadSoundById(917504);
        Image picture = null;
        TileSheet figureSheet = null;
        TileSheet animSheet = null;
        String[] texts = null;
        byte[] animData = null;
        int textIndex = 0;
        int figureOffset = 0;
        int figureHeight = 0;
        int countdown = 0;
        this.textX = 0;
        this.textY = 0;
        this.charIndex = 0;
        try
        {
            switch (mode) {
                case 0:
                    ChaseMIDlet.config[7] = 1;
                    super.saveIntsToRecord("Prefs", ChaseMIDlet.config);
                    textIndex = 5;
                    picture = super.loadImage(105253654);
                    texts = super.readStringArray(42532992);
                    break;
                case 2:
                    texts = super.readStringArray(42532992);
                    textIndex = 6;
                    break;
                case 4:
                    texts = super.readStringArray(26673889);
                    super.loadResourceFile(213170, 0);
                    picture = super.loadImage(61408761);
                    super.loadResourceFile(244881, 0);
                    textIndex = currentPart;
                    countdown = 20;
                    break;
                default:
                    // Chapter progress is saved as part * 4 + 2, for example 10 for part 2. Any
                    // such value makes runMenu use set 3.
                    if (currentPart > 0) {
                        ChaseMIDlet.config[7] = (currentPart << 2) + 2;
                        super.saveIntsToRecord("Prefs", ChaseMIDlet.config);
                    }
                    textIndex = currentPart;
                    picture = super.loadImage(126617424);
                    animSheet = new TileSheet(4, 1, 25955897, this, 2);
                    figureSheet = new TileSheet(5, 1, 62003647, this, 2);
                    texts = super.readStringArray(42532992);
                    break;
            }

            tileImage = super.loadImage(16390133);
            edgeImage = super.loadImage(16455794);
            cornerSheet = new TileSheet(2, 1, 27138288, this, 2);
            // Animation bytes are read as pairs of frame and hold count.
            animData = super.readChunk(7474943);
        }
        catch (IOException e) {
        }
        if (figureSheet != null) {
            figureHeight = figureSheet.frameHeight;
            // Centres the figure in a 32-pixel slot 19 pixels down. For example, a height of 24
            // gives 19 + 4 = 23.
            figureOffset = 19 + (32 - figureHeight >> 1);
        }
        Font font = super.pickFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 10);
        // Centres the picture vertically in the top half and the 90-pixel window horizontally. The
        // subtractions bind before >>.
        int pictureY = (super.canvas.screenHeight >> 1) - picture.getHeight() >> 1;
        int pictureX = super.canvas.screenWidth - 90 >> 1;
        int paperX = 12;
        int paperTop = super.canvas.screenHeight >> 1;
        // If the picture reaches past mid-screen, the paper starts 2 pixels below it.
        if (paperTop < pictureY + picture.getHeight()) paperTop = pictureY + picture.getHeight() + 2;
        // Text area height below the paper's top strip.
        int viewHeight = super.canvas.screenHeight - paperTop - tileImage.getHeight();
        Image paper = super.createImage(0, super.canvas.screenWidth - 24, 13 * font.getHeight());
        Graphics paperGraphics = paper.getGraphics();
        paperGraphics.setColor(16777215);
        paperGraphics.fillRect(0, 0, paper.getWidth(), paper.getHeight());
        for (int lineY = font.getBaselinePosition(); lineY < paper.getHeight(); lineY += font.getHeight() + 2) {
            paperGraphics.setColor(12632256);
            paperGraphics.fillRect(0, lineY, paper.getWidth(), 1);
        }
        super.clearScreen();
        int pan = 0;
        int sceneState = 0;
        super.takeKeyCode();
        // The inner loop draws until sceneState leaves 0. After it, the ending may load its next
        // part and reset sceneState, otherwise the scene ends.
        while (sceneState < 254) {
            while (sceneState < 8) {
                switch (sceneState) {
                    case 0:
                    {
                        super.clearScreen();
                        if (picture != null) {
                            super.graphics.setClip(pictureX, pictureY, 90, 55);
                            // Pans one pixel per pass until the window reaches the picture's right
                            // edge.
                            if (picture.getWidth() - 90 > pan) pan++;
                            super.graphics.drawImage(picture, pictureX - pan, pictureY, 20);
                        }
                        if (mode == 4) {
                            if (currentPart == 3)
                            {
                                super.graphics.setClip(pictureX, pictureY, 90, 55);
                                // In the ending's last part, stacks (countdown - 16) / 2 figure
                                // frames, for example 8 at 32. The stack shrinks as countdown runs
                                // down after the text is done.
                                for (int row = 0; row < countdown - 16 >> 1 && countdown >= 16; row++) {
                                    figureSheet.draw(pictureX, pictureY + row * figureSheet.frameHeight, 0);
                                }
                            }
                        } else {
                            if (figureSheet != null) {
                                // The figure starts 100 pixels right of the window's left edge,
                                // just outside it. It appears once pan passes 10, showing up to 32
                                // pixels.
                                int figureX = pictureX + 100 - pan;
                                int visible = pictureX + 90 - figureX;
                                if (visible > 32) visible = 32;
                                if (visible > 0) {
                                    super.graphics.setClip(figureX, pictureY + figureOffset, visible, figureHeight);
                                    // A second increment speeds up the pan while the figure is
                                    // visible.
                                    if (figureSheet.frameWidth - 90 > pan) pan++;

                                    figureSheet.draw(figureX, pictureY + figureOffset, part);
                                }
                            }
                            // animation data holds pairs of frame and hold time
                            if (animSheet != null && animData != null) {
                                // Each hold of n keeps a frame for n + 1 passes, for example 6
                                // passes for 5. After the data runs out, the last frame stays.
                                if (animIndex < animData.length) {
                                    if (animHold-- <= 0) {
                                        animFrame = animData[animIndex++];
                                        animHold = animData[animIndex++];
                                    }
                                }
                                animSheet.drawClipped(pictureX + 59 - pan, pictureY + 21, animFrame);
                            }
                        }
                        super.resetClip();
                        // Torn top strip tiled across, with edge pieces at both ends, then the
                        // white paper body with shaded margins one edge wide.
                        for (int x = 0; x < super.canvas.screenWidth; x += tileImage.getWidth()) {
                            super.graphics.drawImage(tileImage, x, paperTop, 20);
                        }

                        super.graphics.drawImage(edgeImage, 0, paperTop, 20);
                        super.graphics.drawImage(edgeImage, super.canvas.screenWidth - edgeImage.getWidth(), paperTop, 20);
                        int bodyTop = paperTop + tileImage.getHeight();
                        int edgeWidth = edgeImage.getWidth();
                        super.graphics.setColor(16777215);
                        super.graphics.fillRect(0, bodyTop, super.canvas.screenWidth, bodyTop);
                        super.graphics.setColor(14013909);
                        super.graphics.fillRect(0, bodyTop, edgeWidth, bodyTop);
                        super.graphics.fillRect(super.canvas.screenWidth - edgeWidth, bodyTop, edgeWidth, bodyTop);
                        super.graphics.setColor(12632256);
                        super.graphics.fillRect(edgeWidth, bodyTop, 1, bodyTop);
                        super.graphics.fillRect(super.canvas.screenWidth - edgeWidth - 1, bodyTop, 1, bodyTop);
                        // Types one character per pass. After three characters, a key finishes the
                        // text and jumps the pan to its end.
                        if (this.charIndex < texts[textIndex].length() - 1) {
                            if (typeDelay <= 0) {
                                drawTypedText(paper, paperGraphics, texts[textIndex], 1, font);
                                if (shake == 0) shake = 5; else shake = 0;
                                playSound(this.soundId, 1, 1);
                            } else {
                                typeDelay--;
                            }
                            if ((super.consumeKeyPending()) && (this.charIndex > 2)) {
                                drawTypedText(paper, paperGraphics, texts[textIndex], 9999, font);
                                if (picture != null) pan = picture.getWidth() - 90;
                                shake = 10;
                            }
                        } else {
                            while (this.textY + font.getHeight() - scroll > viewHeight) scroll += font.getHeight() + 2;
                            // Once typed, a key ends the scene. In the ending, countdown also ends
                            // it when it drops below zero.
                            if (super.consumeKeyPending()) sceneState = 255;
                            if (mode == 4) {
                                if (countdown-- <= 0) sceneState = 255;
                            }
                        }
                        super.graphics.setClip(0, bodyTop, super.canvas.screenWidth, super.canvas.screenHeight - super.graphics.getFont().getHeight());
                        // Scrolling eases 4 pixels per pass toward a target that moves one line
                        // whenever the pen reaches the view bottom.
                        if (this.textY + font.getHeight() - scrollTarget >= viewHeight) scrollTarget += font.getHeight() + 2;
                        scroll += 4;
                        if (scroll > scrollTarget) scroll = scrollTarget;
                        super.graphics.setClip(0, bodyTop, super.canvas.screenWidth, viewHeight);
                        super.graphics.drawImage(paper, paperX, bodyTop - scroll, 20);
                        cornerSheet.drawClipped(0 - shake, super.canvas.screenHeight + shake - cornerSheet.frameHeight, 0);
                        cornerSheet.drawClipped(super.canvas.screenWidth - cornerSheet.frameWidth + shake, super.canvas.screenHeight - cornerSheet.frameHeight + shake, 1);
                        paperTop = bodyTop - tileImage.getHeight();
                        break;
                    }
                    case 1:
                        super.graphics.setClip(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
                        super.graphics.setColor(16777215);
                        super.graphics.fillRect(0, 0, super.canvas.screenWidth, super.canvas.screenHeight);
                        sceneState = 255;
                        break;
                    default:
                        break;
                }
                super.waitFrame(50L);
            }

            // the ending runs through its parts one after another
            if ((mode == 4) && (++currentPart < 4)) {
                // Starts the next ending part: reset the typing and animation state, re-rule the
                // paper and load that part's picture. Part 3 also swaps in a single-frame figure
                // sheet and a countdown of 32.
                textIndex = currentPart;
                countdown = 16;
                sceneState = 0;
                scroll = 0;
                scrollTarget = 0;
                animIndex = 0;
                animHold = 0;
                animFrame = 0;
                this.textX = 0;
                this.textY = 0;
                this.charIndex = 0;
                paperGraphics.setColor(16777215);
                paperGraphics.fillRect(0, 0, paper.getWidth(), paper.getHeight());
                for (int lineY = font.getBaselinePosition(); lineY < paper.getHeight(); lineY += font.getHeight() + 2) {
                    paperGraphics.setColor(12632256);
                    paperGraphics.fillRect(0, lineY, paper.getWidth(), 1);
                }
                if (currentPart == 1) {
                    pan = 0;
                    picture = null;
                    System.gc();
                    picture = super.loadImage(95818202);
                }
                if (currentPart == 2) {
                    pan = 0;
                    picture = null;
                    System.gc();
                    picture = super.loadImage(108991669);
                }
                if (currentPart == 3) {
                    pan = 0;
                    picture = null;
                    countdown = 32;
                    picture = super.loadImage(71175992);
                    try {
                        if (figureSheet != null) figureSheet.release();
                        figureSheet = new TileSheet(1, 1, 17109335, this, 2);
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Only the vertical position is recomputed for the new picture. The window stays
                // 90 pixels wide.
                pictureY = (super.canvas.screenHeight >> 1) - picture.getHeight() >> 1;
            }
        }
        super.clearScreen();
        if (figureSheet != null) figureSheet.release();
        if (animSheet != null) animSheet.release();
        if (cornerSheet != null) cornerSheet.release();
        System.gc();
        return 0;
    }

    /**
     * Releases are ignored; menu input comes from presses only.
     */
    public final void onKeyReleased(int keyCode)
    {
    }

    /**
     * Maps game actions to pendingAction codes. FIRE through GAME_D, and the 5 key, both select.
     */
    public final void onKeyPressed(int keyCode) {
        int gameAction = super.canvas.getGameAction(keyCode);
        switch (gameAction)
        {
            case Canvas.UP:
                pendingAction = 1;
                return;
            case Canvas.LEFT:
                pendingAction = 3;
                return;
            case Canvas.RIGHT:
                pendingAction = 4;
                return;
            case Canvas.DOWN:
                pendingAction = 2;
                return;
            default:
                if ((gameAction >= Canvas.FIRE) && (gameAction <= Canvas.GAME_D)) pendingAction = 5;

                if (keyCode == Canvas.KEY_NUM5) {
                    pendingAction = 5;
                }
                return;
        }
    }

    /**
     * Draws groundSprite over a 32-row road band that ends at top + height. Rows are drawn upward,
     * each narrower than the last, in two alternating stripe styles whose bands get shorter
     * further up. The stripe phase is added to the phase passed in, so callers advancing it each
     * pass make the stripes move.
     */
    public final void drawGround(int top, int height, int phase, int scene) {
        int y = top + height;
        int stripePhase = phase;
        int accum = 0;
        int stripe = 0;

        this.groundSprite.draw(0, y - 32 - this.groundSprite.frameHeight, 0);
        super.graphics.setColor(groundColors[scene]);
        super.graphics.fillRect(0, y - 32, super.canvas.screenWidth, 32);
        // road in perspective, drawn row by row upwards with alternating stripes
        for (int row = 0; row < 32; row++) {
            // Row 0 has half width 12288 * 3 >> 9 = 72, so it is 144 wide. The top row's scale of
            // 384 gives a half width of 2.
            int halfWidth = (waveSteps[row] * 3 >> 9);
            int x = (super.canvas.screenWidth >> 1) - halfWidth;
            int width = halfWidth << 1;
            // Stripe 0 rows carry the lane marks. Stripe 1 rows paint the full width in the accent
            // colour under the road.
            switch (stripe) {
                case 0:
                {
                    int markWidth = waveOffsets[row];
                    super.graphics.setColor(stripeColors[(scene << 1) + stripe]);
                    super.graphics.fillRect(x, y, width, 1);
                    super.graphics.setColor(highlightColors[scene]);
                    if (markWidth != 0) {
                        // Marks step in 8.8 fixed point. For row 0, a step of 12288 is 48 pixels,
                        // so the four marks fall at 0, 48, 96 and 144 from the left edge, the last
                        // at the right edge.
                        int markX = (x << 8);
                        for (int mark = 0; mark <= 3; mark++) {
                            super.graphics.fillRect(markX >> 8, y, markWidth, 1);
                            markX += waveSteps[row];
                        }
                    }
                    break;
                }
                case 1:
                    super.graphics.setColor(accentColors[scene]);
                    super.graphics.fillRect(0, y, super.canvas.screenWidth, 1);
                    super.graphics.setColor(stripeColors[(scene << 1) + stripe]);
                    super.graphics.fillRect(x, y, width, 1);
                    break;
                default:
                    break;
            }

            // Row r adds r to the phase, so the sum grows quadratically and the stripe flips
            // sooner toward the top. From phase 0, the first flip comes at row 11, when the total
            // reaches 66.
            stripePhase += accum >> 8;
            if (stripePhase >= 64) {
                stripePhase -= 64;
                stripe ^= 1;
            }
            // Each road row sits one pixel above the previous one.
            y--;
            accum += 256;
        }
    }

    /**
     * Types up to count characters of text onto image, starting at charIndex and continuing from
     * textX/textY. The last character of text is never typed, and callers use the same charIndex <
     * length - 1 test to tell when typing is done.
     */
    public final void drawTypedText(Image image, Graphics g, String text, int count, Font font)
    {
        g.setFont(font);
        font.getBaselinePosition();
        while ((this.charIndex < text.length() - 1) && (count-- > 0)) {
            char c = text.charAt(this.charIndex++);
            switch (c) {
                // Newline returns the pen to the left margin one line lower.
                case '\n':
                    this.textX = 0;
                    this.textY += font.getHeight() + 2;
                    continue;
                // At a space, measures the next word up to a space or newline.
                case ' ':
                {
                    int wordWidth = 0;
                    for (int l = this.charIndex; l < text.length(); l++) {
                        char next = text.charAt(l);
                        if (next == '\n' || next == ' ') break;
                        wordWidth += font.charWidth(next);
                    }
                    // wrap when the next word does not fit on the line
                    if (wordWidth >= image.getWidth() - this.textX - 2) {
                        // Wrapping moves to a new line and skips any further spaces. The first
                        // character of the word is then drawn at the line start, and the skipped
                        // spaces do not count against count.
                        this.textX = 0;
                        this.textY += font.getHeight() + 2;
                        do c = text.charAt(this.charIndex++); while (c == ' ');
                    }
                    break;
                }
                default:
                    break;
            }

            // Control characters move the pen but are not drawn.
            if (c >= ' ') {
                g.setColor(0);
                g.drawChar(c, this.textX, this.textY, 20);
                this.textX += font.charWidth(c);
            }
        }
    }

    /**
     * Plays only when the sound toggle config[10] is 1. That is the flag menu entry 0x200A
     * switches.
     */
    public final void playSound(int sound, int loops, int unused)
    {
        if (ChaseMIDlet.config != null)
            if (ChaseMIDlet.config[10] == 1)
                super.playSoundById(sound, loops, unused);
    }
}
