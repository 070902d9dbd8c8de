/*
 * Shows one shop's header, a shelf list and a paged product list for the chosen shelf, all driven
 * by the ShopID argument. A cached shop from DataStore fills the title at once, and getShopData
 * then fetches and shows the server copy. Both lists share their ArrayLists with their adapters,
 * so the request callbacks change those lists in place and then notify. CurrentPosition,
 * mIsLoadingMore and mNoMoreItems are shared by the shelf click handler, the scroll listener and
 * both product loaders. Together they decide which request may start and which answer is kept.
 */
package io.almezo.manage;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.data.DataStore;
import io.almezo.manage.adapter.OrderProductsAdapter;
import io.almezo.manage.adapter.OrderShelfListAdapter;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.models.Shelf;
import io.almezo.models.ShelfList;
import io.almezo.models.Shop;

import java.util.ArrayList;

/**
 * The onClick and onItemClick overrides have empty bodies; shelf clicks and paging go through the
 * listeners set in attachListeners.
 */
public class ShowShopDetailFragment extends BaseFragment implements View.OnClickListener, ItemClickListener {
    public final static String TAG = "ShowShopDetailFragment";

    private Shop mShop;
    private OrderProductsAdapter mProductAdapter;
    private OrderShelfListAdapter mShelfAdapter;

    private TextView mShopName;
    private ImageView mShopLogo;
    private TextView mBrowseCount;
    private TextView mOrderCount;
    private TextView mShopPhone;
    private TextView mShopAddress;

    private TextView mFavBtn;
    private View mMapBtn;
    private View mPhoneBtn;

    private String mShopID;
    private ArrayList<Product> mProducts;
    private RecyclerView mProductListView;
    private ListView mShelfListView;
    private ArrayList<Shelf> mShelfList;
    /**
     * Index into mShelfList of the shelf now shown. It starts at -1, so the first ShowCommodity
     * call never matches and always loads.
     */
    private int CurrentPosition = -1;
    private LinearLayoutManager mLayoutManager;
    /**
     * True while a product page request is out, which makes either loader return at once.
     * mNoMoreItems becomes true once a page shows the server total has been reached.
     */
    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;

    /**
     * The ID is stored under the ShopID key, which onCreate reads back.
     */
    public static ShowShopDetailFragment newInstance(String shopID) {
        ShowShopDetailFragment fragment = new ShowShopDetailFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        fragment.setArguments(args);
        return fragment;
    }

    public ShowShopDetailFragment() {
        this.mProducts = new ArrayList<Product>();
        this.mShelfList = new ArrayList<Shelf>();
    }

    @Override
    public boolean shouldShowToolbarBottom() {
        return true;
    }

    @Override
    public String getTitle() {
        // With no cached shop the title falls back to fixed text until the fetched shop arrives.
        return mShop != null ? mShop.name : "店铺详情";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mShopID = getArguments().getString("ShopID");
        // May be null when the shop was never cached; getShopData replaces it when the server
        // answers.
        mShop = DataStore.from(getActivity()).GetShop(mShopID);

        // This list is made before onCreateView builds OrderProductsAdapter around it, so the
        // adapter and the loaders share this one instance.
        mProducts = new ArrayList<Product>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_detail_market, container, false);
        // bindViews creates mShelfAdapter, which the success callback in getShelfList notifies, so
        // these calls must stay in this order.
        bindViews(rootView);
        attachListeners();
        getShelfList();
        return rootView;
    }

    /**
     * 货架列表视图
     */
    private void getShelfList() {
        // 列表最前面永远是显示商家全部商品
        mShelfList.clear();
        // The list is cleared and this entry re-added on each view creation, so server shelves
        // always start at index 1.
        Shelf allShelf = new Shelf();
        allShelf.name = "所有商品";
        // This ID is never sent, because position 0 is routed to getAllProducts rather than
        // getShelfProducts.
        allShelf.apiID = "12345678";
        mShelfList.add(0, allShelf);

        AlmezoVolleyClient.with(this).getShelfList(mShopID, 0, new AlmezoApiHandler<ShelfList>() {
            @Override
            public void onSuccess(int statusCode, ShelfList response) {
                // When the response has no item list, only the all-products entry stays in the
                // list.
                if (response.items != null) {
                    mShelfList.addAll(response.items);
                    mShelfAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // The answer may arrive after the fragment has detached, when there is no context
                // for the toast.
                if (getContext() != null){
                    Toast.makeText(getContext(),"获取数据失败",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void bindViews(View rootView) {
        mShopLogo = (ImageView) rootView.findViewById(R.id.shop_logo);
        mShopName = (TextView) rootView.findViewById(R.id.shop_name);
        mBrowseCount = (TextView) rootView.findViewById(R.id.browse_count);
        mOrderCount = (TextView) rootView.findViewById(R.id.order_count);
        mShopPhone = (TextView) rootView.findViewById(R.id.shop_telephone_tv);
        mFavBtn = (TextView) rootView.findViewById(R.id.action_favourite);
        mMapBtn = rootView.findViewById(R.id.action_map);
        mPhoneBtn = rootView.findViewById(R.id.action_phone);
        mShopAddress = (TextView) rootView.findViewById(R.id.shop_address_tv);
        mProductListView = (RecyclerView) rootView.findViewById(R.id.product_list);
        mShelfListView = (ListView) rootView.findViewById(R.id.shelf_list);
        setupViews();
    }

    private void setupViews() {
        mProductListView.setHasFixedSize(true);
        mProductListView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mProductAdapter = new OrderProductsAdapter(getActivity(), mProducts);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mProductListView.setLayoutManager(mLayoutManager);
        mProductListView.setAdapter(mProductAdapter);

        mShelfAdapter = new OrderShelfListAdapter(getActivity(), mShelfList);
        // Highlights the all-products entry to match the ShowCommodity(0) call below.
        mShelfAdapter.SelectedItem = 0;
        getShopData();
        // CurrentPosition is still -1 here, so 0 differs from it and getAllProducts(true) loads
        // the first page. This runs before attachListeners, so CurrentPosition is 0 by the time
        // the scroll listener exists.
        ShowCommodity(0);
        mShelfListView.setAdapter(mShelfAdapter);
        mShelfListView.setDividerHeight(0);
    }

    /**
     * 显示商品列表
     *
     * @param position 位置
     */
    private void ShowCommodity(int position) {
        // Clicking the shelf that is already shown starts no request.
        if (position != CurrentPosition) {
            // Flags are reset when the shelf changes, so switching shelves is not blocked by a page
            // request that is still running; that request's answer is then dropped.
            mNoMoreItems = false;
            mIsLoadingMore = false;
            CurrentPosition = position;
            if (position == 0) {
                //如果position为0，则显示所有商品
                getAllProducts(true);
            } else {
                //如果position不是0，则根据货架ID显示商品
                getShelfProducts(true);
            }
        }
    }

    private void getShelfProducts(boolean forceRefresh) {
        // A page request already out makes this call do nothing.
        if (!mIsLoadingMore) {
            mIsLoadingMore = true;

            if (forceRefresh) {
                mNoMoreItems = false;
                mProducts.clear();
            }

            // A refresh asks from offset 0; a follow-up page starts at the count already held. For
            // example, 20 products loaded gives start 20.
            int start = 0;
            if (!forceRefresh) {
                start = mProducts.size();
            }

            // The shelf index is captured so the callbacks can drop an answer that arrives after
            // the user picked another shelf, without touching the flags or the list.
            final int position = CurrentPosition;
            // Only a click on index 1 or higher leads here, so this is always a shelf that came
            // from the server.
            Shelf shelf = mShelfList.get(CurrentPosition);
            AlmezoVolleyClient.with(this).getShelfProducts(shelf.apiID, start, new AlmezoApiHandler<ProductList>() {
                @Override
                public void onSuccess(int statusCode, ProductList response) {
                    if (position != CurrentPosition) return;
                    mIsLoadingMore = false;
                    // The count is taken before the new items are added. For example, 20 held plus
                    // a count of 20 against a total of 40 gives 40 >= 40, which ends paging.
                    mNoMoreItems = mProducts.size() + response.count >= response.total;
                    if (response.items.size() != 0) {
                        mProducts.addAll(response.items);
                        mProductAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    if (position != CurrentPosition) return;
                    mIsLoadingMore = false;
                    showNetworkToast();
                }
            });
        }
    }

    private void getAllProducts(boolean forceRefresh) {
        if (!mIsLoadingMore) {
            mIsLoadingMore = true;

            if (forceRefresh) {
                mNoMoreItems = false;
                mProducts.clear();
            }

            int start = 0;
            if (!forceRefresh) {
                start = mProducts.size();
            }
            AlmezoVolleyClient.with(this).getShopProducts(mShopID, start, new AlmezoApiHandler<ProductList>() {
                @Override
                public void onSuccess(int statusCode, ProductList response) {
                    // Only position 0 shows all products, so any other position means the shelf
                    // changed and this answer is dropped.
                    if (CurrentPosition != 0) return;
                    mIsLoadingMore = false;
                    mNoMoreItems = mProducts.size() + response.count >= response.total;
                    if (response.items.size() != 0) {
                        mProducts.addAll(response.items);
                        mProductAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    if (CurrentPosition != 0) return;
                    mIsLoadingMore = false;
                    showNetworkToast();
                }
            });
        }
    }

    private void attachListeners() {
        mProductListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                int totalItems = mLayoutManager.getItemCount();
                // A page is requested when the last visible row is within two of the end. For
                // example, with 20 rows, row 18 being visible triggers it, since 18 >= 20 - 2.
                if (visibleItemPosition >= totalItems - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    // The scroll listener picks the loader by the current shelf, as ShowCommodity
                    // does.
                    if (CurrentPosition == 0) getAllProducts(false);
                    else getShelfProducts(false);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mShelfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mProductListView.setVisibility(View.VISIBLE);
                // The highlight follows the click before the products load, so it moves even when
                // ShowCommodity ignores a repeat click.
                mShelfAdapter.SelectedItem = position;
                mShelfAdapter.notifyDataSetChanged();
                ShowCommodity(position);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void getData(boolean forceRefresh) {
    }

    /**
     * A null shop leaves the header as it is.
     */
    private void updateShop(Shop mShop) {
        if (mShop != null) {
            if (mShop.isFav) mFavBtn.setText("已收藏");
            else mFavBtn.setText("收藏");
            mShopName.setText(mShop.name);
            if (mShop.logoAsset != null) {
                // When the shop has a logo asset, its remote URL is loaded into the header;
                // otherwise a bundled gray logo is shown.
                Glide.with(getActivity()).load(mShop.logoAsset.remoteUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(mShopLogo);
            } else {
                mShopLogo.setImageResource(R.drawable.qm_logo_gray);
            }
            mShopAddress.setText("提货地址：" + mShop.address);
            mShopPhone.setText("电话：" + mShop.telephone);
            mOrderCount.setText("订单数：" + mShop.orderCount);
            mBrowseCount.setText(mShop.browseCount + "浏览过该店");
        }
    }

    private void getShopData() {
        AlmezoVolleyClient.with(this).getShop(mShopID, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                // No activity means the fragment is gone, so the answer is dropped before it
                // touches views.
                if (getActivity() == null) return;
                // The fresh record goes into DataStore, where onCreate looks it up the next time
                // the fragment is created.
                DataStore.from(getContext()).StoreShop(response);
                mShop = response;
                Log.i("notify shop", mShop.toString());
                updateShop(response);
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
