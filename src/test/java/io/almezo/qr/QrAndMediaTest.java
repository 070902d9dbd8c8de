package io.almezo.qr;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import io.almezo.AppTestBase;
import io.almezo.gallery.GalleryActivity;
import io.almezo.publish.PublishActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.qr.camera.FrameSource;
import io.almezo.shop.ShopDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrAndMediaTest extends AppTestBase {

    @After
    public void noFrame() {
        System.clearProperty(FrameSource.PROPERTY);
    }

    private String shopId() {
        return api("GET", "/user", null).getAsJsonObject().getAsJsonObject("shop").get("id").getAsString();
    }

    /** A picture file (PNG): the QR code of the text, or a plain grey square for null. */
    private static File picture(File dir, String text) throws Exception {
        BitMatrix m = text == null ? new BitMatrix(64) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, text == null ? 0x888888 : m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        dir.mkdirs();
        File f = File.createTempFile("pic", ".png", dir);
        ImageIO.write(img, "png", f);
        return f;
    }

    private static File picturesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void scanningAShopCodeOpensTheShop() throws Exception {
        startSignedIn();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty(FrameSource.PROPERTY, picture(new File(System.getProperty("java.io.tmpdir")), "almezo:shop:" + shopId()).getPath());
        send(new Intent("io.almezo.manage.scan"));
        ShopDetailFragment shop = waitForTop(ShopDetailFragment.class);
        assertEquals(shopId(), shop.getArguments().getString(ShopDetailFragment.ARG_SHOP_ID));
    }

    @Test
    public void shopAndPayQrCodesHoldTheShop() {
        startSignedIn();
        String id = shopId();
        Intent shopQr = new Intent("io.almezo.manage.shopQr").putExtra("ShopID", id);
        send(shopQr);
        final ShopQrCodeFragment shopFrag = waitForTop(ShopQrCodeFragment.class);
        waitUntil(() -> "测试商行".equals(((TextView) shopFrag.getView().findViewById(R.id.qr_shop_name)).getText().toString()));
        assertEquals("almezo:shop:" + id, shownCode(shopFrag));

        send(new Intent("io.almezo.manage.qr.pay").putExtra("ShopID", id));
        assertEquals("almezo:pay:" + id, shownCode(waitForTop(ShopGatheringQrCodeFragment.class)));
    }

    private static String shownCode(ShopQrCodeFragment f) {
        ImageView image = (ImageView) f.getView().findViewById(R.id.qr_code_image);
        return CaptureFragment.decode(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void enlargingTheLogoShowsItFullScreen() {
        startSignedIn();
        activity.onFragmentInteraction("ShowPhotoBig", new Intent().putExtra("RemoteUrl", sServer.baseUrl() + "/logo.png"));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewPager pager = (ViewPager) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theGalleryReturnsTheTickedPictures() throws Exception {
        startSignedIn();
        File first = picture(picturesDir(), null);
        picture(picturesDir(), null);
        activity.onFragmentIntent(top(), new Intent("io.almezo.manage.gallery").putExtra("Limit", 1), 12306);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        int index = grid.getAdapter().getItem(0).equals(first) ? 0 : 1;
        grid.performItemClick(null, index, index);
        grid.performItemClick(null, 1 - index, 1 - index);  // over the limit: not ticked
        gallery.findViewById(R.id.gallery_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList<String> images = shadowOf(gallery).getResultIntent().getStringArrayListExtra("Images");
        assertEquals(1, images.size());
        assertEquals(first.getAbsolutePath(), images.get(0));
    }

    @Test
    public void publishingAPostStoresItWithItsPicture() throws Exception {
        startSignedIn();
        final String id = shopId();
        send(new Intent("io.almezo.manage.publishPost"));
        final PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        publish.findViewById(R.id.publish_add_image).performClick();
        Intent galleryIntent = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(9, galleryIntent.getIntExtra("Limit", 0));
        ArrayList<String> images = new ArrayList<>();
        images.add(picture(picturesDir(), null).getAbsolutePath());
        shadowOf(publish).receiveResult(galleryIntent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("Images", images));
        final ViewGroup thumbs = (ViewGroup) publish.findViewById(R.id.publish_images);
        waitUntil(() -> thumbs.getChildCount() == 1);
        ((EditText) publish.findViewById(R.id.publish_content)).setText("新到一批苹果");
        publish.findViewById(R.id.publish_submit).performClick();
        waitUntil(publish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        List<JsonObject> posts = sServer.store.all("posts", p -> id.equals(p.get("_shop").getAsString()));
        assertEquals(1, posts.size());
        assertEquals("新到一批苹果", posts.get(0).get("content").getAsString());
        assertEquals(1, posts.get(0).getAsJsonObject("assets").getAsJsonArray("items").size());
    }
}
