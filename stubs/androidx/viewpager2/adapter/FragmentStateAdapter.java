/*
 * Item changes run a single Runnable observer, removals included, and the constructor ignores both
 * of its arguments.
 */
package androidx.viewpager2.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

/** Stand-in for AndroidX's fragment pager adapter: tells its pager when the items change. */
public abstract class FragmentStateAdapter {
    private Runnable observer;

    public FragmentStateAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
    }

    public abstract Fragment createFragment(int position);

    public abstract int getItemCount();

    public long getItemId(int position) {
        return position;
    }

    public boolean containsItem(long itemId) {
        return itemId >= 0 && itemId < getItemCount();
    }

    public void setObserver(Runnable observer) {
        this.observer = observer;
    }

    public final void notifyDataSetChanged() {
        if (observer != null) {
            observer.run();
        }
    }

    public final void notifyItemRemoved(int position) {
        notifyDataSetChanged();
    }
}
