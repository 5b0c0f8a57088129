package com.landabex.backend.seeder;

import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.Category;
import com.landabex.backend.entity.PackagingPrice;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.PurchaseItem;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.SaleItem;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PriceListRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.SupplierRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Seeds a grocery store demo dataset.
 * <p>
 * The default packaging's name is "قطعة" for piece-unit products and "عبوة"
 * for multi-unit products.
 * </p>
 * V8: base currency is SYP; the PG6 cancelled purchase demonstrates the
 * cancellation edge case; two USD-pinned products and two opening-capital
 * deposits are included.
 */
@Component
@RequiredArgsConstructor
public class GroceryDataSeeder {

    private static final Logger log = LoggerFactory.getLogger(GroceryDataSeeder.class);

    private final CategoryRepository      categoryRepository;
    private final ProductRepository       productRepository;
    private final SaleRepository          saleRepository;
    private final SupplierRepository      supplierRepository;
    private final PurchaseRepository      purchaseRepository;
    private final PriceListRepository     priceListRepository;
    private final PackagingPriceRepository packagingPriceRepository;
    private final PackagedClientFeatures  clientFeatures;
    private final AccountingService       accountingService;
    private final PaymentRepository       paymentRepository;

    // ── Idempotency marker ────────────────────────────────────────────────────
    // V8: base currency is SYP; two products are priced in USD (pricingCurrency
    // =USD) to exercise per-product pinned currency and dual-currency sales.
    static final String SEEDER_MARKER = "DEMO_SEEDED_GROCERY_V8";

    @Transactional
    public void seed() {
        if (productRepository.existsByName(SEEDER_MARKER)) {
            log.info("Grocery demo data already seeded (V8) — skipping.");
            return;
        }
        log.info("Seeding grocery store demo data (V8: base currency SYP, Arabic/Syrian product & category names, two USD-pinned products via pricingCurrency, opening-capital deposits so the safe balance is positive in every currency, full accounting integration)...");

        // ── Categories ────────────────────────────────────────────────────────
        Category dairy   = cat("الألبان والبيض",  "حليب وبيض وجبنة ومنتجات الألبان");
        Category bakery  = cat("المخبوزات",          "خبز ومعجنات ومخبوزات");
        Category bev     = cat("المشروبات",           "مشروبات ومياه ومشروبات غازية");
        Category dry     = cat("المواد الجافة",       "أرز وزيت ومعكرونة ومواد أساسية معلبة");
        Category produce = cat("الخضار والفواكه",   "فواكه وخضار طازجة");
        Category meat    = cat("اللحوم والدواجن",   "لحوم ودواجن طازجة");

        // ── Products ──────────────────────────────────────────────────────────
        // All amounts in base currency SYP by default; two exceptions are flagged.
        Product milk    = product("حليب كامل الدسم 1 لتر", dairy,   "780", "1430", 120, "PACKAGE", 12, "GRC-MILK-1L",   null);
        Product eggs    = product("بيض بلدي 12 حبة",        dairy,   "325",  "520",  60, "PACKAGE", 12, "GRC-EGG-12",   null);
        Product cheese  = product("جبنة بيضاء 200غ",       dairy,   "208",  "390",  50, "PIECE",   null, "GRC-CHD-200",  null);
        Product bread   = product("خبز عربي 700غ",         bakery,   "91",  "195", 40, "PIECE",   null, "GRC-BRD-700",  null);
        // USD-priced product #1 — cost is in USD
        Product rice    = product("أرز بسمتي 5 كغ",        dry,    "4.50", "910", 30, "PIECE",   null, "GRC-RICE-5K",  "USD");
        Product oil     = product("زيت عباد الشمس 1.8 لتر", dry,   "286",  "494",  25, "PIECE",   null, "GRC-OIL-18L",  null);
        Product pasta   = product("معكرونة 500غ",           dry,   "650", "1300", 36, "PACKAGE", 12, "GRC-PAST-500",  null);
        // USD-priced product #2 — cost is in USD
        Product cola    = product("كوكا كولا 1.5 لتر",      bev,    "3.50", "936", 36, "PACKAGE",  6, "GRC-COLA-15L", "USD");
        Product water   = product("مياه معدنية 500مل×24",   bev,   "325",  "650", 120, "PACKAGE", 24, "GRC-H2O-500",  null);
        Product chicken = product("صدر دجاج 1 كغ",         meat,   "390",  "650",  30, "PIECE",   null, "GRC-CHK-1KG",  null);
        Product beef    = product("لحم بقر مفروم 500غ",    meat,   "325",  "585",  20, "PIECE",   null, "GRC-BEF-500",  null);
        Product banana  = product("موز 1 كغ",               produce, "39",  "104", 50, "PIECE",   null, "GRC-BAN-1KG",  null);
        Product tomato  = product("بندورة 1 كغ",           produce, "65",  "156", 40, "PIECE",   null, "GRC-TOM-1KG",  null);

        // ── Suppliers (wholesalers) ───────────────────────────────────────────
        Supplier freshMkt = sup("Fresh Market Wholesale", "+963-21-500-100", "Damascus, Syria");
        Supplier natFoods = sup("National Foods Trading", "+963-11-600-200", "Homs, Syria");
        Supplier alKareem = sup("Al-Kareem Poultry",      "+963-11-700-300", "Damascus, Syria");

        // ── Sales G1–RG1 ───────────────────────────────────────────────────────

        // G1 (Active, Feb): 2 eggs (package 12) + 3 cola (package 6) + 5 bread + 10 bananas (pieces) → 5863
        Sale saleG1 = sale(dt(2026,2,5, 9,30), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE, List.of(
            si(eggs,   2, "520", "325", false,12),
            si(cola,   3, "936", "455", false,6),
            si(bread,  5, "195",  "91",  true, null),
            si(banana,10, "104",  "39",  true, null)));

        // G2 (Active, Feb): 5 rice + 4 oil + 2 pasta (cartons of 12) paid in USD at rate 130
        // Base: 4550 + 1976 + 2600 = 9126 SYP; display 9126 / 130 = 70.2 USD
        Sale saleG2 = saleFx(dt(2026,2,12,14,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE, List.of(
            si(rice,  5, "910", "585", true, null),
            si(oil,   4, "494", "286", true, null),
            si(pasta, 2,"1300", "650", false,12)),
            "USD", "130");

        // GC1 (Cancelled): 3 chicken pieces
        Sale saleGC1 = sale(dt(2026,2,18,11,0), Sale.SaleType.SALE, Sale.SaleStatus.CANCELLED, List.of(
            si(chicken,3, "650", "390", true, null)));

        // RG1 (Return of G1): 1 cola package
        Sale retRG1 = sale(dt(2026,2,25,10,0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE, List.of(
            si(cola, 1, "936", "455", false, 6)));
        retRG1.setOriginalSale(saleG1);

        // ── Purchases PG1–PG3 ─────────────────────────────────────────────────

        // PG1 (February): 5 milk ctns + 10 eggs ctns + 20 cheese
        // = 3900+3250+4160 = 11310 SYP
        Purchase purPG1 = purch(dt(2026,2,2,8,0), Purchase.PurchaseStatus.RECEIVED, freshMkt, "SYP", "1", "February dairy restock", List.of(
            purItem(milk,   5,"780", false,12),
            purItem(eggs,  10,"325", false,12),
            purItem(cheese,20,"208", true, null)));

        // PG2 (February): 15 rice + 10 oil + 3 pasta (cartons of 12) paid in USD at rate 130
        Purchase purPG2 = purch(dt(2026,2,6,10,0), Purchase.PurchaseStatus.RECEIVED, natFoods, "USD", "130", "Dry goods restock — paid in USD", List.of(
            purItem(rice,  15,"585", true, null),
            purItem(oil,   10,"286", true, null),
            purItem(pasta,  3,"650", false,12)));

        // PG3 (February): 20 chicken + 10 beef
        // = 7800+3250 = 11050 SYP
        Purchase purPG3 = purch(dt(2026,2,8,9,0), Purchase.PurchaseStatus.RECEIVED, alKareem, "SYP", "1", "February meat & poultry restock", List.of(
            purItem(chicken,20,"390", true, null),
            purItem(beef,   10,"325", true, null)));

        // G3–RG3 (Mar)

        // G3 (Active): 6 chicken + 3 beef + 4 cheese → 3900+1755+1560 = 7215
        Sale saleG3 = sale(dt(2026,3,5,10,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE, List.of(
            si(chicken,6, "650","390", true, null),
            si(beef,   3, "585","325", true, null),
            si(cheese, 4, "390","208", true, null)));

        // G4 (Active): 3 milk ctns + 5 tomato + 2 water ctns → 4290+780+1300 = 6370
        Sale saleG4 = sale(dt(2026,3,12,13,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE, List.of(
            si(milk,  3,"1430","780", false,12),
            si(tomato,5, "156", "65", true, null),
            si(water, 2, "650","325", false,24)));

        // GC2 (Cancelled): 10 bananas
        Sale saleGC2 = sale(dt(2026,3,20,15,0), Sale.SaleType.SALE, Sale.SaleStatus.CANCELLED, List.of(
            si(banana,10, "104", "39", true, null)));

        // RG2 (Return of G3): 2 chicken pieces
        Sale retRG2 = sale(dt(2026,3,25,9,0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE, List.of(
            si(chicken,2, "650", "390", true, null)));
        retRG2.setOriginalSale(saleG3);

        // RG3 (Return of G3): a second partial return of 1 chicken, so a single
        // sale carries two return documents.
        Sale retRG3 = sale(dt(2026,3,28,11,0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE, List.of(
            si(chicken,1, "650", "390", true, null)));
        retRG3.setOriginalSale(saleG3);

        // PG4 (March): 6 cola ctns + 5 water ctns + 30 bread
        // = 2730+1625+2730 = 7085
        Purchase purPG4 = purch(dt(2026,3,2,10,0), Purchase.PurchaseStatus.RECEIVED, natFoods, "SYP", "1", "Beverages & bread", List.of(
            purItem(cola,  6,"455", false,6),
            purItem(water, 5,"325", false,24),
            purItem(bread,30,"91", true, null)));

        // PG5 (March): 15 chicken + 12 beef
        // = 5850+3900 = 9750
        Purchase purPG5 = purch(dt(2026,3,8,9,0), Purchase.PurchaseStatus.RECEIVED, alKareem, "SYP", "1", "March meat & poultry restock", List.of(
            purItem(chicken,15,"390", true, null),
            purItem(beef,   12,"325", true, null)));

        // PG6 (Cancelled): 20 cheese, 30 bananas, 20 tomatoes — failed quality inspection
        Purchase purPG6Cancelled = purch(dt(2026,3,15,11,0), Purchase.PurchaseStatus.CANCELLED,
                freshMkt, "SYP", "1", "Fresh produce reorder — CANCELLED (quality inspection failed)", List.of(
                purItem(cheese, 20,"208", true, null),
                purItem(banana, 30, "39", true, null),
                purItem(tomato, 20, "65", true, null)));

        // G5 (Active, Apr): 4 cheese + 8 bread + 3 beef → 1560+1560+1755 = 4875
        Sale saleG5 = sale(dt(2026,4,3,10,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE, List.of(
            si(cheese,4, "390", "208", true, null),
            si(bread, 8, "195",  "91", true, null),
            si(beef,  3, "585", "325", true, null)));

        // G6 (Active, Apr): 2 pasta (cartons of 12) + 6 oil + 4 rice, paid in SYP (rate 1)
        // = 2600+2964+3640 = 9204
        Sale saleG6 = saleFx(dt(2026,4,10,14,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE, List.of(
            si(pasta,2,"1300", "650", false,12),
            si(oil,  6, "494", "286", true, null),
            si(rice, 4, "910", "585", true, null)),
            "SYP", "1");

        // RG4 (Return of G6, paid in SYP): 2 oil return
        Sale retRG4 = saleFx(dt(2026,4,15,10,0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE, List.of(
            si(oil, 2, "494", "286", true, null)),
            "SYP", "1");
        retRG4.setOriginalSale(saleG6);

        // PG7 (April): 20 rice + 4 pasta (cartons of 12), paid in SYP (rate 1)
        Purchase purPG7 = purch(dt(2026,4,1,10,0), Purchase.PurchaseStatus.RECEIVED, natFoods, "SYP", "1", "April dry goods restock", List.of(
            purItem(rice,  20,"585", true, null),
            purItem(pasta,  4,"650", false,12)));

        // PG8 (April): 8 milk ctns + 25 cheese + 30 tomato + 40 bananas
        // = 6240+5200+1950+1560 = 14950
        Purchase purPG8 = purch(dt(2026,4,5,9,0), Purchase.PurchaseStatus.RECEIVED, freshMkt, "SYP", "1", "April dairy, produce & fresh restock", List.of(
            purItem(milk,   8,"780", false,12),
            purItem(cheese,25,"208", true, null),
            purItem(tomato,30, "65", true, null),
            purItem(banana,40, "39", true, null)));

        // PG9 (April): 20 chicken + 15 beef
        // = 7800+4875 = 12675
        Purchase purPG9 = purch(dt(2026,4,8,9,0), Purchase.PurchaseStatus.RECEIVED, alKareem, "SYP", "1", "April meat & poultry restock", List.of(
            purItem(chicken,20,"390", true, null),
            purItem(beef,   15,"325", true, null)));

        // ── Save ALL entities first ───────────────────────────────────────────
        // All SALEs, RETURNs, and PURCHASEs saved before any journal* call so
        // their ledger entries see a fully-stored dataset.
        List<Sale> allSales = List.of(saleG1, saleG2, saleGC1, retRG1,
                saleG3, saleG4, saleGC2, retRG2, retRG3,
                saleG5, saleG6, retRG4);
        for (Sale s : allSales) saleRepository.save(s);
        for (Sale s : allSales) accountingService.journaliseSale(s.getId());

        List<Purchase> allPurchases = List.of(purPG1, purPG2, purPG3,
                purPG4, purPG5, purPG6Cancelled,
                purPG7, purPG8, purPG9);
        for (Purchase p : allPurchases) purchaseRepository.save(p);
        for (Purchase p : allPurchases) accountingService.journalisePurchase(p.getId());

        // Manual payments: two opening capital deposits (GENERAL_DEPOSIT category).
        // Gross-display amounts (displayAmount = baseAmount / currencyRate).
        // SYP: 100000 display = 100000 base at rate 1.
        // USD: 200 display = 26000 base at rate 130.
        Payment depositSyp = deposit(
                dt(2026, 1, 31, 9, 0),
                new BigDecimal("100000"), "SYP", BigDecimal.ONE,
                "REC-GRC-CAP-SYP", "Opening capital — cash register float");
        Payment depositUsd = deposit(
                dt(2026, 1, 31, 9, 5),
                new BigDecimal("200"), "USD", new BigDecimal("130"),
                "REC-GRC-CAP-USD", "Opening capital — USD reserve");
        accountingService.journalisePayment(depositSyp.getId());
        accountingService.journalisePayment(depositUsd.getId());

        // ── Marker ────────────────────────────────────────────────────────────
        productRepository.save(marker(cat("غير مصنف", "التصنيف الافتراضي للمنتجات الغير مصنفة")));

        log.info("Grocery demo data seeded (V8, base=SYP). " +
                "6 sales, 4 returns, 8 received purchases (PG6 cancelled), " +
                "2 opening-capital deposits, 20 journal entries. " +
                "See demo-expected-results-grocery.json for verification.");
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Category cat(String name, String desc) {
        return categoryRepository.findByName(name).orElseGet(() -> {
            Category c = new Category();
            c.setName(name);
            c.setDescription(desc);
            return categoryRepository.save(c);
        });
    }

    /**
     * @param pricingCurrency  null = pin to base currency; "USD" etc. = pin to that currency.
     *                         The sell price is stored in the base currency.
     */
    private Product product(String name, Category category,
                            String cost, String sell, int stock, String unitType, Integer piecesPerPkg, String barcode,
                            String pricingCurrency) {
        if (barcode != null) {
            Optional<Product> existing = productRepository.findByBarcodeAndDeletedFalse(barcode);
            if (existing.isPresent()) return existing.get();
        }
        Product p = new Product();
        p.setName(name);
        p.setCategory(category);
        p.setCostPrice(new BigDecimal(cost));
        p.setPricingCurrency(pricingCurrency);
        p.setQuantityInStock(BigDecimal.valueOf(stock));
        p.setBarcode(barcode);
        p.setBarcodeType("INTERNAL");

        //V8 — default packaging name is Arabic ("قطعة" for piece-sold items, "عبوة" for multi-unit)
        ProductPackaging base = new ProductPackaging();
        base.setProduct(p);
        base.setName("قطعة");                   //  Arabic default packaging label
        base.setConversionFactor(BigDecimal.ONE);
        base.setDefault(piecesPerPkg == null);
        p.getPackagings().add(base);

        if (piecesPerPkg != null && piecesPerPkg > 1) {
            ProductPackaging pkg = new ProductPackaging();
            pkg.setProduct(p);
            pkg.setName("عبوة");               //  Arabic multi-unit packaging label
            pkg.setConversionFactor(BigDecimal.valueOf(piecesPerPkg));
            pkg.setDefault(true);
            p.getPackagings().add(pkg);
        }

        Product saved = productRepository.save(p);

        priceListRepository.findByIsDefaultTrue().ifPresent(retailList ->
            saved.getPackagings().stream()
                .filter(ProductPackaging::isDefault)
                .findFirst()
                .ifPresent(defaultPkg -> {
                    PackagingPrice pp = new PackagingPrice();
                    pp.setPriceList(retailList);
                    pp.setPackaging(defaultPkg);
                    pp.setPrice(new BigDecimal(sell));
                    // The retail price is recorded in the base currency.
                    pp.setCurrency(clientFeatures.getBaseCurrency());
                    packagingPriceRepository.save(pp);
                }));

        return saved;
    }

    private Product marker(Category cat) {
        Product p = new Product();
        p.setName(SEEDER_MARKER);
        p.setCategory(cat);
        p.setDescription("Internal seeder marker — do not delete");
        p.setCostPrice(BigDecimal.ZERO);
        p.setQuantityInStock(BigDecimal.ZERO);
        p.setDeleted(true);
        return p;
    }

    /**
     * Creates a Payment entity for use as a deposit document (GENERAL_DEPOSIT category).
     * Stores both base and gross-display amounts.
     *
     * @param date           payment date
     * @param displayAmount  amount in currencyMode (= currency of the deposit)
     * @param currencyMode   "SYP" or "USD"
     * @param currencyRate   "SYP" mode: rate=1 (base == display); "USD" mode: rate=130
     * @param receiptNumber  receipt number in REC-GRC-CAP-xxx format
     * @param notes          descriptive note
     */
    private Payment deposit(LocalDateTime date, BigDecimal displayAmount,
                            String currencyMode, BigDecimal currencyRate,
                            String receiptNumber, String notes) {
        Payment p = new Payment();
        p.setPaymentDate(date);
        p.setType(Payment.PaymentType.IN);
        p.setTotalAmount(displayAmount);
        // base = gross-display × rate unless the mode is the base currency
        p.setBaseAmount(currencyMode.equals(clientFeatures.getBaseCurrency())
                ? displayAmount
                : displayAmount.multiply(currencyRate));
        p.setCurrencyMode(currencyMode);
        p.setCurrencyRate(currencyRate);
        p.setPaymentCategory(Payment.PaymentCategory.GENERAL_DEPOSIT);
        p.setReceiptNumber(receiptNumber);
        p.setNotes(notes);
        return paymentRepository.save(p);
    }

    private SaleItem si(Product product, int qty, String price, String cost, boolean soldByPiece, Integer piecesPerPkg) {
        SaleItem si = new SaleItem();
        si.setProduct(product);
        si.setQuantity(BigDecimal.valueOf(qty));
        si.setPricePerItem(new BigDecimal(price));
        si.setCostPerItem(new BigDecimal(cost));
        ProductPackaging packaging = product.getPackagings().stream()
                .filter(pk -> soldByPiece
                        ? pk.getConversionFactor().compareTo(BigDecimal.ONE) == 0
                        : piecesPerPkg != null && pk.getConversionFactor().compareTo(BigDecimal.valueOf(piecesPerPkg)) == 0)
                .findFirst()
                .orElseGet(() -> product.getPackagings().isEmpty() ? null : product.getPackagings().get(0));
        si.setPackaging(packaging);
        return si;
    }

    private Sale sale(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status, List<SaleItem> items) {
        Sale s = new Sale();
        s.setSaleDate(date);
        s.setType(type);
        s.setStatus(status);
        s.setCurrencyMode("SYP");
        s.setCurrencyRate(BigDecimal.ONE);

        BigDecimal total = BigDecimal.ZERO;
        List<SaleItem> owned = new ArrayList<>();
        for (SaleItem si : items) {
            si.setSale(s);
            total = total.add(si.getPricePerItem().multiply(si.getQuantity()));
            owned.add(si);
        }
        s.setSaleItems(owned);
        s.setBaseAmount(total);
        s.setTotalAmount(total);

        // SYP: no currency conversion — gross-display equals base amount.
        s.setPaidAmount(total);
        s.setPaidAmountDisplay(total);
        s.setPaymentStatus(Sale.PaymentStatus.PAID);
        return s;
    }

    // Foreign-currency sale: baseAmount stays in SYP (sum of pricePerItem × qty),
    // displayAmount = base / rate. At SYP rate 1 these are equal.
    private Sale saleFx(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status,
                        List<SaleItem> items, String currencyMode, String rateStr) {
        Sale s = sale(date, type, status, items);
        BigDecimal rate = new BigDecimal(rateStr);
        s.setCurrencyMode(currencyMode);
        s.setCurrencyRate(rate);
        BigDecimal display = displayAmount(s.getBaseAmount(), currencyMode, rate);
        s.setTotalAmount(display);
        // sale() stamps paidAmountDisplay = baseAmount (treated as SYP). Correct
        // it to the gross-display amount here.
        s.setPaidAmountDisplay(display);
        return s;
    }

    private Supplier sup(String name, String phone, String address) {
        Supplier s = new Supplier();
        s.setName(name); s.setPhoneNumber(phone); s.setAddress(address);
        return supplierRepository.save(s);
    }

    private PurchaseItem purItem(Product product, int qty, String baseCost, boolean byPiece, Integer ppu) {
        PurchaseItem pi = new PurchaseItem();
        pi.setProduct(product);
        pi.setQuantity(BigDecimal.valueOf(qty));
        pi.setCostPerItem(new BigDecimal(baseCost));
        ProductPackaging packaging = product.getPackagings().stream()
                .filter(pk -> byPiece
                        ? pk.getConversionFactor().compareTo(BigDecimal.ONE) == 0
                        : ppu != null && pk.getConversionFactor().compareTo(BigDecimal.valueOf(ppu)) == 0)
                .findFirst()
                .orElseGet(() -> product.getPackagings().isEmpty() ? null : product.getPackagings().get(0));
        pi.setPackaging(packaging);
        return pi;
    }

    // baseAmount is the SYP subtotal; totalAmount is that subtotal shown in the purchase currency.
    // currencyMode/currencyRate record the vouchered-in currency; at rate 1 these are cosmetic.
    private Purchase purch(LocalDateTime date, Purchase.PurchaseStatus status, Supplier supplier,
                           String currencyMode, String rateStr, String notes,
                           List<PurchaseItem> items) {
        Purchase p = new Purchase();
        p.setPurchaseDate(date);
        p.setStatus(status);
        p.setSupplier(supplier);
        p.setCurrencyMode(currencyMode);
        p.setNotes(notes);
        BigDecimal rate = new BigDecimal(rateStr);
        p.setCurrencyRate(rate);

        BigDecimal baseTotal = BigDecimal.ZERO;
        for (PurchaseItem item : items) {
            item.setPurchase(p);
            baseTotal = baseTotal.add(item.getCostPerItem().multiply(item.getQuantity()));
        }
        p.getItems().addAll(items);

        // baseAmount = SYP subtotal; totalAmount = gross in purchase currency display.
        p.setBaseAmount(baseTotal);
        p.setTotalAmount(displayAmount(baseTotal, currencyMode, rate));

        // All seeded purchases are fully paid — gross-amount convention.
        // paidAmount = baseTotal (SYP), paidAmountDisplay = display total.
        // At SYP rate both are equal; at USD rate they differ.
        p.setPaidAmount(baseTotal);
        p.setPaidAmountDisplay(p.getTotalAmount());
        p.setPaymentStatus(Purchase.PaymentStatus.PAID);
        return p;
    }

    /** Display amount for a document: base (SYP) / rate = gross foreign-currency amount. */
    private BigDecimal displayAmount(BigDecimal base, String mode, BigDecimal rate) {
        if ("SYP".equals(mode) || rate.compareTo(BigDecimal.ONE) == 0) return base;
        return base.divide(rate, 4, RoundingMode.HALF_UP);
    }

    private LocalDateTime dt(int y, int mo, int d, int h, int min) {
        return LocalDateTime.of(y, mo, d, h, min);
    }
}
