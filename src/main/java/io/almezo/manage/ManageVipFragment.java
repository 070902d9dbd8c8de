/*
 * Shows a shop's member list in a RecyclerView, filled from AlmezoVolleyClient.getShopFans, with
 * pull-to-refresh, more loading as the user nears the end of the list, and a local search.
 * mAllList collects every entry loaded so far. mList is the list the adapter was built with,
 * refilled either from mAllList or from the search results in mSearchList. onCreate must run first
 * to read ShopID and create mList; onCreateView then binds views, wires listeners and starts the
 * first refresh. Clicks on the action views or on a member row open other screens through implicit
 * intent actions, most of which carry ShopID.
 */
package io.almezo.manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.common.KeyboardUtil;
import io.almezo.manage.adapter.VipListAdapter;
import io.almezo.models.Fans;
import io.almezo.models.FansList;
import io.almezo.models.User;

import java.util.ArrayList;

/**
 * 会员管理.
 */
public class ManageVipFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {
    public static final String TAG = "ManageVipFragment";

    /**
     * Empty-state view, made visible when a refresh returns no items.
     */
    private View NoFans;

    // 会员优惠插件
    private View mPrivilegeAction;
    private View mCouponAction;
    // 会员行销插件
    private View mFSendAction;

    private SearchView searchView;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private VipListAdapter mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Created once in onCreate and never reassigned; every change is a clear and refill followed
     * by notifyDataSetChanged.
     */
    private ArrayList<Fans> mList;
    /**
     * Set before LoadMoreFromApi and cleared in both of its callbacks, so repeated scroll events
     * do not start overlapping requests.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set when a load-more request returns an empty page; only DoRefesh clears it again.
     */
    private boolean mNoMoreItems = false;

    /**
     * Scratch list rebuilt on each submitted search query.
     */
    private ArrayList<Fans> mSearchList = new ArrayList<>();
    /**
     * Every entry loaded by refresh and load-more; the source for searching and for restoring the
     * full list.
     */
    private ArrayList<Fans> mAllList = new ArrayList<>();

    // 店铺编号
    private String ShopID;

    /**
     * The argument key "ShopID" must match the one onCreate reads back.
     */
    public static ManageVipFragment newInstance(String shopID) {
        ManageVipFragment fragment = new ManageVipFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "会员管理";
    }

    public ManageVipFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment built with the plain constructor has no arguments, so getArguments() returns
        // null and this line throws; use newInstance.
        ShopID = getArguments().getString("ShopID");

        // Must exist before onCreateView passes it to the adapter.
        mList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        // Without this the fragment's onCreateOptionsMenu is not called and the search action
        // never appears.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_manage_vip, container, false);

        // Order matters: BindView fills the view fields, InitView creates mAdapter, InitListener
        // needs mAdapter, and DoRefesh uses mSwipeRefreshLayout.
        BindView(rootView);
        InitView();
        InitListener();

        DoRefesh();

        return rootView;
    }

    private void BindView(View view) {
        NoFans = view.findViewById(R.id.no_vip);

        // 会员优惠插件
        mPrivilegeAction = view.findViewById(R.id.action_privilege);
        mCouponAction = view.findViewById(R.id.action_coupon);
        mFSendAction = view.findViewById(R.id.action_fsend);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.vip_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
    }

    private void InitView() {
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new VipListAdapter(getContext(), mList);
        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Loading starts once the last visible position is within 5 of the item
                        // count; with 22 items that happens when position 17 or later is visible.
                        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                        int totalItemCount = mLayoutManager.getItemCount();

                        Log.v(TAG, "Scroll "+lastVisibleItem + "/" + totalItemCount);

                        // Check if loading more data is needed upon scrolling
                        if (lastVisibleItem >= totalItemCount - 5) {
                            // Both guards are needed: one blocks a second request while one is in
                            // flight, the other stops requests after the end was reached.
                            if (!mIsLoadingMore && !mNoMoreItems) {
                                mIsLoadingMore = true;
                                LoadMoreFromApi();
                            }
                        }

                        super.onScrolled(recyclerView, dx, dy);
                    }
                }
        );

        // Pull-to-refresh reuses the same first-page request as the initial load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DoRefesh();
            }
        });
    }

    private void InitListener() {
        mAdapter.setItemClickListener(this);

        mPrivilegeAction.setOnClickListener(this);
        mCouponAction.setOnClickListener(this);
        mFSendAction.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // 会员优惠插件
        if (v.getId() == R.id.action_privilege) {
            // Unlike the other two actions, this intent carries no ShopID.
            Intent intent = new Intent("io.almezo.manage.privilege");
            startIntent(intent);
        }
        if (v.getId() == R.id.action_coupon) {
            Intent intent = new Intent("io.almezo.manage.coupon");
            intent.putExtra("ShopID", ShopID);
            startIntent(intent);
        }
        if (v.getId() == R.id.action_fsend) {
            Intent intent = new Intent("io.almezo.manage.fsend");
            intent.putExtra("ShopID", ShopID);
            startIntent(intent);
        }
    }

    /**
     * Re-requests from the start: the second argument is 0 here, where LoadMoreFromApi passes the
     * number of entries already held.
     */
    private void DoRefesh() {
        mNoMoreItems = false;
        mSwipeRefreshLayout.setRefreshing(true);

        AlmezoVolleyClient.with(this).getShopFans(ShopID, 0, 22,
                new AlmezoApiHandler<FansList>(){
                    @Override
                    public void onSuccess(int statusCode, FansList response) {

                        // Cleared first so a refresh replaces the loaded entries instead of
                        // appending to them.
                        mAllList.clear();
                        mSwipeRefreshLayout.setRefreshing(false);

                        if (response.items.size() != 0){
                            mAllList.addAll(response.items);

                            mList.clear();
                            // Refilling from mAllList also drops any search filter that was
                            // showing.
                            mList.addAll(mAllList);
                            mAdapter.notifyDataSetChanged();
                        }

                        else
                            NoFans.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // The spinner is stopped on failure too, otherwise it would keep spinning.
                        mSwipeRefreshLayout.setRefreshing(false);
                        showNetworkToast();
                    }
                }
        );
    }
    private void LoadMoreFromApi() {
        // Passing mAllList.size() asks for entries after those already loaded; with 22 held, 22 is
        // sent.
        AlmezoVolleyClient.with(this).getShopFans(ShopID, mAllList.size(), 0,
                new AlmezoApiHandler<FansList>() {
                    @Override
                    public void onSuccess(int statusCode, FansList response) {
                        // Cleared first so the next scroll can request again, whatever the page
                        // holds.
                        mIsLoadingMore = false;

                        int currentSize = mAllList.size();

                        if (response.items.size() == 0){
                            // An empty page marks the end of the list, so further scrolling makes
                            // no request until a refresh.
                            mNoMoreItems = true;
                        }

                        else {
                            // New entries are appended in response order after those already held.
                            for (int i = 0; i < response.items.size(); i++) {
                                Fans fans = response.items.get(i);

                                mAllList.add(fans);
                            }

                            // The shown list is rebuilt from everything loaded, so a load-more
                            // during a search replaces the filtered results.
                            mList.clear();
                            mList.addAll(mAllList);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // Allow the next scroll to retry loading
                        mIsLoadingMore = false;
                        showNetworkToast();
                    }
                }
        );
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only clicks on the row layout open the expense screen; clicks reported for other views
        // are ignored.
        if (view.getId() == R.id.layout_vip) {
            // position indexes the list the adapter currently shows, which may be the filtered
            // search results.
            User user = mAdapter.getUser(position);

            Intent intent = new Intent("io.almezo.manage.vip.expense");
            intent.putExtra("ShopID", ShopID);
            intent.putExtra("UserName", user.username);
            startIntent(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_vip_search, menu);

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint("输入用户名或者账号查找");

        // Closing the search restores the full loaded list and hides the keyboard; returning false
        // lets SearchView carry out its default close.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                mList.clear();
                mList.addAll(mAllList);
                mAdapter.notifyDataSetChanged();

                // 关闭键盘
                KeyboardUtil.hideKeyboard(getActivity());

                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // A null or blank query leaves the shown list unchanged.
                if (query != null && !query.trim().isEmpty()) {
                    mSearchList.clear();
                    for (int i = 0; i < mAllList.size(); i++) {
                        Fans f = mAllList.get(i);

                        // Case-sensitive substring match on username, or on nickname when it is
                        // set; the query "an" matches "jane" but not "Ann".
                        if (f.user.username.contains(query) ||
                                (f.user.nickname != null && f.user.nickname.contains(query))){
                            mSearchList.add(f);
                        }
                    }

                    mList.clear();
                    mList.addAll(mSearchList);
                    mAdapter.notifyDataSetChanged();
                }

                // Returning false leaves SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering happens only on submit, not while typing.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // 关闭键盘
        KeyboardUtil.hideKeyboard(getActivity());

        // The keyboard is hidden before the fragment is torn down, as in onPause.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // 关闭键盘
        KeyboardUtil.hideKeyboard(getActivity());

        super.onPause();
    }
}
