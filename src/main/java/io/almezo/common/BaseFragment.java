/*
 * Base class for screens. On attach it casts the host activity to FragmentListener, so a host that
 * does not implement it throws ClassCastException. The listener is cleared on detach. startIntent,
 * startIntentForResult and onHiddenChanged check for that and return false or do nothing. onResume
 * uses the listener without a check. The title and show/embedded methods are defaults that a
 * subclass can override.
 */
package io.almezo.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * A screen of MainActivity. It reaches the host through its FragmentListener: it reports being
 * attached and resumed, and hands intents to the delegates through startIntent.
 */
public class BaseFragment extends Fragment {

    protected FragmentListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (FragmentListener) context;
        mListener.onFragmentAttached(getClassName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment hidden with hide() is still resumed along with its activity, so only a
        // visible one reports itself. onHiddenChanged reports it when it is shown later.
        if (!isHidden()) {
            mListener.onFragmentResumed(this, getArguments());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mListener != null) {
            mListener.onFragmentResumed(this, getArguments());
        }
    }

    public String getClassName() {
        return getClass().getSimpleName();
    }

    public String getTitle() {
        return "";
    }

    public boolean shouldShowTabBar() {
        return false;
    }

    public boolean shouldShowToolbar() {
        return true;
    }

    public boolean shouldShowToolbarBottom() {
        return false;
    }

    public boolean isEmbedded() {
        return false;
    }

    /**
     * Back presses reach the screen on top first; true means it handled the press.
     */
    public boolean onBackClicked() {
        return false;
    }

    public boolean startIntent(Intent intent) {
        // Returns false when detached or when the host declines, so a caller can tell that nobody
        // took the intent.
        return mListener != null && mListener.onFragmentIntent(this, intent);
    }

    public boolean startIntentForResult(Intent intent, int requestCode) {
        return mListener != null && mListener.onFragmentIntent(this, intent, requestCode);
    }

    public void showNetworkToast() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
        }
    }
}
