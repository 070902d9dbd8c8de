/*
 * Robolectric tests that drive code scanning, QR display, photo enlarging, gallery picking and
 * post publishing through the signed-in app and the test server that AppTestBase provides.
 * Pictures are drawn with ZXing into PNG files. cameraSees points the FrameSource system property
 * at such a file, so the capture screens decode it as the camera frame. Each test asserts on the
 * top fragment, on dialogs and activity results, or on the server's store.
 */
package io.almezo.qr;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import io.almezo.AppTestBase;
import io.almezo.gallery.GalleryActivity;
import io.almezo.order.OrderFacePayFragment;
import io.almezo.order.OrderFragment;
import io.almezo.publish.PublishActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.qr.camera.FrameSource;
import io.almezo.shelf.ShelfMultiScanResultFragment;
import io.almezo.shop.ShopDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives bitmaps real pixels, which shownCode needs when it decodes the image on
 * screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrAndMediaTest extends AppTestBase {

    @After
    public void noFrame() {
        // Runs after every test, so a frame set by one test does not carry into the next.
        System.clearProperty(FrameSource.PROPERTY);
    }

    private String shopId() {
        // Each call is a request to the server for the signed-in user, read down to the shop's id.
        return api("GET", "/user", null).getAsJsonObject().getAsJsonObject("shop").get("id").getAsString();
    }

    /** A picture file (PNG): the QR code of the text, or a plain grey square for null. */
    private static File picture(File dir, String text) throws Exception {
        return picture(dir, text, BarcodeFormat.QR_CODE);
    }

    /** A picture file (PNG) of the text as a code of the format, or a plain grey square for null. */
    private static File picture(File dir, String text, BarcodeFormat format) throws Exception {
        // For null the loop below paints every pixel grey, so an empty 64x64 matrix only fixes the
        // size; otherwise the code is asked for at 300x300.
        BitMatrix m = text == null ? new BitMatrix(64) : new MultiFormatWriter().encode(text, format, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // A set module becomes black (0) and an unset one white; null text gives grey
                // everywhere.
                img.setRGB(x, y, text == null ? 0x888888 : m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        // The directory may not exist yet, and createTempFile would fail without it; the temp name
        // keeps repeated pictures in one directory apart.
        dir.mkdirs();
        File f = File.createTempFile("pic", ".png", dir);
        ImageIO.write(img, "png", f);
        return f;
    }

    private static File picturesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private static void cameraSees(String text, BarcodeFormat format) throws Exception {
        // The frame goes to the JVM temp directory, which keeps it out of the Pictures directory
        // that the gallery tests fill.
        System.setProperty(FrameSource.PROPERTY, picture(new File(System.getProperty("java.io.tmpdir")), text, format).getPath());
    }

    @Test
    public void scanningAShopOrPayCodeOpensTheShopOrPaysIt() throws Exception {
        startSignedIn();
        // Granted before the scan intent, so the capture screen can start reading frames.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        cameraSees("almezo:shop:" + shopId(), BarcodeFormat.QR_CODE);
        send(new Intent("io.almezo.manage.scan"));
        ShopDetailFragment shop = waitForTop(ShopDetailFragment.class);
        assertEquals(shopId(), shop.getArguments().getString(ShopDetailFragment.ARG_SHOP_ID));

        // A second scan with the pay prefix opens the face-pay order screen, whose shop id sits
        // under OrderFragment's key.
        cameraSees("almezo:pay:" + shopId(), BarcodeFormat.QR_CODE);
        send(new Intent("io.almezo.manage.scan"));
        OrderFacePayFragment pay = waitForTop(OrderFacePayFragment.class);
        assertEquals(shopId(), pay.getArguments().getString(OrderFragment.ARG_SHOP_ID));
    }

    @Test
    public void scanningGoodsCollectsEachBarcodeAndListsThem() throws Exception {
        startSignedIn();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        cameraSees("6901234567892", BarcodeFormat.EAN_13);
        send(new Intent("io.almezo.shelf.multi.scan"));
        // The first frame is decoded as soon as the screen opens: the text is a count line
        // followed by one line per code.
        MultiCaptureFragment capture = waitForTop(MultiCaptureFragment.class);
        TextView codes = (TextView) capture.getView().findViewById(R.id.multi_capture_codes);
        assertEquals("已扫描 1 件\n6901234567892", codes.getText().toString());
        // Swapping the file and then advancing the main looper by one scan interval makes the next
        // scan read the new frame, which is appended after the first.
        cameraSees("6920000000005", BarcodeFormat.EAN_13);
        shadowOf(Looper.getMainLooper()).idleFor(CaptureFragment.SCAN_INTERVAL, TimeUnit.MILLISECONDS);
        assertEquals("已扫描 2 件\n6901234567892\n6920000000005", codes.getText().toString());

        // Done hands the codes to the result screen. Its rows fill from the server asynchronously:
        // the first code is known there, while the second shows the unrecognised prefix with the
        // code itself.
        capture.getView().findViewById(R.id.multi_capture_done).performClick();
        final ViewGroup rows = (ViewGroup) waitForTop(ShelfMultiScanResultFragment.class).getView().findViewById(R.id.scan_rows);
        waitUntil(() -> rows.getChildCount() == 2 && "矿泉水550ml".equals(name(rows, 0)));
        assertEquals("未识别6920000000005", name(rows, 1));
    }

    private static String name(ViewGroup rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.scan_name)).getText().toString();
    }

    @Test
    public void shopAndPayQrCodesHoldTheShop() {
        startSignedIn();
        String id = shopId();
        Intent shopQr = new Intent("io.almezo.manage.shopQr").putExtra("ShopID", id);
        send(shopQr);
        final ShopQrCodeFragment shopFrag = waitForTop(ShopQrCodeFragment.class);
        // Waits until the shop's name has come back from the server before the code image is read.
        waitUntil(() -> "测试商行".equals(((TextView) shopFrag.getView().findViewById(R.id.qr_shop_name)).getText().toString()));
        // The image's decoded contents must be the shop URI with this shop's id.
        assertEquals("almezo:shop:" + id, shownCode(shopFrag));

        send(new Intent("io.almezo.manage.qr.pay").putExtra("ShopID", id));
        // shownCode takes the pay screen too, because ShopGatheringQrCodeFragment is a
        // ShopQrCodeFragment.
        assertEquals("almezo:pay:" + id, shownCode(waitForTop(ShopGatheringQrCodeFragment.class)));
    }

    private static String shownCode(ShopQrCodeFragment f) {
        ImageView image = (ImageView) f.getView().findViewById(R.id.qr_code_image);
        // Decodes the shown bitmap with the capture screen's own decoder.
        return CaptureFragment.decode(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /** A 2x2 grey BMP whose bytes are all ASCII, so that api() can send it as its text body. */
    private static String bmp() {
        // One char per byte of the file; entries left unset stay zero.
        char[] b = new char[70];
        "BM".getChars(0, 2, b, 0);
        b[2] = 70; b[10] = 54; b[14] = 40; b[18] = 2; b[22] = 2; b[26] = 1; b[28] = 24; b[34] = 16;
        for (int i = 54; i < 70; i++) {
            b[i] = (i - 54) % 8 < 6 ? (char) 0x60 : 0;
        }
        return new String(b);
    }

    @Test
    public void enlargingTheLogoShowsItFullScreen() {
        startSignedIn();
        // Uploads the bitmap as a picture and keeps the server's remote URL for the enlarge
        // action.
        String url = api("POST", "/upload?fileType=Picture", bmp()).getAsJsonObject().get("remoteUrl").getAsString();
        activity.onFragmentInteraction("ShowPhotoBig", new Intent().putExtra("RemoteUrl", url));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content holds a ViewPager with one page for the single URL.
        ViewPager pager = (ViewPager) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getAdapter().getCount());
        final ImageView image = (ImageView) pager.getChildAt(0);
        // The picture loads asynchronously, so the test waits for a drawable before tapping.
        waitUntil(() -> image.getDrawable() != null);
        // A tap on the picture closes the dialog.
        image.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theGalleryReturnsTheTickedPictures() throws Exception {
        startSignedIn();
        // Two grey pictures go into Pictures; only the first is kept, because it is the one to
        // tick.
        File first = picture(picturesDir(), null);
        picture(picturesDir(), null);
        // Requests the gallery for a result with a limit of one; the started intent is captured
        // and replayed into real GalleryActivity instances below.
        activity.onFragmentIntent(top(), new Intent("io.almezo.manage.gallery").putExtra("Limit", 1), 12306);
        Intent galleryIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        GalleryActivity refused = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        // Without the read-images permission the gallery asks for it. A denial shows a toast,
        // cancels and finishes.
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请允许读取图片后再选择", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertTrue(refused.isFinishing());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A fresh instance with the same intent now has the permission and lists the pictures.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        // The grid's order is not assumed; the first picture's position is looked up.
        int index = grid.getAdapter().getItem(0).equals(first) ? 0 : 1;
        grid.performItemClick(null, index, index);
        grid.performItemClick(null, 1 - index, 1 - index);  // over the limit: not ticked
        gallery.findViewById(R.id.gallery_done).performClick();
        // The result carries exactly the first picture's absolute path under Images.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList<String> images = shadowOf(gallery).getResultIntent().getStringArrayListExtra("Images");
        assertEquals(1, images.size());
        assertEquals(first.getAbsolutePath(), images.get(0));
    }

    @Test
    public void publishingAPostStoresItWithItsPicture() throws Exception {
        startSignedIn();
        final String id = shopId();
        // The publish intent starts PublishActivity for a result, which is built here from the
        // captured intent.
        send(new Intent("io.almezo.manage.publishPost"));
        final PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        publish.findViewById(R.id.publish_add_image).performClick();
        Intent galleryIntent = shadowOf(publish).getNextStartedActivityForResult().intent;
        // Adding an image asks the gallery for at most nine pictures.
        assertEquals(9, galleryIntent.getIntExtra("Limit", 0));
        ArrayList<String> images = new ArrayList<>();
        images.add(picture(picturesDir(), null).getAbsolutePath());
        // The gallery's answer is fed straight back, and one thumbnail should appear.
        shadowOf(publish).receiveResult(galleryIntent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("Images", images));
        final ViewGroup thumbs = (ViewGroup) publish.findViewById(R.id.publish_images);
        waitUntil(() -> thumbs.getChildCount() == 1);
        ((EditText) publish.findViewById(R.id.publish_content)).setText("新到一批苹果");
        publish.findViewById(R.id.publish_submit).performClick();
        // Submitting finishes the activity once the post is stored.
        waitUntil(publish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        // Reads the server store directly: one post for this shop, with the typed content and one
        // asset.
        List<JsonObject> posts = sServer.store.all("posts", p -> id.equals(p.get("_shop").getAsString()));
        assertEquals(1, posts.size());
        assertEquals("新到一批苹果", posts.get(0).get("content").getAsString());
        assertEquals(1, posts.get(0).getAsJsonObject("assets").getAsJsonArray("items").size());
    }
}
