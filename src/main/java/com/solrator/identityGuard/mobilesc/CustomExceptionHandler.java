/*
 * Logs every uncaught exception through tinylog, passes it on to the handler that was the default
 * before this one was installed, and then destroys the failing thread's thread group. The context
 * is kept only for looking up the application label.
 */
package com.solrator.identityGuard.mobilesc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.tinylog.Logger;

/**
 * Override default exception handler to make it loggable.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context m_context;
	/**
	 * Receives each exception after it has been logged; it must be non-null, because
	 * uncaughtException calls it directly.
	 */
	private Thread.UncaughtExceptionHandler m_defaultHandler;

	public CustomExceptionHandler(Context context, Thread.UncaughtExceptionHandler exceptionHandler) {
		m_context = context;
		m_defaultHandler = exceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Logger.error(e, "An unexpected error occurred.");
		m_defaultHandler.uncaughtException(t, e);
		t.getThreadGroup().destroy();
	}


	private String getAppName() {
		final PackageManager packageManager = m_context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(m_context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException ignore) {
		}
		// Falls back to a fixed label when the package lookup throws NameNotFoundException and
		// leaves applicationInfo null.
		CharSequence title = applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "IG Mobile SC";
		return (String) title;
	}
}
