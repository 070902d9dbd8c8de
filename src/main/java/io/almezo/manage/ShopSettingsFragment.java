/*
 * Shows and edits one shop's settings: the logo, address, telephone and visit switch, plus buttons
 * that open the shop's QR and pay-code screens and a logout confirmation. Each resume loads the
 * current user's shop from DataStore and then replaces mShop with the server copy before filling
 * the views. Picked images come back through onActivityResult. They are uploaded with
 * UploadAssetTask, the resulting Asset is sent with modifyShop, and on success the updated mShop
 * is written back to DataStore. Every edit sends a fresh Shop payload holding only the changed
 * field, while mShop keeps the full local state.
 */
package io.almezo.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.common.BaseFragment;
import io.almezo.common.ImgUtil;
import io.almezo.data.DataStore;
import io.almezo.manage.async.UploadAssetTask;
import io.almezo.models.Asset;
import io.almezo.models.Shop;
import io.almezo.models.User;

import java.util.ArrayList;

public class ShopSettingsFragment extends BaseFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ChangeAddressDialogFragment.DialogListener {

    public static final String TAG = "ShopSettingsFragment";

    /**
     * Request code for the gallery intent started by the logo button; onActivityResult matches it
     * to send the first picked path to uploadAndSet.
     */
    private static int RC_LOGO = 12306;
    /**
     * Request code whose result is uploaded as the shop's cover asset rather than its logo.
     */
    private static int RC_COVER = 12307;
    /**
     * Compressed path of the most recent cover image, assigned in onActivityResult just before
     * that image is uploaded.
     */
    private String imgPath;

    private View mChangeLogoButton;
    private ImageView mLogoImage;

    private View mChangeAddressButton;

    /**
     * Cast to CompoundButton in attachListeners and updateViews, so change_visit_btn in the layout
     * must be a checkable view or those casts throw.
     */
    private View mChangeVisitButton;
    private View mChangeFareButton;
    private View mShopQrCodeButton;
    private View mShopPayCodeButton;
    private View mActionExitButton;

    private TextView mFullAddress;
    private TextView mTelephone;


    private User mUser;
    /**
     * Starts as the locally stored shop, is replaced by each getData response, and is then mutated
     * by the edit handlers before being stored again.
     */
    private Shop mShop;

    @Override
    public String getTitle() {
        return "店铺设置";
    }


    /**
     * Arguments are an empty Bundle; the fragment reads all its state from DataStore and the
     * server instead.
     */
    public static ShopSettingsFragment newInstance() {
        ShopSettingsFragment fragment = new ShopSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ShopSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_manage_settings, container, false);
        // Views are bound before listeners are attached, because attachListeners dereferences
        // every bound field.
        bindViews(rootView);
        attachListeners();
        return rootView;
    }

    private void bindViews(View rootView) {
        mChangeLogoButton = rootView.findViewById(R.id.change_logo_btn);
        mLogoImage = (ImageView) rootView.findViewById(R.id.shop_logo_iv);
        mChangeAddressButton = rootView.findViewById(R.id.change_address_btn);
        mShopQrCodeButton = rootView.findViewById(R.id.shop_qr_code_btn);
        mShopPayCodeButton = rootView.findViewById(R.id.shop_pay_code_btn);
        mActionExitButton = rootView.findViewById(R.id.action_exit);
        mFullAddress = (TextView) rootView.findViewById(R.id.address_tv);
        mChangeVisitButton = rootView.findViewById(R.id.change_visit_btn);
        mChangeFareButton = rootView.findViewById(R.id.change_fare_btn);
        mTelephone = (TextView) rootView.findViewById(R.id.phone_tv);
    }

    private void attachListeners() {
        mChangeLogoButton.setOnClickListener(this);
        mChangeAddressButton.setOnClickListener(this);
        mShopQrCodeButton.setOnClickListener(this);
        ((CompoundButton) mChangeVisitButton).setOnCheckedChangeListener(this);
        mChangeFareButton.setOnClickListener(this);
        mShopPayCodeButton.setOnClickListener(this);
        mActionExitButton.setOnClickListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate refreshes the screen each time it comes back into
        // view, for example after the gallery, QR or logout screens return.
        getData();
    }

    private void getData() {
        // Requires a stored user for AppState.Username whose shop is set, since mShop.apiId is
        // read on the next line.
        mUser = DataStore.from(getActivity()).GetUser(AppState.Username);
        mShop = mUser.shop;
        // Until the response arrives the views keep their layout defaults. On failure nothing
        // changes and mShop stays the local copy.
        AlmezoVolleyClient.with(this).getShop(mShop.apiId, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                mShop = response;
                updateViews();
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    private void updateViews() {
        // The logo is loaded only when the shop has a logo asset with a URL. The getActivity check
        // covers a response that arrives after the fragment is detached.
        String remoteUrl = null;
        if (mShop.logoAsset != null) {
            remoteUrl = mShop.logoAsset.remoteUrl;
        }
        if (remoteUrl != null && getActivity() != null) {
            Glide.with(getActivity()).load(remoteUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(mLogoImage);
        }
        // An empty or missing address leaves whatever text the view already shows.
        if (!TextUtils.isEmpty(mShop.address))
            mFullAddress.setText(mShop.address);
        // Concatenating with an empty string turns the telephone value into display text without a
        // separate null or type check.
        mTelephone.setText("" + mShop.telephone);
        ((CompoundButton) mChangeVisitButton).setOnCheckedChangeListener(null);
        ((CompoundButton) mChangeVisitButton).setChecked(mShop.isVisit);
        ((CompoundButton) mChangeVisitButton).setOnCheckedChangeListener(this);
    }

    /**
     * Logo flow: compress the picked file, upload it, send the returned Asset with modifyShop,
     * then store the shop and show the image.
     */
    private void uploadAndSet(String file) {
        ImgUtil imgUtil = new ImgUtil(getActivity());
        // The compressed copy is what gets uploaded. The success handler below shows the original
        // file through a "file:" URI, so the image appears without downloading it back.
        final String compressPath = imgUtil.getImgPath(file);
        UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL + "upload?fileType=Picture",
                compressPath);
        task.setPostExecuteListener(new AsyncTaskListener<Asset>() {
            @Override
            public void onPostExecute(Asset result) {
                // A null result means the upload produced no Asset; the shop is left as it is and
                // no message is shown.
                if (result != null) {
                    // mShop takes the new logo before the server confirms, but it is written to
                    // DataStore only in onSuccess.
                    mShop.logoAsset = result;
                    // A fresh Shop carrying only logoAsset, so the rest of mShop's fields are left
                    // out of the request payload.
                    final Shop payload = new Shop();
                    payload.logoAsset = result;
                    AlmezoVolleyClient.with(ShopSettingsFragment.this).modifyShop(mShop.apiId, payload, new AlmezoApiHandler<Shop>() {
                        @Override
                        public void onSuccess(int statusCode, Shop response) {
                            if (getActivity() == null) return;
                            DataStore.from(getActivity()).StoreShop(mShop);
                            Glide.with(getActivity()).load("file:" + file).diskCacheStrategy(DiskCacheStrategy.ALL).into(mLogoImage);
                        }

                        @Override
                        public void onFailure(int statusCode, String response) {
                        }
                    });
                }
            }
        });
        // The thread pool executor lets this upload run alongside other AsyncTasks instead of
        // waiting on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_LOGO && resultCode == Activity.RESULT_OK) {
            // The picker returns its paths under "Images"; only the first one is used, and a
            // missing or empty list does nothing.
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                final String filePath = list.get(0);
                uploadAndSet(filePath);
            }
        }
        if (requestCode == RC_COVER && resultCode == Activity.RESULT_OK) {
            // Covers a null data intent, a null list or an empty list (list.get(0)), which are
            // logged instead of crashing the screen.
            try {
                ArrayList<String> list = data.getStringArrayListExtra("Images");

                ImgUtil imgUtil = new ImgUtil(getActivity());
                imgPath = imgUtil.getImgPath(list.get(0));

                UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL + "upload?fileType=Picture",
                        imgPath);
                task.setPostExecuteListener(new AsyncTaskListener<Asset>() {
                    @Override
                    public void onPostExecute(Asset result) {
                        // A null Asset means the upload failed; a toast is shown only while the
                        // fragment still has a context.
                        if (result == null) {
                            if (getContext() != null)
                                Toast.makeText(getContext(), "网络错误，请重试", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.i("Log result", result.toString());
                            mShop.coverAsset = result;
                            // This payload carries only coverAsset.
                            final Shop payload = new Shop();
                            payload.coverAsset = result;
                            AlmezoVolleyClient.with(ShopSettingsFragment.this).modifyShop(mShop.apiId, payload, new AlmezoApiHandler<Shop>() {
                                @Override
                                public void onSuccess(int statusCode, Shop response) {
                                    if (getActivity() == null) return;
                                    DataStore.from(getActivity()).StoreShop(mShop);
                                }

                                @Override
                                public void onFailure(int statusCode, String response) {

                                }
                            });
                        }
                    }
                });
                // Unlike the logo upload, this runs on AsyncTask's default serial executor.
                task.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.change_logo_btn) {
            // Gallery screen opened by a custom action; its result returns with RC_LOGO.
            Intent intent = new Intent("io.almezo.manage.gallery");
            startIntentForResult(intent, RC_LOGO);
        }
        if (v.getId() == mActionExitButton.getId()) {
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_logout_hint);
            dialog.setCancelable(true);
            final View confirm = dialog.findViewById(R.id.btn_confirm);
            final View cancel = dialog.findViewById(R.id.btn_cancel);
            // One listener serves both dialog buttons and tells them apart by view id.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == confirm.getId()) {
                        // Logout is left to the screen that handles this action; this dialog only
                        // dismisses itself afterwards.
                        Intent intent = new Intent("io.almezo.manage.logout");
                        startIntent(intent);
                        dialog.dismiss();
                    }
                    if (v.getId() == cancel.getId()) {
                        dialog.dismiss();
                    }
                }
            };
            confirm.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
            dialog.show();
        }
        if (v.getId() == mShopQrCodeButton.getId()) {
            Intent intent = new Intent("io.almezo.manage.shopQr");
            // Both QR screens receive the shop's api id under the "ShopID" extra.
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }
        if (v.getId() == R.id.shop_pay_code_btn) {
            Intent intent = new Intent("io.almezo.manage.qr.pay");
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }

        // mChangeAddressButton is bound to this id. A submit in the dialog triggers onDialogSubmit,
        // which re-fetches the shop.
        if (v.getId() == R.id.change_address_btn) {
            // The dialog starts with the current address. Its result reaches this fragment through
            // setDialogListener.
            ChangeAddressDialogFragment addressDialog = ChangeAddressDialogFragment.newInstance(mShop.address);
            addressDialog.setDialogListener(this);
            addressDialog.show(getActivity().getSupportFragmentManager(), "ChangeIntroDialog");
        }
        if (v.getId() == R.id.change_fare_btn) {
            final AppCompatDialog dialog = new AppCompatDialog(getContext());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_change_phone);
            dialog.setCancelable(true);
            final EditText telephone = (EditText) dialog.findViewById(R.id.et1);
            final View cancel = dialog.findViewById(R.id.cancel_btn);
            final View confirm = dialog.findViewById(R.id.submit_btn);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm is disabled at the start of any click in the dialog, which blocks a
                    // second submit while a request is pending. onFailure turns it back on.
                    confirm.setEnabled(false);
                    if (v.getId() == cancel.getId()) {
                        dialog.dismiss();
                    }
                    if (v.getId() == confirm.getId()) {
                        final String s = telephone.getText().toString().trim();
                        // Input is trimmed first, so a blank entry only shows a toast and sends
                        // nothing. The dialog is still dismissed below.
                        if (s.equals("")) {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "请输入电话", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            final Shop payload = new Shop();
                            // The payload holds only the new telephone, leaving the rest of
                            // mShop's fields out of the request.
                            payload.telephone = s;
                            String shopID = mShop.apiId;
                            AlmezoVolleyClient.with(ShopSettingsFragment.this).modifyShop(shopID, payload, new AlmezoApiHandler<Shop>() {
                                @Override
                                public void onSuccess(int statusCode, Shop response) {
                                    if (getActivity() == null) return;
                                    if (getContext() != null) {
                                        Toast.makeText(getContext(), "修改成功", Toast.LENGTH_SHORT).show();
                                    }
                                    // The view, mShop and DataStore are updated only after the
                                    // server accepts the change.
                                    mTelephone.setText("" + payload.telephone);
                                    mShop.telephone = s;
                                    DataStore.from(getActivity()).StoreShop(mShop);
                                }

                                @Override
                                public void onFailure(int statusCode, String response) {
                                    confirm.setEnabled(true);
                                    showNetworkToast();
                                }
                            });
                        }
                        // The dialog closes as soon as the request starts, so the outcome is
                        // reported only by a toast.
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Sends the switch's new state. On success mShop.isVisit takes the value the server
        // returns rather than isChecked.
        AlmezoVolleyClient.with(getActivity()).changeShopVisit(mShop, isChecked, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                if (getActivity() == null) return;
                mShop.isVisit = response.isVisit;
                DataStore.from(getActivity()).StoreShop(mShop);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // On failure only a toast is shown, and mShop.isVisit and the stored shop keep
                // their previous value.
                if (getContext() != null) {
                    Toast.makeText(getContext(), "操作不成功，请检查网络重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onDialogCancel(DialogFragment fragment) {

    }

    @Override
    public void onDialogSubmit(DialogFragment fragment) {
        // Re-fetches from the server rather than copying the dialog's value, so the shown address
        // matches what was saved. The answer may come after this screen was left.
        if (getActivity() == null) return;
        // Re-fetching rather than reading the dialog's value means the address shown is the one
        // the server saved.
        getData();
    }
}
