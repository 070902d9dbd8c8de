/*
 * Feeds a list of shelf names to an AdapterView and draws one row as selected. Each getView call
 * inflates a new item_order_shelf row and styles it by comparing its position with SelectedItem. A
 * change to SelectedItem therefore shows only once the list redraws its rows.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.almezo.manage.R;
import io.almezo.models.Shelf;

import java.util.ArrayList;

/**
 * 货架列表adapter
 */

public class OrderShelfListAdapter extends BaseAdapter {

    private static final String TAG = "ShowShelfListAdapter";

    ArrayList<Shelf> mArray;
    private Context mContext;
    /**
     * Holds the position of the highlighted row. The default of -1 matches no position, so every
     * row starts unselected.
     */
    public int SelectedItem = -1;

    public OrderShelfListAdapter(Context context, ArrayList<Shelf> array) {
        mContext = context;
        mArray = array;
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public Shelf getItem(int position) {
        return mArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // 获取LayoutInflater对象
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convertView is not reused, so each call builds a new row and holder.
        row = layoutInflater.inflate(R.layout.item_order_shelf, parent, false);
        SelectorItemViewHolder viewHolder = new SelectorItemViewHolder();

        viewHolder.all = row;
        viewHolder.text = (TextView)row.findViewById(R.id.text);
        viewHolder.border = row.findViewById(R.id.border);
        row.setTag(viewHolder);

        // item被选中时的背景色
        if(position == SelectedItem ){
            viewHolder.all.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.text.setTextColor(Color.parseColor("#21AA8E"));
            viewHolder.border.setVisibility(View.VISIBLE);
        }else{
            viewHolder.all.setBackgroundColor(Color.parseColor("#efeff4"));
            viewHolder.text.setTextColor(Color.parseColor("#aaaaaa"));
            viewHolder.border.setVisibility(View.INVISIBLE);
        }

        viewHolder.text.setText(this.getItem(position).name);

        return row;
    }

    static class SelectorItemViewHolder {
        View all;
        TextView text;
        View border;
    }

}
