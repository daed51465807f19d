/*
 * Stores app settings and per-user state in one private Android SharedPreferences file. It offers
 * two ways in: an injected instance that opens the file once in its constructor, and static
 * helpers that reopen the same file by name from any Context on each call, so both see the same
 * data. Every write goes through apply(). flush clears a fixed set of session, profile, onboarding
 * and block-list keys plus every app-check key. The two throttled checks store times in whole
 * seconds. The feed keys are built from venue id, location id and the current user id.
 */
package prilatia.net.optixapp.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.localStores.PersistenceMigration;
import prilatia.net.optixapp.logging.OptixFirebase;
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation;

/**
 * Class to deal with persisting data
*/

public class PersistenceUtil {

    /**
     * Opened once in the constructor; flush, flushOnlyUnreadCount and the unread-count accessors
     * use it, while the static methods reopen the same file by name.
     */
    private final SharedPreferences prefs;


    /**
     * Opens the private preferences file, then passes the old file as source and this one as
     * target to the migration. That call runs each time an instance is constructed, not only once
     * per install.
     */
    @Inject
    public PersistenceUtil(PrilatiaApplication application) {
        prefs = application.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);

        // Migrate any existing prefs from the old preferences file
        PersistenceMigration.migratePrefs(
                application.getSharedPreferences("PRILATIA_PREFS", Context.MODE_PRIVATE), prefs);
    }

    /**
     * Every removal below is queued on one editor and applied together, so a reader never sees
     * only part of the cleared keys. Keys not named here, such as the Firebase token or the
     * selected venue location, survive.
     */
    public void flush() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("unread_chat_message_count");

        editor.remove("optix_organization_id");
        editor.remove("auth_userId");
        editor.remove("auth_firstname");
        editor.remove("auth_lastname");
        editor.remove("auth_typeId");
        editor.remove("auth_title");
        editor.remove("auth_city");
        editor.remove("auth_imagePath");
        editor.remove("auth_imageLgPath");
        editor.remove("auth_imageXLgPath");
        editor.remove("auth_phone");
        editor.remove("auth_company");
        editor.remove("auth_memberId");
        editor.remove("auth_memberStatus");
        editor.remove("auth_accessToken");
        editor.remove("auth_status");
        editor.remove(LAST_ACTIVE_ON_BOARDING_CHECK_TIME);
        editor.remove("onBoarding_done");
        editor.remove("active_onBoarding_done");
        editor.remove("updated_member_status");
        editor.remove("switching_venue_id");
        editor.remove("reduce_animation");
        editor.remove(ONBOARDING_WELCOME_FINISHED);
        editor.remove(CONTACT_PERMISSION_AGREED);
        editor.remove(BLOCKED_USERS);
        editor.remove(BLOCKED_TEAMS);
        // The key set is read from the stored map. Removing through the editor does not change
        // that map while it is iterated; the removals take effect only at apply.
        Set<String> pref = prefs.getAll().keySet();
        for(String key: pref){
            // Each per-message key from setAppCheckMessageDoNotRepeatUntil starts with this
            // prefix, for example message 42 is stored as mobile_app_check_42, so a prefix match
            // clears them all without knowing the ids.
            if(key.startsWith(MOBILE_APP_CHECK_PREFIX)){
                editor.remove(key);
            }
        }
        // apply updates the in-memory values at once and writes to disk in the background, with no
        // result or error returned to the caller.
        editor.apply();

        // Clear the user id reported to Crashlytics
        FirebaseCrashlytics crashlytics = OptixFirebase.Companion.getCrashlytics();
        // getCrashlytics can return null here, in which case the reset of the reported user id is
        // skipped; -1 replaces the previous user id.
        if (crashlytics != null) {
            crashlytics.setCustomKey("user_id", -1);
        }
    }

    /**
     * Clears only the counter; getUnreadMessageCount then falls back to 0.
     */
    public void flushOnlyUnreadCount() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("unread_chat_message_count");

        editor.apply();
    }

    /**
     * Same file name as the constructor, so static and instance accessors share storage; later
     * helpers repeat this getSharedPreferences call inline instead of calling this method.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
    }

    // OnBoarding
    private static final String ONBOARDING_WELCOME_FINISHED = "ONBOARDING_WELCOME_FINISHED";

    /**
     * One-way flag: nothing here sets it back to false, only flush removes it.
     */
    public static void finishOnboardingWelcome(Context context) {
        prefs(context).edit().putBoolean(ONBOARDING_WELCOME_FINISHED, true).apply();
    }

    public static boolean isOnboardingWelcomeFinished(Context context) {
        return prefs(context).getBoolean(ONBOARDING_WELCOME_FINISHED, false);
    }

    // Whether the user has an unverified payment method
    private static final String UNVERIFIED_PAYMENT_METHOD = "unverified_payment_method";

    public static void setUnverifiedPaymentMethod(Context context, boolean unverifiedPaymentMethod) {
        prefs(context).edit().putBoolean(UNVERIFIED_PAYMENT_METHOD, unverifiedPaymentMethod).apply();
    }

    public static boolean getUnverifiedPaymentMethod(Context context) {
        return prefs(context).getBoolean(UNVERIFIED_PAYMENT_METHOD, false);
    }

    // Whether user has finished the onboarding
    private static final String ONBOARDING_FINISHED = "ONBOARDING_FINISHED";

    public static void finishOnboarding(Context context) {
        prefs(context).edit().putBoolean(ONBOARDING_FINISHED, true).apply();
    }

    public static boolean isOnboardingFinished(Context context) {
        return prefs(context).getBoolean(ONBOARDING_FINISHED, false);
    }

    // Firebase token
    public static final String FIREBASE_TOKEN = "firebase_token";

    /**
     * A null or empty token is ignored, so the previously stored token is kept; the getter returns
     * an empty string when none was ever stored.
     */
    public static void setFireBaseToken(Context context, String token) {
        if (token == null || token.equals("")) return;

        prefs(context).edit().putString(FIREBASE_TOKEN, token).apply();
    }

    public static String getFireBaseToken(Context context) {
        return prefs(context).getString(FIREBASE_TOKEN, "");
    }

    // Unread chat message count
    private static final String UNREAD_CHAT_MESSAGE_COUNT = "unread_chat_message_count";

    /**
     * Instance accessor on the injected prefs; both flush methods clear this value.
     */
    public void setUnreadChatMessageCount(int unreadChatMessageCount) {
        prefs.edit().putInt(UNREAD_CHAT_MESSAGE_COUNT, unreadChatMessageCount).apply();
    }
    public int getUnreadMessageCount() {
        return prefs.getInt(UNREAD_CHAT_MESSAGE_COUNT, 0);
    }


    private static final String PREF_REGION_UUID = "venue_region_uuid";


    /**
     * Removes the key only; no method here writes it.
     */
    public static void clearVenueRegionUUID(Context context) {
        prefs(context).edit().remove(PREF_REGION_UUID).apply();
    }

    private static final String ACCEPTED_TERMS_AND_CONDITIONS_VERSION = "accepted_terms_and_conditions_version";

    public static void setAcceptedTermsAndConditionsVersion(Context context, String acceptedTermsAndConditionsVersion) {
        prefs(context).edit().putString(ACCEPTED_TERMS_AND_CONDITIONS_VERSION, acceptedTermsAndConditionsVersion).apply();
    }

    public static String getAcceptedTermsAndConditionsVersion(Context context) {
        // Returns null when no version has been accepted yet, so callers must handle null.
        return prefs(context).getString(ACCEPTED_TERMS_AND_CONDITIONS_VERSION, null);
    }

    private static final String MOBILE_APP_CHECK_PREFIX = "mobile_app_check_";

    /*
     * message_id to timestamp
     */
    public static void setAppCheckMessageDoNotRepeatUntil(Context context, int message_id, int timestamp) {
        // The key is the prefix plus the message id, so each message keeps its own int timestamp.
        prefs(context).edit().putInt(MOBILE_APP_CHECK_PREFIX + message_id, timestamp).apply();
    }

    public static int getAppCheckMessageDoNotRepeatUntil(Context context, int message_id) {
        // Returns 0 for message ids never stored and for every id after flush.
        return prefs(context).getInt(MOBILE_APP_CHECK_PREFIX + message_id, 0);
    }

    private static final String SELECTED_VENUE_LOCATION_ID = "prefs.selected_venue_location_id";

    /**
     * Keeps an existing selection when its id matches a location in the list; otherwise stores the
     * first location's id. Example: stored 7 with ids [3, 7] returns with no change; stored 5 with
     * ids [3, 7] writes 3. Throws IllegalStateException on an empty list.
     */
    public static void setDefaultVenueLocationIdIfNotSelectedByUser(Context context, List<VenueLocation> allVenueLocations) throws IllegalStateException {
        if (prefs(context).contains(SELECTED_VENUE_LOCATION_ID)) {
            // contains was checked above, so the -1 default is not used here.
            final int selectedId = prefs(context).getInt(SELECTED_VENUE_LOCATION_ID, -1);
            for (VenueLocation venueLocation : allVenueLocations) {
                if (selectedId == venueLocation.locationId) {
                    return;
                }
            }
        }

        // Checked only after the search, so an empty list throws even when a selection is already
        // stored.
        if (allVenueLocations.isEmpty()) {
            throw new IllegalStateException("Venue does not have any location.");
        }

        prefs(context).edit().putInt(SELECTED_VENUE_LOCATION_ID,
                allVenueLocations.get(0).locationId).apply();
        // Crashlytics is told the location id only when this method changes the selection,
        // matching selectVenueLocationId.
        FirebaseCrashlytics crashlytics = OptixFirebase.Companion.getCrashlytics();
        if (crashlytics != null) {
            crashlytics.setCustomKey("locationId", allVenueLocations.get(0).locationId);
        }
    }

    public static void selectVenueLocationId(Context context, int venueLocationId) {
        prefs(context).edit().putInt(SELECTED_VENUE_LOCATION_ID,
                venueLocationId).apply();
        FirebaseCrashlytics crashlytics = OptixFirebase.Companion.getCrashlytics();
        if (crashlytics != null) {
            crashlytics.setCustomKey("locationId", venueLocationId);
        }
    }

    /**
     * Returns -1 when no location has been selected yet.
     */
    public static int getSelectedVenueLocationId(Context context) {
        return prefs(context).getInt(SELECTED_VENUE_LOCATION_ID, -1);
    }

    // self on board
    public static final String SELF_ON_BOARDING_FINISHED = "onBoarding_done";

    /**
     * Same key that flush removes, so the flag reads false again after flush.
     */
    public static boolean isOnBoardingDone(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        return sharePref.getBoolean(SELF_ON_BOARDING_FINISHED, false);
    }

    public static void setOnBoardingDone(Context context, boolean onBoardingDone){
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putBoolean(SELF_ON_BOARDING_FINISHED, onBoardingDone);
        editor.apply();
    }

    public static final String ACTIVE_ON_BOARDING_FINISHED = "active_onBoarding_done";

    /**
     * Defaults to true: an absent flag counts as done, unlike the self onboarding flag, which
     * defaults to false.
     */
    public static boolean isActiveOnBoardingDone(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        return sharePref.getBoolean(ACTIVE_ON_BOARDING_FINISHED, true);
    }

    public static void setActiveOnBoardingDone(Context context, boolean onBoardingDone){
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putBoolean(ACTIVE_ON_BOARDING_FINISHED, onBoardingDone);
        editor.apply();
    }




    //save last time the onboarding check was cancelled, used to enforce an onboarding check every 6 hours
    private static final String LAST_ACTIVE_ON_BOARDING_CHECK_TIME = "last_on_boarding_check_time";

    /**
     * Returns true when no cancel time is stored or it was reset, or when more than six hours have
     * passed. Example: cancelled at 1,000,000 s; at 1,021,601 the diff is 21,601, which is above
     * 21,600, so true; at exactly 1,021,600 it is false.
     */
    public static boolean shouldCheckOnBoardingRequirement(Context context){
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        long lastCheckTime = sharePref.getLong(LAST_ACTIVE_ON_BOARDING_CHECK_TIME, -1);

        // Zero or negative values, including the -1 written by resetOnBoardingCheckTime, mean no
        // cancel was recorded.
        if(lastCheckTime > 0 ){
            // Converts to whole seconds to match the value stored by setOnBoardingCancelTime.
            long currentTime = AppUtil.getCalendarInstance(context).getTimeInMillis() / 1000;
            long diff = currentTime - lastCheckTime;
            long six_hours = TimeUnit.HOURS.toSeconds(6);
            return diff > six_hours;
        }else{
            return true;
        }
    }

    /**
     * Writes -1 rather than removing the key; the check above treats both the same.
     */
    public static void resetOnBoardingCheckTime(Context context){
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putLong(LAST_ACTIVE_ON_BOARDING_CHECK_TIME, -1);
        editor.apply();
    }

    public static void setOnBoardingCancelTime(Context context){
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        // Stored in seconds, the same unit shouldCheckOnBoardingRequirement subtracts from.
        editor.putLong(LAST_ACTIVE_ON_BOARDING_CHECK_TIME, AppUtil.getCalendarInstance(context).getTimeInMillis() / 1000);
        editor.apply();
    }


    private static final String WIFI_SSID_LIST = "wifi_ssid_list";

    /**
     * Returns a new empty set when nothing is stored. A set returned from SharedPreferences should
     * not be modified by callers.
     */
    public static Set<String> getWifiSSIDList(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)
                .getStringSet(WIFI_SSID_LIST, new HashSet<>());
    }

    /**
     * A null list leaves the stored set untouched. Any other list replaces the whole stored set
     * with the union of every location's SSIDs, duplicates collapsed. Locations without
     * wifiPresence are skipped, and an empty list stores an empty set.
     */
    public static void setWifiSSIDList(Context context, ArrayList<VenueLocation> venueLocations) {
        if (venueLocations == null) {
            return;
        }
        Set<String> wifiSSIDs = new HashSet<>();
        for (VenueLocation location : venueLocations) {
            if (location.wifiPresence == null) continue;

            for (String wifi : location.wifiPresence.getWifiList()) {
                wifiSSIDs.add(wifi);
            }
        }
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(WIFI_SSID_LIST, wifiSSIDs);
        editor.apply();
    }

    public static final String UPDATED_MEMBER_STATUS = "updated_member_status";

    //flag marking that the member status has been updated
    public static boolean getUpdatedMemberStatus(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(UPDATED_MEMBER_STATUS, false);
    }

    /**
     * Only ever sets true; flush removes the key, which makes the getter return false.
     */
    public static void updatedMemberStatus(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(UPDATED_MEMBER_STATUS, true);
        editor.apply();
    }


    public static final String SWITCHING_VENUE_ID = "switching_venue_id";


    /**
     * Any id of 0 or above counts as switching; writing -1 through setSwitchingVenueId ends it, as
     * does flush removing the key.
     */
    public static boolean isInMiddleOfSwitchingVenue(Context context) {
        return getSwitchingVenueId(context) > -1;
    }

    public static int getSwitchingVenueId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        return sharedPref.getInt(SWITCHING_VENUE_ID, -1);
    }

    public static void setSwitchingVenueId(Context context, int venueId) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SWITCHING_VENUE_ID, venueId);
        editor.apply();
    }



    public static boolean getReduceAnimationSetting() {
        // Reduced animation is always on
        return true;
    }

    public static final String REDUCE_ANIMATION = "reduce_animation";
    public static final String SILENT_MODE_PERMISSION = "control_silent_mode";

    /**
     * Defaults to false until setSilentModePermission stores a value.
     */
    public static boolean getSilentModePermission(Context context){
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        return sharePref.getBoolean(SILENT_MODE_PERMISSION, false);
    }

    public static void setSilentModePermission(Context context, boolean grantPermission) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SILENT_MODE_PERMISSION, grantPermission);
        editor.apply();
    }

    public static final String WRONG_LOCATION_SWITCHER_CHECK_TIME = "wrong_location_switcher_check_time";

    /**
     * Same scheme as the onboarding check, but with twelve hours (43,200 s): true when nothing is
     * stored or more than 43,200 seconds have passed since setWrongLocationSwitcherCheckTime.
     */
    public static boolean shouldCheckWrongLocationRequirement(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        long lastCheckTime = sharePref.getLong(WRONG_LOCATION_SWITCHER_CHECK_TIME, -1);

        if (lastCheckTime > 0) {
            long currentTime = AppUtil.getCalendarInstance(context).getTimeInMillis() / 1000;
            long diff = currentTime - lastCheckTime;
            long twelve_hours = TimeUnit.HOURS.toSeconds(12);
            return diff > twelve_hours;
        } else {
            return true;
        }
    }

    public static void setWrongLocationSwitcherCheckTime(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putLong(WRONG_LOCATION_SWITCHER_CHECK_TIME, AppUtil.getCalendarInstance(context).getTimeInMillis() / 1000);
        editor.apply();
    }

    public static final String LAST_SEEN_FEED_DATE_AND_VENUE = "last_seen_feed_date_and_venue";

    /**
     * Reads the key for this venue, location and current user, for example
     * last_seen_feed_date_and_venue_5_12_99. If that is 0 or absent, it reads the venue-only key
     * last_seen_feed_date_and_venue_5, and 0 if that is absent too. A stored 0 cannot be told
     * apart from a missing value.
     */
    public static Long getLastSeenFeedDateForLocation(Context context, int venueID, int locationID) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        int userID = APIAuthService.getUserId(context);
        if (prefs.getLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + venueID + "_" + locationID + "_" + userID, 0) == 0) {
            return prefs.getLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + venueID, 0); //handle old calls
        }
        return prefs.getLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + venueID + "_" + locationID + "_" + userID, 0);
    }

    /**
     * Writes only the per-venue, per-location, per-user key; the venue-only fallback key is never
     * written here.
     */
    public static void setLastSeenFeedDateForLocation(Context context, long date, int venueID, int locationID) {
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putLong(LAST_SEEN_FEED_DATE_AND_VENUE + "_" + venueID + "_" + locationID + "_" + (APIAuthService.getUserId(context)), date);
        editor.apply();
    }

    public static final String HAVE_SEEN_LATEST_FEED = "have_seen_latest_feed";

    /**
     * Defaults to true, so a venue, location and user combination never stored counts as seen.
     */
    public static boolean getHaveSeenLatestFeed(Context context, int venueId, int locationId) {
        SharedPreferences prefs = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        return prefs.getBoolean(HAVE_SEEN_LATEST_FEED + "_" + venueId + "_" + locationId + "_" + APIAuthService.getUserId(context), true);
    }

    public static void setHaveSeenLatestFeed(Context context, int venueId, int locationId, boolean haveSeen) {
        SharedPreferences sharePref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putBoolean(HAVE_SEEN_LATEST_FEED + "_" + venueId + "_" + locationId + "_" + APIAuthService.getUserId(context), haveSeen);
        editor.apply();
    }

    public static final String CONTACT_PERMISSION_AGREED = "contact_permission_agreed";

    public static boolean getContactPermissionAgreed(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)
                .getBoolean(CONTACT_PERMISSION_AGREED, false);
    }

    public static void setContactPermissionAgreed(Context context, boolean agreed) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(CONTACT_PERMISSION_AGREED, agreed);
        editor.apply();
    }

    public static final String ACCESS_REQUESTED_VENUE_ID = "access_requested_venue_id";
    public static final String ACCESS_REQUESTED_USER_ID = "access_requested_user_id";

    /**
     * Only one request is remembered: both ids must equal the last stored pair, and each call to
     * setAccessRequestedInfo overwrites it. With nothing stored both read -1, so only a call with
     * -1 and -1 matches.
     */
    public static boolean isAccessRequested(Context context, int venueId, int userId) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        int requestedVenueId = sharedPref.getInt(ACCESS_REQUESTED_VENUE_ID, -1);
        int requestedUserId = sharedPref.getInt(ACCESS_REQUESTED_USER_ID, -1);
        return requestedVenueId == venueId && requestedUserId == userId;
    }

    /**
     * Both ids are written in one editor so they are applied together.
     */
    public static void setAccessRequestedInfo(Context context, int venueId, int userId) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(ACCESS_REQUESTED_VENUE_ID, venueId);
        editor.putInt(ACCESS_REQUESTED_USER_ID, userId);
        editor.apply();
    }

    public static final String BLOCKED_USERS = "blocked_users";

    public static Set<String> getBlockedUsers(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        // Returns a new empty set when nothing is stored; flush removes this key.
        return sharedPref.getStringSet(BLOCKED_USERS, new HashSet<>());
    }

    /**
     * Replaces the whole stored set rather than merging with it.
     */
    public static void setBlockedUsers(Context context, Set<String> blockedUsers) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(BLOCKED_USERS, blockedUsers);
        editor.apply();
    }

    public static final String BLOCKED_TEAMS = "blocked_teams";

    public static Set<String> getBlockedTeams(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        // Returns a new empty set when nothing is stored; flush removes this key too.
        return sharedPref.getStringSet(BLOCKED_TEAMS, new HashSet<>());
    }

    public static void setBlockedTeams(Context context, Set<String> blockedTeams) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet(BLOCKED_TEAMS, blockedTeams);
        editor.apply();
    }

    public static final String CHECK_IN_AFTER_LANDING_HOME = "check_in_after_landing_home";

    /**
     * Defaults to false; flush does not remove this key.
     */
    public static boolean getCheckInAfterLandingHome(Context context) {
        return context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)
                .getBoolean(CHECK_IN_AFTER_LANDING_HOME, false);
    }

    public static void setCheckInAfterLandingHome(Context context, boolean checkInAfterLandingHome) {
        SharedPreferences sharedPref = context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(CHECK_IN_AFTER_LANDING_HOME, checkInAfterLandingHome);
        editor.apply();
    }
}
