import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile images are decoded on demand from palette-indexed pixel data, either all at once or through
 * a small cache of recently drawn tiles.
 */
final public class TileSheet
{
    // Integrity values compared against the shared code table before any work is done
    public static int licenseKeyA = 58992;
    public static int licenseKeyB = 52665;
    /**
     * Decodes of up to 2048 pixels reuse this array; larger tiles get a fresh buffer.
     */
    private int[] scratch = new int[2048];
    private int[] pixelBuffer;
    byte[] pixelData;
    int[] rowOffsets;
    int[][] palettes;
    int paletteIndex = -1;
    int bitDepth;
    Image[] images;
    int[] imageCache;
    int cacheHead;
    int cacheSize;
    int tileCount;
    int width;
    int height;
    byte[] sizeData;
    int frameWidth;
    int frameHeight;
    int flags;
    int indexMask;

    /**
     * Draws tile n at (n2, n3) with drawRegion transform n4 using the current palette. It does
     * nothing if setPalette has never succeeded or n is out of range.
     */
    public final void drawTile(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return;
        }
        if (n >= this.tileCount || this.paletteIndex < 0) {
            return;
        }
        this.loadSize(n);
        if (this.width <= 0 || this.height <= 0) {
            return;
        }
        // Each palette has its own image slot per tile. With tileCount 10 and palette 2, tile 3
        // uses slot 23.
        final int n5 = n + this.tileCount * this.paletteIndex;
          if (this.images[n5] == null) {
            // After release there is nothing to decode, so a miss draws nothing.
            if (this.pixelData == null) {
                return;
            }
            // Evict the oldest cached image and remember the new one in its slot
            if (this.imageCache[this.cacheHead] >= 0) {
                this.images[this.imageCache[this.cacheHead] >> 16] = null;
            }
            // The slot index sits in the upper 16 bits so that eviction can recover it with >> 16.
            this.imageCache[this.cacheHead] = n5 << 16;
            final int[] imageCache = this.imageCache;
            final int cacheHead = this.cacheHead;
            imageCache[cacheHead] += 256;
            // The cache is used as a ring, so the next miss overwrites the oldest entry.
            this.cacheHead = (this.cacheHead + 1) % this.cacheSize;
            // Taking the remainder turns the slot back into a tile index, because pixel data is
            // shared by all palettes.
            this.decodeRow(n5 % this.tileCount, this.width * this.height);
            this.images[n5] = Image.createRGBImage(this.pixelBuffer, this.width, this.height, true);
        }
        // The clip origin is the tile position, so nothing left of or above the tile is drawn.
        GameCanvas.screen.setClip(n2, n3, 240, 320);
        graphics.drawRegion(this.images[n5], 0, 0, this.width, this.height, n4, n2, n3, 20);
        graphics.setClip(0, 0, 240, 320);
        this.pixelBuffer = null;
    }

    /**
     * With n2 equal to 0, every non-empty tile is decoded now for palette n. Otherwise n2 is the
     * cache size and tiles are decoded when first drawn. This only acts on the first call, while
     * images is still null.
     */
    public final void initCache(final int n, final int n2) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return;
        }
        try {
            if (this.images == null) {
                // One slot is reserved for every tile under every palette.
                this.images = new Image[this.palettes.length * this.tileCount];
                this.paletteIndex = -1;
                this.setPalette(n);
                if (n2 == 0) {
                    for (int i = 0; i < this.tileCount; ++i) {
                        this.loadSize(i);
                        if (this.width > 0 && this.height > 0) {
                            this.decodeRow(i, this.width * this.height);
                            this.images[i + this.tileCount * this.paletteIndex] = Image.createRGBImage(this.pixelBuffer, this.width, this.height, true);
                        }
                    }
                    return;
                }
                this.imageCache = new int[this.cacheSize = n2];
            }
        }
        catch (Exception ex) {}
    }

    public final void release() {
        if (TileSheet.licenseKeyB != SplashCanvas.codeTable[19]) {
            return;
        }
        // Images already built stay usable. Nothing can be decoded after this, so any later cache
        // miss draws nothing.
        this.pixelData = null;
        this.rowOffsets = null;
        this.palettes = null;
    }

    public final boolean setPalette(final int paletteIndex) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return false;
        }
        this.paletteIndex = paletteIndex;
        return true;
    }

    /**
     * Fills pixelBuffer with n2 ARGB pixels of tile n from the current palette.
     */
    private void decodeRow(final int n, final int n2) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return;
        }
        int n3 = 0;
        if (n2 > 2048) {
            this.pixelBuffer = new int[n2];
        } else {
            this.pixelBuffer = this.scratch;
        }
        final int[] array = this.palettes[this.paletteIndex];
        int i = this.rowOffsets[n];

        try {
            // With flag 0x400, tiles are raw: one palette index byte per pixel.
            if ((this.flags & 0x400) != 0x0) {
                --n3;
                int j = i - 1;
                while (++n3 < n2) {
                    this.pixelBuffer[n3] = array[this.pixelData[++j] & 0xFF];
                }
            } else {
                // Run-length encoded: high bits hold the run length, low bits the palette index
                while (n3 < n2) {
                    // The byte is shifted right by bitDepth to get the run length. With bitDepth 5
                    // a run covers 1 to 8 pixels and indexMask is 31.
                    final int n5 = 1 + ((this.pixelData[i] & 0xFF) >> this.bitDepth);
                    int n6 = array[this.pixelData[i++] & this.indexMask];
                    int n7 = n5;
                    while (--n7 >= 0) {
                        this.pixelBuffer[n3++] = n6;
                    }
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Sets width and height for tile n. With flag 0x400, every tile shares the frame size.
     */
    private void loadSize(final int n) {
        if (TileSheet.licenseKeyB != SplashCanvas.codeTable[19]) {
            return;
        }
        if ((this.flags & 0x400) != 0x0) {
            this.width = this.frameWidth;
            this.height = this.frameHeight;
        }
        else {
            final int n2 = n * 2;
            // Each tile has two unsigned bytes in sizeData, so a side can be at most 255.
            this.width = (this.sizeData[n2] & 0xFF);
            this.height = (this.sizeData[n2 + 1] & 0xFF);
        }
    }

    /**
     * The order of reads follows the stream layout: flags, then palettes and pixels, then the
     * per-tile sizes, then the per-tile data lengths.
     */
    private void load(final DataInputStream dataInputStream) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return;
        }
        try {
            this.flags = GameCanvas.readIntStream(dataInputStream);
            this.readPalette(dataInputStream);
            if ((this.flags & 0x80000) != 0x0) {
                this.tileCount = GameCanvas.readUnsignedShortStream(dataInputStream);
                this.sizeData = new byte[2 * this.tileCount];
                GameCanvas.readBytesInto(dataInputStream, this.sizeData, 0, this.sizeData.length);
            }
            // Offsets accumulate the data lengths, so tile i starts where the tiles before it end.
            this.rowOffsets = new int[this.tileCount];
            int n = 0;
            for (int i = 0; i < this.tileCount; ++i) {
                this.rowOffsets[i] = n;
                if ((this.flags & 0x400) != 0x0) {
                    n += this.frameWidth * this.frameHeight;
                }
                else if (0 == (this.flags & 0x200000)) {
                    // Flag 0x200000 selects two-byte lengths instead of one-byte lengths.
                    n += (GameCanvas.readByteStream(dataInputStream) & 0xFF);
                }
                else {
                    n += GameCanvas.readUnsignedShortStream(dataInputStream);
                }
            }
            // Palette 0 becomes current so that drawing works without an explicit setPalette call.
            this.setPalette(0);
        }
        catch (Exception ex) {
        }
        System.gc();
    }

    public final void loadResource(final String s) {
        if (TileSheet.licenseKeyB != SplashCanvas.codeTable[19]) {
            return;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            this.load(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }

    private void readPalette(final DataInputStream dataInputStream) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return;
        }
        try {
            if ((this.flags & 0x400) != 0x0) {
                this.frameWidth = (GameCanvas.readByteStream(dataInputStream) & 0xFF);
                this.frameHeight = (GameCanvas.readByteStream(dataInputStream) & 0xFF);
                this.tileCount = GameCanvas.readUnsignedShortStream(dataInputStream);
            }
            else {
                this.bitDepth = (GameCanvas.readByteStream(dataInputStream) & 0xFF);
                // The mask keeps the low bitDepth bits, for example 255 >> 3 = 31 for a bitDepth
                // of 5.
                this.indexMask = 255 >> 8 - this.bitDepth;
            }
            final int intStream = GameCanvas.readIntStream(dataInputStream);
            // The palette count and the palette size are each one unsigned byte.
            this.palettes = new int[GameCanvas.readByteStream(dataInputStream) & 0xFF][];
            final int n = GameCanvas.readByteStream(dataInputStream) & 0xFF;
            for (int i = 0; i < this.palettes.length; ++i) {
                this.palettes[i] = new int[n];
                for (int n2 = 0; n2 < n; ++n2) {
                    final int unsignedShortStream = GameCanvas.readUnsignedShortStream(dataInputStream);
                    // Expand 4-bit-per-channel ARGB to 8 bits per channel
                    this.palettes[i][n2] = (((unsignedShortStream & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((unsignedShortStream & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((unsignedShortStream & 0xF0) >>> 4) * 4352 & 0xFF00 | (unsignedShortStream & 0xF) * 17);
                }
            }
            this.pixelData = new byte[intStream];
            GameCanvas.readBytesInto(dataInputStream, this.pixelData, 0, intStream);
        }
        catch (Exception ex) {
        }
        System.gc();
    }
}
