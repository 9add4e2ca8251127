package com.syrinex.utils;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can justify its text (inter-word, where the platform supports it).
 */
public class TextViewEx extends TextView {

	public TextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setText(String text, boolean justify) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
		setText(text);
	}
}
