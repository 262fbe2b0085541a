/*
 * Loads a packed sprite sheet of frames, modules, animation records and palettes, and draws it
 * through MIDP Graphics, either as cached Images or as decoded pixel rows; it also lays out and
 * draws bitmap-font text whose glyphs are modules. load fills every array from one byte block.
 * Animation records point at modules, modules list parts, and each part is either a frame or a
 * nested module, so paintAnimFrame, paintModule, paintPart and drawFrame form the drawing path,
 * while getAnimFrameBounds and getModuleBounds walk the same tree to get bounding boxes in 1/256
 * pixel. decodePixels turns a frame's encoded bytes into ARGB in the static pixelBuffer using the
 * palette chosen by currentPalette, so currentPalette must be set before any decode or draw. The
 * text methods share static state: lineBreaks, written by wrapText or findSplits and read by
 * countLines and drawWrapped, and argument cursors that codes 123 and 125 consume in order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class FrameData {
  /**
   * Shared by every instance. decodePixels writes each decoded frame here and returns this same
   * array, so its contents only hold until the next decode by any sheet.
   */
  static int[] pixelBuffer = new int[6144];
  /**
   * -1 draws this sheet's own frames. Any other value is an index into
   * AnimatedSprite.parentSheets, and paintPart and clearAllImages then use that sheet's frames and
   * image caches instead.
   */
  int parentIndex = -1;
  int frameCount;
  byte[] frameWidths;
  byte[] frameHeights;
  /**
   * Null after load when no frame carries a 254 or 255 marker. Otherwise 1 or 2 marks a frame that
   * is never drawn.
   */
  byte[] frameFlags;
  /**
   * Per module: how many 4-byte parts it has in moduleData, read unsigned.
   */
  byte[] modulePartCounts;
  /**
   * Per module: the index of its first part, so part p sits at byte (moduleOffsets[m] + p) * 4 of
   * moduleData.
   */
  short[] moduleOffsets;
  /**
   * Per module, 4 bytes: signed x and y anchor, then unsigned width and height. Stays null when
   * load's flags have bit 0x1000.
   */
  byte[] moduleBoxes;
  byte[] altModuleBoxes;
  /**
   * Four bytes per part. Byte 0 plus the top two bits of byte 3 form a frame or module index, and
   * bytes 1 and 2 are the signed x and y. Bit 0x10 of byte 3 marks a nested module, and its low 4
   * bits are transform flags.
   */
  byte[] moduleData;
  byte[] animLengths;
  /**
   * Per animation: the position of its first record in records, counted in records, not in bytes.
   */
  short[] animFirstRecord;
  byte[] records;
  /**
   * One ARGB array per palette; currentPalette picks the one decodePixels reads.
   */
  int[][] palettes;
  int paletteCount;
  int currentPalette;
  /**
   * Set when any palette entry is transparent, and passed to createRGBImage and drawRGB so that
   * alpha is honoured.
   */
  boolean hasAlpha;
  short codec;
  /**
   * Only set for codec 25840. codeMask keeps the palette-index bits of a byte, and codeShift moves
   * the run length down.
   */
  int codeMask;
  int codeShift;
  byte[] pixelData;
  /**
   * The start of each frame's bytes in pixelData, without the 2-byte size prefixes that load
   * strips.
   */
  int[] pixelOffsets;
  /**
   * Indexed [palette][frame]. buildImages fills it, and so does drawFrame when cacheImages is
   * true.
   */
  Image[][] imageCache;
  /**
   * When false, drawFrame draws decoded pixels with drawRGB each time, and decodePixels applies
   * the flips itself.
   */
  boolean cacheImages = true;
  /**
   * When true and there are several palettes, drawFrame drops a frame's encoded bytes after its
   * first cached image instead of waiting until every palette has one.
   */
  boolean skipCacheCheck = false;
  /**
   * Maps a character code to the module that draws its glyph.
   */
  byte[] charMap;
  /**
   * Extra pixels between lines in drawWrapped.
   */
  int lineGap = 1;
  /**
   * Line i of laid-out text runs from lineBreaks[i] + 1 through lineBreaks[i + 1]. wrapText and
   * findSplits write it, and countLines and drawWrapped read it straight after.
   */
  static int[] lineBreaks = new int[20];
  /**
   * Cursors into numArgs and stringArgs: each 125 or 123 code takes the next entry. measureText
   * and wrapText restore them, so a later drawText sees the same arguments.
   */
  static int numArgIndex;
  static int textArgIndex;
  /**
   * Zero-terminated ASCII digits written by formatNumber.
   */
  static byte[] digitBuffer = new byte[10];
  static int[] numArgs = new int[6];
  /**
   * When an entry is null, a 123 code uses the resource id at the same index of stringArgIds
   * instead.
   */
  static byte[][] stringArgs = new byte[6][];
  static int[] stringArgIds = new int[6];

  /**
   * Returns the x and y of the last part of the module that an animation frame shows, read as
   * getPartOffset reads them.
   */
  final int[] getLastPartOffset(int anim, int animFrame, int flags) {
    // Records are 5 bytes. Byte 0 plus the top two bits of byte 4 form a 10-bit module index (0 to
    // 1023). Bytes 2 and 3 are signed x and y offsets, byte 1 is what getAnimFrameDuration returns, and
    // the low 4 bits of byte 4 are transform flags.
    int recordPos = (animFirstRecord[anim] + animFrame) * 5;
    // Example: byte 0 of 0x10 and byte 4 of 0x40 give module 0x10 | 0x100 = 272.
    int module = (records[recordPos] & 0xFF) | ((records[(recordPos + 4)] & 0xC0) << 2);
    return getPartOffset(anim, animFrame, (modulePartCounts[module] & 0xFF) - 1);
  }

  /**
   * Returns a new two-element array with the part's x and y from moduleData. Each is negated when
   * the frame record's bit 0x1 or 0x2 is set; the caller's flags play no part.
   */
  final int[] getPartOffset(int anim, int animFrame, int part) {
    int recordPos = (animFirstRecord[anim] + animFrame) * 5;
    int module = (records[recordPos] & 0xFF) | ((records[(recordPos + 4)] & 0xC0) << 2);
    byte recordFlags = records[(recordPos + 4)];
    // An out-of-range part only prints a message, and the reads below still go ahead.
    if ((modulePartCounts[module] & 0xFF) <= part)
      System.out.println("ERROR: getModulePosition(), Invalid module id !");
    // + binds tighter than <<, so this is (first part + part) * 4.
    int partPos = (moduleOffsets[module] + part << 2);
    int[] offset = new int[2];
    if ((recordFlags & 0x1) != 0) {
      offset[0] = (-moduleData[(partPos + 1)]);
    } else {
      offset[0] = moduleData[(partPos + 1)];
    }
    if ((recordFlags & 0x2) != 0) {
      offset[1] = (-moduleData[(partPos + 2)]);
    } else {
      offset[1] = moduleData[(partPos + 2)];
    }
    return offset;
  }

  /**
   * Reads one sheet starting at pos: 2 skipped bytes and 4-byte flags, then frames, parts,
   * modules, records and animations, and, only when there are frames, palettes, the codec and
   * pixel data. Any exception, such as running off the end of data, is swallowed and leaves the
   * fields read so far in place.
   */
  final void load(byte[] data, int pos) {
    try {
      int partCount = 0;
      int moduleCount = 0;
      int count = 0;
      pos++;
      pos++;
      // Multi-byte values here are little-endian, lowest byte first.
      int flags = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8) + ((data[(pos++)] & 0xFF) << 16) + ((data[(pos++)] & 0xFF) << 24);
      frameCount = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8);
      if (frameCount > 0) {
        frameWidths = new byte[frameCount];
        frameHeights = new byte[frameCount];
        frameFlags = new byte[frameCount];
        // Stays 1 until some frame is flagged, so that frameFlags can be dropped to null and
        // drawing can skip the per-frame test.
        int noneFlagged = 1;
        int frame = 0;
        while (frame < frameCount) {
          // A 255 or 254 marker is followed by 4 skipped bytes and flags the frame. drawFrame and
          // buildImages never render flagged frames.
          if ((data[pos] & 0xFF) == 255) {
            pos++;
            frameFlags[frame] = 1;
            pos += 4;
          } else if ((data[pos] & 0xFF) == 254) {
            pos++;
            frameFlags[frame] = 2;
            pos += 4;
          } else {
            frameFlags[frame] = 0;
          }
          if (frameFlags[frame] != 0)
            noneFlagged = 0;
          // Width and height are stored as signed bytes; readers mask them with 0xFF to get 0 to
          // 255.
          frameWidths[frame] = data[(pos++)];
          frameHeights[frame] = data[(pos++)];
          frame++;
        }
        if (noneFlagged != 0) {
          frameFlags = null;
        }
      }
      if ((partCount = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
        moduleData = new byte[partCount << 2];
        System.arraycopy(data, pos, moduleData, 0, moduleData.length);
        pos += moduleData.length;
      }
      if ((moduleCount = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
        modulePartCounts = new byte[moduleCount];
        moduleOffsets = new short[moduleCount];
        for (int module = 0; module < moduleCount; module++) {
          modulePartCounts[module] = data[(pos++)];
          // The byte after each part count is skipped.
          pos++;
          moduleOffsets[module] = ((short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)));
        }
        // Bit 0x1000 of the flags leaves out moduleBoxes, and bit 0x2000 adds altModuleBoxes,
        // which is read after it.
        if ((flags & 0x1000) == 0) {
          int size = moduleCount << 2;
          moduleBoxes = new byte[size];
          for (int i = 0; i < size; i++) {
            moduleBoxes[i] = data[(pos++)];
          }
        }
        if ((flags & 0x2000) != 0) {
          int size = moduleCount << 2;
          altModuleBoxes = new byte[size];
          for (int i = 0; i < size; i++) {
            altModuleBoxes[i] = data[(pos++)];
          }
        }
      }
      if ((count = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
        records = new byte[count * 5];
        System.arraycopy(data, pos, records, 0, records.length);
        pos += records.length;
      }
      if ((count = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
        animLengths = new byte[count];
        animFirstRecord = new short[count];
        // Each animation entry is 4 bytes: length, one skipped byte and a 2-byte first record.
        for (int anim = 0; anim < count; anim++) {
          animLengths[anim] = data[(pos++)];
          pos++;
          animFirstRecord[anim] = ((short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)));
        }
      }
      // With no frames, nothing after the animation table is read.
      if (frameCount <= 0)
        return;
      // Only format 21781 has its colour bytes read. For any other format the palette arrays stay
      // zero-filled, and pos does not move past any colour bytes.
      int paletteFormat = (short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
      paletteCount = (data[(pos++)] & 0xFF);
      int colourCount = (data[(pos++)] & 0xFF);
      // A stored count of 0 means 256 colours.
      if (colourCount == 0)
        colourCount = 256;
      palettes = new int[paletteCount][];
      int i;
      for (int palette = 0; palette < paletteCount; palette++) {
        palettes[palette] = new int[colourCount];
        if (paletteFormat == 21781) {
          // 16-bit colours: top bit marks an opaque entry, then 5 bits each of red, green and blue
          for (i = 0; i < colourCount; i++) {
            int colour = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8);
            int alpha = -16777216;
            // Example: 0xFFFF becomes 0xFFF8F8F8, and 0x7C00 becomes 0x00F80000, a transparent
            // red.
            if ((colour & 0x8000) != 32768) {
              alpha = 0;
              hasAlpha = true;
            }
            palettes[palette][i] = (alpha | ((colour & 0x7C00) << 9) | ((colour & 0x3E0) << 6) | ((colour & 0x1F) << 3));
          }
        }
      }
      codec = ((short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)));
      if (codec == 25840) {
        // mask and shift splitting a byte into palette index and run length
        i = colourCount - 1;
        codeMask = 1;
        codeShift = 0;
        while (i != 0) {
          i >>= 1;
          codeMask <<= 1;
          codeShift++;
        }
        codeMask -= 1;
      }
      if (frameCount > 0) {
        // Two passes. The first walks the size prefixes with i, leaving pos alone, to size
        // pixelData and record each frame's offset. The second copies each block that follows its
        // prefix.
        pixelOffsets = new int[frameCount];
        int total = 0;
        i = pos;
        for (int frame = 0; frame < frameCount; frame++) {
          int size = (data[(i++)] & 0xFF) + ((data[(i++)] & 0xFF) << 8);
          pixelOffsets[frame] = total;
          i += size;
          total += size;
        }
        pixelData = new byte[total];
        for (int frame = 0; frame < frameCount; frame++) {
          int size = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8);
          System.arraycopy(data, pos, pixelData, pixelOffsets[frame], size);
          pos += size;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * After this, decodePixels returns null, so only frames already in imageCache can still be
   * drawn.
   */
  final void clearPixelData() {
    pixelData = null;
    pixelOffsets = null;
  }

  /**
   * Renders frames firstFrame through lastFrame inclusive into imageCache[palette]; a lastFrame of
   * -1 means the last frame. With sourcePalette 0 or more it only copies that palette's Image
   * references, so imageCache[sourcePalette] must already be allocated.
   */
  final void buildImages(int palette, int firstFrame, int lastFrame, int sourcePalette) {
    if (frameCount == 0)
      return;
    if (lastFrame == -1)
      lastFrame = frameCount - 1;
    if (imageCache == null) {
      imageCache = new Image[paletteCount][];
    }
    if (imageCache[palette] == null) {
      imageCache[palette] = new Image[frameCount];
    }
    int frame;
    if (sourcePalette >= 0) {
      for (frame = firstFrame; frame <= lastFrame; frame++) {
        imageCache[palette][frame] = imageCache[sourcePalette][frame];
      }
    } else {
      // decodePixels reads palettes[currentPalette], so the target palette is swapped in for the
      // loop and restored after it.
      int savedPalette = currentPalette;
      currentPalette = palette;
      for (frame = firstFrame; frame <= lastFrame; frame++) {
        if (frameFlags != null) {
          if (frameFlags[frame] != 0)
            continue;
        }
        // With cacheImages false, existing images are rebuilt rather than kept.
        if ((!cacheImages) || (imageCache[palette][frame] == null)) {
          int width = frameWidths[frame] & 0xFF;
          int height = frameHeights[frame] & 0xFF;
          if ((width > 0) && (height > 0)) {
            // Flags of 0 decode the frame unflipped; drawFrame applies any transform at draw time.
            int[] pixels = decodePixels(frame, 0);
            if (pixels != null)
              imageCache[palette][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
          }
        }
      }
      currentPalette = savedPalette;
    }
  }

  /**
   * Frees the cached images of every palette. A sheet drawn through a parent clears the parent's
   * caches, since its frames are drawn from there, and then drops its own cache array.
   */
  final void clearAllImages() {
    int palette;
    if (parentIndex == -1) {
      for (palette = 0; palette < paletteCount; palette++) {
        clearPaletteImages(palette);
      }
    } else {
      for (palette = 0; palette < AnimatedSprite.parentSheets[parentIndex].paletteCount; palette++) {
        AnimatedSprite.parentSheets[parentIndex].clearPaletteImages(palette);
      }
    }
    imageCache = (Image[][])null;
  }

  /**
   * The row itself is set to null too, so the next draw or buildImages call for this palette
   * allocates a fresh one.
   */
  final void clearPaletteImages(int palette) {
    if (frameCount == 0)
      return;
    if ((imageCache == null) || (imageCache[palette] == null))
      return;
    for (int frame = 0; frame < frameCount; frame++) {
      imageCache[palette][frame] = null;
    }
    imageCache[palette] = null;
  }

  final int getAnimFrameDuration(int anim, int animFrame) {
    // Byte 1 of the frame's 5-byte record, read unsigned.
    return records[(((animFirstRecord[anim] + animFrame) * 5) + 1)] & 0xFF;
  }

  final int getAnimLength(int anim) {
    return animLengths[anim] & 0xFF;
  }

  /**
   * Writes into bounds the left, top, right and bottom, in 1/256 pixel, of the module that an
   * animation frame shows. Bit 0x1 of flags mirrors x and bit 0x2 mirrors y. Unflipped, the
   * record's offset is subtracted from offsetX; flipped, it is added, so the module moves to the
   * other side.
   */
  final void getAnimFrameBounds(int[] bounds, int anim, int animFrame, int x, int y, int flags, int offsetX, int offsetY, boolean useFirstBox) {
    int recordPos = (animFirstRecord[anim] + animFrame) * 5;
    int module = (records[recordPos] & 0xFF) | ((records[(recordPos + 4)] & 0xC0) << 2);
    int dx;
    if ((flags & 0x1) != 0) {
      dx = offsetX + records[(recordPos + 2)];
    } else {
      dx = offsetX - records[(recordPos + 2)];
    }
    int dy;
    if ((flags & 0x2) != 0) {
      dy = offsetY + records[(recordPos + 3)];
    } else {
      dy = offsetY - records[(recordPos + 3)];
    }
    // & binds tighter than ^, so the record's 4 flag bits toggle the caller's, and a record
    // flipped inside a flipped animation ends up unflipped.
    getModuleBounds(bounds, module, x, y, flags ^ records[(recordPos + 4)] & 0xF, dx, dy, useFirstBox);
  }

  /**
   * x and y are in 1/256 pixel, while offsetX, offsetY and the box values are whole pixels, hence
   * the shifts by 8.
   */
  final void getModuleBounds(int[] bounds, int module, int x, int y, int flags, int offsetX, int offsetY, boolean useFirstBox) {
    int i;
    if (moduleBoxes != null) {
      // Results are in 1/256 pixel, as left, top, right, bottom. With anchor x −4, width 8 and no
      // flip, the box spans 4 pixels each side of the origin. useFirstBox selects the first
      // anchor entry.
      i = module << 2;
      if (useFirstBox) {
        i = 0;
      }
      byte boxX = moduleBoxes[(i++)];
      byte boxY = moduleBoxes[(i++)];
      int boxWidth = moduleBoxes[(i++)] & 0xFF;
      int boxHeight = moduleBoxes[i] & 0xFF;
      int dx;
      // When flipped horizontally, the box's right edge, boxX + boxWidth, takes the place of its
      // left edge.
      if ((flags & 0x1) != 0) {
        dx = offsetX + (boxX + boxWidth);
      } else {
        dx = offsetX - boxX;
      }
      int dy;
      if ((flags & 0x2) != 0) {
        dy = offsetY + (boxY + boxHeight);
      } else {
        dy = offsetY - boxY;
      }
      bounds[0] = (x - (dx << 8));
      bounds[1] = (y - (dy << 8));
      bounds[2] = (bounds[0] + (boxWidth << 8));
      bounds[3] = (bounds[1] + (boxHeight << 8));
    } else {
      int boxX;
      int boxY;
      int boxWidth;
      int boxHeight;
      if (useFirstBox) {
        // Only the first 4 bytes of altModuleBoxes are read, whatever the module.
        boxX = altModuleBoxes[0];
        boxY = altModuleBoxes[1];
        boxWidth = altModuleBoxes[2] & 0xFF;
        boxHeight = altModuleBoxes[3] & 0xFF;
        int dx;
        if ((flags & 0x1) != 0) {
          dx = offsetX + (boxX + boxWidth);
        } else {
          dx = offsetX - boxX;
        }
        int dy;
        if ((flags & 0x2) != 0) {
          dy = offsetY + (boxY + boxHeight);
        } else {
          dy = offsetY - boxY;
        }
        bounds[0] = (x - (dx << 8));
        bounds[1] = (y - (dy << 8));
        bounds[2] = (bounds[0] + (boxWidth << 8));
        bounds[3] = (bounds[1] + (boxHeight << 8));
      } else {
        // union of the bounds of all parts of the module
        boxX = 0;
        boxY = 0;
        boxWidth = 0;
        boxHeight = 0;
        i = modulePartCounts[module] & 0xFF;
        for (int part = 0; part < i; part++) {
          getPartBounds(bounds, module, part, flags, offsetX, offsetY);
          if (bounds[0] < boxX) {
            boxWidth += boxX - bounds[0];
            boxX = bounds[0];
          }
          if (bounds[1] < boxY) {
            boxHeight += boxY - bounds[1];
            boxY = bounds[1];
          }
          if (bounds[2] > boxX + boxWidth) {
            boxWidth = bounds[2] - boxX;
          }
          if (bounds[3] > boxY + boxHeight) {
            boxHeight = bounds[3] - boxY;
          }
        }
        // Part bounds are already in 1/256 pixel, so only the offsets are scaled here.
        int scaledOffsetX = offsetX << 8;
        int scaledOffsetY = offsetY << 8;
        int dx;
        int dy;
        if ((flags & 0x1) != 0) {
          dx = scaledOffsetX + (boxX + boxWidth);
        } else {
          dx = scaledOffsetX - boxX;
        }
        if ((flags & 0x2) != 0) {
          dy = scaledOffsetY + (boxY + boxHeight);
        } else {
          dy = scaledOffsetY - boxY;
        }
        bounds[0] = (x - dx);
        bounds[1] = (y - dy);
        bounds[2] = (bounds[0] + boxWidth);
        bounds[3] = (bounds[1] + boxHeight);
      }
    }
  }

  /**
   * Writes a part's rectangle relative to its module origin, in 1/256 pixel. offsetX and offsetY
   * do not change it.
   */
  private void getPartBounds(int[] bounds, int module, int part, int flags, int offsetX, int offsetY) {
    int partPos = (moduleOffsets[module] + part << 2);
    int partFlags = moduleData[(partPos + 3)] & 0xFF;
    int index = (moduleData[partPos] & 0xFF) | ((partFlags & 0xC0) << 2);
    int partX = moduleData[(partPos + 1)] << 8;
    int partY = moduleData[(partPos + 2)] << 8;
    // A nested module's bounds are taken around 0,0 with the combined flags, then moved by the
    // part's position.
    if ((partFlags & 0x10) != 0) {
      getModuleBounds(bounds, index, 0, 0, flags ^ partFlags & 0xF, 0, 0, false);
      bounds[0] += partX;
      bounds[1] += partY;
      bounds[2] += partX;
      bounds[3] += partY;
      return;
    }
    bounds[0] = partX;
    bounds[1] = partY;
    // A frame part is its frame's width and height placed at the part's x and y; no flip is
    // applied here.
    bounds[2] = (partX + ((frameWidths[index] & 0xFF) << 8));
    bounds[3] = (partY + ((frameHeights[index] & 0xFF) << 8));
  }

  /**
   * x and y are in 1/256 pixel, and the frame size is shifted to match. No flip or anchor is
   * applied.
   */
  final void getFrameBounds(int[] bounds, int frame, int x, int y) {
    bounds[0] = x;
    bounds[1] = y;
    bounds[2] = (x + ((frameWidths[frame] & 0xFF) << 8));
    bounds[3] = (y + ((frameHeights[frame] & 0xFF) << 8));
  }

  /**
   * Draws in whole pixels, with the module origin at x - dx, y - dy. Example: record x 5, offsetX
   * 0 and no flip give dx = -5 and an origin at x + 5; with bit 0x1 set, dx is 5 and the origin is
   * at x - 5.
   */
  final void paintAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int flags, int offsetX, int offsetY) {
    int recordPos = (animFirstRecord[anim] + animFrame) * 5;
    int module = (records[recordPos] & 0xFF) | ((records[(recordPos + 4)] & 0xC0) << 2);
    int dx;
    if ((flags & 0x1) != 0) {
      dx = offsetX + records[(recordPos + 2)];
    } else {
      dx = offsetX - records[(recordPos + 2)];
    }
    int dy;
    if ((flags & 0x2) != 0) {
      dy = offsetY + records[(recordPos + 3)];
    } else {
      dy = offsetY - records[(recordPos + 3)];
    }
    // dx and dy are also passed down as offsets, but paintPart only hands them on to nested
    // modules.
    paintModule(g, module, x - dx, y - dy, flags ^ records[(recordPos + 4)] & 0xF, dx, dy);
  }

  final void paintAnimFrameFrom(Graphics g, int anim, int animFrame, int x, int y, int flags, int offsetX, int offsetY, int parent) {
    // parentIndex stays set after this call, so later paintAnimFrame and clearAllImages calls on
    // this sprite also go through that sprite.
    parentIndex = parent;
    int recordPos = (animFirstRecord[anim] + animFrame) * 5;
    int module = (records[recordPos] & 0xFF) | ((records[(recordPos + 4)] & 0xC0) << 2);
    int dx;
    if ((flags & 0x1) != 0) {
      dx = offsetX + records[(recordPos + 2)];
    } else {
      dx = offsetX - records[(recordPos + 2)];
    }
    int dy;
    if ((flags & 0x2) != 0) {
      dy = offsetY + records[(recordPos + 3)];
    } else {
      dy = offsetY - records[(recordPos + 3)];
    }
    paintModule(g, module, x - dx, y - dy, flags ^ records[(recordPos + 4)] & 0xF, dx, dy);
  }

  /**
   * Draws the parts in stored order, so later parts cover earlier ones.
   */
  final void paintModule(Graphics g, int module, int x, int y, int flags, int offsetX, int offsetY) {
    int partCount = modulePartCounts[module] & 0xFF;
    for (int part = 0; part < partCount; part++)
      paintPart(g, module, part, x, y, flags, offsetX, offsetY);
  }

  /**
   * Draws one part relative to the module origin x, y. A frame part goes to drawFrame, and a
   * nested module recurses through paintModule.
   */
  private void paintPart(Graphics g, int module, int part, int x, int y, int flags, int offsetX, int offsetY) {
    int partPos = (moduleOffsets[module] + part << 2);
    int partFlags = moduleData[(partPos + 3)] & 0xFF;
    int index = (moduleData[partPos] & 0xFF) | ((partFlags & 0xC0) << 2);
    int partX;
    // A flip mirrors the part's offset about the origin.
    if ((flags & 0x1) != 0) {
      partX = x - moduleData[(partPos + 1)];
    } else {
      partX = x + moduleData[(partPos + 1)];
    }
    int partY;
    if ((flags & 0x2) != 0) {
      partY = y - moduleData[(partPos + 2)];
    } else {
      partY = y + moduleData[(partPos + 2)];
    }
    if ((partFlags & 0x10) != 0) {
      paintModule(g, index, partX, partY, flags ^ partFlags & 0xF, offsetX, offsetY);
      return;
    }

    // When flipped, the frame's far edge must sit at the mirrored position. Example: offset 3 and
    // width 10 cover x + 3 to x + 13 unflipped; flipped, the frame is placed at x - 13 and covers
    // x - 13 to x - 3.
    if ((flags & 0x1) != 0) {
      partX -= (frameWidths[index] & 0xFF);
    }

    if ((flags & 0x2) != 0) {
      partY -= (frameHeights[index] & 0xFF);
    }
    if (parentIndex == -1) {
      drawFrame(g, index, partX, partY, flags ^ partFlags & 0xF);
      return;
    }

    // The parent sheet decodes with its own currentPalette, so this sheet's choice is copied over
    // first.
    AnimatedSprite.parentSheets[parentIndex].currentPalette = currentPalette;
    AnimatedSprite.parentSheets[parentIndex].drawFrame(g, index, partX, partY, flags ^ partFlags & 0xF);
  }

  /**
   * Draws one frame with its top-left corner at x, y, in pixels. Flag bit 0x1 mirrors x, 0x2
   * mirrors y and 0x4 rotates. A cached image is reused. Otherwise the frame is decoded only if it
   * overlaps the clip rectangle, and it is then either drawn directly or turned into an Image and
   * cached, depending on cacheImages.
   */
  final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
    if ((frameFlags == null) || (frameFlags[frame] == 0)) {
      int width = frameWidths[frame] & 0xFF;
      int height = frameHeights[frame] & 0xFF;
      if ((width > 0) && (height > 0)) {
        Image image = null;
        // currentPalette selects the cache row, so the same frame can have one image per palette.
        if ((imageCache != null) && (imageCache[currentPalette] != null)) {
          image = imageCache[currentPalette][frame];
        }
        if (image == null) {
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipRight = clipX + g.getClipWidth();
          int clipBottom = clipY + g.getClipHeight();
          // A frame wholly outside the clip is neither decoded nor cached.
          if ((x > clipRight) || (y > clipBottom) || (x + width < clipX) || (y + height < clipY))
            return;
          // With cacheImages true, decodePixels ignores the flags, and the cache holds the
          // unflipped frame.
          int[] pixels = decodePixels(frame, flags);
          if (pixels == null) {
            return;
          }
          if (!cacheImages)
          {
            // draw the pixels directly, clipped to the current clip rectangle
            int offset = 0;
            int scanLength = width;
            // Example: a frame starting 3 pixels left of the clip loses 3 columns of width, and
            // offset skips 3 pixels, because scanLength keeps the full row width.
            if (x < clipX) {
              width -= (clipX - x);
              offset += (clipX - x);
              x = clipX;
            }
            if (x + width > clipRight) {
              width = clipRight - x;
            }
            // Rows cut from the top move offset forward by whole rows of scanLength.
            if (y < clipY) {
              height -= (clipY - y);
              offset += (clipY - y) * scanLength;
              y = clipY;
            }
            if (y + height > clipBottom) {
              height = clipBottom - y;
            }

            // Any exception from drawRGB is swallowed, and the frame is then not drawn.
            try {
              g.drawRGB(pixels, offset, scanLength, x, y, width, height, hasAlpha);
            } catch (Exception e) {
            }
            return;
          }

          image = Image.createRGBImage(pixels, width, height, hasAlpha);

          if (imageCache == null) {
            imageCache = new Image[paletteCount][];
          }
          if (imageCache[currentPalette] == null) {
            imageCache[currentPalette] = new Image[frameCount];
          }
          imageCache[currentPalette][frame] = image;

          // once every palette has an image of this frame, its encoded pixels are dropped
          int allCached = 1;
          // A single-palette sheet, or skipCacheCheck being set, counts as fully cached after this
          // one image.
          if ((paletteCount > 1) && (!skipCacheCheck))
          {
            for (int palette = 0; palette < paletteCount; palette++) {
              if ((imageCache[palette] != null) && (imageCache[palette][frame] != null))
                continue;
              allCached = 0;
              break;
            }
          }
          if ((allCached != 0) && (parentIndex == -1))
          {
            // Offsets are read as 16-bit values. Example: with offsets 0, 100, 250 and 400 bytes,
            // dropping frame 1 removes 150 bytes, keeps 0..100, moves 250..400 down to 100 and
            // sets offset 2 to 100. clipY and clipX are reused from here on: the frame's first byte
            // and its byte count.
            clipY = pixelOffsets[frame] & 0xFFFF;
            if (frame < frameCount - 1)
              clipX = (pixelOffsets[(frame + 1)] & 0xFFFF) - clipY;
            else {
              clipX = pixelData.length - clipY;
            }
            int remaining = pixelData.length - clipX;
            // When this frame was the only data left, the whole buffer is released.
            if (remaining <= 0) {
              clearPixelData();
            } else
            {
              byte[] trimmed = new byte[pixelData.length - clipX];
              if (clipY > 0) {
                System.arraycopy(pixelData, 0, trimmed, 0, clipY);
              }
              // The tail after the frame is copied only when there is one. Offsets of earlier
              // frames stay valid, and later ones shift down below.
              if (clipY < remaining) {
                System.arraycopy(pixelData, clipY + clipX, trimmed, clipY, remaining - clipY);
              }
              pixelData = trimmed;
              for (int later = frame + 1; later < frameCount; later++) {
                pixelOffsets[later] -= clipX;
              }
            }
          }
        }
        int transform = 0;
        // Flags of 0 need no transform, so plain drawImage is used with anchor 0, which Graphics
        // treats as top-left.
        if (flags == 0)
        {
          g.drawImage(image, x, y, 0); return;
        }

        // Values are javax.microedition.lcdui.game.Sprite transform constants. 0x1 gives 2
        // (mirror), 0x2 gives 1 (mirror with a 180-degree turn, a vertical flip) and both give 3
        // (180 degrees). 0x4 alone gives 5 (90 degrees), 0x1 with 0x4 gives 7, 0x2 with 0x4 gives
        // 4, and all three give 6.
        if ((flags & 0x1) != 0) {
          if ((flags & 0x2) != 0) {
            if ((flags & 0x4) != 0)
              transform = 6;
            else
              transform = 3;
          } else if ((flags & 0x4) != 0) {
            transform = 7;
          } else
            transform = 2;
        } else if ((flags & 0x2) != 0) {
          if ((flags & 0x4) != 0)
            transform = 4;
          else
            transform = 1;
        } else if ((flags & 0x4) != 0) {
          transform = 5;
        }
        g.drawRegion(image, 0, 0, width, height, transform, x, y, 0);
      }
    }
  }

  /**
   * Decodes a frame's bytes from pixelData into the shared pixelBuffer as ARGB, using
   * palettes[currentPalette]. Returns null once pixelData is freed or the palette is null. Flags
   * are only applied when cacheImages is false.
   */
  private int[] decodePixels(int frame, int flags)
  {
    if ((pixelData == null) || (pixelOffsets == null)) return null;
    int width = frameWidths[frame] & 0xFF;
    int height = frameHeights[frame] & 0xFF;
    int[] pixels = pixelBuffer;
    int[] palette;
    if ((palette = palettes[currentPalette]) == null) return null;

    byte[] data = pixelData;
    int pos = pixelOffsets[frame];
    int out = 0;
    int count = width * height;

    int code = 0;

    if (codec == 25840)
    {
      while (out < count) {
        code = data[(pos++)] & 0xFF;
        int colour = palette[(code & codeMask)];
        for (int run = code >> codeShift; run-- >= 0; ) {
          pixels[(out++)] = colour;
        }
      }
    }
    else if (codec == 10225)
    {
      // The plain order is used whenever images are cached or no horizontal flip is asked for.
      if ((cacheImages) || ((flags & 0x1) != 1))
      {
        while (out < count)
        {
          // A byte above 127 starts a run: the count is the byte minus 128, and the next byte is
          // the palette index. A smaller byte is a single pixel's index. Example: 0x83 0x05 writes
          // three pixels of entry 5.
          if ((code = data[(pos++)] & 0xFF) > 127) {
            int colour = palette[(data[(pos++)] & 0xFF)];
            code -= 128;
            while (code-- > 0) pixels[(out++)] = colour;
          }
          else
          {
            pixels[(out++)] = palette[code];
          }
        }
      }
      else
      {
        // mirrored horizontally while decoding
        flags &= -2;
        // Same format, written right to left in each row. dst starts at the row's last column and
        // counts down; after a full row it jumps 2 * width forward, and the following decrement
        // lands it on the last column of the next row.
        int columnsLeft = width;
        int dst = width - 1;
        while (dst < count)
        {
          if ((code = data[(pos++)] & 0xFF) > 127) {
            int colour = palette[(data[(pos++)] & 0xFF)];
            code -= 128;
            while (code-- > 0) { pixels[dst] = colour;
              columnsLeft--; if (columnsLeft == 0) { columnsLeft = width; dst += (width << 1); }
              dst--;
            }
          } else {
            pixels[dst] = palette[code];
            columnsLeft--; if (columnsLeft == 0) { columnsLeft = width; dst += (width << 1); }
            dst--;
          }
        }
      }
    } else if (codec == 22258)
    {
      // A byte above 127 is followed by byte - 128 literal palette indices. A smaller byte repeats
      // the one index that follows it that many times. Example: 0x82 and two indices write two
      // pixels; 0x04 and one index write four.
      while (out < count) {
        if ((code = data[(pos++)] & 0xFF) > 127) {
          code -= 128;
          while (code-- > 0) pixels[(out++)] = palette[(data[(pos++)] & 0xFF)];
        }
        else
        {
          int colour = palette[(data[(pos++)] & 0xFF)];
          while (code-- > 0) { pixels[(out++)] = colour; }
        }
      }
    }
    else if (codec == 5632) {
      // two 4-bit palette indices per byte; flips are applied while decoding
      if ((!cacheImages) && ((flags & 0x1) != 0)) {
        // Both flips together are a 180-degree turn, so the bytes fill the buffer from the last
        // pixel backwards.
        if ((flags & 0x2) != 0) {
          int dst = count - 1;
          while (dst > 0) {
            pixels[(dst--)] = palette[(data[pos] >> 4 & 0xF)];
            pixels[(dst--)] = palette[(data[pos] & 0xF)];
            pos++;
          }
        } else {
          // Horizontal flip only: each row is filled from its last column to its first.
          int column = width - 1;
          int rowStart = 0;
          while (out < count) {
            pixels[(rowStart + column)] = palette[(data[pos] >> 4 & 0xF)];
            if (--column < 0) { column = width - 1; rowStart += width; }
            pixels[(rowStart + column)] = palette[(data[pos] & 0xF)];
            if (--column < 0) { column = width - 1; rowStart += width; }
            out += 2; pos++;
          }
        }
      } else if ((!cacheImages) && ((flags & 0x2) != 0)) {
        // Vertical flip only: each row is written left to right, starting with the bottom row.
        int column = 0;
        int rowStart = count - width;
        for (;;) { if (out >= count) break; pixels[(rowStart + column)] = palette[(data[pos] >> 4 & 0xF)];
          if (++column >= width) {
            column = 0;
            if ((rowStart -= width) < 0) break;
          }
          pixels[(rowStart + column)] = palette[(data[pos] & 0xF)];
          if (++column >= width) { column = 0; rowStart -= width; }
          out += 2; pos++;
        }
      } else {
        // Unflipped: high nibble first, then low nibble.
        for (;;) { if (out >= count) break; pixels[(out++)] = palette[(data[pos] >> 4 & 0xF)]; pixels[(out++)] = palette[(data[pos] & 0xF)]; pos++; }
      }
      // The flips are already done, so the in-place pass below must not repeat them.
      flags = 0;
    }
    else if (codec == 1024)
      while (out < count) {
        // Four 2-bit indices per byte, highest bits first.
        pixels[(out++)] = palette[(data[pos] >> 6 & 0x3)];

        pixels[(out++)] = palette[(data[pos] >> 4 & 0x3)];

        pixels[(out++)] = palette[(data[pos] >> 2 & 0x3)];

        pixels[(out++)] = palette[(data[pos] & 0x3)];

        pos++;
      }
    else if (codec == 512)
      while (out < count) {
        // Eight 1-bit indices per byte, highest bit first.
        pixels[(out++)] = palette[(data[pos] >> 7 & 0x1)];

        pixels[(out++)] = palette[(data[pos] >> 6 & 0x1)];

        pixels[(out++)] = palette[(data[pos] >> 5 & 0x1)];

        pixels[(out++)] = palette[(data[pos] >> 4 & 0x1)];

        pixels[(out++)] = palette[(data[pos] >> 3 & 0x1)];

        pixels[(out++)] = palette[(data[pos] >> 2 & 0x1)];

        pixels[(out++)] = palette[(data[pos] >> 1 & 0x1)];

        pixels[(out++)] = palette[(data[pos] & 0x1)];

        pos++;
      }
    else if (codec == 22018) {
      while (out < count) {
        // One palette index per byte.
        pixels[(out++)] = palette[(data[(pos++)] & 0xFF)];
      }
    }

    if (!cacheImages)
    {
      // remaining flips, done in place
      if ((flags & 0x1) != 0)
      {
        // Swaps column out with column mirror in every row, moving inwards; a middle column swaps
        // with itself.
        int mirror = width - 1;
        for (out = 0; mirror >= out; out++, mirror--) {
          for (int row = 0; row < count; row += width) {
            int swap = pixels[(row + out)];
            pixels[(row + out)] = pixels[(row + mirror)];
            pixels[(row + mirror)] = swap;
          }
        }
      }
      if ((flags & 0x2) != 0)
      {
        // Swaps whole rows from the top and bottom, moving inwards.
        int mirror = (height - 1) * width;
        for (out = 0; mirror >= out; out += width, mirror -= width) {
          for (int column = 0; column < width; column++) {
            int swap = pixels[(out + column)];
            pixels[(out + column)] = pixels[(mirror + column)];
            pixels[(mirror + column)] = swap;
          }
        }
      }
    }

    return pixels;
  }

  /**
   * Makes every 123 argument fall back to its resource id in stringArgIds.
   */
  static void clearStringArgs() {
    for (int i = 0; i < 6; i++)
      stringArgs[i] = null;
  }

  /**
   * Also rewinds the string cursor, so the next 123 code takes argument 0.
   */
  static void setStringArg(byte[] text, int arg) {
    stringArgs[arg] = text;
    textArgIndex = 0;
  }

  static void setStringId(int textId, int arg) {
    stringArgIds[arg] = textId;
    textArgIndex = 0;
  }

  static void resetArgs() {
    textArgIndex = 0;
    numArgIndex = 0;
  }

  /**
   * Writes the decimal digits of value into digitBuffer, zero-terminated, lowest digit first and
   * then reversed. Example: 407 writes 7, 0, 4 and a terminator at index 3, then swaps indexes 0
   * and 2 to give 407. A negative value writes no digits, leaving an empty text.
   */
  private static void formatNumber(int value)
  {
    digitBuffer[(digitBuffer.length - 1)] = 0;
    if (value == 0) {
      digitBuffer[0] = 48;
      digitBuffer[1] = 0;
      return;
    }

    int length = 0;
    while (value > 0) {
      digitBuffer[(length++)] = ((byte)(48 + value % 10));

      value /= 10;
    }
    digitBuffer[length] = 0;
    int half = length >> 1;
    for (int k = 0; k < half; k++) {
      length--; byte digit = digitBuffer[length];
      digitBuffer[length] = digitBuffer[k];
      digitBuffer[k] = digit;
    }
  }

  // Control codes: 123 inserts the next string argument, 125 the next number argument,
  // 1..9 and 11..16 select a palette, 18..20 hide or show the following text.
  final int measureText(byte[] text, int start, int length) {
    // Sums the pixel widths of length bytes from start, including argument texts, numbers and the
    // version string, each measured recursively. The argument cursors are saved and put back at
    // the end, so measuring does not use up arguments that a later drawText needs.
    int width = 0;
    int end = start + length;
    int savedTextArg = textArgIndex;
    int savedNumArg = numArgIndex;
    int hidden = 0;

    for (; start < end; start++) {
      int ch;
      // A negative byte starts a two-byte UTF-8 character, and both bytes are consumed.
      if ((ch = text[start]) < 0) {
        ch = decodeChar(text, start);
        start++;
      }
      if (ch == 123) {
        if (stringArgs[textArgIndex] != null)
          width += measureText(stringArgs[(textArgIndex++)]);
        else
          width += measureText(GameCanvas.getResource(stringArgIds[(textArgIndex++)]));
      }
      else if (ch == 18) {
        // Code 18 hides the following glyphs and spaces unless the selected slot's entry in
        // Actor.frameTable holds 0, and code 19 unless it holds 1. Arguments and numbers are
        // measured even while hidden.
        hidden = Actor.frameTable[GameCanvas.selectedSlot][1] != 0 ? 1 : 0;
      }
      else if (ch == 19) {
        hidden = Actor.frameTable[GameCanvas.selectedSlot][1] != 1 ? 1 : 0;
      }
      else if (ch == 20) {
        hidden = 0;
      }
      else if (ch == 125) {
        formatNumber(numArgs[(numArgIndex++)]);
        width += measureText(digitBuffer);
      }
      else if (ch == 94) {
        // The version text is measured with 2 extra pixels.
        width += textWidth(((MIDlet)GloftDGZ2.instance).getAppProperty("MIDlet-Version"));
        width += 2;
      }
      else if (ch == 96) {
        width += 7;
      }
      else if (((ch < 1) || (ch > 9)) && ((ch < 11) || (ch > 16))) {
        if ((ch >= 21) && (ch < 30)) {
          width += measureText(GameCanvas.slotLabels[GameCanvas.nameIndex]);
        }
        else if ((ch != 32) && (ch != 17)) {
          if (hidden == 0) {
            // A glyph's advance is its frame width, plus the x of the glyph's first part, plus
            // byte 1 of moduleData (the x of the sheet's first part), which is added after every
            // character.
            width += getCharWidth(ch) + moduleData[(moduleOffsets[getGlyphIndex(ch)] << 2) + 1] + moduleData[1];
          }
        }
        else if ((hidden == 0) && (start != end - 1)) {
          width += (frameWidths[0] & 0xFF);
        }
      }
    }
    textArgIndex = savedTextArg;
    numArgIndex = savedNumArg;
    return width;
  }

  final int textWidth(String text) {
    return measureText(text.getBytes());
  }

  final int measureText(byte[] text) {
    return measureText(text, 0, byteLength(text));
  }

  /**
   * Gives the length up to the first zero byte, but only when the last byte is zero; otherwise the
   * whole array. Example: {65, 66, 0, 0} gives 2, {65, 0, 66} gives 3, and an empty array gives 0.
   */
  static int byteLength(byte[] text) {
    int length = text.length;
    if (length <= 0) return 0;
    if (text[(length - 1)] == 0)
      for (length = 0; length < text.length; length++)
        if (text[length] == 0)
          break;
    return length;
  }

  /**
   * Splits text into lines no wider than maxWidth pixels, breaking only at spaces or newline
   * bytes, records them in lineBreaks and returns the line count. The byte at end is not measured,
   * but the last break is end, so that byte is drawn with the last line. A word wider than
   * maxWidth with no earlier space on its line is left unbroken.
   */
  final int wrapText(byte[] text, int start, int end, int maxWidth)
  {
    int lines = 0; int lineWidth = 0;

    int wordWidth = 0;

    int advance = 0;

    int lastSpace = -1;

    int savedTextArg = textArgIndex;
    int savedNumArg = numArgIndex;

    int hidden = 0;

    lineBreaks[0] = (start - 1);
    for (int pos = start; pos < end; pos++) {
      int ch;
      // Unlike measureText, multibyte characters are only decoded in the glyph branch below, after
      // the control-code tests.
      if ((ch = text[pos]) == 123) {
        if (stringArgs[textArgIndex] != null)
          advance = measureText(stringArgs[(textArgIndex++)]);
        else
          advance = measureText(GameCanvas.getResource(stringArgIds[(textArgIndex++)]));
      }
      else {
        // Hide codes and palette codes take no width and skip the width update.
        if (ch == 18) { hidden = Actor.frameTable[GameCanvas.selectedSlot][1] != 0 ? 1 : 0; continue; }
        if (ch == 19) { hidden = Actor.frameTable[GameCanvas.selectedSlot][1] != 1 ? 1 : 0; continue; }
        if (ch == 20) { hidden = 0; continue; }
        if (ch == 125) {
          formatNumber(numArgs[(numArgIndex++)]);
          advance = measureText(digitBuffer);
        } else if (ch == 94) {
          advance = textWidth(((MIDlet)GloftDGZ2.instance).getAppProperty("MIDlet-Version"));
        } else if (ch == 96) {
          advance = 7;
        } else if ((ch >= 21) && (ch < 30)) {
          advance = measureText(GameCanvas.slotLabels[GameCanvas.nameIndex]);
        } else if ((ch != 32) && (ch != 17)) {
          if (((ch >= 1) && (ch <= 9)) || ((ch >= 11) && (ch <= 16))) {
            continue;
          }
          // A visible newline ends the line at once; a hidden one is ignored.
          if (ch == 10) {
            if (hidden == 0) {
              wordWidth = 0; lines++; lineBreaks[lines] = pos; lineWidth = 0; lastSpace = -1;
              continue;
            }
          } else if (hidden == 0) {
            if ((ch = text[pos]) < 0) {
              ch = decodeChar(text, pos);
              pos++;
            }
            int charWidth = getCharWidth(ch);
            int glyph = getGlyphIndex(ch);
            advance = charWidth + moduleData[(moduleOffsets[glyph] << 2) + 1];
          }
        } else if (hidden == 0) {
          advance = frameWidths[0] & 0xFF;
        }
      }
      if (hidden == 0) {
        // Every visible item gets the letter spacing from moduleData byte 1, spaces included.
        advance += moduleData[1];
        // wordWidth is the width since the last space, and lineWidth the width of the current line.
        wordWidth += advance;
        lineWidth += advance;
        if (ch == 32) {
          lastSpace = pos;
          wordWidth = 0;
        }
        // line too wide: break at the last space
        if ((lineWidth > maxWidth) && (lastSpace != -1)) {
          // Example: advances of 8 and maxWidth 30 with "ab cd". a and b reach 16, and the space
          // reaches 24 and is recorded. c makes 32, so the line breaks at the space and the new
          // line starts with width 8.
          lines++;
          lineBreaks[lines] = lastSpace;
          lineWidth = wordWidth;
          lastSpace = -1;
        }
      }
    }

    textArgIndex = savedTextArg;
    numArgIndex = savedNumArg;

    // The final line ends at end, and the returned count includes it.
    lines++;
    lineBreaks[lines] = end; return lines;
  }

  /**
   * Returns a character's frame width in pixels. Space and code 17 use frame 0, and a newline or a
   * glyph frame index of -1 gives 0.
   */
  final int getCharWidth(int ch) {
    if ((ch == 32) || (ch == 17))
      ch = frameWidths[0] & 0xFF;
    else if (ch == 10) {
      ch = 0;
    } else {
      int glyph = getGlyphIndex(ch);
      if (glyph == -1) {
        ch = 0;
      } else {
        ch = frameWidths[glyph];
      }
    }
    return ch;
  }

  /**
   * Codes below 0 or past the end of charMap fall back to the space's entry.
   */
  final int getGlyphIndex(int ch) {
    if ((ch < 0) || (ch >= charMap.length)) {
      ch = 32;
    }
    int module = charMap[ch] & 0xFF;
    // The frame index is byte 0 of the glyph's first part, read unsigned; 0xFF stays −1, which
    // getCharWidth treats as width 0.
    byte glyphFrame = moduleData[(moduleOffsets[module] << 2)];
    return glyphFrame == -1 ? -1 : glyphFrame & 0xFF;
  }

  /**
   * Lays out text as drawWrapped does, wrapping at maxWidth or, when maxWidth is 0 or less, only
   * at newlines. Returns how many lines drawWrapped would draw from firstLine with at most
   * maxLines, where 0 or less means all.
   */
  final int countLines(byte[] text, int maxWidth, int firstLine, int maxLines) {
    int length = byteLength(text);
    int lineCount;
    // The last byte's index is passed as end; see wrapText.
    if (maxWidth > 0)
      lineCount = wrapText(text, 0, length - 1, maxWidth);
    else {
      lineCount = findSplits(text, 0, length - 1, '\n');
    }
    int endLine;
    if (maxLines <= 0)
      endLine = lineCount;
    else {
      endLine = firstLine + maxLines;
    }
    if (endLine > lineCount)
      endLine = lineCount;
    int lineStart = lineBreaks[firstLine];
    lineStart++;
    // A first line made of a single newline byte is skipped and not counted.
    if ((lineBreaks[(firstLine + 1)] - lineBreaks[firstLine] == 1) && (lineStart < text.length) && (text[lineStart] == 10)) {
      firstLine++;
    }

    return endLine - firstLine;
  }

  /**
   * Draws wrapped text at x, y with Graphics anchor bits and returns the number of lines drawn.
   * Palette codes in the text may change currentPalette while drawing; it is restored at the end.
   */
  final int drawWrapped(Graphics g, byte[] text, int x, int y, int anchor, int maxWidth, int firstLine, int maxLines) {
    // Byte 2 of moduleData, the y of the first part, lifts all text by that many pixels; drawBytes
    // and drawChar do the same.
    int lineY = y - moduleData[2];
    int length = byteLength(text);
    int lineCount;
    if (maxWidth > 0)
      lineCount = wrapText(text, 0, length - 1, maxWidth);
    else {
      lineCount = findSplits(text, 0, length - 1, '\n');
    }
    int endLine;
    if (maxLines <= 0)
      endLine = lineCount;
    else {
      endLine = firstLine + maxLines;
    }
    if (endLine > lineCount)
      endLine = lineCount;
    int lineStart = lineBreaks[firstLine];
    lineStart++;
    if ((lineBreaks[(firstLine + 1)] - lineBreaks[firstLine] == 1) && (lineStart < text.length) && (text[lineStart] == 10)) {
      firstLine++;
    }

    int shownLines = endLine - firstLine;
    int lineHeight = lineGap + (frameHeights[0] & 0xFF);
    // Bit 0x20 is BOTTOM and 0x2 is VCENTER. Example: 3 lines of height 10 with lineGap 1 give
    // lineHeight 11, so BOTTOM lifts the block 33 pixels and VCENTER lifts it (33 - 1) >> 1 = 16.
    if ((anchor & 0x20) != 0) {
      lineY -= lineHeight * shownLines;
    }
    else if ((anchor & 0x2) != 0) {
      lineY -= (lineHeight * shownLines - lineGap >> 1);
    }

    // -35 clears BOTTOM and VCENTER and 16 sets TOP, so each line keeps only the caller's
    // horizontal alignment.
    int lineAnchor = anchor & -35 | 16;
    int savedPalette = currentPalette;
    for (int line = firstLine; line < endLine; line++)
    {
      // Each line's range includes its trailing break byte. A newline has width 0 and a space only
      // adds width, so neither shows.
      drawText(g, text, x, lineY, lineAnchor, lineBreaks[line] + 1, lineBreaks[(line + 1)] - lineBreaks[line]);

      lineY += lineHeight;
    }

    currentPalette = savedPalette;
    return shownLines;
  }

  // Decodes a two-byte UTF-8 sequence
  private static int decodeChar(byte[] text, int pos)
  {
    // Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
    return (text[pos] & 0x1F) << 6 | text[(pos + 1)] & 0x3F;
  }

  /**
   * Draws length bytes from start with their glyph modules and returns the width advanced in
   * pixels. Anchor bit 0x8 (RIGHT) shifts left by the measured width and 0x1 (HCENTER) by half of
   * it, rounded up. Bit 0x20 (BOTTOM) shifts up by frame 0's height and 0x2 (VCENTER) by half.
   * Arguments, numbers, the version string and slot labels are drawn by recursive calls with
   * anchor 0 at the current x.
   */
  final int drawText(Graphics g, byte[] text, int x, int y, int anchor, int start, int length)
  {
    int end = start + length;
    int drawX = x;
    int drawY = y; int hidden = 0;

    if ((anchor & 0x9) != 0) {
      int width = measureText(text, start, length);
      if ((anchor & 0x8) != 0)
        drawX -= width;
      else {
        drawX -= (width + 1 >> 1);
      }
    }
    if ((anchor & 0x22) != 0) {
      int height = frameHeights[0];
      if ((anchor & 0x20) != 0)
        drawY -= height;
      else {
        drawY -= (height >> 1);
      }
    }

    // apply palette switches that precede the drawn range
    int pos = 0;
    // Scanning from byte 0 lets a wrapped line that starts after a palette code still use that
    // colour. Codes 1..9 give palettes 0..8 and 11..16 give 9..14, skipping 10, the newline.
    while (pos < start) {
      int code = text[pos];
      if (((code >= 1) && (code <= 9)) || ((code >= 11) && (code <= 16)))
        currentPalette = (code - (code <= 9 ? 1 : 2));
      pos++;
    }
    for (; start < end; start++) {
      int ch = text[start];
      if (ch < 0) {
        ch = decodeChar(text, start);
        start++;
      }
      if (ch == 123) {
        byte[] arg;
        if (stringArgs[textArgIndex] != null)
          arg = stringArgs[(textArgIndex++)];
        else {
          arg = GameCanvas.getResource(stringArgIds[(textArgIndex++)]);
        }
        int savedPalette = currentPalette;
        // An argument that is one of the slot name texts is drawn in palette 5, as are codes
        // 21..29.
        for (int i = 0; i < GameCanvas.slotLabels.length; i++) {
          if (GameCanvas.slotLabels[i] != arg)
            continue;
          currentPalette = 5;
          break;
        }
        drawX += drawText(g, arg, drawX, drawY, 0, 0, byteLength(arg));
        currentPalette = savedPalette;
      } else if (ch == 18) {
        // Hiding only affects glyphs and spaces; arguments, numbers and icons are still drawn.
        hidden = Actor.frameTable[GameCanvas.selectedSlot][1] != 0 ? 1 : 0;
      } else if (ch == 19) {
        hidden = Actor.frameTable[GameCanvas.selectedSlot][1] != 1 ? 1 : 0;
      } else if (ch == 20) {
        hidden = 0;
      } else if (ch == 125) {
        formatNumber(numArgs[(numArgIndex++)]);
        drawX += drawText(g, digitBuffer, drawX, drawY, 0, 0, byteLength(digitBuffer));
      } else if (ch == 94) {
        byte[] arg = ((MIDlet)GloftDGZ2.instance).getAppProperty("MIDlet-Version").getBytes();
        drawX += drawText(g, arg, drawX, drawY, 0, 0, byteLength(arg));
      } else if (ch == 96) {
        // Code 96 draws module 25 of sprite sheet 40 as an inline icon 7 pixels wide.
        GameCanvas.spriteSheets[40].paintModule(g, 25, drawX, drawY, 0, 0, 0);
        drawX += 7;
      } else if (((ch >= 1) && (ch <= 9)) || ((ch >= 11) && (ch <= 16))) {
        currentPalette = (ch - (ch <= 9 ? 1 : 2));
      } else if ((ch >= 21) && (ch < 30)) {
        byte[] arg = GameCanvas.slotLabels[GameCanvas.nameIndex];
        int savedPalette = currentPalette;
        currentPalette = 5;
        int width = drawText(g, arg, drawX, drawY, 0, 0, byteLength(arg));

        currentPalette = savedPalette;
        drawX += width;
      } else if ((ch != 32) && (ch != 17)) {
        int charWidth;
        // A glyph of width 0 is neither drawn nor advanced past. A code past charMap draws the
        // space's entry, as getGlyphIndex measures it.
        if ((hidden == 0) && ((charWidth = getCharWidth(ch)) > 0)) {
          paintModule(g, charMap[ch >= charMap.length ? 32 : ch] & 0xFF, drawX, drawY, 0, 0, 0);
          int glyph = getGlyphIndex(ch);
          // The same advance as in measureText, so measured and drawn widths agree.
          drawX += charWidth + moduleData[1] + moduleData[(moduleOffsets[glyph] << 2) + 1];
        }
      } else if (hidden == 0) {
        drawX += (frameWidths[0] & 0xFF);
      }
    }
    return drawX - x;
  }

  /**
   * Draws one character's glyph module at x, y after the baseline lift. Only the vertical anchor
   * bits are applied, and ch must lie within charMap. Returns x unchanged.
   */
  final int drawChar(Graphics g, char ch, int x, int y, int anchor) {
    y -= moduleData[2];
    if ((anchor & 0x22) != 0) {
      int height = frameHeights[0];
      if ((anchor & 0x20) != 0)
        y -= height;
      else
        y -= (height >> 1);
    }
    paintModule(g, charMap[ch] & 0xFF, x, y, 0, 0, 0);
    return x;
  }

  final int drawString(Graphics g, String text, int x, int y, int anchor) {
    // Converts the text with GameCanvas.toBytes and draws it through drawBytes.
    return drawBytes(g, GameCanvas.toBytes(text), x, y, anchor);
  }

  /**
   * Draws a whole array on one line, stopping at a zero terminator as byteLength allows; palette
   * codes in it do not outlast the call.
   */
  final int drawBytes(Graphics g, byte[] text, int x, int y, int anchor) {
    y -= moduleData[2];
    int savedPalette = currentPalette;
    int width = drawText(g, text, x, y, anchor, 0, byteLength(text));

    currentPalette = savedPalette;
    return width;
  }

  /**
   * Splits only at separator bytes, writing lineBreaks in the same layout as wrapText and
   * returning the line count. As in wrapText, the byte at end is not tested and only serves as the
   * last break.
   */
  private static int findSplits(byte[] text, int start, int end, char separator)
  {
    int lines = 0;
    int pos = start;
    lineBreaks[lines] = (start - 1);
    while (pos < end) {
      if (text[pos] == separator) {
        lines++;
        lineBreaks[lines] = pos;
      }
      pos++;
    }
    lineBreaks[(++lines)] = end;
    return lines;
  }
}
