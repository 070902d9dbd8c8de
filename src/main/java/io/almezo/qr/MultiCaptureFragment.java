package io.almezo.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import io.almezo.common.BaseFragment;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.qr.camera.FrameSource;

/**
 * 扫码上架: keeps decoding the camera's frames and collects each bar code once; 完成 opens the
 * scanned goods.
 */
public class MultiCaptureFragment extends BaseFragment implements View.OnClickListener {
    private static final int RC_CAMERA = 7002;

    private ArrayList<String> mCodes = new ArrayList<>();
    private ImageView mPreview;
    private TextView mCodesTv;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScanTask = new Runnable() {
        @Override
        public void run() {
            scanFrame();
        }
    };

    public MultiCaptureFragment() {
        // Required empty public constructor
    }

    public static MultiCaptureFragment newInstance() {
        return new MultiCaptureFragment();
    }

    @Override
    public String getTitle() {
        return "扫码上架";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_capture, container, false);
        mPreview = (ImageView) view.findViewById(R.id.capture_preview);
        mCodesTv = (TextView) view.findViewById(R.id.multi_capture_codes);
        view.findViewById(R.id.multi_capture_done).setOnClickListener(this);
        showCodes();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            mHandler.post(mScanTask);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_CAMERA);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mScanTask);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_CAMERA) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (isResumed()) {
                mHandler.post(mScanTask);
            }
        } else {
            Toast.makeText(getActivity(), "请允许使用相机后再扫码", Toast.LENGTH_SHORT).show();
        }
    }

    private void scanFrame() {
        Bitmap frame = FrameSource.nextFrame();
        if (frame != null) {
            mPreview.setImageBitmap(frame);
            String code = CaptureFragment.decode(frame);
            if (code != null && !mCodes.contains(code)) {
                mCodes.add(code);
                showCodes();
            }
        }
        mHandler.postDelayed(mScanTask, CaptureFragment.SCAN_INTERVAL);
    }

    private void showCodes() {
        mCodesTv.setText("已扫描 " + mCodes.size() + " 件\n" + TextUtils.join("\n", mCodes));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.multi_capture_done) {
            if (mCodes.isEmpty()) {
                Toast.makeText(getActivity(), "请先扫描商品条码", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent("io.almezo.qr.multi.edit");
            intent.putStringArrayListExtra("UPCs", new ArrayList<>(mCodes));
            startIntent(intent);
        }
    }
}
