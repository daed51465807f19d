/*
 * An immutable account built from the GraphQL AccountFragment, with its type string mapped to an
 * enum.
 */
package prilatia.net.optixapp.dataModels

import prilatia.net.optixapp.fragment.AccountFragment

data class Account(
    val accountId: String,
    val name: String,
    val type: AccountType,
    val teamId: String?
) {

    enum class AccountType {
        MEMBER,
        TEAM,
        UNKNOWN;

        companion object {
            /**
             * Matching ignores case, so "team" and "TEAM" both give TEAM. Any unmatched value
             * gives UNKNOWN instead of throwing as valueOf would.
             */
            fun fromString(type: String): AccountType =
                values().firstOrNull { it.name.equals(type, ignoreCase = true) } ?: UNKNOWN
        }
    }

    companion object {
        fun fromQueryAccountFragment(fragment: AccountFragment): Account =
            Account(fragment.account_id, fragment.name, AccountType.fromString(fragment.type), fragment.team_id)
    }
}
