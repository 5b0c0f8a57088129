/*
 * Keeps one persistent "last seen" instant in the app settings store and compares it with the
 * newest updatedAt in an announcement list to report whether anything is new. Both the stored
 * value and each list timestamp go through the same lenient parser, which maps anything unreadable
 * to EPOCH. EPOCH therefore acts as "never seen" for the marker and as "no timestamp" for list
 * items.
 */
package com.landabex.backend.service;

import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.repository.AppSettingRepository;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Tracks when the announcements were last seen, so announcements with a newer
 * {@code updatedAt} can be flagged as new.
 *
 * <p>"New" means an edit, not just a publish: a seen announcement that is
 * later updated carries a fresh {@code updatedAt} and reads as new again.
 * Comparing the newest {@code updatedAt} in the fetched list against the
 * last-seen instant captures both cases.
 *
 * <p>The last-seen marker is stored as an {@link AppSetting} under {@link #KEY},
 * so it survives restarts.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AnnouncementSeenService {

    /**
     * Setting id under which the last-seen instant is saved and looked up.
     */
    public static final String KEY = "announcements.lastSeenAt";

    private final AppSettingRepository appSettingRepository;
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /** When the announcements were last seen; {@code Instant.EPOCH} if never. */
    public Instant lastSeen() {
        // A missing row and an unparsable stored value both yield EPOCH, so every timestamped
        // announcement then counts as new.
        return appSettingRepository.findById(KEY)
                .map(AppSetting::getValue)
                .map(AnnouncementSeenService::parseQuietly)
                .orElse(Instant.EPOCH);
    }

    /** Marks the announcements as seen at {@code at}, or now when it is {@code null}. */
    public void markSeen(Instant at) {
        Instant value = at == null ? Instant.now() : at;
        // Instant.toString writes ISO-8601 with a Z suffix, which parseQuietly reads back through
        // Instant.parse.
        appSettingRepository.save(new AppSetting(KEY, value.toString()));
    }

    /**
     * True when the announcement list holds at least one announcement whose
     * {@code updatedAt} is after the last-seen instant — either a newly
     * published one or an edit to a previously seen one.
     *
     * @param announcementsJson {@code {"announcements":[...]}} JSON,
     *                          or {@code null}/blank when there is none
     */
    public boolean hasNew(String announcementsJson) {
        Instant newest = newestIn(announcementsJson);
        // A list with no readable timestamps is never new, even when nothing has been seen yet.
        return newest != null && newest.isAfter(lastSeen());
    }

    /**
     * The most recent {@code updatedAt} in the announcement list, or {@code null}
     * when the list has no readable timestamps. Used to decide whether any
     * announcement was updated after the last-seen instant (see {@link #hasNew}).
     */
    public Instant newestIn(String announcementsJson) {
        if (announcementsJson == null || announcementsJson.isBlank()) return null;
        try {
            JsonNode root = MAPPER.readTree(announcementsJson);
            // A missing key gives a non-array node, so the list is treated as having no timestamps
            // rather than failing.
            JsonNode list = root.path("announcements");
            if (!list.isArray()) return null;
            Instant newest = null;
            for (JsonNode item : list) {
                Instant at = parseQuietly(item.path("updatedAt").asText(null));
                // Missing or unreadable updatedAt values parse to EPOCH and are skipped, so they
                // can never make the list look new.
                if (at == null || at.equals(Instant.EPOCH)) continue;
                if (newest == null || at.isAfter(newest)) newest = at;
            }
            return newest;
        } catch (Exception e) {
            // A malformed list is treated as having nothing new.
            log.debug("Could not read the announcement list for the seen marker: {}", e.toString());
            return null;
        }
    }

    /**
     * Parses an ISO-8601 instant tolerantly: a value with an offset is parsed
     * as an instant, and a naive {@code yyyy-MM-dd'T'HH:mm:ss} is treated
     * as UTC. Unreadable or missing values fall back to {@link Instant#EPOCH}
     * (i.e. "never seen") rather than throwing.
     */
    private static Instant parseQuietly(String raw) {
        if (raw == null || raw.isBlank()) return Instant.EPOCH;
        String v = raw.trim();
        try {
            // Values that Instant.parse rejects, such as one with no zone, fall through to the
            // local date-time attempt.
            return Instant.parse(v);
        } catch (Exception e) {
            try {
                // A zoneless value is read as UTC, so the same text always maps to the same
                // instant whatever the server's default zone is.
                return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC);
            } catch (Exception e2) {
                log.debug("Unreadable announcement timestamp '{}'; treating as never seen", raw);
                return Instant.EPOCH;
            }
        }
    }
}
