package androidx.viewpager2.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n_2;
import androidx.lifecycle.h_2;

/** Stand-in for AndroidX's fragment pager adapter: tells its pager when the items change. */
public abstract class FragmentStateAdapter {
    private Runnable observer;

    public FragmentStateAdapter(n_2 fragmentManager, h_2 lifecycle) {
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
