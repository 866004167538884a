/*
 * Hosts one applet page inside a swipe-back layout: a navigation bar, an optional top or bottom
 * tab bar, and a container of PageCore children. There is one child per configured tab item on a
 * tab page, or a single child otherwise. Route entry points such as onAppLaunch, onNavigateTo,
 * onReLaunch and switchTab either load a path through loadUrl, whose posted applyPageConfig
 * restyles the page and loads content, or show an already created tab core through navigateToPage.
 * Navigation colours and titles come first from per-path runtime overrides, then from AppConfig
 * and the UI config. Core events come back through onPublish and onInvoke, and outgoing events are
 * routed to cores by web view id.
 */
package com.syvonix.lib.applet.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.common.swipeback.PageSwipeHandler;
import com.syvonix.lib.applet.common.swipeback.SwipeBackLayout;
import com.syvonix.lib.applet.view.DisplayUtils;
import com.syvonix.lib.applet.view.KeyboardUtils;
import com.syvonix.lib.applet.view.ListUtil;
import com.syvonix.lib.applet.view.ScreenshotUtil;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.route.RouteHandler;
import com.syvonix.lib.applet.main.route.RouteRequest;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.PageColor;
import com.syvonix.lib.applet.page.view.TabBarView;
import com.syvonix.lib.applet.page.view.TabItemView;
import com.syvonix.lib.applet.page.view.container.TabBarContainer;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuView;
import com.syvonix.lib.applet.page.view.refresh.Chrysanthemum;
import com.syvonix.lib.applet.page.view.refresh.NavigationHeader;
import com.syvonix.lib.applet.page.view.refresh.NavigationHeaderView;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout;
import com.syvonix.lib.applet.page.view.webview.PageWebView;
import com.syvonix.lib.applet.page.view.webview.ViewIdProvider;
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler;
import com.syvonix.lib.applet.jsengine.ServiceView;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.lib.applet.utils.SoftInputUtil;
import com.syvonix.lib.applet.utils.animation.AnimationUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page view that owns its PageCore children, restyles the navigation bar and capsule shared
 * through the activity's container, and reports tab and route events. Most methods act on
 * currentPageCore, the core being shown, and return early or report false when it is null.
 */
public class AppletPageView extends SwipeBackLayout implements ViewIdProvider.PageHost, TabBarView.TabBarListener, PageCore.PageCallback {

    /**
     * Loading-spinner flag per page path, written by showNavigationLoading and
     * hideNavigationLoading and re-applied by applyNavigationBar, so switching back to a path
     * restores its spinner state.
     */
    private final Map<String, Boolean> pageLoadingStates = new HashMap<>();
    private final FinAppHomeActivity activity;
    private final CapsuleView capsuleView;
    private final AppConfig appConfig;
    private final ApiManager appApi;
    private final ServiceView appService;
    private final OnEventListener eventListener;
    private final PageStateChecker pageStateChecker;
    /**
     * Runtime colour overrides per path, written only by setNavigationColorAnimated and read
     * before any AppConfig value by getNavigationBarTextColor and getNavigationBarBackgroundColor.
     */
    private final Map<String, PageColor> pageColors;
    /**
     * Titles set at runtime per path (setNavigationBarTitle or a received HTML title); they take
     * precedence over the configured title text when the bar is rebuilt.
     */
    private final Map<String, String> pageTitles;
    private final IAppletProcessHandler processHandler;
    private final MoreMenuView moreMenu;
    /**
     * Fixed in the constructor; when true, the activity's single TabBarContainer view is moved
     * into this page's layout in onShow and kept in step with the navigation style.
     */
    private final boolean hasFloatingContainer;
    private RelativeLayout pageLayout;
    private NavigationBar navigationBar;
    private FrameLayout webContainer;
    /**
     * The core currently shown. Both createPageCore and navigateToPage assign it, so during
     * initTabBar it briefly points at the most recently created tab core.
     */
    private PageCore currentPageCore;
    private FrameLayout coverLayout;
    /**
     * Set by onHide and cleared by onShow; while true the colour animator leaves the status bar
     * and capsule alone.
     */
    private boolean hidden = false;
    /**
     * Stored by setNavigationFlags; when true updateStatusBarColor uses the immersive status bar
     * even in portrait.
     */
    private boolean tabBarHidden = false;
    /**
     * Passed to the immersive status bar call as its animate flag.
     */
    private boolean animated = false;
    /**
     * Held only while the page is not visible (see setDialogMessage); a non-null value makes
     * showDialogMessage open an alert.
     */
    private String dialogMessage = null;
    private TabBarView tabBar;
    private String pagePath;
    /**
     * Becomes true one second after the first DOMContentLoaded publish; until then tab clicks only
     * select the tab instead of routing.
     */
    private boolean domContentLoaded;
    /**
     * Kept so a new colour animation can cancel a running one before it starts.
     */
    private ValueAnimator titleAnimator;
    /**
     * When non-empty, overrides the configured style for capsule visibility only; only "hide"
     * hides the capsule.
     */
    public String customNavigationStyle;
    /**
     * When non-empty, replaces the configured orientation in setRequestedOrientation.
     */
    public String customOrientation;
    /**
     * Fixed at construction; when false setRequestedOrientation never touches the activity.
     */
    private final boolean orientationEnabled;
    private PageReferrer referrer;
    /**
     * Guards the lazy, one-time insertion of moreMenu into pageLayout; updateForwardMenu does
     * nothing until it is set.
     */
    private boolean moreMenuAdded;
    private PageSwipeHandler contentHandler;
    private final FinAppConfig finAppConfig;
    /**
     * Listeners told about tab switches in navigateToPage; addPageListener accepts them only on
     * tab pages, and the list is cleared on detach.
     */
    private List<PageEventListener> pageListeners = new LinkedList<>();

    public AppletPageView(FinAppHomeActivity context, String pagePath, FinAppConfig
            finAppConfig, AppConfig appConfig, ApiManager appApi, ServiceView
                                  appService, OnEventListener eventListener, PageStateChecker
                                  pageStateChecker, String openType) {
        super(context);
        // Whether orientation requests are honoured is decided once here, before any page styling
        // runs.
        orientationEnabled = DisplayUtils.canChangeOrientation(context);
        activity = context;
        // The capsule is taken from the activity's container rather than created here, so the
        // styling calls below change that shared view.
        capsuleView = activity.finAppletContainer.getCapsuleView();
        this.finAppConfig = finAppConfig;
        this.appConfig = appConfig;
        this.appApi = appApi;
        this.appService = appService;
        this.eventListener = eventListener;
        this.pageStateChecker = pageStateChecker;

        pageColors = new HashMap<>();
        pageTitles = new HashMap<>();

        // May be null; onMoreMenuClicked checks it before offering the host a chance to handle the
        // more button.
        processHandler = FinAppProcessClient.INSTANCE.getAppletProcessHandler();
        moreMenu = MoreMenuView.Companion.create(getContext());
        hasFloatingContainer = TabBarContainer.Companion.isSupported(context);

        // Must run after every field above is set: it creates the cores, which read activity,
        // appConfig, appService and eventListener, and it configures the capsule.
        initPageViews(context, pagePath, openType);
        // Swipe-back interception is delegated to whichever core is current at the moment of the
        // gesture; without a core nothing is intercepted.
        setSwipeBackInterceptCallback(new SwipeBackLayout.SwipeBackInterceptCallback() {
            @Override
            public void onIntercept() {
                if (currentPageCore != null) {
                    currentPageCore.onSwipeBackIntercepted();
                }
            }

            @Override
            public boolean shouldIntercept() {
                return currentPageCore != null && currentPageCore.shouldInterceptSwipeBack();
            }
        });
    }

    /**
     * True when the current core shows its HTML layout, or when the page checker reports this page
     * as not visible.
     */
    private boolean shouldUpdateStatusBar() {
        if (isHtmlPageActive()) {
            return true;
        }
        return !pageStateChecker.isPageVisible(this);
    }

    /**
     * Invoked from the HTML layout callback when its display changes; the back button colour
     * follows the lightness of the page's text colour, e.g. a light text colour yields the light
     * back button colour.
     */
    private void updateStatusBar() {
        if (shouldUpdateStatusBar()) {
            final int textColor = getNavigationBarTextColor(pagePath);
            final boolean lightColor = ColorUtil.isLightColor(textColor);
            final int btnColor = getNavigationBarBackBtnColor(lightColor);


            navigationBar.showBackButton(getContext(), btnColor, false);
        } else {
            // Otherwise navigation back is re-enabled and the button is left as it is.
            navigationBar.setNavigationBackDisabled(false);
        }
    }

    /**
     * Acts only on the current core and calls its disablePullDownRefresh; it is the all-cores
     * fallback that disablePullDownRefresh(String) runs when no ids are given.
     */
    private void startPullDownRefresh() {
        final PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return;
        }
        pageCore.disablePullDownRefresh();
    }

    /**
     * Acts only on the current core and calls enablePullDownRefreshIfNeeded; it is the fallback
     * that enablePullDownRefresh(String) runs when no ids are given.
     */
    private void stopPullDownRefresh() {
        final PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return;
        }
        pageCore.enablePullDownRefreshIfNeeded();
    }

    /**
     * Inserts the more menu into pageLayout on the first click only, full size and aligned to the
     * bottom, then wires its listener and applies the current orientation's alignment.
     */
    private void addMoreMenu() {
        if (moreMenuAdded) {
            return;
        }

        // Set before the view is added so the updateForwardMenu call at the end passes its own
        // guard.
        moreMenuAdded = true;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        pageLayout.addView(moreMenu, params);

        moreMenu.setMoreMenuListener(new MoreMenuView.MoreMenuListener() {
            @Override
            public String getHtmlUrl() {
                // The menu gets a URL only when a core exists and its HTML layout is VISIBLE;
                // otherwise null.
                if (currentPageCore == null) return null;

                HtmlWebLayout htmlWebLayout = currentPageCore.getHtmlWebLayout();
                if (htmlWebLayout.getVisibility() != View.VISIBLE) {
                    return null;
                }
                return htmlWebLayout.getUrl();
            }

            @Override
            public int getWebViewId() {
                return AppletPageView.this.getWebViewId();
            }

            @Override
            public String getPagePath() {
                return AppletPageView.this.getPagePath();
            }

            @Override
            public void onMenuVisibilityChanged(boolean show) {
                // Capsule buttons are hidden behind the menu only in landscape, but hiding the
                // menu always shows them again in any orientation.
                if (show) {
                    if (DisplayUtils.getOrientation(AppletPageView.this.activity) ==
                            Configuration.ORIENTATION_LANDSCAPE) {
                        capsuleView.hideButtons();
                    }
                } else {
                    capsuleView.showButtons();
                }
            }
        });

        // Applies the portrait or landscape alignment right away, since orientation changes before
        // this point were ignored.
        updateForwardMenu(DisplayUtils.getOrientation(getContext()));
    }

    /**
     * The swipe handler registered here is removed again in onDetachedFromWindow.
     */
    private void initContentView() {
        setContentView(pageLayout);

        contentHandler = new PageSwipeHandler(this);
        addSwipeHandler(contentHandler);
    }

    private boolean hasCustomTabBar() {
        return appConfig.isCustomTabBar();
    }

    /**
     * For params such as {"webviewIds":[3,5]} the ids go to stopPullDownById(3) and (5); empty or
     * unparsable params fall back to the current core through stopPullDownRefresh.
     */
    private void enablePullDownRefresh(String viewIds) {
        handleWebViewIds(viewIds, new Function0<Void>() {
            @Override
            public Void invoke() {
                stopPullDownRefresh();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer webViewId) {
                stopPullDownById(webViewId);
                return null;
            }
        });
    }

    /**
     * Maps an easing name to an interpolator; null or any unknown name, such as "ease", falls back
     * to linear.
     */
    private TimeInterpolator createInterpolator(String easing) {
        if ("easeInOut".equals(easing)) {
            return new AccelerateDecelerateInterpolator();
        } else if ("easeIn".equals(easing)) {
            return new AccelerateInterpolator();
        } else if ("easeOut".equals(easing)) {
            return new DecelerateInterpolator();
        }

        return new LinearInterpolator();
    }

    /**
     * A light text colour gets the "light" capsule style, anything else "dark".
     */
    private void setCapsuleViewButtonStyle(int textColor) {
        if (ColorUtil.isLightColor(textColor)) {
            capsuleView.setButtonStyle("light");
        } else {
            capsuleView.setButtonStyle("dark");
        }
    }

    private void setNavigationBarBackgroundColor(String pagePath) {
        int backgroundColor = getNavigationBarBackgroundColor(pagePath);
        navigationBar.setBackgroundColor(backgroundColor);
    }

    /**
     * Applies the page's navigation style to the bar and capsule, returning early when the bar
     * already carries the same non-empty style so visibility is not reapplied.
     */
    private void setNavigationBarLayout(String pagePath) {
        String currentStyle = navigationBar.getNavigationStyle();

        String navigationStyle = getNavigationStyle(pagePath);
        if (!TextUtils.isEmpty(currentStyle) && currentStyle.equals(navigationStyle)) {
            return;
        }

        // Custom styles hide the bar; INVISIBLE instead of GONE when a top tab bar shows keeps the
        // bar's space, so the top layout placed below it keeps its position.
        if ("custom".equals(navigationStyle) || "customV2".equals(navigationStyle)) {
            navigationBar.setNavigationStyle(navigationStyle);
            if (isTopTabBarShown()) {
                navigationBar.setVisibility(View.INVISIBLE);
            } else {
                navigationBar.setVisibility(View.GONE);
            }
        } else if ("default".equals(navigationStyle)) {
            navigationBar.setNavigationStyle("default");
            navigationBar.setVisibility(View.VISIBLE);
        } else {
            // Any other value, null included, is normalised to "hide", and only this branch also
            // hides the capsule; other styles leave capsule visibility to updateCapsuleVisibility.
            navigationBar.setNavigationStyle("hide");
            navigationBar.setVisibility(View.GONE);

            capsuleView.setVisibility(View.GONE);
        }

        // Re-shows the top layout if something hid it while a top tab bar should be visible.
        FrameLayout topLayout = findViewById(R.id.top_layout);
        if (topLayout.getVisibility() != View.VISIBLE && isTopTabBarShown()) {
            topLayout.setVisibility(View.VISIBLE);
        }

        // The floating container follows the style only while it currently sits in this page's
        // layout.
        if (hasFloatingContainer) {
            TabBarContainer tabBarContainerView = activity.finAppletContainer.getTabBarContainer();
            if (tabBarContainerView.getView().getParent() == pageLayout) {
                tabBarContainerView.setNavigationStyle(Objects.requireNonNull(navigationBar.getNavigationStyle()));
            }
        }
    }

    /**
     * Title and back button colours are both chosen from the lightness of the same text colour,
     * with UI-config overrides when present.
     */
    private void setNavigationBarTextStyle(int textColor) {
        if (ColorUtil.isLightColor(textColor)) {
            int titleColor = getNavigationBarTitleColor(true);
            navigationBar.setTitleTextColor(titleColor);
            int btnColor = getNavigationBarBackBtnColor(true);
            navigationBar.setLeftBtnColor(btnColor);
        } else {
            int titleColor = getNavigationBarTitleColor(false);
            navigationBar.setTitleTextColor(titleColor);
            int btnColor = getNavigationBarBackBtnColor(false);
            navigationBar.setLeftBtnColor(btnColor);
        }
    }

    /**
     * Requests an orientation only for the top page, when orientation changes are allowed and a
     * config exists; customOrientation wins over the per-path config.
     */
    private void setRequestedOrientation(String path) {
        if (appConfig == null) {
            return;
        }

        if (!orientationEnabled) {
            return;
        }

        if (!pageStateChecker.isTopPage(this)) {
            FLog.d("Page", "setRequestedOrientation isTopPage false");
            return;
        }

        String orientation;
        if (TextUtils.isEmpty(customOrientation)) {
            orientation = appConfig.getPageOrientation(path);
        } else {
            orientation = customOrientation;
        }

        // Float mode always allows every user orientation, whatever the page asked for.
        if (finAppConfig.isFloatModel()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            return;
        }

        // "landscape" maps to user landscape and "auto" to full user rotation; any other value
        // falls to portrait.
        switch (orientation) {
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            case "auto":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Only for apps with a top tab bar: the top layout sits below the navigation bar unless the
     * style is "hide", in which case the BELOW rule is dropped and it moves to the top of the
     * page.
     */
    private void setTopLayout(String pagePath) {
        if (!appConfig.isTopTabBar()) {
            return;
        }
        FrameLayout topLayout = findViewById(R.id.top_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout
                .getLayoutParams();
        if (!"hide".equals(getNavigationStyle(pagePath))) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.navigation_bar);
        } else {
            layoutParams.removeRule(RelativeLayout.BELOW);
        }
        topLayout.setLayoutParams(layoutParams);
    }

    /**
     * Restyles the capsule for a path: button style from text lightness, more and close buttons
     * from config, visibility from the navigation style, then re-attaches it to the bar.
     */
    private void updateNavigationBarState(String pagePath) {
        int textColor = getNavigationBarTextColor(pagePath);
        setCapsuleViewButtonStyle(textColor);

        capsuleView.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton(pagePath), !appConfig.isHideNavigationBarCloseButton(pagePath));

        String navigationStyle = getNavigationStyle(pagePath);
        updateCapsuleVisibility(navigationStyle);

        navigationBar.setCapsuleView(capsuleView, null);
    }

    /**
     * The back button is updated here; onInvoke's insertHTMLWebView path calls applyNavigationBar
     * with false to leave it alone.
     */
    private void applyNavigationBarState(String pagePath) {
        applyNavigationBar(pagePath, true);
    }

    /**
     * A home button is shown only for a default-style, non-root page with no tab bar that the
     * checker reports visible; every other case clears it.
     */
    private void updateBackButton(String pagePath) {
        int textColor = getNavigationBarTextColor(pagePath);
        if (TextUtils.equals(getNavigationStyle(pagePath), "default")
                && !appConfig.isRootPath(pagePath) &&
                tabBar == null &&
                pageStateChecker.isPageVisible(this)) {

            navigationBar.setHomeButton(true, getContext(), textColor);
        } else {
            resetNavigationBar();
        }
    }

    /**
     * Returns false only when there is no current core; otherwise starts an automatic refresh on
     * the core's refresh layout when the core is enabled and not already refreshing.
     */
    public boolean enableSwipeBack() {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return false;
        }

        if (pageCore.isEnabled() && !pageCore.finRefreshLayout.isRefreshing()) {
            pageCore.finRefreshLayout.autoRefresh(true);
        }
        return true;
    }

    /**
     * Returns false only when there is no current core; otherwise finishes a refresh that is
     * running.
     */
    public boolean disableSwipeBack() {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return false;
        }

        if (pageCore.finRefreshLayout.isRefreshing()) {
            pageCore.finRefreshLayout.finishRefresh();
        }

        return true;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public ServiceView getAppService() {
        return appService;
    }

    public PageCore getCurrentPageCore() {
        return currentPageCore;
    }

    public String getHtmlWebViewUrl() {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return null;
        }
        return pageCore.getHtmlWebViewUrl();
    }

    public String getHtmlWebViewUserAgent() {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return null;
        }
        return pageCore.getHtmlWebViewUserAgent();
    }

    public String getPageOrientation() {
        return appConfig.getPageOrientation(pagePath);
    }

    public String getPagePath() {
        return pagePath;
    }

    public String getPageViewUserAgent() {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return null;
        }
        return pageCore.getCurentPageUserAgent();
    }

    /**
     * Reports zero unless the current path is a tab page, the layout hosting the tab bar is
     * VISIBLE and the tab bar itself is VISIBLE; then the tab bar's measured height.
     */
    public int getRealTabBarHeight() {
        boolean canShowTabBar = isCurrentTabPage();
        if (canShowTabBar) {
            if (appConfig.isTopTabBar()) {
                if (findViewById(R.id.top_layout).getVisibility() != View.VISIBLE) {
                    return 0;
                }
            } else {
                if (findViewById(R.id.bottom_layout).getVisibility() != View.VISIBLE) {
                    return 0;
                }
            }

            if (tabBar.getVisibility() != View.VISIBLE) {
                return 0;
            }

            return getTabBarHeight();
        } else {
            return 0;
        }
    }

    public PageReferrer getReferrer() {
        return referrer;
    }

    public Pair<Integer, Integer> getSelectedTextRange() {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return null;
        }

        return pageCore.getSelectedTextRange();
    }

    /**
     * Measured height, so it is 0 until the tab bar has been measured at least once.
     */
    public int getTabBarHeight() {
        LinearLayout tabBar = this.tabBar;
        if (tabBar == null) {
            return 0;
        } else {
            return tabBar.getMeasuredHeight();
        }
    }

    /**
     * 0 when no core exists or the core has no page web view.
     */
    public int getWebViewId() {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return 0;
        }

        return getWebViewIdOf(pageCore.getPageWebView());
    }

    public boolean hasDialogMessage() {
        return dialogMessage != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        FLog.d("Page", String.format("view@%s onAttachedToWindow()", getWebViewId()));

        // Only a page the checker reports visible re-enables back navigation and applies the UI
        // config's slide-to-close setting on attach.
        if (pageStateChecker.isPageVisible(this)) {
            navigationBar.setNavigationBackDisabled(false);
            FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
            setEnableGesture(uiConfig == null ||
                    !uiConfig.isDisableSlideCloseAppletGesture());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        FLog.d("Page", String.format("view@%s onDetachedFromWindow()", getWebViewId()));

        // Hides the soft keyboard tied to this window, then drops the swipe handler and listeners
        // so a re-attached view does not keep them.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        removeSwipeHandler(contentHandler);
        pageListeners.clear();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Only the container's current page refreshes the status bar colours when focus returns.
        if (hasWindowFocus) {
            if (activity.finAppletContainer.getCurrentPage() == this) {
                refreshNavigationStyle();
            }
        }
    }

    /**
     * Back presses first close the more menu, then any container the current core has open; false
     * lets the caller handle the press.
     */
    public boolean handleBackPressed() {
        if (moreMenu.isShown()) {
            moreMenu.toggle();
            return true;
        }
        PageCore pageCore = currentPageCore;
        return pageCore != null && pageCore.closePageContainerIfShown();
    }

    /**
     * Ignored until the page web view reports ready; the host process handler may consume the
     * click before the built-in menu is added and toggled.
     */
    public void onMoreMenuClicked() {
        if (currentPageCore.getPageWebView().isReady()) {
            SoftInputUtil.hideSoftInput(activity, null);

            if (processHandler != null) {
                boolean handled = processHandler.onNavigationBarMoreButtonClicked(activity, appConfig.getAppId());
                if (handled) {
                    return;
                }
            }

            addMoreMenu();
            moreMenu.toggle();
        }
    }

    public void onHide() {
        hidden = true;

        // A tab page pauses media in every child core, since hidden tab cores stay in the
        // container; other pages pause only the current core.
        if (isCurrentTabPage()) {
            final int childCount = webContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final PageCore pageCore = (PageCore) webContainer.getChildAt(i);
                pageCore.pauseMedia();
            }
        } else {
            currentPageCore.pauseMedia();
        }
    }

    public void onShow() {
        hidden = false;

        // The capsule is shared, so it is restyled for this page's path each time the page shows.
        updateNavigationBarState(pagePath);

        if (hasFloatingContainer) {
            TabBarContainer tabBarContainerView = activity.finAppletContainer.getTabBarContainer();
            View floatDOMView = tabBarContainerView.getView();
            ViewParent parent = floatDOMView.getParent();
            // Moves the shared floating container into this page when it lives elsewhere: sync its
            // HTML state, detach it, copy the bar's style, then add it below the navigation bar.
            if (parent != pageLayout) {
                syncContainerNavigation(tabBarContainerView);
                // A view may have only one parent, so it must leave its current parent before
                // addView.
                if (parent != null) {
                    ((ViewGroup) parent).removeView(floatDOMView);
                }
                String style = navigationBar.getNavigationStyle();
                if (style != null) {
                    tabBarContainerView.setNavigationStyle(style);
                }
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.navigation_bar);
                pageLayout.addView(floatDOMView, layoutParams);
            }
        }

        // On tab pages only cores that are VISIBLE resume, so hidden tabs stay paused.
        if (isCurrentTabPage()) {
            final int childCount = webContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final PageCore pageCore = (PageCore) webContainer.getChildAt(i);
                if (pageCore.getVisibility() == View.VISIBLE) {
                    pageCore.resumeMedia();
                }
            }
        } else {
            currentPageCore.resumeMedia();
        }
    }

    /**
     * Parses the colour with parseRGB and paints both the core and the pull-down header, when the
     * header is a View.
     */
    public void setBackgroundColor(String backgroundColor) {
        if (currentPageCore == null) {
            return;
        }
        final int color = ColorUtil.parseRGB(backgroundColor);
        currentPageCore.setBackgroundColor(color);
        NavigationHeader header = currentPageCore.finRefreshLayout.getHeader();
        if (header instanceof View) {
            ((View) header).setBackgroundColor(color);
        }
    }

    public void setBackgroundTextStyle(String backgroundTextStyle) {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return;
        }
        NavigationHeader header = pageCore.finRefreshLayout.getHeader();
        // Only the built-in header view gets text and spinner colours; the exact style "#99ffffff"
        // selects one colour pair for the Chrysanthemum spinner, any other style the other pair.
        if (header instanceof NavigationHeaderView) {
            NavigationHeaderView pullDownRefreshHeader = (NavigationHeaderView) header;
            int textColor = ColorUtil.parseColor(backgroundTextStyle);
            pullDownRefreshHeader.getTextView().setTextColor(textColor);
            Chrysanthemum chrysanthemumView = pullDownRefreshHeader.getChrysanthemumView();
            if (TextUtils.equals(backgroundTextStyle, "#99ffffff")) {
                chrysanthemumView.setColors(Color.parseColor("#1affffff"), Color.parseColor("#99ffffff"));
            } else {
                chrysanthemumView.setColors(Color.parseColor("#1a888888"), Color.parseColor("#cc888888"));
            }
        }
    }

    /**
     * No-op when the cover layout was not found in the inflated layout.
     */
    public void setCoverVisibility(boolean visible) {
        if (coverLayout == null) {
            return;
        }
        if (visible) {
            coverLayout.setVisibility(VISIBLE);
        } else {
            coverLayout.setVisibility(GONE);
        }
    }

    @Override
    public void setEnableGesture(boolean enableGesture) {
        // Enable requests on a visible page are narrowed by the UI config's slide-to-close switch;
        // pages not visible may always enable, and disable requests always pass through.
        if (enableGesture) {
            if (pageStateChecker.isPageVisible(this)) {
                FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
                super.setEnableGesture(uiConfig == null ||
                        !uiConfig.isDisableSlideCloseAppletGesture());
            } else {
                super.setEnableGesture(true);
            }
        } else {
            super.setEnableGesture(false);
        }
    }

    public void setNavigationBarTitle(String title) {
        FLog.d("Page", String.format("setNavigationBarTitle view@%s", getWebViewId()));
        // Stored per path so applyNavigationBar restores this title after later rebuilds.
        pageTitles.put(pagePath, title);
        navigationBar.setTitle(title);
    }

    public void setReferrer(PageReferrer referrer) {
        this.referrer = referrer;
    }

    public void reloadNavigationBar() {
        applyNavigationBarState(pagePath);
    }

    public void refreshNavigationStyle() {
        // Status bar colours are derived from the current path's text colour, including runtime
        // overrides.
        updateStatusBarColor(pagePath, getNavigationBarTextColor(pagePath));
    }

    public void showNavigationLoading() {
        // Remembered per path so applyNavigationBar can restore the spinner.
        pageLoadingStates.put(pagePath, true);
        navigationBar.showLoading();
    }

    public void enableForwardMenu() {
        moreMenu.setShowForwardMenuByAppletApi(true);
    }

    private PageCore createPageCore(String path, String openType) {
        // Creating a core also makes it the current one, as a side effect callers rely on.
        currentPageCore =  new PageCore(activity, appConfig, appService,
                appApi, this, path, openType, eventListener, this,
                new HtmlWebLayout.Callback() {
                    @Override
                    public void onDisplayChanged() {
                        // Lets the status bar follow the HTML layout being shown or hidden.
                        updateStatusBar();
                    }

                    @Override
                    public void onReceivedTitle(String title) {
                        // A path with a fixed title ignores titles reported by the HTML layout.
                        if (appConfig.isNavigationBarTitleFixed(path)) {
                            return;
                        }
                        pageTitles.put(path, title);

                        // Reads currentPageCore at call time; the bar title changes only when that
                        // core's page web view is tagged with exactly this path, otherwise the
                        // title is only stored.
                        Object tag = currentPageCore.getPageWebView().getTag();
                        if (Objects.equals(tag, path)) {
                            navigationBar.setTitle(title);
                        }
                    }
                });
        return currentPageCore;
    }

    private void openPage(String path, String openType) {
        // -1 as tab index lets the tab bar select by path alone.
        navigateToPage(path, openType, -1);
    }

    /**
     * UI config overrides are used when set. The defaults are opaque white for a light text color
     * and opaque black for a dark one, also when getUiConfig() is null.
     */
    private int getNavigationBarTitleColor(boolean lightColor) {
        FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
        if (lightColor) {
            Integer navigationBarTitleLightColor = uiConfig != null ? uiConfig.getNavigationBarTitleLightColor() : null;
            return navigationBarTitleLightColor != null ?
                    navigationBarTitleLightColor : ColorUtil.parseColor("#ffffffff");
        } else {
            Integer navigationBarTitleDarkColor = uiConfig != null ? uiConfig.getNavigationBarTitleDarkColor() : null;
            return navigationBarTitleDarkColor != null ?
                    navigationBarTitleDarkColor : ColorUtil.parseColor("#ff000000");
        }
    }

    private void disablePullDownRefresh(String viewIds) {
        // Same id parsing as enablePullDownRefresh, routed to startPullDownById, or to
        // startPullDownRefresh when no ids are given.
        handleWebViewIds(viewIds, new Function0<Void>() {
            @Override
            public Void invoke() {
                startPullDownRefresh();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer webViewId) {
                startPullDownById(webViewId);
                return null;
            }
        });
    }

    /**
     * Starts from the configured style and adjusts it for the current core: "custom" becomes
     * "default" while an HTML page is visible, and any style becomes "hide" while an embedded
     * video is full screen.
     */
    private String getNavigationStyle(String pagePath) {
        String navigationStyle = appConfig.getNavigationStyle(pagePath);
        if (currentPageCore != null) {
            if (currentPageCore.isHtmlWebVisible() &&
                    "custom".equals(navigationStyle)) {
                return "default";
            } else if (currentPageCore.isVideoEmbeddedFullScreen()) {
                return "hide";
            }
        }
        return navigationStyle;
    }

    /**
     * A stored override wins; otherwise the config text style is mapped, e.g. "white" becomes
     * "#ffffff" before parseColor, and values other than "black" or "white" are parsed as given.
     */
    public int getNavigationBarTextColor(String pagePath) {
        // -2147483647 marks that no color is stored for the page
        int textColor = -2147483647;
        PageColor pageColor;
        // A stored PageColor whose text colour equals the marker value is treated as absent.
        if (pageColors != null && pageColors.containsKey(pagePath)) {
            pageColor = pageColors.get(pagePath);
            if (pageColor != null) {
                textColor = pageColor.getTextColor();
            }
        }

        if (textColor == -2147483647) {
            String navigationBarTextStyle = appConfig.getNavigationBarTextStyle(getContext(), pagePath);
            if ("black".equals(navigationBarTextStyle)) {
                navigationBarTextStyle = "#000000";
            } else if ("white".equals(navigationBarTextStyle)) {
                navigationBarTextStyle = "#ffffff";
            }

            textColor = ColorUtil.parseColor(navigationBarTextStyle);
        }
        return textColor;
    }

    public void clearDialogMessage() {
        dialogMessage = null;
    }

    public void onReLaunch(String url) {
        FLog.d("Page", String.format("Page route onReLaunch view@%s onReLaunch(%s)",
                getWebViewId(), url));
        // A tab page is shown through openPage, then the other tab cores are preloaded one by one,
        // starting 100 ms later.
        if (isTabPage(url)) {
            openPage(url, "reLaunch");
            webContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, true);
                }
            }, 100);
        } else {
            loadUrl(url, "reLaunch");
        }

        // The back-to-home flag is cleared only when relaunching onto the root path.
        if (appConfig.isRootPath(url)) {
            appConfig.setShowBackToHomePage(false);
        }
    }

    public void onRedirectTo(String url) {
        FLog.d("Page", String.format("Page route onRedirectTo view@%s, url:%s",
                getWebViewId(), url));
        // Hides any tab bar before loading, since the redirected page reuses this view.
        if (tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }

        loadUrl(url, "redirectTo");
    }

    public void switchTab(String url) {
        openPage(url, "switchTab");
    }

    public void updateCapsuleVisibility(String navigationStyle) {
        // customNavigationStyle, when set, overrides the style passed in.
        if (!TextUtils.isEmpty(customNavigationStyle)) {
            if ("hide".equals(customNavigationStyle)) {
                capsuleView.setVisibility(GONE);
            } else {
                capsuleView.setVisibility(VISIBLE);
            }
            return;
        }

        if ("hide".equals(navigationStyle)) {
            capsuleView.setVisibility(GONE);
        } else {
            capsuleView.setVisibility(VISIBLE);
        }
    }

    public boolean isCurrentTabPage() {
        return isTabPage(pagePath);
    }

    /**
     * Reports what the current core's closeContainerIfShown returns.
     */
    public boolean canGoBack() {
        return currentPageCore.closeContainerIfShown();
    }

    /**
     * Places the tab bar at the top or bottom, then creates one core per configured tab item; a
     * null or empty list creates none.
     */
    private void initTabBar(Context context, String url, String openType) {
        tabBar = new TabBarView(context, appConfig);
        tabBar.setTabBarListener(this);

        FrameLayout topLayout = findViewById(R.id.top_layout);
        FrameLayout bottomLayout = findViewById(R.id.bottom_layout);

        if (isTopTabBarShown()) {
            // A top tab bar gets a white page background and the bottom slot is hidden.
            pageLayout.setBackgroundColor(Color.WHITE);
            bottomLayout.setVisibility(View.GONE);
            topLayout.addView(tabBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                    .MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            setTopLayout(url);
        } else {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.addView(tabBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                    .MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        List<TabItemInfo> tabInfoList = appConfig.getTabItemList();
        int tabCount = tabInfoList == null ? 0 : tabInfoList.size();
        for (int i = 0; i < tabCount; i++) {
            TabItemInfo tabItemInfo = tabInfoList.get(i);
            String resolvedPagePath = tabItemInfo != null ? tabItemInfo.pagePath : null;

            // The item whose path equals the launch URL's normalised path gets the launch URL
            // itself; every other item gets its own pagePath.
            String resolvedUrl = appConfig.getPath(url, true).equals(resolvedPagePath) ? url : resolvedPagePath;
            // Each creation replaces currentPageCore, so after the loop it is the last tab's core
            // until navigateToPage picks the right one.
            PageCore dssWebView = createPageCore(resolvedUrl, openType);

            webContainer.addView(dssWebView, new FrameLayout.LayoutParams(FrameLayout
                    .LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * UI-config overrides win; the fallback is the same opaque white or black pair used for the
     * title.
     */
    private int getNavigationBarBackBtnColor(boolean lightColor) {
        FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
        if (lightColor) {
            Integer navigationBarBackBtnLightColor = uiConfig != null ? uiConfig.getNavigationBarBackBtnLightColor() : null;
            return navigationBarBackBtnLightColor != null ?
                    navigationBarBackBtnLightColor : ColorUtil.parseColor("#ffffffff");
        } else {
            Integer navigationBarBackBtnDarkColor = uiConfig != null ? uiConfig.getNavigationBarBackBtnDarkColor() : null;
            return navigationBarBackBtnDarkColor != null ?
                    navigationBarBackBtnDarkColor : ColorUtil.parseColor("#ff000000");
        }
    }

    public String getNavigationBarTitle(String pagePath) {
        FLog.d("Page", String.format("getNavigationBarTitle view@%s", getWebViewId()));
        // A runtime title wins over the configured title text.
        String title = pageTitles.get(pagePath);
        return title == null
                ? appConfig.getNavigationBarTitleText(pagePath)
                : title;
    }

    /**
     * Tries browser-style back inside the HTML layout; when it has nothing to go back to, media is
     * paused and false lets the caller close the page.
     */
    public boolean handleHtmlBack() {
        boolean pageHandled;

        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return false;
        }

        HtmlWebLayout htmlWebLayout = pageCore.getHtmlWebLayout();
        pageHandled = htmlWebLayout.goBack();
        if (!pageHandled) {
            currentPageCore.pauseMedia();
        }

        return pageHandled;
    }

    public Boolean isForwardMenuShown() {
        MoreMenuView moreMenu = this.moreMenu;
        if (moreMenu != null) {
            return moreMenu.isShowForwardMenu();
        }
        return null;
    }

    /**
     * Compares normalised paths on both sides, so the query or suffix differences getPath removes
     * do not matter; returns the first match, or null, skipping untagged cores.
     */
    private PageCore findPageByPath(String pagePath) {
        final int childCount = webContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final PageCore pageCore = (PageCore) webContainer.getChildAt(i);
            Object tag = pageCore.getPageWebView().getTag();
            if (tag != null
                    && TextUtils.equals(appConfig.getPath(pagePath, true), appConfig.getPath(tag.toString(), true))) {
                return pageCore;
            }
        }
        return null;
    }

    public boolean disableSwipeBackById(int webViewId) {
        // Same refresh handling as disableSwipeBack, but for the core with the given web view id;
        // false when no such core exists.
        PageCore pageCore = findPageCoreById(webViewId);
        if (pageCore == null) {
            return false;
        }

        if (pageCore.finRefreshLayout.isRefreshing()) {
            pageCore.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    public void disableForwardMenu() {
        moreMenu.setShowForwardMenuByAppletApi(false);
    }

    private void initPageViews(Context context, String pagePath,
                               String openType) {
        inflate(context, R.layout.fin_applet_page, this);
        pageLayout = findViewById(R.id.page_layout);
        navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setAdaptToCapsule(true);

        // The navigation bar is padded by the system window's top inset so it sits below the
        // status bar; for applet type 2 the inset is ignored and the top padding becomes 0.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                int inset = insets.getSystemWindowInsetTop();
                if (activity.finAppletContainer.getAppletType() == 2) {
                    inset = 0;
                }
                v.setPadding(v.getPaddingLeft(), inset, v.getPaddingRight(), v.getPaddingBottom());

                return insets;
            }
        });

        webContainer = findViewById(R.id.web_layout);
        // Lets child cores draw outside the container's bounds and padding.
        webContainer.setClipChildren(false);
        webContainer.setClipToPadding(false);
        coverLayout = findViewById(R.id.fl_cover);

        // Capsule buttons are set up for the initial path before any core exists.
        capsuleView.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton(pagePath), !appConfig.isHideNavigationBarCloseButton(pagePath));

        navigationBar.setCapsuleView(capsuleView, null);

        // Must be set before isTabPage and addPageCore, which read the field.
        this.pagePath = pagePath;
        if (isTabPage(pagePath)) {
            initTabBar(context, pagePath, openType);
        } else {
            addPageCore(openType);
        }

        // Installs the swipe content only after the cores are in place.
        initContentView();
    }

    public boolean isTopTabBarShown() {
        // True only for apps configured with a top tab bar and only while the current path is a
        // tab page.
        return appConfig.isTopTabBar() && isCurrentTabPage();
    }

    private Boolean isDefaultStyle(String pagePath) {
        return "default".equals(getNavigationStyle(pagePath));
    }

    public void refreshCapsuleView() {
        updateNavigationBarState(pagePath);
    }

    public boolean isHtmlPageActive() {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return false;
        }
        // Reports whether the current core's HTML layout is showing; false without a core.
        return pageCore.getHtmlWebLayout().isShowing();
    }

    /**
     * Dispatches pending routes on every core, hidden tab cores included.
     */
    public void handleAllBackPressed() {
        int childCount = webContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PageCore pageCore = (PageCore) webContainer.getChildAt(i);
            pageCore.dispatchPendingRoute();
        }
    }

    private void addPageCore(String openType) {
        // Re-reads the same container view that initPageViews found.
        webContainer = findViewById(R.id.web_layout);

        PageCore pageCore = createPageCore(pagePath, openType);
        webContainer.addView(pageCore, new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public Boolean isDefaultNavigationStyle() {
        return isDefaultStyle(pagePath);
    }

    /**
     * Applies a path's full configuration. The first three calls act on currentPageCore, so that
     * core must already be the one for this path.
     */
    private void applyPageConfig(String pagePath, String openType) {
        setDisableScroll(appConfig.isDisableScroll(pagePath));
        setBackgroundColor(appConfig.getBackgroundColor(getContext(), pagePath));
        setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), pagePath));

        refreshNavigationStyle();

        applyNavigationBarState(pagePath);
        updateNavigationBarState(pagePath);

        // appLaunch skips the orientation request here; onPublish applies it when the page reports
        // DOMContentLoaded.
        if (!"appLaunch".equals(openType)) {
            setRequestedOrientation(pagePath);
        }

        // Content is loaded only into the core whose tag matches the path; nothing loads when none
        // matches.
        PageCore dssWebView = findPageByPath(pagePath);
        if (dssWebView != null) {
            dssWebView.loadContent(openType);
        }
    }

    /**
     * Slides the top tab bar in or out; a request matching the current visibility does nothing.
     */
    private void animateTabBarVertical(boolean show) {
        View topLayout = findViewById(R.id.top_layout);
        if (tabBar.getVisibility() == VISIBLE && show) {
            return;
        }
        if (tabBar.getVisibility() != VISIBLE && !show) {
            return;
        }

        // E.g. a 56 px tab bar gives -56, the offset used both as the starting margin and as the
        // animation distance.
        int distance = -tabBar.getHeight();
        if (show) {
            // Showing first pulls the top layout up by the tab bar height so it can animate down
            // into place; the bar becomes visible when the animation starts.
            ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.topMargin = distance;
                topLayout.requestLayout();
            }

            AnimationUtil.animateIn(topLayout, distance, 200, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    tabBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Hiding animates out first and only at the end resets the margin to 0 and removes the
            // bar from layout.
            AnimationUtil.animateOut(topLayout, distance, 200, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginLayoutParams =
                                (ViewGroup.MarginLayoutParams) layoutParams;
                        marginLayoutParams.topMargin = 0;
                        topLayout.requestLayout();
                    }

                    tabBar.setVisibility(View.GONE);
                }
            });
        }
    }

    public void onNavigateTo(String url) {
        FLog.d("Page", String.format("Page route onNavigateTo view@%s, url:%s", getWebViewId(),
                url));
        loadUrl(url, "navigateTo");
    }

    /**
     * Like onReLaunch for tab pages, except preloading uses the appLaunch open type; the
     * back-to-home flag is cleared for every launch URL.
     */
    public void onAppLaunch(String url) {
        FLog.d("Page", String.format("onAppLaunch view@%s (%s)", getWebViewId(), url));

        if (isTabPage(url)) {
            openPage(url, "appLaunch");
            webContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, false);
                }
            }, 100);
        } else {
            loadUrl(url, "appLaunch");
        }

        appConfig.setShowBackToHomePage(false);
    }

    private void startPullDownById(int webViewId) {
        // Targets a single core by web view id; calls its disablePullDownRefresh, and unknown ids
        // are ignored.
        final PageCore pageCore = findPageCoreById(webViewId);
        if (pageCore == null) {
            return;
        }

        pageCore.disablePullDownRefresh();
    }

    public void hideNavigationLoading() {
        pageLoadingStates.put(pagePath, false);
        navigationBar.hideLoading();
    }

    private void stopPullDownById(int webViewId) {
        // Calls enablePullDownRefreshIfNeeded on the core with this web view id; unknown ids are
        // ignored.
        final PageCore pageCore = findPageCoreById(webViewId);
        if (pageCore == null) {
            return;
        }

        pageCore.enablePullDownRefreshIfNeeded();
    }

    public void resetNavigationBar() {
        this.navigationBar.setHomeButton(false, null, null);
    }

    /**
     * A stored override wins; otherwise the config colour is mapped and composed over white.
     */
    public int getNavigationBarBackgroundColor(String pagePath) {
        // -2147483647 marks that no color is stored for the page
        int backgroundColor = -2147483647;

        PageColor pageColor;
        if (pageColors != null && pageColors.containsKey(pagePath)) {
            pageColor = pageColors.get(pagePath);
            if (pageColor != null) {
                backgroundColor = pageColor.getBackgroundColor();
            }
        }

        if (backgroundColor == -2147483647) {
            String navigationBarBackgroundColor = appConfig.getNavigationBarBackgroundColor(getContext(), pagePath);
            // "black" maps to "#000000", while "white" and any non-hex value such as "red" map to
            // "#ffffff"; a null value is passed to parseRGBA unchanged.
            if ("black".equals(navigationBarBackgroundColor)) {
                navigationBarBackgroundColor = "#000000";
            } else if ("white".equals(navigationBarBackgroundColor)
                    || (navigationBarBackgroundColor != null && !navigationBarBackgroundColor.startsWith("#"))) {
                navigationBarBackgroundColor = "#ffffff";
            }

            int appletTypeColor = ColorUtil.parseRGBA(navigationBarBackgroundColor);
            // Composing over white resolves any alpha from parseRGBA into the colour drawn over a
            // white page.
            backgroundColor = ColorUtil.composeColor(appletTypeColor, Color.WHITE);
        }

        return backgroundColor;
    }

    @Override
    public boolean isPageVisible() {
        return pageStateChecker.isPageVisible(this);
    }

    /**
     * Portrait, or float mode in any orientation, aligns the menu's top with the content layout;
     * landscape drops that rule.
     */
    private void updateForwardMenu(int orientation) {
        if (!moreMenuAdded) {
            return;
        }

        moreMenu.onOrientationChanged(orientation);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();
        boolean isFloatModel = finAppConfig.isFloatModel();
        if (orientation == Configuration.ORIENTATION_PORTRAIT || isFloatModel) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.content_layout);
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP);
        }

        moreMenu.setLayoutParams(layoutParams);
    }

    private boolean isTabPage(String url) {
        return appConfig.isTabPage(url);
    }

    public void setDialogMessage(String message) {
        // A visible page clears the message; only a page that is not visible keeps it for a later
        // showDialogMessage.
        if (pageStateChecker.isPageVisible(this)) {
            dialogMessage = null;
        } else {
            dialogMessage = message;
        }
    }

    @Override
    public void onPublish(PageCore pageCore, String event, String params, String domIds) {
        FLog.d("Page", String.format("view@%s publish(), event=%s, params=%s, viewIds=%s",
                getWebViewIdOf(pageCore.getPageWebView()), event, params, domIds));

        // Only DOMContentLoaded is handled; other published events are just logged.
        if ("custom_event_DOMContentLoaded".equals(event)) {
            FLog.d("Page", "custom_event_DOMContentLoaded");
            // The orientation that applyPageConfig skipped for appLaunch is requested here, once
            // the page content is ready.
            if ("appLaunch".equals(pageCore.getOpenType())) {
                setRequestedOrientation(pagePath);
            }

            // The flag is set only inside the delayed runnable, so each such publish within that
            // second schedules its own runnable.
            if (!domContentLoaded) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        domContentLoaded = true;
                        if (tabBar != null) {
                            TabItemView tabItemView = tabBar.getCurrentTabItemView();
                            if (tabItemView != null) {
                                final String tabPath = tabItemView.getPagePath();
                                // A tab selected while content was loading differs from the
                                // current normalised path, so a switchTab route to it is queued
                                // now.
                                if (!TextUtils.equals(tabPath, appConfig.getPath(pagePath, true))) {
                                    activity.finAppletContainer.addRoute(new RouteRequest(
                                                    "switchTab",
                                                    tabPath, false, false,
                                                    new RouteHandler() {
                                                        @Override
                                                        public RouteHandler.Result handle(RouteRequest pageRequest) {
                                                            // The completion callback switches only when the
                                                            // route failed, so the switch happens once either
                                                            // way.
                                                            switchTab(tabPath);
                                                            return RouteHandler.Result.WAIT_FOR_SIGNAL;
                                                        }
                                                    }),
                                            new Function1<Boolean, Unit>() {
                                                @Override
                                                public Unit invoke(Boolean success) {
                                                    if (!success) {
                                                        switchTab(tabPath);
                                                    }
                                                    return null;
                                                }
                                            });
                                }
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Registers a native view callback for the event on the current core; ignored without a core.
     */
    public void callPageHandler(String event, ICallback callback) {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return;
        }

        pageCore.insertNativeViewCallback(event, callback);
    }

    public boolean enableSwipeBackById(int webViewId) {
        PageCore pageCore = findPageCoreById(webViewId);
        if (pageCore == null) {
            return false;
        }
        // Same as enableSwipeBack, but for the core with the given web view id.
        if (pageCore.isEnabled() && !pageCore.finRefreshLayout.isRefreshing()) {
            pageCore.finRefreshLayout.autoRefresh(true);
        }
        return true;
    }

    private void syncContainerNavigation(TabBarContainer tabBarContainerView) {
        // Tells the shared container whether the current core's HTML layout is visible.
        if (currentPageCore.isHtmlWebVisible()) {
            tabBarContainerView.onHtmlWebViewShown();
        } else {
            tabBarContainerView.onHtmlWebViewHidden();
        }
    }

    public void onNavigateBack(boolean navigateBackFrom404) {
        FLog.d("Page", String.format("Page route onNavigateBack view@%s, isFromErrorPage@%s",
                getWebViewId(), navigateBackFrom404));
        // Returning from an error page skips re-marking the core; otherwise it is flagged
        // navigateBack and its DOMContentLoaded handling runs again.
        if (currentPageCore != null && !navigateBackFrom404) {
            currentPageCore.setOpenType("navigateBack");
            currentPageCore.onDomContentLoaded();
        }
        refreshNavigationStyle();

        // Re-requests this page's orientation, since the page left above may have changed it.
        setRequestedOrientation(pagePath);
    }

    /**
     * Slides the bottom tab bar with a 200 ms enter or exit animation; a request matching the
     * current visibility does nothing.
     */
    private void animateTabBarHorizontal(boolean show) {
        if (tabBar.getVisibility() == VISIBLE && show) {
            return;
        }
        if (tabBar.getVisibility() != VISIBLE && !show) {
            return;
        }

        TranslateAnimation appearAnim = AnimationUtil.createEnterAnimation(200);
        TranslateAnimation disappearAnim = AnimationUtil.createExitAnimation(200);
        tabBar.startAnimation(show ? appearAnim : disappearAnim);
        // Visibility changes immediately, INVISIBLE while the exit runs, and the exit listener
        // makes it GONE at the end.
        tabBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        disappearAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tabBar.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public boolean canSwipeBack() {
        // Swipe-back is blocked while an HTML page is showing.
        return super.canSwipeBack() && !isHtmlPageActive();
    }

    public void showDialogMessage(DialogInterface.OnClickListener listener) {
        // Only shows when a message is held; OK runs the listener, Cancel just dismisses, and the
        // message itself is not cleared here.
        if (hasDialogMessage()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(dialogMessage)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    public void publishToPage(String event, ICallback callback) {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return;
        }

        // Registers the callback through addLivePusherCallback on the current core; ignored
        // without a core.
        pageCore.addLivePusherCallback(event, callback);
    }

    public void onOrientationChanged(int newOrientation) {
        // The menu realigns first; the shared container is told only when it sits in this page's
        // layout.
        updateForwardMenu(newOrientation);

        if (hasFloatingContainer) {
            TabBarContainer tabBarContainerView = activity.finAppletContainer.getTabBarContainer();
            if (tabBarContainerView.getView().getParent() == pageLayout) {
                tabBarContainerView.onOrientationChanged(newOrientation);
            }
        }
    }

    private void publishToPageCore(PageCore pageCore, String event, String params) {
        if (pageCore == null) {
            return;
        }

        // Forwards through publishEvent; null cores are skipped.
        pageCore.publishEvent(event, params);
    }

    private void notifyTabItemTap(int index, TabItemInfo tabItemInfo) {
        JSONObject jsonObject = new JSONObject();
        // Builds e.g. {"index":1,"pagePath":"pages/b","text":"B"} from a tab item with path
        // "pages/b.html", and sends it with the current web view id.
        String pagePath = StringsKt.removeSuffix(tabItemInfo.pagePath, ".html");
        try {
            jsonObject.put("index", index);
            jsonObject.put("pagePath", pagePath);
            jsonObject.put("text", tabItemInfo.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyServiceSubscribe("onTabItemTap", jsonObject.toString(), getWebViewId());
    }

    /**
     * Rebuilds the bar for a path: layout and style, text and background colours, optional back
     * button, back-disable state, title and spinner.
     */
    private void applyNavigationBar(String pagePath, boolean updateBackBtn) {
        setNavigationBarLayout(pagePath);

        int textColor = getNavigationBarTextColor(pagePath);
        setNavigationBarTextStyle(textColor);
        setNavigationBarBackgroundColor(pagePath);

        if (updateBackBtn) {
            updateBackButton(pagePath);
        }

        // The config can disable navigation back, but a page the checker reports visible
        // re-enables it right below.
        if (appConfig.isDisableNavigationBack(pagePath)) {
            navigationBar.setNavigationBackDisabled(true);
        }

        if (pageStateChecker.isPageVisible(this)) {
            navigationBar.setNavigationBackDisabled(false);
        }

        String title = pageTitles.get(pagePath);
        navigationBar.setTitle(title == null
                ? appConfig.getNavigationBarTitleText(pagePath)
                : title);

        Boolean show = pageLoadingStates.get(pagePath);
        if (show != null && show) {
            navigationBar.showLoading();
        } else {
            navigationBar.hideLoading();
        }
    }

    /**
     * Shows the single core whose tag matches the normalised URL. All other cores have their
     * refresh stopped, are hidden and are paused. A core that has not loaded yet is loaded through
     * loadUrl. An already loaded one is restyled in place, and its listeners are told the
     * previous path.
     */
    private void navigateToPage(String url, String openType, int tabIndex) {
        String switchPath = appConfig.getPath(url, true);
        if (tabBar != null) {
            // A tab index of -1 (from openPage) lets the tab bar select by path alone.
            tabBar.selectTab(switchPath, tabIndex);
        }

        final int childCount = webContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PageCore pageCore = (PageCore) webContainer.getChildAt(i);
            PageWebView pageWebView = pageCore.getPageWebView();
            Object tag = pageWebView.getTag();
            // Cores not matching the target have their refresh finished, are hidden and paused.
            if (tag == null
                    || !TextUtils.equals(switchPath, appConfig.getPath(tag.toString(), true))) {
                pageCore.finRefreshLayout.finishRefresh();
                pageCore.setVisibility(View.GONE);

                pageCore.pauseMedia();
                continue;
            }

            // The matching core stops counting as preloaded once it is shown.
            pageCore.setPreload(false);
            pageCore.setVisibility(View.VISIBLE);
            currentPageCore = pageCore;

            if (hasFloatingContainer) {
                TabBarContainer tabBarContainerView = activity.finAppletContainer.getTabBarContainer();
                syncContainerNavigation(tabBarContainerView);
            }

            // An empty URL means the core never loaded, so it goes through loadUrl; otherwise it
            // is restyled in place.
            if (TextUtils.isEmpty(pageWebView.getUrl())) {
                loadUrl(url, openType);
            } else {
                String previousPagePath = pagePath;
                // pagePath must change before the helpers below, which read the field or the
                // current core.
                pagePath = url;

                pageCore.setOpenType(openType);

                setDisableScroll(appConfig.isDisableScroll(url));
                setBackgroundColor(appConfig.getBackgroundColor(getContext(), url));
                setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), url));

                refreshNavigationStyle();

                applyNavigationBarState(url);
                updateNavigationBarState(url);

                setRequestedOrientation(url);

                pageCore.onDomContentLoaded();

                // The container hears about the shown page only when the page web view reports
                // ready.
                if (pageCore.pageWebView.isReady()) {
                    activity.finAppletContainer.notifyPageShown(url);
                }

                ListUtil.forEach(pageListeners, new Function1<PageEventListener, Unit>() {
                    @Override
                    public Unit invoke(PageEventListener listener) {
                        listener.onPageEvent(AppletPageView.this, url, previousPagePath);
                        return null;
                    }
                });
            }
            pageCore.resumeMedia();
        }

        // Re-anchors the top tab bar for the target path's navigation style.
        setTopLayout(url);
    }

    public void setNavigationFlags(boolean tabBarHidden, boolean animated) {
        this.tabBarHidden = tabBarHidden;
        this.animated = animated;

        // Only tab pages change tab bar visibility; a custom tab bar keeps the native one hidden
        // even when not asked to hide.
        if (isCurrentTabPage()) {
            if (tabBarHidden) {
                setTabBarShown(false, false);
            } else {
                setTabBarShown(!hasCustomTabBar(), false);
            }
        }

        // The status bar is refreshed so immersive mode follows the new tab bar flag.
        refreshNavigationStyle();
    }

    private void updateStatusBarColor(String pagePath, int textColor) {
        // Float mode leaves the status bar untouched.
        if (finAppConfig.isFloatModel()) {
            return;
        }
        boolean isDefaultStyle = isDefaultStyle(pagePath);
        boolean isLandscape =
                DisplayUtils.getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;
        // Default style passes no background colour, while other styles pass the page background
        // so the status bar matches the content; landscape or a hidden tab bar selects the
        // immersive variant.
        if (isDefaultStyle) {
            if (isLandscape || tabBarHidden) {
                KeyboardUtils.setImmersiveStatusBarColor(activity, textColor, null, animated);
            } else {
                KeyboardUtils.setStatusBarColor(activity, textColor, null);
            }
        } else {
            int pageBackgroundColor = ColorUtil.parseRGB(appConfig.getBackgroundColor(activity, pagePath));
            if (isLandscape || tabBarHidden) {
                KeyboardUtils.setImmersiveStatusBarColor(activity, textColor, pageBackgroundColor, animated);
            } else {
                KeyboardUtils.setStatusBarColor(activity, textColor, pageBackgroundColor);
            }
        }
    }

    /**
     * Sends the event through publishEvent to each core whose view id is listed; nothing is sent
     * for null or empty id arrays.
     */
    public void webSubscribeHandler(String event, String params, int[] domIds) {
        FLog.d("Page", String.format("webSubscribeHandler('%s',%s)", event, params));

        if (domIds == null || domIds.length == 0) {
            return;
        }

        int childCount = webContainer.getChildCount();
        pageCores:
        for (int i = 0; i < childCount; i++) {
            PageCore pageCore = (PageCore) webContainer.getChildAt(i);

            FinWebView pageWebView = pageCore.getPageWebView();

            for (int viewId : domIds) {
                if (viewId == pageWebView.getViewId()) {
                    publishToPageCore(pageCore, event, params);
                    // Moving to the next core after the first match means duplicate ids still
                    // deliver once per core.
                    continue pageCores;
                }
            }
        }
    }

    @Override
    public void onInvoke(PageCore pageCore, String event, String params, String viewIds) {
        FLog.d("Page", String.format("view@%s invoke(), event=%s, params=%s, callbackIds=%s",
                getWebViewIdOf(pageCore.getPageWebView()), event, params, viewIds));

        // Showing an HTML web view restyles the bar without touching the back button, since
        // getNavigationStyle now reports the HTML-adjusted style.
        if ("insertHTMLWebView".equals(event)) {
            refreshNavigationStyle();
            applyNavigationBar(pagePath, false);
            updateNavigationBarState(pagePath);
            setTopLayout(pagePath);

            if (hasFloatingContainer) {
                 TabBarContainer tabBarContainerView = activity.finAppletContainer.getTabBarContainer();

                if (tabBarContainerView.getView().getParent() == pageLayout) {
                    tabBarContainerView.onHtmlWebViewShown();
                }
            }
        } else if ("removeHTMLWebView".equals(event)) {
            setNavigationBarLayout(pagePath);
            updateCapsuleVisibility(getNavigationStyle(pagePath));
            setTopLayout(pagePath);

            if (hasFloatingContainer) {
                TabBarContainer tabBarContainerView = activity.finAppletContainer.getTabBarContainer();
                if (tabBarContainerView.getView().getParent() == pageLayout) {
                    tabBarContainerView.onHtmlWebViewHidden();
                }
            }
        } else if ("enablePullDownRefresh".equals(event)) {
            enablePullDownRefresh(params);
        } else if ("disablePullDownRefresh".equals(event)) {
            disablePullDownRefresh(params);
        }
    }

    /**
     * Loads tab cores one at a time, 100 ms apart, skipping untagged cores and the one whose tag
     * equals pagePath exactly; e.g. with three cores, index 0 runs 100 ms after the launch call, 1
     * at 200 ms, 2 at 300 ms.
     */
    private void preloadPage(final int index, final boolean isReLaunch) {
        if (index >= webContainer.getChildCount()) {
            return;
        }

        PageCore pageCore = (PageCore) webContainer.getChildAt(index);
        Object tag = pageCore.getPageWebView().getTag();
        if (tag != null && !TextUtils.equals(pagePath, tag.toString())) {
            pageCore.setPreload(true);
            // Before the service is ready a core loads its full content with the launch open type;
            // afterwards only the page HTML is injected.
            if (!activity.finAppletContainer.getLoadState().serviceReady.isDone()) {
                pageCore.loadContent(isReLaunch ?
                        "reLaunch" : "appLaunch");
            } else {
                pageCore.injectPageHtml();
            }
        }

        final int next = index + 1;
        if (next >= webContainer.getChildCount()) {
            return;
        }

        webContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                preloadPage(next, isReLaunch);
            }
        }, 100);
    }

    /**
     * Sets the path at once but applies its configuration on a later UI pass; empty URLs are
     * ignored.
     */
    public void loadUrl(String url, String openType) {
        FLog.d("Page", String.format("loadUrl(%s, %s) view@%s",
                url, openType, getWebViewId()));
        if (TextUtils.isEmpty(url)) {
            return;
        }

        this.pagePath = url;

        post(new Runnable() {
            @Override
            public void run() {

                // Reads the field when the runnable runs, so a second loadUrl before that makes
                // both runnables apply the later path.
                applyPageConfig(pagePath, openType);
            }
        });
    }

    public void invokePageCallback(String event, ICallback callback) {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return;
        }

        // Registers the callback through addLivePlayerCallback on the current core; ignored
        // without a core.
        pageCore.addLivePlayerCallback(event, callback);
    }

    public void sendToPageCore(PageCore pageCore, String event, String params) {
        if (pageCore == null) {
            return;
        }

        // Forwards through evaluateSubscribe; null cores are skipped.
        pageCore.evaluateSubscribe(event, params);
    }

    @Override
    public void onTabItemClick(final int tabIndex, final TabItemInfo tabItemInfo) {
        if (tabItemInfo == null) {
            return;
        }

        final String switchPath = tabItemInfo.pagePath;
        // Before the page has reported content loaded, a tap only selects the tab and reports it;
        // onPublish later routes to the selected tab.
        if (!domContentLoaded) {
            if (tabBar != null) {
                tabBar.selectTab(switchPath, tabIndex);
                notifyTabItemTap(tabIndex, tabItemInfo);
            }
            return;
        }

        // After load, the switch goes through the route queue; the completion callback repeats the
        // switch only when the route failed.
        activity.finAppletContainer.addRoute(new RouteRequest(
                        "switchTab",
                        switchPath, false, true, new RouteHandler() {
                    @Override
                    public RouteHandler.Result handle(RouteRequest pageRequest) {
                        navigateToPage(switchPath, "switchTab", tabIndex);
                        notifyTabItemTap(tabIndex, tabItemInfo);

                        return RouteHandler.Result.WAIT_FOR_SIGNAL;
                    }
                }),
                new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean suc) {
                        if (!suc) {
                            navigateToPage(switchPath, "switchTab", tabIndex);
                            notifyTabItemTap(tabIndex, tabItemInfo);
                        }
                        return null;
                    }
                });
    }

    public void setTabBarShown(boolean showTabBar, boolean animate) {
        if (tabBar == null) {
            return;
        }

        // With animation, a top tab bar slides vertically and a bottom one uses the translate
        // animations; without it visibility flips directly between VISIBLE and GONE.
        if (animate) {
            if (isTopTabBarShown()) {
                animateTabBarVertical(showTabBar);
            } else {
                animateTabBarHorizontal(showTabBar);
            }
        } else {
            tabBar.setVisibility(showTabBar ? View.VISIBLE : View.GONE);
        }
    }

    private void notifyServiceSubscribe(String event, String params, int id) {
        // All service notifications go through the shared event listener with the sender's web
        // view id.
        eventListener.notifyServiceSubscribeHandler(event, params, id);
    }

    public boolean hasTabPageItem(String url) {
        // Only a tab page has several cores, so other pages always report false.
        if (appConfig.isTabPage(pagePath)) {
            return findPageByPath(url) != null;
        }
        return false;
    }

    /**
     * Linear scan by view id; null when no core matches.
     */
    public PageCore findPageCoreById(int webId) {
        int childCount = webContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PageCore pageCore = (PageCore) webContainer.getChildAt(i);
            if (pageCore.getPageWebView().getViewId() == webId) {
                return pageCore;
            }
        }
        return null;
    }

    public boolean hasWebViewId(int id) {
        return findPageCoreById(id) != null;
    }

    /**
     * Same routing as webSubscribeHandler, but each matching core receives the event through
     * evaluateSubscribe.
     */
    public void subscribeHandler(String event, String params, int[] domIds) {
        FLog.d("Page", String.format("subscribeHandler('%s',%s)", event, params));

        if (domIds == null || domIds.length == 0) {
            return;
        }

        int childCount = webContainer.getChildCount();
        pageCores:
        for (int i = 0; i < childCount; i++) {
            PageCore pageCore = (PageCore) webContainer.getChildAt(i);

            FinWebView pageWebView = pageCore.getPageWebView();

            for (int viewId : domIds) {
                if (viewId == pageWebView.getViewId()) {
                    sendToPageCore(pageCore, event, params);
                    continue pageCores;
                }
            }
        }
    }

    public void removePageListener(PageEventListener listener) {
        // Removing a listener that was never added does nothing.
        pageListeners.remove(listener);
    }

    public void setDisableScroll(boolean disableScroll) {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return;
        }

        // Applies to the current core's page web view only.
        pageCore.pageWebView.setDisableScroll(disableScroll);
    }

    public void callWebSubscribeCallback(String event, String params, int id, ValueCallback<String> callback) {
        if (currentPageCore == null) {
            return;
        }

        FLog.d("Page", String.format("page webSubscribeCallBackHandler('%s',%s,%s)",
                event, params, id));
        // The event is quoted but params and id are inserted raw, so params must already be a
        // JavaScript expression: event "x", params {"a":1}, id 3 give
        // FinChatJSBridge.subscribeHandler('x',{"a":1},3).
        String callScript = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)",
                event, params, id);
        currentPageCore.getHtmlWebLayout().evaluateJavascript(callScript, callback);
    }

    /**
     * Changes the bar's text and background colours, animated only for the default style with a
     * positive duration, and records the new colours as the path's override.
     */
    public void setNavigationColorAnimated(final String frontColor, String backgroundColor, int duration, String easing) {
        if (titleAnimator != null) {
            titleAnimator.cancel();
        }

        int textColor = ColorUtil.parseColor(frontColor);
        boolean lightColor = ColorUtil.isLightColor(textColor);

        int titleColor = getNavigationBarTitleColor(lightColor);
        int btnColor = getNavigationBarBackBtnColor(lightColor);

        // The background is composed over white, the same rule getNavigationBarBackgroundColor
        // applies to config colours.
        int backgroundRGBA = ColorUtil.parseRGBA(backgroundColor);
        int composeColor = ColorUtil.composeColor(backgroundRGBA, Color.WHITE);
        if (isDefaultStyle(pagePath)
                && duration > 0) {
            // The previous override is read before the new one is stored, because it supplies the
            // animation's start colours.
            PageColor lastColor = pageColors.get(pagePath);
            PageColor pageColor = new PageColor(textColor, composeColor);
            pageColors.put(pagePath, pageColor);

            // Without a previous override, the start text colour is white only when the configured
            // style is "white", otherwise black.
            int textColorFrom = lastColor != null ?
                    lastColor.getTextColor() : (!"white".equals(appConfig.getNavigationBarTextStyle(getContext(), pagePath)) ?
                    0xFF000000 : 0xFFFFFFFF);
            boolean lightColorFrom = ColorUtil.isLightColor(textColorFrom);

            PropertyValuesHolder titleTextColorHolder = PropertyValuesHolder
                    .ofInt("titleTextColor", getNavigationBarTitleColor(lightColorFrom), titleColor);
            titleTextColorHolder.setEvaluator(new ArgbEvaluator());

            PropertyValuesHolder leftBtnColorHolder = PropertyValuesHolder
                    .ofInt("leftBtnColor", getNavigationBarBackBtnColor(lightColorFrom), btnColor);
            leftBtnColorHolder.setEvaluator(new ArgbEvaluator());

            PropertyValuesHolder backgroundColorHolder = PropertyValuesHolder
                    .ofInt("backgroundColor", lastColor != null ?
                            lastColor.getBackgroundColor() : ColorUtil.parseRGBA(appConfig.getNavigationBarBackgroundColor(getContext(), pagePath)),
                            composeColor);
            backgroundColorHolder.setEvaluator(new ArgbEvaluator());

            // The property names must match setters on the navigation bar, which the animator
            // drives by reflection.
            titleAnimator = ObjectAnimator.ofPropertyValuesHolder(navigationBar, titleTextColorHolder, leftBtnColorHolder, backgroundColorHolder);
            titleAnimator.setDuration(duration);
            titleAnimator.setInterpolator(createInterpolator(easing));
            titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (animation == null) {
                        return;
                    }

                    int textColor = (int) animation.getAnimatedValue("titleTextColor");
                    int backgroundColor = (int) animation.getAnimatedValue("backgroundColor");
                    // During the animation only the status bar follows the text colour, and only
                    // in portrait while the page is shown.
                    if (!hidden) {
                        if (DisplayUtils
                                .getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                            KeyboardUtils.setStatusBarColor(activity, textColor, null);
                        }
                    }
                }
            });
            titleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!hidden) {
                        // Only the exact string "#ffffff" selects the light capsule; "#FFFFFF" or
                        // "white" gives the dark one.
                        if ("#ffffff".equals(frontColor)) {
                            capsuleView.setButtonStyle("light");
                        } else {
                            capsuleView.setButtonStyle("dark");
                        }

                        refreshNavigationStyle();
                        // At the end the status bar and back button are brought in line with the
                        // stored override.
                        updateBackButton(pagePath);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            titleAnimator.start();
        } else {
            // Without animation all colours apply at once and the override is stored afterwards.
            navigationBar.setTitleTextColor(titleColor);
            navigationBar.setLeftBtnColor(btnColor);
            navigationBar.setBackgroundColor(composeColor);

            // 设置胶囊颜色
            if ("#ffffff".equals(frontColor)) {
                capsuleView.setButtonStyle("light");
            } else {
                capsuleView.setButtonStyle("dark");
            }

            PageColor pageColor = new PageColor(textColor, composeColor);
            pageColors.put(pagePath, pageColor);
            refreshNavigationStyle();
        }
    }

    public boolean notifyPageCore(boolean loading, String title) {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return false;
        }
        // Shows the current core's toast or loading indicator; false only when no core exists.
        pageCore.showToast(loading, title);

        return true;
    }

    public boolean notifyPageCoreById(int webViewId, boolean loading, String title) {
        // Same as notifyPageCore, for the core with this web view id.
        PageCore pageCore = findPageCoreById(webViewId);
        if (pageCore == null) {
            return false;
        }
        pageCore.showToast(loading, title);

        return true;
    }

    public boolean notifyPageCoreWithData(String data, String callbackId) {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return false;
        }

        // Hides the current core's toast and passes data and callback id along; false only without
        // a core.
        pageCore.hideToast(data, callbackId);
        return true;
    }

    public boolean notifyPageCoreByIdWithData(String data, int webViewId, String callbackId) {
        // Same as notifyPageCoreWithData, for the core with this web view id.
        PageCore pageCore = findPageCoreById(webViewId);
        if (pageCore == null) {
            return false;
        }

        pageCore.hideToast(data, callbackId);
        return true;
    }

    /**
     * Reads "webviewIds" from the params JSON and calls {@code onWebViewId} for each id,
     * or {@code onAll} when no ids are given or the params cannot be parsed.
     */
    private void handleWebViewIds(String params, Function0<Void> onAll, Function1<Integer, Void> onWebViewId) {
        if (TextUtils.isEmpty(params)) {
            onAll.invoke();
            return;
        }
        try {
            JSONArray webViewIds = new JSONObject(params).optJSONArray("webviewIds");
            if (webViewIds == null) {
                onAll.invoke();
                return;
            }
            int length = webViewIds.length();
            if (length < 1) {
                onAll.invoke();
                return;
            }
            for (int i = 0; i < length; i++) {
                // A non-numeric entry becomes -1 and is passed on like any other id.
                onWebViewId.invoke(webViewIds.optInt(i, -1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onAll.invoke();
        }
    }

    private int getWebViewIdOf(ViewIdProvider webView) {
        // 0 when there is no web view.
        return webView != null ? webView.getViewId() : 0;
    }

    public Bitmap captureScreenshot(boolean fullPage) {
        PageCore pageCore = currentPageCore;
        // Captures the HTML web view when it is visible, otherwise the page web view.
        return ScreenshotUtil.capture(pageCore != null && pageCore.isHtmlWebVisible()
                ? currentPageCore.getHtmlWebLayout().getWebView()
                : currentPageCore.getPageWebView(), fullPage);
    }

    /**
     * The tab bar setters below are no-ops on pages without a tab bar.
     */
    public void setTabBarStyle(String color, String selectedColor, String backgroundColor, String borderStyle) {
        if (tabBar == null) return;
        tabBar.setTabBarStyle(color, selectedColor, backgroundColor, borderStyle);
    }

    public void setTabItemText(int index, String text) {
        if (tabBar == null) return;
        tabBar.setTabItemText(index, text);
    }

    public void setTabItemVisible(int index, boolean visible) {
        if (tabBar == null) return;
        tabBar.setTabItemVisible(index, visible);
    }

    public void setTabItemBadge(int index, String text, String textColor, String bgColor) {
        if (tabBar == null) return;
        tabBar.setTabItemBadge(index, text, textColor, bgColor);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return;
        }

        // Results are forwarded to the current core's HTML layout.
        pageCore.getHtmlWebLayout().onActivityResult(requestCode, resultCode, data);
    }

    public void scrollToPosition(int position, int duration, String scrollId) {
        PageCore pageCore = currentPageCore;
        if (pageCore == null) {
            return;
        }

        // Animates the inner view's scrollY from its current value to position over the given
        // duration; the core then schedules the completion for scrollId.
        ObjectAnimator.ofInt(pageCore.getPageWebView().getInnerView(), "scrollY",
                new int[]{position}).setDuration(duration).start();
        currentPageCore.scheduleScrollDone(scrollId);
    }

    public void addPageListener(PageEventListener listener) {
        // Only tab pages keep listeners, and a listener already present is not added twice.
        if (!isCurrentTabPage()) {
            return;
        }

        if (pageListeners.contains(listener)) {
            return;
        }

        pageListeners.add(listener);
    }

    /**
     * Told after navigateToPage shows an already loaded tab core, with the new URL and the path
     * shown before.
     */
    public interface PageEventListener {

        void onPageEvent(AppletPageView page, String url, String previousPagePath);
    }

    /**
     * Supplied by the page stack to answer whether a page is on top and whether it counts as
     * visible; both answers steer back navigation, gestures, orientation and dialog handling here.
     */
    public interface PageStateChecker {

        boolean isTopPage(AppletPageView page);

        boolean isPageVisible(AppletPageView page);
    }
}
