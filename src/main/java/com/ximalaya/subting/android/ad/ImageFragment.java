/*
 * Shows one ad image as a rounded, padded tile. newInstance writes the FeedAd into the arguments
 * Bundle as a JSON string under "focusImage", and onCreate parses it back. Because the ad travels
 * through the arguments, it is rebuilt whenever the fragment is re-created. onCreateView builds
 * the views in code: a LinearLayout holding a RoundedImageView. It then loads the ad's pic_url,
 * with focus_img_default as the default drawable.
 */
package com.ximalaya.subting.android.ad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.FeedAd;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.RoundedImageView;

//一张图片

public final class ImageFragment extends Fragment {

    private FeedAd mFocusImage;
    private RoundedImageView imageView;

    public static ImageFragment newInstance(FeedAd focusImage) {

        ImageFragment fragment = new ImageFragment();
        Bundle bundle = new Bundle();
        // With a null ad the key stays unset, so onCreate leaves mFocusImage null and no image URL
        // is requested.
        if (focusImage != null) {
            String focusImageJson = JSON.toJSONString(focusImage);
            bundle.putString("focusImage", focusImageJson);
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            String focusImageJson = arg.getString("focusImage");
            if (focusImageJson != null) {
                mFocusImage = JSON.parseObject(focusImageJson, FeedAd.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		imageView=new RoundedImageView(getActivity());
		imageView.setCornerRadius(ToolUtil.dp2px(getActivity(),5));
		imageView.setRoundBackground(true);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setHasPressDownShade(true);

		LinearLayout llRoot = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llRoot.setLayoutParams(layoutParams);
		// Padding of 7, 3, 7 and 4, in the order left, top, right, bottom, leaves a small margin
		// around the image inside the page.
		llRoot.setPadding(ToolUtil.dp2px(getActivity(), 7), ToolUtil.dp2px(getActivity(), 3), ToolUtil.dp2px(getActivity(), 7), ToolUtil.dp2px(getActivity(), 4));

		// The same MATCH_PARENT params serve both the root and the image, so the image fills the
		// padded area.
		llRoot.addView(imageView, layoutParams);

        imageView.setTag(R.id.default_in_src,true);

        if (mFocusImage != null) {
            ImageManager.from(getActivity()).displayImage(imageView, mFocusImage.pic_url, R.drawable.focus_img_default);
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFocusImage == null) {
                }
              }
           });

        return llRoot;
    }

}
