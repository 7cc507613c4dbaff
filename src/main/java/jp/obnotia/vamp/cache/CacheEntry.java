/*
 * Wraps a cached value with its creation time and a lifetime in seconds, so callers can test
 * whether the value has expired.
 */
package jp.obnotia.vamp.cache;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CacheEntry implements Serializable {
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public final Object value;
	public final String createdAt;
	private final int lifetimeSeconds;
	
	/**
	 * Parses createdAt back to a Date, adds lifetimeSeconds and checks that the current time is
	 * earlier. For example, an entry created at 10:00:00 with a lifetime of 60 stays valid until
	 * 10:01:00. A createdAt that cannot be parsed counts as expired.
	 */
	public boolean isValid() {
		Date restore = null;
		try {
			restore = dateFormat.parse(createdAt);
		} catch (ParseException e) {}
		Date expire = null;
		if (restore != null) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(restore);
			calendar.add(Calendar.SECOND, lifetimeSeconds);
			expire = calendar.getTime();
		}
		if (expire != null) {
			return new Date().before(expire);
		}
		return false;
	}
	
	public CacheEntry(Object value, int lifetime) {
		this.value = value;
		lifetimeSeconds = lifetime;
		// The format keeps whole seconds only, so the milliseconds of the creation time are
		// dropped.
		createdAt = dateFormat.format(new Date());
	}
}
