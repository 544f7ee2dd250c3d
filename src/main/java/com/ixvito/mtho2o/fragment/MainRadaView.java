/*
 * Animates a radar. onDraw draws three concentric rings and a translucent 60-degree wedge at the
 * current angle, and a ValueAnimator built by startRadar updates that angle on each frame. The
 * animator runs only for the duration minus the time already elapsed, while the angle comes from
 * the total elapsed time, so a resumed run picks up where it was. Set the duration, the
 * already-started time and the listener before calling startRadar, because it reads them when it
 * builds the animator.
 */
package com.ixvito.mtho2o.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixvito.mtho2o.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Radar: rings with a beam sweeping round once every two seconds, for the set duration. The
 * animator listener hears the run end (after the duration, or at stopRadar, which cancels it
 * first). setAlreadyStartedTime resumes a run that began earlier: only the rest of the duration
 * is left.
 */
public class MainRadaView extends View {

	/**
	 * One full turn of the beam, in milliseconds.
	 */
	private static final long SWEEP_TIME = 2000;

	private long duration = 5000;
	private long alreadyStartedTime = 0;
	private ValueAnimator animator;
	private Animator.AnimatorListener animatorListener;
	private float angle = 0;
	private Paint ringPaint;
	private Paint beamPaint;
	private RectF oval = new RectF();

	public MainRadaView(Context context) {
		super(context);
		initPaints();
	}

	public MainRadaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public MainRadaView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	private void initPaints() {
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2);
		ringPaint.setColor(getResources().getColor(R.color.widget_highlight));
		beamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		beamPaint.setColor(getResources().getColor(R.color.widget_highlight));
		beamPaint.setAlpha(90);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setAlreadyStartedTime(long alreadyStartedTime) {
		this.alreadyStartedTime = alreadyStartedTime;
	}

	public void setAnimatorListener(Animator.AnimatorListener animatorListener) {
		this.animatorListener = animatorListener;
	}

	public void startRadar() {
		// Any running animator is cancelled first, so repeated starts never leave two animators
		// updating the angle.
		stopRadar();
		animator = ValueAnimator.ofFloat(0f, 1f);
		// Example: a duration of 5000 with 3000 already elapsed leaves 2000 ms. If more than the
		// whole duration has passed, 0 ms ends the run at once.
		animator.setDuration(Math.max(0, duration - alreadyStartedTime));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				long played = alreadyStartedTime + animation.getCurrentPlayTime();
				// Example: 4500 ms played gives 4500 % 2000 = 500, so the angle is 90 degrees.
				angle = 360f * (played % SWEEP_TIME) / SWEEP_TIME;
				invalidate();
			}
		});
		if (animatorListener != null) {
			animator.addListener(animatorListener);
		}
		animator.start();
	}

	public void stopRadar() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius is inset by two pixels so the ring stroke isn't clipped at the edge. A view
		// too small for that draws nothing.
		float radius = Math.min(cx, cy) - 2;
		if (radius <= 0) {
			return;
		}
		for (int i = 1; i <= 3; i++) {
			canvas.drawCircle(cx, cy, radius * i / 3, ringPaint);
		}
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// The wedge covers the 60 degrees just behind the angle, so its leading edge sits at the
		// current angle.
		canvas.drawArc(oval, angle - 60, 60, true, beamPaint);
	}
}
