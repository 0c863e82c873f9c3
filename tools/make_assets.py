#!/usr/bin/env python3
"""Writes src/main/assets/ from scratch: the game's data files and placeholder art.

Plain Python 3, standard library only; the same run always writes the same bytes.

    python3 tools/make_assets.py          write src/main/assets/ and check it
    python3 tools/make_assets.py --check  only read the files back and check them

The formats follow the readers in src/main/java (GameRenderer.startApp/startLevel/decodeSprite/
runScript/runScript2/loadLevelEntries, ScriptRunner, TileMap.loadLevel, GameData, ResourceManager,
Gfx.loadMessage); /work/merge/notes-assets.md lists what each file holds and which code reads it.
All numbers are little-endian. Art is one solid rectangle per image, with a short word on it
where the image is a button or a title.
"""
import os
import shutil
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'assets')
LANGS = ['en', 'tc', 'sc', 'jp']          # LanguageSelector.code for ids 0, 1, 2, 4

END = 32767                               # list end marker of maps.dat, talks.dat, shops.dat


def s16(v):
    return struct.pack('<h', v)


def u16(v):
    return struct.pack('<H', v)


def i32(v):
    return struct.pack('<i', v)


# ------------------------------------------------------------------------------------------------
# PNG writer and a 3x5 bitmap font
# ------------------------------------------------------------------------------------------------

FONT = {
    '0': ['111', '101', '101', '101', '111'], '1': ['010', '110', '010', '010', '111'],
    '2': ['111', '001', '111', '100', '111'], '3': ['111', '001', '111', '001', '111'],
    '4': ['101', '101', '111', '001', '001'], '5': ['111', '100', '111', '001', '111'],
    '6': ['111', '100', '111', '101', '111'], '7': ['111', '001', '010', '010', '010'],
    '8': ['111', '101', '111', '101', '111'], '9': ['111', '101', '111', '001', '111'],
    'A': ['010', '101', '111', '101', '101'], 'B': ['110', '101', '110', '101', '110'],
    'C': ['011', '100', '100', '100', '011'], 'D': ['110', '101', '101', '101', '110'],
    'E': ['111', '100', '110', '100', '111'], 'F': ['111', '100', '110', '100', '100'],
    'G': ['011', '100', '101', '101', '011'], 'H': ['101', '101', '111', '101', '101'],
    'I': ['111', '010', '010', '010', '111'], 'J': ['001', '001', '001', '101', '010'],
    'K': ['101', '101', '110', '101', '101'], 'L': ['100', '100', '100', '100', '111'],
    'M': ['10001', '11011', '10101', '10001', '10001'],
    'N': ['10001', '11001', '10101', '10011', '10001'],
    'O': ['010', '101', '101', '101', '010'], 'P': ['110', '101', '110', '100', '100'],
    'Q': ['010', '101', '101', '110', '011'], 'R': ['110', '101', '110', '101', '101'],
    'S': ['011', '100', '010', '001', '110'], 'T': ['111', '010', '010', '010', '010'],
    'U': ['101', '101', '101', '101', '111'], 'V': ['101', '101', '101', '101', '010'],
    'W': ['10001', '10001', '10101', '11011', '10001'], 'X': ['101', '101', '010', '101', '101'],
    'Y': ['101', '101', '010', '010', '010'], 'Z': ['111', '001', '010', '100', '111'],
    ' ': ['000', '000', '000', '000', '000'], '-': ['000', '000', '111', '000', '000'],
    '+': ['000', '010', '111', '010', '000'], '/': ['001', '001', '010', '100', '100'],
    'x': ['000', '101', '010', '101', '000'], '?': ['111', '001', '010', '000', '010'],
    '!': ['010', '010', '010', '000', '010'], '$': ['011', '110', '010', '011', '110'],
    '*': ['000', '101', '010', '101', '000'], '<': ['001', '010', '100', '010', '001'],
    '>': ['100', '010', '001', '010', '100'], '.': ['000', '000', '000', '000', '010'],
    ':': ['000', '010', '000', '010', '000'],
}


class Picture:
    """A w x h picture of palette indices: 0 fill, 1 edge, 2 text (3 x 5 glyphs; M N W are 5 wide)."""

    def __init__(self, w, h, fill, text=(255, 255, 255)):
        self.w, self.h = w, h
        self.palette = [fill, tuple(max(0, c - 40) if sum(fill) > 300 else min(255, c + 50)
                                    for c in fill), text]
        self.px = bytearray(w * h)
        if w >= 8 and h >= 8:                     # a 1-pixel edge in a lighter or darker shade
            for x in range(w):
                self.px[x] = self.px[(h - 1) * w + x] = 1
            for y in range(h):
                self.px[y * w] = self.px[y * w + w - 1] = 1

    def rect(self, x, y, w, h, index):
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[yy * self.w + xx] = index

    def glyph(self, ch, x, y, scale, index=2):
        for row, bits in enumerate(FONT.get(ch, FONT['?'])):
            for col, bit in enumerate(bits):
                if bit == '1':
                    self.rect(x + col * scale, y + row * scale, scale, scale, index)

    def text(self, s, cx=None, cy=None, max_scale=4):
        """Centres s (upper case) at (cx, cy), at the largest scale that fits; skips it if none."""
        s = s.upper()
        if not s:
            return
        adv = [len(FONT.get(ch, FONT['?'])[0]) + 1 for ch in s]
        for scale in range(max_scale, 0, -1):
            tw, th = (sum(adv) - 1) * scale, 5 * scale
            if tw <= self.w - max(4, self.w // 6) and th <= max(5, self.h * 3 // 5):
                break
        else:
            return
        cx = self.w // 2 if cx is None else cx
        cy = self.h // 2 if cy is None else cy
        x, y = cx - tw // 2, cy - th // 2
        for ch, a in zip(s, adv):
            self.glyph(ch, x, y, scale)
            x += a * scale

    def png(self):
        depth = 2 if len(self.palette) <= 4 else 8
        per = 8 // depth
        raw = bytearray()
        for y in range(self.h):
            raw.append(0)
            row = self.px[y * self.w:(y + 1) * self.w]
            for x in range(0, self.w, per):
                b = 0
                for k in range(per):
                    v = row[x + k] if x + k < self.w else 0
                    b = (b << depth) | v
                raw.append(b)
        pal = b''.join(bytes(c) for c in self.palette)

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack(
                '>I', zlib.crc32(kind + data) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, depth, 3, 0, 0, 0))
                + chunk(b'PLTE', pal)
                + chunk(b'IDAT', zlib.compress(bytes(raw), 9))
                + chunk(b'IEND', b''))


def tiny(fill, w=4, h=4):
    """A plain w x h truecolour PNG with no palette: the smallest placeholder (about 70 bytes)."""
    raw = (b'\0' + bytes(fill) * w) * h

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack(
            '>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def solid(w, h, fill, label=None, text=(255, 255, 255)):
    p = Picture(w, h, fill, text)
    if label:
        p.text(label)
    return p.png()


# ------------------------------------------------------------------------------------------------
# Image families and the images whose size or word matters
# ------------------------------------------------------------------------------------------------

BG = (24, 32, 64)          # full-screen backgrounds: dark
PANEL = (44, 52, 88)       # dialog boxes and panels that get white text on them
BTN = (40, 96, 168)        # buttons: mid
HI = (250, 196, 40)        # highlighted buttons and markers: bright (black word)
HUD = (24, 80, 48)         # HUD pieces
PORTRAIT = (112, 52, 140)  # portraits
ITEM = (24, 128, 128)      # items and icons
TITLE = (150, 40, 40)      # title words
DECO = (64, 64, 96)        # title-screen decorations
FX = (236, 212, 48)        # effects
FONT_BG = (16, 16, 16)     # digit strips
OTHER = (88, 88, 88)       # every other image sheet entry
PAK = (72, 72, 72)         # every other pak entry
BIG = (80, 64, 96)         # every other big_image entry
BLACK = (0, 0, 0)

# The five title entries (drawMenuIcons: colorTable {81, 84, 83, 86, 89} + 128, highlighted -10).
# Entry 1 is "continue": it is greyed while no save exists (res 0x54 / 0x4a) and the cursor starts
# there when one does (startScene). The title update (updateOverlayMenu) picks: 0 new game, 1
# continue, 2 options (step 60), 3 help pager (showScreen(0)), 4 load (the load/save menu); the
# top-left button 54 opens the info screen (showScreen(1)).
TITLE_ENTRIES = [(209, 199, 'NEW GAME'), (212, 202, 'CONTINUE'), (211, 201, 'OPTIONS'),
                 (214, 204, 'HELP'), (217, 207, 'LOAD')]

# Digit strips: drawNumber/drawNumberAligned draw glyph i of a strip at x = width * i. Glyphs 0..9
# are digits; 10 '/', 11 '-', 12 'x', 13 '/', 14 '+' (13 is drawn between page numbers, 12 before
# the lives count, 11 before a negative number); 15..19 repeat 5..9 for the +10 style.
FONT_SIZES = {138: (15, 20), 139: (9, 10), 140: (13, 15), 141: (12, 13), 142: (16, 20),
              143: (16, 20), 144: (26, 26), 145: (15, 20), 146: (10, 14), 147: (10, 14),
              41: (15, 20), 2262: (9, 11), 2292: (13, 15)}
GLYPHS = '0123456789/-x/+56789'

# id: (width, height, colour, word or None)
SPECS = {
    3: (480, 320, BG, 'LOGO'),              # splash, first logo
    4: (300, 60, HUD, None),                # HUD panel (numbers drawn on it)
    5: (24, 24, ITEM, None),
    6: (12, 12, HI, None),                  # message box "next" mark
    7: (16, 16, HI, None),
    19: (20, 20, ITEM, '$'),
    26: (24, 24, FX, None),
    28: (24, 24, HUD, 'X'),
    32: (86, 39, HI, 'GO'),                 # 2 frames of up to 65 x 39
    36: (240, 40, TITLE, 'GAME OVER'),
    37: (209, 56, BTN, 'CONTINUE'),         # game-over menu entries (keys 10, 11, 12)
    38: (209, 56, BTN, 'RETRY'),
    39: (209, 56, BTN, 'TITLE'),
    42: (32, 48, BTN, '<'),
    43: (32, 48, BTN, '>'),
    44: (480, 24, DECO, None),
    45: (480, 320, BG, 'BOOK'),
    48: (90, 40, BTN, 'BACK'),
    49: (90, 40, HI, 'BACK'),
    61: (48, 48, BTN, 'BACK'),
    62: (36, 12, HUD, None),
    72: (420, 240, PANEL, None),            # options panel
    77: (24, 24, HI, '*'),
    90: (24, 24, HI, 'V'),
    91: (16, 16, BTN, None),
    92: (16, 16, OTHER, None),
    97: (120, 30, DECO, None),
    98: (120, 30, DECO, None),
    101: (480, 320, BG, None),              # base menu / world map background
    102: (137, 48, PANEL, None),
    106: (160, 40, PANEL, None),
    108: (40, 40, PORTRAIT, 'HERO'),
    115: (110, 36, HUD, None),
    116: (110, 36, HUD, None),
    118: (60, 40, HUD, None),
    119: (10, 14, HUD, None), 120: (10, 14, HUD, None), 121: (14, 14, HUD, None),
    122: (20, 14, HUD, None), 123: (20, 14, HUD, None),
    124: (168, 58, HI, 'MAX'),              # 3 frames of 56 x 58
    129: (280, 16, DECO, 'PLACEHOLDER ART'),
    130: (480, 320, BG, None),              # title background
    131: (300, 80, TITLE, 'TITLE'),
    132: (120, 60, DECO, None), 134: (160, 100, DECO, None), 135: (150, 60, DECO, None),
    137: (150, 60, DECO, None), 165: (200, 60, DECO, None), 166: (60, 60, DECO, None),
    167: (80, 40, DECO, None),
    148: (216, 36, PANEL, 'SAVE GAME?'),    # drawChoiceDialog(148) and result title
    149: (240, 40, TITLE, 'RESULT'),
    153: (216, 36, PANEL, 'ARE YOU SURE?'),  # drawChoiceDialog(153)
    154: (240, 60, TITLE, 'YOU LOST'),
    155: (240, 60, TITLE, 'YOU LOST'),
    156: (53, 30, HI, 'COMBO'),
    157: (53, 30, HI, 'COMBO'),
    159: (80, 24, TITLE, 'SKILL'),
    168: (60, 24, BTN, 'TAB'),
    176: (300, 21, PANEL, 'MESSAGE'),
    178: (60, 60, HI, 'C'), 179: (60, 60, HI, 'B'), 180: (60, 60, HI, 'A'), 181: (60, 60, HI, 'S'),
    183: (480, 24, DECO, None),
    195: (200, 100, TITLE, 'CLEAR'),
    198: (480, 100, PANEL, None),           # intro text window
    297: (200, 150, BG, 'CUTSCENE'),
    298: (137, 18, DECO, None),
    299: (100, 60, ITEM, 'CAR'),
    307: (21, 21, FX, None),
    310: (40, 40, FX, None),
    346: (480, 200, PANEL, None),
    354: (40, 30, BTN, 'BACK'),
    357: (240, 120, PANEL, 'REWARD'),
    358: (80, 60, PANEL, None),
    359: (72, 72, PANEL, None),
    360: (40, 24, BTN, 'UP'),
    362: (40, 24, BTN, 'DOWN'),
    364: (40, 30, BTN, 'YES'),
    366: (40, 30, BTN, 'NO'),
    368: (480, 320, BG, None),
    369: (300, 160, PANEL, 'GO?'),
    370: (126, 32, PANEL, None),            # banner: caps 0..26 and 100..126, middle 16..93
    372: (480, 40, PANEL, None), 373: (480, 40, PANEL, None),
    374: (300, 30, PANEL, None), 375: (300, 30, PANEL, None),
    376: (280, 40, PANEL, None), 377: (300, 60, PANEL, None),
    378: (48, 48, OTHER, 'LOCK'), 379: (48, 48, OTHER, 'LOCK'),
    380: (48, 48, PANEL, None), 381: (48, 48, PANEL, None),
    382: (320, 40, TITLE, 'RESULT'),
    383: (120, 100, PANEL, None),
    # pak images used by the ACT.bin animations (actors)
    400: (48, 72, (40, 90, 230), 'HERO'),
    401: (48, 72, (210, 50, 40), 'FOE'),
    402: (24, 24, FX, None),
    403: (24, 24, ITEM, 'IT'),
    # big_image.bin
    2258: (300, 160, PANEL, None),
    2293: (320, 260, PANEL, None),          # game-over menu backdrop
    2294: (20, 20, HI, '$'), 2295: (20, 20, HI, '$'), 2296: (20, 20, HI, '$'),
    2297: (20, 20, HI, '$'),
    2298: (480, 320, BG, 'SPLASH'),         # splash, main logo
}
for normal, high, word in TITLE_ENTRIES:
    SPECS[normal] = (160, 44, BTN, word)
    SPECS[high] = (160, 44, HI, word)
for i in range(184, 190):                   # help pages: buttonIds
    SPECS[i] = (480, 320, BG, 'HELP %d' % (i - 183))
for i in range(2048, 2083):                 # portraits 2048 + portraitId
    SPECS.setdefault(i, (80, 80, PORTRAIT, 'P%d' % (i - 2048)))
for i in range(2083, 2131):                 # bonus pictures 2048 + 35 + index
    SPECS.setdefault(i, (48, 48, ITEM, 'B%d' % (i - 2083)))
for i in (2080, 2081, 2082, 2131, 2132, 2139):
    SPECS[i] = (32, 32, FX, None)


def box_strip(fill, edge):
    """Gfx.drawBoxTiles: 9 frames of 18 x 18 side by side; frame 4 is the inside."""
    p = Picture(162, 18, fill)
    p.palette[1] = edge
    p.px = bytearray(162 * 18)
    for f in range(9):
        if f != 4:
            p.rect(f * 18, 0, 18, 18, 1)
    p.rect(4 * 18, 0, 18, 18, 0)
    for f, (x, y, w, h) in {0: (4, 4, 14, 14), 2: (0, 4, 14, 14), 6: (4, 0, 14, 14),
                            8: (0, 0, 14, 14), 1: (0, 4, 18, 14), 7: (0, 0, 18, 14),
                            3: (4, 0, 14, 18), 5: (0, 0, 14, 18)}.items():
        p.rect(f * 18 + x, y, w, h, 0)       # inner part of each edge frame is the fill
    return p.png()


def digit_strip(w, h):
    p = Picture(w * len(GLYPHS), h, FONT_BG)
    p.px = bytearray(p.w * h)
    scale = max(1, min((w - 2) // 3, (h - 2) // 5))
    for i, ch in enumerate(GLYPHS):
        p.glyph(ch, i * w + (w - 3 * scale) // 2, (h - 5 * scale) // 2, scale)
    return p.png()


def image(i):
    """The bytes of image id i (1..383 sheets, 384..2047 pak, 2048.. big_image)."""
    if i in FONT_SIZES:
        return digit_strip(*FONT_SIZES[i])
    if i in (15, 16):
        return box_strip(PANEL if i == 16 else BG, (150, 160, 200))
    if i in SPECS:
        w, h, colour, word = SPECS[i]
        return solid(w, h, colour, word, BLACK if colour == HI or colour == FX else (255, 255, 255))
    if i < 384:
        return solid(32, 32, OTHER, str(i))
    if i < 2048:
        return tiny(PAK)
    return solid(32, 32, BIG, str(i))


def package(entries):
    """Image package: int32 N, N int32 offsets relative to 4 + 4N, data; entry i spans
    [off[i], off[i + 1]), so N is the number of entries + 1."""
    n = len(entries) + 1
    offs, data = [], bytearray()
    for e in entries:
        offs.append(len(data))
        data += e
    offs.append(len(data))
    return i32(n) + b''.join(i32(o) for o in offs) + bytes(data)


def table256(entries):
    """.til and 1.obj: 256 int32 offsets relative to 1024 (-1 = none); at 1024 + off an int32
    length and the image."""
    offs, data = [], bytearray()
    for e in entries:
        if e is None:
            offs.append(-1)
        else:
            offs.append(len(data))
            data += i32(len(e)) + e
    return b''.join(i32(o) for o in offs) + bytes(data)


# ------------------------------------------------------------------------------------------------
# <lang>/pak/1.chr: the words of the base menu and of the stage list
# ------------------------------------------------------------------------------------------------

# Base menu (updateMenu, drawn through sprite 1 groups {0, 1, 2, 56, 4}; the unselected rows use
# +5, and 57 for 56). The entries' jobs: 0 equip, 1 items/shop, 2 options (the title's options
# screen: resetScale, updateSceneState, drawHud), 3 save, 4 stage list.
# Stage list names: positions row 0 = (sprite 1, group 20); +9 unselected, +18 locked.
SPRITE1 = {0: ('EQUIP', HI), 1: ('ITEMS', HI), 2: ('OPTIONS', HI), 56: ('SAVE', HI), 4: ('MAP', HI),
           5: ('EQUIP', BTN), 6: ('ITEMS', BTN), 7: ('OPTIONS', BTN), 57: ('SAVE', BTN),
           9: ('MAP', BTN), 20: ('STAGE', HI), 29: ('STAGE', BTN), 38: ('LOCKED', OTHER)}
CHR_W, CHR_H = 120, 28


def chr_sprite(words):
    """Sprite file (ResourceManager.loadSprite), one sheet: byte 1 format (not 51), byte 10 frame
    count, 8 bytes per frame {x, y, w, h} (frame 0 unused), u8 group count, per group u8 n and n x
    {item, dx, dy} (item = frame index), u16 length and the sheet PNG. 255 groups, so that any
    group index the code draws exists; groups without a word are empty."""
    labels = sorted(set(words.values()))
    sheet = Picture(CHR_W, CHR_H * len(labels), BG)
    sheet.px = bytearray(sheet.w * sheet.h)
    sheet.palette = [BG, (255, 255, 255), BLACK] + [c for _, c in labels]
    for k, (word, colour) in enumerate(labels):
        sheet.rect(0, k * CHR_H, CHR_W, CHR_H, 3 + k)
        sub = Picture(CHR_W, CHR_H, colour)
        sub.text(word)
        for y in range(CHR_H):
            for x in range(CHR_W):
                if sub.px[y * CHR_W + x] == 2:
                    sheet.px[(k * CHR_H + y) * CHR_W + x] = 2 if colour == HI else 1
    png = sheet.png()
    assert len(png) < 65536
    out = bytearray(10) + bytes([len(labels) + 1])
    out += struct.pack('<4h', 0, 0, 0, 0)
    for k in range(len(labels)):
        out += struct.pack('<4h', 0, k * CHR_H, CHR_W, CHR_H)
    out.append(255)
    for g in range(255):
        if g in words:
            out += bytes([1]) + struct.pack('<3h', labels.index(words[g]) + 1, 0, 0)
        else:
            out.append(0)
    return bytes(out) + u16(len(png)) + png


# ------------------------------------------------------------------------------------------------
# misc.dat
# ------------------------------------------------------------------------------------------------

HERO_TYPE = 3         # player.countO on a new game (startLevel)
LEVELS = 100          # readMiscRecord(3, level) for levels up to delayCounter - 1 (60, or 100
#                       once event 208 ran, which enterGame and startScene trigger)

# Stage rows (GameData.shortGrid), 14 columns. Every row is its own level record (col 0 = row),
# so the stage list (base menu, all rows) and startLevel(row) see the same data.
#  col 1  reward (0 = none; also the positions-table row of the list name)
#  col 2  overlay map.bin level, col 3 back-layer level, col 4 camera level; in the stage list
#         col 2 / col 3 are the marker x / y and col 4 the unlock bit: events 301/302 (enterGame,
#         startScene) set bits 212..219, bit 220 stays clear, so map.bin has levels up to 220
# The stage list has at least 5 rows: its five row buttons (layoutTopButtons) can put the cursor on
# row 4 whatever the row count, and the list draw indexes the rows by that cursor.
#  col 5  -1: no parallax background, col 6 stage script (maps.dat), col 7/8 start cell,
#  col 9  facing, col 10 talk after the intro, col 11 follow-up flag, col 12 stage flags
STAGES = [
    [0, 0, 40, 60, 212, -1, 3, 3, 9, 1, 0, 0, 0, 0],     # row 0: practice (no enemy)
    [1, 0, 100, 120, 216, -1, 1, 3, 9, 1, 1, 0, 0, 0],   # row 1: stage 1, new game starts here
    [2, 0, 180, 140, 217, -1, 4, 3, 9, 1, 2, 0, 0, 0],   # row 2: stage 2 (3 + 7 soldiers)
    [3, 0, 40, 140, 213, -1, 1, 3, 9, 1, 5, 0, 0, 0],    # row 3: stage 3 (two enemies), the last
    [4, 0, 180, 60, 220, -1, 1, 3, 9, 1, 0, 0, 0, 0],    # row 4: stage 4, locked
    [5, 0, 100, 60, 214, -1, 2, 3, 9, 1, 0, 0, 0, 0],    # rows 5, 6: below the list's first five
    [6, 0, 40, 120, 215, -1, 1, 3, 9, 1, 0, 0, 0, 0],    # rows (14/15 scroll to them)
]
BACK_LEVELS = [60, 120, 140]       # back layer (col 3): sparse posts along the wall
OVERLAY_LEVELS = [40, 100, 180]    # overlay (col 2): sparse grass along the bottom edge
MAP_W, MAP_H = 20, 7               # tiles of 48 px; cells of 24 px: 40 x 14
# exit zones: (stage row, x1, y1, x2, y2 in cells, target row)
ZONES = [(0, 38, 4, 39, 13, 1), (1, 38, 4, 39, 13, 2), (2, 38, 4, 39, 13, 3),
         (3, 38, 4, 39, 13, 1), (4, 38, 4, 39, 13, 1), (5, 38, 4, 39, 13, 1), (6, 38, 4, 39, 13, 1)]

# Items (GameData.offsets, indexed by item id): [type bits, description + 1, price / 10 (startApp
#  multiplies it by 10: the shop asks 10x, the bag sells for 1x), sprite - 5, group, ACT index of
#  the dropped item, 0, effect row, sprite, group].
# Type bits as resetState2 and loadLevelEntries use them: 1 weapon, 8 shield, 2 armour, 32 other.
ITEMS = [
    [0, 1, 0, 0, 0, 4, 0, 0, 5, 0],        # 0: nothing
    [1, 2, 10, 0, 0, 4, 0, 1, 5, 0],       # 1: sword   (attack +5)
    [8, 3, 8, 0, 0, 4, 0, 2, 5, 0],        # 2: shield  (defence +3)
    [2, 4, 15, 0, 0, 4, 0, 3, 5, 0],       # 3: armour  (max health +50)
    [32, 5, 2, 0, 0, 4, 0, 4, 5, 0],       # 4: charm   (charge max +20)
]
ITEM_NAMES = ['Nothing', 'Sword', 'Shield', 'Armour', 'Charm']
ITEM_TEXTS = ['No item', 'Attack +5', 'Defence +3', 'Health +50', 'Charge +20']
# Effects (GameData.weights, marker 120): [effect id, amount, turns] (applyItemEffect)
EFFECTS = [[0, 0, 0], [7, 5, 0], [8, 3, 0], [13, 50, 0], [14, 20, 0]]
# Weapon classes (GameData.shortRows, marker 30; read as shortRows[statP - 1], statP 1..5)
CLASSES = [[100, 0, 0]] * 5
# Skills for the hero type (10-byte rows, id then three values: icon, cost, damage)
SKILLS = [[HERO_TYPE, k + 1, 10 * (k + 1), 20 + 10 * k] for k in range(8)]
RANKS = [1000, 5000, 20000]        # rank-up thresholds (GameData.levelCounts)
# Unit stats (loadUnitStats, 39-byte records, variant = record index):
#  +0 u16 health, +2 attack, +4 score, +6 bonus (a kill's score and the energy that skills cost,
#  tickObjects), +8 byte, +9 defence, +10, +11 style, +15 attack count,
#  +16.. attack types, +19.. attack power, +22.. 5 bytes per attack (byte 0 = kind, 0 = melee)
UNIT_STATS = {1: dict(hp=300, attack=10, defence=5, power=10, score=0, bonus=0),     # hero
              2: dict(hp=50, attack=30, defence=1, power=4, score=100, bonus=30),    # foe
              3: dict(hp=10, attack=2, defence=0, power=1, score=10, bonus=5)}       # soldier


def misc_dat():
    body = bytearray(b'\0' * 40)                  # header: 20 shorts
    header = {}

    def table(slot, rows):
        header[slot] = len(body)
        body.extend(b'\0\0' + bytes([len(rows)]))
        for r in rows:
            body.extend(r)

    def rows(marker, data, fmt='h'):
        return [s16(marker) + b''.join(struct.pack('<' + fmt, v) for v in r) for r in data]

    settings = [0] * 15
    settings[7] = 3                   # GameData.format -> player.flagG on a new game
    settings[10] = 1                  # start weapon: item 1 (resetState2)
    header[0] = len(body)
    body.extend(b'\0\0' + b''.join(s16(v) for v in settings) + b'\0\0')
    table(2, rows(1, STAGES))
    table(8, rows(20, [[r[0], r[1], r[2]] + r[3:] for r in ITEMS]))
    table(12, rows(30, CLASSES))
    table(14, [b'\0\0' + b''.join(s16(v) for v in r) for r in SKILLS])
    table(16, [b'\0\0' + i32(v) for v in RANKS])
    levels = []
    for lv in range(LEVELS):
        if lv == 0:
            rec = [10, 0, 0, 0, 0, 0, 0]
        elif lv == 1:
            rec = [10, 0, 0, 100, 0, 2, 2]      # next: 100 points; charge max 100; slots 2/2
        else:
            rec = [10 * lv, 10, 2, 0, 0, 0, 0]  # next: 100 * level; health +10, attack +2
        levels.append(b'\0\0' + s16(HERO_TYPE) + b''.join(s16(v) for v in rec))
    table(18, levels)
    table(20, [])                                  # parallax frame sets (none: col 5 = -1)
    table(22, rows(75, [[40, 56, 96]]))            # colour 0: background fill
    table(24, [s16(76) + bytes([0, 0])])           # reward sprites
    table(26, [])
    table(28, rows(120, EFFECTS))
    table(30, rows(95, [[-1, -1, 0, 0, 0, 0]]))    # parallax layer sets
    table(32, rows(91, [[1, 20]] * 4))             # positions: stage list names (1.chr)
    header[34] = len(body)
    body.extend(s16(0) + s16(0) + s16(0))          # origin
    table(36, [])
    table(38, [])
    # zone records (GameData.cursor = settings[8]): short 5, stage, x1, y1, x2, y2, target
    settings_base = header[0]
    zone_base = len(body)
    struct.pack_into('<h', body, settings_base + 2 + 8 * 2, zone_base)
    table(None, [s16(5) + bytes(z) for z in ZONES])
    # unit stats (GameData.total = header slot 6)
    header[6] = len(body)
    body.extend(b'\0\0' + bytes([len(UNIT_STATS)]) + b'\0\0')
    for idx in range(len(UNIT_STATS) + 1):
        rec = bytearray(39)
        st = UNIT_STATS.get(idx)
        if st:
            struct.pack_into('<Hhhh', rec, 0, st['hp'], st['attack'], st['score'], st['bonus'])
            rec[9] = st['defence']
            rec[15] = 1                  # one attack
            rec[16] = 0                  # attack type
            rec[19] = st['power']        # attack power
            rec[22:27] = bytes(5)        # kind 0: melee (state 10)
        body.extend(rec)
    header[4] = 0
    header[10] = len(ITEMS)
    del header[None]
    for slot, v in header.items():
        struct.pack_into('<h', body, slot, v)
    assert len(body) < 32768
    return bytes(body)


def color_dat():
    return b''.join(s16(40) for _ in range(20)) + s16(END)


# ------------------------------------------------------------------------------------------------
# ACT.bin: animation scripts (ScriptRunner)
# ------------------------------------------------------------------------------------------------

ACT_N = 1024                # sprite indices 0..1023 (bytes give 0..255; the rest is margin:
#                             an index past the table reads garbage offsets, which can hang)
SUBS = 512                  # sub values 0..511 per index
SUB_PAD = 32                # and -32..-1, read before the block base
HERO_ACT = [3, 6, 7, 8]     # hero index (updateUnitState swaps 3 for 6, 7, 8)
FOE_ACT = 2
ITEM_ACT = 4
FX_ACT = list(range(140, 152)) + [91, 181]


def act_stream(img, w, h, offx, offy, box, touch, band, wait=6, frames=0):
    """Values are scaled by 1.5. ScriptRunner clears a unit's hit box (op 9, statV..statY) on
    every call that animates the unit, so a unit can hit or be hit only while each call runs an
    op 9. frames = 0: one frame (image, size, boxes), then wait; afterwards opcode 113 signals the
    end of the animation (frame flag 1) every wait + 1 frames and holds there (effects, markers).
    frames = -1: the frame runs again on every call (op 119; standing and walking poses, items).
    frames = n > 0: an action: the frame, then n more calls that each give the hit box again (op
    9 also raises the hit event, frame flag 4), then 113 signals the end (flag 1) on every call."""
    s = bytearray()
    if img:
        s += bytes([3, 0]) + s16(img) + s16(offx) + s16(offy)
    s += bytes([6, 0]) + s16(w) + s16(h)
    s += bytes([8, 0]) + struct.pack('<4b', *touch)
    hit = bytes([9, 0]) + struct.pack('<4b', *box)
    s += hit
    s += bytes([10, 0]) + struct.pack('<4b', *band)
    if frames < 0:
        s += bytes([119, 0])
    elif frames > 0:
        s += bytes([127, 0]) + (hit + bytes([127, 0])) * frames + bytes([113, 0])
    else:
        s += bytes([5, 0, wait, 127, 0, 113, 0])
    return bytes(s)


def act_bin():
    body = dict(w=32, h=48, offx=-16, offy=-48, touch=(-16, -48, 16, 0), band=(0, -8, 0, 8))
    actor = lambda img, box, frames: act_stream(img, box=box, frames=frames, **body)
    # poses 0-3 (standing, walking) have the body as hit box; poses 4 on (hits, swings, falls)
    # reach further: a swing hits what stands within 54 px
    hero, foe = actor(400, (-12, -48, 12, 0), -1), actor(401, (-12, -48, 12, 0), -1)
    actions = {'hero': actor(400, (-24, -48, 24, 0), 6), 'foe': actor(401, (-24, -48, 24, 0), 6)}
    item = act_stream(403, 16, 16, -8, -16, (-8, -16, 8, 0), (-8, -16, 8, 0), (0, -8, 0, 8),
                      frames=-1)
    fx = act_stream(402, 16, 16, -8, -16, (-8, -16, 8, 0), (-8, -16, 8, 0), (0, -8, 0, 8))
    idle = act_stream(0, 16, 16, 0, 0, (0, 0, 0, 0), (0, 0, 0, 0), (0, -8, 0, 8))
    blocks, base_of = bytearray(), {}
    for name, stream in (('idle', idle), ('hero', hero), ('foe', foe), ('item', item),
                         ('fx', fx)):
        rel = (SUBS + 0) * 2             # stream right after the sub table
        subs = [rel] * SUBS
        if name in actions:
            subs[4:] = [rel + len(stream)] * (SUBS - 4)
            stream += actions[name]
        blocks += s16(rel) * SUB_PAD     # subs -32..-1 land here
        base_of[name] = len(blocks)
        blocks += b''.join(s16(v) for v in subs) + stream
    kind = {i: 'idle' for i in range(ACT_N)}
    kind.update({i: 'hero' for i in HERO_ACT})
    kind.update({i: 'fx' for i in FX_ACT})
    kind[FOE_ACT] = 'foe'
    kind[ITEM_ACT] = 'item'
    return i32(ACT_N) + b''.join(i32(base_of[kind[i]]) for i in range(ACT_N)) + bytes(blocks)


# ------------------------------------------------------------------------------------------------
# AI.dat, maps.dat, talks.dat, shops.dat
# ------------------------------------------------------------------------------------------------

def ai_dat():
    """256 shorts: start offset of script id (non-zero), then the scripts. Script 1 (the foe's AI
    mode): chase the hero (op 11), attack when near (op 41, one tick in 10), restart (127). Every
    other id: 127."""
    scripts = [bytes([127, 0]),
               bytes([11, 0, 20, 1, 1, 100]) + bytes([41, 0, 28, 12, 10, 0]) + bytes([127, 0])]
    base = 512
    offs = [base, base + len(scripts[0])]
    table = b''.join(s16(offs[1] if i == 1 else offs[0]) for i in range(256))
    return table + b''.join(scripts)


MAPS_N = 384     # runScript(index) for stage scripts and shiftSprites (script + 120)
DROP = (100, 2)  # every foe drops a shield (item row 2) when beaten


def unit_record(kind, variant, x, y, facing, act, ai, speed, flags, drop=(0, 0)):
    """17-byte spawn record (decodeSprite): flags low 16 bits = valE, high 16 bits = valF;
    drop = bytes 9 and 10, the chance in percent and the item row that prepareUnit drops."""
    return bytes([kind, variant, x, y, facing, act, ai, speed, 0, drop[0], drop[1], 0, 0]) + i32(flags)


def maps_dat():
    hero = unit_record(1, 1, 3, 9, 1, HERO_ACT[0], 0, 6, 0x0001)      # bit 0: the leader
    foe = lambda x, y: unit_record(2, 2, x, y, 0, FOE_ACT, 1, 3, 0x0002, DROP)
    soldier = lambda x: unit_record(2, 3, x, 9, 0, FOE_ACT, 0, 3, 0x0002, DROP)  # no AI: they stand
    lists = [
        s16(1) + hero + s16(END),                                # script 0: the leader
        s16(1) + foe(16, 9) + s16(1) + foe(30, 9) + s16(END),    # script 1: stage 1
        s16(1) + foe(14, 7) + s16(1) + foe(24, 11) + s16(END),   # script 2: stage 3
        s16(END),                                                # script 3 and all others
        (s16(1) + soldier(8)) * 3 + (s16(1) + soldier(16)) * 7 + s16(END),   # script 4: stage 2
    ]
    data, offs = bytearray(), []
    base = MAPS_N * 4
    for l in lists:
        offs.append(base + len(data))
        data += l
    table = b''.join(i32(offs[i] if i < 3 or i == 4 else offs[3]) for i in range(MAPS_N))
    return table + bytes(data)


TALK_MSGS = {1: 20, 2: 21}       # talk id -> message id
# A stage's talk (stage col 10) ends with op 81: once that many foes are beaten, the talk given
# runs (tickObjects). Talk 1 (stage 1) -> 3 and talk 2 (stage 2) -> 6: op 31, the next stage (2,
# 3), 1 = the result screen first. Talk 5 (stage 3, the last) -> 4: op 39, the ending.
TALK_CLEAR = {1: (2, 3), 2: (10, 6), 5: (2, 4)}   # talk id -> (foes to beat, talk that follows)
TALK_OPS = {3: s16(31) + bytes([2, 1]), 6: s16(31) + bytes([3, 1]), 4: s16(39)}


def talks_dat():
    """256 shorts: offset of talk id; talk = LE 16-bit opcodes. 10 shows a message (+2 mode,
    +3 message id, +4 style), 11 waits until the box is closed, 81 sets the foes to beat (+2) and
    the talk that follows (+3), 31 ends the stage (+2 next stage, +3 1 = result screen), 39 starts
    the ending, 32767 ends."""
    end = s16(END)
    talks, data = {}, bytearray()
    base = 512
    for tid in sorted(set(TALK_MSGS) | set(TALK_CLEAR) | set(TALK_OPS)):
        talks[tid] = base + len(data)
        if tid in TALK_MSGS:
            data += s16(10) + bytes([0, TALK_MSGS[tid], 0]) + s16(11)
        if tid in TALK_CLEAR:
            data += s16(81) + bytes(TALK_CLEAR[tid])
        data += TALK_OPS.get(tid, b'') + end
    empty = base + len(data)
    data += end
    return b''.join(s16(talks.get(i, empty)) for i in range(256)) + bytes(data)


SHOP_ITEMS = [1, 2, 3, 4]


def shops_dat():
    """16 unsigned shorts: offset of shop list id (itemCategory); list = 11-byte entries
    [short 1][int32 item][int32 price][byte type], ended by 32767. Type 0 takes the price from the
    item table."""
    base = 32
    lst = b''.join(s16(1) + i32(i) + i32(0) + bytes([0]) for i in SHOP_ITEMS) + s16(END)
    empty = base + len(lst)
    return b''.join(s16(base if i == 1 else empty) for i in range(16)) + lst + s16(END)


# ------------------------------------------------------------------------------------------------
# map.bin and the tiles
# ------------------------------------------------------------------------------------------------

WALL, FLOOR, FLOOR2, POST, GRASS = 31, 32, 33, 34, 35     # tile 31 is TileMap's size sample
MAP_LEVELS = 221


def lzss_literal(raw):
    """LZSS as AssetCache.decompress reads it, all literals: a flag byte 0xFF per 8 bytes."""
    out = bytearray()
    for i in range(0, len(raw), 8):
        out.append(0xFF)
        out += raw[i:i + 8]
    return bytes(out)


def map_level(tiles, attrs, sprites=()):
    head = bytes([0, 1, 0, MAP_W, MAP_H, 32, len(sprites), 0])   # tileset 1, 32 * 1.5 = 48 px
    a, t = lzss_literal(attrs), lzss_literal(tiles)
    s = b''.join(bytes([img, 0, 0, 0]) + s16(ox) + s16(oy) + s16(x) + s16(y)
                 for img, ox, oy, x, y in sprites)
    return head + u16(len(attrs)) + u16(len(a)) + a + u16(len(tiles)) + u16(len(t)) + t + s


def map_bin():
    n = MAP_W * MAP_H
    ground = bytearray(n)
    for y in range(MAP_H):
        for x in range(MAP_W):
            ground[y * MAP_W + x] = WALL if y < 2 else (FLOOR if (x + y) % 2 else FLOOR2)
    # 2-bit cell attributes, 4 cells a byte (MSB first), byte (cy * width >> 1) + (cx >> 2):
    # the wall (cell rows 0..3) blocks (1), the floor is free (0).
    attrs = bytearray(n)
    for cy in range(2 * MAP_H):
        for cx in range(2 * MAP_W):
            if cy < 4:
                i = (cy * MAP_W >> 1) + (cx >> 2)
                attrs[i] |= 1 << (6 - 2 * (cx & 3))
    back = bytearray(n)
    for x in range(2, MAP_W, 5):
        back[1 * MAP_W + x] = POST
    over = bytearray(n)
    for x in range(1, MAP_W, 4):
        over[6 * MAP_W + x] = GRASS
    free = bytes(n)
    # one map sprite (1.obj image 1 = id 769) on the ground level: a sign near the start
    levels = {'ground': map_level(bytes(ground), bytes(attrs), [(1, -16, -48, 112, 136)]),
              'back': map_level(bytes(back), free), 'over': map_level(bytes(over), free)}
    data, off = bytearray(), {}
    for k in ('ground', 'back', 'over'):
        off[k] = len(data)
        data += levels[k]
    which = ['ground'] * MAP_LEVELS
    for i in BACK_LEVELS:
        which[i] = 'back'
    for i in OVERLAY_LEVELS:
        which[i] = 'over'
    return i32(MAP_LEVELS) + b''.join(i32(off[k]) for k in which) + bytes(data)


def til():
    tiles = [None]
    for i in range(1, 256):
        colour, word = {WALL: ((120, 84, 50), None), FLOOR: ((70, 120, 70), None),
                        FLOOR2: ((82, 136, 82), None), POST: ((150, 110, 60), None),
                        GRASS: ((40, 160, 40), None)}.get(i, (OTHER, 'T%d' % i))
        tiles.append(solid(48, 48, colour, word))
    return table256(tiles)


def obj():
    entries = [None, solid(32, 48, (230, 140, 40), 'SIGN', BLACK)]
    entries += [tiny(PAK) for _ in range(2, 256)]
    return table256(entries)


# ------------------------------------------------------------------------------------------------
# msg<N>.bin
# ------------------------------------------------------------------------------------------------

def messages():
    m = {i: 'Message %d' % i for i in range(256)}
    m.update({
        2: 'Ending text placeholder.%QThe hero came home.%QThe end.%Q',
        3: 'Exit%QQuit the game?%QYes%QNo%Q',
        5: 'Message 5',
        8: ''.join(n + '%Q' for n in ITEM_NAMES),
        9: 'Weapon%QShield%QArmour%QOther%Q',
        11: ''.join('%s%%N%s%%Q' % (n, t) for n, t in zip(ITEM_NAMES, ITEM_TEXTS)),
        20: 'Talk 1: stage 1 begins. Reach the right edge.',
        21: 'Talk 2: stage 2 begins. Ten soldiers wait.',
        121: 'Game saved.', 122: 'Cannot use this item.', 123: 'Hint 3', 124: 'Shop',
        125: 'Bag', 126: 'Equipment', 127: 'Items',
        129: 'Message 129',
        130: ''.join('Tip %d%%Q' % i for i in range(5)) + 'Are you sure?%Q' + 'Tip 6%QTip 7%Q',
    })
    m[1500] = 'No saved game in this slot.'
    return m


def msg_file(texts, first):
    """s16 F, 2 spare bytes, F x {s16 offset, 2 spare}, UTF-8 text; message id & 127 spans
    [off[i], off[i + 1]), so F = 129 for 128 messages."""
    offs, data = [], bytearray()
    for i in range(128):
        offs.append(len(data))
        data += texts.get(first + i, '').encode('utf-8')
    offs.append(len(data))
    assert len(data) < 32768
    return s16(len(offs)) + b'\0\0' + b''.join(s16(o) + b'\0\0' for o in offs) + bytes(data)


# ------------------------------------------------------------------------------------------------
# Writing
# ------------------------------------------------------------------------------------------------

def build():
    files = {
        'misc.dat': misc_dat(), 'color.dat': color_dat(), 'ACT.bin': act_bin(),
        'AI.dat': ai_dat(), 'maps.dat': maps_dat(), 'talks.dat': talks_dat(),
        'shops.dat': shops_dat(), 'map.bin': map_bin(), '1.til': til(), '1.obj': obj(),
        'big_image.bin': package([image(2048 + i) for i in range(254)]),
    }
    sheets = {s: package([image(s * 128 - 128 + i) if s * 128 - 128 + i > 0 else tiny(OTHER)
                          for i in range(128)]) for s in (1, 2, 3)}
    paks = {s: package([image(384 + (s - 1) * 128 + i) for i in range(128)]) for s in range(1, 14)}
    texts = messages()
    msgs = {n: msg_file(texts, (n - 1) * 128) for n in (1, 2, 12)}
    sprite1 = chr_sprite(SPRITE1)
    for lang in LANGS:
        for s, b in sheets.items():
            files['%s/image%d.bin.jpg' % (lang, s)] = b
        for s, b in paks.items():
            files['%s/pak/img%d.bin' % (lang, s)] = b
        for n, b in msgs.items():
            files['%s/msg%d.bin' % (lang, n)] = b
        files['%s/pak/1.chr' % lang] = sprite1
    return files


def write(files):
    if os.path.isdir(OUT):
        shutil.rmtree(OUT)
    for name in sorted(files):
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(files[name])


# ------------------------------------------------------------------------------------------------
# Reading back, the way the Java readers do
# ------------------------------------------------------------------------------------------------

def rs(b, n):
    return struct.unpack_from('<h', b, n)[0]


def ri(b, n):
    return struct.unpack_from('<i', b, n)[0]


def png_size(b):
    assert b[:8] == b'\x89PNG\r\n\x1a\n' and b[12:16] == b'IHDR', 'not a PNG'
    w, h = struct.unpack_from('>II', b, 16)
    return w, h


def check_package(b, first, count):
    n = b[0]
    assert ri(b, 0) == n and n >= count + 1, 'package count'
    base = 4 + 4 * n
    sizes = {}
    for e in range(count):
        start, end = ri(b, 4 + 4 * e), ri(b, 8 + 4 * e)
        assert 0 < end - start and base + end <= len(b), 'entry %d' % (first + e)
        sizes[first + e] = png_size(b[base + start:base + end])
    return sizes


def check_misc(b):
    hdr = [rs(b, 2 * k) for k in range(20)]
    for k, v in enumerate(hdr):              # slots 4 and 10 hold values, the rest offsets
        assert k in (2, 5) or 0 < v < len(b) - 2
    settings = [rs(b, hdr[0] + 2 + 2 * k) for k in range(15)]

    def rows(slot, marker, width):
        base = hdr[slot // 2]
        out = []
        pos = 3
        for _ in range(b[base + 2]):
            if rs(b, base + pos) != marker:
                break
            out.append([rs(b, base + pos + 2 + 2 * c) for c in range(width)])
            pos += 2 + 2 * width
        return out
    stages = rows(2, 1, 14)
    items = rows(8, 20, 10)
    effects = rows(28, 120, 3)
    positions = rows(32, 91, 2)
    assert len(stages) >= 5 and all(r[0] < len(stages) for r in stages)
    for r in stages:
        rec = stages[r[0]]
        assert rec[5] == -1 and rec[6] > 0 and rec[4] > 0, 'stage row'
        assert rec[2] in OVERLAY_LEVELS and rec[3] in BACK_LEVELS and 0 < rec[4] < MAP_LEVELS
        assert r[1] < len(positions)
    for it in items:
        assert it[7] < len(effects) and 1 <= it[1] <= len(ITEMS)
    # readMiscRecord(3, level): 18-byte records [2][type][7 shorts]
    base = hdr[9]
    count = b[base + 2]
    found = [k for k in range(count) if rs(b, base + 3 + 18 * k + 2) == HERO_TYPE]
    assert len(found) >= 100 and count >= 100
    first = [rs(b, base + 3 + 18 * found[k] + 4) for k in range(100)]
    assert all(v > 0 for v in first[1:]), 'a level needs points, or level-ups never stop'
    # zone table at settings[8]
    zb = settings[8]
    for k in range(b[zb + 2]):
        assert rs(b, zb + 3 + 8 * k) == 5 and b[zb + 3 + 8 * k + 7] < len(stages)
    # unit stats at header slot 6: variant v at base + 5 + 39 v
    ub = hdr[3]
    assert b[ub + 2] >= 2 and ub + 5 + 39 * 3 <= len(b)
    for v in (1, 2):
        assert struct.unpack_from('<H', b, ub + 5 + 39 * v)[0] > 0 and 1 <= b[ub + 5 + 39 * v + 15] <= 3
    assert settings[10] < len(items)
    return stages, items


def check_act(b):
    n = ri(b, 0)
    known = {1: 4, 3: 8, 11: 8, 4: 3, 5: 3, 29: 3, 42: 3, 43: 3, 47: 3, 48: 3, 50: 3, 60: 3,
             6: 6, 8: 6, 9: 6, 10: 6, 16: 6, 24: 6, 25: 6, 26: 6, 27: 6, 28: 6, 7: 10, 15: 10,
             20: 2, 21: 2, 31: 2, 32: 2, 34: 2, 51: 2, 23: 4, 33: 4, 44: 4}
    seen = set()
    for index in range(1, n):
        base = 4 + 4 * n + ri(b, 4 + 4 * index)
        for sub in range(-SUB_PAD, SUBS):
            pos = base + rs(b, base + 2 * sub)
            if pos in seen:
                continue
            seen.add(pos)
            steps = 0
            while True:               # walk the stream as ScriptRunner does, to its hold point
                op = b[pos]
                if op == 113 or op == 119:
                    break
                assert op in known or op == 127 or op == 112, 'ACT op %d' % op
                pos += 2 if op == 127 else known.get(op, 0)
                steps += 1
                assert steps < 60 and pos < len(b)
    return n


def check_ai(b):
    for sid in range(256):
        start = rs(b, 2 * sid)
        assert start > 0
        pos = start
        sizes = {11: 6, 41: 6, 2: 3, 21: 3, 22: 3, 31: 5, 35: 4}
        while b[pos] != 127:
            assert b[pos] in sizes, 'AI op %d' % b[pos]
            pos += sizes[b[pos]]


def check_maps(b, stages):
    def spawn(index):
        pos = ri(b, 4 * index)
        recs = []
        while rs(b, pos) != END:
            recs.append(b[pos + 2:pos + 19])
            pos += 19
        return recs
    for i in range(MAPS_N):
        spawn(i)
    leaders = [r for r in spawn(0) if ri(r, 13) & 1]
    assert len(leaders) == 1
    for st in stages:
        foes = spawn(st[6])
        for r in foes:
            assert r[5] == FOE_ACT and r[1] in UNIT_STATS
    return [len(spawn(st[6])) for st in stages]


def check_talks(b, stages, foes):
    for tid in range(256):
        pos = rs(b, 2 * tid)
        while rs(b, pos) != END:
            op = rs(b, pos)
            size = {10: 5, 11: 2, 31: 4, 33: 3, 39: 2, 81: 4}
            assert op in size
            if op == 81:            # a stage that starts this talk has the foes to beat
                assert all(b[pos + 2] <= n for st, n in zip(stages, foes) if st[10] == tid)
            pos += size[op]


def check_map(b):
    n = ri(b, 0)
    assert n == MAP_LEVELS
    for lv in range(1, n):
        pos = 4 + 4 * n + ri(b, 4 + 4 * lv)
        head = b[pos:pos + 8]
        w, h = head[3], head[4]
        assert head[1] == 1 and head[5] == 32 and w == MAP_W and h == MAP_H
        pos += 8
        out = []
        for _ in range(2):
            raw, comp = struct.unpack_from('<HH', b, pos)
            pos += 4
            data = b[pos:pos + comp]
            pos += comp
            dec = bytearray()
            i = 0
            while i < len(data):
                flags = data[i]
                i += 1
                for k in range(8):
                    if i >= len(data):
                        break
                    assert flags >> k & 1
                    dec.append(data[i])
                    i += 1
            assert len(dec) == raw == w * h
            out.append(dec)
        pos += head[6] * 12
        assert pos <= len(b)
    return out


def check_table256(b, needed):
    for i in needed:
        off = ri(b, 4 * i)
        assert off != -1
        ln = ri(b, 1024 + off)
        png_size(b[1028 + off:1028 + off + ln])


def check_msg(b):
    f = rs(b, 0)
    offs = [rs(b, 4 + 4 * i) for i in range(f)]
    assert f == 129 and offs == sorted(offs) and 4 + 4 * f + offs[-1] == len(b)
    return [b[4 + 4 * f + offs[i]:4 + 4 * f + offs[i + 1]].decode('utf-8') for i in range(128)]


def check_shops(b):
    for sid in range(16):
        pos = struct.unpack_from('<H', b, 2 * sid)[0]
        while rs(b, pos) != END:
            assert rs(b, pos) == 1 and ri(b, pos + 2) < len(ITEMS)
            pos += 11


def check_chr(b):
    assert b[1] != 51
    frames = b[10]
    pos = 11 + 8 * frames
    groups = b[pos]
    pos += 1
    assert groups == 255
    for g in range(groups):
        n = b[pos]
        pos += 1
        for _ in range(n):
            assert 0 < rs(b, pos) < frames
            pos += 6
    ln = struct.unpack_from('<H', b, pos)[0]
    w, h = png_size(b[pos + 2:pos + 2 + ln])
    assert pos + 2 + ln == len(b)
    for f in range(1, frames):
        x, y, fw, fh = struct.unpack_from('<4h', b, 11 + 8 * f)
        assert x + fw <= w and y + fh <= h


def check():
    def rd(name):
        with open(os.path.join(OUT, name), 'rb') as f:
            return f.read()
    stages, items = check_misc(rd('misc.dat'))
    b = rd('color.dat')
    assert all(rs(b, rs(b, 2 * k)) == END for k in range(20))
    check_act(rd('ACT.bin'))
    check_ai(rd('AI.dat'))
    foes = check_maps(rd('maps.dat'), stages)
    check_talks(rd('talks.dat'), stages, foes)
    check_shops(rd('shops.dat'))
    check_map(rd('map.bin'))
    check_table256(rd('1.til'), range(1, 256))
    check_table256(rd('1.obj'), [1])
    sizes = check_package(rd('big_image.bin'), 2048, 254)
    for lang in LANGS:
        for s in (1, 2, 3):
            sizes.update(check_package(rd('%s/image%d.bin.jpg' % (lang, s)), s * 128 - 128, 128))
        for s in range(1, 14):
            sizes.update(check_package(rd('%s/pak/img%d.bin' % (lang, s)), 256 + s * 128, 128))
        m1 = check_msg(rd('%s/msg1.bin' % lang))
        m2 = check_msg(rd('%s/msg2.bin' % lang))
        check_msg(rd('%s/msg12.bin' % lang))
        check_chr(rd('%s/pak/1.chr' % lang))
        assert len(m1[3].split('%Q')) == 5 and len(m2[2].split('%Q')) == 9
        assert len(m1[11].split('%Q')) - 1 >= len(ITEMS) and not m1[8].startswith('%Q')
    for i in (3, 2298, 153, 370, 184, 2293):
        assert sizes[i][0] > 0
    assert sizes[370][0] >= 126
    total = sum(os.path.getsize(os.path.join(d, f)) for d, _, fs in os.walk(OUT) for f in fs)
    print('assets ok: %d files, %d bytes; stage rows %d, foes per stage %s'
          % (sum(len(fs) for _, _, fs in os.walk(OUT)), total, len(stages), foes))


if __name__ == '__main__':
    if '--check' not in sys.argv:
        write(build())
    check()
