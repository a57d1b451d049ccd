import javax.microedition.lcdui.Canvas;

/**
 * Layout helpers of the result tables and small int tables.
 *
 * A grid is int[5][]: column sizes, row sizes, column offsets, row offsets and {gapX, gapY}; axis
 * 0 is the columns, axis 1 the rows. A table is {grid, {originX, originY}, its scroll}. A scroll is
 * {table, {{offset, target, contentHeight, maxOffset}, viewport {x, y, w, h}}}, with offset and
 * target in fixed point (8192 = 1 pixel).
 */
public final class ArrayUtil {

    public static int[][] newIntMatrix(int cols, int rows) {
        return new int[][] {new int[cols], new int[rows], new int[cols], new int[rows], new int[2]};
    }

    public static void setCell(int[][] m, int axis, int i, int size) {
        m[axis][i] = size;
    }

    public static void clearCell(int[][] m, int axis, int i) {
        m[axis][i] = 0;
    }

    /**
     * Offsets are the sums of the sizes and gaps before each cell.
     */
    public static void finishLayout(int[][] m) {
        for (int axis = 0; axis < 2; axis++) {
            int offset = 0;
            for (int i = 0; i < m[axis].length; i++) {
                m[2 + axis][i] = offset;
                offset += m[axis][i] + m[4][axis];
            }
        }
    }

    /**
     * Cell i takes what the other cells leave of total, at most limit.
     */
    public static void setCellRange(int[][] m, int axis, int i, int total, int limit) {
        int others = 0;
        for (int j = 0; j < m[axis].length; j++) {
            if (j != i) {
                others += m[axis][j];
            }
        }
        m[axis][i] = Math.min(limit, total - others);
        finishLayout(m);
    }

    public static void setRect(int[][] m, int[] r, int col, int row) {
        r[0] = m[2][col];
        r[1] = m[3][row];
        r[2] = m[0][col];
        r[3] = m[1][row];
    }

    /**
     * The cell of the axis that pos falls in, or -1.
     */
    public static int selectedIndex(int[][] m, int axis, int pos) {
        for (int i = 0; i < m[axis].length; i++) {
            if (pos >= m[2 + axis][i] && pos < m[2 + axis][i] + m[axis][i]) {
                return i;
            }
        }
        return -1;
    }

    public static Object[] newObjectArray(int rows, int cols) {
        return new Object[] {newIntMatrix(cols, rows), new int[2], null};
    }

    public static void setRowHeight(Object[] t, int h) {
        GameMenu.resetArray(rowsOf(t)[1], h);
    }

    public static void setColumns(Object[] t, int gap) {
        rowsOf(t)[4][0] = gap;
    }

    public static void setRowCell(Object[] t, int row, int col, int w, int h) {
        rowsOf(t)[0][col] = w;
        rowsOf(t)[1][row] = h;
    }

    public static int[][] rowsOf(Object[] t) {
        return (int[][]) t[0];
    }

    public static void setCellAt(Object[] t, int x, int y) {
        ((int[]) t[1])[0] = x;
        ((int[]) t[1])[1] = y;
    }

    public static Object[] createScroll(Object[] t) {
        t[2] = new int[][] {new int[4], new int[4]};
        return new Object[] {t, t[2]};
    }

    public static void initScroll(Object[] s) {
        toMatrix(s)[0][0] = 0;
        toMatrix(s)[0][1] = 0;
    }

    public static void setBounds(Object[] s, int[] r) {
        System.arraycopy(r, 0, toMatrix(s)[1], 0, 4);
    }

    public static void getBounds(Object[] s, int[] r) {
        System.arraycopy(toMatrix(s)[1], 0, r, 0, 4);
    }

    /**
     * Measures the rows against the viewport and keeps the target inside the range.
     */
    public static void refreshScroll(Object[] s) {
        int[][] m = rowsOf(contentOf(s));
        int[] st = toMatrix(s)[0];
        int last = m[1].length - 1;
        st[2] = last < 0 ? 0 : m[3][last] + m[1][last];
        st[3] = Math.max(0, st[2] - toMatrix(s)[1][3]);
        st[1] = Math.max(0, Math.min(st[1], st[3] << 13));
    }

    public static int[][] toMatrix(Object[] s) {
        return (int[][]) s[1];
    }

    public static Object[] contentOf(Object[] s) {
        return (Object[]) s[0];
    }

    public static void setLayoutRows(int[][] st) {
        st[0][0] = st[0][1];
    }

    public static void scrollTo(int[][] st, int dPx) {
        st[0][1] = Math.max(0, Math.min(st[0][1] + (dPx << 13), st[0][3] << 13));
    }

    /**
     * Moves the offset towards the target by at most maxStep.
     */
    public static void scrollBy(Object[] s, int maxStep) {
        int[] st = toMatrix(s)[0];
        st[0] += Math.max(-maxStep, Math.min(maxStep, st[1] - st[0]));
    }

    /**
     * 4 when rows lie above the view, 8 when rows lie below it, 0 when everything fits.
     */
    public static int countOf(int[][] st) {
        if (st[0][3] == 0) {
            return 0;
        }
        return (st[0][0] > 0 ? 4 : 0) | (st[0][0] < st[0][3] << 13 ? 8 : 0);
    }

    /**
     * The row drawn at screen y, or -1.
     */
    public static int indexOfRow(Object[] s, int y) {
        int[] view = toMatrix(s)[1];
        if (y < view[1] || y >= view[1] + view[3]) {
            return -1;
        }
        return selectedIndex(rowsOf(contentOf(s)), 1, y - view[1] + (toMatrix(s)[0][0] >> 13));
    }

    /**
     * Scrolls the tapped row to the top of the view.
     */
    public static void removeRow(Object[] t, int row) {
        ((int[][]) t[2])[0][1] = rowsOf(t)[3][row] << 13;
    }

    public static void setRowRect(Object[] s, int[] r, int row) {
        int[][] m = rowsOf(contentOf(s));
        int last = m[0].length - 1;
        setCellRect(s, r, row, 0);
        r[2] = m[2][last] + m[0][last];
    }

    public static void setCellRect(Object[] s, int[] r, int row, int col) {
        int[][] m = rowsOf(contentOf(s));
        int[] origin = (int[]) contentOf(s)[1];
        r[0] = origin[0] + m[2][col];
        r[1] = origin[1] + m[3][row] - (toMatrix(s)[0][0] >> 13);
        r[2] = m[0][col];
        r[3] = m[1][row];
    }

    public static void clipMatrix(int[][] st, int[] r) {
        GameGraphics.clipRect(r[0], r[1], r[2], r[3]);
    }

    public static void flush() {
        GameGraphics.setClip(0, 0, GameGraphics.getScreenWidth(), GameGraphics.getScreenHeight());
    }

    /**
     * Whether a span of size at pos overlaps the clip on the axis.
     */
    public static boolean isVisible(int axis, int pos, int size) {
        int start = axis == 0 ? GameGraphics.getClipX() : GameGraphics.getClipY();
        int length = axis == 0 ? GameGraphics.getClipWidth() : GameGraphics.getClipHeight();
        return size > 0 && pos < start + length && pos + size > start;
    }

    public static void fillArea(int[] r) {
        GameGraphics.fillRect(r[0], r[1], r[2], r[3]);
    }

    /**
     * Draws s in black in rectangle r, offset by dx, dy and placed by the fractions fx, fy (0 left
     * or top, 4096 centred, 8192 right or bottom).
     */
    public static void drawText(int font, String s, int[] r, int dx, int dy, int fx, int fy, int anchor) {
        if (s == null) {
            return;
        }
        int x = r[0] + dx + ((r[2] - GameGraphics.getStringWidth(font, s)) * fx >> 13);
        int y = r[1] + dy + ((r[3] - GameGraphics.getFontHeight(font)) * fy >> 13);
        GameGraphics.setColor(0x000000);
        GameGraphics.drawString(font, s, x, y);
    }

    public static boolean isActionKey(int type) {
        return type == 0 || type == 2;
    }

    /**
     * -1 for '2' (up), 1 for '8' (down), 0 otherwise.
     */
    public static int rowForKey(int code) {
        return code == Canvas.KEY_NUM2 ? -1 : code == Canvas.KEY_NUM8 ? 1 : 0;
    }

    public static void setCounter(int[] counters, int i) {
        counters[i] = 1;
    }

    /**
     * Moves cur towards target by the larger step, landing on target exactly.
     */
    public static int ease(int cur, int target, int minStep, int maxStep) {
        int step = Math.max(minStep, maxStep);
        if (Math.abs(target - cur) <= step) {
            return target;
        }
        return cur < target ? cur + step : cur - step;
    }

    /**
     * A table of keys with width values each: [0] width, [1] count, then key and values per entry.
     */
    public static int[] newTable(int width, int cap) {
        int[] table = new int[2 + cap / width * (width + 1)];
        table[0] = width;
        return table;
    }

    public static void putEntry(int[] t, int key, int[] values) {
        int at = 2 + t[1]++ * (t[0] + 1);
        t[at] = key;
        System.arraycopy(values, 0, t, at + 1, t[0]);
    }

    public static boolean findEntry(int[] t, int key, int[] out) {
        for (int i = 0; i < t[1]; i++) {
            int at = 2 + i * (t[0] + 1);
            if (t[at] == key) {
                System.arraycopy(t, at + 1, out, 0, t[0]);
                return true;
            }
        }
        return false;
    }
}
