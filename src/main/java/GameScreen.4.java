import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameBase implements Runnable {

    private static Sprite textFont;

    public static Sprite[] sprites;

    public static Sprite[] altSpriteBank;

    private static boolean inMenu = false;

    private static Graphics graphics;

    public static GameState player2;

    public static GameState hud;

    public static int cameraX2;
    public static int cameraY3;
    private static int bannerState;
    private static int bannerMode;
    public static int cameraY4;

    public static int cameraZ;

    public static int scrollX;
    public static int scrollY;

    public static int cameraSpeed;

    public static int[] flags = new int[4];

    private static int speedScale = 1;

    public static int kills = 0;
    private static int focusX;

    public static int cursorY = 77;

    public static GameState pushState;

    public static boolean paused = false;
    private static int hintIndex = 0;

    public static int levelIndex;

    public static int fontHeight;

    private static boolean showBounds = false;

    public static boolean fadingOut = false;
    public static boolean fadingIn = false;
    private static boolean flashing = false;
    private static int flashColor = 0xffffffff;

    public static int[] stats = new int[6];

    private static int[] savedIds = new int[6];
    public static int pendingCount = 0;
    public static int pendingCount2 = 0;
    private static int[] slotPos = new int[6];
    private static int[] slotOffsets = new int[6];

    public static int currentStage;
    public static int hitCount = 0;

    public static int difficulty2 = 0;
    public static int cursorY2;
    public static GameState activeObject;

    public static int phase = 0;
    public static int bonusTimer = 0;
    public static GameState focusEntity2 = null;

    private static int hoverIndex = -1;
    private static int anchorIndex = -1;

    private static int animFrame;

    public static GameConstants player;
    public static GameState dialogUnit;

    public static GameState[] actors = new GameState[1000];
    public static int entityCount;

    public static GameState[] drawOrder = new GameState[maxEntities];
    public static int drawCount;

    final static int[] stageModes = new int[]{
        4, 3, 4, 4,
        4, 3, 4, 4,
        4
    };

    public static int mapHeight;
    public static int selectedIndex;

    private static short[] blockIds;

    static byte[] saveData;

    public static int combatMode;
    private static int flashTimer2;
	private static int alphaLevel;
	private static int flashR;
	private static int flashG;
	private static int flashB;

    private static void updateLevelSelect() {
        inMenu = true;
        drawBackground();

        textFont.setStyle(1);
        textFont.drawString(graphics, getText(0, 1005), 120, 100, 1 | 16, true);
        textFont.drawString(graphics, getText(0, 1035 + hintIndex), 120, 130, 1 | 2, true);

        altSpriteBank[2].drawFrame(graphics, 3, animTick % 4, 80, 130, 0, 0, 0);
        altSpriteBank[2].drawFrame(graphics, 4, animTick % 4, 160, 130, 0, 0, 0);
        int n = 0;
        for (int i = 0; i < 5; i++) {
            textFont.drawString(graphics, getText(0, 1010) + " " + (selectedIndex + i + 1), 30, 150 + i * 20, 4 | 16, true);
            // Scores are 2-byte entries starting at byte 81, with 18 bytes (9 entries) per hint
            // group. For example, hintIndex 1 with entry 3 reads offset 81 + 18 + 6 = 105.
            textFont.drawString(graphics, formatThousands(readShort(saveData, 81 + hintIndex * 18 + (selectedIndex + i << 1))), 210, 150 + i * 20, 8 | 16, true);
        }
        // The total always sums all 9 entries of the group, not just the 5 rows shown.
        for (int i = 0; i < 9; i++) {
            n += readShort(saveData, 81 + hintIndex * 18 + (i << 1));
        }

        if (selectedIndex > 0) {
            sprites[13].drawFrame(graphics, 40, animTick % sprites[13].frameCount(40), 120, 145, 0, 0, 0);
        }
        // selectedIndex ranges from 0 to 4, so rows 1 to 9 can be shown five at a time.
        if (selectedIndex < 4) {
            sprites[13].drawFrame(graphics, 41, animTick % sprites[13].frameCount(41), 120, 250, 0, 0, 0);
        }

        textFont.drawString(graphics, getText(0, 1023), 30, 260, 4 | 16, true);
        textFont.drawString(graphics, formatThousands(n), 210, 260, 8 | 16, true);

        drawMessages("", getText(0, 1017));

        if (isKeyPressed(16388)) {
            if (selectedIndex > 0) {
                selectedIndex--;

            }
        } else if (isKeyPressed(33024)) {
            if (selectedIndex < 4) {
                selectedIndex++;

            }
        } else if (isKeyPressed(8256)) {
            // hintIndex cycles through 0, 1 and 2. The decrement branch below wraps the other way.
            hintIndex = ++hintIndex % 3;

        } else if (isKeyPressed(4112)) {
            hintIndex--;
            if (hintIndex < 0) {
                hintIndex = 2;

            }
        } else if (isKeyPressed(131072)) {
            changeState(2);
            playTrack(25, 1);

        }
    }

    private static void renderWorld(boolean skipUpdate) {
        setClipRect(0, 0, 240, 297);
        // The draw list is rebuilt from scratch every frame. Entities that are not re-added in
        // this pass are not drawn.
        drawCount = 0;
        GameState eden;

        for (int i = 0; i < entityCount; i++) {
            if (actors[i] == null) {
                continue;
            }

            // Entities with flag 0x80 set are skipped, except types 10 and 51, which are always
            // considered here.
            if ((actors[i].stateFlags & 0x80) == 0 || (actors[i].type == 10 || actors[i].type == 51)) 
            {
                if ((eden = actors[i]).isOnScreen()) {
                    // While GameState.pauseAll is set, only type 9 is drawn. In stage mode 3, only
                    // actors whose group is -1 are drawn, and updateGame marks the active group
                    // with -1.
                    if ((!GameState.pauseAll || (eden.type == 9 )) && (stageModes[levelIndex] != 3 || actors[i].group == -1)) {
                        if (eden.type == 14) {
                        	// This action lifts a type 14 actor to layer 301 before insertion, so
                        	// it sorts above lower layers.
                        	if(eden.action == 38)
                        		eden.layer = 301;
                        }
                        addToDrawOrder(eden);
                        if (eden.attachment != null 
                        		&& (eden.attachment.stateFlags & 128) == 0 ) {
                            addToDrawOrder(eden.attachment);
                            // follow() runs after the attachment is queued, so its position is
                            // updated before the draw loop below reads it.
                            eden.attachment.follow();
                        }
                    }

                } else if ((actors[i].stateFlags & 16) != 0) {
                    if (actors[i].type == 15) {
                    	if(actors[i].action == 9 || actors[i].action == 10){
                        	addToDrawOrder(actors[i]);
                        }
                    } else if (actors[i].type == 9) {
                            if (actors[i].action == 5) {
                            	addToDrawOrder(actors[i]);
                            }
                    } else if (actors[i].type == 14) {
                    	if ( actors[i].action == 74 
                    			) {
                                addToDrawOrder(actors[i]);
                            }
                    }else if(actors[i].type == 66){
                        addToDrawOrder(actors[i]);
                    }
                }
            }
        }
        // The player sits outside actors[] and is added after them. On equal layer and y, the
        // player draws after the actors.
        if ((player.stateFlags & 0x80) == 0) {
            addToDrawOrder(player);
            if (player.attachment != null && (player.attachment.stateFlags & 128) == 0) {
                addToDrawOrder(player.attachment);
                player.attachment.follow();

            }
        }

        for (int i = 0; i < drawCount; i++) {
            // Companions of most types draw beneath their owner. Types 76 and 29 draw theirs on
            // top and also make them follow.
            if ((eden = drawOrder[i]).companion != null && eden.type != 76 && eden.type != 29) {
                eden.companion.draw();
            }
            eden.draw();
            if (eden.companion != null && (eden.type == 76 || eden.type == 29)) {
                eden.companion.draw();
                eden.companion.follow();
            }
            if (eden.hasEffect()) {
                eden.drawEffect();
            }

            // The hud is drawn directly after the type 0 entity, in state 8 or in state 21 with
            // combatMode 8, so it sits above it in draw order.
            if (eden.type == 0 && hud != null && (hud.stateFlags & 0x80) == 0 && ((gameState == 8) || (gameState == 21 && combatMode == 8))) {
            	hud.draw();
            	hud.follow();
            }

            if (!skipUpdate && ((eden.type != 11 && eden.type != 17) || eden.hp > 0)) {
                eden.drawOverlay();
            }

            GameState actor = eden;
            // Bars and effects are hidden while player2 is running with switch 2, unless the actor
            // has flag 0x200 or is type 0. Actors with flag 0x20 or 0x80 never get them.
            if ((player2 == null || !player2.isRunning() || !player2.switches[2] 
            		|| (actor.stateFlags & 0x200) != 0 || actor.type == 0)
                    && (actor != null && (actor.stateFlags & 0x20) == 0 && (actor.stateFlags & 0x80) == 0)) {
                if (actor.gauge > 0) {
                    if (actor.type != 73 && actor.type != 11) {
                        graphics.setColor(16777215);
                        graphics.drawRect(actor.x - cameraX2, actor.y - cameraY3 - 60, 42, 5);
                        graphics.setColor(16711680);
                        // A full gauge of 20 fills the 40 px bar, because the width is gauge * 40
                        // / 20. A gauge of 10 gives 20 px.
                        graphics.fillRect(actor.x - cameraX2 + 1, actor.y - cameraY3 - 60 + 1, (actor.gauge * 40) / 20, 4);
                    }
                } else if ((actor.type == 11 && actor.action != 24 && actor.action != 21 && actor.action != 0 && actor.action != 139 && actor.action != 133
                        && actor.action != 134 && actor.action != 145 && actor.action != 135 && GameState.showsHealthBar(actor))
                        || (actor.type == 73 && GameState.showsHealthBar(actor))
                        || (actor.type == 17 && GameState.showsHealthBar(actor) && actor.action != 69)) {
                    graphics.setColor(16777215);
                    graphics.drawRect(actor.x - 20 - cameraX2, actor.y - cameraY3 - 80, 41, 5);
                    int maxHp = GameState.maxHp[difficulty2];
                    if (actor.type == 17) {
                        maxHp = GameState.bossMaxHp[difficulty2];
                    }
                    // green above half health, blinking red below
                    graphics.setColor(actor.hp > maxHp >> 1 ? 65280 : ((animTick % 2 == 0) ? 16711680 : 16777215));
                    // Actors whose params[0] is 1 or 2, and type 73, get a bar half as wide: hp *
                    // 20 / maxHp. At hp equal to maxHp that is 20 px instead of 40.
                    if (actor.params[0] == 2 || actor.params[0] == 1 || actor.type == 73) {
                        graphics.fillRect(actor.x - 20 - cameraX2 + 1, actor.y - cameraY3 + 1 - 80, (actor.hp * 20) / maxHp, 4);
                    } else {
                        graphics.fillRect(actor.x - 20 - cameraX2 + 1, actor.y - cameraY3 + 1 - 80, (actor.hp * 40) / maxHp, 4);
                    }
                } else if (actor.type == 10 && actor.action == 32) {
                    // ty is the vertical midpoint of bounds. Its lines run to the player when the
                    // player is linked to this actor, and otherwise run straight across the
                    // bounds.
                    int ty = actor.bounds[1] + actor.bounds[3] >> 1;
                    if (player.linked == actor) {
                        int tx = player.x;
                        int y = player.y;
                        graphics.setColor(-3584205);
                        graphics.drawLine(actor.bounds[0] - cameraX2, ty - cameraY3, tx - cameraX2, y - cameraY3);
                        graphics.drawLine(actor.bounds[2] - cameraX2, ty - cameraY3, tx - cameraX2, y - cameraY3);
                        graphics.setColor(-3584205);
                        graphics.drawLine(actor.bounds[0] - cameraX2, ty - cameraY3 + 1, tx - cameraX2, y - cameraY3 + 1);
                        graphics.drawLine(actor.bounds[2] - cameraX2, ty - cameraY3 + 1, tx - cameraX2, y - cameraY3 + 1);
                    } else {
                        graphics.setColor(-3584205);
                        graphics.drawLine(actor.bounds[0] - cameraX2, ty - cameraY3, actor.bounds[2] - cameraX2, ty - cameraY3);
                        graphics.setColor(-3584205);
                        graphics.drawLine(actor.bounds[0] - cameraX2, ty - cameraY3 + 1, actor.bounds[2] - cameraX2, ty - cameraY3 + 1);
                    }
                } else if (actor.type == 0) {
                    if (player2 != null && player2.isRunning() && player2.switches[9]) {
                        if (player2.switches != null && player2.effectArgs != null) {
                            GameConstants.playEffect(player2.effectArgs[0], player2.effectArgs[1], player2.effectArgs[2], player2.effectArgs[3], player2.effectArgs[4]);
                        }
                    } else if ((actor.action >= 272 && actor.action <= 277) || actor.action == 293 || actor.action == 298) {
                        player.drawComboEffect();
                    } else if (actor.action == 278) {
                        player.drawBurstEffect();
                    } else if (actor.action == 317 && sprites[4] != null) {
                        sprites[4].drawFrame(graphics, 33, 0, actor.x - cameraX2, actor.y - cameraY3, actor.stateFlags, 0, 0);
                    }
                }
            }
            // debug overlay: bounding boxes, ids and positions
            if ( !showBounds || eden.bounds == null || eden.hitBox == null) {
            	continue;
            }
            int[] aabb = eden.bounds;
            int[] deg = eden.hitBox;
            if (aabb[0] != 0 || aabb[1] != 0 || aabb[2] != 0 || aabb[3] != 0) {
                graphics.setColor(16777215);
                graphics.drawRect(aabb[0] - cameraX2, aabb[1] - cameraY3, aabb[2] - aabb[0], aabb[3] - aabb[1]);
            }
            graphics.setColor(0);
            if (stageModes[levelIndex] == 3 && actor.type == 25) {
                graphics.fillRect(aabb[0] - cameraX2, aabb[1] - cameraY3, 30, 20);
                graphics.setColor(16711680);
                graphics.drawString(actor.x + "", aabb[0] - cameraX2 + 2, aabb[1] - cameraY3, 0);
                graphics.drawString(actor.y + "", aabb[0] - cameraX2 + 2, aabb[1] - cameraY3 + 10, 0);
            } else {
                graphics.fillRect(aabb[0] - cameraX2, aabb[1] - cameraY3, 20, 12);
                graphics.setColor(16777215);
                graphics.drawString(actor.id + "", aabb[0] - cameraX2 + 2, aabb[1] - cameraY3, 0);

                graphics.setColor(16711680);
                // blockIndex is range-checked against blockIds before it is read.
                if (actor.hasBlock() && actor.blockIndex >= 0 && actor.blockIndex < blockIds.length) {
                    graphics.drawString(blockIds[actor.blockIndex] + "", aabb[0] - cameraX2 + 20, aabb[1] - cameraY3, 0);
                    graphics.drawString(actor.x + "", aabb[0] - cameraX2 + 2, aabb[1] - cameraY3 + 10, 0);
                    graphics.drawString(actor.y + "", aabb[0] - cameraX2 + 2, aabb[1] - cameraY3 + 20, 0);//显示actor x y
                }
            }
            if (actor.companion != null) {
                int[] nStandingFrames = actor.companion.bounds;
                graphics.setColor(16777215);
                graphics.drawRect(nStandingFrames[0] - cameraX2, nStandingFrames[1] - cameraY3, nStandingFrames[2] - nStandingFrames[0], nStandingFrames[3] - nStandingFrames[1]);
            }

            if (deg[0] != 0 || deg[1] != 0 || deg[2] != 0 || deg[3] != 0) {
                graphics.setColor(16711680);
                graphics.drawRect(deg[0] - cameraX2, deg[1] - cameraY3, deg[2] - deg[0], deg[3] - deg[1]);
            }
            if (actor.type == 11 && actor.params != null) {
                graphics.setColor(16711935);
                graphics.drawRect(actor.params[9] - cameraX2, actor.params[11] - cameraY3, actor.params[10] - actor.params[9], actor.params[12] - actor.params[11]);
            }
            if ((actor.type == 54 || actor.type == 30) && actor.currentNode != null && actor.isOnScreen()) {
                for (int j = 0; j < 4; j++) {
                    Node node;
                    if ((node = Node.byId(actor.params[j + 1])) == actor.currentNode) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(65280);
                    }
                    if (node != null) {
                        int nX = actor.pathX - cameraX2;
                        // The node path lines subtract cameraX2 only, not cameraY3.
                        int nY = actor.pathY;
                        int xpos = node.x - cameraX2;
                        int ypos = node.y;
                        graphics.drawLine(nX, nY, xpos, ypos);
                        graphics.drawArc(xpos - 5, ypos - 5, 10, 10, 0, 360);
                    }
                }
            }
            if (actor.type == 0 && actor.linked != null) {
                int nX = actor.x - cameraX2;
                int nY = actor.y - cameraY3;
                int xpos = actor.linked.x - cameraX2;
                int ypos = actor.linked.y - cameraY3;
                graphics.setColor(65280);
                graphics.drawLine(nX, nY, xpos, ypos);
            }

            if (actor.type == 0 && GameConstants.lockedTarget != null) {
                int nX = actor.x - cameraX2;
                int nY = actor.y - cameraY3;
                int xpos = GameConstants.lockedTarget.x - cameraX2;
                int ypos = GameConstants.lockedTarget.y - cameraY3;
                graphics.setColor(255);
                graphics.drawLine(nX, nY, xpos, ypos);
            }
        }
    }

    // inserts sorted by layer, then by y within the same layer
    private static void addToDrawOrder(GameState pvt) {
        int i;
        for (i = 0; i < drawCount; i++) {
            if (drawOrder[i].layer >= pvt.layer) {
                break;
            }
        }
        // Among entries with equal layer, an entry with equal y stays ahead of the new one. Ties
        // therefore draw in insertion order.
        while (i < drawCount && drawOrder[i].layer == pvt.layer) {
            if (pvt.y <= drawOrder[i].y) {
                break;
            }

            i++;
        }
        // Shifts the tail right by one to open slot i. drawOrder holds maxEntities entries and
        // nothing here checks drawCount against that length, so adding more than maxEntities
        // entries in one frame overruns the array.
        for (int j = drawCount; j > i; j--) {
            drawOrder[j] = drawOrder[j - 1];
        }

        drawOrder[i] = pvt;
        drawCount++;
    }


    private static void updateSpecialUnits() {
        for (int i = 0; i < entityCount; i++) {
            GameState eden;
            if ((eden = actors[i]) != null && eden.type == 24 && (eden.action == 9 || eden.action == 10 || eden.action == 8)) {
                eden.update();
            }
        }
    }

    private static void updateGame() {
        focusEntity2 = null;
        // The fade is drawn first, so the world drawn afterwards by drawWorld covers it.
        if (flashing || fadingOut) {
            drawFade(frameTick);
        }

        if (flashTimer2 > 0) {
            flashTimer2--;
            // The flash color scales down linearly as the timer counts toward 0. With flashR at
            // 200 and the timer at 4 after the decrement, red is 200 * 4 / 8 = 100. flashing stays
            // set after the timer runs out.
            int red = flashR * flashTimer2 / 8;
            int green = flashG * flashTimer2 / 8;
            int blue = flashB * flashTimer2 / 8;

            int color;
            color = (alphaLevel << 24 & 0xff000000) | (red << 16 & 0x00ff0000) | (green << 8 & 0x0000ff00) | (blue & 0x000000ff);
            flashing = true;
            flashColor = color;
            
        }

        GameState.frameFlag = false;
        int nLeft;
        // In stage mode 3, actors advance in groups. The first eligible actor with cullLevel below
        // 1 and a positive group makes that group active (fontHeight). Its members are then marked
        // with group -1, and nLeft counts how many of them still updated this frame.
        if (stageModes[levelIndex] == 3) {

            nLeft = 0;
            for (int i = 0; i < entityCount; i++) {
                if (actors[i] != null) {
                	actors[i].preUpdate();
                }
                if (actors[i] != null && (actors[i].stateFlags & 256) == 0
                        && (actors[i].cullLevel < 2 && (actors[i].stateFlags & 32) == 0 || (actors[i].stateFlags & 16) != 0)) {
                        if (fontHeight == 0 && actors[i].cullLevel < 1 && actors[i].group > 0) {
                            fontHeight = actors[i].group;

                            for (int k = 0; k < entityCount; k++) {
                                if (actors[k] != null && actors[k].group == fontHeight) {
                                    hoverIndex = actors[k].slot;

                                    actors[k].isOnScreen();
                                }
                            }
                        }

                        // fontHeight is reused as the id of the active group. A value of 0 means
                        // no group is active.
                        if (actors[i].group == fontHeight) {
                            actors[i].group = -1;
                            
                        }
                        if (actors[i].group == -1) {
                            nLeft++;
                           
                            actors[i].update();

                            // actors[i] is checked again because update() can null its own slot.
                            // The linked actor of type 10 is skipped in this mode.
                            if (actors[i] != null && actors[i].linked != null && actors[i].linked.type != 10) {
                                actors[i].linked.update();
                               
                            }
                        }
                }
            }

            // current group cleared: scroll down to the next section
            if (nLeft == 0 && animFrame != 0) {
                int deltaSum;
                // Each pending scroll step moves the camera, the player and anchorIndex together.
                // For example, animFrame 1 adds 400 to bannerMode, 400 to player.y and 20 to
                // anchorIndex.
                bannerMode += (deltaSum = animFrame * 400);
                cameraY3 = bannerMode;
                player.y += deltaSum;
                player.refreshPosition(true);
                anchorIndex += animFrame * 20;
                animFrame = 0;
                hoverIndex = -1;
                fontHeight = 0;
            }
        } else {
            for (int i = 0; i < entityCount; i++) {
                if (actors[i] != null) {
                	actors[i].preUpdate();
                }
                if (actors[i] != null && (actors[i].stateFlags & 256) == 0
                        && (actors[i].cullLevel < 2 && (actors[i].stateFlags & 32) == 0 || (actors[i].stateFlags & 16) != 0)
                        && actors[i].type != 71) {
                        if (actors[i] != null && actors[i].hasEffect()) {
                            actors[i].updateEffect();
                        }
                        actors[i].update();
                      
                        if (actors[i] != null && actors[i].linked != null) {
                            actors[i].linked.update();
                           
                        }
                }
            }
        }
        player.update();
       
        if (player.linked != null) {
            player.linked.update();
           
        }
        if (player.companion != null && player.companion.type == -999) {
            player.companion.update();
           
        }


        if (stageModes[levelIndex] == 3) {
                initCamera();
        } else {
                updateCamera(speedScale);

                switch (hitCount) {
                    case 0:

                        break;
                    case 1:
                        nLeft = 0;
                        // Slot 0 is never animated. nLeft is reset on every pass, so only the last
                        // slot decides whether the slide finished. State 1 slides the slots up by
                        // 25 px per frame to their offsets, then enters selection state 3 with a
                        // 25 frame timer.
                        for (int i = 1; i < pendingCount; i++) {
                            nLeft = 0;
							slotPos[i] -= 25;
                            if (slotPos[i] <= slotOffsets[i]) {
                                nLeft = 1;
								slotPos[i] = slotOffsets[i];
                            }
                        }

                        if (nLeft != 0) {
                            hitCount = 3;
                            currentStage = 25;
                        }
                        break;
                    case 2:
                        nLeft = 0;
                        for (int i = 1; i < pendingCount; i++) {
                            nLeft = 0;
							// State 2 slides the slots down by 25 px per frame until they reach
							// 295, then returns to idle state 0.
							slotPos[i] += 25;
                            if (slotPos[i] >= 295) {
                                nLeft = 1;
								slotPos[i] = 295;
                            }
                        }
                        if (nLeft != 0) {
                            hitCount = 0;
                           
                        }
                        break;
                    case 3:

                        // currentStage counts down to an automatic confirm. Cycling resets it to
                        // 25 and confirming jumps it to 8. Input is taken only while currentStage
                        // is above 8. When it reaches 0, the character stored in savedIds for the
                        // chosen slot is applied.
                        currentStage--;
                        if (isKeyPressed(33024) && currentStage > 8) {
                            // The selection wraps in both directions across 0 to pendingCount - 1.
                            if (--pendingCount2 < 0) {
                                pendingCount2 = pendingCount - 1;
                               
                            }
                            currentStage = 25;
                        }
                        if (isKeyPressed(16388) && currentStage > 8) {
                            if (++pendingCount2 >= pendingCount) {
                                pendingCount2 = 0;
                               
                            }
                            currentStage = 25;
                        }
                        if (isKeyPressed(65568) && currentStage > 8) {
                            currentStage = 8;
                        }

                        if (currentStage <= 0) {
                            hitCount = 2;
                            currentStage = 0;
                            player.switchCharacter(savedIds[pendingCount2]);
                           
                        }

                        break;
                }
        }
        if (dialogUnit != null && dialogUnit.params[0] == 1 && (gameState != 13) && dialogUnit.action != 4 && dialogUnit.action != 5) {
            switch (dialogUnit.pollDialog()) {
                case 0:
                    break;
                case 1:
                    if (frameTick % 2 == 0) {
                    	sprites[10].drawFrame(graphics, 38, 0, 200, 148, 0, 0, 0);
                    }
                    break;
                case 2:
                    changeState(13);
                    selectedIndex = 0;
                    break;

                default:
                    break;
            }
        }
        if (player2 != null && player2.switches[2] && player2.switches[1]) {
            // This runs player2 to completion within one frame, provided its switches 2 and 1 are
            // both set.
            while (player2 != null && player2.isRunning()) {
                player2.step();
                
            }
            
            // After the run, stage mode 3 syncs the banner fields with the camera.
            if (stageModes[levelIndex] == 3) {
            	bannerState = cameraX2;
            	bannerMode = cameraY3;
            }
        }
        drawWorld(false);
        if (isFieldClear()) {
            sprites[13].drawFrame(graphics, 41, 0, 10, 286, 0, 0, 0);
            if (isKeyPressed(262144)) {
                if (player2 != null) {
                	player2.finish();
                	
                }
                selectedIndex = 0;
                changeState(14);
               
            }

        }
    }

}
