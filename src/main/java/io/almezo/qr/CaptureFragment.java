/*
 * Runs a scan loop on the main thread: a Runnable posted to mHandler takes a frame from
 * FrameSource, shows it, decodes it with ZXing and reposts itself every SCAN_INTERVAL milliseconds
 * until a frame yields text. The loop starts on resume once camera permission is held, either
 * directly or after the permission result, and onPause removes any pending run. Decoded text pops
 * this screen and goes either to mDelegate or, through intentFor, to the fragment listener as an
 * intent.
 */
package io.almezo.qr;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.qr.camera.FrameSource;

/**
 * 扫一扫: decodes the camera's frames until one holds a code, then leaves and opens what the code
 * names, or hands the text to mDelegate when one is set.
 */
public class CaptureFragment extends BaseFragment {
    /**
     * The delay in milliseconds between scan attempts, used by postDelayed.
     */
    static final int SCAN_INTERVAL = 300;
    private static final int RC_CAMERA = 7001;

    public QrScannerDelegate mDelegate;

    protected ImageView mPreview;
    /**
     * The handler is bound to the main looper, so every scan and view update runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScanTask = new Runnable() {
        @Override
        public void run() {
            scanFrame();
        }
    };

    public interface QrScannerDelegate {
        void onQrCodeScanned(String text);
    }

    public CaptureFragment() {
        // Required empty public constructor
    }

    public static CaptureFragment newInstance(MainActivity activity) {
        return new CaptureFragment();
    }

    @Override
    public String getTitle() {
        return "扫一扫";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_capture, container, false);
        mPreview = (ImageView) view.findViewById(R.id.capture_preview);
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
        // Removing the pending run stops the loop while paused; onResume starts it again.
        mHandler.removeCallbacks(mScanTask);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_CAMERA) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The loop starts only if the fragment is still resumed, because a loop posted while
            // paused would have no onPause to stop it.
            if (isResumed()) {
                mHandler.post(mScanTask);
            }
        } else {
            Toast.makeText(getActivity(), "请允许使用相机后再扫码", Toast.LENGTH_SHORT).show();
        }
    }

    private void scanFrame() {
        Bitmap frame = FrameSource.nextFrame();
        String text = null;
        // A null frame counts as no code, so the loop simply tries again later.
        if (frame != null) {
            mPreview.setImageBitmap(frame);
            text = decode(frame);
        }
        // The loop reposts only while nothing was decoded or while onScanned asks to continue; in
        // this class onScanned returns false on every path, so the first decoded code ends the
        // loop.
        if (text == null || onScanned(text)) {
            mHandler.postDelayed(mScanTask, SCAN_INTERVAL);
        }
    }

    /**
     * The text of the QR code or bar code (EAN/UPC...) in the frame, or null if it holds none.
     */
    static String decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // Holds one ARGB int per pixel, read row by row with a stride equal to the width.
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(bitmap).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * Handles a decoded text; true to keep scanning.
     */
    protected boolean onScanned(String text) {
        Context context = getActivity();
        FragmentListener listener = mListener;
        QrScannerDelegate delegate = mDelegate;
        // Context, listener and delegate are read before popping, because popBackStackImmediate
        // removes this fragment at once and getActivity() can return null afterwards.
        getFragmentManager().popBackStackImmediate();

        if (delegate != null) {
            delegate.onQrCodeScanned(text);
            return false;
        }
        Intent intent = intentFor(text);
        // An unrecognised text, or no listener to send to, only shows a toast with the raw text.
        if (intent == null || listener == null) {
            Toast.makeText(context, "无法识别的二维码：" + text, Toast.LENGTH_SHORT).show();
        } else {
            listener.onFragmentIntent(this, intent);
        }
        return false;
    }

    /**
     * The screen a scanned text leads to: a shop, paying a shop, a web page or the scanned goods.
     */
    private static Intent intentFor(String text) {
        if (text.startsWith("almezo:shop:")) {
            Intent intent = new Intent("io.almezo.qr.shop.detail");
            // The ID is everything after the prefix, e.g. almezo:shop:42 gives ShopID 42.
            intent.putExtra("ShopID", text.substring("almezo:shop:".length()));
            return intent;
        }
        if (text.startsWith("almezo:pay:")) {
            Intent intent = new Intent("io.almezo.qr.pay");
            intent.putExtra("ShopID", text.substring("almezo:pay:".length()));
            return intent;
        }
        if (text.startsWith("http://") || text.startsWith("https://")) {
            Intent intent = new Intent("io.almezo.qr.web");
            intent.putExtra("Url", text);
            Uri uri = Uri.parse(text);
            // WebFragment adds its Bee bridge for any non-null code, so only bee pages get one.
            if (uri.getPath() != null && uri.getPath().contains("/bee")) {
                intent.putExtra("BeeCode", uri.getQueryParameter("code"));
            }
            return intent;
        }
        // The whole string must be 8 to 14 digits, e.g. a 13-digit product code, which is sent as
        // a one-item UPCs list.
        if (text.matches("\\d{8,14}")) {
            ArrayList<String> upcs = new ArrayList<>();
            upcs.add(text);
            Intent intent = new Intent("io.almezo.qr.multi.edit");
            intent.putStringArrayListExtra("UPCs", upcs);
            return intent;
        }
        return null;
    }
}
