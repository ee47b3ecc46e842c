/**
 * Draws the race HUD each frame and runs its message popup. drawFrame optionally draws a cockpit
 * view, then the lap-time and lap panels, a minimap traced by drawPath, a short ranking list, and
 * the speed, tire, fuel and condition gauges. Finally it animates the popup that startEvent opens.
 * The methods share only static fields: drawPath fills itemTable and drawFrame consumes and clears
 * it, while startEvent sets errorText, connectionState, countdown2 and the clip size that
 * drawFrame then counts down and grows. drawPanel and drawBar are bevelled-box helpers used by the
 * HUD.
 */
public final class RaceScreen extends Engine
{
    static int lapCount;
    static byte[] resourceData;
    static int loadStep;
    static int selectedIndex = -1;
    public static final int FIXED_200 = toFixed(200);
    static int gameState;
    static int tempIndex;
    static boolean needsInit;
    static boolean inputLocked;
    static int frame;
    static int frameCounter3;
    static int stateTimer;
    static int nextState;
    static int menuCursor;
    static int scrollOffset;
    static int[] heroStats;
    /**
     * Shared scratch text: drawFrame clears and refills it for each label, and reads it straight
     * after formatTime, so it relies on formatTime leaving its result here.
     */
    static StringBuffer textBuffer = new StringBuffer();
    static short[] textLayout;
    /**
     * Rows of {kind, x, y}, where kind 1 is the finish line, 2 an AI car and 3 the player; a row
     * with kind 0 ends the list, so at least one zero row must follow the filled ones.
     */
    static int[][] itemTable;
    static int level;
    static int checkpointCount;
    static int[][] checkpoints;
    static boolean blink;
    static int lineOffset;
    static int baseY;
    static int gaugeY;
    static int gaugeHeight;
    static int gridSlot;
    static int chosenSlot;
    static boolean paused3;
    static int delayCounter;
    static boolean useAltSpeedLabel;
    static boolean redrawAll;
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    static int markX;
    static int markY;
    static int markWidth;
    static int markHeight;
    static int gridIndex;
    static GameSprite[] layers;
    static GameSprite currentLayer;
    static GameSprite nextLayer;
    static int speedStep;
    static int scrollTop;
    static int[] enemyY;
    static int bufferWidth;
    static int bufferHeight;
    static int holdTime;
    static GameSprite[] fonts;
    static GameSprite hudLayer;
    static int lastKeyCode;
    static boolean compactMode;
    static int menuTop;
    static int menuBottom;
    static int peakHeight;
    static int segmentCount;
    static int[] sinTable;
    static boolean replayMode;
    static int pendingFlags;
    static int frameStep;
    static Car player;
    static Car[] cars;
    /**
     * Indexed by lap number, so the lap reached must stay below 10.
     */
    static int[] lapTimes = new int[10];
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int viewY = 0;
    /**
     * A static field read through a null-typed expression does not dereference it, so this just
     * copies screenWidth, already 240 because it is initialised earlier.
     */
    static int baseOffset = ((RaceScreen) null).screenWidth;
    static int cameraY2;
    static int clipX;
    static int clipY;
    static int countdown2;
    static String errorText;
    static int collectedMask;
    static int bonusSpeed;
    static int connectionState;

    private static void drawFrame() throws Exception
    {
        moveCamera(0, 0);

		// The cockpit layers are drawn only in compact mode, outside state 35 and outside replays.
		if (compactMode && gameState != 35 && !replayMode)
		{
			player.update(frameCounter3);
			// mx is twice the absolute steering step, so steer -30 with speedStep 10 gives 3 and
			// mx 6; rows mx and mx+1 are drawn as a pair.
			int clonSteer = player.steer / speedStep;
			int speedX = clonSteer < 0 ? -clonSteer : clonSteer;
			int mx = speedX << 1;

            int move = player.steer > 0 ? 1 : 0;

            // Truncating the millisecond clock to int can give a negative value, so these
            // remainders range from -1 to 1 or from -3 to 3 and change every frame as jitter. ox3
            // always equals ox1.
            int time = (int)System.currentTimeMillis();

			// Desplazamientos de vibración tomados del reloj
			int ox1 = time % 2;
			int ox3 = ox1 % 2;
			int ox5 = time % 3 % 2;
			int ox6 = (time % 4) % 2;

			int ox2 = (time % 5) % 4;
			int ox7 = (time % 6) % 4;

			// The speed share drives both the scroll animation and whether jitter is applied: at
			// or below 408 every offset is zeroed so the view stays still.
			int offset = Engine.scaleSpeed(player.speed) / player.topSpeed;
			scrollTop += offset;

            if (offset <= 408)
            {
                ox2 = ox7 = ox5 = ox6 = ox1 = ox3 = 0;
            }

			// frame2 cycles 0 to 2 and frame4 wraps over the layer's frame count, both from the
			// integer part of scrollTop.
			int frame2 = (Engine.fixedToInt(scrollTop) % 3);
			int frame4 = Engine.fixedToInt(scrollTop) % currentLayer.sprite.frameCount(0);

            // Off the road at speed, the extra Car shake offsets are added on top of the clock
            // jitter.
            if (player.offRoadState != 0 && offset > 408)
            {
				nextLayer.sprite.drawFrame(Engine.graphics, mx, frame2, Layout.halfScreenWidth + ox3 + Car.shakeX, 251 + ox3 + Car.shakeY, move);
				nextLayer.sprite.drawFrame(Engine.graphics, mx + 1, frame2, Layout.halfScreenWidth + ox5 + Car.shakeY, 251 + ox6 + Car.shakeY, move);
				currentLayer.sprite.drawFrame(Engine.graphics, 0, frame4, Layout.halfScreenWidth + ox7 + Car.shakeX, 251 + ox2 + Car.shakeY, 0);
            }
            else
            {
				nextLayer.sprite.drawFrame(Engine.graphics, mx, frame2, Layout.halfScreenWidth + ox1, 251 + ox3, move);
				nextLayer.sprite.drawFrame(Engine.graphics, mx + 1, frame2, Layout.halfScreenWidth + ox5, 251 + ox6, move);
				currentLayer.sprite.drawFrame(Engine.graphics, 0, frame4, Layout.halfScreenWidth, 251, 0);

            }

            // Centres the rotated buffer horizontally and puts its middle on Layout.bottomY.
            int x1 = bufferWidth >> 1;
            int y1 = Layout.bottomY - (bufferHeight >> 1);

            rotateBuffer(player.steer << 1);
            // enemyY is drawn as raw ARGB pixels with scan length bufferWidth, so it must hold at
            // least bufferWidth*bufferHeight values after rotateBuffer.
            Engine.graphics.drawRGB(enemyY, 0, bufferWidth, Layout.centerX - x1 + ox3, y1 + ox1, bufferWidth, bufferHeight, true);
		}

		drawIcons(4);

        // Bits 0x20 and 8 of gridIndex are forced on each frame, so the speed gauge below is
        // redrawn every frame; 0x20 is cleared again once it is drawn.
        int flg = 63;
        gridIndex |= 0x20;
        gridIndex |= 8;

        // On the first frame the bands above viewY and below cameraY2 are painted, and every bit
        // of gridIndex is set.
        if (needsInit)
        {
            flg = 127;
            Engine.graphics.setColor(frameStep);
            fillClippedRect(0, 0, baseOffset, viewY);
            Engine.graphics.setColor(peakHeight);
            fillClippedRect(0, cameraY2, baseOffset, screenHeight - cameraY2);

            gridIndex |= 0xffffffff;
        }

		// On the final lap while paused3 is set, the previous slot is shown. For example, with
		// lapCount 3 and lap 3, lapTimes[2] is shown instead of the empty lapTimes[3].
		int lap_tiempos = player.lap == lapCount && paused3 ? lapTimes[player.lap - 1] : lapTimes[player.lap];
        drawPanel(2, 4, lineOffset + 8, 12, 0x333333, 0x797979, 0x1C1C1C, 0x40, 0xF, 0xFFFFFF, 0xA6A1A0, 0x606060);

        fonts[0].sprite.setPalette(1);
        drawText(Engine.getText(15), 0, 6 + (lineOffset >> 1), 6, 0x11);

        formatTime(lap_tiempos);

        fonts[1].sprite.setPalette(3);
        drawText(textBuffer.toString(), 1, 6, 17, 0x14);

        // Caps the shown lap at lapCount, so lap 3 of 3 reads "3/3" rather than "4/3".
        int vuelta = player.lap + 1 == lapCount + 1 ? lapCount : player.lap + 1;
        drawPanel(2, 39, baseY + 8, 12, 0x333333, 0x797979, 0x1C1C1C, 0x40, 0xF, 0xFFFFFF, 0xA6A1A0, 0x606060);

        fonts[0].sprite.setPalette(1);
        drawText(Engine.getText(16), 0, 6 + (baseY >> 1), 41, 0x11);

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(vuelta);
        textBuffer.append('/');
        textBuffer.append(lapCount);

        fonts[1].sprite.setPalette(3);
        drawText(textBuffer.toString(), 1, 6, 52, 0x14);

        // Shift binds looser than minus, so with width 240 this is 62 + (92 >> 1) - 27 = 81. The
        // 55-pixel map box then runs from x 81 to 135.
        int x0 = 62 + (screenWidth - 60 - 88 >> 1) - 27;
        int y0 = 10;
        int w = 55;
        int h = 55;
        // Drawing is clipped to the map box, and its four border lines leave the corner pixels out
        // for a rounded look.
        setCameraClip(x0, y0, w, h);
        Engine.graphics.setColor(level);
        fillClippedRect(x0 + 1, y0 + 1, w - 2, h - 2);
        Engine.graphics.drawLine(x0 + 1, y0, x0 + w - 2, y0);
        Engine.graphics.drawLine(x0 + 1, y0 + h - 1, x0 + w - 2, y0 + h - 1);
        Engine.graphics.drawLine(x0, y0 + 1, x0, y0 + h - 2);
        Engine.graphics.drawLine(x0 + w - 1, y0 + 1, x0 + w - 1, y0 + h - 2);
        int cx = x0 + 27;
        // Both walks start at the box centre (x0+27, 37 = y0+27). One goes forward from the
        // player's segment and the other backward from the one before it, each with its own side
        // offset.
        drawPath(cx, 37, Engine.sideOffset, player.segment, x0, y0, cx + w, y0 + h, true, true);
        drawPath(cx, 37, Engine.sideOffsetAlt, player.segment - 1, x0, y0, cx + w, y0 + h, true, false);

        // Counts the markers that drawPath left in itemTable.
        int i = 0;
        while (itemTable[i][0] != 0) { ++i;}

        // The player's position is only remembered here and drawn after the loop, so its arrow
        // lies above the other marks; it defaults to (0,0) if no player row was stored.
        int draw_trax = 0, draw_tray = 0;
        for (int t = 0; t < i; ++t)
        {
            switch (itemTable[t][0])
            {
                case 1: //línea de meta
                    int x = itemTable[t][1], y = itemTable[t][2];
                    Engine.graphics.setColor(0x1818B0);
                    Engine.graphics.drawLine(x-4, y - 1, x + 5, y - 1);
                    Engine.graphics.drawLine(x-4, y, x + 5, y);
                    break;
                case 2: //jugador de la ia
                    x = itemTable[t][1]; y = itemTable[t][2];
                    Engine.graphics.setColor(0x303030);
                    Engine.graphics.fillArc(x - 2, y - 2, 5, 5, 0, 360);
                    Engine.graphics.setColor(0x181818);
                    Engine.graphics.drawArc(x - 2, y - 2, 5, 5, 0, 360);
                    break;
                case 3: //jugador
                    draw_trax = itemTable[t][1]; draw_tray = itemTable[t][2];
                    break;
            }

            // Clearing each row makes the next frame's drawPath start from an empty table.
            itemTable[t][0] = itemTable[t][1] = itemTable[t][2] = 0;
        }

        //para dibujar el jugador
        Engine.graphics.setColor(0xB01818);
        // Two triangles that share an edge form the player's arrow marker.
        Engine.graphics.fillTriangle(draw_trax + 1, draw_tray - 1, draw_trax - 3, draw_tray + 3, draw_trax + 1, draw_tray + 3);
        Engine.graphics.fillTriangle(draw_trax + 1, draw_tray - 1, draw_trax + 1, draw_tray + 3, draw_trax + 5, draw_tray + 3);

        Engine.graphics.setClip(0, 0, screenWidth, screenHeight);

        // The ranking is shown only while no popup runs. Rows run from rank-3 up to at least index
        // 3, capped at the car count: rank 5 shows indices 2 to 5, and rank 0 shows 0 to 3. The
        // code compares k with player.rank, so cars is expected in rank order.
        if (countdown2 == 0)
        {
            int t_y = 4; int k = Math.max(0, player.rank - 3); int p = Math.min(Math.max(player.rank + 1, 4), cars.length);
            for (; k < p; ++k)
            {
                int m = cars[k].rank + 1; int n = 0;
                int tx;
                // The player's row is taller (18 versus 15) and red. One-digit places are drawn at
                // offset 10 and two-digit places at offset 2, so both look centred.
                if (k == player.rank)
                {
                    int textY = t_y + 3; n = 18;
                    drawBar(chosenSlot, t_y, 20, 0xB61D1D, 0xC75C41, 0x760C0C, 75, 17, 0xFFFFFF, 0xA6A1A0, 0x606060);
                    if (m < 10)
                    {
                        tx = chosenSlot + 10;
                        drawDigit(hudLayer, 32, m, tx, textY + 1);
                    }
                    else
                    {
                        tx = chosenSlot + 2;
                        drawNumber(hudLayer, 32, m, tx, textY + 1, 1);
                    }

                    tx = chosenSlot + 20 + 2;
                    fonts[1].sprite.setPalette(3);
                    drawText(cars[k].name, 1, tx, textY, 0x14);
                }
                else
                {
                    n += 15; tx = gridSlot + 12;
                    drawBar(gridSlot, t_y, 15, 0x333333, 0x797979, 0x1C1C1C, 69, 14, 0xFFFFFF, 0xA6A1A0, 0x606060);

					/* rankings de la clasificación */
					textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(m);

                    fonts[0].sprite.setPalette(1);
                    drawText(textBuffer.toString(), 0, tx, t_y + 3, 24);
                    tx += 5;

                    // Cars that have finished show text 21 instead of their name.
                    if (cars[k].finished)
                    {
                        fonts[0].sprite.setPalette(3);
                        drawText(Engine.getText(21), 0, tx, t_y + 3, 0x14);
                    }
                    else
                    {
                        fonts[0].sprite.setPalette(0);
                        drawText(cars[k].name, 0, tx, t_y + 3, 0x14);
                    }
                }

                t_y += n;
            }
        }

        /******************** velocidad del coche *****************/
		if ((gridIndex & 0x20) != 0 && (flg & 0x60) != 0)
		{
            // Three digits are drawn from right to left at x 50, 36 and 22, with leading zeros.
            // Speed 87 shows as 087, and anything above 999 loses its higher digits.
            int speedset = scaleTime(player.speed);
            int x_poss = 50;
            int y_poss = gaugeY + 2;
            drawPanel(2, gaugeY, 0x40, 12, 0x333333, 0x797979, 0x1C1C1C, (64), 19, 0xFFFFFF, 0xA6A1A0, 0x606060);

            fonts[0].sprite.setPalette(1);
			int text = useAltSpeedLabel ? 18 : 19;
            drawText(Engine.getText(text), 0, 4, y_poss, 0x14);
			
            y_poss += 11;
            for (int u = 0; u < 3; ++u)
            {
                int unit1 = speedset % 10;
                drawDigit(hudLayer, 42, unit1, x_poss, y_poss);
                x_poss -= 14;
                speedset /= 10;
            }

            gridIndex &= ~0x20;
        }

        // With width 240 this is x 174, the right-hand gauge slot.
        int xtf = screenWidth - 64 - 2,
            ytf = gaugeY;

        hudLayer.drawPart(Engine.graphics, 0, xtf, ytf);
		// Part 0 is the empty gauge. Part 1 is then drawn only inside a clip whose width is the
		// tireLimit/tireScale share times gaugeHeight, so the filled part grows with tireLimit.
		setCameraClip(xtf, ytf, Engine.fixedToInt(Engine.fixedDiv(player.tireLimit, Layout.tireScale) * (gaugeHeight)), gaugeHeight);
        hudLayer.drawPart(Engine.graphics, 1, xtf, ytf);
        setCameraClip(0, 0, screenWidth, screenHeight);

        hudLayer.sprite.drawFrame(Engine.graphics, 0, Car.engineFrame, xtf, ytf, 0);

		/**************** indicador de medida de combustible ***************/
		layers[18].sprite.setPalette(2);

		/* dibuja la barra de combustible */
		layers[18].sprite.drawModule(Engine.graphics, 11, 1, 220, 0);
		// Module 12's bounds land in heroStats[0..3], used below as left, top, right and bottom.
		layers[18].sprite.getBounds(heroStats, 12, 0, 0, 0);

		// k2 is the missing fuel share of the bar's height. Moving the clip top down by k2 makes
		// the bar empty from the top.
		int k2 = Engine.fixedToInt((Engine.screenLimit - player.fuel) * (heroStats[3] - heroStats[1]));
		setCameraClip(1 + heroStats[0], 220 + k2 + heroStats[1], heroStats[2] - heroStats[0], heroStats[3] - heroStats[1] - k2);
        layers[18].sprite.drawModule(Engine.graphics, 12, 1, 220, 0);

        setCameraClip(0, 0, screenWidth, screenHeight);
		
        // Module 10 is drawn after the clip is restored, so it is never cut.
        layers[18].sprite.drawModule(Engine.graphics, 10, 1, 253, 0);

        // Icono de estado, coloreado según el nivel restante
        if (player.condition <= 3 * (Engine.screenLimit >> 2))
        {
            int stateColor = Layout.levelColors[0];
            if (player.condition == 0)
                stateColor = Layout.levelColors[4];
            else if (player.condition <= Engine.screenLimit >> 2)
                stateColor = Layout.levelColors[3];
            else if (player.condition <= Engine.screenLimit >> 1)
                stateColor = Layout.levelColors[2];
            else if (player.condition <= 3 * (Engine.screenLimit >> 2))
                stateColor = Layout.levelColors[1];

            Engine.graphics.setColor(stateColor);
            // Car type 11 uses its own icon rectangles and module 79 instead of 66.
            int[][] rects = player.carType == 11 ? Layout.altIconRects : Layout.iconRects;
            for (int r = 0; r < 4; r++)
            {
                fillClippedRect(rects[r][0] + 204, rects[r][1] + 221, rects[r][2], rects[r][3]);
            }
            hudLayer.sprite.drawModule(Engine.graphics, player.carType == 11 ? 79 : 66, 204, 221, 0);
        }

        if (countdown2 > 0)
        {
            // The popup is revealed through a clip anchored at y 129. It grows upward by clipY and
            // rightward by clipX, and both grow further down this block.
            Engine.graphics.setClip(0, 129 - clipY, clipX, clipY);
            Engine.graphics.setColor(0xFFFFFF);
            Engine.graphics.fillRect(0, 69, Layout.panelRight, 58);

            Engine.graphics.setColor(0x929292);
            Engine.graphics.drawLine(0, 68, 0 + Layout.panelRight, 68);

            Engine.graphics.setColor(0xACACAC);
            Engine.graphics.drawLine(0, 72, 0 + Layout.panelRight, 72);

            Engine.graphics.setColor(0x5F5F5F);
            Engine.graphics.fillRect(0, 69, Layout.panelRight, 3);
            Engine.graphics.fillRect(0, 124, Layout.rightX, 5);

            // Four grey lines, 212, 222, 232 and 242 per channel, are mirrored at the top and
            // bottom edges of the panel.
            for (int k = 0, RGB = 0xd4; k < 4; RGB += 10, ++k)
            {
                Engine.graphics.setColor(RGB, RGB, RGB);
                Engine.graphics.drawLine(0, 73 + k, 0 + Layout.panelRight,  73 + k);
                Engine.graphics.drawLine(0, 123 - k, 0 + Layout.panelRight,  123 - k);
            }

            layers[40].render();

            // -1 means no icon; any other value selects the part to draw, which blinks every 6
            // ticks.
            if (connectionState != -1)
            {
				if (Engine.frameTick % 6 == 0)
                    blink = !blink;

                layers[18].sprite.setPalette(blink ? 1 : 0);
                layers[18].drawPart(Engine.graphics, connectionState, 191, 93);
            }

            // State 0 also plays an animation that advances every other tick and wraps at its
            // frame count.
            if (connectionState == 0)
            {
                int m = layers[18].sprite.frameCount(0);

				if (Engine.frameTick % 2 == 0)
                    frame = (frame + 1) % m;

				layers[18].sprite.drawFrame(Engine.graphics, 0, frame, 219, 100, 0);
            }

            // Only events 128 and 256 follow their message with the last lap time.
            if (pendingFlags != 128 && pendingFlags != 256)
            {
                fonts[0].sprite.setPalette(0);
                drawTextStyled(errorText, 0, 21, 98, 0xA3, -1, 6, true);
            }
            else
            {
                formatTime(lapTimes[player.lap - 1]);
                // The leading space separates the time from the message.
                textBuffer.insert(0, ' ');

                String lvcText = textBuffer.toString();
                int lapTimeWidth = measureText(lvcText, 0);

                int t_w = TextWrap.lineHeight() + 1;
                // textLayout[0] serves as the line count. The time is placed after the stored x
                // for that line and centred vertically across the lines.
                int lvcTx = 21 + textLayout[textLayout[0] << 1];
                int lvcTy = 99 + (((textLayout[0] - 1) * t_w) >> 1);

                int yOffset = 0;
                // If the time would run past x 184, it moves to the left margin half a line lower.
                // The message is drawn half a line higher to keep the block centred.
                if (lvcTx + lapTimeWidth > 184)
                {
                    lvcTx = 21 - fonts[0].sprite.indent;
                    lvcTy += t_w >> 1;
                    yOffset = t_w >> 1;
                }

                fonts[0].sprite.setPalette(0);
                drawTextStyled(errorText, 0, 21, 98 - yOffset, 0xA3, -1, 6, true);

                fonts[0].sprite.setPalette(3);
                drawText(lvcText, 0, lvcTx, lvcTy, 6);

                // A period is drawn right after the time in the message colour.
                lvcTx += lapTimeWidth + fonts[0].sprite.spacing;

                textBuffer.delete(0, textBuffer.length());
                textBuffer.append('.');
                fonts[0].sprite.setPalette(0);
                drawText(textBuffer.toString(), 0, lvcTx, lvcTy, 6);
            }

            // countdown2 falls by the frame step. Once it is no longer positive, the else branch
            // resets it to 0 and the ranking list returns.
            countdown2 -= frameCounter3;

            layers[40].advance(1);

            // The popup first widens by 30 per frame up to Layout.rightX, then deepens by 20 up to
            // 112.
            if (clipX < Layout.rightX)
                clipX += 30;
            else if (clipY < 112)
                clipY += 20;

			/* resetea la pantalla de vuelta */
			Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        else
            countdown2 = 0;

        // This cooldown gates startEvent's one-shot events and never drops below 0.
        bonusSpeed -= frameCounter3;
        if (bonusSpeed < 0)
            bonusSpeed = 0;
	}

	private static void startEvent()
	{
		// Replays never show popups.
		if (replayMode)
			return;

		// Flags of 512 and above fire at most once per race through collectedMask, and not while
		// the cooldown runs. For example, a second 1024 returns early because its bit is already
		// set.
		if (pendingFlags >= 512)
		{
			if ((collectedMask & pendingFlags) != 0 || bonusSpeed > 0)
				return;

			collectedMask |= pendingFlags;
			bonusSpeed = Layout.eventCooldown;
		}

		// Chooses animation 1 instead of 0 for the popup layer.
		boolean coinTimer = false;
		// Only events 16, 32 and 64 set an icon; every other event leaves -1, which hides it.
		connectionState = -1;

		switch (pendingFlags)
		{
			case 2: errorText = Engine.getText(64); break;

			// Finishing position picks the text: first, second or third, 4th to 8th, or lower.
			// Only the last two use animation 1.
			case 4:
				if (player.rank == 0)
					errorText = Engine.getText(60);
				else if (player.rank == 1 || player.rank == 2)
					errorText = Engine.getText(61);
				else if (player.rank > 2 && player.rank < 8)
				{
					errorText = Engine.getText(62);
					coinTimer = true;
				}
				else
				{
					errorText = Engine.getText(63);
					coinTimer = true;
				}
				break;

			case 8: errorText = Engine.getText(59); coinTimer = true; break;
			case 16: errorText = Engine.getText(52); connectionState = 10; coinTimer = true; break;
			case 32: errorText = Engine.getText(51); connectionState = 9; coinTimer = true; break;
			case 64: errorText = Engine.getText(50); connectionState = 0; break;
			case 128: errorText = Engine.getText(48); break;
			case 256: errorText = Engine.getText(49); coinTimer = true; break;
			case 512: errorText = Engine.getText(53); coinTimer = true; break;
			case 1024: errorText = Engine.getText(58); coinTimer = true; break;
			case 2048: errorText = Engine.getText(55); break;
			case 4096: errorText = Engine.getText(56); coinTimer = true; break;
			case 8192: errorText = Engine.getText(57); break;
			case 16384: errorText = Engine.getText(54); break;
			// Unknown flags return before the countdown starts, so no popup opens.
			default: return;
		}

		// drawFrame counts this down and keeps the popup visible until it runs out.
		countdown2 = Layout.introTime;

		// El popup se despliega poco a poco desde un recorte mínimo
		clipX = 0;
		clipY = 3;
		layers[40].setAnimation(160, 15);
		layers[40].play(coinTimer ? 1 : 0, -1);
	}

	/**
	 * Dibuja un panel con borde y, opcionalmente, una pestaña debajo.
	 */
	private static void drawPanel(int x, int y, int width, int height, int fillColor, int lightColor, int darkColor, int tabWidth, int tabHeight, int tabFill, int tabLight, int tabDark)
	{
		Engine.graphics.setColor(fillColor);
		// The body has a light left and top edge and a dark right edge, with no bottom line, so
		// the tab below can join it.
		fillClippedRect(x + 1, y + 1, width - 2, height - 1);
		Engine.graphics.setColor(lightColor);
		Engine.graphics.drawLine(x, y + 1, x, y + height - 1);
		Engine.graphics.drawLine(x + 1, y, x + width - 2, y);
		Engine.graphics.setColor(darkColor);
		Engine.graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);

		// The tab is drawn only when both of its sizes are positive. If it is wider than the body,
		// a light line covers the exposed top edge.
		if (tabWidth > 0 && tabHeight > 0)
		{
			int ty = y + height;
			Engine.graphics.setColor(tabFill);
			fillClippedRect(x + 1, ty, tabWidth - 2, tabHeight - 1);
			Engine.graphics.setColor(tabLight);
			if (width < tabWidth)
				Engine.graphics.drawLine(x + width, ty - 1, x + tabWidth - 1, ty - 1);

			Engine.graphics.drawLine(x, ty, x, ty + tabHeight - 2);
			Engine.graphics.setColor(tabDark);
			Engine.graphics.drawLine(x + tabWidth - 1, ty, x + tabWidth - 1, ty + tabHeight - 2);
			Engine.graphics.drawLine(x, ty + tabHeight - 1, x + tabWidth - 1, ty + tabHeight - 1);
			return;
		}
	}

	/**
	 * Dibuja una barra de dos tramos: etiqueta a la izquierda y valor a la derecha.
	 */
	private static void drawBar(int x, int y, int labelWidth, int fillColor, int lightColor, int darkColor, int valueWidth, int height, int valueFill, int valueLight, int valueDark)
	{
		Engine.graphics.setColor(fillColor);
		fillClippedRect(x + 1, y + 1, labelWidth - 1, height - 2);
		Engine.graphics.setColor(lightColor);
		Engine.graphics.drawLine(x + 1, y, x + labelWidth, y);
		Engine.graphics.setColor(darkColor);
		Engine.graphics.drawLine(x, y + 1, x, y + height - 2);
		Engine.graphics.drawLine(x + 1, y + height - 1, x + labelWidth - 1, y + height - 1);

		// The value segment starts right where the label segment ends, so the two form one bar.
		int draw_x = x + labelWidth;

		Engine.graphics.setColor(valueFill);
		fillClippedRect(draw_x, y + 1, valueWidth, height - 2);
		Engine.graphics.setColor(valueLight);
		Engine.graphics.drawLine(draw_x, y, draw_x + valueWidth - 1, y);
		Engine.graphics.setColor(valueDark);
		Engine.graphics.drawLine(draw_x + valueWidth, y, draw_x + valueWidth, y + height - 1);
		Engine.graphics.drawLine(draw_x, y + height - 1, draw_x + valueWidth - 1, y + height - 1);
	}

	/**
	 * Dibuja el trazado del circuito en el minimapa, segmento a segmento,
	 * hasta salir del rectángulo dado, y anota las marcas de meta y coches.
	 */
	private static void drawPath(int x0, int y0, int angle, int seg, int x1, int y1, int x2, int y2, boolean withCheckpoints, boolean forward)
	{
		// step moves two segments per drawn line, up for forward walks and down for backward ones.
		// up counts markers whose coordinates are not yet known.
		int step = 0;
		int j = 0;
		int up = 0;
		boolean running = true;
		while (itemTable[j][0] != 0) j++;

		Engine.graphics.setColor(0xE9E9E9);
		while (running)
		{
			boolean flag = false;
			int i2 = 0;
			// The inner loop visits the segments covered by this drawn line, as far as
			// Engine.wrapIndex allows.
			while (Engine.wrapIndex(i2) < 2)
			{
				// Java's % keeps the sign, so negative indices wrap back. For example, with 50
				// segments, -1 % 50 = -1, which becomes 49.
				int index = (seg + step + i2) % segmentCount;
				if (index < 0) index += segmentCount;

				if (index == player.segment)
				{
					itemTable[j + up][0] = 3;
					up++;
				}
				if (index == 0)
				{
					itemTable[j + up][0] = 1;
					up++;
				}

				for (int c = 0; c < cars.length; c++)
				{
					// flag limits AI markers to one per drawn line. Only active, unfinished cars
					// in lane 1 are marked.
					if (cars[c].segment == index && cars[c].lane == 1 && cars[c].active && !cars[c].finished && !flag)
					{
						flag = true;
						itemTable[j + up][0] = 2;
						up++;
					}
				}

				// The heading builds up from each segment's sinTable value: added when walking
				// forward and subtracted when walking backward.
				if (forward)
				{
					angle += sinTable[index];
					i2++;
				}
				else
				{
					angle -= sinTable[index];
					i2--;
				}

				// Dibuja líneas demarcativas 
				for (int s = 0; s < checkpointCount; s++)
				{
					// Each checkpoint on this segment draws a side branch both ways from its
					// stored segment, turned by sideOffset. Even and odd checkpoints turn opposite
					// ways. The branches pass false for checkpoints, so the recursion stops at one
					// level.
					if (checkpoints[s][0] == index && withCheckpoints)
					{
						int ss = forward ? -Engine.sideOffset : Engine.sideOffset;
						if (s % 2 == 0)
						{
							drawPath(x0, y0, angle + ss, checkpoints[s][1],  x1, y1, x2, y2, false, true);
							drawPath(x0, y0, angle - ss, checkpoints[s][1] - 1,  x1, y1, x2, y2, false, false);
						}
						else
						{
							drawPath(x0, y0, angle - ss, checkpoints[s][1],  x1, y1, x2, y2, false, true);
							drawPath(x0, y0, angle + ss, checkpoints[s][1] - 1,  x1, y1, x2, y2, false, false);
						}
					}
				}
			}

			// Each step is 4 pixels long. y is subtracted because screen y grows downward.
			int xi = x0 + Engine.fixedToInt(4 * Engine.cosFixed(angle));
			int yi = y0 - Engine.fixedToInt(4 * Engine.sinFixed(angle));
			// Four shifted lines make the track about 3 pixels wide.
			Engine.graphics.drawLine(x0, y0 - 1, xi, yi - 1);
			Engine.graphics.drawLine(x0, y0, xi, yi);
			Engine.graphics.drawLine(x0, y0 + 1, xi, yi + 1);
			Engine.graphics.drawLine(x0 + 1, y0, xi + 1, yi);

			// Markers get this line's endpoint as their position, only after it has been computed.
			while (up > 0)
			{
				itemTable[j][1] = xi;
				itemTable[j][2] = yi;
				j++;
				up--;
			}

			// The walk ends only when an endpoint leaves the given rectangle, so the track must
			// eventually run outside it.
			if (xi < x1 || xi > x2 || yi < y1 || yi > y2)
				running = false;

			x0 = xi;
			y0 = yi;

			if (forward)
				step += 2;
			else
				step -= 2;
		}
	}
}
