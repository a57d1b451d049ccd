/**
 * Resources read as data.
 */
public final class ResourceText {

    /**
     * Resource id as big-endian ints.
     */
    public static int[] getInts(int id) {
        byte[] data = GameScreen.readResource(id);
        int[] values = new int[data.length >> 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = GameScreen.readInt(data, i << 2);
        }
        return values;
    }
}
