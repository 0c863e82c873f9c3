/*
 * Moves a point from a start to an end position in 10-bit fixed point, where 1024 is one unit.
 * configure sets a step for each axis. Each advance adds that step, snaps an axis onto the end
 * once it would reach or pass it, and returns true when both axes are there.
 */
package app.render;

/**
 * LineMover - Moves a point between two positions in 10-bit fixed-point steps.
 */
public final class LineMover {
    public int posX;
    public int posY;
    public int endX;
    public int endY;
    public int curX;
    public int curY;
    /**
     * Fixed-point amount added on each advance; its sign gives the direction.
     */
    public int stepX;
    public int stepY;

    public final void configure(int fromX, int fromY, int toX, int toY, int speed, int flags) {
        posX = fromX;
        posY = fromY;
        endX = toX;
        endY = toY;
        curX = posX << 10;
        curY = posY << 10;
        // flag 4: speed is the number of steps needed to reach the end point
        if ((flags & 4) != 0) {
            // From (0,0) to (10,5) with speed 5, the steps are 2048 and 1024. A speed of 0 would
            // divide by zero.
            stepX = (toX - fromX << 10) / speed;
            stepY = (toY - fromY << 10) / speed;
            return;
        }
        int distX = Math.abs(toX - fromX);
        int distY = Math.abs(toY - fromY);
        int unitX = 0;
        // A purely vertical move steps only along y.
        int unitY = distX == 0 ? 1024 : unitX;
        if (distY == 0) {
            // When both points are identical, this ends with unitX 1024 and unitY 0.
            unitY = 0;
            unitX = 1024;
        }
        // When both axes move, the longer one gets 1024 and the shorter one its ratio; distX 10
        // and distY 4 give unitX 1024 and unitY 409.
        if (distX > 0 && distY > 0) {
            if (distX > distY) {
                unitX = (distX << 10) / distY;
                if (unitX > 1024) {
                    unitY = (distY << 10) / distX;
                    unitX = 1024;
                } else {
                    unitY = 1024;
                }
            } else {
                unitY = (distY << 10) / distX;
                if (unitY > 1024) {
                    unitX = (distX << 10) / distY;
                    unitY = 1024;
                } else {
                    unitX = 1024;
                }
            }
        }
        int remaining;
        stepX = toX < fromX ? -unitX : unitX;
        stepY = toY < fromY ? -unitY : unitY;
        // flag 2: speed becomes a third of the integer square root of the squared distance
        if ((flags & 2) != 0) {
            int dx = fromX - toX;
            int dy = fromY - toY;
            // Counting the odd numbers subtracted gives an integer square root. For dx 3 and dy 4,
            // 24 drops to -11 in five steps, so speed becomes 5/3, which is 1.
            remaining = dx * dx + dy * dy - 1;
            int odd = 3;
            unitY = 0;
            while (remaining >= 0) {
                remaining -= odd;
                odd += 2;
                ++unitY;
            }
            speed = unitY / 3;
        }
        stepX *= speed;
        stepY *= speed;
    }

    public final boolean advance() {
        int reached = 0;
        int nextX = endX << 10;
        int lead;
        int limit;
        if (stepX > 0) {
            lead = curX + stepX;
            limit = nextX;
        } else if (stepX < 0) {
            limit = curX + stepX;
            lead = nextX;
        } else {
            lead = 0;
            limit = 0;
        }
        // A zero step also counts as reached, so that axis snaps straight to the end.
        if (lead >= limit) {
            reached = 1;
        } else {
            nextX = curX + stepX;
        }
        curX = nextX;
        int count = reached & 1;
        reached = 0;
        int nextY = endY << 10;
        if (stepY > 0) {
            lead = curY + stepY;
            limit = nextY;
        } else if (stepY < 0) {
            limit = curY + stepY;
            lead = nextY;
        } else {
            lead = 0;
            limit = 0;
        }
        if (lead >= limit) {
            reached = 1;
        } else {
            nextY = curY + stepY;
        }
        curY = nextY;
        if ((reached & 1) != 0) {
            ++count;
        }
        // posX and posY track the current whole-unit position, not the original start.
        posX = curX >> 10;
        posY = curY >> 10;
        return count >= 2;
    }
}
