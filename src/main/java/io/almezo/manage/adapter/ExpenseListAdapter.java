/*
 * Binds an order list held by the caller to item_expense rows, one order per row in list order,
 * showing its creation time, title and price. Rows have no tap handling.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.manage.R;
import io.almezo.models.Order;

import java.util.ArrayList;

/**
 * 消费记录adapter: one row per order with its time, title and price.
 */
public class ExpenseListAdapter extends RecyclerView.Adapter<ExpenseListAdapter.ExpenseViewHolder> {

    private Context mContext;
    /**
     * Held by reference, not copied. The caller's changes show after it notifies the adapter.
     */
    private ArrayList<Order> mList;

    public ExpenseListAdapter(Context context, ArrayList<Order> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public ExpenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expense, parent, false);
        return new ExpenseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExpenseViewHolder holder, int position) {
        Order order = mList.get(position);
        holder.Time.setText(order.createTime);
        holder.Title.setText(order.title);
        // The price is joined to "元" by Java's own string conversion, without the DecimalFormat
        // the other adapters use.
        holder.Price.setText(order.price + "元");
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * A static holder that only looks up the three text views once per row view.
     */
    public static class ExpenseViewHolder extends RecyclerView.ViewHolder {

        private TextView Time, Title, Price;

        public ExpenseViewHolder(View itemView) {
            super(itemView);
            Time = (TextView) itemView.findViewById(R.id.expense_time_tv);
            Title = (TextView) itemView.findViewById(R.id.expense_title_tv);
            Price = (TextView) itemView.findViewById(R.id.expense_price_tv);
        }
    }
}
