/*
 * Estimates how far a scrollable view is scrolled, in pixels. When sliding up it measures the
 * distance from the top; otherwise it measures the distance still left below. A ScrollView is
 * measured directly from its first child. ListView and RecyclerView results are estimates that
 * assume every row is as tall as one visible row. Null views, other view types, empty lists and
 * lists without an adapter all give 0.
 */
package imc.slidinguppanel.panelcomponent;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollableViewHelper {
    public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
        if (scrollableView == null) return 0;

        if (scrollableView instanceof ScrollView) {
            if (isSlidingUp) {
                return scrollableView.getScrollY();
            } else {
                ScrollView s = (ScrollView) scrollableView;
                View child = s.getChildAt(0);
                // Distance from the visible bottom to the content bottom; for example a child
                // bottom of 2000, a height of 800 and scrollY of 1000 give 200.
                return child.getBottom() - (s.getHeight() + s.getScrollY());
            }
        }
        else if (scrollableView instanceof ListView) {
            ListView lv = (ListView)scrollableView;
            if (lv.getChildCount() > 0) {
                int firstVisiblePosition = lv.getFirstVisiblePosition();
                int lastVisiblePosition = lv.getLastVisiblePosition();
                ListAdapter la = lv.getAdapter();
                if (la == null) return 0;
                if (isSlidingUp) {
                    View firstVisibleChild = lv.getChildAt(0);
                    // For example a first visible position of 5, a row height of 100 and a top of
                    // -30 give 5*100 + 30 = 530.
                    return (firstVisiblePosition * firstVisibleChild.getHeight() - firstVisibleChild.getTop());
                } else {
                    View lastVisibleChild = lv.getChildAt(lv.getChildCount() - 1);
                    // Rows not yet shown times the row height, plus the overhang of the last
                    // child; for example 20 items, last visible position 14, height 100, child
                    // bottom 950 and list bottom 900 give 5*100 + 950 - 900 = 550.
                    return (la.getCount() - lastVisiblePosition - 1) * lastVisibleChild.getHeight() + lastVisibleChild.getBottom() - lv.getBottom();
                }
            }
        }
        else if (scrollableView instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView)scrollableView;
            if (rv.getChildCount() > 0) {
                RecyclerView.LayoutManager mlm = rv.getLayoutManager();
                RecyclerView.Adapter ra = rv.getAdapter();
                if (ra == null) return 0;
                if (isSlidingUp) {
                    View firstVisibleChild = rv.getChildAt(0);
                    int firstVisiblePosition = rv.getChildLayoutPosition(firstVisibleChild);
                    // Decorated sizes include item-decoration insets, so these numbers follow the
                    // same pattern as the ListView case.
                    return (firstVisiblePosition * mlm.getDecoratedMeasuredHeight(firstVisibleChild) - mlm.getDecoratedTop(firstVisibleChild));
                } else {
                    View lastVisibleChild = rv.getChildAt(rv.getChildCount() - 1);
                    int lastVisiblePosition = rv.getChildLayoutPosition(lastVisibleChild);
                    return (ra.getItemCount() - lastVisiblePosition - 1) * mlm.getDecoratedMeasuredHeight(lastVisibleChild) + mlm.getDecoratedBottom(lastVisibleChild) - rv.getBottom();
                }
            }
        }
        // Also reached for a ListView or RecyclerView with no children.
        return 0;
    }
}
