/*
 * Holds the shared settings for a video player's early-close confirmation alert: title, body and
 * two button labels, plus a flag for whether the player may be cancelled. getInstance lazily
 * builds one instance, whose constructor picks Japanese or English default texts from the default
 * locale at that moment. Setters then overwrite those defaults for every caller.
 */
package jp.obnotia.vamp;

import java.util.Locale;

public class VAMPConfiguration {
	/**
	 * Singleton instance.
	 */
	private static VAMPConfiguration instance = null;
	
	private String playerAlertBodyText;
	private String playerAlertCloseButtonText;
	private String playerAlertContinueButtonText;
	private String playerAlertTitleText;
	
	/**
	 * Starts false whatever the locale; only setPlayerCancelable changes it.
	 */
	private boolean playerCancelable = false;
	
	private VAMPConfiguration() {
		// Only the exact Japanese-Japan locale matches; Japanese with another country, or no
		// country, falls to the English texts.
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			playerAlertTitleText = "動画を終了しますか？";
			playerAlertBodyText = "報酬は得られなくなります";
			playerAlertCloseButtonText = "動画を終了";
			playerAlertContinueButtonText = "動画を再開";
		} else {
			playerAlertTitleText = "Careful!";
			playerAlertBodyText = "If the video isn't completed you won't get your reward! Are you sure you want to close early?";
			playerAlertCloseButtonText = "Close";
			playerAlertContinueButtonText = "Keep Watching";
		}
	}
	
	/**
	 * Later calls return the same object, so a setter's change is seen by all callers.
	 */
	public static VAMPConfiguration getInstance() {
		if(instance == null) {
			instance = new VAMPConfiguration();
		}
		
		return instance;
	}

	public String getPlayerAlertBodyText() {
		return playerAlertBodyText;
	}

	public String getPlayerAlertCloseButtonText() {
		return playerAlertCloseButtonText;
	}

	public String getPlayerAlertContinueButtonText() {
		return playerAlertContinueButtonText;
	}
	
	public String getPlayerAlertTitleText() {
		return playerAlertTitleText;
	}

	public boolean isPlayerCancelable() {
		return playerCancelable;
	}

	/**
	 * No null check, so a null stored here is returned unchanged by the getter.
	 */
	public void setPlayerAlertBodyText(String playerAlertBodyText) {
		this.playerAlertBodyText = playerAlertBodyText;
	}

	public void setPlayerAlertCloseButtonText(String playerAlertCloseButtonText) {
		this.playerAlertCloseButtonText = playerAlertCloseButtonText;
	}

	public void setPlayerAlertContinueButtonText(
			String playerAlertContinueButtonText) {
		this.playerAlertContinueButtonText = playerAlertContinueButtonText;
	}
	
	public void setPlayerAlertTitleText(String playerAlertTitleText) {
		this.playerAlertTitleText = playerAlertTitleText;
	}

	public void setPlayerCancelable(boolean playerCancelable) {
		this.playerCancelable = playerCancelable;
	}
}
