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


def sheet(hotspots=()):
    """One blank sheet, used for every sprite sheet, tile sheet, image and the font. hotspots:
    the (dx, dy) pixel spots that module 0 (animation 0) holds as its parts instead of its one
    part; an encounter reads them from its object's part 1 (getPartOffset n, getLastPartOffset the last)."""
    b = u16(0) + i32(0)               # 2 skipped bytes; flags 0: moduleBoxes present, no altModuleBoxes
    b += u16(N_IMAGES)
    sizes = [(4, 8)] + [(6, 8)] * (N_IMAGES - 1)   # height 8 = font line height (frameHeights[0])
    for w, h in sizes:
        b += u8(w) + u8(h)            # no 254/255 marker: frames are drawable
    # parts, 4 bytes: image, dx, dy, flags. Part 0's dx (moduleData[1]) is the font's spacing.
    parts = [(m & 127, 1 if m == 0 else 0, 0) for m in range(N_MODULES)] + [(0, x, y) for x, y in hotspots]
    b += u16(len(parts))
    b += b''.join(u8(i) + struct.pack('<bb', x, y) + u8(0) for i, x, y in parts)
    modules = [(1, m) for m in range(N_MODULES)]
    if hotspots:
        modules[0] = (len(hotspots), N_MODULES)
    b += u16(N_MODULES)               # modules: part count, skipped byte, first part
    b += b''.join(u8(n) + u8(0) + u16(first) for n, first in modules)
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


def header(grid=2):
    """/11 entry: len A, A = (slot, entry, pack) triples, len B, B = sound triples (slot
    released, slot and entry loaded, pack): the level's music, sound 0 of /13, the sound the version
    byte (0) names; version, 25 bytes."""
    a = b''.join(u8(s) + u8(s) + u8(0) for s in HEADER_SLOTS)
    hb = [0] * 25
    hb[2] = 1                          # play runs the pets' per-frame update (their script turns)
    hb[5] = 1                          # step 11 creates actor 5
    hb[11], hb[12], hb[13] = 0, -1, -1  # tile sheet: level pack entry 0; no 2nd/3rd tile sheet
    hb[14], hb[15], hb[16] = grid, -1, -1  # tile grid: entry 2 (script: the entry before); one layer
    hb[17] = 3                         # collision grid: entry 3
    snd = u8(0) + u8(0) + u8(13)
    return u8(len(a)) + a + u8(len(snd)) + snd + u8(0) + bytes(v & 0xFF for v in hb)


def level(actor_ids, race_ids=None):
    """/8 or /9: 0 tile sheet, 1 actor script, 2 tile grid, 3 collision grid, 4 read and dropped;
    /9 also 5 the race's actor script and 6 its tile grid (its header names entry 6)."""
    pos = {0: (33, 55), 1: (44, 55), 2: (55, 55), 3: (66, 55), 4: (77, 55), 6: (44, 77),
           7: (66, 77), 8: (88, 33), 10: (33, 99), 11: (66, 99), 12: (99, 99)}
    # record: argc, then argc int16: actor id (< 100 = spawn), type, x, y, flags. The pets (0-4)
    # get flag bit 3: their parts join the draw list, where they are drawn and animate.
    def spawns(ids):
        return b''.join(u8(5) + b''.join(u16(v) for v in (i, 0, pos[i][0], pos[i][1], 8 if i < 5 else 0))
                        for i in ids)
    script = spawns(actor_ids)
    # region records (opcode 200 + n: argc 7; id, 0, x, y, w, h, target; pixels): 209 (from story
    # step 28 the cursor over it opens the in-play main menu), a strip at the map's left edge; 210
    # (the route spot: action 7, the route dialog), a strip from x 140 to 176 down the map; both
    # clear of every actor's spawn. Region 214, where story step 7 wants partner 6, is the 2x2
    # tiles round partner 6's spot. Regions 200-208, 211-213 stay 0 (a point at 0, 0).
    script += u8(7) + b''.join(u16(v) for v in (209, 0, 0, 0, 11, MAP_ROWS * 11, 0))
    script += u8(7) + b''.join(u16(v) for v in (210, 0, 140, 0, 36, MAP_ROWS * 11, 0))
    script += u8(7) + b''.join(u16(v) for v in (214, 0, 33, 66, 21, 21, 0))
    grid = u8(MAP_COLS) + u8(MAP_ROWS) + bytes(MAP_COLS * MAP_ROWS)      # every tile frame 0
    # collision: raw 255 + 1 wraps to 0, free floor; raw 0 is 1, a wall. Three wall cells, (2..4, 4)
    # in 11-pixel cells, lie across pet 0's walk from cell (3, 5) up to (3, 3): its path goes round.
    walls = bytearray([255]) * (MAP_COLS * MAP_ROWS)
    for x in (2, 3, 4):
        walls[4 * MAP_COLS + x] = 0
    entries = [sheet(), script, grid, bytes(walls), b'']
    if race_ids:
        entries += [spawns(race_ids), grid]
    return pack(entries)


# ---------------------------------------------------------------- story (runEvent, /12)
FOLLOW_UP, CHECKPOINT = 0x01, 0x04   # entry flags: the step moves on by one; the step is saved
REPEAT, END_REPEAT = 0x10, 0x20      # repeat mode 1: the dialog reopens while the player waits; 2 ends it


def story_entry(step, flags=FOLLOW_UP, pages=1, choice=0, pending=0, timer=0, pointer=(0, 0, 0)):
    """One 17-byte runEvent entry, run when its event fires at the given story step.
    pages 0: no dialog (the follow-up moves the step on at once); else a dialog of that many pages
    from text 100 + step, shown at once, no portrait, no pointer action; choice > 0 makes it a
    popup titled text 108 + choice - 1. Flags bit 0 (follow-up): closing it moves the story step
    on by one; bit 2 (checkpoint): the story step (after any follow-up) becomes the checkpoint a
    save keeps, and `pending` the pending play option (record byte 98) that the next play from
    the main menu loads. timer: the day run fires event 5 after timer * 20 frames of play.
    pointer: (type, arg1, arg2) of setPointer, no target actor; type 5 clears it, 0 leaves it."""
    e = [0] * 17
    e[0] = step          # story step the entry runs at
    e[1] = flags
    e[2], e[3] = (100 + step, 0) if pages else (-1, -1)  # dialog text id, little-endian; -1 none
    e[6] = -1            # openDialog delay: -1 = at once
    e[7] = pages | choice << 3   # low 3 bits: pages; bits 3+: choice type (popup title)
    e[8] = -1            # speaker slot: none (no portrait)
    e[9] = pointer[0]    # action type: the pointer's
    e[10] = -1           # action target: none
    e[11], e[12] = pointer[1], pointer[2]
    e[14] = timer        # eventDuration in units of 20 frames: event 5 when it runs out
    e[16] = pending      # checkpoint's pending mode (play option)
    return bytes(v & 0xFF for v in e)


def story():
    """Event table: a signed count byte (127 offsets, event n at offset n - 1), then the events,
    each an entry count and its entries. Only the first entry matching the story step runs. The
    story moves step by step: event 1 (play option 0 starts) opens it; event 5 (the day run: a
    timer each entry restarts) moves the quiet steps on; a step that opens a feature waits for
    the event its use fires, so the feature is reached once before the story moves on."""
    silent = dict(pages=0, timer=1)
    step_on = FOLLOW_UP | CHECKPOINT
    def quiet(*steps, **kw):
        return [story_entry(n, **dict(silent, **kw)) for n in steps]
    def encounter(start, hit, step):
        """An encounter's events at the step that waits for it: its start shows a dialog, either
        result moves the story on (saved, option 1 pending) and ends the waiting step's reminder."""
        result = quiet(step, flags=step_on | END_REPEAT, pending=1)
        return {start: [story_entry(step, flags=0)], hit: result, hit + 1: result}
    events = {
        # play option 0 starts. Step 0 (pet 0 joins): follow-up and checkpoint, pending option 0;
        # the day run starts 5 seconds after. Step 1 (a later play saved at step 1): checkpoint,
        # pending option 2, so the next play from the main menu loads the race. 47 (no pending
        # option: the main menu loads option 0) and 48 (the route back) go on in option 0. At 54
        # and 74, after a race, the code moves a race won on to the next step and event 9, else
        # shows its own dialog, and the step waits.
        1: [story_entry(0, FOLLOW_UP | CHECKPOINT, timer=5),
            story_entry(1, CHECKPOINT, pending=2)]
           + quiet(47, flags=step_on) + quiet(48) + [story_entry(n, flags=0) for n in (54, 74)],
        # play option 1 starts at the route's step 32: a dialog, reopened as a reminder while the
        # story waits at 33 for object 10.
        2: [story_entry(32, step_on | REPEAT, pending=1)],
        # the day run. 2: a popup with a choice (title 108); 3: a two-page dialog (texts 103,
        # 104) that points at cell (5, 2) once it closes (type 3), step 5 clears the pointer; 27,
        # 51 and 71 (the code shows actor 8 with a text) wait: closing that text moves the story
        # on; 7 (the code runs it once partner 6 stands in region 214; pet 0 is then made
        # inactive): a dialog, checkpoint at step 8. Steps 4, 9, 13, 22 and 28 wait for key
        # events below; 32 for the route to option 1, whose steps 33, 40 and 44 wait for its
        # encounters; 47 for the route back to option 0; 54 and 74 for a race won. Dialogs at 46
        # (the route back opens: no pending option), 53 and 73 (a race), 63 and 78 (pets 1 and 2
        # join); the story ends at 79.
        5: [story_entry(1, **silent), story_entry(2, choice=1, timer=1),
            story_entry(3, pages=2, timer=1, pointer=(3, 5, 2))]
           + [story_entry(5, pointer=(5, 0, 0), **silent), story_entry(6, **silent)]
           + [story_entry(7, FOLLOW_UP | CHECKPOINT, timer=1)]
           + quiet(*[8, 10, 11, 12] + list(range(14, 22)) + list(range(23, 27)) + [29, 30, 31])
           + [story_entry(27, flags=0, pages=0)]
           + quiet(34, 35, 36, 37, 38, 41, 42, 48, 49, 50, 52, 56, 57, 58, 59, 60, 61, 62, 64, 65,
                   66, 67, 68, 69, 70, 72, 76, 77)
           + quiet(39, 43, 45, flags=step_on, pending=1)
           + [story_entry(46, step_on | REPEAT, pending=-1, timer=1)]
           + [story_entry(n, flags=0, pages=0) for n in (51, 71)]
           + [story_entry(n, step_on, timer=1) for n in (53, 63, 73, 78)],
        8: [story_entry(9, **silent)],    # an ability menu opens (partner 7's opens at step 9)
        9: [story_entry(n, step_on, timer=1) for n in (55, 75)],  # a race won: the code's popup
        11: [story_entry(4, **silent)],   # partner 6 is given a command (its menu opens at 4)
        13: [story_entry(13, **silent)],  # a pet's move order (ability 0, from step 13) is confirmed
        14: [story_entry(22, **silent)],  # a pet is given ability 1 (from step 22)
        # the route is taken: from option 0 at 32 (saved, option 1 pending), back from option 1
        # at 47 (saved at 48, option 0 pending)
        18: [story_entry(32, CHECKPOINT, pages=0, pending=1)]
            + quiet(47, flags=step_on | END_REPEAT, pending=0, timer=0),
        20: quiet(51, 71),                # actor 8's text closed (steps 51, 71)
        25: [story_entry(28, **silent)],  # the in-play main menu opens (region 209, from step 28)
    }
    # the encounters of option 1: the timed press (object 10) at 33, the moving marker (object
    # 12) at 40, the steering run (object 11) at 44
    events.update(encounter(27, 28, 33))
    events.update(encounter(33, 34, 40))
    events.update(encounter(30, 31, 44))
    offsets, body = [], b'\x00'          # offset 0: an event with no entries
    for n in range(1, 128):
        if n in events:
            offsets.append(len(body))
            body += u8(len(events[n])) + b''.join(events[n])
        else:
            offsets.append(0)
    return u8(127) + b''.join(u16(o) for o in offsets) + body


# ---------------------------------------------------------------- actor states (readBlockTable, /17)
def op(code, *args):
    """A script op: its byte, then int16 arguments (Actor.readArgs)."""
    return u8(code) + b''.join(u16(a) for a in args)


def when(conds, block):
    """Op 0: runs block only when every condition holds (a 160-bit mask of five int32), else skips
    it (int16 length)."""
    mask = [0] * 5
    for c in conds:
        mask[c >> 5] |= 1 << (c & 31)
    return u8(0) + b''.join(struct.pack('<I', m) for m in mask) + u16(len(block)) + block


IDLE, WALK = 214, 3
STATES = {
    # state: (intro, main). Every actor starts in state 0. Its intro gives the body (part 0)
    # animation 0, which reach and selection need, and takes a pet that belongs to another play
    # option (condition 57) into this one (op 86): only then does it take the states the code
    # queues. Its main section sends pet 0 (condition 43) in play option 0 (condition 130) on a
    # walk, every other actor to idle. Op 3 (set state) stands only in main sections: in an intro
    # it would run the intro again.
    0: (op(4, 0, 0) + when([57], op(86)),
        when([43, 130], op(7, 512) + op(40, 0, -2) + op(3, WALK) + op(1))
        + op(3, IDLE) + op(1)),
    # idle (214). A pet given ability 1 (selectActor sets scriptFlag, condition 14, and the
    # cursor action -1) clears the flag (op 107) and gives the cursor back (op 57: action 0).
    IDLE: (b'', when([14], op(107) + op(57, 0))),
    # the walk: op 40 planned a path two cells up (round the wall); each turn op 6 starts the
    # step the path turns to; the end of the path (or a block) sets condition 3: idle.
    WALK: (b'', when([3], op(3, IDLE) + op(1)) + op(6)),
    # party states the code sets: 44 (story steps 24 and 36 hide the cursor) gives the cursor back;
    # 90 (a call from the cursor, from step 18) ends at once.
    44: (b'', op(57, 0) + op(3, IDLE) + op(1)),
    90: (b'', op(3, IDLE) + op(1)),
    # ability 0, the move order (from step 13): the state ends once the order is confirmed
    # (optionFlag cleared, condition 21).
    101: (b'', when([21], op(3, IDLE) + op(1))),
    # after an encounter (endBattle): the pet earns the gold (op 89: flagBytes[6], which the
    # code's gold popup shows from story step 46), then idles.
    10: (b'', op(89, 6) + op(3, IDLE) + op(1)),
}


def actor_states():
    """u16 row count, per row int16 start, intro, main, outro lengths; then the script code."""
    rows, code = [[0, 0, 0, 0] for _ in range(320)], op(1)
    for n, (intro, main) in sorted(STATES.items()):
        rows[n] = [len(code), len(intro), len(main), 0]
        code += intro + main
    return u16(len(rows)) + b''.join(u16(v) for r in rows for v in r) + code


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
    # the objects' sheets (slot 11 object 12 and partner 6, 12 object 11 and partner 7, 13 object
    # 10): the pet's spots beside the object, left (0, 1: where it stands, where a run starts) and
    # right (2: where a run ends and the pet lands)
    objects = sheet([(-11, 0), (-11, 0), (22, 0)])
    pets_and_actors = [0, 1, 2, 3, 4, 6, 7, 8]
    packs = {
        0: pack([sh] * 11 + [objects] * 3 + [sh] * 23),   # slot n = entry n; entry 5 is the font
        1: pack([sh]),                            # per-stage sheets 0-4
        6: pack([sh]),                            # boot image
        7: pack([sh]),                            # sheet of runLoadPhase(3)
        8: level(pets_and_actors),                # play mode 0
        # other modes: mode 1 adds objects 10-12; the race (mode 2) has no partners or objects,
        # whose placement slots (GameCanvas.placements: the ball, each partner in modes 0 and 1) it
        # has none of
        9: level(pets_and_actors + [10, 11, 12], [0, 1, 2, 3, 4, 8]),
        # credits: lines 0-122, and 143/144, the soft-key labels drawCreditsPage reads from it
        10: pack([text_table(512), text_table(145), text_table(512)]),
        11: pack([header(), header(), header(6), header()]),  # one header per mode 0..3
        12: pack([story()]),                      # story events (runEvent)
        13: pack([silent_tone(), silent_tone()]),
        15: pack([b'', b'',
                  byte_array([0] * 32),
                  short_array(list(range(192, 208))),   # 16 codes for the font's extra glyphs
                  byte_array([]),
                  short_matrix([[21 + i, 0] + [15] * 6 for i in range(5)])]),
        17: pack([actor_states()]),               # actor states and their scripts
    }
    os.makedirs(OUT, exist_ok=True)
    for n, data in sorted(packs.items()):
        with open(os.path.join(OUT, str(n)), 'wb') as f:
            f.write(data)
        print('%2d: %7d bytes' % (n, len(data)))


if __name__ == '__main__':
    main()
