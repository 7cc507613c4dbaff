/*
 * Small "i" badge that expands into a message on the first tap and reports an opt-out request on
 * later taps. The constructor builds a horizontal layout holding the mark and the hidden message,
 * then registers the view as its own click listener. onClick advances a tap counter, and the count
 * decides which of the two actions runs.
 */
package jp.obnotia.vamp.player.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import jp.obnotia.vamp.R;

public final class InfoMarkView
        extends FrameLayout
        implements View.OnClickListener {

    public interface OptOutListener {

    }

    /**
     * Holds the "i" mark and the message side by side; it fades in together with the message.
     */
    private final LinearLayout markLayout;

    /**
     * 押下された回数を管理します。
     */
    private int clickCount;

    /**
     * インフォメッセージを表示するテキスト部品です。
     */
    private final TextView messageView;

    /**
     * OptOut リスナーのインスタンスです。
     */
    private OptOutListener optOutListener;

    @Override
    public void onClick(final View v) {

        // The counter only grows and is never reset, so the message stays shown after the first
        // tap and every later tap goes to the opt-out branch.
        this.clickCount++;

        if (this.clickCount == 1) {

            this.messageView.setVisibility(View.VISIBLE);

            // The message slides in from 100 px to the left while fading from transparent to
            // opaque over 400 ms. The mark layout fades in over the same 400 ms, so both appear
            // together.
            final PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("translationX", -100, 0);
            final PropertyValuesHolder holderA = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
            final ObjectAnimator animatorA = ObjectAnimator
                    .ofPropertyValuesHolder(this.messageView, holderX, holderA);
            animatorA.setDuration(400);
            animatorA.start();

            final ObjectAnimator animatorB = ObjectAnimator.ofFloat(this.markLayout, "alpha", 0.0f, 1.0f);
            animatorB.setDuration(400);
            animatorB.start();


        } else if (this.clickCount >= 2) {

            // The listener must be an OptOutAdapter or the cast throws. A missing listener or
            // inner listener makes the tap do nothing.
            if (null != this.optOutListener) {

                final OptOutAdapter adapter = (OptOutAdapter) this.optOutListener;
                if (null != adapter.outer.listener) {

                    adapter.outer.listener.onCtlClickOptOutLink();
                }
            }
        }
    }

    public InfoMarkView(final Context context,
                        final String message,
                        final float density) {

        super(context);
        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        markLayout = new LinearLayout(context);
        markLayout.setOrientation(LinearLayout.HORIZONTAL);
        markLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        markLayout.setBackgroundResource(R.drawable.jp_obnotia_vamp_i_mark_style);

        this.addView(markLayout);

        final TextView iMark = new TextView(context);
        iMark.setText("i");
        iMark.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        iMark.setTextColor(Color.GRAY);
        iMark.setTextSize(12);
        iMark.setGravity(Gravity.CENTER);
        // The mark is a 20 dp square, which is 60 x 60 px at density 3.0. The message uses the
        // same 20 dp height so the two line up.
        iMark.setLayoutParams(new ViewGroup.LayoutParams((int) (20 * density), (int) (20 * density)));
        iMark.setBackgroundResource(R.drawable.jp_obnotia_vamp_i_mark_style);

        markLayout.addView(iMark);

        this.messageView = new TextView(context);
        this.messageView.setText(message);
        this.messageView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        this.messageView.setTextColor(Color.GRAY);
        this.messageView.setTextSize(12);
        this.messageView.setGravity(Gravity.CENTER);
        this.messageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (20 * density)));
        // 7 dp of padding before the text separates it from the mark, and 10 dp after it separates
        // it from the layout's right edge.
        this.messageView.setPadding((int) (7.0 * density), 0, (int) (10.0 * density), 0);

        markLayout.addView(this.messageView);

        // 初期状態は非表示
        this.messageView.setVisibility(View.GONE);

        // Registering here makes a tap anywhere on the badge call onClick.
        this.setOnClickListener(this);
    }

    /**
     * Opt-Out 情報リンクボタンのタップ操作発生時のリスナーを設定します。
     *
     * @param listener 設定したいリスナーのインスタンス
     */
    public void setOptOutListener(@Nullable final InfoMarkView.OptOutListener listener) {

        optOutListener = listener;
    }
}
