/*
 * Builds a one-time demo dataset for a packaging wholesaler: categories, products that each have
 * one default packaging priced in the default price list, three suppliers, a run of sales, returns
 * and purchases, and an opening-capital deposit. seed() is the single entry point. It checks for a
 * marker product, builds every document in memory through the private helpers, saves the sales and
 * purchases, then passes each saved id to AccountingService for journalising. Categories are
 * reused by name and products by barcode, while suppliers, documents and the deposit are inserted
 * on every run. The marker product is written last, so finding it means an earlier run reached the
 * end.
 */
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
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Seeds a packaging manufacturer/wholesaler's demo data (storeType "packaging").
 *
 * Base currency = SYP. All product/category/supplier names are Arabic, over 5 categories
 * (cartons, bags, food containers, wrapping, tapes). Every product has a single "قطعة" packaging.
 *
 * The data covers:
 *   - Active SYP sales, plus one USD sale at rate 130 (salePS2)
 *   - A CANCELLED sale (salePSC1) and a CANCELLED purchase (purPP4)
 *   - RETURN documents linked to their original sale (retRP1, retRP2)
 *   - Multi-item received purchases, one of them invoiced in USD at rate 130 (purPP2)
 *   - An opening-capital GENERAL_DEPOSIT payment (REC-PKG-CAP-SYP)
 * Every sale, purchase and the deposit are journalised through the AccountingService.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PackagingDataSeeder {

    private final CategoryRepository        categoryRepository;
    private final ProductRepository         productRepository;
    private final SaleRepository            saleRepository;
    private final SupplierRepository        supplierRepository;
    private final PurchaseRepository        purchaseRepository;
    private final PriceListRepository       priceListRepository;
    private final PackagingPriceRepository  packagingPriceRepository;
    /**
     * Supplies the base currency stamped on every default packaging price and compared with the
     * deposit's currency; the sale and purchase helpers test against the literal "SYP" instead.
     */
    private final PackagedClientFeatures    clientFeatures;
    private final AccountingService         accountingService;
    private final PaymentRepository         paymentRepository;

    /**
     * Name of the soft-deleted product whose presence marks a finished seed; renaming it makes
     * existing databases look unseeded, so the next call would insert every document a second
     * time.
     */
    static final String SEEDER_MARKER = "DEMO_SEEDED_PACKAGING_V1";

    /**
     * Everything runs in one transaction, so with Spring's default rollback on a runtime
     * exception, a failure in any save or journal call undoes the whole run, marker included.
     */
    @Transactional
    public void seed() {
        // The marker is saved only after all documents are journalised, so a run that stopped
        // earlier is not skipped.
        if (productRepository.existsByName(SEEDER_MARKER)) {
            log.info("Packaging demo data already seeded — skipping.");
            return;
        }
        log.info("Seeding packaging manufacturer demo data (base currency SYP, " +
                 "Arabic/Syrian product & category names across 5 categories, full accounting integration)...");

        // ── Categories ────────────────────────────────────────────────────
        Category cartons    = cat("كراتين",             "كراتين شحن وعلب كرتونية");
        // cat() looks each name up first, so these categories are shared with any that already
        // exist rather than duplicated.
        Category bags       = cat("أكياس",              "أكياس نايلون وأكياس ورقية");
        Category containers = cat("علب طعام",           "علب بلاستيك وألمنيوم للمطاعم");
        Category wrap       = cat("مواد تغليف",         "نايلون تغليف وورق هدايا");
        Category tapes      = cat("أشرطة لاصقة",        "أشرطة لاصقة شفافة ومطبوعة");

        // ── Products + packagings + default prices ───────────────────────
        Product ctnSmall  = product("كرتونة شحن صغيرة 30×20×15",  cartons,
                "120",  "200",  300, "PKG-CTN-S");
        // After the category come cost price, default-list sell price, opening stock and barcode;
        // for this carton, cost is 350 and list price 550, and the sale lines below repeat those
        // same figures as price and costPerItem.
        Product ctnLarge  = product("كرتونة شحن كبيرة 60×40×40",  cartons,
                "350",  "550",  150, "PKG-CTN-L");
        Product pizzaBox  = product("علبة بيتزا 33 سم",            cartons,
                "90",   "160",  400, "PKG-BOX-PIZZA");
        Product bagHandle = product("أكياس نايلون بمقبض (رزمة 100)", bags,
                "1800", "2800", 60,  "PKG-BAG-HNDL");
        Product bagKraft  = product("كيس ورق كرافت",               bags,
                "60",   "110",  500, "PKG-BAG-KRAFT");
        Product cup500    = product("علبة بلاستيك 500 مل مع غطاء",  containers,
                "75",   "130",  600, "PKG-CNT-500");
        Product aluTray   = product("علبة ألمنيوم للطعام",          containers,
                "95",   "170",  400, "PKG-CNT-ALU");
        Product stretch   = product("رول نايلون تغليف ستريتش",      wrap,
                "4200", "6000", 30,  "PKG-WRP-STRETCH");
        Product giftWrap  = product("ورق تغليف هدايا",              wrap,
                "250",  "450",  120, "PKG-WRP-GIFT");
        Product tape48    = product("شريط لاصق شفاف 48 مم",        tapes,
                "300",  "500",  200, "PKG-TAPE-48");
        Product tapePrint = product("شريط لاصق مطبوع بالشعار",      tapes,
                "450",  "750",  80,  "PKG-TAPE-PRT");

        // ── Suppliers ─────────────────────────────────────────────────────
        Supplier furatCarton = sup("مصنع الفرات للكرتون",     "+963-21-640-110", "Aleppo, Syria");
        // Suppliers are inserted on every run, with no lookup by name.
        Supplier sahelPlast  = sup("شركة الساحل للبلاستيك",   "+963-41-520-220", "Latakia, Syria");
        Supplier shamPack    = sup("الشام لمواد التغليف",     "+963-11-730-330", "Damascus, Syria");

        // ── February ──────────────────────────────────────────────────────
        // purPP1 (Feb 1): cartons restock = 12000 + 14000 + 18000 = 44000 SYP
        Purchase purPP1 = purch(dt(2026,2,1,9,0), Purchase.PurchaseStatus.RECEIVED, furatCarton,
            "SYP", "1", "February cartons restock",
            List.of(purItem(ctnSmall, "100", "120"),
                    purItem(ctnLarge, "40",  "350"),
                    purItem(pizzaBox, "200", "90")));
        // purPP2 (Feb 3): plastics invoiced in USD at rate 130
        //   baseAmount = 36000 + 22500 + 14250 = 72750 SYP; totalAmount = 72750 / 130 USD.
        Purchase purPP2 = purch(dt(2026,2,3,10,0), Purchase.PurchaseStatus.RECEIVED, sahelPlast,
            "USD", "130", "Bags & food containers — invoiced in USD",
            List.of(purItem(bagHandle, "20",  "1800"),
                    purItem(cup500,    "300", "75"),
                    purItem(aluTray,   "150", "95")));
        // salePS1 (Feb 4): small cartons + clear tape = 4000 + 5000 = 9000 SYP
        Sale salePS1 = sale(dt(2026,2,4,10,30), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(ctnSmall, "20", "200", "120"),
                    si(tape48,   "10", "500", "300")));
        // salePS2 (Feb 11): USD sale (rate=130) — bags + containers
        //   baseAmount = 8400 + 6500 = 14900 SYP; totalAmount = 14900 / 130 USD.
        Sale salePS2 = saleFx(dt(2026,2,11,13,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(bagHandle, "3",  "2800", "1800"),
                    si(cup500,    "50", "130",  "75")),
            "USD", "130");
        // salePSC1 (Feb 17): CANCELLED sale — one stretch-film roll
        Sale salePSC1 = sale(dt(2026,2,17,11,0), Sale.SaleType.SALE, Sale.SaleStatus.CANCELLED,
            List.of(si(stretch, "1", "6000", "4200")));
        // retRP1 (Feb 24): RETURN of 5 small cartons from salePS1
        Sale retRP1 = sale(dt(2026,2,24,9,30), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
            List.of(si(ctnSmall, "5", "200", "120")));
        // salePS1 comes before retRP1 in allSales, so the original sale is already saved when the
        // return that points to it is saved.
        retRP1.setOriginalSale(salePS1);

        // ── March ─────────────────────────────────────────────────────────
        // purPP3 (Mar 2): wrapping & tapes = 42000 + 12500 + 30000 + 18000 = 102500 SYP
        Purchase purPP3 = purch(dt(2026,3,2,9,0), Purchase.PurchaseStatus.RECEIVED, shamPack,
            "SYP", "1", "March wrapping & tapes restock",
            List.of(purItem(stretch,   "10",  "4200"),
                    purItem(giftWrap,  "50",  "250"),
                    purItem(tape48,    "100", "300"),
                    purItem(tapePrint, "40",  "450")));
        // salePS3 (Mar 6): restaurant order = 16000 + 6800 = 22800 SYP
        Sale salePS3 = sale(dt(2026,3,6,12,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(pizzaBox, "100", "160", "90"),
                    si(aluTray,  "40",  "170", "95")));
        // salePS4 (Mar 13): large cartons + gift wrap + printed tape = 5500 + 5400 + 4500 = 15400 SYP
        Sale salePS4 = sale(dt(2026,3,13,14,30), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(ctnLarge,  "10", "550", "350"),
                    si(giftWrap,  "12", "450", "250"),
                    si(tapePrint, "6",  "750", "450")));
        // purPP4 (Mar 16): CANCELLED purchase — large cartons
        Purchase purPP4 = purch(dt(2026,3,16,10,0), Purchase.PurchaseStatus.CANCELLED, furatCarton,
            "SYP", "1", "Large cartons reorder — CANCELLED (wrong dimensions delivered)",
            List.of(purItem(ctnLarge, "30", "350")));
        // retRP2 (Mar 20): RETURN of 10 aluminium trays from salePS3
        Sale retRP2 = sale(dt(2026,3,20,10,0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
            List.of(si(aluTray, "10", "170", "95")));
        // As with retRP1, salePS3 precedes retRP2 in the save order.
        retRP2.setOriginalSale(salePS3);

        // ── April ─────────────────────────────────────────────────────────
        // purPP5 (Apr 1): kraft bags = 18000 SYP
        Purchase purPP5 = purch(dt(2026,4,1,9,0), Purchase.PurchaseStatus.RECEIVED, shamPack,
            "SYP", "1", "April kraft bags restock",
            List.of(purItem(bagKraft, "300", "60")));
        // salePS5 (Apr 2): kraft bags + stretch film = 16500 + 12000 = 28500 SYP
        Sale salePS5 = sale(dt(2026,4,2,11,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(bagKraft, "150", "110",  "60"),
                    si(stretch,  "2",   "6000", "4200")));

        // ── Persist & journal ─────────────────────────────────────────────
        List<Sale> allSales = List.of(
            salePS1, salePS2, salePSC1, retRP1,
            salePS3, salePS4, retRP2,
            salePS5);
        // All sales, the cancelled one and both returns included, are saved before any
        // journalising, because journaliseSale is driven by the id that saving assigns.
        allSales.forEach(saleRepository::save);
        // Journalising is requested for every status and type; how a cancelled sale or a return is
        // booked is decided inside AccountingService.
        allSales.forEach(s -> accountingService.journaliseSale(s.getId()));

        List<Purchase> allPurchases = List.of(
            purPP1, purPP2, purPP3, purPP4, purPP5);
        // Purchases follow the same order: all five are saved, cancelled purPP4 included, then
        // each is journalised by id.
        allPurchases.forEach(purchaseRepository::save);
        allPurchases.forEach(p -> accountingService.journalisePurchase(p.getId()));

        // Payment: opening-capital DEPOSIT of SYP 150,000
        Payment depositSyp = deposit(dt(2026,1,31,9,0),
            new BigDecimal("150000"), "SYP", BigDecimal.ONE, "REC-PKG-CAP-SYP",
            "Opening capital — cash register float");

        // deposit() has already saved the payment, so its id is set; it is journalised after the
        // sales and purchases even though its date is earlier.
        accountingService.journalisePayment(depositSyp.getId());

        // Marker product — its presence makes later runs skip seeding
        productRepository.save(marker(cat("غير مصنف", "التصنيف الافتراضي للمنتجات الغير مصنفة")));

        log.info("Packaging demo data seeded (base=SYP). " +
                 "5 sales (PSC1 cancelled as well), 2 returns, 4 received purchases (PP4 cancelled), " +
                 "1 opening-capital deposit.");
    }

    // ── Entity helpers ────────────────────────────────────────────────────

    private Category cat(String name, String desc) {
        // Find-or-create by exact name; only a missing category is saved, and an existing one
        // keeps its own description.
        return categoryRepository.findByName(name).orElseGet(() -> {
            Category c = new Category();
            c.setName(name);
            c.setDescription(desc);
            return categoryRepository.save(c);
        });
    }

    /**
     * Create/find a product with a single "قطعة" packaging, plus a price on it in the default
     * price list. An existing non-deleted product with the same barcode is returned as-is.
     */
    private Product product(String name, Category category, String costPrice, String sellPrice,
                            int stockQty, String barcode) {
        // A product already present under this barcode is returned without touching its stock,
        // packagings or prices, and no price row is added for it.
        Optional<Product> existing = productRepository.findByBarcodeAndDeletedFalse(barcode);
        if (existing.isPresent()) {
            return existing.get();
        }
        Product p = new Product();
        p.setName(name);
        p.setCategory(category);
        p.setCostPrice(new BigDecimal(costPrice));
        p.setQuantityInStock(BigDecimal.valueOf(stockQty));
        p.setBarcode(barcode);
        p.setBarcodeType("INTERNAL");

        ProductPackaging base = new ProductPackaging();
        base.setProduct(p);
        base.setName("قطعة");
        // Factor 1 with the default flag makes this the product's only packaging; si() and
        // purItem() later take it as element 0 of the list.
        base.setConversionFactor(BigDecimal.ONE);
        base.setDefault(true);
        p.getPackagings().add(base);
        Product saved = productRepository.save(p);

        // Price the packaging in the default price list, in the base currency
        priceListRepository.findByIsDefaultTrue().ifPresent(retailList ->
            saved.getPackagings().stream()
                .filter(ProductPackaging::isDefault)
                .findFirst()
                .ifPresent(defaultPkg -> {
                    PackagingPrice pp = new PackagingPrice();
                    pp.setPriceList(retailList);
                    pp.setPackaging(defaultPkg);
                    pp.setPrice(new BigDecimal(sellPrice));
                    // The currency comes from the configured base currency, not from any document.
                    pp.setCurrency(clientFeatures.getBaseCurrency());
                    packagingPriceRepository.save(pp);
                }));
        return saved;
    }

    /**
     * Builds, without saving, the marker product that seed() saves last; it carries zero cost and
     * zero stock.
     */
    private Product marker(Category cat) {
        Product p = new Product();
        p.setName(SEEDER_MARKER);
        p.setCategory(cat);
        p.setDescription("Internal seeder marker — do not delete");
        p.setCostPrice(BigDecimal.ZERO);
        p.setQuantityInStock(BigDecimal.ZERO);
        // Flagged deleted, so queries that filter on deleted=false, such as the barcode lookup in
        // product(), pass over it.
        p.setDeleted(true);
        return p;
    }

    private Payment deposit(LocalDateTime date, BigDecimal displayAmount, String currencyMode,
                            BigDecimal currencyRate, String receiptNumber, String notes) {
        Payment p = new Payment();
        p.setPaymentDate(date);
        p.setType(Payment.PaymentType.IN);
        p.setTotalAmount(displayAmount);
        // When the currency is the base one, base equals display; otherwise display is multiplied
        // by the rate, e.g. 100 at rate 130 gives 13000. For the seeded 150000 at rate 1, both
        // branches give 150000.
        p.setBaseAmount(currencyMode.equals(clientFeatures.getBaseCurrency())
                ? displayAmount : displayAmount.multiply(currencyRate));
        p.setCurrencyMode(currencyMode);
        p.setCurrencyRate(currencyRate);
        p.setPaymentCategory(Payment.PaymentCategory.GENERAL_DEPOSIT);
        p.setReceiptNumber(receiptNumber);
        p.setNotes(notes);
        // Unlike the sale and purchase helpers, this helper saves the payment, which is why seed()
        // can journalise it right away.
        return paymentRepository.save(p);
    }

    private SaleItem si(Product product, String qty, String price, String costPerItem) {
        SaleItem si = new SaleItem();
        si.setProduct(product);
        si.setQuantity(new BigDecimal(qty));
        si.setPricePerItem(new BigDecimal(price));
        si.setCostPerItem(new BigDecimal(costPerItem));
        // Attaches the product's first packaging, which for products built by product() is its
        // single unit packaging.
        si.setPackaging(product.getPackagings().get(0));
        return si;
    }

    private Sale sale(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status, List<SaleItem> items) {
        Sale s = new Sale();
        s.setSaleDate(date);
        s.setType(type);
        s.setStatus(status);
        s.setCurrencyMode("SYP");
        s.setCurrencyRate(BigDecimal.ONE);
        // The total is the sum of price × quantity, e.g. retRP1: 5 × 200 = 1000. It becomes base,
        // display and paid amount alike, so every sale built here is fully paid in SYP at rate 1,
        // returns included.
        BigDecimal total = BigDecimal.ZERO;
        List<SaleItem> owned = new ArrayList<>();
        for (SaleItem si : items) {
            // Each item gets its back-reference to the sale before the list is attached.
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
     * A sale in another display currency: baseAmount stays the SYP sum of the lines,
     * totalAmount / paidAmountDisplay are that sum converted at the given rate.
     */
    private Sale saleFx(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status, List<SaleItem> items,
                        String currencyMode, String rateStr) {
        // Starts from the all-SYP sale and overwrites only currency, rate, totalAmount and
        // paidAmountDisplay; baseAmount and paidAmount keep the SYP sum. For salePS2, 14900 / 130
        // = 114.6154 at four places, rounded half-up.
        Sale s = sale(date, type, status, items);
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
        s.setName(name);
        s.setPhoneNumber(phone);
        s.setAddress(address);
        return supplierRepository.save(s);
    }

    private PurchaseItem purItem(Product product, String qty, String baseCost) {
        PurchaseItem pi = new PurchaseItem();
        pi.setProduct(product);
        pi.setQuantity(new BigDecimal(qty));
        // Cost is in SYP even on the USD invoice; conversion happens only on the document totals
        // in purch().
        pi.setCostPerItem(new BigDecimal(baseCost));
        pi.setPackaging(product.getPackagings().get(0));
        return pi;
    }

    /** All seeded purchases are fully paid: paidAmount = SYP subtotal, paidAmountDisplay = display total. */
    private Purchase purch(LocalDateTime date, Purchase.PurchaseStatus status, Supplier supplier,
                           String currencyMode, String rateStr, String notes, List<PurchaseItem> items) {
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
            // baseTotal sums cost × quantity, e.g. purPP5: 300 × 60 = 18000.
            baseTotal = baseTotal.add(item.getCostPerItem().multiply(item.getQuantity()));
        }
        p.getItems().addAll(items);
        p.setBaseAmount(baseTotal);
        // For purPP2 the display total is 72750 / 130 = 559.6154; every SYP purchase here has rate
        // 1, so its display equals its base.
        p.setTotalAmount(displayAmount(baseTotal, currencyMode, rate));
        p.setPaidAmount(baseTotal);
        p.setPaidAmountDisplay(p.getTotalAmount());
        p.setPaymentStatus(Purchase.PaymentStatus.PAID);
        return p;
    }

    /** Display amount for a document: base (SYP) / rate, or the base itself at SYP or rate 1. */
    private BigDecimal displayAmount(BigDecimal base, String mode, BigDecimal rate) {
        // Returns the base unchanged for SYP or for any currency at rate 1; otherwise divides to
        // four decimal places, rounding half-up.
        if ("SYP".equals(mode) || rate.compareTo(BigDecimal.ONE) == 0) return base;
        return base.divide(rate, 4, RoundingMode.HALF_UP);
    }

    private LocalDateTime dt(int y, int mo, int d, int h, int min) {
        return LocalDateTime.of(y, mo, d, h, min);
    }
}
