import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameBase implements Runnable {

    static Sprite activeSprite;
    private static Sprite bottomTileset;
    private static Sprite tileset02;
    private static Sprite altTileSet;
    public static Sprite[] sprites;
    public static Sprite[] altSpriteBank;
    private static Graphics graphics;
    public static GameState player2;
    public static GameState cursorEntity;
    private static int pageIndex;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    public static int cameraSpeedFixed;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static boolean flagH;
    public static int[] bounds = new int[4];
    public static int lives = 2;
    public static GameState boss;
    public static int combatMode = 0;
    public static int levelIndex;
    private static boolean isExitSequence = false;
    public static int[] stats = new int[6];
    public static int score = 0;
    private static boolean isLevelLoaded = false;
    public static int bonus;
    private static GameState checkpoint;
    public static byte baseAlpha = 40;
    public static byte hudBottom = 40;
    private static byte copyCount = 40;
    private static byte repaintCount = 40;
    private static int copyArray = 0;
    public static int idleTicks = 0;
    public static String levelName;
    public static GameState focusEntity;
    public static int menuIndex = 0;
    public static GameState selectedEntity = null;
    public static int flashTimer = 0;
    public static int nextState;
    public static int exitIndex = -1;
    public static int gold;
    private static int repaintFlags;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int[][] gridCells;
    private static boolean backReady;
    public static GameConstants player;
    public static GameState focusActor;
    public static boolean unrecognizedByte = false;
    public static int MAX_ENTITYS = 1000;
    public static GameState[] actors = new GameState[MAX_ENTITYS];
    public static int entityCount;
    public static GameState[] drawOrder = new GameState[MAX_ENTITYS];
    private static int entityVersion = 0;
    // 21 bytes of saved state per entity
    public static byte[] entityData = new byte[MAX_ENTITYS * 21];
    public static byte[] actorSlots = new byte[MAX_ENTITYS];
    private static String[] mapPaths = { "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12" };
    private static String[] resourcePathsB = {
        "/4","/5","/6","/7","/8","/9","/10","/11","/12"
    };
    final static int[] stageModes = {
        4,3,4,4,4,3,4,4,4
    };
    public static final int[] keyMap;
    public static final int[] modeFlags;
    private static byte[] tileCodes;
    private static byte[] levelScript;
    private static int[] neededSprites;
    public static int mapWidth;
    public static int cameraY2;
    public static int cameraWidth;
    public static int cameraHeight;
    private static byte[] bottomMapTiles;
    private static byte[] bottomMapFlags;
    private static byte[] layer2;
    private static byte[] layer3;
    private static byte[] mapColorIndex;
    private static byte[] mapSeeds;
    private static byte[] mapExtras;
    private static int mapWidth2;
    public static int mapHeight;
    private static int layerWidth;
    public static byte[][][] levelTiles;
    private static short[] blockIds;
    public static int[][] blockOffsets;
    static byte[] saveData;
    static int idleCounter;
    static int frameCount;
    public static int textIndex;
    public static int menuSelection;
    private static int imageQuality;

    /**
     * Builds every entity from levelScript, a sequence of records each holding a slot count and
     * then that many 16-bit slots. With restore set, each persistable entity's fields are
     * overwritten from entityData; otherwise its initial state is written there.
     */
    private static void parseEntities(boolean restore) {
        try {
            short[] slots = new short[25];
            int scriptPos = 0;
            // The registry is rebuilt at the end of parsing, so lookups made during parsing must
            // not depend on it.
            GameState.clearRegistry();

            if (!restore) {
                for (int i = 0; i < MAX_ENTITYS; i++) {
                    actorSlots[i] = 0;
                }
            }

            int entityCnt = 0;
            while (scriptPos < levelScript.length) {
                int slotNum = levelScript[scriptPos++];
                for (int i = 0; i < slotNum; i++) {
                    // Each slot is a 16-bit little-endian value: the low byte is masked to 0..255,
                    // the high byte keeps its sign, so for example bytes 0x34, 0xFF give 0xFF34
                    // read as -204. At most 25 slots fit, so a record with a count above 25 throws
                    // and ends parsing.
                    slots[i] = (short) ((levelScript[scriptPos++] & 0xFF) + (levelScript[scriptPos++] << 8));
                }
                GameState entity;
                // Slot 0 holds the record type. Types 0 and 25 build the player class, and type 55
                // is an event that goes to EventTable and never becomes an actor.
                if (slots[0] == 0 || slots[0] == 25) {
                    entity = new GameConstants(slots);
                } else if (slots[0] == 55) {
                    EventTable.add(slots);
                    continue;
                } else {
                    entity = new GameState(slots);
                }
                // Types 0, 25 and 70 take no save record, so entityCnt counts only the persistable
                // entities. Changing this set shifts every record offset in entityData.
                if (entity.type != 0 && entity.type != 25 && entity.type != 70) {
                    entity.index = entityCnt++;

                    // The 21-byte record layout: state (0), stateTime (2), x (4), y (6), flags
                    // (8), statusFlags (12), active byte (16), counter (17). The write in
                    // saveActor and the reads here must agree on it.
                    if (restore) {
                        // A saved record whose first byte is -99 marks an entity that is not
                        // restored. The entity is skipped entirely, so it is never initialised or
                        // added to the actor list.
                        if (entityData[(entityCnt - 1) * 21] == -99) {
                            continue;
                        }
                        // Type 60 with params[4] equal to 2 keeps the values from the script
                        // instead of the saved ones. It still counts toward the index, so later
                        // records stay aligned.
                        if (entity.type != 60 || entity.params[4] != 2) {
                            int readIdx = entityCnt - 1;
                            entity.state = readShort(entityData, readIdx * 21);

                            if(entity.type == 27 && entity.state == 5){
                                entity.state=4;
                            }

                            entity.stateTime = readShort(entityData, readIdx * 21 + 2);
                            entity.x = readShort(entityData, readIdx * 21 + 4);
                            entity.y = readShort(entityData, readIdx * 21 + 6);
                            entity.flags = readInt(entityData, readIdx * 21 + 8);
                            entity.statusFlags = readInt(entityData, readIdx * 21 + 12);
                            entity.active = entityData[readIdx * 21 + 16] == 1;
                            entity.counter = readInt(entityData, readIdx * 21 + 17);
                            if (entity.type == 11 && (entity.statusFlags & 0x20) == 0 && entity.params != null && (entity.params[5] > 0 || entity.params[6] > 0)) {
                                entity.state = 3;
                                entity.stateTime = 0;
                            }
                            if (entity.type == 69 || entity.type == 11 || entity.type == 73) {
                                entity.restoreState();
                            }
                        }
                    } else {
                        saveActor(entity, entityCnt - 1);
                    }
                }
                entity.init(slots);
                if (entity.type != 0 && entity.type != 25) {
                    addActor(entity);
                    // addActor appends at entityCount - 1. The actor's index is reset to its
                    // save-record number, so the two numberings stay linked.
                    actors[entityCount - 1].index = entityCnt - 1;
                } else if (player == null) {
                    player = (GameConstants) entity;
                }
            }
            clearInputState();
            GameState.buildRegistry();
        } catch (Exception ex) {}
    }

    // ═══════════════════════════════════════════
    // Level Unloading
    // ═══════════════════════════════════════════

    private static void unloadLevel() {
        for (int i = 0; i < entityCount; i++) {
            if (actors[i] != null) {
                actors[i].dispose();
                actors[i] = null;
            }
        }
        entityCount = 0;
        entityVersion = 0;
        player = null;
        clearBounds();
        levelName = null;
    }

    // ═══════════════════════════════════════════
    // Progressive Level Loading
    // ═══════════════════════════════════════════

    private static boolean buildLoadStep(int step) {
        try {
            GameState.dirty = true;
            sprites[18] = null;
            sprites[19] = null;
            sprites[20] = null;
            if (altSpriteBank[0] != null) {
                altSpriteBank[0] = null;
            }
            switch (step) {
            case 1:
                isLevelLoaded = false;
                copyArray = readShort(saveData, 31);
                copyCount = (byte) readShort(saveData, 43);
                if (copyCount <= 0) {
                    copyCount = 40;
                }
                idleTicks = copyArray;
                baseAlpha = copyCount;
                if (pageIndex != 19) {
                    loadStringTables(1 + levelIndex);
                }
                return false;
            case 2:
                if (backBuffer == null) {
                    backBuffer = Image.createImage(260, 320);
                    if (stageModes[levelIndex] == 3) {
                        gridCells = new int[13][16];
                    }
                }
                if (backGraphics == null) {
                    backGraphics = backBuffer.getGraphics();
                }
                backReady = true;
                return false;
            case 3:
                loadLevelAssets(levelIndex);
                return false;
            default:
                // Steps 4 to 7 load and prepare the tilesets. The pack "/14" opened in sub-step 0
                // is closed in sub-step 1, so these steps must run in order.
                if (step < 8) {
                    int sub = step - 4;
                    if (stageModes[levelIndex] == 2) {
                        switch (sub) {
                        case 0:
                            GameBase.openPack("/14");
                            bottomTileset = loadSprite(tileCodes[levelIndex << 2]);
                            tileset02 = loadSprite(tileCodes[(levelIndex << 2) + 1]);
                            backReady = true;
                            GameBase.closePack();
                            bottomTileset.setFrame(0);
                            bottomTileset.prepareRegion(0, 0, -1, -1);
                            tileset02.setFrame(0);
                            tileset02.prepareRegion(0, 0, -1, -1);
                            tileset02.commit();
                            break;
                        default:
                            break;
                        }
                    } else {
                        switch (sub) {
                        case 0:
                            GameBase.openPack("/14");
                            // Mode 3 returns here with the pack still open. Sub-step 1 then loads
                            // tileset02 and closes it.
                            if (stageModes[levelIndex] == 3) {
                                return false;
                            }
                            bottomTileset = loadSprite(tileCodes[levelIndex << 2]);
                            if (stageModes[levelIndex] == 4) {
                                // Tile code entries come in groups of 4 per level: base,
                                // tileset02, alternate. An alternate code equal to the base code
                                // means no separate alternate set is loaded.
                                if (tileCodes[(levelIndex << 2) + 2] != tileCodes[levelIndex << 2]) {
                                    altTileSet = loadSprite(tileCodes[(levelIndex << 2) + 2]);
                                } else {
                                    altTileSet = null;
                                }
                            }
                            break;
                        case 1:
                            tileset02 = loadSprite(tileCodes[(levelIndex << 2) + 1]);
                            backReady = true;
                            GameBase.closePack();
                            break;
                        case 2:
                            if (stageModes[levelIndex] == 3) {
                                return false;
                            }
                            bottomTileset.setFrame(0);
                            bottomTileset.prepareRegion(0, 0, -1, -1);
                            bottomTileset.commit();
                            if (stageModes[levelIndex] == 4 && altTileSet != null) {
                                altTileSet.setFrame(0);
                                altTileSet.prepareRegion(0, 0, -1, -1);
                                altTileSet.commit();
                            }
                            break;
                        case 3:
                            tileset02.setFrame(0);
                            tileset02.prepareRegion(0, 0, -1, -1);
                            tileset02.commit();
                            break;
                        }
                    }
                    System.gc();
                    return false;
                } else if (step == 8)
                {
                    GameBase.setViewArea(0, 0, 240, 297);
                    graphics.setClip(-1, -1, 1, 1);

                    GameBase.loadResourceGroup(4, false);

                    int level = levelIndex;

                    GameBase.openPack(mapPaths[level]);

                    byte[] data = GameBase.readEntry(0);
                    byte[] targetMe02Data = GameBase.readEntry(7);
                    GameBase.closePack();

                    levelScript = data;

                    // Byte 0 of entry 7 is the library count, so reading begins at offset 1. Each
                    // library has a 2-byte id, a 1-byte block count and 2 skipped bytes, then its
                    // blocks.
                    int readPos = 0;
                    readPos++;
                    int libCount = targetMe02Data[0];
                    levelTiles = new byte[libCount][][];
                    blockIds = new short[libCount];
                    blockOffsets = new int[libCount][];
                    for (int j = 0; j < libCount; j++) {
                        int libId = (targetMe02Data[readPos] & 0xFF)
                                | ((targetMe02Data[readPos + 1] & 0xFF) << 8);
                        blockIds[j] = (short) libId;
                        readPos += 2;
                        byte blockCount = targetMe02Data[readPos++];

                        readPos += 2;
                        levelTiles[j] = new byte[blockCount][];
                        blockOffsets[j] = new int[blockCount];
                        for (int k = 0; k < blockCount; k++) {
                            // Skip over the block's commands to find its length
                            int blockStart = readPos;
                            int blockId = targetMe02Data[readPos++] & 0xFF;
                            readPos++;

                            switch (blockId) {
                            default:
                                break;
                            case 2:
                                readPos += 2;
                                break;
                            case 3:
                                readPos += 2;
                                break;
                            }
                            int rectGroupCount = (short) ((targetMe02Data[readPos] & 0xFF)
                                    | ((targetMe02Data[readPos + 1] & 0xFF) << 8));
                            readPos += 2;
                            int parse2Pos = readPos;
                            for (int m = 0; m < rectGroupCount; m++) {
                                readPos += 2;
                                int bodyLen = targetMe02Data[readPos++];
                                for (int bp = 0; bp < bodyLen; bp++) {
                                    byte cmd = targetMe02Data[readPos++];
                                    if (cmd >= 100) {
                                        readPos += GameScreen.lookupWord(cmd);
                                    } else
                                        switch (cmd) {
                                        case 21:
                                        case 25:
                                        case 41:
                                            readPos += 4;
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Codes 34 to 36 carry a 2-byte header plus 1 to 3
                                            // words; for example, 36 gives (36-34)%3+1 = 3 words,
                                            // which is 2+6 bytes. Codes 37 to 39 carry only the 1
                                            // to 3 words.
                                            int count3 = (cmd - 34) % 3 + 1;
                                            readPos += 2;
                                            readPos += count3 << 1;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            readPos += (cmd - 34) % 3 + 1 << 1;
                                            break;
                                        case 22:
                                        case 42:
                                        case 32:
                                            readPos += 2;
                                            break;
                                        case 11:
                                        case 12:
                                        case 31:
                                            readPos += 4;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            readPos += 4;
                                            break;
                                        case 13:
                                            readPos += 5;
                                            break;
                                        }
                                }
                            }
                            int blockBytes = readPos - blockStart;
                            // Each block is stored with two extra trailing bytes. They hold the
                            // little-endian offset from the block start to its first rectangle
                            // group.
                            levelTiles[j][k] = new byte[blockBytes + 2];
                            blockOffsets[j][k] = parse2Pos - blockStart;
                            System.arraycopy(targetMe02Data, blockStart, levelTiles[j][k], 0, blockBytes);
                            levelTiles[j][k][blockBytes] = (byte) blockOffsets[j][k];
                            levelTiles[j][k][blockBytes + 1] = (byte) (blockOffsets[j][k] >> 8);
                        }
                    }
                    return false;
                } else if (step == 9) {
                    GameBase.openPack("/3");
                    // Step 9 marks which of the 65 sprite banks this level uses. Steps 10 to 74
                    // then load bank step-10, so bank ids and step numbers are tied.
                    for (int i = 0; i < 65; i++) {
                        neededSprites[i] = 0;
                    }
                    short[] slots = new short[25];

                    for (int scriptPos = 0; scriptPos < levelScript.length;) {
                        byte slotNum = levelScript[scriptPos++];
                        for (int i = 0; i < slotNum; i++) {
                            slots[i] = (short) ((levelScript[scriptPos++] & 0xFF) + (levelScript[scriptPos++] << 8));
                        }

                        // Type 0x43 chooses its sprite through modeFlags indexed by slot 7; other
                        // types map through keyMap, where -1 means no sprite.
                        if (slots[0] == 0x43) {
                            neededSprites[modeFlags[slots[7]]] = 1;
                        } else if (slots[0] < keyMap.length && keyMap[slots[0]] != -1) {
                            neededSprites[keyMap[slots[0]]] = 1;
                        }
                    }
                    neededSprites[62] = 1;
                    neededSprites[64] = 1;
                    neededSprites[6] = 1;
                    neededSprites[11] = 1;
                    if (stageModes[levelIndex] == 3) {
                        neededSprites[15] = 1;
                        neededSprites[29] = 1;
                        neededSprites[43] = 1;
                        neededSprites[17] = 1;
                    }
                    neededSprites[56] = 1;

                    neededSprites[45] = 1;
                    neededSprites[49] = 1;
                    neededSprites[52] = 1;
                    // Bank 46 is always excluded, even if a script record requested it.
                    neededSprites[46] = 0;
                    return false;
                } else if (step < 75) {
                    int id = step - 10;
                    if (neededSprites[id] == 1) {
                        sprites[id] = loadSprite(id);
                        sprites[id].setQuality(GameScreen.imageQuality);
                    }
                    return false;
                } else if (step == 75) {

                    if (stageModes[levelIndex] != 3) {
                        if (sprites[6] == null) {
                            sprites[6] = loadSprite(6);
                        }

                        sprites[6].setQuality(GameScreen.imageQuality);

                        if (sprites[11] == null) {
                            sprites[11] = loadSprite(11);
                        }
                        sprites[11].setQuality(GameScreen.imageQuality);
                    }

                    if (sprites[10] == null) {
                        sprites[10] = loadSprite(10);
                    }
                    if (sprites[42] == null) {
                        sprites[42] = loadSprite(42);
                        // sprites[42] is kept across levels by freeLevelMemory, so it is loaded
                        // and interpolated only once.
                        sprites[42] = interpolate(sprites[42], 1, 80, false);
                        sprites[42].setQuality(GameScreen.imageQuality);
                    }

                    if (stageModes[levelIndex] == 3) {
                        if (sprites[15] == null) {
                            sprites[15] = loadSprite(15);
                        }
                        sprites[15].setQuality(GameScreen.imageQuality);

                        if (sprites[29] == null) {
                            sprites[29] = loadSprite(29);
                        }
                        sprites[29].setQuality(GameScreen.imageQuality);

                        if (sprites[43] == null) {
                            sprites[43] = loadSprite(43);
                        }
                        sprites[43].setQuality(GameScreen.imageQuality);

                        if (sprites[17] == null) {
                            sprites[17] = loadSprite(17);
                            sprites[17].setQuality(GameScreen.imageQuality);
                        }
                    }
                    return false;
                } else if (step == 76) {
                    if (sprites[3] == null) {
                        sprites[3] = loadSprite(3);
                    }

                    sprites[3].setQuality(imageQuality);
                    return false;
                } else if (step == 77) {
                    if (sprites[14] != null) {
                        sprites[14].setQuality(GameScreen.imageQuality);
                    }
                    return false;
                }
                else if (step == 78) {

                    if (sprites[45] == null) {
                        sprites[45] = loadSprite(45);
                        interpolate(sprites[45], 0, 55, false);
                        sprites[45].setQuality(GameScreen.imageQuality);
                    }
                    if (sprites[49] != null) {
                        sprites[49].setFlip(0, 1);
                        interpolate(sprites[49], 0, 80, true);
                    }
                    if (sprites[52] != null) {
                        sprites[52].setFlip(0, 0);
                        interpolate(sprites[52], 0, 90, true);
                    }

                    if (sprites[40] != null) {
                        interpolate(sprites[40], 0, 55, false);
                        sprites[40].setQuality(GameScreen.imageQuality);
                    }

                    GameBase.closePack();

                    System.gc();

                    return false;
                }
                else if (step == 79) {
                    System.gc();
                    return false;
                } else if (step == 80) {
                    return false;
                } else if (step == 81) {
                    parseEntities(false);
                    return false;
                } else if (step > 81) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            new StringBuffer().append("ERROR while creating level : ")
            .append(ex).append(" during step : ")
            .append(step).toString();
        }
        return false;
    }

    // ═══════════════════════════════════════════
    // Level Memory
    // ═══════════════════════════════════════════

    private static void freeLevelMemory() {
        unloadLevel();
        levelScript = null;
        focusActor = null;
        backBuffer = null;
        backGraphics = null;
        GameState.clearRegistry();
        levelTiles = null;
        blockIds = null;
        blockOffsets = null;
        System.gc();
        clearTileBuffers();
        bottomTileset = null;
        tileset02 = null;
        altTileSet = null;

        if (checkpoint != null) {
            checkpoint.linkedObject = null;
            checkpoint = null;
        }

        // Banks 12, 13, 18, 19, 20, 42 and 56 survive unloading; every other bank is dropped. The
        // `&` here is a non-short-circuit AND on booleans, which gives the same result.
        for (int i = 0; i < 65; i++) {
            if(sprites[i] != null &&
                    (i != 13 & i != 12 & i != 56 & i != 42 & i != 18 & i != 19 & i != 20)) {
                sprites[i] = null;
            }

        }
        for (int i = 0; i < MAX_ENTITYS; i++) {
            if (drawOrder[i] != null) {
                drawOrder[i].linkedObject = null;
                drawOrder[i] = null;
            }
        }
        if (boss != null) {
            boss.linkedObject = null;
        }
        boss = null;
        isExitSequence = false;

        GameBase.releaseResourceGroup(4, false);
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (Exception ex) {}
    }

    // ═══════════════════════════════════════════
    // Level Entry
    // ═══════════════════════════════════════════

    public static void enterLevel(boolean restore) {
        // The player's flags are read before unloadLevel clears the player, so restore needs a
        // player to already exist.
        int flags = 0;
        if (restore) {
            flags = player.flags;
        }
        stopAllTracks();

        unloadLevel();
        parseEntities(restore);

        // Restoring while flag 256 or flag 16 was set leaves the new player with flag 256.
        if (restore && ((flags & 256) != 0 || (flags & 16) != 0)) {
            player.flags |= 256;
        }
        GameConstants.grabTarget = null;
        GameConstants.carriedObject = null;
        GameConstants.standingOn = null;
        GameConstants.hookTarget = null;
        GameConstants.lastHit = null;
        GameConstants.linkedTarget = null;
        GameConstants.holding = false;
        player2 = null;
        cursorEntity = null;
        focusEntity = null;
        if (!restore) {
            clearTileBuffers();
            System.gc();
            try {
                loadLevelAssets(levelIndex);
            } catch (Exception ex) {
                ;
            }
        }
        GameState.dirty = true;
        if (restore) {
            countItem(1);
            short defId;
            // A zero at saveData offset 15 means no mid-level save, so the level starts fresh. A
            // new start writes that zero back.
            if ((defId = readShort(saveData, 15)) == 0) {

                resetStats();
                setupLevel(levelIndex);
                idleTicks = 0;
                baseAlpha = copyCount;
                idleTicks = copyArray;
                hudBottom = repaintCount;
                gold = repaintFlags;

            } else {
                player.x = readShort(saveData, 17);
                player.y = readShort(saveData, 19);
                player.mirrored = readShort(saveData, 21) == 1;
                GameConstants.health = readShort(saveData, 23);
                GameConstants.armor = readShort(saveData, 25);
                initSlots();

                stats[0] = readShort(saveData, 35);
                stats[3] = readShort(saveData, 37);
                // Stat 2 is saved divided by 16 and scaled back up here; for example, a stored 3
                // gives 48.
                stats[2] = readShort(saveData, 39) << 4;
                stats[4] = readShort(saveData, 41);
                // Stat 5 is saved per level as 2 bytes at 51 + 2*level, for example offset 55 for
                // level 2.
                stats[5] = readShort(saveData, 51 + (levelIndex << 1));
                baseAlpha = (byte) readShort(saveData, 27);
                hudBottom = (byte) readShort(saveData, 29);
                idleTicks = readShort(saveData, 31);
                gold = (byte) readShort(saveData, 33);
                exitIndex = readShort(saveData, 49);

                unrecognizedByte = saveData[69] != 0;
                GameState.globalSwitch = saveData[80] != 0;
                for (int i = 0; i < GameState.usedPropBuffer.length; i++) {
                    GameState.usedPropBuffer[i] = saveData[i + 77] != 0;
                }

                if (focusActor != null) {
                    focusActor.progress = readShort(saveData, 71);
                    focusActor.params[0] = readShort(saveData, 73);
                    focusActor.params[1] = readShort(saveData, 75);
                }

                // A saved exit index other than -1 resumes an exit transition right away.
                if (exitIndex != -1) {
                    flashTimer = 1;
                    nextState = -40;
                }
            }

        } else {
            resetStats();
            setupLevel(levelIndex);

            putShort(saveData, 15, (short) 0);
            idleTicks = 0;
            baseAlpha = copyCount;
            hudBottom = repaintCount;
            idleTicks = copyArray;
            gold = repaintFlags;

        }
        GameConstants.setBaseAlpha(baseAlpha);

        resetCamera();
        createForm();
        changeState(8);
        if (idleCounter >= 0) {
            startStage();
        }
    }

    private static byte[] readMapSection(int section) {
        byte[] data = GameBase.readEntry(section);
        byte[] header = GameBase.readEntry(section + 1);
        // Section headers give width and height as little-endian 16-bit values; bytes 0x28, 0x01
        // give 296.
        mapWidth = (header[0] & 0xFF) + ((header[1] & 0xFF) << 8);
        cameraY2 = (header[2] & 0xFF) + ((header[3] & 0xFF) << 8);
        new StringBuffer().append("map width  : ").append(mapWidth).toString();
        new StringBuffer().append("map height : ").append(cameraY2).toString();
        return data;
    }

    private static void loadLevelAssets(int level) {
        GameBase.openPack(resourcePathsB[level]);
        if (stageModes[level] != 2) {
            mapSeeds = readMapSection(8);
            mapExtras = GameBase.readEntry(10);
        }

        // mapWidth and cameraY2 still hold the values from the last readMapSection call, which in
        // mode 2 is from a previous level.
        mapWidth2 = mapWidth;
        mapHeight = cameraY2;
        GameBase.closePack();

        GameBase.openPack(mapPaths[level]);

        mapColorIndex = readMapSection(1);

        if (stageModes[levelIndex] != 3) {
            bottomMapTiles = readMapSection(4);
            bottomMapFlags = GameBase.readEntry(6);
        }

        if (stageModes[level] == 4) {
            layer2 = readMapSection(11);
            layer3 = GameBase.readEntry(13);
            layerWidth = mapWidth;
        }
        // Tiles are 20 pixels, so a 296-tile-wide map gives cameraWidth 5920.
        cameraWidth = mapWidth * 20;
        cameraHeight = cameraY2 * 20;

        GameBase.closePack();
        for (int i = 0; i < mapColorIndex.length; i++) {
            // A byte of -1 (255) in the color index is treated as tile 0.
            if (mapColorIndex[i] == -1) {
                mapColorIndex[i] = 0;
            }
        }
    }

    private static void clearTileBuffers() {
        bottomMapTiles = null;
        bottomMapFlags = null;
        layer2 = null;
        layer3 = null;
        mapColorIndex = null;
        mapSeeds = null;
        mapExtras = null;
    }

    // ═══════════════════════════════════════════
    // Utility
    // ═══════════════════════════════════════════

    public static int getTile(int x, int y) {
        // Positions left of, right of or below the map return tile 20. Above the map, mode 3
        // returns 0 and other modes return 20.
        if (x < 0 || x >= mapWidth || y >= cameraY2) {
            return 20;
        }

        if (stageModes[levelIndex] == 3) {
            if (y < 0) return 0;
        } else {
            if (y < 0) return 20;
        }

        if (stageModes[levelIndex] == 3) {
            // Mode 3 wraps coordinates into the 13x16 grid built in load step 2, so gridCells must
            // exist before this is called.
            int gridLeftX = x % 13;
            int gridRightX = y % 16;

            return mapColorIndex[gridCells[gridLeftX][gridRightX]];
        } else {
            return mapColorIndex[x + (y * mapWidth)];
        }
    }

    // Octagonal approximation of the Euclidean length of (x, y)
    public static int distance(int x, int y) {
        if (x == 0 && y == 0) return 0;
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int tmp = (x > y) ? y : x;
        // Uses max + min*(1 - 1/2 - 1/4 + 1/8), roughly max + 0.375*min. For (3, 4) this gives 7 -
        // 1 - 0 + 0 = 6, against a true length of 5.
        return x + y - (tmp >> 1) - (tmp >> 2) + (tmp >> 3);
    }

}
