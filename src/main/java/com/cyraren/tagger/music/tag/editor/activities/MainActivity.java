/*
 * Starts the main screen: it sets the layout and title, opens the billing processor to read
 * whether premium was bought, and shows the music library on first creation. Other screens come in
 * through navigateTo, which swaps the fragment in the single container and can record the swap on
 * the back stack. The back key and the toolbar's home arrow share one path. If the shown fragment
 * reports an active selection, the press only clears that selection. Otherwise the usual back
 * handling pops the stack or finishes the activity. premium is set from the store at creation and
 * set again when a purchase of the premium product is reported.
 */
package com.cyraren.tagger.music.tag.editor.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.about.MusicLibraryFragment;
import app.about.SelectionController;
import app.ui.widget.FragmentHost;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.cyraren.tagger.music.tag.editor.R;

/**
 * The main screen's activity: hosts the fragments of the program and holds the premium state.
 */
public class MainActivity extends AppCompatActivity implements FragmentHost, BillingProcessor.IBillingHandler {

    /**
     * Used both to check for premium and to buy it. Purchase reports for any other id are ignored.
     */
    public static final String PREMIUM_PRODUCT_ID = "premium";

    /**
     * True once the store reports the premium purchase.
     */
    public boolean premium;

    public BillingProcessor billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // The window title reaches the toolbar after the first screen sets it, so it names that
        // screen too.
        setTitle(R.string.nav_backdrop_music_library);
        billingProcessor = new BillingProcessor(this, this);
        // Read once at creation. A purchase made later reaches premium through onProductPurchased.
        premium = billingProcessor.isPurchased(PREMIUM_PRODUCT_ID);
        // On re-creation the fragment manager restores the shown screens itself.
        if (savedInstanceState == null) {
            navigateTo(new MusicLibraryFragment(), false);
        }
    }

    @Override
    public void navigateTo(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace removes whatever fragment the container held, so only one screen sits in it at a
        // time.
        transaction.replace(R.id.fragment_container, fragment, null);
        if (addToBackStack) {
            // With a back-stack entry, Back brings the replaced screen back. Without one, as for
            // the first screen, Back leaves the activity.
            transaction.addToBackStack(null);
        }
        // commit schedules the change. The fragment is in place only after the manager runs the
        // transaction.
        transaction.commit();
    }

    public void launchPremiumPurchase() {
        // A purchase that never starts leaves premium false, and the user is told so.
        if (!billingProcessor.purchase(this, PREMIUM_PRODUCT_ID)) {
            Toast.makeText(this, R.string.premium_purchase_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProductPurchased(String productId) {
        if (PREMIUM_PRODUCT_ID.equals(productId)) {
            premium = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The screens' up arrows go back like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true marks the item as handled, so no other handler receives it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A screen with an active selection or unsaved edits clears it first (prompting save or
        // discard) and is left only once nothing is active.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown instanceof SelectionController && ((SelectionController) shown).isSelectionActive()) {
            ((SelectionController) shown).clearSelection();
            return;
        }
        super.onBackPressed();
    }
}
