/*
 * Wraps the base context in one whose Configuration copy has passed through
 * LocaleHelper.applyLocale, and calls applyLocale again on configuration changes. onCreate
 * installs a CrashReporter that is given the previous default uncaught-exception handler.
 */
package com.norteno.monitor;

import app.ui.CrashReporter;
import app.ui.LocaleHelper;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class App
  extends Application {

  public static final int NO_FLAGS;

  static {
    NO_FLAGS = 0;
  }

  @Override
  public final void attachBaseContext(Context base) {
    // reading the field loads LocaleHelper's static state
    Locale locale = LocaleHelper.locale;
    Configuration config = new Configuration(base.getResources().getConfiguration());
    LocaleHelper.applyLocale(config);
    super.attachBaseContext(base.createConfigurationContext(config));
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    LocaleHelper.applyLocale(new Configuration(newConfig));
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    // The previous handler is read before it is replaced, because reading it afterwards would
    // return the new CrashReporter instead.
    Thread.UncaughtExceptionHandler defaultHandler =
      Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(1,
        defaultHandler));
  }
}
