/*
 * Decodes palette-indexed tiles read from a resource into MIDP Images and draws them. loadResource
 * opens the stream and load reads flags, readPalette then reads size data, palettes and raw pixel
 * bytes, and load finishes with per-tile offsets into those bytes. initCache must then allocate
 * images, either decoding every tile at once or setting up a ring of cached slots; drawTile
 * decodes a tile for the current palette on a miss via decodeTile into pixelBuffer and draws it.
 * Every method first compares a static key with SplashCanvas.codeTable and returns without acting
 * when they differ.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class TileSheet
{
    // Integrity values compared against the shared code table before any work is done
    public static int licenseKeyA = 58992;
    public static int licenseKeyB = 52665;
    /**
     * Reused by decodeTile for tiles of up to 2048 pixels, so small tiles need no new array.
     */
    private int[] scratch = new int[2048];
    private int[] pixelBuffer;
    byte[] pixelData;
    int[] tileOffsets;
    int[][] palettes;
    int paletteIndex = -1;
    int bitDepth;
    /**
     * One Image per tile per palette, indexed as tile + tileCount * palette.
     */
    Image[] images;
    /**
     * Ring of cacheSize entries, each holding a cached slot shifted left by 16 plus 256; cacheHead
     * is the next entry to overwrite.
     */
    int[] imageCache;
    int cacheHead;
    int cacheSize;
    int tileCount;
    int width;
    int height;
    byte[] tileSizes;
    int frameWidth;
    int frameHeight;
    int flags;
    /**
     * Mask of the low bitDepth bits, which hold the palette index in run-length data.
     */
    int indexMask;

    /**
     * Draws a tile at (x, y) with the given drawRegion transform, using the current palette. It
     * does nothing if setPalette has never succeeded or tile is out of range.
     */
    public final void drawTile(final Graphics graphics, final int tile, final int x, final int y, final int transform) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return;
        }
        if (tile >= this.tileCount || this.paletteIndex < 0) {
            return;
        }
        this.loadSize(tile);
        if (this.width <= 0 || this.height <= 0) {
            return;
        }
        // For example tile 3, tileCount 10 and palette 2 give slot 23.
        final int slot = tile + this.tileCount * this.paletteIndex;
          if (this.images[slot] == null) {
            // After release there is nothing to decode, so a miss draws nothing.
            if (this.pixelData == null) {
                return;
            }
            // Evict the oldest cached image and remember the new one in its slot
            if (this.imageCache[this.cacheHead] >= 0) {
                // The top 16 bits of the entry give back the slot whose Image is dropped.
                this.images[this.imageCache[this.cacheHead] >> 16] = null;
            }
            // Slot 23 is stored as 23 << 16 plus 256, which is 1507584, and shifting right by 16
            // recovers 23.
            this.imageCache[this.cacheHead] = slot << 16;
            this.imageCache[this.cacheHead] += 256;
            this.cacheHead = (this.cacheHead + 1) % this.cacheSize;
            // slot % tileCount gives back the tile number, since the palette part of the slot is a
            // multiple of tileCount.
            this.decodeTile(slot % this.tileCount, this.width * this.height);
            this.images[slot] = Image.createRGBImage(this.pixelBuffer, this.width, this.height, true);
        }
        GameCanvas.screen.setClip(x, y, 240, 320);
        graphics.drawRegion(this.images[slot], 0, 0, this.width, this.height, transform, x, y, 20);
        graphics.setClip(0, 0, 240, 320);
        // pixelBuffer is cleared after each draw, so the next decode sets it again.
        this.pixelBuffer = null;
    }

    /**
     * With cacheSize equal to 0, every non-empty tile is decoded now for the given palette. Otherwise
     * tiles are decoded when first drawn. This only acts on the first call, while
     * images is still null.
     */
    public final void initCache(final int palette, final int cacheSize) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return;
        }
        try {
            if (this.images == null) {
                // Sized for every palette, though in the cacheSize 0 case only tiles of the chosen
                // palette are filled.
                this.images = new Image[this.palettes.length * this.tileCount];
                // Reset so setPalette must succeed for paletteIndex to become valid again.
                this.paletteIndex = -1;
                this.setPalette(palette);
                if (cacheSize == 0) {
                    for (int i = 0; i < this.tileCount; ++i) {
                        this.loadSize(i);
                        if (this.width > 0 && this.height > 0) {
                            this.decodeTile(i, this.width * this.height);
                            this.images[i + this.tileCount * this.paletteIndex] = Image.createRGBImage(this.pixelBuffer, this.width, this.height, true);
                        }
                    }
                    return;
                }
                this.imageCache = new int[this.cacheSize = cacheSize];
            }
        }
        catch (Exception ex) {}
    }

    public final void release() {
        if (TileSheet.licenseKeyB != SplashCanvas.codeTable[19]) {
            return;
        }
        // Images already built stay usable, but cache misses after this draw nothing.
        this.pixelData = null;
        this.tileOffsets = null;
        this.palettes = null;
    }

    public final boolean setPalette(final int paletteIndex) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return false;
        }
        // The index is not checked against palettes.length; an out-of-range value fails later when
        // a tile is decoded.
        this.paletteIndex = paletteIndex;
        return true;
    }

    /**
     * Fills pixelBuffer with pixelCount ARGB pixels of the tile from the current palette.
     */
    private void decodeTile(final int tile, final int pixelCount) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return;
        }
        int pixel = 0;
        // A 64x64 tile needs 4096 pixels and gets its own array; a 32x32 tile of 1024 uses
        // scratch.
        if (pixelCount > 2048) {
            this.pixelBuffer = new int[pixelCount];
        } else {
            this.pixelBuffer = this.scratch;
        }
        final int[] palette = this.palettes[this.paletteIndex];
        int offset = this.tileOffsets[tile];

        try {
            // With flag 0x400 the data is one palette index byte per pixel, starting at the tile's
            // offset.
            if ((this.flags & 0x400) != 0x0) {
                --pixel;
                int j = offset - 1;
                while (++pixel < pixelCount) {
                    this.pixelBuffer[pixel] = palette[this.pixelData[++j] & 0xFF];
                }
            } else {
                // Run-length encoded: high bits hold the run length, low bits the palette index
                while (pixel < pixelCount) {
                    // For example bitDepth 5 gives indexMask 31; byte 101 yields a run of 1 + (101
                    // >> 5) = 4 pixels of palette[101 & 31], which is palette[5].
                    int run = 1 + ((this.pixelData[offset] & 0xFF) >> this.bitDepth);
                    int color = palette[this.pixelData[offset++] & this.indexMask];
                    while (--run >= 0) {
                        this.pixelBuffer[pixel++] = color;
                    }
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Sets width and height for the tile. With flag 0x400, every tile shares the frame size.
     */
    private void loadSize(final int tile) {
        if (TileSheet.licenseKeyB != SplashCanvas.codeTable[19]) {
            return;
        }
        // Tiles of this kind also take exactly frameWidth * frameHeight bytes in pixelData, as
        // load's offset sum assumes.
        if ((this.flags & 0x400) != 0x0) {
            this.width = this.frameWidth;
            this.height = this.frameHeight;
        }
        else {
            // Each tile has two unsigned bytes in tileSizes, so a side can be at most 255.
            this.width = (this.tileSizes[tile * 2] & 0xFF);
            this.height = (this.tileSizes[tile * 2 + 1] & 0xFF);
        }
    }

    private void load(final DataInputStream dataInputStream) {
        if (TileSheet.licenseKeyA != SplashCanvas.codeTable[18]) {
            return;
        }
        try {
            this.flags = GameCanvas.readIntStream(dataInputStream);
            this.readPalette(dataInputStream);
            // With flag 0x80000 the tile count and two size bytes per tile follow; with 0x400 the
            // count was already read in readPalette.
            if ((this.flags & 0x80000) != 0x0) {
                this.tileCount = GameCanvas.readUnsignedShortStream(dataInputStream);
                this.tileSizes = new byte[2 * this.tileCount];
                GameCanvas.readBytesInto(dataInputStream, this.tileSizes, 0, this.tileSizes.length);
            }
            this.tileOffsets = new int[this.tileCount];
            int offset = 0;
            // Offsets are running sums of each tile's byte length; lengths 10 and 7 give offsets
            // 0, 10 and 17.
            for (int i = 0; i < this.tileCount; ++i) {
                this.tileOffsets[i] = offset;
                if ((this.flags & 0x400) != 0x0) {
                    offset += this.frameWidth * this.frameHeight;
                }
                else if (0 == (this.flags & 0x200000)) {
                    offset += (GameCanvas.readByteStream(dataInputStream) & 0xFF);
                }
                else {
                    offset += GameCanvas.readUnsignedShortStream(dataInputStream);
                }
            }
            // Leaves palette 0 selected once loading ends, so drawTile has a valid index even
            // before any other palette is chosen.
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
            // load catches its own read errors, so only opening or closing the stream reaches
            // printStackTrace here.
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
                // A bitDepth of 5 gives 255 >> 3 = 31.
                this.indexMask = 255 >> 8 - this.bitDepth;
            }
            // The pixel data length comes before the palettes but the bytes themselves follow
            // them.
            final int pixelDataLength = GameCanvas.readIntStream(dataInputStream);
            this.palettes = new int[GameCanvas.readByteStream(dataInputStream) & 0xFF][];
            final int paletteSize = GameCanvas.readByteStream(dataInputStream) & 0xFF;
            for (int i = 0; i < this.palettes.length; ++i) {
                this.palettes[i] = new int[paletteSize];
                for (int entry = 0; entry < paletteSize; ++entry) {
                    final int color = GameCanvas.readUnsignedShortStream(dataInputStream);
                    // Expand 4-bit-per-channel ARGB to 8 bits per channel
                    this.palettes[i][entry] = (((color & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((color & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((color & 0xF0) >>> 4) * 4352 & 0xFF00 | (color & 0xF) * 17);
                }
            }
            this.pixelData = new byte[pixelDataLength];
            // Read last, after all palettes; decodeTile and tileOffsets index into this array.
            GameCanvas.readBytesInto(dataInputStream, this.pixelData, 0, pixelDataLength);
        }
        catch (Exception ex) {
        }
        System.gc();
    }
}
