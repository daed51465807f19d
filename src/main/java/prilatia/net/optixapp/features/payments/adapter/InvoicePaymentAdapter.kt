/*
 * RecyclerView adapter showing an invoice's payment options as a single-choice list, with one
 * trailing row for adding a payment method. constructTable replaces the options and restores or
 * picks a selection. Tapping an option stores it in selectedPaymentMethod, redraws every row so
 * only it is checked, then tells the listener. The trailing row only forwards its tap. The owning
 * screen reads the current choice through selectedPaymentMethod, which only the adapter can set.
 */
package prilatia.net.optixapp.features.payments.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.fragment.InvoicePaymentOptionFragment

/**
 * Lists an invoice's payment options as a single-choice list, followed by an "Add payment method"
 * row. The option the server marks as default starts selected.
 */
class InvoicePaymentAdapter(
    context: Context,
    private val listener: InvoicePaymentAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface InvoicePaymentAdapterListener {
        fun onPaymentOptionTapped(option: InvoicePaymentOptionFragment)
        fun onAddPaymentMethodTapped()
    }

    private val inflater = LayoutInflater.from(context)
    private var options: List<InvoicePaymentOptionFragment> = emptyList()

    /**
     * Null when no option was kept from before and none is marked default.
     */
    var selectedPaymentMethod: InvoicePaymentOptionFragment? = null
        private set

    /**
     * Example: with A (default) and B, picking B and rebuilding with A and B keeps B. Rebuilding
     * with only A falls back to A. Rebuilding with only a non-default C leaves nothing selected.
     * Matching uses ==.
     */
    fun constructTable(options: List<InvoiceFragment.Payment_option>) {
        this.options = options.map { it.invoicePaymentOptionFragment }
        // A rebuilt table keeps the previous choice when it is still offered.
        selectedPaymentMethod = this.options.firstOrNull { it == selectedPaymentMethod }
            ?: this.options.firstOrNull { it.is_default }
        // A full redraw is needed because both the row count and every checked state may change.
        notifyDataSetChanged()
    }

    /**
     * The extra row is the add-payment-method row, so the count is 1 even with no options.
     */
    override fun getItemCount(): Int = options.size + 1

    /**
     * Positions below options.size are options; the last position is the add row.
     */
    override fun getItemViewType(position: Int): Int =
        if (position < options.size) VIEW_TYPE_OPTION else VIEW_TYPE_ADD_PAYMENT_METHOD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == VIEW_TYPE_OPTION) {
            OptionViewHolder(inflater.inflate(R.layout.list_item_invoice_payment_option, parent, false))
        } else {
            AddPaymentMethodViewHolder(inflater.inflate(R.layout.list_item_invoice_add_payment_method, parent, false))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is OptionViewHolder) {
            val option = options[position]
            holder.titleTextView.text = option.name
            // Checked state comes from the single selection, compared with ==; two equal options
            // would both show checked.
            holder.selectedRadioButton.isChecked = option == selectedPaymentMethod
            holder.itemView.setOnClickListener {
                selectedPaymentMethod = option
                // The full redraw unchecks the previously selected row before the listener is
                // told.
                notifyDataSetChanged()
                listener.onPaymentOptionTapped(option)
            }
        } else {
            holder.itemView.setOnClickListener { listener.onAddPaymentMethodTapped() }
        }
    }

    private class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val selectedRadioButton: RadioButton = itemView.findViewById(R.id.selectedRadioButton)
    }

    private class AddPaymentMethodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * These values only tell the two row kinds apart.
         */
        private const val VIEW_TYPE_OPTION = 1
        private const val VIEW_TYPE_ADD_PAYMENT_METHOD = 2
    }
}
