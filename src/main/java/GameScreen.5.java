import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameBase implements Runnable {

    private static Sprite textFont;
    // Generic HUD/dialog font
    static Sprite dialogFont;
    private static Sprite tileset;
    private static Sprite bottomTileset;
    public static Sprite[] sprites;
    public static Sprite[] panelSprites;
    private static boolean resultShown = false;

    // Runtime menu/game graphics context
    private static Graphics graphics;

    public static GameState player;
    private static int pageIndex;
    private static boolean redrawPending = false;
    public static int cameraX;
    public static int cameraY;

    private static int bannerState;
    private static int bannerMode;

    private static int bannerTimer;

    private static int bannerStep;

    private static int bannerLimit;

    private static int flashCounter;

    public static int cameraZ;

    public static int scrollY;

    public static int enemyCount;

    public static int scrollX;

    public static boolean paused;

    public static GameState player2;
    public static int sceneIndex = 0;
    private static int centerX = 120;

    private static int actionState;
    public static GameState activeObject;
    public static boolean suspended = false;
    private static int stepCounter;
    public static int levelIndex;

    private static boolean fullscreen = false;

    public static boolean fadeStarted = false;
    private static boolean fadePrepared = false;

    public static boolean fadingIn = false;
    private static boolean fadingOut = false;
    private static boolean flashing = false;
    private static int flashColor = -1;
    private static long elapsedTicks = 0L;

    public static int[] stats = new int[6];

    private static final int[] killPoints = { 100, 200, 300 };
    private static final int[] itemPoints = { 100, 200, 300 };

    public static int difficulty = 0;
    // Letterbox height the bars move towards
    public static int letterboxTarget;
    private static int letterboxHeight;

    public static byte baseAlpha = 40;
    public static byte hudBottom = 40;
    private static byte baseSpeed = 40;
    private static byte baseDelay = 40;
    private static int savedIndex = 0;
    public static int idleTicks = 0;
    public static GameState boss;
    public static int gold;
    private static int savedGold;

    // Tile range of the top map that is currently drawn
    private static boolean mapInvalid;
    private static int drawnMinX;
    private static int drawnMinY;
    private static int drawnMaxX;
    private static int drawnMaxY;

    private static int tileId;
    private static int tileFlags;
    private static int tileFrame;
    private static int tileOffsetX;
    private static int tileOffsetY;

    static final int[] stageModes = { 4, 3, 4, 4, 4, 3, 4, 4, 4 };
    private static boolean[] levelUnlocked;

    public static int worldWidth;
    public static int worldHeight;
    private static byte[] bottomTiles;
    private static byte[] bottomTileFlags;
    private static int mapWidth;

    public static int mapHeight;
    private static int bottomMapWidth;

    public static int selectedIndex;
    private static int panelHeight;
    private static int hintHeight;
    public static byte[][][] levelTiles;
    static byte[] saveData;

    public static int fadeLevel;
    private static int fadeStep;
    private static int flashTimer;
    private static int borderAlpha;

    public static void beginFade() {
        fadeStarted = true;
        fadePrepared = false;
    }

    /**
     * Safe to call repeatedly: the overlay layer is hidden and released only if a fade was
     * started.
     */
    public static void endFade() {
        if (fadeStarted) {
            fadeStarted = false;
            fadePrepared = false;
            GameBase.hideLayer(0, false);
            GameBase.releaseLayer(0);
        }
    }

    /**
     * When force is false, states 12 and 13 skip world drawing entirely. Any exception is
     * swallowed, so a failure drops the rest of the frame without stopping the loop.
     */
    private static void drawWorld(boolean force) {
        try {
            if (!force && (GameBase.currentState == 12 || GameBase.currentState == 13)) return;
            if (fadeStarted && !fadePrepared) {
                fadePrepared = true;
                GameBase.setOverlayArea(0, 0, 240, 297);
                GameBase.setOverlayFade(0, 100, 1);
                graphics.setClip(-1, -1, 1, 1);
                GameBase.showLayer(0, false);
            }
            // Scales the camera from world coordinates to top-map coordinates, so the top map
            // scrolls at its own rate. With worldWidth 13, this divides by zero; the exception is
            // swallowed by the catch below and the whole frame is skipped.
            int camMapX = cameraX * (mapWidth - 13) / (worldWidth - 13);
            int camMapY = cameraY * (mapHeight - 16) / (worldHeight - 16);
            int localCamX = camMapX;
            // Integer division truncates toward zero, so a negative y is shifted down one tile
            // before dividing. Otherwise -5/20 would give tile 0 instead of -1. The shift is
            // undone after the tile bounds are taken.
            if (camMapY < 0) {
                camMapY -= 20;
            }
            int tileMinX = localCamX / 20;
            int drawMinX = tileMinX;
            int tileMaxX = (localCamX + 240 - 1) / 20;
            int drawMaxX = tileMaxX;
            int tileMinY = camMapY / 20;
            int tileMaxY = (camMapY + 297 - 1) / 20;
            if (camMapY < 0) camMapY += 20;
            if (tileMinX < 0) { tileMinX = 0; drawMinX = 0; }
            else if (tileMinX > mapWidth - 1) tileMinX = mapWidth - 1;
            // Stages with mode 3 keep a negative top row so the map can be drawn above the origin.
            // All other modes clamp it to 0.
            if (tileMinY < 0 && stageModes[levelIndex] != 3) tileMinY = 0;
            else if (tileMinY > mapHeight - 1) tileMinY = mapHeight - 1;
            // Redraw only the strips of the top map that scrolled into view
            if (!mapInvalid && (tileMinX != drawnMinX || tileMaxX != drawnMaxX)) {
                if (tileMaxX < drawnMinX || tileMinX > drawnMaxX) {
                    mapInvalid = true;
                } else {
                    if (tileMinX < drawnMinX) { drawMinX = drawnMinX; drawTopMap(tileMinX, tileMinY, drawnMinX - 1, tileMaxY); }
                    else if (tileMaxX > drawnMaxX) { drawMaxX = drawnMaxX; drawTopMap(drawnMaxX + 1, tileMinY, tileMaxX, tileMaxY); }
                }
            }
            if (!mapInvalid && (tileMinY != drawnMinY || tileMaxY != drawnMaxY)) {
                if (tileMaxY < drawnMinY || tileMinY > drawnMaxY) {
                    mapInvalid = true;
                } else {
                    if (tileMinY < drawnMinY) drawTopMap(drawMinX, tileMinY, drawMaxX, drawnMinY - 1);
                    else if (tileMaxY > drawnMaxY) drawTopMap(drawMinX, drawnMaxY + 1, drawMaxX, tileMaxY);
                }
            }
            if (mapInvalid) { mapInvalid = false; drawTopMap(tileMinX, tileMinY, tileMaxX, tileMaxY); }
            // Remembers what the buffer holds so the next frame can do an incremental redraw. This
            // must run after every branch above, including the full redraw.
            drawnMinX = tileMinX; drawnMinY = tileMinY; drawnMaxX = tileMaxX; drawnMaxY = tileMaxY;
            // Copy the wrapped 260x320 tile buffer onto the screen
            if (camMapY < 0) camMapY = ((camMapY % 320) + 320);
            int sy2 = localCamX % 260;
            int sx2 = camMapY % 320;
            int ey2 = (localCamX + 240) % 260;
            int ex2 = (camMapY + 297) % 320;
            if (ey2 > sy2) {
                if (ex2 > sx2) drawTileImage(sy2, sx2, 240, 297, 0, 0);
                else { drawTileImage(sy2, sx2, 240, 297 - ex2, 0, 0); drawTileImage(sy2, 0, 240, ex2, 0, 297 - ex2); }
            } else {
                if (ex2 > sx2) { drawTileImage(sy2, sx2, 240 - ey2, 297, 0, 0); drawTileImage(0, sx2, ey2, 297, 240 - ey2, 0); }
                else { drawTileImage(sy2, sx2, 240 - ey2, 297 - ex2, 0, 0); drawTileImage(sy2, 0, 240 - ey2, ex2, 0, 297 - ex2); drawTileImage(0, sx2, ey2, 297 - ex2, 240 - ey2, 0); drawTileImage(0, 0, ey2, ex2, 240 - ey2, 297 - ex2); }
            }
            if (stageModes[levelIndex] == 4) {
                drawMap(graphics, cameraX, cameraY);
                Graphics g3 = graphics;
                int startX = cameraX;
                int startY = cameraY;
                if (startY < 0) startY -= 20;
                int startTX = startX / 20;
                int startTY = startY / 20;
                int endTX = (startX + 240 - 1) / 20;
                int endTY = (startY + 297 - 1) / 20;
                g3.setClip(0, 0, 240, 297);
                if (startY < 0) startY += 20;
                int xPos = startTX * 20 - startX;
                for (int x1 = startTX; x1 <= endTX; x1++) {
                    int yPos = startTY * 20 - startY;
                    for (int y1 = startTY; y1 <= endTY; y1++) {
                        int mapIndex = x1 + y1 * bottomMapWidth;
                        if (mapIndex >= 0 && mapIndex < bottomTiles.length) {
                            if ((bottomTiles[mapIndex] & 0xFF) != 255) {
                                tileId = bottomTiles[mapIndex] & 0xFF;
                                // Two flip bits per tile, four tiles per byte
                                tileFlags = ((bottomTileFlags[mapIndex >> 2] & 0xFF) >> ((3 - (mapIndex & 3)) << 1)) & 0x03;
                                if (bottomTileset != null) {
                                    tileFrame = bottomTileset.indexOf(tileId);
                                } else {
                                    tileFrame = tileset.indexOf(tileId);
                                }
                                // A positive frame index found for the tile collapses to frame 0,
                                // and anything else is decremented. The result goes straight into
                                // draw as the frame argument.
                                if (tileFrame > 0) {
                                    tileFrame = 0;
                                } else {
                                    tileFrame--;
                                }
                                tileOffsetX = 0;
                                tileOffsetY = 0;
                                if ((tileFlags & 0x1) != 0) tileOffsetX = 20;
                                if ((tileFlags & 0x2) != 0) tileOffsetY = 20;
                                if (bottomTileset != null) {
                                    bottomTileset.draw(g3, tileId, tileFrame, xPos + tileOffsetX, yPos + tileOffsetY, tileFlags, 0, 0);
                                } else {
                                    tileset.draw(g3, tileId, tileFrame, xPos + tileOffsetX, yPos + tileOffsetY, tileFlags, 0, 0);
                                }
                            }
                        } else {
                            // Debug message, built and discarded
                            new StringBuffer().append("invalid bottom2 map index : ").append(mapIndex).toString();
                        }
                        yPos += 20;
                    }
                    xPos += 20;
                }
            } else if (stageModes[levelIndex] != 3) {
                drawMap(graphics, cameraX, cameraY);
            }
            if (fadeStarted) {
                graphics.setClip(0, 0, 240, 297);
                GameBase.drawOverlay(graphics);
            }
            if (fullscreen) drawMapGrid(cameraX, cameraY);
            if (GameState.flashTicks > 0) {
                if (GameState.flashTicks % 4 <= 2) graphics.setColor(0xFFFFFFFF);
                else graphics.setColor(0xFFFF0000);
                graphics.fillRect(0, 0, 240, 297);
                GameState.flashTicks--;
            } else if (GameState.screenFlash) {
                graphics.setColor(0xFFFFFFFF);
                graphics.fillRect(0, 0, 240, 297);
            }
            renderWorld(force);
            if (flashTimer > 0 && flashing) {
                graphics.setClip(0, 0, 240, 297);
                GameBase.drawFlashOverlay(graphics, flashColor);
            }
            if (player != null && player.isActive()) {
                if (player.flags[6]) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 35);
                    graphics.fillRect(0, 262, 240, 35);
                }
                if (player.counters != null && (player.counters[1] == 0 || player.counters[1] == 2) && GameState.uiSprites[0] != null) {
                    GameState.uiSprites[0].x = 120;
                    GameState.uiSprites[0].y = 237;
                    GameState.uiSprites[0].setFrame(GameBase.frameIndex);
                    GameState.uiSprites[0].update();
                }
                if (player.flags[8] && player.counters[3] > 0) {
                    textFont.setAnimation(3);
                    player.counters[3]--;
                    if (player.counters[3] <= 0) player.counters[3] = 0;
                    // While the counter is above 15 the text is drawn with a size or alpha value
                    // that eases from 180 at 16 down toward 100. For example, at 20 it is
                    // 100+80*5/5 = 180. After that it is drawn normally.
                    if (player.counters[3] > 15) textFont.draw(graphics, getText(0, 1089), 120, 148, Graphics.HCENTER | Graphics.VCENTER, 100 + 80 * (player.counters[3] - 15) / 5);
                    else textFont.draw(graphics, getText(0, 1089), 120, 148, Graphics.HCENTER | Graphics.VCENTER, true);
                }
            }
            // The HUD is hidden only while an active player has flag 6 set, the same state in
            // which the black cinematic bars above are drawn.
            if ((player != null && (!player.flags[6] || !player.isActive())) || player == null) {
                drawHud(force);
                if (!Platform.isDemoMode() && boss != null && boss.values != null && boss.kind == 5 && boss.values[1] > 0) {
                    sprites[13].draw(graphics, 49, 0, 40, 257, 0, 0, 0);
                    int hpColor = 0x00FF00;
                    // The boss bar turns red once damage (values[2]) exceeds 80% of max HP
                    // (values[1]). Its width is the remaining HP scaled to 148 px. values[1] > 0
                    // is checked first, so the division is safe.
                    if (boss.values[2] > (boss.values[1] * 80 / 100)) hpColor = 0xFF0000;
                    int barWidth = boss.values[1] - boss.values[2];
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(45, 247, 150, 10);
                    graphics.setColor(hpColor);
                    graphics.fillRect(46, 248, barWidth * 148 / boss.values[1], 9);
                }
            }
            if (!force && player != null && player.isActive() && player.flags[2]) drawMessages("", getText(0, 1018));
            if (fadingIn) {
                if (fadeLevel < 0) fadeLevel = 0;
                // Steps fadeLevel toward 255. The last step that would overshoot instead paints
                // the screen black and ends the fade, so fadeLevel never exceeds 255 here.
                if (fadeLevel <= 255 - fadeStep) fadeLevel += fadeStep;
                else { graphics.setColor(0x000000); graphics.fillRect(0, 0, 240, 297); fadingIn = false; }
            }
            if (fadingOut) {
                if (fadeLevel > 255) fadeLevel = 255;
                if (fadeLevel >= fadeStep) fadeLevel -= fadeStep;
                else fadingOut = false;
            }
            if (GameState.shakeTicks > 0 && GameBase.currentState == 8) {
                int shakeRGB = 0xFF0000;
                borderAlpha -= 10;
                if (borderAlpha <= 0) borderAlpha = 80;
                // borderAlpha cycles 80, 70 and so on down to 10, then back to 80, making the red
                // border pulse. It is converted from a percentage to an ARGB alpha byte; for
                // example, 80 gives 204 in the top byte.
                int alpha = (255 * borderAlpha / 100) << 24;
                GameBase.setPaintColor(alpha | shakeRGB);
                GameBase.fillBorderBar(graphics, 5, 0, 230, 5);
                GameBase.fillBorderBar(graphics, 5, 292, 230, 5);
                GameBase.fillBorderBar(graphics, 0, 0, 5, 297);
                GameBase.fillBorderBar(graphics, 235, 0, 5, 297);
            }

            if (GameBase.currentState != 14) {
                if (letterboxTarget != letterboxHeight) {
                    int moveDelta = letterboxTarget - letterboxHeight;
                    // The letterbox moves 20 px per frame and snaps to the target once within 20,
                    // so it never overshoots.
                    if (moveDelta > -20 && moveDelta < 20) letterboxHeight = letterboxTarget;
                    else if (moveDelta > 0) letterboxHeight += 20;
                    else letterboxHeight -= 20;
                }
                graphics.setClip(0, 0, 240, 297);
                if (letterboxHeight > 0) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, letterboxHeight);
                    graphics.fillRect(0, 297 - letterboxHeight, 240, letterboxHeight);
                }
            }
            if (GameState.bannerState > 0) {
                if (GameState.bannerState == GameState.bannerShown) {
                    GameState.bannerTimer += GameState.bannerStep;
                    if (GameState.bannerTimer >= GameState.bannerLimit) GameState.bannerState = GameState.bannerHidden;
                } else if (GameState.bannerState == GameState.bannerHidden) {
                    GameState.bannerTimer -= GameState.bannerStep;
                    // Returning here skips the bar, HUD and banner text for this frame once the
                    // banner has fully retracted.
                    if (GameState.bannerTimer <= 20) { GameState.bannerState = 0; return; }
                }
                dialogFont.setAnimation(0);
                short[] bannerLines = dialogFont.layoutText(GameState.bannerText, 192);
                dialogFont.drawLines(graphics, GameState.bannerText, bannerLines, 120, 50, 0, 4, 17, -1);
            }
        } catch (Exception e) {}
    }

    public static void countItem(int index) {
        stats[index]++;
    }

    private static void resetStats() {
        elapsedTicks = 0L;
        for (int i = 0; i < 6; i++) stats[i] = 0;
        idleTicks = 0;
    }

    private static void drawScoreScreen() {
        if (GameBase.stageProgress == 1) {
            freeLevelMemory();
            resetTiles();
            // The best value for each level is stored as a short at 51 + 2*levelIndex in saveData.
            // It is updated only once the panel has opened (stageProgress 1), before the rows
            // start counting.
            short savedBest = readShort(saveData, 51 + (levelIndex << 1));
            if (stats[5] > savedBest) {
                putShort(saveData, 51 + (levelIndex << 1), (short) stats[5]);
            }
        }

        resultShown = true;
        prepareFrame();

        // The panel is centred in the 185 px region below y 90, and hintHeight grows with
        // panelHeight so the panel opens downward.
        int panelY = 90 + (185 - hintHeight) / 2;
        int titleY = panelY;
        int clipY = titleY - 6;
        graphics.setClip(4, clipY, 232, hintHeight);
        drawPanelBackground(4, clipY, 232, hintHeight);

        graphics.setColor(0x8F8F8F);
        graphics.fillRect(10, titleY + 25, 220, panelHeight);

        panelSprites[2].draw(graphics, 38, 120, panelY, 0, 0, 0);
        textFont.setAnimation(0);
        textFont.draw(
            graphics,
            getText(0, 1058),
            120,
            panelY + 6,
            Graphics.HCENTER | Graphics.TOP,
            true
        );

        // The panel first grows open, then the rows appear one by one
        if (panelHeight < 148) {
            panelHeight += 10;
            hintHeight = 37 + panelHeight;
            if (panelHeight >= 148) {
                panelHeight = 148;
                hintHeight = 37 + panelHeight;
                GameBase.stageProgress = 1;
            }
            return;
        }
        textFont.setAnimation(1);
        for (int i = 0; i < 5; i++) {
            // stageProgress reveals one row per two steps. Row i appears once progress is above
            // 2*i, and its value is added to the subtotal at the same step, so a partly revealed
            // screen shows a partial total.
            if (GameBase.stageProgress > i * 2) {
                textFont.draw(
                    graphics,
                    getText(0, i + 1038),
                    15,
                    122 + i * 20,
                    Graphics.LEFT | Graphics.TOP,
                    true
                );
            }
        }

        int subtotal = 0;
        int killCount = stats[0];
        if (levelIndex == 7) {
            subtotal = 3000;
        } else if (levelIndex >= 8) {
            subtotal = 5000;
        }

        if (GameBase.stageProgress > 0) {
            textFont.draw(
                graphics,
                new StringBuffer().append("").append(killCount).toString(),
                225,
                122,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
            // Points per kill and per item depend on difficulty, so difficulty must stay within 0
            // to 2.
            subtotal += killCount * killPoints[difficulty];
        }
        if (GameBase.stageProgress > 2) {
            int flagCount = stats[3];
            textFont.draw(
                graphics,
                new StringBuffer().append("").append(flagCount).toString(),
                225,
                142,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
            subtotal += flagCount * itemPoints[difficulty];
        }
        if (GameBase.stageProgress > 4) {
            int penaltyCount = stats[1];
            textFont.draw(
                graphics,
                new StringBuffer().append("").append(penaltyCount).toString(),
                225,
                162,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
            // At most four penalties count, so this row costs at most 1200 points.
            if (penaltyCount > 4) penaltyCount = 4;
            subtotal -= penaltyCount * 300;
        }
        if (GameBase.stageProgress > 6) {
            int resultMetricValue;
            if (stageModes[levelIndex] == 3) {
                if (stats[4] < 0) {
                    stats[4] = 0;
                }
                resultMetricValue = stats[4];
            } else {
                if (stats[5] < 0) {
                    stats[5] = 0;
                }
                resultMetricValue = stats[5];
            }
            textFont.draw(
                graphics,
                formatThousands(resultMetricValue),
                225,
                182,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
            subtotal += resultMetricValue * 30;
        }
        if (GameBase.stageProgress > 8) {
            // The clock runs at 16 ticks per second. For example, 3200 ticks is 200 s, shown as
            // 3:20, which is 20 s over the limit and costs 40 points.
            int elapsedSeconds = (int) (elapsedTicks / 16);

            String clearTimeText = new StringBuffer().append(elapsedSeconds / 60).append(":").toString();
            int secondsRemainder = elapsedSeconds % 60;
            if (secondsRemainder < 0) secondsRemainder = -secondsRemainder;
            if (secondsRemainder < 10) clearTimeText = new StringBuffer().append(clearTimeText).append("0").toString();
            textFont.draw(graphics, new StringBuffer().append(clearTimeText).append(secondsRemainder).toString(), 226, 202, Graphics.RIGHT | Graphics.TOP, true);

            // Time over three minutes costs points, capped at 1000
            if (elapsedSeconds > 180) {
                int overBySeconds = elapsedSeconds - 180;
                int overPenalty = overBySeconds << 1;
                if (overPenalty > 1000) overPenalty = 1000;
                subtotal -= overPenalty;
            }
        }
        // The total is floored at zero before it is shown or saved.
        if (subtotal < 0) {
            subtotal = 0;
        }
        if (GameBase.stageProgress > 10) {
            textFont.draw(
                graphics,
                getText(0, 1043),
                15,
                242,
                Graphics.LEFT | Graphics.TOP,
                true
            );
            textFont.draw(
                graphics,
                formatThousands(subtotal),
                225,
                242,
                Graphics.RIGHT | Graphics.TOP,
                true
            );
        }

        if (levelIndex < 8) {
            drawMessages(getText(0, 1016), getText(0, 1060));
        } else {
            drawMessages(getText(0, 1016), "");
        }
        if (isKeyPressed(458784)) {
            playTrack(25, 1);
            // The first confirm press only skips the animation to the last row. A second press
            // saves the result and leaves the screen.
            if (GameBase.stageProgress <= 10) {
                GameBase.stageProgress = 10;
                return;
            }
            // High scores are stored per difficulty in 18-byte blocks of shorts, one short per
            // level, starting at offset 81. A subtotal above 32767 wraps when cast to short.
            if (subtotal > readShort(saveData, 81 + difficulty * 18 + (levelIndex << 1))) {
                putShort(saveData, 81 + difficulty * 18 + (levelIndex << 1), (short) subtotal);
            }
            baseSpeed = baseAlpha;
            baseDelay = hudBottom;
            savedGold = gold;
            savedIndex = idleTicks;
            putShort(saveData, 31, (short) idleTicks);
            putByte(saveData, 8, difficulty);
            putShort(saveData, 43, (short) baseAlpha);
            putShort(saveData, 45, (short) hudBottom);
            putShort(saveData, 47, (short) gold);
            putShort(saveData, 35, (short) 0);

            if (isKeyPressed(327712)) {
                if (levelIndex < 8) {
                    levelIndex++;
                    // Byte 14 records the furthest level reached, and it only ever rises here.
                    // Finishing the last level resets it to 0.
                    if (saveData[14] < levelIndex) {
                        putByte(saveData, 14, levelIndex);
                    }
                    if (levelUnlocked[levelIndex]) changeState(9);
                    else changeState(2);
                } else {
                    levelIndex = 0;
                    putByte(saveData, 14, levelIndex);
                    selectedIndex = 0;
                    freeLevelMemory();
                    letterboxHeight = 0;
                    changeState(24);
                }
            } else if (isKeyPressed(131072) && levelIndex < 8) {
                levelIndex++;
                if (saveData[14] < levelIndex) {
                    putByte(saveData, 14, levelIndex);
                }
                changeState(2);
            }

            persistState(true);
            if (GameBase.currentState == 2) initState(0);
        }
    }

    private static String formatThousands(int value) {
        StringBuffer buffer = new StringBuffer(Integer.toString(value));
        int pos = buffer.length() - 3;
        // Separates thousands with spaces, for example 1234567 becomes "1 234 567". Four-digit
        // numbers are left unspaced, so 1234 stays "1234". A minus sign counts as a digit when
        // positions are counted.
        while (pos > 0 && buffer.length() != 4) {
            buffer.insert(pos, ' ');
            pos -= 3;
        }
        return new String(buffer);
    }

    private static boolean isFieldClear() {
        boolean bossReady = player != null && player.flags != null && player.flags[6];
        // The field is clear only when no active boss or cinematic flag is set on the player and
        // the letterbox is fully retracted.
        return (bossReady || letterboxHeight != 0) ? false : true;
    }
}
