package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

import jp.obnotia.vamp.player.ad.PlayerUtils;

/**
 * The controls laid over the video. Subclasses build their views in initViews, which the
 * constructor calls. A tap on a view set up with setupView is reported with the view's tag as the
 * click key, so a subclass can change what a view does by changing its tag.
 */
public abstract class PlayerControls extends FrameLayout {

    /**
     * Receives the taps on the controls.
     */
    public interface ControlsListener {
        void notifyCtlClick(String clickKey);

        void mute();

        void unmute();
    }

    protected CountDownView countDownView;

    protected InfoMarkView infoMarkView;

    protected ImageView soundOnIcon;

    protected ImageView soundOffIcon;

    private ControlsListener listener;

    public PlayerControls(@NonNull Context context, boolean skippable) {
        super(context);
        initViews(context, skippable);
    }

    protected abstract void initViews(@NonNull Context context, boolean skippable);

    public abstract void showEndCard(boolean isEnable);

    public abstract void showVideo();

    public abstract void setClickableText(String clickTxt);

    public void setListener(ControlsListener listener) {
        this.listener = listener;
    }

    /**
     * Reports taps on the view with its tag, which starts as clickKey. Every view set up here
     * takes taps, the close button (clickable false) as well, so the flag changes nothing.
     */
    protected void setupView(View view, String clickKey, boolean clickable) {
        view.setTag(clickKey);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCtlClick((String) v.getTag());
            }
        });
    }

    /**
     * Shows the asset's image in a sound icon. A tap on the sound-on icon mutes, a tap on the
     * sound-off icon unmutes.
     */
    protected void setupIcon(final ImageView imageView, String assetName) {
        InputStream is = null;
        try {
            is = getContext().getAssets().open(assetName);
            imageView.setImageBitmap(BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (imageView == soundOnIcon) {
                    listener.mute();
                } else {
                    listener.unmute();
                }
            }
        });
    }

    /**
     * Adds a white text to the parent at the gravity.
     *
     * @param paddingDp padding around the text, in dp
     * @param marginDp  margin to the parent's edges, in dp
     * @param sizePercent text size against the 14sp default, in percent
     */
    protected TextView createTextView(int gravity, String text, ViewGroup parent,
                                      int paddingDp, int marginDp, int sizePercent) {
        float density = getResources().getDisplayMetrics().density;
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14 * sizePercent / 100f);
        int padding = (int) (paddingDp * density);
        textView.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        int margin = (int) (marginDp * density);
        lp.setMargins(margin, margin, margin, margin);
        parent.addView(textView, lp);
        return textView;
    }

    protected void notifyCtlClick(String clickKey) {
        if (listener != null) {
            listener.notifyCtlClick(clickKey);
        }
    }

    /**
     * An action of the end card's toolbar, reported as a tap with that key.
     */
    void callbackToolbarAction(String action) {
        notifyCtlClick(action);
    }

    /**
     * Drops the listener and empties the controls, recycling their images.
     */
    public void release() {
        listener = null;
        PlayerUtils.recycleViews(this);
    }
}
