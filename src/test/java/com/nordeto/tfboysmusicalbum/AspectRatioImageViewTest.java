/*
 * Tests AspectRatioImageView's measuring with a 200×100 drawable, so the aspect ratio is 2:1.
 * measure() builds the view from attributes, puts it in a 400×400 content frame inside the
 * activity's window, and measures it with an exact width and an at-most height. The tests check
 * which dimension is derived from the other for each deriveDimension mode, and whether a named
 * ancestor's size, scaled by widthRatio, caps the result.
 */
package com.nordeto.tfboysmusicalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * One activity serves every measure call; each call replaces its content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView measure(String mode, String parentId, String widthRatio, int width, int height) {
        // mode is given as the flag names of deriveDimension, combined with "|" when more than one
        // applies.
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.deriveDimension, mode);
        if (parentId != null) {
            // parentId and widthRatio are set together, and only for the ancestor-cap cases.
            builder.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        FrameLayout parent = new FrameLayout(activity);
        // The frame takes the id that the cap tests name with @android:id/content.
        parent.setId(android.R.id.content);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        // A 200×100 intrinsic size makes every expected value follow from a 2:1 ratio.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        parent.addView(view);
        // In the window, so that the walk up from the view ends at the window's root
        activity.setContentView(parent, new FrameLayout.LayoutParams(400, 400));
        // Width is EXACTLY the given value and height is AT_MOST the given value, so a derived
        // height can be smaller than the spec but not larger.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsWidthAndWidthFollowsHeight() {
        // A width of 300 gives a height of 300 × 100 / 200 = 150, which is within the 1000 limit.
        AspectRatioImageView tall = measure("heightFromWidth", null, null, 300, 1000);
        assertEquals(300, tall.getMeasuredWidth());
        assertEquals(150, tall.getMeasuredHeight());
        // A height of at most 100 gives a width of 100 × 200 / 100 = 200, even though the width
        // spec is 1000.
        AspectRatioImageView wide = measure("widthFromHeight", null, null, 1000, 100);
        assertEquals(200, wide.getMeasuredWidth());
        // With both flags and a 300×300 box, the result is 300×150: the width is kept and the
        // height is derived from it.
        AspectRatioImageView fitted = measure("heightFromWidth|widthFromHeight", null, null, 300, 300);
        assertEquals(300, fitted.getMeasuredWidth());
        assertEquals(150, fitted.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheSize() {
        // widthRatio 0.5 scales the ancestor's width.
        AspectRatioImageView capped = measure("heightFromWidth", "@android:id/content", "0.5", 300, 1000);
        // Half the ancestor's 400 caps the width at 200, so the height is 100; the width spec stays.
        assertEquals(300, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        // No ancestor has the id: nothing caps the size
        AspectRatioImageView uncapped = measure("heightFromWidth", "@android:id/button1", "0.5", 300, 1000);
        // Without a cap, a width of 300 gives a height of 150, as in the first test.
        assertEquals(150, uncapped.getMeasuredHeight());
    }
}
