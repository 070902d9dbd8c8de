/*
 * Shows a shop's prepaid recharge options in a swipe-to-refresh list, with dialogs to add one and
 * to delete one, and a checkbox that switches the shop's discount setting on the server. onCreate
 * reads the shop ID and requests the hint text, the amount cap and the discount flag. onCreateView
 * binds the views, wires the listeners and loads the list. mList is shared with the adapter, so
 * every change to it is followed by a notify call. The add dialog writes into fields that verify()
 * checks before the confirm branch of onClick sends the new option and reloads the list.
 */
package io.almezo.manage;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.manage.adapter.RechargeListAdapter;
import io.almezo.models.Prepaid;
import io.almezo.models.PrepaidList;
import io.almezo.models.Recharge;
import io.almezo.models.RechargeHint;
import io.almezo.models.Shop;

import java.util.ArrayList;

public class ManageRechargeFragment extends BaseFragment implements ItemClickListener,View.OnClickListener {
    public static final String TAG = "ManageRechargeFragment";
    /**
     * Read from the fragment arguments in onCreate and passed to every shop-scoped request.
     */
    private String ShopID;
    private View mActionAdd;
    private RechargeListAdapter mAdapter;
    private ArrayList<Prepaid> mList;
    private AppCompatDialog mDialog;
    /**
     * Fields in the add dialog, reassigned each time that dialog opens; verify() reads whichever
     * dialog was opened last.
     */
    private EditText rechargeNum,presentNum;
    /**
     * Description from the recharge hint request, shown in the add dialog only when it is not
     * empty.
     */
    private String hintStr;
    private int maxNum;//不能超越的面额
    /**
     * Parsed by verify() and read by the confirm branch of onClick right after verify() returns
     * true.
     */
    private int rechargeNumInt,presentNumInt;
    private CheckBox mChekbox;
    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Puts the shop ID into the argument bundle, where onCreate reads it back.
     */
    public static ManageRechargeFragment newInstance(String ShopID) {
        ManageRechargeFragment f = new ManageRechargeFragment();
        Bundle b = new Bundle();
        b.putString("ShopID", ShopID);
        f.setArguments(b);
        return f;
    }

    public String getTitle() {
        return "会员充值";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShopID = getArguments().getString("ShopID");
        mList = new ArrayList<>();
        // Runs before onCreateView, so these requests start before any view of this fragment
        // exists.
        getData();
    }

    private void getData(){
        AlmezoVolleyClient.with(getContext()).getRechargeHint(new AlmezoApiHandler<RechargeHint>() {
            @Override
            public void onSuccess(int statusCode, RechargeHint response) {
                hintStr = response.description;
                // Upper limit for the sum of recharge and bonus in verify(); it stays 0 until this
                // request succeeds.
                maxNum = response.price;
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
        AlmezoVolleyClient.with(getContext()).getShop(ShopID, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                // The checked-change listener from InitView is registered by now if the view was
                // created, so a state change here also sends the discount update back to the
                // server.
                mChekbox.setChecked(response.isUseDiscount);
            }

            @Override
            public void onFailure(int statusCode, String response) {}
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_manage_recharge, container, false);
        // Order matters: InitView uses the views BindView finds, and DoRefesh uses the adapter
        // InitView creates.
        BindView(rootView);
        InitView();
        DoRefesh();
        return rootView;
    }

    private void BindView(View view) {
        mChekbox = (CheckBox) view.findViewById(R.id.is_double_privilege);
        mActionAdd = view.findViewById(R.id.action_add_recharge);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
    }

    private void InitView() {
        mActionAdd.setOnClickListener(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // The adapter gets the same mList instance, so later clear/add/remove calls on mList show
        // up after a notify call.
        mAdapter = new RechargeListAdapter(getContext(), mList);
        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DoRefesh();
            }
        });
        mAdapter.SetItemClickListener(this);
        // Each toggle sends the new flag to the server at once, and the box is not reverted when
        // the request fails.
        mChekbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Recharge post = new Recharge();
                post.isUseDiscount = isChecked;
                AlmezoVolleyClient.with(getContext()).isDoubleDiscount(ShopID, post, new AlmezoApiHandler<Recharge>() {
                    @Override
                    public void onSuccess(int statusCode, Recharge response) {
                    }
                    @Override
                    public void onFailure(int statusCode, String response) {
                        // The callback can run after the fragment has left its activity, so the
                        // toast is shown only while one is attached.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void LoadMoreFromApi() {

    }

    /**
     * Reloads from offset 0 and replaces the rows, also with an empty response.
     */
    private void DoRefesh() {
        mSwipeRefreshLayout.setRefreshing(true);

        AlmezoVolleyClient.with(this).getShopPrepaidList(ShopID, 0, new AlmezoApiHandler<PrepaidList>() {
            @Override
            public void onSuccess(int statusCode, PrepaidList response) {
                mSwipeRefreshLayout.setRefreshing(false);
                // Clears before adding, so an empty page also empties the list.
                mList.clear();
                if (response.items.size() != 0) {
                    mList.addAll(response.items);
                }
                mAdapter.notifyDataSetChanged();
            }
            @Override
            public void onFailure(int statusCode, String response) {
                mSwipeRefreshLayout.setRefreshing(false);
                showNetworkToast();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Checks the add dialog's inputs in order: recharge not empty, both at most 9 characters,
     * recharge above 0, bonus not empty, bonus above 0, sum within maxNum. Only the first failure
     * shows a toast. It returns true only when every check passes.
     */
    private boolean verify(){
        boolean isTrue = false;
        String rechargeNumStr = rechargeNum.getText().toString();
        String presentNumStr = presentNum.getText().toString();

        if (TextUtils.isEmpty(rechargeNumStr)) {
            Toast.makeText(getActivity(), "请输入充值面额", Toast.LENGTH_SHORT).show();
        } else if (rechargeNumStr.length() > 9 || presentNumStr.length() > 9) {
            // Up to 9 digits each fit an int, and so does their sum
            Toast.makeText(getActivity(), "请根据注释输入正确金额", Toast.LENGTH_SHORT).show();
        } else {
            // Cannot overflow, because the length check above has already capped the text at 9
            // characters.
            rechargeNumInt = Integer.parseInt(rechargeNumStr);
            if (rechargeNumInt <=0) {
                Toast.makeText(getActivity(), "请输入大于0的数字", Toast.LENGTH_SHORT).show();
            } else {
                if (TextUtils.isEmpty(presentNumStr)) {
                    Toast.makeText(getActivity(), "请输入赠送的金额", Toast.LENGTH_SHORT).show();
                } else {
                    presentNumInt = Integer.parseInt(presentNumStr);
                    if (presentNumInt <=0) {
                        Toast.makeText(getActivity(), "请输入大于0的数字", Toast.LENGTH_SHORT).show();
                    } else {
                        // Example: maxNum 1000, recharge 500 and bonus 600 give 1100, so the input
                        // is rejected; 500 and 500 pass.
                        if (rechargeNumInt + presentNumInt > maxNum) {
                            Toast.makeText(getActivity(), "请根据注释输入正确金额", Toast.LENGTH_SHORT).show();
                        } else {
                            isTrue = true;
                        }
                    }
                }
            }
        }
        return isTrue;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (view.getId()==R.id.item_layout){
            // The Prepaid object is captured here, so the delete callback removes that object even
            // if the list has changed by then.
            final Prepaid p = mList.get(position);
            // This local dialog hides the mDialog field, so a delete dialog never replaces the add
            // dialog that onClick dismisses.
            final AppCompatDialog mDialog = new AppCompatDialog(getActivity());
            mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_delete_coupon);
            mDialog.setCancelable(true);
            mDialog.show();
            Button delete = (Button) mDialog.findViewById(R.id.delete_btn);
            Button cancel = (Button) mDialog.findViewById(R.id.cancel);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId()==R.id.delete_btn) {
                        mDialog.dismiss();
                        AlmezoVolleyClient.with(getContext()).deletePrepaid(p.apiID, new AlmezoApiHandler<Prepaid>() {
                            @Override
                            public void onSuccess(int statusCode, Prepaid response) {
                                // ArrayList.remove(Object) removes the first element equal to p,
                                // not the row at the clicked position.
                                mList.remove(p);
                                mAdapter.notifyDataSetChanged();
                                if (getActivity() != null) Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onFailure(int statusCode, String response) {

                            }
                        });
                    }

                    if (v.getId() == R.id.cancel) {
                        mDialog.dismiss();
                    }
                }
            };
            delete.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves three buttons: the add action opens the dialog, and that dialog's
        // confirm and cancel buttons call back into this method.
        if (v.getId()==R.id.action_add_recharge) {
            // Stored in a field, because the later cancel and confirm clicks reach this method
            // without a reference to the dialog.
            mDialog = new AppCompatDialog(getActivity());
            mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_add_recharge);
            mDialog.setCancelable(true);
            mDialog.show();
            rechargeNum = (EditText) mDialog.findViewById(R.id.recharge_bum_et);
            presentNum = (EditText) mDialog.findViewById(R.id.present_num);
            View confirm = mDialog.findViewById(R.id.confirm);
            View cancel = mDialog.findViewById(R.id.cancel);
            TextView rechargeHint = (TextView) mDialog.findViewById(R.id.recharge_hint);
            // The hint from getRechargeHint is shown only if that request has already succeeded.
            if (!TextUtils.isEmpty(hintStr)) rechargeHint.setText("注：" + hintStr);
            confirm.setOnClickListener(this);
            cancel.setOnClickListener(this);

        }

        if (v.getId()==R.id.cancel) {
            mDialog.dismiss();
        }

        if (v.getId()==R.id.confirm) {
            // verify() fills rechargeNumInt and presentNumInt, which are read right below, so it
            // must run first.
            if (verify()) {
                Recharge post = new Recharge();
                post.price = rechargeNumInt;
                post.appendPrice = presentNumInt;
                AlmezoVolleyClient.with(getContext()).addRecharge(ShopID, post, new AlmezoApiHandler<Recharge>() {
                    @Override
                    public void onSuccess(int statusCode, Recharge response) {
                        // Reloads the whole list from offset 0 so that the new option appears as
                        // the server stores it.
                        DoRefesh();
                        if (getActivity() != null) Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        if (getActivity() != null) Toast.makeText(getActivity(), "添加失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
                // The dialog closes as soon as the request is sent; success or failure is reported
                // only by a toast.
                mDialog.dismiss();
            }
        }
    }
}
