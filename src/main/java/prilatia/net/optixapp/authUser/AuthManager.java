/*
 * An injectable singleton over the static APIAuthService accessors, so callers can depend on it
 * instead of passing the application around. It holds only the application and keeps no copy of
 * any user value.
 */
package prilatia.net.optixapp.authUser;

import javax.inject.Inject;
import javax.inject.Singleton;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.dataModels.Member;
import prilatia.net.optixapp.dataModels.User;

/**
 * The logged-in user as stored by APIAuthService. Every call reads the stored values again, so a
 * login or logout elsewhere is seen at once.
 */
@Singleton
public class AuthManager {

    private final PrilatiaApplication app;

    @Inject
    public AuthManager(PrilatiaApplication app) {
        this.app = app;
    }

    public boolean isLoggedIn() {
        // Logged in means a non-empty access token; an empty token counts as logged out.
        return !APIAuthService.getAccessToken(app).isEmpty();
    }

    public int userId() {
        return APIAuthService.getUserId(app);
    }

    public int memberId() {
        return APIAuthService.getMemberId(app);
    }

    /**
     * Null when logged out.
     */
    public User authUser() {
        return APIAuthService.getAuthenticatedUser(app);
    }

    public String accessToken() {
        return APIAuthService.getAccessToken(app);
    }

    public void setMemberId(int memberId, Member.MemberStatus memberStatus) {
        // Writes through to APIAuthService, so the next memberId() call returns the new id.
        APIAuthService.setMemberId(app, memberId, memberStatus);
    }
}
