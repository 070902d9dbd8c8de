/*
 * Hosts the app's screens in one container under a toolbar and a tab bar, and is the
 * FragmentListener every screen reports to. Start-up requires a signed-in user who is stored on
 * the device, and otherwise hands off to LoginActivity. Fragment callbacks are forwarded to
 * MainDelegate; the resume callback first matches the toolbar title and visibility and the tab bar
 * to top-level screens. Back presses are offered to the top fragment before the default handling.
 */
package io.almezo.qianmowholesaleandroid;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.DistanceProvider;
import io.almezo.common.FragmentListener;
import io.almezo.data.DataStore;
import io.almezo.map.WebFragment;
import io.almezo.qianmowholesaleandroid.login.LoginActivity;
import io.almezo.qianmowholesaleandroid.signalr.SignalrService;

/**
 * The one window of the app: a container for the screens and the tab bar. Every screen talks to it
 * as its FragmentListener, and it hands all of that on to MainDelegate.
 */
public class MainActivity extends AppCompatActivity implements FragmentListener, DistanceProvider {

    public TabBarDelegate mTabDelegate;
    public BaseFragment mCurrentFragment;
    private MainDelegate mMainDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved sign-in state is loaded first, because the check below reads IsLoggedIn and
        // Username from it.
        AppState.load(this);
        // Signed out, or signed in as a user this device doesn't hold: sign in first.
        if (!AppState.IsLoggedIn || DataStore.from(this).GetUser(AppState.Username) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Returning before setContentView means no delegates or service are set up on a device
            // that must sign in first.
            return;
        }
        setContentView(R.layout.activity_main);
        mMainDelegate = new MainDelegate(this);
        mTabDelegate = new TabBarDelegate(this, (ViewGroup) findViewById(R.id.tab_bar));
        mTabDelegate.selectTab(3);
        // The service is started after the layout and delegates exist, and only for a signed-in
        // user.
        startService(new Intent(this, SignalrService.class));
    }

    /**
     * Clears the sign-in state and persists it; no screen change happens here, so the caller
     * decides where to go next.
     */
    public void logout() {
        AppState.Token = null;
        AppState.Username = null;
        AppState.IsLoggedIn = false;
        AppState.save(this);
    }

    @Override
    public int getDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        // distanceBetween writes the distance in metres to results[0]; the cast truncates it, e.g.
        // 1234.9 becomes 1234.
        return (int) results[0];
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.container);
        // A WebFragment first steps back in its own page history; GoBack returning true means it
        // used the press.
        if (top instanceof WebFragment && ((WebFragment) top).GoBack()) {
            return;
        }
        if (top instanceof BaseFragment && ((BaseFragment) top).onBackClicked()) {
            return;
        }
        // Neither fragment used the press, so the default handling runs.
        super.onBackPressed();
    }

    @Override
    public void onFragmentAttached(String type) {
        mMainDelegate.onFragmentAttached(type);
    }

    @Override
    public void onFragmentResumed(String type, Bundle arguments) {
        mMainDelegate.onFragmentResumed(type, arguments);
    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle arguments) {
        // Only top-level, non-embedded screens set the toolbar and tab bar; embedded and child
        // fragments still reach the delegate below.
        if (!fragment.isEmbedded() && fragment.getParentFragment() == null) {
            // Tab roots are added untagged; pushed screens carry their class name as tag.
            if (fragment.getTag() == null) {
                mCurrentFragment = fragment;
            }
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setTitle(fragment.getTitle());
                if (fragment.shouldShowToolbar()) {
                    bar.show();
                } else {
                    bar.hide();
                }
            }
            if (fragment.shouldShowTabBar()) {
                mTabDelegate.showTabBar();
            } else {
                mTabDelegate.hideTabBar();
            }
        }
        mMainDelegate.onFragmentResumed(fragment, arguments);
    }

    @Override
    public void onFragmentInteraction(String type, Intent arguments) {
        mMainDelegate.onFragmentInteraction(type, arguments);
    }

    @Override
    public void onFragmentInteraction(String type, Fragment sender, Intent arguments) {
        mMainDelegate.onFragmentInteraction(type, sender, arguments);
    }

    @Override
    public boolean onFragmentIntent(Fragment sender, Intent arguments) {
        return mMainDelegate.onFragmentIntent(sender, arguments);
    }

    @Override
    public boolean onFragmentIntent(Fragment sender, Intent arguments, int request) {
        return mMainDelegate.onFragmentIntent(sender, arguments, request);
    }
}
