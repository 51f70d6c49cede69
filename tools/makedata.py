#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources/.

Run from the repository root (or anywhere):  python3 tools/makedata.py

Everything here is a plain placeholder: a 5x7 stroke font, short descriptive texts, filled
boxes for sprites and tiles, and a small starting map. Files written (all big-endian):
  t        the tables nothing else loads: font, texts, sprites, composites, animations, tile tables
  1 2 3    logo, main-menu header, sprite sheet (PNG split into IHDR/PLTE/tRNS/IDAT chunks)
  5 6 7    16x16 tile sheets for tile sets 0..2 (same chunk format)
  d q      troop types, item/hero/spell codes, the starting army; map units
  g0 i0    the 8 map sections 0..7, the battle boards (one per tile set)
  0.mid .. 5.mid, 7.mid   the sound tracks the game loads (a few notes each)
  i.png    the MIDlet icon (only if missing)
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ------------------------------------------------------------------ font
# 5x7 bitmaps, '#' = ink; glyph width = row length; drawn 1 px below the cell top (cellSize 9).
GLYPHS = {
    'A': '.###. #...# #...# ##### #...# #...# #...#', 'B': '####. #...# #...# ####. #...# #...# ####.',
    'C': '.###. #...# #.... #.... #.... #...# .###.', 'D': '####. #...# #...# #...# #...# #...# ####.',
    'E': '##### #.... #.... ####. #.... #.... #####', 'F': '##### #.... #.... ####. #.... #.... #....',
    'G': '.###. #...# #.... #.### #...# #...# .####', 'H': '#...# #...# #...# ##### #...# #...# #...#',
    'I': '### .#. .#. .#. .#. .#. ###',             'J': '..### ...#. ...#. ...#. #..#. #..#. .##..',
    'K': '#...# #..#. #.#.. ##... #.#.. #..#. #...#', 'L': '#.... #.... #.... #.... #.... #.... #####',
    'M': '#...# ##.## #.#.# #.#.# #...# #...# #...#', 'N': '#...# #...# ##..# #.#.# #..## #...# #...#',
    'O': '.###. #...# #...# #...# #...# #...# .###.', 'P': '####. #...# #...# ####. #.... #.... #....',
    'Q': '.###. #...# #...# #...# #.#.# #..#. .##.#', 'R': '####. #...# #...# ####. #.#.. #..#. #...#',
    'S': '.#### #.... #.... .###. ....# ....# ####.', 'T': '##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..',
    'U': '#...# #...# #...# #...# #...# #...# .###.', 'V': '#...# #...# #...# #...# #...# .#.#. ..#..',
    'W': '#...# #...# #...# #.#.# #.#.# #.#.# .#.#.', 'X': '#...# #...# .#.#. ..#.. .#.#. #...# #...#',
    'Y': '#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..', 'Z': '##### ....# ...#. ..#.. .#... #.... #####',
    '0': '.###. #...# #..## #.#.# ##..# #...# .###.', '1': '..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.',
    '2': '.###. #...# ....# ...#. ..#.. .#... #####', '3': '##### ...#. ..#.. ...#. ....# #...# .###.',
    '4': '...#. ..##. .#.#. #..#. ##### ...#. ...#.', '5': '##### #.... ####. ....# ....# #...# .###.',
    '6': '..##. .#... #.... ####. #...# #...# .###.', '7': '##### ....# ...#. ..#.. .#... .#... .#...',
    '8': '.###. #...# #...# .###. #...# #...# .###.', '9': '.###. #...# #...# .#### ....# ...#. .##..',
    '.': '. . . . . . #',           ',': '.. .. .. .. .. .# #.',      '!': '# # # # # . #',
    '?': '.###. #...# ....# ...#. ..#.. ..... ..#..', '-': '.... .... .... #### .... .... ....',
    "'": '# # . . . . .',           '/': '....# ....# ...#. ..#.. .#... #.... #....',
    '+': '..... ..#.. ..#.. ##### ..#.. ..#.. .....', '%': '##..# ##..# ...#. ..#.. .#... #..## #..##',
    '"': '#.# #.# ... ... ... ... ...', '*': '..... #.#.# .###. ##### .###. #.#.# .....',
    '<': '...# ..#. .#.. #... .#.. ..#. ...#', '>': '#... .#.. ..#. ...# ..#. .#.. #...',
    '=': '.... .... #### .... #### .... ....', '#': '.#.#. ##### .#.#. .#.#. .#.#. ##### .#.#.',
    '(': '..# .#. #.. #.. #.. .#. ..#', ')': '#.. .#. ..# ..# ..# .#. #..',
    ':': '. . # . . # .',
}
# Glyph codes: digits 0-9 (numbers are drawn as raw digit codes), A-Z 10-35, signs 36-49,
# and the codes the game names itself: 113 '(' 114 ')' 118 ':' 119 '.'.
CODES = {str(d): d for d in range(10)}
CODES.update({chr(65 + i): 10 + i for i in range(26)})
CODES.update({c: 36 + i for i, c in enumerate(",!?-'/+%\"*<>=#")})
CODES.update({'(': 113, ')': 114, ':': 118, '.': 119})
NGLYPHS = 120
CELL, SPACE = 9, 4


def glyph_rows(ch):
    return GLYPHS[ch].split(' ')


def glyph_record(rows):
    """Strokes covering the bitmap: vertical runs of 3+ first, then horizontal runs."""
    ink = {(x, y) for y, r in enumerate(rows) for x, c in enumerate(r) if c == '#'}
    w, h, strokes = len(rows[0]), len(rows), []

    def run(x, y, dx, dy, cells):
        n = 0
        while (x + n * dx, y + n * dy) in cells:
            n += 1
        return n
    left = set(ink)
    for x, y in sorted(ink):                 # column by column, top to bottom
        n = run(x, y, 0, 1, ink)
        if n >= 3 and (x, y - 1) not in ink:
            strokes.append((x, y, n - 1, 1))
            left -= {(x, y + k) for k in range(n)}
    for y, x in sorted((y, x) for x, y in left):
        if (x - 1, y) not in left:
            strokes.append((x, y, run(x, y, 1, 0, left) - 1, 0))
    return [len(strokes)] + [v for dx, dy, ln, vert in strokes for v in (dx << 4 | (dy + 1), ln << 1 | vert)]


def build_font():
    advance, offsets, strokes = [SPACE] * NGLYPHS, [0] * NGLYPHS, [0]   # offset 0: empty record
    for ch, code in sorted(CODES.items(), key=lambda kv: kv[1]):
        rows = glyph_rows(ch)
        advance[code] = len(rows[0]) + 1
        offsets[code] = len(strokes)
        strokes += glyph_record(rows)
    return advance, offsets, strokes


def measure(s):
    return sum(SPACE if ch == ' ' else len(glyph_rows(ch)[0]) + 1 for ch in s)


def wrap(text, width):
    """Breaks lines at spaces with '\n' so no line is wider than width; the game's line
    splitter breaks inside words when a line overflows at a letter, so texts come pre-wrapped."""
    lines = []
    for para in text.split('\n'):
        line = ''
        for word in para.split(' '):
            if line and measure(line + ' ' + word) > width:
                lines.append(line)
                line = word
            else:
                line = line + ' ' + word if line else word
        lines.append(line)
    return '\n'.join(lines)


def encode(text):
    return [-1 if ch == ' ' else -2 if ch == '\n' else CODES[ch] for ch in text.upper()]

# ------------------------------------------------------------------ texts
TROOPS = ['MILITIA', 'SPEARMEN', 'SWORDSMEN', 'AXEMEN', 'GUARDS', 'ARCHERS', 'RIDERS', 'CROSSBOWMEN',
          'KNIGHTS', 'SLINGERS', 'PIKEMEN', 'HEAVY FOOT', 'FLYERS', 'FLYING ARCHERS', 'FLYING SLINGERS',
          'VETERANS', 'ELITE GUARDS', 'ELITE RIDERS', 'ELITE KNIGHTS', 'ELITE ARCHERS', 'CHAMPIONS']
HELP_TEXT, ABOUT_TEXT = 554, 556      # body texts for states 7 (help) and 6 (about)
TEXTS = {i: name for i, name in enumerate(TROOPS)}
TEXTS.update({
    39: 'WARRIOR', 40: 'SCOUT', 41: 'MAGE',                       # hero classes (state 27)
    103: 'PRESS FIRE', 104: 'YOUR HERO SETS OUT.', 105: 'A NEW DAY.', 106: 'A NEW WEEK.', 111: 'AN ENEMY ARMY BLOCKS THE WAY.', 112: 'FIGHT',
    415: 'ALL ENEMY ARMIES ARE DEFEATED. YOU WIN THE GAME.', 416: 'YOU WIN THE GAME.',
    457: 'CHOOSE THE CLASS OF YOUR HERO.', 458: 'YOUR HERO IS READY.', 459: 'REWARDS:',
    460: 'YOU CANNOT RETREAT NOW.', 461: 'PLEASE WAIT', 462: 'BATTLE WON.\nTROOPS:', 463: 'GAME OVER',
    464: 'ARE YOU SURE?', 465: 'NOTHING TO TRANSFER.', 467: 'NO SAVED GAME',
    468: 'THIS VALUE IS AT ITS MAXIMUM.', 469: 'YOU CANNOT GO THERE.', 470: 'YOU CANNOT MOVE FROM HERE.',
    472: 'NOT ENOUGH GOLD.', 473: 'NOTHING HAPPENS.', 474: 'NOBODY IS HERE.', 475: 'THE WAY IS CLOSED.',
    476: 'NO GOLD FOR WAGES. A HERO LEAVES.', 477: 'THE WAY IS CLOSED.',
    478: 'CONTINUE', 479: 'LOAD GAME', 480: 'NEW GAME', 481: 'OPTIONS', 482: 'HELP', 483: 'ABOUT',
    484: 'QUIT', 485: 'QUIT', 486: 'ENTER NAME', 487: 'BATTLE', 488: 'CHOOSE CLASS', 489: 'MESSAGE',
    490: 'EVENT', 491: 'MOVE TROOPS', 492: 'VICTORY', 493: 'DEFEAT', 494: 'MENU', 495: 'CHANGE',
    496: 'BACK', 497: 'DONE', 498: 'OK', 499: 'SPELLS', 500: 'PLAY WITH SOUND?', 501: 'UNIT INFO',
    502: 'RETREAT', 503: 'NEXT UNIT', 504: 'TRANSFER', 505: 'DISMISS', 506: 'SOUND', 507: 'VIBRATION',
    508: 'DIFFICULTY', 509: 'SPEED', 510: 'BATTLE GRID', 511: 'ON', 512: 'OFF', 513: 'EASY',
    514: 'NORMAL', 515: 'HARD', 516: 'SLOW', 517: 'NORMAL', 518: 'FAST', 519: 'AUTO BATTLE',
    521: 'DAY', 522: 'WEEK', 523: 'MONTH', 524: 'TOTALS', 525: 'HEROES', 526: 'TROOPS', 527: 'ITEMS',
    528: 'NOTES', 529: 'MAP', 530: 'END TURN', 531: 'SAVE GAME', 532: 'MAIN MENU', 533: 'ATTACK',
    534: 'DEFENCE', 535: 'SKILL', 536: 'POWER', 537: 'WAGES', 538: 'MOVES', 539: 'BONUS', 540: 'NAME',
    541: 'CLASS', 542: 'LEVEL', 543: 'EXPERIENCE', 544: 'NEXT LEVEL', 545: 'GOLD', 546: '\nCOST: ',
    547: 'ATTACK AND DEFENCE', 548: 'MORE MOVES', 549: 'MAGIC', 550: 'A SMALL ARMY.',
    551: 'A LARGE ARMY.', 552: 'A HUGE ARMY.',
    # label column beside the unit values (one line per value line built by the game)
    553: 'MELEE\nATTACK\nDEFENCE\n\nRANGED\nATTACK\nDEFENCE\nRANGE\n\nHEALTH\nSPEED\nVALUE\n\nTRAITS',
    555: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ-<',   # name-entry grid: 7 x 4 cells, the last cell deletes
    HELP_TEXT: 'KEYS: 2 4 6 8 OR THE ARROWS MOVE, 5 OR FIRE SELECTS. LEFT SOFT KEY: MENU OR OK. '
               'RIGHT SOFT KEY: BACK.\nMAP: FIRE ON A PLACE SHOWS THE PATH, FIRE AGAIN WALKS. '
               '* ENDS THE TURN. 0 SHOWS WHO IS THERE.\nBATTLE: FIRE MOVES OR ATTACKS WITH THE '
               'ACTIVE UNIT. * SELECTS THE NEXT UNIT. 0 SHOWS THE UNIT. LEFT SOFT KEY: SPELLS.',
    ABOUT_TEXT: 'A TURN-BASED STRATEGY GAME FOR 128 X 128 SCREENS.\nPLACEHOLDER GRAPHICS AND TEXT.',
})
NTEXTS = 557
# texts the game splits into lines, by the narrowest width it splits them at
WRAP = dict.fromkeys([457, 458, 459, 460, 464, 465, 467, 468, 469, 470, 472, 473, 474, 475, 476, 477,
                      550, 551, 552], 68)
WRAP.update({104: 98, 105: 98, 106: 98, 111: 98, 112: 78, 415: 88, 416: 88, 462: 88, 463: 88, HELP_TEXT: 98, ABOUT_TEXT: 98})
# item / hero / spell codes for actionIcons: names at 200+code, descriptions at 250+code
NCODES = 48
for c in range(NCODES):
    kind = 'SPELL' if c < 23 else 'HERO' if c < 36 else 'ITEM'
    TEXTS[200 + c] = {23: 'WARRIOR', 24: 'SCOUT', 25: 'MAGE'}.get(c, '%s %d' % (kind, c))
    TEXTS[250 + c] = 'A %s.' % kind if kind != 'ITEM' else 'AN ITEM.'
    WRAP[250 + c] = 88

# ------------------------------------------------------------------ images


class Img:
    def __init__(self, w, h, fill=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = bytearray(bytes(fill) * (w * h))

    def rect(self, x, y, w, h, c):
        c = bytes(c) + b'\xff' * (4 - len(c))
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                self.px[(yy * self.w + xx) * 4:(yy * self.w + xx) * 4 + 4] = c

    def frame(self, x, y, w, h, c, t=1):
        self.rect(x, y, w, t, c); self.rect(x, y + h - t, w, t, c)
        self.rect(x, y, t, h, c); self.rect(x + w - t, y, t, h, c)

    def text(self, x, y, s, c):
        for ch in s:
            if ch == ' ':
                x += SPACE
                continue
            rows = glyph_rows(ch)
            for yy, r in enumerate(rows):
                for xx, k in enumerate(r):
                    if k == '#':
                        self.rect(x + xx, y + yy, 1, 1, c)
            x += len(rows[0]) + 1

    def triangle(self, x, y, n, d, c):
        """Filled triangle in an n x n box pointing 'up', 'down', 'left' or 'right'."""
        for a in range(n):              # a = distance from the base
            half = (n - 1 - a) * (n // 2) // max(n - 1, 1)
            for b in range(n // 2 - half, n // 2 + half + 1):
                px = {'down': (b, a), 'up': (b, n - 1 - a), 'right': (a, b), 'left': (n - 1 - a, b)}[d]
                self.rect(x + px[0], y + px[1], 1, 1, c)

    def raw(self, alpha):
        """Scanlines with filter byte 0, RGBA or RGB."""
        rows = (self.px[y * self.w * 4:(y + 1) * self.w * 4] for y in range(self.h))
        return b''.join(b'\0' + (bytes(r) if alpha else bytes(v for i, v in enumerate(r) if i % 4 != 3))
                        for r in rows)

    def parts(self, alpha):
        ihdr = struct.pack('>IIBBBBB', self.w, self.h, 8, 6 if alpha else 2, 0, 0, 0)
        return ihdr, zlib.compress(self.raw(alpha), 9)

    def chunks(self, alpha=False):
        """The loader's format: IHDR, PLTE, tRNS, IDAT as short length (-1 absent), body, CRC."""
        ihdr, idat = self.parts(alpha)
        out = b''
        for typ, body in ((b'IHDR', ihdr), (b'PLTE', None), (b'tRNS', None), (b'IDAT', idat)):
            assert body is None or len(body) <= 32767
            out += s16(-1) if body is None else s16(len(body)) + body + crc(typ, body)
        return out

    def png(self, alpha=False):
        ihdr, idat = self.parts(alpha)
        return b'\x89PNG\r\n\x1a\n' + b''.join(
            struct.pack('>I', len(body)) + typ + body + crc(typ, body)
            for typ, body in ((b'IHDR', ihdr), (b'IDAT', idat), (b'IEND', b'')))


def crc(typ, body):
    return struct.pack('>I', zlib.crc32(typ + body))


# ------------------------------------------------------------------ sprite sheet (image slot 3)
SHEET_SLOT, NSPRITES, NCOMPS, NANIMS = 3, 720, 724, 85
BLOCKS = {   # name: (x, y, w, h, colour); colour None = transparent
    'BG': (0, 0, 64, 64, (28, 36, 52)), 'CLEAR': (64, 0, 64, 64, None),
    'BG2': (0, 64, 64, 64, (44, 36, 48)), 'PANEL': (128, 0, 120, 16, (60, 84, 136)),
    'SLAB': (128, 16, 120, 40, (48, 64, 96)), 'LINE': (128, 56, 120, 2, (200, 200, 200)),
    'VLINE': (248, 0, 2, 128, (200, 200, 200)),
}
RESERVED = set(range(579, 605)) | set(range(668, 675)) | {686, 687} | set(range(689, 696)) | \
    set(range(706, 716))
CLEAR1 = (SHEET_SLOT, 64, 0, 1, 1)


class Sheet(Img):
    def __init__(self):
        Img.__init__(self, 256, 160)
        for x, y, w, h, c in BLOCKS.values():
            if c:
                self.rect(x, y, w, h, c)
        self.cur = [64, 64, 0]            # shelf packer over (64,64)-(248,160)
        self.sprites = [CLEAR1] * NSPRITES
        self.free = (i for i in range(NSPRITES) if i not in RESERVED)
        self.cache = {}

    def alloc(self, w, h):
        x, y, sh = self.cur
        if x + w > 248:
            x, y, sh = 64, y + sh + 1, 0
        assert y + h <= 160, "sprite sheet full"
        self.cur = [x + w + 1, y, max(sh, h)]
        return x, y

    def shape(self, w, h, draw, sid=None):
        """Allocates a w x h area, draws into it with draw(img, x, y), returns its sprite id."""
        x, y = self.alloc(w, h)
        draw(self, x, y)
        return self.put(sid, x, y, w, h)

    def put(self, sid, x, y, w, h):
        if sid is None:
            sid = next(self.free)
        self.sprites[sid] = (SHEET_SLOT, x, y, w, h)
        return sid

    def piece(self, block, w, h):
        """Sprite showing the top-left w x h of a block (cached)."""
        if (block, w, h) not in self.cache:
            bx, by, bw, bh, _ = BLOCKS[block]
            assert w <= bw and h <= bh
            self.cache[block, w, h] = self.put(None, bx, by, w, h)
        return self.cache[block, w, h]


def filled(sheet, w, h, c, border=None, sid=None, label=None, label_c=(255, 255, 255)):
    def draw(img, x, y):
        img.rect(x, y, w, h, c)
        if border:
            img.frame(x, y, w, h, border)
        if label:
            lw = sum(len(glyph_rows(ch)[0]) + 1 for ch in label) - 1
            img.text(x + (w - lw) // 2, y + (h - 7) // 2, label, label_c)
    return sheet.shape(w, h, draw, sid)


def build_sprites(sh):
    """Sprites the game names by id, then the boxes used by composites. Returns named ids."""
    GREEN, RED, YEL, WHITE = (96, 220, 96), (230, 70, 60), (250, 220, 60), (255, 255, 255)
    for i, d in enumerate(['down', 'up', 'right', 'left']):          # path / list / menu arrows
        for base, col in ((579, GREEN), (584, RED)):
            sh.shape(7, 7, lambda img, x, y, d=d, col=col: img.triangle(x, y, 7, d, col), base + i)
    filled(sh, 5, 5, GREEN, sid=583)                                   # path end
    filled(sh, 5, 5, RED, sid=588)
    sh.shape(7, 7, lambda img, x, y: [img.rect(x + 3 - min(k, 6 - k), y + k, 2 * min(k, 6 - k) + 1, 1, YEL)
                                      for k in range(7)], 589)          # cursor / pointer diamond
    for sid, col in ((590, YEL), (591, WHITE), (592, RED)):             # map cursor frames
        sh.shape(16, 16, lambda img, x, y, col=col: img.frame(x, y, 16, 16, col), sid)
    for sid, col in ((593, RED), (594, (90, 160, 255)), (595, WHITE), (596, (255, 150, 40))):
        sh.shape(9, 9, lambda img, x, y, col=col: img.frame(x, y, 9, 9, col), sid)  # battle cursors
    fog = filled(sh, 16, 16, (0, 0, 0))
    for sid in range(597, 605):                                       # fog edges: black tile
        sh.sprites[sid] = sh.sprites[fog]
    keys = {668: ('<', (120, 60, 60)), 669: ('M', (60, 80, 140)), 670: ('OK', (50, 120, 60)),
            671: ('SP', (90, 60, 140)), 672: ('<>', (60, 80, 140)), 674: ('NO', (120, 60, 60))}
    for sid, (label, col) in keys.items():                            # soft-key icons
        filled(sh, 15, 11, col, WHITE, sid, label)
    sh.sprites[673] = sh.sprites[670]
    sh.sprites[686] = sh.sprites[687] = CLEAR1                         # markers: invisible 1x1
    for sid in range(689, 695):                                       # scroll bar pieces
        filled(sh, 6, 6, (180, 180, 200), sid=sid)
    sh.shape(8, 8, lambda img, x, y: img.triangle(x, y, 7, 'right', YEL), 695)   # menu pointer
    for d in range(10):                                               # path step digits
        sh.shape(5, 7, lambda img, x, y, d=d: img.text(x, y, str(d), WHITE), 706 + d)
    ids = {'units': [filled(sh, 10, 12, c, (0, 0, 0)) for c in
                     ((70, 110, 200), (60, 170, 90), (220, 140, 50), (160, 90, 200), (230, 200, 80))],
           'hurt': filled(sh, 10, 12, RED, (0, 0, 0)),
           'hero': filled(sh, 10, 12, (240, 240, 240), (40, 60, 160)),
           'town': filled(sh, 14, 13, (150, 100, 60), (70, 40, 20)),
           'enemy': filled(sh, 10, 12, (200, 50, 50), (0, 0, 0)),
           'icons': [filled(sh, 12, 12, c, (0, 0, 0)) for c in
                     ((80, 200, 220), (60, 150, 200), (230, 210, 90), (190, 140, 70), (200, 200, 200),
                      (120, 200, 120), (220, 120, 160))],
           'hit': filled(sh, 8, 8, (255, 150, 40)),
           'spells': [filled(sh, 10, 10, c) for c in
                      ((90, 160, 255), (160, 90, 255), (255, 90, 200), (90, 255, 200), (255, 255, 120),
                       (255, 120, 90), (200, 200, 255))],
           'busy': filled(sh, 12, 12, (60, 60, 60), WHITE),
           'shots': [filled(sh, 3, 3, c) for c in
                     (WHITE, (200, 160, 90), (160, 160, 160), (120, 120, 120), (90, 160, 255), (255, 90, 90))],
           'small': filled(sh, 8, 8, (150, 150, 150)),
           'marks': [filled(sh, 12, 2, c) for c in
                     ((170, 170, 170), (150, 150, 150), (90, 200, 90), (220, 200, 80), (90, 160, 255),
                      (230, 70, 60), (250, 250, 250))],
           'rock': filled(sh, 12, 10, (120, 120, 120), (60, 60, 60))}
    return ids

# ------------------------------------------------------------------ composites


class Comps:
    def __init__(self, sheet):
        self.sheet, self.parts = sheet, [[] for _ in range(NCOMPS)]

    def add(self, cid, parts):
        assert not self.parts[cid], 'composite %d defined twice' % cid
        self.parts[cid] = list(parts)

    def tile(self, block, x, y, w, h):
        """Parts covering the rectangle with pieces of a plain block."""
        bw, bh = BLOCKS[block][2:4]
        return [(x + i, y + j, self.sheet.piece(block, min(bw, w - i), min(bh, h - j)))
                for j in range(0, h, bh) for i in range(0, w, bw)]


def C(cid):
    return ('c', cid)


# Region markers: invisible composites whose bounds give a screen's rectangles (w, h).
MARKERS = {634: (100, 14), 638: (40, 12), 658: (100, 12), 662: (24, 28), 663: (32, 36),
           649: (8, 94), 650: (8, 48), 651: (120, 10), 652: (8, 64), 653: (8, 84)}
MARKERS.update({m: (100, 10) for m in (635, 636, 637, 639, 640, 655, 659, 660, 665, 667)})


def R(l, t, r, b):
    """An armyIds rectangle (left, top, right, bottom): two sprite-687 parts, then a separator."""
    return [(l, t, 687), (r - 1, b - 1, 687), (0, 0, 686)]


def M(mid, x, y):
    return [(x, y, C(mid))]


def build_layouts(cs):
    slab = lambda x, y, w, h: cs.tile('SLAB', x, y, w, h)
    track = lambda mid, x, y: slab(x, y, *MARKERS[mid]) + M(mid, x, y)
    title = cs.tile('PANEL', 0, 0, 128, 15) + R(4, 2, 124, 13)
    title_gold = cs.tile('PANEL', 0, 0, 128, 15) + R(4, 2, 88, 13) + R(90, 3, 124, 14)
    screen = lambda *groups: [(0, 0, C(600))] + sum(groups, [])
    rows = lambda x, y0, n: sum((slab(x, y0 + 14 * i, 100, 13) + M(634, x, y0 + 14 * i) for i in range(n)), [])
    for cid in (612, 613, 614):                      # main menu: 5 rows under the header image
        cs.add(cid, screen(rows(14, 34, 5)))
    cs.add(615, screen(title, *[slab(2, 17 + 15 * k, 124, 13) + R(2, 18 + 15 * k, 60, 28 + 15 * k) +
                                R(60, 19 + 15 * k, 128, 29 + 15 * k) for k in range(6)]))
    for cid in (616, 624, 625):                      # title + scrolling body
        cs.add(cid, screen(title, R(4, 18, 116, 112), track(649, 118, 18)))
    for cid in (617, 618):                           # lists: 4 slots, name, description
        cs.add(cid, screen(title_gold, *[slab(10 + 27 * i, 16, 24, 28) + M(662, 10 + 27 * i, 16)
                                         for i in range(4)],
                           R(4, 54, 124, 64), R(4, 66, 114, 114), track(650, 118, 66)))
    cs.add(619, screen(title_gold, slab(14, 20, 32, 36), M(663, 14, 20), slab(82, 20, 32, 36),
                       M(663, 82, 20), R(4, 66, 124, 76), track(651, 4, 84)))
    stats = (R(4, 16, 50, 26) + R(52, 17, 124, 27) + R(4, 30, 50, 40) + R(52, 31, 124, 41) +
             sum((R(4, y, 70, y + 12) + slab(72, y, 40, 12) + M(638, 72, y) for y in (48, 62, 76)), []))
    cs.add(620, screen(title_gold, stats, track(650, 118, 44)))
    cs.add(623, screen(title_gold, stats))
    cs.add(621, screen(title_gold, slab(6, 16, 116, 54), R(6, 16, 122, 70), slab(20, 74, 88, 48),
                       R(20, 74, 108, 122), track(650, 110, 74)))
    cs.add(622, screen(slab(16, 18, 96, 88), R(18, 20, 110, 31), R(20, 34, 100, 104), M(652, 102, 36)))
    cs.add(626, screen(title, *[slab(14, 18 + 32 * i, 100, 12) + M(658, 14, 18 + 32 * i) +
                                R(4, 31 + 32 * i, 124, 43 + 32 * i) for i in range(3)]))
    cs.add(627, screen(rows(16, 12, 7)))
    cs.add(628, screen(rows(14, 43, 3)))
    cs.add(629, screen(rows(14, 50, 2)))
    cs.add(630, screen(title, slab(24, 17, 80, 16), R(24, 18, 104, 32), R(0, 44, 128, 116)))
    cs.add(631, screen(title_gold, slab(48, 16, 32, 36), M(663, 48, 16), R(4, 54, 124, 64),
                       R(4, 66, 114, 114), track(650, 118, 66)))
    cs.add(632, screen(title_gold, *[R(4, 18 + 14 * k, 74, 30 + 14 * k) + slab(76, 18 + 14 * k, 40, 12) +
                                     M(638, 76, 18 + 14 * k) for k in range(6)], track(653, 118, 16)))
    # 657: frame around the 622 box, drawn at (offsetX - 4, offsetY - 1)
    x, y, w, h = 16 + 4, 18 + 1, 96, 88
    cs.add(657, [(x, y, cs.sheet.piece('LINE', w, 1)), (x, y + h - 1, cs.sheet.piece('LINE', w, 1)),
                 (x, y, cs.sheet.piece('VLINE', 1, h)), (x + w - 1, y, cs.sheet.piece('VLINE', 1, h))])
    for mid, (w, h) in MARKERS.items():
        cs.add(mid, [(0, 0, 686), (w - 1, h - 1, 686)])


def build_composites(cs, ids):
    cs.add(600, cs.tile('BG', 0, 0, 128, 128))                       # screen backgrounds
    cs.add(601, cs.tile('BG2', 0, 0, 128, 128))
    build_layouts(cs)
    cs.add(676, [(0, 0, C(601))] + cs.tile('PANEL', 0, 0, 128, 15))  # dialog background
    cs.add(704, cs.tile('PANEL', 0, 0, 128, 16))                     # map HUD bar
    cs.add(717, [(0, 0, C(601))])                                     # victory backgrounds
    cs.add(718, [(0, 0, C(600))])
    for k in range(11):                                               # battle cell markers 705-715
        cs.add(705 + k, [(2, -3, ids['marks'][(0, 1, 2, 3, 4, 5, 0, 1, 2, 5, 6)[k]])])
    cs.add(719, [(-6, -12, ids['rock'])])                              # battle obstacles
    cs.add(720, [(-6, -12, ids['rock'])])
    for cid in range(669, 675):                                       # tab pieces (drawn off-screen)
        cs.add(cid, [(0, 0, cs.sheet.piece('PANEL', 16, 10))])
    # animation frames (composites 0..68), anchored at the bottom centre
    unit_colour = [0, 0, 0, 0, 0, 1, 2, 1, 2, 1, 0, 0, 3, 3, 3, 0, 0, 2, 2, 1, 4]
    for t in range(21):
        cs.add(t, [(-5, -12, ids['units'][unit_colour[t]])])          # idle
        cs.add(21 + t, [(-2, -12, ids['units'][unit_colour[t]])])     # attack: stepped forward
    cs.add(42, [(-5, -12, ids['hurt'])])
    cs.add(43, [(-5, -14, ids['hero'])])
    cs.add(44, [(-7, -15, ids['town'])])
    cs.add(45, [(-5, -14, ids['enemy'])])
    for i in range(7):
        cs.add(46 + i, [(-6, -13, ids['icons'][i])])
        cs.add(54 + i, [(-5, -14, ids['spells'][i])])
    cs.add(53, [(-4, -12, ids['hit'])])
    cs.add(61, [(0, 0, ids['busy'])])
    for i in range(6):
        cs.add(62 + i, [(-1, -1, ids['shots'][i])])
    cs.add(68, [(-4, -8, ids['small'])])

# ------------------------------------------------------------------ animations


def anim_frames(a):
    """Eight states (frames<<4 | ticks, first frame, next state) for animation id a."""
    if a <= 20:      # battle unit: 0 idle, 1 move, 2 attack, 3 hurt, 4 death, 5 active, 6 cast
        return [(0x11, a, 0), (0x12, a, 0), (0x14, 21 + a, 0), (0x14, 42, 0), (0x16, 42, 0),
                (0x12, a, 0), (0x14, 21 + a, 0), (0x11, a, 0)]
    if a == 84:      # projectile: state = shot kind, each state keeps itself
        return [(0x11, 62 + min(k, 5), k) for k in range(8)]
    frame, ticks = {21: (43, 1), 22: (44, 1), 47: (53, 3), 55: (61, 1)}.get(a, (68, 1))
    if 23 <= a <= 29:
        frame = 45
    elif 30 <= a <= 46:
        frame = 46 + (a - 30) % 7
    elif 48 <= a <= 54:
        frame, ticks = 54 + (a - 48), 4
    return [(0x11, frame, 0)] + [(0x10 | ticks, frame, 0)] * 7


def build_animations():
    table, states = [], []
    for a in range(NANIMS):
        table.append(NANIMS + len(states))
        for st in anim_frames(a):
            states += st
    return table + states

# ------------------------------------------------------------------ tiles and maps
TILE_CLASS = [0, 0, 2, 2, 2, 3, 1, 4]   # grass, road, water, rocks, trees, town, square, marker
GRASS, ROAD, WATER, ROCK, TREE, TOWN, SQUARE = range(7)
TILESETS = [   # grass, road, water, rock, trees, town, square, marker
    [(72, 140, 56), (150, 120, 80), (48, 88, 168), (110, 110, 110), (30, 90, 40), (150, 90, 50),
     (180, 170, 120), (200, 60, 60)],
    [(220, 225, 235), (160, 150, 140), (90, 120, 180), (120, 120, 130), (60, 100, 80), (140, 90, 60),
     (200, 200, 210), (200, 60, 60)],
    [(210, 180, 110), (170, 130, 80), (60, 110, 170), (140, 110, 80), (110, 130, 50), (160, 100, 50),
     (230, 210, 150), (200, 60, 60)]]


def tile_sheet(pal):
    img = Img(128, 16)
    for t, c in enumerate(pal):
        x = 16 * t
        img.rect(x, 0, 16, 16, pal[GRASS] if t in (ROCK, TREE, TOWN) else c)
        if t == ROCK:
            img.rect(x + 2, 3, 12, 11, c); img.frame(x + 2, 3, 12, 11, (70, 70, 70))
        elif t == TREE:
            img.rect(x + 3, 2, 10, 10, c); img.rect(x + 7, 12, 2, 3, (90, 60, 30))
        elif t == TOWN:
            img.rect(x + 2, 5, 12, 10, c); img.rect(x + 1, 2, 14, 3, (120, 40, 30))
            img.rect(x + 7, 10, 3, 5, (40, 30, 20))
        elif t == WATER:
            img.rect(x + 3, 5, 6, 1, (120, 160, 230)); img.rect(x + 8, 10, 5, 1, (120, 160, 230))
        elif t == 7:
            img.frame(x, 0, 16, 16, (0, 0, 0))
    return img


def tile_tables():
    frames = len(TILESETS)
    shorts = [frames] + [8, 2] * frames + ([16 * t for t in range(8)] + [0] * 8) * frames
    bytes_ = [frames] + [8, 1] * frames + TILE_CLASS * frames
    return shorts, bytes_


def section(s):
    """A 20 x 20 section of a 4 x 2 grid: rock border with road openings toward the neighbours."""
    cols, rows, col, row = 20, 20, s % 4, s // 4
    g = [[GRASS] * cols for _ in range(rows)]
    for x in range(cols):
        g[0][x] = g[rows - 1][x] = ROCK
    for y in range(rows):
        g[y][0] = g[y][cols - 1] = ROCK
    for x in range(1, cols - 1):
        g[4][x] = ROAD
    for y in range(1, rows - 1):
        g[y][5] = ROAD
    if col > 0:
        g[4][0] = ROAD
    if col < 3:
        g[4][cols - 1] = ROAD
    if row > 0:
        g[0][5] = ROAD
    if row < 1:
        g[rows - 1][5] = ROAD
    for x, y in ((2 + s % 3, 6), (3 + s % 3, 6), (2 + s % 3, 7)):        # pond
        g[y][x] = WATER
    for x, y in ((8, 7), (9, 8), (3, 2), (2, 2), (10, 2), (14, 12), (15, 13), (12, 16)):   # trees
        g[y][x] = TREE
    if s == 0:
        g[2][8] = TOWN
    return cols, rows, [t for r in g for t in r]

# ------------------------------------------------------------------ game tables ("d", "q")
# troop type: hp per creature, moves, melee attack/defence, ranged attack/defence, range, value
TROOP_STATS = [
    (110, 3, 2, 1, 0, 1, 0, 1), (6, 3, 3, 3, 0, 2, 0, 2), (320, 3, 5, 3, 0, 2, 0, 3), (8, 3, 6, 2, 0, 1, 0, 3),
    (10, 2, 4, 6, 0, 4, 0, 4), (5, 3, 2, 1, 4, 2, 5, 3), (10, 5, 5, 3, 0, 2, 0, 4), (6, 2, 2, 2, 6, 3, 4, 4),
    (14, 4, 7, 6, 0, 4, 0, 6), (4, 3, 1, 1, 3, 1, 4, 2), (8, 2, 4, 5, 0, 3, 0, 4), (12, 2, 6, 6, 0, 5, 0, 5),
    (6, 5, 3, 2, 0, 2, 0, 4), (220, 5, 2, 2, 4, 2, 4, 5), (6, 5, 2, 2, 3, 2, 3, 5), (12, 3, 7, 5, 0, 3, 0, 6),
    (14, 2, 6, 8, 0, 6, 0, 7), (14, 5, 7, 4, 0, 3, 0, 7), (18, 4, 9, 8, 0, 5, 0, 9), (8, 3, 3, 2, 7, 3, 6, 7),
    (20, 4, 10, 9, 0, 6, 0, 10)]
FLYERS = {12, 13, 14, 17}


def attack_table():
    out = []
    for t, (hp, moves, ma, md, ra, rd, rng, value) in enumerate(TROOP_STATS):
        w2 = (1 if rng else 0) | rng << 1 | (16 if t in FLYERS else 0) | moves << 5 | value << 9
        out += [t | t << 7, hp, w2, ma | md << 5, ra | rd << 5, 0, 0, 0]   # w5 = 0: no traits
    return out


def action_icons():
    out = []
    for c in range(NCODES):
        if c < 23:
            anim, extra = 48 + c % 7, 10 + 5 * (c % 5)          # spell: effect animation, gold cost
        elif c < 36:
            anim, extra = 30 + (c - 23) % 4, 39 + min(c - 23, 2)  # hero: icon, class name text
        else:
            anim, extra = 34 + (c - 36) % 7, 0                  # item
        out += [anim, 200 + c, 250 + c, extra]
    return out


ARMY = [(15, 10), (19, 4), (17, 4)]       # starting army: (troop type, count), types kept after a battle
ITEMS = [(36, 1), (37, 1)]                 # starting items; heroes (row 2) start empty
SPELLS = [(1, 1), (2, 1), (4, 1), (5, 1), (10, 1)]   # row 3: the spells the battle's list shows


def start_rows():
    data, rows = [], []
    for pairs in [ARMY, ITEMS, [], SPELLS] + [[]] * 15:
        rows += [len(data), len(pairs)]
        for code, count in pairs:
            data += [code, count]
    return data, rows


def unit(level, size, x, y, sec, moves, event, anim, troop=0):
    return [troop | level << 5 | size << 8, x | y << 5 | sec << 10, moves | event << 5, anim]


# The map's armies (troop types 2, 13, 0) are few creatures with many hp: 960 + 1100 + 1100 hp beaten
# give 32 + 36 + 36 experience at NORMAL (hp / 30), past the starting hero's threshold of 100.
UNITS = (unit(0, 0, 2, 3, 0, 0, 0, 21) +        # 0: the hero, section 0
         unit(0, 0, 8, 2, 0, 0, 0, 22) +        # 1: a town
         unit(1, 3, 9, 6, 0, 2, 0, 23, 2) +     # 2: an enemy army that moves (troop type 2)
         unit(2, 5, 8, 6, 1, 0, 0, 23, 13) +    # 3: an enemy army standing in section 1 (type 13)
         unit(0, 10, 12, 9, 0, 0, 0, 23) +      # 4: an enemy army standing in section 0
         unit(0, 0, 3, 8, 0, 0, 12, 22) +       # 5: a sign with event 12 (its text, as on day 1)
         unit(0, 0, 0, 0, 31, 0, 0, -1) * 8)    # 6..13: unused (section 31 = gone, hidden)
# events with a text in the event dialog (scriptTargets): (event code, text)
EVENTS = [4, 104, 12, 105, 27, 106]

# ------------------------------------------------------------------ writing


def s16(v):
    return struct.pack('>h', v)


def arr(values, fmt):
    return s16(len(values)) + b''.join(struct.pack('>' + fmt, v) for v in values)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-6s %6d bytes' % (name, len(data)))


def midi(notes):
    # standard MIDI file, format 0, 96 ticks a beat: each note on for 48 ticks, then off
    ev = b''.join(bytes([0, 0x90, n, 100, 48, 0x80, n, 0]) for n in notes) + bytes([0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(ev)) + ev


def tile_file(entries):
    return struct.pack('>b', len(entries)) + b''.join(struct.pack('>i', len(e)) for e in entries) + \
        b''.join(entries)


def main():
    os.makedirs(OUT, exist_ok=True)
    advance, offsets, strokes = build_font()
    glyphs, text_offsets = [], []
    for i in range(NTEXTS):
        text_offsets.append(len(glyphs))
        text = TEXTS.get(i, '')
        glyphs += encode(wrap(text, WRAP[i]) if i in WRAP else text)
    text_offsets.append(len(glyphs))
    assert len(encode(TEXTS[555])) == 28

    sheet = Sheet()
    ids = build_sprites(sheet)
    comps = Comps(sheet)
    build_composites(comps, ids)
    starts, px, py, psp = [0], [], [], []
    for parts in comps.parts:
        for x, y, ref in parts:
            px.append(x); py.append(y)
            psp.append(ref if isinstance(ref, int) else (0x8000 | ref[1]) - 0x10000)
        starts.append(len(px))
    px.append(0); py.append(0); psp.append(686)   # a trailing part keeps the 687-pair look-ahead in range
    sp = sheet.sprites
    tshorts, tbytes = tile_tables()
    write('t', struct.pack('>bbb', CELL, SPACE, 0) + arr(advance, 'b') + arr(offsets, 'h') +
          arr(strokes, 'b') + arr(text_offsets, 'h') + arr(glyphs, 'h') +
          arr([s[0] for s in sp], 'b') + arr([s[1] for s in sp], 'h') + arr([s[2] for s in sp], 'h') +
          arr([s[3] for s in sp], 'h') + arr([s[4] for s in sp], 'h') + arr([0] * len(sp), 'h') +
          arr(starts, 'h') + arr(px, 'h') + arr(py, 'h') + arr(psp, 'h') +
          arr(build_animations(), 'h') + arr(tshorts, 'h') + arr(tbytes, 'b'))

    logo = Img(96, 40, (60, 80, 120, 255))
    logo.frame(0, 0, 96, 40, (220, 220, 220)); logo.rect(8, 8, 80, 24, (90, 120, 170))
    write('1', logo.chunks())
    head = Img(120, 28, (52, 68, 104, 255))
    head.frame(0, 0, 120, 28, (200, 200, 200)); head.text(33, 10, 'MAIN MENU', (255, 255, 255))
    write('2', head.chunks())
    write('3', sheet.chunks(alpha=True))
    for n, pal in enumerate(TILESETS):
        write(str(5 + n), tile_sheet(pal).chunks())

    data, rows = start_rows()
    write('d', arr(attack_table(), 'h') + arr(action_icons(), 'h') + arr(data, 'b') + arr(rows, 'b'))
    write('q', arr(EVENTS, 'h') + arr([], 'h') + arr(UNITS, 'h'))
    entries = []
    for s in range(8):
        cols, nrows, cells = section(s)
        tileset = 0 if s < 4 else 1 if s < 6 else 2
        entries.append(struct.pack('>hhh', tileset, cols, nrows) + bytes(cells) + s16(0))
    write('g0', tile_file(entries))
    board = [SQUARE if (x + y) % 5 == 0 else GRASS for y in range(8) for x in range(8)]
    write('i0', tile_file([struct.pack('>hh', 8, 8) + bytes(board)] * 3))   # one board per tile set
    for n, notes in ((0, [60, 64, 67, 72]), (1, [72]), (2, [67]), (3, [48, 43]), (4, [60, 67, 72]),
                     (5, [72, 67, 60]), (7, [60, 62, 64, 65, 67, 65, 64, 62])):
        write('%d.mid' % n, midi(notes))
    if not os.path.exists(os.path.join(OUT, 'i.png')):
        write('i.png', Img(16, 16, (60, 80, 120, 255)).png())


if __name__ == '__main__':
    main()
