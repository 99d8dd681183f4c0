package com.Zalreno.songs.PrincessShahrzad;

/**
 * The styleable attribute sets that the app's custom views read.
 */
final class AppStyleables {
	static final class ViewStyleables {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
