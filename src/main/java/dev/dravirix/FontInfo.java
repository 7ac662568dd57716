/*
 * Reads a font file's header with bounds-checked random-access reads and returns a FontInfo
 * holding its names, outline format and weight range. read rejects WOFF and WOFF2 files and
 * follows the first face of a collection. It then checks the version tag and scans the table
 * directory for the offsets of the name and fvar tables and for any outline table. readNames and
 * readFvar then fill the fields. Every read goes through readInt or readUShort, so any offset past
 * the end of the file throws BadFontException instead of reading past it.
 */
package dev.dravirix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Names, outline format and weight axis read from a font file's tables.
 */
final class FontInfo {

    /** Thrown for a file that is not a usable font. */
    static final class BadFontException extends IOException {

        /**
         * Reason codes let a caller tell a WOFF or WOFF2 file apart from a file that is not a font
         * at all.
         */
        static final int NOT_A_FONT = 0;
        static final int WOFF = 1;

        final int reason;

        BadFontException(int reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    /**
     * Filled only by read; names stay null when no usable name record exists, and the weight
     * fields stay 0 unless a wght axis is found.
     */
    String family;
    String subfamily;
    String fullName;
    String format;
    boolean hasWeightAxis;
    float weightMin;
    float weightDefault;
    float weightMax;

    private FontInfo() {
    }

    /**
     * The file is opened read-only and closed by try-with-resources, even when parsing throws.
     */
    static FontInfo read(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return read(raf);
        }
    }

    private static FontInfo read(RandomAccessFile raf) throws IOException {
        long base = 0;
        // RandomAccessFile.readInt is big-endian, which matches the four-byte tags compared below.
        int tag = readInt(raf, 0);
        if (tag == 0x774F4646 /* 'wOFF' */ || tag == 0x774F4632 /* 'wOF2' */) {
            throw new BadFontException(BadFontException.WOFF, "WOFF fonts are not supported");
        }
        // For a collection, the 32-bit value at byte 12 is read unsigned as the position of the
        // first face's header; base then shifts every directory read.
        if (tag == 0x74746366 /* 'ttcf' */) {
            base = readInt(raf, 12) & 0xFFFFFFFFL;
            tag = readInt(raf, base);
        }
        // Only these three version tags pass; anything else, including a collection whose first
        // face has another tag, is NOT_A_FONT.
        if (tag != 0x00010000 && tag != 0x4F54544F && tag != 0x74727565) {
            throw new BadFontException(BadFontException.NOT_A_FONT, "not a TrueType/OpenType font");
        }
        // A count of 0 or above 200 is treated as a corrupt directory.
        int numTables = readUShort(raf, base + 4);
        if (numTables <= 0 || numTables > 200) {
            throw new BadFontException(BadFontException.NOT_A_FONT, "bad table directory");
        }
        FontInfo info = new FontInfo();
        // -1 marks a table as not found.
        long nameOffset = -1;
        long fvarOffset = -1;
        boolean hasGlyphs = false;
        boolean hasCff = false;
        boolean hasCff2 = false;
        for (int i = 0; i < numTables; i++) {
            // Records are 16 bytes each after a 12-byte header, so record 2 starts at base + 44;
            // the tag is at +0 and the offset at +8.
            long record = base + 12 + (long) i * 16;
            int id = readInt(raf, record);
            // Read as an unsigned 32-bit value and used as a file position directly, without
            // adding base.
            long offset = readInt(raf, record + 8) & 0xFFFFFFFFL;
            switch (id) {
                case 0x6E616D65 /* 'name' */ -> nameOffset = offset;
                case 0x66766172 /* 'fvar' */ -> fvarOffset = offset;
                case 0x676C7966 /* 'glyf' */ -> hasGlyphs = true;
                case 0x43464620 /* 'CFF ' */ -> hasCff = true;
                case 0x43464632 /* 'CFF2' */ -> hasCff2 = true;
                default -> {
                }
            }
        }
        if (!hasGlyphs && !hasCff && !hasCff2) {
            throw new BadFontException(BadFontException.NOT_A_FONT, "no glyph outlines");
        }
        // When several outline tables exist, glyf wins, then CFF2, then CFF.
        info.format = hasGlyphs ? "TrueType" : hasCff2 ? "OpenType CFF2" : "OpenType CFF";
        if (nameOffset >= 0) {
            readNames(raf, nameOffset, info);
        }
        if (fvarOffset >= 0) {
            readFvar(raf, fvarOffset, info);
        }
        return info;
    }

    private static void readNames(RandomAccessFile raf, long table, FontInfo info) throws IOException {
        // The name table stores the record count at +2 and the start of string storage at +4,
        // relative to the table.
        int count = readUShort(raf, table + 2);
        long strings = table + readUShort(raf, table + 4);
        // Best-scoring string per name id; typographic names (16/17) win over 1/2.
        String[] value = new String[18];
        // rank runs parallel to value, one slot per name id 0 to 17, and starts at 0.
        int[] rank = new int[18];
        // At most 2000 records are read; each takes 12 bytes after a 6-byte header.
        for (int i = 0; i < Math.min(count, 2000); i++) {
            long record = table + 6 + (long) i * 12;
            int platform = readUShort(raf, record);
            int encoding = readUShort(raf, record + 2);
            int language = readUShort(raf, record + 4);
            int nameId = readUShort(raf, record + 6);
            int length = readUShort(raf, record + 8);
            int offset = readUShort(raf, record + 10);
            // Name ids from 18 up, empty strings and strings over 1024 bytes are skipped.
            if (nameId >= value.length || length == 0 || length > 1024) {
                continue;
            }
            int score;
            // Platform 3 with encoding 1 or 10 scores 4 for language 0x0409 and 3 otherwise;
            // platform 0 scores 2; platform 1 with encoding 0 scores 1 for language 0 and 0
            // otherwise; any other record is ignored.
            if (platform == 3 && (encoding == 1 || encoding == 10)) {
                score = language == 0x0409 ? 4 : 3;
            } else if (platform == 0) {
                score = 2;
            } else if (platform == 1 && encoding == 0) {
                score = language == 0 ? 1 : 0;
            } else {
                continue;
            }
            // Only a strictly higher score replaces a filled slot, so among equal scores the first
            // record read is kept.
            if (score <= rank[nameId] && value[nameId] != null) {
                continue;
            }
            byte[] bytes = new byte[length];
            raf.seek(strings + offset);
            raf.readFully(bytes);
            // Platform 1 strings are decoded as ISO-8859-1, and all others as UTF-16BE.
            String decoded = platform == 1
                    ? new String(bytes, StandardCharsets.ISO_8859_1)
                    : new String(bytes, StandardCharsets.UTF_16BE);
            decoded = decoded.trim();
            // A string that is blank after trimming leaves both the slot and its rank unchanged,
            // so a later lower-scoring record can still fill it.
            if (!decoded.isEmpty()) {
                value[nameId] = decoded;
                rank[nameId] = score;
            }
        }
        // Ids 16 and 17 are used before 1 and 2 when present, and id 4 gives the full name.
        info.family = clean(value[16] != null ? value[16] : value[1]);
        info.subfamily = clean(value[17] != null ? value[17] : value[2]);
        info.fullName = clean(value[4]);
    }

    /** Strips leading dots; an empty result becomes null. */
    private static String clean(String name) {
        if (name == null) {
            return null;
        }
        // For example ".SF Pro" becomes "SF Pro", and "..." becomes empty and so null.
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        return name.isEmpty() ? null : name;
    }

    private static void readFvar(RandomAccessFile raf, long table, FontInfo info) throws IOException {
        // The fvar header stores the axis-array offset at +4, the axis count at +8 and the record
        // size at +10; records under 20 bytes are ignored.
        int axesOffset = readUShort(raf, table + 4);
        int axisCount = readUShort(raf, table + 8);
        int axisSize = readUShort(raf, table + 10);
        if (axisSize < 20) {
            return;
        }
        // At most 64 axes are checked; if several are tagged wght, the last one sets the fields.
        for (int i = 0; i < Math.min(axisCount, 64); i++) {
            long axis = table + axesOffset + (long) axisSize * i;
            if (readInt(raf, axis) == 0x77676874 /* 'wght' */) {
                info.hasWeightAxis = true;
                // Minimum, default and maximum sit at +4, +8 and +12 as 16.16 fixed-point values.
                info.weightMin = fixed(readInt(raf, axis + 4));
                info.weightDefault = fixed(readInt(raf, axis + 8));
                info.weightMax = fixed(readInt(raf, axis + 12));
            }
        }
    }

    /**
     * With no family the full name is returned, which may be null; family "Geist" with subfamily
     * "Bold" gives "Geist Bold".
     */
    String displayName() {
        if (family == null) {
            return fullName;
        }
        // Append the style unless it is Regular or already in the family name.
        if (subfamily == null || subfamily.equalsIgnoreCase("Regular")
                || family.endsWith(subfamily)) {
            // For example "regular" in any case, or family "Creato Display Bold" with subfamily
            // "Bold", returns the family alone.
            return family;
        }
        return family + " " + subfamily;
    }

    private static float fixed(int value) {
        // A signed 16.16 value: 26214400 (400 × 65536) becomes 400.0, and negative values keep
        // their sign.
        return value / 65536f;
    }

    private static int readInt(RandomAccessFile raf, long offset) throws IOException {
        // The check runs before the seek, so an offset that is negative or runs past the end of
        // the file throws NOT_A_FONT instead of reading past the end.
        if (offset < 0 || offset + 4 > raf.length()) {
            throw new BadFontException(BadFontException.NOT_A_FONT, "truncated font");
        }
        raf.seek(offset);
        return raf.readInt();
    }

    private static int readUShort(RandomAccessFile raf, long offset) throws IOException {
        if (offset < 0 || offset + 2 > raf.length()) {
            throw new BadFontException(BadFontException.NOT_A_FONT, "truncated font");
        }
        raf.seek(offset);
        // Returns 0 to 65535, so the counts and offsets read from 16-bit fields are never
        // negative.
        return raf.readUnsignedShort();
    }
}
