package com.Zalreno.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private View measure(ViewGroup.LayoutParams rootParams, int width, int height) {
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.audio521004, null);
		root.setLayoutParams(rootParams);
		root.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return root.findViewById(R.id.cover);
	}

	@Test
	public void coverFollowsTheDrawablesRatio() {
		// The 600x400 cover fits the 300 wide screen: 300x200. The root is not measured yet, so
		// it caps nothing.
		View cover = measure(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), 300, 1000);
		assertEquals(300, cover.getMeasuredWidth());
		assertEquals(200, cover.getMeasuredHeight());
	}

	@Test
	public void referenceAncestorCapsTheCover() {
		// heightRatio 0.5 of the 300 high root caps the height at 150, and the width follows.
		View cover = measure(new ViewGroup.LayoutParams(300, 300), 300, 300);
		assertEquals(225, cover.getMeasuredWidth());
		assertEquals(150, cover.getMeasuredHeight());
	}

	@Test
	public void referenceThatIsNoAncestorCapsNothingInAWindow() {
		// The walk passes the content views up to the window's root and finds no reference.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View root = LayoutInflater.from(activity).inflate(R.layout.audio521004, null);
		root.setId(View.NO_ID);
		activity.setContentView(root);
		root.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(200, root.findViewById(R.id.cover).getMeasuredHeight());
	}
}
