package androidx.viewpager2.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Stand-in for AndroidX's ViewPager2: shows the adapter's current page (the first) by creating its
 * fragment, attaching it to the activity and putting the fragment's view inside itself; a change of
 * the adapter's items shows the current page again when its item changed.
 */
public class ViewPager2 extends FrameLayout {
    private FragmentStateAdapter adapter;
    private Fragment page;
    private long pageId;

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserInputEnabled(boolean enabled) {
    }

    public void setOffscreenPageLimit(int limit) {
    }

    public void setAdapter(FragmentStateAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.setObserver(null);
        }
        this.adapter = adapter;
        adapter.setObserver(() -> show(false));
        show(true);
    }

    private void show(boolean anew) {
        boolean any = adapter.getItemCount() > 0;
        if (!anew && page != null && any && adapter.getItemId(0) == pageId) {
            return;
        }
        if (page != null) {
            page.onDestroyView();
            page.onDestroy();
            page = null;
        }
        removeAllViews();
        if (any) {
            pageId = adapter.getItemId(0);
            page = adapter.createFragment(0);
            page.attach((Activity) getContext());
            addView(page.onCreateView(LayoutInflater.from(getContext()), this, null));
        }
    }
}
