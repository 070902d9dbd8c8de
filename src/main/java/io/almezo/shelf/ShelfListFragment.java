/*
 * Lists the shop's shelves and edits them one at a time. loadShelfs refills mList from the server
 * each time the view is created and after every successful rename or move-to-top. A row tap opens
 * a dialog that sends one of those two requests. The two buttons start other screens by intent
 * action.
 */
package io.almezo.shelf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.manage.adapter.OrderShelfListAdapter;
import io.almezo.models.Shelf;
import io.almezo.models.ShelfList;

/**
 * The shop's shelves: a tap renames a shelf or moves it to the top; buttons add a shelf or publish.
 */
public class ShelfListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The list a row tap reads by position; loadShelfs replaces its contents on each successful
     * load.
     */
    private ArrayList<Shelf> mList = new ArrayList<>();
    private OrderShelfListAdapter mAdapter;
    private String mShopID;

    public static ShelfListFragment newInstance() {
        ShelfListFragment fragment = new ShelfListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public String getTitle() {
        return "货架管理";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dereferences the stored user and its shop with no null check, so both must exist before
        // this screen is created.
        mShopID = DataStore.from(this).GetUser(AppState.Username).shop.apiId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shelf_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.shelf_list);
        mAdapter = new OrderShelfListAdapter(getActivity(), mList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mList directly; no header rows are added to this ListView,
                // so positions line up.
                showShelfDialog(mList.get(position));
            }
        });
        rootView.findViewById(R.id.new_shelf_btn).setOnClickListener(this);
        rootView.findViewById(R.id.publish_btn).setOnClickListener(this);
        // Runs on every view creation, so coming back to this screen fetches the shelves again.
        loadShelfs();
        return rootView;
    }

    private void loadShelfs() {
        AlmezoVolleyClient.with(this).getShopShelfs(mShopID, new AlmezoApiHandler<ShelfList>() {
            @Override
            public void onSuccess(int statusCode, ShelfList response) {
                // Cleared before refilling so a reload never duplicates rows; a null answer leaves
                // the list empty.
                mList.clear();
                if (response != null && response.items != null) {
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

    /**
     * Builds a new dialog on each tap; the shelf is captured so both actions address its apiID.
     */
    private void showShelfDialog(final Shelf shelf) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_shelf_action);
        final EditText nameText = (EditText) dialog.findViewById(R.id.shelf_name_et);
        // Prefilled with the current name, so a rename edits it rather than starting from blank.
        nameText.setText(shelf.name);
        // One handler shared by rename and move-to-top: either success reloads the whole list,
        // since both change what the rows show or their order.
        final AlmezoApiHandler<Shelf> reload = new AlmezoApiHandler<Shelf>() {
            @Override
            public void onSuccess(int statusCode, Shelf response) {
                loadShelfs();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        };
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rename_btn) {
                    String name = nameText.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        nameText.setError("请输入货架名称");
                        // Returns before the dismiss below, so the dialog stays open with the
                        // error shown on the empty field.
                        return;
                    }
                    // A fresh Shelf carrying only the new name is sent, not the captured shelf.
                    Shelf payload = new Shelf();
                    payload.name = name;
                    AlmezoVolleyClient.with(ShelfListFragment.this).modifyShelf(shelf.apiID, payload, reload);
                } else if (v.getId() == R.id.top_btn) {
                    AlmezoVolleyClient.with(ShelfListFragment.this).moveShelfTop(shelf.apiID, reload);
                }
                // Reached for rename, move-to-top and cancel; the dialog closes as soon as the
                // request is sent, without waiting for the answer.
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.rename_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.top_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.cancel).setOnClickListener(listener);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Both checks run, but a view has a single id, so at most one action starts.
        if (v.getId() == R.id.new_shelf_btn) {
            startIntent(new Intent("io.almezo.manage.shelf"));
        }
        if (v.getId() == R.id.publish_btn) {
            startIntent(new Intent("io.almezo.shelf.choose.publish"));
        }
    }
}
