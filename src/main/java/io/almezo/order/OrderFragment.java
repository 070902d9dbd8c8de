/*
 * Holds shared string constants for the order pages. The action strings are the values passed to
 * startIntent, and the ARG_ keys name fragment argument entries. The class has no methods or
 * state, so it only carries these names between the order fragments.
 */
package io.almezo.order;

public class OrderFragment {

    /**
     * Order stages come in buyer and seller pairs that share one suffix and differ only in the
     * buyer or seller segment.
     */
    public static final String ACTION_BUYER_CREATED = "io.almezo.order.buyer.created";
    public static final String ACTION_SELLER_CREATED = "io.almezo.order.seller.created";
    public static final String ACTION_BUYER_PAID = "io.almezo.order.buyer.paid";
    public static final String ACTION_SELLER_PAID = "io.almezo.order.seller.paid";
    public static final String ACTION_BUYER_SHIPPED = "io.almezo.order.buyer.shipped";
    public static final String ACTION_SELLER_SHIPPED = "io.almezo.order.seller.shipped";
    public static final String ACTION_BUYER_CONFIRMED = "io.almezo.order.buyer.confirmed";
    public static final String ACTION_SELLER_CONFIRMED = "io.almezo.order.seller.confirmed";
    public static final String ACTION_BUYER_REFUNDING = "io.almezo.order.buyer.refunding";
    public static final String ACTION_SELLER_REFUNDING = "io.almezo.order.seller.refunding";
    public static final String ACTION_BUYER_REFUND_APPLICATION = "io.almezo.order.buyer.refundApplication";
    public static final String ACTION_SELLER_REFUND_APPLICATION = "io.almezo.order.seller.refundApplication";
    public static final String ACTION_BUYER_REFUND_FINISHED = "io.almezo.order.buyer.refundFinished";
    public static final String ACTION_SELLER_REFUND_FINISHED = "io.almezo.order.seller.refundFinished";
    public static final String ACTION_BUYER_CANCELED = "io.almezo.order.buyer.canceled";
    public static final String ACTION_SELLER_CANCELED = "io.almezo.order.seller.canceled";
    public static final String ACTION_BUYER_REVIEWED = "io.almezo.order.buyer.reviewed";
    public static final String ACTION_SELLER_REVIEWED = "io.almezo.order.seller.reviewed";

    /**
     * General navigation actions; OrderFacePayFragment sends ACTION_BACK, ACTION_BUYER_CREATED and
     * ACTION_PAY.
     */
    public static final String ACTION_ORDER_DETAIL = "io.almezo.order.detail";
    public static final String ACTION_PRODUCT_DETAIL = "io.almezo.order.product.detail";
    public static final String ACTION_BACK = "io.almezo.order.back";
    public static final String ACTION_SUBMIT = "io.almezo.order.submit";
    public static final String ACTION_IN_CHAT = "io.almezo.order.in.chat";
    public static final String ACTION_ADDRESS = "io.almezo.order.address";
    public static final String ACTION_PHONE = "io.almezo.order.phone";
    /**
     * Sent with the created order's ID under the extra "OrderID" right after ACTION_BUYER_CREATED.
     */
    public static final String ACTION_PAY = "io.almezo.order.pay";
    public static final String ACTION_ORDER_GO_SHOP = "io.almezo.order.goshop";



    /**
     * Every action string above begins with this same text, though they are written out in full
     * rather than built from it.
     */
    public static final String NAMESPACE = "io.almezo.order";

    public static final String ARG_PRODUCT_ID = "ProductID";
    /**
     * Has the same value as the literal "OrderID" extra key that OrderFacePayFragment puts on its
     * intents.
     */
    public static final String ARG_ORDER_ID = "OrderID";
    public static final String ARG_PHONE = "Phone";
    /**
     * Read by OrderFacePayFragment in onCreate to get the shop it charges.
     */
    public static final String ARG_SHOP_ID="ShopID";


}
