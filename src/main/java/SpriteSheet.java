/*
 * Parses a packed binary sprite sheet into parallel arrays, then draws and measures its frames,
 * and uses the same frames as a bitmap font. load must run first: it fills frame sizes, per-frame
 * module lists, 5-byte entries grouped into pieces, palettes and per-frame compressed pixels,
 * which decodePixels expands into the shared static pixelBuffer. Drawing runs from an entry or
 * frame through drawFrame and drawModule, which either recurses into a nested frame or reaches
 * drawFrameImage, where a cached or freshly decoded Image is drawn with a flip transform. The text
 * methods map characters to frames through charIndex and share static cursors into the argument
 * arrays; measureText and wrapText save and restore those cursors, while drawText advances them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every sheet shares the static pixel buffer, the placeholder argument arrays and lineBreaks, so a
 * decode or wrap on one sheet overwrites what another sheet just produced there.
 */
final class SpriteSheet {

    /**
     * Shared output of decodePixels for every sheet; the array returned by one decode is
     * overwritten by the next, so it is turned into an Image before decoding again.
     */
    static int[] pixelBuffer;
    /**
     * Number of frames; the frame-indexed arrays below have this length, and load stops before
     * palettes and pixels when it is zero.
     */
    int frameCount;
    /**
     * Frame width in pixels, read back unsigned with & 0xFFFF; frame 0's width is also the width
     * of a space in the text methods.
     */
    short[] frameWidths;
    /**
     * Frame height; frameHeights[0] is also the font height used for line pitch and vertical text
     * alignment.
     */
    short[] frameHeights;
    /**
     * 0 for frames that carry compressed pixels, 1 when the frame record began with marker byte
     * 255, 2 when it began with 254. Only type 0 is ever decoded.
     */
    byte[] frameTypes;
    /**
     * Number of modules in each frame's module list, stored signed and read with & 0xFF.
     */
    byte[] frameModuleCounts;
    /**
     * Index, counted in modules, of each frame's first module within moduleData; module m of frame
     * f starts at short (moduleDataOffsets[f] + m) * 4.
     */
    short[] moduleDataOffsets;
    /**
     * Four bytes per frame, present only when flag 0x2000 was set at load; computeFrameBounds
     * reads only the first four of them.
     */
    byte[] frameOffsetData;
    /**
     * Four shorts per module: low byte of the referenced frame id, x offset, y offset, flags byte.
     * Flag bits 0xC0 supply frame-id bits 8 and 9, bit 0x10 marks a nested frame, and the low four
     * bits are xored into the flip. The first module's x and y also serve as the font's letter gap
     * and baseline shift.
     */
    short[] moduleData;
    /**
     * One type byte per piece, returned unsigned by getPieceType.
     */
    byte[] pieceTypes;
    /**
     * Entry i of piece p sits at byte (pieceStarts[p] + i) * 5 of entries.
     */
    short[] pieceStarts;
    /**
     * Five bytes per entry: frame-id low byte, flags, signed dx, signed dy, then flip bits in the
     * low nibble and frame-id bits 8 and 9 in bits 0xC0. For example byte 0 = 5 and byte 4 = 0x41
     * give frame 261 with flip 1.
     */
    byte[] entries;
    /**
     * Eighteen palette slots of ARGB colours; slots at or beyond paletteCount stay null, and
     * decodePixels returns null for them.
     */
    int[][] palettes;
    int paletteCount;
    /**
     * Palette slot that decodePixels reads and that cachedImages is keyed by; text colour codes
     * change it, and callers put the previous value back after drawing.
     */
    int currentPalette;
    /**
     * Pixel encoding tag read after the palettes; it picks the branch in decodePixels, and for an
     * unknown value decodePixels writes nothing and returns the buffer as it stands.
     */
    short encodingType;
    /**
     * bitMask and bitShift split each byte of encoding 25840 into a colour index in the low bits
     * and a run length in the bits above.
     */
    int bitMask;
    int bitShift;
    /**
     * Compressed pixels of all frames back to back, without their length prefixes; after
     * releasePixelData drops it, only cached images can be drawn.
     */
    byte[] pixelData;
    /**
     * Start of each frame's bytes within pixelData.
     */
    int[] pixelOffsets;
    /**
     * Images per palette slot, then per frame; filled by cacheFrames and, when cacheEnabled is
     * set, by drawFrameImage.
     */
    javax.microedition.lcdui.Image[][] cachedImages;
    /**
     * When false, cacheFrames re-decodes frames that are already cached and drawFrameImage keeps
     * nothing it decodes.
     */
    boolean cacheEnabled = false;
    byte state = 0;
    /**
     * Indexed by flip & 7: bit 1 mirrors horizontally, bit 2 flips vertically (mirror plus 180°
     * rotation), both bits together give a 180° rotation, and bit 4 selects the rotated variants.
     */
    final static int[] flipTransforms = {
            javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT270
    };
    /**
     * Header bits tested in this class: 0x10 for 16-bit frame sizes, 0x400 for 16-bit module
     * offsets, 0x1000 and 0x2000 for the per-frame 4-byte block, and 0x1000000 to allow drawing.
     */
    static int flags;
    /**
     * Maps a character code to the frame drawn for it; codes past its end, or mapped to a negative
     * value, fall back to the entry for space (32).
     */
    byte[] charIndex;
    /**
     * Extra pixels between wrapped lines, added to frameHeights[0] to get the line pitch.
     */
    int lineSpacing = 5;
    /**
     * Extra pixels after each glyph, added in the same way by measureText, wrapText and drawText.
     */
    byte letterSpacing = 0;
    /**
     * Break positions written by wrapText and findCharPositions: line i spans from lineBreaks[i] +
     * 1 through lineBreaks[i + 1]. With 20 slots it holds at most 19 lines.
     */
    static int[] lineBreaks;
    /**
     * Cursor into numberValues, advanced by each '}'; only resetArgIndices sets it back to 0.
     */
    static int paramIndex;
    /**
     * Cursor shared by stringArgs and intArgs, advanced by each '{'; setStringArg, setIntArg and
     * resetArgIndices set it back to 0.
     */
    static int stringIndex;
    /**
     * NUL-terminated ASCII decimal digits written by formatNumber and then drawn or measured as
     * text.
     */
    static byte[] numberBuffer;
    /**
     * Values shown by '}' placeholders, consumed in order through paramIndex.
     */
    static int[] numberValues;
    /**
     * Text for '{' placeholders; a null slot means the text id in intArgs at the same index is
     * looked up instead.
     */
    static byte[][] stringArgs;
    static int[] intArgs;


/**
 * Reads the sheet from data starting at pos; every multi-byte value is little-endian. Sections
 * come in a fixed order: header, frame sizes, modules, frame module lists, entries, pieces,
 * palettes, encoding, pixels. Each list section starts with a 16-bit count, so an empty one costs
 * only its count. Any exception, such as reading past the end of data, ends loading quietly, and
 * the fields filled so far stay set.
 */
final void load(byte[] data, int pos) {
        try {
            // The first two bytes are skipped unread.
            pos++;
            pos++;
            // flags is static, so the last sheet loaded sets it for every sheet. drawFrameImage
            // draws only while bit 0x1000000 of it is set.
            SpriteSheet.flags = ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24));
            // The frame count is read before the frame loop, so each frame-indexed array is sized
            // once.
            frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (frameCount > 0) {
                frameWidths = new short[frameCount];
                frameHeights = new short[frameCount];
                frameTypes = new byte[frameCount];
                for (int frame = 0; frame < frameCount; frame++) {
                    // A marker byte of 255 or 254 before the size marks a frame with no decodable
                    // pixels; the four bytes after the marker are skipped.
                    if ((data[pos] & 0xff) == 255) {
                        pos++;
                        frameTypes[frame] = 1;
                        pos += 4;
                    } else if ((data[pos] & 0xff) == 254) {
                        pos++;
                        frameTypes[frame] = 2;
                        pos += 4;
                    } else {
                        frameTypes[frame] = 0;
                    }
                    // Flag 0x10 makes width and height 16 bits each; without it each is one byte,
                    // so at most 255.
                    if ((SpriteSheet.flags & 0x10) != 0) {
                        frameWidths[frame] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        frameHeights[frame] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    else {
                        frameWidths[frame] = (short) (data[pos++] & 0xff);
                        frameHeights[frame] = (short) (data[pos++] & 0xff);
                    }
                }
            }
            int moduleDataCount;
            if ((moduleDataCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
                // Four shorts per module; the header count is in modules, not shorts.
                moduleData = new short[moduleDataCount << 2];
                int index;
                // Flag 0x400 gives 16-bit x and y, cast to short so that values above 32767 become
                // negative; without it x and y are single unsigned bytes from 0 to 255.
                if ((SpriteSheet.flags & 0x400) != 0) {
                    for (index = 0; index < moduleDataCount; index++) {
                        moduleData[index << 2] = (short) (data[pos++] & 0xff);
                        moduleData[(index << 2) + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        moduleData[(index << 2) + 2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        // The flags byte is stored signed, so readers mask it with 0xFF.
                        moduleData[(index << 2) + 3] = data[pos++];
                    }
                } else {
                    for (index = 0; index < moduleDataCount; index++) {
                        moduleData[index << 2] = (short) (data[pos++] & 0xff);
                        moduleData[(index << 2) + 1] = (short) (data[pos++] & 0xff);
                        moduleData[(index << 2) + 2] = (short) (data[pos++] & 0xff);
                        moduleData[(index << 2) + 3] = data[pos++];
                    }
                }
            }
            int frameModuleCount;
            if ((frameModuleCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
                frameModuleCounts = new byte[frameModuleCount];
                moduleDataOffsets = new short[frameModuleCount];
                for (int i = 0; i < frameModuleCount; i++) {
                    // Each frame's module list record is a count byte, an unread byte and a 16-bit
                    // first-module index.
                    frameModuleCounts[i] = data[pos++];
                    pos++;
                    moduleDataOffsets[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
                // With flag 0x1000 clear, a block of four bytes per frame is skipped; with 0x2000
                // set, a block of four bytes per frame is kept in frameOffsetData.
                if ((SpriteSheet.flags & 0x1000) == 0) {
                    pos += frameModuleCount << 2;
                }
                if ((SpriteSheet.flags & 0x2000) != 0) {
                    int len = frameModuleCount << 2;
                    frameOffsetData = new byte[len];
                    for (int i = 0; i < len; i++) {
                        frameOffsetData[i] = data[pos++];
                    }
                }
            }
            int entryCount;
            if ((entryCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
                // Entries are copied raw, five bytes each, and decoded again on every access.
                entries = new byte[entryCount * 5];
                System.arraycopy(data, pos, entries, 0, entries.length);
                pos += entries.length;
            }
            int pieceTypeCount;
            if ((pieceTypeCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
                pieceTypes = new byte[pieceTypeCount];
                pieceStarts = new short[pieceTypeCount];
                // Each piece record is a type byte, an unread byte and the index of the piece's
                // first entry.
                for (int piece = 0; piece < pieceTypeCount; piece++) {
                    pieceTypes[piece] = data[pos++];
                    pos++;
                    pieceStarts[piece] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }
            // A sheet without frames carries no palettes or pixels, so loading ends here.
            if (frameCount <= 0) {
                return;
            }
            short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            paletteCount = data[pos++] & 0xff;
            int paletteSize = data[pos++] & 0xff;
            // Always 18 slots, the same count as cachedImages; a paletteCount above 18 throws, and
            // the catch ends loading.
            palettes = new int[18][];
            for (int palette = 0; palette < paletteCount; palette++) {
                palettes[palette] = new int[paletteSize];
                // Only format 21781 fills in colours; any other format leaves each palette all
                // zero, which is transparent black.
                if (paletteFormat == 21781) {
                    for (int color = 0; color < paletteSize; color++) {
                        // Each colour is a 16-bit word: bit 15 set gives opaque alpha, and three
                        // 5-bit fields move to the top five bits of the red, green and blue bytes.
                        // Word 0xFFFF becomes 0xFFF8F8F8, and word 0x7FFF becomes 0x00F8F8F8.
                        int word = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        int alpha = -16777216;
                        if ((word & 32768) != 32768) {
                            alpha = 0;
                        }
                        palettes[palette][color] = (alpha | (word & 31744) << 9 | (word & 992) << 6 | (word & 31) << 3);
                    }
                }
            }
            encodingType = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if (encodingType == 25840) {
                // Counts how many bits paletteSize - 1 needs. For paletteSize 16 the loop runs
                // four times, so bitShift is 4 and bitMask ends as 16 - 1 = 15; a palette of 1
                // gives shift 0 and mask 0.
                int bitMaskTemp = paletteSize - 1;
                bitMask = 1;
                bitShift = 0;
                while (bitMaskTemp != 0) {
                    bitMaskTemp >>= 1;
                    bitMask <<= 1;
                    bitShift++;
                }
                bitMask--;
            }
            if (frameCount > 0) {
                pixelOffsets = new int[frameCount];
                int totalSize = 0;
                int scanPos = pos;
                // The first pass reads only each frame's 16-bit length prefix to find the offsets
                // and the total, so pixelData is allocated once before the second pass copies.
                // Frames of 10 and 6 bytes get offsets 0 and 10 and a total of 16.
                for (int frame = 0; frame < frameCount; frame++) {
                    int frameSize = (data[scanPos++] & 0xff) + ((data[scanPos++] & 0xff) << 8);
                    pixelOffsets[frame] = totalSize;
                    scanPos += frameSize;
                    totalSize += frameSize;
                }
                pixelData = new byte[totalSize];
                for (int frame = 0; frame < frameCount; frame++) {
                    int frameSize = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    // Each frame's bytes are copied without their length prefix into the slot
                    // found in the first pass.
                    System.arraycopy(data, pos, pixelData, pixelOffsets[frame], frameSize);
                    pos += frameSize;
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

/**
 * Afterwards decodePixels returns null for every frame, so only images already in cachedImages can
 * still be drawn.
 */
final void releasePixelData() {
        pixelData = null;
        pixelOffsets = null;
    }

/**
 * Decodes frames startFrame through endFrame inclusive (-1 means the last frame) with palette
 * paletteIndex into cachedImages[paletteIndex]. When sourcePaletteIndex is 0 or more nothing is
 * decoded: the Image references of that slot are shared, so that slot must already hold an array.
 */
final void cacheFrames(int paletteIndex, int startFrame, int endFrame, int sourcePaletteIndex) {
        if (frameCount == 0) {
            return;
        }
        if (endFrame == -1) {
            endFrame = frameCount - 1;
        }
        if (cachedImages == null) {
            cachedImages = new javax.microedition.lcdui.Image[18][];
        }
        if (cachedImages[paletteIndex] == null) {
            cachedImages[paletteIndex] = new javax.microedition.lcdui.Image[frameCount];
        }
        if (sourcePaletteIndex >= 0) {
            for (int i = startFrame; i <= endFrame; i++) {
                cachedImages[paletteIndex][i] = cachedImages[sourcePaletteIndex][i];
            }
        } else {
            // decodePixels reads palettes[currentPalette], so the target palette is selected for
            // the loop and the caller's palette is put back afterwards.
            int originalPalette = currentPalette;
            currentPalette = paletteIndex;
            for (int frame = startFrame; frame <= endFrame; frame++) {
                // Only type-0 frames are decoded; with cacheEnabled set, a frame already cached
                // for this palette is kept.
                if (frameTypes[frame] == 0 && (!cacheEnabled || cachedImages[paletteIndex][frame] == null)) {
                    int width = frameWidths[frame] & 0xFFFF;
                    int height = frameHeights[frame] & 0xFFFF;
                    int[] pixels;
                    // Zero-size frames, and frames whose decode returns null because pixel data or
                    // the palette is missing, leave their slot as it was.
                    if (width > 0 && height > 0 && (pixels = decodePixels(frame)) != null) {
                        boolean hasAlpha = false;
                        int pixelCount = width * height;
                        // The image is created without alpha processing only when every pixel's
                        // alpha byte is 0xFF; the scan stops at the first pixel that is not.
                        for (int p = 0; p < pixelCount; p++) {
                            if ((pixels[p] & 0xFF000000) != 0xFF000000) {
                                hasAlpha = true;
                                break;
                            }
                        }
                        cachedImages[paletteIndex][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
                    }
                }
            }
            currentPalette = originalPalette;
        }
    }

/**
 * Byte 1 of the entry, unsigned.
 */
final int getEntryFlags(int piece, int entry) {
        return entries[(pieceStarts[piece] + entry) * 5 + 1] & 0xFF;
    }

final int getPieceType(int piece) {
        return pieceTypes[piece] & 0xFF;
    }

/**
 * Bounds of an entry's frame, as computed by computeFrameBounds, after mirroring the entry's dx
 * and dy by the caller's flip and combining the caller's flip with the entry's own.
 */
final void computeEntryBounds(int[] bounds, int piece, int entry, int originX, int originY, int flip, int offsetX, int offsetY, boolean useOwnBox) {
        int entryOffset = (pieceStarts[piece] + entry) * 5;
        // Frame id: byte 0, plus bits 0xC0 of byte 4 moved up to bits 8 and 9.
        int frame = (entries[entryOffset] & 0xFF) | ((entries[entryOffset + 4] & 0xC0) << 2);
        int x;
        if ((flip & 1) != 0) {
            x = offsetX + entries[entryOffset + 2];
        } else {
            x = offsetX - entries[entryOffset + 2];
        }
        int y;
        if ((flip & 2) != 0) {
            y = offsetY + entries[entryOffset + 3];
        } else {
            y = offsetY - entries[entryOffset + 3];
        }
        // & binds tighter than ^, so this is flip ^ (byte 4 & 0xF).
        int combinedFlip = flip ^ entries[entryOffset + 4] & 0xF;
        computeFrameBounds(bounds, frame, originX, originY, combinedFlip, x, y, useOwnBox);
    }

/**
 * Writes left, top, right and bottom into bounds as pixel values shifted left by 8; originX and
 * originY are already in that scale, while offsetX and offsetY are whole pixels. bounds also
 * serves as scratch space for each module's rectangle while the union is built.
 */
final void computeFrameBounds(int[] bounds, int frameIndex, int originX, int originY, int flip, int offsetX, int offsetY, boolean useOwnBox) {
        // With useOwnBox set, the box comes from the first four bytes of frameOffsetData whatever
        // frameIndex is: signed x, signed y, unsigned width and unsigned height. That array exists
        // only when flag 0x2000 was set at load.
        if (useOwnBox) {
            byte boxX = frameOffsetData[0];
            byte boxY = frameOffsetData[1];
            int width = frameOffsetData[2] & 0xFF;
            int height = frameOffsetData[3] & 0xFF;
            int anchorX;
            // Mirroring measures from the box's far edge. With box x -2, width 8 and offsetX 0,
            // the unflipped anchorX is 2 and the mirrored one is 6, so the left edge moves from
            // originX - 512 to originX - 1536.
            if ((flip & 1) != 0) {
                anchorX = offsetX + (boxX + width);
            } else {
                anchorX = offsetX - boxX;
            }
            int anchorY;
            if ((flip & 2) != 0) {
                anchorY = offsetY + (boxY + height);
            } else {
                anchorY = offsetY - boxY;
            }
            bounds[0] = originX - (anchorX << 8);
            bounds[1] = originY - (anchorY << 8);
            bounds[2] = bounds[0] + (width << 8);
            bounds[3] = bounds[1] + (height << 8);
            return;
        }
        // The union starts as an empty rectangle at (0, 0), so the result always contains the
        // frame's origin. For a single module spanning 512 to 2560 in x, left stays 0 and width
        // becomes 2560.
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        int moduleCount = frameModuleCounts[frameIndex] & 0xFF;
        for (int m = 0; m < moduleCount; m++) {
            computeModuleOffsetRect(bounds, frameIndex, m, flip, offsetX, offsetY);
            if (bounds[0] < left) {
                width = left + width - bounds[0];
                left = bounds[0];
            }
            if (bounds[1] < top) {
                height = top + height - bounds[1];
                top = bounds[1];
            }
            if (bounds[2] > left + width) {
                width = bounds[2] - left;
            }
            if (bounds[3] > top + height) {
                height = bounds[3] - top;
            }
        }
        // Same mirroring as in the own-box case, applied to a union that is already in shifted
        // units, so only offsetX is shifted here.
        int anchorX;
        if ((flip & 1) != 0) {
            anchorX = (offsetX << 8) + (left + width);
        } else {
            anchorX = (offsetX << 8) - left;
        }
        int anchorY;
        if ((flip & 2) != 0) {
            anchorY = (offsetY << 8) + (top + height);
        } else {
            anchorY = (offsetY << 8) - top;
        }
        bounds[0] = originX - anchorX;
        bounds[1] = originY - anchorY;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    /**
     * Rectangle of one module in shifted units, relative to the frame origin. A nested module
     * takes the bounds of the frame it names, with the flips combined, moved by its offset; a
     * plain module is its offset plus the named frame's size, unmirrored, because flip reaches
     * only the nested case.
     */
    private void computeModuleOffsetRect(int[] bounds, int frameIndex, int moduleIndex, int flip, int offsetX, int offsetY) {
        // + binds tighter than <<, so this is (first module + moduleIndex) * 4.
        int index = moduleDataOffsets[frameIndex] + moduleIndex << 2;
        int moduleFlags = moduleData[index + 3] & 0xFF;
        int moduleId = (moduleData[index] & 0xFF) | (moduleFlags & 0xC0) << 2;
        int x = moduleData[index + 1] << 8;
        int y = moduleData[index + 2] << 8;
        if ((moduleFlags & 0x10) != 0) {
            computeFrameBounds(bounds, moduleId, 0, 0, flip ^ (moduleFlags & 0xF), 0, 0, false);
            bounds[0] += x;
            bounds[1] += y;
            bounds[2] += x;
            bounds[3] += y;
        } else {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = x + ((frameWidths[moduleId] & 0xFFFF) << 8);
            bounds[3] = y + ((frameHeights[moduleId] & 0xFFFF) << 8);
        }
    }

/**
 * Rectangle of a frame placed at a point given in shifted units; the frame's size is converted
 * with the same << 8.
 */
final void computeModuleRect(int[] rect, int frameIndex, int offsetX, int offsetY) {
        rect[0] = offsetX;
        rect[1] = offsetY;
        rect[2] = offsetX + ((frameWidths[frameIndex] & 0xFFFF) << 8);
        rect[3] = offsetY + ((frameHeights[frameIndex] & 0xFFFF) << 8);
    }

/**
 * Draws one entry of a piece at (x, y), with the caller's flip combined with the entry's own flip.
 */
final void drawEntry(Graphics g, int piece, int entry, int x, int y, int flip, int offsetX, int offsetY) {
        int entryOffset = (pieceStarts[piece] + entry) * 5;
        int frame = (entries[entryOffset] & 0xFF) | ((entries[entryOffset + 4] & 0xC0) << 2);
        
        // Compute flip-adjusted offset
        int flipOffsetX;
        if ((flip & 1) != 0) {
            flipOffsetX = offsetX + entries[entryOffset + 2];
        } else {
            flipOffsetX = offsetX - entries[entryOffset + 2];
        }
        
        int flipOffsetY;
        if ((flip & 2) != 0) {
            flipOffsetY = offsetY + entries[entryOffset + 3];
        } else {
            flipOffsetY = offsetY - entries[entryOffset + 3];
        }
        
        // The base point is the drawing point minus the entry offset, mirrored by flip. The offset
        // is also forwarded as offsetX/offsetY, which drawModule only passes on and drawFrameImage
        // never receives.
        drawFrame(g, frame, x - flipOffsetX, y - flipOffsetY, 
                  flip ^ entries[entryOffset + 4] & 0xF, flipOffsetX, flipOffsetY);
    }

/**
 * Modules are drawn in list order, so later modules paint over earlier ones.
 */
final void drawFrame(Graphics g, int frame, int x, int y, int flip, int offsetX, int offsetY) {
        // Get number of modules/blocks in this frame
        int moduleCount = frameModuleCounts[frame] & 0xFF;
        
        // Draw each module/block
        for (int i = 0; i < moduleCount; i++) {
            drawModule(g, frame, i, x, y, flip, offsetX, offsetY);
        }
    }

    /**
     * Mirroring subtracts the module's offset instead of adding it; a nested frame recurses with
     * the combined flip, while a plain module draws its frame's image.
     */
    private void drawModule(Graphics g, int frame, int moduleIndex, int baseX, int baseY, int flip, int offsetX, int offsetY) {
        // Calculate module data offset
        int moduleDataIndex = moduleDataOffsets[frame] + moduleIndex << 2;

        // Get module attributes from data
        int moduleFlags = moduleData[moduleDataIndex + 3] & 0xFF;
        int moduleId = (moduleData[moduleDataIndex] & 0xFF) | ((moduleFlags & 0xC0) << 2);

        // Calculate module position with flipping
        int x;
        if ((flip & 1) != 0) {
            x = baseX - moduleData[moduleDataIndex + 1];
        } else {
            x = baseX + moduleData[moduleDataIndex + 1];
        }

        int y;
        if ((flip & 2) != 0) {
            y = baseY - moduleData[moduleDataIndex + 2];
        } else {
            y = baseY + moduleData[moduleDataIndex + 2];
        }

        if ((moduleFlags & 0x10) != 0) {
            // Nested frame - recursive call
            drawFrame(g, moduleId, x, y, flip ^ (moduleFlags & 0xF), offsetX, offsetY);
        } else {
            // Plain frame image - apply flip offset
            if ((flip & 1) != 0) {
                // When mirrored, the image moves left by its width so that its far edge lands
                // where its near edge would be unmirrored.
                x -= frameWidths[moduleId] & 0xFFFF;
            }
            // Same correction vertically: a flipped image moves up by its height.
            if ((flip & 2) != 0) {
                y -= frameHeights[moduleId] & 0xFFFF;
            }
            drawFrameImage(g, moduleId, x, y, flip ^ (moduleFlags & 0xF));
        }
    }

/**
 * Draws only while header flag 0x1000000 is set. A cached image for currentPalette is preferred;
 * otherwise a type-0 frame is decoded on the spot, and a frame of type 1 or 2 with no cached image
 * draws nothing.
 */
final void drawFrameImage(Graphics g, int frame, int x, int y, int flip) {
        int width = frameWidths[frame] & 0xFFFF;
        int height = frameHeights[frame] & 0xFFFF;

        // Zero-size frames return before any clip query.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Clip check
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // An image whose right edge exactly meets the clip's left edge still counts as inside.
        boolean inClip = (x + width >= clipX && y + height >= clipY &&
                         x < clipX + clipWidth && y < clipY + clipHeight);

        // Images outside the clip are skipped, except 1×1 frames of type 2, which go on to the
        // cache lookup.
        if (!inClip && (frameTypes[frame] != 2 || width != 1 || height != 1)) {
            return;
        }

        if ((SpriteSheet.flags & 0x1000000) != 0) {
            Image image = null;
            // The cache is looked up by currentPalette, so the same frame cached under another
            // palette is not used.
            if (cachedImages != null && cachedImages[currentPalette] != null) {
                image = cachedImages[currentPalette][frame];
            }
            if (image == null) {
                if (frameTypes[frame] == 0) {
                    int[] pixels = decodePixels(frame);
                    if (pixels == null) {
                        System.out.println("DecodeImage() FAILED !");
                        return;
                    }
                    // Images decoded here always get alpha processing, whereas cacheFrames checks
                    // the pixels first.
                    Image newImage = Image.createRGBImage(pixels, width, height, true);
                    // Anchor 0 means top-left, so (x, y) is the transformed image's top-left
                    // corner.
                    g.drawRegion(newImage, 0, 0, width, height, flipTransforms[flip & 0x7], x, y, 0);
                    // The image is kept only when caching is on; otherwise the next draw of this
                    // frame decodes it again.
                    if (cacheEnabled) {
                        System.out.println("-------------------------------------" + newImage);
                        if (cachedImages == null) {
                            cachedImages = new Image[18][];
                        }
                        if (cachedImages[currentPalette] == null) {
                            cachedImages[currentPalette] = new Image[frameCount];
                        }
                        cachedImages[currentPalette][frame] = newImage;
                    }
                }
            } else {
                // A cached image is drawn at its own size, which matches the frame size when
                // cacheFrames built it.
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flipTransforms[flip & 0x7], x, y, 0);
            }
        }
    }

    /**
     * Expands one frame into pixelBuffer as ARGB values from palettes[currentPalette], filling
     * width * height pixels row by row, and returns that shared buffer. Returns null when pixel
     * data was released, the frame is not type 0, or the palette slot is empty.
     */
    private int[] decodePixels(int frameIndex) {
        if (pixelData == null || pixelOffsets == null || frameTypes[frameIndex] != 0) {
            return null;
        }
        
        int width = frameWidths[frameIndex] & 0xFFFF;
        int height = frameHeights[frameIndex] & 0xFFFF;
        byte[] compressedData = pixelData;
        int dataOffset = pixelOffsets[frameIndex];
        int pixelCount = width * height;
        int outputPos = 0;
        int[] outputBuffer = pixelBuffer;
        int[] palette = palettes[currentPalette];
        
        if (palette == null) {
            return null;
        }
        
        // Each byte holds a colour index in its low bitShift bits and the run length minus one
        // above them. With bitShift 4, byte 0x3A writes colour 10 four times, because the count
        // runs from 3 down to 0 inclusive.
        if (encodingType == 25840) {
            // RLE with bit mask encoding
            while (outputPos < pixelCount) {
                int byteVal = compressedData[dataOffset++] & 0xFF;
                int colorIndex = byteVal & bitMask;
                int runLength = byteVal >> bitShift;
                int color = palette[colorIndex];
                for (int count = runLength; count >= 0; count--) {
                    outputBuffer[outputPos++] = color;
                }
            }
        } else if (encodingType == 10225) {
            // RLE encoding type 1
            while (outputPos < pixelCount) {
                int byteVal = compressedData[dataOffset++] & 0xFF;
                // A byte above 0x7F is followed by a colour byte repeated byte - 0x80 times, so
                // 0x83 0x05 writes colour 5 three times; a byte of 0x7F or less is itself the
                // colour index of one pixel. A run byte of 0x80 writes nothing but still consumes
                // its colour byte.
                if (byteVal > 0x7F) {
                    // Compressed run
                    int color = palette[compressedData[dataOffset++] & 0xFF];
                    int runLength = byteVal - 0x80;
                    for (int count = runLength; count > 0; count--) {
                        outputBuffer[outputPos++] = color;
                    }
                } else {
                    // Single pixel
                    outputBuffer[outputPos++] = palette[byteVal];
                }
            }
        } else if (encodingType == 22258) {
            // RLE encoding type 2 (mixed)
            while (outputPos < pixelCount) {
                int byteVal = compressedData[dataOffset++] & 0xFF;
                // Here the roles swap: a byte above 0x7F is followed by byte - 0x80 colour bytes,
                // one per pixel, while a lower byte is a run count followed by a single colour
                // byte. For example 0x82 0x01 0x02 writes colours 1 and 2, and 0x04 0x07 writes
                // colour 7 four times.
                if (byteVal > 0x7F) {
                    // Direct pixel array
                    int runLength = byteVal - 0x80;
                    for (int count = runLength; count > 0; count--) {
                        outputBuffer[outputPos++] = palette[compressedData[dataOffset++] & 0xFF];
                    }
                } else {
                    // Compressed run
                    int color = palette[compressedData[dataOffset++] & 0xFF];
                    for (int count = byteVal; count > 0; count--) {
                        outputBuffer[outputPos++] = color;
                    }
                }
            }
        } else if (encodingType == 5632) {
            // 4 bits per pixel (2 pixels per byte)
            while (outputPos < pixelCount) {
                // The byte stays signed, but masking after the shift keeps each index within four
                // bits; the high nibble comes first, so 0x3C gives colours 3 then 12.
                int byteVal = compressedData[dataOffset++];
                outputBuffer[outputPos++] = palette[(byteVal >> 4) & 0xF];  // high nibble
                outputBuffer[outputPos++] = palette[byteVal & 0xF];          // low nibble
            }
        } else if (encodingType == 1024) {
            // 2 bits per pixel (4 pixels per byte)
            while (outputPos < pixelCount) {
                // The highest bit pair comes first: byte 0xE4 gives colours 3, 2, 1, 0.
                int byteVal = compressedData[dataOffset++];
                outputBuffer[outputPos++] = palette[(byteVal >> 6) & 0x3];
                outputBuffer[outputPos++] = palette[(byteVal >> 4) & 0x3];
                outputBuffer[outputPos++] = palette[(byteVal >> 2) & 0x3];
                outputBuffer[outputPos++] = palette[byteVal & 0x3];
            }
        } else if (encodingType == 512) {
            // 1 bit per pixel (8 pixels per byte)
            while (outputPos < pixelCount) {
                // The most significant bit comes first, so bit 7 is the leftmost pixel of each
                // group of eight.
                int byteVal = compressedData[dataOffset++];
                outputBuffer[outputPos++] = palette[(byteVal >> 7) & 0x1];
                outputBuffer[outputPos++] = palette[(byteVal >> 6) & 0x1];
                outputBuffer[outputPos++] = palette[(byteVal >> 5) & 0x1];
                outputBuffer[outputPos++] = palette[(byteVal >> 4) & 0x1];
                outputBuffer[outputPos++] = palette[(byteVal >> 3) & 0x1];
                outputBuffer[outputPos++] = palette[(byteVal >> 2) & 0x1];
                outputBuffer[outputPos++] = palette[(byteVal >> 1) & 0x1];
                outputBuffer[outputPos++] = palette[byteVal & 0x1];
            }
        } else if (encodingType == 22018) {
            // 8 bits per pixel (1 pixel per byte)
            while (outputPos < pixelCount) {
                // One unsigned byte per pixel, used directly as the palette index.
                outputBuffer[outputPos++] = palette[compressedData[dataOffset++] & 0xFF];
            }
        }
        
        return outputBuffer;
    }
    
    /**
     * Takes the position of the entry frame's last module, then adds the entry's dx/dy, mirrored
     * by the caller's flip.
     */
    final int[] getEntryPosition(int piece, int entry, int flip) {
    // Get entry data offset
    int entryOffset = (pieceStarts[piece] + entry) * 5;
    
    // Extract frame ID from entry
    int frame = (entries[entryOffset] & 0xFF) | ((entries[entryOffset + 4] & 0xC0) << 2);
    
    // Get the last module position
    int[] position = getModulePosition(piece, entry, (frameModuleCounts[frame] & 0xFF) - 1);
    
    // Apply flip transformations
    if ((flip & 1) != 0) {
        // position is a new array from getModulePosition, so it is adjusted in place and returned.
        position[0] = position[0] - entries[entryOffset + 2];
    } else {
        position[0] = position[0] + entries[entryOffset + 2];
    }
    
    if ((flip & 2) != 0) {
        position[1] = position[1] - entries[entryOffset + 3];
    } else {
        position[1] = position[1] + entries[entryOffset + 3];
    }
    
    return position;
}

    /**
     * Returns a new {x, y} for one module of the entry's frame, negated per axis by the entry's
     * own flip bits in byte 4 rather than by a caller's flip. An out-of-range moduleIndex only
     * prints a message, and the read then goes on.
     */
    final int[] getModulePosition(int piece, int entry, int moduleIndex) {
        int index = (pieceStarts[piece] + entry) * 5;
        byte entryFlags = entries[index + 4];
        
        // Extract frame index
        int frame = (entries[index] & 0xff) | ((entryFlags & 0xc0) << 2);
        
        // Check if module index is valid
        if ((frameModuleCounts[frame] & 0xff) <= moduleIndex) {
            System.out.println("ERROR: getModulePosition(), Invalid module id !");
        }
        
        // Calculate module data offset
        int moduleOffset = (moduleDataOffsets[frame] + moduleIndex) << 2;
        
        // Create result array for position (x, y)
        int[] result = new int[2];
        
        // Apply flip transformations
        if ((entryFlags & 1) != 0) {
            result[0] = -moduleData[moduleOffset + 1];
        } else {
            result[0] = moduleData[moduleOffset + 1];
        }
        
        if ((entryFlags & 2) != 0) {
            result[1] = -moduleData[moduleOffset + 2];
        } else {
            result[1] = moduleData[moduleOffset + 2];
        }
        
        return result;
    }

    /**
     * Empties all six string slots, so each '{' falls back to the text id in intArgs.
     */
    static void clearStringArgs() {
        for (int i = 0; i < 6; i++) {
            stringArgs[i] = null;
        }
    }

    /**
     * Also rewinds the '{' cursor, so the next draw consumes arguments from slot 0.
     */
    static void setStringArg(byte[] text, int index) {
        stringArgs[index] = text;
        stringIndex = 0;
    }

    /**
     * intArgs holds text ids that Game.getText looks up when the string slot at that index is
     * null; the '{' cursor is rewound as in setStringArg.
     */
    static void setIntArg(int value, int index) {
        intArgs[index] = value;
        stringIndex = 0;
    }

    /**
     * The only place where the '}' cursor returns to 0.
     */
    static void resetArgIndices() {
        stringIndex = 0;
        paramIndex = 0;
    }

    /**
     * Writes value as ASCII decimal into numberBuffer: the digits come out least significant first
     * and are then reversed in place. For 305 the loop writes '5', '0', '3', and swapping the
     * outer pair gives "305". A negative value writes no digits and leaves an empty string.
     */
    private static void formatNumber(int value) {
        // Set null terminator at last position
        numberBuffer[numberBuffer.length - 1] = 0;
        
        // Handle zero case
        if (value == 0) {
            numberBuffer[0] = '0';
            numberBuffer[1] = 0;
            return;
        }
        
        // Convert digits
        int position = 0;
        while (value > 0) {
            // Calculate next digit: (value % 10) + '0'
            numberBuffer[position++] = (byte) (48 + value % 10);
            value /= 10;
        }
        
        // Add null terminator
        numberBuffer[position] = 0;
        
        // Reverse the string
        int halfPosition = position >> 1;
        for (int i = 0; i < halfPosition; i++) {
            position--;
            byte temp = numberBuffer[position];
            numberBuffer[position] = numberBuffer[i];
            numberBuffer[i] = temp;
        }
    }

/**
 * length counts from start, so characters start to start+length-1 are measured. The argument
 * cursors are saved and restored, so measuring never consumes '{' or '}' arguments, while drawText
 * does.
 */
final int measureText(byte[] text, int start, int length) {
        int position;
        int totalWidth = 0;
        
        // Calculate effective end position
        int end = start + length;
        int savedStringIndex = stringIndex;
        int savedParamIndex = paramIndex;
        boolean skipText = false;
        
        // Iterate through characters
        for (position = start; position < end; position++) {
            int charCode;
            
            // Extract character code (handle 2-byte characters)
            charCode = text[position];
            // A negative byte starts a two-byte character; the loop then skips its second byte.
            if (charCode < 0) {
                charCode = decodeTwoByteChar(text, position);
                position++;
            }
            
            // Handle special characters and format codes
            if (charCode == '{') {
                // Dynamic text insertion
                if (stringArgs[stringIndex] != null) {
                    // Inserted text is measured as a whole with the same rules, including its own
                    // placeholders.
                    totalWidth += measureText(stringArgs[stringIndex++]);
                } else {
                    totalWidth += measureText(Game.getText(intArgs[stringIndex++]));
                }
            } else if (charCode == 0x12) {
                // Skip text while the setting is non-zero
                skipText = Profiles.settings[Game.currentSlot][1] != 0;
            } else if (charCode == 0x13) {
                // Skip text while the setting is not 1
                skipText = Profiles.settings[Game.currentSlot][1] != 1;
            } else if (charCode == 0x14) {
                // Reset skip flag
                skipText = false;
            } else if (charCode == '}') {
                // Number formatting
                formatNumber(numberValues[paramIndex++]);
                totalWidth += measureText(numberBuffer);
            } else if (charCode == '^') {
                // Version string
                String version = "0.0.0";
                try {
                    String versionString = ((MIDlet) GloftDOG2.instance).getAppProperty("MIDlet-Version");
                    if (versionString != null) {
                        version = versionString;
                    }
                } catch (Exception e) {
                    // Use default version
                }
                totalWidth += measureText(version);
                totalWidth += 2;
            } else if (charCode == '`') {
                // Special symbol width
                totalWidth += 18;
            } else if (charCode >= 1 && charCode <= 9 || charCode >= 11 && charCode <= 16) {
                // Color codes - do nothing
            } else if (charCode >= 21 && charCode < 30) {
                // Dynamic text from array
                totalWidth += measureText(Game.slotTexts[Game.currentSlot]);
            } else if (charCode == 32 || charCode == 17) {
                // Space character
                if (!skipText && position != end - 1) {
                    // A space adds width except when it is the last character of the range.
                    totalWidth += frameWidths[0] & 0xFFFF;
                }
            } else if (!skipText) {
                // Regular character
                int charWidth = getCharWidth(charCode);
                int spacing = moduleData[(moduleDataOffsets[getCharIndex(charCode)] << 2) + 1];
                int letterGap = moduleData[1] + letterSpacing;
                totalWidth += charWidth + spacing + letterGap;
            }
        }
        
        // Restore indices
        stringIndex = savedStringIndex;
        paramIndex = savedParamIndex;
        
        return totalWidth;
    }

/**
 * The bytes come from the platform's default encoding.
 */
final int measureText(String text) {
        return measureText(text.getBytes());
    }

/**
 * Measures up to byteLength, so when the array ends in a NUL the text stops at its first NUL.
 */
final int measureText(byte[] textData) {
        return measureText(textData, 0, byteLength(textData));
    }

    /**
     * Length of text in a byte array that may be NUL-terminated: when the last byte is 0 the text
     * ends at the first 0, otherwise the whole array counts, even with zeros inside. {'a','b',0,0}
     * gives 2, {'a',0,'b'} gives 3, and null gives 0.
     */
    static int byteLength(byte[] data) {
        if (data == null) {
            return 0;
        }

        // Start with full length
        int endIndex = data.length;

        // Check if last byte is null terminator
        if (endIndex > 0 && data[endIndex - 1] == 0) {
            // Find first null byte
            endIndex = 0;
            while (endIndex < data.length && data[endIndex] != 0) {
                endIndex++;
            }
        }

        return endIndex;
    }

/**
 * Splits text from start up to end into lines no wider than maxWidth - 8 pixels, breaking only at
 * spaces and at newlines, writes the breaks into lineBreaks and returns the line count. A line
 * wider than the limit that has no space is not split. The placeholder cursors are restored
 * afterwards, as in measureText.
 */
final int wrapText(byte[] text, int start, int end, int maxWidth) {
        int position;
        int lineIndex = 0;
        // lineWidth holds the whole line's width, and wordWidth the width since the
        // last space.
        int wordWidth = 0;
        int lineWidth = 0;
        int lastSpacePosition = -1;
        
        // Save current indices
        int savedStringIndex = stringIndex;
        int savedParamIndex = paramIndex;
        boolean skipText = false;
        
        // Calculate effective width (subtract padding)
        int effectiveWidth = maxWidth - 8;
        
        // Store first line break
        lineBreaks[0] = start - 1;
        
        // Iterate through text
        for (position = start; position < end; position++) {
            // The raw byte is read first, so a two-byte character is decoded only in the
            // regular-character branch below.
            int currentCharCode = text[position];
            int charWidth = 0;
            
            // Handle special characters
            if (currentCharCode == '{') {
                // Dynamic text insertion
                if (stringArgs[stringIndex] != null) {
                    charWidth = measureText(stringArgs[stringIndex++]);
                } else {
                    charWidth = measureText(Game.getText(intArgs[stringIndex++]));
                }
            } else {
                if (currentCharCode == 0x12) {
                    // Skip text while the setting is non-zero
                    skipText = Profiles.settings[Game.currentSlot][1] != 0;
                    continue;
                }
                if (currentCharCode == 0x13) {
                    // Skip text while the setting is not 1
                    skipText = Profiles.settings[Game.currentSlot][1] != 1;
                    continue;
                }
                if (currentCharCode == 0x14) {
                    // Reset skip flag
                    skipText = false;
                    continue;
                }
                if (currentCharCode == '}') {
                    // Number formatting
                    formatNumber(numberValues[paramIndex++]);
                    charWidth = measureText(numberBuffer);
                } else if (currentCharCode == '^') {
                    // Version string
                    String version = "0.0.0";
                    try {
                        String versionString = ((MIDlet) GloftDOG2.instance).getAppProperty("MIDlet-Version");
                        if (versionString != null) {
                            version = versionString;
                        }
                    } catch (Exception e) {
                        // Use default version
                    }
                    charWidth = measureText(version);
                } else if (currentCharCode == '`') {
                    // Special symbol width
                    charWidth = 18;
                } else if (currentCharCode >= 21 && currentCharCode < 30) {
                    // Dynamic text from array
                    charWidth = measureText(Game.slotTexts[Game.currentSlot]);
                } else if (currentCharCode == 32 || currentCharCode == 17) {
                    // Space character
                    charWidth = frameWidths[0] & 0xFFFF;
                } else {
                    if (currentCharCode >= 1 && currentCharCode <= 9 || currentCharCode >= 11 && currentCharCode <= 16) {
                        // Color codes - do nothing
                        continue;
                    }
                    if (currentCharCode == 10) {
                        // Newline - end current line
                        if (!skipText) {
                            wordWidth = 0;
                            lineBreaks[++lineIndex] = position;
                            lineWidth = 0;
                            lastSpacePosition = -1;
                        }
                        continue;
                    }
                    if (!skipText) {
                        // Regular character
                        if ((currentCharCode = text[position]) < 0) {
                            currentCharCode = decodeTwoByteChar(text, position);
                            position++;
                        }
                        charWidth = getCharWidth(currentCharCode);
                        int glyph = getCharIndex(currentCharCode);
                        int spacing = moduleData[(this.moduleDataOffsets[glyph] << 2) + 1];
                        charWidth += spacing + letterSpacing;
                    }
                }
            }
            
            // Skipped text adds no width, inserted placeholders included, although their cursors
            // still advance.
            if (skipText) {
                continue;
            }
            
            // Every character, space and inserted text adds the shared gap moduleData[1] once.
            int totalCharWidth = charWidth + moduleData[1];
            wordWidth += totalCharWidth;
            lineWidth += totalCharWidth;
            
            // Check for space
            if (currentCharCode == 32) {
                lastSpacePosition = position;
                wordWidth = 0;
            }
            
            // Check if line exceeded width
            if (lineWidth > effectiveWidth && lastSpacePosition != -1) {
                // The break goes at the last space, and the new line starts with the width
                // measured since that space. For "ab cd" broken at 2, the lines drawn are "ab "
                // (start 0, length 3) and then "cd".
                lineBreaks[++lineIndex] = lastSpacePosition;
                lineWidth = wordWidth;
                lastSpacePosition = -1;
            }
        }
        
        // Restore indices
        stringIndex = savedStringIndex;
        paramIndex = savedParamIndex;
        
        // Store final line break
        try {
            lineBreaks[++lineIndex] = end;
            return lineIndex;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Number of lines in text exceed screen size adjusting...");
            return lineIndex - 1;
        }
    }

/**
 * Spaces use frame 0's width, a newline has none, and other codes take the width of their glyph
 * frame, or 0 when there is no glyph; the width is read signed here.
 */
final int getCharWidth(int charCode) {
        if (charCode == 32 || charCode == 17) {
            return frameWidths[0] & 0xFFFF;
        }
        if (charCode == 10) {
            return 0;
        }
        int glyph = getCharIndex(charCode);
        if (glyph == -1) {
            return 0;
        }
        return frameWidths[glyph];
    }

/**
 * Codes outside charIndex, or mapped to a negative value, fall back to the space's entry. Returns
 * the low id byte of the first module of the glyph's frame, read unsigned; 0xFF stays -1, the
 * no-glyph mark getCharWidth tests.
 */
final int getCharIndex(int charCode) {
        // Check if character code is out of range
        if (charCode < 0 || charCode >= charIndex.length || this.charIndex[charCode] < 0) {
            charCode = 32;
        }
        byte glyphFrame = moduleData[moduleDataOffsets[this.charIndex[charCode]] << 2];
        return glyphFrame == -1 ? -1 : glyphFrame & 0xFF;
    }

/**
 * Counts the lines drawWrappedText would draw for the same arguments, wrapping to maxWidth when it
 * is positive and otherwise splitting only at '\n'. A lineCount of 0 or less means all lines from
 * startLine on.
 */
final int getLineLength(byte[] text, int maxWidth, int startLine, int lineCount) {
        int numLines;
        
        // Calculate text byte length
        int textLength = byteLength(text);
        
        // Wrap text based on whether width is constrained
        if (maxWidth > 0) {
            // The last character's index is passed as end; the final break then sits on it, so the
            // last line still includes that character.
            numLines = wrapText(text, 0, textLength - 1, maxWidth);
        } else {
            numLines = findCharPositions(text, 0, textLength - 1, '\n');
        }
        
        // Calculate end line
        int endLine;
        if (lineCount <= 0) {
            endLine = numLines;
        } else {
            endLine = startLine + lineCount;
        }
        
        // Clamp to available lines
        if (endLine > numLines) {
            endLine = numLines;
        }
        
        // Check if first line needs to be skipped
        int lineStartIndex = lineBreaks[startLine] + 1;
        if (lineBreaks[startLine + 1] - lineBreaks[startLine] == 1 && 
            lineStartIndex < text.length && text[lineStartIndex] == 10) {
            startLine++;
        }
        
        return endLine - startLine;
    }

/**
 * Wraps text as getLineLength does and draws lines startLine to endLine with the 7-argument
 * drawText, returning the number of lines drawn. BOTTOM and VCENTER in anchor apply to the whole
 * block, after which each line is drawn top-anchored.
 */
final int drawWrappedText(Graphics g, byte[] text, int x, int y, int anchor, int wrapWidth, int startLine, int lineCount) {
        int numLines;
        
        // Apply vertical offset from moduleData
        int yOffset = y - moduleData[2];
        
        // Calculate text byte length
        int textLength = byteLength(text);
        
        // Wrap text based on whether width is constrained
        if (wrapWidth > 0) {
            numLines = wrapText(text, 0, textLength - 1, wrapWidth);
        } else {
            numLines = findCharPositions(text, 0, textLength - 1, '\n');
        }
        
        // Calculate actual end line
        int endLine;
        if (lineCount <= 0) {
            endLine = numLines;
        } else {
            endLine = startLine + lineCount;
        }
        
        // Clamp to available lines
        if (endLine > numLines) {
            endLine = numLines;
        }
        
        // Check if first line needs to be skipped
        int lineStartIndex = lineBreaks[startLine] + 1;
        if (lineBreaks[startLine + 1] - lineBreaks[startLine] == 1 && 
            lineStartIndex < text.length && text[lineStartIndex] == 10) {
            startLine++;
        }
        
        int totalLines = endLine - startLine;
        // The line pitch is the font height frameHeights[0] plus lineSpacing.
        int lineHeight = lineSpacing + (frameHeights[0] & 0xFFFF);
        
        // Apply vertical alignment
        if ((anchor & 32) != 0) {
            // BOTTOM alignment
            yOffset -= totalLines * lineHeight;
        } else if ((anchor & 2) != 0) {
            // VCENTER alignment
            yOffset -= totalLines * lineHeight - lineSpacing >> 1;
        }
        
        // Remove BOTTOM and VCENTER flags, add TOP flag
        int drawAnchor = anchor & ~34 | 16;
        
        // Save current palette
        int savedPalette = currentPalette;
        
        // Draw each line
        int lineY = yOffset;
        for (int i = startLine; i < endLine; i++) {
            int startPos = lineBreaks[i] + 1;
            int lineLength = lineBreaks[i + 1] - lineBreaks[i];
            // Each line runs from just after its break through the next break, so the space or
            // newline that ends a line belongs to it.
            drawText(g, text, x, lineY, drawAnchor, startPos, lineLength);
            lineY += lineHeight;
        }
        
        // Restore palette
        currentPalette = savedPalette;
        
        return totalLines;
    }

    /**
     * Decodes a 2-byte character from a byte array (UTF-8 style encoding)
     * @param data byte array
     * @param position current position in array
     * @return decoded character value
     */
    private static int decodeTwoByteChar(byte[] data, int position) {
        // Only the low five bits of the lead byte and six bits of the following byte count; bytes
        // 0xC3 0xA9 give (3 << 6) | 0x29 = 233.
        return ((data[position] & 0x1F) << 6) | (data[position + 1] & 0x3F);
    }

    /**
     * Draws length bytes of text from startIndex at (x, y) and returns the width advanced.
     * Placeholders draw their text through recursive calls with anchor 0, and the cursors they
     * advance are not restored, unlike in measureText.
     */
    final int drawText(Graphics g, byte[] text, int x, int y, int anchor, int startIndex, int length) {
        int endIndex = startIndex + length;
        int currentX = x;
        int currentY = y;

        boolean skipMode = false;

        // Handle alignment - adjust X coordinate based on anchor
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            int textWidth = measureText(text, startIndex, length);
            if ((anchor & Graphics.RIGHT) != 0) {
                currentX -= textWidth;
            } else {
                // The centring shift rounds up: a width of 7 moves the text 4 pixels left.
                currentX -= textWidth + 1 >> 1;
            }
        }

        // Handle vertical alignment - adjust Y coordinate
        if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
            short frameHeight = frameHeights[0];
            if ((anchor & Graphics.BOTTOM) != 0) {
                currentY -= frameHeight;
            } else {
                currentY -= frameHeight >> 1;
            }
        }

        // Process skipped characters before startIndex
        int skipIndex = 0;
        // Colour codes before startIndex still set the palette, so a wrapped line continues in the
        // colour in effect where the previous line ended. Precedence groups the test as 1 to 9 or
        // 11 to 16.
        while (skipIndex < startIndex) {
            byte charByte;
            if ((charByte = text[skipIndex]) >= 1 && charByte <= 9 ||
                charByte >= 11 && charByte <= 16) {
                currentPalette = charByte - (charByte <= 9 ? 1 : 2);
            }
            skipIndex++;
        }

        // Main rendering loop
        for (int i = startIndex; i < endIndex; i++) {
            int charCode;

            // Handle 2-byte character encoding
            if ((charCode = text[i]) < 0) {
                charCode = decodeTwoByteChar(text, i);
                i++;
            }

            // Handle special markup codes
            if (charCode == '{') {
                // String argument insertion
                byte[] stringArg;
                if (stringArgs[stringIndex] != null) {
                    stringArg = stringArgs[stringIndex++];
                } else {
                    stringArg = Game.getText(intArgs[stringIndex++]);
                }

                int savedPalette = currentPalette;

                // Texts from the first 9 slot texts are drawn with palette 3
                for (int j = 0; j < 9; j++) {
                    // The comparison is by reference: only the same array object as one of the
                    // first nine slot texts counts, not equal contents.
                    if (Game.slotTexts[j] == stringArg) {
                        currentPalette = 3;
                        break;
                    }
                }

                // Anchor 0 draws from the current pen position with no further alignment.
                currentX += drawText(g, stringArg, currentX, currentY, 0, 0, byteLength(stringArg));
                currentPalette = savedPalette;
            } else if (charCode == 0x12) {
                // Skip text while the setting is non-zero
                skipMode = Profiles.settings[Game.currentSlot][1] != 0;
            } else if (charCode == 0x13) {
                // Skip text while the setting is not 1
                skipMode = Profiles.settings[Game.currentSlot][1] != 1;
            } else if (charCode == 0x14) {
                // Reset skip flag
                skipMode = false;
            } else if (charCode == '}') {
                // Number insertion
                formatNumber(numberValues[paramIndex++]);
                currentX += drawText(g, numberBuffer, currentX, currentY, 0, 0, 
                                    byteLength(numberBuffer));
            } else if (charCode == '^') {
                // Version string insertion
                byte[] versionBytes;
                try {
                    String version = ((MIDlet) GloftDOG2.instance).getAppProperty("MIDlet-Version");
                    versionBytes = (version != null) ? version.getBytes() : "0.0.0".getBytes();
                } catch (Exception e) {
                    versionBytes = "0.0.0".getBytes();
                }
                currentX += drawText(g, versionBytes, currentX, currentY, 0, 0, byteLength(versionBytes));
            } else if (charCode == '`') {
                // Special symbol
                Game.sprites[19].drawFrame(g, 24, currentX, currentY, 0, 0, 0);
                currentX += 18;
            } else if (charCode >= 1 && charCode <= 9 || charCode >= 11 && charCode <= 16) {
                // Color code (1-9 or 11-16)
                if (charCode >= 11 && charCode <= 16) {
                    // Codes 11 to 16 select palette code-2, and codes 1–9 select palette
                    // code-1.
                    currentPalette = charCode - 2;
                } else {
                    currentPalette = charCode - (charCode <= 9 ? 1 : 2);
                }
            } else if (charCode >= 21 && charCode < 30) {
                // Dynamic text from array
                byte[] dynamicText = Game.slotTexts[Game.currentSlot];
                int savedPalette = currentPalette;
                // Slot text is drawn in palette 3, as are arguments that are slot texts.
                currentPalette = 3;
                int width = drawText(g, dynamicText, currentX, currentY, 0, 0, byteLength(dynamicText));
                currentPalette = savedPalette;
                currentX += width;
            } else if (charCode == 32 || charCode == 17) {
                // Space character
                if (!skipMode) {
                    // Here a space advances the pen even when it is the last character of the
                    // range.
                    currentX += frameWidths[0] & 0xFFFF;
                }
            } else {
                // Regular character
                int charWidth;
                // The glyph is drawn only if its width is positive. Codes outside charIndex, or
                // mapped negative, draw the space's entry, the same fallback as getCharIndex.
                if (!skipMode && (charWidth = getCharWidth(charCode)) > 0) {
                    // Draw character frame
                    drawFrame(g, charIndex[charCode < charIndex.length && charIndex[charCode] >= 0 ? charCode : 32] & 0xFF, 
                             currentX, currentY, 0, 0, 0);

                    // Advance X position
                    int glyph = getCharIndex(charCode);
                    // Same advance as in measureText and wrapText: glyph width, shared gap
                    // moduleData[1], the glyph's first-module x, and letterSpacing.
                    currentX += charWidth + moduleData[1] + 
                               moduleData[(this.moduleDataOffsets[glyph] << 2) + 1] + 
                               letterSpacing;
                }
            }
        }

        // Return total width drawn
        return currentX - x;
    }

/**
 * Draws one character frame at (x, y), shifted up by moduleData[2] and aligned vertically by frame
 * 0's height; there is no horizontal alignment and no fallback for codes outside charIndex.
 */
final int drawChar(Graphics g, char character, int x, int y, int anchor) {
        // Apply Y offset from moduleData
        int yOffset = y - moduleData[2];

        // Handle vertical alignment
        if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
            int height = frameHeights[0];
            if ((anchor & Graphics.BOTTOM) != 0) {
                yOffset -= height;
            } else {
                yOffset -= height >> 1;
            }
        }

        // Draw character frame
        drawFrame(g, charIndex[character] & 0xFF, x, yOffset, 0, 0, 0);

        // Return X position (unchanged)
        return x;
    }

final int drawText(Graphics g, String text, int x, int y, int anchor) {
        // The bytes come from the platform's default encoding.
        return drawText(g, text.getBytes(), x, y, anchor);
    }

/**
 * Applies the baseline shift moduleData[2], draws the whole text, restores currentPalette after
 * any colour codes in it, and returns the width drawn.
 */
final int drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        int adjustedY = y - moduleData[2];
        int savedPalette = currentPalette;
        int textWidth = drawText(g, text, x, adjustedY, anchor, 0, byteLength(text));
        currentPalette = savedPalette;
        return textWidth;
    }

    /**
     * Finds all positions of a character in a byte array
     * Stores positions in lineBreaks array
     * @param text byte array to search
     * @param start start position
     * @param end end position
     * @param searchChar character to find
     * @return number of positions found
     */
    private static int findCharPositions(byte[] text, int start, int end, char searchChar) {
        // Fills lineBreaks in the same layout as wrapText: start - 1, then each match before end,
        // then end itself. For "a\nb" with end 2, the breaks are -1, 1, 2 and the count is 2.
        int count = 0;
        lineBreaks[0] = start - 1;

        for (int i = start; i < end; i++) {
            if (text[i] == searchChar) {
                lineBreaks[++count] = i;
            }
        }

        lineBreaks[++count] = end;
        return count;
    }

    static {
        // Allocated once for the class and shared by every sheet; there are six placeholder slots
        // of each kind.
        pixelBuffer = new int[142636];
        lineBreaks = new int[20];
        numberBuffer = new byte[10];
        numberValues = new int[6];
        stringArgs = new byte[6][];
        intArgs = new int[6];
    }
}
