/*
 * Shows one wholesale order row with the buyer's shop name and logo, the order title, the order
 * and pickup times, the total and a status label. The constructor resolves the views and makes the
 * holder the click listener for both the product area and the contact action. Bind fills the views
 * from an Order on each reuse, and onClick forwards the tapped view with the adapter position. The
 * listener tells the two tap targets apart by the view, since both report the same position.
 */
package io.almezo.manage.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.models.Order;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class WholesaleOrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ItemClickListener mListener;

    private TextView NameTv; // 店铺名称
    private View TopLayout; // 商户信息
    private TextView OrderStatusTv; // 订单状态
    private ImageView ProductIv;
    private TextView ProductDetailsTv; // 商品描述
    private TextView TradeTimeTv; // 下单时间
    private TextView TakeTimeTv; // 提货时间
    private TextView OrderTotalPriceTv; // 订单总额
    private View WholeProduct;
    private TextView ActionContact;

    /**
     * One or two decimals with at least one integer digit: a total of 99 shows as "99.0" and
     * 45.678 as "45.68".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    /**
     * Full date and minute for when the order was placed.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Date only, used for the start of the pickup window.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Month, day and time without the year, used for the end of the pickup window.
     */
    private SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("MM-dd HH:mm");

    public WholesaleOrderViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener = listener;
        NameTv = (TextView) itemView.findViewById(R.id.buyer_name_tv);
        TopLayout = itemView.findViewById(R.id.top_layout);
        OrderStatusTv = (TextView) itemView.findViewById(R.id.order_status_tv);
        ProductIv = (ImageView) itemView.findViewById(R.id.product_iv);
        ProductDetailsTv = (TextView) itemView.findViewById(R.id.product_details_tv);
        TradeTimeTv = (TextView) itemView.findViewById(R.id.trade_time_tv);
        TakeTimeTv = (TextView) itemView.findViewById(R.id.take_time_tv);
        OrderTotalPriceTv = (TextView) itemView.findViewById(R.id.order_total_price_tv);
        WholeProduct = itemView.findViewById(R.id.whole_product);
        ActionContact = (TextView) itemView.findViewById(R.id.action_contact);

        WholeProduct.setOnClickListener(this);
        ActionContact.setOnClickListener(this);
    }

    /**
     * order.user and order.user.shop must be non-null, and the three time fields must be values
     * SimpleDateFormat.format accepts, or this throws.
     */
    public void Bind(Context ctx, Order order) {
        NameTv.setText(order.user.shop.name);
        // The shop logo goes into the product image view; without a logo the gray default image is
        // loaded.
        if (order.user.shop.logoAsset != null) {
            Glide.with(ctx).load(order.user.shop.logoAsset.remoteUrl).into(ProductIv);
        } else {
            if (order.user.shop.logoAsset != null) {
                Glide.with(ctx).load(order.user.shop.logoAsset.remoteUrl).into(ProductIv);
            } else {
                Glide.with(ctx).load(R.drawable.qm_logo_gray).into(ProductIv);
            }
        }
        ProductDetailsTv.setText(order.title);
        TradeTimeTv.setText("下单：" + dateTimeFormat.format(order.creationTime));
        // Joins the delivery date and the end month-day-time as "提货：" + start + " 到 " + end.
        TakeTimeTv.setText("提货：" + dateFormat.format(order.deliveryTime) + " 到 " + shortDateTimeFormat.format(order.endTime));
        // The total is shown as a bare number with no currency text.
        OrderTotalPriceTv.setText(priceFormat.format(order.price));
        // "Pay" hides the status label. "Confirm", "Refunding" and "RefundFinish" each show their
        // own text, and status must not be null since equals is called on it.
        if (order.status.equals("Pay")) {
            OrderStatusTv.setVisibility(View.GONE);
        } else {
            OrderStatusTv.setVisibility(View.VISIBLE);
            if (order.status.equals("Confirm")) {
                OrderStatusTv.setText("已提货");
            } else if (order.status.equals("Refunding")) {
                OrderStatusTv.setText("退款中");
            } else if (order.status.equals("RefundFinish")) {
                OrderStatusTv.setText("已退款");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (null != mListener) {
            // v is either the product area or the contact action, which lets the listener react to
            // each differently for the same position.
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
