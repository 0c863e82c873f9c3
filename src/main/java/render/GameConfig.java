package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.ButtonDef;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

public final class GameConfig implements GLSurfaceView.Renderer {
    public static int clipLeft;
    public static int clipMaxX;
    public static LanguageSelector displayState = new LanguageSelector();
    public static SoundManager soundPlayer2 = new SoundManager();
    public static AssetCache keyState2 = new AssetCache();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static ResourceManager resources;
    public static Camera camera;
    public static PlayerState player;
    public static int activeEffects;
    public int speed;
    public Screen scene;
    public TextRenderer font;
    public TextRenderer iconTexture;
    public int[] indexTable;
    public int[] valueTable;
    public boolean isPaused = false;
    public boolean firstFrame = true;
    public boolean dirty = false;
    public boolean loading = false;
    public boolean finished = false;
    public int stage = 1;
    public boolean touchActive = false;
    public ColorFilter[] colorFilters;
    public String label;
    public int scrollX;
    public int scrollY;
    public boolean animating;
    public int selected;
    public int animStep;
    public float[] floatValues;
    public final int[] xOffsets;
    public final int[] yOffsets;
    public int selectedIndex;
    public int pageIndex;
    public int cursorX;
    public int cursorY;
    public int pageNumber;
    public int frameCount;
    public int offsetY;
    public int hitCount;
    public int itemSpacing;
    public boolean alarmTriggered;
    public Emitter[] particles;
    public boolean buttonHighlighted;
    public int comboCount;
    public boolean locked;
    public final int[] colorBuffer;
    public boolean flashActive;
    public int[] spawnTable;
    public int cameraX;
    public int bonusCount;
    public int[] slotFlags;
    public int cursor;
    public float zoomScale;
    public int startZ;
    public int selectedOption;
    public int anchorX;
    public int dealtDamage;

    // Two 43x43 buttons along the bottom edge of the screen
    public static void initMenuButtons() {
        ButtonDef btn = new ButtonDef();
        AssetCache kb = keyState2;
        kb.clearAll();

        btn.reset();
        btn.flags = -2146435072;
        btn.id = 10;
        btn.x = 440;
        btn.y = SpriteRenderer.screenHeight - 43;
        btn.width = 43;
        btn.height = 43;
        kb.pushSlot(btn);

        btn.flags = -2146435072;
        btn.id = 54;
        btn.x = 140;
        btn.y = SpriteRenderer.screenHeight - 43;
        btn.width = 43;
        btn.height = 43;
        kb.pushSlot(btn);
    }

    public static void addToStatA(Unit unit, int amount) {
        unit.statA += amount;
        if (unit.statA < 0) unit.statA = 0;
        // statA is kept within 0..statB; it is raised to 0 first, so when statB is negative the
        // result is statB.
        if (unit.statA >= unit.statB) unit.statA = unit.statB;
    }

    public static int enqueueEvent(int level) {
        // The queue takes at most 99 entries; when it is full, -1 is returned and nothing is
        // written.
        if (player.flagB >= 99) {
            return -1;
        }

        int[] entry = player.tableA[player.flagB];
        entry[0] = level;
        entry[1] = GameData.offsets[level][0];
        entry[2] = 1;
        // flagB is stored as a byte, but it never goes past 99, so the cast cannot wrap.
        player.flagB = (byte) (player.flagB + 1);
        return 0;
    }

    public final boolean handleNavKeys() {
        int[] navKeys = {7, 8, 9, 10, 11, 13};
        boolean confirmPressed = false;

        // Stops at the first key that confirms. cursor takes that key's position in navKeys, not
        // its key code.
        for (int i = 0; i < 6; i++) {
            if (keyState2.isSingleState(navKeys[i])) {
                cursor = i;
                soundPlayer2.playSound(30, false);
            }
            if (keyState2.hasHighState(navKeys[i])) {
                cursor = i;
                soundPlayer2.playSound(31, false);
                confirmPressed = true;
                break;
            }
        }

        return confirmPressed;
    }

    public final void drawActor(final Sprite actor, int offsetX, int offsetY, final int depth) {
        if (actor == null) {
            return;
        }

        int totalTransform = actor.transformFlags;
        int x = actor.imageId;

        // Images 768..999 are loaded lazily from 1.obj
        if (x >= 768 && x < 1000) {
            ImageTexture nativeImg = null;
            int imageIndex = x - 768;
            // Index 0 (imageId 768) never loads, so nativeImg stays null and nothing is drawn.
            if (imageIndex > 0) {
                // Lazily loaded images live in the cache at 3500 and up, so they stay apart from
                // the slots loadImage fills.
                int cacheIndex = 3500 + imageIndex;
                ImageTexture[] cache = ResourceManager.imageCache;
                nativeImg = cache[cacheIndex];
                if (nativeImg == null) {
                    // The asset bytes are read once and kept in paletteData for every later image
                    // in this range.
                    if (ResourceManager.paletteData == null) {
                        ResourceManager.paletteData = ResourceManager.activity.readAssetBytes("1.obj");
                    }
                    // The file starts with a table of 4-byte entries, one per image, each holding
                    // a 24-bit offset; entry 5 is read at byte 20.
                    int dataOffset = AssetCache.readInt24(imageIndex << 2, ResourceManager.paletteData);
                    if (dataOffset == -1) {
                        cache[imageIndex] = null;
                    } else {
                        // Stored offsets count from the end of the 1024-byte header; the size sits
                        // there and the image data starts 4 bytes later.
                        dataOffset += 1024;
                        int size = AssetCache.readInt24(dataOffset, ResourceManager.paletteData);
                        cache[cacheIndex] = new ImageTexture(ResourceManager.paletteData, dataOffset + 4, size, false);
                    }
                    nativeImg = cache[cacheIndex];
                }
            }
            // While flashActive is set, the image is drawn with the fixed color set here, and
            // drawFlags is cleared afterwards.
            if (flashActive) {
                canvas.setColor(0xFF, 0x96, 0x96, 0x96);
            }

            if (nativeImg != null) {
                int drawX = offsetX + actor.posX;
                int drawY = offsetY + actor.posY;
                canvas.drawTexture(nativeImg, 0, 0, nativeImg.getWidth(), nativeImg.getHeight(), drawX, drawY, actor.transformFlags);
            }
            if (flashActive) {
                canvas.drawFlags = 0;
            }
            return;
        }

        int debuffX = 0 - camera.scrollX;
        int debuffY = 0 - camera.scrollY;

        // Every emitter slot is scanned from 127 down to 0, so particles must hold at least 128
        // entries. Children attached to this actor are drawn before the actor itself.
        for (int i = 127; i >= 0; i--) {
            Emitter emitter = particles[i];
            if (emitter != null && emitter.parentLink == actor) {
                int effectX = debuffX + emitter.cost;
                int effectY = debuffY + emitter.heuristic;
                Sprite child = emitter.childLink;
                // The child's state is set to 0 each time its emitter is drawn.
                child.state = 0;

                boolean hasDebuff = (emitter.kind & 0x1) != 0;

                if (hasDebuff) {
                    int debuff = emitter.priority;
                    // A stronger debuff gives a more opaque, darker tint. With priority 2, alpha
                    // is 220 and red and green-blue are both 80. Alpha stops at 255, and red and
                    // green-blue fall to 10 once they would reach 0.
                    int alpha = 200 + debuff * 10;
                    if (alpha > 255) alpha = 255;
                    int r = 120 - debuff * 20;
                    if (r <= 0) r = 10;
                    int gb = 120 - debuff * 20;
                    if (gb <= 0) gb = 10;

                    canvas.drawFlags |= 0x10;
                    canvas.drawFlags |= 0x10;
                    canvas.color = (alpha << 24) | (r << 16) | (gb << 8) | 0xFF;

                    // colorFilters needs an entry for every priority value that reaches this
                    // point, or the lookup throws.
                    ColorFilter filter = colorFilters[debuff];
                    drawActor(child, effectX, effectY, 0);
                    // Clearing bit 0x10 after the child is drawn keeps the tint from carrying over
                    // into the next draw.
                    canvas.drawFlags &= -0x11;
                } else {
                    drawActor(child, effectX, effectY, 0);
                }
            }
        }

        Sprite mirrorLink = actor.linkedSprite;
        if (mirrorLink != null) {
            // The linked sprite is drawn at the parent's offset plus its own link offset, with the
            // same depth.
            drawActor(mirrorLink, offsetX + mirrorLink.linkOffsetX, offsetY + mirrorLink.linkOffsetY, depth);
        }

        short spriteType = actor.imageId;
        // Ids 1001..2047 are drawn through Draw.applyOffsets. Each depth step moves the slot by 3,
        // so id 1002 at depth 2 uses slot 8.
        if (spriteType > 1000 && spriteType < 2048) {
            ResourceManager rm = resources;

            short slotArg = actor.frame;
            int x1 = offsetX + actor.posX;
            int slot = depth * 3 + (spriteType - 1000);

            Draw.applyOffsets(offsetY, actor.posY, rm, slot, slotArg, x1, totalTransform);
        } else {
            ImageTexture image;

            if ((actor.transformFlags & 0x100000) != 0) {
                float rotation = actor.rotation;

                // With pivotMode 1, rotation turns around the actor's on-screen position;
                // otherwise only the angle is set.
                if (actor.pivotMode == 1) {
                    int pivotX = offsetX + actor.posX;
                    int pivotY = offsetY + actor.posY;
                    canvas.rotation = rotation;
                    canvas.pivotX = pivotX;
                    canvas.pivotY = pivotY;

                    canvas.drawFlags |= 0x100000 | 0x4000;
                } else {
                    canvas.rotation = rotation;
                    canvas.drawFlags |= 0x100000;
                }
            }

            if ((actor.transformFlags & 0x1000) != 0) {
                if (actor.pivotMode == 1) {
                    int cx = offsetX + actor.posX;
                    int cy = offsetY + actor.posY;
                    canvas.setScaleAndPivot(actor.scaleX, actor.scaleY, cx, cy);
                } else {
                    canvas.setScale(actor.scaleX, actor.scaleY);
                }
            }

            // Any bit in 0xF0 makes the actor draw with its tintColor.
            if ((actor.transformFlags & 0xF0) != 0) {
                int blend = actor.tintColor;
                canvas.drawFlags |= 0x10;
                canvas.color = blend;
            }

            image = ResourceManager.loadImage(actor.imageId, true);
            ResourceManager.frameRenderer.drawFrame(image, actor.frame, actor.frameX, actor.frameY, offsetX + actor.posX, offsetY + actor.posY, totalTransform);
        }

        // The actor's sound plays once, only while offsetX lies inside clipLeft..clipMaxX. It is
        // then cleared so it does not play again on later frames.
        if (offsetX >= clipLeft && offsetX <= clipMaxX && actor.soundId > 0) {
            soundPlayer2.playSound(actor.soundId, false);
            actor.soundId = 0;
        }
    }

    public final boolean handleArrowKeys() {
        AssetCache kb = keyState2;

        if (kb.isActive(7)) {
            selectedOption = 0;
        }
        if (kb.isActive(8)) {
            selectedOption = 1;
        }

        // Key 7 chooses option 0 and key 8 chooses option 1. A single press plays sound 30 and
        // bumps zoomScale to 1.2; a high state plays sound 31, resets the zoom and confirms.
        if (kb.isSingleState(7) || kb.isSingleState(8)) {
            soundPlayer2.playSound(30, false);
            zoomScale = 1.2f;
        }

        if (kb.hasHighState(7) || kb.hasHighState(8)) {
            zoomScale = 1.0f;
            soundPlayer2.playSound(31, false);
            return true;
        }

        return false;
    }
}
