/*
 * A LinearLayout that keeps track of its direct ImcCardView children as they are added or removed.
 * It fans date selections out to them. A selection that started from a card is also forwarded to
 * the hosting context when that context implements ImcManagerSelectedInterface, a link held only
 * while the manager is attached.
 */
package imc.gui.cardlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import imc.gui.graphs.EventDataInterfase;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class ImcCardManager extends LinearLayout implements EventDataInterfase {
    /**
     * Lists the card children in the order they were added, kept in sync by onViewAdded and
     * onViewRemoved; other children are ignored.
     */
    private ArrayList<ImcCardView> mImcCardLayouts = new ArrayList<>();
    private ImcManagerSelectedInterface mTagCardActivityInterface;

    public ImcCardManager(Context context) {
        super(context);
    }

    public ImcCardManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImcCardManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onViewAdded(View child) {
        if (child instanceof ImcCardView) {
            mImcCardLayouts.add((ImcCardView) child);
        }

        super.onViewAdded(child);
    }

    @Override
    public void onViewRemoved(View child) {
        if (child instanceof ImcCardView) {
            mImcCardLayouts.remove(child);
        }

        super.onViewRemoved(child);
    }

    public int imcCardViewCount() {
        return mImcCardLayouts.size();
    }

    /**
     * Follows ArrayList bounds, so an index outside 0 to count-1 throws.
     */
    public ImcCardView getImcCardView(int index) {
        return mImcCardLayouts.get(index);
    }

    protected void updateLayouts() {
        for (int index = 0; index < imcCardViewCount(); index++) {
            getImcCardView(index).update();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Only the direct context is checked and it is not unwrapped, so a wrapped Activity is not
        // found.
        if (getContext()  instanceof ImcManagerSelectedInterface) {
            mTagCardActivityInterface = (ImcManagerSelectedInterface) getContext();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared so that a detached manager no longer calls out to the host.
        mTagCardActivityInterface = null;
        super.onDetachedFromWindow();
    }

    /**
     * Each card skips itself when it is the sender, while every other card gets dateSelected.
     * After that the host is told, if one is attached.
     */
    @Override
    public void notifyDateSelectedCards(ImcCardView sender, DateTime dateTime) {

        for (int index = 0; index < imcCardViewCount(); index++) {
            getImcCardView(index).dateSelected(sender, dateTime);
        }

        if (mTagCardActivityInterface != null) {
            mTagCardActivityInterface.imcManagerDateSelected(dateTime);
        }
    }

    /**
     * The null sender makes every card run dateSelectedAll. The host is not notified on this path.
     */
    public final void notifyDateSelectedCards(DateTime dateTime) {
        for (int index = 0; index < imcCardViewCount(); index++) {
            getImcCardView(index).dateSelected(null, dateTime);
        }
    }
}
