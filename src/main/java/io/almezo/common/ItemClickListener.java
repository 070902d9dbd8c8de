package io.almezo.common;

import android.view.View;

/**
 * A tap on a list row or on one of its views; the view's id tells them apart.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position);
}
