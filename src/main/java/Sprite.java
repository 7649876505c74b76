/*
 * Holds a sprite read from a stream and draws its frames onto GameCanvas.screen. load reads, in
 * stream order, the part table (coords), each frame's 4-byte part entries (entries, frameStart,
 * frameSizes), optional per-frame extra values, frame groups and boxes. drawSprite walks one
 * frame's entries, takes each part's size from coords, applies flips, clips to a 240x320 screen,
 * and draws either a region of image or, when tileSet is set, a tile of that TileSheet. load must
 * run before drawSprite or getFrameWidth.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final public class Sprite
{
    public static int[] headerValues;
    public static long[] levelMasks;
    /**
     * Four shorts per box, filled in that order by load.
     */
    public short[] boxes;
    /**
     * Per part: two shorts (width, height) in the compact layout, or four (source x, source y,
     * width, height) otherwise.
     */
    public short[] coords;
    /**
     * Four bytes per part: index low byte, transform bits plus index high bits, signed x offset,
     * signed y offset.
     */
    public byte[] entries;
    /**
     * Index of each frame's first part, counted in parts rather than bytes, so readers shift it
     * left by 2.
     */
    public short[] frameStart;
    public byte[] frameSizes;
    public short[] extraCoords;
    /**
     * Per group, groupLength pairs of bytes as read by load.
     */
    public byte[][] groupFrames;
    public byte[] groupParams;
    public byte[] groupLengths;
    public boolean compact;
    public TileSheet tileSet;
    public Image image;
    public int headerValue;

    /**
     * Draws a frame at (x, y) with the given palette. Flags flipX and flipY mirror the frame
     * horizontally and vertically, flipping each part's offset and transform.
     */
    public final void drawSprite(final int palette, final int frame, final int x, final int y, final boolean flipX, final boolean flipY) {
        final byte[] entries = this.entries;
        final int first = this.frameStart[frame] << 2;
        // end and i step through bytes, four per part; for example, frameStart 3 with size 2
        // covers bytes 12 to 19.
        for (int end = first + (this.frameSizes[frame] << 2), i = first; i < end; i += 4) {
            // Top two bits of the second byte hold the mirror transform
            int transform = (entries[i + 1] & 0xFF) >> 6;
            int coordIndex;
            int srcX;
            int srcY;
            int width;
            int height;
            if (this.compact) {
                // The addition binds before the shift, so index = b0 + (b1 & 0x3F) * 256 and is
                // then doubled; b0 = 5, b1 = 0x81 gives transform 2 and index 261, so coordIndex
                // is 522 and width and height are coords[522] and coords[523].
                coordIndex = (entries[i] & 0xFF) + ((entries[i + 1] & 0x3F) << 8) << 1;
                srcX = 0;
                srcY = 0;
                width = this.coords[coordIndex];
                height = this.coords[coordIndex + 1];
            }
            else {
                coordIndex = (entries[i] & 0xFF) << 2;
                srcX = this.coords[coordIndex];
                srcY = this.coords[coordIndex + 1];
                width = this.coords[coordIndex + 2];
                height = this.coords[coordIndex + 3];
            }
            int drawX;
            // Mirroring negates the stored offset; bit 0x2 of a drawRegion transform mirrors
            // horizontally and bit 0x1 flips vertically, so XOR toggles the matching axis.
            if (flipX) {
                drawX = x - entries[i + 2];
                transform ^= 0x2;
            }
            else {
                drawX = x + entries[i + 2];
            }
            int drawY;
            if (flipY) {
                drawY = y - entries[i + 3];
                transform ^= 0x1;
            }
            else {
                drawY = y + entries[i + 3];
            }
            // A mirrored part is anchored at its opposite edge, so it is shifted back by its size
            // to stay on the same side of the offset point.
            if ((transform & 0x2) != 0x0) {
                drawX -= width;
            }
            if ((transform & 0x1) != 0x0) {
                drawY -= height;
            }

            // Only the right and bottom edges are clamped to the 240x320 screen; a negative drawX
            // is left for setClip to handle.
            int clipRight = drawX + width;
            int clipBottom = drawY + height;
            if (clipRight > 240) {
                clipRight = 240;
            }
            if (clipBottom > 320) {
                clipBottom = 320;
            }
            int top = GameCanvas.viewTop;
            if (GameCanvas.drawingHud) {
                top = 0;
            }
            // Parts ending at or above the viewTop line are skipped unless the HUD is being
            // drawn.
            if (clipRight <= 0 || clipBottom <= top) {
                continue;
            }
            // Catches parts starting past the right or bottom edge: drawX 250 with width 20 clamps
            // clipRight to 240, leaving -10, so the part is skipped.
            if (clipRight - drawX <= 0 || clipBottom - drawY <= 0) {
                continue;
            }
            GameCanvas.screen.setClip(drawX, drawY, clipRight - drawX, clipBottom - drawY);
            if (this.tileSet == null) {
                try {
                    // Anchor 20 is TOP|LEFT; any exception from drawRegion is swallowed, so a bad
                    // source rectangle just draws nothing.
                    GameCanvas.screen.drawRegion(this.image, srcX, srcY, width, height, transform, drawX, drawY, 20);
                } catch (Exception ex) {
                }
            } else {
                // In the tile path the tile index is the part index itself, so coordIndex is
                // divided back by the per-part value count.
                this.tileSet.setPalette(palette);
                if (this.compact) {
                    this.tileSet.drawTile(GameCanvas.screen, coordIndex >> 1, drawX, drawY, transform);
                } else {
                    this.tileSet.drawTile(GameCanvas.screen, coordIndex >> 2, drawX, drawY, transform);
                }
            }
            // Restores the full-screen clip so later drawing is not confined to this part.
            GameCanvas.screen.setClip(0, 0, 240, 320);
        }
    }

    public final void load(final DataInputStream dataInputStream) throws Exception {
        this.headerValue = GameCanvas.readIntStream(dataInputStream);
        // This unsigned short is read only to advance the stream.
        GameCanvas.readUnsignedShortStream(dataInputStream);
        final int partCount = GameCanvas.readUnsignedShortStream(dataInputStream);
        this.coords = new short[partCount * 2];
        // compact is forced on here, so valuesPerPart is 2 and coords is read as width and height
        // pairs.
        this.compact = true;
        final int valuesPerPart = this.compact ? 2 : 4;
        for (int part = 0; part < partCount; ++part) {
            for (int i = 0; i < valuesPerPart; ++i) {
                this.coords[part * valuesPerPart + i] = GameCanvas.readShortStream(dataInputStream);
            }
        }
        final int frameCount = GameCanvas.readUnsignedShortStream(dataInputStream);
        this.extraCoords = new short[frameCount * 8];
        this.frameSizes = new byte[frameCount];
        this.frameStart = new short[frameCount];
        short entryCount = 0;
        // Total part count across all frames, times four bytes per entry, sized before any frame
        // is read.
        this.entries = new byte[GameCanvas.readUnsignedShortStream(dataInputStream) << 2];
        for (int frame = 0; frame < frameCount; ++frame) {
            final byte frameFlags = GameCanvas.readUnsignedByte(dataInputStream);
            final byte frameSize = GameCanvas.readUnsignedByte(dataInputStream);
            this.frameSizes[frame] = frameSize;
            this.frameStart[frame] = entryCount;
            // Byte position of this frame's entries; entryCount then advances by the frame's part
            // count so frames sit back to back.
            int byteIndex = entryCount << 2;
            entryCount += frameSize;
            int byteCount = frameSize << 2;
            while (--byteCount >= 0) {
                this.entries[byteIndex++] = GameCanvas.readByteStream(dataInputStream);
            }
            // Flag 0x80 adds four values in slots 0 to 3 of this frame's eight, and 0x40 adds four
            // in slots 4 to 7; absent ones stay 0.
            if ((frameFlags & 0x80) != 0x0) {
                this.extraCoords[frame * 8] = GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[frame * 8 + 1] = GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[frame * 8 + 2] = GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[frame * 8 + 3] = GameCanvas.readByteStream(dataInputStream);
            }
            if ((frameFlags & 0x40) != 0x0) {
                this.extraCoords[frame * 8 + 4] = GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[frame * 8 + 5] = GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[frame * 8 + 6] = GameCanvas.readByteStream(dataInputStream);
                this.extraCoords[frame * 8 + 7] = GameCanvas.readByteStream(dataInputStream);
            }
        }
        final int groupCount = GameCanvas.readUnsignedShortStream(dataInputStream);
        this.groupLengths = new byte[groupCount];
        this.groupFrames = new byte[groupCount][];
        this.groupParams = new byte[groupCount];
        for (int group = 0; group < groupCount; ++group) {
            final byte groupLength = GameCanvas.readUnsignedByte(dataInputStream);
            this.groupLengths[group] = groupLength;
            final byte[] frames = new byte[groupLength * 2];
            this.groupFrames[group] = frames;
            // A read failure inside a group is ignored, leaving that group's remaining bytes and
            // its param at 0.
            try {
                GameCanvas.readBytesInto(dataInputStream, frames, 0, groupLength * 2);
                this.groupParams[group] = GameCanvas.readUnsignedByte(dataInputStream);
            }
            catch (Exception ex) {}
        }
        int boxCount = GameCanvas.readUnsignedByte(dataInputStream);
        // boxCount is incremented first, so one more box than the stored count is read.
        this.boxes = new short[++boxCount * 4];
        for (int box = 0; box < boxCount; ++box) {
            this.boxes[box * 4 + 0] = GameCanvas.readShortStream(dataInputStream);
            this.boxes[box * 4 + 1] = GameCanvas.readShortStream(dataInputStream);
            this.boxes[box * 4 + 2] = GameCanvas.readShortStream(dataInputStream);
            this.boxes[box * 4 + 3] = GameCanvas.readShortStream(dataInputStream);
        }
    }

    /**
     * Returns the width of the frame's first part, which is where the part's coords keep it in
     * either layout.
     */
    final int getFrameWidth(final int frame) {
        final byte[] entries = this.entries;
        final int first = this.frameStart[frame] << 2;
        if (this.compact) {
            // Same index decoding as drawSprite; in the compact layout the width is the first of
            // the part's two coords.
            final int coordIndex = (entries[first] & 0xFF) + ((entries[first + 1] & 0x3F) << 8) << 1;
            return this.coords[coordIndex];
        }
        final int coordIndex = (entries[first] & 0xFF) << 2;
        return this.coords[coordIndex + 2];
    }
}
