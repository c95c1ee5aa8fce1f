/*
 * Extends ViewPager; both constructors pass through to the ViewPager constructor and then call
 * init, whose body is empty.
 */
package imc.gui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class MedicTappableViewPager extends ViewPager {
    
    public MedicTappableViewPager(Context context) {
        super(context);
        init();
    }
    
    public MedicTappableViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }
    
    private void init(){
    }
}
