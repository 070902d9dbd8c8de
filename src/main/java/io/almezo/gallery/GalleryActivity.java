/*
 * Lists the image files at the top level of the public pictures folder, newest first, in a grid
 * whose check boxes mirror mChecked, the list of chosen absolute paths. onCreate reads the limit,
 * builds the adapter and the done button, then loads pictures at once if read access is already
 * granted, or asks for it and lets onRequestPermissionsResult load them or close the screen. Each
 * grid tap toggles one path in mChecked and refreshes both the grid and the done button's count.
 * The done button returns a copy of mChecked in pick order.
 */
package io.almezo.gallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import io.almezo.qianmowholesaleandroid.R;

/**
 * Picks up to "Limit" pictures from the device's pictures folder and returns their paths as
 * "Images"; back, or refusing the permission to read pictures, returns nothing.
 */
public class GalleryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final int RC_PICTURES = 1;
    /**
     * Chosen once when the class loads: Android 13 (TIRAMISU) and later ask for READ_MEDIA_IMAGES,
     * earlier versions for READ_EXTERNAL_STORAGE.
     */
    private static final String PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Most pictures that may be chosen at once. Any value of 0 or less refuses every pick, because
     * the size check in onItemClick is already met with nothing chosen.
     */
    private int mLimit;
    private ArrayList<File> mPictures = new ArrayList<>();
    /**
     * Chosen pictures as absolute paths, in the order they were tapped. The adapter and the done
     * button read this list, and it fixes the order of the returned list.
     */
    private ArrayList<String> mChecked = new ArrayList<>();
    private BaseAdapter mAdapter;
    private TextView mDoneBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setTitle("选择图片");
        // Without a "Limit" extra, one picture may be chosen.
        mLimit = getIntent().getIntExtra("Limit", 1);

        GridView grid = (GridView) findViewById(R.id.gallery_grid);
        mDoneBtn = (TextView) findViewById(R.id.gallery_done);
        mDoneBtn.setOnClickListener(this);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mPictures.size();
            }

            @Override
            public Object getItem(int position) {
                return mPictures.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when the grid offers one, so only new cells are
                // inflated.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_gallery_picture, parent, false);
                File picture = mPictures.get(position);
                Glide.with(GalleryActivity.this).load(picture).into((ImageView) view.findViewById(R.id.gallery_item_image));
                ((CheckBox) view.findViewById(R.id.gallery_item_check)).setChecked(mChecked.contains(picture.getAbsolutePath()));
                return view;
            }
        };
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        // Runs after mDoneBtn is assigned and shows "完成(0/limit)" before anything is chosen.
        showCount();
        if (ContextCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            showPictures();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION}, RC_PICTURES);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_PICTURES) {
            return;
        }
        // An empty result array, which comes back when the request is interrupted, counts as a
        // refusal. The screen then finishes without setting a result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showPictures();
        } else {
            Toast.makeText(this, "请允许读取图片后再选择", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Only runs once mAdapter exists, which is why onCreate builds the adapter before it checks
     * the permission.
     */
    private void showPictures() {
        loadPictures();
        // The empty hint also shows when the folder is missing or unreadable, since mPictures then
        // stays empty.
        findViewById(R.id.gallery_empty).setVisibility(mPictures.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /** The pictures of the pictures folder, newest first. */
    private void loadPictures() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // listFiles gives null when the folder does not exist or cannot be read. In that case
        // nothing is added.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // The name is lowercased so "IMG_1.JPG" matches ".jpg". The isFile test skips folders,
            // so pictures in subfolders are not listed.
            String name = f.getName().toLowerCase();
            if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || name.endsWith(".gif"))) {
                mPictures.add(f);
            }
        }
        Collections.sort(mPictures, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b is compared before a, which sorts by descending modification time: a file
                // changed at 2000 ms comes before one changed at 1000 ms.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    private void showCount() {
        mDoneBtn.setText("完成(" + mChecked.size() + "/" + mLimit + ")");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = mPictures.get(position).getAbsolutePath();
        // A picture that is already chosen is always unchosen, even when the limit is reached.
        if (mChecked.contains(path)) {
            mChecked.remove(path);
        } else if (mChecked.size() >= mLimit) {
            Toast.makeText(this, "最多选择" + mLimit + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            mChecked.add(path);
        }
        mAdapter.notifyDataSetChanged();
        showCount();
    }

    @Override
    public void onClick(View v) {
        // With nothing chosen the screen stays open, so a returned "Images" list always holds at
        // least one path.
        if (mChecked.isEmpty()) {
            Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        // A copy is returned, so later changes to mChecked cannot reach the caller's list.
        data.putStringArrayListExtra("Images", new ArrayList<>(mChecked));
        setResult(RESULT_OK, data);
        finish();
    }
}
