/*
 * Drives the float library through ExampleActivity under Robolectric. onCreate's init shows a
 * consent dialog. Accepting stores 1 under "show" in the "show" preferences and adds a FloatView
 * to the decor view, placed by the manifest's float_location meta-data. Refusing finishes the
 * activity. The dialog's link and the float both start WebViewActivity. FloatWindowManager keeps
 * its state in static fields, so resetManager clears them before every test.
 */
package com.vellalia.floatutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellalia.floatutil.widget.FloatView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the library from ExampleActivity, with the manifest, resources and assets it ships.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowManagerTest {

    /** The manager's state is static, so it outlives each test's application. */
    @Before
    public void resetManager() throws Exception {
        // These names must match FloatWindowManager's private static fields. A renamed field makes
        // getDeclaredField throw, which fails every test.
        for (String name : new String[] {"shown", "needReshow", "dialog", "floatView", "floatConfig", "location"}) {
            Field field = FloatWindowManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // A primitive boolean can't take null, so it is reset to false.
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }

    @Test
    public void acceptStoresChoiceAndShowsFloat() {
        // setup() runs create, start and resume, so init has already shown the dialog.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(dialog, "btn_accept");
        assertFalse(dialog.isShowing());
        assertEquals("accepted", activity.choice);
        assertEquals(1, activity.getSharedPreferences("show", Activity.MODE_PRIVATE).getInt("show", 0));
        // Expects the default manifest location to give RIGHT_CENTER's gravity.
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, gravity(floatView(activity)));
    }

    @Test
    public void floatOpensAgreementAndHides() {
        ExampleActivity activity = accept();
        floatView(activity).performClick();
        // Runs the work posted to the main looper before the started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(WebViewActivity.class, activity);

        FloatWindowManager.hideFloat(activity);
        assertNull(floatView(activity));
        // hideFloat only removes this activity's view. Consent is stored, so the next activity
        // gets a float again.
        ExampleActivity next = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertEquals(1, floatView(next).getState());
    }

    @Test
    public void floatSitsWhereManifestSays() throws Exception {
        // Accepting once stores consent, so each activity built in the loop shows its float
        // without a dialog.
        FloatWindowManager.hideFloat(accept());
        String[] codes = {"leftT", "leftB", "leftC", "rightT", "rightB", "rightC"};
        int[] gravities = {Gravity.LEFT | Gravity.TOP, Gravity.LEFT | Gravity.BOTTOM,
                Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.TOP,
                Gravity.RIGHT | Gravity.BOTTOM, Gravity.RIGHT | Gravity.CENTER_VERTICAL};
        Context app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < codes.length; i++) {
            // Edits the meta-data that the package manager hands back, so the next init reads the
            // new code.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("float_location", codes[i]);
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // codes[i] is the failure message, so it names the location that failed.
            assertEquals(codes[i], gravities[i], gravity(floatView(activity)));
            FloatWindowManager.hideFloat(activity);
        }
    }

    @Test
    public void noFloatWithoutKnownLocation() {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo;
        // An unknown code still lets acceptance go through, but no float is added.
        info.metaData.putString("float_location", "middle");
        ExampleActivity unknown = accept();
        assertEquals("accepted", unknown.choice);
        assertNull(floatView(unknown));

        info.metaData = null;
        ExampleActivity none = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // No click happens here. The stored consent makes init report acceptance straight away,
        // even with the meta-data gone.
        assertEquals("accepted", none.choice);
        assertNull(floatView(none));
    }

    @Test
    public void refusalAsksAgainUntilAccepted() {
        ExampleActivity refusing = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), "btn_refused");
        assertEquals("refused", refusing.choice);
        assertTrue(refusing.isFinishing());
        // Refusing stores nothing, so the next start asks again.
        assertFalse(refusing.getSharedPreferences("show", Activity.MODE_PRIVATE).contains("show"));
        assertNull(floatView(refusing));

        Robolectric.buildActivity(ExampleActivity.class).setup();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second.isShowing());
        click(second, "btn_accept");

        ExampleActivity later = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The same dialog is still the latest, so no new dialog was made once consent was stored.
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("accepted", later.choice);
    }

    @Test
    public void dialogHidesForPauseAndLinkUntilResume() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause();
        // Pausing hides the dialog, and resuming shows it again.
        assertFalse(dialog.isShowing());
        controller.resume();
        assertTrue(dialog.isShowing());

        TextView tip = dialog.findViewById(id("tv_privacy_tip"));
        Spanned text = (Spanned) tip.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // The clickable span covers exactly the bracketed agreement title.
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(tip);
        // Following the link hides the dialog and opens WebViewActivity. The following pause and
        // resume show it again.
        assertFalse(dialog.isShowing());
        assertStarted(WebViewActivity.class, controller.get());
        controller.pause().resume();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void agreementPageShowsAsset() throws Exception {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertTrue(page.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        WebView webview = page.findViewById(id("webview"));
        assertEquals("file:///android_asset/user_agreement.html", shadowOf(webview).getLastLoadedUrl());
        // Throws, and so fails the test, if the asset is not packaged.
        page.getAssets().open("user_agreement.html").close();
    }

    private static ExampleActivity accept() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), "btn_accept");
        return activity;
    }

    private static int id(String name) {
        // Resource IDs are looked up by name at run time through ResourceUtil.
        return ResourceUtil.getIdId(RuntimeEnvironment.getApplication(), name);
    }

    private static void click(AlertDialog dialog, String button) {
        dialog.findViewById(id(button)).performClick();
        // Idles the main looper so the work posted by the click has run before the caller checks
        // its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only the decor view's direct children, where show adds the view. Returns the first
     * FloatView found, or null.
     */
    private static FloatView floatView(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FloatView) {
                return (FloatView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static int gravity(FloatView view) {
        // show gives the view FrameLayout.LayoutParams, so this cast holds for a shown float.
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
    }

    private static void assertStarted(Class<?> page, Activity from) {
        // Takes the oldest recorded start off the shadow's queue.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), started.getComponent().getClassName());
    }
}
