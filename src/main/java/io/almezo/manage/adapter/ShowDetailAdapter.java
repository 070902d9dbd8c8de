/*
 * Flattens a shop page into one RecyclerView list: a shop header, then optional time-limited and
 * recommended product sections, then a shelf section with three products per row. serializeType
 * builds mTypeList with one view type per position, and getItemCount and getItemViewType read from
 * it. onBindViewHolder maps a position back to a product index by subtracting the rows that come
 * before its section. The three product lists are held by reference, so after any of them changes,
 * serializeType must run again and then a notify, or the counts and indexes fall out of step.
 */
package io.almezo.manage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.manage.R;
import io.almezo.manage.viewholder.ShowShopDetailHeadViewHolder;
import io.almezo.manage.viewholder.ShowShopDetailRecommendViewHolder;
import io.almezo.manage.viewholder.ShowShopDetailShelfHeaderViewHolder;
import io.almezo.manage.viewholder.ShowShopDetailShelfViewHolder;
import io.almezo.manage.viewholder.ShowShopRecommendProductHeaderViewHolder;
import io.almezo.manage.viewholder.ShowShopSaleProductHeaderViewHolder;
import io.almezo.manage.viewholder.ShowShopTimeProductViewHolder;
import io.almezo.models.Product;
import io.almezo.models.Shop;
import io.almezo.models.ShopDetailPrivilege;

import java.util.ArrayList;

/**
 * 店铺详情主adapter
 */
public class ShowDetailAdapter extends RecyclerView.Adapter {

    /**
     * These are the seven view types. mTypeList holds only these values, and each one selects its
     * own layout and holder in onCreateViewHolder.
     */
    private static final int SHOP_HEADER = 1;
    private static final int SHELF_HEADER = 2;
    private static final int SHELF_ITEM = 3;
    private static final int TIME_HEADER = 4;
    private static final int TIME_ITEM = 5;
    private static final int RECOMMEND_HEADER = 6;
    private static final int RECOMMEND_ITEM = 7;

    public static final String TAG = "ShowShopDetailAdapter";

    /**
     * Holds one view type per adapter position and is rebuilt by serializeType; its size is the
     * item count.
     */
    private ArrayList<Integer> mTypeList = new ArrayList<>();

    private Context mContext;
    private ArrayList<Product> mProductList;
    private ArrayList<Product> mRecommendProductList;
    private ArrayList<Product> mTimeProductList;

    /**
     * These public fields are read each time the shop header binds. mSdp is not set in the
     * constructor, so callers must assign it before the header binds, or the holder receives null.
     */
    public Shop mShop;
    public ShopDetailPrivilege mSdp;

//活动总数
    private int mPostCount;
//    综合总数
    private int mProductCount;
//    心得总数
    private int mReviewCount;
//    页面所在位置
    private int mIndex;

    /**
     * Every holder receives this listener at creation, so set it before the first layout.
     */
    private ItemClickListener mItemClickListener;

    /**
     * The arguments come in the order products, time products, recommended products, which differs
     * from the field order. All three share a type, so swapped arguments still compile.
     */
    public ShowDetailAdapter(Context context, Shop shop, ArrayList<Product> mProductList,ArrayList<Product> mTimeProductList, ArrayList<Product> mRecommendProductList) {
        this.mContext = context;
        this.mShop = shop;
        this.mProductList = mProductList;
        this.mRecommendProductList = mRecommendProductList;
        this.mTimeProductList = mTimeProductList;
        // The type list is built immediately, so all three lists must be non-null when the adapter
        // is constructed.
        serializeType();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return mTypeList.size();
    }

    public void serializeType() {
        mTypeList.clear();

        // count always equals the current list size before each add, so add(count, …) appends to
        // the end.
        int count = -1;

        // For example, 2 time products, 1 recommended product and 7 shelf products give SHOP,
        // TIME_HEADER, TIME×2, RECOMMEND_HEADER, RECOMMEND, SHELF_HEADER and then 3 shelf rows,
        // for 10 positions at indexes 0 to 9.
        count++;
        mTypeList.add(count, SHOP_HEADER);

        if (mTimeProductList.size() > 0) {
            count++;
            mTypeList.add(count, TIME_HEADER);
            for (int i = 0; i < (mTimeProductList.size()); i++) {
                count++;
                mTypeList.add(count, TIME_ITEM);
            }
        }

        if(mRecommendProductList.size() > 0){
            count++;
            mTypeList.add(count, RECOMMEND_HEADER);
            for (int i = 0; i < mRecommendProductList.size(); i++){
                count++;
                mTypeList.add(count, RECOMMEND_ITEM);
            }
        }

        // The shelf header is added even when there are no products. The number of rows is n/3
        // rounded up, so 7 products give 2 full rows plus 1 row for the remainder.
        count++;
        mTypeList.add(count, SHELF_HEADER);
        if (mProductList.size() > 0) {
            for (int i = 0; i < mProductList.size() / 3; i++) {
                count++;
                mTypeList.add(count, SHELF_ITEM);
            }
            if (mProductList.size() % 3 > 0) {
                count++;
                mTypeList.add(count, SHELF_ITEM);
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        return mTypeList.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // holder stays null only for a type outside the seven constants, and serializeType never
        // produces one.
        RecyclerView.ViewHolder holder = null;
        View view;
        switch (viewType) {
            case SHOP_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_detail_head, parent, false);
                holder = new ShowShopDetailHeadViewHolder(view, mItemClickListener);
                break;
            case SHELF_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_detail_shelf_header, parent, false);
                holder = new ShowShopDetailShelfHeaderViewHolder(view, mItemClickListener);
                break;
            case SHELF_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_detail_shelf, parent, false);
                holder = new ShowShopDetailShelfViewHolder(view, mItemClickListener);
                break;
            case TIME_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_detail_sale_header, parent, false);
                holder = new ShowShopSaleProductHeaderViewHolder(view, mItemClickListener);
                break;
            case TIME_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_detail_time_product, parent, false);
                holder = new ShowShopTimeProductViewHolder(view, mItemClickListener);
                break;
            case RECOMMEND_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_detail_recommend_header, parent, false);
                holder = new ShowShopRecommendProductHeaderViewHolder(view, mItemClickListener);
                break;
            case RECOMMEND_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_detail_recommend, parent, false);
                holder = new ShowShopDetailRecommendViewHolder(view, mItemClickListener);
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Product first;
        Product second;
        Product third;
        switch (getItemViewType(position)) {
            case SHOP_HEADER:
                ShowShopDetailHeadViewHolder sdhVH = (ShowShopDetailHeadViewHolder) holder;
                sdhVH.Bind(mContext, mShop, mSdp,mIndex);
                break;
            case SHELF_HEADER:
                ShowShopDetailShelfHeaderViewHolder shelfHeader = (ShowShopDetailShelfHeaderViewHolder) holder;
                shelfHeader.bind(mContext);
                break;
            case SHELF_ITEM:
                ShowShopDetailShelfViewHolder shelfAll = (ShowShopDetailShelfViewHolder) holder;
                // Subtracting 2 removes the shop and shelf headers, and the next steps remove the
                // time section (its header plus items) and the recommended section, leaving a
                // zero-based shelf row. In the 10-position example, position 9 gives 9-2=7, minus
                // 3 is 4, minus 2 is 2, so the row uses indexes 6, 7 and 8.
                int shelfRow = position - 2;
                if(mTimeProductList.size() > 0) {
                    shelfRow -= mTimeProductList.size() + 1;
                }
                if(mRecommendProductList.size() > 0){
                    // 推荐商品每个占一行
                    shelfRow --;
                    shelfRow -= mRecommendProductList.size();
                }
                int index_a = shelfRow*3 + 0 ;
                int index_b = shelfRow*3 + 1 ;
                int index_c = shelfRow*3 + 2 ;
                first = null;
                second = null;
                third = null;
                // Slots past the end of the list stay null, so the last row may hold only one or
                // two products; with 7 products, row 2 gets only index 6.
                if ( mProductList.size() > index_a ){
                    first = mProductList.get(index_a);
                }
                if ( mProductList.size() > index_b ){
                    second = mProductList.get(index_b);
                }
                if( mProductList.size() > index_c ){
                    third = mProductList.get(index_c);
                }
                shelfAll.bind(mContext, first, second, third);
                break;
            case TIME_HEADER:
                ShowShopSaleProductHeaderViewHolder timeHeader = (ShowShopSaleProductHeaderViewHolder) holder;
                timeHeader.bind(mContext);
                break;
            case TIME_ITEM:
                ShowShopTimeProductViewHolder spVH = (ShowShopTimeProductViewHolder) holder;
                // The first time item sits at position 2, after the shop header and time header,
                // so position minus 2 is its index in the time list.
                spVH.bind(mContext,mTimeProductList.get(position -2));
                break;
            case RECOMMEND_HEADER:
                ShowShopRecommendProductHeaderViewHolder recommendHeader = (ShowShopRecommendProductHeaderViewHolder) holder;
                recommendHeader.bind(mContext);
                break;
            case RECOMMEND_ITEM:
                ShowShopDetailRecommendViewHolder recommendVH = (ShowShopDetailRecommendViewHolder) holder;
                // This skips the shop and recommend headers, then skips the time section when it
                // is present. In the example, position 5 gives 5-2=3, minus 3 is 0.
                int recommendPosition = position -2;
                if(mTimeProductList.size() > 0){
                    recommendPosition -= 1 + mTimeProductList.size();
                }
                recommendVH.bind(mContext,mRecommendProductList.get(recommendPosition));
                break;
            default:
                break;
        }
    }

}
