/*
 * Card shown while a scanned package is being added. On attach it inflates its layout, picks an
 * eCAP or medic icon from the tag type of the message set earlier, and animates a label that ends
 * in zero to three dots. The dot loop reposts itself on the handler every 300 ms until the card
 * has no parent, or until detaching clears every pending post. dismiss removes the card from a
 * CoordinatorLayout parent.
 */
package imc.certiscan.wiget;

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

import imc.certiscan.R;
import imc.tag.ECMMessage;

public class AddingPackageWidget extends CardView {

    CoordinatorLayout.LayoutParams mCardLayoutParams;
    /**
     * Bound to the looper of the thread that builds the view, so label updates run on that UI
     * thread.
     */
    private Handler mHandler = new Handler();
    private TextView textView;
    /**
     * Number of dots now shown, kept in 0..3 by the modulo in the update loop.
     */
    private int adding_count = 0;

    private ECMMessage mMessage;

    public AddingPackageWidget(Context context) {
        super(context);
        init();
    }

    public AddingPackageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddingPackageWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Must be called before the card is attached, because the icon is chosen only in
     * onAttachedToWindow.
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
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View rootView = inflater.inflate(R.layout.adding_package_widget, this, false);
        textView = rootView.findViewById(R.id.adding_label);
        if(mMessage != null){
            ImageView tagImg = rootView.findViewById(R.id.medic_tag_type_img);
            tagImg.setImageResource(R.drawable.medic_taken_img);

            // eCAP tag types get the eCAP icon; medic types and any other type fall back to the
            // medic icon.
            switch (mMessage.getTagType()){
                case G2_ECAP_TAG_TYPE:
                case ECAP_BTLE_TAG_TYPE:
                case NFC_G2_ECAP_TAG_TYPE:
                case NFC_ECAP_BTLE_TAG_TYPE:
                    tagImg.setImageResource(R.drawable.scanned_ecap_icon);
                    break;
                case NFC_MEDIC_SYRINGE_TAG_TYPE:
                case NFC_MEDIC_BTLE_TAG_TYPE:
                case MEDIC_SYRINGE_TAG_TYPE:
                case NFC_G2_MEDIC_TAG_TYPE:
                case MEDIC_BTLE_TAG_TYPE:
                case G2_MEDIC_TAG_TYPE:
                    tagImg.setImageResource(R.drawable.scanned_medic_icon);
                    break;
                default:
                    tagImg.setImageResource(R.drawable.scanned_medic_icon);
                    break;
            }
        }

        this.addView(rootView);

        // Starts the dot loop; it keeps running only while the widget is attached and has a parent.
        updateAddingLabel();

    }

    @Override
    protected void onDetachedFromWindow() {
        // Passing null removes every pending label update, which ends the dot loop.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
    public void dismiss() {
        // With any other parent type this is a no-op.
        if(getParent() instanceof CoordinatorLayout) {
            CoordinatorLayout coordianteLayout = (CoordinatorLayout) getParent();
            coordianteLayout.removeView(this);
        }
    }

    private void updateAddingLabel(){
        // Once the card has no parent, the count resets to zero and nothing is reposted, so the
        // loop stops.
        if(getParent() == null){
            adding_count = 0;
        }else {
            String addingLabel = getContext().getString(R.string.we_are_adding_it_to_your_profile);
            // E.g. adding_count 2 appends "..". The count cycles 0, 1, 2, 3, 0 at 300 ms per step,
            // so a full cycle takes 1.2 s.
            for (int i = 1; i <= adding_count; i++) {
                addingLabel += ".";
            }

            textView.setText(addingLabel);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adding_count = (adding_count + 1) % 4;
                    updateAddingLabel();
                }
            }, 300);
        }

    }
}
