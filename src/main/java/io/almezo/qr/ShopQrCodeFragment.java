/*
 * Shows a QR code made on the device from getCodeText(), with the shop's name and logo above it
 * from a network request. onCreate reads the shop ID from the arguments. onCreateView encodes the
 * code before the request starts, so the code appears even if the request fails. Subclasses such
 * as ShopGatheringQrCodeFragment change only the encoded text, by overriding getCodeText and
 * reusing this layout and request.
 */
package io.almezo.qr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.models.Shop;
import io.almezo.qianmowholesaleandroid.R;

/**
 * 店铺二维码: the shop's name and logo over a QR code that leads to the shop.
 */
public class ShopQrCodeFragment extends BaseFragment {
    /**
     * Argument key shared with subclasses, whose newInstance methods store the shop ID under it.
     */
    protected static final String ARG_SHOP_ID = "ShopID";
    /**
     * Pixel side passed to the encoder as both width and height.
     */
    private static final int QR_SIZE = 480;

    /**
     * Protected so overrides of getCodeText can build their text from it. It stays null when the
     * fragment has no arguments.
     */
    protected String mShopID;
    private TextView mShopName;
    private ImageView mShopLogo;

    public ShopQrCodeFragment() {
        // Required empty public constructor
    }

    public static ShopQrCodeFragment newInstance(String shopID) {
        ShopQrCodeFragment fragment = new ShopQrCodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOP_ID, shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "店铺二维码";
    }

    /** The text the QR code holds. */
    protected String getCodeText() {
        // For shop ID "42" this gives "almezo:shop:42".
        return "almezo:shop:" + mShopID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShopID = getArguments().getString(ARG_SHOP_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_qr_code, container, false);
        mShopName = (TextView) view.findViewById(R.id.qr_shop_name);
        mShopLogo = (ImageView) view.findViewById(R.id.qr_shop_logo);
        ImageView codeImage = (ImageView) view.findViewById(R.id.qr_code_image);
        // getCodeText runs here, after onCreate, so an override already sees mShopID.
        codeImage.setImageBitmap(createQrBitmap(getCodeText(), QR_SIZE));

        AlmezoVolleyClient.with(this).getShop(mShopID, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop shop) {
                // The reply can arrive after the fragment has left its activity. In that case the
                // views are not touched.
                if (!isAdded()) {
                    return;
                }
                mShopName.setText(shop.name);
                // The logo loads only when both the asset and its URL are present; otherwise the
                // view keeps what the layout gives it.
                if (shop.logoAsset != null && shop.logoAsset.remoteUrl != null) {
                    Glide.with(ShopQrCodeFragment.this).load(shop.logoAsset.remoteUrl).into(mShopLogo);
                }
            }

            @Override
            public void onFailure(int statusCode, String body) {
                showNetworkToast();
            }
        });
        return view;
    }

    /**
     * Encodes text with ZXing and paints each module black or white into an ARGB bitmap. Returns
     * null when encoding throws WriterException, which leaves the image view empty.
     */
    static Bitmap createQrBitmap(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            // The size is read back from the matrix rather than taken from the request, because
            // the encoder may return a larger matrix than the requested size.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // One int per pixel in row-major order: in a 480-wide matrix, pixel (3, 2) sits at
            // index 2*480+3 = 963.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the array rows are packed with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }
}
