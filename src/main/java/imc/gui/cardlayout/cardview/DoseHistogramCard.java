/*
 * Shows dose data as a month histogram and mirrors the screen's selected day. attachedToWindow
 * builds a renderer over the card's data interface and the histogram view, then calls update().
 * update() clears the selection, reloads the renderer and toggles the no-data text. Clicks on the
 * histogram mark a day here and pass it on through selectDate.
 */
package imc.gui.cardlayout.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import imc.gui.R;
import imc.gui.cardlayout.ImcCardView;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.graphs.histogram_activity.HistogramRendererDemo;
import imc.gui.graphs.histogram_activity.HistogramView;
import imc.gui.util.MedicationUnitHelper;

import org.joda.time.DateTime;

/**
 * View for Dose Histogram Card
 */
public class DoseHistogramCard extends ImcCardView {

    private TextView mNoDataIndicator;
    public HistogramView mCanvasHistogram;
    private HistogramRendererDemo mHistogramRenderer;

    public DoseHistogramCard(Context context) {
        super(context);
    }

    public DoseHistogramCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoseHistogramCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void attachedToWindow() {
        mNoDataIndicator = (TextView) findViewById(R.id.no_data_indicator);
        MedicationUnitHelper.replaceMedicationUnit(mNoDataIndicator);
        mCanvasHistogram = (HistogramView) findViewById(R.id.canvas_histogram);
        if (mCanvasHistogram != null) {
            // The renderer is created, and update() runs, only when the histogram view is found.
            mHistogramRenderer = new HistogramRendererDemo(getTagCardActivityInterface(), mCanvasHistogram);
            mHistogramRenderer.disableZoom();
            mCanvasHistogram.initHistogramCanvas(mHistogramRenderer, -1);
            mCanvasHistogram.setClickCallback(new HistogramView.HistogramCanvasCallback() {
                @Override
                public void dayClickedNotifier(DateTime dt) {
                    // A click marks the day here and also passes it on through selectDate.
                    updateSelectedDate(dt);
                    selectDate(dt);
                }
            });
            mCanvasHistogram.setViewType(HistogramView.DisplayType.MOMTH);
            update();
        }
    }

    @Override
    protected void detachedFromWindow() {
        if (mHistogramRenderer != null){
            // The data interface is unbound before the renderer is dropped; later update() calls
            // then take the else branch and show the no-data text.
            mHistogramRenderer.setEventDataInterfase(null);
        }
        mHistogramRenderer = null;
    }


    @Override
    public void dateSelected(DateTime dt) {
        updateSelectedDate(dt);

    }

    @Override
    public void dateSelectedAll(DateTime dt) {
        // Applies the broadcast only when the histogram already has a day selected.
        if (mCanvasHistogram != null && mCanvasHistogram.isDateSelected()){
            updateSelectedDate(dt);
        }
    }

    private void updateSelectedDate(DateTime dt) {
        // Scrolls to the day only when selectedDate(dt) returns true.
        if (mCanvasHistogram != null && mCanvasHistogram.selectedDate(dt)){
            mCanvasHistogram.moveViewToChosenDate();
        }
    }

    @Override
    public void update() {
        if (mCanvasHistogram != null) {
            // Clears any selection before the data is reloaded.
            mCanvasHistogram.selectedDate(null);
        }
        if (mCanvasHistogram != null && mHistogramRenderer != null) {
            TagCardActivityInterface tagDoseData = getTagCardActivityInterface();
            // Rebinds the current data interface before init reads it.
            mHistogramRenderer.setEventDataInterfase(tagDoseData);
            mHistogramRenderer.init();
            mCanvasHistogram.setViewType(HistogramView.DisplayType.MOMTH);
            mCanvasHistogram.invalidate();
            // The no-data text shows when the renderer reports zero days of data.
            if (mHistogramRenderer.getDaysOfData() > 0) {
                mNoDataIndicator.setVisibility(View.GONE);
            } else {
                mNoDataIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            mNoDataIndicator.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public String getTitle() {
        return "Histogram";
    }
}
