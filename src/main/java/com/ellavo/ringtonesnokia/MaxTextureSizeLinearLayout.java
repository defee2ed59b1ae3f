/*
 * Layout whose first draw copies the canvas's maximum bitmap width and height into the shared
 * TextureLimits fields, but only on a hardware-accelerated canvas on API 14 or later. It then
 * turns drawing off again.
 */
package com.ellavo.ringtonesnokia;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // LinearLayout skips onDraw by default; without this, the limits are never read.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  // Records the canvas texture limits once, then stops drawing
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if(canvas.isHardwareAccelerated()) {
        TextureLimits.maxWidth  = canvas.getMaximumBitmapWidth();
        TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
      }
    }
    setWillNotDraw(true);
  }
}
