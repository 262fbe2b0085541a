#!/usr/bin/env python3
"""Writes the placeholder resource packs the game reads as "/0".."/17" into src/main/resources/.

Run from the repo root:  python3 packs/make_packs.py   (the output is byte-for-byte reproducible)

Pack container (GameCanvas openPack/seekEntry/readPackEntry): little-endian int32 entry count,
then one int32 per entry: the END offset of that entry, counted from the end of the header.
Entry i spans [end(i-1), end(i)); its first byte is a lead byte that seekEntry skips, so the data
a reader gets is entry bytes 1.. (readPackEntry returns end - start - 1 bytes).
All art is blank (transparent); all texts are the entry's own index in plain ASCII digits.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(v): return struct.pack('<B', v & 0xFF)
def u16(v): return struct.pack('<H', v & 0xFFFF)
def i32(v): return struct.pack('<i', v)


def pack(entries):
    """Container: count, end offsets, then each entry as lead byte 0 + data."""
    body, ends = b'', []
    for data in entries:
        body += b'\x00' + data
        ends.append(len(body))
    return i32(len(entries)) + b''.join(i32(e) for e in ends) + body


# ---------------------------------------------------------------- sheets (FrameData.load)
N_IMAGES = 128   # images ("frames" in FrameData): 0 is 4x8 (font space), the rest 6x8 (glyphs)
N_MODULES = 256  # modules: one part each, on image m & 127; charMap values are 0..255
N_ANIMS = 256    # animations: one record each, on module a, duration 4 (> 0 so anims finish)
N_PALETTES = 16  # text codes 1..16 pick palettes 0..14, names use palette 5, prepare(k) k<3
DURATION = 4


def sheet():
    """One blank sheet, used for every sprite sheet, tile sheet, image and the font."""
    b = u16(0) + i32(0)               # 2 skipped bytes; flags 0: anchors present, no alt anchors
    b += u16(N_IMAGES)
    sizes = [(4, 8)] + [(6, 8)] * (N_IMAGES - 1)   # height 8 = font line height (frameHeights[0])
    for w, h in sizes:
        b += u8(w) + u8(h)            # no 254/255 marker: frames are drawable
    # parts, 4 bytes: image, dx, dy, flags. Part 0's dx (moduleData[1]) is the font's spacing.
    b += u16(N_MODULES)
    b += b''.join(u8(m & 127) + u8(1 if m == 0 else 0) + u8(0) + u8(0) for m in range(N_MODULES))
    b += u16(N_MODULES)               # modules: part count, skipped byte, first part
    b += b''.join(u8(1) + u8(0) + u16(m) for m in range(N_MODULES))
    b += b''.join(struct.pack('<bbBB', -5, -5, 11, 11) for _ in range(N_MODULES))  # 1 tile box
    b += u16(N_ANIMS)                 # records, 5 bytes: module, duration, dx, dy, flags
    b += b''.join(u8(a) + u8(DURATION) + u8(0) + u8(0) + u8(0) for a in range(N_ANIMS))
    b += u16(N_ANIMS)                 # anims: record count, skipped byte, first record
    b += b''.join(u8(1) + u8(0) + u16(a) for a in range(N_ANIMS))
    b += u16(21781) + u8(N_PALETTES) + u8(1)       # 16-bit colours, one colour per palette
    b += u16(0x0000) * N_PALETTES     # top bit clear: transparent (blank)
    b += u16(22258)                   # codec: byte < 128 = repeat the next index that many times
    for w, h in sizes:
        b += u16(2) + u8(w * h) + u8(0)   # one run of colour 0 fills the frame
    return b


# ---------------------------------------------------------------- texts (loadResources)
def text_table(n):
    """int32 count, u16 size per text, then the texts: each is its own index as ASCII digits."""
    texts = [str(i).encode('ascii') for i in range(n)]
    return i32(n) + b''.join(u16(len(t)) for t in texts) + b''.join(texts)


# ---------------------------------------------------------------- arrays (readByteArray & co)
# These readers skip one more byte after seekEntry's lead byte, then read an int32 count.
def byte_array(vals): return u8(0) + i32(len(vals)) + bytes(vals)
def short_array(vals): return u8(0) + i32(len(vals)) + b''.join(u16(v) for v in vals)
def short_matrix(rows):
    return u8(0) + i32(len(rows)) + b''.join(i32(len(r)) + b''.join(u16(v) for v in r) for r in rows)


# ---------------------------------------------------------------- levels (runLoadStep, readHeader)
# Wider/taller than the 11x8 view, cells < 700 (path arrays); in 11-pixel tiles it holds the
# points updateUnitPositions puts the pets on (up to x 248, y 218: column 22, row 19).
MAP_COLS, MAP_ROWS = 24, 20
# Slots loaded by header block A from "/0" (entry = slot). 0-4 come from "/1" (loadSlotSprites),
# 5 is the font (runLoadPhase), 27, 28 are loaded from "/0" by the code itself. 8 (the dialog and
# HUD sheet) is loaded by the logo steps and listed here too: state 36 (mode switch, the race's
# return) releases every sheet and reloads only what the header lists.
HEADER_SLOTS = [6, 7, 8] + list(range(9, 27)) + list(range(29, 37))


def header():
    """/11 entry: len A, A = (slot, entry, pack) triples, len B, B = sound triples (slot
    released, slot and entry loaded, pack): the level's music, sound 0 of /13, the sound the version
    byte (0) names; version, 25 bytes."""
    a = b''.join(u8(s) + u8(s) + u8(0) for s in HEADER_SLOTS)
    hb = [0] * 25
    hb[2] = 1                          # play runs the pets' per-frame update (their script turns)
    hb[5] = 1                          # step 11 creates actor 5
    hb[11], hb[12], hb[13] = 0, -1, -1  # tile sheet: level pack entry 0; no 2nd/3rd tile sheet
    hb[14], hb[15], hb[16] = 2, -1, -1  # tile grid: entry 2 (script: entry 14 - 1 = 1); one layer
    hb[17] = 3                         # collision grid: entry 3
    snd = u8(0) + u8(0) + u8(13)
    return u8(len(a)) + a + u8(len(snd)) + snd + u8(0) + bytes(v & 0xFF for v in hb)


def level(actor_ids):
    """/8 or /9: 0 tile sheet, 1 actor script, 2 tile grid, 3 collision grid, 4 read and dropped."""
    pos = {0: (33, 55), 1: (44, 55), 2: (55, 55), 3: (66, 55), 4: (77, 55), 6: (44, 77),
           7: (66, 77), 8: (88, 33), 10: (33, 99), 11: (66, 99), 12: (99, 99)}
    # record: argc, then argc int16: actor id (< 100 = spawn), type, x, y, flags. The pets (0-4)
    # get flag bit 3: their parts join the draw list, where they are drawn and animate.
    script = b''.join(u8(5) + b''.join(u16(v) for v in (i, 0, pos[i][0], pos[i][1], 8 if i < 5 else 0))
                      for i in actor_ids)
    # region record (opcode 200 + n: argc 7; id, 0, x, y, w, h, target; pixels): region 210 is the
    # route spot (the cursor over it offers action 7, the route dialog); a strip from x 140 to
    # 176 down the map, clear of every actor's spawn. Region 214, where story step 7 wants
    # partner 6, is the 2x2 tiles round partner 6's spot. Regions 200-209, 211-213 stay 0 (a
    # point at 0, 0).
    script += u8(7) + b''.join(u16(v) for v in (210, 0, 140, 0, 36, MAP_ROWS * 11, 0))
    script += u8(7) + b''.join(u16(v) for v in (214, 0, 33, 66, 21, 21, 0))
    grid = u8(MAP_COLS) + u8(MAP_ROWS) + bytes(MAP_COLS * MAP_ROWS)      # every tile frame 0
    walls = bytes([255]) * (MAP_COLS * MAP_ROWS)   # raw 255 + 1 wraps to 0: free floor
    return pack([sheet(), script, grid, walls, b''])


def story_entry(step, flags, pending):
    """One 17-byte beginDialog entry: at the given story step, a one-page dialog (text 100 + step)
    shown at once, no portrait, no pointer action, no timers. Flags bit 0 (follow-up): closing it
    moves the story step on by one; bit 2 (checkpoint): on closing, the story step (after any
    follow-up) becomes the checkpoint a save keeps, and `pending` the pending play option (record
    byte 98) that the next play from the main menu loads."""
    e = [0] * 17
    e[0] = step          # story step the entry runs at
    e[1] = flags         # flags: bit 0 follow-up, bit 2 checkpoint
    e[2], e[3] = 100 + step, 0  # dialog text id (little-endian)
    e[6] = -1            # openDialog delay: -1 = at once
    e[7] = 1             # low 3 bits: pages; choice type (bits 3+) 0 = plain dialog
    e[8] = -1            # speaker slot: none (no portrait)
    e[10] = -1           # action target: none (action type 0)
    e[16] = pending      # checkpoint's pending mode (play option)
    return bytes(v & 0xFF for v in e)


# ---------------------------------------------------------------- sound (Sound(data, 1): tone)
def silent_tone():
    """A Smart Messaging ringing tone with one pause note (silent)."""
    bits = ''.join(format(v, '0%db' % n) for v, n in [
        (2, 8),              # command length
        (0b0100101, 7), (0, 1),  # ringing-tone programming, filler
        (0b0011101, 7),      # sound
        (0b001, 3), (0, 4),  # basic song, no title
        (1, 8),              # one pattern
        (0, 2), (0, 2), (0, 4), (1, 8),  # pattern header, id A, no loop, one instruction
        (0b001, 3), (0, 4), (0b011, 3), (0, 2),  # note: pause, 1/8, no specifier
        (0, 8)])             # command end
    bits += '0' * (-len(bits) % 8)
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))


def main():
    sh = sheet()
    pets_and_actors = [0, 1, 2, 3, 4, 6, 7, 8]
    packs = {
        0: pack([sh] * 37),                       # slot n = entry n; entry 5 is the font
        1: pack([sh]),                            # per-stage sheets 0-4
        6: pack([sh]),                            # boot image
        7: pack([sh]),                            # sheet of runLoadPhase(3)
        8: level(pets_and_actors),                # play mode 0
        9: level(pets_and_actors + [10, 11, 12]),   # other modes (mode 1 uses actors 10-12)
        # credits: lines 0-122, and 143/144, the soft-key labels drawCreditsPage reads from it
        10: pack([text_table(512), text_table(145), text_table(512)]),
        11: pack([header()] * 4),                 # one header per mode 0..3
        # events: 127 offsets (count byte is signed); event 1 (play option 0 starts) has two
        # entries, event 5 (the idle timer in play) one, the others point at one event with 0
        # entries. Step 0: follow-up and checkpoint, pending option 0 (the story moves to step
        # 1). Step 1: checkpoint only, pending option 2, so the next play from the main menu
        # loads the race. Event 5 at step 7 (held until partner 6 stands in region 214):
        # follow-up, the story moves to step 8
        12: pack([u8(127) + u16(1) + u16(0) * 3 + u16(36) + u16(0) * 122 + u8(0) + u8(2)
                  + story_entry(0, 0x05, 0) + story_entry(1, 0x04, 2) + u8(1) + story_entry(7, 0x01, 0)]),
        13: pack([silent_tone(), silent_tone()]),
        15: pack([b'', b'',
                  byte_array([0] * 32),
                  short_array(list(range(192, 208))),   # 16 codes for the font's extra glyphs
                  byte_array([]),
                  short_matrix([[21 + i, 0] + [15] * 6 for i in range(5)])]),
        # actor states: 320 rows (start, intro, main, outro); code: one stop op, then state 0's
        # main section (from 1, 3 bytes): op 3, go to state 1. Every other state: no script
        17: pack([u16(320) + u16(1) + u16(0) + u16(3) + u16(0) + u16(0) * (4 * 319)
                  + u8(1) + u8(3) + u16(1)]),
    }
    os.makedirs(OUT, exist_ok=True)
    for n, data in sorted(packs.items()):
        with open(os.path.join(OUT, str(n)), 'wb') as f:
            f.write(data)
        print('%2d: %7d bytes' % (n, len(data)))


if __name__ == '__main__':
    main()
