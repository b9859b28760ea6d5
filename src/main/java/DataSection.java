/*
 * Loads binary map sections and the tiles they use from a bundled resource. loadAll reads a header
 * of section and tile counts plus a byte-offset table. It walks the sections in file order,
 * parsing the requested ones with read and skipping the rest by offset difference. It then reads
 * the tile offset table, marks every tile id and link that a loaded section references in a bit
 * set, and reads only the marked tiles into the caller's bank. Because the stream is sequential,
 * every read and skip must follow the file layout exactly.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataSection {
	// Section data fields
	protected short[] ids;
	public short count;
	private short[][] subIds;
	protected short[][] links;
	private short offsetCount;
	protected int[] offsets;
	private short pairCount;
	protected byte[] pairBytes;
	protected byte[] flags;
	protected short[] indexTable;
	private short dataCount;
	protected int[] dataOffsets;
	protected byte[] codes;
	protected byte[] altBytes;
	private short codeCount;
	protected short[] codeIndex;
	protected short[] pairs;
	private short pairEntryCount;
	protected short[] wordsX;
	protected short[] wordsY;
	private short countX;
	private short countY;
	protected byte[] extra;
	private short extraCount;
	protected short[] tileIndex;
	/**
	 * Static, so one tile array serves every section; getTile indexes it through tileIndex.
	 */
	public static Tile[] tiles;    // Shared tile set for all sections
	// Runtime buffer for temporary calculations
	protected short[] scratch;
	// Parse this section's data from the stream
	private void read(DataInputStream in) throws IOException {
		short tmpShort;
		// Each block is a length prefix followed by its data, read in fixed order. A negative
		// short count makes the array allocation throw, and loadAll catches that.
		count = in.readShort();
		ids = new short[count];
		tileIndex = new short[count];
		subIds = new short[count][];
		links = new short[count][];
		for(int i = 0; i < count; i++) {
			ids[i] = in.readShort();
			// tileIndex starts as a copy of ids, so getTile initially returns tiles[id] for a
			// matching id.
			tileIndex[i] = ids[i];
		}
		for(int i = 0; i < count; i++) {
			tmpShort = in.readShort();
			subIds[i] = new short[tmpShort];
			for(int r = 0; r < tmpShort; r++) {
				subIds[i][r] = in.readShort();
			}
		}
		for(int i = 0; i < count; i++) {
			// This count is a single signed byte, so an entry can hold at most 127 links.
			byte small = in.readByte();
			links[i] = new short[small];
			for(int r = 0; r < small; r++) {
				links[i][r] = in.readShort();
			}
		}
		offsetCount = in.readShort();
		offsets = new int[offsetCount];
		for(int i = 0; i < offsetCount; i++) {
			offsets[i] = in.readInt();
		}
		pairCount = in.readShort();
		// Each pair takes two bytes, for example 3 pairs read 6 bytes, followed by one flag byte
		// per pair.
		pairBytes = new byte[pairCount << 1];
		in.readFully(pairBytes);
		flags = new byte[pairCount];
		in.readFully(flags);
		// The table holds one more short than there are pairs: 3 pairs read 4 shorts. codeIndex
		// follows the same rule.
		indexTable = new short[pairCount + 1];
		for(int i = 0; i < indexTable.length; i++) {
			indexTable[i] = in.readShort();
		}
		dataCount = in.readShort();
		dataOffsets = new int[dataCount];
		for(int i = 0; i < dataCount; i++) {
			dataOffsets[i] = in.readInt();
		}
		codeCount = in.readShort();
		codes = new byte[codeCount];
		in.readFully(codes);
		altBytes = new byte[codeCount];
		in.readFully(altBytes);
		codeIndex = new short[codeCount + 1];
		for(int i = 0; i < codeIndex.length; i++) {
			codeIndex[i] = in.readShort();
		}
		pairEntryCount = in.readShort();
		pairs = new short[pairEntryCount << 1];
		for(int i = 0; i < pairs.length; i++) {
			pairs[i] = in.readShort();
		}
		countX = in.readShort();
		countY = in.readShort();
		// Four shorts per entry, so countX = 2 reads 8 shorts for wordsX before any of wordsY.
		wordsX = new short[countX << 2];
		wordsY = new short[countY << 2];
		for(int i = 0; i < wordsX.length; i++) {
			wordsX[i] = in.readShort();
		}
		for(int i = 0; i < wordsY.length; i++) {
			wordsY[i] = in.readShort();
		}
		extraCount = in.readShort();
		// Five bytes per extra entry.
		extra = new byte[extraCount * 5];
		in.readFully(extra);
		DataSection sec = this;
		if(sec.scratch == null) {
			sec.scratch = new short[sec.count];
		}
		short[] temp = new short[sec.count];
		System.arraycopy(sec.scratch, 0, temp, 0, sec.count);
	}

	// Look up a tile by its id (convenience, uses shared tile bank)
	protected final Tile getTile(int id) {
		int i = 0;
		// Linear scan, and the first matching id wins.
		while(i < count) {
			if(ids[i] == id) break;
			i++;
		}
		return tiles[tileIndex[i]];
	}

	// Mark which tiles this section uses
	private void markUsed(long[] usedFlags) {
		for(int i = 0; i < ids.length; i++) {
			// Sets bit (id % 64) of word (id / 64): id 70 sets bit 6 of word 1. The entry's own id
			// and each of its links are marked.
			usedFlags[ids[i] / 64] |= 1L << ids[i] % 64;
			for(int r = 0; r < links[i].length; r++) {
				usedFlags[links[i][r] / 64] |= 1L << links[i][r] % 64;
			}
		}
	}

	// Load the requested sections and the tiles they use; other entries are skipped
	public static DataSection[] loadAll(String res, int[] section, DataSection[] allSections, Tile[] tileBank) {
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(res));
		try {
			// One long per 64 tiles, plus one: a bank of 130 tiles gets 3 longs.
			long[] usedFlags = new long[(tileBank.length / 64) + 1];
			short sectionCount = in.readShort();
			short tileCount = in.readShort();
			int[] sectionOffsets = new int[sectionCount + 1];
			for(int i = 0; i < sectionOffsets.length; i++) {
				sectionOffsets[i] = in.readInt();
			}
			// Sorting lets a single forward pass meet the wanted sections in file order; loadIndex
			// points at the next wanted index.
			sortIndices(section);
			int loadIndex = 0;
			for(int i = 0; i < allSections.length; i++) {
				if(section.length > 0 && i == section[loadIndex]) {
					allSections[i] = new DataSection();
					allSections[i].read(in);
					loadIndex++;
					// Clamping keeps section[loadIndex] inside the array after the last wanted
					// section has been read.
					if(loadIndex >= section.length - 1) {
						loadIndex = section.length - 1;
					}
				} else if(i < sectionCount) {
					// Skips a section's byte length: offsets 100 and 340 skip 240 bytes. Indices
					// at or beyond sectionCount read nothing.
					in.skip(sectionOffsets[i + 1] - sectionOffsets[i]);
				}
			}
			// The tile offset table sits after all section data, so it is only reached once the
			// loop has consumed or skipped every section.
			int[] tileOffsets = new int[tileCount + 1];
			for(int i = 0; i < tileOffsets.length; i++) {
				tileOffsets[i] = in.readInt();
			}
			// Marking runs after every requested section is read, because it needs their ids and
			// links.
			for(int i = 0; i < section.length; i++) {
				allSections[section[i]].markUsed(usedFlags);
			}
			// Tiles are read in stream order. A marked tile is parsed; an unmarked one is skipped
			// by the difference between its offsets.
			for(int i = 0; i < tileBank.length && i < tileOffsets.length - 1; i++) {
				if((usedFlags[i / 64] & (1L << (i % 64))) != 0L) {
					tileBank[i] = Tile.read(in);
				} else {
					in.skip(tileOffsets[i + 1] - tileOffsets[i]);
				}
			}
			in.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return allSections;
	}

	// Simple bubble sort into ascending order
	private static void sortIndices(int[] arr) {
		// Sorts in place, so the caller's section array comes back reordered.
		for(int i = 1; i < arr.length; i++) {
			for(int r = arr.length - 1; r >= i; r--) {
				if(arr[r] < arr[r - 1]) {
					int tmp = arr[r - 1];
					arr[r - 1] = arr[r];
					arr[r] = tmp;
				}
			}
		}
	}

	// Release the bulk data arrays of this section
	public final void clear() {
		// ids, links, tileIndex and the index tables are kept, so getTile and markUsed still work
		// after clearing.
		offsets = null;
		pairBytes = null;
		flags = null;
		dataOffsets = null;
		codes = null;
		altBytes = null;
		pairs = null;
		wordsX = null;
		wordsY = null;
		extra = null;
	}
}
