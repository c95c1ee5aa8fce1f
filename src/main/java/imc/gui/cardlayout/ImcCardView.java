/*
 * Base for cards placed in an ImcCardManager. On attach it records its parent as the event target
 * when the parent implements EventDataInterfase. selectDate sends a date to that target, which
 * calls dateSelected back on each card. Subclasses supply the date, update, title and attach or
 * detach hooks.
 */
package imc.gui.cardlayout;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import imc.gui.graphs.EventDataInterfase;

import org.joda.time.DateTime;

public abstract class ImcCardView extends RelativeLayout {
    private EventDataInterfase mImcCardManager;
    
    public ImcCardView(Context context) {
        super(context);
    }

    public ImcCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImcCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Does nothing when the card has no manager parent, for example before attach.
     */
    protected void selectDate(DateTime dateTime) {
        if (getImcCardManager() != null) {
            getImcCardManager().notifyDateSelectedCards(this, dateTime);
        }
    }

    /**
     * Routes a broadcast to the right hook. A null sender goes to dateSelectedAll, another card as
     * sender goes to dateSelected, and the card that sent the date gets nothing.
     */
    public final void dateSelected(ImcCardView sender, DateTime dateTime) {
        if (sender == null) {
            dateSelectedAll(dateTime);
        } else {
            if (this != sender) {
                dateSelected(dateTime);
            }
        }
    }

    public abstract void dateSelectedAll(DateTime dateTime);
    public abstract void dateSelected(DateTime dateTime);
    public abstract void update();
    public abstract String getTitle();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only the direct parent counts. The field is reset first so that a card reattached under
        // a different parent does not keep the old one.
        ViewParent parent = getParent();
        mImcCardManager = null;
        if (parent instanceof EventDataInterfase) {
            mImcCardManager = (EventDataInterfase) parent;
        }
        // The hook runs after the manager is resolved, so subclasses can already use
        // getImcCardManager.
        attachedToWindow();
    }
    abstract protected void attachedToWindow();

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before the hook, so detachedFromWindow sees no manager.
        mImcCardManager = null;
        detachedFromWindow();
        super.onDetachedFromWindow();
    }
    abstract protected void detachedFromWindow();

    protected EventDataInterfase getImcCardManager() {
        return mImcCardManager;
    }

    /**
     * Returns null when no Activity is found or it does not implement the interface.
     */
    protected TagCardActivityInterface getTagCardActivityInterface() {
        Activity activity = getActivity();
        if (activity instanceof TagCardActivityInterface) {
            return (TagCardActivityInterface)activity;
        }
        return null;
    }

    /**
     * Views can hold a wrapped context, so this unwraps ContextWrapper layers until it reaches an
     * Activity, and returns null when the chain ends first.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
