/*
 * Opens a full-screen Dialog on the given MainActivity that holds a ViewPager. Each page is an
 * ImageView that Glide loads from one string of the list. showLocal and showRemote both wrap their
 * single string in a list and go through show, so local paths and urls take the same path. Every
 * page shares one tap listener that dismisses the dialog.
 */
package io.almezo.gallery;

import android.app.Dialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import io.almezo.qianmowholesaleandroid.MainActivity;

/**
 * Shows pictures (remote urls or local paths) full screen, one per page; a tap closes them.
 */
public class PhotoViewer {
    private MainActivity mActivity;

    private PhotoViewer(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Each call makes a new viewer. The activity is the only state it keeps, and every show call
     * builds its own dialog.
     */
    public static PhotoViewer with(MainActivity activity) {
        return new PhotoViewer(activity);
    }

    public void showLocal(String path) {
        show(single(path), 0);
    }

    public void showRemote(String url) {
        show(single(url), 0);
    }

    public void show(final ArrayList<String> pictures, int index) {
        // A null or empty list shows nothing. This includes a null string passed to showLocal or
        // showRemote, because single then returns an empty list.
        if (pictures == null || pictures.isEmpty()) {
            return;
        }
        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        ViewPager pager = new ViewPager(mActivity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pictures.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by the ImageView itself, because instantiateItem returns the
                // view it adds.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(mActivity);
                image.setOnClickListener(dismiss);
                Glide.with(mActivity).load(pictures.get(position)).into(image);
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are removed from the container, so only the pages near the
                // current one stay attached.
                container.removeView((View) object);
            }
        });
        // The start page is clamped into range: index 5 with 3 pictures opens page 2, and -1 opens
        // page 0.
        pager.setCurrentItem(Math.max(0, Math.min(index, pictures.size() - 1)));
        dialog.setContentView(pager);
        dialog.show();
    }

    private static ArrayList<String> single(String picture) {
        ArrayList<String> pictures = new ArrayList<>();
        // A null string is left out, so show sees an empty list.
        if (picture != null) {
            pictures.add(picture);
        }
        return pictures;
    }
}
