// Replacement server: the object store the app's AWS SDK calls reach (path-style /s3/{bucket}/{key}), objects kept in memory.
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PUT stores the body (decoding the SDK's signed aws-chunked form) and answers its MD5 as the
 * ETag; HEAD and GET answer 404 for a missing key. Only the buckets the server hands out exist:
 * any other bucket answers 404 NoSuchBucket, as S3 does.
 */
final class ObjectStore {
    private static final Set<String> BUCKETS = Set.of("sylelia-accordion", "sylelia-envelopes", "sylelia-contacts");
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    volatile boolean refuseUploads;

    void handle(HttpExchange ex, String method, String path) throws IOException {
        String name = URLDecoder.decode(path, StandardCharsets.UTF_8);
        int slash = name.indexOf('/');
        // A path that names only a bucket gets NoSuchBucket even for a listed bucket, where S3
        // would answer a GET with the bucket's object listing.
        if (slash < 0 || !BUCKETS.contains(name.substring(0, slash))) {
            ex.getRequestBody().readAllBytes();
            send(ex, 404, "NoSuchBucket", method);
            return;
        }
        if (method.equals("PUT") && refuseUploads) {
            ex.getRequestBody().readAllBytes();
            send(ex, 403, "AccessDenied", method);
            return;
        }
        if (method.equals("PUT")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (sha != null && sha.startsWith("STREAMING-")) {
                body = unchunk(body);
            }
            objects.put(name, body);
            ex.getResponseHeaders().set("ETag", etag(body));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        // Any method other than PUT, DELETE included, falls through to this read; S3 would remove
        // the object on DELETE and answer 204.
        byte[] object = objects.get(name);
        if (object == null) {
            send(ex, 404, "NoSuchKey", method);
            return;
        }
        ex.getResponseHeaders().set("ETag", etag(object));
        // The Content-Type sent with the PUT is not kept, so reads always say octet-stream, where
        // S3 returns the stored type.
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(object.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, object.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(object);
        }
    }

    /** aws-chunked: "hex-size;chunk-signature=...\r\n" + data + "\r\n", ending with a zero-size chunk. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int end = indexOfCrLf(body, at);
            String header = new String(body, at, end - at, StandardCharsets.US_ASCII);
            // The chunk signature after ';' is dropped without being verified, where S3 verifies
            // each one.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, end + 2, size);
            at = end + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrLf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') {
                return i;
            }
        }
        return b.length;
    }

    private static String etag(byte[] body) {
        try {
            return "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body))) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String code, String method) throws IOException {
        if (method.equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, xml.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(xml);
        }
    }
}
