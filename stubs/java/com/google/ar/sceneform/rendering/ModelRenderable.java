/*
 * Stand-in for Sceneform, which can't be had here.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

/**
 * A 3D model read from its source. The builder downloads the model on a background thread and
 * completes its future on the main thread, with the model or with the failure (an HTTP status other
 * than 200, an empty file, an I/O error).
 */
public class ModelRenderable extends Renderable {

    private final byte[] data;

    ModelRenderable(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Uri source;

        public Builder setSource(Context context, Uri source) {
            // The context is ignored in this stub, unlike Sceneform, which uses it to load the
            // source.
            this.source = source;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            final CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only HTTP(S) sources load in this stub, and the bytes are kept unparsed,
                        // unlike Sceneform, which also reads asset and file URIs and builds a
                        // drawable model from them.
                        final ModelRenderable model = new ModelRenderable(read(source));
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                future.complete(model);
                            }
                        });
                    } catch (final Exception e) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                future.completeExceptionally(e);
                            }
                        });
                    }
                }
            }, "model-loader").start();
            return future;
        }

        private static byte[] read(Uri source) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(source.toString()).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Model download failed: HTTP " + connection.getResponseCode());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                if (out.size() == 0) {
                    throw new IOException("Model file is empty: " + source);
                }
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        }
    }
}
