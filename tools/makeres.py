#!/usr/bin/env python3
"""Writes the placeholder resources (art, fonts, levels, tile sets, sounds, texts)
under src/main/resources/. Run by hand from the repository root:
    python3 tools/makeres.py
The build does NOT run this script; its output is checked in.
All binary data is big-endian, as read by java.io.DataInputStream."""
import os, struct, zlib

OUT = os.path.join('src', 'main', 'resources')

def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data.encode('utf-8') if isinstance(data, str) else data)

# ---- PNG / image packs -------------------------------------------------------
def png(w, h, rgba):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgba) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def rgba(c):
    return tuple(c) if len(c) == 4 else tuple(c) + (255,)

def fpi(images):  # images: {id: (w, h, colour)}
    out = struct.pack('>h', len(images))
    for i in sorted(images):
        w, h, c = images[i]
        p = png(w, h, rgba(c))
        out += struct.pack('>hi', i, len(p)) + p
    return out

CLEAR = (0, 0, 0, 0)

# ---- fonts -------------------------------------------------------------------
def font(name, chars, line_h, adv, gw, gh, colour):
    ffp = struct.pack('>bh', line_h, len(chars))
    ffp += b''.join(struct.pack('>Hb', ord(ch), adv) for ch in chars)
    write(name + '.ffp', ffp)
    write(name + '.fpi', fpi({i: (1, 1, CLEAR) if ch == ' ' else (gw, gh, colour)
                              for i, ch in enumerate(chars)}))

# ---- tile sets ----------------------------------------------------------------
def lighten(c, k):
    return tuple(min(255, int(v + (255 - v) * k)) for v in c[:3]) + tuple(c[3:])

def darken(c, k):
    return tuple(int(v * k) for v in c[:3]) + tuple(c[3:])

def greener(c):
    return (c[0] // 2, min(255, c[1] + 90), c[2] // 2) + tuple(c[3:])

PIECE_TICKS = [10, 8, 10, 5, 10, 10]
def piece_states(c):  # 0 idle, 1 highlight, 2 selected, 3 cleared, 4 sliding, 5 goal panel
    return [c, lighten(c, .25), lighten(c, .45), darken(c, .6), c, darken(c, .85)]

TILESETS = {}  # id -> [(w, h, ticks, colour)] per animation
def ts(i, anims):
    TILESETS[i] = anims

def uniform(i, a, w, h, ticks, colours):
    ts(i, [(w, h, ticks[k] if isinstance(ticks, list) else ticks, colours[k]) for k in range(a)])

def piece(i, c, ticks=PIECE_TICKS):
    uniform(i, 6, 21, 21, ticks, piece_states(c))

uniform(1, 1, 25, 25, 10, [(255, 255, 255, 110)])
for i, c in zip(range(2, 8), [(220, 40, 40), (40, 200, 60), (50, 90, 230),
                              (230, 210, 40), (170, 60, 200), (240, 140, 30)]):
    piece(i, c)
piece(8, (235, 235, 235))
for i, c in zip(range(9, 19), [(0, 170, 190), (80, 200, 210), (220, 90, 160), (240, 130, 190),
                               (140, 90, 50), (180, 130, 80), (110, 150, 40), (60, 60, 160),
                               (190, 60, 90), (40, 130, 130)]):
    piece(i, c)
piece(24, (120, 120, 120), [10, 6, 10, 5, 10, 10])
uniform(29, 3, 3, 3, 6, [(255, 255, 180)] * 3)
ts(30, [(60, 30, 10, (80, 80, 140)), (25, 25, 8, (255, 255, 255, 160))])
uniform(32, 1, 60, 30, 10, [(80, 140, 80)])
uniform(33, 2, 60, 10, 10, [(255, 255, 120), lighten((255, 255, 120), .5)])
uniform(34, 4, 40, 16, 20, [lighten((255, 200, 0), k) for k in (0, .2, .4, .6)])
uniform(23, 6, 40, 40, 10, [(70, 70, 70), (110, 110, 110), (40, 120, 200),
                            (90, 170, 255), (40, 160, 60), (90, 220, 110)])
for i, c in zip(range(25, 29), [(150, 60, 60), (60, 80, 160), (150, 110, 40), (110, 60, 140)]):
    won = greener(c)  # 0 open, 1 open hl, 2 won, 3 won hl, 4/5 = 2/3
    uniform(i, 6, 100, 60, 10, [c, lighten(c, .35), won, lighten(won, .35), won, lighten(won, .35)])
uniform(31, 3, 3, 3, 6, [(255, 255, 255)] * 3)
for i in (40, 41):
    uniform(i, 2, 20, 10, [10, 3], [(200, 200, 255), (255, 255, 255)])
uniform(42, 1, 320, 4, 10, [(200, 180, 60)])
uniform(43, 2, 10, 10, 10, [(100, 100, 100), (60, 220, 60)])
uniform(44, 1, 200, 18, 10, [(255, 255, 255, 70)])
uniform(45, 2, 200, 120, 10, [(150, 30, 30), lighten((150, 30, 30), .3)])
uniform(46, 2, 320, 60, 10, [(30, 30, 150), lighten((30, 30, 150), .3)])

def tileset_record(i, anims):
    a = len(anims)
    p = struct.pack('>bb', a, a)
    for k, (w, h, ticks, _) in enumerate(anims):
        p += struct.pack('>bbbhh', k, 1, 0, w, h)            # animId, frames, boxes, w, h
        p += struct.pack('>bbhbb', ticks, 1, i * 10 + k, 0, 0)  # ticks, clips, imageId, dx, dy
    return struct.pack('>hh', i, len(p)) + p

# ---- levels -------------------------------------------------------------------
def level(tilesets, placed=(), templates=(), statics=(), layers=(), header=None):
    d = struct.pack('>b', len(tilesets)) + bytes(tilesets)
    d += struct.pack('>hh', len(placed), len(templates))
    for i, x, y, slot, depth in placed:
        d += struct.pack('>b?hhhb', i, False, x, y, slot, depth)
    for i, depth in templates:
        d += struct.pack('>b?b', i, True, depth)
    d += struct.pack('>h', len(statics)) + b''.join(struct.pack('>hhh', *s) for s in statics)
    d += struct.pack('>bb', len(layers), 0)
    for ox, oy, tw, th, cells in layers:
        assert all(v != 0 for row in cells for v in row)
        d += struct.pack('>hhhhhh', ox, oy, len(cells[0]), len(cells), tw, th)
        d += b''.join(bytes(row) for row in cells)
    if header:
        d += struct.pack('>iibbb', *header)
    return d

def bg(cell):
    return (0, 0, 320, 240, [[cell]])

PLAY_SETS = list(range(1, 19)) + [24, 29, 30, 32, 33, 34]
PLAY_TEMPLATES = [(i, 5) for i in list(range(2, 19)) + [24]] + \
                 [(29, 20), (30, 10), (32, 10), (33, 15), (34, 30)]
BLOCKS = [[], [(0, 7), (7, 7)], [(3, 3), (4, 4)], [(0, 0), (7, 0), (0, 7), (7, 7)],
          [(2, 5), (5, 2), (3, 6)], [(1, 1), (6, 6), (1, 6), (6, 1)]]

def play_level(n):
    blocks = BLOCKS[n - 1]
    assert (2, 0) not in blocks
    board = [[7 if (c, r) in blocks else 5 for c in range(8)] for r in range(8)]
    return level(PLAY_SETS, [(1, 16, 19, 1, 1)], PLAY_TEMPLATES, (),
                 [bg(2), (16, 19, 25, 25, board), (320, 0, 25, 25, [[6]])],
                 (3000, 200 + 60 * (n - 1), 0, 12 + 2 * (n - 1), min(8, 3 + (n - 1))))

# ---- sounds -------------------------------------------------------------------
TRACK = (b'\x00\xff\x51\x03\x07\xa1\x20'  # delta 0: tempo 500000 us/quarter
         b'\x83\x60\xff\x2f\x00')         # delta 480: end of track
SILENT_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480)
               + b'MTrk' + struct.pack('>I', len(TRACK)) + TRACK)

# ---- texts --------------------------------------------------------------------
STRINGS = """Continue|Select level|New game|Endless|Gallery|Options|Help|Send to a friend|Buy
More games|Web link|About|Exit|Sound|Vibration|Back|On|Off|Select|Play with sound?|On|Off
Resume|Restart|Choose mode|Main menu|Exit|Menu|Sound off|Sound on|Match Three|Send to a friend
Buy the full game|Sending the message...|The message was sent. Thank you!
The message could not be sent.|Buy|Please try again later.
Mode 1: reach the target score before the time runs out.
Mode 2: clear a piece on every cell of the board to paint it.
Mode 3: collect the colour shown on the panel.
Mode 4: clear the pieces on the target cells to turn them into blocks.
Well done! The mode is won.|Time is up!
Endless mode: the level rises with your score and the time runs faster.
No more moves! The board will be shuffled.|Send|Phone number:|Transliterate|Level|Score
Score target|Paint the board|Collect a colour|Place blocks""".replace('\n', '|').split('|')

HELP = """Swap neighbouring pieces to make lines of three or more pieces of the same colour. Lines of three or more are cleared and the pieces above fall down to fill the gaps.
Move the cursor with the arrow keys. Press fire to select the piece under the cursor, then press an arrow to swap it with its neighbour in that direction. A swap that makes no line is undone.
There are four modes. Score target: reach the target score before the time runs out. Paint the board: clear a piece on every cell of the board to paint it. Collect a colour: collect the number of pieces of the colour shown on the panel. Place blocks: clear the pieces on the target cells to turn them into blocks.
Special pieces appear now and then. The wild piece matches any colour; the others clear a row, a column, a square around them or every piece of one colour, shift a row or column, turn the rings of the board, or refill the time bar.
The time bar shows how much time is left. In the endless mode every line adds a little time, so keep matching!
Press the right soft key at any time to pause the game."""

ABOUT = """Match Three
A match-three puzzle game.
This version uses placeholder art and sounds.
Thank you for playing!"""

END = """Congratulations!
You have completed all six levels and opened all the pictures in the gallery.
You can still play every mode again to beat your scores, or try the endless mode."""

def main():
    assert len(STRINGS) == 55, len(STRINGS)
    for name, text in (('strings.txt', '\n'.join(STRINGS)), ('help.txt', HELP),
                       ('about.txt', ABOUT), ('end.txt', END)):
        assert all(32 <= ord(ch) <= 126 for ch in text.replace('\n', ''))
        write(name, text + '\n')
    for s in ('tema', 'start', 'win', 'loose'):
        write('sounds/%s.mid' % s, SILENT_MIDI)

    font('font', ''.join(map(chr, range(32, 127))), 12, 8, 7, 10, (255, 255, 255, 255))
    font('digit', '0123456789/ ', 14, 10, 9, 14, (255, 220, 0, 255))

    write('loading.fpi', fpi({0: (200, 40, (90, 90, 90)), 1: (176, 16, (0, 200, 0))}))
    write('dec.fpi', fpi({0: (60, 10, (60, 60, 60)), 1: (60, 10, (255, 140, 0))}))
    write('menut.fpi', fpi({1: (320, 240, (10, 20, 60)), 2: (320, 240, (20, 40, 30)),
                            3: (320, 240, (40, 20, 50)), 5: (25, 25, (70, 70, 80)),
                            6: (25, 25, (40, 120, 60)), 7: (25, 25, (25, 25, 25))}))
    write('menud.fpi', fpi({1: (320, 20, (60, 60, 120))}))
    gallery = [(40, 40, 40), (170, 70, 70), (70, 150, 80), (70, 90, 170),
               (180, 160, 60), (140, 70, 160), (60, 150, 160)]
    write('stripd.fpi', fpi({i: (320, 240, c) for i, c in enumerate(gallery)}))
    write('stript.fpi', fpi({}))
    write('sprites.fpi', fpi({i * 10 + k: (w, h, c) for i, anims in TILESETS.items()
                              for k, (w, h, _, c) in enumerate(anims)}))
    write('tiles.bin', b''.join(tileset_record(i, TILESETS[i]) for i in sorted(TILESETS)))

    write('levels/menu.fld', level(
        [40, 41, 42, 43, 44, 45, 46],
        # Placed below the screen: the menus and the title sequence move them into view.
        [(i, 0, 300, i, 2) for i in (40, 41, 44, 45, 46)],
        [(42, 2), (43, 2)], [(1, 0, 0)], [bg(1)]))
    for n in range(1, 7):
        write('levels/%d0' % n, play_level(n))
    write('levels/chooselevel', level(
        [23], [(23, 10 + 52 * i, 90, i + 1, 10) for i in range(6)], (), (), [bg(3)]))
    write('levels/choosegametype', level(
        [25, 26, 27, 28, 31],
        [(25, 50, 30, 1, 10), (26, 170, 30, 2, 10), (27, 50, 100, 3, 10), (28, 170, 100, 4, 10)],
        [(31, 20)], (), [bg(3)]))
    for n in range(7):
        write('levels/babe%d' % n, level([], statics=[(n, 0, 0)]))

if __name__ == '__main__':
    main()
