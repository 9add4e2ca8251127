package com.syrinex.providers_info;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syrinex.R;

import java.math.BigDecimal;

/**
 * Vertical gauge image: it picks a red, yellow or green drawable by percentage band and sets its
 * fill through the image level.
 */
public class VerticalProgressBar extends ImageView {
	  private static final BigDecimal MAX = BigDecimal.valueOf(10000);
	  
	  public VerticalProgressBar(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setImageResource(R.drawable.progress_bar);
	  }

	  public void setCurrentValue(Percent value) {
	    if (value.asIntValue() < 25){
	    	setImageResource(R.drawable.progress_bar_red);
	    }else if(value.asIntValue() < 60){
	    	setImageResource(R.drawable.progress_bar_yellow);
	    }else{
	    	setImageResource(R.drawable.progress_bar_green);
	    }
	    // The level is asBigDecimal times 10000, truncated; for example, 0.425 gives 4250, within
	    // the 0 to 10000 drawable level range.
	    int cliDrawableImageLevel = value.asBigDecimal().multiply(MAX).intValue();
	    setImageLevel(cliDrawableImageLevel);
	  }
}
