/*
 * An animated sprite that keeps a fixed-point position and a sheet, and draws either one frame, a
 * whole animation, or the current frame of a sequence that advance() steps tick by tick. A
 * frameTick of -1 means the sprite is not running a timed sequence: draw and the rect queries then
 * fall back to sequence, then frame. startSequence or setSequenceIfChanged arm the timer, advance
 * moves it, and isAtEnd or finished report completion. The rect queries all fill and return the
 * one shared rectBuffer.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {

	// Positions and offsets are 24.8 fixed point.
	int posX, posY, flags, paletteIndex, offsetX, offsetY, sequence, frame, frameTick, lastState;

	SpriteSheet sheet;
	int[] rectBuffer;

	Sprite nextSprite;

	Sprite prevSprite;

	/**
	 * Of these, only counter is never read or written by the code here.
	 */
	int delay, counter;
	boolean loop, reverse, finished;

	Sprite() {
		// Starts at -2 so that it differs from any state id, including the -1 used elsewhere for
		// "none".
		lastState = -2;
	}

	Sprite(SpriteSheet sheet, int x, int y) {
		lastState = -2;
		// Shifting by 8 turns whole pixels into 24.8 fixed point, so x=10 is stored as 2560.
		posX = x << 8;
		posY = y << 8;
		paletteIndex = 0;
		this.sheet = sheet;
		rectBuffer = new int[4];
		loop = true;
	}

	final void setFrame(int frameIndex) {
		// Setting both to -1 makes draw and the rect queries use this single frame index instead
		// of a sequence.
		sequence = -1;
		frameTick = -1;
		frame = frameIndex;
	}

	final boolean setSequenceIfChanged(int sequenceId) {
		// A non-looping sequence is restarted even when the id is unchanged, so it can be
		// replayed.
		if (sequenceId == this.sequence && loop) {
			return false;
		}
		startSequence(sequenceId);
		return true;
	}

	final void startSequence(int sequenceId) {
		finished = false;
		this.sequence = sequenceId;
		frame = 0;
		frameTick = 0;
	}
	
	final void seekToEnd() {
		frame = sheet.getFrameCount(sequence) - 1;
		// Puts the timer on the last tick of the last frame, which is exactly the state isAtEnd
		// reports as finished.
		frameTick = sheet.getFrameDuration(sequence, frame) - 1;
	}

	final boolean isAtEnd() {
		if (reverse) {
			if (frame != 0) {
				return false;
			}
		}
		else if (frame != sheet.getFrameCount(sequence) - 1) {
			return false;
		}
		int frameLength;
		// A frame duration of 0 means the frame holds indefinitely, so it counts as at the end
		// regardless of frameTick.
		if ((frameLength = sheet.getFrameDuration(sequence, frame)) != 0
				&& frameTick != frameLength - 1) {
			return false;
		}
		return true;
	}

	final void draw(Graphics g) {
		// Flag bit 0x100 hides the sprite; x and y drop their 8 fraction bits to give pixel
		// coordinates.
		if (sheet != null && (flags & 0x100) == 0) {
			int x = posX + offsetX;
			int y = posY + offsetY;
			int screenX = (x >> 8) + 0;
			int screenY = (y >> 8) + 0;
			// The palette is set on the shared sheet just before drawing, so each sprite must set
			// it again every time it draws.
			sheet.palette = paletteIndex;
			if (frameTick >= 0) {
				sheet.drawAnimFrame(g, sequence, frame, screenX, screenY, flags, 0, 0);
			} else if (sequence >= 0) {
				sheet.drawAnim(g, sequence, screenX, screenY, flags);
			} else if (frame >= 0) {
				sheet.drawFrame(g, frame, screenX, screenY, flags, 0, 0);
			}
		}
	}

	final void advance() {
		finished = false;
		// Runs only in timed mode, with flag bit 0x80 clear, and either the game neither paused
		// nor frozen, or flag bit 0x40 set, or forceAnimate on.
		if (sheet != null && frameTick >= 0 && (flags & 0x80) == 0
				&& (!GameState.paused && !GameState.frozen 
					|| (flags & 0x40) != 0 || GameState.forceAnimate)) {
			int frameLength;
			// With duration 3, ticks run 0, 1, 2, and the third call after that resets to 0 and
			// steps the frame; a duration of 0 never steps.
			if ((frameLength = sheet.getFrameDuration(sequence, frame)) != 0
					&& ++frameTick >= frameLength) {
				frameTick = 0;
				if (reverse) {
					if (--frame < 0) {
						// finished is true only for the one call that passes the end, because
						// every call clears it first.
						finished = true;
						if (loop)
							frame = sheet.getFrameCount(sequence) - 1;
						else
							frame = 0;
					}
				} else if (++frame >= sheet.getFrameCount(sequence)) {
					finished = true;
					if (loop)
						frame = 0;
					else {
						// A non-looping forward run stays on its last frame and tick, matching
						// isAtEnd.
						frame--;
						frameTick = frameLength - 1;
					}
				}
			}
		}
	}

	final int getBound(boolean shouldGetLeftBound) {
		if (sequence == -1) {
			return 0;
		}
		// frameData holds 5 ints per frame, and a sequence's frames start at
		// animFrameOffsets[sequence]; slot 3 is returned for the left bound and slot 2 otherwise.
		int index = (sheet.animFrameOffsets[sequence] + frame) * 5;
		if (shouldGetLeftBound) {
			return sheet.frameData[index + 3];
		}
		return sheet.frameData[index + 2];
	}

	final int getLastBound(boolean shouldGetLeftBound) {
		if (sequence == -1) {
			return 0;
		}
		int lastFrame = sheet.getFrameCount(sequence) - 1;
		int index = (sheet.animFrameOffsets[sequence] + lastFrame) * 5;
		if (shouldGetLeftBound) {
			return sheet.frameData[index + 3];
		}
		return sheet.frameData[index + 2];
	}

	/**
	 * The returned array is rectBuffer itself, so the next rect query overwrites it; callers that
	 * keep it must copy it.
	 */
	final int[] getFrameRect(boolean shouldRenderBitMask) {
		if (rectBuffer == null) {
			rectBuffer = new int[4];
		}
		int x = posX + offsetX;
		int y = posY + offsetY;
		if (sheet != null) {
			if (sequence >= 0) {
				if (frameTick >= 0) {
					sheet.getAnimFrameRect(rectBuffer, sequence, frame, x, y, flags, 0, 0, shouldRenderBitMask);
				} else {
					sheet.getAnimRect(rectBuffer, sequence, x, y);
				}
			} else if (frame >= 0) {
				sheet.getFrameRect(rectBuffer, frame, x, y, flags, 0, 0, shouldRenderBitMask);
			}
		}
		return rectBuffer;
	}

	final int[] getLocalRect(boolean shouldRenderBitMask) {
		if (rectBuffer == null) {
			rectBuffer = new int[4];
		}
		if (sheet != null) {
			// Returns null instead of a rect when a bit-mask rect is asked for but the sheet has
			// no mask data.
			if (shouldRenderBitMask && sheet.maskData == null) {
				return null;
			}
			if (frameTick >= 0) {
				sheet.getAnimFrameRect(rectBuffer, sequence, frame, 0, 0, flags, 0, 0, shouldRenderBitMask);
			} else if (sequence >= 0) {
				sheet.getAnimRect(rectBuffer, sequence, 0, 0);
			} else if (frame >= 0) {
				sheet.getFrameRect(rectBuffer, frame, 0, 0, flags, 0, 0, shouldRenderBitMask);
			}
		}
		return rectBuffer;
	}

	final int[] getFirstFrameRect() {
		if (rectBuffer == null) {
			rectBuffer = new int[4];
		}
		if (frameTick >= 0) {
			sheet.getAnimFrameRect(rectBuffer, sequence, 0, 0, 0, flags, 0, 0, false);
		}
		return rectBuffer;
	}

	final boolean isInsideView() {
		int rect[] = getFrameRect(false);
		int dims[] = rect;
		// This adjusts rectBuffer in place, so its contents after the call are the shifted values,
		// not the frame rect.
		dims[0] += 0 - 0xa000;
		dims[1] += 0 - 0xa000;
		dims[2] += 0;
		dims[3] += 0;
		// True only when the shifted left and top are negative and the right and bottom are
		// non-negative.
		if (dims[0] >= 0 || dims[2] < 0 || dims[1] >= 0 || dims[3] < 0) {
			return false;
		}
		return true;
	}

	final int[] getFrameBounds(int point) {
		if (sheet == null) {
			// With no sheet the result is a fresh pair of zeros.
			return new int[2];
		}
		return sheet.getFramePoint(sequence, this.frame, point);
	}

	final int[] getHitBox() {
		if (sheet == null) { 
			return new int[2];
		}
		return sheet.getHitBox(sequence, frame, flags);
	}
}
