import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
    extends Canvas
    implements Runnable
{
    /**
     * Per-slot flags; a nonzero first byte marks the slot as occupied, which decides whether it
     * draws a portrait and whether it counts toward the actor count.
     */
    static byte[][] slotFlags;
    /**
     * Name bytes for each slot, handed straight to drawText as the slot's label.
     */
    static byte[][] slotLabels;
    static int activeItem;
    /**
     * Element 6 is a stage counter for the gold unlock: at 2 it is waiting for the day threshold,
     * and 3 means it has fired.
     */
    static byte[] flagBytes;
    static int bonusScore;
    static boolean isPaused;
    static int frameDelay;
    static FrameData[] spriteSheets;
    static Image backBuffer;
    static Graphics screenGraphics;
    static FrameData menuSprite;
    static Actor cameraTarget;
    static int coins;
    static int lineTotal;
    static int dayCount;
    static short frameTable[][];
    static Graphics backBufferGraphics;
    static int bestTime2;
    static int rightIndex;
    static int gameState;
    static int chosenDog;
    static int joinedSlot;
    static int cardValues[][];
    static int menuScrollTop;
    static boolean isTeamMode;
    static int actorCount;
    private static String decodeKey;
    
    static 
    {
        slotFlags = new byte[5][2];
        slotLabels = new byte[5][7];
        flagBytes = new byte[7];
        isPaused = false;
    }
    
    /**
     * Draws one slot: a fixed background square, two frame pieces at fixed positions, then either
     * a question mark or the portrait with an optional name and stats; x and y only place the
     * background and the portrait centre at x+8, y+8.
     */
    private static void drawSlot(Graphics g, int x, int y, int dogIndex, boolean selected, boolean showStats)
    {
        // Draw background
        g.setColor(6856440);
        g.fillRect(x, y, 16, 16);
        
        final int imgSize = 16;
        final int slotX = x + 8;
        final int slotY = y + 8;
        
        // Frame pieces at fixed screen positions
        spriteSheets[8].paintPiece(g, 10, 64, 44, 0, 0, 0);
        spriteSheets[8].paintPiece(g, 11, 64, 102, 0, 0, 0);

        // Draw dog portrait or question mark
        if (dogIndex == -1 || slotFlags[dogIndex][0] == 0)
        {
            // Empty slots stop here, so no name or stats are drawn; the dogIndex == -1 test must
            // come before indexing slotFlags or -1 would throw.
            menuSprite.currentPalette = 2;
            menuSprite.drawChar(g, '?', slotX - 1, slotY - 1, 3);
            return;
        }

        spriteSheets[8].paintPiece(g, dogIndex, slotX, slotY, 0, 0, 0);

        // Draw name below portrait
        if (selected)
        {
            menuSprite.currentPalette = 0;
            menuSprite.drawBytes(g, slotLabels[dogIndex], slotX - imgSize / 2, slotY + imgSize / 2 + 2, 20);
        }
        
        // Draw stats if requested
        if (showStats)
        {
            menuSprite.currentPalette = 0;
            menuSprite.drawBytes(g, getResource(145), 34, slotY - 7, 0);
            menuSprite.drawBytes(g, getResource(259), 34, slotY + 1, 0);
            // drawSegments draws through backBufferGraphics, so that field is pointed at g for the
            // two calls and restored after, otherwise later back-buffer drawing would go to g.
            Graphics temp = backBufferGraphics;
            backBufferGraphics = g;
            drawSegments(frameTable[dogIndex][5], 10, 77, slotY - 7, 0, 65280, 0);
            drawSegments(frameTable[dogIndex][2], 10, 77, slotY + 1, 0, 65280, 0);
            backBufferGraphics = temp;
        }
    }
    
    private static void drawSlotAt(Graphics g, int x, int y, int width, int height)
    {
        // Same swap as in drawSlot, so drawPanel draws into g rather than the back buffer.
        Graphics temp = backBufferGraphics;
        backBufferGraphics = g;
        drawBox(x, y, width, height, 16777215);
        backBufferGraphics = temp;
    }
    
    private static void drawMainMenu(Graphics g)
    {    
        drawTitleBar(g, -1);
        fillPanelBand(g, 0, 22);
        menuSprite.currentPalette = 2;
        
        // Draw title for select screen
        if (gameState == 102 || gameState == 103)
        {
            menuSprite.currentPalette = 1;
            menuSprite.drawBytes(g, getResource(180), 64, 11, 3);
        }
        
        drawSlotAt(g, 5, 38, 118, 70);
        
        int startY = 50; // Start drawing at this Y position
        // The loop draws at most two slots starting at menuScrollTop and never past index 2; with
        // menuScrollTop 1 it draws slots 1 and 2 at y 50 and 78.
        int slotSpacing = 28; // Vertical space between slots

        // Loop to draw visible dog slots based on scroll position
        for (int slotIndex = menuScrollTop; slotIndex < 3 && slotIndex < menuScrollTop + 2; slotIndex++, startY += slotSpacing)
        {
            drawSlot(g, 14, startY, slotIndex, true, true);
        }
    }
    
    private static void drawDetails(Graphics g)
    {
        int centerX = 64;
        int labelX = 20;
        int valueX = 108;
        drawTitleBar(g, -1);
        drawPanelFrame(g);
        int firstLabel;
        int secondLabel;
        int secondValue;
        String firstText;
        int titleId;
        // In state 106 the first row shows cardValues[0][17] and the second bestTime2; otherwise
        // the first shows bestTime2 and the second rightIndex, with the label ids swapped to
        // match.
        if (gameState == 106)
        {
            firstLabel = 168;
            secondLabel = 167;
            secondValue = bestTime2;
            firstText = formatTime(cardValues[0][17], 0);
        }
        else
        {
            firstLabel = 167;
            secondLabel = 169;
            secondValue = rightIndex;
            firstText = formatTime(bestTime2, 0);
        }
        String secondText = formatTime(secondValue, 0);

        // State 104 gets title 181; every other state gets 182.
        if (gameState == 104)
            titleId = 181;
        else
            titleId = 182;
        menuSprite.currentPalette = 0;
        menuSprite.drawBytes(g, getResource(titleId), centerX, 32, 17);
        menuSprite.currentPalette = 2;
int mode;        
if (isTeamMode)
    mode = 276;
else
    mode = 275;
        menuSprite.drawBytes(g, getResource(mode), centerX, 48, 17);
        g.setColor(0);
        g.drawLine(labelX, 58, valueX, 58);
        menuSprite.drawBytes(g, getResource(165), labelX, 60, 20);
        menuSprite.drawBytes(g, slotLabels[chosenDog], labelX + 23, 70, 20);
        // Team mode adds the joined slot's name at y 79, and the rule at y 80 is left out so it
        // does not cross that name.
        if (isTeamMode) {
            menuSprite.drawBytes(g, slotLabels[joinedSlot], labelX + 23, 70+9, 20);
        }
        if (!isTeamMode) {
            g.setColor(0);
            g.drawLine(labelX, 80, valueX, 80);
        }
        menuSprite.drawBytes(g, getResource(firstLabel), labelX, 82, 20);
        menuSprite.drawString(g, firstText, valueX, 82, 24);
        menuSprite.drawBytes(g, getResource(secondLabel), labelX, 92, 20);
        menuSprite.drawString(g, secondText, valueX, 92, 24);
    }
    
    private static void drawDivider(int y)
    {
        // Always draws to screenGraphics: frame 3 is tiled at x 0, 44 and 88 across the 132-pixel
        // width.
        for (int x = 0; x < 132; x += 44)
            spriteSheets[17].paintPiece(screenGraphics, 3, x, y, 0, 0, 0);
    }
    
private static void checkGoldUnlock()
    {
        // Moving flagBytes[6] to 3 makes this fire once; the dialog and activeItem 6 are set only
        // on the call that finds stage 2 with at least 46 days.
        if(flagBytes[6] == 2 && dayCount >= 46){
            openPopup(288,120, 1 , null, 0);
            
            activeItem = 6;
            flagBytes[6] = 3;
        }
    }
    
/**
 * Scans all five slots and counts those whose first flag byte is nonzero.
 */
static int countOccupiedSlots()
{
    int result = 0;
    for (int i = 0; i < 5; i++) {
        if (slotFlags[i][0] != (byte)0) {
            result++;
        }
    }
    return result;
}

/**
 * Maps occupied slots to actorCount: 0 or 1 gives 0, 2 gives 1, 3 gives 2; with 4 or 5 no branch
 * matches and actorCount keeps its previous value.
 */
private static void updateDifficulty()
{
    int occupied = countOccupiedSlots();
    if (occupied <= 1) {
        actorCount = 0;
    } else if (occupied > 1 && occupied <= 2) {
        actorCount = 1;
    } else if (occupied == 3) {
		actorCount = 2;
	}
}
}
