/*
 * Lets a shop send a group image message. On creation it requests the list of group-size options,
 * each a name and a value; tapping the size row opens a NumberPicker dialog over those names and
 * stores the chosen value in SelectSum. Tapping the image opens a gallery through the parent
 * ManageFSendFragment. The first returned path is compressed, uploaded by UploadAssetTask, and the
 * resulting Asset is kept and shown. Sending needs that uploaded Asset. It posts a GroupMessage
 * with isSendBySms false, then pops the parent's back stack on success or re-enables the button on
 * failure.
 */
package io.almezo.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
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
import io.almezo.common.KeyboardUtil;
import io.almezo.common.async.UploadAssetTask;
import io.almezo.models.Asset;
import io.almezo.models.GroupMessage;
import io.almezo.models.ProductExpireHour;
import io.almezo.models.ProductExpireHourList;

import java.util.ArrayList;

public class ManageFSendImgFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Sent with the gallery intent; onActivityResult only acts on a result that carries this code
     * together with RESULT_OK.
     */
    public static final int RequestCode = 1901;
    public static final String TAG = "ManageFSendImgFragment";

    private View mGroupSum;
    private View FsendBtn;
    private ImageView mImageView;
    private NumberPicker mPicker;

    /**
     * Filled in server order, so index i here, SUM_STRS[i] and picker position i all refer to the
     * same option.
     */
    private ArrayList<ProductExpireHour> groupSums;
    private ArrayList<Integer> groupSumsValue;
    private String mShopID;

    /**
     * Static, so one array is shared by every instance of this class. It is sized from the
     * response's count and filled by position with option names.
     */
    private static String[] SUM_STRS;
    /**
     * Value of the confirmed option, sent as sendNum; it stays 0 until the user confirms a choice
     * in the picker.
     */
    private int SelectSum;
    private TextView mGroupSumTv;

    @Override
    public String getTitle() {
        return "群发消息";
    }

    /**
     * Set only by a successful upload; the send branch refuses to post while it or its ApiID is
     * null.
     */
    private Asset mAsset;


    public static ManageFSendImgFragment newInstance(String shopID) {
        ManageFSendImgFragment fragment = new ManageFSendImgFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the shop ID stored by newInstance; a fragment created any other way has no
        // arguments here.
        mShopID = (String) getArguments().get("ShopID");
        groupSums = new ArrayList<>();
        groupSumsValue = new ArrayList<>();

        // Only starts the request; the callback fills the lists later, so until it arrives the
        // picker branch of onClick returns early on the empty list.
        getData();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_fsend_img, container, false);

        bindView(rootView);
        attachListeners();

        return rootView;
    }

    private void bindView(View rootView) {
        FsendBtn = rootView.findViewById(R.id.action_fsend);
        mImageView = (ImageView) rootView.findViewById(R.id.fsend_img);
        mGroupSum = rootView.findViewById(R.id.group_sum_action);
        mGroupSumTv = (TextView) rootView.findViewById(R.id.group_sum_name);

    }

    private void attachListeners() {
        FsendBtn.setOnClickListener(this);
        mImageView.setOnClickListener(this);
        mGroupSum.setOnClickListener(this);
    }

    private void getData() {
        AlmezoVolleyClient.with(getContext()).getGroupNumList(new AlmezoApiHandler<ProductExpireHourList>() {
            @Override
            public void onSuccess(int statusCode, ProductExpireHourList response) {
                if (response != null) {
                    SUM_STRS = new String[response.count];
                    groupSums.addAll(response.items);
                    for (int index = 0; index < groupSums.size(); index++) {
                        ProductExpireHour eh = groupSums.get(index);
                        groupSumsValue.add((eh.value));
                        SUM_STRS[index] = eh.name;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mGroupSum.getId()) {
            // The list is still empty before the response arrives, or after a failure, since
            // onFailure does nothing; opening the picker then would set a max value of -1.
            if (groupSums.isEmpty()) {
                return;
            }
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_group_sum);
            dialog.setCancelable(true);
            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            Button confirm = (Button) dialog.findViewById(R.id.confirm);

            // 应该是动态根据返回的数据来生成这个SUM_STRS
            mPicker = (NumberPicker) dialog.findViewById(R.id.time1);
            // Range is 0 to size-1 so the picker value is a list index; with 4 options it runs
            // 0..3 and shows SUM_STRS instead of the digits.
            mPicker.setMaxValue(groupSums.size() - 1);
            mPicker.setMinValue(0);
            mPicker.setFocusable(false);
            mPicker.setFocusableInTouchMode(false);
            mPicker.setDisplayedValues(SUM_STRS);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cancel) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm) {
                        // The picker value is an index, so it picks both the option's value and
                        // its display name.
                        int position = mPicker.getValue();
                        SelectSum = groupSums.get(position).value;
                        mGroupSumTv.setText(SUM_STRS[position]);
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }
        // The gallery is started through the parent fragment with RequestCode; onActivityResult
        // below handles the chosen images.
        if (v.getId() == mImageView.getId()) {
            Intent intent = new Intent("io.almezo.manage.gallery");
            ((ManageFSendFragment) getParentFragment()).startIntentForResult(intent, RequestCode);
        }
        if (v.getId() == R.id.action_fsend) {
            if (mAsset == null || mAsset.ApiID == null) {
                Toast.makeText(getActivity(), "请先上传图片!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled so a second tap cannot post twice while the request is pending; only
            // onFailure turns it back on, because success leaves the screen.
            FsendBtn.setEnabled(false);
            final GroupMessage post = new GroupMessage();
            post.isSendBySms = false;
            post.asset = mAsset;
            post.sendNum = SelectSum;
            AlmezoVolleyClient.with(getContext()).GroupMessage(mShopID, post, new AlmezoApiHandler<GroupMessage>() {
                @Override
                public void onSuccess(int statusCode, GroupMessage response) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT).show();
                        // Pops the parent fragment's back stack only while attached, since the
                        // parent is gone after the screen is left.
                        getParentFragment().getFragmentManager().popBackStack();
                    }
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "发送失败，请检查网络重试", Toast.LENGTH_SHORT).show();
                    }
                    FsendBtn.setEnabled(true);
                }
            });
        }
    }

    /**
     * Compresses the picked file through ImgUtil and uploads the compressed path to the upload
     * endpoint as a Picture. When a non-null Asset comes back while the fragment is still
     * attached, it replaces mAsset and the preview. A null result leaves any earlier asset and
     * preview in place.
     */
    private void uploadAndSet(final String file, final ImageView imageView) {
        ImgUtil imgUtil = new ImgUtil(getActivity());
        String compressPath = imgUtil.getImgPath(file);

        UploadAssetTask task = new UploadAssetTask(AppState.BASE_URL + "upload?fileType=Picture");
        task.setPostExecuteListener(new AsyncTaskListener<Asset>() {
            @Override
            public void onPostExecute(Asset result) {
                if (result != null && getActivity() != null) {
                    mAsset = result;
                    Log.i(TAG, "上载文件成功 " + mAsset.href);
                    // Glide loads the original picked file, not the compressed copy; the "file:"
                    // prefix makes the path a local file URI.
                    Glide.with(ManageFSendImgFragment.this).load("file:" + file).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets the upload run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressPath);
    }


    @Override
    public void onPause() {
        KeyboardUtil.hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "ManageFSendImgFragmentresult OK");

        // Only the first path in the "Images" list is uploaded; an empty or missing list does
        // nothing.
        if (requestCode == RequestCode && resultCode == Activity.RESULT_OK) {
            ArrayList<String> list = data.getStringArrayListExtra("Images");
            if (list != null && list.size() > 0) {
                String filePath = list.get(0);
                uploadAndSet(filePath, mImageView);
            }
        }
    }
}
