#!/usr/bin/env python3
"""Writes flat-colour placeholder PNGs: png.py FILE WIDTH HEIGHT RRGGBB [RRGGBB ...]
(several colours make a strip of squares HEIGHT wide, one a colour: a tile set)."""
import struct
import sys
import zlib


def chunk(kind, data):
    c = kind + data
    return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)


def write(path, width, height, colours):
    side = height if len(colours) > 1 else width
    rows = b''
    for y in range(height):
        rows += b'\0' + b''.join(bytes.fromhex(colours[min(x // side, len(colours) - 1)]) for x in range(width))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


if __name__ == '__main__':
    write(sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), sys.argv[4:])
