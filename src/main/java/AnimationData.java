/*
 * Loads a packed binary sprite resource into parallel tables, then draws it, computes bounding
 * boxes from it and uses it as a bitmap font. The tables are image sizes, part records that place
 * images or other part lists, five-byte module records that point at part lists with offsets and
 * flip bits, 15-bit palettes and per-image compressed pixels. parse must run before anything else.
 * Drawing walks module, part list, part and image, recursing through nested parts and XOR-ing flip
 * bits, and decodes pixels on demand into one shared static buffer under currentPalette. The text
 * methods share static state: wrapLines and splitLines fill lineBreaks for getLineLength and
 * drawWrapped, and argument arrays and indices feed the '{' and '}' codes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class AnimationData {
    /**
     * Shared by every instance as decodePixels' output, so a decoded image must have at most 7565
     * pixels and is only valid until the next decode.
     */
    static int[] pixelBuffer = new int[7565];
    int frameCount;
    /**
     * Indexed by image number, read unsigned. In font use, entry 0 also supplies the space advance
     * (width) and the line height (height).
     */
    byte[] frameWidths;
    byte[] frameHeights;
    /**
     * 0 marks a normal image, 1 a 0xFF-marked entry and 2 a 0xFE-marked one. Only 0 is ever
     * decoded or drawn.
     */
    byte[] frameFlags;
    /**
     * Per part list: how many four-byte records it has and where the first one sits in partData,
     * counted in records.
     */
    byte[] partCounts;
    short[] partOffsets;
    /**
     * Filled only when header flag 8192 is set. computeFrameBounds reads its first four bytes as
     * signed min x, signed min y, unsigned width and unsigned height.
     */
    byte[] singleBox;
    /**
     * Four bytes per part: child index low byte, signed x offset, signed y offset, and flags. In
     * the flags, bits 0-3 are flip, bit 4 means the child is a part list rather than an image, and
     * bits 6-7 are child index bits 8-9.
     */
    byte[] partData;
    /**
     * Per sequence: its time byte and the index of its first five-byte record in moduleData.
     */
    byte[] frameTimes;
    short[] frameModuleStart;
    /**
     * Five bytes per module: child part-list low byte, a flags byte (getModuleFlags), signed x and
     * y offsets, and a byte whose bits 0-3 are flip and bits 6-7 are child index bits 8-9.
     */
    byte[] moduleData;
    /**
     * Up to 18 palettes of packed ARGB ints. A null slot makes decodePixels return null.
     */
    int[][] palettes;
    int paletteCount;
    /**
     * Selects both the palette used for decoding and the imageCache row. Text color codes change
     * it, so callers save and restore it around text drawing.
     */
    int currentPalette;
    /**
     * Set by parse when any palette entry is transparent. Passed to every drawRGB and to
     * createRGBImage in drawSprite.
     */
    boolean hasAlpha;
    /**
     * Chooses the decoder branch in decodePixels. Mask and shift are only computed for codec
     * 25840.
     */
    short pixelCodec;
    int pixelMask;
    int pixelShift;
    /**
     * All images' compressed bytes back to back; pixelOffsets[i] is where image i starts.
     */
    byte[] pixelData;
    int[] pixelOffsets;
    /**
     * Indexed [palette][image], each dimension created lazily. Images are stored unflipped, and
     * drawRegion applies flips at draw time.
     */
    Image[][] imageCache;
    /**
     * When false, nothing is cached and decodePixels applies the flip to the pixels itself, so
     * drawSprite draws them straight with drawRGB.
     */
    boolean cacheImages = true;
    byte reservedByte = 0;
    /**
     * Maps a character code to a part-list index. Negative entries and codes beyond its length
     * fall back to the entry for 32.
     */
    byte[] charMap;
    int lineSpacing = 2;
    byte letterSpacing = 0;
    static final int MAX_LINES = 20;
    /**
     * Line k of the last wrap covers text[lineBreaks[k] + 1] through text[lineBreaks[k + 1]],
     * inclusive. Index 0 holds start - 1, so there is room for 19 lines.
     */
    static int[] lineBreaks = new int[MAX_LINES];
    /**
     * Read positions into stringArgs/stringArgIds and intArgs. Drawing advances them, while
     * measuring and wrapping restore them before returning.
     */
    static int argIndexInt;
    static int argIndexString;
    /**
     * Holds the decimal digits written by formatInt, zero-terminated so byteLength stops at the
     * digits.
     */
    static byte[] numberBuffer = new byte[10];
    static final int MAX_STRING_ARGS = 6;
    /**
     * Six slots each. A '{' uses stringArgs[n] when it is non-null, otherwise the string with id
     * stringArgIds[n].
     */
    static int[] intArgs = new int[MAX_STRING_ARGS];
    static byte[][] stringArgs = new byte[MAX_STRING_ARGS][];
    static int[] stringArgIds = new int[MAX_STRING_ARGS];

    /**
     * Reads the resource starting at pos. Multi-byte numbers are little-endian, and each section
     * is prefixed by a 16-bit count; a zero count leaves that table null. Any index or array error
     * ends parsing with the tables read so far.
     */
    final void parse(byte[] src, int pos) {
        try {
            pos++; // skip 2 header bytes
            pos++;
            // Example: bytes 00 10 00 00 give flags 4096, which the part-list section tests.
            int flags = (src[pos++] & 255) + ((src[pos++] & 255) << 8) + ((src[pos++] & 255) << 16) + ((src[pos++] & 255) << 24);
            this.frameCount = (src[pos++] & 255) + ((src[pos++] & 255) << 8);
            if (this.frameCount > 0) {
                this.frameWidths = new byte[this.frameCount];
                this.frameHeights = new byte[this.frameCount];
                this.frameFlags = new byte[this.frameCount];
                for (int frameIdx = 0; frameIdx < this.frameCount; frameIdx++) {
                    // A 0xFF or 0xFE marker is followed by four ignored bytes before the width and
                    // height bytes that every entry has.
                    if ((src[pos] & 255) == 255) {
                        pos++; // skip flag byte 0xFF
                        this.frameFlags[frameIdx] = 1;
                        pos += 4; // skip 4 bytes
                    } else if ((src[pos] & 255) == 254) {
                        pos++; // skip flag byte 0xFE
                        this.frameFlags[frameIdx] = 2;
                        pos += 4; // skip 4 bytes
                    } else {
                        this.frameFlags[frameIdx] = 0;
                    }
                    this.frameWidths[frameIdx] = src[pos++];
                    this.frameHeights[frameIdx] = src[pos++];
                }
            }
            int length;
            // The count is in records, so the byte length is count * 4. For example, 3 parts copy
            // 12 bytes.
            if ((length = (src[pos++] & 255) + ((src[pos++] & 255) << 8)) > 0) {
                this.partData = new byte[length << 2];
                System.arraycopy(src, pos, this.partData, 0, this.partData.length);
                pos += this.partData.length;
            }
            if ((length = (src[pos++] & 255) + ((src[pos++] & 255) << 8)) > 0) {
                this.partCounts = new byte[length];
                this.partOffsets = new short[length];
                for (int l = 0; l < length; l++) {
                    this.partCounts[l] = src[pos++];
                    pos++; // skip unused byte
                    this.partOffsets[l] = (short)((src[pos++] & 255) + ((src[pos++] & 255) << 8));
                }
                // With flag 4096 clear, a four-byte block per part list follows and is skipped.
                if ((flags & 4096) == 0) {
                    pos += length << 2; // skip 4 bytes per entry
                }
                // Reads count * 4 bytes, although only the first four are ever used.
                if ((flags & 8192) != 0) {
                    length = length << 2;
                    this.singleBox = new byte[length];
                    for (int m = 0; m < length; m++) {
                        this.singleBox[m] = src[pos++];
                    }
                }
            }
            if ((length = (src[pos++] & 255) + ((src[pos++] & 255) << 8)) > 0) {
                // Five bytes per module record; for example, 10 modules copy 50 bytes.
                this.moduleData = new byte[length * 5];
                System.arraycopy(src, pos, this.moduleData, 0, this.moduleData.length);
                pos += this.moduleData.length;
            }
            if ((length = (src[pos++] & 255) + ((src[pos++] & 255) << 8)) > 0) {
                this.frameTimes = new byte[length];
                this.frameModuleStart = new short[length];
                for (int frame = 0; frame < length; frame++) {
                    this.frameTimes[frame] = src[pos++];
                    pos++; // skip unused byte
                    this.frameModuleStart[frame] = (short)((src[pos++] & 255) + ((src[pos++] & 255) << 8));
                }
            }
            // With no images, there are no palettes or pixels to read, so the later palette and
            // pixel fields stay unset.
            if (this.frameCount <= 0) {
                return;
            }
            int paletteFormat = (src[pos++] & 255) + ((src[pos++] & 255) << 8);
            this.paletteCount = src[pos++] & 255;
            int colorsPerPalette = src[pos++] & 255;
            // The array always has 18 slots. A paletteCount above 18 throws and ends parsing.
            this.palettes = new int[18][]; // 18 palettes
            for (int paletteIdx = 0; paletteIdx < this.paletteCount; paletteIdx++) {
                this.palettes[paletteIdx] = new int[colorsPerPalette];
                short colorIdx;
                // Only this format fills in colors. For any other value, each palette stays an
                // array of zeros, which is transparent black.
                if (paletteFormat == 21781) {
                    for (colorIdx = 0; colorIdx < colorsPerPalette; colorIdx++) {
                        // 1-5-5-5 color; a set top bit means opaque
                        int color = (src[pos++] & 255) + ((src[pos++] & 255) << 8);
                        int alpha = -16777216;
                        if ((color & 32768) != 32768) {
                            alpha = 0;
                            this.hasAlpha = true;
                        }
                        // Each 5-bit field is moved into the top of its 8-bit channel. Example:
                        // 0xFFFF gives 0xFF000000 | 0xF80000 | 0xF800 | 0xF8 = 0xFFF8F8F8.
                        this.palettes[paletteIdx][colorIdx] = alpha | (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3;
                    }
                }
            }
            this.pixelCodec = (short)((src[pos++] & 255) + ((src[pos++] & 255) << 8));
            // Finds the smallest bit count that can hold colorsPerPalette - 1. Those low bits of
            // each byte pick the color, and the higher bits hold the run length.
            if (this.pixelCodec == 25840) {
                int remaining = colorsPerPalette - 1;
                this.pixelMask = 1;
                this.pixelShift = 0;
                // Example: 16 colors gives remaining 15, four iterations, mask 16 - 1 = 15 and
                // shift 4. With 1 color, both mask and shift stay 0.
                while (remaining != 0) {
                    remaining >>= 1;
                    this.pixelMask <<= 1;
                    this.pixelShift++;
                }
                this.pixelMask--;
            }
            if (this.frameCount > 0) {
                this.pixelOffsets = new int[this.frameCount];
                int totalSize = 0;
                // The first pass reads only each image's 16-bit size to get offsets and the total,
                // so pixelData can be allocated once. The second pass copies each block past its
                // size prefix.
                int scanPos = pos;
                for (int frame = 0; frame < this.frameCount; frame++) {
                    int frameSize = (src[scanPos++] & 255) + ((src[scanPos++] & 255) << 8);
                    this.pixelOffsets[frame] = totalSize;
                    scanPos += frameSize;
                    totalSize += frameSize;
                }
                this.pixelData = new byte[totalSize];
                for (int frame = 0; frame < this.frameCount; frame++) {
                    int frameSize = (src[pos++] & 255) + ((src[pos++] & 255) << 8);
                    System.arraycopy(src, pos, this.pixelData, this.pixelOffsets[frame], frameSize);
                    pos += frameSize;
                }
            }
        } catch (Exception exception) {
            // malformed data: keep what was read so far
        }
    }

    /**
     * Builds Images for images startFrame..endFrame, inclusive, under palette palIndex. With
     * sourcePalIndex >= 0, it instead shares that palette's already-built Image references, so
     * that row must already exist.
     */
    final void cacheFrameImages(int palIndex, int startFrame, int endFrame, int sourcePalIndex) {
        if (this.frameCount == 0) {
            return;
        }
        if (endFrame == -1) {
            endFrame = this.frameCount - 1; // -1 = up to the last frame
        }
        if (this.imageCache == null) {
            this.imageCache = new Image[18][]; // 18 palettes
        }
        if (this.imageCache[palIndex] == null) {
            this.imageCache[palIndex] = new Image[this.frameCount];
        }
        // Copies only references; both palette rows then point at the same Image objects.
        if (sourcePalIndex >= 0) {
            for (int j = startFrame; j <= endFrame; j++) {
                this.imageCache[palIndex][j] = this.imageCache[sourcePalIndex][j];
            }
            return;
        }
        // decodePixels reads palettes[currentPalette], so the target palette is swapped in for the
        // loop and restored afterwards.
        int oldPal = this.currentPalette;
        this.currentPalette = palIndex;
        for (int frame = startFrame; frame <= endFrame; frame++) {
            // Skips the 0xFF/0xFE-marked images. When caching is on, images already built are
            // kept; when it is off, each call rebuilds them all.
            if (this.frameFlags[frame] == 0 && (!this.cacheImages || this.imageCache[palIndex][frame] == null)) {
                int frameW = this.frameWidths[frame] & 255;
                int frameH = this.frameHeights[frame] & 255;
                if (frameW > 0 && frameH > 0) {
                    int[] pixels;
                    if ((pixels = this.decodePixels(frame, 0)) != null) {
                        boolean hasAlpha = false;
                        int pixelCount = frameW * frameH;

                        // Check for any pixel that is not fully opaque
                        for (int p = 0; p < pixelCount; p++) {
                            // Masks everything except the alpha byte. Any pixel whose alpha isn't
                            // 0xFF makes the image be created with alpha processing.
                            if ((pixels[p] & ~0x00FFFFFF) != 0xFF000000) {
                                hasAlpha = true;
                                break;
                            }
                        }

                        // Create image directly with (rgb, width, height, hasAlpha)
                        this.imageCache[palIndex][frame] = Image.createRGBImage(
                            pixels, frameW, frameH, hasAlpha
                        );
                    }
                }
            }
        }

        // Restore current palette
        this.currentPalette = oldPal;
    }

    /**
     * Returns byte 1 of the module record, read unsigned.
     */
    final int getModuleFlags(int frame, int module) {
        return this.moduleData[(this.frameModuleStart[frame] + module) * 5 + 1] & 255;
    }

    final int getFrameTime(int frame) {
        return this.frameTimes[frame] & 255;
    }

    /**
     * Works out the module's child part list and flip the same way drawModule does, and writes
     * that list's box into dest in 8.8 fixed point.
     */
    final void computeModuleBounds(int[] dest, int frame, int module, int originX, int originY, int flip, int parentX, int parentY, boolean useOwnBox) {
        int moduleBase = (this.frameModuleStart[frame] + module) * 5;
        // Ten-bit index: bits 6-7 of byte 4 become bits 8-9. Example: byte 0 = 5 and byte 4 = 0x40
        // give 5 | 0x100 = 261.
        int childFrame = this.moduleData[moduleBase] & 255 | (this.moduleData[moduleBase + 4] & 192) << 2;

        int childX;
        if ((flip & 1) != 0) {
            childX = parentX + this.moduleData[moduleBase + 2];
        } else {
            childX = parentX - this.moduleData[moduleBase + 2];
        }

        int childY;
        if ((flip & 2) != 0) {
            childY = parentY + this.moduleData[moduleBase + 3];
        } else {
            childY = parentY - this.moduleData[moduleBase + 3];
        }

        int moduleFlip = this.moduleData[moduleBase + 4] & 15;
        int childFlip = flip ^ moduleFlip;

        this.computeFrameBounds(dest, childFrame, originX, originY, childFlip, childX, childY, useOwnBox);
    }

    /**
     * Writes a box into dest as min x, min y, max x, max y in 8.8 fixed point. originX and
     * originY are already in 8.8.
     */
    final void computeFrameBounds(int[] dest, int frameIndex, int originX, int originY, int flip, int parentX, int parentY, boolean useOwnBox) {
        int minX, minY, width, height;

        // Ignores frameIndex and uses the single resource-wide box, mirrored around
        // parentX/parentY by the flip bits.
        if (useOwnBox) {
            byte boxMinX = this.singleBox[0];
            byte boxMinY = this.singleBox[1];
            int boxWidth = this.singleBox[2] & 255;
            int boxHeight = this.singleBox[3] & 255;

            // Example: min x -4 and width 16 give anchor 4 unflipped, so the box spans x -4..12,
            // and anchor 12 flipped, so it spans -12..4.
            int anchorX;
            if ((flip & 1) != 0) {
                anchorX = parentX + boxMinX + boxWidth;
            } else {
                anchorX = parentX - boxMinX;
            }

            int anchorY;
            if ((flip & 2) != 0) {
                anchorY = parentY + boxMinY + boxHeight;
            } else {
                anchorY = parentY - boxMinY;
            }

            dest[0] = originX - (anchorX << 8);
            dest[1] = originY - (anchorY << 8);
            dest[2] = dest[0] + (boxWidth << 8);
            dest[3] = dest[1] + (boxHeight << 8);

        } else {
            minX = 0;
            minY = 0;
            width = 0;
            height = 0;

            // Determine extent of all collision components
            int partCount = this.partCounts[frameIndex] & 255;

            // computePartBounds overwrites dest with each part's box. Each box is merged before
            // the next call, and dest only takes the final result below. The union starts as an
            // empty box at 0,0, so it always contains the origin.
            for (int i = 0; i < partCount; i++) {
                this.computePartBounds(dest, frameIndex, i, flip, parentX, parentY);

                // Here width and height are sizes, not edges. Example: a part spanning -512..256
                // moves minX to -512 and sets width to 768.
                if (dest[0] < minX) {
                    width = minX + width - dest[0];
                    minX = dest[0];
                }
                if (dest[1] < minY) {
                    height = minY + height - dest[1];
                    minY = dest[1];
                }
                if (dest[2] > (minX + width)) {
                    width = dest[2] - minX;
                }
                if (dest[3] > (minY + height)) {
                    height = dest[3] - minY;
                }
            }

            // Apply transformation to world envelope
            int anchorX, anchorY;

            // Flipping mirrors the union about parentX. Example: a union from -512 to 256 at
            // parentX 0 and originX 0 gives -512..256 unflipped and -256..512 with the x flip bit.
            int parentPixelX = parentX << 8;
            if ((flip & 1) != 0) {
                anchorX = parentPixelX + (minX + width);
            } else {
                anchorX = parentPixelX - minX;
            }

            int parentPixelY = parentY << 8;
            if ((flip & 2) != 0) {
                anchorY = parentPixelY + (minY + height);
            } else {
                anchorY = parentPixelY - minY;
            }

            dest[0] = originX - anchorX;
            dest[1] = originY - anchorY;
            dest[2] = dest[0] + width;
            dest[3] = dest[1] + height;
        }
    }

    /**
     * Writes one part's box, relative to its parent list, into dest in 8.8. Flip is only passed on
     * to nested lists; this part's own offset is added unmirrored.
     */
    private void computePartBounds(int[] dest, int frameIndex, int partIndex, int flip, int parentX, int parentY) {
        // Calculate offset into collision data (each part = 4 bytes)
        int base = (this.partOffsets[frameIndex] + partIndex) << 2;

        // Get frame reference and flip flags
        int partFlags = this.partData[base + 3] & 255;
        int childFrame = this.partData[base] & 255 | (partFlags & 192) << 2;

        // Offsets in 8.8 fixed point
        int localOffsetX = this.partData[base + 1] << 8;
        int localOffsetY = this.partData[base + 2] << 8;

        // The nested list is measured at origin 0,0, which makes computeFrameBounds return its raw
        // union, mirrored by the combined flip, before this part's offset is added.
        if ((partFlags & 16) != 0) {
            // Sub-frame has nested children
            this.computeFrameBounds(dest, childFrame, 0, 0, flip ^ partFlags & 15, 0, 0, false);
            dest[0] += localOffsetX;
            dest[1] += localOffsetY;
            dest[2] += localOffsetX;
            dest[3] += localOffsetY;
        } else {
            // Leaf node - compute from sprite frame size
            dest[0] = localOffsetX;
            dest[1] = localOffsetY;
            // A leaf's box is its image size. Example: offset 3 and width 10 give 768..3328.
            dest[2] = localOffsetX + ((this.frameWidths[childFrame] & 255) << 8);
            dest[3] = localOffsetY + ((this.frameHeights[childFrame] & 255) << 8);
        }
    }

    // === Bounding Box Accessors ===

    final void computeBaseBounds(int[] dest, int frame, int x, int y) {
        // Just the image's own size, in 8.8, placed at x,y, with no parts or flip involved.
        dest[0] = x;
        dest[1] = y;
        dest[2] = x + ((this.frameWidths[frame] & 255) << 8);
        dest[3] = y + ((this.frameHeights[frame] & 255) << 8);
    }

    // === Sprite Rendering ===

    final void drawModule(Graphics g, int frame, int module, int x, int y, int flip, int parentX, int parentY) {
        // Decodes the module record exactly as computeModuleBounds does, then draws the child part
        // list so its anchor lands at x,y.
        int moduleBase = (this.frameModuleStart[frame] + module) * 5;
        int childFrame = this.moduleData[moduleBase] & 255 | (this.moduleData[moduleBase + 4] & 192) << 2;
        int childX;
        int childY;

        if ((flip & 1) != 0) {
            childX = parentX + this.moduleData[moduleBase + 2];
        } else {
            childX = parentX - this.moduleData[moduleBase + 2];
        }
        if ((flip & 2) != 0) {
            childY = parentY + this.moduleData[moduleBase + 3];
        } else {
            childY = parentY - this.moduleData[moduleBase + 3];
        }
        int childFlip = flip ^ this.moduleData[moduleBase + 4] & 15;
        // childX holds the module offset, applied with flip taken into account, so subtracting it
        // places the child. Example: offset 5, no x flip, parentX 0: childX -5 and drawX x + 5.
        int drawX = x - childX;
        int drawY = y - childY;
        this.drawFrame(g, childFrame, drawX, drawY, childFlip, childX, childY);
    }

    /**
     * Draws each part in record order, so later parts are drawn over earlier ones.
     */
    final void drawFrame(Graphics g, int frame, int x, int y, int flip, int parentX, int parentY) {
        int partCount = this.partCounts[frame] & 255;
        for (int i = 0; i < partCount; i++) {
            this.drawPart(g, frame, i, x, y, flip, parentX, parentY);
        }
    }

    /**
     * Places one part at x,y plus its offset, mirroring the offset when the flip bit is set. It
     * recurses for nested lists and draws an image for leaves.
     */
    private void drawPart(Graphics g, int frame, int part, int x, int y, int flip, int parentX, int parentY) {
        int childFrame;
        int base = (this.partOffsets[frame] + part) << 2;
        int partFlags = this.partData[base + 3] & 255;
        childFrame = this.partData[base] & 255 | (partFlags & 192) << 2;
        int drawX;
        int drawY;

        // Example: offset +4 at x 100 gives 104 unflipped and 96 with the x flip.
        if ((flip & 1) != 0) {
            drawX = x - this.partData[base + 1];
        } else {
            drawX = x + this.partData[base + 1];
        }
        if ((flip & 2) != 0) {
            drawY = y - this.partData[base + 2];
        } else {
            drawY = y + this.partData[base + 2];
        }
        if ((partFlags & 16) != 0) {
            // Child is a frame group (recursive)
            int childFlip = flip ^ partFlags & 15;
            this.drawFrame(g, childFrame, drawX, drawY, childFlip, parentX, parentY);
        } else {
            int childFlip;
            childFlip = flip ^ partFlags & 15;
            // Adjust for flip: shift draw origin by frame dimensions
            if ((flip & 1) != 0) {
                // A mirrored image must end where the unmirrored one would start, so it moves left
                // by its width. Example: offset 4, width 10, x 100 gives 86..96, the mirror of
                // 104..114.
                drawX -= this.frameWidths[childFrame] & 255;
            }
            if ((flip & 2) != 0) {
                drawY -= this.frameHeights[childFrame] & 255;
            }
            this.drawSprite(g, childFrame, drawX, drawY, childFlip);
        }
    }

    /**
     * Clips a decoded pixel block to a fixed screen rectangle, moving the array offset to match,
     * and draws it with drawRGB. It returns early when nothing overlaps.
     */
    private void drawPixels(Graphics g, int[] pixels, int offset, int stride, int drawX, int drawY, int drawW, int drawH) {
        int clipW; int clipH;
        // The rectangle size depends on Game.lastKey: 192x208 for the four listed key values,
        // 176x205 otherwise.
        if (Game.lastKey == 37 || Game.lastKey == 39 || Game.lastKey == 40 || Game.lastKey == 38) {
            clipW = 192;
            clipH = 208;
        } else {
            clipW = 176;
            clipH = 205;
        }
        if (drawX + drawW <= 0 || drawX >= clipW || drawY + drawH <= 0 || drawY >= clipH) return;
        // Example: drawX -3 and width 10 start reading 3 pixels into each row, draw 7 columns and
        // place them at x 0.
        if (drawX < 0) {
            offset -= drawX;
            drawW += drawX;
            drawX = 0;
        }
        if (drawX + drawW > clipW) {
            drawW = clipW - drawX;
        }
        // Skipping rows at the top advances the offset by whole strides.
        if (drawY < 0) {
            offset -= drawY * stride;
            drawH += drawY;
            drawY = 0;
        }
        if (drawY + drawH > clipH) {
            drawH = clipH - drawY;
        }
        g.drawRGB(pixels, offset, stride, drawX, drawY, drawW, drawH, this.hasAlpha);
    }

    /**
     * Draws one image with its top-left at destX,destY, using the cached Image for the current
     * palette when there is one. Otherwise it decodes the image and either draws the raw pixels or
     * caches and draws an Image.
     */
    final void drawSprite(Graphics g, int frame, int destX, int destY, int flip) {
        // 0xFF- and 0xFE-marked images are never drawn, because only flag 0 passes the next test.
        if (this.frameFlags[frame] == 1) return;
        if (this.frameFlags[frame] == 0) {
            int frameW = this.frameWidths[frame] & 255;
            int frameH = this.frameHeights[frame] & 255;
            if (frameW <= 0 || frameH <= 0) return;

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipR = clipX + g.getClipWidth();
            int clipB = clipY + g.getClipHeight();
            // The rejection test uses the unflipped size against the Graphics clip, and an image
            // touching the clip edge is still drawn.
            if (destX > clipR || destY > clipB || destX + frameW < clipX || destY + frameH < clipY) return;
            Image sprite = null;
            if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
                sprite = this.imageCache[this.currentPalette][frame];
            }
            if (sprite == null) {
                int[] pixels;
                if ((pixels = this.decodePixels(frame, flip)) == null) return;
                // Here decodePixels has already flipped the pixels, so they are drawn directly and
                // nothing is cached.
                if (!this.cacheImages) {
                    this.drawPixels(g, pixels, 0, frameW, destX, destY, frameW, frameH);
                    return;
                }
                // With caching on, decodePixels leaves the pixels unflipped, so one cached Image
                // serves every flip.
                sprite = Image.createRGBImage(pixels, frameW, frameH, this.hasAlpha);
                if (this.imageCache == null) {
                    this.imageCache = new Image[18][];
                }
                if (this.imageCache[this.currentPalette] == null) {
                    this.imageCache[this.currentPalette] = new Image[this.frameCount];
                }
                this.imageCache[this.currentPalette][frame] = sprite;
            }
            int actualW = sprite.getWidth();
            int actualH = sprite.getHeight();
            // Maps flip bits (1 = mirror x, 2 = mirror y, 4 = rotate) to the
            // javax.microedition.lcdui.game.Sprite transform constants: x alone gives TRANS_MIRROR
            // (2), y alone TRANS_MIRROR_ROT180 (1), x+y TRANS_ROT180 (3) and 4 alone TRANS_ROT90
            // (5).
            int drawFlip = 0;
            if ((flip & 1) != 0) {
                if ((flip & 2) != 0) {
                    if ((flip & 4) != 0) {
                        drawFlip = 6;
                    } else {
                        drawFlip = 3;
                    }
                } else {
                    if ((flip & 4) != 0) {
                        drawFlip = 7;
                    } else {
                        drawFlip = 2;
                    }
                }
            } else {
                if ((flip & 2) != 0) {
                    if ((flip & 4) != 0) {
                        drawFlip = 4;
                    } else {
                        drawFlip = 1;
                    }
                } else {
                    if ((flip & 4) != 0) {
                        drawFlip = 5;
                    }
                }
            }
            // Draws the whole image with the chosen transform. Anchor 0 means its top-left corner
            // goes at destX,destY.
            g.drawRegion(sprite, 0, 0, actualW, actualH, drawFlip, destX, destY, 0);
        }
    }

    /**
     * Expands one image's compressed bytes, through palettes[currentPalette], into the shared
     * pixelBuffer, row-major and width pixels per row. It returns that buffer, or null when there
     * is no pixel data or that palette slot is empty. Flips are applied only when cacheImages is
     * false.
     */
    private int[] decodePixels(int frame, int flip) {
        int[] colors;
        if (this.pixelData == null || this.pixelOffsets == null) return null;
        int frameW = this.frameWidths[frame] & 255;
        int frameH = this.frameHeights[frame] & 255;
        int[] buffer = AnimationData.pixelBuffer;
        // Palette slots beyond paletteCount are null, so an unused palette draws nothing instead
        // of failing.
        if ((colors = this.palettes[this.currentPalette]) == null) return null;
        byte[] src = this.pixelData;
        int pos = this.pixelOffsets[frame];
        int dst = 0;
        int total_pixels = frameW * frameH;

        if (this.pixelCodec == 25840) {
            // RLE: low bits select the color, high bits hold the repeat count minus one
            while (dst < total_pixels) {
                // With mask 15 and shift 4, byte 0x35 gives color 5, count 3, and the loop below
                // writes it 4 times.
                int args = src[pos++] & 255;
                int col = colors[args & this.pixelMask];
                int count = args >> this.pixelShift;
                // The count is stored minus one, so a byte whose high bits are 0 still writes one
                // pixel.
                while (count-- >= 0) {
                    buffer[dst++] = col;
                }
            }
        } else if (this.pixelCodec == 10225) {
            // RLE raw: 0x80+ = run, < 0x80 = single pixel
            if (!this.cacheImages && (flip & 1) == 1) {
                // Reverse iteration for NON-cache + flip-x; the flip is done here
                flip &= ~1;
                // Writes each row from its right end and then jumps to the next row, which
                // performs the x flip during decoding. Clearing bit 1 keeps the post-pass from
                // mirroring it back.
                int col_reset = frameW;
                int idx = frameW - 1;
                while (idx < total_pixels) {
                    int header = src[pos++] & 255;
                    if (header > 127) {
                        int run_color = colors[src[pos++] & 255];
                        int run_length = header - 128;
                        while (run_length-- > 0) {
                            buffer[idx] = run_color;
                            idx--;
                            if (--col_reset == 0) {
                                col_reset = frameW;
                                // Example: width 4 writes indexes 3, 2, 1, 0; idx is then -1 and
                                // the jump makes it 7, the end of row two.
                                idx += (frameW << 1);
                            }
                        }
                    } else {
                        buffer[idx] = colors[header];
                        idx--;
                        if (--col_reset == 0) {
                            col_reset = frameW;
                            idx += (frameW << 1);
                        }
                    }
                }
            } else {
                // Forward iteration
                while (dst < total_pixels) {
                    int header = src[pos++] & 255;
                    // Example: header 0x83 followed by index 6 writes color 6 three times, while
                    // header 0x05 writes color 5 once.
                    if (header > 127) {
                        int run_color = colors[src[pos++] & 255];
                        int run_length = header - 128;
                        while (run_length-- > 0) {
                            buffer[dst++] = run_color;
                        }
                    } else {
                        buffer[dst++] = colors[header];
                    }
                }
            }
        } else if (this.pixelCodec == 22258) {
            // RLE: 0x80+ = that many literal color indices, < 0x80 = run of one color
            while (dst < total_pixels) {
                // The sense is the reverse of codec 10225: header 0x83 is followed by three
                // separate color indexes, and header 0x03 by one index repeated three times.
                int header = src[pos++] & 255;
                if (header > 127) {
                    int single_count = header - 128;
                    while (single_count-- > 0) {
                        buffer[dst++] = colors[src[pos++] & 255];
                    }
                } else {
                    int run_color = colors[src[pos++] & 255];
                    int run_length = header;
                    while (run_length-- > 0) {
                        buffer[dst++] = run_color;
                    }
                }
            }
        } else if (this.pixelCodec == 5632) {
            // 4-bit packed (2 pixels per byte)
            if (!this.cacheImages && (flip & 1) != 0) {
                // Horizontal flip: read from right side of each row, swap nibbles
                if ((flip & 2) != 0) {
                    // flip_x + flip_y: write the whole buffer backwards
                    int idx = total_pixels - 1;
                    // Mirroring in both x and y is a full reversal, so the bytes' pixels are
                    // written from the end of the buffer backwards.
                    while (idx > 0) {
                        buffer[idx--] = colors[(src[pos] >> 4) & 15];
                        buffer[idx--] = colors[src[pos] & 15];
                        pos++;
                    }
                } else {
                    // flip_x only: rows top to bottom, each row right to left
                    int col = frameW - 1;
                    // idx is the start of the current row and col runs from the right edge. Both
                    // nibbles share the row-wrap check, because a byte can end one row and begin
                    // the next.
                    int idx = 0;
                    while (dst < total_pixels) {
                        buffer[idx + col] = colors[(src[pos] >> 4) & 15];
                        col--;
                        if (col < 0) {
                            col = frameW - 1;
                            idx += frameW;
                        }
                        buffer[idx + col] = colors[src[pos] & 15];
                        col--;
                        if (col < 0) {
                            col = frameW - 1;
                            idx += frameW;
                        }
                        dst += 2;
                        pos++;
                    }
                }
            } else if (!this.cacheImages && (flip & 2) != 0) {
                // flip_y only: rows bottom to top, each row left to right
                int col = 0;
                // Rows are filled from the last one upward, each left to right, which flips y
                // while decoding.
                int row = total_pixels - frameW;
                while (dst < total_pixels) {
                    buffer[row + col] = colors[(src[pos] >> 4) & 15];
                    if (++col >= frameW) {
                        col = 0;
                        if ((row -= frameW) < 0) {
                            break;
                        }
                    }
                    buffer[row + col] = colors[src[pos] & 15];
                    if (++col >= frameW) {
                        col = 0;
                        row -= frameW;
                    }
                    dst += 2;
                    pos++;
                }
            } else {
                // Unflipped: high nibble first. Example: byte 0x3A gives colors 3 and then 10.
                while (dst < total_pixels) {
                    buffer[dst++] = colors[(src[pos] >> 4) & 15];
                    buffer[dst++] = colors[src[pos] & 15];
                    pos++;
                }
            }
            // any flip was already applied while decoding
            flip = 0;
        } else if (this.pixelCodec == 1024) {
            // 2-bit packed (4 pixels per byte)
            while (dst < total_pixels) {
                // Unflipped, two bits per pixel, starting from the top bits. Example: byte 0x1B
                // gives colors 0, 1, 2, 3.
                buffer[dst++] = colors[(src[pos] >> 6) & 3];
                buffer[dst++] = colors[(src[pos] >> 4) & 3];
                buffer[dst++] = colors[(src[pos] >> 2) & 3];
                buffer[dst++] = colors[src[pos] & 3];
                pos++;
            }
        } else if (this.pixelCodec == 512) {
            // 1-bit packed (8 pixels per byte)
            while (dst < total_pixels) {
                // Unflipped, one bit per pixel, starting from the most significant bit, choosing
                // color 0 or 1.
                buffer[dst++] = colors[(src[pos] >> 7) & 1];
                buffer[dst++] = colors[(src[pos] >> 6) & 1];
                buffer[dst++] = colors[(src[pos] >> 5) & 1];
                buffer[dst++] = colors[(src[pos] >> 4) & 1];
                buffer[dst++] = colors[(src[pos] >> 3) & 1];
                buffer[dst++] = colors[(src[pos] >> 2) & 1];
                buffer[dst++] = colors[(src[pos] >> 1) & 1];
                buffer[dst++] = colors[src[pos] & 1];
                pos++;
            }
        }

        // Apply flip if not cached
        if (!this.cacheImages) {
            int temp;
            // Post-pass for codecs that decode unflipped. The 5632 and reverse-10225 branches have
            // already cleared the bits they handled.
            if ((flip & 1) != 0) {
                // Flip X: swap columns
                int left = 0;
                int right = frameW - 1;
                // Swaps columns left and right in every row until they meet; the middle column of
                // an odd width is swapped with itself.
                while (right >= left) {
                    for (int i = 0; i < total_pixels; i += frameW) {
                        temp = buffer[i + left];
                        buffer[i + left] = buffer[i + right];
                        buffer[i + right] = temp;
                    }
                    left++;
                    right--;
                }
            }
            if ((flip & 2) != 0) {
                // Flip Y: swap rows
                int top = 0;
                // Swaps whole rows from the top and bottom inward.
                int bottom = (frameH - 1) * frameW;
                while (bottom >= top) {
                    for (int i = 0; i < frameW; i++) {
                        temp = buffer[top + i];
                        buffer[top + i] = buffer[bottom + i];
                        buffer[bottom + i] = temp;
                    }
                    bottom -= frameW;
                    top += frameW;
                }
            }
        }

        return buffer;
    }

    // === Module Position ===

    final int[] getLastPartOffset(int frame, int module, int flip) {
        // Position of the last part of the module's child frame, with the module's own offset
        // applied in the sense given by flip.
        int moduleStart = (this.frameModuleStart[frame] + module) * 5;
        // Looks up the module's child list to find its last part index. A list with zero parts
        // gives index -1.
        int childFrame = this.moduleData[moduleStart] & 255 | (this.moduleData[moduleStart + 4] & 192) << 2;
        int partCount = this.partCounts[childFrame] & 255;

        // getPartOffset mirrors by the module's own flip bits; the module's x,y offset is then
        // applied by the caller's flip.
        int[] pos = this.getPartOffset(frame, module, partCount - 1);
        if ((flip & 1) != 0) {
            pos[0] -= this.moduleData[moduleStart + 2];
        } else {
            pos[0] += this.moduleData[moduleStart + 2];
        }
        if ((flip & 2) != 0) {
            pos[1] -= this.moduleData[moduleStart + 3];
        } else {
            pos[1] += this.moduleData[moduleStart + 3];
        }
        return pos;
    }

    /**
     * Returns the part's x,y offset in whole pixels, mirrored by the module record's flip bits, as
     * a new two-element array.
     */
    final int[] getPartOffset(int frame, int module, int part) {
        int moduleStart = (this.frameModuleStart[frame] + module) * 5;
        int childFrame = this.moduleData[moduleStart] & 255 | (this.moduleData[moduleStart + 4] & 192) << 2;
        byte flip = this.moduleData[moduleStart + 4];
        int partCount = this.partCounts[childFrame] & 255;
        // An out-of-range part only prints a message, and the read below still goes ahead.
        if (partCount <= part) {
            System.out.println("ERROR: getModulePosition(), Invalid module id !");
        }
        int dataIdx = (this.partOffsets[childFrame] + part) << 2;
        // Always a fresh array, so the caller may change it.
        int[] pos = new int[2];
        if ((flip & 1) != 0) {
            pos[0] = -this.partData[dataIdx + 1];
        } else {
            pos[0] = this.partData[dataIdx + 1];
        }
        if ((flip & 2) != 0) {
            pos[1] = -this.partData[dataIdx + 2];
        } else {
            pos[1] = this.partData[dataIdx + 2];
        }
        return pos;
    }

    // === Text Rendering System ===

    static void clearStringArgs() {
        // After this, each '{' falls back to the string id in stringArgIds for its slot.
        for (int i = 0; i < 6; i++) {
            stringArgs[i] = null;
        }
    }

    static void setStringArg(byte[] text, int idx) {
        // Resets the string read position, so the next draw starts again from slot 0.
        stringArgs[idx] = text;
        argIndexString = 0;
    }

    static void setStringId(int id, int idx) {
        // Used when stringArgs[idx] is null. This also restarts the string read position.
        stringArgIds[idx] = id;
        argIndexString = 0;
    }

    static void resetArgIndices() {
        // drawText advances both indices and never rewinds them, so they need resetting before a
        // text is drawn again.
        argIndexString = 0;
        argIndexInt = 0;
    }

    /**
     * Writes num's decimal digits into numberBuffer. Values below zero produce an empty string,
     * because the digit loop never runs.
     */
    private static void formatInt(int num) {
        // Write null terminator at the end
        numberBuffer[numberBuffer.length - 1] = 0;

        // Handle zero case
        if (num == 0) {
            numberBuffer[0] = 48;  // '0'
            numberBuffer[1] = 0;
            return;
        }

        // Extract digits from right to left
        int i = 0;
        // Digits come out lowest first and are then reversed. Example: 305 gives 5, 0, 3, then
        // "305", terminated at index 3.
        while (num > 0) {
            numberBuffer[i++] = (byte)(48 + (num % 10));  // '0' + digit
            num /= 10;
        }
        numberBuffer[i] = 0;  // Null terminator

        // Reverse the string (since we built it backwards)
        int halfLen = i >> 1;
        for (int j = 0; j < halfLen; j++) {
            i--;
            byte temp = numberBuffer[i];
            numberBuffer[i] = numberBuffer[j];
            numberBuffer[j] = temp;
        }
    }

    // === Text Measuring ===

    final int measureRange(byte[] text, int start, int len) {
        // Sums pixel advances over text[start, start + len) with the same code handling as
        // drawText, without drawing anything, and returns the width.
        int width = 0;
        int end = start + len;
        // Substitutions consume arguments while measuring, so the indices are saved here and
        // restored at the end, leaving them for the drawing pass.
        int savedSArg = argIndexString;
        int savedIArg = argIndexInt;
        boolean skipText = false;

        for (int i = start; i < end; i++) {
            // Read character (handle UTF-8)
            int ch;
            // A negative byte starts a two-byte sequence, which is decoded into one code, and the
            // loop skips its second byte.
            if ((ch = text[i]) < 0) {
                ch = decodeCharCode(text, i);
                i++;
            }

            // Handle control characters
            if (ch == 123) { // '{' - substitute next string arg
                // A substituted string is measured recursively, with no extra spacing around it.
                if (stringArgs[argIndexString] != null) {
                    width += this.measureText(stringArgs[argIndexString++]);
                } else {
                    width += this.measureText(Game.getStringBytes(stringArgIds[argIndexString++]));
                }
                continue;
            }
            // Codes 18 and 19 turn off glyph and space width depending on Unit.priorityTable for
            // the current language, and code 20 turns it back on. Substitutions still count while
            // this is off.
            if (ch == 18) { skipText = Unit.priorityTable[Game.currentLanguage][1] != 0; continue; }
            if (ch == 19) { skipText = Unit.priorityTable[Game.currentLanguage][1] != 1; continue; }
            if (ch == 20) { skipText = false; continue; }
            if (ch == 125) { // '}' - substitute next int arg
                // The integer is formatted now and measured the same way drawText will draw it.
                formatInt(intArgs[argIndexInt++]);
                width += this.measureText(numberBuffer);
                continue;
            }
            if (ch == 94) { // '^' - version string
                String ver;
                try {
                    if ((ver = ((MIDlet) GloftDGZ2.instance).getAppProperty("MIDlet-Version")) == null) {
                        ver = "0.0.0";
                    }
                } catch (Exception ex) {
                    ver = "0.0.0";
                }
                width += this.measureString(ver);
                // Two extra pixels are added after the version text.
                width += 2;
                continue;
            }
            if (ch == 96) { // '`' - icon
                width += 7;
                continue;
            }
            // Codes 1-9 and 11-16 switch palette in drawText and take no width.
            if (ch >= 1 && ch <= 9 || ch >= 11 && ch <= 16) {
                // Color codes - consume, don't add width
                continue;
            }
            if (ch >= 21 && ch < 30) { // codes 21-29 - string substitution
                width += this.measureText(Game.stringTable[Game.currentLanguage]);
                continue;
            }

            // Regular character
            if (ch == 32 || ch == 17) {
                if (!skipText) {
                    // A space in the last position is not counted. Wrapped lines end on their
                    // break space, so that trailing space doesn't add to alignment widths.
                    if (i != end - 1) {
                        width += (this.frameWidths[0] & 255);
                    }
                }
                continue;
            }

            if (!skipText) {
                // Glyph advance plus glyph offset and spacing
                int adv = this.charAdvance(ch);
                // The advance is the image width, plus the x offset of the part record at
                // partOffsets[glyph index], plus partData[1] (the first part record's x offset,
                // used for every glyph), plus letterSpacing.
                int partPos = this.partOffsets[this.glyphIndex(ch)] << 2;
                width += adv + this.partData[partPos + 1] + this.partData[1];
                width += this.letterSpacing;
            }
        }

        // Restoring the indices lets drawText consume the same arguments that were just measured.
        argIndexString = savedSArg;
        argIndexInt = savedIArg;
        return width;
    }

    final int measureString(String s) {
        return this.measureText(s.getBytes());
    }

    final int measureText(byte[] data) {
        return this.measureRange(data, 0, byteLength(data));
    }

    /**
     * For a zero-terminated array, returns the length up to the first zero; otherwise returns the
     * whole array length. Null gives 0.
     */
    static int byteLength(byte[] data) {
        if (data == null) {
            return 0;
        }
        int len;
        // Example: {65, 0, 66, 0} ends in 0, so the scan stops at index 1 and returns 1, while
        // {65, 66} returns 2.
        if ((len = data.length) > 0 && data[len - 1] == 0) {
            len = 0;
            while (len < data.length && data[len] != 0) {
                len++;
            }
        }
        return len;
    }

    // === Text Wrapping ===

    final int wrapLines(byte[] text, int start, int end, int wrapWidth) {
        // Splits text[start, end) into lines at most wrapWidth - 4 pixels wide, breaking after the
        // last space or at newlines, writes the break positions into lineBreaks and returns the
        // line count.
        int lineCount = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        int charWidth = 0;
        int lastSpacePos = -1;
        int savedSArg = argIndexString;
        int savedIArg = argIndexInt;
        boolean skipText = false;

        // Lines break only at a space, so a single word wider than maxWidth stays on one over-long
        // line.
        int maxWidth = wrapWidth - 4;
        // Setting entry 0 to start - 1 lets every line, including the first, begin at
        // lineBreaks[k] + 1.
        lineBreaks[0] = start - 1;

        for (int pos = start; pos < end; pos++) {
            int ch = text[pos];

            // Substitutions are measured as one unbreakable piece that is added to the current
            // word.
            if (ch == 123) { // '{' - string substitution
                if (stringArgs[argIndexString] != null) {
                    charWidth = this.measureText(stringArgs[argIndexString++]);
                } else {
                    charWidth = this.measureText(Game.getStringBytes(stringArgIds[argIndexString++]));
                }
            } else if (ch == 18) { skipText = Unit.priorityTable[Game.currentLanguage][1] != 0; continue; }
            else if (ch == 19) { skipText = Unit.priorityTable[Game.currentLanguage][1] != 1; continue; }
            else if (ch == 20) { skipText = false; continue; }
            else if (ch == 125) { // '}' - int substitution
                formatInt(intArgs[argIndexInt++]);
                charWidth = this.measureText(numberBuffer);
            } else if (ch == 94) { // '^' - version string
                String ver;
                try {
                    if ((ver = ((MIDlet) GloftDGZ2.instance).getAppProperty("MIDlet-Version")) == null) {
                        ver = "0.0.0";
                    }
                } catch (Exception ex) {
                    ver = "0.0.0";
                }
                charWidth = this.measureString(ver);
            } else if (ch == 96) { // '`' - icon
                charWidth = 7;
            } else if (ch >= 21 && ch < 30) { // codes 21-29 - string substitution
                charWidth = this.measureText(Game.stringTable[Game.currentLanguage]);
            } else if (ch == 32 || ch == 17) {
                if (!skipText) {
                    charWidth = (this.frameWidths[0] & 255);
                }
            } else if (ch >= 1 && ch <= 9 || ch >= 11 && ch <= 16) {
                // Color codes - no width
                continue;
            } else if (ch == 10) { // '\n' - hard newline
                // A newline always breaks and starts the next line with zero width.
                if (!skipText) {
                    wordWidth = 0;
                    lineBreaks[++lineCount] = pos;
                    lineWidth = 0;
                    lastSpacePos = -1;
                }
                continue;
            } else {
                // Regular character - measure from glyph data
                if (!skipText) {
                    // Only regular characters are decoded as two-byte sequences here, and pos
                    // skips the second byte.
                    ch = text[pos];
                    if (ch < 0) {
                        ch = decodeCharCode(text, pos);
                        pos++;
                    }
                    int glyphWidth = this.charAdvance(ch);
                    int glyphIdx = this.glyphIndex(ch);
                    charWidth = glyphWidth + this.partData[this.partOffsets[glyphIdx] << 2 | 1] + this.letterSpacing;
                }
            }

            if (!skipText) {
                // Here partData[1] is added to every counted character, including spaces and
                // substitutions.
                charWidth += this.partData[1];
                wordWidth += charWidth;
                lineWidth += charWidth;

                // A space ends the current word, so its position becomes the break point and the
                // word width restarts.
                if (ch == 32) {
                    lastSpacePos = pos;
                    wordWidth = 0;
                }

                // On overflow, the break goes after the last space, and the new line starts with
                // the width of the word since that space.
                if (lineWidth > maxWidth && lastSpacePos != -1) {
                    lineBreaks[++lineCount] = lastSpacePos;
                    lineWidth = wordWidth;
                    lastSpacePos = -1;
                }
            }
        }

        argIndexString = savedSArg;
        argIndexInt = savedIArg;
        // The final entry is end itself, so the last line runs through index end inclusive.
        lineBreaks[++lineCount] = end;
        return lineCount;
    }

    /**
     * Returns the pixel advance of one character: the space width for 32 and 17, 0 for newline or
     * a character with no glyph, otherwise the glyph image's width byte.
     */
    final int charAdvance(int c) {
        if (c == 32 || c == 17) {
            return this.frameWidths[0] & 255;
        }
        if (c == 10) {
            return 0;
        }
        int glyph;
        if ((glyph = this.glyphIndex(c)) == -1) {
            return 0;
        }
        return this.frameWidths[glyph];
    }

    final int glyphIndex(int c) {
        // Check if character is out of bounds or unmapped
        if (c < 0 || c >= this.charMap.length || this.charMap[c] < 0) {
            c = 32;  // Default to space
        }
        // Known to be valid here, because codes that are out of range or unmapped were replaced
        // with 32 above.
        byte mappedFrame = this.charMap[c];
        // The glyph frame is the low byte of the first part of the mapped frame, read unsigned;
        // 0xFF stays -1, the no-glyph mark charAdvance tests.
        byte glyphFrame = this.partData[this.partOffsets[mappedFrame] << 2];
        return glyphFrame == -1 ? -1 : glyphFrame & 255;
    }

    /**
     * Wraps or splits the text the same way drawWrapped does and returns how many lines would be
     * drawn from startLine. A lineCount of 0 or less means all remaining lines.
     */
    final int getLineLength(byte[] text, int maxWidth, int startLine, int lineCount) {
        int textLen = byteLength(text);
        int totalLines;
        if (maxWidth > 0) {
            // maxWidth is handed to wrapLines as its wrap width, and wrapLines then takes 4 off it
            // as well.
            totalLines = this.wrapLines(text, 0, textLen - 1, maxWidth);
        } else {
            totalLines = splitLines(text, 0, textLen - 1, '\n');
        }
        int endLine;
        if ((endLine = (lineCount <= 0) ? totalLines : (startLine + lineCount)) > totalLines) {
            endLine = totalLines;
        }
        int firstBreak = lineBreaks[startLine] + 1;
        // A first line that is only a newline is dropped. Example: "\nHi" has breaks -1 and 0, a
        // difference of 1, and text[0] == 10, so startLine moves to 1.
        if ((lineBreaks[startLine + 1] - lineBreaks[startLine]) == 1 && firstBreak < text.length && text[firstBreak] == 10) {
            startLine++;
        }
        return endLine - startLine;
    }

    /**
     * Draws up to lineCount lines, starting at startLine, one below another, and returns how many
     * were drawn. Vertical alignment is handled here, horizontal alignment per line in drawText.
     */
    final int drawWrapped(Graphics g, byte[] text, int x, int y, int flags, int wrapWidth, int startLine, int lineCount) {
        int maxWidth = wrapWidth - 4;
        int drawY = y;
        // partData[2] (the y offset of the first part record) shifts every line, as in drawBytes
        // and drawChar.
        drawY -= this.partData[2];
        int textLen = byteLength(text);
        int totalLines;
        if (maxWidth > 0) {
            // The last index passed is textLen - 1, so the last character is never a break
            // candidate but is still drawn, as part of the final line.
            totalLines = this.wrapLines(text, 0, textLen - 1, wrapWidth);
        } else {
            totalLines = splitLines(text, 0, textLen - 1, '\n');
        }
        int endLine;
        if ((endLine = (lineCount <= 0) ? totalLines : (startLine + lineCount)) > totalLines) {
            endLine = totalLines;
        }
        // Skip a first line that holds only a newline
        int firstBreak = lineBreaks[startLine] + 1;
        if ((lineBreaks[startLine + 1] - lineBreaks[startLine]) == 1 && firstBreak < text.length && text[firstBreak] == 10) {
            startLine++;
        }
        int usedLines = endLine - startLine;
        int lineHeight = this.lineSpacing + (this.frameHeights[0] & 255);
        // Flag 32 puts the block's bottom at y. Flag 2 centers it, leaving out the trailing line
        // gap. Example: height 10, spacing 2 and 3 lines move it up (36 - 2) >> 1 = 17.
        if ((flags & 32) != 0) {
            drawY -= lineHeight * usedLines;
        } else if ((flags & 2) != 0) {
            drawY -= (lineHeight * usedLines - this.lineSpacing) >> 1;
        }
        // Clears bits 2 and 32 so drawText doesn't shift each line again, and sets bit 16.
        int adjustedFlags = (flags & -35) | 16;
        // Color codes inside the text change currentPalette, so it is restored after the block.
        int savedPalette = this.currentPalette;
        for (int line = startLine; line < endLine; line++) {
            // Each line runs from one break through the next one, inclusive. A trailing space or
            // newline at the end of a line draws nothing visible.
            this.drawText(g, text, x, drawY, adjustedFlags, lineBreaks[line] + 1, lineBreaks[line + 1] - lineBreaks[line]);
            drawY += lineHeight;
        }
        this.currentPalette = savedPalette;
        return usedLines;
    }

    /**
     * Joins the low 5 bits of the first byte and the low 6 bits of the second into one 11-bit
     * code. Example: 0xC3 0xA9 gives (3 << 6) | 41 = 233.
     */
    private static int decodeCharCode(byte[] data, int pos) {
        return (data[pos] & 31) << 6 | (data[pos + 1] & 63);
    }

    // === Main Text Drawing ===

    final int drawText(Graphics g, byte[] text, int baseX, int baseY, int flags, int startIdx, int length) {
        // Draws text[startIdx, startIdx + length) with its inline codes at baseX,baseY, advancing
        // the argument indices it uses, and returns the total advance in pixels.
        int endIdx = startIdx + length;
        int x = baseX;
        int y = baseY;
        boolean skipText = false;

        // Handle alignment
        if ((flags & 9) != 0) {
            // Flag 8 aligns the right edge to x, and flag 1 centers the text, rounding half a
            // pixel to the left.
            int textW = this.measureRange(text, startIdx, length);
            if ((flags & 8) != 0) {
                x -= textW;  // Right-align
            } else {
                x -= (textW + 1) >> 1;  // Center-align
            }
        }
        // Flag 32 aligns the bottom and flag 2 the middle, using the font height in
        // frameHeights[0].
        if ((flags & 34) != 0) {
            byte frameH = this.frameHeights[0];
            if ((flags & 32) != 0) {
                y -= frameH;  // Bottom-align
            } else {
                y -= frameH >> 1;  // Middle-align
            }
        }

        // Pre-scan for color codes before startIdx
        for (int i = 0; i < startIdx; i++) {
            // Color codes before the drawn range are replayed, so a line taken from inside a
            // wrapped text keeps the color that was last set before it.
            byte c;
            if ((c = text[i]) >= 1 && c <= 9 || c >= 11 && c <= 16) {
                // Codes 1-9 select palettes 0-8 and codes 11-16 palettes 9-14, since 10 is
                // newline. Example: code 12 selects palette 10.
                this.currentPalette = c - (c <= 9 ? 1 : 2);
            }
        }

        // Main rendering loop
        for (; startIdx < endIdx; startIdx++) {
            int ch = text[startIdx];

            // Handle UTF-8 multibyte
            if (ch < 0) {
                ch = decodeCharCode(text, startIdx);
                startIdx++;
            }

            // The substituted text is drawn recursively, without alignment, and its width is added
            // to x.
            if (ch == 123) { // '{' - substitute string
                byte[] substStr;
                if (stringArgs[argIndexString] != null) {
                    substStr = stringArgs[argIndexString++];
                } else {
                    substStr = Game.getStringBytes(stringArgIds[argIndexString++]);
                }
                int savedPal = this.currentPalette;
                boolean isLangString = false;
                // Identity comparison: a substitution that is one of the nine stringTable arrays
                // is drawn in palette 5.
                for (int i = 0; i < 9; i++) {
                    if (Game.stringTable[i] == substStr) {
                        isLangString = true;
                        break;
                    }
                }
                if (isLangString) {
                    this.currentPalette = 5;
                }
                // Any color codes in the substituted text only last during this call, because
                // currentPalette is restored right after.
                x += this.drawText(g, substStr, x, y, 0, 0, byteLength(substStr));
                this.currentPalette = savedPal;
                continue;
            }
            if (ch == 18) { skipText = Unit.priorityTable[Game.currentLanguage][1] != 0; continue; }
            if (ch == 19) { skipText = Unit.priorityTable[Game.currentLanguage][1] != 1; continue; }
            if (ch == 20) { skipText = false; continue; }
            if (ch == 125) { // '}' - substitute int as string
                // Formats the next integer argument into numberBuffer and draws its digits inline.
                formatInt(intArgs[argIndexInt++]);
                x += this.drawText(g, numberBuffer, x, y, 0, 0, byteLength(numberBuffer));
                continue;
            }
            if (ch == 94) { // '^' - version string
                byte[] verBytes;
                try {
                    // A missing property makes getBytes throw, and the catch then supplies
                    // "0.0.0".
                    if ((verBytes = ((MIDlet) GloftDGZ2.instance).getAppProperty("MIDlet-Version").getBytes()) == null) {
                        verBytes = "0.0.0".getBytes();
                    }
                } catch (Exception ex) {
                    verBytes = "0.0.0".getBytes();
                }
                x += this.drawText(g, verBytes, x, y, 0, 0, byteLength(verBytes));
                continue;
            }
            if (ch == 96) { // '`' - inline icon
                // Draws part list 24 of Game.animations[19] as the inline icon and advances 7
                // pixels, the same width measureRange counts.
                Game.animations[19].drawFrame(g, 24, x, y, 0, 0, 0);
                x += 7;
                continue;
            }
            // Changes the palette for every glyph drawn after this point; drawBytes and
            // drawWrapped restore the palette afterwards.
            if (ch >= 1 && ch <= 9 || ch >= 11 && ch <= 16) {
                // Inline color code - changes palette
                this.currentPalette = ch - (ch <= 9 ? 1 : 2);
                continue;
            }

            // Handle codes 21-29: substitution from stringTable
            if (ch >= 21 && ch < 30) {
                // Every code from 21 to 29 inserts the current language's stringTable entry, drawn
                // in palette 5.
                byte[] langBytes = Game.stringTable[Game.currentLanguage];
                int savedPal = this.currentPalette;
                this.currentPalette = 5;
                int drawnWidth = this.drawText(g, langBytes, x, y, 0, 0, byteLength(langBytes));
                this.currentPalette = savedPal;
                x += drawnWidth;
                continue;
            }

            // Handle space characters
            if (ch == 32 || ch == 17) {
                // Codes 18 and 19 can turn this off, in which case spaces add no advance, the same
                // as in measureRange.
                if (!skipText) {
                    x += (this.frameWidths[0] & 255);
                }
                continue;
            }

            // Draw regular character
            if (!skipText) {
                // A character with zero advance, such as newline or one with no glyph, is neither
                // drawn nor advanced past.
                int adv = this.charAdvance(ch);
                if (adv > 0) {
                    // Draws through charMap with the same space fallback as glyphIndex.
                    this.drawFrame(g, this.charMap[ch < this.charMap.length && this.charMap[ch] >= 0 ? ch : 32] & 255, x, y, 0, 0, 0);
                    int glyphIdx = this.glyphIndex(ch);
                    x += adv + this.partData[1] + this.partData[this.partOffsets[glyphIdx] << 2 | 1] + this.letterSpacing;
                }
            }
        }

        // The advance is taken from baseX, so alignment shifts to x don't count toward the
        // returned width.
        return x - baseX;
    }

    /**
     * Draws a single character's part list with the baseline shift and vertical alignment. It
     * returns x unchanged, not x plus the advance, and indexes charMap without the fallback for
     * unmapped codes.
     */
    final int drawChar(Graphics g, char c, int x, int y, int flags) {
        int drawY = y;
        drawY -= this.partData[2];
        if ((flags & 34) != 0) {
            byte frameH = this.frameHeights[0];
            if ((flags & 32) != 0) {
                drawY -= frameH;
            } else {
                drawY -= frameH >> 1;
            }
        }
        // Used directly as the part-list index, with no range check.
        this.drawFrame(g, this.charMap[c] & 255, x, drawY, 0, 0, 0);
        return x;
    }

    final int drawString(Graphics g, String s, int x, int y, int flags) {
        return this.drawBytes(g, s.getBytes(), x, y, flags);
    }

    /**
     * Draws a zero-terminated or full byte array with the baseline shift and returns the advance
     * from drawText.
     */
    final int drawBytes(Graphics g, byte[] text, int x, int y, int flags) {
        int drawY = y;
        drawY -= this.partData[2];
        // Inline color codes would otherwise leave later drawing in their palette.
        int savedPalette = this.currentPalette;
        int width = this.drawText(g, text, x, drawY, flags, 0, byteLength(text));
        this.currentPalette = savedPalette;
        return width;
    }

    /**
     * Fills lineBreaks in the same layout as wrapLines, breaking only at delim and never by width,
     * and returns the line count.
     */
    private static int splitLines(byte[] text, int start, int end, char delim) {
        int lineCount = 0;
        // As in wrapLines, the first line starts at lineBreaks[0] + 1, which is start.
        lineBreaks[0] = start - 1;
        for (int pos = start; pos < end; pos++) {
            if (text[pos] == delim) {
                lineBreaks[++lineCount] = pos;
            }
        }
        lineBreaks[++lineCount] = end;
        return lineCount;
    }
}
