/*
 * Measures AspectRatioImageView under Robolectric in two settings. Inside the main layout its size
 * depends on whether the layout has been measured. Alone, each aspectFlags value lets the cover
 * drawable's 2:1 shape set the missing side.
 */
package com.Solvirix.newsongs;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Measures the view with the two specs and returns its size as "WxH", so one assertEquals
     * checks both sides.
     */
    private static String measured(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void theCoverFitsInAFractionOfTheLayout() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.main, new FrameLayout(RuntimeEnvironment.getApplication()), false);
        int width = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY);

        // Before the layout has a size the whole box counts; then 0.3 of its height.
        assertEquals("1000x500", measured(root.findViewById(R.id.cover), width, height));
        root.measure(width, height);
        // After the root has been measured, the cover's box is 0.3 × 500 = 150 high and, at 2:1,
        // 300 wide.
        assertEquals("300x150", measured(root.findViewById(R.id.cover), width, height));
    }

    @Test
    public void sizesOneSideOrBothFromTheDrawable() {
        String[] flags = { "heightFromWidth", "widthFromHeight", "heightFromWidth|widthFromHeight" };
        // Row i goes with flags[i]: a width fixed at 300 gives a height of 150, a height fixed at
        // 150 gives a width of 300, and a fixed 300×300 box with both flags shrinks to the 300×150
        // that fits.
        int[][] specs = {
            { MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST) },
            { MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY) },
            { MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY) },
        };
        for (int i = 0; i < flags.length; i++) {
            AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags[i]).build();
            AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
            view.setImageResource(R.drawable.cover);
            assertEquals(flags[i], "300x150", measured(view, specs[i][0], specs[i][1]));
        }
    }
}
