/*
 * Collects the distinct bar codes decoded by the inherited CaptureFragment camera loop and shows a
 * running count above the list. Each decoded code reaches onScanned, which adds it only if it is
 * new and redraws the text. The done button hands a copy of the list to whatever handles the
 * "io.almezo.qr.multi.edit" action, under "UPCs".
 */
package io.almezo.qr;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import io.almezo.qianmowholesaleandroid.R;

/**
 * 扫码上架: keeps decoding the camera's frames as CaptureFragment does and collects each bar code
 * once; 完成 opens the scanned goods.
 */
public class MultiCaptureFragment extends CaptureFragment implements View.OnClickListener {
    /**
     * Codes in scan order, each at most once. It is both what the screen shows and what the done
     * button sends.
     */
    private ArrayList<String> mCodes = new ArrayList<>();
    private TextView mCodesTv;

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
        // mPreview is a field of CaptureFragment. This layout supplies the image view it refers
        // to.
        mPreview = (ImageView) view.findViewById(R.id.capture_preview);
        mCodesTv = (TextView) view.findViewById(R.id.multi_capture_codes);
        view.findViewById(R.id.multi_capture_done).setOnClickListener(this);
        // Drawn at creation, so the count reads 0 before any scan. A recreated view also shows the
        // codes still held in mCodes.
        showCodes();
        return view;
    }

    @Override
    protected boolean onScanned(String code) {
        // Frames repeat the same code many times, so the list is checked first: scanning A, A, B
        // leaves [A, B] and a count of 2.
        if (!mCodes.contains(code)) {
            mCodes.add(code);
            showCodes();
        }
        // Returns true for every code, repeats included.
        return true;
    }

    private void showCodes() {
        // For codes [A, B] the text is "已扫描 2 件" followed by A and B, each on its own line.
        mCodesTv.setText("已扫描 " + mCodes.size() + " 件\n" + TextUtils.join("\n", mCodes));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.multi_capture_done) {
            // With nothing scanned, a toast is shown and no intent is sent.
            if (mCodes.isEmpty()) {
                Toast.makeText(getActivity(), "请先扫描商品条码", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent("io.almezo.qr.multi.edit");
            // A new list is passed, so scans made after this point do not change the extra.
            intent.putStringArrayListExtra("UPCs", new ArrayList<>(mCodes));
            startIntent(intent);
        }
    }
}
