/*
 * Image view whose background is the scan-prompt frame animation, started automatically by every
 * constructor through one shared setup method.
 */
package imc.certiscan.go;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import imc.certiscan.R;

public class PleasScanAnimation extends AppCompatImageView {

    public PleasScanAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PleasScanAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PleasScanAnimation(Context context) {
        super(context);
        init();
    }

    private void init(){
        setBackgroundResource(R.drawable.pleas_scan);
        final AnimationDrawable frameAnimation = (AnimationDrawable) getBackground();
        // Posting defers the start until the view is attached and its queue runs, so the frames
        // play on screen rather than at construction.
        post(new Runnable() {
            @Override
            public void run() {
                frameAnimation.start();
            }
        });
    }

}
