/*
 * Part of the backend stand-in: the receiving end of the upload service (Qiniu form upload).
 */
package com.elmetia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes a multipart/form-data POST with fields token, key and file, stores the file's bytes under
 * the key (the hash when no key is given) and answers {"key":..., "hash":...}, the hash being the
 * upload service's etag of the bytes. A missing token gets 401, a missing file 400, a body that
 * breaks off is not stored.
 */
public class QiniuUploadHandler implements HttpHandler {
    private static final int BLOCK = 4 * 1024 * 1024;

    private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();

    /** The bytes stored under a key, or null. */
    public byte[] get(String key) {
        return stored.get(key);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.contains("boundary=")) {
                answer(exchange, 400, "{\"error\":\"not a multipart form\"}");
                return;
            }
            StandInServer.Call call = StandInServer.read(exchange);
            String token = call.params.get("token");
            byte[] file = call.files.get("file");
            // Any non-empty token is accepted here; Qiniu's upload service checks the upload
            // token's signature and expiry and answers 401 when that check fails.
            if (token == null || token.isEmpty()) {
                answer(exchange, 401, "{\"error\":\"bad token\"}");
                return;
            }
            if (file == null) {
                answer(exchange, 400, "{\"error\":\"file is empty\"}");
                return;
            }
            String hash = etag(file);
            String key = call.params.containsKey("key") ? call.params.get("key") : hash;
            // An earlier file under the same key is replaced without a check, whereas Qiniu
            // refuses to upload different content to a key that already exists (error 614) unless
            // the token's scope allows overwriting.
            stored.put(key, file);
            answer(exchange, 200, "{\"key\":\"" + key.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"hash\":\"" + hash + "\"}");
        } catch (IOException e) {
            // The client broke off: nothing is stored.
            exchange.close();
        }
    }

    /** The upload service's etag: SHA-1 of the data (or of the SHA-1s of its 4 MiB blocks). */
    static String etag(byte[] data) {
        try {
            byte[] digest;
            byte prefix;
            if (data.length <= BLOCK) {
                prefix = 0x16;
                digest = MessageDigest.getInstance("SHA-1").digest(data);
            } else {
                prefix = (byte) 0x96;
                MessageDigest all = MessageDigest.getInstance("SHA-1");
                for (int off = 0; off < data.length; off += BLOCK) {
                    MessageDigest block = MessageDigest.getInstance("SHA-1");
                    block.update(data, off, Math.min(BLOCK, data.length - off));
                    all.update(block.digest());
                }
                digest = all.digest();
            }
            byte[] out = new byte[digest.length + 1];
            out[0] = prefix;
            System.arraycopy(digest, 0, out, 1, digest.length);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
