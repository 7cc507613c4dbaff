/*
 * Holds what the AR scene needs about one ad: the model URL, link URL, button label and scale.
 * These are taken from an ArContent at construction, and the constructor throws ArException when
 * the content, its model URL or its VAST description is missing. loadRenderable loads the model as
 * a Sceneform renderable through reflection. It reports the outcome to a LoadCallback through two
 * dynamic proxies, one acting as the success Consumer and the other as the failure Function.
 */
package jp.obnotia.vamp.ar;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.obnotia.vamp.util.ProgressParser;

/**
 * Serializable so ArEndCard can put it into the ARActivity intent; every field is a String or a
 * float.
 */
public class ArObject implements Serializable {

    public interface LoadCallback {
        void onLoadResult(ArResult result, Object renderable);
    }

    private String contentUrl;
    private String linkUrl;
    private String buttonText;
    private float scale;

    public ArObject(ArContent arVAST, String buttonText) throws ArException {
        if (arVAST == null) {
            throw new ArException("arVAST is null.");
        }

        if (ProgressParser.isEmpty(arVAST.getContentUrl())) {
            throw new ArException("contentURL not found in VAST.");
        }
        // The VAST description is used as the link URL, so an ad without one is rejected.
        if (ProgressParser.isEmpty(arVAST.getVast().getDescription())) {
            throw new ArException("linkURL not found in VAST.");
        }
        this.contentUrl = arVAST.getContentUrl();
        this.linkUrl = arVAST.getVast().getDescription();
        // A null label falls back to a fixed default text; an empty string is kept as given.
        this.buttonText = (buttonText == null)? "商品の詳細をみる" : buttonText;

        this.scale = arVAST.getScale();
    }

    public String getButtonText() {
        return buttonText;
    }

    /**
     * CompletableFuture, Consumer and Function exist on Android only from API 24 (N). Sceneform
     * classes are looked up by name at run time, so if the library is missing the caller gets a
     * ClassNotFoundException.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void loadRenderable(Context context, final LoadCallback callback) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Builds a Sceneform ModelRenderable through reflection; results arrive via proxied Consumer/Function callbacks.
        Class<?> modelRenderableClass = Class.forName("com.google.ar.sceneform.rendering.ModelRenderable");
        Class<?> builderClass = Class.forName("com.google.ar.sceneform.rendering.ModelRenderable$Builder");
        Class<?> completableFutureClass = Class.forName("java.util.concurrent.CompletableFuture");
        Class<?> consumerClass = Class.forName("java.util.function.Consumer");
        Class<?> functionClass = Class.forName("java.util.function.Function");

        Method builderMethod = modelRenderableClass.getMethod("builder");
        Object builder = builderMethod.invoke(null);

        Method setSourceMethod = builderClass.getMethod("setSource", Context.class, Uri.class);
        // The content URL is passed to setSource as a Uri, and build returns a CompletableFuture
        // that completes with the renderable.
        Object builderWithSource = setSourceMethod.invoke(builder, context, Uri.parse(contentUrl));

        Method buildMethod = builderClass.getMethod("build");
        Object future = buildMethod.invoke(builderWithSource);

        Method thenAcceptMethod = completableFutureClass.getMethod("thenAccept", consumerClass);
        Object futureWithConsumer = thenAcceptMethod.invoke(future, Proxy.newProxyInstance(consumerClass.getClassLoader(), new Class[]{consumerClass}, new LoadSuccessHandler(callback)));

        // exceptionally is chained on the stage that thenAccept returns, so it runs when the load
        // fails and also when the success callback itself throws. In the second case the callback
        // is called again with NETWORK_ERROR.
        Method exceptionallyMethod = completableFutureClass.getMethod("exceptionally", functionClass);
        exceptionallyMethod.invoke(futureWithConsumer, Proxy.newProxyInstance(functionClass.getClassLoader(), new Class[]{functionClass}, new LoadErrorHandler(callback)));
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public float getScale() {
        return scale;
    }

    private class LoadSuccessHandler implements InvocationHandler {
        private ArObject.LoadCallback callback;

        public LoadSuccessHandler(ArObject.LoadCallback callback) {
            super();
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch(method.getName()) {
                case "accept": {
                    // success
                    Object renderable = args[0];
                    // A null renderable is reported as a network error, so callers get a non-null
                    // object only together with NO_ERROR.
                    if (callback != null) {
                        if (renderable != null) {
                            callback.onLoadResult(new ArResult(ArResult.ArResultCode.NO_ERROR, ""), renderable);
                        } else {
                            callback.onLoadResult(new ArResult(ArResult.ArResultCode.NETWORK_ERROR, "Unable to ar load object."), null);
                        }
                    }
                    break;
                }
            }
            return null;
        }
    }

    private class LoadErrorHandler implements InvocationHandler {
        private ArObject.LoadCallback callback;

        public LoadErrorHandler(ArObject.LoadCallback callback) {
            super();
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch(method.getName()) {
                case "apply": {
                    // error
                    Throwable throwable = (Throwable)args[0];
                    if (callback != null) {
                        if (throwable != null) {
                            callback.onLoadResult(new ArResult(ArResult.ArResultCode.NETWORK_ERROR, throwable.getMessage()), null);
                        } else {
                            callback.onLoadResult(new ArResult(ArResult.ArResultCode.NETWORK_ERROR, "Unable to load ar object."), null);
                        }
                    }
                    break;
                }
            }
            return null;
        }
    }
}
