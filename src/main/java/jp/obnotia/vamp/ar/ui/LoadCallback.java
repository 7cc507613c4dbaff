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
    } else {
      // On failure this stays null, so a later loadObject call tries the load again.
      view.renderable = renderable;
    }

    view.removeView(progressBar);
  }

}
