/*
 * Captures a SurfaceView's pixels to a PNG file in one directory and reports the outcome through
 * an optional listener. saveScreenshot makes sure the directory exists and empties it. It then
 * asks PixelCopy to copy the view into a bitmap of the view's size, with the result delivered on a
 * new background thread. That callback writes the file, calls onSaved or onSaveFailed, and then
 * stops the thread. The listener is read when the copy finishes, not when saving starts.
 */
package jp.obnotia.vamp.ar;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.obnotia.vamp.device.DebugLog;

public class ScreenshotSaver {

  public interface SaveListener {

    void onSaved(File file);

    void onSaveFailed(ArResult result);

  }

  /**
   * Directory path given to the constructor; the cleanup step and the output path are both built
   * from it.
   */
  private String directory;
  private SaveListener listener;

  public ScreenshotSaver(String directory) {
    this.directory = directory;
  }

  @TargetApi(Build.VERSION_CODES.N)
  public void saveScreenshot(SurfaceView view) {
    File directory = new File(this.directory);

    if (!directory.exists()) {
      if (!directory.mkdirs()) {
        DebugLog.error("Failed to make directory to save screenshot.");

        return;
      }
    }

    // 既存ファイルの削除
    File[] files = directory.listFiles();

    // Earlier screenshots are deleted before the new one is written, so files do not pile up
    // across calls.
    for (File file : files) {
      file.delete();
    }

    // PixelCopy
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

    // PixelCopy delivers its result on this handler's looper, so compression and the file write
    // run off the calling thread; every exit path of the callback quits the thread.
    HandlerThread thread = new HandlerThread("vamp_ar_screenshot");
    thread.start();

    Handler handler = new Handler(thread.getLooper());

    PixelCopy.request(view, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
      @Override
      public void onPixelCopyFinished(int copyResult) {
        if (copyResult != PixelCopy.SUCCESS) {
          DebugLog.error("Failed to save screenshot. " + copyResult);

          if (listener != null) {
            listener.onSaveFailed(new ArResult(ArResult.ArResultCode.UNKNOWN, "Failed to save screenshot."));
          }

          thread.quitSafely();

          return;
        }

        FileOutputStream os = null;
        ByteArrayOutputStream baos = null;

        try {
          // ファイル保存
          String savePath = ScreenshotSaver.this.directory + File.separator + "screenshot_" +
              System.currentTimeMillis() + ".png";
          // The millisecond timestamp gives each save a new name, even though the directory was
          // just emptied.
          os = new FileOutputStream(savePath);
          baos = new ByteArrayOutputStream();
          // PNG is lossless, so Bitmap.compress ignores the quality value 100; the image is
          // encoded fully in memory first and then copied to the file in one write.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
          baos.writeTo(os);
          os.flush();

          if (listener != null) {
            listener.onSaved(new File(savePath));
          }
        } catch (Exception e) {
          DebugLog.error(e.getMessage());

          if (listener != null) {
            listener.onSaveFailed(new ArResult(ArResult.ArResultCode.UNKNOWN, e.getMessage()));
          }
        } finally {
          if (os != null) {
            try {
              os.close();
            } catch (IOException e) {
              DebugLog.error(e.getMessage());
            }
          }

          if (baos != null) {
            try {
              baos.close();
            } catch (IOException e) {
              DebugLog.error(e.getMessage());
            }
          }
        }

        thread.quitSafely();
      }
    }, handler);
  }

  public void setListener(SaveListener listener) {
    this.listener = listener;
  }

}
