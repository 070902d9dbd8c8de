/*
 * The two-argument onFragmentIntent switches on the exact action and, for each screen case, builds
 * a fragment and pushes it through mManager with TransitionHelper into R.id.container, returning
 * true. The edit and SKU search cases need a string extra and fall out to false without it. Search
 * and category screens are given the calling fragment as their listener when it implements the
 * matching interface, so their results can reach that fragment. The request-code overload knows
 * only the gallery action and starts GalleryActivity from the calling fragment, so the result
 * comes back to it.
 */
package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.gallery.GalleryActivity;
import io.almezo.map.WebFragment;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.qr.MultiCaptureFragment;
import io.almezo.shelf.AddEditProductFragment;
import io.almezo.shelf.AddProductFragment;
import io.almezo.shelf.ChooseDialog;
import io.almezo.shelf.SelectProductCategoryFragment;
import io.almezo.shelf.SkuSearchFragment;
import io.almezo.shelf.category.SelectProductCategoryListener;
import io.almezo.shelf.search.SkuSearchListener;

/**
 * Routes "io.almezo.shelf" actions to the product, service, search, category, scanning and web
 * screens. With a non-zero request code it routes them to the gallery activity instead.
 */
public class ShelfDelegate implements FragmentListener {
    /**
     * Set in the constructor; every screen push in this class goes through mManager.
     */
    private MainActivity mActivity;
    private FragmentManager mManager;

    public ShelfDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String activeTag, Bundle bundle) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle bundle) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent intent) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment fragment, Intent intent) {

    }

    /**
     * Returns false for a prefix it does not own, for an unknown action such as
     * "io.almezo.shelf.gallery", or for an edit or search case missing its extra.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        boolean isHandled = false;
        String action = intent.getAction();

        // Needs a non-null action, since startsWith is called on it.
        if (!action.startsWith("io.almezo.shelf"))
            return isHandled;

        switch (action) {
            case "io.almezo.shelf.choose.publish":
                // The calling fragment must be a BaseFragment, or the cast throws
                // ClassCastException before the dialog is created.
                new ChooseDialog(mActivity, (BaseFragment) fragment).show();

                return true;

            case "io.almezo.shelf.add.product":
                // Passes a null product ID with false; the add.service case uses the same fragment
                // class with true.
                AddEditProductFragment addProductFragment = AddEditProductFragment.newInstance(null, false);

                TransitionHelper.with(mManager)
                        .push(addProductFragment)
                        .into(R.id.container);

                return true;

            case "io.almezo.shelf.add.saleProduct":
                AddProductFragment addSaleProductFragment = AddProductFragment.newInstance(null);

                TransitionHelper.with(mManager)
                        .push(addSaleProductFragment)
                        .into(R.id.container);

                return true;

            case "io.almezo.shelf.add.service":
                AddEditProductFragment addServiceFrag = AddEditProductFragment.newInstance(null, true);

                TransitionHelper.with(mManager)
                        .push(addServiceFrag)
                        .into(R.id.container);

                return true;

            case "io.almezo.shelf.edit.product":
                // Only a non-null ProductID opens the editor; without it the case breaks and the
                // method returns false.
                String productID = intent.getStringExtra("ProductID");

                if (productID != null) {
                    AddEditProductFragment editFrag = AddEditProductFragment.newInstance(productID, false);

                    TransitionHelper.with(mManager)
                            .push(editFrag)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.shelf.edit.saleProduct":
                // Reads the same ProductID extra as the product edit case but opens
                // AddProductFragment.
                String saleProductID = intent.getStringExtra("ProductID");

                if (saleProductID != null) {
                    AddProductFragment editFrag = AddProductFragment.newInstance(saleProductID);

                    TransitionHelper.with(mManager)
                            .push(editFrag)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.shelf.search.sku":
                String query = intent.getStringExtra("Query");

                if (query != null) {
                    SkuSearchFragment searchFragment = SkuSearchFragment.newInstance(query);
                    // A fragment that does not implement SkuSearchListener, or a null one, leaves
                    // the search screen without a listener.
                    if (fragment instanceof SkuSearchListener)
                        searchFragment.setSearchListener((SkuSearchListener) fragment);

                    TransitionHelper.with(mManager)
                            .push(searchFragment)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.shelf.select.category":
                SelectProductCategoryFragment catFrag = SelectProductCategoryFragment.newInstance();
                if (fragment instanceof SelectProductCategoryListener)
                    catFrag.setCategoryListener((SelectProductCategoryListener) fragment);

                TransitionHelper.with(mManager)
                        .push(catFrag)
                        .into(R.id.container);

                return true;

            case "io.almezo.shelf.multi.scan":
                MultiCaptureFragment multiFrag = MultiCaptureFragment.newInstance();

                TransitionHelper.with(mManager)
                        .push(multiFrag)
                        .into(R.id.container);

                return true;

            case "io.almezo.shelf.web":
                // href is not checked, so a missing extra reaches WebFragment as null.
                String href = intent.getStringExtra("href");

                WebFragment frag = WebFragment.newInstance(href, "");

                TransitionHelper.with(mManager)
                        .push(frag)
                        .into(R.id.container);

                return true;
        }

        return isHandled;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        boolean isHandled = false;
        String action = intent.getAction();

        // A request code of 0 is rejected up front: "io.almezo.shelf.gallery" with code 0 returns
        // false, and with code 7 it opens the gallery.
        if (!action.startsWith("io.almezo.shelf") || requestCode == 0)
            return isHandled;

        switch (action) {
            case "io.almezo.shelf.gallery":
                // Limit defaults to 1 when the extra is absent and is copied onto the gallery
                // intent.
                int limit = intent.getIntExtra("Limit", 1);

                Intent newIntent = new Intent(mActivity, GalleryActivity.class);
                newIntent.putExtra("Limit", limit);

                // Started from the fragment, so the result arrives in that fragment's
                // onActivityResult; the fragment must be attached to an activity.
                fragment.startActivityForResult(newIntent, requestCode);

                // Called right after the start so it applies to this transition: the gallery
                // slides in from the bottom and the current screen gets no exit animation.
                mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);

                isHandled = true;
                break;
        }

        // Stays false for any other shelf action.
        return isHandled;
    }
}
