#!/usr/bin/env python3
"""Writes the blank placeholder art under src/main/resources (the real art is missing).

Each image is one flat colour, sized so that every frame, strip and glyph the code cuts from it
fits. first.dat is 27 PNGs back to back, in the order and lengths that GameCanvas.loadFirstImages
cuts them; each slice is padded to exactly its length. Run from the project root.
"""
import os, struct, zlib

OUT = 'src/main/resources'


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def encode(w, h, rgb, level, grey=False):
    if grey:  # 1-bit black or white, no palette: the smallest files
        rows = b''.join(b'\0' + bytes([255 if sum(rgb) > 384 else 0]) * ((w + 7) // 8) for _ in range(h))
        head = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 0, 0, 0, 0))
    else:
        rows = b''.join(b'\0' + bytes((w + 7) // 8) for _ in range(h))
        head = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0)) + chunk(b'PLTE', bytes(rgb))
    body = head + chunk(b'IDAT', zlib.compress(rows, level))
    return b'\x89PNG\r\n\x1a\n' + body + chunk(b'IEND', b'')


def png(w, h, rgb, length=None):
    """A 1-bit image of one colour; with a length, padded to exactly that size by a private
    ancillary chunk, which decoders skip (where the palette image is too long for that, a black
    or white one without a palette)."""
    if length is None:
        return encode(w, h, rgb, 9)
    for grey in (False, True):
        data = encode(w, h, rgb, 9, grey)
        if len(data) == length:
            return data
        if len(data) + 12 <= length:
            return data[:-12] + chunk(b'paDd', bytes(length - len(data) - 12)) + chunk(b'IEND', b'')
    raise ValueError((w, h, length))


GREY, LIGHT, DARK, GREEN = (150, 150, 150), (230, 230, 120), (40, 60, 110), (40, 120, 60)

# first.dat, in loadFirstImages order: (field, bytes, width, height)
FIRST = [('ballImage', 173, 32, 15), ('favoredIcon', 116, 8, 8), ('landingMarkImage', 113, 8, 4),
         ('frameImages[0]', 116, 6, 6), ('frameImages[1]', 128, 6, 6), ('frameImages[2]', 114, 5, 5),
         ('frameImages[3]', 133, 6, 6), ('frameImages[4]', 107, 4, 4), ('ballShadowImage', 109, 6, 3),
         ('buttonImage', 162, 8, 8), ('dealerIcon', 117, 10, 9), ('backImage', 166, 12, 50),
         ('racketImage', 278, 27, 20), ('tallyMark', 250, 16, 8), ('arrowImage', 149, 28, 7),
         ('hpDotImage', 188, 60, 15), ('tableImage', 401, 333, 9), ('tallyIcon', 136, 24, 12),
         ('ringImage', 228, 13, 13), ('barFill', 103, 6, 40), ('cupImage', 300, 60, 15),
         ('dotImage', 84, 10, 5), ('barTip', 150, 26, 8), ('digitSheet', 205, 60, 8),
         ('pointerIcon', 192, 16, 8), ('leftReserveImage', 171, 8, 8), ('orgaeziImage', 216, 5, 46)]

PNGS = {'scoreboard_font': (60, 8, LIGHT), 'mfont': (189, 14, LIGHT), 'effect_break': (38, 20, GREY),
        'logo': (100, 40, GREY), 'mbox': (120, 40, GREY), 'intro_char': (100, 120, GREY),
        'intro_bg0': (40, 176, DARK), 'intro_bg1': (48, 176, GREEN), 'intro_hline': (240, 1, LIGHT),
        'intro_fire': (40, 30, GREY), 'intro_title': (120, 30, LIGHT), 'menu_title': (126, 17, GREY),
        'menu_left': (60, 160, DARK), 'popup_tile': (16, 16, DARK), 'flags': (100, 10, GREY),
        'map': (120, 60, GREEN), 'vs': (30, 20, GREY), 'cup': (60, 60, LIGHT), 'coach': (40, 40, GREY),
        'ring': (16, 8, LIGHT), 'can': (76, 16, GREY), 'scoreboard': (130, 52, DARK),
        'judge_ref': (20, 30, GREY), 'judge2_ref': (20, 30, GREY)}
for i in range(12):
    PNGS['m%02d' % i] = (28, 28, GREY)
    PNGS['p%02d' % i] = (578, 35, GREY)   # player frames: GameUiRenderer positions / glyphWidths
    PNGS['c%02d' % i] = (484, 35, GREY)   # CPU frames: offsetTable / largeSizes
for i in range(5):
    PNGS['ani_effect%d' % i] = (16, 8, LIGHT)
for i in range(4):
    PNGS['tile%d' % i] = (48, 48, GREEN)
    PNGS['back%d' % i] = (48, 40, DARK)
for i in range(3):
    PNGS['back_line%d' % i] = (50, 180, GREEN)

os.makedirs(OUT, exist_ok=True)
with open(os.path.join(OUT, 'first.dat'), 'wb') as f:
    for name, length, w, h in FIRST:
        f.write(png(w, h, GREY, length))
for name, (w, h, rgb) in PNGS.items():
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(png(w, h, rgb))
