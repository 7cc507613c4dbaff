/*
 * Square ImageView, 30 dp on each side, showing a bitmap read from the app assets.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public final class CloseButton
        extends ImageView {


    /**
     * {@link CloseButton}を構築します。
     *
     * @param context {@link Context}
     * @param density {@link DisplayMetrics#density}
     */
    public CloseButton(final Context context,
                       final float density) {

        super(context);

        // Converts 30 dp to pixels, truncating: density 2.0 gives 60 px and 1.5 gives 45 px.
        final int size = (int) (30 * density);

        this.setLayoutParams(new FrameLayout.LayoutParams(size, size));

        InputStream is = null;
        try {

            is = context.getResources().getAssets().open("adgp_vamp_close.png");
            this.setImageBitmap(BitmapFactory.decodeStream(is));

        } catch (final IOException e) {

            // If the read fails, the trace is printed and the view stays without an image.
            e.printStackTrace();

        } finally {

            // The stream is closed whenever open succeeded, whether decoding worked or not.
            if (null != is) {

                try {

                    is.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
    }
}
