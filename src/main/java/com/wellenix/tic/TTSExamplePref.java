/*
 * Plays a spoken test sample when tapped and animates its icon while waiting. onClick sends action
 * "x" with no text, so the service speaks the language's demo line. onResult stops the animation
 * and shows a toast when the reply carries a message resource id. A click is ignored while the
 * animation runs, which keeps one request in flight per bound view.
 */
package com.wellenix.tic;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

public final class TTSExamplePref extends Preference implements ResultCallback {

	public TTSExamplePref(final Context context) {
		super(context);
	}

	public TTSExamplePref(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	static void showResultToast(final Context context, final Bundle result) {
		// Key "1" holds a string resource id; a missing bundle or key gives 0 and no toast, as
		// with the empty Bundle the service sends on its fallback path.
		final int resid = result == null ? 0 : result.getInt("1");
		if (resid != 0)
			Toast.makeText(context, resid, Toast.LENGTH_SHORT).show();
	}

	private void setAnimating(boolean running) {

		if (animationIcon != null) {
			final AnimationDrawable ad = (AnimationDrawable) animationIcon
					.getDrawable();
			if (ad != null)
				if (running) {
					if (animationIcon.getVisibility() != View.VISIBLE)
						animationIcon.setVisibility(View.VISIBLE);
					ad.start();
				} else if (animationIcon.getVisibility() == View.VISIBLE) {
					ad.stop();
					ad.selectDrawable(0);
					animationIcon.setVisibility(View.GONE);
				}
		}

	}

	@Override
	public final void onResult(Bundle resData, Object token) {
		setAnimating(false);
		showResultToast(getContext(), resData);
	}

	@Override
	protected final void onBindView(View view) {
		super.onBindView(view);

		animationIcon = (ImageView) view.findViewById(R.id.icon);

		ViewGroup parent = (ViewGroup) animationIcon.getParent();
		// Lets the icon's show and hide animate within its row.
		parent.setLayoutTransition(new LayoutTransition());

		// A rebind always starts stopped, even while a request is pending.
		setAnimating(false);
	}

	@Override
	protected final void onClick() {

		if (animationIcon != null) {
			final AnimationDrawable ad = (AnimationDrawable) animationIcon
					.getDrawable();

			if (ad != null && !ad.isRunning()) {
				Service.sendRequest(getContext(), "x", null, this, null);
				setAnimating(true);
			}
		}

	}

	@Override
	protected final void onPrepareForRemoval() {
		super.onPrepareForRemoval();

		setAnimating(false);
		// Dropped so that a reply arriving after removal touches no view.
		animationIcon = null;
	}

	private ImageView animationIcon;

}
