/*
 * Lays out two single-line texts side by side and, while the row is focused, takes turns scrolling
 * each text that is wider than its box. Focus seen in drawableStateChanged starts or stops the
 * relay. startRelay waits briefly and runs index 0, and each finished step posts nextRunnable to
 * switch to the other index. runRelay waits until the active child has a width, then either holds
 * short text still or drives a ValueAnimator that scrolls it. Every posted runnable and animator
 * callback checks relayRunning and currentIndex, so stale ones return without acting.
 */
package com.tencent.extend.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.mtt.hippy.utils.ExtendUtil;
import com.tencent.mtt.hippy.utils.PixelUtil;

public class RelayMarqueePairView extends LinearLayout implements HippyViewBase {

  public static final String TAG = "RelayPairView";

  private static final long ANIMATION_START_DELAY_MS = 1000L;
  private static final long FOCUS_IDLE_HOLD_MS = 260L;
  private static final long SHORT_STAY_MS = 1800L;
  private static final long END_HOLD_MS = 320L;
  private static final float MANUAL_SCROLL_SPEED_PX_PER_SEC = 70.0f;
  /**
   * Given in dp and converted with dp2pxInt before it is added, so the text scrolls this far past
   * its last character.
   */
  private static final int EXTRA_SCROLL_PX = 20;
  /**
   * Retries are spaced 120 ms apart, so a child that never gets a width is skipped after about 12
   * × 120 = 1440 ms.
   */
  private static final int MAX_ACTIVE_RETRY = 12;

  private final RelayTextView text0;
  private final RelayTextView text1;

  private ValueAnimator activeAnimator;

  private boolean relayRunning = false;
  /**
   * -1 means no text has been active yet; 0 is text0 and 1 is text1.
   */
  private int currentIndex = -1;
  private int text0WidthPx = 0;
  private int textGapPx = 0;
  private boolean ratioEnabled = false;
  /**
   * Only read while ratioEnabled is true; the two values are normalized so they add up to 100.
   */
  private float text0RatioPercent = 0.0f;
  private float text1RatioPercent = 0.0f;
  private int activeRetryCount = 0;

  private final Runnable startFirstRunnable = () -> {
    if (!relayRunning) {
      return;
    }
    runRelay(0);
  };

  /**
   * Flips between the two texts; from -1 it picks 0, because only 0 maps to 1.
   */
  private final Runnable nextRunnable = () -> {
    if (!relayRunning) {
      return;
    }
    runRelay(currentIndex == 0 ? 1 : 0);
  };

  public RelayMarqueePairView(Context context, HippyMap params, boolean createNative) {
    super(context);

    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    setClipChildren(true);
    setClipToPadding(true);

    text0 = new RelayTextView(context);
    text1 = new RelayTextView(context);

    text0.setSingleLine();
    text1.setSingleLine();

    text0.setHorizontallyScrolling(true);
    text1.setHorizontallyScrolling(true);

    text0.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    text1.setGravity(Gravity.CENTER);

    // Lets both children take on the row's focused and selected drawable state.
    text0.setDuplicateParentStateEnabled(true);
    text1.setDuplicateParentStateEnabled(true);

    text0.setTextColor(Color.parseColor("#F5F8FF"));
    text1.setTextColor(Color.parseColor("#A8B3C7"));
    text0.setTextSize(TypedValue.COMPLEX_UNIT_PX, PixelUtil.dp2px(18));
    text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, PixelUtil.dp2px(18));

    // Both children begin ellipsized and unscrolled until a relay step picks one.
    applyIdleStyle(text0);
    applyIdleStyle(text1);

    addView(text0);
    addView(text1);
    updateChildrenLayout();
  }

  @Override
  protected void onDetachedFromWindow() {
    stopRelay();
    super.onDetachedFromWindow();
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    final boolean focusedState = ExtendUtil.stateContainsAttribute(getDrawableState(), android.R.attr.state_focused);
    Log.i(TAG, "drawableStateChanged focused=" + focusedState
        + ", selected=" + isSelected()
        + ", text0=" + text0.getText()
        + ", text1=" + text1.getText());

    // A running relay is not restarted, because repeated focused states would reset it to text0
    // each time.
    if (focusedState) {
      if (!relayRunning) {
        startRelay();
      }
    } else if (relayRunning) {
      stopRelay();
    }
  }

  @Override
  public NativeGestureDispatcher getGestureDispatcher() {
    return null;
  }

  @Override
  public void setGestureDispatcher(NativeGestureDispatcher gestureDispatcher) {

  }

  public void setText0(String text) {
    text0.setText(text);
    Log.i(TAG, "setText0 " + text);
  }

  public void setText1(String text) {
    text1.setText(text);
    Log.i(TAG, "setText1 " + text);
  }

  public void setText0Color(String color) {
    text0.setTextColor(Color.parseColor(color));
  }

  public void setText0SizePx(int px) {
    text0.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
  }

  public void setText1Color(String color) {
    text1.setTextColor(Color.parseColor(color));
  }

  public void setText1SizePx(int px) {
    text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
  }

  public void setText0WidthPx(int widthPx) {
    text0WidthPx = Math.max(0, widthPx);
    // A fixed width switches ratio mode off, so the later of the two width props wins.
    ratioEnabled = false;
    Log.i(TAG, "setText0WidthPx " + text0WidthPx);
    updateChildrenLayout();
  }

  public void setTextGapPx(int gapPx) {
    textGapPx = Math.max(0, gapPx);
    Log.i(TAG, "setTextGapPx " + textGapPx);
    updateChildrenLayout();
  }

  /**
   * Negative inputs are clamped to 0. For example (1, 3) gives 25 and 75 percent; (0, 0) turns
   * ratio mode off and falls back to the fixed-width layout.
   */
  public void setWidthRatioPercent(float text0Ratio, float text1Ratio) {
    float r0 = Math.max(0.0f, text0Ratio);
    float r1 = Math.max(0.0f, text1Ratio);
    float total = r0 + r1;
    if (total <= 0.0f) {
      ratioEnabled = false;
    } else {
      ratioEnabled = true;
      text0RatioPercent = r0 / total * 100.0f;
      text1RatioPercent = r1 / total * 100.0f;
    }
    Log.i(TAG,
        "setWidthRatioPercent r0=" + text0Ratio + ", r1=" + text1Ratio
            + ", normalized0=" + text0RatioPercent + ", normalized1=" + text1RatioPercent
            + ", enabled=" + ratioEnabled);
    updateChildrenLayout();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    Log.i(TAG, "onSizeChanged w=" + w + ", h=" + h + ", oldw=" + oldw + ", oldh=" + oldh);
    updateChildrenLayout();
  }

  /**
   * Resets to index -1 and clears queued steps and any running animator, so a restart always
   * begins again from text0 after FOCUS_IDLE_HOLD_MS.
   */
  public void startRelay() {
    Log.i(TAG, "startRelay");
    relayRunning = true;
    currentIndex = -1;

    cancelActiveAnimator();
    removeCallbacks(nextRunnable);
    removeCallbacks(startFirstRunnable);

    stopOne(text0);
    stopOne(text1);

    applyIdleStyle(text0);
    applyIdleStyle(text1);

    Log.i(TAG, "startRelay preFrame w0=" + text0.getWidth()
        + ", mw0=" + text0.getMeasuredWidth()
        + ", w1=" + text1.getWidth()
        + ", mw1=" + text1.getMeasuredWidth());
    postDelayed(startFirstRunnable, FOCUS_IDLE_HOLD_MS);
  }

  public void stopRelay() {
    Log.i(TAG, "stopRelay");
    // Clearing relayRunning first makes any runnable or animator callback still queued return
    // without acting.
    relayRunning = false;
    currentIndex = -1;
    activeRetryCount = 0;

    cancelActiveAnimator();
    removeCallbacks(startFirstRunnable);
    removeCallbacks(nextRunnable);

    stopOne(text0);
    stopOne(text1);

    applyIdleStyle(text0);
    applyIdleStyle(text1);
    text0.requestLayout();
    text1.requestLayout();
    text0.invalidate();
    text1.invalidate();
  }

  private void updateChildrenLayout() {
    int parentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    // Before the first layout getWidth is 0, so the measured width is used if there is one.
    if (parentWidth <= 0) {
      // Fall back to the measured width before the first layout pass
      int measuredWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
      if (measuredWidth > 0) {
        parentWidth = measuredWidth;
      }
    }

    // With parent 400 px at 25/75, w0 = 100 and w1 = 300. The gap is a margin outside w0, so the
    // children need the parent width plus the gap.
    if (ratioEnabled && parentWidth > 0) {
      int w0 = Math.round(parentWidth * (text0RatioPercent / 100.0f));
      int w1 = Math.round(parentWidth * (text1RatioPercent / 100.0f));

      LayoutParams p0 = new LayoutParams(Math.max(0, w0), ViewGroup.LayoutParams.WRAP_CONTENT);
      p0.rightMargin = textGapPx;
      text0.setLayoutParams(p0);

      LayoutParams p1 = new LayoutParams(Math.max(0, w1), ViewGroup.LayoutParams.WRAP_CONTENT);
      text1.setLayoutParams(p1);

      Log.i(TAG, "layout ratio parent=" + parentWidth + ", w0=" + w0
          + ", w1=" + w1 + ", gap=" + textGapPx);
      return;
    }

    LayoutParams p0;
    if (text0WidthPx > 0) {
      p0 = new LayoutParams(text0WidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      p0 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    p0.rightMargin = textGapPx;
    text0.setLayoutParams(p0);

    LayoutParams p1;
    // With parent 400, text0 120 and gap 10, text1 gets 270 px. Without both values, weight 1 lets
    // text1 fill whatever space text0 leaves.
    if (parentWidth > 0 && text0WidthPx > 0) {
      int w1 = Math.max(0, parentWidth - text0WidthPx - textGapPx);
      p1 = new LayoutParams(w1, ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      p1 = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    }
    text1.setLayoutParams(p1);
    Log.i(TAG, "layout fixed w0=" + text0WidthPx + ", w1="
        + ((parentWidth > 0 && text0WidthPx > 0) ? p1.width : "flex")
        + ", gap=" + textGapPx + ", parent=" + parentWidth);
  }

  private void runRelay(final int index) {
    if (!relayRunning) {
      return;
    }

    final RelayTextView active = index == 0 ? text0 : text1;
    final RelayTextView idle = index == 0 ? text1 : text0;

    // currentIndex is still advanced so that nextRunnable moves on to the other text.
    if (TextUtils.isEmpty(active.getText())) {
      Log.i(TAG, "runRelay empty text, skip. index=" + index);
      currentIndex = index;
      post(nextRunnable);
      return;
    }

    cancelActiveAnimator();
    removeCallbacks(nextRunnable);
    currentIndex = index;
    Log.i(TAG, "runRelay index=" + index + ", active=" + (active == text0 ? "text0" : "text1"));

    stopOne(idle);
    active.removeCallbacks(nextRunnable);
    // The check is posted so that this layout request can run before the active width is read.
    active.requestLayout();

    post(new Runnable() {
      @Override
      public void run() {
        if (!relayRunning) {
          return;
        }
        // A newer step or a stop since posting makes this check stale.
        if (currentIndex != index) {
          return;
        }

        final boolean ready = active.getVisibility() == VISIBLE && active.getWidth() > 0;
        if (!ready) {
          Log.w(TAG, "runRelay notReady index=" + index
              + ", vis=" + active.getVisibility()
              + ", width=" + active.getWidth()
              + ", retry=" + activeRetryCount);
          if (activeRetryCount < MAX_ACTIVE_RETRY) {
            activeRetryCount++;
            // Reposts this same Runnable, so the retry count is shared with the step that started
            // it.
            postDelayed(this, 120L);
            return;
          }

          activeRetryCount = 0;
          Log.w(TAG, "runRelay skipToNext index=" + index);
          // Gives up on this text and moves to the other one; the counter is reset so the next
          // text gets its own retries.
          postDelayed(nextRunnable, 220);
          return;
        }

        activeRetryCount = 0;

        int maxScroll = getMaxScroll(active);
        // Text that fits needs no scrolling, so it stays ellipsized for SHORT_STAY_MS.
        if (maxScroll <= 0) {
          Log.i(TAG, "runRelay short text, skip. index=" + index);
          applyIdleStyle(active);
          postDelayed(nextRunnable, SHORT_STAY_MS);
          return;
        }

        applyMarqueeStyle(active);
        startManualScroll(index, active, maxScroll + PixelUtil.dp2pxInt(EXTRA_SCROLL_PX));
      }
    });
  }

  private void startManualScroll(final int index, final TextView target, final int maxScroll) {
    if (maxScroll <= 0) {
      applyIdleStyle(target);
      target.invalidate();
      Log.i(TAG, "manual short index=" + index + ", stay=" + SHORT_STAY_MS);
      postDelayed(nextRunnable, SHORT_STAY_MS);
      return;
    }

    // Scroll speed is 70 px/s: 350 px gives 5000 ms, while 100 px gives 1428 ms, which is raised
    // to the 1800 ms floor.
    long duration = Math.max(SHORT_STAY_MS, (long) (maxScroll / MANUAL_SCROLL_SPEED_PX_PER_SEC * 1000f));
    Log.i(TAG, "manual start index=" + index + ", active=" + (target == text0 ? "text0" : "text1")
        + ", maxScroll=" + maxScroll + ", duration=" + duration);
    cancelActiveAnimator();

    ValueAnimator animator = ValueAnimator.ofInt(0, maxScroll);
    activeAnimator = animator;
    animator.setInterpolator(new LinearInterpolator());
    animator.setDuration(duration);
    animator.setStartDelay(ANIMATION_START_DELAY_MS);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        if (!relayRunning) {
          return;
        }
        if (currentIndex != index) {
          return;
        }
        int value = (Integer) valueAnimator.getAnimatedValue();
        target.scrollTo(value, 0);
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // cancel() also ends an animator; once its cancel handler has cleared activeAnimator, this
        // check ignores its end.
        if (activeAnimator != animation) {
          return;
        }
        activeAnimator = null;
        if (!relayRunning) {
          return;
        }
        if (currentIndex != index) {
          return;
        }
        // Snaps to the final offset in case the last frame fell short, then holds for END_HOLD_MS
        // before switching.
        target.scrollTo(maxScroll, 0);
        postDelayed(nextRunnable, END_HOLD_MS);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        if (activeAnimator == animation) {
          activeAnimator = null;
        }
      }
    });
    animator.start();
  }

  private void cancelActiveAnimator() {
    if (activeAnimator != null) {
      activeAnimator.cancel();
      activeAnimator = null;
    }
  }

  private void stopOne(TextView target) {
    target.removeCallbacks(nextRunnable);
  }

  /**
   * Ellipsis is removed so the full text is drawn and can scroll. The relay flag makes the view
   * report itself as focused.
   */
  private void applyMarqueeStyle(TextView target) {
    target.scrollTo(0, 0);
    target.setSelected(false);
    target.setSingleLine(true);
    target.setHorizontallyScrolling(true);
    target.setFocusable(true);
    target.setFocusableInTouchMode(true);
    target.setVisibility(VISIBLE);
    target.setAlpha(1.0f);
    target.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    target.setEllipsize(null);
    if (target instanceof RelayTextView) {
      ((RelayTextView) target).setRelayFocused(true);
    }
    target.setSelected(false);
  }

  /**
   * Ellipsis is placed in the middle above KitKat and at the end otherwise; scroll is reset so the
   * start of the text shows.
   */
  private void applyIdleStyle(TextView target) {
    target.clearAnimation();
    target.setVisibility(VISIBLE);
    target.setAlpha(1.0f);
    target.setGravity(target == text0 ? (Gravity.START | Gravity.CENTER_VERTICAL) : Gravity.CENTER);
    if (target instanceof RelayTextView) {
      ((RelayTextView) target).setRelayFocused(false);
    }
    target.setFocusable(false);
    target.setFocusableInTouchMode(false);
    target.setSelected(false);
    target.setHorizontallyScrolling(false);
    target.scrollTo(0, 0);
    target.setEllipsize(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);
  }

  private float getTextWidth(TextView target) {
    final CharSequence text = target.getText();
    return target.getPaint().measureText(text == null ? "" : text.toString());
  }

  /**
   * Never less than 1, even before layout.
   */
  private int getInnerWidth(TextView target) {
    return Math.max(1, target.getWidth() - target.getPaddingLeft() - target.getPaddingRight());
  }

  /**
   * A text measured at 500 px in a 300 px inner box gives 200; text that fits gives 0.
   */
  private int getMaxScroll(TextView target) {
    return Math.max(0, Math.round(getTextWidth(target) - getInnerWidth(target)));
  }

  /**
   * isFocused reports true while setRelayFocused(true) is in effect, even without real focus.
   */
  private static class RelayTextView extends TextView {
    private boolean relayFocused = false;

    RelayTextView(Context context) {
      super(context);
    }

    // Reports focus while this text is the active relay item
    @Override
    public boolean isFocused() {
      return relayFocused || super.isFocused();
    }

    void setRelayFocused(boolean relayFocused) {
      this.relayFocused = relayFocused;
    }
  }
}
