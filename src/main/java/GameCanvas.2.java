/*
 * Runs the game loop on its own thread, draws each frame through render, and turns key events into
 * per-key frame counters. It also handles the party command menu, keeps a depth-sorted linked draw
 * list of AnimatedSprite nodes, and runs story events from a packed byte table. Nearly all state lives in
 * static fields shared by these methods: openMenu fills menuEntries that drawMenu and
 * getActiveSlot read, and units holds the story step that beginDialog matches entries against. The
 * run loop keeps going until gameState goes negative.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Rows come from the 5-int records in menuEntries, so openMenu must have filled them first.
	 * With only the closing row left (menuCount 1), the menu is cancelled instead of drawn.
	 * Positions are fixed point with 8 fraction bits, so >> 8 gives pixels before the scroll
	 * offset is taken off.
	 */
	private static void drawMenu(int scrollX, int scrollY)
	{
		if(!menuOpen)
			return;
		if(menuCount == 1)
		{
			cancelMenu();
			return;
		}
		int menuX, menuY;
		if(actingUnit == null)
		{
			menuX = (cursorX2 >> 8) - scrollX;
			menuY = (cursorY2 >> 8) - scrollY;
		} else
		{
			menuX = (actingUnit.posX >> 8) - scrollX;
			menuY = (actingUnit.posY >> 8) - scrollY;
		}
		int menuW = 84;
		int menuH = menuCount * 12 - 1;
		// The box is kept within the 128-pixel-wide screen and below the top band. For example, 3
		// rows give menuH 35, and a menuY of 100 moves up to 75.
		if(menuX < 2)
			menuX = 2;
		if(menuX + menuW > 126)
			menuX = 42;
		if(menuY < 23)
			menuY = 23;
		if(menuY + menuH > 110)
			menuY = 112 - menuH - 2;
		backBufferGraphics.setColor(16775377);
		backBufferGraphics.fillRect(menuX, menuY, menuW, menuH);
		backBufferGraphics.setColor(16236650);
		backBufferGraphics.drawRect(menuX, menuY, menuW, menuH);
		int menuListY = menuY;
		int rowIndex = 0;
		int slotIndex = 0;
		int row = 0;
		// shakeY holds the hinted unit in its high bits and the hinted slot in its low byte
		int hintSlot = shakeY & 0xff;
		int hintUnit = shakeY >> 8;
		do
		{
			if(row >= menuCount)
				break;
			// With no acting unit, the first menuCount slots are listed. Otherwise a slot below 7
			// is listed only if its bit is set in the unit's ability mask; slotIndex, not row,
			// picks that bit.
			if(actingUnit == null ? slotIndex < menuCount : slotIndex >= 7 || (abilityMasks[actingUnit.slot] & 1 << slotIndex) != 0)
			{
				int itemType = menuEntries[rowIndex + 2];
				int entryFlag = menuEntries[rowIndex + 3];
				if(entryFlag != 0)
					menuSprite.currentPalette = 0;
				else
					menuSprite.currentPalette = 2;
				if(row == arrowIndex)
				{
					backBufferGraphics.setColor(16759651);
					backBufferGraphics.fillRect(menuX, menuListY, menuW, 11);
					backBufferGraphics.setColor(16476683);
					backBufferGraphics.drawRect(menuX, menuListY, menuW, 11);
				}
				// The green hint blinks. It shows while the low four bits of frameCounter are 7 to
				// 15, which is 9 of every 16 frames.
				if(effectX == 6 && actingUnit != null && hintUnit == actingUnit.slot && (slotIndex == hintSlot || hintSlot == 7 && itemType == 3 || hintSlot == 8 && itemType == 9) && (frameCounter & 0xf) > 6)
				{
					backBufferGraphics.setColor(65280);
					backBufferGraphics.fillRect(menuX + 1, menuListY + 1, 83, 10);
				}
				// Labels below 5 are party-row indices, which getActiveSlot maps back to the real
				// slot for slotLabels. Larger values are resource ids.
				if(menuEntries[rowIndex + 4] < 5)
					menuSprite.drawBytes(backBufferGraphics, slotLabels[getActiveSlot(row)], menuX + 2, menuListY + 2, 0);
				else
					menuSprite.drawBytes(backBufferGraphics, getResource(menuEntries[rowIndex + 4]), menuX + 2, menuListY + 2, 0);
				rowIndex += 5;
				row++;
				menuListY += 12;
			}
			slotIndex++;
		} while(true);
	}

	/**
	 * Sends state 90 to living, enabled party members not already in states 81 to 84. An i of -1
	 * means all members; otherwise only slot i. The cursor actor in slot 5 then goes back to the
	 * position openMenu saved and starts moving.
	 */
	private static void closeMenu(int i)
	{
		for(int j = 0; j < 5; j++)
			if(actors[j] != null && slotFlags[j][0] != 0 && actors[j].getStat(0) > 0 && (actors[j].animState < 81 || actors[j].animState > 84) && (j == i || i == -1) && actors[j].animState != 81)
			{
				actors[j].nextAnim = 90;
				actors[j].processTurn();
				actors[j].stepCount = 0;
			}
		setCurrentAction(0);
		actors[5].posX = cursorX2;
		actors[5].posY = cursorY2;
		setFollowTarget(actors[5], 0, 0);
		actors[5].refreshFrames();
		actors[5].commandState = 2;
		openBubble(5, -1, i);
		menuOpen = false;
		dirtyFlags |= 4;
	}

	/**
	 * Does nothing unless currentAction is 18, the action openMenu sets. Only party slots below 5
	 * are deselected.
	 */
	private static void cancelMenu()
	{
		if(currentAction != 18)
		{
			return;
		} else
		{
			if(actingUnit != null && actingUnit.slot < 5)
				actingUnit.stateFlag = false;
			setCurrentAction(0);
			actingUnit = null;
			setFollowTarget(actors[5], 0, 0);
			menuOpen = false;
			dirtyFlags |= 4;
			return;
		}
	}

	/**
	 * Refuses to open before story step 18 or while the menu is already open. menuCount counts
	 * living, enabled slots plus one closing row, and there are at most 7 rows, matching the 35
	 * ints of menuEntries.
	 */
	private static void openMenu(Actor unit, int i, int j)
	{
		if(units <= 17 || menuOpen)
			return;
		actingUnit = unit;
		menuCount = 0;
		arrowIndex = 0;
		for(int k = 0; k < 5; k++)
			if(slotFlags[k][0] != 0 && actors[k].getStat(0) > 0)
				menuCount++;

		menuCount++;
		int entry = 0;
		int shown = 0;
		for(int slot = 0; slot < 7; slot++)
		{
			menuEntries[entry + 3] = 0;
			// The row after the last party member becomes the closing entry, with type 9 and
			// resource 41. Skipped dead or disabled slots leave no record, so records stay packed.
			if(shown == menuCount - 1)
			{
				menuEntries[entry + 2] = 9;
				menuEntries[entry + 4] = 41;
			} else
			{
				if(slot < 5 && (slotFlags[slot][0] == 0 || actors[slot].getStat(0) <= 0))
					continue;
				menuEntries[entry + 2] = 3;
				menuEntries[entry + 4] = shown;
			}
			menuSprite.measureText(getResource(menuEntries[entry + 4]));
			entry += 5;
			shown++;
		}

		beginDialog(8, j);
		setCurrentAction(18);
		menuOpen = true;
		// Saves the cursor actor's position so closeMenu can move it back there.
		cursorX2 = actors[5].posX;
		cursorY2 = actors[5].posY;
	}

	/**
	 * Maps a menu row to the index of the row-th living, enabled party slot. Rows past the last
	 * one fall back to slot 0.
	 */
	private static int getActiveSlot(int i)
	{
		int j = 0;
		for(int k = 0; k < 5; k++)
			if(slotFlags[k][0] != 0 && actors[k].getStat(0) > 0)
			{
				if(j == i)
					return k;
				j++;
			}

		return 0;
	}

	/**
	 * Makes ld the new head of the doubly linked draw list held in activeLayer. ld must already be
	 * out of the list.
	 */
	static final void pushHead(AnimatedSprite ld)
	{
		ld.prev = null;
		ld.next = activeLayer;
		if (activeLayer != null)
		{
			activeLayer.prev = ld;
		}
		activeLayer = ld;
	}

	/**
	 * Links ld in directly after ld1. activeLayer is left as it is, because ld1 stays ahead of ld.
	 */
	private static void insertAfter(AnimatedSprite ld, AnimatedSprite ld1)
	{
		ld.prev = null;
		ld.next = null;
		if (ld1.next != null)
		{
			ld1.next.prev = ld;
		}
		ld.next = ld1.next;
		ld.prev = ld1;
		ld1.next = ld;
	}

	/**
	 * Works for head, middle and tail nodes. When ld is the head, activeLayer moves to its
	 * successor. Its links are cleared afterwards so it can be put back in.
	 */
	static final void unlink(AnimatedSprite ld)
	{
		AnimatedSprite prevNode = ld.prev;
		AnimatedSprite nextNode;
		if((nextNode = ld.next) != null)
			nextNode.prev = prevNode;
		if(activeLayer == ld)
			activeLayer = nextNode;
		else
		if(prevNode != null)
			prevNode.next = nextNode;
		ld.prev = null;
		ld.next = null;
	}

	// Keeps the draw list ordered by depth, then by lastY.
	static final void sortNode(int i, AnimatedSprite ld)
	{
		AnimatedSprite prevNode;
		AnimatedSprite nextNode;
		// Sorting runs only on every tenth frame, so the order can lag by up to nine frames.
		if(!everyTenth)
			return;
		if(hasMapFlag && ld.animIndex != -1)
			ld.lastY = i + ld.getLocalRect(false)[3] >> 8;
		else
			ld.lastY = 0;
		prevNode = ld.prev;
		// Walks back past nodes that should come after ld, then reinserts ld after the first node
		// that should not. If no such node exists, ld becomes the head.
		while(prevNode != null && (prevNode.depth > ld.depth || prevNode.depth == ld.depth && prevNode.lastY > ld.lastY))
			prevNode = prevNode.prev;
		if(prevNode != ld.prev)
		{
			if(prevNode == null)
			{
				unlink(ld);
				pushHead(ld);
			} else
			{
				unlink(ld);
				insertAfter(ld, prevNode);
			}
		}
		nextNode = ld.next;
		// The forward walk stops at the first node that should follow ld, or at the tail at the
		// latest. ld is then reinserted just in front of that node.
		while(nextNode != null && (nextNode.depth < ld.depth || nextNode.depth == ld.depth && nextNode.lastY < ld.lastY) && nextNode.next != null)
			nextNode = nextNode.next;
		if(nextNode != null && nextNode.prev != ld)
		{
			if((prevNode = nextNode.prev) == null)
			{
				unlink(ld);
				pushHead(ld);
				return;
			}
			unlink(ld);
			insertAfter(ld, prevNode);
		}
	}

	/**
	 * Draws a bar centred on i. At full value (k equal to l), the width is 10000 * 100 / 15600,
	 * which is 64 pixels inside the 66-pixel background. The division by l comes first, so l must
	 * not be 0.
	 */
	private static void drawHealthBar(int i, int j, int k, int l)
	{
		int x1 = i - 32;
		int yx = j - 1;
		backBufferGraphics.setColor(16777215);
		backBufferGraphics.drawRect(x1 - 2, yx - 2, 67, 6);
		backBufferGraphics.setColor(5263464);
		backBufferGraphics.fillRect(x1 - 1, yx - 1, 66, 5);
		if(k > 0)
		{
			backBufferGraphics.setColor(16741749);
			backBufferGraphics.fillRect(x1, yx, k * 10000 / l * 100 / 15600, 3);
		}
	}

	public static int publicCounter;
	static byte[][] slotFlags = new byte[5][2];
	static byte[][] slotLabels = new byte[5][7];
	static byte[] byteBuffer;
	static int phase;
	static int stage;
	static boolean skipFollowUp = false;
	static byte[] unlockedArr = new byte[5];
	static int offset;
	static int limit;
	static int nextTick = Integer.MAX_VALUE;
	static int total;
	static Actor focusActor;
	static int level;
	static int[] abilityMasks = new int[13];
	static Actor actingUnit;
	static int cursorX2 = 0;
	static int cursorY2 = 0;
	static int arrowIndex;
	static int menuCount;
	static boolean menuOpen;
	/**
	 * Seven menu rows of 5 ints; offsets 2, 3 and 4 hold type, flag and label.
	 */
	static int[] menuEntries = new int[35];
	static int count;
	static int amount;
	static Actor[] actors = new Actor[13];
	static int gameState;
	static boolean refreshNeeded;
	static boolean repaintAll = true;
	static boolean started;
	static long nextEventTime;
	static int target;
	static FrameData mainSprite;
	static Image backBuffer;
	static Graphics screenGraphics;
	static int currentAction;
	static int pauseMenuState;
	static FrameData menuSprite;
	static int dirtyFlags;
	static byte buttonState = 0;
	static byte blendMode = 0;
	static int resumeMode;
	static int repeatDialogId;
	static int repeatDialogTimer;
	static int repeatDialogParam;
	static int selection;
	static int dialogSpeaker;
	static boolean dialogActive;
	static int units;
	static int savedStep;
	static int savedStepParam;
	static boolean followUpPending;
	static boolean dialogBlocking;
	static boolean checkpointPending;
	static int checkpointParam;
	static int eventDelay;
	static int eventDuration;
	static short[] eventOffsets;
	static byte[] eventData;
	static int position;
	static int effectX;
	static int previousEffect;
	static int dialogMode;
	static int shakeY;
	static AnimatedSprite activeLayer;
	static boolean hasMapFlag;
	static int gameMode;
	static int questVariant;
	static boolean soundPlaying;
	static Graphics backBufferGraphics;
	static long frameStartTime;
	static byte[] keys;
	/**
	 * Per-key counter: positive means frames held (capped at 126 to fit a byte), negative means a
	 * release waiting for one frame.
	 */
	static byte[] keyStates;
	static boolean suspended;
	static long now;
	static int frameCounter;
	static boolean everyTenth;
	static long frameDelta;
	private static long lastPaintTime;
	static long gameTime;
	static int pausedSoundId;
	static int gcCounter;
	static byte[] questFlags;
	static int raceState;
	static int racePhase;
	private static String decodeKey;
	static Random random;
	static int currentSoundId;

	GameCanvas()
	{
		// Every frame is drawn into this 143x128 off-screen image.
		backBuffer = Image.createImage(143, 128);
		screenGraphics = backBuffer.getGraphics();
		keys = new byte[16];
		keyStates = new byte[16];
		gameState = 56;
		refreshNeeded = true;
		started = false;
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * Remembers the playing sound so showNotify can restart it, then drops all input and suspends.
	 */
	public final void hideNotify()
	{
		if(currentSoundId >= 0)
			pausedSoundId = currentSoundId;
		refreshNeeded = true;
		clearKeys();
		pauseGame();
	}

	public final void showNotify()
	{
		refreshNeeded = true;
		repaintAll = true;
		resumeGame();
		// In the listed states, sound is not resumed when the game becomes visible again.
		if(gameState != 46 && gameState != 41 && gameState != 47 && gameState != 42 && gameState != 60 && gameState != 62)
		{
			playSound(pausedSoundId, gameMode == 2 ? 0 : 1);
			pausedSoundId = -1;
		}
	}

	private static void pauseGame()
	{
		suspended = true;
		refreshNeeded = true;
		clearKeys();
		pauseSound();
	}

	private void resumeGame()
	{
		// Clearing nextTick after a suspension drops any timer that was pending.
		if(suspended)
		{
			nextTick = Integer.MAX_VALUE;
			suspended = false;
		}
		frameStartTime = System.currentTimeMillis();
		if(gameState != 19 && gameState != 21 && gameState != 42 && gameState != 47)
		{
			if(gameState == 13)
			{
				pauseMenuState = 1;
			} else if(gameState == 40)
			{
				resumeMode = 1;
				try
				{
					toggleMenu(true);
				}
				catch(Exception ex) {}
			} else if(gameState != 39 && (gameState != 64 || racePhase <= 134) && gameState != 40)
			{
				// States 8 to 11 wait 3 seconds more before their next event.
				if(gameState >= 8 && gameState <= 11)
					nextEventTime = System.currentTimeMillis() + 3000L;
			} else
			{
				try
				{
					toggleMenu(true);
				}
				catch(Exception ex) {}
			}
		} else
		{
			pauseMenuState = 0;
		}
		refreshNeeded = true;
		repaintAll = true;
		clearKeys();
		repaint();
	}

	/**
	 * Setting gameState to -1 ends the run loop on its next check.
	 */
	static void requestExit()
	{
		if(soundPlaying)
			releaseAllSounds();
		gameState = -1;
	}

	public final void run()
	{
		try
		{
			setFullScreenMode(true);
			initSounds();
			while(gameState >= 0)
			{
				// A sound is stopped once its time is up, except sound 0 while the race runs
				// (raceState 300), which plays it looped.
				if(raceState != 300 || currentSoundId != 0)
					stopSoundIfExpired();
				frameStartTime = System.currentTimeMillis();
				if(!suspended)
				{
					repaint();
					serviceRepaints();
				}
				// Requests a garbage collection about every 71 frames.
				if(++gcCounter > 70)
				{
					System.gc();
					gcCounter = 0;
				}
				// hold each frame for at least 50 ms
				while(System.currentTimeMillis() - frameStartTime < 50L)
					Thread.yield();
			}
			clearAudio();
		}
		catch(Exception ex) {}
		// Reached after a normal exit and after any exception, so the app is always destroyed.
		GloftDGZ2.instance.destroyApp(true);
	}

	public final void paint(Graphics graphics)
	{
		render(graphics);
	}

	private void render(Graphics graphics)
	{
		if(!suspended)
		{
			now = System.currentTimeMillis();
			frameDelta = now - lastPaintTime;
			// The first frame, or a clock that went backwards, counts as 50 ms. Long stalls are
			// capped at 200 ms, so gameTime never jumps far.
			if(frameDelta < 0L || lastPaintTime == 0L)
				frameDelta = 50L;
			if(frameDelta > 200L)
				frameDelta = 200L;
			lastPaintTime = now;
			gameTime += frameDelta;
			frameCounter++;
			everyTenth = frameCounter % 10 == 0;
			backBufferGraphics = graphics;
			updateFrame();
			// keys is snapshotted after drawing, so game code reads input one frame behind
			// keyStates.
			updateKeys();
			repaintAll = false;
		}
	}

	// A positive key state counts frames held, a negative one marks a release.
	protected final void keyPressed(int keyCode)
	{
		int key = mapKey(keyCode);
		// A key already held is ignored. A pending release is reset, so a quick re-press starts
		// again at 1.
		if(keyStates[key] <= 0)
		{
			if(keyStates[key] < 0)
				keyStates[key] = 0;
			if(keyStates[key] < 126)
				keyStates[key]++;
		}
	}

	protected final void keyRepeated(int keyCode) {}

	protected final void keyReleased(int keyCode)
	{
		int key = mapKey(keyCode);
		byte held = keyStates[key];
		// A release ends every held key, not just this one. Then the released key keeps its hold
		// length as a negative number, so 5 frames held gives -5.
		for(int i = 0; i < 16; i++)
			if(keyStates[i] > 0)
				keyStates[i] *= -1;
		if(held > 0)
			keyStates[key] = (byte)-held;
	}

	private int mapKey(int keyCode)
	{
		// The soft-key codes map to 15 and 14. Game actions are tried first, and the digit and
		// symbol codes are the fallback. Unknown codes go to slot 0.
		if(keyCode == -6)
			return 15;
		if(keyCode == -7)
			return 14;
		try
		{
			int gameAction;
			if((gameAction = getGameAction(keyCode)) == 1)
				return 1;
			if(gameAction == 2)
				return 3;
			if(gameAction == 5)
				return 4;
			if(gameAction == 6)
				return 2;
			if(gameAction == 8)
				return 5;
		}
		catch(Exception ex) {}
		if(keyCode == 1)
			return 1;
		if(keyCode == 2)
			return 3;
		if(keyCode == 5)
			return 4;
		if(keyCode == 6)
			return 2;
		if(keyCode == 35)
			return 12;
		if(keyCode == 42)
			return 11;
		if(keyCode == 48)
			return 6;
		if(keyCode == 49)
			return 7;
		if(keyCode == 50)
			return 1;
		if(keyCode == 51)
			return 8;
		if(keyCode == 52)
			return 3;
		if(keyCode == 53)
			return 5;
		if(keyCode == 54)
			return 4;
		if(keyCode == 55)
			return 9;
		if(keyCode == 56)
			return 2;
		if(keyCode == 57)
			return 10;
		if(keyCode == -8)
			return 13;
		return 0;
	}

	private static void updateKeys()
	{
		for(int i = 0; i < 16; i++)
		{
			// A negative state reaches keys for exactly one frame before it is cleared.
			keys[i] = keyStates[i];
			if(keyStates[i] != 0)
			{
				if(keyStates[i] < 0)
				{
					keyStates[i] = 0;
				} else if(keyStates[i] < 126)
				{
					keyStates[i]++;
					// soft keys count as released right after the frame they are pressed
					if(i >= 14)
						keyStates[i] *= -1;
				}
			}
		}
	}

	private static void clearKeys()
	{
		for(int i = 0; i < 16; i++)
		{
			keys[i] = 0;
			keyStates[i] = 0;
		}
	}

	private static boolean anyKeyReleased()
	{
		// Slot 0 collects unmapped keys, so it is skipped.
		for(int i = 1; i < 16; i++)
			if(keys[i] < 0)
				return true;

		return false;
	}

	// Runs the first entry of the given event that matches the current story step.
	// Each entry takes 17 bytes in eventData.
	static final boolean beginDialog(int eventId, int param)
	{
		if(eventData == null)
			return false;
		// eventOffsets is indexed from 1, so eventId must be at least 1.
		if(eventId > eventOffsets.length)
			return false;
		if(eventId == 6)
		{
			unlockedArr[0] = 1;
			buttonState = 0;
		}
		if(eventId == 7)
		{
			unlockedArr[1] = 1;
			blendMode = 0;
		}
		// At these steps, events 6 and 7 instead check whether every enabled slot has stats 1 and
		// 2 above 6500. If so, they advance the step and run event 9, unless skipFollowUp is set.
		// With no enabled slot, ready stays 0.
		if((eventId == 6 || eventId == 7) && (units == 26 || units == 38 || units == 50 || units == 61 || units == 70))
		{
			int ready = 0;
			for(int slot = 0; slot < 5; slot++)
				if(slotFlags[slot][0] != 0)
				{
					if(actors[slot].getStat(2) <= 6500 || actors[slot].getStat(1) <= 6500)
					{
						ready = 0;
						break;
					}
					ready = 1;
				}

			if(ready != 0)
			{
				units++;
				if(units == 62)
					savedStep = 62;
				if(!skipFollowUp)
					beginDialog(9, 0);
				return true;
			}
		}
		int step = units;
		int pos = eventOffsets[eventId - 1];
		byte entryCount = eventData[pos++];
		boolean handled = false;
		int entry = 0;
		while(entry < entryCount)
		{
			int entryStep;
			// Masking with 0xff gives 0 to 255, so the -1 test never matches, and 255 marks an
			// entry valid at any step. Only the first matching entry runs, because of the break at
			// the end of the loop.
			if((entryStep = eventData[pos + 0] & 0xff) != -1 && entryStep != step && entryStep != 255)
			{
				entry++;
				pos += 17;
				continue;
			}
			byte entryFlags;
			// Flag bits: bit 0 is follow-up, bit 2 is checkpoint, bits 4 and 5 are the repeat
			// mode, and bit 7 is blocking. The byte is signed, but masking after the shift still
			// yields one bit.
			int followUp = (entryFlags = eventData[pos + 1]) & 1;
			int blocking = entryFlags >> 7 & 1;
			if((entryFlags >> 2 & 1) != 0)
			{
				checkpointPending = true;
				checkpointParam = eventData[pos + 16];
			}
			int repeatMode;
			if((repeatMode = entryFlags >> 4 & 3) == 2)
			{
				repeatDialogTimer = 0;
				repeatDialogId = -1;
			}
			// Little-endian, with a signed high byte. For example, 0x10 and 0x01 give 272, while a
			// negative high byte gives a negative id, which means no dialog.
			int dialogId = eventData[pos + 2] & 0xff | eventData[pos + 3] << 8;
			byte speaker = eventData[pos + 6];
			byte dialogParams;
			// The low 3 bits are the dialog argument and the remaining bits are the choice type. A
			// negative byte gives a negative type, which shows no choice.
			int dialogArg = (dialogParams = eventData[pos + 7]) & 7;
			int choiceType = dialogParams >> 3;
			byte speakerSlot = eventData[pos + 8];
			FrameData speakerSprite = null;
			if(speakerSlot >= 0)
				speakerSprite = actors[speakerSlot].parts[0].sheet;
			// Steps with side effects run them before the dialog is shown. Step 7 returns false
			// without touching units if actor 6 lacks animation 214.
			switch(step)
			{
			case 0:
				loadActor(0, 8, 18);
				break;
			case 3:
			case 64:
				focusActor = actors[0];
				break;
			case 7:
				if(actors[6].animState != 214)
					return false;
				actors[0].isActive = false;
				actors[0].setState(63);
				break;
			case 8:
				savedStep = 8;
				if(followUp == 0)
				{
					actors[0].flagBits |= 0x20;
					actors[0].nextAnim = 49;
				}
				break;
			case 11:
				actors[0].setStat(1, 0);
				break;
			case 19:
				setCursorLimit(297, 2, 3, 109, 0, 2, true);
				break;
			case 21:
				actors[0].setStat(1, 16);
				break;
			case 23:
				actors[0].setStat(1, -1);
				break;
			case 24:
			case 48:
			case 59:
			case 68:
				if(gameMode != 0)
					return true;
				for(int slot = 0; slot < 5; slot++)
					actors[slot].setStat(1, -1);
				resetPartyStates();
				break;
			case 27:
				setCursorLimit(221, 1, 3, 109, 0, 2, true);
				break;
			case 33:
				actors[1].signalFlag = true;
				break;
			case 36:
				resetPartyStates();
				break;
			case 51:
				setCursorLimit(237, 1, 4, 109, 0, 2, true);
				break;
			case 53:
				questFlags[0] = 0;
				break;
			case 54:
				// Unless questFlags[0] is 2, the choice is dropped, and the dialog is shown only
				// for questVariant 2. Otherwise the step jumps ahead and event 9 runs recursively.
				if(questFlags[0] != 2)
				{
					choiceType = 0;
					dialogId = questVariant == 2 ? 239 : -1;
					break;
				}
				units = 55;
				beginDialog(9, 0);
				return true;
			case 55:
			case 75:
				choiceType = 2;
				break;
			case 63:
				loadActor(1, 78, 19);
				break;
			case 71:
				setCursorLimit(246, 1, 4, 109, 0, 2, true);
				break;
			case 73:
				questFlags[0] = 0;
				break;
			case 74:
				if(questFlags[0] != 2)
				{
					choiceType = 0;
					dialogId = questVariant == 2 ? 239 : -1;
					break;
				}
				units = 75;
				beginDialog(9, 0);
				return true;
			case 78:
				loadActor(2, 11, 20);
				break;
			default:
				break;
			}
			if(choiceType > 0 && dialogId >= 0)
			{
				dialogSpeaker = speaker;
				dialogMode = 1;
				// Choice types start at 1 and map onto consecutive resources from 108.
				int choiceId = 108 + (choiceType - 1);
				if(followUp == 1)
					followUpPending = true;
				if(blocking == 1)
					dialogBlocking = true;
				openPopup(choiceId, dialogId, dialogArg, speakerSprite, 0);
				dialogActive = true;
			} else if(dialogId >= 0)
			{
				if(followUp == 1)
					followUpPending = true;
				if(blocking == 1)
					dialogBlocking = true;
				openDialog(0, dialogId, -1, 0, speaker, dialogArg, speakerSprite, 0);
				if(repeatMode == 1)
				{
					repeatDialogId = dialogId;
					repeatDialogTimer = 400;
					repeatDialogParam = dialogArg;
				}
				dialogActive = true;
			} else
			{
				// With no dialog to wait for, a follow-up entry advances the step at once, and a
				// pending checkpoint is saved against the new step.
				if(followUp == 1)
					step++;
				if(checkpointPending)
				{
					savedStep = step;
					savedStepParam = checkpointParam;
					checkpointPending = false;
					checkpointParam = -1;
				}
			}
			byte actionType = eventData[pos + 9];
			byte actionTarget = eventData[pos + 10];
			Actor targetActor = null;
			if(actionTarget >= 0 && actionType != 6)
				targetActor = actors[actionTarget];
			int actionArg1;
			// A byte of 255 means the caller's param is used instead.
			if((actionArg1 = eventData[pos + 11] & 0xff) == 255)
				actionArg1 = param;
			int actionArg2;
			if((actionArg2 = eventData[pos + 12] & 0xff) == 255)
				actionArg2 = param;
			if(actionType != 0)
			{
				if(actionType == 5)
				{
					clearPointer();
				} else
				{
					if(actionType == 6)
						actionArg1 = actionTarget;
					setPointer(actionType, targetActor, actionArg1, actionArg2, 0);
					if(followUpPending)
					{
						previousEffect = effectX;
						effectX = 0;
					}
				}
			}
			// Delays and durations are stored in units of 20. A -1 delay becomes 1.
			if(eventData[pos + 13] == -1)
				eventDelay = 1;
			else
				eventDelay = eventData[pos + 13] * 20;
			eventDuration = eventData[pos + 14] * 20;
			handled = true;
			break;
		}
		// Written back even when no entry matched, which leaves units as it was.
		units = step;
		return handled;
	}

	private static void advanceScript()
	{
		eventDelay = 100;
		// The checks run in sequence on the updated value of units, so one call can run more than
		// one event. Decrementing first makes beginDialog match entries keyed to the previous
		// step.
		if(units == 27 || units == 62)
			beginDialog(9, 0);
		if(gameMode == 0)
		{
			if(units == 29 || units == 53 || units == 73)
			{
				units--;
				beginDialog(20, 0);
			}
			if(units == 40 || units == 52 || units == 72)
			{
				units--;
				beginDialog(9, 0);
			}
			if(units == 8)
			{
				actors[0].setStat(1, 5000);
				beginDialog(6, 0);
			}
		}
	}

	/**
	 * Queues state 44 for each enabled party slot, and resets the state and move mode of the
	 * cursor actor in slot 5.
	 */
	private static void resetPartyStates()
	{
		for(int i = 0; i < 5; i++)
		{
			actors[5].animState = 0;
			actors[5].commandState = 0;
			if(slotFlags[i][0] != 0)
				actors[i].nextAnim = 44;
		}
	}
}
