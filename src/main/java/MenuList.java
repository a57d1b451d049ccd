import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or page of the dialog: a title and rows of link items (type 0), static text (1), sliders
 * (4) and choices (5); rows never set stay empty and hidden. Keys move the selection and queue an
 * action, {1, link} or {0, command}, which update hands to the caller once.
 *
 * Font data is an Object[] of the platform font [0], its colour [1] and an outline colour or -1
 * [2].
 */
public final class MenuList {
    public static Object[] primary;
    public static Object[] secondary;
    public static Object[] tertiary;
    public static Image arrowImage;
    public static int itemHeight;
    public static int height;

    public int style;
    public int layoutType;
    public boolean bordered;
    public boolean noTitle;
    public boolean languageList;
    public int itemCount;
    public int selectedIndex;
    public int[] itemFlags;
    public int[] itemValues;
    public int[] itemCounts;
    public String[][] itemOptions;
    public int[][] itemDelays;
    public Image[] itemIcons;
    public int[] itemRects;
    public int titleWidth;
    public int layoutWidth;
    public int itemAreaWidth;
    public int contentHeight;
    public int visibleHeight;
    public int layoutHeight;
    public int lineHeight;
    public int rowHeight;

    private int[] itemTypes;
    private String[] itemTexts;
    private int[] itemLinks;
    private String[][] itemLines;
    private int[] itemFrames;
    private int[] itemTimers;
    private String title;
    private Image titleImage;
    private int titleHeight;
    private Object[] titleFont;
    private Object[] itemFont;
    private Object[] selectedFont;
    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;
    private int scroll;
    private int[] pending;

    /**
     * Fills font data from a platform font; the bitmap glyph arguments are not used.
     */
    public static void initFont(Object[] f, Image glyphs, byte[] glyphData, Font font, int color, int outline) throws IOException {
        f[0] = font;
        f[1] = new Integer(color);
        f[2] = new Integer(outline);
    }

    private static boolean outlined(Object[] f) {
        return ((Integer) f[2]).intValue() != -1;
    }

    public static int fontHeight(Object[] f) {
        return ((Font) f[0]).getHeight() + (outlined(f) ? 2 : 0);
    }

    public static int textWidth(Object[] f, String s) {
        if (s == null) {
            return 0;
        }
        return ((Font) f[0]).stringWidth(s) + (outlined(f) ? 2 : 0);
    }

    /**
     * An outline is drawn at the four neighbours first, and the text moves one pixel inward so the
     * outline stays inside the measured box. A null text draws nothing.
     */
    public static void drawText(Object[] f, Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        g.setFont((Font) f[0]);
        if (outlined(f)) {
            x += (anchor & Graphics.LEFT) != 0 ? 1 : (anchor & Graphics.RIGHT) != 0 ? -1 : 0;
            y += (anchor & Graphics.TOP) != 0 ? 1 : (anchor & Graphics.BOTTOM) != 0 ? -1 : 0;
            g.setColor(((Integer) f[2]).intValue());
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(((Integer) f[1]).intValue());
        g.drawString(s, x, y, anchor);
    }

    /**
     * Every row starts empty. A frame other than 0 gives the list a 4-pixel border.
     */
    public void init(int layoutType, int count, int frame) {
        this.layoutType = layoutType;
        itemCount = count;
        bordered = frame != 0;
        style = 0;
        noTitle = true;
        title = null;
        titleImage = null;
        itemFlags = new int[] {-1, -1};
        itemValues = null;
        itemCounts = null;
        itemOptions = null;
        itemDelays = null;
        itemIcons = new Image[count];
        itemRects = new int[count << 2];
        itemTypes = new int[count];
        itemTexts = new String[count];
        itemLinks = new int[count];
        itemLines = new String[count][];
        itemFrames = new int[count];
        itemTimers = new int[count];
        for (int i = 0; i < count; i++) {
            itemTypes[i] = -1;
        }
        selectedIndex = 0;
        scroll = 0;
        pending = null;
    }

    public void setItem(int row, int type, String text, int link) {
        itemTypes[row] = type;
        itemTexts[row] = text;
        itemLinks[row] = link;
    }

    public void setTitle(String text, Image img, int align) {
        title = text;
        titleImage = img;
        noTitle = text == null && img == null;
    }

    /**
     * A null font keeps the shared one.
     */
    public void setFonts(Object[] title, Object[] item, Object[] selected) {
        titleFont = title;
        itemFont = item;
        selectedFont = selected;
    }

    public void setMode(int mode) {
        style = mode;
    }

    private Object[] font(int kind) {
        if (kind == 0) {
            return titleFont != null ? titleFont : primary;
        }
        if (kind == 1) {
            return itemFont != null ? itemFont : secondary;
        }
        return selectedFont != null ? selectedFont : tertiary;
    }

    /**
     * Splits text into lines no wider than width in font f, at spaces where possible.
     */
    static String[] wrap(Object[] f, String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        String rest = text == null ? "" : text;
        while (rest.length() > 0) {
            int end = rest.length();
            while (end > 1 && textWidth(f, rest.substring(0, end)) > width) {
                int space = rest.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            lines.addElement(rest.substring(0, end));
            rest = rest.substring(end).trim();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Measures title and rows for a w by h area. Static text, and every row of a layout-1 list,
     * wraps; other rows take one line of rowHeight. The last argument is not used.
     */
    public void layout(int w, int h, boolean ignored) {
        int border = bordered ? 4 : 0;
        layoutWidth = w - 2 * border;
        itemAreaWidth = layoutWidth - 4;
        if (noTitle) {
            titleWidth = 0;
            titleHeight = 0;
        } else if (titleImage != null) {
            titleWidth = titleImage.getWidth() + 4;
            titleHeight = titleImage.getHeight() + 2;
        } else {
            titleWidth = textWidth(font(0), title) + 4;
            titleHeight = fontHeight(font(0)) + 2;
        }
        lineHeight = Math.max(fontHeight(font(1)), fontHeight(font(2)));
        rowHeight = Math.max(lineHeight, itemHeight) + 1;
        contentHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            int type = itemTypes[i];
            int natural = 0;
            int rowH = 0;
            itemLines[i] = null;
            if (type == 1 || type >= 0 && layoutType == 1) {
                int iconW = itemIcons[i] == null ? 0 : itemIcons[i].getWidth() + 2;
                itemLines[i] = wrap(font(2), itemTexts[i], itemAreaWidth - iconW);
                for (int j = 0; j < itemLines[i].length; j++) {
                    natural = Math.max(natural, textWidth(font(2), itemLines[i][j]));
                }
                natural += iconW;
                rowH = Math.max(itemLines[i].length * (lineHeight + 1), iconW == 0 ? 0 : itemIcons[i].getHeight());
            } else if (type >= 0) {
                natural = textWidth(font(2), itemTexts[i]);
                if (type == 4) {
                    natural += 4 + (itemAreaWidth >> 2);
                } else if (type == 5) {
                    for (int j = 0; j < itemOptions[i].length; j++) {
                        natural = Math.max(natural, textWidth(font(2), itemTexts[i]) + 4 + textWidth(font(2), itemOptions[i][j]));
                    }
                }
                rowH = rowHeight;
            }
            itemRects[i << 2] = 2;
            itemRects[(i << 2) + 1] = contentHeight;
            itemRects[(i << 2) + 2] = natural;
            itemRects[(i << 2) + 3] = rowH;
            contentHeight += rowH;
        }
        visibleHeight = h - 2 * border - titleHeight - 4;
        layoutHeight = titleHeight + 4 + contentHeight;
    }

    /**
     * Full-screen lists leave the soft-key band free at the bottom; popups get exactly the bounds.
     */
    public void setBounds(int x, int y, int w, int h) {
        if (!isPopup()) {
            h -= GameScreen.getLabelHeight();
        }
        boundsX = x;
        boundsY = y;
        boundsWidth = w;
        boundsHeight = h;
        layout(w, h, true);
        setSelection(selectedIndex);
    }

    private boolean isPopup() {
        return style == 4 || style == 5;
    }

    private boolean isSelectable(int row) {
        int type = itemTypes[row];
        return type == 0 || type == 4 || type == 5;
    }

    private boolean hasLink(int row) {
        return row < itemCount && itemTypes[row] == 0 && itemLinks[row] != -1;
    }

    /**
     * An unselectable row passes the selection on to the next selectable one, wrapping.
     */
    public void setSelection(int row) {
        for (int k = 0; k < itemCount; k++) {
            int r = (row + k) % itemCount;
            if (isSelectable(r)) {
                selectedIndex = r;
                break;
            }
        }
        scrollBy(0);
    }

    /**
     * Moves the view by delta pixels, then keeps the selected row inside it.
     */
    private void scrollBy(int delta) {
        scroll += delta;
        if (selectedIndex < itemCount && isSelectable(selectedIndex)) {
            int top = itemRects[(selectedIndex << 2) + 1];
            int bottom = top + itemRects[(selectedIndex << 2) + 3];
            if (bottom > scroll + visibleHeight) {
                scroll = bottom - visibleHeight;
            }
            if (top < scroll) {
                scroll = top;
            }
        }
        scroll = Math.max(0, Math.min(scroll, contentHeight - visibleHeight));
    }

    /**
     * Types 0 press, 1 release, 2 repeat and 3 soft-key command. A command with the confirm
     * priority fires the selected link; any other command is queued as {0, command}.
     */
    public void handleKey(int code, int type) {
        int row = selectedIndex;
        if (type == 3) {
            if (GameScreen.getCachedInt(code) == 0 && hasLink(row)) {
                pending = new int[] {1, itemLinks[row]};
            } else {
                pending = new int[] {0, code};
            }
            return;
        }
        if (type != 0 && type != 2) {
            return;
        }
        int key = GameScreen.mapGameKey(code);
        if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
            int step = key == Canvas.KEY_NUM2 ? itemCount - 1 : 1;
            for (int k = 1; k <= itemCount; k++) {
                int r = (row + k * step) % itemCount;
                if (isSelectable(r)) {
                    if (r != row) {
                        selectedIndex = r;
                        scrollBy(0);
                        return;
                    }
                    break;
                }
            }
            // Without another selectable row the keys scroll the text.
            scrollBy(key == Canvas.KEY_NUM2 ? -lineHeight - 1 : lineHeight + 1);
        } else if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) && row < itemCount && (itemTypes[row] == 4 || itemTypes[row] == 5)) {
            int value = itemValues[row] + (key == Canvas.KEY_NUM4 ? -1 : 1);
            if (itemTypes[row] == 5) {
                value = (value + itemCounts[row]) % itemCounts[row];
            } else {
                value = Math.max(0, Math.min(itemCounts[row] - 1, value));
            }
            if (value != itemValues[row]) {
                itemValues[row] = value;
                if (itemLinks[row] != -1) {
                    pending = new int[] {1, itemLinks[row]};
                }
            }
        } else if (key == Canvas.KEY_NUM5 && type == 0 && hasLink(row)) {
            pending = new int[] {1, itemLinks[row]};
        }
    }

    /**
     * Advances the row animations by ms and returns the queued action, once.
     */
    public int[] update(int ms) {
        if (itemDelays != null) {
            for (int i = 0; i < itemCount; i++) {
                int[] delays = itemDelays[i];
                if (delays != null) {
                    itemTimers[i] += ms;
                    while (itemTimers[i] >= delays[itemFrames[i]]) {
                        itemTimers[i] -= delays[itemFrames[i]];
                        itemFrames[i] = (itemFrames[i] + 1) % delays.length;
                    }
                }
            }
        }
        int[] action = pending;
        pending = null;
        return action;
    }

    /**
     * Makes the list current: clears the queued action and the animations, and puts its two
     * commands on the soft keys.
     */
    public void activate() {
        pending = null;
        for (int i = 0; i < itemCount; i++) {
            itemFrames[i] = 0;
            itemTimers[i] = 0;
        }
        setSelection(selectedIndex);
        GameScreen.resetSoftKeys();
        for (int i = 0; i < 2; i++) {
            if (itemFlags[i] != -1) {
                GameScreen.setSoftKey(itemFlags[i], 0);
            }
        }
    }

    /**
     * The screen y of the first row: below the title, scrolled, and centred when the rows fit.
     */
    private int rowsTop() {
        int top = boundsY + (bordered ? 4 : 0) + titleHeight + 2 - scroll;
        if (contentHeight < visibleHeight) {
            top += visibleHeight - contentHeight >> 1;
        }
        return top;
    }

    /**
     * The row drawn at screen y, or -1.
     */
    public int rowAt(int y) {
        for (int i = 0; i < itemCount; i++) {
            int rowY = rowsTop() + itemRects[(i << 2) + 1];
            if (itemTypes[i] >= 0 && y >= rowY && y < rowY + itemRects[(i << 2) + 3]) {
                return i;
            }
        }
        return -1;
    }

    public void draw(Graphics g) {
        drawAt(g, 0, 0);
    }

    /**
     * Draws the list shifted by dx, dy and leaves the clip on the whole canvas.
     */
    public void drawAt(Graphics g, int dx, int dy) {
        int x = boundsX + dx;
        int y = boundsY + dy;
        if (isPopup()) {
            g.setColor(0xffffff);
            g.fillRect(x, y, boundsWidth, boundsHeight);
        }
        int border = bordered ? 4 : 0;
        if (bordered) {
            g.setColor(0x000000);
            g.drawRect(x + 1, y + 1, boundsWidth - 3, boundsHeight - 3);
        }
        x += border;
        int w = boundsWidth - 2 * border;
        if (titleImage != null) {
            g.drawImage(titleImage, x + (w >> 1), y + border + 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawText(font(0), g, title, x + (w >> 1), y + border + 1, Graphics.TOP | Graphics.HCENTER);
        }
        int top = y + border + titleHeight + 2;
        int start = rowsTop() + dy;
        g.setClip(x, top, w, visibleHeight);
        for (int i = 0; i < itemCount; i++) {
            int type = itemTypes[i];
            int rowY = start + itemRects[(i << 2) + 1];
            int rowH = itemRects[(i << 2) + 3];
            if (type < 0 || rowY + rowH < top || rowY > top + visibleHeight) {
                continue;
            }
            boolean selected = i == selectedIndex && isSelectable(i);
            // An animated row flashes in the selected font on its odd frames.
            boolean lit = selected || itemDelays != null && itemDelays[i] != null && (itemFrames[i] & 1) == 1;
            Object[] f = font(lit ? 2 : 1);
            if (selected) {
                g.setColor(0x7fa8e0);
                g.fillRect(x + 1, rowY, w - 2, rowH - 1);
            }
            int textX = x + 2;
            if (itemIcons[i] != null) {
                g.drawImage(itemIcons[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
                textX += itemIcons[i].getWidth() + 2;
            }
            int textY = rowY + (rowH - fontHeight(f) >> 1);
            if (itemLines[i] != null) {
                for (int j = 0; j < itemLines[i].length; j++) {
                    drawText(f, g, itemLines[i][j], textX, rowY + j * (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
                }
            } else if (type == 0) {
                drawText(f, g, itemTexts[i], x + (w >> 1), textY, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawText(f, g, itemTexts[i], textX, textY, Graphics.TOP | Graphics.LEFT);
                int right = x + w - 3;
                if (type == 4) {
                    int barW = itemAreaWidth >> 2;
                    int barY = rowY + (rowH >> 1) - 3;
                    g.setColor(((Integer) f[1]).intValue());
                    g.drawRect(right - barW, barY, barW, 6);
                    g.fillRect(right - barW, barY, barW * itemValues[i] / Math.max(1, itemCounts[i] - 1), 6);
                } else {
                    drawText(f, g, itemOptions[i][itemValues[i]], right, textY, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        // Frame 0 of the arrow strip marks rows above the view, frame 1 rows below it.
        if (arrowImage != null) {
            int frameH = arrowImage.getHeight() >> 1;
            int arrowX = x + w - arrowImage.getWidth() - 2;
            for (int frame = 0; frame < 2; frame++) {
                if (frame == 0 ? scroll > 0 : scroll < contentHeight - visibleHeight) {
                    int arrowY = frame == 0 ? top : top + visibleHeight - frameH;
                    g.setClip(arrowX, arrowY, arrowImage.getWidth(), frameH);
                    g.drawImage(arrowImage, arrowX, arrowY - frame * frameH, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        }
    }

    /**
     * Drops the images the list holds.
     */
    public void dispose() {
        itemIcons = new Image[itemCount];
        titleImage = null;
        pending = null;
    }
}
