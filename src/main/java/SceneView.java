import javax.microedition.lcdui.Image;

/**
 * The banner pages of the more-games scene: one page per banner that has a link, flipped with the
 * arrows, plus the error page and the no-link page. GameScreen.handleEvent runs them.
 */
public final class SceneView {
    public static int[][] bannerData;
    public static String[] links = new String[0];
    public static MenuList[] pages;
    public static MenuList errorPage;
    public static MenuList noLinkPage;
    public static MenuList currentPage;
    public static int pageIndex;
    public static int shownIndex;
    public static int returnIndex;
    public static int pageCount;
    public static int elapsed;
    public static int confirmAction;
    public static String currentLink;
    public static Image leftArrow;
    public static Image rightArrow;

    /**
     * Banner i has a title string, a text string and an image id (-1 none); the reserved column
     * is not used. Banners whose link is null are dropped together with their link.
     */
    public static void setup(int[] titleIds, int[] textIds, int[] imageIds, int[] reserved, String[] bannerLinks, int confirm, int back) {
        int count = Math.min(titleIds.length, bannerLinks.length);
        pageCount = 0;
        for (int i = 0; i < count; i++) {
            if (bannerLinks[i] != null) {
                pageCount++;
            }
        }
        leftArrow = arrow(true);
        rightArrow = arrow(false);
        int width = GameScreen.getScreenWidth();
        if (pageCount > 1) {
            width -= 2 * (rightArrow.getWidth() + 5);
        }
        links = new String[pageCount];
        pages = new MenuList[pageCount];
        int page = 0;
        for (int i = 0; i < count; i++) {
            if (bannerLinks[i] != null) {
                links[page] = bannerLinks[i];
                pages[page] = page(titleIds[i], 0, textIds[i], confirm, confirm, back, width);
                if (imageIds[i] != -1) {
                    pages[page].itemIcons[0] = GameScreen.loadImage(imageIds[i]);
                    pages[page].setBounds(0, 0, width, GameScreen.getScreenHeight());
                }
                page++;
            }
        }
        errorPage = page(-1, 1, 19, -1, -1, back, GameScreen.getScreenWidth());
        noLinkPage = page(-1, 1, 20, -1, -1, back, GameScreen.getScreenWidth());
        confirmAction = confirm;
        elapsed = 0;
        pageIndex = 0;
        shownIndex = 0;
        currentPage = null;
    }

    private static MenuList page(int titleId, int type, int textId, int link, int leftCommand, int rightCommand, int width) {
        MenuList page = new MenuList();
        page.init(1, 1, 0);
        page.setTitle(GameScreen.getString(titleId), null, 0);
        page.setItem(0, type, GameScreen.getString(textId), link);
        page.itemFlags[0] = leftCommand;
        page.itemFlags[1] = rightCommand;
        page.setBounds(0, 0, width, GameScreen.getScreenHeight());
        return page;
    }

    /**
     * A small filled triangle pointing left or right.
     */
    private static Image arrow(boolean left) {
        int size = 9;
        int[] argb = new int[size * size];
        for (int y = 0; y < size; y++) {
            int reach = size - 1 - Math.abs(y - (size >> 1)) * 2;
            for (int x = 0; x <= reach; x++) {
                argb[y * size + (left ? size - 1 - x : x)] = 0xff202020;
            }
        }
        return Image.createRGBImage(argb, size, size, true);
    }
}
