package app.render;

import android.content.res.AssetManager;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.SpriteRenderer;
import render.Texture;

public final class TileMap {
    public static ResourceManager spriteBank;
    public static SpriteRenderer renderer;
    public static boolean glMode;        // true once attached; selects the GL drawing path
    public static int visibleCols;       // columns needed to cover the viewport
    public static int visibleRows;       // rows needed to cover the viewport
    public int viewWidth;
    public int scrollOffsetX;
    public int scrollOffsetY;
    public int viewRight;
    public int viewBottom;
    public int scrollX;
    public int scrollY;
    public int layer;                  // tileset layer index
    public byte[] tileData;            // columns*rows tile indices
    public int width;                  // number of columns
    public int height;                 // number of rows
    public int tileWidth;              // scaled cell width
    public int tileHeight;             // scaled cell height
    public int pixelWidth;             // total map pixel width
    public int pixelHeight;            // total map pixel height
    public int cellCols;                  // width*2
    public int cellRows;                  // height*2
    public int halfTileW;              // tileWidth/2
    public int halfTileH;              // tileHeight/2
    public byte[] attrs;               // 2bpp packed cell attributes
    public byte[] markerTypes;             // scroll marker type per 24-pixel column
    public byte[] markerParams;             // scroll marker param per 24-pixel column
    public int viewLeft;               // view clamp (left X)
    public int viewTop;
    public int viewRightBound;
    public int viewBottomBound;
    public int savedLeft;              // previous view clamp, restored by restoreViewBounds
    public int savedTop;
    public int savedRight;
    public int savedBottom;
    public boolean loaded;             // true once a level was successfully read
    public int originX;                // added to draw x
    public int originY;                // added to draw y
    public int spriteCount;              // number of sprites read for the level
    public Sprite[] sprites;           // sprites of the level
    public int visibleCount;           // count of sprites currently visible
    public Sprite[] visibleSprites;        // sprites near the visible range, filled by draw()
    public int animFrame;              // animation frame offset (0, 10, 20)

    public TileMap() {
        this.spriteCount = 0;
        this.sprites = new Sprite[256];
        this.visibleCount = 0;
        this.visibleSprites = new Sprite[256];
        this.animFrame = 2;
    }

    public final void attach(ResourceManager spriteCache) {
        // Only sets references; data is loaded later by loadLevel(levelIndex).
        renderer = GameRenderer.canvas;
        spriteBank = spriteCache;
        SpriteRenderer.makeTintFilter(60, 0, 0);
        glMode = true;
        reset();
    }

    public final void reset() {
        loaded = false;
        width = 0;
        height = 0;
        tileWidth = 0;
        tileHeight = 0;
        tileData = null;
        attrs = null;
        markerTypes = null;
        markerParams = null;
        spriteCount = 0;
        for (int i = 0; i < sprites.length; i++) sprites[i] = null;
        originX = 0;
        originY = 0;
        viewWidth = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        scrollX = 0;
        scrollY = 0;
        System.gc();
    }

    /* Returns the 2-bit attribute for world-pixel (x, y) from the packed attribute bitmap,
    or 0xFF when there is no bitmap or the point lies outside the map.
    One byte holds 4 cells × 2 bpp. */
    public final int getCellAttr(int x, int y) {
        if (attrs == null) return 0xFF;

        if (x < 0 || x >= pixelWidth || y < 0 || y >= pixelHeight) return 0xFF;

        // Cells are 24 world pixels wide and tall here, independent of tileWidth; x = 50 gives
        // cellX 2.
        int cellX = x / 24;
        int cellY = y / 24;

        // Four cells share a byte, most significant pair first; cellX 2 gives subCell 3, a shift
        // of 6 from the top, so bits 3..2.
        int subCell = (cellX & 3) + 1;
        int rawShift = subCell << 1;

        // 4 consecutive cells share one byte
        int byteIdx = (cellY * width >> 1) + (cellX >> 2);

        // A short or truncated bitmap yields 0xFF instead of an array index exception.
        if (byteIdx >= attrs.length || byteIdx < 0) return 0xFF;

        // Arithmetic shift of a signed byte is harmless because the mask keeps only the low two
        // bits.
        return (attrs[byteIdx] >> (8 - rawShift)) & 0x3;
    }

    /* Loads level levelIndex from map.bin: reads the offset table, seeks to the level,
    reads its header, decompresses the attribute bitmap and the tile index array,
    then reads the level's sprites (12 bytes each). Errors are ignored. */
    public final void loadLevel(int levelIndex) {
        // Level 0 is never loaded; the call returns without resetting the current map.
        if (levelIndex == 0) return;
        byte[] header = new byte[8];
        byte[] sizeBuf = new byte[4];              // two little-endian 16-bit lengths
        // Clears loaded first, so any exception below leaves the map in the unloaded state and
        // draw() does nothing.
        reset();

        InputStream in = null;
        try {
            AssetManager am = GameRenderer.appContext.getAssets();
            in = am.open("map.bin");

            byte[] indexHeader = new byte[4];
            AssetCache.readFully(in, indexHeader);
            // The first four bytes hold the level count, which sizes the four-byte-per-level
            // offset table that follows.
            int totalLevels = AssetCache.readInt(0, indexHeader);
            byte[] lookupTable = new byte[totalLevels * 4];
            AssetCache.readFully(in, lookupTable);
            // The offset is read as a 24-bit value and skipped relative to the end of the offset
            // table, not from the file start.
            long levelOffset = AssetCache.readInt(levelIndex * 4, lookupTable);
            try {
                long skipped;
                long toSkip = levelOffset;
                // skip() may return fewer bytes than asked, so the loop repeats until the
                // remainder is consumed.
                while ((skipped = in.skip(toSkip)) < toSkip) {
                    toSkip -= skipped;                              // keep skipping if InputStream.skip() returned fewer bytes
                    if (toSkip <= 0) break;
                }
            } catch (Exception e) { }
            AssetCache.readFully(in, header);

            this.layer = header[1];
            this.width = header[3] + 256 & 0xFF;
            this.height = header[4] + 256 & 0xFF;
            // Cell sizes are scaled by 150/100; a header value of 32 gives 48, matching the
            // 48-pixel grid used by draw().
            int tileW = (header[5] * 150) / 100;
            this.tileWidth = tileW;
            this.tileHeight = (header[5] * 150) / 100;
            // header[6] = sprite count
            int recordCount = header[6] + 256 & 0xFF;
            this.pixelWidth = this.width * tileW;
            this.pixelHeight = this.height * this.tileHeight;
            this.cellCols = this.width * 2;
            this.cellRows = this.height * 2;
            this.halfTileW = tileW / 2;
            // Height is derived from tileW too, so cells are always square.
            this.halfTileH = tileW / 2;

            AssetCache.readFully(in, sizeBuf);             // [decompressed length, compressed length]
            // The first pair is the decompressed length, the second the compressed length; bytes
            // 0x10 0x02 give 0x0210 = 528.
            int attrLen = ((sizeBuf[1] + 256 & 0xFF) << 8) + (sizeBuf[0] + 256 & 0xFF);
            int attrCompLen = ((sizeBuf[3] + 256 & 0xFF) << 8) + (sizeBuf[2] + 256 & 0xFF);

            // attribute bitmap
            byte[] attrComp = new byte[attrCompLen];
            // The compressed bytes must be read in full before the next block, since the stream
            // has no further framing.
            AssetCache.readFully(in, attrComp);
            this.attrs = new byte[attrLen];
            AssetCache.decompress(attrComp, attrCompLen, this.attrs);

            this.markerTypes = new byte[this.cellCols];
            this.markerParams = new byte[this.cellCols];

            // tileData block.
            AssetCache.readFully(in, sizeBuf);             // [decompressed length, compressed length]
            int tileDataRawLen = ((sizeBuf[1] + 256 & 0xFF) << 8) + (sizeBuf[0] + 256 & 0xFF);
            int tileDataCompLen = ((sizeBuf[3] + 256 & 0xFF) << 8) + (sizeBuf[2] + 256 & 0xFF);

            byte[] tileDataRaw = new byte[tileDataCompLen];
            AssetCache.readFully(in, tileDataRaw);
            this.tileData = new byte[tileDataRawLen];
            AssetCache.decompress(tileDataRaw, tileDataCompLen, this.tileData);

            // Sprites: 12 bytes each.
            this.spriteCount = 0;
            if (recordCount > 0) {
                // sprites holds 256 entries and the unsigned count is at most 255, so the array
                // cannot overflow here.
                byte[] records = new byte[recordCount * 12];
                AssetCache.readFully(in, records);
                int off = 0;              // running offset cursor
                for (int recordIdx = 0; recordIdx < recordCount; ++recordIdx) {
                    sprites[this.spriteCount] = new Sprite();
                    // Image ids are offset by 768 into the sprite bank, so a stored 5 becomes 773.
                    this.sprites[this.spriteCount].imageId = (short) ((records[off] + 256 & 0xFF) + 768);
                    int flags = records[off + 2] + 256 & 0xFF;
                    this.sprites[this.spriteCount].mask = (short) flags;
                    // Any record with bit 4 set has its whole flags value replaced by 1.
                    if ((flags & 4) != 0) this.sprites[this.spriteCount].mask = (short)1;
                    // coordinates scaled by 150/100
                    this.sprites[this.spriteCount].offsetX = (short) ((AssetCache.readShort(off + 4, records) * 150) / 100);
                    this.sprites[this.spriteCount].offsetY = (short) ((AssetCache.readShort(off + 6, records) * 150) / 100);
                    this.sprites[this.spriteCount].posX   = (AssetCache.readShort(off + 8, records) * 150) / 100;
                    this.sprites[this.spriteCount].posY   = (AssetCache.readShort(off + 10, records) * 150) / 100;
                    this.spriteCount++;
                    off += 12;
                }
            }

            // The stream is only closed on success; on exceptions it is left to the garbage
            // collector.
            in.close();
            in = null;
            // Must run after width and height are set, since it rebuilds pixel sizes and view
            // bounds from them.
            this.setScale(tileWidth);  // recompute world size and view bounds
            // Set last, so partially read levels are never drawn.
            this.loaded = true;
        } catch (Exception e) {
           
        }
    }

    /* Restores the view bounds saved by the last setViewBounds call. */
    public final void restoreViewBounds() {
        this.viewLeft = this.savedLeft;
        this.viewTop = this.savedTop;
        this.viewRightBound = this.savedRight;
        this.viewBottomBound = this.savedBottom;
    }

    /* Centers the view on world position (x, y) using scrollOffsetX/scrollOffsetY as half sizes.
    Clamps scrollX/optionsStep against the right/bottom and left/top view bounds. */
    public final void centerOn(int x, int y) {
        int overshoot;
        if (x + this.scrollOffsetX >= this.viewRightBound) {
            overshoot = x + this.scrollOffsetX - this.viewRightBound;
            // Pulling back by the overshoot leaves scrollX + scrollOffsetX*2 equal to
            // viewRightBound, keeping the view inside the right edge.
            this.scrollX = x - this.scrollOffsetX - overshoot;
        } else {
            this.scrollX = x - this.scrollOffsetX;
        }

        // The left clamp is applied after the right one, so on maps narrower than the view the
        // left edge wins.
        if (this.scrollX < this.viewLeft) {
            this.scrollX = this.viewLeft;
        }
        
        if (y + this.scrollOffsetY >= this.viewBottomBound) {
            overshoot = y + this.scrollOffsetY - this.viewBottomBound;
            this.scrollY = y - this.scrollOffsetY - overshoot;
        } else {
            this.scrollY = y - this.scrollOffsetY;
        }
        if (this.scrollY < this.viewTop) {
            this.scrollY = this.viewTop;
        }
    }

    /* Writes a 2-bit attribute into the packed bitmap.
    Out-of-range coordinates are ignored. */
    public final void setCellAttr(int x, int y, byte attr) {
        if (x < 0 || x >= cellCols) return;
        if (y < 0 || y >= cellRows) return;
        // Clear the current 2-bit slot, then write the new value.
        byte b = this.attrs[(y * this.width >> 1) + (x >> 2)];
        int rawShift = (x & 3) + 1 << 1;
        // Operator precedence makes this (attr & 3) << (8 - rawShift), merged with the old byte
        // minus that slot's two bits.
        this.attrs[(y * this.width >> 1) + (x >> 2)] = (byte)((byte)(attr & 3) << 8 - rawShift | b & ~(3 << 8 - rawShift));
    }

    /* Applies a new cell size, recalculating the world size, cellCols/cellRows
    and halfTileW/halfTileH, then resets the view bounds to the whole map. */
    public final void setScale(int scale) {
        this.tileWidth = scale;
        this.tileHeight = scale;
        this.pixelWidth = this.width * this.tileWidth;
        this.pixelHeight = this.height * this.tileHeight;
        this.cellCols = this.width * 2;
        this.cellRows = this.height * 2;
        this.halfTileW = this.halfTileH = this.tileWidth / 2;
        // Passing 0 and the full extents makes the whole map the view area; the prior bounds
        // become the saved set.
        this.setViewBounds(0, this.pixelWidth, this.pixelHeight);
    }

    /* Saves the current view bounds, then sets new ones clamped to the world extent.
    The top bound is always 0. */
    public final void setViewBounds(int left, int right, int bottom) {
        // Only one level of history is kept; a second call overwrites the saved bounds.
        this.savedLeft = this.viewLeft;
        this.savedTop = this.viewTop;
        this.savedRight = this.viewRightBound;
        this.savedBottom = this.viewBottomBound;
        this.viewLeft = left;
        this.viewRightBound = right;
        this.viewTop = 0;
        this.viewBottomBound = bottom;
        if (left <= 0) {
            this.viewLeft = 0;
        }

        if (right >= this.pixelWidth) {
            this.viewRightBound = this.pixelWidth;
        }

        this.viewTop = 0;
        if (bottom >= this.pixelHeight) {
            this.viewBottomBound = this.pixelHeight;
        }

    }

    /* Sets the screen origin and the fixed 480x320 view, then recalculates
    the visible column and row counts. */
    public final void setViewport(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
        this.viewWidth = 480;
        this.scrollOffsetX = 240;
        this.scrollOffsetY = 160;
        this.viewRight = originX + 480;
        this.viewBottom = originY + 320;
        // One extra column covers a partially scrolled tile and another covers a remainder; with
        // 48-pixel tiles, 480/48 + 1 = 11.
        visibleCols = 480 / this.tileWidth + 1;
        // A tileWidth of 0, as after reset(), divides by zero, so setViewport must follow a
        // successful load.
        if (480 % this.tileWidth != 0) ++visibleCols;

        visibleRows = 320 / this.tileHeight + 1;
        if (320 % this.tileHeight != 0) ++visibleRows;

    }

    /* Draws the visible tiles on a 48-pixel grid, either through the renderer or
    directly with GL. When flag is set, tiles 1..10 are animated.
    Afterwards collects the sprites near the visible range into visibleSprites. */
    public final void draw(int x, int y, boolean animate) {
        if (!this.loaded) return;
        int mapCols = this.width;
        int mapRows = this.height;
        byte[] tiles = this.tileData;
        int drawX = x + this.originX;
        int drawY = y + this.originY;
        // The grid step is fixed at 48 pixels, independent of tileWidth.
        int startCol = this.scrollX / 48;
        int startRow = this.scrollY / 48;
        int endCol = startCol + visibleCols;
        if (endCol >= mapCols) endCol = mapCols;
        int endRow = startRow + visibleRows;
        if (endRow >= mapRows) endRow = mapRows;
        // Subtracting the scroll remainder shifts the first row and column partly off-screen for
        // smooth scrolling.
        int startX = drawX - this.scrollX % 48;
        int startY = drawY - this.scrollY % 48;
        // Rows are width bytes apart in tileData, so this index advances by mapCols per row.
        int row = startRow * mapCols;          // index of the current row in tileData
        if (!glMode) {
            // startRow is advanced by the loop body and doubles as the row counter.
            for (int rowY = startY; startRow < endRow && rowY < this.viewBottom; rowY += 48) {
                int colX = startX;
                for (int col = startCol; col < endCol && colX < this.viewRight; col++, colX += 48) {
                    // Index 0 is an empty cell and is skipped.
                    int tile = tiles[row + col] + 256 & 255;
                    if (tile > 0) {
                        ImageTexture tilePic = ResourceManager.loadTileImage(tile, layer);
                        if (tilePic != null) {
                            // Tiles 1..10 are replaced by the frame animFrame ahead, so animFrame
                            // must stay a multiple that keeps those ids valid.
                            if (animate && tile <= 10) {
                                tilePic = ResourceManager.loadTileImage(tile + this.animFrame, layer);
                            }
                            renderer.drawImage(tilePic, colX, rowY);
                        }
                    }
                }
                ++startRow;
                row += mapCols;
            }
        } else {
            // GL mode
            GL10 gl = renderer.gl;
            // Blend of ONE and ONE_MINUS_SRC_ALPHA expects premultiplied alpha.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            // all tiles are drawn with the size and texture extent of this sample
            ImageTexture sample = ResourceManager.loadTileImage(31, 1);
            Texture texture = sample.texture;
            int tilePicWidth = sample.getWidth();
            int tilePicHeight = sample.getHeight();
            float endU = texture.maxU;
            float endV = texture.maxV;
            renderer.setUvQuad(0.0F, 0.0F, endU, 0.0F, 0.0F, endV, endU, endV);
            // The UV quad is shared by all tiles and set once before the loop.
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.quadUvs);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            for (int rowY = startY; startRow < endRow && rowY < this.viewBottom; rowY += 48) {
                int colX = startX;
                for (int col = startCol; col < endCol && colX < this.viewRight; col++, colX += 48) {
                    int tile = tiles[row + col] + 256 & 255;
                    if (tile > 0) {
                        ImageTexture tilePic = ResourceManager.loadTileImage(tile, layer);
                        if (tilePic != null) {
                            if (animate && tile <= 10) {
                                tilePic = ResourceManager.loadTileImage(tile + this.animFrame, layer);
                            }
                            Texture tileTexture = tilePic.texture;
                            // Textures are loaded lazily and need the current GL handle first.
                            tileTexture.gl = gl;
                            tileTexture.prepare();
                            gl.glBindTexture(GL10.GL_TEXTURE_2D, tileTexture.textureId);
                            float left = colX;
                            float top = rowY;
                            float right = colX + tilePicWidth;
                            float bottom = rowY + tilePicHeight;
                            renderer.setPositionQuad(left, top, right, top, left, bottom, right, bottom);
                            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.quadVertices);
                            // Mode 5 is GL_TRIANGLE_STRIP, matching the four-vertex quad order
                            // above.
                            renderer.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                        }
                    }
                }
                ++startRow;
                row += mapCols;
            }
        }
        // Animation
        if (animate && GameRenderer.tickCount % 2 == 0) {
            this.animFrame += 10;
            if (this.animFrame > 20) {
                this.animFrame = 0;
            }
        }
        // A 128-pixel margin on each side keeps sprites just off-screen in the list; only posX is
        // tested.
        int minX = this.scrollX - 128;
        int maxX   = this.scrollX + this.viewWidth + 128;
        this.visibleCount = 0;
        int remaining = this.spriteCount;
        while (remaining > 0 ) {
            Sprite t = this.sprites[this.spriteCount - remaining];
            int tx = t.posX;
            if (tx > minX && tx < maxX) this.visibleSprites[this.visibleCount++] = t;
            --remaining;
        } 
    }

}
