/*
 * Renders and measures text with bitmap fonts whose data the constructor loads once into a byte
 * buffer. Each character is found through a two-byte index entry in the chosen font's section.
 * That entry points to a glyph record made of filled rectangles. drawChars paints those rectangles
 * with Graphics.fillRect and advances a pen, while measureChars computes the same spacing without
 * drawing, which drawChars also uses for its alignment flags. The String overloads only convert to
 * a char array and delegate; the per-font tables are static and shared by every instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text from a packed glyph library; the font index picks one of five fonts (0 to 4)
 * across the per-font tables below.
 */
public final class BitmapFont {
    /**
     * Holds the whole 6600-byte library; each font's section starts at its glyphOffsets entry with
     * an index of two bytes per character from the space upward, and glyph records are located
     * relative to that same base.
     */
    private byte[] fontData;
    /**
     * Start of each font's section in fontData, which is also the base that decoded index entries
     * are added to.
     */
    private static short[] glyphOffsets;
    /**
     * Advance in pixels for the space character, before the one-pixel gap added after every
     * character.
     */
    private static byte[] spaceWidths = { 3, 8, 5, 6, 4 };
    /**
     * Fixed advance per character when the proportional flag is off, excluding the gap.
     */
    private static byte[] glyphWidths = { 4, 15, 7, 8, 5 };
    private static byte[] glyphHeights = { 6, 15, 9, 13, 7 };

    static {
        BitmapFont.glyphOffsets = new short[] { 0, 832, 3082, 4318, 5736 };
    }

    public BitmapFont() {
        // A fixed 6600 bytes is expected; if the resource is missing or shorter, the exception is
        // only logged and the buffer keeps any bytes read before the failure, with zeros
        // elsewhere, so lookups find empty index entries and draw nothing.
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
     * Returns the pixel width of length chars from offset. Flag 0x4 measures proportionally;
     * otherwise every char takes the font's fixed width.
     */
    public final int measureChars(final char[] chars, final int offset, final int length, final int font, final int flags) {
        int width = 0;
        if ((flags & 0x4) != 0x0) {
            for (int i = offset; i < offset + length; ++i) {
                final char c;
                // In proportional mode, characters below the space add no width, not even the gap.
                if ((c = chars[i]) >= ' ') {
                    final char c2 = (char)(c - 32);
                    // c2 counts from the space, at two bytes per entry; for example 'A' (65) gives
                    // c2 = 33 and entry = base + 66.
                    int entry = BitmapFont.glyphOffsets[font] + c2 * 2;
                    // missing glyphs fall back to the entry 32 characters lower
                    if (this.fontData[entry] == 0 && c2 > '@') {
                        // For example 'a' (c2 = 65) reads base + 130 and, if that is empty, moves
                        // to base + 66, the entry of 'A'.
                        entry -= 64;
                    }
                    if (this.fontData[entry] != 0) {
                        // The first entry byte is shifted left by 7 and the second added, so bytes
                        // 2 and 10 give base + 266; the record's byte 0 is its rectangle count,
                        // and byte 1 packs a left shift (high nibble) and the advance (low
                        // nibble).
                        final int glyph = BitmapFont.glyphOffsets[font] + (this.fontData[entry] << 7) + this.fontData[entry + 1];
                        if (c2 != '\0') {
                            // Only the low nibble counts, so a proportional glyph advances at most
                            // 15 pixels plus the gap.
                            width += (this.fontData[glyph + 1] & 0xF) + 1;
                        }
                        else {
                            width += BitmapFont.spaceWidths[font] + 1;
                        }
                    }
                    else {
                        // As drawn: without a glyph a space still takes its width, and any char
                        // the gap.
                        width += (c2 == '\0' ? BitmapFont.spaceWidths[font] : 0) + 1;
                    }
                }
            }
        }
        else {
            // Fixed mode counts every character, including those below the space; for example
            // three characters in font 1 give 3 * (15 + 1) = 48.
            width = length * (BitmapFont.glyphWidths[font] + 1);
        }
        return width;
    }

    public final int measureString(final String s, final int offset, final int length, final int font, final int flags) {
        return this.measureChars(s.toCharArray(), offset, length, font, flags);
    }

    /**
     * Measures the whole array with the caller's flags; drawChars uses it to align text.
     */
    private int measureCharsWithFlags(final char[] chars, final int font, final int flags) {
        return this.measureChars(chars, 0, chars.length, font, flags);
    }

    public final int measureStringWithFlags(final String s, final int font, final int flags) {
        return this.measureCharsWithFlags(s.toCharArray(), font, flags);
    }

    /**
     * Draws left to right and returns the x just past the last char. Flag 0x20 centres the text on
     * x, and 0x40 right-aligns it.
     */
    public final int drawChars(final Graphics graphics, final char[] chars, final int x, final int y, final int font, final int flags) {
        final int length = chars.length;
        // only the proportional flag is passed on to glyph rendering
        final int glyphFlags = ((flags & 0x4) != 0x0) ? 4 : 0;
        int penX = x;
        if ((flags & 0x20) != 0x0) {
            // Centring subtracts half the measured width, rounded toward zero; width 41 at x = 100
            // starts the pen at 80.
            penX -= this.measureCharsWithFlags(chars, font, flags) / 2;
        }
        if ((flags & 0x40) != 0x0) {
            // The measured width includes the gap after the last character, so with the
            // proportional flag and only characters from the space up, the returned x equals the
            // original x; the two checks are independent.
            penX -= this.measureCharsWithFlags(chars, font, flags);
        }
        for (int i = 0; i < length; ++i) {
            int advance = 0;
            final char c;
            // Characters below the space draw nothing but still get the one-pixel gap at the end
            // of the loop.
            if ((c = chars[i]) >= ' ') {
                final char c2;
                if ((c2 = (char)(c - 32)) == '\0') {
                    // The space is never looked up in the index; it advances only by the font's
                    // space width.
                    advance = BitmapFont.spaceWidths[font];
                }
                else {
                    int entry = BitmapFont.glyphOffsets[font] + c2 * 2;
                    // missing glyphs fall back to the entry 32 characters lower
                    if (this.fontData[entry] == 0 && c2 > '@') {
                        entry -= 64;
                    }
                    // An entry that is empty even after the fallback draws nothing and leaves
                    // advance at 0, so only the gap is added.
                    if (this.fontData[entry] != 0) {
                        final int glyph = BitmapFont.glyphOffsets[font] + (this.fontData[entry] << 7) + this.fontData[entry + 1];
                        int shift;
                        if ((glyphFlags & 0x4) != 0x0) {
                            // In proportional mode the high nibble moves every rectangle left by
                            // that many pixels and the low nibble is the advance; otherwise there
                            // is no shift and the fixed width is used.
                            shift = this.fontData[glyph + 1] >> 4 & 0xF;
                            advance = this.fontData[glyph + 1] & 0xF;
                        }
                        else {
                            shift = 0;
                            advance = BitmapFont.glyphWidths[font];
                        }
                        for (int j = 0; j < this.fontData[glyph]; ++j) {
                            // Rectangle j's two bytes follow the glyph's two header bytes, and
                            // each byte packs an offset and a size, so both are limited to 15
                            // pixels.
                            final int rect = glyph + 2 + 2 * j;
                            final int rectWidth = this.fontData[rect] & 0xF;
                            final int rectHeight = this.fontData[rect + 1] & 0xF;
                            int rectX;
                            if ((glyphFlags & 0x1) != 0x0) {
                                rectX = BitmapFont.glyphWidths[font] - (this.fontData[rect] >> 4 & 0xF) - rectWidth + penX;
                            }
                            else {
                                // The high nibble offsets from the pen; byte 0x23 puts a
                                // 3-pixel-wide bar 2 pixels right of penX.
                                rectX = (this.fontData[rect] >> 4 & 0xF) + penX;
                            }
                            int rectY;
                            if ((glyphFlags & 0x2) != 0x0) {
                                rectY = BitmapFont.glyphHeights[font] - (this.fontData[rect + 1] >> 4 & 0xF) - rectHeight + y;
                            }
                            else {
                                rectY = (this.fontData[rect + 1] >> 4 & 0xF) + y;
                            }
                            graphics.fillRect(rectX - shift, rectY, rectWidth, rectHeight);
                        }
                        if (c2 == '\0') {
                            advance = BitmapFont.spaceWidths[font];
                        }
                    }
                }
            }
            // Every character, drawn or not, adds one pixel of gap after its advance, matching the
            // +1 per character in measureChars.
            penX += advance + 1;
        }
        return penX;
    }

    public final int drawString(final Graphics graphics, final String s, final int x, final int y, final int font, final int flags) {
        return this.drawChars(graphics, s.toCharArray(), x, y, font, flags);
    }
}
