// Stand-in for the host's utilities: one user, the system user, whose times are shown in
// English, in UTC.
package com.adventnet.servicedesk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ServiceDeskUtil {

	private static final Long SYSTEM_USER = 1L;
	private static ServiceDeskUtil instance = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return instance;
	}

	public Long getSystemUser() {
		return SYSTEM_USER;
	}

	public Long getUserId() {
		return SYSTEM_USER;
	}

	public static String getTimeAsString(Long userID, long timeInMS, String pattern, String ignored) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timeInMS));
	}
}
