/*
 * Loads one map from a packed resource under /bin/ and keeps its tile layers, two palette tables
 * that turn a tile byte into a sprite frame and transform, and a shared set of frame sets in
 * sprites. loadMap must run first: it fills the layers, swaps frame sets in and out of memory and
 * sizes a static off-screen buffer larger than the 176 by 208 view. updateView draws tiles into
 * that buffer as a wrapping ring, redrawing only strips that scroll in, and paint copies the
 * visible window to the screen in up to four pieces before drawing overlay fills.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private int cols;
    private int rows;
    private byte tileWidth;
    private byte tileHeight;
    private short mapWidth;
    private short mapHeight;
    /**
     * Frame sets indexed by id and shared by every map; loadMap reads an entry in when its bit in
     * dirtyBits gets set and releases it when the bit is cleared.
     */
    public static Tile[] sprites;
    /**
     * One bit per frame set id, set while that set is held in sprites; id 70 is bit 6 of word 1.
     * Created on the first loadMap with Game.frameSetCount / 64 + 1 words, e.g. 2 words for 100
     * sets.
     */
    public static long[] dirtyBits = null;
    /**
     * Each layer holds cols * rows bytes in row-major order (cell = row * cols + col); layer 0
     * indexes spriteParams, layer 1 altSpriteParams, and layer 2 holds the value isBlocked tests.
     */
    private byte[] layer0;
    private byte[] layer1;
    private byte[] layer2;
    private byte[] layer3;
    /**
     * Frame set ids the main palette uses; loadMap marks each of them as needed.
     */
    private short[] frameIds;
    private short[][] frameSeqs;
    /**
     * Byte pairs {frame set, frame}, reached from the first byte of a spriteParams pair.
     */
    private byte[] spriteRefs;
    /**
     * Byte pairs {spriteRefs pair index, transform} indexed by a layer 0 tile value: tile t uses
     * bytes 2t and 2t + 1.
     */
    private byte[] spriteParams;
    private byte frameCount;
    private int fullWidth;
    private int fullHeight;
    /**
     * Same layout as the main palette, used for layer 1 tiles.
     */
    private short[] altFrameIds;
    private short[][] altFrameSeqs;
    private byte[] altSpriteRefs;
    private byte[] altSpriteParams;
    private byte altFrameCount;
    /**
     * Tiles that fit across and down the view, rounded up, plus one.
     */
    private static byte viewCols;
    private static byte viewRows;
    /**
     * Size of the off-screen ring buffer in pixels; releaseBuffer sets both to 0, so the next
     * loadMap sees a size change and builds a new buffer.
     */
    private static int bufWidth;
    private static int bufHeight;
    private static Image buffer;
    private static Graphics bufGraphics;
    /**
     * Tile column and row range last drawn into the buffer by updateView, used to find the strips
     * to draw after a scroll.
     */
    private static int viewX0;
    private static int viewX1;
    private static int viewY0;
    private static int viewY1;
    /**
     * scaled turns on the proportional view mapping and is set by updateScaling; wrapped makes
     * paint copy the buffer to the screen.
     */
    private static boolean scaled = true;
    private static boolean wrapped = true;
    private static boolean overflow = false;
    private static byte typeZero = 0;
    private static byte typeOne = 1;

    public final void loadMap(int index, String name) {
        DataInputStream in = null;
        
        try {
            int i;
            // The bitset survives across maps, so frame sets that consecutive maps share stay in
            // memory.
            if (dirtyBits == null) {
                dirtyBits = new long[Game.frameSetCount / 64 + 1];
            }
			
            long[] loaded = new long[dirtyBits.length];
            long[] unloadBits = new long[dirtyBits.length];
            long[] newBits = new long[dirtyBits.length];
            in = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/bin/").append(name).toString()));
            // Section A: a count byte then count + 1 ints, read here to move the stream past it.
            int[] offsetsA = new int[in.readByte() + 1];
            for (i = 0; i < offsetsA.length; i++) {
                offsetsA[i] = in.readInt();
            }
			
            byte countB;
            // Section B: count + 1 offsets that bracket each map record, counted from the end of
            // this table.
            int[] offsetsB = new int[(countB = in.readByte()) + 1];
            for (i = 0; i < offsetsB.length; i++) {
                offsetsB[i] = in.readInt();
            }
			
            // E.g. offsets {0, 100, 250, 400} and index 1 skip 100 bytes; after the record, the
            // later skip of 400 - 250 = 150 bytes reaches the end of section B, which lines up
            // only if the record is exactly offsetsB[index + 1] - offsetsB[index] bytes.
            in.skipBytes(offsetsB[index]);
            // Only the low byte of each size is kept, so cols and rows lie in 0..255.
            cols = in.readShort() & 255;
            rows = in.readShort() & 255;
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            mapWidth = (short) (tileWidth * cols);
            mapHeight = (short) (tileHeight * rows);
            fullWidth = (short) (tileWidth * cols);
            fullHeight = (short) (tileHeight * rows);
            // Entries of sections C and D holding this map's main and alternate palettes.
            byte paletteIndex = in.readByte();
            byte altPaletteIndex = in.readByte();
            layer0 = new byte[cols * rows];
            in.readFully(layer0);
            layer1 = new byte[cols * rows];
            in.readFully(layer1);
            layer2 = new byte[cols * rows];
            in.readFully(layer2);
            // Layer 3 is not stored in the file and starts as all zeros.
            layer3 = new byte[layer2.length];
            in.skipBytes(offsetsB[countB] - offsetsB[index + 1]);
            int countC;
            int[] offsetsC = new int[(countC = in.readByte() & 255) + 1];
            for (i = 0; i < offsetsC.length; i++) {
                offsetsC[i] = in.readInt();
            }
			
            // Section C uses the same offset scheme as B: skip to the chosen palette, read it,
            // then skip to the section's end.
            in.skipBytes(offsetsC[paletteIndex]);
            frameCount = in.readByte();
            frameIds = new short[frameCount];
            frameSeqs = new short[frameCount][];
            for (i = 0; i < frameCount; i++) {
                frameIds[i] = in.readShort();
                // Mark each frame set the map needs, e.g. id 70 sets bit 6 of word 1.
                loaded[frameIds[i] / 64] |= 1L << frameIds[i] % 64;
            }
			
            for (i = 0; i < frameCount; i++) {
                int count = in.readShort();
                frameSeqs[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    frameSeqs[i][j] = in.readShort();
                }
            }
			
            // The count byte is unsigned and counts pairs, so 3 means 6 bytes.
            spriteRefs = new byte[(in.readByte() & 255) << 1];
            in.readFully(spriteRefs);
            spriteParams = new byte[(in.readByte() & 255) << 1];
            in.readFully(spriteParams);
            in.skipBytes(offsetsC[countC] - offsetsC[paletteIndex + 1]);
            int countD;
            int[] offsetsD = new int[(countD = in.readByte() & 255) + 1];
            for (i = 0; i < offsetsD.length; i++) {
                offsetsD[i] = in.readInt();
            }
			
            in.skipBytes(offsetsD[altPaletteIndex]);
            altFrameCount = in.readByte();
            altFrameIds = new short[altFrameCount];
            altFrameSeqs = new short[altFrameCount][];
            for (i = 0; i < altFrameCount; i++) {
                altFrameIds[i] = in.readShort();
                loaded[altFrameIds[i] / 64] |= 1L << altFrameIds[i] % 64;
            }
			
            for (i = 0; i < altFrameCount; i++) {
                int count = in.readShort();
                altFrameSeqs[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    altFrameSeqs[i][j] = in.readShort();
                }
            }
			
            altSpriteRefs = new byte[(in.readByte() & 255) << 1];
            in.readFully(altSpriteRefs);
            altSpriteParams = new byte[(in.readByte() & 255) << 1];
            in.readFully(altSpriteParams);
            in.skipBytes(offsetsD[countD] - offsetsD[altPaletteIndex + 1]);
            // Section E: one offset per frame set plus an end offset, so each set's byte length is
            // the difference of neighbouring offsets.
            int[] offsetsE = new int[Game.frameSetCount + 1];
            for (i = 0; i < offsetsE.length; i++) {
                offsetsE[i] = in.readInt();
            }
			
            // compare the frame sets this map needs with those already in memory
            for (i = 0; i < dirtyBits.length; i++) {
                // unloadBits is resident but not needed, newBits is needed but not resident, and
                // afterwards dirtyBits equals loaded. E.g. dirty 0110 and loaded 0011 give unload
                // 0100, new 0001 and dirty 0011.
                unloadBits[i] = (dirtyBits[i] ^ loaded[i]) & dirtyBits[i];
                newBits[i] = (dirtyBits[i] ^ loaded[i]) & loaded[i];
                dirtyBits[i] |= newBits[i];
                dirtyBits[i] &= ~unloadBits[i];
            }
			
            // Sets kept from the previous map are neither released nor read again.
            for (i = 0; i < Game.frameSetCount; i++) {
                if ((unloadBits[i / 64] & 1L << i % 64) != 0L) {
                    sprites[i].release();
                }
            }
			
            // Sets are stored in id order, so each set not read must be skipped by its exact
            // length to keep the next one aligned.
            for (i = 0; i < Game.frameSetCount; i++) {
                if ((newBits[i / 64] & 1L << i % 64) != 0L) {
                    sprites[i] = Tile.read(in);
                } 
                else {
                    in.skipBytes(offsetsE[i + 1] - offsetsE[i]);
                }
            }
			
            in.close();
            // With 16-pixel tiles this gives 11 + 1 = 12 columns; a width that does not divide 176
            // adds one more column before the extra one.
            viewCols = (byte) (176 / tileWidth);
            viewRows = (byte) (208 / tileHeight);
            if (176 % tileWidth != 0) {
                viewCols++;
            }
			
            if (208 % tileHeight != 0) {
                viewRows++;
            }
			
            viewCols++;
            viewRows++;
            int w;
            int h;
            // With 16-pixel tiles the buffer is 176 + 16 = 192 wide and 208 + 32 = 240 high;
            // 24-pixel tiles give (7 + 2) * 24 = 216 wide.
            if (176 % tileWidth == 0) {
                w = 176 + tileWidth;
            } 
            else {
                w = (176 / tileWidth + 2) * tileWidth;
            }
			
            if (208 % tileHeight == 0) {
                h = 208 + 2 * tileHeight;
            } 
            else {
                h = (208 / tileHeight + 2) * tileHeight;
            }
			
            // A new buffer is made and cleared only when the size changes; otherwise the existing
            // image and its content are reused.
            if (w != bufWidth || h != bufHeight) {
                bufWidth = w;
                bufHeight = h;
                buffer = Image.createImage(bufWidth, bufHeight);
                clearBuffer();
            }
        } 
        catch (Exception ex) {
            // A read error is printed, and the fields already set stay as they are.
            ex.printStackTrace();
        }
    }

    public final int getTile(byte layer, int x, int y) {
        // x and y are pixels; any cell above 797 is clamped to 797.
        int cell = y / tileHeight * cols + x / tileWidth;
        if (cell > 797) {
            cell = 797;
        }
		
        switch (layer) {
            case 0:
                // Layer 0 comes back unsigned (0..255); the other layers keep their sign, so a
                // stored -1 returns -1. An unknown layer also returns -1.
                return layer0[cell] & 255;
            case 1:
                return layer1[cell];
            case 2:
                return layer2[cell];
            case 3:
                return layer3[cell];
            default:
                return -1;
        }
    }

    public final short setTileByPixel(byte layer, int x, int y, byte value) {
        // The cell is found from pixels as in getTile and returned as a short.
        int cell = y / tileHeight * cols + x / tileWidth;
        setLayerValue(layer, value, cell);
        return (short) cell;
    }

    public final short setTileByCell(byte layer, int x, int y, byte value) {
        // x and y here are column and row, not pixels.
        int cell = y * cols + x;
        setLayerValue(layer, value, cell);
        return (short) cell;
    }

    private void setLayerValue(byte layer, byte value, int cell) {
        // Writes use the same clamp as getTile, so a cell past 797 writes cell 797.
        if (cell > 797) {
            cell = 797;
        }
		
        switch (layer) {
            case 0:
                layer0[cell] = value;
                break;
            case 1:
                layer1[cell] = value;
                break;
            case 2:
                layer2[cell] = value;
                break;
            case 3:
                layer3[cell] = value;
                break;
        }
    }

    // outside the map counts as blocked
    public final boolean isBlocked(int x, int y) {
        int cell;
        // Only a layer 2 value of 1 blocks; a cell index outside the layer's length counts as
        // outside the map.
        if ((cell = y / tileHeight * cols + x / tileWidth) >= 0 && cell < layer0.length) {
            byte type;
            return (type = layer2[cell]) == 1;
        } 
        else {
            return true;
        }
    }

    public final void unload() {
        // Drops the layers and palettes; sprites, dirtyBits and the buffer are left as they are.
        layer0 = null;
        layer1 = null;
        layer2 = null;
        layer3 = null;
        frameIds = null;
        frameSeqs = null;
        spriteRefs = null;
        spriteParams = null;
        altFrameIds = null;
        altFrameSeqs = null;
        altSpriteRefs = null;
        altSpriteParams = null;
    }

    public final void paint(Graphics graphics, int x, int y) {
        // origY keeps the unscaled y for the tile pass below, because in scaled mode y is
        // rewritten.
        int origY = y;
        int startX;
        int endX;
        if (scaled) {
            // map the view position proportionally onto the screen-sized range
            int scaledX = x * -176 / (fullWidth + 1 - 176);
            // E.g. fullHeight 415 and y 100 give 100 * -208 / 208 = -100.
            y = y * -208 / (fullHeight + 1 - 208);
            // These are the window edges in buffer coordinates; the buffer wraps, so the right
            // edge may come out smaller than the left.
            startX = scaledX % bufWidth;
            endX = (scaledX + 176) % bufWidth;
        } 
        else {
            startX = x % bufWidth;
            endX = (x + 176) % bufWidth;
        }
		
        int startY;
        int endY;
        if (scaled) {
            // In scaled mode a y of -208 or more fixes the window to -208..0 instead of taking it
            // modulo the buffer height.
            if (y >= -208) {
                startY = -208;
                endY = 0;
            } 
            else {
                startY = y;
                endY = (y + 208) % bufHeight;
            }
        } 
        else {
            startY = y % bufHeight;
            endY = (y + 208) % bufHeight;
        }
		
        if (wrapped) {
            // When endX is not greater than startX the window crosses the buffer's right edge:
            // e.g. bufWidth 192 and startX 100 give endX 84, copied as 92 pixels from x 100 and 84
            // pixels from x 0 placed at screen x 92.
            if (endX > startX) {
                if (endY > startY) {
                    drawBufferRegion(graphics, startX, startY, 176, 208, 0, 0);
                } 
                else {
                    drawBufferRegion(graphics, startX, startY, 176, 208 - endY, 0, 0);
                    drawBufferRegion(graphics, startX, 0, 176, endY, 0, 208 - endY);
                }
            } 
            else if (endY > startY) {
                drawBufferRegion(graphics, startX, startY, 176 - endX, 208, 0, 0);
                drawBufferRegion(graphics, 0, startY, endX, 208, 176 - endX, 0);
            } 
            else {
                // A window that crosses both edges is copied in four pieces, one per buffer
                // corner.
                drawBufferRegion(graphics, startX, startY, 176 - endX, 208 - endY, 0, 0);
                drawBufferRegion(graphics, startX, 0, 176 - endX, endY, 0, 208 - endY);
                drawBufferRegion(graphics, 0, startY, endX, 208 - endY, 176 - endX, 0);
                drawBufferRegion(graphics, 0, 0, endX, endY, 176 - endX, 208 - endY);
            }
        }
		
        byte offsetY;
        // Tile pass straight to the screen, starting at the tile under (x, origY) and shifted left
        // and up by the offset within that tile.
        if (scaled && wrapped) {
            short tileRow = (short) (origY / tileHeight);
            short tileCol = (short) (x / tileWidth);
            offsetY = (byte) (origY % tileHeight);
            byte offsetX = (byte) (x % tileWidth);
            short startDrawY = tileRow;
            short startDrawX = tileCol;
            Graphics gfx = graphics;
            TileMap map = this;
            int zero = 0;
            // The loops run one past the view's rounded-up tile count; rows and columns before the
            // map are skipped, and ones past its end stop the loop.
            int endDrawY = startDrawY + ((208 % map.tileHeight == 0 ? 208 : (208 / map.tileHeight + 1) * map.tileHeight) / map.tileHeight);
            int endDrawX = startDrawX + ((176 % map.tileWidth == 0 ? 176 : (176 / map.tileWidth + 1) * map.tileWidth) / map.tileWidth);
            for (int row = startDrawY; row <= endDrawY; row++) {
                if (row >= 0) {
                    if (row >= map.rows) {
                        break;
                    }
					
                    for (int col = startDrawX; col <= endDrawX; col++) {
                        if (col >= 0) {
                            if (col >= map.cols) {
                                break;
                            }
							
                            int px = (col - startDrawX) * map.tileWidth - offsetX;
                            int py = (row - startDrawY) * map.tileHeight - offsetY;
                            int idxA;
                            // A stored -1 stays -1 and means no tile; other values are made
                            // unsigned, so byte -2 becomes 254.
                            if ((idxA = map.layer0[row * map.cols + col]) != -1) {
                                idxA &= 255;
                            }
							
                            if (!scaled && idxA >= 0) {
                                byte spriteParamA = map.spriteParams[idxA << 1];
                                byte spriteParamB = map.spriteParams[(idxA << 1) + 1];
                                int refIdx = spriteParamA << 1;
                                byte refSprite = map.spriteRefs[refIdx++];
                                byte refFrame = map.spriteRefs[refIdx];
                                sprites[refSprite].drawFrame(gfx, refFrame, px, py, 20, spriteParamB);
                            }
							
                            int idxB;
                            if ((idxB = map.layer1[row * map.cols + col]) != -1) {
                                idxB &= 255;
                            }
							
                            // Tile t reads {ref index, transform} at altSpriteParams[2t] and [2t +
                            // 1], then {frame set, frame} at altSpriteRefs[2 * ref index]; t = 3
                            // reads bytes 6 and 7.
                            if (idxB >= 0) {
                                byte paramA;
                                int frame = (paramA = map.altSpriteParams[idxB << 1]) & 255;
                                byte transform = map.altSpriteParams[(idxB << 1) + 1];
                                int refIdx2 = frame << 1;
                                byte refSprite2 = map.altSpriteRefs[refIdx2++];
                                byte refFrame2;
                                int frame2 = (refFrame2 = map.altSpriteRefs[refIdx2]) & 255;
                                sprites[refSprite2].drawFrame(gfx, frame2, px, py, 20, transform);
                            }
                        }
                    }
                }
            }
        }
		
        // The overlays are drawn in the order black, red, white, each over the whole view with the
        // clip first reset to it.
        if (Actor.blackScreen || Actor.heroBlackScreen) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
        }
		
        // Red and white blink by drawing only on even frame counts.
        if (Actor.flashRed && Game.frameCounter % 2 == 0) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
        }
		
        if (Actor.flashWhite && Game.frameCounter % 2 == 0) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
        }
		
    }

    public static boolean hasFlag(byte flag) {
        // True when any bit of flag is set in Game.flags.
        if ((Game.flags & flag) != 0) {
            return true;
        } 
        else {
            return false;
        }
    }

    public static void updateScaling() {
        // Scaled mode is on exactly when bit value 2 or 4 of Game.flags is set.
        if (hasFlag((byte) 2) || hasFlag((byte) 4)) {
            scaled = true;
        } 
        else {
            scaled = false;
        }
    }

    public static void clearBuffer() {
        (bufGraphics = buffer.getGraphics()).setColor(0);
        bufGraphics.fillRect(0, 0, bufWidth, bufHeight);
    }

    public static void releaseBuffer() {
        bufHeight = 0;
        bufWidth = 0;
        bufGraphics = null;
        buffer = null;
        if (Game.current != null) {
            buffer = null;
            bufGraphics = null;
        }
    }

    private static void drawBufferRegion(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // Clips to the destination rectangle and draws the whole buffer shifted by (dstX - srcX,
        // dstY - srcY), so only the source rectangle at (srcX, srcY) shows; 20 is TOP | LEFT. The
        // clip then goes back to the full 176 by 208 view.
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    public final int getMapWidth() {
        return mapWidth;
    }

    public final int getMapHeight() {
        return mapHeight;
    }

    public final int getViewWidth() {
        return 176;
    }

    public final int getViewHeight() {
        return 208;
    }

    public final int getTileWidth() {
        return tileWidth;
    }

    public final int getTileHeight() {
        return tileHeight;
    }

    public final void updateView(int x, int y, boolean redraw) {
        int startCol;
        int endCol;
        int startRow;
        int endRow;
        if (scaled) {
            // Same proportional mapping as paint, so both agree on which part of the map is in
            // view.
            x = x * -176 / (fullWidth + 1 - 176);
            y = y * -208 / (fullHeight + 1 - 208);
        }
		
        startCol = x / tileWidth;
        // With 16-pixel tiles, startCol 2 gives endCol 2 + 11 = 13, and endRow is startRow + 13 +
        // 1.
        endCol = startCol + (176 + tileWidth - 1) / tileWidth;
        startRow = y / tileHeight;
        endRow = startRow + 208 / tileHeight + 1;
        int newStart;
        int newEnd;
        // A full redraw records the new window, so the strip checks below then find nothing to
        // draw.
        if (redraw) {
            redrawRegion(startCol, startRow, endCol, endRow);
            viewX0 = startCol;
            viewY0 = startRow;
            viewX1 = endCol;
            viewY1 = endRow;
        }
		
        // only the columns and rows that scrolled into view are redrawn
        if (viewX0 != startCol || viewX1 != endCol) {
            // Scrolling right draws only columns after the old right edge, e.g. old 0..11 and new
            // 2..13 draw 12..13; scrolling left draws from the new start to just before the old
            // start.
            if (viewX0 < startCol) {
                newStart = viewX1 + 1;
                newEnd = endCol;
            } 
            else {
                newStart = startCol;
                newEnd = viewX0 - 1;
            }
			
            redrawRegion(newStart, startRow, newEnd, endRow);
            viewX0 = startCol;
            viewX1 = endCol;
        }
		
        if (viewY0 != startRow || viewY1 != endRow) {
            // The row strip spans the new column range, so a corner that both strips cover is
            // drawn twice.
            if (viewY0 < startRow) {
                newStart = viewY1 + 1;
                newEnd = endRow;
            } 
            else {
                newStart = startRow;
                newEnd = viewY0 - 1;
            }
			
            redrawRegion(startCol, newStart, endCol, newEnd);
            viewY0 = startRow;
            viewY1 = endRow;
        }
		
    }

    private void redrawRegion(int x0, int y0, int x1, int y1) {
        // The range is clamped to the map; a range left empty (start past end) draws nothing.
        if (x0 < 0) {
            x0 = 0;
        }
		
        if (y0 < 0) {
            y0 = 0;
        }
		
        if (x1 >= cols) {
            x1 = cols - 1;
        }
		
        if (y1 >= rows) {
            y1 = rows - 1;
        }
		
        int tileVal = 0;
        // Tile (col, row) always lands at (col * tileWidth % bufWidth, row * tileHeight %
        // bufHeight), the same wrap paint uses to read the buffer; positions step by one tile and
        // wrap by subtraction.
        int dstY = y0 * tileHeight % bufHeight;
        for (int row = y0; row <= y1; row++) {
            int dstX = x0 * tileWidth % bufWidth;
            for (int col = x0; col <= x1; col++) {
                // Pass 0 draws layer 0, and pass 1 draws layer 1 over it.
                for (int layerIdx = 0; layerIdx < 3; layerIdx++) {
                    int cell = cols * row + col;
                    if (layerIdx == 0) {
                        // Values -128..-2 become 128..254; -1 stays negative and means no tile.
                        if ((tileVal = layer0[cell]) < -1) {
                            tileVal &= 255;
                        }
                    } 
                    else if (layerIdx == typeOne) {
                        if ((tileVal = layer1[cell]) < -1) {
                            tileVal &= 255;
                        }
                    }
					
                    if (tileVal >= 0) {
                        if (layerIdx == 0) {
                            // A bad palette or sprite index in layer 0 prints a trace and skips
                            // only that tile.
                            try {
                                int pIdx = spriteParams[tileVal << 1] & 255;
                                byte transform = spriteParams[(tileVal << 1) + 1];
                                tileVal = pIdx << 1;
                                byte sprite = spriteRefs[tileVal++];
                                int frame = spriteRefs[tileVal] & 255;
                                sprites[sprite].drawFrame(bufGraphics, frame, dstX, dstY, 20, transform);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } 
                        else if (layerIdx == 1 && !scaled) {
                            int pIdx = altSpriteParams[tileVal << 1] & 255;
                            byte transform = altSpriteParams[(tileVal << 1) + 1];
                            tileVal = pIdx << 1;
                            byte sprite = altSpriteRefs[tileVal++];
                            int frame = altSpriteRefs[tileVal] & 255;
                            sprites[sprite].drawFrame(bufGraphics, frame, dstX, dstY, 20, transform);
                        }
                    }
                }
				
                if ((dstX += tileWidth) >= bufWidth) {
                    dstX -= bufWidth;
                }
            }
			
            if ((dstY += tileHeight) >= bufHeight) {
                dstY -= bufHeight;
            }
        }

    }
}
