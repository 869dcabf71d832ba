/*
 * Checks the rules that the settings, personalise and OTA pages build on, under Robolectric and
 * without a receiver. Each test starts its own AppHost, reads the activity's SettingsManager or
 * the FeatureManager singleton, and asserts what they return and what lands in the "settings"
 * preferences. The FeatureManager singleton outlives a test, so tearDown resets it before stopping
 * the host. The personalise test measures and lays out a RecyclerView by hand so that its view
 * holders exist to read and tap.
 */
package com.pelvara.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The rules the settings, personalise and OTA jobs rest on: SettingsManager's defaults and writes,
 * FeatureManager's merge and reset, PersonalizeAdapter's order and filtering, isNeedUpgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private AppHost mHost;

    @After
    public void tearDown() {
        // getInstance hands back the same manager, which keeps whatever config a test merged in;
        // resetting it here keeps one test's config from changing the defaults the next test
        // expects.
        FeatureManager.getInstance(mHost.activity).reset();
        mHost.stop();
    }

    @Test
    public void settingsManagerDefaultsAndWritesOnlyChanges() {
        // A phone with no Bluetooth name.
        BluetoothAdapter.getDefaultAdapter().setName(null);
        // With no Bluetooth name, the asserts below expect the user name to be manufacturer and
        // model joined by a space: "Acme" and "X1" give "Acme X1".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        mHost = new AppHost();
        SharedPreferences prefs = mHost.activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SettingsManager manager = mHost.activity.getSettingsManager();
        SettingsManager.SettingsInfo info = manager.getSettingsInfo();
        assertEquals("Acme X1", info.USER_NAME);
        assertEquals("1.0", info.SW_VERSION);
        assertFalse(info.IS_DEBUG_MODE);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8), info.PERSONALIZE_MENU);
        // Defaults are only computed, not written: the preferences file stays empty until
        // updateSettingsInfo stores something.
        assertTrue(prefs.getAll().isEmpty());

        info.IS_DEBUG_MODE = true;
        info.PERSONALIZE_MENU = Arrays.asList(2, 0);
        info.SW_VERSION = "9.9";
        // Three fields change but only two keys are written. SW_VERSION is not stored, and
        // USER_NAME, left at its default, is not written either; the menu is stored as the text
        // "[2,0]".
        manager.updateSettingsInfo(info);
        Map<String, Object> written = new HashMap<>();
        written.put("SETTINGS_IS_DEBUG_MODE", true);
        written.put("SETTINGS_PERSONALIZE_MENU", "[2,0]");
        assertEquals(written, prefs.getAll());

        // The Bluetooth name is the default while no name is stored; a stored name wins.
        BluetoothAdapter.getDefaultAdapter().setName("Ann's phone");
        // A second manager with init run reads the same preferences back. It finds the stored
        // debug flag and menu, the build's "1.0" rather than the "9.9" set above, and the new
        // Bluetooth name, since no name was stored.
        SettingsManager next = new SettingsManager(mHost.activity);
        next.init();
        info = next.getSettingsInfo();
        assertEquals("Ann's phone", info.USER_NAME);
        assertEquals("1.0", info.SW_VERSION);
        assertTrue(info.IS_DEBUG_MODE);
        assertEquals(Arrays.asList(2, 0), info.PERSONALIZE_MENU);
        info.USER_NAME = "Bob";
        next.updateSettingsInfo(info);
        next = new SettingsManager(mHost.activity);
        next.init();
        // Once USER_NAME is stored, a later manager returns it instead of the Bluetooth name.
        assertEquals("Bob", next.getSettingsInfo().USER_NAME);
    }

    @Test
    public void featureConfigMergesOverDefaultsAndResetRestoresThem() {
        mHost = new AppHost();
        FeatureManager features = FeatureManager.getInstance(mHost.activity);
        // Reset first, so the three reads below give the defaults however earlier tests used the
        // singleton: remote view off, an auto-layout number of 1, and CONFIG_ERROR for the login
        // code mode.
        features.reset();
        assertEquals(FeatureManager.CONFIG_FALSE, features.getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW));
        assertEquals(1, features.getAutoLayoutConfigInNumber());
        assertEquals(FeatureManager.CONFIG_ERROR, features.getFeatureConfig(FeatureManager.FEATURE_LOGIN_CODE_MODE));

        // The JSON is merged over the defaults rather than replacing them. Per the asserts, remote
        // view turns on and the auto-layout number becomes 4, while whiteboard, which the JSON
        // leaves out, keeps its default of false.
        features.updateFeatureConfig("{\"205\":\"1\",\"201\":\"104\"}");
        assertEquals(FeatureManager.CONFIG_TRUE, features.getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW));
        assertEquals(4, features.getAutoLayoutConfigInNumber());
        assertEquals(FeatureManager.CONFIG_FALSE, features.getFeatureConfig(FeatureManager.FEATURE_WHITEBOARD));
        // A config that does not parse changes nothing.
        features.updateFeatureConfig("{\"231\":\"1\",");
        // The truncated JSON gives no object, so screen control keeps its default of false.
        assertEquals(FeatureManager.CONFIG_FALSE,
                features.getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_SCREEN_CONTROL));
        // Nor does an empty one.
        features.updateFeatureConfig("{}");
        // After "{}" the value merged earlier is still there, so an empty object keeps the current
        // config rather than clearing it.
        assertEquals(FeatureManager.CONFIG_TRUE, features.getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW));

        // reset drops the merged values: remote view and the auto-layout number read their
        // defaults again.
        features.reset();
        assertEquals(FeatureManager.CONFIG_FALSE, features.getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW));
        assertEquals(1, features.getAutoLayoutConfigInNumber());
    }

    @Test
    public void personalizeAdapterListsShownThenHiddenAndLeavesOutUnsupported() {
        mHost = new AppHost();
        FeatureManager features = FeatureManager.getInstance(mHost.activity);
        features.reset();
        features.updateFeatureConfig("{\"205\":\"1\",\"207\":\"0\",\"224\":\"1\",\"231\":\"0\"}");
        // The saved menu is 8, 3, 6, 0, 1. The asserts show that 8 and 6 get no row under this
        // config, so the adapter keeps 3, 0, 1 in order as checked rows. It lists the remaining
        // entries unchecked after them, with Personalize last. The click listener does nothing
        // here.
        PersonalizeAdapter adapter = new PersonalizeAdapter(mHost.activity, holder -> { }, Arrays.asList(8, 3, 6, 0, 1));
        RecyclerView list = new RecyclerView(mHost.activity);
        list.setLayoutManager(new LinearLayoutManager(mHost.activity));
        list.setAdapter(adapter);
        // A RecyclerView binds holders only during layout, so it is measured and laid out by hand
        // at 1000 by 5000 px. That lets each row get a holder that
        // findViewHolderForAdapterPosition can return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);

        List<String> names = new ArrayList<>();
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(holder(list, i).mTextView.getText().toString());
            checked.add(holder(list, i).mCheckBox.isChecked());
        }
        assertEquals(Arrays.asList("Documents", "Mirroring", "Remote View", "Photos", "Camera", "Settings",
                "APK Install", "Personalize"), names);
        assertEquals(Arrays.asList(true, true, true, false, false, false, false, false), checked);
        // getList returns only the checked types, in row order.
        assertEquals(Arrays.asList(3, 0, 1), adapter.getList());

        // Personalise is never part of the saved list; the share page always puts it last.
        holder(list, 7).mCheckBox.performClick();
        holder(list, 4).mCheckBox.performClick();
        holder(list, 0).mCheckBox.performClick();
        // Ticking row 4 (Camera) appends type 4, and unticking row 0 (Documents) drops type 3, so
        // 3, 0, 1 becomes 0, 1, 4. The tap on row 7 (Personalize) adds nothing.
        assertEquals(Arrays.asList(0, 1, 4), adapter.getList());
    }

    @Test
    public void isNeedUpgradeComparesVersionNumbersPartByPart() {
        mHost = new AppHost();
        // The installed build is 1.9.
        shadowOf(mHost.activity.getPackageManager())
                .getInternalMutablePackageInfo(mHost.activity.getPackageName()).versionName = "1.9";
        // Versions are compared as numbers part by part: 1.10 beats 1.9 because 10 > 9, though as
        // text "1.10" sorts before "1.9".
        assertTrue(Utilities.isNeedUpgrade("1.10"));
        // A longer version with the same start counts as newer: 1.9.1 against 1.9.
        assertTrue(Utilities.isNeedUpgrade("1.9.1"));
        // A version with a "-beta" suffix still gives true here, with its first part 2 above 1.
        assertTrue(Utilities.isNeedUpgrade("2.0-beta"));
        assertFalse(Utilities.isNeedUpgrade("1.9"));
        // A trailing zero part counts as equal, so 1.9.0 is not an upgrade over 1.9.
        assertFalse(Utilities.isNeedUpgrade("1.9.0"));
        // 1.8.12 loses at the second part, 8 < 9, whatever its third part.
        assertFalse(Utilities.isNeedUpgrade("1.8.12"));
        assertFalse(Utilities.isNeedUpgrade("0.99"));
    }

    private PersonalizeAdapter.ViewHolder holder(RecyclerView list, int position) {
        // Gives null for a row with no bound holder; callers rely on the list having been laid out
        // so the row is bound.
        return (PersonalizeAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }
}
