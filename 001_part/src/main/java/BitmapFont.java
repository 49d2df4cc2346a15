import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text from a packed glyph library; the index passed as n3 picks one of five fonts (0 to 4)
 * across the per-font tables below.
 */
public final class BitmapFont {
    private byte[] fontData;
    /**
     * Byte offset of each font's block in fontData; glyph index entries and glyph records are
     * addressed relative to it.
     */
    private static short[] glyphOffsets;
    private static byte[] spaceWidths = { 3, 8, 5, 6, 4 };
    private static byte[] glyphWidths = { 4, 15, 7, 8, 5 };
    private static byte[] glyphHeights = { 6, 15, 9, 13, 7 };

    static {
        final byte[] array = { 6, 15, 7, 10, 7 };
        BitmapFont.glyphOffsets = new short[] { 0, 832, 3082, 4318, 5736 };
    }

    public BitmapFont() {
        // Must be at least as large as the highest font offset plus that font's block.
        this.fontData = new byte[6600];
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/data/fontlib.bin");
            new DataInputStream(resourceAsStream).readFully(this.fontData, 0, 6600);
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println("Unable to read font library.");
            ex.printStackTrace();
        }
    }

    /**
     * Returns the pixel width of n2 chars from index n. Flag 0x4 measures proportionally;
     * otherwise every char takes the font's fixed width.
     */
    public final int measureChars(final char[] array, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        if ((n4 & 0x4) != 0x0) {
            for (int i = n; i < n + n2; ++i) {
                final char c;
                // Control characters below space add no width.
                if ((c = array[i]) >= ' ') {
                    final char c2 = (char)(c - 32);
                    // Two-byte index entry per char from space upward; for example, 'A' (65) gives
                    // c2 = 33, so the entry sits 66 bytes into the font block.
                    int n6 = BitmapFont.glyphOffsets[n3] + c2 * 2;
                    // missing glyphs fall back to the entry 32 characters lower
                    if (this.fontData[n6] == 0 && c2 > '@') {
                        n6 -= 64;
                    }
                    if (this.fontData[n6] != 0) {
                        // The index entry is high byte times 128 plus low byte; the glyph record's
                        // second byte holds the drawing shift in its high nibble and the advance
                        // width in its low nibble.
                        final int n7 = BitmapFont.glyphOffsets[n3] + (this.fontData[n6] << 7) + this.fontData[n6 + 1];
                        if (c2 != '\0') {
                            // Each glyph is followed by a one-pixel gap.
                            n5 += (this.fontData[n7 + 1] & 0xF) + 1;
                        }
                        else {
                            n5 += BitmapFont.spaceWidths[n3] + 1;
                        }
                    }
                    else {
                        // As drawn: without a glyph a space still takes its width, and any char
                        // the gap.
                        n5 += (c2 == '\0' ? BitmapFont.spaceWidths[n3] : 0) + 1;
                    }
                }
            }
        }
        else {
            // For example, 5 chars in font 0 give 5 * (4 + 1) = 25.
            n5 = n2 * (BitmapFont.glyphWidths[n3] + 1);
        }
        return n5;
    }

    public final int measureString(final String s, final int n, final int n2, final int n3, final int n4) {
        final char[] charArray = s.toCharArray();
        return this.measureChars(charArray, n, n2, n3, n4);
    }

    private int measureCharsWithFlags(final char[] array, final int n, final int n2) {
        return this.measureChars(array, 0, array.length, n, n2);
    }

    public final int measureStringWithFlags(final String s, final int n, final int n2) {
        final char[] charArray = s.toCharArray();
        return this.measureCharsWithFlags(charArray, n, n2);
    }

    /**
     * Draws left to right and returns the x just past the last char. Flag 0x20 centres the text on
     * n, and 0x40 right-aligns it.
     */
    public final int drawChars(final Graphics graphics, final char[] array, final int n, final int n2, final int n3, final int n4) {
        final int length = array.length;
        // only the proportional flag is passed on to glyph rendering
        final int n5 = ((n4 & 0x4) != 0x0) ? 4 : 0;
        int n7 = n;
        if ((n4 & 0x20) != 0x0) {
            n7 -= this.measureCharsWithFlags(array, n3, n4) / 2;
        }
        if ((n4 & 0x40) != 0x0) {
            n7 -= this.measureCharsWithFlags(array, n3, n4);
        }
        for (int i = 0; i < length; ++i) {
            int n8 = 0;
            final char c;
            if ((c = array[i]) >= ' ') {
                final char c2;
                if ((c2 = (char)(c - 32)) == '\0') {
                    n8 = BitmapFont.spaceWidths[n3];
                }
                else {
                    int n9 = BitmapFont.glyphOffsets[n3] + c2 * 2;
                    // missing glyphs fall back to the entry 32 characters lower
                    if (this.fontData[n9] == 0 && c2 > '@') {
                        n9 -= 64;
                    }
                    if (this.fontData[n9] != 0) {
                        final int n11 = BitmapFont.glyphOffsets[n3] + (this.fontData[n9] << 7) + this.fontData[n9 + 1];
                        int n12;
                        if ((n5 & 0x4) != 0x0) {
                            n12 = (this.fontData[n11 + 1] >> 4 & 0xF);
                            n8 = (this.fontData[n11 + 1] & 0xF);
                        }
                        else {
                            n12 = 0;
                            n8 = (BitmapFont.glyphWidths[n3]);
                        }
                        // The first record byte is the rectangle count; each rectangle takes two
                        // bytes, x and width in the first, y and height in the second, one nibble
                        // each.
                        for (int j = 0; j < this.fontData[n11]; ++j) {
                            final int n13 = n11 + 2 + 2 * j;
                            final int n14 = this.fontData[n13] & 0xF;
                            final int n15 = this.fontData[n13 + 1] & 0xF;
                            int n16;
                            // Bits 0x1 and 0x2 mirror a rectangle horizontally or vertically
                            // within the font's cell.
                            if ((n5 & 0x1) != 0x0) {
                                n16 = (BitmapFont.glyphWidths[n3]) - (this.fontData[n13 + 0] >> 4 & 0xF) - n14 + n7;
                            }
                            else {
                                n16 = (this.fontData[n13 + 0] >> 4 & 0xF) + n7;
                            }
                            int n17;
                            if ((n5 & 0x2) != 0x0) {
                                n17 = (BitmapFont.glyphHeights[n3]) - (this.fontData[n13 + 1] >> 4 & 0xF) - n15 + n2;
                            }
                            else {
                                n17 = (this.fontData[n13 + 1] >> 4 & 0xF) + n2;
                            }
                            graphics.fillRect(n16 - n12, n17, n14, n15);
                        }
                        if (c2 == '\0') {
                            n8 = BitmapFont.spaceWidths[n3];
                        }
                    }
                }
            }
            // Chars that are not drawn still advance by the one-pixel gap.
            n7 += n8 + 1;
        }
        return n7;
    }

    public final int drawString(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4) {
        return this.drawChars(graphics, s.toCharArray(), n, n2, n3, n4);
    }
}
