#!/usr/bin/env python3
"""Makes the resources in src/main/resources: the text table from properties.txt beside this script, the game
font and the images. The font's glyphs and the images are blank placeholders for the missing art."""
import os, struct, zlib

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, "..", "src", "main", "resources")


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def table():
    data = b""
    for line in open(os.path.join(here, "properties.txt"), encoding="utf-8"):
        line = line.rstrip("\n")
        if line and not line.startswith("#"):
            key, value = line.split("=", 1)
            data += utf(key) + utf(value.replace("\\n", "\n"))
    return data + utf("")


def font():
    ascent, descent = 7, 2
    data = struct.pack(">bbbbiibbb???", 1, ascent, descent, 1, 0xFFFFFF, -1, 1, 0, ascent, True, True, False)
    data += struct.pack(">B", 126 - 32 + 1)
    for c in range(32, 127):
        data += struct.pack(">Hi", c, 3 if c == 32 else 5) + b"\0\0\0\0" * (ascent + descent)
    return data


def png(w, h, fill):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    rows = b"".join(b"\0" + b"".join(bytes(fill(x, y)) for x in range(w)) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


clear = (0, 0, 0, 0)
files = {
    "properties.txt": table(),
    "TeachersPetBold8px.gfnt": font(),
    # digits, ink digits, pencil marks, tool icons and two rows of glyphs
    "sudoku.png": png(176, 74, lambda x, y: clear),
    # a menu item, and the highlighted one below it
    "options.png": png(120, 28, lambda x, y: (64, 64, 64, 255) if y < 14 else (235, 0, 36, 255)),
    # the four scroll arrows at 96..110
    "menu_items.png": png(110, 14, lambda x, y: (255, 255, 255, 255) if x >= 96 else clear),
}
for name, data in files.items():
    with open(os.path.join(out, name), "wb") as f:
        f.write(data)
