/*
 * Shows a queue of targets one at a time on a full-screen overlay. next pops a target and waits on
 * its onReady before drawing it. onDraw derives the circles and the text block from the target's
 * screen bounds, and onTouchEvent advances or ends the queue. Drawing and touch handling share
 * current and the circle geometry, and place must run before either reads cx, cy or radius.
 */
package com.a.a;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows tap targets one after another. It is itself the overlay: a full-screen view added to the
 * activity's decor view while the sequence runs, and removed after the last target.
 */
public class TapTargetSequence extends android.view.View {
  private final Activity activity;
  private final LinkedList<TapTarget> targets = new LinkedList<TapTarget>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private final TextPaint bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Goes on to the next target when one is cancelled by a tap outside it; otherwise a cancel
   * ends the sequence.
   */
  public boolean continueOnCancel;

  /**
   * The target shown, null while the next one waits for its bounds.
   */
  private TapTarget current;
  private float cx, cy, radius;

  public TapTargetSequence(Activity activity) {
    super(activity);
    this.activity = activity;
  }

  public TapTargetSequence targets(List<TapTarget> targets) {
    this.targets.addAll(targets);
    return this;
  }

  /**
   * Starts the sequence: adds the overlay over the activity and shows the first target.
   */
  public void start() {
    ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    next();
  }

  private void next() {
    // Clears the shown target first. A target whose bounds come later then leaves a blank overlay
    // that ignores touches meanwhile.
    current = null;
    invalidate();
    final TapTarget target = targets.poll();
    // An empty queue ends the tour by detaching the overlay.
    if (target == null) {
      ((ViewGroup) getParent()).removeView(this);
      return;
    }
    target.onReady(new Runnable() {
      @Override
      public void run() {
        current = target;
        invalidate();
      }
    });
  }

  @Override
  protected void onDraw(Canvas canvas) {
    TapTarget t = current;
    if (t == null) {
      return;
    }
    place();
    int margin = UiUtil.dp(getContext(), 24);
    int outerColor = ContextCompat.getColor(getContext(), t.outerCircleColor);

    // Title and description as one block, below the target in the top half, else above it.
    int width = Math.min(getWidth() - 2 * margin, UiUtil.dp(getContext(), 360));
    titlePaint.setColor(0xFFFFFFFF);
    titlePaint.setFakeBoldText(true);
    titlePaint.setTextSize(UiUtil.dp(getContext(), 20));
    bodyPaint.setColor(0xFFFFFFFF);
    bodyPaint.setTextSize(UiUtil.dp(getContext(), 16));
    StaticLayout title = new StaticLayout(t.title, titlePaint, width,
        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    StaticLayout body = new StaticLayout(t.description == null ? "" : t.description, bodyPaint,
        width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    int height = title.getHeight() + margin / 3 + body.getHeight();
    // Centred under the target but clamped to the margins. At density 3 on a 1080 px wide view,
    // margin is 72 and width is min(936, 1080) = 936, so left = max(72, min(cx - 468, 72)) = 72
    // for any cx.
    float left = Math.max(margin, Math.min(cx - width / 2f, getWidth() - margin - width));
    // Targets in the top half get the text below the circle and the rest above it, in each case
    // one margin beyond the circle edge.
    float top = cy < getHeight() / 2f ? cy + radius + margin : cy - radius - margin - height;

    // The outer circle reaches the farthest corner of the text block.
    float outer = radius + margin;
    // Checks all four corners. With the centre at (540, 300) in the top half, radius 60 and a text
    // height of 200, the block spans (72, 432) to (1008, 632). The farthest corners are about 574
    // away, so outer becomes about 646.
    for (float x : new float[] {left, left + width}) {
      for (float y : new float[] {top, top + height}) {
        outer = Math.max(outer, (float) Math.hypot(x - cx, y - cy) + margin);
      }
    }

    if (t.dimScreen) {
      canvas.drawColor(0x99000000);
    }
    if (t.drawShadow) {
      paint.setColor(0x44000000);
      canvas.drawCircle(cx, cy + UiUtil.dp(getContext(), 4), outer, paint);
    }
    paint.setColor(outerColor);
    canvas.drawCircle(cx, cy, outer, paint);
    paint.setColor(ContextCompat.getColor(getContext(), t.targetCircleColor));
    canvas.drawCircle(cx, cy, radius, paint);
    if (t.icon != null) {
      // The filter is set or cleared on every draw because the same drawable is reused across
      // frames. SRC_IN keeps the icon's alpha but fills it with the outer colour.
      t.icon.setColorFilter(
          t.tintTarget ? new PorterDuffColorFilter(outerColor, PorterDuff.Mode.SRC_IN) : null);
      canvas.save();
      canvas.translate(cx - t.icon.getBounds().width() / 2f, cy - t.icon.getBounds().height() / 2f);
      t.icon.draw(canvas);
      canvas.restore();
    }
    canvas.save();
    canvas.translate(left, top);
    title.draw(canvas);
    canvas.translate(0, title.getHeight() + margin / 3);
    body.draw(canvas);
    canvas.restore();
  }

  /**
   * Places the target circle: the bounds' centre in this view's coordinates, 8dp around them.
   */
  private void place() {
    int[] location = new int[2];
    getLocationOnScreen(location);
    // Bounds are in screen coordinates, so subtracting this view's screen origin converts them. A
    // view at (0, 63) on screen turns a bounds centre at y 200 into cy 137.
    cx = current.bounds.exactCenterX() - location[0];
    cy = current.bounds.exactCenterY() - location[1];
    // The radius covers the longer side: a 48 by 32 px target at density 2 gets 24 + 16 = 40.
    radius = Math.max(current.bounds.width(), current.bounds.height()) / 2f
        + UiUtil.dp(getContext(), 8);
  }

  /**
   * A tap inside the target circle moves on; a tap elsewhere cancels the target, and the sequence
   * goes on only when {@link #continueOnCancel} is set. Touches reach nothing below while a target
   * is shown.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // While no target is shown, touches fall through to the views below.
    if (current == null) {
      return false;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      place();
      if (Math.hypot(event.getX() - cx, event.getY() - cy) <= radius || continueOnCancel) {
        next();
      } else {
        // Emptying the queue makes the following next call detach the overlay.
        targets.clear();
        next();
      }
    }
    return true;
  }
}
