/*
 * Each time the fragment resumes, it reads the current user's shop from DataStore and fills the
 * Alipay account and name from it. It then sends two requests: shop money, for the balance and
 * total income, and the withdrawal description, for the hint text. The flows button sends an
 * intent with the shop id and type "0" for ManageFragment to open the flows list. mShop is set in
 * getData and read by onClick.
 */
package io.almezo.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.data.ShopMoney;
import io.almezo.models.Result;
import io.almezo.models.Shop;

import java.text.DecimalFormat;

/**
 * 我的账户: the shop's balance and total income, the bound Alipay account, the withdrawal hint and
 * a way to the money flows.
 */
public class MyAccountFragment extends BaseFragment implements View.OnClickListener {

    /**
     * One or two decimals: 3 shows as "3.0" and 12.5 as "12.5".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    private TextView mRemainTv;
    private TextView mTotalTv;
    private TextView mAccountTv;
    private TextView mNameTv;
    private TextView mWithdrawHintTv;
    private Shop mShop;

    public static MyAccountFragment newInstance() {
        MyAccountFragment fragment = new MyAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "我的账户";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
        mRemainTv = (TextView) rootView.findViewById(R.id.remain_tv);
        mTotalTv = (TextView) rootView.findViewById(R.id.total_tv);
        mAccountTv = (TextView) rootView.findViewById(R.id.alipay_account_tv);
        mNameTv = (TextView) rootView.findViewById(R.id.alipay_name_tv);
        mWithdrawHintTv = (TextView) rootView.findViewById(R.id.withdraw_hint_tv);
        rootView.findViewById(R.id.action_flows).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the figures are fetched again after returning from the flows
        // list.
        getData();
    }

    private void getData() {
        // mShop is set again on every resume. onClick depends on it, and it is assigned before the
        // screen can be tapped.
        mShop = DataStore.from(getActivity()).GetUser(AppState.Username).shop;
        mAccountTv.setText(mShop.alipayAccount);
        mNameTv.setText(mShop.alipayName);
        AlmezoVolleyClient.with(this).getShopMoney(mShop.apiId, new AlmezoApiHandler<ShopMoney>() {
            @Override
            public void onSuccess(int statusCode, ShopMoney response) {
                // For example, a remain of 1234.5 shows as "1234.5 元".
                mRemainTv.setText(priceFormat.format(response.remain) + " 元");
                mTotalTv.setText(priceFormat.format(response.total) + " 元");
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        });
        AlmezoVolleyClient.with(this).getWithdraw(new AlmezoApiHandler<Result>() {
            @Override
            public void onSuccess(int statusCode, Result response) {
                mWithdrawHintTv.setText(response.description);
            }

            // A failed hint request is ignored, and the hint keeps whatever text it already had.
            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_flows) {
            // 流水明细
            Intent intent = new Intent(ManageFragment.ACTION_QUERY_FLOWS);
            intent.putExtra("ShopID", mShop.apiId);
            // The type goes as the string "0", which ManageFlowsFragment parses to the int 0.
            intent.putExtra("Type", "0");
            startIntent(intent);
        }
    }
}
