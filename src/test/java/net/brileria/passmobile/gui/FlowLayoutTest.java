/*
 * Lays out FlowLayout children of a fixed 100 by 40 size at a chosen width. It checks where each
 * child lands, how tall the layout measures, and which children start a line.
 */
package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View field(FlowLayout flowLayout) {
        View v = new View(activity);
        v.setLayoutParams(new LinearLayout.LayoutParams(100, 40));
        flowLayout.addView(v);
        return v;
    }

    /**
     * An exact width with an unspecified height lets the layout choose its own height from its
     * lines.
     */
    private void layOut(FlowLayout flowLayout, int width) {
        flowLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flowLayout.layout(0, 0, width, flowLayout.getMeasuredHeight());
    }

    @Test
    public void childrenThatDontFitWrapToTheNextLine() {
        FlowLayout flowLayout = new FlowLayout(activity);
        View a = field(flowLayout), b = field(flowLayout), c = field(flowLayout);
        // At 250 wide, a and b fill 0 to 200, and c would end at 300. So c wraps to left 0 and top
        // 40, giving two lines of 40, 80 in all.
        layOut(flowLayout, 250);
        assertEquals(100, b.getLeft());
        assertEquals(0, c.getLeft());
        assertEquals(40, c.getTop());
        assertEquals(80, flowLayout.getMeasuredHeight());
        assertEquals(Arrays.asList(a, c), flowLayout.getLeftChildren());
    }

    @Test
    public void newLineForcesABreak() {
        FlowLayout flowLayout = new FlowLayout(activity);
        View a = field(flowLayout);
        flowLayout.addView(new FlowLayout.NewLine(activity));
        View b = field(flowLayout);
        layOut(flowLayout, 1000);
        assertEquals(0, b.getLeft());
        assertEquals(40, b.getTop());
        // The NewLine marker starts b's line but is not listed among the line-starting children.
        assertEquals(Arrays.asList(a, b), flowLayout.getLeftChildren());
    }
}
