#!/usr/bin/env python3
"""Reads back the resources tools/makedata.py writes and checks them.

    python3 tools/checkdata.py [--render DIR]

Parses "t" in the order the game's table loader reads it, checks ids and offsets, rebuilds
every image into a PNG (signature + chunks + IEND, as loadImage does) and checks CRCs and the
pixel data size, reads "d", "q", "g0", "i0", and prints each screen's layout rectangles the way
collectRegions builds them. --render writes each layout composite as a PNG (markers outlined).
"""
import io
import os
import struct
import sys
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
ARMY = {635, 636, 637, 639, 640, 655, 657, 659, 660, 665, 667}
TRACK, ROWS, SLOTS = {649, 650, 651, 652, 653}, {634, 658, 638}, {662, 663}
# text ids the code shows (data.md section 4) plus the help/about bodies
SHOWN = set(range(478, 486)) | set(range(486, 556)) | {461, 463, 467, 457, 458, 459, 460, 462, 464,
                                                       465, 468, 469, 470, 472, 473, 474, 475, 476,
                                                       477, 39, 40, 41, 103, 111, 112, 415, 416}


class Reader:
    def __init__(self, data):
        self.f = io.BytesIO(data)

    def take(self, fmt):
        size = struct.calcsize('>' + fmt)
        raw = self.f.read(size)
        assert len(raw) == size, 'unexpected end of data'
        return struct.unpack('>' + fmt, raw)

    def arr(self, kind):
        n, = self.take('h')
        return list(self.take('%d%s' % (n, kind))) if n else []

    def done(self):
        return self.f.read() == b''


def read(name):
    with open(os.path.join(RES, name), 'rb') as f:
        return f.read()


def load_t():
    r = Reader(read('t'))
    t = dict(zip(('cellSize', 'phase', 'cursorStep'), r.take('bbb')))
    for name, kind in (('advance', 'b'), ('glyphOffsets', 'h'), ('strokes', 'b'), ('textOffsets', 'h'),
                       ('glyphs', 'h'), ('slot', 'b'), ('sx', 'h'), ('sy', 'h'), ('sw', 'h'),
                       ('sh', 'h'), ('sflags', 'h'), ('starts', 'h'), ('px', 'h'), ('py', 'h'),
                       ('psp', 'h'), ('anims', 'h'), ('tileFrames', 'h'), ('tileClasses', 'b')):
        t[name] = r.arr(kind)
    assert r.done(), 'trailing bytes in t'
    return t


def bounds(t, c):
    b = [0, 0, 0, 0]
    for i in range(t['starts'][c], t['starts'][c + 1]):
        s, x, y = t['psp'][i], t['px'][i], t['py'][i]
        if s < 0:
            nb = bounds(t, s & 0x7fff)
            w, h = nb[2] - nb[0], nb[3] - nb[1]
        else:
            w, h = t['sw'][s], t['sh'][s]
        if i == t['starts'][c]:
            b = [x, y, x + w, y + h]
        else:
            b = [min(b[0], x), min(b[1], y), max(b[2], x + w), max(b[3], y + h)]
    return b


def regions(t, c, out=None):
    """collectRegions: armyIds, armyCounts, boxRects, exitRects."""
    top = out is None
    out = out or {'armyIds': [], 'armyCounts': [], 'boxRects': [], 'exitRects': []}
    psp = t['psp']
    for i in range(t['starts'][c], t['starts'][c + 1]):
        s, x, y = psp[i], t['px'][i], t['py'][i]
        if s == 687 and i < len(psp) - 2 and psp[i + 1] == 687:
            out['armyIds'].append((x, y, t['px'][i + 1] + t['sw'][687], t['py'][i + 1] + t['sh'][687]))
        if s < 0:
            code = s & 0x7fff
            kind = ('armyIds' if code in ARMY else 'armyCounts' if code in TRACK else
                    'boxRects' if code in ROWS else 'exitRects' if code in SLOTS else None)
            if kind:
                b = bounds(t, code)
                out[kind].append((x + b[0], y + b[1], x + b[2] - b[0], y + b[3] - b[1]))
            else:
                regions(t, code, out)
    if top:
        for k in ('armyIds', 'boxRects', 'exitRects'):
            out[k].sort(key=lambda r: r[1])   # stable, like the game's bubble sort
    return out


def png_from_chunks(data):
    """Rebuilds the PNG as loadImage does and returns (png bytes, width, height, pixel bytes)."""
    r = Reader(data)
    out = b'\x89PNG\r\n\x1a\n'
    chunks = {}
    for typ in (b'IHDR', b'PLTE', b'tRNS', b'IDAT'):
        n, = r.take('h')
        if n == -1:
            continue
        body = r.f.read(n)
        crc, = r.take('I')
        assert crc == zlib.crc32(typ + body), 'bad CRC in %s' % typ
        chunks[typ] = body
        out += struct.pack('>I', n) + typ + body + struct.pack('>I', crc)
    assert r.done(), 'trailing bytes'
    out += struct.pack('>I', 0) + b'IEND' + struct.pack('>I', zlib.crc32(b'IEND'))
    w, h, depth, ctype = struct.unpack('>IIBB', chunks[b'IHDR'][:10])
    bpp = {6: 4, 2: 3}[ctype]
    raw = zlib.decompress(chunks[b'IDAT'])
    assert depth == 8 and len(raw) == h * (1 + w * bpp), 'bad pixel data size'
    rows = [raw[y * (1 + w * bpp):(y + 1) * (1 + w * bpp)] for y in range(h)]
    assert all(row[0] == 0 for row in rows), 'only filter 0 is decoded here'
    pix = b''.join(row[1:] if bpp == 4 else bytes(
        v for i in range(w) for v in row[1 + 3 * i:4 + 3 * i] + b'\xff') for row in rows)
    return out, w, h, pix


def write_png(path, w, h, rgba):
    def chunk(typ, body):
        return struct.pack('>I', len(body)) + typ + body + struct.pack('>I', zlib.crc32(typ + body))
    raw = b''.join(b'\0' + bytes(rgba[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) +
                chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def render(t, sheet, c, path, rects):
    sw, sh_, spix = sheet
    canvas = bytearray(b'\x00\x00\x00\xff' * (128 * 128))

    def put(x, y, col):
        if 0 <= x < 128 and 0 <= y < 128:
            canvas[(y * 128 + x) * 4:(y * 128 + x) * 4 + 4] = bytes(col)

    def draw(cid, ox, oy):
        for i in range(t['starts'][cid], t['starts'][cid + 1]):
            s, x, y = t['psp'][i], ox + t['px'][i], oy + t['py'][i]
            if s < 0:
                draw(s & 0x7fff, x, y)
                continue
            for yy in range(t['sh'][s]):
                for xx in range(t['sw'][s]):
                    k = ((t['sy'][s] + yy) * sw + t['sx'][s] + xx) * 4
                    if spix[k + 3]:
                        put(x + xx, y + yy, spix[k:k + 4])
    draw(c, 0, 0)
    for kind, col in (('armyIds', (255, 255, 0, 255)), ('boxRects', (0, 255, 255, 255)),
                      ('exitRects', (255, 0, 255, 255)), ('armyCounts', (0, 255, 0, 255))):
        for l, tp, r, b in rects[kind]:
            for x in range(l, r):
                put(x, tp, col); put(x, b - 1, col)
            for y in range(tp, b):
                put(l, y, col); put(r - 1, y, col)
    write_png(path, 128, 128, canvas)


def main():
    t = load_t()
    ns, nc = len(t['slot']), len(t['starts']) - 1
    nt, na = len(t['textOffsets']) - 1, len(t['anims'])
    print('font: cellSize %(cellSize)d phase %(phase)d cursorStep %(cursorStep)d' % t,
          'glyphs', len(t['advance']), 'stroke bytes', len(t['strokes']))
    print('texts', nt, 'glyph codes', len(t['glyphs']), '| sprites', ns, '| composites', nc,
          'parts', len(t['px']), '| animation table', na)
    assert len(t['advance']) >= 120 and len(t['glyphOffsets']) >= 120
    for g, off in enumerate(t['glyphOffsets']):
        n = t['strokes'][off]
        for k in range(n):
            a, b = t['strokes'][off + 1 + 2 * k] & 0xff, t['strokes'][off + 2 + 2 * k]
            dx, dy, ln = a >> 4, a & 15, b >> 1
            assert dx + (0 if b & 1 else ln) < t['advance'][g] and dy + (ln if b & 1 else 0) < t['cellSize']
    assert nt >= 557 and t['textOffsets'][0] == 0 and t['textOffsets'][-1] == len(t['glyphs'])
    assert all(a <= b for a, b in zip(t['textOffsets'], t['textOffsets'][1:]))
    assert all(-2 <= g < len(t['advance']) for g in t['glyphs']), 'bad glyph code'
    assert t['textOffsets'][556] - t['textOffsets'][555] == 28, 'name grid must be 28 glyphs'
    empty = sorted(i for i in SHOWN if t['textOffsets'][i] == t['textOffsets'][i + 1])
    assert not empty or empty == [520], 'shown texts left empty: %s' % empty
    assert ns >= 716 and nc >= 722
    for s in range(ns):
        assert 2 <= t['slot'][s] <= 43 and t['sw'][s] > 0 and t['sh'][s] > 0
    for i, s in enumerate(t['psp']):
        assert (s & 0x7fff) < nc if s < 0 else s < ns, 'part %d refers to %d' % (i, s)
    assert t['starts'][0] == 0 and t['starts'][-1] <= len(t['px'])
    count = t['anims'][0]
    assert count >= 85
    for a in range(count):
        off, state = t['anims'][a], 0
        for k in range(8):
            fc, first, nxt = t['anims'][off + 3 * k:off + 3 * k + 3]
            assert fc & 15 and fc >> 4 and (fc >> 4) * (fc & 15) <= 128 and 0 <= nxt < 8
            assert first + (fc >> 4) - 1 < nc and t['starts'][first] < t['starts'][first + 1], \
                'animation %d state %d: empty frame %d' % (a, k, first)
    f = t['tileFrames']
    assert f[0] >= 3 and t['tileClasses'][0] >= 3
    # images
    sheets = {}
    for name in ('1', '2', '3', '5', '6', '7'):
        png, w, h, pix = png_from_chunks(read(name))
        sheets[name] = (w, h, pix)
        print('image %s: %dx%d, PNG %d bytes' % (name, w, h, len(png)))
    for s in range(ns):
        w, h, _ = sheets[str(t['slot'][s])]
        assert t['sx'][s] + t['sw'][s] <= w and t['sy'][s] + t['sh'][s] <= h, 'sprite %d off sheet' % s
    for s in (687, 686):
        w, h, pix = sheets['3']
        assert pix[(t['sy'][s] * w + t['sx'][s]) * 4 + 3] == 0, 'marker sprite must be clear'
    # game tables
    r = Reader(read('d'))
    attack, icons, actors, rows = r.arr('h'), r.arr('h'), r.arr('b'), r.arr('b')
    assert r.done() and len(attack) >= 21 * 8 and len(icons) >= 47 * 4 and len(rows) == 38
    for i in range(len(attack) // 8):
        assert attack[8 * i] & 127 < count and (attack[8 * i] >> 7) < nt
    for c in range(len(icons) // 4):
        assert 3 <= icons[4 * c] < count and icons[4 * c + 1] < nt and icons[4 * c + 2] < nt
    r = Reader(read('q'))
    _, _, units = r.arr('h'), r.arr('h'), r.arr('h')
    assert r.done() and len(units) >= 56
    for name, mode in (('g0', 0), ('i0', 4)):
        data = read(name)
        n = struct.unpack('>b', data[:1])[0]
        sizes = struct.unpack('>%di' % n, data[1:1 + 4 * n])
        pos = 1 + 4 * n
        for size in sizes:
            r = Reader(data[pos:pos + size])
            tileset = r.take('h')[0] if mode == 0 else 0
            cols, nrows = r.take('hh')
            cells = r.f.read(cols * nrows)
            if mode == 0:
                assert r.take('h')[0] == 0 and 0 <= tileset <= 2 and cols >= 8 and nrows >= 7
            assert r.done() and max(cells) < f[1 + 2 * tileset]
            pos += size
        assert pos == len(data)
        print('%s: %d entries' % (name, n))
    # screen layouts
    out = sys.argv[sys.argv.index('--render') + 1] if '--render' in sys.argv else None
    if out:
        os.makedirs(out, exist_ok=True)
    for c in list(range(612, 633)) + [676, 704, 657, 717, 718]:
        b = bounds(t, c)
        rects = regions(t, c)
        print('composite %d bounds %s' % (c, b))
        for kind in ('armyIds', 'boxRects', 'exitRects', 'armyCounts'):
            if rects[kind]:
                print('   %-10s %s' % (kind, ' '.join('%d:(%d,%d,%d,%d)' % ((i,) + r)
                                                     for i, r in enumerate(rects[kind]))))
        if out:
            render(t, sheets['3'], c, os.path.join(out, 'c%d.png' % c), rects)
    assert len(regions(t, 615)['armyIds']) >= 13
    print('all checks passed')


if __name__ == '__main__':
    main()
