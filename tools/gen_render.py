#!/usr/bin/env python3
"""Generates the render resources of the game (placeholder art, real layout data):

  src/main/resources/bin/uiform.bin   UI screens (UiLayout.readStrings/readFrames)
  src/main/resources/bin/uires.bin    UI sprite pack, one section (DataSection.loadAll)
  src/main/resources/bin/sprite.bin   game sprite pack, section i = sprite id i
  src/main/resources/*.png            small images loaded by MathUtil.loadImage

Pack format (DataSection.loadAll): short sectionCount, short tileCount,
int sectionOffsets[sectionCount + 1], the sections (DataSection.read),
int tileOffsets[tileCount + 1], the tiles (Tile.read).
Section layout: see Sprite.java; tile layout: see Tile.java.

Run from the repository root: python3 tools/gen_render.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


class W:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)

    def ubyte(self, v):
        self.b += struct.pack('>B', v & 255)

    def short(self, v):
        self.b += struct.pack('>h', v)

    def int(self, v):
        self.b += struct.pack('>i', v if v < 0x80000000 else v - 0x100000000)

    def utf(self, s):
        e = s.encode('utf-8')
        self.b += struct.pack('>H', len(e)) + e


# ---------------------------------------------------------------- tiles

class Bank:
    """Tile bank: box tiles (kind 1), label tiles (kind 2), image strips (kind 0)."""

    def __init__(self):
        self.tiles = []       # [kind, frames or (fw, fh, png)]
        self.index = {}       # key -> (tile, frame)
        self.open = {}        # kind -> tile id being filled

    def _add(self, kind, key, frame):
        if key in self.index:
            return self.index[key]
        t = self.open.get(kind)
        if t is None or len(self.tiles[t][1]) >= 255:
            t = len(self.tiles)
            self.tiles.append([kind, []])
            self.open[kind] = t
        self.tiles[t][1].append(frame)
        ref = (t, len(self.tiles[t][1]) - 1)
        self.index[key] = ref
        return ref

    def box(self, fill, line, w, h):
        return self._add(1, ('b', fill, line, w, h), (fill, line, w, h))

    def text(self, color, s):
        return self._add(2, ('t', color, s), (color, s))

    def strip(self, fw, fh, png):
        self.tiles.append([0, (fw, fh, png)])
        return len(self.tiles) - 1

    def size(self, ref):
        kind, frames = self.tiles[ref[0]]
        if kind == 1:
            f = frames[ref[1]]
            return f[2], f[3]
        if kind == 2:
            return 6 * len(frames[ref[1]][1]) + 6, 14   # estimate for centring
        return frames[0], frames[1]

    def serialize(self, t):
        w = W()
        kind, frames = self.tiles[t]
        w.byte(kind)
        if kind == 0:
            fw, fh, png = frames
            w.short(fw)
            w.short(fh)
            w.int(len(png))
            w.b += png
        elif kind == 1:
            w.short(len(frames))
            for fill, line, bw, bh in frames:
                w.int(fill)
                w.int(line)
                w.short(bw)
                w.short(bh)
        else:
            w.short(len(frames))
            for color, s in frames:
                w.int(color)
                w.utf(s)
        return bytes(w.b)


# ---------------------------------------------------------------- sprites

class SpriteDef:
    """One section: pieces, image frames, boxes, actions, action frames."""

    def __init__(self, bank):
        self.bank = bank
        self.pieces = []     # (tile, tileframe, transform, x, y)
        self.frames = []     # (start, end, body, atk)
        self.frame_keys = {}
        self.bodies = []
        self.atks = []
        self.actions = []    # (flag, speed, [action frames])

    def frame(self, parts, body=None, atk=None):
        """parts: list of ((tile, frame), x, y[, transform]); boxes x0, y0, x1, y1."""
        key = (tuple(tuple(p) for p in parts), tuple(body) if body else None, tuple(atk) if atk else None)
        if key in self.frame_keys:
            return self.frame_keys[key]
        start = len(self.pieces)
        for p in parts:
            ref, x, y = p[0], p[1], p[2]
            tr = p[3] if len(p) > 3 else 0
            self.pieces.append((ref[0], ref[1], tr, x, y))
        bi = ai = -1
        if body:
            if tuple(body) in self.bodies:
                bi = self.bodies.index(tuple(body))
            else:
                bi = len(self.bodies)
                self.bodies.append(tuple(body))
        if atk:
            if tuple(atk) in self.atks:
                ai = self.atks.index(tuple(atk))
            else:
                ai = len(self.atks)
                self.atks.append(tuple(atk))
        self.frames.append((start, len(self.pieces), bi, ai))
        fid = len(self.frames) - 1
        self.frame_keys[key] = fid
        return fid

    def action(self, seq, flag=0, speed=0):
        """seq: list of (frame, duration[, hit level, damage %, movement, event tag])."""
        self.set_action(len(self.actions), seq, flag, speed)
        return len(self.actions) - 1

    def set_action(self, i, seq, flag=0, speed=0):
        while len(self.actions) <= i:
            self.actions.append(None)
        self.actions[i] = (flag, speed, [tuple(x) + (0, 0, 0, 0)[len(x) - 2:] for x in seq])

    def serialize(self):
        w = W()
        ids = sorted(set(p[0] for p in self.pieces))
        w.short(len(ids))
        for t in ids:
            w.short(t)
        for t in ids:
            w.short(0)          # sub ids
        for t in ids:
            w.byte(0)           # linked tiles
        w.short(len(self.pieces))
        for t, f, tr, x, y in self.pieces:
            w.int(t << 16 | f << 8 | tr)
        w.short(len(self.frames))
        for s, e, bi, ai in self.frames:
            w.byte(bi)
            w.byte(ai)
        for _ in self.frames:
            w.byte(0)
        for s, e, bi, ai in self.frames:
            w.short(s)
        w.short(self.frames[-1][1] if self.frames else 0)
        afs = []
        starts = []
        for a in self.actions:
            starts.append(len(afs))
            afs.extend(a[2])
        w.short(len(afs))
        for af in afs:
            w.int(af[0])
        w.short(len(self.actions))
        for a in self.actions:
            w.byte(a[0])
        for a in self.actions:
            w.byte(a[1])
        for s in starts:
            w.short(s)
        w.short(len(afs))
        w.short(len(self.pieces))
        for t, f, tr, x, y in self.pieces:
            w.short(x)
            w.short(y)
        w.short(len(self.bodies))
        w.short(len(self.atks))
        for b in self.bodies:
            for v in b:
                w.short(v)
        for b in self.atks:
            for v in b:
                w.short(v)
        w.short(len(afs))
        for fr, dur, hit, dmg, move, tag in afs:
            w.ubyte(dur)
            w.byte(hit)
            w.ubyte(dmg)
            w.byte(move)
            w.byte(tag)
        return bytes(w.b)


def write_pack(path, sections, bank):
    w = W()
    blobs = [s.serialize() for s in sections]
    tiles = [bank.serialize(t) for t in range(len(bank.tiles))]
    w.short(len(blobs))
    w.short(len(tiles))
    off = 0
    w.int(0)
    for b in blobs:
        off += len(b)
        w.int(off)
    for b in blobs:
        w.b += b
    off = 0
    w.int(0)
    for t in tiles:
        off += len(t)
        w.int(off)
    for t in tiles:
        w.b += t
    save(path, bytes(w.b))


def save(rel, data):
    p = os.path.join(ROOT, rel)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)
    print('%-28s %6d bytes' % (rel, len(data)))


# ---------------------------------------------------------------- PNG

def png(w, h, pix):
    """pix(x, y) -> (r, g, b, a)"""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw += bytes(pix(x, y))

    def chunk(t, d):
        c = struct.pack('>I', len(d)) + t + d
        return c + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


# 5x7 glyphs
GLYPHS = {
    '0': ['01110', '10001', '10011', '10101', '11001', '10001', '01110'],
    '1': ['00100', '01100', '00100', '00100', '00100', '00100', '01110'],
    '2': ['01110', '10001', '00001', '00010', '00100', '01000', '11111'],
    '3': ['11110', '00001', '00001', '01110', '00001', '00001', '11110'],
    '4': ['00010', '00110', '01010', '10010', '11111', '00010', '00010'],
    '5': ['11111', '10000', '11110', '00001', '00001', '10001', '01110'],
    '6': ['00110', '01000', '10000', '11110', '10001', '10001', '01110'],
    '7': ['11111', '00001', '00010', '00100', '01000', '01000', '01000'],
    '8': ['01110', '10001', '10001', '01110', '10001', '10001', '01110'],
    '9': ['01110', '10001', '10001', '01111', '00001', '00010', '01100'],
    '/': ['00001', '00010', '00010', '00100', '01000', '01000', '10000'],
    '+': ['00000', '00100', '00100', '11111', '00100', '00100', '00000'],
    '-': ['00000', '00000', '00000', '11111', '00000', '00000', '00000'],
}


def digit_png(chars, cell, color):
    """A strip of 7-pixel cells, one glyph each (the last cell may be narrower)."""
    widths = [cell] * len(chars)
    total = sum(widths)

    def pix(x, y):
        i = min(x // cell, len(chars) - 1)
        gx = x - i * cell - 1
        g = GLYPHS[chars[i]]
        if 0 <= gx < 5 and y < 7 and g[y][gx] == '1':
            return color + (255,)
        return (0, 0, 0, 0)
    return png(total, 7, pix)


def solid_png(w, h, fill, line=None):
    def pix(x, y):
        if line and (x == 0 or y == 0 or x == w - 1 or y == h - 1):
            return line + (255,)
        return fill + (255,) if fill else (0, 0, 0, 0)
    return png(w, h, pix)


def shape_png(rows, color):
    h = len(rows)
    w = len(rows[0])
    return png(w, h, lambda x, y: color + (255,) if rows[y][x] == '1' else (0, 0, 0, 0))


# ---------------------------------------------------------------- UI

OX, OY = 32, 56      # screen (0, 0) in the 240x320 design space

PAGE = (0xFF182838, 0xFFC8A050)
PANEL = (0xFF24405C, 0xFFE0C070)
BOX = (0xFF30506C, 0xFF8098B0)
CELL = (0xFF102030, 0xFF8098B0)
LABEL = 0xFFE8D8A0
HILITE = (0xFFFFE040, 0xFFFF9020)

# kinds: page, panel, box, cell (+cursor), btn (+cursor, label), sel (cursor only),
#        label (text only), text (hidden text field, mode), hide (hidden rect),
#        title (library title box + label), pic (top-left anchored box + label)


def grid(first, n, cols, x0, y0, dx, dy, w, h, kind='cell'):
    return [(first + i, x0 + (i % cols) * dx, y0 + (i // cols) * dy, w, h, kind) for i in range(n)]


def cross(labels):
    """A small cross menu centred on the screen: up, left, down, right."""
    c = [(0, 40, 66, 96, 76, 'panel')]
    pos = [(64, 70), (44, 94), (64, 118), (92, 94)]
    for i, s in enumerate(labels):
        if s:
            c.append((2 + i, pos[i][0], pos[i][1], 48, 16, 'btn', s))
    return c


SCREENS = {
    0: [(3, -300, -300, 60, 16, 'title', '属性'), (4, -300, -300, 60, 16, 'title', '装备'),
        (5, -300, -300, 60, 16, 'title', '技能'), (6, -300, -300, 60, 16, 'title', '成就'),
        (7, -300, -300, 60, 16, 'title', '系统'), (8, -300, -300, 20, 20, 'sel'),
        (10, -300, -300, 60, 16, 'title', '商店'), (11, -300, -300, 60, 16, 'title', '仓库'),
        (16, -300, -300, 60, 16, 'title', '兑换'),
        (17, -300, -300, 120, 56, 'pic', '存档一'), (18, -300, -300, 120, 56, 'pic', '存档二'),
        (19, -300, -300, 120, 56, 'pic', '存档三')],
    1: [(0, 0, 0, 176, 208, 'page'), (27, 100, 2, 60, 16, 'hide'), (17, 6, 26, 64, 104, 'box')]
       + [(2 + i, 76, 26 + i * 19, 28, 14, 'label', s) for i, s in
          enumerate(['等级', '经验', '生命', '怒气', '攻击', '防御', '幸运', '暴击', '金钱'])]
       + [(c, 106, 26 + i * 19, 68, 14, 'hide') for i, c in enumerate([18, 19, 20, 22, 21, 23, 24, 25, 26])],
    2: [(0, 0, 0, 176, 208, 'page'), (33, 100, 2, 60, 16, 'hide'), (31, 4, 22, 50, 70, 'box'),
        (6, 60, 24, 20, 20, 'cell'), (7, 60, 46, 20, 20, 'cell'), (8, 60, 68, 20, 20, 'cell'),
        (9, 84, 24, 20, 20, 'cell'), (10, 84, 46, 20, 20, 'cell'),
        (2, 4, 4, 28, 14, 'label', '金钱'), (32, 34, 6, 50, 12, 'hide')]
       + [(12 + i, 4 + i * 43, 96, 40, 16, 'btn', s) for i, s in enumerate(['道具', '装备', '材料', '任务'])]
       + grid(16, 14, 7, 6, 118, 22, 24, 20, 20)
       + [(30, 162, 118, 8, 44, 'box'), (34, 4, 116, 156, 48, 'hide')],
    3: [(0, 0, 0, 176, 208, 'page'), (10, 100, 2, 60, 16, 'hide'),
        (6, 18, 30, 66, 20, 'btn', '主动技能'), (7, 92, 30, 66, 20, 'btn', '被动技能'),
        (2, 40, 60, 48, 14, 'label', '技能点'), (8, 96, 60, 60, 14, 'hide'),
        (9, 10, 84, 156, 116, 'text', 1)],
    4: [(0, 0, 0, 176, 208, 'page'), (11, 6, 22, 56, 82, 'box')]
       + grid(6, 4, 4, 70, 30, 26, 0, 22, 22)
       + [(12, 8, 112, 160, 72, 'text', 1), (2, 70, 188, 48, 14, 'label', '技能点'), (13, 120, 188, 50, 14, 'hide')],
    5: [(0, 0, 0, 176, 208, 'page'),
        (2, 4, 20, 28, 14, 'label', '等级'), (64, 34, 22, 30, 12, 'hide'),
        (3, 66, 20, 28, 14, 'label', '点数'), (65, 96, 22, 30, 12, 'hide'),
        (4, 4, 36, 28, 14, 'label', '攻击'), (66, 34, 38, 30, 12, 'hide'),
        (5, 66, 36, 28, 14, 'label', '防御'), (68, 96, 38, 30, 12, 'hide'),
        (6, 124, 20, 48, 14, 'label', '金钱'), (71, 124, 38, 50, 12, 'hide'),
        (70, 4, 48, 134, 12, 'hide'), (69, 136, 52, 40, 10, 'hide')]
       + [(7 + i, 70 + i * 26, 30, 22, 22, 'sel') for i in range(4)]
       + grid(17, 6, 6, 8, 66, 20, 0, 18, 18)
       + grid(23, 8, 8, 8, 86, 20, 0, 18, 18)
       + grid(31, 8, 8, 8, 106, 20, 0, 18, 18)
       + [(44, 8 + 5 * 20 - 40, 66, 18, 18, 'hide'), (52, 8 + 7 * 20 - 40, 86, 18, 18, 'hide'),
          (60, 8 + 7 * 20 - 40, 106, 18, 18, 'hide'),
          (62, 6, 128, 52, 72, 'box'), (63, 62, 128, 110, 72, 'text', 1)],
    6: [(0, 0, 0, 176, 208, 'page'), (15, 100, 2, 60, 16, 'hide'), (4, 164, 24, 6, 102, 'box'),
        (2, 4, 4, 28, 14, 'label', '金钱')]
       + [(10 + i, 6, 24 + i * 34, 130, 32, 'sel') for i in range(3)]
       + [(13, 8, 130, 160, 30, 'text', 1), (14, 8, 164, 160, 38, 'text', 1)],
    7: [(0, 0, 0, 176, 208, 'page'), (20, 100, 2, 60, 16, 'hide'),
        (10, 38, 30, 100, 20, 'btn', '最高纪录'), (11, 38, 56, 100, 20, 'btn', '上传积分'),
        (12, 38, 82, 100, 20, 'btn', '任务'), (13, 38, 108, 48, 20, 'btn', '连击开'),
        (14, 90, 108, 48, 20, 'btn', '连击关'), (15, 38, 134, 48, 20, 'sel'), (16, 90, 134, 48, 20, 'sel'),
        (17, 38, 160, 100, 20, 'btn', '返回主菜单')],
    8: cross(['查看', '装备', '丢弃', '宝石']),
    9: cross(['查看', '使用', '丢弃', None]),
    10: cross(['查看', '升级', '重置', None]),
    11: [(0, 0, 0, 176, 208, 'page'), (11, 100, 2, 60, 16, 'hide'),
         (2, 4, 4, 28, 14, 'label', '金钱'), (10, 34, 6, 50, 12, 'hide')]
        + [(12 + i, 6 + i * 56, 22, 52, 16, 'btn', s) for i, s in enumerate(['道具', '装备', '其他'])]
        + grid(15, 14, 7, 6, 42, 22, 22, 20, 20)
        + [(3, 6, 90, 28, 14, 'label', '价格'), (8, 36, 92, 60, 12, 'hide'),
           (9, 8, 108, 160, 94, 'text', 1)],
    12: [(0, 24, 56, 128, 96, 'panel'), (2, 24, 60, 128, 14, 'text', 2), (3, 24, 78, 128, 14, 'text', 2),
         (6, 36, 98, 40, 14, 'label', '数量'), (4, 80, 98, 60, 14, 'text', 2),
         (7, 36, 118, 40, 14, 'label', '总价'), (5, 80, 118, 60, 14, 'text', 2)],
    13: 'popup13',
    15: [(1, 8, 28, 160, 152, 'panel'), (2, 8, 32, 160, 14, 'label', '选择存档'),
         (9, 28, 52, 120, 56, 'hide'), (10, 28, 114, 120, 14, 'text', 2),
         (11, 28, 160, 120, 14, 'text', 2)],
    16: [(0, 12, 40, 152, 132, 'panel'), (2, 20, 48, 22, 22, 'cell'), (3, 48, 52, 110, 14, 'hide'),
         (4, 20, 76, 136, 90, 'text', 1)],
    19: [(0, 8, 14, 160, 186, 'panel'), (6, 28, 20, 120, 60, 'hide'),
         (2, 8, 84, 160, 2, 'box')]
        + [(8 + j, 18, 90 + j * 20, 92, 16, 'text', 2) for j in range(5)]
        + [(13 + j, 116, 90 + j * 20, 50, 16, 'text', 2) for j in range(5)],
    20: [(0, 12, 16, 152, 176, 'panel'), (2, 12, 20, 152, 14, 'text', 2), (3, 28, 42, 120, 120, 'text', 1),
         (4, 12, 172, 64, 14, 'text', 2), (5, 100, 172, 64, 14, 'text', 2)],
    21: [(0, 16, 48, 144, 114, 'panel'), (3, 24, 56, 22, 22, 'cell'), (4, 50, 60, 104, 14, 'text', 2),
         (5, 24, 84, 128, 72, 'text', 1)],
    22: [(0, 20, 40, 136, 128, 'panel'), (2, 32, 46, 52, 18, 'btn', '买入'), (3, 92, 46, 52, 18, 'btn', '卖出'),
         (4, 24, 68, 128, 1, 'box')]
        + [(14 + i, 30, 72 + i * 15, 30, 14, 'label', s) for i, s in
           enumerate(['生命', '怒气', '幸运', '攻击', '防御', '暴击'])]
        + [(8 + i, 66, 72 + i * 15, 60, 14, 'hide') for i in range(6)],
    23: [(0, 16, 56, 144, 98, 'panel'), (4, 24, 62, 128, 50, 'text', 1),
         (2, 30, 114, 50, 16, 'sel', '存入'), (3, 96, 114, 50, 16, 'sel', '取出'),
         (5, 20, 136, 40, 14, 'label', '确定'), (6, 120, 136, 40, 14, 'label', '返回')],
    24: [(0, 16, 48, 144, 114, 'panel'), (2, 24, 56, 22, 22, 'cell'), (3, 50, 60, 104, 14, 'text', 2),
         (4, 24, 84, 128, 48, 'text', 1), (5, 24, 136, 128, 14, 'text', 2)],
    25: cross(['查看', '开启', '属性', None]),
    26: [(0, 16, 48, 144, 114, 'panel'), (2, 24, 54, 128, 14, 'text', 2), (3, 77, 74, 22, 22, 'cell'),
         (4, 28, 102, 120, 8, 'box'), (5, 24, 118, 128, 14, 'text', 2)],
    27: [(0, 0, 0, 176, 208, 'page'), (47, 100, 2, 60, 16, 'hide')]
        + [(13 + i, 6 + (i % 4) * 42, 22 + (i // 4) * 70, 40, 66, 'sel') for i in range(8)]
        + [(23 + i, 15 + (i % 4) * 42, 26 + (i // 4) * 70, 22, 22, 'cell') for i in range(8)]
        + [(31 + i, 6 + (i % 4) * 42, 36 + (i // 4) * 70, 40, 16, 'hide') for i in range(8)]
        + [(39 + i, 6 + (i % 4) * 42, 54 + (i // 4) * 70, 40, 16, 'hide') for i in range(8)]
        + [(2, 8, 168, 32, 14, 'label', '拥有'), (21, 40, 152, 40, 16, 'hide'),
           (3, 92, 168, 32, 14, 'label', '金钱'), (22, 124, 152, 48, 16, 'hide')],
    29: [(0, 20, 40, 136, 128, 'panel'), (6, 20, 46, 136, 14, 'label', '战役胜利'),
         (2, 48, 66, 80, 18, 'btn', '重玩本关'), (3, 48, 88, 80, 18, 'btn', '下一关'),
         (4, 48, 110, 80, 18, 'btn', '返回菜单'), (5, 28, 136, 120, 28, 'text', 1)],
    31: [(0, 16, 50, 144, 104, 'panel'), (2, 20, 56, 136, 14, 'text', 2), (3, 24, 76, 128, 72, 'text', 1)],
}
SCREEN_COUNT = 32

# The pet screen (DialogState.drawSkills) draws screen 5 and then screen 0; the
# passive-skill page draws screen 5 alone. So the pet screen's own decorations
# live in screen 0 (from index 20 on) and screen 5 shows only its page there.
def _move_pet_art():
    pet, lib = [], SCREENS[0]
    for c in SCREENS[5]:
        if c[0] != 0 and c[5] in ('label', 'cell', 'box'):
            lib.append((20 + len(pet),) + c[1:])
            pet.append((c[0],) + c[1:5] + ('sel' if c[5] == 'cell' else 'hide',))
        else:
            pet.append(c)
    SCREENS[5] = pet


_move_pet_art()


class UiBuilder:
    def __init__(self):
        self.bank = Bank()
        self.spr = SpriteDef(self.bank)
        self.cache = {}
        # action 0: nothing
        self.blank = self.spr.action([(self.spr.frame([]), 1)])

    def act(self, key, seq_fn):
        if key not in self.cache:
            self.cache[key] = self.spr.action(seq_fn())
        return self.cache[key]

    def box_frame(self, style, w, h, dx=0, dy=0, label=None, centre=True):
        parts = [(self.bank.box(style[0], style[1], w, h), dx + (-(w // 2) if centre else 0), dy + (-(h // 2) if centre else 0))]
        if label:
            parts.append(self.label_part(label, dx + (0 if centre else w // 2), dy + (0 if centre else h // 2)))
        return self.spr.frame(parts)

    def label_part(self, s, cx, cy):
        ref = self.bank.text(LABEL, s)
        tw = 12 * len(s)   # small font CJK width
        return (ref, cx - tw // 2, cy - 6)

    def view(self, kind, w, h, label, dx=0, dy=0):
        if kind in ('page', 'panel', 'box', 'cell'):
            style = {'page': PAGE, 'panel': PANEL, 'box': BOX, 'cell': CELL}[kind]
            return self.act(('v', kind, w, h, dx, dy), lambda: [(self.box_frame(style, w, h, dx, dy), 100)])
        if kind in ('btn', 'title'):
            return self.act(('v', kind, w, h, label, dx, dy), lambda: [(self.box_frame(BOX, w, h, dx, dy, label), 100)])
        if kind == 'label':
            return self.act(('l', label, dx, dy), lambda: [(self.spr.frame([self.label_part(label, dx, dy)]), 100)])
        if kind == 'pic':
            return self.act(('p', w, h, label), lambda: [(self.box_frame(BOX, w, h, label=label, centre=False), 100)])
        return -1

    def cursor(self, w, h, label=None, dx=0, dy=0):
        def seq():
            out = []
            for c in HILITE:
                parts = [(self.bank.box(0, c, w + 4, h + 4), dx - (w + 4) // 2, dy - (h + 4) // 2),
                         (self.bank.box(0, c, w + 2, h + 2), dx - (w + 2) // 2, dy - (h + 2) // 2)]
                if label:
                    parts.append(self.label_part(label, dx, dy))
                out.append((self.spr.frame(parts), 5))
            return out
        return self.act(('c', w, h, label, dx, dy), seq)

    def component(self, cid, x, y, w, h, kind, extra=None, anchor=None):
        """anchor: for screens also drawn with drawFrameAt(screen, ax, ay) (the save panel
        slides in at (88, y)): the visible parts get rects centred on the anchor and
        carry their real place as an offset, so both ways of drawing agree."""
        c = [0] * 18
        c[0] = cid
        dx = dy = 0
        if anchor and kind in ('page', 'panel', 'box', 'cell', 'btn', 'label'):
            dx, dy = x + w // 2 - anchor[0], y + h // 2 - anchor[1]
            x, y = anchor[0] - w // 2, anchor[1] - h // 2
        v = self.view(kind, w, h, extra if isinstance(extra, str) else None, dx, dy)
        c[2] = 0 if v >= 0 else -1
        c[3] = v if v >= 0 else 0
        c[9], c[10], c[11], c[12] = x + OX, y + OY, w, h
        c[14] = extra if kind == 'text' else 2
        if kind in ('cell', 'btn', 'sel'):
            c[16] = self.cursor(w, h, extra if kind == 'sel' and isinstance(extra, str) else None)
        else:
            c[16] = -1
        return c

    def popup13(self):
        """Pet skill menu, drawn with drawFrameAt at a cell's design top-left and
        its cursor with drawValueAt at that top-left plus half the option size."""
        comps = []
        w, h = 44, 52
        # drawFrameAt passes design coordinates: shift the art back by the origin
        f = self.spr.frame([(self.bank.box(PANEL[0], PANEL[1], w, h), -OX, -OY)]
                           + [self.label_part(s, -OX + w // 2, -OY + 10 + i * 16) for i, s in enumerate(['查看', '开启', '关闭'])])
        a = self.spr.action([(f, 100)])
        c = [0] * 18
        c[3] = a
        c[9], c[10], c[11], c[12] = OX, OY, w, h
        c[14] = 2
        c[16] = -1
        comps.append(c)
        comps.append([0] * 9 + [OX, OY, 0, 0, 0, 2, 0, -1, 0])
        comps[1][2] = -1
        for i in range(3):
            c = [0] * 18
            c[2] = -1
            c[9], c[10], c[11], c[12] = OX, OY, w, 16
            c[14] = 2
            # drawn at top-left + (w/2, 8): move to the option's row
            c[16] = self.cursor(w - 4, 14, dx=0, dy=2 + i * 16)
            comps.append(c)
        return comps

    def build(self):
        screens = []
        for s in range(SCREEN_COUNT):
            spec = SCREENS.get(s)
            if spec is None:
                screens.append([])
                continue
            if spec == 'popup13':
                screens.append(self.popup13())
                continue
            n = max(c[0] for c in spec) + 1
            comps = [None] * n
            for c in spec:
                comps[c[0]] = self.component(c[0], c[1], c[2], c[3], c[4], c[5], c[6] if len(c) > 6 else None,
                                             (88, 0) if s == 15 else None)
            for i in range(n):
                if comps[i] is None:
                    d = [0] * 18
                    d[0] = i
                    d[2] = -1
                    d[9], d[10] = -300, -300
                    d[14] = 2
                    d[16] = -1
                    comps[i] = d
            screens.append(comps)
        return screens


def build_ui():
    ui = UiBuilder()
    screens = ui.build()
    w = W()
    # readStrings: form names with their screen lists
    w.short(1)
    w.short(len(screens))
    for i in range(len(screens)):
        w.short(i)
    w.utf('ui')
    # readFrames
    w.short(len(screens))
    for comps in screens:
        w.short(len(comps))
        for c in comps:
            for v in c:
                w.short(v)
    save('bin/uiform.bin', bytes(w.b))
    write_pack('bin/uires.bin', [ui.spr], ui.bank)
    assert len(ui.bank.tiles) <= 25


# ---------------------------------------------------------------- game sprites

class Figure:
    """Box-figure frames of one character: body, head, weapon; anchor at the feet."""

    def __init__(self, s, bank, body_col, head_col, weapon_col, scale):
        self.s, self.bank = s, bank
        self.cols = (body_col, head_col, weapon_col)
        self.bw, self.bh, self.hs = int(18 * scale), int(30 * scale), int(12 * scale)
        self.reach = int(30 * scale)
        self.body = (-self.bw // 2, -self.bh - self.hs, self.bw // 2, 0)

    def pose(self, dy=0, lean=0, weapon=None, atk=None):
        bank, (bc, hc, wc), bw, bh, hs = self.bank, self.cols, self.bw, self.bh, self.hs
        parts = [(bank.box(bc, LINE, bw, bh), -bw // 2 + lean, -bh + dy),
                 (bank.box(hc, LINE, hs, hs), -hs // 2 + lean, -bh - hs + dy)]
        if weapon is not None:
            parts.append((bank.box(wc, LINE, weapon[0], weapon[1]), bw // 2 + lean, -bh + 6 + dy))
        return self.s.frame(parts, body=self.body, atk=atk)

    def lying(self):
        bank, (bc, hc, wc), bw, bh, hs = self.bank, self.cols, self.bw, self.bh, self.hs
        h = bw // 2 + 2
        return self.s.frame([(bank.box(bc, LINE, bh, h), -bh // 2, -h), (bank.box(hc, LINE, hs, hs), bh // 2, -hs)],
                            body=(-bh // 2, -h - 2, bh // 2 + hs, 0))

    # action frame lists: (frame, duration, hit level, damage %, movement, event tag)
    def idle(self):
        return [(self.pose(0), 8), (self.pose(1), 8)]

    def walk(self):
        return [(self.pose(0, 1), 3), (self.pose(-1, 2), 3), (self.pose(0, 1), 3), (self.pose(1, 0), 3)]

    def attack(self, hit=0, dmg=100, reach=None, move=0, tag=1, hits=1):
        reach = reach or self.reach
        atk = (0, -self.bh, self.bw // 2 + reach, -4)
        seq = [(self.pose(0, -2, (6, 4)), 3, 0, 0, move, 0)]
        for k in range(hits):
            seq.append((self.pose(0, 3, (reach, 5), atk=atk), 4, hit, dmg, move if k == 0 else 0, tag))
        seq.append((self.pose(0, 1, (8, 4)), 4))
        return seq

    def hurt(self, move=0):
        return [(self.pose(0, -3), 4, 0, 0, move, 0), (self.pose(1, -2), 4, 0, 0, move // 2, 0)]

    def down(self, move=0):
        return [(self.pose(0, -4), 4, 0, 0, move, 0), (self.lying(), 12)]

    def rise(self):
        return [(self.lying(), 4), (self.pose(4, -1), 4)]

    def death(self):
        return [(self.pose(0, -4), 4), (self.pose(3, -5), 4), (self.lying(), 16)]

    def blank(self):
        return [(self.s.frame([], body=self.body), 1)]


LINE = 0xFF000000


def char_sprite(bank, body_col, head_col, weapon_col, kind, scale=1.0):
    """A character of boxes, actions as OWNER-HERO / OWNER-ACTORS use them."""
    s = SpriteDef(bank)
    f = Figure(s, bank, body_col, head_col, weapon_col, scale)
    LOOP = 1
    if kind == 'hero':
        # 0 idle, 1 walk, 2-5 attacks (5 finisher), 6 hurt, 7 knocked down, 8 get up,
        # 9 death, 10 held, 12-15 skill casts
        acts = {0: (f.idle(), LOOP), 1: (f.walk(), LOOP, 3), 2: (f.attack(0, 100),), 3: (f.attack(0, 100),),
                4: (f.attack(1, 100),), 5: (f.attack(3, 150, f.reach + 8),), 6: (f.hurt(),), 7: (f.down(),),
                8: (f.rise(),), 9: (f.death(),), 10: (f.hurt(), LOOP), 11: (f.idle(), LOOP)}
        for k in range(4):
            acts[12 + k] = (f.attack(2, 200, f.reach + 16, 0, 1, 2),)
        count = 16
    elif kind == 'enemy':
        acts = {0: (f.idle(), LOOP), 1: (f.walk(), LOOP, 2), 2: (f.walk(), LOOP, 3), 3: (f.blank(),), 4: (f.blank(),),
                5: (f.attack(0, 100),), 6: (f.attack(0, 100),), 7: (f.attack(1, 100),), 8: (f.attack(2, 100), 0, 4),
                9: (f.attack(1, 100),), 10: (f.idle(), LOOP),
                11: ([(f.pose(0, 2, (12, 4), atk=(0, -f.bh, f.bw // 2 + 12, -4)), 10, 0, 100, 0, 1)],),
                12: (f.attack(1, 120, tag=6),), 13: (f.attack(1, 120, tag=7),), 14: (f.attack(2, 150),),
                15: (f.attack(3, 150),), 16: (f.blank(),), 17: (f.down()[:1] + [(f.lying(), 8, 1, 100, 0, 1)],),
                18: (f.blank(),), 19: (f.blank(),), 20: (f.idle(),), 21: (f.rise(),), 22: (f.rise(),),
                23: (f.hurt(2), 0, 2), 24: (f.down(2), 0, 2), 25: (f.down(3), 0, 3), 26: (f.down(3), 0, 3),
                27: (f.blank(),), 28: (f.down(2)[:1] + [(f.lying(), 8, 1, 100, 2, 1)],), 29: (f.blank(),),
                30: (f.death(),), 31: (f.death(),), 32: (f.rise(),), 33: (f.rise(),), 34: (f.attack(1, 100),)}
        count = 35
    elif kind == 'pet':
        acts = {0: (f.blank(),), 1: (f.idle(), LOOP), 2: (f.walk(), LOOP, 7), 3: (f.rise(),), 4: (f.attack(1, 100),),
                5: (f.attack(0, 100),), 6: (f.attack(0, 100),), 7: (f.attack(1, 120),), 13: (f.hurt(),),
                14: (f.hurt(),), 15: (f.down(),), 16: (f.rise(),), 17: (f.idle(),)}
        for k in range(8, 13):
            acts[k] = (f.attack(1, 120, f.reach + 10),)
        count = 18
    else:
        # 0 intact, 1 intact hit, 2 cracked, 3 cracked hit, 4 broken, 5 broken hit, 6 breaking
        bc = body_col
        w, h = f.bw + 6, f.bh

        def block(height, dx=0, crack=False):
            parts = [(bank.box(bc, LINE, w, height), -w // 2 + dx, -height)]
            if crack:
                parts.append((bank.box(LINE, 0, 2, height // 2), dx - 1, -height))
            return s.frame(parts, body=(-w // 2, -h, w // 2, 0))
        burst = (-w, -h - 10, w, 0)
        acts = {0: ([(block(h), 12)], LOOP), 1: ([(block(h, 2), 3), (block(h), 3)],),
                2: ([(block(h, 0, True), 12)], LOOP), 3: ([(block(h, 2, True), 3), (block(h, 0, True), 3)],),
                4: ([(block(h // 3), 12)], LOOP), 5: ([(block(h // 3, 2), 3), (block(h // 3), 3)],),
                6: ([(block(h // 2, 0, True), 3),
                     (s.frame([(bank.box(0, 0xFFFFE060, 2 * w, h + 10), -w, -h - 10)], body=burst, atk=burst), 3, 1, 100, 0, 1),
                     (block(h // 3), 4)],)}
        count = 7
    for i in range(count):
        a = acts.get(i) or (f.blank(),)
        s.set_action(i, a[0], a[1] if len(a) > 1 else 0, a[2] if len(a) > 2 else 0)
    return s


def label_frame(s, bank, text, color, fill, line, dy=0):
    t = bank.text(color, text)
    tw = 12 * len(text)
    return s.frame([(bank.box(fill, line, tw + 8, 18), -(tw + 8) // 2, -9 + dy), (t, -tw // 2, -6 + dy)])


def effect_sprite(bank):
    """Sprite 0: hit sparks 33-37, damage digits 41-50 / 51-60 (crit), death 66,
    aura 68 (loop), burn 69, freeze 70, poison 71, prompts 75 / 76 / 79."""
    s = SpriteDef(bank)
    blank = s.frame([])
    for i in range(80):
        s.set_action(i, [(blank, 1)])
    spark_cols = [0xFFFFFFFF, 0xFFFFE060, 0xFFFF9040, 0xFFFF5050, 0xFF80E0FF]
    for i in range(5):
        c = spark_cols[i]
        s.set_action(33 + i, [(s.frame([(bank.box(c, 0, 6, 6), -3, -33)]), 2),
                              (s.frame([(bank.box(0, c, 14, 14), -7, -37), (bank.box(c, 0, 4, 4), -2, -32)]), 2),
                              (s.frame([(bank.box(0, c, 22, 22), -11, -41)]), 2)])
    digits = bank.strip(7, 7, digit_png('0123456789', 7, (255, 255, 255)))
    red = bank.strip(7, 7, digit_png('0123456789', 7, (255, 64, 64)))
    for d in range(10):
        s.set_action(41 + d, [(s.frame([((digits, d), -3, -4 - k)]), 2) for k in range(0, 12, 2)])
        s.set_action(51 + d, [(s.frame([((red, d), -3, -4 - k)]), 2) for k in range(0, 12, 2)])
    s.set_action(66, [(s.frame([(bank.box(0, 0xFFFFFFFF, 10 + 6 * k, 4 + 2 * k), -5 - 3 * k, -2 - k)]), 3) for k in range(5)])
    s.set_action(68, [(s.frame([(bank.box(0, 0xFFFFE060, 30 + 2 * k, 6), -15 - k, -3)]), 4) for k in range(2)], 1)
    status = {69: 0xFFFF6020, 70: 0xFF60C0FF, 71: 0xFF40C040}
    for a, c in status.items():
        s.set_action(a, [(s.frame([(bank.box(c, 0, 4, 4), -8, -46)]), 4), (s.frame([(bank.box(c, 0, 4, 4), 4, -50)]), 4)], 1)
    s.set_action(75, [(label_frame(s, bank, '完成', 0xFFFFE040, 0xFF203050, 0xFFFFE040), 6),
                      (label_frame(s, bank, '完成', 0xFFFFE040, 0xFF203050, 0xFFFF9020, -2), 6)])
    s.set_action(76, [(label_frame(s, bank, '5', 0xFFFFFFFF, 0xFF804020, 0xFFFFE040), 6),
                      (label_frame(s, bank, '5', 0xFFFFFFFF, 0xFF804020, 0xFFFF9020, -2), 6)])
    s.set_action(79, [(label_frame(s, bank, '反击!', 0xFFFF4040, 0xFF203050, 0xFFFFE040), 4),
                      (label_frame(s, bank, '反击!', 0xFFFFE040, 0xFF203050, 0xFFFF9020, -3), 4),
                      (label_frame(s, bank, '反击!', 0xFFFF4040, 0xFF203050, 0xFFFFE040, -6), 4)])
    return s


ICON_COLOURS = [0xFFC04040, 0xFF40A040, 0xFF4060C0, 0xFFC0A040, 0xFF9040C0, 0xFF40B0B0, 0xFFE08030, 0xFFA0A0A0]


def icon_frame(s, bank, i, size):
    c = ICON_COLOURS[i % 8]
    inner = ICON_COLOURS[(i // 8) % 8]
    return s.frame([(bank.box(c, 0xFF000000, size, size), -size // 2, -size // 2),
                    (bank.box(inner, 0, size // 2, size // 2), -size // 4, -size // 4)])


def drop_sprite(bank):
    """Sprite 7: drops, action = item / equipment icon id (0 = coin)."""
    s = SpriteDef(bank)
    s.set_action(0, [(s.frame([(bank.box(0xFFFFD040, 0xFF806000, 8, 8), -4, -10 - k)]), 5) for k in (0, 1, 2, 1)], 1)
    for i in range(1, 140):
        s.set_action(i, [(s.frame([(bank.box(ICON_COLOURS[i % 8], 0xFF000000, 10, 10), -5, -12)]), 6)])
    return s


def bullet_sprite(bank):
    """Sprite 8: bullets 0..19 (small, looping), hero skill bursts 20..24 (one per class)."""
    s = SpriteDef(bank)
    cols = [0xFFE0E0E0, 0xFFFF8040, 0xFF60C0FF, 0xFFFFE040, 0xFFC060FF]
    for i in range(20):
        c = cols[i % 5]
        w = 8 + (i % 3) * 4
        s.set_action(i, [(s.frame([(bank.box(c, 0xFF000000, w, 5), -w // 2, -18)]), 3),
                         (s.frame([(bank.box(c, 0xFF000000, w, 5), -w // 2, -17)]), 3)], 1)
    burst = (-40, -44, 40, 0)
    for k in range(5):
        c = [0xFF40FF80, 0xFF80C0FF, 0xFFC080FF, 0xFFFF6040, 0xFFFFD040][k]
        s.set_action(20 + k, [(s.frame([(bank.box(0, c, 40, 24), -20, -34)], body=burst, atk=burst), 3, 1, 100, 0, 1),
                              (s.frame([(bank.box(0, c, 64, 36), -32, -40), (bank.box(c, 0, 16, 16), -8, -30)], body=burst, atk=burst), 4, 1, 100, 0, 1),
                              (s.frame([(bank.box(0, c, 80, 44), -40, -44)], body=burst), 4)])
    return s


def icon_sprite(bank):
    """Sprite 9: item, equipment and skill icons for HudRenderer.drawIcon (action = icon id)."""
    s = SpriteDef(bank)
    for i in range(145):
        s.set_action(i, [(icon_frame(s, bank, i, 16), 100)])
    return s


def ui_anim_sprite(bank):
    """Sprite 42: menu animations: 76 task-complete burst, 106 / 107 skill tier-up (two parts)."""
    s = SpriteDef(bank)
    blank = s.frame([])
    for i in range(108):
        s.set_action(i, [(blank, 1)])
    s.set_action(76, [(s.frame([(bank.box(0, 0xFFFFE040, 12 + 16 * k, 8 + 10 * k), -6 - 8 * k, -4 - 5 * k)]), 2)
                      for k in range(8)])
    for a, c in ((106, 0xFFFFE040), (107, 0xFF60FF60)):
        s.set_action(a, [(s.frame([(bank.box(0, c, 8 + 4 * k, 8 + 4 * k), -4 - 2 * k, -4 - 2 * k)]), 2) for k in range(6)])
    return s


def build_sprites():
    bank = Bank()
    sprites = [None] * 43
    sprites[0] = effect_sprite(bank)
    heroes = [(0xFF208040, 0xFFE8C8A0, 0xFFC0C0C0), (0xFFE0E0F0, 0xFFE8C8A0, 0xFF6080FF),
              (0xFF303060, 0xFFE8C8A0, 0xFF8040C0), (0xFFC03030, 0xFFE8C8A0, 0xFFFFD040),
              (0xFF404040, 0xFFE8C8A0, 0xFFC08040)]
    for r in range(5):
        sprites[1 + r] = char_sprite(bank, heroes[r][0], heroes[r][1], heroes[r][2], 'hero')
    sprites[6] = char_sprite(bank, 0xFFC08040, 0xFFE0A060, 0xFFFFFFFF, 'pet', 0.7)
    sprites[7] = drop_sprite(bank)
    sprites[8] = bullet_sprite(bank)
    sprites[9] = icon_sprite(bank)
    enemies = [0xFF806040, 0xFF606080, 0xFF608060, 0xFF804060, 0xFF407080, 0xFF807040, 0xFF505050, 0xFF903020]
    for k in range(8):
        sprites[10 + k] = char_sprite(bank, enemies[k], 0xFFD0B090, 0xFFA0A0A0, 'enemy', 1.2 if k == 7 else 1.0)
    objects = [0xFF8B5A2B, 0xFF707070, 0xFFA08050, 0xFF506070]
    for k in range(4):
        sprites[20 + k] = char_sprite(bank, objects[k], 0, 0, 'object')
    sprites[42] = ui_anim_sprite(bank)
    empty = SpriteDef(bank)
    write_pack('bin/sprite.bin', [sp if sp else empty for sp in sprites], bank)


# ---------------------------------------------------------------- images

def build_images():
    arrow = ['10000000', '11000000', '11100000', '11110000', '11111000', '11110000', '11100000', '11000000', '10000000']
    save('qqSelect.png', shape_png(arrow, (255, 220, 64)))
    save('battle/jiantou.png', shape_png(arrow, (255, 160, 64)))
    star = ['0001000', '0001000', '1111111', '0111110', '0011100', '0110110', '1000001']
    save('star.png', shape_png(star, (255, 224, 64)))
    cols = [(150, 60, 40), (60, 110, 60), (60, 80, 140), (120, 100, 50), (90, 50, 110)]
    for i in range(5):
        save('battle/battle%d.png' % (i + 1), solid_png(120, 60, cols[i], (230, 200, 120)))
    band = ['1111111111111111', '1000000000000001', '1011110000111101', '1010010000100101',
            '1011110000111101', '1000000000000001', '1111111111111111']
    save('xlogo2.png', shape_png(band, (200, 160, 80)))
    save('xlogo1.png', solid_png(48, 7, (120, 40, 30), (200, 160, 80)))
    save('cover.png', solid_png(176, 208, (40, 30, 50), (200, 160, 80)))
    save('back.png', solid_png(176, 208, (24, 40, 56), (200, 160, 80)))
    save('progress.png', solid_png(120, 8, (64, 200, 64), (255, 255, 255)))
    lock = ['0011100', '0100010', '0100010', '1111111', '1110111', '1110111', '1111111']
    save('lock.png', shape_png(lock, (200, 200, 200)))
    tick = ['0000001', '0000011', '1000110', '1101100', '0111000', '0010000']
    save('equipped.png', shape_png(tick, (64, 255, 64)))
    save('UI_shuzi.png', digit_png('0123456789/', 7, (255, 240, 200)))
    save('UI_shuzired.png', digit_png('0123456789-', 7, (255, 64, 64)))
    save('UI_shuzigreen.png', digit_png('0123456789+', 7, (64, 255, 64)))


if __name__ == '__main__':
    build_ui()
    build_sprites()
    build_images()
