#!/usr/bin/env python3
"""Writes the 30 levels (binary, read bit by bit by GameEngine.loadLevelData) and
their tile sets. Run from the project's root.

A level: a header (five 16-bit numbers: mode, power A, hearts before A, power B,
hearts before B), the tile count (8 bits), the tile set image (16), tile width and
height (8 each), each tile's code (3 bits), columns and rows (8 each), a tile a cell
row by row (8), then the objects (8-bit count): type (5 bits), x and y in pixels
(16 each, the tile's centre), then the bits that the type reads."""
import struct
import sys

sys.path.insert(0, 'tools')
import png  # noqa: E402

TILE = 16
# tile index: (code, colour); index 0, outside the map, is code 6 (a wall)
TILES = {' ': 0, '.': 1, '#': 2, ',': 3, '~': 4, '=': 5, '"': 6, '%': 7}
CODES = [0, 6, 2, 3, 4, 1, 5]                     # codes of tiles 1-7
FLOORS = ['6a8f3a', '3f6f3f', 'c8a860', '4f7f8f', '7a7a8a', '6a5a7a']
OTHER = ['000000', None, '303030', 'd8c890', '2050c0', '102070', '8fbf5f', '9a9a9a']

# objects: letter -> (type, extra bits as (value, width) pairs)
DIRS = {'u': 0, 'd': 1, 'r': 2, 'l': 3}


def obj(ch, d):
    return {
        'P': (16, []), 'H': (10, [(0, 5)]), 'S': (9, [(0, 2)]), 'C': (8, [(0, 3)]), 'E': (5, [(1, 4)]),
        'B': (1, [(0, 5)]), 'I': (3, [(0, 3)]), 'R': (17, [(0, 4)]), 'b': (6, [(0, 2)]),
        '^': (0, [(0, 5), (0, 2)]), 'v': (0, [(1, 5), (0, 2)]), '>': (0, [(2, 5), (0, 2)]), '<': (0, [(3, 5), (0, 2)]),
        'h': (2, [(0, 3), (0, 2)]), 'j': (2, [(0, 3), (1, 2)]),
        'X': (4, [(7, 4), (d, 2)]), 'Z': (4, [(5, 4), (d, 2)]), 'G': (4, [(6, 4), (d, 2)]),
        'K': (4, [(9, 4), (d, 2)]), 'T': (4, [(d, 4), (d, 2)]), 'M': (4, [(4, 4), (d, 2)]),
        'W': (4, [(8, 4), (d, 2)]),
    }[ch]


class Bits:
    def __init__(self):
        self.bits = []

    def put(self, value, width):
        self.bits += [(value >> (width - 1 - i)) & 1 for i in range(width)]

    def bytes(self):
        b = self.bits + [0] * (-len(self.bits) % 8)
        return bytes(int(''.join(map(str, b[i:i + 8])), 2) for i in range(0, len(b), 8))


def level(number, rows, powers=(0, 0, 0, 0), dirs=''):
    """rows: the map, a character a tile; an object letter stands on floor unless the
    row's twin in 'under' says otherwise. dirs: the facing of each enemy, in reading order."""
    world = (number - 1) // 5
    out = Bits()
    for v in (0,) + tuple(powers):
        out.put(v, 16)
    out.put(len(CODES), 8)
    out.put(5121 + world, 16)
    out.put(TILE, 8)
    out.put(TILE, 8)
    for c in CODES:
        out.put(c, 3)
    cols, height = max(len(r) for r in rows), len(rows)
    out.put(cols, 8)
    out.put(height, 8)
    objects = []
    facing = list(dirs)
    for y, row in enumerate(rows):
        for x in range(cols):
            ch = row[x] if x < len(row) else ' '
            if ch in TILES:
                out.put(TILES[ch], 8)
                continue
            under = '~' if ch in 'hj' else '.'
            out.put(TILES[under], 8)
            d = DIRS[facing.pop(0)] if ch in 'XZGKTMW' else 0
            for part in ('Rb' if ch == 'Q' else ch):
                objects.append((part, x, y, d))
    assert not facing, 'level %d: more directions than enemies' % number
    out.put(len(objects), 8)
    for ch, x, y, d in objects:
        kind, extra = obj(ch, d)
        out.put(kind, 5)
        out.put(x * TILE + TILE // 2, 16)
        out.put(y * TILE + TILE // 2, 16)
        for value, width in extra:
            out.put(value, width)
    ident = [21504, 22528, 23552, 24576, 25600, 26624][world] + (number - 1) % 5
    with open('src/main/resources/res/%d.bin' % ident, 'wb') as f:
        f.write(out.bytes())


for w, floor in enumerate(FLOORS):
    colours = list(OTHER)
    colours[1] = floor
    png.write('src/main/resources/res/%d.png' % (5121 + w), TILE * len(colours), TILE, colours)

from levels import LEVELS  # noqa: E402

for n, spec in enumerate(LEVELS, 1):
    level(n, *spec)
