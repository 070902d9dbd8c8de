package io.almezo.manage.async;

import io.almezo.models.Asset;

/**
 * The common upload, with the file path given to the constructor, so execute() needs no
 * parameters.
 */
public class UploadAssetTask extends io.almezo.common.async.UploadAssetTask {

    private String mPath;

    public UploadAssetTask(String url, String path) {
        super(url);
        mPath = path;
    }

    @Override
    protected Asset doInBackground(String... params) {
        return super.doInBackground(mPath);
    }
}
