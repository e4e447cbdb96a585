/*
 * Application subclass whose onCreate only calls the framework default.
 */
package com.jalbeto.insole;

import android.app.Application;

public class InsoleApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
