/*
 * Stand-in for the vendor's admin server (daman.trial.admin-url), used for local runs and tests of
 * the licence, catalogue, announcement and heartbeat clients (TrialRegistrationClient,
 * LicenseRenewalClient, FeatureCatalogClient, AnnouncementClient, AnnouncementImageCache,
 * ClientHeartbeatClient). JDK only, listens on 127.0.0.1:
 *
 *     java stubs/VendorAdminStub.java [port]          (default port 8090)
 *
 * Point the backend at it with daman.trial.admin-url=http://127.0.0.1:<port> (DAMAN_ADMIN_URL).
 *
 * POST /api/trial/register                 always refused: 404 {"error":"no_trial_for_machine"} for a
 *                                          restoreOnly request, otherwise 403 {"error":"trials_disabled"}.
 *                                          This stand-in never issues a licence key.
 * POST /api/license/renewal                always refused: 400 {"error":"invalid_license"} without a
 *                                          licenseKey, otherwise 404 {"error":"no_license_for_machine"}.
 * GET  /api/public/feature-catalog         a small catalogue {"currency", "features":[...]}.
 * GET  /api/public/announcements          {"announcements":[...]} with slug, title, body, updatedAt,
 *                                          imageVersion.
 * GET  /api/public/announcements/{slug}/image[?v=]
 *                                          a PNG drawn at start (image/png); 404 for an unknown slug.
 * POST /api/public/client-heartbeat        accepts the heartbeat JSON, prints it, answers 204.
 * GET  /api/public/client-heartbeat        the heartbeats received so far, as a JSON array.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves fixed replies from static state that main prepares once, before the server starts: the
 * announcement list JSON and one PNG, shared by every announcement slug, both tied to an
 * imageVersion of the start time in epoch seconds. Announcement updatedAt values step back one day
 * each from the start time, so the last entry carries the start time itself. The json helper sends
 * headers, then the body. Each handler closes its exchange in a finally block. Heartbeats are kept
 * only in memory, so a restart empties the GET list.
 */
public class VendorAdminStub {

    private static final Pattern IMAGE_PATH =
            Pattern.compile("^/api/public/announcements/([a-z0-9][a-z0-9-]{0,63})/image$");

    /** Announcements served, as (slug, title, body); their updatedAt is the stub's start time. */
    private static final String[][] ANNOUNCEMENTS = {
            {"welcome", "Welcome to Daman", "Thank you for installing Daman."},
            {"spring-update", "Spring update", "Faster reports and a new backup screen."},
    };

    private static final String CATALOG = """
            {"currency":"USD","features":[\
            {"key":"barcode","name":"Barcode scanning","price":0},\
            {"key":"multiCurrency","name":"Multiple currencies","price":5},\
            {"key":"tableOrders","name":"Table orders","price":10},\
            {"key":"googleDriveBackup","name":"Google Drive backup","price":3}]}""";

    private static final List<String> HEARTBEATS = new CopyOnWriteArrayList<>();

    private static String announcementsJson;
    private static String imageVersion;
    private static byte[] png;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Instant started = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        imageVersion = Long.toString(started.getEpochSecond());
        png = drawPng();
        StringBuilder list = new StringBuilder("{\"announcements\":[");
        for (int i = 0; i < ANNOUNCEMENTS.length; i++) {
            if (i > 0) list.append(',');
            list.append("{\"slug\":\"").append(ANNOUNCEMENTS[i][0])
                    .append("\",\"title\":\"").append(ANNOUNCEMENTS[i][1])
                    .append("\",\"body\":\"").append(ANNOUNCEMENTS[i][2])
                    .append("\",\"updatedAt\":\"").append(started.minus(ANNOUNCEMENTS.length - 1 - i, ChronoUnit.DAYS))
                    .append("\",\"imageVersion\":\"").append(imageVersion).append("\"}");
        }
        announcementsJson = list.append("]}").toString();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/trial/register", VendorAdminStub::trialRegister);
        server.createContext("/api/license/renewal", VendorAdminStub::licenseRenewal);
        server.createContext("/api/public/feature-catalog", ex -> get(ex, CATALOG));
        server.createContext("/api/public/announcements", VendorAdminStub::announcements);
        server.createContext("/api/public/client-heartbeat", VendorAdminStub::heartbeat);
        server.start();
        System.out.println("VendorAdminStub on http://127.0.0.1:" + port);
    }

    // ---- Licence services: always refused --------------------------------------

    private static void trialRegister(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                json(ex, 405, "{\"error\":\"method_not_allowed\"}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("trial register refused: " + body);
            if (body.matches("(?s).*\"restoreOnly\"\\s*:\\s*true.*")) {
                json(ex, 404, "{\"error\":\"no_trial_for_machine\",\"message\":\"No trial is registered for this machine.\"}");
            } else {
                json(ex, 403, "{\"error\":\"trials_disabled\",\"message\":\"Trials are not offered by this server.\"}");
            }
        } finally {
            ex.close();
        }
    }

    private static void licenseRenewal(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                json(ex, 405, "{\"error\":\"method_not_allowed\"}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("licence renewal refused (" + body.length() + " bytes)");
            if (!body.matches("(?s).*\"licenseKey\"\\s*:\\s*\"[^\"]+\".*")) {
                json(ex, 400, "{\"error\":\"invalid_license\",\"message\":\"A licence key is required.\"}");
            } else {
                json(ex, 404, "{\"error\":\"no_license_for_machine\",\"message\":\"No licence is held for this machine.\"}");
            }
        } finally {
            ex.close();
        }
    }

    // ---- Public content ---------------------------------------------------------

    private static void announcements(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/public/announcements") || path.equals("/api/public/announcements/")) {
            get(ex, announcementsJson);
            return;
        }
        try {
            Matcher m = IMAGE_PATH.matcher(path);
            boolean known = false;
            if (m.matches()) {
                for (String[] a : ANNOUNCEMENTS) known |= a[0].equals(m.group(1));
            }
            if (!"GET".equals(ex.getRequestMethod())) {
                json(ex, 405, "{\"error\":\"method_not_allowed\"}");
            } else if (!known) {
                json(ex, 404, "{\"error\":\"not_found\"}");
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(png);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static void heartbeat(HttpExchange ex) throws IOException {
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                json(ex, 200, "[" + String.join(",", HEARTBEATS) + "]");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                json(ex, 405, "{\"error\":\"method_not_allowed\"}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            HEARTBEATS.add(body);
            System.out.println("heartbeat received: " + body);
            ex.sendResponseHeaders(204, -1);
        } finally {
            ex.close();
        }
    }

    // ---- Helpers ----------------------------------------------------------------

    /** A 96x64 PNG: a coloured field with a white bar. */
    private static byte[] drawPng() throws IOException {
        BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1E, 0x6F, 0xA8));
        g.fillRect(0, 0, 96, 64);
        g.setColor(Color.WHITE);
        g.fillRect(12, 26, 72, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void get(HttpExchange ex, String body) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                json(ex, 405, "{\"error\":\"method_not_allowed\"}");
            } else {
                json(ex, 200, body);
            }
        } finally {
            ex.close();
        }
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
