/*
 * Reuses the confirmed-order screen unchanged, building itself with the shared args() bundle and
 * showing a different title.
 */
package io.almezo.order;

/**
 * 已评价: the same read-only order view as OrderSellerConfirmedFragment.
 */
public class OrderSellerReviewedFragment extends OrderSellerConfirmedFragment {

    public static OrderSellerReviewedFragment newInstance(String orderID) {
        OrderSellerReviewedFragment fragment = new OrderSellerReviewedFragment();
        fragment.setArguments(args(orderID));
        return fragment;
    }

    @Override
    public String getTitle() {
        return "已评价";
    }
}
