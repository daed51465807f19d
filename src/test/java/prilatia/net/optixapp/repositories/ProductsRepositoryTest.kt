/*
 * Checks the products repository against the test backend. It covers product collections filtered
 * by type and location, and product search with member, signup and access filters. A sale is
 * priced as a draft, committed, and then listed among purchases. The error cases show
 * INSUFFICIENT_ALLOWANCE with its extra info, and the GraphQL authentication mapping when no one
 * is logged in.
 */
package prilatia.net.optixapp.repositories

import org.junit.Assert.*
import org.junit.Test
import prilatia.net.optixapp.GetProductsQuery
import prilatia.net.optixapp.testing.AppTest
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorType

class ProductsRepositoryTest : AppTest() {

    @Test
    fun collectionsPassesAndCollectionDetailListTheProductsOfTheLocation() {
        login()
        val repo = component.productsRepository()
        // UNKNOWN__ returns every collection of location 101, while PASS keeps only the pass
        // collection.
        val all = repo.getProductCollections(101, 10, 1, ProductType.UNKNOWN__).await()
        assertEquals(listOf("Passes", "Cafe and extras"), all.data.map { it.name })
        assertEquals(listOf("Coffee Card", "Locker Rental", "Printing Credits"), all.data[1].products.map { it.productFragment.name })
        assertEquals(listOf("Passes"), repo.getProductCollections(101, 10, 1, ProductType.PASS).await().data.map { it.name })
        val passes = repo.getPassesCollections(102, 10, 1).await().data.single()
        assertEquals(listOf("Day Pass", "5 Day Pass Pack"), passes.products.map { it.productFragment.name })
        val detail = repo.getProductCollectionDetail("552", 102).await()
        // The same collection at location 102 lists only Printing Credits, against three products
        // at 101.
        assertEquals("Cafe and extras" to listOf("Printing Credits"), detail.name to detail.products.map { it.productFragment.name })
    }

    @Test
    fun productsHonourTheMemberSignupAndAccessFilters() {
        login()
        val repo = component.productsRepository()
        // Local helper that reads product names and fails through !! on a null entry.
        fun names(p: GetProductsQuery.Products) = p.data.map { it!!.productFragment.name }
        assertEquals(listOf("Day Pass", "5 Day Pass Pack", "Coffee Card", "Locker Rental"), names(repo.getProducts(null, "", null, 50, 1, true).await()))
        assertEquals(listOf("Coffee Card"), names(repo.getProducts(101, "coffee", "PRODUCT", 50, 1, true).await()))
        // The trailing arguments 605 and BOOKING narrow the list to Locker Rental; false with 1
        // and CHECKIN on the next line leaves the two passes.
        assertEquals(listOf("Locker Rental"), names(repo.getProducts(null, "", null, 50, 1, true, "605", "BOOKING").await()))
        assertEquals(listOf("Day Pass", "5 Day Pass Pack"), names(repo.getProducts(null, "", null, 50, 1, false, "1", "CHECKIN").await()))
    }

    @Test
    fun saleDraftCommitAndPurchases() {
        login()
        val repo = component.productsRepository()
        val draft = repo.buyProductDraft(101, "503", "8001", null, 2).await()
        // Quantity 2 gives a subtotal of 30; 20 of allowance is applied, and the remaining 10 plus
        // 15 percent gives 11.5.
        assertEquals(listOf(30.0, 20.0, 11.5), listOf(draft.subtotal, draft.allowance_applied, draft.total))
        val sale = repo.buyProduct(101, "503", "8001", null, 2, "For the team", false).await().productSaleFragment
        assertEquals("Coffee Card" to 2, sale.product.productFragment.name to sale.quantity)
        assertEquals("For the team", table("product_sales").last()["notes"])
        val ids = repo.getPurchases(1, 50).await().data.map { it!!.productSaleFragment.product_sale_id }
        // Purchases come newest first, led by the sale just made.
        assertEquals(listOf(sale.product_sale_id, "572", "571"), ids)
        assertEquals(listOf("571"), repo.getPassPurchases(false, 1, 50).await().data.map { it!!.productSaleFragment.product_sale_id })
        // This is the same sale as above except for empty notes and true as the last argument, and
        // it is refused for allowance with the object id and type in extraErrorInfo.
        val error = errorOf { repo.buyProduct(101, "503", "8001", null, 2, "", true).await() }
        assertEquals(ErrorType.INSUFFICIENT_ALLOWANCE to "Insufficient Allowance", error.errorType to error.title)
        assertEquals("503" to "SALE", error.extraErrorInfo!!["object_id"] to error.extraErrorInfo!!["object_type"])
    }

    @Test
    fun withoutASessionTheCatalogueIsRefused() {
        val error = errorOf { component.productsRepository().getPurchases(1, 10).await() }
        assertEquals(ErrorType.GRAPH_AUTHENTICATION, error.errorType)
        assertEquals("Session Expired" to "A valid access_token header is required.", error.title to error.message)
    }
}
