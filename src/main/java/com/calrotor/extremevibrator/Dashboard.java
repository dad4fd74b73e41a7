/*
 * Hosts two tabs as fragments stacked in one container, the VibeSync screen at index 0 and the
 * store at index 1, and switches between them by showing one and hiding the other. The order in
 * which they are added fixes those indexes, and the restore branch and the tests depend on it.
 * Activity results are passed on to every fragment, so the fragment holding a billing processor
 * can handle its purchase result.
 */
package com.calrotor.extremevibrator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class Dashboard extends AppCompatActivity {
    private Fragment vibesync;
    private Fragment store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Fragments are created only on a fresh start; after a recreation the manager has already
        // re-added both, so adding them again would stack duplicates.
        if (savedInstanceState == null) {
            vibesync = new FragmentVibesync();
            store = new FragmentStore();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, vibesync)
                    .add(R.id.fragment_container, store)
                    .hide(store)
                    .commit();
        } else {
            // the fragment manager brought both tabs back
            vibesync = getSupportFragmentManager().getFragments().get(0);
            store = getSupportFragmentManager().getFragments().get(1);
        }

        findViewById(R.id.tab_vibesync).setOnClickListener(v -> showTab(vibesync, store));
        findViewById(R.id.tab_store).setOnClickListener(v -> showTab(store, vibesync));
    }

    private void showTab(Fragment shown, Fragment hidden) {
        getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
    }

    public void hideStoreTab() {
        findViewById(R.id.tab_store).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
