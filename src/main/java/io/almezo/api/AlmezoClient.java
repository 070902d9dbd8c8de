/*
 * Wraps the app's HTTP API as one method per endpoint. Each public method builds a URL, usually
 * with expand and select query strings spliced in, plus either an empty RequestParams or a model
 * object for the body, then hands off to one of the private helpers get, post, delete or postForm.
 * Those helpers send through a shared loopj client, parse the JSON reply with a shared Gson into
 * the class the caller named, and pass it to an AlmezoApiHandler callback. with and withSync hand
 * out one lazily built asynchronous instance and one synchronous instance, each holding the
 * application context. Conversation syncing chains calls: getLatestConversations passes each
 * conversation to DataStore and triggers getMessages, which passes on messages, broadcasts, and
 * lets verifyMessages compare local and server counts, refetching everything when they differ.
 */
package io.almezo.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import io.almezo.common.AppState;
import io.almezo.data.DataStore;
import io.almezo.models.Address;
import io.almezo.models.AddressList;
import io.almezo.models.Asset;
import io.almezo.models.CategoryList;
import io.almezo.models.Conversation;
import io.almezo.models.ConversationList;
import io.almezo.models.Coupon;
import io.almezo.models.FansList;
import io.almezo.models.Geocode;
import io.almezo.models.HotWordList;
import io.almezo.models.Landmark;
import io.almezo.models.LandmarkList;
import io.almezo.models.Link;
import io.almezo.models.LoginModel;
import io.almezo.models.LogisticsList;
import io.almezo.models.Message;
import io.almezo.models.MessageList;
import io.almezo.models.Post;
import io.almezo.models.PostGroupList;
import io.almezo.models.PostList;
import io.almezo.models.Privilege;
import io.almezo.models.Product;
import io.almezo.models.ProductCategoryList;
import io.almezo.models.ProductList;
import io.almezo.models.Read;
import io.almezo.models.RegisterModel;
import io.almezo.models.Review;
import io.almezo.models.ReviewList;
import io.almezo.models.SceneList;
import io.almezo.models.Shelf;
import io.almezo.models.ShelfList;
import io.almezo.models.Shop;
import io.almezo.models.ShopApply;
import io.almezo.models.ShopList;
import io.almezo.models.ShopPreference;
import io.almezo.models.ShopPreferenceList;
import io.almezo.models.ShopReviewed;
import io.almezo.models.ShopSectionList;
import io.almezo.models.User;

import java.util.ArrayList;

/**
 * Every public request method returns nothing and reports through the handler it was given, except
 * message syncing, which reports through DataStore and a broadcast. Token and location are read
 * from AppState at the moment each call runs, not when the instance is created.
 */
public class AlmezoClient {

    public static final String TAG = "AlmezoClient";
    /**
     * Read once when the class loads, and every *_URL constant below is concatenated from it at
     * that same moment, so setting the system property afterwards changes none of them. Methods
     * that take an href build their URL from that instead and never touch this base.
     */
    public static final String BASE_URL = System.getProperty("almezo.server", "https://api.shopping.example");
    private static final String LOGIN_URL = BASE_URL + "/acc/login";
    private static final String REGISTER_URL = BASE_URL + "/acc/reg";
    private static final String FORGET_URL = BASE_URL + "/acc/password";
    private static final String PHONE_CODE_URL = BASE_URL + "/acc/code";
    private static final String GEOCODE_URL = BASE_URL + "/sys/geocodeLatLng";
    private static final String HOT_KEY_URL = BASE_URL + "/sys/hotKey";
    private static final String APPLY_URL = BASE_URL + "/application";
    private static final String SCENE_URL = BASE_URL + "/scene";
    private static final String POST_URL = BASE_URL + "/post";
    private static final String SHOP_URL = BASE_URL + "/shop";
    private static final String USER_URL = BASE_URL + "/user";
    private static final String ADDRESS_URL = BASE_URL + "/address";
    private static final String CATEGORY_URL = BASE_URL + "/category";
    private static final String LANDMARK_URL = BASE_URL + "/landmark";
    private static final String LINK_URL = BASE_URL + "/link";
    private static final String CONVERSATION_URL = BASE_URL + "/conversation";
    private static final String SHELF_URL = BASE_URL + "/shelf";
    private static final String PRODUCT_URL = BASE_URL + "/product";
    private static final String POSTGROUP_URL = BASE_URL + "/postgroup";
    private static final String POST_READ_URL = BASE_URL + "/post/read";
    private static final String POST_LIKE_URL = BASE_URL + "/post/like";
    private static final String POST_LIKE_CANCEL_URL = BASE_URL + "/post/like/cancel";
    private static final String FormContentType = "x-www-form-urlencoded";
    /**
     * Used both as the entity's content type and as the content-type argument of each post and
     * delete call, so request bodies always go out as UTF-8 JSON.
     */
    private static final String JsonContentType = "application/json; charset=utf-8";
    /**
     * When true, the constructor raises the client's log level and every helper logs the request
     * URL and the raw response text. Register and login bodies are still masked in the post and
     * postForm log lines.
     */
    private static final boolean DEBUG = true;
    /**
     * One static Gson shared by both instances and all helpers. Date fields in outgoing bodies and
     * incoming replies both use this pattern. Gson leaves null fields out of the JSON because
     * serializeNulls is not enabled here.
     */
    private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * volatile is what lets the double-checked locking in with and withSync publish a fully built
     * instance. The two fields are independent, so a process can hold one asynchronous and one
     * synchronous client at once.
     */
    static volatile AlmezoClient singleton = null;
    static volatile AlmezoClient syncSingleton = null;
    /**
     * Always the application context, so keeping it in a process-wide singleton does not hold an
     * Activity alive. It is the context used for requests, SharedPreferences, DataStore and
     * broadcasts.
     */
    private Context mContext;
    private AsyncHttpClient client;

    private AlmezoClient(Context context) {
        this(context, false);
    }

    /**
     * isSynchronous picks between two clients. SyncHttpClient runs the request and its callbacks
     * on the calling thread before returning. AsyncHttpClient returns at once and calls back
     * later.
     */
    private AlmezoClient(Context context, boolean isSynchronous) {
        mContext = context.getApplicationContext();
        client = isSynchronous ? new SyncHttpClient() : new AsyncHttpClient();

        if (DEBUG) {
            client.setLoggingLevel(Log.INFO);
        }

        // 20000 milliseconds, that is 20 seconds, applied to the client for every request this
        // instance sends.
        client.setTimeout(20000);
    }

    /**
     * Delegates with the fragment's Activity. Once an instance exists the context is never read,
     * so a detached fragment whose getActivity returns null fails only on the very first call,
     * when the constructor dereferences it.
     */
    public static AlmezoClient with(Fragment fragment) {
        return with(fragment.getActivity());
    }

    /**
     * Double-checked locking: the unsynchronized null check keeps later calls lock-free, and the
     * second check inside the lock stops two threads from both constructing. Any context passed
     * after the first creation is ignored.
     */
    public static AlmezoClient with(Context context) {
        if (singleton == null) {
            synchronized (AlmezoClient.class) {
                if (singleton == null) {
                    singleton = new AlmezoClient(context);
                }
            }
        }
        return singleton;
    }

    /**
     * Same pattern as with, using the same class lock, but builds a SyncHttpClient instance. Calls
     * through it block until the handler has run, so they belong on a background thread, since
     * Android forbids network access on the main thread.
     */
    public static AlmezoClient withSync(Context context) {
        if (syncSingleton == null) {
            synchronized (AlmezoClient.class) {
                if (syncSingleton == null) {
                    syncSingleton = new AlmezoClient(context, true);
                }
            }
        }
        return syncSingleton;
    }

    /**
     * Goes through postForm, the one helper that neither sets the token header nor the redirect
     * flag itself. It still sends a JSON body, not form data.
     */
    public void login(String username, String password, final AlmezoApiHandler<LoginModel> handler) {
        LoginModel model = new LoginModel();
        model.username = username;
        model.password = password;
        postForm(LOGIN_URL, model, handler, LoginModel.class);
    }

    /**
     * confirmPassword is filled with the same password, so the two always match. landmark is read
     * from AppState when the call runs. post masks this body in its debug log because it is a
     * RegisterModel.
     */
    public void register(String username, String password, String code, final AlmezoApiHandler<RegisterModel> handler) {
        String url = REGISTER_URL;
        RegisterModel model = new RegisterModel();
        model.username = username;
        model.password = password;
        model.confirmPassword = password;
        model.landmark = AppState.LandmarkID;
        model.code = code;
        post(url, model, handler, RegisterModel.class);
    }

    /**
     * Builds exactly the same RegisterModel as register; only the target URL differs, and the
     * reply is parsed as RegisterModel too.
     */
    public void forget(String username, String password, String code, final AlmezoApiHandler<RegisterModel> handler) {
        String url = FORGET_URL;
        RegisterModel model = new RegisterModel();
        model.username = username;
        model.password = password;
        model.confirmPassword = password;
        model.landmark = AppState.LandmarkID;
        model.code = code;
        post(url, model, handler, RegisterModel.class);
    }

    public void getPhoneCode(String phone, final AlmezoApiHandler<RegisterModel> handler) {
        // The phone number is concatenated into the query string as given. Values placed in the
        // URL string this way are not escaped, unlike values added through RequestParams, which
        // the library encodes. The same holds for every method below that splices caller values
        // into the URL.
        String url = PHONE_CODE_URL + "?phone=" + phone;
        RequestParams params = new RequestParams();
        get(url, params, handler, RegisterModel.class);
    }

    public void getSearchSuggestions(String lat, String lng, final AlmezoApiHandler<HotWordList> handler) {
        String url = HOT_KEY_URL + "?lat=" + lat + "&lng=" + lng;
        RequestParams params = new RequestParams();
        get(url, params, handler, HotWordList.class);
    }

    /**
     * Unlike searchShop, builds the whole query through RequestParams, so key, lat and lng are
     * encoded by the library.
     */
    public void searchShops(String key, String lat, String lng, int offset, final AlmezoApiHandler<ShopList> handler) {
        String url = SHOP_URL + "/search";
        RequestParams params = new RequestParams();
        params.add("key", key);
        // Location is added only when both coordinates are present; passing just one sends
        // neither.
        if (lat != null && lng != null) {
            params.add("lat", lat);
            params.add("lng", lng);
        }
        params.add("expand", "logoAsset");
        // The select list starts with * and repeats each expanded name followed by .*, a pattern
        // most expanding methods in this class follow.
        params.add("select", "*,logoAsset.*");
        // offset is sent only when positive, so 0 or a negative value both request the first page.
        // An offset of 20 adds offset=20.
        if (offset > 0) {
            params.add("offset", offset + "");
        }
        get(url, params, handler, ShopList.class);
    }

    public void PostShopApply(ShopApply model, final AlmezoApiHandler<ShopApply> handler) {
        post(APPLY_URL, model, handler, ShopApply.class);
    }

    public void getCategoryList(final AlmezoApiHandler<CategoryList> handler) {
        String url = CATEGORY_URL;
        RequestParams params = new RequestParams();
        get(url, params, handler, CategoryList.class);
    }

    /**
     * The check is a POST whose body holds only almeZoNumber.
     */
    public void checkAlmezoNumberExists(String number, final AlmezoApiHandler<Shop> handler) {
        String url = APPLY_URL + "/almezoNumber";
        Shop shop = new Shop();
        shop.almeZoNumber = number;
        post(url, shop, handler, Shop.class);
    }

    public void getGeocode(String address, final AlmezoApiHandler<Geocode> handler) {
        String url = BASE_URL + "/sys/geocode";
        RequestParams params = new RequestParams();
        // Added through RequestParams, so the address text is encoded for the query string.
        params.put("address", address);
        get(url, params, handler, Geocode.class);
    }

    public void getScenes(final AlmezoApiHandler<SceneList> handler) {
        String url = SCENE_URL + "?expand=asset,grayAsset&select=*,asset.*,grayAsset.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, SceneList.class);
    }

    public void getSceneData(String sceneID, final AlmezoApiHandler<ShopSectionList> handler) {
        // The scene id goes into both the path and the id query parameter. The position comes from
        // AppState.Lat and AppState.Lng as they stand when this runs, not from arguments.
        String url = SCENE_URL + "/" + sceneID + "/recommendLatLng?id=" + sceneID
                + "&lat=" + AppState.Lat + "&lng=" + AppState.Lng
                + "&expand=shops.logoAsset,shops.coverAsset&select=*,shops.*,shops.logoAsset.*,shops.coverAsset.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, ShopSectionList.class);
    }

    public void postReview(String shopID, Review review, final AlmezoApiHandler<Review> handler) {
        String url = SHOP_URL + "/" + shopID + "/reviews";
        post(url, review, handler, Review.class);
    }

    public void getProduct(String ID, final AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + ID + "?expand=asset,assets,productCategory,shelf,shop,shop.logoAsset"
                + "&select=*,asset.*,assets.*,productCategory.*,shelf.*,shop.*,shop.logoAsset.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, Product.class);
    }

    /**
     * href must be a complete URL without a query, because a question mark is appended directly;
     * an href that already has one ends up with two.
     */
    public void getProductByHref(String href, final AlmezoApiHandler<Product> handler) {
        String url = href + "?expand=asset&select=*,asset.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, Product.class);
    }

    public void getProductCategories(final AlmezoApiHandler<ProductCategoryList> handler) {
        // PRODUCT_URL plus Category gives BASE_URL followed by /productCategory, so the request
        // goes to /productCategory/big with the child categories expanded.
        String url = PRODUCT_URL + "Category" + "/big?expand=childCategorys&select=*,childCategorys.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, ProductCategoryList.class);
    }

    public void getShopProducts(String shopID, boolean onShelfStatus, int offset, final AlmezoApiHandler<ProductList> handler) {
        // The boolean is concatenated as true or false into state. offset is always sent here,
        // even when it is 0.
        String url = SHOP_URL + "/" + shopID + "/products?state=" + onShelfStatus
                + "&expand=asset,productCategory,shelf,assets&select=*,asset.*,productCategory.*,shelf.*,assets.*"
                + "&offset=" + offset;
        RequestParams params = new RequestParams();
        get(url, params, handler, ProductList.class);
    }

    public void getShelfProducts(String shelfID, int offset, final AlmezoApiHandler<ProductList> handler) {
        // Always asks for state=true, with no way for the caller to choose. offset is sent even
        // when it is 0.
        String url = SHELF_URL + "/" + shelfID + "/products?state=true"
                + "&expand=asset,productCategory,assets&select=*,asset.*,productCategory.*,assets.*"
                + "&offset=" + offset;
        RequestParams params = new RequestParams();
        get(url, params, handler, ProductList.class);
    }

    public void searchProducts(String key, String lat, String lng, int offset, final AlmezoApiHandler<ProductList> handler) {
        String url = PRODUCT_URL + "/searchLatLng?key=" + key + "&lat=" + lat + "&lng=" + lng
                + "&expand=asset,shop,assets&select=*,asset.*,shop.*,assets.*";
        // As in searchShop, the offset parameter is added only for values above 0.
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        RequestParams params = new RequestParams();
        get(url, params, handler, ProductList.class);
    }

    public void addProduct(String shopID, Product model, final AlmezoApiHandler<Product> handler) {
        String url = SHOP_URL + "/" + shopID + "/products";
        post(url, model, handler, Product.class);
    }

    public void modifyProduct(String ID, Product model, final AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + ID;
        post(url, model, handler, Product.class);
    }

    public void modifyProductState(String ID, Product model, final AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + ID + "/state";
        post(url, model, handler, Product.class);
    }

    /**
     * Sends an HTTP DELETE to the same URL that modifyProduct posts to. With a null object, the
     * delete helper's body is the JSON text null.
     */
    public void deleteProduct(String ID, final AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + ID;
        delete(url, null, handler, Product.class);
    }

    public void getShopShelfs(String shopID, final AlmezoApiHandler<ShelfList> handler) {
        // limit=999 asks for up to 999 shelves in one page, so the caller gets the list without
        // paging.
        String url = SHOP_URL + "/" + shopID + "/shelfs?limit=999";
        RequestParams params = new RequestParams();
        get(url, params, handler, ShelfList.class);
    }

    public void addShelf(String shopID, Shelf model, final AlmezoApiHandler<Shelf> handler) {
        String url = SHOP_URL + "/" + shopID + "/shelfs";
        post(url, model, handler, Shelf.class);
    }

    public void modifyShelf(String ID, Shelf model, final AlmezoApiHandler<Shelf> handler) {
        String url = SHELF_URL + "/" + ID;
        post(url, model, handler, Shelf.class);
    }

    /**
     * The move is requested with a plain GET on the shelf's top URL; no body is sent.
     */
    public void moveShelfTop(String ID, final AlmezoApiHandler<Shelf> handler) {
        String url = SHELF_URL + "/" + ID + "/top";
        RequestParams params = new RequestParams();
        get(url, params, handler, Shelf.class);
    }

    public void getMessageByHref(String href, final AlmezoApiHandler<Message> handler) {
        String url = href;
        RequestParams params = new RequestParams();
        get(url, params, handler, Message.class);
    }

    /**
     * Wraps the caller's handler so that, on success, the message returned by the server is handed
     * to DataStore's StoreMessage under this conversation before the caller hears of it. That is
     * the reply's message, not the one passed in. On failure nothing is handed on and the failure
     * is forwarded unchanged.
     */
    public void postMessage(final Conversation conversation, Message message, final AlmezoApiHandler<Message> handler) {
        String url = CONVERSATION_URL + "/" + conversation.ApiID + "/messages";
        AlmezoApiHandler<Message> onAsyncRequestComplete = new AlmezoApiHandler<Message>() {
            @Override
            public void onSuccess(int statusCode, Message message) {
                // StoreMessage runs before the caller's onSuccess, so anything the caller does in
                // that callback comes after it.
                DataStore.from(mContext).StoreMessage(message, conversation);
                handler.onSuccess(statusCode, message);
            }

            @Override
            public void onFailure(int statusCode, String rawJsonData) {
                handler.onFailure(statusCode, rawJsonData);
            }

        };
        post(url, message, onAsyncRequestComplete, Message.class);
    }

    public void getShop(String ID, final AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + ID + "?expand=logoAsset,coverAsset&select=*,logoAsset.*,coverAsset.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, Shop.class);
    }

    public void checkShopIsReviewed(String ID, final AlmezoApiHandler<ShopReviewed> handler) {
        String url = SHOP_URL + "/" + ID + "/reviewed";
        RequestParams params = new RequestParams();
        get(url, params, handler, ShopReviewed.class);
    }

    public void getShopFromShopCode(String code, final AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/code/" + code + "?expand=logoAsset,coverAsset" + "&select=*,logoAsset.*,coverAsset.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, Shop.class);
    }

    /**
     * Unlike searchShops, key is spliced into the URL string and no location is sent.
     */
    public void searchShop(String key, int offset, final AlmezoApiHandler<ShopList> handler) {
        String url = SHOP_URL + "/search?key=" + key + "&expand=logoAsset&select=*,logoAsset.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        RequestParams params = new RequestParams();
        get(url, params, handler, ShopList.class);
    }

    /**
     * Filters are appended only when non-null, and offset only when positive. For example,
     * category 5, range and order null, and offset 0 give a URL that ends with &category=5 right
     * after the select list.
     */
    public void getShops(String lat, String lng, String category, String range, String order, int offset, final AlmezoApiHandler<ShopList> handler) {
        String url = BASE_URL + "/shop/latLng?lat=" + lat + "&lng=" + lng;
        url += "&expand=logoAsset,coverAsset&select=*,logoAsset.*,coverAsset.*";
        if (offset > 0) url += "&offset=" + offset;
        if (category != null) url += "&category=" + category;
        if (range != null) url += "&range=" + range;
        if (order != null) url += "&order=" + order;
        RequestParams params = new RequestParams();
        get(url, params, handler, ShopList.class);
    }

    public void modifyShop(String ID, final Shop shop, final AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + ID;
        post(url, shop, handler, Shop.class);
    }

    public void modifyShopTime(String ID, final Shop shop, final AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + ID + "/time";
        post(url, shop, handler, Shop.class);
    }

    public void modifyShopFare(String ID, final Shop shop, final AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + ID + "/fare";
        post(url, shop, handler, Shop.class);
    }

    public void getCourierCompanyList(final AlmezoApiHandler<LogisticsList> handler) {
        String url = BASE_URL + "/courierCompany/list";
        RequestParams params = new RequestParams();
        get(url, params, handler, LogisticsList.class);
    }

    public void getShopOrderList(String ID, int orderState, final AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + ID + "/orders?state=" + orderState;
        RequestParams params = new RequestParams();
        get(url, params, handler, Shop.class);
    }

    /**
     * No user id is sent; the only per-user value on this request is the token header that get
     * adds.
     */
    public void getUserOrderList(int orderState, final AlmezoApiHandler<Shop> handler) {
        String url = USER_URL + "/orders?state=" + orderState;
        RequestParams params = new RequestParams();
        get(url, params, handler, Shop.class);
    }

    public void favShop(String ID, final AlmezoApiHandler<ShopPreference> handler) {
        String url = SHOP_URL + "/fav";
        // The body nests a Shop that carries only apiId. cancelFavShop sends the same shape to the
        // cancel URL.
        ShopPreference fav = new ShopPreference();
        fav.shop = new Shop();
        fav.shop.apiId = ID;
        post(url, fav, handler, ShopPreference.class);
    }

    public void cancelFavShop(String ID, final AlmezoApiHandler<ShopPreference> handler) {
        String url = SHOP_URL + "/fav/cancel";
        ShopPreference fav = new ShopPreference();
        fav.shop = new Shop();
        fav.shop.apiId = ID;
        post(url, fav, handler, ShopPreference.class);
    }

    public void getShopFans(String ID, int offset, final AlmezoApiHandler<FansList> handler) {
        String url = SHOP_URL + "/" + ID + "/fans";
        url += "?expand=user,user.asset&select=*,user.*,user.asset.*";
        if (offset > 0) url += "&offset=" + offset;
        RequestParams params = new RequestParams();
        get(url, params, handler, FansList.class);
    }

    public void getFavShops(int offset, final AlmezoApiHandler<ShopPreferenceList> handler) {
        String url = SHOP_URL + "/fav";
        url += "?expand=shop,shop.logoAsset,shop.coverAsset&select=*,shop.*,shop.logoAsset.*,shop.coverAsset.*";
        if (offset > 0) url += "&offset=" + offset;
        RequestParams params = new RequestParams();
        get(url, params, handler, ShopPreferenceList.class);
    }

    public void getShopPosts(String ID, int offset, final AlmezoApiHandler<PostList> handler) {
        String url = SHOP_URL + "/" + ID;
        url += "/posts?expand=assets&select=*,assets.*&offset=" + offset;
        RequestParams params = new RequestParams();
        get(url, params, handler, PostList.class);
    }

    public void getFavPosts(int offset, final AlmezoApiHandler<PostList> handler) {
        String url = POST_URL + "/fav";
        url += "?expand=shop,assets&select=*,shop.*,assets.*,shop.logoAsset.*&offset=" + offset;
        RequestParams params = new RequestParams();
        get(url, params, handler, PostList.class);
    }

    /**
     * limit=1 keeps the reply to a single post. The PostList wrapper is passed to the handler as
     * parsed.
     */
    public void getPostCount(String ID, final AlmezoApiHandler<PostList> handler) {
        String url = SHOP_URL + "/" + ID;
        url += "/posts?limit=1";
        RequestParams params = new RequestParams();
        get(url, params, handler, PostList.class);
    }

    public void getPostGroups(final AlmezoApiHandler<PostGroupList> handler) {
        String url = POSTGROUP_URL + "?expand=asset,grayAsset&select=*,asset.*,grayAsset.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, PostGroupList.class);
    }

    public void getPostGroupData(String ID, final AlmezoApiHandler<PostList> handler) {
        String url = POSTGROUP_URL + "/" + ID + "/postsLatLng?id=" + ID
                + "&lat=" + AppState.Lat + "&lng=" + AppState.Lng
                + "&expand=shop,shop.logoAsset,shop.coverAsset,assets&select=*,shop.*,shop.logoAsset.*,shop.coverAsset.*,assets.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, PostList.class);
    }

    public void getPostGroupData(String ID, int offset, final AlmezoApiHandler<PostList> handler) {
        String url = POSTGROUP_URL + "/" + ID + "/postsLatLng?id=" + ID
                + "&lat=" + AppState.Lat + "&lng=" + AppState.Lng
                + "&expand=shop,shop.logoAsset,shop.coverAsset,assets&select=*,shop.*,shop.logoAsset.*,shop.coverAsset.*,assets.*";
        // This overload differs from the one above only by always adding offset, including 0.
        url += "&offset=" + offset;
        RequestParams params = new RequestParams();
        get(url, params, handler, PostList.class);
    }

    public void createPost(String ID, Post model, final AlmezoApiHandler<Post> handler) {
        String url = SHOP_URL + "/" + ID + "/posts";
        post(url, model, handler, Post.class);
    }

    /**
     * readPost, likePost and cancelLikePost send the same body, a Read wrapping a Post with only
     * apiID set, and differ only in URL.
     */
    public void readPost(String ID, final AlmezoApiHandler<Read> handler) {
        String url = POST_READ_URL;
        Read read = new Read();
        read.post = new Post();
        read.post.apiID = ID;
        post(url, read, handler, Read.class);
    }

    public void likePost(String ID, final AlmezoApiHandler<Read> handler) {
        String url = POST_LIKE_URL;
        Read read = new Read();
        read.post = new Post();
        read.post.apiID = ID;
        post(url, read, handler, Read.class);
    }

    public void cancelLikePost(String ID, final AlmezoApiHandler<Read> handler) {
        String url = POST_LIKE_CANCEL_URL;
        Read read = new Read();
        read.post = new Post();
        read.post.apiID = ID;
        post(url, read, handler, Read.class);
    }

    public void deletePost(Post post, final AlmezoApiHandler<Post> handler) {
        String url = post.href;
        delete(url, null, handler, Post.class);
    }

    public void getAddress(String href, final AlmezoApiHandler<Address> handler) {
        String url = href + "?expand=landmark&select=*,landmark.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, Address.class);
    }

    public void getDefaultAddress(String ID, final AlmezoApiHandler<Address> handler) {
        String url = USER_URL + "/" + ID + "/defaultAddress" + "?expand=landmark&select=*,landmark.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, Address.class);
    }

    public void getUserAddresses(String ID, final AlmezoApiHandler<AddressList> handler) {
        String url = USER_URL + "/" + ID + "/addresses" + "?expand=user,landmark&select=*,user.*,landmark.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, AddressList.class);
    }

    public void addAddress(String userID, Address address, final AlmezoApiHandler<Address> handler) {
        String url = USER_URL + "/" + userID + "/addresses";
        post(url, address, handler, Address.class);
    }

    /**
     * Copies just receiver, telephone, address and addressName into a fresh Address, so other
     * fields of the argument are not copied. The shared Gson leaves the null fields out of the
     * body.
     */
    public void updateAddress(String ID, Address address, final AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + ID;
        Address model = new Address();
        model.receiver = address.receiver;
        model.telephone = address.telephone;
        model.address = address.address;
        model.addressName = address.addressName;
        post(url, model, handler, Address.class);
    }

    /**
     * Deletion is a POST to the address URL with isDelete set, not an HTTP DELETE.
     * setDefaultAddress uses the same URL with isDefault set instead.
     */
    public void deleteAddress(String ID, final AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + ID;
        Address model = new Address();
        model.isDelete = true;
        post(url, model, handler, Address.class);
    }

    public void setDefaultAddress(String ID, final AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + ID;
        Address model = new Address();
        model.isDefault = true;
        post(url, model, handler, Address.class);
    }

    public void getUser(final AlmezoApiHandler<User> handler) {
        RequestParams params = new RequestParams();
        get(USER_URL, params, handler, User.class);
    }

    public void getUserFull(final AlmezoApiHandler<User> handler) {
        RequestParams params = new RequestParams();
        get(USER_URL + "?expand=asset,shop,shop.logoAsset,shop.coverAsset"
                        + "&select=*,asset.*,shop.*,shop.logoAsset.*,shop.coverAsset.*",
                params, handler, User.class);
    }

    public void updateUser(String username, User user, final AlmezoApiHandler<User> handler) {
        String url = USER_URL + "/" + username;
        post(url, user, handler, User.class);
    }

    /**
     * Only the asset's ApiID is copied into a fresh Asset. A null asset leaves model.asset unset,
     * so the update body then carries none of the fields set here.
     */
    public void updateUserAsset(String username, Asset asset, final AlmezoApiHandler<User> handler) {
        User model = new User();
        if (asset != null) {
            model.asset = new Asset();
            model.asset.ApiID = asset.ApiID;
        }
        updateUser(username, model, handler);
    }

    public void updateUserNickname(String username, String nickname, final AlmezoApiHandler<User> handler) {
        User model = new User();
        model.nickname = nickname;
        updateUser(username, model, handler);
    }

    public void updateUserGender(String username, String gender, final AlmezoApiHandler<User> handler) {
        User model = new User();
        model.gender = gender;
        updateUser(username, model, handler);
    }

    public void getGeocode(String lat, String lng, final AlmezoApiHandler<Landmark> handler) {
        String url = GEOCODE_URL + "?lat=" + lat + "&lng=" + lng;
        RequestParams params = new RequestParams();
        get(url, params, handler, Landmark.class);
    }

    public void getLandmarks(String location, int offset, final AlmezoApiHandler<LandmarkList> handler) {
        String url = LANDMARK_URL + "?location=" + location + "&offset=" + offset;
        RequestParams params = new RequestParams();
        get(url, params, handler, LandmarkList.class);
    }

    public void searchLandmark(String location, String key, final AlmezoApiHandler<LandmarkList> handler) {
        String url = LANDMARK_URL + "/search?location=" + location + "&key=" + key;
        RequestParams params = new RequestParams();
        get(url, params, handler, LandmarkList.class);
    }

    public void getLink(String href, final AlmezoApiHandler<Link> handler) {
        String url = href + "?expand=asset&select=*,asset.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, Link.class);
    }

    public void createLink(Link link, final AlmezoApiHandler<Link> handler) {
        String url = LINK_URL;
        post(url, link, handler, Link.class);
    }

    /**
     * Only 1 and -1 add a score filter; any other score, such as 0, leaves it out. Score -1 with
     * offset 10 appends &score=-1&offset=10 after the select list.
     */
    public void getShopReviews(String ID, int score, int offset, final AlmezoApiHandler<ReviewList> handler) {
        String url = SHOP_URL + "/" + ID + "/reviews";
        url += "?expand=user,user.asset&select=*,user.*,user.asset.*";
        if (score == 1) url += "&score=1";
        if (score == -1) url += "&score=-1";
        if (offset > 0) url += "&offset=" + offset;
        RequestParams params = new RequestParams();
        get(url, params, handler, ReviewList.class);
    }

    /**
     * The href is used exactly as given, with no expand or select appended.
     */
    public void getAssetByHref(String href, final AlmezoApiHandler<Asset> handler) {
        String url = href;
        RequestParams params = new RequestParams();
        get(url, params, handler, Asset.class);
    }

    public void getConversationByHref(String href, final AlmezoApiHandler<Conversation> handler) {
        String url = href + "?expand=shop,initiatedBy,messages,initiatedBy.asset.*,shop.logoAsset.*"
                + "&select=*,shop.*,initiatedBy.*,messages.*,initiatedBy.asset.*,shop.logoAsset.*";
        RequestParams params = new RequestParams();
        get(url, params, handler, Conversation.class);
    }

    /**
     * Guards getLatestConversations against overlapping refreshes. It is set before the request
     * starts and cleared in both callbacks. A call made while it is true returns at once, and its
     * handler is never called.
     */
    private boolean isLoading = false;

    public void getLatestConversations(final AlmezoApiHandler<ConversationList> handler) {
        if (!isLoading) {
            isLoading = true;
            String url = CONVERSATION_URL + "/new/latest?expand=shop,initiatedBy,initiatedBy.asset,shop.logoAsset";
            url += "&select=*,shop.*,initiatedBy.*,initiatedBy.asset.*,shop.logoAsset.*&limit=9999";
            // LastRefreshTime holds the watermark in milliseconds saved after the last successful
            // refresh that returned items. 0, its default, means none has been saved yet, and then
            // the full list is requested.
            SharedPreferences prefs = mContext.getSharedPreferences("QM", Context.MODE_PRIVATE);
            long lastRefreshTime = prefs.getLong("LastRefreshTime", 0);
            if (lastRefreshTime > 0) {
                url += "&lastUpdate=" + lastRefreshTime;
            }
            AlmezoApiHandler<ConversationList> handlerWrapper = new AlmezoApiHandler<ConversationList>() {
                @Override
                public void onSuccess(int statusCode, ConversationList convList) {
                    // Each conversation is handed to StoreConversation and then starts its own
                    // incremental message fetch. On the asynchronous client those fetches finish
                    // after this callback returns.
                    for (Conversation conv : convList.items) {
                        DataStore.from(mContext).StoreConversation(conv);
                        getMessages(conv, false);
                    }
                    // An empty list leaves the watermark as it was. Otherwise the lastUpdateTime
                    // of the first item, whichever conversation the server lists first, becomes
                    // the next lastUpdate value.
                    if (convList.items.size() > 0) {
                        Conversation lastConv = convList.items.get(0);
                        long lastTime = lastConv.lastUpdateTime.getTime();
                        SharedPreferences prefs = mContext.getSharedPreferences("QM", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the new watermark is saved before the
                        // caller's handler runs.
                        prefs.edit().putLong("LastRefreshTime", lastTime).commit();
                    }
                    // Cleared before the caller's handler runs, so a handler that starts another
                    // refresh from inside onSuccess is not turned away.
                    isLoading = false;
                    handler.onSuccess(statusCode, convList);
                }

                @Override
                public void onFailure(int statusCode, String rawJsonData) {
                    isLoading = false;
                    handler.onFailure(statusCode, rawJsonData);
                }
            };
            RequestParams params = new RequestParams();
            get(url, params, handlerWrapper, ConversationList.class);
        }
    }

    public void notifyConversationRead(String href, final AlmezoApiHandler<Conversation> handler) {
        String url = href + "/read";
        RequestParams params = new RequestParams();
        get(url, params, handler, Conversation.class);
    }

    public void createConversation(Conversation conv, final AlmezoApiHandler<Conversation> handler) {
        String url = CONVERSATION_URL;
        post(url, conv, handler, Conversation.class);
    }

    public void deleteConversation(String ID, final AlmezoApiHandler<Conversation> handler) {
        String url = CONVERSATION_URL + "/" + ID;
        delete(url, null, handler, Conversation.class);
    }

    /**
     * Results go to DataStore and a broadcast, not to a handler. With fetchAll false, only
     * messages newer than the newest stored one are requested. With true, the whole history is
     * requested, up to the 99999 limit.
     */
    public void getMessages(final Conversation conversation, Boolean fetchAll) {
        String url = CONVERSATION_URL + "/" + conversation.ApiID + "/messages" + "?limit=99999";
        long lastUpdateTime = 0;
        // When GetLastMessage returns null, lastUpdateTime stays 0, and the full history is
        // requested even when fetchAll is false.
        Message msg = DataStore.from(mContext).GetLastMessage(conversation.ApiID);
        if (msg != null) {
            lastUpdateTime = msg.time.getTime();
        }
        if (lastUpdateTime > 0 && !fetchAll) {
            url += "&lastUpdate=" + lastUpdateTime;
        }
        // A full fetch skips verification, which is what stops the loop. verifyMessages can only
        // start a fetchAll round, and that round does not verify again, so one incremental call
        // leads to at most one full refetch.
        final boolean hasVerified = fetchAll;
        AlmezoApiHandler<MessageList> handler = new AlmezoApiHandler<MessageList>() {
            @Override
            public void onSuccess(int statusCode, MessageList messages) {
                for (Message message : messages.items) {
                    DataStore.from(mContext).StoreMessage(message, conversation);
                }
                // Sent after StoreMessage has run for every message of this reply, and also when
                // the reply is empty. It names the conversation through the ConvID extra.
                Intent intent = new Intent("io.almezo.messagesFetched");
                intent.putExtra("ConvID", conversation.ApiID);
                mContext.sendBroadcast(intent);
                if (!hasVerified) {
                    verifyMessages(conversation);
                }
            }

            @Override
            public void onFailure(int statusCode, String rawJsonData) {
                // Failures are only logged: nothing is stored, no broadcast is sent, and no
                // verification follows.
                Log.e(TAG, "FAILURE: getMessages");
            }
        };
        RequestParams params = new RequestParams();
        get(url, params, handler, MessageList.class);
    }

    /**
     * Compares how many messages GetMessages returns for the conversation with the total the
     * server reports. It asks for one item with select=none, so the reply carries little more than
     * the count.
     */
    private void verifyMessages(final Conversation conversation) {
        ArrayList<Message> msgs = DataStore.from(mContext).GetMessages(conversation.ApiID);
        // Counted when verification starts, before the request, so messages stored while it is in
        // flight are not part of dbTotal.
        final int dbTotal = msgs.size();
        String url = CONVERSATION_URL + "/" + conversation.ApiID + "/messages?limit=1&select=none";
        AlmezoApiHandler<MessageList> handler = new AlmezoApiHandler<MessageList>() {
            @Override
            public void onSuccess(int statusCode, MessageList messages) {
                int apiTotal = messages.total;
                Log.i(TAG, "VERIFY: DBTotal = " + dbTotal + " , API Total = " + apiTotal);
                // For example, 40 stored against a total of 42 triggers getMessages with fetchAll
                // true, while equal counts end the sync for this conversation.
                if (dbTotal != apiTotal) {
                    getMessages(conversation, true);
                }
            }

            @Override
            public void onFailure(int statusCode, String rawJsonData) {
                Log.e(TAG, "ERROR: verifyMessages");
            }
        };
        RequestParams params = new RequestParams();
        get(url, params, handler, MessageList.class);
    }

    public void deleteShelf(String url, final AlmezoApiHandler<Shelf> handler) {
        delete(url, null, handler, Shelf.class);
    }

    public void deletePrivilege(String url, Privilege privilege, final AlmezoApiHandler<Privilege> handler) {
        delete(url, null, handler, Privilege.class);
    }

    public void deleteCoupon(String url, final AlmezoApiHandler<Coupon> handler) {
        delete(url, null, handler, Coupon.class);
    }

    /**
     * Only introduction and almeZoNumber are sent, to the shop's own href.
     */
    public void update(Shop shop, final AlmezoApiHandler<Shop> handler) {
        String url = shop.href;
        Shop model = new Shop();
        model.introduction = shop.introduction;
        model.almeZoNumber = shop.almeZoNumber;
        post(url, model, handler, Shop.class);
    }

    /**
     * Posts to the shop's href plus /visit, with a fresh Shop whose only set field is isVisit.
     */
    public void changeShopVisit(Shop shop, boolean isVisit, final AlmezoApiHandler<Shop> handler) {
        String url = shop.href + "/visit";
        Shop model = new Shop();
        model.isVisit = isVisit;
        post(url, model, handler, Shop.class);
    }

    /**
     * Shared GET path. The inner handler parses the reply with the shared Gson into classOfT and
     * forwards the status code and result to the caller's AlmezoApiHandler; on failure it forwards
     * the status code and raw text. post, delete and postForm repeat this same handler.
     */
    private <T> void get(String url, RequestParams params, final AlmezoApiHandler<T> handler, final Class<T> classOfT) {
        BaseJsonHttpResponseHandler<T> responseHandler = new BaseJsonHttpResponseHandler<T>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response) {
                if (DEBUG) Log.i(TAG, statusCode + " @ " + rawJsonResponse);
                handler.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
                if (DEBUG) Log.i(TAG, statusCode + " @ " + rawJsonData);
                handler.onFailure(statusCode, rawJsonData);
            }

            // On failure nothing is parsed, so errorResponse is always null and the caller only
            // ever sees the raw error text. On success Gson maps the whole body to classOfT, and
            // an empty body gives null.
            @Override
            protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                if (isFailure) {
                    return null;
                }
                return gson.fromJson(rawJsonData, classOfT);
            }
        };

        if (DEBUG) {
            Log.i(TAG, "GET " + url + " @ " + params);
        }
        // addHeader sets the header on the shared client itself. The token read from AppState now
        // replaces the previous one and stays on later requests from any helper.
        client.addHeader("token", AppState.Token);
        client.setEnableRedirects(true);
        // An exception thrown while starting the request is only printed, and the handler then
        // never hears back.
        try {
            client.get(mContext, url, params, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request body and the reply use the same model class T, so each endpoint's reply is
     * parsed into the type it was sent as.
     */
    private <T> void post(String url, T obj, final AlmezoApiHandler<T> handler, final Class<T> classOfT) {
        BaseJsonHttpResponseHandler<T> responseHandler = new BaseJsonHttpResponseHandler<T>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response) {
                if (DEBUG) Log.i(TAG, statusCode + " @ " + rawJsonResponse);
                handler.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
                if (DEBUG) Log.i(TAG, statusCode + " @ " + rawJsonData);
                handler.onFailure(statusCode, rawJsonData);
            }

            @Override
            protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                if (isFailure) {
                    return null;
                }
                return gson.fromJson(rawJsonData, classOfT);
            }
        };

        client.addHeader("token", AppState.Token);
        client.setEnableRedirects(true);
        try {
            // Null fields of obj are left out of the JSON, so callers that fill a fresh model with
            // one or two fields send just those fields plus any non-null values the model class
            // sets by default.
            String json = gson.toJson(obj);
            StringEntity sEntity = new StringEntity(json, "UTF-8");
            sEntity.setContentType(JsonContentType);
            if (DEBUG) {
                // Registration bodies carry the password, so they are not logged
                Log.i(TAG, "POST " + url + " @ " + (obj instanceof RegisterModel ? "[hidden]" : json));
            }
            client.post(mContext, url, sEntity, JsonContentType, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every caller in this class passes a null obj, for which Gson produces the text null, so each
     * DELETE request carries that four-character body.
     */
    private <T> void delete(String url, T obj, final AlmezoApiHandler<T> handler, final Class<T> classOfT) {
        BaseJsonHttpResponseHandler<T> responseHandler = new BaseJsonHttpResponseHandler<T>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response) {
                if (DEBUG) Log.i(TAG, statusCode + " @ " + rawJsonResponse);
                handler.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
                if (DEBUG) Log.i(TAG, statusCode + " @ " + rawJsonData);
                handler.onFailure(statusCode, rawJsonData);
            }

            @Override
            protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                if (isFailure) {
                    return null;
                }
                return gson.fromJson(rawJsonData, classOfT);
            }
        };

        client.addHeader("token", AppState.Token);
        client.setEnableRedirects(true);

        try {
            String json = gson.toJson(obj);
            StringEntity sEntity = new StringEntity(json, "UTF-8");
            sEntity.setContentType(JsonContentType);
            if (DEBUG) {
                Log.i(TAG, "DELETE " + url + " @ " + json);
            }
            // The entity is sent along with the DELETE, and the reply is parsed into classOfT like
            // any other.
            client.delete(mContext, url, sEntity, JsonContentType, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reply handling as get, but this helper takes a LoginModel and neither sets the token
     * header nor calls setEnableRedirects. It relies on whatever the shared client already holds
     * from earlier calls.
     */
    private <T> void postForm(String url, LoginModel model, final AlmezoApiHandler<T> handler, final Class<T> classOfT) {
        BaseJsonHttpResponseHandler<T> responseHandler = new BaseJsonHttpResponseHandler<T>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response) {
                if (DEBUG) Log.i(TAG, statusCode + " @ " + rawJsonResponse);
                handler.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
                if (DEBUG) Log.i(TAG, statusCode + " @ " + rawJsonData);
                handler.onFailure(statusCode, rawJsonData);
            }

            @Override
            protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                if (isFailure) {
                    return null;
                }
                return gson.fromJson(rawJsonData, classOfT);
            }
        };

        try {
            String json = gson.toJson(model);
            StringEntity sEntity = new StringEntity(json, "UTF-8");
            sEntity.setContentType(JsonContentType);
            if (DEBUG) {
                // The login body carries the password, so only the URL is logged
                Log.i(TAG, "POST " + url);
            }
            client.post(mContext, url, sEntity, JsonContentType, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
