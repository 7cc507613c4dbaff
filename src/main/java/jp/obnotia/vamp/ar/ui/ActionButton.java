/*
 * Builds a rounded blue button with a centred, white, bold label. The text size, padding and
 * margins are derived from the screen density and the shorter side of the display. Clicks on the
 * frame go to an optional ClickListener, which receives the button itself as the view.
 */
package jp.obnotia.vamp.ar.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ActionButton extends FrameLayout implements View.OnClickListener {

  public interface ClickListener {

    void onClick(View v);

  }

  private ClickListener clickListener;
  private final TextView label;

  public ActionButton(Context context, final String text) {
    super(context);

    DisplayMetrics metrics = context
        .getResources().getDisplayMetrics();

    float density = metrics.density;

    GradientDrawable gradientDrawable = new GradientDrawable();
    // 40 * density * 0.1 is 4 dp in pixels, for example 8 px at density 2; the 3 px white stroke
    // does not scale with density.
    gradientDrawable.setCornerRadius(40 * density * 0.1f);
    gradientDrawable.setColor(Color.argb(255, 41, 98, 255));
    gradientDrawable.setStroke(3, Color.WHITE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setBackground(gradientDrawable);
    } else {
      setBackgroundDrawable(gradientDrawable);
    }

    label = new TextView(context);
    label.setText(text);
    label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    label.setGravity(Gravity.CENTER);
    label.setTextColor(Color.WHITE);
    float scale = 1;

    float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);

    // Above 200 px the text size grows with the short side against a 480 px baseline: a 1080 px
    // short side gives scale 2.25 and 38.25 px text; otherwise the text is 17 sp and scale stays
    // 1.
    if (shortSide > 200) {
      scale = shortSide / 480;
      label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * scale);
    } else {
      label.setTextSize(17);
    }

    // At density 3 this gives 15 px of vertical padding and 30 px of horizontal padding on the
    // label.
    int padding = (int) Math.floor(5.f * density);
    label.setPadding(padding * 2, padding, padding * 2, padding);

    label.setMinWidth((int) (100 * scale));
    // The height is a fixed 40 dp in pixels; only the width follows the label, which is at least
    // 100 * scale pixels wide.
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (40 * density));
    padding = (int) Math.floor(5.f * density * scale);
    layoutParams.setMargins(padding, padding, padding, padding);

    this.setLayoutParams(layoutParams);

    addView(label);

    setOnClickListener(this);
  }

  public void setOnActionListener(ClickListener listener) {
    clickListener = listener;
  }

  @Override
  public void onClick(View v) {
    if (clickListener != null) {
      clickListener.onClick(this);
    }
  }
}
