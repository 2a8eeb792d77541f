#!/usr/bin/env python3
"""Writes the placeholder sounds: a short tone a file (8 kHz, 8-bit mono WAV).
Run from the project's root."""
import math
import struct

# resource id: (frequency in Hz, length in ms)
SOUNDS = {10240: (440, 300), 10241: (880, 120), 27649: (220, 150), 28672: (330, 200), 28673: (262, 200),
          28674: (660, 120), 29696: (523, 400), 29698: (196, 200), 30720: (784, 250), 31744: (1047, 80),
          31745: (110, 600)}

for res, (freq, ms) in SOUNDS.items():
    n = 8 * ms
    data = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / 8000) * (1 - i / n)) for i in range(n))
    with open('src/main/resources/res/%d.wav' % res, 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
                + b'data' + struct.pack('<I', n) + data)
