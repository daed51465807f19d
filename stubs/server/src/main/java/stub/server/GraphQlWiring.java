// Stand-in for the app's API server, which can't be had here: executes the app's schema.graphqls over the store.
package stub.server;

import static stub.server.Store.bool;
import static stub.server.Store.dbl;
import static stub.server.Store.has;
import static stub.server.Store.list;
import static stub.server.Store.map;
import static stub.server.Store.num;
import static stub.server.Store.page;
import static stub.server.Store.row;
import static stub.server.Store.same;
import static stub.server.Store.text;

import com.google.gson.reflect.TypeToken;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerResult;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import stub.server.ApiStandIn.ApiError;

/** Data fetchers of every Query and Mutation field of the app's schema, reading and changing the store. */
final class GraphQlWiring {
    private final Store s;
    private final GraphQL graphQL;

    GraphQlWiring(Store store) {
        s = store;
        var schema = new SchemaParser().parse(new InputStreamReader(Objects.requireNonNull(GraphQlWiring.class.getResourceAsStream("/schema.graphqls")), StandardCharsets.UTF_8));
        DataFetcherExceptionHandler errors = p -> {
            Throwable x = p.getException();
            if (!(x instanceof ApiError)) x.printStackTrace();
            var error = GraphqlErrorBuilder.newError(p.getDataFetchingEnvironment()).message(String.valueOf(x.getMessage()))
                    .extensions(x instanceof ApiError a ? a.extensions() : Map.of("code", "INTERNAL_SERVER_ERROR")).build();
            return CompletableFuture.completedFuture(DataFetcherExceptionHandlerResult.newResult(error).build());
        };
        graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(schema, wiring())).defaultDataFetcherExceptionHandler(errors).build();
    }

    /** The member comes from the access_token header; a field that needs one fails with extensions.code UNAUTHENTICATED without it. */
    Map<String, Object> execute(ApiStandIn.Req req) {
        Map<String, Object> body = Store.GSON.fromJson(req.body, new TypeToken<Map<String, Object>>() {}.getType());
        if (body == null || body.get("query") == null) throw ApiError.bad("A GraphQL query is required.");
        Map<String, Object> context = new HashMap<>();
        if (req.token != null) context.put("token", req.token);
        var user = s.userOfToken(req.token);
        if (user != null) context.put("user", user);
        return graphQL.execute(ExecutionInput.newExecutionInput().query(text(body.get("query"))).operationName((String) body.get("operationName"))
                .variables(map(body.get("variables"))).graphQLContext(context).build()).toSpecification();
    }

    private RuntimeWiring wiring() {
        return RuntimeWiring.newRuntimeWiring()
                .type("Query", b -> b
                        .dataFetcher("me", e -> row("user", userView(user(e))))
                        .dataFetcher("userProfile", this::userProfile)
                        .dataFetcher("accountPlans", e -> {
                            List<Object> status = a(e, "status"), ids = accountIds(e);
                            var rows = sorted(s.where("account_plans", p -> has(ids, p.get("account_id"))
                                    && (status == null || status.isEmpty() || status.contains(p.get("status")))), "start_timestamp", a(e, "order_by"));
                            return listing(rows, 1, a(e, "first"));
                        })
                        .dataFetcher("planTemplates", this::planTemplates)
                        .dataFetcher("accountWallets", e -> {
                            var m = member(e);
                            if (a(e, "member_id") != null && !same(a(e, "member_id"), m.get("member_id"))) throw ApiError.forbidden("Only your own wallets can be listed.");
                            return s.accountsOf(m).stream().flatMap(x -> s.walletsOf(x).stream()).toList();
                        })
                        .dataFetcher("userSignupDraft", e -> signup(e, false))
                        .dataFetcher("productCollections", authed(e -> listing(s.where("product_collections", c -> inVenue(e, c)
                                && list(c.get("product_ids")).stream().anyMatch(id -> ofTypes(s.get("products", id), a(e, "product_types")))), a(e, "page"), a(e, "limit"))))
                        .dataFetcher("productCollection", authed(e -> s.get("product_collections", a(e, "collection_id"))))
                        .dataFetcher("products", this::products)
                        .dataFetcher("productSaleDraft", e -> sale(e, false))
                        .dataFetcher("productSales", e -> {
                            Boolean active = a(e, "active");
                            var ids = accountIds(e);
                            var rows = sorted(s.where("product_sales", p -> has(ids, p.get("account_id")) && ofTypes(s.get("products", p.get("product_id")),
                                    a(e, "product_types")) && (active == null || s.saleActive(p) == active)), "created_timestamp", "DESC");
                            return listing(rows, a(e, "page"), a(e, "limit"));
                        })
                        .dataFetcher("accountInvoices", e -> {
                            List<Object> status = a(e, "status"), ids = accountIds(e);
                            Integer upcoming = a(e, "upcoming_until_timestamp"), pending = a(e, "pending_until_timestamp");
                            var rows = sorted(s.where("invoices", i -> has(ids, i.get("account_id")) && status.contains(i.get("status"))
                                    && (!"UPCOMING".equals(i.get("status")) || upcoming == null || num(i.get("invoice_due_timestamp")) <= upcoming)
                                    && (!"PENDING".equals(i.get("status")) || pending == null || num(i.get("expected_invoicing_timestamp")) <= pending)), "invoice_due_timestamp", "DESC");
                            return listing(rows, a(e, "page"), a(e, "limit"));
                        })
                        .dataFetcher("invoice", e -> ownInvoice(e, a(e, "invoice_id")))
                        .dataFetcher("invoiceDraft", e -> s.draftOf(billedAccount(e, a(e, "team_id"), a(e, "member_id")), num(a(e, "expected_invoicing_timestamp"))))
                        .dataFetcher("checkinDraft", e -> row("available_payments", s.checkinPayments(member(e), venueLocation(e))))
                        .dataFetcher("appCanvases", authed(e -> sorted(s.where("canvases", c -> inVenue(e, c)), "position", null)))
                        .dataFetcher("homepageGroups", authed(e -> sorted(s.where("homepage_groups", g -> inVenue(e, g)
                                && (list(g.get("location_ids")).isEmpty() || has(list(g.get("location_ids")), a(e, "location_id")))), "position", null)))
                        .dataFetcher("mobileAppCheck", this::mobileAppCheck)
                        .dataFetcher("resource", authed(e -> s.get("resources", a(e, "resource_id"))))
                        .dataFetcher("resources", this::resources)
                        .dataFetcher("resourceFilters", this::resourceFilters)
                        .dataFetcher("assignment", e -> {
                            var x = s.get("assignments", a(e, "assignment_id"));
                            if (x == null || !mine(e, x)) throw ApiError.notFound("Assignment");
                            return x;
                        })
                        .dataFetcher("assignments", e -> {
                            Boolean active = a(e, "active"), ended = a(e, "ended");
                            user(e);
                            var rows = sorted(s.where("assignments", x -> {
                                boolean isEnded = x.get("last_occurrence_end_timestamp") != null && num(x.get("last_occurrence_end_timestamp")) <= Store.now();
                                return ((active == null && ended == null) || (Boolean.TRUE.equals(active) && !isEnded) || (Boolean.TRUE.equals(ended) && isEnded)) && mine(e, x);
                            }), "first_occurrence_start_timestamp", a(e, "order_by"));
                            return listing(rows, a(e, "page"), a(e, "limit"));
                        }))
                .type("Mutation", b -> b
                        .dataFetcher("checkinCommit", this::checkinCommit)
                        .dataFetcher("checkoutCommit", e -> {
                            var open = s.activeCheckin(member(e).get("user_id"), venueLocation(e).get("location_id"));
                            if (open == null) throw ApiError.notFound("An active check-in at location " + a(e, "location_id"));
                            open.put("checkout_timestamp", Store.now());
                            return open;
                        })
                        .dataFetcher("accountUpdate", e -> {
                            var m = member(e);
                            if (!same(m.get("member_id"), a(e, "member_id"))) throw ApiError.forbidden("Only your own account can be changed.");
                            var loc = s.get("locations", a(e, "primary_location_id"));
                            if (loc == null || !same(loc.get("venue_id"), m.get("venue_id"))) throw ApiError.notFound("Location");
                            var own = s.ownAccount(m);
                            own.put("primary_location_id", loc.get("location_id"));
                            m.put("home_location_id", loc.get("location_id"));
                            return List.of(own);
                        })
                        .dataFetcher("invoicePay", e -> {
                            var inv = ownInvoice(e, a(e, "invoice_id"));
                            if (!"PAID".equals(inv.get("status"))) s.pay(inv, card(account(inv), a(e, "payment_method_id")).get("payment_method_id"));
                            return inv;
                        })
                        .dataFetcher("invoiceDraftPay", e -> {
                            Map<String, Object> input = a(e, "account");
                            var account = billedAccount(e, input.get("team_id"), input.get("member_id"));
                            var draft = s.draftOf(account, num(a(e, "expected_invoicing_timestamp")));
                            if (draft == null) throw ApiError.notFound("A draft invoice of " + account.get("name"));
                            if (s.cardsOf(account).isEmpty()) throw requirePaymentMethod(account);
                            var card = card(account, a(e, "payment_method_id"));
                            draft.put("expected_invoicing_timestamp", Store.now());
                            s.pay(draft, card.get("payment_method_id"));
                            return draft;
                        })
                        .dataFetcher("invoiceSend", e -> {
                            var inv = ownInvoice(e, a(e, "invoice_id"));
                            Store.listIn(inv, "sent_to").add(row("email", a(e, "email"), "sent_timestamp", Store.now()));
                            return inv;
                        })
                        .dataFetcher("productSaleCommit", e -> sale(e, true))
                        .dataFetcher("userSignupCommit", e -> signup(e, true)))
                .type("Me", b -> b.dataFetcher("account_status", e -> {
                    var m = s.member(user(e).get("user_id"), a(e, "organization_id"));
                    boolean holds = m != null && s.accountsOf(m).stream().anyMatch(x -> !s.activePlans(x).isEmpty() || s.t("product_sales").stream().anyMatch(p ->
                            same(p.get("account_id"), x.get("account_id")) && s.saleActive(p) && "PASS".equals(s.get("products", p.get("product_id")).get("type"))));
                    return row("missing_plan_and_allowance", !holds);
                }))
                .type("User", b -> b
                        .dataFetcher("active_checkins", e -> s.where("checkins", c -> same(c.get("user_id"), src(e).get("user_id")) && c.get("checkout_timestamp") == null
                                && same(s.get("locations", c.get("location_id")).get("venue_id"), a(e, "organization_id"))
                                && (a(e, "location_ids") == null || has(a(e, "location_ids"), c.get("location_id")))))
                        .dataFetcher("account_contracts", e -> {
                            var m = s.member(src(e).get("user_id"), a(e, "organization_id"));
                            return m == null ? List.of() : s.accountsOf(m).stream().map(x -> row("account", x)).toList();
                        }))
                .type("AccountPlan", b -> b.dataFetcher("account", ref("accounts")).dataFetcher("plan_template", ref("plan_templates")))
                .type("AccountWallet", b -> b.dataFetcher("account", ref("accounts")).dataFetcher("unit", ref("units")))
                .type("ProductCollection", b -> b.dataFetcher("products", e -> list(src(e).get("product_ids")).stream().map(id -> s.get("products", id))
                        .filter(p -> a(e, "location_id") == null || has(list(p.get("location_ids")), a(e, "location_id"))).filter(p -> ofTypes(p, a(e, "product_types"))).toList()))
                .type("ProductSale", b -> b.dataFetcher("product", ref("products")).dataFetcher("account", ref("accounts"))
                        .dataFetcher("invoice", ref("invoices")).dataFetcher("active", e -> s.saleActive(src(e))))
                .type("Invoice", b -> b
                        .dataFetcher("member", e -> "MEMBER".equals(account(src(e)).get("type")) ? row("member_id", account(src(e)).get("member_id"), "name", account(src(e)).get("name")) : null)
                        .dataFetcher("team", e -> "TEAM".equals(account(src(e)).get("type")) ? row("team_id", account(src(e)).get("team_id"), "name", account(src(e)).get("name")) : null)
                        .dataFetcher("organization", e -> {
                            var v = s.venueOfAccount(account(src(e)));
                            return row("organization_id", v.get("venue_id"), "name", v.get("name"), "currency_symbol", v.get("currency_symbol"), "tax_mode", Store.taxMode(v));
                        })
                        .dataFetcher("tax_summary", e -> Store.taxSummary(s.venueOfAccount(account(src(e))), dbl(src(e).get("subtotal"))))
                        .dataFetcher("payment_options", e -> paymentOptions(src(e))))
                .type("HomepageGroup", b -> b.dataFetcher("canvases", e -> sorted(new ArrayList<>(list(src(e).get("canvas_ids")).stream()
                        .map(id -> s.get("canvases", id)).filter(Objects::nonNull).toList()), "position", null)))
                .type("Resource", b -> b
                        .dataFetcher("organization_id", e -> src(e).get("venue_id"))
                        .dataFetcher("location", ref("locations"))
                        .dataFetcher("booking_policy", ref("booking_policies"))
                        .dataFetcher("amenities", e -> list(src(e).get("amenity_ids")).stream().map(id -> s.get("amenities", id)).toList())
                        .dataFetcher("type", ref("resource_types"))
                        .dataFetcher("type_group", e -> {
                            var groups = list(map(s.get("resource_types", src(e).get("resource_type_id"))).get("type_group_ids"));
                            return groups.isEmpty() ? null : s.get("resource_type_groups", groups.get(0));
                        })
                        .dataFetcher("is_favorite", e -> {
                            Map<String, Object> u = e.getGraphQlContext().get("user");
                            return u != null && has(list(u.get("favorites")), src(e).get("resource_id"));
                        }))
                .type("Price", b -> b.dataFetcher("unit", ref("units")))
                .type("ResourceType", b -> b
                        .dataFetcher("type_groups", e -> list(src(e).get("type_group_ids")).stream().map(id -> s.get("resource_type_groups", id)).toList())
                        .dataFetcher("resource_count", e -> s.where("resources", r -> same(r.get("resource_type_id"), src(e).get("resource_type_id"))).size()))
                .type("ResourceTypeGroup", b -> b.dataFetcher("resource_count", e -> s.where("resources", r ->
                        has(list(map(s.get("resource_types", r.get("resource_type_id"))).get("type_group_ids")), src(e).get("resource_type_group_id"))).size()))
                .type("Assignment", b -> b.dataFetcher("resource", ref("resources"))
                        .dataFetcher("owner_account", e -> s.get("accounts", src(e).get("owner_account_id"))).dataFetcher("payer_account", e -> s.get("accounts", src(e).get("payer_account_id"))))
                .build();
    }

    // ---- helpers

    private static <T> T a(DataFetchingEnvironment e, String name) { return e.getArgument(name); }

    private static Map<String, Object> src(DataFetchingEnvironment e) { return e.getSource(); }

    private static <T> DataFetcher<T> authed(DataFetcher<T> f) {
        return e -> {
            user(e);
            return f.get(e);
        };
    }

    /** The record of the table named by the source's id field of that table (e.g. accounts: account_id). */
    private DataFetcher<Object> ref(String table) {
        String key = Map.of("booking_policies", "booking_policy_id").getOrDefault(table, table.substring(0, table.length() - 1) + "_id");
        return e -> s.get(table, src(e).get(key));
    }

    private static boolean inVenue(DataFetchingEnvironment e, Map<String, Object> r) { return same(r.get("venue_id"), a(e, "organization_id")); }

    private Map<String, Object> account(Map<String, Object> withAccountId) { return s.get("accounts", withAccountId.get("account_id")); }

    /** Sorted by the numeric key, descending when order ends with DESC. */
    private static List<Map<String, Object>> sorted(List<Map<String, Object>> rows, String key, String order) {
        rows.sort(Comparator.comparingLong(r -> num(r.get(key))));
        if (order != null && order.endsWith("DESC")) Collections.reverse(rows);
        return rows;
    }

    private static Map<String, Object> listing(List<Map<String, Object>> rows, Integer page, Integer limit) { return row("total", rows.size(), "data", page(rows, page, limit)); }

    private static boolean ofTypes(Map<String, Object> product, List<Object> types) { return types == null || types.isEmpty() || types.contains(product.get("type")); }

    private static Map<String, Object> user(DataFetchingEnvironment e) {
        Map<String, Object> u = e.getGraphQlContext().get("user");
        if (u == null) throw new ApiError(401, "UNAUTHENTICATED", "A valid access_token header is required.");
        return u;
    }

    /** The token's member in the organization_id venue; a user_id argument must be the token's user. */
    private Map<String, Object> member(DataFetchingEnvironment e) {
        Object uid = user(e).get("user_id");
        if (a(e, "user_id") != null && !same(a(e, "user_id"), uid)) throw ApiError.forbidden("Only your own user can be used.");
        var m = s.member(uid, a(e, "organization_id"));
        if (m == null) throw ApiError.forbidden("You are not a member of this venue.");
        return m;
    }

    private List<Object> accountIds(DataFetchingEnvironment e) { return new ArrayList<>(s.accountsOf(member(e)).stream().map(x -> x.get("account_id")).toList()); }

    private Map<String, Object> venueLocation(DataFetchingEnvironment e) {
        var loc = s.get("locations", a(e, "location_id"));
        if (loc == null || !same(loc.get("venue_id"), a(e, "organization_id"))) throw ApiError.notFound("Location");
        return loc;
    }

    /** An account of the member (its own when id is null). */
    private Map<String, Object> memberAccount(Map<String, Object> member, Object id) {
        if (id == null) return s.ownAccount(member);
        return s.accountsOf(member).stream().filter(x -> same(x.get("account_id"), id)).findFirst().orElseThrow(() -> ApiError.forbidden("Account " + id + " is not one of yours."));
    }

    private boolean mine(DataFetchingEnvironment e, Map<String, Object> assignment) {
        return s.accountsOfUser(user(e).get("user_id")).stream().anyMatch(x -> same(x.get("account_id"), assignment.get("owner_account_id")) || same(x.get("account_id"), assignment.get("payer_account_id")));
    }

    private Map<String, Object> ownInvoice(DataFetchingEnvironment e, Object id) {
        var inv = s.get("invoices", id);
        if (inv == null || s.accountsOfUser(user(e).get("user_id")).stream().noneMatch(x -> same(x.get("account_id"), inv.get("account_id")))) throw ApiError.notFound("Invoice " + id);
        return inv;
    }

    /** The account of the team (team_id > 0, the user being in it) or of the user's member member_id. */
    private Map<String, Object> billedAccount(DataFetchingEnvironment e, Object teamId, Object memberId) {
        Object uid = user(e).get("user_id");
        if (num(teamId) > 0) {
            var team = s.get("teams", teamId);
            var m = team == null ? null : s.member(uid, team.get("venue_id"));
            if (m == null || s.teamMembership(team, m.get("member_id")) == null) throw ApiError.notFound("Team " + teamId);
            return s.find("accounts", "team_id", teamId);
        }
        var m = s.get("members", memberId);
        if (m == null || !same(m.get("user_id"), uid)) throw ApiError.notFound("Member " + memberId);
        return s.ownAccount(m);
    }

    private static Map<String, Object> userView(Map<String, Object> u) {
        return row("user_id", u.get("user_id"), "name", text(u.get("first_name")), "surname", text(u.get("last_name")), "email", u.get("email"), "image", imageSet(u));
    }

    private static Map<String, Object> imageSet(Map<String, Object> u) {
        if (text(u.get("image_path")).isEmpty()) return null;
        return row("thumb", u.get("image_path"), "thumb_2x", u.get("image_lg_path"), "large", u.get("image_lg_path"), "large_2x", u.get("image_xlg_path"),
                "xlarge", u.get("image_xlg_path"), "xlarge_2x", u.get("image_xlg_path"));
    }

    // ---- queries

    private Object userProfile(DataFetchingEnvironment e) {
        user(e);
        var u = s.get("users", a(e, "user_id"));
        if (u == null) throw ApiError.notFound("User");
        var m = s.member(u.get("user_id"), a(e, "organization_id"));
        var view = userView(u);
        view.putAll(row("member_id", m == null ? null : m.get("member_id"), "phone", u.get("phone"), "title", u.get("title"), "company", u.get("company")));
        return view;
    }

    private Object planTemplates(DataFetchingEnvironment e) {
        Boolean isDefault = a(e, "default");
        List<Object> had = new ArrayList<>(), ids = accountIds(e);
        if (Boolean.TRUE.equals(a(e, "include_historic"))) s.where("account_plans", p -> has(ids, p.get("account_id"))).forEach(p -> had.add(p.get("plan_template_id")));
        var rows = s.where("plan_templates", t -> inVenue(e, t) && (isDefault == null || bool(t.get("is_default")) == isDefault)
                && (!Boolean.TRUE.equals(a(e, "hide_archived")) || !bool(t.get("archived")) || has(had, t.get("plan_template_id"))) && Store.accessMatches(t, a(e, "access")));
        return listing(rows, 1, a(e, "first"));
    }

    private Object products(DataFetchingEnvironment e) {
        user(e);
        String name = a(e, "name");
        List<Object> locations = a(e, "location_ids");
        Boolean signup = a(e, "available_at_signup"), members = a(e, "available_to_members");
        return listing(s.where("products", p -> inVenue(e, p) && (name == null || text(p.get("name")).toLowerCase().contains(name.toLowerCase()))
                && (locations == null || locations.stream().anyMatch(l -> has(list(p.get("location_ids")), l))) && ofTypes(p, a(e, "product_types"))
                && (signup == null || bool(p.get("available_at_signup")) == signup) && (members == null || bool(p.get("available_to_members")) == members)
                && Store.accessMatches(p, a(e, "access"))), a(e, "page"), a(e, "limit"));
    }

    private Object mobileAppCheck(DataFetchingEnvironment e) {
        String token = a(e, "access_token") != null ? a(e, "access_token") : e.getGraphQlContext().get("token");
        var u = s.userOfToken(token);
        var venue = s.get("venues", a(e, "organization_id"));
        var loc = s.get("locations", a(e, "location_id"));
        if (a(e, "device_id") != null) {
            s.t("app_checks").add(row("device_id", a(e, "device_id"), "platform", a(e, "platform"), "app_version", a(e, "app_version"), "package_name", a(e, "package_name"),
                    "os_version", a(e, "os_version"), "user_id", u == null ? null : u.get("user_id"), "timestamp", Store.now()));
        }
        Map<String, Object> out = new LinkedHashMap<>(venue == null ? Map.of() : map(venue.get("mobile_message")));
        out.putIfAbsent("message_dismissible", true);
        out.put("should_authenticate", u == null || (a(e, "user_id") != null && !same(a(e, "user_id"), u.get("user_id"))));
        out.put("should_select_organization", venue == null);
        out.put("should_select_location", loc == null || !same(loc.get("venue_id"), a(e, "organization_id")));
        return out;
    }

    private List<Map<String, Object>> venueResources(DataFetchingEnvironment e, List<Object> locations) {
        List<Object> types = a(e, "resource_type_ids");
        user(e);
        return s.where("resources", r -> inVenue(e, r) && (locations == null || has(locations, r.get("location_id"))) && (types == null || has(types, r.get("resource_type_id"))));
    }

    private Object resources(DataFetchingEnvironment e) {
        List<Object> groups = a(e, "resource_type_group_ids");
        Boolean bookable = a(e, "is_bookable"), adminOnly = a(e, "is_bookable_by_admins_only");
        return listing(new ArrayList<>(venueResources(e, a(e, "location_ids")).stream().filter(r -> {
            var policy = s.get("booking_policies", r.get("booking_policy_id"));
            return (groups == null || groups.stream().anyMatch(g -> has(list(s.get("resource_types", r.get("resource_type_id")).get("type_group_ids")), g)))
                    && (bookable == null || bool(policy.get("is_bookable")) == bookable) && (adminOnly == null || bool(policy.get("is_bookable_by_admins_only")) == adminOnly);
        }).toList()), a(e, "page"), a(e, "limit"));
    }

    private Object resourceFilters(DataFetchingEnvironment e) {
        Object loc = a(e, "location_id");
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>(), amenities = new LinkedHashMap<>();
        TreeSet<Long> capacity = new TreeSet<>();
        TreeSet<Double> hourly = new TreeSet<>();
        List<Object> days = new ArrayList<>();
        for (var r : venueResources(e, loc == null ? null : List.of(loc))) {
            var type = s.get("resource_types", r.get("resource_type_id"));
            for (Object g : list(type.get("type_group_ids"))) {
                groups.computeIfAbsent(Store.str(g), k -> row("resource_type_group_id", g, "name", s.get("resource_type_groups", g).get("name"), "quantity", 0L))
                        .compute("quantity", (k, v) -> num(v) + 1);
            }
            if (r.get("capacity") != null) capacity.add(num(r.get("capacity")));
            for (Object p : list(r.get("prices"))) if ("HOURS".equals(map(s.get("units", map(p).get("unit_id"))).get("type"))) hourly.add(dbl(map(p).get("price")));
            for (Object id : list(r.get("amenity_ids"))) amenities.putIfAbsent(Store.str(id), s.get("amenities", id));
            for (Object d : list(type.get("time_within_week_days"))) if (!days.contains(d)) days.add(d);
        }
        return row("resource_type_groups", new ArrayList<>(groups.values()), "capacity", new ArrayList<>(capacity), "price_hour", new ArrayList<>(hourly),
                "amenities", new ArrayList<>(amenities.values()), "time_slots", s.t("resource_time_slots"), "time_within_week_days", days);
    }

    private List<Map<String, Object>> paymentOptions(Map<String, Object> invoice) {
        List<Map<String, Object>> out = new ArrayList<>();
        var account = account(invoice);
        if (account == null || "PAID".equals(invoice.get("status"))) return out;
        var cards = s.cardsOf(account);
        for (var c : cards) {
            out.add(row("name", c.get("brand") + " ending " + c.get("last4"), "type", "STORED", "url", null, "is_default", bool(c.get("default")),
                    "stored_pm", row("id", c.get("payment_method_id"), "brand", c.get("brand"), "last4", c.get("last4"), "is_default", bool(c.get("default")))));
        }
        out.add(row("name", "Pay online", "type", "CHECKOUT", "url", s.base + "checkout/" + invoice.get("invoice_id"), "stored_pm", null, "is_default", cards.isEmpty()));
        return out;
    }

    // ---- money

    private static ApiError requirePaymentMethod(Map<String, Object> account) {
        boolean team = "TEAM".equals(account.get("type"));
        return new ApiError(402, "REQUIRE_PAYMENT_METHOD", "Add a payment method for " + account.get("name") + " first.",
                "member_id", team ? "0" : text(account.get("member_id")), "team_id", team ? text(account.get("team_id")) : "0");
    }

    /** Fails when the venue requires a payment method and the paying account has none. */
    private void checkPaymentMethod(Map<String, Object> member, Map<String, Object> account) {
        var features = map(map(s.venueOfAccount(account).get("membership")).get("features"));
        if (bool(features.get("payment_method_required")) && !bool(member.get("payment_method_exempt")) && s.cardsOf(account).isEmpty()) throw requirePaymentMethod(account);
    }

    private Map<String, Object> card(Map<String, Object> account, Object id) {
        return s.cardsOf(account).stream().filter(c -> same(c.get("payment_method_id"), id)).findFirst()
                .orElseThrow(() -> ApiError.notFound("Payment method " + id + " of " + account.get("name")));
    }

    private Map<String, Object> venueRecord(DataFetchingEnvironment e, String table, Object id) {
        var r = s.get(table, id);
        if (r == null || !inVenue(e, r)) throw ApiError.notFound(table + " " + id);
        return r;
    }

    /** productSaleDraft (commit false) or productSaleCommit; with apply_allowance the payer's currency wallets pay, and must cover it all. */
    private Object sale(DataFetchingEnvironment e, boolean commit) {
        var member = member(e);
        var product = venueRecord(e, "products", a(e, "product_id"));
        var account = memberAccount(member, a(e, "account_id"));
        var payer = a(e, "payer_id") == null ? account : memberAccount(member, a(e, "payer_id"));
        long quantity = a(e, "quantity") == null ? 1 : (Integer) a(e, "quantity");
        double subtotal = Store.round(quantity * dbl(product.get("price")));
        boolean useAllowance = Boolean.TRUE.equals(a(e, "apply_allowance"));
        double[] allowance = useAllowance ? s.currencyAllowance(payer) : new double[]{0, 0};
        double applied = allowance[1] > 0 ? subtotal : Math.min(allowance[0], subtotal);
        var venue = s.venueOfAccount(payer);
        if (!commit) {
            return row("product", product, "quantity", quantity, "subtotal", subtotal, "allowance_applied", applied,
                    "total", Store.tax(venue, subtotal - applied)[1], "tax_summary", Store.taxSummary(venue, subtotal - applied));
        }
        if (useAllowance && applied < subtotal) {
            throw new ApiError(402, "INSUFFICIENT_ALLOWANCE", "Your allowance does not cover " + product.get("name") + ".", "object_id", Store.str(product.get("product_id")), "object_type", "SALE");
        }
        if (useAllowance) s.spendCurrency(payer, subtotal);
        var sold = sell(member, product, account, payer, quantity, useAllowance);
        sold.put("notes", a(e, "notes"));
        sold.put("location_id", a(e, "location_id"));
        return sold;
    }

    /** A new active sale; unless paid from allowance, an invoice DUE for the payer. */
    private Map<String, Object> sell(Map<String, Object> member, Map<String, Object> product, Map<String, Object> account, Map<String, Object> payer, long quantity, boolean paid) {
        double subtotal = Store.round(quantity * dbl(product.get("price")));
        Map<String, Object> invoice = null;
        if (!paid && subtotal > 0) {
            checkPaymentMethod(member, payer);
            invoice = s.newInvoice(payer, "DUE", Store.item(text(product.get("name")), "Product sale", quantity, dbl(product.get("price"))));
        }
        long now = Store.now();
        return s.insert("product_sales", row("product_sale_id", s.newId(), "product_id", product.get("product_id"), "account_id", account.get("account_id"),
                "payer_account_id", payer.get("account_id"), "quantity", quantity, "total", invoice == null ? 0.0 : invoice.get("total"), "active", true, "created_timestamp", now,
                "expiration_timestamp", "PASS".equals(product.get("type")) ? now + Math.max(1, num(product.get("pass_days"))) * 86400 : null,
                "invoice_id", invoice == null ? null : invoice.get("invoice_id")));
    }

    /** userSignupDraft (commit false: the PENDING invoices it would raise, one a priced item) or userSignupCommit. */
    private Map<String, Object> signup(DataFetchingEnvironment e, boolean commit) {
        var member = member(e);
        Map<String, Object> plan = a(e, "plan_signup"), sale = a(e, "product_sale");
        var out = row("account_plan", null, "product_sale", null, "invoices", new ArrayList<>());
        List<Object> invoices = list(out.get("invoices"));
        if (plan != null) {
            var template = venueRecord(e, "plan_templates", plan.get("plan_template_id"));
            var account = memberAccount(member, plan.get("account_id"));
            long start = plan.get("start_timestamp") == null ? Store.now() : num(plan.get("start_timestamp"));
            var items = Store.item(text(template.get("name")), text(template.get("price_frequency")).toLowerCase() + " plan", 1, dbl(template.get("price")));
            if (!commit) {
                if (dbl(template.get("price")) > 0) invoices.add(s.draftInvoice(account, items, start));
            } else {
                if (dbl(template.get("price")) > 0) {
                    checkPaymentMethod(member, account);
                    invoices.add(s.newInvoice(account, "DUE", items));
                }
                Object loc = plan.get("location_id");
                if (loc != null && account.get("primary_location_id") == null) account.put("primary_location_id", num(loc));
                if (loc != null && num(member.get("home_location_id")) <= 0) member.put("home_location_id", num(loc));
                out.put("account_plan", s.insert("account_plans", row("account_plan_id", s.newId(), "account_id", account.get("account_id"), "plan_template_id",
                        template.get("plan_template_id"), "status", start > Store.now() ? "UPCOMING" : "ACTIVE", "start_timestamp", start, "price", dbl(template.get("price")))));
            }
        }
        if (sale != null) {
            var product = venueRecord(e, "products", sale.get("product_id"));
            var account = memberAccount(member, sale.get("account_id"));
            long quantity = sale.get("quantity") == null ? 1 : num(sale.get("quantity"));
            if (!commit) {
                if (dbl(product.get("price")) > 0) invoices.add(s.draftInvoice(account, Store.item(text(product.get("name")), "Product sale", quantity, dbl(product.get("price"))), Store.now()));
            } else {
                var sold = sell(member, product, account, account, quantity, false);
                sold.put("location_id", sale.get("location_id"));
                if (sold.get("invoice_id") != null) invoices.add(s.get("invoices", sold.get("invoice_id")));
                out.put("product_sale", sold);
            }
        }
        return out;
    }

    // ---- check-in

    private Object checkinCommit(DataFetchingEnvironment e) {
        var member = member(e);
        var loc = venueLocation(e);
        var open = s.activeCheckin(member.get("user_id"), loc.get("location_id"));
        if (open != null) return open;
        for (var x : s.accountsOf(member)) {
            if (s.t("invoices").stream().anyMatch(i -> same(i.get("account_id"), x.get("account_id")) && "OVERDUE".equals(i.get("status")))) {
                throw new ApiError(402, "OVERDUE_INVOICES", "Please pay the overdue invoices of " + x.get("name") + " first.");
            }
        }
        Object accountId = a(e, "account_id");
        var chosen = s.checkinPayments(member, loc).stream().filter(p -> accountId == null || same(map(p.get("account")).get("account_id"), accountId)).findFirst().orElse(null);
        if (accountId != null && chosen == null) throw ApiError.forbidden("Account " + accountId + " cannot pay for this check-in.");
        if (chosen != null) {
            var wallet = map(chosen.get("wallet"));
            if (!wallet.isEmpty() && !bool(wallet.get("unlimited"))) wallet.put("balance", dbl(wallet.get("balance")) - 1);
            if (dbl(chosen.get("total")) > 0) s.charge(map(chosen.get("account")), "Check-in", text(loc.get("name")), dbl(chosen.get("total")));
        }
        return s.insert("checkins", row("checkin_id", s.newId(), "location_id", loc.get("location_id"), "user_id", member.get("user_id"),
                "account_id", chosen == null ? null : map(chosen.get("account")).get("account_id"), "checkin_timestamp", Store.now(), "checkout_timestamp", null));
    }
}
