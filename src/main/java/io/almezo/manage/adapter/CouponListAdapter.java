/*
 * Binds a coupon list held by the caller and picks one of two row layouts per coupon from its
 * expired and available flags. The view type is worked out from the coupon each time a row is laid
 * out, so flag changes show once the caller notifies the adapter. Taps reach the listener, with
 * the holder's adapter position, only from rows whose layout contains layout_coupon_lose.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.models.Coupon;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 现金券adapter. Rows follow the list one to one; expired or unavailable coupons use the lost
 * layout, whose layout_coupon_lose forwards taps.
 */
public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.CouponViewHolder> {

    private static final int TYPE_VALID = 0;
    private static final int TYPE_LOST = 1;
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    private Context mContext;
    /**
     * Held by reference, not copied. Changes the caller makes show after it notifies the adapter.
     */
    private ArrayList<Coupon> mList;
    private ItemClickListener mListener;

    public CouponListAdapter(Context context, ArrayList<Coupon> list) {
        this.mContext = context;
        this.mList = list;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Callers run it after each change to the list; getItemViewType reads each row directly.
     */
    public void serializeType() {
    }

    private static int typeOf(Coupon c) {
        // A coupon is valid only if it is both unexpired and available. Either flag alone sends it
        // to the lost layout.
        return (c.isExpired || !c.isAvailable) ? TYPE_LOST : TYPE_VALID;
    }

    @Override
    public int getItemViewType(int position) {
        return typeOf(mList.get(position));
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_LOST ? R.layout.item_coupon_lose : R.layout.item_coupon_valid;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new CouponViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {
        Coupon coupon = mList.get(position);
        // For example, price 10 with minPrice 99.5 shows "¥10.0" and "满99.5可用".
        holder.Price.setText("¥" + priceFormat.format(coupon.price));
        holder.MinPrice.setText("满" + priceFormat.format(coupon.minPrice) + "可用");
        holder.ExpiredTime.setText(coupon.expiredTime);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class CouponViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView Price, MinPrice, ExpiredTime;

        public CouponViewHolder(View itemView) {
            super(itemView);
            Price = (TextView) itemView.findViewById(R.id.coupon_price_tv);
            MinPrice = (TextView) itemView.findViewById(R.id.coupon_min_price_tv);
            ExpiredTime = (TextView) itemView.findViewById(R.id.coupon_expire_tv);
            View lose = itemView.findViewById(R.id.layout_coupon_lose);
            // Only the lost layout is expected to have this view. Rows without it get no tap
            // listener.
            if (lose != null) {
                lose.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored until setItemClickListener has been called.
            if (mListener != null) {
                // The position may be -1 while the row is being removed, and it is passed on
                // unchanged.
                mListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
