/*
 * Checks choosing apps to lock and managing them on the main screen, driving MainActivity and
 * SelectAppsActivity under Robolectric. Apps are faked in the package manager with
 * installLauncherApp, which AppLockServiceTest also uses. Locked state is read back from
 * AppPreferences.getLockedPackages. List rows come from the RecyclerView's attached children.
 * Popup menus are found as the newest window in WindowManagerGlobal's list, whose ListView is then
 * searched and clicked.
 */
package com.solvilin.fastapplocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.MainActivity;
import com.solvilin.fastapplocker.ui.SelectAppsActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    private static final String MAIL = "com.example.mail";
    private final Application app = RuntimeEnvironment.getApplication();

    // Job 3: Start locker -> tick an app (a tick flips it, restarting a running guard) -> stored as locked, listed on the Apps tab on return.
    @Test
    public void chosenAppIsLockedAndListed() throws Exception {
        installLauncherApp(MAIL, "Mail");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start button opens SelectAppsActivity for a result, and its intent is used to build
        // that activity.
        main.findViewById(R.id.btn_Start_Locker).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectAppsActivity.class.getName(), started.intent.getComponent().getClassName());

        SelectAppsActivity select = Robolectric.buildActivity(SelectAppsActivity.class, started.intent).setup().get();
        ListView list = select.findViewById(R.id.select_apps_list);
        int pos = shadowOf(list).findIndexOfItemContainingText("Mail");
        // Each tap on the same row flips its state: the first locks Mail, the second unlocks it.
        shadowOf(list).performItemClick(pos);
        assertFalse(AppPreferences.getLockedPackages(app).isEmpty());
        shadowOf(list).performItemClick(pos);
        assertTrue(AppPreferences.getLockedPackages(app).isEmpty());
        // A created AppLockService counts as a running guard. Clearing started services first
        // leaves the restart intent from the third tap at the head of the queue.
        ServiceController<AppLockService> guard = Robolectric.buildService(AppLockService.class).create();
        shadowOf(app).clearStartedServices();
        shadowOf(list).performItemClick(pos);
        assertEquals("com.gmsolution.fastapplocker.intent.action.restart_lock_service", shadowOf(app).getNextStartedService().getAction());
        // The guard is destroyed before idling, so the looper run does not reach a live service.
        guard.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList(MAIL)), AppPreferences.getLockedPackages(app));
        View row = shadowOf(list).findItemContainingText("Mail");
        assertTrue(((CheckBox) row.findViewById(R.id.select_apps_check)).isChecked());
        // Besides installed apps, the list holds an incoming-call entry.
        assertTrue(shadowOf(list).findIndexOfItemContainingText(app.getString(R.string.incomming_call)) >= 0);

        select.onBackPressed();
        assertTrue(select.isFinishing());
        // The selection screen's result code is handed back to MainActivity, which then lists Mail
        // and hides the start-locker layout.
        shadowOf(main).receiveResult(started.intent, shadowOf(select).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Mail"), rowLabels(main));
        assertEquals(View.GONE, main.findViewById(R.id.layout_star_locker).getVisibility());
    }

    // Row popup on the Apps tab: open launches the app, unlock removes one (its leaving row takes no tap), unlock all empties the store.
    @Test
    public void rowMenuOpensUnlocksOneAndAll() throws Exception {
        installLauncherApp(MAIL, "Mail");
        installLauncherApp("com.example.notes", "Notes");
        AppPreferences.getPreferences(app).edit().putBoolean(MAIL, true).putBoolean("com.example.notes", true)
                .putBoolean("com.android.systemui", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String sysUi = app.getString(R.string.applist_app_sysui);
        List<String> labels = rowLabels(main);
        assertEquals(3, labels.size());

        clickRowMenu(main, labels.indexOf("Mail"), R.string.menu_open_app);
        assertEquals(MAIL, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        // The Notes row view is taken before the unlock, so the later tap hits the row that is
        // being removed.
        View notes = ((RecyclerView) main.findViewById(R.id.my_recycler_view)).getChildAt(labels.indexOf("Notes"));
        clickRowMenu(main, labels.indexOf("Notes"), R.string.menu_unlock);
        // The number of windows before the tap. An unchanged count afterwards shows that no popup
        // window was added.
        int windows = windows().size();
        notes.performClick();
        assertEquals("a tap on the row being removed opens no menu", windows, windows().size());
        assertEquals(new HashSet<>(Arrays.asList(MAIL, "com.android.systemui")), AppPreferences.getLockedPackages(app));
        assertFalse(rowLabels(main).contains("Notes"));
        assertTrue(rowLabels(main).contains(sysUi));

        // Any row's menu offers unlock all, so row 0 is used.
        clickRowMenu(main, 0, R.string.menu_unlock_all);
        assertTrue(AppPreferences.getLockedPackages(app).isEmpty());
        assertTrue(rowLabels(main).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_star_locker).getVisibility());
    }

    /**
     * Registers a package labelled through nonLocalizedLabel, with a Main activity that answers
     * MAIN with LAUNCHER and DEFAULT, so launcher-intent queries resolve it.
     */
    static void installLauncherApp(String pkg, String label) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static List<String> rowLabels(Activity main) {
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        // Idles first, so pending adapter updates and row removals are laid out before the
        // attached children are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.txtAppName)).getText().toString());
        }
        return labels;
    }

    private static void clickRowMenu(Activity main, int row, int titleRes) throws Exception {
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        // Tapping a row opens its popup menu, which clickPopupItem then searches.
        list.getChildAt(row).performClick();
        clickPopupItem(main.getString(titleRes));
    }

    /** Clicks the entry of the popup menu shown last (its list is the newest window). */
    static void clickPopupItem(String title) throws Exception {
        List<?> roots = windows();
        ListView menu = findList((View) roots.get(roots.size() - 1));
        // Item views are populated before the text search, so the search has rows to look through.
        shadowOf(menu).populateItems();
        int index = shadowOf(menu).findIndexOfItemContainingText(title);
        assertTrue("no popup entry " + title, index >= 0);
        shadowOf(menu).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<?> windows() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // WindowManagerGlobal holds every added window root in its private mViews list, newest
        // last. Reflection reads that list from the singleton after idling, so pending window adds
        // are included.
        Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
        Field views = wmg.getDeclaredField("mViews");
        views.setAccessible(true);
        return (List<?>) views.get(wmg.getMethod("getInstance").invoke(null));
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView at or below the view, or null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
