/*
 * Binds each Order in the caller's list to an order row. The row shows the buyer's nickname, a
 * shop image loaded with Glide, the price, the creation time, a fixed contact label, a status
 * label and a nested list of products. Each holder copies the click listener when it is built and
 * reports taps on the contact view and on the row, passing the view and the adapter position. So
 * setItemClickListener must be called before the RecyclerView creates any holders.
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

public class OrderSellerListNewAdapter extends RecyclerView.Adapter<OrderSellerListNewAdapter.MyViewHolder>{

    private Context context;

    private ItemClickListener mItemClickListener;

    /**
     * The caller's list itself, not a copy; getItemCount and onBindViewHolder read it live.
     */
    private ArrayList<Order> mList;
    private SimpleDateFormat sdf;

    /**
     * Prints at most two decimals and drops trailing zeros: 12.50 becomes "12.5", 8.0 becomes "8",
     * 3.456 becomes "3.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.##");

    public OrderSellerListNewAdapter(Context context, ArrayList<Order> OrderList) {
        this.context = context;
        this.mList = OrderList;

        this.sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_order_new, parent, false);
        // The holder keeps the listener it gets now, so a listener set later does not reach
        // holders that already exist.
        return new MyViewHolder(view,mItemClickListener);
    }

    /**
     * Set this before the list is laid out; holders created earlier keep a null listener and
     * ignore clicks.
     */
    public void setItemClickListener(ItemClickListener listener){
        mItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Order order = mList.get(position);
        // A null entry binds nothing.
        if(order != null){
            // Each bind builds a new product adapter for the nested list from the order's product
            // items.
            holder.list.setAdapter(new OrderProductListAdapter(context, order.orderProducts.items));
            // A user without a nickname shows the placeholder label; a missing user shows an empty
            // name.
            if(order.user != null){
                if(!TextUtils.isEmpty(order.user.nickname)){
                    holder.mBuyerName.setText(order.user.nickname);
                }else{
                    holder.mBuyerName.setText("昵称未填写");
                }
            }else{
                holder.mBuyerName.setText("");
            }

            // Three cases: the shop's logo URL, a gray logo when the shop has no logo, and a
            // default image when there is no shop.
            if (order.shop != null){
                if(order.shop.logoAsset != null){
                    Glide.with(context).load(order.shop.logoAsset.remoteUrl).into(holder.mShopImg);
                }else{
                    Glide.with(context).load(R.drawable.qm_logo_gray).into(holder.mShopImg);
                }
            }else{
                Glide.with(context).load(R.drawable.ic_product_default).into(holder.mShopImg);
            }
            // For example, price 12.5 shows as "12.5元".
            holder.mOrderPrice.setText(priceFormat.format(order.price) + "元");
            // createTime is shown exactly as the model gives it, without formatting.
            holder.mOrderCreateTime.setText(order.createTime);
            holder.mContactBtn.setText("电话联系");
            // Only these four statuses map to a label; any other shows none.
            holder.mOrderStatusTv.setText("");
            if(order.status.equals("Pay")){
                holder.mOrderStatusTv.setText("未提货");
            }
            if(order.status.equals("Confirm")){
                holder.mOrderStatusTv.setText("已提货");
            }
            if(order.status.equals("Refunding")){
                holder.mOrderStatusTv.setText("退款中");
            }
            if(order.status.equals("RefundFinish")){
                holder.mOrderStatusTv.setText("已退款");
            }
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
        private TextView mBuyerName;
        private TextView mOrderStatusTv;
        private ImageView mShopImg;
        private TextView mContactBtn;
        private TextView mOrderCreateTime;
        private TextView mOrderPrice;
        private RecyclerView list;

        public MyViewHolder(View itemView , ItemClickListener listener) {
            super(itemView);
            mListener = listener;
            mBuyerName = (TextView)itemView.findViewById(R.id.order_buyer_name);
            mOrderStatusTv = (TextView)itemView.findViewById(R.id.order_status_tv);
            mShopImg = (ImageView)itemView.findViewById(R.id.order_shop_img);
            mContactBtn = (TextView)itemView.findViewById(R.id.commodity_details_tv);
            mOrderCreateTime = (TextView)itemView.findViewById(R.id.create_time_tv);
            mOrderPrice = (TextView)itemView.findViewById(R.id.order_price);
            list = (RecyclerView)itemView.findViewById(R.id.product_list);
            list.setHasFixedSize(true);
            list.clearOnScrollListeners();
            list.setLayoutManager(new LinearLayoutManager(context));
            // Clicks reach the listener through the contact view and the row, passing that view
            // so the fragment can match its id.
            mContactBtn.setOnClickListener(this);
            itemView.findViewById(R.id.new_order_item).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mListener != null){
                // getAdapterPosition gives the row's current index in mList, which the fragment
                // uses to look up the order.
                mListener.onItemClick(v , getAdapterPosition());
            }
        }
    }
}
