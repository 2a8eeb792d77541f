#!/usr/bin/env python3
"""Writes the units' placeholder sprite sets and their animations (one text file a
resource id in src/main/resources/res). Run from the project's root.

A unit is drawn at the centre of its tile; walking, pushing and sliding frames
move it half a tile (8 px) through moveX/moveY. Directions: 0 up, 1 down,
2 right, 3 left."""

RES = 'src/main/resources/res/%d.txt'
STEP = {0: (0, -4), 1: (0, 4), 2: (4, 0), 3: (-4, 0)}
ARROWS = ['^', 'v', '>', '<']


def sheet(res, colour, sprites, what, outline=False):
    with open(RES % res, 'w') as f:
        f.write('# %s: colour, then a line a sprite: width height offsetX offsetY [outline] ["label"]\n' % what)
        f.write('colour 0x%06x\n' % colour)
        for w, h, label in sprites:
            f.write('%d %d %d %d%s%s\n' % (w, h, -(w // 2), -(h // 2), ' outline' if outline else '',
                                          ' "%s"' % label if label else ''))


def body(label=None):
    """The usual sprites: facing up, down, right, left, then acting, egg, asleep."""
    return [(14, 14, a) for a in ARROWS] + [(14, 14, label or '!'), (12, 12, 'O'), (14, 14, 'z')]


def frame(ms, sprite, move=(0, 0), rects=''):
    return '%d %d 0 0 %d %d%s' % (ms, sprite, move[0], move[1], rects)


def still(sprite, ms=300):
    return [frame(ms, sprite)]


def walk(d, sprite, ms=100, parts=2):
    """Half a tile in direction d."""
    dx, dy = STEP[d]
    return [frame(ms, sprite, (dx * 2 // parts, dy * 2 // parts)) for _ in range(parts)]


def anims(res, table, what):
    """table: anim -> (frames, loop)"""
    with open(RES % res, 'w') as f:
        f.write('# %s. anim N [loop], then a line a frame: ms sprite x y moveX moveY [| x y w h v]\n' % what)
        for n in sorted(table):
            frames, loop = table[n]
            f.write('anim %d%s\n' % (n, ' loop' if loop else ''))
            for line in frames:
                f.write(line + '\n')


def enemy(res, what, walks=True, sleeps=False, rolls=False, climbs=False, turns=False):
    t = {}
    for d in range(4):
        t[d] = (walk(d, d, 150), True) if walks else (still(d), False)
        t[4 + d] = (still(6 if sleeps else d), False)
        t[8 + d] = (still(4, 400), False)
        t[13 + d] = (still(d), False) if turns else (walk(d, 5), True)
    t[12] = (still(5, 5000), False)
    t[17] = (still(5, 600), False)
    t[18] = (still(5, 4000), False)
    if rolls:
        t[21] = (walk(2, 2, 60), True)
        t[22] = (walk(3, 3, 60), True)
    if climbs:
        t[13] = (walk(0, 0, 150), True)
        t[14] = (walk(1, 1, 150), True)
    anims(res, t, what)


# sprite sets: the sheet of each kind of unit
sheet(32770, 0x40e040, [(14, 14, a) for a in ARROWS] + [(14, 14, '*'), (14, 14, 'x'), (14, 14, '!')], 'the player')
sheet(1026, 0x2e8b57, [(16, 16, '#'), (16, 16, '='), (10, 10, '%')], 'blocks')
sheet(1029, 0x87ceeb, [(14, 14, '[]')], 'sliding blocks')
sheet(1025, 0xb0b0b0, [(16, 16, a) for a in ARROWS] + [(10, 10, '')], 'arrows')
sheet(1028, 0x8b5a2b, [(16, 16, '='), (16, 16, '||'), (10, 10, '=')], 'bridges')
sheet(1032, 0x9370db, [(16, 16, 'X'), (16, 16, 'EX')], 'the exit')
sheet(1033, 0x505050, [(12, 12, 'b'), (30, 30, '*'), (10, 10, 'b')], 'bombs')
sheet(1034, 0xdaa520, [(14, 14, 'C'), (14, 14, 'c!')], 'the chest')
sheet(1035, 0xffa040, [(12, 12, 'H+'), (10, 10, '')], 'hearts that give shots')
sheet(32768, 0xff6090, [(12, 12, 'H')], 'hearts')
sheet(32772, 0x708090, [(16, 16, 'R')], 'rocks')
sheet(32771, 0xffff00, [(4, 4, None)], 'shots')
sheet(1031, 0xff4500, [(4, 4, None)], 'enemy shots')
sheet(32769, 0xdc143c, body(), 'chasers')
sheet(1027, 0x8b008b, body(), 'sleepers')
sheet(1037, 0x20b2aa, body(), 'guards')
sheet(1030, 0xcd853f, body(), 'blockers')
sheet(1036, 0x4682b4, body('+'), 'shooters')
sheet(32773, 0xc71585, body('@'), 'gazers')
sheet(32774, 0xffffff, [(14, 14, None), (14, 14, None)], 'outlines: around eggs, and the player\'s arrival', True)

# the player: 0-3 stand, 4-7 walk, 12-15 push, 20-23 shoot (the frame with a rectangle fires),
# 24-27 use a power, 30-33 caught, 34/35 carried up/down
t = {}
for d in range(4):
    t[d] = (still(d, 1000), True)
    t[4 + d] = (walk(d, d), True)
    t[12 + d] = (walk(d, d, 130), True)
    t[20 + d] = ([frame(100, 4), frame(60, 4, rects=' | 1 0 1 1 0'), frame(140, d)], False)
    t[24 + d] = ([frame(150, 6), frame(150, 6)], False)
    t[30 + d] = ([frame(300, 5), frame(300, d), frame(300, 5), frame(400, 5)], False)
t[34] = (walk(0, 0), True)
t[35] = (walk(1, 1), True)
anims(6158, t, 'the player (kind 16)')

# blocks (kind 1): 4 and 12 still, 13-16 pushed, 17 falling, 18 a bridge in water,
# 19 sinking, 20 stopped, 21/22 broken by a shot, 0-3 hit by a shot
t = {n: (still(0), False) for n in (0, 1, 2, 3, 4, 12, 20)}
for d in range(4):
    t[13 + d] = (walk(d, 0), True)
t[17] = (still(1, 300), False)
t[18] = (still(1, 1000), True)
t[19] = (still(1, 200), False)
t[21] = ([frame(200, 2), frame(200, 2)], False)
t[22] = t[21]
anims(6145, t, 'blocks (kind 1)')

# sliding blocks (kind 3): 0-3 slide until stopped, 4 and 12 still
t = {d: (walk(d, 0, 40), True) for d in range(4)}
t[4] = (still(0), False)
t[12] = (still(0), False)
anims(6148, t, 'sliding blocks (kind 3)')

# arrows (kind 0): the low two bits point the way one may pass; 16/17 the turning power's icon
t = {n: (still(n & 3, 1000), True) for n in range(32)}
t[16] = (still(0, 1000), True)
t[17] = (still(4, 1000), True)
anims(6144, t, 'arrows (kind 0); 16 and 17 the power icon, ready and not yet')

# bridges (kind 2): 0-3 across or along; 4/5 the bridge power's icon
t = {n: (still(n & 1, 1000), True) for n in range(4)}
t[4] = (still(0, 1000), True)
t[5] = (still(2, 1000), True)
anims(6147, t, 'bridges (kind 2); 4 and 5 the power icon, ready and not yet')

# the exit (kind 5): closed, open in states 2, 3, 12-15
t = {n: (still(1 if n in (2, 3, 12, 13, 14, 15) else 0, 1000), True) for n in range(16)}
anims(6150, t, 'the exit (kind 5)')

# bombs (kind 6): 0 burning, 1 going off; 2/3 the bomb power's icon
anims(6151, {0: ([frame(600, 0), frame(600, 2), frame(600, 0)], False), 1: ([frame(400, 1)], False),
             2: (still(0, 1000), True), 3: (still(2, 1000), True)}, 'bombs (kind 6); 2 and 3 the power icon')

# the chest (kind 8): closed, open (3, 4) once the hearts are taken
anims(6152, {n: (still(1 if n in (3, 4) else 0, 1000), True) for n in range(8)}, 'the chest (kind 8)')

# hearts (kinds 9 and 10), rocks (kind 17)
anims(6153, {n: (still(0, 1000), True) for n in range(4)}, 'hearts that give two shots (kind 9)')
anims(6156, {n: (still(0, 1000), True) for n in range(32)}, 'hearts (kind 10)')
anims(6160, {n: (still(0, 1000), True) for n in range(16)}, 'rocks (kind 17)')

# shots: the player's (kinds 19, 21) and the enemies' (kind 20) fly on until they hit something
anims(6159, {d: (walk(d, 0, 20), True) for d in range(4)}, "the player's shots (kinds 19, 21)")
anims(1024, {d: (walk(d, 0, 25), True) for d in range(4)}, "enemy shots (kind 20)")

# enemies: 0-3 walk (on and on: they choose again at each tile), 4-7 stand (sleepers sleep), 8-11 act, 12 egg, 13-16 egg pushed,
# 17 egg shot away, 18 egg afloat
enemy(6157, 'chasers (kind 22); 21/22 rolling right/left', rolls=True)
enemy(6146, 'sleepers (kind 23): awake once the last heart is taken', sleeps=True)
enemy(6155, 'guards (kind 24): 13/14 climbing after the player', climbs=True)
enemy(6149, 'blockers (kind 25)')
enemy(6154, 'shooters (kind 26): they turn, and fire when the player is in line', walks=False)
enemy(6161, 'gazers (kinds 27 and 28): 27 stands and turns (13-16), 28 walks; 8-11 the gaze', turns=True)

# 6162: slot 65, 0 the overlay drawn on eggs, 1 the player's arrival
anims(6162, {0: (still(0, 1000), True), 1: ([frame(200, 1), frame(200, 0), frame(200, 1), frame(200, 0)], False)},
      'the egg overlay (0) and the player\'s arrival (1)')
