/*
 * Runs the game screen as a MIDP canvas whose whole state lives in static fields shared by every
 * method, so calls read and change the same actors, camera and flags rather than passing values
 * around. Each frame, updateActors advances the actors, moves the camera and calls drawWorld,
 * which paints terrain, actors, layered sprites and overlays into the back buffer; drawScene then
 * copies that buffer to the screen. Bits in dirtyFlags2 gate which of these steps redraw. A small
 * pack reader at the end opens a resource stream, reads a little-endian header of entry offsets,
 * seeks forward to one entry and loads its bytes, which loadPackEntry turns into a Sprite.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int activeSlot;
    static byte[][] slotFlags = new byte[5][2];
    static byte[][] slotLabels = new byte[5][7];
    static int selectedIndex2;
    static boolean needsRedraw;
    static byte[] frameImageA;
    static byte[] dataBuffer;
    static int activeItem;
    static int frameTicks;
    static byte[] unlockedArr = new byte[5];
    static int frameCount;
    static int cursorX;
    /**
     * Starts with every bit except the sign bit set, so each bit-gated draw step runs on the first
     * frame; drawMessage clears bit 0 once it has drawn.
     */
    static int dirtyFlags2 = Integer.MAX_VALUE;
    static int scrollOffset;
    static Actor focusActor;
    static short[] attackTable;
    static boolean isLoading;
    static boolean gameOver;
    static Actor actingUnit;
    static boolean menuOpen;
    static int lapCount;
    static int cursorPos;
    static boolean isRunning;
    /**
     * Index 5 is the actor that the camera, tile snapping and sprite hiding treat as the player,
     * and indexes 0 to 4 line up with the five slot arrays; the update and draw loops walk all 13
     * and skip null entries.
     */
    static Actor[] actors = new Actor[13];
    static int gameState;
    static boolean paused;
    static int cameraY;
    static int introTicks;
    static int minimumLevel;
    static int maximumLevel;
    static int levelCap;
    static FrameData audioManager;
    static FrameData[] spriteSheets;
    static byte[][] levelChunks = new byte[3][];
    static byte[] mapTiles;
    static int mapWidth;
    static Image backBuffer;
    static Graphics screenGraphics;
    static int lastTileX;
    static int lastTileY;
    static int lastPenX;
    static int lastPenY;
    static int viewX;
    static boolean isGameOver;
    static boolean hasTextBox;
    static FrameData menuSprite;
    static int pendingCount;
    static boolean gameOver2;
    static Actor cameraTarget;
    static byte[] barCache = new byte[3];
    static byte[] lastStatBytes = new byte[2];
    static byte[] extraByte = new byte[1];
    static byte buttonState = (byte)0;
    static byte blendMode = (byte)0;
    /**
     * Holds an x and y position per slot, filled in when a dragged actor with a slot is released.
     */
    static int[][] petStats = new int[5][2];
    static int lastItemY;
    static int cursorIndex;
    static byte[] currentText;
    static FrameData speaker;
    static int direction;
    static int boxHeight;
    static int bonusTimer;
    static int boxOffsetY;
    static int lastMenuIndex;
    static int animStep2;
    static int energy;
    static int dayCount;
    static int checkpoint;
    static int health;
    static int autoFlag;
    static int hintTimer2;
    static int itemLimit;
    static byte[] byteBuffer;
    static AnimatedSprite effectSprite;
    static int effectX;
    static Actor activePet;
    static AnimatedSprite overlayEffect;
    static int overlayX;
    static int overlayY;
    static AnimatedSprite currentLayer;
    static AnimatedSprite[] dogSprites;
    static int[] spriteIndexes;
    static byte[] tileMarks;
    static int lastCamX;
    static int lastCamY;
    static int camX;
    static int camY;
    static int camMinX;
    static int camMinY;
    static int camMaxX;
    static int camMaxY;
    static int mapPixelW;
    static int mapPixelH;
    static AnimatedSprite activeLayer;
    static boolean busyFlag;
    static int mode;
    static int lastMode;
    static Actor followTarget;
    static int targetX;
    static int targetY;
    static Graphics backBufferGraphics;
    static byte[] keys;
    static int frameCounter;
    static long nextEventTime;

    static AnimatedSprite effectSource;
    static Actor currentUnit;
    static int attackKind;
    static int actorCount;
    static int ballX, ballY, barH, barSegA, barSegB;
    static boolean ballActive;
    static int listY, listEnd, bounceOffset;
    static boolean cameraFollow;
    private static byte[] dataBytes;
    /**
     * Stores the action in viewX. Action 0 sets the player's actionState to 1. Action 19 applies
     * only to an acting unit not already in animation 96: it resets both slots for the unit's
     * kind, marks the unit's tile and switches it to 96, so a repeat call does no more. The
     * current layer's sprite is reset to sheet 7 for every action.
     */
    static final void setCurrentAction(int action) {
      viewX = action;
      if(viewX == 0 && actors[5] != null) {
         actors[5].commandState = 1;
      } else if(viewX == 19 && actingUnit != null && actingUnit.animState != 96) {
         for(int i = 0; i < 2; ++i) {
            Actor.clearFlagBit(i, actingUnit.unitType);
         }

         // Positions carry 8 fractional bits and tiles are 11 pixels wide, so posX / 11 >> 8 gives
         // the column; e.g. posX 7000 gives 636 >> 8, column 2. Row times mapWidth plus column is
         // the flat index.
         int tile = (actingUnit.posY / 11 >> 8) * mapWidth + (actingUnit.posX / 11 >> 8);
         tileMarks[tile] = -1;
         actingUnit.setState(96);
      }

      if(currentLayer != null) {
         currentLayer.sheet = spriteSheets[7];
      }

   }
   /**
    * Checks keyState entries in the fixed priority order 1, 2, 3, 4, 8, 10, 9, 7 and returns the
    * position 0 to 7 of the first positive one, or -1 when none is positive; entries 9 and 10 are
    * tried in reverse order.
    */
   private static int firstNonZeroStat() {
      int index = -1;
      if(keys[1] > 0) {
         index = 0;
      } else if(keys[2] > 0) {
         index = 1;
      } else if(keys[3] > 0) {
         index = 2;
      } else if(keys[4] > 0) {
         index = 3;
      } else if(keys[8] > 0) {
         index = 4;
      } else if(keys[10] > 0) {
         index = 5;
      } else if(keys[9] > 0) {
         index = 6;
      } else if(keys[7] > 0) {
         index = 7;
      }

      return index;
   }
   private static void drawMessage(boolean showCaption) {
      // Repaints only while bit 0 of dirtyFlags2 is set; the closing &= -2 clears just that bit,
      // so the backdrop is drawn once until something sets the bit again.
      if((dirtyFlags2 & 1) != 0) {
         screenGraphics.setColor(14284799);
         screenGraphics.fillRect(0, 0, 128, 128);
         screenGraphics.setColor(8185087);
         screenGraphics.fillRect(0, 0, 128, 0);
         if(showCaption) {
            menuSprite.currentPalette = 2;
            menuSprite.drawBytes(screenGraphics, getResource(71), 64, 126, 33);
         }

         audioManager.paintPiece(screenGraphics, 0, 64, 8, 0, 0, 0);
         dirtyFlags2 &= -2;
      }

   }
   private static void drawScene(Graphics g) {
      // The caption is left off in states 49 and 50; the back buffer is copied to the screen
      // whether or not the message step drew anything.
      drawMessage(gameState != 49 && gameState != 50);
      g.drawImage(backBuffer, 0, 0, 0);
   }
   private static boolean tickLoadingBar(int steps) {
      // cameraY serves as the step counter here: loading is done on the last step, and from the
      // second-to-last step the percentage is forced to 100.
      boolean done = cameraY >= steps - 1;
      int percent;
      if(cameraY >= steps - 2) {
         percent = 100;
      } else {
         // maximumLevel gains levelCap on each call and keeps 8 fractional bits, so shifting it
         // down gives the whole percent; e.g. 12800 gives 50.
         percent = maximumLevel >> 8;
         maximumLevel += levelCap;
      }

      backBufferGraphics.setClip(0, 0, 128, 128);
      backBufferGraphics.setColor(16296056);
      backBufferGraphics.fillRect(0, 0, 128, 128);
      if(done) {
         // blinking prompt
         if((frameCounter & 7) < 4) {
            menuSprite.drawBytes(backBufferGraphics, frameImageA, 64, 110, 3);
         }
      } else {
         menuSprite.currentPalette = 1;
         menuSprite.drawBytes(backBufferGraphics, dataBuffer, 64, 110, 3);
      }

      // The bar is drawn at twice the percent, capped at 100, so it looks full once the
      // accumulator reaches 50 percent.
      drawHealthBar(64, 120, percent << 1 > 100?100:percent << 1, 100);
      // A cameraY of -1 marks the first call: it is reset to 0 and false is returned after one
      // drawn frame. After that the result is true while loading and, once done, whatever
      // anyKeyReleased reports.
      if(cameraY == -1) {
         cameraY = 0;
         return false;
      } else {
         return done?anyKeyReleased():true;
      }
   }
   private static void drawPackImage(String packName, int entry, int x, int y, int anchor) {
      // Each call reloads the entry from its pack, so every draw reopens and rereads the resource
      // stream.
      FrameData image = loadPackEntry(packName, entry);
      image.currentPalette = 0;
      image.paintPiece(screenGraphics, x, y, anchor, 0, 0, 0);
   }
   private static FrameData loadPackEntry(String packName, int entry) {
      // The pack is closed right after the read, so the next pack call always starts from a fresh
      // stream.
      openPack(packName);
      byte[] data = readPackEntry(entry);
      closePack();
      FrameData sprite = new FrameData();
      sprite.load(data, 0);
      sprite.currentPalette = 0;
      return sprite;
   }
   private static void releasePack() {
      closePack();
   }
   private static void releaseDragged(boolean keepTarget) {
      // snap the player to the centre of its tile
      actors[5].posX = ((actors[5].posX / 11 >> 8) * 11 << 8) + 1280;
      actors[5].posY = ((actors[5].posY / 11 >> 8) * 11 << 8) + 1280;
      beginDialog(16, 0);
      // Only a false argument drops the dragged actor's own target. Its position is saved to
      // petStats when it has a slot, before the reference is cleared and action 0 is set.
      if(!keepTarget) {
         cameraTarget.clearTarget();
      }

      if(cameraTarget.actionType != -1) {
         petStats[cameraTarget.actionType][0] = cameraTarget.posX;
         petStats[cameraTarget.actionType][1] = cameraTarget.posY;
      }

      cameraTarget = null;
      selectedIndex2 = -1;
      setCurrentAction(0);
   }
   private static void updateCountdown() {
      if(autoFlag > 0 && (animStep2 <= 0 || lastItemY >= 5 && lastItemY <= 7) && autoFlag != 3 && autoFlag == 4) {
         backBufferGraphics.setColor(0);
         // The black band grows 7 pixels per step: scrollOffset 20 draws nothing, 10 draws 70
         // pixels and 0 draws 140, wider than the screen.
         backBufferGraphics.fillRect(0, 21, (20 - scrollOffset) * 7, 91);
         // At zero the stats are reduced by recalcStats, which acts only because isLoading is set
         // just before, and then saveOrLoad is called with true.
         if(scrollOffset == 0) {
            lastMode = 0;
            busyFlag = true;
            checkpoint = dayCount;
            isLoading = true;
            recalcStats();
            saveOrLoad(true);
         }

         // State 41 holds the countdown in place.
         if(gameState != 41) {
            --scrollOffset;
         }
      }

   }
   static final void resetActors() {
      autoFlag = 2;

      // The loop bound is inclusive, so actorCount is the highest index reset, and every entry up
      // to it must be non-null. Each of the three stats is refilled from defaultStatValues[0] and
      // marked active.
      for(int i = 0; i <= actorCount; ++i) {
         Actor.maxStatValues[actors[i].slot][0] = Actor.defaultStatValues[0];
         Actor.maxStatValues[actors[i].slot][1] = Actor.defaultStatValues[0];
         Actor.maxStatValues[actors[i].slot][2] = Actor.defaultStatValues[0];
         actors[i].statsActive = true;
      }

   }
   private static int getLevel() {
      // Thresholds of 25, 37, 49, 60 and 69 days map to levels 1 to 5; e.g. dayCount 50 gives 3,
      // and any negative count gives -1.
      return dayCount >= 69?5:(dayCount >= 60?4:(dayCount >= 49?3:(dayCount >= 37?2:(dayCount >= 25?1:(dayCount >= 0?0:-1)))));
   }
   // Surrounds the text with "< " and " >" as requested.
   private static byte[] wrapInTag(int textId, boolean openTag, boolean closeTag) {
      // The result is always four bytes longer than the text, and a tag that is left out leaves
      // its bytes zero at the end. Bytes 60 and 62 are the ASCII angle brackets and 32 is a space.
      byte[] text = getResource(textId);
      byte[] result = new byte[text.length + 4];
      int pos = 0;
      if(openTag) {
         result[pos++] = 60;
         result[pos++] = 32;
      }

      System.arraycopy(text, 0, result, pos, text.length);
      pos += text.length;
      if(closeTag) {
         result[pos++] = 32;
         result[pos] = 62;
      }

      return result;
   }
   private static void recalcStats() {
      // Does its work only while isLoading is set and clears it at the end, so one countdown
      // reduces the stats once.
      if(isLoading) {
         // Allows 900 per occupied slot; e.g. three occupied slots give 2700.
         itemLimit = 900 * countOccupiedSlots();

         for(int i = 0; i <= actorCount; ++i) {
            Actor actor;
            // Stats up to 5000 are passed on at 80 percent through (x << 3) / 10, e.g. 4000
            // becomes 3200; anything larger is passed on as 5000.
            if(Actor.maxStatValues[(actor = actors[i]).slot][0] <= 5000) {
               actor.setStat(0, (Actor.maxStatValues[actor.slot][0] << 3) / 10);
            } else {
               actor.setStat(0, 5000);
            }

            if(Actor.maxStatValues[actor.slot][1] <= 5000) {
               actor.setStat(1, (Actor.maxStatValues[actor.slot][1] << 3) / 10);
            } else {
               actor.setStat(1, 5000);
            }

            if(Actor.maxStatValues[actor.slot][2] <= 5000) {
               actor.setStat(2, (Actor.maxStatValues[actor.slot][2] << 3) / 10);
            } else {
               actor.setStat(2, 5000);
            }

            // After setStat the working stats are zeroed and marked inactive; resetActors is the
            // method shown that refills them.
            Actor.maxStatValues[actor.slot][0] = 0;
            Actor.maxStatValues[actor.slot][2] = 0;
            Actor.maxStatValues[actor.slot][1] = 0;
            actor.statsActive = false;
         }

         for(int i = 0; i < 5; ++i) {
            unlockedArr[i] = 0;
         }

         isLoading = false;
      }

   }
   static final void activateSlot(int slot) {
      // The flag is set even when the actor or its sprite sheet is absent; activate runs only when
      // both exist.
      slotFlags[slot][0] = 1;
      if(spriteSheets[slot] != null && actors[slot] != null) {
         actors[slot].attachSprites();
      }

   }
   private static void loadActor(int slot, int variant, int labelId) {
      // activeSlot is set first so the label copy below lands in this slot. The label must fit in
      // the slot's 7 bytes or the copy throws, and a shorter label leaves the bytes after it
      // unchanged.
      activeSlot = slot;
      activateSlot(slot);
      actors[slot].variant = variant;
      actors[slot].setStat(0, 5000);
      actors[slot].setStat(2, 5000);
      actors[slot].setStat(1, 5000);
      byte[] label = getResource(labelId);
      System.arraycopy(label, 0, slotLabels[activeSlot], 0, label.length);
   }
   private static void updatePlayer() {
      // getTileAt reads the tile under the acting unit in mode 0 and under the player in other
      // modes; a result of 0 ends the interaction.
      int slot = getTileAt(actingUnit.posX, actingUnit.posY);
      if(mode == 0) {
         int dx6 = Math.abs(actingUnit.posX - actors[6].posX);
         int dy6 = Math.abs(actingUnit.posY - actors[6].posY);
         int dx7 = Math.abs(actingUnit.posX - actors[7].posX);
         int dy7 = Math.abs(actingUnit.posY - actors[7].posY);
         // In mode 0 nothing ends while the unit is within 1 pixel (256) of actor 6 on both axes,
         // or within 2 pixels across and 4 pixels down of actor 7.
         if(dx6 <= 256 && dy6 <= 256 || dx7 <= 512 && dy7 <= 1024) {
            return;
         }
      } else {
         slot = getTileAt(actors[5].posX, actors[5].posY);
      }

      // Ending drops the action, sets the player's animation to 10, deactivates the active slot's
      // stats and clears actingUnit; units of kind below 5 also lose their speed and move timer.
      if(slot == 0) {
         setCurrentAction(-1);
         actors[5].animState = 10;
         actingUnit.linked = false;
         actors[activeSlot].statsActive = false;
         if(actingUnit.unitType < 5) {
            Actor unit = actingUnit;
            actingUnit.velY = 0;
            unit.velX = 0;
            actingUnit.airTime = 0;
         }

         actingUnit = null;
      }

   }
   private static boolean anyActorActive() {
      // Only the first five actors are checked, and all five must be non-null.
      for(int i = 0; i < 5; ++i) {
         if(!actors[i].idle) {
            return true;
         }
      }

      return false;
   }
   private static void resetGame() {
      // Runs only when saveOrLoad(false) returns false: each label is blanked by zeroing its first
      // byte, days and checkpoint are reset, and the game-over flags are set before the first
      // save is written.
      if(!saveOrLoad(false)) {
         for(int i = 0; i < slotLabels.length; ++i) {
            slotLabels[i][0] = 0;
         }

         dayCount = 0;
         checkpoint = dayCount;
         pendingCount = 2;
         gameOver2 = false;
         isGameOver = true;
         hasTextBox = true;
         saveOrLoad(true);
      }

   }
   private static void updateActors() {
      // Bit 4 (value 16) of dirtyFlags2 gates the whole world step; actors advance only in state
      // 39 when neither paused nor over, but the camera and world are drawn in every state.
      if((dirtyFlags2 & 16) != 0) {
         if(gameState == 39 && !paused && !gameOver) {
            for(int i = 0; i < 13; ++i) {
               if(actors[i] != null) {
                  actors[i].update();
               }
            }
         }

         updateCamera();
         drawWorld();
      }

   }
   private static void drawBarHorizontal() {
      // The frame is one pixel larger than the bar on each side; two end segments of barSegA sit
      // around a middle of barSegB, so the length is 2 * barSegA + barSegB, and a small marker
      // square at x listY is drawn on top.
      backBufferGraphics.setColor(26367);
      backBufferGraphics.fillRect(ballX - 1, ballY - 1, 2 * barSegA + barSegB + 2, barH + 2);
      backBufferGraphics.setColor(16750080);
      backBufferGraphics.fillRect(ballX, ballY, barSegA, barH);
      backBufferGraphics.setColor(65280);
      backBufferGraphics.fillRect(ballX + barSegA, ballY, barSegB, barH);
      backBufferGraphics.setColor(16750080);
      backBufferGraphics.fillRect(ballX + barSegA + barSegB, ballY, barSegA, barH);
      backBufferGraphics.setColor(0);
      backBufferGraphics.fillRect(listY, ballY + 1, bounceOffset, bounceOffset);
      backBufferGraphics.setColor(16711680);
      backBufferGraphics.drawLine(listY + 1, ballY + 2, listY + 1, ballY + 2);
   }
   private static void drawBarVertical() {
      // Same layout as the horizontal bar turned on its side; the marker moves along y at listEnd
      // instead of along x at listY.
      backBufferGraphics.setColor(26367);
      backBufferGraphics.fillRect(ballX - 1, ballY - 1, barH + 2, 2 * barSegA + barSegB + 2);
      backBufferGraphics.setColor(16750080);
      backBufferGraphics.fillRect(ballX, ballY, barH, barSegA);
      backBufferGraphics.setColor(65280);
      backBufferGraphics.fillRect(ballX, ballY + barSegA, barH, barSegB);
      backBufferGraphics.setColor(16750080);
      backBufferGraphics.fillRect(ballX, ballY + barSegA + barSegB, barH, barSegA);
      backBufferGraphics.setColor(0);
      backBufferGraphics.fillRect(ballX + 1, listEnd, bounceOffset, bounceOffset);
      backBufferGraphics.setColor(16711680);
      backBufferGraphics.drawLine(ballX + 2, listEnd + 1, ballX + 2, listEnd + 1);
   }
   private static void drawWorld() {
      // Long hints in mode 0 set the remembered tile and pen positions to -1, which matches no
      // real tile.
      if(hintTimer2 > 80 && mode == 0) {
         lastTileX = -1;
         lastTileY = -1;
         lastPenX = -1;
         lastPenY = -1;
      }

      int left = camX >> 8;
      int top = camY >> 8;
      int focusX = targetX;
      int focusY = targetY;
      if(followTarget != null) {
         focusX = followTarget.posX >> 8;
         focusY = followTarget.posY >> 8;
      }

      // The offset puts the focus 64 pixels right and 45 down in the 128 by 91 viewport, clamped
      // between 0 and the map size minus the viewport; e.g. a focus 30 pixels past left gives -34,
      // clamped to 0.
      int offsetX = focusX - left - 64;
      int offsetY = focusY - top - 45;
      int maxOffsetX = mapPixelW - 128;
      int maxOffsetY = mapPixelH - 91;
      if(offsetX < 0) {
         offsetX = 0;
      } else if(offsetX > maxOffsetX) {
         offsetX = maxOffsetX;
      }

      if(offsetY < 0) {
         offsetY = 0;
      } else if(offsetY > maxOffsetY) {
         offsetY = maxOffsetY;
      }

      // The viewport starts 21 pixels down. Terrain and scroll use the camera position, while
      // actors and sprites get left and top with the offset added.
      backBufferGraphics.setClip(0, 21, 128, 91);
      int screenX = 0 - offsetX;
      int screenY = 21 - offsetY;
      updateTileBuffer(left, top);
      drawBackground(screenX, screenY);
      left += offsetX;
      top += offsetY;

      for(int i = 0; i < 13; ++i) {
         if(actors[i] != null) {
            actors[i].render(backBufferGraphics, 0, 21, left, top);
         }
      }

      // effectX 8 draws the highlight beneath the sprite layers; any other value draws it on top,
      // after the overlay.
      if(effectX == 8) {
         drawPointer(0, 21, left, top);
      }

      // Sprites keep drawing but stop animating in state 44 or while needsRedraw is set.
      boolean animate = gameState != 44 && !needsRedraw;
      AnimatedSprite node;

      // nodes below depth 8 are drawn first, then the rest
      for(node = activeLayer; node != null && node.depth < 8; node = node.next) {
         if(node.animIndex != -1) {
            node.paint(backBufferGraphics);
            if(animate) {
               node.nextFrame();
            }
         }
      }

      while(node != null) {
         // The player's first sprite is hidden while the game is over or the menu is open.
         if(node.animIndex != -1 && (node != actors[5].parts[0] || !gameOver && !menuOpen)) {
            node.paint(backBufferGraphics);
            if(animate) {
               node.nextFrame();
            }
         }

         node = node.next;
      }

      if(overlayEffect != null && overlayEffect.animIndex != -1) {
         // World position minus the view origin gives the screen position; 5376 is 21 << 8, the
         // viewport's top edge.
         overlayEffect.originX = overlayX - (left << 8) + 0;
         overlayEffect.originY = overlayY - (top << 8) + 5376;
         overlayEffect.paint(backBufferGraphics);
         if(!paused && !gameOver) {
            overlayEffect.nextFrame();
         }
      }

      if(effectX != 8) {
         drawPointer(0, 21, left, top);
      }

      if(ballActive && (attackKind == 2 || attackKind == 1)) {
         if(attackKind == 2) {
            drawBarHorizontal();
         } else {
            drawBarVertical();
         }
      }

      drawMenu(left, top);
      // When the hint timer runs out, the countdown in updateCountdown starts with scrollOffset 20
      // and autoFlag 4.
      if(hintTimer2 > 0 && --hintTimer2 == 0) {
         scrollOffset = 20;
         autoFlag = 4;
      }

      if(mode == 1) {
         drawMessageBox();
      }

   }
   // Camera and target positions are fixed point with 8 fractional bits.
   private static void updateCamera() {
      // Nothing moves unless cameraFollow is set; a focus actor, when given, first carries the
      // player to its position.
      if(cameraFollow) {
         if(focusActor != null) {
            actors[5].posX = focusActor.posX;
            actors[5].posY = focusActor.posY;
         }

         if(gameState == 39 || gameState == 40) {
            int focusX = targetX;
            int focusY = targetY;
            if(followTarget != null) {
               focusX = followTarget.posX;
               focusY = followTarget.posY;
            }

            // Following the player uses a dead zone: the camera moves only when the player leaves
            // 42 to 84 pixels across or 30 to 60 pixels down from its edge (10752, 21504, 7680 and
            // 15360 shifted down by 8). Any other focus, including a set focusActor, is centred at
            // 66 by 45 pixels.
            if(followTarget == actors[5] && focusActor == null) {
               if(focusX - camX < 10752) {
                  camX = focusX - 10752;
               } else if(focusX > camX + 21504) {
                  camX = focusX - 21504;
               }

               if(focusY - camY < 7680) {
                  camY = focusY - 7680;
               } else if(focusY > camY + 15360) {
                  camY = focusY - 15360;
               }
            } else {
               camX = focusX - 16896;
               camY = focusY - 11520;
            }

            clampCamera();
            // A move under a quarter pixel (64) on both axes clears isRunning once the camera has
            // settled.
            if(Math.abs(camX - lastCamX) < 64 && Math.abs(camY - lastCamY) < 64) {
               isRunning = false;
            }

            lastCamX = camX;
            lastCamY = camY;
         }
      }

   }
   static final void setFollowTarget(Actor target, int x, int y) {
      // x and y are pixels and are stored with 8 fractional bits; the point is used only while
      // target is null.
      followTarget = target;
      targetX = x << 8;
      targetY = y << 8;
   }
   private static void clampCamera() {
      // Each axis is tested against the minimum first, so the limits need min <= max for the clamp
      // to hold.
      if(camX < camMinX) {
         camX = camMinX;
      } else if(camX > camMaxX) {
         camX = camMaxX;
      }

      if(camY < camMinY) {
         camY = camMinY;
      } else if(camY > camMaxY) {
         camY = camMaxY;
      }

   }
   static final void focusOnActor(int index) {
      // focusActor is set for this single update, so the player is moved to the actor and the
      // camera centres on it at once; later frames go back to normal following.
      focusActor = actors[index];
      updateCamera();
      focusActor = null;
   }
   // Draws count boxes; value is in thirds of a box.
   private static void drawSegments(int value, int count, int x, int y, int borderColor, int fillColor, int grow) {
      // e.g. value 7, grow 2: two full 6-pixel boxes plus one third, 2 pixels wide, filled from x
      // + 13; the fill starts one pixel in, inside the border.
      y += 2;
      int fullBoxes = value / 3;
      int thirds = value % 3;
      int thirdWidth = (grow + 4) / 3;

      for(int i = 0; i < count; ++i) {
         if(i < fullBoxes) {
            backBufferGraphics.setColor(fillColor);
            backBufferGraphics.fillRect(x + i * (4 + grow), y, 4 + grow, 4 + grow);
         }

         backBufferGraphics.setColor(borderColor);
         backBufferGraphics.drawRect(x + i * (4 + grow), y, 4 + grow, 4 + grow);
      }

      backBufferGraphics.setColor(fillColor);
      backBufferGraphics.fillRect(x + (fullBoxes * (4 + grow) + 1), y + 1, thirdWidth * thirds, 4 + grow - 1);
   }

    // Pack header: entry count, then the end offset of each entry, as little-endian ints.
    private static boolean openPack(String name) {
      // Asking for the pack already open returns at once without rewinding. Otherwise the old
      // stream is closed, the new one opened and packPosition restarted so later seeks know where
      // the stream stands. Errors are swallowed and the result is always true.
      if(name.equals(decodeKey)) {
         return true;
      } else {
         try {
            if(resourceStream != null) {
               resourceStream.close();
               resourceStream = null;
               (new StringBuffer()).append("after ").append(decodeKey).append(" pack close").toString();
            }

            decodeKey = name;
            resourceStream = decodeKey.getClass().getResourceAsStream(name);
            packPosition = 0;
            (new StringBuffer()).append("after ").append(name).append(" pack open").toString();
            packEntryCount = readInt32();
            packHeaderSize = 4;
            // packEntryStart has one extra slot so that entry i ends where entry i + 1 starts;
            // each size subtracts 1 for the lead byte seekEntry skips. packHeaderSize ends at 4 +
            // 4 * count, e.g. 16 for three entries.
            packEntryStart = new int[packEntryCount + 1];
            packEntrySize = new int[packEntryCount];
            packEntryStart[0] = 0;

            for(int i = 0; i < packEntryCount; ++i) {
               packEntryStart[i + 1] = readInt32();
               packHeaderSize += 4;
               packEntrySize[i] = packEntryStart[i + 1] - packEntryStart[i] - 1;
            }
         } catch (Exception ex) {
            ;
         }

         return true;
      }
   }
   // Moves to an entry and skips the single byte that precedes its data.
   private static void seekEntry(int entry) {
      // Table offsets are relative to the end of the header; e.g. header 16 and start 50 give
      // target 66. A stream already past the target is reopened and the whole target skipped;
      // otherwise only the gap is skipped, since the stream only reads forward.
      int target = packEntryStart[entry] + packHeaderSize;
      if(packPosition == target) {
         readByte();
         return;
      } else if(packPosition > target) {
         resourceStream = decodeKey.getClass().getResourceAsStream(decodeKey);
         packPosition = 0;
      } else {
         target -= packPosition;
      }

      skipBytes(target);
      readByte();
   }
   private static void skipBytes(int count) {
      // A 256-byte scratch buffer is made once and reused; skipped data is read into it and thrown
      // away.
      if(dataBytes == null) {
         dataBytes = new byte[256];
      }

      while(count > 256) {
         readInto(dataBytes, 0, 256);
         count -= 256;
      }

      if(count > 0) {
         readInto(dataBytes, 0, count);
      }

   }
   private static void closePack() {
      // Resets decodeKey to null and packPosition to -1, so the next openPack reopens even for the
      // same name.
      if(decodeKey != null) {
         if(resourceStream != null) {
            try {
               resourceStream.close();
               resourceStream = null;
            } catch (Exception ex) {
            ;
            }
         }

         packEntryStart = null;
         packEntrySize = null;
         (new StringBuffer()).append("after ").append(decodeKey).append(" pack close").toString();
         packPosition = -1;
         decodeKey = null;
      }

   }
   private static int readByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception ex) {
         ;
      }

      // End of stream returns -1 without advancing packPosition.
      if(value >= 0) {
         ++packPosition;
      }

      return value;
   }
   private static int readFully(byte[] buffer) {
      return readInto(buffer, 0, buffer.length);
   }
   private static int readInto(byte[] buffer, int offset, int length) {
      int pos = offset;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = resourceStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
         }
      } catch (Exception ex) {
         ;
      }

      // packPosition moves on by the full requested length.
      packPosition += length;
      return length;
   }
   private static byte[] readPackEntry(int entry) {
      // Out-of-range entries give null; a valid entry returns exactly packEntrySize bytes, the
      // data after its skipped lead byte.
      if(entry >= 0 && entry < packEntryCount) {
         seekEntry(entry);
         byte[] data = new byte[packEntrySize[entry]];
         readFully(data);
         return data;
      } else {
         return null;
      }
   }
   private static int readUnsignedByte() {
      return readByte() & 255;
   }
   private static int readUnsignedShort() {
      return readUShortLE();
   }
   private static int readUShortLE() {
      // Java evaluates operands left to right, so the first byte read becomes the low byte; e.g.
      // bytes 0x34 then 0x12 give 0x1234.
      return readByte() & 255 | (readByte() & 255) << 8;
   }
   private static int readInt32() {
      return readInt32Raw();
   }
   private static int readInt32Raw() {
      // Four bytes read in order, lowest first.
      return readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
   }
   private static int writeInt(byte[] buffer, int offset, int value) {
      // Writes lowest byte first, matching readIntAt, and returns the offset just past the four
      // bytes so writes can be chained.
      buffer[offset++] = (byte)(value & 255);
      buffer[offset++] = (byte)(value >>> 8 & 255);
      buffer[offset++] = (byte)(value >>> 16 & 255);
      buffer[offset++] = (byte)(value >>> 24 & 255);
      return offset;
   }
   private static int writeLong(byte[] buffer, int offset, long value) {
      // Eight bytes, lowest first; returns the offset after them.
      buffer[offset++] = (byte)((int)(value & 255L));
      buffer[offset++] = (byte)((int)(value >>> 8 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 16 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 24 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 32 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 40 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 48 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 56 & 255L));
      return offset;
   }
   static short readShort(byte[] buffer, int offset) {
      // Two little-endian bytes narrowed to short, so a high byte of 128 or more gives a negative
      // result.
      return (short)((buffer[offset++] & 255) + ((buffer[offset] & 255) << 8));
   }
   static int readIntAt(byte[] buffer, int offset) {
      // Reads four little-endian bytes at the offset without touching the pack stream or
      // packPosition.
      return (buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8) + ((buffer[offset++] & 255) << 16) + ((buffer[offset] & 255) << 24);
   }

   /**
    * Name of the open pack, or null when none is open; its class also loads the resource.
    */
   private static String decodeKey;
   private static int packEntryCount;
   private static int[] packEntryStart;
   private static int packHeaderSize;
   private static int[] packEntrySize;
   /**
    * Bytes consumed from resourceStream so far, or -1 when no pack is open.
    */
   private static int packPosition;
   static InputStream resourceStream;
}
