/*
 * Checks how AspectRatioImageView sizes itself during measure. view builds the view from attribute
 * values, sized supplies a drawable with a chosen intrinsic size, and assertSize measures under
 * given specs and compares the result. The cases cover scaling height to width, fitting both sides
 * inside limits with the padding added back, an ancestor found by id capping the width, and
 * drawables with no intrinsic size.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * adjust picks the mode; the ancestor id and ratio are set only when widthRatio is given, so
     * the other cases have no ancestor cap.
     */
    private static AspectRatioImageView view(String adjust, String widthRatio, Drawable d) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.parentId, "@id/music_controls").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        v.setImageDrawable(d);
        return v;
    }

    /**
     * A ShapeDrawable reports whatever intrinsic size is set, which fixes the aspect ratio the
     * view keeps.
     */
    private static Drawable sized(int w, int h) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(w);
        d.setIntrinsicHeight(h);
        return d;
    }

    /**
     * Comparing a single "WxH" string makes a failure show both measured sides at once.
     */
    private static void assertSize(ImageView v, int w, int wMode, int h, int hMode, int ew, int eh) {
        v.measure(makeMeasureSpec(w, wMode), makeMeasureSpec(h, hMode));
        assertEquals(ew + "x" + eh, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
    }

    @Test
    public void heightFollowsWidth() {
        // Width is fixed at 300, three times the drawable's 100, so the height becomes 50 times 3,
        // which is 150.
        assertSize(view("height", null, sized(100, 50)), 300, EXACTLY, 0, UNSPECIFIED, 300, 150);
    }

    @Test
    public void bothFitsInsideAndAddsPadding() {
        // Both limits are AT_MOST: scaling by 3 gives 300x150, which fits under 200, so the width
        // is the binding side.
        assertSize(view("both", null, sized(100, 50)), 300, AT_MOST, 200, AT_MOST, 300, 150);
        AspectRatioImageView v = view("both", null, sized(100, 50));
        v.setPadding(10, 10, 10, 10);
        // 280x180 without padding scales by 2.8 to 280x140.
        assertSize(v, 300, AT_MOST, 200, AT_MOST, 300, 160);
    }

    @Test
    public void ancestorCapsAvailableWidth() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(middle);
        AspectRatioImageView v = view("height", "0.5", sized(100, 50));
        middle.addView(v);
        // Half of 400 is 200 wide, so the height is 100.
        assertSize(v, 300, EXACTLY, 0, UNSPECIFIED, 300, 100);
    }

    @Test
    public void noIntrinsicSizeMeasuresAsImageView() {
        // A ColorDrawable has no intrinsic size and null gives no drawable, so the test expects
        // both modes to measure exactly as a plain ImageView does under the same specs.
        for (Drawable d : new Drawable[] {new ColorDrawable(0xff00ff00), null}) {
            ImageView plain = new ImageView(RuntimeEnvironment.getApplication());
            plain.setImageDrawable(d);
            plain.measure(makeMeasureSpec(300, AT_MOST), makeMeasureSpec(200, AT_MOST));
            assertSize(view("both", null, d), 300, AT_MOST, 200, AT_MOST,
                    plain.getMeasuredWidth(), plain.getMeasuredHeight());
            assertSize(view("height", null, d), 300, AT_MOST, 200, AT_MOST,
                    plain.getMeasuredWidth(), plain.getMeasuredHeight());
        }
    }
}
