/*
 * Shows a shop to a buyer as a head view, an action row and three product sections, each filled by
 * its own request. onCreate takes the shop id and chat flag from the arguments and reads any
 * cached shop. onCreateView builds the views and fires six requests whose answers can arrive in
 * any order. The shop, privilege and product-page answers each rebind the head or the action row,
 * and those binds wait until the shop is known; each section answer goes through a SectionHandler.
 * onItemClick routes taps by view id to intents for other screens.
 */
package io.almezo.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.data.DataStore;
import io.almezo.manage.adapter.ShopDetailGroupAdapter;
import io.almezo.manage.adapter.ShopDetailRecommendAdapter;
import io.almezo.manage.adapter.ShopDetailSaleAdapter;
import io.almezo.manage.viewholder.ShowShopDetailActionViewHolder;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.models.Shop;
import io.almezo.models.ShopDetailPrivilege;
import io.almezo.models.ShopPreference;
import io.almezo.shop.detail.ShopDetailHeadViewHolder;
import io.almezo.shop.detail.ShopSaleProductHeaderViewHolder;

import java.util.ArrayList;

/**
 * 店铺详情 (buyer side): shop head, action row, then the 热卖, 推荐 and 拼团 sections. A section
 * stays hidden while its list is empty.
 */
public class ShopDetailFragment extends BaseFragment implements ItemClickListener {
    public static final String TAG = "ShopDetailFragment";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String ARG_SHOP_ID = "ShopID";
    public static final String ARG_IN_CHAT = "InChat";

    private String mShopID;
    private boolean mInChat;
    /**
     * Starts as whatever the local store returns for the id and is replaced by the network answer;
     * the code checks it for null before use.
     */
    private Shop mShop;
    /**
     * May still be null when the head is first bound; when the privilege arrives, the head is
     * bound again.
     */
    private ShopDetailPrivilege mPrivilege;
    /**
     * Total reported by the first product page, while mProducts holds only that page.
     */
    private int mProductCount;

    private ArrayList<Product> mSaleList = new ArrayList<>();
    private ArrayList<Product> mRecommendList = new ArrayList<>();
    private ArrayList<Product> mGroupList = new ArrayList<>();
    /**
     * First-page products for the action row, kept apart from the three section lists.
     */
    private ArrayList<Product> mProducts = new ArrayList<>();

    private ShopDetailHeadViewHolder mHead;
    private ShowShopDetailActionViewHolder mAction;
    private ShopDetailSaleAdapter mSaleAdapter;
    private ShopDetailRecommendAdapter mRecommendAdapter;
    private ShopDetailGroupAdapter mGroupAdapter;
    private View mSaleSection, mRecommendSection, mGroupSection;

    public static ShopDetailFragment newInstance(String shopID, boolean inChat) {
        ShopDetailFragment fragment = new ShopDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOP_ID, shopID);
        args.putBoolean(ARG_IN_CHAT, inChat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        // Falls back to a fixed title while no shop is known; loadShop announces the fragment
        // again once the name arrives.
        return mShop != null ? mShop.name : "店铺详情";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShopID = getArguments().getString(ARG_SHOP_ID);
        mInChat = getArguments().getBoolean(ARG_IN_CHAT);
        // The cached copy only gives an early title; the head and action rows are bound only from
        // request callbacks.
        mShop = DataStore.from(getActivity()).GetShop(mShopID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_detail, container, false);

        ViewGroup headContainer = (ViewGroup) rootView.findViewById(R.id.head_container);
        View head = inflater.inflate(R.layout.item_shop_detail_head, headContainer, false);
        headContainer.addView(head);
        // Both holders receive this fragment as an ItemClickListener; onItemClick below tells
        // their views apart by id.
        mHead = new ShopDetailHeadViewHolder(head, this);

        ViewGroup actionContainer = (ViewGroup) rootView.findViewById(R.id.action_container);
        View action = inflater.inflate(R.layout.item_show_detail_action, actionContainer, false);
        actionContainer.addView(action);
        mAction = new ShowShopDetailActionViewHolder(action, this);
        // There is no posts screen to open.
        mAction.mPostsButton.setVisibility(View.GONE);

        mSaleSection = rootView.findViewById(R.id.sale_section);
        mRecommendSection = rootView.findViewById(R.id.recommend_section);
        mGroupSection = rootView.findViewById(R.id.group_section);
        // The three headers share one holder class and differ only by label; the holders are not
        // kept.
        new ShopSaleProductHeaderViewHolder(rootView.findViewById(R.id.sale_header), this).bind(getActivity(), "热卖");
        new ShopSaleProductHeaderViewHolder(rootView.findViewById(R.id.recommend_header), this).bind(getActivity(), "推荐");
        new ShopSaleProductHeaderViewHolder(rootView.findViewById(R.id.group_header), this).bind(getActivity(), "拼团");

        // Each adapter wraps its own section list, and SectionHandler later refills that list and
        // notifies that adapter, so list, adapter and section view must be passed as matching
        // triples.
        mSaleAdapter = new ShopDetailSaleAdapter(getActivity(), mSaleList);
        mSaleAdapter.setItemClickListener(this);
        setupList(rootView, R.id.sale_list, mSaleAdapter);
        mRecommendAdapter = new ShopDetailRecommendAdapter(getActivity(), mRecommendList);
        mRecommendAdapter.setItemClickListener(this);
        setupList(rootView, R.id.recommend_list, mRecommendAdapter);
        mGroupAdapter = new ShopDetailGroupAdapter(getActivity(), mGroupList);
        mGroupAdapter.setItemClickListener(this);
        setupList(rootView, R.id.group_list, mGroupAdapter);

        // Runs after the adapters and section views are assigned, because loadSections hands those
        // fields to its handlers when it builds them.
        loadShop();
        loadSections();
        return rootView;
    }

    /**
     * Shared setup for the three section lists: a vertical linear layout, nested scrolling off and
     * the given adapter.
     */
    private void setupList(View rootView, int id, RecyclerView.Adapter adapter) {
        RecyclerView list = (RecyclerView) rootView.findViewById(id);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setNestedScrollingEnabled(false);
        list.setAdapter(adapter);
    }

    private void loadShop() {
        AlmezoVolleyClient.with(this).getShop(mShopID, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                // The answer can come after the fragment has left its activity; then nothing is
                // stored or bound.
                if (getActivity() == null) return;
                mShop = response;
                // Cached so the next opening of this shop has its name from onCreate.
                DataStore.from(getActivity()).StoreShop(response);
                bindHead();
                bindAction();
                // The title is the shop's name, known only now.
                if (isResumed() && mListener != null) mListener.onFragmentResumed(ShopDetailFragment.this, getArguments());
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        });
        AlmezoVolleyClient.with(this).getShopDetailPrivileges(mShopID, new AlmezoApiHandler<ShopDetailPrivilege>() {
            @Override
            public void onSuccess(int statusCode, ShopDetailPrivilege response) {
                // No activity check here; bindHead makes its own.
                mPrivilege = response;
                bindHead();
            }

            // A failed privilege request is ignored; the head stays bound with a null privilege.
            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
        AlmezoVolleyClient.with(this).getShopProducts(mShopID, 0, new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                mProducts.clear();
                mProducts.addAll(response.items);
                // Only page 0 is fetched; the count passed to the action row comes from the
                // reported total, not from the page size.
                mProductCount = response.total;
                bindAction();
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    private void loadSections() {
        // Each section gets its own handler tied to its list, adapter and view; the group section
        // asks for products of type GroupBuy from offset 0.
        AlmezoVolleyClient.with(this).getShopTimeProducts(mShopID, new SectionHandler(mSaleList, mSaleAdapter, mSaleSection));
        AlmezoVolleyClient.with(this).getShopRecommendProducts(mShopID, new SectionHandler(mRecommendList, mRecommendAdapter, mRecommendSection));
        AlmezoVolleyClient.with(this).getShopDetailProductsByType(mShopID, "GroupBuy", 0, new SectionHandler(mGroupList, mGroupAdapter, mGroupSection));
    }

    /**
     * Fills one section's list and shows the section only when the list has products.
     */
    private class SectionHandler implements AlmezoApiHandler<ProductList> {
        private ArrayList<Product> mList;
        private RecyclerView.Adapter mAdapter;
        private View mSection;

        /**
         * Keeps the caller's list itself, so refilling it here changes the fragment's own section
         * list that openProduct reads by position.
         */
        SectionHandler(ArrayList<Product> list, RecyclerView.Adapter adapter, View section) {
            mList = list;
            mAdapter = adapter;
            mSection = section;
        }

        @Override
        public void onSuccess(int statusCode, ProductList response) {
            mList.clear();
            // Null items leave the list empty, which hides the section below.
            if (response.items != null) mList.addAll(response.items);
            mAdapter.notifyDataSetChanged();
            // Example: 0 products hides its section and 4 products show it; visibility is set only
            // on success, so a failed request leaves the layout's initial state.
            mSection.setVisibility(mList.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onFailure(int statusCode, String response) {
        }
    }

    /**
     * Both bind methods need a known shop and an attached activity; when either is missing the
     * bind is skipped, and a later answer binds again.
     */
    private void bindHead() {
        if (mShop != null && getActivity() != null) {
            mHead.Bind(getActivity(), mShop, mPrivilege, 0);
        }
    }

    private void bindAction() {
        if (mShop != null && getActivity() != null) {
            // mProducts and mProductCount may still be empty and 0 if the product page has not
            // answered yet; that answer calls this again.
            mAction.bind(getActivity(), mProducts, mProductCount, 0, mShop.reviewCount);
        }
    }

    /**
     * Starts a screen for this shop by action, passing the shop id under the extra key ShopID.
     */
    private void send(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("ShopID", mShopID);
        startIntent(intent);
    }

    private void openProduct(ArrayList<Product> list, int position) {
        // Guards stale positions: a tap on an index no longer in the list does nothing.
        if (position < 0 || position >= list.size()) return;
        Intent intent = new Intent("io.almezo.shop.product.detail");
        intent.putExtra("ProductID", list.get(position).apiID);
        // The chat flag goes out as the string true or false, not as a boolean extra.
        intent.putExtra("InChat", String.valueOf(mInChat));
        startIntent(intent);
    }

    @Override
    public void onItemClick(View view, int position) {
        int id = view.getId();
        if (id == R.id.rl_phonenum) {
            // Without a shop there is no number to pass, so the tap does nothing.
            if (mShop == null) return;
            Intent intent = new Intent("io.almezo.shop.phone");
            intent.putExtra("Number", mShop.telephone);
            startIntent(intent);
        } else if (id == R.id.rl_location) {
            send("io.almezo.shop.map");
        } else if (id == R.id.fans_btn) {
            send("io.almezo.shop.fans");
        } else if (id == R.id.action_face_pay) {
            send("io.almezo.shop.facepay");
        } else if (id == R.id.shop_logo) {
            // Needs a shop with a logo and a listener; the image is handed over as its remote URL
            // under RemoteUrl.
            if (mShop != null && mShop.logoAsset != null && mListener != null) {
                Intent intent = new Intent();
                intent.putExtra("RemoteUrl", mShop.logoAsset.remoteUrl);
                mListener.onFragmentInteraction("ShowPhotoBig", intent);
            }
        } else if (id == R.id.my_bill_layout) {
            // Also passes the current user name, unlike the plain send() actions.
            Intent intent = new Intent("io.almezo.shop.expense");
            intent.putExtra("ShopID", mShopID);
            intent.putExtra("UserName", AppState.Username);
            startIntent(intent);
        } else if (id == R.id.vip_btn) {
            favShop();
        } else if (id == R.id.products_btn) {
            // Carries the shop id plus the chat flag as a string, like a product screen.
            Intent intent = new Intent("io.almezo.shop.products");
            intent.putExtra("ShopID", mShopID);
            intent.putExtra("InChat", String.valueOf(mInChat));
            startIntent(intent);
        } else if (id == R.id.reviews_btn) {
            send("io.almezo.shop.reviews");
        } else if (id == R.id.sale_product_item) {
            openProduct(mSaleList, position);
        } else if (id == R.id.recommend_product_item) {
            openProduct(mRecommendList, position);
        } else if (id == R.id.group_product_item) {
            openProduct(mGroupList, position);
        }
    }

    private void favShop() {
        // A logged-out user gets a login request through the listener instead of the call.
        if (!AppState.IsLoggedIn) {
            if (mListener != null) mListener.onFragmentInteraction("LoginDialog", null);
            return;
        }
        AlmezoVolleyClient.with(this).favShop(mShopID, new AlmezoApiHandler<ShopPreference>() {
            @Override
            public void onSuccess(int statusCode, ShopPreference response) {
                if (mShop == null) return;
                // Set locally on success instead of reloading the shop, and the head is then
                // rebound to show it.
                mShop.isFav = true;
                bindHead();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        });
    }
}
