/*
 * Defines the fixed catalogue of issue categories a member can report, each with its option
 * titles. ReportIssueActivity lists them by position, and the summary screen picks one back out by
 * that same position, so reordering ALL_ISSUES changes which issue a given position selects.
 */
package prilatia.net.optixapp.features.reportIssue

/**
 * An issue category a member can report, with its options. selectedOption indexes options, and
 * Int.MIN_VALUE means none is selected.
 */
data class Issue(
    val title: String,
    val options: List<Option>,
    val selectedOption: Int = Int.MIN_VALUE
) {
    data class Option(val title: String)

    companion object {
        val ALL_ISSUES: List<Issue> = listOf(
            issue("Internet", "Wi-Fi", "Wired connection", "Slow connection", "Other"),
            issue("Facilities", "Cleaning", "Maintenance", "Heating and cooling", "Lighting", "Other"),
            issue("Kitchen", "Supplies", "Appliances", "Cleaning", "Other"),
            issue("Printing", "Printer not working", "Supplies", "Other"),
            issue("Access", "Door access", "Keys and cards", "Other"),
            issue("Noise", "Members", "Building", "Other"),
            issue("Other", "Other")
        )

        /**
         * Returns null when issue is null, otherwise a copy, so the shared entries in ALL_ISSUES
         * keep selectedOption at Int.MIN_VALUE.
         */
        fun withSelectedOption(issue: Issue?, selectedOption: Int): Issue? = issue?.copy(selectedOption = selectedOption)

        /**
         * Wraps each vararg string in an Option in the given order, so option index i is the i-th
         * string after the title; for example, Noise has Members at 0 and Other at 2.
         */
        private fun issue(title: String, vararg options: String) = Issue(title, options.map { Option(it) })
    }
}
