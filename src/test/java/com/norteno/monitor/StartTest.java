/*
 * Checks start-up locale handling and the manifest. On a device set to Chinese, the default locale
 * stays English while LocaleHelper keeps the device's locale, and US market mode is off. A later
 * configuration change to German keeps English as the default, updates the kept locale and turns
 * US market mode on. The second test requires each listed screen to be exported.
 */
package com.norteno.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import app.ui.AppUtils;
import app.ui.LocaleHelper;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** App locks English on a Chinese device and remembers the device language (China market mode). */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void appLocksEnglishAndKeepsTheDeviceLocale() {
        // The cast assumes the application object is an App.
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(Locale.ENGLISH, Locale.getDefault());
        assertEquals("zh", LocaleHelper.locale.getLanguage());
        assertFalse(AppUtils.isUsMarketMode(app));

        Configuration changed = new Configuration(app.getResources().getConfiguration());
        changed.setLocale(Locale.GERMANY);
        // The change is passed straight to the application, with no activity involved.
        app.onConfigurationChanged(changed);
        assertEquals(Locale.ENGLISH, Locale.getDefault());
        assertEquals(Locale.GERMANY, LocaleHelper.locale);
        assertTrue(AppUtils.isUsMarketMode(app));
    }

    /** The screens nothing in the app starts are entry points the host can open. */
    @Test
    public void entryPointsAreDeclared() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Class<?>[] entries = {MarketActivity.class, EtfActivity.class, CatalystActivity.class, MessageActivity.class,
                NewsActivity.class, PositionActivity.class, ScreenerActivity.class, AIAssistantActivity.class,
                IndexDetailActivity.class, StatsActivity.class};
        for (Class<?> c : entries) {
            // getActivityInfo throws when the screen is not declared, so an undeclared screen
            // fails with an exception rather than the assertion.
            ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), c), 0);
            // The simple name is the failure message, so it names the screen that is not exported.
            assertTrue(c.getSimpleName(), info.exported);
        }
    }
}
