/*
 * Holds one drawable sprite: a position in 8.8 fixed point plus an offset, a FrameData sheet, and
 * the current animation, frame and timer. Callers pick an animation with setAnimation or a static
 * module with setModule, call nextFrame once per tick, and call paint to draw at the pixel
 * position. A negative frameTimer makes paint and the bounds methods use frame or module calls
 * instead of animation calls. prev and next link sprites into a list ordered by depth and lastY.
 */
import javax.microedition.lcdui.Graphics;

final class AnimatedSprite
{
   /**
    * Position with 8 fractional bits: pixel x 10 is stored as 2560, and paint shifts it back by 8.
    */
   int originX;
   
   int originY;
   
   /**
    * Added to originX before drawing or bounds, in the same fixed-point units.
    */
   int offsetX;
   
   int offsetY;
   
   /**
    * Bit flags passed to the sheet: 0x100 skips painting, 0x80 stops nextFrame, and 0x40 lets it
    * advance while paused or in game state 38.
    */
   int flags;
   
   int palette;
   
   /**
    * Draw order in the list (GameCanvas.sortNode): lower depth is drawn first; nodes with depth
    * below 8 are drawn before the rest.
    */
   int depth;
   
   FrameData sheet;
   
   static FrameData[] cachedFrames;
   
   static FrameData[] parentSheets;
   
   int animIndex;
   
   int frameIndex;
   
   /**
    * Ticks spent on the current frame; a negative value marks a static part (see setModule).
    */
   int frameTimer;
   
   /**
    * When not -1, the slot in parentSheets whose frames the sheet draws through (its parentIndex).
    */
   int parentIndex = -1;
   
   /**
    * Reused output of getFrameRect and getLocalRect; it is allocated lazily because the
    * no-argument constructor leaves it null.
    */
   int[] rectBuffer;
   
   AnimatedSprite prev;
   
   AnimatedSprite next;
   
   int lastX;
   
   /**
    * Bottom edge y of the sprite at the last sort, in pixels: the second draw-order key after
    * depth.
    */
   int lastY;
   
   /** Depth saved by Actor.setPartDepth for restorePartDepth; -2 = nothing saved. */
   int savedDepth;

   boolean looping;
   
   boolean reversed;
   
   boolean finished;
   
   AnimatedSprite ()
   {
       // -2 marks no saved depth.
       savedDepth = -2;
   }

   AnimatedSprite ( FrameData sheet, int x, int y )
   {
      savedDepth = -2;
      originX = x << 8;
      originY = y << 8;
      palette = 0;
      this.sheet = sheet;
      rectBuffer = new int[ 4 ];
      looping = true;
   }
   
   final int[] getPartOffset ( int hotspot )
   {
      if ( sheet == null ) return new int[ 2 ];

      return sheet.getPartOffset ( animIndex, frameIndex, hotspot );
   }
   
   final int[] getLastPartOffset ()
   {
      if ( sheet == null ) return new int[ 2 ];

      return sheet.getLastPartOffset ( animIndex, frameIndex, flags );
   }
   
   final void setModule ( int module )
   {
      // A negative frameTimer marks a static part: paint then draws frameIndex as a module instead
      // of advancing an animation.
      animIndex = -1;
      frameTimer = -1;
      frameIndex = module;
   }
   
   /**
    * Restarts only on a different animation, so calling it every tick with the same id keeps the
    * frame progress; returns whether it restarted.
    */
   final boolean setAnimationIfChanged ( int anim )
   {
      if ( anim != animIndex )
      {
         setAnimation ( anim );
         return true;
      }
      return false;
   }
   
   final void setAnimation ( int anim )
   {
      finished = false;
      animIndex = anim;
      frameIndex = 0;
      frameTimer = 0;
   }
   
   final boolean isLastFrame ()
   {
      if ( reversed )
      {
         if ( frameIndex != 0 )
            return false;
      }
      else
      {
         if ( frameIndex != sheet.getAnimLength ( animIndex ) - 1 )
            return false;
      }
      // A zero duration means the frame never times out, so reaching the end index is enough;
      // otherwise the timer must be on the last tick, e.g. duration 4 needs frameTimer 3.
      int duration;
      if ( ( duration = sheet.getAnimFrameDuration ( animIndex, frameIndex ) ) != 0 )
      {
         if ( frameTimer < duration - 1 )
            return false;
      }
      return true;
   }
   
   final void paint ( Graphics g )
   {
      if ( sheet == null ) return;

      if ( ( flags & 0x100 ) != 0 ) return;

      int x = originX + offsetX;
      int y = originY + offsetY;
      // Drop the 8 fractional bits to get pixel coordinates.
      x >>= 8;
      y >>= 8;
      x += 0;
      y += 0;
      sheet.currentPalette = palette;
      // With parentIndex set, animated frames go through paintAnimFrameFrom, and a static part is
      // not drawn.
      if ( parentIndex != -1 )
      {
         if ( frameTimer >= 0 )
            sheet.paintAnimFrameFrom ( g, animIndex, frameIndex, x, y, flags, 0, 0, parentIndex );
      }
      else if ( frameTimer >= 0 )
         sheet.paintAnimFrame ( g, animIndex, frameIndex, x, y, flags, 0, 0 );
      else
      {
         if ( animIndex >= 0 )
            sheet.drawFrame ( g, animIndex, x, y, flags );
         else if ( frameIndex >= 0 )
            sheet.paintModule ( g, frameIndex, x, y, flags, 0, 0 );
      }
   }
   
   final void nextFrame ()
   {
      // a finished single-frame animation keeps its finished state
      if ( finished && sheet.getAnimLength ( animIndex ) == 1 )
         return;
      finished = false;
      int duration;
      // Advance only with a sheet, a non-static part and flag 0x80 clear, and only when the game
      // is running outside state 38 or flag 0x40 is set.
      if ( ( sheet != null ) && ( frameTimer >= 0 ) && ( 0 == ( flags & 0x80 ) ) && ( ( !GameCanvas.paused && GameCanvas.gameState != 38 ) || ( 0 != ( flags & 0x40 ) ) ) )
      {
         if ( ( duration = sheet.getAnimFrameDuration ( animIndex, frameIndex ) ) != 0 )
         {
            frameTimer++;
            // With duration 3 the timer goes 1, 2, 3; on the third call it resets and steps the
            // frame, so each frame lasts three calls.
            if ( frameTimer >= duration )
            {
               frameTimer = 0;
               if ( reversed )
               {
                  frameIndex--;
                  if ( frameIndex < 0 )
                  {
                     finished = true;
                     if ( looping )
                        frameIndex = sheet.getAnimLength ( animIndex ) - 1;
                     else
                        frameIndex = 0;
                  }
               }
               else
               {
                  frameIndex++;
                  if ( frameIndex >= sheet.getAnimLength ( animIndex ) )
                  {
                     finished = true;
                     if ( looping )
                        frameIndex = 0;
                     else
                     {
                         // A non-looping forward animation steps back to its last frame with the
                         // timer at duration, which keeps isLastFrame true; each later call
                         // repeats this.
                         frameIndex--;
                         frameTimer = duration;
                     }
                  }
               }
            }
         }
      }
   }
   
   final int getHotspot ( boolean yAxis )
   {
      if ( animIndex == -1 )
         return 0;
      // Each frame record in sheet.records holds 5 bytes; slots 2 and 3 are read as the hotspot
      // values.
      int index = ( sheet.animFirstRecord[ animIndex ] + frameIndex ) * 5;
      if ( yAxis )
         return sheet.records[ index + 3 ];
      return sheet.records[ index + 2 ];
   }
   
   final int getLastHotspot ( boolean yAxis )
   {
      if ( animIndex == -1 )
         return 0;

      // Same record layout as getHotspot, but for the animation's final frame.
      int lastFrame = sheet.getAnimLength ( animIndex ) - 1;
      int index = ( sheet.animFirstRecord[ animIndex ] + lastFrame ) * 5;
      if ( yAxis )
         return sheet.records[ index + 3 ];
      return sheet.records[ index + 2 ];
   }
   
   final int[] getFrameRect ( boolean sheetBox )
   {
      if ( rectBuffer == null )
         rectBuffer = new int[ 4 ];
      
      int x = originX + offsetX;
      int y = originY + offsetY;
 
      // Nous calculons les rectBuffer à partir des coordonnées
      if ( sheet != null )
         if ( animIndex >= 0 )
         {
            if ( frameTimer >= 0 )
               sheet.getAnimFrameBounds ( rectBuffer, animIndex, frameIndex, x, y, flags, 0, 0, sheetBox );
            else
               sheet.getFrameBounds ( rectBuffer, animIndex, x, y );
         }
         else if ( frameIndex >= 0 )
            sheet.getModuleBounds ( rectBuffer, frameIndex, x, y, flags, 0, 0, sheetBox );
      
      return rectBuffer;
   }
   
   final int[] getLocalRect ( boolean sheetBox )
   {
      if ( rectBuffer == null )
         rectBuffer = new int[ 4 ];
      
      // Nous calculons les rectBuffer à partir des coordonnées
      if ( sheet != null )
      {
         // Returns null when sheetBox is set but the sheet has no pixel data.
         if ( sheetBox && ( sheet.pixelData == null ) )
            return null;
         else if ( frameTimer >= 0 )
            sheet.getAnimFrameBounds ( rectBuffer, animIndex, frameIndex, 0, 0, flags, 0, 0, sheetBox );
         else if ( animIndex >= 0 )
            sheet.getFrameBounds ( rectBuffer, animIndex, 0, 0 );
         else if ( frameIndex >= 0 )
            sheet.getModuleBounds ( rectBuffer, frameIndex, 0, 0, flags, 0, 0, sheetBox );

      }
      
      return rectBuffer;
        }
   
   final boolean isOnScreen ()
   {
      int[] rect = getFrameRect ( false );

      // Alters rectBuffer in place; the result is true only when entry 0 is below 176<<8, entry 2
      // is non-negative, entry 1 is below 144<<8 and entry 3 is non-negative.
      rect[ 0 ] += 0 - ( 176 << 8 );
      rect[ 1 ] += 0 - ( 144 << 8 );
      rect[ 2 ] += 0;
      rect[ 3 ] += 0;
      if ( ( rect[ 0 ] < 0 && rect[ 2 ] >= 0 ) && ( rect[ 1 ] < 0 && rect[ 3 ] >= 0 ) )
         return true;
      
      return false;
   }
   
   final void applyParentIndex ()
   {
      // The sheet holds this value for its own drawing, so this copies the sprite's parentIndex
      // into it and then calls clearAllImages.
      sheet.parentIndex = parentIndex;
      sheet.clearAllImages ();
   }
}
