package jp.obnotia.vamp.ar.ui;

import android.widget.ProgressBar;
import android.widget.Toast;

import common.util.text.builder.TextBuilder;
import jp.obnotia.vamp.ar.ArObject;
import jp.obnotia.vamp.ar.ArResult;
import jp.obnotia.vamp.device.DebugLog;

/**
 * Finishes an ArObject load for ArView. On success it stores the renderable, and on failure it
 * shows a toast. The spinner is removed either way.
 */
class LoadCallback implements ArObject.LoadCallback {

  final ArView view;
  final ProgressBar progressBar;

  LoadCallback(ArView view, ProgressBar progressBar) {
    this.view = view;
    this.progressBar = progressBar;
  }

  @Override
  public void onLoadResult(ArResult result, Object renderable) {
    if (result.getCode() != ArResult.ArResultCode.NO_ERROR) {
      DebugLog.error(TextBuilder.newBuilder("ARObject build failed.")
          .append(result.getMessage())
          .toString());

      Toast.makeText(view.getContext(), "Download Error", Toast.LENGTH_LONG).show();
      // The screen that shows the view (ARActivity) reports the failure.
      if (view.getContext() instanceof ArObject.LoadCallback) {
        ((ArObject.LoadCallback) view.getContext()).onLoadResult(result, null);
      }
    } else {
      // On failure this stays null, so a later loadObject call tries the load again.
      view.renderable = renderable;
      // Without an AR session no frame ever tracks, so the model is placed in front of the
      // camera at once.
      try {
        if (!view.hasSession()) {
          view.placeNode();
        }
      } catch (Exception e) {
        DebugLog.error(e.getMessage());
      }
    }

    view.removeView(progressBar);
  }

}
