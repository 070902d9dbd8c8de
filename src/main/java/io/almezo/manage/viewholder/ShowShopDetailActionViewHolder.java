/*
 * Drives the shop-detail action bar: it switches between a products button and a no-products
 * button, and shows count badges for products, posts and reviews. All four buttons share this
 * holder as their click listener, so the listener tells them apart by the clicked view. Every
 * button reports the same adapter position.
 */
package io.almezo.manage.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.models.Product;

import java.util.ArrayList;

public class ShowShopDetailActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private ItemClickListener mListener;
    public View mNoProductsButton, mProductsButton, mPostsButton, mReviewsButton;
    public TextView mProductCount, mPostCount, mReviewCount;
    public ShowShopDetailActionViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener = listener;

        mNoProductsButton = itemView.findViewById(R.id.no_product_btn);
        mPostsButton = itemView.findViewById(R.id.posts_btn);
        mReviewsButton = itemView.findViewById(R.id.reviews_btn);
        mProductsButton = itemView.findViewById(R.id.products_btn);

        mProductCount = (TextView)itemView.findViewById(R.id.product_count_tv);
        mPostCount = (TextView)itemView.findViewById(R.id.post_count_tv);
        mReviewCount = (TextView)itemView.findViewById(R.id.review_count_tv);

        mNoProductsButton.setOnClickListener(this);
        mProductsButton.setOnClickListener(this);
        mPostsButton.setOnClickListener(this);
        mReviewsButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if(mListener != null){
            mListener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * mProductList must be non-null. Only whether it is empty is read; the three counts are passed
     * in separately.
     */
    public void bind(Context context, ArrayList<Product> mProductList, int productCount, int postCount, int reviewCount){

        // A non-empty list shows the products button and hides the no-products one. An empty list
        // does the reverse, so exactly one of the two is visible.
        if(mProductList.size() > 0){
            mNoProductsButton.setVisibility(View.GONE);
            mProductsButton.setVisibility(View.VISIBLE);
        }else{
            mNoProductsButton.setVisibility(View.VISIBLE);
            mProductsButton.setVisibility(View.GONE);
        }
        // Each badge is hidden at zero or below, shows "(n)" for 1 to 99, and is capped at "(99+)"
        // above that, e.g. 7 gives "(7)" and 150 gives "(99+)".
        if(productCount > 0){
            mProductCount.setVisibility(View.VISIBLE);
            if(productCount>99){
                mProductCount.setText("(99+)");
            }else {
                mProductCount.setText("("+productCount + ")");
            }
        }else{
            mProductCount.setVisibility(View.GONE);
        }
        // Posts follow the same capped-badge rule on their own count, independent of the product
        // list.
        if(postCount > 0){
            mPostCount.setVisibility(View.VISIBLE);
            if(postCount>99){
                mPostCount.setText("(99+)");
            }else {
                mPostCount.setText("("+postCount + ")");
            }
        }else{
            mPostCount.setVisibility(View.GONE);
        }
        if(reviewCount > 0){
            mReviewCount.setVisibility(View.VISIBLE);
            if(reviewCount>99){
                mReviewCount.setText("(99+)");
            }else {
                mReviewCount.setText("("+reviewCount + ")");
            }
        }else{
            mReviewCount.setVisibility(View.GONE);
        }
    }
}
