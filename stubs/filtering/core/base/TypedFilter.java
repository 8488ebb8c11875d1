/*
 * Stand-in for filtering.core.base.TypedFilter, which no registry serves (the code also names it
 * b.a.a.a): an android.widget.Filter whose constraint is a value of type T instead of text.
 * filter(value) runs a(value) on the filter's worker thread and hands the results to
 * a(value, results) on the calling thread, as Filter does with its two steps.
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
        return a(constraint);
    }

    @Override
    protected final void publishResults(CharSequence text, FilterResults results) {
        a(constraint, results);
    }

    protected abstract FilterResults a(T constraint);

    protected abstract void a(T constraint, FilterResults results);
}
