/*
 * Checks how AspectRatioImageView sizes itself from its drawable's width-to-height ratio under
 * each measureBy setting. Each case builds the view from an attribute set, gives it a drawable and
 * measures it with exact 300x200 specs, then reads the measured size. A 100x50 drawable gives a
 * 2:1 ratio. A drawable with no intrinsic size, or a reference view that no ancestor carries,
 * leaves the box as measured.
 */
package com.ellavo.ringtonesnokia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** A view measured by the given flags, holding a 100x50 drawable, in an exact 300x200 box. */
	private static AspectRatioImageView measure(String measureBy, boolean sizedDrawable) {
		// measureBy is given as its flag text ("width", "height" or "width|height"), as a layout
		// would write it.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.measureBy, measureBy).build();
		// The application context is not an Activity, so this view sits in no hierarchy and has no
		// ancestors to search.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		if (sizedDrawable) {
			ShapeDrawable drawable = new ShapeDrawable();
			// Intrinsic size 100x50 gives the 2:1 ratio that every expected size below is derived
			// from.
			drawable.setIntrinsicWidth(100);
			drawable.setIntrinsicHeight(50);
			view.setImageDrawable(drawable);
		} else {
			// ColorDrawable reports no intrinsic size (-1), so no ratio can be taken from it.
			view.setImageDrawable(new ColorDrawable(0xff000000));
		}
		// Both specs are EXACTLY, so any measured size other than 300x200 comes from the view
		// overriding its spec.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void measuresByWidthByHeightAndToFitBoth() {
		AspectRatioImageView byWidth = measure("width", true);
		// By width: the width stays 300 and the height is 300 / 2 = 150.
		assertEquals(300, byWidth.getMeasuredWidth());
		assertEquals(150, byWidth.getMeasuredHeight());
		AspectRatioImageView byHeight = measure("height", true);
		// By height: the height stays 200 and the width is 200 * 2 = 400, which exceeds the 300
		// box and is not clamped.
		assertEquals(400, byHeight.getMeasuredWidth());
		assertEquals(200, byHeight.getMeasuredHeight());
		AspectRatioImageView both = measure("width|height", true);
		// With both flags the result is 300x150, the size that fits inside 300x200; the 400x200
		// height-based size would overflow the width.
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void aDrawableWithoutSizeMeasuresNormally() {
		AspectRatioImageView view = measure("width|height", false);
		// Without a ratio the measured size is exactly the given specs.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void aReferenceNoAncestorCarriesLeavesTheBoxAsIs() {
		// The reference view is @id/entries with an X ratio of 0.5; none of this activity's views
		// carries that id.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.measureBy, "width")
				.addAttribute(R.attr.referenceView, "@id/entries").addAttribute(R.attr.referenceXRatio, "0.5").build();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		// Setting the view as content gives it a real parent chain for the reference lookup to
		// walk.
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		// 300x150 is the plain by-width result, so the unmatched reference and its 0.5 ratio
		// change nothing.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
