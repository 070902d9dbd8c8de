/*
 * A form that creates a shelf in the logged-in user's shop. onCreate resolves the shop id from the
 * stored user, and onCreateView wires the save button. onClick validates the trimmed name,
 * disables the button and posts a new shelf. On success it toasts and pops back; on failure it
 * re-enables the button so the user can try again.
 */
package io.almezo.shelf;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.models.Shelf;

/**
 * Adds a named shelf to the current user's shop.
 */
public class NewShelfFragment extends BaseFragment implements View.OnClickListener {

    private EditText mNameText;
    private View mSaveButton;
    private String mShopID;

    public static NewShelfFragment newInstance() {
        NewShelfFragment fragment = new NewShelfFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public String getTitle() {
        return "新建货架";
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
        View rootView = inflater.inflate(R.layout.fragment_new_shelf, container, false);
        mNameText = (EditText) rootView.findViewById(R.id.shelf_name_et);
        mSaveButton = rootView.findViewById(R.id.save_btn);
        mSaveButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so a name of only spaces counts as empty and is rejected with a toast before
        // any request is made.
        String name = mNameText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), "请输入货架名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the request is in flight so repeated taps cannot post the same shelf
        // again; onFailure turns it back on.
        mSaveButton.setEnabled(false);
        // Only the name goes into the payload; the shop id travels as a separate argument.
        Shelf shelf = new Shelf();
        shelf.name = name;
        AlmezoVolleyClient.with(this).addShelf(mShopID, shelf, new AlmezoApiHandler<Shelf>() {
            @Override
            public void onSuccess(int statusCode, Shelf response) {
                // Skips the toast when the fragment no longer has a context; the pop below is
                // still attempted.
                if (getContext() != null) {
                    Toast.makeText(getContext(), "添加成功", Toast.LENGTH_SHORT).show();
                }
                getFragmentManager().popBackStack();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mSaveButton.setEnabled(true);
                showNetworkToast();
            }
        });
    }
}
