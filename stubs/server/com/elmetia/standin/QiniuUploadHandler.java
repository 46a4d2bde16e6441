/*
 * Part of the backend stand-in: the receiving end of the upload service (Qiniu form upload).
 */
package com.elmetia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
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
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) {
                answer(exchange, 400, "{\"error\":\"not a multipart form\"}");
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, byte[]> parts = parse(body, type.substring(at + 9).replace("\"", "").trim());
            byte[] token = parts.get("token");
            byte[] file = parts.get("file");
            if (token == null || token.length == 0) {
                answer(exchange, 401, "{\"error\":\"bad token\"}");
                return;
            }
            if (file == null) {
                answer(exchange, 400, "{\"error\":\"file is empty\"}");
                return;
            }
            String hash = etag(file);
            String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
            stored.put(key, file);
            answer(exchange, 200, "{\"key\":\"" + key.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"hash\":\"" + hash + "\"}");
        } catch (IOException e) {
            // The client broke off: nothing is stored.
            exchange.close();
        }
    }

    private static Map<String, byte[]> parse(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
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
