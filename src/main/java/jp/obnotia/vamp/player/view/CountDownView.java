/*
 * Badge that shows a countdown string and, when skipping is allowed, a close button beside it. The
 * constructor builds the whole view tree once. setText only updates the count label. setListener
 * stores the listener that is read when the close button is tapped.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.obnotia.vamp.R;

public final class CountDownView
        extends FrameLayout {

    /**
     * {@link CountDownView}のキャンセルボタン押下を受け取るリスナです。
     */
    public interface CancelListener {

    }
    /**
     * カウントダウン表示部です。
     */
    private final TextView mCountView;

    /**
     * 外部に提供するキャンセルボタン押下リスナです。
     */
    private CountDownView.CancelListener mListener;

    /**
     * {@link CountDownView}を構築します。
     *
     * @param context   {@link Context}
     * @param density   {@link DisplayMetrics#density}
     * @param isSkipTag 閉じるボタンを表示するかどうかのフラグです
     */
    public CountDownView(@NonNull final Context context,
                         final float density,
                         final boolean isSkipTag) {
        super(context);

        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        this.setBackgroundResource(R.drawable.jp_obnotia_vamp_count_down_style);

        final LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        this.addView(linear);

        mCountView = new TextView(context);
        mCountView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        mCountView.setTextColor(Color.WHITE);
        mCountView.setTextSize(14);
        mCountView.setGravity(Gravity.CENTER);
        // With the close button the label widens from 30 to 45 dp and gets 9 dp of left padding.
        // At density 2.0 that is 90 x 60 px with 18 px padding, against 60 x 60 px without the
        // button.
        if (isSkipTag) {
            mCountView.setLayoutParams(new ViewGroup.LayoutParams((int) (45.0 * density), (int) (30 * density)));
            mCountView.setPadding((int) (9.0 * density), 0, 0, 0);
        } else {
            mCountView.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) (30 * density), (int) (30 * density)));
        }

        linear.addView(mCountView);

        // The button exists only in skip mode, so in the other mode a listener given to
        // setListener is never called.
        if (isSkipTag) {
            final CloseButton button = new CloseButton(context, density);
            linear.addView(button);

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // The listener is read at tap time, so it can be set or replaced after
                    // construction. It must be a CancelAdapter or the cast throws
                    // ClassCastException. A null listener, or a null inner listener, makes the tap
                    // do nothing.
                    if (null != mListener) {

                        final CancelAdapter adapter = (CancelAdapter) mListener;
                        if (null != adapter.outer.listener) {

                            adapter.outer.listener.onCtlClickCancel();
                        }
                    }
                }
            });
        }

    }

    /**
     * カウントダウンを表示するテキストを設定します。
     *
     * @param count カウント
     */
    public void setText(final String count) {

        // The string is shown as given; the caller formats the remaining count.
        mCountView.setText(count);
    }

    /**
     * キャンセルボタン押下リスナを設定します。
     *
     * @param listener リスナのインスタンス
     */
    public void setListener(@Nullable final CountDownView.CancelListener listener) {

        mListener = listener;
    }

}
