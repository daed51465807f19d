/*
 * Holds one member's onboarding state, plus the static checks that decide whether anything the
 * venue requires is still missing. The short constructor makes a placeholder whose
 * onBoardingRequired flag settles checkAllRequirements. The long one takes everything downloaded,
 * always counts as required, and records whether a payment method already existed.
 * checkAllRequirements combines the plan, payment, profile and custom property checks, and strict
 * widens the profile and property checks from required items to all of them. Being Serializable
 * lets the object travel in intents and be copied by serialization.
 */
package prilatia.net.optixapp.features.onboarding.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import prilatia.net.optixapp.VenueSettings;
import prilatia.net.optixapp.dataModels.Member;
import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.dataModels.PaymentMethod;
import prilatia.net.optixapp.dataModels.Property;
import prilatia.net.optixapp.dataModels.PropertyGroup;
import prilatia.net.optixapp.dataModels.UserDetail;
import prilatia.net.optixapp.features.products.model.ProductItem;
import prilatia.net.optixapp.features.teams.model.Organization;

/**
 * What a member still has to provide (plan or pass, payment method, profile details, custom
 * properties) and what is already there. Passed between onboarding screens as the intent extra
 * "on_boarding_assets".
 */
public class OnBoardingAssets implements Serializable {

    /**
     * False when the member has nothing left to do and onboarding is skipped.
     */
    public final boolean onBoardingRequired;

    /**
     * Stays -1 when the short constructor is used.
     */
    public int memberId = -1;
    public Organization adminOrganization;
    /**
     * 1 when the member administers a team, 2 when in a team without administering it, 3 when in
     * no team.
     */
    public int teamSubscriptionId;
    public Member.MemberStatus memberStatus;
    public int memberPaymentMethodExempt;
    public boolean isAdmin;
    public boolean teamNoSubscription;
    public boolean plansRequired;
    public boolean paymentMethodRequired;
    /**
     * Lists start empty, but the long constructor stores whatever it is given in their place.
     */
    public ArrayList<MemberPlan> plans = new ArrayList<>();
    public ArrayList<MemberPlan> memberPlans = new ArrayList<>();
    public ArrayList<ProductItem> memberAllowances = new ArrayList<>();
    public ArrayList<ProductItem> allowances = new ArrayList<>();
    public PaymentMethod defaultPaymentMethod;
    public ArrayList<PaymentMethod> allCards = new ArrayList<>();
    public ArrayList<PropertyGroup> publicCustomPropertyGroups = new ArrayList<>();
    public ArrayList<PropertyGroup> privateCustomPropertyGroups = new ArrayList<>();
    public UserDetail userDetails;
    public boolean activeOnBoarding;

    public boolean publicUserDetailsOriginallySet;
    public boolean privateUserDetailsOriginallySet;
    public boolean paymentOriginallySet;

    /**
     * isPlanSet accepts either of these as a plan, even when memberPlans and memberAllowances are
     * empty.
     */
    public MemberPlan selectedPlan;
    public ProductItem selectedAllowance;

    /**
     * With false the member counts as active and checkAllRequirements returns true at once. With
     * true the member is pending, plansRequired and paymentMethodRequired stay false, and
     * userDetails is null, so any profile field the venue requires fails the check.
     */
    public OnBoardingAssets(boolean onBoardingRequired) {
        this.onBoardingRequired = onBoardingRequired;
        this.memberStatus = onBoardingRequired ? Member.MemberStatus.PENDING_MEMBER : Member.MemberStatus.ACTIVE_MEMBER;
    }

    public OnBoardingAssets(int memberId,
                            Organization adminOrganization,
                            int teamSubscriptionId,
                            Member.MemberStatus memberStatus,
                            int memberPaymentMethodExempt,
                            boolean isAdmin,
                            boolean teamNoSubscription,
                            boolean plansRequired,
                            boolean paymentMethodRequired,
                            ArrayList<MemberPlan> plans,
                            ArrayList<MemberPlan> memberPlans,
                            ArrayList<ProductItem> memberAllowances,
                            ArrayList<ProductItem> allowances,
                            PaymentMethod defaultPaymentMethod,
                            ArrayList<PaymentMethod> allCards,
                            ArrayList<PropertyGroup> publicCustomPropertyGroups,
                            ArrayList<PropertyGroup> privateCustomPropertyGroups,
                            UserDetail userDetails,
                            boolean activeOnBoarding) {
        // Always true here, whatever was downloaded.
        this.onBoardingRequired = true;
        this.memberId = memberId;
        this.adminOrganization = adminOrganization;
        this.teamSubscriptionId = teamSubscriptionId;
        this.memberStatus = memberStatus;
        this.memberPaymentMethodExempt = memberPaymentMethodExempt;
        this.isAdmin = isAdmin;
        this.teamNoSubscription = teamNoSubscription;
        this.plansRequired = plansRequired;
        this.paymentMethodRequired = paymentMethodRequired;
        this.plans = plans;
        this.memberPlans = memberPlans;
        this.memberAllowances = memberAllowances;
        this.allowances = allowances;
        this.defaultPaymentMethod = defaultPaymentMethod;
        this.allCards = allCards;
        this.publicCustomPropertyGroups = publicCustomPropertyGroups;
        this.privateCustomPropertyGroups = privateCustomPropertyGroups;
        this.userDetails = userDetails;
        this.activeOnBoarding = activeOnBoarding;
        // Must stay after the defaultPaymentMethod and allCards assignments, which it reads. Later
        // changes to those fields do not update it.
        this.paymentOriginallySet = isPaymentMethodSet(this);
    }

    /**
     * Whether nothing the venue requires is missing. With strict, every profile field and custom
     * property counts, not only the required ones.
     */
    public static boolean checkAllRequirements(Context context, OnBoardingAssets assets, boolean strict) {
        // A placeholder built with false passes without looking at any other field.
        if (!assets.onBoardingRequired) return true;

        // Evaluates in this order and stops at the first missing item. For example, plansRequired
        // true with no member plan or pass and nothing selected returns false without looking at
        // the payment method. plansRequired false skips the plan check entirely. The profile check
        // runs once for public and once for private fields.
        return (!assets.plansRequired || isPlanSet(assets))
                && (!assets.paymentMethodRequired || isPaymentMethodSet(assets))
                && isUserDetailSet(context, assets, true, strict, assets.memberStatus)
                && isUserDetailSet(context, assets, false, strict, assets.memberStatus)
                && arePublicCustomPropertyGroupsReady(assets, strict)
                && arePrivateCustomPropertyGroupsReady(assets, strict);
    }

    /**
     * Whether the public (or private) profile fields are filled in. The fields the venue requires
     * always count; with strict, every field of the group counts, except for an active member.
     */
    public static boolean isUserDetailSet(Context context, OnBoardingAssets assets, boolean isPublic, boolean strict,
                                          Member.MemberStatus memberStatus) {
        List<String> fields = isPublic ? UserDetail.PUBLIC_FIELDS : UserDetail.PRIVATE_FIELDS;
        Set<String> required = VenueSettings.with(context).requiredProfileFields();
        // Under strict, an active member is still checked only on required fields, while a pending
        // member needs every field of the group.
        boolean everyField = strict && memberStatus != Member.MemberStatus.ACTIVE_MEMBER;

        for (String field : fields) {
            // When no field counts, for example with an empty required set and strict false, the
            // loop returns true even if userDetails is null.
            if (!everyField && !required.contains(field)) continue;
            if (assets.userDetails == null || !assets.userDetails.isFieldSet(field)) return false;
        }
        return true;
    }

    public static boolean arePublicCustomPropertyGroupsReady(OnBoardingAssets assets, boolean strict) {
        return arePropertyGroupsReady(assets.publicCustomPropertyGroups, strict);
    }

    public static boolean arePrivateCustomPropertyGroupsReady(OnBoardingAssets assets, boolean strict) {
        return arePropertyGroupsReady(assets.privateCustomPropertyGroups, strict);
    }

    /**
     * The member has a plan or pass, or has picked one during onboarding.
     */
    public static boolean isPlanSet(OnBoardingAssets assets) {
        return assets.selectedPlan != null
                || assets.selectedAllowance != null
                || !assets.memberPlans.isEmpty()
                || !assets.memberAllowances.isEmpty();
    }

    public static boolean isPaymentMethodSet(OnBoardingAssets assets) {
        // Either a default method or any card is enough; the two are not needed together.
        return assets.defaultPaymentMethod != null || !assets.allCards.isEmpty();
    }

    /**
     * Every required property (every property, with strict) has a non-empty first value.
     */
    private static boolean arePropertyGroupsReady(List<PropertyGroup> groups, boolean strict) {
        for (PropertyGroup group : groups) {
            // Groups without a property list are skipped, and an empty groups list passes.
            if (group.getProperties() == null) continue;
            for (Property property : group.getProperties()) {
                if (!strict && !property.isRequired()) continue;
                // Only the first value is checked, after trimming, so a property whose first value
                // is "  " fails even when a later value is filled.
                if (property.getValues().isEmpty() || property.getValues().get(0).getValue().trim().isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }
}
