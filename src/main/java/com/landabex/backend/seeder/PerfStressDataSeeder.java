/*
 * Seeds a large, repeatable demo dataset at startup when a flag is set. It creates categories,
 * 6000 products, each with a base packaging and an optional default-list price, plus suppliers,
 * sales and returns, purchases, expenses and one opening deposit. run builds each entity graph in
 * memory with the private builders. Categories, products and suppliers are saved directly through
 * repositories, while sales, purchases, expenses and the deposit go one at a time to
 * PerfStressTxHelper to be saved and journalised. A fixed Random seed drives every choice, so
 * counts and amounts repeat from run to run, but all dates are offset from the current time.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.Category;
import com.landabex.backend.entity.Expense;
import com.landabex.backend.entity.PackagingPrice;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.PurchaseItem;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.SaleItem;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.entity.User;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.PriceListRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.repository.UserRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * "Stress" data generator. Gated on {@code DAMAN_SEED_PERF_STRESS=true}
 * and the {@code desktop} profile.
 *
 * This seeds ~6000 products plus sales, returns, purchases and expenses backdated over
 * ~4 months, and an opening capital deposit.
 *
 * Idempotent: a marker product called {@code PERF_STRESS_SEEDED_V1} is written
 * on first run; subsequent starts skip the seeder.
 */
@Slf4j
@Component
@Profile("desktop")
@RequiredArgsConstructor
public class PerfStressDataSeeder implements CommandLineRunner {

    /**
     * Each collaborator is held as an ObjectProvider and resolved on every call through the
     * accessors below, so the lookup happens at use time rather than when this bean is
     * constructed.
     */
    private final ObjectProvider<CategoryRepository> categoryRepositoryProvider;
    private final ObjectProvider<ProductRepository> productRepositoryProvider;
    private final ObjectProvider<SupplierRepository> supplierRepositoryProvider;
    private final ObjectProvider<PriceListRepository> priceListRepositoryProvider;
    private final ObjectProvider<PackagingPriceRepository> packagingPriceRepositoryProvider;
    private final ObjectProvider<UserRepository> userRepositoryProvider;
    private final PackagedClientFeatures clientFeatures;
    private final ObjectProvider<PerfStressTxHelper> txHelperProvider;

    /**
     * Calls reach the helper as a separate Spring bean rather than as a method of this class, so
     * behaviour declared on PerfStressTxHelper, such as transaction boundaries, can apply; Spring
     * does not intercept self-calls.
     */
    private PerfStressTxHelper txHelper() { return txHelperProvider.getObject(); }
    private CategoryRepository categoryRepository() { return categoryRepositoryProvider.getObject(); }
    private ProductRepository productRepository() { return productRepositoryProvider.getObject(); }
    private SupplierRepository supplierRepository() { return supplierRepositoryProvider.getObject(); }
    private PriceListRepository priceListRepository() { return priceListRepositoryProvider.getObject(); }
    private PackagingPriceRepository packagingPriceRepository() { return packagingPriceRepositoryProvider.getObject(); }
    private UserRepository userRepository() { return userRepositoryProvider.getObject(); }

    /**
     * Defaults to false when the property is absent, so under the desktop profile the runner still
     * does nothing unless the property is set to true.
     */
    @Value("${DAMAN_SEED_PERF_STRESS:false}")
    private boolean enabled;

    /**
     * Saved only after every other step has finished. If a run fails partway, the next start seeds
     * again from the beginning: cat() reuses existing categories, but everything else is created
     * anew.
     */
    static final String SEEDER_MARKER = "PERF_STRESS_SEEDED_V1";

    private static final String[] CATEGORY_NAMES = {
            "مواد غذائية", "مشروبات", "منظفات", "مستلزمات منزلية",
            "ألبان وأجبان", "خضار وفواكه", "لحوم ودواجن", "مخبوزات",
            "حلويات", "عناية شخصية", "أدوات مكتبية", "ألعاب أطفال",
            "إلكترونيات صغيرة", "مستلزمات مطبخ", "مواد تنظيف",
            "أغذية مجمدة", "معلبات", "بهارات وتوابل", "قرطاسية",
            "اكسسوارات"
    };

    /**
     * Each name is also turned into an expense type by Expense.ExpenseType.fromCategory when an
     * expense is built.
     */
    private static final String[] EXPENSE_CATEGORIES = {
            "Utilities", "Maintenance", "Hospitality", "Other", "Personal"
    };

    @Override
    public void run(String... args) {
        // Both checks run before any entity is built, so a skipped start writes nothing.
        if (!enabled) return;
        if (productRepository().existsByName(SEEDER_MARKER)) {
            log.info("Perf-stress demo data already seeded — skipping.");
            return;
        }

        // Seed 42 yields the same draw sequence on every run. Adding, removing or reordering any
        // rnd call shifts every value drawn after it.
        final Random rnd = new Random(42);
        log.info("Seeding perf-stress dataset: ~6000 products, sales, purchases, expenses...");

        // ---- Categories (20) ----
        final List<Category> categories = new ArrayList<>();
        for (String name : CATEGORY_NAMES) {
            categories.add(cat(name));
        }

        // ---- Products (6000) ----
        final List<Product> products = new ArrayList<>(6000);
        for (int i = 1; i <= 6000; i++) {
            // i runs from 1 to 6000, and i % 20 picks the category. Product 1 gets the second
            // name, product 20 gets the first, and each category ends up with 300 products.
            Category category = categories.get(i % categories.size());
            // nextInt(9_900) yields 0 to 9899, so cost runs from 100 to 9999 whole units.
            BigDecimal cost = BigDecimal.valueOf(100 + rnd.nextInt(9_900));
            // The markup factor lies in [1.3, 2.3) and is rounded to whole units; for example,
            // cost 1000 with nextDouble 0.25 gives 1550. Sale lines ignore this price, because si
            // prices at cost times 1.4.
            BigDecimal sell = cost.multiply(BigDecimal.valueOf(1.3 + rnd.nextDouble()))
                    .setScale(0, RoundingMode.HALF_UP);
            int stock = rnd.nextInt(500);
            products.add(product("منتج اختبار " + i, category, cost, sell, stock));
        }
        log.info("Perf-stress: {} products created", products.size());

        // ---- Suppliers (10) ----
        final List<Supplier> suppliers = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            // The suffix runs from 10000001 to 10000010, so each of the 10 suppliers gets a
            // distinct number.
            suppliers.add(sup("مورد اختبار " + i, "+963-9" + (10_000_000 + i)));
        }

        // ---- Sales (~400 sales + ~20 returns over the last 4 months) ----
        final LocalDateTime start = LocalDateTime.now().minusMonths(4);
        final List<Sale> sales = new ArrayList<>();
        for (int i = 1; i <= 400; i++) {
            final LocalDateTime date = start.plusHours(rnd.nextInt(2880));
            // Each sale has one to three lines with quantity 1 to 5, and products are drawn
            // independently, so one sale can list the same product twice.
            final int lineCount = 1 + rnd.nextInt(3);
            final List<SaleItem> items = new ArrayList<>();
            for (int l = 0; l < lineCount; l++) {
                final Product p = products.get(rnd.nextInt(products.size()));
                final BigDecimal qty = BigDecimal.valueOf(1 + rnd.nextInt(5));
                items.add(si(p, qty));
            }
            // About 3 in 100 sales come out cancelled; cancelled sales are never chosen as the
            // source of a return.
            final Sale.SaleStatus status = (rnd.nextInt(100) < 3)
                    ? Sale.SaleStatus.CANCELLED
                    : Sale.SaleStatus.ACTIVE;
            final Sale s = sale(date, Sale.SaleType.SALE, status, items);
            sales.add(s);
        }

        // Sprinkle ~20 returns linked to random prior sales
        for (int i = 0; i < 20; i++) {
            // Returns are appended to the same list being drawn from, so a later pick can land on
            // an earlier return, which is ACTIVE and non-empty and so can itself be returned.
            // Skipped picks are not retried, so fewer than 20 returns may be created.
            final Sale original = sales.get(rnd.nextInt(sales.size()));
            if (original.getStatus() != Sale.SaleStatus.ACTIVE ||
                    original.getSaleItems().isEmpty()) continue;
            // A return always copies only the first line of the original, with quantity 1 priced
            // from the product's current cost. It is dated 1 to 10 days after the original, which
            // can fall past the 2880-hour window.
            final SaleItem originalLine = original.getSaleItems().get(0);
            final Sale ret = sale(
                    original.getSaleDate().plusDays(1 + rnd.nextInt(10)),
                    Sale.SaleType.RETURN,
                    Sale.SaleStatus.ACTIVE,
                    List.of(si(originalLine.getProduct(), BigDecimal.ONE)));
            ret.setOriginalSale(original);
            sales.add(ret);
        }

        // Persist and journalise each sale via the tx-helper bean.
        for (Sale s : sales) {
            txHelper().saveAndJournaliseSale(s);
        }
        log.info("Perf-stress: {} sales/returns created", sales.size());

        // ---- Purchases (~150 across same window) ----
        final List<Purchase> purchases = new ArrayList<>();
        for (int i = 1; i <= 150; i++) {
            final LocalDateTime date = start.plusHours(rnd.nextInt(2880));
            // Each purchase has one to four lines with quantity 5 to 54, a random supplier, and
            // about a 5 in 100 chance of being cancelled.
            final int lineCount = 1 + rnd.nextInt(4);
            final List<PurchaseItem> items = new ArrayList<>();
            for (int l = 0; l < lineCount; l++) {
                final Product p = products.get(rnd.nextInt(products.size()));
                final BigDecimal qty = BigDecimal.valueOf(5 + rnd.nextInt(50));
                items.add(purItem(p, qty));
            }
            final Supplier s = suppliers.get(rnd.nextInt(suppliers.size()));
            final Purchase.PurchaseStatus status = (rnd.nextInt(100) < 5)
                    ? Purchase.PurchaseStatus.CANCELLED
                    : Purchase.PurchaseStatus.RECEIVED;
            purchases.add(purch(date, status, s, items));
        }
        for (Purchase p : purchases) {
            txHelper().saveAndJournalisePurchase(p);
        }
        log.info("Perf-stress: {} purchases created", purchases.size());

        // ---- Expenses (~200) ----
        final User creator = userRepository().findByUsername("master").orElse(null);
        final List<Expense> expenses = new ArrayList<>();
        for (int i = 1; i <= 200; i++) {
            final LocalDateTime date = start.plusHours(rnd.nextInt(2880));
            final String category = EXPENSE_CATEGORIES[rnd.nextInt(EXPENSE_CATEGORIES.length)];
            // Amounts run from 1000 to 50999 whole units.
            final BigDecimal amount = BigDecimal.valueOf(1_000 + rnd.nextInt(50_000));
            expenses.add(expense(date, category, amount, creator));
        }
        for (Expense e : expenses) {
            txHelper().saveAndJournaliseExpense(e);
        }
        log.info("Perf-stress: {} expenses created", expenses.size());

        // ---- Opening capital deposit ----
        txHelper().saveAndJournaliseDeposit(
                deposit(start.minusDays(1), new BigDecimal("5000000")));

        // ---- Marker so we don't re-seed ----
        productRepository().save(marker(categories.get(0)));

        log.info("Perf-stress dataset seeded: {} products, {} sales, {} purchases, {} expenses.",
                products.size(), sales.size(), purchases.size(), expenses.size());
    }

    // ============================================================
    // Builders
    // ============================================================

    private Category cat(String name) {
        // Find-or-create by name, so repeated runs reuse existing categories instead of
        // duplicating them.
        return categoryRepository().findByName(name).orElseGet(() -> {
            Category created = new Category();
            created.setName(name);
            created.setDescription(name);
            return categoryRepository().save(created);
        });
    }

    /**
     * Returns the saved product. The price row is written only after the product save, because it
     * must point at the saved packaging.
     */
    private Product product(String name, Category category, BigDecimal cost, BigDecimal sell, int stock) {
        final Product p = new Product();
        p.setName(name);
        p.setCategory(category);
        p.setCostPrice(cost);
        // Stock balance is set directly at creation.
        p.setQuantityInStock(BigDecimal.valueOf(stock));
        p.setBarcodeType("INTERNAL");

        ProductPackaging base = new ProductPackaging();
        base.setProduct(p);
        base.setName("قطعة");
        base.setConversionFactor(BigDecimal.ONE);
        base.setDefault(true);
        p.getPackagings().add(base);

        // saved.getPackagings().get(0) below expects the saved product to still carry the single
        // base packaging added above.
        Product saved = productRepository().save(p);

        // When no default price list exists, no price row is written and the product is still
        // returned.
        priceListRepository().findByIsDefaultTrue().ifPresent(retailList -> {
            PackagingPrice pp = new PackagingPrice();
            pp.setPriceList(retailList);
            pp.setPackaging(saved.getPackagings().get(0));
            pp.setPrice(sell);
            pp.setCurrency(clientFeatures.getBaseCurrency());
            packagingPriceRepository().save(pp);
        });

        return saved;
    }

    /**
     * Built but not saved here; run saves it as its final step. It has zero cost and stock and is
     * flagged deleted.
     */
    private Product marker(Category cat) {
        final Product p = new Product();
        p.setName(SEEDER_MARKER);
        p.setCategory(cat);
        p.setDescription("Internal seeder marker — do not delete");
        p.setCostPrice(BigDecimal.ZERO);
        p.setQuantityInStock(BigDecimal.ZERO);
        p.setDeleted(true);
        return p;
    }

    private Supplier sup(String name, String phone) {
        final Supplier s = new Supplier();
        s.setName(name);
        s.setPhoneNumber(phone);
        return supplierRepository().save(s);
    }

    /**
     * The line price is always cost times 1.4 at scale 2, for example cost 2500 gives 3500.00,
     * whatever the product's price-list entry. The line uses the product's first packaging.
     */
    private SaleItem si(Product product, BigDecimal qty) {
        final SaleItem si = new SaleItem();
        si.setProduct(product);
        si.setQuantity(qty);
        BigDecimal sellPrice = product.getCostPrice().multiply(BigDecimal.valueOf(1.4))
                .setScale(2, RoundingMode.HALF_UP);
        si.setPricePerItem(sellPrice);
        si.setCostPerItem(product.getCostPrice());
        si.setPackaging(product.getPackagings().get(0));
        return si;
    }

    /**
     * The total is the sum of price times quantity over the lines; for example, lines of 3500.00 ×
     * 2 and 140.00 × 1 give 7140.00. That total is set as base, total and paid amount, with rate 1
     * and status PAID. The items are copied into a new mutable list, so the immutable List.of
     * passed in for returns never becomes the entity's collection.
     */
    private Sale sale(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status, List<SaleItem> items) {
        final Sale s = new Sale();
        s.setSaleDate(date);
        s.setType(type);
        s.setStatus(status);
        s.setCurrencyMode(clientFeatures.getBaseCurrency());
        s.setCurrencyRate(BigDecimal.ONE);

        BigDecimal total = BigDecimal.ZERO;
        final List<SaleItem> owned = new ArrayList<>();
        for (SaleItem item : items) {
            item.setSale(s);
            total = total.add(item.getPricePerItem().multiply(item.getQuantity()));
            owned.add(item);
        }
        s.setSaleItems(owned);
        s.setBaseAmount(total);
        s.setTotalAmount(total);
        s.setPaidAmount(total);
        s.setPaidAmountDisplay(total);
        s.setPaymentStatus(Sale.PaymentStatus.PAID);
        return s;
    }

    /**
     * Cost per item is the product's cost price and the line uses its first packaging, just as in
     * si.
     */
    private PurchaseItem purItem(Product product, BigDecimal qty) {
        final PurchaseItem pi = new PurchaseItem();
        pi.setProduct(product);
        pi.setQuantity(qty);
        pi.setCostPerItem(product.getCostPrice());
        pi.setPackaging(product.getPackagings().get(0));
        return pi;
    }

    /**
     * The total is the sum of cost times quantity, fully paid at rate 1. Items are added to the
     * existing collection from getItems() rather than replacing it.
     */
    private Purchase purch(
            LocalDateTime date, Purchase.PurchaseStatus status, Supplier supplier,
            List<PurchaseItem> items) {
        final Purchase p = new Purchase();
        p.setPurchaseDate(date);
        p.setStatus(status);
        p.setSupplier(supplier);
        p.setCurrencyMode(clientFeatures.getBaseCurrency());
        p.setCurrencyRate(BigDecimal.ONE);

        BigDecimal total = BigDecimal.ZERO;
        for (PurchaseItem item : items) {
            item.setPurchase(p);
            total = total.add(item.getCostPerItem().multiply(item.getQuantity()));
        }
        p.getItems().addAll(items);
        p.setBaseAmount(total);
        p.setTotalAmount(total);
        p.setPaidAmount(total);
        p.setPaidAmountDisplay(total);
        p.setPaymentStatus(Purchase.PaymentStatus.PAID);
        return p;
    }

    /**
     * Amount and base amount are the same value, since the rate is 1 in the base currency; the
     * expense type is derived from the category name.
     */
    private Expense expense(LocalDateTime date, String category, BigDecimal amount, User creator) {
        final Expense e = new Expense();
        e.setUser(creator);
        e.setCategory(category);
        e.setAmount(amount);
        e.setBaseAmount(amount);
        e.setCurrencyMode(clientFeatures.getBaseCurrency());
        e.setCurrencyRate(BigDecimal.ONE);
        e.setExpenseDate(date);
        e.setExpenseType(Expense.ExpenseType.fromCategory(category));
        e.setStatus(Expense.ExpenseStatus.ACTIVE);
        return e;
    }

    /**
     * A single incoming general deposit with a fixed receipt number; amount and base amount match
     * at rate 1.
     */
    private Payment deposit(LocalDateTime date, BigDecimal amount) {
        final Payment p = new Payment();
        p.setPaymentDate(date);
        p.setType(Payment.PaymentType.IN);
        p.setTotalAmount(amount);
        p.setBaseAmount(amount);
        p.setCurrencyMode(clientFeatures.getBaseCurrency());
        p.setCurrencyRate(BigDecimal.ONE);
        p.setPaymentCategory(Payment.PaymentCategory.GENERAL_DEPOSIT);
        p.setReceiptNumber("REC-PERF-CAP");
        p.setNotes("Perf-stress opening capital");
        return p;
    }
}
