/*
 * Fills the shop-detail header with the shop's name, order count, pickup address, telephone and
 * logo. The logo comes from the shop's remote asset when that has a URL. Otherwise a default logo
 * is looked up through the shop's category using DataStore and CategoryUtils. The listener is
 * stored, and onClick forwards the adapter position.
 */
package io.almezo.manage.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.common.ItemClickListener;
import io.almezo.data.DataStore;
import io.almezo.manage.R;
import io.almezo.models.Category;
import io.almezo.models.Shop;
import io.almezo.models.ShopDetailPrivilege;
import io.almezo.utils.CategoryUtils;

import java.text.DecimalFormat;

public class ShowShopDetailHeadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private static DecimalFormat priceFormat = new DecimalFormat ( "##0.0#" );
    private ItemClickListener mListener;
    public TextView mShopAddress, mShopTelephone, ShopName, OrderCountTv,Favourite;
    public ImageView LogoImage;
    public Context mContext;
    public ShowShopDetailHeadViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener = listener;

        LogoImage = (ImageView) itemView.findViewById(R.id.shop_logo);
        mShopAddress = (TextView) itemView.findViewById(R.id.shop_address_tv);
        mShopTelephone = (TextView) itemView.findViewById(R.id.shop_telephone_tv);
        ShopName = (TextView)itemView.findViewById(R.id.shop_name);
        OrderCountTv = (TextView)itemView.findViewById(R.id.order_count);
        Favourite = (TextView)itemView.findViewById(R.id.action_favourite);

    }
    /**
     * Only shop and context are read. A null shop binds nothing and logs an error, leaving the row
     * as it was.
     */
    public void Bind(Context context, Shop shop, ShopDetailPrivilege sdp,int index) {
        if(shop!=null) {
            // Kept for the DataStore lookup in the logo fallback.
            mContext = context;
            OrderCountTv.setText("订单数：" + shop.orderCount);
            ShopName.setText(shop.name);
            String logoUrl = null;
            if (shop.logoAsset != null) {
                logoUrl = shop.logoAsset.remoteUrl;
            }

            if (logoUrl != null) {
                Glide.with(context)
                        .load(logoUrl)
                        .into(LogoImage);
            } else {
                // The fallback leaves LogoImage unchanged when the category is missing or
                // CategoryUtils returns 0, so a recycled header may keep an earlier logo.
                Category category = DataStore.from(mContext).GetCategory(shop.CategoryID);
                if (category != null) {
                    int logoID = CategoryUtils.GetDefaultLogo(category.name);
                    if (logoID != 0) {
                        LogoImage.setImageResource(logoID);
                    }
                }
            }
            // Address and telephone are concatenated as they are, so a null field shows as the
            // text "null".
            mShopAddress.setText("提货地址：" + shop.address);
            mShopTelephone.setText("电话：" + shop.telephone);

        }else{
            Log.e("ShopDetailHead", "Binding Shop with null");
        }
    }


    @Override
    public void onClick(View v) {
        if(mListener != null){
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
