/*
 * Stand-in for filtering.core.base.TypedFilter, which no registry serves: an android.widget.Filter
 * whose constraint is a value of type T instead of text. filter(value) runs
 * performTypedFiltering(value) on the filter's worker thread and hands the results to
 * publishTypedResults(value, results) on the calling thread, as Filter does with its two steps.
 */
package filtering.core.base;

import android.widget.Filter;

public abstract class TypedFilter<T> extends Filter {

    private volatile T constraint;

    public final void filter(T constraint) {
        this.constraint = constraint;
        filter(constraint == null ? null : String.valueOf(constraint));
    }

    @Override
    protected final FilterResults performFiltering(CharSequence text) {
        return performTypedFiltering(constraint);
    }

    @Override
    protected final void publishResults(CharSequence text, FilterResults results) {
        publishTypedResults(constraint, results);
    }

    protected abstract FilterResults performTypedFiltering(T constraint);

    protected abstract void publishTypedResults(T constraint, FilterResults results);
}
