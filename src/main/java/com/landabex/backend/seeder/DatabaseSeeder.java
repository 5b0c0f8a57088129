/*
 * Runs at startup with order 55, inside one transaction, so it comes before the runners ordered
 * 2650 or near lowest precedence. It makes sure base records exist in this order: a default
 * category, a master admin, a configured client admin, then permissions, system data and price
 * lists through other seeders, and finally an optional demo dataset. The category and user steps
 * check before inserting, so repeated boots add nothing. client.config.json is read once and
 * shared by the client-user and demo steps, and a null config makes both do nothing.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.entity.Category;
import com.landabex.backend.entity.User;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.UserRepository;
import com.landabex.backend.util.DbResetMarker;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Component
@Slf4j
@Order(55)
@RequiredArgsConstructor
public class DatabaseSeeder implements CommandLineRunner {

    private final UserRepository userRepository;
    private final CategoryRepository categoryRepository;
    private final ObjectMapper objectMapper;
    private final PasswordEncoder passwordEncoder;
    /**
     * The demo seeders are provided lazily, so only the seeder for the chosen store type is
     * obtained, and only when demo seeding is enabled.
     */
    private final ObjectProvider<ProductsSeeder> productsSeeder;
    private final ObjectProvider<DemoDataSeeder> demoDataSeeder;
    private final ObjectProvider<GroceryDataSeeder> groceryDataSeeder;
    private final ObjectProvider<PackagingDataSeeder> packagingDataSeeder;
    private final ObjectProvider<NutsDairyDataSeeder> nutsDairyDataSeeder;
    private final ObjectProvider<VarietyDataSeeder> varietyDataSeeder;
    private final SystemDataSeeder systemDataSeeder;
    private final PermissionsSeeder permissionsSeeder;
    private final DefaultPriceListSeeder defaultPriceListSeeder;

    /** Used to locate the live database file for the skip-demo-reseed marker. */
    @Value("${spring.datasource.url:}")
    private String datasourceUrl;

    @Override
    @Transactional
    public void run(String... args) {
        // Read first because both seedClientUser and maybeSeedDemoData need it.
        JsonNode clientConfig = readClientConfig();

        seedDefaultCategory();                                                       // always
        seedMasterUser();                                                            // always
        seedClientUser(clientConfig);                                                // always
        // These four seeders run on every boot, with no condition in this class.
        permissionsSeeder.seed();
        systemDataSeeder.seed();
        defaultPriceListSeeder.seed();
        defaultPriceListSeeder.seedWholesale();

        // Demo data comes last, after categories, users and price lists are in place.
        maybeSeedDemoData(clientConfig);
    }

    /**
     * Seeds the demo dataset only when {@code features.seedDemoData} is true in
     * {@code client.config.json}; {@code storeType} picks the dataset (mobile by
     * default). A present skip-demo-reseed marker is consumed and skips seeding
     * for this boot.
     */
    private void maybeSeedDemoData(JsonNode clientConfig) {
        // The marker is checked before the config, so it is consumed on any boot where it exists,
        // even when demo seeding is disabled or the config is missing.
        if (skipDemoReseedMarkerPresent()) {
            log.info("seedDemoData: skip-demo-reseed marker found — skipping this boot only "
                + "(one-shot, requested via a 'reset database without demo data' action)");
            return;
        }
        if (clientConfig == null) return;
        // path() yields a missing node rather than null, so an absent features object or
        // seedDemoData key reads as false.
        boolean enabled = clientConfig.path("features").path("seedDemoData").asBoolean(false);
        if (!enabled) return;

        // Matching ignores case, and any other value, such as "Electronics", or a missing
        // storeType falls through to the mobile dataset.
        String storeType = clientConfig.path("storeType").asText("mobile");
        if ("grocery".equalsIgnoreCase(storeType)) {
            log.info("seedDemoData: using grocery store dataset");
            groceryDataSeeder.getObject().seed();
        } else if ("packaging".equalsIgnoreCase(storeType)) {
            log.info("seedDemoData: using packaging manufacturer dataset");
            packagingDataSeeder.getObject().seed();
        } else if ("nutsdairy".equalsIgnoreCase(storeType)) {
            log.info("seedDemoData: using nuts/spices/dairy shop dataset");
            nutsDairyDataSeeder.getObject().seed();
        } else if ("variety".equalsIgnoreCase(storeType)) {
            log.info("seedDemoData: using variety/department store dataset");
            varietyDataSeeder.getObject().seed();
        } else {
            log.info("seedDemoData: using mobile store dataset");
            demoDataSeeder.getObject().seed();
        }
    }

    /**
     * Takes the database file from the SQLite datasource URL and consumes the
     * marker beside it; other datasources have no marker.
     */
    private boolean skipDemoReseedMarkerPresent() {
        // For example, jdbc:sqlite:store.db gives the path store.db. A relative path like this is
        // resolved against the working directory.
        if (datasourceUrl != null && datasourceUrl.startsWith("jdbc:sqlite:")) {
            Path liveDb = Path.of(
                datasourceUrl.substring("jdbc:sqlite:".length()));
            return DbResetMarker.consume(liveDb);
        }
        return false;
    }

    /**
     * Looked up on the classpath, not the file system. Returns null when the resource is absent or
     * reading throws IOException.
     */
    private JsonNode readClientConfig() {
        ClassPathResource configResource = new ClassPathResource("client.config.json");
        if (!configResource.exists()) {
            return null;
        }
        try {
            return objectMapper.readTree(configResource.getInputStream());
        } catch (IOException e) {
            log.warn("Could not read client.config.json");
            return null;
        }
    }

    private void seedDefaultCategory() {
        // Checked by exact name, so if the default category is renamed, a new one is created on
        // the next boot.
        if (!categoryRepository.existsByName("غير مصنف")) {
            Category cat = new Category();
            cat.setName("غير مصنف");
            cat.setDescription("التصنيف الافتراضي للمنتجات الغير مصنفة");
            categoryRepository.save(cat);
            log.info("Seeded default 'غير مصنف' category");
        }
    }

    private void seedMasterUser() {
        // Master account is not driven by client.config.json.
        // Checked by username alone — if master exists, skip (leave password as-is)
        Optional<User> existing = userRepository.findByUsername("master");
        if (existing.isPresent()) {
            return;
        }
        // Created as ADMIN with a fixed initial password that is encoded through the
        // PasswordEncoder before saving.
        User master = new User();
        master.setUsername("master");
        master.setPassword(passwordEncoder.encode("master"));
        master.setRole("ADMIN");
        userRepository.save(master);
        log.info("Seeded master user");
    }

    private void seedClientUser(JsonNode clientConfig) {
        // Credentials come from client.config.json; missing ones skip seeding.
        String username = "";
        String password = "";
        String clientCode = "";
        if (clientConfig != null) {
            clientCode = clientConfig.path("clientCode").asText("");
            JsonNode credentials = clientConfig.get("credentials");
            if (credentials != null) {
                username = credentials.path("username").asText("");
                password = credentials.path("password").asText("");
            }
        }
        // A blank or missing username or password in the config skips the whole step, including
        // the rename below.
        if (username.isBlank() || password.isBlank()) {
            log.info("No client credentials in config — skipping client user seeding");
            return;
        }

        Optional<User> byUsername = userRepository.findByUsername(username);
        if (byUsername.isPresent()) {
            // Existing target user: leave its password (and role) alone.
            log.debug("Client user '{}' already exists — leaving credentials as-is.", username);
            return;
        }

        // Rename the first non-master ADMIN user to the configured username;
        // create a fresh admin if none exists.
        final String finalUsername = username;
        // Copies the values into effectively final locals so the lambdas below can use them.
        final String finalPassword = password;
        // Scans users in repository order and renames the first non-master ADMIN. For example,
        // admins master, admin and admin2 with configured name shop1 turn admin into shop1. The
        // configured password is used only when a new user has to be created.
        userRepository.findAll().stream()
                .filter(u -> "ADMIN".equals(u.getRole()) && !"master".equals(u.getUsername()))
                .findFirst()
                .ifPresentOrElse(
                        user -> {
                            user.setUsername(finalUsername);
                            // Only the username is changed here; the password stays
                            userRepository.save(user);
                            log.info("Renamed client admin user to '{}' from config (password left unchanged).", finalUsername);
                        },
                        () -> {
                            User user = new User();
                            user.setUsername(finalUsername);
                            user.setPassword(passwordEncoder.encode(finalPassword));
                            user.setRole("ADMIN");
                            userRepository.save(user);
                            log.info("Seeded client user: {}", finalUsername);
                        }
                );
    }
}
