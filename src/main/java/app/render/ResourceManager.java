/*
 * Loads, caches, measures and draws sprites and images from packaged assets, all through static
 * state. A sprite (.chr) holds a table of frame rectangles and groups of positioned items. Each
 * item id picks either a frame of the sprite or, from 128 up, an image loaded through loadImage.
 * loadImage maps an image id to one of several packed files, keeps each file's offset index in
 * imageChunks, pakChunks or bigImageData (read again only while its slot is null), and memoizes
 * textures in imageCache. assetCache and languageSelector must be set before any load, and
 * renderer before any draw; the release methods empty slots so the next request loads again.
 */
package app.render;

import java.io.InputStream;
import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SpriteRenderer;

public final class ResourceManager
{
    /**
     * Target of every draw call; its color and drawFlags are changed and restored around images
     * that carry flag bit 0.
     */
    public static SpriteRenderer renderer;
    /**
     * Reads whole asset files for sprites, png images and tile sets; its static helpers decode the
     * shorts and ints in the tables.
     */
    public static AssetCache assetCache;
    /**
     * Its code prefixes sprite, pak-sheet and image-sheet paths; the png fallback and the tile
     * file have no prefix.
     */
    public static LanguageSelector languageSelector;

    /**
     * Textures by image id; tile images sit at imageId + 3000, so ids on both paths must stay
     * below 4096.
     */
    public static ImageTexture[] imageCache = new ImageTexture[4096];
    /**
     * Offset indexes of the image sheets, by sheet number imageId / 128 + 1.
     */
    public static byte[][] imageChunks = new byte[8][];
    /**
     * Offset indexes of the language pak sheets, by sheet number (imageId - 384) / 128 + 1.
     */
    public static byte[][] pakChunks = new byte[20][];

    /**
     * Sprites by id; slot 0 stays unused because loadSprite rejects ids <= 0.
     */
    public static SpriteData[] sprites = new SpriteData[128];
    public static StringBuffer pathBuilder = new StringBuffer(16);

    /**
     * Whole .til file, read on the first tile request; while it is set, the tilSet argument of
     * later calls has no effect.
     */
    public static byte[] tilData;
    /**
     * Index header of big_image.bin, read on the first request for an id from 2048 up.
     */
    public static byte[] bigImageData;
    public static int[][] greyWeights;
    public static byte[] objData;

   
    /**
     * Ids must be below 128; a negative or unloaded id does nothing. The slot is emptied, so the
     * next loadSprite parses the file again.
     */
    public static void releaseSprite(int spriteId) {
        if (spriteId < 0) return;

        SpriteData sprite = sprites[spriteId];
        if (sprite == null) return;

        sprite.frameCount = 0;
        sprite.frames = null;

        for (int i = 0; i < sprites[spriteId].groupCount; i++) {
            sprites[spriteId].groupIds[i] = null;
            sprites[spriteId].groupX[i] = null;
            sprites[spriteId].groupY[i] = null;
        }

        sprites[spriteId].groupCount = 0;
        sprites[spriteId].groupIds = null;
        sprites[spriteId].groupX = null;
        sprites[spriteId].groupY = null;

        if (sprites[spriteId].texture != null) {
            sprites[spriteId].texture.release();
        }
        sprites[spriteId].texture = null;

        sprites[spriteId] = null;
    }

   
    /**
     * Out-of-range ids are ignored; a tile slot is released by passing its imageId + 3000.
     */
    public static void releaseImage(int imageId) {
        if (imageId < 0 || imageId >= imageCache.length) return;

        if (imageCache[imageId] != null) {
            imageCache[imageId].release();
        }
        imageCache[imageId] = null;
    }

  
    /**
     * Returns the cached sprite or parses <code>/pak/<id>.chr; returns null for ids <= 0 or an
     * unreadable file. Ids must be below 128.
     */
    public static SpriteData loadSprite(int spriteId) {
        if (spriteId <= 0) return null;
        if (sprites[spriteId] != null) return sprites[spriteId];

        byte[] raw = assetCache.readAssetBytes(
            pathBuilder.delete(0, 16).append(languageSelector.code + "/pak/").append(spriteId).append(".chr").toString()
        );
        if (raw == null) return null;

        SpriteData sprite = new SpriteData();
        // Cached before parsing, so later calls get this same object.
        sprites[spriteId] = sprite;

        // Bytes 0..10 are the header; byte 10 holds the frame count and frame records start at
        // byte 11.
        int headerOffset = 11;

        // Adding 256 and masking with 0xFF reads the byte as unsigned, 0..255; for example byte -2
        // gives 254.
        sprite.frameCount = (raw[headerOffset - 1] + 256) & 0xFF;
        sprite.frames = new short[sprite.frameCount * 4];

        // Each frame is 8 bytes, four shorts that the draw methods read as x, y, width and height
        // of a rectangle in the sprite texture.
        for (int i = 0; i < sprite.frameCount; i++) {
            int idx = i * 4;
            int offset = headerOffset + i * 8;
            sprite.frames[idx] = AssetCache.readShort(offset, raw);
            sprite.frames[idx + 1] = AssetCache.readShort(offset + 2, raw);
            sprite.frames[idx + 2] = AssetCache.readShort(offset + 4, raw);
            sprite.frames[idx + 3] = AssetCache.readShort(offset + 6, raw);
        }
        // For example, 3 frames put the group table at 11 + 24 = 35.
        int groupTableOffset = headerOffset + sprite.frameCount * 8;

        sprite.groupCount = (raw[groupTableOffset] + 256) & 0xFF;
        int offset = groupTableOffset + 1;

        sprite.groupIds = new short[sprite.groupCount][];
        sprite.groupX = new short[sprite.groupCount][];
        sprite.groupY = new short[sprite.groupCount][];
        sprite.widths = new short[sprite.groupCount];
        sprite.heights = new short[sprite.groupCount];

        // Each group is a count byte, then 6 bytes per item: id, x offset, y offset; a group of 2
        // items takes 13 bytes.
        for (int i = 0; i < sprite.groupCount; i++) {
            int itemCount = (raw[offset++] + 256) & 0xFF;
            short[] ids = (sprite.groupIds[i] = new short[itemCount]);
            short[] xs = (sprite.groupX[i] = new short[itemCount]);
            short[] ys = (sprite.groupY[i] = new short[itemCount]);
            for (int j = 0; j < ids.length; j++) {
                ids[j] = AssetCache.readShort(offset, raw); offset += 2;
                xs[j] = AssetCache.readShort(offset, raw); offset += 2;
                ys[j] = AssetCache.readShort(offset, raw); offset += 2;
            }
        }

        // When byte 1 is 51, the rest is a table of separate frame images that drawSpriteInternal
        // decodes lazily; otherwise it is one texture that frames cut rectangles from.
        if (raw[1] == 51) {
            // A count of zero or less leaves rawBytes unset, so such a sprite draws no frame
            // items.
            int imageCount = AssetCache.readInt(offset, raw);
            if (imageCount > 0) {
                sprite.rawBytes = raw;
                sprite.rawOffset = offset;
                sprite.textures = new ImageTexture[imageCount];
            }
            sprite.texture = null;
            return sprite;
        }
        // The texture starts right after its 2-byte length.
        int pos = offset;
        int len = AssetCache.unsignedShort(AssetCache.readShort(offset, raw));
        pos += 2;
        sprite.texture = new ImageTexture(raw, pos, len);

        sprite.texture.getWidth();
        sprite.texture.getHeight();

        return sprite;
    }
    /**
     * Returns 0 when the sprite cannot be loaded, since measureSprite then leaves the array
     * untouched.
     */
    public static int getSpriteWidth(int spriteId, int groupId) { 
        int[] size = new int[2];
        measureSprite(size, spriteId, groupId);
        return size[0];
    }


  
    /**
     * Writes the bounding-box width and height of one group into out[0] and out[1] and memoizes
     * them in widths/heights; a 0 by 0 box is not memoized and is measured again on each call.
     */
    public static void measureSprite(int[] out, int spriteId, int groupId) {
        SpriteData sprite = loadSprite(spriteId);
        if (sprite == null) {
            return;
        }

        // Either size being nonzero counts as already measured.
        if (sprite.widths[groupId] != 0 || sprite.heights[groupId] != 0) {
            out[0] = sprite.widths[groupId];  
            out[1] = sprite.heights[groupId]; 
            return;
        }

        short[] frames = sprite.frames;
        short[] groupIds = sprite.groupIds[groupId];
        short[] groupX = sprite.groupX[groupId];
        short[] groupY = sprite.groupY[groupId];

        // The box starts at 0,0 and only item 0 replaces it, so when item 0 has id 0 the origin
        // stays inside the box.
        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        // Keeps the last known size when an image cannot be loaded
        int w = 0;
        int h = 0;

        for (int i = 0; i < groupIds.length; i++) {
            int frameIndex = AssetCache.unsignedShort(groupIds[i]);
            if (frameIndex > 0) {
                // Ids from 128 name pak images at id - 128 + 384; for example item 130 is image
                // 386.
                if (frameIndex >= 128) {
                    int imageId = AssetCache.unsignedShort(groupIds[i]) - 128 + 384;
                    ImageTexture img = loadImage(imageId, true);
                    if (img != null) {
                        w = img.getWidth();
                        h = img.getHeight();
                    }
                } else {
                    // Frame n's width and height sit at frames[4n + 2] and frames[4n + 3]; n is at
                    // least 1 here, so base is positive.
                    int base = frameIndex << 2;
                    if (base > 0) {
                     
                        w = AssetCache.unsignedShort(frames[base + 2]);
                        h = AssetCache.unsignedShort(frames[base + 3]);
                    }
                }

                int rx = groupX[i];
                int ry = groupY[i];

                if (i == 0) {
                    minX = rx;
                    minY = ry;
                    maxX = rx + w;
                    maxY = ry + h;
                    continue;
                }

                // For example, items at (-10,-5) sized 20x30 and (5,0) sized 10x10 span (-10,-5)
                // to (15,25), which is 25 by 30.
                if (minX > rx) minX = rx;
                if (minY > ry) minY = ry;
                if (maxX < rx + w) maxX = rx + w;
                if (maxY < ry + h) maxY = ry + h;
            }
        }

        // The size is the span max - min; it is stored as a short for later calls.
        sprite.widths[groupId] = (short) (out[0] = maxX - minX);
        sprite.heights[groupId] = (short) (out[1] = maxY - minY);
    }
   
    /**
     * Same as loadImage with flag true; the flag only reaches png textures.
     */
    public static ImageTexture getImage(int imageId) {
        return loadImage(imageId, true);
    }

  
    // Ids from 2048 come from big_image.bin, ids from 384 from the language pak sheets,
    // the rest from the image sheets or a single png.
    public static ImageTexture loadImage(int imageId, boolean flag) {
        // Ids must be below 4096. Any exception inside the try clears the slot and returns null.
        if (imageId <= 0) return null;

        ImageTexture cached = imageCache[imageId];
        if (cached != null) return cached;

        try {
           
            if (imageId >= 2048) {
                int chunkIndex = imageId - 2048;
                if (bigImageData == null) {
                    bigImageData = readPackIndex("big_image.bin");
                }

                // Byte 0 bounds the entry index, while the int at 0 sizes the offset table that
                // the data follows.
                int imageCount = (bigImageData[0] + 256) & 0xFF;

                // Data begins after the 4-byte header and one 4-byte offset per entry; entry k
                // spans from offset k to offset k+1.
                int offset = AssetCache.readInt(0, bigImageData) * 4 + 4;
                int start = AssetCache.readInt(4 + 4 * chunkIndex, bigImageData);
                int length = AssetCache.readInt(4 + 4 * (chunkIndex + 1), bigImageData) - start;

                int pos = offset + start;
                // Out-of-range entries end here, or in the catch below when their offsets lie past
                // the loaded index; neither result is cached.
                if (length <= 0 || chunkIndex >= imageCount) {
                    return null;
                }
                // The texture gets the file path and a position instead of bytes, so only the
                // index is held in memory here.
                return imageCache[imageId] = new ImageTexture("big_image.bin", pos, length);
            }

            if (imageId >= 384) {
                int pakIndex = imageId - 384;
                // For example, image 700 gives pak index 316, sheet 3, entry 60, so the file is
                // <code>/pak/img3.bin.
                int sheetNum = (pakIndex >> 7) + 1;
                int chunkIndex = pakIndex & 127;

                String path = languageSelector.code + "/pak/img" + sheetNum + ".bin";
                byte[] data = pakChunks[sheetNum];
                if (data == null) {
                    data = readPackIndex(path);
                    pakChunks[sheetNum] = data;
                }

                int imageCount = (data[0] + 256) & 0xFF;
                int base = 4 + AssetCache.readInt(0, data) * 4;

                int pos = base + AssetCache.readInt(4 + 4 * chunkIndex, data);
                int size = AssetCache.readInt(4 + 4 * (chunkIndex + 1), data) - AssetCache.readInt(4 + 4 * chunkIndex, data);
                // -999 marks a missing entry; the texture is skipped and control falls through to
                // the image-sheet lookup with the full imageId.
                if (size <= 0 || chunkIndex >= imageCount) {
                    size = -999;
                }

                if (size > 0) {
                    ImageTexture img = imageCache[imageId] = new ImageTexture(path, pos, size);

                    // Inclusive id ranges, ended by 0, whose images get flag bit 0
                    int[] flaggedRanges = new int[]{
                        0x8A, 0x8B, 0xA9, 0xA9, 0xB0, 0xB0, 0xB3, 0xB3,
                        0xB5, 0xB7, 0xB9, 0xB9, 0xBC, 0xBC, 0xBE, 0xBF,
                        0xC6, 0xC8, 0x101, 0x109, 0x10D, 0x132, 0x181, 0x188,
                        0x0000, 0
                    };

                    // itemId is the sprite item id that maps to this image (imageId - 256), the
                    // scale the ranges use; for example item 0xB6 lies in 0xB5..0xB7 and is
                    // flagged.
                    int itemId = pakIndex + 128;
                    int j = 0;
                    while (flaggedRanges[j] != 0) {
                        if (itemId >= flaggedRanges[j] && itemId <= flaggedRanges[j + 1]) {
                            img.flags = 1;
                            break;
                        }
                        j += 2;
                    }
                    return imageCache[imageId];
                }
             
            }

            // For example, image 300 gives sheet 3, entry 44, so the file is
            // <code>/image3.bin.jpg.
            int sheetNum = (imageId >> 7) + 1;
            int chunkIndex = imageId & 127;

            String path = languageSelector.code + "/image" + sheetNum + ".bin" + ".jpg";
            byte[] chunk = imageChunks[sheetNum];
            if (chunk == null) {
                chunk = readPackIndex(path);
                imageChunks[sheetNum] = chunk;
            }

            int imageCount = (chunk[0] + 256) & 0xFF;
            int start = 4 + AssetCache.readInt(0, chunk) * 4;

            int pos = start + AssetCache.readInt(4 + 4 * chunkIndex, chunk);
            int size = AssetCache.readInt(4 + 4 * (chunkIndex + 1), chunk) - AssetCache.readInt(4 + 4 * chunkIndex, chunk);
            if (size <= 0 || chunkIndex >= imageCount) {
                size = -999;
            }

            if (size > 0) {
                return imageCache[imageId] = new ImageTexture(path, pos, size);
            }

            // Last resort, a png outside the language directory and the only path that passes flag
            // on; if the read yields null, rawImage.length throws and the catch returns null.
            byte[] rawImage = assetCache.readAssetBytes("image/" + imageId + ".png");
            imageCache[imageId] = new ImageTexture(rawImage, 0, rawImage.length, flag);
            return imageCache[imageId];
        } catch (Exception e) {
            imageCache[imageId] = null;
            return null;
        }
    }

  
    /**
     * Tile images share imageCache at imageId + 3000, so imageId must stay below 1096; ids <= 0
     * and empty tiles return null.
     */
    public static ImageTexture loadTileImage(int imageId, int tilSet) {
        if (imageId <= 0) return null;

        int index = imageId + 3000;
        ImageTexture cached = imageCache[index];
        if (cached != null) return cached;

        if (tilData == null) {
            tilData = assetCache.readAssetBytes(tilSet + ".til");
        }

        // The .til file starts with one 4-byte offset per imageId, where -1 marks an empty tile.
        // Offsets count from byte 1024, and a 4-byte length precedes the image bytes: an offset of
        // 100 puts the length at 1124 and the data at 1128.
        int offset = imageId << 2;
        try {
            int start = AssetCache.readInt(offset, tilData);
            if (start == -1) {
                imageCache[index] = null;
                return imageCache[index];
            }

            offset = start + 1024;
            int length = AssetCache.readInt(offset, tilData);

            imageCache[index] = new ImageTexture(tilData, offset + 4, length, false);
            return imageCache[index];
        } catch (Exception e) {
            return null;
        }
    }

    // Reads the index header of an asset package: the first byte gives the entry count,
    // and count * 4 + 4 bytes are returned
    public static byte[] readPackIndex(String path) {
        byte[] result = null;
        try {
            // Opened through the Android asset manager of the shared context, so only the index is
            // read here, not the whole sheet.
            InputStream in = AssetCache.context.getAssets().open(path);
            byte[] firstByte = new byte[1];
            in.read(firstByte, 0, 1);

            int count = (firstByte[0] + 256) & 0xFF;
            int length = 4 + count * 4;
            result = new byte[length];

            // reset() rewinds so result holds the index from byte 0, count byte included; for
            // example a count of 10 gives 44 bytes.
            in.reset();
            in.read(result, 0, length);
            in.close();
        } catch (Exception e) {
            // ignored
        }
        // On failure callers throw on data[0] and return null from their catch; the null left in
        // the cache slot makes the next call read again.
        return result;
    }

  
    /**
     * Draws a group of sprite 2 with flag false, which only matters for png textures loaded for
     * the first time.
     */
    public static void drawSprite(int groupId, int x, int y, int flipH) {
        drawSpriteInternal(2, groupId, x, y, flipH, false);
    }

  
    /**
     * Same as drawSprite for any sprite, with flag true.
     */
    public static void drawSpriteGroup(int spriteId, int groupId, int x, int y, int flipH) {
        drawSpriteInternal(spriteId, groupId, x, y, flipH, true);
    }

   
    /**
     * Draws each item of the group at x, y plus its offset: id 0 items are skipped, ids from 128
     * draw whole pak images, and lower ids draw frames.
     */
    public static void drawSpriteInternal(int spriteId, int groupId, int x, int y, int flipH, boolean flag) {
        SpriteData sprite = loadSprite(spriteId);
        if (sprite == null) return;

        short[] frames = sprite.frames;
        short[] groupIds = sprite.groupIds[groupId];
        short[] groupX = sprite.groupX[groupId];
        short[] groupY = sprite.groupY[groupId];

        int prevColor = 0;

        for (int i = 0; i < groupIds.length; i++) {
            int frameIndex = AssetCache.unsignedShort(groupIds[i]);
            if (frameIndex <= 0) continue;

            if (frameIndex >= 128) {
                int imgId = AssetCache.unsignedShort(groupIds[i]) - 128 + 384;
                ImageTexture img = loadImage(imgId, flag);
                if (img == null) continue;

                int drawX = groupX[i];
                int drawY = groupY[i];
                int w = img.getWidth();

               
                // Mirroring about x: an item at offset 10 that is 20 wide moves to -30, covering
                // -30..-10, the mirror of 10..30.
                if (flipH == 1) {
                    drawX = -(drawX + w);
                }

                // Images with flag bit 0 are drawn with renderer flag 0x20; the color is restored afterwards
                if ((img.flags & 1) != 0) {
                    prevColor = renderer.color;
                    renderer.drawFlags |= 0x20;
                }

                renderer.drawTexture(img, 0, 0, w, img.getHeight(), x + drawX, y + drawY, flipH);

              
                if ((img.flags & 1) != 0) {
                    renderer.color = prevColor;
                    renderer.drawFlags &= ~0x20;
                }

                continue;
            }

            int base = frameIndex << 2;
            if (base <= 0) continue;

            int srcX = frames[base + 0];
            int srcY = frames[base + 1];
            int srcW = AssetCache.unsignedShort(frames[base + 2]);
            int srcH = AssetCache.unsignedShort(frames[base + 3]);

            int drawX = groupX[i];
            int drawY = groupY[i];

      
            if (flipH == 1) {
                drawX = -(drawX + srcW);
            }

            // Atlas mode: the frame's rectangle is cut from the single sprite texture.
            if (sprite.texture != null) {
                renderer.drawTexture(sprite.texture, srcX, srcY, srcW, srcH, x + drawX, y + drawY, flipH);
            }

            // Per-frame images are decoded lazily from the sprite's raw data
            if (sprite.rawBytes != null) {
                // The frame index itself picks the image. At rawOffset comes a count, then that
                // many offsets, then data; a count of 3 at 200 puts the offsets from 204 and the
                // data from 216.
                short imgIndex = groupIds[i];
                ImageTexture tex = sprite.textures[imgIndex];
                if (tex == null) {
                    byte[] rawData = sprite.rawBytes;
                    int headerOff = sprite.rawOffset;
                    int tableCount = AssetCache.readInt(headerOff, rawData);
                    int tableBase = headerOff + 4;
                    int dataBase = headerOff + 4 + AssetCache.readInt(headerOff, rawData) * 4;

                    int offset = AssetCache.readInt(tableBase + 4 * imgIndex, rawData);
                    int nextOffset = AssetCache.readInt(tableBase + 4 * (imgIndex + 1), rawData);
                    int length = nextOffset - offset;
                    int dataOffset = dataBase + offset;

                    // The last entry has no following offset, so it runs to the end of the file.
                    if (imgIndex == tableCount - 1) {
                        length = rawData.length - dataOffset;
                    }

                    if (length > 0 && imgIndex < tableCount) {
                        tex = new ImageTexture(rawData, dataOffset, length);
                    } else {
                        tex = null;
                    }

                    // A null result is stored too, so that entry is decoded again on the next
                    // draw.
                    sprite.textures[imgIndex] = tex;
                }

                // The image is drawn whole from 0,0 at the frame's size; srcX and srcY are not
                // used here.
                renderer.drawTexture(tex, 0, 0, srcW, srcH, x + drawX, y + drawY, flipH);
            }
        }
    }

  
    /**
     * Draws a group cut to a clipW by clipH box whose top-left is the smallest item offset; frame
     * items come only from the sprite texture, never from per-frame images.
     */
    public static void drawSpriteClipped(int spriteId, int groupId, int x, int y, int clipW, int clipH, int flipH) {
        SpriteData sprite = loadSprite(spriteId);
        if (sprite == null) return;

        short[] frames = sprite.frames;
        short[] groupIds = sprite.groupIds[groupId];
        short[] groupX = sprite.groupX[groupId];
        short[] groupY = sprite.groupY[groupId];

        short minX = 0, minY = 0;
        // Same anchoring as measureSprite: only item 0 sets the start, otherwise 0,0 stays a
        // bound.
        for (int i = 0; i < groupIds.length; i++) {
            if (AssetCache.unsignedShort(groupIds[i]) <= 0) {
                continue;
            }
            int rx = groupX[i];
            int ry = groupY[i];
            if (i == 0) {
                minX = (short) rx;
                minY = (short) ry;
                continue;
            }
            if (minX > rx) minX = (short) rx;
            if (minY > ry) minY = (short) ry;
        }

        int maxClipX = minX + clipW;
        int maxClipY = minY + clipH;
        int prevColor = 0;

        for (int i = 0; i < groupIds.length; i++) {
            int frameIndex = AssetCache.unsignedShort(groupIds[i]);
            if (frameIndex <= 0) {
                continue;
            }

            if (frameIndex >= 128) {
                int imgIndex = AssetCache.unsignedShort(groupIds[i]) - 128 + 384;
                ImageTexture img = loadImage(imgIndex, true);
                if (img == null) {
                    continue;
                }

                int drawX = groupX[i];
                int drawY = groupY[i];
                int drawW = img.getWidth();
                int drawH = img.getHeight();

                int axesInside = 0;
                // An item is drawn only when its top-left corner lies inside the box on both axes;
                // any overhang past the right or bottom edge is cut off, and overhang on the left
                // or top is not. The box is tested unmirrored; a mirrored item is then placed.
                if (drawX >= minX && drawX <= maxClipX) {
                    if (drawX + drawW > maxClipX) {
                        // drawX is at most maxClipX here, so this is the width left to the edge:
                        // with minX 0, clipW 50 and an item at 40 that is 20 wide, 10 columns
                        // remain.
                        drawW = Math.abs(drawX - maxClipX);
                    }
                    axesInside++;
                }

                // The mirror uses the clipped width, as drawSpriteInternal uses the full width.
                if (flipH == 1) {
                    drawX = -(drawW + drawX);
                }

                if (drawY >= minY && drawY <= maxClipY) {
                    if (drawY + drawH > maxClipY) {
                        drawH = Math.abs(drawY - maxClipY);
                    }
                    axesInside++;
                }

                if ((img.flags & 1) != 0) {
                    prevColor = renderer.color;
                    renderer.drawFlags |= 0x20;
                }

                // An item outside either axis is skipped, but the 0x20 flag is still set and
                // cleared around it.
                if (axesInside == 2) {
                    renderer.drawTexture(img, 0, 0, drawW, drawH, x + drawX, y + drawY, flipH);
                }

                if ((img.flags & 1) != 0) {
                    renderer.color = prevColor;
                    renderer.drawFlags &= ~0x20;
                }
            } else {
                int base = frameIndex << 2;
                if (base <= 0) {
                    continue;
                }

                int srcX = frames[base + 0];
                int srcY = frames[base + 1];
                int srcW = AssetCache.unsignedShort(frames[base + 2]);
                int srcH = AssetCache.unsignedShort(frames[base + 3]);
                int drawX = groupX[i];
                int drawY = groupY[i];

                // Sprites with per-frame images have a null texture, so their frame items draw
                // nothing here.
                if (sprite.texture != null) {
                    int axesInside = 0;
                    if (drawX >= minX && drawX <= maxClipX) {
                        if (drawX + srcW > maxClipX) {
                            srcW = Math.abs(drawX - maxClipX);
                        }
                        axesInside++;
                    }

                    if (flipH == 1) {
                        drawX = -(drawX + srcW);
                    }

                    if (drawY >= minY && drawY <= maxClipY) {
                        if (drawY + srcH > maxClipY) {
                            srcH = Math.abs(drawY - maxClipY);
                        }
                        axesInside++;
                    }

                    // Unlike image items, frame items get no 0x20 flag handling.
                    if (axesInside == 2) {
                        renderer.drawTexture(
                            sprite.texture,
                            srcX,
                            srcY,
                            srcW,
                            srcH,
                            x + drawX,
                            y + drawY,
                            flipH
                        );
                    }
                }
            }
        }
    }
}
