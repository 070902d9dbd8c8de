/*
 * Lets a shop apply for member recharge. The shop first uploads two photos, a business licence and
 * an ID card, and agrees to the protocol. It then enters a recharge amount and a bonus amount in a
 * dialog. Photos picked on a gallery screen come back through onActivityResult and are uploaded by
 * uploadAndSet, and the returned assets are kept in fields that submit checks. Each onResume
 * fetches a hint: its text is shown in the dialog and its price caps the sum of both amounts in
 * verify. Confirm posts the amounts first, and only if that succeeds posts both assets and opens a
 * waiting screen.
 */
package io.almezo.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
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
import io.almezo.common.async.UploadAssetTask;
import io.almezo.models.ApplyPrepaid;
import io.almezo.models.Asset;
import io.almezo.models.Recharge;
import io.almezo.models.RechargeHint;

import java.util.ArrayList;

public class ApplyRechargeFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "ApplyRechargeFragment";
    /**
     * Opened in the web screen when the protocol view is tapped, passed as the href extra.
     */
    public static final String URL = "http://www.shop-portal.example/czxy_shop.html";

    /**
     * Submit is refused while this is false; it starts true and then follows the checkbox through
     * initListener.
     */
    private boolean IsAgree  = true;

    /**
     * Request codes tell onActivityResult which image slot a gallery result belongs to.
     */
    public static final int REQUEST_CODE_LICENCE = 9010;
    public static final int REQUEST_CODE_IDCARD = 9011;

    private CheckBox mIsAgreeCheck;
    private View     mSubmitApply;
    private View     mActionProtocol;
    private ImageView mLicenceImg;
    private ImageView mIdCardImg;
    private ImageView mFlow;
    private ImageView mFlow2;
    private String mShopID;
    /**
     * Filled only by a successful upload; submit stays blocked until both assets are non-null.
     */
    private Asset mLicenceAsset;
    private Asset mIdCardAsset;

    private AppCompatDialog mDialog;
    private EditText rechargeNum;
    private EditText presentNum;
    /**
     * Parsed by verify and read right after it on confirm to build the Recharge post.
     */
    private int rechargeNumInt;
    private int presentNumInt;
    /**
     * hintStr and maxNum come from getData; maxNum stays 0 until the first hint response arrives.
     */
    private String hintStr;
    private int maxNum;

    public static ApplyRechargeFragment newInstance(String shopID){
        ApplyRechargeFragment fragment = new ApplyRechargeFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "会员充值";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; the shop ID is sent with both recharge
        // requests.
        mShopID = getArguments().getString("ShopID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootLayout = inflater.inflate(R.layout.fragment_apply_recharge, container, false);
        bindView(mRootLayout);
        initListener();
        return mRootLayout;
    }

    private void initListener(){
        mSubmitApply.setOnClickListener(this);
        mLicenceImg.setOnClickListener(this);
        mIdCardImg.setOnClickListener(this);
        mActionProtocol.setOnClickListener(this);
        // Keeps IsAgree in step with the checkbox so onClick can test it without reading the view.
        mIsAgreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IsAgree  = isChecked;
            }
        });
    }

    private void bindView(View view){
        mIsAgreeCheck = (CheckBox)view.findViewById(R.id.is_agree_checkbox);
        mSubmitApply = view.findViewById(R.id.action_submit);
        mActionProtocol = view.findViewById(R.id.prepaid_action);

        mLicenceImg = (ImageView)view.findViewById(R.id.licence_img);
        mIdCardImg = (ImageView)view.findViewById(R.id.idcard_img);
        mFlow = (ImageView)view.findViewById(R.id.flow);
        mFlow2 = (ImageView)view.findViewById(R.id.flow2);
    }

    /**
     * index picks the slot: 1 stores into mLicenceAsset and shows mFlow, 2 stores into
     * mIdCardAsset and shows mFlow2, and any other value only previews the image.
     */
    private void uploadAndSet(final String file, final ImageView imageView,final  int index){
        ImgUtil imgUtil = new ImgUtil(getActivity());
        // The path returned by ImgUtil is the one uploaded, while the preview below loads the
        // original file.
        String compressPath = imgUtil.getImgPath(file);
        UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL + "upload?fileType=Picture");
        task.setPostExecuteListener(new AsyncTaskListener<Asset>() {
            @Override
            public void onPostExecute(Asset result) {
                // A null result or a detached fragment leaves the slot empty, so submit keeps
                // asking for that photo.
                if(result != null && getActivity() != null){
                    Log.i(TAG,"上载文件成功 " + result.href);
                    Glide.with(ApplyRechargeFragment.this)
                            .load("file:" + file)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
                    if(index == 1){
                        mFlow.setVisibility(View.VISIBLE);
                        mLicenceAsset = result;
                    }
                    if(index == 2){
                        mFlow2.setVisibility(View.VISIBLE);
                        mIdCardAsset = result;
                    }

                }
            }
        });
        // Runs on the shared thread pool, so the two photo uploads can proceed at the same time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressPath);
    }

    @Override
    public void onClick(View v) {
        // Checks are separate ifs rather than else-if, and the dialog buttons share this listener,
        // so one handler serves both the page and the dialog.
        if(v.getId() == mLicenceImg.getId()){
            Intent intent = new Intent("io.almezo.manage.gallery");
            this.startIntentForResult(intent, REQUEST_CODE_LICENCE);
        }
        if(v.getId() == mIdCardImg.getId()){
            Intent intent = new Intent("io.almezo.manage.gallery");
            this.startIntentForResult(intent, REQUEST_CODE_IDCARD);
        }
        if(v.getId() == mActionProtocol.getId()){
            Intent intent = new Intent("io.almezo.manage.web");
            intent.putExtra("href", URL);
            this.startIntent(intent);
        }
        // Checks run in the order agreement, licence, ID card; the first missing item shows a
        // toast and returns before any dialog is built.
        if(v.getId() == mSubmitApply.getId()){
            if(!IsAgree){
                Toast.makeText(getActivity(),"请同意充值协议",Toast.LENGTH_SHORT).show();
                return;
            }

            if(mLicenceAsset == null){
                Toast.makeText(getActivity(),"请先上传营业执照",Toast.LENGTH_SHORT).show();
                return;
            }

            if(mIdCardAsset == null){
                Toast.makeText(getActivity(),"请先上传身份证",Toast.LENGTH_SHORT).show();
                return;
            }

            // A new dialog is built on every submit tap and replaces the mDialog reference; its
            // confirm and cancel buttons route back into this onClick.
            mDialog = new AppCompatDialog(getActivity());
            mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//去标题
            mDialog.setContentView(R.layout.dialog_add_recharge);
            mDialog.setCancelable(true);
            mDialog.show();
            rechargeNum = (EditText) mDialog.findViewById(R.id.recharge_bum_et);
            presentNum = (EditText) mDialog.findViewById(R.id.present_num);
            View confrim = mDialog.findViewById(R.id.confirm);
            View cancel = mDialog.findViewById(R.id.cancel);
            TextView rechargeHint = (TextView)mDialog.findViewById(R.id.recharge_hint);

            // Without a loaded hint the dialog keeps its layout's default text.
            if(!TextUtils.isEmpty(hintStr)){
                rechargeHint.setText("注："+hintStr);
            }


            confrim.setOnClickListener(this);
            cancel.setOnClickListener(this);


        }

        // Dialog buttons are not stored as fields, so they are matched by resource id.
        if(v.getId() == R.id.cancel){
            mDialog.dismiss();
        }

        if(v.getId() == R.id.confirm){
            // When validation fails the dialog stays open so the user can correct the amounts.
            if(verify()){

                Recharge post = new Recharge();
                post.price = rechargeNumInt;
                post.appendPrice = presentNumInt;

                // Two requests run in sequence: the amounts are posted first, and only that
                // success triggers the application with both uploaded assets; a failure at either
                // step shows the same toast.
                AlmezoVolleyClient.with(getContext()).addRecharge(mShopID, post, new AlmezoApiHandler<Recharge>() {
                    @Override
                    public void onSuccess(int statusCode, Recharge response) {

                        ApplyPrepaid post = new ApplyPrepaid();
                        post.idAsset = mIdCardAsset;
                        post.licenseAsset = mLicenceAsset;
                         AlmezoVolleyClient.with(ApplyRechargeFragment.this.getContext()).applyRecharge(mShopID, post, new AlmezoApiHandler<ApplyPrepaid>() {
                            @Override
                            public void onSuccess(int statusCode, ApplyPrepaid response) {
                                Intent intent = new Intent("io.almezo.manage.waiting");
                                startIntent(intent);
                            }
                            @Override
                            public void onFailure(int statusCode, String errorString) {
                                if(getActivity() != null){
                                    Toast.makeText(getActivity(),"申请失败，请与客服联系",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    @Override
                    public void onFailure(int statusCode, String errorString) {
                        if(getActivity() != null){
                            Toast.makeText(getActivity(),"申请失败，请与客服联系",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Dismissed as soon as the request is queued, without waiting for either response.
                mDialog.dismiss();
            }

        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ApplyRechargeFragment.REQUEST_CODE_LICENCE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the first path in the Images list is used; an empty or missing list leaves
                // the slot unchanged.
                ArrayList<String> list = data.getStringArrayListExtra("Images");
                if (list != null && list.size() > 0) {
                    String filePath = list.get(0);
                    uploadAndSet(filePath, mLicenceImg, 1);
                }
            }
        }

        if (requestCode == ApplyRechargeFragment.REQUEST_CODE_IDCARD) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> list = data.getStringArrayListExtra("Images");
                if (list != null && list.size() > 0) {
                    String filePath = list.get(0);
                    uploadAndSet(filePath, mIdCardImg, 2);
                }
            }
        }
    }


    /**
     * Returns true only when both fields hold positive integers whose sum does not exceed maxNum,
     * and each failing check shows its own toast. Example: with maxNum 1000, 800 plus 200 passes
     * because 1000 is not greater, while 800 plus 300 gives 1100 and is rejected.
     */
    private boolean verify(){
        boolean isTrue = false ;
        String rechargeNumStr = rechargeNum.getText().toString();
        String presentNumStr  = presentNum.getText().toString();

        if(TextUtils.isEmpty(rechargeNumStr)){
            Toast.makeText(getActivity(),"请输入充值面额",Toast.LENGTH_SHORT).show();
        }else {
            rechargeNumInt = Integer.parseInt(rechargeNumStr);
            if(rechargeNumInt <= 0){
                Toast.makeText(getActivity(),"请输入大于0的数字",Toast.LENGTH_SHORT).show();
            }else {
                if(TextUtils.isEmpty(presentNumStr)){
                    Toast.makeText(getActivity(),"请输入赠送的金额",Toast.LENGTH_SHORT).show();
                }else {
                    presentNumInt = Integer.parseInt(presentNumStr);
                    if(presentNumInt <= 0){
                        Toast.makeText(getActivity(),"请输入大于0的数字",Toast.LENGTH_SHORT).show();
                    }else {
                        // Until getData succeeds maxNum is 0, so any two positive amounts are
                        // rejected here.
                        if(rechargeNumInt + presentNumInt > maxNum){
                            Toast.makeText(getActivity(),"请根据注释输入正确金额",Toast.LENGTH_SHORT).show();
                        }else{
                            isTrue = true;
                        }
                    }
                }
            }
        }
        return isTrue;
    }

    /**
     * A failed request leaves hintStr and maxNum at their previous values.
     */
    private void getData(){
        AlmezoVolleyClient.with(getContext()).getRechargeHint(new AlmezoApiHandler<RechargeHint>() {
            @Override
            public void onSuccess(int statusCode, RechargeHint response) {
                hintStr = response.description;
                maxNum = response.price;
            }

            @Override
            public void onFailure(int statusCode, String errorString) {

            }
        });
    }

    @Override
    public void onResume() {
        // Refetched on every resume, so returning from the gallery or web screen refreshes the
        // hint and the cap.
        getData();
        super.onResume();
    }
}
