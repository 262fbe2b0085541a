/*
 * Runs the game one frame at a time as a state machine keyed on the shared static `state`, where
 * each case draws a screen into the 128×128 back buffer and reads the per-frame `inputState`
 * array. Every field is static, so all methods work on one shared game and later states read
 * values that earlier states set. A case that prepares a screen sets the next state and falls
 * through, so the screen draws in the same frame. A state that a method asks for by writing
 * `queuedState` takes effect only after the frame ends.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field below is static, so there is never more than one game state, whatever number of
 * canvas objects exist.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  static boolean resetPending;
  /**
   * Public and written with the focused actor's `slot` just before `executeAction(2, -1)`
   * runs.
   */
  public static int noSelection = -1;
  /**
   * A non-zero value in column 0 marks a slot as occupied; the reset path sets column 0 of all
   * five rows to zero.
   */
  static byte[][] slotFlags = new byte[5][2];
  static byte[][] slotLabels = new byte[5][7];
  static boolean musicOn;
  static byte[] byteTable;
  static byte[] dataBuffer;
  static int tally;
  static byte[] flagBytes = new byte[7];
  static int savedCount;
  static boolean enabled = false;
  static boolean refreshPending = false;
  static int margin;
  static int span;
  static int lineHeight;
  static int depth;
  /**
   * Starts with every non-sign bit set; states OR bits such as 1, 2 and 0x10 into it rather than
   * assigning, so requests build up until something else clears them.
   */
  static int dirtyFlags2 = Integer.MAX_VALUE;
  static int quota;
  static Actor focusActor;
  static byte[] levelData;
  static short[] attackTable;
  static boolean freshStart;
  static int rank;
  static boolean gameOver;
  static int[] abilityMasks = new int[13];
  static Actor actingUnit;
  static int phase = 0;
  static int period = 0;
  static int limit;
  static int amount;
  static int extent;
  static int position;
  /**
   * Slots 0–4 are the ones stepped, reset and tested for occupancy; the entry at index 5 has its
   * `animState` set and tested by play-mode input; all 13 have their parts sorted into the draw
   * list after loading.
   */
  static Actor[] actors = new Actor[13];
  /**
   * A countdown in the same units as `frameDelta`; refilled by 1000 each time it runs out, so the
   * actors step once per 1000 units.
   */
  static int actorCount2;
  /**
   * -1 means nothing is queued; any value of 0 or more replaces `state` once the frame finishes.
   */
  static int queuedState = -1;
  static int gameState;
  static boolean repaintPending;
  static boolean drawBackground = true;
  static boolean paused;
  static int cameraX;
  /**
   * Used in two ways: state 8 stores an absolute clock deadline in it, while state 56 stores a
   * 2500 countdown that `frameDelta` reduces.
   */
  static long stateTimer;
  /**
   * Besides any camera use, it serves as the step counter for the logo animation, the loading bar
   * and the resource-loading chunks.
   */
  static int cameraY;
  static int level;
  static int advanceCount;
  static int animStep;
  static FrameData mainSprite;
  static FrameData[] spriteSheets;
  static byte[] extraBytes;
  static Image backBuffer;
  static Graphics screenGraphics;
  static int threshold;
  static int weight;
  static int cursorX;
  static int menuIndex;
  static boolean textPending;
  static boolean altTextPending;
  static FrameData menuSprite;
  /**
   * Only 0 and 2 are ever written here; the sound-option handlers toggle it, and a value of 0 lets
   * state 35 start loading at once.
   */
  static int volumeLevel;
  static boolean savedFlag;
  static Actor cameraTarget;
  static int dirtyFlags;
  static int selectedIndex;
  static int recordValue = 0;
  static byte[] lastStatBytes = new byte[2];
  static byte[] extraByte = new byte[1];
  static byte buttonState = 0;
  static byte blendMode = 0;
  static int[][] petStats = new int[5][2];
  static int battleState;
  static int cursorIndex;
  static int total;
  static int offset;
  static int delay;
  static int speechTopic;
  static int charCounter;
  static int arrowIndex;
  static int interval;
  static int capacity;
  static int balance;
  static int ratio;
  static int cycle;
  static int stride;
  static int spacing;
  static int lastMenuIndex;
  static int gap;
  static int dayCount;
  static int checkpoint;
  /**
   * -1 means no pending slot; any other value replaces `currentOption` when a game is loaded.
   */
  static int pendingSlot;
  static int autoMode;
  static int reserve;
  static int hungerTimer;
  static int eventTimer;
  static short[] shortBuffer;
  static byte[] byteBuffer;
  static int increment;
  static int scale;
  static int bias;
  static Actor spareActor;
  static Actor sceneState;
  static boolean modeSwitchRequested;
  static int currentOption;
  static int rememberedOption;
  static int lastOption;
  /**
   * Frame countdown; -1 means not yet started, which state 35 turns into 10.
   */
  static int menuOffset;
  static byte[] maskBytes;
  static Actor extraActor;
  static boolean isPaused;
  static boolean soundPaused;
  static short[][] frameTable;
  static Graphics backBufferGraphics;
  static long lastTick;
  /**
   * Entries are tested both for the value 1 and for negative values, and the code treats these as
   * separate conditions; some handlers set an entry to 0 after they act on it so it does not fire
   * again.
   */
  static byte[] keys;
  static int frameCounter;
  static long frameDelta;
  static long elapsed;
  static int savedSound;
  static Actor helperActor;
  static int recordSlot;
  static boolean pendingDialog;
  static byte[] fogBytes;
  static int bonusCount;
  static int actorCount;
  static InputStream resourceStream;
  private static String decodeKey;
  static Random random;
  static int currentTrack;
  static int currentSoundId;

  // A state that prepares a screen falls through into the state that shows it.
  private static void updateFrame()
  {
    // Runs before the dispatch, in every state, including states that match no case.
    updateDifficulty();

    switch(gameState)
    {
     case 5:
      dirtyFlags2 |= 1;
      if(gameState == 5)
      {
        byteBuffer = null;
        shortBuffer = null;
        releaseAssets();
        saveOrLoad(true);
        currentOption = -1;
      }

      // Both surfaces are cleared to black so the logo steps that follow draw on an empty screen.
      backBufferGraphics.setClip(0, 0, 128, 128);
      backBufferGraphics.setColor(0);
      backBufferGraphics.fillRect(0, 0, 128, 128);

      screenGraphics.setClip(0, 0, 128, 128);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 128);

      // Entering 7 instead of 6 means the finished animation goes to the main menu (16) with a
      // sound instead of to the timed message (8).
      gameState = 7;
      cameraY = 0;

     case 6:
     case 7:
      // Draws steps 0 to 6 over seven frames; after the seventh frame `cameraY` is 7 and the exit
      // check below passes.
      runLoadPhase(cameraY++);
      if(drawBackground)
      {
        backBufferGraphics.drawImage(backBuffer, 0, 0, 20);
      }
      drawHealthBar(64, 96, cameraY, 7);
      if(cameraY == 7)
      {
        if(gameState == 6)
        {
          gameState = 8;
        } else
        {
          gameState = 16;
          playSound(0, 1);
        }
      }
      break;

     case 8:
      menuSprite.currentPalette = 1;
      clearKeys();
      gameState = 9;
      // The message stays up for 3000 ms of clock time, however many frames that takes.
      stateTimer = System.currentTimeMillis() + 3000L;

     case 9:
      backBufferGraphics.setColor(0);
      backBufferGraphics.setClip(0, 0, 128, 128);
      backBufferGraphics.fillRect(0, 0, 128, 128);
      menuSprite.drawWrapped(backBufferGraphics, getResource(1), 64, 64, 3, 108, 0, -1);
      if(stateTimer < System.currentTimeMillis())
      {
        gameState = 12;
      }
      break;

     case 12:
      // The second of the two choices starts highlighted.
      menuIndex = 1;
      menuSprite.currentPalette = 1;
      clearKeys();
      gameState = 13;

     case 13:
      {
        backBufferGraphics.setColor(0);
        backBufferGraphics.setClip(0, 0, 128, 128);
        backBufferGraphics.fillRect(0, 0, 128, 128);
        drawInfoLabels(69, -1, false);
        // A positive result confirms the choice. Choice 0 sets `menuCount` to 2 only when it was
        // 0; choice 1 always sets it to 0. The result is saved before the sound mode and track are
        // applied.
        if(navigateOptions(2) > 0)
        {
          if(menuIndex == 0)
          {
            if(volumeLevel == 0)
            {
              volumeLevel = 2;
            }
          } else
          {
            volumeLevel = 0;
          }
          saveOrLoad(true);
          updateVolume();
          maybeStopSound(currentTrack, false);
          gameState = 14;
        }
        menuSprite.drawBytes(backBufferGraphics, getResource(0), 64, 32, 17);
        int lineY = 64;
        int option = 0;
        while(option < 2)
        {
          if(option == menuIndex)
          {
            // `(frameCounter & 7) >> 1` runs 0,0,1,1,2,2,3,3, so the arrow sways between x 34 and
            // 37.
            menuSprite.drawChar(backBufferGraphics, '>', 34 + ((frameCounter & 7) >> 1), lineY, 20);
          }
          menuSprite.drawBytes(backBufferGraphics, getResource(21 + option), 64, lineY, 17);
          option++;
          lineY += lineHeight;
        }
        break;
      }

     case 14:
      menuSprite.currentPalette = 1;
      playSound(0, 1);
      dirtyFlags2 |= 1;
      clearKeys();
      gameState = 15;

     case 15:
      if(isPaused)
      {
        isPaused = false;
        // Net effect: `isPaused` ends up true whenever `isBusy()` is false, and false
        // otherwise; it is only touched if it was already set.
        if(!isBusy())
        {
          isPaused = true;
        }
      }
      backBufferGraphics.setClip(0, 0, 128, 128);
      drawScene(backBufferGraphics);
      // Blinking prompt
      if(frameCounter % 6 > 2)
      {
        // Drawn when `frameCounter % 6` is 3, 4 or 5, so it shows on three frames out of six.
        menuSprite.currentPalette = 2;
        menuSprite.drawBytes(backBufferGraphics, getResource(2), 64, 64, 3);
      }
      if(anyKeyReleased())
      {
        gameState = 16;
      }
      break;

     case 16:
      loadResources("/10", 0);
      dirtyFlags2 |= 3;
      // The menu restarts the day count from the saved checkpoint and zeroes the idle-speech
      // countdown each time it opens.
      dayCount = checkpoint;
      charCounter = 0;
      menuIndex = 0;
      clearKeys();
      gameState = 17;

     case 17:
      {
        if(isPaused)
        {
          isPaused = false;
          if(!isBusy())
          {
            isPaused = true;
          }
        }
        // The text entries are left out of the menu when their text is missing
        int itemCount = 7;
        if(!Input.hasText())
        {
          itemCount--;
        }
        if(!Input.hasAltText())
        {
          itemCount--;
        }
        if(navigateOptions(itemCount) > 0)
        {
          stopCurrentSound();
          // Maps the visible row back to a fixed item number. With no text but an alt text, row 1
          // becomes item 2. With both missing, row 1 becomes 2 and then 3.
          int item = menuIndex;
          if(!Input.hasText() && item >= 1)
          {
            item++;
          }
          if(!Input.hasAltText() && item >= 2)
          {
            item++;
          }
          switch(item)
          {
           case 0:
            menuOffset = -1;
            currentOption = 0;
            gameState = 35;
            break;
           case 1:
            gameState = 22;
            if(textPending)
            {
              textPending = false;
              saveOrLoad(true);
            }
            break;
           case 2:
            gameState = 24;
            if(altTextPending)
            {
              altTextPending = false;
              saveOrLoad(true);
            }
            break;
           case 3:
            gameState = 26;
            // These returns skip `drawOptionMenu`, the `repaintPending` reset and the queued-state step
            // at the end of the frame.
            return;
           case 4:
            gameState = 29;
            break;
           case 5:
            gameState = 31;
            break;
           case 6:
            gameState = 18;
            return;
           default:
            break;
          }
        }
        drawOptionMenu(0);
        break;
      }

     // Two confirmation dialogs share this code: 18 leads to 19 and 20 leads to 21.
     case 18:
     case 20:
      menuIndex = 0;
      dirtyFlags2 |= 3;
      clearKeys();
      if(gameState == 18)
      {
        gameState = 19;
      } else
      {
        gameState = 21;
      }

     case 19:
     case 21:
      {
        int choice;
        // `navigateOptions` gives a positive value on confirm, a negative one on cancel, and 0 when
        // nothing happened this frame.
        if((choice = navigateOptions(2)) > 0)
        {
          if(gameState != 19)
          {
            if(menuIndex == 1)
            {
              // Delete the saved game and reset all progress
              try
              {
                // An exception from the delete skips the rest of this block, while the actor and
                // stat reset after the catch still runs.
                RecordStore.deleteRecordStore("Dogz2");
                dayCount = 0;
                checkpoint = 0;
                pendingSlot = -1;
                recordValue = 0;
                fogBytes = new byte[3];
                flagBytes = new byte[7];
                petStats = new int[5][2];
                savedCount = 0;
                bonusCount = 0;
                freshStart = true;
                for(int index = 0; index < 5; index++)
                {
                  slotFlags[index][0] = 0;
                }
              }
              catch(Exception exception)
              {}
              for(int index = 0; index < 5; index++)
              {
                if(actors[index] != null)
                {
                  actors[index].resetState();
                }
              }
              checkpoint = 0;
              dayCount = checkpoint;
              charCounter = 0;
              savedFlag = false;
              lastStatBytes[0] = 5;
              lastStatBytes[1] = 0;
              extraByte[0] = 0;
              buttonState = 0;
              blendMode = 0;
              for(int row = 0; row < slotLabels.length; row++)
              {
                for(int column = 0; column < slotLabels[row].length; column++)
                {
                  slotLabels[row][column] = 0;
                }
              }
              // The same pack-opening and table-reading order that state 57 uses when it first
              // loads resources.
              openPack("/15");
              frameTable = readShortMatrix(5);
              closePack();
              saveOrLoad(true);
              // State 49 shows a notice and then returns to the options screen.
              gameState = 49;
              break;
            }
            gameState = 26;
            break;
          }
          if(menuIndex != 1)
          {
            dirtyFlags2 |= 2;
            menuIndex = 6;
            gameState = 16;
            playSound(0, 1);
            break;
          }
          // State 51 clears the slots and sets the state to -1, which no case handles.
          gameState = 51;
        } else if(choice < 0)
        {
          if(gameState == 19)
          {
            menuIndex = 6;
            gameState = 16;
            playSound(0, 1);
            break;
          }
          gameState = 26;
          break;
        }
        drawOptionMenu(2);
        break;
      }

     case 22:
     case 24:
      {
        String message = null;
        try
        {
          // If decoding fails, `message` stays null and is still passed to the text screen.
          message = decodeUtf8(dataBuffer);
        }
        catch(Exception exception)
        {}
        try
        {
          if(gameState == 22)
          {
            Input.showText(message, 0);
          } else
          {
            Input.showTextAlt(message, 0);
          }
        }
        catch(Exception exception)
        {}
        stopCurrentSound();
        if(gameState == 22)
        {
          gameState = 23;
        } else
        {
          gameState = 25;
        }
      }

     case 23:
     case 25:
      {
        int key = 0;
        // Only the first matching input counts, in the order listed; with none, key 0 is passed so
        // `Input` still gets a call every frame.
        if(keys[1] == 1)
        {
          key = 21;
        } else if(keys[2] == 1)
        {
          key = 32;
        } else if(keys[3] == 1)
        {
          key = 23;
        } else if(keys[4] == 1)
        {
          key = 24;
        } else if(keys[14] < 0)
        {
          key = 26;
        } else if(keys[5] < 0 || keys[15] < 0)
        {
          key = 25;
        }
        if(Input.handleKey(key))
        {
          dirtyFlags2 |= 3;
          gameState = 16;
          playSound(0, 1);
          break;
        }
        Input.draw(backBufferGraphics);
        break;
      }

     case 26:
      dirtyFlags2 |= 3;
      menuIndex = 0;
      clearKeys();
      gameState = 27;

     case 27:
      {
        int choice;
        // Nothing is applied unless a choice was confirmed or one of the direct option inputs is
        // active; a cancel saves and returns to the main menu.
        if((choice = navigateOptions(2)) <= 0 && keys[3] >= 0 && keys[4] >= 0 && keys[5] != 1
            && keys[15] >= 0)
        {
          if(choice < 0)
          {
            saveOrLoad(true);
            gameState = 16;
            playSound(0, 1);
          }
        } else
        {
          dirtyFlags2 |= 2;
          switch(menuIndex)
          {
           case 0:
            {
              int previous = volumeLevel;
              // A negative `inputState[3]` forces 0, a negative `inputState[4]` forces 2, and a 1
              // in `inputState[5]` or a negative `inputState[15]` flips the value. So 0 with
              // `inputState[5] == 1` becomes 2.
              if(keys[3] < 0)
              {
                volumeLevel = 0;
              } else if(keys[4] < 0)
              {
                volumeLevel = 2;
              }
              if(keys[5] == 1 || keys[15] < 0)
              {
                volumeLevel = volumeLevel == 0 ? 2 : 0;
              }
              updateVolume();
              // The track restarts only when the value really changed.
              if(previous != volumeLevel)
              {
                maybeStopSound(currentTrack, true);
                if(currentTrack != 0)
                {
                  playSound(1, 1);
                  break;
                }
                stopCurrentSound();
              }
              break;
            }
           case 1:
            if(choice == 1)
            {
              gameState = 20;
            }
            break;
           default:
            break;
          }
        }
        drawOptionMenu(1);
        break;
      }

     case 29:
     case 59:
     case 61:
      // All three entries load the same resources, then go to their own display state: 29 to 30,
      // 59 to 60 and 61 to 62.
      loadResources("/10", 0);
      if(gameState == 59)
      {
        gameState = 60;
      } else if(gameState == 61)
      {
        gameState = 62;
      } else
      {
        gameState = 30;
      }

     case 30:
     case 60:
     case 62:
      if(gameState == 30 && isPaused)
      {
        isPaused = false;
        if(!isBusy())
        {
          isPaused = true;
        }
      }
      if(keys[14] < 0)
      {
        if(gameState == 60)
        {
          loadResources("/10", 2);
          dirtyFlags2 |= 0x10;
          // Leaving for play states 41 or 46 sets the low seven bits of `dirtyFlags` so the whole
          // play screen redraws.
          dirtyFlags |= 0x7f;
          gameState = 41;
          return;
        }
        if(gameState == 62)
        {
          loadResources("/10", 2);
          dirtyFlags2 |= 0x10;
          dirtyFlags |= 0x7f;
          gameState = 46;
          return;
        }
        dirtyFlags2 |= 3;
        gameState = 16;
        playSound(0, 1);
        return;
      }
      drawHelpScreen(backBufferGraphics);
      break;

     case 31:
      openCreditsScreen();
      clearKeys();
      gameState = 32;

     case 32:
      updateCreditsScreen(backBufferGraphics);
      break;

     case 35:
     case 36:
      // Entered with `menuOffset` at -1, which becomes 10 and then counts down. That gives about
      // eleven waiting frames before loading, unless `menuCount` is 0. While `isBusy()` is
      // true, neither of the first two branches runs.
      if(!isBusy() && (menuOffset == 0 || volumeLevel == 0))
      {
        if(gameState == 35)
        {
          saveOrLoad(false);
          if(pendingSlot != -1)
          {
            currentOption = pendingSlot;
          }
        } else if(gameState == 36)
        {
          releaseAssets();
          saveOrLoad(true);
        }
        releasePack();
        // The first step drawn is `runLoadStep(-1)`, then 0 to 16; after step 16 `cameraY` reaches 17
        // and loading ends, 18 steps in all.
        cameraY = -1;
        advanceCount = 0;
        animStep = 256;
        gameState = 38;
        break;
      }
      if(menuOffset == -1 && !isBusy())
      {
        menuOffset = 10;
        break;
      }
      if(menuOffset > 0)
      {
        menuOffset--;
      }
      break;

     case 38:
      // Each loading step waits for `tickLoadingBar`, so a slow bar holds back the loading.
      if(tickLoadingBar(17))
      {
        runLoadStep(cameraY++);
        if(cameraY >= 17)
        {
          Actor.clearAllFlags();
          // Sort every actor's parts into the draw list by depth and y
          for(int index = 0; index < 13; index++)
          {
            if(actors[index] != null)
            {
              for(int child = 0; child < actors[index].parts.length; child++)
              {
                if(actors[index].parts[child] != null)
                {
                  sortNode(actors[index].posY, actors[index].parts[child]);
                }
              }
            }
          }

          gameState = 39;

          switch(currentOption)
          {
           case 0:
            if(dayCount <= 0)
            {
              actors[0].resetState();
            }
            cycleSelection();
            break;

           case 1:
            for(int index = 0; index < 5; index++)
            {
              if(slotFlags[index][0] != 0)
              {
                Actor actor = actors[index];
                // Only occupied slots count. A stat above 8000 gets the flag when
                // `randomInRange(0, 100)` is below 15, a stat of 2000 or less always gets it, and
                // any stat in between needs a result below 33.
                if(actor.getStat(0) > 8000 ? randomInRange(0, 100) < 15
                    : actor.getStat(0) <= 2000 || randomInRange(0, 100) < 33)
                {
                  actor.statusFlags |= 0x40;
                }
              }
            }
            break;

           case 2:
            // Replaces the 39 set above, so option 2 goes to the race setup.
            gameState = 63;
            break;

           default:
            break;
          }
          updateUnitPositions();
          // If the script for this option does not run, the story moves on instead.
          if(!beginDialog(1 + currentOption, 0))
          {
            advanceScript();
          }
        }
        // Clearing `lastTick` after each loading step keeps the time spent loading out of the next
        // frame's timing.
        lastTick = 0L;
      }
      break;

     case 39:
     case 40:
     case 41:
     case 42:
     case 44:
     case 55:
      {
        // Only after day 18, and never in option 2, do actors 0 to `actorCount` get their part 1
        // animation set each frame: 0 at a low stat 0, cleared while `modeFlag` is set.
        if(dayCount > 18 && currentOption != 2)
        {
          for(int index = 0; index <= actorCount; index++)
          {
            if(battleState == -1 && actors[index].getStat(0) <= 4000)
            {
              actors[index].setPartAnim(1, 0);
            }
            if(actors[index].modeFlag)
            {
              actors[index].setPartAnim(1, -1);
            }
          }
        }

        if((gameState == 39 || gameState == 40) && !gameOver && keys[14] < 0)
        {
          savedSound = currentSoundId;
          // The current sound id is saved first so it can be restored after the pause menu closes.
          toggleMenu(true);
        }

        boolean newDay = false;
        if(gameState == 39 && battleState < 0 && lastMenuIndex == -1 && !paused && !gameOver)
        {
          // Once per second of play time
          actorCount2 = (int) (actorCount2 - frameDelta);
          if(actorCount2 <= 0)
          {
            newDay = true;
            for(int index = 0; index < 5; index++)
            {
              if(actors[index].isActive)
              {
                actors[index].step();
              }
            }
            // Adding instead of assigning keeps the overshoot: at -16 the next step comes after
            // 984 more units. The cap below stops time building up while stepping is blocked.
            actorCount2 += 1000;
          } else if(actorCount2 > 1000)
          {
            actorCount2 = 1000;
          }

          if(keys[15] < 0)
          {
            keys[15] = 0;
          }

          // Timers that need the player idle count down only with no cursor mode, no busy actor
          // and at least one active actor.
          boolean ready = cursorX == 0 && !Actor.anyUnitActive();
          if(ready && !anyActorActive())
          {
            ready = false;
          }

          if(ready && autoMode == 1)
          {
            resetActors();
          }

          if(hungerTimer > 0 && ready)
          {
            hungerTimer--;
            if(hungerTimer <= 0)
            {
              beginDialog(5, 0);
            }
          }

          if(eventTimer > 0)
          {
            eventTimer--;
            if(eventTimer <= 0)
            {
              beginDialog(5, 0);
            }
          }

          if(charCounter > 0 && ready)
          {
            charCounter--;
            if(charCounter <= 0)
            {
              openDialog(0, speechTopic, -1, 1, -1, arrowIndex, null, -1);
              // Idle speech then repeats every 400 ready frames.
              charCounter = 400;
            }
          }
        }

        // Play input is handled when no battle is running, or while a menu is open.
        if(gameState == 39 && (battleState < 0 || lastMenuIndex != -1) && !gameOver)
        {
          if(newDay)
          {
            checkGoldUnlock();
          }

          switch(cursorX)
          {
           case 0:
            if(gameState == 39)
            {
              if(keys[11] < 0 && selectedIndex >= 0)
              {
                if(selectedIndex > -1)
                {
                  if(focusActor != null)
                  {
                    clearPointer();
                    if(selectedIndex > -1)
                    {
                      focusActor = actors[selectedIndex];
                      System.currentTimeMillis();
                    }
                  } else
                  {
                    focusActor = actors[selectedIndex];
                  }
                }
                beginDialog(21, 0);
              } else if(keys[12] < 0)
              {
                clearPointer();
                if(focusActor == null)
                {
                  System.currentTimeMillis();
                }
                beginDialog(21, 0);
              } else if(focusActor != null && (keys[7] == 1
                  || keys[8] == 1 || keys[9] == 1
                  || keys[10] == 1 || keys[1] == 1
                  || keys[2] == 1 || keys[3] == 1
                  || keys[4] == 1))
              {
                focusActor = null;
                actors[5].animState = 2;
              }
            }
            if(focusActor == null)
            {
              processPlayerAction();
              break;
            }
            // Confirming works only while actor 5 is in stage 3 or 5; the input is cleared so the
            // next frame does not confirm again.
            if(keys[5] < 0 && (actors[5].animState == 3 || actors[5].animState == 5))
            {
              keys[5] = 0;
              noSelection = focusActor.slot;
              executeAction(2, -1);
              focusActor = null;
            }
            break;

           case 4:
            if(keys[5] < 0)
            {
              beginDialog(13, 0);
              setCurrentAction(-1);
              actors[5].animState = 2;
              actingUnit.optionFlag = false;
              actingUnit = null;
              setCurrentAction(0);
            }
            break;

           case 18:
            updateCommandMenu();
            break;

           case 19:
            {
              updateAutoAction(true);
              if(keys[5] < 0)
              {
                keys[5] = 0;
                int slot;
                // Only a party unit (slot below 5) standing in an open exit region records the
                // exit's target; -1 opens no dialog.
                if(actingUnit.slot < 5 && (slot = actingUnit.getExitRegion()) >= 0)
                {
                  recordSlot = slot;
                  cursorIndex = 1;
                  pendingDialog = true;
                }
                updatePlayer();
              }
              break;
            }

           case 20:
            {
              updateAutoAction(true);
              if(keys[5] < 0)
              {
                // Bit 0x40 of `flagBits` picks part 1 and the rest path (state 10 marks the tiles);
                // otherwise bits 16–19 are the value `markOccupied` writes. Either way the chosen
                // part must fit at the cursor.
                boolean rest = (cameraTarget.flagBits & 0x40) != 0;
                int child = 0;
                if(rest)
                {
                  child = 1;
                }
                if(canPlace(cameraTarget.parts[child], actors[5].posX, actors[5].posY))
                {
                  if(rest)
                  {
                    cameraTarget.animState = 10;
                  } else
                  {
                    markOccupied(cameraTarget.parts[0], cameraTarget.posX, cameraTarget.posY,
                        cameraTarget.flagBits >> 16 & 0xf);
                  }
                  releaseDragged(rest);
                }
              }
              break;
            }

           default:
            break;
          }
        }

        // Per-actor updates run only when `maskBytes[2]` is non-zero, in state 39, and with
        // `musicOn` false.
        if(maskBytes[2] != 0 && gameState == 39 && !gameOver && !musicOn)
        {
          for(int index = 0; index < 5; index++)
          {
            if(actors[index].isActive)
            {
              actors[index].update();
            }
          }
        }

        // Later calls draw over earlier ones: HUD, game-over overlay, countdown, overlays, cursor,
        // and the bottom bar last.
        updateActors();
        drawHud();
        if(gameOver)
        {
          updateMainMenu();
        }
        updateCountdown();
        // State 41 never gets this overlay pass, even during a battle.
        if((battleState >= 0 || lastMenuIndex >= 0 || resetPending) && gameState != 41)
        {
          updateDialog();
        }
        updateMenu();
        drawBottomBar();

        if(modeSwitchRequested)
        {
          lastOption = currentOption;
          currentOption = rememberedOption;
          // The options are swapped and state 36 clears and saves the slots before loading again.
          // The request flag is not cleared here.
          gameState = 36;
        }
        break;
      }

     case 43:
      updateDialog();
      break;

     case 45:
      renderState();
      updateDialog();
      break;

     case 46:
     case 47:
      // These states render only while `cameraX` is exactly 64.
      if(cameraX == 64)
      {
        renderState();
      }
      break;

     case 49:
      dirtyFlags2 |= 1;
      drawScene(backBufferGraphics);
      menuIndex = 0;
      clearKeys();
      menuSprite.currentPalette = 2;
      // The notice stays up for 40 frames, counted in state 50, unless `inputState[5]` goes
      // negative first.
      menuOffset = 40;
      gameState = 50;

     case 50:
      drawScene(backBufferGraphics);
      drawColoredBox(7, 64, 114, 50);
      menuSprite.drawBytes(backBufferGraphics, getResource(23), 64, 89, 3);
      spriteSheets[8].paintPiece(backBufferGraphics, 8, 109, 102, 0, 0, 0);
      menuOffset--;
      if(keys[5] >= 0 && menuOffset != 0)
      {
        break;
      }
      menuIndex = 0;
      gameState = 26;
      break;

     case 51:
      releaseAssets();
      gameState = -1;
      break;

     case 56:
      clearKeys();
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, 128, 128);
      cameraY = -1;
      // Exits only after the 2500 countdown has expired and at least six frames have passed:
      // `cameraY` runs -1 to 4, and the chunks load at 0 to 3.
      stateTimer = 2500L;
      gameState = 57;

     case 57:
      // Loads one chunk of resources per frame
      switch(cameraY)
      {
       case 0:
        drawPackImage("/6", 0, 0, 64, 64);
        break;

       case 1:
        // The sprite sheet array is allocated a frame before the game reset that follows.
        spriteSheets = new FrameData[37];
        break;

       case 2:
        openPack("/15");
        levelData = readByteArray(2);
        attackTable = readShortArray(3);
        readByteArray(4);
        frameTable = readShortMatrix(5);
        closePack();
        break;

       case 3:
        soundPaused = true;
        resetGame();
        break;

       default:
        break;
      }
      cameraY++;
      stateTimer -= frameDelta;
      if(stateTimer <= 0L && cameraY >= 5)
      {
        cameraY = 0;
        // State 6 replays the logo animation and then moves on to the timed message in state 8.
        gameState = 6;
      }
      backBufferGraphics.drawImage(backBuffer, 0, 0, 0);
      break;

     case 63:
      initRace();
      gameState = 64;
      break;

     case 64:
      // When the race update reports that it is finished, its data is released and loading returns
      // to option 0 through state 36, with the race option kept in `lastOption`.
      if(!updateFrame2())
      {
        releaseRaceData();
        lastOption = currentOption;
        currentOption = 0;
        gameState = 36;
        break;
      }
      renderState();
      break;

     default:
      break;
    }

    // Cleared on every frame that does not return early, after drawing has finished.
    repaintPending = false;
    // Apply a state change that was queued while the frame ran
    if(queuedState >= 0)
    {
      gameState = queuedState;
      queuedState = -1;
    }
  }
}
