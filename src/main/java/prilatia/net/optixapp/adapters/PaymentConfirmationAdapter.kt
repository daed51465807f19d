/*
 * Turns an optional member plan or pass and a list of signup invoices into rows for a payment
 * confirmation list. The constructor fills one fixed list of `Item`s. For each invoice it adds a
 * due-date header, the invoice's line items and a totals footer. `getItemViewType` exposes each
 * item's enum code; `onCreateViewHolder` inflates the layout for that code, and `onBindViewHolder`
 * casts holder and item by the same enum. The currency symbol and the tax wording are read from
 * `APIVenueService.venue` on every bind, so they follow whatever venue is current at that time.
 */
package prilatia.net.optixapp.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.features.plans.plans.PlanDetailActivity
import prilatia.net.optixapp.features.products.model.ProductItem
import prilatia.net.optixapp.features.products.ui.ProductBuyActivity
import prilatia.net.optixapp.fragment.TaxSummaryItemFragment
import prilatia.net.optixapp.type.TaxMode
import prilatia.net.optixapp.utilities.AppUtil

/**
 * The plan and allowance are used twice: to add header rows when onboarding, and again at bind
 * time to pick the row title and the screen opened on tap.
 */
class PaymentConfirmationAdapter(
    val activity: Activity,
    val plan: MemberPlan?,
    val allowance: ProductItem?,
    val invoices: List<UserSignupDraftQuery.Invoice>,
    val onboarding: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater
    /**
     * Filled only in `init` and never changed afterwards, so positions and `getItemCount` stay
     * stable for the adapter's lifetime.
     */
    private val items = ArrayList<Item>()

    init {

        // Plan rows appear only during onboarding; if both plan and allowance are non-null, two
        // `CELL_PLAN` rows are added, and both are later titled "Selected plan".
        if (onboarding) {
            plan?.let {
                items.add(PlanItem(it.name))
            }
            allowance?.let {
                items.add(PlanItem(it.name))
            }
        }
        invoices.forEach {
            // Gives each invoice its own header: "Due today" when the due timestamp falls on
            // today, otherwise "Due " followed by the formatted date.
            val sectiontitle = if (AppUtil.isToday(activity, it.invoice_due_timestamp)) {
                "Due today"
            } else {
                "Due ${AppUtil.dateStringDDDDMMMMDD(activity, it.invoice_due_timestamp)}"
            }
            items.add(SectionItem(sectiontitle))
            it.items.forEach {
                items.add(InvoiceItem(it.name, it.description, it.price.toFloat()))
            }

            // Null entries are dropped, and a null `tax_summary` leaves this list empty, which
            // sends binding to the venue-tax-mode branch.
            val taxSummary = mutableListOf<TaxSummaryItemFragment>()
            it.tax_summary?.filterNotNull()?.forEach {
                taxSummary.add(it.taxSummaryItemFragment)
            }
            // One totals row closes each invoice's group; amounts are converted to Float here,
            // before any currency formatting.
            items.add(TotalItem(it.subtotal.toFloat(), taxSummary, it.total.toFloat()))
        }

        // Assigned after the item list is built but inside `init`, so it is ready before
        // RecyclerView asks for any view holder.
        inflater = LayoutInflater.from(activity)
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.type
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any `viewType` other than `SECTION`, `CELL_INVOICE` or `CELL_PLAN`, including
        // `CELL_TOTAL`, falls through to the footer layout.
        lateinit var holder: RecyclerView.ViewHolder
        if (viewType == PaymentInvoiceAdapterItemType.SECTION.type) {
            val view = inflater.inflate(R.layout.list_section_w_bold_title_line, parent, false)
            holder = SectionViewHolder(view)
        } else if (viewType == PaymentInvoiceAdapterItemType.CELL_INVOICE.type) {
            val view =
                inflater.inflate(R.layout.list_item_w_title_subtitle_amount, parent, false)
            holder = InvoiceViewHolder(view)
        } else if (viewType == PaymentInvoiceAdapterItemType.CELL_PLAN.type) {
            val view =
                inflater.inflate(R.layout.list_item_plan_detail, parent, false)
            holder = PlanViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.invoice_footer_layout2, parent, false)
            holder = TotalViewHolder(view)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Falls back to "$" while no venue is loaded.
        val currencySymbol = APIVenueService.venue?.currencySymbol ?: "$"
        when (items[position].type) {
            PaymentInvoiceAdapterItemType.SECTION -> {
                val h = holder as SectionViewHolder
                val item = items[position] as SectionItem
                h.titleTextView.text = item.title
                h.itemView.isClickable = false
            }
            PaymentInvoiceAdapterItemType.CELL_INVOICE -> {
                val h = holder as InvoiceViewHolder
                val item = items[position] as InvoiceItem
                h.titleTextView.text = item.name
                // Both branches set visibility because holders are recycled; without the `GONE`
                // branch, a reused row could keep a previous subtitle.
                if (item.description.isNotEmpty()) {
                    h.subtitleTextView.visibility = View.VISIBLE
                    h.subtitleTextView.text = item.description
                } else {
                    h.subtitleTextView.visibility = View.GONE
                }
                h.amountTextView.text = AppUtil.formatCurrencyTwoDecimal(currencySymbol, item.price)
                h.sectionBottomBorder.visibility = View.VISIBLE

            }
            PaymentInvoiceAdapterItemType.CELL_TOTAL -> {
                val h = holder as TotalViewHolder
                val item = items[position] as TotalItem
                h.subtotalTextView.text =
                    AppUtil.formatCurrencyTwoDecimal(currencySymbol, item.subtotal)
                // Rows are made visible again on every bind, since an earlier bind on this holder
                // may have hidden them in the `TaxMode.NONE` branch.
                h.subtotalRow.visibility = View.VISIBLE
                h.taxRow.visibility = View.VISIBLE

                var totalTaxAmount = 0.0

                // With exactly one tax summary, the title names the rate and the taxed amount. For
                // example, an inclusive entry gives "Includes tax (rate% on amount)", where `%%`
                // prints a literal percent sign. The shown tax is that entry's `total_tax`, or 0
                // if it is null.
                if (item.taxSummary.size == 1) {
                    val ts = item.taxSummary[0]
                    val tax_rate = AppUtil.removeAllTrailingZeros(ts.tax_rate?.toString() ?: "0")
                    val total_amount =
                        AppUtil.formatCurrency(currencySymbol, ts.total_amount?.toFloat() ?: 0F)
                    if (ts.tax_mode == TaxMode.INCLUSIVE) {
                        h.taxTitleTextView.text =
                            String.format("Includes tax (%s%% on %s)", tax_rate, total_amount)
                    } else {
                        h.taxTitleTextView.text =
                            String.format("Tax (%s%% on %s)", tax_rate, total_amount)
                    }
                    totalTaxAmount = ts.total_tax?.toDouble() ?: 0.0
                } else if (item.taxSummary.isEmpty() && APIVenueService.venue != null) {
                    if (APIVenueService.venue!!.membership.taxMode == TaxMode.INCLUSIVE) {
                        h.taxTitleTextView.text = "Includes tax"
                    } else if (APIVenueService.venue!!.membership.taxMode != TaxMode.NONE) {
                        h.taxTitleTextView.text = "Tax"
                    } else {
                        h.subtotalRow.visibility = View.GONE
                        h.taxRow.visibility = View.GONE
                    }

                } else {
                    // With several summaries, the title carries no rate and the amounts are added
                    // up, null counting as 0. For example, 1.20 + 0.80 shows as 2.00.
                    h.taxTitleTextView.text = "Tax"
                    totalTaxAmount = 0.0
                    item.taxSummary.forEach {
                        totalTaxAmount = totalTaxAmount + (it.total_tax?.toDouble() ?: 0.0)
                    }
                }
                // Written even when the tax row is hidden, so the holder never keeps a stale
                // amount.
                h.taxTextView.text =
                    AppUtil.formatCurrencyTwoDecimal(currencySymbol, totalTaxAmount.toFloat())
                h.totalTextView.text =
                    AppUtil.formatCurrencyTwoDecimal(currencySymbol, item.total)
            }
            PaymentInvoiceAdapterItemType.CELL_PLAN -> {
                val h = holder as PlanViewHolder
                val item = items[position] as PlanItem
                // The title depends on which constructor argument is non-null, not on the row's
                // own text; the plan is checked first.
                if (plan != null) {
                    h.titleTextView.text = "Selected plan"
                } else if (allowance != null) {
                    h.titleTextView.text = "Selected pass"
                }
                h.subTitleTextView.text = item.title
                // The listener is replaced on every bind, so a recycled row never opens the
                // previous row's target.
                h.detailTextView.setOnClickListener {
                    if (plan != null) {
                        val intent = PlanDetailActivity.getStartingIntent(
                            activity.baseContext,
                            plan,
                            false,
                            false,
                            ""
                        )
                        // The result comes back to the hosting activity's `onActivityResult` under
                        // this request code; the pass screen below is started without a result.
                        activity.startActivityForResult(intent, 5761)
                    } else if (allowance != null) {
                        val intent =
                            ProductBuyActivity.getStartingIntent(activity, allowance, "", null, false, true)
                        activity.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Each holder looks up its child views once, when created, so binding only sets values.
     */
    private class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }

    private class PlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val subTitleTextView: TextView = itemView.findViewById(R.id.subTitleTextView)
        val detailTextView: TextView = itemView.findViewById(R.id.detailTextView)
    }

    private class InvoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val subtitleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
        val amountTextView: TextView = itemView.findViewById(R.id.amountTextView)
        val sectionBottomBorder: View = itemView.findViewById(R.id.sectionBottomBorder)
    }

    private class TotalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val subtotalTextView: TextView = itemView.findViewById(R.id.subtotalTextView)
        val subtotalRow: TableRow = itemView.findViewById(R.id.subtotalRow)
        val taxTitleTextView: TextView = itemView.findViewById(R.id.taxTitleTextView)
        val taxRow: TableRow = itemView.findViewById(R.id.taxRow)
        val taxTextView: TextView = itemView.findViewById(R.id.taxTextView)
        val totalTextView: TextView = itemView.findViewById(R.id.totalTextView)
    }

    /**
     * These codes are the RecyclerView view types; they must stay distinct for
     * `onCreateViewHolder` to pick the right layout.
     */
    enum class PaymentInvoiceAdapterItemType(val type: Int) {
        SECTION(1),
        CELL_INVOICE(2),
        CELL_TOTAL(3),
        CELL_PLAN(4),
    }

    // Base class for the entries shown by this adapter.
    open class Item(val type: PaymentInvoiceAdapterItemType)

    /**
     * Used for both plan rows and pass rows; only the title text tells them apart.
     */
    class PlanItem(
        val title: String
    ) : Item(PaymentInvoiceAdapterItemType.CELL_PLAN)

    class SectionItem(
        val title: String
    ) : Item(PaymentInvoiceAdapterItemType.SECTION)

    /**
     * An empty `description` hides the subtitle when the row is bound.
     */
    class InvoiceItem(
        val name: String,
        val description: String,
        val price: Float
    ) : Item(PaymentInvoiceAdapterItemType.CELL_INVOICE)


    /**
     * `taxSummary` may be empty; its size decides which tax wording the footer shows.
     */
    class TotalItem(
        val subtotal: Float,
        val taxSummary: List<TaxSummaryItemFragment>,
        val total: Float
    ) : Item(PaymentInvoiceAdapterItemType.CELL_TOTAL)
}
