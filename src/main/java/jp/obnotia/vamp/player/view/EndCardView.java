/*
 * Builds and drives the overlay drawn over a video ad and its end card. initViews stacks a top bar
 * (close button, sound icons, countdown), a weighted clickable middle area and a bottom bar (info
 * mark, action button). loadAd parses the click URL into link info, may add a hidden web view that
 * loads the link's url, and builds an action button whose label is the wait text or the auto text
 * depending on the toggled flag. showVideo and showEndCard then switch visibility between the
 * playback and end-card states, reporting events through notifyCtlClick. The toggled flag, both
 * texts and the button are state shared by these calls, and toggleButtonText expects loadAd to
 * have created the button.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import jp.obnotia.vamp.ad.OverlayElement;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.ad.LinkOpenMode;
import jp.obnotia.vamp.player.ad.PlayerUtils;
import jp.obnotia.vamp.player.model.AdOption;
import jp.obnotia.vamp.player.model.VideoAd;
import jp.obnotia.vamp.util.CommonUtils;
import jp.obnotia.vamp.util.ProgressParser;

public class EndCardView extends PlayerControls {

    /**
     * Selects autoText over waitText on the button, and when true at showEndCard it makes that
     * method post an automatic "install_button" click.
     */
    private boolean toggled;

    /**
     * Exists only after a loadAd whose link opens in WEBVIEW mode; stays hidden until showEndCard,
     * and is destroyed by the next such loadAd or by release.
     */
    private WebContainerView webView;

    /**
     * Rebuilt by each loadAd and left null when there is no wait text or no usable auto text;
     * showEndCard and showVideo branch on whether it is null.
     */
    private TextView installButton;

    /**
     * Label shown while not toggled; comes from the "button_wait" link key or the ad option's
     * label, and keeps its earlier value (null at first) when neither branch in loadAd applies.
     */
    private String waitText;

    /**
     * Label shown while toggled; comes from the "button_auto" link key or the ad option's
     * description.
     */
    private String autoText;

    private FrameLayout topLayout;

    private FrameLayout bottomLayout;

    /**
     * Fills all height between the bars; its tag is switched between "clickable_area" during
     * playback and "install_button" on the end card when a button exists.
     */
    private FrameLayout clickableArea;

    private TextView clickableText;

    private FrameLayout soundIconLayout;

    private CloseButton closeButton;

    /**
     * Bound to the looper of the thread that constructs the view; used to defer the automatic
     * button click until after showEndCard returns.
     */
    private Handler handler = new Handler();

    /**
     * Prepares the overlay for one ad from its processed click URL; a null videoAd or one without
     * an option falls back to texts carried in the URL's link info.
     */
    public void loadAd(String processedUrl, final boolean toggled, VideoAd videoAd) {
        this.toggled = toggled;
        final Context context = getContext();

        HashMap<String, String> linkInfo = PlayerUtils.buildLinkInfo(context, processedUrl);
        LinkOpenMode visitKind = PlayerUtils.parseActionType(linkInfo);

        DebugLog.log(linkInfo.toString());

        // Only the WEBVIEW open mode gets an embedded page; other modes add no web view and leave
        // any earlier one in place.
        if (visitKind == LinkOpenMode.WEBVIEW) {
            // A web view from an earlier call is released, so two never stack.
            if (webView != null) {
                webView.destroy();
            }
            webView = new WebContainerView(context, new ToolbarCallbacks(this) {
                @Override
                void selectMenu(int selectedId) {
                    switch (selectedId) {
                        case 0: {
                            webView.reload();
                            break;
                        }
                        case 1: {
                            ProgressParser.copyToClipboard(context, webView.getUrl());
                            Toast.makeText(context, "リンクをコピーしました。", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case 2: {
                            if (!PlayerUtils.openUrl(context, webView.getUrl(), false)) {
                                CommonUtils.logWarning("launch failed.");
                            }
                            break;
                        }
                    }
                }
            });

            // Hidden so the page can load while the video plays; showEndCard makes it visible.
            webView.setVisibility(View.INVISIBLE);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;

            addView(webView, lp);

            // A link without a "url" key loads an empty string instead of passing null.
            String urlParam = linkInfo.get("url");
            if (urlParam == null) {
                urlParam = "";
            }

            webView.loadUrl(urlParam);
        }

        // Missing "button_wait" or "button_auto" keys become empty strings, which the checks below
        // treat as absent.
        if (videoAd == null || videoAd.getOption() == null) {

            String buttonWait = linkInfo.get("button_wait");
            waitText = (buttonWait == null) ? "" : buttonWait;

            String buttonAuto = linkInfo.get("button_auto");
            autoText = (buttonAuto == null) ? "" : buttonAuto;

        } else if (!TextUtils.isEmpty(videoAd.getClickThroughUrl())) {

            waitText = videoAd.getOption().getLabel();
            autoText = videoAd.getOption().getDescription();
        }

        // The previous button is detached first so repeated loadAd calls never leave two buttons
        // in the bottom bar.
        if (installButton != null) {
            PlayerUtils.removeFromParent(installButton);
            installButton = null;
        }

        // With no wait text no button is built, so showEndCard falls back to the clickable text if
        // one was set.
        if (waitText != null && waitText.length() > 0) {

            if (videoAd == null || videoAd.getOption() == null) {
                // Returning here leaves installButton null and also skips hiding the clickable
                // text.
                if (TextUtils.isEmpty(autoText)) {
                    return;
                }

                installButton = createTextView(
                        Gravity.BOTTOM | Gravity.END,
                        (toggled) ? autoText : waitText,
                        bottomLayout,
                        5, 5, 100);
            } else {

                AdOption option = videoAd.getOption();
                int level = option.getLevel();

                float sizeRatio;

                // Option level picks a base size ratio: 1 gives 1.5, 3 gives 2.5, 4 gives 3, 5
                // gives 3.5, and 2 or any other value gives 2.
                switch (level) {
                    case 1:
                        sizeRatio = 1.5f;
                        break;
                    case 3:
                        sizeRatio = 2.5f;
                        break;
                    case 4:
                        sizeRatio = 3;
                        break;
                    case 5:
                        sizeRatio = 3.5f;
                        break;
                    default:
                        sizeRatio = 2;
                        break;
                }

                // The ratio is scaled by the longer screen side over 1920, so a 1080x1920 screen
                // keeps it unchanged.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                if (dm != null) {

                    int value;
                    if (dm.heightPixels > dm.widthPixels) {
                        value = dm.heightPixels;
                    } else {
                        value = dm.widthPixels;
                    }

                    sizeRatio *= value / 1920f;
                }

                // For example level 4 on a 1080x1920 screen: ratio 3, distance (int)(5 + 18) = 23,
                // where the no-option button uses a fixed 5.
                int distance = (int) (5 + sizeRatio * 6);

                installButton = createTextView(
                        Gravity.BOTTOM | Gravity.END,
                        (toggled) ? autoText : waitText,
                        bottomLayout,
                        distance, 5, 120);

                styleButton(installButton, toggled);

                // A non-skippable option keeps the button hidden here; showEndCard later makes it
                // visible.
                if (!option.isSkippable()) {
                    installButton.setVisibility(View.INVISIBLE);
                }
            }

            setupView(installButton, "install_button", true);

            // The button takes the place of the clickable text in the bottom-end corner, so the
            // text is hidden.
            if (clickableText != null) {
                clickableText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Gives the button a rounded rectangle whose corner radius follows the shorter screen side:
     * scale is that side over 480 when it exceeds 200, else 1, so a 1080-pixel side gives 2.25 and
     * a radius of 7.5 × 2.25 = 16.875 px. Toggled uses a light blue fill, a 3 px white stroke and
     * black text; untoggled a solid blue fill with white text.
     */
    private void styleButton(TextView installButton, final boolean toggled) {
        // The old background is cleared before the new drawable is set.
        PlayerUtils.setBackgroundCompat(installButton, null);

        float scale;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int iconScaleLimit = 200;
        final int standardResolution = 480;

        int minScreen = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (minScreen > iconScaleLimit) {
            scale = minScreen / (float) standardResolution;
        } else {
            scale = 1.0f;
        }

        GradientDrawable drawable = new GradientDrawable();
        if (toggled) {
            final int radiusAvg = 15;
            final float radius = radiusAvg / 2f;

            final int lineWidth = 3;

            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(Color.rgb(0xC2, 0xD1, 0xEA));
            drawable.setStroke(lineWidth, Color.WHITE);
            drawable.setCornerRadius(radius * scale);

            installButton.setTextColor(Color.BLACK);
        } else {

            final int radiusAvg = 15;
            final float radius = radiusAvg / 2f;
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(Color.rgb(0x29, 0x62, 0xFF));
            drawable.setCornerRadius(radius * scale);

            installButton.setTextColor(Color.WHITE);
        }

        PlayerUtils.setBackgroundCompat(installButton, drawable);
    }

    public EndCardView(@NonNull Context context, boolean skippable) {
        super(context, skippable);
    }

    /**
     * Returns null for any ordinal past 5 and also when the matching view has not been built yet.
     */
    @Nullable
    public View getView(@NonNull OverlayElement overlayElement) {
        // cases follow the declaration order of OverlayElement
        switch (overlayElement.ordinal()) {
            case 0:
                return topLayout;
            case 1:
                return bottomLayout;
            case 2:
                return countDownView;
            case 3:
                return infoMarkView;
            case 4:
                return soundIconLayout;
            case 5:
                return closeButton;
        }

        return null;
    }

    /**
     * Destroys the web view before the superclass releases the shared controls.
     */
    @Override
    public void release() {
        if (closeButton != null) {
            closeButton = null;
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.release();
    }

    /**
     * Converts density-independent padding to pixels: 15 dp on the sides in both orientations,
     * with 15 dp above the top bar and below the bottom bar in portrait and 18 dp in landscape; at
     * density 2 that is 30 px sides and 36 px in landscape. Needs initViews to have built both
     * bars.
     */
    public void applyPadding(int orientation) {
        int paddingTop, paddingBottom;
        int paddingSide;

        float scale = getResources().getDisplayMetrics().density;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            paddingSide = (int) (15 * scale);
            paddingTop = paddingSide;
            paddingBottom = 0;
            topLayout.setPadding(paddingSide, paddingTop, paddingSide, paddingBottom);

            paddingTop = 0;
            paddingBottom = paddingSide;
            bottomLayout.setPadding(paddingSide, paddingTop, paddingSide, paddingBottom);

        } else {
            paddingSide = (int) (15 * scale);
            paddingTop = (int) (18 * scale);
            paddingBottom = 0;
            topLayout.setPadding(paddingSide, paddingTop, paddingSide, paddingBottom);

            paddingTop = 0;
            paddingBottom = (int) (18 * scale);
            bottomLayout.setPadding(paddingSide, paddingTop, paddingSide, paddingBottom);
        }
    }

    @Override
    protected void initViews(@NonNull Context context, boolean skippable) {
        // A touch goes to a single child instead of being split across several.
        setMotionEventSplittingEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Children cannot take focus, so key focus stays on this view.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        float scale = getResources().getDisplayMetrics().density;

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams mainLp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        mainLp.gravity = Gravity.CENTER;
        addView(linearLayout, mainLp);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        topLayout = new FrameLayout(context);
        topLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.addView(topLayout, lp);

        // Zero height with weight 1 makes the clickable area take all height the two wrap-content
        // bars leave.
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1.0f;
        clickableArea = new FrameLayout(context);
        setupView(clickableArea, "clickable_area", true);
        clickableArea.setBackgroundColor(Color.TRANSPARENT);
        clickableArea.setVisibility(View.VISIBLE);
        linearLayout.addView(clickableArea, lp);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomLayout = new FrameLayout(context);
        bottomLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.addView(bottomLayout, lp);

        closeButton = new CloseButton(context, scale);
        setupView(closeButton, "close_button", false);
        closeButton.setVisibility(View.INVISIBLE);

        // Relies on CloseButton carrying FrameLayout layout params of its own, since only their
        // gravity is changed here.
        FrameLayout.LayoutParams cParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        // Close button and countdown share the top-end corner; showVideo and showEndCard show only
        // one of them at a time.
        cParams.gravity = Gravity.TOP | Gravity.END;
        topLayout.addView(closeButton);

        soundIconLayout = new FrameLayout(context);
        soundIconLayout.setBackgroundColor(Color.TRANSPARENT);
        soundIconLayout.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams soundIconLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        soundIconLayoutParams.gravity = Gravity.TOP | Gravity.START;
        topLayout.addView(soundIconLayout, soundIconLayoutParams);

        // Both sound icons are 30 dp, start invisible and overlap in the centre of their layout;
        // PlayerView's mute and unmute pick which one shows.
        int normalSize = (int) (30 * scale);
        soundOffIcon = new ImageView(context);
        soundOffIcon.setVisibility(View.INVISIBLE);
        soundOffIcon.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams sParams = new FrameLayout.LayoutParams(normalSize, normalSize);
        sParams.gravity = Gravity.CENTER;
        soundOffIcon.setLayoutParams(sParams);

        soundIconLayout.addView(soundOffIcon);
        setupIcon(soundOffIcon, "adgp_vamp_soundoff.png");

        soundOnIcon = new ImageView(context);
        soundOnIcon.setVisibility(View.INVISIBLE);
        soundOnIcon.setBackgroundColor(Color.TRANSPARENT);
        sParams = new FrameLayout.LayoutParams(normalSize, normalSize);
        sParams.gravity = Gravity.CENTER;
        soundOnIcon.setLayoutParams(sParams);
        soundIconLayout.addView(soundOnIcon);

        setupIcon(soundOnIcon, "adgp_vamp_soundon.png");

        countDownView = new CountDownView(context, scale, skippable);
        cParams = (FrameLayout.LayoutParams) countDownView.getLayoutParams();
        cParams.gravity = Gravity.TOP | Gravity.END;
        topLayout.addView(countDownView);

        infoMarkView = new InfoMarkView(context, "Privacy Policy", scale);
        cParams = (FrameLayout.LayoutParams) infoMarkView.getLayoutParams();
        cParams.gravity = Gravity.BOTTOM;
        bottomLayout.addView(infoMarkView);
    }

    /**
     * Switches to the end-card state. When isEnable is false the clickable area and text are
     * hidden; when true, an existing button retags the clickable area as "install_button" so taps
     * there count as the button, otherwise the clickable text is shown.
     */
    @Override
    public void showEndCard(boolean isEnable) {
        countDownView.setVisibility(View.INVISIBLE);
        soundIconLayout.setVisibility(View.INVISIBLE);
        infoMarkView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        if (!isEnable) {
            if (clickableArea != null) {
                clickableArea.setVisibility(View.INVISIBLE);
            }

            if (clickableText != null) {
                clickableText.setVisibility(View.INVISIBLE);
            }

        } else {

            if (installButton != null) {
                clickableArea.setTag("install_button");
            } else if (clickableText != null) {
                clickableText.setVisibility(View.VISIBLE);
            }
        }

        // Revealing the preloaded page is reported as a "show_endcard" event.
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            notifyCtlClick("show_endcard");
        }

        if (installButton != null) {
            installButton.setVisibility(View.VISIBLE);

            if (toggled) {
                // Posted rather than called directly, so the automatic click is reported after
                // this state change has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyCtlClick("install_button");
                    }
                });
            }
        }
    }

    /**
     * Restores the playback state: countdown and sound icons shown, close button and web view
     * hidden, and the clickable area tagged back to "clickable_area" when a button exists.
     */
    @Override
    public void showVideo() {
        countDownView.setVisibility(View.VISIBLE);
        soundIconLayout.setVisibility(View.VISIBLE);
        infoMarkView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.INVISIBLE);

        if (installButton != null) {
            clickableArea.setTag("clickable_area");
        }

        if (clickableText != null) {
            clickableText.setVisibility(View.INVISIBLE);
        }

        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The text view is created once and only relabelled afterwards; a null or empty text removes
     * it and clears the reference.
     */
    @Override
    public void setClickableText(String clickTxt) {
        if (clickTxt != null && clickTxt.length() > 0) {
            if (clickableText == null) {
                clickableText = createTextView(Gravity.BOTTOM | Gravity.END, clickTxt, bottomLayout, 5, 5, 100);
                setupView(clickableText, "clickable_text", true);
            }
            clickableText.setText(clickTxt);
        } else {
            if (clickableText != null) {
                PlayerUtils.removeFromParent(clickableText);
                clickableText = null;
            }
        }
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    /**
     * Same ordinal mapping as getView, reporting whether that view has been built.
     */
    public boolean hasView(@NonNull OverlayElement overlayElement) {
        // cases follow the declaration order of OverlayElement
        switch (overlayElement.ordinal()) {
            case 0:
                return topLayout != null;
            case 1:
                return bottomLayout != null;
            case 2:
                return countDownView != null;
            case 3:
                return infoMarkView != null;
            case 4:
                return soundIconLayout != null;
            case 5:
                return closeButton != null;
        }

        return false;
    }

    /**
     * Without a web view there is no history, so false is returned.
     */
    public boolean canWebGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }

        return false;
    }

    public void webGoBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public boolean isToggled() {
        return toggled;
    }

    /**
     * Flips the flag, then relabels and restyles the button to match; installButton must not be
     * null here.
     */
    public void toggleButtonText() {
        toggled = !toggled;

        installButton.setText((toggled) ? autoText : waitText);

        styleButton(installButton, toggled);
    }
}
