/*
 * Immutable record of one listed file, built only through Builder, whose fields default to "" and
 * 0 so an entry from an incomplete listing still builds. Downloader.downloadFile uses the name,
 * the zip size and zip checksums for the fetched copy, and the file size and file checksums for
 * the unpacked one. A checksum left as "" is skipped there, while a size left at 0 is still
 * checked.
 */
package com.brarilia.mavapi.update.model;

/**
 * A file of a module as an update info file lists it. {@code name} is its path on the update
 * server; the compressed copy lies next to it as {@code name + ".gz"}. Absent text values are "".
 */
public class FileEntry {
    public final String name;
    /**
     * Byte length of the compressed copy; Downloader fails the download when the fetched file's
     * length differs from it.
     */
    public final long zipSize;
    public final String zipMd5;
    public final String zipSha256;
    /**
     * Byte length after unpacking, checked the same way against the unpacked temporary file.
     */
    public final long fileSize;
    public final String fileMd5;
    public final String fileSha256;
    public final String peFileSha256;
    public final String vdfVersion;
    public final String vdfDate;
    public final String reqMinEngine;

    /**
     * Copies every field from the builder, so later setter calls on the same builder never change
     * an entry that is already built.
     */
    private FileEntry(Builder b) {
        name = b.name;
        zipSize = b.zipSize;
        zipMd5 = b.zipMd5;
        zipSha256 = b.zipSha256;
        fileSize = b.fileSize;
        fileMd5 = b.fileMd5;
        fileSha256 = b.fileSha256;
        peFileSha256 = b.peFileSha256;
        vdfVersion = b.vdfVersion;
        vdfDate = b.vdfDate;
        reqMinEngine = b.reqMinEngine;
    }

    /**
     * Mutable builder whose setters overwrite a value and return the builder so calls chain. build
     * may be called more than once, and each call makes a new entry from the current values. For
     * example, new Builder().setName("vdf/a.dat").setFileSize(10).build() gives zipSize 0 and
     * every checksum "".
     */
    public static class Builder {
        private String name = "";
        private long zipSize;
        private String zipMd5 = "";
        private String zipSha256 = "";
        private long fileSize;
        private String fileMd5 = "";
        private String fileSha256 = "";
        private String peFileSha256 = "";
        private String vdfVersion = "";
        private String vdfDate = "";
        private String reqMinEngine = "";

        public FileEntry build() {
            return new FileEntry(this);
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setZipSize(long zipSize) {
            this.zipSize = zipSize;
            return this;
        }

        public Builder setZipMd5(String zipMd5) {
            this.zipMd5 = zipMd5;
            return this;
        }

        public Builder setZipSha256(String zipSha256) {
            this.zipSha256 = zipSha256;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setFileMd5(String fileMd5) {
            this.fileMd5 = fileMd5;
            return this;
        }

        public Builder setFileSha256(String fileSha256) {
            this.fileSha256 = fileSha256;
            return this;
        }

        public Builder setPeFileSha256(String peFileSha256) {
            this.peFileSha256 = peFileSha256;
            return this;
        }

        public Builder setVdfVersion(String vdfVersion) {
            this.vdfVersion = vdfVersion;
            return this;
        }

        public Builder setVdfDate(String vdfDate) {
            this.vdfDate = vdfDate;
            return this;
        }

        public Builder setReqMinEngine(String reqMinEngine) {
            this.reqMinEngine = reqMinEngine;
            return this;
        }
    }
}
