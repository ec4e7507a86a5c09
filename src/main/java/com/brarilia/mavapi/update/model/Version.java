/*
 * Parses and orders dotted numeric versions. INVALID is represented by an empty part array, which
 * compareTo and toString treat specially.
 */
package com.brarilia.mavapi.update.model;

/**
 * A dotted version such as 8.3.64.12, ordered part by part (missing parts count as 0).
 * {@link #INVALID} stands for an unknown or unparsable version and orders below every other.
 */
public class Version implements Comparable<Version> {
    public static final Version ZERO = new Version(new int[]{0});
    public static final Version INVALID = new Version(new int[0]);

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * @return the version, or {@link #INVALID} when the text is not a dotted list of numbers
     */
    public static Version parse(String text) {
        // The pattern rejects empty text, signs, spaces and empty fields such as "1..2" before any
        // splitting.
        if (text == null || !text.matches("\\d+(\\.\\d+)*")) {
            return INVALID;
        }
        String[] fields = text.split("\\.");
        int[] parts = new int[fields.length];
        try {
            for (int i = 0; i < fields.length; i++) {
                // A field too large for an int, such as "99999999999", passes the pattern but
                // throws here, which yields INVALID.
                parts[i] = Integer.parseInt(fields[i]);
            }
        } catch (NumberFormatException e) {
            return INVALID;
        }
        return new Version(parts);
    }

    @Override
    public int compareTo(Version other) {
        // An empty part array marks INVALID, so INVALID against INVALID gives 0 and INVALID
        // against any other version gives -1.
        if (parts.length == 0 || other.parts.length == 0) {
            return Integer.compare(parts.length == 0 ? 0 : 1, other.parts.length == 0 ? 0 : 1);
        }
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        if (parts.length == 0) {
            return "invalid";
        }
        StringBuilder sb = new StringBuilder();
        for (int part : parts) {
            // Puts a dot before every part but the first, so ZERO prints as "0" and 1.2 as "1.2".
            sb.append(sb.length() == 0 ? "" : ".").append(part);
        }
        return sb.toString();
    }
}
