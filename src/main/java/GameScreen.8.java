import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

final class GameScreen extends GameBase implements Runnable {
  private static Sprite textFont;
  static Sprite dialogFont;
  public static Sprite[] sprites;
  public static Sprite[] altSpriteBank;
  private static GameState[] buttons = new GameState[2];
  private static boolean inMenu = false;
  private static javax.microedition.lcdui.Graphics graphics;
  public static GameState player2;
  public static GameState cursorEntity;
  public static int cameraSpeedFixed;
  public static boolean flagH;
  public static boolean flagI;
  public static boolean flagJ;
  public static int[] flags = new int[4];
  public static int cursorX = 0;
  public static int cursorY = 77;
  public static int cursorZ = 287;
  public static GameState stateEntity;
  public static boolean paused = false;
  public static int fontHeight;
  public static int difficulty2 = 0;
  private static String[] levelNames;
  private static String[] hints;
  public static int currentState;
  public static int selectedIndex;
  private static int dialogOffset;
  private static int fadeTarget;
  private static final int[][] enemySpawnTable;
  private static int[] enemyTypes;
  private static int lastEnemy;
  private static int keyCode;
  public static int focusEntity;
  private static int bulletCount;
  private static int panelHeight;
  private static int hintHeight;
  private static int firstVisible;
  private static short[] blockIds;
  private static int[] animLengths;
  static byte[] saveData;
  private static boolean hasSaveSlot;
  static int inputCursor;
  private static int inputLength;
  private static int frameKey;
  static int inputKey;
  private static int clickState;
  private static int keysReleasedMask;
  private static int heldFrames;
  private static int heldTicks;
  private static int[] choiceA;
  private static int[] choiceB;
  private static boolean choiceAFlag;
  private static boolean choiceBFlag;

  private static Sprite loadSprite(int id) {
    Sprite sprite = new Sprite();
    byte[] data;
    // An empty resource yields null rather than a half-loaded sprite.
    if ((data = readResource(id)).length == 0) {
      return null;
    } else {
      sprite.load(data, 0);
      // Ids 15, 29 and 43 get palette 1 copied into slot 2; id 56 gets palette 0 copied into slot
      // 1.
      if (id != 15 && id != 29 && id != 43) {
        if (id == 56) {
          sprite.copyPalette(0, 1);
        }
      } else {
        sprite.copyPalette(1, 2);
      }

      return sprite;
    }
  }

  public static Sprite getSprite(int id) {
    // Valid ids are 0 to 64; anything else returns null.
    if (id >= 65 || id < 0) {
      new StringBuffer().append("ERROR : sprite index [").append(id).append("] is out of range").toString();
      return null;
    } else {
      return sprites[id];
    }
  }

  private static void loadStringTables(int tableIndex) {
    try {
      openPack("/13");
      hints = null;
      byte[] data;
      // The hint table is replaced only on success; hints is cleared first so a failed read leaves
      // null, not stale text.
      hints = readStringArray(data = readResource(tableIndex));
      closePack();
    } catch (Exception ignored) {
    }

  }

  // Format: little-endian 16-bit count followed by that many UTF strings.
  private static String[] readStringArray(byte[] byteData) {
    // Returns null for null input or when the count cannot be read; otherwise an array that may be
    // only partly filled.
    String[] strings = null;
    if (byteData == null) {
      return null;
    } else {
      try {
        InputStream stream = new ByteArrayInputStream(byteData);
        DataInputStream dataInputStream;
        // The count is two bytes, low byte first, so bytes 0x03 0x00 give three strings. Any read
        // error is swallowed, leaving later slots null.
        int length = ((dataInputStream = new DataInputStream(stream)).read() & 255) + (dataInputStream.read() << 8);
        strings = new String[length];

        for (int i = 0; i < length; i++) {
          strings[i] = dataInputStream.readUTF();
        }

        dataInputStream.close();
        stream.close();
      } catch (Exception ignored) {
      }

      return strings;
    }
  }

  // Table 0 is addressed with ids starting at 1000.
  static String getText(int tableIndex, int stringIndex) {
    if (tableIndex == 0) {
      return stringIndex >= 1000 ? levelNames[stringIndex - 1000] : levelNames[stringIndex];
    } else {
      return hints[stringIndex];
    }
  }

  private static int putByte(byte[] out, int off, int value) {
    out[off++] = (byte) value;
    return off;
  }

  /**
   * Writes low byte first and returns the next free offset, so calls can be chained.
   */
  static int putShort(byte[] out, int off, short value) {
    out[off++] = (byte) value;
    out[off++] = (byte) (value >>> 8);
    return off;
  }

  /**
   * Little-endian like putShort; returns off + 4.
   */
  private static int putInt(byte[] out, int off, int value) {
    out[off++] = (byte) value;
    out[off++] = (byte) (value >>> 8);
    out[off++] = (byte) (value >>> 16);
    out[off++] = (byte) (value >>> 24);
    return off;
  }

  /**
   * The cast keeps the sign, so stored values of 32768 and above read back negative.
   */
  static short readShort(byte[] data, int off) {
    return (short) ((data[off++] & 255) | ((data[off] & 255) << 8));
  }

  private static int readInt(byte[] data, int off) {
    return (data[off++] & 255) | ((data[off++] & 255) << 8) | ((data[off++] & 255) << 16) | ((data[off] & 255) << 24);
  }

  private static void initMenu(int menuType) {
    selectedIndex = 0;
    currentState = menuType;
    // Starts from the full entry count; the cases below subtract entries that are hidden.
    dialogOffset = enemySpawnTable[menuType].length;
    bulletCount = 0;
    resetMenuState();
    switch (menuType) {
      case 0:
        lastEnemy = 1000;
        if (!isFlag14Set()) {
          --dialogOffset;
        }

        // Besides testing, this writes the variant's text id into main menu slot 3.
        if (!setLevelOption()) {
          --dialogOffset;
        }
        break;
      case 1:
        lastEnemy = 1070;
        break;
      case 2:
        lastEnemy = 1069;
        selectedIndex = 1;
        if (saveData[70] == 0) {
          --dialogOffset;
        }
        break;
      case 3:
        lastEnemy = -1;
        if (keyCode != -1) {
          short[] textMetrics;
          // Body text wraps to 155 pixels; its height plus padding is added to the panel height
          // below.
          short width = (textMetrics = dialogFont.wrapText(getText(0, keyCode), 155))[0];
          bulletCount = dialogFont.getTextHeight(width) + 8;
        }

        if (focusEntity != -1) {
          short[] textMetrics;
          short width = (textMetrics = dialogFont.wrapText(getText(0, focusEntity), 155))[0];
          bulletCount += dialogFont.getTextHeight(width) + 4;
        }
        break;
      case 4:
        lastEnemy = 1004;
        if (screenId == 14) {
          dialogOffset -= 2;
        } else if (!isFlag14OrFlag31Set()) {
          --dialogOffset;
        }
    }

    if (currentState == 0) {
      panelHeight = 150;
    } else {
      // Rows are 20 pixels in state 1 and 21 elsewhere, plus 4, e.g. 5 rows in state 1 give 104.
      // The main menu has a fixed 150 because it scrolls.
      panelHeight = currentState == 1 ? dialogOffset * 20 + 4 : dialogOffset * 21 + 4;
    }

    panelHeight += bulletCount;
    // The outer frame adds 37 pixels for the title bar and borders.
    hintHeight = 37 + panelHeight;
  }

  private static boolean isFlag14Set() {
    return saveData[14] > 0;
  }

  private static boolean isFlag14OrFlag31Set() {
    return saveData[14] > 0 || readShort(saveData, 31) > 0;
  }

  /**
   * Returns false for any variant other than 0 to 2, which hides main menu entry 3.
   */
  private static boolean setLevelOption() {
    switch (ScreenUtil.getVariant()) {
      case 0:
        enemySpawnTable[0][3] = 1032;
        break;
      case 1:
        enemySpawnTable[0][3] = 1033;
        break;
      case 2:
        enemySpawnTable[0][3] = 1034;
        break;
      default:
        return false;
    }

    return true;
  }

  // Maps a visible row of the main menu to its entry, skipping hidden entries.
  private static int adjustIndex(int stateType, int index) {
    if (stateType != 0) {
      return index;
    } else {
      if (index >= 0 && !isFlag14Set()) {
        ++index;
      }

      if (index >= 3 && !setLevelOption()) {
        ++index;
      }

      return index;
    }
  }

  private static void drawBackdrop() {
    if (inMenu) {
      graphics.setClip(0, 0, 240, 297);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 297);
      if (altSpriteBank[1] != null) {
        altSpriteBank[1].paintAnimFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
      }

      inMenu = false;
    }

  }

  private static void drawFramedPanel(int id, int y) {
    int x;
    // The frame is centred on id: inner width 163 plus two 6-pixel borders gives the 175 clip
    // width.
    int topOfCorners = (x = id - 81) - 6;
    int framedHeight = y - 6;
    graphics.setClip(topOfCorners, framedHeight, 175, hintHeight);
    // Corners are drawn from sprite frames 5 to 8, so the edge strips stop 6 pixels short of each
    // end.
    setTranslucentColor(-1879048193);
    fillTranslucentRect(graphics, x, framedHeight, 163, 6);
    fillTranslucentRect(graphics, x, framedHeight + hintHeight - 6, 163, 6);
    fillTranslucentRect(graphics, topOfCorners, y, 6, hintHeight - 12);
    fillTranslucentRect(graphics, x + 163, y, 6, hintHeight - 12);
    graphics.setColor(9408399);
    graphics.drawLine(x, framedHeight, x + 163, framedHeight);
    graphics.drawLine(x, framedHeight + hintHeight - 1, x + 163, framedHeight + hintHeight - 1);
    graphics.drawLine(topOfCorners, y, topOfCorners, framedHeight + hintHeight - 6);
    graphics.drawLine(topOfCorners + 175 - 1, y, topOfCorners + 175 - 1, framedHeight + hintHeight - 6);
    graphics.fillRect(x, y + 25, 163, panelHeight);
    altSpriteBank[2].paintFrame(graphics, 5, topOfCorners, framedHeight, 0, 0, 0);
    altSpriteBank[2].paintFrame(graphics, 7, topOfCorners, framedHeight + hintHeight - 6, 0, 0, 0);
    altSpriteBank[2].paintFrame(graphics, 6, x + 163, framedHeight, 0, 0, 0);
    altSpriteBank[2].paintFrame(graphics, 8, x + 163, framedHeight + hintHeight - 6, 0, 0, 0);
    graphics.setClip(0, 0, 240, 297);
  }

  public static void drawFrame(int x, int y, int width, int height) {
    setTranslucentColor(-1879048193);
    fillTranslucentRect(graphics, x + 6, y, width - 12, height);
    fillTranslucentRect(graphics, x, y + 6, 6, height - 12);
    fillTranslucentRect(graphics, x + width - 6, y + 6, 6, height - 12);
    graphics.setColor(9408399);
    graphics.drawLine(x + 6, y, x + width - 6, y);
    graphics.drawLine(x + 6, y + height - 1, x + width - 6, y + height - 1);
    graphics.drawLine(x, y + 6, x, y + height - 6);
    graphics.drawLine(x + width - 1, y + 6, x + width - 1, y + height - 6);
    altSpriteBank[2].paintFrame(graphics, 5, x, y, 0, 0, 0);
    altSpriteBank[2].paintFrame(graphics, 7, x, y + height - 6, 0, 0, 0);
    altSpriteBank[2].paintFrame(graphics, 6, x + width - 6, y, 0, 0, 0);
    altSpriteBank[2].paintFrame(graphics, 8, x + width - 6, y + height - 6, 0, 0, 0);
  }

  private static void drawMenu(int baseY, int startY) {
    // Setting inMenu makes the next drawBackdrop call repaint the full screen behind the menu.
    inMenu = true;
    drawFramedPanel(120, startY);
    altSpriteBank[2].paintFrame(graphics, 0, 120, startY, 0, 0, 0);
    if (lastEnemy != -1) {
      String title = getText(0, lastEnemy);
      textFont.setPalette(0);
      textFont.drawString(graphics, title, 125, startY + 6, 17, true);
      altSpriteBank[2].paintFrame(graphics, 1, 120 - (Sprite.textWidth >> 1) - 5, startY + 6, 0, 0, 0);
    }

    startY += 27;
    if (currentState == 3) {
      String entry;
      if (focusEntity != -1) {
        startY += 4;
        entry = getText(0, focusEntity);
        drawTextSprite(dialogFont, 1, entry, 120, startY, 163, bulletCount, 0, 17);
        // wrapInfo[0] holds the line count of the last wrap, so this advances past every wrapped
        // line.
        startY += Sprite.wrapInfo[0] * (Sprite.lineHeight + 1);
      }

      if (keyCode != -1) {
        startY += 4;
        entry = getText(0, keyCode);
        drawTextSprite(dialogFont, 1, entry, 120, startY, 163, bulletCount, 0, 17);
        startY += Sprite.wrapInfo[0] * (Sprite.lineHeight + 1);
        startY += 4;
      }
    }

    int iconId;
    if (currentState == 0) {
      startY += 10;
      sprites[13].paintAnimFrame(graphics, 40, frameCounter % sprites[13].getFrameCount(40), 120, startY - 3, 0, 0, 0);
      sprites[13].paintAnimFrame(graphics, 41, frameCounter % sprites[13].getFrameCount(41), 120, startY + 126 + 3, 0, 0, 0);
    }

    int entriesToShow;
    // The main menu shows a window of 6 rows starting at firstVisible; other menus show every row
    // from the top.
    if (currentState == 0) {
      entriesToShow = 6;
    } else {
      entriesToShow = dialogOffset;
      firstVisible = 0;
    }

    for (int i = firstVisible; i < firstVisible + entriesToShow; ++i) {
      if (selectedIndex != i || !buttons[1].isAnimationDone()) {
        altSpriteBank[2].paintFrame(graphics, 3, 120, startY, 0, 0, 0);
      }

      if (selectedIndex == i) {
        if (buttons[1].isAnimationDone()) {
          buttons[1].flags |= 64;
        }

        buttons[1].posX = 120;
        buttons[1].posY = startY;
        buttons[1].update(0, 0);
        buttons[1].draw();
        if (buttons[0].isAnimationDone()) {
          buttons[0].flags |= 64;
        }

        buttons[0].posX = 40;
        buttons[0].posY = startY + 5;
        buttons[0].update(0, 0);
        buttons[0].draw();
      }

      iconId = adjustIndex(currentState, i);
      int spriteIndex;
      // Selected rows use icon frames 18 rows further on, unselected ones 9; the main menu and the
      // last entry of state 1 override this.
      if (selectedIndex == i) {
        spriteIndex = i + 18;
      } else {
        spriteIndex = i + 9;
      }

      if (currentState == 0) {
        spriteIndex = selectedIndex == i ? enemyTypes[iconId] : enemyTypes[iconId] - 9;
      } else if (currentState == 1 && i == enemySpawnTable[1].length - 1) {
        spriteIndex = selectedIndex == i ? 24 : 15;
      }

      textFont.setPalette(selectedIndex == i ? 1 : 2);
      String content = getText(0, enemySpawnTable[currentState][iconId]);
      String separator = ": ";
      switch (enemySpawnTable[currentState][iconId]) {
        case 1032:
        case 1033:
        case 1034:
          // Variant entries blink a marker on odd frame ranges while no save slot is present.
          if (!hasSaveSlot && frameCounter % 10 > 5) {
            graphics.setClip(0, 0, 240, 297);
            sprites[13].paintAnimFrame(graphics, 34, 0, 208, startY, 0, 0, 0);
          }
          // falls through to use the same text palette
        case 1101:
          textFont.setPalette(3);
          break;
        case 1081:
          content = new StringBuffer().append(content).append(separator).append(getText(0, choiceAFlag ? choiceA[1] : choiceA[0])).toString();
          break;
        case 1082:
          content = new StringBuffer().append(content).append(separator).append(getText(0, choiceBFlag ? choiceB[1] : choiceB[0])).toString();
          break;
        case 1095:
          content = new StringBuffer().append(content).append(separator).append(getText(0, 1035 + difficulty2)).toString();
      }

      textFont.measureString(content, null);
      // Long entries scroll while selected and are cut short with "..." otherwise.
      if (selectedIndex == i) {
        if (Sprite.textWidth > 121) {
          // fadeTarget moves the text one pixel left per frame; after the whole width has passed
          // it restarts at -121 so the text slides back in from the right.
          if (++fadeTarget > Sprite.textWidth) {
            fadeTarget = -121;
          }
        } else {
          fadeTarget = 0;
        }
      } else if (Sprite.textWidth > 121) {
        // The cut falls at the last space before index 10; with no space at all it is 10
        // characters, e.g. "Very long option" becomes "Very long...".
        int cutIndex = content.indexOf(32);
        iconId = content.indexOf(32);
        int sliceEnd = cutIndex;
        if (cutIndex < 0) {
          sliceEnd = 10;
        }

        for (; iconId != -1 && iconId < 10; iconId = content.indexOf(32, iconId + 1)) {
          sliceEnd = iconId;
        }

        content = new StringBuffer().append(content.substring(0, sliceEnd)).append("...").toString();
      }

      altSpriteBank[2].paintFrame(graphics, spriteIndex, 66, startY + 2, 0, 0, 0);
      // The clip confines text to the 121-pixel column, which hides the scrolled overflow.
      graphics.setClip(80, startY, 121, 20);
      if (currentState == 3) {
        textFont.drawString(graphics, content, 120, startY + 3, 17, true);
      } else {
        Sprite font = textFont;
        javax.microedition.lcdui.Graphics graphics1 = graphics;
        if (selectedIndex == i) {
          iconId = fadeTarget;
        } else {
          iconId = 0;
        }

        font.drawString(graphics1, content, 80 - iconId, startY + 3, 0, true);
      }

      graphics.setClip(0, 0, 240, 297);
      startY += 21;
    }

    String subtitle = currentState == 2 ? getText(0, 1016) : getText(0, 1077);
    String details = currentState != 0 && currentState != 3 ? getText(0, 1017) : "";
    drawMessages(subtitle, details);
  }

  private static void navigateMenu(int itemCount) {
    if (itemCount > 0) {
      if (isKeyPressed(16388)) {
        // Adding itemCount - 1 steps back one with wraparound, e.g. index 0 of 5 goes to 4.
        selectedIndex = (selectedIndex += itemCount - 1) % itemCount;
        resetMenuState();
        if (!isTrackActive()) {
          playTrack(24, 1);
        }
      } else if (isKeyPressed(33024)) {
        selectedIndex = ++selectedIndex % itemCount;
        resetMenuState();
        if (!isTrackActive()) {
          playTrack(24, 1);
        }
      }

      // Keeps the selection inside the 6-row window; jumps cover wraparound to first or last
      // entry.
      if (currentState == 0) {
        if (selectedIndex == 0) {
          firstVisible = 0;
        } else if (selectedIndex == itemCount - 1) {
          firstVisible = selectedIndex - 6 + 1;
        }

        if (selectedIndex > firstVisible + 6 - 1) {
          ++firstVisible;
        }

        if (selectedIndex < firstVisible && selectedIndex > -1) {
          --firstVisible;
        }
      }

    }
  }

  private static void resetMenuState() {
    buttons[1].reset();
    buttons[0].reset();
    fadeTarget = 0;
  }

  // Scales the alpha of every palette colour except the magenta key colour.
  private static Sprite applyAlpha(Sprite sprite, int frameIndex, int alphaPercent, boolean preserveAlpha) {
    if (frameIndex >= 0 && frameIndex <= sprite.lastPalette) {
      for (int i = 0; i < sprite.palettes[frameIndex].length; ++i) {
        if ((sprite.palettes[frameIndex][i] & 16777215) != 16711935) {
          int alpha = 255;
          if (preserveAlpha) {
            // The shift sign-extends, which is why the value is masked to 8 bits next.
            alpha = sprite.palettes[frameIndex][i] >> 24;
          }

          // Example: full alpha at 50 percent gives 255 * 50 / 100 = 127.
          alpha = (alpha & 255) * alphaPercent / 100;
          int[] pixel = sprite.palettes[frameIndex];
          sprite.palettes[frameIndex][i] &= 16777215;
          pixel[i] |= (alpha & 255) << 24;
        }
      }

      return sprite;
    } else {
      return sprite;
    }
  }

  public static int indexOfKeyCode(int keyCode) {
    for (int i = 0; i < blockIds.length; ++i) {
      if (blockIds[i] == keyCode) {
        return i;
      }
    }

    // Returns -1 when the code is not in blockIds.
    return -1;
  }

  static int lookupWord(int index) {
    // Indices start at 100, so 100 reads entry 0.
    return animLengths[index - 100];
  }

  // Saves or loads the 512-byte save block kept in record 1.
  private static void persistState(boolean write) {
    try {
      RecordStore rs;
      if ((rs = RecordStore.openRecordStore("/ASC2", true)).getNumRecords() <= 0) {
        if (!write) {
          rs.closeRecordStore();
          return;
        }

        rs.addRecord(saveData, 0, 512);
      } else if (write) {
        rs.setRecord(1, saveData, 0, 512);
      } else {
        rs.getRecord(1, saveData, 0);
      }

      rs.closeRecordStore();
    } catch (Exception ignored) {
      new StringBuffer().append("ERROR during RecordStore ").append(write ? "save" : "load").toString();
    }
  }

  // Maps a device key code to its bit in the key masks.
  private static int keyToFlag(int keyCode) {
    switch (keyCode) {
      case -7:
        return 131072;
      case -6:
        return 262144;
      case -5:
        return 65536;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 32768;
      case -1:
        return 16384;
      case 35:
        return 1024;
      case 42:
        return 2048;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  protected final void keyPressed(int keyCode) {
    // inputLength only accumulates bits here; every key pressed so far is ORed into both masks.
    inputLength |= keyToFlag(keyCode);
    inputKey |= inputLength;
    frameKey |= inputLength;
  }

  protected final void keyReleased(int keyCode) {
    // Releases accumulate too, and each one clears every released bit from frameKey.
    keysReleasedMask |= keyToFlag(keyCode);
    frameKey &= ~keysReleasedMask;
  }

  public static boolean isKeyHeld(int keyFlag) {
    return (inputKey & keyFlag) != 0;
  }

  public static boolean isSoleKeyHeld(int keyFlag) {
    // Ignores its argument: true only when bit 1 is the only held bit.
    return (inputKey & 1) != 0 && (inputKey & ~1) == 0;
  }

  public static boolean isKeyPressed(int keyFlag) {
    return (inputCursor & keyFlag) != 0;
  }

  public static boolean isKeyReleasedAny(int keyFlag) {
    return (clickState & keyFlag) != 0;
  }

  public static boolean isKeyTapped(int keyFlag) {
    // A tap needs the key in this frame's mask, the mask equal to heldFrames and fewer than 5 hold
    // ticks.
    return (inputCursor & keyFlag) != 0 && inputCursor == heldFrames && heldTicks < 5;
  }

  public static boolean hasAnyKey() {
    return inputCursor != 0;
  }
}
