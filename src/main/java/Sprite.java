import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A sprite holds frames made of 4-byte entries: a part index, a transform and a signed x and y
 * offset.
 */
final public class Sprite
{
    public static int[] sharedTable;
    public static long[] sharedLongs;
    public short[] boxes;
    public short[] coords;
    public byte[] entries;
    public short[] frameStart;
    public byte[] frameSizes;
    public short[] extraCoords;
    public byte[][] spriteData;
    public byte[] groupParams;
    public byte[] groupLengths;
    public boolean compact;
    public TileSheet tileSet;
    public Image image;
    public int headerValue;

    /**
     * Draws frame n2 at (n3, n4) with palette n. Flags b and b2 mirror the frame horizontally and
     * vertically, flipping each part's offset and transform.
     */
    public final void drawSprite(final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2) {
        final byte[] entries = this.entries;
        final int n5 = this.frameStart[n2] << 2;
        for (int n6 = n5 + (this.frameSizes[n2] << 2), i = n5; i < n6; i += 4) {
            // Top two bits of the second byte hold the mirror transform
            int n16 = (entries[i + 1] & 0xFF) >> 6;
            int n9;
            int n10;
            int n11;
            int n12;
            int n13;
            if (this.compact) {
                final int n8;
                // In compact form the part index is 14 bits across two bytes. For example bytes
                // 0x05 and 0x41 give transform 1 and part 261, whose width and height sit at
                // coords 522 and 523.
                n9 = (n8 = (entries[i] & 0xFF) + ((entries[i + 1] & 0x3F) << 8) << 1);
                n10 = 0;
                n11 = 0;
                n12 = this.coords[n8];
                n13 = this.coords[n8 + 1];
            }
            else {
                n9 = (entries[i] & 0xFF) << 2;
                n10 = this.coords[n9];
                n11 = this.coords[n9 + 1];
                n12 = this.coords[n9 + 2];
                n13 = this.coords[n9 + 3];
            }
            int n14;
            if (b) {
                n14 = n3 - entries[i + 2];
                // Bit 2 of the transform is a horizontal mirror, so a mirrored frame toggles it.
                n16 ^= 0x2;
            }
            else {
                n14 = n3 + entries[i + 2];
            }
            int index;
            if (b2) {
                index = n4 - entries[i + 3];
                // Bit 1 is the vertical flip (mirror plus 180-degree rotation).
                n16 ^= 0x1;
            }
            else {
                index = n4 + entries[i + 3];
            }
            if ((n16 & 0x2) != 0x0) {
                // A flipped part is anchored at its opposite edge, so the size is subtracted to
                // keep the same footprint.
                n14 -= n12;
            }
            if ((n16 & 0x1) != 0x0) {
                index -= n13;
            }

            final int n18 = n14;
            final int n19 = index;
            int n21 = n18 + n12;
            int n23 = index + n13;
            // The clip is capped to the 240x320 screen.
            if (n21 > 240) {
                n21 = 240;
            }
            if (n23 > 320) {
                n23 = 320;
            }
            int selectedItem = GameCanvas.selectedItem;
            if (GameCanvas.drawingHud) {
                selectedItem = 0;
            }
            // Parts ending at or above the selectedItem line are skipped unless the HUD is being
            // drawn.
            if (n21 <= 0 || n23 <= selectedItem) {
                continue;
            }
            if (n21 - n18 <= 0 || n23 - n19 <= 0) {
                continue;
            }
            GameCanvas.screen.setClip(n18, n19, n21 - n18, n23 - n19);
            if (this.tileSet == null) {
                try {
                    GameCanvas.screen.drawRegion(this.image, n10, n11, n12, n13, n16, n14, index, 20);
                } catch (Exception ex) {
                }
            } else {
                this.tileSet.setPalette(n);
                if (this.compact) {
                    // The tile index is the coords offset divided back by the number of values per
                    // part.
                    this.tileSet.drawTile(GameCanvas.screen, n9 >> 1, n14, index, n16);
                } else {
                    this.tileSet.drawTile(GameCanvas.screen, n9 >> 2, n14, index, n16);
                }
            }
            GameCanvas.screen.setClip(0, 0, 240, 320);
        }
    }

    /**
     * The stream layout is: header, part sizes, frames with their entries and optional extra
     * coordinates, groups, then boxes. Reads must stay in this order.
     */
    public final void load(final DataInputStream dataInputStream) throws Exception {
        this.headerValue = GameCanvas.readIntStream(dataInputStream);
        GameCanvas.readUnsignedShortStream(dataInputStream);
        final int n4 = GameCanvas.readUnsignedShortStream(dataInputStream);
        this.coords = new short[n4 * 2];
        // Compact is forced, so coords holds only a width and height pair for each part.
        this.compact = true;
        final int n2 = this.compact ? 2 : 4;
        for (int n3 = 0; n3 < n4; ++n3) {
            for (int i = 0; i < n2; ++i) {
                this.coords[n3 * n2 + i] = GameCanvas.readShortStream(dataInputStream);
            }
        }
        final int n5 = GameCanvas.readUnsignedShortStream(dataInputStream);
        this.extraCoords = new short[n5 * 8];
        this.frameSizes = new byte[n5];
        this.frameStart = new short[n5];
        short n6 = 0;
        this.entries = new byte[GameCanvas.readUnsignedShortStream(dataInputStream) << 2];
        for (int n7 = 0; n7 < n5; ++n7) {
            final byte unsignedByte = GameCanvas.readUnsignedByte(dataInputStream);
            final byte unsignedByte2 = GameCanvas.readUnsignedByte(dataInputStream);
            this.frameSizes[n7] = unsignedByte2;
            this.frameStart[n7] = n6;
            int n8 = n6 << 2;
            // frameStart counts entries, not bytes, and each entry is multiplied by 4 when used.
            n6 += (short)unsignedByte2;
            int n9 = unsignedByte2 << 2;
            while (--n9 >= 0) {
                this.entries[n8++] = GameCanvas.readByteStream(dataInputStream);
            }
            // Flag 0x80 carries the first four extra values of the frame, and flag 0x40 carries
            // the last four. Values that are absent stay 0.
            if ((unsignedByte & 0x80) != 0x0) {
                this.extraCoords[n7 * 8] = (short)GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[n7 * 8 + 1] = (short)GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[n7 * 8 + 2] = (short)GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[n7 * 8 + 3] = (short)GameCanvas.readByteStream(dataInputStream);
            }
            if ((unsignedByte & 0x40) != 0x0) {
                this.extraCoords[n7 * 8 + 4] = (short)GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[n7 * 8 + 5] = (short)GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[n7 * 8 + 6] = (short)GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[n7 * 8 + 7] = (short)GameCanvas.readByteStream(dataInputStream);
            }
        }
        final int groupCount = GameCanvas.readUnsignedShortStream(dataInputStream);
        this.groupLengths = new byte[groupCount];
        this.spriteData = new byte[groupCount][];
        this.groupParams = new byte[groupCount];
        for (int n10 = 0; n10 < groupCount; ++n10) {
            final byte b2 = GameCanvas.readUnsignedByte(dataInputStream);
            this.groupLengths[n10] = b2;
            final byte[] array = new byte[b2 * 2];
            this.spriteData[n10] = array;
            // A group that fails to read keeps a zeroed buffer, and loading continues.
            try {
                GameCanvas.readBytesInto(dataInputStream, array, 0, b2 * 2);
                this.groupParams[n10] = GameCanvas.readUnsignedByte(dataInputStream);
            }
            catch (Exception ex) {}
        }
        int n11 = GameCanvas.readUnsignedByte(dataInputStream);
        // The stored count is one less than the number of boxes, so a 0 byte still yields one box.
        this.boxes = new short[++n11 * 4];
        for (int n12 = 0; n12 < n11; ++n12) {
            this.boxes[n12 * 4 + 0] = GameCanvas.readShortStream(dataInputStream);
            this.boxes[n12 * 4 + 1] = GameCanvas.readShortStream(dataInputStream);
            this.boxes[n12 * 4 + 2] = GameCanvas.readShortStream(dataInputStream);
            this.boxes[n12 * 4 + 3] = GameCanvas.readShortStream(dataInputStream);
        }
    }

    /**
     * Returns the first coords value of frame n's first part. In the compact layout this is the
     * part's width.
     */
    final int getFrameOffset(final int n) {
        final byte[] entries = this.entries;
        final int n2 = this.frameStart[n] << 2;
        if (this.compact) {
            final int n3 = (entries[n2] & 0xFF) + ((entries[n2 + 1] & 0x3F) << 8) << 1;
            return this.coords[n3];
        }
        final int n4 = (entries[n2] & 0xFF) << 2;
        return this.coords[n4 + 2];
    }
}
