/*
 * Loads a binary UI form description once into static tables and draws its components, either as
 * sprite animations or as text inside each component's stored rectangle. Each component is an
 * 18-short record: entry 2 is read as a flag, entry 3 as a slot, entries 9 to 12 as a rectangle,
 * 14 as a text mode, 15 as a state and 16 as a value. Positions are shifted by originX and
 * originY. load fills the tables only while they are null, so the constructor and initViews share
 * one copy, and release clears them so the next load rereads the file. initViews creates the three
 * sprites and their tile sets, which the sprite-drawing methods need.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class UiLayout
{

    public UiLayout()
    {
        load("/bin/uiform.bin");
        valueCache = new Hashtable();
        originX = 32;
        originY = 56;
    }

    public static void initViews()
    {
        load("/bin/uiform.bin");
        // Section 0 and the sprites are built only when missing; after release, load allocates
        // fresh empty arrays, so this branch runs again.
        if(sections[0] == null)
        {
            resourcePack = new DataSection();
            DataSection.loadAll("/bin/uires.bin", new int[] {
                0
            }, sections, frameSets);
            mainSprite = new OffsetSprite(sections[0], 0, 0, 0);
            cachedSprite = new OffsetSprite(sections[0], 0, 0, 0);
            overlaySprite = new OffsetSprite(sections[0], 0, 0, 0);
        }
    }

    public static final void release()
    {
        // Clears or releases each loaded entry and drops both arrays, so the next load allocates
        // new 25-slot tables and rereads the files.
        if(sections != null)
        {
            for(int index = 0; index < sections.length; index++)
                if(sections[index] != null)
                    sections[index].clear();

            sections = (DataSection[])null;
        }
        if(frameSets != null)
        {
            for(int index = 0; index < frameSets.length; index++)
                if(frameSets[index] != null)
                    frameSets[index].release();

            frameSets = (Tile[])null;
        }
    }

    private static void load(String path)
    {
        // The arrays are allocated before reading, so a failed read leaves them non-null, and
        // later calls do not retry.
        if(sections != null)
            return;
        sections = new DataSection[25];
        frameSets = new Tile[25];
        try
        {
            // The lookup goes through the String class with an absolute path, so the file is read
            // from the root of the application JAR.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            readStrings(stream);
            readFrames(stream);
            stream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void readStrings(DataInputStream stream)
        throws IOException
    {
        // The format is a short form count, then for each form a short index count, that many
        // shorts, and a UTF name.
        short count = stream.readShort();
        formNames = new String[count];
        formIndices = new short[count][];
        for(int i = 0; i < count; i++)
        {
            int j = stream.readShort();
            formIndices[i] = new short[j];
            for(int k = 0; k < j; k++)
                formIndices[i][k] = stream.readShort();

            String s = stream.readUTF();
            formNames[i] = s;
        }

    }

    private static void readFrames(DataInputStream stream)
        throws IOException
    {
        // The format is a short screen count, then for each screen a short component count
        // followed by exactly 18 shorts per component; a truncated file ends in an IOException,
        // which load catches.
        short count = stream.readShort();
        componentData = new short[count][][];
        for(int i = 0; i < count; i++)
        {
            int j = stream.readShort();
            componentData[i] = new short[j][];
            for(int k = 0; k < j; k++)
            {
                componentData[i][k] = new short[18];
                for(int l = 0; l < 18; l++)
                    componentData[i][k][l] = stream.readShort();
            }

        }
    }

    private static short getFlag(int screenIndex, int componentIndex)
    {
        return componentData[screenIndex][componentIndex][2];
    }

    private static short getSlot(int screenIndex, int componentIndex)
    {
        return componentData[screenIndex][componentIndex][3];
    }

    public static short[] getRect(int screenIndex, int componentIndex)
    {
        short rect[] = new short[4];
        // Returns a new array holding x, y, width and height, so callers can change it without
        // touching the record.
        System.arraycopy(componentData[screenIndex][componentIndex], 9, rect, 0, 4);
        return rect;
    }

    private static short getValue(int screenIndex, int componentIndex)
    {
        return componentData[screenIndex][componentIndex][16];
    }

    public static void drawView(Graphics g, int screenIndex, int componentIndex)
    {
        // -1 marks a logically removed component; it is reported and skipped.
        if(componentIndex == -1)
        {
            System.out.println("ui数据已经被逻辑删除");
            return;
        }
        if(getFlag(screenIndex, componentIndex) >= 0)
        {
            int subComponentIndex = componentIndex;
            int subScreenIndex = screenIndex;
            currentAction = getSlot(subScreenIndex, subComponentIndex);
            short coord[] = getRect(subScreenIndex, subComponentIndex);
            // The sprite is anchored at the rectangle's centre, relative to the origin; for
            // example, x 40 and width 20 with originX 32 give 40+10-32 = 18.
            int x = coord[0] + coord[2] / 2 - originX;
            int y = coord[1] + coord[3] / 2 - originY;
            mainSprite.setOffsetX(x);
            mainSprite.setOffsetY(y);
            mainSprite.setAction(currentAction);
            // Sprites take their tiles from this static field, so it is set again before every
            // update and draw.
            DataSection.tiles = frameSets;
            mainSprite.update();
            mainSprite.drawSprite(g);
        }
    }

    /**
     * Unlike drawView, this uses the given x and y as they are, without adjusting for the origin.
     */
    public static void drawViewAt(Graphics g, int screenIndex, int componentIndex, int x, int y)
    {
        if(componentIndex == -1)
        {
            System.out.println("ui数据已经被逻辑删除");
            return;
        }
        if(getFlag(screenIndex, componentIndex) >= 0)
        {
            currentAction = getSlot(screenIndex, componentIndex);
            cachedSprite.setOffsetX(x);
            cachedSprite.setOffsetY(y);
            cachedSprite.setAction(currentAction);
            DataSection.tiles = frameSets;
            cachedSprite.update();
            cachedSprite.drawSprite(g);
        }
    }

    public static void drawCached(Graphics g, int screenIndex, int componentIndex)
    {
        // Entry 15 is published to Game.uiState even when entry 16 is negative and nothing is
        // drawn.
        Game.uiState = componentData[screenIndex][componentIndex][15];
        if((currentAction = getValue(screenIndex, componentIndex)) < 0)
            return;
        short coord[] = getRect(screenIndex, componentIndex);
        int x = coord[0] + coord[2] / 2 - originX;
        int y = coord[1] + coord[3] / 2 - originY;
        cachedSprite.setOffsetX(x);
        cachedSprite.setOffsetY(y);
        String temp = new StringBuffer().append("").append(currentAction).toString();
        // Progress is saved per action as "frameIndex|frameTimer" after each draw. When the sprite
        // switches back to an action seen before, for example "3|7", it resumes at frame 3 with
        // timer 7 instead of restarting.
        if(cachedSprite.action != currentAction)
        {
            cachedSprite.setAction(currentAction);
            if(valueCache.get(temp) != null)
            {
                String saved = (String)valueCache.get(temp);
                cachedSprite.frameIndex = Integer.parseInt(saved.substring(0, saved.indexOf("|")));
                cachedSprite.frameTimer = Integer.parseInt(saved.substring(saved.indexOf("|") + 1, saved.length()));
            }
        }
        DataSection.tiles = frameSets;
        cachedSprite.update();
        cachedSprite.drawSprite(g);
        valueCache.put(temp, new StringBuffer().append(cachedSprite.frameIndex).append("|").append(cachedSprite.frameTimer).toString());
    }

    /**
     * Places the overlay at the source component's top-left corner plus half the destination's
     * width and height, less the origin.
     */
    public static void drawValueAt(Graphics g, int screenIndex, int componentIndex, int sourceScreen, int sourceComponent)
    {
        short coord[] = getRect(sourceScreen, sourceComponent);
        short sx = coord[0];
        short sy = coord[1];
        short value;
        if((value = getValue(screenIndex, componentIndex)) < 0)
        {
            return;
        }
        short destCoord[] = getRect(screenIndex, componentIndex);
        int x = sx + destCoord[2] / 2 - originX;
        int y = sy + destCoord[3] / 2 - originY;
        overlaySprite.setOffsetX(x);
        overlaySprite.setOffsetY(y);
        if(overlaySprite.action != value)
            overlaySprite.setAction(value);
        DataSection.tiles = frameSets;
        overlaySprite.update();
        overlaySprite.drawSprite(g);
    }

    public static void drawLabel(Graphics g, String text, int screenIndex, int componentIndex, int anchor, int color, int outlineColor)
    {
        short coord[] = getRect(screenIndex, componentIndex);
        int x;
        int y;
        // 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred over the rectangle; any
        // other anchor uses the rectangle's top-left corner.
        if(anchor == 17)
        {
            x = coord[0] + coord[2] / 2 - originX;
            y = coord[1] - originY;
        } else
        {
            x = coord[0] - originX;
            y = coord[1] - originY;
        }
        // A non-negative outline colour draws the text four times, offset by one pixel in each
        // direction, before drawing it in the main colour.
        if(outlineColor >= 0)
        {
            TextRenderer.drawText(g, text, x + 1, y, anchor, outlineColor);
            TextRenderer.drawText(g, text, x - 1, y, anchor, outlineColor);
            TextRenderer.drawText(g, text, x, y + 1, anchor, outlineColor);
            TextRenderer.drawText(g, text, x, y - 1, anchor, outlineColor);
        }
        TextRenderer.drawText(g, text, x, y, anchor, color);
    }

    public static final void drawScrollingText(Graphics g, String text, int screenIndex, int componentIndex, int anchor, int colorA, int colorB, int reserved)
    {
        short coord[] = getRect(screenIndex, componentIndex);
        // Entry 14 picks the mode: 0 scrolls through TextPanel, 1 scrolls wrapped text vertically,
        // and any other value draws a label with colorB as its outline.
        switch(componentData[screenIndex][componentIndex][14])
        {
        default:
            drawLabel(g, text, screenIndex, componentIndex, anchor, colorA, colorB);
            break;
        case 0:
            TextPanel.drawScrollingText(g, text, new Rect(coord[0] - originX, coord[1] - originY, coord[2], coord[3]), colorA, colorB);
            return;
        case 1:
            // The scroll state is static, so only one text scrolls at a time; a different text
            // restarts from offset 0 with a fresh start time.
            if(!scrollText.equals(text))
            {
                scrollOffset = 0;
                scrollText = text;
                scrollStartTime = System.currentTimeMillis();
            }
            int height = TextPanel.drawWrappedTextFit(g, text, scrollOffset, coord[0] - originX, coord[1] - originY, coord[2], coord[3], anchor, colorA, colorB);
            // After scrollDelay milliseconds, and only when the wrapped text is taller than the
            // rectangle, the text moves up one pixel per call; for example, height 60 in a
            // 40-pixel box scrolls to offset -61, then restarts at 40 from the bottom.
            if(System.currentTimeMillis() - scrollStartTime >= (long)scrollDelay && height > coord[3])
                scrollOffset--;
            if(-scrollOffset > height)
            {
                scrollOffset = coord[3];
                return;
            }
            break;
        }
    }

    public static short componentData[][][];
    private static String formNames[];
    private static short formIndices[][];
    private static Tile frameSets[];
    private static DataSection sections[];
    private static OffsetSprite mainSprite;
    private static short currentAction;
    private static OffsetSprite cachedSprite;
    public static OffsetSprite overlaySprite;
    /**
     * Keyed by action number as a string; the constructor replaces it with an empty table.
     */
    public static Hashtable valueCache = new Hashtable();
    public static int originX = 32;
    public static int originY = 56;
    public static int frame = 0;
    private static int pendingIndex = 0;
    public static int scrollOffset = 0;
    private static int pendingCount = 0;
    private static int scrollDelay = 1500;
    private static long scrollStartTime;
    private static String scrollText = "";
    private static DataSection resourcePack; //当前读取的uires[i].bin包

}
