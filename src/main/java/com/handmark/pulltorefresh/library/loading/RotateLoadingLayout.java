/*
 * Rotates the loading drawable of a pull-to-refresh header. While the user pulls, onPull turns the
 * image through its matrix around the drawable's center, by an angle that follows how far the
 * layout is pulled. While refreshing, a repeating rotate animation spins the whole view.
 * onResetLayout stops that animation and returns the matrix to identity. The pivot comes from the
 * drawable handed to onLoadingDrawableSet, so a rotation before that call pivots at (0, 0).
 */
package com.handmark.pulltorefresh.library.loading;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.R;

public class RotateLoadingLayout extends LoadingLayout {

	private final boolean rotateWhilePulling;
	private final Animation rotateAnimation;
	private final Matrix rotationMatrix;

	private float pivotX, pivotY;

	public RotateLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);

		rotateWhilePulling = attrs.getBoolean(R.styleable.PullToRefresh_ptrRotateDrawableWhilePulling, true);

		// The MATRIX scale type is needed for setImageMatrix to affect drawing; other scale types
		// ignore the matrix.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		rotationMatrix = new Matrix();
		imageView.setImageMatrix(rotationMatrix);

		// Two full turns every 1200 ms about the view's center, restarting without end until
		// onResetLayout clears it.
		rotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(interpolator);
		rotateAnimation.setDuration(1200);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
	}

	@Override
	public void onLoadingDrawableSet(Drawable imageDrawable) {
		if (null != imageDrawable) {
			// Half the intrinsic size, rounded: a 45 x 45 drawable gives a pivot of (23, 23). A
			// null drawable leaves the previous pivot in place.
			pivotX = Math.round(imageDrawable.getIntrinsicWidth() / 2f);
			pivotY = Math.round(imageDrawable.getIntrinsicHeight() / 2f);
		}
	}

	@Override
	protected void onPullStarted() {
	}

	@Override
	protected void onPull(float scaleOfLayout) {
		float angle;
		if (rotateWhilePulling) {
			// The angle is linear in the pull: scale 0.5 gives 45 degrees and scale 1 gives 90.
			angle = scaleOfLayout * 90f;
		} else {
			// The angle stays at 0 until half the pull, then climbs to 180 at a full pull: scale
			// 0.75 gives 270 - 180 = 90 degrees.
			angle = Math.max(0f, Math.min(180f, scaleOfLayout * 360f - 180f));
		}

		rotationMatrix.setRotate(angle, pivotX, pivotY);
		imageView.setImageMatrix(rotationMatrix);
	}

	@Override
	protected void onRefreshing() {
		imageView.startAnimation(rotateAnimation);
	}

	@Override
	protected void onReleaseStarted() {
	}

	@Override
	protected void onResetLayout() {
		imageView.clearAnimation();
		resetMatrix();
	}

	@Override
	protected int getDefaultDrawableResId() {
		return R.drawable.default_ptr_rotate;
	}

	private void resetMatrix() {
		if (null != rotationMatrix) {
			// Identity matrix, so the next pull starts again from an unrotated image.
			rotationMatrix.reset();
			imageView.setImageMatrix(rotationMatrix);
		}
	}
}
