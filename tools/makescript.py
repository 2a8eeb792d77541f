#!/usr/bin/env python3
"""Writes the menu script, resource 7172: one big-endian int a node,
op << 26 | flags | target << 8 | string. Run from the project's root."""
import struct

SEL, SHOWN, FIRST, LAST = 0x2000000, 0x1000000, 0x800000, 0x400000
ENTRY = SEL | SHOWN


def node(op, flags, target, string):
    return op << 26 | flags | target << 8 | string


HIDDEN = node(0, FIRST | LAST, 0, 0)
nodes = [HIDDEN] * 90

# 1-7 main menu: play, options, help, about, records, more games, exit
nodes[0] = node(0, 0, 0, 0)
nodes[1] = node(0, ENTRY | FIRST, 37, 1)
nodes[2] = node(0, ENTRY, 13, 2)
nodes[3] = node(0, ENTRY, 18, 3)
nodes[4] = node(0, ENTRY, 11, 46)
nodes[5] = node(0, ENTRY, 16, 5)
nodes[6] = node(0, ENTRY, 85, 97)
nodes[7] = node(0, ENTRY | LAST, 27, 13)
nodes[11] = node(5, SEL | FIRST | LAST, 4, 94)              # about (text pages are drawn whole, not as rows)
nodes[13] = node(1, ENTRY | FIRST, 2, 20)                   # options: sound
nodes[14] = node(16, ENTRY | LAST, 2, 6)                    # options: language
nodes[16] = node(26, SEL | FIRST | LAST, 5, 33)           # records
# help topics: seven at most, as a menu of eight rows or more does not fit the panel
# (the hearts are told on the goal's page, the eggs on the shots' page)
HELP = [(48, 57), (49, 58), (50, 59), (52, 61), (54, 63), (55, 64), (56, 65)]
for i, (page, (title, text)) in enumerate(zip([67, 69, 71, 73, 75, 77, 79], HELP)):
    nodes[18 + i] = node(0, ENTRY | (FIRST if i == 0 else 0) | (LAST if i == len(HELP) - 1 else 0), page, title)
    nodes[page] = node(6, SEL | FIRST | LAST, 18 + i, text)
nodes[27] = node(14, ENTRY | FIRST | LAST, 7, 42)           # exit question
nodes[29] = node(11, ENTRY | FIRST, 0, 26)                  # pause: resume
nodes[30] = node(0, ENTRY, 61, 27)                          # pause: restart
nodes[31] = node(0, ENTRY, 13, 2)                           # pause: options (back from 13 and 18 returns here)
nodes[32] = node(0, ENTRY, 18, 3)                           # pause: help
nodes[33] = node(0, ENTRY | LAST, 66, 29)                   # pause: quit
nodes[35] = node(14, ENTRY | FIRST | LAST, 0, 43)           # the player died
for w in range(6):                                          # worlds
    nodes[37 + w] = node(23, ENTRY | (FIRST if w == 0 else 0), 44, 14 + w)
nodes[43] = node(0, LAST, 0, 0)
for s in range(5):                                          # stages
    nodes[44 + s] = node(3, ENTRY | (FIRST if s == 0 else 0) | (LAST if s == 4 else 0), 62, 21 + s)
for l in range(6):                                          # languages
    nodes[50 + l] = node(18, ENTRY | (FIRST if l == 0 else 0) | (LAST if l == 5 else 0), 57, 6 + l)
nodes[57] = node(4, FIRST, 0, 0)                            # sound prompt: its entries start at 58
nodes[58] = node(20, ENTRY, 0, 102)
nodes[59] = node(21, ENTRY, 0, 103)
nodes[60] = node(4, SHOWN | LAST, 0, 44)                    # its title, drawn in the title box, after the entries
nodes[61] = node(14, ENTRY | FIRST | LAST, 29, 45)          # restart question
nodes[62] = node(24, SEL | FIRST | LAST, 44, 47)          # world story
nodes[64] = node(25, SEL | FIRST | LAST, 62, 32)          # world done
nodes[66] = node(14, ENTRY | FIRST | LAST, 29, 30)          # quit question
nodes[83] = node(14, ENTRY | FIRST | LAST, 0, 31)           # save failed
nodes[85] = node(14, ENTRY | FIRST | LAST, 6, 98)           # more games

with open('src/main/resources/res/7172.bin', 'wb') as f:
    for n in nodes:
        f.write(struct.pack('>i', n if n < 1 << 31 else n - (1 << 32)))
