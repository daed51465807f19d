// Stand-in for the app's API server, which can't be had here: the in-memory store, seeded from data.json.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Tables of records (maps with the data file's keys); every method runs under the server's lock. */
final class Store {
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    final String base;
    final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, String> tokenVenues = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 100_000;

    Store(String base) {
        this.base = base;
        load();
    }

    void load() {
        tables.clear();
        tokens.clear();
        tokenVenues.clear();
        files.clear();
        String text;
        try (InputStream in = Store.class.getResourceAsStream("/data.json")) {
            text = new String(Objects.requireNonNull(in, "data.json").readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> seed = GSON.fromJson(text.replace("{base}", base), new TypeToken<Map<String, Object>>() {}.getType());
        long now = now();
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            if (e.getValue() instanceof List<?> rows) tables.put(e.getKey(), rowsOf(rows));
        }
        for (Map.Entry<String, Object> f : map(seed.get("files")).entrySet()) {
            files.put(f.getKey(), Base64.getDecoder().decode(str(f.getValue())));
        }
        for (Map<String, Object> series : t("assignment_series")) {
            var resources = list(series.get("resource_ids"));
            for (int i = 0; i < num(series.get("count")); i++) {
                var a = copy(map(series.get("template")));
                a.put("assignment_id", num(series.get("first_id")) + i);
                a.put("resource_id", resources.get(i % resources.size()));
                for (Map.Entry<String, Object> step : map(series.get("step")).entrySet()) {
                    a.put(step.getKey(), num(a.get(step.getKey())) + i * num(step.getValue()));
                }
                t("assignments").add(a);
            }
        }
        tables.values().forEach(rows -> rows.forEach(r -> shiftTimes(r, now)));
        for (Map<String, Object> inv : t("invoices")) price(inv);
        for (List<Map<String, Object>> rows : tables.values()) {
            for (Map<String, Object> r : rows) {
                for (Map.Entry<String, Object> e : r.entrySet()) {
                    if (e.getKey().endsWith("_id") && e.getValue() instanceof Long id && id >= nextId) nextId = id + 1;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rowsOf(List<?> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object r : rows) out.add((Map<String, Object>) r);
        return out;
    }

    private static void shiftTimes(Object o, long now) {
        if (o instanceof Map<?, ?> m) {
            @SuppressWarnings("unchecked") Map<String, Object> r = (Map<String, Object>) m;
            for (Map.Entry<String, Object> e : r.entrySet()) {
                String k = e.getKey();
                if (e.getValue() instanceof Long v && (k.endsWith("_timestamp") || k.equals("created") || k.equals("updated") || k.equals("message_do_not_repeat_until"))) {
                    e.setValue(now + v);
                } else {
                    shiftTimes(e.getValue(), now);
                }
            }
        } else if (o instanceof List<?> l) {
            l.forEach(x -> shiftTimes(x, now));
        }
    }

    // ---- plain helpers

    static long now() { return System.currentTimeMillis() / 1000; }

    long newId() { return nextId++; }

    List<Map<String, Object>> t(String table) { return tables.computeIfAbsent(table, k -> new ArrayList<>()); }

    Map<String, Object> find(String table, String key, Object id) {
        if (id == null) return null;
        String want = str(id);
        for (Map<String, Object> r : t(table)) if (want.equals(str(r.get(key)))) return r;
        return null;
    }

    private static final Map<String, String> KEYS = Map.of("product_collections", "collection_id", "survey_questions", "question_id",
            "user_updates", "notification_id", "homepage_groups", "group_id", "canvases", "canvas_id", "amenities", "amenity_id", "booking_policies", "booking_policy_id");

    /** The record of the table whose id (e.g. users: user_id) is id. */
    Map<String, Object> get(String table, Object id) { return find(table, KEYS.getOrDefault(table, table.substring(0, table.length() - 1) + "_id"), id); }

    List<Map<String, Object>> where(String table, Predicate<Map<String, Object>> p) {
        return t(table).stream().filter(p).collect(Collectors.toList());
    }

    Map<String, Object> insert(String table, Map<String, Object> row) {
        t(table).add(row);
        return row;
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> copy(Map<String, Object> m) { return GSON.fromJson(GSON.toJson(m), new TypeToken<Map<String, Object>>() {}.getType()); }

    static String str(Object o) {
        if (o == null) return null;
        if (o instanceof Double d && d == Math.rint(d)) return String.valueOf(d.longValue());
        if (o instanceof Number n && !(o instanceof Double)) return String.valueOf(n.longValue());
        return o.toString();
    }

    static String text(Object o) { return o == null ? "" : str(o); }

    static long num(Object o) {
        if (o == null) return 0;
        if (o instanceof Number n) return n.longValue();
        try { return Long.parseLong(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    static double dbl(Object o) {
        if (o == null) return 0;
        if (o instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    static boolean bool(Object o) {
        if (o instanceof Boolean b) return b;
        return o != null && (num(o) != 0 || "true".equalsIgnoreCase(o.toString()));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    /** The list under key, created when missing, so that changes to it stay in the record. */
    static List<Object> listIn(Map<String, Object> r, String key) {
        if (!(r.get(key) instanceof List)) r.put(key, new ArrayList<>());
        return list(r.get(key));
    }

    static boolean same(Object a, Object b) { return a != null && b != null && Objects.equals(str(a), str(b)); }

    static List<Object> item(String name, String description, long quantity, double price) {
        return new ArrayList<>(List.of(row("name", name, "description", description, "quantity", quantity, "price", price)));
    }

    static boolean has(List<Object> ids, Object id) {
        String want = str(id);
        for (Object o : ids) if (Objects.equals(str(o), want)) return true;
        return false;
    }

    static <T> List<T> page(List<T> rows, Integer page, Integer limit) {
        int size = limit == null || limit <= 0 ? Math.max(rows.size(), 1) : limit;
        int from = Math.min(rows.size(), (Math.max(page == null ? 1 : page, 1) - 1) * size);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    // ---- people

    Map<String, Object> userOfToken(String token) {
        Long uid = token == null ? null : tokens.get(token);
        return uid == null ? null : get("users", uid);
    }

    /** A new token of the user, remembering the venue it was issued for. */
    String issueToken(Map<String, Object> user, Object venueId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, num(user.get("user_id")));
        tokenVenues.put(token, text(venueId));
        return token;
    }

    Map<String, Object> userByEmail(String email) {
        if (email == null) return null;
        for (Map<String, Object> u : t("users")) if (email.trim().equalsIgnoreCase(str(u.get("email")))) return u;
        return null;
    }

    Map<String, Object> member(Object userId, Object venueId) {
        for (Map<String, Object> m : t("members")) {
            if (Objects.equals(str(m.get("user_id")), str(userId)) && Objects.equals(str(m.get("venue_id")), str(venueId))) return m;
        }
        return null;
    }

    String fullName(Map<String, Object> user) { return (text(user.get("first_name")) + " " + text(user.get("last_name"))).trim(); }

    List<Map<String, Object>> teamsOf(Map<String, Object> member) {
        return where("teams", t -> list(t.get("members")).stream().anyMatch(m -> Objects.equals(str(map(m).get("member_id")), str(member.get("member_id")))));
    }

    Map<String, Object> teamMembership(Map<String, Object> team, Object memberId) {
        for (Object m : list(team.get("members"))) if (Objects.equals(str(map(m).get("member_id")), str(memberId))) return map(m);
        return null;
    }

    /** The member's own account first, then the accounts of the member's teams. */
    List<Map<String, Object>> accountsOf(Map<String, Object> member) {
        var out = where("accounts", a -> "MEMBER".equals(a.get("type")) && Objects.equals(str(a.get("member_id")), str(member.get("member_id"))));
        for (Map<String, Object> team : teamsOf(member)) {
            var acc = find("accounts", "team_id", team.get("team_id"));
            if (acc != null) out.add(acc);
        }
        return out;
    }

    List<Map<String, Object>> accountsOfUser(Object userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : where("members", m -> Objects.equals(str(m.get("user_id")), str(userId)))) out.addAll(accountsOf(m));
        return out;
    }

    Map<String, Object> ownAccount(Map<String, Object> member) {
        for (Map<String, Object> a : t("accounts")) {
            if ("MEMBER".equals(a.get("type")) && Objects.equals(str(a.get("member_id")), str(member.get("member_id")))) return a;
        }
        var user = get("users", member.get("user_id"));
        return insert("accounts", row("account_id", newId(), "venue_id", member.get("venue_id"), "name", fullName(user), "type", "MEMBER",
                "member_id", member.get("member_id"), "primary_location_id", num(member.get("home_location_id")) > 0 ? member.get("home_location_id") : null));
    }

    Map<String, Object> newMember(Map<String, Object> user, Object venueId, long status) {
        var m = insert("members", row("member_id", newId(), "user_id", user.get("user_id"), "venue_id", num(venueId), "status", status,
                "payment_method_exempt", 0L, "home_location_id", 0L, "list_on_directory", 0L, "auto_pay", false));
        ownAccount(m);
        return m;
    }

    Map<String, Object> newUser(String email, String first, String last, String password) {
        return insert("users", row("user_id", newId(), "email", email.trim(), "password", password, "first_name", first, "last_name", last,
                "type_id", 1L, "status", 1L, "skills", new ArrayList<>(), "favorites", new ArrayList<>(), "notifications", new LinkedHashMap<>()));
    }

    /** Members whose email matches get status ACTIVE (1); venueId null = every venue. Returns how many changed. */
    int approve(String email, Object venueId) {
        var user = userByEmail(email);
        if (user == null) return 0;
        int changed = 0;
        for (Map<String, Object> m : t("members")) {
            if (Objects.equals(str(m.get("user_id")), str(user.get("user_id"))) && num(m.get("status")) == 0
                    && (venueId == null || Objects.equals(str(m.get("venue_id")), str(venueId)))) {
                m.put("status", 1L);
                changed++;
            }
        }
        for (Map<String, Object> r : t("access_requests")) {
            if (email.equalsIgnoreCase(str(r.get("email"))) && (venueId == null || Objects.equals(str(r.get("venue_id")), str(venueId)))) r.put("approved", true);
        }
        return changed;
    }

    // ---- money

    Map<String, Object> venueOfAccount(Map<String, Object> account) { return get("venues", account.get("venue_id")); }

    static String taxMode(Map<String, Object> venue) { return text(map(venue.get("membership")).getOrDefault("tax_mode", "NONE")); }

    /** Tax on an amount under the venue's tax mode: [tax, total]. */
    static double[] tax(Map<String, Object> venue, double amount) {
        double rate = dbl(venue.get("tax_rate"));
        return switch (taxMode(venue)) {
            case "EXCLUSIVE" -> new double[]{round(amount * rate), round(amount + amount * rate)};
            case "INCLUSIVE" -> new double[]{round(amount - amount / (1 + rate)), round(amount)};
            default -> new double[]{0, round(amount)};
        };
    }

    static List<Map<String, Object>> taxSummary(Map<String, Object> venue, double amount) {
        double[] t = tax(venue, amount);
        return List.of(row("tax_rate", "NONE".equals(taxMode(venue)) ? 0.0 : round(dbl(venue.get("tax_rate")) * 100), "tax_mode", taxMode(venue),
                "total_amount", round(amount), "total_tax", t[0]));
    }

    static double round(double v) { return Math.round(v * 100) / 100.0; }

    static double itemsTotal(List<Object> items) {
        double sum = 0;
        for (Object i : items) sum += num(map(i).get("quantity")) * dbl(map(i).get("price"));
        return round(sum);
    }

    /** Sets subtotal and total from the items and the venue's tax; balance is the total until paid. */
    void price(Map<String, Object> invoice) {
        var venue = venueOfAccount(get("accounts", invoice.get("account_id")));
        double subtotal = itemsTotal(list(invoice.get("items")));
        invoice.put("subtotal", subtotal);
        invoice.put("total", tax(venue, subtotal)[1]);
        invoice.put("balance", "PAID".equals(invoice.get("status")) ? 0.0 : tax(venue, subtotal)[1]);
    }

    Map<String, Object> newInvoice(Map<String, Object> account, String status, List<Object> items) {
        long now = now();
        var inv = row("invoice_id", newId(), "account_id", account.get("account_id"), "status", status,
                "invoice_due_timestamp", now + 7 * 86400, "expected_invoicing_timestamp", now, "items", items);
        price(inv);
        return insert("invoices", inv);
    }

    /** An invoice the account would get, not stored (id 0). */
    Map<String, Object> draftInvoice(Map<String, Object> account, List<Object> items, long start) {
        var inv = row("invoice_id", "0", "account_id", account.get("account_id"), "status", "PENDING", "invoice_due_timestamp", start, "expected_invoicing_timestamp", start, "items", items);
        price(inv);
        return inv;
    }

    /** The account's draft (PENDING) invoice; with a timestamp > 0 the draft expected then is preferred. */
    Map<String, Object> draftOf(Map<String, Object> account, long expected) {
        var drafts = where("invoices", i -> "PENDING".equals(i.get("status")) && Objects.equals(str(i.get("account_id")), str(account.get("account_id"))));
        drafts.sort(Comparator.comparingLong(i -> num(i.get("expected_invoicing_timestamp"))));
        for (Map<String, Object> d : drafts) if (expected > 0 && num(d.get("expected_invoicing_timestamp")) == expected) return d;
        return drafts.isEmpty() ? null : drafts.get(0);
    }

    /** Adds an item to the account's draft, creating the draft when there is none. */
    void charge(Map<String, Object> account, String name, String description, double price) {
        var draft = draftOf(account, 0);
        var item = item(name, description, 1, price);
        if (draft == null) {
            draft = newInvoice(account, "PENDING", item);
            draft.put("expected_invoicing_timestamp", now() + 7 * 86400);
            draft.put("invoice_due_timestamp", now() + 14 * 86400);
        } else {
            listIn(draft, "items").addAll(item);
            price(draft);
        }
    }

    /** Stored cards of whoever pays for the account: its member, or its team. */
    List<Map<String, Object>> cardsOf(Map<String, Object> account) {
        boolean team = "TEAM".equals(account.get("type"));
        Object owner = team ? account.get("team_id") : account.get("member_id");
        return cards(team ? "team" : "member", owner);
    }

    List<Map<String, Object>> cards(String ownerType, Object ownerId) {
        return where("payment_methods", p -> ownerType.equals(p.get("owner_type")) && Objects.equals(str(p.get("owner_id")), str(ownerId)));
    }

    void pay(Map<String, Object> invoice, Object paymentMethodId) {
        invoice.put("status", "PAID");
        invoice.put("balance", 0.0);
        invoice.put("paid_timestamp", now());
        invoice.put("paid_with", paymentMethodId);
    }

    boolean saleActive(Map<String, Object> sale) {
        Object exp = sale.get("expiration_timestamp");
        return bool(sale.get("active")) && (exp == null || num(exp) > now());
    }

    /** Wallets holding currency of the account: [balance, unlimited 1/0]. */
    double[] currencyAllowance(Map<String, Object> account) {
        double balance = 0;
        boolean unlimited = false;
        for (Map<String, Object> w : walletsOf(account)) {
            if ("CURRENCY".equals(get("units", w.get("unit_id")).get("type"))) {
                balance += dbl(w.get("balance"));
                unlimited |= bool(w.get("unlimited"));
            }
        }
        return new double[]{balance, unlimited ? 1 : 0};
    }

    List<Map<String, Object>> walletsOf(Map<String, Object> account) {
        return where("wallets", w -> Objects.equals(str(w.get("account_id")), str(account.get("account_id")))
                && (w.get("expiration_timestamp") == null || num(w.get("expiration_timestamp")) > now()));
    }

    /** Takes an amount from the account's currency wallets, limited ones first. */
    void spendCurrency(Map<String, Object> account, double amount) {
        for (Map<String, Object> w : walletsOf(account)) {
            if (amount <= 0) return;
            if (!"CURRENCY".equals(get("units", w.get("unit_id")).get("type"))) continue;
            if (bool(w.get("unlimited"))) return;
            double take = Math.min(amount, dbl(w.get("balance")));
            w.put("balance", round(dbl(w.get("balance")) - take));
            amount -= take;
        }
    }

    // ---- access and check-in

    /** Whether an item's access (location_ids, resource_ids, product_ids, checkins, limited) matches AccessSearchInput. */
    static boolean accessMatches(Map<String, Object> item, Map<String, Object> access) {
        if (access == null) return true;
        var a = map(item.get("access"));
        if (!overlaps(a.get("location_ids"), access.get("locationIds"))) return false;
        if (access.get("venueIds") != null && !has(list(access.get("venueIds")), item.get("venue_id"))) return false;
        if (!overlaps(a.get("resource_ids"), access.get("bookingResourceIds"))) return false;
        if (!overlaps(a.get("product_ids"), access.get("productIds"))) return false;
        if (Boolean.TRUE.equals(access.get("checkinsAllowed")) && !bool(a.get("checkins"))) return false;
        return Boolean.TRUE.equals(access.get("ignoreQuantity")) || !bool(a.get("limited"));
    }

    private static boolean overlaps(Object have, Object wanted) {
        if (wanted == null) return true;
        for (Object w : list(wanted)) if (has(list(have), w)) return true;
        return false;
    }

    List<Map<String, Object>> activePlans(Map<String, Object> account) {
        return where("account_plans", p -> Objects.equals(str(p.get("account_id")), str(account.get("account_id")))
                && ("ACTIVE".equals(p.get("status")) || "IN_TRIAL".equals(p.get("status"))));
    }

    /** How a check-in at the location would be paid, best first: unlimited plans, then allowance, then a charge. */
    List<Map<String, Object>> checkinPayments(Map<String, Object> member, Map<String, Object> location) {
        List<Map<String, Object>> unlimited = new ArrayList<>(), allowance = new ArrayList<>();
        for (Map<String, Object> account : accountsOf(member)) {
            for (Map<String, Object> plan : activePlans(account)) {
                var a = map(get("plan_templates", plan.get("plan_template_id")).get("access"));
                if (!bool(a.get("checkins")) || !has(list(a.get("location_ids")), location.get("location_id"))) continue;
                if (!bool(a.get("limited"))) {
                    unlimited.add(row("total", 0.0, "allowance_used", null, "unlimited_allowance", true, "allowance_unit", null, "account", account));
                    break;
                }
                for (Map<String, Object> w : walletsOf(account)) {
                    var unit = get("units", w.get("unit_id"));
                    if ("USES".equals(unit.get("type")) && (bool(w.get("unlimited")) || dbl(w.get("balance")) >= 1)) {
                        allowance.add(row("total", 0.0, "allowance_used", 1.0, "unlimited_allowance", bool(w.get("unlimited")), "allowance_unit", unit,
                                "account", account, "wallet", w));
                        break;
                    }
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>(unlimited);
        out.addAll(allowance);
        double price = dbl(location.get("checkin_price"));
        if (price > 0) out.add(row("total", price, "allowance_used", null, "unlimited_allowance", false, "allowance_unit", null, "account", ownAccount(member)));
        return out;
    }

    Map<String, Object> activeCheckin(Object userId, Object locationId) {
        for (Map<String, Object> c : t("checkins")) {
            if (Objects.equals(str(c.get("user_id")), str(userId)) && Objects.equals(str(c.get("location_id")), str(locationId)) && c.get("checkout_timestamp") == null) return c;
        }
        return null;
    }

    String saveFile(byte[] data, String ext) {
        String name = "f" + newId() + "." + ext;
        files.put(name, data);
        return base + "files/" + name;
    }
}
