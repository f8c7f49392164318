/*
 * Extends the ZXing camera scanner view with a white hint text placed below the scan framing
 * rectangle. The overlay is built lazily from buildLuminanceSource, which runs for each preview
 * frame, and addLayout's null check keeps it to a single build. calculateTextMargin turns the
 * screen resolution, the action bar height and the framing rectangle into the text's top margin.
 * dpToPx converts the fixed side and bottom margins using the display's horizontal dpi.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.PlanarYUVLuminanceSource;

import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CustomScannerView extends ZXingScannerView {

    int width;
    int height;
    RelativeLayout mLayout;
    TextView mTextView;

    public CustomScannerView(Context context) {
        super(context);
    }

    /**
     * Returns at once after the first call, because mLayout is then non-null.
     */
    public void addLayout() {
        if(mLayout == null) {
            mLayout = new RelativeLayout(getContext());

            mLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            TypedValue tv = new TypedValue();
            // Pads the overlay down by the theme's action bar height so the text is placed below a
            // bar drawn over the camera. If the attribute does not resolve, no padding is added.
            if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                mLayout.setPadding(0,actionBarHeight,0,0);
            }

            mTextView = new TextView(getContext());
            mTextView.setText(getContext().getString(R.string.camera_text));
            mTextView.setTextSize(16);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            calculateTextMargin();

            // Side margins are 30dp and the bottom margin is 80dp. The top margin puts the text
            // just under the framing rectangle.
            layoutParams.setMargins(dpToPx(30),
                                    calculateTextMargin(),
                                    dpToPx(30),
                                    dpToPx(80));

            mTextView.setLayoutParams(layoutParams);

            mLayout.addView(mTextView);
            addView(mLayout);
        }
    }

    @Override
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height){

        // Adds the text overlay once, on the first preview frame
        addLayout();

        return super.buildLuminanceSource(data, width, height);
    }

    /**
     * The margin is the framing rectangle's bottom edge, minus the action bar height (0 if
     * unresolved), plus 20 px. For example, a bottom of 900 and a bar of 168 give 900 - 168 + 20 =
     * 752.
     */
    public int calculateTextMargin() {

        Point size = DisplayUtils.getScreenResolution(getContext());

        width = size.x;
        height = size.y;

        int actionBarHeight=0;

        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getContext().getResources().getDisplayMetrics());
        }

        // Before a framing rectangle exists it returns null, and the margin then falls back to 0.
        Rect rect = getFramingRectInPreview(width, height);

        if (rect == null) {
            return 0;
        }
        return rect.bottom - actionBarHeight + 20;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by xdpi over the 160 dpi baseline. With xdpi 320 the factor is 2, so 30 dp gives
        // 60 px and 80 dp gives 160 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
}
