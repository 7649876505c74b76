/*
 * Writes every resource the game reads into the folder named by the first argument: flat-colour
 * PNG images, two empty MIDI sequences, the string table s, the template table a with a tile sheet
 * for each template that some level uses, two level tile sets, layer files l0 to l4, the packed
 * level records c, and the table cfValue. Binary data goes through DataOutputStream, so numbers
 * are big-endian and strings are modified UTF-8 with a two-byte length. stream() and save() share
 * one static buffer, so only one table is built at a time: calling stream() again before save()
 * drops the first table. sheet(), sprite(), pack() and Level build their own arrays and can be
 * used while a table is open.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Writes the game's resources (config, sprite templates, tile sheets, levels, blank images and
 * silent music) into the folder given as the first argument. Run: java tools/MakeResources.java
 * src/main/resources
 */
public class MakeResources {
    /**
     * Output folder, set by main before any writing.
     */
    static File out;
    /**
     * LEVELS is the number of playable levels; MENU is the bit and record index after them, used
     * for the menu's own level.
     */
    static final int MENU = 5, LEVELS = 5;

    public static void main(String[] args) throws Exception {
        // The first argument is required; missing folders are created.
        out = new File(args[0]);
        out.mkdirs();
        images();
        midi("menu_bgm.mid");
        midi("level1.mid");
        config();
        templates();
        levels();
        DataOutputStream d = stream();
        // cfValue holds 90 pairs of shorts: the sine of each whole degree from 0 to 89, scaled by
        // 256 and rounded, then a zero; for 30 degrees this gives 128.
        for (int i = 0; i < 90; i++) {
            d.writeShort((int) Math.round(Math.sin(Math.toRadians(i)) * 256));
            d.writeShort(0);
        }
        save("cfValue", d);
    }

    /**
     * Shared by stream() and save(); replaced on each stream() call.
     */
    static ByteArrayOutputStream buffer;

    static DataOutputStream stream() {
        buffer = new ByteArrayOutputStream();
        return new DataOutputStream(buffer);
    }

    static void save(String name, DataOutputStream d) throws IOException {
        d.flush();
        // Writes whatever the shared buffer holds, so d must be the stream from the latest
        // stream() call.
        write(name, buffer.toByteArray());
    }

    static void write(String name, byte[] bytes) throws IOException {
        // Replaces any file of the same name.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(bytes);
        }
    }

    // ---- images: flat colours, sized as the drawing code slices them
    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so every image comes out fully opaque in one colour.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(out, name + ".png"));
    }

    static void images() throws IOException {
        png("menu_bg", 240, 320, 0x0b3d6b);
        png("lc_0", 240, 320, 0x0d5c7a);
        png("button", 160, 20, 0x5a7d9a);
        png("menu_board_0", 10, 10, 0x8a6a3a);
        png("menu_board_1", 4, 10, 0x8a6a3a);
        png("menu_board_2", 16, 16, 0x2a3f55);
        png("menu_board_3", 40, 20, 0x8a6a3a);
        png("menu_board_4", 60, 100, 0xc9a45c);
        int[] markers = {0, 0x6f6f6f, 0x6f6f6f, 0xe0c040, 0xe0c040, 0xffffff, 0xffffff};
        // Index 0 of markers is never used, because only lc_1 to lc_6 are written here.
        for (int i = 1; i <= 6; i++) {
            png("lc_" + i, 20, 20, markers[i]);
        }
        png("loading_0", 100, 20, 0x3a6f9a);
        png("loading_1", 20, 10, 0x6fc0e0);
        png("loading_2", 240, 320, 0x0b3d6b);
        png("title", 200, 60, 0x1f6f9f);
        png("anykey", 120, 16, 0xe0e0e0);
        png("logo_0", 120, 60, 0x1f4f8f);
        png("logo_1", 120, 60, 0x2f8f4f);
        png("mouse", 12, 12, 0xf0a040);
        png("arrow", 12, 8, 0xf0f0f0);
        png("arrowhead", 8, 8, 0xf0f0f0);
        png("set", 150, 30, 0x9fc0d0);
        png("combo_shuzi", 100, 16, 0xffd040);
        png("x", 12, 12, 0xffd040);
        png("fail", 160, 80, 0x7a1f1f);
        png("word", 540, 24, 0xe0e0e0);
        png("cursor", 20, 4, 0xffffff);
        png("hs_0", 50, 80, 0xc9a45c);
        png("hs_1", 80, 12, 0xf0f0f0);
        png("hs_2", 216, 12, 0xf0f0f0);
        png("percent", 10, 10, 0xf0f0f0);
        png("i_num", 100, 12, 0xf0f0f0);
        png("pause_menu", 64, 80, 0xc9a45c);
    }

    static void midi(String name) throws Exception {
        // A type 0 file takes a single-track sequence, so one empty track is made; with no events
        // the music is silent.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        sequence.createTrack();
        MidiSystem.write(sequence, 0, new File(out, name));
    }

    // ---- config /s
    static String[] rows = new String[199];

    // speed, points, growth, energy, 0, 0, 0, 0, rank, 0, 0, 0, 0, key
    static String fishRow(int type) {
        // Type 8 gives rank 1, speed 1+(9%3) = 1, and the row 1,30,2,15,0,0,0,0,1,0,0,0,0,0. Boss
        // 33 gives 1,500,0,50,…,3,…,1, with key bits 1, 2, 4 and 8 for types 33 to 36.
        int rank = rank(type);
        int speed = boss(type) ? 1 : 1 + (type + rank) % 3;
        return speed + "," + (boss(type) ? 500 : rank * 30) + "," + (boss(type) ? 0 : rank * 2) + "," + (boss(type) ? 50 : 10 + rank * 5)
                + ",0,0,0,0," + rank + ",0,0,0,0," + (type >= 33 ? 1 << (type - 33) : 0);
    }

    static boolean boss(int type) {
        return type >= 33 && type <= 36;
    }

    static int rank(int type) {
        if (boss(type)) {
            return 3;
        }
        // Types 8 to 13 take ranks from this table; others use 1+type%4, so type 14 is rank 3.
        // Bosses are always rank 3.
        int[] ranks = {1, 2, 3, 4, 1, 2};
        return type >= 8 && type < 14 ? ranks[type - 8] : 1 + type % 4;
    }

    static void config() throws IOException {
        // writeUTF cannot write null, so every row starts empty.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = "";
        }
        String[] numbers = {"3", "24", "320", "24", "24", "240", "320", "1", "0,0,0"};
        for (int i = 0; i < numbers.length; i++) {
            rows[6 + i] = numbers[i];
        }
        rows[18] = "" + LEVELS;
        // Rows 19 to 24; PlayTest expects the first level's growth mark at 6 and its clear at 20,
        // matching the first list.
        String[] ranges = {"0,6,14,20", "0,8,20,30", "0,8,20,30", "0,6,14,999", "0,5,10,50", "0,1"};
        for (int i = 0; i < ranges.length; i++) {
            rows[19 + i] = ranges[i];
        }
        // A count of 29 fish rows, rows 47 to 75 for types 8 to 36.
        rows[46] = "29";
        for (int i = 0; i < 29; i++) {
            rows[47 + i] = fishRow(8 + i);
        }
        // Rows 76 to 90 repeat the rows of types 8 to 22.
        for (int i = 0; i < 15; i++) {
            rows[76 + i] = fishRow(8 + i);
        }
        rows[91] = "0,1,2,3,4";
        rows[92] = "1";
        rows[93] = "0,0,0";
        // '|' separates the parts of each text row.
        rows[103] = "HELP|Steer your fish with the arrow keys.|Eat fish smaller than you and keep away from bigger ones.|"
                + "Each fish eaten fills the growth bar: at each mark you grow and can eat bigger fish.|"
                + "Eat quickly one after another for a combo.|The energy bar falls with time and fills as you eat.|"
                + "Fill the growth bar to clear a level.";
        rows[104] = "ABOUT|A fish eats fish and grows.|Five seas: open water, two currents, a boss and a bonus round.";
        rows[105] = "Arrow keys steer your fish.|Eat the fish smaller than you,|flee the bigger ones.|Press fire.";
        rows[106] = "All seas are yours.|You are the biggest fish.";
        String[] loading = {"Open water: fill the growth bar.", "The current carries you to the right.",
                "The current carries you down.", "The boss waits: grow, then eat it.", "Bonus round: eat all you can in time."};
        // One loading line per level, rows 109 to 113.
        for (int i = 0; i < LEVELS; i++) {
            rows[109 + i] = loading[i];
        }
        rows[135] = "Right sends your best score to the world list; left and right switch the lists.";
        rows[136] = "Type your 11-digit mobile number with the digit keys.";
        String[] layout = {"40,260", "90,210", "140,160", "190,110", "120,60"};
        for (int i = 0; i < 5; i++) {
            rows[138 + i] = layout[i];
        }
        for (int i = 0; i < LEVELS; i++) {
            // Rows 143 to 152 give each level the same pair of values.
            rows[143 + 2 * i] = "31";
            rows[144 + 2 * i] = "32";
        }
        rows[195] = "2";
        rows[196] = "3";
        rows[197] = "5";
        rows[198] = "3";
        DataOutputStream d = stream();
        // File s is a row count followed by the rows in index order, so a row's position in the
        // file is its index.
        d.writeShort(rows.length);
        for (String row : rows) {
            d.writeUTF(row);
        }
        save("s", d);
    }

    // ---- tile sheets: flat rectangles, run-length coded with 3-bit palette indices
    static byte[] sheet(int[][] parts, int[] palette) throws IOException {
        // Codes each part as runs of one colour: a byte holds the run length minus one in its top
        // 5 bits and the palette index in its low 3 bits, so a run is at most 32 pixels. A 24x24
        // part makes 18 runs of 32, so its length is 18 bytes.
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        List<Integer> lengths = new ArrayList<>();
        for (int[] part : parts) {
            int count = part[0] * part[1];
            int start = pixels.size();
            while (count > 0) {
                int run = Math.min(32, count);
                pixels.write((run - 1) << 3 | part[2]);
                count -= run;
            }
            lengths.add(pixels.size() - start);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Header in the order that PlayTest labels: a fixed int, 3 bits per colour index, pixel
        // byte count, one palette, 8 colours.
        d.writeInt(0x80000);
        d.writeByte(3);
        d.writeInt(pixels.size());
        d.writeByte(1);
        d.writeByte(8);
        for (int i = 0; i < 8; i++) {
            // Palette entries beyond the given array are written as 0.
            d.writeShort(i < palette.length ? palette[i] : 0);
        }
        d.write(pixels.toByteArray());
        // Part count, then each part's width and height as bytes, then each part's run-byte length
        // as a byte. Values above 255 would wrap, which caps a part at 255 runs, or 8160 pixels.
        d.writeShort(parts.length);
        for (int[] part : parts) {
            d.writeByte(part[0]);
            d.writeByte(part[1]);
        }
        for (int length : lengths) {
            d.writeByte(length);
        }
        return bytes.toByteArray();
    }

    /**
     * A sprite stream: parts {w, h, colour}, frames {part, dx, dy}... (empty for none), groups
     * {loop, frame, ticks, ...}, boxes {l, t, r, b}.
     */
    static byte[] sprite(int[][] parts, int[][] frames, int[][] groups, int[][] boxes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Every template starts with the same zero int and short.
        d.writeInt(0);
        d.writeShort(0);
        d.writeShort(parts.length);
        for (int[] part : parts) {
            // Only width and height are written; the third value of a part is its colour index,
            // used by sheet().
            d.writeShort(part[0]);
            d.writeShort(part[1]);
        }
        d.writeShort(frames.length);
        int entries = 0;
        for (int[] frame : frames) {
            entries += frame.length / 3;
        }
        // Total entries over all frames, written before any frame; each entry is three ints in the
        // frame array.
        d.writeShort(entries);
        for (int[] frame : frames) {
            d.writeByte(0);
            d.writeByte(frame.length / 3);
            for (int i = 0; i < frame.length; i += 3) {
                // The part index is split into its low 8 bits and the next 6 bits, so it can be up
                // to 16383.
                d.writeByte(frame[i] & 0xff);
                d.writeByte(frame[i] >> 8 & 0x3f);
                // Offsets go out as single bytes, so -8 is stored as 0xF8.
                d.writeByte(frame[i + 1]);
                d.writeByte(frame[i + 2]);
            }
        }
        d.writeShort(groups.length);
        for (int[] group : groups) {
            // The pairs after the loop flag are (frame, ticks), and the loop flag is written after
            // them; {1, 0, 3, 1, 3} becomes 2, 0, 3, 1, 3, 1.
            d.writeByte((group.length - 1) / 2);
            for (int i = 1; i < group.length; i++) {
                d.writeByte(group[i]);
            }
            d.writeByte(group[0]);
        }
        // Writes the box count minus one, then four shorts for each box.
        d.writeByte(boxes.length - 1);
        for (int[] box : boxes) {
            for (int v : box) {
                d.writeShort(v);
            }
        }
        return bytes.toByteArray();
    }

    static int[] centred(int part, int w, int h, int dy) {
        // Places a part so that its centre sits on the origin, moved down by dy; centred(0, 16,
        // 10, 1) gives {0, -8, -4}.
        return new int[] {part, -w / 2, -h / 2 + dy};
    }

    /**
     * File names of the 52 templates, indexed by type; the leading slash is dropped when a sheet
     * is written.
     */
    static final String[] PATHS = {"/player", "/bj1", "/m_bj1", "/bj4", "/m_bj4", "/bj5", "/m_bj5", "/sunshine", "/e1", "/e2",
            "/e3", "/e4", "/e5", "/e6", "/e7", "/e8", "/e9", "/e14", "/e11", "/e12", "/e13", "/e14", "/e15", "/e1", "/e4", "/e5",
            "/e6", "/e15", "/e12", "/e9", "/e13", "/e13", "/e8", "/boss1", "/boss2", "/boss3", "/boss4", "/oyster", "/sa", "/hk",
            "/hint", "/effect", "/item", "/item1", "/item2", "/item3", "/item4", "/item5", "/if", "/boss3_1", "/boss3_2", "/menu"};

    static void templates() throws IOException {
        // all is 0b11111, one bit for each level; bit MENU stands for the menu's level.
        long all = (1L << LEVELS) - 1;
        long[] masks = new long[52];
        masks[0] = all;
        // Each bit matches the levels whose actor records in levels() use the type. For example, 9
        // becomes 0b01111 | 32 = 47, for levels 0 to 3 and the menu, and 13 becomes level 4 only.
        masks[8] = all | 1L << MENU;
        masks[9] = 0b01111L | 1L << MENU;
        masks[10] = 0b00111L | 1L << MENU;
        masks[11] = 0b00001L | 1L << MENU;
        masks[12] = 0b10110L | 1L << MENU;
        masks[13] = 0b10000L;
        masks[33] = 0b01000L;
        masks[38] = all;
        masks[40] = all;
        masks[41] = all;
        masks[48] = all;
        masks[51] = all | 1L << MENU;
        int[] colours = {0, 0xFF80, 0xFFE0, 0xF8C4, 0xFC48, 0xFF6B, 0xF4E8, 0xFA4F};
        DataOutputStream d = stream();
        // Table a holds 52 entries of a zero byte and an 8-byte mask, then 52 length-prefixed
        // template streams in type order.
        d.writeShort(52);
        for (int i = 0; i < 52; i++) {
            d.writeByte(0);
            d.writeLong(masks[i]);
        }
        for (int type = 0; type < 52; type++) {
            // Cycles the colour index from 1 to 7 by type.
            int colour = 1 + type % 7;
            int[][] parts;
            int[][] frames;
            int[][] groups = {{1, 0, 1}};
            int[][] boxes = {{0, 0, 0, 0}};
            if (type == 0) {
                // Four sizes, each with a part, two frames one pixel apart that alternate every 3
                // ticks, and a box the size of the part.
                int[][] sizes = {{16, 10}, {22, 14}, {30, 18}, {38, 24}};
                parts = new int[4][];
                frames = new int[8][];
                groups = new int[4][];
                boxes = new int[4][];
                for (int s = 0; s < 4; s++) {
                    int w = sizes[s][0], h = sizes[s][1];
                    parts[s] = new int[] {w, h, 1};
                    frames[2 * s] = centred(s, w, h, 0);
                    frames[2 * s + 1] = centred(s, w, h, 1);
                    groups[s] = new int[] {1, 2 * s, 3, 2 * s + 1, 3};
                    boxes[s] = new int[] {-w / 2, -h / 2, w / 2, h / 2};
                }
            } else if (type >= 8 && type <= 36) {
                int[][] sizes = {{0, 0}, {12, 8}, {20, 12}, {30, 18}, {44, 26}};
                // Fish sizes come from rank: rank 1 is 12x8 and rank 4 is 44x26; bosses are 56x34.
                int w = boss(type) ? 56 : sizes[rank(type)][0];
                int h = boss(type) ? 34 : sizes[rank(type)][1];
                parts = new int[][] {{w, h, colour}};
                frames = new int[][] {centred(0, w, h, 0), centred(0, w, h, 1)};
                groups = new int[][] {{1, 0, 3, 1, 3}};
                boxes = new int[][] {{-w / 2, -h / 2, w / 2, h / 2}};
            } else if (type == 41) {
                // Four squares growing by 4 pixels, with six groups showing only the first frame
                // and a seventh that steps through all four and has loop flag 0.
                parts = new int[][] {{8, 8, 2}, {12, 12, 2}, {16, 16, 2}, {20, 20, 2}};
                frames = new int[4][];
                for (int f = 0; f < 4; f++) {
                    frames[f] = centred(f, 8 + 4 * f, 8 + 4 * f, 0);
                }
                groups = new int[7][];
                for (int g = 0; g < 6; g++) {
                    groups[g] = new int[] {1, 0, 2};
                }
                groups[6] = new int[] {0, 0, 2, 1, 2, 2, 2, 3, 2};
            } else if (type == 48) {
                parts = new int[][] {{8, 8, 4}, {24, 10, 6}, {10, 10, 2}, {80, 8, 7}, {44, 8, 7}, {4, 8, 2}, {40, 12, 6}, {80, 8, 7},
                        {6, 10, 2}};
                frames = new int[20][];
                // Frames 5 to 14 are left empty; the others each show one part at the origin.
                int[] partOf = {0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, 6, 6, 7, 8};
                for (int f = 0; f < 20; f++) {
                    frames[f] = partOf[f] < 0 ? new int[0] : new int[] {partOf[f], 0, 0};
                }
            } else if (type == 51) {
                parts = new int[][] {{64, 16, 6}, {64, 16, 2}, {14, 12, 4}};
                frames = new int[26][];
                for (int f = 0; f < 26; f++) {
                    // Frames 0 to 19 alternate parts 0 and 1, and frames 20 to 25 show part 2 at x
                    // offsets -1, 0 and 1 in turn.
                    frames[f] = f < 20 ? new int[] {f % 2, 0, 0} : new int[] {2, (f - 20) % 3 - 1, 0};
                }
            } else {
                parts = new int[][] {{16, 16, colour}};
                frames = new int[][] {centred(0, 16, 16, 0)};
            }
            byte[] stream = sprite(parts, frames, groups, boxes);
            d.writeShort(stream.length);
            d.write(stream);
            // Only types that some level or the menu uses get a sheet. Part colours serve as
            // palette indices, and entry 7 of the shared palette is replaced for every sheet.
            if (masks[type] != 0) {
                int[] palette = colours.clone();
                palette[7] = 0xF333;
                write(PATHS[type].substring(1), sheet(parts, palette));
            }
        }
        save("a", d);
        // the level tile sets: water in two shades, and a rock
        write("b3_1", sheet(new int[][] {{24, 24, 1}, {24, 24, 2}}, new int[] {0, 0xF136, 0xF147}));
        write("b3_2", sheet(new int[][] {{24, 24, 1}}, new int[] {0, 0xF763}));
    }

    // ---- levels: /l tile layers and /c actor records and zone scripts
    static byte[] pack(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        // Entry count, then each entry's end offset as a running int total, then the entries;
        // entries of 10 and 6 bytes give offsets 10 and 16.
        table.writeShort(entries.size());
        int end = 0;
        for (byte[] entry : entries) {
            end += entry.length;
            table.writeInt(end);
        }
        for (byte[] entry : entries) {
            table.write(entry);
        }
        return bytes.toByteArray();
    }

    static byte[] layers(int w, int h) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // One leading zero byte, then two layers, each a width, a height, a zero short and one
        // byte per cell in rows.
        d.writeByte(0);
        for (int layer = 0; layer < 2; layer++) {
            d.writeShort(w);
            d.writeShort(h);
            d.writeShort(0);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Layer 0 alternates tiles 0 and 1 in a checkerboard; layer 1 is 127
                    // everywhere except every third cell of the bottom row, which is 0.
                    d.writeByte(layer == 0 ? (x + y) % 2 : y == h - 1 && x % 3 == 0 ? 0 : 127);
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Collects one level's actor records, their count and its zone script blobs until bytes()
     * joins them.
     */
    static class Level {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(records);
        int count;
        List<byte[]> zones = new ArrayList<>();

        int actor(int type, int flags, int x, int y, boolean right, int margin) throws IOException {
            d.writeShort(16);
            d.writeByte(type);
            d.writeByte(0);
            d.writeInt(flags);
            d.writeShort(x);
            d.writeShort(y);
            d.writeByte(right ? 1 : 0);
            d.writeByte(0);
            // A negative margin writes an all-zero rectangle; otherwise a square of margin around
            // the spot, so a fish at 270,240 gets 230,200,310,280.
            int[] rect = margin < 0 ? new int[4] : new int[] {x - margin, y - margin, x + margin, y + margin};
            for (int v : rect) {
                d.writeShort(v);
            }
            // Returns the record's index, which zone scripts use as member ids.
            return count++;
        }

        int fish(int type, int x, int y, boolean right) throws IOException {
            return actor(type, 0, x, y, right, 40);
        }

        /** A zone script: its members, and for each its keyframes {step, x, y, flags}... */
        void zone(int steps, int[] members, int[][][] keys) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream z = new DataOutputStream(bytes);
            z.writeShort(steps);
            z.writeByte(members.length);
            for (int m = 0; m < members.length; m++) {
                z.writeShort(members[m]);
                z.writeByte(keys[m].length);
                for (int[] key : keys[m]) {
                    // Each keyframe is a step byte, two zero bytes, x and y shorts and a flag
                    // byte.
                    z.writeByte(key[0]);
                    z.writeByte(0);
                    z.writeByte(0);
                    z.writeShort(key[1]);
                    z.writeShort(key[2]);
                    z.writeByte(key[3]);
                }
            }
            zones.add(bytes.toByteArray());
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record count first, then the records, then the zone count as one byte and the zone
            // blobs.
            out.writeShort(count);
            out.write(records.toByteArray());
            out.writeByte(zones.size());
            for (byte[] zone : zones) {
                out.write(zone);
            }
            return bytes.toByteArray();
        }
    }

    static void levels() throws IOException {
        List<byte[]> data = new ArrayList<>();
        // Layer sizes in cells for levels 0 to 4; the menu's level gets no layer file.
        int[][] sizes = {{20, 20}, {20, 14}, {10, 20}, {15, 15}, {10, 14}};
        for (int i = 0; i < LEVELS; i++) {
            List<byte[]> one = new ArrayList<>();
            one.add(layers(sizes[i][0], sizes[i][1]));
            write("l" + i, pack(one));
        }
        // 0: open water, with a scripted big fish passing by
        Level level = new Level();
        // Every level starts with the player, type 0, with flag 0x10 and no rectangle.
        level.actor(0, 0x10, 240, 240, true, -1);
        // A rank 1 fish 30 pixels right of the player, facing it; PlayTest expects it to be the
        // first fish eaten.
        level.fish(8, 270, 240, false);
        int[][] spots = {{80, 80}, {200, 60}, {380, 100}, {60, 300}, {420, 420}, {150, 400}, {300, 350}, {430, 250}, {100, 180}};
        for (int i = 0; i < spots.length; i++) {
            level.fish(8, spots[i][0], spots[i][1], i % 2 == 0);
        }
        int[][] middle = {{120, 120}, {360, 60}, {60, 420}, {400, 330}, {250, 440}};
        for (int i = 0; i < middle.length; i++) {
            level.fish(9, middle[i][0], middle[i][1], i % 2 == 1);
        }
        level.fish(10, 420, 160, false);
        level.fish(10, 80, 380, true);
        level.fish(10, 300, 460, false);
        level.fish(11, 440, 40, false);
        // Index 20 (player 0, fish 1 to 19) at x 400, to the right of the player; PlayTest holds
        // RIGHT to reach it.
        int trigger = level.actor(40, 0, 400, 240, false, 20);
        // Index 21 with flag 0x400, the zone's second member.
        int big = level.actor(11, 0x400, 0, 0, true, -1);
        // 32 steps: the trigger keeps one key at its spot, while the big fish moves from 120,150
        // at step 0 to 420,180 at step 30.
        level.zone(32, new int[] {trigger, big}, new int[][][] {{{0, 400, 240, 0}}, {{0, 120, 150, 1}, {30, 420, 180, 5}}});
        data.add(level.bytes());
        // 1 and 2: the currents, to the right and downwards
        for (int axis = 0; axis < 2; axis++) {
            level = new Level();
            level.actor(0, 0x10, axis == 0 ? 60 : 120, axis == 0 ? 168 : 100, true, -1);
            int[] types = {8, 12, 9, 8, 10, 12};
            for (int i = 0; i < 24; i++) {
                // Fish are spaced 150 apart along the current starting at 300, and across it
                // folded by the modulo; fish 1 on the right-flowing level sits at 340,137.
                int along = 300 + 150 * i;
                int across = axis == 0 ? 40 + (i * 97) % 260 : 30 + (i * 67) % 180;
                // Facing right only on the downward level, for even fish.
                level.fish(types[i % types.length], axis == 0 ? along : across, axis == 0 ? across : along, axis == 1 && i % 2 == 0);
            }
            data.add(level.bytes());
        }
        // 3: the boss
        level = new Level();
        level.actor(0, 0x10, 60, 180, true, -1);
        // The boss, type 33, also flagged 0x10.
        level.actor(33, 0x10, 300, 180, false, -1);
        int[][] small = {{120, 60}, {200, 300}, {320, 80}, {60, 320}, {160, 200}, {280, 240}, {100, 120}, {240, 40}};
        for (int i = 0; i < small.length; i++) {
            level.fish(8, small[i][0], small[i][1], i % 2 == 0);
        }
        int[][] mid = {{300, 320}, {60, 60}, {200, 120}, {320, 200}};
        for (int i = 0; i < mid.length; i++) {
            level.fish(9, mid[i][0], mid[i][1], i % 2 == 1);
        }
        data.add(level.bytes());
        // 4: the bonus round, ended by its zone script
        level = new Level();
        level.actor(0, 0x10, 120, 168, true, -1);
        int[] bonus = {8, 12};
        for (int i = 0; i < 12; i++) {
            // Twelve fish in rows 22 apart, alternating types 8 and 12.
            level.actor(bonus[i % bonus.length], 0x10, 20 + (i * 53) % 200, 40 + i * 22, i % 2 == 0, -1);
        }
        int parade = level.actor(13, 0x400, 0, 0, true, -1);
        // The parade fish crosses from -20 to 260 at y 160 over steps 0 to 20 of 24.
        level.zone(24, new int[] {parade}, new int[][][] {{{0, -20, 160, 1}, {20, 260, 160, 5}}});
        data.add(level.bytes());
        // 5: the menu's fish
        level = new Level();
        // Each row is x, y, type.
        int[][] menu = {{30, 40, 8}, {200, 90, 9}, {60, 150, 10}, {180, 215, 11}, {20, 265, 12}, {140, 305, 8}};
        for (int i = 0; i < menu.length; i++) {
            level.actor(menu[i][2], 0x10, menu[i][0], menu[i][1], i % 2 == 0, -1);
        }
        data.add(level.bytes());
        // c holds six level blobs: levels 0 to 4, then the menu at index MENU.
        write("c", pack(data));
    }
}
