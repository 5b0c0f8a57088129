/*
 * Fills the store database with a fixed demo history, all inside one transaction, and finishes by
 * storing a marker product so that later calls return early. seed() first builds reference data:
 * categories, products with packagings and default-list prices, suppliers and clients. It then
 * walks through sales, returns, purchases, expenses and payments in order. Each entity is saved,
 * and its generated id is passed to the matching AccountingService journalise method. The private
 * helpers build entities with currency, totals and paid amounts already filled in, and callers
 * only override paid amounts or links before saving. Cancelled sales are saved without
 * journalising; every other record, including the cancelled purchase, is passed to the accounting
 * service.
 */
package com.landabex.backend.seeder;

import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.Category;
import com.landabex.backend.entity.Client;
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
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PriceListRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.repository.UserRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mobile-store demo seeder.
 *
 * Creates categories, products with packagings, suppliers, clients, purchases, sales, returns,
 * expenses and payments, and posts each active transaction through
 * {@code AccountingService.journalise*}.
 *
 * $500 of receivable (Tech Store) and $500 of payable (Apple Dist) are left unpaid by design.
 *
 * Idempotent: skips if a product named "DEMO_SEEDED_MOBILE_V6" already exists.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class DemoDataSeeder {

    /**
     * Lombok's required-args constructor injects these final fields. Several helpers save their
     * entity straight away, so the id already exists when seed() hands it to a journalise call.
     */
    private final CategoryRepository categoryRepository;
    private final ProductRepository productRepository;
    private final SaleRepository saleRepository;
    private final SupplierRepository supplierRepository;
    private final PurchaseRepository purchaseRepository;
    /**
     * Used only to look up the default price list, which receives one price row per product.
     */
    private final PriceListRepository priceListRepository;
    private final PackagingPriceRepository packagingPriceRepository;
    private final ClientRepository clientRepository;
    private final PaymentRepository paymentRepository;
    private final ExpenseRepository expenseRepository;
    private final UserRepository userRepository;
    /**
     * Each journalise call takes only an entity id, so every entity must be saved before it is
     * posted.
     */
    private final AccountingService accountingService;
    /**
     * Supplies the currency code stored on every price row written in product().
     */
    private final PackagedClientFeatures clientFeatures;

    /**
     * Checked by name at the start of seed() and stored as the very last write, so its presence
     * means a full run has committed.
     */
    static final String SEEDER_MARKER = "DEMO_SEEDED_MOBILE_V6";

    // ─────────────────────────────────────────────────────────────────────────
    // Entry point
    // ─────────────────────────────────────────────────────────────────────────

    @Transactional
    public void seed() {
        // The marker is written at the end of this same transaction. When seed() is called through
        // Spring's transactional proxy, a run that fails with a runtime exception rolls back and
        // leaves no marker, so the next call seeds from scratch.
        if (productRepository.existsByName(SEEDER_MARKER)) {
            log.info("Mobile demo data already seeded (V6) — skipping.");
            return;
        }

        log.info("Seeding mobile store demo data (V6: accounting + clients + credit sales/purchases "
                + "+ expenses + owner capital + open AR/AP + realistic SYP rates + FX sales)...");

        // Expenses need an owning user, so the first user in findAll order is taken. With no
        // users, an IllegalStateException stops seeding before anything is written.
        User masterUser = userRepository.findAll().stream()
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "No users found — complete initial setup before seeding demo data."));

        // ══════════════════════════════════════════════════════════════════
        // 1. CATEGORIES
        // ══════════════════════════════════════════════════════════════════
        Category smartphone = cat("Smartphones",         "Smartphones and mobile devices");
        // cat() reuses a category with the same name if one exists, so these lines do not
        // duplicate rows that already exist.
        Category accessory = cat("Accessories",         "Mobile accessories and peripherals");
        Category tablet   = cat("Tablets",              "Tablets and e-readers");
        Category wearable = cat("Smart Wearables",      "Smartwatches and fitness trackers");

        // ══════════════════════════════════════════════════════════════════
        // 2. PRODUCTS
        // ══════════════════════════════════════════════════════════════════
        Product iphone16Pro  = product("iPhone 16 Pro",              smartphone, "700.00",  "950.00",  15, "PIECE", null, "MOB-IPH16P");
        // Arguments are name, category, cost price, default-list sell price, opening stock, a unit
        // type string, pieces per package and barcode. A null pieces count means the product is
        // priced and sold per piece.
        Product galaxyS25    = product("Samsung Galaxy S25",         smartphone, "550.00",  "800.00",  12, "PIECE", null, "MOB-SAMS25");
        Product xiaomi14T    = product("Xiaomi 14T Pro",             smartphone, "280.00",  "420.00",  20, "PIECE", null, "MOB-XIAo14");
        Product airpodsPro   = product("AirPods Pro 2nd Gen",        accessory, "120.00",  "200.00",  30, "PIECE", null, "MOB-APD-P2");
        // A pieces count of 10 adds a 10-piece packaging that becomes the default, so the 5.00
        // sell price is stored against that package rather than a single piece.
        Product usbcCable    = product("USB-C Fast Cable 1m",        accessory, "2.00",    "5.00",    200,"PACKAGE", 10, "MOB-USBC1M");
        Product screenGlass  = product("Tempered Glass 6.7\"",       accessory, "1.50",    "4.00",    150,"PACKAGE", 5,  "MOB-TGL-67");
        Product ipadAir      = product("iPad Air 2024",              tablet,    "450.00",  "650.00",  10, "PIECE", null, "MOB-IPAD24");
        Product galaxyTabS9  = product("Samsung Tab S9 FE",          tablet,    "300.00",  "460.00",  6,  "PIECE", null, "MOB-TABS9F");
        Product appleWatch   = product("Apple Watch Series 9",       wearable,  "280.00",  "420.00",  8,  "PIECE", null, "MOB-AWC-S9");
        Product chargerAdapt = product("45W Fast Charger",           accessory, "18.00",   "35.00",   40, "PIECE", null, "MOB-CHG-45");

        // ══════════════════════════════════════════════════════════════════
        // 3. SUPPLIERS
        // ══════════════════════════════════════════════════════════════════
        Supplier appleDist   = sup("Apple Distributor",   "+1-800-275-2273", "Beirut, Lebanon");
        // sup() inserts a new row every time with no name lookup, so only the marker check keeps
        // repeated runs from duplicating suppliers.
        Supplier samsungDist = sup("Samsung Distributor", "+961-1-555-100",  "Damascus, Syria");
        Supplier budgetElec  = sup("Budget Electronics",  "+963-11-444-200", "Aleppo, Syria");

        // ══════════════════════════════════════════════════════════════════
        // 3b. CLIENTS  (credit customers — referenced by partial-credit sales)
        // ══════════════════════════════════════════════════════════════════
        Client retailCustomer = client("Ahmad Al-Rashid", "+963-991-111-001"); // small retailer
        // These are the only two clients; J1 and the incoming payments use the first, and F3, M1
        // and their payments use the second.
        Client wholesale      = client("Tech Store Damascus", "+963-11-333-200"); // wholesale distributor

        // ══════════════════════════════════════════════════════════════════
        // 3c. Owner capital — deposits with no client/supplier link.
        //     Two over the quarter so the equity story is visible.
        // ══════════════════════════════════════════════════════════════════
        Payment capital1 = deposit(dt(2026,1,  1, 9,  0), bd("8000.00"),  "REC-DEMO-CAP1",
                "Owner capital injection — opening capital for the shop");
        // deposit() has already saved the payment, so its id is ready; this posts owner capital
        // with no client or supplier attached.
        accountingService.journalisePayment(capital1.getId());

        // ══════════════════════════════════════════════════════════════════
        // 4. JANUARY — 3 SALES (1 with partial credit), 1 RETURN, 2 PURCHASES, 1 EXPENSE
        // ══════════════════════════════════════════════════════════════════

        // J1 — partial credit: Ahmad pays $1,500 of the $2,500 invoice
        Sale saleJ1 = sale(dt(2026,1,5,10,30), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(iphone16Pro, 2, "950.00",  "700.00", true, null),
                        si(airpodsPro,  3, "200.00",  "120.00", true, null)));
        // The J1 total is 2×950 + 3×200 = 2500. Lowering the paid amount from sale()'s full 2500
        // to 1500 leaves 1000 owed, which PAY1 later settles exactly.
        saleJ1.setClient(retailCustomer);
        saleJ1.setPaidAmount(bd("1500.00"));
        // The display paid amount has to change as well, because sale() set both to 2500; at USD
        // rate 1 the two figures stay equal.
        saleJ1.setPaidAmountDisplay(bd("1500.00"));
        // Save comes first because journaliseSale receives only the id, and that id exists only
        // once the sale is persisted.
        saleRepository.save(saleJ1);
        accountingService.journaliseSale(saleJ1.getId());

        // J2 — paid in SYP at rate 130
        Sale saleJ2 = saleFx(dt(2026,1,12,14, 0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(galaxyS25,    1, "800.00",  "550.00",  true, null),
                        si(usbcCable,    5, "5.00",    "2.00",    false, 10)),
                "SYP", "130");
        // saleFx keeps paidAmount at the USD base of 800 + 5×5 = 825, but sets the total and the
        // display paid amount to 825×130 = 107250.0000.
        saleRepository.save(saleJ2);
        accountingService.journaliseSale(saleJ2.getId());

        // J3 — CANCELLED sale (no journal posting)
        Sale saleJ3 = sale(dt(2026,1,20,9, 0), Sale.SaleType.SALE, Sale.SaleStatus.CANCELLED,
                List.of(si(ipadAir,      1, "650.00",  "450.00",  true, null)));
        // A cancelled sale is persisted without a journalise call, unlike every active sale and
        // return in this method.
        saleRepository.save(saleJ3);

        // J4 — RETURN (customer brings back an iPhone from J1)
        Sale retR1 = sale(dt(2026,1,25,11, 0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
                List.of(si(iphone16Pro,  1, "950.00",  "700.00",  true, null)));
        // A return is built like a sale with type RETURN and linked to the sale it reverses; its
        // one line repeats J1's unit price and cost, giving 950.
        retR1.setOriginalSale(saleJ1);
        saleRepository.save(retR1);
        accountingService.journaliseSale(retR1.getId());

        // P1 — initial restock from Apple Distributor (USD, paid in full)
        Purchase purP1 = purch(dt(2026,1,3,9, 0), Purchase.PurchaseStatus.RECEIVED, appleDist, "USD", "1",
                "Initial iPhone & AirPods stock for January",
                List.of(purItem(iphone16Pro,  5,  "700.00", true,  null),
                        purItem(airpodsPro,   10, "120.00", true,  null)));
        // P1 base is 5×700 + 10×120 = 4700. Because the mode is USD, the total equals the base and
        // the purchase is fully paid.
        purchaseRepository.save(purP1);
        accountingService.journalisePurchase(purP1.getId());

        // P2 — accessories from Budget Electronics (SYP at rate 130)
        Purchase purP2 = purch(dt(2026,1,8,11, 0), Purchase.PurchaseStatus.RECEIVED, budgetElec, "SYP", "130",
                "Accessories restock — SYP @ 130",
                List.of(purItem(usbcCable,   20, "2.00", false, 10),
                        purItem(screenGlass, 10, "1.50", false, 5)));
        // P2 lines are bought by package, so purItem picks the packagings with conversion factor
        // 10 and 5. The base is 20×2 + 10×1.5 = 55, and the display total is 55×130 = 7150.0000.
        purchaseRepository.save(purP2);
        accountingService.journalisePurchase(purP2.getId());

        // EXP1 — January rent
        Expense expRent = expense(dt(2026,1,31,18, 0), "Utilities", bd("800.00"), masterUser,
                "Monthly shop rent – January");
        // The expense is stored in USD at rate 1, with the same figure in amount and base amount;
        // its category is a free string.
        accountingService.journaliseExpense(expRent.getId());

        // ══════════════════════════════════════════════════════════════════
        // 5. FEBRUARY — 3 SALES, 1 RETURN, 3 PURCHASES (1 CANCELLED), 1 EXPENSE
        // ══════════════════════════════════════════════════════════════════

        // F1 — anchor sale
        Sale saleF1 = sale(dt(2026,2,3,11, 0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(ipadAir,      1, "650.00",  "450.00",  true, null),
                        si(appleWatch,   2, "420.00",  "280.00",  true, null)));
        // F1 total is 650 + 2×420 = 1490, paid in full.
        saleRepository.save(saleF1);
        accountingService.journaliseSale(saleF1.getId());

        // F2 — multi-item sale
        Sale saleF2 = sale(dt(2026,2,14,15,30), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(xiaomi14T,    3, "420.00",  "280.00",  true, null),
                        si(screenGlass,  2, "4.00",    "1.50",    false, 5)));
        // F2 total is 3×420 + 2×4 = 1268; the glass line is sold by the 5-piece package.
        saleRepository.save(saleF2);
        accountingService.journaliseSale(saleF2.getId());

        // F3 — fully-credit wholesale sale to Tech Store (nothing paid yet)
        Sale saleF3 = sale(dt(2026,2,20,10, 0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(galaxyS25,    2, "800.00",  "550.00",  true, null),
                        si(galaxyTabS9,  1, "460.00",  "300.00",  true, null)));
        // F3 total is 2×800 + 460 = 2060 with nothing paid, so the whole amount stays owed until
        // PAY3 pays exactly 2060.
        saleF3.setClient(wholesale);
        saleF3.setPaidAmount(BigDecimal.ZERO);
        saleF3.setPaidAmountDisplay(BigDecimal.ZERO);
        // The client and the zero paid amounts must be set before this save, or the persisted sale
        // keeps sale()'s fully paid defaults.
        saleRepository.save(saleF3);
        accountingService.journaliseSale(saleF3.getId());

        // F4 — RETURN (Xiaomi from F2)
        Sale retR2 = sale(dt(2026,2,28,9, 0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
                List.of(si(xiaomi14T,    1, "420.00",  "280.00",  true, null)));
        // This return reverses one unit of F2's first line, worth 420.
        retR2.setOriginalSale(saleF2);
        saleRepository.save(retR2);
        accountingService.journaliseSale(retR2.getId());

        // P3 — Samsung + Tab S9 from Samsung Distributor (USD)
        Purchase purP3 = purch(dt(2026,2,1,10, 0), Purchase.PurchaseStatus.RECEIVED, samsungDist, "USD", "1",
                "February Samsung & tablet restock",
                List.of(purItem(galaxyS25,  5,  "550.00", true, null),
                        purItem(galaxyTabS9, 3, "300.00", true, null)));
        // P3 base is 5×550 + 3×300 = 3650 in USD, paid in full.
        purchaseRepository.save(purP3);
        accountingService.journalisePurchase(purP3.getId());

        // P4 — chargers from Budget Electronics (SYP @ 130)
        Purchase purP4 = purch(dt(2026,2,10,14, 0), Purchase.PurchaseStatus.RECEIVED, budgetElec, "SYP", "130",
                "Chargers via SYP @ 130",
                List.of(purItem(chargerAdapt, 15, "18.00", true, null)));
        // P4 buys by piece, so the base packaging is used; 15×18 = 270 base, displayed as 270×130
        // = 35100.0000.
        purchaseRepository.save(purP4);
        accountingService.journalisePurchase(purP4.getId());

        // P5 — CANCELLED iPad restock (supplier out of stock)
        Purchase purP5 = purch(dt(2026,2,15,9, 0), Purchase.PurchaseStatus.CANCELLED, appleDist, "USD", "1",
                "iPad reorder — CANCELLED (supplier out of stock)",
                List.of(purItem(ipadAir, 3, "450.00", true, null)));
        // Unlike the cancelled sales, this cancelled purchase is still passed to
        // journalisePurchase after saving.
        purchaseRepository.save(purP5);
        accountingService.journalisePurchase(purP5.getId());

        // PAY1 — Ahmad settles part of his J1 debt
        Payment payAhmad1 = pay(dt(2026,2,15,12, 0), Payment.PaymentType.IN, retailCustomer, null,
                bd("1000.00"), "REC-DEMO-001",
                "Settlement of January sale — Invoice J1");
        // This incoming payment of 1000 matches what J1 left open (2500 − 1500). It carries the
        // client and no supplier.
        accountingService.journalisePayment(payAhmad1.getId());

        // PAY1b — owner injects second tranche of capital
        Payment capital2 = deposit(dt(2026,2,25,9, 0), bd("3000.00"), "REC-DEMO-CAP2",
                "Owner capital top-up — ahead of March restock");
        // With the first deposit of 8000, this brings owner capital to 11000.
        accountingService.journalisePayment(capital2.getId());

        // EXP2 — Feb utilities
        Expense expUtil = expense(dt(2026,2,28,18, 0), "Utilities", bd("120.00"), masterUser,
                "Electricity and internet – February");
        // The amount is 120 in USD at rate 1.
        accountingService.journaliseExpense(expUtil.getId());

        // ══════════════════════════════════════════════════════════════════
        // 6. MARCH — 3 SALES (1 CANCELLED), 2 RETURNS, 2 PURCHASES, 1 EXPENSE
        // ══════════════════════════════════════════════════════════════════

        // M1 — partial credit sale to Tech Store
        Sale saleM1 = sale(dt(2026,3,5,10, 0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(iphone16Pro,  3, "950.00",  "700.00",  true, null),
                        si(airpodsPro,   4, "200.00",  "120.00",  true, null)));
        // M1 total is 3×950 + 4×200 = 3650. A payment of 2000 leaves 1650, and PAY4 later takes
        // 1150 of it, leaving the 500 named in its note.
        saleM1.setClient(wholesale);
        saleM1.setPaidAmount(bd("2000.00"));
        saleM1.setPaidAmountDisplay(bd("2000.00"));
        saleRepository.save(saleM1);
        accountingService.journaliseSale(saleM1.getId());

        // M2 — multi-item, SYP-paid at 135
        Sale saleM2 = saleFx(dt(2026,3,12,13, 0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(ipadAir,     2, "650.00",  "450.00",  true, null),
                        si(appleWatch,  3, "420.00",  "280.00",  true, null)),
                "SYP", "135");
        // M2 base is 2×650 + 3×420 = 2560, displayed at rate 135 as 345600.0000.
        saleRepository.save(saleM2);
        accountingService.journaliseSale(saleM2.getId());

        // M3 — CANCELLED sale (no journal posting)
        Sale saleM3 = sale(dt(2026,3,18,16, 0), Sale.SaleType.SALE, Sale.SaleStatus.CANCELLED,
                List.of(si(galaxyS25,  2, "800.00", "550.00", true, null)));
        // Saved only, without journalising, like the other cancelled sale.
        saleRepository.save(saleM3);

        // R1 — RETURN of 1 iPhone + 2 AirPods from M1
        Sale retR3 = sale(dt(2026,3,22,10, 0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
                List.of(si(iphone16Pro,  1, "950.00",  "700.00",  true, null),
                        si(airpodsPro,   2, "200.00",  "120.00",  true, null)));
        // This return covers 950 + 2×200 = 1350 of M1.
        retR3.setOriginalSale(saleM1);
        saleRepository.save(retR3);
        accountingService.journaliseSale(retR3.getId());

        // R2 — RETURN of another iPhone from M1
        Sale retR4 = sale(dt(2026,3,28,14, 0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
                List.of(si(iphone16Pro,  1, "950.00",  "700.00",  true, null)));
        // A second return against M1, one unit worth 950.
        retR4.setOriginalSale(saleM1);
        saleRepository.save(retR4);
        accountingService.journaliseSale(retR4.getId());

        // P6 — March restock (USD)
        Purchase purP6 = purch(dt(2026,3,1,9, 0), Purchase.PurchaseStatus.RECEIVED, appleDist, "USD", "1",
                "Major March restock — iPhone & Xiaomi",
                List.of(purItem(iphone16Pro, 5,  "700.00", true, null),
                        purItem(xiaomi14T,   10, "280.00", true, null)));
        // Partial payment to Apple
        purP6.setPaidAmount(bd("4000.00"));
        // P6 base is 5×700 + 10×280 = 6300. Lowering the paid amount to 4000 leaves 2300, and
        // PAY2's 1800 leaves 500 open. Both fields must be set before the save below.
        purP6.setPaidAmountDisplay(bd("4000.00"));
        purchaseRepository.save(purP6);
        accountingService.journalisePurchase(purP6.getId());

        // P7 — Watches from Budget Electronics at higher SYP rate (135)
        Purchase purP7 = purch(dt(2026,3,10,11, 0), Purchase.PurchaseStatus.RECEIVED, budgetElec, "SYP", "135",
                "Wearables restock — SYP rate risen to 135",
                List.of(purItem(appleWatch, 5, "280.00", true, null)));
        // P7 base is 5×280 = 1400, displayed at rate 135 as 189000.0000.
        purchaseRepository.save(purP7);
        accountingService.journalisePurchase(purP7.getId());

        // EXP3 — March maintenance
        Expense expMaint = expense(dt(2026,3,31,17, 0), "Maintenance", bd("350.00"), masterUser,
                "AC unit service and repair – March");
        // The amount is 350 in USD at rate 1.
        accountingService.journaliseExpense(expMaint.getId());

        // ══════════════════════════════════════════════════════════════════
        // 7. APRIL — 3 SALES, 1 RETURN, 2 PURCHASES, 3 PAYMENTS
        // ══════════════════════════════════════════════════════════════════

        // A1 — USD-paid sale (clean)
        Sale saleA1 = sale(dt(2026,4,2,9,30), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(galaxyS25,    1, "800.00",  "550.00",  true, null),
                        si(chargerAdapt, 5, "35.00",   "18.00",   true, null)));
        // A1 total is 800 + 5×35 = 975, in USD and fully paid.
        saleRepository.save(saleA1);
        accountingService.journaliseSale(saleA1.getId());

        // A2 — SYP-paid at rate 135
        Sale saleA2 = saleFx(dt(2026,4,10,11, 0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(xiaomi14T,    2, "420.00",  "280.00",  true, null),
                        si(usbcCable,    3, "5.00",    "2.00",    false, 10)),
                "SYP", "135");
        // A2 base is 2×420 + 3×5 = 855, displayed at rate 135 as 115425.0000.
        saleRepository.save(saleA2);
        accountingService.journaliseSale(saleA2.getId());

        // A3 — multi-item iPad + Tab
        Sale saleA3 = sale(dt(2026,4,15,14, 0), Sale.SaleType.SALE, Sale.SaleStatus.ACTIVE,
                List.of(si(ipadAir,    2, "650.00",  "450.00",  true, null),
                        si(galaxyTabS9,1, "460.00",  "300.00",  true, null)));
        // A3 total is 2×650 + 460 = 1760.
        saleRepository.save(saleA3);
        accountingService.journaliseSale(saleA3.getId());

        // R3 — RETURN of 1 iPad from A3
        Sale retR5 = sale(dt(2026,4,18,10, 0), Sale.SaleType.RETURN, Sale.SaleStatus.ACTIVE,
                List.of(si(ipadAir, 1, "650.00", "450.00", true, null)));
        // This return reverses one unit of A3's first line, worth 650.
        retR5.setOriginalSale(saleA3);
        saleRepository.save(retR5);
        accountingService.journaliseSale(retR5.getId());

        // P8 — April restock from Samsung Distributor (USD)
        Purchase purP8 = purch(dt(2026,4,1,10, 0), Purchase.PurchaseStatus.RECEIVED, samsungDist, "USD", "1",
                "April Samsung & tablet restock",
                List.of(purItem(galaxyS25,   3, "550.00", true, null),
                        purItem(galaxyTabS9, 4, "300.00", true, null)));
        // P8 base is 3×550 + 4×300 = 2850 in USD.
        purchaseRepository.save(purP8);
        accountingService.journalisePurchase(purP8.getId());

        // P9 — accessories SYP @ 135
        Purchase purP9 = purch(dt(2026,4,8,14, 0), Purchase.PurchaseStatus.RECEIVED, budgetElec, "SYP", "135",
                "Accessories restock via SYP @ 135",
                List.of(purItem(usbcCable,    30, "2.00",   false, 10),
                        purItem(chargerAdapt, 10, "18.00",  true,  null)));
        // P9 mixes a 10-piece package line and a piece line: 30×2 + 10×18 = 240 base, ×135 =
        // 32400.0000.
        purchaseRepository.save(purP9);
        accountingService.journalisePurchase(purP9.getId());

        // PAY3 — wholesale Tech Store settles the F3 invoice
        Payment payTech1 = pay(dt(2026,4,5,10, 0), Payment.PaymentType.IN, wholesale, null,
                bd("2060.00"), "REC-DEMO-002",
                "Settlement of February sale — Invoice F3");
        // This payment of 2060 equals the F3 total, which was left entirely unpaid.
        accountingService.journalisePayment(payTech1.getId());

        // PAY2 — owner partially settles Apple's outstanding balance from P6
        Payment payApple = pay(dt(2026,4,15,11, 0), Payment.PaymentType.OUT, null, appleDist,
                bd("1800.00"), "REC-DEMO-003",
                "Partial settlement of March purchase — P6 balance ($500 remains open)");
        // An outgoing payment with a supplier and no client; pay() still tags it SALE_PAYMENT.
        // 2300 − 1800 leaves the 500 from P6.
        accountingService.journalisePayment(payApple.getId());

        // PAY4 — Tech Store settles a slice of M1 too; second tranche still open
        Payment payTech2 = pay(dt(2026,4,25,15, 0), Payment.PaymentType.IN, wholesale, null,
                bd("1150.00"), "REC-DEMO-004",
                "Partial settlement of March sale — Invoice M1 ($500 remains open)");
        // 1650 left on M1 minus this 1150 gives the 500 named in the note.
        accountingService.journalisePayment(payTech2.getId());

        // ══════════════════════════════════════════════════════════════════
        // 8. MARKER PRODUCT — identifies this seeder version
        // ══════════════════════════════════════════════════════════════════
        productRepository.save(marker(cat("غير مصنف", "التصنيف الافتراضي للمنتجات الغير مصنفة")));

        // The marker has been saved just before this line, within the same transaction as every
        // record above.
        log.info("Mobile demo data seeded (V6). 10 sales (3 in SYP), 5 returns, 9 purchases, 3 expenses, "
                + "6 payments (incl. 2 owner-capital deposits), ~34 journal entries. $500 AR (Tech Store) "
                + "and $500 AP (Apple Dist) left open by design.");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private Category cat(String name, String desc) {
        // Looks up by exact name and creates only when absent. An existing row is returned
        // unchanged, and the description passed in is then ignored.
        return categoryRepository.findByName(name).orElseGet(() -> {
            Category c = new Category();
            c.setName(name);
            c.setDescription(desc);
            return categoryRepository.save(c);
        });
    }

    /**
     * Builds a base packaging with conversion factor 1, plus an optional larger package. It saves
     * the product, then writes one price row on the default price list for the default packaging.
     */
    private Product product(String name, Category category, String cost, String sell,
                            int stock, String unitType, Integer piecesPerPkg, String barcode) {
        Product p = new Product();
        p.setName(name);
        p.setCategory(category);
        p.setCostPrice(bd(cost));
        p.setQuantityInStock(BigDecimal.valueOf(stock));
        p.setBarcode(barcode);
        p.setBarcodeType("INTERNAL");

        ProductPackaging base = new ProductPackaging();
        base.setProduct(p);
        base.setName("قطعة");
        base.setConversionFactor(BigDecimal.ONE);
        // The base packaging is the default only when there is no larger package. Callers pass
        // null, 10 or 5, so each product made here ends up with one default packaging.
        base.setDefault(piecesPerPkg == null);
        p.getPackagings().add(base);

        if (piecesPerPkg != null && piecesPerPkg > 1) {
            ProductPackaging pkg = new ProductPackaging();
            pkg.setProduct(p);
            pkg.setName("Package");
            pkg.setConversionFactor(BigDecimal.valueOf(piecesPerPkg));
            pkg.setDefault(true);
            p.getPackagings().add(pkg);
        }

        // Packagings are attached before this save; the price step below reads them from the saved
        // instance.
        Product saved = productRepository.save(p);

        // With no default price list, no price is written but the product is still returned.
        // Otherwise the sell price goes only to the first default packaging, in the configured
        // base currency.
        priceListRepository.findByIsDefaultTrue().ifPresent(retailList ->
                saved.getPackagings().stream().filter(ProductPackaging::isDefault).findFirst()
                        .ifPresent(defaultPkg -> {
                            PackagingPrice pp = new PackagingPrice();
                            pp.setPriceList(retailList);
                            pp.setPackaging(defaultPkg);
                            pp.setPrice(bd(sell));
                            pp.setCurrency(clientFeatures.getBaseCurrency());
                            packagingPriceRepository.save(pp);
                        }));

        return saved;
    }

    /**
     * The marker carries zero cost and stock and is flagged deleted; seed() only uses its name in
     * the existence check.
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

    /** SaleItem — picks the packaging matching the unit hint, else the product's first packaging. */
    private SaleItem si(Product product, int qty, String price, String cost,
                        boolean soldByPiece, Integer piecesPerPkg) {
        SaleItem si = new SaleItem();
        si.setProduct(product);
        si.setQuantity(BigDecimal.valueOf(qty));
        si.setPricePerItem(bd(price));
        si.setCostPerItem(bd(cost));
        // Piece lines match conversion factor 1, and package lines match piecesPerPkg through
        // compareTo, which ignores scale. With no match, the first packaging is used, which is the
        // base one because product() adds it first. A product with no packagings gets null.
        ProductPackaging packaging = product.getPackagings().stream()
                .filter(pk -> soldByPiece
                        ? pk.getConversionFactor().compareTo(BigDecimal.ONE) == 0
                        : piecesPerPkg != null
                            && pk.getConversionFactor().compareTo(BigDecimal.valueOf(piecesPerPkg)) == 0)
                .findFirst()
                .orElseGet(() -> product.getPackagings().isEmpty() ? null : product.getPackagings().get(0));
        si.setPackaging(packaging);
        return si;
    }

    /** Sale entity with base = display ($ ↔ 1) and full pay-on-the-spot. */
    private Sale sale(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status,
                      List<SaleItem> items) {
        Sale s = new Sale();
        s.setSaleDate(date);
        s.setType(type);
        s.setStatus(status);
        s.setCurrencyMode("USD");
        s.setCurrencyRate(BigDecimal.ONE);

        // Price × quantity is summed over the lines; J1 gives 1900 + 600 = 2500. In USD at rate 1,
        // base, total, paid and paid display all take this one figure.
        BigDecimal total = BigDecimal.ZERO;
        List<SaleItem> owned = new ArrayList<>();
        for (SaleItem si : items) {
            // Each line gets its back-reference to the sale, then is copied into a new ArrayList,
            // so the sale does not hold the immutable List.of the callers pass.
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

    /** Sale entity overriding currency mode + rate; totalAmount re-displayed in mode currency. */
    private Sale saleFx(LocalDateTime date, Sale.SaleType type, Sale.SaleStatus status,
                        List<SaleItem> items, String currencyMode, String rateStr) {
        // Builds the USD sale first so the items, base and paid amount are set, then converts only
        // the display-side fields. paidAmount stays in base currency.
        Sale s = sale(date, type, status, items);
        BigDecimal rate = bd(rateStr);
        s.setCurrencyMode(currencyMode);
        s.setCurrencyRate(rate);
        // With J2's base of 825 and rate 130, the display is 107250.0000, which becomes both the
        // total and the displayed paid amount.
        BigDecimal display = displayAmount(s.getBaseAmount(), currencyMode, rate);
        s.setTotalAmount(display);
        s.setPaidAmountDisplay(display);
        return s;
    }

    /**
     * Always inserts a new supplier; no existing row is looked up.
     */
    private Supplier sup(String name, String phone, String address) {
        Supplier s = new Supplier();
        s.setName(name);
        s.setPhoneNumber(phone);
        s.setAddress(address);
        return supplierRepository.save(s);
    }

    private PurchaseItem purItem(Product product, int qty, String baseCost,
                                 boolean byPiece, Integer ppu) {
        PurchaseItem pi = new PurchaseItem();
        pi.setProduct(product);
        pi.setQuantity(BigDecimal.valueOf(qty));
        pi.setCostPerItem(bd(baseCost));
        // The packaging choice is the same as in si(): factor 1 for piece lines, a factor equal to
        // ppu for package lines, otherwise the first packaging.
        ProductPackaging packaging = product.getPackagings().stream()
                .filter(pk -> byPiece
                        ? pk.getConversionFactor().compareTo(BigDecimal.ONE) == 0
                        : ppu != null
                            && pk.getConversionFactor().compareTo(BigDecimal.valueOf(ppu)) == 0)
                .findFirst()
                .orElseGet(() -> product.getPackagings().isEmpty() ? null : product.getPackagings().get(0));
        pi.setPackaging(packaging);
        return pi;
    }

    /**
     * Purchase entity. baseAmount = sum of base-currency line costs.
     * If currencyMode == "USD" or the rate is 1, totalAmount = baseAmount. Otherwise rate-converted.
     * Marked PAID immediately. If purchase needs a partial payment, mutate paidAmount before saving.
     */
    private Purchase purch(LocalDateTime date, Purchase.PurchaseStatus status,
                           Supplier supplier, String currencyMode, String rateStr,
                           String notes, List<PurchaseItem> items) {
        Purchase p = new Purchase();
        p.setPurchaseDate(date);
        p.setStatus(status);
        p.setSupplier(supplier);
        p.setCurrencyMode(currencyMode);
        p.setNotes(notes);

        // The rate string is stored as given, "1" for USD or "130"/"135" for SYP, and is reused
        // below for the display total.
        BigDecimal rate = bd(rateStr);
        p.setCurrencyRate(rate);

        BigDecimal baseTotal = BigDecimal.ZERO;
        for (PurchaseItem it : items) {
            it.setPurchase(p);
            // The base total sums cost × quantity; P1 gives 3500 + 1200 = 4700.
            baseTotal = baseTotal.add(it.getCostPerItem().multiply(it.getQuantity()));
        }
        // Items are appended to the purchase's own collection rather than replacing it, after each
        // has its back-reference.
        p.getItems().addAll(items);
        p.setBaseAmount(baseTotal);
        p.setTotalAmount(displayAmount(baseTotal, currencyMode, rate));
        p.setPaidAmount(baseTotal); // dealer paid in full unless caller overrides
        // The paid display copies the converted total, so P2 has paidAmount 55 and
        // paidAmountDisplay 7150.0000. A caller lowering paidAmount must set the display value as
        // well, as P6 does.
        p.setPaidAmountDisplay(p.getTotalAmount());
        p.setPaymentStatus(Purchase.PaymentStatus.PAID);
        return p;
    }

    /** base × rate for SYP-style amounts, identity for USD-tagged ones. */
    private BigDecimal displayAmount(BigDecimal base, String mode, BigDecimal rate) {
        // A rate equal to 1 (compared with compareTo, so 1.00 counts) skips conversion even for
        // non-USD modes, and a null mode falls through to that rate test. Otherwise the result is
        // rounded half-up to four places, e.g. 1400×135 = 189000.0000.
        if ("USD".equals(mode) || rate.compareTo(BigDecimal.ONE) == 0) return base;
        return base.multiply(rate).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Always inserts a new client row with just a name and phone.
     */
    private Client client(String name, String phone) {
        Client c = new Client();
        c.setName(name);
        c.setPhoneNumber(phone);
        return clientRepository.save(c);
    }

    private Expense expense(LocalDateTime date, String category, BigDecimal amount,
                            User user, String notes) {
        // The expense is saved before it is returned, so journaliseExpense can use its id at once.
        Expense e = new Expense();
        e.setExpenseDate(date);
        e.setCategory(category);
        e.setAmount(amount);
        e.setBaseAmount(amount);
        e.setCurrencyMode("USD");
        e.setCurrencyRate(BigDecimal.ONE);
        e.setUser(user);
        e.setNotes(notes);
        return expenseRepository.save(e);
    }

    /** Payment entity linked to a client (customer) or a supplier (dealer); always tagged SALE_PAYMENT. */
    private Payment pay(LocalDateTime date, Payment.PaymentType type,
                        Client client, Supplier supplier, BigDecimal amount,
                        String receiptNumber, String notes) {
        Payment p = new Payment();
        p.setPaymentDate(date);
        p.setType(type);
        p.setClient(client);
        p.setSupplier(supplier);
        // Base and total carry the same amount because the currency is fixed to USD at rate 1. All
        // four calls pass either a client or a supplier, with null for the other.
        p.setBaseAmount(amount);
        p.setTotalAmount(amount);
        p.setCurrencyMode("USD");
        p.setCurrencyRate(BigDecimal.ONE);
        p.setPaymentCategory(Payment.PaymentCategory.SALE_PAYMENT);
        p.setReceiptNumber(receiptNumber);
        p.setNotes(notes);
        return paymentRepository.save(p);
    }

    /** GENERAL_DEPOSIT payment with no client or supplier — used for owner capital. */
    private Payment deposit(LocalDateTime date, BigDecimal amount, String receiptNumber, String notes) {
        Payment p = new Payment();
        p.setPaymentDate(date);
        // Always incoming. Client and supplier stay unset, and together with the GENERAL_DEPOSIT
        // category this separates owner capital from customer receipts.
        p.setType(Payment.PaymentType.IN);
        p.setBaseAmount(amount);
        p.setTotalAmount(amount);
        p.setCurrencyMode("USD");
        p.setCurrencyRate(BigDecimal.ONE);
        p.setPaymentCategory(Payment.PaymentCategory.GENERAL_DEPOSIT);
        p.setReceiptNumber(receiptNumber);
        p.setNotes(notes);
        return paymentRepository.save(p);
    }

    /**
     * Parses the decimal string exactly and keeps the written scale, so "950.00" has scale 2. A
     * malformed string throws NumberFormatException.
     */
    private BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    /**
     * Seconds and nanoseconds are zero. An invalid month, day, hour or minute makes
     * LocalDateTime.of throw DateTimeException.
     */
    private LocalDateTime dt(int year, int month, int day, int hour, int min) {
        return LocalDateTime.of(year, month, day, hour, min);
    }
}
