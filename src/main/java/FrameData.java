import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class FrameData {
  /**
   * Shared output buffer of decodePixels, so a frame must have at most 6144 pixels (for example 96
   * × 64). Every decode overwrites it.
   */
  static int[] pixelBuffer = new int[6144];
  int parentIndex = -1;
  int frameCount;
  byte[] frameWidths;
  byte[] frameHeights;
  byte[] frameFlags;
  byte[] moduleCounts;
  short[] moduleOffsets;
  byte[] anchors;
  byte[] altAnchors;
  byte[] moduleData;
  byte[] frameTypes;
  short[] frameRecordStart;
  byte[] records;
  int[][] palettes;
  int paletteCount;
  int currentPalette;
  boolean hasAlpha;
  short codec;
  int codeMask;
  int codeShift;
  byte[] pixelData;
  int[] pixelOffsets;
  Image[][] imageCache;
  boolean cacheImages = true;
  boolean skipCacheCheck = false;
  byte[] charMap;
  int lineGap = 1;
  static int[] lineBreaks = new int[20];
  static int numArgIndex;
  static int textArgIndex;
  static byte[] digitBuffer = new byte[10];
  static int[] numArgs = new int[6];
  static byte[][] stringArgs = new byte[6][];
  static int[] stringArgIds = new int[6];

  final int[] getModuleOffset(int anim, int animFrame, int flags) {
    // Records are 5 bytes. Byte 0 plus the top two bits of byte 4 form a 10-bit module index (0 to
    // 1023). Bytes 2 and 3 are signed x and y offsets, byte 1 is what getModuleAttr returns, and
    // the low 4 bits of byte 4 are transform flags.
    int recordPos = (frameRecordStart[anim] + animFrame) * 5;
    int module = (records[recordPos] & 0xFF) | ((records[(recordPos + 4)] & 0xC0) << 2);
    // Returns the position of the module's last part.
    return getModulePosition2(anim, animFrame, (moduleCounts[module] & 0xFF) - 1);
  }

  final int[] getModulePosition2(int anim, int animFrame, int part) {
    int recordPos = (frameRecordStart[anim] + animFrame) * 5;
    int module = (records[recordPos] & 0xFF) | ((records[(recordPos + 4)] & 0xC0) << 2);
    byte recordFlags = records[(recordPos + 4)];
    if ((moduleCounts[module] & 0xFF) <= part)
      System.out.println("ERROR: getModulePosition(), Invalid module id !");
    // The + binds before <<, so this is (first part + part) × 4, and each part takes 4 bytes of
    // moduleData.
    int partPos = (moduleOffsets[module] + part << 2);
    int[] offset = new int[2];
    if ((recordFlags & 0x1) != 0) {
      // Offsets are negated for flipped records.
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

  final void load(byte[] data, int pos) {
    // Any exception, such as reading past the end of a short buffer, ends loading silently and
    // leaves the fields read so far.
    try {
      int partCount = 0;
      int moduleCount = 0;
      int count = 0;
      // The header skips 2 bytes, then reads 4 flag bytes little-endian (0x1000 and 0x2000 are
      // used below) and a 16-bit frame count.
      pos++;
      pos++;
      int flags = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8) + ((data[(pos++)] & 0xFF) << 16) + ((data[(pos++)] & 0xFF) << 24);
      frameCount = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8);
      if (frameCount > 0) {
        frameWidths = new byte[frameCount];
        frameHeights = new byte[frameCount];
        frameFlags = new byte[frameCount];
        int noneFlagged = 1;
        int frame = 0;
        while (frame < frameCount) {
          // A 255 or 254 marker is followed by 4 skipped bytes and flags the frame. drawPart and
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
          frameWidths[frame] = data[(pos++)];
          frameHeights[frame] = data[(pos++)];
          frame++;
        }
        // With no flagged frame the array is dropped, so later code skips the per-frame check.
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
        moduleCounts = new byte[moduleCount];
        moduleOffsets = new short[moduleCount];
        for (int module = 0; module < moduleCount; module++) {
          moduleCounts[module] = data[(pos++)];
          // Module entries are 4 bytes: the part count, one skipped byte, then a 16-bit first-part
          // index.
          pos++;
          moduleOffsets[module] = ((short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)));
        }
        // Anchors are 4 bytes per module: signed x and y, then unsigned width and height.
        if ((flags & 0x1000) == 0) {
          int size = moduleCount << 2;
          anchors = new byte[size];
          for (int i = 0; i < size; i++) {
            anchors[i] = data[(pos++)];
          }
        }
        if ((flags & 0x2000) != 0) {
          int size = moduleCount << 2;
          altAnchors = new byte[size];
          for (int i = 0; i < size; i++) {
            altAnchors[i] = data[(pos++)];
          }
        }
      }
      if ((count = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
        records = new byte[count * 5];
        System.arraycopy(data, pos, records, 0, records.length);
        pos += records.length;
      }
      if ((count = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
        frameTypes = new byte[count];
        frameRecordStart = new short[count];
        for (int anim = 0; anim < count; anim++) {
          frameTypes[anim] = data[(pos++)];
          pos++;
          frameRecordStart[anim] = ((short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)));
        }
      }
      // Sprites without frames stop here with no palettes or pixel data.
      if (frameCount <= 0)
        return;
      int paletteFormat = (short)((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));
      paletteCount = (data[(pos++)] & 0xFF);
      int colourCount = (data[(pos++)] & 0xFF);
      // A colour count byte of 0 means 256.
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
            if ((colour & 0x8000) != 32768) {
              alpha = 0;
              hasAlpha = true;
            }
            // Example: 0xFFFF gives 0xFFF8F8F8. Entries without the top bit become fully
            // transparent and set hasAlpha, which createRGBImage and drawRGB then honour.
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
        pixelOffsets = new int[frameCount];
        int total = 0;
        i = pos;
        // The first pass only sums the 16-bit length prefixes, so all frames fit in one array. The
        // second pass copies them.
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

  final void clearPixelData() {
    pixelData = null;
    pixelOffsets = null;
  }

  final void buildImages(int palette, int firstFrame, int lastFrame, int sourcePalette) {
    if (frameCount == 0)
      return;
    // A last frame of -1 means the final frame.
    if (lastFrame == -1)
      lastFrame = frameCount - 1;
    if (imageCache == null) {
      imageCache = new Image[paletteCount][];
    }
    if (imageCache[palette] == null) {
      imageCache[palette] = new Image[frameCount];
    }
    int frame;
    // A non-negative source palette shares that palette's images without decoding.
    if (sourcePalette >= 0) {
      for (frame = firstFrame; frame <= lastFrame; frame++) {
        imageCache[palette][frame] = imageCache[sourcePalette][frame];
      }
    } else {
      // decodePixels reads palettes[currentPalette], so the palette is switched for the loop and
      // restored afterwards.
      int savedPalette = currentPalette;
      currentPalette = palette;
      for (frame = firstFrame; frame <= lastFrame; frame++) {
        if (frameFlags != null) {
          if (frameFlags[frame] != 0)
            continue;
        }
        // With cacheImages off, frames are decoded again even when an image already exists.
        if ((!cacheImages) || (imageCache[palette][frame] == null)) {
          int width = frameWidths[frame] & 0xFF;
          int height = frameHeights[frame] & 0xFF;
          if ((width > 0) && (height > 0)) {
            int[] pixels = decodePixels(frame, 0);
            if (pixels != null)
              imageCache[palette][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
          }
        }
      }
      currentPalette = savedPalette;
    }
  }

  final void clearAllImages() {
    int palette;
    if (parentIndex == -1) {
      for (palette = 0; palette < paletteCount; palette++) {
        clearPaletteImages(palette);
      }
    } else {
      // A sprite drawing through a parent clears the parent's images too.
      for (palette = 0; palette < AnimatedSprite.spareFrames[parentIndex].paletteCount; palette++) {
        AnimatedSprite.spareFrames[parentIndex].clearPaletteImages(palette);
      }
    }
    imageCache = (Image[][])null;
  }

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

  final int getModuleAttr(int anim, int animFrame) {
    return records[(((frameRecordStart[anim] + animFrame) * 5) + 1)] & 0xFF;
  }

  final int getFrameType(int anim) {
    return frameTypes[anim] & 0xFF;
  }

  final void getFrameBounds(int[] bounds, int anim, int animFrame, int x, int y, int flags, int offsetX, int offsetY, boolean useFirstAnchor) {
    int recordPos = (frameRecordStart[anim] + animFrame) * 5;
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
    // Gives the bounds of one frame record, with the record offset and flags applied.
    getModuleBounds(bounds, module, x, y, flags ^ records[(recordPos + 4)] & 0xF, dx, dy, useFirstAnchor);
  }

  final void getModuleBounds(int[] bounds, int module, int x, int y, int flags, int offsetX, int offsetY, boolean useFirstAnchor) {
    int i;
    if (anchors != null) {
      // Results are in 1/256 pixel, as left, top, right, bottom. With anchor x −4, width 8 and no
      // flip, the box spans 4 pixels each side of the origin. useFirstAnchor selects the first
      // anchor entry.
      i = module << 2;
      if (useFirstAnchor) {
        i = 0;
      }
      byte boxX = anchors[(i++)];
      byte boxY = anchors[(i++)];
      int boxWidth = anchors[(i++)] & 0xFF;
      int boxHeight = anchors[i] & 0xFF;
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
      int boxX;
      int boxY;
      int boxWidth;
      int boxHeight;
      if (useFirstAnchor) {
        boxX = altAnchors[0];
        boxY = altAnchors[1];
        boxWidth = altAnchors[2] & 0xFF;
        boxHeight = altAnchors[3] & 0xFF;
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
        // The union starts as an empty box at 0,0, so it always contains the module origin.
        i = moduleCounts[module] & 0xFF;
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

  private void getPartBounds(int[] bounds, int module, int part, int flags, int offsetX, int offsetY) {
    int partPos = (moduleOffsets[module] + part << 2);
    int partFlags = moduleData[(partPos + 3)] & 0xFF;
    int index = (moduleData[partPos] & 0xFF) | ((partFlags & 0xC0) << 2);
    int partX = moduleData[(partPos + 1)] << 8;
    int partY = moduleData[(partPos + 2)] << 8;
    // A nested module is measured at origin 0 and then shifted by the part's offset.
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
    bounds[2] = (partX + ((frameWidths[index] & 0xFF) << 8));
    bounds[3] = (partY + ((frameHeights[index] & 0xFF) << 8));
  }

  final void setBounds(int[] bounds, int frame, int x, int y) {
    bounds[0] = x;
    bounds[1] = y;
    bounds[2] = (x + ((frameWidths[frame] & 0xFF) << 8));
    // The frame size is scaled to the same 1/256 pixel units as the position.
    bounds[3] = (y + ((frameHeights[frame] & 0xFF) << 8));
  }

  final void paintModules(Graphics g, int anim, int animFrame, int x, int y, int flags, int offsetX, int offsetY) {
    int recordPos = (frameRecordStart[anim] + animFrame) * 5;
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
    paintPiece(g, module, x - dx, y - dy, flags ^ records[(recordPos + 4)] & 0xF, dx, dy);
  }

  final void paintFrameFrom(Graphics g, int anim, int animFrame, int x, int y, int flags, int offsetX, int offsetY, int parent) {
    // parentIndex stays set after this call, so later paintModules and clearAllImages calls on
    // this sprite also go through that sprite.
    parentIndex = parent;
    int recordPos = (frameRecordStart[anim] + animFrame) * 5;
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
    paintPiece(g, module, x - dx, y - dy, flags ^ records[(recordPos + 4)] & 0xF, dx, dy);
  }

  final void paintPiece(Graphics g, int module, int x, int y, int flags, int offsetX, int offsetY) {
    int partCount = moduleCounts[module] & 0xFF;
    for (int part = 0; part < partCount; part++)
      paintModule(g, module, part, x, y, flags, offsetX, offsetY);
  }

  private void paintModule(Graphics g, int module, int part, int x, int y, int flags, int offsetX, int offsetY) {
    int partPos = (moduleOffsets[module] + part << 2);
    // Parts are 4 bytes. Byte 0 plus the top two bits of byte 3 give an index, and bytes 1 and 2
    // are signed x and y offsets. Bit 0x10 of byte 3 makes the index a nested module instead of a
    // frame, and its low 4 bits are transform flags.
    int partFlags = moduleData[(partPos + 3)] & 0xFF;
    int index = (moduleData[partPos] & 0xFF) | ((partFlags & 0xC0) << 2);
    int partX;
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
      // Flags combine by XOR, so a flipped part inside a flipped record is drawn unflipped.
      paintPiece(g, index, partX, partY, flags ^ partFlags & 0xF, offsetX, offsetY);
      return;
    }

    // A mirrored frame is moved left by its own width so it covers the mirror of its unflipped
    // span. With offset 10 and width 6, it covers x+10..x+16 unflipped and x-16..x-10 flipped.
    if ((flags & 0x1) != 0) {
      partX -= (frameWidths[index] & 0xFF);
    }

    if ((flags & 0x2) != 0) {
      partY -= (frameHeights[index] & 0xFF);
    }
    if (parentIndex == -1) {
      drawPart(g, index, partX, partY, flags ^ partFlags & 0xF);
      return;
    }

    // The frame is drawn from the parent sprite's data in this sprite's palette, and the parent's
    // currentPalette stays changed afterwards.
    AnimatedSprite.spareFrames[parentIndex].currentPalette = currentPalette;
    AnimatedSprite.spareFrames[parentIndex].drawPart(g, index, partX, partY, flags ^ partFlags & 0xF);
  }

  final void drawPart(Graphics g, int frame, int x, int y, int flags) {
    if ((frameFlags == null) || (frameFlags[frame] == 0)) {
      int width = frameWidths[frame] & 0xFF;
      int height = frameHeights[frame] & 0xFF;
      if ((width > 0) && (height > 0)) {
        Image image = null;
        if ((imageCache != null) && (imageCache[currentPalette] != null)) {
          image = imageCache[currentPalette][frame];
        }
        if (image == null) {
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipRight = clipX + g.getClipWidth();
          int clipBottom = clipY + g.getClipHeight();
          // Frames entirely outside the clip are neither decoded nor cached.
          if ((x > clipRight) || (y > clipBottom) || (x + width < clipX) || (y + height < clipY))
            return;
          int[] pixels = decodePixels(frame, flags);
          if (pixels == null) {
            return;
          }
          // Without caching, flips are baked into the pixels by decodePixels, and drawRGB draws
          // the clipped part directly.
          if (!cacheImages)
          {
            // draw the pixels directly, clipped to the current clip rectangle
            int offset = 0;
            // Example: a frame 20 wide at x = −5 with clip x 0 draws 15 columns, starting 5 pixels
            // into each row, with scanlength still 20.
            int scanLength = width;
            if (x < clipX) {
              width -= (clipX - x);
              offset += (clipX - x);
              x = clipX;
            }
            if (x + width > clipRight) {
              width = clipRight - x;
            }
            if (y < clipY) {
              height -= (clipY - y);
              offset += (clipY - y) * scanLength;
              y = clipY;
            }
            if (y + height > clipBottom) {
              height = clipBottom - y;
            }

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
          // With one palette or skipCacheCheck set, a single cached image is enough to drop the
          // pixels.
          if ((paletteCount > 1) && (!skipCacheCheck))
          {
            for (int palette = 0; palette < paletteCount; palette++) {
              if ((imageCache[palette] != null) && (imageCache[palette][frame] != null))
                continue;
              allCached = 0;
              break;
            }
          }
          // Only a sprite drawing its own frames trims its pixel data.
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
            // If this frame held all remaining bytes, both arrays are released and decodePixels
            // returns null from then on.
            if (remaining <= 0) {
              clearPixelData();
            } else
            {
              byte[] trimmed = new byte[pixelData.length - clipX];
              if (clipY > 0) {
                System.arraycopy(pixelData, 0, trimmed, 0, clipY);
              }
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
        if (flags == 0)
        {
          g.drawImage(image, x, y, 0); return;
        }

        // Flag bits map to Sprite transform values. Bit 1 gives 2 (TRANS_MIRROR), bit 2 gives 1
        // (TRANS_MIRROR_ROT180, a vertical flip), bit 4 gives 5 (TRANS_ROT90) and 1|2 gives 3
        // (TRANS_ROT180).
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

  private int[] decodePixels(int frame, int flags)
  {
    if ((pixelData == null) || (pixelOffsets == null)) return null;
    int width = frameWidths[frame] & 0xFF;
    int height = frameHeights[frame] & 0xFF;
    // The array returned is this shared buffer, so callers must use it before the next decode.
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
        // The low bits pick the colour and the high bits give the repeat count, which is drawn
        // count + 1 times. With 16 colours, byte 0x35 writes colour 5 four times.
        for (int run = code >> codeShift; run-- >= 0; ) {
          pixels[(out++)] = colour;
        }
      }
    }
    else if (codec == 10225)
    {
      // When images are cached, pixels are decoded unflipped and drawRegion applies the transform.
      if ((cacheImages) || ((flags & 0x1) != 1))
      {
        while (out < count)
        {
          // A byte above 127 is a run: 0x83 then 0x05 gives three pixels of colour 5. Lower bytes
          // are single palette indices.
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
      while (out < count) {
        // This is the opposite of the run format above: a byte above 127 starts (byte − 128)
        // literal indices, and a lower byte repeats the next index that many times.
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
        if ((flags & 0x2) != 0) {
          // Filling from the last pixel backwards gives both flips at once.
          int dst = count - 1;
          while (dst > 0) {
            pixels[(dst--)] = palette[(data[pos] >> 4 & 0xF)];
            pixels[(dst--)] = palette[(data[pos] & 0xF)];
            pos++;
          }
        } else {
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
        for (;;) { if (out >= count) break; pixels[(out++)] = palette[(data[pos] >> 4 & 0xF)]; pixels[(out++)] = palette[(data[pos] & 0xF)]; pos++; }
      }
      // Flips were applied while unpacking, so the in-place pass below must not repeat them.
      flags = 0;
    }
    else if (codec == 1024)
      while (out < count) {
        // Four 2-bit indices per byte, high bits first. The codec below packs eight 1-bit indices
        // the same way.
        pixels[(out++)] = palette[(data[pos] >> 6 & 0x3)];

        pixels[(out++)] = palette[(data[pos] >> 4 & 0x3)];

        pixels[(out++)] = palette[(data[pos] >> 2 & 0x3)];

        pixels[(out++)] = palette[(data[pos] & 0x3)];

        pos++;
      }
    else if (codec == 512)
      while (out < count) {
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
        pixels[(out++)] = palette[(data[(pos++)] & 0xFF)];
      }
    }

    // Cached images stay unflipped because drawRegion flips them, so only uncached pixels are
    // flipped here.
    if (!cacheImages)
    {
      // remaining flips, done in place
      if ((flags & 0x1) != 0)
      {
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

  static void clearStringArgs() {
    for (int i = 0; i < 6; i++)
      stringArgs[i] = null;
  }

  static void setStringArg(byte[] paramArrayOfByte, int paramInt) {
    // A string argument takes priority over a text id in the same slot until clearStringArgs runs.
    stringArgs[paramInt] = paramArrayOfByte;
    textArgIndex = 0;
  }

  static void setStringId(int paramInt1, int paramInt2) {
    stringArgIds[paramInt2] = paramInt1;
    textArgIndex = 0;
  }

  static void resetArgs() {
    // drawText consumes arguments, so drawing the same text again needs this reset first.
    textArgIndex = 0;
    numArgIndex = 0;
  }

  private static void formatNumber(int paramInt)
  {
    digitBuffer[(digitBuffer.length - 1)] = 0;
    // Negative values produce an empty string.
    if (paramInt == 0) {
      digitBuffer[0] = 48;
      digitBuffer[1] = 0;
      return;
    }

    // Digits are written lowest first and then reversed: 305 becomes "503", then "305", followed
    // by a 0 terminator.
    int i = 0;
    while (paramInt > 0) {
      digitBuffer[(i++)] = ((byte)(48 + paramInt % 10));

      paramInt /= 10;
    }
    digitBuffer[i] = 0;
    int j = i >> 1;
    for (int k = 0; k < j; k++) {
      i--; byte b = digitBuffer[i];
      digitBuffer[i] = digitBuffer[k];
      digitBuffer[k] = b;
    }
  }

  // Control codes: 123 inserts the next string argument, 125 the next number argument,
  // 1..9 and 11..16 select a palette, 18..20 hide or show the following text.
  final int measureText(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    int i = 0;
    int j = paramInt1 + paramInt2;
    // Argument indices are restored on return, so measuring never uses up arguments that drawText
    // will consume.
    int k = textArgIndex;
    int m = numArgIndex;
    int n = 0;

    for (; paramInt1 < j; paramInt1++) {
      int i1;
      // A negative byte starts a two-byte UTF-8 character, so its continuation byte is skipped.
      if ((i1 = paramArrayOfByte[paramInt1]) < 0) {
        i1 = decodeChar(paramArrayOfByte, paramInt1);
        paramInt1++;
      }
      if (i1 == 123) {
        if (stringArgs[textArgIndex] != null)
          i += measureText(stringArgs[(textArgIndex++)]);
        else
          i += measureText(GameCanvas.getResource(stringArgIds[(textArgIndex++)]));
      }
      else if (i1 == 18) {
        // 18 hides the following text unless Actor.frameTable[GameCanvas.selectedSlot][1] is 0, 19
        // hides it unless that value is 1, and 20 shows it again.
        n = Actor.frameTable[GameCanvas.selectedSlot][1] != 0 ? 1 : 0;
      }
      else if (i1 == 19) {
        n = Actor.frameTable[GameCanvas.selectedSlot][1] != 1 ? 1 : 0;
      }
      else if (i1 == 20) {
        n = 0;
      }
      else if (i1 == 125) {
        formatNumber(numArgs[(numArgIndex++)]);
        i += measureText(digitBuffer);
      }
      else if (i1 == 94) {
        // The version width gets 2 extra pixels.
        i += textWidth(((MIDlet)GloftDGZ2.instance).getAppProperty("MIDlet-Version"));
        i += 2;
      }
      else if (i1 == 96) {
        i += 7;
      }
      else if (((i1 < 1) || (i1 > 9)) && ((i1 < 11) || (i1 > 16))) {
        if ((i1 >= 21) && (i1 < 30)) {
          i += measureText(GameCanvas.slotLabels[GameCanvas.nameIndex]);
        }
        else if ((i1 != 32) && (i1 != 17)) {
          if (n == 0) {
            // Advance is glyph width + the glyph's first part x offset + the font-wide spacing in
            // moduleData[1].
            i += getCharWidth(i1) + moduleData[(moduleOffsets[getGlyphIndex(i1)] << 2) + 1] + moduleData[1];
          }
        }
        else if ((n == 0) && (paramInt1 != j - 1)) {
          i += (frameWidths[0] & 0xFF);
        }
      }
    }
    textArgIndex = k;
    numArgIndex = m;
    return i;
  }

  final int textWidth(String paramString) {
    return measureText(paramString.getBytes());
  }

  final int measureText(byte[] paramArrayOfByte) {
    return measureText(paramArrayOfByte, 0, byteLength(paramArrayOfByte));
  }

  static int byteLength(byte[] paramArrayOfByte) {
    // A trailing 0 means the text is zero-terminated: {65, 66, 0, 0} gives 2. Without one the full
    // length counts, so {65, 0, 66} gives 3.
    int i = paramArrayOfByte.length;
    if (i <= 0) return 0;
    if (paramArrayOfByte[(i - 1)] == 0)
      for (i = 0; i < paramArrayOfByte.length; i++)
        if (paramArrayOfByte[i] == 0)
          break;
    return i;
  }

  final int wrapText(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 0; int j = 0;

    int k = 0;

    int m = 0;

    int n = -1;

    int i1 = textArgIndex;
    int i3 = numArgIndex;

    int i2 = 0;

    // Line n runs from lineBreaks[n] + 1 for lineBreaks[n + 1] − lineBreaks[n] bytes. The array
    // holds 20 entries, so at most 19 lines.
    lineBreaks[0] = (paramInt1 - 1);
    for (int i5 = paramInt1; i5 < paramInt2; i5++) {
      int i4;
      if ((i4 = paramArrayOfByte[i5]) == 123) {
        if (stringArgs[textArgIndex] != null)
          m = measureText(stringArgs[(textArgIndex++)]);
        else
          m = measureText(GameCanvas.getResource(stringArgIds[(textArgIndex++)]));
      }
      else {
        if (i4 == 18) { i2 = Actor.frameTable[GameCanvas.selectedSlot][1] != 0 ? 1 : 0; continue; }
        if (i4 == 19) { i2 = Actor.frameTable[GameCanvas.selectedSlot][1] != 1 ? 1 : 0; continue; }
        if (i4 == 20) { i2 = 0; continue; }
        if (i4 == 125) {
          formatNumber(numArgs[(numArgIndex++)]);
          m = measureText(digitBuffer);
        } else if (i4 == 94) {
          m = textWidth(((MIDlet)GloftDGZ2.instance).getAppProperty("MIDlet-Version"));
        } else if (i4 == 96) {
          m = 7;
        } else if ((i4 >= 21) && (i4 < 30)) {
          m = measureText(GameCanvas.slotLabels[GameCanvas.nameIndex]);
        } else if ((i4 != 32) && (i4 != 17)) {
          if (((i4 >= 1) && (i4 <= 9)) || ((i4 >= 11) && (i4 <= 16))) {
            continue;
          }
          // A visible newline always ends the line.
          if (i4 == 10) {
            if (i2 == 0) {
              k = 0; i++; lineBreaks[i] = i5; j = 0; n = -1;
              continue;
            }
          } else if (i2 == 0) {
            if ((i4 = paramArrayOfByte[i5]) < 0) {
              i4 = decodeChar(paramArrayOfByte, i5);
              i5++;
            }
            int i6 = getCharWidth(i4);
            int i7 = getGlyphIndex(i4);
            m = i6 + moduleData[(moduleOffsets[i7] << 2) + 1];
          }
        } else if (i2 == 0) {
          m = frameWidths[0] & 0xFF;
        }
      }
      if (i2 == 0) {
        m += moduleData[1];
        // k is the width since the last space, and j is the width of the current line.
        k += m;
        j += m;
        if (i4 == 32) {
          n = i5;
          k = 0;
        }
        // line too wide: break at the last space
        if ((j > paramInt3) && (n != -1)) {
          i++;
          lineBreaks[i] = n;
          // The new line starts with the width measured since that space.
          j = k;
          n = -1;
        }
      }
    }

    textArgIndex = i1;
    numArgIndex = i3;

    i++;
    lineBreaks[i] = paramInt2; return i;
  }

  final int getCharWidth(int paramInt) {
    if ((paramInt == 32) || (paramInt == 17))
      paramInt = frameWidths[0] & 0xFF;
    else if (paramInt == 10) {
      paramInt = 0;
    } else {
      int i = getGlyphIndex(paramInt);
      if (i == -1) {
        paramInt = 0;
      } else {
        paramInt = frameWidths[i];
      }
    }
    return paramInt;
  }

  final int getGlyphIndex(int paramInt) {
    // Codes outside charMap are treated as a space.
    if ((paramInt < 0) || (paramInt >= charMap.length)) {
      paramInt = 32;
    }
    int i = charMap[paramInt] & 0xFF;
    // The frame index is byte 0 of the glyph's first part, read unsigned; 0xFF stays −1, which
    // getCharWidth treats as width 0.
    byte glyphFrame = moduleData[(moduleOffsets[i] << 2)];
    return glyphFrame == -1 ? -1 : glyphFrame & 0xFF;
  }

  final int getLineLength(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
    int i = byteLength(paramArrayOfByte);
    int j;
    // The end index is inclusive: "ab\ncd" gives lineBreaks −1, 2, 4, that is "ab\n" and "cd".
    if (paramInt1 > 0)
      j = wrapText(paramArrayOfByte, 0, i - 1, paramInt1);
    else {
      j = findSplits(paramArrayOfByte, 0, i - 1, '\n');
    }
    int k;
    if (paramInt3 <= 0)
      k = j;
    else {
      k = paramInt2 + paramInt3;
    }
    if (k > j)
      k = j;
    int m = lineBreaks[paramInt2];
    m++;
    // A start line holding only a newline byte is skipped, like the empty line of "ab\n\ncd".
    if (((lineBreaks[(paramInt2 + 1)] - lineBreaks[paramInt2] == 1 ? 1 : 0) != 0) && (m < paramArrayOfByte.length) && (paramArrayOfByte[m] == 10)) {
      paramInt2++;
    }

    // Returns the number of lines from the start line, capped by the requested count.
    return k - paramInt2;
  }

  final int drawWrapped(Graphics paramGraphics, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
    int i = paramInt2 - moduleData[2];
    int j = byteLength(paramArrayOfByte);
    int k;
    if (paramInt4 > 0)
      k = wrapText(paramArrayOfByte, 0, j - 1, paramInt4);
    else {
      k = findSplits(paramArrayOfByte, 0, j - 1, '\n');
    }
    int m;
    if (paramInt6 <= 0)
      m = k;
    else {
      m = paramInt5 + paramInt6;
    }
    if (m > k)
      m = k;
    int n = lineBreaks[paramInt5];
    n++;
    if (((lineBreaks[(paramInt5 + 1)] - lineBreaks[paramInt5] == 1 ? 1 : 0) != 0) && (n < paramArrayOfByte.length) && (paramArrayOfByte[n] == 10)) {
      paramInt5++;
    }

    int i1 = m - paramInt5;
    int i2 = lineGap + (frameHeights[0] & 0xFF);
    // Anchors follow Graphics: 0x20 BOTTOM, 0x2 VCENTER. With 3 lines of height 10 and gap 1,
    // BOTTOM moves up 33 and VCENTER moves up (33 − 1) >> 1 = 16.
    if ((paramInt3 & 0x20) != 0) {
      i -= i2 * i1;
    }
    else if ((paramInt3 & 0x2) != 0) {
      i -= (i2 * i1 - lineGap >> 1);
    }

    // −35 clears BOTTOM and VCENTER, since each line is drawn from its top.
    int i4 = paramInt3 & -35 | 16;
    // Colour codes inside the text must not change the palette after the call.
    int i3 = currentPalette;
    for (int i5 = paramInt5; i5 < m; i5++)
    {
      drawText(paramGraphics, paramArrayOfByte, paramInt1, i, i4, lineBreaks[i5] + 1, lineBreaks[(i5 + 1)] - lineBreaks[i5]);

      i += i2;
    }

    currentPalette = i3;
    return i1;
  }

  // Decodes a two-byte UTF-8 sequence
  private static int decodeChar(byte[] paramArrayOfByte, int paramInt)
  {
    return (paramArrayOfByte[paramInt] & 0x1F) << 6 | paramArrayOfByte[(paramInt + 1)] & 0x3F;
  }

  final int drawText(Graphics paramGraphics, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int i = paramInt4 + paramInt5;
    int k = paramInt1;
    int m = paramInt2; int n = 0;

    if ((paramInt3 & 0x9) != 0) {
      int i1 = measureText(paramArrayOfByte, paramInt4, paramInt5);
      if ((paramInt3 & 0x8) != 0)
        k -= i1;
      else {
        // With Graphics.HCENTER, a 25-pixel text moves left by (25 + 1) >> 1 = 13.
        k -= (i1 + 1 >> 1);
      }
    }
    if ((paramInt3 & 0x22) != 0) {
      int i1 = frameHeights[0];
      if ((paramInt3 & 0x20) != 0)
        m -= i1;
      else {
        m -= (i1 >> 1);
      }
    }

    // apply palette switches that precede the drawn range
    int i1 = 0;
    // Colour codes before the drawn range are replayed, so a wrapped line keeps the colour set on
    // earlier lines.
    while (i1 < paramInt4) {
      int i6 = paramArrayOfByte[i1];
      if (((i6 >= 1) && (i6 <= 9)) || ((i6 >= 11) && (i6 <= 16)))
        currentPalette = (i6 - (i6 <= 9 ? 1 : 2));
      i1++;
    }
    for (; paramInt4 < i; paramInt4++) {
      int i5 = paramArrayOfByte[paramInt4];
      if (i5 < 0) {
        i5 = decodeChar(paramArrayOfByte, paramInt4);
        paramInt4++;
      }
      if (i5 == 123) {
        byte[] arrayOfByte;
        if (stringArgs[textArgIndex] != null)
          arrayOfByte = stringArgs[(textArgIndex++)];
        else {
          arrayOfByte = GameCanvas.getResource(stringArgIds[(textArgIndex++)]);
        }
        int i3 = currentPalette;
        // An argument that is one of the slot name texts is drawn in palette 5, as are codes
        // 21..29.
        for (int i7 = 0; i7 < GameCanvas.slotLabels.length; i7++) {
          if (GameCanvas.slotLabels[i7] != arrayOfByte)
            continue;
          currentPalette = 5;
          break;
        }
        k += drawText(paramGraphics, arrayOfByte, k, m, 0, 0, byteLength(arrayOfByte));
        currentPalette = i3;
      } else if (i5 == 18) {
        n = Actor.frameTable[GameCanvas.selectedSlot][1] != 0 ? 1 : 0;
      } else if (i5 == 19) {
        n = Actor.frameTable[GameCanvas.selectedSlot][1] != 1 ? 1 : 0;
      } else if (i5 == 20) {
        n = 0;
      } else if (i5 == 125) {
        formatNumber(numArgs[(numArgIndex++)]);
        k += drawText(paramGraphics, digitBuffer, k, m, 0, 0, byteLength(digitBuffer));
      } else if (i5 == 94) {
        byte[] arrayOfByte = ((MIDlet)GloftDGZ2.instance).getAppProperty("MIDlet-Version").getBytes();
        k += drawText(paramGraphics, arrayOfByte, k, m, 0, 0, byteLength(arrayOfByte));
      } else if (i5 == 96) {
        // Code 96 draws a fixed icon from another sprite and advances 7 pixels, the same as
        // measureText.
        GameCanvas.spriteSheets[40].paintPiece(paramGraphics, 25, k, m, 0, 0, 0);
        k += 7;
      } else if (((i5 >= 1) && (i5 <= 9)) || ((i5 >= 11) && (i5 <= 16))) {
        currentPalette = (i5 - (i5 <= 9 ? 1 : 2));
      } else if ((i5 >= 21) && (i5 < 30)) {
        byte[] arrayOfByte = GameCanvas.slotLabels[GameCanvas.nameIndex];
        int i3 = currentPalette;
        currentPalette = 5;
        int i7 = drawText(paramGraphics, arrayOfByte, k, m, 0, 0, byteLength(arrayOfByte));

        currentPalette = i3;
        k += i7;
      } else if ((i5 != 32) && (i5 != 17)) {
        int i2;
        // A glyph of width 0 is neither drawn nor advanced past. A code past charMap draws the
        // space's entry, as getGlyphIndex measures it.
        if ((n == 0) && ((i2 = getCharWidth(i5)) > 0)) {
          paintPiece(paramGraphics, charMap[i5 >= charMap.length ? 32 : i5] & 0xFF, k, m, 0, 0, 0);
          int i6 = getGlyphIndex(i5);
          k += i2 + moduleData[1] + moduleData[(moduleOffsets[i6] << 2) + 1];
        }
      } else if (n == 0) {
        k += (frameWidths[0] & 0xFF);
      }
    }
    return k - paramInt1;
  }

  final int drawChar(Graphics paramGraphics, char paramChar, int paramInt1, int paramInt2, int paramInt3) {
    paramInt2 -= moduleData[2];
    if ((paramInt3 & 0x22) != 0) {
      int i = frameHeights[0];
      if ((paramInt3 & 0x20) != 0)
        paramInt2 -= i;
      else
        paramInt2 -= (i >> 1);
    }
    paintPiece(paramGraphics, charMap[paramChar] & 0xFF, paramInt1, paramInt2, 0, 0, 0);
    // Returns x unchanged, so the caller must advance by itself.
    return paramInt1;
  }

  final int drawString(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3) {
    return drawBytes(paramGraphics, GameCanvas.toBytes(paramString), paramInt1, paramInt2, paramInt3);
  }

  final int drawBytes(Graphics paramGraphics, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
    paramInt2 -= moduleData[2];
    int i = currentPalette;
    int j = drawText(paramGraphics, paramArrayOfByte, paramInt1, paramInt2, paramInt3, 0, byteLength(paramArrayOfByte));

    // Colour codes in the string affect only this call.
    currentPalette = i;
    return j;
  }

  private static int findSplits(byte[] paramArrayOfByte, int paramInt1, int paramInt2, char paramChar)
  {
    int i = 0;
    int j = paramInt1;
    lineBreaks[i] = (paramInt1 - 1);
    while (j < paramInt2) {
      if (paramArrayOfByte[j] == paramChar) {
        i++;
        lineBreaks[i] = j;
      }
      j++;
    }
    // findSplits uses the same lineBreaks layout as wrapText and returns the line count.
    lineBreaks[(++i)] = paramInt2;
    return i;
  }
}
