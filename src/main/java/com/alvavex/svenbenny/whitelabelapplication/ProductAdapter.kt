/*
 * Merges incoming products in place: addItems finds the entry for the same product, moves its
 * download state and listeners onto the new object with keepStateOf, and puts the new object at
 * the old index. Reads never see the live list. The search Filter only stores a query and signals
 * observers; the matching happens when getProducts is called. Because every notification goes
 * through MainThreadObservable, observers registered here always run on the main thread.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.os.Handler
import android.os.Looper
import android.widget.Filter
import android.widget.Filterable
import java.io.File
import java.util.SortedSet
import java.util.TreeSet

/**
 * The catalogue of issues and subscriptions. The manager's worker thread and EventBus threads
 * change it under [lock]; readers get copies, and observers hear of changes on the main thread.
 * The search filter narrows what [getProducts] returns.
 */
class ProductAdapter : Iterable<ProductInfo>, Filterable {

    /**
     * Guards productList; any code that touches productList directly must hold this lock too, as
     * every method here does.
     */
    val lock = Any()
    val productList: MutableList<ProductInfo> = ArrayList()
    val observable = MainThreadObservable()
    /**
     * Written by publishResults on the main thread and read by getProducts on any thread, so it is
     * volatile instead of locked.
     */
    @Volatile
    private var query: String? = null
    /**
     * Created on the first getFilter call and reused after that.
     */
    private var searchFilter: Filter? = null

    /**
     * Iterates over a copy, so changes made by other threads during a loop do not throw.
     */
    override fun iterator(): Iterator<ProductInfo> = getItems().iterator()

    fun getItems(): Collection<ProductInfo> = synchronized(lock) { ArrayList(productList) }

    /** The products the lists show, sorted: all of them, or those matching the last search. */
    fun getProducts(): SortedSet<ProductInfo> {
        // Read once before locking, so a single call filters with a single query even if a new
        // search lands in the meantime.
        val q = query
        synchronized(lock) {
            // Matches title or description without regard to case, so "sport" keeps "Sports
            // Weekly"; a null or empty query keeps everything. ProductInfoComparator sets the
            // order and decides which entries count as duplicates.
            return productList.filterTo(TreeSet(ProductInfoComparator())) {
                q.isNullOrEmpty() || it.title?.contains(q, true) == true || it.description?.contains(q, true) == true
            }
        }
    }

    fun addItem(item: ProductInfo) = addItems(listOf(item))

    /** An item replaces the entry for the same product, taking over its download state. */
    fun addItems(items: Collection<ProductInfo>) {
        // The whole batch runs under one lock, so readers see all of it or none of it.
        synchronized(lock) {
            for (item in items) {
                // An index of -1 means no entry is the same product.
                val index = productList.indexOfFirst { same(it, item) }
                if (index < 0) {
                    productList.add(item)
                } else {
                    // Copies the old entry's download state and listeners before the swap, and the
                    // new entry takes the old index, so the list order holds.
                    item.keepStateOf(productList[index])
                    productList[index] = item
                }
            }
        }
    }

    fun removeItem(item: ProductInfo) {
        // Removes every entry that is the same product, not just the first.
        synchronized(lock) { productList.removeAll { same(it, item) } }
    }

    /**
     * Ignores the path, so for id -1 it returns whichever disk issue comes first.
     */
    fun findProduct(id: Long, productType: Int): ProductInfo? =
            synchronized(lock) { productList.firstOrNull { it.id == id && it.productType == productType } }

    fun findProductByPath(path: String): ProductInfo? {
        // Comparing absolute paths lets a relative and an absolute form of one path match; entries
        // without a downloadPath never match.
        val absolute = File(path).absolutePath
        return synchronized(lock) { productList.firstOrNull { it.downloadPath?.let { p -> File(p).absolutePath } == absolute } }
    }

    fun notifyItemsChanged() = observable.notifyChanged()

    fun registerObserver(observer: DataSetObserver) = observable.registerObserver(observer)

    fun unregisterObserver(observer: DataSetObserver) = observable.unregisterObserver(observer)

    override fun getFilter(): Filter = searchFilter ?: object : Filter() {
        // Runs on the Filter's worker thread and only passes the text along; the matching itself
        // happens later in getProducts.
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply { values = constraint?.toString() }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // A null constraint clears the search; observers are then notified so they can read
            // getProducts again.
            query = results.values as String?
            notifyItemsChanged()
        }
    }.also { searchFilter = it }

    /** Issues from disk without a numeric name all have id -1; their path tells them apart. */
    private fun same(a: ProductInfo, b: ProductInfo) = a.id == b.id && a.productType == b.productType &&
            (a.id != -1L || a.downloadPath == b.downloadPath)

    /** Notifies on the main thread, whichever thread reports the change. */
    class MainThreadObservable : DataSetObservable() {
        // Bound to the main looper, so posted notifications run on the main thread.
        private val main = Handler(Looper.getMainLooper())

        override fun notifyChanged() {
            // On the main thread it notifies at once; from any other thread it posts, so observers
            // run later, after the caller has moved on.
            if (Looper.myLooper() == Looper.getMainLooper()) super.notifyChanged() else main.post { super.notifyChanged() }
        }
    }
}
