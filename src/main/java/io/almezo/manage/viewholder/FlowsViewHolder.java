/*
 * Fills one account-flow row with a signed amount, the type name and color, a remark, and a date
 * and time split from one formatted string. For orders it can also show a platform-discount line
 * and a shop-discount note. Every visibility is set on each bind because recycled holders keep
 * their last state. A click on the row container goes to the ItemClickListener with the adapter
 * position.
 */
package io.almezo.manage.viewholder;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.manage.R;
import io.almezo.models.Flows;

import java.text.DecimalFormat;

public class FlowsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    /**
     * Keeps one to two decimals, e.g. 5 formats as "5.0" and 3.456 as "3.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat ( "##0.0#" );
    private TextView Date, Time, Sum, QmSum,Type, Remark;
    private QmDateFormatter dateFormatter;
    public ItemClickListener mListener;
    private View FlowsItem,QmdiscountLayout;
    private TextView Privilege,QmPrivilege;

    public FlowsViewHolder(View itemView, ItemClickListener itemClickListener) {
        super(itemView);
        mListener = itemClickListener;
        Date = (TextView)itemView.findViewById(R.id.flows_date_tv);
        Time = (TextView)itemView.findViewById(R.id.flows_time_tv);
        Sum = (TextView)itemView.findViewById(R.id.flows_sum_tv);
        QmSum = (TextView)itemView.findViewById(R.id.qm_sum_tv);
        Type = (TextView)itemView.findViewById(R.id.flows_type_tv);
        Remark = (TextView)itemView.findViewById(R.id.flows_remark_tv);
        FlowsItem = itemView.findViewById(R.id.flows_item);
        QmdiscountLayout = itemView.findViewById(R.id.qm_discount_layout);
        Privilege = (TextView)itemView.findViewById(R.id.shop_description_tv);
        QmPrivilege = (TextView)itemView.findViewById(R.id.qm_description_tv);

        FlowsItem.setOnClickListener(this);
    }



    public void bind(Flows flows){
        if(flows != null) {
            dateFormatter = QmDateFormatter.getInstance();
            Remark.setText(flows.remark);

            // Only positive totals get a "+". Negative totals already carry "-" from the format,
            // and zero shows "0.0" with no sign.
            if(flows.total>0){

                Sum.setText("+"+priceFormat.format(flows.total));
            }else{
                Sum.setText(priceFormat.format(flows.total));
            }
            if(flows.order!=null){
                // The discount line shows only for "Order" flows whose order has a negative
                // almezoAmount or a positive firstDiscount, and Sum is then replaced by the order
                // price.
                if((flows.order.almezoAmount<0||flows.order.firstDiscount>0)&& flows.flowType.equals("Order")){
                    QmdiscountLayout.setVisibility(View.VISIBLE);
                    Sum.setText("+"+priceFormat.format(flows.order.price));     //订单实际金额
                    if (flows.order.almezoAmount < 0) {
                        // almezoAmount is negative here, so it is negated for display, e.g. -2.5
                        // becomes "+2.5".
                        QmSum.setText("+" + priceFormat.format(-flows.order.almezoAmount));
                    }
                    // When both discounts apply, this firstDiscount text overwrites the
                    // almezoAmount text.
                    if (flows.order.firstDiscount > 0) {
                        QmSum.setText("+" + priceFormat.format( flows.order.firstDiscount));
                    }
                    // typeColor must be a string Color.parseColor accepts, or it throws
                    // IllegalArgumentException. The same string also colors Sum and Type below.
                    QmSum.setTextColor(Color.parseColor(flows.typeColor));

                }else {
                    QmdiscountLayout.setVisibility(View.GONE);
                }
                if(flows.order.discount>0) {
                    Privilege.setVisibility(View.VISIBLE);
                    Privilege.setText("(店铺优惠" + priceFormat.format(flows.order.discount) + "元)");
                }else{
                    Privilege.setVisibility(View.GONE);
                }
            }else{
                Privilege.setVisibility(View.GONE);
                QmdiscountLayout.setVisibility(View.GONE);
            }
            Type.setText(flows.typeName);
            Sum.setTextColor(Color.parseColor(flows.typeColor));
            Type.setTextColor(Color.parseColor(flows.typeColor));
            // Expects the formatted time to hold the date and the time separated by a space,
            // because index 1 needs at least one space.
            String [] dates = dateFormatter.formatFlowsDate(flows.time).split(" ");
            Date.setText(dates[0]);
            Time.setText(dates[1]);

        }
    }

    @Override
    public void onClick(View view) {
        if(mListener!=null){
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row was removed
            // before the click is handled.
            mListener.onItemClick(view, getAdapterPosition());
        }
    }
}
