/*
 * Calls the login, social login and request-access endpoints through a Retrofit interface taken
 * from the app's graph. It keeps the logged-in user in the preferences file that VenueSettings
 * also uses. Successful logins write the user and token through saveAuthenticatedUser, and all
 * other code reads them back through static getters that need only a Context. The callback methods
 * subscribe on the IO scheduler, while loginWithSocial returns a Single and leaves threading to
 * its caller. Each request keeps its non-secret parameters in a separate map, which is the one
 * passed to error parsing.
 */
package prilatia.net.optixapp.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.dataModels.Member;
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.logging.OptixFirebase;
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling;
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo;

/**
 * Login and access requests, and the logged-in user kept under the auth_* keys of the shared
 * preferences file (removed again by PersistenceUtil.flush()). Logged in means a stored, non-empty
 * access token.
 */
public class APIAuthService {

    public interface APIAuthService_Login {
        void apiAuthService_LoginSuccess(User user);

        void apiAuthService_LoginFailed(ErrorInfo errorInfo);
    }

    public interface APIAuthService_RequestAccess {
        void apiAuthService_RequestAccessSuccess();

        void apiAuthService_RequestAccessFailed(ErrorInfo errorInfo);
    }

    /**
     * One key per stored User field. Only the access token key decides whether anyone counts as
     * logged in.
     */
    private static final String AUTH_USER_ID = "auth_userId";
    private static final String AUTH_FIRSTNAME = "auth_firstname";
    private static final String AUTH_LASTNAME = "auth_lastname";
    private static final String AUTH_TYPE_ID = "auth_typeId";
    private static final String AUTH_TITLE = "auth_title";
    private static final String AUTH_CITY = "auth_city";
    private static final String AUTH_IMAGE_PATH = "auth_imagePath";
    private static final String AUTH_IMAGE_LG_PATH = "auth_imageLgPath";
    private static final String AUTH_IMAGE_XLG_PATH = "auth_imageXLgPath";
    private static final String AUTH_PHONE = "auth_phone";
    private static final String AUTH_COMPANY = "auth_company";
    private static final String AUTH_MEMBER_ID = "auth_memberId";
    private static final String AUTH_MEMBER_STATUS = "auth_memberStatus";
    private static final String AUTH_ACCESS_TOKEN = "auth_accessToken";
    private static final String AUTH_STATUS = "auth_status";
    private static final String AUTH_EMAIL = "auth_email";

    private final Context context;
    private final Api api;

    public APIAuthService(Context context) {
        // Held as the application context, so a service outliving a screen does not hold on to the
        // activity.
        this.context = context.getApplicationContext();
        // The Retrofit interface is created from the graph's shared instance on each construction.
        api = PrilatiaApplication.appComponent(context).retrofit().create(Api.class);
    }

    /**
     * Logs in for the selected venue. On success the user and token are stored before the
     * callback runs; both callbacks run on the main thread.
     */
    public void login(Context context, String email, String password, APIAuthService_Login callback) {
        // params is what error parsing sees; the password goes only into fields, the copy that is
        // sent.
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        // The venue id is sent as text; for example, 12 becomes "12".
        params.put("venue_id", String.valueOf(getVenueId(context)));
        HashMap<String, Object> fields = new HashMap<>(params);
        fields.put("password", password);

        api.login(fields)
                .map(RetrofitResponse::getResponse)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    // The token saved is the one in this response, so code started by the callback
                    // can call getAuthenticatedUser at once.
                    saveAuthenticatedUser(context, user, user.getAccessToken());
                    callback.apiAuthService_LoginSuccess(user);
                }, error -> callback.apiAuthService_LoginFailed(
                        ErrorHandling.parseError(error, params, "users/login/")));
    }

    /**
     * Asks the selected venue to accept this person as a member. The reCAPTCHA token proves a
     * person sent it; both callbacks run on the main thread.
     */
    public void requestAccess(String email, String firstname, String lastname, String recaptchaToken,
                              APIAuthService_RequestAccess callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("venue_id", String.valueOf(getVenueId(context)));
        // Null inputs are left out of the form instead of being sent.
        if (email != null) params.put("email", email);
        if (firstname != null) params.put("firstname", firstname);
        if (lastname != null) params.put("lastname", lastname);
        HashMap<String, Object> fields = new HashMap<>(params);
        // The reCAPTCHA token is kept out of params, so error parsing never receives it.
        fields.put("recaptcha_token", recaptchaToken);

        // Sends the stored token, which is empty when logged out. The Boolean in the response is
        // not read, so success carries no data.
        api.requestAccess(getAccessToken(context), fields)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> callback.apiAuthService_RequestAccessSuccess(),
                        error -> callback.apiAuthService_RequestAccessFailed(
                                ErrorHandling.parseError(error, params, "members/requestAccess/")));
    }

    /**
     * Logs in with an account of another provider and stores the user like login does.
     */
    public Single<User> loginWithSocial(SocialLoginUserInfo info) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("venue_id", String.valueOf(getVenueId(context)));
        params.put("provider", info.getProvider());
        params.put("email", info.getEmail());
        params.put("firstname", info.getFirstname());
        params.put("lastname", info.getLastname());
        HashMap<String, Object> fields = new HashMap<>(params);
        // The provider's token goes only into the request copy, like the password in login.
        fields.put("token", info.getToken());

        return api.loginWithSocial(fields)
                .map(RetrofitResponse::getResponse)
                .map(user -> {
                    saveAuthenticatedUser(context, user, user.getAccessToken());
                    return user;
                })
                .onErrorResumeNext(error -> Single.error(
                        ErrorHandling.parseError(error, params, "users/login/social/")));
    }

    /**
     * Stores a changed profile of the logged-in user, keeping the current token.
     */
    public void updateAuthenticatedUser(User user) {
        // The token already stored is written back unchanged, so the user stays logged in.
        saveAuthenticatedUser(context, user, getAccessToken(context));
    }

    /* STORED USER */

    private static SharedPreferences prefs(Context context) {
        // The same private file as VenueSettings, opened fresh by every static accessor here.
        return context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
    }

    private static int getVenueId(Context context) {
        // Read from the graph's venue manager on every request, so a venue change applies to the
        // next call.
        return PrilatiaApplication.appComponent(context).venueManager().getVenueId();
    }

    public static void saveAuthenticatedUser(Context context, User user, String accessToken) {
        // Every field is overwritten in one apply. A null string removes that key, so later reads
        // fall back to their defaults.
        prefs(context).edit()
                .putInt(AUTH_USER_ID, user.getUserId())
                .putString(AUTH_FIRSTNAME, user.getFirstname())
                .putString(AUTH_LASTNAME, user.getLastname())
                .putInt(AUTH_TYPE_ID, user.getTypeId())
                .putString(AUTH_TITLE, user.getTitle())
                .putString(AUTH_CITY, user.getCity())
                .putString(AUTH_IMAGE_PATH, user.getImagePath())
                .putString(AUTH_IMAGE_LG_PATH, user.getImageLgPath())
                .putString(AUTH_IMAGE_XLG_PATH, user.getImageXLgPath())
                .putString(AUTH_PHONE, user.getPhone())
                .putString(AUTH_COMPANY, user.getCompany())
                .putInt(AUTH_MEMBER_ID, user.getMemberId())
                .putInt(AUTH_MEMBER_STATUS, user.getMemberStatus())
                .putString(AUTH_ACCESS_TOKEN, accessToken)
                .putInt(AUTH_STATUS, user.getStatus())
                .putString(AUTH_EMAIL, user.getEmail())
                .apply();

        FirebaseCrashlytics crashlytics = OptixFirebase.Companion.getCrashlytics();
        // The user id is tagged on crash reports only when a Crashlytics instance is available.
        if (crashlytics != null) {
            crashlytics.setCustomKey("user_id", user.getUserId());
        }
    }

    /**
     * Null when logged out.
     */
    public static User getAuthenticatedUser(Context context) {
        String accessToken = getAccessToken(context);
        // With an empty token, none of the other keys is read.
        if (accessToken.isEmpty()) {
            return null;
        }
        SharedPreferences prefs = prefs(context);
        // Missing keys fall back to -1 for the ids, 0 for type and status, empty strings for text
        // and the unknown member status.
        User user = new User(prefs.getInt(AUTH_USER_ID, -1));
        user.setFirstname(prefs.getString(AUTH_FIRSTNAME, ""));
        user.setLastname(prefs.getString(AUTH_LASTNAME, ""));
        user.setTypeId(prefs.getInt(AUTH_TYPE_ID, 0));
        user.setTitle(prefs.getString(AUTH_TITLE, ""));
        user.setCity(prefs.getString(AUTH_CITY, ""));
        user.setImagePath(prefs.getString(AUTH_IMAGE_PATH, ""));
        user.setImageLgPath(prefs.getString(AUTH_IMAGE_LG_PATH, ""));
        user.setImageXLgPath(prefs.getString(AUTH_IMAGE_XLG_PATH, ""));
        user.setPhone(prefs.getString(AUTH_PHONE, ""));
        user.setCompany(prefs.getString(AUTH_COMPANY, ""));
        user.setMemberId(prefs.getInt(AUTH_MEMBER_ID, -1));
        user.setMemberStatus(prefs.getInt(AUTH_MEMBER_STATUS, Member.MemberStatus.UNKNOWN_MEMBER.rawValue()));
        user.setStatus(prefs.getInt(AUTH_STATUS, 0));
        user.setEmail(prefs.getString(AUTH_EMAIL, ""));
        user.setAccessToken(accessToken);
        return user;
    }

    /**
     * Empty when logged out.
     */
    public static String getAccessToken(Context context) {
        return prefs(context).getString(AUTH_ACCESS_TOKEN, "");
    }

    public static int getUserId(Context context) {
        // -1 when no user was stored.
        return prefs(context).getInt(AUTH_USER_ID, -1);
    }

    public static int getMemberId(Context context) {
        return prefs(context).getInt(AUTH_MEMBER_ID, -1);
    }

    public static Member.MemberStatus getMemberStatus(Context context) {
        // A missing value maps to the unknown member status through its raw value.
        return Member.MemberStatus.fromRaw(
                prefs(context).getInt(AUTH_MEMBER_STATUS, Member.MemberStatus.UNKNOWN_MEMBER.rawValue()));
    }

    /**
     * Changes only the member id and status, leaving the token and other fields in place.
     */
    public static void setMemberId(Context context, int memberId, Member.MemberStatus memberStatus) {
        prefs(context).edit()
                .putInt(AUTH_MEMBER_ID, memberId)
                .putInt(AUTH_MEMBER_STATUS, memberStatus.rawValue())
                .apply();
    }

    /**
     * The email of the last logged-in user; a logout keeps it, so the next login can offer it.
     */
    public static String getCachedEmailAddress(Context context) {
        // Null, not empty, when no email was ever stored.
        return prefs(context).getString(AUTH_EMAIL, null);
    }

    /**
     * Paths are relative to the base URL of the graph's Retrofit instance; each call emits the
     * wrapped response once.
     */
    private interface Api {
        @FormUrlEncoded
        @POST("users/login/")
        Single<RetrofitResponse<User>> login(@FieldMap Map<String, Object> fields);

        @FormUrlEncoded
        @POST("users/login/social/")
        Single<RetrofitResponse<User>> loginWithSocial(@FieldMap Map<String, Object> fields);

        @FormUrlEncoded
        @POST("members/requestAccess/")
        Single<RetrofitResponse<Boolean>> requestAccess(@Header("access_token") String accessToken,
                                                        @FieldMap Map<String, Object> fields);
    }
}
