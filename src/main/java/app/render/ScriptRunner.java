/*
 * Runs one pass of a byte-coded animation stream per call, reading from the shared static script
 * array and writing the results into a Sprite and, when one is passed, a UnitData. runScript finds
 * the stream for the sprite's index and sub through two offset tables, then interprets opcodes
 * from dataStart + pos, advancing pos by each opcode's length until opcode 119, 113, 112 or 127
 * ends the pass. The waitLeft and waitTotal counters make the following calls return early before
 * the next pass runs. Changing index or sub makes the next call reset the sprite and locate a new
 * stream. Child sprites created by opcode 15 run through execute, with no unit, before their
 * parent's opcodes.
 */
package app.render;

import app.engine.AssetCache;

public final class ScriptRunner {
    /**
     * Read by every call. It starts with an int count, then that many int offsets, one table per
     * index; each table holds short offsets, one per sub, that lead to an opcode stream.
     */
    public static byte[] script;
    public static UnitData scratch = new UnitData();

    /**
     * Runs a pass with no unit, so opcodes that write UnitData fields only advance pos; the
     * boolean result is dropped.
     */
    public static void execute(Sprite anim) {
        runScript(anim, null);
    }

    /**
     * Returns false when there is no sprite, the index is 0, or the stream offset works out to
     * zero. Otherwise it returns true, including when the call only counted down a wait or when an
     * exception was caught.
     */
    public static boolean runScript(Sprite anim, UnitData unit) {
        try {
            byte[] script = ScriptRunner.script;

            if (anim == null) {
                return false;
            }

            int index = anim.index;
            // An index of 0 means no animation is assigned, so nothing is read or changed.
            if (index == 0) {
                return false;
            }

            // lastIndex and state hold the index and sub from the previous call, so editing either
            // field from outside, or opcode 112 changing sub, restarts the sprite here.
            if (index != anim.lastIndex || anim.sub != anim.state) {
                int sub = anim.sub;
                // reset also zeroes index and sub, so both are saved first and written back;
                // dataStart ends up 0, which forces the stream lookup below.
                reset(anim);
                anim.index = index;
                anim.sub = sub;
            }

            // Recorded after any reset so the next call only restarts on a new change.
            anim.lastIndex = anim.index;
            anim.state = anim.sub;

            // The child advances before the parent's opcodes, so a child made by opcode 15 in this
            // pass first runs inside opcode 15 itself.
            Sprite child = anim.child;
            if (child != null) {
                execute(child);
            }

            // With a unit, the hit box is zeroed at the start of the pass; opcode 9 later in the
            // stream can set it again.
            if (unit != null) {
                anim.flags |= 0x4;
                if (anim.flags != 0) {
                    unit.hitBottom = 0;
                    unit.hitRight = 0;
                    unit.hitTop = 0;
                    unit.hitLeft = 0;
                    anim.flags &= ~0x4;
                }
            }

            // Example: a count of 3 puts the end of the int table at 4 + 3 * 4 = 16; if the int at
            // 4 + 2 * 4 = 12 is 40, index 2 gives base 56; sub 1 reads the short at 58, and a
            // value of 10 gives dataStart 66.
            if (anim.dataStart == 0) {
                int offset = 4 + AssetCache.readInt(0, script) * 4;
                int base = offset + AssetCache.readInt(4 + index * 4, script);
                offset = base + AssetCache.readShort(base + anim.sub * 2, script);

                // dataStart stays 0 here, so the lookup is repeated on every later call.
                if (offset == 0) {
                    anim.pos = 0;
                    return false;
                }

                anim.dataStart = offset;
                anim.pos = 0;
                // Opcode 1 can override this default scale for the rest of the stream.
                anim.scalePercent = 150;
            }

            // Each pending wait costs one call that reads no opcodes; a waitTotal of 3 gives three
            // idle calls between passes.
            if (anim.waitLeft > 0) {
                anim.waitLeft--;
                return true;
            }

            boolean running = true;

            while (running) {
                int at = anim.dataStart + anim.pos;
                // The byte is signed, so only opcode values from 0 to 127 can match.
                int op = script[at];

                // Restarts the stream from its first opcode on the next pass after the wait.
                if (op == 119) {
                    anim.waitLeft = anim.waitTotal;
                    anim.pos = 0;
                    anim.valueG = 0;
                    anim.valueF = 0;
                    anim.flags |= 0x2000;
                } else if (op == 113) {
                    // re-reads the same opcode until the wait counter runs out
                    anim.waitLeft--;
                    if (anim.waitLeft > 0) {
                        continue;
                    }

                    // When the counter is not above zero on entry, it goes below zero, so it is
                    // reloaded at once and pos stays on this opcode. The stream then holds here,
                    // setting 0x1 after each wait. If opcode 5 set the wait to 3 earlier in this
                    // pass, the counter runs 3, 2, 1, 0 and is then reloaded to 3.
                    anim.waitLeft = anim.waitTotal;
                    anim.flags |= 0x1;
                    anim.valueG = 0;
                    anim.valueF = 0;
                    anim.flags |= 0x2000;
                } else if (op == 112) {
                    anim.waitLeft = anim.waitTotal;
                    // Switching sub here makes the next call see sub differ from state, reset the
                    // sprite and locate the new stream.
                    anim.sub = script[at + 2];
                    anim.pos = 0;
                    anim.flags |= 0x1;
                    anim.valueG = 0;
                    anim.valueF = 0;
                    anim.flags |= 0x2000;
                } else {
                    // Opcode 1 sets the scale, which then scales the offsets that later opcodes
                    // read, as a percentage.
                    if (op == 1) {
                        // A stored scale of 0 is treated as 100, meaning the values are used
                        // unscaled.
                        anim.scalePercent = AssetCache.readShort(at + 2, script);
                        if (anim.scalePercent == 0) {
                            anim.scalePercent = 100;
                        }

                        anim.pos += 4;
                        continue;
                    } else if (op == 60) {
                        anim.soundId = script[at + 2];
                        anim.pos += 3;
                        continue;
                    } else if (op == 127) {
                        // There is no continue here, so after skipping its 2 bytes this opcode
                        // ends the pass; the next pass starts at the following opcode.
                        anim.waitLeft = anim.waitTotal;
                        anim.pos += 2;
                    } else if (op == 15) {
                        // The child is only created once; later passes skip the 10 bytes, so the
                        // link offset is not added again. A reset drops the child, so it is
                        // created again.
                        if (anim.child == null) {
                            anim.child = new Sprite();
                            anim.child.index = AssetCache.readShort(at + 2, script);
                            anim.child.sub = AssetCache.readShort(at + 4, script);
                            // Running the child right away resets it and locates its stream,
                            // because its lastIndex does not match the index just set.
                            execute(anim.child);
                            // The child offset is scaled by the scale percentage. For example, 200
                            // with a scale of 150 gives 200 * 150 / 100 = 300.
                            anim.child.linkX += AssetCache.readShort(at + 6, script) * anim.scalePercent / 100;
                            anim.child.linkY += AssetCache.readShort(at + 8, script) * anim.scalePercent / 100;
                        }

                        anim.pos += 10;
                        continue;
                    } else if (op == 16) {
                        // These values are cleared again by opcodes 119, 113 and 112.
                        anim.valueF = AssetCache.readShort(at + 2, script);
                        anim.valueG = AssetCache.readShort(at + 4, script);
                        anim.pos += 6;
                        continue;
                    } else if (op == 20) {
                        // Opcodes 20 and 21 only clear or set bit 1 of mask and leave its other
                        // bits alone.
                        anim.mask &= ~1;
                        anim.pos += 2;
                        continue;
                    } else if (op == 21) {
                        anim.mask |= 1;
                        anim.pos += 2;
                        continue;
                    } else if (op == 47) {
                        if (unit != null) {
                            // An operand of 0 clears bit 0x200 of the unit flags; any other value
                            // sets it.
                            if (script[at + 2] == 0) {
                                unit.flags &= 0xfffffdff;
                            } else {
                                unit.flags |= 0x200;
                            }
                        }

                        anim.pos += 3;
                        continue;
                    } else if (op == 48) {
                        // The reverse of opcode 47: an operand of 0 sets bit 0x10000000 of the
                        // sprite flags, and any other value clears it.
                        if (script[at + 2] == 0) {
                            anim.flags |= 0x10000000;
                        } else {
                            anim.flags &= 0xefffffff;
                        }

                        anim.pos += 3;
                        continue;
                    } else if (op == 50) {
                        if (unit != null) {
                            if ((unit.extraFlags & 0x10000000) == 0) {
                                unit.baseY = unit.posY;
                                unit.extraFlags |= 0x10000000;
                            }

                            // The first adjustment saves the original posY in baseY and sets the
                            // 0x10000000 bit, so opcode 51 can restore it. Each step is scaled by
                            // 150/100, so 10 adds 15.
                            unit.posY += script[at + 2] * 150 / 100;
                        }

                        anim.pos += 3;
                        continue;
                    } else if (op == 51) {
                        if (unit != null) {
                            // Takes back every opcode 50 adjustment at once and clears the marker
                            // so the next opcode 50 saves posY again.
                            unit.posY = unit.baseY;
                            unit.extraFlags &= 0xefffffff;
                        }

                        anim.pos += 2;
                        continue;
                    } else if (op == 3) {
                        // imageId is used as read, while both offsets are scaled; with
                        // scalePercent 150, an offset of 20 becomes 30.
                        anim.imageId = AssetCache.readShort(at + 2, script);
                        anim.offsetX = (short) (AssetCache.readShort(at + 4, script) * anim.scalePercent / 100);
                        anim.offsetY = (short) (AssetCache.readShort(at + 6, script) * anim.scalePercent / 100);
                        anim.pos += 8;
                        continue;
                    } else if (op == 4) {
                        // Makes the signed byte unsigned, so a stored -1 becomes frame 255.
                        anim.frame = (short) ((script[at + 2] + 256) & 255);
                        anim.pos += 3;
                        continue;
                    } else if (op == 5) {
                        // Both counters are set, so the wait applies now and is reloaded by
                        // opcodes 119, 113, 112 and 127.
                        anim.waitLeft = anim.waitTotal = script[at + 2];
                        anim.pos += 3;
                        continue;
                    } else if (op == 6) {
                        anim.frameWidth = (short) (AssetCache.readShort(at + 2, script) * anim.scalePercent / 100);
                        anim.frameHeight = (short) (AssetCache.readShort(at + 4, script) * anim.scalePercent / 100);
                        anim.pos += 6;
                        continue;
                    } else if (op == 7) {
                        // Only the third and fourth shorts are used, as scaled offsets; the first
                        // two are read and skipped.
                        AssetCache.readShort(at + 2, script);
                        AssetCache.readShort(at + 4, script);
                        anim.offsetX = (short) (AssetCache.readShort(at + 6, script) * anim.scalePercent / 100);
                        anim.offsetY = (short) (AssetCache.readShort(at + 8, script) * anim.scalePercent / 100);
                        anim.pos += 10;
                        continue;
                    } else if (op == 11) {
                        // Adds 1000 to the stored image number, so a stored 5 gives imageId 1005.
                        anim.imageId = (short) (AssetCache.readShort(at + 2, script) + 1000);
                        anim.offsetX = (short) (AssetCache.readShort(at + 4, script) * anim.scalePercent / 100);
                        anim.offsetY = (short) (AssetCache.readShort(at + 6, script) * anim.scalePercent / 100);
                        anim.pos += 8;
                        continue;
                    } else if (op == 8) {
                        if (unit != null) {
                            // Box values use a fixed 150/100 rather than scalePercent, and the
                            // integer division truncates toward zero: -3 gives -450 / 100 = -4.
                            unit.bodyLeft = (short) (script[at + 2] * 150 / 100);
                            unit.bodyTop = (short) (script[at + 3] * 150 / 100);
                            unit.bodyRight = (short) (script[at + 4] * 150 / 100);
                            unit.bodyBottom = (short) (script[at + 5] * 150 / 100);
                            anim.flags |= 0x2;
                            // The 0x80 bit of statusFlags records whether all four values came out as
                            // zero.
                            if (unit.bodyLeft == 0 && unit.bodyTop == 0 && unit.bodyRight == 0 && unit.bodyBottom == 0) {
                                unit.statusFlags |= 0x80;
                            } else {
                                unit.statusFlags &= ~0x80;
                            }
                        }

                        anim.pos += 6;
                        continue;
                    } else if (op == 9) {
                        if (unit != null) {
                            // Same fixed scaling as opcode 8; the 0x4 flag marks that the hit box
                            // was set during this pass.
                            unit.hitLeft = (short) (script[at + 2] * 150 / 100);
                            unit.hitTop = (short) (script[at + 3] * 150 / 100);
                            unit.hitRight = (short) (script[at + 4] * 150 / 100);
                            unit.hitBottom = (short) (script[at + 5] * 150 / 100);
                            anim.flags |= 0x4;
                        }

                        anim.pos += 6;
                        continue;
                    } else if (op == 10) {
                        if (unit != null) {
                            // A third box on the unit, scaled the same way and marked by the 0x8
                            // flag.
                            unit.rowLeft = (short) (script[at + 2] * 150 / 100);
                            unit.rowTop = (short) (script[at + 3] * 150 / 100);
                            unit.rowRight = (short) (script[at + 4] * 150 / 100);
                            unit.rowBottom = (short) (script[at + 5] * 150 / 100);
                            anim.flags |= 0x8;
                        }

                        anim.pos += 6;
                        continue;
                    } else if (op == 23) {
                        // Assigning mask instead of OR-ing it drops any bits set earlier by
                        // opcodes 20, 21 and 24 to 28.
                        anim.mask = 0x100000;
                        anim.rotation = AssetCache.readShort(at + 2, script);
                        anim.pos += 4;
                        continue;
                    } else if (op == 24) {
                        anim.mask |= 0x1000;
                        // Scales are stored in thousandths, so 1500 gives 1.5.
                        anim.scaleX = AssetCache.readShort(at + 2, script) / 1000.0F;
                        anim.scaleY = AssetCache.readShort(at + 4, script) / 1000.0F;
                        anim.pos += 6;
                        continue;
                    } else if (op == 25) {
                        anim.mask |= 0x10;
                        int byte0 = (script[at + 2] + 256) & 255;
                        int byte1 = (script[at + 3] + 256) & 255;
                        int byte2 = (script[at + 4] + 256) & 255;
                        int byte3 = (script[at + 5] + 256) & 255;
                        // The four bytes are packed with the first byte highest, so the bytes FF
                        // 80 00 01 give 0xFF800001.
                        anim.colour = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;

                        anim.pos += 6;
                        continue;
                    } else if (op == 26) {
                        // Opcodes 25 to 28 each set their own mask bit but share the one colour
                        // field, so the last one in the pass sets the colour.
                        anim.mask |= 0x20;
                        int byte0 = (script[at + 2] + 256) & 255;
                        int byte1 = (script[at + 3] + 256) & 255;
                        int byte2 = (script[at + 4] + 256) & 255;
                        int byte3 = (script[at + 5] + 256) & 255;
                        anim.colour = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;

                        anim.pos += 6;
                        continue;
                    } else if (op == 27) {
                        anim.mask |= 0x40;
                        int byte0 = (script[at + 2] + 256) & 255;
                        int byte1 = (script[at + 3] + 256) & 255;
                        int byte2 = (script[at + 4] + 256) & 255;
                        int byte3 = (script[at + 5] + 256) & 255;
                        anim.colour = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;

                        anim.pos += 6;
                        continue;
                    } else if (op == 28) {
                        anim.mask |= 0x80;
                        int byte0 = (script[at + 2] + 256) & 255;
                        int byte1 = (script[at + 3] + 256) & 255;
                        int byte2 = (script[at + 4] + 256) & 255;
                        int byte3 = (script[at + 5] + 256) & 255;
                        anim.colour = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;

                        anim.pos += 6;
                        continue;
                    } else if (op == 29) {
                        anim.paramW = script[at + 2];
                        anim.pos += 3;
                        continue;
                    } else if (op == 31) {
                        anim.flags |= 0x20;
                        anim.pos += 2;
                        continue;
                    } else if (op == 32) {
                        anim.flags |= 0x40;
                        anim.pos += 2;
                        continue;
                    } else if (op == 42) {
                        // An operand of 0 clears bit 0x100; any other value sets it.
                        if (script[at + 2] == 0) {
                            anim.flags &= 0xfffffeff;
                        } else {
                            anim.flags |= 0x100;
                        }

                        anim.pos += 3;
                        continue;
                    } else if (op == 34) {
                        anim.flags |= 0x10;
                        anim.pos += 2;
                        continue;
                    } else if (op == 33) {
                        anim.flags |= 0x80;
                        anim.argL = script[at + 2];
                        anim.argM = script[at + 3];
                        // After scaling, the byte cast wraps when the result leaves the byte
                        // range: 84 gives 126, but 86 gives 129, which becomes -127.
                        anim.argL = (byte) (anim.argL * 150 / 100);
                        anim.argM = (byte) (anim.argM * 150 / 100);
                        anim.pos += 4;
                        continue;
                    } else if (op == 43) {
                        anim.flags |= 0x200;
                        anim.modeO = script[at + 2];
                        anim.pos += 3;
                        continue;
                    } else if (op == 44) {
                        // Clears both 0x800 and 0x1000 first. An operand of 1 then sets 0x800, 2
                        // sets 0x1000, and any other value leaves both clear.
                        anim.flags &= 0xffffe7ff;
                        if (script[at + 2] == 1) {
                            anim.flags |= 0x800;
                        } else if (script[at + 2] == 2) {
                            anim.flags |= 0x1000;
                        } else {
                            anim.flags &= 0xfffff7ff;
                        }

                        anim.modeN = script[at + 3];
                        anim.pos += 4;
                        continue;
                    } else {
                        // unrecognised opcodes skip their 2-byte header
                        anim.pos += 2;
                        continue;
                    }
                }

                // Only reached through opcodes 119, 113, 112 and 127, since every other opcode
                // continues the loop.
                running = false;
            }

            return true;
        } catch (Exception e) {
            // Any exception, such as an index past the end of script, ends the call and returns
            // true, and the fields already written in this pass keep their new values.
            return true;
        }
    }

    /**
     * Puts the sprite back to its starting state so the next runScript call locates its stream
     * again. scalePercent, valueF, valueG and paramW are not cleared here; scalePercent is set to
     * 150 again when the stream is located.
     */
    public static void reset(Sprite anim) {
        anim.mask = 0;
        anim.flags = 0;
        anim.frame = 0;
        anim.offsetX = 0;
        anim.offsetY = 0;
        anim.frameWidth = 0;
        anim.frameHeight = 0;
        anim.linkX = 0;
        anim.linkY = 0;
        anim.state = 0;
        anim.scaleX = 0.0F;
        anim.waitTotal = 0;
        anim.pos = 0;
        anim.scaleY = 0.0F;
        anim.lastIndex = 0;
        anim.lastSub = 0;
        anim.sub = 0;
        anim.index = 0;
        anim.imageId = 0;
        anim.waitLeft = 0;
        anim.dataStart = 0;
        anim.rotation = 0.0F;
        anim.colour = 0;
        anim.soundId = 0;
        anim.modeN = 0;
        anim.modeO = 0;
        anim.argL = 0;
        anim.argM = 0;
        // Dropping the child means opcode 15 builds a fresh one the next time it is read.
        anim.child = null;
    }
}
