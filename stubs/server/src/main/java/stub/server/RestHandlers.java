// Stand-in for the app's API server, which can't be had here: the REST paths the app's API classes call.
package stub.server;

import static stub.server.Store.bool;
import static stub.server.Store.dbl;
import static stub.server.Store.has;
import static stub.server.Store.list;
import static stub.server.Store.listIn;
import static stub.server.Store.map;
import static stub.server.Store.num;
import static stub.server.Store.row;
import static stub.server.Store.same;
import static stub.server.Store.str;
import static stub.server.Store.text;

import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import stub.server.ApiStandIn.ApiError;
import stub.server.ApiStandIn.Req;

/** Every REST path of the app; the returned payload goes into {"response": ...}. Paths after the default branch need a valid access_token. */
final class RestHandlers {
    private static final List<String> USER_KEYS = List.of("email", "first_name", "last_name", "type_id", "title", "city", "company", "phone",
            "image_path", "image_lg_path", "image_xlg_path", "status");
    private final Store s;

    RestHandlers(Store store) { s = store; }

    Object handle(Req r) {
        String id = r.path.matches(".*/\\d+$") ? r.path.substring(r.path.lastIndexOf('/') + 1) : null;
        String route = id == null ? r.path : r.path.substring(0, r.path.lastIndexOf('/')) + "/{id}";
        return switch (route) {
            case "users/login" -> {
                var u = s.userByEmail(r.p("email"));
                if (u == null || u.get("password") == null || !u.get("password").equals(r.p("password"))) throw new ApiError(400, "INVALID_CREDENTIALS", "The email or password is incorrect.");
                yield userJson(u, r.p("venue_id"), s.issueToken(u, r.p("venue_id")));
            }
            case "users/login/social" -> {
                // Any non-empty token passes, as long as an email comes with it; the token is
                // never checked with the provider named in the provider field, so the email alone
                // picks the account.
                if (text(r.p("token")).isEmpty() || text(r.p("email")).isEmpty()) throw new ApiError(400, "INVALID_SOCIAL_TOKEN", "The provider did not confirm this account.");
                var u = s.userByEmail(r.p("email"));
                if (u == null) s.newMember(u = s.newUser(r.p("email"), text(r.p("firstname")), text(r.p("lastname")), null), venue(r.p("venue_id")).get("venue_id"), 0);
                listIn(u, "social_logins").add(text(r.p("provider")));
                yield userJson(u, r.p("venue_id"), s.issueToken(u, r.p("venue_id")));
            }
            case "members/requestAccess" -> requestAccess(r);
            case "users/signup", "users/completeRegistration" -> register(r, route.endsWith("signup"));
            case "users/status" -> {
                var u = s.userByEmail(r.p("email"));
                var m = u == null ? null : s.member(u.get("user_id"), r.p("venue_id"));
                yield row("user_id", u == null ? -1L : u.get("user_id"), "member_id", m == null ? -1L : m.get("member_id"),
                        "member_status", m == null ? -1L : m.get("status"), "has_password", u != null && u.get("password") != null);
            }
            case "users/getByEmail" -> userJson(found(s.userByEmail(r.p("email")), "User " + r.p("email")), r.p("venue_id"), null);
            case "members/exists" -> s.userByEmail(r.p("email")) != null && s.member(s.userByEmail(r.p("email")).get("user_id"), r.p("venue_id")) != null;
            case "members/memberships" -> {
                var u = s.userByEmail(r.p("email"));
                yield u == null ? List.of() : s.where("members", m -> same(m.get("user_id"), u.get("user_id")) && ("1".equals(r.p("requested_access")) || num(m.get("status")) != 0))
                        .stream().map(m -> venueItem(venue(m.get("venue_id")), m, null)).toList();
            }
            case "venues" -> venueSearch(r);
            case "venues/get/{id}" -> venue(id);
            case "venues/options/profileFields" -> row("specialities", venue(r.p("venue_id")).get("specialities"));
            case "locations" -> locations(r.p("venue_id"), null);
            case "locations/get/{id}" -> locationJson(found(s.get("locations", id), "Location"), null);
            case "networks/venue" -> {
                var net = s.get("networks", venue(r.p("venue_id")).get("network_id"));
                yield Collections.singletonMap("network", net == null ? null : row("network_id", net.get("network_id"), "name", net.get("name"),
                        "venues", s.where("venues", v -> same(v.get("network_id"), net.get("network_id"))).stream().map(v -> {
                            var json = new LinkedHashMap<>(v);
                            json.put("locations", locations(v.get("venue_id"), null));
                            return json;
                        }).toList()));
            }
            default -> authed(r, route, id, auth(r));
        };
    }

    private Object authed(Req r, String route, String id, Map<String, Object> u) {
        Object uid = u.get("user_id");
        return switch (route) {
            case "users/detail/{id}" -> {
                var x = found(s.get("users", id), "User");
                var m = s.member(x.get("user_id"), r.p("venue_id"));
                var json = row("user_id", x.get("user_id"), "skills", list(x.get("skills")), "home_location_id", m == null || num(m.get("home_location_id")) <= 0 ? null : str(m.get("home_location_id")),
                        "teams", m == null ? List.of() : s.teamsOf(m).stream().map(t -> orgJson(t, m, false)).toList());
                for (String k : List.of("title", "company", "bio", "website", "phone", "city")) json.put(k, text(x.get(k)));
                yield json;
            }
            case "users/detail/update" -> {
                Map<String, Object> d = Store.GSON.fromJson(r.body, new TypeToken<Map<String, Object>>() {}.getType());
                if (d == null) throw ApiError.bad("A user detail body is required.");
                for (String k : List.of("title", "company", "bio", "website", "phone", "city")) if (d.containsKey(k)) u.put(k, text(d.get(k)));
                if (d.get("skills") instanceof List<?> skills) u.put("skills", new ArrayList<>(skills));
                var m = s.member(uid, r.p("venue_id"));
                var loc = s.get("locations", d.get("home_location_id"));
                if (m != null && loc != null && same(loc.get("venue_id"), m.get("venue_id"))) m.put("home_location_id", loc.get("location_id"));
                yield true;
            }
            case "users/update" -> {
                for (String f : List.of("firstname", "lastname", "city", "phone", "company", "title")) if (r.p(f) != null) u.put(f.replace("name", "_name"), r.p(f));
                yield userJson(u, venueOf(r), null);
            }
            case "users/image/upload" -> {
                byte[] image = r.files.get("image");
                if (image == null || image.length == 0) throw ApiError.bad("The image part is missing.");
                String url = s.saveFile(image, "jpg");
                for (String k : List.of("image_path", "image_lg_path", "image_xlg_path")) u.put(k, url);
                yield userJson(u, venueOf(r), null);
            }
            case "members/update" -> {
                var m = ownMember(u, r.p("member_id"));
                for (String k : List.of("status", "list_on_directory")) if (r.p(k) != null) m.put(k, num(r.p(k)));
                yield memberJson(m, true);
            }
            case "members/get/{id}" -> memberJson(found(s.get("members", id), "Member"), "1".equals(r.p("include_status")));
            case "users/notifications/settings" -> row("settings", s.t("notification_types").stream().map(t -> row("notification_type_id", t.get("notification_type_id"),
                    "name", t.get("name"), "status", str(map(u.get("notifications")).getOrDefault(str(t.get("notification_type_id")), t.get("default"))))).toList());
            case "users/notifications/settings/update" -> {
                var type = found(s.get("notification_types", r.p("notification_type_id")), "Notification type");
                if (!(u.get("notifications") instanceof Map)) u.put("notifications", new LinkedHashMap<>());
                map(u.get("notifications")).put(str(type.get("notification_type_id")), num(r.p("status")));
                yield num(type.get("notification_type_id"));
            }
            case "users/favorites/add", "users/favorites/remove" -> {
                var res = found(s.get("resources", r.p("resource_id")), "Resource");
                var favorites = listIn(u, "favorites");
                favorites.removeIf(f -> same(f, res.get("resource_id")));
                if (route.endsWith("add")) favorites.add(res.get("resource_id"));
                yield true;
            }
            case "users/devices/update" -> {
                var d = device(r.p("device_id"));
                for (String k : List.of("platform", "app_version", "package_name", "os_version", "push_token", "venue_id")) d.put(k, r.p(k));
                d.put("user_id", uid);
                yield true;
            }
            case "surveys/question" -> Collections.singletonMap("question", s.t("survey_questions").stream().filter(q -> same(q.get("venue_id"), r.p("venue_id"))
                    && s.t("survey_answers").stream().noneMatch(x -> same(x.get("question_id"), q.get("question_id")) && same(x.get("user_id"), uid))).findFirst().orElse(null));
            case "surveys/answer" -> {
                found(s.get("survey_questions", r.p("question_id")), "Question");
                s.insert("survey_answers", row("question_id", num(r.p("question_id")), "user_id", uid, "answer1", r.p("answer1"), "answer2", r.p("answer2"),
                        "declined", "1".equals(r.p("declined")), "created", Store.now()));
                yield true;
            }
            case "users/updates" -> {
                String device = text(r.p("device_id"));
                var n = s.t("user_updates").stream().filter(x -> same(x.get("venue_id"), r.p("venue_id")) && (x.get("user_id") == null || same(x.get("user_id"), uid))
                        && !has(list(x.get("delivered_to")), device)).max(Comparator.comparingLong(x -> num(x.get("created")))).orElseThrow(() -> ApiError.notFound("A new update"));
                listIn(n, "delivered_to").add(device);
                yield n;
            }
            case "organizations/get/{id}" -> {
                var team = found(s.get("teams", id), "Team");
                yield orgJson(team, s.member(uid, team.get("venue_id")), text(r.p("scope")).contains("people"));
            }
            case "organizations/directory" -> s.where("teams", t -> same(t.get("venue_id"), r.p("venue_id")) && list(t.get("members")).stream()
                    .anyMatch(m -> num(map(m).get("list_on_directory")) == 1)).stream().map(t -> orgJson(t, s.member(uid, t.get("venue_id")), false)).toList();
            case "organizations/availableSpecialties" -> {
                var used = s.where("teams", t -> same(t.get("venue_id"), r.p("venue_id"))).stream().flatMap(t -> list(t.get("specialities")).stream()).map(Store::str).toList();
                var out = new ArrayList<>(counted(used, r.p("search"), null, "specialty"));
                if (!"1".equals(r.p("only_used"))) {
                    for (Object n : list(venue(r.p("venue_id")).get("specialities"))) {
                        if (!used.contains(str(n)) && str(n).toLowerCase().contains(text(r.p("search")).toLowerCase())) out.add(row("specialty", n, "count", 0L));
                    }
                }
                yield out.subList(0, (int) Math.min(out.size(), r.p("limit") == null ? out.size() : num(r.p("limit"))));
            }
            case "venues/organizations/update" -> {
                var team = found(s.get("teams", r.p("org_id")), "Team");
                var m = s.member(uid, team.get("venue_id"));
                var tm = m == null ? null : s.teamMembership(team, m.get("member_id"));
                if (tm == null) throw ApiError.forbidden("You are not in this team.");
                tm.put("list_on_directory", num(r.p("list_on_directory")));
                yield true;
            }
            case "properties/groups" -> propertyGroups(r);
            case "properties/set" -> setProperty(r);
            case "users/skills" -> counted(s.where("members", m -> same(m.get("venue_id"), r.p("venue_id"))).stream()
                    .flatMap(m -> list(s.get("users", m.get("user_id")).get("skills")).stream()).map(Store::str).toList(), r.p("search"), r.p("limit"), "skill");
            case "members/terms/agree" -> {
                ownMember(u, r.p("member_id")).put("terms_agreed_timestamp", Store.now());
                yield true;
            }
            case "members/search" -> s.where("members", m -> same(m.get("venue_id"), r.p("venue_id")) && num(m.get("status")) == 1).stream()
                    .map(m -> s.get("users", m.get("user_id"))).filter(x -> (s.fullName(x) + " " + x.get("email") + " " + text(x.get("company"))).toLowerCase()
                            .contains(text(r.p("search")).toLowerCase())).limit(r.p("limit") == null ? Long.MAX_VALUE : num(r.p("limit"))).map(x -> userJson(x, r.p("venue_id"), null)).toList();
            case "payments/methods" -> {
                var owner = cardOwner(u, r);
                yield row("cards", s.cards(text(owner.get("owner_type")), owner.get("owner_id")), "auto_pay_enabled", bool(map(owner.get("record")).get("auto_pay")));
            }
            case "payments/methods/default", "payments/methods/remove" -> {
                var card = ownCard(u, r.p("payment_method_id"));
                var others = s.cards(text(card.get("owner_type")), card.get("owner_id"));
                if (route.endsWith("remove")) {
                    s.t("payment_methods").remove(card);
                    others.remove(card);
                    if (bool(card.get("default")) && !others.isEmpty()) others.get(0).put("default", true);
                } else {
                    others.forEach(c -> c.put("default", c == card));
                }
                yield true;
            }
            case "payments/autoPay" -> {
                map(cardOwner(u, r).get("record")).put("auto_pay", "1".equals(r.p("auto_pay")));
                yield true;
            }
            case "invoices/draft" -> row("invoice_id", str(found(s.draftOf(s.ownAccount(found(s.member(uid, r.p("venue_id")), "Membership")), 0), "A draft invoice").get("invoice_id")));
            case "venues/issues/create" -> {
                var v = venue(r.p("venue_id"));
                var loc = found(s.get("locations", r.p("location_id")), "Location");
                byte[] image = r.files.get("image");
                yield s.insert("issues", row("issue_id", s.newId(), "venue_id", v.get("venue_id"), "location_id", loc.get("location_id"), "user_id", uid, "category1", r.p("category1"),
                        "category2", r.p("category2"), "notes", r.p("notes"), "ws_id", r.p("ws_id") == null ? null : num(r.p("ws_id")),
                        "image", image == null || image.length == 0 ? null : s.saveFile(image, "jpg"), "created", Store.now()));
            }
            case "presence/store" -> storePresence(r, uid);
            case "presence/whereami" -> {
                var last = s.t("presence_reports").stream().filter(p -> same(p.get("user_id"), uid) && same(p.get("venue_id"), r.p("venue_id"))).reduce((a, b) -> b).orElse(null);
                yield last == null ? row("location_id", -1L, "present", false, "updated", 0L)
                        : row("location_id", last.get("location_id"), "present", num(last.get("location_id")) > 0, "updated", last.get("created"));
            }
            case "doors/credentials" -> {
                var v = venue(r.p("venue_id"));
                var door = list(v.get("integrations")).stream().map(Store::map).filter(i -> "door_access".equals(i.get("type"))).findFirst()
                        .orElseThrow(() -> ApiError.notFound("A door integration of " + v.get("name")));
                var m = s.member(uid, v.get("venue_id"));
                if (m == null || num(m.get("status")) != 1) throw ApiError.forbidden("Door access needs an active membership.");
                yield row("credentials", list(door.get("doors")).stream().map(Store::map).map(d -> row("door_id", d.get("door_id"), "name", d.get("name"), "location_id", d.get("location_id"),
                        "provider", door.get("name"), "credential", UUID.nameUUIDFromBytes((m.get("member_id") + ":" + d.get("door_id")).getBytes(StandardCharsets.UTF_8)).toString())).toList());
            }
            case "feed/me" -> {
                var loc = found(s.get("locations", r.p("location_id")), "Location");
                long before = r.p("created_lt") == null ? Long.MAX_VALUE : num(r.p("created_lt"));
                yield s.where("posts", p -> same(p.get("venue_id"), loc.get("venue_id")) && !bool(p.get("deleted")) && num(p.get("created")) < before
                                && (list(p.get("location_ids")).isEmpty() || has(list(p.get("location_ids")), loc.get("location_id"))))
                        .stream().sorted(Comparator.comparingLong(p -> -num(p.get("created")))).limit(r.p("limit") == null ? Long.MAX_VALUE : num(r.p("limit"))).map(p -> postJson(p, uid)).toList();
            }
            case "feed/post/{id}" -> postJson(post(id), uid);
            case "feed/likes" -> row("users", list(post(r.p("post_id")).get("likes")).stream().map(l -> author(s.get("users", l))).toList());
            case "feed/like", "feed/unlike" -> {
                var p = post(r.p("post_id"));
                var likes = listIn(p, "likes");
                likes.removeIf(l -> same(l, uid));
                if (route.equals("feed/like")) likes.add(uid);
                yield row("post_id", p.get("post_id"), "liked", route.equals("feed/like"), "likes_count", likes.size());
            }
            case "feed/create" -> {
                var v = venue(r.p("venue_id"));
                String photo = r.p("images[0][data]");
                if (text(r.p("message")).isBlank() && photo == null) throw ApiError.bad("A post needs a message or a photo.");
                List<Object> locations = new ArrayList<>(), images = new ArrayList<>();
                for (String l : r.indexed("location_id")) locations.add(found(s.get("locations", l), "Location " + l).get("location_id"));
                if (photo != null && !photo.isEmpty()) images.add(s.saveFile(Base64.getMimeDecoder().decode(photo.replaceFirst("^data:[^,]*,", "")), "jpg"));
                yield postJson(s.insert("posts", row("post_id", s.newId(), "venue_id", v.get("venue_id"), "type", "post", "author_user_id", uid, "message", text(r.p("message")),
                        "images", images, "location_ids", locations, "likes", new ArrayList<>(), "created", Store.now())), uid);
            }
            case "feed/delete" -> {
                var p = post(r.p("post_id"));
                if (same(p.get("author_user_id"), uid)) p.put("deleted", true);
                yield row("deleted", same(p.get("author_user_id"), uid));
            }
            case "feed/comments" -> comments(r);
            case "feed/commentCreate" -> {
                var p = post(r.p("post_id"));
                if (text(r.p("message")).isBlank()) throw ApiError.bad("A comment needs a message.");
                yield row("comment", commentJson(s.insert("comments", row("comment_id", s.newId(), "post_id", p.get("post_id"), "author_user_id", uid,
                        "message", r.p("message"), "created", Store.now()))));
            }
            case "feed/commentDelete" -> {
                var c = found(s.get("comments", r.p("comment_id")), "Comment");
                boolean mine = same(c.get("author_user_id"), uid);
                if (mine) s.t("comments").remove(c);
                yield row("deleted", mine);
            }
            case "chat/send" -> {
                if (text(r.p("message")).isBlank()) throw ApiError.bad("A message is required.");
                s.t("chat_messages").add(row("from_user_id", uid, "user_id", r.p("user_id") == null ? null : num(r.p("user_id")),
                        "team_id", r.p("team_id") == null ? null : num(r.p("team_id")), "message", r.p("message")));
                yield true;
            }
            case "users/password/update" -> {
                if (!text(r.p("current_password")).equals(u.get("password"))) throw new ApiError(400, "INVALID_CREDENTIALS", "The current password is incorrect.");
                if (text(r.p("new_password")).isEmpty()) throw ApiError.bad("A new password is required.");
                u.put("password", r.p("new_password"));
                yield true;
            }
            default -> throw ApiError.notFound("Path " + r.path);
        };
    }

    /** canvas/{id} and checkout/{id} (a billing stand-in: it takes no payment): the pages the app opens in a browser or web view. */
    String page(Req r) {
        String id = r.path.substring(r.path.indexOf('/') + 1);
        if (r.path.startsWith("canvas/")) {
            var c = found(s.get("canvases", id), "Canvas");
            return "<html><body><h1>" + c.get("title") + "</h1><p>" + text(c.get("body")) + "</p></body></html>";
        }
        var inv = found(s.get("invoices", id), "Invoice");
        return "<html><body><h1>Invoice " + id + "</h1><p>Total " + s.venueOfAccount(s.get("accounts", inv.get("account_id"))).get("currency_symbol") + inv.get("total")
                + ", status " + inv.get("status") + "</p></body></html>";
    }

    // ---- helpers

    private static <T> T found(T value, String what) {
        if (value == null) throw ApiError.notFound(what);
        return value;
    }

    private Map<String, Object> auth(Req r) {
        var u = s.userOfToken(r.token);
        if (u == null) throw new ApiError(401, "UNAUTHORIZED", "A valid access_token is required.");
        return u;
    }

    /** The venue_id field, or the venue the token was issued for. */
    private Object venueOf(Req r) { return r.p("venue_id") != null ? r.p("venue_id") : s.tokenVenues.get(r.token); }

    private Map<String, Object> venue(Object id) { return found(s.get("venues", id), "Venue " + id); }

    private Map<String, Object> ownMember(Map<String, Object> u, Object memberId) {
        var m = found(s.get("members", memberId), "Member " + memberId);
        if (!same(m.get("user_id"), u.get("user_id"))) throw ApiError.forbidden("Only your own membership can be changed.");
        return m;
    }

    private Map<String, Object> device(String id) {
        var d = s.get("devices", id);
        return d != null ? d : s.insert("devices", row("device_id", text(id)));
    }

    // ---- JSON shapes of the app's models

    private Map<String, Object> userJson(Map<String, Object> u, Object venueId, String token) {
        var m = venueId == null ? null : s.member(u.get("user_id"), venueId);
        var json = row("user_id", u.get("user_id"), "member_id", m == null ? -1L : m.get("member_id"), "member_status", m == null ? -1L : m.get("status"), "access_token", text(token));
        for (String k : USER_KEYS) json.put(k, u.getOrDefault(k, ""));
        return json;
    }

    private Map<String, Object> memberJson(Map<String, Object> m, boolean withStatus) {
        var json = new LinkedHashMap<>(m);
        if (!withStatus) json.remove("status");
        json.put("organizations", s.teamsOf(m).stream().map(t -> orgJson(t, m, false)).toList());
        return json;
    }

    private Map<String, Object> orgJson(Map<String, Object> team, Map<String, Object> member, boolean people) {
        var tm = member == null ? null : s.teamMembership(team, member.get("member_id"));
        var json = row("organization_id", team.get("team_id"), "name", team.get("name"), "image", team.get("image"), "description", team.get("description"),
                "membership_status", tm == null ? "0" : "1", "admin", tm != null && bool(tm.get("admin")) ? "1" : "0",
                "payment_method_exempt", bool(team.get("payment_method_exempt")) ? "1" : "0", "specialities", team.get("specialities"));
        if (people) json.put("people", list(team.get("members")).stream().map(x -> userJson(s.get("users", s.get("members", map(x).get("member_id")).get("user_id")), team.get("venue_id"), null)).toList());
        return json;
    }

    /** The stored location plus its host and its distance in km from the point `from` (0 without one). */
    private Map<String, Object> locationJson(Map<String, Object> l, double[] from) {
        var host = s.get("users", l.get("host_user_id"));
        var json = new LinkedHashMap<>(l);
        json.put("distance", from == null ? 0.0 : km(from[0], from[1], dbl(l.get("lat")), dbl(l.get("lng"))));
        json.put("host", host == null ? null : row("user_id", host.get("user_id"), "name", host.get("first_name"), "surname", host.get("last_name"), "round_image", host.get("image_path")));
        return json;
    }

    private List<Map<String, Object>> locations(Object venueId, double[] from) {
        return s.where("locations", l -> same(l.get("venue_id"), venueId)).stream().map(l -> locationJson(l, from)).toList();
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return Store.round(6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    private Map<String, Object> venueItem(Map<String, Object> v, Map<String, Object> member, double[] from) {
        return row("venue_id", v.get("venue_id"), "name", v.get("name"), "logo", v.get("logo"), "status", map(v.get("membership")).get("status"), "locations", locations(v.get("venue_id"), from),
                "membership", member == null ? null : row("member_id", member.get("member_id"), "member_status", member.get("status")));
    }

    private static Map<String, Object> author(Map<String, Object> u) {
        return row("user_id", u.get("user_id"), "name", text(u.get("first_name")), "surname", text(u.get("last_name")), "image", text(u.get("image_path")).isEmpty() ? null : u.get("image_path"));
    }

    private Map<String, Object> postJson(Map<String, Object> p, Object viewer) {
        var likes = list(p.get("likes"));
        return row("post_id", p.get("post_id"), "type", p.get("type"), "message", p.get("message"), "author", author(s.get("users", p.get("author_user_id"))),
                "images", list(p.get("images")), "likes_count", likes.size(), "liked", has(likes, viewer), "comment_count", s.where("comments", c -> same(c.get("post_id"), p.get("post_id"))).size(),
                "locations", list(p.get("location_ids")).stream().map(id -> locationJson(s.get("locations", id), null)).toList(), "created", p.get("created"));
    }

    private Map<String, Object> commentJson(Map<String, Object> c) {
        return row("comment_id", c.get("comment_id"), "post_id", c.get("post_id"), "message", c.get("message"), "author", author(s.get("users", c.get("author_user_id"))), "created", c.get("created"));
    }

    // ---- log-in and membership

    /** Access for the token's user, or for the email (a user without password is created); the membership stays pending until approved. */
    private Object requestAccess(Req r) {
        checkRecaptcha(r);
        var v = venue(r.p("venue_id"));
        var u = s.userOfToken(r.token);
        if (u == null) u = s.userByEmail(r.p("email"));
        if (u == null) {
            if (text(r.p("email")).isEmpty()) throw ApiError.bad("An email is required.");
            u = s.newUser(r.p("email"), text(r.p("firstname")), text(r.p("lastname")), null);
        }
        var m = s.member(u.get("user_id"), v.get("venue_id"));
        if (m == null) m = s.newMember(u, v.get("venue_id"), 0);
        s.insert("access_requests", row("request_id", s.newId(), "venue_id", v.get("venue_id"), "email", u.get("email"), "user_id", u.get("user_id"),
                "member_id", m.get("member_id"), "created", Store.now(), "approved", num(m.get("status")) == 1));
        return true;
    }

    /** users/signup (a new user) or users/completeRegistration (an invited user without password); both log in, with a pending membership when there was none. */
    private Object register(Req r, boolean signup) {
        if (signup) checkRecaptcha(r);
        var v = venue(r.p("venue_id"));
        var u = s.userByEmail(r.p("email"));
        if (signup ? u != null : u != null && u.get("password") != null) throw new ApiError(409, "MEMBER_ALREADY_EXISTS", "An account with this email already exists. Please log in.");
        if (!signup && u == null) throw ApiError.notFound("An invitation for " + r.p("email"));
        if (text(r.p("email")).isBlank() || text(r.p("password")).length() < 6) throw ApiError.bad("An email and a password of 6 or more characters are required.");
        if (u == null) u = s.newUser(r.p("email"), "", "", null);
        u.putAll(row("password", r.p("password"), "first_name", text(r.p("firstname")), "last_name", text(r.p("lastname"))));
        if (s.member(u.get("user_id"), v.get("venue_id")) == null) s.newMember(u, v.get("venue_id"), 0);
        return userJson(u, v.get("venue_id"), s.issueToken(u, v.get("venue_id")));
    }

    private static void checkRecaptcha(Req r) {
        // Any recaptcha_token that starts with the prefix stub-recaptcha: passes here, and every
        // other token fails; nothing is sent to the reCAPTCHA verification service, which is the
        // only place real reCAPTCHA tokens are judged.
        if (!text(r.p("recaptcha_token")).startsWith("stub-recaptcha:")) throw new ApiError(400, "RECAPTCHA_FAILED", "The reCAPTCHA token was not accepted.");
    }

    /** Venues of the status (and onboardable), nearest first to geo_coordinates "lat,lng". */
    private Object venueSearch(Req r) {
        String[] geo = text(r.p("geo_coordinates")).split(",");
        double[] from = geo.length == 2 ? new double[]{dbl(geo[0]), dbl(geo[1])} : null;
        var items = new ArrayList<>(s.where("venues", v -> (r.p("status") == null || num(map(v.get("membership")).get("status")) == num(r.p("status")))
                && (!"1".equals(r.p("onboardable")) || num(v.get("onboardable")) == 1)).stream().map(v -> venueItem(v, null, from)).toList());
        if (from != null) items.sort(Comparator.comparingDouble(i -> list(i.get("locations")).stream().mapToDouble(l -> dbl(map(l).get("distance"))).min().orElse(Double.MAX_VALUE)));
        return items.subList(0, (int) Math.min(items.size(), r.p("limit") == null ? items.size() : num(r.p("limit"))));
    }

    // ---- properties, skills

    /** Groups of the reference type; public=1 keeps public groups, required=1/0 keeps (non-)required properties; values are those of reference_id. */
    private Object propertyGroups(Req r) {
        List<Object> out = new ArrayList<>();
        for (var g : s.where("property_groups", g -> same(g.get("venue_id"), r.p("venue_id")) && text(r.p("reference_type")).equals(g.get("reference_type"))
                && (!"1".equals(r.p("public")) || bool(g.get("public"))))) {
            List<Object> props = new ArrayList<>();
            for (Object o : list(g.get("properties"))) {
                Map<String, Object> p = new LinkedHashMap<>(map(o));
                if (r.p("required") != null && bool(p.get("required")) != "1".equals(r.p("required"))) continue;
                p.put("values", s.where("property_values", v -> same(v.get("property_id"), p.get("property_id")) && same(v.get("reference_id"), r.p("reference_id")))
                        .stream().findFirst().map(v -> v.get("values")).orElse(List.of()));
                props.add(p);
            }
            out.add(row("property_group_id", g.get("property_group_id"), "name", g.get("name"), "properties", props));
        }
        return out;
    }

    /** The option_id[i] fields pick options of a select property; otherwise the value[i] fields are the values. */
    private Object setProperty(Req r) {
        var property = found(s.t("property_groups").stream().flatMap(g -> list(g.get("properties")).stream()).map(Store::map)
                .filter(p -> same(p.get("property_id"), r.p("property_id"))).findFirst().orElse(null), "Property " + r.p("property_id"));
        List<Object> values = new ArrayList<>();
        for (String optionId : r.indexed("option_id")) {
            list(property.get("options")).stream().map(Store::map).filter(o -> same(o.get("option_id"), optionId)).findFirst()
                    .ifPresent(o -> values.add(row("value", o.get("value"), "option_id", o.get("option_id"))));
        }
        if (values.isEmpty()) for (String v : r.indexed("value")) values.add(row("value", v, "option_id", null));
        s.t("property_values").removeIf(v -> same(v.get("property_id"), property.get("property_id")) && same(v.get("reference_id"), r.p("reference_id")));
        s.insert("property_values", row("property_id", property.get("property_id"), "reference_id", num(r.p("reference_id")), "values", values));
        return true;
    }

    /** [{key: name, count}] of the names containing search, most used first. */
    private static List<Map<String, Object>> counted(List<String> names, String search, String limit, String key) {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (String n : names) if (n.toLowerCase().contains(text(search).toLowerCase())) counts.merge(n, 1L, Long::sum);
        return counts.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(limit == null ? Long.MAX_VALUE : num(limit)).map(e -> row(key, e.getKey(), "count", e.getValue())).toList();
    }

    // ---- payments

    /** The card owner named by org_id or member_id (one of the token user's): owner_type, owner_id, record. */
    private Map<String, Object> cardOwner(Map<String, Object> u, Req r) {
        if (num(r.p("org_id")) > 0) {
            var team = found(s.get("teams", r.p("org_id")), "Team");
            var m = s.member(u.get("user_id"), team.get("venue_id"));
            if (m == null || s.teamMembership(team, m.get("member_id")) == null) throw ApiError.forbidden("You are not in this team.");
            return row("owner_type", "team", "owner_id", team.get("team_id"), "record", team);
        }
        var m = ownMember(u, r.p("member_id"));
        return row("owner_type", "member", "owner_id", m.get("member_id"), "record", m);
    }

    private Map<String, Object> ownCard(Map<String, Object> u, Object id) {
        var card = found(s.get("payment_methods", id), "Payment method " + id);
        boolean mine = "member".equals(card.get("owner_type")) ? same(s.get("members", card.get("owner_id")).get("user_id"), u.get("user_id"))
                : s.where("members", m -> same(m.get("user_id"), u.get("user_id"))).stream().anyMatch(m -> s.teamMembership(s.get("teams", card.get("owner_id")), m.get("member_id")) != null);
        if (!mine) throw ApiError.notFound("Payment method " + id);
        return card;
    }

    // ---- presence, feed

    /** Keeps the report with the location it places the user at: a location whose wifi SSID it names, else one within 150 m of its GPS fix, else -1. */
    private Object storePresence(Req r, Object uid) {
        var v = venue(r.p("venue_id"));
        String wifi = r.p("wifi_name");
        Map<String, Object> at = null;
        for (var l : s.where("locations", l -> same(l.get("venue_id"), v.get("venue_id")))) {
            boolean byWifi = wifi != null && has(list(map(l.get("wifi_presence")).get("ssids")), wifi.replace("\"", ""));
            boolean byGps = r.p("gps_latitude") != null && km(dbl(r.p("gps_latitude")), dbl(r.p("gps_longitude")), dbl(l.get("lat")), dbl(l.get("lng"))) <= 0.15;
            if (byWifi || (at == null && byGps)) at = l;
        }
        if (r.p("device_id") != null && r.p("push_notification_token") != null) device(r.p("device_id")).put("push_token", r.p("push_notification_token"));
        var report = row("report_id", s.newId(), "user_id", uid, "venue_id", v.get("venue_id"), "location_id", at == null ? -1L : at.get("location_id"), "created", Store.now());
        for (String k : List.of("timestamp", "device_id", "battery_level", "wifi_name", "gps_latitude", "gps_longitude", "gps_accuracy", "gps_altitude")) report.put(k, r.p(k));
        s.insert("presence_reports", report);
        return true;
    }

    private Map<String, Object> post(Object id) {
        var p = s.get("posts", id);
        if (p == null || bool(p.get("deleted"))) throw ApiError.notFound("Post " + id);
        return p;
    }

    /** Up to limit comments, oldest first: the first ones after created_gt, or the last ones before created_lt. */
    private Object comments(Req r) {
        var p = post(r.p("post_id"));
        long limit = r.p("limit") == null ? Long.MAX_VALUE : num(r.p("limit"));
        var all = s.where("comments", c -> same(c.get("post_id"), p.get("post_id")));
        all.sort(Comparator.comparingLong(c -> num(c.get("created"))));
        List<Map<String, Object>> picked;
        if (r.p("created_gt") != null) {
            picked = all.stream().filter(c -> num(c.get("created")) > num(r.p("created_gt"))).limit(limit).toList();
        } else {
            long before = r.p("created_lt") == null ? Long.MAX_VALUE : num(r.p("created_lt"));
            var older = all.stream().filter(c -> num(c.get("created")) < before).toList();
            picked = older.subList((int) Math.max(0, older.size() - limit), older.size());
        }
        return row("comments", picked.stream().map(this::commentJson).toList());
    }
}
