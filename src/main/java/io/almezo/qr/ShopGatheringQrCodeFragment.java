package io.almezo.qr;

import android.os.Bundle;

/**
 * 收款码: the shop's QR code screen with a code that leads to paying the shop.
 */
public class ShopGatheringQrCodeFragment extends ShopQrCodeFragment {

    public ShopGatheringQrCodeFragment() {
        // Required empty public constructor
    }

    public static ShopGatheringQrCodeFragment newInstance(String shopID) {
        ShopGatheringQrCodeFragment fragment = new ShopGatheringQrCodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOP_ID, shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "收款码";
    }

    @Override
    protected String getCodeText() {
        return "almezo:pay:" + mShopID;
    }
}
