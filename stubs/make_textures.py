#!/usr/bin/env python3
# Stand-in host helper (not the real game): writes a 16x16 plain-colour PNG for each block the
# stand-in block registry (stubs/java/net/minecraft/class_2246.java) holds, into
# stubs/resources/assets/minecraft/textures/block/<id>.png. Uses only the standard library.
import os, struct, zlib

COLORS = ["white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
          "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"]
WOOL = ["E9ECEC", "F07613", "BD44B3", "3AAFD9", "F8C527", "70B919", "ED8DAC", "3E4447",
        "8E8E86", "158991", "792AAC", "35399D", "724728", "546D1B", "A12722", "141519"]
CONCRETE = ["CFD5D6", "E06100", "A9309F", "2389C6", "F0AF15", "5EA818", "D5658E", "36393D",
            "7D7D73", "157788", "64209C", "2C2E8F", "603B1F", "495B24", "8E2020", "080A0F"]

BLOCKS = {
    "air": None,            # fully transparent
    "stone": "7D7D7D",
    "grass_block": "5F9F35",
    "dirt": "866043",
    "light": "FFF6A8",
    "redstone_block": "AF1806",
}
for c, w, k in zip(COLORS, WOOL, CONCRETE):
    BLOCKS[c + "_wool"] = w
    BLOCKS[c + "_concrete"] = k


def png(rgba):
    raw = b"".join(b"\x00" + bytes(rgba) * 16 for _ in range(16))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources/assets/minecraft/textures/block")
os.makedirs(out, exist_ok=True)
for block_id, hexcol in BLOCKS.items():
    rgba = (0, 0, 0, 0) if hexcol is None else tuple(int(hexcol[i:i + 2], 16) for i in (0, 2, 4)) + (255,)
    with open(os.path.join(out, block_id + ".png"), "wb") as f:
        f.write(png(rgba))
print(len(BLOCKS), "textures in", out)
