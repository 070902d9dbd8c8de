/*
 * Binds one row of the favourite-shops list from a ShopPreferenceNew. The constructor finds the
 * views and routes taps on the click container and the "top" label to the ItemClickListener with
 * the adapter position. bind sets the name, percent badge, a single discount-or-spending line, the
 * visit and pay icons, and the logo. Each visibility and colour is reset before it is set
 * conditionally, so a recycled row shows nothing left over from the shop it displayed before.
 */
package io.almezo.shop.favorites;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.common.ItemClickListener;
import io.almezo.data.DataStore;
import io.almezo.models.Asset;
import io.almezo.models.Category;
import io.almezo.models.Privilege;
import io.almezo.models.ShopPreferenceNew;
import io.almezo.shop.R;
import io.almezo.utils.CategoryUtils;

import java.text.DecimalFormat;

public class ShopFavoriteItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public  static final String TAG = "ShopFavoriteItemViewHolder";

    public TextView                ShopName;
    public TextView                DiscountOrAmount;
    public ImageView               ShopImage;
    public View                    ClickContainer;
    public View                    ShopItem;
    public View                    IconVisit;
    public View                    IconPay;
    public View                    PercentLayout;
    public TextView                PercentTv;
    public TextView                Top;
    /**
     * May be null, in which case taps are ignored.
     */
    public  ItemClickListener      mListener;
    /**
     * Prints one or two decimals, so 5 becomes "5.0" and 12.345 is rounded to two places.
     */
    private static DecimalFormat priceFormat = new DecimalFormat("##0.0#");


    public ShopFavoriteItemViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener           = listener;
        ShopName            = (TextView)   itemView.findViewById(R.id.name_text);
        DiscountOrAmount    = (TextView)   itemView.findViewById(R.id.discount_amount_tv);
        ShopImage           = (ImageView)  itemView.findViewById(R.id.shop_image);
        ClickContainer      = itemView.findViewById(R.id.click_container);
        ShopItem            = itemView.findViewById(R.id.shop_item);
        IconVisit           = itemView.findViewById(R.id.visit_icon);
        IconPay             = itemView.findViewById(R.id.pay_icon);
        PercentLayout       = itemView.findViewById(R.id.vip_percent_layout);
        PercentTv           = (TextView)       itemView.findViewById(R.id.vip_percent_tv);
        Top                 = (TextView) itemView.findViewById(R.id.item_top);

        // Only these two views report taps; the rest of the row is not clickable through this
        // holder.
        ClickContainer.setOnClickListener(this);
        Top                 .setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if(mListener!=null){
            mListener.onItemClick(v,getAdapterPosition());
        }
    }


    /**
     * A null spn leaves the row untouched. Otherwise spn.shopPreference, its shop and
     * spn.shopDiscounts are all dereferenced and must be non-null.
     */
    public void bind(Context context, ShopPreferenceNew spn){
        if (spn != null) {
            ShopName.setText(spn.shopPreference.shop.name);
            // The placeholder is set first so the old image does not show while Glide loads the
            // new logo or when no logo is found.
            ShopImage.setImageResource(R.drawable.img_product_dft);
            // Grey is the default colour and stays for the "no spending" case, while the two other
            // branches replace it.
            DiscountOrAmount.setTextColor(Color.parseColor("#999999"));

            if(spn.percent>0) {
                PercentTv.setText(priceFormat.format(spn.percent));
                PercentLayout.setVisibility(View.VISIBLE);
            }else{
                PercentLayout.setVisibility(View.GONE);
            }


            // The tiers are joined one per line, and only entries after the first get a leading
            // newline, so two tiers give two lines with no trailing break. The values are
            // concatenated directly rather than through priceFormat.
            if (spn.shopDiscounts.size() > 0) {
                String s = "";
                for(int i=0;i<spn.shopDiscounts.size();i++){
                    Privilege p = spn.shopDiscounts.get(i);
                    if(i==0){
                        s+="满 "+p.minPrice+" 减"+p.discount;
                    }else {
                        s+="\n满 "+p.minPrice+" 减"+p.discount;
                    }


                }
                DiscountOrAmount.setText(s);
                DiscountOrAmount.setTextColor(Color.parseColor("#3366FF"));

            } else if (spn.shopPreference.amount > 0) {
                DiscountOrAmount.setText("已累计消费："+priceFormat.format(spn.shopPreference.amount)+" 元");
                DiscountOrAmount.setTextColor(Color.parseColor("#21AA8E"));
            } else {
                DiscountOrAmount.setText("无消费");
            }

            // Both icons are hidden first, then shown independently, so a shop can show none, one
            // or both.
            IconVisit.setVisibility(View.GONE);
            IconPay.setVisibility(View.GONE);
            if (spn.shopPreference.shop.isVisit) {
                IconVisit.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(spn.shopPreference.shop.alipayAccount)) {
                IconPay.setVisibility(View.VISIBLE);
            }


            Asset logoAsset = spn.shopPreference.shop.logoAsset;
            // A logo asset without a URL falls back to the category default just like a missing
            // asset. A category default id of 0 keeps the placeholder set above.
            if (logoAsset != null&&logoAsset.remoteUrl!=null) {

                Glide.with(context)
                     .load(logoAsset.remoteUrl)
                     .into(ShopImage);

            } else {
                Category category = DataStore.from(context).GetCategory(spn.shopPreference.shop.CategoryID);
                if (category != null) {
                    int logoID = CategoryUtils.GetDefaultLogo(category.name);
                    if (logoID != 0) {
                        ShopImage.setImageResource(logoID);
                    }
                }
            }

        }
    }
}
