/*
 * Shows each product of an order as a row with its name (with the unit appended when one is given)
 * and an "x"-prefixed quantity, and forwards row taps to a listener. onCreateViewHolder inflates a
 * row and hands its holder whatever listener is set at that moment. onBindViewHolder then fills
 * the row from the list passed to the constructor, read by position.
 */
package io.almezo.order.delivery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.models.OrderProduct;
import io.almezo.order.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class QmSendOrderProductListAdapter extends RecyclerView.Adapter<QmSendOrderProductListAdapter.MyViewHolder> {

    private ArrayList<OrderProduct> mList;
    private Context context;
    private SimpleDateFormat sdf;
    private ItemClickListener mItemClickListener;

    public QmSendOrderProductListAdapter(Context context, ArrayList<OrderProduct> list) {
        this.context = context;
        this.mList = list;
        sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are resolved.
        View view = LayoutInflater.from(context).inflate(R.layout.item_qm_send_order_product, parent, false);
        return new MyViewHolder(view,mItemClickListener);
    }

    /**
     * The listener is read only when a holder is created, so set it before the first layout;
     * holders created earlier keep the previous listener.
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        OrderProduct op = mList.get(position);
        // A null entry leaves the recycled holder showing whatever row it displayed before.
        if (op != null) {
            // An empty or null unit shows the bare name; name "Apple" with unit "kg" shows
            // "Apple/kg".
            if (TextUtils.isEmpty(op.unit)) {
                holder.mProductName.setText(op.productName);
            } else {
                holder.mProductName.setText(op.productName+"/"+ op.unit);
            }
            holder.mProductCount.setText("x"+op.num);
        }
    }

    @Override
    public int getItemCount() {
        // The list is the caller's own, so changes to it appear only after the adapter is
        // notified.
        return mList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ItemClickListener mListener;
        public TextView mProductName;
        public TextView mProductCount;

        public MyViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            mListener = listener;
            mProductName = (TextView) itemView.findViewById(R.id.product_name);
            mProductCount = (TextView) itemView.findViewById(R.id.product_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getAdapterPosition can return NO_POSITION (-1) if the tap lands while an adapter
                // update is pending.
                mListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
