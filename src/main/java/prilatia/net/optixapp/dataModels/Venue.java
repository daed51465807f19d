/*
 * Turns one venue JSON object into immutable fields, filling defaults so callers rarely meet
 * missing keys. The constructor parses the top level and hands the nested membership, app_config
 * and integration objects to the nested classes' constructors. The two private helpers are shared
 * by all of these: one turns absent, JSON-null or empty strings into null, the other turns JSON
 * arrays into string lists. Membership and app config stay null when their object is absent, while
 * the payout gateway and the integration list are always present.
 */
package prilatia.net.optixapp.dataModels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import prilatia.net.optixapp.features.payments.model.PayoutGateway;
import prilatia.net.optixapp.type.TaxMode;

/**
 * A venue as sent by venues/get/{id} (and inside networks/venue/). Java, because Kotlin callers read
 * membership both as nullable (no membership sent) and as present.
 */
public class Venue {
    public final int venueId;
    public final String name;
    public final String currencySymbol;
    public final String logoUrl;
    public final Membership membership;
    public final AppConfig appConfig;
    public final PayoutGateway payoutGateway;
    public final List<Integration> integrations = new ArrayList<>();

    public Venue(JSONObject json) {
        // -1 marks a venue sent without venue_id; name falls back to an empty string rather than
        // null.
        venueId = json.optInt("venue_id", -1);
        name = json.optString("name", "");
        currencySymbol = stringOrNull(json, "currency_symbol");
        logoUrl = stringOrNull(json, "logo");
        JSONObject membershipJson = json.optJSONObject("membership");
        // optJSONObject gives null both for a missing key and for a value that isn't an object, so
        // either case leaves membership null.
        membership = membershipJson == null ? null : new Membership(membershipJson);
        JSONObject config = json.optJSONObject("app_config");
        appConfig = config == null ? null : new AppConfig(config);
        JSONObject gateway = json.optJSONObject("payout_gateway");
        // An absent gateway is parsed as an empty object, so payoutGateway is never null: its ids
        // are 0, its processor is NO_PAYMENT_TYPE and its method list is empty.
        if (gateway == null) gateway = new JSONObject();
        payoutGateway = new PayoutGateway(gateway.optInt("gateway_id", 0), gateway.optInt("gateway_version", 0),
                gateway.optInt("processor_id", PayoutGateway.NO_PAYMENT_TYPE), strings(gateway.optJSONArray("payout_methods")));
        JSONArray array = json.optJSONArray("integrations");
        // Entries that aren't objects are skipped; a missing array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject integration = array.optJSONObject(i);
            if (integration != null) integrations.add(new Integration(integration));
        }
    }

    /**
     * The venue's membership settings: its status, tax mode, the app features it enables and the
     * member profile fields it requires.
     */
    public static class Membership {
        public final int status;
        public final TaxMode taxMode;
        /**
         * Names of the enabled features, e.g. "feed" for the key "feature.feed". The server sends
         * them as an object of flags: {"feed": true, "check_in": false}.
         */
        public final List<String> features = new ArrayList<>();
        public final int featuresVersion;
        public final boolean specialitiesEnabled;
        /**
         * Field names as in UserDetail.PUBLIC_FIELDS / PRIVATE_FIELDS.
         */
        public final List<String> requiredProfileFields;

        Membership(JSONObject json) {
            status = json.optInt("status", 0);
            taxMode = TaxMode.Companion.safeValueOf(json.optString("tax_mode", TaxMode.NONE.getRawValue()));
            JSONObject flags = json.optJSONObject("features");
            for (Iterator<String> keys = flags == null ? null : flags.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                // Only keys whose value reads as true are kept, so a feature switched off is
                // simply absent from the list.
                if (flags.optBoolean(key, false)) features.add(key);
            }
            featuresVersion = json.optInt("features_version", 0);
            specialitiesEnabled = json.optBoolean("specialities_enabled", false);
            requiredProfileFields = strings(json.optJSONArray("required_profile_fields"));
        }
    }

    public static class AppConfig {
        private final boolean network;

        AppConfig(JSONObject json) {
            network = json.optBoolean("network", false);
        }

        public boolean isNetwork() {
            return network;
        }
    }

    /**
     * A third-party system the venue is connected to: type is its kind (e.g. "door_access"), name
     * the provider.
     */
    public static class Integration {
        public final String type;
        public final String name;

        Integration(JSONObject json) {
            type = json.optString("type", "");
            name = stringOrNull(json, "name");
        }
    }

    private static String stringOrNull(JSONObject json, String key) {
        // isNull covers both a missing key and an explicit JSON null; an empty string is turned
        // into null as well, so callers test one case.
        if (json.isNull(key)) return null;
        String value = json.optString(key);
        return value.isEmpty() ? null : value;
    }

    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // JSON null entries are dropped, and a null array yields an empty list, never null;
            // for ["a", null] the result is ["a"].
            if (!array.isNull(i)) values.add(array.optString(i));
        }
        return values;
    }
}
