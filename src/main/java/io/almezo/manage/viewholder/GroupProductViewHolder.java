/*
 * Shows one group-buy product row: image, name with unit, price, and either a struck-through
 * origin price or a subsidy note. It also shows the sold count against total stock, plus either a
 * remaining-time label or an out-of-date label. Validity and remaining time come from a
 * QmDateFormatter held by each holder. A click on the item container is forwarded with the adapter
 * position.
 */
package io.almezo.manage.viewholder;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.manage.R;
import io.almezo.models.Product;

import java.text.DecimalFormat;

public class GroupProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public static final String TAG = "GroupProductViewHolder";
    private QmDateFormatter dateFormatter = new QmDateFormatter();
    private static DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    public ItemClickListener mListener;
    public TextView mProductName, mPrice, mSoldNum;
    public TextView mOriginPrice;
    public TextView mSubsidyPrice;
    public ImageView mProductIconRecommend;
    public ImageView mProductImage;
    public View ItemContainer;
    public TextView mRemainTime, mOutOfDate;


    public GroupProductViewHolder(View itemView,
                                  ItemClickListener listener) {
        super(itemView);
        this.mListener = listener;

        mProductName = (TextView) itemView.findViewById(R.id.product_name);
        mOriginPrice = (TextView) itemView.findViewById(R.id.product_origin_price);
        mPrice = (TextView) itemView.findViewById(R.id.product_price);
        mSubsidyPrice = (TextView)itemView.findViewById(R.id.product_subsidy_price);
        mSoldNum = (TextView) itemView.findViewById(R.id.sold_num);
        mProductIconRecommend = (ImageView) itemView.findViewById(R.id.product_lable_recommend);
        mRemainTime = (TextView) itemView.findViewById(R.id.time_remaining_tv);
        mOutOfDate = (TextView) itemView.findViewById(R.id.out_of_date);
        mProductImage = (ImageView) itemView.findViewById(R.id.product_img);

        ItemContainer = itemView.findViewById(R.id.product_item);

        // Set once here, the strike-through survives recycling because bind never clears the paint
        // flags.
        mOriginPrice.setPaintFlags(mOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        ItemContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void bind(Context context, Product product) {
        if (product != null) {
            // Both labels are reset here, and the check further down then makes exactly one of
            // them visible.
            mOutOfDate.setVisibility(View.GONE);
            mRemainTime.setVisibility(View.GONE);
            // Reads product.asset.remoteUrl directly, so bind expects every product to carry an
            // asset.
            Glide.with(context).load(product.asset.remoteUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(mProductImage);

            mProductName.setText(product.name + "/" + product.unit);
            mPrice.setText(priceFormat.format(product.price) + "元");
            mOriginPrice.setText(priceFormat.format(product.originPrice) + "元");
            // The total is remaining stock plus sold, e.g. num 20 and sellNum 5 give "已售:5/25".
            mSoldNum.setText("已售:" + product.sellNum + "/" +  (product.num+product.sellNum));
            // A positive subsidy shows the subsidy note in place of the origin price. Otherwise
            // the origin price shows and the note is hidden.
            if(product.subsidyPrice>0){
                mSubsidyPrice.setText("(含阡陌补贴" + product.subsidyPrice+"元)");
                mSubsidyPrice.setVisibility(View.VISIBLE);
                mOriginPrice.setVisibility(View.GONE);
            }else{
                mSubsidyPrice.setVisibility(View.GONE);
                mOriginPrice.setVisibility(View.VISIBLE);
            }
            // Remaining time shows only when the product state is true, its expire time is not
            // invalid per the formatter, and stock is not zero. If any check fails, the
            // out-of-date label shows instead.
            if (product.state && (!dateFormatter.isInvalid(product.expireTime)) && product.num!=0) {

                mRemainTime.setVisibility(View.VISIBLE);
                mOutOfDate.setVisibility(View.GONE);
                mRemainTime.setText(dateFormatter.FormatTimeProductDate(product.expireTime));
            } else {
                mRemainTime.setVisibility(View.GONE);
                mOutOfDate.setVisibility(View.VISIBLE);
            }

            // Hidden first so a recycled row drops an earlier badge. It is shown again only for
            // recommended products whose state is true.
            mProductIconRecommend.setVisibility(View.GONE);
            if (product.isRecommend && product.state) {
                mProductIconRecommend.setVisibility(View.VISIBLE);
            }

        }
    }
}
