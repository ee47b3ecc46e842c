/*
 * Front-end screens and dialogs of the game: an ending screen, scrolling credits, a help browser,
 * message and two-choice dialogs, and the widgets they share. Each screen method draws one whole
 * frame and polls keys in the same call, so it is meant to run once per frame. The first call
 * after a screen change does its setup while enteringScreen is true and then clears it. All state
 * is static and shared: cursors live in menuCursor, keys are read through GameCanvas, and leaving
 * a screen goes through setState, usually to state 12.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas {
    static int[] scratchArray = null;
    static byte[] dataBuffer;
    static int selectedItem;
    static int nextState = -1;
    static boolean musicPlaying;
    static boolean helpTopicOpen = false;
    public static final int SCALED_SIZE = scale(200);
    static int state;
    static boolean blinkEnabled;
    static boolean redrawNeeded;
    /**
     * True only for the first frame of a screen; each screen method runs its one-time setup under
     * it and then clears it.
     */
    static boolean enteringScreen;
    static int arrowFrame;
    static Image selectionCap;
    static Image buttonImage;
    static Image selectionBar;
    static Image bannerTile;
    static Image splashImage;
    /**
     * Cursor position per menu, indexed by the menuIndex the dialogs and input handling receive;
     * the help list uses slot 0.
     */
    static int[] menuCursor;
    static boolean[] menuFlags;
    static int scrollOffset;
    static int[] frameBounds;
    /**
     * Shared buffer that showMessageDialog empties and rebuilds every frame, so its contents only
     * last until the next dialog frame.
     */
    static StringBuffer textBuffer = new StringBuffer();
    static int cursorX;
    static int cursorY;
    static boolean soundOn;
    static int progressStage;
    static SpriteHolder[] sprites;
    static int overlayCount;
    static SpriteHolder[] fonts;
    static String[] creditLines;
    static int creditTopLine;
    /**
     * Screen y of the credits' top drawn line, moving up as the text scrolls; creditTopLine is the
     * index of that line.
     */
    static int creditScrollY;
    static int menuTimer;
    static int menuPhase;
    static int menuStep;
    /**
     * Layout below is worked out from these two sizes, so 240 by 320 sets every centre and dialog
     * position.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;

    private void drawEndingScreen() {
        // Setup picks the music by progress: stage 3 or less plays track 11, anything higher plays
        // track 12.
        if (enteringScreen) {
            if (progressStage <= 3) {
                if (soundOn) {
                    SoundManager.play(0, 11, 1, SoundManager.volume, 7);
                }
            } else if (soundOn) {
                SoundManager.play(0, 12, 1, SoundManager.volume, 7);
            }
            menuCursor[0] = 0;
            enteringScreen = false;
        }
        // the splash picture is loaded lazily from its resource pack
        if (splashImage == null) {
            // A failed load is swallowed and splashImage stays null, so the load is tried again on
            // the next frame.
            try {
                GameCanvas.openPack("/7");
                splashImage = loadImage(24);
                GameCanvas.closePack();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        GameCanvas.graphics.setColor(16777215);
        fillArea(0, 0, screenWidth, screenHeight);
        GameCanvas.graphics.drawImage(splashImage, 0, -150, 20);
        int width = bannerTile.getWidth();
        int height = bannerTile.getHeight();
        // The banner is tiled from the right edge leftwards, so any leftover partial tile falls at
        // the left edge.
        for (int x = screenWidth - width; x >= 0; x -= width) {
            GameCanvas.graphics.drawRegion(bannerTile, 0, 0, width, height, 0, x, 77, 20);
        }
        GameCanvas.graphics.setColor(16777215);
        fillArea(0, 119, screenWidth, 200);
        drawScreenHeader(219, false, true, false);
        drawBackground(1);
        drawSoftKeys(false);
        fonts[1].sprite.setPalette(4);
        int centerX = screenWidth >> 1;
        drawString(GameCanvas.getString(213), 1, centerX, 120, 17);
        // The same progressStage split as the music picks the closing text, string 214 for stage 3
        // or less and 218 otherwise.
        if (progressStage <= 3) {
            fonts[0].sprite.setPalette(2);
            int textX = screenWidth >> 1;
            int wrap = GameData.wrapWidth;
            drawWrappedString(GameCanvas.getString(214), 0, textX, 135, wrap, -1, 17, true);
        } else {
            fonts[0].sprite.setPalette(2);
            int textX = screenWidth >> 1;
            int wrap = GameData.wrapWidth;
            drawWrappedString(GameCanvas.getString(218), 0, textX, 135, wrap, -1, 17, true);
        }
        fonts[0].sprite.setPalette(4);
        drawString(GameCanvas.getString(220), 0, 9, 156, 20);
        sprites[35].drawFrame(GameCanvas.graphics, 27, 9, 167);
        drawHint(22, 175);
        // Key 19 leaves for state 12. With sound on, music slot 0 is switched to track 9 and
        // musicPlaying is set.
        if (GameCanvas.isKeyPressed(19)) {
            if (soundOn) {
                SoundManager.stop(0);
                SoundManager.play(0, 9, 1, SoundManager.volume, 7);
                musicPlaying = true;
            }
            setState(12);
        }
    }

    private static void drawCredits() {
        if (enteringScreen) {
            creditScrollY = 289;
            creditTopLine = 0;
            enteringScreen = false;
        }
        if (GameCanvas.isKeyPressed(19)) {
            setState(12);
        }
        drawTitleImage(235, false);
        drawBackground(1);
        sprites[35].sprite.drawModule(GameCanvas.graphics, 5, 0, 0, 0);
        sprites[35].sprite.drawModule(GameCanvas.graphics, 4, 0, 0, 0);
        int y = creditScrollY;
        int line = creditTopLine;
        int topLineHeight = 0;
        // The text is clipped to the band from y 167 to 289, and lines are drawn from
        // creditScrollY down until one starts below 289 or all 93 lines are out.
        setClip(0, 167, screenWidth, 122);
        for (; y <= 289 && line < 93; line++) {
            String text = creditLines[line];
            int palette = 5;
            int fontIndex = 0;
            fonts[0].measure(text, -1, -1);
            int gap = fonts[0].sprite.lineGap;
            if (line == 0) {
                palette = 4;
                fontIndex = 1;
                fonts[1].measure(text, -1, -1);
                gap = fonts[1].sprite.lineGap;
            }
            if (line == 2 || line == 3) {
                gap = 0;
            }
            // section headers get their own colour and no gap before them
            for (int k = GameData.creditSectionStarts.length - 1; k >= 0; k--) {
                if (line == GameData.creditSectionStarts[k]) {
                    palette = 2;
                }
                if (line + 1 == GameData.creditSectionStarts[k]) {
                    gap = 0;
                }
            }
            if (line == 6) {
                sprites[35].drawFrame(GameCanvas.graphics, 34, 0, y);
                y += 32;
            }
            fonts[fontIndex].sprite.setPalette(palette);
            drawWrappedString(text, fontIndex, screenWidth >> 1, y, 218, -1, 17, true);
            fonts[fontIndex].measure(text, -1, -1);
            int rows = 1;
            // When the line is wider than 218 the wrapped text is searched for newline characters,
            // one extra row per newline; a line wrapped with two newlines counts 3 rows.
            if (TextFont.lastWidth > 218) {
                String wrapped;
                int newline = (wrapped = fonts[fontIndex].sprite.wrap(text, 218)).indexOf(10);
                while (newline != -1) {
                    newline = wrapped.indexOf(10, newline + 1);
                    rows++;
                }
            }
            y += rows * TextFont.lineHeight + gap + fonts[fontIndex].sprite.paragraphGap;
            if (line == creditTopLine) {
                topLineHeight = rows * TextFont.lineHeight + gap + fonts[fontIndex].sprite.paragraphGap;
                if (creditTopLine == 6) {
                    topLineHeight += 32;
                }
            }
        }
        setClip(0, 0, screenWidth, screenHeight);
        // Holding key 2 scrolls 3 pixels a frame, holding key 5 pauses, and otherwise the text
        // moves 1 pixel a frame.
        if (GameCanvas.isKeyHeld(2)) {
            creditScrollY -= 3;
        } else if (!GameCanvas.isKeyHeld(5)) {
            creditScrollY--;
        }
        // once the top line has scrolled out, start drawing from the next one
        if (creditScrollY + topLineHeight < 167) {
            creditScrollY += topLineHeight;
            creditTopLine++;
            if (creditTopLine >= 93) {
                creditScrollY = 289;
                creditTopLine = 0;
            }
        }
        drawSoftKeys(true);
    }

    private void drawHelp() {
        if (enteringScreen) {
            // An open topic keeps its cursor, so coming back to this screen with a topic open
            // still shows that topic.
            if (!helpTopicOpen) {
                menuCursor[0] = 0;
            }
            menuFlags[0] = false;
            enteringScreen = false;
        }
        // Key 19 steps back one level: it closes an open topic, or from the list it leaves for
        // state 12.
        if (GameCanvas.isKeyPressed(19)) {
            if (helpTopicOpen) {
                helpTopicOpen = false;
            } else {
                setState(12);
            }
        }
        // List input runs only while no topic is open. A true result from handleMenuInput opens
        // the topic under menuCursor[0].
        if (!helpTopicOpen && handleMenuInput(0, GameData.helpTitles.length, true, true)) {
            helpTopicOpen = true;
        }
        drawTitle(234, false, helpTopicOpen);
        if (helpTopicOpen) {
            drawBackground(1);
            fonts[1].sprite.setPalette(0);
            int titleId = GameData.helpTitles[menuCursor[0]];
            int titleX = screenWidth >> 1;
            drawString(GameCanvas.getString(titleId), 1, titleX, 74, 3);
            sprites[35].drawFrame(GameCanvas.graphics, 24, 0, 83);
            fonts[0].sprite.setPalette(4);
            int textId = GameData.helpTexts[menuCursor[0]];
            int textX = screenWidth >> 1;
            drawWrappedString(GameCanvas.getString(textId), 0, textX, 101, 218, -1, 17, true);
        } else {
            drawBackground(3);
            sprites[35].sprite.setPalette(1);
            sprites[35].sprite.drawModule(GameCanvas.graphics, 33, 0, 0, 0);
            sprites[35].sprite.setPalette(0);
            sprites[35].sprite.drawModule(GameCanvas.graphics, 5, 0, 0, 0);
            sprites[35].sprite.drawModule(GameCanvas.graphics, 4, 0, 0, 0);
            // The bar's y uses the plain step 1 + lineGap per index. That matches the item loop,
            // because every item above the selected one advances by that step and only the
            // selected item takes the extra 5 pixels after it.
            drawSelectionBar(screenWidth >> 1, 157 + menuCursor[0] * (1 + fonts[0].sprite.lineGap), false);
            int itemY = 158;
            for (int index = 0; index < GameData.helpTitles.length; index++) {
                boolean selected = menuCursor[0] == index;
                drawMenuItem(GameData.helpTitles[index], -1, itemY, 160, selected, false);
                itemY += (selected ? 6 : 1) + fonts[0].sprite.lineGap;
            }
        }
        drawSoftKeys(!helpTopicOpen);
    }

    /**
     * Draws a framed box: a header strip, a one-pixel divider, a body, and a drop shadow shadow
     * pixels thick below and to the right. Example x 10, y 20, width 100, header 15, body 50,
     * shadow 2: header rows 20 to 34, divider at 35, body 36 to 85, bottom shadow rows 86 and 87
     * from x 12 to 111, side shadow columns 110 and 111 from y 22.
     */
    private static void drawPanel(int x, int y, int width, int bodyHeight, int headerHeight, int titleId, int fontIndex, int palette, int shadow) {
        int left = x;
        int top = y;
        GameCanvas.graphics.setColor(3355443);
        fillArea(left, top, width, headerHeight);
        int lineY = top + headerHeight;
        GameCanvas.graphics.setColor(10920352);
        GameCanvas.graphics.drawLine(left, lineY, left + width, lineY);
        lineY++;
        GameCanvas.graphics.setColor(16777215);
        fillArea(left, lineY, width, bodyHeight);
        int shadowX = left + shadow;
        int shadowY = lineY + bodyHeight;
        GameCanvas.graphics.setColor(10920352);
        for (int row = 0; row < shadow; row++) {
            GameCanvas.graphics.drawLine(shadowX, shadowY + row, shadowX + width - 1, shadowY + row);
        }
        int sideX = shadowX + (width - shadow);
        int sideY = shadow + y;
        GameCanvas.graphics.setColor(2498848);
        for (int column = 0; column < shadow; column++) {
            // The side shadow beside the header uses a different colour from the one beside the
            // body; the header part covers headerHeight + 2 pixels from sideY.
            GameCanvas.graphics.drawLine(sideX + column, sideY, sideX + column, sideY + headerHeight + 1);
        }
        int bodySideY = sideY + (headerHeight + 1);
        GameCanvas.graphics.setColor(10920352);
        for (int column = 0; column < shadow; column++) {
            GameCanvas.graphics.drawLine(sideX + column, bodySideY, sideX + column, bodySideY + bodyHeight - 1);
        }
        // A titleId of -1 or less skips the title. Otherwise the title is centred on the screen
        // and on the header and divider.
        if (titleId > -1) {
            int titleX = screenWidth >> 1;
            int titleY = y + (headerHeight + 1 >> 1);
            fonts[fontIndex].sprite.setPalette(palette);
            drawString(GameCanvas.getString(titleId), fontIndex, titleX, titleY, 3);
        }
    }

    /**
     * On 240 by 320 the box spans x 47 to 192 and y 95 to 206, with a 2-pixel shadow at rows 207
     * and 208 and columns 193 and 194. The text is centred at y 137 and wrapped to 138, and the
     * single button label sits at y 183.
     */
    private static boolean showMessageDialog(int menuIndex, int textId, boolean dimBackground) {
        if (enteringScreen) {
            enteringScreen = false;
            initCursor(screenWidth >> 1, (screenHeight >> 1) + 65 - 42 - 2);
        }
        if (dimBackground) {
            drawDimOverlay();
        }
        int x = (screenWidth >> 1) - 73;
        int y = (screenHeight >> 1) - 65;
        GameCanvas.graphics.setColor(16777215);
        fillArea(x, y, 146, 112);
        x += 2;
        y += 112;
        GameCanvas.graphics.setColor(10920352);
        for (int row = 0; row < 2; row++) {
            GameCanvas.graphics.drawLine(x, y + row, x + 146 - 1, y + row);
        }
        int shadowX = x + 144;
        int shadowY = 2 + (screenHeight >> 1) - 65;
        GameCanvas.graphics.setColor(10920352);
        for (int column = 0; column < 2; column++) {
            GameCanvas.graphics.drawLine(shadowX + column, shadowY, shadowX + column, shadowY + 112 - 1);
        }
        int centerX = screenWidth >> 1;
        int textY = (screenHeight >> 1) - 65 + 42;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(GameCanvas.getString(textId));
        // append the name of the selected item, if any
        if (selectedItem != -1) {
            textBuffer.append('\n');
            textBuffer.append('\n');
            textBuffer.append(GameCanvas.getString(ItemTable.data[selectedItem * 9 + 0]));
        }
        fonts[0].sprite.setPalette(0);
        drawWrappedString(textBuffer.toString(), 0, centerX, textY, 138, -1, 3, true);
        int buttonY = (screenHeight >> 1) + 65 - 42;
        drawButton(centerX, buttonY - 2);
        fonts[0].sprite.setPalette(1);
        drawString(GameCanvas.getString(5), 0, centerX, buttonY, 17);
        drawSoftKey(2, false);
        // The dialog has one entry, so the cursor cannot move; the caller gets handleMenuInput's
        // result unchanged.
        return handleMenuInput(menuIndex, 1, true, true);
    }

    private static boolean showChoiceDialog(int menuIndex, int textId, int secondOptionId, int firstOptionId, boolean dimBackground) {
        if (enteringScreen) {
            // The cursor is reset to the first option each time the dialog opens. initCursor is
            // aimed at that option's button position.
            menuCursor[menuIndex] = 0;
            enteringScreen = false;
            initCursor(screenWidth >> 1, (screenHeight >> 1) + 65 - 51 - 2);
        }
        if (dimBackground) {
            drawDimOverlay();
        }
        drawSoftKey(2, false);
        int x = (screenWidth >> 1) - 73;
        int y = (screenHeight >> 1) - 65;
        GameCanvas.graphics.setColor(16777215);
        fillArea(x, y, 146, 112);
        x += 2;
        y += 112;
        GameCanvas.graphics.setColor(10920352);
        for (int row = 0; row < 2; row++) {
            GameCanvas.graphics.drawLine(x, y + row, x + 146 - 1, y + row);
        }
        int shadowX = x + 144;
        int shadowY = 2 + (screenHeight >> 1) - 65;
        GameCanvas.graphics.setColor(10920352);
        for (int column = 0; column < 2; column++) {
            GameCanvas.graphics.drawLine(shadowX + column, shadowY, shadowX + column, shadowY + 112 - 1);
        }
        int centerX = screenWidth >> 1;
        int textY = (screenHeight >> 1) - 65 + 42;
        fonts[0].sprite.setPalette(0);
        drawWrappedString(GameCanvas.getString(textId), 0, centerX, textY, 138, -1, 3, true);
        // On 320 height the options sit at y 174 and 191, 17 apart, and the button target is 2
        // pixels above the selected one, 172 or 189. It is drawn wherever moveCursor leaves
        // cursorX and cursorY.
        int optionY = (screenHeight >> 1) + 65 - 51;
        moveCursor(centerX, optionY + menuCursor[menuIndex] * 17 - 2);
        drawButton(cursorX, cursorY);
        // the selected option uses the highlight palette
        if (menuCursor[menuIndex] == 0) {
            fonts[0].sprite.setPalette(1);
        } else {
            fonts[0].sprite.setPalette(0);
        }
        // firstOptionId is the option shown first, at cursor 0, even though it comes after
        // secondOptionId in the parameter list.
        drawString(GameCanvas.getString(firstOptionId), 0, centerX, optionY, 17);
        if (menuCursor[menuIndex] == 1) {
            fonts[0].sprite.setPalette(1);
        } else {
            fonts[0].sprite.setPalette(0);
        }
        int secondY = optionY + 17;
        drawString(GameCanvas.getString(secondOptionId), 0, centerX, secondY, 17);
        return handleMenuInput(menuIndex, 2, true, true);
    }

    private static void drawMenuList(int[] items, int selected, int y) {
        int length = items.length;
        // A selection at index 8 or above scrolls the list so the selection stays in view;
        // selecting 10 gives an offset of 3.
        int offset = selected >= 8 ? selected - 8 + 1 : 0;
        for (int index = 0; index < length; index++) {
            int fontIndex;
            if (selected == index) {
                // The selected entry is pushed down 1 pixel and drawn in font 1 over the selection
                // bar, and 4 more pixels follow it so the next entries clear the bar.
                y++;
                drawSelectionBar(cursorX, y - 2, false);
                fontIndex = 1;
                fonts[1].sprite.setPalette(2);
            } else {
                fontIndex = 0;
                fonts[0].sprite.setPalette(5);
            }
            // blinking marker next to the entry for new content
            if (Progress.hasNewContent && items[index] == 126) {
                int markerOffset;
                if (selected != index) {
                    fonts[fontIndex].sprite.setPalette(3);
                    markerOffset = 0;
                } else {
                    markerOffset = 1;
                }
                int markerX = 30 + textWidth(GameCanvas.getString(items[offset + index]), fontIndex) + 7;
                // The marker is visible in the second half of every 2000-millisecond cycle, giving
                // a one-second on, one-second off blink.
                if (blinkEnabled && GameCanvas.currentTime % 2000 > 1000) {
                    sprites[35].sprite.setPalette(0);
                    sprites[35].sprite.drawModule(GameCanvas.graphics, 29, markerX, y + markerOffset, 0);
                }
            }
            int textId = items[offset + index];
            drawString(GameCanvas.getString(textId), fontIndex, 30, y, 20);
            // The palette is reset to 0 after each entry so later text drawn with this font does
            // not inherit the list colours.
            fonts[fontIndex].sprite.setPalette(0);
            y += fonts[fontIndex].sprite.lineGap + 1;
            if (selected == index) {
                y += 4;
            }
        }
    }

    private static void drawButton(int x, int y) {
        drawButtonAnchored(x, y, false);
    }

    private static void drawButtonAnchored(int x, int y, boolean centered) {
        // Anchor values are the MIDP Graphics constants: VCENTER when centered, else TOP, combined
        // with RIGHT or LEFT below.
        int anchor = centered ? 2 : 16;
        int width = buttonImage.getWidth();
        int height = buttonImage.getHeight();
        // left half as is, right half mirrored
        GameCanvas.graphics.drawRegion(buttonImage, 0, 0, width, height, 0, x, y, anchor | 8);
        GameCanvas.graphics.drawRegion(buttonImage, 0, 0, width, height, 2, x, y, anchor | 4);
    }

    private static void drawSelectionBar(int x, int y, boolean centered) {
        int anchor = centered ? 2 : 16;
        int width = selectionCap.getWidth();
        int height = selectionCap.getHeight();
        // The mirrored cap starts at x and extends right. Bar tiles are then right-anchored at x
        // and at steps of barWidth to the left until barX reaches 0 or less, filling to the left
        // edge.
        GameCanvas.graphics.drawRegion(selectionCap, 0, 0, width, height, 2, x, y, anchor | 4);
        int barWidth = selectionBar.getWidth();
        int barHeight = selectionBar.getHeight();
        for (int barX = x; barX > 0; barX -= barWidth) {
            GameCanvas.graphics.drawRegion(selectionBar, 0, 0, barWidth, barHeight, 0, barX, y, anchor | 8);
        }
    }

    private static void drawSideArrows(int centerX, int y, int width) {
        // The arrow animation moves forward one frame every fourth game frame and wraps at
        // animation 2's frame count.
        if (GameCanvas.frameCounter % 4 == 0) {
            int frameCount = sprites[35].sprite.getFrameCount(2);
            arrowFrame = (arrowFrame + 1) % frameCount;
        }
        sprites[35].sprite.getModuleBounds(frameBounds, 12, 0, 0, 0);
        // The bounds of module 12 give the arrow size: the arrow is centred on a text line of
        // TextFont height starting at y, raised 1 pixel.
        int arrowY = y - (frameBounds[3] - frameBounds[1] >> 1) + (TextFont.getHeight() >> 1) - 1;
        int leftX = centerX - 1 - (width >> 1) - frameBounds[2];
        sprites[35].sprite.drawAnimated(GameCanvas.graphics, 2, arrowFrame, leftX, arrowY, 0);
        int rightX = centerX + 1 + (width >> 1) + frameBounds[2];
        // An odd width adds 1 pixel to the right arrow so both arrows keep the same gap from the
        // text; width 101 gives half 50 and a right offset of +1.
        int oddWidth = width % 2 == 0 ? 0 : 1;
        sprites[35].sprite.drawAnimated(GameCanvas.graphics, 2, arrowFrame, rightX + oddWidth, arrowY, 1);
    }
}
