package app.render;

import app.engine.AssetCache;

public final class ScriptRunner {
    public static byte[] script;
    public static UnitData scratch = new UnitData();

    public static void execute(Sprite frame) {
        runScript(frame, null);
    }

    public static boolean runScript(Sprite frame, UnitData scene) {
        try {
            byte[] script = ScriptRunner.script;

            if (frame == null) {
                return false;
            }

            int index = frame.index;
            if (index == 0) {
                return false;
            }

            // A change of index or sub wipes all frame state, including the child. The new index
            // and sub are saved first because reset clears them too.
            if (index != frame.lastIndex || frame.sub != frame.state) {
                int sub = frame.sub;
                reset(frame);
                frame.index = index;
                frame.sub = sub;
            }

            // These copies are what the next call compares against to detect a change of index or
            // sub.
            frame.lastIndex = frame.index;
            frame.state = frame.sub;

            // The child runs before this frame's opcodes. Any child created by opcode 15 on this
            // call therefore does not run again until the next call.
            Sprite variant = frame.child;
            if (variant != null) {
                execute(variant);
            }

            if (scene != null) {
                frame.flags |= 0x4;
                if (frame.flags != 0) {
                    scene.statY = 0;
                    scene.statX = 0;
                    scene.statW = 0;
                    scene.statV = 0;
                    frame.flags &= ~0x4;
                }
            }

            if (frame.dataStart == 0) {
                // The header's first 24-bit value is an entry count, and the per-index table
                // follows it in 4-byte slots, so data offsets are relative to the end of that
                // table. For example, a count of 3 gives 4 + 3 * 4 = 16.
                int offset = 4 + AssetCache.readInt(0, script) * 4;
                // Index 0 returns early above, so slot 4 + index * 4 is read only for indices of 1
                // or more. The value read is an offset relative to the table end.
                int base = offset + AssetCache.readInt(4 + index * 4, script);
                // Each index block starts with a table of 2-byte offsets, one per sub value. The
                // chosen offset is added to the block base to find where the opcode stream starts.
                offset = base + AssetCache.readShort(base + frame.sub * 2, script);

                // A zero result leaves dataStart at 0, so the lookup runs again on the next call
                // instead of running opcodes from offset 0.
                if (offset == 0) {
                    frame.pos = 0;
                    return false;
                }

                frame.dataStart = offset;
                frame.pos = 0;
                // Opcode 1 can override this default delay for the rest of the stream.
                frame.delay = 150;
            }

            // While a wait is counting down, the call returns true without reading any opcode, so
            // the frame stays where it is.
            if (frame.waitLeft > 0) {
                frame.waitLeft--;
                return true;
            }

            boolean flag = true;

            // Opcodes that only set a value move pos forward and continue, so several are handled
            // in one call. The loop stops only after opcodes 119, 113, 112 and 127.
            while (flag) {
                int at = frame.dataStart + frame.pos;
                int op = script[at];

                // Sets pos back to 0, so the next run of this stream starts again from its first
                // opcode.
                if (op == 119) {
                    frame.waitLeft = frame.waitTotal;
                    frame.pos = 0;
                    frame.valueG = 0;
                    frame.valueF = 0;
                    frame.flags |= 0x2000;
                } else if (op == 113) {
                    // re-reads the same opcode until the wait counter runs out
                    frame.waitLeft--;
                    if (frame.waitLeft > 0) {
                        continue;
                    }

                    frame.waitLeft = frame.waitTotal;
                    frame.flags |= 0x1;
                    frame.valueG = 0;
                    frame.valueF = 0;
                    frame.flags |= 0x2000;
                } else if (op == 112) {
                    frame.waitLeft = frame.waitTotal;
                    // Switches to another sub within the same index. The stream is not looked up
                    // again here because dataStart is left as it is.
                    frame.sub = script[at + 2];
                    frame.pos = 0;
                    frame.flags |= 0x1;
                    frame.valueG = 0;
                    frame.valueF = 0;
                    frame.flags |= 0x2000;
                } else {
                    // Opcode 1 sets the delay, which then scales the offsets that later opcodes
                    // read, as a percentage.
                    if (op == 1) {
                        // A stored delay of 0 is treated as 100, meaning the values are used
                        // unscaled.
                        frame.delay = AssetCache.readShort(at + 2, script);
                        if (frame.delay == 0) {
                            frame.delay = 100;
                        }

                        frame.pos += 4;
                        continue;
                    } else if (op == 60) {
                        frame.offsetI = script[at + 2];
                        frame.pos += 3;
                        continue;
                    } else if (op == 127) {
                        frame.waitLeft = frame.waitTotal;
                        frame.pos += 2;
                    } else if (op == 15) {
                        if (frame.child == null) {
                            frame.child = new Sprite();
                            // The child is created only once per frame. Later passes over this
                            // opcode just skip its 10 bytes.
                            frame.child.index = AssetCache.readShort(at + 2, script);
                            frame.child.sub = AssetCache.readShort(at + 4, script);
                            execute(frame.child);
                            // The child offset is scaled by the delay percentage. For example, 200
                            // with a delay of 150 gives 200 * 150 / 100 = 300.
                            frame.child.accD += AssetCache.readShort(at + 6, script) * frame.delay / 100;
                            frame.child.accE += AssetCache.readShort(at + 8, script) * frame.delay / 100;
                        }

                        frame.pos += 10;
                        continue;
                    } else if (op == 16) {
                        frame.valueF = AssetCache.readShort(at + 2, script);
                        frame.valueG = AssetCache.readShort(at + 4, script);
                        frame.pos += 6;
                        continue;
                    } else if (op == 20) {
                        frame.mask &= ~1;
                        frame.pos += 2;
                        continue;
                    } else if (op == 21) {
                        frame.mask |= 1;
                        frame.pos += 2;
                        continue;
                    } else if (op == 47) {
                        if (scene != null) {
                            if (script[at + 2] == 0) {
                                scene.valE &= 0xfffffdff;
                            } else {
                                scene.valE |= 0x200;
                            }
                        }

                        frame.pos += 3;
                        continue;
                    } else if (op == 48) {
                        if (script[at + 2] == 0) {
                            frame.flags |= 0x10000000;
                        } else {
                            frame.flags &= 0xefffffff;
                        }

                        frame.pos += 3;
                        continue;
                    } else if (op == 50) {
                        if (scene != null) {
                            if ((scene.valF & 0x10000000) == 0) {
                                scene.valY0 = scene.posY;
                                scene.valF |= 0x10000000;
                            }

                            // The first adjustment saves the original posY in valY0 and sets the
                            // 0x10000000 bit, so opcode 51 can restore it. Each step is scaled by
                            // 150/100, so 10 adds 15.
                            scene.posY += script[at + 2] * 150 / 100;
                        }

                        frame.pos += 3;
                        continue;
                    } else if (op == 51) {
                        if (scene != null) {
                            // Restores the value that was saved when opcode 50 first ran, and
                            // clears the bit so the next opcode 50 saves it again.
                            scene.posY = scene.valY0;
                            scene.valF &= 0xefffffff;
                        }

                        frame.pos += 2;
                        continue;
                    } else if (op == 3) {
                        frame.imageId = AssetCache.readShort(at + 2, script);
                        // Casting to short keeps only the low 16 bits of the scaled result.
                        frame.offsetX = (short) (AssetCache.readShort(at + 4, script) * frame.delay / 100);
                        frame.offsetY = (short) (AssetCache.readShort(at + 6, script) * frame.delay / 100);
                        frame.pos += 8;
                        continue;
                    } else if (op == 4) {
                        // Adding 256 and masking turns the signed byte into 0 to 255. For example,
                        // -1 becomes 255.
                        frame.frame = (short) ((script[at + 2] + 256) & 255);
                        frame.pos += 3;
                        continue;
                    } else if (op == 5) {
                        // This sets both the reload value used by 119, 113, 112 and 127 and the
                        // count that is running now.
                        frame.waitLeft = frame.waitTotal = script[at + 2];
                        frame.pos += 3;
                        continue;
                    } else if (op == 6) {
                        frame.frameWidth = (short) (AssetCache.readShort(at + 2, script) * frame.delay / 100);
                        frame.frameHeight = (short) (AssetCache.readShort(at + 4, script) * frame.delay / 100);
                        frame.pos += 6;
                        continue;
                    } else if (op == 7) {
                        // These two reads only skip operand slots. Their values are not used.
                        AssetCache.readShort(at + 2, script);
                        AssetCache.readShort(at + 4, script);
                        frame.offsetX = (short) (AssetCache.readShort(at + 6, script) * frame.delay / 100);
                        frame.offsetY = (short) (AssetCache.readShort(at + 8, script) * frame.delay / 100);
                        frame.pos += 10;
                        continue;
                    } else if (op == 11) {
                        // A fixed 1000 is added to the first operand, which sets opcode 11 apart
                        // from opcode 3.
                        frame.imageId = (short) (AssetCache.readShort(at + 2, script) + 1000);
                        frame.offsetX = (short) (AssetCache.readShort(at + 4, script) * frame.delay / 100);
                        frame.offsetY = (short) (AssetCache.readShort(at + 6, script) * frame.delay / 100);
                        frame.pos += 8;
                        continue;
                    } else if (op == 8) {
                        if (scene != null) {
                            // Each signed byte operand is scaled by 150/100 with integer division.
                            // For example, 10 gives 15 and -3 gives -4.
                            scene.statR = (short) (script[at + 2] * 150 / 100);
                            scene.statS = (short) (script[at + 3] * 150 / 100);
                            scene.statT = (short) (script[at + 4] * 150 / 100);
                            scene.statU = (short) (script[at + 5] * 150 / 100);
                            frame.flags |= 0x2;
                            // The 0x80 bit of valG records whether all four values came out as
                            // zero.
                            if (scene.statR == 0 && scene.statS == 0 && scene.statT == 0 && scene.statU == 0) {
                                scene.valG |= 0x80;
                            } else {
                                scene.valG &= ~0x80;
                            }
                        }

                        frame.pos += 6;
                        continue;
                    } else if (op == 9) {
                        if (scene != null) {
                            scene.statV = (short) (script[at + 2] * 150 / 100);
                            scene.statW = (short) (script[at + 3] * 150 / 100);
                            scene.statX = (short) (script[at + 4] * 150 / 100);
                            scene.statY = (short) (script[at + 5] * 150 / 100);
                            frame.flags |= 0x4;
                        }

                        frame.pos += 6;
                        continue;
                    } else if (op == 10) {
                        if (scene != null) {
                            scene.statZ = (short) (script[at + 2] * 150 / 100);
                            scene.statA0b = (short) (script[at + 3] * 150 / 100);
                            scene.statB0b = (short) (script[at + 4] * 150 / 100);
                            scene.statC0b = (short) (script[at + 5] * 150 / 100);
                            frame.flags |= 0x8;
                        }

                        frame.pos += 6;
                        continue;
                    } else if (op == 23) {
                        frame.mask = 0x100000;
                        frame.paramF = AssetCache.readShort(at + 2, script);
                        frame.pos += 4;
                        continue;
                    } else if (op == 24) {
                        frame.mask |= 0x1000;
                        // The stored values are in thousandths. For example, 1500 gives 1.5.
                        frame.scaleG = AssetCache.readShort(at + 2, script) / 1000.0F;
                        frame.scaleH = AssetCache.readShort(at + 4, script) / 1000.0F;
                        frame.pos += 6;
                        continue;
                    } else if (op == 25) {
                        frame.mask |= 0x10;
                        // Each byte is made unsigned before shifting, so a negative byte does not
                        // sign-extend into the higher bits. Opcodes 25 to 28 pack the colour the
                        // same way but set different mask bits.
                        int byte0 = (script[at + 2] + 256) & 255;
                        int byte1 = (script[at + 3] + 256) & 255;
                        int byte2 = (script[at + 4] + 256) & 255;
                        int byte3 = (script[at + 5] + 256) & 255;
                        // The first operand byte becomes the top 8 bits. For example, bytes 0x80,
                        // 0x10, 0x20, 0x30 give 0x80102030.
                        frame.colour = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;

                        frame.pos += 6;
                        continue;
                    } else if (op == 26) {
                        frame.mask |= 0x20;
                        int byte0 = (script[at + 2] + 256) & 255;
                        int byte1 = (script[at + 3] + 256) & 255;
                        int byte2 = (script[at + 4] + 256) & 255;
                        int byte3 = (script[at + 5] + 256) & 255;
                        frame.colour = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;

                        frame.pos += 6;
                        continue;
                    } else if (op == 27) {
                        frame.mask |= 0x40;
                        int byte0 = (script[at + 2] + 256) & 255;
                        int byte1 = (script[at + 3] + 256) & 255;
                        int byte2 = (script[at + 4] + 256) & 255;
                        int byte3 = (script[at + 5] + 256) & 255;
                        frame.colour = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;

                        frame.pos += 6;
                        continue;
                    } else if (op == 28) {
                        frame.mask |= 0x80;
                        int byte0 = (script[at + 2] + 256) & 255;
                        int byte1 = (script[at + 3] + 256) & 255;
                        int byte2 = (script[at + 4] + 256) & 255;
                        int byte3 = (script[at + 5] + 256) & 255;
                        frame.colour = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;

                        frame.pos += 6;
                        continue;
                    } else if (op == 29) {
                        frame.paramW = script[at + 2];
                        frame.pos += 3;
                        continue;
                    } else if (op == 31) {
                        frame.flags |= 0x20;
                        frame.pos += 2;
                        continue;
                    } else if (op == 32) {
                        frame.flags |= 0x40;
                        frame.pos += 2;
                        continue;
                    } else if (op == 42) {
                        if (script[at + 2] == 0) {
                            frame.flags &= 0xfffffeff;
                        } else {
                            frame.flags |= 0x100;
                        }

                        frame.pos += 3;
                        continue;
                    } else if (op == 34) {
                        frame.flags |= 0x10;
                        frame.pos += 2;
                        continue;
                    } else if (op == 33) {
                        frame.flags |= 0x80;
                        frame.argL = script[at + 2];
                        frame.argM = script[at + 3];
                        // Scaled by 150/100 and then cast to byte, so results outside -128 to 127
                        // wrap around.
                        frame.argL = (byte) (frame.argL * 150 / 100);
                        frame.argM = (byte) (frame.argM * 150 / 100);
                        frame.pos += 4;
                        continue;
                    } else if (op == 43) {
                        frame.flags |= 0x200;
                        frame.modeO = script[at + 2];
                        frame.pos += 3;
                        continue;
                    } else if (op == 44) {
                        // Both mode bits are cleared first, so at most one of 0x800 and 0x1000 is
                        // set afterwards.
                        frame.flags &= 0xffffe7ff;
                        if (script[at + 2] == 1) {
                            frame.flags |= 0x800;
                        } else if (script[at + 2] == 2) {
                            frame.flags |= 0x1000;
                        } else {
                            frame.flags &= 0xfffff7ff;
                        }

                        frame.modeN = script[at + 3];
                        frame.pos += 4;
                        continue;
                    } else {
                        // unrecognised opcodes skip their 2-byte header
                        frame.pos += 2;
                        continue;
                    }
                }

                flag = false;
            }

            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Sets every frame field back to zero or null and drops the child frame. After this, index 0
     * makes runScript return false until a caller sets an index again.
     */
    public static void reset(Sprite frame) {
        frame.mask = 0;
        frame.flags = 0;
        frame.frame = 0;
        frame.offsetX = 0;
        frame.offsetY = 0;
        frame.frameWidth = 0;
        frame.frameHeight = 0;
        frame.accD = 0;
        frame.accE = 0;
        frame.state = 0;
        frame.scaleG = 0.0F;
        frame.waitTotal = 0;
        frame.pos = 0;
        frame.scaleH = 0.0F;
        frame.lastIndex = 0;
        frame.lastSub = 0;
        frame.sub = 0;
        frame.index = 0;
        frame.imageId = 0;
        frame.waitLeft = 0;
        frame.dataStart = 0;
        frame.paramF = 0.0F;
        frame.colour = 0;
        frame.offsetI = 0;
        frame.modeN = 0;
        frame.modeO = 0;
        frame.argL = 0;
        frame.argM = 0;
        frame.child = null;
    }
}
