/*
 * Lets a user write a text post with pictures and submit it for the shop whose ID arrives in the
 * launching intent. Picking goes through GalleryActivity, each returned path is compressed and
 * uploaded in the background, and each finished upload is appended to mAssets with a thumbnail in
 * the images row. mAssets and the in-flight counter mUploading together cap the picture count, and
 * publishing is held back until every upload has reported back. Publishing sends the text and the
 * uploaded assets through the API client and finishes with RESULT_OK on success.
 */
package io.almezo.publish;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AsyncTaskListener;
import io.almezo.common.ImgUtil;
import io.almezo.common.async.UploadAssetTask;
import io.almezo.gallery.GalleryActivity;
import io.almezo.models.Asset;
import io.almezo.models.AssetList;
import io.almezo.models.Post;
import io.almezo.qianmowholesaleandroid.R;

/**
 * 发布动态: a text and up to 9 pictures, posted to the shop.
 */
public class PublishActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int MAX_PICTURES = 9;
    private static final int RC_GALLERY = 9101;

    private String mShopID;
    private String mBaseUrl;
    private EditText mContentEt;
    private LinearLayout mImagesLayout;
    private View mSubmitBtn;
    /** Uploaded pictures, in the order they were picked. */
    private AssetList mAssets = new AssetList();
    /**
     * Counts uploads that have started but not yet reported back; it is raised before each task
     * starts and lowered in that task's listener, on success or failure.
     */
    private int mUploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        setTitle("发布动态");
        mShopID = getIntent().getStringExtra("ShopID");
        mBaseUrl = getIntent().getStringExtra("BaseUrl");

        mContentEt = (EditText) findViewById(R.id.publish_content);
        mImagesLayout = (LinearLayout) findViewById(R.id.publish_images);
        mSubmitBtn = findViewById(R.id.publish_submit);
        mSubmitBtn.setOnClickListener(this);
        findViewById(R.id.publish_add_image).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.publish_add_image) {
            // Pending uploads count against the limit too: with 4 uploaded and 2 still uploading,
            // the gallery is told it may return 3 more.
            int left = MAX_PICTURES - mAssets.items.size() - mUploading;
            if (left <= 0) {
                Toast.makeText(this, "最多添加" + MAX_PICTURES + "张图片", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("Limit", left);
            startActivityForResult(intent, RC_GALLERY);
        } else if (v.getId() == R.id.publish_submit) {
            publish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and a missing result intent are ignored.
        if (requestCode != RC_GALLERY || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> paths = data.getStringArrayListExtra("Images");
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            upload(path);
        }
    }

    private void upload(final String path) {
        // The compressed file is what gets uploaded, while the thumbnail below loads the original
        // path.
        String compressPath = new ImgUtil(this).getImgPath(path);
        mUploading++;
        UploadAssetTask task = new UploadAssetTask(mBaseUrl + "upload?fileType=Picture");
        task.setPostExecuteListener(new AsyncTaskListener<Asset>() {
            @Override
            public void onPostExecute(Asset result) {
                mUploading--;
                if (result == null) {
                    Toast.makeText(PublishActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Assets are appended in the order uploads finish, which need not match the order
                // the pictures were picked.
                mAssets.items.add(result);
                ImageView image = new ImageView(PublishActivity.this);
                // Converts 80dp to pixels, e.g. 160px at density 2.0.
                int size = (int) (80 * getResources().getDisplayMetrics().density);
                mImagesLayout.addView(image, new LinearLayout.LayoutParams(size, size));
                Glide.with(PublishActivity.this).load("file:" + path).into(image);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compressPath);
    }

    private void publish() {
        String content = mContentEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            mContentEt.setError("请输入动态内容");
            mContentEt.requestFocus();
            return;
        }
        // Posting now would send only the assets finished so far, so publishing waits until the
        // counter is back to zero.
        if (mUploading > 0) {
            Toast.makeText(this, "图片上传中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        Post post = new Post();
        post.content = content;
        post.assets = mAssets;
        // The button is disabled so repeated taps cannot submit the post twice; only the failure
        // callback enables it again, because success finishes the activity.
        mSubmitBtn.setEnabled(false);
        AlmezoVolleyClient.with(this).createPost(mShopID, post, new AlmezoApiHandler<Post>() {
            @Override
            public void onSuccess(int statusCode, Post response) {
                Toast.makeText(PublishActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mSubmitBtn.setEnabled(true);
                Toast.makeText(PublishActivity.this, "发布失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
