/*
 * A full-view overlay that shows a toast or loading indicator: a short text with an optional
 * built-in icon, spinner or file image, hidden again by a delayed task. Callers either pass
 * arguments directly or pass a JSON string to show(boolean, String), which parses the fields and
 * resolves the image path. Every path then reaches the private show, which sizes the text, applies
 * the touch mask, picks the visual through setImage and setIcon, and posts mRunnable on mHandler.
 * Each show and hide first cancels that pending task, so an older timer cannot hide a newer toast.
 */
package com.syvonix.lib.applet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.main.FinAppContextProvider;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.view.DimenUtils;
import com.syvonix.lib.applet.view.ScreenshotUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastView extends LinearLayout {
    private static final String TAG = "ToastView";

    private Handler mHandler;
    /**
     * The single hide task. It is reused so that removeCallbacks can cancel whichever instance is
     * pending.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    private LinearLayout mLayout;
    private ImageView mImage;
    private ProgressBar mLoading;
    private TextView mText;

    public ToastView(Context context) {
        super(context);
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        inflate(context, R.layout.fin_applet_toast_view, this);

        mLayout = findViewById(R.id.toast_layout);
        mImage = findViewById(R.id.toast_image);
        mLoading = findViewById(R.id.toast_loading);
        mText = findViewById(R.id.toast_text);

        // The no-argument Handler binds to the looper of the constructing thread, so the view must
        // be created on a thread with a looper.
        mHandler = new Handler();
    }

    /**
     * These four keywords name built-in visuals; any other non-empty value in the image slot is
     * treated as a file path.
     */
    private boolean isIcon(String icon) {
        return Arrays.asList("success", "error", "loading", "none").contains(icon);
    }

    /**
     * Any value other than the four keywords leaves the visibilities and layout unchanged.
     */
    private void setIcon(String icon) {
        if ("success".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_toast_success);
            changeLayout(true);
        } else if ("error".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_public_toast_error);
            changeLayout(true);
        } else if ("loading".equals(icon)) {
            mLoading.setVisibility(VISIBLE);
            mImage.setVisibility(GONE);
            changeLayout(true);
        } else if ("none".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(GONE);
            changeLayout(false);
        }
    }

    /**
     * Precedence is: empty shows text only, a keyword shows that icon, and anything else is
     * decoded as a file. If decoding fails, the icon is the fallback, and a non-keyword icon
     * becomes "success". For example, an unreadable "/a.png" with icon "error" shows the error
     * icon.
     */
    private void setImage(String image, String icon) {
        if (TextUtils.isEmpty(image)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(GONE);
            changeLayout(false);
        } else if (isIcon(image)) {
            setIcon(image);
        } else {
            mLoading.setVisibility(GONE);
            Bitmap bitmap = ScreenshotUtil.decodeBitmap(new File(image), null);
            if (bitmap == null) {
                if (TextUtils.isEmpty(icon)) {
                    mImage.setVisibility(GONE);
                    changeLayout(false);
                } else if (isIcon(icon)) {
                    setIcon(icon);
                } else {
                    setIcon("success");
                }
            } else {
                mImage.setVisibility(VISIBLE);
                mImage.setImageBitmap(bitmap);
                changeLayout(true);
            }
        }
    }

    /**
     * With an image or spinner the box becomes a 130dp square with a 10dp gap above the text;
     * otherwise it wraps the text with no gap.
     */
    private void changeLayout(boolean imageOrLoading) {
        ViewGroup.LayoutParams lp = mLayout.getLayoutParams();
        LinearLayout.LayoutParams textLp = (LinearLayout.LayoutParams) mText.getLayoutParams();
        if (imageOrLoading) {
            lp.height = DimenUtils.dpToPx(this, 130);
            lp.width = DimenUtils.dpToPx(this, 130);
            textLp.topMargin = DimenUtils.dpToPx(this, 10);
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            textLp.topMargin = DimenUtils.dpToPx(this, 0);
        }
    }

    /**
     * The loading state is read from the spinner's visibility rather than stored, and
     * hideWithoutConflict depends on this.
     */
    public boolean isLoading() {
        return mLoading.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDetachedFromWindow() {
        clearCallbacks();
        super.onDetachedFromWindow();
    }

    public void showLoading(String title, boolean mask) {
        show(true, title, null, null, null, mask);
    }

    public void showForever(String title, String icon) {
        // A duration of -1 skips scheduling, so the toast stays until hide is called; the empty
        // image lets the icon alone choose the visual.
        show(false, title, icon, "", -1L, false);
    }

    public void showToast(String title, String icon, String image, Long duration, boolean mask) {
        show(false, title, icon, image, duration, mask);
    }

    private void show(boolean isLoading, String title, String icon, String image, Long duration, boolean mask) {
        clearCallbacks();

        // 有图标或图片时每行允许的字数更少
        double suggest;

        // The text is capped at about suggest lines' worth of width: ems = suggest / (lineHeight /
        // glyphWidth), rounded up. For example, a line height of 60 and a glyph width of 40 give a
        // ratio of 1.5, so suggest 8 yields 6 ems and suggest 12 yields 8.
        double lineHeight = mText.getLineHeight();
        double textWidth = mText.getPaint().measureText("测");
        // An icon or image counts only when it is non-empty and not "none".
        if ((!TextUtils.isEmpty(icon) && !icon.equals("none")
                || !TextUtils.isEmpty(image) && !image.equals("none"))) {
            suggest = 8;
        } else {
            suggest = 12;
        }

        BigDecimal ems = BigDecimal.valueOf(suggest / (lineHeight / textWidth));
        mText.setMaxEms(ems.setScale(0, RoundingMode.UP).intValue());
        mText.setMaxLines(2);

        mText.setText(title);

        setMask(mask);

        // The loading path posts no hide task, so the spinner stays until it is hidden explicitly.
        if (isLoading) {
            setImage("loading", null);
        } else {
            // An image takes precedence and the icon becomes its fallback; otherwise the icon goes
            // through setImage, so an empty one hides both visuals.
            if (!TextUtils.isEmpty(image)) {
                setImage(image, icon);
            } else {
                setImage(icon, null);
            }
            // A null duration defaults to 1500 ms, a negative one keeps the toast visible, and 0
            // hides it on the next message.
            if (duration == null || duration >= 0) {
                mHandler.postDelayed(mRunnable, duration == null ? 1500L : duration);
            }
        }

        setVisibility(VISIBLE);
    }

    private void setMask(boolean mask) {
        if (mask) {
            // Returning true consumes every touch that lands on this view, so touches do not reach
            // views behind it while the mask is on.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    public void clearCallbacks() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    public void show(boolean isLoading, String text) {
        clearCallbacks();
        Long duration = 1500L;
        boolean mask = false;
        String title = null;
        String image = null;
        String icon = null;
        try {
            // Missing keys fall back to defaults: optString gives "", duration 1500 and mask
            // false. If parsing fails, title, icon and image stay null, so an empty toast still
            // shows for 1500 ms.
            JSONObject json = new JSONObject(text);
            title = json.optString("title");
            icon = json.optString("icon");
            image = json.optString("image");
            duration = json.optLong("duration", 1500L);
            mask = json.optBoolean("mask", false);
        } catch (Exception e) {
            FLog.e(TAG, e.getMessage());
        }

        Context context = getContext();
        // The image value is mapped to an absolute local path only when the context supplies app
        // config; otherwise it is used as given.
        if (image != null && !image.isEmpty() && (context instanceof FinAppContextProvider)) {
            image = ((FinAppContextProvider) context).getAppContext().getAppConfig()
                    .getLocalFileAbsolutePath(getContext(), image);
        }

        show(isLoading, title, icon, image, duration, mask);
    }

    public void hide() {
        setVisibility(GONE);
        clearCallbacks();
    }

    /**
     * The view hides only when the requested kind matches what is showing. For example, hideToast
     * with noConflict while the spinner is visible leaves it up.
     */
    public void hideWithoutConflict(boolean isLoading) {
        boolean loading = isLoading();
        if (isLoading && loading) {
            setVisibility(GONE);
            clearCallbacks();
        } else if (!isLoading && !loading) {
            setVisibility(GONE);
            clearCallbacks();
        }
    }

    /**
     * Without noConflict, with null arguments or with unparseable JSON, the view always hides.
     * With noConflict and an event name other than the two handled, nothing happens.
     */
    public void hide(String eventName, String param) {
        if (param != null && eventName != null) {
            JSONObject json;
            try {
                json = new JSONObject(param);
                boolean noConflict = json.optBoolean("noConflict");
                if (noConflict) {
                    if (TextUtils.equals(eventName, "hideLoading")) {
                        hideWithoutConflict(true);
                    } else if (TextUtils.equals(eventName, "hideToast")) {
                        hideWithoutConflict(false);
                    }
                } else {
                    hide();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                hide();
            }
        } else {
            hide();
        }
    }

}
