/*
 * A pill-shaped toggle between the modes "3D" and "AR"; it starts in "3D". The label shows the
 * mode that a tap will switch to. Each click flips the mode and passes the new value to the
 * optional listener.
 */
package jp.obnotia.vamp.ar.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class ModeToggle extends FrameLayout implements View.OnClickListener {

  public interface ToggleListener {

    void onToggle(View v, final String kind);

  }

  private final TextView label;
  private String mode;
  private ToggleListener listener;

  public ModeToggle(Context context, float density) {
    super(context);

    this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    this.setBackgroundColor(Color.argb(255, 41, 98, 255));

    GradientDrawable gradientDrawable = new GradientDrawable();
    // The radius is half the 35 dp label height, which gives fully rounded ends; at density 2 that
    // is a 35 px radius on a 70 px tall label.
    gradientDrawable.setCornerRadius(density * 35 * 0.5f);
    gradientDrawable.setColor(Color.WHITE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      this.setBackground(gradientDrawable);
    } else {
      this.setBackgroundDrawable(gradientDrawable);
    }

    mode = "3D";

    label = new TextView(context);
    label.setText("AR");
    label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    label.setTextSize(14);
    label.setGravity(Gravity.CENTER);
    label.setTextColor(Color.argb(255, 41, 98, 255));
    label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (35 * density)));
    // Horizontal padding only, 12.25 dp on each side; the label's height is already fixed by its
    // layout params.
    int padding = (int) (12.25 * density);
    label.setPadding(padding, 0, padding, 0);

    addView(label);

    this.setOnClickListener(this);
  }

  public String getMode() {
    return mode;
  }

  public void setOnToggleListener(@Nullable ToggleListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View v) {
    // 3Dのとき
    if (mode.equals("3D")) {
      // From "3D" the mode becomes "AR" and the label changes to "3D", the mode the next tap would
      // choose; the comparison is case-sensitive, so any mode other than "3D" switches back to
      // "3D".
      mode = "AR";
      label.setText("3D");
    } else {
      mode = "3D";
      label.setText("AR");
    }

    if (listener != null) {
      listener.onToggle(this, mode);
    }
  }
}
