/*
 * Stand-in for the MAVAPI update server: HTTP on 127.0.0.1 at a given port (0 picks a free one),
 * serving a folder that holds one sub-folder per module:
 * - GET /<module>/<module>.info: the module's update info, generated from the files in
 *   <root>/<module>/ (name, sizes and SHA-256 checksums of each file and of its gzip copy), in the
 *   <UPDATE><MODULE NAME=".."><FILE>..</FILE></MODULE></UPDATE> form UpdateInfoParser reads,
 *   followed by the integrity line SecurityCheck checks;
 * - GET /<module>/<file>.gz: the file, gzip-compressed;
 * - 404 for anything else, e.g. a module it doesn't have.
 * Run: java ... com.brarilia.mavapi.update.MavapiUpdateServer <folder> <port>
 */
package com.brarilia.mavapi.update;

import com.brarilia.mavapi.utils.Hashes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

public class MavapiUpdateServer {
    private final File root;
    private final HttpServer server;

    public MavapiUpdateServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @return the base address to set as a MavapiConfig.UpdateServer
     */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = null;
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 3 && parts[1].matches("[\\w.-]+") && !parts[1].startsWith(".")) {
            File module = new File(root, parts[1]);
            if (parts[2].equals(parts[1] + ".info") && module.isDirectory()) {
                body = info(module).getBytes(StandardCharsets.UTF_8);
            } else if (parts[2].endsWith(".gz") && !parts[2].startsWith(".")) {
                File file = new File(module, parts[2].substring(0, parts[2].length() - 3));
                if (file.isFile()) {
                    body = gzip(Files.readAllBytes(file.toPath()));
                }
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String info(File module) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UPDATE>\n<MODULE NAME=\"")
                .append(module.getName()).append("\">\n");
        File[] files = module.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            byte[] content = Files.readAllBytes(file.toPath());
            byte[] zip = gzip(content);
            xml.append("<FILE>\n")
                    .append("<NAME value=\"").append(module.getName()).append('/').append(file.getName()).append("\"/>\n")
                    .append("<ZIPSIZE value=\"").append(zip.length).append("\"/>\n")
                    .append("<FILESIZE value=\"").append(content.length).append("\"/>\n")
                    .append("<CHECKSUM type=\"ZIP\" algorithm=\"SHA256\" value=\"").append(Hashes.sha256(zip)).append("\"/>\n")
                    .append("<CHECKSUM type=\"FILE\" algorithm=\"SHA256\" value=\"").append(Hashes.sha256(content)).append("\"/>\n")
                    .append("</FILE>\n");
        }
        xml.append("</MODULE>\n</UPDATE>\n");
        return xml + SecurityCheck.MARK + Hashes.sha256(xml.toString().getBytes(StandardCharsets.UTF_8)) + "-->\n";
    }

    private static byte[] gzip(byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(content);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        MavapiUpdateServer server = new MavapiUpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("MAVAPI update server at " + server.getAddress());
    }
}
