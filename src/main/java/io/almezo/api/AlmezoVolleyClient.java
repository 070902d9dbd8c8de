/*
 * Builds REST URLs for the marketplace back end and sends them through one shared Volley queue.
 * Each call becomes a GET, POST or DELETE whose JSON reply reaches an AlmezoApiHandler as a typed
 * model. Callers get the single instance through with(), which creates the queue on first use.
 * Most requests pass through the private get, post or delete helpers, which attach the current
 * AppState token and report failures to onFailure with the HTTP status, or 0 when no reply
 * arrived. Message sync keeps state: getLatestConversations saves the newest conversation time in
 * shared preferences and pulls each conversation's messages into DataStore. verifyMessages then
 * refetches a conversation in full when the stored count and the server count differ.
 */
package io.almezo.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.almezo.common.AppState;
import io.almezo.data.CurrentPrivilege;
import io.almezo.data.DataStore;
import io.almezo.data.ShopMoney;
import io.almezo.models.AdList;
import io.almezo.models.Address;
import io.almezo.models.AddressList;
import io.almezo.models.AlipaySign;
import io.almezo.models.ApplyPrepaid;
import io.almezo.models.Asset;
import io.almezo.models.CategoryList;
import io.almezo.models.Conversation;
import io.almezo.models.ConversationList;
import io.almezo.models.Coupon;
import io.almezo.models.Coupons;
import io.almezo.models.Courier;
import io.almezo.models.ExpenseRecord;
import io.almezo.models.FansList;
import io.almezo.models.FlowsList;
import io.almezo.models.Geocode;
import io.almezo.models.GroupMessage;
import io.almezo.models.HotWordList;
import io.almezo.models.Landmark;
import io.almezo.models.LandmarkList;
import io.almezo.models.Link;
import io.almezo.models.LogisticsList;
import io.almezo.models.MarketList;
import io.almezo.models.Message;
import io.almezo.models.MessageList;
import io.almezo.models.NewCategoryList;
import io.almezo.models.NewRecommendShopList;
import io.almezo.models.NewShelfProductList;
import io.almezo.models.Order;
import io.almezo.models.OrderList;
import io.almezo.models.OrderProductList;
import io.almezo.models.Post;
import io.almezo.models.PostComments;
import io.almezo.models.PostCommentsList;
import io.almezo.models.PostGroupList;
import io.almezo.models.PostList;
import io.almezo.models.Prepaid;
import io.almezo.models.PrepaidList;
import io.almezo.models.Privilege;
import io.almezo.models.Privileges;
import io.almezo.models.Product;
import io.almezo.models.ProductCategoryList;
import io.almezo.models.ProductExpireHourList;
import io.almezo.models.ProductList;
import io.almezo.models.Read;
import io.almezo.models.Recharge;
import io.almezo.models.RechargeHint;
import io.almezo.models.RegisterModel;
import io.almezo.models.Remain;
import io.almezo.models.Result;
import io.almezo.models.Review;
import io.almezo.models.ReviewList;
import io.almezo.models.SceneList;
import io.almezo.models.Shelf;
import io.almezo.models.ShelfList;
import io.almezo.models.Shop;
import io.almezo.models.ShopApply;
import io.almezo.models.ShopDetailPrivilege;
import io.almezo.models.ShopList;
import io.almezo.models.ShopNewFavList;
import io.almezo.models.ShopPreference;
import io.almezo.models.ShopPreferenceList;
import io.almezo.models.ShopPreferenceListNew;
import io.almezo.models.ShopReviewed;
import io.almezo.models.ShopSectionList;
import io.almezo.models.Sku;
import io.almezo.models.SkuList;
import io.almezo.models.StepPriceList;
import io.almezo.models.User;
import io.almezo.models.UserCoupons;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Instances are created only through the synchronized with() factories, so all callers share one
 * request queue and one static context.
 */
public class AlmezoVolleyClient {
    public static final String TAG = "AlmezoVolleyClient";
    /**
     * Gates the request-URL and raw-response logs; the "Unknown Error" and per-method failure logs
     * are written regardless of this flag.
     */
    private static final boolean DEBUG = true;
    private static final String JsonContentType = "application/json; charset=utf-8";
    private static final String FormContentType = "x-www-form-urlencoded";
    /**
     * All four server settings read the same system property, so setting it points BASE_URL,
     * UPC_BASE_URL, API_SERVER and UPC_SERVER at one server; when it is unset, each falls back to
     * its own default. The string forms are used by plain concatenation, while the URI forms below
     * give only host and port to the methods that build URIs.
     */
    public static final String BASE_URL = System.getProperty("almezo.server", "http://marketapi.market.example");
    private static final String UPC_BASE_URL = System.getProperty("almezo.server", "http://upc.market.example");
    /**
     * Only getHost() and getPort() of this URI are read, and the calling methods fix the scheme to
     * "http", so a scheme given in the property is not carried into URI-built requests.
     */
    private static final URI API_SERVER = URI.create(System.getProperty("almezo.server", "http://api.market.example:80"));
    private static final URI UPC_SERVER = URI.create(System.getProperty("almezo.server", "http://upc.market.example:80"));

    /**
     * These endpoint roots are fixed once, when the class loads; setting the system property after
     * that does not change them.
     */
    private static final String SHELF_URL = BASE_URL + "/shelf";
    private static final String SCENE_URL = BASE_URL + "/scene";
    private static final String SHOP_URL = BASE_URL + "/shop";
    private static final String USER_URL = BASE_URL + "/user";
    private static final String REGISTER_URL = BASE_URL + "/acc/reg";
    private static final String FORGET_URL = BASE_URL + "/acc/password";
    private static final String PHONE_CODE_URL = BASE_URL + "/acc/code";
    private static final String TOKEN_URL = BASE_URL + "/token";
    private static final String APPLY_URL = BASE_URL + "/application";
    private static final String SKU_SEARCH_URL = UPC_BASE_URL + "/sku/search";
    private static final String CATEGORY_URL = BASE_URL + "/category";
    private static final String GEOCODE_URL = BASE_URL + "/sys/geocodeLatLng";
    private static final String LANDMARK_URL = BASE_URL + "/landmark";
    private static final String HOT_KEY_URL = BASE_URL + "/sys/hotKey";
    private static final String ADDRESS_URL = BASE_URL + "/address";
    private static final String POST_URL = BASE_URL + "/post";
    private static final String POST_LIKE_URL = BASE_URL + "/post/like";
    private static final String POST_LIKE_CANCEL_URL = BASE_URL + "/post/like/cancel";
    private static final String POST_READ_URL = BASE_URL + "/post/read";
    private static final String COURIER_URL = BASE_URL + "/courierCompany";
    private static final String ORDER_URL = BASE_URL + "/order";
    private static final String POSTGROUP_URL = BASE_URL + "/postgroup";
    private static final String CONVERSATION_URL = BASE_URL + "/conversation";
    private static final String LINK_URL = BASE_URL + "/link";
    private static final String PRODUCT_URL = BASE_URL + "/product";
    private static final String BEE_URL = BASE_URL + "/bee";
    /**
     * Created in the constructor through getRequestQueue and shared by get, post and delete;
     * cancelAll empties it.
     */
    private RequestQueue mRequestQueue;
    private static AlmezoVolleyClient mInstance;
    /**
     * Static and set only when the singleton is first built; DataStore.from and the
     * shared-preferences reads in message sync use it.
     */
    private static Context mCtx;

    /**
     * Used only to serialize POST payloads. Date fields are written as "yyyy-MM-dd HH:mm:ss", and
     * because serializeNulls is not enabled, null reference fields are left out of the JSON, which
     * lets the partial-update methods send only the fields they set.
     */
    private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Lazily builds the singleton from the fragment's application context; once an instance
     * exists, the fragment argument is ignored. Both factories are static synchronized and share
     * the class lock, so concurrent first calls cannot create two queues.
     */
    public static synchronized AlmezoVolleyClient with(Fragment fragment) {
        if (mInstance == null) {
            mInstance = new AlmezoVolleyClient(fragment.getContext().getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Unlike the Fragment overload, the given context is stored as mCtx unchanged; only the
     * request queue is built from its application context. A later call with a different context
     * returns the existing instance untouched.
     */
    public static synchronized AlmezoVolleyClient with(Context context) {
        if (mInstance == null) {
            mInstance = new AlmezoVolleyClient(context);
        }
        return mInstance;
    }

    /**
     * mCtx must be set before getRequestQueue runs, because that method dereferences it; on first
     * construction the static field is still null.
     */
    private AlmezoVolleyClient(Context context) {
        mCtx = context;
        mRequestQueue = getRequestQueue();
    }

    /**
     * Returns the existing queue or builds one with Volley.newRequestQueue, which also starts it;
     * the constructor calls this so the field is ready before any request helper runs.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * The filter accepts every request, so everything pending in the shared queue is cancelled,
     * including requests made by other screens; Volley does not deliver responses for cancelled
     * requests, so their handlers get no callback.
     */
    public void cancelAll() {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * Requests the same URL and model as getLogisticsList.
     */
    public void getCourierCompanyList(AlmezoApiHandler<LogisticsList> handler) {
        String url = COURIER_URL + "/list";
        get(url, handler, LogisticsList.class);
    }

    /**
     * Builds the registration body: confirmPassword copies password, the account is flagged as a
     * provider with role "Provider", and the landmark is taken from AppState.LandmarkID at call
     * time. It goes through post, whose debug log prints only the URL.
     */
    public void register(String username, String password, String code, String inviteCode, AlmezoApiHandler<RegisterModel> handler) {
        String url = REGISTER_URL;
        RegisterModel model = new RegisterModel();
        model.username = username;
        model.password = password;
        model.confirmPassword = password;
        model.isProvider = true;
        model.inviteCode = inviteCode;
        model.landmark = AppState.LandmarkID;
        model.code = code;
        model.userRole = "Provider";
        post(url, model, handler, RegisterModel.class);
    }

    /**
     * Same body as register without the provider flag and role; password is again copied into
     * confirmPassword.
     */
    public void forget(String username, String password, String code, AlmezoApiHandler<RegisterModel> handler) {
        String url = FORGET_URL;
        RegisterModel model = new RegisterModel();
        model.username = username;
        model.password = password;
        model.confirmPassword = password;
        model.landmark = AppState.LandmarkID;
        model.code = code;
        post(url, model, handler, RegisterModel.class);
    }

    /**
     * The phone string is appended as given, not URL-encoded; for example "123" yields
     * PHONE_CODE_URL + "?phone=123".
     */
    public void getPhoneCode(String phone, AlmezoApiHandler<RegisterModel> handler) {
        String url = PHONE_CODE_URL + "?phone=" + phone;
        get(url, handler, RegisterModel.class);
    }

    /**
     * lat and lng are concatenated as given, so they must already be in the form the server
     * expects, for example "1.5" and "2.5" give "?lat=1.5&lng=2.5".
     */
    public void getGeocode(String lat, String lng, AlmezoApiHandler<Landmark> handler) {
        String url = GEOCODE_URL + "?lat=" + lat + "&lng=" + lng;
        get(url, handler, Landmark.class);
    }

    /**
     * The multi-argument URI constructor quotes characters that are illegal in a query, and
     * toASCIIString percent-encodes non-ASCII characters as UTF-8, so query text in any script
     * reaches the server as ASCII. For example, query "cafe" with location "1,2" gives
     * "/landmark/search?key=cafe&location=1,2" on API_SERVER's host and port.
     */
    public void searchLandmark(String location, String query, AlmezoApiHandler<LandmarkList> handler) {
        try {
            URI uri = new URI("http", null, API_SERVER.getHost(), API_SERVER.getPort(), "/landmark/search", "key=" + query + "&location=" + location, null);
            String url = uri.toASCIIString();
            get(url, handler, LandmarkList.class);

        } catch (URISyntaxException e) {
            // On this path the request is never sent and the handler receives neither onSuccess
            // nor onFailure.
            e.printStackTrace();
        }

    }

    /**
     * Same lat/lng concatenation as getGeocode; the reply is parsed as a HotWordList.
     */
    public void getSearchSuggestions(String lat, String lng, AlmezoApiHandler<HotWordList> handler) {
        String url = HOT_KEY_URL + "?lat=" + lat + "&lng=" + lng;
        get(url, handler, HotWordList.class);
    }

    /**
     * Only the key passes through URI quoting; lat, lng, the expand/select pair and offset are
     * appended to the already encoded string as given. For example ("tea", "1", "2", 20) gives
     * "/shop/search?key=tea&lat=1&lng=2&expand=logoAsset&select=*,logoAsset.*&offset=20". Location
     * is added only when both values are non-null, and an offset of 0 or less is left off.
     */
    public void searchShops(String query, String lat, String lng, int offset, AlmezoApiHandler<ShopList> handler) {
        try {
            URI uri = new URI("http", null, API_SERVER.getHost(), API_SERVER.getPort(), "/shop/search", "key=" + query, null);
            String url = uri.toASCIIString();

            if (lat != null && lng != null) {
                url += "&lat=" + lat;
                url += "&lng=" + lng;
            }

            // Like every expand list in this class, it is paired with a select list naming the
            // same relations with ".*".
            url += "&expand=logoAsset&select=*,logoAsset.*";

            if (offset > 0) {
                url += "&offset=" + offset;
            }

            get(url, handler, ShopList.class);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public void getMarkets(AlmezoApiHandler<MarketList> handler) {
        get(BASE_URL + "/market/area", handler, MarketList.class);
    }

    public void getCategories(AlmezoApiHandler<CategoryList> handler) {
        get(CATEGORY_URL, handler, CategoryList.class);
    }

    /**
     * Same path as getSign, but the reply is parsed as AlipaySign instead of Order.
     */
    public void getOrderSign(String orderID, AlmezoApiHandler<AlipaySign> handler) {
        String url = ORDER_URL + "/" + orderID + "/sign";
        get(url, handler, AlipaySign.class);
    }

    /**
     * Uses the UPC host rather than BASE_URL, like the other category and sku lookups below.
     */
    public void getProductCategories(AlmezoApiHandler<ProductCategoryList> handler) {
        String url = UPC_BASE_URL + "/category";
        get(url, handler, ProductCategoryList.class);
    }

    public void getProductSubCategories(String catID, AlmezoApiHandler<ProductCategoryList> handler) {
        String url = UPC_BASE_URL + "/category/" + catID + "/subCategories";
        url += "?expand=subCategories&select=*,subCategories.*";
        get(url, handler, ProductCategoryList.class);
    }

    /**
     * Here the query becomes part of the path, so the URI constructor quotes it as path text; the
     * "?expand" suffix and optional offset are appended after encoding. For example ("milk", 0)
     * gives "/sku/search/milk?expand=category&select=*,category.*" on UPC_SERVER's host and port.
     */
    public void searchSku(String query, int offset, AlmezoApiHandler<SkuList> handler) {
        try {
            URI uri = new URI("http", null, UPC_SERVER.getHost(), UPC_SERVER.getPort(), "/sku/search/" + query, null, null);
            String url = uri.toASCIIString();
            url += "?expand=category&select=*,category.*";

            if (offset > 0) {
                url += "&offset=" + offset;
            }
            get(url, handler, SkuList.class);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * The upc code is appended to the path as given.
     */
    public void getSkuByUpc(String upc, AlmezoApiHandler<Sku> handler) {
        String url = UPC_BASE_URL + "/sku/upc/" + upc;
        url += "?expand=category&select=*,category.*";
        get(url, handler, Sku.class);
    }

    public void getUserFull(AlmezoApiHandler<User> handler) {
        get(USER_URL + "?expand=asset,shop,shop.logoAsset,shop.coverAsset,shop.owner&select=*,asset.*,shop.*,shop.logoAsset.*,shop.coverAsset.*,shop.owner.*", handler, User.class);
    }

    /**
     * Updates are POSTs to /user/{username}; the helpers below each send a fresh User with a
     * single field set, so Gson serializes only that field.
     */
    public void updateUser(String username, User payload, AlmezoApiHandler<User> handler) {
        String url = USER_URL + "/" + username;
        post(url, payload, handler, User.class);
    }

    /**
     * Only ApiID is copied into a new Asset; when asset is null the User is sent with its asset
     * left unset.
     */
    public void updateUserAsset(String username, Asset asset, AlmezoApiHandler<User> handler) {
        User u = new User();

        if (asset != null) {
            u.asset = new Asset();
            u.asset.ApiID = asset.ApiID;
        }
        updateUser(username, u, handler);
    }

    public void updateUserNickname(String username, String nickname, AlmezoApiHandler<User> handler) {
        User u = new User();
        u.nickname = nickname;
        updateUser(username, u, handler);
    }

    public void updateUserGender(String username, String gender, AlmezoApiHandler<User> handler) {
        User u = new User();
        u.gender = gender;
        updateUser(username, u, handler);
    }

    /**
     * The href is used verbatim as the full URL, with no expand parameters.
     */
    public void getAssetByHref(String href, AlmezoApiHandler<Asset> handler) {
        get(href, handler, Asset.class);
    }

    /**
     * A GET to the conversation's href plus "/read" marks it read; the href must not carry a query
     * string.
     */
    public void notifyConversationRead(String href, AlmezoApiHandler<Conversation> handler) {
        String url = href + "/read";
        get(url, handler, Conversation.class);
    }

    public void createConversation(Conversation conversation, AlmezoApiHandler<Conversation> handler) {
        String url = CONVERSATION_URL;
        post(url, conversation, handler, Conversation.class);
    }

    /**
     * Fetches a conversation's messages in one page (limit=99999) and stores them. Unless fetchAll
     * is true, it asks only for messages after the newest stored one: a last stored message whose
     * time is 5000 ms adds "&lastUpdate=5000". With nothing stored, lastUpdateTime stays 0 and the
     * full list is requested. fetchAll is a Boolean unboxed by !fetchAll, so it must not be null.
     */
    public void getMessages(Conversation conversation, Boolean fetchAll) {
        String url = CONVERSATION_URL + "/" + conversation.ApiID + "/messages?limit=99999";
        Message lastMessage = DataStore.from(mCtx).GetLastMessage(conversation.ApiID);
        long lastUpdateTime = 0;

        if (lastMessage != null) {
            lastUpdateTime = lastMessage.time.getTime();
        }

        if (lastUpdateTime > 0 && !fetchAll) {
            url += "&lastUpdate=" + lastUpdateTime;
        }

        // A full fetch skips the follow-up verifyMessages, which stops verify, getMessages(true),
        // verify from repeating when the counts still differ.
        final boolean hasVerified = fetchAll;

        AlmezoApiHandler<MessageList> handler = new AlmezoApiHandler<MessageList>() {
            @Override
            public void onSuccess(int statusCode, MessageList response) {
                // Storing and verifying run on a new thread, so the DataStore write happens off
                // the thread that delivers the response. Verification starts only after the store
                // finishes, so the count it reads includes this batch. The caller supplies no
                // handler and is not told when this completes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DataStore.from(mCtx).NewStoreMessage(response, conversation);
                        if (!hasVerified) {
                            verifyMessages(conversation);
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // Failures are only logged; nothing retries, and stored messages stay as they
                // were.
                Log.e(TAG, "FAILURE: getMessages");
            }
        };

        get(url, handler, MessageList.class);
    }

    // Compares the stored message count with the server total and refetches everything on mismatch.
    private void verifyMessages(Conversation conversation) {
        // Loads every stored message only to count them; this runs on the background thread
        // started by getMessages.
        ArrayList<Message> msgs = DataStore.from(mCtx).GetMessages(conversation.ApiID);
        final int dbTotal = msgs.size();
        // limit=1 with select=none keeps the reply small; only its total field is read.
        String url = CONVERSATION_URL + "/" + conversation.ApiID + "/messages?limit=1&select=none";

        AlmezoApiHandler<MessageList> handler = new AlmezoApiHandler<MessageList>() {
            @Override
            public void onSuccess(int statusCode, MessageList response) {
                int apiTotal = response.total;

                if (DEBUG) Log.i(TAG, "VERIFY: DBTotal = " + dbTotal + " , API Total = " + apiTotal);
                // For example, 40 stored against 42 on the server calls getMessages(conversation,
                // true), which refetches without lastUpdate and does not verify again; equal
                // counts end the sync here.
                if (dbTotal != apiTotal) {
                    getMessages(conversation, true);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                Log.e(TAG, "ERROR: verifyMessages");
            }
        };

        get(url, handler, MessageList.class);
    }

    public void PostShopApply(ShopApply model, AlmezoApiHandler<ShopApply> handler) {
        post(APPLY_URL, model, handler, ShopApply.class);
    }

    /**
     * POSTs a Shop carrying only almeZoNumber to APPLY_URL + "/almezoNumber"; how the server
     * reports an existing number is carried in the handler callback.
     */
    public void checkAlmezoNumberExists(String almezoNumber, AlmezoApiHandler<Shop> handler) {
        Shop shop = new Shop();
        shop.almeZoNumber = almezoNumber;
        post(APPLY_URL + "/almezoNumber", shop, handler, Shop.class);
    }

    /**
     * Overload of getGeocode that takes a free-text address and returns a Geocode. URLEncoder
     * applies form encoding, so "a b" becomes "/sys/geocode?address=a+b"; the address is appended
     * after the URI's ASCII form. Either exception prints a trace and no request is sent.
     */
    public void getGeocode(String address, AlmezoApiHandler<Geocode> handler) {
        try {
            URI uri = new URI("http", null, API_SERVER.getHost(), API_SERVER.getPort(), "/sys/geocode", null, null);
            String url = uri.toASCIIString() + "?address=" + URLEncoder.encode(address, "UTF-8");
            get(url, handler, Geocode.class);
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The href must carry no query string, since "?expand" is appended directly to it.
     */
    public void getAddress(String href, AlmezoApiHandler<Address> handler) {
        String url = href;
        url += "?expand=landmark&select=*,landmark.*";
        get(url, handler, Address.class);
    }

    /**
     * The username passes through URI path quoting before "/addresses" and the expand/select pair
     * are appended; for example "bob" gives
     * "/user/bob/addresses?expand=user,landmark&select=*,user.*,landmark.*".
     */
    public void getUserAddresses(String username, AlmezoApiHandler<AddressList> handler) {
        try {
            URI uri = new URI("http", null, API_SERVER.getHost(), API_SERVER.getPort(), "/user/" + username, null, null);
            String url = uri.toASCIIString();
            url += "/addresses?expand=user,landmark&select=*,user.*,landmark.*";
            get(url, handler, AddressList.class);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same URI construction as getUserAddresses, ending in "/defaultAddress" and expanding only
     * landmark.
     */
    public void getDefaultAddress(String username, AlmezoApiHandler<Address> handler) {
        try {
            URI uri = new URI("http", null, API_SERVER.getHost(), API_SERVER.getPort(), "/user/" + username, null, null);
            String url = uri.toASCIIString();
            url += "/defaultAddress?expand=landmark&select=*,landmark.*";
            get(url, handler, Address.class);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path as getUserAddresses without a query; the full Address argument is serialized as
     * the body.
     */
    public void addAddress(String username, Address address, AlmezoApiHandler<Address> handler) {
        try {
            URI uri = new URI("http", null, API_SERVER.getHost(), API_SERVER.getPort(), "/user/" + username, null, null);
            String url = uri.toASCIIString();
            url += "/addresses";
            post(url, address, handler, Address.class);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only receiver, telephone, address and addressName are copied from the argument into a fresh
     * Address before it is posted to /address/{id}.
     */
    public void updateAddress(String addressID, Address address, AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + addressID;
        Address addr = new Address();
        addr.receiver = address.receiver;
        addr.telephone = address.telephone;
        addr.address = address.address;
        addr.addressName = address.addressName;
        post(url, addr, handler, Address.class);
    }

    /**
     * Deletion is a POST to the address with isDelete set on an otherwise fresh Address, not an
     * HTTP DELETE.
     */
    public void deleteAddress(String addressID, AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + addressID;
        Address addr = new Address();
        addr.isDelete = true;
        post(url, addr, handler, Address.class);
    }

    /**
     * Same pattern as deleteAddress, with isDefault set instead.
     */
    public void setDefaultAddress(String addressID, AlmezoApiHandler<Address> handler) {
        String url = ADDRESS_URL + "/" + addressID;
        Address addr = new Address();
        addr.isDefault = true;
        post(url, addr, handler, Address.class);
    }

    public void getScenes(AlmezoApiHandler<SceneList> handler) {
        String url = SCENE_URL;
        url += "?expand=asset";
        url += "&select=*,asset.*";

        get(url, handler, SceneList.class);
    }

    /**
     * Location comes from AppState.Lat and AppState.Lng at call time; the path already ends in
     * "?", so lat follows directly.
     */
    public void getSceneData(String sceneID, AlmezoApiHandler<ShopSectionList> handler) {
        String url = SCENE_URL + "/" + sceneID + "/recommendLatLng?";
        url += "lat=" + AppState.Lat + "&lng=" + AppState.Lng;
        url += "&" + "expand=shops.logoAsset,shops.coverAsset";
        url += "&" + "select=*,shops.*,shops.logoAsset.*,shops.coverAsset.*";

        get(url, handler, ShopSectionList.class);
    }


    public void postReview(String shopID, Review review, AlmezoApiHandler<Review> handler) {
        String url = SHOP_URL + "/" + shopID + "/reviews";
        post(url, review, handler, Review.class);
    }


    /**
     * Fetches one shop with its logo and cover assets expanded.
     */
    public void getShop(String shopID, AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + shopID + "?expand=logoAsset,coverAsset&select=*,logoAsset.*,coverAsset.*";
        get(url, handler, Shop.class);
    }

    /**
     * replace turns SHOP_URL's "/shop" suffix into "/ad/shop". lat and lng are sent even when
     * null, unlike searchShops; for example offset 10 appends "&offset=10", while 0 sends none.
     */
    public void getNewRecommendShop(String lat, String lng, int offset, AlmezoApiHandler<NewRecommendShopList> handler) {
        String url = SHOP_URL.replace("/shop", "/ad/shop") + "?lat=" + lat + "&lng=" + lng + "&expand=shop,shop.logoAsset&select=*,shop.*,shop.logoAsset.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, NewRecommendShopList.class);
    }

    public void getShopBrowseCount(String shopID, AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + shopID + "/browse";
        get(url, handler, Shop.class);
    }

    /**
     * Looks a shop up by its number under "/shop/code/" with the same expansions as getShop.
     */
    public void getShopFromShopCode(String almezoNumber, AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/code/" + almezoNumber + "?expand=logoAsset,coverAsset&select=*,logoAsset.*,coverAsset.*";
        get(url, handler, Shop.class);
    }


    /**
     * Same request as searchShops without any location parameters.
     */
    public void searchShop(String query, int offset, AlmezoApiHandler<ShopList> handler) {
        try {
            URI uri = new URI("http", null, API_SERVER.getHost(), API_SERVER.getPort(), "/shop/search", "key=" + query, null);
            String url = uri.toASCIIString();

            url += "&expand=logoAsset&select=*,logoAsset.*";

            if (offset > 0) {
                url += "&offset=" + offset;
            }

            get(url, handler, ShopList.class);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * The four corners of a map box are concatenated as given into "/shop/random".
     */
    public void getMapShops(String lowLat, String lowLng, String upLat, String upLng, AlmezoApiHandler<ShopList> handler) {
        String url = SHOP_URL + "/random?";

        url += "lowLat=" + lowLat + "&lowLng=" + lowLng + "&upLat=" + upLat + "&upLng=" + upLng;
        url += "&expand=logoAsset&select=*,logoAsset.*";

        get(url, handler, ShopList.class);
    }

    /**
     * Location comes from AppState at call time; category, range and order are each added only
     * when non-null, and offset only when positive. For example ("3", null, "dist", 0, h) yields
     * "/shop/latLng?lat=..&lng=..&expand=logoAsset,coverAsset&select=*,logoAsset.*,coverAsset.*&category=3&order=dist".
     */
    public void getShops(String category, String range, String order, int offset, AlmezoApiHandler<ShopList> handler) {
        String url = SHOP_URL + "/latLng?";
        url += "lat=" + AppState.Lat + "&lng=" + AppState.Lng;
        url += "&expand=logoAsset,coverAsset";
        url += "&select=*,logoAsset.*,coverAsset.*";

        if (offset > 0) {
            url += "&offset=" + offset;
        }

        if (category != null) {
            url += "&category=" + category;
        }

        if (range != null) {
            url += "&range=" + range;
        }

        if (order != null) {
            url += "&order=" + order;
        }

        get(url, handler, ShopList.class);
    }

    /**
     * offset and limit are each sent only when positive, so passing 0 leaves both to the server's
     * defaults.
     */
    public void getShopFans(String shopID, int offset, int limit, AlmezoApiHandler<FansList> handler) {
        String url = SHOP_URL + "/" + shopID + "/fans?expand=user,user.asset&select=*,user.*,user.asset.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }

        if (limit > 0) {
            url += "&limit=" + limit;
        }

        get(url, handler, FansList.class);
    }

    public void modifyShopTime(String shopID, Shop payload, AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + shopID + "/time";
        post(url, payload, handler, Shop.class);
    }

    public void modifyShop(String shopID, Shop payload, AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + shopID;
        post(url, payload, handler, Shop.class);
    }

    /**
     * POSTs to the shop's own href, copying only introduction and almeZoNumber into a fresh Shop.
     */
    public void update(Shop shop, AlmezoApiHandler<Shop> handler) {
        String url = shop.href;
        Shop s = new Shop();
        s.introduction = shop.introduction;
        s.almeZoNumber = shop.almeZoNumber;
        post(url, s, handler, Shop.class);
    }

    /**
     * POSTs a Shop carrying only isVisit to the shop's href plus "/visit".
     */
    public void changeShopVisit(Shop shop, boolean isVisit, AlmezoApiHandler<Shop> handler) {
        String url = shop.href + "/visit";
        Shop s = new Shop();
        s.isVisit = isVisit;
        post(url, s, handler, Shop.class);
    }

    /**
     * Lists favourite shops with shop, logo, cover and owner expanded; offset is sent only when
     * positive.
     */
    public void getFavShops(int offset, AlmezoApiHandler<ShopPreferenceList> handler) {
        String url = SHOP_URL + "/fav?expand=shop,shop.logoAsset,shop.coverAsset,shop.owner&select=*,shop.*,shop.logoAsset.*,shop.coverAsset.*,shop.owner.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, ShopPreferenceList.class);
    }


    /**
     * Same URL as the first page of getMyVipShop, but the reply is parsed as a ShopNewFavList.
     */
    public void getNewFavs(AlmezoApiHandler<ShopNewFavList> handler) {
        String url = SHOP_URL + "/newFav?expand=shop,shop.logoAsset&select=*,shop.*,shop.logoAsset.*";
        get(url, handler, ShopNewFavList.class);
    }


    /**
     * The body is a ShopPreference whose nested Shop carries only apiId; cancelFavShop sends the
     * same body to "/fav/cancel".
     */
    public void favShop(String shopID, AlmezoApiHandler<ShopPreference> handler) {
        String url = SHOP_URL + "/fav";
        ShopPreference pref = new ShopPreference();
        pref.shop = new Shop();
        pref.shop.apiId = shopID;
        post(url, pref, handler, ShopPreference.class);
    }

    public void cancelFavShop(String shopID, AlmezoApiHandler<ShopPreference> handler) {
        String url = SHOP_URL + "/fav/cancel";
        ShopPreference pref = new ShopPreference();
        pref.shop = new Shop();
        pref.shop.apiId = shopID;
        post(url, pref, handler, ShopPreference.class);
    }

    /**
     * Unlike most list calls here, offset is always included, even when it is 0.
     */
    public void getShopPosts(String shopID, int offset, AlmezoApiHandler<PostList> handler) {
        String url = SHOP_URL + "/" + shopID + "/posts?expand=assets&select=*,assets.*&offset=" + offset;
        get(url, handler, PostList.class);
    }

    /**
     * Asks for a one-item page of the shop's posts.
     */
    public void getPostCount(String shopID, AlmezoApiHandler<PostList> handler) {
        String url = SHOP_URL + "/" + shopID + "/posts?limit=1";
        get(url, handler, PostList.class);
    }

    public void getPostGroups(AlmezoApiHandler<PostGroupList> handler) {
        String url = POSTGROUP_URL + "?expand=asset,grayAsset&select=*,asset.*,grayAsset.*";

        get(url, handler, PostGroupList.class);
    }

    /**
     * type is appended as given to productType; offset is sent only when positive.
     */
    public void getShopDetailProductsByType(String shopID, String type, int offset,
                                            AlmezoApiHandler<ProductList> handler) {
        String url = SHOP_URL + "/" + shopID + "/provider/typeProduct?productType=" + type;
        url += "&expand=asset,assets";
        url += "&select=*,asset.*,assets.*";

        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, ProductList.class);
    }


    /**
     * Uses AppState.Lat and AppState.Lng at call time and expands each post's shop, its assets and
     * owner.
     */
    public void getPostGroupData(String groupID, int offset, AlmezoApiHandler<PostList> handler) {
        String url = POSTGROUP_URL + "/" + groupID + "/postsLatLng?";
        url += "lat=" + AppState.Lat + "&lng=" + AppState.Lng;
        url += "&expand=shop,shop.logoAsset,shop.coverAsset,assets,shop.owner";
        url += "&select=*,shop.*,shop.logoAsset.*,shop.coverAsset.*,assets.*,shop.owner.*";

        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, PostList.class);
    }

    public void createPost(String shopID, Post post, AlmezoApiHandler<Post> handler) {
        String url = SHOP_URL + "/" + shopID + "/posts";
        post(url, post, handler, Post.class);
    }

    /**
     * Sends a Read whose nested Post carries only apiID; likePost and cancelLikePost send the same
     * body to their own endpoints.
     */
    public void readPost(String postID, AlmezoApiHandler<Read> handler) {
        String url = POST_READ_URL;
        Read r = new Read();
        r.post = new Post();
        r.post.apiID = postID;
        post(url, r, handler, Read.class);
    }


    public void likePost(String postID, AlmezoApiHandler<Read> handler) {
        String url = POST_LIKE_URL;
        Read r = new Read();
        r.post = new Post();
        r.post.apiID = postID;
        post(url, r, handler, Read.class);
    }

    /**
     * Expands both the commenting user and the replied-to user with their assets.
     */
    public void getPostCommentsList(String postID, int offset, AlmezoApiHandler<PostCommentsList> handler) {
        String url = POST_URL + "/" + postID + "/comments";
        url += "?expand=user,user.asset,replyUser,replyUser.asset&select=*,user.*,replyUser.*,user.asset.*,replyUser.asset.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }

        get(url, handler, PostCommentsList.class);
    }

    public void postPostComment(String postID, PostComments com, AlmezoApiHandler<PostComments> handler) {
        String url = POST_URL + "/" + postID + "/comments";
        post(url, com, handler, PostComments.class);
    }

    public void cancelLikePost(String postID, AlmezoApiHandler<Read> handler) {
        String url = POST_LIKE_CANCEL_URL;
        Read r = new Read();
        r.post = new Post();
        r.post.apiID = postID;
        post(url, r, handler, Read.class);
    }


    public void getProduct(String id, AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + id + "?expand=asset,assets,productCategory,shelf,shop,shop.logoAsset"
                + "&select=*,asset.*,assets.*,productCategory.*,shelf.*,shop.*,shop.logoAsset.*";
        get(url, handler, Product.class);
    }

    /**
     * The href must carry no query string, since "?expand" is appended to it.
     */
    public void getProductByHref(String href, AlmezoApiHandler<Product> handler) {
        String url = href;
        url += "?expand=asset&select=*,asset.*";
        get(url, handler, Product.class);
    }

    public void addProduct(String ShopID, Product payload, AlmezoApiHandler<Product> handler) {
        String url = SHOP_URL + "/" + ShopID + "/products";
        post(url, payload, handler, Product.class);
    }

    public void modifyProduct(String productID, Product payload, AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + productID;
        post(url, payload, handler, Product.class);
    }


    /**
     * Same URL shape as searchShops: only key is URI-quoted, location is added when both values
     * are non-null, and offset only when positive.
     */
    public void searchProducts(String query, String lat, String lng, int offset, AlmezoApiHandler<ProductList> handler) {
        try {
            URI uri = new URI("http", null, API_SERVER.getHost(), API_SERVER.getPort(), "/product/searchLatLng", "key=" + query, null);
            String url = uri.toASCIIString();

            if (lat != null && lng != null) {
                url += "&lat=" + lat;
                url += "&lng=" + lng;
            }

            url += "&expand=asset,shop,assets&select=*,asset.*,shop.*,assets.*";

            if (offset > 0) {
                url += "&offset=" + offset;
            }

            get(url, handler, ProductList.class);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public void getMessageByHref(String href, AlmezoApiHandler<Message> handler) {
        String url = href;
        get(url, handler, Message.class);
    }

    /**
     * Wraps the caller's handler so a successful reply is written to DataStore before the caller's
     * onSuccess runs; unlike getMessages, this store happens on the delivery thread. Failures pass
     * through unchanged. handler must be non-null, since the wrapper calls it directly.
     */
    public void postMessage(Conversation conversation, Message message, AlmezoApiHandler<Message> handler) {
        String url = CONVERSATION_URL + "/" + conversation.ApiID + "/messages";
        AlmezoApiHandler<Message> newHandler = new AlmezoApiHandler<Message>() {
            @Override
            public void onSuccess(int statusCode, Message response) {
                DataStore.from(mCtx).StoreMessage(response, conversation);
                handler.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                handler.onFailure(statusCode, response);
            }
        };

        post(url, message, newHandler, Message.class);
    }

    /**
     * Expands shop, initiator and messages in a single request; the href must carry no query
     * string.
     */
    public void getConversationByHref(String href, AlmezoApiHandler<Conversation> handler) {
        String url = href + "?expand=shop,initiatedBy,messages,initiatedBy.asset.*,shop.logoAsset.*" +
                "&select=*,shop.*,initiatedBy.*,messages.*,initiatedBy.asset.*,shop.logoAsset.*";
        get(url, handler, Conversation.class);
    }

    /**
     * Lets only one getLatestConversations request run at a time; a call made while one is pending
     * returns at once, and its handler receives no callback.
     */
    private boolean isLoading = false;

    public void getLatestConversations(AlmezoApiHandler<ConversationList> handler) {
        if (isLoading) {
            return;
        } else {
            isLoading = true;
        }

        // limit=9999 asks for all changed conversations in one page.
        String url = CONVERSATION_URL + "/new/latest?expand=shop,initiatedBy,initiatedBy.asset,shop.logoAsset";
        url += "&select=*,shop.*,initiatedBy.*,initiatedBy.asset.*,shop.logoAsset.*&limit=9999";

        // The time saved after the last successful refresh becomes lastUpdate, so only
        // conversations changed since then are requested; with no saved value the default 0 leaves
        // the parameter off and all are fetched.
        long lastRefreshTime = mCtx.getSharedPreferences( "QM",Context.MODE_PRIVATE ).getLong( "LastRefreshTime", 0 );

        if (lastRefreshTime > 0) {
            url += "&lastUpdate=" + lastRefreshTime;
        }

        AlmezoApiHandler<ConversationList> newHandler = new AlmezoApiHandler<ConversationList>() {
            @Override
            public void onSuccess(int statusCode, ConversationList response) {

                Log.i("time", String.valueOf(new Date().getTime()));
                // Conversations are stored first, then each one starts its own getMessages
                // request; ten conversations mean ten message requests plus up to ten verify
                // requests.
                DataStore.from(mCtx).NewStoreConversation( response );

                for (Conversation c : response.items) {
                    getMessages(c, false);
                }

                Log.i("time", String.valueOf(new Date().getTime()));

                // The first item's lastUpdateTime becomes the next lastUpdate. An empty reply
                // leaves the saved time unchanged, so the next call asks from the same point.
                // commit() writes the preference synchronously.
                if (response.items.size() > 0) {
                    Conversation lastC = response.items.get(0);
                    long lastTime = lastC.lastUpdateTime.getTime();

                    // Store LastRefreshTime here:
                    SharedPreferences sp = mCtx.getSharedPreferences( "QM", Context.MODE_PRIVATE);
                    sp.edit().putLong( "LastRefreshTime", lastTime ).commit();
                }

                // Cleared before the caller's handler runs, so the handler may start another
                // refresh at once; the failure path clears it too, so a failed request does not
                // block later calls.
                isLoading = false;

                handler.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                isLoading = false;
                handler.onFailure(statusCode, response);
            }
        };

        get(url, newHandler, ConversationList.class);
    }

    /**
     * The href must carry no query string, since "?expand" is appended to it.
     */
    public void getLink(String href, AlmezoApiHandler<Link> handler) {
        String url = href;
        url += "?expand=asset&select=*,asset.*";
        get(url, handler, Link.class);
    }

    public void createLink(Link link, AlmezoApiHandler<Link> handler) {
        String url = LINK_URL;
        post(url, link, handler, Link.class);
    }

    /**
     * score 1 or -1 adds that filter; any other value, such as 0, returns reviews of every score.
     */
    public void getShopReviews(String shopID, int score, int offset, AlmezoApiHandler<ReviewList> handler) {
        String url = SHOP_URL + "/" + shopID + "/reviews?expand=user,user.asset&select=*,user.*,user.asset.*";
        if (score == 1) {
            url += "&score=1";
        }
        if (score == -1) {
            url += "&score=-1";
        }

        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, ReviewList.class);
    }

    public void checkShopIsReviewed(String shopID, AlmezoApiHandler<ShopReviewed> handler) {
        String url = SHOP_URL + "/" + shopID + "/reviewed";
        get(url, handler, ShopReviewed.class);
    }

    /**
     * Expands category, shelf, assets and shop logo; offset is sent only when positive.
     */
    public void getShopProducts(String shopID, int offset, AlmezoApiHandler<ProductList> handler) {
        String url = SHOP_URL + "/" + shopID + "/products?";
        url += "expand=asset,productCategory,shelf,assets,shop,shop.logoAsset";
        url += "&select=*,asset.*,productCategory.*,shelf.*,assets.*,shop.*,shop.logoAsset.*";

        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, ProductList.class);
    }

    /**
     * The path ends in "?", so offset 20 gives "/shelfs?&offset=20", and 0 leaves the bare "?".
     */
    public void getShelfList(String shopID, int offset, AlmezoApiHandler<ShelfList> handler) {
        String url = SHOP_URL + "/" + shopID + "/shelfs?";

        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, ShelfList.class);
    }

    /**
     * Returns the shop's shelves with their products and product assets in a single request.
     */
    public void getShopAllProducts(String shopID, AlmezoApiHandler<NewShelfProductList> handler) {
        String url = SHOP_URL + "/" + shopID + "/shelfProducts";
        url += "?expand=products,products.asset,products.assets";
        url += "&select=*,products.*,products.asset.*,products.assets.*";
        get(url, handler, NewShelfProductList.class);
    }

    public void getShopRecommendProducts(String shopID, AlmezoApiHandler<ProductList> handler) {
        String url = SHOP_URL + "/" + shopID + "/recommendProducts";
        url += "?expand=asset";
        url += "&select=*,asset.*";
        get(url, handler, ProductList.class);
    }

    public void getShopTimeProducts(String shopID, AlmezoApiHandler<ProductList> handler) {
        String url = SHOP_URL + "/" + shopID + "/timeProducts";
        url += "?expand=asset";
        url += "&select=*,asset.*";
        get(url, handler, ProductList.class);
    }

    /**
     * Unlike getShops, location comes from the arguments, not from AppState.
     */
    public void getHomeProducts( String Lat ,String Lng,
                                 AlmezoApiHandler<ProductList> handler) {
        String url = PRODUCT_URL +"/" +"/time?";
        url += "lat=" + Lat;
        url += "&lng=" + Lng;
        url += "&expand=asset";
        url += "&select=*,asset.*";
        get(url, handler, ProductList.class);
    }


    /**
     * state=true is always sent, so this request never omits the state filter.
     */
    public void getShelfProducts(String shelfID, int offset, AlmezoApiHandler<ProductList> handler) {
        String url = SHELF_URL + "/" + shelfID +"/products?";
        url += "state=true";
        url += "&expand=asset,productCategory,assets";
        url += "&select=*,asset.*,productCategory.*,assets.*";

        if (offset > 0) {
            url += "&offset=" + offset;
        }

        get(url, handler, ProductList.class);
    }

    public void modifyProductState(String productID, Product payload, AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + productID + "/state";
        post(url, payload, handler, Product.class);
    }

    /**
     * A null payload makes Gson produce the JSON text "null", which becomes the request body; the
     * other null-payload POSTs below send the same.
     */
    public void modifyGroupProductStateConfirm(String productID, AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + productID + "/confirm";
        post(url, null, handler, Product.class);
    }

    public void modifyGroupProductStateCancel(String productID, AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + productID + "/cancel";
        post(url, null, handler, Product.class);
    }

    /**
     * limit=999 asks for every shelf in one page.
     */
    public void getShopShelfs(String shopID, AlmezoApiHandler<ShelfList> handler) {
        String url = SHOP_URL + "/" + shopID + "/shelfs?limit=999";
        get(url, handler, ShelfList.class);
    }

    public void addShelf(String shopID, Shelf payload, AlmezoApiHandler<Shelf> handler) {
        String url = SHOP_URL + "/" + shopID + "/shelfs";
        post(url, payload, handler, Shelf.class);
    }

    public void modifyShelf(String shelfID, Shelf payload, AlmezoApiHandler<Shelf> handler) {
        String url = SHELF_URL + "/" + shelfID;
        post(url, payload, handler, Shelf.class);
    }

    /**
     * The move is triggered by a GET to "/top", not a POST.
     */
    public void moveShelfTop(String shelfID, AlmezoApiHandler<Shelf> handler) {
        String url = SHELF_URL + "/" + shelfID + "/top";
        get(url, handler, Shelf.class);
    }

    public void getProductExpireHourList(AlmezoApiHandler<ProductExpireHourList> handler) {
        String url = BASE_URL + "/sys/expireHour?isProvider=true";
        get(url, handler, ProductExpireHourList.class);
    }

    /**
     * marketID is appended as given, and limit=999 asks for all categories at once.
     */
    public void getNewCategoryList(String marketID ,AlmezoApiHandler<NewCategoryList> handler){
        String url = BASE_URL + "/newCategory?marketId="+marketID+"&limit=999";
        get(url ,handler ,NewCategoryList.class );
    }

    public void getStepPrices(String productID, AlmezoApiHandler<StepPriceList> handler) {
        String url = PRODUCT_URL + "/" + productID + "/prices";
        get(url, handler, StepPriceList.class);
    }

    public void editProductIsRecommend(String productID, Product payload, AlmezoApiHandler<Product> handler) {
        String url = PRODUCT_URL + "/" + productID + "/recommend";
        post(url, payload, handler, Product.class);
    }

    /**
     * Expands shop, user and courier company; getOrderByHref fetches without expansions.
     */
    public void getOrder(String orderID, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID;
        url += "?expand=shop,user,courierCompany&select=*,shop.*,user.*,courierCompany.*";
        get(url, handler, Order.class);
    }

    public void getOrderByHref(String href, AlmezoApiHandler<Order> handler) {
        String url = href;
        get(url, handler, Order.class);
    }

    public void getOrderProducts(String orderID, AlmezoApiHandler<OrderProductList> handler) {
        String url = ORDER_URL + "/" + orderID + "/products";
        get(url, handler, OrderProductList.class);
    }

    /**
     * Logs the URL under the "CreatOrder" tag whether or not DEBUG is set.
     */
    public void creatOrder(String shopID, Order order, AlmezoApiHandler<Order> handler) {
        String url = SHOP_URL + "/" + shopID + "/orders";
        Log.i("CreatOrder", "PostUrl:" + url);
        post(url, order, handler, Order.class);
    }

    public void editOrderPrice(String orderID, Order order, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/price";
        post(url, order, handler, Order.class);
    }

    public void checkOrderDealNumber(String orderID, Order order, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/checkDealNumber";
        post(url, order, handler, Order.class);
    }

    /**
     * Same path as editOrderCourier, but with a Courier body and a Courier reply.
     */
    public void editCourier(String orderID, Courier courier, AlmezoApiHandler<Courier> handler) {
        String url = ORDER_URL + "/" + orderID + "/courier";
        post(url, courier, handler, Courier.class);
    }

    public void applicationRefund(String orderID, Order post, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/applicationRefund";
        post(url, post, handler, Order.class);
    }

    public void editOrderCourier(String orderID, Order order, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/courier";
        post(url, order, handler, Order.class);
    }

    public void editOrderPay(String orderID, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/pay";
        post(url, null, handler, Order.class);
    }


    /**
     * The Object parameter is not used; the body is the JSON text "null", and the same holds for
     * the four methods that follow.
     */
    public void editOrderCancel(String orderID, Object o, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/cancel";
        post(url, null, handler, Order.class);
    }

    public void editOrderCancelRefund(String orderID, Object o, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/cancelRefund";
        post(url, null, handler, Order.class);
    }

    public void editOrderConfirm(String orderID, Object o, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/confirm";
        post(url, null, handler, Order.class);
    }

    public void editOrderReceive(String orderID, Object o, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/receive";
        post(url, null, handler, Order.class);
    }

    public void editOrderAgreeRefund(String orderID, Object o, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/agreeRefund";
        post(url, null, handler, Order.class);
    }

    /**
     * Same path as getOrderSign, but the reply is parsed as an Order.
     */
    public void getSign(String orderID, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/sign";
        get(url, handler, Order.class);
    }

    public void getLogisticsList(AlmezoApiHandler<LogisticsList> handler) {
        String url = COURIER_URL + "/list";
        get(url, handler, LogisticsList.class);
    }

    /**
     * state is always sent as given, even when null; offset is sent only when positive.
     */
    public void getShopOrderList(String shopID, String state, int offset, AlmezoApiHandler<OrderList> handler) {
        String url = SHOP_URL + "/" + shopID + "/orders?state=" + state;
        url += "&expand=shop,asset,user,user.asset&select=*,shop.*,asset.*,user.*,shop.logoAsset.*,user.asset.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, OrderList.class);
    }

    public void getUserOrderList(String state, int offset, AlmezoApiHandler<OrderList> handler) {
        String url = USER_URL + "/orders?state=" + state;
        url += "&expand=shop,asset,user&select=*,shop.*,asset.*,user.*,shop.logoAsset.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, OrderList.class);
    }

    /**
     * Like getShopOrderList, plus a time parameter appended as given.
     */
    public void getShopOrderListNew(String shopID, String state, String time, int offset, AlmezoApiHandler<OrderList> handler) {
        String url = SHOP_URL + "/" + shopID + "/orders?state=" + state +"&time="+time;
        url += "&expand=shop,asset,user,user.asset&select=*,shop.*,asset.*,user.*,shop.logoAsset.*,user.asset.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, OrderList.class);
    }

    public void getShopPrivileges(String shopID, AlmezoApiHandler<Privileges> handler) {
        String url = SHOP_URL + "/" + shopID + "/discounts";
        get(url, handler, Privileges.class);
    }

    public void addShopPrivilege(String shopID, Privilege post, AlmezoApiHandler<Privilege> handler) {
        String url = SHOP_URL + "/" + shopID + "/discounts";
        post(url, post, handler, Privilege.class);
    }

    /**
     * Builds the full discount URL and hands it to AlmezoClient.with(mCtx).deletePrivilege instead
     * of this class's queue.
     */
    public void deleteShopPrivilege(String privilegeID, Privilege post, AlmezoApiHandler<Privilege> handler) {
        String url = BASE_URL + "/discount/" + privilegeID;
        AlmezoClient.with(mCtx).deletePrivilege(url, post, handler);
    }

    public void getShopDetailPrivileges(String shopID, AlmezoApiHandler<ShopDetailPrivilege> handler) {
        String url = SHOP_URL + "/" + shopID + "/showDiscount";
        get(url, handler, ShopDetailPrivilege.class);
    }

    /**
     * price is concatenated with Java's double formatting, so 10 becomes "price=10.0";
     * invalidPrice is added only when above 0.
     */
    public void getCurrentOrderPrivilege(String shopID, double price,double invalidPrice, AlmezoApiHandler<CurrentPrivilege> handler) {
        String url = SHOP_URL + "/" + shopID + "/maxDiscount?price="+price;
        if (invalidPrice > 0){
            url += "&invalidPrice=" + invalidPrice;
        }
        get(url, handler, CurrentPrivilege.class);
    }
    /**
     * This overload POSTs the whole order; isSelfTake is added as the only query parameter when it
     * is non-zero.
     */
    public void getCurrentOrderPrivilege(String shopID, Order post,int isSelfTake,AlmezoApiHandler<CurrentPrivilege> handler) {
        String url = SHOP_URL + "/" + shopID + "/maxDiscount";
        if(isSelfTake != 0){
            url += "?isSelfTake=" + isSelfTake;
        }
        post(url, post, handler, CurrentPrivilege.class);
    }

    public void Flows (String shopID, Privilege post,AlmezoApiHandler<Privilege>handler){
        String url = SHOP_URL + "/" + shopID + "/flows";
        post(url, post, handler, Privilege.class);
    }

    /**
     * type is always sent; offset and limit each only when positive.
     */
    public void getShopFlows(String shopID, int type, int offset, int limit, AlmezoApiHandler<FlowsList> handler) {
        String url = SHOP_URL + "/" + shopID + "/flows?type=" + type;
        url += "&expand=order&select=*,order.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }

        if (limit > 0) {
            url += "&limit=" + limit;
        }

        get(url, handler, FlowsList.class);
    }

    /**
     * shopId and username are both query parameters on "/shop/consumes", appended as given.
     */
    public void getExpenseRecord(String shopID,String userName,int offset,AlmezoApiHandler<ExpenseRecord>handler){
        String url = SHOP_URL + "/consumes?shopId=" + shopID+"&username="+userName;
        if (offset > 0) {
            url += "&offset=" + offset;
        }

        get(url, handler, ExpenseRecord.class);
    }

    /**
     * The shop ID, not an order ID, fills the order path segment, and the code travels in the
     * query of a body-less POST.
     */
    public void checkCode(String code, String shopID, AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + shopID + "/checkCode?code=" + code;
        post(url, null, handler, Order.class);
    }

    public void getShopMoney(String shopID, AlmezoApiHandler<ShopMoney> handler) {
        String url = SHOP_URL + "/" + shopID + "/money";
        get(url, handler, ShopMoney.class);
    }

    /**
     * Same URL as getNewFavs on its first page, with offset added when positive.
     */
    public void getMyVipShop(int offset ,AlmezoApiHandler<ShopPreferenceListNew>handle ){
        String url = SHOP_URL + "/newFav";
        url += "?expand=shop,shop.logoAsset&select=*,shop.*,shop.logoAsset.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }

        get(url, handle, ShopPreferenceListNew.class);
    }

    public void FsendMessage (String shopID,Review post,AlmezoApiHandler<Review>handler){
        String url = SHOP_URL + "/" + shopID + "/groupMessage";
        post(url, post, handler, Review.class);
    }

    public void GroupMessage (String shopID,GroupMessage post,AlmezoApiHandler<GroupMessage>handler) {
        String url = SHOP_URL + "/" + shopID + "/groupMessageNew";
        post(url, post, handler, GroupMessage.class);
    }

    /**
     * username and amount travel in the query, amount formatted as a Java double (5.5 gives
     * "amount=5.5"); the body is "null".
     */
    public void addUserAmount(String shopID ,String userName, double amount, AlmezoApiHandler<Result> handler) {
        String url = SHOP_URL +"/"+shopID+"/userAmount?username="+userName+"&amount="+amount;
        post(url,null,handler,Result.class);
    }

    /**
     * Sends an HTTP DELETE to the post's own href.
     */
    public void deletePost(Post post, AlmezoApiHandler<Post> handler) {
        String url = post.href;
        delete(url, handler, Post.class);
    }

    public void modifyShopFare(String shopID, Shop payload, AlmezoApiHandler<Shop> handler) {
        String url = SHOP_URL + "/" + shopID + "/fare";
        post(url, payload, handler, Shop.class);
    }

    /**
     * Pages have a fixed size of 12 and offset is always sent, so offset 24 asks for the third
     * page.
     */
    public void getSaleProducts(String lat,
                                String lng ,int offset ,
                                AlmezoApiHandler<ProductList> handler) {
        String url = PRODUCT_URL +"/time?lat="+lat+"&lng="+lng;
        url += "&expand=asset";
        url += "&select=*,asset.*";
        url += "&limit=12&offset="+offset;
        get(url, handler, ProductList.class);
    }

    public void getAds(String lat,
                       String lng,
                       AlmezoApiHandler<AdList> handler) {
        String url = BASE_URL +"/ad/banner?lat="+lat+"&lng="+lng;
        url += "&expand=asset";
        url += "&select=*,asset.*";

        get(url, handler, AdList.class);
    }

    /**
     * The body carries the preference's own ApiID, not a shop ID.
     */
    public void moveVipTop(String prefId, AlmezoApiHandler<ShopPreference> handler) {
        String url = SHOP_URL + "/fav/top";
        ShopPreference pref = new ShopPreference();
        pref.ApiID = prefId;
        post(url, pref, handler, ShopPreference.class);
    }

    /**
     * Deletes through HTTP DELETE on /coupon/{id}.
     */
    public void deleteCoupon(Coupon coupon, AlmezoApiHandler<Coupon> handler) {
        String url = BASE_URL + "/coupon/" + coupon.ApiID;
        delete(url, handler, Coupon.class);
    }

    public void getUserCoupons(int offset, AlmezoApiHandler<UserCoupons> handler) {
        String url = BASE_URL + "/user/coupons";
        url += "?expand=coupon,coupon.shop&select=*,coupon.*,coupon.shop.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, UserCoupons.class);
    }

    /**
     * "?offset" is used because no other query parameter is present; 0 sends none.
     */
    public void getShopCoupons(String shopID, int offset, AlmezoApiHandler<Coupons> handler) {
        String url = SHOP_URL + "/" + shopID + "/coupons";
        if (offset > 0) {
            url += "?offset=" + offset;
        }
        get(url, handler, Coupons.class);
    }


    public void addCoupon(String shopID, Coupon coupon, AlmezoApiHandler<Coupon> handler) {
        String url = SHOP_URL + "/" + shopID + "/coupons";
        post(url, coupon, handler, Coupon.class);
    }

    /**
     * code and device are appended as given, without URL encoding.
     */
    public void getCouponByWeb(String beeCode, String IMEI, AlmezoApiHandler<Result> handler) {
        String url = BEE_URL + "/scan" + "?code=" + beeCode + "&device=" + IMEI;
        get(url, handler, Result.class);
    }

    public void getCouponByDetail(String ShopID, String IMEI, AlmezoApiHandler<Result> handler) {
        String url = SHOP_URL + "/" + ShopID + "/scan?device=" + IMEI;
        get(url, handler, Result.class);
    }


    public void getRechargeHint(AlmezoApiHandler<RechargeHint> handler) {
        String url = BASE_URL + "/sys/prepaid";
        get(url, handler, RechargeHint.class);
    }

    public void addRecharge(String shopID, Recharge payload, AlmezoApiHandler<Recharge> handler) {
        String url = SHOP_URL + "/" + shopID + "/prepaids";
        post(url, payload, handler, Recharge.class);
    }

    public void applyRecharge(String shopID, ApplyPrepaid payload, AlmezoApiHandler<ApplyPrepaid> handler) {
        String url = SHOP_URL + "/" + shopID + "/prepaid";
        post(url, payload, handler, ApplyPrepaid.class);
    }

    /**
     * Same single-parameter query pattern as getShopCoupons.
     */
    public void getShopPrepaidList(String shopID, int offset, AlmezoApiHandler<PrepaidList> handler) {
        String url = SHOP_URL + "/" + shopID + "/prepaids";

        if (offset > 0) {
            url += "?offset=" + offset;
        }
        get(url, handler, PrepaidList.class);
    }

    public void isDoubleDiscount(String shopID, Recharge payload, AlmezoApiHandler<Recharge> handler) {
        String url = SHOP_URL + "/" + shopID + "/useDiscount";
        post(url, payload, handler, Recharge.class);
    }

    public void deletePrepaid(String id, AlmezoApiHandler<Prepaid> handler) {
        String url = BASE_URL + "/prepaid/" + id;
        delete(url, handler, Prepaid.class);
    }

    public void getRemain(String ShopID, AlmezoApiHandler<Remain> handler) {
        String url = SHOP_URL + "/" + ShopID + "/remain";
        get(url, handler, Remain.class);
    }

    public void getWithdraw(AlmezoApiHandler<Result> handler) {
        String url = BASE_URL + "/sys/withdraw";
        get(url, handler, Result.class);
    }

    /**
     * sum is sent as sendNum.
     */
    public void getGroupPrice(String shopID, int sum, AlmezoApiHandler<Result> handler) {
        String url = SHOP_URL + "/" + shopID + "/groupPrice?sendNum=" + sum;
        get(url, handler, Result.class);
    }

    /**
     * Reuses the ProductExpireHourList model for the send-number list.
     */
    public void getGroupNumList(AlmezoApiHandler<ProductExpireHourList> handler) {
        String url = BASE_URL + "/sys/groupSendNum";
        get(url, handler, ProductExpireHourList.class);
    }

    public void ShopApplyByWholesale(Shop apply, AlmezoApiHandler<Shop> handler) {
        post(USER_URL  +"/shop", apply, handler, Shop.class);
    }

    /**
     * The state argument is sent as the type parameter.
     */
    public void getProviderProducts(String shopID, String state, int offset, AlmezoApiHandler<ProductList> handler) {
        String url = BASE_URL + "/shop/"+shopID+"/provider/products?type=" + state;
        url += "&expand=asset,productCategory,shelf,assets";
        url += "&select=*,asset.*,productCategory.*,shelf.*,assets.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, ProductList.class);
    }

    /**
     * limit is inserted before the expand/select pair and offset after it, each only when
     * positive.
     */
    public void getTypeProviderProducts(String shopID, String state,
                                        int limit, int offset,
                                        AlmezoApiHandler<ProductList> handler) {
        String url = BASE_URL + "/shop/"+shopID+"/provider/typeProduct?productType=" + state;

        if (limit > 0) {
            url += "&limit=" + limit;
        }

        url += "&expand=asset,productCategory,shelf,assets";
        url += "&select=*,asset.*,productCategory.*,shelf.*,assets.*";
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, ProductList.class);
    }

    public void getOrderListByProduct(String productID, int offset, AlmezoApiHandler<OrderList> handler) {
        String url = PRODUCT_URL + "/" + productID + "/orders";
        url += "?expand=shop,asset,user,user.asset,user.shop,user.shop.logoAsset" +
                "&select=*,shop.*,asset.*,user.*,shop.logoAsset.*,user.asset.*,user.shop.*,user.shop.logoAsset.*" ;
        if (offset > 0) {
            url += "&offset=" + offset;
        }
        get(url, handler, OrderList.class);
    }

    /**
     * Body-less POST to "/scanCode"; the body is "null".
     */
    public void CheckCodeByWholesale(String orderID,
                                     AlmezoApiHandler<Order> handler) {
        String url = ORDER_URL + "/" + orderID + "/scanCode";
        post(url, null, handler, Order.class);
    }

    /**
     * get 请求
     */
    private <T> void get(String url, final AlmezoApiHandler<T> handler, Class<T> classOfT) {
        // Each request gets a fresh header map holding only "token", read from AppState.Token at
        // call time, so a token change applies to every later request.
        if (DEBUG) Log.i(TAG, "GET " + url);

        HashMap<String, String> headers = new HashMap<>();

        headers.put("token", AppState.Token);

        final GsonRequest<T> request;
        request = new GsonRequest<>(url, classOfT, headers, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // When the server replied, the body is decoded with the charset from its headers;
                // this first block only logs it, and onFailure is called by the block below.
                if (volleyError != null && volleyError.networkResponse != null) {
                    try {
                        String resultStr = new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));

                        if (DEBUG)
                            Log.e(TAG, volleyError.networkResponse.statusCode + " @ " + resultStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (volleyError != null && volleyError.getMessage() != null) {
                        Log.e(TAG, volleyError.getMessage());
                    }


                    Log.e(TAG, "Unknown Error in Volley Request.");
                    // Status 0 marks a failure with no HTTP response, such as a timeout or no
                    // connection, and carries Volley's message instead of a body.
                    handler.onFailure(0, volleyError.getMessage());
                }

                // Decodes the body a second time and passes the real status code with it, so a
                // server error reaches onFailure exactly once.
                if (handler != null && volleyError != null && volleyError.networkResponse != null) {
                    try {
                        String resultStr = new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                        handler.onFailure(volleyError.networkResponse.statusCode, resultStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // A 5000 ms timeout with 0 retries and a multiplier of 1.0 means each GET is tried once
        // and fails after five seconds; post and delete set no policy here.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        // The listener is attached after construction because it reads the final request variable,
        // which cannot be referenced inside its own initializer.
        request.setListener(new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (DEBUG)
                    Log.i(TAG, request.getStatusCode() + " @ " + request.getRawJson());

                if (handler != null) {
                    handler.onSuccess(request.getStatusCode(), response);
                }
            }
        });

        // Enqueuing returns immediately; the handler runs later, when Volley delivers the response
        // or error.
        mRequestQueue.add(request);
    }

    /**
     * post 请求
     */
    private <T> void post(String url, Object payload, final AlmezoApiHandler<T> handler, Class<T> classOfT) {
        // A null payload serializes to the JSON text "null", which becomes the body.
        String json = gson.toJson(payload);

        // The payload is not logged because it may carry passwords.
        if (DEBUG) Log.i(TAG, "POST " + url);

        HashMap<String, String> headers = new HashMap<>();

        headers.put("token", AppState.Token);

        final GsonRequest<T> request;
        // Error handling matches get: a server reply yields onFailure with its status and decoded
        // body, and no reply yields onFailure with 0.
        request = new GsonRequest<>(url, json, classOfT, headers, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError != null && volleyError.networkResponse != null) {
                    try {
                        String resultStr = new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));

                        if (DEBUG)
                            Log.e(TAG, volleyError.networkResponse.statusCode + " @ " + resultStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "Unknown Error in Volley Request.");
                    if (handler != null)
                        handler.onFailure(0, volleyError.getMessage());
                }

                if (handler != null && volleyError != null && volleyError.networkResponse != null) {
                    try {
                        String resultStr = new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                        handler.onFailure(volleyError.networkResponse.statusCode, resultStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        request.setListener(new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (DEBUG)
                    Log.i(TAG, request.getStatusCode() + " @ " + request.getRawJson());

                if (handler != null) {
                    handler.onSuccess(request.getStatusCode(), response);
                }
            }
        });

        // No retry policy is set here, so whatever default GsonRequest carries applies to POSTs.
        mRequestQueue.add(request);
    }
    /**
     * Same flow as get, using the DELETE method with no body; the token header and the error and
     * success routing are identical.
     */
    private <T> void delete(String url, final AlmezoApiHandler<T> handler, Class<T> classOfT) {
        if (DEBUG) Log.i(TAG, "DELETE " + url);

        HashMap<String, String> headers = new HashMap<>();

        headers.put("token", AppState.Token);

        final GsonRequest<T> request;
        // The method constant selects HTTP DELETE; no payload is serialized.
        request = new GsonRequest<>(url, Request.Method.DELETE, classOfT, headers, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError != null && volleyError.networkResponse != null) {
                    try {
                        String resultStr = new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));

                        if (DEBUG)
                            Log.e(TAG, volleyError.networkResponse.statusCode + " @ " + resultStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "Unknown Error in Volley Request.");
                    if (handler != null)
                        handler.onFailure(0, volleyError.getMessage());
                }

                if (handler != null && volleyError != null && volleyError.networkResponse != null) {
                    try {
                        String resultStr = new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                        handler.onFailure(volleyError.networkResponse.statusCode, resultStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        request.setListener(new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (DEBUG)
                    Log.i(TAG, request.getStatusCode() + " @ " + request.getRawJson());

                if (handler != null) {
                    handler.onSuccess(request.getStatusCode(), response);
                }
            }
        });

        // Enqueues the request like get and post; the handler is called when Volley delivers the
        // result.
        mRequestQueue.add(request);
    }
}
