/*
 * Builds a fixed set of variety-store demo records in SYP and posts them to the accounting ledger,
 * all inside one transaction. seed is the only entry point. It returns early when a product named
 * by SEEDER_MARKER already exists. Otherwise it creates categories and products (reused by name or
 * barcode) and new suppliers, then builds sales, returns and purchases in memory, saves them, and
 * passes each saved id to AccountingService. The private helpers share the repositories and
 * clientFeatures. sale and purch derive base totals from their items, and saleFx and purch convert
 * those totals for display through displayAmount.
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
 * Seeds a variety/department-store's demo data.
 *
 * Base currency = SYP. All product/category/supplier names are Arabic, spread over 8 departments.
 *
 * The data covers:
 *   - Active SYP sales, plus one USD sale at rate 130 (saleS2)
 *   - CANCELLED sales (saleSC1, saleSC2) and a CANCELLED purchase (purPV6)
 *   - RETURN documents linked to their original sale (retRT1-retRT4)
 *   - Multi-item received purchases (purPV1-purPV5, purPV7-purPV9)
 *   - An opening-capital GENERAL_DEPOSIT payment (REC-VAR-CAP-SYP)
 * Every sale, purchase and the deposit are journalised through the AccountingService.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class VarietyDataSeeder {

    private final CategoryRepository        categoryRepository;
    private final ProductRepository         productRepository;
    private final SaleRepository            saleRepository;
    private final SupplierRepository        supplierRepository;
    private final PurchaseRepository        purchaseRepository;
    private final PriceListRepository       priceListRepository;
    private final PackagingPriceRepository  packagingPriceRepository;
    /**
     * Supplies the configured base currency, which is stamped on every packaging price and decides
     * whether a deposit amount is multiplied by its rate.
     */
    private final PackagedClientFeatures    clientFeatures;
    private final AccountingService         accountingService;
    private final PaymentRepository         paymentRepository;

    /**
     * Name of the deleted product that seed looks for first. If it changes, an existing database
     * looks unseeded: categories and barcoded products would be reused, but suppliers, sales,
     * purchases and the deposit would all be inserted again.
     */
    static final String SEEDER_MARKER = "DEMO_SEEDED_VARIETY_V1";

    /**
     * Everything, including journalisation and the final marker save, runs in one Spring
     * transaction. A runtime exception at any step rolls back every row, so no marker is left
     * behind and the next call starts over.
     */
    @Transactional
    public void seed() {
        // The marker is saved last in the same transaction, so it is found only after an earlier
        // run committed in full.
        if (productRepository.existsByName(SEEDER_MARKER)) {
            log.info("Variety store demo data already seeded — skipping.");
            return;
        }
        log.info("Seeding variety/department store demo data (base currency SYP, " +
                 "Arabic/Syrian product & category names across 8 departments, full accounting integration)...");

        // ── Categories ────────────────────────────────────────────────────
        Category gifts       = cat("هدايا",           "هدايا وتذكارات متنوعة");
        // cat looks each category up by exact name before creating it, so a rerun reuses these
        // rows instead of duplicating them.
        Category electric    = cat("كهربائيات",        "أجهزة كهربائية منزلية");
        Category electron    = cat("الكترونيات",       "أجهزة إلكترونية وملحقاتها");
        Category stationery  = cat("قرطاسية",         "أدوات مكتبية وقرطاسية");
        Category grocery     = cat("مواد غذائية",       "مواد غذائية أساسية");
        Category accessories = cat("اكسسوارات",        "اكسسوارات وإضافات شخصية");
        Category makeup      = cat("مكياجات",          "مستحضرات تجميل ومكياج");
        Category equipment   = cat("معدات",             "معدات وأدوات متنوعة");

        // ── Products + packagings + default prices ───────────────────────
        // All products have a single piece packaging and no pricingCurrency.
        Product giftBox  = product("علبة هدايا فاخرة",   gifts,
                "1500",  "2500",  40,  "PIECE",  null,  "VAR-GFT-BOX",   null);
        // The positional arguments are cost, sell price, starting stock, unit type, units per
        // pack, barcode and pricing currency. With units per pack null, the piece packaging
        // becomes the default and receives the sell price.
        Product teddy    = product("دمية دب قماش",        gifts,
                "800",   "1400",  50,  "PIECE",  null,  "VAR-GFT-BEAR",  null);
        Product kettle   = product("غلاية كهربائية",       electric,
                "4500",  "6500",  15,  "PIECE",  null,  "VAR-ELA-KETTLE",null);
        Product fan      = product("مروحة سقف",            electric,
                "6000",  "8500",  10,  "PIECE",  null,  "VAR-ELA-FAN",   null);
        Product speaker  = product("سماعة بلوتوث",          electron,
                "3500",  "5500",  18,  "PIECE",  null,  "VAR-ELN-SPKR",  null);
        Product charger  = product("شاحن سريع USB-C",     electron,
                "1200",  "2000",  40,  "PIECE",  null,  "VAR-ELN-CHRG",  null);
        Product notebook = product("دفتر ملاحظات A4",      stationery,
                "150",   "280",   100, "PIECE",  null,  "VAR-STA-NOTE",  null);
        Product penSet   = product("طقم أقلام حبر",        stationery,
                "300",   "550",   60,  "PIECE",  null,  "VAR-STA-PEN",   null);
        Product oil      = product("زيت زيتون 1 لتر",     grocery,
                "900",   "1400",  40,  "PIECE",  null,  "VAR-GRO-OIL",   null);
        Product rice     = product("رز بسمتي 1 كغ",      grocery,
                "400",   "650",   50,  "PIECE",  null,  "VAR-GRO-RICE",  null);
        Product belt     = product("حزام جلد رجالي",        accessories,
                "600",   "1100",  35,  "PIECE",  null,  "VAR-ACC-BELT",  null);
        Product sunglasses= product("نظارة شمسية",         accessories,
                "750",   "1350",  28,  "PIECE",  null,  "VAR-ACC-SUN",   null);
        Product lipstick = product("أحمر شفاه",           makeup,
                "450",   "850",   45,  "PIECE",  null,  "VAR-MKP-LIP",   null);
        Product foundation=product("كريم أساس",            makeup,
                "800",   "1500",  32,  "PIECE",  null,  "VAR-MKP-FOUND", null);
        Product screwdriver=product("طقم مفكات",           equipment,
                "1000",  "1700",  22,  "PIECE",  null,  "VAR-EQP-SCREW", null);
        Product tape     = product("شريط قياس",             equipment,
                "250",   "450",   40,  "PIECE",  null,  "VAR-EQP-TAPE",  null);

        // ── Suppliers ─────────────────────────────────────────────────────
        Supplier alShamVariety = sup("الشام للتوريدات المتنوعة", "+963-11-850-400",  "Damascus, Syria");
        // sup inserts on every call with no lookup, so only the marker check keeps reruns from
        // creating duplicate supplier rows.
        Supplier sharqElectron = sup("مؤسسة الشرق للإلكترونيات والكهربائيات","+963-21-950-500",  "Aleppo, Syria");
        Supplier nourCosmetics = sup("شركة النور للتجميل والمواد الغذائية",   "+963-31-750-600",  "Homs, Syria");

        // ── Sale transactions ─────────────────────────────────────────────
        // saleS1 (Feb 5): normal SYP sale — giftBox + notebook + lipstick
        Sale saleS1 = sale(dt(2026,2,5,9,30),  Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(giftBox,  "2", "2500", "1500"),
                    si(notebook, "5", "280",  "150"),
                    si(lipstick, "3", "850",  "450")));
        // saleS2 (Feb 12): USD sale (rate=130) — speaker + charger
        //   baseAmount = 9,500 SYP; totalAmount = 9,500 / 130 USD.
        Sale saleS2 = saleFx(dt(2026,2,12,14,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(speaker, "1", "5500", "3500"),
                    si(charger, "2", "2000", "1200")),
            "USD", "130");
        // saleSC1 (Feb 18): CANCELLED sale — fan
        Sale saleSC1 = sale(dt(2026,2,18,11,0), Sale.SaleType.SALE, Sale.SaleStatus.CANCELLED,
            List.of(si(fan, "1", "8500", "6000")));
        // retRT1 (Feb 25): RETURN of 2 notebooks from saleS1 — same period.
        Sale retRT1 = sale(dt(2026,2,25,10,0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
            List.of(si(notebook, "2", "280", "150")));
        // Amounts on a return stay positive (2 × 280 = 560 SYP here); only the RETURN type and
        // this link to saleS1 distinguish it from a sale.
        retRT1.setOriginalSale(saleS1);
        // Purchases Feb (multi-item, one per supplier)
        Purchase purPV1 = purch(dt(2026,2,2,8,0), Purchase.PurchaseStatus.RECEIVED, alShamVariety,
            "SYP", "1", "February gifts & stationery restock",
            List.of(purItem(giftBox,  "5",  "1500"),
                    purItem(teddy,    "8",  "800"),
                    purItem(notebook, "30", "150")));
        // In SYP mode displayAmount returns the base total unchanged, so baseAmount and
        // totalAmount are both 3×4500 + 4×3500 + 10×1200 = 13500 + 14000 + 12000 = 39500.
        Purchase purPV2 = purch(dt(2026,2,6,10,0), Purchase.PurchaseStatus.RECEIVED, sharqElectron,
            "SYP", "1", "February electronics & appliances restock",
            List.of(purItem(kettle,  "3", "4500"),
                    purItem(speaker, "4", "3500"),
                    purItem(charger, "10","1200")));
        // Totals 10×450 + 10×900 = 4500 + 9000 = 13500 SYP in both base and display amounts.
        Purchase purPV3 = purch(dt(2026,2,8,9,0),  Purchase.PurchaseStatus.RECEIVED, nourCosmetics,
            "SYP", "1", "February makeup & groceries restock",
            List.of(purItem(lipstick, "10", "450"),
                    purItem(oil,      "10", "900")));

        // saleS3 (Mar 5): sale — kettle + tape + penSet
        Sale saleS3 = sale(dt(2026,3,5,10,0),  Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(kettle, "1", "6500", "4500"),
                    si(tape,   "4", "450",  "250"),
                    si(penSet, "2", "550",  "300")));
        // saleS4 (Mar 12): sale — foundation + belt + oil
        Sale saleS4 = sale(dt(2026,3,12,13,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(foundation, "2", "1500", "800"),
                    si(belt,       "3", "1100", "600"),
                    si(oil,        "2", "1400", "900")));
        // saleSC2 (Mar 20): CANCELLED sale — screwdriver
        Sale saleSC2 = sale(dt(2026,3,20,15,0), Sale.SaleType.SALE, Sale.SaleStatus.CANCELLED,
            List.of(si(screwdriver, "2", "1700", "1000")));
        // retRT2 (Mar 25): RETURN of 1 tape from saleS3
        Sale retRT2 = sale(dt(2026,3,25,9,0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
            List.of(si(tape, "1", "450", "250")));
        retRT2.setOriginalSale(saleS3);   // Mar 5: kettle+tape+penSet
        // retRT3 (Mar 28): RETURN of 1 penSet from saleS3
        Sale retRT3 = sale(dt(2026,3,28,11,0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
            List.of(si(penSet, "1", "550", "300")));
        retRT3.setOriginalSale(saleS3);   // Mar 5: kettle+tape+penSet

        // Purchases March (multi-item, one per supplier) + 1 CANCELLED
        Purchase purPV4 = purch(dt(2026,3,2,10,0), Purchase.PurchaseStatus.RECEIVED, nourCosmetics,
            "SYP", "1", "Groceries & makeup restock",
            List.of(purItem(rice,      "12", "400"),
                    purItem(foundation, "8", "800")));
        Purchase purPV5 = purch(dt(2026,3,8,9,0), Purchase.PurchaseStatus.RECEIVED, alShamVariety,
            "SYP", "1", "March stationery & accessories restock",
            List.of(purItem(penSet,   "15", "300"),
                    purItem(belt,     "8",  "600"),
                    purItem(sunglasses,"6", "750")));
        // purPV6 (Mar 15): CANCELLED purchase — fan + screwdriver
        Purchase purPV6 = purch(dt(2026,3,15,11,0), Purchase.PurchaseStatus.CANCELLED, sharqElectron,
            "SYP", "1", "Appliances & equipment reorder — CANCELLED (delivery quality rejected)",
            List.of(purItem(fan,       "3", "6000"),
                    purItem(screwdriver,"5", "1000")));
        // saleS5 (Apr 3): sale — giftBox + rice + charger
        Sale saleS5 = sale(dt(2026,4,3,10,0),  Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(giftBox, "3", "2500", "1500"),
                    si(rice,    "5", "650",  "400"),
                    si(charger, "1", "2000", "1200")));
        // saleS6 (Apr 10): SYP sale at rate 1 — sunglasses + teddy + speaker
        //   sunglasses 2×1350=2700; teddy 4×1400=5600; speaker 1×5500=5500 → baseAmount=13800 SYP.
        Sale saleS6 = saleFx(dt(2026,4,10,14,0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
            List.of(si(sunglasses, "2", "1350", "750"),
                    si(teddy,      "4", "1400", "800"),
                    si(speaker,    "1", "5500", "3500")),
            "SYP", "1");
        // retRT4 (Apr 15): RETURN of 1 teddy from saleS6
        Sale retRT4 = saleFx(dt(2026,4,15,10,0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
            List.of(si(teddy, "1", "1400", "800")),
            "SYP", "1");
        // retRT4 goes through saleFx with SYP at rate 1, so its display amount equals its base
        // amount, 1 × 1400 = 1400.
        retRT4.setOriginalSale(saleS6);
        Purchase purPV7 = purch(dt(2026,4,1,10,0), Purchase.PurchaseStatus.RECEIVED, alShamVariety,
            "SYP", "1", "April gifts & equipment restock",
            List.of(purItem(giftBox, "4", "1500"),
                    purItem(tape,    "8",  "250")));
        Purchase purPV8 = purch(dt(2026,4,5,9,0), Purchase.PurchaseStatus.RECEIVED, sharqElectron,
            "SYP", "1", "April electronics & equipment restock",
            List.of(purItem(charger,    "8", "1200"),
                    purItem(screwdriver, "4","1000")));
        Purchase purPV9 = purch(dt(2026,4,8,9,0), Purchase.PurchaseStatus.RECEIVED, nourCosmetics,
            "SYP", "1", "April makeup & groceries restock",
            List.of(purItem(lipstick, "8",  "450"),
                    purItem(rice,     "10", "400"),
                    purItem(oil,      "8",  "900")));

        // ── Persist & journal ─────────────────────────────────────────────
        List<Sale> allSales = List.of(
            saleS1,saleS2,saleSC1,retRT1,
            saleS3,saleS4,saleSC2,retRT2,retRT3,
            saleS5,saleS6,retRT4);
        // Every sale is saved before any is journalised. Each original sale also sits ahead of its
        // returns in this list, so originalSale refers to a sale already saved.
        allSales.forEach(saleRepository::save);
        // Only s.getId() from the objects built above is passed, so this relies on save having
        // assigned ids to those same instances. Cancelled sales and returns are passed too; how
        // each type and status posts is decided inside AccountingService.
        allSales.forEach(s -> accountingService.journaliseSale(s.getId()));

        List<Purchase> allPurchases = List.of(
            purPV1,purPV2,purPV3,
            purPV4,purPV5,purPV6,
            purPV7,purPV8,purPV9);
        allPurchases.forEach(purchaseRepository::save);
        // Purchases follow the same save-then-journalise order. purPV6 is CANCELLED yet is handed
        // over like the rest, leaving its treatment to AccountingService.
        allPurchases.forEach(p -> accountingService.journalisePurchase(p.getId()));

        // Payment: opening-capital DEPOSIT of SYP 100,000
        Payment depositSyp = deposit(dt(2026,1,31,9,0),
            new BigDecimal("100000"), "SYP", BigDecimal.ONE, "REC-VAR-CAP-SYP",
            "Opening capital — cash register float");

        // deposit already saved the payment, so its id is set here. It is journalised after all
        // sales and purchases even though its payment date is earlier than any of them.
        accountingService.journalisePayment(depositSyp.getId());

        // Marker product — its presence makes later runs skip seeding
        productRepository.save(marker(cat("غير مصنف", "التصنيف الافتراضي للمنتجات الغير مصنفة")));

        log.info("Variety store demo data seeded (base=SYP). " +
                 "6 sales, 4 returns, 8 received purchases (PV6 cancelled), 1 opening-capital deposit, " +
                 "19 journal entries. " +
                 "See demo-expected-results-variety.json for verification.");
    }

    // ── Entity helpers ────────────────────────────────────────────────────

    private Category cat(String name, String desc) {
        // Find-or-create by exact name. The description is applied only when a new category is
        // created, so editing a description here leaves an existing row unchanged.
        return categoryRepository.findByName(name).orElseGet(() -> {
            Category c = new Category();
            c.setName(name);
            c.setDescription(desc);
            return categoryRepository.save(c);
        });
    }

    /**
     * Create/find a product with a "قطعة" base packaging (and an extra "عبوة" packaging when
     * unitsPerPack is greater than 1), plus a price on the default packaging in the default price list.
     *
     * An existing non-deleted product with the same barcode is returned as-is.
     */
    private Product product(String name, Category category, String costPriceInPricingCurrency,
                            String sellPriceInPricingCurrency, int stockQty, String unitType,
                            Integer unitsPerPack, String barcode, String pricingCurrency) {
        // Reuse an existing product with the same barcode
        if (barcode != null) {
            // Only non-deleted products match, so a soft-deleted product with the same barcode
            // does not block creating a new one. A match is returned as stored, without updating
            // its name, prices, stock or packagings, and a null barcode always creates a new
            // product.
            Optional<Product> existing = productRepository.findByBarcodeAndDeletedFalse(barcode);
            if (existing.isPresent()) {
                return existing.get();
            }
        }
        Product p = new Product();
        p.setName(name);
        p.setCategory(category);
        // new BigDecimal keeps the scale of the text, so "1500" has scale 0; malformed text throws
        // NumberFormatException and the whole transaction rolls back.
        p.setCostPrice(new BigDecimal(costPriceInPricingCurrency));
        // pricingCurrency is stored only on the product. The packaging price below is always in
        // the base currency, and every call in this class passes null.
        p.setPricingCurrency(pricingCurrency);
        // Starting stock is written directly here; nothing in this class adjusts it for the seeded
        // sales or purchases.
        p.setQuantityInStock(BigDecimal.valueOf(stockQty));
        p.setBarcode(barcode);
        p.setBarcodeType("INTERNAL");

        ProductPackaging base = new ProductPackaging();
        base.setProduct(p);
        base.setName("قطعة");
        base.setConversionFactor(BigDecimal.ONE);
        // The piece packaging is the default only when no pack size is given. With a pack size
        // above 1, the pack packaging takes the default instead. A pack size of 1 or less leaves
        // no default packaging, so no price is saved.
        base.setDefault(unitsPerPack == null);
        // Added first, so product.getPackagings().get(0) in si and purItem selects this piece
        // packaging for products created here.
        p.getPackagings().add(base);

        if (unitsPerPack != null && unitsPerPack > 1) {
            ProductPackaging pkg = new ProductPackaging();
            pkg.setProduct(p);
            pkg.setName("عبوة");
            // For example, unitsPerPack 12 gives the pack a conversion factor of 12 against the
            // piece's 1.
            pkg.setConversionFactor(BigDecimal.valueOf(unitsPerPack));
            pkg.setDefault(true);
            p.getPackagings().add(pkg);
        }
        // Packagings are attached before saving, and the pricing step reads them back from the
        // saved instance returned here.
        Product saved = productRepository.save(p);

        // Price the default packaging in the default price list, in the base currency
        priceListRepository.findByIsDefaultTrue().ifPresent(retailList ->
            saved.getPackagings().stream()
                .filter(ProductPackaging::isDefault)
                .findFirst()
                .ifPresent(defaultPkg -> {
                    // Reached only when a default price list exists and some packaging is default;
                    // only the first default packaging is priced. The sell price is stored exactly
                    // as given, with no conversion.
                    PackagingPrice pp = new PackagingPrice();
                    pp.setPriceList(retailList);
                    pp.setPackaging(defaultPkg);
                    pp.setPrice(new BigDecimal(sellPriceInPricingCurrency));
                    pp.setCurrency(clientFeatures.getBaseCurrency());
                    packagingPriceRepository.save(pp);
                }));
        return saved;
    }

    /**
     * The marker is flagged deleted with zero cost and stock and placed in the uncategorised
     * category built by cat. seed saves it last, so its presence means the rest of the transaction
     * committed.
     */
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
     * Unlike the other builders, this one saves itself, which is why seed can journalise its id at
     * once. baseAmount equals displayAmount when currencyMode matches the configured base
     * currency, and otherwise displayAmount × rate, the inverse of displayAmount's division. For
     * example, 100000 SYP with an SYP base stays 100000, while 100 USD at rate 130 would give
     * 13000.
     */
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

    /**
     * Builds an unsaved sale line priced per piece, since it uses the product's first packaging.
     * costPerItem comes from the argument, not from the product's cost price, and the link back to
     * the sale is set later by sale.
     */
    private SaleItem si(Product product, String qty, String priceInSaleCurrency, String costPerItem) {
        SaleItem si = new SaleItem();
        si.setProduct(product);
        si.setQuantity(new BigDecimal(qty));
        si.setPricePerItem(new BigDecimal(priceInSaleCurrency));
        si.setCostPerItem(new BigDecimal(costPerItem));
        si.setPackaging(product.getPackagings().get(0));
        return si;
    }

    /**
     * Builds an unsaved, fully PAID SYP sale at rate 1. The total is the sum of price × quantity,
     * for example saleS1 = 2×2500 + 5×280 + 3×850 = 5000 + 1400 + 2550 = 8950. That total is
     * written to base, total, paid and paid-display amounts.
     */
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
            // Each item gets its back-reference to this sale. A fresh ArrayList is stored instead
            // of the immutable List.of passed in, so the sale's item list can be modified later.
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
     * Create a sale in the given currency mode and rate.
     * baseAmount = sum of item prices (SYP).
     * totalAmount / paidAmountDisplay = baseAmount converted to the display currency.
     */
    private Sale saleFx(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status, List<SaleItem> items,
                        String currencyMode, String rateStr) {
        // Reuses sale, then overwrites currency, rate, totalAmount and paidAmountDisplay, while
        // baseAmount and paidAmount stay in SYP. For saleS2 the base is 5500 + 2×2000 = 9500 SYP,
        // and the display is 9500 / 130 = 73.0769 USD, rounded to four decimals HALF_UP.
        Sale s = sale(date, type, status, items);   // baseAmount computed from the items
        BigDecimal rate = new BigDecimal(rateStr);
        s.setCurrencyMode(currencyMode);
        s.setCurrencyRate(rate);
        // Sale totals = item prices converted to display currency
        // For SYP (rate=1): totalAmount = baseAmount
        // For USD (rate=130): totalAmount = baseAmount / rate
        BigDecimal display = displayAmount(s.getBaseAmount(), currencyMode, rate);
        s.setTotalAmount(display);
        s.setPaidAmountDisplay(display);
        return s;
    }

    /**
     * Always inserts a new supplier; unlike cat, it does not look for an existing name.
     */
    private Supplier sup(String name, String phone, String address) {
        Supplier s = new Supplier();
        s.setName(name);
        s.setPhoneNumber(phone);
        s.setAddress(address);
        return supplierRepository.save(s);
    }

    /**
     * Cost is per piece in the base currency, since the first packaging is used. purch sets the
     * link back to the purchase.
     */
    private PurchaseItem purItem(Product product, String qty, String baseCost) {
        PurchaseItem pi = new PurchaseItem();
        pi.setProduct(product);
        pi.setQuantity(new BigDecimal(qty));
        pi.setCostPerItem(new BigDecimal(baseCost));
        pi.setPackaging(product.getPackagings().get(0));
        return pi;
    }

    /**
     * Builds an unsaved, fully PAID purchase whose base total is the sum of cost × quantity. For
     * example, purPV1 = 5×1500 + 8×800 + 30×150 = 7500 + 6400 + 4500 = 18400. paidAmount holds the
     * base total while paidAmountDisplay copies totalAmount.
     */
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
            baseTotal = baseTotal.add(item.getCostPerItem().multiply(item.getQuantity()));
        }
        // Appends to the list the new Purchase already holds, so getItems must return a non-null,
        // modifiable list.
        p.getItems().addAll(items);
        p.setBaseAmount(baseTotal);
        p.setTotalAmount(displayAmount(baseTotal, currencyMode, rate));
        p.setPaidAmount(baseTotal);
        // Must come after setTotalAmount; otherwise it would copy an unset total.
        p.setPaidAmountDisplay(p.getTotalAmount());
        p.setPaymentStatus(Purchase.PaymentStatus.PAID);
        return p;
    }

    /**
     * SYP mode, or any rate numerically equal to 1 (compareTo, so 1.00 counts), returns the base
     * unchanged. Otherwise the result is base ÷ rate at four decimals HALF_UP, for example 9500 ÷
     * 130 = 73.0769. In a non-SYP mode, a zero rate makes divide throw ArithmeticException and a
     * null rate throws NullPointerException.
     */
    private BigDecimal displayAmount(BigDecimal base, String mode, BigDecimal rate) {
        if ("SYP".equals(mode) || rate.compareTo(BigDecimal.ONE) == 0) return base;
        return base.divide(rate, 4, RoundingMode.HALF_UP);
    }

    /**
     * Out-of-range values make LocalDateTime.of throw DateTimeException, and seconds are always
     * zero.
     */
    private LocalDateTime dt(int y, int mo, int d, int h, int min) {
        return LocalDateTime.of(y, mo, d, h, min);
    }
}
