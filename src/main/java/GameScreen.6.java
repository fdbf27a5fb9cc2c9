import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameBase implements Runnable {
    private static SpriteSheet textFont;
    static SpriteSheet dialogFont;

    private static SpriteSheet bottomTileset;

    private static SpriteSheet bottomSprite;
    public static SpriteSheet[] sprites;

    private static Graphics graphics;


    public static Actor player2;
    public static int cameraX2;
    public static int cameraY3;
    public static int enemyCount;
    public static int cameraY;
    public static Actor boundsActor;
    public static int levelIndex;
    public static int[] stats = new int[6];
    public static int maxScore = 0;
    public static int pendingCount = 0;

    private static Actor checkpoint;

    public static byte baseAlpha = 40;

    public static byte hudBottom = 40;
    public static int idleTicks = 0;
    private static int[] idleThresholds = new int[]{200, 500, 900};
    public static String levelName;
    public static int messageTimer;

    public static int bonusMeter = 0;

    public static int bonusAdd = 0;

    public static int bonusTimer = 0;

    public static int flashTimer = 0;

    public static int nextState;

    public static int exitIndex = -1;

    public static int elapsedTicks = -1;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int[][] gridCells;
    private static int hoverIndex = -1;

    public static int activeIndex = -1;

    private static int lastIndex = -1;
    private static int anchorIndex = -1;
    private static int animFrame;
    private static int[] paletteColors = new int[]{16777215, 16711680, 4210752, 255, 16777215, 16777215, 16777215, 65280, 16777215, 16776960, 12632128, 0, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 65535, 16777215, 16777215, 40863, 16777215, 16777215, 16777215, 16777215};
    private static int curTileId;
    private static int curTileFlags;
    private static int curTileIndex;
    private static int flipOffsetX;
    private static int flipOffsetY;
    public static Player player;
    public static Actor focusActor;
    public static int maxEntities = 1000;

    public static Actor[] actors = new Actor[maxEntities];

    public static int entityCount;

    // stack of freed slots in actors, entityVersion is its size
    private static int[] entityFlags = new int[maxEntities];
    private static int entityVersion = 0;

    public static byte[] entityData = new byte[maxEntities * 21];

    public static byte[] actorSlots = new byte[maxEntities];
    static final int[] stageModes = new int[]{4, 3, 4, 4, 4, 3, 4, 4, 4};
    public static int mapWidth;
    private static byte[] bottomMapTiles;
    private static byte[] bottomMapFlags;
    private static byte[] mapColorIndex;
    private static byte[] mapSeeds;
    private static byte[] mapExtras;
    private static int mapWidth2;
    public static int mapHeight;
    public static int combatMode;

    private static void drawHud(boolean skipCombatInfo) {
        graphics.setClip(0, 0, 240, 40);
        sprites[13].drawFrame(graphics, 43, 0, 0, 0, 0, 0, 0);
        if (baseAlpha == 0) {
            baseAlpha = 40;
        }

        if (levelIndex == 8) {
            baseAlpha = 100;
        }

        if (checkpoint.actionId == 14) {
            checkpoint.animate();
            if (checkpoint.frameIndex == 1 && checkpoint.frameTick == 0) {
                playTrack(28, 1);
            }

            if (checkpoint.isAnimationDone()) {
                // Each finished checkpoint animation raises max health by 20, capped at 100.
                // hudBottom only grows while below the cap.
                baseAlpha += 20;
                if (baseAlpha > 100) {
                    baseAlpha = 100;
                } else {
                    hudBottom += 20;
                }

                Player.setMaxHealth(baseAlpha);
                checkpoint.setAction(13);
            }
        }

        Player.clampHealth(baseAlpha);
        sprites[13].drawFrame(graphics, 12, 0, 2, 2, 0, 0, 0);
        int heartX = 33;
        graphics.setColor(16777215);

        // One heart per 20 points of max health. The part-filled heart's bar is scaled to 18
        // pixels, so 10 points left in a heart draws 9 pixels.
        for (int hp = 0; hp < baseAlpha; hp += 20) {
            sprites[13].drawFrame(graphics, 13, 0, heartX, 2, 0, 0, 0);
            if (Player.vitals[1] > hp) {
                if (Player.vitals[1] - hp < 20) {
                    graphics.fillRect(heartX, 14, (18 * (Player.vitals[1] - hp)) / 20, 3);
                } else {
                    graphics.fillRect(heartX, 14, 18, 3);
                }
            }

            heartX += 21;
        }

        graphics.setClip(0, 0, 240, 297);
        if (stageModes[levelIndex] == 3 && bonusMeter > 0) {
            if (bonusTimer > 30) {
                --bonusTimer;
            } else if (bonusTimer >= 0 && --bonusTimer < 0) {
                bonusMeter = bonusTimer;
                bonusTimer = 0;
                return;
            }

            // Pending bonus is added at most 3 points per frame, so the meter rises gradually.
            if (bonusAdd > 0) {
                if (bonusAdd < 3) {
                    bonusMeter += bonusAdd;
                    bonusAdd = 0;
                } else {
                    bonusMeter += 3;
                    bonusAdd -= 3;
                }
            }

            int slide = 0;
            if (bonusTimer >= 0 && bonusTimer <= 30) {
                slide = 30 - bonusTimer;
            }

            sprites[17].drawFrame(graphics, 8, GameBase.tickCount % sprites[17].frameCount(8), 180, 15, 0, 0, 0);
            dialogFont.setStyle(0);
            if (stats[4] < 0) {
                stats[4] = 0;
            }

            dialogFont.drawString(graphics, "" + stats[4] + "/" + maxScore, 192, 5, 20, true);
            int meter = bonusMeter;
            if (bonusMeter >= 100) {
                meter = 100;
            }

            if (bonusMeter < 25) {
                sprites[13].drawFrame(graphics, 48, GameBase.tickCount % sprites[13].frameCount(48), 20 - slide, 220, 0, 0, 0);
            } else {
                sprites[13].drawFrame(graphics, 44, 0, 20 - slide, 220, 0, 0, 0);
            }

            // The marker slides from y 220 at an empty meter to y 104 at 100. For example, a meter
            // of 50 gives y 162. The meter is capped at 100 for this purpose.
            sprites[13].drawFrame(graphics, 45, 0, 10 - slide, 104 + 116 * (100 - meter) / 100, 0, 0, 0);
        } else if (GameBase.screenState == 8 && focusActor != null && focusActor.status != 9) {
            graphics.setColor(-1);
            graphics.drawRect(40, 277, 140, 5);
            if (focusActor.meter < 100) {
                graphics.setColor(GameBase.tickCount % 2 == 0 ? 16711680 : 16777215);
                // The meter is on a 0..1000 scale mapped to 139 pixels. Below 100 it flashes red,
                // below 500 it is yellow, and otherwise green.
                graphics.fillRect(41, 278, (focusActor.meter * 139) / 1000, 4);
            } else if (focusActor.meter < 500) {
                graphics.setColor(16776960);
                graphics.fillRect(41, 278, (focusActor.meter * 139) / 1000, 4);
            } else {
                graphics.setColor(65280);
                graphics.fillRect(41, 278, (focusActor.meter * 139) / 1000, 4);
            }
        } else if (stageModes[levelIndex] != 3 && sprites[56] != null && levelIndex < 8) {
            if (idleTicks < 0) {
                idleTicks = 0;
            }

            if (idleTicks > 32767) {
                idleTicks = 32767;
            }

            dialogFont.setStyle(0);
            int level = 0;
            // Idle thresholds 200/500/900 set max health to 60/80/100. Below the first threshold
            // it drops back to 40. Each change waits for the checkpoint animation to finish.
            if (idleTicks >= idleThresholds[2]) {
                level = 3;
                if (baseAlpha != 100 && checkpoint.isAnimationDone()) {
                    baseAlpha = 100;
                    Player.setMaxHealth(100);
                }
            } else if (idleTicks >= idleThresholds[1]) {
                level = 2;
                if (baseAlpha != 80 && checkpoint.isAnimationDone()) {
                    baseAlpha = 80;
                    Player.setMaxHealth(80);
                }
            } else if (idleTicks >= idleThresholds[0]) {
                level = 1;
                if (baseAlpha != 60 && checkpoint.isAnimationDone()) {
                    baseAlpha = 60;
                    Player.setMaxHealth(60);
                }
            } else if (baseAlpha > 40) {
                baseAlpha = 40;
                Player.setMaxHealth(40);
            }

            String label;
            switch (level) {
                case 0:
                    // Each case forces idleTicks back into its level's range, then shows progress
                    // within that range. For example, 650 at level 2 reads "150/400".
                    if (idleTicks >= idleThresholds[0] || idleTicks < 0) {
                        idleTicks = 0;
                    }

                    label = "" + idleTicks + "/" + idleThresholds[0];
                    break;
                case 1:
                    if (idleTicks < idleThresholds[0]) {
                        idleTicks = idleThresholds[0];
                    } else if (idleTicks >= idleThresholds[1]) {
                        idleTicks = idleThresholds[0];
                    }

                    label = "" + (idleTicks - idleThresholds[0]) + "/" + (idleThresholds[1] - idleThresholds[0]);
                    break;
                case 2:
                    if (idleTicks < idleThresholds[1]) {
                        idleTicks = idleThresholds[1];
                    } else if (idleTicks >= idleThresholds[2]) {
                        idleTicks = idleThresholds[1];
                    }

                    label = "" + (idleTicks - idleThresholds[1]) + "/" + (idleThresholds[2] - idleThresholds[1]);
                    break;
                default:
                    if (idleTicks < idleThresholds[2]) {
                        idleTicks = idleThresholds[2];
                    }

                    label = "" + (idleTicks - idleThresholds[2]);
            }

            dialogFont.drawString(graphics, label, 238, 4, 24, true);
            sprites[56].drawFrame(graphics, 0, GameBase.tickCount % sprites[56].frameCount(0), 238 - SpriteSheet.lastTextWidth - 10, 10, 0, 0, 0);
        }

        if (!Player.isBusy() && Actor.trackedEnemy != null && Actor.trackedEnemy.health > 0) {
            int maxHealth = 20;
            // Enemy kinds 73 and 11 use an 80-point bar, and all others use 20. The bar is 40
            // pixels wide and sits 60 pixels above the enemy.
            if (Actor.trackedEnemy.kind == 73) {
                maxHealth = 80;
            } else if (Actor.trackedEnemy.kind == 11) {
                maxHealth = 80;
            }

            graphics.setColor(16777215);
            graphics.drawRect(Actor.trackedEnemy.posX - cameraX2, Actor.trackedEnemy.posY - cameraY3 - 60, 42, 5);
            graphics.setColor(16711680);
            graphics.fillRect(Actor.trackedEnemy.posX - cameraX2 + 1, Actor.trackedEnemy.posY - cameraY3 - 60 + 1, (Actor.trackedEnemy.health * 40) / maxHealth, 4);
        }

        if (!skipCombatInfo && stageModes[levelIndex] != 3 && (player2 == null || player2 != null && (player.flags & 512) != 0) && (GameBase.screenState == 21 && combatMode == 8 || GameBase.screenState == 8) && pendingCount > 1) {
            drawCombatInfo();
        }

        int time = 0;
        // flashTimer states: 1 slides the panel in by 10 per frame up to x 20, 2 holds it, 3
        // slides it out by 20 per frame to x -40, then the timer is reset to 0. elapsedTicks is
        // reset at both ends.
        if (flashTimer == 1) {
            nextState += 10;
            if (nextState > 20) {
                nextState = 20;
                flashTimer = 2;
                elapsedTicks = 0;
            }

            // The countdown starts from exitIndex seconds, expressed in milliseconds.
            time = exitIndex * 1000;
        } else if (flashTimer == 3) {
            nextState -= 20;
            if (nextState < -40) {
                nextState = -40;
                flashTimer = 0;
                elapsedTicks = 0;
            }

            time = exitIndex * 1000 - elapsedTicks;
        } else if (flashTimer == 2) {
            time = exitIndex * 1000 - elapsedTicks;
            if (time < 0) {
                time = 0;
            }
        }

        if (flashTimer >= 1) {
            int millis = time % 1000;
            int totalSeconds = time / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            // Hundredths are shown by dividing milliseconds by 10. For example, 75 340 ms shows
            // 01:15:34.
            String clock = "" + pad2(minutes) + ":" + pad2(seconds) + ":" + pad2(millis / 10);
            dialogFont.setStyle(0);
            dialogFont.drawString(graphics, getText(0, 1076), nextState, 30, 0, true);
            dialogFont.drawString(graphics, clock, nextState, 50, 0, true);
        }

        if (levelName != null && messageTimer != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 257, 240, 40);
            drawTextSprite(textFont, 0, levelName, 120, 259, 240, 297, 0, 17);
            if (messageTimer > 0) {
                --messageTimer;
            }

            // A negative messageTimer is never decremented, so the banner stays until levelName is
            // cleared elsewhere.
            if (messageTimer == 0) {
                levelName = null;
            }
        }

        if (Player.attachedObject != null && (player.actionId == 303 || player.actionId == 295) && sprites[11] != null) {
            if (player.actionId == 295) {
                sprites[11].drawFrame(graphics, 29, player.effectFrame, player.effectX - cameraX2, player.effectY - cameraY3, 0, 0, 0);
            } else {
                sprites[11].drawFrame(graphics, 41, player.effectFrame, player.effectX - cameraX2, player.effectY - cameraY3, 0, 0, 0);
            }
        }
    }

    private static String pad2(int value) {
        String text = Integer.toString(value);
        // Pads single digits only. Negative values also get a leading zero.
        if (value < 10) {
            text = "0" + text;
        }

        return text;
    }


    private static void drawTopMap(int startCol, int startRow, int endCol, int endRow) {
        int cellX;
        for (int row = startRow; row <= endRow; ++row) {
            int cellY = row % 16;
            int mapRow;
            if (activeIndex < 0) {
                mapRow = row;
            } else {
                // Crossing above the current band advances to the next band, or jumps back to
                // hoverIndex. In that case animFrame counts how many bands were skipped over.
                if (row < anchorIndex) {
                    lastIndex = activeIndex;
                    if (hoverIndex >= 0 && hoverIndex <= activeIndex) {
                        animFrame += activeIndex - hoverIndex + 1;
                        activeIndex = hoverIndex;
                    } else {
                        ++activeIndex;
                    }

                    anchorIndex -= 20;
                }

                if (row >= anchorIndex && row < anchorIndex + 20) {
                    // Rows are taken from 20-row bands counted up from the bottom of the map. With
                    // mapHeight 100 and activeIndex 1, band rows come from map rows 60..79. Rows
                    // above the anchor band use the previous band, lastIndex.
                    mapRow = row % 20 + (mapHeight / 20 - 1 - activeIndex) * 20;
                } else {
                    mapRow = row % 20 + (mapHeight / 20 - 1 - lastIndex) * 20;
                }

                // Keep the source row inside the first band when the band index runs past the top
                // of the map.
                if (mapRow < 0 && (mapRow %= 20) < 0) {
                    mapRow += 20;
                }
            }

            for (int col = startCol; col <= endCol; ++col) {
                cellX = col % 13;
                if (stageModes[levelIndex] == 3) {
                    if (cellY < 0) {
                        cellY += 16;
                    }

                    // In mode-3 stages the screen grid is a 13x16 ring buffer of map indices.
                    // drawMap reads it back instead of computing map indices from the scroll
                    // position.
                    gridCells[cellX][cellY] = col + mapRow * mapWidth2;
                }

                Graphics target = backGraphics;
                int tile = col + mapRow * mapWidth2;
                int pixelY = cellY * 20;
                int pixelX = cellX * 20;

                if ((mapSeeds[tile] & 255) != 255) {
                    curTileId = mapSeeds[tile] & 255;
                    // two flip bits per tile, four tiles packed in a byte
                    curTileFlags = mapExtras[tile >> 2] & 255;
                    // The first tile in a byte sits in the top two bits. For tile & 3 == 0 the
                    // shift is 6, and for 3 it is 0. Example: tile 5 reads byte 1 shifted right by
                    // 4.
                    curTileFlags >>= 3 - (tile & 3) << 1;
                    curTileFlags &= 3;


                    curTileIndex = bottomSprite.frameCount(curTileId);
                    // A sheet that reports frames draws frame 0. A zero or negative count is
                    // stepped one further down and passed on as the frame index.
                    if (curTileIndex > 0) {
                        curTileIndex = 0;
                    } else {
                        --curTileIndex;
                    }


                    flipOffsetX = 0;
                    flipOffsetY = 0;
                    if ((curTileFlags & 1) != 0) {
                        // A flipped frame is drawn from its far edge, so the anchor moves by one
                        // 20-pixel cell to keep the tile inside its grid square.
                        flipOffsetX = 20;
                    }

                    if ((curTileFlags & 2) != 0) {
                        flipOffsetY = 20;
                    }

                    bottomSprite.drawFrame(target, curTileId, curTileIndex, pixelX + flipOffsetX, pixelY + flipOffsetY, curTileFlags, 0, 0);
                }
            }
        }

    }

    private static void drawMap(Graphics target, int scrollX, int scrollY) {
        // Integer division truncates toward zero, so a negative scroll is pushed one more tile
        // down before dividing to get the correct first row. It is restored afterwards for the
        // pixel offsets.
        if (scrollY < 0) {
            scrollY -= 20;
        }

        int firstCol = scrollX / 20;
        int firstRow = scrollY / 20;
        int lastCol = (scrollX + 240 - 1) / 20;
        int lastRow = (scrollY + 297 - 1) / 20;
        target.setClip(0, 0, 240, 297);
        if (scrollY < 0) {
            scrollY += 20;
        }

        int x = firstCol * 20 - scrollX;
        for (int col = firstCol; col <= lastCol; ++col) {
            int y = firstRow * 20 - scrollY;

            for (int row = firstRow; row <= lastRow; ++row) {
                if (stageModes[levelIndex] == 3) {
                    int cellY = row % 16;
                    // Java's % keeps the sign of a negative row, so it is wrapped back into 0..15.
                    if (cellY < 0) {
                        cellY += 16;
                    }

                    drawBottomTile(target, x, y, gridCells[col % 13][cellY]);
                } else if (stageModes[levelIndex] != 2) {
                    drawBottomTile(target, x, y, col + row * mapWidth);
                }

                y += 20;
            }

            x += 20;
        }

    }

    private static void drawMapGrid(int scrollX, int scrollY) {
        int firstCol = scrollX / 20;
        int firstRow = scrollY / 20;
        int lastCol = (scrollX + 240 - 1) / 20;
        int lastRow = (scrollY + 297 - 1) / 20;
        setClipRect(0, 0, 240, 297);

        int col;
        int y;
        for (col = firstCol; col <= lastCol; ++col) {
            y = firstRow * 20 - scrollY;

            for (int row = firstRow; row <= lastRow; ++row) {
                // Cells past the end of the colour map are skipped. The row step y is then not
                // advanced, so remaining cells of that column are not drawn.
                if (col + row * mapWidth < mapColorIndex.length) {
                    byte colorIndex;
                    if ((colorIndex = mapColorIndex[col + row * mapWidth]) != 0) {
                        graphics.setColor(paletteColors[colorIndex]);
                        graphics.drawRect(col * 20 - scrollX, y, 19, 19);
                    }

                    y += 20;
                }
            }
        }

    }

    private static void drawTileImage(int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip limits the full back buffer draw to the width × height rectangle at the
        // destination, copying the region that starts at srcX, srcY.
        setClipRect(destX, destY, width, height);
        graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 0);
    }

    private static void drawBottomTile(Graphics target, int x, int y, int tile) {

        if (tile >= 0 && tile < bottomMapTiles.length) {

            if ((bottomMapTiles[tile] & 255) != 255) {
                curTileId = bottomMapTiles[tile] & 255;
                // two flip bits per tile, four tiles packed in a byte
                curTileFlags = bottomMapFlags[tile >> 2] & 255;
                // Same packing as the top map: shift is (3 - tile%4)*2, so the first of four tiles
                // occupies bits 7..6 of bottomMapFlags[tile >> 2].
                curTileFlags >>= 3 - (tile & 3) << 1;
                curTileFlags &= 3;
                curTileIndex = bottomTileset.frameCount(curTileId);
                if (curTileIndex > 0) {
                    curTileIndex = 0;
                } else {
                    --curTileIndex;
                }

                flipOffsetX = 0;
                flipOffsetY = 0;
                if ((curTileFlags & 1) != 0) {
                    flipOffsetX = 20;
                }

                if ((curTileFlags & 2) != 0) {
                    flipOffsetY = 20;
                }

                bottomTileset.drawFrame(target, curTileId, curTileIndex, x + flipOffsetX, y + flipOffsetY, curTileFlags, 0, 0);
            }
        } else {
            new StringBuffer().append("invalid bottom map index : ").append(tile).toString();
        }
    }

    public static void addActor(Actor actor) {
        actor.slot = -98;
        if (entityVersion > 0) {
            // Reuse a freed slot before growing the list. entityCount never shrinks, so holes left
            // by removeActor are refilled first.
            actors[entityFlags[--entityVersion]] = actor;
        } else {
            // Once all maxEntities slots are in use and none are free, the actor is silently not
            // added.
            if (entityCount >= maxEntities) {
                return;
            }

            actors[entityCount++] = actor;
        }

    }

    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }

        if (boundsActor == actor) {
            GameScreen.clearBounds();
        }

        // Only the first matching entry is removed. An actor added twice leaves its second entry
        // in place.
        for (int index = 0; index < entityCount; ++index) {
            if (actors[index] == actor) {
                // Actors added through addActor carry -98, so they have no actorSlots entry to
                // mark.
                if (actor.slot != -98) {
                    actorSlots[actor.slot] = -99;
                }

                actors[index].release();
                actors[index] = null;
                // Push the vacated index so addActor refills it. Nulling the entry first keeps
                // scans over entityCount from seeing a released actor.
                entityFlags[entityVersion++] = index;
                return;
            }
        }

    }

    public static Actor findActorById(int id) {
        if (player != null && player.id == id) {
            return player;
        } else {
            for (int index = 0; index < entityCount; ++index) {
                if (actors[index] != null && actors[index].id == id) {
                    return actors[index];
                }
            }

            return null;
        }
    }

    // 21 bytes per saved actor
    public static void saveActor(Actor actor, int slot) {
        putShort(entityData, slot * 21, (short) actor.actionId);
        // Layout of the 21-byte record: 0 actionId, 2 frameIndex, 4 posX, 6 posY (each a short), 8
        // stateData, 12 flags, 16 enabled, 17 extraData. Slot n starts at n*21, so slot 3 spans
        // bytes 63..83. The short casts truncate values beyond 16 bits.
        putShort(entityData, slot * 21 + 2, (short) actor.frameIndex);
        putShort(entityData, slot * 21 + 4, (short) actor.posX);
        putShort(entityData, slot * 21 + 6, (short) actor.posY);
        putInt(entityData, slot * 21 + 8, actor.stateData);
        putInt(entityData, slot * 21 + 12, actor.flags);
        putByte(entityData, slot * 21 + 16, actor.enabled ? 1 : 0);
        putInt(entityData, slot * 21 + 17, actor.extraData);
    }

}
