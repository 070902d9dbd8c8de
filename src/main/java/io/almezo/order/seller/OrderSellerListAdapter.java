/*
 * Renders a seller's order list, where each row shows the receiver, a picture, the title, the
 * creation time, the price and status texts chosen from the order's status string.
 * onBindViewHolder picks the picture from the order's asset, then the user's asset, then a default
 * drawable. It also maps each known status to three texts and to the visibility of the action
 * label whole_status_tv and of trade_status_tv. Taps on the action label and on the
 * whole_commodity area go to the same listener with the row position, so the listener tells them
 * apart by the view it receives. The listener must be set before holders are created, because each
 * holder captures it once.
 */
package io.almezo.order.seller;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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

public class OrderSellerListAdapter extends RecyclerView.Adapter<OrderSellerListAdapter.MyViewHolder> {
	
	private ArrayList<Order> mList;
	private Context context;
	private SimpleDateFormat sdf;
	private ItemClickListener mItemClickListener;

	/**
	 * At least one integer digit and one or two decimals: 12 becomes "12.0", 7.5 "7.5", 0.75
	 * "0.75".
	 */
	private static final DecimalFormat priceFormat=new DecimalFormat("##0.0#");

	public OrderSellerListAdapter(Context context,ArrayList<Order> OrderList){
		this.context=context;
		this.mList = OrderList;
		// Two-digit year, month and day, then 24-hour time, using the default locale and time
		// zone.
		sdf=new SimpleDateFormat("yy/MM/dd HH:mm");
	}
	
	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view=LayoutInflater.from(context).inflate(R.layout.item_order_list_item, parent, false);
		return new MyViewHolder(view,mItemClickListener);
	}
	
	public void setItemClickListener(ItemClickListener listener) {
		this.mItemClickListener = listener;
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		Order order = mList.get(position);
		// Both branches set visibility because a recycled holder may still show the label from an
		// earlier row.
		if(order.isFirst){
			holder.first_label.setVisibility(View.VISIBLE);
		}else{
			holder.first_label.setVisibility(View.GONE);
		}
		holder.buyer_name_tv.setText(order.receiver);
		// Picture fallback order is the order's asset, then order.user.asset, then the default
		// drawable; order.user must be non-null when the order has no asset.
		if (order.asset != null) {
			Glide.with(context).load(order.asset.remoteUrl).into(holder.commodity_iv);
		} else {
			if (order.user.asset != null) {
				Glide.with(context).load(order.user.asset.remoteUrl).into(holder.commodity_iv);
			} else {
				Glide.with(context).load(R.drawable.qm_default_female).into(holder.commodity_iv);
			}
		}
		holder.commodity_details_tv.setText(order.title);
		holder.trade_time_tv.setText(sdf.format(order.creationTime));
		holder.order_total_price_tv.setText(priceFormat.format(order.price));
		// Each status is tested with its own if, and status must be non-null since equals is
		// called on it. A status matching none of these leaves the texts and visibility from the
		// last row bound to this holder.
		if(order.status.equals("Create")){
			if(holder.whole_status_tv.getVisibility()!= View.VISIBLE){
				holder.whole_status_tv.setVisibility(View.VISIBLE);
			}
			if(holder.trade_status_tv.getVisibility()!= View.VISIBLE){
				holder.trade_status_tv.setVisibility(View.VISIBLE);
			}
			holder.whole_status_tv.setText("修改价格");
			holder.order_status_tv.setText("已下单");
			holder.trade_status_tv.setText("等待买家付款");
		}
		if(order.status.equals("Cancel")){
			if (holder.whole_status_tv.getVisibility()!=View.GONE){
				holder.whole_status_tv.setVisibility(View.GONE);
			}
			holder.order_status_tv.setText("订单已取消");
			holder.trade_status_tv.setText("");
		}
		if(order.status.equals("Pay")){
			if(holder.whole_status_tv.getVisibility()!= View.VISIBLE){
				holder.whole_status_tv.setVisibility(View.VISIBLE);
			}
			if(holder.trade_status_tv.getVisibility()!= View.VISIBLE){
				holder.trade_status_tv.setVisibility(View.VISIBLE);
			}
			// For paid orders, isSelfTake picks a different set of the three texts, so the action
			// label offers a different action.
			if(order.isSelfTake){
				holder.order_status_tv.setText("交易中");
				holder
						.trade_status_tv
						.setText("等待当面交易");
				holder.whole_status_tv.setText("完成交易");
			}else{
				holder.whole_status_tv.setText("我要发货");
				holder.order_status_tv.setText("已付款");
				holder.trade_status_tv.setText("等待卖家发货");
			}
		}
		// Ship, Confirm, Refunding and RefundFinish all hide the action label, show
		// trade_status_tv and clear the action text, differing only in the two status texts.
		if (order.status.equals("Ship")) {
			if(holder.whole_status_tv.getVisibility()!=View.GONE){
				holder.whole_status_tv.setVisibility(View.GONE);
			}
			if(holder.trade_status_tv.getVisibility()!=View.VISIBLE){
				holder.trade_status_tv.setVisibility(View.VISIBLE);
			}
			holder.whole_status_tv.setText("");
			holder.order_status_tv.setText("已发货");
			holder.trade_status_tv.setText("等待买家确认");
		}
		if (order.status.equals("Confirm")) {
			if(holder.whole_status_tv.getVisibility()!=View.GONE){
				holder.whole_status_tv.setVisibility(View.GONE);
			}
			if(holder.trade_status_tv.getVisibility()!=View.VISIBLE){
				holder.trade_status_tv.setVisibility(View.VISIBLE);
			}
			holder.whole_status_tv.setText("");
			holder.order_status_tv.setText("已确认");
			holder.trade_status_tv.setText("等待买家评价");
		}
		// Apart from Create and Pay, this is the only status that shows the action label, so only
		// these three give the seller a tappable action.
		if (order.status.equals("RefundApplication")) {
			if(holder.whole_status_tv.getVisibility()!=View.VISIBLE){
				holder.whole_status_tv.setVisibility(View.VISIBLE);
			}
			if(holder.trade_status_tv.getVisibility()!=View.VISIBLE){
				holder.trade_status_tv.setVisibility(View.VISIBLE);
			}
			holder.whole_status_tv.setText("同意退款");
			holder.order_status_tv.setText("申请退款中");
			holder.trade_status_tv.setText("等待卖家同意");
		}
		if (order.status.equals("Refunding")) {
			if(holder.whole_status_tv.getVisibility()!=View.GONE){
				holder.whole_status_tv.setVisibility(View.GONE);
			}
			if(holder.trade_status_tv.getVisibility()!=View.VISIBLE){
				holder.trade_status_tv.setVisibility(View.VISIBLE);
			}
			holder.whole_status_tv.setText("");
			holder.order_status_tv.setText("退款中");
			holder.trade_status_tv.setText("卖家已同意");
		}
		if (order.status.equals("RefundFinish")) {
			if(holder.whole_status_tv.getVisibility()!=View.GONE){
				holder.whole_status_tv.setVisibility(View.GONE);
			}
			if(holder.trade_status_tv.getVisibility()!=View.VISIBLE){
				holder.trade_status_tv.setVisibility(View.VISIBLE);
			}
			holder.whole_status_tv.setText("");
			holder.order_status_tv.setText("已退款");
			holder.trade_status_tv.setText("交易已关闭");
		}
		// Review hides the action label and clears the trade text, but sets no visibility on
		// trade_status_tv.
		if(order.status.equals("Review")) {
			if(holder.whole_status_tv.getVisibility()!=View.GONE){
				holder.whole_status_tv.setVisibility(View.GONE);
			}
			holder.whole_status_tv.setText("");
			holder.order_status_tv.setText("已评价");
			holder.trade_status_tv.setText("");
		}
	}
	
	@Override
	public int getItemCount() {
		return mList.size();
	}
	
	/**
	 * Looks up the row's views once; only the action label and the whole_commodity area are made
	 * clickable.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		private TextView buyer_name_tv;
		private TextView order_status_tv;
		private TextView trade_status_tv;
		private ImageView commodity_iv;
		private TextView commodity_details_tv;
		private TextView trade_time_tv;
		private TextView order_total_price_tv;
		private TextView whole_status_tv;
		private TextView first_label;
		public ItemClickListener mListener;
		private View whole_commodity;
		public MyViewHolder(View itemView,ItemClickListener listener) {
			super(itemView);
			this.mListener = listener;
			buyer_name_tv= (TextView) itemView.findViewById(R.id.buyer_name_tv);
			order_status_tv= (TextView) itemView.findViewById(R.id.order_status_tv);
			trade_status_tv= (TextView) itemView.findViewById(R.id.trade_status_tv);
			commodity_iv= (ImageView) itemView.findViewById(R.id.commodity_iv);
			commodity_details_tv= (TextView) itemView.findViewById(R.id.commodity_details_tv);
			// The field named for trade time is bound to the create_time_tv view and receives the
			// order's creationTime.
			trade_time_tv= (TextView) itemView.findViewById(R.id.create_time_tv);
			order_total_price_tv= (TextView) itemView.findViewById(R.id.order_total_price_tv);
			whole_status_tv= (TextView) itemView.findViewById(R.id.whole_status_tv);
			first_label= (TextView) itemView.findViewById(R.id.first_label);
			whole_commodity = itemView.findViewById(R.id.whole_commodity);
			whole_status_tv.setOnClickListener(this);
			whole_commodity.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// The clicked view is passed along so one listener can handle both the action
				// label and the row body.
				mListener.onItemClick(v, getAdapterPosition());
			}
		}
	}
}
