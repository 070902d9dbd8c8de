/*
 * Fills one row of a shop's member list from a Fans record and reports taps on its layout_vip area
 * to an ItemClickListener. bind reads the global AppState.IsRemainPay flag to decide whether the
 * remaining-balance block shows. It then sets the display name, the avatar and the total amount.
 */
package io.almezo.manage.vip;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.models.Asset;
import io.almezo.models.Fans;

import java.text.DecimalFormat;

public class ShopVipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private ImageView FansHead;
    private TextView FansName;
    private TextView mTotal;
    private TextView mRemain;
    private View LayoutVip;
    private View RemainLayout;
    public ItemClickListener mItemListener;
    /**
     * Prints one or two decimals before the currency suffix is added, for example 8 becomes "8.0".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    public ShopVipViewHolder(View itemView,ItemClickListener listener ) {
        super(itemView);
        mItemListener = listener;
        FansHead = (ImageView)itemView.findViewById(R.id.vip_image);
        RemainLayout = itemView.findViewById(R.id.remain_layout);
        FansName = (TextView) itemView.findViewById(R.id.vip_name);
        mTotal = (TextView) itemView.findViewById(R.id.vip_total);
        mRemain = (TextView) itemView.findViewById(R.id.vip_remain);
        LayoutVip = itemView.findViewById(R.id.layout_vip);

        LayoutVip.setOnClickListener(this);
    }

    public void bind(Context context, Fans fans) {
        // The global flag is read on every bind, so rows bound after it changes follow the new
        // value.
        if(AppState.IsRemainPay) {
            RemainLayout.setVisibility(View.VISIBLE);
            mRemain.setText(priceFormat.format(fans.remain) + "元");
        }else{
            RemainLayout.setVisibility(View.GONE);
        }

        if(fans.user.nickname != null){
            FansName.setText(fans.user.nickname);
        }else{
            // Without a nickname the username is masked as its first three characters, four
            // asterisks, then everything from index 7, so "12345678901" shows as "123****8901".
            String num = fans.user.username;
            String showName = num.substring(0, 3) + "****" + num.substring(7, num.length());
            FansName.setText(showName);
        }

        Asset asset = fans.user.asset;
        String imageUrl = null;
        if(asset != null)
            imageUrl = asset.remoteUrl;

        // A missing asset or a missing URL falls back to a gender default: only the exact string
        // "Male" picks the male drawable, and any other value picks the female one.
        if(asset == null || asset.remoteUrl == null) {
            String gender = fans.user.gender;
            if(gender.equals("Male"))
                FansHead.setImageResource(R.drawable.qm_default_male);
            else
                FansHead.setImageResource(R.drawable.qm_default_female);
        }else {
            Glide.with(context)
                    .load(imageUrl)
                    .into(FansHead);
        }

        // A zero or negative total shows a bare "0" with no currency suffix.
        if(fans.amount > 0)
            mTotal.setText(priceFormat.format(fans.amount) + "元");
        else
            mTotal.setText("0");
    }

    @Override
    public void onClick(View v) {
        // If there is no listener, taps are ignored.
        if(mItemListener != null)
            mItemListener.onItemClick(v, getAdapterPosition());
    }
}
