/*
 * Keeps 12 time records, 12 score records and a record count, and stores them through GameMenu as
 * 25 ints written by DataOutputStream in that order. load resets everything to defaults before
 * reading, so absent storage leaves the defaults in place. IO errors are caught and ignored. The
 * class also shows a text banner: prepareBanner sets its text and bounds, tick counts up, and
 * drawBanner centres the text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveData {
    public static int[] timeRecords;
    public static int[] scoreRecords;
    public static int recordCount;
    /**
     * Copied into timeRecords by resetRecords.
     */
    static int[] defaults = new int[]{13000, 48000, 135000, 30000, 58000, 175000, 275, 30000, 260, 35000, 250, 245};
    public static int elapsedTicks;
    private static int[] bounds = new int[4];
    private static Object[] textBox = GameMenu.createTextBox();

    public static void resetRecords() {
        timeRecords = new int[12];
        scoreRecords = new int[12];
        recordCount = 0;
        GameMenu.arrayCopy(defaults, 0, timeRecords, 0, 12);
        // Every score starts at -1.
        GameMenu.fill(scoreRecords, 0, 12, -1);
    }

    public static void load() {
        try {
            resetRecords();
            byte[] data;
            // With no stored data the defaults stay. If reading fails partway, records already
            // read are kept and the rest keep their defaults.
            if ((data = GameMenu.readStorage()) != null) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < 12; i++) {
                    timeRecords[i] = stream.readInt();
                }

                for (int i = 0; i < 12; i++) {
                    scoreRecords[i] = stream.readInt();
                }

                recordCount = stream.readInt();
                stream.close();
                GameMenu.closeRead(data);
            }
        } catch (IOException ex) {
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            for (int i = 0; i < 12; i++) {
                out.writeInt(timeRecords[i]);
            }

            for (int i = 0; i < 12; i++) {
                out.writeInt(scoreRecords[i]);
            }

            out.writeInt(recordCount);
            out.close();
            GameMenu.writeStorage(stream.toByteArray());
        } catch (IOException ex) {
        }
    }

    public static void prepareBanner() {
        elapsedTicks = 0;
        GameMenu.setFontSize(textBox, 2);
        GameMenu.clearTextBox(textBox);
        GameMenu.getBuffer(textBox).append(GameScreen.getString(59));
        GameMenu.loadBounds(bounds);
        GameMenu.setWidth(textBox, bounds[2]);
    }

    public static void tick() {
        // Each call adds 100, so the 30th call reaches 3000 and stays, and the 31st reaches 3100
        // and pops the state.
        if ((elapsedTicks += 100) > 3000) {
            GameScreen.popState();
        }
    }

    public static void drawBanner() {
        GameGraphics.setColor(6870776);
        GameMenu.fillBackground();
        // The text is centred: x is the left bound plus half the space left over from the text
        // width.
        GameMenu.drawText(textBox, bounds[0] + (bounds[2] - GameMenu.getTextWidth(textBox) >> 1), bounds[1] + (bounds[3] - GameMenu.getTextHeight(textBox) >> 1), 0, 4096);
    }
}
