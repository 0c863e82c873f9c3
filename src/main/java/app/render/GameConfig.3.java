package app.render;

import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

public final class GameConfig implements GLSurfaceView.Renderer {
    public static AssetCache keyState2 = new AssetCache();
    public static SpriteRenderer canvas = new SpriteRenderer();
    public static ResourceManager resources;
    public Screen scene;
    public String levelPath;
    public byte mode;
    public int bonus;
    public int actionState;
    public int dialogOpen;
    public final int[] bonusX;
    public int anchor;
    public final int[] anchorsX;
    public final int[] anchorsY;
    public int selectedIndex;
    public int selectedOption;
    public int cursor;
    public int animFrame;
    public int alpha;
    public int attackCooldown;
    public int scrollX;
    public int scrollY;
    public int fxLevel;
    public int stageIndex;
    public int flipState;
    public int speed = 1;
    public boolean paused;
    public boolean soundOn = true;
    public boolean visible;
    public boolean locked;
    public boolean dirty;
    public boolean confirmed;
    public boolean dirty2;
    public boolean animating;
    public boolean active4;
    public boolean active3;
    public float zoomScale;
    public final int[] xOffsets;
    public final int[] xOffsets2;
    public final int[] yOffsets;
    public final int[] colorBuffer;
    public int blockingCount;
    public int[] spawnTable;
    public int targetY;
    public int startY;
    public int startZ;
    public int[] coins;
    public TextRenderer font;
    public TextRenderer iconTexture;
    public Unit[] activeEntities;
    public static int blockerCount;
    public static int[] blockLeft;
    public static int[] blockTop;
    public static int[] blockRight;
    public static int[] blockBottom;
    public static int spriteCount;
    public static Unit[] sprites;
    public static Camera camera;
    public static PlayerState player;
    public boolean scrollLocked;
    public boolean enabled;

    public final void drawChoiceDialog(int layoutId) {
        ImageTexture img = resources.loadImage(layoutId, true);
        // The box is counted in 18-pixel tiles: nine tiles of margin plus the image width. For
        // example, a 180-pixel image gives w = 19, which is a 342-pixel-wide box.
        int w = 9 + (img.getWidth() / 18);
        int dx = (SpriteRenderer.screenWidth - (w * 18)) / 2;
        int dy = (SpriteRenderer.screenHeight - (9 * 18)) / 2;
        Gfx.drawBoxTiles(dx, dy, w, 9, 0, 16);
        canvas.drawImage(img, ((w * 18) - img.getWidth()) / 2 + dx, 22 + dy);
        // The buttons sit 50 pixels above the bottom of the nine-tile box.
        int btnY = (dy + (9 * 18)) - 50;
        ImageTexture t = resources.loadImage(364, true);
        // The selected button is scaled by zoomScale around its centre, and the other one is
        // dimmed.
        if (this.selectedOption == 0) {
            canvas.setScaleAndPivot(this.zoomScale, this.zoomScale, dx + 15 + 8 + 15, btnY + 15);
            canvas.drawImage(t, dx + 15 + 8, btnY);
            // drawFlags is reset after each draw so that scale and colour do not carry over to the
            // next image.
            canvas.drawFlags = 0;
        } else {
            canvas.setColor(255, 150, 150, 150);
            canvas.drawImage(t, dx + 15 + 8, btnY);
            canvas.drawFlags = 0;
        }
        int bx = IntMath.combine(dx, w * 18, -23, -35);
        ImageTexture t2 = resources.loadImage(366, true);
        if (this.selectedOption == 1) {
            canvas.setScaleAndPivot(this.zoomScale, this.zoomScale, bx + 15, btnY + 15 + 2);
            canvas.drawImage(t2, bx, btnY + 2);
            canvas.drawFlags = 0;
            return;
        }
        canvas.setColor(255, 150, 150, 150);
        canvas.drawImage(t2, bx, btnY + 2);
        canvas.drawFlags = 0;
    }

    public final void drawMainMenu() {
        // Above 20, the world is not drawn behind the menu, and only the dimming overlay shows.
        if (this.bonus <= 20) {
            drawWorld();
        }
        canvas.setAlpha(200);
        canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight, SpriteRenderer.packRgb(0, 0, 0));
        canvas.drawFlags = 0;
        ImageTexture t = resources.loadImage(2293, true);
        canvas.drawImage(t, (SpriteRenderer.screenWidth - t.getWidth()) / 2, (SpriteRenderer.screenHeight - t.getHeight()) / 2);
        ImageTexture logo = resources.loadImage(36, true);
        canvas.drawImage(logo, (SpriteRenderer.screenWidth - logo.getWidth()) / 2, 32 + 16);
        drawIcon(255, 32);
        // countY is drawn right-aligned at 11 pixels per digit.
        drawNumberAligned(341, 32 + 3, player.countY, 11, 2);
        drawCursor(364 - 16, 32 + 4);
        int baseX = (SpriteRenderer.screenWidth - 209) / 2;
        int i = 0;
        while (i < 3) {
            ImageTexture t2 = resources.loadImage(i + 37, true);
            // Key states 10 to 12 match the three menu entries and enlarge whichever one is
            // active.
            if (keyState2.isActive(i + 10)) {
                canvas.setScale(1.1f, 1.1f);
            }
            // The first entry is greyed out while countY is below 5000.
            if (i == 0 && player.countY < 5000) {
                canvas.setColor(255, 120, 120, 120);
            }
            canvas.drawImage(t2, baseX, (i * 67) + 84);
            canvas.drawFlags = 0;
            i++;
        }
        if (this.bonus == 30) {
            drawLabelDialog(GameData.tips[5]);
        }
    }

    /**
     * Moves a unit by (dx, dy) unless zones, camera bounds, solid entities or map cells block it.
     * A step of 16 or more pixels is tested at only 16 pixels ahead, yet the full dx and dy are
     * applied when that test passes.
     */
    public final void moveEntityWithCollision(Unit unit, int dx, int dy) {
        // With this flag set the unit is checked at its baseY and treated as moving only
        // horizontally, so dy is never checked against the map and is applied whenever dx passes.
        boolean usesBaseY = (unit.stateFlags & 0x10000000) != 0;
        int targetY;
        boolean verticalMove;
        if (usesBaseY) {
            targetY = unit.baseY;
            verticalMove = false;
        } else {
            targetY = unit.y + dy;
            verticalMove = true;
        }
        int targetX = unit.x + dx;
        // Units with this flag skip every check, including zones and the camera.
        if ((unit.movementFlags & 0x200) != 0) {
            unit.x = targetX;
            unit.y += dy;
            return;
        }
        if (blockerCount > 0) {
            // With zones defined, a move is only allowed from inside a zone to a point inside a zone.
            int currentY;
            if (usesBaseY) {
                currentY = unit.baseY;
            } else {
                currentY = unit.y;
            }
            // Stays 0 when the unit starts outside every zone, so the move is refused. It becomes
            // 1 only when the start is inside a zone and the target is inside the same zone or
            // another one.
            int hits = 0;
            for (int k = 0; k < blockerCount; k++) {
                int left = blockLeft[k];
                int top = blockTop[k];
                int right = blockRight[k];
                int bottom = blockBottom[k];
                int currentX = unit.x;
                if (currentX > left && currentY > top && currentX < right && currentY < bottom) {
                    hits++;
                    if (targetX > left && targetX < right && targetY > top && targetY < bottom) {
                        break;
                    }
                    hits = 0;
                    for (int m = 0; m < blockerCount; m++) {
                        if (targetX > blockLeft[m] && targetY > blockTop[m]
                                && targetX < blockRight[m] && targetY < blockBottom[m]) {
                            hits = 1;
                            break;
                        }
                    }
                    break;
                }
            }
            if (hits == 0) {
                return;
            }
        }
        // Only units of these types are held to the camera bounds and blocked by other entities.
        if ((unit.typeFlags & 0x100003) != 0) {
            Camera view = camera;
            if (targetX < view.viewLeft || targetX > view.viewRightBound
                    || targetY < view.viewTop || targetY > view.viewBottomBound) {
                return;
            }
            // Only entities with flag 0x100 and without flag 0x8000 act as solid here.
            for (int k = spriteCount - 1; k >= 0; k--) {
                Unit other = sprites[k];
                int otherFlags = other.typeFlags;
                if ((otherFlags & 0x100) != 0 && (otherFlags & 0x8000) == 0) {
                    if (!verticalMove) {
                        // Without vertical movement the box is built from the frame height above
                        // targetY instead of the unit's own top and bottom bounds.
                        if (intersectsEntity(unit.boundLeft + targetX, targetY - unit.frame.height,
                                unit.boundRight + targetX, targetY, other)) {
                            return;
                        }
                    } else if (overlapsVertical(unit.spanTop + targetY, unit.spanBottom + targetY, other)
                            && intersectsEntity(unit.boundLeft + targetX, unit.boundTop + targetY,
                                    unit.boundRight + targetX, unit.boundBottom + targetY, other)) {
                        return;
                    }
                }
            }
        }
        // Here only the x step is tested against the map, and dy is added whether or not x moved.
        if (!verticalMove) {
            if (dx >= 16) {
                targetX = unit.x + 16;
            } else if (dx <= -16) {
                targetX = unit.x - 16;
            }
            if (lookupMapCell(targetX, targetY) == 0) {
                unit.x += dx;
            }
            unit.y += dy;
            return;
        }
        if (dx >= 16) {
            targetX = unit.x + 16;
        } else if (dx <= -16) {
            targetX = unit.x - 16;
        }
        if (dy >= 16) {
            targetY = unit.y + 16;
        } else if (dy <= -16) {
            targetY = unit.y - 16;
        }
        // Both the foot cell and the cell at spanTop must be free, so a tall unit cannot push its
        // head into a wall.
        if (lookupMapCell(targetX, targetY) <= 0 && lookupMapCell(targetX, targetY + unit.spanTop) <= 0) {
            unit.x += dx;
            unit.y += dy;
            return;
        }
        // A blocked diagonal or vertical move is simply dropped. Only a purely sideways move gets
        // the slide attempt below.
        if (dy != 0) {
            return;
        }
        // Blocked while moving sideways: try sliding up or down by 8 pixels.
        int x = unit.x;
        int y = unit.y;
        // Moving left with the upper cell solid slides down 8 pixels if the cell below is free,
        // and otherwise tries 8 pixels up. Moving right checks the lower cell first, so the two
        // directions are not mirror images.
        if (dx < 0) {
            if (lookupMapCell(x, y - 16 + unit.spanTop) > 0) {
                if (lookupMapCell(x, y + 16) == 0) {
                    unit.y += 8;
                }
            } else {
                y -= 8;
                if (lookupMapCell(x, y + unit.spanTop) == 0) {
                    unit.y -= 8;
                }
            }
        } else if (dx > 0) {
            if (lookupMapCell(x, y + 16) > 0) {
                if (lookupMapCell(x, y - 16) == 0) {
                    unit.y -= 8;
                }
            } else {
                y += 8;
                if (lookupMapCell(x, y) == 0) {
                    unit.y += 8;
                }
            }
        }
    }

    public final void drawLabelDialog(String label) {
        // The box is seven tiles of margin plus the text width in 18-pixel tiles. For example,
        // 144-pixel text gives 15 tiles.
        int lines = 7 + (this.font.measureString(label) / 18);
        int dx = (SpriteRenderer.screenWidth - (lines * 18)) / 2;
        int dy = (SpriteRenderer.screenHeight - (9 * 18)) / 2;
        Gfx.drawBoxTiles(dx, dy, lines, 9, 0, 16);
        TextRenderer textRenderer = this.font;
        textRenderer.drawTextWithShadow(label, (SpriteRenderer.screenWidth - textRenderer.measureString(label)) / 2, 18 + dy, 16777215, 0);
        // The two buttons span 204 pixels: the second starts 165 pixels after the first.
        int btnX = (SpriteRenderer.screenWidth - 204) / 2;
        int btnY = dy + 110;
        ImageTexture t = resources.loadImage(364, true);
        if (this.selectedOption == 0) {
            canvas.setScaleAndPivot(this.zoomScale, this.zoomScale, btnX + 15, btnY + 15);
            canvas.drawImage(t, btnX, btnY);
            canvas.drawFlags = 0;
        } else {
            canvas.setColor(255, 150, 150, 150);
            canvas.drawImage(t, btnX, btnY);
            canvas.drawFlags = 0;
        }
        ImageTexture t2 = resources.loadImage(366, true);
        if (this.selectedOption == 1) {
            canvas.setScaleAndPivot(this.zoomScale, this.zoomScale, btnX + 165 + 15, btnY + 15 + 2);
            canvas.drawImage(t2, btnX + 165, btnY + 2);
            canvas.drawFlags = 0;
            return;
        }
        canvas.setColor(255, 150, 150, 150);
        canvas.drawImage(t2, btnX + 165, btnY + 2);
        canvas.drawFlags = 0;
    }

    /**
     * Releases every non-null active entity by its objectId.
     */
    public final void updateAllEntities() {
        for (int i = 0; i < this.activeEntities.length; i++) {
            Unit entity = this.activeEntities[i];
            if (entity != null) {
                releaseObjectById(entity.objectId);
            }
        }
    }
}
