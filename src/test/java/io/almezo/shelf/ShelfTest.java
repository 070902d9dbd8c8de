/*
 * Robolectric tests of the shelf and product-publishing screens against the test server from
 * AppTestBase. Small helpers act on the view of the top fragment and call idle after clicks, so
 * work posted to the main looper runs. Several helpers stop and restart the shared Volley
 * RequestQueue to hold responses back. This lets a test tap pickers before their lists arrive, or
 * leave a form while its request is pending and then wait for the answer to land. Outcomes are
 * checked through the server API or the server's store.
 */
package io.almezo.shelf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import io.almezo.AppTestBase;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.data.DataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Publishing from the three product forms, the shelves, the publish chooser, the product/service
 * form with SKU search and category choice, and putting scanned barcodes on sale.
 */
public class ShelfTest extends AppTestBase {

    private String shopId() {
        // Reads the shop id from the local DataStore for the signed-in user, so no request is
        // made.
        return DataStore.from(activity).GetUser(AppState.Username).shop.apiId;
    }

    private View view(int id) {
        View v = top().getView().findViewById(id);
        // A missing view fails here, at the lookup, rather than with a null pointer later.
        assertNotNull(v);
        return v;
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the main-looper work the click posted, so callers see its effect.
        idle();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Waits until the loaded product fills the form, with the labels it matches against the server's lists. */
    private void loaded(final String name) {
        waitUntil(() -> text(R.id.name_text).equals(name) && text(R.id.types_tv).equals("蔬菜")
                && text(R.id.pay_time_tv).equals("6小时"));
    }

    /** Waits until the screen has left (a form pops itself once the server answered). */
    private void gone(final Class<?> cls) {
        // top() changes once the form has popped itself.
        waitUntil(() -> !cls.isInstance(top()));
    }

    /**
     * Opens the picker dialog of the label and confirms its first entry. A picker of a list from
     * the server only opens once that list has arrived.
     */
    private void pick(final int id) {
        final Dialog before = ShadowDialog.getLatestDialog();
        // Clicks again on every poll until a dialog other than the one latest before appears; the
        // loop stops at the first click that opens one.
        waitUntil(() -> {
            click(id);
            return ShadowDialog.getLatestDialog() != before;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        // The picker must have entries; confirm then takes the entry currently shown, which is the
        // first.
        assertTrue(((NumberPicker) d.findViewById(R.id.time1)).getDisplayedValues().length > 0);
        d.findViewById(R.id.confirm).performClick();
        idle();
    }

    private void date(int id, int y, int m, int d) {
        click(id);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so date(id, 2030, 9, 5) sets 5 September.
        dialog.updateDate(y, m - 1, d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens the form with the network held back: taps on the pickers of the server's lists do
     * nothing until the lists arrive.
     */
    private void openOffline(Intent intent, Class<? extends Fragment> cls) {
        // With the queue stopped no response arrives. The two picker taps happen while their lists
        // are missing and must be harmless. Restarting lets the lists load.
        RequestQueue queue = AlmezoVolleyClient.with(activity).getRequestQueue();
        queue.stop();
        send(intent);
        waitForTop(cls);
        click(R.id.pay_time_tv);
        click(R.id.types_tv);
        queue.start();
    }

    /** Covers the form with another screen and goes back to it, so its view is made anew. */
    private void awayAndBack(Class<? extends Fragment> cls) {
        // send's result is asserted, so the web intent must have been handled before the form is
        // covered.
        assertTrue(send(new Intent("io.almezo.shelf.web").putExtra("href", "http://www.marketplace.example/protocol.html")));
        waitForTop(io.almezo.map.WebFragment.class);
        activity.onBackPressed();
        waitForTop(cls);
    }

    /**
     * Does the action, leaves the form before the server answers, and waits for the answer whose
     * address holds the part.
     */
    private void leaveBeforeAnswer(String part, Runnable action) {
        // The listener flags any finished request whose URL holds the part; |= keeps the flag set
        // once true.
        RequestQueue queue = AlmezoVolleyClient.with(activity).getRequestQueue();
        final boolean[] answered = {false};
        queue.addRequestFinishedListener(r -> answered[0] |= r.getUrl().contains(part));
        // The stopped queue holds the action's request until the form has been left, so its answer
        // reaches a form that is gone.
        queue.stop();
        action.run();
        activity.onBackPressed();
        queue.start();
        waitUntil(() -> answered[0]);
    }

    /** Hands the form a picture, leaves it before the upload is done, and waits for the upload. */
    private void pictureAndLeave() throws Exception {
        // Counting the stored files first lets the wait tell that a new upload has landed.
        int uploads = sServer.store.files.size();
        // 12301 is the first picture slot's request code, the same one fillCommon uses.
        top().onActivityResult(12301, Activity.RESULT_OK, gallery(12301));
        activity.onBackPressed();
        // The upload runs on AsyncTask's pool. The wait ends when the server has the file and the
        // pool is idle, and idle then runs what the task posted back.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> sServer.store.files.size() > uploads && pool.getActiveCount() == 0);
        idle();
    }

    /** Opens the form on a product the server does not have; the failed load is told. */
    private void failsToLoad(Intent intent) {
        // The server has no product "0", so the load fails and the form shows its network-error
        // toast.
        send(intent.putExtra("ProductID", "0"));
        waitUntil(() -> "网络异常，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What the gallery hands back: one new picture. */
    private Intent gallery(int requestCode) throws Exception {
        // An 8x8 PNG in the cache directory, named by request code, handed back under Images as
        // the gallery does.
        File file = new File(activity.getCacheDir(), "pic" + requestCode + ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return new Intent().putStringArrayListExtra("Images", new ArrayList<>(Arrays.asList(file.getPath())));
    }

    /** Hands the form a picture as the gallery would, and waits for its upload. */
    private void picture(int requestCode, final int overlayId) throws Exception {
        top().onActivityResult(requestCode, Activity.RESULT_OK, gallery(requestCode));
        // The slot's uploading overlay hides when the upload ends, whether it succeeded or was
        // refused.
        waitUntil(() -> view(overlayId).getVisibility() != View.VISIBLE);
    }

    /** A row of a list on screen, laid out. */
    private View row(int listId, int position) {
        ViewGroup list = (ViewGroup) view(listId);
        // RecyclerView creates holders only on layout, so a fixed 480x1600 measure and layout come
        // first; without them findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
    }

    private JsonArray products(String query) {
        // Lists the shop's products for the query; the tests use type=1 for sale, ladder, service
        // and scanned products, and type=3 for group buys.
        return api("GET", "/shop/" + shopId() + "/provider/products?" + query, null).getAsJsonObject().getAsJsonArray("items");
    }

    /** Everything but the name and the prices of the fixed-price and group forms. */
    private void fillCommon(boolean prices) throws Exception {
        // An upload the server refuses (a lapsed session) leaves the slot free to pick again.
        String token = AppState.Token;
        AppState.Token = null;
        // The refused upload and the retry both go to slot 12301. The token is restored in between
        // so the retry succeeds.
        picture(12301, R.id.pic_uploading_1);
        AppState.Token = token;
        picture(12301, R.id.pic_uploading_1);
        if (prices) {
            type(R.id.price_text, "8.5");
            type(R.id.origin_price_text, "10");
        }
        type(R.id.num_et, "100");
        type(R.id.units_et, "斤");
        type(R.id.description_text, "新鲜");
        pick(R.id.types_tv);
        pick(R.id.product_address_tv);
        pick(R.id.pay_time_tv);
        pick(R.id.end_time_tv);
        // The start date is 5 September 2030; checkAndPublish places end dates before and after
        // it.
        date(R.id.start_time_tv, 2030, 9, 5);
        assertWide(view(R.id.name_text), view(R.id.num_et), view(R.id.units_et), view(R.id.types_tv), view(R.id.product_address_tv),
                view(R.id.pay_time_tv), view(R.id.end_time_tv), view(R.id.start_time_tv), view(R.id.end_date_tv));
        if (prices) {
            assertWide(view(R.id.price_text), view(R.id.origin_price_text));
        }
    }

    /** The fixed-price or group form: an empty name, an end date before the start, then a valid unpadded range. */
    private void checkAndPublish(String name) {
        // The end date is valid first, so the empty name is the only fault the first publish
        // meets.
        date(R.id.end_date_tv, 2030, 10, 1);
        type(R.id.name_text, "");
        click(R.id.publish);
        assertNotNull(((EditText) view(R.id.name_text)).getError());
        type(R.id.name_text, name);
        // 1 September falls before the 5 September start, so publishing is refused with a toast.
        date(R.id.end_date_tv, 2030, 9, 1);
        click(R.id.publish);
        assertEquals("结束提货日期要大于开始提货日期！", ShadowToast.getTextOfLatestToast());
        date(R.id.end_date_tv, 2030, 10, 1);
        click(R.id.publish);
    }

    @Test
    public void publishesAndRepublishesAFixedPriceProduct() throws Exception {
        startSignedIn();
        openOffline(new Intent("io.almezo.manage.add.saleProduct"), AddProductFragment.class);
        // The form was opened offline, and rebuilding its view afterwards must keep what has since
        // loaded.
        awayAndBack(AddProductFragment.class);
        fillCommon(true);
        checkAndPublish("白菜");
        gone(AddProductFragment.class);
        JsonObject p = products("type=1").get(0).getAsJsonObject();
        assertEquals("白菜", p.get("name").getAsString());
        // The stored end date is unpadded (month 10, day 1), followed by a space and a time.
        assertTrue(p.get("endTime").getAsString().startsWith("2030-10-1 "));
        assertTrue(p.getAsJsonObject("asset").get("remoteUrl").getAsString().startsWith("http"));

        final Intent republish = new Intent("io.almezo.manage.add.saleProduct").putExtra("ProductID", p.get("id").getAsString());
        // The first open leaves before the product's load answers; the second open waits for it
        // for real.
        leaveBeforeAnswer("/product/" + p.get("id").getAsString() + "?", () -> send(republish));
        send(republish);
        waitForTop(AddProductFragment.class);
        loaded("白菜");
        leaveBeforeAnswer("/products", () -> click(R.id.publish));
        // Publishing a loaded product adds a second product rather than changing the first.
        assertEquals(2, products("type=1").size());
        failsToLoad(new Intent("io.almezo.manage.add.saleProduct"));
        // Runs on the form whose load just failed.
        pictureAndLeave();
    }

    @Test
    public void publishesAndRepublishesALadderPriceProduct() throws Exception {
        startSignedIn();
        openOffline(new Intent("io.almezo.manage.add.stepProduct"), AddEditStepProductFragment.class);
        awayAndBack(AddEditStepProductFragment.class);
        fillCommon(false);
        date(R.id.end_date_tv, 2030, 10, 1);
        type(R.id.name_text, "土豆");
        type(R.id.price_one_et, "5");
        type(R.id.price_two_et, "6");
        type(R.id.num_two_et, "50");
        // A second-tier price of 6, above the first tier's 5, is flagged on its field; 4.5 then
        // passes.
        click(R.id.publish);
        assertNotNull(((EditText) view(R.id.price_two_et)).getError());
        type(R.id.price_two_et, "4.5");
        click(R.id.publish);
        gone(AddEditStepProductFragment.class);
        JsonObject p = products("type=1").get(0).getAsJsonObject();
        assertEquals("LadderPrice", p.get("productType").getAsString());
        JsonArray tiers = api("GET", "/product/" + p.get("id").getAsString() + "/prices", null).getAsJsonObject().getAsJsonArray("items");
        assertEquals(2, tiers.size());
        // The second tier keeps its quantity of 50.
        assertEquals(50, tiers.get(1).getAsJsonObject().get("num").getAsInt());

        final Intent republish = new Intent("io.almezo.manage.add.stepProduct").putExtra("ProductID", p.get("id").getAsString());
        leaveBeforeAnswer("/prices", () -> send(republish));
        send(republish);
        waitForTop(AddEditStepProductFragment.class);
        // The tier prices come from a separate request, so the test waits for them apart from the
        // main fields.
        waitUntil(() -> text(R.id.price_two_et).length() > 0);
        loaded("土豆");
        leaveBeforeAnswer("/products", () -> click(R.id.publish));
        assertEquals(2, products("type=1").size());
        failsToLoad(new Intent("io.almezo.manage.add.stepProduct"));
        pictureAndLeave();
    }

    @Test
    public void publishesAndRepublishesAGroupBuyProduct() throws Exception {
        startSignedIn();
        openOffline(new Intent("io.almezo.manage.addedit.groupProduct"), AddEditGroupProductFragment.class);
        // Opened offline, so pick keeps tapping until the category list arrives.
        pick(R.id.types_tv);
        click(R.id.group_link_tv);
        waitForTop(io.almezo.map.WebFragment.class);
        activity.onBackPressed();
        waitForTop(AddEditGroupProductFragment.class);
        fillCommon(true);
        checkAndPublish("苹果");
        // Publishing a group buy shows a dialog, and its OK must be tapped before the form leaves.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        gone(AddEditGroupProductFragment.class);
        assertEquals(1, products("type=3").size());
        String id = products("type=3").get(0).getAsJsonObject().get("id").getAsString();

        final Intent republish = new Intent("io.almezo.manage.addedit.groupProduct").putExtra("ProductID", id);
        leaveBeforeAnswer("/product/" + id + "?", () -> send(republish));
        send(republish);
        waitForTop(AddEditGroupProductFragment.class);
        loaded("苹果");
        leaveBeforeAnswer("/products", () -> click(R.id.publish));
        assertEquals(2, products("type=3").size());

        // A product stored without a category: choosing one after loading it works.
        JsonObject bare = new JsonObject();
        bare.addProperty("name", "梨");
        bare.addProperty("deliveryTime", "2030-9-5");
        // Posted straight to the server with only a name and delivery time, so the form loads a
        // product with no category.
        String bareId = api("POST", "/shop/" + shopId() + "/products", bare.toString()).getAsJsonObject().get("id").getAsString();
        send(new Intent("io.almezo.manage.addedit.groupProduct").putExtra("ProductID", bareId));
        waitForTop(AddEditGroupProductFragment.class);
        waitUntil(() -> text(R.id.name_text).equals("梨"));
        pick(R.id.types_tv);
        assertEquals("蔬菜", text(R.id.types_tv));
        failsToLoad(new Intent("io.almezo.manage.addedit.groupProduct"));
        pictureAndLeave();
    }

    @Test
    public void listsAddsRenamesAndRaisesShelves() {
        startSignedIn();
        api("POST", "/shop/" + shopId() + "/shelfs", "{\"name\":\"蔬菜架\"}");
        // The EditShelf action opens the shelf list, which should hold the one shelf seeded above.
        activity.onFragmentInteraction("EditShelf", new Intent());
        idle();
        waitForTop(ShelfListFragment.class);
        final ListView list = (ListView) view(R.id.shelf_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);

        click(R.id.new_shelf_btn);
        waitForTop(NewShelfFragment.class);
        // An empty name shows a toast and keeps the new-shelf screen open.
        click(R.id.save_btn);
        assertEquals("请输入货架名称", ShadowToast.getTextOfLatestToast());
        type(R.id.shelf_name_et, "水果架");
        click(R.id.save_btn);
        waitForTop(ShelfListFragment.class);
        final ListView shelves = (ListView) view(R.id.shelf_list);
        waitUntil(() -> shelves.getAdapter().getCount() == 2);

        // Tapping the new shelf, second in the list, opens a dialog with rename and to-top
        // buttons.
        shelves.performItemClick(null, 1, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.shelf_name_et)).setText("时令水果");
        d.findViewById(R.id.rename_btn).performClick();
        waitUntil(() -> "时令水果".equals(((io.almezo.models.Shelf) shelves.getAdapter().getItem(1)).name));

        shelves.performItemClick(null, 1, 0);
        // To-top moves the shelf first both on screen and in the server's list.
        ShadowDialog.getLatestDialog().findViewById(R.id.top_btn).performClick();
        waitUntil(() -> "时令水果".equals(((io.almezo.models.Shelf) shelves.getAdapter().getItem(0)).name));
        JsonArray stored = api("GET", "/shop/" + shopId() + "/shelfs?limit=999", null).getAsJsonObject().getAsJsonArray("items");
        assertEquals("时令水果", stored.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void choosesWhatToPublish() {
        startSignedIn();
        send(new Intent("io.almezo.shelf.choose.publish"));
        // The chooser's service option opens the product form flagged as a service.
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_service).performClick();
        idle();
        assertTrue(waitForTop(AddEditProductFragment.class).getArguments().getBoolean("IsService"));

        send(new Intent("io.almezo.shelf.choose.publish"));
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_sale).performClick();
        idle();
        waitForTop(AddProductFragment.class);

        send(new Intent("io.almezo.shelf.choose.publish"));
        // The post option starts PublishActivity instead of opening a fragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_post).performClick();
        idle();
        assertEquals("io.almezo.publish.PublishActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void publishesAndEditsAServiceWithSkuSearchAndCategory() throws Exception {
        startSignedIn();
        // One shelf is seeded so the shelf picker below has an entry.
        api("POST", "/shop/" + shopId() + "/shelfs", "{\"name\":\"饮品架\"}");
        send(new Intent("io.almezo.shelf.add.service"));
        waitForTop(AddEditProductFragment.class);
        type(R.id.name_text, "矿泉");
        // Searching by the partial name finds one SKU; picking it fills the full name and its
        // category label.
        click(R.id.sku_search_btn);
        waitForTop(SkuSearchFragment.class);
        waitUntil(() -> ((RecyclerView) view(R.id.sku_list)).getAdapter().getItemCount() == 1);
        row(R.id.sku_list, 0).performClick();
        idle();
        waitForTop(AddEditProductFragment.class);
        waitUntil(() -> text(R.id.name_text).equals("矿泉水550ml"));
        assertEquals("饮料", text(R.id.types_tv));

        click(R.id.types_tv);
        waitForTop(SelectProductCategoryFragment.class);
        // Two top-level categories; choosing the second shows its single child, and choosing that
        // sets the label.
        waitUntil(() -> ((RecyclerView) view(R.id.category_list)).getAdapter().getItemCount() == 2);
        row(R.id.category_list, 1).performClick();
        waitUntil(() -> ((RecyclerView) view(R.id.category_list)).getAdapter().getItemCount() == 1);
        row(R.id.category_list, 0).performClick();
        waitForTop(AddEditProductFragment.class);
        waitUntil(() -> text(R.id.types_tv).equals("洗护"));

        click(R.id.shelf_tv);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick is given a row view built by the adapter.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();
        // 12311 is the request code of this form's first picture slot.
        picture(12311, R.id.pic_uploading_1);
        type(R.id.price_text, "2");
        click(R.id.publish);
        gone(AddEditProductFragment.class);
        JsonObject p = products("type=1").get(0).getAsJsonObject();
        assertTrue(p.get("isService").getAsBoolean());
        assertEquals("p21", p.getAsJsonObject("productCategory").get("id").getAsString());
        assertEquals("饮品架", p.getAsJsonObject("shelf").get("name").getAsString());

        // Opened through the edit intent, saving updates the same product: the price becomes 3 and
        // there is still only one.
        send(new Intent("io.almezo.shelf.edit.product").putExtra("ProductID", p.get("id").getAsString()));
        waitForTop(AddEditProductFragment.class);
        waitUntil(() -> text(R.id.name_text).equals("矿泉水550ml"));
        type(R.id.price_text, "3");
        click(R.id.publish);
        waitUntil(() -> products("type=1").get(0).getAsJsonObject().get("price").getAsDouble() == 3);
        assertEquals(1, products("type=1").size());
    }

    @Test
    public void putsScannedBarcodesOnSale() {
        startSignedIn();
        // One code is known to the server; 123456789 is not.
        send(new Intent("io.almezo.qr.multi.edit")
                .putStringArrayListExtra("UPCs", new ArrayList<>(Arrays.asList("6903456789014", "123456789"))));
        waitForTop(ShelfMultiScanResultFragment.class);
        final ViewGroup rows = (ViewGroup) view(R.id.scan_rows);
        waitUntil(() -> ((TextView) rows.getChildAt(0).findViewById(R.id.scan_name)).getText().toString().equals("苏打饼干"));
        assertEquals("未识别123456789", ((TextView) rows.getChildAt(1).findViewById(R.id.scan_name)).getText().toString());
        ((EditText) rows.getChildAt(0).findViewById(R.id.scan_price)).setText("3.5");
        ((EditText) rows.getChildAt(1).findViewById(R.id.scan_price)).setText("1");
        click(R.id.put_on_sale_btn);
        gone(ShelfMultiScanResultFragment.class);
        JsonArray sale = products("type=1");
        assertEquals(2, sale.size());
        // The server's order is not assumed; the biscuit row is found by name.
        JsonObject biscuit = sale.get(sale.get(0).getAsJsonObject().get("name").getAsString().equals("苏打饼干") ? 0 : 1).getAsJsonObject();
        assertEquals("苏打饼干", biscuit.get("name").getAsString());
        assertEquals(3.5, biscuit.get("price").getAsDouble(), 0);
        // The category the server matched for the known barcode is kept on the product.
        assertEquals("p12", biscuit.getAsJsonObject("productCategory").get("id").getAsString());

        // 我的货架 lists both, though neither has a picture.
        click(R.id.sale_list_btn);
        waitForTop(io.almezo.manage.SalePagerFragment.class);
        waitUntil(() -> ((RecyclerView) view(R.id.sale_list)).getAdapter().getItemCount() == 2);
        String shown = ((TextView) row(R.id.sale_list, 0).findViewById(R.id.product_name)).getText() + ","
                + ((TextView) row(R.id.sale_list, 1).findViewById(R.id.product_name)).getText();
        // The order is not assumed; each name is shown with its unit after a slash.
        assertTrue(shown, shown.contains("苏打饼干/件") && shown.contains("123456789/件"));
    }
}
