/*
 * Inflates the tab card layout, links its TabLayout to the ImcTabManager pager, and sizes and
 * slides an indicator view so it tracks the current page. Tab strip visibility follows
 * mIsTabsEnabled, which enableTabs can set before or after the view exists. updateLayouts and
 * notifyDateSelectedCards forward to the pager, so they need onCreateView to have run first.
 */
package imc.gui.tablayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import imc.gui.R;

import org.joda.time.DateTime;

public class ImcTabFragment extends Fragment {

    protected static final int IMC_TAB_FRAGMENT_DEFAULT_LAYOUT = R.layout.imc_tab_card_layout;
    private ImcTabManager mImcCardManager;
    private RelativeLayout mCardTabStrip;
    private TabLayout mTabs;
    private boolean mIsTabsEnabled = true;
    private View mIndicator;
    /**
     * Pixel width of one tab; zero until the posted runnable runs, so scrolling before then keeps
     * the indicator at left margin 0.
     */
    private int indicatorWidth;

    public ImcTabFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        LinearLayout layout = (LinearLayout) inflater.inflate(IMC_TAB_FRAGMENT_DEFAULT_LAYOUT, container, false);

        mImcCardManager = (ImcTabManager) layout.findViewById(R.id.imc_card_manager_layout);
        mCardTabStrip = (RelativeLayout) layout.findViewById(R.id.card_tab_strip);
        mTabs = (TabLayout) layout.findViewById(R.id.customTabStrip);
        mIndicator = (View) layout.findViewById(R.id.indicator);

        mTabs.setupWithViewPager(mImcCardManager);


        // Posted so it runs after layout, when the strip has a real width; for example 900 px
        // across 3 tabs gives a 300 px indicator. The tab count must be nonzero by then.
        mTabs.post(new Runnable() {
            @Override
            public void run() {
                indicatorWidth = mTabs.getWidth() / mTabs.getTabCount();
                // Cast requires the indicator's parent in the layout to be a FrameLayout.
                FrameLayout.LayoutParams indicatorParams = (FrameLayout.LayoutParams) mIndicator.getLayoutParams();
                indicatorParams.width = indicatorWidth;
                mIndicator.setLayoutParams(indicatorParams);
            }
        });

        // INVISIBLE, not GONE, so the strip keeps its space in the layout.
        if (mIsTabsEnabled)
            mCardTabStrip.setVisibility(View.VISIBLE);
        else
            mCardTabStrip.setVisibility(View.INVISIBLE);

        mImcCardManager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                FrameLayout.LayoutParams indicatorParams = (FrameLayout.LayoutParams) mIndicator.getLayoutParams();
                // Position 1 with offset 0.5 and a 300 px tab width gives a left margin of 450,
                // halfway between the second and third tabs.
                indicatorParams.leftMargin = (int) (indicatorWidth * (position + positionOffset));
                mIndicator.setLayoutParams(indicatorParams);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return layout;
    }

    public void enableTabs(boolean enable) {
        mIsTabsEnabled = enable;
        // Before onCreateView only the flag is stored; it is applied when the view is created.
        if (mCardTabStrip != null) {
            if (mIsTabsEnabled)
                mCardTabStrip.setVisibility(View.VISIBLE);
            else
                mCardTabStrip.setVisibility(View.INVISIBLE);
        }
    }


    public void updateLayouts(boolean scrollToFirst) {
        // Selecting tab 0 lets the linked TabLayout move the pager back to the first page before
        // the cards refresh.
        if (mTabs.getTabCount() > 0 && scrollToFirst) {
            TabLayout.Tab tab = mTabs.getTabAt(0);
            tab.select();
        }

        mImcCardManager.updateLayouts();
    }

    public void notifyDateSelectedCards(DateTime selectedDate) {
        //notify other cards to update cards linked by date...
        mImcCardManager.notifyDateSelectedCards(selectedDate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
