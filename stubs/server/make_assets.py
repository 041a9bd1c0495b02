#!/usr/bin/env python3
"""Regenerates the binary files in data/ that station_server.py serves:
small PNG placeholders (one solid shape in one colour on white, written by hand
with zlib/struct) and a short 8 kHz mono 16-bit sine-tone WAV.
Run:  python3 stubs/server/make_assets.py   (output is deterministic)"""
import math
import os
import struct
import wave
import zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
SIZE = 64
C = (SIZE - 1) / 2.0

SHAPES = {
    "circle": lambda x, y: (x - C) ** 2 + (y - C) ** 2 <= 24 ** 2,
    "square": lambda x, y: 12 <= x < 52 and 12 <= y < 52,
    "triangle": lambda x, y: 10 <= y < 54 and abs(x - C) <= (y - 10) / 2,
    "diamond": lambda x, y: abs(x - C) + abs(y - C) <= 24,
    "plus": lambda x, y: (abs(x - C) < 8 and abs(y - C) < 24) or (abs(y - C) < 8 and abs(x - C) < 24),
    "ring": lambda x, y: 14 ** 2 <= (x - C) ** 2 + (y - C) ** 2 <= 24 ** 2,
    "bar": lambda x, y: 8 <= x < 56 and 24 <= y < 40,
    "dot": lambda x, y: (x - C) ** 2 + (y - C) ** 2 <= 10 ** 2,
}

IMAGES = [  # (file under data/, shape, colour)
    ("logos/alpha.png", "circle", (220, 40, 40)),
    ("logos/bravo.png", "square", (40, 80, 220)),
    ("logos/charlie.png", "triangle", (30, 160, 60)),
    ("logos/delta.png", "diamond", (240, 140, 20)),
    ("covers/cover-plus.png", "plus", (130, 40, 170)),
    ("covers/cover-ring.png", "ring", (0, 150, 150)),
    ("covers/cover-bar.png", "bar", (120, 80, 40)),
    ("covers/cover-dot.png", "dot", (220, 40, 160)),
]


def png_bytes(inside, colour):
    rows = []
    for y in range(SIZE):
        row = bytearray(b"\0")  # filter type 0 per scanline
        for x in range(SIZE):
            row += bytes(colour if inside(x, y) else (255, 255, 255))
        rows.append(bytes(row))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    ihdr = struct.pack(">IIBBBBB", SIZE, SIZE, 8, 2, 0, 0, 0)  # 8-bit RGB
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def write_tone(path, rate=8000, seconds=1.5, freq=440.0):
    # 1.5 s of 440 Hz is a whole number of cycles, so the tone loops without a click.
    frames = b"".join(struct.pack("<h", int(9000 * math.sin(2 * math.pi * freq * i / rate)))
                      for i in range(int(rate * seconds)))
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(frames)


if __name__ == "__main__":
    for name, shape, colour in IMAGES:
        path = os.path.join(DATA, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(png_bytes(SHAPES[shape], colour))
    write_tone(os.path.join(DATA, "tone.wav"))
    print("wrote %d images and tone.wav under %s" % (len(IMAGES), DATA))
