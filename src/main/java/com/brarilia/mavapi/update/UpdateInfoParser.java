/*
 * Reads the update-info XML of one module into a ModuleEntry. verifyAndParseFile runs
 * SecurityCheck's integrity check on the file before reading it as UTF-8. parse expects an UPDATE
 * root and returns the first MODULE element. readModule collects its FILE elements into a map
 * keyed by file name, and readFileEntry fills a FileEntry.Builder from the child elements. Unknown
 * elements are skipped whole at any level through skip, which counts nested tags.
 */
package com.brarilia.mavapi.update;

import android.util.Log;
import android.util.Xml;

import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateInfoParser {
    public static ModuleEntry verifyAndParseFile(File updateInfoFile) throws IOException, ParseException {
        // A missing file is not an error: it yields a module with empty name and date and no
        // files, so nothing will be downloaded.
        if (!updateInfoFile.exists()) {
            return new ModuleEntry("", "", new HashMap<>());
        } else {
            try {
                // The check runs before any parsing, so a file that fails it is never read.
                if (!SecurityCheck.checkIntegrity(updateInfoFile.getAbsolutePath())) {
                    throw new FailedValidationException("Validation failed for info file " + updateInfoFile.getAbsolutePath());
                }
            } catch (UnsatisfiedLinkError e) {
                // An UnsatisfiedLinkError here means the check's native code is not available, and
                // it is reported as an initialization failure.
                throw new ExceptionInInitializerError("Mavapi was not initialized successfully");
            }

            try (BufferedSource bufferedSource = Okio.buffer(Okio.source(updateInfoFile))) {
                return UpdateInfoParser.parse(bufferedSource.readUtf8());
            }
        }
    }

    /**
     * Passing null to require means the element's namespace is not checked, which matches the
     * parser having namespace processing turned off.
     */
    private static final String NO_NAMESPACE = null;

    static ModuleEntry parse(String xmlData) throws ParseException {
        try (StringReader xml = new StringReader(xmlData)){
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xml);
            parser.nextTag();
            // The first tag in the document must be UPDATE, or require throws and parse ends with
            // ParseException.
            parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "UPDATE");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the module tag
                if (name.equals("MODULE")) {
                    // Only the first MODULE is read. Any later MODULE elements are ignored.
                    return readModule(parser);
                } else {
                    skip(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // XML and IO errors are logged and then fall through to the ParseException below, so
            // callers see one checked failure type.
            Log.e("UpdateInfoParser", e.getMessage());
        }

        throw new ParseException("Can't parse module information", 0);
    }

    private static ModuleEntry readModule(XmlPullParser parser) throws IOException, XmlPullParserException {
        String vdfDate = null;
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "MODULE");
        Map<String, FileEntry> fileEntries = new HashMap<>();
        // May be null when the attribute is absent. The module's VdfDate, by contrast, is read
        // from an attribute, while a file's VdfDate is read from element text.
        String moduleName = parser.getAttributeValue(null, "NAME");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("VdfDate")) {
                vdfDate = parser.getAttributeValue(null, "value");
                parser.nextTag();
            } else if (name.equals("FILE")) {
                FileEntry fileEntry = readFileEntry(parser);
                // Keyed by the NAME value, so two FILE elements with the same name keep only the
                // later one.
                fileEntries.put(fileEntry.name, fileEntry);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "MODULE");

        return new ModuleEntry(moduleName, vdfDate, fileEntries);
    }

    private static FileEntry readFileEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        FileEntry.Builder builder = new FileEntry.Builder();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "FILE");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            switch (name) {
                case "ZIPSIZE":
                    // These value-attribute tags are expected to be empty elements, and nextTag
                    // moves onto their end tag so the loop continues at the next sibling.
                    builder.setZipSize(Long.parseLong(parser.getAttributeValue(null, "value")));
                    parser.nextTag();
                    break;
                case "ZIPMD5":
                    builder.setZipMd5(parser.getAttributeValue(null, "value"));
                    parser.nextTag();
                    break;
                case "NAME":
                    builder.setName(parser.getAttributeValue(null, "value"));
                    parser.nextTag();
                    break;
                case "FILESIZE":
                    builder.setFileSize(Long.parseLong(parser.getAttributeValue(null, "value")));
                    parser.nextTag();
                    break;
                case "FILEMD5":
                    builder.setFileMd5(parser.getAttributeValue(null, "value"));
                    parser.nextTag();
                    break;
                case "VdfVersion":
                    builder.setVdfVersion(readText(parser));
                    break;
                case "VdfDate":
                    builder.setVdfDate(readText(parser));
                    break;
                case "ReqMinEngine":
                    builder.setReqMinEngine(readText(parser));
                    break;
                case "CHECKSUM":
                    String type = parser.getAttributeValue("", "type");
                    String algorithm = parser.getAttributeValue("", "algorithm");
                    String value = parser.getAttributeValue("", "value");
                    // only sha256 checksums are used, all others are skipped
                    if (type != null && algorithm != null && value != null
                            && !type.isEmpty() && !algorithm.isEmpty() && !value.isEmpty()
                            && algorithm.equals("SHA256")) {
                        switch (type) {
                            case "ZIP":
                                builder.setZipSha256(value);
                                break;
                            case "FILE":
                                builder.setFileSha256(value);
                                break;
                            case "PEFILE":
                                builder.setPeFileSha256(value);
                                break;
                        }
                        parser.nextTag();
                    } else {
                        // A rejected CHECKSUM is skipped whole, children included, instead of
                        // being stepped over with nextTag.
                        skip(parser);
                    }
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "FILE");
        return builder.build();
    }

    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An element with no text, such as "<VdfVersion/>", yields "", and the end tag is then
        // consumed by the caller's loop instead of by nextTag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText().trim();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and everything nested in it. Depth starts at 1 for the current
     * start tag, so "<a><b/></a>" goes 1, 2, 1, 0 and stops on a's end tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
