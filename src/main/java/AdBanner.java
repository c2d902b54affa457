/*
 * Shows a paged promotional screen on a MIDP canvas. There is one page per ad plus two fixed
 * pages, and each page has an image, a label drawn with a bitmap font, a blinking button when its
 * URL property is usable, and sliding left/right arrows. The caller calls update once per frame.
 * Until loading finishes, each call runs one load step and draws a backdrop. After that, each call
 * draws the page and acts on the key passed in. When a key leaves the banner, update releases
 * images and returns true, and loaded and loadStep are reset so the next call reloads from step 0.
 * Static state (record name, store state, blink timer) is shared with shouldShowAds and
 * drawNewBadge, so other screens show a blinking badge only until load step 0 writes a marker
 * record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Per-instance fields hold layout and page state; static fields are shared with the static helpers
 * and persist from one banner instance to the next.
 */
public final class AdBanner {
    public GloftASP2 midlet;
    public Renderer renderer;
    public Graphics graphics;
    /**
     * Stays false until performLoadStep reports the final step; the exit paths in drawFrame set it
     * false again so a later update restarts loading.
     */
    public boolean loaded;
    public boolean dialogShown;
    /**
     * Toggled by key codes 3 to 6 while the dialog shows; key code 1 hides the dialog when this is
     * true and leaves the banner when it is false.
     */
    public boolean dialogChoice;
    /**
     * Next step for performLoadStep; update post-increments it so each call runs exactly one step.
     */
    public int loadStep;
    /**
     * Key code for the current frame, read once by the switch in drawFrame; codes 1 to 6 are acted
     * on and any other value does nothing.
     */
    public int lastKey;
    /**
     * Indexed like labels: adCount ad URLs, then the URL-SPORTS and URL-OPERATOR properties. An
     * entry counts as usable only when non-null and longer than six characters.
     */
    public String[] urls;
    public String[] labels;
    public String[] buttonLabels;
    public int adCount = 0;
    /**
     * Current page, from 0 to adCount+1; pages below adCount are ads, and adCount and adCount+1
     * are the two fixed pages.
     */
    public int selected = 0;
    public int defaultCharWidth = 0;
    public int lineHeight = 0;
    public int textOffset = 0;
    /**
     * Pixel width per glyph index from mapCharIndex, 100 entries; built in load step 0 and cleared
     * by release.
     */
    public int[] charWidths;
    /**
     * Top y of the fixed-page image; set per screen width in the constructor.
     */
    public int fixedImageY;
    /**
     * Top y of the ad icon; set per screen width in the constructor.
     */
    public int adY;
    public int leftArrowSrcX = 0;
    public int leftArrowSrcY = 0;
    public int leftArrowW = 0;
    public int leftArrowH = 0;
    public int rightArrowSrcX = 0;
    public int rightArrowSrcY = 0;
    public int rightArrowW = 0;
    public int rightArrowH = 0;
    public int leftPressedSrcX = 0;
    public int leftPressedSrcY = 0;
    public int leftPressedW = 0;
    public int leftPressedH = 0;
    public int rightPressedSrcX = 0;
    public int rightPressedSrcY = 0;
    public int rightPressedW = 0;
    public int rightPressedH = 0;
    public int musicSrcX = 0;
    public int musicSrcY = 0;
    public int musicW = 0;
    public int musicH = 0;
    public int bellSrcX = 0;
    public int bellSrcY = 0;
    public int bellW = 0;
    public int bellH = 0;
    public int adButtonW = 0;
    public int adButtonH = 0;
    public int fixedButtonW = 0;
    public int fixedButtonH = 0;
    /**
     * These three flags are written only by configure and read by drawFrame and openUrl.
     */
    public static boolean sideButtonsVisible = false;
    public static boolean notifyOnExit = false;
    public static boolean destroyOnExit = false;
    public Image spriteSheet = null;
    public Image sportsImage = null;
    public Image languageSprite = null;
    public Image[] iconImages = null;
    public boolean leftAnimating;
    public boolean rightAnimating;
    public boolean leftSide = true;
    /**
     * Static so the static drawing helpers can use them; the most recently constructed banner sets
     * them.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static String recordName = null;
    // -1: not checked yet, 0: record present, 1: no record yet
    public static int storeState = -1;
    public static Image newBadge = null;
    /**
     * Shared by drawFrame and drawNewBadge, so both advance and read the same on/off phase.
     */
    public static long lastBlinkTime;
    public static boolean blinkOn = false;
    public static long blinkPeriod = 500L;
    /**
     * Arrow slide: every slideInterval ms, slideOffset moves one pixel in slideDir, swinging
     * between 0 and slideSteps.
     */
    public long lastSlideTime;
    public int slideStep = 0;
    public int slideSteps = 5;
    public long slideInterval = 50L;
    public int slideOffset = 0;
    public int slideDir = 1;
    /**
     * Counts frames drawn with a pressed arrow; after more than four, both pressed looks end.
     */
    public int animFrames = 0;
    /**
     * Selects one of two glyph blocks in spriteSheet, 140 px apart. It is static, so a page left
     * set by one drawText call carries into the next call.
     */
    public static int fontPage = 0;

    /**
     * adLabels must hold at least numAds+2 entries and adKeys at least numAds. Layout values are
     * set only for widths 128, 176, 240 and 320; any other width leaves them at zero.
     */
    public AdBanner(int sw, int sh, GloftASP2 midlet, Renderer renderer, int numAds, boolean leftSide, String storeKey, String[] adKeys, String[] adLabels, String adButtonLabel, String fixedButtonLabel, String label2) {
        screenWidth = sw;
        screenHeight = sh;
        this.leftSide = leftSide;
        this.midlet = midlet;
        this.renderer = renderer;
        this.adCount = numAds;
        // Set only while still null, so a key given earlier through configure or an earlier banner
        // is kept.
        if (recordName == null) {
            recordName = new StringBuffer().append("ig_ads").append(storeKey).toString();
        }
        // Sprite-sheet source rectangles for the arrows, their pressed forms and the two side
        // icons; 128-wide screens get their own set below.
        if (sw == 320 || sw == 176 || sw == 240) {
            this.leftArrowSrcX = 131;
            this.leftArrowSrcY = 97;
            this.leftArrowW = 16;
            this.leftArrowH = 27;
            this.rightArrowSrcX = 148;
            this.rightArrowSrcY = 97;
            this.rightArrowW = 16;
            this.rightArrowH = 27;
            this.leftPressedSrcX = 188;
            this.leftPressedSrcY = 97;
            this.leftPressedW = 16;
            this.leftPressedH = 27;
            this.rightPressedSrcX = 205;
            this.rightPressedSrcY = 97;
            this.rightPressedW = 16;
            this.rightPressedH = 27;
            this.musicSrcX = 176;
            this.musicSrcY = 97;
            this.musicW = 10;
            this.musicH = 10;
            this.bellSrcX = 165;
            this.bellSrcY = 108;
            this.bellW = 12;
            this.bellH = 10;
        }
        if (sw == 176 || sw == 320) {
            this.defaultCharWidth = 7;
            this.lineHeight = 12;
            this.fixedImageY = 10;
            this.adY = 20;
            // Worked value: lineHeight 12 gives a two-line ad button 5 + 24 = 29 px tall and a
            // one-line fixed button 17 px tall.
            this.adButtonH = 5 + (this.lineHeight << 1);
            this.fixedButtonH = 5 + this.lineHeight;
            this.textOffset = 1;
        }
        if (sw == 240) {
            this.defaultCharWidth = 8;
            this.lineHeight = 16;
            this.fixedImageY = 30;
            // For screenHeight 320 this gives (159 >> 1) - 8 = 71.
            this.adY = ((screenHeight - 161) >> 1) - 8;
            this.adButtonH = 5 + (this.lineHeight << 1);
            this.fixedButtonH = 5 + this.lineHeight;
            this.textOffset = 1;
        }
        if (sw == 128) {
            this.leftArrowSrcX = 95;
            this.leftArrowSrcY = 97;
            this.leftArrowW = 15;
            this.leftArrowH = 24;
            this.rightArrowSrcX = 110;
            this.rightArrowSrcY = 97;
            this.rightArrowW = 15;
            this.rightArrowH = 24;
            this.leftPressedSrcX = 151;
            this.leftPressedSrcY = 97;
            this.leftPressedW = 15;
            this.leftPressedH = 24;
            this.rightPressedSrcX = 168;
            this.rightPressedSrcY = 97;
            this.rightPressedW = 15;
            this.rightPressedH = 24;
            this.musicSrcX = 140;
            this.musicSrcY = 98;
            this.musicW = 10;
            this.musicH = 9;
            this.bellSrcX = 130;
            this.bellSrcY = 109;
            this.bellW = 10;
            this.bellH = 9;
            this.defaultCharWidth = 5;
            this.lineHeight = 9;
            this.fixedImageY = 0;
            // Only a 160-px-tall screen gets the 20 px offset; other heights start the icon at the
            // top.
            this.adY = sh == 160 ? 20 : 0;
            this.adButtonH = 6 + (this.lineHeight << 1);
            this.fixedButtonH = 6 + this.lineHeight;
            this.textOffset = 2;
        }
        // Labels are uppercased once here, so measuring and drawing only meet uppercase codes from
        // these strings.
        this.labels = new String[this.adCount + 2];
        for (int i = 0; i < this.adCount + 2; i++) {
            this.labels[i] = adLabels[i].toUpperCase();
        }
        this.urls = new String[this.adCount + 2];
        for (int i = 0; i < this.adCount; i++) {
            // Each ad URL comes from the application property URL-<key>; getAppProperty gives null
            // when the property is absent, which later counts as unusable.
            this.urls[i] = midlet.getAppProperty(new StringBuffer().append("URL-").append(adKeys[i]).toString());
        }
        this.urls[this.adCount] = midlet.getAppProperty("URL-SPORTS");
        this.urls[this.adCount + 1] = midlet.getAppProperty("URL-OPERATOR");
        this.buttonLabels = new String[3];
        this.buttonLabels[0] = adButtonLabel.toUpperCase();
        this.buttonLabels[1] = fixedButtonLabel.toUpperCase();
        this.buttonLabels[2] = label2.toUpperCase();
        this.iconImages = new Image[this.adCount];
        this.loaded = false;
        this.dialogShown = false;
        this.dialogChoice = true;
        this.loadStep = 0;
        // Both timers start now, so the first blink toggle and the first arrow step come only
        // after their intervals pass.
        lastBlinkTime = System.currentTimeMillis();
        this.lastSlideTime = System.currentTimeMillis();
    }

    /**
     * Returns true only on the frame the user leaves the banner. The Graphics is stored because
     * every helper draws through this.graphics.
     */
    public final boolean update(Graphics g, int keys) {
        this.graphics = g;
        if (!this.loaded) {
            // One step per call: with adCount 3, steps 0 to 5 take six calls, and the sixth sets
            // loaded, so drawing starts on the seventh.
            this.loaded = performLoadStep(this.loadStep++);
        } else {
            this.lastKey = keys;
            // drawFrame has already reset loaded and loadStep, so release frees images and a later
            // update starts loading again.
            if (drawFrame()) {
                release();
                return true;
            }
        }
        return false;
    }

    /**
     * Each call first draws the backdrop so the screen has content while loading. Image load
     * failures are swallowed, which leaves the affected field null.
     */
    private boolean performLoadStep(int step) {
        drawBackdrop(this.graphics, step, this.adCount + 2);
        if (step == 0) {
            try {
                // Opened with create set to true; adding one record when the store is empty leaves
                // the marker that shouldShowAds reads as banner already shown.
                RecordStore rs = RecordStore.openRecordStore(recordName, true);
                if (rs.getNumRecords() == 0) {
                    byte[] record = new byte[1];
                    record[0] = 0;
                    rs.addRecord(record, 0, 1);
                }
                rs.closeRecordStore();
            } catch (Exception e) {
            }
            // Set after the try, so the badge stops for the rest of this run even when the store
            // could not be written.
            storeState = 0;
            this.dialogShown = false;
            this.selected = 0;
            // Every glyph starts at the per-width default, and the branches below override
            // individual glyph indices.
            this.charWidths = new int[100];
            for (int i = 0; i < this.charWidths.length; i++) {
                this.charWidths[i] = this.defaultCharWidth;
            }
            if (screenWidth == 176 || screenWidth == 320) {
                this.charWidths[0] = 3;
                this.charWidths[1] = 3;
                this.charWidths[2] = 7;
                this.charWidths[7] = 3;
                this.charWidths[12] = 4;
                this.charWidths[14] = 3;
                this.charWidths[26] = 3;
                this.charWidths[41] = 3;
                this.charWidths[61] = 4;
                this.charWidths[69] = 4;
                this.charWidths[72] = 3;
                this.charWidths[79] = 5;
                this.charWidths[83] = 5;
            } else if (screenWidth == 240) {
                this.charWidths[0] = 4;
                this.charWidths[1] = 3;
                this.charWidths[2] = 5;
                this.charWidths[3] = 10;
                this.charWidths[4] = 7;
                this.charWidths[6] = 10;
                this.charWidths[7] = 3;
                this.charWidths[8] = 5;
                this.charWidths[9] = 5;
                this.charWidths[10] = 7;
                this.charWidths[11] = 9;
                this.charWidths[12] = 3;
                this.charWidths[13] = 5;
                this.charWidths[14] = 3;
                this.charWidths[15] = 6;
                this.charWidths[17] = 5;
                this.charWidths[26] = 3;
                this.charWidths[27] = 3;
                this.charWidths[31] = 7;
                this.charWidths[32] = 13;
                this.charWidths[33] = 11;
                this.charWidths[35] = 9;
                this.charWidths[36] = 9;
                this.charWidths[39] = 10;
                this.charWidths[41] = 3;
                this.charWidths[42] = 7;
                this.charWidths[43] = 10;
                this.charWidths[45] = 11;
                this.charWidths[46] = 9;
                this.charWidths[47] = 10;
                this.charWidths[48] = 9;
                this.charWidths[49] = 10;
                this.charWidths[50] = 9;
                this.charWidths[51] = 9;
                this.charWidths[52] = 9;
                this.charWidths[53] = 9;
                this.charWidths[54] = 11;
                this.charWidths[55] = 15;
                this.charWidths[56] = 9;
                this.charWidths[57] = 9;
                this.charWidths[58] = 9;
                this.charWidths[59] = 11;
                this.charWidths[60] = 11;
                this.charWidths[61] = 4;
                this.charWidths[62] = 9;
                this.charWidths[63] = 9;
                this.charWidths[64] = 11;
                this.charWidths[65] = 10;
                this.charWidths[66] = 9;
                this.charWidths[67] = 11;
                this.charWidths[68] = 10;
                this.charWidths[69] = 4;
                this.charWidths[70] = 9;
                this.charWidths[71] = 9;
                this.charWidths[72] = 3;
                this.charWidths[73] = 8;
                this.charWidths[74] = 9;
                this.charWidths[75] = 9;
                this.charWidths[76] = 9;
                this.charWidths[77] = 11;
                this.charWidths[78] = 9;
                this.charWidths[79] = 4;
                this.charWidths[80] = 10;
                this.charWidths[81] = 9;
                this.charWidths[82] = 9;
                this.charWidths[83] = 5;
                this.charWidths[84] = 11;
            } else if (screenWidth == 128) {
                this.charWidths[0] = 3;
                this.charWidths[1] = 3;
                this.charWidths[3] = 7;
                this.charWidths[6] = 7;
                this.charWidths[7] = 3;
                this.charWidths[8] = 4;
                this.charWidths[9] = 4;
                this.charWidths[10] = 7;
                this.charWidths[12] = 3;
                this.charWidths[14] = 3;
                this.charWidths[32] = 9;
                this.charWidths[41] = 3;
                this.charWidths[45] = 7;
                this.charWidths[49] = 6;
                this.charWidths[55] = 7;
                this.charWidths[61] = 4;
                this.charWidths[69] = 4;
                this.charWidths[72] = 3;
                this.charWidths[74] = 6;
                this.charWidths[79] = 3;
            }
        }
        if (step == 1) {
            try {
                this.spriteSheet = Image.createImage("/ig_spr");
                this.sportsImage = Image.createImage("/ig_spr1");
                // The third sprite's resource name ends with the current language code taken from
                // Renderer.
                this.languageSprite = Image.createImage(new StringBuffer().append("/ig_s2").append(Renderer.languageCodes[Renderer.languageIndex]).toString());
            } catch (Exception e) {
            }
        }
        // Step s loads /ig_(s-1) into iconImages[s-2]; with adCount 3, steps 2, 3 and 4 load
        // /ig_1, /ig_2 and /ig_3.
        if (step > 1 && step < 2 + this.adCount) {
            try {
                this.iconImages[step - 2] = Image.createImage(new StringBuffer().append("/ig_").append(Integer.toString(step - 1)).toString());
            } catch (Exception e) {
            }
        }
        // Step adCount+2 loads nothing and only reports that loading is complete.
        if (step == 2 + this.adCount) {
            return true;
        }
        return false;
    }

    /**
     * Draws one complete frame, then acts on lastKey. It returns true when a key leaves the
     * banner, after setting loaded false and loadStep 0.
     */
    private boolean drawFrame() {
        // -16777216 is opaque black; the full clip and fill clear the screen before the gradient.
        this.graphics.setColor(-16777216);
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        // midColor 65535 keeps the green and blue channels for the first fixed page; every other
        // page uses 255, blue only.
        if (this.selected == this.adCount) {
            drawGradient(this.graphics, 0, 65535, 0, false, 0, screenHeight);
        } else {
            drawGradient(this.graphics, 0, 255, 0, false, 0, screenHeight);
        }
        // Toggles the shared blink phase once blinkPeriod has passed since the last toggle.
        if (System.currentTimeMillis() - lastBlinkTime > blinkPeriod) {
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }
        // Trace from offset 0 and dir 1: five ticks raise it to 5. The sixth flips dir to -1, and
        // because the second if runs in the same tick, it already drops to 4. It then falls to 0,
        // and the next tick flips back to 1 without moving.
        if (System.currentTimeMillis() - this.lastSlideTime > this.slideInterval) {
            if (this.slideDir == 1) {
                if (this.slideStep < this.slideSteps) {
                    this.slideStep++;
                    this.slideOffset++;
                } else {
                    this.slideStep = 0;
                    this.slideDir = -1;
                }
            }
            if (this.slideDir == -1) {
                if (this.slideStep < this.slideSteps) {
                    this.slideStep++;
                    this.slideOffset--;
                } else {
                    this.slideStep = 0;
                    this.slideDir = 1;
                }
            }
            this.lastSlideTime = System.currentTimeMillis();
        }
        // Checked every frame: while the dialog shows, the arrows stay at offset 0 and the button
        // is hidden.
        if (this.dialogShown) {
            this.slideOffset = 0;
            blinkOn = false;
        }
        if (this.selected < this.adCount) {
            // Anchor 17 is HCENTER|TOP, so the icon is centered horizontally with its top edge at
            // adY.
            this.graphics.drawImage(this.iconImages[this.selected], screenWidth >> 1, this.adY, 17);
            // Ad labels are wrapped to screenWidth - 25 px; fixed-page labels are drawn as stored,
            // using only the '^' breaks already in them.
            String label = wrapText(this.labels[this.selected], screenWidth - 25);
            // Lines are the '^' count plus one, used to bottom-align the block: with lineHeight 12
            // and two lines, text starts at screenHeight - 28.
            int lines = 1;
            for (int i = 0; i < label.length(); i++) {
                if (label.charAt(i) == '^') {
                    lines++;
                }
            }
            drawWrappedText(this.graphics, label, screenWidth >> 1, screenHeight - (lines * (this.lineHeight + 2)), this.lineHeight + 2, Graphics.HCENTER);
        } else {
            // The adCount page always uses sportsImage. The last page uses languageSprite, falling
            // back to sportsImage when that sprite failed to load.
            if (this.selected == this.adCount || this.languageSprite == null) {
                this.graphics.drawImage(this.sportsImage, screenWidth >> 1, this.fixedImageY, 17);
            } else {
                this.graphics.drawImage(this.languageSprite, screenWidth >> 1, this.fixedImageY, 17);
            }
            String label = this.labels[this.selected];
            int lines = 1;
            for (int i = 0; i < label.length(); i++) {
                if (label.charAt(i) == '^') {
                    lines++;
                }
            }
            // Vertically centered: with screenHeight 220, lineHeight 12 and one line, y = (220 -
            // 14) >> 1 = 103.
            drawWrappedText(this.graphics, label, screenWidth >> 1, (screenHeight - (lines * (this.lineHeight + 2))) >> 1, this.lineHeight + 2, Graphics.HCENTER);
        }
        // The action button is drawn only in the on phase, which makes it blink at blinkPeriod.
        if (blinkOn) {
            // -65536 is opaque red, used as the button fill.
            this.graphics.setColor(-65536);
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
            if (this.selected < this.adCount) {
                if (this.urls[this.selected] != null && this.urls[this.selected].length() > 6) {
                    // Width is the widest '^' line plus 4 px padding per side; the button is
                    // centered on the screen and its text starts textOffset px below its top.
                    this.adButtonW = 8 + maxLineWidth(this.buttonLabels[0]);
                    this.graphics.fillRect((screenWidth - this.adButtonW) >> 1, (screenHeight - this.adButtonH) >> 1, this.adButtonW, this.adButtonH);
                    drawWrappedText(this.graphics, this.buttonLabels[0], screenWidth >> 1, ((screenHeight - this.adButtonH) >> 1) + this.textOffset, this.lineHeight, Graphics.HCENTER);
                }
            } else if (this.urls[this.selected] != null && this.urls[this.selected].length() > 6) {
                this.fixedButtonW = 8 + measureWidth(this.buttonLabels[1]);
                // The fixed-page button sits 60 px below the screen center and holds one line, so
                // measureWidth is enough to size it.
                this.graphics.fillRect((screenWidth - this.fixedButtonW) >> 1, (screenHeight >> 1) + 60, this.fixedButtonW, this.fixedButtonH);
                drawText(this.graphics, this.buttonLabels[1], screenWidth >> 1, (screenHeight >> 1) + 60 + this.textOffset, Graphics.HCENTER);
            }
        }
        // Anchor 20 (TOP|LEFT) puts the left arrow at x = slideOffset, and anchor 24 (TOP|RIGHT)
        // puts the right arrow's right edge at screenWidth - slideOffset, so the two arrows move
        // as mirror images.
        if (!this.leftAnimating) {
            this.graphics.drawRegion(this.spriteSheet, this.leftArrowSrcX, this.leftArrowSrcY, this.leftArrowW, this.leftArrowH, 0, 0 + this.slideOffset, (screenHeight - this.leftArrowH) >> 1, 20);
        } else {
            this.graphics.drawRegion(this.spriteSheet, this.leftPressedSrcX, this.leftPressedSrcY, this.leftPressedW, this.leftPressedH, 0, 0 + this.slideOffset, (screenHeight - this.leftPressedH) >> 1, 20);
            // When both arrows are pressed, each frame adds two, so the pressed look ends after
            // three frames instead of five.
            this.animFrames++;
        }
        if (!this.rightAnimating) {
            this.graphics.drawRegion(this.spriteSheet, this.rightArrowSrcX, this.rightArrowSrcY, this.rightArrowW, this.rightArrowH, 0, screenWidth - this.slideOffset, (screenHeight - this.rightArrowH) >> 1, 24);
        } else {
            this.graphics.drawRegion(this.spriteSheet, this.rightPressedSrcX, this.rightPressedSrcY, this.rightPressedW, this.rightPressedH, 0, screenWidth - this.slideOffset, (screenHeight - this.rightPressedH) >> 1, 24);
            this.animFrames++;
        }
        if (this.animFrames > 4) {
            this.leftAnimating = false;
            this.rightAnimating = false;
            this.animFrames = 0;
        }
        // sideButtonsVisible comes from configure; the side icons are drawn after the arrows so
        // they sit on top.
        if (sideButtonsVisible) {
            drawSideButtons();
        }
        if (this.dialogShown) {
            this.renderer.drawBannerDialog(this.graphics, this.dialogChoice);
        }
        // Keys act after drawing, so a page change shows on the next frame.
        switch (this.lastKey) {
            case 1:
                // With the dialog up, key code 1 either hides it (choice true) or leaves the
                // banner (choice false); with no dialog, it opens the current page's URL if
                // usable.
                if (this.dialogShown) {
                    if (this.dialogChoice) {
                        this.dialogShown = false;
                    } else {
                        this.loaded = false;
                        this.loadStep = 0;
                        this.dialogChoice = true;
                        return true;
                    }
                } else {
                    if (this.urls[this.selected] != null && this.urls[this.selected].length() > 6) {
                        openUrl(this.selected);
                    }
                }
                break;
            // Key code 2 closes an open dialog first; with no dialog, it leaves the banner at
            // once.
            case 2:
                if (this.dialogShown) {
                    this.dialogShown = false;
                } else {
                    this.loaded = false;
                    this.loadStep = 0;
                    this.dialogChoice = true;
                    return true;
                }
                break;
            // Moves left, wrapping from 0 to adCount+1; landing on page 3 without a usable URL
            // moves one page further.
            case 3:
                if (this.dialogShown) {
                    this.dialogChoice = !this.dialogChoice;
                } else {
                    this.leftAnimating = true;
                    if (this.selected > 0) {
                        this.selected--;
                        if (this.selected == 3 && (this.urls[this.selected] == null || this.urls[this.selected].length() <= 6)) {
                            this.selected--;
                        }
                    } else {
                        this.selected = this.adCount + 1;
                    }
                }
                break;
            // Moves right, wrapping from adCount+1 to 0, with the same extra step past page 3 when
            // its URL is unusable.
            case 4:
                if (this.dialogShown) {
                    this.dialogChoice = !this.dialogChoice;
                } else {
                    this.rightAnimating = true;
                    if (this.selected < this.adCount + 1) {
                        this.selected++;
                        if (this.selected == 3 && (this.urls[this.selected] == null || this.urls[this.selected].length() <= 6)) {
                            this.selected++;
                        }
                    } else {
                        this.selected = 0;
                    }
                }
                break;
            // Key codes 5 and 6 only toggle the dialog choice; with no dialog they do nothing.
            case 5:
                if (this.dialogShown) {
                    this.dialogChoice = !this.dialogChoice;
                    break;
                }
                break;
            case 6:
                if (this.dialogShown) {
                    this.dialogChoice = !this.dialogChoice;
                    break;
                }
                break;
        }
        return false;
    }

    /**
     * Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) place the icons in the bottom corners, 2 px
     * in from the edge. leftSide picks the corner for the music icon, which shows only with a
     * usable URL or the dialog, and the bell always takes the other corner.
     */
    public final void drawSideButtons() {
        if (this.leftSide) {
            if ((this.urls[this.selected] != null && this.urls[this.selected].length() > 6) || this.dialogShown) {
                this.graphics.drawRegion(this.spriteSheet, this.musicSrcX, this.musicSrcY, this.musicW, this.musicH, 0, 2, screenHeight, 36);
            }
            this.graphics.drawRegion(this.spriteSheet, this.bellSrcX, this.bellSrcY, this.bellW, this.bellH, 0, screenWidth - 2, screenHeight, 40);
            return;
        }
        if ((this.urls[this.selected] != null && this.urls[this.selected].length() > 6) || this.dialogShown) {
            this.graphics.drawRegion(this.spriteSheet, this.musicSrcX, this.musicSrcY, this.musicW, this.musicH, 0, screenWidth - 2, screenHeight, 40);
        }
        this.graphics.drawRegion(this.spriteSheet, this.bellSrcX, this.bellSrcY, this.bellW, this.bellH, 0, 2, screenHeight, 36);
    }

    /**
     * Caches the record-store result in storeState, so once a state is set the store is not opened
     * again, even if recordName later changes. An exception returns true without caching, so the
     * next call tries again.
     */
    public static final boolean shouldShowAds() {
        if (storeState == -1) {
            try {
                RecordStore rs = RecordStore.openRecordStore(recordName, true);
                if (rs.getNumRecords() > 0) {
                    rs.closeRecordStore();
                    storeState = 0;
                    return false;
                }
                rs.closeRecordStore();
                storeState = 1;
                return true;
            } catch (Exception e) {
                return true;
            }
        }
        if (storeState == 0) {
            return false;
        }
        if (storeState == 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws the badge only while ads should show and only during the on phase of the shared blink,
     * advancing the same timer as drawFrame. The image is loaded on first need unless configure
     * already loaded it.
     */
    public static final void drawNewBadge(Graphics g, int x, int y, int anchor) {
        if (!shouldShowAds()) {
            return;
        }
        if (System.currentTimeMillis() - lastBlinkTime > blinkPeriod) {
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }
        if (blinkOn) {
            if (newBadge == null) {
                try {
                    newBadge = Image.createImage("/ig_new");
                } catch (Exception e) {
                }
            }
            g.drawImage(newBadge, x, y, anchor);
        }
    }

    // Maps a character code to its glyph index in the font sheet
    public final int mapCharIndex(int c) {
        // Codes below 91 shift down by 32: space (32) maps to 0 and 'A' (65) to 33. The listed
        // codes map to 59 through 84, and any other code is returned unchanged.
        if (c < 91) {
            return c - 32;
        }
        if (c == 193) {
            return 59;
        }
        if (c == 211) {
            return 60;
        }
        if (c == 205) {
            return 61;
        }
        if (c == 201) {
            return 62;
        }
        if (c == 218) {
            return 63;
        }
        if (c == 196) {
            return 64;
        }
        if (c == 214) {
            return 65;
        }
        if (c == 220) {
            return 66;
        }
        if (c == 192) {
            return 67;
        }
        if (c == 210) {
            return 68;
        }
        if (c == 204) {
            return 69;
        }
        if (c == 200) {
            return 70;
        }
        if (c == 217) {
            return 71;
        }
        if (c == 161) {
            return 72;
        }
        if (c == 191) {
            return 73;
        }
        if (c == 223) {
            return 74;
        }
        if (c == 199) {
            return 75;
        }
        if (c == 209) {
            return 76;
        }
        if (c == 194) {
            return 77;
        }
        if (c == 202) {
            return 78;
        }
        if (c == 206) {
            return 79;
        }
        if (c == 212) {
            return 80;
        }
        if (c == 219) {
            return 81;
        }
        if (c == 203) {
            return 82;
        }
        if (c == 207) {
            return 83;
        }
        if (c == 195) {
            return 84;
        }
        return c;
    }

    /**
     * Sums charWidths over the glyphs drawText would draw; '^', CR, LF and the font-page marker
     * '`' add no width.
     */
    public final int measureWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (!(s.charAt(i) == '^' || s.charAt(i) == 13 || s.charAt(i) == 10 || s.charAt(i) == '`')) {
                w += this.charWidths[mapCharIndex(s.charAt(i))];
            }
        }
        return w;
    }

    // Inserts '^' line breaks at spaces so that lines fit into maxWidth
    public final String wrapText(String text, int maxWidth) {
        String result = "";
        String line = "";
        int end = 1;
        // Text narrower than maxWidth is returned unchanged, so most short labels skip the word
        // scan.
        if (measureWidth(text) < maxWidth) {
            return text;
        }
        // A text with no space after its first character cannot be broken and is returned as is.
        int space = text.indexOf(32);
        int lineWidth = 0;
        if (space > 0) {
            end = 1;
            String word = text.substring(0, space);
            lineWidth = measureWidth(word);
            // Each pass adds the part taken before it: the first word, then each " word" or "^word".
            line = word;
            while (end > 0) {
                result = new StringBuffer().append(result).append(line).toString();
                line = text.substring(space, text.length());
                // Example "AB CD EF": space is 2 and the first pass appends "AB". The end index
                // found in the rest (2) becomes 3, so " CD" is taken. On the next pass no space
                // remains (end -1), so " EF" runs to the end and is appended.
                end = line.substring(1, line.length()).indexOf(32);
                if (end + 1 > 0) {
                    end++;
                    line = text.substring(space, space + end);
                }
                lineWidth += measureWidth(line);
                // The running width includes the leading space; after a break it restarts from the
                // word alone, without the '^'.
                if (lineWidth > maxWidth) {
                    line = new StringBuffer().append("^").append(line.substring(1, line.length())).toString();
                    lineWidth = measureWidth(line.substring(1, line.length()));
                }
                // With no later space, the last piece is appended here, because the loop ends
                // before another pass could append it.
                if (end <= 0) {
                    result = new StringBuffer().append(result).append(line).toString();
                }
                // Moves space to the start of the next piece; on the last pass end is -1 and the
                // loop exits.
                space += end;
            }
        } else {
            result = text;
        }
        return result;
    }

    /**
     * Draws each '^'-separated line, stepping y by lineHeight. A '^' at index 0 stops the split,
     * and the rest goes to drawText as one line, where '^' is skipped.
     */
    public final void drawWrappedText(Graphics g, String s, int x, int y, int lineHeight, int anchor) {
        String line = "";
        int end = s.indexOf('^');
        while (end > 0) {
            line = s.substring(0, end);
            drawText(g, line, x, y, anchor);
            s = s.substring(end + 1, s.length());
            end = s.indexOf('^');
            y += lineHeight;
        }
        drawText(g, s, x, y, anchor);
    }

    /**
     * Splits at '^' the same way as drawWrappedText and returns the widest part; drawFrame uses it
     * to size the two-line ad button.
     */
    public final int maxLineWidth(String s) {
        int maxW = 0;
        String part = "";
        int end = s.indexOf('^');
        while (end > 0) {
            part = s.substring(0, end);
            if (measureWidth(part) > maxW) {
                maxW = measureWidth(part);
            }
            s = s.substring(end + 1, s.length());
            end = s.indexOf('^');
        }
        if (measureWidth(s) > maxW) {
            maxW = measureWidth(s);
        }
        return maxW;
    }

    // '`' toggles the font page; '^', '\r' and '\n' are not drawn
    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Measured over the whole string, so HCENTER with a width of 50 starts drawing at x - 25.
        int totalWidth = measureWidth(s);
        int drawX = x;
        switch (anchor) {
            case Graphics.HCENTER:
                // Any other anchor draws from x.
                drawX = x - (totalWidth >> 1);
                break;
            case Graphics.LEFT:
                drawX = x;
                break;
            case Graphics.RIGHT:
                drawX = x - totalWidth;
                break;
        }
        for (int i = 0; i < s.length(); i++) {
            // The page switch happens mid-string, so glyphs after '`' come from the other block,
            // while their advance still comes from the same charWidths entry.
            if (s.charAt(i) == '`') {
                fontPage = 1 - fontPage;
            } else if (!(s.charAt(i) == '^' || s.charAt(i) == 13 || s.charAt(i) == 10)) {
                drawChar(g, s.charAt(i), drawX, y);
                drawX += this.charWidths[mapCharIndex(s.charAt(i))];
            }
        }
    }

    /**
     * Glyph cells are 16x16 px in a 16-column grid: glyph 33 is read from (16, 32), or from (16,
     * 172) with fontPage 1. Only charWidths[glyph] by lineHeight px is copied, anchored top-left.
     */
    public final void drawChar(Graphics g, int ch, int x, int y) {
        int glyph = mapCharIndex(ch);
        g.drawRegion(this.spriteSheet, (glyph % 16) * 16, ((glyph >> 4) * 16) + (140 * fontPage), this.charWidths[glyph], this.lineHeight, 0, x, y, 20);
    }

    /**
     * Fills 5-px bands from clipY to clipH, both rounded down to multiples of 5. Each channel
     * blends from start to mid over the top half and from mid to end over the bottom half, using
     * integer division.
     */
    public static final void drawGradient(Graphics gr, int startColor, int midColor, int endColor, boolean clipped, int clipY, int clipH) {
        if (!clipped) {
            gr.setClip(0, 0, screenWidth, screenHeight);
        }
        int clipStart = (clipY / 5) * 5;
        int clipEnd = (clipH / 5) * 5;
        int half = screenHeight >> 1;
        int mr = (midColor >> 16) & 255;
        int mg = (midColor >> 8) & 255;
        int mb = midColor & 255;
        int er = (endColor >> 16) & 255;
        int eg = (endColor >> 8) & 255;
        int eb = endColor & 255;
        int sr = (startColor >> 16) & 255;
        int sg = (startColor >> 8) & 255;
        int sb = startColor & 255;
        // The bound is inclusive, so with clipH equal to screenHeight a last band starts at the
        // bottom edge.
        for (int y = clipStart; y <= clipEnd; y += 5) {
            int r;
            int g;
            int b;
            if (y < half) {
                // Example with screenHeight 320, start 0 and mid 255: at y = 80, blue is 255 * 80
                // / 160 = 127; at y = 160 the second branch gives the full 255.
                r = (mr * y) / half + (sr * (half - y)) / half;
                g = (mg * y) / half + (sg * (half - y)) / half;
                b = (mb * y) / half + (sb * (half - y)) / half;
            } else {
                r = (er * (y - half)) / half + (mr * (screenHeight - y)) / half;
                g = (eg * (y - half)) / half + (mg * (screenHeight - y)) / half;
                b = (eb * (y - half)) / half + (mb * (screenHeight - y)) / half;
            }
            // The alpha byte is forced to full; only the blended RGB varies.
            gr.setColor(-16777216 | (r << 16) | (g << 8) | b);
            gr.fillRect(0, y, screenWidth, 5);
        }
    }

    /**
     * Exceptions from platformRequest or the lifecycle calls are swallowed, so on failure the
     * banner simply stays on screen. The pause and destroy steps run only as set through
     * configure.
     */
    public final void openUrl(int index) {
        try {
            this.midlet.platformRequest(this.urls[index]);
            if (notifyOnExit) {
                this.midlet.notifyPaused();
            }
            if (destroyOnExit) {
                this.midlet.destroyApp(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the font widths, the shared badge image and the ad icons; the sprite sheets stay
     * referenced. Load step 0 rebuilds charWidths, and drawNewBadge reloads the badge on demand.
     */
    public final void release() {
        this.charWidths = null;
        newBadge = null;
        for (int i = 0; i < this.adCount; i++) {
            this.iconImages[i] = null;
        }
        System.gc();
    }

    /**
     * Repaints the same blue gradient as drawFrame plus a block drawn by Renderer; performLoadStep
     * calls it before every load step.
     */
    public static final void drawBackdrop(Graphics gr, int step, int total) {
        drawGradient(gr, 0, 255, 0, false, 0, screenHeight);
        Renderer.drawTextBlock(Renderer.sprites[0], 0, 160, 120, 17);
    }

    /**
     * Sets the record name unconditionally, overriding the constructor's keep-if-set rule, along
     * with the flags read by drawFrame and openUrl. With showBadge set, it preloads the badge
     * image if it is not already loaded.
     */
    public static final void configure(String recordKey, boolean showSideButtons, boolean notifyOnReturn, boolean destroyOnReturn, boolean showBadge) {
        recordName = new StringBuffer().append("ig_ads").append(recordKey).toString();
        sideButtonsVisible = showSideButtons;
        notifyOnExit = notifyOnReturn;
        destroyOnExit = destroyOnReturn;
        if (showBadge && newBadge == null) {
            try {
                newBadge = Image.createImage("/ig_new");
            } catch (Exception e) {
            }
        }
    }
}
