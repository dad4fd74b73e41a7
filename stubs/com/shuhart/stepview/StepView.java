// Stand-in for the StepView library, which the registry does not serve: a row of step names,
// the current one selected and shown in bold.
package com.shuhart.stepview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class StepView extends LinearLayout {
    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSteps(List<String> steps) {
        removeAllViews();
        for (String step : steps) {
            TextView name = new TextView(getContext());
            name.setText(step);
            name.setPadding(16, 8, 16, 8);
            addView(name);
        }
    }

    /**
     * Ignores animate, unlike the real StepView, which animates the move when it is true.
     */
    public void go(int step, boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView name = (TextView) getChildAt(i);
            name.setSelected(i == step);
            name.setTypeface(null, i == step ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
