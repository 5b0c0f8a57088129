/*
 * Stand-in for Google's OAuth token endpoint and Drive upload endpoint, used for local runs and
 * tests of the Google Drive backup (GoogleDriveBackupService). JDK only, listens on 127.0.0.1:
 *
 *     java stubs/GoogleApiStub.java [port]          (default port 8095)
 *
 * Point the backend at it with
 *     daman.backup.google.token-url=http://127.0.0.1:<port>/token
 *     daman.backup.google.upload-url=http://127.0.0.1:<port>/upload/drive/v3/files
 *     daman.backup.google.client-id=<any non-blank value>
 *
 * POST /token                   grant_type=authorization_code (any non-blank code, usable once)
 *                               or grant_type=refresh_token (a refresh token issued here);
 *                               issues random tokens and remembers them.
 * POST /upload/drive/v3/files   ?uploadType=multipart (JSON metadata part + content part) or
 *                               ?uploadType=media; needs "Authorization: Bearer <access token
 *                               issued here>"; stores the bytes in a temp folder and answers
 *                               {"id", "name", "size"}.
 * GET  /auth                    consent stand-in: no page, approves at once by redirecting (302)
 *                               to redirect_uri with a fresh code and the state it was given.
 * A test may also call the backend's callback with a code of its choosing.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleApiStub {

    private static final long ACCESS_TOKEN_SECONDS = 3600;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** access token -> expiry */
    private static final Map<String, Instant> ACCESS_TOKENS = new ConcurrentHashMap<>();
    private static final Set<String> REFRESH_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> USED_CODES = ConcurrentHashMap.newKeySet();

    private static Path storage;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        storage = Files.createTempDirectory("google-api-stub-");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth", GoogleApiStub::auth);
        server.createContext("/token", GoogleApiStub::token);
        server.createContext("/upload/drive/v3/files", GoogleApiStub::upload);
        server.start();
        System.out.println("GoogleApiStub on http://127.0.0.1:" + port + " - uploads stored in " + storage);
    }

    // ---- OAuth consent stand-in -----------------------------------------------

    private static void auth(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String redirect = query.get("redirect_uri");
            if (!"GET".equals(ex.getRequestMethod()) || blank(redirect) || blank(query.get("client_id"))
                    || !"code".equals(query.get("response_type"))) {
                json(ex, 400, "{\"error\":\"invalid_request\"}");
                return;
            }
            String location = redirect + (redirect.contains("?") ? "&" : "?")
                    + "code=" + URLEncoder.encode(randomToken("4/"), StandardCharsets.UTF_8)
                    + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(302, -1);
        } finally {
            ex.close();
        }
    }

    // ---- OAuth token endpoint -------------------------------------------------

    private static void token(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                json(ex, 405, "{\"error\":\"invalid_request\"}");
                return;
            }
            Map<String, String> form = parseForm(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only client_id is checked here, and client_secret and redirect_uri are ignored.
            // Google's token endpoint, by contrast, verifies the client secret and rejects a
            // redirect_uri that differs from the one used at authorization.
            if (blank(form.get("client_id"))) {
                json(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"missing client_id\"}");
                return;
            }
            String grant = form.getOrDefault("grant_type", "");
            switch (grant) {
                case "authorization_code" -> {
                    String code = form.get("code");
                    if (blank(code) || !USED_CODES.add(code)) {
                        json(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Bad code\"}");
                        return;
                    }
                    String access = issueAccessToken();
                    String refresh = randomToken("1//");
                    REFRESH_TOKENS.add(refresh);
                    // This reply carries no scope field, which Google's token response includes.
                    json(ex, 200, "{\"access_token\":\"" + access + "\",\"expires_in\":" + ACCESS_TOKEN_SECONDS
                            + ",\"refresh_token\":\"" + refresh + "\",\"token_type\":\"Bearer\"}");
                }
                case "refresh_token" -> {
                    String refresh = form.get("refresh_token");
                    // A refresh token here is accepted from any client_id and never expires or is
                    // revoked. Google ties a refresh token to the client it was issued to.
                    if (blank(refresh) || !REFRESH_TOKENS.contains(refresh)) {
                        json(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Token has been expired or revoked.\"}");
                        return;
                    }
                    json(ex, 200, "{\"access_token\":\"" + issueAccessToken() + "\",\"expires_in\":"
                            + ACCESS_TOKEN_SECONDS + ",\"token_type\":\"Bearer\"}");
                }
                default -> json(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
            }
        } finally {
            ex.close();
        }
    }

    private static String issueAccessToken() {
        String access = randomToken("ya29.");
        ACCESS_TOKENS.put(access, Instant.now().plusSeconds(ACCESS_TOKEN_SECONDS));
        return access;
    }

    // ---- Drive upload ---------------------------------------------------------

    private static void upload(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                json(ex, 405, error(405, "Method not allowed"));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Instant expiry = token == null ? null : ACCESS_TOKENS.get(token);
            if (expiry == null || Instant.now().isAfter(expiry)) {
                json(ex, 401, error(401, "Request had invalid authentication credentials."));
                return;
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String name;
            byte[] content;
            // Only multipart and media are accepted, so a resumable upload gets 400 here, although
            // the real Drive endpoint supports that upload type.
            String uploadType = query.getOrDefault("uploadType", "");
            if ("multipart".equals(uploadType)) {
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
                if (!m.find()) {
                    json(ex, 400, error(400, "Missing multipart boundary"));
                    return;
                }
                byte[][] parts = multipartParts(body, m.group(1));
                if (parts == null || parts.length != 2) {
                    json(ex, 400, error(400, "Expected a metadata part and a media part"));
                    return;
                }
                String meta = new String(parts[0], StandardCharsets.UTF_8);
                Matcher n = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(meta);
                // Only name is read from the metadata part; other fields such as parents or
                // mimeType have no effect here, unlike in Drive.
                name = n.find() ? n.group(1) : "Untitled";
                content = parts[1];
            } else if ("media".equals(uploadType)) {
                name = "Untitled";
                content = body;
            } else {
                json(ex, 400, error(400, "Invalid uploadType"));
                return;
            }
            String id = randomToken("");
            Files.write(storage.resolve(id), content);
            System.out.println("stored " + name + " (" + content.length + " bytes) as " + storage.resolve(id));
            // This reply always includes size and never mimeType, whatever the request's fields
            // parameter says. Drive v3 returns kind, id, name and mimeType by default, and returns
            // size only when fields asks for it.
            json(ex, 200, "{\"kind\":\"drive#file\",\"id\":\"" + id + "\",\"name\":\"" + name
                    + "\",\"size\":\"" + content.length + "\"}");
        } finally {
            ex.close();
        }
    }

    /** Bodies of the parts of a multipart body (headers stripped), or null when malformed. */
    private static byte[][] multipartParts(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        java.util.List<byte[]> parts = new java.util.ArrayList<>();
        int pos = indexOf(body, delim, 0);
        if (pos < 0) return null;
        while (true) {
            int lineEnd = pos + delim.length;
            if (lineEnd + 1 < body.length && body[lineEnd] == '-' && body[lineEnd + 1] == '-') {
                break; // closing delimiter
            }
            int headersEnd = indexOf(body, sep, lineEnd);
            if (headersEnd < 0) return null;
            int start = headersEnd + sep.length;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0) return null;
            parts.add(java.util.Arrays.copyOfRange(body, start, next));
            pos = next + 2;
        }
        return parts.toArray(new byte[0][]);
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- Helpers --------------------------------------------------------------

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}";
    }

    private static String randomToken(String prefix) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
