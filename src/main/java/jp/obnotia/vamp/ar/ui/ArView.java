/*
 * Hosts a Sceneform AR scene view that is created and driven entirely through reflection on
 * Sceneform and ARCore classes looked up by name. It lets the user place, turn and resize one
 * loaded model. The constructor builds the scene view and registers proxy listeners for touches
 * and frame updates. loadObject starts loading the model; LoadCallback stores the renderable and
 * places it at once when there is no session, and otherwise UpdateHandler places it on a tracking
 * frame. One-finger horizontal drags turn the node about the up axis and pinches rescale it;
 * removeFromScene detaches the node and hides the view.
 */
package jp.obnotia.vamp.ar.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.obnotia.vamp.ar.ArObject;
import jp.obnotia.vamp.device.DebugLog;

@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.N)
public class ArView extends FrameLayout
    implements GestureDetector.OnGestureListener,
    ScaleGestureDetector.OnScaleGestureListener {

  /**
   * The ArSceneView, held as a SurfaceView; it stays null when the constructor returns early for a
   * null object or fails before creating it.
   */
  private SurfaceView sceneView;
  /**
   * Model scale taken from the ArObject and applied equally on all three axes when the node is
   * placed.
   */
  private float scale;

  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleDetector;

  /**
   * Scroll direction fixed for the current one-finger drag; TouchHandler sets it back to NONE when
   * that finger lifts.
   */
  private ScrollAxis scrollAxis = ScrollAxis.NONE;
  /**
   * The Sceneform Node that holds the model while it is in the scene, null otherwise; the scroll
   * and scale handlers do nothing while it is null.
   */
  private Object node;
  /**
   * Loaded Sceneform Renderable; package-visible so that LoadCallback can set it when loading
   * succeeds.
   */
  Object renderable;

  public void loadObject(final ArObject object)
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // The view is made visible even when no reload follows, because removeFromScene hides it.
    sceneView.setVisibility(VISIBLE);

    // 読み込み済みであれば再度読み込まない
    if (this.renderable != null) {
      return;
    }

    // The spinner stays until LoadCallback removes it when the load reports a result, or until the
    // catch below removes it.
    final ProgressBar progressBar = new ProgressBar(getContext());
    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER;
    addView(progressBar, layoutParams);

    try {
      object.loadRenderable(getContext(), new LoadCallback(this, progressBar));
    } catch (Exception e) {
      DebugLog.error(e.getMessage());

      this.removeView(progressBar);
      Toast.makeText(getContext(), "Download Error", Toast.LENGTH_LONG).show();

      // Rethrown after the cleanup so that the caller also sees the failure.
      throw e;
    }
  }

  public ArView(Context context, ArObject object) {
    super(context);

    // Returning here leaves sceneView and both gesture detectors null.
    if (object == null) {
      DebugLog.error("ARObject is null.");

      return;
    }

    try {
      Class<?> arSceneViewClass;
      Class<?> planeRendererClass;
      Class peekTouchListenerClass;
      Class updateListenerClass;
      Class<?> sceneClass;

      arSceneViewClass = Class.forName("com.google.ar.sceneform.ArSceneView");
      planeRendererClass = Class.forName("com.google.ar.sceneform.rendering.PlaneRenderer");
      peekTouchListenerClass = Class.forName("com.google.ar.sceneform.Scene$OnPeekTouchListener");
      updateListenerClass = Class.forName("com.google.ar.sceneform.Scene$OnUpdateListener");
      sceneClass = Class.forName("com.google.ar.sceneform.Scene");

      // Any reflection failure in this block is only logged, so the view can be left half set up.
      Constructor arSceneViewConstructor = arSceneViewClass.getConstructor(Context.class);
      sceneView = (SurfaceView) arSceneViewConstructor.newInstance(context);
      LayoutParams layoutParams =
          new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      layoutParams.gravity = Gravity.CENTER;
      addView(sceneView, layoutParams);
      sceneView.setVisibility(GONE);

      gestureDetector = new GestureDetector(context, this);
      scaleDetector = new ScaleGestureDetector(context, this);

      // Disable the plane renderer
      Object planeRenderer = arSceneViewClass.getMethod("getPlaneRenderer").invoke(sceneView);
      // Disabling the plane renderer stops Sceneform from drawing its overlay on detected planes.
      planeRendererClass.getMethod("setEnabled", boolean.class).invoke(planeRenderer, false);

      sceneView.setVisibility(VISIBLE);

      Object scene = arSceneViewClass.getMethod("getScene").invoke(sceneView);

      // Register the scene's peek touch listener through a proxy
      // The proxy implements Sceneform's listener interface at run time and passes each call to
      // TouchHandler.
      Object peekTouchProxy = Proxy.newProxyInstance(
          peekTouchListenerClass.getClassLoader(),
          new Class[]{peekTouchListenerClass},
          new TouchHandler());
      sceneClass.getMethod("addOnPeekTouchListener", peekTouchListenerClass).invoke(scene, peekTouchProxy);

      // Register the scene's update listener through a proxy
      // The update listener runs every frame. UpdateHandler uses it to place the node once
      // tracking starts.
      Object updateProxy = Proxy.newProxyInstance(
          updateListenerClass.getClassLoader(),
          new Class[]{updateListenerClass},
          new UpdateHandler());
      sceneClass.getMethod("addOnUpdateListener", updateListenerClass).invoke(scene, updateProxy);

      this.scale = object.getScale();
    } catch (Exception e) {
      DebugLog.error(e.getMessage());
    }

  }

  /**
   * Builds a new node carrying the renderable in front of the current scene camera and attaches it
   * to the scene. Each call overwrites the node field. UpdateHandler calls this only when node is
   * null and renderable is set.
   */
  public void placeNode()
      throws ClassNotFoundException, IllegalAccessException, InstantiationException,
      NoSuchMethodException, InvocationTargetException {
    Class<?> arSceneViewClass = Class.forName("com.google.ar.sceneform.ArSceneView");
    Class<?> nodeClass = Class.forName("com.google.ar.sceneform.Node");
    Class renderableClass = Class.forName("com.google.ar.sceneform.rendering.Renderable");
    Class vector3Class = Class.forName("com.google.ar.sceneform.math.Vector3");
    Class nodeParentClass = Class.forName("com.google.ar.sceneform.NodeParent");
    Class<?> cameraClass = Class.forName("com.google.ar.sceneform.Camera");
    Class<?> sceneClass = Class.forName("com.google.ar.sceneform.Scene");
    Class quaternionClass = Class.forName("com.google.ar.sceneform.math.Quaternion");

    // Place a node at a fixed position based on the camera.
    Object scene = arSceneViewClass.getMethod("getScene").invoke(sceneView);

    Object camera = sceneClass.getMethod("getCamera").invoke(scene);

    Object worldPosition = cameraClass.getMethod("getWorldPosition").invoke(camera);

    // Compute a position relative to the camera that we will place the node.
    Object worldRotation = cameraClass.getMethod("getWorldRotation").invoke(camera);

    Constructor vector3Constructor = vector3Class.getConstructor(float.class, float.class, float.class);
    // Offset in camera space: 0.7 m ahead along -Z, which is Sceneform's forward direction, and
    // 0.15 m below the camera.
    Object separation = vector3Constructor.newInstance(0, -0.15f, -0.7f);

    // Rotating the offset by the camera's world rotation and adding the camera's world position
    // turns it into a world point; an unrotated camera at the origin puts the node at (0, -0.15,
    // -0.7).
    Object addition =
        quaternionClass.getMethod("rotateVector", quaternionClass, vector3Class)
            .invoke(null, worldRotation, separation);

    Object position = vector3Class.getMethod("add", vector3Class, vector3Class)
        .invoke(null, worldPosition, addition);

    node = nodeClass.newInstance();

    nodeClass.getMethod("setWorldPosition", vector3Class).invoke(node, position);

    nodeClass.getMethod("setRenderable", renderableClass).invoke(node, renderable);

    Method nodeScaleSetter = nodeClass.getMethod("setWorldScale", vector3Class);
    // The same factor on all three axes; for example, a scale of 0.5 halves the model evenly.
    Object scaleVector3 = vector3Constructor.newInstance(scale, scale, scale);
    nodeScaleSetter.invoke(node, scaleVector3);

    // Parenting the node to the scene is what puts it in the rendered scene; removeFromScene
    // undoes this with removeChild.
    nodeClass.getMethod("setParent", nodeParentClass).invoke(node, scene);
  }

  public void setupSession(Object session)
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
    // Hands the ARCore session to the scene view; nothing happens while sceneView is null.
    if (sceneView != null) {
      Class<?> arSceneViewClass = Class.forName("com.google.ar.sceneform.ArSceneView");
      Class sessionClass = Class.forName("com.google.ar.core.Session");
      arSceneViewClass.getMethod("setupSession", sessionClass).invoke(sceneView, session);
    }
  }

  public void removeFromScene()
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
    Class<?> arSceneViewClass = Class.forName("com.google.ar.sceneform.ArSceneView");
    Class<?> sceneClass = Class.forName("com.google.ar.sceneform.Scene");

    // renderable is kept, so a later loadObject does not reload it, and once node is null
    // UpdateHandler can place a fresh node on a tracking frame.
    if (node != null) {
      Class nodeClass = Class.forName("com.google.ar.sceneform.Node");
      Object scene = arSceneViewClass.getMethod("getScene").invoke(sceneView);
      sceneClass.getMethod("removeChild", nodeClass).invoke(scene, this.node);
      this.node = null;
    }

    sceneView.setVisibility(GONE);
  }

  public void destroy()
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
    if (sceneView != null) {
      Class<?> arSceneViewClass = Class.forName("com.google.ar.sceneform.ArSceneView");
      arSceneViewClass.getMethod("destroy").invoke(sceneView);
    }
  }

  public SurfaceView getSceneView() {
    return sceneView;
  }

  /**
   * False when sceneView is null or the scene view has no ARCore session; LoadCallback relies on
   * this to place the model at once when there is no session.
   */
  public boolean hasSession()
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
    Class<?> arSceneViewClass = Class.forName("com.google.ar.sceneform.ArSceneView");
    Method getSessionMethod = arSceneViewClass.getMethod("getSession");

    return sceneView != null && getSessionMethod.invoke(sceneView) != null;
  }

  public void pause()
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
    if (sceneView != null) {
      Class<?> arSceneViewClass = Class.forName("com.google.ar.sceneform.ArSceneView");
      arSceneViewClass.getMethod("pause").invoke(sceneView);
    }
  }

  public void resume()
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
    Class<?> arSceneViewClass = Class.forName("com.google.ar.sceneform.ArSceneView");
    arSceneViewClass.getMethod("resume").invoke(sceneView);
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    if (this.node == null) {
      return false;
    }

    try {
      Class<?> nodeClass = Class.forName("com.google.ar.sceneform.Node");
      Class vector3Class = Class.forName("com.google.ar.sceneform.math.Vector3");

      // Multiplies the node's current local scale by this event's pinch factor and writes the
      // result back as world scale; for example, 0.5 with a factor of 1.1 becomes 0.55.
      Object scale = nodeClass.getMethod("getLocalScale").invoke(this.node);

      Method scaledMethod = vector3Class.getMethod("scaled", float.class);
      scale = scaledMethod.invoke(scale, detector.getScaleFactor());

      nodeClass.getMethod("setWorldScale", vector3Class).invoke(this.node, scale);

      return true;
    } catch (Exception e) {
      DebugLog.error(e.getMessage());
    }

    return false;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    // Returning false when no node is placed makes the detector ignore the rest of this pinch.
    return this.node != null;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    if (this.node == null) {
      return false;
    }

    // The first scroll event of a drag only picks the axis and does not rotate anything; a tie
    // between the two distances goes to HORIZONTAL.
    if (this.scrollAxis == ScrollAxis.NONE) {
      if (Math.abs(distanceX) >= Math.abs(distanceY)) {
        this.scrollAxis = ScrollAxis.HORIZONTAL;

        return true;
      } else {
        this.scrollAxis = ScrollAxis.VERTICAL;

        return true;
      }
    }

    try {
      Class<?> nodeClass = Class.forName("com.google.ar.sceneform.Node");
      Class vector3Class = Class.forName("com.google.ar.sceneform.math.Vector3");
      Class quaternionClass = Class.forName("com.google.ar.sceneform.math.Quaternion");

      Field x = quaternionClass.getField("x");
      Field y = quaternionClass.getField("y");
      Field z = quaternionClass.getField("z");
      Field w = quaternionClass.getField("w");

      float angle = 0;

      // A VERTICAL drag is consumed and returns true, but it leaves the node unchanged.
      if (this.scrollAxis == ScrollAxis.HORIZONTAL) {
        // Rotate around the up axis, keeping only the Y rotation of the current orientation
        Object quaternion = nodeClass.getMethod("getLocalRotation").invoke(this.node);

        Object up = vector3Class.getMethod("up").invoke(null);
        // distanceX is the previous x minus the current x, so dragging left gives a positive
        // distance and a negative angle; distanceX 10 gives -3.
        angle = -distanceX * 0.3f;

        Constructor quaternionConstructor = quaternionClass.getConstructor(float.class, float.class, float.class, float.class);
        // Rebuilding the rotation from only y and w drops its X and Z parts, so the node only ever
        // turns about the vertical axis.
        quaternion = quaternionConstructor.newInstance(0.0f, y.getFloat(quaternion), 0.0f, w.getFloat(quaternion));

        Object rot = quaternionClass.getMethod("axisAngle", vector3Class, float.class).invoke(null, up, angle);
        Method multiplyMethod = quaternionClass.getMethod("multiply", quaternionClass, quaternionClass);
        // The new turn is combined with the existing yaw, so rotation builds up across scroll
        // events.
        quaternion = multiplyMethod.invoke(null, quaternion, rot);

        nodeClass.getMethod("setLocalRotation", quaternionClass).invoke(this.node, quaternion);
      }

      return true;
    } catch (Exception e) {
      DebugLog.error(e.getMessage());
    }

    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /**
   * Receives Sceneform's peek-touch calls for scene touches and passes each MotionEvent, the
   * second argument, to the gesture detector or the scale detector.
   */
  private class TouchHandler implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      switch (method.getName()) {
        case "onPeekTouch": {
          if (args.length >= 2 && args[1] instanceof MotionEvent) {
            MotionEvent motionEvent = (MotionEvent) args[1];

            // 1本指はスクロール、それ以外はスケールとして処理する
            if (motionEvent.getPointerCount() == 1) {
              // 1本目の指がリリースされた場合、スクロール方向を初期化
              if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // The axis is reset before the detector sees this event, so the next drag picks
                // its direction again.
                scrollAxis = ScrollAxis.NONE;
              }

              gestureDetector.onTouchEvent(motionEvent);
            } else {
              // Events with two or more pointers go only to the scale detector, so onScroll never
              // sees a multi-finger event.
              scaleDetector.onTouchEvent(motionEvent);
            }

          }
        }
      }

      return null;
    }

  }

  /**
   * Frame callback: on each onUpdate it checks the ARCore camera's tracking state and places the
   * node once tracking starts and the model has loaded.
   */
  private class UpdateHandler implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      switch (method.getName()) {
        case "onUpdate":
          // Place the node once the camera starts tracking
          try {
            Class<?> arSceneViewClass = Class.forName("com.google.ar.sceneform.ArSceneView");
            Class<?> frameClass = Class.forName("com.google.ar.core.Frame");
            Class<?> cameraClass = Class.forName("com.google.ar.core.Camera");

            if (sceneView != null) {
              Object arFrame = arSceneViewClass.getMethod("getArFrame").invoke(sceneView);

              if (arFrame != null) {
                Object arCamera = frameClass.getMethod("getCamera").invoke(arFrame);

                if (arCamera != null) {
                  Object trackingState = cameraClass.getMethod("getTrackingState").invoke(arCamera);

                  // The tracking state is compared by its enum name, because its type is reached
                  // only through reflection.
                  if (trackingState.toString().toUpperCase().equals("TRACKING")) {
                    // The node is placed once, when the model has loaded. Later frames skip this
                    // until removeFromScene clears node.
                    if (node == null && renderable != null) {
                      placeNode();
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            DebugLog.error(e.getMessage());
          }
      }

      return null;
    }

  }

}
