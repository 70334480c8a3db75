/*
 * Shows one cached FAQ entry as a web page and lets the user vote on whether it helped. onCreate
 * picks the entry by index from the launching Intent and builds its page address. It then restores
 * any earlier vote for that entry from UserDefaults and loads the page into a WebView. A vote is
 * stored under a per-entry key, reflected in the footer and reported to the server. The WebView's
 * history is saved and restored across recreation, and a nested WebChromeClient drives the
 * progress bar and shows page video full screen over the whole window.
 */
package com.alvolor.helpchatter.faq;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.helpchatter.CustomActionBarInfo;
import com.alvolor.helpchatter.FaqCache;
import com.alvolor.helpchatter.FaqItem;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.LayoutIds;
import com.alvolor.helpchatter.LocalizationManager;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.StringIds;
import com.alvolor.helpchatter.ViewIds;

// ========================================
// FAQ 条目详情页（WebView 渲染）
// ========================================
public class FaqContentActivity extends AppCompatActivity {

    /**
     * These views are looked up in bindViews and setUpWebView, so they stay null until onCreate
     * has run those.
     */
    public WebView webView;
    public TextView titleView;
    public Button helpfulButton;
    public Button notHelpfulButton;
    public Space topSpace;
    public Space middleSpace;
    public Space bottomSpace;

    /**
     * Set by loadFaqItem. It stays 0 when the Intent asks for index -1, so all such launches share
     * the vote key hcFaqState0.
     */
    public int faqId;
    public String faqUrl;
    public int voteState; // 0=未投票, 1=有帮助, -1=无帮助

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView, so the mode is in place before the
        // layout is inflated.
        LocalizationManager.getInstance().applyDayNightMode(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityFaqContent);

        // 隐藏系统 ActionBar（布局自带自定义标题栏）
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // 加载 Intent 传入的 FAQ 条目
        loadFaqItem();

        // loadFaqItem must stay ahead of bindViews and setUpWebView, because the vote key is built
        // from faqId and the page load reads faqUrl.
        applyActionBarColor();

        // 设置标题栏返回按钮
        setUpBackButton();

        // 设置标题栏联系按钮
        setUpContactButton();

        // 绑定底部反馈按钮
        bindViews();

        // 设置 WebView 内容渲染
        setUpWebView(savedInstanceState);
    }

    public final void applyActionBarColor() {
        // 传入了 CustomActionBarInfo 时使用其背景颜色
        CustomActionBarInfo info = Helpchatter.getInstance().getCustomActionBarInfo();
        // -1 marks an unset colour. As an ARGB int it is also opaque white, so that colour keeps
        // the layout's own header background.
        if (info != null && info.backgroundColor != -1)
        {
            LinearLayout headerLayout = findViewById(ViewIds.headerLayout);
            headerLayout.setBackgroundColor(info.backgroundColor);
        }
    }

    /**
     * 加载 Intent 传入的 FAQ 条目
     */
    public final void loadFaqItem() {
        // 从 Intent 获取当前 FAQ 条目索引
        int faqIndex = getIntent().getIntExtra("faqIndex", 0);
        // A missing extra defaults to index 0. Passing -1 skips loading, which leaves faqId at 0
        // and faqUrl null. Any other index must exist in the cached list at this moment. The
        // item's page is /faq/<appFaqId> on the support service's own host.
        if (faqIndex != -1) {
            // 从缓存获取 FAQ 条目，并从中提取 URL
            FaqItem faqItem = FaqCache.getInstance().faqItems.get(faqIndex);
            faqId = faqItem.getId();
            faqUrl = Uri.parse(ServerApiHelper.getInstance().getServerUrl()).buildUpon().path("/faq/" + faqId).build().toString();
        }
    }
    /**
     * 设置标题栏返回按钮
     */
    public final void setUpBackButton() {
        FrameLayout backButton = findViewById(ViewIds.faqContentBackButton);
        backButton.setOnClickListener(v -> onBackClicked(v));
    }
    private void onBackClicked(View v) {
        onBackPressed();
    }
    /**
     * 设置标题栏联系按钮
     */
    public final void setUpContactButton() {
        FrameLayout contactButton = findViewById(ViewIds.contactButton);
        contactButton.setOnClickListener(v -> Helpchatter.openConversation());
    }
    /**
     * 绑定底部反馈按钮
     */
    public final void bindViews() {
        titleView = findViewById(ViewIds.feedbackTextView);
        helpfulButton = findViewById(ViewIds.helpfulButton);
        notHelpfulButton = findViewById(ViewIds.notHelpfulButton);
        topSpace = findViewById(ViewIds.feedbackSpace1);
        middleSpace = findViewById(ViewIds.feedbackSpace2);
        bottomSpace = findViewById(ViewIds.feedbackSpace3);

        // 读取之前是否已投过票
        String voteKey = "hcFaqState" + faqId;
        // The key is per entry, so id 42 reads hcFaqState42. updateVoteUi only reacts to 1 or -1,
        // so any other stored value leaves both buttons as laid out.
        voteState = UserDefaults.getInt(voteKey);

        updateVoteUi(voteState);

        // Listeners are attached after the stored state is shown, so the first click already sees
        // the restored voteState.
        helpfulButton.setOnClickListener(v -> onHelpfulClicked(v));
        notHelpfulButton.setOnClickListener(v -> onNotHelpfulClicked(v));
    }
    /**
     * 设置 WebView
     */
    public final void setUpWebView(Bundle savedInstanceState) {
        webView = findViewById(ViewIds.faqWebView);

        // 配置 WebView 设置
        WebSettings webSettings = webView.getSettings();
        // Script and DOM storage are on for the served page. The wide viewport with overview mode
        // scales the page to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 设置自定义 WebChromeClient 处理全屏视频和进度条
        ProgressBar progressBar = findViewById(ViewIds.faqContentProgressBar);
        FaqWebChromeClient chromeClient = new FaqWebChromeClient(progressBar);
        webView.setWebChromeClient(chromeClient);

        // 设置 WebViewClient 确保链接在 WebView 内打开
        webView.setWebViewClient(new WebViewClient());

        // 如果没有保存的状态则加载 URL
        if (savedInstanceState == null) {
            // On recreation the page is not reloaded; onRestoreInstanceState puts the saved
            // WebView state back instead.
            webView.loadUrl(faqUrl);
        }
    }

    /**
     * 自定义 WebChromeClient，处理视频全屏和进度条
     */
    public class FaqWebChromeClient extends WebChromeClient {
        public View customView;
        public CustomViewCallback customViewCallback;
        /**
         * Orientation and system UI flags are captured when a full-screen view appears, so
         * onHideCustomView can put them back.
         */
        public int originalOrientation;
        public int originalUiVisibility;
        public ProgressBar progressBar;

        public FaqWebChromeClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // The bar is hidden once loading reaches 100 and shown again for any lower value, for
            // example when a link starts a new load.
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // 如果已存在自定义视图，先隐藏
            if (customView != null) {
                // A request while a view is already full screen hides the current one and drops
                // the new view instead of replacing it.
                onHideCustomView();
                return;
            }

            // 保存当前状态
            customView = view;
            originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();
            customViewCallback = callback;

            // 添加全屏视图
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            // The custom view is added to the window's decor view, so it covers the whole screen,
            // including the custom header.
            decor.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // 隐藏系统 UI
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        @Override
        public void onHideCustomView() {
            // 移除全屏视图
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            // Undoes onShowCustomView: it removes the view and restores the saved flags and
            // orientation. It then tells the WebView through the saved callback, which is cleared
            // for the next show.
            decor.removeView(customView);
            customView = null;

            // 恢复系统 UI
            getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
            setRequestedOrientation(originalOrientation);

            // 通知 WebView
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Asked for whenever a video has no poster of its own, inline or fullscreen.
            // 返回默认占位图
            return BitmapFactory.decodeResource(
                    Helpchatter.getContext().getResources(),
                    R.drawable.hc_ui_play_button);
        }
    }

    /**
     * The first vote records 1. Once any vote exists, this button opens a conversation instead;
     * after -1 it carries the contact-support text set by updateVoteUi.
     */
    private void onHelpfulClicked(View v) {
        if (voteState == 0) {
            submitVote(1);
        } else {
            // 已经投过票了，引导用户联系客服
            Helpchatter.openConversation();
        }
    }

    /**
     * Records -1 without checking voteState. updateVoteUi hides this button after a vote of either
     * kind.
     */
    private void onNotHelpfulClicked(View v) {
        submitVote(-1);
    }

    public final void submitVote(int type) {
        // The field, the stored value and the footer are all updated before the server call is
        // made, so the screen shows the vote first.
        voteState = type;
        String voteKey = "hcFaqState" + faqId;
        UserDefaults.putInt(voteKey, voteState);

        updateVoteUi(voteState);
        // synchronize() runs after putInt so the stored vote persists. The server receives true only for
        // type 1; -1 is reported as false.
        UserDefaults.synchronize();

        // 上报服务器
        ServerApiHelper.getInstance().addHelpfulVote(faqId, voteState == 1, null);
    }

    /**
     * Only 1 and -1 change the footer, and nothing is undone, so a 0 leaves the layout as
     * inflated. A 1 hides both buttons and all three spaces; a -1 keeps only the helpful button,
     * relabelled.
     */
    public final void updateVoteUi(int type) {
        if (type == 1) {
            // 有帮助：更新提示文字，隐藏按钮和间隔
            titleView.setText(StringIds.helpfulThanks);

            // 提示文字铺满整行
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            // These margins are raw pixels, not dp. The title then fills the row that the hidden
            // buttons leave free.
            params.setMargins(10, 0, 10, 0);
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;

            helpfulButton.setVisibility(View.GONE);
            notHelpfulButton.setVisibility(View.GONE);
            topSpace.setVisibility(View.GONE);
            middleSpace.setVisibility(View.GONE);
            bottomSpace.setVisibility(View.GONE);
        } else if (type == -1) {
            // 无帮助：更新提示文字，隐藏"无帮助"按钮，"有帮助"按钮改为联系客服
            titleView.setText(StringIds.notHelpfulPrompt);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);  // 稍微缩小字体
            notHelpfulButton.setVisibility(View.GONE);
            topSpace.setVisibility(View.GONE);
            middleSpace.setVisibility(View.GONE);
            helpfulButton.setText(StringIds.contactSupport);
        }
    }

    // ---- WebView 状态保存/恢复 ----

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView's page and back-forward history in the same bundle that
            // setUpWebView later sees as savedInstanceState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null) {
            // Restores the history saved above, which takes the place of the loadUrl that
            // setUpWebView skipped for a non-null bundle.
            webView.restoreState(savedInstanceState);
        }
    }

}
