import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameBase implements Runnable {
    private static int cheatIndex;
    static final int[] stageModes = {4, 3, 4, 4, 4, 3, 4, 4, 4};
    private static int frameCounter = 0;
    private static long lastFrameTime = 0L;
    private static int pageIndex;
    private static boolean dirtyFlag = false;
    public static Sprite[] sprites;
    private static Sprite textFont;
    static Sprite dialogFont;
    public static Sprite[] altSpriteBank;
    private static boolean inMenu = false;
    private static Graphics graphics;
    public static GameState player2;
    public static GameState cursorEntity;
    public static int scrollX;
    public static int scrollY;
    public static int cameraZ;
    public static int cameraX;
    public static int cameraY3;
    public static int cameraY4;
    public static boolean flagH;
    public static boolean flagI;
    public static boolean flagJ;
    public static int[] flags = new int[4];
    public static GameState boss;
    public static int cursorZ = 287;
    public static GameState reserveState;
    public static boolean paused = false;
    private static int fadeAlpha;
    private static String[] labels = new String[3];
    private static int hintWidth;
    private static int cursorBaseY = 186;
    private static int cursorMidY = 145;
    private static int cursorLowY = 204;
    private static int gaugePadding = 8;
    public static int levelIndex;
    private static int levelCount;
    private static boolean showBounds = false;
    private static boolean fullscreen = false;
    private static long elapsedTicks2 = 0L;
    public static int[] stats = new int[6];
    private static int bestScore = 0;
    private static int combo = 0;
    private static boolean cheatToggle = false;
    private static int scrollOffset = 0;
    private static boolean confirmed = false;
    private static String creditsText = null;
    public static int cursorY2;
    private static int columnCount;
    public static byte baseAlpha = (byte)40;
    public static byte hudBottom = (byte)40;
    private static byte baseSpeed = (byte)40;
    private static byte baseDelay = (byte)40;
    public static int gold;
    private static int repaintFlags;
    public static GameConstants player;
    private static boolean[] levelUnlocked;
    private static String[] hints;
    public static int selectedIndex;
    private static int dialogOffset;
    public static int focusEntity;
    private static int panelHeight;
    private static int hintHeight;
    static byte[] saveData;
    private static boolean hasSaveSlot;
    static int inputCursor;
    private static int inputLength;
    private static int frameKey;
    static int inputKey;
    static int inputValue;
    private static int clickState;
    private static int keysReleasedMask;
    private static int heldFrames;
    private static int heldTicks;
    private static boolean cheatInvincible;
    private static int cheatSequenceIndex;
    private static int[][] cheatCodes;
    private static boolean menuOpen;
    private static boolean menuClosing;
    private static int[] menuLevels;
    private static int menuSelection;
    private static int menuOffset;
    private static int menuScroll;
    private static StringBuffer logBuffer;
    private static String logLine;
    private static int charPos;
    private static int charTimer;
    private static int fadeCounter;
    private static boolean choiceAFlag;
    private static boolean choiceBFlag;
    static int idleCounter;
    public static int combatMode;
    public static int hudTop;
    public static int hudRight;
    public static int confirmKeyMask;
    private static String[] hintTexts;
    private static int[] hintTimers;
    private static int hintCount;
    private static int hintShown;
    public static int hintX;
    private static boolean isPaused;

    public final void paint() {
        GameState.graphics = graphics = baseGraphics;
        try {
            if (cheatInvincible && isKeyPressed(2048)) {
                GameConstants.godMode = !GameConstants.godMode;
            } else {
                // Cheat codes: advance through the key sequences
                int m = cheatSequenceIndex;
                while (m < cheatCodes.length) {
                    if (isKeyPressed(cheatCodes[m][cheatIndex])) {
                        cheatSequenceIndex = m;
                        cheatIndex++;
                        break;
                    }
                    ++m;
                }
                if (m == cheatCodes.length && hasAnyKey()) {
                    cheatIndex = 0;
                    cheatSequenceIndex = 0;
                }
                if (cheatIndex == cheatCodes[0].length) {
                    new StringBuffer().append("Cheat:").append(cheatSequenceIndex).toString();
                    switch (cheatSequenceIndex) {
                        case 0: {
                            GameConstants.debugMode = !GameConstants.debugMode;
                            break;
                        }
                        case 1: {
                            cheatInvincible = !cheatInvincible;
                            break;
                        }
                        case 2: {
                            fullscreen = !fullscreen;
                            break;
                        }
                        case 3: {
                            showBounds = !showBounds;
                            break;
                        }
                        case 4: {
                            menuOpen = !menuOpen;
                            break;
                        }
                        case 5: {
                            changeState(15);
                            tick = 1;
                            break;
                        }
                        case 6: {
                            changeState(13);
                            break;
                        }
                        case 7: {
                            cheatToggle = !cheatToggle;
                            break;
                        }
                        case 8: {
                            menuClosing = !menuClosing;
                        }
                        default: {
                            break;
                        }
                    }
                    cheatIndex = 0;
                    cheatSequenceIndex = 0;
                    playTrack(15, 1);
                    clearInputState();
                }
            }
            switch (gameState) {
                case 0:
                    updateLoading();
                    break;
                case 1:
                    drawTriangles();
                    break;
                case 23: {
                    if (isKeyPressed(327712)) {
                        if (selectedIndex == 0) {
                            choiceAFlag = choiceBFlag = true;
                            playTrack(0, 1);
                        } else if (selectedIndex == 1) {
                            choiceAFlag = choiceBFlag = false;
                        }
                        changeState(18);
                    }
                    clearScreen();
                    showIntro();
                    break;
                }
                case 28: {
                    int menuChoice = 0;
                    if (isKeyPressed(4112)) {
                        menuChoice = 23;
                    } else if (isKeyPressed(16388)) {
                        menuChoice = 21;
                    } else if (isKeyPressed(33024)) {
                        menuChoice = 32;
                    } else if (isKeyPressed(8256)) {
                        menuChoice = 24;
                    } else if (isKeyPressed(262144) || isKeyPressed(65568)) {
                        menuChoice = 25;
                    } else if (isKeyPressed(131072)) {
                        menuChoice = 26;
                    }
                    if (ScreenUtil.isSlotSelected(menuChoice)) {
                        GameScreen.changeState(2);
                    }
                    ScreenUtil.drawOverlay(graphics);
                    break;
                }
                case 2: {
                    clearScreen();
                    drawMenu(120, 90);
                    navigateMenu(dialogOffset);
                    handleKeyInput();
                    break;
                }
                case 25:
                    if (confirmed) {
                        if (isFadeFinished()) {
                            int color = scrollOffset << 24 | scrollOffset << 16 | scrollOffset << 8 | scrollOffset;
                            if (scrollOffset > 0) {
                                scrollOffset -= 20;
                            } else {
                                color = 0;
                            }
                            graphics.setColor(color);
                            graphics.fillRect(0, 0, 240, 297);
                            drawTextSprite(textFont, 0, getText(0, 1064), 120, 108, 230, 277, 0, 3);
                            drawTextSprite(textFont, 0, getText(0, 1009), 120, 188, 240, 317, 0, 3);
                            if (isKeyPressed(65568)) {
                                ScreenUtil.writeSave(getText(0, 1024), 0);
                                GameScreen.changeState(28);
                                if (!hasSaveSlot) {
                                    hasSaveSlot = true;
                                    putByte(saveData, 10, 1);
                                    persistState(true);
                                }
                            }
                        } else {
                            changeState(2);
                        }
                    } else {
                        confirmed = true;
                        changeState(6);
                    }
                    break;
                case 6: {
                    inMenu = true;
                    clearScreen();
                    textFont.setMode(1);
                    if (!confirmed) {
                        textFont.drawText(graphics, getText(0, 1007), 120, 100, 17, true);
                    }
                    String text = getText(0, 1075);
                    drawTextSimple(dialogFont, 1, text, 120, 120, 220, 153, 0, 1);
                    if (!confirmed) {
                        drawMessages("", getText(0, 1017));
                    }
                    if (isKeyPressed(131072) && !confirmed) {
                        changeState(2);
                        playTrack(25, 1);
                    }
                    break;
                }
                case 4:
                    updateLevelSelect();
                    break;
                case 12:
                case 13:
                    drawBackground(true);
                    showIntro();
                    break;
                case 18: {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 297);
                    altSpriteBank[0].paintFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                    if (altSpriteBank[1] != null) {
                        altSpriteBank[1].paintFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
                    }
                    textFont.setMode(0);
                    if (tick % 10 > 5) {
                        textFont.drawText(graphics, getText(0, 1009), 120, 267, 17, true);
                    }
                    if (isKeyPressed(65568)) {
                        changeState(2);
                        altSpriteBank[0] = null;
                    }
                    break;
                }
                case 9: {
                    graphics.setClip(0, 0, 240, 297);
                    altSpriteBank[1].paintFrame(graphics, 1, 0, 0, 0, 0, 0, 0);
                    textFont.setMode(1);
                    if (tick <= 82) {
                        int numFrames = altSpriteBank[2].countFrames(2);
                        altSpriteBank[2].paintFrame(graphics, 2, tick % numFrames, 120, 267, 0, 0, 0);
                        String name = getText(0, 1024).toUpperCase();
                        int nameLen = name.length();
                        String displayName = null;
                        // Reveal the name letter by letter, with a random letter flickering at the end
                        if (GameScreen.bestScore >= nameLen) {
                            GameScreen.bestScore = 0;
                            displayName = name;
                        } else if (GameScreen.combo >= 2) {
                            GameScreen.combo = 0;
                            ++GameScreen.bestScore;
                            displayName = name.substring(0, GameScreen.bestScore);
                        } else {
                            ++GameScreen.combo;
                            displayName = name.substring(0, GameScreen.bestScore) + (char) (65 + GameBase.randomRange(0, 25));
                        }
                        textFont.setText(name, null);
                        textFont.drawText(graphics, displayName, 120 - Sprite.textWidth / 2, 277, 6, true);
                    } else {
                        GameScreen.bestScore = 0;
                        GameScreen.combo = 0;
                        if (tick % 10 < 5) {
                            textFont.drawText(graphics, getText(0, 1009), 120, 277, 17, true);
                        }
                    }
                    if (tick > 1) {
                        textFont.drawText(graphics, getText(0, 1050 + menuLevels[levelIndex]), 120, 15, 17, true);
                        drawTextSprite(dialogFont, 1, hints[0], 30, 160, 200, 297, 0, 20);
                    }
                    if (buildLoadStep(tick) && isKeyReleasedAny(65568)) {
                        GameScreen.idleCounter = 0;
                        altSpriteBank[1] = null;
                        putShort(GameScreen.saveData, 15, (short) 0);
                        if (GameScreen.levelIndex == 8) {
                            GameScreen.baseSpeed = 100;
                        }
                        GameScreen.baseAlpha = GameScreen.baseSpeed;
                        GameScreen.hudBottom = GameScreen.baseDelay;
                        GameScreen.gold = GameScreen.repaintFlags;
                        GameConstants.setBaseAlpha(GameScreen.baseAlpha);
                        resetCamera();
                        createForm();
                        columnCount = 148;
                        cursorY2 = 0;
                        changeState(8);
                        enterLevel(levelIndex);
                    }
                    System.gc();
                    break;
                }
                case 24: {
                    if (columnCount < 148) {
                        columnCount += 20;
                        graphics.setColor(0);
                        graphics.fillRect(0, columnCount, 240, columnCount);
                        graphics.fillRect(0, 297 - columnCount, 240, columnCount);
                        scrollOffset = 0;
                        charTimer = 138;
                        creditsText = null;
                        creditsText = getText(0, 1028) + "\n\n\n\n\n\n\n\n\n\n\n" + getText(0, 1053);
                    } else {
                        if (scrollOffset >= 160) {
                            int color = scrollOffset - 30 - 130;
                            if (color > 255) {
                                color = 255;
                            }
                            graphics.setColor(color << 24 | color << 16 | color << 8 | color);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.fillRect(0, 0, 240, 297);
                        textFont.setMode(0);
                        if (scrollOffset <= 0) {
                            scrollOffset = 1;
                            break;
                        } else if (scrollOffset <= 10) {
                            textFont.drawTextAlpha(graphics, getText(0, 1028), 120, 148, 3, 120 + 100 * (10 - scrollOffset) / 10);
                            ++scrollOffset;
                        } else if (scrollOffset <= 20) {
                            textFont.drawText(graphics, getText(0, 1028), 120, 148, 3, true);
                            ++scrollOffset;
                        } else if (scrollOffset < 30) {
                            drawTextSimple(textFont, 0, creditsText, 120, 22, 240, 273, 0, 1);
                        } else {
                            if (scrollOffset > 415) {
                                creditsText = null;
                                columnCount = 0;
                                changeState(25);
                            } else if (scrollOffset >= 30) {
                                if (scrollOffset >= 160) {
                                    scrollOffset += 20;
                                    fadeCounter = 0;
                                    ++charTimer;
                                } else {
                                    ++scrollOffset;
                                }
                                drawTextSimple(textFont, 0, creditsText, 120, 22, 240, 273, 0, 1);
                            }
                        }
                        if (scrollOffset < 160) {
                            drawMessages(null, getText(0, 1018));
                            if (isKeyPressed(131072) && scrollOffset < 160) {
                                scrollOffset = 160;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    inMenu = true;
                    int offsetY = 0;
                    if (pageIndex == 14) {
                        offsetY = 30;
                        drawBackground(false);
                        drawHeader(120, 50);
                    } else {
                        clearScreen();
                    }
                    altSpriteBank[2].drawFrame(graphics, 0, 120, 80 - offsetY, 0, 0, 0);
                    textFont.setMode(0);
                    textFont.drawText(graphics, getText(0, 1006), 125, 86 - offsetY, 17, true);
                    altSpriteBank[2].drawFrame(graphics, 1, 120 - (Sprite.textWidth >> 1) - 5, 86 - offsetY, 0, 0, 0);
                    int textY = 80 - offsetY + 25 + 2 + (panelHeight - (dialogFont.linesHeight(1) + 4)) / 2;
                    graphics.setClip(0, 0, 240, 297);
                    if (pageIndex != 14) {
                        // Scrollable help page
                        if (cursorBaseY < 185) {
                            sprites[13].paintFrame(graphics, 40, tick % 2, 120, 113, 0, 0, 0);
                        }
                        if (cursorBaseY - 30 + dialogFont.lineHeight() * gaugePadding > 273) {
                            sprites[13].paintFrame(graphics, 41, tick % 2, 120, 274, 0, 0, 0);
                        }
                        altSpriteBank[2].paintFrame(graphics, 3, tick % 4, 20, 140, 0, 0, 0);
                        altSpriteBank[2].paintFrame(graphics, 4, tick % 4, 220, 140, 0, 0, 0);
                        graphics.setClip(0, 115, 240, 158);
                        gaugePadding = drawTextSprite(dialogFont, 1, labels[selectedIndex], 120, cursorBaseY + 15, 159, 297, 0, 3);
                        if (selectedIndex == 1) {
                            sprites[12].paintFrame(graphics, 17, 0, 118, cursorMidY + 15, 0, 0, 0);
                            sprites[56].paintFrame(graphics, 0, 0, 120, cursorLowY + 15, 0, 0, 0);
                        }
                        graphics.setClip(0, 0, 240, 297);
                        dialogFont.drawText(graphics, (selectedIndex + 1) + "/" + 3, 120, 295, 33, true);
                        drawMessages("", getText(0, 1017));
                        if (isKeyPressed(33024) && cursorBaseY - 30 + dialogFont.lineHeight() * gaugePadding > 273) {
                            cursorBaseY -= 5;
                            cursorMidY -= 5;
                            cursorLowY -= 5;
                        }
                        if (isKeyPressed(16388) && cursorBaseY + 5 <= 186) {
                            cursorBaseY += 5;
                            cursorMidY += 5;
                            cursorLowY += 5;
                        }
                        if (isKeyPressed(4112)) {
                            selectedIndex = (selectedIndex - 1 + 3) % 3;
                            cursorBaseY = 186;
                            cursorMidY = 145;
                            cursorLowY = 204;
                        } else if (isKeyPressed(8256)) {
                            selectedIndex = (selectedIndex + 1) % 3;
                            cursorBaseY = 186;
                            cursorMidY = 145;
                            cursorLowY = 204;
                        }
                        if (isKeyPressed(131072)) {
                            changeState(pageIndex);
                            cursorBaseY = 186;
                            cursorMidY = 145;
                            cursorLowY = 204;
                        }
                        break;
                    }
                    altSpriteBank[2].paintFrame(graphics, 3, tick % 4, 20, textY, 0, 0, 0);
                    altSpriteBank[2].paintFrame(graphics, 4, tick % 4, 220, textY, 0, 0, 0);
                    int lineCount = drawTextSprite(dialogFont, 1, labels[selectedIndex], 120, textY, 159, 297, 0, 3);
                    if (selectedIndex == 1) {
                        int top = textY - dialogFont.linesHeight(lineCount) / 2;
                        sprites[12].paintFrame(graphics, 17, 0, 118, top + 20 + 4, 0, 0, 0);
                        sprites[56].paintFrame(graphics, 0, 0, 120, top + dialogFont.linesHeight(3) + hintWidth + 4, 0, 0, 0);
                    }
                    dialogFont.drawText(graphics, (selectedIndex + 1) + "/" + 3, 120, 80 - offsetY + hintHeight - 6 - 5, 33, true);
                    drawMessages("", getText(0, 1017));
                    if (isKeyPressed(4112)) {
                        selectedIndex = (selectedIndex - 1 + 3) % 3;
                    } else if (isKeyPressed(8256)) {
                        selectedIndex = (selectedIndex + 1) % 3;
                    }
                    if (isKeyPressed(131072)) {
                        changeState(pageIndex);
                        playTrack(25, 1);
                    }
                    break;
                }
                case 8:
                case 21:
                    if (!isPaused) {
                        if (gameState == 21 && combatMode == 8 || gameState == 8) {
                            runGameFrame();
                        } else if (stageModes[levelIndex] == 3) {
                            drawStageScene();
                        }
                        if (gameState == 21) {
                            graphics.setClip(0, 0, 240, 297);
                            if (combatMode == 7) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 297);
                            } else if (combatMode != 8 && (pageIndex != 8 || tick != 0)) {
                                drawBackground(false);
                            }
                            switch (combatMode) {
                                case 0:
                                case 4:
                                case 5:
                                case 7:
                                    if (combatMode != 4 && combatMode != 5) {
                                        hintShown = 240;
                                    } else {
                                        hintShown = 60;
                                    }
                                    drawDialogBox(0, hintShown);
                                    if (combatMode != 4 && combatMode != 5) {
                                        drawTextSprite(textFont, 0, hintTexts[0], 120, hintShown + 30, 240, 297, 0, 3);
                                    } else {
                                        drawTextSprite(textFont, 0, hintTexts[0], 120, hintShown + 120, 240, 297, 0, 3);
                                    }
                                    if (isKeyPressed(327712)) {
                                        if (combatMode == 7) {
                                            changeState(2);
                                        } else if (combatMode == 5) {
                                            changeState(15);
                                        } else {
                                            changeState(8);
                                        }
                                        playTrack(25, 1);
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 6:
                                case 8:
                                case 9:
                                case 10: {
                                    // Dialog page, optionally with a portrait
                                    int portrait = -1;
                                    if (combatMode == 6) {
                                        hintShown = 211;
                                    } else if (hintTimers[hudTop] == 1) {
                                        hintShown = 211;
                                        portrait = 2;
                                    } else if (hintTimers[hudTop] == 2) {
                                        hintShown = 30;
                                        portrait = 3;
                                    } else if (hintTimers[hudTop] == 3) {
                                        hintShown = 30;
                                        portrait = 4;
                                    } else if (player.worldX - scrollX < 148) {
                                        hintShown = 211;
                                    } else {
                                        hintShown = 30;
                                    }
                                    if (combatMode == 9) {
                                        if (hintCount == 0) {
                                            hintShown = 30;
                                        } else if (hintCount == 1) {
                                            hintShown = 211;
                                        }
                                    }
                                    drawDialogBox(0, hintShown);
                                    if (combatMode != 6 && portrait != -1) {
                                        sprites[42].paintFrame(graphics, portrait, 0, 50, hintShown + 62 - 2, 0, 0, 0);
                                        drawTextSprite(dialogFont, 0, hintTexts[hudTop], 100, hintShown + 4, 135, 297, 0, 20);
                                    } else {
                                        drawTextSprite(dialogFont, 0, hintTexts[hudTop], 120, hintShown + 31, 230, 297, 0, 3);
                                    }
                                    if (combatMode != 8 && combatMode != 10) {
                                        drawMessages(getText(0, 1016), null);
                                    } else {
                                        drawMessages(null, null);
                                    }
                                    if (combatMode == 10) {
                                        if (isKeyPressed(confirmKeyMask)) {
                                            hudTop++;
                                            dirtyFlag = true;
                                            playTrack(25, 1);
                                        }
                                    } else if (isKeyPressed(327712) && combatMode != 8 || combatMode == 8 && hintX-- <= 0) {
                                        hintX = 48;
                                        if (hudTop < hudRight) {
                                            hudTop++;
                                        }
                                        if (isKeyPressed(327712)) {
                                            playTrack(25, 1);
                                        }
                                    }
                                    if (hudTop == hudRight) {
                                        if (combatMode == 1) {
                                            if (levelIndex == 9) {
                                                levelIndex = 0;
                                                resetGame();
                                                changeState(2);
                                                break;
                                            }
                                            changeState(8);
                                            break;
                                        }
                                        if (combatMode == 3) {
                                            if (levelIndex == 8) {
                                                changeState(24);
                                                break;
                                            }
                                            changeState(15);
                                            break;
                                        }
                                        if (combatMode == 9) {
                                            if (player2 != null) {
                                                player2.reset();
                                            }
                                            changeState(8);
                                            break;
                                        }
                                        if (combatMode == 8) {
                                            dirtyFlag = true;
                                        }
                                        changeState(8);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if ((player.stateFlags & 0x200) == 0 && (player2 != null && player2.isBusy() || gameState == 21 && combatMode == 9)) {
                            break;
                        }
                        elapsedTicks2 += 1L;
                        stats[2]++;
                    }
                    break;
                case 11:
                    gameState = -1;
                    return;
                case 14:
                    drawBackground(true);
                    textFont.setMode(0);
                    drawMenu(120, 88);
                    navigateMenu(dialogOffset);
                    handleKeyInput();
                    break;
                case 15:
                    updateStageResults();
                    break;
                case 17:
                    drawBackground(false);
                    break;
                case 19: {
                    inMenu = true;
                    clearScreen();
                    textFont.setMode(1);
                    textFont.drawText(graphics, getText(0, 1003), 120, 100, 17, true);
                    textFont.drawText(graphics, getText(0, 1010) + (selectedIndex + 1), 120, 120, 17, true);
                    if (tick % 10 < 5 && menuSelection == -1) {
                        drawTextSprite(textFont, 1, getText(0, 1066), 120, 257, 240, 297, 0, 17);
                    }
                    if (levelCount > 1) {
                        altSpriteBank[2].paintFrame(graphics, 3, tick % 4, 40, 120, 0, 0, 0);
                        altSpriteBank[2].paintFrame(graphics, 4, tick % 4, 200, 120, 0, 0, 0);
                    }
                    if (hints != null) {
                        drawTextSprite(dialogFont, 1, hints[0], 30, 160, 200, 297, 0, 20);
                    }
                    drawMessages(getText(0, 1016), getText(0, 1017));
                    if (isKeyPressed(327712) && menuSelection == -1) {
                        levelIndex = selectedIndex;
                        putShort(saveData, 15, (short) 0);
                        if (levelUnlocked[levelIndex]) {
                            changeState(9);
                            playTrack(25, 1);
                        }
                    } else if (isKeyPressed(131072) && menuSelection == -1) {
                        changeState(2);
                        playTrack(25, 1);
                    } else if (isKeyPressed(4112) && menuSelection == -1) {
                        if (--selectedIndex < 0) {
                            selectedIndex = levelCount - 1;
                        }
                        loadLevelInfo(1 + selectedIndex);
                        if (menuSelection == selectedIndex) {
                            menuSelection = -1;
                        }
                    } else if (isKeyPressed(8256) && menuSelection == -1) {
                        if (++selectedIndex >= levelCount) {
                            selectedIndex = 0;
                        }
                        loadLevelInfo(1 + selectedIndex);
                    }
                    if (menuSelection == selectedIndex) {
                        menuSelection = -1;
                    }
                    break;
                }
                case 20: {
                    inMenu = true;
                    clearScreen();
                    String text = logLine;
                    switch (frameCounter) {
                        case 0:
                            fadeAlpha = 10;
                            frameCounter = 1;
                            break;
                        case 1: {
                            sprites[42].paintFrame(graphics, 2, 0, 120, 160, 0, 0, 0);
                            if ((fadeAlpha += 10) < 255 && !isKeyPressed(262144)) {
                                break;
                            }
                            frameCounter = 2;
                            menuOffset = 120;
                            menuScroll = 165;
                            charPos = 0;
                            logBuffer = new StringBuffer(text.length());
                            text = "";
                            break;
                        }
                        case 2: {
                            // Type the text out one character at a time; control codes carry one extra character
                            char[] chars = new char[1];
                            text.getChars(charPos, charPos + 1, chars, 0);
                            charPos++;
                            logBuffer.append(chars);
                            char c = chars[0];
                            if (c == '\u0001' || c == '\u0002' || c == '\\') {
                                char next = text.charAt(charPos);
                                logBuffer.append(next);
                                charPos++;
                            }
                            if (charPos >= text.length() - 1 || isKeyPressed(262144)) {
                                frameCounter = 3;
                                menuOffset = 120;
                            }
                            text = new String(logBuffer);
                            break;
                        }
                        case 3:
                            if ((menuOffset -= 2) > 60 && !isKeyPressed(262144)) {
                                break;
                            }
                            frameCounter = 4;
                            menuOffset = 60;
                            fadeAlpha = 10;
                            break;
                        case 4: {
                            sprites[42].paintFrame(graphics, 3, 0, 180, 160, 0, 0, 0);
                            if ((fadeAlpha += 10) < 255 && !isKeyPressed(262144)) {
                                break;
                            }
                            frameCounter = 5;
                            charTimer = menuScroll;
                            drawTextBlock(dialogFont, 1, text, 5, 165, 230, 108, 0, 0, false);
                            break;
                        }
                        case 5: {
                            sprites[42].paintFrame(graphics, 3, 0, 180, 160, 0, 0, 0);
                            drawTextBlock(dialogFont, 1, text, 5, 165, 230, 108, 0, 0, false);
                            break;
                        }
                        default:
                            break;
                    }
                    if (frameCounter >= 2) {
                        graphics.setClip(0, 0, 240, 297);
                        sprites[42].paintFrame(graphics, 2, 0, menuOffset, 160, 0, 0, 0);
                        graphics.setClip(0, 165, 240, 108);
                        if (frameCounter <= 4) {
                            dialogFont.setText(text, null);
                            if (Sprite.textHeight > 120) {
                                menuScroll = 165 - (Sprite.textHeight - 120);
                            }
                            dialogFont.layoutCached = false;
                            dialogFont.drawText(graphics, text, 5, menuScroll, 0, true);
                        }
                    }
                    drawMessages(getText(0, 1016), getText(0, 1018));
                    if (!isKeyPressed(131072) && (!isKeyPressed(262144) || frameCounter != 5)) {
                        break;
                    }
                    dialogFont.layoutCached = false;
                    changeState(9);
                    playTrack(25, 1);
                    break;
                }
                default:
                    break;
            }
            if (menuOpen) {
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 80, 20);
                graphics.setColor(0xFFFFFF);
                long currentMillis = System.currentTimeMillis();
                long frameDelta = currentMillis - lastFrameTime;
                lastFrameTime = System.currentTimeMillis();
                if (frameDelta <= 0L) {
                    frameDelta = 1L;
                }
                long fps = 1000L / frameDelta;
                if (dialogFont != null) {
                    dialogFont.drawText(graphics, "FPS=" + fps, 0, 0, 20, true);
                } else {
                    graphics.drawString("FPS=" + fps, 0, 0, 20);
                }
            }
            if (menuClosing) {
                graphics.setClip(0, 0, 240, 297);
                graphics.setColor(0);
                graphics.fillRect(40, 0, 200, 20);
                graphics.setColor(0xFFFFFF);
                Runtime runtime = Runtime.getRuntime();
                if (dialogFont != null) {
                    dialogFont.drawText(graphics, "T=" + runtime.totalMemory() / 1024L + "K,F=" + runtime.freeMemory() / 1024L + "K", 40, 0, 20, true);
                } else {
                    graphics.drawString("T=" + runtime.totalMemory() / 1024L + "K,F=" + runtime.freeMemory() / 1024L + "K", 2 * 40, 0, 20);
                }
            }
            SoundManager.update();
            // Key-state bookkeeping for the next frame
            if (inputCursor != 0) {
                heldFrames = inputCursor;
                heldTicks = 0;
            }
            ++heldTicks;
            if (inputKey != frameKey) {
                inputValue = -1;
            }
            if (inputKey != 0) {
                ++inputValue;
            }
            inputKey = frameKey;
            inputCursor = inputLength;
            clickState = keysReleasedMask;
            inputLength = 0;
            keysReleasedMask = 0;
            return;
        }
        catch (Exception exception) {
            new StringBuffer().append("ERROR during paint : ").append(exception).toString();
        }
    }

}
