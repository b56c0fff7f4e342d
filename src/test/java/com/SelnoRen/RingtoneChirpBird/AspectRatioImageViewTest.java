/*
 * Checks that an AspectRatioImageView whose referenceView names a view that is not one of its
 * ancestors sizes itself from its own width and the drawable's shape.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void aReferenceViewThatIsNoAncestorLeavesTheImageSizedByItsOwnWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.arMode, "1").addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.referenceView, "@id/recycler").build());
		image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		FrameLayout root = new FrameLayout(activity);
		root.addView(image);
		activity.setContentView(root);
		// Idling runs the layout work posted by setContentView before the explicit measure.
		shadowOf(Looper.getMainLooper()).idle();
		image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(300, image.getMeasuredWidth());
		// The 200 by 100 bitmap is twice as wide as tall, so an exact width of 300 gives 300 * 100
		// / 200 = 150; the 0.5 width ratio plays no part.
		assertEquals(150, image.getMeasuredHeight());
	}
}
