/*
 * Shows one recharge option as a single line of text built from its price and bonus amount, and
 * forwards clicks on the item layout with the adapter position.
 */
package io.almezo.manage.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.models.Prepaid;

public class RechargeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView Content;
    private View Item;
    private ItemClickListener mListener;

    public RechargeViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        Content = (TextView) itemView.findViewById(R.id.content);
        Item = itemView.findViewById(R.id.item_layout);
        Item.setOnClickListener(this);
        this.mListener = listener;
    }

    public void bind(Prepaid order) {
        // A null order leaves the text from the row's previous binding in place.
        if (null != order) {
            // The amounts are joined using default string conversion, not a DecimalFormat.
            Content.setText(("充值" + order.price + "元，送" + order.appendPrice + "元"));
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
