import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameBase implements Runnable {
    static Sprite dialogFont;
    public static Sprite[] sprites;
    public static Sprite[] altSpriteBank;
    private static boolean inMenu = false;
    private static Graphics graphics;
    public static GameState player2;
    public static GameState hud;
    public static GameState nearbyTarget;
    public static int cameraX2;
    public static int cameraY3;
    public static int cameraY4;
    public static int scrollY;
    public static int difficulty = 2;
    private static int focusX;
    public static int cursorZ = 287;
    public static int levelIndex;
    public static int fontHeight;
    public static boolean hasHint;
    public static boolean fadingIn = false;
    private static boolean autoRepeat = false;
    private static int scrollOffset = 0;
    private static boolean confirmed = false;
    public static int currentState;
    public static int selectedIndex;
    private static int keyCode;
    static byte[] saveData;
    static int inputCursor;
    private static int inputLength;
    private static int frameKey;
    static int inputKey;
    private static int clickState;
    private static int keysReleasedMask;
    private static int charTimer;
    private static int fadeCounter;
    private static boolean choiceAFlag;
    private static boolean choiceBFlag;
    private static int lastEvent;
    static int idleCounter;
    static int lastTrack;
    private static int currentTrack;
    private static boolean[] soundActive;
    public static int combatMode;
    public static int hudTop;
    public static int hudRight;
    private static String[] hintTexts;
    private static int[] hintTimers;
    private static int hintCount;
    public static int fadeLevel;
    private static int fadeStep;
    private static boolean isPaused;
    private static int fontIndex;
    private static int imageQuality;
    private static int counter;

    public static boolean isIdle() {
        return inputCursor != 0
                && (inputCursor & 0x20000) == 0 && (inputCursor & 0x40000) == 0;
    }

    public static void clearInputState() {
        inputKey = frameKey = 0;
        clickState = inputCursor = 0;
        keysReleasedMask = inputLength = 0;
    }

    public static void releaseKeys(int keyMask) {
        inputKey &= ~keyMask;
        inputCursor &= ~keyMask;
    }

    private static void drawTextSimple(Sprite sprite, int index, String text, int x, int clipTop, int textLine,
            int clipHeight, int pad, int gap) {
        // Always passes x=120, pad 0, gap 1 and wrapped=true to drawScrollingText; the x, pad and
        // gap arguments given here are not used.
        drawScrollingText(sprite, index, text, 120, clipTop, textLine, clipHeight, 0, 1, true);
    }

    private static void drawScrollingText(Sprite sprite, int index, String text, int x, int clipTop,
            int textLine, int clipHeight, int pad, int gap,
            boolean wrapped) {
        int textLength;
        short[] lineBreaks = null;
        // Keys in mask 33024 step the scroll speed down toward -5 (upward scroll); keys in 16388
        // step it up, skipping 0 so the text never stalls.
        if (isKeyPressed(33024)) {
            if (--fadeCounter < -5) {
                fadeCounter = -5;
            }
        } else if (isKeyPressed(16388)) {
            if (++fadeCounter == 0) {
                ++fadeCounter;
            }
            // Forward scrolling is capped at 2 only before confirmation and off screen 24;
            // otherwise the speed is held at -1 or lower.
            if (!confirmed && GameBase.screenId != 24) {
                if (fadeCounter > 2) {
                    fadeCounter = 2;
                }
            } else if (fadeCounter > -1) {
                fadeCounter = -1;
            }
        }
        // A zero speed would freeze charTimer, so it is forced back to the default upward scroll
        // of -1.
        if (fadeCounter == 0) {
            fadeCounter = -1;
        }
        // With wrapping, textLength is the height of the laid-out block from its first layout
        // entry; without it, the single-line width left in Sprite.lastWidth.
        if (wrapped) {
            textLength = sprite.getTextHeight((lineBreaks = sprite.layoutText(text, textLine))[0]);
        } else {
            sprite.measureText(text, null);
            textLength = Sprite.lastWidth;
        }
        if (GameBase.screenId == 24) {
            // On screen 24 scrolling stops once the text's bottom reaches y=198 (charTimer < 198 -
            // textLength); scrollOffset is then raised to at least 30.
            if (scrollOffset < 30 && charTimer < -textLength + 198) {
                scrollOffset = 30;
            }
        } else if (charTimer < clipTop - textLength) {
            // the text has scrolled out of view
            if (confirmed) {
                // Byte 70 of saveData marks that this text was seen once: the first time it is
                // set, saved and state 1 follows; later passes go to state 25.
                if (saveData[70] != 0) {
                    GameScreen.changeState(25);
                } else {
                    GameScreen.putByte(saveData, 70, 1);
                    GameScreen.persistState(true);
                    GameScreen.changeState(1);
                }
                // Returning here skips drawing on the frame the state changes.
                scrollOffset = 255;
                return;
            }
            // Restarts the scroll just below the 297 start line so unconfirmed text loops.
            charTimer = 297;
        } else if (fadeCounter > 0 && charTimer >= clipHeight) {
            fadeCounter = -1;
        }
        // On screen 24 charTimer is frozen once the stop position is reached.
        if (GameBase.screenId != 24 || charTimer >= -textLength + 198) {
            charTimer += fadeCounter;
        }
        // The clip rectangle keeps lines outside clipTop..clipTop+clipHeight on the 240-wide
        // screen from drawing.
        graphics.setClip(0, clipTop, 240, clipHeight);
        sprite.setPalette(index);
        if (wrapped && lineBreaks != null) {
            sprite.drawLines(graphics, text, lineBreaks, x, charTimer, pad, 200, gap, -1);
            return;
        }
        sprite.drawString(graphics, text, x, charTimer, gap, true);
    }

    private static void loadResources() {
        try {
            GameBase.loadPack("/0");
            SoundManager.init(29);
            GameBase.openArchive("/16");
            soundActive = null;
            // One flag per sound slot; an empty archive entry leaves its slot false so playTrack
            // skips it.
            soundActive = new boolean[29];
            for (int i = 0; i < 29; ++i) {
                byte[] data;
                if ((data = GameBase.readEntry(i)).length <= 0) {
                    soundActive[i] = false;
                    continue;
                }
                soundActive[i] = true;
                SoundManager.load(data, GameBase.keyData, i, true);
            }
            GameBase.closeArchive();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public static void playTrack(int trackId, int volume) {
        int track;
        // Some ids share audio: 13 plays 11, 1 and 9 play 2, 21 and 22 play 26.
        switch (track = trackId) {
            case 13: {
                track = 11;
                break;
            }
            case 1:
            case 9: {
                track = 2;
                break;
            }
            case 21:
            case 22: {
                track = 26;
            }
        }
        // Ids outside 0..28 are dropped before indexing soundActive.
        if (track < 0 || track >= 29) return;
        {
            if (!soundActive[track]) return;
            // Tracks below 10 need choiceAFlag and tracks 10 and above need choiceBFlag; each flag
            // gates one group.
            if (!choiceAFlag && track < 10) {
                return;
            }
            if (!choiceBFlag && track >= 10) {
                return;
            }
            // A low track replaces a playing high track on channel 0 by stopping all sound first.
            if (currentTrack >= 10 && track < 10 && hasActiveTrack(0)) {
                SoundManager.stopAll();
            }
            // A high track does not cut in over a playing low track; only low tracks are kept in
            // lastTrack for resume.
            if (currentTrack >= 10 || track < 10 || !hasActiveTrack(0)) {
                int mode;
                if (track < 10) {
                    lastTrack = track;
                }
                currentTrack = track;
                mode = 0;
                // Mode 1 is passed for tracks 10 and above, mode 0 below.
                if (track >= 10) {
                    mode = 1;
                }
                SoundManager.play(0, track, volume, 100, mode);
                return;
            }
        }
    }

    public static void playTrackNow(int trackId) {
        GameScreen.playTrack(trackId, 1);
    }

    private static void stopTrack(int trackId) {
        lastTrack = -1;
        currentTrack = -1;
        SoundManager.stop(0);
    }

    public static void stopAllTracks() {
        lastTrack = -1;
        currentTrack = -1;
        SoundManager.stopAll();
    }

    static boolean hasActiveTrack(int channel) {
        if (!choiceBFlag) {
            return GameScreen.isTrackActive();
        }
        if (!choiceAFlag) {
            return GameScreen.isAudioAvailable();
        }
        return false;
    }

    private static boolean isTrackActive() {
        try {
            return SoundManager.isPlaying(0);
        } catch (Exception exception) {
            return false;
        }
    }

    static boolean isAudioAvailable() {
        try {
            return SoundManager.isPlaying(0);
        } catch (Exception exception) {
            return false;
        }
    }

    public static boolean wrapText(int mode, int textId, int first, int last) {
        int lastLine;
        if (first == -1) {
            return false;
        }
        combatMode = mode;
        // Modes 0, 4, 5 and 7 split one text; the others split each text from first to last, with
        // hudRight growing by the extra wrapped lines.
        if (mode == 0 || mode == 4 || mode == 5 || mode == 7) {
            hudRight = GameScreen.splitLines(GameScreen.getText(textId, first), 0, false, mode) + 1;
        } else {
            if (last < first) {
                last = first;
            }
            hudRight = last - first + 1;
            int line = 0;
            while (line < hudRight) {
                lastLine = GameScreen.splitLines(GameScreen.getText(textId, first + line), line, mode != 6, mode);
                hudRight += lastLine - line;
                line = lastLine + 1;
            }
            hudTop = 0;
        }
        return true;
    }

    private static int splitLines(String text, int index, boolean flag, int mode) {
        int maxWidth = 230;
        int lineCount = 0;
        short start = 0;
        if (flag) {
            if (mode != 9) {
                // The first character is a digit read as the line's timer; values 1..3 narrow the
                // wrap width from 230 to 135.
                hintTimers[index] = text.charAt(0) - 48;
            }
            if (hintTimers[index] >= 1 && hintTimers[index] <= 3) {
                maxWidth = 135;
            }
        }
        short[] offsets = dialogFont.layoutText(text, maxWidth);
        int remaining = offsets[0];
        // Layout data holds three shorts per line after a leading count, so each step past 3 is
        // one more break; end is read from that line's triple.
        while (remaining > 3) {
            ++lineCount;
            short end = offsets[-1 + (lineCount << 1) * 3];
            hintTexts[index + lineCount - 1] = text.substring(start, end);
            if (flag && lineCount > 1) {
                // Continuation lines inherit the timer of the text's first line.
                hintTimers[index + lineCount - 1] = hintTimers[index];
            }
            start = end;
            remaining -= 3;
        }
        hintTexts[index + lineCount] = text.substring(start);
        if (flag && lineCount > 0) {
            hintTimers[index + lineCount] = hintTimers[index];
        }
        // Returns the index of the last line written, so callers continue at the next slot.
        return index + lineCount;
    }

    public static boolean showMessage(int timer, int line, int count) {
        hintCount = count;
        if (timer > 0) {
            // A non-positive timer is stored as -1; mode 9 keeps this value instead of reading a
            // digit.
            hintTimers[0] = timer;
        } else {
            hintTimers[0] = -1;
        }
        if (!wrapText(9, 1 + levelIndex, line, line)) {
            return false;
        }
        return true;
    }

    private static void drawFrame(int frame, int y) {
        GameScreen.sprites[42].drawFrame(graphics, 0, 0, 0, y, 0, 0, 0);
        GameScreen.sprites[42].drawFrame(graphics, 1, 0, 0, y, 0, 0, 0);
        if (combatMode != 8) {
            GameScreen.sprites[13].drawFrame(graphics, 41,
                    frameCounter % GameScreen.sprites[13].getFrameCount(41), 230,
                    y + 62 - 10, 0, 0, 0);
        }
    }


    public static void fadeIn(int unused) {
        fadingIn = true;
        autoRepeat = false;
        fadeLevel = 0;
        fadeStep = 16;
    }


    public static void fadeOut(int unused) {
        autoRepeat = true;
        fadingIn = false;
        fadeLevel = 255;
        fadeStep = 16;
    }

    protected final void onResume() {
        if (isPaused) {
            try {
                isPaused = false;
                // After a pause in state 3 the selection is reset per keyCode, giving 0 only on
                // screens 12 and 13 for 1025.
                if (currentState == 3) {
                    switch (keyCode) {
                        case 1025: {
                            if (GameBase.screenId == 12
                                    || GameBase.screenId == 13) {
                                selectedIndex = 0;
                                break;
                            }
                            selectedIndex = 1;
                            break;
                        }
                        case 1013:
                        case 1019:
                        case 1067:
                        case 1071: {
                            selectedIndex = 1;
                            break;
                        }
                    }
                } else if (GameBase.screenId == 8) {
                    if (player2 != null && player2.flags != null
                            && player2.flags[6]) {
                        player2.resume();
                    } else if (GameScreen.isFieldClear()) {
                        GameScreen.changeState(14);
                    }
                } else if (GameBase.screenId == 14) {
                    selectedIndex = 0;
                } else if (GameBase.screenId == 21 && combatMode == 8) {
                    GameScreen.changeState(14);
                }
                // restart the music that was playing when the game was paused
                if (GameBase.screenId != 14) {
                    // Track 1 is resumed with volume 0 and all others with 1; -1 means nothing to
                    // resume.
                    if (idleCounter == 1) {
                        GameScreen.playTrack(idleCounter, 0);
                    } else if (idleCounter != -1) {
                        GameScreen.playTrack(idleCounter, 1);
                    }
                } else if (idleCounter != -1) {
                    // On screen 14 the track is kept in lastEvent rather than restarted at once.
                    lastEvent = idleCounter;
                }
                inMenu = true;
            } catch (Exception exception) {
            }
            // Keys held across the pause are dropped so they do not fire on resume.
            GameScreen.clearInputState();
        }
        super.onResume();
    }

    protected final void onPause() {
        if (!isPaused) {
            isPaused = true;
            GameScreen.clearInputState();
            if (GameBase.screenId == 8 && player2 != null
                    && player2.flags != null && player2.flags[6]) {
                player2.pause();
            }
            // Only a playing low track is remembered for resume, taken from lastTrack.
            if (GameScreen.isAudioAvailable() && currentTrack < 10) {
                idleCounter = lastTrack;
            } else {
                idleCounter = -1;
            }
            GameScreen.stopAllTracks();
        }
        super.onPause();
    }

    private static void initSounds() {
        counter = 0;
        fontIndex = 0;
        // Cache slots are numbered in order: fontIndex 0 gets limit 100, imageQuality 1 gets limit
        // 500.
        imageQuality = ++counter;
        Sprite.initCache(++counter);
        Sprite.setCacheLimit(fontIndex, 100);
        Sprite.setCacheLimit(imageQuality, 500);
    }

}
