#!/usr/bin/env python3
"""Writes OWNER-GAME's binary map data: src/main/resources/bin/map.bin (TileMap.loadMap layout,
TileMap.java:47-170): 3 maps 42x19 of 16x16 tiles sharing one tile set of placeholder boxes.
Run from the project root: python3 tools/gen_game.py"""
import struct

OUT = 'src/main/resources/'
COLS, ROWS, TW, TH = 42, 19, 16, 16   # 42*19 = 798 cells (TileMap caps cells at 797)
GROUND = 12                           # first walkable row (y 192)

def tile_boxes(colors):
    # Tile.read kind 1: placeholder boxes: short n, n x (int fill ARGB, int outline ARGB, short w, short h)
    b = struct.pack('>bh', 1, len(colors))
    for fill, line in colors:
        b += struct.pack('>IIhh', fill, line, TW, TH)
    return b

# tile set 0: 0 sky, 1 far hills, 2 wall, 3 road, 4 road dark, 5 grass edge, 6 night sky, 7 sand, 8 sand dark, 9 stone
SET0 = [(0xFF6FA8DC, 0), (0xFF3C6E47, 0), (0xFF7A5230, 0xFF5A3A20), (0xFFC8B07A, 0), (0xFFB89F68, 0),
        (0xFF4F9A3A, 0xFF3F7A2A), (0xFF1A2340, 0), (0xFFE0C890, 0), (0xFFD0B478, 0), (0xFF707070, 0xFF505050)]

def palette(ids):
    # frame set list, sequences (none), spriteRefs pairs (set, frame), spriteParams pairs (ref, transform)
    b = struct.pack('>b', 1) + struct.pack('>h', 0)      # uses frame set 0
    b += struct.pack('>h', 0)                            # no frame sequence for set 0
    b += struct.pack('>B', len(ids))
    for f in ids:
        b += struct.pack('>bb', 0, f)
    b += struct.pack('>B', len(ids))
    for r in range(len(ids)):
        b += struct.pack('>bb', r, 0)
    return b

# tile values index the palette: 0 sky, 1 hills, 2 wall, 3 road, 4 road dark, 5 edge
PALETTES = [[0, 1, 2, 3, 4, 5], [0, 9, 2, 7, 8, 5], [6, 9, 2, 3, 4, 9]]

def layout(kind):
    l0, l1, l2 = [], [], []
    for r in range(ROWS):
        for c in range(COLS):
            if r < 7:
                v = 0
            elif r < 10:
                v = 1 if (kind == 0 or (c + r) % 5) else 2
            elif r < GROUND - 1:
                v = 2
            elif r == GROUND - 1:
                v = 5
            else:
                v = 3 if (r + c) % 2 else 4
            l0.append(v)
            l1.append(-1)
            l2.append(1 if r < GROUND else 0)
    return bytes(x & 255 for x in l0) + bytes(x & 255 for x in l1) + bytes(l2)

def section(records):
    offs, data = [0], b''
    for rec in records:
        data += rec
        offs.append(len(data))
    return offs, data

maps = []
for m in range(3):
    maps.append(struct.pack('>hhbbbb', COLS, ROWS, TW, TH, m, 0) + layout(m))
ob, db = section(maps)
oc, dc = section([palette(p) for p in PALETTES])
od, dd = section([palette([0])])          # layer 1 palette (unused: layer 1 is empty)
oe, de = section([tile_boxes(SET0)])

out = struct.pack('>b', 0) + struct.pack('>i', 0)                 # section A: no records
out += struct.pack('>b', len(maps)) + b''.join(struct.pack('>i', o) for o in ob) + db
out += struct.pack('>B', len(PALETTES)) + b''.join(struct.pack('>i', o) for o in oc) + dc
out += struct.pack('>B', 1) + b''.join(struct.pack('>i', o) for o in od) + dd
out += b''.join(struct.pack('>i', o) for o in oe) + de           # frame set offsets (Game.frameSetCount = 1)
open(OUT + 'bin/map.bin', 'wb').write(out)
