/*
 * Fills the header row of a shop detail list from a Shop and an optional ShopDetailPrivilege. The
 * constructor looks up every child view once and registers the holder as the click listener on
 * seven of them. Bind then writes the distance, name, counts, logo, face-pay button, membership
 * toggle and one privilege panel. onClick forwards the tapped view and the adapter position to the
 * ItemClickListener, which tells the views apart by the view passed. Bind reads the shared
 * AppState coordinates and needs a Context that also implements DistanceProvider.
 */
package io.almezo.shop.detail;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.common.AppState;
import io.almezo.common.DistanceProvider;
import io.almezo.common.ItemClickListener;
import io.almezo.data.DataStore;
import io.almezo.models.Category;
import io.almezo.models.Privilege;
import io.almezo.models.Shop;
import io.almezo.models.ShopDetailPrivilege;
import io.almezo.shop.R;
import io.almezo.utils.CategoryUtils;

import java.text.DecimalFormat;

public class ShopDetailHeadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView          LogoImage;
    public TextView           IntroductionText;
    public TextView           mShopAddress;
    public View               mLayoutPhone;
    public LinearLayout       mLayoutLocation;
    public TextView           ShopName;
    public TextView           AlmezoText;
    public TextView           DistanceTv;
    public TextView           mShopBrowseCount;
    public TextView           mShopFavCount;
    public TextView           PercentTv;
    public TextView           NextPercentTv;
    public TextView           DiscountTv;
    public TextView           MinPriceTv;
    public TextView           UpgradeAmountTv;
    public TextView           FacePay;
    public View               MyBillLayout;
    public View               VipBtn;
    public TextView           UpgradeTv;
    public View               PercentLayout;
    public View               DiscountsLayout;
    public TextView           AmountTv;
    public View               UpgradeAmountLayout;
    public View               ShowFans;
    public View               TopPrivilege;
    /**
     * Reassigned on every Bind call and then used for the DistanceProvider cast and the DataStore
     * category lookup.
     */
    public Context            mContext;

    /**
     * May be null, in which case onClick does nothing.
     */
    private ItemClickListener mListener;
    /**
     * Always prints at least one decimal and at most two, for example 100 gives "100.0", 12.5
     * gives "12.5" and 0.25 gives "0.25".
     */
    private static DecimalFormat priceFormat = new DecimalFormat("##0.0#");


    /**
     * Each of the seven views that gets a listener below is dereferenced right away, so the
     * inflated layout must contain those ids or construction throws.
     */
    public ShopDetailHeadViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener              = listener;
        LogoImage              = (ImageView) itemView.findViewById(R.id.shop_logo);
        IntroductionText       = (TextView) itemView.findViewById(R.id.shop_description_tv);
        mLayoutPhone           = itemView.findViewById(R.id.rl_phonenum);
        mLayoutLocation        = (LinearLayout) itemView.findViewById(R.id.rl_location);
        MyBillLayout           = itemView.findViewById(R.id.my_bill_layout);
        VipBtn                 = itemView.findViewById(R.id.vip_btn);
        mShopAddress           = (TextView) itemView.findViewById(R.id.shop_address);
        ShopName               = (TextView) itemView.findViewById(R.id.shop_name);
        AlmezoText             = (TextView) itemView.findViewById(R.id.almezo_number);
        DistanceTv             = (TextView) itemView.findViewById(R.id.distance_tv);
        mShopBrowseCount       = (TextView) itemView.findViewById(R.id.shop_browse_count_tv);
        ShowFans               = itemView.findViewById(R.id.fans_btn);
        mShopFavCount          = (TextView) itemView.findViewById(R.id.shop_fav_count_tv);
        FacePay                = (TextView) itemView.findViewById(R.id.action_face_pay);
        PercentTv              = (TextView) itemView.findViewById(R.id.percent_tv);
        NextPercentTv          = (TextView) itemView.findViewById(R.id.next_percent);
        DiscountsLayout        = itemView.findViewById(R.id.discounts_layout);
        TopPrivilege           = itemView.findViewById(R.id.top_privilege_layout);
        UpgradeAmountLayout    = itemView.findViewById(R.id.upgrade_amount_layout);
        PercentLayout          = itemView.findViewById(R.id.percent_layout);
        DiscountTv             = (TextView) itemView.findViewById(R.id.discount_tv);
        MinPriceTv             = (TextView) itemView.findViewById(R.id.minPrice_tv);
        PercentTv              = (TextView) itemView.findViewById(R.id.percent_tv);
        UpgradeAmountTv        = (TextView) itemView.findViewById(R.id.upgrade_amount_tv);

        // All seven views share one onClick, so a new clickable view only needs to be added here
        // for the listener to receive it.
        mLayoutPhone       .setOnClickListener(this);
        mLayoutLocation    .setOnClickListener(this);
        ShowFans           .setOnClickListener(this);
        FacePay            .setOnClickListener(this);
        LogoImage          .setOnClickListener(this);
        MyBillLayout       .setOnClickListener(this);
        VipBtn             .setOnClickListener(this);
    }


    /**
     * A null shop only logs an error and leaves every view as it was. A null privilege hides the
     * whole privilege panel.
     */
    public void Bind(Context context, Shop shop, ShopDetailPrivilege privilege,int position) {
        if(shop == null) {
            Log.e("ShopDetailHead", "Binding Shop with null");

        } else {

            mContext = context;

            // Throws ClassCastException if the caller passes a Context that does not implement
            // DistanceProvider.
            DistanceProvider location = (DistanceProvider)mContext;

            // The coordinates are kept as strings. Double.parseDouble throws NumberFormatException
            // if either is non-empty but not numeric.
            if (!TextUtils.isEmpty(AppState.Lat) && !TextUtils.isEmpty(AppState.Lng)) {
                int distance = location.getDistance(Double.parseDouble(AppState.Lat), Double.parseDouble(AppState.Lng), shop.lat, shop.lng);

                // Above 1000 m the value is shown in kilometres with one decimal, so 2340 becomes
                // "2.3km". From 101 m to 1000 m it is shown in whole metres. At 100 m or less
                // DistanceTv is not written at all.
                if (distance > 1000) {
                    DistanceTv.setText(new DecimalFormat("#.#").format(distance / 1000.0) + "km");
                } else if (distance > 100){
                    DistanceTv.setText(distance + "m");
                }
            }

            ShopName.setText(shop.name);
            // A null, empty or whitespace-only number shows a placeholder. Otherwise the number is
            // shown with a prefix in orange.
            if (shop.almeZoNumber == null || shop.almeZoNumber.trim().equals("")) {
                AlmezoText.setText("还未申请阡陌号");
            } else {
                AlmezoText.setText("阡陌号：" + shop.almeZoNumber);
                AlmezoText.setTextColor(Color.parseColor("#f98b34"));
            }

            // A negative count skips the text update.
            if (shop.browseCount >= 0) {
                mShopBrowseCount.setText("已有" + shop.browseCount + "人浏览过该店");
            }

            // A remote logo URL is loaded through Glide. Without one, the default logo for the
            // shop's category is used. If the category is missing or has no default (id 0), the
            // image is left unchanged.
            String imagePath = null;
            if (shop.logoAsset != null) {
                imagePath = shop.logoAsset.remoteUrl;
            }

            if (imagePath != null) {
                Glide.with(context).load(imagePath).into(LogoImage);

            } else {
                Category category = DataStore.from(mContext).GetCategory(shop.CategoryID);
                if (category != null) {
                    int logoID = CategoryUtils.GetDefaultLogo(category.name);
                    if (logoID != 0) {
                        LogoImage.setImageResource(logoID);
                    }
                }
            }

            // The face-pay button appears only when an Alipay account string is present and
            // non-empty.
            if (shop.alipayAccount != null && !shop.alipayAccount.isEmpty()) {
                FacePay.setVisibility(View.VISIBLE);
            } else {
                FacePay.setVisibility(View.GONE);
            }

            if (shop.introduction == null || shop.introduction.trim().length() == 0) {
                IntroductionText.setText("商家还未填写介绍");
            } else {
                IntroductionText.setText(shop.introduction);
            }

            mShopFavCount.setText("" + shop.favCount);
            mShopAddress .setText(shop.address);

            // Exactly one of the bill layout and the VIP button is visible. Favourited shops get
            // the bill layout.
            if (shop.isFav) {
                MyBillLayout.setVisibility(View.VISIBLE);
                VipBtn      .setVisibility(View.GONE);
            } else {
                MyBillLayout.setVisibility(View.GONE);
                VipBtn      .setVisibility(View.VISIBLE);
            }

            // Only the first matching case is shown, in this priority: percent, then discount
            // tiers, then description, then accumulated amount. If none match, the panel is
            // hidden. For example, percent 0, no discounts, an empty description and amount 12.5
            // show the spent-amount text with "12.5".
            if(privilege!=null) {
                TopPrivilege.setVisibility(View.VISIBLE);

                if (privilege.percent > 0) {
                    PercentLayout.setVisibility(View.VISIBLE);
                    DiscountsLayout.setVisibility(View.GONE);
                    UpgradeAmountLayout.setVisibility(View.GONE);
                    PercentTv.setText(privilege.percent + "");

                    // With no description, both the next-level line and the upgrade text are
                    // hidden, leaving only the percent.
                    if (TextUtils.isEmpty(privilege.description)) {
                        NextPercentTv.setVisibility(View.GONE);
                        UpgradeAmountTv.setVisibility(View.GONE);
                    } else {
                        NextPercentTv.setText(privilege.description);
                        NextPercentTv.setVisibility(View.VISIBLE);
                    }
                } else if (privilege.shopDiscounts.size() > 0) {
                    DiscountsLayout.setVisibility(View.VISIBLE);
                    PercentLayout.setVisibility(View.GONE);
                    UpgradeAmountLayout.setVisibility(View.GONE);

                    Privilege p = privilege.shopDiscounts.get(position);
                    // The minimum and the discount go through priceFormat, so a tier of 100 off 10
                    // shows "满100.0" and "减10.0".
                    MinPriceTv.setText("满" + priceFormat.format(p.minPrice));

                    DiscountTv.setText("减" + priceFormat.format(p.discount));
                } else if (!TextUtils.isEmpty(privilege.description)) {
                    PercentLayout.setVisibility(View.GONE);
                    DiscountsLayout.setVisibility(View.GONE);
                    UpgradeAmountTv.setText(privilege.description);
                    UpgradeAmountTv.setVisibility(View.VISIBLE);
                    UpgradeAmountLayout.setVisibility(View.VISIBLE);
                } else if (privilege.amount > 0) {
                    PercentLayout.setVisibility(View.GONE);
                    DiscountsLayout.setVisibility(View.GONE);
                    UpgradeAmountTv.setText("您已经累计消费：" + priceFormat.format(privilege.amount) + "元");
                    UpgradeAmountTv.setVisibility(View.VISIBLE);
                    UpgradeAmountLayout.setVisibility(View.VISIBLE);
                } else {
                    // A privilege object with nothing to show hides the panel just as a null
                    // privilege does.
                    TopPrivilege.setVisibility(View.GONE);
                }
            }else{
                TopPrivilege.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // getAdapterPosition returns RecyclerView.NO_POSITION while the row is being laid out or
        // removed, and that value is forwarded unchanged.
        if(mListener!=null){
            mListener.onItemClick(v,getAdapterPosition());
        }
    }
}
