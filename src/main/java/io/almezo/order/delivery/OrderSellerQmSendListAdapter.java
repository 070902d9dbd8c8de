/*
 * Binds each Order in the caller's list to a pickup-order row. The row shows the buyer's nickname,
 * the buyer's avatar loaded with Glide, the order time with a label in front, a status label and a
 * nested list of products. The adapter reads the list it was given directly, so the owning
 * fragment changes what is shown by editing that list and calling notifyDataSetChanged. Holders
 * copy the listener from setItemClickListener when they are created.
 */
package io.almezo.order.delivery;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Order;
import io.almezo.order.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OrderSellerQmSendListAdapter extends RecyclerView.Adapter<OrderSellerQmSendListAdapter.MyViewHolder>{

    private Context context;

    private ItemClickListener mItemClickListener;

    /**
     * The caller's list itself, not a copy; its size is the item count.
     */
    private ArrayList<Order> mList;
    private SimpleDateFormat sdf;

    /**
     * Prints at most two decimals and drops trailing zeros, for example 8.0 becomes "8".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.##");

    public OrderSellerQmSendListAdapter(Context context, ArrayList<Order> OrderList) {
        this.context = context;
        this.mList = OrderList;

        this.sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_order_qm_send, parent, false);
        // The listener is copied into the holder now, so setItemClickListener must run before
        // holders are created.
        return new MyViewHolder(view,mItemClickListener);
    }

    public void setItemClickListener(ItemClickListener listener){
        mItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Every entry must be non-null, with non-null orderProducts and status, since they are
        // read without checks.
        Order order = mList.get(position);

        // Each bind gives the nested list a new adapter over this order's product items.
        holder.list.setAdapter(new QmSendOrderProductListAdapter(context,order.orderProducts.items));
        // A user without a nickname shows the placeholder label; a missing user shows an empty
        // name.
        if(order.user != null){
            if(!TextUtils.isEmpty(order.user.nickname)){
                holder.buyer_name_tv.setText(order.user.nickname);
            }else{
                holder.buyer_name_tv.setText("昵称未填写");
            }
        }else{
            holder.buyer_name_tv.setText("");
        }

        // Three cases: the buyer's avatar URL, a gray logo when the user has no avatar, and a
        // default image when there is no user.
        if (order.user != null){
            if(order.user.asset != null){
                Glide.with(context).load(order.user.asset.remoteUrl).into(holder.order_iv);
            }else{
                Glide.with(context).load(R.drawable.qm_logo_gray).into(holder.order_iv);
            }
        }else{
            Glide.with(context).load(R.drawable.ic_product_default).into(holder.order_iv);
        }

        // Puts a fixed label in front of createTime, which is shown exactly as given.
        holder.order_time_tv.setText("下单："+ order.createTime);

        // Only these four statuses map to a label; any other shows none.
        holder.order_status_tv.setText("");
        if(order.status.equals("Pay")){
            holder.order_status_tv.setText("未提货");
        }
        if(order.status.equals("Confirm")){
            holder.order_status_tv.setText("已提货");
        }
        if(order.status.equals("Refunding")){
            holder.order_status_tv.setText("退款中");
        }
        if(order.status.equals("RefundFinish")){
            holder.order_status_tv.setText("已退款");
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * An inner class, so it can use the adapter's context for the nested layout manager.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ItemClickListener mListener;
        private TextView buyer_name_tv;
        private TextView order_status_tv;
        private ImageView order_iv;
        private TextView order_time_tv;
        private RecyclerView list;
        private ImageView take_qr_code;

        public MyViewHolder(View itemView , ItemClickListener listener) {
            super(itemView);
            mListener = listener;
            buyer_name_tv = (TextView)itemView.findViewById(R.id.order_buyer_name);
            order_status_tv = (TextView)itemView.findViewById(R.id.order_status_tv);
            order_iv = (ImageView)itemView.findViewById(R.id.order_shop_img);
            order_time_tv = (TextView)itemView.findViewById(R.id.create_time_tv);
            list = (RecyclerView)itemView.findViewById(R.id.product_list);
            // Drops any scroll listeners on the nested list, then gives it its own vertical layout
            // manager.
            list.clearOnScrollListeners();
            list.setHasFixedSize(true);
            list.setLayoutManager(new LinearLayoutManager(context));
        }

        @Override
        public void onClick(View v) {
            if(mListener != null){
                // The position comes from getAdapterPosition, the row's current index in mList.
                mListener.onItemClick(v , getAdapterPosition());
            }
        }
    }
}
