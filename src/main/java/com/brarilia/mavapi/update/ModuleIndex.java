/*
 * Holds one parsed module index: a creation time, product-info name and hash, and an update root.
 * Parse.fromString reads "KEY=value" lines up to a line starting with "<", which carries an MD5
 * over the lines before it. The index is returned only when that MD5 matches. The Builder only
 * collects values for the immutable result. equals and hashCode compare all four fields and treat
 * null strings as values.
 */
package com.brarilia.mavapi.update;

import com.brarilia.mavapi.utils.Hashes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ModuleIndex {
    public final long date;
    public final String productInfo;
    public final String productInfoHash;
    public final String updateRoot;

    public ModuleIndex(long date, String productInfo, String productInfoHash, String updateRoot) {
        this.date = date;
        this.productInfo = productInfo;
        this.productInfoHash = productInfoHash;
        this.updateRoot = updateRoot;
    }

    public static class Builder {
        private long date;
        private String productInfo;
        private String productInfoHash;
        private String updateRoot;

        public ModuleIndex build() {
            return new ModuleIndex(date, productInfo, productInfoHash, updateRoot);
        }

        public Builder setDate(long date) {
            this.date = date;
            return this;
        }

        public Builder setProductInfo(String productInfo) {
            this.productInfo = productInfo;
            return this;
        }

        public Builder setProductInfoHash(String productInfoHash) {
            this.productInfoHash = productInfoHash;
            return this;
        }

        public Builder setUpdateRoot(String updateRoot) {
            this.updateRoot = updateRoot;
            return this;
        }
    }

    public static class Parse {
        /**
         * Parses CRDATE values of the form yyyyMMdd_HHmm in the device's default time zone, and
         * getTime turns the result into epoch milliseconds.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);

        public static ModuleIndex fromString(String indexData) throws ParseException, FailedValidationException {
            // An empty index fails here, but non-empty text without a "<" line fails later with
            // FailedValidationException.
            if (indexData.isEmpty()) throw new ParseException("Empty content", 0);

            // Accepts both LF and CRLF endings, and the hash input below always rejoins lines with
            // "\n", so either line ending gives the same checksum.
            String[] data = indexData.split("\r?\n");
            StringBuilder hashBuilder = new StringBuilder();
            Builder moduleIndexBuilder = new Builder();
            String checksum = null;
            for (String line : data) {
                if (line.startsWith("<")) {
                    // Drops the first and last characters, so the line "<abc>" yields "abc". Lines
                    // after this one are neither parsed nor hashed.
                    checksum = line.substring(1, line.length() - 1);
                    break;
                }

                // Every line before the checksum line counts toward the hash, including blank
                // lines and lines with unknown keys.
                hashBuilder.append(line).append("\n");
                String[] keyValuePair = line.split("=");
                // A value containing "=" splits into more than two parts and is ignored, as is
                // "KEY=" (one part). A key that appears twice keeps its last value.
                if (keyValuePair.length == 2) {
                    switch (keyValuePair[0]) {
                        case "CRDATE":
                            moduleIndexBuilder.setDate(DATE_FORMAT.parse(keyValuePair[1]).getTime());
                            break;
                        case "PRODUCTINFO":
                            moduleIndexBuilder.setProductInfo(keyValuePair[1]);
                            break;
                        case "PRODUCTINFOHASH":
                            moduleIndexBuilder.setProductInfoHash(keyValuePair[1]);
                            break;
                        case "UPDATEROOT":
                            moduleIndexBuilder.setUpdateRoot(keyValuePair[1]);
                            break;
                    }
                }
            }

            // The comparison is case-sensitive, so the checksum line must use the same letter case
            // as Hashes.md5 returns.
            if (checksum == null || !Hashes.md5(hashBuilder.toString()).equals(checksum)) {
                throw new FailedValidationException("Module index");
            } else {
                return moduleIndexBuilder.build();
            }
        }
    }

    /**
     * Null-aware string comparison: two nulls are equal, and null never equals a non-null string.
     */
    private boolean strEqualSafeCheck(String a, String b) {
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModuleIndex)) return false;

        ModuleIndex that = (ModuleIndex) o;

        return date == that.date
                && strEqualSafeCheck(productInfo, that.productInfo)
                && strEqualSafeCheck(productInfoHash, that.productInfoHash)
                && strEqualSafeCheck(updateRoot, that.updateRoot);
    }

    @Override
    public int hashCode() {
        // Only the low 32 bits of date go into the hash. Equal objects still get equal hashes
        // because equals compares the full long.
        int result = 31 + (int) date;
        result = 31 * result + (productInfo != null ? productInfo.hashCode() : 0);
        result = 31 * result + (productInfoHash != null ? productInfoHash.hashCode() : 0);
        result = 31 * result + (updateRoot != null ? updateRoot.hashCode() : 0);
        return result;
    }
}
