/*
 * Keeps an image URL, hands back a placeholder drawable at once and downloads the bitmap in the
 * background through ImageGetter, then swaps in the result and tells the caller through a
 * callback. getIcon scales the loaded bitmap to a custom or default size, while
 * getPromotionBannerImg keeps the bitmap's own size and reports timeouts on their own path so that
 * a later call can try again. Both methods share the loading flag, so while it is set neither
 * starts another download and both just return the current drawable. loadingIcon holds the
 * placeholder until a success or a failure replaces it.
 */
package com.brareno.ui.widget.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.ui.R;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * URL에 해당하는 이미지를 다운로드 하여 이미지 객체로 생성시 관련 정보를 관리하는 클래스
 *
 */
public class PPUrlImage implements PPImage {

    final String imgUrl;
    /**
     * Starts as the placeholder and is later replaced by the loaded or default drawable; getIcon,
     * getImage and getPromotionBannerImg all return its current value.
     */
    final AtomicReference<BitmapDrawable> loadingIcon;
    final BitmapDrawable defaultIcon;
    /**
     * Set before the first download starts and cleared only on the banner timeout path.
     */
    private AtomicBoolean loading = new AtomicBoolean(false); // 이미지 로딩여부
    /**
     * Becomes true on success or on a failure that is not a timeout, and stays false after a
     * timeout.
     */
    private AtomicBoolean isLoadingCompleted = new AtomicBoolean(false); // 이미지 로딩완료 여부
    /**
     * Worked out once, when the class is initialized, so PPCore's context must already be set by
     * then; width and height are both the small profile dimension.
     */
    static final int[] defaultImgCoord = new int[] {
            PPCore.getInstance().getCtx().getResources().getDimensionPixelSize(R.dimen.pp_img_profile_small),
            PPCore.getInstance().getCtx().getResources().getDimensionPixelSize(R.dimen.pp_img_profile_small) };

    /**
     * When non-null, getIcon uses this {width, height} in place of defaultImgCoord; the banner
     * path ignores it.
     */
    int[] customImgCoord = null; // 외부에 열린 좌표값으로 조절가능

    /**
     * @param loadingIcon 로딩시 표출될 아이콘
     * @param defaultIcon 실패시 표출될 아이콘
     * @param imgUrl 해당이미지의 URL
     */
    public PPUrlImage(BitmapDrawable loadingIcon, BitmapDrawable defaultIcon, String imgUrl) {
        this.loadingIcon = new AtomicReference<BitmapDrawable>(loadingIcon);
        this.defaultIcon = defaultIcon;
        this.imgUrl = imgUrl;
    }

    @Override
    public BitmapDrawable getIcon(final PPImageCallback callback) {
        // A download already under way is not repeated; the caller gets the placeholder and waits
        // for the callback.
        if (!loading.get()) {
            loading.set(true);
            ImageGetter.getImage(new ImageCallbackAdapter() {
                @Override
                public void onError(Throwable cause) {
                    isLoadingCompleted.set(true);
                    // A failure makes the default icon the stored image, so later getImage calls
                    // return it.
                    loadingIcon.set(defaultIcon);
                    if (callback != null) {
                        callback.onImageLoaded(defaultIcon);
                    }
                }

                @Override
                public void onLoad(Bitmap bitmap) {
                    isLoadingCompleted.set(true);

                    Bitmap resizedBitmap;

                    // The size is read when the bitmap arrives, so setCustomImageCoord only
                    // affects the result if it is called before the load finishes.
                    if (customImgCoord != null) {
                        resizedBitmap = ImageGetter.resize(bitmap, null, customImgCoord);
                    } else {
                        resizedBitmap = ImageGetter.resize(bitmap, null, defaultImgCoord);
                    }

                    // The stored drawable and the one passed to the callback are separate
                    // BitmapDrawable objects that wrap the same resized bitmap.
                    loadingIcon.set(new BitmapDrawable(resizedBitmap));
                    if (callback != null) {
                        callback.onImageLoaded(new BitmapDrawable(resizedBitmap));
                    }
                }

            }, imgUrl, true);
        }

        return loadingIcon.get();
    }

    /**
     * @return the image icon.
     */
    public BitmapDrawable getImage() {
        return loadingIcon.get();
    }

    /**
     * 이미지 URL 을 반환한다.
     *
     * @return Image URL.
     */
    public String getImageUrl() {
        return imgUrl;
    }

    /**
     * Promotion Banner Image
     */
    public BitmapDrawable getPromotionBannerImg(final PPImageCallbackTimeOut callback) {
        if (!loading.get()) {
            loading.set(true);
            ImageGetter.getImage(new ImageCallbackAdapter() {
                @Override
                public void onError(Throwable cause) {

                    // Timeout
                    if (cause instanceof TimeoutException || cause instanceof SocketTimeoutException
                            || cause instanceof ConnectTimeoutException) {

                        if (callback != null) {
                            callback.onTimeOut(imgUrl);
                        }

                        // Clearing the flag lets the next call start a new download, while
                        // loadingIcon keeps the placeholder and isLoadingCompleted stays false.
                        loading.set(false);
                    } else {

                        isLoadingCompleted.set(true);
                        loadingIcon.set(defaultIcon);

                        if (callback != null) {
                            callback.onImageLoaded(defaultIcon);
                        }
                    }
                }

                @Override
                public void onLoad(Bitmap bitmap) {
                    isLoadingCompleted.set(true);
                    // Banner images are stored at the downloaded size, without resizing.
                    loadingIcon.set(new BitmapDrawable(bitmap));

                    if (callback != null) {
                        callback.onImageLoaded(new BitmapDrawable(bitmap));
                    }
                }
            }, imgUrl, true);
        }

        return loadingIcon.get();
    }

    /**
     * @return 이미지 로딩 완료 여부
     */
    public boolean isLoadingComplete() {
        return isLoadingCompleted.get();
    }

    /**
     *
     * @param customImgCoord {설정할 width, 설정할 height}
     */
    public PPUrlImage setCustomImageCoord(int[] customImgCoord) {
        this.customImgCoord = customImgCoord;

        // Returns this so that it can be chained onto the constructor.
        return this;
    }

}
