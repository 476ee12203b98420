/*
 * Registers the pair view with Hippy under CLASS_NAME and forwards each prop to the matching view
 * setter. Width, size and gap props arrive in dp and are converted to pixels and rounded up before
 * being passed on. Focus changes on the view are mirrored into its selected state.
 */
package com.tencent.extend.views;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.mtt.hippy.utils.PixelUtil;

@HippyController(name = RelayMarqueePairViewController.CLASS_NAME)
public class RelayMarqueePairViewController  extends HippyViewController<RelayMarqueePairView> {

  private static final String TAG = "RelayPairView";
  public static final String CLASS_NAME = "RelayMarqueePairView";

  /**
   * Only the overload that receives params builds a view, always passing false for createNative.
   */
  @Override
  protected View createViewImpl(Context context) {
    return null;
  }

  @Override
  protected View createViewImpl(Context context, HippyMap params) {
    return new RelayMarqueePairView(context, params, false);
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    super.onFocusChange(view, hasFocus);
    Log.i(TAG, "onFocusChange hasFocus=" + hasFocus + ", view=" + view);
    // Selected state follows focus, so the view stays selected only while it holds focus.
    view.setSelected(hasFocus);
  }

  @HippyControllerProps(name = "text0", defaultType = HippyControllerProps.STRING, defaultString = "")
  public void setText0(RelayMarqueePairView view, String text) {
    Log.i(TAG, "prop text0=" + text + ", view=" + view);
    view.setText0(text);
  }

  @HippyControllerProps(name = "text1", defaultType = HippyControllerProps.STRING, defaultString = "")
  public void setText1(RelayMarqueePairView view, String text) {
    Log.i(TAG, "prop text1=" + text + ", view=" + view);
    view.setText1(text);
  }

  @HippyControllerProps(name = "text0Color", defaultType = HippyControllerProps.STRING)
  public void setText0Color(RelayMarqueePairView view, String color) {
    Log.i(TAG, "prop text0Color=" + color);
    view.setText0Color(color);
  }

  @HippyControllerProps(name = "text1Color", defaultType = HippyControllerProps.STRING)
  public void setText1Color(RelayMarqueePairView view, String color) {
    Log.i(TAG, "prop text1Color=" + color);
    view.setText1Color(color);
  }

  /**
   * The dp value is rounded up, so 10 dp at density 1.5 gives 15 px and 7 dp gives ceil(10.5) = 11
   * px.
   */
  @HippyControllerProps(name = "text0Width", defaultType = HippyControllerProps.NUMBER)
  public void setText0Width(RelayMarqueePairView view, int widthDp) {
    Log.i(TAG, "prop text0Width=" + widthDp);
    view.setText0WidthPx((int) Math.ceil(PixelUtil.dp2px(widthDp)));
  }

  @HippyControllerProps(name = "text0Size", defaultType = HippyControllerProps.NUMBER)
  public void setText0Size(RelayMarqueePairView view, int sizeDp) {
    Log.i(TAG, "prop text0Size=" + sizeDp);
    view.setText0SizePx((int) Math.ceil(PixelUtil.dp2px(sizeDp)));
  }

  @HippyControllerProps(name = "text1Size", defaultType = HippyControllerProps.NUMBER)
  public void setText1Size(RelayMarqueePairView view, int sizeDp) {
    Log.i(TAG, "prop text1Size=" + sizeDp);
    view.setText1SizePx((int) Math.ceil(PixelUtil.dp2px(sizeDp)));
  }

  /**
   * The view clamps a negative gap to 0 and recomputes its children's widths.
   */
  @HippyControllerProps(name = "textGap", defaultType = HippyControllerProps.NUMBER)
  public void setTextGap(RelayMarqueePairView view, int gapDp) {
    Log.i(TAG, "prop textGap=" + gapDp);
    view.setTextGapPx((int) Math.ceil(PixelUtil.dp2px(gapDp)));
  }

  @HippyControllerProps(name = "textRatio", defaultType = HippyControllerProps.ARRAY)
  public void setTextRatio(RelayMarqueePairView view, HippyArray ratio) {
    // A missing array, or one with fewer than two entries, leaves the current ratio in place;
    // entries past the second are ignored.
    if (ratio == null || ratio.size() < 2) {
      return;
    }

    float r0 = (float) ratio.getDouble(0);
    float r1 = (float) ratio.getDouble(1);
    Log.i(TAG, "prop textRatio=[" + r0 + "," + r1 + "]");
    view.setWidthRatioPercent(r0, r1);
  }
}
