/*
 * Horizontal bar of fixed height holding a close icon, a title and subtitle stack that fills the
 * remaining width, and a menu icon shown only when items exist. IconDrawable draws the icons in
 * code inside pressed and normal state lists. Close taps and menu selections go to menuListener,
 * which the click handlers cast to ToolbarCallbacks.
 */
package jp.obnotia.vamp.player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class ToolbarView
        extends LinearLayout {

    public interface MenuListener {

    }

    /**
     * Package-visible so CloseClickListener can read it. When it is null, close taps and menu
     * selections are ignored.
     */
    MenuListener menuListener;

    private TextView titleView;

    private TextView subtitleView;

    /**
     * Edge of each icon in pixels, 48 dp rounded down; it is also the bar's measured height.
     */
    private int iconSize;

    private ImageView menuButton;

    /**
     * Labels for the popup menu, where each index is also the menu item id; null after reset.
     */
    private ArrayList<String> menuItems = new ArrayList<>();


    @SuppressWarnings("deprecation")
    public ToolbarView(final Context context) {

        super(context);

        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        final float density = this.getResources().getDisplayMetrics().density;
        // One dp rounded down, used as icon padding: 1 px at density 1.5, 3 px at 3.0.
        final int paddingPX = (int) Math.floor(1.0f * density);

        this.iconSize = (int) Math.floor(48.0f * density);

        final FrameLayout.LayoutParams iconParams;
        iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);

        StateListDrawable drawable;

        // Close Button
        drawable = this.createIconDrawable(
                IconDrawable.TYPE_CLOSE_FOR_TOOLBAR,
                Color.WHITE, 4,
                paddingPX,
                Color.TRANSPARENT,
                Color.GRAY);
        // The close icon has a 4 px white stroke on a transparent background that turns gray while
        // pressed; taps on it go through CloseClickListener.
        final ImageView closeIconView = this.createIconView(paddingPX, iconParams, drawable);
        closeIconView.setOnClickListener(new CloseClickListener(this));
        this.addView(closeIconView);

        // Title and SubTitle
        final LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // Zero width with weight 1 lets the title block take all the space left between the two
        // icons.
        titleLp.weight = 1.0f;

        final LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(VERTICAL);
        this.addView(titleLayout, titleLp);

        // Title
        this.titleView = new TextView(context);
        this.titleView.setTextColor(Color.WHITE);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        this.titleView.setSingleLine();
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Both text lines start hidden and appear only once non-empty text is set.
        this.titleView.setVisibility(GONE);
        titleLayout.addView(this.titleView);

        // SubTitle
        this.subtitleView = new TextView(context);
        this.subtitleView.setTextColor(Color.WHITE);
        this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        this.subtitleView.setSingleLine();
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        this.subtitleView.setVisibility(GONE);
        titleLayout.addView(this.subtitleView);

        // Menu
        drawable = this.createIconDrawable(
                IconDrawable.TYPE_MENU_FOR_TOOLBAR,
                Color.WHITE, 10,
                paddingPX,
                Color.TRANSPARENT,
                Color.GRAY);
        // Same drawable setup with a 10 px stroke, so each short menu segment renders as a round
        // dot.
        this.menuButton = this.createIconView(paddingPX, iconParams, drawable);
        this.menuButton.setVisibility(GONE);
        this.menuButton.setOnClickListener(new MenuClickListener(this));
        this.addView(this.menuButton);

        this.setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Drops the listener, the menu button reference and the item list, but the views stay in the
     * layout. Later setMenuItems or showMenu calls return early because menuItems is null.
     */
    public void reset() {

        menuListener = null;
        menuButton = null;

        if (null != this.menuItems) {
            this.menuItems.clear();
            this.menuItems = null;
        }
    }

    public void setSubtitle(final String subtitle) {

        final int visibility;
        // Null and empty strings both clear the text and collapse this line, leaving only the
        // title line in the block. setTitle below follows the same rule.
        if ((null == subtitle) || (subtitle.length() <= 0)) {
            this.subtitleView.setText("");
            visibility = GONE;
        } else {
            this.subtitleView.setText(subtitle);
            visibility = VISIBLE;
        }
        this.subtitleView.setVisibility(visibility);
    }

    public void setTitle(final String title) {

        int visibility;
        if ((null == title) || (title.length() <= 0)) {
            this.titleView.setText("");
            visibility = GONE;
        } else {
            this.titleView.setText(title);
            visibility = VISIBLE;
        }
        this.titleView.setVisibility(visibility);
    }

    public void setMenuListener(final MenuListener menuListener) {

        this.menuListener = menuListener;
    }

    public void setMenuItems(final String... items) {

        // Replaces the items and never appends. Null items leave the list empty and hide the menu
        // button. After reset this does nothing.
        if (null == this.menuItems) {
            return;
        }
        this.menuItems.clear();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                this.menuItems.add(items[i]);
            }
        }

        int visibility = GONE;
        if (this.menuItems.size() > 0) {

            visibility = VISIBLE;
        }
        // menuButton is non-null here: reset clears it together with menuItems, and the early
        // return above stops on that case.
        this.menuButton.setVisibility(visibility);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is forced to iconSize whatever the children or the spec ask for; width takes the
        // full size the parent spec offers.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), this.iconSize);
    }

    void showMenu(final View menuView) {

        // After reset a tap on the menu icon does nothing.
        if (null == this.menuItems) {
            return;
        }
        final PopupMenu popup = new PopupMenu(this.getContext(), menuView);
        final Menu menu = popup.getMenu();

        // Item ids are list indexes, so choosing the third label passes 2 to selectMenu.
        for (int i = 0; i < this.menuItems.size(); i++) {

            menu.add(0, i, 0, this.menuItems.get(i));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public boolean onMenuItemClick(final MenuItem menuItem) {

                // The listener is read when an item is chosen, not when the popup opens. Returning
                // false when there is no listener leaves the click unhandled.
                if (null != ToolbarView.this.menuListener) {

                    ((ToolbarCallbacks) ToolbarView.this.menuListener)
                            .selectMenu(menuItem.getItemId());
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Builds a two-state drawable from two IconDrawables. Both share kind, stroke color, stroke
     * width and padding, and differ only in fill: bgNormalColor at rest and fgPressColor while
     * pressed.
     */
    private StateListDrawable createIconDrawable(final int kind,
                                                 final int color,
                                                 final int strokeWidth,
                                                 final int padding,
                                                 final int bgNormalColor,
                                                 final int fgPressColor) {

        // Normal
        final IconDrawable iconNormal = new IconDrawable();
        iconNormal.setColor(bgNormalColor);
        iconNormal.configure(kind, color, strokeWidth, padding);

        // Press
        final IconDrawable iconPressed = new IconDrawable();
        iconPressed.setColor(fgPressColor);
        iconPressed.configure(kind, color, strokeWidth, padding);

        final StateListDrawable drawable = new StateListDrawable();
        // The pressed entry must come first. A StateListDrawable uses the first matching entry,
        // and a pressed view is also enabled, so the reverse order would never show the pressed
        // fill.
        drawable.addState(new int[]{android.R.attr.state_pressed}, iconPressed);
        drawable.addState(new int[]{android.R.attr.state_enabled}, iconNormal);
        return drawable;
    }

    @SuppressWarnings("deprecation")
    private ImageView createIconView(final int padding,
                                     final ViewGroup.LayoutParams params,
                                     final Drawable drawable) {

        final ImageView view = new ImageView(this.getContext());
        view.setAlpha(1.0f);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(params);
        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable for the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            view.setBackground(drawable);
        } else {

            view.setBackgroundDrawable(drawable);
        }
        return view;
    }

    /**
     * A GradientDrawable fill, set through setColor, with a glyph stroked on top: an X for the
     * close kind, three dots for the menu kind. kind stays -1 until configure is called.
     */
    private class IconDrawable
            extends GradientDrawable {

        static final int TYPE_MENU_FOR_TOOLBAR = 1;
        static final int TYPE_CLOSE_FOR_TOOLBAR = 0;

        private int kind = -1;
        private int color;
        private int strokeWidth;
        private int padding;

        void configure(final int kind, final int color, final int strokeWidth, final int padding) {

            this.kind = kind;
            this.color = color;
            this.strokeWidth = strokeWidth;
            this.padding = padding;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void draw(final Canvas canvas) {

            super.draw(canvas);
            final int w = canvas.getWidth();
            final int h = canvas.getHeight();

            final Paint paint;
            final Path path;
            if (this.kind == TYPE_CLOSE_FOR_TOOLBAR) {

                // The X spans the middle third of the canvas, inset by the padding. With w = h =
                // 120 and p = 2 the strokes run from (42,42) to (78,78) and from (78,42) to
                // (42,78).
                final int padX = w / 3;
                final int padY = h / 3;
                final int p = this.padding;

                path = new Path();
                path.moveTo(padX + p, padY + p);
                path.lineTo(w - padX - p, h - padY - p);
                path.moveTo(w - padX - p, padY + p);
                path.lineTo(padX + p, h - padY - p);
                path.close();

                paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            } else if (this.kind == TYPE_MENU_FOR_TOOLBAR) {

                // Three 1 px vertical segments on the center line, which the 10 px round-capped
                // stroke turns into dots. With w = h = 120 and p = 2 they sit at x = 60 and y =
                // 42, 60 and 78.
                final int padX = w / 2;
                final int padY = h / 3;
                final int p = this.padding;

                final int topY = padY + p;
                final int centerY = h / 2;
                final int bottomY = h - padY - p;

                path = new Path();
                path.moveTo(padX, topY);
                path.lineTo(padX, topY + 1);
                path.moveTo(padX, centerY);
                path.lineTo(padX, centerY + 1);
                path.moveTo(padX, bottomY);
                path.lineTo(padX, bottomY + 1);
                path.close();

                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            } else {

                // Unknown kinds, including the unconfigured -1, draw only the fill.
                return;
            }

            paint.setColor(this.color);
            paint.setStrokeWidth(this.strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(path, paint);
        }

    }

}
