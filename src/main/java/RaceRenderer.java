/*
 * Draws each race frame into a Graphics and manages the images it needs. renderFrame first calls
 * drawWorld, which paints back to front: the cached sky buffer, parallax layers, ground strip,
 * track, train and HUD. It then adds an overlay chosen by DCLoop's message flags and
 * TrigMath.state: countdown digits, opening or closing panels, result or hint text, or a wipe.
 * Images live in one static array whose slots share their index with frameSizes and frameTable,
 * and are loaded lazily before drawing and released by group. Checkpoint fields are set while
 * rails are drawn, read by the HUD later in the same frame, and cleared once the camera passes
 * them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Most drawing state is static and shared by every instance; only game, breakIndex, smoothedSpeed
 * and the text caches belong to one renderer.
 */
final class RaceRenderer {
    private final DCLoop game;

    /**
     * initFrameTable and initFrameSizes replace the static tables, so building a second renderer
     * resets them as well.
     */
    RaceRenderer(DCLoop game) {
        this.game = game;
        initFrameTable();
        initFrameSizes();
        // Band heights depend on screenHeight, so they are set here rather than in static
        // initialisers. The first four sky heights add up to less than the screen and the fifth
        // equals it, so drawBackgroundBands stops after at most five bands.
        skyBandHeights = new int[]{GameMIDlet.screenHeight / 5, GameMIDlet.screenHeight / 8, GameMIDlet.screenHeight / 20, GameMIDlet.screenHeight / 13, GameMIDlet.screenHeight};
        altSkyBandHeights = new int[]{GameMIDlet.screenHeight / 6, GameMIDlet.screenHeight / 14, GameMIDlet.screenHeight / 12, GameMIDlet.screenHeight / 9, GameMIDlet.screenHeight / 9, GameMIDlet.screenHeight / 9, GameMIDlet.screenHeight / 24, GameMIDlet.screenHeight / 40, GameMIDlet.screenHeight / 40, GameMIDlet.screenHeight / 40, GameMIDlet.screenHeight / 40, GameMIDlet.screenHeight / 50, GameMIDlet.screenHeight / 50, GameMIDlet.screenHeight / 50, GameMIDlet.screenHeight / 24, GameMIDlet.screenHeight / 2};
    }

    /**
     * Each group covers ten consecutive entries of preloadIndices, and the length check lets the
     * last group be partial. With 28 entries, group 2 loads entries 20 to 27 and group 3 loads
     * nothing. Slots that are already filled are kept, so repeated calls cost nothing.
     */
    final void loadGroup(int group, int index) {
        for (int i = group * 10; i < group * 10 + 10; i++) {
            if (i < preloadIndices.length) {
                if (images[preloadIndices[i]] == null) {
                    images[preloadIndices[i]] = Assets.loadImage(imageSpecs[preloadIndices[i]]);
                }
            }
        }
        // Only group 4 also loads the per-theme sprites and ground strip. index is clamped to 2,
        // so any larger value uses the last set.
        if (group == 4) {
            int sizeGroup = TrigMath.min(index, 2);
            loadFrameSprites(sizeGroup);
            loadStrip(sizeGroup);
            return;
        }
    }

    /**
     * Loads every HUD icon and then the sprites and strip for min(group, 2), the same pair that
     * group 4 of loadGroup loads.
     */
    final void loadHud(int group) {
        for (int i = 0; i < hudIconIds.length; i++) {
            if (images[hudIconIds[i]] == null) {
                images[hudIconIds[i]] = Assets.loadImage(imageSpecs[hudIconIds[i]]);
            }
        }
        int sizeGroup = TrigMath.min(group, 2);
        loadFrameSprites(sizeGroup);
        loadStrip(sizeGroup);
    }

    private final void loadFrameSprites(int group) {
        // DCLoop.spriteIdsFor supplies the image ids for the clamped group; only slots that are
        // still null are loaded.
        int[] ids = DCLoop.spriteIdsFor(group);
        for (int i = 0; i < ids.length; i++) {
            if (images[ids[i]] == null) {
                images[ids[i]] = Assets.loadImage(imageSpecs[ids[i]]);
            }
        }
    }

    private final void loadStrip(int group) {
        // The strip index comes from stripIndices, so group must be 0, 1 or 2, which both callers
        // guarantee by clamping.
        if (images[stripIndices[group]] == null) {
            images[stripIndices[group]] = Assets.loadImage(imageSpecs[stripIndices[group]]);
            // keep the stored frame width in step with the loaded strip image
            if (images[stripIndices[group]].getWidth() != frameSizes[stripIndices[group] << 1] >> 16) {
                // Only the width half of the packed entry is replaced and the height in the low 16
                // bits is kept. For example, a stored width of 100 with height 40 and a loaded
                // image 120 wide gives (120 << 16) | 40.
                frameSizes[stripIndices[group] << 1] = images[stripIndices[group]].getWidth() << 16 | frameSizes[stripIndices[group] << 1] & 65535;
                return;
            }
        }
    }

    /**
     * Nulling the slots lets the images be collected. The next loadHud or loadGroup(4, ...) call
     * reloads them because its null checks pass again.
     */
    final void releaseGroup(int group) {
        int sizeGroup = TrigMath.min(group, 2);
        images[stripIndices[sizeGroup]] = null;
        int[] ids = DCLoop.spriteIdsFor(sizeGroup);
        for (int i = 0; i < ids.length; i++) {
            images[ids[i]] = null;
        }
    }

    /**
     * Clears every preloaded slot and then one theme's strip and sprites. HUD icons are left in
     * place.
     */
    final void releaseAllImages(int sizeGroup) {
        for (int i = 0; i < preloadIndices.length; i++) {
            images[preloadIndices[i]] = null;
        }
        releaseGroup(sizeGroup);
    }

    /**
     * One cache is shared by the score message in state 10 and the hint text in state 8.
     * renderFrame clears it on every state change, so each state wraps its own text.
     */
    public String[] wrappedMessage = null;
    private String[] lastMessageSource = null;
    /**
     * -666 never matches a real state, so the first renderFrame call always resets the text
     * caches.
     */
    private int lastState = -666;
    /**
     * -666 can never equal a hintIndex, so the first hint drawn after a reset is always wrapped.
     */
    private int lastMessageKey = -666;

    /**
     * The digit is centred at a quarter of the screen height, with its bottom edge on that line.
     */
    private final void drawCountdownNumber(Graphics g, int number) {
        String text = String.valueOf(number);
        int cx = GameMIDlet.screenWidth / 2, cy = GameMIDlet.screenHeight / 4;
        g.setColor(0x000000);
        // Four black copies offset by one pixel form an outline behind the text.
        g.drawString(text, cx - 1, cy, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(text, cx + 1, cy, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(text, cx, cy - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(text, cx, cy + 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xFFFFEE);
        g.drawString(text, cx, cy, Graphics.BOTTOM | Graphics.HCENTER);
        // Resetting breakIndex to -8 makes the skip test in drawRails false for every segment
        // until the next break point is reached.
        breakIndex = -8;
    }

    final void renderFrame(Graphics g, boolean isActive) {
        int y;
        // A state change drops every cached wrap so text from the previous state is not reused.
        if (lastState != TrigMath.state) {
            lastState = TrigMath.state;
            lastMessageKey = -666;
            wrappedMessage = null;
            lastMessageSource = null;
        }
        // The world is drawn before any overlay, so panels, text and wipes always sit on top.
        drawWorld(g);
        Parallax.update(game.parallaxX, game.parallaxY);
        // A new message is drawn as it stands and then marked as shown; later frames draw it
        // after scroll(0).
        if (DCLoop.messageShown) {
            drawFrame(g);
            TextLayout.draw(g);
            DCLoop.messageShown = false;
            DCLoop.paused = true;
            return;
        }
        // While paused, the state switch is skipped entirely, so the open and close timers neither
        // advance nor reset.
        if (DCLoop.paused) {
            drawFrame(g);
            TextLayout.scroll(0);
            TextLayout.draw(g);
            return;
        }
        switch (TrigMath.state) {
            // States 16 and 0 run the wipe-in only while openTimer is 30 or less. The timer is not
            // advanced here, so it must be driven elsewhere for the wipe to finish.
            case 16:
            case 0:
                if (game.openTimer <= 30) {
                    game.wipeIn(g, false);
                    return;
                }
                return;

            // States 21, 20 and 19 show 1, 2 and 3, so the digit counts down as the state number
            // falls.
            case 21:
                drawCountdownNumber(g, 1);
                return;

            case 20:
                drawCountdownNumber(g, 2);
                return;

            case 19:
                drawCountdownNumber(g, 3);
                return;

            // Result panel: a cached title and best distance, the current distance, and a progress
            // bar, all laid out inside the banner.
            case 17: {
                drawBanner(g);
                TextLayout.scroll(0);
                TextLayout.draw(g);
                int column = 0;
                // frameSizes[52] is entry 2n for image 26, so its low half is that image's frame
                // height. The banner and the panel animations size themselves from it.
                int panelHeight = frameSizes[52] & 65535;
                // drawBanner's top edge is centre minus (panelHeight/2 + 45), so the text starts 7
                // pixels below it.
                y = (GameMIDlet.screenHeight >> 1) - ((panelHeight >> 1) + 45) + 7;
                int maxWidth = GameMIDlet.screenWidth - 10;
                Font font;
                int lineHeight = (font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
                g.setFont(font);
                g.setColor(0);
                // Stage numbers shown to the player run 1 to 5, repeating every five stages.
                game.textArgsOne[0] = String.valueOf(game.stage % 5 + 1);
                // The wrap is done once and kept until states 9 or 18 clear wrappedTitleLines, so
                // the stage number is fixed at the moment of the first wrap.
                if (wrappedTitleLines == null) {
                    wrappedTitleLines = TextLayout.wrap(Assets.formatText(141, game.textArgsOne), maxWidth, font);
                    wrappedLabelLines = TextLayout.wrap(Assets.getText(143), maxWidth, font);
                }
                String bestString = String.valueOf(game.bestDistance);
                // y only moves down between lines, so after the loop it points at the last title
                // line.
                for (int i = 0; i < wrappedTitleLines.length; i++) {
                    g.drawString(wrappedTitleLines[i], 5, y, Graphics.TOP | Graphics.LEFT);
                    if (i != wrappedTitleLines.length - 1) {
                        y += lineHeight;
                    }
                }
                // The last line is measured with a five-digit sample appended. If the number would
                // not fit beside it, the best value moves to the next line.
                int titleWidth = font.stringWidth(new StringBuffer().append(wrappedTitleLines[wrappedTitleLines.length - 1]).append(" 10000").toString());
                if (titleWidth > maxWidth) {
                    y += lineHeight;
                }
                // A best distance of 0 or less is not drawn.
                if (game.bestDistance > 0) {
                    g.drawString(bestString, 5 + maxWidth, y, Graphics.TOP | Graphics.RIGHT);
                }
                // Labels start one line below wherever the best value ended up.
                int y2 = y + lineHeight;
                String distanceString = String.valueOf(game.distance);
                for (int i = 0; i < wrappedLabelLines.length; i++) {
                    g.drawString(wrappedLabelLines[i], 5, y2, Graphics.TOP | Graphics.LEFT);
                    if (i != wrappedLabelLines.length - 1) {
                        y2 += lineHeight;
                    }
                }
                // Works like the title check but with a six-digit sample for the current distance.
                int labelWidth = font.stringWidth(new StringBuffer().append(wrappedLabelLines[wrappedLabelLines.length - 1]).append(" 100000").toString());
                if (labelWidth > maxWidth) {
                    y2 += lineHeight;
                }
                g.drawString(distanceString, 5 + maxWidth, y2, Graphics.TOP | Graphics.RIGHT);
                int barY = y2 + lineHeight * 2;
                int barHeight = lineHeight * 2 / 3;
                int trackLength = trackLengthFor(theme);
                // The bar scales distance against the larger of the stored stat for this theme and
                // the track length, then is clamped to the full width. For example, width 166,
                // distance 3500, stat 0 and theme 0 (length 7000) give 166 * 3500 / 7000 = 83.
                int barWidth = TrigMath.min(maxWidth * game.distance / TrigMath.max(DCLoop.stats[theme], trackLength), maxWidth);
                g.setColor(0);
                g.drawRect(5, barY, maxWidth, barHeight);
                g.setColor(5614097);
                // The fill starts one pixel inside the outline, so a barWidth of 0 or 1 gives no
                // fill.
                g.fillRect(6, barY + 1, barWidth - 1, barHeight - 1);
                int labelY = barY + lineHeight * 2 / 3;
                g.setColor(0);
                g.drawString(Assets.getText(142), 5 + maxWidth, labelY + 3, Graphics.TOP | Graphics.RIGHT);
                return;
            }

            case 9:
            // Closing animation: each frame shrinks the panel by 10 pixels. Clearing
            // wrappedTitleLines here makes the next result panel wrap its title again.
            case 18: {
                wrappedTitleLines = null;
                int panelHeight = frameSizes[52] & 65535;
                // With panelHeight 40, closeTimer values 0, 1, 2 and 3 give heights 40, 30, 20 and
                // 10, and at 4 the height reaches 0 and nothing is drawn.
                int shrunkHeight = TrigMath.min(panelHeight - game.closeTimer++ * 10, panelHeight + 90);
                int shownHeight = TrigMath.max(shrunkHeight, 0);
                if (shownHeight == 0) {
                    return;
                }
                y = (GameMIDlet.screenHeight >> 1) - (shownHeight >> 1);
                g.setColor(0xFFFFEE);
                g.fillRect(0, y, GameMIDlet.screenWidth, shownHeight);
                return;
            }

            case 7: {
                int openTimer = game.openTimer++;
                // The panel grows 10 pixels per frame until it reaches panelHeight + 90, the full
                // banner height. With panelHeight 40 it stops at 130 after 13 frames.
                int frameHeight = TrigMath.min(openTimer * 10, 90 + (frameSizes[52] & 65535));
                y = (GameMIDlet.screenHeight >> 1) - (frameHeight >> 1);
                g.setColor(0xFFFFEE);
                g.fillRect(0, y, GameMIDlet.screenWidth, frameHeight);
                return;
            }

            case 10:
                // Only phase 3 shows the score message; other phases in state 10 draw no overlay.
                if (game.phase == 3) {
                    game.textArgsTwo[0] = String.valueOf(game.score);
                    // The bonus is shown as an absolute value. Text 138 is used when it is
                    // positive and 139 when it is negative, and a zero bonus leaves its slot as an
                    // empty string.
                    game.textArgsOne[0] = String.valueOf(game.bonus >= 0 ? game.bonus : -game.bonus);
                    String bonusString = Assets.formatText((game.bonus > 0) ? 138 : 139, game.textArgsOne);
                    if (game.bonus == 0) {
                        bonusString = "";
                    }
                    game.textArgsTwo[1] = bonusString;
                    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    // Uses reference equality. Writing new strings into the same textArgsTwo array,
                    // as the lines above do every frame, does not cause a rewrap; only a different
                    // array or a cleared wrappedMessage does.
                    if (wrappedMessage == null || game.textArgsTwo != lastMessageSource) {
                        lastMessageSource = game.textArgsTwo;
                        wrappedMessage = TextLayout.wrap(Assets.formatText(62, game.textArgsTwo), GameMIDlet.screenWidth - 10, font);
                    }
                    drawBanner(g);
                    g.setColor(0);
                    g.setFont(font);
                    // Lines are drawn at y + 45, which puts the first one 23 pixels below the
                    // banner's top edge.
                    y = (GameMIDlet.screenHeight >> 1) - (((frameSizes[52] & 65535) >> 1) + 67);
                    for (int i = 0; i < wrappedMessage.length; i++) {
                        g.drawString(wrappedMessage[i], GameMIDlet.screenWidth >> 1, y + i * font.getHeight() + 45, Graphics.TOP | Graphics.HCENTER);
                    }
                    TextLayout.scroll(0);
                    TextLayout.draw(g);
                    return;
                }
                return;

            case 8: {
                g.setColor(0xFFFFEE);
                int panelHeight = frameSizes[52] & 65535;
                drawBanner(g);
                // Sits 10 pixels above the state 10 layout, so the hint image top, drawn at y +
                // 45, lands 13 pixels below the banner top.
                y = (GameMIDlet.screenHeight >> 1) - (((panelHeight >> 1) + 67)) - 10;
                if (game.hintIndex != -1) {
                    // Image 26 is the picture whose height sizes the banner, so it fills the panel
                    // area.
                    g.drawImage(images[26], GameMIDlet.screenWidth >> 1, y + 45, Graphics.TOP | Graphics.HCENTER);
                    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setColor(0);
                    g.setFont(font);
                    // textY + 45 is 22 pixels below the bottom of image 26, so the text starts
                    // just under the picture.
                    int textY = y + (panelHeight + 22);
                    int textWidth = GameMIDlet.screenWidth - 5;
                    // The cache is keyed by hintIndex, and -1 shows neither the image nor the
                    // text.
                    if (wrappedMessage == null || game.hintIndex != lastMessageKey) {
                        lastMessageKey = game.hintIndex;
                        // Hint texts follow 118 in order, so hintIndex is an offset into that
                        // range.
                        wrappedMessage = TextLayout.wrap(Assets.getText(118 + game.hintIndex), textWidth, font);
                    }
                    for (int i = 0; i < wrappedMessage.length; i++) {
                        g.drawString(wrappedMessage[i], GameMIDlet.screenWidth >> 1, textY + i * font.getHeight() + 45, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                TextLayout.scroll(0);
                TextLayout.draw(g);
                return;
            }

            case 14:
            case 15:
                // States 14 and 15 run the wipe-out only while closeTimer is 30 or less, mirroring
                // states 16 and 0.
                if (game.closeTimer <= 30) {
                    game.wipeOut(g, false);
                    return;
                }
                return;

            default:
                // Any other state zeroes both timers, so the next opening or closing animation
                // starts from its beginning.
                game.openTimer = 0;
                game.closeTimer = 0;
                return;
        }
    }

    static int[] barFillColors = new int[]{7855394, 6736913, 5618449, 5614097, 5609745};
    static int[] barGroundColors = new int[]{14540236, 15658717, 16772829, 16777198, 16777215};
    static int[] stripeColors = new int[]{14544639, 11197951, 10079487, 8961006};
    static int[] railColors = new int[]{15602056, 1179494, 13399808};
    static int[] skyBands = new int[]{7838190, 8961006, 10079470, 11197951, 12316415};
    /**
     * Set by the constructor; null until a renderer is built, so drawBackgroundBands needs one to
     * exist.
     */
    private static int[] skyBandHeights;
    /**
     * Has one more colour than altSkyBandHeights has heights, and the loop reads a colour and a
     * height at the same index.
     */
    static int[] altSkyBands = new int[]{4386, 4403, 1122884, 1122901, 1127253, 2241382, 4473958, 5592405, 7824981, 10061909, 12290116, 13408580, 13412932, 13412932, 14535782, 14540151, 14540168};
    private static int[] altSkyBandHeights;
    static final int[] themeColorsA = {16777215, 255, 16777215, 2241382, 2241382, 10066329, 21913, 16777215, 7829367};
    static final int[] themeColorsB = {0, 255, 0, 11197951, 11197951, 10066329, 21913, 16777215, 7829367};
    /**
     * Set once in the static initialiser below, from the screen width at class load.
     */
    static final int scoreX;
    /**
     * -1 means no pending checkpoint. Otherwise it holds bits 16 to 23 of the flagged track point,
     * which are always 1 or more.
     */
    static int checkpointKind = -1;
    /**
     * The checkpoint's screen x when it was recorded, used as the denominator in
     * drawCheckpointFlag.
     */
    static int checkpointScreenX;
    /**
     * World x of the pending checkpoint, or -1 when none is recorded.
     */
    static int checkpointX = -1;
    /**
     * The previous frame's bar length, before scaling to pixels; drawSpeedBar averages it with the
     * new reading.
     */
    int smoothedSpeed;
    /**
     * Indexes railColors, stripIndices and DCLoop.stats, and theme 1 also switches the sky
     * palette.
     */
    static int theme;
    /**
     * The theme last painted into backBuffer. It starts at 0 and is not updated when the buffer is
     * first created.
     */
    private static int renderedTheme;
    /**
     * Holds the sky bands so they are painted once and then copied each frame.
     */
    static Image backBuffer;

    /**
     * Theme 0 tracks count as 7000 long and every other theme as 9000.
     */
    static final int trackLengthFor(int level) {
        if (level == 0) {
            return 7000;
        } else if (level == 1) {
            return 9000;
        } else {
            return 9000;
        }
    }

    /**
     * The banner is 90 pixels taller than image 26 and is centred vertically across the full
     * screen width.
     */
    private final void drawBanner(Graphics g) {
        int panelHeight = frameSizes[52] & 65535;
        int panelY = (GameMIDlet.screenHeight >> 1) - ((panelHeight >> 1) + 45);
        panelHeight += 90;
        g.setColor(0xFFFFEE);
        g.fillRect(0, panelY, GameMIDlet.screenWidth, panelHeight);
    }

    /**
     * Fills a panel inset 14 pixels on every side. It shows the dark colour while blinkTimer / 5
     * == 1, that is for blinkTimer 5 to 9.
     */
    private final void drawFrame(Graphics g) {
        int w = GameMIDlet.screenWidth - 28;
        int h = GameMIDlet.screenHeight - 28;
        if (DCLoop.blinkTimer / 5 == 1) {
            g.setColor(3355494);
        } else {
            g.setColor(0xFFFFEE);
        }
        g.fillRect(14, 14, w + 1, h + 1);
        // frameSizes[50] is image 25's packed frame size, so the offsets are its width and height
        // minus 2. The corner sprites are pushed outward by that much.
        int offsetX = (frameSizes[50] >> 16) - 2;
        int offsetY = (frameSizes[50] & 65535) - 2;
        g.setColor(0);
        // Three nested one-pixel outlines, each one pixel further out than the last, draw the
        // border.
        g.drawRect(13, 13, w + 1, h + 1);
        g.setColor(16750899);
        g.drawRect(12, 12, w + 3, h + 3);
        g.setColor(17527);
        g.drawRect(11, 11, w + 5, h + 5);
        // Frames 0 to 3 of image 25 go to the top-left, top-right, bottom-left and bottom-right
        // corners, with anchors matching each corner.
        drawSprite(g, 25, 14 - offsetX, 14 - offsetY, 0, Graphics.TOP | Graphics.LEFT);
        drawSprite(g, 25, 14 + w + offsetX, 14 - offsetY, 1, Graphics.TOP | Graphics.RIGHT);
        drawSprite(g, 25, 14 - offsetX, 14 + h + offsetY, 2, Graphics.BOTTOM | Graphics.LEFT);
        drawSprite(g, 25, 14 + w + offsetX, 14 + h + offsetY, 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private final void drawHud(Graphics g) {
        // Four 3-pixel stripes fill rows 0 to 11, each with a light line on its last row; black
        // lines at rows 0 and 12 then frame the band.
        for (int s = 0; s < 4; s++) {
            g.setColor(stripeColors[s]);
            g.fillRect(0, s * 3, GameMIDlet.screenWidth, 3);
            g.setColor(14544639);
            g.drawLine(0, s * 3 + 2, GameMIDlet.screenWidth, s * 3 + 2);
        }
        g.setColor(0x000000);
        g.drawLine(0, 0, GameMIDlet.screenWidth, 0);
        g.drawLine(0, 12, GameMIDlet.screenWidth, 12);
        drawScore(g);
        if (!game.stopped) {
            drawSpeedBar(g);
        }
        // The flag is drawn only while a checkpoint is pending; drawCheckpointMarker makes its own
        // check.
        if (checkpointKind != -1) {
            drawCheckpointFlag(g);
        }
        drawCheckpointMarker(g);
    }

    private final void drawSpeedBar(Graphics g) {
        // Only the first entry of each velocity array is used for the bar.
        int du = TrigMath.velocityX[0], dv = TrigMath.velocityY[0];
        int rawLength = dv * dv + du * du;
        // average with the previous value so the bar moves smoothly
        int smoothed = (TrigMath.sqrt(rawLength) >> 10) + smoothedSpeed >> 1;
        smoothedSpeed = smoothed;
        // A smoothed value of 32 spans half the screen. With width 176, 15 gives 88 * 15 / 32 = 41
        // pixels.
        int barLength = GameMIDlet.screenWidth / 2 * smoothed / 32;
        g.setColor(0xFF0000);
        int thickness = GameMIDlet.screenHeight / 30;
        // A one-pixel row above and below the main bar is shortened by one pixel at each end to
        // round its corners, and a lighter line is drawn on top.
        g.fillRect(1 + GameMIDlet.screenWidth / 50, 2, barLength - 2, 1);
        g.fillRect(GameMIDlet.screenWidth / 50, 3, barLength, thickness - 1);
        g.fillRect(1 + GameMIDlet.screenWidth / 50, 2 + thickness, barLength - 2, 1);
        g.setColor(16759739);
        g.fillRect(3 + GameMIDlet.screenWidth / 50, 3, barLength - 4, 1);
    }

    private final void drawCheckpointMarker(Graphics g) {
        // Shows frame 3 of image 2 at screen centre, three quarters down, while a checkpoint is
        // pending and the indicator is on.
        if (checkpointKind == -1 || !game.showIndicator) {
            return;
        }
        drawSprite(g, 2, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight * 3 / 4, 3, Graphics.VCENTER | Graphics.HCENTER);
    }

    private final void drawScore(Graphics g) {
        // The shown score climbs toward the real score by a sixth of the gap, at least 1 per
        // frame. For example, score 100 shown as 40 moves to 50. It never moves down.
        if (game.score > game.displayedScore) {
            game.displayedScore += TrigMath.max(1, (game.score - game.displayedScore) / 6);
        }
        int value = game.displayedScore;
        int y = GameMIDlet.screenHeight / 20 + 7;
        Font font;
        int lineHeight = (font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM)).getHeight();
        // The baseline is at least one font height down, so the score is not clipped on short
        // screens.
        if (y < lineHeight) {
            y = lineHeight;
        }
        g.setFont(font);
        g.setColor(0x000000);
        g.drawString(String.valueOf(value), scoreX, y, Graphics.BOTTOM | Graphics.RIGHT);
        // Image 22 sits 8 pixels to the right of the right-aligned score and shares its bottom
        // edge.
        drawSprite(g, 22, scoreX + 8, y, 0, Graphics.BOTTOM | Graphics.LEFT);
    }

    static final void drawBackgroundBands(Graphics g) {
        int[] bandColors = skyBands;
        int[] bandHeights = skyBandHeights;
        // Theme 1 uses the longer alternate palette; every other theme uses the five-band sky.
        if (theme == 1) {
            bandColors = altSkyBands;
            bandHeights = altSkyBandHeights;
        }
        int index = 0;
        int y = 0;
        while (y < GameMIDlet.screenHeight) {
            g.setColor(bandColors[index]);
            g.fillRect(0, y, GameMIDlet.screenWidth, bandHeights[index]);
            g.fillRect(0, y - 3, GameMIDlet.screenWidth, 1);
            if (index > 0) {
                g.setColor(bandColors[index - 1]);
                g.fillRect(0, y + 2, GameMIDlet.screenWidth, 1);
            }
            // Steps to the next band; the sum of the heights must reach the screen height, or the
            // index runs past the arrays.
            y += bandHeights[index++];
        }
    }

    private final void drawBackground(Graphics g) {
        drawBackgroundBands(g);
    }

    final void drawBuffer(Graphics g) {
        // The buffer is created at full screen size on first use. Later it is repainted only when
        // the theme differs from the one last painted.
        if (backBuffer == null) {
            backBuffer = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            drawBackground(backBuffer.getGraphics());
        } else {
            if (renderedTheme != theme) {
                drawBackground(backBuffer.getGraphics());
                renderedTheme = theme;
            }
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    final void drawGround(Graphics g, int scrollX) {
        // The ground scrolls at a quarter of the camera's speed, shifted by half the screen width.
        int t = (scrollX >> 2) + (GameMIDlet.screenWidth >> 1);
        int groundIndex = stripIndices[theme];
        int imageWidth = images[groundIndex].getWidth();
        // The first tile starts at or left of 0 and tiles repeat across the screen. With scrollX
        // 400, width 176 and a 64-pixel strip, t = 188 and tiles start at -60, 4, 68 and 132.
        int startX = -(t % imageWidth);
        for (int x = startX; x < GameMIDlet.screenWidth; x += imageWidth) {
            g.drawImage(images[groundIndex], x, GameMIDlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Precedence makes this (fixed - fixed / 16) >> 12, i.e. 15/16 of the value divided by 4096.
     * drawTrain uses the same formula inline.
     */
    static final int fixedToPixel(int fixed) {
        return fixed - (fixed >> 4) >> 12;
    }

    /**
     * Multiplies by 4096 and adds a sixteenth. Pixel 16 gives 65536 + 4096 = 69632, and
     * fixedToPixel(69632) gives 65280 >> 12 = 15.
     */
    static final int pixelToFixed(int pixel) {
        return (pixel << 12) + (pixel << 12 >> 4);
    }

    private final void drawTrack(Graphics g) {
        // Any exception in rail or end drawing is printed, and the rest of the frame still draws.
        try {
            drawRails(g);
            drawTrackEnds(g);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private final void drawRails(Graphics g) {
        int color = railColors[theme];
        int[] leftXs = Track.leftX;
        int[] leftYs = Track.leftY;
        int[] rightXs = Track.rightX;
        int[] rightYs = Track.rightY;
        int cameraX = DCLoop.cameraX;
        int cameraY = DCLoop.cameraY;
        int w = GameMIDlet.screenWidth + 10;
        int h = GameMIDlet.screenHeight + 30;
        // Segments run from point i to point i + 1, so the last point starts none.
        int rowCount = Track.count - 1;
        int limitY = GameMIDlet.screenHeight << 1;
        for (int i = 0; i < rowCount; i++) {
            int leftX1 = leftXs[i] - cameraX;
            // A segment is drawn only if its left start lies from -99 to w - 1 horizontally, its
            // left end is not left of the screen, and its left start lies from -29 to h - 1
            // vertically.
            if (leftX1 > -100 && leftX1 < w) {
                int leftX2 = leftXs[i + 1] - cameraX;
                if (leftX2 >= 0) {
                    int leftY1 = leftYs[i] - cameraY;
                    if (leftY1 > -30 && leftY1 < h) {
                        // the segment right after a break is skipped
                        if (Track.isBreak(i + 1)) {
                            // Reaching a break records it in breakIndex, which lasts across
                            // frames, and the segment ending there is still drawn.
                            breakIndex = i + 1;
                        } else if (breakIndex < i + 1 && breakIndex + 2 > i + 1) {
                            continue;
                        }
                        int leftY2 = leftYs[i + 1] - cameraY;
                        int rightX1 = rightXs[i] - cameraX;
                        int rightY1 = rightYs[i] - cameraY;
                        int rightX2 = rightXs[i + 1] - cameraX;
                        int rightY2 = rightYs[i + 1] - cameraY;
                        g.setColor(color);
                        g.drawLine(leftX1, leftY1, leftX2, leftY2);
                        g.drawLine(rightX1, rightY1, rightX2, rightY2);
                        // Even segments brace left-start to right-end and odd ones right-start to
                        // left-end, which draws a zigzag between the rails.
                        if ((i & 1) == 0) {
                            g.drawLine(leftX1, leftY1, rightX2, rightY2);
                        } else {
                            g.drawLine(rightX1, rightY1, leftX2, leftY2);
                        }
                        int angle;
                        int nextAngle;
                        // When the angle crosses from the range 271 to 360 into 0 to 89 between
                        // two points, a red post is drawn down from the left rail, two screen
                        // heights long.
                        if ((angle = Track.angles[i]) <= 360 && angle > 270 && (nextAngle = Track.angles[i + 1]) >= 0 && nextAngle < 90) {
                            g.setColor(13391138);
                            g.fillRect(leftX1 - 1, leftY1, 2, limitY);
                        }
                    }
                }
            }
            int kind;
            // Runs for every row, visible or not. It records the first flagged point past the
            // right edge: bits 16..23 of the flags give the kind, and 0 means no checkpoint.
            // Nothing is recorded again until drawTrackEnds sets checkpointX back to -1.
            if (checkpointX == -1 && (kind = Track.flags[i] >> 16 & 255) != 0 && leftX1 > GameMIDlet.screenWidth) {
                checkpointX = leftX1 + cameraX;
                checkpointScreenX = leftX1;
                checkpointKind = kind;
            }
        }
    }

    private final void drawTrackEnds(Graphics g) {
        int[] leftXs = Track.leftX;
        int[] leftYs = Track.leftY;
        int cameraX = DCLoop.cameraX;
        int cameraY = DCLoop.cameraY;
        // A checkpoint is dropped once it is less than half a screen to the right of the camera,
        // which lets drawRails record the next one.
        if (checkpointKind != -1 && checkpointX - cameraX < GameMIDlet.screenWidth >> 1) {
            checkpointX = -1;
            checkpointKind = -1;
            checkpointScreenX = 0;
        }

        // The start bar is drawn only while the camera is within half a screen of world x 0; it
        // extends leftward from the first track point.
        if (cameraX < GameMIDlet.screenWidth >> 1) {
            drawFinishBar(g, leftXs[0] - cameraX, leftYs[0] - cameraY, false);
        }
        int lastLeftX = leftXs[Track.count - 1] - cameraX;
        // The end bar appears once the last point is on screen or to its left, and it extends to
        // the right.
        if (lastLeftX <= GameMIDlet.screenWidth) {
            drawFinishBar(g, lastLeftX, leftYs[Track.count - 1] - cameraY, true);
        }
    }

    private final void drawCheckpointFlag(Graphics g) {
        if (!game.showIndicator) {
            return;
        }
        int x;
        // At recording time checkpointX - cameraX equals checkpointScreenX, so x starts at half
        // the screen width minus half of image 2's frame width. It then shrinks as the camera
        // nears and is clamped at 0.
        if ((x = GameMIDlet.screenWidth / 2 * (checkpointX - DCLoop.cameraX) / checkpointScreenX - (frameSizes[4] >> 16 >> 1)) < 0) {
            x = 0;
        }
        // Checkpoint kinds start at 1, so kind k uses frame k - 1 of image 2.
        drawSprite(g, 2, GameMIDlet.screenWidth / 2 + x, GameMIDlet.screenHeight * 3 / 4, checkpointKind - 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    private final void drawFinishBar(Graphics g, int barStart, int startY, boolean leftToRight) {
        int startX;
        if (!leftToRight) {
            g.setColor(5592405);
            // A 13-pixel strip with crossing diagonals every 20 pixels, running from the bar start
            // toward the left edge.
            g.fillRect(0, startY, barStart, 13);
            g.setColor(13391138);
            for (int startX1 = barStart; startX1 > 0; startX1 -= 20) {
                g.drawLine(startX1, startY, startX1 - 20, startY + 13);
                g.drawLine(startX1, startY + 13, startX1 - 20, startY);
            }
            // The posts and roof for the start bar begin two thirds of a screen left of the track
            // point; for the end bar they begin half a screen to its right.
            startX = barStart - GameMIDlet.screenWidth * 2 / 3;
        } else {
            g.setColor(5592405);
            g.fillRect(barStart, startY, GameMIDlet.screenWidth << 1, 13);
            g.setColor(13391138);
            for (int startX1 = barStart; startX1 < (GameMIDlet.screenWidth << 1); startX1 += 20) {
                g.drawLine(startX1, startY, startX1 - 20, startY + 13);
                g.drawLine(startX1, startY + 13, startX1 - 20, startY);
            }
            startX = barStart + (GameMIDlet.screenWidth >> 1);
        }
        // frameSizes[56] is image 28's packed size, so this is the width of the tiles drawn along
        // the top.
        int tileWidth = frameSizes[56] >> 16;
        int pillarHeight = GameMIDlet.screenHeight / 6;
        int postSpacing = GameMIDlet.screenWidth / 10;
        postSpacing += 6;
        g.setColor(7829384);
        // With width 176, the spacing is 17 + 6 = 23, so 116 / 23 + 1 = 6, which drops to 5.
        int postCount = GameMIDlet.screenWidth / 3 * 2 / postSpacing + 1;
        if (postCount > 5) {
            postCount--;
        }
        for (int i = 0; i < postCount; i++) {
            g.fillRect(startX + i * postSpacing + pillarHeight / 4, startY - pillarHeight, 4, pillarHeight);
        }
        if (!leftToRight) {
            g.setColor(13391138);
            g.fillRect(barStart - GameMIDlet.screenWidth, startY, GameMIDlet.screenWidth, 1);
            g.fillRect(barStart - GameMIDlet.screenWidth, startY + 13, GameMIDlet.screenWidth, 4);
        } else {
            g.setColor(13391138);
            g.fillRect(barStart, startY, GameMIDlet.screenWidth << 4, 1);
            g.fillRect(barStart, startY + 13, GameMIDlet.screenWidth << 4, 4);
        }
        for (int i = 0; i < postCount; i++) {
            g.fillRect(startX + i * postSpacing + pillarHeight / 4, startY - pillarHeight, 4, pillarHeight);
        }
        // Tiling starts one tile width left of startX so the row has no gap at its left end.
        for (int i = -tileWidth; i < GameMIDlet.screenWidth / 3 * 2; i += tileWidth) {
            g.drawImage(images[28], startX + i, startY - pillarHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(4473941);
        // Three stacked fills, each wider than the one above, form a panel one third of a pillar
        // height above the bar.
        g.fillRect(startX + 3 + pillarHeight / 2, startY - pillarHeight / 3, GameMIDlet.screenWidth / 3 * 2 - 6 - pillarHeight, 1);
        g.fillRect(startX + 1 + pillarHeight / 2, (startY + 1) - pillarHeight / 3, GameMIDlet.screenWidth / 3 * 2 - 2 - pillarHeight, 2);
        g.fillRect(startX + pillarHeight / 2, (startY + 3) - pillarHeight / 3, GameMIDlet.screenWidth / 3 * 2 - pillarHeight, pillarHeight / 3 - 3);
    }

    private final void drawTrain(Graphics g) {
        // Two bits are used per point, one for each side sprite, and they are consumed only while
        // wheels are drawn.
        int sideMask = TrigMath.sideMask;
        int cameraX = DCLoop.cameraX;
        int cameraY = DCLoop.cameraY;
        // The last point gets no sprite.
        for (int i = 0; i < TrigMath.pointCount - 1; i++) {
            int wx = TrigMath.pointX[i];
            int wy = TrigMath.pointY[i];
            int sx0 = (wx - (wx >> 4) >> 12) - cameraX;
            int sy0 = (wy - (wy >> 4) >> 12) - cameraY;
            int angle = TrigMath.pointAngle[i];
            int groundDir = angle - 90;
            // Splits the angle into 32 directions of 11 degrees. Angle 90 gives frame 8, and 352
            // to 359 wrap to frame 0 through the & 31.
            int dirId = angle / 11 & 31;
            if (!game.stopped || game.drawWheels) {
                int bodyW = TrigMath.sinScaled(groundDir + 90, 10);
                int bodyH = TrigMath.sinScaled(groundDir, 10);
                // (altX, altY) is the (bodyW, bodyH) offset turned a quarter turn and halved, so
                // the two side sprites sit on opposite sides of it.
                int altX = bodyH / 2;
                int altY = -bodyW / 2;
                if ((sideMask & 1) == 1) {
                    drawSprite(g, 1, sx0 + bodyW + altX, sy0 + bodyH + altY, dirId, Graphics.VCENTER | Graphics.HCENTER);
                }
                sideMask >>= 1;
                if ((sideMask & 1) == 1) {
                    drawSprite(g, 1, sx0 + bodyW - altX, sy0 + bodyH - altY, dirId, Graphics.VCENTER | Graphics.HCENTER);
                }
                sideMask >>= 1;
            }
            // The body sprite is drawn after the side sprites, so it covers them where they
            // overlap.
            drawSprite(g, 0, sx0 + TrigMath.sinScaled(groundDir + 90, 5), sy0 + TrigMath.sinScaled(groundDir, 5), dirId, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private final void drawWorld(Graphics g) {
        // The clip is reset to the full screen before drawing, which undoes any clip left from the
        // previous frame.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int camX = DCLoop.cameraX;
        int camY = DCLoop.cameraY;
        drawBuffer(g);
        // Parallax layer 2 is behind the ground and layer 0 is in front of the train, so lower
        // layer numbers are drawn nearer the viewer.
        Parallax.drawLayer(g, camX, camY, 2);
        drawGround(g, DCLoop.cameraX);
        Parallax.drawLayer(g, camX, camY, 1);
        drawTrack(g);
        drawTrain(g);
        Parallax.drawLayer(g, camX, camY, 0);
        if (game.hudVisible) {
            drawHud(g);
        }
    }

    // per image: [2n] = frame width << 16 | frame height, [2n + 1] = columns << 16 | rows
    static int[] frameSizes;
    /**
     * Row n gives frame flags for image n: the sheet cell is in the high 16 bits and the transform
     * bits in the low 16.
     */
    static int[][] frameTable;

    static final void drawSprite(Graphics g, int imageIndex, int x, int y, int frameIndex, int anchor) {
        Image srcImg = images[imageIndex];
        int frameW = frameSizes[imageIndex << 1] >> 16;
        int frameH = frameSizes[imageIndex << 1] & 65535;
        // With no table row, the frame number is used directly as the cell and no transform is
        // applied.
        int flags = frameTable[imageIndex] == null || frameTable[imageIndex].length == 0 ? frameIndex << 16 : frameTable[imageIndex][frameIndex];
        int sheetIndex = flags >> 16;
        int columns = frameSizes[(imageIndex << 1) + 1] >> 16;
        // Cells are read row by row. With 4 columns, frame 6 is at column 2 and row 1.
        int sx = frameW * (sheetIndex % columns);
        int sy = frameH * (sheetIndex / columns);
        int renderAttr = transformFor(flags);
        try {
            g.drawRegion(srcImg, sx, sy, frameW, frameH, renderAttr, x, y, anchor);
        } catch (Exception e) {
            return;
        }
    }

    // maps the low 16 flag bits to a Sprite transform constant
    static final int transformFor(int flags) {
        // Bit 8 means mirror, and bits 1, 2 and 4 choose rotations of 270, 180 and 90. If several
        // rotation bits are set, the lowest one wins, so 0x9 gives MIRROR_ROT270 and 0x3 gives
        // ROT270.
        int masked;
        if (((masked = flags & 0xFFFF) & 1) != 0 && (masked & 8) != 0) {
            return Sprite.TRANS_MIRROR_ROT270;
        } else if ((masked & 2) != 0 && (masked & 8) != 0) {
            return Sprite.TRANS_MIRROR_ROT180;
        } else if ((masked & 4) != 0 && (masked & 8) != 0) {
            return Sprite.TRANS_MIRROR_ROT90;
        } else if ((masked & 1) != 0) {
            return Sprite.TRANS_ROT270;
        } else if ((masked & 2) != 0) {
            return Sprite.TRANS_ROT180;
        } else if ((masked & 4) != 0) {
            return Sprite.TRANS_ROT90;
        } else {
            return (masked & 8) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    /**
     * Slots that are not set stay 0, so drawing such an image would have zero-sized frames and
     * zero columns.
     */
    private static final void initFrameSizes() {
        frameSizes = new int[104];
        frameSizes[0] = 1245203;
        frameSizes[1] = 524292;
        frameSizes[2] = 983055;
        frameSizes[3] = 524292;
        frameSizes[4] = 1114129;
        frameSizes[5] = 262145;
        frameSizes[6] = 5373996;
        frameSizes[7] = 65537;
        frameSizes[16] = 2949160;
        frameSizes[17] = 65537;
        frameSizes[20] = 524297;
        frameSizes[21] = 131073;
        frameSizes[22] = 3932187;
        frameSizes[23] = 65537;
        frameSizes[32] = 6291496;
        frameSizes[33] = 65537;
        frameSizes[34] = 4259885;
        frameSizes[35] = 65537;
        frameSizes[40] = 2621480;
        frameSizes[41] = 65537;
        frameSizes[42] = 720906;
        frameSizes[43] = 65537;
        frameSizes[44] = 720906;
        frameSizes[45] = 196609;
        frameSizes[50] = 327685;
        frameSizes[51] = 131074;
        frameSizes[56] = 262152;
        frameSizes[57] = 65537;
        frameSizes[58] = 1310740;
        frameSizes[59] = 65537;
    }

    private static final void initFrameTable() {
        // Allocates 52 null rows, so until rows are filled in, drawSprite maps each frame number
        // straight to a sheet cell.
        frameTable = new int[52][];
    }

    static final void setTheme(int t) {
        // Only values above 2 are clamped. The theme indexes railColors and stripIndices, so it
        // must stay in 0..2.
        if (t > 2) {
            t = 2;
        }
        theme = t;
        // Theme 1 gets the first colour set; every other value, including negatives, gets the
        // second.
        if (t == 1) {
            TextLayout.setColors(themeColorsA);
        } else if (t == 2) {
            TextLayout.setColors(themeColorsB);
        } else {
            TextLayout.setColors(themeColorsB);
        }
    }

    /**
     * Each entry is passed to Assets.loadImage to load the image with the same index.
     */
    static final int[] imageSpecs = new int[]{-2147483642, -2147483641, -2147483640, -2147483639, -1, -1, -1, -1, -2147483638, -1, -2147483633, -2147483637, -1, -1, -1, -1, -2147483636, -2147483635, -1, -1, -2147483634, -2147483632, -2147483631, -1, -1, -2147483630, -2147483629, -1, -2147483628, -2147483627, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] spriteIndicesA = new int[]{0, 4, 5, 18, 19, 20, 10, 22, 22, 0, 29, 21, 37, 38};
    static final int[] spriteIndicesB = new int[]{0, 12, 13, 14, 15, 16, 10, 22, 22, 0, 29, 21, 51, 39};
    static final int[] spriteIndicesC = new int[]{0, 4, 5, 6, 7, 8, 10, 22, 22, 0, 29, 21, 36, 39};
    /**
     * Loaded by loadHud and left in place by both release methods.
     */
    static final int[] hudIconIds = new int[]{27, 34, 41};
    static final int[] preloadIndices = new int[]{0, 1, 2, 9, 10, 21, 22, 23, 24, 25, 26, 28, 30, 31, 32, 33, 35, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50};
    /**
     * Ground strip image per theme, indexed by theme in drawGround and by the clamped group when
     * loading.
     */
    static final int[] stripIndices = new int[]{17, 11, 3};
    /**
     * 52 slots, matching frameTable's rows and half the length of frameSizes.
     */
    static final Image[] images = new Image[52];

    static {
        // The score's right edge sits one seventh of the width from the screen's right edge.
        scoreX = GameMIDlet.screenWidth - GameMIDlet.screenWidth / 7;
    }

    /**
     * -8 keeps the skip test in drawRails false until a break point is seen.
     */
    int breakIndex = -8;
    /**
     * Kept until states 9 or 18 clear it; the label lines are replaced whenever the title is
     * rewrapped.
     */
    private String[] wrappedTitleLines;
    private String[] wrappedLabelLines;
}
