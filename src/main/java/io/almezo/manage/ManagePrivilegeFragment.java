/*
 * Takes the shop id from the stored current user, fetches that shop's discount rules into mList
 * and shows each rule as "满X减Y". Adding a rule goes through a dialog that checks both amounts,
 * posts the rule and then fetches the whole list again on success. Deleting goes through a confirm
 * dialog and removes the rule from mList only after the server accepts. The adapter, the fetch
 * callback and the delete callback all share mList.
 */
package io.almezo.manage;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.models.Privilege;
import io.almezo.models.Privileges;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 满减设置: lists the shop's "满X减Y" rules, adds one through a dialog and deletes one on tap.
 */
public class ManagePrivilegeFragment extends BaseFragment {

    /**
     * At least one integer digit and one or two decimals: 5 shows as "5.0" and 7.25 as "7.25".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    private String mShopID;
    private ArrayList<Privilege> mList = new ArrayList<>();
    private PrivilegeAdapter mAdapter;

    public static ManagePrivilegeFragment newInstance() {
        ManagePrivilegeFragment fragment = new ManagePrivilegeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "满减设置";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once, when the fragment is created. It needs a stored user for AppState.Username
        // that has a shop.
        mShopID = DataStore.from(getActivity()).GetUser(AppState.Username).shop.apiId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_privilege, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.privilege_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new PrivilegeAdapter();
        recyclerView.setAdapter(mAdapter);
        rootView.findViewById(R.id.action_add_privilege).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        // The rules are fetched again each time the view is created.
        getData();
        return rootView;
    }

    private void getData() {
        AlmezoVolleyClient.with(this).getShopPrivileges(mShopID, new AlmezoApiHandler<Privileges>() {
            @Override
            public void onSuccess(int statusCode, Privileges response) {
                // Each fetch replaces the whole list with the server's items. A null item list
                // leaves it empty.
                mList.clear();
                if (response.items != null) {
                    mList.addAll(response.items);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        });
    }

    private void showAddDialog() {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_privilege);
        dialog.setCancelable(true);
        final EditText minPrice = (EditText) dialog.findViewById(R.id.min_price_et);
        final EditText discount = (EditText) dialog.findViewById(R.id.discount_et);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm and cancel share one listener and are told apart by view id.
                if (v.getId() == R.id.cancel) {
                    dialog.dismiss();
                    return;
                }
                // Both amounts must be filled in before any parsing happens.
                if (TextUtils.isEmpty(minPrice.getText()) || TextUtils.isEmpty(discount.getText())) {
                    Toast.makeText(getActivity(), "请输入内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                Privilege post = new Privilege();
                post.minPrice = Double.parseDouble(minPrice.getText().toString());
                post.discount = Double.parseDouble(discount.getText().toString());
                // The discount must be strictly below the minimum spend. 满100减99.5 passes, while
                // 满100减100 is rejected as well as larger discounts.
                if (post.discount >= post.minPrice) {
                    Toast.makeText(getActivity(), "优惠金额不能大于最低消费金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlmezoVolleyClient.with(getContext()).addShopPrivilege(mShopID, post, new AlmezoApiHandler<Privilege>() {
                    @Override
                    public void onSuccess(int statusCode, Privilege response) {
                        // The reply can arrive after the fragment is detached, so the toast is
                        // shown only while a context exists.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "添加成功", Toast.LENGTH_SHORT).show();
                        }
                        // The list is fetched again rather than having the returned rule appended,
                        // so it shows what the server now holds.
                        getData();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        showNetworkToast();
                    }
                });
                // The dialog closes as soon as the request is sent, without waiting for the reply.
                // Both amounts have already been copied into post by then.
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.confirm).setOnClickListener(listener);
        dialog.findViewById(R.id.cancel).setOnClickListener(listener);
        dialog.show();
    }

    private void showDeleteDialog(final Privilege privilege) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses the coupon delete layout, which must contain delete_btn and cancel.
        dialog.setContentView(R.layout.dialog_delete_coupon);
        dialog.setCancelable(true);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either button closes the dialog first. Only delete_btn then sends the request.
                dialog.dismiss();
                if (v.getId() == R.id.delete_btn) {
                    AlmezoVolleyClient.with(getContext()).deleteShopPrivilege(privilege.apiID, privilege, new AlmezoApiHandler<Privilege>() {
                        @Override
                        public void onSuccess(int statusCode, Privilege response) {
                            // The rule is removed locally instead of fetching the list again. The
                            // object removed is the one the dialog was opened for.
                            mList.remove(privilege);
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(int statusCode, String response) {
                            showNetworkToast();
                        }
                    });
                }
            }
        };
        dialog.findViewById(R.id.delete_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.cancel).setOnClickListener(listener);
        dialog.show();
    }

    private class PrivilegeAdapter extends RecyclerView.Adapter<PrivilegeAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_privilege, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Privilege p = mList.get(position);
            // For example, minPrice 100 and discount 10 show as "满100.0减10.0".
            holder.Content.setText("满" + priceFormat.format(p.minPrice) + "减" + priceFormat.format(p.discount));
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView Content;

            Holder(View itemView) {
                super(itemView);
                Content = (TextView) itemView.findViewById(R.id.privilege_content_tv);
                itemView.findViewById(R.id.privilege_item).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives -1 while the row is being removed or laid out, and such
                // taps are ignored.
                int position = getAdapterPosition();
                if (position >= 0) {
                    showDeleteDialog(mList.get(position));
                }
            }
        }
    }
}
