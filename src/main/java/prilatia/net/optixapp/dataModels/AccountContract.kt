/*
 * Holds the account of a contract. The factory unwraps the nested account fragment and converts it
 * through Account.fromQueryAccountFragment.
 */
package prilatia.net.optixapp.dataModels

import prilatia.net.optixapp.fragment.AccountContractFragment

data class AccountContract(
    val account: Account
) {
    companion object {
        fun fromQueryAccountContractsFragment(fragment: AccountContractFragment): AccountContract =
            AccountContract(Account.fromQueryAccountFragment(fragment.account.accountFragment))
    }
}
