/*
 * Fragment that inflates a card layout and locates the ImcCardManager inside it. The layout comes
 * from an XML attribute read in onInflate, or the default layout when none is set. onCreateView
 * inflates the layout and searches the view tree depth-first for the first manager, which
 * getImcCardManager then exposes. resetLayout detaches and reattaches the fragment to rebuild its
 * views.
 */
package imc.gui.cardlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import imc.gui.R;

public class ImcCardFragment extends Fragment {
    protected static final int IMC_CARD_FRAGMENT_DEFAULT_LAYOUT = R.layout.imc_card_medic_ecap_tag_layout;

    /**
     * Holds the layout resource that onCreateView inflates, despite its name.
     */
    private int mImcCardManagerID = IMC_CARD_FRAGMENT_DEFAULT_LAYOUT;
    private ImcCardManager mImcCardManager;

    public ImcCardFragment() {

    }

    /**
     * Resource IDs of zero or below mean none was given, so the default is used instead.
     */
    private void setDisplayLayoutId(int layoutId) {
        if (layoutId > 0) {
            mImcCardManagerID = layoutId;
        } else {
            // fall back to the default layout
            mImcCardManagerID = IMC_CARD_FRAGMENT_DEFAULT_LAYOUT;
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        // Must run before onCreateView because it sets the layout that gets inflated. The
        // TypedArray is recycled once it has been read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImcCardFragment);
        if (a != null) {
            setDisplayLayoutId(a.getResourceId(R.styleable.ImcCardFragment_imc_card_manager_layout_id, IMC_CARD_FRAGMENT_DEFAULT_LAYOUT));
            a.recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        View mainLayout = inflater.inflate(mImcCardManagerID, container, false);
        // This is null when the layout root is not a ViewGroup or holds no manager, and it is also
        // null before onCreateView runs.
        mImcCardManager = findImcCardManager(mainLayout);
        return mainLayout;
    }

    public ImcCardManager getImcCardManager() {
        return mImcCardManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private ImcCardManager findImcCardManager(View view) {
        if (view instanceof ViewGroup) {
            return findImcCardManager((ViewGroup) view);
        }

        return null;
    }

    /**
     * The search starts at the root's children, not the root itself. Children are visited in
     * order, and the loop stops once a nested search finds a manager. If child A contains manager
     * M1 and a later child is manager M2, M1 is returned.
     */
    private ImcCardManager findImcCardManager(ViewGroup root) {
        ImcCardManager mcm = null;
        for (int i = 0; i < root.getChildCount() && mcm == null; i++) {
            View v = root.getChildAt(i);
            if (v instanceof ImcCardManager) {
                try {
                    return (ImcCardManager) v;
                } catch (Fragment.InstantiationException e) {
                    // Should not happen
                }
            }

            if (v instanceof ViewGroup) {
                mcm = findImcCardManager((ViewGroup) v);
            }
        }

        return mcm;
    }
    /**
     * Detaching and reattaching in one transaction recreates the view, which reruns onCreateView
     * and the manager lookup. It is skipped when the fragment is detached or has no fragment
     * manager.
     */
    protected void resetLayout() {
        // Reloading layout
        if (!isDetached() && getFragmentManager() != null) {
            getFragmentManager().beginTransaction().detach(this).attach(this)
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
