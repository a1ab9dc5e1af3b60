/*
 * Combines a Slide and a Fade into one Visibility transition, so a view that appears or disappears
 * moves and changes opacity at the same time. Both inner transitions are built from the same
 * constructor arguments and are given the same captured start and end values. Their appear or
 * disappear animators are merged into one AnimatorSet that runs them together.
 */
package com.nordafen.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlideAndFade extends Visibility {

	private Slide slide;
	private Fade fade;

	public SlideAndFade() {
		super();
		this.slide = new Slide();
		this.fade = new Fade();
	}

	public SlideAndFade(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.slide = new Slide(context, attrs);
		this.fade = new Fade(context, attrs);
	}

	@Override
	public void captureEndValues(TransitionValues transitionValues) {
		// Both inner transitions write into the same TransitionValues object, so each one finds
		// its own captured keys when it later builds its animator.
		slide.captureEndValues(transitionValues);
		fade.captureEndValues(transitionValues);
	}

	@Override
	public void captureStartValues(TransitionValues transitionValues) {
		slide.captureStartValues(transitionValues);
		fade.captureStartValues(transitionValues);
	}

	@Override
	public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {

		Animator slideAnim = slide.onAppear(sceneRoot, view, startValues, endValues);
		Animator fadeAnim = fade.onAppear(sceneRoot, view, startValues, endValues);

		AnimatorSet set = new AnimatorSet();
		// playTogether starts both animators at once and lasts as long as the longer one.
		set.playTogether(fadeAnim, slideAnim);

		return set;
	}

	@Override
	public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {

		Animator fadeAnim = fade.onDisappear(sceneRoot, view, startValues, endValues);
		Animator slideAnim = slide.onDisappear(sceneRoot, view, startValues, endValues);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(slideAnim, fadeAnim);

		return set;
	}
}
