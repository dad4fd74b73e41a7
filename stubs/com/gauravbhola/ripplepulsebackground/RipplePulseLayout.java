// Stand-in for the ripple pulse library, which the registry does not serve: a circle behind the
// layout's children grows and fades, over and over.
package com.gauravbhola.ripplepulsebackground;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

public class RipplePulseLayout extends RelativeLayout {
    /**
     * Ripple attributes from XML, such as colour and duration, are not read, unlike the library;
     * both are fixed below.
     */
    public RipplePulseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRippleAnimation() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x66E91E63);
        View ripple = new View(getContext());
        ripple.setBackground(circle);
        addView(ripple, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        AnimationSet pulse = new AnimationSet(true);
        pulse.addAnimation(new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        pulse.addAnimation(new AlphaAnimation(1f, 0f));
        for (Animation animation : pulse.getAnimations()) {
            animation.setRepeatCount(Animation.INFINITE);
        }
        pulse.setDuration(1500);
        ripple.startAnimation(pulse);
    }
}
