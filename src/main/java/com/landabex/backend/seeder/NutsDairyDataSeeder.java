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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Demo data seeder for the "Nuts, Spices & Dairy Shop" client.
 *
 *  - Base currency is SYP.
 *  - All purchases are invoiced in SYP with currencyRate = 1.
 *    Sale saleN2 carries a USD display currency; baseAmount stays in SYP.
 *
 * Packaging rule:
 *  - 10 of 13 products are sold by weight — their packaging is "كغ",
 *    conversionFactor = 1, and the default price IS the "سعر الكيلو" (price per kg).
 *  - 3 items (حليب, لبن, زبدة) are sold per piece — packaging is "قطعة".
 *
 * Weight quantities on sale lines represent actual kg sold (e.g., 0.5, 0.25).
 * Piece quantities on sale lines represent actual unit counts (e.g., 1, 3, 2).
 *
 * Companion document: demo-expected-results-nutsdairy.json
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class NutsDairyDataSeeder {

    private final CategoryRepository categoryRepository;
    private final ProductRepository productRepository;
    private final SaleRepository saleRepository;
    private final SupplierRepository supplierRepository;
    private final PurchaseRepository purchaseRepository;
    private final PriceListRepository priceListRepository;
    private final PackagingPriceRepository packagingPriceRepository;
    private final PackagedClientFeatures clientFeatures;
    private final AccountingService accountingService;
    private final PaymentRepository paymentRepository;

    static final String SEEDER_MARKER = "DEMO_SEEDED_NUTSDAIRY_V2";

    @Transactional
    public void seed() {
        if (productRepository.existsByName(SEEDER_MARKER)) {
            log.info("Nuts/Dairy demo data already seeded (V2) — skipping.");
            return;
        }
        log.info("Seeding nuts/spices/dairy shop demo data (V2: base currency SYP, Arabic/Syrian product & category names, weight-based (كغ) selling for 10 of 13 products at hundreds-range prices, full accounting integration)...");

        // ── Categories (Arabic, Syrian market names) ───────────────────────
        Category nuts   = cat("بذور ومكسرات", "مكسرات وبذور محمصة بالوزن");
        Category spices = cat("بهارات وتوابل", "بهارات وتوابل بالوزن");
        Category dried  = cat("مجففات", "فواكه مجففة بالوزن");
        Category dairy  = cat("ألبان وأجبان", "ألبان وأجبان طازجة وبالوزن");

        // ── Products (13 total) ───────────────────────────────────────────
        // INTERNAL barcode.
        // 10 products sold by weight (packaging = "كغ", conversionFactor = 1,
        // defaultPrice = sell = price per kg).
        // 3 products sold per piece (packaging = "قطعة").

        // Nuts — sold by weight
        Product cashew   = productByWeight("كاجو",                    nuts, "900",  "1350", "8",  "NUT-CASHEW");
        Product pista    = productByWeight("فستق حلبي",               nuts, "1200", "1750", "6",  "NUT-PISTA");
        Product almond   = productByWeight("لوز",                      nuts, "700",  "1050", "10", "NUT-ALMOND");
        Product sunflower= productByWeight("بذر عباد الشمس محمص",    nuts, "220",  "350",  "15", "NUT-SUNFLOWER");

        // Spices — sold by weight
        Product paprika  = productByWeight("بابريكا",                 spices, "120", "200", "6", "SPC-PAPRIKA");
        Product cumin    = productByWeight("كمون",                    spices, "150", "240", "5", "SPC-CUMIN");

        // Dried — sold by weight
        Product raisins  = productByWeight("زبيب",                    dried, "300", "450", "8", "DRY-RAISIN");
        Product qamar    = productByWeight("قمر الدين",               dried, "400", "600", "5", "DRY-QAMAR");

        // Dairy — cheese and labneh by weight, milk/yogurt/butter by piece
        Product cheeseKg = productByWeight("جبنة بيضاء بالوزن",      dairy, "550", "800", "6", "DRY-CHEESE-KG");
        Product labneh   = productByWeight("لبنة",                   dairy, "350", "520", "5", "DRY-LABNEH");

        // Dairy — sold per piece (3 items)
        Product milk     = product("حليب 1 لتر",    dairy, "700",  "1100", 60, "PIECE", null, "ND-MILK-1L",      null);
        Product yogurt   = product("لبن زبادي 500غ", dairy, "220", "380",  50, "PIECE", null, "ND-YOG-500",     null);
        Product butter   = product("زبدة 200غ",    dairy, "420",  "650",  30, "PIECE", null, "ND-BUTTER-200",  null);

        // ── Suppliers (Syrian market names) ───────────────────────────────
        Supplier alSham    = sup("الشام للمكسرات والبذور",  "+963-11-800-100", "Damascus, Syria");
        Supplier goldSpice = sup("مؤسسة التوابل الذهبية",   "+963-21-900-200", "Aleppo, Syria");
        Supplier dairyFarm = sup("مزرعة الألبان الطازجة",   "+963-31-700-300", "Homs, Syria");

        // ── Phase 1 — 3 SALES, 1 RETURN ───────────────────────────────────
        // base currency = SYP  →  rate = 1, amounts in SYP
        // Weight items are priced per kg, piece items per piece;
        // costPerItem follows the same structure.
        Sale saleN1 = sale(dt(2026, 2,  5,  9, 30), Sale.SaleType.SALE,   Sale.SaleStatus.ACTIVE,    List.of(
                si(paprika,  "0.25", "200",  "120"),   // 0.25 كغ بابريكا @ 200/كغ
                si(cashew,   "0.5",  "1350", "900"),   // 0.5 كغ كاجو @ 1350/كغ
                si(milk,     "3",    "1100", "700")    // 3 حليب @ 1100/قطعة
        ));
        // saleN2: Pistachio sold in USD invoice (foreign-currency sale)
        Sale saleN2 = saleFx(dt(2026, 2, 12, 14,  0), Sale.SaleType.SALE,   Sale.SaleStatus.ACTIVE,    List.of(
                si(pista,    "0.4",  "1750", "1200"),  // 0.4 كغ فستق @ 1750/كغ
                si(labneh,   "1.0",  "520",  "350")    // 1 كغ لبنة @ 520/كغ
        ), "USD", "130");
        Sale saleNC1 = sale(dt(2026, 2, 18, 11,  0), Sale.SaleType.SALE,   Sale.SaleStatus.CANCELLED, List.of(
                si(raisins,  "1",    "450",  "300")    // SHOULD NOT AFFECT BALANCES
        ));
        Sale retRN1 = sale(dt(2026, 2, 25, 10,  0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,    List.of(
                si(milk,     "1",    "1100", "700")    // 1 حليب returned
        ));
        retRN1.setOriginalSale(saleN1);

        // ── 3 historical PURCHASES (stock arrival) ─────────────────────────
        // Supplier invoices are in SYP.
        Purchase purPN1 = purch(dt(2026,  2,  2,  8,  0), Purchase.PurchaseStatus.RECEIVED, alSham,
                "SYP", "1", "February nuts & seeds restock", List.of(
                purItem(cashew,  "3",  "900"),
                purItem(almond,  "4",  "700"),
                purItem(sunflower,"5", "220")));
        Purchase purPN2 = purch(dt(2026,  2,  6, 10,  0), Purchase.PurchaseStatus.RECEIVED, goldSpice,
                "SYP", "1", "February spices restock", List.of(
                purItem(paprika, "3",  "120"),
                purItem(cumin,   "2",  "150")));
        Purchase purPN3 = purch(dt(2026,  2,  8,  9,  0), Purchase.PurchaseStatus.RECEIVED, dairyFarm,
                "SYP", "1", "February dairy restock", List.of(
                purItem(cheeseKg,"2",  "550"),
                purItem(labneh,  "2",  "350"),
                purItem(milk,    "20", "700")));

        // ── Phase 2 — 3 SALES, 2 RETURNS, 3 PURCHASES ──
        Sale saleN3 = sale(dt(2026, 3,  5, 10,  0), Sale.SaleType.SALE,   Sale.SaleStatus.ACTIVE,    List.of(
                si(almond,   "0.6",  "1050", "700"),   // 0.6 كغ لوز @ 1050/كغ
                si(butter,   "4",    "650",  "420"),   // 4 زبدة @ 650/قطعة
                si(cumin,    "0.3",  "240",  "150")    // 0.3 كغ كمون @ 240/كغ
        ));
        Sale saleN4 = sale(dt(2026, 3, 12, 13,  0), Sale.SaleType.SALE,   Sale.SaleStatus.ACTIVE,    List.of(
                si(cheeseKg, "1.0",  "800",  "550"),   // 1 كغ جبنة بالوزن
                si(yogurt,   "5",    "380",  "220"),   // 5 لبن زبادي
                si(raisins,  "0.5",  "450",  "300")    // 0.5 كغ زبيب
        ));
        Sale saleNC2 = sale(dt(2026, 3, 20, 15,  0), Sale.SaleType.SALE,   Sale.SaleStatus.CANCELLED, List.of(
                si(cashew,   "1",    "1350", "900")    // SHOULD NOT AFFECT BALANCES
        ));
        Sale retRN2 = sale(dt(2026, 3, 25,  9,  0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,    List.of(
                si(almond,   "0.2",  "1050", "700")    // 0.2 كغ لوز returned
        ));
        retRN2.setOriginalSale(saleN3);
        Sale retRN3 = sale(dt(2026, 3, 28, 11,  0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,    List.of(
                si(cumin,    "0.1",  "240",  "150")    // 0.1 كغ كمون returned
        ));
        retRN3.setOriginalSale(saleN3);
        // Purchases during period
        Purchase purPN4 = purch(dt(2026, 3,  2, 10,  0), Purchase.PurchaseStatus.RECEIVED, dairyFarm,
                "SYP", "1", "Dairy restock", List.of(
                purItem(labneh,   "2",  "350"),
                purItem(cheeseKg, "1",  "550")));
        Purchase purPN5 = purch(dt(2026, 3,  8,  9,  0), Purchase.PurchaseStatus.RECEIVED, alSham,
                "SYP", "1", "March nuts restock", List.of(
                purItem(pista,    "3",  "1200"),
                purItem(sunflower,"5",  "220")));
        // PN6 is CANCELLED — must not affect stock or supplier balance
        Purchase purPN6 = purch(dt(2026, 3, 15, 11,  0), Purchase.PurchaseStatus.CANCELLED, goldSpice,
                "SYP", "1", "Spice reorder — CANCELLED (delivery quality rejected)", List.of(
                purItem(paprika, "5",  "120"),
                purItem(cumin,   "3",  "150")));

        // ── Phase 3 — 2 SALES, 1 RETURN, 3 PURCHASES ──
        Sale saleN5 = sale(dt(2026, 4,  3, 10,  0), Sale.SaleType.SALE,   Sale.SaleStatus.ACTIVE,    List.of(
                si(paprika,  "0.5",  "200",  "120"),   // 0.5 كغ بابريكا
                si(raisins,  "0.4",  "450",  "300"),   // 0.4 كغ زبيب
                si(milk,     "5",    "1100", "700")    // 5 حليب
        ));
        Sale saleN6 = saleFx(dt(2026, 4, 10, 14,  0), Sale.SaleType.SALE,   Sale.SaleStatus.ACTIVE,    List.of(
                si(cashew,   "0.6",  "1350", "900"),   // 0.6 كغ كاجو
                si(almond,   "0.5",  "1050", "700"),   // 0.5 كغ لوز
                si(qamar,    "0.3",  "600",  "400")    // 0.3 كغ قمر الدين
        ), "SYP", "1");
        Sale retRN4 = saleFx(dt(2026, 4, 15, 10,  0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,    List.of(
                si(almond,   "0.2",  "1050", "700")    // 0.2 كغ لوز returned
        ), "SYP", "1");
        retRN4.setOriginalSale(saleN6);
        // Purchases during period — 8 RECEIVED total (PN6 cancelled)
        Purchase purPN7 = purch(dt(2026, 4,  1, 10,  0), Purchase.PurchaseStatus.RECEIVED, alSham,
                "SYP", "1", "April nuts restock", List.of(
                purItem(cashew,   "4",  "900"),
                purItem(qamar,    "3",  "400")));
        Purchase purPN8 = purch(dt(2026, 4,  5,  9,  0), Purchase.PurchaseStatus.RECEIVED, goldSpice,
                "SYP", "1", "April spices restock", List.of(
                purItem(paprika,  "4",  "120"),
                purItem(cumin,    "3",  "150")));
        Purchase purPN9 = purch(dt(2026, 4,  8,  9,  0), Purchase.PurchaseStatus.RECEIVED, dairyFarm,
                "SYP", "1", "April dairy piece restock", List.of(
                purItem(milk,     "20", "700"),   // 20 حليب
                purItem(yogurt,   "15", "220"),   // 15 لبن زبادي
                purItem(butter,   "10", "420")));  // 10 زبدة

        // ── Persist all ───────────────────────────────────────────────────
        List<Sale> allSales = List.of(saleN1, saleN2, saleNC1, retRN1, saleN3, saleN4, saleNC2, retRN2, retRN3, saleN5, saleN6, retRN4);
        for (Sale s : allSales) saleRepository.save(s);
        for (Sale s : allSales) accountingService.journaliseSale(s.getId());

        List<Purchase> allPurchases = List.of(purPN1, purPN2, purPN3, purPN4, purPN5, purPN6, purPN7, purPN8, purPN9);
        for (Purchase p : allPurchases) purchaseRepository.save(p);
        for (Purchase p : allPurchases) accountingService.journalisePurchase(p.getId());

        // ── Opening capital deposit ─────────────────────────────────────────
        // Amount: 50,000 SYP
        Payment depositSyp = deposit(dt(2026, 1, 31,  9,  0), BigDecimal.valueOf(50000), "SYP", BigDecimal.ONE,
                "REC-ND-CAP-SYP", "Opening capital — cash register float");
        accountingService.journalisePayment(depositSyp.getId());

        // Marker product — its presence means the demo data is already seeded
        productRepository.save(marker(cat("غير مصنف", "التصنيف الافتراضي للمنتجات الغير مصنفة")));

        log.info("Nuts/Dairy demo data seeded (V2, base=SYP). 6 sales, 4 returns, 8 received purchases (PN6 cancelled), 1 opening-capital deposit, 19 journal entries. See demo-expected-results-nutsdairy.json for verification.");
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private Category cat(String name, String desc) {
        return categoryRepository.findByName(name).orElseGet(() -> {
            Category c = new Category();
            c.setName(name); c.setDescription(desc);
            return categoryRepository.save(c);
        });
    }

    /**
     * Weight-sold product: packaging = "كغ" with conversionFactor = 1.
     * Default price = sellPerKg (the per-kg selling price).
     * Cost price = costPerKg (per-kg purchase cost).
     */
    private Product productByWeight(String name, Category category, String costPerKg, String sellPerKg,
                                    String stockKg, String barcode) {
        Optional<Product> existing = productRepository.findByBarcodeAndDeletedFalse(barcode);
        if (existing.isPresent()) {
            return existing.get();
        }

        Product p = new Product();
        p.setName(name);
        p.setCategory(category);
        p.setCostPrice(new BigDecimal(costPerKg));
        p.setQuantityInStock(new BigDecimal(stockKg));
        p.setBaseUnit("كغ");
        p.setBarcode(barcode);
        p.setBarcodeType("INTERNAL");

        // Single default packaging "كغ", conversionFactor 1
        ProductPackaging kg = new ProductPackaging();
        kg.setProduct(p);
        kg.setName("كغ");
        kg.setConversionFactor(BigDecimal.ONE);
        kg.setDefault(true);
        p.getPackagings().add(kg);

        Product saved = productRepository.save(p);

        // Set the default retail price = price per kg
        priceListRepository.findByIsDefaultTrue().ifPresent(retailList -> {
            PackagingPrice pp = new PackagingPrice();
            pp.setPriceList(retailList);
            pp.setPackaging(saved.getPackagings().get(0));
            pp.setPrice(new BigDecimal(sellPerKg));
            pp.setCurrency(clientFeatures.getBaseCurrency());
            packagingPriceRepository.save(pp);
        });

        return saved;
    }

    /**
     * Piece-sold product: packaging = "قطعة" with conversionFactor = 1.
     * When piecesPerPkg > 1 a default box packaging "عبوة" is added as well.
     * Default price = sell, set on the default packaging.
     * Cost price = cost (per piece).
     */
    private Product product(String name, Category category, String cost, String sell, int stock,
                             String unitType, Integer piecesPerPkg, String barcode, String pricingCurrency) {
        if (barcode != null) {
            Optional<Product> existing = productRepository.findByBarcodeAndDeletedFalse(barcode);
            if (existing.isPresent()) {
                return existing.get();
            }
        }

        Product p = new Product();
        p.setName(name);
        p.setCategory(category);
        p.setCostPrice(new BigDecimal(cost));
        p.setPricingCurrency(pricingCurrency);
        p.setQuantityInStock(BigDecimal.valueOf(stock));
        p.setBarcode(barcode);
        p.setBarcodeType("INTERNAL");

        // Always add piece packaging
        ProductPackaging base = new ProductPackaging();
        base.setProduct(p); base.setName("قطعة"); base.setConversionFactor(BigDecimal.ONE);
        base.setDefault(piecesPerPkg == null);
        p.getPackagings().add(base);
        // Add box packaging when pieces-per-box > 1
        if (piecesPerPkg != null && piecesPerPkg > 1) {
            ProductPackaging pkg = new ProductPackaging();
            pkg.setProduct(p); pkg.setName("عبوة");
            pkg.setConversionFactor(BigDecimal.valueOf(piecesPerPkg));
            pkg.setDefault(true);
            p.getPackagings().add(pkg);
        }

        Product saved = productRepository.save(p);

        priceListRepository.findByIsDefaultTrue().ifPresent(retailList -> {
            saved.getPackagings().stream().filter(ProductPackaging::isDefault).findFirst()
                    .ifPresent(defaultPkg -> {
                        PackagingPrice pp = new PackagingPrice();
                        pp.setPriceList(retailList);
                        pp.setPackaging(defaultPkg);
                        pp.setPrice(new BigDecimal(sell));
                        pp.setCurrency(clientFeatures.getBaseCurrency());
                        packagingPriceRepository.save(pp);
                    });
        });

        return saved;
    }

    private Product marker(Category cat) {
        Product p = new Product();
        p.setName(SEEDER_MARKER); p.setCategory(cat);
        p.setDescription("Internal seeder marker — do not delete");
        p.setCostPrice(BigDecimal.ZERO); p.setQuantityInStock(BigDecimal.ZERO); p.setDeleted(true);
        return p;
    }

    /** Create an opening-capital deposit Payment IN. */
    private Payment deposit(LocalDateTime date, BigDecimal displayAmount, String currencyMode,
                             BigDecimal currencyRate, String receiptNumber, String notes) {
        Payment p = new Payment();
        p.setPaymentDate(date);
        p.setType(Payment.PaymentType.IN);
        p.setTotalAmount(displayAmount);
        p.setBaseAmount(currencyMode.equals(clientFeatures.getBaseCurrency())
                ? displayAmount : displayAmount.multiply(currencyRate));
        p.setCurrencyMode(currencyMode);
        p.setCurrencyRate(currencyRate);
        p.setPaymentCategory(Payment.PaymentCategory.GENERAL_DEPOSIT);
        p.setReceiptNumber(receiptNumber);
        p.setNotes(notes);
        return paymentRepository.save(p);
    }

    /** Build a SaleItem. PricePerItem / costPerItem are in SYP (base currency). */
    private SaleItem si(Product product, String qty, String price, String cost) {
        SaleItem si = new SaleItem();
        si.setProduct(product);
        si.setQuantity(new BigDecimal(qty));
        si.setPricePerItem(new BigDecimal(price));
        si.setCostPerItem(new BigDecimal(cost));
        si.setPackaging(product.getPackagings().get(0));
        return si;
    }

    /** Build a Sale. All amounts stored in SYP, currencyRate = 1. */
    private Sale sale(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status, List<SaleItem> items) {
        Sale s = new Sale();
        s.setSaleDate(date); s.setType(type); s.setStatus(status);
        s.setCurrencyMode("SYP"); s.setCurrencyRate(BigDecimal.ONE);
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
        s.setPaidAmount(total);
        s.setPaidAmountDisplay(total);
        s.setPaymentStatus(Sale.PaymentStatus.PAID);
        return s;
    }

    /**
     * Like sale() but stored in a given display currency.
     *
     * Fields set:
     *   baseAmount          = SYP total (from sale())
     *   totalAmount         = display currency total
     *   paidAmountDisplay   = same as totalAmount (paid in full)
     *   currencyMode / currencyRate = invoice metadata
     */
    private Sale saleFx(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status,
                        List<SaleItem> items, String currencyMode, String rateStr) {
        Sale s = sale(date, type, status, items); // sets baseAmount
        BigDecimal rate = new BigDecimal(rateStr);
        s.setCurrencyMode(currencyMode);
        s.setCurrencyRate(rate);
        BigDecimal display = displayAmount(s.getBaseAmount(), currencyMode, rate);
        s.setTotalAmount(display);
        s.setPaidAmountDisplay(display);
        return s;
    }

    private Supplier sup(String name, String phone, String address) {
        Supplier s = new Supplier();
        s.setName(name); s.setPhoneNumber(phone); s.setAddress(address);
        return supplierRepository.save(s);
    }

    /** Build a PurchaseItem. CostPerItem is in SYP (base currency). */
    private PurchaseItem purItem(Product product, String qty, String baseCost) {
        PurchaseItem pi = new PurchaseItem();
        pi.setProduct(product);
        pi.setQuantity(new BigDecimal(qty));
        pi.setCostPerItem(new BigDecimal(baseCost));
        pi.setPackaging(product.getPackagings().get(0));
        return pi;
    }

    /**
     * Build a Purchase. currencyMode is the supplier's invoice currency.
     *
     * baseAmount is computed in SYP (sum of costPerItem × qty) and totalAmount is
     * that total converted to the invoice currency. Both are stored on the entity.
     */
    private Purchase purch(LocalDateTime date, Purchase.PurchaseStatus status, Supplier supplier,
                           String currencyMode, String rateStr, String notes, List<PurchaseItem> items) {
        Purchase p = new Purchase();
        p.setPurchaseDate(date); p.setStatus(status);
        p.setSupplier(supplier); p.setCurrencyMode(currencyMode);
        p.setNotes(notes);
        BigDecimal rate = new BigDecimal(rateStr);
        p.setCurrencyRate(rate);

        // Compute base SYP total from items (as stored on each PurchaseItem)
        BigDecimal baseTotal = BigDecimal.ZERO;
        for (PurchaseItem item : items) {
            item.setPurchase(p);
            baseTotal = baseTotal.add(item.getCostPerItem().multiply(item.getQuantity()));
            // costPerItem is already in SYP (base currency) — no conversion needed here
        }
        p.getItems().addAll(items);
        p.setBaseAmount(baseTotal);
        p.setTotalAmount(displayAmount(baseTotal, currencyMode, rate));
        p.setPaidAmount(baseTotal);             // in SYP
        p.setPaidAmountDisplay(p.getTotalAmount()); // in display currency
        p.setPaymentStatus(Purchase.PaymentStatus.PAID);
        return p;
    }

    /**
     * Convert base SYP amount to invoice display currency.
     * For SYP invoices or rate = 1 returns the base amount unchanged.
     * Otherwise returns base / rate.
     */
    private BigDecimal displayAmount(BigDecimal base, String mode, BigDecimal rate) {
        if ("SYP".equals(mode) || rate.compareTo(BigDecimal.ONE) == 0) return base;
        return base.divide(rate, 4, java.math.RoundingMode.HALF_UP);
    }

    private LocalDateTime dt(int y, int mo, int d, int h, int min) {
        return LocalDateTime.of(y, mo, d, h, min);
    }
}
