/*
 * Shows a bitmap packaged with the classes as an ad box with a close button in its top-right
 * corner, sized the same way as FullScreenAdView. show builds the view tree and then loads the
 * image that matches the current orientation. dismiss removes the views, and any configuration
 * change dismisses the ad. No network request is involved.
 */
package com.jalvatia.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

import com.jalvatia.device.DeviceUtils;
import com.jalvatia.device.Logger;

/**
 * 
 * Inner Ad view
 *
 */
public class InnerAdView extends FrameLayout {

    Context context = null;
    private ImageView bannerImage = null;
    private DisplayMetrics displayMetrics = null;
    private ImageView closeButton = null;
    private RelativeLayout contentLayout = null;
    private int width = 0;
    private int height = 0;
    /**
     * Fixed here; it is not read from AppInfo.
     */
    private double scale = 0.9;

    // ad data
    private int closeButtonResId = 0;

    // key listener
    OnKeyListener keyListener = new InnerKeyListener(this);
    // click listener
    OnClickListener clickListener = new InnerClickListener(this);

    public InnerAdView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // As in FullScreenAdView, the close drawable is looked up under context.getPackageName().
        // A result of 0 means no close button is added.
        closeButtonResId = this.context.getResources().getIdentifier(getCloseButtonName(),
                "drawable", context.getPackageName());
    }

    /**
     * On the Activity path displayMetrics is not reassigned here. It was already set in init
     * through getCloseButtonName, and the density and full-screen check read it below.
     */
    private void buildView() {
        bannerImage = new ImageView(context);
        if (context instanceof Activity) {
            // 放入的是Activity，可直接拿到liear
            Window activityWin = ((Activity) context).getWindow();
            View view = activityWin.findViewById(android.R.id.content);
            width = (int) (view.getWidth() * scale);
            height = (int) (view.getHeight() * scale);
        } else {
            // 需要单独实现该View，可直接拿到宽、高
            displayMetrics = context.getResources().getDisplayMetrics();
            width = (int) (displayMetrics.widthPixels * scale);
            height = (int) (displayMetrics.heightPixels * scale);
        }
        float density = displayMetrics.density;
        // Same caps and 3:2 trim as FullScreenAdView. Example: display 800x480, density 1.5, not
        // an Activity: 720x432. The caps of 1350 and 900 are not hit, and the ratio 1.67 > 1.5, so
        // width becomes 648.
        if (width > height) {
            if (width > 900 * density) {
                width = (int) (900 * density);
            }
            if (height > 600 * density) {
                height = (int) (600 * density);
            }
            if ((double) width / height > 1.5d) {
                width = (int) (((double) height) * 1.5d);
            } else {
                height = (width * 2) / 3;
            }
        } else {
            if (height > 900 * density) {
                height = (int) (900 * density);
            }
            if (width > (int) (600 * density)) {
                width = (int) (600 * density);
            }
            if ((double) height / width > 1.5d) {
                height = (width * 3) / 2;
            } else {
                width = (height * 2) / 3;
            }
        }
        // FILL_PARENT is used only when the box equals the display's full pixel size.
        boolean isFullScreen = width == displayMetrics.widthPixels
                && height == displayMetrics.heightPixels;

        // content layout as root layout,bannerImage as a child of it

        contentLayout = new RelativeLayout(context);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                isFullScreen ? FrameLayout.LayoutParams.FILL_PARENT : width,
                isFullScreen ? FrameLayout.LayoutParams.FILL_PARENT : height);
        contentLayoutParams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(contentLayoutParams);
        // Unlike the full-screen view there is no dimmed background; the content layout is this
        // view's direct child.
        addView(contentLayout);

        // set the bannerImage ,it's child of contentLayout

        RelativeLayout.LayoutParams bannerImageLayoutParams = new RelativeLayout.LayoutParams(
                isFullScreen ? android.view.ViewGroup.LayoutParams.FILL_PARENT : width,
                isFullScreen ? android.view.ViewGroup.LayoutParams.FILL_PARENT : height);
        bannerImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bannerImage.setLayoutParams(bannerImageLayoutParams);
        bannerImage.setOnKeyListener(keyListener);
        bannerImage.setOnClickListener(clickListener);

        contentLayout.addView(bannerImage, bannerImageLayoutParams);
        // The image takes the focus so that Back reaches its key listener.
        bannerImage.setFocusableInTouchMode(true);
        bannerImage.requestFocus();

        // The close button is added after the image, so it is drawn above it.
        addCloseButton();

        // The view becomes visible before the bitmap loads; loadBitmap hides it again if decoding
        // fails.
        setVisibility(View.VISIBLE);
    }

    /**
     * buildView must run first, because the image cannot be set without bannerImage. The file name
     * is picked by orientation and, being a relative name, is resolved against this class's
     * package.
     */
    private void loadBitmap() {
        if (bannerImage != null) {
            InputStream is = null;
            Bitmap bitmap = null;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                is = getClass().getResourceAsStream("0df03d861a309997e4aeafe67b9e7e94");
                bitmap = BitmapFactory.decodeStream(is);
            } else {
                is = getClass().getResourceAsStream("3e5d7ab11f06f697d8c930690fa99a45");
                bitmap = BitmapFactory.decodeStream(is);
            }
            

            // If the resource is missing or cannot be decoded, the whole view is hidden.
            if (bitmap != null) {
                bannerImage.setImageBitmap(bitmap);
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }

        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Same density mapping as FullScreenAdView. Tablets get the "_pad" name whatever their
     * density.
     */
    private String getCloseButtonName() {
        if (displayMetrics == null) {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        String buttonName = "jalvatia_btn_close";
        if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            buttonName = "jalvatia_btn_close_l";
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            buttonName = "jalvatia_btn_close_lpad";
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            buttonName = "jalvatia_btn_close";
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            buttonName = "jalvatia_btn_close_pad";
        } else {
            buttonName = "jalvatia_btn_close_xpad";
        }
        if (DeviceUtils.isTablet(context)) {
            buttonName = "jalvatia_btn_close_pad";
        }
        return buttonName;
    }

    /**
     * Same size rule as in FullScreenAdView: intrinsic pixels divided by density. Example: 72 px
     * at density 1.5 gives 48 px.
     */
    private void addCloseButton() {
        closeButton = new ImageView(context);
        if (closeButtonResId != 0) {
            closeButton.setImageResource(closeButtonResId);
            // in case of scaling,use the original size of closebutton image
            int closeButtonWidth = (int) (closeButton.getDrawable().getIntrinsicWidth() / displayMetrics.density);
            int closeButtonHeight = (int) (closeButton.getDrawable().getIntrinsicHeight() / displayMetrics.density);
            RelativeLayout.LayoutParams closeButtonlayoutParams = new RelativeLayout.LayoutParams(
                    closeButtonWidth, closeButtonHeight);
            closeButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButton.setLayoutParams(closeButtonlayoutParams);
            Logger.log("MoreGame", "setOnClickListener");
            closeButton.setOnClickListener(new InnerCloseListener(this));
            closeButton.setVisibility(View.VISIBLE);
            contentLayout.addView(closeButton, closeButtonlayoutParams);
        }
    }

    // ************* public access interface ************************************
    /**
     * 重置广告展示（移除广告）
     */
    public void reset() {
        dismiss();
    }

    /**
     * 移除广告
     */
    public void dismiss() {
        // remove the close button
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        removeAllViews();
        contentLayout = null;

        if (bannerImage != null) {
            bannerImage.setVisibility(View.GONE);
            bannerImage = null;

            // hide itself
            setVisibility(View.GONE);
        }
        if (closeButton != null) {
            closeButton = null;
        }
    }

    /**
     * 展示广告
     */
    public void show() {
        // The views are built before the bitmap is loaded, because loadBitmap writes into
        // bannerImage.
        buildView();
        loadBitmap();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change removes the ad; call show again to rebuild it at the new size.
        dismiss();
    }
}
