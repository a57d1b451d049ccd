/*
 * Turns text sources into big-endian binary archives. main numbers its inputs from 0 and packs
 * each l<n>.txt through strings and each r<n>.txt through entries, then wraps the entry arrays
 * with archive and writes them out. entries reads one line per entry or id range and hands each
 * kind to png, records or Flow.pack. Flow.pack collects one record per dialog node and lays them
 * out behind a header of offsets. Every binary writer here is a DataOutputStream, so all
 * multi-byte values come out big-endian.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step: packs the readable sources of src/main/res into the resource files that GameScreen
 * reads from the classpath root. Run as {@code java ResourcePacker.java <res dir> <out dir>}.
 *
 * Archives ("r<n>", "l<n>_0") are an int total size, an int entry count, one int start offset per
 * entry and the entry data, all big-endian. Strings are bytes indexing the language's character
 * table, which entry 0 of "l<n>_0" holds after two skipped bytes. Images are plain rectangles.
 */
public class ResourcePacker {

    /**
     * args[0] is the source directory and args[1] the output directory. Numbering stops at the
     * first missing index, so with l0, l1 and l3 present, l3 is never packed.
     */
    public static void main(String[] args) throws IOException {
        File res = new File(args[0]);
        File out = new File(args[1]);
        // The result of mkdirs is ignored; if the directory cannot be made, the first write throws
        // instead.
        out.mkdirs();
        for (int lang = 0; new File(res, "l" + lang + ".txt").exists(); lang++) {
            write(new File(out, "l" + lang + "_0"), archive(strings(new File(res, "l" + lang + ".txt"))));
        }
        for (int file = 0; new File(res, "r" + file + ".txt").exists(); file++) {
            write(new File(out, "r" + file), archive(entries(res, new File(res, "r" + file + ".txt"))));
        }
    }

    /** The non-comment lines of a file, each split on blanks. */
    static List<String[]> lines(File f) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Lines are trimmed before the check, so indented '#' lines count as comments too;
            // fields are split on runs of blanks, so no field can contain one.
            if (line.length() > 0 && !line.startsWith("#")) {
                result.add(line.split("\\s+"));
            }
        }
        return result;
    }

    /** Lines "id text": entry 0 is the character table, every other id its string. */
    static byte[][] strings(File f) throws IOException {
        Map<Integer, String> texts = new HashMap<>();
        int max = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // The line is not trimmed before the '#' check here, so only a '#' in the first column
            // marks a comment; everything after the first space is kept as text, blanks included.
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            // A literal backslash followed by n in the source becomes a newline character.
            texts.put(id, line.substring(space + 1).replace("\\n", "\n"));
            max = Math.max(max, id);
        }
        StringBuilder table = new StringBuilder();
        // Ids missing between 1 and max get empty strings; an id 0 line is read, but entry 0 is
        // always replaced by the table below.
        byte[][] entries = new byte[max + 1][];
        for (int id = 1; id <= max; id++) {
            String text = texts.containsKey(id) ? texts.get(id) : "";
            entries[id] = new byte[text.length()];
            for (int i = 0; i < text.length(); i++) {
                // Characters enter the table in order of first use across ids 1..max. Strings "AB"
                // then "BA" give the table "AB" and entries {0,1} and {1,0}.
                int index = table.indexOf(String.valueOf(text.charAt(i)));
                if (index < 0) {
                    index = table.length();
                    table.append(text.charAt(i));
                }
                // The check runs after the append, so the 257th distinct character raises the
                // error, because a byte index only reaches 255.
                if (index > 255) {
                    throw new IOException(f + ": more than 256 characters");
                }
                entries[id][i] = (byte) index;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Two zero bytes, then writeUTF's two-byte length and the modified UTF-8 table, form entry
        // 0.
        data.writeShort(0);
        data.writeUTF(table.toString());
        entries[0] = bytes.toByteArray();
        return entries;
    }

    /**
     * Lines "count n", then "id[-last] kind args" per entry: png w h rrggbb [dw dh], flow FILE,
     * commands FILE, banners FILE, remap. Unlisted entries stay empty.
     */
    static byte[][] entries(File res, File f) throws IOException {
        List<String[]> lines = lines(f);
        // Only the second field of the first line is read, as the entry count; ids outside
        // 0..count-1 throw ArrayIndexOutOfBoundsException.
        byte[][] entries = new byte[Integer.parseInt(lines.get(0)[1])][];
        for (String[] l : lines.subList(1, lines.size())) {
            String[] range = l[0].split("-");
            int first = Integer.parseInt(range[0]);
            // "3-5" gives ids 3, 4 and 5 with steps 0, 1 and 2; when last is below first, the
            // range yields nothing. A later line for the same id overwrites an earlier one.
            int last = range.length > 1 ? Integer.parseInt(range[1]) : first;
            for (int id = first; id <= last; id++) {
                int step = id - first;
                switch (l[1]) {
                    case "png":
                        // The optional growth is multiplied by the step. "10-12 png 16 8 ff0000 4
                        // 2" gives 16x8 at id 10, 20x10 at id 11 and 24x12 at id 12, and the
                        // colour is parsed as hex.
                        int dw = l.length > 5 ? Integer.parseInt(l[5]) * step : 0;
                        int dh = l.length > 6 ? Integer.parseInt(l[6]) * step : 0;
                        entries[id] = png(Integer.parseInt(l[2]) + dw, Integer.parseInt(l[3]) + dh, Integer.parseInt(l[4], 16));
                        break;
                    case "flow":
                        // The source file is reread and packed again for each id of a range, so
                        // every id gets an identical copy.
                        entries[id] = Flow.pack(lines(new File(res, l[2])));
                        break;
                    case "commands":
                        // "bi5b" writes a byte, an int, five zero bytes and a byte, which is 11
                        // bytes per line from three fields.
                        entries[id] = records(lines(new File(res, l[2])), "bi5b");
                        break;
                    case "banners": {
                        List<String[]> banners = lines(new File(res, l[2]));
                        byte[] body = records(banners, "iiii");
                        entries[id] = new byte[body.length + 1];
                        // A one-byte line count, then 16 bytes per line; counts above 255 keep
                        // only their low 8 bits.
                        entries[id][0] = (byte) banners.size();
                        System.arraycopy(body, 0, entries[id], 1, body.length);
                        break;
                    }
                    case "remap": {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // writeUTF stores a two-byte length of 4 and then the four ASCII bytes, 6
                        // bytes in all.
                        new DataOutputStream(bytes).writeUTF("void");
                        entries[id] = bytes.toByteArray();
                        break;
                    }
                    default:
                        throw new IOException(f + ": unknown kind " + l[1]);
                }
            }
        }
        // Unlisted ids become zero-length, so archive can sum and write every entry without null
        // checks.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == null) {
                entries[i] = new byte[0];
            }
        }
        return entries;
    }

    /** Fixed records, one per line: b a byte, i an int, a digit that many zero bytes. */
    static byte[] records(List<String[]> lines, String shape) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (String[] l : lines) {
            int field = 0;
            for (char c : shape.toCharArray()) {
                if (c == 'b') {
                    data.writeByte(Integer.parseInt(l[field++]));
                } else if (c == 'i') {
                    data.writeInt(Integer.parseInt(l[field++]));
                } else {
                    data.write(new byte[c - '0']);
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A solid w by h rectangle in one colour; TYPE_INT_RGB has no alpha, so bits above the 24
     * colour bits play no part.
     */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static byte[] archive(byte[][] entries) throws IOException {
        // The header is the total and the count (8 bytes) plus 4 bytes per offset, and offsets
        // count from the archive start. Entries of 3 and 0 bytes give offsets 16 and 19 and a
        // total of 19; an empty entry's offset equals the start of the next.
        int offset = 8 + 4 * entries.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int total = offset;
        for (byte[] e : entries) {
            total += e.length;
        }
        data.writeInt(total);
        data.writeInt(entries.length);
        for (byte[] e : entries) {
            data.writeInt(offset);
            offset += e.length;
        }
        for (byte[] e : entries) {
            data.write(e);
        }
        return bytes.toByteArray();
    }

    static void write(File f, byte[] data) throws IOException {
        // The file is truncated and rewritten, and try-with-resources closes it even when the
        // write fails.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /**
     * The dialog flow: a link table, then per node a group and a record offset, then the records.
     * Node ids run menus first, then link nodes, then branches. See flow.txt.
     */
    static class Flow {
        static byte[] pack(List<String[]> lines) throws IOException {
            // head takes lines of any other first word as name and number; menus, linknodes,
            // branches, links, groups and start must all appear, or unboxing a missing value
            // throws NullPointerException.
            Map<String, Integer> head = new HashMap<>();
            Map<Integer, Integer> targets = new HashMap<>();
            Map<Integer, byte[]> records = new LinkedHashMap<>();
            Map<Integer, Integer> groups = new HashMap<>();
            // A menu line opens a pending record, following item lines fill items, and the next
            // non-item line or the end of input closes it.
            ByteArrayOutputStream menu = null;
            int menuNode = -1;
            List<byte[]> items = new ArrayList<>();
            for (String[] l : lines) {
                if (l[0].equals("item")) {
                    items.add(item(l));
                    continue;
                }
                if (menu != null) {
                    records.put(menuNode, menuRecord(menu.toByteArray(), items));
                    menu = null;
                }
                Map<String, String> args = new HashMap<>();
                // Pairs are read from the third field on; a trailing field without a value is
                // dropped.
                for (int i = 2; i + 1 < l.length; i += 2) {
                    args.put(l[i], l[i + 1]);
                }
                switch (l[0]) {
                    case "link":
                        targets.put(Integer.parseInt(l[1]), Integer.parseInt(l[2]));
                        break;
                    case "menu": {
                        menuNode = Integer.parseInt(l[1]);
                        groups.put(menuNode, number(args.get("group"), 255));
                        menu = new ByteArrayOutputStream();
                        DataOutputStream data = new DataOutputStream(menu);
                        // The menu header is type, frame, mode, a four-byte title (default -1),
                        // five zero bytes, align and two key pairs, 17 bytes, the same length as
                        // the menu default below.
                        data.writeByte(number(args.get("type"), 0));
                        data.writeByte(number(args.get("frame"), 0));
                        data.writeByte(number(args.get("mode"), 0));
                        data.writeInt(number(args.get("title"), -1));
                        data.write(new byte[5]);
                        data.writeByte(number(args.get("align"), 0));
                        String[] keys = args.containsKey("keys") ? args.get("keys").split(",") : new String[0];
                        for (int k = 0; k < 2; k++) {
                            // "keys 3:4,5:-" writes 3, 4, 5 and 255; a missing pair writes 255
                            // twice.
                            String[] pair = k < keys.length ? keys[k].split(":") : new String[] {"-", "-"};
                            data.writeByte(number(pair[0], 255));
                            data.writeByte(number(pair[1], 255));
                        }
                        items = new ArrayList<>();
                        break;
                    }
                    case "node": {
                        int node = Integer.parseInt(l[1]);
                        groups.put(node, number(args.get("group"), 255));
                        String[] links = args.containsKey("links") ? args.get("links").split(",") : new String[0];
                        // A link count byte, then one byte per linked id: "links 2,7" gives {2, 2,
                        // 7}.
                        byte[] record = new byte[1 + links.length];
                        record[0] = (byte) links.length;
                        for (int i = 0; i < links.length; i++) {
                            record[i + 1] = (byte) Integer.parseInt(links[i]);
                        }
                        records.put(node, record);
                        break;
                    }
                    case "branch":
                        records.put(Integer.parseInt(l[1]), new byte[] {(byte) Integer.parseInt(l[2]), (byte) Integer.parseInt(l[3])});
                        break;
                    default:
                        head.put(l[0], Integer.parseInt(l[1]));
                }
            }
            if (menu != null) {
                records.put(menuNode, menuRecord(menu.toByteArray(), items));
            }
            int menus = head.get("menus");
            int linkNodes = head.get("linknodes");
            int nodes = menus + linkNodes + head.get("branches");
            int links = head.get("links");
            // Nodes without a record share one default per kind: an empty menu, the link list [0]
            // and a branch with no links.
            byte[][] defaults = {menuRecord(new byte[] {0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1}, new ArrayList<>()), {1, 0}, {-1, -1}};
            // Bytes before the first record: link count and zero, two per link, four count bytes,
            // then per node a group byte and a two-byte offset, then the start byte. For 2 links
            // and 5 nodes that is 2 + 4 + 4 + 15 + 1 = 26.
            int headerSize = 2 + 2 * links + 4 + 3 * nodes + 1;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int[] offsets = new int[nodes];
            int[] defaultOffsets = {-1, -1, -1};
            for (int node = 0; node < nodes; node++) {
                // With 2 menus and 3 link nodes, ids 0-1 are menus, 2-4 link nodes and the rest
                // branches. Records for ids at or beyond the node total are never written.
                int kind = node < menus ? 0 : node < menus + linkNodes ? 1 : 2;
                byte[] record = records.get(node);
                // The first node of a kind without a record writes that kind's default and
                // remembers its offset; each later node of that kind without a record points to
                // the same bytes.
                if (record == null && defaultOffsets[kind] >= 0) {
                    offsets[node] = defaultOffsets[kind];
                    continue;
                }
                // Offsets count from the start of the flow entry and are written as shorts.
                offsets[node] = headerSize + body.size();
                if (record == null) {
                    defaultOffsets[kind] = offsets[node];
                    record = defaults[kind];
                }
                body.write(record);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(links);
            data.writeByte(0);
            for (int i = 0; i < links; i++) {
                // Link slots without a link line get 0xFFFF.
                data.writeShort(targets.containsKey(i) ? targets.get(i) : 0xFFFF);
            }
            data.writeByte(head.get("groups"));
            data.writeByte(menus);
            data.writeByte(linkNodes);
            data.writeByte(head.get("branches"));
            for (int node = 0; node < nodes; node++) {
                data.writeByte(groups.containsKey(node) ? groups.get(node) : 255);
            }
            for (int node = 0; node < nodes; node++) {
                data.writeShort(offsets[node]);
            }
            data.writeByte(head.get("start"));
            data.write(body.toByteArray());
            return bytes.toByteArray();
        }

        static int number(String s, int none) {
            // A missing value or "-" gives the caller's default; anything else must parse as an
            // int.
            return s == null || s.equals("-") ? none : Integer.parseInt(s);
        }

        static byte[] menuRecord(byte[] header, List<byte[]> items) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(int) keeps the low 8 bits, so the item count byte wraps
            // above 255.
            bytes.write(items.size());
            bytes.write(header);
            for (byte[] item : items) {
                bytes.write(item);
            }
            return bytes.toByteArray();
        }

        /**
         * item empty | text LABEL LINK | static LABEL | slider LABEL VALUE MAX LINK |
         * choice LABEL OPT,OPT LINK
         */
        static byte[] item(String[] l) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            switch (l[1]) {
                case "text":
                    data.writeByte(0);
                    data.writeInt(Integer.parseInt(l[2]));
                    data.write(new byte[15]);
                    data.writeByte(number(l[3], 255));
                    break;
                case "choice": {
                    String[] options = l[3].split(",");
                    data.writeByte(1);
                    data.writeInt(Integer.parseInt(l[2]));
                    data.write(new byte[20]);
                    data.writeByte(options.length);
                    for (String option : options) {
                        data.writeInt(Integer.parseInt(option));
                    }
                    data.write(new byte[5 * options.length]);
                    data.writeByte(number(l[4], 255));
                    break;
                }
                case "slider":
                    data.writeByte(2);
                    data.writeInt(Integer.parseInt(l[2]));
                    data.write(new byte[20]);
                    data.writeByte(Integer.parseInt(l[3]));
                    data.writeByte(Integer.parseInt(l[4]));
                    data.writeByte(number(l[5], 255));
                    break;
                case "empty":
                    data.writeByte(3);
                    data.write(new byte[26]);
                    break;
                case "static":
                    data.writeByte(4);
                    data.writeInt(Integer.parseInt(l[2]));
                    data.write(new byte[5]);
                    break;
                default:
                    throw new IOException("unknown item " + l[1]);
            }
            return bytes.toByteArray();
        }
    }
}
