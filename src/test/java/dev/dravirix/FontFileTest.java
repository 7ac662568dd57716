/*
 * Checks FontInfo and FontNormalizer on font files built byte by byte with sfnt and names, written
 * to temporary files for FontInfo.read, and on a real font read from the zip at ModuleHost.APK.
 * The reading tests cover name choice, format, the fvar weight axis, collections and refused
 * files. scaleFor and height are checked on plain numbers. patch runs on a copy of the real font,
 * and table and shortAt read its head, hhea and OS/2 fields back.
 */
package dev.dravirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;

/** FontInfo and FontNormalizer on real and hand-built font files. */
public class FontFileTest {

    /** An sfnt after the prefix, with the tables (tag, bytes, tag, bytes, ...) at absolute offsets. */
    private static byte[] sfnt(byte[] prefix, int version, Object... tables) {
        int count = tables.length / 2;
        // Tables start after the prefix, the 12-byte header and 16 directory bytes per table; with
        // no prefix and two tables, the first table begins at byte 44.
        int offset = prefix.length + 12 + 16 * count;
        int size = offset;
        for (int i = 1; i < tables.length; i += 2) size += ((byte[]) tables[i]).length;
        // putLong writes eight zeros for the header's remaining fields, two bytes past the
        // header's end, so position steps back to where the directory starts.
        ByteBuffer b = ByteBuffer.allocate(size).put(prefix).putInt(version).putShort((short) count).putLong(0).position(prefix.length + 12);
        for (int i = 0; i < tables.length; i += 2) {
            byte[] table = (byte[]) tables[i + 1];
            // Each directory record holds the tag, a zero checksum, the absolute offset and the
            // length, 16 bytes in all; offsets include the prefix, as offsets in a collection do.
            b.put(((String) tables[i]).getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(offset).putInt(table.length);
            offset += table.length;
        }
        // Table data follows in the same order, which the offsets computed above assume.
        for (int i = 1; i < tables.length; i += 2) b.put((byte[]) tables[i]);
        return b.array();
    }

    /** A name table from records of platform, encoding, language, name id and text. */
    private static byte[] names(Object... records) {
        int count = records.length / 5;
        ByteBuffer strings = ByteBuffer.allocate(1024);
        // Format 0 header: format, count and string storage offset, which is 6 bytes plus 12 per
        // record. Both buffers are fixed in size, which bounds how much a test can put in.
        ByteBuffer b = ByteBuffer.allocate(2048).putShort((short) 0).putShort((short) count).putShort((short) (6 + 12 * count));
        for (int i = 0; i < records.length; i += 5) {
            // Platform 1 text takes one byte per character; every other platform uses UTF-16BE.
            byte[] text = ((String) records[i + 4]).getBytes((Integer) records[i] == 1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16BE);
            for (int j = 0; j < 4; j++) b.putShort((short) (int) (Integer) records[i + j]);
            // Length and offset within the string storage complete the 12-byte record.
            b.putShort((short) text.length).putShort((short) strings.position());
            strings.put(text);
        }
        b.put(strings.array(), 0, strings.position());
        // Only the bytes written are returned, not the whole 2048-byte buffer.
        return Arrays.copyOf(b.array(), b.position());
    }

    private static FontInfo read(byte[] font) throws Exception {
        File file = File.createTempFile("font", ".ttf");
        file.deleteOnExit();
        Files.write(file.toPath(), font);
        return FontInfo.read(file);
    }

    private static byte[] realFont() throws Exception {
        try (ZipFile apk = new ZipFile(ModuleHost.APK); InputStream in = apk.getInputStream(apk.getEntry("assets/fonts/geist.ttf"))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void namesComeFromTheBestScoredRecordAndTypographicNamesWin() throws Exception {
        // The expected values show the rules. Name id 16 beats id 1 for the family and loses its
        // leading dots. For the subfamily, the 0x0409 Windows record beats the 0x0407 one and the
        // Mac and Unicode ones, and the first of two 0x0409 records is kept. A blank Windows full
        // name gives way to the Mac one.
        byte[] name = names(1, 0, 0, 1, "Mac Family", 1, 0, 0, 16, "..Clock",
                1, 0, 0, 2, "Mac", 0, 3, 0, 2, "Unicode", 3, 1, 0x0407, 2, "Fett", 3, 1, 0x0409, 2, "Bold", 3, 1, 0x0409, 2, "Light",
                3, 1, 0x0409, 4, "   ", 1, 0, 0, 4, "Clock Full");
        FontInfo info = read(sfnt(new byte[0], 0x00010000, "glyf", new byte[4], "name", name));
        assertEquals("Clock", info.family);
        assertEquals("Bold", info.subfamily);
        assertEquals("Clock Full", info.fullName);
        assertEquals("Clock Bold", info.displayName());
        assertEquals("TrueType", info.format);
        assertFalse(info.hasWeightAxis);
        // With subfamily Regular the display name is the family alone; the other version value
        // with a CFF table reads as OpenType CFF.
        FontInfo regular = read(sfnt(new byte[0], 0x4F54544F, "CFF ", new byte[4], "name", names(3, 1, 0x0409, 1, "Plain", 3, 1, 0x0409, 2, "Regular")));
        assertEquals("Plain", regular.displayName());
        assertEquals("OpenType CFF", regular.format);
    }

    @Test
    public void weightAxisComesFromFvarAndCollectionsReadTheirFirstFont() throws Exception {
        // fvar header (version 1.0, axes at offset 16, one 20-byte axis, no instances), then one
        // wght axis with 100, 400 and 900 as 16.16 fixed values; 16 + 20 = 36 bytes.
        byte[] fvar = ByteBuffer.allocate(36).putShort((short) 1).putShort((short) 0).putShort((short) 16).putShort((short) 2)
                .putShort((short) 1).putShort((short) 20).putInt(0).put("wght".getBytes(StandardCharsets.US_ASCII))
                .putInt(100 << 16).putInt(400 << 16).putInt(900 << 16).putInt(0).array();
        // A collection header listing one font at offset 16, exactly where sfnt places the font
        // after this prefix.
        byte[] ttcHeader = ByteBuffer.allocate(16).put("ttcf".getBytes(StandardCharsets.US_ASCII)).putInt(0x00010000).putInt(1).putInt(16).array();
        FontInfo info = read(sfnt(ttcHeader, 0x00010000, "glyf", new byte[4], "fvar", fvar, "name", names(3, 1, 0x0409, 1, "Variable")));
        assertTrue(info.hasWeightAxis);
        assertEquals(100f, info.weightMin, 0f);
        assertEquals(400f, info.weightDefault, 0f);
        assertEquals(900f, info.weightMax, 0f);
        assertEquals("Variable", info.displayName());
    }

    @Test
    public void woffTruncatedAndOutlineFreeFilesAreRefused() throws Exception {
        // The WOFF2 signature alone, padded to 64 bytes, is enough for the WOFF reason.
        byte[] woff = Arrays.copyOf("wOF2".getBytes(StandardCharsets.US_ASCII), 64);
        assertEquals(FontInfo.BadFontException.WOFF, assertThrows(FontInfo.BadFontException.class, () -> read(woff)).reason);
        // A real font cut to 100 bytes and a font with a name table but no glyf or CFF table are
        // both refused as not a font.
        byte[] truncated = Arrays.copyOf(realFont(), 100);
        assertEquals(FontInfo.BadFontException.NOT_A_FONT, assertThrows(FontInfo.BadFontException.class, () -> read(truncated)).reason);
        byte[] bare = sfnt(new byte[0], 0x00010000, "name", names(3, 1, 0x0409, 1, "No outlines"));
        assertEquals(FontInfo.BadFontException.NOT_A_FONT, assertThrows(FontInfo.BadFontException.class, () -> read(bare)).reason);
    }

    @Test
    public void scaleBringsDigitsToTheTargetHeightWithinBounds() {
        // The assertions pin these cases. A bottom of -0.05 leaves the height at the top value,
        // while -0.1 adds 0.1. A height of 0.6 scales by 1.2 to reach 0.72, but a third argument
        // of 0.7 lowers that to 0.8/0.7. Within 1% of 0.72 the scale stays 1. Heights of 0.1 and 2
        // hit the bounds 2 and 0.5, and NaN and 0.005 give 1.
        assertEquals(0.7f, FontNormalizer.height(0.7f, -0.05f), 1e-6f);
        assertEquals(0.8f, FontNormalizer.height(0.7f, -0.1f), 1e-6f);
        assertEquals(1.2f, FontNormalizer.scaleFor(0.6f, 0f, 0.5f), 1e-5f);
        assertEquals(0.8f / 0.7f, FontNormalizer.scaleFor(0.6f, 0f, 0.7f), 1e-5f);
        assertEquals(1f, FontNormalizer.scaleFor(0.72f * 1.01f, 0f, 0f), 0f);
        assertEquals(2f, FontNormalizer.scaleFor(0.1f, 0f, 0f), 0f);
        assertEquals(0.5f, FontNormalizer.scaleFor(2f, 0f, 0f), 0f);
        assertEquals(1f, FontNormalizer.scaleFor(Float.NaN, 0f, 0f), 0f);
        assertEquals(1f, FontNormalizer.scaleFor(0.005f, 0f, 0f), 0f);
    }

    /** Offset of the table in the file's directory. */
    private static int table(RandomAccessFile f, String tag) throws Exception {
        // Reads the table count at byte 4 and walks the 16-byte records from byte 12, skipping the
        // checksum; this layout fits a plain sfnt only, not a collection.
        f.seek(4);
        int count = f.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            f.seek(12 + 16 * i);
            byte[] name = new byte[4];
            f.readFully(name);
            f.readInt();
            if (new String(name, StandardCharsets.US_ASCII).equals(tag)) return f.readInt();
        }
        throw new AssertionError(tag);
    }

    private static int shortAt(RandomAccessFile f, long at) throws Exception {
        f.seek(at);
        return f.readShort();
    }

    @Test
    public void patchRewritesUnitsPerEmAndTheVerticalMetrics() throws Exception {
        File file = File.createTempFile("font", ".ttf");
        file.deleteOnExit();
        Files.write(file.toPath(), realFont());
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            int head = table(f, "head"), hhea = table(f, "hhea"), os2 = table(f, "OS/2");
            // unitsPerEm sits at byte 18 of head.
            int oldUpem = shortAt(f, head + 18);
            // A scale of 1.2 shrinks the em instead of the outlines; an em of 1000 becomes 833,
            // and the returned ratio is 1000/833, about 1.2005.
            float ratio = FontNormalizer.patch(f, new FontNormalizer.Digits(0.8f, -0.1f, 0.5f), 1.2f);
            int upem = shortAt(f, head + 18);
            assertEquals(Math.round(oldUpem / 1.2f), upem);
            assertEquals((float) oldUpem / upem, ratio, 1e-6f);
            // With that em, the ascent is round((0.8 * 1.2005 + 0.05) * 833) = 842, and the
            // descent is DESCENT's share of the em, negated.
            int asc = Math.round((0.8f * ratio + 0.05f) * upem);
            int dsc = Math.round(-FontNormalizer.DESCENT * upem);
            // head yMin and yMax, the hhea ascender and descender with a zero line gap, the OS/2
            // typo ascender and descender with a zero line gap, and the win ascent and descent
            // (the descent positive) must all carry the new values.
            assertEquals(dsc, shortAt(f, head + 38));
            assertEquals(asc, shortAt(f, head + 42));
            assertEquals(asc, shortAt(f, hhea + 4));
            assertEquals(dsc, shortAt(f, hhea + 6));
            assertEquals(0, shortAt(f, hhea + 8));
            assertEquals(asc, shortAt(f, os2 + 68));
            assertEquals(0, shortAt(f, os2 + 72));
            assertEquals(asc, shortAt(f, os2 + 74));
            assertEquals(dsc, shortAt(f, os2 + 70));
            assertEquals(-dsc, shortAt(f, os2 + 76));
        }
        // A 16-byte file of zeros has no tables to patch, and patch then returns 1.
        try (RandomAccessFile empty = new RandomAccessFile(File.createTempFile("empty", ".ttf"), "rw")) {
            empty.write(new byte[16]);
            assertEquals(1f, FontNormalizer.patch(empty, new FontNormalizer.Digits(0.7f, 0f, 0.5f), 1.2f), 0f);
        }
    }
}
