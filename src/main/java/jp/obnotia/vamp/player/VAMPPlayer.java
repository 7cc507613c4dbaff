package jp.obnotia.vamp.player;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.util.CommonUtils;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.ad.AdIdHelper;
import jp.obnotia.vamp.player.ad.PlayerEventListener;
import jp.obnotia.vamp.player.ad.QueryBuilder;
import jp.obnotia.vamp.player.ad.VideoAdController;

public class VAMPPlayer implements PlayerEventListener {
	private enum PLAYER_STATE {
		IDLE,
		LOADING,
		READY,
		SHOWING,
		PERMISSION_ERROR,
	}

	private Activity activity;
	private PLAYER_STATE state;
	private VAMPPlayerListener listener;
	private VideoAdController adController;
	/**
	 * Bound to the looper of the thread that builds the player, so that thread needs a Looper.
	 * Every listener callback except onShowEndCard and onDownloadStart is posted here.
	 */
	private Handler handler = new Handler();
	private String logTag = "DEBUG";
	private HashMap<String, String> qaParams = null;
	private boolean qaMode = false;

	public VAMPPlayer(Activity activity) {
		this.activity = activity;
		this.state = PLAYER_STATE.IDLE;

		// Both permissions are checked and both are logged. Either one missing sets
		// PERMISSION_ERROR, which makes checkPreconditions fail.
		boolean permission = activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
		if (!permission) {
			this.state = PLAYER_STATE.PERMISSION_ERROR;
			CommonUtils.logWarning("INTERNET permission not found.");
		}

		permission = activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
		if (!permission) {
			this.state = PLAYER_STATE.PERMISSION_ERROR;
			CommonUtils.logWarning("ACCESS_NETWORK_STATE permission not found.");
		}

		// Asynchronous fetch of ADID
		AdIdHelper.fetchAdvertisingId(this.activity);
	}

	/**
	 * Checks run in this order, and the first failure wins. Each failure goes through onFail,
	 * which disposes the controller, sets the state to IDLE unless a permission is missing, and
	 * posts the listener call.
	 */
	private boolean checkPreconditions() {
		if (this.state == PLAYER_STATE.PERMISSION_ERROR) {
			CommonUtils.logWarning("Permission missing in manifest.");
			this.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.SETTING_ERROR);
			return false;
		}

		if (this.activity == null) {
			final String message = "VAMPPlayer must have activity instance.";
			CommonUtils.logWarning(message);
			VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.UNKNOWN, message));
			this.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.UNKNOWN);
			return false;
		}

		if (this.activity.isFinishing()) {
			final String message = "Parent activity of VAMPPlayer have finished.";
			CommonUtils.logWarning(message);
			VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.UNKNOWN, message));
			this.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.UNKNOWN);
			return false;
		}
		if (!CommonUtils.isNetworkConnected(this.activity)) {
			CommonUtils.logWarning("Need network connect");
			this.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.NEED_CONNECTION);
			return false;
		}
		return true;
	}

	public void setPlayerListener(VAMPPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * The previous map is cleared in place, unless it is the new one. The new map is stored by
	 * reference, not copied.
	 */
	public void setQATestMode(final String logTag, HashMap<String, String> params, final boolean qaMode) {
		this.logTag = logTag;
		final HashMap<String, String> oldQAParams = this.qaParams;
		
		if (oldQAParams != null && oldQAParams != params) {
			oldQAParams.clear();
		}

		this.qaParams = params;
		this.qaMode = qaMode;
	}

	public void loadVAST(final String xmlUrl, final String packageUrl) {
		// Built before the precondition check. It runs either right away or once the ADID fetch
		// finishes. The package URL is set before the call that issues the request.
		LoadListener listener = new LoadListener() {
			@Override
			public void onLoad() {
				if (adController == null) {
					final String message = "Failed to load vast. mAdInfo is null.";
					DebugLog.log(message);
					VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.UNKNOWN, message));
					onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.UNKNOWN);
					return;
				}
				adController.setRedirectUrl(packageUrl, true);
				adController.requestVast(xmlUrl);
			}
		};
		if (!checkPreconditions()) {
			return;
		}
		
		// Only IDLE starts a load. LOADING, READY and SHOWING only log a warning.
		if (state == PLAYER_STATE.IDLE) {
			state = PLAYER_STATE.LOADING;
			// Dispose ad controller instance if it exists for reuse
			if (this.adController != null) {
				this.adController.dispose();
				this.adController = null;
			}

			adController = new VideoAdController(activity);
			adController.setListener(this);

			// Request load ad
			if (AdIdHelper.isFinished()) {
				// ADID has already been fetched
				listener.onLoad();
			} else {
				AdIdHelper.notifyFinish(new AdIdHelper.AdIdFinishListener() {
					@Override
					public void finishProcess() {
						if (listener != null) {
							listener.onLoad();
						}
					}
				});
			}
		} else {
			CommonUtils.logWarning("Loading has already been called.");
		}
	}

	/**
	 * show ad.
	 *  if already showing movie or onFail callback firing, doesn't show movie.
	 * @return show result. (if playing movie, return false.)
	 */
	public boolean show(Activity activity) {
		// The activity is replaced before the checks, so they test the activity passed in here.
		this.activity = activity;
		if (!checkPreconditions()) {
			return false;
		}
		// The state moves to SHOWING before playback is posted, so a second show() returns false.
		if (state == PLAYER_STATE.READY) {
			state = PLAYER_STATE.SHOWING;
			DebugLog.log("VAMPPlayer#show " + this.activity.toString());
			// Playback always starts on the main thread, whatever thread show() was called on.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					adController.startPlayback(VAMPPlayer.this.activity);
				}
			});
			return true;
		}
		CommonUtils.logWarning(state == PLAYER_STATE.SHOWING ? "It is already displayed." : "not load ready.");
		return false;
	}

	/**
	 * close ad on the main thread.
	 *  if there is no ad controller, this method doesn't do anything.
	 */
	public void close() {
		// adController is read when the posted task runs, not when close() is called.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adController != null) {
					adController.closePlayback();
				}
			}
		});
	}

	/**
	 * get ad is ready or not.
	 * @return true: ad is ready. false: ad is not ready.
	 */
	public boolean isReady() {
		return state == PLAYER_STATE.READY;
	}
	
	/**
	 * destroying ad controller and reset player state to idle.
	 */
	public void destroy() {
		if (adController != null) {
			adController.dispose();
			adController = null;
		}
		this.state = PLAYER_STATE.IDLE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClose(final Map<String, String> params, final boolean hasError, final boolean rewarded) {
		// Disposing and returning to IDLE before the listener is told lets loadVAST start a new
		// load, also from the listener.
		handler.post(new Runnable() {
			public void run() {
				if (adController != null) {
					adController.dispose();
					adController = null;
				}
				state = PLAYER_STATE.IDLE;

				if (listener != null) {
					listener.onClose(params, hasError, rewarded);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSendBeacon(final String url, final Map<String, String> params) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onSendBeacon(url, params);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onComplete(final Map<String, String> params) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onComplete(params);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFail(final Map<String, String> params, final VAMPPlayerError error) {
		handler.post(new Runnable() {
			public void run() {
				if (adController != null) {
					adController.dispose();
					adController = null;
				}
				// A missing permission stays, so a later load fails again.
				if (state != PLAYER_STATE.PERMISSION_ERROR) {
					state = PLAYER_STATE.IDLE;
				}

				if (listener != null) {
					listener.onFail(params, error);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPlay(final Map<String, String> params) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onPlay(params);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Map<String, String> params) {
		handler.post(new Runnable() {
			public void run() {
				// READY first, so the listener can show the ad from onReceive.
				state = PLAYER_STATE.READY;
				if (listener != null) {
					listener.onReceive(params);
				}
			}
		});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDownloadStart(final String url) {
		QueryBuilder builder = new QueryBuilder().add("url", url);
		if (this.qaMode) {
			if (this.qaParams != null) {
				builder.addAll(qaParams);
			}
			Log.d(this.logTag, new StringBuilder().append("[QA][MOVIE]").append(builder.toString()).toString());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public EndCard onShowEndCard(final Map<String, String> params) {
		return (listener != null) ? listener.onShowEndCard(params) : null;
	}

	/**
	 * Load listener
	 */
	interface LoadListener {
		void onLoad();
	}
}
