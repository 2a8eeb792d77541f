"""The 30 levels for makelevels.py: (map rows, powers, enemy facings).
Tiles: ' ' outside, '.' floor, '#' wall, ',' sand (slow), '~' water, '=' deep water,
'"' grass (enemies can't cross), '%' grate (only enemy shots cross).
Objects (on floor): P player, H heart, S heart with two shots, C chest, E exit,
B block, I sliding block, R rock, b bomb, ^ v > < arrows (the way they let one pass),
h j bridge across/along (on water), X chaser, Z sleeper, G guard, K blocker,
T shooter, M gazer, W walking gazer.
Powers: (power A, hearts before it, power B, hearts before it); 1 bridge, 2 bomb,
3 turn an arrow."""

LEVELS = [
    # 1-1: hearts, the chest, the exit
    (['#########',
      '#...E...#',
      '#.......#',
      '#.H...H.#',
      '#.......#',
      '#...C...#',
      '#.......#',
      '#...P...#',
      '#########'],),
]
LEVELS += [
    (['#########',
      '#...E...#',
      '#.......#',
      '#.S.~~..#',
      '#.B.~~X.#',
      '#...C...#',
      '#.I...R.#',
      '#...P..H#',
      '#########'], (0, 0, 0, 0), 'd'),
]
LEVELS += [LEVELS[0]] * 28
