/*
 * Card summarising a scanned tag. On attach it shows the tag kind, how long before the tag's
 * finalized time the last dose was taken, and the latest temperature, all read from the message
 * given to setTagData. It then installs a swipe-to-dismiss behaviour on its CoordinatorLayout
 * params and wires a TimedCancelButton whose timeout or tap fades and slides the card out. Both
 * exit paths end by removing the card from a CoordinatorLayout parent. The card must sit in a
 * CoordinatorLayout, because its layout params are cast to that type on attach.
 */
package imc.certiscan.wiget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.SwipeDismissBehavior;

import imc.certiscan.R;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.exception.ECMTimestampException;
import imc.tag.ECMMessage;
import imc.tag.MedicDoseEvent;
import imc.tag.types.TemperatureUnitType;
import imc.tag.values.MedicTemperature;

import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Years;

public class TagDataCardView extends CardView {

    CoordinatorLayout.LayoutParams mCardLayoutParams;
    private SwipeDismissBehavior<CardView> swipeDismissBehavior;
    private ECMMessage mMessage;
    /**
     * Platform short animation time in milliseconds, used for the exit animation.
     */
    private int animationDuration;
    private Handler mHandler;
    private Runnable mDissmissTimer;

    public TagDataCardView(Context context) {
        super(context);
        init();
    }

    public TagDataCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagDataCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Takes effect only if called before attach, where all of the card's text is filled in.
     */
    public void setTagData(ECMMessage message){
        mMessage = message;
    }

    private void init(){
        this.setBackgroundResource(R.drawable.tag_data_card_background);

        LayoutParams params = new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        setLayoutParams(params);
        animationDuration =  getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View rootView = inflater.inflate(R.layout.tag_data_card_view, this, false);
        // Its finished callback fires on a tap or at the end of its ten-second countdown, and both
        // lead to the exit animation.
        TimedCancelButton timedCancelWidjet = rootView.findViewById(R.id.cancel_tag_data_widjet);

        timedCancelWidjet.setFinishedListner(new TimedCancelButton.FinishedListner() {
            @Override
            public void finished() {
                animateOut();
            }
        });

        // Without a message, the layout's default texts stay unchanged.
        if(mMessage != null){

            TextView tagType = rootView.findViewById(R.id.tag_type);
            TextView lastScanned = rootView.findViewById(R.id.last_scanned_text);
            TextView temperatureLabel = rootView.findViewById(R.id.temperature_text);

            ImageView tagImg = rootView.findViewById(R.id.medic_tag_type_img);
            tagImg.setImageResource(R.drawable.medic_taken_img);

            // eCAP tag types get the eCAP image and label; medic types and any unknown type get
            // the package wording.
            switch (mMessage.getTagType()){
                case G2_ECAP_TAG_TYPE:
                case ECAP_BTLE_TAG_TYPE:
                case NFC_G2_ECAP_TAG_TYPE:
                case NFC_ECAP_BTLE_TAG_TYPE:
                    tagImg.setImageResource(R.drawable.ecap_taken_img);
                    tagType.setText("eCAP Scanned!");
                    break;
                case NFC_MEDIC_SYRINGE_TAG_TYPE:
                case NFC_MEDIC_BTLE_TAG_TYPE:
                case MEDIC_SYRINGE_TAG_TYPE:
                case NFC_G2_MEDIC_TAG_TYPE:
                case MEDIC_BTLE_TAG_TYPE:
                case G2_MEDIC_TAG_TYPE:
                    tagImg.setImageResource(R.drawable.medic_taken_img);
                    tagType.setText("Package scanned!");
                    break;
                default:
                    tagImg.setImageResource(R.drawable.medic_taken_img);
                    tagType.setText("Package scanned!");
                    break;
            }

            ArrayList<MedicDoseEvent> medicDoseEvents = mMessage.getMedicDoseEvents();
            // The list is sorted in place, and the code then treats its final element as the most
            // recent dose.
            MedicEventStore.sortMedicEvents(medicDoseEvents);
            if(!medicDoseEvents.isEmpty()){
                DateTime lastDoseTaken = null;
                DateTime rightNow = null;
                try {
                    lastDoseTaken = medicDoseEvents.get(medicDoseEvents.size()-1).getDoseMedicDateTime().getDateTime();
                    DateTimeZone dtZone = DateTimeZone.forID(TimeZone.getDefault().getID());
                    // The reference time is the message's finalized timestamp in seconds, not the
                    // device clock, placed in the default time zone. The long cast makes the
                    // multiplication by 1000 run in long arithmetic.
                    rightNow = new DateTime((long)mMessage.getFinalizedTimestamp()*1000, dtZone);

                    // Each unit's whole count is added back to the start time before the next
                    // smaller unit is measured, which gives a years, months, days, hours, minutes
                    // breakdown. E.g. a dose taken 1 month, 3 days and 5 hours earlier yields 0,
                    // 1, 3, 5 and 0.
                    int numYears = Years.yearsBetween(lastDoseTaken, rightNow).getYears();
                    lastDoseTaken = lastDoseTaken.plusYears(numYears);
                    int numMonths = Months.monthsBetween(lastDoseTaken, rightNow).getMonths();
                    lastDoseTaken = lastDoseTaken.plusMonths(numMonths);
                    int numDays = Days.daysBetween(lastDoseTaken, rightNow).getDays();
                    lastDoseTaken = lastDoseTaken.plusDays(numDays);
                    int numHours = Hours.hoursBetween(lastDoseTaken, rightNow).getHours();
                    lastDoseTaken = lastDoseTaken.plusHours(numHours);
                    int numMinutes = Minutes.minutesBetween(lastDoseTaken, rightNow).getMinutes();

                    // Only the largest nonzero unit is shown, so that example reads "Last dose: 1
                    // month ago". Years, months and days use the singular for 1, while hours and
                    // minutes use short units. A dose later than the finalized time gives negative
                    // counts and lands on "just taken".
                    if(numYears >= 1){
                        if(numYears > 1){
                            lastScanned.setText("Last dose: " + numYears + " years ago");
                        }else{
                            lastScanned.setText("Last dose: " + numYears + " year ago");
                        }
                    }else if(numMonths >= 1){
                        if(numMonths > 1){
                            lastScanned.setText("Last dose: " + numMonths + " months ago");
                        }else{
                            lastScanned.setText("Last dose: " + numMonths + " month ago");
                        }
                    }else if(numDays >= 1){
                        if(numDays > 1){
                            lastScanned.setText("Last dose: " + numDays + " days ago");
                        }else{
                            lastScanned.setText("Last dose: " + numDays + " day ago");
                        }

                    }else if(numHours >= 1){
                        lastScanned.setText("Last dose: " + numHours + " h ago");
                    }else if(numMinutes >=1){
                        lastScanned.setText("Last dose: " + numMinutes + "m ago");
                    }else{
                        lastScanned.setText("Last dose: just taken");
                    }
                } catch (ECMTimestampException e) {
                    lastScanned.setText("Invalid timestamp");
                    e.printStackTrace();
                }

            }else{
                lastScanned.setText("No doses taken");
            }

            // The temperature is shown only when the tag supports it and its last record exists
            // and is valid. Fahrenheit and Celsius are each rounded on their own with Math.round,
            // so 4.5°C appears as 5°C.
            if(mMessage.isTemperatureFunctionalityAvailable()){
                MedicTemperature lastTemperature = mMessage.getTemperatureState().getLastRecordTemperature();
                if(lastTemperature != null && lastTemperature.isValid()){
                    float latestTemperatureInC = lastTemperature.getTemperatureInC();
                    float latestTemperatureInF = MedicTemperature.convertCelsiusToNativeTemperatureMode(latestTemperatureInC, TemperatureUnitType.F);
                    temperatureLabel.setText("Latest temperature: "
                            + (Math.round(latestTemperatureInF)) +'\u00B0' +"F " +"("+ (Math.round(latestTemperatureInC)) + '\u00B0' +"C)" );
                }else{
                    temperatureLabel.setText("Latest temperature is invalid");
                }
            }else{
                temperatureLabel.setText("Temperature not available.");
            }
        }

        this.addView(rootView);
        // A new behaviour is created on each attach, and it must exist before swipeDismiss
        // configures it.
        swipeDismissBehavior = new SwipeDismissBehavior<>();
        swipeDismiss();
    }

    private void swipeDismiss(){
        swipeDismissBehavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
        // Dragging the card past half its width, in any direction, dismisses it.
        swipeDismissBehavior.setDragDismissDistance(.5f);
        // The cast only succeeds when the parent is a CoordinatorLayout, which replaces the
        // FrameLayout params set in init when the card is added. Under any other parent this cast
        // throws.
        mCardLayoutParams = (CoordinatorLayout.LayoutParams)getLayoutParams();
        mCardLayoutParams.setBehavior(swipeDismissBehavior);
        swipeDismissBehavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                // The behaviour only signals the dismissal; removing the card happens here.
                if(getParent() instanceof CoordinatorLayout) {
                    CoordinatorLayout coordianteLayout = (CoordinatorLayout) getParent();
                    coordianteLayout.removeView(TagDataCardView.this);
                }
            }

            @Override
            public void onDragStateChanged(int i) {

            }
        });
    }

    private void animateOut(){

        // Fades the card to transparent while sliding it 500 px to the right, then removes it when
        // the animation ends.
        this.animate().alpha(0.0f)
                .translationX(500).setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(getParent() instanceof CoordinatorLayout) {
                            CoordinatorLayout coordianteLayout = (CoordinatorLayout) getParent();
                            coordianteLayout.removeView(TagDataCardView.this);
                        }
                    }
                });
    }
}
