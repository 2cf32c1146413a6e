/*
 * Gates app start on read access to external storage: onCreate checks the permission and, if it is
 * held, goes straight to MainActivity through onPermissionGranted. Otherwise it asks for it, first
 * through an explanation dialog when the system says a rationale should be shown. The system's
 * answer comes back in onRequestPermissionsResult under
 * MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE. A grant also leads to MainActivity, while a
 * refusal, whether from the system prompt or from the explanation dialog's cancel button, shows a
 * notice whose OK button closes the activity.
 */
package com.cyraren.tagger.music.tag.editor.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.cyraren.tagger.music.tag.editor.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this code, so both request sites must use it.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 668;

    /**
     * Shared exit for both the already-granted path in onCreate and a fresh grant in
     * onRequestPermissionsResult.
     */
    private void onPermissionGranted() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack, so pressing back in
        // MainActivity does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(SplashActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // This is true after the user has refused once without choosing not to be asked again,
            // so the reason is explained before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.read_permission_required_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new MaterialDialog.Builder(SplashActivity.this)
                                        .title(R.string.read_permission_alert_title)
                                        .content(R.string.read_permission_alert_content)
                                        .positiveText(R.string.ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        })
                        .show();
            } else {
                // No rationale is needed here. Either this is the first request, or the system
                // will no longer show its prompt, and in that case the result arrives as denied
                // and leads to the refusal dialog.
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        } else {
            onPermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // An empty grantResults array means the request was interrupted, so it is treated
                // as a refusal rather than indexed.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
                    onPermissionGranted();
                } else {
                    new MaterialDialog.Builder(this)
                            .theme(Theme.DARK)
                            .title(R.string.read_permission_alert_title)
                            .content(R.string.read_permission_alert_content)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .show();
                }
                return;
        }
    }
}
