/*
 * A CoordinatorLayout that, once attached to a window, finds its sliding-panel child and its
 * content views, configures the panel, and applies the requested visibility, with SHOW shown as
 * COLLAPSED and REMOVE as HIDDEN. Visibility requested before attach is kept in mPanelVisible and
 * applied at attach. After detach the view references are null, so a request is only recorded
 * until the next attach. Slide and state events from the panel pass through one inner listener to
 * an optional PanelListener. Detach restores the panel defaults, collapses it and unregisters that
 * listener.
 */
package imc.slidinguppanel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class PanelController extends CoordinatorLayout {
    /**
     * setPanelState() maps SHOW to the layout's COLLAPSED state and REMOVE to HIDDEN.
     */
    public enum PANEL_STATE { SHOW, REMOVE }

    private SlidingUpPanelLayout mLayout;
    /**
     * Created once with the controller, so the same instance is added on attach and removed on
     * detach; removal depends on it being that same object.
     */
    private PanelControllerSlideListener mPanelControllerSlideListener = new PanelControllerSlideListener();
    private RelativeLayout mMainContent;
    private LinearLayout mLowerContent;
    private PanelListener mPanelListener;
    /**
     * Defaults to SHOW, so a panel attached without any request ends up collapsed; detach does not
     * reset it, so the choice carries over to the next attach.
     */
    private PANEL_STATE mPanelVisible = PANEL_STATE.SHOW;

    public PanelController(Context context) {
        super(context);
    }

    public PanelController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface PanelListener {
        void onPanelSlide(float slideOffset);
        void onPanelStateChanged(SlidingUpPanelLayout.PanelState previousState,
                                 SlidingUpPanelLayout.PanelState newState);
        /**
         * Called once per attach that finds the panel, with the panel's state as read before the
         * stored visibility is applied.
         */
        void initPanelState(SlidingUpPanelLayout.PanelState state);
    }

    public void setPanelListener(PanelListener panelListener) {
        mPanelListener = panelListener;
    }

    /**
     * After clearing, the inner listener still receives panel events but drops them.
     */
    public void clearPanelListener() {
        mPanelListener = null;
    }

    public void setPanelState(PANEL_STATE state) {
        mPanelVisible = state;
        // While detached mLayout is null and this does nothing, so the value takes effect in
        // onAttachedToWindow.
        setPanelState(); // set the layout state immediately
    }

    /**
     * Does nothing while mLayout is null, before attach or after detach.
     */
    private void setPanelState() {
        if (mLayout != null) {
            switch (mPanelVisible) {
                case SHOW:
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    break;
                case REMOVE:
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    break;
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lookups happen here rather than in the constructors; if sliding_layout is not found,
        // mLayout stays null and every panel call below is skipped.
        mMainContent = findViewById(R.id.content_main_layout);
        mLowerContent = findViewById(R.id.content_lower_layout);
        mLayout = findViewById(R.id.sliding_layout);
        if (mLayout != null) {
            mLayout.setCoveredFadeColor(Color.TRANSPARENT);
            mLayout.setAnchorPoint(0.0f);
            mLayout.setParallaxOffset(0);
            // Registered on each attach and removed on each detach, so repeated attach cycles do
            // not stack listeners.
            mLayout.addPanelSlideListener(mPanelControllerSlideListener);
            if (mPanelListener != null) {
                // Runs before setPanelState() below, so the listener sees the state before the
                // stored visibility is applied.
                mPanelListener.initPanelState(mLayout.getPanelState());
            }
        }
        Log.i("medic_debug_panel", "-------------- onAttachedToWindow");
        // Applies the stored request; for example setPanelState(REMOVE) made before attach hides
        // the panel here.
        setPanelState();
    }

    @Override
    public void onDetachedFromWindow() {
        if (mLayout != null) {
            mLayout.setCoveredFadeColor(Color.TRANSPARENT);
            mLayout.setAnchorPoint(0.0f);
            mLayout.setParallaxOffset(0);
            // The panel is collapsed and its defaults restored before the listener is removed;
            // mPanelVisible is left unchanged, so the next attach applies it again.
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            mLayout.removePanelSlideListener(mPanelControllerSlideListener);
        }
        // References are dropped so that later setPanelState calls become no-ops until the next
        // attach.
        mMainContent = null;
        mLowerContent = null;
        mLayout = null;
        super.onDetachedFromWindow();
    }

    /**
     * Forwards both callbacks without the View argument, checking mPanelListener on every event
     * because it can be cleared at any time.
     */
    private class PanelControllerSlideListener implements SlidingUpPanelLayout.PanelSlideListener {
        @Override
        public void onPanelSlide(View view, float slideOffset) {
            if (mPanelListener != null) {
                mPanelListener.onPanelSlide(slideOffset);
            }
        }

        @Override
        public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState,
                                        SlidingUpPanelLayout.PanelState newState) {
            if (mPanelListener != null) {
                mPanelListener.onPanelStateChanged(previousState, newState);
            }
        }
    }
}
