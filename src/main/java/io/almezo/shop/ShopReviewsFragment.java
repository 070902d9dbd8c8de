/*
 * Shows one shop's reviews in a RecyclerView and fetches them a page at a time through
 * AlmezoVolleyClient. onCreate reads the shop id from the arguments that newInstance packs.
 * onCreateView builds the list, asks for the first page and adds a scroll listener that asks for
 * more near the bottom. Each answer is appended to mList, which the inner adapter reads for both
 * its row count and its rows. mIsLoadingMore and mNoMoreItems keep scroll events from starting a
 * second request at once, or one past the end.
 */
package io.almezo.shop;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.Review;
import io.almezo.models.ReviewList;

import java.util.ArrayList;

/**
 * 店铺评价: the shop's reviews, paged.
 */
public class ShopReviewsFragment extends BaseFragment {
    public static final String TAG = "ShopReviewsFragment";
    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    public static final String ARG_SHOP_ID = "ShopID";

    private String mShopID;
    private ArrayList<Review> mList = new ArrayList<>();
    private ReviewAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * True from the start of a request until its answer, so scroll events in between start no
     * second request.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set once a page brings the held count up to the server's total; after that, scrolling asks
     * for nothing more.
     */
    private boolean mNoMoreItems = false;

    public static ShopReviewsFragment newInstance(String shopID) {
        ShopReviewsFragment fragment = new ShopReviewsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOP_ID, shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "店铺评价";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the fragment was built without arguments, so create it through newInstance.
        mShopID = getArguments().getString(ARG_SHOP_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_reviews, container, false);
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.reviews_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        mAdapter = new ReviewAdapter();
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads when the last visible row is one of the last two: with 10 rows, a last
                // visible position of 8 or 9 triggers it. With no rows the position is -1, which
                // also passes, so only the two flags hold it back.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 2
                        && !mIsLoadingMore && !mNoMoreItems) {
                    loadPage();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The first page is asked for here, not by the scroll listener, because an empty list
        // never scrolls.
        loadPage();
        return rootView;
    }

    private void loadPage() {
        mIsLoadingMore = true;
        // The number of reviews already held goes with the request.
        AlmezoVolleyClient.with(this).getShopReviews(mShopID, 0, mList.size(), new AlmezoApiHandler<ReviewList>() {
            @Override
            public void onSuccess(int statusCode, ReviewList response) {
                mIsLoadingMore = false;
                // Uses the size before addAll. Holding 10, a page with count 10 and total 20 gives
                // 20 >= 20, so paging stops.
                mNoMoreItems = mList.size() + response.count >= response.total;
                mList.addAll(response.items);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // mNoMoreItems keeps its value, so the next scroll near the bottom asks for the
                // same page again.
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    private static class ReviewHolder extends RecyclerView.ViewHolder {
        TextView mName, mContent, mTime;

        ReviewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.review_user_tv);
            mContent = (TextView) itemView.findViewById(R.id.review_content_tv);
            mTime = (TextView) itemView.findViewById(R.id.review_time_tv);
        }
    }

    private class ReviewAdapter extends RecyclerView.Adapter<ReviewHolder> {
        @Override
        public ReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReviewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_review, parent, false));
        }

        @Override
        public void onBindViewHolder(ReviewHolder holder, int position) {
            Review review = mList.get(position);
            // A review without a user, or without a time, shows an empty field instead of
            // throwing.
            holder.mName.setText(review.user != null ? review.user.getName() : "");
            holder.mContent.setText(review.content);
            holder.mTime.setText(review.time != null ? QmDateFormatter.getInstance().formatFlowsDate(review.time) : "");
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }
}
