/*
 * Runs SplashActivity under Robolectric to check what follows the read-storage permission check.
 * When the permission is granted, MainActivity opens on the library's Tracks tab. When it is
 * refused, a notice appears whose OK ends the splash. When the platform says a reason should be
 * shown, a rationale dialog comes first, and its answer decides whether the request is made. Each
 * test sets the permission state before building the splash, because the check happens during
 * setup. acknowledgeNotice is the shared ending of the refused paths.
 */
package com.cyraren.tagger.music.tag.editor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyraren.tagger.music.tag.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.about.MusicLibraryFragment;
import app.tracks.tab.TracksTabFragment;
import host.TestHost;

/**
 * The program's start: SplashActivity with the storage permission granted, refused, and refused
 * before (the reason shown first).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The one permission the splash asks for, compared with each recorded request.
     */
    private static final String[] READ = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private SplashActivity splash() {
        // setup() runs through resume, so the permission outcome is already decided on return.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** The notice that the permission is refused; OK on it ends the splash. */
    private void acknowledgeNotice(SplashActivity splash) {
        // The newest dialog must be the notice, and its title tells it apart from the rationale
        // dialog.
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(splash.getString(R.string.read_permission_alert_title), notice.getTitleView().getText().toString());
        // The splash stays up until OK is pressed, then finishes.
        assertFalse(splash.isFinishing());
        notice.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(splash.isFinishing());
        // Only the system's permission request was started, never MainActivity.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void grantedPermissionOpensTheMainScreen() {
        TestHost.grantPermissions();
        SplashActivity splash = splash();
        // With the permission granted at build time, the splash starts MainActivity and finishes
        // itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Main is built from the intent the splash sent, so any extras it carries reach the
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestHost.idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof MusicLibraryFragment);
        Fragment tab = shown.getChildFragmentManager().findFragmentById(R.id.tab_container);
        assertTrue(String.valueOf(tab), tab instanceof TracksTabFragment);
        // A fresh start has no premium.
        assertFalse(main.premium);
    }

    @Test
    public void refusedPermissionShowsTheNoticeAndEnds() {
        SplashActivity splash = splash();
        // The refusal is delivered straight to the result handler, using the recorded request code
        // and a DENIED result.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(READ, request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        acknowledgeNotice(splash);
    }

    @Test
    public void afterARefusalTheReasonShowsFirst() {
        shadowOf(TestHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(READ[0], true);
        // Grant on the reason asks for the permission.
        SplashActivity splash = splash();
        // With the rationale flag set, nothing is requested until the dialog is answered.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // The positive answer leads to a request for exactly READ.
        assertArrayEquals(READ, shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // Cancel on it asks nothing and ends the splash after the notice.
        splash = splash();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        // The negative answer on a fresh splash requests nothing, and the notice follows.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        acknowledgeNotice(splash);
    }
}
