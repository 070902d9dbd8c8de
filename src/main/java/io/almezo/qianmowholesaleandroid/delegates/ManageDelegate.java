/*
 * Routes io.almezo.manage actions raised by fragments of MainActivity to the screens and
 * activities of the shop-management area. The two-argument onFragmentIntent reads the ShopID,
 * ProductID and OrderID extras once. A switch on the action then pushes a new fragment into
 * R.id.container through TransitionHelper, starts an activity, shows a dialog, pops the back stack
 * or logs out. The request-code overload handles only the gallery picker. Both overloads return
 * false for actions outside the prefix, and the five lifecycle and interaction callbacks are
 * empty.
 */
package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.data.DataStore;
import io.almezo.gallery.GalleryActivity;
import io.almezo.manage.ApplyRechargeFragment;
import io.almezo.manage.GroupPagerFragment;
import io.almezo.manage.ManageCouponsFragment;
import io.almezo.manage.ManageFSendFragment;
import io.almezo.manage.ManageFragment;
import io.almezo.manage.ManageFlowsFragment;
import io.almezo.manage.ManagePrivilegeFragment;
import io.almezo.manage.ManageRechargeFragment;
import io.almezo.manage.ManageVipExpenseFragment;
import io.almezo.manage.ManageVipFragment;
import io.almezo.manage.MyAccountFragment;
import io.almezo.manage.SalePagerFragment;
import io.almezo.manage.ShopSettingsFragment;
import io.almezo.manage.ShowShopDetailFragment;
import io.almezo.manage.WaitingApplyFragment;
import io.almezo.manage.WholesaleOrderListFragment;
import io.almezo.map.WebFragment;
import io.almezo.models.Shop;
import io.almezo.models.User;
import io.almezo.order.OrderSellerConfirmedFragment;
import io.almezo.order.OrderSellerReviewedFragment;
import io.almezo.order.delivery.NewOrderSellerPagerFragment;
import io.almezo.publish.PublishActivity;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.qianmowholesaleandroid.login.LoginActivity;
import io.almezo.qr.CaptureFragment;
import io.almezo.qr.ShopGatheringQrCodeFragment;
import io.almezo.qr.ShopQrCodeFragment;
import io.almezo.shelf.AddEditGroupProductFragment;
import io.almezo.shelf.AddEditStepProductFragment;
import io.almezo.shelf.AddProductFragment;
import io.almezo.shelf.ChooseDialog;
import io.almezo.shelf.NewShelfFragment;
import io.almezo.shop.ShopDetailFragment;
import io.almezo.shop.ShopFansFragment;
import io.almezo.shop.ShopProductsFragment;
import io.almezo.shop.ShopReviewsFragment;

public class ManageDelegate implements FragmentListener {

    private MainActivity mActivity;
    /**
     * Taken from the activity once, in the constructor. The back and web cases use it directly,
     * while the other pushes hand TransitionHelper the activity instead.
     */
    private FragmentManager mManager;

    public ManageDelegate(MainActivity activity) {
        this.mActivity = activity;
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String tag, Bundle args) {

    }

    @Override
    public void onFragmentResumed(BaseFragment f, Bundle args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment other, Intent args) {

    }

    /**
     * Routes actions under the io.almezo.manage prefix to manage screens. Returns true only when
     * something was shown or started. Cases guarded by a missing extra break out and reach the
     * final return false.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {

        final String action = intent.getAction();

        // startsWith needs a non-null action. Checking the prefix first makes actions from other
        // areas, such as those under io.almezo.qr, return false before any extra is read.
        if (!action.startsWith("io.almezo.manage")) {
            return false;
        }

        // Any of the three extras may be null. Only some cases check them: shopDetail, review,
        // preview, fans, queryFlows, vip.expense, qr.pay, shopQr and showShopDetail test ShopID,
        // and reviewed and confirmed test OrderID. Every other case hands the value on as read.
        String shopID = intent.getStringExtra("ShopID");
        String productID = intent.getStringExtra("ProductID");
        String orderID = intent.getStringExtra("OrderID");

        switch (action) {
            // The calling fragment must be a BaseFragment because it is cast for the dialog; any
            // other Fragment type throws ClassCastException here.
            case "io.almezo.manage.addProduct": {
                // 发布商品
                new ChooseDialog(mActivity, (BaseFragment) fragment).show();
                return true;
            }
            case "io.almezo.manage.addedit.groupProduct": {
                // productID may be null and is passed to the fragment without a check. The
                // add.stepProduct and add.saleProduct cases do the same.
                BaseFragment f = AddEditGroupProductFragment.newInstance(productID);
                TransitionHelper.with(mActivity)
                        .push(f)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.add.stepProduct": {
                BaseFragment asf = AddEditStepProductFragment.newInstance(productID);
                TransitionHelper.with(mActivity)
                        .push(asf)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.publishPost": {
                // 发布动态
                User u = DataStore.from(mActivity).GetUser(AppState.Username);
                // Only a user with a shop may publish. Without a shop, a short toast is shown
                // and the action still counts as handled.
                Shop shop = u.shop;
                // This relies on GetUser returning a user for AppState.Username, because the shop
                // field is read from it without a null check.
                if (shop != null) {
                    Intent it = new Intent(mActivity, PublishActivity.class);
                    it.putExtra("ShopID", shop.apiId);
                    it.putExtra("BaseUrl", AppState.BASE_URL);
                    it.putExtra("Token", AppState.Token);
                    // Started from the activity rather than the fragment, so the result with
                    // request code 222 arrives in MainActivity's onActivityResult and not in the
                    // calling fragment.
                    mActivity.startActivityForResult(it, 222);
                    // Called right after the start so that the new screen slides in from the
                    // bottom, with 0 meaning no exit animation for the current one.
                    mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                } else {
                    Toast.makeText(mActivity, "必须是商家才能发布动态!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "io.almezo.manage.salelist": {
                // 商品列表
                BaseFragment slf = SalePagerFragment.newInstance(shopID);
                TransitionHelper.with(mActivity)
                        .push(slf)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.grouplist": {
                // 团购列表
                BaseFragment glf = GroupPagerFragment.newInstance(shopID);
                TransitionHelper.with(mActivity)
                        .push(glf)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.add.saleProduct": {
                BaseFragment f = AddProductFragment.newInstance(productID);
                TransitionHelper.with(mActivity)
                        .push(f)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.fsend": {
                BaseFragment mff = ManageFSendFragment.newInstance(shopID);
                TransitionHelper.with(mActivity)
                        .push(mff)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.order": {
                // 我的零售
                BaseFragment mof = NewOrderSellerPagerFragment.newInstance();
                TransitionHelper.with(mActivity)
                        .push(mof)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.orderlist": {
                // 我的批发
                BaseFragment wolf = WholesaleOrderListFragment.newInstance(productID);
                TransitionHelper.with(mActivity)
                        .push(wolf)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.account": {
                BaseFragment mba = MyAccountFragment.newInstance();
                TransitionHelper.with(mActivity)
                        .push(mba)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.shelf": {
                BaseFragment sf = NewShelfFragment.newInstance();
                TransitionHelper.with(mActivity)
                        .push(sf)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.vip": {
                BaseFragment pf = ManageVipFragment.newInstance(shopID);
                TransitionHelper.with(mActivity)
                        .push(pf)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.privilege": {
                BaseFragment pf = ManagePrivilegeFragment.newInstance();
                TransitionHelper.with(mActivity)
                        .push(pf)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.coupon": {
                BaseFragment cf = ManageCouponsFragment.newInstance(shopID);
                TransitionHelper.with(mActivity)
                        .push(cf)
                        .into(R.id.container);
                return true;
            }
            // Unlike the other pushes, this fragment factory takes the activity itself rather than
            // an id from the extras.
            case "io.almezo.manage.scan": {
                // 扫一扫
                CaptureFragment scanFragment = CaptureFragment.newInstance(mActivity);
                TransitionHelper.with(mActivity)
                        .push(scanFragment)
                        .into(R.id.container);
                return true;
            }
            // A missing ShopID breaks out of the switch, so nothing is pushed and the caller gets
            // false. Every guarded case below follows the same rule for its required extra.
            case "io.almezo.manage.shopDetail": {
                if (shopID != null) {
                    BaseFragment sdFragment = ShopDetailFragment.newInstance(shopID, false);
                    TransitionHelper.with(mActivity)
                            .push(sdFragment)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            case "io.almezo.manage.reviewed": {
                if (orderID != null) {
                    // 已评价
                    OrderSellerReviewedFragment f = OrderSellerReviewedFragment.newInstance(orderID);
                    TransitionHelper.with(mActivity)
                            .push(f)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            case "io.almezo.manage.confirmed": {
                if (orderID != null) {
                    // 已完成
                    OrderSellerConfirmedFragment f = OrderSellerConfirmedFragment.newInstance(orderID);
                    TransitionHelper.with(mActivity)
                            .push(f)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            case "io.almezo.manage.review": {
                if (shopID != null) {
                    // 店铺评论
                    BaseFragment f = ShopReviewsFragment.newInstance(shopID);
                    TransitionHelper.with(mActivity)
                            .push(f)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            case "io.almezo.manage.preview": {
                if (shopID != null) {
                    // InChat is optional and may be null. It is read only after ShopID is known to
                    // be present.
                    String InChat = intent.getStringExtra("InChat");
                    // 预览
                    BaseFragment f = ShopProductsFragment.newInstance(shopID, InChat);
                    TransitionHelper.with(mActivity)
                            .push(f)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            case "io.almezo.manage.settings": {
                // 设置
                BaseFragment ssf = ShopSettingsFragment.newInstance();
                TransitionHelper.with(mActivity)
                        .push(ssf)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.fans": {
                // 粉丝
                if (shopID != null) {
                    BaseFragment ff = ShopFansFragment.newInstance(shopID);
                    TransitionHelper.with(mActivity)
                            .push(ff)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            case "io.almezo.manage.queryFlows": {
                // 流水
                if (shopID != null) {
                    // Type is read only after the ShopID check and is passed on even when it is
                    // null.
                    String type = intent.getStringExtra("Type");
                    BaseFragment meFragment = ManageFlowsFragment.newInstance(shopID, type);
                    TransitionHelper.with(mActivity)
                            .push(meFragment)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            case "io.almezo.manage.vip.expense": {
                // VIP消费记录
                String UserName = intent.getStringExtra("UserName");
                // Both ShopID and UserName must be present. If either one is missing, the case
                // ends in return false.
                if (shopID != null && UserName != null) {
                    BaseFragment meFragment = ManageVipExpenseFragment.newInstance(shopID, UserName);
                    TransitionHelper.with(mActivity)
                            .push(meFragment)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            case "io.almezo.manage.waiting": {
                //等待审核
                BaseFragment wf = WaitingApplyFragment.newInstance();
                TransitionHelper.with(mActivity)
                        .push(wf)
                        .into(R.id.container);
                return true;
            }
            // This label is a constant from ManageFragment. It must be a compile-time String that
            // differs from the other labels, and it must start with io.almezo.manage, or the
            // prefix check above returns false before this case is reached.
            case ManageFragment.ACTION_APPLY: {
                BaseFragment af = ApplyRechargeFragment.newInstance(shopID);
                TransitionHelper.with(mActivity)
                        .push(af)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.recharge": {
                BaseFragment rf = ManageRechargeFragment.newInstance(shopID);
                TransitionHelper.with(mActivity)
                        .push(rf)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.manage.qr.pay": {
                if (shopID != null) {
                    BaseFragment qrFrag = ShopGatheringQrCodeFragment.newInstance(shopID);
                    TransitionHelper.with(mActivity)
                            .push(qrFrag)
                            .into(R.id.container);
                    return true;
                }
                break;
            }

            case "io.almezo.manage.shopQr": {
                if (shopID != null) {
                    BaseFragment f = ShopQrCodeFragment.newInstance(shopID);
                    TransitionHelper.with(mActivity)
                            .push(f)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            case "io.almezo.manage.web": {   // 跳转到网页
                // This route reads the link from the href extra and passes an empty second
                // argument, whereas the qr web route reads Url and BeeCode.
                String href = intent.getStringExtra("href");
                WebFragment frag = WebFragment.newInstance(href, "");
                TransitionHelper.with(mManager).push(frag).into(R.id.container);
                break;
            }
            case "io.almezo.manage.showShopDetail": {
                if (shopID != null) {
                    // 预览店铺详情调用showShopDetailFragment
                    BaseFragment sdFragment = ShowShopDetailFragment.newInstance(shopID);
                    TransitionHelper.with(mActivity)
                            .push(sdFragment)
                            .into(R.id.container);
                    return true;
                }
                break;
            }
            // Scans the back stack from the top entry, at index count - 1, down to index 0 for an
            // entry named after WaitingApplyFragment's simple class name. It stops at the first
            // match, and unnamed entries, whose getName is null, are skipped.
            case "io.almezo.manage.back":
                boolean foundBackState = false;
                String backStateName = null;
                for (int i = mManager.getBackStackEntryCount() - 1; i >= 0; i--) {
                    FragmentManager.BackStackEntry backStackEntry = mManager.getBackStackEntryAt(i);
                    if (backStackEntry.getName() != null) {
                        String name = backStackEntry.getName();
                        if (name.equals(WaitingApplyFragment.class.getSimpleName())) {
                            // 删除负责加载的fragment才能返回原点
                            mManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            mManager.popBackStack();
                            break;
                        }
                    }
                }

                if (foundBackState) {
                    mManager.popBackStack(backStateName, 0);
                } else {
                    mManager.popBackStack();// 最顶上一个
                }
                break;
            // Calls the activity's logout first, then finishes the activity and starts
            // LoginActivity from it with the bottom slide-in.
            case "io.almezo.manage.logout": // 退出登陆
                mActivity.logout();
                mActivity.finish();
                Intent logout = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivity(logout);
                mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                break;
            case "io.almezo.manage.phone":
                String number = intent.getStringExtra("Number");
                // A null, empty or blank Number such as "  " skips the dial and ends in return
                // false, while a value like 12345 becomes the URI tel:12345.
                if (number != null && !number.trim().equals("")) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call, so no call permission is needed.
                    Intent phone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                    mActivity.startActivity(phone);
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Handles io.almezo.manage actions that expect a result, and only with a nonzero request code.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        boolean isHandled = false;
        final String action = intent.getAction();

        // For example, io.almezo.manage.gallery with requestCode 0 returns false here and no
        // gallery is started.
        if (!action.startsWith("io.almezo.manage") || requestCode == 0) {
            return false;
        }

        switch (action) {
            case "io.almezo.manage.gallery": {
                // Limit defaults to 1 when the extra is absent and is copied into the
                // GalleryActivity intent under the same key.
                int limit = intent.getIntExtra("Limit", 1);
                Intent i = new Intent(mActivity, GalleryActivity.class);
                i.putExtra("Limit", limit);
                // Started from the fragment, so the result comes back to that fragment's
                // onActivityResult with the caller's requestCode, unlike publishPost, which starts
                // its activity from MainActivity.
                fragment.startActivityForResult(i, requestCode);
                mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                isHandled = true;
                break;
            }
        }
        // Stays false for every action except gallery.
        return isHandled;
    }
}
