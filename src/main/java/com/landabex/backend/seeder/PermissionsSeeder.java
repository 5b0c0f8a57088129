/*
 * Seeds the permission catalogue and a default "user" account. `seed()` runs both steps in one
 * transaction, and the order matters. First, every key in `ALL_PERMISSIONS` is inserted or has its
 * Arabic text synced, and some new keys are granted to users based on what they already held. Then
 * the "user" account is created from permissions looked up by key, which only works once the first
 * step has saved them. The grant decisions are taken from a snapshot of the permissions table read
 * before anything is inserted.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.entity.Permission;
import com.landabex.backend.entity.User;
import com.landabex.backend.repository.PermissionRepository;
import com.landabex.backend.repository.UserRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
@Slf4j
public class PermissionsSeeder {

    /**
     * Repositories and encoder are injected through the Lombok-generated constructor for the final
     * fields.
     */
    private final UserRepository userRepository;
    private final PermissionRepository permissionRepository;
    private final PasswordEncoder passwordEncoder;

    /**
     * `LinkedHashMap` keeps the listed order, so missing keys are inserted and logged in this
     * order; each value is the text stored in `arTranslation`.
     */
    private static final Map<String, String> ALL_PERMISSIONS = new LinkedHashMap<>() {{
        // نظرة عامة — عرض البطاقات/الأرقام
        put("PAGE_DASHBOARD",                  "صفحة لوحة التحكم");
        put("DASHBOARD_SAFE_BALANCE",          "الرصيد الآمن الإجمالي");
        put("DASHBOARD_TODAY_PERFORMANCE",     "أداء اليوم");
        put("DASHBOARD_CASH_DRAWER",           "صندوق النقد اليوم");
        // عمليات البيع
        put("ADD_SALE",                        "إضافة بيع جديد");
        put("SHOW_COSTS",                      "عرض التكاليف والأرباح");
        // On a database that has `DASHBOARD_TODAY_PERFORMANCE` but not this key,
        // `seedAllPermissions` also grants it to every holder of `DASHBOARD_TODAY_PERFORMANCE`.
        put("QUICK_SALE_TODAY_TOTAL",          "إجمالي مبيعات اليوم في البيع السريع");
        put("EDIT_CARD_PRICE",                 "تعديل سعر البيع من الكرت");
        put("EDIT_CARD_IMAGE",                 "تعديل صورة المادة من الكرت");
        put("CANCEL_SALE",                     "إلغاء فاتورة بيع");
        put("RETURN_SALE",                     "إرجاع أصناف من فاتورة بيع");
        put("EDIT_SALE",                       "تعديل فاتورة بيع");
        // الصفحات الأساسية
        put("PAGE_TRANSACTIONS",               "صفحة المبيعات");
        put("PAGE_PRODUCTS",                   "صفحة المنتجات");
        put("PAGE_CATEGORIES",                 "صفحة التصنيفات");
        put("PAGE_PURCHASES",                  "صفحة المشتريات");
        put("PAGE_SUPPLIERS",                  "صفحة الموردين");
        put("PAGE_CLIENTS",                    "صفحة العملاء");
        put("PAGE_REPORTS",                    "صفحة التقارير");
        put("PAGE_SHIFTS",                     "صفحة الورديات");
        put("PAGE_SETTINGS",                   "صفحة الإعدادات");
        // المحاسبة والمالية
        put("PAGE_ACCOUNT_STATEMENT",          "صفحة كشف الحساب");
        put("PAGE_ITEM_LEDGER",                "صفحة دفتر الأصناف");
        put("PAGE_STOCK_RECONCILIATION",       "صفحة جرد المخزون");
        put("PAGE_PAYMENTS",                   "صفحة المدفوعات");
        put("PAGE_ACCOUNTING",                 "صفحة المحاسبة");
        put("PAGE_CASH_BOOK",                  "صفحة دفتر النقدية");
        put("PAGE_FIXED_ASSETS",               "صفحة الأصول الثابتة");
        put("PAGE_EXPENSES",                   "صفحة المصروفات");
        // التجارة والتشغيل
        put("PAGE_PRICE_LISTS",                "صفحة قوائم الأسعار");
        put("PAGE_QUOTATIONS",                 "صفحة عروض الأسعار");
        put("PAGE_MANUFACTURING",              "صفحة التصنيع");
        put("PAGE_CONSIGNMENT",                "صفحة البضاعة بالأمانة");
        put("PAGE_TABLE_ORDERS",               "صفحة الطاولات");
        // On a database that has `PAGE_TABLE_ORDERS` but not this key, `seedAllPermissions` also
        // grants it to every holder of `PAGE_TABLE_ORDERS`.
        put("PAGE_QUICK_SALE",                 "صفحة البيع السريع");
        put("PAGE_CURRENCY_EXCHANGE",          "صفحة تصريف العملات");
        put("PAGE_REPAIR",                     "صفحة الصيانة");
        put("PAGE_SUBSCRIPTIONS",              "صفحة الاشتراكات");
        put("PAGE_WORKERS",                    "صفحة العمال ونسبهم");
    }};

    // الصلاحيات الافتراضية لحساب "user"
    private static final List<String> DEFAULT_USER_PERMISSIONS = List.of("ADD_SALE", "PAGE_DASHBOARD");

    /**
     * Runs both steps in one transaction, so a missing default permission in `seedUserAccount`
     * rolls back the permission inserts too; `seedUserAccount` must run second because its lookups
     * throw if the keys are not saved yet.
     */
    @Transactional
    public void seed() {
        seedAllPermissions();
        seedUserAccount();
    }

    /**
     * Inserts missing permissions and keeps the Arabic translations of existing ones in sync.
     * Permissions introduced on a database that already has related ones are granted to
     * the holders of those related permissions.
     */
    private void seedAllPermissions() {
        // Snapshot taken before any insert, so the flags below describe the database as it was;
        // `toMap` throws `IllegalStateException` if two rows share a key.
        Map<String, Permission> existingByKey = permissionRepository.findAll().stream()
                .collect(Collectors.toMap(Permission::getKey, p -> p));

        // On a fresh, empty database all three flags are false, so nothing is granted beyond the
        // defaults of the "user" account.
        boolean quickSaleIsNew =
                !existingByKey.containsKey("PAGE_QUICK_SALE")
                        && existingByKey.containsKey("PAGE_TABLE_ORDERS");

        // Example: a database holding only `ADD_SALE` and `PAGE_PRODUCTS` gives true here, and
        // every existing user then receives `PAGE_DASHBOARD`.
        boolean dashboardIsNew =
                !existingByKey.containsKey("PAGE_DASHBOARD") && !existingByKey.isEmpty();

        boolean todayTotalIsNew =
                !existingByKey.containsKey("QUICK_SALE_TODAY_TOTAL")
                        && existingByKey.containsKey("DASHBOARD_TODAY_PERFORMANCE");

        for (Map.Entry<String, String> entry : ALL_PERMISSIONS.entrySet()) {
            Permission existing = existingByKey.get(entry.getKey());
            if (existing == null) {
                permissionRepository.save(new Permission(entry.getKey(), entry.getValue()));
                log.info("Seeded permission: {}", entry.getKey());
            } else {
                // Keep arTranslation in sync in case it was refined in code
                if (!entry.getValue().equals(existing.getArTranslation())) {
                    // Saves only when the text differs, so unchanged permissions are never
                    // rewritten.
                    existing.setArTranslation(entry.getValue());
                    permissionRepository.save(existing);
                }
            }
        }

        // Grant PAGE_QUICK_SALE to anyone who previously had PAGE_TABLE_ORDERS
        if (quickSaleIsNew) {
            // Grants run after the loop because `grantToHoldersOf` looks the new key up by
            // `findByKey` and returns early if it was not saved yet.
            grantToHoldersOf("PAGE_QUICK_SALE", "PAGE_TABLE_ORDERS");
        }

        // Grant QUICK_SALE_TODAY_TOTAL to anyone who previously had DASHBOARD_TODAY_PERFORMANCE
        if (todayTotalIsNew) {
            grantToHoldersOf("QUICK_SALE_TODAY_TOTAL", "DASHBOARD_TODAY_PERFORMANCE");
        }

        // PAGE_DASHBOARD is new on a database that already had permissions: grant it to every user
        if (dashboardIsNew) {
            grantToHoldersOf("PAGE_DASHBOARD", null);
        }
    }

    // Grants newKey to every user who holds oldKey.
    // oldKey=null → grant to everyone already on the system.
    private void grantToHoldersOf(String newKey, String oldKey) {
        // If the new key cannot be found, nothing is granted and nothing is logged.
        Permission granted = permissionRepository.findByKey(newKey).orElse(null);
        if (granted == null) return;
        for (User u : userRepository.findAll()) {
            // With a null `oldKey` every user qualifies; otherwise a user qualifies only if one of
            // their permissions has exactly that key.
            boolean hasOld = (oldKey == null) ||
                    u.getPermissions().stream().anyMatch(p -> oldKey.equals(p.getKey()));
            // `add` returns false when the set already holds the permission, so such users are
            // neither saved nor logged again.
            if (hasOld && u.getPermissions().add(granted)) {
                userRepository.save(u);
                log.info("Granted {} to {} (had {})", newKey, u.getUsername(),
                        oldKey == null ? "access before" : oldKey);
            }
        }
    }

    /**
     * Seeds the default 'user' account if it doesn't exist yet.
     */
    private void seedUserAccount() {
        // Only the username is checked; an existing "user" account keeps its permissions, role and
        // password as they are.
        if (userRepository.findByUsername("user").isPresent()) return;

        // Each default key must already exist; a missing one throws `IllegalStateException`, which
        // aborts `seed()` and rolls back its transaction.
        Set<Permission> userPerms = DEFAULT_USER_PERMISSIONS.stream()
                .map(key -> permissionRepository.findByKey(key)
                        .orElseThrow(() -> new IllegalStateException("Permission not found: " + key)))
                .collect(Collectors.toSet());

        User user = new User();
        user.setUsername("user");
        // The password is stored only in the form returned by the `PasswordEncoder`.
        user.setPassword(passwordEncoder.encode("user"));
        user.setRole("USER");
        user.setPermissions(userPerms);
        userRepository.save(user);
        log.info("Seeded 'user' account with default permissions");
    }
}
